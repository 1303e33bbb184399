package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.attributes.DefaultStylesheet;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.HtmlTokens;
import com.dallator.eop.editor.html.HtmlTokenizer;
import com.dallator.eop.editor.util.ColorParser;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.Vector;

/**
 * A table.
 */
@SuppressWarnings("serial")
public class TableGrid implements Cloneable {

  // Constants
  public static final String[] tableTags = {"th", "tr", "table", "td"};
  public static final String[] sectionTags = {"tfoot", "thead", "tbody", "table"};
  static final String FULL_WIDTH = "100%";
  static final String DEFAULT_SPACING = "20";
  static final String DEFAULT_HEIGHT = "100%";
  public static final int DEFAULT_SPAN = 1;
  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_RIGHT = 2;
  public static final String SIDE_NONE = null;
  public static final String SIDE_LEFT = "left";
  public static final String SIDE_RIGHT = "right";
  public static final String SIDE_TOP = "top";
  public static final String SIDE_BOTTOM = "bottom";
  public static final int VALIGN_TOP = 0;
  public static final int VALIGN_MIDDLE = 1;
  public static final int VALIGN_BOTTOM = 2;
  public static final int DEFAULT_OFFSET = 0;
  // Member
  DocumentContext model = null;
  BlockList renderer;
  public static final int MODE_NONE = 0;
  public static final int MODE_ACTIVE = 1;
  ElementInfo headerRowGroup = null;
  private boolean dirty = false;
  StyledElement owner = null;
  private String altText;
  private String nodeName;
  private String text = null;
  private String cachedText = null;
  private Map attributes;
  private Map attributeMap;
  private Map styles;
  private SortedMap sortedIndex;
  private Comparable[] comparableArray;
  private int[] columnWidths = null;
  private int rowIndex = 0;
  private int rowCount = 0;
  private int columnCount = 0;
  private HtmlTokens.Token token = null;
  private boolean autoWidth = false;
  private boolean enabled = true;

  /**
   * Raw text, or a null text, is returned as stored. The unescaped form is computed once and
   * cached.
   */
  public String getText(final boolean rawText) {
    if (rawText || null == text) {
      return text;
    }
    // text unescaped
    if (null != cachedText) {
      return cachedText;
    }
    return cachedText = HtmlTokenizer.unescape(text);
  }

  public void setText(String text, EditorSettings settings) {
    if (null == text || null == settings || 1 > text.length() || text.equals(this.text)) {
    }
    else {
      text = captionToPlainText(text, settings);
    }
    // The cache is reset so the next unescaped read reflects the new text.
    cachedText = null;
    this.text = text;
  }

  public String getId() {
    return altText;
  }

  public void swapTexts() {
    String tmp = altText;
    altText = text;
    text = tmp;
    tmp = nodeName;
    nodeName = cachedText;
    cachedText = tmp;
    Map tmpMap = attributeMap;
    attributeMap = attributes;
    attributes = tmpMap;
  }

  public Map getAttributes(boolean rawAttributes) {
    return rawAttributes ? attributes : attributeMap;
  }

  /**
   * Merges, then drops keys missing from the new map, so the entries match the new map. Keys
   * already present keep their earlier order: {a,b} with {b,c} gives {b,c}. A null or empty map
   * clears everything.
   */
  public void setAttributes(final Map attributes) {
    final int size;
    if (null != attributes && 0 < (size = attributes.size())) { // add new values
      if (null == attributeMap) {
        attributeMap = new LinkedHashMap();
      }
      attributeMap.putAll(attributes);
      if (size < attributeMap.size()) {
        attributeMap.keySet().retainAll(attributes.keySet());
      }
    }
    else if (null != attributeMap) {
      attributeMap.clear();
    }
  }

  public String getAttribute(final String key) {
    String value = null;
    if (null != attributeMap && !attributeMap.isEmpty()) {
      value = (String)attributeMap.get(key);
    }
    return value;
  }

  /**
   * A null key clears every entry, and a null value removes only that key.
   */
  public void setAttribute(final String key, final String value) {
    if (null == key) { // remove all
      if (null != attributeMap && !attributeMap.isEmpty()) {
        attributeMap.clear();
      }
    }
    else if (null == value) { // remove entry
      if (null != attributeMap && !attributeMap.isEmpty()) {
        attributeMap.remove(key);
      }
    }
    else { // add or replace entry
      if (null == attributeMap) {
        attributeMap = new LinkedHashMap();
      }
      attributeMap.put(key, value);
    }
  }

