/*
 * Hosts an AWT text editor: a custom canvas shows a back-buffer image of the document, and an
 * inner caret handler turns mouse and key events into caret moves, selections and buffer edits.
 * Edits go through the controller's buffer, and each one is first recorded on the paginator as a
 * SpanOperations operation. updateView relays out changed ranges, renders into the back buffer and
 * copies it onto the canvas. Nothing renders until ResizeHandler has set ready and created the
 * back buffer, and the caret blinker is created only by the first canvas paint after that. When
 * the license marks an evaluation copy, EvalThread paints a message into a separate image after
 * the editor has been idle for a while.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.CharNode;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.DocumentEditor;
import com.dallator.eop.editor.document.DocumentNode;
import com.dallator.eop.editor.document.ImageData;
import com.dallator.eop.editor.document.NodeIcons;
import com.dallator.eop.editor.document.NodeProperties;
import com.dallator.eop.editor.document.NodeType;
import com.dallator.eop.editor.document.Segment;
import com.dallator.eop.editor.document.SpanOperations;
import com.dallator.eop.editor.document.TableModel;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.document.TextNode;
import com.dallator.eop.editor.document.UndoManager;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;
import com.dallator.eop.editor.html.Entities;
import com.dallator.eop.editor.html.License;
import com.dallator.eop.editor.html.LicenseParser;
import com.dallator.eop.editor.license.LicenseVerifier;
import com.dallator.eop.editor.int_.TableEvent;
import com.dallator.eop.editor.int_.TableLayout;
import com.dallator.eop.editor.int_.TableListener;
import com.dallator.eop.editor.int_.TableView;
import com.dallator.eop.editor.util.ClipboardHelper;
import com.dallator.eop.editor.util.ExitHandler;
import com.dallator.eop.editor.util.WordBoundaries;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class provides the basic features of display and interaction for the editor in general
 */
public class EditorPanel extends Container implements EditorView {

    /**
     * Becomes true only when the class lookup in the static initializer below fails. initLicense
     * then skips the LicenseVerifier check.
     */
    private static boolean evaluationMode = false;

    static {
        try {
            // Only the failure of this lookup matters; the loaded class itself is not used.
            Class.forName("java.security.PublicKey");
        } catch(Exception ex) {
            evaluationMode = true;
        }
    }

    /**
     * A word equal to this token in evalMessage ends the current line in drawEvalText and is not
     * drawn itself.
     */
    private String placeholderToken = "*";
    /**
     * Split on whitespace, this gives seven words. The "*" token breaks it into the lines
     * "Evaluation Version" and "NOT FOR PRODUCTIVE USE!", provided each fits the image width at
     * the chosen font size.
     */
    private String evalMessage = "Evaluation Version * NOT FOR PRODUCTIVE USE!";

    /**
     * Extra pixels added to visibleBounds.width when the caret's bounds are set in
     * componentResized and in EditorCanvas.paint.
     */
    private final int margin = 2;
    /**
     * EvalThread sleeps this long per idle count and draws only after two counts, so about 5000 ms
     * must pass with no counter reset.
     */
    private final int evalDelayMillis = 2500;
    private final String fontName = "SansSerif";
    private final int fontStyle = Font.BOLD;
    private final int fontSize = 32;
    /**
     * drawEvalText reduces the font one point at a time, starting from fontSize, until the widest
     * word fits; it never goes below this size.
     */
    private final int minFontSize = 6;
    private final Color evalTextColor = new Color(255, 200, 200);

    /**
     * componentResized overwrites this with the vertical scrollbar's size and adds its width to
     * the canvas width when it computes visibleBounds.width.
     */
    protected Dimension contentSize = new Dimension();
    protected Dimension viewportSize = new Dimension();
    protected boolean focused = false;
    /**
     * refresh clears this so that the next updateView skips fireDisplayChanged once; updateView
     * sets it back to true in that case.
     */
    boolean notifyEnabled = true;
    /**
     * Set only by initLicense, for a restricted license whose type is "Evaluation". Every eval
     * thread and overlay path checks it first.
     */
    boolean evalActive = false;
    protected final int KEY_MODE_INSERT = 0;
    protected final int KEY_MODE_OVERWRITE = 1;
    /**
     * keyPressed sets this when it has consumed a key, and keyTyped then skips the mode handler.
     * The mouse fire methods set it as well.
     */
    protected boolean eventHandled = false;
    /**
     * Indexed by keyMode. Index 0 (KEY_MODE_INSERT) is the insert handler; index 1 is the typing
     * handler, which overwrites characters and falls back to index 0.
     */
    protected KeyHandler[] keyHandlers = {new InsertKeyHandler(), new TypingKeyHandler()};
    protected int keyMode = 0;
    /**
     * The constructor points this and caretHandlerImpl at the same CaretHandler object.
     */
    CaretHandler caretHandler = null;
    /**
     * The five listener vectors are copy-on-write. Synchronized add and remove calls replace the
     * vector with a changed clone, and the fire methods walk whatever vector they read first
     * without locking, so a change made during a dispatch takes effect on the next one.
     */
    private Vector keyListeners;
    private Vector mouseListeners;
    private Vector mouseMotionListeners;
    private Vector displayListeners;
    private Vector scrollListeners;
    protected EditorController controller = null;
    protected boolean hasBeenFocused = false;
    protected boolean editable = true;
    protected EditorCanvas canvas = null;
    protected Scrollbar horizontalScrollbar = null;
    /**
     * scrollRectIntoView keeps this equal to the new visibleBounds.y.
     */
    int scrollOffset = 0;
    /**
     * Left and right margins of 20 pixels each. The back buffer is drawn on the canvas at x =
     * margins.left, which the coordinate conversions below subtract or add.
     */
    protected Insets margins = null;
    protected TableLayout textLayout = null;
    protected TextDocument document = null;
    protected CaretHandler caretHandlerImpl = null;
    /**
     * Stays null until EditorCanvas.paint creates a CaretBlinker on its first paint after ready,
     * so most code checks it for null first.
     */
    protected Viewport caret = null;
    /**
     * Image of visibleBounds' size, created in componentResized. textLayout renders into it and
     * EditorCanvas.paint copies it to the canvas. While it is null, rendering and caret placement
     * are skipped.
     */
    protected Image backBuffer = null;
    /**
     * A strip margins.left wide, filled with the document background. EditorCanvas.paint draws it
     * on both sides of the back buffer.
     */
    protected Image leftMarginImage = null;
    /**
     * paintSelection and stopEvalThread draw this image back over the whole back buffer when
     * evalPainted is set, which removes the overlay.
     */
    private Image evalBuffer = null;
    private Image evalTextImage = null;
    EvalThread evalThread;
    /**
     * Changed through setEvalPainted. While true, the next normal selection paint or
     * stopEvalThread restores evalBuffer first and clears the flag.
     */
    private boolean evalPainted = false;
    /**
     * The visible part of the document in document coordinates: x and y are the scroll position,
     * width and height come from componentResized. Example: canvas 600x400, no scrollbar, padding
     * 5 → width 600 - 40 = 560 and height 400 - 10 = 390.
     */
    protected Rectangle visibleBounds = new Rectangle(0, 0, 0, 0);
    /**
     * Keeps the last size reported by textLayout's resize events.
     */
    protected LayoutSizeListener layoutSizeListener = new LayoutSizeListener();
    protected Scrollbar verticalScrollbar = null;
    /**
     * Stays false until the first componentResized. Until then updateView and canvas paint do
     * nothing, and setOffsetTo only stores offsets.
     */
    boolean ready = false;


