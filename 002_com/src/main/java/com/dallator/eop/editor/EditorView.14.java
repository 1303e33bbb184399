package com.dallator.eop.editor;

import com.dallator.eop.editor.document.BlockElement;
import com.dallator.eop.editor.document.EditActions;
import com.dallator.eop.editor.document.Element;
import com.dallator.eop.editor.document.ScrollTarget;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.document.TextNode;
import com.dallator.eop.editor.layout.CharacterLocator;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.JComponent;

/**
 * EditorView is the text editing component.
 * It handles keyboard and input method input.
 *
 * @see DocumentCanvas
 */
public class EditorView extends JComponent implements Accessible, EditorObserver, MouseWheelListener {
    /**
     * default font name
     */
    private final String fontName = "SansSerif";
    /**
     * default font size
     */
    private final int defaultSize = 32;

    /**
     * highlight color
     */
    private final Color highlightColor = new Color(0xff, 0xc8, 0xc8);

    private int lastX;

    private int anchorOffset = Integer.MAX_VALUE;

    /**
     * the selected index
     */
    int selectedIndex = -1;

    /**
     * flag indicating whether this panel is used for display only
     */
    boolean readOnly = false;

    protected final int scrollStep = 1;

    protected boolean modified = false;

    /**
     * handlers for key events
     */
    protected KeyHandler[] keyActions
            = {
            new EnterKeyHandler(),
            new AccessibleEditorPanel()
    };

    /**
     * The key handlers only distinguish zero from nonzero. A nonzero value enables overtype
     * handling and is passed on as a flag to insertTypedChar.
     */
    protected int activeMode = 0;

    InputHandler selection = null;

    private Vector errorRanges;

    /**
     * the controller
     */
    protected EditorContext controller = null;

    /**
     * the canvas for the document's text
     */
    protected DocumentCanvas canvas = null;

    /**
     * locates characters in the canvas
     */
    protected CharacterLocator layout2 = null;

    /**
     * the document
     */
    protected TextDocument document = null;

    /**
     * a delegate for InputHandler to handle selections in canvas
     */
    protected InputHandler selection2 = null;

    /**
     * the off-screen image
     */
    protected Image offscreenImage2 = null;

    private Image offscreenImage = null;

    BackgroundThread repaintThread;

    private boolean closing = false;

    private boolean ready = false;

    protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

    KeyInputHandler accessHelper = new KeyInputHandler();

    protected int defaultHeight = 102;

    protected static class DocumentCanvas extends JComponent implements Accessible, FocusListener {

        boolean dragAllowed;

        private DragSource dragSource;

        private DragGestureListener dragGestureHandler;

        private int dragActions;

        private DropTarget dropTarget;

        private boolean dragEnabled;

        boolean dragInProgress;

        /**
         * used to handle any text input, no matter from what source
         */
        private InputMethodHandler inputMethodHandler;

        private final EditorView editorView;

        DocumentCanvas(EditorView editorView) {
            this.editorView = editorView;
        }

        /**
         * An adapter class for InputMethodRequests that delegates to the
         * editor view
         */
        public class InputRequestsAdapter implements InputMethodRequests {

            public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] a) {
                // Returning null tells the input method that cancelling committed text is not
                // supported.
                return null;
            }

            public AttributedCharacterIterator getCommittedText(
                    int beginIndex,
                    int endIndex,
                    AttributedCharacterIterator.Attribute[] attributes) {
                return committedText(beginIndex, endIndex);
            }

            public int getCommittedTextLength() {
                // The whole document counts as committed text.
                return editorView.document.length();
            }

            public int getInsertPositionOffset() {
                return editorView.selection2.getCursor();
            }

            public TextHitInfo getLocationOffset(int x, int y) {
                Point absolutePosition = DocumentCanvas.this.getLocationOnScreen();
                // Input methods pass screen coordinates; subtracting the canvas's screen location
                // gives canvas coordinates. A point at (500, 300) over a canvas placed at (400,
                // 250) becomes (100, 50).
                int posx = x - absolutePosition.x;
                int posy = y - absolutePosition.y;
                Point viewPosition = editorView.toViewPoint(new Point(posx, posy));
                int row = editorView.layout2.offsetAt(viewPosition,
                        editorView.document);
                return TextHitInfo.leading(row);
            }