  public void clearCellText() {
    sortedIndex = null;
  }

  public void initCellText() {
    sortedIndex = Element2.putText(sortedIndex, "b", null, null, ensureComparableArray());
    sortedIndex.clear();
  }

  public void setCellText(final CharSequence text) {
    setCellText((Comparable)null, text);
  }

  public void setCellText(final Comparable comparable, final CharSequence text) {
    sortedIndex = Element2.putText(sortedIndex, text, comparable, ensureComparableMap(comparable), ensureComparableArray());
  }

  /**
   * The index is mapped through lookupComparable first. An unknown, null or empty index gives
   * null.
   */
  public String getCellText(final Comparable index) {
    String result = null;
    if (null != index && null != sortedIndex && !sortedIndex.isEmpty()) {
      Comparable comparable;
      if (null != (comparable = lookupComparable(index))) {
        result = (String)sortedIndex.get(comparable);
      }
    }
    return result;
  }

  public String getPlainText() {
    return getFormattedText(false, false);
  }

  /**
   * Null when no text index exists, and "" when one exists but joins to nothing.
   */
  public String getFormattedText(final boolean styleAsHtml, final boolean insertLineBreak) {
    String result = null;
    if (null != sortedIndex
        && null == (result = Element2.joinText(sortedIndex, styleAsHtml, insertLineBreak))) {
      result = "";
    }
    return result;
  }

  public Map getCellTextMap() {
    return sortedIndex;
  }

  public Comparable lookupComparable(final Object index) {
    return null == styles ? null : (Comparable)styles.get(index);
  }

  public void clearComparables() {
    styles = null;
    comparableArray = null;
  }

  // creates the key map on demand when a key is given
  private final Map ensureComparableMap(final Comparable index) {
    final Map result;
    if (null != index && null == styles) {
      styles = result = new HashMap();
    }
    else {
      result = styles;
    }
    return result;
  }

  /**
   * One shared single-entry array holding Element2.DEFAULT_KEY, created on first use.
   */
  private final Comparable[] ensureComparableArray() {
    final Comparable[] result;
    if (null != comparableArray) {
      result = comparableArray;
    }
    else {
      comparableArray = result = new Comparable[]{Element2.DEFAULT_KEY};
    }
    return result;
  }

  public void setEditable(final boolean editable) {
    this.dirty = editable;
  }

  public boolean isEditable() {
    return dirty;
  }

  @Override
  public String toString() {
    return "TableElement@" + hashCode() + " : " + getTopOffset() + " - " + getBottomOffset()
        + " : " + getTableNode();
  }

  int getRowIndex() {
    return rowIndex;
  }

  public void setRowIndex(int rowIndex) {
    this.rowIndex = rowIndex;
  }

  int getRowCount() {
    return rowCount;
  }

  public void setRowCount(int rowCount) {
    this.rowCount = rowCount;
  }

  public int getColumnCount() {
    return columnCount;
  }

  public void setColumnCount(int columnCount) {
    this.columnCount = columnCount;
  }

  // Vector that keeps spans ordered by their position
  class SortedElementList extends Vector {

    /**
     * Keeps spans ordered and non-overlapping. Zero-length spans go to the front. A span goes
     * before the first element starting at or after its end, or is appended only when it starts at
     * or after the last end. An overlapping span is not added.
     */
    void insertSorted(final Span span) {
      if (span == null) {
        return;
      }

      if (isEmpty()) {
        add(span);
      }
      else {
        if (span.getLength() != 0) {
          int start = span.getStart();
          int end = span.getEnd();
          int index = 0;
          Span elem = null;
          boolean placed = false;
          int prevStart = 0;
          int prevEnd = 0;
          Enumeration enm = (Enumeration)elements();
          while (enm.hasMoreElements()) {
            elem = (Span)enm.nextElement();
            prevStart = elem.getStart();
            prevEnd = elem.getEnd();
            if (end <= prevStart) {
              add(index, span);
              placed = true;
              break;
            }
            else {
              index++;
            }
          }
          if (!placed && prevEnd <= start) {
            add(span);
          }
        }
        else {
          add(0, span);
        }
      }
    }
  }

