package com.dallator.eop.editor;

import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.document.BlockElement;
import com.dallator.eop.editor.document.Element2;
import com.dallator.eop.editor.document.ElementType;
import com.dallator.eop.editor.document.ImageElement;
import com.dallator.eop.editor.document.ObjectElement;
import com.dallator.eop.editor.document.diff.ChangeRecord;
import com.dallator.eop.editor.document.nodes.ElementData;
import com.dallator.eop.editor.document.nodes.DocumentNode;
import com.dallator.eop.editor.layout.CharacterLocator;
import com.dallator.eop.editor.layout.LineBox;
import com.dallator.eop.editor.util.TextUtil;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Editor component that also observes editor changes and receives mouse-wheel events; the nested
 * handlers reach into its selection, layout and document fields directly.
 */
public class EditorView
        extends JComponent implements Accessible, EditorObserver, MouseWheelListener {

    private final int borderWidth = 2;

    private final String fontName = "SansSerif";

    private final int defaultSize = 32;

    private final Color highlightColor = new Color(255, 200, 200);

    private int minimumValue;

    private int maximumValue = Integer.MAX_VALUE;

    protected DocumentCanvas canvas = null;
    protected CharacterLocator layout2 = null;
    protected TextDocument document = null;
    protected InputHandler selection2 = null;
    BackgroundThread repaintThread;
    protected KeyInputHandler accessHelper = new KeyInputHandler();
    protected CaretAnimator activeTool = null;
    private Image bufferImage = null;

    int selectedIndex = -1;
    boolean animated = false;
    protected boolean modified = false;
    protected EditorContext controller = null;
    protected boolean active = true;

    private boolean closing = false;
    private boolean ready = false;

    protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

    /**
     * Mouse adapter that turns presses, double clicks and releases into caret and selection
     * changes, stepping the caret out of content that cannot be edited.
     */
    static class MouseHandler extends MouseAdapter {


        private final EditorView view;

        MouseHandler(EditorView view) {
            this.view = view;
        }

        public void mousePressed(final MouseEvent e) {

            view.selection2.enabled = false;
            boolean rebuild = false;
            // Blinking is started only when animation is on, no repaint thread is running yet and
            // the controller is not suspended.
            boolean animatedControl = (view.animated && view.repaintThread == null && !view.controller.isSuspended());

            if (animatedControl) {
                view.startBlink();
            }

            // Shift-press extends the existing selection like a drag and returns early, so
            // listeners get no mousePressed for it.
            if (e.isShiftDown() && !view.lineNumbersVisible) {
                view.selection2.mouseDragged(e);
                return;
            }

            if (view.activeTool != null) {
                Graphics g = view.canvas.getGraphics();
                view.activeTool.reset();
                Point p = view.toViewPoint(e.getPoint());
                int index = view.layout2.indexAt(p, view.document);
                if (view.selection2.hasChanges()) {
                    view.selection2.selectRange(view.selection2.minRow(), view.selection2.maxRow());
                    view.canvas.paint(g);
                }
                // A press that hits no character keeps the previous anchor, marks focus as lost
                // and still notifies listeners before returning.
                if (index == -1) {
                    g.dispose();
                    view.selection2.anchorIndex = view.selection2.anchor;
                    view.selection2.focusLost = true;
                    view.fireMousePressed(e);
                    return;
                } else {
                    view.selection2.focusLost = false;
                }
                // If the element just before the hit index is an unsupported tag, a non-editable
                // custom tag or a read-only object, the caret moves to that element's boundary.
                // The point is then rebuilt from the boundary character, so a box at y=100 with
                // height 20 gives p.y=110.
                if (view.layout2.isSourceView() == false && index != 0) {
                    Element2 pe = view.document.elementAt(index - 1);
                    ElementType type = pe.getType();
                    if (type == ElementType.UNSUPPORTED_TAG
                            || type == ElementType.CUSTOM_TAG && !((BlockElement) pe).isEditable()
                            || pe instanceof ObjectElement && ((ObjectElement) pe).isReadOnly()) {
                        index = view.selection2.findBoundary(index - 1, true);
                        p.setLocation(view.layout2.charBounds(index, view.document).x, view.layout2.charBounds(index, view.document).y + view.layout2.charBounds(index, view.document).height / 2);
                    }
                }
                view.selection2.anchor = view.selection2.anchorIndex = index;
                // The visible rectangle is copied before selectRow so a scroll caused by the
                // selection can be detected and repainted.
                Rectangle oldVisibleRect = new Rectangle(view.visibleRect);
                rebuild = view.selection2.selectRow(view.layout2.lineOf(view.selection2.anchorIndex), false);
                if (!oldVisibleRect.equals(view.visibleRect) || rebuild) {
                    view.paintSegment(oldVisibleRect, null, false, true, true);
                }
                g.dispose();
                Rectangle r = view.toDocRect(view.layout2.caretBounds(p, view.document));
                if (r != null) {
                    view.activeTool.moveTo(r, false);
                }
                view.selection2.caretX = r.x;

            }
            view.fireMousePressed(e);
        }

        public void mouseClicked(final MouseEvent e) {

            if (!view.isActive()) {
                return;
            }

            // Double click selects the word around the cursor after stepping out of a non-editable
            // element. wordBounds returns start and end; the cursor goes to the end and the
            // selection spans both.
            if (e.getClickCount() == 2) {
                int cursor = view.selection2.getCursor();

                if (view.layout2.isSourceView() == false) {
                    Element2 n = view.document.elementAt(cursor);
                    ElementType type = n.getType();
                    if (type == ElementType.UNSUPPORTED_TAG
                            || type == ElementType.CUSTOM_TAG
                            && !((BlockElement) n).isEditable()
                            || n instanceof ObjectElement && ((ObjectElement) n).isReadOnly()) {
                        cursor = view.selection2.findBoundary(cursor, true);
                    }
                }
                int[] selRange = TextUtil.wordBounds(view.document, cursor);
                view.selection2.select(selRange[1]);
                view.selection2.setSelection(selRange[0], selRange[1], true);
                view.updateSegmentParts(null, false, true, true);
            }
            view.fireMouseClicked(e);
        }

        public void mouseReleased(final MouseEvent e) {
            view.selection2.mouseDragged(e);

            view.selection2.enabled = false;

            Point p = view.toViewPoint(e.getPoint());

            // A failing hit test or a miss ends the release quietly, and listeners get no
            // mouseReleased.
            int index = -1;
            try {
                index = view.layout2.hitTest(p, view.document, e.isPopupTrigger());
            } catch (Exception ce) {
                return;
            }

            if (index == -1) {
                return;
            }

            if (view.layout2.isSourceView() == false
                    && index != 0
                    && view.document.typeAt(index - 1) == ElementType.UNSUPPORTED_TAG) {
                // The search first runs backward from the unsupported tag. If that reaches offset
                // 0 it runs forward instead, so the caret is never left at the document start in
                // front of the tag.
                index = view.selection2.findBoundary(index - 1, false);
                if (index == 0) {
                    index = view.selection2.findBoundary(index, true);
                }
                p.setLocation(view.layout2.charBounds(index, view.document).x, view.layout2.charBounds(index, view.document).y + view.layout2.charBounds(index, view.document).height / 2);
            }

            Rectangle r = view.toDocRect(view.layout2.caretBounds(p, view.document));
            if (r != null) {
                view.activeTool.moveTo(r, false);
            }

            view.fireMouseReleased(e);
        }
    }

    /**
     * Five-region layout keyed by the strings "North", "South", "East", "West" and "Center". Each
     * region holds at most one component, and adding to a region replaces the previous one.
     */
    class DragGestureHandler implements LayoutManager {
        Component northComponent;
        Component westComponent;
        Component eastComponent;
        Component southComponent;
        Component centerComponent;

        /**
         * Only String or null constraints are accepted; anything else throws
         * IllegalArgumentException.
         */
        public void addConstrainedComponent(Component comp, Object constraints) {
            synchronized (comp.getTreeLock()) {
                if ((constraints == null) || (constraints instanceof String)) {
                    addLayoutComponent((String) constraints, comp);
                } else {
                    throw new IllegalArgumentException(
                            "cannot add to layout: constraint must be a string (or null)");
                }
            }
        }

        public void addLayoutComponent(String name, Component comp) {
            synchronized (comp.getTreeLock()) {
/* Special case:  treat null the same as "Center". */
                if (name == null) {
                    name = "Center";
                }

/* Assign the component to one of the known regions of the layout.
*/
                if ("Center".equals(name)) {
                    centerComponent = comp;
                } else if ("North".equals(name)) {
                    northComponent = comp;
                } else if ("South".equals(name)) {
                    southComponent = comp;
                } else if ("East".equals(name)) {
                    eastComponent = comp;
                } else if ("West".equals(name)) {
                    westComponent = comp;
                } else {
                    throw new IllegalArgumentException(
                            "cannot add to layout: unknown constraint: " + name);
                }
            }
        }

        /**
         * Removes the specified component from the layout.
         */
        public void removeLayoutComponent(Component comp) {
            synchronized (comp.getTreeLock()) {
                if (comp == centerComponent) {
                    centerComponent = null;
                } else if (comp == northComponent) {
                    northComponent = null;
                } else if (comp == southComponent) {
                    southComponent = null;
                } else if (comp == eastComponent) {
                    eastComponent = null;
                } else if (comp == westComponent) {
                    westComponent = null;
                }
            }
        }


        /**
         * Names are compared with ==, which works only because every caller passes a string
         * literal. An invisible component counts as absent in layout and sizing.
         */
        private Component componentAt(String name, boolean ltr) {
            Component comp = null;
            if (name == "North") {
                comp = northComponent;
            } else if (name == "South") {
                comp = southComponent;
            } else if (name == "West") {
                comp = westComponent;
            } else if (name == "East") {
                comp = eastComponent;
            } else if (name == "Center") {
                comp = centerComponent;
            }

            if (comp != null && !comp.isVisible()) {
                comp = null;
            }
            return comp;
        }


        /**
         * Lays out all of the components of the parent container.
         */
        public void layoutContainer(Container target) {
            synchronized (target.getTreeLock()) {
                Insets insets = target.getInsets();
                int top = insets.top;
                int bottom = target.getHeight() - insets.bottom;
                int left = insets.left;
                int right = target.getWidth() - insets.right;

/* Get the current ComponentOrientation
*/
                boolean ltr = target.getComponentOrientation().isLeftToRight();

/* The comp is used in various places to cache the current component being looked at.
 */
                Component comp = null;

/* The following code assumes that the preferredLaoutSize's (and minimum and maximum)
 * accurately reflect the ideal size of the component, not including any space for borders
 * between the regions.
 */
                if ((comp = componentAt("East", ltr)) != null) {
                    // The size is set before asking for the preferred size so the component can
                    // base its preferred width on the height it will actually get.
                    comp.setSize(comp.getWidth(), bottom - top);
                    Dimension d = comp.getPreferredSize();
                    comp.setBounds(right - d.width, top, d.width, bottom - top);
                    right -= d.width;
                }
                if ((comp = componentAt("West", ltr)) != null) {
                    comp.setSize(comp.getWidth(), bottom - top);
                    Dimension d = comp.getPreferredSize();
                    comp.setBounds(left, top, d.width, bottom - top);
                    left += d.width;
                }
                if ((comp = componentAt("North", ltr)) != null) {
                    comp.setSize(right - left, comp.getHeight());
                    Dimension d = comp.getPreferredSize();
                    comp.setBounds(left, top, right - left, d.height);
                    top += d.height;
                }
                if ((comp = componentAt("South", ltr)) != null) {
                    comp.setSize(right - left, comp.getHeight());
                    Dimension d = comp.getPreferredSize();
                    comp.setBounds(left, bottom - d.height, right - left, d.height);
                    bottom -= d.height;
                }
                if ((comp = componentAt("Center", ltr)) != null) {
                    comp.setBounds(left, top, right - left, bottom - top);
                }
            }
        }

        /**
         * Returns the minimum dimensions needed to layout the components
         * contained in the specified target container.
         *
         * @param target the specified component being laid out
         * @see java.awt.Container
         * @see #preferredLayoutSize
         */
        public Dimension minimumLayoutSize(Container target) {
            synchronized (target.getTreeLock()) {
                Dimension dim = new Dimension(0, 0);
                boolean ltr = target.getComponentOrientation().isLeftToRight();

                Component c;
                if ((c = componentAt("East", ltr)) != null) {
                    Dimension d = c.getMinimumSize();
                    dim.width += d.width;
                    dim.height = Math.max(d.height, dim.height);
                }

                if ((c = componentAt("West", ltr)) != null) {
                    Dimension d = c.getMinimumSize();
                    dim.width += d.width;
                    dim.height = Math.max(d.height, dim.height);
                }

                if ((c = componentAt("Center", ltr)) != null) {
                    Dimension d = c.getMinimumSize();
                    dim.width += d.width;
                    dim.height = Math.max(d.height, dim.height);
                }

                if ((c = componentAt("North", ltr)) != null) {
                    Dimension d = c.getMinimumSize();
                    dim.width = Math.max(d.width, dim.width);
                    dim.height += d.height;
                }

                if ((c = componentAt("South", ltr)) != null) {
                    Dimension d = c.getMinimumSize();
                    dim.width = Math.max(d.width, dim.width);
                    dim.height += d.height;
                }

                Insets insets = target.getInsets();
                dim.width += insets.left + insets.right;
                dim.height += insets.top + insets.bottom;

                return dim;
            }
        }

        /**
         * Returns the preferred dimensions for this layout given the components
         * in the specified target container.
         *
         * @param target the component which needs to be laid out
         * @see Container
         * @see #minimumLayoutSize
         */
        public Dimension preferredLayoutSize(Container target) {
            synchronized (target.getTreeLock()) {
                Dimension dim = new Dimension(0, 0);
                boolean ltr = target.getComponentOrientation().isLeftToRight();

                Component c;
                if ((c = componentAt("East", ltr)) != null) {
                    Dimension d = c.getPreferredSize();
                    dim.width += d.width;
                    dim.height = Math.max(d.height, dim.height);
                }

                if ((c = componentAt("West", ltr)) != null) {
                    Dimension d = c.getPreferredSize();
                    dim.width += d.width;
                    dim.height = Math.max(d.height, dim.height);
                }

                if ((c = componentAt("Center", ltr)) != null) {
                    Dimension d = c.getPreferredSize();
                    dim.width += d.width;
                    dim.height = Math.max(d.height, dim.height);
                }

                if ((c = componentAt("North", ltr)) != null) {
                    Dimension d = c.getPreferredSize();
                    dim.width = Math.max(d.width, dim.width);
                    dim.height += d.height;
                }

                if ((c = componentAt("South", ltr)) != null) {
                    Dimension d = c.getPreferredSize();
                    dim.width = Math.max(d.width, dim.width);
                    dim.height += d.height;
                }

                Insets insets = target.getInsets();
                dim.width += insets.left + insets.right;
                dim.height += insets.top + insets.bottom;

                return dim;
            }
        }

    }

    boolean lineNumbersVisible = false;

    protected int defaultHeight = 102;

    /**
     * Tooltip state machine for images, links and, when line numbers are visible, tracked changes.
     * It is driven by three one-shot timers: show after 750 ms, hide after 4000 ms, and disarm 500
     * ms after leaving a target.
     */
    protected class TooltipHandler implements MouseListener, MouseMotionListener {

        Timer showTimer,
                hideTimer,
                resetTimer;
        MouseEvent lastEvent = null;
        Popup popup;
        JToolTip toolTip;
        ElementData hoverTarget;
        ElementData lastHover;
        int hoverIndex;
        String tipText;
        boolean tipShowing = false;
        boolean pressed = false;
        boolean tipArmed = false;
        boolean hovering = false;

        TooltipHandler() {
            showTimer = new Timer(750, new ShowTipAction());
            showTimer.setRepeats(false);
            resetTimer = new Timer(500, new ResetHoverAction());
            resetTimer.setRepeats(false);
            hideTimer = new Timer(4000, new HideTipAction()); // hide msg after 4 sec
            hideTimer.setRepeats(false);
        }

        /**
         * Only acts when a popup exists. An armed tip is re-shown only if its text changed, which
         * avoids flicker; otherwise the show delay starts again.
         */
        private void restartHover(MouseEvent ev) {
            hovering = true;
            resetTimer.stop();
            showTimer.stop();
            if (popup != null) {
                lastEvent = ev;   // for later retrieval in listener
                if (tipArmed) {
                    String nueTipText = getToolTipText(ev);
                    if (!tipText.equals(nueTipText)) {  // avoid flickering
                        tipText = nueTipText;
                        showTip();
                    }
                } else {
                    showTimer.restart();
                }
            }
        }


        /**
         * Finds the element under the pointer and returns its tooltip text, or null. As a side
         * effect hoverTarget is set for images, links and tracked changes.
         */
        String tipTextAt(MouseEvent e) {
            Point p = toViewPoint(e.getPoint());
            LineBox b = layout2.lineAt(p);
            if (b != null && b.getBounds().contains(p)) {
                int i = b.getStartIndex();
                Element2 n = null;
                int end = b.getEndIndex();
                // Walks the line's glyphs until the first one whose right edge lies beyond the
                // pointer.
                for (; i < end; i++) {
                    Rectangle r = layout2.glyphBounds(i);
                    if (p.x < r.x + r.width) {
                        break;
                    }
                }
                // Keeps the index inside the document. Past a line break it steps back to the last
                // visible character, unless the line starts there.
                if (i == document.getEndOffset()) {
                    // stay inside the range of the elements
                    i = i - 1;
                } else if (i != document.getStartOffset() && (document.charAt(i - 1) == '\n' || document.charAt(i - 1) == '\r')) {   // account for mouse past rightmost element
                    i = (i == b.getStartIndex() ? i : i - 1);
                }
                n = document.elementAt(i);

                ElementData target = n.getData();


                if (lineNumbersVisible) {
                    ChangeRecord undoableEdit = document.getChangeTracker().findChange(target, true);
                    if (undoableEdit != null) {
                        hoverTarget = target;
                        // The cut counts the leading colon, so a 40-character description becomes
                        // the colon, its first 29 characters and "...", all prefixed with the
                        // change label.
                        String res = ":" + document.getChangeTracker().describe(undoableEdit);
                        if (res.length() > 30) {
                            res = res.substring(0, 30) + "...";
                        }
                        res = undoableEdit.getLabel() + res;
                        return res;
                    }
                }
                return tipTextFor(n);
            } else {
                // Outside any line box the layout's own hit test is used instead of the glyph
                // walk.
                int index = layout2.indexAt(p, document);
                if (index != -1) {
                    return tipTextFor(document.elementAt(index));
                }
                return null;
            }
        }

        /**
         * Only inline images, floating images and link text have tooltips: the image description
         * or the title of the nearest "a" ancestor.
         */
        String tipTextFor(Element2 n) {
            ElementData target = n.getData();
            if (n.getType() == ElementType.INLINE_IMAGE || n.getType() == ElementType.FLOATING_IMAGE) {
                hoverTarget = target;
                String rler = ((ImageElement) n).getDescription();
                getEditor();
                return DocumentEditor.formatTooltip(rler);
            } else if (n.getType() == ElementType.LINK_TEXT) {
                DocumentNode anchor = ((DocumentNode) target).findAncestor("a", null, true, null);
                hoverTarget = target;
                getEditor();
                return DocumentEditor.formatTooltip(anchor.getAttributes().getAttribute("title"));
            } else {
                return null;
            }
        }

        /**
         * Same text keeps the tip alive by restarting the hide timer, or restarts the show delay
         * if no popup is up. New text replaces an armed tip at once. No text hides the tip and
         * starts the reset timer, so re-entering a target within 500 ms still shows immediately.
         */
        private void updateTip(MouseEvent e) {
            String nueTipText = tipTextAt(e);
            if (nueTipText != null) {
                lastEvent = e;
                if (nueTipText != null && nueTipText.equals(tipText)) {
                    if (popup != null) {
                        hideTimer.restart();
                    } else {
                        showTimer.restart();
                    }
                } else {
                    tipText = nueTipText;
                    if (tipArmed) {
                        hideTip();
                        showTip();
                        resetTimer.stop();
                    } else {
                        showTimer.restart();
                    }
                }
            } else {
                tipText = null;
                lastEvent = null;
                hideTip();
                showTimer.stop();
                resetTimer.restart();
            }
        }

        /**
         * The popup sits 10 px below the pointer, or 10 px above if that would pass the canvas
         * bottom: with height 200 and y=195 it goes to 185. PopupFactory needs screen coordinates,
         * hence the conversion. The old popup is hidden first so only one is ever shown.
         */
        public void showTip() {
            Point location = lastEvent.getPoint();
            location.y = (((location.y + 10) > canvas.getHeight()) ? (location.y - 10) : (location.y + 10));
            SwingUtilities.convertPointToScreen(location, canvas);
            hideTip();
            toolTip = canvas.createToolTip();
            toolTip.setTipText(tipText);
            popup = PopupFactory.getSharedInstance().getPopup(canvas, toolTip, location.x, location.y);
            popup.show();
            hideTimer.start();
            tipShowing = true;
        }

        public void hideTip() {
            if (popup != null) {
                popup.hide();
                popup = null;
                tipShowing = false;
                // The tooltip's UI is uninstalled because a fresh JToolTip is created for each
                // showing.
                toolTip.getUI().uninstallUI(toolTip);
                toolTip = null;
                hideTimer.stop();
            }
        }

        // --- MouseListener implementation -----------------------------------

        public void mouseClicked(MouseEvent event) {
        }

        public void mouseEntered(MouseEvent event) {
        }

        public void mouseExited(MouseEvent event) {
        }

        /**
         * A press closes any tip and disarms, so the next tip waits the full show delay. Moves are
         * ignored until release.
         */
        public void mousePressed(MouseEvent event) {
            pressed = true;
            if (tipShowing) {
                hideTip();
            }
            showTimer.stop();
            tipArmed = false;
            lastEvent = null;
        }

        public void mouseReleased(MouseEvent event) {
            pressed = false;
        }

        // --- MouseMotionListener implementation -----------------------------

        public void mouseDragged(MouseEvent event) {
        }

        public void mouseMoved(MouseEvent e) {
            if (pressed) {
                return;
            }
            String newtext = tipTextAt(e);
            if (newtext == null) {
                if (hovering) {
                    cancelHover();
                }
                lastHover = null;
            } else if (lastHover == hoverTarget) {
                return;
            } else {
                lastHover = null;
                if (!hovering) {
                    beginHover(e);
                } else if (tipShowing) {
                    updateTip(e);
                } else if (tipArmed) {
                    tipText = newtext;
                    if (tipText != null) {
                        lastEvent = e;
                        resetTimer.stop();
                        showTip();
                    }
                } else {
                    lastEvent = e;
                    tipText = null;
                    showTimer.restart();
                }
            }
        }

        private void beginHover(MouseEvent e) {
            restartHover(e);
        }

        private void cancelHover() {
            showTimer.stop();
            tipText = null;
            lastEvent = null;
            if (hovering) {
                resetTimer.restart();
            }
            hideTip();
            hovering = false;
        }

        /**
         * Fires after the show delay. Text is worked out from the last event only if none is
         * pending, and showing it arms later tips.
         */
        class ShowTipAction implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                if (tipText == null) {
                    tipText = tipTextAt(lastEvent);
                }
                if (tipText != null) {
                    tipArmed = true;
                    showTip();
                } else {
                    tipText = null;
                    hideTip();
                }
            }
        }

        /**
         * Fires after the tip has been visible for 4 seconds and records the current target so
         * mouseMoved will not reopen it there.
         */
        class HideTipAction implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                hideTip();
                showTimer.stop();
                tipArmed = false;
                tipText = null;
                lastEvent = null;
                hovering = false;
                lastHover = hoverTarget;
            }
        }

        /**
         * Fires 500 ms after the pointer left tip targets. It disarms, so the next tip again waits
         * the show delay.
         */
        class ResetHoverAction implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                hoverTarget = null;
                tipArmed = false;
            }
        }


    }


}
