/*
 * Translates editor commands into calls on the host's DocumentBuffer and keeps the view and caret
 * in step with each change. A typical edit first checks that the range is editable. It then pushes
 * an undo operation built by SpanOperations.createOperation onto the host's paginator and lets the
 * buffer change the model and return a Segment. Next it repaints that segment twice, with the
 * caret blink switched on in between, and finally moves or deselects the caret. When a removed
 * selection shifts the start, the buffer reports the shift as an Integer in the segment's data,
 * and callers subtract it before the next step. Undo and redo replay paginator operations through
 * the same repaint sequence, while the remaining methods forward style-sheet, URL, history and
 * setting calls to the host or the buffer.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.custom.CleanUpProcess;
import com.dallator.eop.editor.document.AnchorNode;
import com.dallator.eop.editor.document.Attributes;
import com.dallator.eop.editor.document.CellMerge;
import com.dallator.eop.editor.document.CharNode;
import com.dallator.eop.editor.document.CharacterStyle;
import com.dallator.eop.editor.document.Displayable;
import com.dallator.eop.editor.document.DocumentBuffer;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.DocumentNode;
import com.dallator.eop.editor.document.DocumentWordParser;
import com.dallator.eop.editor.document.ElementKind;
import com.dallator.eop.editor.document.HorizontalRule;
import com.dallator.eop.editor.document.HtmlDocumentModel;
import com.dallator.eop.editor.document.ImageElement;
import com.dallator.eop.editor.document.ImageNode;
import com.dallator.eop.editor.document.JwDocumentSelection;
import com.dallator.eop.editor.document.NodeProperties;
import com.dallator.eop.editor.document.NodeTypes;
import com.dallator.eop.editor.document.Segment;
import com.dallator.eop.editor.document.SpanOperations;
import com.dallator.eop.editor.document.TableModel;
import com.dallator.eop.editor.document.TextElement;
import com.dallator.eop.editor.document.TextNode;
import com.dallator.eop.editor.document.TextRun;
import com.dallator.eop.editor.document.style.DeclarationBlock;
import com.dallator.eop.editor.document.css.StyleSheet;
import com.dallator.eop.editor.document.html.BlockElement;
import com.dallator.eop.editor.document.html.HtmlDocument;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;
import com.dallator.eop.editor.html.CssStyleHandler;
import com.dallator.eop.editor.html.EntityConverter;
import com.dallator.eop.editor.html.HtmlFormatter;
import com.dallator.eop.editor.html.HtmlParser;
import com.dallator.eop.editor.html.TagClassifier;
import com.dallator.eop.editor.html.XmlValidator;
import com.dallator.eop.editor.resources.FontRegistry;
import com.dallator.eop.editor.resources.FontStyle;
import com.dallator.eop.editor.resources.ImageResource;
import com.dallator.eop.editor.resources.StyleFlags;
import com.dallator.eop.editor.if_.StyleRule;
import com.dallator.eop.editor.for_.CellOperation;
import com.dallator.eop.editor.for_.EditorConstants;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.ContentReader;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.SelectionReader;
import com.dallator.eop.editor.util.TextEscaper;
import com.dallator.eop.editor.util.WordBoundaries;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides a generic editing API on top of the editor's document model.
 */
public class DocumentEditor {

    /**
     * Editor host that supplies the view, caret and buffer. Several methods call host.getCaret()
     * or host.getBuffer() directly instead of using the cached fields below, so both routes are
     * expected to reach the same objects. release() sets this field to null.
     */
    EditorOptions host;
    /**
     * View taken from host.getComponent() that receives every repaint. copyToClipboard casts it to
     * EditorPanel, and deleteInternal casts host.getComponent() the same way, so those paths
     * require that type.
     */
    EditorView view;
    /**
     * Caret captured at construction. getCursorModel() casts it to CursorModel, so the calls in
     * setChanged and copyToClipboard require the host's caret to implement that type as well.
     */
    Caret caret;
    /**
     * Buffer captured at construction. Several methods cast it to HtmlDocumentModel to reach
     * rootElement, wrapOffset, topNode, dirty, getListDepth and canEditBoundary, so those paths
     * require the buffer to be that class.
     */
    DocumentBuffer document;
    /**
     * Style sheet location last passed to setLocation. loadLocation and setStyleSheet hand a
     * location to the host without updating this field, so getLocation can report an older value.
     */
    private String location = new String();

    /** Defines the unit for setting the margin values */
    public String unit = "pt";
    /** Indicates, if this editor has been modified */
    public boolean modified = false;

    /**
     * Creates a new DocumentEditor from an EditorOptions object
     */
    public DocumentEditor(EditorOptions editor) {
        // The four references are read once here and this class never refreshes them. release()
        // later clears host, view and document but keeps the caret.
        host = editor;
        view = host.getComponent();
        caret = host.getCaret();
        document = host.getBuffer();
    }

    /**
     * Apply the specified MouseInputHandler
     */
    public void applyElement(MouseInputHandler mouse) {
        host.setMouseHandler(mouse);
    }

    /**
     * Apply the block formatting for a given heading style
     */
    public void applyStyle(int start, int length, EditorConstants.HeadingStyle heading) {
        // Maps the heading enum to the byte code that setBlockStyle receives. HEADING_1 through
        // HEADING_6 become 0 to 5, NONE becomes 6, PREFORMATTED 7 and DIV 8, and any other
        // constant falls through to 15. For example, HEADING_3 yields 2. The enum is compared with
        // equals, so a null heading throws before the buffer is touched.
        int style;
        if (heading.equals(EditorConstants.HeadingStyle.HEADING_1)) {
            style = 0;
        } else if (heading.equals(EditorConstants.HeadingStyle.HEADING_2)) {
            style = 1;
        } else if (heading.equals(EditorConstants.HeadingStyle.HEADING_3)) {
            style = 2;
        } else if (heading.equals(EditorConstants.HeadingStyle.HEADING_4)) {
            style = 3;
        } else if (heading.equals(EditorConstants.HeadingStyle.HEADING_5)) {
            style = 4;
        } else if (heading.equals(EditorConstants.HeadingStyle.HEADING_6)) {
            style = 5;
        } else if (heading.equals(EditorConstants.HeadingStyle.NONE)) {
            style = 6;
        } else if (heading.equals(EditorConstants.HeadingStyle.PREFORMATTED)) {
            style = 7;
        } else if (heading.equals(EditorConstants.HeadingStyle.DIV)) {
            style = 8;
        } else {
            style = 15;
        }
        // The buffer returns the changed region. The sequence that follows recurs throughout this
        // class: a first repaint of the segment with the first flag set, the caret blink switched
        // on when the view has a viewport, a second repaint with the last two flags set, and then
        // dropping the selection. Only applyStyle, insertTagged and applyAttribute finish with
        // validateView.
        Segment segment = document.setBlockStyle(start, length, (byte) style);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
        view.validateView();
    }

    /**
     * Apply the formatting for a list, given by the ListStyleType
     */
    public void insertTagged(int start, int length, EditorConstants.BlockType list_type, EditorConstants.ListStyleType type) {
        // ListStyleType.DEFAULT is sent as null, so applyListFormat gets no explicit type string.
        // Every other constant is sent as its getValue() text, together with the block type of the
        // list.
        String type_str = null;
        if (!type.equals(EditorConstants.ListStyleType.DEFAULT)) {
            type_str = type.getValue();
        }

        Segment segment = document.applyListFormat(start, length, list_type, type_str);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
        view.validateView();
    }

    /**
     * Format the selection according to the specified alignment
     */
    public void applyAttribute(int start, int length, EditorConstants.Alignment type) {
        // The alignment enum goes to the buffer unchanged. Repainting, blink, deselection and the
        // closing validateView follow the same order as in applyStyle.
        Segment segment = document.setAlignment(start, length, type);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
        view.validateView();
    }

    /**
     * Switches the XML text editing mode on or off and repaints the whole document.
     */
    public void toggleMode(boolean flag) {
        // The mode flag is switched on the command handler before the repaint, and the whole
        // document is repainted afterwards.
        host.getCommandHandler().setXmlMode(flag);
        // The segment is built by hand because the mode switch itself yields no segment. It starts
        // at the document's start offset and carries the node properties of everything between the
        // start and end offsets.
        Segment segment = new Segment(document.getStartOffset(), document.getEndOffset(), document.getNodeProperties(document.getStartOffset(), document.getEndOffset()), Segment.NODE_GROUP);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
    }

    /**
     * Validates an XML name
     */
    public Boolean validateName(String name) {
        // Asks the host's current buffer rather than the cached field.
        return host.getBuffer().isValidName(name);
    }

