/*
 * Builds the editor's model from HTML source: a flat run of character nodes cut into paragraph
 * Spans, each bound to an element of an HtmlDocument tree. The constructor opens an HtmlTokenizer
 * and derives breakMode and the base URLs. isWellFormed or parseHead read the leading markup, and
 * parse continues on the same tokenizer through the body. parse hands known tags to dispatchTag by
 * id and stores other tags as marker nodes through emitTag, advancing position past each inserted
 * node. Shared fields (currentTag, currentNode, lastNode, pendingBreak, list, indent and table
 * state) let a paragraph open only when content arrives; after the token loop parse closes,
 * rewraps and trims the inserted range.
 */
package com.dallator.eop.editor.html;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.AnchorNode;
import com.dallator.eop.editor.document.ElementItem;
import com.dallator.eop.editor.document.DocumentEditor;
import com.dallator.eop.editor.document.DocumentUtils;
import com.dallator.eop.editor.document.ImageLoader;
import com.dallator.eop.editor.document.ElementNode;
import com.dallator.eop.editor.document.HorizontalRuleElement;
import com.dallator.eop.editor.document.ImageElement;
import com.dallator.eop.editor.document.LinkedImageElement;
import com.dallator.eop.editor.document.ObjectElement;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.BlockList;
import com.dallator.eop.editor.document.BlockList.ListType;
import com.dallator.eop.editor.document.ElementInfo;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.TableGrid.Cell;
import com.dallator.eop.editor.document.TableGrid.Row;
import com.dallator.eop.editor.document.EditSurface;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.ActionInfo;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.HtmlTokens.TextAlign;
import com.dallator.eop.editor.settings.FontSetting;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.LineEndings;
import com.dallator.eop.editor.util.StreamUtil;
import com.dallator.eop.editor.errors.EditorException;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class HtmlParser {

    /**
     * A token handed to the tokenizer in place of its own scan (HtmlTokenizer.setDelegate).
     */
    public interface Token {
        int getType();

        StringBuffer getBuffer();
    }

    /**
     * Name of the applet, object, iframe or map start tag whose contents are being read. parse
     * clears it at the matching end tag. While it is set, text tokens go to embedNode or to an
     * ObjectElement instead of the paragraph text.
     */
    private String embedTagName = null;
    /**
     * Node that collects the text inside the current embed tag. The first text token creates it
     * through emitText with type 4, and later tokens are appended to its value. parse resets it to
     * null at each embed start or end tag.
     */
    private ElementNode embedNode = null;
    /**
     * Set between a script start tag and its end tag. While true, known tags are not dispatched,
     * and text, comments and inner tags are gathered into scriptNode.
     */
    boolean inScript = false;
    /**
     * Comment node holding the current script's content. The first piece inside a script creates
     * it, and each later piece is appended to its value.
     */
    ElementNode scriptNode;
    /**
     * Returned by getCommand. isWellFormed and parseHead reset it to an empty string, and nothing
     * else in this class sets it.
     */
    private String text = new String();
    /**
     * Source text after the body end index found by LineEndings.findBodyEnd, returned by getText.
     * It stays empty when the constructor's condition does not hold.
     */
    private String tail = new String();
    /**
     * Markup met before any element exists in isWellFormed and parseHead (comments, doctype,
     * processing instructions, text). It is attached as leading text of the next element handled
     * and then cleared.
     */
    StringBuffer pendingText = new StringBuffer();
    private Reader reader;
    private HtmlTokenizer lexer;
    /**
     * Tag being handled. dispatchTag, emitTag, openTag, insertImage and the cell methods all read
     * it instead of taking a parameter, so helpers that build their own tag (insertBulletImage,
     * closeElementsUntil) save and restore it.
     */
    private HtmlTag currentTag = null;
    /**
     * The last empty-written block tag that openElement created an element for. A second
     * openElement call with that same tag object skips creation and only runs the closing step, so
     * such a tag is opened and closed once.
     */
    private MarkupTag pendingCase = null;
    /**
     * Values for font size attributes, held by index 0 to 7 and filled from the FONT_SIZE
     * constants by the static block. Case 8 of dispatchTag reads them.
     */
    public static Vector fontSizes = new Vector();
    /**
     * Passed to every lexer.nextToken call. attachNode and the closing step of openElement set it
     * true for inline elements and false for StyledElement ones. Table, row and cell tags clear
     * it, and the tag with id 18 sets it.
     */
    boolean advance = false;
    /**
     * Set by the tag with id 21 and by closeElementsUntil passing a pre element. It is cleared at
     * that tag's end, or when closeBlockElement leaves a pre while stripPre holds. While true, a
     * leading space is never collapsed and text is written at once.
     */
    private boolean preformatted = false;
    /**
     * When true, the next content first opens a new paragraph through startSection. It starts true
     * for a whole-document parse and false when inserting at a position after 0.
     */
    private boolean pendingBreak = true;
    /**
     * Document index where the next node goes. Every insertion advances it by the number of
     * characters added, and updateSection can step it back one (see pendingSkip).
     */
    private int position = 0;
    /**
     * Insertion index of a fragment, set only when the constructor gets a value other than -1.
     * emitTag, updateSection and flushPending compare against it to find the fragment's start.
     */
    int listStart;
    /**
     * One when updateSection stepped position back onto an existing paragraph, zero otherwise.
     * parse adds it back to position at the end.
     */
    int pendingSkip = 0;
    /**
     * breakMode values: how the insertion index relates to its paragraph (none, at its start,
     * inside it, at its end, or empty at index 0).
     */
    static final int MARK_NONE = 0;
    static final int MARK_START = 1;
    static final int MARK_MIDDLE = 2;
    static final int MARK_END = 3;
    static final int MARK_EMPTY = 4;
    /**
     * Copy of the insertion paragraph's properties and element, taken by updateSection in
     * MARK_MIDDLE mode. parse gives it to the paragraph that holds the text after the inserted
     * fragment.
     */
    Span pendingPrefix = null;
    /**
     * Copy of the insertion paragraph's properties taken in MARK_EMPTY mode. parse uses it for the
     * closing paragraph and for the text after a preceding table.
     */
    Span pendingSuffix = null;
    /**
     * breakMode is used up by the first paragraph; breakModeOrigin keeps the value for the end of
     * parse.
     */
    int breakMode = MARK_NONE;
    int breakModeOrigin = MARK_NONE;
    /**
     * Directory of a local docURL: absolute, with forward slashes and a trailing slash. Image
     * sources resolve against it when absoluteBase is false.
     */
    private String documentDir;
    /**
     * True when documentUrl is a URL: an empty docURL, or one starting with http:, https or file:
     * that parses. False when docURL is treated as a file path.
     */
    private boolean absoluteBase = false;
    private URL documentUrl;
    /**
     * Resolved from the page URL. Relative image sources resolve against it first, then against
     * fallbackBaseUrl, and against documentUrl only when both are null.
     */
    protected URL baseUrl = null;
    protected URL fallbackBaseUrl = null;
    /**
     * Open lists, innermost last, as "ul", "ol", or "al" for an ol of type a. The top entry sets
     * listKind, and each entry adds 40 to indent.
     */
    protected Stack listStack = new Stack();
    /**
     * Returned by isReady and isDone. The parse methods clear it while reading and set it again
     * when they finish or throw.
     */
    private boolean finished = true;
    boolean boldItalicStyle;
    /**
     * Model receiving the characters and the paragraph properties.
     */
    DocumentEditor document;
    /**
     * Element tree. Its getHead node serves as the root under which paragraphs are attached.
     */
    HtmlDocument bodyFactory;
    /**
     * Element under which the next element or text goes. openElement moves it down, and end tags
     * move it up.
     */
    HtmlElement currentNode;
    /**
     * Element just left, or the one that was current before the last element opened. attachNode
     * places new elements after it when it is a child of the target.
     */
    HtmlElement lastNode;
    /**
     * Describes the inserted section: its length, whether it starts or ends at a paragraph start,
     * whether it is inside a table, and the action type. Null for a plain parse.
     */
    ActionInfo parseContext;
    boolean hasSection;
    /**
     * Index at which updateSection inserts no separating newline and adopts the existing paragraph
     * as sectionEnd instead. It is -1 when unused, and is reset to -1 once a paragraph starts
     * there.
     */
    int firstSectionPos = -1;
    /**
     * Index of the section's last character when the section ends at a paragraph start, else -1.
     * updateSection and emitTag treat reaching it as reaching the existing text after the section.
     */
    int lastSectionPos = -1;
    /**
     * Newline inserted for the tag with id 20 in fragment mode. parse deletes it at the end if it
     * is still a newline in a paragraph of depth 1.
     */
    CharacterNode pendingLineNode;
    /**
     * Element of the first paragraph opened at the section boundary, paired with sectionEnd, the
     * element of the existing paragraph there. parse passes both to rewrapRange.
     */
    HtmlElement sectionStart;
    HtmlElement sectionEnd;
    /**
     * Elements collected at the section boundary and passed to rewrapRange as the ones to keep.
     */
    Vector pendingNodes = new Vector();
    /**
     * Marks a list opened in a section that ends at a paragraph start, so its items can be split
     * again after the parse.
     */
    ListMarker listAnchor;
    /**
     * Set for action type 15, or when tryWrapList moved paragraphs. It makes parse prune the
     * element tree at the end.
     */
    boolean listBreak = false;
    /**
     * Properties of the paragraph most recently created by updateSection.
     */
    Span currentParagraph;
    /**
     * Left indent for new paragraphs: 40 per open list and 40 per blockquote.
     */
    int indent = 0;
    /**
     * Part of indent contributed by blockquotes, 40 per level.
     */
    int quoteIndent = 0;
    /**
     * Position at which the current paragraph started. flushPlain, flushAligned and emitTag
     * compare position against it to see whether the paragraph has content.
     */
    int lineEnd = 0;
    /**
     * True between an anchor start tag with href or name and its end tag. Text then goes through
     * insertLinkText, and images become LinkedImageElement.
     */
    boolean inAnchor = false;
    String anchorHref = null;
    String anchorTarget = null;
    String anchorName = null;
    /**
     * Position at the anchor start. A named anchor that ends at the same position received no
     * content and gets a bullet image.
     */
    int anchorPosition;
    /**
     * Last node inserted inside the current anchor. It links successive linked images, and tells
     * insertLinkText whether the anchor attributes were already copied.
     */
    AnchorNode lastImage = null;
    boolean tableInline = false;
    /**
     * Read by updateSection: a separating newline is inserted only when this is true and lineDone
     * is false. It is set true after text and images and at each paragraph start; preformatted
     * paths clear it.
     */
    boolean atLineStart = true;
    /**
     * Set after a horizontal rule, which already ends its line, so the next updateSection inserts
     * no newline. handleCell also uses it to register that paragraph with the cell.
     */
    boolean lineDone = false;
    /**
     * Line limit for new paragraphs: page.getLineLimit outside lists, 0 inside them.
     */
    int wrapWidth;
    /**
     * Lexer line numbers of the last tag and of the last paragraph start. appendText drops empty
     * preformatted text while the two are equal.
     */
    int lastTagStart;
    int lastTextStart;
    /**
     * Forces updateSection to insert a newline even when the line has no content yet. It is set
     * for paragraphs started at index 0.
     */
    boolean pendingLineBreak = false;
    /**
     * Set in fragment mode. parse then strips whitespace from the tables only, before the general
     * trim.
     */
    boolean skipText = false;
    boolean firstLine = true;
    boolean fragmentMode = false;
    CssHandler cssParser;
    /**
     * Position at which a tag with id 31 opened. If its end tag comes at the same position, the
     * element got no content and is given an empty paragraph.
     */
    int markPosition = -1;
    /**
     * Position and tag of the list item being read. An item that ends where it began still gets
     * its paragraph.
     */
    int listStartPos = 0;
    HtmlTag listTag;
    HtmlTag anchorTag;
    /**
     * Table, row and cell that content currently goes into; null outside tables. While activeTable
     * is set and activeCell is null, updateSection wraps stray content in an implied cell.
     */
    TableGrid activeTable = null;
    Row activeRow = null;
    Cell activeCell = null;
    /**
     * Count of tables opened inside a cell. While it is above zero, table, row and cell tags are
     * stored as plain markers by emitTag instead of building a grid.
     */
    int nestedCellDepth = 0;
    /**
     * While true, with a table open but no cell, absorbIntoTable takes tokens as raw content of
     * the tree instead of document characters.
     */
    boolean cellDirect = true;
    /**
     * Set when the insertion lands in an existing table cell. The final newline and the first
     * stepped-back paragraph are then registered with that cell.
     */
    boolean skipCell = false;
    /**
     * False when a table start tag reuses the existing table at the insertion index. Row and cell
     * start tags then reuse row 0 and its cell 0 instead of creating new ones.
     */
    boolean tableOpen = true;
    /**
     * Number of tables the section contains, from parseContext. openTable decrements it, and a
     * table start tag reuses the existing table only once it has reached zero.
     */
    int tableDepth;
    /**
     * Stored start tags awaiting their end node: ElementItem for defined tags, ElementNode for
     * others.
     */
    Stack openCharTags = new Stack();
    /**
     * Start markers of tags without a FontSetting, waiting for their end marker. matchClosing
     * pairs and removes them.
     */
    Stack openByteTags = new Stack();
    /**
     * FontSetting for each custom tag name, from page.getTagFlags. A tag with an entry is stored
     * as an ElementItem.
     */
    Hashtable tagRules;
    /**
     * Kind byte of the next paragraph. 6 is the default; 8 is set inside some div contexts and by
     * tag id 31. The block tags with ids 1 to 7 and 21 set their own values.
     */
    private byte nextKind = 6;
    /**
     * Alignment given to new paragraphs. flushAligned resets it to none after centered text.
     */
    TextAlign fontFace = TextAlign.none;
    /**
     * List style of new paragraphs, taken from the top of listStack while a list is open.
     */
    ListType listKind = ListType.NORMAL;
    /**
     * When true, pre counts as a block tag in isParagraphTag and isBlockTag, and leaving a pre
     * through closeBlockElement ends preformatted mode.
     */
    static boolean stripPre = true;
    /**
     * Tags that closeBlockElement, openTable and openElement leave before opening another block.
     */
    String[] blockTags = new String[] {"p", "pre", "h1", "h2", "h3", "h4", "h5", "h6"};
    String[] cellTags = new String[] {"th", "td"};
    String[] listTags = new String[] {"ol", "ul"};
    EditorSettings page;
    /**
     * Created by the first insertImage and started when parse completes, so images are fetched
     * once every node is in place.
     */
    ImageLoader imageLoader = null;
    /**
     * List stack saved when a table opens and restored at its end, since table content starts with
     * no list context.
     */
    Stack savedStack = null;
    /**
     * Set by insertHorizontalRule when the rule is at lastSectionPos. updateSection then inserts
     * no extra newline there for a section that starts at a paragraph start.
     */
    private boolean inPreText = false;
    /**
     * Lets rewrapRange run once per parse. tryWrapList clears it before each call it makes.
     */
    private boolean reentryGuard = false;
    /**
     * Text token held back so that a trailing space can be dropped when a block tag follows.
     * flushPendingText writes it out.
     */
    private String pendingSpace = null;
    /**
     * Inline elements opened by openElement whose end has not been seen yet. popOpenNodes removes
     * closed ones, and flushPending resolves those still open at the end.
     */
    Stack openNodes = new Stack();
    /**
     * Size values for font size attributes, read by index through fontSizes. In pt mode, case 8 of
     * dispatchTag maps each one to a smaller point value.
     */
    public static final int FONT_SIZE_1 = 0;
    public static final int FONT_SIZE_2 = 10;
    public static final int FONT_SIZE_3 = 12;
    public static final int FONT_SIZE_4 = 14;
    public static final int FONT_SIZE_5 = 18;
    public static final int FONT_SIZE_6 = 22;
    public static final int FONT_SIZE_7 = 30;
    public static final int FONT_SIZE_8 = 46;
    int tableBase = 0;

    static {
        // Fills fontSizes in order, so index n holds FONT_SIZE_(n+1). An attribute size of 3 reads
        // index 3, the value 14.
        fontSizes.addElement(new Integer(FONT_SIZE_1));
        fontSizes.addElement(new Integer(FONT_SIZE_2));
        fontSizes.addElement(new Integer(FONT_SIZE_3));
        fontSizes.addElement(new Integer(FONT_SIZE_4));
        fontSizes.addElement(new Integer(FONT_SIZE_5));
        fontSizes.addElement(new Integer(FONT_SIZE_6));
        fontSizes.addElement(new Integer(FONT_SIZE_7));
        fontSizes.addElement(new Integer(FONT_SIZE_8));
    }

    public HtmlParser(EditorSettings page, String docURL,
            String sourceText, DocumentEditor document) throws Exception {
        // Parses a whole document: flags 0 and listStart -1, so fragment mode stays off and
        // breakMode stays MARK_NONE.
        this(page, docURL, sourceText, 0, document, -1);
    }

    /**
     * listStart -1 parses a whole document; any other value parses a fragment inserted there and
     * sets fragmentMode. The paragraph at position decides breakMode: MARK_START at its first
     * character, MARK_END at its last, MARK_MIDDLE otherwise. Position 0 with listStart 0 gives
     * MARK_EMPTY. The model's flags (1 update, 2 insert inside a table) need nothing here: the
     * parser finds the table at position itself.
     */
    public HtmlParser(EditorSettings page, String docURL,
            String sourceText, int flags, DocumentEditor document, int listStart) {
        this.document = document;
        this.bodyFactory = document.getDocumentTree();
        this.page = page;
        if (listStart != -1) {
            skipText = true;
            fragmentMode = true;
            this.listStart = listStart;
        }
        // The insertion index for a fragment, else 0. properties is the paragraph at that index,
        // and lineEnd starts at its beginning.
        position = (listStart >= 0) ? listStart : 0;
        Span properties = this.document.getCellAt(position);
        lineEnd = properties.getStart();
        // Example: for a paragraph covering 10 to 19 (getEnd 20), position 10 gives MARK_START, 19
        // gives MARK_END and 14 gives MARK_MIDDLE. The new content takes that paragraph's kind.
        if (position > 0) {
            pendingBreak = false;
            nextKind = properties.getKind();
            if (properties.getStart() == position) {
                breakMode = MARK_START;
                breakModeOrigin = MARK_START;
            } else if (properties.getEnd() - 1 == position) {
                breakMode = MARK_END;
                breakModeOrigin = MARK_END;
            } else {
                breakMode = MARK_MIDDLE;
                breakModeOrigin = MARK_MIDDLE;
            }
        } else if (listStart == 0) {
            breakMode = MARK_EMPTY;
            breakModeOrigin = MARK_EMPTY;
        }
        cssParser = new CssHandler(this.page, this.page.getStylesheet());
        lastTextStart = 0;
        tagRules = this.page.getTagFlags();
        boldItalicStyle = this.page.usesPhysicalStyles();
        // With no source nothing else is set up, not even the tokenizer, and finished becomes
        // false.
        if (sourceText == null || sourceText.length() == 0) {
            finished = false;
        } else {
            // Insertion inside an existing table: the row and cell holding the index receive the
            // new paragraphs, and content goes into the cell rather than being absorbed as raw
            // table markup.
            activeTable = this.document.lookupRange(position);
            if (activeTable != null) {
                activeRow = activeTable.findRowAt(position);
                activeCell = activeRow.findCellContaining(position);
                cellDirect = false;
                skipCell = true;
            }
            reader = new StringReader(sourceText);
            int startPos = LineEndings.findBodyStart(sourceText);
            int endPos = LineEndings.findBodyEnd(sourceText);
            // tail keeps everything after the body end index for getText.
            if (endPos > startPos || sourceText.startsWith("</", (endPos + 1))) {
                tail = sourceText.substring(endPos + 1);
            }
            lexer = new HtmlTokenizer(reader, false);
            boolean urlParsed = false;
            // The page and base URLs become baseUrl and fallbackBaseUrl. An empty or malformed
            // value leaves the field null.
            String documentBase = null == this.page.getPageUrl() ? null : this.page.getPageUrl().toString();
            if (documentBase != null && !documentBase.equals("")) {
                try {
                    baseUrl = new URL(documentBase);
                } catch (Exception e) {
                }
            }
            String codeBase = null == this.page.getBaseUrl() ? null : this.page.getBaseUrl().toString();
            if (codeBase != null && !codeBase.equals("")) {
                try {
                    fallbackBaseUrl = new URL(codeBase);
                } catch (Exception e) {
                }
            }
            // With no document URL, documentUrl is an http URL with empty host and file, and
            // relative sources resolve against baseUrl or fallbackBaseUrl when those are set.
            if (docURL == null || docURL.length() == 0) {
                try {
                    documentUrl = new URL("http", "", "");
                    absoluteBase = true;
                } catch (Exception e) {
                }
            } else {
                // The first five characters, lower-cased, decide whether docURL is a URL.
                // Backslashes become slashes before it is parsed, and a URL that fails to parse
                // falls through to the file path branch.
                if (docURL.length() > 4) {
                    String urlStart = docURL.substring(0, 5).toLowerCase();
                    if (urlStart.startsWith("http:") || urlStart.startsWith("https")
                            || urlStart.startsWith("file:")) {
                        absoluteBase = true;

                        try {
                            docURL = docURL.replace('\\', '/');
                            documentUrl = new URL(docURL);
                            urlParsed = true;
                        } catch (Exception e) {
                        }
                    }
                }

                // Otherwise docURL is a file path, and documentDir is its directory. Example:
                // "/srv/site/page.htm" gives "/srv/site/"; where the separator is a backslash it
                // is replaced, so the result still uses slashes.
                try {
                    if (!urlParsed) {
                        absoluteBase = false;
                        File baseFile = new File(docURL);
                        documentDir = baseFile.getAbsolutePath();
                        documentDir = documentDir.substring(0, documentDir.lastIndexOf(File.separatorChar)
                                + 1);
                        documentDir = documentDir.replace('\\', '/');
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same value as isDone: true unless the source was empty or a parse method is reading.
     */
    public boolean isReady() {
        return finished;
    }

    /**
     * Closes the reader only if no parse is running and the reader reports ready, then marks the
     * parser finished.
     */
    public void release() {
        try {
            if (finished && reader.ready()) {
                reader.close();
            }
        } catch (IOException e) {
        }
        finished = true;
    }

    public String getCommand() {
        return text;
    }

    public String getText() {
        return tail;
    }

    public int getPosition() {
        return position;
    }

    public boolean isDone() {
        return finished;
    }

    /**
     * Reads tokens from the shared lexer until a start tag named tagName. The tokens read are
     * consumed, so a later parse resumes just after that tag, or at the end of input when false is
     * returned.
     */
    public boolean hasElement(String tagName) throws Exception {
        int tokenResult;
        while (true) {
            tokenResult = lexer.nextToken(advance, false);
            if (tokenResult == -1) {
                break;
            }

            StringBuffer tagString;
            if (lexer.getTokenType() == -3) {
                currentTag = new HtmlTag();
                tagString = lexer.getTokenText();
                HtmlTokenizer.parseTag(tagString, currentTag);
                if (currentTag.getName().equals(tagName) && !currentTag.isClosing()) {
                    return true;
                }
            }
        }
        return false;
    }

    // Token types: -3 tag, -2 text, -4 comment, -5 CDATA, -6 DOCTYPE, -7 processing instruction.
    public boolean isWellFormed() throws Exception {
        // Builds the element tree from the markup before the body, nesting elements under
        // currentNode. It returns true on the body start tag, leaving the lexer there for parse,
        // and false when the input ends first.
        boolean foundBody = false;
        HtmlElement headElement = null;
        StringBuffer scriptBuf;
        try {
            // Line numbers are tracked so appendText can tell text that sits on the same line as
            // the last tag.
            lastTextStart = lexer.getLineNumber();
            text = "";
            finished = false;
            scriptBuf = new StringBuffer();
            while (lexer.nextToken(advance, false) != -1) {
                int tokenType = lexer.getTokenType();
                lastTagStart = lexer.getLineNumber();
                if (lastTagStart != lastTextStart) {
                    lastTextStart = lastTagStart;
                }
                if (tokenType == -3) {
                    currentTag = new HtmlTag();
                    HtmlTokenizer.parseTag(lexer.getTokenText(), currentTag);
                    if (!currentTag.getName().startsWith("!") && !currentTag.getName().startsWith("?")) {
                        // The first start tag becomes the root. In a whole-document parse it is
                        // set as the document tree's root.
                        if (currentNode == null && !currentTag.isClosing()) {
                            headElement = (HtmlElement) createNode(currentTag);
                            currentNode = headElement;
                            parseTagStyle(currentNode, currentTag, false);
                            if (!fragmentMode) {
                                bodyFactory.setRoot(currentNode);
                            }
                        } else if (currentNode != null && currentNode.getTagName().equals("script") && (!currentTag.isClosing() || !currentTag.getName().equals("script"))) {
                            // Inside a script element, any tag except the script's own end tag is
                            // rebuilt as text, with angle brackets, slash and empty-tag marker
                            // restored, and added to the script.
                            scriptBuf.setLength(0);
                            scriptBuf.append("<");
                            if (currentTag.isClosing()) {
                                scriptBuf.append('/');
                            }
                            scriptBuf.append(lexer.getTokenText().toString());
                            if (currentTag.isEmptyTag()) {
                                scriptBuf.append(" /");
                            }
                            scriptBuf.append('>');
                            currentNode.appendText(scriptBuf);
                        } else if (!currentTag.isClosing() && currentNode != null) {
                            // Any other start tag is appended under currentNode and becomes
                            // current.
                            headElement = (HtmlElement) createNode(currentTag);
                            parseTagStyle(headElement, currentTag, false);
                            currentNode.appendChild(headElement);
                            currentNode = headElement;
                        } else if (currentTag.isClosing() && currentNode != null) {
                            // An end tag moves the cursor one level up without checking its name.
                            currentNode = (HtmlElement) currentNode.getParent();
                        }
                        // Stylesheets linked for all media, screen or no media are read relative
                        // to documentUrl and fed to the CSS parser in mode 2. A failed fetch or
                        // parse is ignored.
                        if (!fragmentMode && currentTag.getName().equals("link")) {
                            String mediaType = currentTag.getAttribute("media");
                            String relValue = currentTag.getAttribute("rel");
                            if (relValue != null && relValue.equals("stylesheet") && (mediaType == null || mediaType.equals("all") || mediaType.equals("screen"))) {
                                try {
                                    URL styleUrl = new URL(documentUrl, currentTag.getAttribute("href"));
                                    String styleSheet = StreamUtil.readText(page, styleUrl.toString());
                                    cssParser.setBaseUrl(styleUrl);
                                    cssParser.parseByMode(styleSheet, (byte) 2);
                                } catch (Exception styleError) {
                                }
                            }
                        }
                        // Text gathered before the first element is attached as leading text of
                        // the element just handled.
                        if (currentNode != null && pendingText.length() != 0) {
                            currentNode.appendLeadingText(pendingText);
                            pendingText.setLength(0);
                        }
                        // A tag written as empty has no content, so the cursor returns to its
                        // parent at once.
                        if (currentTag.isEmptyTag() && currentNode != null) {
                            currentNode = (HtmlElement) currentNode.getParent();
                        }
                        // At the body start tag, a body element without a parent is replaced by
                        // the tree's getHead node, which takes its attributes and styles; in a
                        // whole-document parse a body element inside the tree only gets its
                        // styles. Either way the method stops here.
                        if (currentTag.getName().equals("body") && !currentTag.isClosing()) {
                            if (fragmentMode || headElement == null || !headElement.getTagName().equals("body") || headElement.getParent() == null) {
                                if (headElement.getParent() == null) {
                                    currentNode = (HtmlElement) bodyFactory.getHead();
                                    currentNode.setAttributes(headElement.getAttributes());
                                    currentNode.applyStyles(bodyFactory.getIds(), bodyFactory.getNames(), page);
                                }
                            } else {
                                headElement.applyStyles(bodyFactory.getIds(), bodyFactory.getNames(), page);
                            }
                            return true;
                        }
                    } else {
                        // Names starting with ! or ? are kept as text wrapped in angle brackets:
                        // one per line in pendingText before any element exists, else on the last
                        // child of currentNode or on currentNode itself.
                        StringBuffer bufferStr = lexer.getTokenText();
                        bufferStr.insert(0, "<");
                        bufferStr.append(">");
                        if (currentNode == null) {
                            if (pendingText.length() != 0) {
                                pendingText.append("\r\n");
                            }
                            pendingText.append(bufferStr.toString());
                        } else if (currentNode.hasChildren()) {
                            ((HtmlElement) currentNode.lastChild()).appendText(bufferStr);
                        } else {
                            currentNode.appendText(bufferStr);
                        }
                    }
                } else if (tokenType == -2 || tokenType == -4 || tokenType == -6 || tokenType == -5 || tokenType == -7) {
                    // Comments, doctype, CDATA and processing instructions get their delimiters
                    // back and are kept as text, like plain text. A text token that is exactly
                    // &nbsp; is dropped.
                    if (currentNode == null) {
                        if (tokenType == -4) {
                            pendingText.append(lexer.getTokenText().append("-->").insert(0, "<!--").toString());
                        } else if (tokenType == -6) {
                            pendingText.append(lexer.getTokenText().append(">").insert(0, "<!DOCTYPE").toString());
                        } else if (tokenType == -5) {
                            pendingText.append(lexer.getTokenText().append("]]>").insert(0, "<![CDATA[").toString());
                        } else if (tokenType == -7) {
                            pendingText.append(lexer.getTokenText().append("?>").insert(0, "<?"));
                        } else if (!lexer.getTokenText().toString().equals("&nbsp;")) {
                            pendingText.append(lexer.getTokenText().toString());
                        }
                    } else if (!fragmentMode && currentNode.getTagName().equals("style") && tokenType != -6) {
                        // In a whole-document parse, text inside a style element (except a doctype
                        // token) is parsed as CSS in mode 0 instead of being kept.
                        try {
                            cssParser.parseByMode(lexer.getTokenText().toString(), (byte) 0);
                        } catch (Exception cssError) {
                        }
                    } else if (tokenType == -4) {
                        currentNode.appendText(lexer.getTokenText().append("-->").insert(0, "<!--"));
                    } else if (tokenType == -6) {
                        currentNode.appendText(lexer.getTokenText().append(">").insert(0, "<!DOCTYPE"));
                    } else if (tokenType == -5) {
                        currentNode.appendText(lexer.getTokenText().append("]]>").insert(0, "<![CDATA["));
                    } else if (tokenType == -7) {
                        currentNode.appendText(lexer.getTokenText().append("?>").insert(0, "<?"));
                    } else if (!lexer.getTokenText().toString().equals("&nbsp;")) {
                        currentNode.appendText(lexer.getTokenText());
                    }
                }
            }
        } catch (Exception err) {
            finished = true;
            throw err;
        }
        return foundBody;
    }

    public void parseHead() throws Exception {
        // Rebuilds the head element from the tokens up to the head end tag. The head's children
        // are cleared and the page stylesheet reset, then new elements nest as in isWellFormed,
        // reloading linked and inline styles.
        StringBuffer scriptBuf;
        HtmlElement headNode;
        try {
            lastTextStart = lexer.getLineNumber();
            text = "";
            finished = false;
            HtmlElement headElement = null;
            scriptBuf = new StringBuffer();
            headNode = (HtmlElement) bodyFactory.getBody(); // in 003 getBody answers the head, getHead the body
            // A missing head is created as the root's first child. An existing one loses all its
            // children, so the head is rebuilt from scratch.
            if (headNode == null) {
                headNode = new HtmlElement("head");
                bodyFactory.getRoot().insertBefore(headNode, bodyFactory.getRoot().firstChild());
            } else {
                while (headNode.hasChildren()) {
                    headNode.removeNode(headNode.firstChild(), false);
                }
            }
            headNode.setText("");
            // Stylesheet rules and class rules are cleared, so only the styles read from the new
            // head apply.
            page.getStylesheet().resetAll();
            page.getStylesheet().clearClassRules();
            while (lexer.nextToken(advance, false) != -1) {
                int tokenKind = lexer.getTokenType();
                lastTagStart = lexer.getLineNumber();
                if (lastTagStart != lastTextStart) {
                    lastTextStart = lastTagStart;
                }
                if (tokenKind == -3) {
                    currentTag = new HtmlTag();
                    HtmlTokenizer.parseTag(lexer.getTokenText(), currentTag);
                    // The head end tag stops the loop; the remaining tokens stay in the lexer for
                    // the next read.
                    if (currentTag.getName().equals("head") && currentTag.isClosing()) {
                        break;
                    }
                    if (!currentTag.getName().startsWith("!") && !currentTag.getName().startsWith("?")) {
                        if (headNode != null && headNode.getTagName().equals("script") && (!currentTag.isClosing() || !currentTag.getName().equals("script"))) {
                            scriptBuf.setLength(0);
                            scriptBuf.append("<");
                            if (currentTag.isClosing()) {
                                scriptBuf.append('/');
                            }
                            scriptBuf.append(lexer.getTokenText().toString());
                            if (currentTag.isEmptyTag()) {
                                scriptBuf.append(" /");
                            }
                            scriptBuf.append('>');
                            headNode.appendText(scriptBuf);
                        } else if (!currentTag.isClosing() && headNode != null) {
                            headElement = (HtmlElement) createNode(currentTag);
                            parseTagStyle(headElement, currentTag, false);
                            headNode.appendChild(headElement);
                            // Only tags with content become current; empty ones stay as leaves.
                            if (!currentTag.isEmptyTag()) {
                                headNode = headElement;
                            }
                        } else if (currentTag.isClosing() && headNode != null) {
                            headNode = (HtmlElement) headNode.getParent();
                        }
                        // Stylesheet links are loaded here in every mode, while isWellFormed skips
                        // them for fragments.
                        if (currentTag.getName().equals("link")) {
                            String mediaType = currentTag.getAttribute("media");
                            String relValue = currentTag.getAttribute("rel");
                            if (relValue != null && relValue.equals("stylesheet") && (mediaType == null || mediaType.equals("all") || mediaType.equals("screen"))) {
                                try {
                                    URL styleUrl = new URL(documentUrl, currentTag.getAttribute("href"));
                                    String styleSheet = StreamUtil.readText(page, styleUrl.toString());
                                    cssParser.setBaseUrl(styleUrl);
                                    cssParser.parseByMode(styleSheet, (byte) 2);
                                } catch (Exception styleError) {
                                }
                            }
                        }
                        if (headNode != null && pendingText.length() != 0) {
                            headNode.appendLeadingText(pendingText);
                            pendingText.setLength(0);
                        }
                        if (currentTag.isEmptyTag() && currentNode != null) {
                            headNode = (HtmlElement) headNode.getParent();
                            continue;
                        }
                        continue;
                    }
                    // Tags starting with ! or ? are kept as text wrapped in angle brackets, as in
                    // isWellFormed.
                    StringBuffer bufferStr = lexer.getTokenText();
                    bufferStr.insert(0, "<");
                    bufferStr.append(">");
                    if (currentNode == null) {
                        if (pendingText.length() != 0) {
                            pendingText.append("\r\n");
                        }
                        pendingText.append(bufferStr.toString());
                        continue;
                    }
                    if (currentNode.hasChildren()) {
                        ((HtmlElement) currentNode.lastChild()).appendText(bufferStr);
                        continue;
                    }
                    currentNode.appendText(bufferStr);
                    continue;
                }
                // Tokens of any other type are ignored.
                if (tokenKind != -2 && tokenKind != -4 && tokenKind != -6 && tokenKind != -5 && tokenKind != -7) {
                    continue;
                }
                if (headNode == null) {
                    if (tokenKind == -4) {
                        pendingText.append(lexer.getTokenText().append("-->").insert(0, "<!--").toString());
                    } else if (tokenKind == -6) {
                        pendingText.append(lexer.getTokenText().append(">").insert(0, "<!DOCTYPE").toString());
                    } else if (tokenKind == -5) {
                        pendingText.append(lexer.getTokenText().append("]]>").insert(0, "<![CDATA[").toString());
                    } else if (tokenKind == -7) {
                        pendingText.append(lexer.getTokenText().append("?>").insert(0, "<?").toString());
                    } else if (!lexer.getTokenText().toString().equals("&nbsp;")) {
                        pendingText.append(lexer.getTokenText().toString());
                    }
                    continue;
                }
                // Style element text is parsed as CSS in mode 0 rather than stored.
                if (headNode.getTagName().equals("style") && tokenKind != -6) {
                    try {
                        cssParser.parseByMode(lexer.getTokenText().toString(), (byte) 0);
                    } catch (Exception cssError) {
                    }
                    continue;
                }
                if (tokenKind == -4) {
                    headNode.appendText(lexer.getTokenText().append("-->").insert(0, "<!--"));
                    continue;
                }
                if (tokenKind == -6) {
                    headNode.appendText(lexer.getTokenText().append(">").insert(0, "<!DOCTYPE"));
                    continue;
                }
                if (tokenKind == -5) {
                    headNode.appendText(lexer.getTokenText().append("]]>").insert(0, "<![CDATA["));
                    continue;
                }
                if (tokenKind == -7) {
                    headNode.appendText(lexer.getTokenText().append("?>").insert(0, "<?"));
                    continue;
                }
                if (!lexer.getTokenText().toString().equals("&nbsp;")) {
                    headNode.appendText(lexer.getTokenText());
                }
            }
        } catch (Exception err) {
            finished = true;
            throw err;
        }
        finished = true;
    }

    public boolean parse() throws Exception {
        // Parses without a section description: hasSection stays false, and both section positions
        // stay -1.
        return parse(null, null);
    }

    public boolean parse(ActionInfo parseUnit, com.dallator.eop.editor.DocumentEditor.BlockContext selected) throws Exception {
        // With a non-empty section, firstSectionPos is the insertion index when the section starts
        // at a paragraph start but does not end at one. lastSectionPos is its last index when it
        // ends at one. Example: position 40, length 5 and end at start give lastSectionPos 44.
        parseContext = parseUnit;
        hasSection = (parseUnit != null) ? true : false;
        if (hasSection && parseContext.getLength() > 0) {
            firstSectionPos = (parseContext.isStartAtStart() && !parseContext.isEndAtStart()) ? position : -1;
            lastSectionPos = (parseContext.isEndAtStart()) ? position + parseContext.getLength() - 1 : -1;
            // A section that is not inside a table drops the table found by the constructor, so
            // content is not routed into its cell.
            if (!parseContext.isInsideTable() && activeTable != null) {
                activeTable = null;
                activeRow = null;
                activeCell = null;
                cellDirect = true;
                skipCell = false;
            }
            tableDepth = parseContext.getTableCount();
        }
        // In fragment mode currentNode is placed where the fragment joins the tree. Between two
        // characters of a paragraph it is their elements' common ancestor; at a paragraph start it
        // is the paragraph's element.
        if (fragmentMode) {
            Span properties = document.getCellAt(position);
            pendingBreak = false;
            if (properties.getStart() != position) {
                currentNode = (HtmlElement) document.getChar(position - 1).getParent().commonAncestor(document.getChar(position).getParent());
            } else {
                currentNode = (HtmlElement) properties.getParent();
                if (document.getFirstIndex() == position) {
                    // At the document start, a section inside a table starts from the head's child
                    // leading to the paragraph, and other sections start from the head itself.
                    if (hasSection && parseContext.isInsideTable()) {
                        currentNode = (HtmlElement) TreeNode2.childTowards(bodyFactory.getHead(), properties.getParent());
                    } else if (hasSection) {
                        currentNode = (HtmlElement) bodyFactory.getHead();
                    }
                }
                // A section outside tables must not nest into a table, so the cursor moves to the
                // table's parent.
                if (hasSection && !parseContext.isInsideTable() && currentNode.hasAncestor("table")) {
                    currentNode = (HtmlElement) currentNode.findAncestor("table").getParent();
                }
            }
            // For sections not at the document start, the new content continues the element of the
            // preceding character. Action type 15 at a paragraph start, and an insertion at the
            // start of the active cell, keep the choice made above.
            if (hasSection && position != document.getFirstIndex() && ((!hasSection || parseContext.getActionType() != 15) || properties.getStart() != position) && (!hasSection || activeCell == null || activeCell.getStartPosition() != position)) {
                currentNode = (HtmlElement) document.getChar(position - 1).getParent();
            }
            // Self-closing elements cannot take children, so the cursor climbs past them.
            while (currentNode.isSelfClosing()) {
                currentNode = (HtmlElement) currentNode.getParent();
            }
            // A section starting at a paragraph start outside p, headings and pre opens its own
            // paragraph before its first content.
            if (hasSection && parseContext.isStartAtStart() && !isBlockTag(currentNode.getTagName())) {
                pendingBreak = true;
            }
            if (hasSection && parseContext.getActionType() == 15) {
                listBreak = true;
            }
            String[] ancestorTags = new String[] {"ul", "ol", "blockquote", "td", "th"};

            HtmlElement baseNode;
            // Rebuilds the list context from the surrounding lists and blockquotes, outermost
            // entry first, stopping at the active cell's element. Example: inside an ol of type a
            // within a blockquote, listStack becomes [al], indent 80 and quoteIndent 40.
            for (HtmlElement selfNode = currentNode; null != selfNode && (baseNode = (HtmlElement) selfNode.findClosestByTags(ancestorTags, true)) != null && (null == activeCell || activeCell.getParentElement() != baseNode); selfNode = (HtmlElement) baseNode.getParent()) {
                if (baseNode.getTagName().equals("ol")) {
                    String typeValue = baseNode.getAttributes().getProperty("type");
                    if (typeValue != null && typeValue.equalsIgnoreCase("a")) {
                        listStack.insertElementAt("al", 0);
                    } else {
                        listStack.insertElementAt("ol", 0);
                    }
                    indent += 40;
                } else if (baseNode.getTagName().equals("ul")) {
                    listStack.insertElementAt("ul", 0);
                    indent += 40;
                } else if (baseNode.getTagName().equals("blockquote")) {
                    indent += 40;
                    quoteIndent += 40;
                }
            }
            // The innermost list sets listKind, and list paragraphs get no line limit.
            if (!listStack.empty()) {
                String listType = (String) listStack.peek();
                if (listType.equals("ul")) {
                    listKind = ListType.BULLET_LIST;
                } else if (listType.equals("ol")) {
                    listKind = ListType.NUMBERED_LIST;
                } else if (listType.equals("al")) {
                    listKind = ListType.ALPHABET_LIST;
                }
                wrapWidth = 0;
            }
        }
        boolean foundBodyEnd = false;
        StyledElement newBlockNode = null;
        StringBuffer scriptBuf = new StringBuffer();
        try {
            // Main loop over the body tokens; hasSection is passed through to the tokenizer.
            while (lexer.nextToken(advance, hasSection) != -1) {
                int tokenKind = lexer.getTokenType();
                // Held text is written before any non-tag token, keeping its trailing space.
                if (tokenKind != -3) {
                    flushPendingText(false);
                }
                if (preformatted && firstLine) {
                    lastTextStart = lastTagStart;
                    firstLine = false;
                }
                if (tokenKind == -3) {
                    currentTag = new HtmlTag();
                    HtmlTokenizer.parseTag(lexer.getTokenText(), currentTag);
                    boolean isBlockElement = StyledElement.isBlockTag(currentTag.getName(), page.getTagList());
                    if (!isBlockElement) {
                        lexer.markTokenStart();
                    }
                    // Held text is written before the tag, and a block tag makes it drop its final
                    // space. Example: text "foo " followed by a block tag inserts "foo".
                    if (null != pendingSpace) {
                        if (isBlockElement) {
                            flushPendingText(true);
                        } else {
                            flushPendingText(false);
                        }
                    }
                    if (currentTag.getName().equals("body") && currentTag.isClosing()) {
                        foundBodyEnd = true;
                        break;
                    }
                    // Known tags (non-zero id) go to dispatchTag unless inside a script. With a
                    // table open but no cell, tags other than the table, row and cell ids are
                    // handed to absorbIntoTable instead.
                    if (currentTag.getTagId() != 0 && !inScript) {
                        if (activeTable != null && activeCell == null && currentTag.getTagId() != 22 && currentTag.getTagId() != 23 && currentTag.getTagId() != 25 && currentTag.getTagId() != 24) {
                            absorbIntoTable(currentTag.toString());
                        } else {
                            cellDirect = false;
                            dispatchTag();
                        }
                    } else if (!absorbIntoTable(currentTag.toString())) {
                        // Unknown tags, and tags inside a script, are offered to absorbIntoTable
                        // first. Otherwise script and embed start and end tags switch their modes
                        // on and off.
                        if (currentTag.getName().equals("script")) {
                            if (!currentTag.isClosing()) {
                                inScript = true;
                            } else {
                                inScript = false;
                            }
                            scriptNode = null;
                        } else if (currentTag.getName().equals("applet") || currentTag.getName().equals("object") || currentTag.getName().equals("iframe") || currentTag.getName().equals("map")) {
                            if (!currentTag.isClosing()) {
                                embedTagName = currentTag.getName();
                            } else {
                                embedTagName = null;
                            }
                            embedNode = null;
                        }
                        // Outside scripts and embeds, and for the script or embed tags themselves,
                        // the tag is stored as a marker node. Inner tags of a script or embed are
                        // rebuilt as text and appended to scriptNode, the first one creating it.
                        if (!inScript && null == embedTagName || currentTag.getName().equals("applet") || currentTag.getName().equals("object") || currentTag.getName().equals("iframe") || currentTag.getName().equals("map") || currentTag.getName().equals("script")) {
                            emitTag();
                        } else {
                            scriptBuf.setLength(0);
                            scriptBuf.append("<");
                            if (currentTag.isClosing()) {
                                scriptBuf.append('/');
                            }
                            scriptBuf.append(lexer.getTokenText().toString());
                            if (currentTag.isEmptyTag()) {
                                scriptBuf.append(" /");
                            }
                            scriptBuf.append('>');
                            if (scriptNode == null) {
                                scriptNode = emitComment(scriptBuf.toString());
                            } else {
                                scriptNode.setValue(scriptBuf.insert(0, scriptNode.getValue()).toString());
                            }
                        }
                    }
                } else if (tokenKind == -2) {
                    if (!absorbIntoTable(lexer.getTokenText().toString())) {
                        // Script text is trimmed and stripped of a leading <!-- and a trailing -->
                        // before it creates the script node. Later pieces are appended to its
                        // value untrimmed.
                        if (inScript) {
                            String scriptText = lexer.getTokenText().toString().trim();
                            if (scriptText.startsWith("<!--")) {
                                scriptText = scriptText.substring(4, scriptText.length());
                            }
                            if (scriptText.endsWith("-->")) {
                                scriptText = scriptText.substring(0, scriptText.length() - 3);
                            }
                            if (scriptNode == null) {
                                scriptNode = emitComment(scriptText);
                            } else {
                                scriptNode.setValue(lexer.getTokenText().insert(0, scriptNode.getValue()).toString());
                            }
                        } else if (null != embedTagName) {
                            // Each text piece inside an object becomes an ObjectElement at
                            // position and is reloaded. Inside other embed tags the first piece
                            // creates a type 4 text node, and later pieces are appended to it.
                            String embedText = lexer.getTokenText().toString();
                            if (embedTagName.equals("object") && embedNode == null) {
                                // An object's inner html becomes its plug-in element, which shows and uploads it.
                                ObjectElement objectNode = new ObjectElement(page, embedText, currentNode);
                                document.insertChar(position++, objectNode);
                                objectNode.reload();
                            } else if (embedNode == null) {
                                embedNode = emitText(embedText, 4);
                            } else {
                                embedNode.setValue(lexer.getTokenText().insert(0, embedNode.getValue()).toString());
                            }
                        } else {
                            StringBuffer stringBuffer = lexer.getTokenText();
                            // A leading space is always collapsed at a paragraph start outside a
                            // section; elsewhere only the check below collapses it, and
                            // preformatted text keeps it.
                            int checkStart = document.getCellAt(position).getStart();
                            boolean isLineStart = (checkStart == position);
                            boolean canCollapse = false;
                            if (!preformatted && stringBuffer.charAt(0) == ' ') {
                                if (!isLineStart || hasSection) {
                                    // the leading space is dropped only when everything before it in the paragraph is of a collapsible type
                                    for (int m = position - 1; m >= checkStart; m--) {
                                        NodeKind nodeType = document.getKind(m);
                                        if (nodeType != NodeKind.CUSTOM_TAG && nodeType != NodeKind.UNSUPPORTED_TAG) {
                                            canCollapse = false;
                                            break;
                                        }
                                        canCollapse = true;
                                    }
                                } else {
                                    canCollapse = true;
                                }
                            }
                            // pendingSpace holds the text without its leading space when
                            // collapsing. With a section at the paragraph start the loop above
                            // runs zero times, so the space is kept.
                            pendingSpace = (canCollapse) ? stringBuffer.toString().substring(1) : stringBuffer.toString();
                            // Text is written at once in sections, in preformatted blocks, or when
                            // it does not end with a space. Text ending with a space waits, so a
                            // following block tag can trim it.
                            if (hasSection || preformatted || null == stringBuffer || 0 >= stringBuffer.length() || stringBuffer.charAt(stringBuffer.length() - 1) != ' ') {
                                flushPendingText(false);
                            }
                        }
                    }
                } else if (tokenKind == -4) {
                    // Comments inside a script join the script node; elsewhere each becomes its
                    // own comment node.
                    String commentStr = new String((new StringBuffer()).append("<!--").append(lexer.getTokenText().toString()).append("-->").toString());
                    if (!absorbIntoTable(commentStr)) {
                        if (inScript) {
                            if (scriptNode == null) {
                                scriptNode = emitComment(lexer.getTokenText().toString());
                            } else {
                                scriptNode.setValue(lexer.getTokenText().insert(0, scriptNode.getValue()).toString());
                            }
                        } else {
                            emitComment(lexer.getTokenText().toString());
                        }
                    }
                } else if (tokenKind == -5) {
                    // CDATA, doctype and processing instruction contents become special nodes of
                    // types 1, 2 and 3, unless absorbed into an open table.
                    String cdataStr = lexer.getTokenText().toString();
                    if (!absorbIntoTable(cdataStr)) {
                        emitText(cdataStr, 1);
                    }
                } else if (tokenKind == -6) {
                    String doctypeStr = lexer.getTokenText().toString();
                    if (!absorbIntoTable(doctypeStr)) {
                        emitText(doctypeStr, 2);
                    }
                } else if (tokenKind == -7) {
                    String piStr = lexer.getTokenText().toString();
                    if (!absorbIntoTable(piStr)) {
                        emitText(piStr, 3);
                    }
                }
                // After a non-tag token that did not leave text waiting, the open inline entries
                // at the cursor are taken off openNodes.
                if (tokenKind != -3 && (tokenKind != -2 || null == pendingSpace)) {
                    popOpenNodes(currentNode);
                }
            }
            // Flushes the last held text, dropping its trailing space.
            flushPendingText(true);
            // When the section ends before a rule or an empty tag, the newline ending the current
            // paragraph is moved to the paragraph's element if it belonged to another element.
            if (parseContext != null && (parseContext.isEndBeforeHr() || parseContext.isEndEmptyTag())) {
                Span properties = document.getCellAt(position);
                CharacterNode textNode;
                if (properties.getEnd() == position + 1 && (textNode = document.getChar(position)).getChar() == '\n' && textNode.getParent() != properties.getParent()) {
                    textNode.setParent(properties.getParent());
                }
            }
            // For a section ending at a paragraph start, a paragraph with the default kind is
            // opened if none was. Then the inserted elements are rewrapped into the existing
            // paragraph's element, and lists across the join are merged.
            if (fragmentMode && hasSection && parseContext.isEndAtStart() && !parseContext.isEndBeforeHr() && !parseContext.isEndEmptyTag()) {
                if (sectionStart == null) {
                    atLineStart = false;
                    nextKind = 6;
                    updateSection();
                    pendingBreak = false;
                }
                Span properties = document.getCellAt(position);
                if (null != sectionStart && null != sectionEnd) {
                    rewrapRange(sectionStart, sectionEnd, currentNode, properties.getStart(), properties.getEnd(), pendingNodes, (properties.getKind() != 6 && properties.getKind() != 8));
                }
                tryWrapList(sectionStart, sectionEnd, properties);
                if (listAnchor != null && listAnchor.isActive()) {
                    // The list marker goes to the end of the joined paragraph, or one before it
                    // when that is the document end.
                    listAnchor.position = (document.getSize() == properties.getEnd()) ? properties.getEnd() - 1 : properties.getEnd();
                }
            } else if (fragmentMode && hasSection && parseContext.isStartAtStart() && sectionStart != null) {
                // For a section starting at a paragraph start, the inserted paragraph's elements
                // are rewrapped from position to its end.
                Span properties = document.getCellAt(position);
                rewrapRange(sectionStart, sectionEnd, currentNode, position, properties.getEnd(), pendingNodes, (properties.getKind() != 6));
            }
            // A closing newline follows the inserted content when it ends mid-paragraph with text
            // after it (modes none or middle, or empty with a saved suffix), when an empty
            // document still has a requested line break, or when the active cell is still empty.
            int elementCount = document.getSize() - 1;
            if (((breakModeOrigin == MARK_NONE || breakModeOrigin == MARK_MIDDLE || (breakModeOrigin == MARK_EMPTY && pendingSuffix != null)) && elementCount > position && pendingBreak) || (position == 0 && document.getSize() == 0 && pendingBreak && pendingLineBreak) || (activeCell != null && activeCell.size() == 0)) {
                document.insertString(position, "\n", null, false);
                position++;
                TreeNode2 currentElement;
                if (currentNode.findByTag("body", false) != null) {
                    currentElement = currentNode.getParent();
                } else {
                    currentElement = bodyFactory.getHead();
                }
                // The new paragraph is registered with the cell when the insertion was inside an
                // existing cell or the cell was empty, unless the section lies outside tables.
                if ((skipCell && activeCell != null || activeCell != null && activeCell.size() == 0) && (!hasSection || parseContext.isInsideTable())) {
                    activeCell.insertChild(document.getCellAt(position));
                }
                // In middle mode the text after the fragment keeps the split paragraph's
                // properties. A plain paragraph outside currentNode is reused; otherwise a
                // StyledElement with the same tag is created, after a whole-fragment parse has
                // rebuilt the elements between currentNode and the saved element.
                if (pendingPrefix != null) {
                    document.setSpan(position, pendingPrefix);
                    Span paraProp = document.getCellAt(position);
                    if (pendingPrefix.getKind() == 6 && !pendingPrefix.getParent().isDescendant(currentNode)) {
                        paraProp.setParent(pendingPrefix.getParent());
                    } else {
                        if (pendingPrefix.getParent().isDescendant(currentNode) && !hasSection && fragmentMode) {
                            TreeNode2 nestParent = pendingPrefix.getParent();
                            HtmlElement parentNode = currentNode;
                            while (nestParent.getParent() != parentNode) {
                                parentNode = (HtmlElement) TreeNode2.childTowards(parentNode, nestParent);
                                StyledElement blockNode = new StyledElement(parentNode.getTagName());
                                attachNode(currentNode, blockNode, null, position);
                                currentNode = blockNode;
                            }
                            currentElement = currentNode;
                        }
                        newBlockNode = new StyledElement(((HtmlElement) pendingPrefix.getParent()).getTagName());
                        paraProp.setParent(newBlockNode);
                    }
                } else if (pendingSuffix != null) {
                    // With a saved suffix, the paragraph takes those properties and that element
                    // directly.
                    document.setSpan(position, pendingSuffix);
                    document.getCellAt(position).setParent(pendingSuffix.getParent());
                } else {
                    // Otherwise the new paragraph gets a fresh StyledElement with currentNode's
                    // tag.
                    newBlockNode = new StyledElement(currentNode.getTagName());
                }
                // The new element is placed after currentNode under the chosen parent and styled.
                if (newBlockNode != null) {
                    attachNode((HtmlElement) currentElement, newBlockNode, currentNode, position - 1);
                    currentNode = newBlockNode;
                    newBlockNode.applyStyles(bodyFactory.getIds(), bodyFactory.getNames(), page);
                }
            }
            // A fragment has the whitespace stripped from the tables (no lines of its own to trim).
            if (skipText) {
                document.trimWhitespace(null);
            }
            // If the content just before position belongs to a table whose last character is not a
            // newline, a newline is inserted after the table, except when that character is a
            // rule.
            int elementPos = (position > 0) ? position - 1 : 0;
            TableGrid precedingTable = document.lookupRange(elementPos);
            CharacterNode textNode = null;
            if (precedingTable != null) {
                textNode = document.getChar(precedingTable.getBottomOffset() - 1);
            }
            if (precedingTable != null && textNode.getChar() != '\n') {
                if (textNode.getNodeKind() != NodeKind.HARD_RULER) {
                    document.insertString(position, "\n", null, false);
                    position++;
                }
                // In a whole-document parse the text after the table gets root properties and a
                // new p element placed beside the table.
                if (!fragmentMode) {
                    document.setSpan(position, document.getRootCell());
                    TreeNode2 parentElement = precedingTable.getTableNode().getParent();
                    StyledElement newElement = new StyledElement("p");
                    attachNode((HtmlElement) parentElement, newElement, currentNode, position - 1);
                    currentNode = newElement;
                    newElement.applyStyles(bodyFactory.getIds(), bodyFactory.getNames(), page);
                    document.getCellAt(position).setParent(newElement);
                } else if (!hasSection && pendingSuffix != null) {
                    document.setSpan(position, pendingSuffix);
                    document.getCellAt(position).setParent(pendingSuffix.getParent());
                }
            }
            Span paraProp = document.getCellAt(position);
            // For a fragment that does not end at a paragraph start, the text after the fragment
            // is rewrapped so its characters hang under the paragraph the fragment ended in.
            if (fragmentMode && (!hasSection || !parseContext.isEndAtStart())) {
                Span properties = document.getCellAt(listStart);
                Span paraProp2 = document.getCellAt(position);
                HtmlElement markerPara;
                // Climbs from the element at position past self-closing or read-only elements,
                // stopping at the first one that is neither or at a StyledElement.
                for (markerPara = (HtmlElement) document.getChar(position).getParent(); markerPara != null && (markerPara.isSelfClosing() || markerPara.isReadOnly()) && !(markerPara instanceof StyledElement); markerPara = (HtmlElement) markerPara.getParent()) {
                }
                // rewrapFlag marks a fragment inserted inside one paragraph whose element at
                // position is an inline element with the same tag as currentNode but a different
                // node. It stands only if the branches from their common ancestor down to each
                // have the same tag.
                boolean rewrapFlag = (hasSection && properties == paraProp2 && properties.getStart() < listStart && position > listStart && null != markerPara && !(markerPara instanceof StyledElement) && !markerPara.isReadOnly() && !markerPara.isSelfClosing() && markerPara.getTagName().equals(currentNode.getTagName()) && markerPara != currentNode) ? true : false;
                if (rewrapFlag) {
                    HtmlElement ancestorNode = (HtmlElement) document.getChar(listStart - 1).getParent();
                    TreeNode2 baseParent = currentNode.commonAncestor(ancestorNode);
                    if (null != baseParent && baseParent != ancestorNode && baseParent != currentNode) {
                        TreeNode2 leftChild = TreeNode2.childTowards(baseParent, currentNode);
                        TreeNode2 rightChild = TreeNode2.childTowards(baseParent, ancestorNode);
                        if (null != leftChild && null != rightChild && leftChild instanceof HtmlElement && rightChild instanceof HtmlElement && ((HtmlElement) leftChild).getTagName().equals(((HtmlElement) rightChild).getTagName())) {
                            rewrapFlag = true;
                        } else {
                            rewrapFlag = false;
                        }
                    } else {
                        rewrapFlag = false;
                    }
                }
                // If the fragment stayed within one paragraph and rewrapFlag is false, nothing is
                // moved. Otherwise every element from the first paragraph's characters up to its
                // element is kept, and the characters from position on are re-parented onto the
                // current paragraph's element.
                if (properties == paraProp2 && !rewrapFlag) {
                    if (hasSection) {
                    }
                } else {
                    CharacterNode textNode2;
                    Vector wrapVector = new Vector();
                    HtmlElement startNode = (HtmlElement) properties.getParent();
                    int endPos = properties.getEnd();
                    if (rewrapFlag) {
                        endPos = position;
                    }

                    HtmlElement lastElement = null;
                    for (int i = properties.getStart(); i < endPos; i++) {
                        textNode2 = document.getChar(i);
                        HtmlElement htmlElement3 = (HtmlElement) textNode2.getParent();
                        if (htmlElement3 != lastElement) {
                            lastElement = htmlElement3;
                            for (; htmlElement3 != null; htmlElement3 = (HtmlElement) htmlElement3.getParent()) {
                                if (!wrapVector.contains(htmlElement3)) {
                                    wrapVector.addElement(htmlElement3);
                                }
                                if (htmlElement3 == startNode) {
                                    break;
                                }
                            }
                        }
                    }
                    rewrapRange((HtmlElement) paraProp2.getParent(), startNode, currentNode, position, paraProp2.getEnd(), wrapVector, (!rewrapFlag && paraProp2.getKind() != 6));
                }
                // Lists on either side of the paragraph end are merged when the two paragraphs
                // share an ancestor and neither has a list style.
                TreeNode2 parentNode = document.getCellAt(paraProp2.getEnd()).getParent();
                TreeNode2 commonNode = paraProp2.getParent().commonAncestor(parentNode);
                if (commonNode != null && !BlockList.matchesStyle(paraProp2, "list") && !BlockList.matchesStyle(document.getCellAt(paraProp2.getEnd()), "list")) {
                    listBreak = tryWrapList((HtmlElement) paraProp2.getParent(), (HtmlElement) TreeNode2.childTowards(commonNode, parentNode), paraProp2);
                }
                // Inline elements left open are resolved, then list items are split at position.
                flushPending();
                DocumentUtils.splitListItemsAt(position, paraProp.getStart(), document);
            }
            // The trailing spaces of the paragraphs go (trimWhitespace, which also strips the
            // tables); an inserted section strips the tables only, so the paragraphs keep the
            // length its action counts. The removed characters and pendingSkip both shift
            // position. Adding pendingSkip undoes the one-character step back made in updateSection.
            position += document.trimWhitespace(hasSection ? null : document.getCellRange(document.getFirstIndex(), document.getSize()));
            position += pendingSkip;
            // When the document holds a single character and the head has no children, that
            // paragraph becomes a plain kind 6 paragraph directly under the head.
            int checkIndex = document.getSize() - 1;
            if (checkIndex == 0) {
                TreeNode2 root = bodyFactory.getHead();
                if (!root.hasChildren()) {
                    Span properties = document.getCellAt(checkIndex);
                    properties.setParent(root);
                    properties.setMode(ListType.NORMAL);
                    properties.setKind((byte) 6);
                    properties.setAlignment(TextAlign.none);
                }
                if (!document.getCellAt(checkIndex).getParent().contains(bodyFactory.getHead())) {
                    bodyFactory.getHead().appendChild(document.getCellAt(checkIndex).getParent());
                }
            }
            // The final character is bound to its paragraph's element.
            document.getChar(checkIndex).setParent(document.getCellAt(checkIndex).getParent());
            // Fragments that touched a paragraph boundary or a list pass every element under the
            // head to DocumentUtils.pruneNodeList.
            if (fragmentMode && (hasSection && (parseContext.isEndAtStart() || parseContext.isStartAtStart()) || listBreak)) {
                Vector rootNodes = new Vector();
                ((HtmlElement) bodyFactory.getHead()).selectMatching("*", false).copyInto(rootNodes);
                DocumentUtils.pruneNodeList(rootNodes, document);
            }
            if (listAnchor != null && listAnchor.isActive()) {
                DocumentUtils.splitListItemsWithTag(listAnchor.position, -1, document, false, listAnchor.target.getTagName());
            }
            if (!fragmentMode) {
                flushPending();
            }
            // The newline remembered for a rule is removed if its paragraph ended up at depth 1,
            // and position moves back with it.
            if (pendingLineNode != null) {
                int lineIndex = document.indexOf(pendingLineNode);
                if (lineIndex != -1 && document.getCellAt(lineIndex).getDepth() == 1 && pendingLineNode.getChar() == '\n') {
                    document.deleteChars(lineIndex, 1);
                    position--;
                }
            }
        } catch (Exception parseError) {
            // On failure the parser is marked finished, a diagnostic with the position is printed,
            // and the exception is rethrown.
            finished = true;
            System.out.println((new StringBuffer()).append("ro-10018\n").append(position).append(", ").append(parseError.toString()).toString());
            parseError.printStackTrace();
            throw parseError;
        }
        finished = true;
        if (imageLoader != null) {
            imageLoader.start();
        }
        pendingLineNode = null;
        // True only when the body end tag was reached; false means the input ran out first.
        return foundBodyEnd;
    }

    void appendText(String txt) {
        appendText(txt, true);
    }

    /**
     * Adds a text token to the document. Entities are decoded when unescaped is set, a pending
     * paragraph is opened for non-space text, and the text goes in as plain text or as anchor
     * text.
     */
    void appendText(String txt, boolean unescaped) {
        String decodedText;
        if (unescaped) {
            decodedText = HtmlTokenizer.unescape(txt);
        } else {
            decodedText = txt;
        }
        // Empty preformatted text on the line of the last paragraph start adds nothing.
        if (decodedText.length() == 0 && lastTextStart == lastTagStart && preformatted) {
            return;
        }
        // A lone space is dropped outside sections when a paragraph is pending or position is at a
        // paragraph start; any other text continues.
        if (!pendingBreak && document.getCellAt(position).getStart() != position || !txt.equals(" ") || hasSection) {
            cellDirect = false;
            // Only non-space text opens the pending paragraph, so a single space never creates
            // one.
            if (pendingBreak && !txt.equals(" ")) {
                pendingBreak = false;
                startSection();
            }
            // Text containing HtmlTag.signature (the writer's marker) is discarded whole.
            if (-1 != txt.indexOf(HtmlTag.signature)) {
                return;
            }
            Span properties = document.getCellAt(position);
            // In empty mode the insertion paragraph's properties are kept for the closing
            // paragraph when that paragraph is plain (kind 6).
            if (breakMode == MARK_EMPTY && properties != null && properties.getKind() == 6) {
                pendingSuffix = BlockList.copyWithRange(properties, 0, 1);
                pendingSuffix.setParent(properties.getParent());
            }
            // Text ends every mode except middle, which updateSection still needs to save
            // pendingPrefix.
            if (breakMode != MARK_MIDDLE) {
                breakMode = MARK_NONE;
            }
            if (decodedText.length() != 0) {
                if (!inAnchor) {
                    insertText(decodedText);
                } else {
                    insertLinkText(decodedText);
                }
            } else if (position == 0 && preformatted) {
                // Empty preformatted text at index 0 only requests a line break.
                pendingLineBreak = true;
            }
        }
    }

    ElementNode emitComment(String text) {
        return emitText(text, 0);
    }

    /**
     * Inserts a special node of tagType holding the text at position and returns it, opening a
     * pending paragraph first. Callers pass 0 for comments and script text, 1 for CDATA, 2 for
     * doctype, 3 for processing instructions and 4 for embed text.
     */
    ElementNode emitText(String text, int tagType) {
        pendingLineNode = null;
        if (pendingBreak) {
            pendingBreak = false;
            startSection();
            if (preformatted) {
                atLineStart = false;
            }
        }
        SpecialNode specialTag = new SpecialNode(tagType);
        specialTag.setName(text);
        ElementNode docNode = new ElementNode(page, specialTag, currentNode);
        document.insertChar(position, docNode);
        position++;
        return docNode;
    }

    /**
     * Stores currentTag as a node in the document. Tags with a FontSetting become ElementItem on
     * openCharTags, others ElementNode on openByteTags, and every stored element is marked
     * preserved. Errors are swallowed without advancing position.
     */
    void emitTag() {
        pendingLineNode = null;
        FontSetting tagDefinition = null;
        // A start tag whose FontSetting isItalic forces a new paragraph when it comes after
        // content in the current one. In start mode, any such tag at the insertion index does too.
        if (tagRules != null && (tagDefinition = (FontSetting) tagRules.get(currentTag.getName())) != null && (!pendingBreak && tagDefinition.isItalic() && !currentTag.isClosing() && position != lineEnd || breakMode == MARK_START && position == listStart)) {
            pendingBreak = true;
        }
        // An end tag right at the insertion index closes its element without a marker; an isItalic
        // one also forces a new paragraph.
        if (currentTag.isClosing() && position == listStart) {
            openCurrentTag();
            if (null != tagDefinition && tagDefinition.isItalic()) {
                pendingBreak = true;
            }
            return;
        }
        // An end tag with no open start marker of that name is dropped.
        if (currentTag.isClosing() && !isInOpenTag(currentTag.getName())) {
            return;
        }
        if (pendingBreak) {
            pendingBreak = false;
            startSection();
            if (preformatted) {
                atLineStart = false;
            }
        }
        // An isItalic start tag at or past the section's last index becomes the element of the
        // existing paragraph there. It turns into sectionStart, the paragraph becomes kind 6, the
        // element becomes read-only, and no marker is inserted.
        if (-1 != lastSectionPos && position >= lastSectionPos && !currentTag.isClosing() && null != tagDefinition && tagDefinition.isItalic()) {
            openCurrentTag();
            sectionStart = currentNode;
            Span properties = document.getCellAt(position);
            properties.setParent(currentNode);
            properties.setKind((byte) 6);
            currentNode.setReadOnly(true);
            return;
        }
        try {
            if (tagRules != null && tagDefinition != null) {
                // isBold tags store only a start marker; their end tag is dropped.
                if (tagDefinition.isBold() && currentTag.isClosing()) {
                    return;
                }
                ElementItem charNode = new ElementItem(currentTag.copy(), null, page, tagDefinition);
                // An isItalic tag first leaves any open p, heading or pre.
                if (tagDefinition.isItalic()) {
                    closeBlockElement();
                }
                // For paired tags, a start opens an element and waits on openCharTags. An end
                // closes the element and is linked to its start by matchClosing, and is dropped if
                // none matches.
                if (!charNode.isEmptyElement() && !currentTag.getName().startsWith("?")) {
                    if (!currentTag.isClosing()) {
                        openTag(false);
                        charNode.setParent(currentNode);
                        openCharTags.addElement(charNode);
                    } else {
                        popOpenNodes(null);
                        charNode.setParent(currentNode);
                        openCurrentTag();
                        if (!matchClosing(charNode)) {
                            return;
                        }
                    }
                } else {
                    // Empty tags and names starting with ? open and leave their element at once. A
                    // definition marked empty makes the element self-closing.
                    openTag(false);
                    charNode.setParent(currentNode);
                    if (charNode.isEmptyElement() && !currentNode.isSelfClosing()) {
                        currentNode.setSelfClosing(charNode.isEmptyElement());
                        popOpenNodes(currentNode);
                    }
                    lastNode = currentNode;
                    currentNode = (HtmlElement) currentNode.getParent();
                }
                // An element without attributes takes the custom tag's own, as parseTagStyle copies them.
                if (!((HtmlElement) charNode.getParent()).hasAttributes()) {
                    ((HtmlElement) charNode.getParent()).getAttributes().setAttributes(currentTag.getAttributes());
                }
                ((HtmlElement) charNode.getParent()).setReadOnly(true);
                // The marker is inserted at position, under the element it opened or closed.
                document.insertChar(position, charNode);
                ElementItem charNode2 = null;
                // A start tag whose element is still current and self-closing, though its
                // definition is not empty, gets a generated end marker "/name" right after it,
                // keeping the pair complete. The start marker sits at position and the end marker
                // at position + 1, and the increment below moves past both.
                if (currentNode == charNode.getParent() && currentNode.isSelfClosing() && !charNode.isEmptyElement()) {
                    MarkupTag newTag = new MarkupTag();
                    newTag.setName((new StringBuffer()).append("/").append(currentTag.getName()).toString());
                    charNode2 = new ElementItem(newTag, null, page, tagDefinition);
                    charNode2.setParent(currentNode);
                    popOpenNodes(null);
                    if (!matchClosing(charNode2)) {
                        return;
                    }
                    document.insertChar(++position, charNode2);
                    currentNode.setSelfClosing(false);
                    currentNode = (HtmlElement) currentNode.getParent();
                }
                // For isItalic tags, the following content starts a new paragraph after isBold
                // tags, end tags or a generated end marker. The current paragraph is bound to the
                // tag's element as kind 6.
                if (tagDefinition.isItalic()) {
                    if (tagDefinition.isBold() || currentTag.isClosing() || null != charNode2) {
                        pendingBreak = true;
                    }
                    Span properties = document.getCellAt(position);
                    // Exception in empty mode: when the section does not end at a paragraph start
                    // and its last index is followed by a plain newline rather than a rule, no new
                    // paragraph is started.
                    if ((currentTag.isClosing() || tagDefinition.isBold()) && breakModeOrigin == MARK_EMPTY && parseContext != null && !parseContext.isEndAtStart() && document.getSize() > position + 1 && document.charAt(position + 1) == '\n' && !(document.getChar(position + 1) instanceof HorizontalRuleElement) && parseContext.getLength() == position + 1) {
                        pendingBreak = false;
                    }
                    properties.setParent(charNode.getParent());
                    properties.setKind((byte) 6);
                    if (breakMode == MARK_START) {
                        breakMode = MARK_NONE;
                    }
                }
            } else {
                // Tags without a FontSetting become ElementNode markers on openByteTags, paired
                // the same way; self-closing follows the tag's empty form.
                ElementNode docNode = new ElementNode(page, currentTag.copy(), null);
                if (!currentTag.isEmptyTag() && !currentTag.getName().startsWith("?")) {
                    if (!currentTag.isClosing()) {
                        openTag(false);
                        docNode.setParent(currentNode);
                        openByteTags.addElement(docNode);
                    } else {
                        popOpenNodes(null);
                        docNode.setParent(currentNode);
                        openCurrentTag();
                        if (!matchClosing(docNode)) {
                            return;
                        }
                    }
                } else {
                    openTag(false);
                    docNode.setParent(currentNode);
                    lastNode = currentNode;
                    currentNode = (HtmlElement) currentNode.getParent();
                }
                ((HtmlElement) docNode.getParent()).setReadOnly(true);
                document.insertChar(position, docNode);
            }
            // Each stored marker advances position by one. An error leaves position unchanged.
            position++;
        } catch (Exception emitError) {
        }
    }

    /**
     * An anchor with href or name opens an element: its text goes through insertLinkText and its
     * images become linked images. Any other anchor is stored as a marker.
     */
    void openAnchor() {
        if (pendingBreak) {
            pendingBreak = false;
            startSection();
        }
        anchorPosition = position;
        if (currentTag.hasAttribute("href") || currentTag.hasAttribute("name")) {
            anchorHref = currentTag.getAttribute("href");
            openTag(false);
            anchorTarget = currentTag.getAttribute("target");
            anchorName = currentTag.getAttribute("name");
            inAnchor = true;
            anchorTag = currentTag;
        } else {
            emitTag();
        }
    }

    /**
     * Gives an empty named anchor a visible character: a linked image with the page's anchor icon,
     * inside an img element with src icons/eb.gif, whose character is set to 'b'. currentTag is
     * swapped out and restored afterwards.
     */
    void insertBulletImage() {
        pendingLineNode = null;
        HtmlTag savedTag = currentTag;
        try {
            currentTag = new HtmlTag();
            currentTag.setName("img");
            currentTag.addAttribute("src", "icons/eb.gif");
            openTag(false);
            insertIconImage(page.getIcons().getAnchorIcon());
            currentNode.setSelfClosing(true);
            lastNode = currentNode;
            currentNode = (HtmlElement) currentNode.getParent();
            ((LinkedImageElement) document.getChar(position - 1)).setChar('b');
        } catch (Exception bulletError) {
        }
        currentTag = savedTag;
    }

    void insertLinkText(String text) {
        pendingLineNode = null;
        // The text goes in as anchor characters under currentNode. The first run of the anchor
        // copies the anchor tag's attributes onto its anchor element.
        document.insertText(text, currentNode, position);
        if (anchorTag != null && lastImage == null) {
            ((AnchorNode) document.getChar(position)).getAnchorElement().getAttributes().setProperties(anchorTag.getAttributes());
        }
        position += text.length();
        // The last character inserted becomes lastImage, linking it to the next piece of the same
        // anchor.
        lastImage = (AnchorNode) document.getChar(position - 1);
        atLineStart = true;
    }

    void insertText(String text) {
        // Adds styled text under currentNode and moves position past it.
        document.insertStyledText(position, text, currentNode);
        position += text.length();
        atLineStart = true;
    }

    /**
     * Inserts a rule character in its own element and starts a new paragraph after it, registering
     * the paragraphs with a cell when inside a table.
     */
    void insertHorizontalRule() {
        boolean beforeSectionEnd = false;
        int savedSkip = -1;
        inPreText = false;
        // At the section's last index, pendingSkip is saved because updateSection clears it there.
        // One index before it, lastSectionPos steps back so updateSection treats this index as the
        // section end.
        if (0 <= lastSectionPos) {
            if (lastSectionPos == position) {
                inPreText = true;
                savedSkip = pendingSkip;
            }
            if (lastSectionPos - 1 == position) {
                lastSectionPos--;
                beforeSectionEnd = true;
            }
        }
        startSection();
        // With two rules in a row, the previous hr element is left before opening a new one.
        if (currentNode.getTagName().equals("hr")) {
            lastNode = position == 0 ? null : currentNode;
            currentNode = (HtmlElement) currentNode.getParent();
        }
        openTag(false);
        // At the section end the saved skip is restored and sectionStart is cleared.
        if (inPreText || beforeSectionEnd) {
            if (inPreText) {
                pendingSkip = savedSkip;
            }
            inPreText = false;
            sectionStart = null;
        }
        HorizontalRuleElement rule = new HorizontalRuleElement(' ', currentNode);
        document.insertChar(position, rule);
        currentNode.setSelfClosing(true);
        document.getCellAt(position).setParent(currentNode);
        lastNode = currentNode;
        currentNode = (HtmlElement) currentNode.getParent();
        position++;
        // A paragraph boundary is added after the rule. The new paragraph joins the active cell,
        // or both paragraphs join the cell of an existing table at the rule.
        document.insertBlock(position, document.getCellAt(position));
        Span properties = document.getCellAt(position);
        if (null != activeCell) {
            activeCell.insertChild(properties);
        } else {
            TableGrid table;
            if ((table = document.getRangeAt(position - 1)) != null) {
                Cell cell = table.getCellAt(position - 1);
                cell.insertChild(document.getCellAt(position - 1));
                cell.insertChild(document.getCellAt(position));
            }
        }
        CharacterNode textNode = document.getChar(position);
        properties.setParent(currentNode);
        // If the character there is a hard ruler in another element, the paragraph follows that
        // element.
        if (textNode.getNodeKind() == NodeKind.HARD_RULER && properties.getParent() != textNode.getParent()) {
            properties.setParent(textNode.getParent());
        }
        // The rule has ended the line, so the next paragraph needs no extra newline but must be
        // opened before content.
        lineDone = true;
        pendingBreak = true;
        pendingLineBreak = false;
    }

    /**
     * Inserts an image placeholder for currentTag and queues the real image. Unreadable width,
     * height or border values fall back to 0, 0 and -1.
     */
    void insertImage() {
        pendingLineNode = null;
        int width = 0;
        int height = 0;
        int border = -1;
        String alt = null;
        try {
            if (currentTag.hasAttribute("width")) {
                width = currentTag.getIntAttribute("width");
            }
        } catch (Exception e) {
        }
        try {
            if (currentTag.hasAttribute("height")) {
                height = currentTag.getIntAttribute("height");
            }
        } catch (Exception e) {
        }
        try {
            if (currentTag.hasAttribute("border")) {
                border = currentTag.getIntAttribute("border");
            }
        } catch (Exception e) {
        }
        if (currentTag.hasAttribute("alt")) {
            alt = currentTag.getAttribute("alt");
        }
        if (currentTag.hasAttribute("src")) {
            String src = currentTag.getAttribute("src");
            String decodedSrc = HtmlTokenizer.unescape(src);
            URL url = null;
            URL loadUrl = null;
            boolean absolute = false;
            try {
                // A source starting with http (any case, more than four characters long) is
                // absolute. url keeps the source as written, and loadUrl keeps its unescaped form,
                // which is the one queued for loading.
                if (src.length() > 4 && src.substring(0, 4).toLowerCase().startsWith("http")) {
                    url = new URL(src);
                    loadUrl = new URL(decodedSrc);
                    absolute = true;
                }
                // Relative sources resolve against baseUrl, else fallbackBaseUrl, else documentUrl
                // when absoluteBase holds, and otherwise against documentDir as a file URL.
                // Example: documentDir /srv/site/ with src img/a.png names /srv/site/img/a.png. A
                // malformed URL leaves both null.
                if (!absolute) {
                    if (absoluteBase) {
                        if (baseUrl == null && fallbackBaseUrl == null) {
                            url = new URL(documentUrl, src);
                            loadUrl = new URL(documentUrl, decodedSrc);
                        } else if (baseUrl != null) {
                            url = new URL(baseUrl, src);
                            loadUrl = new URL(baseUrl, decodedSrc);
                        } else {
                            url = new URL(fallbackBaseUrl, src);
                            loadUrl = new URL(fallbackBaseUrl, decodedSrc);
                        }
                    } else {
                        url = new URL(new URL("file", "", documentDir), src);
                        loadUrl = new URL(new URL("file", "", documentDir), decodedSrc);
                    }
                }
            } catch (Exception e) {
            }
            try {
                // A blank image of the given size stands in until the loader replaces it. Inside
                // an anchor it becomes a linked image chained to lastImage.
                Image image = ImageUtil.createBlankImage(page.getComponent(), width, height);
                CharacterNode imageNode;
                if (!inAnchor) {
                    ImageElement inlineImage = document.addImage(position, image, currentNode, url, src, width, height, alt, border);
                    inlineImage.setEditable(false);
                    atLineStart = true;
                    imageNode = inlineImage;
                } else {
                    LinkedImageElement linkedImage = new LinkedImageElement(image, currentNode, url, src, width, height, border, alt, anchorHref, anchorTarget, lastImage, null, page.getIcons());
                    linkedImage.setName(anchorName);
                    linkedImage.setEditable(false);
                    lastImage = linkedImage;
                    document.insertChar(position, linkedImage);
                    atLineStart = true;
                    imageNode = linkedImage;
                }
                // One loader collects every image of the parse, and parse starts it at the end.
                if (imageLoader == null) {
                    imageLoader = new ImageLoader(page.getComponent(), page);
                }
                imageLoader.enqueue(loadUrl, document.getCellAt(position), imageNode, width, height);
                position++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like insertImage but with an image already in hand: there is no source, nothing is
     * loaded, and the element stays editable.
     */
    void insertIconImage(Image image) {
        pendingLineNode = null;
        int width = 0;
        int height = 0;
        int border = -1;
        String src = null;
        String alt = null;
        try {
            if (currentTag.hasAttribute("width")) {
                width = currentTag.getIntAttribute("width");
            }
        } catch (Exception e) {
        }
        try {
            if (currentTag.hasAttribute("height")) {
                height = currentTag.getIntAttribute("height");
            }
        } catch (Exception e) {
        }
        try {
            if (currentTag.hasAttribute("border")) {
                border = currentTag.getIntAttribute("border");
            }
        } catch (Exception e) {
        }
        if (currentTag.hasAttribute("alt")) {
            alt = currentTag.getAttribute("alt");
        }
        try {
            boolean loaded = true;
            LinkedImageElement icon = new LinkedImageElement(image, currentNode, null, src, width, height, border, alt, anchorHref, anchorTarget, lastImage, null, page.getIcons());
            icon.setName(anchorName);
            icon.setEditable(loaded);
            lastImage = icon;
            document.insertChar(position, icon);
            atLineStart = true;
            position++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new plain (non-list) paragraph if the current one already has content, keeping
     * listKind for later paragraphs.
     */
    void flushPlain() {
        if (lineEnd < position) {
            ListType saveKind = listKind;
            listKind = ListType.NORMAL;
            startSection();
            listKind = saveKind;
            atLineStart = false;
        }
    }

    /**
     * Works like flushPlain. In addition, when the text at position is centered outside an inline
     * table, the alignment for new paragraphs goes back to none.
     */
    void flushAligned() {
        if (document.getStyleAt(position).equals(TextAlign.center) && !tableInline) {
            fontFace = TextAlign.none;
        }
        if (lineEnd < position) {
            ListType saveKind = listKind;
            listKind = ListType.NORMAL;
            startSection();
            listKind = saveKind;
            atLineStart = false;
        }
    }

    /**
     * Opens a table element and its TableGrid, built from width (if valid), border, cellpadding
     * and cellspacing.
     */
    void openTable() {
        cellDirect = true;
        String tableWidth = null;
        try {
            if (currentTag.hasAttribute("width")) {
                tableWidth = checkSize(currentTag.getAttribute("width"));
            }
        } catch (Exception e) {
        }
        try {
            // Tables do not sit inside p, pre or h1 to h6, so the cursor moves to the enclosing
            // block's parent.
            HtmlElement parent = (HtmlElement) currentNode.findFirstByTags(blockTags, true);
            if (parent != null) {
                if (document.getFirstIndex() < position && document.getChar(position - 1).getParent().contains(currentNode)) {
                    lastNode = currentNode;
                }
                currentNode = (HtmlElement) parent.getParent();
            }
        } catch (Exception e) {
        }
        // For a table start tag (id 22) that tag is opened; when called from openRow for a row
        // without a table, a generated table element is opened.
        if (currentTag != null && currentTag.getTagId() == 22) {
            openTag(false);
        } else {
            HtmlTag tableTag = new HtmlTag();
            try {
                tableTag.setName("table");
                openElement(false, tableTag);
            } catch (Exception e) {
            }
        }
        ElementInfo attributes = new ElementInfo(
                tableWidth,
                currentTag.getAttribute("border"),
                0, 0, null, null,
                currentTag.getAttribute("cellpadding"),
                currentTag.getAttribute("cellspacing"),
                null, null, null);
        activeTable = new TableGrid(document, attributes);
        if (!currentNode.getTagName().equals("table")) {
            System.out.println("ro-10019");
        }
        activeTable.applyTableAttributes((StyledElement) currentNode);
        document.addTable(activeTable);
        // One fewer table of the section remains to be created.
        --tableDepth;
        tableOpen = true;
    }

    void openRow() {
        cellDirect = true;
        // An empty previous cell gets its paragraph before the row changes.
        if (activeCell != null && activeCell.size() == 0) {
            startSection();
        }
        activeCell = null;
        if (activeTable == null) {
            openTable();
        }
        activeRow = activeTable.newEmptyRow();
        if (!currentNode.getTagName().equals("table")) {
            lastNode = currentNode;
            currentNode = (HtmlElement) currentNode.findByTag("table", true);
        }
        // A generated tr is used when the cell or row content came without a row tag.
        if (currentTag != null && currentTag.getTagId() == 23) {
            openTag(false);
        } else {
            HtmlTag row = new HtmlTag();
            try {
                row.setName("tr");
                openElement(false, row);
            } catch (Exception e) {
            }
        }
        if (!currentNode.getTagName().equals("tr")) {
            System.out.println("ro-10020");
        }
        activeRow.setElement((StyledElement) currentNode);
    }

    void openDataCell() {
        openCell(0);
    }

    /**
     * Opens a cell, implying a row (and a table) if none is open. cellType goes to setColumnSpan:
     * 0 for tag id 24 and 1 for id 25.
     */
    void openCell(int cellType) {
        if (activeRow == null) {
            openRow();
        }
        cellDirect = false;
        if (activeCell != null && activeCell.size() == 0) {
            startSection();
        }
        atLineStart = true;
        String width = null;
        String height = null;
        Color bgcolor = null;
        try {
            // Invalid width or height values are ignored, and bgcolor is parsed into a Color.
            if (currentTag.hasAttribute("width")) {
                try {
                    width = checkSize(currentTag.getAttribute("width"));
                } catch (Exception e) {
                }
            }
            if (currentTag.hasAttribute("height")) {
                try {
                    height = checkSize(currentTag.getAttribute("height"));
                } catch (Exception e) {
                }
            }
            if (currentTag.hasAttribute("bgcolor")) {
                bgcolor = ColorParser.parseColor(currentTag.getAttribute("bgcolor"));
            }
        } catch (Exception e) {
        }
        if (!currentNode.getTagName().equals("tr")) {
            lastNode = currentNode;
            currentNode = (HtmlElement) currentNode.findByTag("tr", true);
        }
        // A generated td is used when content arrived outside any cell.
        if (currentTag != null && (currentTag.getTagId() == 24 || currentTag.getTagId() == 25)) {
            openTag(false);
        } else {
            HtmlTag cellTag = new HtmlTag();
            try {
                cellTag.setName("td");
                openElement(false, cellTag);
            } catch (Exception e) {
            }
        }
        if (!currentNode.getTagName().equals("td") && !currentNode.getTagName().equals("th")) {
            System.out.println("ro-10021");
        }
        activeCell = activeRow.createCell(height, width, (StyledElement) currentNode);
        activeCell.setColumnSpan(cellType);
        // Only tag id 24 copies its attributes onto the cell.
        if (currentTag != null && currentTag.getTagId() == 24) {
            activeCell.setAttributes(currentTag.getAttributes());
        }
        if (bgcolor != null) {
            activeCell.setBackgroundColor(bgcolor);
        }
    }

    /**
     * Accepts a positive integer, or a percentage up to 100, and returns it unchanged; anything
     * else throws. Example: "50%" returns "50%", "150%" and "0" throw, and "12px" fails in
     * Integer.parseInt.
     */
    String checkSize(String s) throws Exception {
        String number = new String(s);
        boolean isPercent = false;
        if (s.endsWith("%")) {
            number = new String(s.substring(0, s.lastIndexOf("%")));
            isPercent = true;
        }
        int value = Integer.parseInt(number);
        if ((!isPercent || value <= 100) && value > 0) {
            return s;
        }
        throw new Exception();
    }

    /**
     * Between table structure tags, with no cell open, token text is kept as raw content of the
     * tree (last child or current element) instead of document characters. Returns whether it took
     * the text.
     */
    boolean absorbIntoTable(String text) {
        if (cellDirect && activeTable != null && activeCell == null) {
            StringBuffer sBuffer = new StringBuffer(text);
            if (currentNode.hasChildren()) {
                ((HtmlElement) currentNode.lastChild()).appendContent(sBuffer);
            } else {
                currentNode.appendText(sBuffer);
            }
            return true;
        }
        return false;
    }

    /**
     * Leaves the nearest enclosing p, h1 to h6 or pre, emitting end nodes for preserved elements
     * on the way; leaving pre ends preformatted mode when stripPre. With no such block it climbs
     * to the nearest StyledElement.
     */
    void closeBlockElement() {
        if (currentNode != null) {
            HtmlElement closingNode = (HtmlElement) currentNode.findFirstByTags(blockTags, true);
            if (closingNode != null) {
                if (currentNode != closingNode) {
                    lastNode = currentNode;
                }
                // Elements between the cursor and the block are closed first, so preserved
                // elements get their end markers.
                closeElementsUntil(currentNode, closingNode.getParent());
                currentNode = (HtmlElement) closingNode.getParent();
                if (stripPre && closingNode.getTagName().equals("pre")) {
                    preformatted = false;
                }
            } else {
                // With no block found, the cursor climbs to a StyledElement. closeElementsUntil
                // with null handles one element and may itself move the cursor through emitTag, so
                // the cursor is only moved here when it stayed put.
                while (!(currentNode instanceof StyledElement)) {
                    HtmlElement childNode = currentNode;
                    closeElementsUntil(currentNode, null);
                    if (childNode == currentNode) {
                        currentNode = (HtmlElement) currentNode.getParent();
                    }
                }
            }
        }
    }

    /**
     * Closes the open block and opens a new paragraph at position. With no cursor yet, the head
     * becomes current. Kind 8 is kept, and any other kind becomes 6.
     */
    void startSection() {
        if (currentNode == null) {
            lastNode = null;
            currentNode = (HtmlElement) bodyFactory.getHead();
            currentNode.applyStyles(bodyFactory.getIds(), bodyFactory.getNames(), page);
        }
        closeBlockElement();
        if (nextKind != 8) {
            nextKind = 6;
        }
        updateSection();
    }

    /**
     * Creates the paragraph properties for new content at position. It first inserts a separating
     * newline or, at section boundaries, adopts the existing paragraph, then binds the paragraph
     * to an element and, in tables, to a cell.
     */
    void updateSection() {
        boolean newLine = false;
        // Outside lists paragraphs wrap at the page line limit; inside lists wrapWidth stays 0.
        if (listKind != ListType.BULLET_LIST && listKind != ListType.NUMBERED_LIST && listKind != ListType.ALPHABET_LIST) {
            wrapWidth = page.getLineLimit();
        }
        Span previous = document.getCellAt(position);
        // A newline separates the new paragraph from content already on the line, except at the
        // section's first and last indexes. pendingLineBreak forces it.
        if (firstSectionPos != position && lastSectionPos != position && ((position > 0 || 0 <= lastSectionPos) && atLineStart && !lineDone || pendingLineBreak)) {
            // In fragment mode the newline for a rule is remembered, so parse can remove it later.
            if (fragmentMode && currentTag != null && currentTag.getTagId() == 20) {
                pendingLineNode = document.getChar(position);
            }
            // insertString returns the number of characters it added, so position moves past the
            // new newline.
            position += document.insertString(position, "\n", null, true);
            newLine = true;
            pendingLineBreak = false;
        } else if (firstSectionPos == position) {
            // At the section's first index no newline is added. The existing paragraph's element
            // becomes sectionEnd and, for a plain paragraph, is kept in pendingNodes.
            Span properties = document.getCellAt(position);
            sectionEnd = (HtmlElement) properties.getParent();
            if (properties.getKind() == 6) {
                pendingNodes.addElement(sectionEnd);
            }
        } else if (lastSectionPos == position) {
            // At the section's last index, the existing paragraph's last character is bound to its
            // element and position steps over it. A newline is then added before it when the next
            // index is not a paragraph start, or when no skip was made and the index is just after
            // listStart. A rule at the end of a section starting at a paragraph start gets none.
            HtmlElement htmlElement = null;
            Span properties = document.getCellAt(position);
            if (properties.getDepth() > 0) {
                CharacterNode textNode = document.getChar(properties.getEnd() - 1);
                htmlElement = (HtmlElement) textNode.getParent();
                textNode.setParent(properties.getParent());
            }
            position++;
            if ((document.getCellAt(position).getStart() != position || pendingSkip == 0 && position == listStart + 1) && (!inPreText || parseContext == null || !parseContext.isStartAtStart())) {
                document.insertString(position - 1, "\n", null, false);
                newLine = true;
                if (fragmentMode && currentTag != null && currentTag.getTagId() == 20) {
                    pendingLineNode = document.getChar(position - 1);
                }
                if (htmlElement != null) {
                    document.getCellAt(position).setParent(htmlElement);
                }
            }
            // The skip is consumed, and the element now at position becomes sectionEnd. When
            // listStart is inside a paragraph, the path from sectionEnd down to the element before
            // listStart is kept in pendingNodes.
            pendingSkip = 0;
            sectionEnd = (HtmlElement) document.getCellAt(position).getParent();
            if (0 < listStart && document.getCellAt(listStart).getStart() != listStart) {
                if (pendingNodes.isEmpty()) {
                    collectPath(sectionEnd, document.getChar(listStart - 1).getParent(), pendingNodes);
                } else {
                    pendingNodes.addElement(document.getChar(listStart - 1).getParent());
                }
            }
        }

        // Anchors never span paragraphs, so their state is reset.
        anchorTag = null;
        anchorHref = null;
        anchorName = null;
        anchorTarget = null;
        inAnchor = false;
        lastImage = null;
        int skipCount = 0;
        // At a paragraph start, or just after a leading empty paragraph, position steps back one
        // character so the new properties land on the existing paragraph. pendingSkip records the
        // shift, and parse adds it back after finishInsert.
        if (breakMode == MARK_START && firstSectionPos != position || MARK_EMPTY == breakMode && 0 <= lastSectionPos && 1 == position) {
            --position;
            pendingSkip = 1;
            if (skipCell) {
                skipCount = 1;
            }
        } else if (breakMode == MARK_MIDDLE) {
            Span properties = document.getCellAt(position);
            pendingPrefix = BlockList.copyWithRange(properties, 0, 1);
            pendingPrefix.setParent(properties.getParent());
        } else if (breakMode == MARK_EMPTY && position == 0) {
            Span properties = document.getCellAt(position);
            pendingSuffix = BlockList.copyWithRange(properties, 0, 1);
            pendingSuffix.setParent(properties.getParent());
        }
        // breakMode acts once; breakModeOrigin keeps the initial value for the closing newline
        // decision in parse.
        breakMode = MARK_NONE;
        // A new paragraph starts at position with the current list kind, kind, alignment, indent,
        // quote indent and wrap width.
        currentParagraph = BlockList.createParagraph(listKind, nextKind, fontFace, indent, 0, quoteIndent, 0, wrapWidth, position, 0);
        document.setSpan(position, currentParagraph);
        Span properties = document.getCellAt(position);
        // Special kinds bind to the current element. Plain and kind 8 paragraphs bind to the
        // nearest block-tag ancestor of the cursor, or to the head if none is found.
        if (nextKind != 6 && nextKind != 8) {
            properties.setParent(currentNode);
        } else if (position != 0) {
            TreeNode2 boundary;
            if (previous.getKind() == 6) {
                boundary = previous.getParent();
            } else {
                boundary = previous.getParent().getParent();
            }
            HtmlElement block;
            for (block = currentNode; (block != boundary || !StyledElement.isBlockTag(block.getTagName(), page.getTagList())) && !StyledElement.isBlockTag(block.getTagName(), page.getTagList()); block = (HtmlElement) block.getParent()) {
            }
            if (block == null) {
                properties.setParent(bodyFactory.getHead());
            } else {
                properties.setParent(block);
            }
        } else {
            HtmlElement block;
            for (block = currentNode; block != null && !StyledElement.isBlockTag(block.getTagName(), page.getTagList()); block = (HtmlElement) block.getParent()) {
            }
            if (block == null) {
                properties.setParent(bodyFactory.getHead());
            } else {
                properties.setParent(block);
            }
        }
        // Outside a section the paragraph's closing newline, or the document's closing character
        // 0 for the last paragraph, is bound to the paragraph element so it stays inside it.
        CharacterNode lastChar = document.getChar(properties.getEnd() - 1);
        if (!hasSection && (lastChar.getChar() == '\n' || lastChar.getNodeKind() == NodeKind.DUMMY)) {
            lastChar.setParent(properties.getParent());
        }
        // Once a boundary element exists, the first paragraph opened becomes sectionStart; for a
        // section starting at a paragraph start, each one does.
        if (sectionEnd != null && (sectionStart == null || hasSection && parseContext.isStartAtStart())) {
            sectionStart = (HtmlElement) properties.getParent();
        }
        lineEnd = position;
        atLineStart = true;
        lineDone = false;
        lastTextStart = lastTagStart;
        // Content with a table open but no cell gets an implied cell. If the token is a non-table
        // tag, the current element is moved into the new cell.
        if (activeTable != null) {
            boolean outsideCell = activeCell == null;
            if (outsideCell) {
                int tagId = currentTag.getTagId();
                if (lexer.getTokenType() == -3 && currentTag != null && tagId != 22 && tagId != 23 && tagId != 25 && tagId != 24) {
                    HtmlElement movedNode = currentNode;
                    lastNode = currentNode;
                    currentNode = activeRow == null ? activeTable.getTableNode() : activeRow.getOwner();
                    currentNode.removeNode(movedNode, false);
                    openDataCell();
                    attachNode(currentNode, movedNode, lastNode, position);
                } else {
                    currentTag = null;
                    openDataCell();
                }
            }
            TableGrid table;
            // A newline inserted inside another table splits a paragraph of its cell, so both
            // paragraphs are registered with that cell.
            if (hasSection && newLine && (table = document.getRangeAt(position)) != null && table != activeTable) {
                Cell cell = table.getCellAt(position);
                cell.insertChild(document.getCellAt(position + 1));
                cell.insertChild(document.getCellAt(position));
            }
            // When position was stepped back in an existing cell, the paragraph registered is the
            // one after it. Paragraphs outside the cell element are moved into it.
            Span cellParagraph = document.getCellAt(position + skipCount);
            if (outsideCell) {
                if (!activeCell.getParentElement().hasChild((HtmlElement) cellParagraph.getParent())) {
                    cellParagraph.setParent(activeCell.getParentElement());
                }
                document.getChar(position + skipCount).setParent(activeCell.getParentElement());
            }
            activeCell.insertChild(cellParagraph);
            if (position == 0) {
                pendingLineBreak = true;
            }
        } else {
            TableGrid table;
            if (newLine && (table = document.getRangeAt(position)) != null && table.containsRow(position)) {
                Cell cell = table.getCellAt(position);
                cell.insertChild(document.getCellAt(position + 1));
                cell.insertChild(document.getCellAt(position));
            }
        }
        // The first index is consumed once a paragraph starts there.
        if (firstSectionPos == position) {
            firstSectionPos = -1;
        }
    }

    void dispatchTag() {
        // Handles a tag with a known id: it opens and closes blocks, lists, tables, anchors and
        // inline styles, opening pending paragraphs first.
        String separator = "_";
        // Empty-written tags that are not void elements are ignored unless they are named anchors.
        // Empty forms of block tags are still handled, except ol, ul, blockquote, table, tr and
        // center.
        if (currentTag.isEmptyTag() && !HtmlTag.isVoidElement(currentTag.getName()) && (!currentTag.getName().equals("a") || currentTag.getAttribute("name") == null || currentTag.getAttribute("name").equals("")) && (!StyledElement.isBlockTag(currentTag.getName(), null) || -1 < "_ol_ul_blockquote_table_tr_center".indexOf(new StringBuffer().append("_").append(currentTag.getName()).append("_").toString()))) {
            return;
        }
        // A pending paragraph opens before any inline start tag.
        if (pendingBreak && !currentTag.isClosing() && !StyledElement.isBlockTag(currentTag.getName(), page.getTagList())) {
            pendingBreak = false;
            startSection();
            if (preformatted) {
                atLineStart = false;
            }
        }
        switch (currentTag.getTagId()) {
            // Cases 1 to 7 leave any open block and open a block element with its own paragraph
            // kind: 15 for id 1, 0 to 5 for ids 2 to 7. The end tag, or an empty form, closes it
            // and restores kind 6 with a pending break.
            case 1 : {
                if (!currentTag.isClosing()) {
                    closeBlockElement();
                    openTag(false);
                    nextKind = 15;
                    pendingBreak = false;
                    startBlockParagraph();
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                openCurrentTag();
                nextKind = 6;
                pendingBreak = true;
                break;
            }
            case 2 : {
                if (!currentTag.isClosing()) {
                    closeBlockElement();
                    openTag(false);
                    nextKind = 0;
                    pendingBreak = false;
                    startBlockParagraph();
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                openCurrentTag();
                nextKind = 6;
                pendingBreak = true;
                break;
            }
            case 3 : {
                if (!currentTag.isClosing()) {
                    closeBlockElement();
                    openTag(false);
                    nextKind = 1;
                    pendingBreak = false;
                    startBlockParagraph();
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                openCurrentTag();
                nextKind = 6;
                pendingBreak = true;
                break;
            }
            case 4 : {
                if (!currentTag.isClosing()) {
                    closeBlockElement();
                    openTag(false);
                    nextKind = 2;
                    pendingBreak = false;
                    startBlockParagraph();
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                openCurrentTag();
                nextKind = 6;
                pendingBreak = true;
                break;
            }
            case 5 : {
                if (!currentTag.isClosing()) {
                    closeBlockElement();
                    openTag(false);
                    nextKind = 3;
                    pendingBreak = false;
                    startBlockParagraph();
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                openCurrentTag();
                nextKind = 6;
                pendingBreak = true;
                break;
            }
            case 6 : {
                if (!currentTag.isClosing()) {
                    closeBlockElement();
                    openTag(false);
                    nextKind = 4;
                    pendingBreak = false;
                    startBlockParagraph();
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                openCurrentTag();
                nextKind = 6;
                pendingBreak = true;
                break;
            }
            case 7 : {
                if (!currentTag.isClosing()) {
                    closeBlockElement();
                    openTag(false);
                    nextKind = 5;
                    pendingBreak = false;
                    startBlockParagraph();
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                openCurrentTag();
                nextKind = 6;
                pendingBreak = true;
                break;
            }
            // font becomes a span carrying face, size and color as inline CSS. A numeric size
            // indexes fontSizes, and a signed one counts from 3. Example: size="-1" gives
            // index 2, so 12, or 10 when the unit is pt. An index above 7 gives 36; below 0 gives
            // 8.
            case 8 :
                try {
                    if (!currentTag.isClosing()) {
                        HtmlTag spanTag = new HtmlTag();
                        spanTag.setName("span");
                        StringBuffer styleBuffer = new StringBuffer();
                        if (currentTag.hasAttribute("face")) {
                            styleBuffer.append("font-family:").append(currentTag.getAttribute("face")).append("; ");
                        }
                        if (currentTag.hasAttribute("size")) {
                            // Example: size="5" reads index 5, the value 22, or 18 with pt. A
                            // non-numeric value keeps 3, except that a sign followed by one digit
                            // adjusts from 3.
                            int sizeIndex = 3;
                            String sizeAttr = currentTag.getAttribute("size");
                            try {
                                Integer sizeInt = new Integer(sizeAttr);
                                sizeIndex = sizeInt.intValue();
                                if (sizeIndex < 0 || sizeAttr.startsWith("+")) {
                                    sizeIndex = 3 + sizeIndex;
                                }
                            } catch (Exception e) {
                                if (sizeAttr.length() == 1) {
                                    sizeIndex = 3;
                                }
                                if (sizeAttr.startsWith("+")) {
                                    sizeIndex = 3 + Integer.parseInt(sizeAttr.substring(1, 2));
                                } else if (sizeAttr.startsWith("-")) {
                                    sizeIndex = 3 - Integer.parseInt(sizeAttr.substring(1, 2));
                                }
                            }
                            Integer fontSizeInt = new Integer(8);
                            try {
                                fontSizeInt = (Integer) fontSizes.elementAt(sizeIndex);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                if (sizeIndex > 7) {
                                    fontSizeInt = new Integer(36);
                                } else {
                                    fontSizeInt = new Integer(8);
                                }
                            }
                            // With pt units each value is replaced by its point size, from 8 for
                            // the 10 value up to 36 for the 46 value. The 0 at index 0 and the
                            // out-of-range values are kept.
                            String cssUnit = page.getEditor().getCssUnit();
                            if (cssUnit.equals("pt")) {
                                int converted = (int) fontSizeInt.floatValue();
                                if (converted == FONT_SIZE_2) {
                                    fontSizeInt = new Integer(8);
                                } else if (converted == FONT_SIZE_3) {
                                    fontSizeInt = new Integer(10);
                                } else if (converted == FONT_SIZE_4) {
                                    fontSizeInt = new Integer(12);
                                } else if (converted == FONT_SIZE_5) {
                                    fontSizeInt = new Integer(14);
                                } else if (converted == FONT_SIZE_6) {
                                    fontSizeInt = new Integer(18);
                                } else if (converted == FONT_SIZE_7) {
                                    fontSizeInt = new Integer(24);
                                } else if (converted == FONT_SIZE_8) {
                                    fontSizeInt = new Integer(36);
                                }
                            }
                            styleBuffer.append("font-size:").append(fontSizeInt.toString()).append(cssUnit).append("; ");
                        }
                        if (currentTag.hasAttribute("color")) {
                            styleBuffer.append("color:").append(currentTag.getAttribute("color")).append(";");
                        }
                        // The span takes the font tag's attributes plus the composed style
                        // attribute.
                        spanTag.setAttributes(new Hashtable(currentTag.getAttributes()));
                        spanTag.addAttribute("style", styleBuffer.toString());
                        openElement(true, spanTag);
                    }
                    // The end tag is renamed so that it closes the span.
                    if (currentTag.isClosing()) {
                        currentTag.setName("/span");
                        openCurrentTag();
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 9 : {
                // Unless physical styles are in use, the tag is renamed strong (and /strong); case
                // 26 does the opposite, mapping to b when they are.
                if (!boldItalicStyle) {
                    try {
                        if (!currentTag.isClosing()) {
                            currentTag.setName("strong");
                        }
                        if (currentTag.isClosing()) {
                            currentTag.setName("/strong");
                        }
                    } catch (Exception e) {
                    }
                }
                openCurrentTag();
                break;
            }
            case 10 : {
                // Renamed em unless physical styles are in use; case 27 maps to i when they are.
                if (!boldItalicStyle) {
                    try {
                        if (!currentTag.isClosing()) {
                            currentTag.setName("em");
                        }
                        if (currentTag.isClosing()) {
                            currentTag.setName("/em");
                        }
                    } catch (Exception e) {
                    }
                }
                openCurrentTag();
                break;
            }
            case 11 : {
                // Without physical styles, underline becomes a span with
                // text-decoration:underline.
                if (!boldItalicStyle) {
                    try {
                        if (!currentTag.isClosing()) {
                            HtmlTag spanTag = new HtmlTag();
                            spanTag.setName("span");
                            StringBuffer styleBuffer = new StringBuffer();
                            styleBuffer.append("text-decoration:underline;");
                            spanTag.setAttributes(new Hashtable(currentTag.getAttributes()));
                            spanTag.addAttribute("style", styleBuffer.toString());
                            openElement(true, spanTag);
                        }
                        if (currentTag.isClosing()) {
                            currentTag.setName("/span");
                            openCurrentTag();
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                openCurrentTag();
                break;
            }
            case 12 : {
                // A section at the document start with no previous element, inside an existing ul,
                // leaves it and drops one list level, so the new list is not nested in it.
                if (hasSection && lastNode == null && position == 0) {
                    HtmlElement listElement = (HtmlElement) currentNode.findByTag("ul", true);
                    if (listElement != null) {
                        if (!listStack.empty()) {
                            listStack.pop();
                            indent -= 40;
                        }
                        currentNode = (HtmlElement) listElement.getParent();
                    }
                }
                openCurrentTag();
                if (!currentTag.isClosing()) {
                    // A list opening at the insertion index of a section that ends at a paragraph
                    // start is marked for splitting after the parse.
                    if (fragmentMode && listStart == position && hasSection && parseContext.isEndAtStart()) {
                        if (listAnchor == null) {
                            listAnchor = new ListMarker(currentNode);
                        } else {
                            listAnchor.setActive(true);
                            listAnchor.target = currentNode;
                        }
                    }
                    indent += 40;
                    wrapWidth = 0;
                    listStack.push("ul");
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                // Closing the marked list deactivates the marker.
                if (listAnchor != null && lastNode == listAnchor.target) {
                    listAnchor.setActive(false);
                }
                // After a list the paragraph style returns to code in pre, or to normal elsewhere.
                // A still-open outer list restores its kind at the end of dispatchTag.
                if (preformatted) {
                    listKind = ListType.CODE;
                } else {
                    listKind = ListType.NORMAL;
                }
                if (!listStack.empty()) {
                    listStack.pop();
                    indent -= 40;
                }
                // Leaving the last list restores the line limit.
                if (listStack.empty()) {
                    wrapWidth = page.getLineLimit();
                }
                break;
            }
            case 13 : {
                if (hasSection && lastNode == null && position == 0) {
                    HtmlElement listElement = (HtmlElement) currentNode.findByTag("ol", true);
                    if (listElement != null) {
                        if (!listStack.empty()) {
                            listStack.pop();
                            indent -= 40;
                        }
                        currentNode = (HtmlElement) listElement.getParent();
                    }
                }
                openCurrentTag();
                if (!currentTag.isClosing()) {
                    if (fragmentMode && listStart == position && hasSection && parseContext.isEndAtStart()) {
                        if (listAnchor == null) {
                            listAnchor = new ListMarker(currentNode);
                        } else {
                            listAnchor.setActive(true);
                            listAnchor.target = currentNode;
                        }
                    }
                    indent += 40;
                    wrapWidth = 0;
                    String listType = null;
                    if (currentTag.hasAttribute("type")) {
                        listType = currentTag.getAttribute("type");
                    }
                    // A type of a (any case) gives an alphabetic list, pushed as "al".
                    if (listType != null && listType.equalsIgnoreCase("a")) {
                        listStack.push("al");
                    } else {
                        listStack.push("ol");
                    }
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                if (listAnchor != null && lastNode == listAnchor.target) {
                    listAnchor.setActive(false);
                }
                if (preformatted) {
                    listKind = ListType.CODE;
                } else {
                    listKind = ListType.NORMAL;
                }
                if (!listStack.empty()) {
                    listStack.pop();
                    indent -= 40;
                }
                if (listStack.empty()) {
                    wrapWidth = page.getLineLimit();
                }
                break;
            }
            case 14 : {
                // An item inside an li, ol or ul simply opens; in fragment mode inside an li, the
                // cursor moves to its parent so the new item is a sibling. Outside any list a ul
                // is generated around it, and an empty item there is ignored.
                if (!currentTag.isClosing()) {
                    TreeNode2 node;
                    for (node = currentNode; null != node && !(node instanceof StyledElement); node = node.getParent()) {
                    }
                    StyledElement blockElement;
                    for (blockElement = (StyledElement) node; null != blockElement && blockElement.isParagraphElement(); blockElement = (StyledElement) blockElement.getParent()) {
                    }
                    if (currentNode != null && null != blockElement && (blockElement.getTagName().equals("li") || blockElement.getTagName().equals("ol") || blockElement.getTagName().equals("ul"))) {
                        if (fragmentMode && blockElement.getTagName().equals("li")) {
                            lastNode = null;
                            currentNode = (HtmlElement) blockElement.getParent();
                        }
                    } else {
                        if (currentTag.isEmptyTag()) {
                            return;
                        }
                        HtmlTag listElementTag = new HtmlTag();
                        try {
                            if (currentNode != blockElement && null != blockElement) {
                                currentNode = blockElement;
                                lastNode = null;
                            }
                            listElementTag.setName("ul");
                            openElement(false, listElementTag);
                        } catch (Exception e) {
                        }
                        indent += 40;
                        wrapWidth = 0;
                        listStack.push("ul");
                    }
                    openTag(false);
                    // The item's start is recorded, and a paragraph with the list's kind opens on
                    // its first content.
                    listStartPos = position;
                    listTag = currentTag;
                    pendingBreak = true;
                    atLineStart = true;

                    if (!listStack.empty()) {
                        String listType = (String) listStack.peek();
                        if (listType.equals("ul")) {
                            listKind = ListType.BULLET_LIST;
                        } else if (listType.equals("ol")) {
                            listKind = ListType.NUMBERED_LIST;
                        } else if (listType.equals("al")) {
                            listKind = ListType.ALPHABET_LIST;
                        }
                        wrapWidth = 0;
                    }
                    // In a section ending at a paragraph start, the enclosing list is marked for
                    // splitting.
                    if (fragmentMode && hasSection && parseContext.isEndAtStart()) {
                        if (listAnchor == null) {
                            listAnchor = new ListMarker((HtmlElement) currentNode.findAncestorIn(listTags));
                        } else if (!listAnchor.isActive()) {
                            listAnchor.setActive(true);
                            listAnchor.target = (HtmlElement) currentNode.findAncestorIn(listTags);
                        }
                    }
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                // An item ending where it began still gets its paragraph, and at index 0 a line
                // break is requested.
                if (listTag != null && listStartPos == position) {
                    if (pendingBreak && !(currentNode.lastChild() instanceof StyledElement)) {
                        startSection();
                    }
                    if (position == 0) {
                        pendingLineBreak = true;
                    }
                }
                // Leaving the item restores the line limit and the plain list kind; the next item
                // sets them again.
                openCurrentTag();
                pendingBreak = true;
                wrapWidth = page.getLineLimit();
                listKind = ListType.NORMAL;
                listTag = null;
                break;
            }
            case 15 :
                // An image opens a pending paragraph, is inserted inside its own img element, and
                // the element is closed.
                if (!currentTag.isClosing()) {
                    if (pendingBreak) {
                        pendingBreak = false;
                        startSection();
                        if (preformatted) {
                            atLineStart = false;
                        }
                    }
                    openTag(false);
                    insertImage();
                    currentNode.setSelfClosing(true);
                    lastNode = currentNode;
                    currentNode = (HtmlElement) currentNode.getParent();
                }
                break;
            case 16 : {
                boolean quoteInserted = false;
                // As with lists, a section at the document start inside a blockquote leaves it and
                // undoes one level. The start tag adds 40 to indent and quoteIndent, and the end
                // tag removes them unless that first step already did.
                if (hasSection && lastNode == null && position == 0) {
                    HtmlElement quoteElement = (HtmlElement) currentNode.findByTag("blockquote", true);
                    if (quoteElement != null) {
                        indent -= 40;
                        quoteIndent -= 40;
                        quoteInserted = true;
                        currentNode = (HtmlElement) quoteElement.getParent();
                    }
                }
                pendingBreak = true;
                openCurrentTag();
                if (!currentTag.isClosing()) {
                    indent += 40;
                    quoteIndent += 40;
                }
                if ((currentTag.isClosing() || currentTag.isEmptyTag()) && indent > 0 && !quoteInserted) {
                    indent -= 40;
                    quoteIndent -= 40;
                }
                break;
            }
            case 17 :
                if (!currentTag.isClosing()) {
                    openAnchor();
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                // Ending an anchor: a named anchor with no content gets a bullet image, the anchor
                // state is cleared, and an empty form closes itself.
                if (inAnchor) {
                    if (anchorPosition == position && anchorName != null && !anchorName.equals("")) {
                        insertBulletImage();
                    }
                    lastImage = null;
                    anchorHref = null;
                    anchorName = null;
                    anchorTarget = null;
                    inAnchor = false;
                    anchorTag = null;
                    if (currentTag.isEmptyTag()) {
                        currentTag.setClosing(true);
                    }
                    openCurrentTag();
                    break;
                }
                // An end tag with no open anchor is stored as a marker.
                emitTag();
                break;
            case 18 :
                // The tag with id 18 inserts a carriage return character inside its own element,
                // opening a paragraph first only if one is pending.
                if (!currentTag.isClosing()) {
                    if (pendingBreak) {
                        startSection();
                    }
                    openTag(false);
                    insertText("\r");
                    currentNode.setSelfClosing(true);
                    lastNode = currentNode;
                    currentNode = (HtmlElement) currentNode.getParent();
                    if (preformatted) {
                        atLineStart = false;
                    }
                    advance = true;
                }
                break;
            case 19 :
                try {
                    if (!currentTag.isClosing()) {
                        // The tag with id 19 becomes a div with text-align:center, and content
                        // before it ends up in its own plain paragraph. The end tag closes the div
                        // and resets the alignment.
                        HtmlTag divTag = new HtmlTag();
                        divTag.setName("div");
                        StringBuffer styleBuffer = new StringBuffer();
                        styleBuffer.append("text-align:center; ");
                        divTag.setAttributes(new Hashtable(currentTag.getAttributes()));
                        divTag.addAttribute("style", styleBuffer.toString());
                        openElement(false, divTag);
                        flushPlain();
                    }
                    if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                        break;
                    }
                    currentTag.setName("/div");
                    openCurrentTag();
                    flushAligned();
                    break;
                } catch (Exception e) {
                    break;
                }
            case 20 :
                if (!currentTag.isClosing()) {
                    insertHorizontalRule();
                }
                break;
            case 21 : {
                if (!currentTag.isClosing()) {
                    // The tag with id 21 leaves any open block only when stripPre holds, then
                    // opens a kind 7 paragraph in preformatted mode. Its end tag returns to kind
                    // 6.
                    if (stripPre) {
                        closeBlockElement();
                    }
                    openTag(false);
                    preformatted = true;
                    nextKind = 7;
                    pendingBreak = false;
                    startBlockParagraph();
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                openCurrentTag();
                pendingBreak = true;
                preformatted = false;
                nextKind = 6;
                break;
            }
            case 22 : {
                advance = false;
                if (!currentTag.isClosing()) {
                    if (activeTable == null) {
                        // A section outside tables, with no tables left to create, reuses the
                        // table already in the document after position. The fragment's wrapper
                        // elements are merged into the table's parent, and the cursor moves into
                        // the table.
                        if (tableDepth <= 0 && parseContext != null && !parseContext.isInsideTable()) {
                            activeTable = document.lookupRange(position + 1);
                            if (activeTable != null) {
                                TreeNode2 tableParent = (HtmlElement) activeTable.getTableNode().getParent();
                                TreeNode2 node;
                                for (node = currentNode; node.getParent() != tableParent.getParent() && ((HtmlElement) node).getTagName().equals(((HtmlElement) tableParent).getTagName()); node = node.getParent(), tableParent = tableParent.getParent()) {
                                }
                                if (node != tableParent && node.getParent() == tableParent.getParent()) {
                                    DocumentUtils.appendChildrenOf(tableParent, node, document);
                                }
                                // The list context is saved and cleared, because table content has
                                // no list indentation.
                                savedStack = (Stack) listStack.clone();
                                listStack.removeAllElements();
                                indent = 0;
                                quoteIndent = 0;
                                listKind = ListType.NORMAL;
                                skipCell = true;
                                cellDirect = true;
                                lastNode = currentNode;
                                currentNode = activeTable.getTableNode();
                                tableOpen = false;
                            } else {
                                System.out.println("Table not found, please Fix it");
                            }
                        } else {
                            // A new table starts after any open paragraph, with the list context
                            // cleared.
                            pendingBreak = true;
                            savedStack = (Stack) listStack.clone();
                            listStack.removeAllElements();
                            indent = 0;
                            quoteIndent = 0;
                            listKind = ListType.NORMAL;
                            openTable();
                        }
                    } else {
                        // A table start inside a cell nests: it and its inner table tags are
                        // stored as markers.
                        ++nestedCellDepth;
                        emitTag();
                    }
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                if (nestedCellDepth > 0) {
                    --nestedCellDepth;
                    emitTag();
                    break;
                }
                // A table with no rows still gets a paragraph.
                if (activeTable != null && activeTable.getRowCount() == 0) {
                    startSection();
                }
                HtmlElement tableElement = (HtmlElement) currentNode.findByTag("table", true);
                if (tableElement != null) {
                    lastNode = currentNode;
                    currentNode = (HtmlElement) tableElement.getParent();
                } else {
                    System.out.println("ro-10022");
                }
                pendingBreak = true;
                activeTable = null;
                activeRow = null;
                activeCell = null;
                atLineStart = true;
                cellDirect = true;
                // Restores the list context saved at the table start. indent is rebuilt as 40 per
                // list plus 40 per enclosing blockquote.
                if (savedStack != null) {
                    listStack = savedStack;
                }
                if (!listStack.empty()) {
                    String listType = (String) listStack.peek();
                    if (listType.equals("ul")) {
                        listKind = ListType.BULLET_LIST;
                    } else if (listType.equals("ol")) {
                        listKind = ListType.NUMBERED_LIST;
                    } else if (listType.equals("al")) {
                        listKind = ListType.ALPHABET_LIST;
                    }
                    wrapWidth = 0;
                }
                indent = listStack.size() * 40;
                HtmlElement quoteElement;
                for (HtmlElement parent = currentNode; null != parent && (quoteElement = (HtmlElement) parent.findByTag("blockquote", true)) != null; parent = (HtmlElement) quoteElement.getParent()) {
                    indent += 40;
                    quoteIndent += 40;
                }
                break;
            }
            case 23 : {
                advance = false;
                if (!currentTag.isClosing()) {
                    // A row start inside a tr element counts as nested content.
                    if (0 == nestedCellDepth && currentNode != null && currentNode.hasAncestor("tr")) {
                        nestedCellDepth = 1;
                    }
                    // When the table is reused, the row start reuses its first row.
                    if (!tableOpen && parseContext != null && !parseContext.isInsideTable()) {
                        try {
                            activeRow = activeTable.getRow(0);
                            if (activeRow != null) {
                                cellDirect = true;
                                lastNode = currentNode;
                                currentNode = activeRow.getOwner();
                            } else {
                                System.out.println("TR not found, please Fix it");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (nestedCellDepth > 0) {
                        emitTag();
                    } else {
                        pendingBreak = true;
                        openRow();
                    }
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                if (nestedCellDepth > 0) {
                    emitTag();
                    break;
                }
                // An empty row gets a paragraph before it closes.
                if (activeRow != null && activeRow.size() == 0) {
                    startSection();
                }
                HtmlElement rowElement = (HtmlElement) currentNode.findByTag("tr", true);
                if (rowElement != null) {
                    lastNode = currentNode;
                    currentNode = (HtmlElement) rowElement.getParent();
                } else {
                    System.out.println("ro-10023");
                }
                activeRow = null;
                activeCell = null;
                pendingBreak = true;
                cellDirect = true;
                break;
            }
            case 24 :
                advance = false;
                handleCell(0);
                break;
            case 25 :
                advance = false;
                handleCell(1);
                break;
            case 26 : {
                if (boldItalicStyle) {
                    try {
                        if (!currentTag.isClosing()) {
                            currentTag.setName("b");
                        }
                        if (currentTag.isClosing()) {
                            currentTag.setName("/b");
                        }
                    } catch (Exception e) {
                    }
                }
                openCurrentTag();
                break;
            }
            case 27 : {
                if (boldItalicStyle) {
                    try {
                        if (!currentTag.isClosing()) {
                            currentTag.setName("i");
                        }
                        if (currentTag.isClosing()) {
                            currentTag.setName("/i");
                        }
                    } catch (Exception e) {
                    }
                }
                openCurrentTag();
                break;
            }
            case 28 :
            case 29 :
            case 30 : {
                openCurrentTag();
                break;
            }
            // Opens an element whose paragraphs are kind 8. Its end tag gives it an empty
            // paragraph if nothing was added since its start.
            case 31 : {
                if (!currentTag.isClosing()) {
                    pendingBreak = true;
                    atLineStart = true;
                    nextKind = 8;
                    openTag(false);
                    markPosition = position;
                }
                if (!currentTag.isClosing() && !currentTag.isEmptyTag()) {
                    break;
                }
                if (markPosition == position) {
                    startBlockParagraph();
                }
                pendingBreak = true;
                atLineStart = true;
                openCurrentTag();
                nextKind = 6;
                break;
            }
            default :
                break;
        }
        // After a list closes, an outer list still open restores its paragraph kind and removes
        // the line limit.
        if ((currentTag.isClosing() || currentTag.isEmptyTag()) && !listStack.isEmpty() && (currentTag.getTagId() == 13 || currentTag.getTagId() == 12)) {
            String listType = (String) listStack.peek();
            if (listType.equals("ul")) {
                listKind = ListType.BULLET_LIST;
            } else if (listType.equals("ol")) {
                listKind = ListType.NUMBERED_LIST;
            } else if (listType.equals("al")) {
                listKind = ListType.ALPHABET_LIST;
            }
            wrapWidth = 0;
        }
        // Inside a div, a default paragraph following a block element becomes kind 8. The search
        // stops at body or at the active cell's element.
        if (nextKind == 6 && currentNode.lastChild() instanceof StyledElement) {
            for (HtmlElement ancestor = currentNode; ancestor != null; ancestor = (HtmlElement) ancestor.getParent()) {
                if (ancestor.getTagName().equals("div")) {
                    nextKind = 8;
                    return;
                }
                if (ancestor.getTagName().equals("body") || ancestor.getTagName().equals("td") && null != activeCell && ancestor == activeCell.getParentElement()) {
                    return;
                }
            }
        }
    }

    /**
     * Opens the paragraph for a block start tag at once, even if it stays empty; outside lists it
     * uses the plain list kind. In preformatted mode the line does not count as started, and at
     * index 0 a line break is requested.
     */
    void startBlockParagraph() {
        if (listStack.empty()) {
            listKind = ListType.NORMAL;
        }
        atLineStart = true;
        updateSection();
        if (preformatted) {
            atLineStart = false;
        }
        if (position == 0) {
            pendingLineBreak = true;
        }
    }

    /**
     * Handles the cell tags: it opens or reuses a cell at the start tag, closes it at the end tag,
     * or stores markers for tables nested in cells.
     */
    void handleCell(int cellType) {
        if (!currentTag.isClosing()) {
            // A cell start inside a td or th counts as nested content.
            if (0 == nestedCellDepth && currentNode != null && (currentNode.hasAncestor("td") || currentNode.hasAncestor("th"))) {
                nestedCellDepth = 1;
            }
            // When the table is reused, the cell start reuses the row's first cell.
            if (!tableOpen && parseContext != null && !parseContext.isInsideTable()) {
                try {
                    activeCell = activeRow.cellAt(0);
                    if (activeCell != null) {
                        lastNode = currentNode;
                        currentNode = activeCell.getParentElement();
                    } else {
                        System.out.println("TD not found, please Fix it");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (nestedCellDepth > 0) {
                emitTag();
            } else {
                // An empty cell tag with no table or row is ignored.
                if (currentTag.isEmptyTag() && null == activeRow && null == activeTable) {
                    return;
                }
                pendingBreak = true;
                openCell(cellType);
            }
        }
        if (currentTag.isClosing() || currentTag.isEmptyTag()) {
            if (nestedCellDepth > 0) {
                emitTag();
            } else {
                // An empty cell gets a paragraph before it closes, and its element stops being
                // self-closing.
                if (activeCell != null && activeCell.size() == 0) {
                    startSection();
                }
                HtmlElement cellElement = (HtmlElement) currentNode.findFirstByTags(cellTags, true);
                if (cellElement != null) {
                    lastNode = currentNode;
                    currentNode = (HtmlElement) cellElement.getParent();
                    if (lastNode.isSelfClosing()) {
                        lastNode.setSelfClosing(false);
                    }
                } else {
                    System.out.println("ro-10024");
                }
                // After a rule, the paragraph that follows it is registered with the cell.
                if (lineDone) {
                    activeCell.insertChild(document.getCellAt(position));
                }
                activeCell = null;
                pendingBreak = true;
                cellDirect = true;
            }
        }
    }

    /**
     * Closes elements from htmlElement up to node, exclusive, where node must be an ancestor.
     * Preserved (read-only) elements get an end marker through emitTag. With a null node only
     * htmlElement itself is handled.
     */
    void closeElementsUntil(HtmlElement htmlElement, TreeNode2 node) {
        if (null == node || htmlElement != node && htmlElement.isDescendant(node)) {
            for (; htmlElement != node; htmlElement = (HtmlElement) htmlElement.getParent()) {
                if (htmlElement.isReadOnly()) {
                    HtmlTag savedTag = currentTag;
                    currentTag = new HtmlTag();
                    try {
                        currentTag.setName((new StringBuffer()).append("/").append(htmlElement.getTagName()).toString());
                    } catch (EditorException e) {
                        return;
                    }
                    emitTag();
                    currentTag = savedTag;
                } else if (htmlElement.getTagName().equals("pre")) {
                    preformatted = true;
                }
                if (null == node) {
                    break;
                }
            }
        }
    }

    /**
     * Searches the character marker stack, then the byte marker stack, newest first, for an open
     * marker whose text equals label.
     */
    boolean isInOpenTag(String label) {
        for (int i = 0; i < 2; ++i) {
            Stack items;
            if (i == 0) {
                items = openCharTags;
            } else {
                items = openByteTags;
            }
            int itemCount = items.size();
            if (itemCount > 0) {
                for (int j = itemCount - 1; j >= 0; --j) {
                    if (((EditSurface) items.elementAt(j)).getSelectedText().equals(label)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Links an end marker to the newest open start marker of the same type and text, each taking
     * the other as its value, and removes the start from its stack. Example: with X, Y, X open, an
     * end for X pairs with the second X. Returns false when none matches, and emitTag then inserts
     * nothing.
     */
    boolean matchClosing(CharacterNode textNode) {
        if (textNode instanceof ElementItem) {
            int itemCount = openCharTags.size();
            if (itemCount == 0) {
                return false;
            }
            for (int spanIndex = itemCount - 1; spanIndex >= 0; --spanIndex) {
                ElementItem charNode = (ElementItem) openCharTags.elementAt(spanIndex);
                if (charNode.getSelectedText().equals(((ElementItem) textNode).getSelectedText())) {
                    charNode.setValue((ElementItem) textNode);
                    ((ElementItem) textNode).setValue(charNode);
                    openCharTags.removeElementAt(spanIndex);
                    return true;
                }
            }
        } else if (textNode instanceof ElementNode) {
            int itemCount = openByteTags.size();
            if (itemCount == 0) {
                return false;
            }
            for (int j = itemCount - 1; j >= 0; --j) {
                ElementNode docNode = (ElementNode) openByteTags.elementAt(j);
                if (docNode.getSelectedText().equals(((ElementNode) textNode).getSelectedText())) {
                    docNode.setValue((ElementNode) textNode);
                    ((ElementNode) textNode).setValue(docNode);
                    openByteTags.removeElementAt(j);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ids 1 to 7, plus 21 while stripPre holds; openElement treats these as paragraph tags and
     * leaves the enclosing block for them.
     */
    public static boolean isParagraphTag(int i) {
        if (i != 1 && i != 2 && i != 3 && i != 4 && i != 5 && i != 6 && i != 7 && (!stripPre || i != 21)) {
            return false;
        }
        return true;
    }

    /**
     * Name form of the same set: p, h1 to h6 and, while stripPre holds, pre.
     */
    public static boolean isBlockTag(String name) {
        if (name.equals("p") || name.equals("h1") || name.equals("h2") || name.equals("h3") || name.equals("h4") || name.equals("h5") || name.equals("h6") || name.equals("pre") && stripPre) {
            return true;
        }
        return false;
    }

    /**
     * Block tags get a StyledElement; tags written as empty become self-closing.
     */
    TreeNode2 createNode(HtmlTag tag) {
        HtmlElement newElement = null;
        if (StyledElement.isBlockTag(tag.getName(), page.getTagList())) {
            newElement = new StyledElement(tag.getName());
        } else {
            newElement = new HtmlElement(tag.getName());
        }
        if (tag.isEmptyTag()) {
            newElement.setSelfClosing(true);
        }
        return newElement;
    }

    /**
     * Opens or closes currentTag; with the flag set, a tag written as empty is also closed at
     * once.
     */
    HtmlElement openCurrentTag() {
        return openTag(true);
    }

    HtmlElement openTag(boolean styleFlag) {
        return openElement(styleFlag, currentTag);
    }

    /**
     * Creates, places and enters an element for a start tag, or leaves the current element for an
     * end tag. Returns the element that was current before.
     */
    HtmlElement openElement(boolean styleFlag, HtmlTag tag) {
        HtmlElement prevNode = currentNode;
        // With no cursor, the head becomes current and the new element is appended under it.
        if (currentNode == null && tag != null && !tag.isClosing()) {
            currentNode = (HtmlElement) bodyFactory.getHead();
            currentNode.applyStyles(bodyFactory.getIds(), bodyFactory.getNames(), page);
            prevNode = currentNode;
            HtmlElement newElement = (HtmlElement) createNode(tag);
            Rule style = parseTagStyle(newElement, tag, true);
            currentNode.appendChild(newElement);
            if (style != null) {
                newElement.setRule(style);
            }
            newElement.applyStyles(bodyFactory.getIds(), bodyFactory.getNames(), page);
            lastNode = currentNode;
            currentNode = newElement;
        } else if (tag != null && !tag.isClosing() && currentNode != null && tag != pendingCase) {
            HtmlElement newElement = (HtmlElement) createNode(tag);
            // An empty-written, non-void known tag that is not a named anchor is created only for
            // block elements, and is remembered so the same tag is not created twice.
            if (tag.isEmptyTag() && !HtmlTag.isVoidElement(tag.getName()) && currentTag.getTagId() != 0
                    && (!tag.getName().equals("a") || tag.getAttribute("name") == null || tag.getAttribute("name").equals(""))) {
                if (!(newElement instanceof StyledElement)) {
                    return null;
                }
                pendingCase = tag;
            }
            Rule style = parseTagStyle(newElement, tag, true);
            // Paragraph tags, and in fragment mode block elements inside p, headings, pre or a
            // self-closing element, leave the enclosing block first. lastNode becomes null at a
            // paragraph start, so placement falls back to the preceding character.
            if (isParagraphTag(tag.getTagId()) || fragmentMode && newElement instanceof StyledElement
                    && (isBlockTag(currentNode.getTagName()) || currentNode.isSelfClosing())) {
                HtmlElement blockNode = (HtmlElement) currentNode.findFirstByTags(blockTags, true);
                if (blockNode != null) {
                    lastNode = document.getCellAt(position).getStart() == position ? null : currentNode;
                    currentNode = (HtmlElement) blockNode.getParent();
                } else if (currentNode.isSelfClosing() && currentNode instanceof StyledElement) {
                    lastNode = null;
                    currentNode = (HtmlElement) currentNode.getParent();
                }
            }
            // Self-closing elements take no children, so the cursor leaves them. The exception is
            // an empty named anchor at its start position receiving its bullet img.
            if (currentNode.isSelfClosing() && (anchorPosition != position || anchorName == null || anchorName.equals("") || !currentNode.getTagName().equals("a")
                    || !newElement.getTagName().equals("img") || null != currentNode.firstChild())) {
                lastNode = null;
                currentNode = (HtmlElement) currentNode.getParent();
            }
            attachNode(currentNode, newElement, lastNode, position);
            // Queued unchecked: its id or name is registered once the parse is committed (commitPending).
            document.getUndoManager().addElement(newElement, true);
            // Inline elements that can hold content are tracked until their end tag; anything else
            // clears the open entries at the cursor.
            if (!(newElement instanceof StyledElement) && !newElement.isSelfClosing() && !HtmlTag.isVoidElement(newElement.getTagName())) {
                openNodes.addElement(newElement);
            } else {
                popOpenNodes(currentNode);
            }
            if (style != null) {
                newElement.setRule(style);
            }
            newElement.applyStyles(bodyFactory.getIds(), bodyFactory.getNames(), page);
            lastNode = currentNode;
            currentNode = newElement;
        }
        // An end tag, or an empty tag when styleFlag is set, leaves the current element if its
        // name matches. Editable non-void elements then stop being self-closing.
        if (tag != null && (tag.isClosing() || styleFlag && tag.isEmptyTag()) && currentNode != null && currentNode.getTagName().equals(tag.getName())) {
            advance = !(currentNode instanceof StyledElement);
            if (!currentNode.isReadOnly() && !HtmlTag.isVoidElement(tag.getName())) {
                currentNode.setSelfClosing(false);
            }
            lastNode = currentNode;
            currentNode = (HtmlElement) currentNode.getParent();
        }
        return prevNode;
    }

    /**
     * Copies the tag's attributes onto the element and, when parseInline is set, parses its style
     * attribute as CSS in mode 1. Returns that rule, or null when there are no attributes or
     * style, or after a parse error.
     */
    Rule parseTagStyle(HtmlElement htmlElement, HtmlTag tag, boolean parseInline) {
        Rule style = null;
        if (tag.getAttributeCount() != 0) {
            htmlElement.getAttributes().setAttributes(tag.getAttributes());
            try {
                String inlineStyle;
                if (parseInline && (inlineStyle = tag.getAttribute("style")) != null) {
                    style = cssParser.parseByMode(inlineStyle, (byte) 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return style;
    }

    /**
     * Scans backwards from index i for the first character whose element lies under node, and
     * returns node's child on that path, or null. Consecutive characters with the same element are
     * checked once.
     */
    TreeNode2 findAncestorAt(TreeNode2 node, int i) {
        TreeNode2 node2 = null;
        for (int index = i; index >= 0; --index) {
            TreeNode2 element = document.getChar(index).getParent();
            if (element != node2) {
                TreeNode2 node3;
                if ((node3 = TreeNode2.childTowards(node, element)) != null) {
                    return node3;
                }
                node2 = element;
            }
        }
        return null;
    }

    /**
     * Places htmlElement2 under htmlElement. It is appended in a whole-document parse or when
     * htmlElement is empty; otherwise it goes after htmlElement3 if that is a child, else after
     * the child holding the character before index i, else first.
     */
    void attachNode(HtmlElement htmlElement, HtmlElement htmlElement2, HtmlElement htmlElement3, int i) {
        if (!fragmentMode) {
            htmlElement.appendChild(htmlElement2);
        } else if (!htmlElement.hasChildren()) {
            htmlElement.appendChild(htmlElement2);
        } else if (htmlElement3 != null && htmlElement.hasChild(htmlElement3)) {
            htmlElement.insertBefore(htmlElement2, htmlElement3.nextSibling());
        } else {
            TreeNode2 node;
            if ((node = findAncestorAt(htmlElement, i - 1)) != null) {
                htmlElement.insertBefore(htmlElement2, node.nextSibling());
            } else {
                htmlElement.insertBefore(htmlElement2, htmlElement.firstChild());
            }
        }
        // advance becomes true for an inline element and false for a StyledElement.
        advance = !(htmlElement2 instanceof StyledElement);
    }

    /**
     * Fills list with the path from root down to last, excluding root and including last, and
     * returns true. It returns true with an empty list when last is root, and false when last is
     * not under root. Example: last C under B under root gives [B, C].
     */
    public boolean collectPath(TreeNode2 root, TreeNode2 last, Vector list) {
        list.removeAllElements();
        if (last != null && last.isDescendant(root)) {
            for (; last != root && last != null; last = last.getParent()) {
                list.insertElementAt(last, 0);
            }
            return true;
        }
        if (last != null && root == last) {
            return true;
        }
        return false;
    }

    /**
     * Moves the characters from start to end-1 off endNode's subtree onto startNode's, cloning the
     * elements on each character's old path under startNode. ht maps each old element to its
     * replacement, seeded with endNode to startNode. It runs once per parse, and not at all when
     * both nodes are the same and reuse is set.
     */
    void rewrapRange(HtmlElement startNode, HtmlElement endNode, HtmlElement targetNode, int start, int end, Vector wrapList, boolean reuse) {
        if (!reentryGuard && (startNode != endNode || !reuse)) {
            reentryGuard = true;
            Hashtable ht = new Hashtable();
            Vector v2 = new Vector();
            ht.put(endNode, startNode);
            HtmlElement lastElement = targetNode;
            Vector parentList = new Vector();
            Vector path = new Vector();
            for (int i = start; i < end; ++i) {
                CharacterNode textNode = document.getChar(i);
                HtmlElement node = (HtmlElement) textNode.getParent();
                // Newlines and dummy characters go straight to startNode and reset the chain.
                if (textNode.getChar() != '\n' && textNode.getNodeKind() != NodeKind.DUMMY) {
                    HtmlElement newNode;
                    if ((newNode = (HtmlElement) ht.get(node)) != null) {
                        lastElement = newNode;
                        textNode.setParent(lastElement);
                    } else if (collectPath(startNode, lastElement, parentList) && collectPath(endNode, node, path)) {
                        // A new element is needed, so the path of the previous character and the
                        // path of this one are compared level by level.
                        int parentSize = parentList.size();
                        int pathSize = path.size();
                        HtmlElement newParent = startNode;
                        boolean fastClone = true;
                        for (int j = 0; j < pathSize; ++j) {
                            HtmlElement oldNode = (HtmlElement) path.elementAt(j);
                            if (wrapList != null && !wrapList.contains(oldNode) && !v2.contains(oldNode)) {
                                v2.addElement(oldNode);
                            }
                            HtmlElement existing;
                            if ((existing = (HtmlElement) ht.get(oldNode)) != null) {
                                newParent = existing;
                                textNode.setParent(newParent);
                            } else if (j < parentSize) {
                                // At a depth the previous path also has, an old element already
                                // under that path's element is mapped to it. The first mismatch
                                // switches to cloning from there on, inserting each clone after
                                // the previous branch.
                                HtmlElement oldParent = (HtmlElement) parentList.elementAt(j);
                                if (fastClone && oldNode.isDescendant(oldParent)) {
                                    newParent = oldParent;
                                    ht.put(oldNode, oldParent);
                                } else {
                                    fastClone = false;
                                    HtmlElement clonedNode = (HtmlElement) oldNode.clone();
                                    if (newParent.hasChildren()) {
                                        newParent.insertBefore(clonedNode, oldParent.nextSibling());
                                    } else {
                                        newParent.appendChild(clonedNode);
                                    }
                                    clonedNode.applyStyles(bodyFactory.getIds(), bodyFactory.getNames(), page);
                                    newParent = clonedNode;
                                    ht.put(oldNode, clonedNode);
                                }
                            } else {
                                // Levels deeper than the previous path are always cloned, placed
                                // after the branch holding the character before i.
                                HtmlElement clonedNode = (HtmlElement) oldNode.clone();
                                if (!newParent.hasChildren()) {
                                    newParent.appendChild(clonedNode);
                                } else {
                                    TreeNode2 insertNode = findAncestorAt(newParent, i - 1);
                                    if (insertNode != null) {
                                        newParent.insertBefore(clonedNode, insertNode.nextSibling());
                                    } else {
                                        newParent.insertBefore(clonedNode, newParent.firstChild());
                                    }
                                }
                                clonedNode.applyStyles(bodyFactory.getIds(), bodyFactory.getNames(), page);
                                ht.put(oldNode, clonedNode);
                                newParent = clonedNode;
                            }
                        }
                        lastElement = newParent;
                        textNode.setParent(lastElement);
                    }
                } else {
                    lastElement = startNode;
                    textNode.setParent(startNode);
                }
            }
            // Elements met on the old paths that are not in wrapList are removed afterwards.
            for (int i = 0; i < v2.size(); ++i) {
                TreeNode2 removeNode = (TreeNode2) v2.elementAt(i);
                try {
                    removeNode.getParent().removeNode(removeNode, true);
                } catch (Exception e) {
                }
            }
            // When tableOpen holds, the nodes differ and text follows end, the following
            // paragraphs under endNode's chain move to startNode's chain, climbing until one
            // branch contains the other.
            if (null != endNode && null != startNode && endNode != startNode && document.getSize() > end && tableOpen) {
                TreeNode2 targetParent = startNode;
                TreeNode2 sourceParent = endNode;
                TreeNode2 followingParent = null;
                int n = end;
                if (!StyledElement.HEADING_TAGS.containsKey(startNode.getTagName())) {
                    Vector parList = document.collectNodes(endNode, n, document.getSize(), true);
                    if (!parList.isEmpty()) {
                        followingParent = ((Span) parList.firstElement()).getParent();
                        if (followingParent.isDescendant(endNode) && followingParent.getParent() != endNode) {
                            followingParent = TreeNode2.childTowards(endNode, followingParent);
                        }
                    }
                }
                if (null == followingParent) {
                    followingParent = endNode.nextSibling();
                    targetParent = targetParent.getParent();
                    sourceParent = sourceParent.getParent();
                }
                TreeNode2 commonNode = sourceParent.commonAncestor(targetParent);
                if (null != commonNode && commonNode != sourceParent) {
                    commonNode = TreeNode2.childTowards(commonNode, sourceParent);
                }
                if (!document.getChar(n).getParent().isDescendant(commonNode)) {
                    return;
                }
                for (; !sourceParent.contains(targetParent) && !targetParent.contains(sourceParent); targetParent = targetParent.getParent(), sourceParent = sourceParent.getParent()) {
                    Enumeration en = document.collectNodes(sourceParent, n, document.getSize(), false).elements();
                    while (en.hasMoreElements()) {
                        Span tweak = (Span) en.nextElement();
                        tweak.setParent(targetParent);
                        n = tweak.getEnd();
                        for (int i = tweak.getStart(); i < n; ++i) {
                            CharacterNode tn = document.getChar(i);
                            if (tn.getParent() == sourceParent) {
                                tn.setParent(targetParent);
                            }
                        }
                    }
                    if (null != followingParent) {
                        DocumentUtils.moveNodesAppend(followingParent, targetParent, document);
                    }
                    followingParent = sourceParent.nextSibling();
                }
            }
        }
    }

    /**
     * When nodeB's nearest list lies inside nodeA's list, each following paragraph under the inner
     * list is moved into the outer list. Its path from the inner list is cloned after the branch
     * of the previous paragraph, and its characters are rewrapped. It stops at the first paragraph
     * not under the inner list, or at the last one, and returns whether any moved.
     */
    boolean tryWrapList(HtmlElement nodeA, HtmlElement nodeB, Span properties) {
        boolean restore = false;
        if (nodeB == null) {
            return restore;
        }
        HtmlElement listA;
        HtmlElement listB;
        if ((listA = (HtmlElement) nodeA.findFirstByTags(listTags, true)) != null
                && (listB = (HtmlElement) nodeB.findFirstByTags(listTags, true)) != null && listB != listA
                && listB != null && listA != null && listB.isDescendant(listA)) {
            Vector partial = new Vector();
            Span prop;
            for (; (prop = document.getCellAt(properties.getEnd())) != properties; properties = prop) {
                HtmlElement node = (HtmlElement) prop.getParent();
                if (!node.contains(listB) || !collectPath(listB, node, partial)) {
                    return restore;
                }
                HtmlElement pathList = listA;
                HtmlElement staticNode = (HtmlElement) TreeNode2.childTowards(listA, properties.getParent());
                int depth = partial.size();
                for (int j = 0; j < depth; ++j) {
                    HtmlElement newNode = (HtmlElement) ((HtmlElement) partial.elementAt(j)).clone();
                    if (staticNode != null) {
                        pathList.insertBefore(newNode, staticNode.nextSibling());
                    } else {
                        pathList.appendChild(newNode);
                    }
                    newNode.applyStyles(bodyFactory.getIds(), bodyFactory.getNames(), page);
                    pathList = newNode;
                    staticNode = null;
                }
                prop.setParent(pathList);
                reentryGuard = false;
                rewrapRange(pathList, node, pathList, prop.getStart(), prop.getEnd(), null, prop.getKind() != 6);
                restore = true;
            }
        }
        return restore;
    }

    /**
     * Writes the held text and clears it. When flag is set it first drops one trailing space, and
     * an empty result writes nothing.
     */
    private void flushPendingText(boolean flag) {
        if (null != pendingSpace) {
            if (flag && pendingSpace.endsWith(" ")) {
                pendingSpace = pendingSpace.substring(0, pendingSpace.length() - 1);
            }
            if (0 != pendingSpace.length()) {
                appendText(pendingSpace);
                popOpenNodes(currentNode);
            }
            pendingSpace = null;
        }
    }

    /**
     * Resolves inline elements still open after the parse, newest first, beginning with those at
     * position. For a preserved one it scans back from position to listStart: finding its start
     * marker deletes it and moves position back, while other characters move to its parent and
     * nested elements are lifted out. Preserved elements are then removed from the tree.
     */
    void flushPending() {
        if (openNodes.size() > 0) {
            popOpenNodes((HtmlElement) document.getChar(this.position).getParent());
            HtmlElement oldParentNode = null;
            boolean breakFlag = false;
            boolean deleteFlag = false;
            while (openNodes.size() > 0) {
                HtmlElement oldNode = (HtmlElement) openNodes.peek();
                if (oldNode != oldParentNode) {
                    breakFlag = false;
                    oldParentNode = null;
                }
                if (oldNode.isReadOnly()) {
                    oldParentNode = (HtmlElement) oldNode.getParent();
                    for (int pendingPos = this.position; pendingPos >= listStart; pendingPos--) {
                        CharacterNode deleteNode = document.getChar(pendingPos);
                        if (oldNode == deleteNode.getParent()) {
                            if (deleteNode instanceof EditSurface) {
                                if (((EditSurface) deleteNode).isOpeningTag()) {
                                    document.deleteAt(pendingPos);
                                    this.position--;
                                    deleteFlag = true;
                                } else {
                                    System.out.println("ro-10025");
                                }
                            } else {
                                deleteNode.setParent(oldParentNode);
                                breakFlag = true;
                            }
                        } else if (deleteNode.getParent().isDescendant(oldNode)) {
                            DocumentUtils.insertChildrenAfter(oldNode, oldParentNode, document);
                            breakFlag = true;
                        }
                        if (deleteFlag) {
                            break;
                        }
                    }
                    deleteFlag = false;
                } else if (breakFlag && oldNode == oldParentNode) {
                    oldParentNode = (HtmlElement) oldParentNode.getParent();
                }
                if (oldNode.isReadOnly() || !breakFlag) {
                    oldNode.getParent().removeNode(oldNode, true);
                }
                openNodes.pop();
            }
        }
    }

    /**
     * Drops from openNodes the element and its open ancestors, stopping at preserved ones; block
     * elements are left alone. A null element means currentNode, and then a preserved current
     * element is dropped too.
     */
    void popOpenNodes(HtmlElement element) {
        if (!openNodes.empty() && !(element instanceof StyledElement)) {
            boolean stopAtPreserved = true;
            int elementIndex = 0;
            if (element == null) {
                element = currentNode;
                stopAtPreserved = false;
            } else {
                TreeNode2 node;
                // An element that is not open is replaced by its nearest open ancestor that lies
                // below any block element.
                for (node = element; null != node && !(node instanceof StyledElement) && !openNodes.contains(node); node = node.getParent()) {
                }
                if (null != node && !(node instanceof StyledElement) && openNodes.contains(node)) {
                    element = (HtmlElement) node;
                }
            }
            for (; (element == openNodes.elementAt(elementIndex) || openNodes.contains(element)) && (!stopAtPreserved || !element.isReadOnly()); stopAtPreserved = true) {
                if (element != openNodes.elementAt(elementIndex)) {
                    elementIndex = openNodes.indexOf(element);
                }
                openNodes.removeElementAt(elementIndex);
                element = (HtmlElement) element.getParent();
                if (--elementIndex < 0) {
                    break;
                }
            }
        }
    }

    /**
     * Stops the image loader and drops the references to the model and the parse state, so the
     * parser cannot parse again.
     */
    public void dispose() {
        if (imageLoader != null) {
            imageLoader.interrupt();
            imageLoader = null;
        }
        page = null;
        document = null;
        cssParser = null;
        activeCell = null;
        openCharTags.removeAllElements();
        openCharTags = null;
        tagRules.clear();
        tagRules = null;
        bodyFactory = null;
        listStack.removeAllElements();
        listStack = null;
        listKind = null;
        activeRow = null;
        blockTags = null;
        activeTable = null;
        pendingNodes.removeAllElements();
        pendingNodes = null;
    }

    /**
     * A list element plus the position where DocumentUtils.splitListItemsWithTag renumbers it after the parse;
     * inactive once the list has closed.
     */
    static class ListMarker {
        boolean active = true;
        HtmlElement target;
        /**
         * Set by parse to the end of the joined paragraph, where the list's items are split.
         */
        int position;

        public ListMarker(HtmlElement node) {
            target = node;
        }

        public void setActive(boolean status) {
            active = status;
        }

        public boolean isActive() {
            return active;
        }
    }
}