  // Inner class to delimit the range of a style table entry
  public class SpanRange {

    private Vector spanStarts = null;

    private Vector spanEnds = null;

    private Vector rowStarts= null;

    private Vector rowEnds = null;

    int firstRow = 0;

    int lastRow= 0;

    public SpanRange() {
      spanStarts = new Vector();
      spanEnds = new Vector();
      rowStarts = new Vector();
      rowEnds = new Vector();
    }

    protected void setFirstRow(int r) {
      firstRow = r;
    }

    protected void setLastRow(int r) {
      lastRow = r;
    }

    protected void addSpanStart(int left) {
      spanStarts.addElement(new Integer(left));
    }

    protected void addSpanEnd(int right) {
      spanEnds.addElement(new Integer(right));
    }

    protected void addRowStart(int left) {
      rowStarts.addElement(new Integer(left));
    }

    protected void addRowEnd(int right) {
      rowEnds.addElement(new Integer(right));
    }

    public boolean isFirstRow(int row) {
      return (firstRow == row) ? true : false;
    }

    public boolean isLastRow(int row) {
      return (lastRow == row) ? true : false;
    }

    public boolean hasSpanStart(int left) {
      return spanStarts.contains(new Integer(left));
    }

    public boolean hasSpanEnd(int right) {
      return spanEnds.contains(new Integer(right));
    }

    public boolean hasRowStart(int left) {
      return rowStarts.contains(new Integer(left));
    }

    public boolean hasRowEnd(int right) {
      return rowEnds.contains(new Integer(right));
    }
  }

  public class Cell {

    private ArrayList innerTables;

    // this flag signals if we have to inspect the rows for nested tables
    private boolean needsLayout = true;

    private int innerTableCount = 0;

    private int rowSpanIndex = -1;

    private int colSpanIndex = -1;

    // Underlying owner nodes.
    StyledElement owner = null;

    // Vector of Spans and TableElements
    Vector paragraphs = null;

    // Number of rows occupied
    private int rowCount;

    // Starting position within outer table in rows x coordinates.
    private Point position = null;

    // Cell relative column count
    private int columnCount = 0;

    // Number of columns and rows this cell spans over.
    int colSpan = -1;

    int rowSpan = -1;

    // Alignment
    int vAlign = 1; // MIDDLE

    // Flags telling whether vertical alignment and width still have to be resolved.
    private boolean valignResolved = true;

    private boolean widthResolved = true;

    private String width = null;

    private String height = null;

    Color backgroundColor = null;

    // default border styles
    private final Map cellStyles = new HashMap();

    public Cell(String width, String height) {
      this(width, height, 0, null);
    }

    // Constructor.
    public Cell(String width, String height, int columnCount, StyledElement owner) {
      cellStyles.put("border-bottom-color", DefaultStylesheet.ZERO);
      cellStyles.put("border-bottom-style", DefaultStylesheet.ONE);
      cellStyles.put("border-bottom-width", DefaultStylesheet.TWO);
      cellStyles.put("border-top-color", DefaultStylesheet.ZERO);
      cellStyles.put("border-top-style", DefaultStylesheet.ONE);
      cellStyles.put("border-top-width", DefaultStylesheet.TWO);
      cellStyles.put("border-left-color", DefaultStylesheet.ZERO);
      cellStyles.put("border-left-style", DefaultStylesheet.ONE);
      cellStyles.put("border-left-width", DefaultStylesheet.TWO);
      cellStyles.put("border-right-color", DefaultStylesheet.ZERO);
      cellStyles.put("border-right-style", DefaultStylesheet.ONE);
      cellStyles.put("border-right-width", DefaultStylesheet.TWO);

      paragraphs = new Vector();
      this.owner = owner;
      setWidth(width);
      setHeight(height);
      rowCount = 0;
      this.columnCount = columnCount;
    }