            public AttributedCharacterIterator
            getSelectedText(AttributedCharacterIterator.Attribute[] a) {
                return committedText(
                        editorView.selection2.minRow(), editorView.selection2.maxRow());
            }

            public Rectangle getTextLocation(TextHitInfo pos) {
                // A trailing-edge hit refers to the boundary after the character, so the bounds of
                // the next index are used; the trailing edge of index 4 maps to the bounds of
                // index 5.
                int row = pos.isLeadingEdge() ? pos.getCharIndex() : pos.getCharIndex() + 1;
                Rectangle location = editorView.layout2.getCharBounds(row);
                Point absolutePosition = DocumentCanvas.this.getLocationOnScreen();
                location.translate(absolutePosition.x, absolutePosition.y);
                return location;
            }

            private AttributedCharacterIterator committedText(
                    int start, int end) {
                return new AttributedString(
                        editorView.document.getText(start, end)).getIterator(
                        null, start, end);
            }

        }

        public class InputMethodHandler implements InputMethodListener {
            public void inputMethodTextChanged(InputMethodEvent e) {
                if (!dragAllowed || editorView.readOnly)
                    return; // not in edit mode
                if (!e.isConsumed()) {
                    AttributedCharacterIterator iterator = e.getText();
                    // Only committed characters are replayed; composed text still under edit in
                    // the input method is never inserted here.
                    int committedCharacterCount = e.getCommittedCharacterCount();
                    if (iterator != null) {
                        KeyEvent event;
                        char c = iterator.first();

                        // replay each committed character as a typed key
                        while (committedCharacterCount > 0) {
                            // A KEY_TYPED event carries key code 0, which is VK_UNDEFINED, and no
                            // modifiers, so the key handlers' switch falls to its default branch
                            // and treats the character as typed text.
                            event = new KeyEvent(editorView.getCanvas(), KeyEvent.KEY_TYPED,
                                    java.awt.EventQueue.getMostRecentEventTime(),
                                    0,
                                    0, c);
                            processKeyEvent(event);
                            c = iterator.next();
                            committedCharacterCount--;
                        }
                    }
                    // Consuming the event keeps other listeners from inserting the same characters
                    // again. When the view is read-only or not in edit mode, the event is left
                    // unconsumed.
                    e.consume();
                }
            }

            public void caretPositionChanged(InputMethodEvent event) {
            }
        }

    }

    class AccessibleEditorPanel extends KeyHandler {
        AccessibleEditorPanel() {
        }

        public void handleKey(KeyEvent e) {

            // rm is the selection start, so charBefore is the character currently at that
            // position, which is the one that would be overtyped.
            int rm = selection.minRow();
            char charBefore = controller.getTextModel().charAt(rm);

            Element element = document.getElement(rm);

            char ch = e.getKeyChar();
            // Return and Enter are normalized to '\n' so both take the same insert-or-overtype
            // path below.
            if (ch == '\r')
                ch = '\n';
            if (ch != KeyEvent.CHAR_UNDEFINED) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_SHIFT:
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_DOWN:
                        break;
                    default: {
                        char[] characters = {ch};

                        // An edit action is queued only for a single-character overtype inside a
                        // paragraph. Nothing is queued at the paragraph's last position, for
                        // newlines on either side, or inside block or text nodes.
                        if (!selection.hasChanges()) {
                            int cursor = selection.minRow();
                            if ((activeMode != 0) && (cursor != document.getParagraph(cursor).getEnd() - 1) && ch != '\n' && charBefore != '\n'
                                    && !(element instanceof BlockElement) && !(element instanceof TextNode))
                                controller.getActionQueue().add(
                                        EditActions.create(
                                                3,
                                                0,
                                                controller,
                                                selection.minRow(),
                                                1,
                                                new String(characters)));
                        }
                    }
                }

                ScrollTarget target = null;

                // With a pending selection change, keyActions[0] handles the key, so the order of
                // keyActions must keep the insert handler first.
                if (selection.hasChanges()) {
                    // delegate to the default handler
                    ((KeyHandler) keyActions[0]).handleKey(e);
                    return;
                }

                // at the end of the text, at line breaks and in block or text
                // nodes the default handler inserts instead of overtyping
                if ((rm == (controller.getTextModel()
                        .length() - 1)) || (ch == '\n') || charBefore == '\n'
                        || element instanceof BlockElement || element instanceof TextNode) {

                    ((KeyHandler) keyActions[0]).handleKey(e);
                    return;
                }

                // at this point there is at least one char to overtype
                // that is not \n
                target =
                        controller.getTextModel().overwrite(rm, ch, true);
                // The view is updated for the overwritten character before the cursor moves. The
                // cursor then advances past it and the view is updated again.
                controller.getViewUpdater().update(target, true, false, false);


                CaretAnimator caretAnimator = getActiveTool();
                // The caret animation is suspended while the cursor moves and restarted
                // afterwards. Both steps are skipped when no animator is active.
                if (caretAnimator != null) {
                    caretAnimator.setSuspended(true);
                }

                selection.selectRow(
                        selection.getCursor() + 1, true);
                controller.getViewUpdater().update(target, false, true, true);
                if (caretAnimator != null) {
                    caretAnimator.restart();
                }

            }
        }
    }

    class EnterKeyHandler extends KeyHandler {
        EnterKeyHandler() {
            super();
        }

        public void handleKey(KeyEvent e) {
            if ((selection2.highlighter.count()) > 1) {
                // erase the XOR highlight and reset to the anchor
                Graphics graphics = offscreenImage2.getGraphics();
                // Drawing the same highlight a second time in XOR mode restores the pixels it
                // covered, which erases it before the selection is reset to the anchor.
                graphics.setXORMode(Color.white);
                graphics.setColor(Color.black);

                selection2.highlighter.draw(graphics, selection2.anchorIndex, selection2.anchor);
                selection2.highlighter.clear();
                selection2.reset(selection2.anchor);
                canvas.paint(canvas.getGraphics());
            }

            char c = e.getKeyChar();

            if (c == '\r')
                c = '\n';

            if (c != KeyEvent.CHAR_UNDEFINED) {
                // The policy is asked before the newline swap below, so it always sees a plain
                // '\n' for either Enter key.
                if (!controller.getEditPolicy().canInsert(selection.minRow(), selection.length2(), c == '\n'))
                    return;

                // Enter normally inserts '\n' and Shift+Enter inserts '\r'. When the policy swaps
                // newlines the two are reversed.
                if (c == '\n') {
                    if (!controller.getEditPolicy().swapsNewlines()) {
                        if (e.isShiftDown()) { // shift key swaps newline modes
                            c = '\r';
                        }
                    } else {
                        c = '\r';
                        if (e.isShiftDown()) { // shift key swaps newline modes
                            c = '\n';
                        }
                    }
                }

                boolean extend = false;
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_SHIFT:
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_DOWN:
                        break;
                    default:
                        // Navigation and Shift keys never extend; any other key extends only while
                        // the controller is unlocked.
                        extend = !controller.isLocked();
                }
                if (!insertTypedChar(c, activeMode != 0, extend, controller)) return;
            }

        }
    }

    abstract class KeyHandler {
        abstract public void handleKey(KeyEvent e);
    }


    static class AccessibleEditorView extends JComponent.AccessibleJComponent {
        private final EditorView editorView;

        AccessibleEditorView (EditorView ev) {
           // AccessibleJComponent is an inner class of JComponent, so this static class must
           // supply the enclosing instance explicitly with ev.super() before storing the view.
           ev.super();
           this.editorView = ev;
        }

    }



}
