/*
 * Handles deletion and painting for a Swing document editor. The component draws its content into
 * an offscreen image, then copies that image to a canvas child that receives the input. Delete and
 * backspace remove text, or clear the highlighted table cells, through the document model. Each
 * edit ends by relaying out, repainting and moving the caret, all through paintRegion. paintRegion
 * keeps visibleRect, the renderer, the selection controllers and the optional drop overlay in
 * step. The same buffers also hold the XOR caret bar, the animation snapshot and the demo-mode
 * message, and dispose releases all of them.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.ContentBuilder;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.ElementFactory;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.ImageContent;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.Segment;
import com.dallator.eop.editor.document.Selection;
import com.dallator.eop.editor.document.SpaceToken;
import com.dallator.eop.editor.document.TableLayout;
import com.dallator.eop.editor.document.Token;
import com.dallator.eop.editor.render.Renderer;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * Swing component that shows and edits a document: the text region,
 * the caret, the selection and the drag and drop overlay.
 */
public class DocumentEditor extends JComponent implements Accessible, EditorView, MouseWheelListener {

    //********************************************************************************
    //   Globals
    //********************************************************************************

    public final boolean editable = false;
    /**
     * In paintDemoMessage a word equal to the marker also ends the current line, so the word after
     * it starts a new one.
     */
    private String evaluationMarker = "*"; // words equal to this marker are skipped in the demo message
    private final int borderWidth = 2;
    private final String fontName = "SansSerif";
    private final int defaultLineWidth = 1;
    private final int defaultFontSize = 32;   // maximum font size for demo message
    /**
     * Text colour of the demo message, drawn over the document background.
     */
    private final Color highlightColor = new Color(255, 200, 200);

    /**
     * Non-null only while a drop overlay waits to be painted into the offscreen image;
     * finishOverlay and clearOverlay null it and set dragEnabled back to true.
     */
    OverlayPainter overlay = null;  // drag and drop overlay layer
    boolean dragEnabled = true;

    /**
     * While true, setActive(true) returns at once, so the canvas gets no listeners.
     */
    boolean composing = false;
    protected Dimension minimumSize = new Dimension();
    protected Dimension contentSize = new Dimension();

    int pendingUpdates = 0;

    /**
     * updateView sets this false so the next paintRegion fires no display or page events;
     * paintRegion then sets it back to true.
     */
    boolean autoScroll = true;
    boolean animationEnabled = false;

    protected final int cursorStyle = 1;

    protected boolean active = false;
    /**
     * Key actions for editing and for typing characters.
     */
    protected KeyAction handlers[]= {new EditKeyAction(), new TypeCharAction()};
    /**
     * handleDeleteKey and deleteSelection work through this controller, while painting and the
     * canvas listeners use selection2.
     */
    SelectionController selection=null;

    private Vector cachedRegions;
    private Vector dirtyRegions;
    private Vector pendingEvents2;
    private Vector displayListeners;
    private Vector pendingEvents;
    protected EditorContext context = null;   // the context for this component
    protected boolean dirty = false;
    /**
     * Holds the cursor-visible flag set by setCursorVisible; isReady needs it and dirty both true.
     */
    protected boolean antialiasing = true;

    protected DragDropInput canvas = null;
    protected Insets margins = null;

    protected final int defaultLayer = 1;
    protected Renderer layout = null;
    protected DocumentModel document = null;
    protected SelectionController selection2 = null;
    protected Caret caret = null;
    protected Image offscreenImage = null;
    protected Image leftMarginBuffer = null;
    protected Image backImage = null;
    private Image buffer = null;
    private Image overlayBuffer = null;
    DragDropAction animator;

