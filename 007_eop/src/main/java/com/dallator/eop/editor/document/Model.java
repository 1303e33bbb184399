/*
 * Declares the contract of the editor's text document model: queries by int index (characters,
 * text, images, fonts, styles, attributes), edits that mostly return a Segment, and access to the
 * backing HtmlDocument, options and defaults. Line-level operations hand out and accept
 * NodeProperties entries, which can be walked with getLine, getNextLine, getPreviousLine and
 * enumerateLines. Several insertion and lookup methods declare throws Exception, so callers must
 * handle failures. No behaviour is fixed here; each implementation decides how indexes, lengths
 * and the returned segments relate.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorOptions;
import com.dallator.eop.editor.ViewState;
import com.dallator.eop.editor.document.html.HtmlDocument;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;
import com.dallator.eop.editor.for_.EditorConstants;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Point;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public interface Model {

    public NodeProperties getProperties();

    public int getLength();
    /**
     * getLineCount and getLineCountValue are both declared with no arguments, and the interface
     * does not relate them to each other.
     */
    public int getLineCount();
    public int getCursor();
    public int indexOfNode(TextNode tNode);
    public int offsetOf(TextNode node, int offset, boolean head);
    public boolean isEditable();
    public int lengthOf(TextNode child);

    public char charAt(int index);
    public URL getUrlAt(int index);
    public String getTextAt(int index);
    public Image getImageAt(int index);
    public NodeType getNodeTypeAt(int index);

    public String getText(int offset, int length);
    public String getPlainText();

    public JwDocumentSelection getSelection(int start, int end);
    public boolean isRangeUniform(int start, int length);
    public boolean isRangeSelected(int startIndex, int endIndex, boolean inclusive);
    public boolean canMergeRange(int start, int length);
    public boolean isRangeEmpty(int start, int length);

    /**
     * Shares the includeEndPoints flag name with one findRun overload; its meaning is left to the
     * implementation.
     */
    public Node getNodeAt(int index, boolean includeEndPoints);

    public Segment insertFormatted(int index, int length, Hashtable localDefaults, Hashtable defaults, int effective, int lastOffset) throws Exception;
    /**
     * The segment lookups around a position all declare throws Exception, unlike most other
     * queries here.
     */
    public Segment segmentAt(int start) throws Exception;
    public Segment segmentBefore(int start) throws Exception;
    public Segment segmentAfter(int index) throws Exception;
    public void setTable(TableModel table);
    public int countNodes(boolean include);
    public void reset();
    public int getLineAt(int index);
    public TableModel getTableAt(int index);
    public TableModel getTableAfter(int index);
    public boolean containsTable(TableModel table);
    public boolean isTableStart(int index);
    public int countLines(int startIndex, int endIndex);
    public Segment insertLine(int index, boolean lineBreak) throws Exception;
    public Segment insertLineAt(int index, boolean lineBreak) throws Exception;
    public HtmlDocument getHtmlDocument();
    /**
     * The second overload differs only by its trailing title argument.
     */
    public Segment insertText(int index, String text, int kind, int length, String label, int attr);
    public Segment insertText(int index, String text, int kind, int length, String label, int attr, String title);
    public Segment insertNamed(String name, String value, String label, int attr);
    public Segment insertTag(int index, int length, String text, String label);
    public void insertRange(String content, String tag, String href, String label, Node value, int startIndex, InsertContext element);
    public void setNodeValue(int index, String key);
    public String getNodeName(int index);
    public void setNodeType(int index, String value);
    public String getNodeType(int index);
    public Segment getNodeSegment(int index);

    /**
     * Nine insertNode overloads take new content as a Node, String, char array or TextNode array,
     * some with a reference child and NodeProperties; the last one takes a single character with a
     * bullet flag.
     */
    public Segment insertNode(int index, Node child);
    public Segment insertCharNode(int index, char charNode, NodeProperties props);
    public Segment insertNode(int index, String newText);
    public Segment insertNode(int index, String newText, Node refChild);
    public Segment insertNode(int index, char[] newText, Node refChild);
    public Segment insertNode(int index, String newText, Node refChild, NodeProperties props);
    public Segment insertNode(int index, char[] newText, Node refChild, NodeProperties props);
    public Segment insertNode(int index, TextNode[] newText, NodeProperties[] props);
    public Segment insertNode(int index, int indentIncrement, String listTag, String text, String objTag);

    public Segment insertNode(int index, char character, boolean bullet);
    public Segment deleteNode(int index, int length);
    public Segment replaceNode(int index, int length, boolean sameType);
    public Segment removeNode(int start, int length);

    public Font getFont(int index);
    public FontMetrics getFontMetrics(int index);
    public Color getBackground();

    public CharacterStyle getStyleAt(int index);
    public Segment insertStyle(int index, int length, CharacterStyle notificationText, CharacterStyle property);
    public Segment insertElement(int index, int length, HtmlElement newElement, boolean aliasFormat);
    public void setElement(int index, HtmlElement newElement, boolean aliasFormat);
    public void insertParagraph(ParagraphList.ListType listType, int index, int length, boolean alias, String property);
    public void insertList(EditorConstants.Alignment style, int indentLevel, int paddingLeft);
    public void insertBytes(byte align, int length, int indentLevel);
    public Segment insertString(String indentLevel, int length, int paddingLeft);
    public void setLineHeight(int index, int value);
    public void setIndentValue(int index, int value);
    public void addParagraphs(Vector paragraphs);
    public void setAttributeValue(Integer index, Object property);
    /**
     * The four insertProperties overloads extend the same call with trailing boolean flags; the
     * longest one adds two more, named subscript and subscript1.
     */
    public Segment insertProperties(NodeProperties notificationText, int index, int length);
    public Segment insertProperties(NodeProperties notificationText, int index, int length, boolean reverseDirection);
    public Segment insertProperties(NodeProperties notificationText, int index, int length, boolean reverseDirection, boolean inclusive);
    public Segment insertProperties(NodeProperties notificationText, int index, int length, boolean reverseDirection, boolean inclusive, boolean subscript, boolean subscript1);
    /**
     * The two wrapProperties overloads are told apart by the byte alignment argument, and the
     * second takes an index and length rather than start and end positions.
     */
    public Segment wrapProperties(NodeProperties notificationText, int startPos, int endPos);
    public Segment wrapProperties(int index, int length, byte alignment);
    public Segment insertStyle(int index, int length, CharacterStyle originalStyle);
    public Segment insertStyle(int index, int length, Vector paragraphs, ParagraphList.ListType listType);
    public void setEditable(int index, int length);
    /**
     * The three insertStyles overloads are told apart only by the array type they take: Vector,
     * Alignment or ListType.
     */
    public Segment insertStyles(int index, int length, Vector[] textValues);
    public Segment insertStyles(int index, int length, EditorConstants.Alignment[] effective);
    public Segment insertStyles(int index, int length, ParagraphList.ListType[] indent, String textValue);
    public Segment deleteStyle(int index, int length);
    public void clearModel();
    public void reload();
    public ViewState getViewState(int pos);
    public NodeProperties getLine(int index);
    public NodeProperties getLastLine();
    public NodeProperties getNextLine(NodeProperties entry);
    public NodeProperties getPreviousLine(NodeProperties entry);
    public int indexOfLine(NodeProperties entry);
    public NodeProperties findLine(int startPos);
    public int getLineCountValue();
    public NodeProperties[] getLines(int startPos, int endPos);
    public boolean precedesLine(NodeProperties entry, NodeProperties o);
    public java.util.Enumeration enumerateLines();
    public Color getDefaultColor();
    /**
     * The two replaceText overloads differ by the position argument, and both declare throws
     * Exception.
     */
    public Segment replaceText(String text, String targetText, int position) throws Exception;
    public Segment replaceText(String oldText, String newText) throws Exception;
    public Segment replaceElement(int insertPos, TextRun run) throws Exception;
    public String formatText(String text, boolean keepHeadings, boolean style, Point point, boolean insertLineBreaks, boolean keepClass, String keepStyle, String preformatted, String keepLink);
    /**
     * The overload without the boolean leaves end-point handling to the implementation.
     */
    public TextRun findRun(Point position, boolean includeEndPoints);
    public TextRun findRun(Point position);
    public String getModelText();
    public void refresh();
    public boolean isDirty();
    public int replaceWithin(int relativeOffset, String text, Node attrs);
    public int replaceWithin(int textLength, String text, Node attrs, boolean overwrite);
    /**
     * After the leading int, the parameter types follow the same order as ImageNode's constructor:
     * image, node, URL, string, two ints, string and int.
     */
    public ImageNode createImage(int relativeOffset, Image image, Node attrs, URL path, String name, int offset, int parsedSize, String alt, int fm);
    /**
     * Results come back as Object, keyed either by index or by CharacterStyle, so callers must
     * cast them.
     */
    public Object getCachedValue(int index);
    public Object getCachedValue(CharacterStyle style);
    public void setTextNode(int index, TextNode node);
    public TextNode getTextNode(int index);
    public void setLineEntry(int index, NodeProperties entry);
    public void setLineEntryAt(int index, NodeProperties entry);
    public int countChars(int startOffset);
    public int getStartOf(int index);
    public EditorConstants.Alignment getAlignmentAt(int index);
    public ParagraphList.ListType getListTypeAt(int index);
    public Segment getSegment();
    public Segment getSegmentFor(int index, int refChild);
    public Segment[] getSegments(int start, int end);
    public Segment[] getSegmentsRange(int startNode, int lineCount);
    public Segment setRangeText(int index, int length, String text);
    public Segment setRangeAlignment(int index, int length, EditorConstants.Alignment alignment);
    public Segment setRangeAlignment(int index, int length, byte alignment);
    public Segment setRangeFormat(int index, int length, EditorConstants.Format format, String value);
    public Segment insertSegmentValue(String value, String attrs, CharacterStyle attr);
    public Segment insertSegmentFlag(String value, boolean textWidget, CharacterStyle attrs);

    public Segment insertSegmentObject(String value, String attrs, CharacterStyle attr, Object contents);

    /**
     * Attribute groups are exchanged as raw Hashtables, mostly in get/set pairs. getPropertiesAt
     * and getDefaultsAt have no setter here, the first two setters return void and the remaining
     * setters return a Segment.
     */
    public Hashtable getAttributesAt(int index);
    public void setAttributesAt(int index, Hashtable attrs);
    public Hashtable getStylesAt(int index);
    public void setStylesAt(int index, Hashtable attrs);
    public Hashtable getFontAttributes(int index);
    public Segment setFontAttributes(int startIndex, Hashtable attributes);
    public Hashtable getPropertiesAt(int index);
    public Hashtable getDefaultsAt(int index);
    public Hashtable getColorAttributes(int index);
    public Segment setColorAttributes(int index, Hashtable attributes);
    public Hashtable getSizeAttributes(int index);
    public Segment setSizeAttributes(int index, Hashtable attributes);
    public Hashtable getLinkAttributes(int index);
    public Segment setLinkAttributes(int index, Hashtable attributes);
    public Hashtable getTagAttributes(int index);
    public Segment setTagAttributes(int index, Hashtable attributes);
    public Hashtable getBlockAttributes(int index);
    public Segment setBlockAttributes(int index, Hashtable attributes);
    public Hashtable getStyleAttributes(int index);
    public Segment setStyleAt(int index, Hashtable attrs);
    public Segment applyAttributes(int startLine, Segment defaults) throws Exception;

    public Segment insertStructure(int index, int length, boolean insertBefore);

    public Segment getLastSegment(int index);

    public Segment getSegmentAt(int index);

    public Vector getSegmentList(int startIndex);
    public String getSegmentText(int index);
    public Segment[] getSegmentArray(int start, int end, Hashtable defaults);

    public Segment insertSegmentArray(int index, int length, Hashtable attributes);
    public void clearSegments();
    /**
     * insertSegmentNamed has three overloads: one takes a start and text, and the others add an
     * attrs node and then a textWidget flag.
     */
    public Segment insertSegmentNamed(int start, String text);
    public Segment insertSegmentNamed(int index, String value, Node attrs);

    public Segment insertSegmentNamed(int index, String value, Node attrs, boolean textWidget);

    public String getFormatText(String text);

    public void setFormatText(String formatText);
    public boolean isFormatted();
    public Hashtable getDefaults();
    public EditorOptions getOptions();
    public CharNode[] getCharNodes(NodeProperties props1, NodeProperties props2);

    /**
     * The boxed Boolean return may be null, so callers must check before unboxing.
     */
    public Boolean getBooleanValue(String key);

    public int getIndexOf(int index);
}