    /**
     * Order matters. The newline goes into the text first, then the renderer gap is widened by
     * one. The span is split around that character and the remainder's start moves past it. The
     * span found at start afterwards must begin exactly there, or an Exception is thrown.
     */
    public Span insertParagraph(final int start) throws Exception {
      ((DocumentEditor)model).text2.insert(start, new CharacterNode('\n', owner));
      renderer.insertGap(start, 1);
      Span current = renderer.spanAt(start);
      Span dParagraph = BlockList.split(current, start, start + 1);
      renderer.insertAfter((BlockList.Entry)current, (BlockList.Entry)dParagraph);
      current.setStart(current.getStart() + 1);
      insertChild(dParagraph);
      Span nSpan = renderer.spanAt(start);
      if (nSpan.getStart() != start) {
        throw new Exception("nPos must be in start position of paragraph");
      }
      renderer.applyFormat(start, model.getCurrentFormat());
      insertChild(nSpan);
      nSpan.setOwner(owner);
      nSpan.setType((byte) 6);
      return nSpan;
    }

    /**
     * Only tables lying under this cell's owner are handled. The path is read as cell, row, table
     * triples, and the loop stops at the first level already processed, so each level is marked
     * only once. Exceptions are swallowed, and the path list is cleared either way.
     */
    private final void resolveInnerTable(final TableGrid table) {
      if (!table.owner.isInside((TreeNode2)owner)) {
        return;
      }

      table.autoWidth = false;
      ArrayList prepare = null;

      try {
        if (null != (prepare = model.getTablePath(owner, null, null))) {
          model.resolveTablePath(prepare, null);
          Iterator it = prepare.iterator();
          TableGrid nested;
          Row row;
          Cell cell;
          while (it.hasNext() && (cell = (Cell)it.next()).needsLayout) {
            cell.needsLayout = false;
            if (!(row = (Row)it.next()).needsLayout) {
              break;
            }
            row.needsLayout = false;
            if ((nested = (TableGrid)it.next()).enabled) {
              nested.enabled = false;
            }
            else {
              break;
            }
          }
        }
      }
      catch (Exception e) {
      }
      if (null != prepare) {
        prepare.clear();
      }
    }

    /**
     * Places the tables deferred by addInnerTable(table, false), then resolves each one. Only a
     * MIN_VALUE offset can be negative here, because insertInnerTable turns "already present" back
     * into an index. Always returns true.
     */
    public boolean flushInnerTables() {
      if (null != innerTables && 0 < innerTables.size()) {
        int offset;
        for (TableGrid table : (ArrayList<TableGrid>)innerTables) {
          if (0 > (offset = insertInnerTable(table))) {
            throw new IndexOutOfBoundsException("Failure during resortInnerTable");
          }
          resolveInnerTable(table);
        }
        innerTables = null;
      }
      return true;
    }

    private final void onChanged() {}

    /**
     * doList adds the table at once and counts it. Otherwise it waits in innerTables until
     * flushInnerTables.
     */
    public void addInnerTable(final TableGrid table, boolean doList) {
      if (doList) {
        append(table);
      }
      else {
        if (null == innerTables) {
          innerTables = new ArrayList();
        }
        innerTables.add(table);
      }
    }

    /**
     * Returns the slot used. If the table is already listed it returns its current index and
     * inserts nothing. It returns Integer.MIN_VALUE when no slot exists.
     */
    public int insertInnerTable(final TableGrid table) {
      int offset = Integer.MIN_VALUE;

      if (Integer.MIN_VALUE != (offset = findInsertIndex(table, table.getTopOffset(), table.getBottomOffset()))) {
        if (0 <= offset) {
          insertAt(offset, table);
        }
        else {
          offset += Integer.MAX_VALUE;
        }
      }
      return offset;
    }

    /**
     * Virtual spans are never stored and yield Integer.MIN_VALUE. The first paragraph of an empty
     * cell goes to slot 0 without a search.
     */
    public int insertChild(final Span element) {
      int offset = 0;
      if (element.isVirtual()) {
        offset = Integer.MIN_VALUE;
      }
      else if (paragraphs.isEmpty()) {
        paragraphs.add(element);
      }
      else if (Integer.MIN_VALUE != (offset = findInsertIndex(element, element.getStart(), element.getEnd()))) {
        if (0 <= offset) {
          paragraphs.add(offset, element);
        }
        else {
          offset += Integer.MAX_VALUE;
        }
      }
      return offset;
    }