    /**
     * Apply style data to a text selection
     */
    public void insertRange(String tag, String name, ElementStyle resourceManager) {
        // The ElementStyle is wrapped into a CharacterStyle, the form the buffer's command methods
        // accept.
        CharacterStyle characterStyle = new CharacterStyle(resourceManager);
        // applyCommand may return null, and then the repaint and deselection are skipped. The
        // rootElement assignment after the if still runs. It reads the parent of the character at
        // the caret's selection start, casts it to HtmlElement and stores a clone, so the buffer
        // must be an HtmlDocumentModel.
        Segment segment = document.applyCommand(tag, name, characterStyle);
        if (segment != null) {
            view.repaintSegment(segment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            view.repaintSegment(segment, false, true, true);
            caret.deselect();
        }
        // the root element is replaced by a clone of the caret's parent element
        ((HtmlDocumentModel) document).rootElement = (HtmlElement) ((HtmlElement) document.charAt(host.getCaret().getSelectionStart()).getParent()).clone();
    }

    /**
     * Insert style data in an existing selection
     */
    public void insertRangeFlag(String tag, boolean isOn, ElementStyle resourceManager) {
        // Same flow as insertRange, except that applyCommandFlag switches the tag on or off. A
        // null segment again skips only the repaint, not the rootElement replacement that follows.
        CharacterStyle characterStyle = new CharacterStyle(resourceManager);
        Segment segment = document.applyCommandFlag(tag, isOn, characterStyle);
        if (segment != null) {
            view.repaintSegment(segment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            view.repaintSegment(segment, false, true, true);
            caret.deselect();
        }
        // the root element is replaced by a clone of the caret's parent element
        ((HtmlDocumentModel) document).rootElement = (HtmlElement) ((HtmlElement) document.charAt(host.getCaret().getSelectionStart()).getParent()).clone();
    }

    /**
     * Format the currently selected text range
     */
    public void insertRangeWith(String tag, String value, ElementStyle resourceManager, Object property) {
        // Same flow as insertRange, with an extra property object passed through to
        // applyCommandWith unchanged.
        CharacterStyle characterStyle = new CharacterStyle(resourceManager);
        Segment segment = document.applyCommandWith(tag, value, characterStyle, property);
        if (segment != null) {
            view.repaintSegment(segment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            view.repaintSegment(segment, false, true, true);
            caret.deselect();
        }
        // the root element is replaced by a clone of the caret's parent element
        ((HtmlDocumentModel) document).rootElement = (HtmlElement) ((HtmlElement) document.charAt(host.getCaret().getSelectionStart()).getParent()).clone();
    }

    /**
     * Increases the indentation of a text range
     */
    public void removeRanges(int start, int length) {
        // increaseIndent returns one segment per affected region, and each gets its own first-pass
        // repaint. The array must not be null, because its length is read directly. The second
        // pass is given null instead of a segment, and no validateView follows.
        Segment[] segments = document.increaseIndent(start, length);
        for (int i = 0; i < segments.length; i++) {
            view.repaintSegment(segments[i], true, false, false);
        }

        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(null, false, true, true);
        caret.deselect();
    }

    /**
     * Decreases the indentation of a text range
     */
    public void clearRanges(int start, int length) {
        // Mirror of removeRanges using decreaseIndent. An empty array leaves only the final
        // null-segment repaint and the deselection.
        Segment[] segments = document.decreaseIndent(start, length);
        for (int i = 0; i < segments.length; i++) {
            view.repaintSegment(segments[i], true, false, false);
        }
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(null, false, true, true);
        caret.deselect();
    }

    // returns the start (x) and length (y) of the element around the position, y is -1 for self closing elements
    private Point computeLineBounds(int position) {
        // Both x and y start at position. The method returns at once with y = -1 when the
        // character's parent element is self-closing. Otherwise x walks left until a character
        // whose parent fails node.isDescendantOrSelf(startNode) appears, then steps back one. Runs
        // of characters that share the previously seen parent are skipped without the test. When
        // the walk reaches offset 0 without leaving the element, x stays at 0.
        Point bounds = new Point(position, position);
        Node startNode;
        Node prev_node = startNode = document.charAt(bounds.x).getParent();
        if (((HtmlElement) prev_node).isSelfClosing()) {
            bounds.y = -1;
            return bounds;
        }
        while (0 < bounds.x) {
            Node node = document.charAt(--bounds.x).getParent();
            if (node == prev_node) {
                continue;
            }
            if (!node.isDescendantOrSelf(startNode)) {
                bounds.x++;
                break;
            }
            prev_node = node;
        }
        // A Displayable belonging to startNode itself at the left edge is excluded, so x moves
        // past it.
        TextNode text = document.charAt(bounds.x);
        if (text instanceof Displayable && text.getParent() == startNode) {
            bounds.x++;
        }
        prev_node = startNode;
        // Mirrors the left walk. y stops at the last index before the first character outside
        // startNode, or at the last element index.
        while (document.getElementCount() - 1 > bounds.y) {
            Node node = document.charAt(++bounds.y).getParent();
            if (node == prev_node) {
                continue;
            }
            if (!node.isDescendantOrSelf(startNode)) {
                bounds.y--;
                break;
            }
            prev_node = node;
        }
        text = document.charAt(bounds.y);
        // A Displayable belonging to startNode at the right edge is likewise excluded from the
        // range.
        if (text instanceof Displayable && text.getParent() == startNode) {
            bounds.y--;
        }
        text = document.charAt(bounds.y);
        // When the last character is neither a newline nor a TextElement, y moves one further. A
        // newline owned by a block startNode is dropped instead, provided the next character's
        // parent is not a descendant of that block.
        if ('\n' != text.getChar()) {
            if (!(text instanceof TextElement)) {
                bounds.y++;
            }
        } else if (text.getParent() == startNode && !document.charAt(bounds.y + 1).getParent().isDescendantOf(text.getParent()) && ((HtmlElement) text.getParent()).isBlock()) {
            bounds.y--;
        }
        // y turns from an end index into a length. Example: markers of the element at 4 and 12
        // with text between them give x = 5 and y = 11. If character 11 is neither a newline nor a
        // TextElement, y becomes 12 and the returned length is 12 - 5 = 7.
        bounds.y -= bounds.x;
        return bounds;
    }

    /**
     * Returns the HTML source of the current selection with the host's largeFont flag set during the export.
     */
    public String insertTextRaw(String tab) {
        // host.largeFont is true only while serializeSelection runs and is set back to false
        // afterwards.
        host.largeFont = true;
        String result = serializeSelection(tab);
        host.largeFont = false;
        return result;
    }

    /**
     * Returns the HTML source of the currently selected text range
     */
    public String serializeSelection(String tab) {
        // The bounds come from the element around the caret anchor. During the export,
        // host.viewMode points at the anchor character's parent, the node computeLineBounds
        // started from, and it is reset to null afterwards. For a self-closing element, the length
        // passed on is -1.
        Point bounds = new Point(computeLineBounds(caret.getAnchor()));
        host.viewMode = document.charAt(caret.getAnchor()).getParent();
        String serilizedSelection = document.exportHtml(null, false, true, bounds, false, false, null, null, tab);
        host.viewMode = null;
        return serilizedSelection;
    }

    /**
     * Wraps the given text in the tags enclosing the caret
     * @return The HTML source of the selection, or null if the range cannot be edited
     */
    public String wrapSelection(String selectedText) {
        // Null text is treated as empty, so the result still contains the enclosing tags.
        if (null == selectedText) {
            selectedText = "";
        }

        int anchor = caret.getAnchor();
        Point bounds = new Point(computeLineBounds(anchor));
        // A self-closing element cannot be wrapped, so the method returns null without moving the
        // caret.
        if (bounds.y == -1) {
            return null;
        }

        // For an uneditable element range, the anchor is set back to its old value, the caret is
        // repainted and null is returned.
        if (!computeSelectionFlag(bounds.x, bounds.y)) {
            caret.setAnchor(anchor);
            view.repaintSegment(null, false, true, true);
            return null;
        }
        // From here on, the anchor sits at the start of the element range.
        caret.setAnchor(bounds.x);

        // firstBlock is the body element when the range begins at offset 0, and otherwise the
        // parent of the character just before the range. lastBlock is the parent of the character
        // at the range end.
        HtmlElement firstBlock = (HtmlElement) document.getDocumentTree().getBodyElement();
        HtmlElement lastBlock = (HtmlElement) document.charAt(bounds.x + bounds.y).getParent();

        if (bounds.x > 0) {
            firstBlock = (HtmlElement) document.charAt(bounds.x - 1).getParent();
        }

        StringBuffer openTagsSB = new StringBuffer();
        StringBuffer closeTagsSB = new StringBuffer();

        Vector tags = new Vector();
        HtmlElement element = (HtmlElement) document.charAt(anchor).getParent();
        // Climbs from the anchor's parent and collects wrappers innermost first. The climb stops
        // at a BlockElement that is an ancestor-or-self of either boundary node, or at any element
        // that is an ancestor-or-self of both. The element it stops at is not collected.
        while (!(element instanceof BlockElement && (firstBlock.isDescendantOrSelf(element) || lastBlock.isDescendantOrSelf(element)))) {
            if (firstBlock.isDescendantOrSelf(element) && lastBlock.isDescendantOrSelf(element)) {
                break;
            }

            tags.addElement(element);
            element = (HtmlElement) element.getParent();
        }

        // Opening tags are written outermost first and closing tags innermost first, so nesting
        // stays balanced. Example: anchor text in b inside i inside a paragraph collects b then i
        // and yields <i ...><b ...>text</b></i>. A space always follows the tag name, even when
        // the attribute string is empty.
        for (int i = tags.size() - 1; i >= 0; --i) {
            String attrString = ((HtmlElement) tags.elementAt(i)).getAttributes().toString();
            openTagsSB.append("<" + ((HtmlElement) tags.elementAt(i)).getTagName() + " " + attrString + ">");
        }

        for (int i = 0; i < tags.size(); ++i) {
            closeTagsSB.append("</" + ((HtmlElement) tags.elementAt(i)).getTagName() + ">");
        }

        return openTagsSB.toString() + selectedText + closeTagsSB.toString();
    }

    /**
     * Replace the selected element with new HTML source
     */
    public void replaceSelection(String selectedText) throws Exception {
        // Replaces the element around the caret anchor with the given HTML, or deletes that
        // element when the text is empty.
        int anchor = caret.getAnchor();
        Point bounds = new Point(computeLineBounds(anchor));
        // For any non-zero length, the caret line is set to the element's start offset and the
        // column to its end offset.
        if (0 != bounds.y) {
            caret.setLine(bounds.x);
            caret.setColumn(bounds.x + bounds.y);
        }

        if (selectedText.length() != 0) {
            try {
                // The HTML goes in through insertLinkAt with the buffer's base URL, which
                // validates it and records undo.
                insertLinkAt(bounds.x, bounds.y, document.getBaseUrl(), selectedText);
            } catch (Exception ex) {
                // On failure, the caret goes back to the old anchor and the blink is reset when
                // the caret is active. The exception is then printed and rethrown to the caller.
                caret.setOffsetExtend(anchor, true);
                Viewport viewport = null;
                if (view.isCaretActive()) {
                    viewport = view.getViewport();
                }
                if (viewport != null) {
                    viewport.reset();
                }
                ex.printStackTrace();
                throw ex;
            }
        } else {
            // Empty text deletes the element range through deleteTextAt, which records an undo
            // operation.
            deleteTextAt(bounds.x, bounds.y);
        }
    }

    /**
     * Moves the cursor to the end or the start of the document
     */
    public void setChanged(boolean changed) {
        // true moves the cursor to getDocumentLength() - 1 and false moves it to 0. With an end
        // offset of 120, the cursor goes to 119. A full layout and cursor activation follow.
        getCursorModel().moveTo(changed ? (getDocumentLength() - 1) : 0, false);
        host.getComponent().layoutSegment(null, false);
        getCursorModel().setActive(true);
    }

    /**
     * Insert and format a given element at the selected position
     */
    public void insertElement(int start, int length, Hashtable table) {
        // The buffer builds the element from the table. The segment must not be null, because its
        // length places the caret at start plus that length, for example 10 + 3 = 13.
        Segment segment = document.insertElement(start, length, table);

        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        caret.setOffsetExtend(start + segment.getLength(), true);
        view.repaintSegment(segment, false, true, true);
        if (viewport != null) {
            viewport.reset();
        }
    }

    /**
     * Insert and format a sequence of elements
     */
    public void insertElements(int start, int length, Hashtable elements) {
        // Undo recording is off for the whole multi-element insert and is switched back on at the
        // end.
        host.setUndoEnabled(false);

        Segment[] segments = document.insertElements(start, length, elements);

        if (segments != null) {
            // The caret and the final repaint use the last segment. A null result only repaints
            // the caret.
            view.repaintSegment(segments[0], true, false, false);
            // Segment 1 gets a first-pass repaint only when the buffer returned exactly two
            // segments; any further segments get none.
            if (segments.length == 2) {
                view.repaintSegment(segments[1], true, false, false);
            }
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            caret.setOffsetExtend(start + segments[segments.length - 1].getLength(), true);
            view.repaintSegment(segments[segments.length - 1], false, true, true);
            if (viewport != null) {
                viewport.reset();
            }
        } else {
            view.repaintSegment(null, false, true, true);
        }

        host.setUndoEnabled(true);
    }

    /**
     * Inserts a text string at the specified position
     */
    public void insertText(int position, String text) {
        // Resolves the position through the buffer before inserting.
        insertText(position, text, true);
    }

    /**
     * Inserts a text string at the correct position.
     * @param position - the position in document coordinates
     * @param text - the text to be inserted
     * @param gotoFirst - set to true, if the position has to be resolved first
     */
    public void insertText(int position, String text, boolean gotoFirst) {
        // Null or empty text is ignored, with no repaint. Neither overload pushes an undo
        // operation.
        if (text == null || text.equals("")) {
            return;
        }
        // With gotoFirst, the buffer resolves the position. If the result lies outside
        // [startOffset, endOffset) or its parent is a self-closing BlockElement, the method beeps
        // and aborts.
        if (gotoFirst) {
            int index = document.resolvePosition(position);
            Node node = document.charAt(index).getParent();
            if (index < document.getStartOffset() || index >= document.getEndOffset() || node instanceof BlockElement && ((HtmlElement) node).isSelfClosing()) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            position = index;
        }
        Segment segment = document.insertText(position, text);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        // The caret advances from its current anchor, not from position, and only when the buffer
        // returned a segment. Inserting "abc" with the anchor at 20 leaves it at 23.
        if (segment != null) {
            caret.setOffsetExtend(caret.getAnchor() + text.length(), true);
        }
        view.repaintSegment(segment, false, true, true);
        if (viewport != null) {
            viewport.reset();
        }
    }

    /**
     * Inserts a HTML fragment at the given position
     */
    public void insertHtmlFragment(int position, String text, String selLine, String prevLine) {
        // A null fragment leaves the document and the undo history unchanged.
        if (text != null) {
            // The operation is pushed before insertFragment changes the buffer and is completed
            // with setValue(null) right after, the same order the other recorded edits use. Its
            // length is the fragment's string length.
            DocumentContext op = SpanOperations.createOperation(2, 2, host, position, text.length(), text);
            host.getPaginator().push(op);
            Segment segment = document.insertFragment(text, selLine, prevLine, position);
            op.setValue(null);
            view.repaintSegment(segment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            // The caret lands at position plus the string length of the HTML text that was passed
            // in.
            caret.setOffsetExtend(position + text.length(), true);
            view.repaintSegment(segment, false, true, true);
            if (viewport != null) {
                viewport.reset();
            }
        }
    }

    /**
     * Delete the specified text range
     */
    public int deleteTextAt(int start, int length) {
        // pop is true, so an undo operation is recorded. overwriteText and overwriteChars call
        // deleteInternal with false after pushing their own operation.
        return deleteInternal(start, length, true);
    }

    /**
     * Returns the start offset after deletion, shifted back when the segment data holds an
     * Integer. The guards return start unchanged when a selected range is not editable or
     * computeSelectionFlag refuses the range.
     */
    private int deleteInternal(int start, int length, boolean pop) {
        if (host.getCaret().hasSelection() && !document.isRangeEditable(start, start + length)) {
            return start;
        }
        if (!computeSelectionFlag(start, length)) {
            return start;
        }
        SpanOperations.GotoOp op = null;
        // pop decides whether this call records its own undo operation. Callers that already
        // pushed one pass false so that a single undo covers their whole edit.
        if (pop) {
            op = (SpanOperations.GotoOp) SpanOperations.createOperation(4, 2, host, start, length, null);
            host.getPaginator().push(op);
        }
        Segment segment = document.deleteRange(start, length, false);
        int functionBase = 0;
        Object base_obj;
        // The buffer may report in the segment data how far the start moved. With start 30 and
        // data 2, both the caret and the return value become 28.
        if (null != segment && null != (base_obj = segment.getData()) && base_obj instanceof Integer) {
            functionBase = ((Integer) base_obj).intValue();
        }
        if (host.getCaret().hasSelection()) {
            host.getCaret().setPosition(start - functionBase);
        }
        if (null != op) {
            op.setValue(null);
        }
        host.getComponent().repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(segment, false, true, true);
        // When the deletion touched several property nodes, the first node is repainted once more
        // on its own, from its start to its end.
        if (segment != null && segment.getProperties().length > 1) {
            NodeProperties[] segmentProperties = new NodeProperties[]{segment.getProperties()[0]};
            Segment lineSegment = new Segment(segmentProperties[0].getStart(), segmentProperties[0].getEnd() - segmentProperties[0].getStart(), segmentProperties, Segment.NODE_GROUP);
            host.getComponent().repaintSegment(lineSegment, true, false, false);
            host.getComponent().repaintSegment(lineSegment, false, true, true);
        }
        // The deletion ends by dropping the selection and returning focus to host.getComponent(),
        // which must be an EditorPanel.
        host.getCaret().deselect();
        ((EditorPanel) host.getComponent()).requestFocus();
        return start - functionBase;
    }

    /**
     * Performs an overwrite operation on a block of text.
     */
    public void overwriteText(int position, int length, String text) {
        // A positive length records the replaced range. Otherwise the operation covers the
        // inserted text, so text must be non-null in that case, because its length is read before
        // any check.
        DocumentContext op;
        if (length > 0) {
            op = SpanOperations.createOperation(3, 1, host, position, length, text);
        } else {
            op = SpanOperations.createOperation(2, 2, host, position, text.length(), text);
        }
        host.getPaginator().push(op);
        // The deletion records nothing itself. Its return value, possibly shifted back by the
        // buffer, becomes the insertion point.
        int start = deleteInternal(position, length, false);
        // With null or empty text, the method ends after the deletion, without calling setValue on
        // the pushed operation and without further repaint.
        if (text != null && !text.equals("")) {
            Segment segment = document.insertTextAt(start, text, null, false);
            if (null != op) {
                op.setValue(null);
            }

            view.repaintSegment(segment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            // As in insertText, the caret advances from its anchor by the text length only when a
            // segment came back.
            if (segment != null) {
                caret.setOffsetExtend(caret.getAnchor() + text.length(), true);
            }

            view.repaintSegment(segment, false, true, true);
            if (viewport != null) {
                viewport.reset();
            }
        }
    }

    /**
     * Overwrites characters starting at the given position with the given string
     */
    public void overwriteChars(int char_position, int char_length, String character) {
        // One undo operation covers the whole overwrite. The replacements, inserts and trailing
        // delete below record nothing of their own.
        host.getPaginator().push(SpanOperations.createOperation(3, 0, host, char_position, char_length, character));

        Segment segment = null;
        // Replaces min(character.length(), char_length) characters in place. Example: overwriting
        // 3 characters at p with "hello" replaces p to p+2 with h, e, l. It then inserts l and o
        // at p+3 and p+4, using the properties found at each of those offsets.
        int length = (character.length() > char_length) ? char_length : character.length();
        for (int index = 0; index < length; ++index) {
            segment = document.replaceChar(char_position + index, character.charAt(index), false);
            view.repaintSegment(segment, true, false, false);
        }
        if (character.length() > char_length) {
            for (int index = char_length; index < character.length(); ++index) {
                NodeProperties props = document.getPropertiesAt(char_position + index);
                segment = document.insertChar(char_position + index, character.charAt(index), props);
                view.repaintSegment(segment, true, false, false);
            }
        } else if (character.length() < char_length) {
            // A shorter string removes the leftover characters. "hi" over 5 characters deletes 3
            // starting at p+2, and char_position takes the delete's returned start, which is p+2
            // minus any shift.
            char_position = deleteInternal(char_position + character.length(), char_length - character.length(), false);
        }

        if (host.getCaret().hasSelection()) {
            host.getCaret().setPosition(char_position);
        }
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        // The final repaint uses the last segment produced. With an empty string and zero length,
        // no segment exists and null is passed. The anchor ends at char_position, not after the
        // new text.
        view.repaintSegment(segment, false, true, true);
        host.getCaret().setAnchor(char_position);
        if (viewport != null) {
            viewport.reset();
        }
        host.getCaret().deselect();
    }

    /**
     * Insert a new element tag at the given position
     */
    public void insertElementTag(int position, int length, String style, String tag, String attributes) {
        // The style string is the data stored with the undo operation. The caret is placed at
        // position both before and after the repaint.
        host.getPaginator().push(SpanOperations.createOperation(3, 0, host, position, length, style));
        Segment segment = document.insertTag(position, length, style, tag, attributes);
        if (host.getCaret().hasSelection()) {
            host.getCaret().setPosition(position);
        }
        host.getComponent().repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(segment, false, true, true);
        host.getCaret().setAnchor(position);
        if (viewport != null) {
            viewport.reset();
        }
        host.getCaret().deselect();
    }

    /**
     * Update the link at the given position
     */
    public void updateTag(int position, Hashtable hashtable) {
        // When updateLink returns null, only the caret is repainted, and only if the character at
        // position has no href. That character must be an AnchorNode for the cast.
        Segment segment = document.updateLink(position, hashtable);
        if (segment != null) {
            view.repaintSegment(segment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            view.repaintSegment(segment, false, true, true);
            caret.deselect();
        } else if (((AnchorNode) document.charAt(position)).getHref() == null) {
            host.getComponent().repaintSegment(null, false, true, true);
        }
    }

    /**
     * Update the image at the given position
     */
    public void updateImage(int position, Hashtable hashtable) {
        // A null result from updateImage means no repaint and no caret change.
        Segment segment = document.updateImage(position, hashtable);
        if (segment != null) {
            view.repaintSegment(segment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            view.repaintSegment(segment, false, true, true);
            caret.deselect();
        }
    }

    /**
     * Runs at most one undo step. Recording is disabled while the operation replays, so the replay
     * itself is not pushed as a new entry.
     */
    private void undoStep(boolean updatePanel) {
        Caret caret = host.getCaret();
        if (host.getPaginator().canUndo()) {
            host.setUndoEnabled(false);
            // An active selection is collapsed to its start before the replay.
            if (caret.hasSelection()) {
                caret.select(caret.getSelectionStart(), caret.getSelectionEnd(), false);
                caret.setPosition(caret.getSelectionStart());
            }
            DocumentContext op = host.getPaginator().popUndo();
            // undo() returns the affected segment or null, and the two branches below place the
            // caret differently.
            Segment segment = op.undo();
            if (segment != null) {
                host.getComponent().repaintSegment(segment, true, false, false);
                // The caret goes to the operation's position, or one position further for a GotoOp
                // in mode 1.
                if (op instanceof SpanOperations.GotoOp && op.getMode() == 1) {
                    caret.setAnchor(op.getPosition() + 1);
                } else {
                    caret.setAnchor(op.getPosition());
                }
                Viewport viewport = view.getViewport();
                if (viewport != null) {
                    viewport.setBlink(true);
                }
                // updatePanel is passed as the last repaint flag, so the intermediate steps of
                // undoSteps pass false.
                host.getComponent().repaintSegment(segment, false, true, updatePanel);
                if (viewport != null) {
                    viewport.reset();
                }
                caret.deselect();
            } else {
                // Without a segment, the caret goes to the operation's end, clamped to the last
                // element. With position 50, length 10 and 55 elements, 60 is clamped to 54, and a
                // GotoOp in mode 1 gets 53.
                int end = op.getPosition() + op.getLength();
                int pos = ((end < document.getElementCount()) ? end : document.getElementCount() - 1);
                if (op instanceof SpanOperations.GotoOp && op.getMode() == 1) {
                    caret.setAnchor(pos - 1);
                } else {
                    caret.setAnchor(pos);
                }
                Viewport viewport = view.getViewport();
                if (viewport != null) {
                    viewport.setBlink(true);
                }
                host.getComponent().repaintSegment(segment, false, true, updatePanel);
                if (viewport != null) {
                    viewport.reset();
                }
                caret.deselect();
                host.getComponent().repaintSegment(null, false, true, true);
            }
            host.setUndoEnabled(true);
        }
    }

    /**
     * Get back to the last state.
     * @param steps - the number of undo actions to be carried out
     */
    public void undoSteps(int steps) {
        // Only the last step passes true. For 3 steps, two run with false and then one with true.
        // Any count other than 1, including 0 or a negative count, still performs that final step.
        if (steps == 1) {
            undoStep(true);
        } else {
            for (int index = 0; index < steps - 1; ++index) {
                undoStep(false);
            }
            undoStep(true);
        }
    }

    /**
     * Counterpart of undoStep that works on the redo side of the paginator, with the same
     * selection collapse and the same recording switch.
     */
    private void redoStep(boolean updatePanel) {
        Caret caret = host.getCaret();
        if (host.getPaginator().canRedo()) {
            host.setUndoEnabled(false);
            if (caret.hasSelection()) {
                caret.select(caret.getSelectionStart(), caret.getSelectionEnd(), false);
                caret.setPosition(caret.getSelectionStart());
            }
            DocumentContext op = host.getPaginator().popRedo();
            Segment segment = op.redo();
            if (segment != null) {
                // The first repaint here sets the first two flags.
                host.getComponent().repaintSegment(segment, true, true, false);
                // For operations other than GotoOp, TryOp and TableOp, the caret is offset from
                // the operation's position. The offset is the TextRun offset stored as the
                // operation's data. DeleteOp, RunOp and non-TextRun data use 0.
                if (!(op instanceof SpanOperations.GotoOp) && !(op instanceof SpanOperations.TryOp) && !(op instanceof SpanOperations.TableOp)) {
                    int delta = 0;
                    if (!(op instanceof SpanOperations.DeleteOp) && !(op instanceof SpanOperations.RunOp) && op.getData() instanceof TextRun) {
                        delta = ((TextRun) op.getData()).getOffset();
                    }
                    // Make sure delta won't lead outside allowed data
                    int offset = (op.getPosition() + delta) < document.getElementCount() ? delta : document.getElementCount() - op.getPosition() - 1;
                    // The clamp keeps the anchor inside the document. With 40 elements, position
                    // 35 and delta 8, the sum 43 is out of range, so the offset becomes 40 - 35 -
                    // 1 = 4 and the anchor 39.
                    caret.setAnchor(op.getPosition() + offset);
                } else {
                    caret.setAnchor(op.getPosition());
                }
                caret.deselect();
                // Without updatePanel, the blink and the second repaint are skipped for
                // intermediate steps.
                if (updatePanel) {
                    Viewport viewport = view.getViewport();
                    if (viewport != null) {
                        viewport.setBlink(true);
                    }
                    view.repaintSegment(segment, false, true, true);
                    if (viewport != null) {
                        viewport.reset();
                    }
                }
            } else {
                // Without a segment, only the caret is repainted, and it moves to the clamped end
                // of the operation as in undoStep.
                host.getComponent().repaintSegment(null, false, true, true);
                int end = op.getPosition() + op.getLength();
                int pos = ((end < document.getElementCount()) ? end : document.getElementCount() - 1);
                if (op instanceof SpanOperations.GotoOp && op.getMode() == 1) {
                    caret.setAnchor(pos - 1);
                } else {
                    caret.setAnchor(pos);
                }
                caret.deselect();
                if (updatePanel) {
                    Viewport viewport = view.getViewport();
                    if (viewport != null) {
                        // This branch suspends the viewport instead of switching the blink on.
                        viewport.suspend();
                    }
                    view.repaintSegment(segment, false, true, true);
                    if (viewport != null) {
                        viewport.reset();
                    }
                }
            }
            host.setUndoEnabled(true);
        }
    }

    /**
     * Redo a sequence of steps
     * @param steps - the number of steps to be performed
     */
    public void redoSteps(int steps) {
        // Uses the same stepping as undoSteps, so only the last redo repaints the panel.
        if (steps == 1) {
            redoStep(true);
        } else {
            for (int index = 0; index < steps - 1; ++index) {
                redoStep(false);
            }
            redoStep(true);
        }
    }

    /**
     * Insert a new String object into the document
     */
    public void insertStringAt(int position, int literal, String typeContext) {
        // literal and typeContext are passed to insertString unchanged, and no undo operation is
        // recorded.
        Segment segment = document.insertString(position, literal, typeContext);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
    }

    /**
     * Removes a cell in the current table
     */
    public void removeCell(int start, int length) {
        // The removal is recorded before any change. An uneditable selection returns without a
        // record.
        if (host.getCaret().hasSelection() && !document.isRangeEditable(start, start + length)) {
            return;
        }
        Segment segment = null;
        DocumentContext op = SpanOperations.createOperation(13, 1, host, start, length, null);
        host.getPaginator().push(op);
        // A selection is removed first and laid out. The Integer in its segment data shifts start
        // back and is also stored on the undo operation, so non-null data must be an Integer.
        if (host.getCaret().hasSelection()) {
            segment = document.removeSelection(start, length);
            caret.setPosition(start);
            view.repaintSegment(segment, true, false, false);
            view.layoutSegment(segment, false);
        }
        if (segment != null && segment.getData() != null) {
            start -= ((Integer) segment.getData()).intValue();
            op.setValue(segment.getData());
        }
        // The cell at the adjusted start is then removed. A layout pass replaces the second
        // repaint used elsewhere.
        Segment cellSegment = document.removeCell(start);
        view.repaintSegment(cellSegment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.layoutSegment(cellSegment, false);
        if (viewport != null) {
            viewport.reset();
        }
    }

    /**
     * Insert an image into the current text selection
     */
    public void insertImage(int start, int length, String textRun, int width, int height, String number, int border, Hashtable hashtable) {
        // Only a selected, uneditable range aborts here. No computeSelectionFlag check is made.
        if (host.getCaret().hasSelection() && !document.isRangeEditable(start, start + length)) {
            return;
        }
        DocumentContext op = SpanOperations.createOperation(9, 1, host, start, length, null);
        host.getPaginator().push(op);
        // The selection is removed and the caret placed at start. start itself is not adjusted by
        // the removal's segment data in this method.
        if (host.getCaret().hasSelection()) {
            Segment selection = document.removeSelection(start, length);
            caret.setPosition(start);
            view.repaintSegment(selection, true, false, false);
        }
        // An align entry is used only when it is present and non-empty. Otherwise null is passed.
        String align = hashtable != null && hashtable.get("align") != null && !hashtable.get("align").equals("")
                ? (String) hashtable.get("align") : null;
        host.setUndoEnabled(false);
        // textRun and number fill the argument slots that resizeImage fills with the src and alt
        // values. The returned segment must not be null. Its data holds the new ImageNode, whose
        // index becomes the undo operation's value.
        Segment segment = document.insertImage(start, textRun, width, height, number, border, align);
        ImageNode handleArray = null;
        if (segment.getData() != null) {
            handleArray = (ImageNode) segment.getData();
            op.setValue(new Integer(document.indexOf(handleArray)));
        }
        if (handleArray != null && hashtable != null) {
            Enumeration attrNames = hashtable.keys();
            while (attrNames.hasMoreElements()) {
                String key = (String) attrNames.nextElement();
                // Twelve keys are excluded. src, width, height, border and align already went into
                // insertImage, and frame, applet, bean, langbase, windowsetting, application and
                // edit are never written. Every other entry becomes an attribute of the new node.
                if (!key.equals("frame") && !key.equals("applet") && !key.equals("bean") && !key.equals("langbase") && !key.equals("windowsetting") && !key.equals("application") && !key.equals("edit") && !key.equals("src") && !key.equals("width") && !key.equals("height") && !key.equals("border") && !key.equals("align")) {
                    handleArray.setAttribute(key, (String) hashtable.get(key));
                }
            }
        }
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = null;
        if (view.isCaretActive()) {
            viewport = view.getViewport();
        }
        if (viewport != null) {
            viewport.setBlink(true);
        }
        // The image occupies one position, so the caret goes to start + 1.
        caret.setOffsetExtend(start + 1, true);
        view.layoutSegment(segment, false);
        if (viewport != null) {
            viewport.reset();
        }
        host.setUndoEnabled(true);
    }

    /**
     * Resizes the specified image object
     */
    public void resizeImage(int position, Hashtable hashtable) {
        // A null table changes nothing and records no undo operation.
        if (hashtable == null) {
            return;
        }
        int prefWidth = 0;
        int prefHeight = 0;
        ImageNode imageNode = (ImageNode) document.charAt(position);
        Image image = imageNode.getImage();
        // The effective size is the declared width and height, or the loaded image's own size
        // where a declared value is not positive. The requested values are compared with it below.
        int width = imageNode.getDefinedWidth();
        int height = imageNode.getDefinedHeight();
        if (width <= 0) {
            width = image.getWidth(null);
        }
        if (height <= 0) {
            height = image.getHeight(null);
        }

        // Copies the current attributes into editTable, which is stored with the undo operation
        // pushed before any change.
        Enumeration enum_cache = imageNode.getAttributeNames();
        Hashtable editTable = new Hashtable();

        while (enum_cache.hasMoreElements()) {
            String key = (String) enum_cache.nextElement();
            editTable.put(key, imageNode.getAttribute(key));
        }

        host.getPaginator().push(SpanOperations.createOperation(9, 2, host, position, 0, editTable));
        try {
            String value = (String) hashtable.get("width");
            // Missing or empty width and height become -1, and text that is not a number leads to
            // the NumberFormatException handler.
            int newWidth = (value != null && value.length() != 0) ? Integer.parseInt(value) : -1;
            value = (String) hashtable.get("height");
            int newHeight = (value != null && value.length() != 0) ? Integer.parseInt(value) : -1;
            // A requested size equal to the current effective one falls back to the element's own
            // width or height attribute, or to -1 when that attribute is missing. Example: a
            // 200-pixel image without a width attribute and a request of 200 keeps newWidth at -1,
            // the same as a missing value.
            if (newWidth == width) {
                value = imageNode.getAttribute("width");
                newWidth = -1;
                if (value != null && value.length() != 0) {
                    newWidth = Integer.parseInt(value);
                }
            }
            if (newHeight == height) {
                value = imageNode.getAttribute("height");
                newHeight = -1;
                if (value != null && value.length() != 0) {
                    newHeight = Integer.parseInt(value);
                }
            }
            value = (String) hashtable.get("border");
            // A missing border becomes -1, and an empty align becomes null.
            int border = (value != null && value.length() != 0) ? Integer.parseInt(value) : -1;
            String align = (String) hashtable.get("align");
            if (align != null && align.equals("")) {
                align = null;
            }
            // src and alt are both required. If either is missing, a NullPointerException is
            // created and printed but not thrown. Undo is re-enabled and the method returns with
            // the image untouched, while the undo operation pushed above stays on the paginator.
            if (hashtable.get("src") == null || hashtable.get("alt") == null) {
                new NullPointerException("Custom dialog required attribute is not set").printStackTrace();
                host.setUndoEnabled(true);
                return;
            }
            // The image is replaced rather than edited: its single position is removed and a new
            // image is inserted at the same offset.
            Segment segment = document.removeSelection(position, 1);
            view.repaintSegment(segment, true, false, false);
            host.setUndoEnabled(false);
            segment = document.insertImage(position, (String) hashtable.get("src"), newWidth, newHeight, (String) hashtable.get("alt"), border, align);
            // Extra attributes are copied only if an image actually ended up at position. A class
            // or style entry makes the parent element recompute its style from the document's
            // style sheet and defaults.
            if (document.getBlockType(position) == ElementKind.IMAGE) {
                imageNode = (ImageNode) document.charAt(position);
                Enumeration enum1 = hashtable.keys();
                while (enum1.hasMoreElements()) {
                    String key = (String) enum1.nextElement();
                    if (!key.equals("frame") && !key.equals("applet") && !key.equals("bean") && !key.equals("langbase") && !key.equals("windowsetting") && !key.equals("application") && !key.equals("edit") && !key.equals("src") && !key.equals("width") && !key.equals("height") && !key.equals("border") && !key.equals("align")) {
                        imageNode.setAttribute(key, (String) hashtable.get(key));
                        if (key.equals("class") || key.equals("style")) {
                            ((HtmlElement) imageNode.getParent()).updateStyle(
                                    document.getDocumentTree().getStyles(),
                                    document.getDocumentTree().getDefaults(), host);
                        }
                    }
                }
            }
            view.repaintSegment(segment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            view.repaintSegment(segment, false, true, true);
            caret.deselect();
        } catch (NumberFormatException e) {
        }
        // Recording is switched on again both after success and after a malformed number, which
        // silently skips the rest of the try block.
        host.setUndoEnabled(true);
    }

    /**
     * Replaces the image at the given position, keeping an existing link around it.
     */
    public void insertImageNode(int position, Hashtable hashtable) {
        // Requires an ImageElement at position and a non-null table. The link data around the old
        // image is read before the image is removed, so a link can be rebuilt around the new one.
        int prefWidth = 0;
        int prefHeight = 0;
        ImageElement sfImg = (ImageElement) document.charAt(position);
        Image image = sfImg.getImage();
        int width = sfImg.getDefinedWidth();
        int height = sfImg.getDefinedHeight();
        if (width <= 0) {
            width = image.getWidth(null);
        }
        if (height <= 0) {
            height = image.getHeight(null);
        }

        try {
            String value = (String) hashtable.get("width");
            int newWidth = (value != null && value.length() != 0) ? Integer.parseInt(value) : -1;
            value = (String) hashtable.get("height");
            int newHeight = (value != null && value.length() != 0) ? Integer.parseInt(value) : -1;
            // Here an unchanged size falls back to the declared width or height rather than to an
            // attribute string.
            if (newWidth == width) {
                newWidth = sfImg.getDefinedWidth();
            }
            if (newHeight == height) {
                newHeight = sfImg.getDefinedHeight();
            }
            value = (String) hashtable.get("border");
            // A missing border becomes 0 here, while resizeImage uses -1.
            int border = (value != null && value.length() != 0) ? Integer.parseInt(value) : 0;
            // The neighbouring anchors, name, href, target and link attributes are read now,
            // because the image is removed next.
            AnchorNode anchor = sfImg.getPrevious();
            AnchorNode anchor_end = sfImg.getNext();
            String name = sfImg.getName();
            String href = sfImg.getHref();
            String target = sfImg.getTarget();
            Attributes attributes = sfImg.getLinkAttributes();

            Segment segment = document.removeSelection(position, 1);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            view.repaintSegment(segment, true, true, false);
            host.setUndoEnabled(false);
            segment = document.insertImageElement(position, (String) hashtable.get("src"), newWidth, newHeight, (String) hashtable.get("alt"), border);
            view.repaintSegment(segment, true, false, false);
            if (document.getBlockType(position) == ElementKind.IMAGE) {
                ImageNode imageNode = (ImageNode) document.charAt(position);
                Enumeration enumeration = hashtable.keys();
                while (enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    // This list has ten keys. border and align are not excluded, so they are also
                    // copied as attributes of the new node.
                    if (!key.equals("frame") && !key.equals("applet") && !key.equals("bean") && !key.equals("langbase") && !key.equals("windowsetting") && !key.equals("application") && !key.equals("edit") && !key.equals("src") && !key.equals("width") && !key.equals("height")) {
                        imageNode.setAttribute(key, (String) hashtable.get(key));
                        if (key.equals("class") || key.equals("style")) {
                            ((HtmlElement) imageNode.getParent()).updateStyle(
                                    document.getDocumentTree().getStyles(),
                                    document.getDocumentTree().getDefaults(), host);
                        }
                    }
                }
            }
            // A link is rebuilt when the old image had a non-empty href or name. wrapInLink
            // receives the saved href and target, and the saved link attributes are restored if
            // the new element holds different ones. The previous and next anchors are then
            // relinked to the new element in both directions.
            if (href != null && href.length() != 0 || name != null && name.length() != 0) {
                view.repaintSegment(segment, false, true, false);
                segment = document.wrapInLink(position, 1, href, target);
                ImageElement link = (ImageElement) document.charAt(position);
                if (link.getLinkAttributes() != attributes) {
                    link.setLinkAttributes(attributes);
                }
                link.setPrevious(anchor);
                if (anchor != null) {
                    anchor.setNext((AnchorNode) link);
                }
                link.setNext(anchor_end);
                if (anchor_end != null) {
                    anchor_end.setPrevious(link);
                }
                view.repaintSegment(segment, true, false, false);
            }
            view.repaintSegment(segment, false, true, true);
            caret.deselect();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        host.setUndoEnabled(true);
    }

    /**
     * Loads a HTML document from the given source
     */
    public void loadDocument(String htmlCode, String urlString) throws Exception {
        // Loads with repaints and the final deselection enabled.
        loadDocument(htmlCode, urlString, false);
    }

    /**
     * Loads a HTML document with a given document string and target
     */
    public void loadDocument(String htmlCode, String urlString, boolean getAllOptions) throws Exception {
        // setLoading(true) is not reversed in this method. loadLocation clears the flag in its
        // finally block. Painting is disabled and the viewport suspended for the duration.
        view.setLoading(true);
        view.setPaintingEnabled(false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.suspend();
        }
        Segment segment;
        try {
            // The old document is unloaded with the same getAllOptions flag before the new HTML is
            // parsed.
            unloadDocument(getAllOptions);

            host.setUndoEnabled(false);

            segment = document.loadDocument(htmlCode, urlString);
        } catch (Exception ex) {
            // On a failed unload or load, painting and undo come back on, and a new Exception
            // carrying only the original message is thrown. The original type and stack trace
            // therefore do not reach the caller.
            view.setPaintingEnabled(true);
            host.setUndoEnabled(true);
            System.gc();
            throw new Exception(ex.getMessage());
        }
        try {
            // getAllOptions suppresses both repaints and the deselection. The background is taken
            // from the new document either way.
            if (!getAllOptions) {
                view.repaintSegment(segment, true, false, false);
            }
            if (viewport != null) {
                viewport.setBlink(true);
            }
            view.setBackground(document.getBackground());
            if (!getAllOptions) {
                view.repaintSegment(segment, false, true, true);
            }
            // Deselection runs when the current thread's name contains AWT-Event, or when os.name
            // lacks Mac. It never runs when getAllOptions is set.
            if ((Thread.currentThread().getName().indexOf("AWT-Event") != -1 || System.getProperty("os.name").indexOf("Mac") == -1) && !getAllOptions) {
                caret.deselect();
            }

        } catch (Exception ex) {
            // Failures in this second phase are only printed, and painting and undo are restored
            // below in both cases.
            ex.printStackTrace();
        }
        view.setPaintingEnabled(true);
        host.setUndoEnabled(true);
        System.gc();
    }

    /**
     * Inserts HTML source into the given range
     */
    public void insertLinkAt(int start, int length, String urlString, String htmlCode) throws Exception {
        // Passes a null TryOp, so insertLinkInternal creates its own undo record when needed.
        insertLinkInternal(start, length, urlString, htmlCode, (SpanOperations.TryOp) null);
    }

    private void insertLinkInternal(int start,
                                    int length,
                                    String urlString,
                                    String htmlCode,
                                    SpanOperations.TryOp op) throws Exception {
        // The guards run in order. A selected range that cannot take an insert or is not editable
        // returns without change. So does a refused computeSelectionFlag check, which also
        // repaints the caret, and a buffer that disallows editing.
        if (host.getCaret().hasSelection() && (!document.canInsert(start, length) || !document.isRangeEditable(start, start + length))) {
            return;
        }
        if (!computeSelectionFlag(start, length)) {
            view.repaintSegment(null, false, true, true);
            return;
        }
        if (!document.isEditingAllowed()) {
            return;
        }
        // An empty range resolves the insertion point as insertText does and beeps when that point
        // falls outside the document or into a self-closing block. A non-empty range beeps when
        // both ends sit exactly at property starts and the end element is a self-closing block.
        if (0 == length) {
            int pos = document.resolvePosition(start);
            Node caretNode = document.charAt(pos).getParent();
            if (pos < document.getStartOffset() || pos >= document.getEndOffset() || caretNode instanceof BlockElement && ((HtmlElement) caretNode).isSelfClosing()) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            start = pos;
        } else {
            Node caretNode = document.getPropertiesAt(start + length).getElement();
            if (document.getPropertiesAt(start).getStart() == start && document.getPropertiesAt(start + length).getStart() == start + length && caretNode instanceof BlockElement && ((HtmlElement) caretNode).isSelfClosing()) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
        }
        // A null URL or null HTML returns silently once those checks have passed.
        if (urlString == null || htmlCode == null) {
            return;
        }

        try {
            // Validation errors propagate to the caller before anything changes.
            XmlValidator.validate(htmlCode, host.getResources(), host.getIgnoredTags(), host);
        } catch (Exception ex) {
            throw ex;
        }

        Segment seg = null;
        // With a selection, an operation is created with the same arguments overwriteText uses for
        // a replaced range. It is pushed only after insertion, together with the result length. A
        // TryOp supplied by the caller is used instead when given.
        boolean doUndo = caret.hasSelection();
        SpanOperations.TryOp op2 = null;
        if (doUndo && op == null) {
            op2 = (SpanOperations.TryOp) SpanOperations.createOperation(3, 1, host, start, length, null);
        }
        if (op != null) {
            op2 = op;
        }
        // The selection is removed first and start is shifted back by the Integer in the segment
        // data. Inside a non-self-closing block, start is resolved again and the result is kept
        // only if it stays within the document.
        if (caret.hasSelection()) {
            seg = document.removeSelection(start, length);
            int functionBase = 0;
            Object base_obj;
            if (null != seg && null != (base_obj = seg.getData()) && base_obj instanceof Integer) {
                functionBase = ((Integer) base_obj).intValue();
            }
            start -= functionBase;
            caret.setPosition(start);
            view.repaintSegment(seg, true, false, false);
            Node node = document.getPropertiesAt(start).getElement();
            if (node instanceof BlockElement) {
                BlockElement blElmt = (BlockElement) node;
                if (blElmt.isBlock() && !blElmt.isSelfClosing()) {
                    int pos = document.resolvePosition(start);
                    if (pos >= document.getStartOffset() && pos < document.getEndOffset()) {
                        start = pos;
                    }
                }
            }
        }

        try {
            DocumentContext pasteOp = null;
            // Without a selection or a caller operation, a paste operation with length -1 is
            // prepared. It is pushed only after insertHtml has returned a segment.
            if (!doUndo && op == null) {
                pasteOp = SpanOperations.createOperation(2, 2, host, start, -1, htmlCode);
            }
            // Redo history is cleared and recording disabled before the buffer changes.
            host.getPaginator().clearRedo();
            host.setUndoEnabled(false);
            seg = document.insertHtml(urlString, htmlCode, start);
            if (null != op2) {
                op2.setValue(null);
            } else if (null != seg && !doUndo && null != pasteOp) {
                host.getPaginator().push(pasteOp);
                pasteOp.setValue(null);
            }
            // seg must be non-null here. Its length becomes the operation's result length and also
            // places the caret at start + length.
            if (doUndo || op != null) {
                op2.setResultLength(new Integer(seg.getLength()));
                host.getPaginator().push(op2);
            }
            view.repaintSegment(seg, true, false, false);
            Viewport viewport = null;
            if (view.isCaretActive()) {
                viewport = view.getViewport();
            }
            if (viewport != null) {
                viewport.setBlink(true);
            }
            caret.setAnchor(start + seg.getLength());
            caret.deselect();
            view.repaintSegment(seg, false, true, true);
            if (viewport != null) {
                viewport.reset();
            }
        } catch (Exception ex) {
            // Insertion errors are printed, not rethrown. A segment that exists from before the
            // failure is still repainted.
            ex.printStackTrace();
            if (seg != null) {
                view.repaintSegment(seg, true, false, false);
            }
        }
        host.setUndoEnabled(true);
        System.gc();
    }

    /**
     * Wraps the HTML source with html, head and body tags unless it already has an html element
     * @return A String containing the input HTML source and surrounding tags
     */
    public String wrapHtml(String text) {
        // The text is returned unchanged only when it contains "<html" and a parse finds the html
        // end tag; parse errors count as not found. Example: "<p>x</p>" becomes the skeleton with
        // an empty title and "<p>x</p>" just before "</body>". The search is case-sensitive, so an
        // uppercase "<HTML" alone leads to wrapping.
        String text1 = "<html>\n    <head>\n        <title></title>\n    </head>\n    <body>\n";
        String txt2 = "</body>\n</html>";
        boolean hasHtmlTags = false;
        if (-1 != text.indexOf("<html")) {
            HtmlParser parser = new HtmlParser(host,
                    "http://",
                    text,
                    document,
                    document.getDocumentTree(), 0);
            try {
                // The parser works on this document's tree and is closed even when the search
                // throws.
                hasHtmlTags = parser.isFinished() && parser.findEndTag("html");
            } catch (Exception e) {
            }
            parser.close();
        }
        if (!hasHtmlTags) {
            return new StringBuffer().append(text1).append(text).append(txt2).toString();
        }

        return text;
    }

    /**
     * Wrap a HTML string in head tags unless it already has a head element
     * @return The wrapped String
     */
    public String wrapHead(String text) {
        // Text without a complete head element is placed inside a new head, so "x" becomes
        // "<html><head>x</head><body></body></html>". Text containing "<head" whose parse finds
        // the head end tag is returned unchanged.
        if (-1 != text.indexOf("<head")) {
            HtmlParser parser = new HtmlParser(host,
                    "http://", text,
                    document,
                    document.getDocumentTree(), 0);
            boolean hasHeadTags = false;
            try {
                hasHeadTags = parser.isFinished() && parser.findEndTag("head");
            } catch (Exception e) {
            }
            parser.close();
            if (hasHeadTags) {
                return text;
            }
        }
        return new StringBuffer().append("<html><head>").append(text).append("</head><body></body></html>").toString();
    }

    /**
     * Insert clipboard contents into the specified selection
     */
    public void pasteFromClipboard(int start, int length) throws Exception {
        // Uses the same editability guards as insertLinkInternal, and repaints the caret when
        // computeSelectionFlag refuses.
        if (host.getCaret().hasSelection() && !document.isRangeEditable(start, start + length)) {
            return;
        }
        if (!computeSelectionFlag(start, length)) {
            view.repaintSegment(null, false, true, true);
            return;
        }
        // When the static flavor is still null, a JwDocumentSelection is constructed and discarded
        // before the clipboard is read.
        if (JwDocumentSelection.flavor == null) {
            new JwDocumentSelection(null, null, null, null);
        }
        // Only String and JwDocumentSelection contents are handled. Anything else leaves the
        // document unchanged.
        Object clipData = host.getClipboard().getContents(host.isHtmlFlavor());
        if (clipData instanceof String) {
            // A null escaping result skips the paste entirely.
            String text = TextEscaper.escape((String) clipData);
            if (text != null) {
                try {
                    DataFlavor df = new DataFlavor("text/html; class=java.lang.String; charset=Unicode", "text/html");
                    Clipboard clip = host.getClipboard().getSystemClipboard();
                    // Text from outside the editor is pasted as plain text through overwriteText
                    // when the system clipboard is missing or does not offer text/html. Otherwise
                    // it goes in as HTML, first wrapped in a full document skeleton when the
                    // clipboard is internal or the host does not use the HTML flavor.
                    if (!host.getClipboard().isInternal() && (clip == null || !clip.getContents(host.getClipboard()).isDataFlavorSupported(df))) {
                        overwriteText(start, length, text);
                    } else {
                        if (host.getClipboard().isInternal() || !host.isHtmlFlavor()) {
                            text = wrapHtml(text);
                        }
                        insertLinkAt(start, length, document.getBaseUrl(), text);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Painting is switched back on if the view reports a pending repaint.
                if (view.needsRepaint()) {
                    view.setPaintingEnabled(true);
                }
            }
        } else if (clipData instanceof JwDocumentSelection) {
            // Document selections are inserted from their HTML content through insertLinkAt, with
            // the buffer's base URL.
            JwDocumentSelection document_sel = (JwDocumentSelection) clipData;
            try {
                wrapHtml(document_sel.getHTMLContent());
                insertLinkAt(start, length, document.getBaseUrl(), document_sel.getHTMLContent());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies the range to the clipboard and deletes it
     */
    public void copySelection(int start, int length) {
        // Copies the range, then attempts the deletion through deleteTextAt, which records an undo
        // operation and repeats the editability checks itself.
        if (JwDocumentSelection.flavor == null) {
            new JwDocumentSelection(null, null, null, null);
        }
        copyToClipboard(start, length);
        deleteTextAt(start, length);
    }

    /**
     * Copy the current selection to the clipboard
     */
    public void copyToClipboard(int start, int length) {
        // Copies only when there is a selection. The clipboard data comes from the cursor model's
        // start and end, while start and length serve only the editability check. Errors are
        // printed, and focus returns to the view, which must be an EditorPanel.
        if (host.getCaret().hasSelection()) {
            if (!document.isRangeEditable(start, start + length)) {
                Toolkit.getDefaultToolkit().beep();
            } else {
                try {
                    JwDocumentSelection selection = host.getBuffer().createSelection(getCursorModel().getStart(), getCursorModel().getEnd());
                    host.getClipboard().setContents(selection, host.isHtmlFlavor());
                } catch (NullPointerException ex1) {
                    ex1.printStackTrace();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        ((EditorPanel) view).requestFocus();
    }

    /**
     * Removes the specified section
     */
    public void clearRange(int tag, int length) {
        // Removes the range and repaints it without recording an undo operation.
        Segment segment = document.removeRange(tag, length);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
    }

    /**
     * Wraps a range with the given tag and attributes
     * @param tagName the tag to insert
     * @param empty "true", if the tag is an empty element
     * @param attributes the attribute text of the opening tag
     */
    public void insertLinkAt(int start, int length, String tagName, String empty, String attributes) {
        // Wraps the range in a new element, or inserts an empty element at start. Null, empty and
        // structural tag names end in the beep at the bottom.
        if (tagName != null && 0 != tagName.length() && !HtmlDocument.isStructuralTag(tagName)) {
            ImageResource item = (ImageResource) host.getTagDefinitions().get(tagName);
            // Each later source overrides the earlier one: first the empty argument "true", then
            // the tag definition's isEmptyElement, then TagClassifier for tags it defines. For
            // example, empty "true" combined with a definition that says not empty gives false.
            boolean isaBlockElement = false;
            if (empty != null && empty.equalsIgnoreCase("true")) {
                isaBlockElement = true;
            }
            if (null != item) {
                isaBlockElement = item.isEmptyElement();
            }
            if (TagClassifier.isDefined(tagName)) {
                isaBlockElement = TagClassifier.isEmpty(tagName);
            }

            // An empty element has no content to wrap, so the range collapses to an insertion
            // point at start and the caret is repainted there.
            if (isaBlockElement) {
                length = 0;
                caret.setPosition(start);
                view.repaintSegment(null, false, true, true);
            }

            if (!computeSelectionFlag(start, length)) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            // A defined, non-block, non-empty tag needs content, so a zero-length range beeps.
            if (!isaBlockElement && 0 == length && TagClassifier.isDefined(tagName)
                    && !BlockElement.isBlockTag(tagName, null)) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }

            // A restricted tag definition cannot be inserted where the properties at start match
            // "list".
            if (NodeTypes.matches(document.getPropertiesAt(start), "list") && null != item && item.isRestricted()) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }

            // a selection over several nodes is only allowed for restricted items within one table row
            if (document.getNodeProperties(start, length + 1).length > 1) {
                if (null == item || !item.isRestricted()) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
                if (document.isInTable(start)) {
                    TableModel tbm = document.getTableAt(start);
                    NodeProperties[] prop_tmp = document.getNodeProperties(start, length);
                    for (int i = 0; i < prop_tmp.length - 1; i++) {
                        if (tbm.getRowAt(prop_tmp[i].getStart()) != tbm.getRowAt(prop_tmp[i + 1].getStart())) {
                            Toolkit.getDefaultToolkit().beep();
                            return;
                        }
                    }
                }
            }

            // prevSp is the parent of the first character. When that character is an opening
            // Displayable, the parent's parent is used instead.
            TextNode begS = document.charAt(start);
            Node prevSp = begS.getParent();
            if (begS instanceof Displayable && ((Displayable) begS).isOpening()) {
                prevSp = prevSp.getParent();
            }
            Node nextSp = prevSp;
            // For a non-empty range, nextSp is the parent of the last character, raised one level
            // when that character is a Displayable that is closing or not opening. An empty range
            // uses prevSp for both ends.
            if (0 < length) {
                TextNode endS = document.charAt(start + length - 1);
                nextSp = endS.getParent();
                if (endS instanceof Displayable && (!((Displayable) endS).isOpening() || ((Displayable) endS).isClosing())) {
                    nextSp = nextSp.getParent();
                }
            }

            // the fork node is the common ancestor, no block may lie between it and the range borders
            Node forkNode;
            // Block tags take the nearest block ancestor of prevSp as the fork node. Inline tags
            // take the common ancestor of both ends.
            if (BlockElement.isBlockTag(tagName, host.getIgnoredTags())) {
                forkNode = document.getDocumentTree().findBlockAncestor(prevSp);
            } else {
                forkNode = prevSp.commonAncestor(nextSp);
            }
            // exbl becomes true when nextSp lies outside the fork node, or when any element
            // strictly between either end and the fork is a block. The insert then beeps.
            boolean exbl = !nextSp.isDescendantOrSelf(forkNode);
            if (!exbl && prevSp != forkNode) {
                for (Node rangeNode = prevSp; rangeNode != forkNode; rangeNode = rangeNode.getParent()) {
                    if (((HtmlElement) rangeNode).isBlock()) {
                        exbl = true;
                        break;
                    }
                }
            }
            if (!exbl && nextSp != forkNode) {
                for (Node rangeNode = nextSp; rangeNode != forkNode; rangeNode = rangeNode.getParent()) {
                    if (((HtmlElement) rangeNode).isBlock()) {
                        exbl = true;
                        break;
                    }
                }
            }
            if (exbl) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }

            int st = start;
            int end = st + length;

            // Inline tags cannot start inside a self-closing element. They are also refused next
            // to a protected CharNode: the character at end when it is an opening, non-closing
            // marker, or otherwise the character before st when it is not opening.
            if (!BlockElement.isBlockTag(tagName, host.getIgnoredTags())) {
                if (((HtmlElement) document.getPropertiesAt(st).getElement()).isSelfClosing()) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
                Displayable prbl = null;

                TextNode np = document.charAt(end);
                if (np instanceof Displayable) {
                    prbl = (Displayable) np;
                    if (!prbl.isOpening() || prbl.isClosing()) {
                        prbl = null;
                    }
                } else if (st > 0) {
                    TextNode prch = document.charAt(st - 1);
                    if (prch instanceof Displayable) {
                        prbl = (Displayable) prch;
                        if (prbl.isOpening()) {
                            prbl = null;
                        }
                    }
                }

                if (prbl != null && prbl instanceof CharNode && ((CharNode) prbl).isProtected()) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
            }

            // restricted items must not be placed inside block elements
            if (item != null && item.isRestricted()) {
                // Both ends are checked separately by walking up to the body element, so both must
                // lie inside the body.
                for (Node pcE = document.charAt(st).getParent(); pcE != document.getDocumentTree().getBodyElement(); pcE = pcE.getParent()) {
                    if (pcE instanceof BlockElement && ((BlockElement) pcE).isBlock()) {
                        Toolkit.getDefaultToolkit().beep();
                        return;
                    }
                }
                for (Node pcE = document.charAt(end).getParent(); pcE != document.getDocumentTree().getBodyElement(); pcE = pcE.getParent()) {
                    if (pcE instanceof BlockElement && ((BlockElement) pcE).isBlock()) {
                        Toolkit.getDefaultToolkit().beep();
                        return;
                    }
                }
                if (6 != document.getPropertiesAt(st).getType() && st != end && 6 == document.getPropertiesAt(end).getType()) {
                }
            }

            // A leading newline that is not the first character of its property node is left out.
            // Example: a selection from 20 to 30 whose offset 20 holds such a newline gives st =
            // 21. The correction below then shrinks length from 10 to 9 and reselects 21 to 30.
            if (st < end && document.getEndOffset() - 1 > st && document.getCharAt(st) == '\n' && document.getPropertiesAt(st).getStart() != st) {
                st++;
            }

            // correct the selection length
            if (length != end - st) {
                length = end - st;
                caret.select(st, end, true);
            }

            // Example: tag span with attributes class="x" gives <span class="x"> and </span>. An
            // empty element gives the open tag followed by " />" and no closing tag.
            String opentag = new StringBuffer().append("<").append(tagName).toString();
            if (attributes != null && attributes.length() != 0) {
                opentag = new StringBuffer().append(opentag).append(" ").append(attributes).toString();
            }
            String closetag = new StringBuffer().append("</").append(tagName).append(">").toString();
            String newText;
            if (isaBlockElement) {
                closetag = "";
                newText = new StringBuffer().append(opentag).append(" />").toString();
            } else {
                newText = new StringBuffer().append(opentag).append(">").toString();
            }

            // textPreOffset is added to the length given to the TextRun and the undo operation. It
            // is 1 for an empty element, 2 for a tag TagClassifier does not define, and 0
            // otherwise. Block tags add 1 when st is not at its node's start, and 1 when end is
            // not at a start or the range is empty, except for hr. Example: an undefined block tag
            // with both ends mid-line gives 2 + 1 + 1 = 4.
            int textPreOffset = 0;
            if (isaBlockElement) {
                textPreOffset = 1;
            } else if (!TagClassifier.isDefined(tagName)) {
                textPreOffset = 2;
            }

            if (BlockElement.isBlockTag(tagName, host.getIgnoredTags())) {
                if (st != document.getPropertiesAt(st).getStart()) {
                    textPreOffset++;
                }
                if ((end != document.getPropertiesAt(end).getStart() || length == 0) && !tagName.equals("hr")) {
                    textPreOffset++;
                }
            }

            Point bounds = new Point(st, length);
            // exportHtml builds the HTML for the range with the new tags and may change bounds.
            // The end is compared with the new bounds before they are adopted.
            String html = document.exportHtml("", false, true, bounds, true, false, newText, closetag, null);
            boolean boundsEndMoved = end != bounds.x + bounds.y;
            // When the export moved the range, the caret reselects the new range and textPreOffset
            // grows by twice the model's wrapOffset, for example by 2 when wrapOffset is 1.
            if (length != bounds.y || st != bounds.x) {
                length = bounds.y;
                st = bounds.x;
                end = bounds.x + bounds.y;
                caret.select(st, end, true);
                textPreOffset += ((HtmlDocumentModel) document).wrapOffset << 1;
            }

            // a block tag inside the top node needs additional offsets at its borders
            if (!TagClassifier.isDefined(tagName) && !isaBlockElement
                    && BlockElement.isBlockTag(tagName, host.getIgnoredTags())
                    && (0 != length || !((HtmlElement) document.getPropertiesAt(st).getElement()).isSelfClosing())) {
                // Each end whose element lies below the model's topNode adds one more to
                // textPreOffset.
                Node topNode = ((HtmlDocumentModel) document).topNode;
                Node startNode = document.getPropertiesAt(st).getElement();
                Node endNode = document.getPropertiesAt(st == end ? st : end - 1).getElement();
                if (startNode.isDescendantOf(topNode)) {
                    textPreOffset++;
                }
                if (endNode.isDescendantOf(topNode)) {
                    textPreOffset++;
                }
            }

            TableModel table = document.findTable(st);
            boolean list = false;
            int hasListEnd = 0;
            if (table != null && (table.getStartOffset() < st || table.getEnd() > end)) {
                // the table reaches beyond the selected range
                list = true;
            } else {
                // Otherwise the model's list depth over the range is passed to the TextRun as
                // hasListEnd.
                hasListEnd = ((HtmlDocumentModel) document).getListDepth(st, length);
            }
            Vector insertTextSegments = new Vector();
            DocumentContext op2;
            // For a selected, editable range and a non-empty tag, the range is deleted first. Its
            // operation stores the run size: 1 when HtmlElement.isEmptyElement(tagName), else
            // length, plus textPreOffset. Otherwise the operation is built as in
            // insertHtmlFragment, storing the exported HTML with textPreOffset as its length.
            if (host.getCaret().hasSelection() && document.isRangeEditable(st, end) && !isaBlockElement) {
                insertTextSegments.addElement(new Integer(length + textPreOffset));
                insertTextSegments.addElement(new Integer(1));
                op2 = SpanOperations.createOperation(3, 0, host, st, length,
                        new Integer((HtmlElement.isEmptyElement(tagName) ? 1 : length) + textPreOffset));
                host.getPaginator().push(op2);
                Segment caretSeg = document.deleteRange(st, length, true);
                caret.setPosition(st);
                view.repaintSegment(caretSeg, true, false, false);
            } else {
                op2 = SpanOperations.createOperation(2, 2, host, st, textPreOffset, html);
                host.getPaginator().push(op2);
            }
            try {
                host.setUndoEnabled(false);

                // The TextRun flags capture the context before the insert. They record whether st
                // begins a property node, whether a block tag starts on a non-newline character
                // with unmoved bounds, whether st holds a HorizontalRule, and whether its element
                // is self-closing.
                boolean insertBeforeFlag = document.getPropertiesAt(st) != null && document.getPropertiesAt(st).getStart() == st;
                boolean new_flag = BlockElement.isBlockTag(tagName, host.getIgnoredTags()) && '\n' != document.getCharAt(st) && !boundsEndMoved;
                boolean runIsRuler = document.charAt(st) instanceof HorizontalRule;
                boolean isEmptyRun = ((HtmlElement) document.charAt(st).getParent()).isSelfClosing();

                // Size example: length 9 with textPreOffset 4 gives 13. An empty tag uses 1
                // instead of the length.
                TextRun textRun = new TextRun(html,
                        insertBeforeFlag,
                        new_flag,
                        list,
                        hasListEnd,
                        runIsRuler,
                        isEmptyRun,
                        (HtmlElement.isEmptyElement(tagName) ? 1 : length) + textPreOffset);

                // The run is attached to the operation before setValue completes it. A zero-length
                // result skips the repaint and caret placement.
                Segment segment = document.applyTextRun(st, textRun);
                if (null != op2) {
                    op2.setTextRun(textRun);
                    op2.setValue(null);
                }
                if (0 != segment.getLength()) {
                    view.repaintSegment(segment, true, false, false);
                    caret.setAnchor(segment.getStart() + segment.getLength());

                    Viewport viewport = view.getViewport();
                    if (viewport != null) {
                        viewport.setBlink(true);
                    }

                    view.repaintSegment(segment, false, true, true);

                    if (viewport != null) {
                        viewport.reset();
                    }
                }

                host.setUndoEnabled(true);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // Reached only for a null, empty or structural tag name.
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Insert a new table into the current selection
     */
    public void insertTable(int start,
                            int length,
                            Hashtable attrValue,
                            Hashtable attrName,
                            int cols, int rows) throws Exception {
        // As in the other range edits, the guards return silently. The operation is pushed before
        // the selection is removed.
        if (host.getCaret().hasSelection() && !document.isRangeEditable(start, start + length)) {
            return;
        }
        if (!computeSelectionFlag(start, length)) {
            return;
        }
        Segment segment = null;
        host.getPaginator().push(SpanOperations.createOperation(10, 1, host, start, length, null));

        if (caret.hasSelection()) {
            segment = document.removeSelection(start, length);
            caret.setPosition(start);
            view.repaintSegment(segment, true, true, false);
        }
        // The Integer data from the removal shifts start back. The caret is extended after the
        // insert only when no shift occurred.
        int functionBase = 0;
        if (segment != null && segment.getData() != null) {
            functionBase = ((Integer) segment.getData()).intValue();
            start = start - functionBase;
        }

        // cols and rows must both be non-zero. Otherwise the Exception below is thrown after the
        // selection has already been removed and the operation pushed. Negative counts pass this
        // check.
        if (cols != 0 && rows != 0) {
            Segment tableSegment = document.insertTable(start, length, attrValue, attrName, cols, rows);
            view.repaintSegment(tableSegment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            if (tableSegment != null && functionBase == 0) {
                caret.setOffsetExtend(host.getCaret().getAnchor() + tableSegment.getLength(), true);
            }
            view.repaintSegment(tableSegment, false, true, true);
            if (viewport != null) {
                viewport.reset();
            }
            return;
        }
        throw new Exception("Must be greater than 0 for Row count or Column count");
    }

    /**
     * Insert a new table row at the specified position
     */
    public void insertRow(int y, boolean wrap) throws Exception {
        Segment segment = document.insertRow(y, wrap);

        if (segment != null) {
            view.repaintSegment(segment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            // After a successful insert, the caret is placed at y itself.
            caret.setOffsetExtend(y, true);
            view.repaintSegment(segment, false, true, true);
            caret.deselect();
        }
    }

    /**
     * Insert a column into the table at the current position
     */
    public void insertColumn(int x, boolean wrap) throws Exception {
        Segment segment = document.insertColumn(x, wrap);
        // col is the index of the cell at x in the table found at x, read after the column was
        // inserted. findTable must return a table here. The caret then moves to that index used as
        // an offset.
        int col = document.findTable(x).getCellAt(x).getIndex();

        if (segment != null) {
            view.repaintSegment(segment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            caret.setOffsetExtend(col, true);
            view.repaintSegment(segment, false, true, true);
            caret.deselect();
        }
    }

    /**
     * Replaces the selection with a character or inserts the character
     */
    public void typeChar(int start, int length, char ch) {
        // Typing over a selection records an operation built like overwriteText's replace case,
        // with the typed character as data. Without a selection, the operation is built like its
        // insert case, with length 1.
        if (host.getCaret().hasSelection() && !document.isRangeEditable(start, start + length)) {
            return;
        }
        char[] charArray = {ch};
        DocumentContext op;
        if (caret.hasSelection()) {
            op = SpanOperations.createOperation(3, 1, host, start, length, new String(charArray));
        } else {
            op = SpanOperations.createOperation(2, 2, host, start, 1, new String(charArray));
        }
        host.getPaginator().push(op);
        // The removal may shift start back by the Integer in its data. With start 15 and data 1,
        // the character goes in at 14.
        if (caret.hasSelection()) {
            Segment selection = document.removeSelection(start, length);
            int undoBase = 0;
            Object base_obj;
            if (null != selection && null != (base_obj = selection.getData()) && base_obj instanceof Integer) {
                undoBase = ((Integer) base_obj).intValue();
            }
            start -= undoBase;
            caret.setPosition(start);
            view.repaintSegment(selection, true, false, false);
        }

        // The new character takes the properties found at the insertion point.
        Segment segment = document.insertChar(start, ch, document.getPropertiesAt(start));
        if (null != op) {
            op.setValue(null);
        }
        view.repaintSegment(segment, true, false, false);

        Viewport viewport = null;
        if (view.isCaretActive()) {
            viewport = view.getViewport();
        }
        if (viewport != null) {
            viewport.setBlink(true);
        }

        // The caret advances by one from its current anchor.
        caret.setOffsetExtend(host.getCaret().getAnchor() + 1, true);
        view.repaintSegment(segment, false, true, true);
        if (viewport != null) {
            viewport.reset();
        }
    }

    /**
     * Resets the document to an empty state
     */
    public void selectAll() {
        // Clears the document through unloadDocument(false), so repaints and deselection run.
        unloadDocument(false);
    }

    /**
     * Unload the document tree in the current canvas
     */
    public void unloadDocument(boolean getAllOptions) {
        // The style sheet is dropped. If the host has an external style sheet, it is read, parsed
        // with mode byte 2 and applied, and errors are only printed.
        host.setStyleSheet((StyleSheet) null);

        if (host.hasExternalStyleSheet()) {
            try {
                new CssStyleHandler(host, host.getStyleSheet()).parseDocument(ContentReader.read(host, host.getExternalStyleSheet()), (byte) 2);
                host.getBuffer().applyStyleSheet();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // After clearing, the buffer is reset and its default content is inserted at 0 with length
        // 1, then given a CharacterStyle over that first position. getAllOptions suppresses the
        // repaint of each step.
        document.clear();
        Segment segment = document.reset();
        if (caret.hasSelection()) {
            caret.setPosition(0);
        }
        if (!getAllOptions) {
            view.repaintSegment(segment, true, false, false);
        }
        Segment content = document.insertContent(document.getDefaultContent(), 0, 1);
        if (!getAllOptions) {
            view.repaintSegment(content, true, false, false);
        }
        Segment styled = document.applyCharacterStyle(0, 1, null,
                new CharacterStyle("valid", 1, true, true, true, Color.white));
        if (!getAllOptions) {
            view.repaintSegment(styled, true, false, false);
        }

        Viewport viewport = null;
        if (view.isCaretActive()) {
            viewport = view.getViewport();
        }
        if (viewport != null) {
            viewport.setBlink(true);
        }

        // The caret returns to 0. host.documentReset runs before the model's dirty flag is cleared
        // at the end.
        caret.setOffsetExtend(0, view.isCaretActive());
        if (!getAllOptions) {
            view.layoutSegment(styled, false);
        }

        host.documentReset();
        if (!getAllOptions) {
            caret.deselect();
        }

        System.gc();

        ((HtmlDocumentModel) document).dirty = false;
    }

    /**
     * Apply styles to a given set of selectors
     */
    public void applyStyles(Hashtable styles) {
        // This local Vector collects the selectors passed to updateStyles and shadows the modified
        // field.
        Vector modified = new Vector();

        StyleSheet sheet = host.getStyleSheet();
        Enumeration keys = styles.keys();
        while (keys.hasMoreElements()) {
            String selector = (String) keys.nextElement();
            // Each value is a Vector: element 0 is an Integer kind, 1 a StyleRule, 2 a Hashtable
            // of requested values, optional 3 a Hashtable of base values, and optional 4 a list of
            // property names to clear. Element 4 is read only when the Vector has exactly five
            // elements.
            Vector info = (Vector) styles.get(selector);
            Hashtable styleAttrs = (Hashtable) info.elementAt(2);
            Hashtable stubStyle;
            if (info.size() >= 4) {
                stubStyle = (Hashtable) info.elementAt(3);
            } else {
                stubStyle = new Hashtable();
            }
            // Kind 1 parses the rule into a new block and adds it, ignoring a failed add. It
            // clears the listed properties both on that block and on the block the sheet returns
            // for the selector.
            if (((Integer) info.elementAt(0)).intValue() == 1) {
                DeclarationBlock block = sheet.parseBlock(((StyleRule) info.elementAt(1)).toString());
                try {
                    sheet.add(block);
                } catch (Exception ex) {
                }
                if (info.size() == 5) {
                    Vector removalList = (Vector) info.elementAt(4);
                    if (removalList != null) {
                        for (int index = 0; index < removalList.size(); ++index) {
                            block.setProperty((String) removalList.elementAt(index), null);
                        }
                    }
                }
                DeclarationBlock startBlock = sheet.getBlock(selector);

                if (info.size() == 5) {
                    Vector removalList = (Vector) info.elementAt(4);
                    if (removalList != null) {
                        for (int index = 0; index < removalList.size(); ++index) {
                            startBlock.setProperty((String) removalList.elementAt(index), null);
                        }
                    }
                }

                // The base values are copied first. Then each of seven properties takes the
                // requested value when present, or otherwise the base value, which may be null.
                Enumeration attrNames = stubStyle.keys();
                while (attrNames.hasMoreElements()) {
                    String key = (String) attrNames.nextElement();
                    startBlock.setProperty(key, (String) stubStyle.get(key));
                }
                if (!modified.contains(selector)) {
                    modified.addElement(selector);
                }
                if (styleAttrs.get(StyleSheet.FONT_WEIGHT) != null) {
                    startBlock.setProperty(StyleSheet.FONT_WEIGHT, (String) styleAttrs.get(StyleSheet.FONT_WEIGHT));
                } else {
                    startBlock.setProperty(StyleSheet.FONT_WEIGHT, (String) stubStyle.get(StyleSheet.FONT_WEIGHT));
                }
                if (styleAttrs.get(StyleSheet.COLOR) != null) {
                    startBlock.setProperty(StyleSheet.COLOR, (String) styleAttrs.get(StyleSheet.COLOR));
                } else {
                    startBlock.setProperty(StyleSheet.COLOR, (String) stubStyle.get(StyleSheet.COLOR));
                }
                if (styleAttrs.get(StyleSheet.BACKGROUND_COLOR) != null) {
                    startBlock.setProperty(StyleSheet.BACKGROUND_COLOR, (String) styleAttrs.get(StyleSheet.BACKGROUND_COLOR));
                } else {
                    startBlock.setProperty(StyleSheet.BACKGROUND_COLOR, (String) stubStyle.get(StyleSheet.BACKGROUND_COLOR));
                }
                if (styleAttrs.get(StyleSheet.FONT_STYLE) != null) {
                    startBlock.setProperty(StyleSheet.FONT_STYLE, (String) styleAttrs.get(StyleSheet.FONT_STYLE));
                } else {
                    startBlock.setProperty(StyleSheet.FONT_STYLE, (String) stubStyle.get(StyleSheet.FONT_STYLE));
                }
                if (styleAttrs.get(StyleSheet.TEXT_DECORATION) != null) {
                    startBlock.setProperty(StyleSheet.TEXT_DECORATION, (String) styleAttrs.get(StyleSheet.TEXT_DECORATION));
                } else {
                    startBlock.setProperty(StyleSheet.TEXT_DECORATION, (String) stubStyle.get(StyleSheet.TEXT_DECORATION));
                }
                if (styleAttrs.get(StyleSheet.FONT_FAMILY) != null) {
                    startBlock.setProperty(StyleSheet.FONT_FAMILY, (String) styleAttrs.get(StyleSheet.FONT_FAMILY));
                } else {
                    startBlock.setProperty(StyleSheet.FONT_FAMILY, (String) stubStyle.get(StyleSheet.FONT_FAMILY));
                }
                if (styleAttrs.get(StyleSheet.FONT_SIZE) != null) {
                    // Font sizes get the unit appended, so "12" with unit pt becomes "12pt".
                    String unit2 = getUnit();
                    startBlock.setProperty(StyleSheet.FONT_SIZE, new StringBuffer().append((String) styleAttrs.get(StyleSheet.FONT_SIZE)).append(unit2).toString());
                } else {
                    startBlock.setProperty(StyleSheet.FONT_SIZE, (String) stubStyle.get(StyleSheet.FONT_SIZE));
                }
            }

            // Kind 4 edits the block already in the sheet for this selector without parsing the
            // rule, so getBlock must find it.
            if (((Integer) info.elementAt(0)).intValue() == 4) {
                DeclarationBlock block = sheet.getBlock(selector);
                if (info.size() == 5) {
                    Vector removalList = (Vector) info.elementAt(4);
                    if (removalList != null) {
                        for (int index = 0; index < removalList.size(); ++index) {
                            block.setProperty((String) removalList.elementAt(index), null);
                        }
                    }
                }
                Enumeration attrNames = stubStyle.keys();
                while (attrNames.hasMoreElements()) {
                    String key = (String) attrNames.nextElement();
                    block.setProperty(key, (String) stubStyle.get(key));
                }
                if (!modified.contains(selector)) {
                    modified.addElement(selector);
                }
                if (styleAttrs.get(StyleSheet.FONT_WEIGHT) != null) {
                    block.setProperty(StyleSheet.FONT_WEIGHT, (String) styleAttrs.get(StyleSheet.FONT_WEIGHT));
                } else {
                    block.setProperty(StyleSheet.FONT_WEIGHT, (String) stubStyle.get(StyleSheet.FONT_WEIGHT));
                }
                if (styleAttrs.get(StyleSheet.COLOR) != null) {
                    block.setProperty(StyleSheet.COLOR, (String) styleAttrs.get(StyleSheet.COLOR));
                } else {
                    block.setProperty(StyleSheet.COLOR, (String) stubStyle.get(StyleSheet.COLOR));
                }
                if (styleAttrs.get(StyleSheet.BACKGROUND_COLOR) != null) {
                    block.setProperty(StyleSheet.BACKGROUND_COLOR, (String) styleAttrs.get(StyleSheet.BACKGROUND_COLOR));
                } else {
                    block.setProperty(StyleSheet.BACKGROUND_COLOR, (String) stubStyle.get(StyleSheet.BACKGROUND_COLOR));
                }
                if (styleAttrs.get(StyleSheet.FONT_STYLE) != null) {
                    block.setProperty(StyleSheet.FONT_STYLE, (String) styleAttrs.get(StyleSheet.FONT_STYLE));
                } else {
                    block.setProperty(StyleSheet.FONT_STYLE, (String) stubStyle.get(StyleSheet.FONT_STYLE));
                }
                if (styleAttrs.get(StyleSheet.TEXT_DECORATION) != null) {
                    block.setProperty(StyleSheet.TEXT_DECORATION, (String) styleAttrs.get(StyleSheet.TEXT_DECORATION));
                } else {
                    block.setProperty(StyleSheet.TEXT_DECORATION, (String) stubStyle.get(StyleSheet.TEXT_DECORATION));
                }
                if (styleAttrs.get(StyleSheet.FONT_FAMILY) != null) {
                    block.setProperty(StyleSheet.FONT_FAMILY, (String) styleAttrs.get(StyleSheet.FONT_FAMILY));
                } else {
                    block.setProperty(StyleSheet.FONT_FAMILY, (String) stubStyle.get(StyleSheet.FONT_FAMILY));
                }
                if (styleAttrs.get(StyleSheet.FONT_SIZE) != null) {
                    String unit2 = getUnit();
                    block.setProperty(StyleSheet.FONT_SIZE, new StringBuffer().append((String) styleAttrs.get(StyleSheet.FONT_SIZE)).append(unit2).toString());
                } else {
                    block.setProperty(StyleSheet.FONT_SIZE, (String) stubStyle.get(StyleSheet.FONT_SIZE));
                }
            }

            // Kind 3 only parses and adds the rule. Here an exception from add is not caught.
            if (((Integer) info.elementAt(0)).intValue() == 3) {
                sheet.add(sheet.parseBlock(((StyleRule) info.elementAt(1)).toString()));
                if (!modified.contains(selector)) {
                    modified.addElement(selector);
                }
            }

            // Kind 2 parses and adds like kind 1, but clears the listed properties only on the
            // parsed block. It also marks the selector name of the found block as modified.
            if (((Integer) info.elementAt(0)).intValue() == 2) {
                DeclarationBlock block = sheet.parseBlock(((StyleRule) info.elementAt(1)).toString());
                try {
                    sheet.add(block);
                } catch (Exception ex) {
                }
                if (info.size() == 5) {
                    Vector removalList = (Vector) info.elementAt(4);
                    if (removalList != null) {
                        for (int index = 0; index < removalList.size(); ++index) {
                            block.setProperty((String) removalList.elementAt(index), null);
                        }
                    }
                }
                DeclarationBlock startBlock = sheet.getBlock(selector);
                if (!modified.contains(selector)) {
                    modified.addElement(selector);
                }
                if (!modified.contains(startBlock.getSelector().getName())) {
                    modified.addElement(startBlock.getSelector().getName());
                }

                Enumeration attrNames = stubStyle.keys();
                while (attrNames.hasMoreElements()) {
                    String key = (String) attrNames.nextElement();
                    startBlock.setProperty(key, (String) stubStyle.get(key));
                }

                if (styleAttrs.get(StyleSheet.FONT_WEIGHT) != null) {
                    startBlock.setProperty(StyleSheet.FONT_WEIGHT, (String) styleAttrs.get(StyleSheet.FONT_WEIGHT));
                } else {
                    startBlock.setProperty(StyleSheet.FONT_WEIGHT, (String) stubStyle.get(StyleSheet.FONT_WEIGHT));
                }
                if (styleAttrs.get(StyleSheet.COLOR) != null) {
                    startBlock.setProperty(StyleSheet.COLOR, (String) styleAttrs.get(StyleSheet.COLOR));
                } else {
                    startBlock.setProperty(StyleSheet.COLOR, (String) stubStyle.get(StyleSheet.COLOR));
                }
                if (styleAttrs.get(StyleSheet.BACKGROUND_COLOR) != null) {
                    startBlock.setProperty(StyleSheet.BACKGROUND_COLOR, (String) styleAttrs.get(StyleSheet.BACKGROUND_COLOR));
                } else {
                    startBlock.setProperty(StyleSheet.BACKGROUND_COLOR, (String) stubStyle.get(StyleSheet.BACKGROUND_COLOR));
                }
                if (styleAttrs.get(StyleSheet.FONT_STYLE) != null) {
                    startBlock.setProperty(StyleSheet.FONT_STYLE, (String) styleAttrs.get(StyleSheet.FONT_STYLE));
                } else {
                    startBlock.setProperty(StyleSheet.FONT_STYLE, (String) stubStyle.get(StyleSheet.FONT_STYLE));
                }
                if (styleAttrs.get(StyleSheet.TEXT_DECORATION) != null) {
                    startBlock.setProperty(StyleSheet.TEXT_DECORATION, (String) styleAttrs.get(StyleSheet.TEXT_DECORATION));
                } else {
                    startBlock.setProperty(StyleSheet.TEXT_DECORATION, (String) stubStyle.get(StyleSheet.TEXT_DECORATION));
                }
                if (styleAttrs.get(StyleSheet.FONT_FAMILY) != null) {
                    startBlock.setProperty(StyleSheet.FONT_FAMILY, (String) styleAttrs.get(StyleSheet.FONT_FAMILY));
                } else {
                    startBlock.setProperty(StyleSheet.FONT_FAMILY, (String) stubStyle.get(StyleSheet.FONT_FAMILY));
                }
                if (styleAttrs.get(StyleSheet.FONT_SIZE) != null) {
                    String unit2 = getUnit();
                    startBlock.setProperty(StyleSheet.FONT_SIZE, new StringBuffer().append((String) styleAttrs.get(StyleSheet.FONT_SIZE)).append(unit2).toString());
                } else {
                    startBlock.setProperty(StyleSheet.FONT_SIZE, (String) stubStyle.get(StyleSheet.FONT_SIZE));
                }
            }
        }
        // After all entries, the buffer restyles the collected selectors and the whole document is
        // repainted with its background.
        document.updateStyles(modified);

        Segment segment = new Segment(document.getStartOffset(), document.getEndOffset(), document.getNodeProperties(document.getStartOffset(), document.getEndOffset()), Segment.NODE_GROUP);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }

        view.setBackground(document.getBackground());
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
    }

    /**
     * Delete the table row at the given position
     */
    public void deleteRow(int y) throws Exception {
        // row is the index of the cell at y, read before the row is deleted. The caret goes to
        // that index used as an offset.
        int row = document.getTableAt(y).getCellAt(y).getIndex();
        Segment segment = document.deleteTableRow(y);
        if (segment != null) {
            view.repaintSegment(segment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            caret.setOffsetExtend(row, true);
            view.repaintSegment(segment, false, true, true);
            caret.deselect();
        }
    }

    /**
     * Delete the table column at the given position
     */
    public void removeColumn(int pos) throws Exception {
        // col holds the table's start offset, read before the column is removed, and the caret
        // returns there.
        int col = document.getTableAt(pos).getStartOffset();
        Segment segment = document.deleteTableColumn(pos);
        if (segment != null) {
            view.repaintSegment(segment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            caret.setOffsetExtend(col, true);
            view.repaintSegment(segment, false, true, true);
            caret.deselect();
        }
    }

    /**
     * Delete a row in the table at the given position
     */
    public void removeRow(int pos) throws Exception {
        // The caret returns to the table's start offset, read before the row is removed.
        int row = document.getTableAt(pos).getStartOffset();
        Segment segment = document.deleteTableRowAt(pos);
        if (segment != null) {
            view.repaintSegment(segment, true, false, false);
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            caret.setOffsetExtend(row, true);
            view.repaintSegment(segment, false, true, true);
            caret.deselect();
        }
    }

    /**
     * Inserts a new row at the specified position
     */
    public void insertRowAt(int position, Hashtable attr) {
        // The caret moves to position once the new row is in place.
        Segment segment = document.insertRowAt(position, attr);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        caret.setOffsetExtend(position, true);
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
    }

    /**
     * Sets the attributes for a selected table row
     */
    public void setRowAttributes(int rPos, Hashtable hashtable) {
        Segment rowSegment = document.setRowAttributes(rPos, hashtable);
        view.repaintSegment(rowSegment, true, false, false);

        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        caret.setOffsetExtend(rPos, true);

        view.repaintSegment(rowSegment, false, true, true);
        caret.deselect();
    }

    /**
     * Modifies the listed attributes of the table row
     */
    public void updateRow(int id, Hashtable attr) {
        Segment segment = document.updateRow(id, attr);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        caret.setOffsetExtend(id, true);
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
    }

    /**
     * Sets the attributes for a list at the given position
     */
    public void updateList(int position, Hashtable hashtable) {
        Segment segment = document.updateList(position, hashtable);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        caret.setOffsetExtend(position, true);
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
    }

    /**
     * Modifies the attributes of a table cell
     */
    public void updateCell(int id, Hashtable cellElement) {
        // Unlike updateRow, no repaint or caret change follows here or in updateAttributes.
        document.updateCell(id, cellElement);
    }

    /**
     * Sets the attributes at the given document position
     */
    public void updateAttributes(int document_position, Hashtable attr) {
        document.updateAttributes(document_position, attr);
    }

    /**
     * Moves the caret to the specified position
     */
    public void setCaretPosition(int document_position, boolean is_mouse_click) {
        // Positions outside [startOffset, elementCount) are ignored.
        int start_pos = document.getStartOffset();
        int end_pos = document.getElementCount();
        if (document_position >= start_pos && document_position < end_pos) {
            // An existing selection is collapsed to its start and the canvas painted at once
            // before the move.
            if (caret.hasSelection()) {
                caret.setPosition(caret.getSelectionStart());
                paintCanvasNow();
            }
            Viewport viewport = view.getViewport();
            if (viewport != null) {
                viewport.setBlink(true);
            }
            caret.setOffsetExtend(document_position, is_mouse_click);
            view.repaintSegment(null, false, true, true);
            // Only mouse clicks reset the viewport afterwards.
            if (is_mouse_click && viewport != null) {
                viewport.reset();
            }
        }
    }

    /**
     * Removes the element at the given position
     */
    public void selectBlock(int document_position) {
        // Removes one element at the position under an operation built with the same arguments
        // deleteInternal uses.
        SpanOperations.GotoOp op = (SpanOperations.GotoOp) SpanOperations.createOperation(4, 2, host, document_position, 1, null);
        host.getPaginator().push(op);
        Segment segment = document.removeSelection(document_position, 1);
        op.setValue(null);
        view.repaintSegment(segment, true, false, false);

        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(segment, false, true, true);

        // When several positions are reported, the caret moves back by one for each entry before
        // the one whose x equals the position. Entries x = 3, 7 and 12 with position 12 give 10.
        // Such an entry must exist.
        if (segment.getPositions() != null && segment.getPositions().length > 1) {
            int pos = document_position;
            Point[] documentPositions = segment.getPositions();
            int index = 0;
            while (document_position != documentPositions[index++].x) {
                pos--;
            }
            caret.setAnchor(pos);
        }
        caret.deselect();
    }

    /**
     * Insert a new text node into the document at the given position
     */
    public void insertTextNode(int document_position) {
        Segment segment = document.insertTextNode(document_position);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
    }

    /**
     * Delete the character at the specified position
     */
    public void deleteChar(int document_position) {
        Segment segment = document.deleteChar(document_position);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
    }

    /**
     * Inserts the given hashtable entries as attributes at the position
     */
    public void insertAttributes(int document_position, Hashtable data) {
        Segment segment = document.insertAttributes(document_position, data);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
    }

    /**
     * Merges the table cell at the position with a neighbour cell
     */
    public void insertBlockTag(int pos, CellOperation cellOp) throws Exception {
        // The cell operation selects the CellMerge constant given to mergeCells. Anything other
        // than the four merge operations beeps.
        Segment segment;
        if (cellOp.equals(CellOperation.MERGE_ABOVE)) {
            segment = CellMerge.MERGE_UP;
        } else if (cellOp.equals(CellOperation.MERGE_BELOW)) {
            segment = CellMerge.MERGE_DOWN;
        } else if (cellOp.equals(CellOperation.MERGE_LEFT)) {
            segment = CellMerge.MERGE_LEFT;
        } else {
            if (!cellOp.equals(CellOperation.MERGE_RIGHT)) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            segment = CellMerge.MERGE_RIGHT;
        }
        // The table is looked up before the merge. The caret goes to the index of the row holding
        // the merged segment's start.
        TableModel model = document.getTableAt(pos);
        Segment seg = document.mergeCells(pos, segment);
        view.repaintSegment(seg, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        caret.setOffsetExtend(model.getRowAt(seg.getStart()).getIndex(), true);
        view.repaintSegment(seg, false, true, true);
        caret.deselect();
    }

    /**
     * Splits the table cell at the position
     */
    public void setCellAttribute(int position, int value, CellOperation cellOp) {
        // Only SPLIT_COLUMN yields false, so every other operation splits as a row. value is
        // passed through unchanged.
        boolean isRow = true;
        if (cellOp.equals(CellOperation.SPLIT_COLUMN)) {
            isRow = false;
        }

        Segment segment = document.splitCell(position, value, isRow);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }
        caret.setOffsetExtend(position, true);
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
    }

    public boolean isSelectionDisabled() {
        return host.getCommandHandler().isSelectionDisabled();
    }

    /**
     * Returns the buffer's editing-allowed state.
     */
    public boolean isAtEnd() {
        return document.isEditingAllowed();
    }

    /**
     * Returns whether the position lies in a table.
     */
    public boolean isLineStartAt(int position) {
        return document.isInTable(position);
    }

    /**
     * Delegates to the model's BreakChecker with the properties at position and 0.
     */
    public boolean isSoftBreakAt(int position) {
        return HtmlDocumentModel.BreakChecker.hasBreak((HtmlDocumentModel) document,
                document.getPropertiesAt(position),
                0);
    }

    /**
     * Returns the enabled status for the character at the given position
     */
    public boolean isEnabledAt(int position) {
        // Characters that are not CharNodes report false.
        TextNode tmp = document.charAt(position);
        if (tmp instanceof CharNode) {
            return ((CharNode) tmp).isEnabled();
        }
        return false;
    }

    /**
     * Returns the hidden status for the character at the given position
     */
    public boolean isHiddenAt(int position) {
        TextNode tmp = document.charAt(position);
        if (tmp instanceof CharNode) {
            return ((CharNode) tmp).isHidden();
        }
        return false;
    }

    /**
     * Returns the placeholder state at the given position
     */
    public boolean hasPlaceholder(int position) {
        TextNode tmp = document.charAt(position);
        if (tmp instanceof DocumentNode) {
            return ((DocumentNode) tmp).hasPlaceholder();
        }
        return false;
    }

    /**
     * Returns the placeholder index at the given position, or -1
     */
    public int getPlaceholderIndex(int position) {
        TextNode tmp = document.charAt(position);
        if (tmp instanceof DocumentNode) {
            return ((DocumentNode) tmp).getPlaceholderIndex();
        }
        return -1;
    }

    /**
     * Exports a part of the document as HTML
     */
    public String getSelectedText(String positional_info, boolean start_document_wrapper, boolean end_document_wrapper,
            Point adjusted_document_position_pair, String tab) {
        // The fifth and sixth flags are fixed to false and no extra tags are given, unlike the
        // export in insertLinkAt.
        return document.exportHtml(positional_info, start_document_wrapper, end_document_wrapper, adjusted_document_position_pair, false, false, null, null, tab);
    }

    /**
     * Returns the background color of the current document
     */
    public Color getBackgroundColor() {
        return document.getBackground();
    }

    public String getUrlString() {
        return document.getUrlString();
    }

    public boolean containsKey(int start, int length) {
        return document.isRangeEditable(start, length);
    }

    public CursorPosition getCursorPosition(int document_line_postion) {
        return document.getCursorPosition(document_line_postion);
    }

    public int getFirstPosition() {
        return document.getStartOffset();
    }

    public ElementKind getBlockType(int position) {
        return document.getBlockType(position);
    }

    /**
     * Return the element's style information for the given position
     */
    public ElementStyle getElementStyle(int position) {
        // Starts from the default family named by the "DF" resource and the size "0", which later
        // checks treat as not yet found.
        String family = host.getResources().getString("DF");
        String fontSize = "0";
        boolean underline = false;
        boolean inactive = false;
        boolean curr_color_found = false;
        Color elementColor = null;

        Node iter = document.charAt(position).getParent();
        if (iter != null) {
            // loop over the elements inside and including the body
            for (; ((HtmlElement) iter).isInside("body") || ((HtmlElement) iter).getTagName().equals("body"); iter = iter.getParent()) {
                // Walking outward, the innermost element with each property wins. The family is
                // taken only while it is still the default and is resolved through the host's
                // template. The size is taken only while it is still "0", and the color only while
                // it is null. An underline text-decoration at any level sets underline.
                if (iter != null && ((HtmlElement) iter).getStyle() != null) {
                    if (((HtmlElement) iter).getStyle().getProperty(StyleSheet.FONT_FAMILY) != null &&
                            family.equalsIgnoreCase(host.getResources().getString("DF"))) {
                        String f_family = ((HtmlElement) iter).getStyle().getProperty(StyleSheet.FONT_FAMILY);
                        family = host.getTemplate().resolveFamily(f_family);
                    }
                    if (((HtmlElement) iter).getStyle().getProperty(StyleSheet.FONT_SIZE) != null &&
                            fontSize.equals("0")) {
                        String f_size = ((HtmlElement) iter).getStyle().getProperty(StyleSheet.FONT_SIZE);
                        // A size ending in the unit loses its last two characters, so "12pt" gives
                        // "12". Any other size counts as "0". A value such as "10.5pt" yields
                        // "10.5", which Integer.parseInt below rejects.
                        if (f_size.endsWith(getUnit())) {
                            fontSize = f_size.substring(0, f_size.length() - 2);
                        } else {
                            fontSize = "0";
                        }
                    }
                    if (((HtmlElement) iter).getStyle().getProperty(StyleSheet.COLOR) != null &&
                            elementColor == null) {
                        elementColor = ColorNames.parse(((HtmlElement) iter).getStyle().getProperty(StyleSheet.COLOR));
                    }
                    if (((HtmlElement) iter).getStyle().getProperty(StyleSheet.TEXT_DECORATION) != null
                            && ((HtmlElement) iter).getStyle().getProperty(StyleSheet.TEXT_DECORATION).equalsIgnoreCase("underline")) {
                        underline = true;
                    }
                }
                // The walk stops early once family, size, color and underline have all been found.
                if (!family.equalsIgnoreCase(host.getResources().getString("DF")) &&
                        !fontSize.equals("0") && elementColor != null && underline) {
                    break;
                }
            }
        }

        Node element = document.charAt(position).getParent();
        // b or strong on the element or an ancestor sets the third ElementStyle argument. i or em
        // sets the fourth, and u sets underline.
        if (((HtmlElement) element).getTagName().equals("b") || ((HtmlElement) element).isInside("b")
                || ((HtmlElement) element).getTagName().equals("strong") || ((HtmlElement) element).isInside("strong")) {
            inactive = true;
        }
        if (((HtmlElement) element).getTagName().equals("i") || ((HtmlElement) element).isInside("i")
                || ((HtmlElement) element).getTagName().equals("em") || ((HtmlElement) element).isInside("em")) {
            curr_color_found = true;
        }
        if (((HtmlElement) element).getTagName().equals("u") || ((HtmlElement) element).isInside("u")) {
            underline = true;
        }
        // A size equal to the "NFZ" resource also counts as "0".
        if (fontSize.equalsIgnoreCase(host.getResources().getString("NFZ"))) {
            fontSize = "0";
        }

        CharacterStyle resourceManager = ((HtmlElement) element).getCharacterStyle();
        ElementStyle style = new ElementStyle(family, Integer.parseInt(fontSize),
                inactive, curr_color_found, underline, resourceManager.getStyleFlags(),
                resourceManager.getColor(), elementColor);
        Node sub = ((HtmlElement) element).findAncestor("sub");
        Node sup = ((HtmlElement) element).findAncestor("sup");
        Node valign = null;
        // Of nested sub and sup elements, the inner one decides. For example, sub inside sup gives
        // 1. sup sets 2, sub sets 1, and anything else sets 0.
        if (sub != null && sup != null && sub.isDescendantOf(sup)) {
            valign = (HtmlElement) sub;
        } else if (sub != null && sup != null && sup.isDescendantOf(sub)) {
            valign = (HtmlElement) sup;
        } else if (sub != null) {
            valign = (HtmlElement) sub;
        } else if (sup != null) {
            valign = (HtmlElement) sup;
        }
        if (valign == null) {
            valign = element;
        }
        if (((HtmlElement) valign).getTagName().equals("sup")) {
            style.setVerticalAlign(2);
        } else if (((HtmlElement) valign).getTagName().equals("sub")) {
            style.setVerticalAlign(1);
        } else {
            style.setVerticalAlign(0);
        }
        return style;
    }

    public String getCharText(int position) {
        return document.getCharText(position);
    }

    public Color getTextColor() {
        return document.getTextColor();
    }

    /**
     * Return the link text for a given position
     */
    public String getLinkText(int position) {
        return document.getLinkText(position);
    }

    public String getStyleText(int position) {
        return document.getStyleText(position);
    }

    public Hashtable getAttributesAt(int position) {
        return document.getAttributesAt(position);
    }

    public Hashtable getImageAttributes(int position) {
        return document.getImageAttributes(position);
    }

    public Hashtable getTableAttributes(int position) {
        return document.getTableAttributes(position);
    }

    public Hashtable getCellAttributes(int position) {
        return document.getCellAttributes(position);
    }

    public Hashtable getRowAttributes(int position) {
        return document.getRowAttributes(position);
    }

    public Hashtable getLinkAttributes(int position) {
        return document.getLinkAttributes(position);
    }

    public Hashtable getListAttributes(int position) {
        return document.getListAttributes(position);
    }

    public Hashtable getCommentAttributes(int position) {
        return document.getCommentAttributes(position);
    }

    public Hashtable getStyleAttributes(int position) {
        return document.getStyleAttributes(position);
    }

    public Hashtable getClassAttributes(int position) {
        return document.getClassAttributes(position);
    }

    public Hashtable getLinkTargetAttributes(int position) {
        return document.getLinkTargetAttributes(position);
    }

    /**
     * Return a character at a given position
     */
    public char getCharAt(int position) {
        return document.getCharAt(position);
    }

    /**
     * Return the text range starting from a given position of a given length
     */
    public String getRangeText(int start, int length) {
        return document.getRangeText(start, length);
    }

    public Vector getClassNames(int value) {
        return document.getClassNames(value);
    }

    public int getDocumentLength() {
        return document.getEndOffset();
    }

    public String getPlainText() {
        return document.getBaseUrl();
    }

    /**
     * Checks which neighbour cells of the table cell at the position can be merged with it
     * @return the flags for the adjacent cells, or null outside a table
     */
    public StyleFlags getCellFlags(int position) {
        // The four flags report whether the cell can merge to the left (getString), above
        // (setObject), right (setString) and below (setPositionableComponentStyle). Note that the
        // constructor below takes them in the order left, above, right, below. An exception while
        // checking a neighbour turns that flag off.
        boolean getString = true;
        boolean setObject = true;
        boolean setString = true;
        boolean setPositionableComponentStyle = true;

        if (document.isInTable(position)) {
            TableModel model = document.findTable(position);
            TableModel.TableRow[] tbrow = model.getRows(model.getStartOffset(), model.getLastPosition());

            int rowNum = model.getRowIndex(position);
            int cellNum = tbrow[rowNum].getCellIndex(position);

            TableModel.TableCell curCell = tbrow[rowNum].getCellAt(position);

            // left
            if (cellNum == 0) {
                getString = false;
            } else {
                try {
                    TableModel.TableCell prevCell = tbrow[rowNum].getCell(cellNum - 1);
                    // A left cell of kind 1 is replaced by the cell at its origin when that origin
                    // is in the same row. Otherwise no merge is allowed. The row spans must then
                    // match.
                    if (prevCell.getKind() == 1) {
                        Point cellStart = prevCell.getOrigin();
                        if (cellStart.y != rowNum) {
                            getString = false;
                        } else {
                            prevCell = tbrow[cellStart.y].getCell(cellStart.x);
                        }
                    }
                    if (prevCell.getRowSpan() != curCell.getRowSpan()) {
                        getString = false;
                    }
                } catch (Exception n) {
                    getString = false;
                }
            }

            // right
            try {
                // The right edge is the last column the cell spans. Index 1 with colspan 2 in a
                // 3-column table gives 1 + 2 - 1 = 2, the last column, so no right merge is
                // possible.
                if (cellNum + curCell.getColSpan() - 1 == model.getColumnCount() - 1) {
                    setString = false;
                } else {
                    TableModel.TableCell nextCell = tbrow[rowNum].getCell(cellNum + curCell.getColSpan());
                    if (nextCell.getKind() == 1 || nextCell.getRowSpan() != curCell.getRowSpan()) {
                        setString = false;
                    }
                }
            } catch (Exception n) {
                setString = false;
            }

            // above
            if (rowNum == 0) {
                setObject = false;
            } else {
                try {
                    TableModel.TableCell aboveCell = tbrow[rowNum - 1].getCell(cellNum);
                    // A cell above of kind 1 is replaced by its origin cell when the origin is in
                    // the same column. The column spans must then match.
                    if (aboveCell.getKind() == 1) {
                        Point cellEnd = aboveCell.getOrigin();
                        if (cellEnd.x != cellNum) {
                            setObject = false;
                        } else {
                            aboveCell = tbrow[cellEnd.y].getCell(cellEnd.x);
                        }
                    }
                    if (aboveCell.getColSpan() != curCell.getColSpan()) {
                        setObject = false;
                    }
                } catch (Exception n) {
                    setObject = false;
                }
            }

            // below
            try {
                // The check below looks past the cell's row span. A span that reaches the last row
                // disables it.
                if (rowNum + curCell.getRowSpan() - 1 == model.getRowCount() - 1) {
                    setPositionableComponentStyle = false;
                } else {
                    TableModel.TableCell belowCell = tbrow[rowNum + curCell.getRowSpan()].getCell(cellNum);
                    if (belowCell.getKind() == 1 || belowCell.getColSpan() != curCell.getColSpan()) {
                        setPositionableComponentStyle = false;
                    }
                }
            } catch (Exception n) {
                setPositionableComponentStyle = false;
            }
            return new StyleFlags(getString, setObject, setString,
                    setPositionableComponentStyle);
        }
        return null;
    }

    /**
     * Replaces the script style rules with the given CSS text
     */
    public void parseIntoDocument(String text) {
        // Script rules are replaced: cleared, reparsed from the text with mode byte 0, reapplied
        // and laid out again.
        host.getStyleSheet().clearScriptRules();
        new CssStyleHandler(host, host.getStyleSheet()).parseDocument(text, (byte) 0);
        host.getBuffer().applyStyleSheet();
        view.relayout(true);
        caret.deselect();
    }

    /**
     * Adds the given CSS text to the style sheet
     */
    public void appendDocument(String text) {
        // Adds rules without clearing any, using the single-argument CssStyleHandler constructor.
        new CssStyleHandler(host.getStyleSheet()).parseDocument(text, (byte) 0);
        host.getBuffer().applyStyleSheet();
        view.relayout(true);
        caret.deselect();
    }

    /**
     * Returns the location of the current style sheet
     */
    public String getLocation() {
        return location;
    }

    /**
     * Sets the location of the style sheet and loads it relative to the document URL
     */
    public void setLocation(String l) {
        // The location is stored and handed to the host. External rules are cleared before the
        // fetch, so a failed fetch, which is only printed, leaves none. The location is resolved
        // against host.getUrl() with java.net.URL. Relayout errors are swallowed.
        location = l;
        host.setStyleSheetLocation(l);

        host.getStyleSheet().clearExternalRules();

        CssStyleHandler parser = new CssStyleHandler(host, host.getStyleSheet());
        try {
            parser.parseDocument(ContentReader.fetch(host, new URL(host.getUrl(), l).toString(), null), (byte) 2);
            host.getBuffer().applyStyleSheet();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            view.relayout(true);
            caret.deselect();
        } catch (Exception exc) {
        }
    }

    /**
     * Load the document stylesheet from a given source
     */
    public void loadLocation(String src) throws Exception {
        // Unlike setLocation, this neither clears external rules nor updates location.
        // fetchContent marks the view as loading, and the finally block clears it. Parse failures
        // are printed and the method returns normally.
        host.setStyleSheetLocation(src);
        CssStyleHandler parser = new CssStyleHandler(host, host.getStyleSheet());
        try {
            parser.parseDocument(fetchContent(src, null), (byte) 2);
            host.getBuffer().applyStyleSheet();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            view.setLoading(false);
        }
    }

    /**
     * Clears the style sheet and applies it to the document
     */
    public void dispose() {
        host.getStyleSheet().clearAll();
        document.applyStyleSheet();

        view.relayout(true);
        caret.deselect();
    }

    /**
     * Sets the unit to be used for this document
     */
    public void setUnit(String e) {
        unit = e;
    }

    /**
     * Return the measurement unit used for the current document
     */
    public String getUnit() {
        return unit;
    }

    /**
     * Sets the modified state of the current editor
     */
    public void setModified(boolean m) {
        modified = m;
    }

    public boolean isModified() {
        return modified;
    }

    public int[] computeCellSizes(int document_position, boolean should_deactivate_undo) {
        return WordBoundaries.compute(host,
                document_position,
                should_deactivate_undo);
    }

    /**
     * Fetches the url contents as a String
     */
    public String fetchContent(String base_url, String url) throws Exception {
        // Marks the view as loading before fetching and never clears the flag. Callers such as
        // loadLocation do that.
        view.setLoading(true);
        return ContentReader.fetch(host, base_url, url);
    }

    public DocumentWordParser newTextFinder(boolean find_next) {
        return new DocumentWordParser(view, find_next, host);
    }

    public SelectionReader newSelectionHelper() {
        return new SelectionReader(view, host);
    }

    public ImageResource createLangBaseUnbound(String type,
                                               String name,
                                               String family,
                                               String alt,
                                               boolean optionalDataFlag,
                                               boolean local,
                                               boolean ignore,
                                               boolean frame,
                                               boolean raw) {
        return new ImageResource(type,
                name,
                family,
                alt,
                optionalDataFlag,
                local,
                ignore,
                frame,
                raw,
                host);
    }

    /**
     * Returns the name of the character node at the position or null
     */
    public String getCharName(int pos) {
        TextNode tmp = document.charAt(pos);
        if (tmp instanceof CharNode) {
            return ((CharNode) tmp).getName();
        }
        return null;
    }

    public FontStyle getFontStyle() {
        if (host.getToolbar() != null) {
            return host.getToolbar().getFontStyle();
        }
        return null;
    }

    public int getZoom() {
        return host.getZoom();
    }

    public void setZoom(int scale) {
        host.setZoom(scale);
    }

    public boolean isTitleSet() {
        return host.isTitleSet();
    }

    public void setMultiline(boolean bln) {
        host.setMultiline(bln);
    }

    public boolean isAntialias() {
        return host.isAntialias();
    }

    public void setAntialias(boolean antialias) {
        host.setAntialias(antialias);
    }

    public void setLicensed(boolean license) {
        host.setLicensed(license);
    }

    public String getFrameTarget() {
        return host.getFrameTarget();
    }

    public void setFrameTarget(String frameTarget) {
        host.setFrameTarget(frameTarget);
    }

    public String getCurrentUrl() {
        return host.getCurrentUrl();
    }

    public void setCurrentUrl(String currentUrl) {
        host.setCurrentUrl(currentUrl);
    }

    public void setBaseFont(LangBase base) {
        host.setBaseFont(base);
    }

    public void setTemplate(FontRegistry template) {
        host.setTemplate(template);
    }

    public FontRegistry getTemplate() {
        return host.getTemplate();
    }

    public void setTags(Vector tags) {
        host.setTags(tags);
    }

    public void setAttributes(Hashtable attributes) {
        host.setAttributes(attributes);
    }

    public Hashtable getAttributeMap() {
        return host.getTagDefinitions();
    }

    public void setIndent(int indent) {
        host.setIndent(indent);
    }

    public void setStyleSheet(String urlExternal) {
        host.setStyleSheetLocation(urlExternal);
    }

    public String getStyleSheetText() {
        return host.getStyleSheet().toString();
    }

    public Enumeration getKeys() {
        return host.getStyleSheet().getSelectors();
    }

    public boolean containsKey2(String selector) {
        return host.getStyleSheet().contains(selector);
    }

    public Vector getUndoList() {
        // Returns a shallow copy, so adding or removing entries in the result does not change the
        // host's history.
        return (Vector) host.getHistory().clone();
    }

    public Vector getKeyList() {
        return host.getStyleSheet().getSelectorList();
    }

    public boolean canUndo() {
        return host.getPaginator().canUndo();
    }

    public boolean canRedo() {
        return host.getPaginator().canRedo();
    }

    public Vector getRedoList2() {
        // Returns the paginator's undo operations; getRedoList returns the redo ones.
        return host.getPaginator().getUndoOperations();
    }

    public Vector getRedoList() {
        return host.getPaginator().getRedoOperations();
    }

    public int getUndoIndex() {
        return host.getPaginator().getIndex();
    }

    public int getHistorySize() {
        return host.getPaginator().getSize();
    }

    public boolean isUndoing() {
        return host.getPaginator().isActive();
    }

    public void setUndoEnabled(boolean undoEnabled) {
        host.getPaginator().setEnabled(undoEnabled);
    }

    public CursorModel getCursorModel() {
        // The caret must implement CursorModel for this cast.
        return (CursorModel) caret;
    }

    public void repaintView() {
        // The blink is suspended while the selection is marked and painted synchronously. Then the
        // caret returns to its dot and the viewport is reset.
        Viewport thread = view.getViewport();
        if (thread != null) {
            thread.suspend();
        }

        caret.markRange(caret.getSelectionStart(), caret.getSelectionEnd());
        paintCanvasNow();
        caret.setPosition(caret.getDot());
        if (thread != null) {
            thread.reset();
        }
    }

    private void paintCanvasNow() {
        // Paints on the caller's thread. The Graphics is disposed in finally whenever one was
        // obtained.
        Graphics g = view.getCanvas().getGraphics();
        try {
            view.getCanvas().paint(g);
        } finally {
            if (g != null) {
                g.dispose();
            }
        }
    }

    public void enableCaret() {
        Viewport thread = view.getViewport();
        if (thread != null) {
            thread.setBlink(true);
        }
    }

    public void disableCaret() {
        Viewport thread = view.getViewport();
        if (thread != null) {
            thread.reset();
        }
    }

    public void interruptCaret() {
        Viewport thread = view.getViewport();
        // The viewport must be a Thread for this cast.
        if (thread != null) {
            ((Thread) thread).interrupt();
        }
    }

    public LangBase createLangBase(String urlString) throws Exception {
        return new LangBase(host, urlString);
    }

    public LangBase createLangBaseUnbound(String urlString) throws Exception {
        return new LangBase(urlString);
    }

    public SelectionState getSelection() {
        return host.getSelection();
    }

    public boolean hasFocus() {
        return host.hasFocus();
    }

    public void setFocused(boolean state) {
        host.setFocused(state);
    }

    public boolean isSelectionActive() {
        return host.isSelectionActive();
    }

    public void setSelectable(boolean state) {
        host.setSelectable(state);
    }

    public boolean isEditing() {
        return host.isEditing();
    }

    public void setEditable(boolean state) {
        host.setEditable(state);
    }

    public void setScrollable(boolean state) {
        host.setScrollable(state);
    }

    public void setStatusText(String statusText) {
        host.setStatusText(statusText);
    }

    public void setFrame(Frame frame) {
        host.setFrame(frame);
    }

    public Frame getFrame() {
        return host.getFrame();
    }

    /**
     * Returns the URL string that was set for the current document, or an empty string
     */
    public String getUrlStringValue() {
        // An unset URL yields an empty string.
        URL localURL = host.getUrl();
        if (localURL == null) {
            return "";
        }
        return localURL.toString();
    }

    /**
     * Sets the URL for the current document, invalid URLs are ignored
     */
    public void setUrl(String urlString) {
        // Malformed URLs are ignored, and the host URL stays unchanged.
        try {
            host.setUrl(new URL(urlString));
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the resolved URL string of the current document, or an empty string
     */
    public String getResolvedUrl() {
        URL resolveURL = host.getResolvedUrl();
        if (resolveURL == null) {
            return "";
        }
        return resolveURL.toString();
    }

    /**
     * Sets the resolved URL for this document, invalid URLs are ignored
     */
    public void setResolvedUrl(String urlString) {
        try {
            host.setResolvedUrl(new URL(urlString));
        } catch (Exception ex) {
        }
    }

    public boolean isScrollable() {
        return host.isScrollable();
    }

    public void setCleanUpEnabled(boolean state) {
        host.setCleanUpEnabled(state);
    }

    public CleanUpProcess getCleanUp() {
        return host.getCleanUp();
    }

    public void setCleanUp(CleanUpProcess cleanup) {
        host.setCleanUp(cleanup);
    }

    public boolean isSpellCheck() {
        return host.isSpellCheck();
    }

    public void setSpellCheck(boolean indicate) {
        host.setSpellCheck(indicate);
    }

    public Hashtable getStyleMap() {
        return document.getStyleMap();
    }

    /**
     * Tests if the range can be edited, an empty range counts as length 1.
     */
    public boolean computeSelectionFlag(int pos, int len) {
        // A zero length is checked as one character so that an insertion point can be tested. For
        // example, (10, 0) asks canEdit(10, 1).
        int length = len == 0 ? 1 : len;
        return host.getBuffer().canEdit(pos, length, false);
    }

    /**
     * Tests if the range can be edited at a block boundary, an empty range counts as length 1.
     */
    public boolean isBlockBoundary(int pos,
                                   int len,
                                   boolean block) {
        int length = len == 0 ? 1 : len;
        return ((HtmlDocumentModel) host.getBuffer()).canEditBoundary(pos, length, false, block);
    }

    /**
     * Tests if the position is at the start of a line.
     */
    public boolean isLineStart(int caret_pos) {
        // Offset 0, or the start of the property node at the position, counts as a line start.
        if (caret_pos == 0) {
            return true;
        }
        if (caret_pos == host.getBuffer().getPropertiesAt(caret_pos).getStart()) {
            return true;
        }
        return false;
    }

    /**
     * Validates and sets the language text and repaints the document.
     */
    public void setLanguageText(String languageText) throws Exception {
        // Validation happens before the text is set, so invalid input throws without changing the
        // document. The whole document is then repainted with its background.
        XmlValidator.validate(languageText, host.getResources(), host.getIgnoredTags(), host);
        document.setLanguageText(languageText);
        Segment segment = new Segment(document.getStartOffset(), document.getEndOffset(), document.getNodeProperties(document.getStartOffset(), document.getEndOffset()), Segment.NODE_GROUP);
        view.repaintSegment(segment, true, false, false);
        Viewport viewport = view.getViewport();
        if (viewport != null) {
            viewport.setBlink(true);
        }

        view.setBackground(document.getBackground());
        view.repaintSegment(segment, false, true, true);
        caret.deselect();
    }

    public String getStyleSheetValue(String zwan) {
        return document.getStyleSheetValue(zwan);
    }

    public void clearSelection() {
        view.repaintSegment(null, false, true, true);
    }

    public static String formatHtml(String text, String onKeyBoardHandler, boolean xhtml) {
        return HtmlFormatter.format(text, onKeyBoardHandler, xhtml);
    }

    public static String convertEntities(String text) {
        return EntityConverter.convert(text);
    }

    public void resetCaret() {
        host.getCaret().reset();
    }

    public void release() {
        // Disposes the host and drops host, view and document, but keeps the caret field. Later
        // calls that need host or document find them null.
        if (host != null) {
            host.dispose();
            host = null;
        }
        if (view != null) {
            view = null;
        }
        if (document != null) {
            document.release();
            document = null;
        }
    }
}