    public EditorPanel() throws Exception {
        // The controller gets its settings, undo manager and buffer before the canvas is built,
        // because the EditorCanvas constructor reads controller.getBuffer().getBackground().
        controller = new EditorController();
        try {
            // If the clipboard helper cannot be created, the exception is dropped and the
            // controller has no helper.
            controller.setClipboardHelper(new ClipboardHelper(controller));
        } catch(Exception ex) {
        }
        EditorSettings settings = new EditorSettings();
        controller.setSettings(settings);
        controller.setUndoManager(new UndoManager(controller));
        controller.setBuffer(new DocumentEditor(controller));
        document = controller.getBuffer();
        // canvas and backBuffer are still null here, so the overriding setBackground leaves
        // everything unchanged; the canvas takes its color from the buffer in its own constructor.
        setBackground(controller.getSettings().getBackground());
        margins = new Insets(0, 20, 0, 20);
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(layout);
        // The canvas takes cell (0,0) and grows in both directions; the scrollbar below it takes
        // row 1 and grows only horizontally.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(0, 0, 0, 0);
        canvas = new EditorCanvas(this);
        layout.setConstraints(canvas, constraints);
        add(canvas);
        controller.setEditor(this);
        constraints.gridy = 1;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        horizontalScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, 0, 0, 0, 0);
        horizontalScrollbar.setUnitIncrement(10);
        // Created hidden with a zero range; this class does not show it again.
        horizontalScrollbar.setVisible(false);
        layout.setConstraints(horizontalScrollbar, constraints);
        add(horizontalScrollbar);
        // The layout is built over the same document object the caret handler and renderer use,
        // and is then registered on the controller.
        textLayout = new TableView(document, controller);
        caretHandlerImpl = new CaretHandler();
        caretHandler = caretHandlerImpl;
        controller.setCaretHandler(caretHandlerImpl);
        controller.setTextLayout(textLayout);
        controller.setDragHandler(new DragHandler(controller));
        // Runs last because it attaches the caret handler and the resize handler to the canvas and
        // a listener to textLayout, all of which must exist by now.
        initListeners();
    }


    protected void initLicense(String licenseKey, String productId) {
        // A bare License for the product, so there is an object to hold an error message if
        // parsing fails.
        License license = new License(productId);
        try {
            // A null key is sent into the IOException branch so it is reported as missing rather
            // than invalid.
            if(licenseKey == null) {
                throw new IOException();
            }
            // Parsing and validate each can throw. Either path stores a license carrying an error
            // and calls terminate, which hands status 2 to ExitHandler.
            license = new LicenseParser(licenseKey, productId).parse();
            controller.setLicense(license);
            controller.getLicense().validate(controller, controller.getDocumentBase(), controller.getCodeBase());
        } catch(IOException ex) {
            ex.printStackTrace();
            license.setError("The license key is missing.");
            controller.setLicense(license);
            terminate();
        } catch(Exception ex) {
            ex.printStackTrace();
            // Keeps a more specific error already recorded on the license, and falls back to the
            // generic text only when none is there.
            if(license.getError() == null) {
                license.setError("The license key is invalid.");
            }
            controller.setLicense(license);
            terminate();
        }
        // Outside evaluationMode, a license whose verify() returns false also ends the program.
        if(!evaluationMode && controller.getLicense() != null && !new LicenseVerifier(controller).verify()) {
            terminate();
        }
        // Reads the details of whichever license is on the controller now, whether parsed or the
        // bare fallback.
        String type = controller.getLicense().getDetails().getType();
        // Only a restricted license of type "Evaluation" turns on the idle overlay;
        // startEvalThread is a no-op otherwise.
        if(controller.getLicense().getDetails().isRestricted() && type != null && type.equals("Evaluation")) {
            evalActive = true;
        }
    }


    public DragHandler getDragHandler() {
        return controller.getDragHandler();
    }


    private void terminate() {
        // Exit status 2 is used for every license failure.
        new ExitHandler().exit(2);
    }


    public void setScrollX(int x) {
        // Equal values return at once, so nothing repaints. Other values throw
        // IllegalStateException while the panel is not editable.
        if(x != visibleBounds.x) {
            if(!editable) {
                throw new IllegalStateException();
            }
            // updateView receives the old rectangle, so it sees a bounds change: it lays out with
            // the old bounds, renders with the new ones, and fires the display listeners.
            Rectangle oldRect = new Rectangle(visibleBounds);
            visibleBounds.setLocation(x, visibleBounds.y);
            updateView(oldRect, null, false, true, true);
            // The caret is redrawn at its new view position, because toViewRect subtracts the
            // scroll offset that just changed.
            updateCaretPosition();
        }
    }


    public void setScrollY(int y) {
        // Vertical counterpart of setScrollX, with the same rules.
        if(y != visibleBounds.y) {
            if(!editable) {
                throw new IllegalStateException();
            }
            Rectangle oldRect = new Rectangle(visibleBounds);
            visibleBounds.setLocation(visibleBounds.x, y);
            updateView(oldRect, null, false, true, true);
            updateCaretPosition();
        }
    }


    private void updateCaretPosition() {
        if(caret != null) {
            // With a selection, getLineLength returns dot, the moving end; otherwise getLine,
            // which then equals both ends. Example: anchor 10, dot 4 → row bounds of position 4.
            Rectangle rowBounds = textLayout.getRowBounds(caretHandlerImpl.isBlank() ? caretHandlerImpl.getLineLength() : caretHandlerImpl.getLine());
            caret.setCaretBounds(toViewRect(rowBounds), true);
        }
    }


    public void setViewportSize(Dimension viewportSize) {
        // Stores the new size without repainting; equal sizes are ignored.
        if(!viewportSize.equals(this.viewportSize)) {
            this.viewportSize = viewportSize;
        }
    }


    public void setContentSize(Dimension contentSize) {
        // Stores only. componentResized replaces this value when a vertical scrollbar is set.
        if(!contentSize.equals(this.contentSize)) {
            this.contentSize = contentSize;
        }
    }


    public int getScrollX() {
        return visibleBounds.x;
    }


    public int getScrollY() {
        return visibleBounds.y;
    }


    public int getDocumentWidth() {
        // Both document dimensions come from the layout's content size, not from the visible area.
        return textLayout.getContentSize().width;
    }


    public int getDocumentHeight() {
        return textLayout.getContentSize().height;
    }


    public int getViewWidth() {
        return visibleBounds.width;
    }


    public int getViewHeight() {
        return visibleBounds.height;
    }


    public synchronized boolean isFocused() {
        return focused;
    }


    public void setFocused(boolean focused) {
        // A read-only controller always forces true. The same value is passed twice, so the
        // two-argument form always stores it.
        boolean value = focused | controller.isReadOnly();
        setFocused(value, value);
    }


    public synchronized void setFocused(boolean focused, boolean confirmed) {
        // The flag changes only when both arguments agree; the listeners are still notified with
        // the stored value.
        if(focused == confirmed) {
            this.focused = focused;
        }
        if(this.focused) {
            // Scroll listeners get code 8 when focused and 4 when not; keyPressed uses codes 1 and
            // 2 for the insert and overwrite modes.
            notifyScrollListeners(8);
        } else {
            notifyScrollListeners(4);
        }
    }


    public synchronized void removePositionListener(IPositionListener listener) {
        // Position listeners are kept in the caret handler, not in the panel's copy-on-write
        // vectors.
        caretHandlerImpl.removePositionListener(listener);
    }


    public synchronized void addPositionListener(IPositionListener listener) {
        caretHandlerImpl.addPositionListener(listener);
    }


    public synchronized void removeScrollListener(ScrollListener listener) {
        // The vector is replaced only when the listener is present, so fire methods that already
        // hold the old vector finish unchanged.
        if(scrollListeners != null && scrollListeners.contains(listener)) {
            Vector listeners = (Vector) scrollListeners.clone();
            listeners.removeElement(listener);
            scrollListeners = listeners;
        }
    }


    public synchronized void addScrollListener(ScrollListener listener) {
        // A listener that is already present is ignored, so each one is called once per event.
        Vector listeners = scrollListeners == null ? new Vector() : (Vector) scrollListeners.clone();
        if(!listeners.contains(listener)) {
            listeners.addElement(listener);
            scrollListeners = listeners;
        }
    }


    protected void notifyScrollListeners(int state) {
        // Reads the field once, so the count and the elements come from a single snapshot even if
        // listeners change during the loop.
        if(this.scrollListeners != null) {
            Vector listeners = this.scrollListeners;
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                ((ScrollListener) listeners.elementAt(i)).scrollChanged(state);
            }
        }
    }


    public synchronized void removeDisplayChangedListener(DisplayChangedListener listener) {
        if(displayListeners != null && displayListeners.contains(listener)) {
            Vector listeners = (Vector) displayListeners.clone();
            listeners.removeElement(listener);
            displayListeners = listeners;
        }
    }


    public synchronized void addDisplayChangedListener(DisplayChangedListener listener) {
        Vector listeners = displayListeners == null ? new Vector() : (Vector) displayListeners.clone();
        if(!listeners.contains(listener)) {
            listeners.addElement(listener);
            displayListeners = listeners;
        }
    }


    protected void fireDisplayChanged() {
        // Called from updateView after a flush or a bounds change, unless refresh has suppressed
        // it.
        if(this.displayListeners != null) {
            Vector listeners = this.displayListeners;
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                ((DisplayChangedListener) listeners.elementAt(i)).displayChanged();
            }
        }
    }


    public synchronized void removeMouseListener(MouseListener listener) {
        if(mouseListeners != null && mouseListeners.contains(listener)) {
            Vector listeners = (Vector) mouseListeners.clone();
            listeners.removeElement(listener);
            mouseListeners = listeners;
        }
    }


    public synchronized void addMouseListener(MouseListener listener) {
        // Replaces Container's registration: these listeners are called only by the fire methods
        // below, which the caret handler calls for canvas events.
        Vector listeners = mouseListeners == null ? new Vector() : (Vector) mouseListeners.clone();
        if(!listeners.contains(listener)) {
            listeners.addElement(listener);
            mouseListeners = listeners;
        }
    }


    public synchronized void removeMouseMotionListener(MouseMotionListener listener) {
        if(mouseMotionListeners != null && mouseMotionListeners.contains(listener)) {
            Vector listeners = (Vector) mouseMotionListeners.clone();
            listeners.removeElement(listener);
            mouseMotionListeners = listeners;
        }
    }


    public synchronized void addMouseMotionListener(MouseMotionListener listener) {
        Vector listeners = mouseMotionListeners == null ? new Vector() : (Vector) mouseMotionListeners.clone();
        if(!listeners.contains(listener)) {
            listeners.addElement(listener);
            mouseMotionListeners = listeners;
        }
    }


    protected void fireMouseDragged(MouseEvent event) {
        // Like every mouse fire method, this marks the event handled after dispatch, even when
        // there are no listeners.
        if(mouseMotionListeners != null) {
            Vector listeners = mouseMotionListeners;
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                ((MouseMotionListener) listeners.elementAt(i)).mouseDragged(event);
            }
        }
        eventHandled = true;
    }


    protected void fireMouseMoved(MouseEvent event) {
        if(mouseMotionListeners != null) {
            Vector listeners = mouseMotionListeners;
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                ((MouseMotionListener) listeners.elementAt(i)).mouseMoved(event);
            }
        }
        eventHandled = true;
    }


    protected void fireMouseClicked(MouseEvent event) {
        if(this.mouseListeners != null) {
            Vector listeners = this.mouseListeners;
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                ((MouseListener) listeners.elementAt(i)).mouseClicked(event);
            }
        }
        eventHandled = true;
    }


    protected void fireMouseReleased(MouseEvent event) {
        if(this.mouseListeners != null) {
            Vector listeners = this.mouseListeners;
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                ((MouseListener) listeners.elementAt(i)).mouseReleased(event);
            }
        }
        eventHandled = true;
    }


    protected void fireMouseEntered(MouseEvent event) {
        if(this.mouseListeners != null) {
            Vector listeners = this.mouseListeners;
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                ((MouseListener) listeners.elementAt(i)).mouseEntered(event);
            }
        }
        eventHandled = true;
    }


    protected void fireMouseExited(MouseEvent event) {
        if(this.mouseListeners != null) {
            Vector listeners = this.mouseListeners;
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                ((MouseListener) listeners.elementAt(i)).mouseExited(event);
            }
        }
        eventHandled = true;
    }


    protected void fireMousePressed(MouseEvent event) {
        if(this.mouseListeners != null) {
            Vector listeners = this.mouseListeners;
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                ((MouseListener) listeners.elementAt(i)).mousePressed(event);
            }
        }
        eventHandled = true;
    }


    public synchronized void removeKeyListener(KeyListener listener) {
        if(keyListeners != null && keyListeners.contains(listener)) {
            Vector listeners = (Vector) keyListeners.clone();
            listeners.removeElement(listener);
            keyListeners = listeners;
        }
    }


    public synchronized void addKeyListener(KeyListener listener) {
        // These listeners are fed by the caret handler's key methods; unlike the mouse fire
        // methods, the key fire methods leave eventHandled unchanged.
        Vector listeners = keyListeners == null ? new Vector() : (Vector) keyListeners.clone();
        if(!listeners.contains(listener)) {
            listeners.addElement(listener);
            keyListeners = listeners;
        }
    }


    protected void fireKeyPressed(KeyEvent event) {
        // Called by keyPressed at several exit points, so some keys reach the listeners more than
        // once per press.
        if(this.keyListeners != null) {
            Vector listeners = this.keyListeners;
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                ((KeyListener) listeners.elementAt(i)).keyPressed(event);
            }
        }
    }


    protected void fireKeyReleased(KeyEvent event) {
        if(this.keyListeners != null) {
            Vector listeners = this.keyListeners;
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                ((KeyListener) listeners.elementAt(i)).keyReleased(event);
            }
        }
    }


    protected void fireKeyTyped(KeyEvent event) {
        if(this.keyListeners != null) {
            Vector listeners = this.keyListeners;
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                ((KeyListener) listeners.elementAt(i)).keyTyped(event);
            }
        }
    }


    /**
     * Removes the character before (backspace) or at (delete) the caret, or the selected range.
     *
     * @param event the key event
     */
    public void handleDeleteKey(KeyEvent event) {
        // canJoin is checked for the span from the lower selection end to lower end plus selection
        // length. When it refuses, nothing is deleted and eventHandled is not touched.
        if(!controller.getBuffer().canJoin(caretHandler.getLine(), caretHandler.getLine() + caretHandler.getOffset())) {
            return;
        }
        // Starts at the lower selection end, or at the caret when nothing is selected.
        int pos = caretHandler.getLine();
        switch(event.getKeyCode()) {
            case KeyEvent.VK_BACK_SPACE:
                // Backspace moves back one position only when there is no selection; with a
                // selection it goes straight to the shared delete code at the selection start.
                if(!caretHandler.isBlank()) {
                    // At the first position there is nothing before the caret; the key is consumed
                    // and nothing changes.
                    if(pos == controller.getBuffer().getFirstPosition()) {
                        this.eventHandled = true;
                        return;
                    }
                    TableModel table = controller.getBuffer().findElement(pos);
                    // When the caret is at the start of a table cell, the cell just before it is
                    // looked up in this table, or else in the table that holds pos - 1. If that
                    // cell's column span is not 1, pos steps back once more. Example: pos 50,
                    // previous cell spanning 2 → pos ends at 48.
                    if(table != null && table.getCellAt(pos).getStart() == pos) {
                        this.eventHandled = true;
                        TableModel.Cell cell = table.getCellAt(pos - 1);
                        TableModel previousTable;
                        if(cell == null && (previousTable = controller.getBuffer().findElement(pos - 1)) != null) {
                            cell = previousTable.getCellAt(pos - 1);
                        }
                        if(cell != null && cell.getColumnSpan() != 1) {
                            pos--;
                        }
                    }
                    pos--;
                }
                // falls through
            case KeyEvent.VK_DELETE: {
                // One position is removed unless a selection sets the length below.
                int length = 1;
                // The document's last position is never deleted, so Delete there does nothing.
                if(pos != controller.getBuffer().getLength() - 1) {
                    boolean hadSelection = false;
                    // With a selection, the length becomes the selection length, the XOR highlight
                    // is painted again to erase it, and both ends collapse to pos.
                    if(caretHandler.isBlank()) {
                        hadSelection = true;
                        length = caretHandler.getOffset();
                        caretHandler.paintRange(pos, length + pos);
                        caretHandler.setOffset(pos);
                    }
                    // Forward scan from pos to the first position that is not an element, a
                    // non-blank char node or a floating image.
                    int lineEnd = caretHandler.findLineEnd(pos, true);
                    // Without the grid, the deletion is widened over runs of such nodes. Example:
                    // nodes 8..12 in a run, pos 10, length 1 → pos 8, length 3; lineEnd 13 gives
                    // 13 - 8 = 5 > 3, so length becomes 5 + 3 = 8.
                    if(!controller.getTextLayout().isGridVisible()) {
                        TextNode node = controller.getBuffer().charAt(pos);
                        NodeType type = node.getNodeType();
                        if(type == NodeType.ELEMENT || type == NodeType.CHAR && !((CharNode) node).isBlank()) {
                            int lineStart = caretHandler.findLineEnd(pos, false);
                            length += pos - lineStart;
                            pos = lineStart;
                        }
                        if(lineEnd != pos) {
                            length = lineEnd - pos > length ? lineEnd - pos + length : length;
                        }
                    }
                    // Returns the changed segment, or null.
                    Segment range = controller.getBuffer().deleteRange(pos, length);
                    // A null result after a selection still needs the erased highlight redrawn.
                    // The caret is moved forward and back by one to place it again at the same
                    // offset.
                    if(range == null) {
                        if(hadSelection) {
                            scrollToRange(null, false, false, true);
                            caretHandler.moveCaret(caretHandler.getLine() + 1, true);
                            caretHandler.moveCaret(caretHandler.getLine() - 1, true);
                            scrollToRange(range, false, true, true);
                        }
                        return;
                    }
                    // Lays out the changed range without painting; painting waits until the caret
                    // has moved.
                    scrollToRange(range, true, false, false);
                    Point[] points = range.getPoints();
                    int newPos = range.getOffset();
                    int caretPos = range.getOffset();
                    Viewport viewport = getCaret();
                    if(viewport != null) {
                        viewport.setBlink(true);
                    }
                    // With several points, newPos drops by one for each point before the one whose
                    // x equals the offset. Example: offset 3 and points x 7, 5, 3 → two steps,
                    // caret 1.
                    if(points != null && points.length > 1) {
                        int index = 0;
                        while(caretPos != points[index++].x) {
                            newPos--;
                        }
                        caretPos = newPos;
                    }
                    // Keeps the caret within the element count after content has been removed.
                    if(caretPos >= document.getElementCount()) {
                        caretPos = document.getElementCount() - 1;
                    }
                    // Without the grid, a caret that would sit just after an element run is moved
                    // back to the run's start.
                    if(!controller.getTextLayout().isGridVisible() && caretPos != 0) {
                        TextNode node = controller.getBuffer().charAt(caretPos - 1);
                        NodeType type = node.getNodeType();
                        if(type == NodeType.ELEMENT || type == NodeType.CHAR && !((CharNode) node).isBlank() || node instanceof ImageData && ((ImageData) node).isFloating()) {
                            caretPos = caretHandler.findLineEnd(caretPos - 1, false);
                        }
                    }
                    // Clears the buffer's modified flag that the deletion may have set;
                    // InsertKeyHandler reads the same flag to decide whether to move the caret.
                    if(((DocumentEditor) document).modified) {
                        ((DocumentEditor) document).modified = false;
                    }
                    // The caret is placed first, then the range is painted and flushed, then the
                    // caret is shown and scrolled into view.
                    caretHandler.moveCaret(caretPos, true);
                    scrollToRange(range, false, true, true);
                    caretHandler.setVisible(true);
                }
                break;
            }
            default:
                break;
        }
    }


    public void setBackground(Color color) {
        // Overrides Container.setBackground without calling it; only the canvas and the buffers
        // change color.
        if(canvas != null) {
            canvas.setBackground(color);
        }
        if(backBuffer != null) {
            // Fills the whole back buffer with the color, which wipes the rendered text until the
            // next render.
            Graphics g = backBuffer.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, backBuffer.getWidth(null), backBuffer.getHeight(null));
            g.dispose();
            // A repaint counts as activity, so the eval idle counter starts again.
            if(evalActive && evalThread != null) {
                evalThread.resetCounter();
            }
            // The margin strip always takes the document background, not the given color, and its
            // width 20 matches margins.left.
            Graphics marginGraphics = leftMarginImage.getGraphics();
            marginGraphics.setColor(document.getBackground());
            marginGraphics.fillRect(0, 0, 20, backBuffer.getHeight(null));
            marginGraphics.dispose();
        }
    }


    public boolean isActive() {
        // hasBeenFocused is set by the first mouse press or by activate. Every handler and
        // EvalThread stop when this is false.
        return hasBeenFocused && editable;
    }


    public void setEditable(boolean editable) {
        this.editable = editable;
        // Enabling calls setFocused(false), which a read-only controller turns into true.
        if(editable) {
            setFocused(false);
        }
    }


    public void activate() {
        hasBeenFocused = true;
        setEditable(true);
        canvas.requestFocus();
    }


    public void setEditingEnabled(boolean enabled) {
        // Read-only controllers can be disabled but never enabled.
        if(enabled && controller.isReadOnly()) {
            return;
        }
        setEditable(enabled);
        // The caret handler is always removed before it is added, so repeated enabling does not
        // register it twice with the canvas and each event is handled once.
        canvas.removeMouseListener(caretHandlerImpl);
        canvas.removeMouseMotionListener(caretHandlerImpl);
        canvas.removeKeyListener(caretHandlerImpl);
        if(enabled) {
            canvas.addMouseListener(caretHandlerImpl);
            canvas.addMouseMotionListener(caretHandlerImpl);
            canvas.addKeyListener(caretHandlerImpl);
        } else if(caret != null) {
            // When disabled, the caret is hidden; the selection highlight stays in the buffer.
            caret.hideCaret();
        }
    }


    public Component getCanvas() {
        return canvas;
    }


    public Viewport getCaret() {
        return caret;
    }


    public void refresh() {
        refresh(false);
    }


    public void refresh(boolean relayout) {
        // Suppresses the display notification for the update below only.
        notifyEnabled = false;
        setBackground(controller.getBuffer().getBackground());
        // Passes visibleBounds itself, so no bounds change is seen; relayout is optional, painting
        // and flushing always happen.
        updateView(visibleBounds, null, relayout, true, true);
    }


    public void scrollToRange(Segment range) {
        // Defaults: relayout, repaint and flush all true.
        scrollToRange(range, true);
    }


    public void scrollToRange(Segment range, boolean relayout) {
        scrollToRange(range, relayout, true, true);
    }


    public void scrollToRange(Segment range, boolean relayout, boolean repaint, boolean flush) {
        // Uses the current visibleBounds, so no scrolling happens here; a null range repaints only
        // the visible area.
        updateView(visibleBounds, range, relayout, repaint, flush);
    }


    /**
     * Lays out and repaints the given range of the document.
     *
     * @param bounds   the view bounds used while laying out
     * @param range    the changed range, or null
     * @param relayout lays out the range again when true
     * @param repaint  renders the document into the back buffer when true
     * @param flush    copies the back buffer to the screen when true
     */
    protected synchronized void updateView(Rectangle bounds, Segment range, boolean relayout, boolean repaint, boolean flush) {
        // Before the first resize, this does nothing at all; notifyEnabled is also left as it was.
        if(!ready) {
            return;
        }
        Rectangle savedBounds = null;
        // The caller's bounds are installed only while the layout runs and are then put back.
        // setScrollX uses this to lay out with the old view and render with the new one.
        boolean boundsChanged = !bounds.equals(visibleBounds);
        if(boundsChanged) {
            savedBounds = new Rectangle(visibleBounds);
            visibleBounds.setBounds(bounds);
        }
        if(relayout) {
            // The selection highlight is drawn with XOR, so painting it again erases it. Doing
            // that before the layout and painting it once more after rendering keeps the highlight
            // correct.
            if(range != null && caretHandlerImpl.isBlank()) {
                caretHandlerImpl.paintRange(caretHandlerImpl.getLine(), caretHandlerImpl.getColumn());
            }
            // A null range is passed on to the layout as well.
            textLayout.setContent(range, document);
        } else if(caretHandlerImpl.isBlank()) {
            caretHandlerImpl.paintRange(caretHandlerImpl.getLine(), caretHandlerImpl.getColumn());
        }
        if(savedBounds != null) {
            visibleBounds.setBounds(savedBounds);
        }
        if(backBuffer != null) {
            // EvalThread runs under the name "evalThread". On that thread paintRange would do
            // nothing, so the highlight is painted with algorithm 1 instead.
            boolean inEvalThread = Thread.currentThread().getName().equalsIgnoreCase("evalThread");
            if(repaint) {
                // Rendering uses a new Graphics from the back buffer on each call.
                textLayout.render(visibleBounds, range, backBuffer.getGraphics(), document);
            }
            if(caretHandlerImpl.isBlank()) {
                if(inEvalThread) {
                    caretHandlerImpl.paintSelection(caretHandlerImpl.getLine(), caretHandlerImpl.getColumn(), 1);
                } else {
                    caretHandlerImpl.paintRange(caretHandlerImpl.getLine(), caretHandlerImpl.getColumn());
                }
            }
            if(flush) {
                // A flush from any other thread counts as activity and postpones the overlay.
                if(evalActive && evalThread != null && !inEvalThread) {
                    evalThread.resetCounter();
                }
                // Paints the canvas directly instead of requesting a repaint, so the screen is up
                // to date when this returns.
                canvas.paint(canvas.getGraphics());
            }
        }
        // Listeners hear about flushes and bounds changes unless refresh suppressed this call;
        // either way notifyEnabled ends up true.
        if(notifyEnabled && (flush || boundsChanged)) {
            fireDisplayChanged();
        } else {
            notifyEnabled = true;
        }
    }


    protected void initListeners() {
        // The resize handler is what sets ready and creates the buffers, so the panel shows
        // nothing until the canvas gets its first resize.
        canvas.addComponentListener(new ResizeHandler(this));
        setEditingEnabled(true);
        textLayout.addTableListener(layoutSizeListener);
    }


    public void addPopupMenu(PopupMenu menu) {
        canvas.add(menu);
    }


    public void removePopupMenu(PopupMenu menu) {
        canvas.remove(menu);
    }


    public void setVerticalScrollbar(Scrollbar verticalScrollbar) {
        this.verticalScrollbar = verticalScrollbar;
    }


    protected Rectangle toDocumentRect(Rectangle rect) {
        // View to document: adds the scroll and removes the left margin. Example: margin 20,
        // scroll (0,100), view (25,40) → (5,140).
        return new Rectangle(visibleBounds.x + (rect.x - margins.left), visibleBounds.y + rect.y, rect.width, rect.height);
    }


    protected Point toCanvasPoint(Point point) {
        return new Point(visibleBounds.x + (point.x - margins.left), visibleBounds.y + point.y);
    }


    protected Rectangle toViewRect(Rectangle rect) {
        if(rect != null && visibleBounds != null) {
            return new Rectangle(rect.x - visibleBounds.x + margins.left, rect.y - visibleBounds.y, rect.width, rect.height);
        }
        return null;
    }


    protected Point toViewPoint(Point point) {
        return new Point(point.x - visibleBounds.x + margins.left, point.y - visibleBounds.y);
    }


    public void requestFocus() {
        // Makes the canvas visible again before focusing it, which undoes hideCanvas.
        super.requestFocus();
        canvas.setVisible(true);
        canvas.requestFocus();
    }


    public void hideCanvas() {
        canvas.setVisible(false);
    }


    public void startEvalThread() {
        // At most one eval thread runs; evalPainted is cleared because no overlay is up yet.
        if(evalActive && evalThread == null) {
            evalThread = new EvalThread(this);
            evalPainted = false;
            evalThread.start();
        }
    }


    public void stopEvalThread() {
        // The flag ends the loop and the interrupt wakes the thread from its sleep. If an overlay
        // was drawn, evalBuffer is copied back over the back buffer to remove it.
        if(evalActive && evalThread != null && evalThread.isAlive()) {
            evalThread.requestStop();
            evalThread.interrupt();
            evalThread = null;
            if(evalPainted) {
                evalPainted = false;
                Graphics g = backBuffer.getGraphics();
                g.drawImage(evalBuffer, 0, 0, null);
                g.dispose();
            }
        }
    }


    public Image getEvalTextImage() {
        return evalTextImage;
    }


    public Image getEvalBuffer() {
        return evalBuffer;
    }


    public Image getBackBuffer() {
        return backBuffer;
    }


    public void setEvalPainted(boolean evalPainted) {
        this.evalPainted = evalPainted;
    }


    public boolean isEvalPainted() {
        return evalPainted;
    }


    /**
     * Releases the document and clears every reference and listener vector. The panel cannot be
     * used afterwards, and exceptions along the way are only printed.
     */
    public void destroy() {
        try {
            // The eval thread is stopped first; its loop also treats a null controller, document
            // or canvas as a reason to reset and keep waiting.
            if(evalActive && evalThread != null && evalThread.isAlive()) {
                stopEvalThread();
            }
            controller = null;
            if(canvas != null) {
                canvas = null;
            }
            horizontalScrollbar = null;
            margins = null;
            textLayout = null;
            if(document != null) {
                document.release();
                document = null;
            }
            caretHandlerImpl = null;
            caret = null;
            backBuffer = null;
            this.visibleBounds = null;
            layoutSizeListener = null;
            if(keyListeners != null) {
                keyListeners.removeAllElements();
                keyListeners = null;
            }
            if(mouseListeners != null) {
                mouseListeners.removeAllElements();
                mouseListeners = null;
            }
            if(mouseMotionListeners != null) {
                mouseMotionListeners.removeAllElements();
                mouseMotionListeners = null;
            }
            if(displayListeners != null) {
                displayListeners.removeAllElements();
                displayListeners = null;
            }
            if(scrollListeners != null) {
                scrollListeners.removeAllElements();
                scrollListeners = null;
            }
            caretHandler = null;
            caretHandlerImpl = null;
            keyHandlers = null;
            removeAll();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Background thread, named "evalThread" so that painting code can detect it. counter counts
     * idle sleep periods; any flush, repaint or resize resets it, and at 2 the message is drawn.
     */
    private static class EvalThread extends Thread {

        int counter;
        Color textColor;
        private boolean stopped;
        private final EditorPanel panel;

        EvalThread(EditorPanel panel) {
            super("evalThread");
            this.panel = panel;
            this.counter = 0;
            this.stopped = false;
        }

        void resetCounter() {
            counter = 0;
        }


        /**
         * Draws evalMessage into evalTextImage: fills it with the document background, picks the
         * largest font size whose widest word fits the image width, measures the line breaks to
         * center the block vertically, then draws each line centered horizontally.
         */
        private void drawEvalText() {
            // Returns quietly after destroy or before the image exists.
            if(this.panel.document == null || this.panel.evalTextImage == null) {
                return;
            }
            Color backgroundColor = this.panel.document.getBackground();
            if(backgroundColor == null) {
                backgroundColor = Color.white;
            }
            Graphics g = this.panel.evalTextImage.getGraphics();
            g.setColor(backgroundColor);
            int width = this.panel.evalTextImage.getWidth(null);
            int height = this.panel.evalTextImage.getHeight(null);
            g.fillRect(0, 0, width, height);
            g.setColor(this.panel.evalTextColor);
            String[] words = splitWords(this.panel.evalMessage);
            Font font;
            FontMetrics fontMetrics;
            int fontSize = this.panel.fontSize;
            int wordIndex = -1;
            // The widest word is chosen once at the starting size and then measured again at each
            // smaller size. Example: 300 px at 32 points in a 200 px image → shrink until it fits,
            // or stop at minFontSize even if it still overflows.
            do {
                font = new Font(this.panel.fontName, this.panel.fontStyle, fontSize);
                fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
                if(wordIndex == -1) { // calculate only once!
                    wordIndex = findWidestWord(words, fontMetrics);
                }
            } while(fontMetrics.stringWidth(words[wordIndex]) > width && ((--fontSize) >= this.panel.minFontSize));
            g.setFont(font);
            int totalHeight = 0;
            int lineHeight = fontMetrics.getHeight();
            // First pass: the same greedy line breaking as the drawing pass below, used only to
            // count lines for the total height.
            for(int i = 0; i < words.length; i++) {   // each iteration measures one line
                // A token at the start of a line is skipped; a token met inside a line ends it in
                // the loop below.
                if(words[i].equals(this.panel.placeholderToken)) {
                    i++;
                }
                int lineWidth = fontMetrics.stringWidth(words[i]);
                // Adds words, each with a leading space, while the line stays within the width; a
                // word that would overflow is stepped back (i--) so the next line starts with it.
                while(lineWidth < width && i < words.length - 1) {
                    i++;
                    if(words[i].equals(this.panel.placeholderToken)) {
                        break;
                    }
                    int newWordWidth = fontMetrics.stringWidth(" " + words[i]);
                    if(newWordWidth + lineWidth > width) {
                        i--;
                        break;
                    }
                    lineWidth += newWordWidth;
                }
                totalHeight += lineHeight;
            }
            // Centers the text block vertically, clamped to the top. Example: height 300 and 2
            // lines of 40 px → top margin 110, first baseline at 110 + ascent.
            int topMargin = (height - totalHeight) / 2;
            if(topMargin < 0) {
                topMargin = 0;
            }
            int y = topMargin + fontMetrics.getAscent();
            for(int i = 0; i < words.length; i++) {   // each iteration draws one line
                if(words[i].equals(this.panel.placeholderToken)) {
                    i++;
                }
                StringBuffer buffer = new StringBuffer();
                int lineWidth = fontMetrics.stringWidth(words[i]);
                buffer.append(words[i]);
                while(lineWidth < width && i < words.length - 1) {
                    i++;
                    if(words[i].equals(this.panel.placeholderToken)) {
                        break;
                    }
                    int newWordWidth = fontMetrics.stringWidth(" " + words[i]);
                    if(newWordWidth + lineWidth > width) {
                        i--;
                        break;
                    }
                    lineWidth += newWordWidth;
                    buffer.append(" ");
                    buffer.append(words[i]);
                }
                // Centers each line; a single word wider than the image gets a negative x.
                int startX = (width - fontMetrics.stringWidth(buffer.toString())) / 2;
                g.drawString(buffer.toString(), startX, y);
                y += lineHeight;
            }
            g.dispose();
        }


        private String[] splitWords(String line) {
            Vector result = new Vector();
            // StringTokenizer splits on whitespace, so runs of spaces produce no empty words.
            StringTokenizer tokenizer = new StringTokenizer(line);
            while(tokenizer.hasMoreTokens()) {
                result.addElement(tokenizer.nextToken());
            }
            String[] words = new String[result.size()];
            result.copyInto(words);
            return words;
        }


        private int findWidestWord(String[] words, FontMetrics fontMetrics) {
            int widestIndex = 0;
            int widestWidth = 0;
            // A strict comparison keeps the first of equally wide words; index 0 when all widths
            // are zero.
            for(int i = 0; i < words.length; i++) {
                int width = fontMetrics.stringWidth(words[i]);
                if(widestWidth < width) {
                    widestIndex = i;
                    widestWidth = width;
                }
            }
            return widestIndex;
        }


        public void run() {
            try {
                // Two phases. While counter < 2, sleep evalDelayMillis and count idle periods. At
                // 2, draw the overlay and then poll every 200 ms until a reset or a stop.
                while(!stopped) {
                    if(counter < 2) {
                        try {
                            // An interrupt here is ignored; the stopped flag still ends the loop
                            // on its next check.
                            sleep(this.panel.evalDelayMillis);
                        } catch(InterruptedException ex) {
                        }
                        // While there is a selection or the controller is evaluating, the counter
                        // does not advance.
                        if(this.panel.controller != null
                                && (this.panel.controller.hasSelection() || this.panel.controller.isEvaluating())) {
                        } else {
                            counter += 1;
                        }
                    } else {
                        // An editor that is destroyed, has no buffer, is inactive or has a hidden
                        // canvas sends the thread back to the counting phase, so two more idle
                        // periods are needed.
                        if(this.panel.controller == null
                                || this.panel.document == null
                                || this.panel.canvas == null
                                || this.panel.backBuffer == null
                                || !this.panel.isActive()
                                || !this.panel.canvas.isVisible()) {
                            counter = 0;
                            continue;
                        }
                        if(this.panel.controller.isEvaluating()) {
                            counter = 0;
                            continue;
                        }
                        // Images are created on demand here as well, sized like the back buffer.
                        if(this.panel.evalBuffer == null) {
                            this.panel.evalBuffer = this.panel.canvas.createImage(this.panel.backBuffer.getWidth(null), this.panel.backBuffer.getHeight(null));
                        }
                        if(this.panel.evalTextImage == null) {
                            this.panel.evalTextImage = this.panel.canvas.createImage(this.panel.backBuffer.getWidth(null), this.panel.backBuffer.getHeight(null));
                        }
                        drawEvalText();
                        // if selection is active, do not scroll, otherwise scroll to force a repaint
                        if(!this.panel.controller.hasSelection() && !stopped) {
                            // Forces a repaint and flush of the visible area; it is skipped while
                            // a selection exists.
                            this.panel.scrollToRange(null, false, true, true);
                        }
                        // Waits until something resets the counter below 2; an interrupt here ends
                        // the thread.
                        while(counter >= 2 && !stopped) {
                            try {
                                sleep(200);
                            } catch(InterruptedException ex) {
                                stopped = true;
                            }
                        }
                    }
                }
            } catch(Exception ex) {
                // Any exception ends the thread without a report.
                return;
            }
        }


        void requestStop() {
            stopped = true;
        }
    }


    protected class LayoutSizeListener implements TableListener {

        public Dimension size;


        public LayoutSizeListener() {
        }


        public void tableResized(TableEvent event) {
            // Only stores the new size; nothing in this class reads it.
            this.size = event.getNewSize();
        }
    }

    /**
     * Tracks the caret as two offsets: anchor is the fixed end and dot the moving one. getLine and
     * getColumn return the lower and higher end, getOffset their distance. Example: anchor 12, dot
     * 5 → getLine 5, getColumn 12, getOffset 7, isBlank true.
     */
    protected class CaretHandler implements Caret, MouseListener, MouseMotionListener, KeyListener, CursorModel {

        /**
         * Set when a press lands outside every cell; the next drag then starts the selection at
         * the drag position.
         */
        boolean anchorPending = false;
        /**
         * Numpad digits typed while Alt is held; keyReleased decodes them when Alt goes up.
         */
        protected String altCode = "";
        protected int anchor; // the fixed end of the selection
        protected int dot; // the current caret position
        protected Vector positionListeners; //  listeners wanting to hear about changes to the caret
        protected int desiredX; // desired visual x position of the caret, used when changing editing lines
        /**
         * Set when a release is a popup trigger; passed to getCellNumberAt by the drag step that
         * the release runs, then cleared.
         */
        private boolean popupPending = false;
        /**
         * True from keyPressed until keyTyped. EditorCanvas uses it to send a KEY_TYPED that had
         * no press before it through keyPressed.
         */
        boolean typing = false;


        public CaretHandler() {
            this(0);
        }


        public CaretHandler(int offset) {
            dot = offset;
            anchor = offset;
        }


        public void addPositionListener(IPositionListener l) {
            // Unlike the panel's vectors, this one is changed in place and accepts duplicates.
            if(positionListeners == null) {
                positionListeners = new Vector();
            }
            positionListeners.addElement(l);
        }


        public void removePositionListener(IPositionListener l) {
            if(positionListeners == null) {
                return;
            }
            positionListeners.removeElement(l);
        }


        /**
         * Query to see if the caret is marking a range of characters.
         */
        public boolean isBlank() {
            return anchor != dot;
        }


        public int getLine() {
            return anchor > dot ? dot : anchor;
        }


        public int getColumn() {
            return anchor > dot ? anchor : dot;
        }


        public void setLine(int pos) {
            // Sets only the anchor, without repainting or notifying; the same holds for setColumn
            // below.
            anchor = pos;
        }


        public void setColumn(int pos) {
            dot = pos;
        }


        public void setOffset(int pos) {
            dot = pos;
            anchor = pos;
        }


        public int getLineLength() {
            // Returns the moving end, dot.
            return dot;
        }


        /**
         * Returns the length of the selection, or 0 if nothing is selected.
         *
         * @return the selection length
         */
        public int getOffset() {
            if(anchor == dot) {
                return 0;
            }
            // Example: anchor 12, dot 5 → 7, whichever end is larger.
            return (dot - anchor) < 0 ? anchor - dot : dot - anchor;
        }


        public int getAnchor() {
            return anchor;
        }


        /**
         * Move the caret to a new position.
         *
         * @param offset the position
         */
        public void moveTo(int offset) {
            // Shows the caret only while the editor is active.
            moveCaret(offset, isActive());
        }


        /**
         * Moves the caret, scrolling it into view.
         *
         * @param offset the position
         * @param show   shows the caret if the editor is active
         */
        public void moveCaret(int offset, boolean show) {
            // Always scrolls the caret into view.
            setOffsetTo(offset, true, show && isActive());
        }


        /**
         * Sets the caret location; with a selection only the moving end changes.
         *
         * @param offset the caret position
         * @param scroll scrolls the caret into view when true
         * @param show   shows the caret when true
         */
        public void setOffsetTo(int offset, boolean scroll, boolean show) {
            // Before ready or without a back buffer, both ends are just stored, without clamping
            // or events.
            if(ready && backBuffer != null) {
                // The offset is clamped to the last position.
                if(offset >= document.getLength()) {
                    offset = document.getLength() - 1;
                }
                // With a selection, only dot moves, the anchor stays, and no position event fires.
                // This is how Shift navigation grows a selection.
                if(isBlank()) {
                    if(offset != dot) {
                        Rectangle rowBounds = textLayout.getRowBounds(offset);
                        if(scroll) {
                            scrollRectIntoView(rowBounds);
                        }
                        Rectangle destination = toViewRect(rowBounds);
                        // The caret keeps its current visibility while it is placed; it is shown
                        // only when the show flag is set and the editor is active.
                        caret.placeCaret(destination, caret.isVisible(), show && isActive());
                        dot = offset;
                        // desiredX keeps the column that Up, Down and Page keys aim for.
                        desiredX = rowBounds.x;
                    }
                } else if(offset != anchor) {
                    Rectangle rowBounds = textLayout.getRowBounds(offset);
                    if(scroll) {
                        scrollRectIntoView(rowBounds);
                    }
                    Rectangle destination = toViewRect(rowBounds);
                    caret.placeCaret(destination, caret.isVisible(), show);
                    dot = offset;
                    anchor = offset;
                    desiredX = rowBounds.x;
                    dot = offset;
                    anchor = offset;
                    firePositionChanged(createEvent(anchor));
                }
                return;
            }
            dot = offset;
            anchor = offset;
        }


        public void deselect() {
            if(ready && backBuffer != null) {
                // Only clamps both ends to the last position; the selection itself is kept.
                if(anchor >= document.getLength()) {
                    anchor = document.getLength() - 1;
                }
                if(dot >= document.getLength()) {
                    dot = document.getLength() - 1;
                }
                // With a selection the caret is drawn at dot, otherwise at the anchor; the event
                // always reports the anchor.
                int line = isBlank() ? dot : anchor;
                caret.placeCaret(toViewRect(textLayout.getRowBounds(line)), isActive(), false);
                firePositionChanged(createEvent(anchor));
                return;
            }
        }


        /**
         * Scrolls the caret into view and updates its display.
         */
        public void setVisible(boolean v) {
            // The argument is ignored: the anchor row is scrolled into view, the view is repainted
            // if it moved, and the caret is placed by deselect.
            if(ready && backBuffer != null) {
                if(anchor >= document.getLength()) {
                    anchor = document.getLength() - 1;
                }
                boolean rectChanged = scrollRectIntoView(textLayout.getRowBounds(anchor));
                if(rectChanged) {
                    // visibleBounds has already been moved, so this copy matches it; updateView
                    // sees no bounds change and simply repaints and flushes.
                    Rectangle oldRect = new Rectangle(visibleBounds);
                    updateView(oldRect, null, false, true, true);
                }
                deselect();
                return;
            }
        }


        protected boolean scrollRectIntoView(Rectangle caretDestination) {
            // Scrolls vertically only, and only changes visibleBounds; callers must repaint when
            // it returns true.
            final int DOWN_SCROLL_INCREMENT = 10;
            boolean rectChanged = false;
            if(caretDestination.y < visibleBounds.y) {
                // Scrolling up snaps the top to a multiple of 10. Example: caret y 137 → view y
                // 130.
                int yDest = (caretDestination.y / DOWN_SCROLL_INCREMENT) * DOWN_SCROLL_INCREMENT;
                if(yDest < 0) {
                    visibleBounds.y = 0;
                    scrollOffset = 0;
                } else {
                    visibleBounds.y = yDest;
                    scrollOffset = visibleBounds.y;
                }
                rectChanged = true;
            } else if(caretDestination.y + caretDestination.height > visibleBounds.y + visibleBounds.height) {
                // Scrolling down aligns the caret's bottom with the view's bottom. Example: caret
                // y 500, height 20, view height 300 → view y 220.
                int yDest = caretDestination.y + caretDestination.height - visibleBounds.height;
                if(yDest < 0) {
                    visibleBounds.y = visibleBounds.height;
                    scrollOffset = visibleBounds.height;
                } else {
                    visibleBounds.y = yDest;
                    scrollOffset = visibleBounds.y;
                }
                rectChanged = true;
            }
            return rectChanged;
        }


        /**
         * Mouse clicked event; a double click selects a word.
         *
         * @param e the mouse event
         */
        public void mouseClicked(MouseEvent e) {
            if(!isActive()) {
                return;
            }
            // A double click selects the word around the anchor that the first click's press set.
            if(e.getClickCount() == 2) { // Double Click
                int curPos = caretHandlerImpl.getAnchor();
                // Without the grid, a position inside an element run is moved forward past the run
                // first.
                if(!textLayout.isGridVisible()) {
                    TextNode node = document.charAt(curPos);
                    NodeType type = node.getNodeType();
                    if(type == NodeType.ELEMENT || type == NodeType.CHAR && !((CharNode) node).isBlank() || node instanceof ImageData && ((ImageData) node).isFloating()) { // element?
                        curPos = findLineEnd(curPos, true);
                    }
                }
                // wordSpan returns an array whose index 0 is the word start and index 2 the word
                // end.
                int[] boundariesSel = WordBoundaries.wordSpan(document, curPos);
                moveTo(boundariesSel[2]);
                // The caret goes to the word end and the anchor to its start; the selection is
                // painted with XOR and then flushed.
                caretHandlerImpl.setSelection(boundariesSel[0], boundariesSel[2], true);
                scrollToRange(null, false, true, true);
            }
            fireMouseClicked(e);
        }


        /**
         * Mouse Entered
         *
         * @param e the mouse event
         */
        public void mouseEntered(MouseEvent e) {
            fireMouseEntered(e);
        }


        /**
         * Mouse Exited
         *
         * @param e the mouse event
         */
        public void mouseExited(MouseEvent e) {
            fireMouseExited(e);
        }


        /**
         * Places the caret at the pressed position.
         *
         * @param e the mouse event
         */
        public void mousePressed(MouseEvent e) {
            if(!hasBeenFocused) {
                // The first press activates the editor even when it was never focused
                // programmatically.
                hasBeenFocused = true;
            }
            if(!isActive()) {
                return;
            }
            // The eval thread starts on the first user input, not at construction.
            if(evalActive && evalThread == null && !controller.isEvaluating()) {
                startEvalThread();
            }
            if(caret != null) {
                caret.hideCaret();
                // Any existing highlight is erased with XOR and flushed before the caret
                // collapses.
                boolean selection = isBlank();
                if(selection) {
                    paintRange(getLine(), getColumn());
                    canvas.paint(canvas.getGraphics());
                }
                Point mousePos = toCanvasPoint(e.getPoint());
                int curPos = textLayout.getCellNumber(mousePos, document);
                // A press outside every cell collapses the selection onto dot and lets the next
                // drag set the start point.
                if(curPos == -1) {
                    anchor = dot;
                    anchorPending = true;
                    return;
                }
                anchorPending = false;
                // Without the grid, a press just after an element run moves to the run's end. The
                // mouse point is moved to that cell's left edge at its vertical middle, so the
                // caret bounds match the new position.
                if(!textLayout.isGridVisible() && curPos != 0) {
                    TextNode node = document.charAt(curPos - 1);
                    NodeType type = node.getNodeType();
                    if(type == NodeType.ELEMENT || type == NodeType.CHAR && !((CharNode) node).isBlank() || node instanceof ImageData && ((ImageData) node).isFloating()) {
                        curPos = findLineEnd(curPos - 1, true);
                        mousePos.setLocation(textLayout.getCellBounds(curPos, document).x, textLayout.getCellBounds(curPos, document).y + textLayout.getCellBounds(curPos, document).height / 2);
                    }
                }
                dot = curPos;
                anchor = curPos;
                // Scrolls the anchor's row into view and repaints when the view moved.
                Rectangle oldRect = new Rectangle(visibleBounds);
                boolean rectChanged = scrollRectIntoView(textLayout.getRowBounds(anchor));
                if(!oldRect.equals(visibleBounds) || rectChanged) {
                    updateView(oldRect, null, false, true, true);
                }
                Point oldCanvasPos = new Point(caret.getPosition());
                Rectangle destination = toViewRect(textLayout.getCellBoundsAt(mousePos, document));
                if(destination != null) {
                    caret.setCaretBounds(destination, false);
                }
                caret.showCaret();
                Point canvasPos = caret.getPosition();
                if(destination != null) {
                    desiredX = destination.x;
                }
                // A position event fires only when a selection was cleared or the caret moved on
                // screen.
                if(selection || canvasPos.x != oldCanvasPos.x || canvasPos.y != oldCanvasPos.y) {
                    firePositionChanged(createEvent(anchor));
                }
            }
            fireMousePressed(e);
        }


        /**
         * Mouse released handler
         *
         * @param e the mouse event
         */
        public void mouseReleased(MouseEvent e) {
            if(!isActive()) {
                return;
            }
            // Remembered so the drag step below can pass it to the layout lookup.
            if(e.isPopupTrigger()) {
                popupPending = true;
            }
            // The release runs a last drag step, so the selection ends exactly at the release
            // point.
            mouseDragged(e);
            Point mousePos = toCanvasPoint(e.getPoint());
            int curPos = textLayout.getCellNumber(mousePos, document);
            if(curPos == -1) {
                return;
            }
            // After an element, the caret is drawn at the start of that run, or at the run's end
            // when the start would be position 0.
            if(!textLayout.isGridVisible() && curPos != 0 && document.getTypeAt(curPos - 1) == NodeType.ELEMENT) { // element?
                int rowEnd = findLineEnd(curPos - 1, false);
                if(rowEnd == 0) {
                    rowEnd = findLineEnd(rowEnd, true);
                }
                mousePos.setLocation(textLayout.getCellBounds(rowEnd, document).x, textLayout.getCellBounds(rowEnd, document).y + textLayout.getCellBounds(rowEnd, document).height / 2);
            }
            Rectangle destination = toViewRect(textLayout.getCellBoundsAt(mousePos, document));
            if(destination != null) {
                caret.setCaretBounds(destination, false);
            }
            caret.showCaret();
            fireMouseReleased(e);
        }


        /**
         * Extends the selection while dragging, scrolling when the pointer leaves the canvas.
         *
         * @param e the mouse event
         */
        public void mouseDragged(MouseEvent e) {
            if(!isActive()) {
                return;
            }
            // Auto-scrolls while dragging outside the canvas. Above it, the view top follows the
            // pointer's document y, floored at 0. Below it, the view moves so the pointer is at
            // the bottom, capped at content height minus view height.
            Rectangle oldRect = new Rectangle(visibleBounds);
            Point mousePos = toCanvasPoint(e.getPoint());
            if(e.getPoint().y < 0) {
                visibleBounds.y = Math.max(0, mousePos.y);
            } else if(e.getPoint().y > canvas.getSize().height) {
                visibleBounds.y = Math.min(textLayout.getContentSize().height - visibleBounds.height, mousePos.y - visibleBounds.height);
            }
            // A negative result, such as content shorter than the view, undoes the scroll.
            if(visibleBounds.y < 0) {
                visibleBounds.y = oldRect.y;
            }
            int curPos = textLayout.getCellNumberAt(mousePos, document, popupPending);
            // Outside every cell, the scroll is undone and nothing changes.
            if(curPos == -1) {
                visibleBounds.y = oldRect.y;
                return;
            }
            if(!textLayout.isGridVisible() && curPos != 0) {
                TextNode node = document.charAt(curPos - 1);
                NodeType type = node.getNodeType();
                if(type == NodeType.ELEMENT || type == NodeType.CHAR && !((CharNode) node).isBlank() || node instanceof ImageData && ((ImageData) node).isFloating()) {
                    curPos = findLineEnd(curPos - 1, true);
                }
            }
            // The scrolled view is repainted without a flush; the highlight update below flushes.
            if(!oldRect.equals(visibleBounds)) {
                caret.hideCaret();
                updateView(oldRect, null, false, true, false);
            }
            // After a press outside the text, the selection starts at the first position the drag
            // reaches.
            if(anchorPending) {
                dot = curPos;
                anchor = curPos;
                anchorPending = false;
            }
            // Only the part between the old dot and the new position is toggled with XOR. Example:
            // anchor 10, dot 15, drag back to 12 → 12..15 is toggled off and the highlight becomes
            // 10..12.
            if(dot > curPos) {
                paintRange(curPos, dot);
                canvas.paint(canvas.getGraphics());
            } else if(curPos > dot) {
                paintRange(dot, curPos);
                canvas.paint(canvas.getGraphics());
            }
            dot = curPos;
            fireMouseDragged(e);
            popupPending = false;
        }


        /**
         * Mouse moved handler
         *
         * @param e the mouse event
         */
        public void mouseMoved(MouseEvent e) {
            if(!isActive()) {
                return;
            }
            fireMouseMoved(e);
        }


        /**
         * Called in response to a key press; handles editing and navigation keys.
         *
         * @param event the key event
         */
        public void keyPressed(KeyEvent event) {
            // Tells EditorCanvas a press was seen, so the KEY_TYPED that follows is not sent here
            // again.
            typing = true;
            // Navigation keys start from dot, the moving end.
            int curPos = dot;
            if(!controller.getEditor().isActive()) {
                return;
            }
            if(evalActive && evalThread == null && !controller.isEvaluating()) {
                startEvalThread();
            }
            // Reset on each press; keyTyped later inserts a character only if nothing here set it.
            eventHandled = false;
            if(event.getKeyCode() == KeyEvent.VK_ESCAPE) { // consume and mark <ESCAPE> as processed
                eventHandled = true;
                return;
            }
            if(!event.isAltDown() && !event.isControlDown() && !event.isShiftDown()) { // ins/ovr handler
                switch(event.getKeyCode()) {
                    case KeyEvent.VK_INSERT:
                        // Insert toggles between modes 0 and 1, which keyTyped uses to pick its
                        // handler; scroll listeners get 1 for insert and 2 for overwrite.
                        keyMode = (keyMode == KEY_MODE_INSERT) ? KEY_MODE_OVERWRITE : KEY_MODE_INSERT;
                        if(keyMode == KEY_MODE_INSERT) {
                            notifyScrollListeners(1);
                        } else {
                            notifyScrollListeners(2);
                        }
                        eventHandled = true;
                        break;
                    default:
                        break;
                }
            }
            if(event.isAltDown() || event.isControlDown()) {
                // Three modifier combinations with P print buffer structure through the
                // DocumentEditor dump helpers.
                if(event.isAltDown() && event.isShiftDown() && event.getKeyCode() == KeyEvent.VK_P) { // ALT-SHIFT-P
                    DocumentEditor.Dumper.dumpParagraphs((DocumentEditor) controller.getBuffer());
                } else if(event.isControlDown() && event.isAltDown() && event.getKeyCode() == KeyEvent.VK_P) { // CTRL-ALT-P
                    ((DocumentEditor) controller.getBuffer()).dumpRange();
                } else if(event.isControlDown() && event.isShiftDown() && event.getKeyCode() == KeyEvent.VK_P) { // CTRL-SHIFT-P
                    DocumentEditor.Dumper.dumpTree((DocumentEditor) controller.getBuffer());
                }
                // Ctrl shortcuts act only while controller.isShowGrid() is true, except Ctrl+R.
                // Copy and cut also need a selection; each operation gets the selection start and
                // length.
                if(event.isControlDown() && !event.isAltDown()) { // clipboard operations
                    switch(event.getKeyCode()) {
                        case KeyEvent.VK_SPACE:
                            if(controller.isShowGrid()) {
                                controller.getDragHandler().clearRange(caretHandler.getLine(), caretHandler.getOffset());
                            }
                            break;
                        case KeyEvent.VK_A:
                            if(controller.isShowGrid()) {
                                selectAll();
                            }
                            break;
                        case KeyEvent.VK_C:
                            if(caretHandler.isBlank() && controller.isShowGrid()) {
                                controller.getDragHandler().copySelection(caretHandler.getLine(), caretHandler.getOffset());
                            }
                            break;
                        case KeyEvent.VK_R:
                            controller.getEditor().refresh();
                            break;
                        case KeyEvent.VK_V:
                            if(controller.isShowGrid()) {
                                try {
                                    // Paste failures are dropped.
                                    controller.getDragHandler().pasteFromClipboard(caretHandler.getLine(), caretHandler.getOffset());
                                } catch(Exception e) {
                                }
                            }
                            break;
                        case KeyEvent.VK_X:
                            if(caretHandler.isBlank() && controller.isShowGrid()) {
                                controller.getDragHandler().cutSelection(caretHandler.getLine(), caretHandler.getOffset());
                            }
                            break;
                        case KeyEvent.VK_Y:
                            if(controller.isShowGrid()) {
                                controller.getDragHandler().redoSteps(1);
                            }
                            break;
                        case KeyEvent.VK_Z:
                            if(controller.isShowGrid()) {
                                controller.getDragHandler().undoSteps(1);
                            }
                            break;
                        default:
                            break;
                    }
                    fireKeyPressed(event);
                    // Except Ctrl with Left, Right, Home or End, a Ctrl combination stops here as
                    // handled; those four go on to navigation with word or document jumps.
                    if(event.getKeyCode() != KeyEvent.VK_RIGHT && event.getKeyCode() != KeyEvent.VK_LEFT && event.getKeyCode() != KeyEvent.VK_HOME && event.getKeyCode() != KeyEvent.VK_END) {
                        eventHandled = true;
                        return;
                    }
                }
                if(event.getKeyCode() != KeyEvent.VK_RIGHT && event.getKeyCode() != KeyEvent.VK_LEFT && event.getKeyCode() != KeyEvent.VK_HOME && event.getKeyCode() != KeyEvent.VK_END) {
                    // Collects numpad digits typed with Alt. Example: Alt+0, 2, 3, 3 gives "0233",
                    // which keyReleased turns into character code 233.
                    if(event.isAltDown() && event.getKeyCode() >= KeyEvent.VK_NUMPAD0 && event.getKeyCode() <= KeyEvent.VK_NUMPAD9) {
                        altCode = altCode.concat((new Integer(event.getKeyCode() - KeyEvent.VK_NUMPAD0)).toString());
                    }
                    // On systems other than Mac, any Alt combination without Ctrl stops here; on
                    // Mac only numpad digits do, so Option characters can still reach keyTyped.
                    if(event.isAltDown() && !event.isControlDown() && (!System.getProperty("os.name").startsWith("Mac") || event.getKeyCode() >= KeyEvent.VK_NUMPAD0 && event.getKeyCode() <= KeyEvent.VK_NUMPAD9)) { // alt-alone means start of possible alt-numlock sequence
                        fireKeyPressed(event);
                        eventHandled = true;
                        return;
                    }
                    // Ctrl+Alt combinations leave eventHandled false, so their typed character can
                    // still reach the key handler.
                    if((!event.isControlDown() || !event.isAltDown()) && (!System.getProperty("os.name").startsWith("Mac") || event.getKeyCode() >= KeyEvent.VK_NUMPAD0 && event.getKeyCode() <= KeyEvent.VK_NUMPAD9)) {
                        eventHandled = true;
                    }
                    fireKeyPressed(event);
                }
            }
            try {
                // Keys with no character and no modifiers: only Delete is acted on here.
                if(event.getKeyChar() == KeyEvent.CHAR_UNDEFINED && !event.isControlDown() && !event.isShiftDown() && !event.isAltDown()) {
                    switch(event.getKeyCode()) {
                        case KeyEvent.VK_DELETE: {
                            SpanOperations.Operation flag = null;
                            // Before the last position, Delete records an undo step for one
                            // character, or for the whole selection. At the last position only a
                            // selection is recorded.
                            if(caretHandler.getAnchor() < controller.getBuffer().getElementCount() - 1) {
                                if(!caretHandler.isBlank()) {
                                    flag = (SpanOperations.Operation) SpanOperations.createOperation(4, 2, controller, caretHandler.getLine(), 1, null);
                                } else {
                                    flag = (SpanOperations.Operation) SpanOperations.createOperation(4, 2, controller, caretHandler.getLine(), caretHandler.getOffset(), null);
                                }
                            } else if(caretHandler.isBlank()) {
                                flag = (SpanOperations.Operation) SpanOperations.createOperation(4, 2, controller, caretHandler.getLine(), caretHandler.getOffset(), null);
                            }
                            // The operation is recorded before the edit and its value cleared
                            // after it; without an operation, nothing is deleted.
                            if(null != flag) {
                                controller.getPaginator().record(flag);
                                handleDeleteKey(event);
                                flag.setValue(null);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    switch(event.getKeyChar()) {
                        case '\b':
                        case '\u007f': {
                            SpanOperations.Operation job = null;
                            // Without a selection, backspace records the character before the
                            // caret (none at position 0) and DEL the character at the caret (none
                            // at the last position). With a selection, the whole selection is
                            // recorded.
                            if(!caretHandler.isBlank()) {
                                if(event.getKeyChar() == '\b') {
                                    if(caretHandler.getAnchor() > 0) {
                                        job = (SpanOperations.Operation) SpanOperations.createOperation(4, 1, controller, caretHandler.getLine() - 1, 1, null);
                                    }
                                } else if(caretHandler.getAnchor() < controller.getBuffer().getElementCount() - 1) {
                                    job = (SpanOperations.Operation) SpanOperations.createOperation(4, 2, controller, caretHandler.getLine(), 1, null);
                                }
                            } else {
                                job = (SpanOperations.Operation) SpanOperations.createOperation(4, 2, controller, caretHandler.getLine(), caretHandler.getOffset(), null);
                            }
                            if(null != job) {
                                controller.getPaginator().record(job);
                                handleDeleteKey(event);
                                job.setValue(null);
                            }
                            // Marked handled even when nothing was recorded, so keyTyped never
                            // inserts the control character.
                            eventHandled = true;
                            break;
                        }
                        case '\t': {
                            if(event.isControlDown() && event.isAltDown() && event.getKeyCode() == KeyEvent.VK_I) {
                                return;
                            }
                            // A selection that cannot be joined makes Tab do nothing.
                            if(caretHandler.isBlank() && !controller.getBuffer().canJoin(caretHandler.getLine(), caretHandler.getLine() + caretHandler.getOffset())) {
                                break;
                            }
                            TableModel table = controller.getBuffer().findElement(caretHandler.getLine());
                            // Outside a table, Tab inserts four spaces, recorded as one undo step
                            // of length 4; a selection is removed first.
                            if(table == null) { // outside a table the tab inserts spaces
                                char[] buffer = {' ', ' ', ' ', ' '};
                                DocumentContext flag = SpanOperations.createOperation(2, 1, controller, caretHandler.getLine(), buffer.length, new String(buffer));
                                controller.getPaginator().record(flag);
                                if(caretHandler.isBlank()) { // remove existing selection
                                    Segment range = controller.getBuffer().deleteRange(caretHandler.getLine(), caretHandler.getOffset());
                                    int offset = 0;
                                    Object data;
                                    // Integer data on the deletion result moves the caret back by
                                    // that many positions. Example: selection starting at 20 with
                                    // data 2 → caret 18.
                                    if(null != range && null != (data = range.getData()) && data instanceof Integer) {
                                        offset = ((Integer) data).intValue();
                                    }
                                    caretHandler.setOffset(caretHandler.getLine() - offset);
                                    controller.getEditor().scrollToRange(range, true, false, false);
                                }
                                int pos = caretHandler.getAnchor();
                                // The spaces go under the parent of the node at the caret. At the
                                // last position, they go under the paragraph's first node if the
                                // caret is at the paragraph start, otherwise under the parent of
                                // the previous character.
                                Node parent = controller.getBuffer().charAt(pos).getParent();
                                if(caretHandler.getAnchor() == controller.getBuffer().getLength() - 1) { // last position in the document
                                    int lastOffset = pos - 1;
                                    if(caretHandler.getAnchor() == controller.getBuffer().findParagraph(caretHandler.getAnchor()).getStart()) {
                                        parent = controller.getBuffer().findParagraph(caretHandler.getAnchor()).getFirstNode();
                                    } else {
                                        parent = controller.getBuffer().charAt(lastOffset).getParent();
                                    }
                                }
                                // A self-closing parent cannot hold text, so its own parent is
                                // used instead.
                                if(((HtmlElement) parent).isSelfClosing()) {
                                    parent = parent.getParent();
                                }
                                Segment range = controller.getBuffer().insertChars(caretHandler.getAnchor(), buffer, parent);
                                flag.setValue(null);
                                controller.getEditor().scrollToRange(range, true, false, false);
                                Viewport viewport = getCaret();
                                if(viewport != null) {
                                    viewport.setBlink(true);
                                }
                                // The caret ends after the spaces. Example: anchor 10 → 14.
                                caretHandler.moveCaret(caretHandler.getAnchor() + buffer.length, true);
                                controller.getEditor().scrollToRange(range, false, true, true);
                                if(viewport != null) {
                                    viewport.showCaret();
                                }
                                eventHandled = true;
                                break;
                            }
                            // Inside a table, a selection collapses to its start, and the value
                            // returned by getRowSpan() of the caret's cell becomes the caret
                            // position.
                            if(caretHandler.isBlank()) {
                                caretHandler.setOffset(caretHandler.getLine());
                            }
                            int nextCell = table.getCellAt(caretHandler.getLine()).getRowSpan();
                            Viewport viewport = getCaret();
                            if(viewport != null) {
                                viewport.setBlink(true);
                            }
                            caretHandler.moveCaret(nextCell, false);
                            controller.getEditor().scrollToRange(null, false, true, true);
                            if(viewport != null) {
                                viewport.showCaret();
                            }
                            eventHandled = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
            } catch(ArrayIndexOutOfBoundsException e) {
                // An index error during an edit is printed and navigation handling still runs.
                e.printStackTrace();
            }
            if(!isActive()) {
                return;
            }
            // A snapshot of the view, used to tell whether moveCaret scrolled so the view can be
            // repainted.
            Rectangle oldRect = new Rectangle(visibleBounds);
            Point newPoint = null;
            // check which key was pressed
            switch(event.getKeyCode()) {
                case KeyEvent.VK_PAGE_UP: {
                    // Page Up aims one view height above the caret at desiredX. If that still
                    // falls inside the caret's own row, it takes the row above via getRowAt,
                    // keeping dot when there is none.
                    int[] rowCells = textLayout.getRowCells(curPos);
                    newPoint = toCanvasPoint(caret.getPosition());
                    newPoint.x = desiredX;
                    newPoint.y -= visibleBounds.height;
                    curPos = textLayout.getPositionAt(newPoint, document);
                    if(curPos >= rowCells[0] && curPos < rowCells[1]) {
                        newPoint.y = textLayout.getRowBounds(curPos).y;
                        newPoint.x = desiredX;
                        curPos = textLayout.getRowAt(newPoint);
                        if(curPos == -1) {
                            curPos = dot;
                        }
                    }
                    // Without the grid, the target moves back over element runs, or forward over
                    // them when that would reach the first position. Home, Left, Up and Down do
                    // the same.
                    if(!textLayout.isGridVisible()) {
                        curPos = findLineEnd(curPos, false);
                        if(curPos == document.getFirstPosition()) {
                            curPos = findLineEnd(curPos, true);
                        }
                    }
                    break;
                }
                case KeyEvent.VK_PAGE_DOWN:
                    // Page Down aims one view height below; when that gives the same position, it
                    // takes the next row via getRowBelow.
                    newPoint = toCanvasPoint(caret.getPosition());
                    newPoint.x = desiredX;
                    newPoint.y += visibleBounds.height;
                    curPos = textLayout.getPositionAt(newPoint, document);
                    if(curPos == dot) {
                        newPoint.y = textLayout.getRowBounds(curPos).y;
                        newPoint.x = desiredX;
                        curPos = textLayout.getRowBelow(newPoint);
                        if(curPos == -1) {
                            curPos = dot;
                        }
                    }
                    if(!textLayout.isGridVisible()) {
                        curPos = findLineEnd(curPos, false);
                        if(curPos == document.getFirstPosition()) {
                            curPos = findLineEnd(curPos, true);
                        }
                    }
                    break;
                case KeyEvent.VK_END:
                    if(!event.isControlDown()) {
                        // End without Ctrl finds the cell span of the caret's row, and without the
                        // grid moves the end back over element runs.
                        int[] span = textLayout.getCellSpan(toCanvasPoint(caret.getPosition()));
                        if(!textLayout.isGridVisible()) {
                            span[1] = findLineEnd(span[1], false); // move to end of line instead of end of para
                            if(span[1] == document.getFirstPosition()) {
                                span[1] = findLineEnd(span[1], true);
                            }
                        }
                        Rectangle endRect;
                        // After a newline, the caret stops before it. Before a GROUP node, it uses
                        // that node's row bounds. Otherwise it uses a zero-width rectangle at the
                        // right edge of the last character. Example: row 40..52 with a plain char
                        // at 51 → right edge of cell 51, lineEnd 52.
                        if(document.getCharAt(span[1] - 1) != '\n' && document.getCharAt(span[1] - 1) != '\r') {
                            if(document.getTypeAt(span[1]) == NodeType.GROUP) {
                                endRect = new Rectangle(textLayout.getRowBounds(span[1]));
                            } else {
                                endRect = new Rectangle(textLayout.getRowBounds(span[1] - 1));
                                endRect.translate(endRect.width, 0);
                                endRect.width = 0;
                            }
                        } else {
                            endRect = new Rectangle(textLayout.getRowBounds(span[1] - 1));
                            span[1]--;
                        }
                        int lineEnd = span[1];
                        desiredX = endRect.x;
                        if(lineEnd != dot) {
                            caret.hideCaret();
                            caret.placeCaret(toViewRect(endRect), false, false);
                            // Shift extends the selection by toggling dot..lineEnd with XOR;
                            // without Shift any highlight is erased and both ends collapse.
                            if(event.isShiftDown()) {
                                paintRange(dot, lineEnd);
                                canvas.paint(canvas.getGraphics());
                                dot = lineEnd;
                            } else {
                                if(caretHandlerImpl.isBlank()) {
                                    paintRange(getLine(), getColumn());
                                    canvas.paint(canvas.getGraphics());
                                }
                                dot = lineEnd;
                                anchor = lineEnd;
                            }
                            caret.showCaret();
                        } else if(caretHandlerImpl.isBlank() && !event.isShiftDown()) {
                            paintRange(anchor, dot);
                            canvas.paint(canvas.getGraphics());
                            dot = lineEnd;
                            anchor = lineEnd;
                        }
                        // End places the caret itself and returns, so the shared code below and
                        // the key listeners are skipped.
                        return;
                    }
                    if(event.isControlDown()) {
                        curPos = document.getLength() - 1;
                    }
                    break;
                case KeyEvent.VK_HOME:
                    if(!event.isControlDown()) {
                        // Home goes to the first cell of the caret's row; Ctrl+Home goes to the
                        // first position.
                        curPos = textLayout.getCellSpan(toCanvasPoint(caret.getPosition()))[0];
                    } else if(event.isControlDown()) {
                        curPos = document.getFirstPosition();
                    }
                    if(!textLayout.isGridVisible()) {
                        curPos = findLineEnd(curPos, false);
                        if(curPos == document.getFirstPosition()) {
                            curPos = findLineEnd(curPos, true);
                        }
                    }
                    break;
                case KeyEvent.VK_LEFT:
                    // With a selection and no Shift, Left collapses to the lower end and Right to
                    // the higher end; Up and Down behave alike.
                    if(isBlank() && !event.isShiftDown()) {
                        curPos = (dot < anchor) ? dot : anchor;
                        break;
                    }
                    if(event.isControlDown()) {
                        // Ctrl+Left jumps to the word start from WordBoundaries; plain Left steps
                        // one position; both stop at the first position.
                        curPos = WordBoundaries.wordRangeAt(controller, curPos, false)[0];
                    } else {
                        curPos -= 1;
                    }
                    if(curPos <= document.getFirstPosition()) {
                        curPos = document.getFirstPosition();
                    }
                    if(!textLayout.isGridVisible()) {
                        curPos = findLineEnd(curPos, false);
                        if(curPos == document.getFirstPosition()) {
                            curPos = findLineEnd(curPos, true);
                        }
                    }
                    break;
                case KeyEvent.VK_UP:
                    if(isBlank() && !event.isShiftDown()) {
                        curPos = (dot < anchor) ? dot : anchor;
                        break;
                    }
                    newPoint = toCanvasPoint(caret.getPosition());
                    // No row above returns without a change or listener call.
                    curPos = textLayout.getRowAt(newPoint);
                    if(curPos == -1) {
                        return;
                    }
                    if(curPos == document.getLength()) {
                        curPos--;
                    }
                    if(!textLayout.isGridVisible()) {
                        int tmpPara = curPos;
                        curPos = findLineEnd(curPos, false);
                        if(curPos == document.getFirstPosition()) {
                            curPos = findLineEnd(curPos, true);
                        }
                        // If the row start was the last position of its paragraph and the run skip
                        // moved back, one position is added back so the caret stays in that
                        // paragraph.
                        if(document.findParagraph(tmpPara).getEnd() - 1 == tmpPara && curPos < tmpPara) {
                            curPos++;
                        }
                    }
                    break;
                case KeyEvent.VK_RIGHT:
                    if(isBlank() && !event.isShiftDown()) {
                        curPos = (dot > anchor) ? dot : anchor;
                        break;
                    }
                    // Without the grid, Right first moves past an element run at the caret.
                    if(!textLayout.isGridVisible()) {
                        TextNode node = document.charAt(curPos);
                        NodeType type = node.getNodeType();
                        if(type == NodeType.ELEMENT || type == NodeType.CHAR && !((CharNode) node).isBlank() || node instanceof ImageData && ((ImageData) node).isFloating()) { // element?
                            curPos = findLineEnd(curPos, true);
                        }
                    }
                    if(event.isControlDown()) {
                        int[] boundariesSel = WordBoundaries.wordRangeAt(controller, curPos, true);
                        int wordEnd;
                        // Ctrl+Right goes to the word end, kept below the document length. Without
                        // the grid, it steps back over an element run there.
                        if(boundariesSel[1] < document.getLength()) {
                            wordEnd = boundariesSel[1];
                        } else {
                            boundariesSel[1] = wordEnd = boundariesSel[1] - 1;
                        }
                        curPos = wordEnd;
                        TextNode node = document.charAt(curPos);
                        NodeType type = node.getNodeType();
                        if(type == NodeType.ELEMENT || type == NodeType.CHAR && !((CharNode) node).isBlank() || node instanceof ImageData && ((ImageData) node).isFloating()) { // element?
                            curPos = findLineEnd(curPos, false);
                        }
                    } else {
                        curPos += 1;
                    }
                    // Clamped to the last position. Without the grid and with more than one
                    // element, it then moves back over any element run there.
                    if(curPos >= (document.getLength() - 1)) {
                        curPos = document.getLength() - 1;
                        if(document.getElementCount() != 1 && !textLayout.isGridVisible()) {
                            curPos = findLineEnd(curPos, false);
                        }
                    }
                    break;
                case KeyEvent.VK_DOWN: {
                    if(isBlank() && !event.isShiftDown()) {
                        curPos = (dot > anchor) ? dot : anchor;
                        break;
                    }
                    int oldPos = curPos;
                    newPoint = toCanvasPoint(caret.getPosition());
                    curPos = textLayout.getRowBelow(newPoint);
                    // When the row below gives the same position, the search repeats from the top
                    // of the current row.
                    if(curPos == dot) {
                        newPoint.y = textLayout.getRowBounds(curPos).y;
                        curPos = textLayout.getRowBelow(newPoint);
                    }
                    if(curPos == -1) {
                        return;
                    }
                    if(curPos == document.getLength()) {
                        curPos--;
                    }
                    if(!textLayout.isGridVisible()) {
                        int tmpPara = curPos;
                        curPos = findLineEnd(curPos, false);
                        // The run skip also goes forward when it would return to the starting
                        // position, so Down still makes progress.
                        if(curPos == document.getFirstPosition() || curPos == oldPos) {
                            curPos = findLineEnd(curPos, true);
                        }
                        if(document.findParagraph(tmpPara).getEnd() - 1 == tmpPara && curPos < tmpPara) {
                            curPos++;
                        }
                    }
                    break;
                }
                default:
                    // Other keys return here without moving the caret.
                    return;
            }
            if(curPos != dot) {
                caret.hideCaret();
                // Shift extends the selection. moveCaret scrolls and places the caret; without a
                // selection it would move the anchor too, so the anchor is restored. Example:
                // anchor = dot = 10, Shift+Right → anchor 10, dot 11, 10..11 highlighted.
                if(event.isShiftDown()) {
                    int curDot = dot;
                    int rangeStart = (dot < curPos) ? dot : curPos;
                    int rangeEnd = (dot < curPos) ? curPos : dot;
                    if(anchor == dot) {
                        int tmpAnchor = anchor;
                        moveCaret(curPos, false);
                        anchor = tmpAnchor;
                    } else {
                        moveCaret(curPos, false);
                    }
                    // If the view scrolled, dot is briefly set back so the repaint handles the old
                    // highlight consistently before the toggle below.
                    if(!oldRect.equals(visibleBounds)) { // synchronize fields with viewport
                        dot = curDot;
                        updateView(oldRect, null, false, true, false);
                    }
                    paintRange(rangeStart, rangeEnd);
                    canvas.paint(canvas.getGraphics());
                    dot = curPos;
                } else if(!caretHandlerImpl.isBlank()) {
                    moveCaret(curPos, false);
                    if(!oldRect.equals(visibleBounds)) { // synchronize fields with viewport
                        updateView(oldRect, null, false, true, true);
                    }
                }
            }
            // A selection and no Shift: moveCaret is used only to scroll and place the caret. Both
            // ends are restored so the old highlight can be erased with XOR, then both collapse
            // onto the target.
            if(caretHandlerImpl.isBlank() && !event.isShiftDown()) {
                int tempAnchor = anchor;
                int tempDot = dot;
                moveCaret(curPos, false);
                anchor = tempAnchor;
                dot = tempDot;
                if(!oldRect.equals(visibleBounds)) { // synchronize fields with viewport
                    updateView(oldRect, null, false, true, true);
                }
                paintRange(tempAnchor < tempDot ? tempAnchor : tempDot, tempAnchor < tempDot ? tempDot : tempAnchor);
                canvas.paint(canvas.getGraphics());
                dot = curPos;
                anchor = curPos;
            }
            // Vertical moves remember the target point's x for later vertical moves.
            if((event.getKeyCode() == KeyEvent.VK_UP || event.getKeyCode() == KeyEvent.VK_DOWN || event.getKeyCode() == KeyEvent.VK_PAGE_UP || event.getKeyCode() == KeyEvent.VK_PAGE_DOWN) && newPoint != null) {
                desiredX = newPoint.x;
            }
            caret.showCaret();
            fireKeyPressed(event);
        }


        /**
         * Completes an Alt+numpad character code when the Alt key is released.
         *
         * @param event the key event
         */
        public void keyReleased(KeyEvent event) {
            if(event.getKeyCode() == KeyEvent.VK_ALT) {
                // Only codes starting with '0' are decoded, modulo 256. Results from 32 up, except
                // 127, are passed through Entities.lookupEntity and replace the selection or are
                // inserted at the caret. Other codes are dropped. The buffer is cleared on every
                // Alt release.
                if(!altCode.equals("") && altCode.charAt(0) == '0') { // ascii-code entry?
                    try {
                        int newPos = ((new Integer(altCode)).intValue() % 256);
                        if(newPos >= 32 && newPos != 127) {
                            controller.getDragHandler().replaceChar(caretHandlerImpl.getLine(), caretHandlerImpl.getOffset(), Entities.lookupEntity(newPos).charValue());
                        }
                    } catch(Exception ex) {
                        //Ignored, no valid character specified by Alt_Code
                    }
                }
                altCode = "";
            }
            fireKeyReleased(event);
        }


        /**
         * Text keyboard entry
         *
         * @param event the key event
         */
        public void keyTyped(KeyEvent event) {
            // Clearing typing here lets EditorCanvas tell a KEY_TYPED with no press before it.
            typing = false;
            if(!controller.getEditor().isActive()) {
                return;
            }
            // keyPressed already consumed this key (edit, shortcut or navigation), so no character
            // is inserted.
            if(eventHandled) {
                return;
            }
            if(event.getKeyChar() == '\u001b') {
                eventHandled = true;
                return;
            }
            // Mode 0 inserts; mode 1 overwrites and falls back to inserting where it cannot.
            keyHandlers[keyMode].handleKey(event);
            fireKeyTyped(event);
        }


        /**
         * Skips over element and non-blank character nodes.
         *
         * @param curPos  The position query
         * @param forward Looks forward when true, backward otherwise
         * @return the first position that is not skipped
         */
        public int findLineEnd(int curPos, boolean forward) {
            int start = curPos;
            TextNode node = null;
            NodeType type = null;
            if(forward) {
                // Forward scans stop before the last position. If the stopping node is a GROUP,
                // the start is returned unchanged. Example: elements at 5..7 and a blank char at 8
                // → forward from 5 gives 8, backward from 8 gives 5.
                while(curPos < document.getLength() - 1) {
                    node = document.charAt(curPos);
                    type = node.getNodeType();
                    if(type == NodeType.ELEMENT || type == NodeType.CHAR && !((CharNode) node).isBlank() || node instanceof ImageData && ((ImageData) node).isFloating()) {
                        curPos++;
                    } else {
                        if(type == NodeType.GROUP) {
                            curPos = start;
                        }
                        break;
                    }
                }
                return curPos;
            }
            // Backward scans test the node before curPos and never go below the first position.
            while(curPos > document.getFirstPosition()) {
                node = document.charAt(curPos - 1);
                type = node.getNodeType();
                if(type == NodeType.ELEMENT || type == NodeType.CHAR && !((CharNode) node).isBlank() || node instanceof ImageData && ((ImageData) node).isFloating()) {
                    curPos--;
                } else {
                    break;
                }
            }
            return curPos;
        }


        /**
         * Notify listeners that the caret position has changed
         *
         * @param event the caret position event
         */
        protected void firePositionChanged(CharEvent event) {
            // The buffer's styles are cleared before any listener hears about the new position.
            controller.getBuffer().clearStyles();
            if(positionListeners != null) {
                Vector listeners = positionListeners;
                int n = listeners.size();
                for(int i = 0; i < n; i++) {
                    ((IPositionListener) listeners.elementAt(i)).positionChanged(event);
                }
            }
        }


        /**
         * Creates the event describing a new caret position
         *
         * @param pos the caret position
         */
        protected CharEvent createEvent(int pos) {
            // Each event also carries the document's updateAnchor() result.
            return new CharEvent(this, pos, document.updateAnchor());
        }


        public void setSelection(int newAnchor, int newDot, boolean sync) {
            // With sync false, only the highlight is toggled and the offsets stay.
            if(sync) {
                anchor = newAnchor;
                dot = newDot;
            }
            paintRange(newAnchor, newDot);
        }


        public void paintRange(int start, int end) {
            // Algorithm 0 is the normal selection paint.
            paintSelection(start, end, 0);
        }


        /**
         * Inverts the background of a range
         *
         * @param start     Start of the range
         * @param end       End of the range
         * @param algorithm 0 = Paint as normal, 1 = Paint for eval
         */
        public void paintSelection(int start, int end, int algorithm) {
            // On the eval thread, only algorithm 1 paints. A normal paint also counts as activity
            // and first copies evalBuffer back over any overlay.
            if(backBuffer != null && (!Thread.currentThread().getName().equalsIgnoreCase("evalThread") || algorithm == 1)) {
                Graphics g = backBuffer.getGraphics();
                if(evalActive && algorithm != 1) {
                    if(evalThread != null) {
                        evalThread.resetCounter();
                    }
                    if(evalPainted) { // clean up evaluation text
                        g.drawImage(evalBuffer, 0, 0, null);
                        evalPainted = false;
                    }
                }
                // Translate to view coordinates
                int viewX = -margins.left;
                // lineBounds are in document coordinates and toViewRect adds the left margin,
                // while the back buffer starts after the margin; these offsets undo both.
                int viewY = -visibleBounds.y;
                // XOR with white: painting the same range twice restores the pixels, which every
                // erase-then-paint step in the caret handler relies on.
                g.setXORMode(Color.white);
                g.setColor(Color.black);
                int current = start;
                // An empty or reversed range paints nothing.
                if(end > current) {
                    int[] span = textLayout.getRowCells(current);
                    // Whole rows are filled from the current cell to the row's last cell, then a
                    // partial last row from its start to end. Example: rows [0,10) and [10,20),
                    // range 5..15 → cells 5..9 filled, then from 10 to the left edge of cell 15.
                    while(end >= span[1]) {
                        Rectangle lineBounds = textLayout.getLineBounds(current);
                        Rectangle startRect = toViewRect(textLayout.getCellBounds(current, document));
                        Rectangle endRect = toViewRect(textLayout.getCellBounds(span[1] - 1, document));
                        g.fillRect(viewX + startRect.x, viewY + lineBounds.y, endRect.x + endRect.width - startRect.x, lineBounds.height);
                        current = span[1];
                        span = textLayout.getRowCells(current);
                        if(current == end || end < span[1]) {
                            break;
                        }
                    }
                    if(current < end) {
                        Rectangle lineBounds = textLayout.getLineBounds(current);
                        Rectangle startRect = toViewRect(textLayout.getRowBounds(current));
                        Rectangle endRect = toViewRect(textLayout.getRowBounds(end));
                        g.fillRect(viewX + startRect.x, viewY + lineBounds.y, endRect.x - startRect.x, lineBounds.height);
                    }
                    return;
                }
                return;
            }
        }


        public void selectAll() {
            int originalDot = dot;
            // Any current highlight is erased and both ends collapse on the old dot, so
            // setOffsetTo below moves both ends.
            if(isBlank()) {
                paintRange(getLine(), getColumn());
                dot = originalDot;
                anchor = originalDot;
            }
            // Highlights from the first position to the last.
            paintRange(document.getFirstPosition(), document.getLength() - 1);
            caret.hideCaret();
            setOffsetTo(document.getFirstPosition(), false, false);
            canvas.paint(canvas.getGraphics());
            caret.showCaret();
            // The anchor stays at the start while dot goes to the end, so the selection covers the
            // document.
            dot = document.getLength() - 1;
        }
    }

    /**
     * Class for handling component resize action in EditorPanel
     */
    protected static class ResizeHandler extends ComponentAdapter {

        private final EditorPanel panel;


        /**
         * Stores the panel reference
         *
         * @param panel The Panel (which is resized)
         */
        protected ResizeHandler(EditorPanel panel) {
            this.panel = panel;
        }


        /**
         * Rebuilds the view bounds, buffers and layout when the canvas is resized.
         *
         * @param event the component event
         */
        public void componentResized(ComponentEvent event) {
            try {
                // Icons are created on the first resize; a failure is printed and the resize goes
                // on.
                if(this.panel.controller.getIcons() == null) {
                    this.panel.controller.setIcons(new NodeIcons(this.panel, this.panel.controller.getCodeBase()));
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            // Set before the graphics check, so rendering is allowed from the first resize event
            // onwards.
            this.panel.ready = true;
            // Without a graphics context the canvas cannot draw yet, so nothing else is done.
            if(this.panel.canvas.getGraphics() == null) {
                return;
            }
            // The old component rectangle
            Rectangle oldRect = new Rectangle(this.panel.visibleBounds);
            if(this.panel.verticalScrollbar != null) {
                // The vertical scrollbar's size takes the place of contentSize.
                this.panel.contentSize = this.panel.verticalScrollbar.getSize();
            }
            if(this.panel.visibleBounds.width + this.panel.margins.left + this.panel.margins.right != this.panel.canvas.getSize().width + this.panel.contentSize.width) {
                // Width is the canvas width plus contentSize.width minus both margins. Example:
                // canvas 600, contentSize width 0 → 560.
                this.panel.visibleBounds.width = this.panel.canvas.getSize().width + this.panel.contentSize.width - (this.panel.margins.left + this.panel.margins.right);
            }
            // Height leaves the settings padding above and below. Example: canvas 400, padding 5 →
            // 390.
            this.panel.visibleBounds.height = this.panel.canvas.getSize().height - this.panel.controller.getSettings().getPadding() * 2;
            if(!this.panel.visibleBounds.equals(oldRect)) {
                if(this.panel.caret != null) {
                    this.panel.caret.setBounds(this.panel.margins.left, 0, this.panel.visibleBounds.width + this.panel.margin, this.panel.visibleBounds.height);
                }
                // Whether a back buffer existed before decides whether this is the first layout
                // below.
                boolean hasBuffer = (this.panel.backBuffer != null);
                System.gc();
                this.panel.textLayout.setPreferredSize(new Dimension(this.panel.visibleBounds.width, 0));
                // A zero or negative size drops the back buffer and returns without repainting.
                if(this.panel.visibleBounds.width > 0 && this.panel.visibleBounds.height > 0) {
                    try {
                        this.panel.backBuffer = this.panel.canvas.createImage(this.panel.visibleBounds.width, this.panel.visibleBounds.height);
                        this.panel.leftMarginImage = this.panel.canvas.createImage(this.panel.margins.left, this.panel.backBuffer.getHeight(null));
                        Graphics g = this.panel.leftMarginImage.getGraphics();
                        g.setColor(this.panel.document.getBackground());
                        g.fillRect(0, 0, this.panel.margins.left, this.panel.backBuffer.getHeight(null));
                        g.dispose();
                        // The eval images are created again at the new size, and the text image is
                        // filled with the document background.
                        if(this.panel.evalActive) {
                            if(this.panel.evalThread != null) {
                                this.panel.evalThread.resetCounter();
                            }
                            int width = this.panel.backBuffer.getWidth(null);
                            int height = this.panel.backBuffer.getHeight(null);
                            this.panel.evalBuffer = this.panel.canvas.createImage(width, height);
                            this.panel.evalTextImage = this.panel.canvas.createImage(width, height);
                            Graphics textImageGraphics = this.panel.evalTextImage.getGraphics();
                            textImageGraphics.setColor(this.panel.document.getBackground());
                            textImageGraphics.fillRect(0, 0, width, height);
                            textImageGraphics.dispose();
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    this.panel.backBuffer = null;
                    return;
                }
                System.gc();
                try {
                    // The first layout uses a NODE_FONT segment; later resizes lay out the whole
                    // document again from the first position.
                    if(!hasBuffer) { // first time call
                        this.panel.textLayout.setContent(new Segment(Segment.NODE_FONT), this.panel.document);
                    } else {
                        this.panel.textLayout.setContent(new Segment(this.panel.document.getFirstPosition(), this.panel.document.getElementCount(), this.panel.document.getParagraphs(this.panel.document.getFirstPosition(), this.panel.document.getElementCount()), Segment.NODE_EMPTY), this.panel.document);
                    }
                } catch(Exception ignore) {
                }
            }
            try {
                // Makes sure the repaint below notifies display listeners.
                this.panel.notifyEnabled = true;
                this.panel.scrollToRange(null, false);
            } catch(Exception ignore) {
            }
            // The caret is redrawn when the resize changed the scroll position.
            if(this.panel.caret != null && (this.panel.visibleBounds.x != oldRect.x || this.panel.visibleBounds.y != oldRect.y)) {
                try {
                    this.panel.caret.setCaretBounds(this.panel.toViewRect(this.panel.textLayout.getRowBounds(this.panel.caretHandlerImpl.getAnchor())), true);
                } catch(Exception ignore) {
                }
            }
            try {
                // Scrolls the anchor into view and places the caret.
                this.panel.caretHandlerImpl.setVisible(true);
            } catch(Exception ignore) {
            }
            // The controller's selection is switched on under the controller's lock.
            synchronized(this.panel.controller) {
                this.panel.controller.setSelectionActive(true);
            }
        }
    }

    /**
     * The canvas for display and events handling operations
     */
    protected static class EditorCanvas extends Component implements FocusListener {

        private final EditorPanel panel;


        public EditorCanvas(EditorPanel artifact) {
            this.panel = artifact;
            // Reads the buffer's background, so the controller must already hold its buffer when
            // this runs.
            this.setBackground(artifact.controller.getBuffer().getBackground());
            this.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            this.addFocusListener(this);
            // enableEvents makes key and mouse events reach processKeyEvent and processMouseEvent
            // below.
            this.enableEvents(AWTEvent.KEY_EVENT_MASK);
            this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
            String javaVersion = System.getProperty("java.version");
            // Only runtimes from version 1.4 on get these calls, made by reflection.
            // setFocusTraversalKeysEnabled(false) delivers Tab as a key event instead of moving
            // focus. A failure is printed and the defaults stay.
            if(!javaVersion.startsWith("1.") || javaVersion.compareTo("1.4") >= 0) {
                try {
                    Class[] booleanParm = {boolean.class};
                    this.getClass().getMethod("setFocusable", booleanParm).invoke(this, new Boolean(true));
                    this.getClass().getMethod("setFocusTraversalKeysEnabled", booleanParm).invoke(this, new Boolean(false));
                } catch(Exception e) {
                    System.err.println("unable to reset focus handling for java version " + javaVersion);
                    e.printStackTrace();
                }
            }
            this.requestFocus();
        }


        public void update(Graphics g) {
            // Goes straight to paint, so nothing is cleared before the buffer is drawn.
            paint(g);
        }


        /**
         * Paints the margins and the back buffer
         *
         * @param g1 the graphics context
         */
        public synchronized void paint(Graphics g1) {
            if(!this.panel.ready) {
                return;
            }
            if(this.panel.backBuffer == null) {
                return;
            }
            // A visible caret is hidden while the buffer is copied and resumed afterwards, so the
            // copy does not paint over the blinking caret.
            boolean caretOn = false;
            if(this.panel.caret != null && this.panel.isActive()) {
                caretOn = this.panel.caret.isVisible();
                if(caretOn) {
                    this.panel.caret.hideCaret();
                }
                this.panel.caret.setAutoScroll(false);
            } else if(this.panel.caret == null) {
                // The first paint after ready creates the blinker, sizes it to the text area,
                // takes its speed from the padding setting, places the caret and starts it hidden.
                this.panel.caret = new CaretBlinker(this);
                this.panel.caret.setBounds(this.panel.margins.left, 0, this.panel.visibleBounds.width + this.panel.margin, this.panel.visibleBounds.height);
                this.panel.caret.setSpeed(this.panel.controller.getSettings().getPadding());
                this.panel.caretHandlerImpl.moveCaret(this.panel.caretHandlerImpl.getLine(), false);
                this.panel.caretHandlerImpl.deselect();
                this.panel.caret.hideCaret();
                this.panel.caret.start();
                caretOn = false;
                this.panel.caret.setAutoScroll(false);
            }
            // Margin strips go on both sides and the buffer between them. Example: margin 20,
            // width 560 → strips at x 0 and 580, buffer at 20.
            g1.drawImage(this.panel.leftMarginImage, 0, 0, null);
            g1.drawImage(this.panel.leftMarginImage, this.panel.margins.left + this.panel.visibleBounds.width, 0, null);
            g1.drawImage(this.panel.backBuffer, this.panel.margins.left, 0, null);
            // Flushes the drawing to the screen at once.
            Toolkit.getDefaultToolkit().sync();
            if(caretOn && this.panel.caret != null && this.panel.isActive()) {
                this.panel.caret.resumeCaret();
            }
        }


        /**
         * Callback on focus gain
         *
         * @param event focus component event
         */
        public void focusGained(FocusEvent event) {
            // The caret is shown on focus gain only when the editor is active and the caret is
            // hidden.
            if(this.panel.caret != null && this.panel.isActive() && !this.panel.caret.isVisible()) {
                this.panel.caret.showCaret();
            }
        }


        /**
         * Callback on focus lost
         *
         * @param event focus component event
         */
        public void focusLost(FocusEvent event) {
            if(this.panel.caret != null && this.panel.isActive()) {
                this.panel.caret.hideCaret();
            }
        }


        /**
         * Passes <code>KEY_TYPED</code> events to the key press handler when no key press was seen.
         *
         * @param e the KeyEvent
         */
        public void processKeyEvent(KeyEvent e) {
            // A KEY_TYPED with no press since the last typed key is run through keyPressed first,
            // so delete, tab and the other handling still happens; super then delivers the event
            // to the caret handler's keyTyped.
            if(!this.panel.caretHandlerImpl.typing && e.getID() == KeyEvent.KEY_TYPED) {
                this.panel.caretHandlerImpl.keyPressed(e);
            }
            super.processKeyEvent(e);
        }


        /**
         * Requests the focus on a mouse press.
         *
         * @param event the MouseEvent
         */
        public void processMouseEvent(MouseEvent event) {
            super.processMouseEvent(event);
            if(event.getID() == MouseEvent.MOUSE_PRESSED) {
                // Any mouse press focuses the canvas.
                requestFocus();
            }
            // On Mac OS 9, mouse events also go to the controller's mouse handler.
            if(System.getProperty("os.name").startsWith("Mac") && System.getProperty("os.version").startsWith("9")) { // Mac OS 9
                this.panel.controller.getMouseHandler().handleMouse(event);
            }
        }
    }

    abstract class KeyHandler {

        /**
         * Each mode handler turns one typed character into a buffer edit.
         */
        abstract public void handleKey(KeyEvent e);
    }

    class TypingKeyHandler extends KeyHandler {

        TypingKeyHandler() {
        }


        /**
         * Overwrite mode: replaces the character at the caret and advances; in the cases listed
         * below it inserts instead.
         */
        public void handleKey(KeyEvent event) {
            int curpos = caretHandler.getLine();
            char prev = controller.getBuffer().getCharAt(curpos);
            TextNode node = document.charAt(curpos);
            char keychar = event.getKeyChar();
            // Enter arrives as '\r' on some systems and is treated as '\n'.
            if(keychar == '\r') {
                keychar = '\n';
            }
            if(keychar != KeyEvent.CHAR_UNDEFINED) {
                if(event.getKeyCode() != KeyEvent.VK_SHIFT && event.getKeyCode() != KeyEvent.VK_LEFT && event.getKeyCode() != KeyEvent.VK_UP && event.getKeyCode() != KeyEvent.VK_RIGHT && event.getKeyCode() != KeyEvent.VK_DOWN) {
                    char[] c = new char[] {keychar};
                    if(!caretHandler.isBlank()) {
                        int pos = caretHandler.getLine();
                        // Without a selection, a replace step is recorded only away from the
                        // paragraph end, for characters other than newline, and when the caret is
                        // not at a newline, a CharNode or a DocumentNode.
                        if(keyMode != KEY_MODE_INSERT && pos != document.findParagraph(pos).getEnd() - 1 && keychar != '\n' && prev != '\n' && !(node instanceof CharNode) && !(node instanceof DocumentNode)) { // text replace
                            controller.getPaginator().record(SpanOperations.createOperation(3, 0, controller, caretHandler.getLine(), 1, new String(c)));
                        }
                    }
                }
                // With a selection, the insert handler replaces the selection.
                if(caretHandler.isBlank()) {
                    keyHandlers[KEY_MODE_INSERT].handleKey(event);
                    return;
                }
                // The last position, newlines and CharNode or DocumentNode positions are inserted,
                // not overwritten.
                if(curpos == controller.getBuffer().getLength() - 1 || keychar == '\n' || prev == '\n' || node instanceof CharNode || node instanceof DocumentNode) {
                    keyHandlers[KEY_MODE_INSERT].handleKey(event);
                    return;
                }
                // The character at curpos is replaced; the range is laid out, then the caret
                // advances one position and the range is painted.
                Segment range = controller.getBuffer().overwriteChar(curpos, keychar, true);
                controller.getEditor().scrollToRange(range, true, false, false);
                Viewport c1 = getCaret();
                if(c1 != null) {
                    c1.setBlink(true);
                }
                caretHandler.moveCaret(caretHandler.getAnchor() + 1, true);
                controller.getEditor().scrollToRange(range, false, true, true);
                if(c1 != null) {
                    c1.showCaret();
                }
            }
        }
    }

    class InsertKeyHandler extends KeyHandler {

        InsertKeyHandler() {
        }


        public void handleKey(KeyEvent event) {
            // A selection that the buffer will not span or join makes typing do nothing.
            if(caretHandler.isBlank() && (!controller.getBuffer().canSpan(caretHandler.getLine(), caretHandler.getOffset()) || !controller.getBuffer().canJoin(caretHandler.getLine(), caretHandler.getLine() + caretHandler.getOffset()))) {
                return;
            }
            char keychar = event.getKeyChar();
            if(keychar == '\r') {
                keychar = '\n';
            }
            if(keychar != KeyEvent.CHAR_UNDEFINED) {
                // Enter gives '\n' and Shift+Enter '\r' while the drag handler is unmodified; when
                // it is modified, the two are swapped.
                if(keychar == '\n') {
                    if(!controller.getDragHandler().isModified()) {
                        keychar = event.isShiftDown() ? '\r' : '\n';
                    } else {
                        keychar = event.isShiftDown() ? '\n' : '\r';
                    }
                }
                DocumentContext flag = null;
                Point range = null;
                if(event.getKeyCode() != KeyEvent.VK_SHIFT && event.getKeyCode() != KeyEvent.VK_LEFT && event.getKeyCode() != KeyEvent.VK_UP && event.getKeyCode() != KeyEvent.VK_RIGHT && event.getKeyCode() != KeyEvent.VK_DOWN) {
                    char[] c = new char[] {keychar};
                    // With a selection, one replace step covers the whole selection.
                    if(caretHandler.isBlank()) {
                        if(null == range) {
                            flag = SpanOperations.createOperation(3, 1, controller, caretHandler.getLine(), caretHandler.getOffset(), new String(c));
                        } else {
                            flag = SpanOperations.createOperation(3, 1, controller, range.x, range.y - range.x, new String(c));
                        }
                        controller.getPaginator().record(flag);
                    } else {
                        int container = caretHandler.getLine();
                        if(null != range) {
                            flag = SpanOperations.createOperation(3, 1, controller, range.x, range.y - range.x, new String(c));
                        } else if(keyMode != KEY_MODE_INSERT && container != document.findParagraph(container).getEnd() - 1) { // overwrite inside a line
                            flag = SpanOperations.createOperation(3, 1, controller, caretHandler.getLine(), 1, new String(c));
                        } else {
                            // Otherwise the caret is first moved to adjustOffset's result, except
                            // for newlines, and a one-character insertion is recorded.
                            if(keychar != '\n') {
                                int pos = controller.getBuffer().adjustOffset(container);
                                caretHandler.setOffset(pos);
                            }
                            flag = SpanOperations.createOperation(2, 2, controller, caretHandler.getLine(), 1, new String(c));
                        }
                        controller.getPaginator().record(flag);
                    }
                }
                // The paragraph is taken before any deletion, and the new character is inserted
                // with its attributes.
                NodeProperties par = controller.getBuffer().findParagraph(caretHandler.getAnchor());
                if(caretHandler.isBlank()) { // remove selected text
                    int pos = caretHandler.getLine();
                    int length = caretHandler.getOffset();
                    Segment range1 = controller.getBuffer().deleteRange(pos, length);
                    int offset = 0;
                    Object data;
                    if(null != range1 && null != (data = range1.getData()) && data instanceof Integer) {
                        offset = ((Integer) data).intValue();
                    }
                    // Integer data on the deletion result moves the caret back by that many
                    // positions.
                    caretHandler.setOffset(caretHandler.getLine() - offset);
                    controller.getEditor().scrollToRange(range1, true, true, false);
                    // A null deletion result inserts nothing: the caret is moved forward and back
                    // by one to place it again, and the handler returns.
                    if(range1 == null) {
                        Viewport viewCache = getCaret();
                        if(viewCache != null) {
                            viewCache.setBlink(true);
                        }
                        caretHandler.moveCaret(caretHandler.getLine() + 1, true);
                        caretHandler.moveCaret(caretHandler.getLine() - 1, true);
                        controller.getEditor().scrollToRange(range1, false, true, true);
                        if(viewCache != null) {
                            viewCache.showCaret();
                        }
                        return;
                    }
                    // More than one paragraph in the result means paragraphs were merged, so the
                    // first one is laid out again.
                    if(range1.getAttributes().length > 1) { // Paragraphs were combined, notify layout
                        NodeProperties[] paragraphs = new NodeProperties[] {range1.getAttributes()[0]};
                        Segment range2 = new Segment(paragraphs[0].getStart(), paragraphs[0].getEnd() - paragraphs[0].getStart(), paragraphs, Segment.NODE_GROUP);
                        controller.getEditor().scrollToRange(range2, true, false, false);
                    }
                }
                int pos = caretHandler.getLine();
                boolean newline = false;
                // A newline typed at a paragraph's last position also lays out the new paragraph
                // that begins at pos + 1.
                if(keychar == '\n' && pos == controller.getBuffer().findParagraph(pos).getEnd() - 1) {
                    newline = true;
                }
                Segment range1 = controller.getBuffer().insertCharacter(pos, keychar, par);
                // Pending attributes at pos are cleared once they have been applied to the
                // inserted character.
                controller.getBuffer().setPendingAttributes(pos, null, false);
                if(null != flag) {
                    flag.setValue(null);
                }
                controller.getEditor().scrollToRange(range1, true, false, false);
                if(newline && range1 != null) {
                    Segment typingRange = new Segment(pos + 1, 1, controller.getBuffer().getParagraphs(pos + 1, 1), Segment.NODE_GROUP);
                    controller.getEditor().scrollToRange(typingRange, true, true, false);
                }
                Viewport viewCache = getCaret();
                if(viewCache != null) {
                    viewCache.setBlink(true);
                }
                // The caret advances one position only when the insertion did not set the buffer's
                // modified flag; otherwise the flag is just cleared.
                if(!((DocumentEditor) document).modified) {
                    caretHandler.moveCaret(pos + 1, true);
                } else {
                    ((DocumentEditor) document).modified = false;
                }
                controller.getEditor().scrollToRange(range1, false, true, true);
                if(viewCache != null) {
                    viewCache.showCaret();
                }
            }
        }
    }
}