    /**
     * Set when a copy of the offscreen image sits in buffer; stopAnimation copies that image back
     * and resets the flag.
     */
    private boolean bufferSaved = false;
    //for demo mode
    private boolean demoMode = false;
    private boolean demoPainted = false;
    protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);   // keeps the size the canvas is displaying
    protected SizeListener repaintListener = new SizeListener();
    protected JScrollBar scrollBar = null;
    /**
     * 102 is the value isEditMode tests for, so the editor starts in edit mode.
     */
    protected int editMode = 102;
    private ResizeListener resizeListener = null;

    /**
     * Until this is true, paintRegion does nothing and computeHeightForWidth lays out the whole
     * document itself first.
     */
    boolean initialized = false;

    /**
     * Returns false when the key removes nothing: backspace at the first offset (this also sets
     * active), a non-editable range, or a failed remove. Every other case returns true, including
     * keys other than these two and a caret at the last index, where nothing is removed.
     */
    public boolean handleDeleteKey(int key) {
        int minIndex = selection.getMinIndex();

        switch (key) {
            case KeyEvent.VK_BACK_SPACE:
                // With no selection, backspace moves one index left and then deletes that single
                // token through the delete path.
                if (!selection.hasChanged()) {
                    if (minIndex == context.getDocument().getFirstOffset()) {
                        active = true;
                        return false;
                    }
                    minIndex--;
                }
                // backspace continues with the delete handling
            case KeyEvent.VK_DELETE: {
                int nsel = 1;
                // Without a selection one token is deleted, e.g. minIndex 7 gives the range 7..8;
                // with a selection of length 4 the range is 7..11.
                int endIndex = !selection.hasChanged() ? minIndex + 1 : minIndex + selection.getSelectionLength();

                // A non-editable range is refused, except for exactly one space token, which may
                // still be removed.
                if (!context.getDocument().isRangeEditable(minIndex, endIndex) &&
                        (endIndex - minIndex != 1 || !(context.getDocument().getToken(minIndex) instanceof SpaceToken))) {
                    return false;
                }

                // The final index is never removed, so a caret there falls through to return true
                // without any change.
                if (minIndex != context.getDocument().getLength() - 1) {
                    boolean haveLength = false;
                    if (selection.hasChanged()) {
                        haveLength = true;
                        nsel = selection.getSelectionLength();
                        // The selection is collapsed to its start before the remove; nsel keeps
                        // the length that will be deleted.
                        selection.selectRange(minIndex, nsel + minIndex);
                        selection.selectSingle(minIndex);
                    }

                    // First editable index at or after minIndex, used below to widen the deletion
                    // over skipped tokens.
                    int newcursor = selection.skipNonEditable(minIndex, true);

                    // if this is not an editable token skip it
                    if (!context.getSettings().isTextMode()) {
                        Token t = context.getDocument().getToken(minIndex);
                        NodeKind tType = t.getKind();
                        // An unsupported tag, or a custom tag that is not editable, is removed as
                        // a whole: minIndex moves back to the start of the non-editable run and
                        // nsel grows by the same distance.
                        if (tType == NodeKind.UNSUPPORTED_TAG ||
                                (tType == NodeKind.CUSTOM_TAG && !((ContentBuilder) t).isEditable())) {
                            int indx1 = selection.skipNonEditable(minIndex, false);
                            nsel += (minIndex - indx1);
                            minIndex = indx1;
                        }
                        // When the forward skip goes past the deletion, it is widened to cover it;
                        // e.g. minIndex 10, nsel 1, newcursor 14 gives 4 > 1, so nsel becomes 5.
                        if (newcursor != minIndex)
                            nsel = (newcursor - minIndex > nsel) ? newcursor - minIndex + nsel : nsel;
                    }

                    Selection range = context.getDocument().remove(minIndex, nsel);

                    // A null result means nothing was removed; a collapsed selection is stepped
                    // forward and back to restore the caret and its painting.
                    if (range == null) {
                        if (haveLength) {
                            repaintRegionFull(range, false, false, true);
                            selection.selectIndexAndScroll(selection.getMinIndex() + 1, true);
                            selection.selectIndexAndScroll(selection.getMinIndex() - 1, true);
                            repaintRegionFull(range, false, true, true);
                        }
                        return false;
                    }
                    // Relayout and record the changed area, but do not paint yet; the paint
                    // happens after the caret is placed.
                    repaintRegionFull(range, true, false, false);

                    Point pp[] = range.getPoints();
                    int doffset = range.getStart();
                    int startNum = range.getStart();
                    final Caret cret = getCaret();
                    if (cret != null)
                        cret.setVisible(true);

                    // When the range has several points, the caret start moves back once for each
                    // point before the one whose x equals the start; e.g. start 20 with x values
                    // 18, 19, 20 gives 18.
                    if (pp != null && pp.length > 1) {
                        int jj = 0;
                        while (startNum != pp[jj++].x) {
                            doffset--;
                        }
                        startNum = doffset;
                    }
                    int cp = startNum;
                    int docLength = document.getLength();
                    // The caret index is clamped to the last valid index, length - 1.
                    if (cp >= docLength)
                        cp = docLength - 1;

                    // A caret just after a protected image is moved in front of the whole
                    // non-editable run.
                    if (!context.getSettings().isTextMode() && cp != 0) {
                        Token t = context.getDocument().getToken(cp - 1);
                        if ((t instanceof ImageContent) && ((ImageContent)t).isProtected()) {
                            cp = selection.skipNonEditable(cp - 1, false);
                        }
                    }

                    // The modified flag of the HTML document is cleared after this delete.
                    if (((HtmlDocument)document).modified)
                        ((HtmlDocument)document).modified = false;

                    selection.selectIndexAndScroll(cp, true);

                    // Paint without relayout, then scroll so the new caret is visible.
                    repaintRegionFull(range, false, true, true);
                    selection.scrollToSelection(true);
                }
                break;
            }

            default:
                break;
        }
        return true;
    }

    /**
     * Both delete keys clear the highlighted cells in the same way; any other key throws
     * IllegalArgumentException.
     */
    ElementFactory.BlockquoteElement createDeleteAction(int key)     {
        switch (key) {
            case KeyEvent.VK_BACK_SPACE:
            case KeyEvent.VK_DELETE:
                return deleteSelection(selection.getHighlights());

        }
        throw new IllegalArgumentException("Action key is not for delete");
    }



    /**
     * Clears each highlighted table cell given as a Point, where x is the column and y the row.
     * Cells that are null, have state 1, have length 1 or return no range from clearCell are
     * skipped. Returns null when every cell is skipped, and otherwise the element built from the
     * selection's start and span.
     */
    ElementFactory.BlockquoteElement deleteSelection(ArrayList cells)     {
        TableLayout tl = selection.getSelectionRange(false);
        int start = tl.getStartIndex();
        int len = tl.getSpanSize();
        ElementFactory.BlockquoteElement top = (ElementFactory.BlockquoteElement) ElementFactory.createElement(4, 2, context, start, len, null);
        // The selection is collapsed to index 0 before any cell is cleared; the caret is placed
        // again at the end.
        selection.selectRange(0, 0);
        selection.selectSingle(0);
        Selection range = null;
        int skipCount = 0;
        int delStart = -1;
        for (int x=0; x < cells.size(); x++) {
            if (range != null) {
                // The range of the previous cleared cell is relaid out and painted before the next
                // cell is cleared.
                repaintRegionFull(range, true, true, false);
                range = null;
            }
            // get the points of each of the highlighted cells
            Point pt = (Point)cells.get(x);

            // get the beginning offset of each cell and the length
            TableLayout.Cell currCell = tl.getRow(pt.y).getCell(pt.x);
            if (currCell == null || currCell.getState() == 1) {
                ++skipCount;
                continue;
            }
            // The caret goes to the start offset of the first cell that is not null or in state 1,
            // even if that cell is later skipped for its length.
            if (delStart == -1)
                delStart = currCell.startOffset();
            int currLen = currCell.length2();
            if (currLen == 1) {
                ++skipCount;
                continue;
            }
            range = document.clearCell(tl, currCell);
            if (range == null) {
                ++skipCount;
                continue;
            }
        }

        // Only when all cells are skipped is nothing repainted and null returned.
        if (skipCount == cells.size()) {
            return null;
        }

        repaintRegionFull(range, true, false, false);
        final Caret cret = getCaret();
        if (cret != null)
            cret.setVisible(true);

        // The same adjustment as in handleDeleteKey: a caret after a protected image moves before
        // the non-editable run.
        int cp = delStart;
        // check to see we don't end up at the first cell position
        if (!context.getSettings().isTextMode() && cp != 0) {
            Token t = context.getDocument().getToken(cp - 1);
            if ((t instanceof ImageContent) && ((ImageContent)t).isProtected()) {
                cp = selection.skipNonEditable(cp - 1, false);
            }
        }

        if (((HtmlDocument)document).modified)
            ((HtmlDocument)document).modified = false;

        selection.selectIndexAndScroll(cp, true);

        repaintRegionFull(range, false, true, true);
        selection.scrollToSelection(true);
        return top;
    }


    /**
     * Fills the offscreen image with the given colour and both margin buffers with the document
     * background. The left buffer is margins.left wide and the back image margins.right wide, each
     * as tall as the offscreen image. Does nothing before the offscreen image exists.
     */
    public void setBackground(Color cl) {
        if (offscreenImage != null) {
            Graphics gg = offscreenImage.getGraphics();
            gg.setColor(cl);
            gg.fillRect(0, 0, offscreenImage.getWidth(null), offscreenImage.getHeight(null));
            gg.dispose();

            // The animator's ticks restart because the buffer it animates over was just
            // overwritten.
            if (animationEnabled && animator != null)
                animator.resetTicks();

            // put margin image in place
            if (leftMarginBuffer != null) {
                gg = leftMarginBuffer.getGraphics();
                gg.setColor(document.getBackground());
                gg.fillRect(0, 0, margins.left, offscreenImage.getHeight(null));
                gg.dispose();
            }
            if (backImage != null) {
                gg = backImage.getGraphics();
                gg.setColor(document.getBackground());
                gg.fillRect(0, 0, margins.right, offscreenImage.getHeight(null));
                gg.dispose();
            }

        }
    }


    public boolean isReady() {
        return dirty && antialiasing;
    }

    /**
     * Stores the flag in antialiasing, which isReady reads.
     */
    public void setCursorVisible(boolean val) {
        antialiasing = val;
        if (val) {
            handleWheelState(64);
        }
    }


    /**
     * Turning on is ignored while composing or when the context is locked. With demo mode on, the
     * call returns for both states.
     */
    public void setActive(boolean state) {

        if (state && composing)
            return;

        // ignore trying to set active when the context is locked or in demo mode
        if (state && context.isLocked() || demoMode)
            return;

        setCursorVisible(state);
        canvas.active = state;

        // Listeners are always removed first, so turning on twice never registers selection2
        // twice.
        canvas.removeMouseListener(selection2);
        canvas.removeMouseMotionListener(selection2);
        canvas.removeKeyListener(selection2);

        if (state) {
            canvas.addMouseListener(selection2);
            canvas.addMouseMotionListener(selection2);
            canvas.addKeyListener(selection2);
        } else {
            if (caret != null)
                caret.hide();
        }
    }

    public Component getCanvas() {
        return canvas;
    }


    public Caret getCaret() {
        return caret;
    }

    public void refresh() {
        updateView(false);
    }


    /**
     * The argument is passed on as the relayout flag, and the whole visible area is painted and
     * pushed to the canvas.
     */
    public void updateView(boolean keepScrollbars) {
        autoScroll = false;
        setBackground(context.getDocument().getBackground());
        paintRegion(visibleRect,null, keepScrollbars, true, true);
    }


    /**
     * repaint the area specified by the range, relaying it out first
     */
    public void repaintRegion(Selection range) {
        repaintRegionOpt(range, true);
    }

    public void repaintRegionOpt(Selection range, boolean relayout) {
        repaintRegionFull(range, relayout, true,true);
    }

    /**
     * relayout recomputes the layout for the range, needPaint redraws it into the offscreen image,
     * and forceUpdate copies it to the screen and fires events.
     */
    public void repaintRegionFull(Selection range, boolean relayout, boolean needPaint, boolean forceUpdate) {
        paintRegion(visibleRect, range, relayout, needPaint, forceUpdate);
    }

    /**
     * repaint the area specified by the range within the given visible rectangle
     */
    protected synchronized void paintRegion(Rectangle rect, Selection range, boolean relayout, boolean redoSelection, boolean forceUpdate) {

        if (!initialized)
            return;

        // check to see if this is a different visibleRect from last time
        Rectangle tr = null;
        boolean changed;
        if (changed = (!rect.equals(visibleRect))) {
            tr = new Rectangle(visibleRect);
            visibleRect.setBounds(rect);
        }

        boolean threadMatch = Thread.currentThread().getName().equalsIgnoreCase("evalThread");

        // With relayout, an existing selection is reselected before the renderer lays out the
        // range again.
        if (relayout) {
            if (range != null && selection2.hasChanged())
                selection2.selectRange(selection2.getMinIndex(), selection2.getMaxIndex());
            layout.layout(range, document);
        } else {
            if (selection2.hasChanged()) {
                // During a drag the drop overlay is painted into the buffer; on evalThread it is
                // then dropped at once.
                if (threadMatch && selection2.isDragging()) {
                    drawOverlay();
                    clearOverlay();
                } else if (selection2.isDragging()) {
                    drawOverlay();
                } else {
                    selection2.selectRange(selection2.getMinIndex(), selection2.getMaxIndex());
                }
            }
        }
        if (tr != null) {
            visibleRect.setBounds(tr);
        }

        if (offscreenImage != null) {
            Graphics gg;

            if (redoSelection) {
                gg = offscreenImage.getGraphics();
                layout.paint(visibleRect, range,gg, document);

                gg.dispose();
            }
            // After the buffer is repainted, the selection highlight or drop overlay is drawn over
            // it again, since painting covered it.
            if (selection2.hasChanged()) {
                if (threadMatch)
                    selection2.selectRange(selection2.getMinIndex(), selection2.getMaxIndex(), 1);
                else if (selection2.isDragging())
                    selection2.paintDropOverlay(overlay, selection.anchorCell);
                else
                    selection2.selectRange(selection2.getMinIndex(), selection2.getMaxIndex());
            }

            // paintImmediately copies the buffer to the visible part of the canvas at once rather
            // than queuing a repaint.
            if (forceUpdate) {
                if (animationEnabled && animator != null && threadMatch == false)
                    animator.resetTicks();
                canvas.paintImmediately(canvas.getVisibleRect());

            }
        }
        // A false autoScroll swallows this call's events once and sets the flag back.
        if (!autoScroll)
          autoScroll = true;
        else {  // fire the display changes
            if (forceUpdate || changed)
                fireDisplayChanged();

            if (null != range) {
                Selection p = range.getParent();
                // Only ranges whose parent is ITEM, FIRST or PAGE report their items; the second
                // argument is true only when the paint was neither forced nor moved the view.
                if (p == Selection.ITEM || p == Selection.FIRST ||  p == Selection.PAGE) {
                    firePageSelected(range.getItems(), !forceUpdate && !changed);
                }

            } else if (forceUpdate || changed)
                firePageSelected((Segment[])null, false);

        }
    }

    public void revalidateCanvas() {
        canvas.refreshFocus();
    }


    /**
     * Must run after layout is set, since the size listener is added to it.
     */
    protected void initListeners () {
        resizeListener = new ResizeListener(this);
        setActive(true);
        layout.addSizeListener(repaintListener);
    }




    public void addPopupMenu(PopupMenu menu) {
        canvas.add(menu);
    }

    public void removePopupMenu(PopupMenu menu) {
        canvas.remove(menu);
    }

    public void setScrollBar(JScrollBar sb) {
        scrollBar = sb;
    }

    /**
     * Adds the visible origin and removes the left margin; e.g. visibleRect.x 100, margins.left 10
     * and r.x 30 give 120.
     */
    protected Rectangle toScreenRect(Rectangle r) {
        return new Rectangle(visibleRect.x + (r.x - margins.left), visibleRect.y + r.y, r.width, r.height);
    }

    protected Point toScreenPoint(Point p) {
        return new Point(visibleRect.x + (p.x - margins.left), visibleRect.y + p.y);
    }

    /**
     * Inverse of toScreenRect: 120 - 100 + 10 gives 30 back. Returns null for a null rectangle.
     */
    protected Rectangle toModelRect(Rectangle r) {
        if (r == null || visibleRect == null)
            return null;
        return new Rectangle(r.x - visibleRect.x + margins.left, r.y - visibleRect.y, r.width, r.height);
    }

    protected Point toModelPoint(Point p) {
        return new Point(p.x - visibleRect.x + margins.left, p.y - visibleRect.y);
    }

    /**
     * Takes the renderer's bounds for the caret index of selection2 and runs them through
     * toModelPoint.
     */
    public Point getCaretLocation() {

        Rectangle rect = layout.getBounds(selection2.getCaretIndex(), document);
        return toModelPoint(new Point(rect.x, rect.y));
    }

    public void requestFocus() {
        super.requestFocus();
        canvas.setVisible(true);
        canvas.requestFocus();
    }

    public void hideCanvas() {
        canvas.setVisible(false);
    }


    /**
     * Starts one animator thread only when animation is enabled and none exists; any saved buffer
     * is marked as not saved.
     */
    public void startAnimation() {
        if (animationEnabled && animator == null) {
            animator = new DragDropAction(this);
            bufferSaved = false;
            animator.start();
        }
    }


    /**
     * Stops and interrupts the thread. If a snapshot was saved, it is copied back over the
     * offscreen image to undo the animation frames.
     */
    public void stopAnimation() {
        if (animationEnabled && animator != null && animator.isAlive()) {
            animator.stopRunning();
            animator.interrupt();
            animator = null;
            if (bufferSaved) {
                bufferSaved = false;
                Graphics gg = offscreenImage.getGraphics();
                gg.drawImage(buffer, 0, 0, null);
                gg.dispose();
            }
        }
    }

    public Image getOverlayBuffer() {
        return overlayBuffer;
    }

    public Image getSavedBuffer() {
        return buffer;
    }

    public Image getBuffer() {
        return offscreenImage;
    }

    public void setBufferSaved(boolean state) {
        bufferSaved = state;
    }

    public boolean isBufferSaved() {
        return bufferSaved;
    }

    /*
     draws an XOR caret line at the given caret index
    */
    public void drawCaretBar(int cp) {
        final Graphics gg = canvas.getGraphics();

        if (gg != null) {
            Rectangle tr = layout.getCaretBounds(cp);
            gg.setClip(0, 0, visibleRect.width, visibleRect.height);
            int lineOffset = context.getLayoutInfo().getVerticalOffset();
            try {
                gg.setXORMode(Color.white);
                gg.setColor(Color.GRAY);
                gg.drawLine(tr.x + margins.left, tr.y + lineOffset - visibleRect.y,
                        tr.x + margins.left, tr.y + tr.height + lineOffset - visibleRect.y);
            } catch (Exception e) {

            } finally {
                gg.dispose();
            }
        }
        Toolkit.getDefaultToolkit().sync();
    }


    /**
     * finishOverlay always runs on the event dispatch thread, directly if already there and
     * otherwise queued.
     */
    public void scheduleOverlayPaint() {
        if (overlay != null) {
            if (SwingUtilities.isEventDispatchThread()) {
                finishOverlay();
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        DocumentEditor.this.finishOverlay();
                    }
                });
            }
        }
    }

    
    public boolean hasOverlay() {
        return overlay != null;
    }
    
    /**
     * Paints the overlay into the buffer for good, queues a repaint, and then ends the drag so it
     * can start again.
     */
    private void finishOverlay() {
        if (overlay != null) {

            // draw the drop overlay
            Graphics gg = offscreenImage.getGraphics();
            overlay.paint(gg);
            gg.dispose();
            repaint();
            overlay = null;
            dragEnabled = true;
            selectCurrentPage();
        }
    }

    /**
     * Paints the overlay but keeps it, so it can be drawn again after the next repaint.
     */
    public void drawOverlay() {
        if (overlay != null) {

            // draw the drop overlay
            Graphics gg = offscreenImage.getGraphics();
            overlay.paint(gg);
            gg.dispose();
        }
    }

    public void clearOverlay() {
        if (overlay != null) {
            overlay = null;
            dragEnabled = true;
        }
    }

    public Rectangle getLineBounds(int indexWithinPage) {
        return layout.getLineBounds(indexWithinPage);
    }

    public boolean isEditMode() {
        return editMode == 102;
    }

    public void setEditMode(int mode) {
        editMode = mode;
    }


    /**
     * Draws the demo message centred in overlayBuffer on the document background, or white when
     * that is null. The font starts at defaultFontSize and shrinks one point at a time until the
     * widest word fits the width, stopping at 6. Words are then packed into lines no wider than
     * the buffer.
     */
    private void paintDemoMessage() {

        if (document == null || overlayBuffer == null)
            return;
        Color bg = document.getBackground();

		if (bg == null)
			bg = Color.white;
        Graphics gc = overlayBuffer.getGraphics();
        gc.setColor(bg);

        final int iw = overlayBuffer.getWidth(null);
        final int ih = overlayBuffer.getHeight(null);
        gc.fillRect(0,0,iw, ih);
        gc.setColor(highlightColor);

        // The text is split into words on runs of whitespace characters.
        String msgs[] = "Demonstration time of 2 min. is over, editing is now disabled. Visit www.vendor.example to purchase a license.".split("[\b\r\n\t\f ]+");

        final int fstyle = Font.BOLD;
        int size = defaultFontSize;
        int ii = -1;
        Font font;
        FontMetrics fm;
        // shrink the font until the widest word fits, but not below 6
        do {
            font = new Font(fontName, fstyle, size);
            fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
            // The widest word is chosen once, at the starting size, and only its width is checked
            // as the font shrinks.
            if (ii == -1) {
                int awid = 0;
                for (int i=0; i < msgs.length; i++) {
                    String ss = msgs[i];
                    int ll = fm.stringWidth(ss);
                    if (awid < ll) {
                        ii = i;
                        awid = ll;
                    }
                }
            }
        } while (fm.stringWidth(msgs[ii]) > iw && --size >= 6);
        gc.setFont(font);

        int startLine = 0;
        int lh = fm.getHeight();
        int accum = 0;
        // count the lines needed for the message
        for (int i=0; i < msgs.length; i++) {
            if (msgs[i].equals(evaluationMarker))
                i++;
            int nxtWidth;
            for (int awid = fm.stringWidth(msgs[i]); awid < iw && i < msgs.length - 1; awid += nxtWidth) {
                i++;
                if (msgs[i].equals(evaluationMarker))
                    break;
                nxtWidth = fm.stringWidth(" " + msgs[i]);

                if (nxtWidth + awid > iw) {
                    i--;
                    break;  // go on to the next line
                }
            }
            accum += lh;
        }

        //   center the message vertically
        startLine = ((ih - (accum)) / 2);
        if (startLine < 0)
            startLine = 0;

        startLine += fm.getAscent();

        for (int i1=0; i1 < msgs.length; i1++) {
            String ss;
            // A marker at the start of a line is skipped, and the word after it starts the line.
            if (msgs[i1].equals(evaluationMarker)) {
                ss = msgs[i1 + 1];
                i1++;
            }
            else
                ss = msgs[i1];
            StringBuffer lineMsg = new StringBuffer();
            int awid = fm.stringWidth(ss);
            lineMsg.append(ss);
            while (true) {
                if (awid >= iw || i1 >= msgs.length - 1)
                    break;

                int last = awid;
                String nxt = msgs[++i1];
                if (nxt.equals(evaluationMarker))
                    break;
                nxt = " " + nxt;
                awid = fm.stringWidth(nxt);

                // A word that would overflow is given back by stepping i1 back, so it starts the
                // next line.
                if (awid + last > iw) {
                    i1--;
                    break;  // go on to the next line
                }
                lineMsg.append(" ");
                awid += last;
                lineMsg.append(msgs[i1]);
            }
            // Centres each line horizontally, e.g. a 200-pixel line in a 300-pixel buffer starts
            // at 50.
            int start = (iw - fm.stringWidth(lineMsg.toString())) / 2;
            gc.drawString(lineMsg.toString(),start, startLine);
            startLine += lh;
        }
        gc.dispose();
    }


    /**
     * Does nothing visible until the offscreen image exists; overlayBuffer is created at the same
     * size and the message is painted before the view is repainted.
     */
    public void enableDemoMode() {
        demoMode = true;
        if (offscreenImage != null) {
            demoPainted = true;
            int iw = offscreenImage.getWidth(null);
            int ih = offscreenImage.getHeight(null);
            overlayBuffer = canvas.createImage(iw, ih);
            paintDemoMessage();
            paintRegion(visibleRect,null, false, true, false);
            repaint();
        }
    }

    public boolean isDemoMode() {
        return demoMode;
    }


    /**
     * Stops animation, detaches every listener from the canvas, releases the document, selection
     * and caret, and empties the vectors. Any exception during teardown is swallowed, and the
     * component is unusable afterwards.
     */
    public void dispose() {
        try {
            if (animationEnabled && animator != null && animator.isAlive()) {
                stopAnimation();
                animator = null;
            }
            context = null;
            if (canvas != null) {
                canvas.dispose();
                canvas.removeComponentListener(resizeListener);

                canvas.removeMouseListener(selection2);
                canvas.removeMouseMotionListener(selection2);
                canvas.removeKeyListener(selection2);


                canvas = null;
                resizeListener = null;
            }

            removeMouseWheelListener(this);
            margins = null;
            layout = null;
            if (document != null) {
                document.release();
                document = null;
            }
            if (selection2 != null) {
                selection2.release();
                selection2 = null;
            }
            if (caret != null) {
                caret.dispose();
                caret = null;
            }

            offscreenImage = null;
            visibleRect = null;
            repaintListener = null;

            if (cachedRegions != null) {
                cachedRegions.removeAllElements();
                cachedRegions = null;
            }
            if (dirtyRegions != null) {
                dirtyRegions.removeAllElements();
                dirtyRegions = null;
            }
            if (pendingEvents2 != null) {
                pendingEvents2.removeAllElements();
                pendingEvents2 = null;
            }
            if (displayListeners != null) {
                displayListeners.removeAllElements();
                displayListeners = null;
            }
            if (pendingEvents != null) {
                pendingEvents.removeAllElements();
                pendingEvents = null;
            }
            selection = null;
            selection2 = null;
            handlers = null;
            removeAll();
        } catch(Exception e) {
        }
    }


    /**
     * scrollRectToVisible runs on the event dispatch thread, directly or through ScrollToRectTask.
     */
    protected void scrollToVisible(Rectangle pos) {

        if (SwingUtilities.isEventDispatchThread()) {
            scrollRectToVisible(pos);
        }
        else {
            SwingUtilities.invokeLater( new ScrollToRectTask(pos));
        }
    }

    /**
     * Holds the rectangle until the event dispatch thread runs the scroll.
     */
    class ScrollToRectTask implements Runnable {
        Rectangle rect;
        ScrollToRectTask(Rectangle r) {
            rect = r;
        }

        public void run() {
            DocumentEditor.this.scrollRectToVisible(rect);
        }

    }

    /**
     * Measures the height the document needs at the given width. visibleRect is set to origin 0,
     * the given width and the current layout height, the whole document is laid out, and
     * getPageHeight is read. visibleRect and the view size are then restored and the document is
     * laid out again, so the visible layout is unchanged. Before initialization the whole document
     * is first laid out once, and resize events are set to be ignored.
     */
    public int computeHeightForWidth(int width) {
        if (!initialized) {
            resizeListener.ignoreResize = true;
            layout.layout(new Selection(0,document.getLength(), document.getSegments(0,document.getLength()), Selection.PAGE), document);
        }
        Dimension dm = layout.getLayoutSize();
        Rectangle oldrr = new Rectangle(visibleRect);
        visibleRect.x = 0;
        visibleRect.y = 0;

        visibleRect.width = width;
        visibleRect.height = dm.height;
        layout.setViewSize(new Dimension(visibleRect.width,visibleRect.height));
        layout.layout(new Selection(0,document.getLength(), document.getSegments(0,document.getLength()), Selection.GROUP), document);
        int height = getPageHeight();
        visibleRect.width = oldrr.width;
        visibleRect.height = oldrr.height;
        visibleRect.x = oldrr.x;
        visibleRect.y = oldrr.y;
        layout.setViewSize(new Dimension(visibleRect.width,visibleRect.height));
        layout.layout(new Selection(0,document.getLength(), document.getSegments(0,document.getLength()), Selection.GROUP), document);
        return height;
    }


}
