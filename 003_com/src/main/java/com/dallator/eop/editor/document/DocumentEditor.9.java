package com.dallator.eop.editor.document;

import com.dallator.eop.editor.CellSelection;
import com.dallator.eop.editor.Editor;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.HtmlEdit;
import com.dallator.eop.editor.html.HtmlParser;
import com.dallator.eop.editor.html.HtmlTag;
import com.dallator.eop.editor.style.ParagraphStyle;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDElement;
import java.awt.Image;
import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class DocumentEditor implements DocumentContext {

  static final boolean DEBUG = false;

  public boolean active = false;

  protected boolean locked = false;

  protected Editor editor;

  /** Underlying document tree. */
  protected HtmlDocument context;

  protected CharacterList text;

  protected BlockList blocks;

  /** Tables of the document. */
  protected Vector entries;

  protected TextAttributes builder;

  protected Hashtable attributes = new Hashtable();

  protected HtmlBlockBuilder listener;

  protected ListFormatter formatter;

  public static final Integer ZERO = new Integer(0);

  public static final Integer ONE = new Integer(1);

  public static final Integer CODE_TWO = new Integer(2);

  public static final Integer BOLD = new Integer(3);

  public static final Integer FIVE = new Integer(5);

  public static final Integer SEVEN = new Integer(7);

  public static final Integer CODE_EIGHT = new Integer(8);

  public static final Integer BACKGROUND_COLOR = new Integer(10);

  /**
   * The character list and the block spans must change together by one position. Any exception
   * yields false instead of propagating.
   */
  public boolean deleteAt(int offset) {
    try {
      text.removeAt(offset);
      blocks.removeSpan(offset, 1);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Add an image into the DocumentContext at the provided offset.
   *
   * @param offset
   *          to insert at
   * @param image
   *          object to insert
   * @param layouts
   *          node the image belongs to
   * @param url
   *          URL of the image
   * @param source
   *          value for the SRC attribute
   * @param width
   *          image width
   * @param height
   *          image height
   * @param align
   *          image alignment
   * @param border
   *          image border
   */
  public ImageElement addImage(int offset, Image image, TreeNode2 layouts, URL url, String source, int width,
      int height, String align, int border) {
    ImageElement newImage = new ImageElement(image, layouts, url, source, width, height, align, border, editor.getDefaultStyles());
    // An image occupies exactly one buffer position, so the enclosing block grows by one.
    text.insert(offset, newImage);
    blocks.insertSpan(offset, 1);
    return newImage;
  }

  /**
   * Return the starting offset of the block containing the provided offset.
   *
   * @param offset
   *          DocumentContext buffer offset
   * @return start of block, or -1
   */
  public int getStartOffset(int offset) {
    Span block;
    if (null == (block = blocks.spanAt(offset))) {
      return -1;
    }
    return block.startOffset();
  }

  /**
   * Return the ending offset of the block containing the provided offset.
   *
   * @param offset
   *          DocumentContext buffer offset
   * @return end of block, or -1
   */
  public int getEndOffset(int offset) {
    Span block;
    if (null == (block = blocks.spanAt(offset))) {
      return -1;
    }
    return block.endOffset();
  }

  /**
   * Return the alignment of the block containing the provided offset.
   *
   * @param offset
   *          DocumentContext buffer offset
   * @return alignment, or null
   */
  public ParagraphStyle.TextAlign getStyleAt(int offset) {
    Span block;
    if (null == (block = blocks.spanAt(offset))) {
      return null;
    }
    return block.textAlign();
  }

  /**
   * Return the list type of the block containing the provided offset.
   *
   * @param offset
   *          DocumentContext buffer offset
   * @return list type, or null
   */
  public BlockList.ListType getFormatAt(int offset) {
    Span block;
    if (null == (block = blocks.spanAt(offset))) {
      return null;
    }
    return block.listType();
  }

  /**
   * Load the DocumentContext from the provided source.
   *
   * @param fetch
   *          true to fetch the source through the loader first
   * @param title
   *          base URL
   * @param source
   *          DocumentContext URL source
   * @param update
   *          passed on to the parser
   *
   * @return changes
   * @throws Exception
   */
  public ItemGroup openUrl(boolean fetch, String title, String source, boolean update) throws Exception {
    // Fetch failures reach the caller unchanged. Load failures are printed and then rethrown.
    if (fetch) {
      try {
        editor.getActions().getLoader().fetch(source, editor.getDocumentName(), editor.getBaseDocument(), false);
      } catch (Exception e) {
        throw e;
      }
    }
    try {
      return load(title, source, -1, null, update, null);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Load the DocumentContext from a String source.
   *
   * @param content
   *          the string containing markup to load
   */
  public ItemGroup loadSource(String content) throws Exception {
    // Parse failures are printed and swallowed, so callers get null instead of an exception.
    ItemGroup changes = null;
    try {
      changes = loadNew(content);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return changes;
  }

  /**
   * Load the DocumentContext from a String source.
   *
   * @param content
   *          the string containing markup to load
   * @param offset
   *          index offset for insertions
   */
  public ItemGroup loadDocument(String content, int offset) throws Exception {
    return load(null, content, offset, null, false, null);
  }

  /**
   * Load the DocumentContext from a String source into selected cells.
   *
   * @param content
   *          the string containing markup to load
   * @param offset
   *          index offset for insertions
   * @param selected
   *          selected cells
   */
  public ItemGroup loadDocumentWith(String content, int offset, CellSelection.BlockContext selected) throws Exception {
    return load(null, content, offset, null, false, selected);
  }

  public ItemGroup loadFromParent(int offset, ActionInfo actionInfo) throws Exception {
    return load(title, actionInfo.getHtml(), offset, actionInfo, false, null);
  }

  public void loadHead(String source) {
    renderer2 = new HtmlParser(editor, "http://", source, 0, this, -1);
    if (renderer2.isReady()) {
      try {
        // Without a head element, the parser is replaced by a new one over the same source before
        // the head is parsed.
        if (!renderer2.hasElement("head")) {
          renderer2.release();
          renderer2 = new HtmlParser(editor, "http://", source, 0, this, -1);
        }
        renderer2.parseHead();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The head is applied even when the parser was not ready or parsing failed.
    DocumentUtils.applyHead((Element2) context.getHead(), context.getStyles(), context.getLinks(), editor);
  }

  /**
   * Shared loader for every entry point. An offset of -1 replaces the whole document, while any
   * other offset inserts the parsed markup at that position. Pending edits are committed first so
   * the parse starts from a settled buffer.
   */
  private ItemGroup load(String base, String content, int offset, ActionInfo actionInfo, boolean update,
      CellSelection.BlockContext selected) throws Exception {
    editor.getActions().commitPending();
    title = base;
    int oldSize = getSize();
    int flags = 0;
    // A full reload empties the existing tree before parsing.
    if (offset == -1) {
      context.reset();
    } else if (null == actionInfo && editor.isTableEditing() && editor.getActions().isInTable(offset)) {
      // This flag is set only for an insert, not an action replay, at a position inside a table
      // while table editing is on.
      flags |= 2;
    }
    if (update) {
      flags |= 1;
    }
    renderer2 = new HtmlParser(editor, title, content, flags, this, offset);
    if (renderer2.isReady()) {
      // If the markup is not well formed, parsing starts over with a new parser over the same
      // content.
      if (!renderer2.isWellFormed()) {
        // start over with a fresh parser
        renderer2.release();
        // A full reload empties the tree again so the second parser also starts from a blank
        // document.
        if (offset == -1) {
          context.reset();
        }
        renderer2 = new HtmlParser(editor, title, content, flags, this, offset);
      }
      renderer2.parse(actionInfo, selected);
      cursor.setChanged(true);
    }
    // The previous command and text are kept only after a full reload. Partial inserts leave them
    // unchanged.
    if (offset == -1) {
      lastCommand = renderer2.getCommand();
      lastText = renderer2.getText();
    }
    renderer2.release();
    // A parse that produced no root falls back to a blank document, and that also clears the edit
    // history.
    if (context.getRoot() == null) {
      return clearDocument();
    }
    // For a full reload the change group covers every position. It is marked SINGLE only when the
    // buffer holds exactly one position.
    if (offset < 0) {
      Span[] spans = blocks.getSpans(0, getSize());
      if (getSize() == 1) {
        return new ItemGroup(0, getSize() - 1, spans, ItemGroup.SINGLE);
      }
      return new ItemGroup(0, getSize() - 1, spans, ItemGroup.RANGE);
    }
    // For an insert, the change is the growth of the buffer. For example, a size of 10 before and
    // 14 after gives added = 4, and spans are fetched for 6 positions starting at offset, so one
    // neighbour is included on each side.
    int added = getSize() - oldSize;
    Span[] spans = blocks.getSpans(offset, added + 2);
    return new ItemGroup(offset, added, spans, ItemGroup.RANGE);
  }

  /**
   * Always a full reload against the editor's default base with the update flag set. The table
   * flag is never set here.
   */
  private ItemGroup loadNew(String content) throws Exception {
    int flags = 0;
    context.reset();
    flags = flags | 1;
    renderer2 = new HtmlParser(editor, editor.getDefaultBase(), content, flags, this, -1);
    if (renderer2.isReady()) {
      if (!renderer2.isWellFormed()) {
        renderer2.release();
        context.reset();
        renderer2 = new HtmlParser(editor, editor.getDefaultBase(), content, flags, this, -1);
      }
      renderer2.parse(null, null);
      cursor.setChanged(true);
    }
    lastCommand = renderer2.getCommand();
    lastText = renderer2.getText();
    renderer2.release();
    if (context.getRoot() == null) {
      return clearDocument();
    }
    Span[] spans = blocks.getSpans(0, getSize());
    return new ItemGroup(0, getSize() - 1, spans, ItemGroup.RANGE);
  }

  /**
   * Only editable image characters whose character is not 'b', that have a base URL and a
   * well-formed src equal to frame (ignoring case), are reloaded. Each match gets its own loader.
   */
  public void loadFrames(String frame) {
    for (int offset = 0; offset < getSize(); offset++) {
      CharacterNode character = text.get(offset);
      if ((character.getKind() == NodeKind.IMAGE || character.getKind() == NodeKind.LINK_IMAGE)
          && character.getCharacter() != 'b' && character instanceof PageSettings
          && ((PageSettings) character).isEditable() && ((PageSettings) character).getBaseUrl() != null
          && !isMalformedUrl(((PageSettings) character).getProperty("src"))
          && frame.equalsIgnoreCase(((PageSettings) character).getProperty("src"))) {
        ImageLoader loading = new ImageLoader(editor.getRenderer().getFrame(), editor);
        if (loading != null) {
          int index = indexOf(character);
          try {
            loading.enqueueAt(new URL(frame), getBlockAt(index), index, 0, 0);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          loading.start();
        }
      }
    }
  }

  /**
   * With a baseurl option, objects whose URL starts with it are skipped.
   */
  public Vector findObjects(String options) {
    Vector objs = new Vector();
    Hashtable opts = editor.getTable(options);
    String baseUrl = null;
    if ((null != opts) && (null != opts.get("baseurl"))) {
      baseUrl = (String) opts.get("baseurl");
    }
    for (int offset = 0; offset < getSize(); offset++) {
      CharacterNode character = text.get(offset);
      if (character instanceof DocumentResource && character instanceof ObjectElement
          && ((Element2) character.getDefaultFont()).getTagName().equals("object")
          && ((DocumentResource) character).getUrl() != null
          && (baseUrl == null || !((DocumentResource) character).getUrl().toString().startsWith(baseUrl))
          && !isMalformedUrl(((ObjectElement) character).getAttribute("data"))) {
        if (null != opts && null != opts.get("maxsize")) {
          int maxsize = -1;
          try {
            // An unparsable maxsize leaves -1, and then every matching object is included.
            maxsize = new Integer((String) opts.get("maxsize"));
          } catch (NumberFormatException ex) {
          }
          if (maxsize == -1) {
            objs.addElement(character);
          } else {
            // wait until the content length is known
            while (((ObjectElement) character).getContentLength() == -1) {
              try {
                Thread.sleep(100L);
              } catch (InterruptedException ex) {
              }
            }
            // Both bounds are strict, so an object with a content length of 0, or exactly maxsize,
            // is left out.
            if ((((ObjectElement) character).getContentLength() > 0)
                && (((ObjectElement) character).getContentLength() < maxsize)) {
              objs.addElement(character);
            }
          }
        } else {
          objs.addElement(character);
        }
      }
    }
    return objs;
  }

  protected HtmlParser renderer2;

  protected boolean autoCommit = true;

  protected String lastCommand = new String();

  protected String lastText = new String();

  /** Base URL of the document. */
  protected String title;

  /**
   * Complete means no edit has turned auto commit off and the parser, if any, has finished.
   */
  public boolean isComplete() {
    return autoCommit && isIdle();
  }

  /**
   * Return whether the current parser, if any, has finished.
   */
  boolean isIdle() {
    if (null == renderer2) {
      return true;
    }
    return renderer2.isDone();
  }

  /**
   * Only null falls back to the default prefix. The empty string set by reset is returned as is.
   */
  public String getBaseUrl() {
    if ((title) != null) {
      return title;
    }
    return "http://";
  }

  public void reset() {
    title = "";
    lastCommand = "";
    lastText = "";
    renderer2 = null;
    autoCommit = true;
  }

  /**
   * Release all data, including the edit history.
   */
  public ItemGroup clearDocument() {
    // Child nodes of the old root are updated before the tree is replaced. After that the root can
    // no longer be reached.
    DocumentUtils.updateChildNodes(context.getRoot(), true, true);
    // Unlike clearContent, this also drops the undo history.
    editor.getEditHistory().clear();
    context = new HtmlDocument();
    text.clear();
    blocks.cache.clear();
    entries.removeAllElements();
    initialize();
    changed = true;
    return (new ItemGroup(0, 0, null, ItemGroup.KEY));
  }

  /**
   * Reset the content to become a blank document, but keep the edit history.
   */
  public ItemGroup clearContent() {
    // Same steps as clearDocument, except the edit history is kept.
    DocumentUtils.updateChildNodes(context.getRoot(), true, true);
    context = new HtmlDocument();
    text.clear();
    blocks.cache.clear();
    entries.removeAllElements();
    initialize();
    changed = true;
    return (new ItemGroup(0, 0, null, ItemGroup.KEY));
  }

  DiffTracker clipboard;

  /**
   * Return the current selection tracker.
   *
   * @return the tracker, or null if no selection is active
   */
  public DiffTracker getSelection() {
    // The tracker exists even when no selection is active, but callers see null in that case.
    if (!editor.isSelectionActive()) {
      return null;
    }
    return clipboard;
  }

  private HeaderIndex cursor;

  /**
   * Create the index and selection tracker, or reset them if they exist.
   */
  private void initSelection() {
    // Index and tracker are created together on the first call, so later calls can reset both
    // without null checks.
    if (null == cursor) {
      cursor = new HeaderIndex(this);
      clipboard = new DiffTracker(this);
    } else {
      cursor.reset();
      clipboard.reset((DocumentContext) null);
    }
  }

  public HeaderIndex getUndoManager() {
    return cursor;
  }

  public boolean changed = false;

  /**
   * The line start is the caret offset when the previous character is a newline or a rule, and
   * otherwise the previous character. For example, with the caret at 5 and '\n' at 4 the start is
   * 5; with any other text character at 4 it is 4.
   */
  public boolean hasLineChanged() {
    int left = editor.getCaret().getOffset();
    if (0 >= left) {
      left = 0;
    } else {
      CharacterNode character;
      if ('\n' == (character = getChar(--left)).getCharacter() || character instanceof HorizontalRuleElement) {
        left++;
      }
    }
    boolean appendNext = false;
    Element2 node = (Element2) getChar(left).getDefaultFont();
    // The first call only records the current item and reports a change.
    if (null == currentItem) {
      currentItem = node.getParentItem();
      return true;
    }
    if (!currentItem.matches(node)) {
      currentItem = node.getParentItem();
      appendNext = true;
    }
    // Reporting a pending change consumes the changed flag.
    if (appendNext || changed) {
      changed = false;
      appendNext = true;
    }
    return appendNext;
  }

  public Element2 currentItem;

  /**
   * Returns a non-positive count of removed characters plus the result of whitespace stripping in
   * all tables.
   */
  public int trimWhitespace(Span[] lines) {
    int modified = 0;
    if (null != lines) {
      int loop = lines.length;
      // Lines are processed from last to first, so a removal does not shift the offsets of lines
      // still to be checked.
      while (0 < loop--) {
        Span cell = lines[loop];
        CharacterNode character;
        int last;
        // The checked character sits just before the line's last position. It must be a text
        // space, or a no-break space that is the line's only content and belongs directly to the
        // line's node.
        if (cell.length() >= 2
            && (' ' == (character = getChar(last = cell.endIndex() - 2)).getCharacter()
                || ('\u00A0' == character.getCharacter() && cell.length() == 2 && cell.node() == character.getDefaultFont()))
            && (NodeKind.TEXT == character.getKind() || NodeKind.LINK_TEXT == character.getKind())) {
          // The node after the removed character is relinked after its predecessor. The line's own
          // node is used when that neighbour is detached or shares no ancestor.
          TreeNode2 left = getChar(last + 1).getDefaultFont();
          if (null == left.getParent() || null == left.commonAncestor(character.getDefaultFont())) {
            left = cell.node();
          }
          left.relinkAfter(character.getDefaultFont(), 0 < last ? getChar(last - 1).getDefaultFont() : null, null);
          character.clearContent();
          text.removeAt(last);
          blocks.removeSpan(last, 1);
          modified--;
        }
      }
    }
    boolean includeInnerTables = true;
    int result = modified + countCells(includeInnerTables);
    if (includeInnerTables) {
      return result;
    }
    Enumeration e = blocks.spanEnumeration();
    while (e.hasMoreElements()) {
      Span block = (Span) e.nextElement();
      int start = block.startIndex();
      CharacterNode character = getChar(start);
      NodeKind kind = character.getKind();
      if (block.length() == 2 && (character.getCharacter() == ' ' || character.getCharacter() == '\u00A0')
          && (kind == NodeKind.LINK_TEXT || kind == NodeKind.TEXT)) {
        character.clearContent();
        text.removeAt(start);
        blocks.removeSpan(start, 1);
        result--;
      }
    }
    return result;
  }

  /**
   * Return the attribute names the DTD allows for the given element.
   *
   * @param tag
   * @return attribute names
   */
  public List getAllowedChildren(String tag) {
    // Despite the name, this returns the attribute names declared for the tag, or an empty list
    // for a tag the DTD does not know.
    DTDElement element = (DTDElement) ((DTD) editor.getDocument()).elements.get(tag);
    if (null == element) {
      return new ArrayList();
    }
    return Arrays.asList(element.attributes.keySet().toArray());
  }

  /**
   * Return true if the provided attribute is allowed for the element.
   *
   * @param tag
   * @param attribute
   * @return
   */
  public boolean hasAttribute(String tag, String attribute) {
    DTDElement element = (DTDElement) ((DTD) editor.getDocument()).elements.get(tag);
    return (null != element && element.attributes.containsKey(attribute));
  }

  public ItemGroup insertTable(int offset, int length, Hashtable settings, Hashtable attributes, int ySpace,
      int xSpace, String margin, String margin2) throws Exception {
    // Returns null, with no changes, when the position cannot be replaced.
    if (!canRemove(offset, 1, false)) {
      return null;
    }
    ArrayList placeholders = getRangeNodes(offset);
    TableGrid.Cell placeholder = null;
    if (null != placeholders) {
      // The first range node is the cell enclosing the offset. When it exists, the new table is
      // nested in that cell and not registered at document level.
      placeholder = (TableGrid.Cell) placeholders.get(0);
      placeholders.clear();
    }
    // A single-position block, other than a rule, at the insert point is moved into the enclosing
    // cell after the table. The change count drops by one to match.
    boolean add = null != placeholder && 1 == getBlockAt(offset).length()
        && (!((Element2) getBlockAt(offset).node()).getTagName().equals("hr"));
    ElementInfo layouts = new ElementInfo((String) settings.get("width"),
        (String) settings.get("border"),
        xSpace,
        ySpace,
        (String) attributes.get("width"),
        (String) attributes.get("height"),
        (String) settings.get("cellpadding"),
        (String) settings.get("cellspacing"),
        (String) attributes.get("valign"),
        (String) settings.get("bgcolor"),
        (String) settings.get("bordercolor"));
    TableGrid table = new TableGrid(this, layouts);
    ItemGroup changes = table.layoutAt(offset);
    if (null == placeholder) {
      registerTable(table);
    } else {
      placeholder.addInnerTable(table);
    }
    table.getTableNode().getParent();
    if (add) {
      Span block = getBlockAt(offset + table.getTableHeight());
      deleteAt(block.startIndex());
      placeholder.appendSpan(block);
      changes.setCount(changes.getCount() - 1);
    }
    if (table != null) {
      Enumeration enumeration = settings.keys();
      while (enumeration.hasMoreElements()) {
        String label = (String) enumeration.nextElement();
        // Table attributes the DTD does not declare are reported and skipped. Empty values are
        // never applied.
        if (getAllowedChildren("table").contains(label)) {
          if (((String) settings.get(label)).length() != 0) {
            table.applyAttribute(label, (String) settings.get(label));
          }
        } else {
          System.out.println(label + " attribute is not allowed for table element");
        }
      }
      Enumeration rowEnumeration = attributes.keys();
      while (rowEnumeration.hasMoreElements()) {
        String attribute = (String) rowEnumeration.nextElement();
        if (((String) attributes.get(attribute)).length() != 0) {
          table.setAttributeOnAllRows(attribute, (String) attributes.get(attribute));
        }
      }
      if (null != margin) {
        table.setText(margin, editor);
      }
      if (null != margin2) {
        table.setAttribute("align", margin2);
      }
      table.finish();
    }
    return changes;
  }

  /**
   * Add a table to the list of tables of the document.
   *
   * @param table
   */
  public void addTable(TableGrid table) {
    entries.addElement(table);
  }

  int countCells(boolean includeInnerTables) {
    Enumeration tables = entries.elements();
    int modified = 0;
    while (tables.hasMoreElements()) {
      modified += ((TableGrid) tables.nextElement()).stripWhitespace(includeInnerTables);
    }
    return modified;
  }

  public ItemGroup getCell(int offset) {
    return getCellAt(offset, false);
  }

  public ItemGroup getCellAt(int offset, boolean acquire) {
    Hashtable map = new Hashtable();
    // The character at offset must be an anchor node. Null attribute values are left out of the
    // recorded copy.
    AnchorNode anchor = (AnchorNode) getChar(offset);
    Hashtable attributes = new Hashtable();
    AttributeSet2 attrs = anchor.getAttributes();
    for (Map.Entry entry : (Set<Map.Entry>) attrs.getMap().entrySet()) {
      Object member2 = entry.getValue();
      if (null != member2) {
        attributes.put(entry.getKey(), member2);
      }
    }
    map.put("linkattribute", attributes);
    String[] alias = {attrs.getProperty("id"), attrs.getProperty("name")};
    Point point = DocumentUtils.findLinkPoint(offset, this);
    int start2 = point.x;
    int end = point.y;
    int length = end - start2 + 1;
    // A link made of a single image character 'b' is deleted as one character instead of being
    // cloned.
    if (end - start2 == 0 && getKind(offset) == NodeKind.LINK_IMAGE && getChar(offset).getCharacter() == 'b') {
      length = 0;
    }
    // Passing acquire as true skips recording the operation in the edit history.
    if (!acquire) {
      editor.getEditHistory().record(EditOps.createCommand(8, 8, editor, start2, length, map));
    }
    ItemGroup result;
    if (0 == length) {
      result = deleteChars(start2, 1);
    } else {
      result = cloneRange(start2, length);
    }
    // The name alias is looked up first, then the id.
    for (int loop = alias.length; 0 < loop--;) {
      cursor.lookupElement(alias[loop], false, false);
    }
    return result;
  }

  public ItemGroup deleteCell(int offset) {
    Hashtable map = new Hashtable();
    AnchorNode anchor = (AnchorNode) getChar(offset);
    Hashtable attributes = new Hashtable();
    AttributeSet2 attrs = anchor.getAttributes();
    for (Map.Entry entry : (Set<Map.Entry>) attrs.getMap().entrySet()) {
      Object member2 = entry.getValue();
      if (null != member2) {
        attributes.put(entry.getKey(), member2);
      }
    }
    map.put("linkattribute", attributes);
    Point point = DocumentUtils.findLinkPoint(offset, this);
    int start2 = point.x;
    int end = point.y;
    // Unlike getCellAt, this always records the operation. Its length is end - start + 1, so a
    // link spanning 12 to 15 covers 4 positions.
    editor.getEditHistory().record(EditOps.createCommand(8, 7, editor, start2, end - start2 + 1, map));
    String[] alias = {attrs.getProperty("id"), attrs.getProperty("name")};
    ItemGroup result = cloneRange(start2, end - start2 + 1);
    for (int loop = alias.length; 0 < loop--;) {
      cursor.lookupElement(alias[loop], false, false);
    }
    return result;
  }

  public ItemGroup insertRows(int offset, int span, boolean expandSpan, boolean addAbove) throws Exception {
    // The sign of span gives the direction and its magnitude the number of insertions. A span of 0
    // or a position outside a table throws.
    boolean forward = 0 < span;
    TableGrid table = lookupRange(offset);
    if (table != null && 0 != span) {
      EditCommand oldState = EditOps.createCommand(10, 3, editor, offset, 0, table);
      editor.getEditHistory().record(oldState);
      TableGrid.Cell anchor = table.getCellAt(offset);
      int row = table.getCellIndexAt(offset);
      // When expanding forward from a spanning cell, the index moves to the last column it spans.
      if (anchor.getColSpan() > 1 && forward && expandSpan) {
        row += anchor.getColSpan() - 1;
      }
      int count = Math.abs(span);
      // One more width than insertions is computed, so each pass takes a neighbouring pair. With a
      // count of 2, the passes use widths 1 and 2, then widths 0 and 1.
      String[] widths = table.computeColumnWidths(row, 1 + count);
      String[] selectedWidths = null == widths ? null : new String[2];
      int loop = count;
      while (0 < loop--) {
        if (null != widths) {
          selectedWidths[0] = widths[loop];
          selectedWidths[1] = widths[loop + 1];
        }
        ItemGroup modifications = table.insertCells(row, forward, addAbove, selectedWidths, expandSpan);
        editor.getRenderer().applySelection(modifications, true, false, false);
      }
      ItemGroup modifications = new ItemGroup(table.getTopOffset(), table.getTableHeight(),
          table.getRowBounds(), ItemGroup.GROUP);
      editor.getActions().refresh(table, false);
      // The recorded state drops its table reference once the table has been refreshed.
      oldState.setData((Object) null);
      return modifications;
    }
    throw new Exception();
  }

  public Element2 rootNode = null;

  public Vector pendingElements = null;

  public int caret = 0;

  public int anchor = 0;

  public TreeNode2 caretNode = null;

  /**
   * Returns information about the editing location given by the selection.
   *
   * @param selection
   *          start (x) and length (y) of the selection
   * @return editing state
   */
  public ActionInfo getSelectionInfo(Point selection) {
    String source = editText(true, selection, 1L, false, null, null, null);
    // start is true when the selection begins a block, and end is true when the position just
    // after the selection begins one.
    boolean start = getBlockAt(selection.x).startIndex() == selection.x;
    boolean end = getBlockAt(selection.x + selection.y).startIndex() == selection.x + selection.y;
    CharacterNode character = null;
    TreeNode2 element = null;
    // The styled ancestor is looked up only when the selection ends before the last buffer
    // position.
    if ((getSize() - 1) > (selection.x + selection.y)) {
      element = (character = getChar(selection.x + selection.y)).getDefaultFont();
      while (null != element && !(element instanceof StyledElement)) {
        element = element.getParent();
      }
    }
    boolean rule = ((null != character) && (character instanceof HorizontalRuleElement));
    boolean item = (null != element && ((Element2) element).isStructural());
    int depth = depthOf(selection.x + selection.y);
    // The root left by editText is kept. The character at the selection start is used only when
    // editText left none.
    if (null == rootNode) {
      rootNode = (Element2) getChar(selection.x).getDefaultFont();
    }
    return new ActionInfo(source, pendingElements, start, end, depth, rootNode, caret, rule, item, selection.y);
  }

  /**
   * Counts parent steps from the common ancestor of this block and the next one up to the head.
   * The result is 0 when the offset is out of range or that chain never reaches the head.
   */
  public int depthOf(int loffset) {
    int position = 0;
    if (getSize() > loffset) {
      Span block = getBlockAt(loffset);
      TreeNode2 node;
      int end;
      Span next;
      if (null != block && null != (node = block.node()) && getSize() > (end = block.endIndex())
          && null != (next = getBlockAt(end))) {
        TreeNode2 ancestor = node.commonAncestor(next.node());
        TreeNode2 header = context.getHead();
        while (ancestor != header) {
          if (null == ancestor) {
            return 0;
          }
          ancestor = ancestor.getParent();
          position++;
        }
      }
    }
    return position;
  }

  /**
   * Edit the text at the provided location.
   *
   * @param intact
   *          true to start without the previous command and text
   * @param location
   *          start (x) and length (y) of the range
   * @return edit result
   */
  public String editText(boolean intact, Point location, long size, boolean flag, String source, String name, String pad) {
    // Clearing the previous command and text must happen before HtmlEdit is built from them.
    if (intact) {
      lastCommand = "";
      lastText = "";
    }
    // Auto commit stays off while the edit runs and then takes the value HtmlEdit reports.
    autoCommit = false;
    HtmlEdit editor = new HtmlEdit(this.editor, lastCommand, lastText, this, context);
    editor.edit(intact, location, size, source, name, pad);
    autoCommit = editor.isAutoCommit();
    String result = editor.getResult();
    // Caret, pending elements and root are copied out before the edit object is released.
    caretNode = editor.getCaretNode();
    pendingElements = editor.pending;
    caret = editor.caret;
    rootNode = editor.root;
    editor.release();
    return result;
  }

  private String moveBoundary(boolean forward, Point location, boolean flag, String text) {
    // position is the last index of the range. For x = 4 and y = 3 it is 6.
    int position = location.x + location.y - 1;
    String result = "";
    // Nothing is extended for an empty range at offset 0, or when moving backward from offset 0.
    if ((-1 == position) || (!forward && 0 == location.x)) {
      return result;
    }
    int offset2;
    int offset3;
    TreeNode2 inner;
    if (forward) {
      offset2 = 1;
      offset3 = position;
      position = location.x;
      inner = getChar(offset3).getDefaultFont().commonAncestor(getChar(offset3 + 1).getDefaultFont());
    } else {
      offset2 = -1;
      offset3 = location.x;
      inner = getChar(offset3).getDefaultFont().commonAncestor(getChar(offset3 - 1).getDefaultFont());
    }
    TreeNode2 bottom = getChar(position).getDefaultFont();
    TreeNode2 block = null;
    String name = ((Element2) inner).getTagName();
    // The ancestor walk stops at the head or at a table cell, so the extension never leaves the
    // enclosing cell.
    while (inner != getDocumentTree().getHead() && !name.equals("td")) {
      if (!HtmlTag.isKnownTag(name) && (!bottom.isDescendant(inner) || flag)) {
        block = inner;
        // Each unknown element that qualifies replaces the previous match and advances the anchor
        // count, so the outermost one is kept.
        this.anchor++;
      }
      inner = inner.getParent();
      name = ((Element2) inner).getTagName();
    }
    if (block == null) {
      return result;
    }
    int end = offset3 + offset2;
    TreeNode2 previous = block;
    int endOffset = getSize() - 1;
    // The scan runs from the boundary while characters stay inside the matched element. The last
    // buffer position is never included.
    for (; (0 <= end) && (end < endOffset); end += offset2) {
      TreeNode2 current = getChar(end).getDefaultFont();
      if (current != previous) {
        if (!current.contains(block)) {
          break;
        }
        previous = current;
      }
    }
    // The loop ends one step past the last matching character, so it is stepped back.
    end -= offset2;
    if (end >= location.x && end < location.x + location.y) {
      return result;
    }
    HtmlEdit editor = new HtmlEdit(this.editor, "", "", this, context);
    // The location is updated in place: a backward move lowers x to the new start, a forward move
    // grows y to the new end.
    if (!forward) {
      editor.edit(false, new Point(end, location.x - end), 1L, null, null, null);
      location.x = end;
    } else {
      end++;
      editor.edit(false, new Point(location.x + location.y, end - location.x - location.y), 1L, null, null, null);
      location.y = end - location.x;
    }
    result = editor.getResult();
    editor.release();
    return result;
  }

  /**
   * Convert the provided text with the previous command and text.
   *
   * @param text
   */
  public String insertText(String text) {
    // Auto commit stays off during conversion and then takes the value HtmlEdit reports.
    autoCommit = false;
    HtmlEdit editor = new HtmlEdit(this.editor, lastCommand, lastText, this, context);
    String content = editor.convert(text);
    autoCommit = editor.isAutoCommit();
    editor.release();
    return content;
  }
}