    /**
     * Result encoding: 0 or more is the slot to insert at. Index minus Integer.MAX_VALUE means the
     * target is already present at that index; callers add MAX_VALUE back, so a target at 3 gives
     * -2147483644 and then 3. Integer.MIN_VALUE means no slot was found, and it cannot clash with
     * index 0, which encodes as -MAX_VALUE.
     */
    private int findInsertIndex(final Object target, final int start, final int end) {
      Span span = null;
      try {
        if (null == paragraphs) {
          paragraphs = new Vector();
          return 0;
        }
        Object entry;
        // Fast paths: an empty list, or a first span that starts at or after the new end, gives
        // slot 0. A range starting at or after the last end gives the size.
        if (paragraphs.isEmpty()
            || (entry = paragraphs.get(0)) instanceof Span && ((Span)entry).getStart() >= end) {
          // insert at least at the beginning
          return 0;
        }
        else if (getEndPosition() <= start) {
          // insert at least at the end
          return paragraphs.size();
        }
      }
      catch (NoSuchElementException nseex) {
        // take the hard way
      }
      ArrayList pending = null;
      int index = 0;
      int pendingIndex = 0;
      TableGrid table = null;
      final Iterator iterator = paragraphs.iterator();
      while (iterator.hasNext()) {
        Object entry = iterator.next();
        if (entry == target) {
          return index - Integer.MAX_VALUE;
        }
        else if (entry instanceof Span && !(span = (Span)entry).isVirtual()) {
          int currStart = span.getStart();
          int currEnd = span.getEnd();

          // Tables seen since the last earlier span decide the slot, so the scan stops here and
          // the pending loop runs.
          if (end < currStart && null != pending && 0 < pending.size()) {
            break;
          }
          else if (end <= currStart) {
            return index;
          }
          else if (currEnd == start) {
            if (iterator.hasNext() && iterator.next() == target) {
              index -= Integer.MAX_VALUE;
            }
            index++;
            return index;
          }
          else if (currEnd < start) {
            if (null != pending) {
              pending.clear();
            }
          }
          else {
            throw new IllegalArgumentException(
                "the new paragraph overlaps with existing paragraph");
          }
        }
        else if (entry instanceof TableGrid) {
          if (null == pending) {
            pending = new ArrayList();
          }
          pending.add(entry);
          pendingIndex = index;
        }
        index++;
      }
      if (null != pending && 0 < pending.size()) {
        // Pending tables are tried from last to first. The formulas assume they sit in consecutive
        // slots ending at pendingIndex, so table i is at pendingIndex - size + 1 + i. With tables
        // at 4 and 5, i = 1 gives 5 before and 6 after.
        for (int i = pending.size() - 1; 0 <= i; i--) {
          table = (TableGrid)pending.get(i);
          int v0start = table.getTopOffset();
          int v0end = table.getBottomOffset();
          if (end < v0start) {
            continue;
          }
          else if (end == v0start) {
            return 1 + i + pendingIndex - pending.size();
          }
          else if (v0end <= start) {
            return 2 + i + pendingIndex - pending.size();
          }
          else {
            throw new IllegalArgumentException(
                "the new paragraph overlaps with existing innerTable");
          }
        }
      }
      // The scan only reaches the end of the list without a slot when nothing matched. After a
      // break the index stays below the size, and the caller gets MIN_VALUE.
      if (paragraphs.size() <= index) {
        throw new IndexOutOfBoundsException("unable to calculate insertion index");
      }
      return Integer.MIN_VALUE;
    }

    /**
     * Walks from last to first. Inner tables under the owner that are enabled, auto-width and
     * owned by the given spans are skipped. Every span must equal the current last entry of
     * containingSpans and belong to a child of owner. Matched entries are removed, so the caller's
     * list is consumed. A null list accepts any span.
     */
    public boolean canMergeAll(final List containingSpans) {
      Object object;
      TableGrid table = null;
      for (int index = paragraphs.size() - 1; 0 <= index; index--) {
        object = paragraphs.get(index);
        if (object instanceof TableGrid
            && (table = (TableGrid)object).getTableNode().isInside((TreeNode2)owner)
            && table.enabled && table.autoWidth && table.allRowsOwnedBy(containingSpans))
          ;
        else if (!(object instanceof Span)) {
          return false;
        }
        else if (null != containingSpans) {
          int lastIndex;
          if (object != containingSpans.get(lastIndex = containingSpans.size() - 1)
              || !((Span)object).getOwner().isChildOf(owner)) {
            return false;
          }
          containingSpans.remove(lastIndex);
        }
      }
      return true;
    }

    public boolean removeChild(final Span paragraph) {
      return paragraphs.remove(paragraph);
    }

    public Object removeAt(final int index) {
      final Object element = paragraphs.remove(index);
      if (element instanceof TableGrid) {
        innerTableCount--;
      }
      return element;
    }

    /**
     * Returns the total length moved. Spans of length 3 and 5 give 8, and inner tables add their
     * totalSpan. A cell with a single row moves nothing and returns 0.
     */
    int shiftContent(final int offset) {
      if (rowCount == 1) {
        // just one row contained
        return 0;
      }
      Span tmp = null;
      int shifted = 0;
      final Vector elements = new Vector();
      final Iterator iterator = paragraphs.iterator();
      while (iterator.hasNext()) {
        Object object = iterator.next();
        if (object instanceof Span) {
          Span vbo = (Span)object;
          tmp = (Span)renderer.spanAt(offset + shifted);
          renderer.insertGap(offset + shifted, vbo.getLength());
          renderer.insertSpan(offset + shifted + vbo.getLength(), tmp, model, false);
          tmp.setOwner(vbo.getOwner());
          tmp.setType(vbo.getType());

          renderer.setSpan(offset + shifted, vbo);

          elements.addElement(tmp);
          shifted += vbo.getLength();
        }
        else { // inner table
          shifted += ((TableGrid)object).totalSpan(offset + shifted);
          elements.addElement(object);
        }
      }
      // Content is rebuilt through append so that innerTableCount is recounted.
      clearContent();
      final Iterator it = elements.iterator();
      while (it.hasNext()) {
        append(it.next());
      }
      return shifted;
    }

    public int indexOfChild(final Object element) {
      int index = paragraphs.indexOf(element);
      if (0 > index) {
        if (element instanceof TableGrid) {
          onChanged();
        }
      }
      return index;
    }

    public void insertAt(final int index, final Object element) {
      paragraphs.add(index, element);
      if (element instanceof TableGrid) {
        innerTableCount++;
      }
    }

    public void append(final Object element) {
      insertAt(paragraphs.size(), element);
    }

    public void clearContent() {
      innerTableCount = 0;
      paragraphs.clear();
    }

    public boolean hasInnerTables() {
      return 0 < innerTableCount;
    }

    public TableGrid findInnerTable(final TreeNode2 owner) {
      TableGrid table;
      if (null != owner) {
        final Iterator iterator = paragraphs.iterator();
        Object object;
        while (iterator.hasNext()) {
          if ((object = iterator.next()) instanceof TableGrid
              && ((table = (TableGrid)object).getTableNode() == owner)) {
            return table;
          }
        }
      }
      onChanged();
      return null;
    }

    /**
     * Positions inside an inner table resolve to that table's cell. Non-span entries are taken to
     * be TableGrid.
     */
    public Cell findCellAt(final int ctxPos) {
      if (!containsPosition(ctxPos)) {
        return null;
      }
      Object object;
      final Iterator iterator = paragraphs.iterator();
      while (iterator.hasNext()) {
        if ((object = iterator.next()) instanceof Span) {
          if (((Span)object).contains(ctxPos)) {
            return this;
          }
          continue;
        }
        if (((TableGrid)object).containsRow(ctxPos)) {
          return ((TableGrid)object).getCellAtOrigin(ctxPos);
        }
      }
      return null;
    }

    /**
     * Climbs to the outermost "table" ancestor below owner. If none is found, flushed stays true
     * and the result is null. With no inner tables the climb is skipped.
     */
    public TableGrid findInnerTableIn(Element2 v0elm) {
      Element2 vChild;
      boolean flushed = true;

      if (0 < innerTableCount) {
        while (null != (vChild = v0elm.findAncestor("table", null, flushed, owner))) {
          flushed = false;
          v0elm = vChild;
        }
      }
      return flushed ? null : findInnerTable((TreeNode2)v0elm);
    }

    public TableGrid innerTableAt(final int ctxPos) throws NullPointerException {
      if (0 >= innerTableCount) {
        return null;
      }
      return findInnerTableIn((Element2)model.itemAt(ctxPos).getNode());
    }

    /** Returns the number of components in this vector. */
    public int size() {
      return paragraphs.size();
    }

    /** Returns the first component (the item at index 0) of this vector. */
    public Span firstElement() throws NoSuchElementException {
      Object object = paragraphs.get(0);
      if (object instanceof TableGrid) {
        return ((TableGrid)object).getFirstSpan();
      }
      return (Span)object;
    }

    /** Returns the last component of the vector. */
    public Span lastElement() throws NoSuchElementException {
      Object object = paragraphs.lastElement();
      if (object instanceof TableGrid) {
        return ((TableGrid)object).getLastSpan();
      }
      return (Span)object;
    }

    /** Returns the component at the specified index. */
    public Object get(final int index) throws ArrayIndexOutOfBoundsException {
      return paragraphs.get(index);
    }

    public Object previousOf(final Object object) {
      Object previous = null;
      final Iterator iterator = paragraphs.iterator();
      while (iterator.hasNext()) {
        Object current = iterator.next();
        if (current == object) {
          return previous;
        }
        previous = current;
      }
      return null;
    }

    public Object nextOf(final Object object) {
      final Iterator iterator = paragraphs.iterator();
      while (iterator.hasNext()) {
        if (iterator.next() == object) {
          return iterator.hasNext() ? iterator.next() : null;
        }
      }
      return null;
    }

    public int getStartPosition() {
      return firstElement().getStart();
    }

    public int getEndPosition() {
      return lastElement().getEnd();
    }

    public int getSpanLength() {
      return getEndPosition() - getStartPosition();
    }

    /**
     * The range is half-open: the end position belongs to the next cell.
     */
    public boolean containsPosition(int pos) {
      return ((getStartPosition() <= pos) && (getEndPosition() > pos));
    }

    /**
     * A padding style on the cell wins, otherwise getCellPadding2() supplies the value. The other
     * sides follow the same rule.
     */
    public int getPaddingLeft() {
      return owner.getStyle("padding-left") == null ? getCellPadding2() : owner.getPaddingLeft();
    }

    public int getPaddingRight() {
      return owner.getStyle("padding-right") == null ? getCellPadding2() : owner.getPaddingRight();
    }

    public int getPaddingTop() {
      return owner.getStyle("padding-top") == null ? getCellPadding2() : owner.getPaddingTop();
    }

    public int getPaddingBottom() {
      return owner.getStyle("padding-bottom") == null ? getCellPadding2() : owner.getPaddingBottom();
    }

    /**
     * While widthResolved is true the attribute is read once and a trailing "px" is stripped, so
     * "120px" becomes "120". Afterwards, or after setWidth, the stored value is returned.
     */
    public String getWidth() {
      if (!widthResolved) {
        return width;
      }
      width = getAttributeValue("width");
      if (width != null && width.endsWith("px")) {
        width = width.substring(0, width.length() - 2);
      }
      widthResolved = false;
      return width;
    }

    /**
     * Pixel height as an int, or -1. "40" gives 40, while "50%", "40px" or no height give -1. The
     * style wins over the attribute.
     */
    public int getStyleHolder() {
      int result = -1;
      String height = markDirty().getStyle("height");
      if (height == null) {
        height = getAttributeValue("height");
      }
      if (height != null && height.indexOf("%") == -1) {
        try {
          result = Integer.parseInt(height);
        }
        catch (NumberFormatException e) {
          // nothing to do
        }
      }
      return result;
    }

    /**
     * Also writes the attribute to the owner when there is one, and skips the next attribute read
     * in getWidth.
     */
    public void setWidth(String width) {
      invalidateLayout();
      if (owner != null) {
        owner.getAttributeSet().setValue("width", width);
      }
      this.width = width;
      widthResolved = false;
    }

    public String getHeight() {
      if (owner == null) {
        return height;
      }
      String rs = markDirty().getStyle("height");
      if (rs == null) {
        rs = getAttributeValue("height");
      }
      return rs;
    }

    public void setHeight(final String height) {
      if (owner != null) {
        owner.getAttributeSet().setValue("height", height);
      }
      this.height = height;
    }

    /**
     * A null color removes bgcolor. An owner is required.
     */
    public void setBackgroundColor(Color backgroundColor) {
      if (backgroundColor != null) {
        owner.getAttributeSet().setValue("bgcolor", ColorParser.toHexString(backgroundColor));
      }
      else {
        owner.getAttributeSet().setValue("bgcolor", null);
      }
      this.backgroundColor = backgroundColor;
    }

    /**
     * Lookup order is the background-color style, then background, then the bgcolor attribute,
     * then the containing row. A value that fails to parse yields null.
     */
    public Color getBackgroundColor() {
      Color color = null;
      try {
        String cs = markDirty().getStyle("background-color");
        if (cs == null) {
          cs = markDirty().getStyleAttributes().getValue("background");
          if (cs == null) {
            cs = markDirty().getAttributeSet().getValue("bgcolor");
            if (cs == null) {
              return findRowContaining(this).getBackgroundColor();
            }
          }
        }
        color = ColorParser.parseColor(cs);
      }
      catch (Exception e) {
        // default color
      }
      return color;
    }

    /**
     * Without an owner the stored value is used, with -1 meaning unset and giving 1. With an owner
     * the attribute is read, and zero, negative or unparsable values give 1, so "0" gives 1.
     */
    public int getRowSpan() {
      String rSpan = null;
      int rowSpan = 1;
      if (owner == null) {
        if (this.rowSpan == -1) {
          return 1;
        }
        if (owner == null) {
          return this.rowSpan;
        }
      }
      rSpan = getAttributeValue("rowspan");
      if (rSpan != null) {
        try {
          rowSpan = Integer.parseInt(rSpan);
          rowSpan = (rowSpan > 0) ? rowSpan : 1;
        }
        catch (Exception e) {
          // Do Nothing
        }
      }
      return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
      this.rowSpan = rowSpan;
      if (owner == null) {
        return;
      }
      String r = rowSpan + "";
      // A span of 1 or less removes the attribute, while the field keeps the raw value.
      if (rowSpan <= 1) {
        r = null;
      }
      try {
        owner.getAttributeSet().setValue("rowspan", r);
      }
      catch (Exception e) {
        // nothing to do
      }
    }

    /**
     * Same rules as getRowSpan, for colspan.
     */
    public int getColSpan() {
      String cSpan = null;
      int colSpan = 1;
      if (owner == null) {
        if (this.colSpan == -1) {
          return 1;
        }
        if (owner == null) {
          return this.colSpan;
        }
      }
      cSpan = getAttributeValue("colspan");

      if (cSpan != null) {
        try {
          colSpan = Integer.parseInt(cSpan);
          colSpan = (colSpan > 0) ? colSpan : 1;
        }
        catch (Exception e) {
          // nothing to do
        }
      }
      return colSpan;
    }

    public void setColSpan(int colSpan) {
      this.colSpan = colSpan;
      if (owner == null) {
        return;
      }
      String c = colSpan + "";
      if (colSpan <= 1) {
        c = null;
      }
      try {
        owner.getAttributeSet().setValue("colspan", c);
      }
      catch (Exception e) {
        // nothing to do
      }
    }

    /**
     * Lookup order is the owner's vertical-align, the valign attribute, then the containing row.
     * "baseline" counts as top and unknown words as middle. After one lookup the value is kept.
     */
    public int getVAlign() {
      String valign;
      if (!valignResolved) {
        return vAlign;
      }
      vAlign = owner.getVerticalAlign();
      if (vAlign == -1) {
        valign = getAttributeValue("valign");
        if (valign == null) {
          vAlign = findRowContaining(this).getVerticalAlign();
        }
        else if (valign.equals("middle")) {
          vAlign = VALIGN_MIDDLE;
        }
        else if (valign.equals("bottom")) {
          vAlign = VALIGN_BOTTOM;
        }
        else {
          if (valign.equals("top") || valign.equals("baseline")) {
            vAlign = VALIGN_TOP;
          }
          else {
            vAlign = VALIGN_MIDDLE;
          }
        }
      }
      valignResolved = false;
      return vAlign;
    }

  }
}
