package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.HtmlTokens;
import com.dallator.eop.editor.view.TableSizer;
import java.awt.Point;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;

/**
 * The TableGrid is a facade around an HTML table element. It gives access to
 * the rows and cells of the table and edits the table's attributes, column
 * widths and header markup.
 */
public class TableGrid
  implements Cloneable {

  ////////////////////////////////////////////////////////////////////////////////
  // Static fields

  public static final String[] tableTags = {
    "th", "tr", "table", "td"
  };
  public static final String[] headerCellTags = {
    "th", "td"
  };
  public static final String[] sectionTags = {
    "tfoot", "thead", "tbody", "table",
  };
  
  static final String FULL_WIDTH = "100%";
  static final String DEFAULT_SPACING = "20";
  static final String DEFAULT_HEIGHT = "100%";

  public final static int MODE_NONE = 0;
  public final static int ALIGN_LEFT = 1;
  public final static int SPAN_SINGLE = 1;
  public final static int ALIGN_NONE = 0;
  public final static int ALIGN_BOTTOM = 1;
  public final static int ALIGN_RIGHT = 0;
  public final static int MODE_SINGLE = 1;
  public final static int ALIGN_NONE2 = 0;
  public final static int ALIGN_CENTER = 1;
  public final static int ALIGN_END = 2;
  public final static String DEFAULT_ALIGN = null;
  public final static String LEFT_VALUE = "left";
  public final static String RIGHT_VALUE = "right";
  public final static String VALIGN_TOP = "top";
  public final static String VALIGN_BOTTOM = "bottom";
  public final static int SPAN_NONE = 0;
  public final static int VALIGN_MIDDLE = 1;
  public final static int SPAN_DOUBLE = 2;
  public final static int SPAN_BOTH = 2;
  public final static int MODE_ONE = 1;
  public final static int SPAN_NONE2 = 0;

  ////////////////////////////////////////////////////////////////////////////////
  // Members

  private Collection copyableAttributes;
  private String altText;
  private String nodeName;
  private Map attributes;
  private Map attributeMap;

  /** The document model we belong to */
  DocumentContext model = null;
  BlockList renderer;

  ElementInfo headerRowGroup = null;
  private Vector rows = null;
  private boolean dirty = false;
  StyledElement owner = null;
  private String align = null;
  private String cachedText = null;
  private Comparable[] comparableArray;
  private Map styles;
  private SortedMap sortedEntries;
  private int[] cachedSizes = null;
  private int columnCount = 0;
  private int tableWidth = 0;
  private int nestedLevel = 0;
  private HtmlTokens.TextAlign currentRow = null;
  private boolean autoWidth = false;
  private boolean editable = true;

  public TableGrid(DocumentContext doc, ElementInfo headerRowGroup) {
    this.model = doc;
    // The model must be a DocumentEditor, otherwise this cast throws ClassCastException.
    this.renderer = ((DocumentEditor) model).blocks;
    this.headerRowGroup = headerRowGroup;
    rows = new Vector();
  }

  /**
   * Sets a given table attribute. A "style" value also applies its rule to
   * the table element, a "width" value loses its "px" suffix.
   *
   * @param name The attribute name to set.
   * @param value The attribute value to assign.
   */
  public void setTableAttribute(String name, String value) {
    getAttributeSet().setProperty(name, value);
    if (name.equals("style")) {
      Rule rule = ((DocumentEditor) model).editor.getStylesheet().createRule(value);
      owner.setRule(rule);
    } else if (name.equals("width")) {
      // A "px" suffix is cut off, so "120px" becomes "120". The raw value set above is then
      // overwritten.
      if (value != null && value.trim().indexOf("px") != -1) {
        int index = value.trim().indexOf("px");
        if (index != -1)
          value = value.substring(0, index);
      }
      getAttributeSet().setProperty("width", value);
    }
  }
  
  public void applyAttributeSet(AttributeSet2 attrs) {
    try {
      for (String key : (Set<String>) attrs.getMap().keySet()) {
        setTableAttribute(key, attrs.getProperty(key));
      }
    } catch (ConcurrentModificationException cme) {
      // not all attributes may be applied if the set changes meanwhile
    }
  }

  /**
   * Returns a given table attribute.
   *
   * @param name The attribute name
   * @return The attribute value, <CODE>null</CODE> if unassigned.
   */
  public String getTableAttribute(String name) {
    return getAttributeSet().getProperty(name);
  }
  
  /**
   * Returns the attribute set of the table element.
   */
  public AttributeSet2 getAttributeSet() {
    // owner must be set before any attribute method is called; the constructor leaves it null.
    return owner.getAttributes();
  }


  public HtmlTokens.TextAlign getTextAlign() {
    return owner.getTextAlign();
  }
  
  ////////////////////////////////////////////////////////////////////////////////
  // Methods
  
  /*
   * Changes the table width. A percentage width is scaled by the change from
   * splitPoint to availableWidth (at most 100%), otherwise the table width is
   * set to availableWidth pixels.
   */
  public ItemGroup resizeColumn(int[] sizes, int splitPoint, int availableWidth, int index) {
    boolean percentage = hasWidth() && getWidth().endsWith("%");
    if (percentage) {
      String oldWidthString = getWidth();
      // The width is the text before the trailing "%" parsed as an integer; a non-numeric
      // remainder throws NumberFormatException.
      int oldWidth = new Integer(oldWidthString.substring(0, oldWidthString.length() - 1)).intValue();
      // Scales the old percentage by the relative change from splitPoint to availableWidth. For
      // example, 50% with splitPoint 400 and availableWidth 600 gives round(200 / 400 * 50) + 50 =
      // 75%. A shrink lowers it the same way, and the result is capped at 100.
      int percent = Math.round((float) (availableWidth - splitPoint) / splitPoint * oldWidth) + oldWidth;
      if (percent > 100)
        percent = 100;
      setWidth(new Integer(percent).toString() + "%");
    } else {
      setWidth(new Integer(availableWidth).toString() + "px");
    }
    return new ItemGroup(getTopOffset(), getTableHeight(), getRowBounds(), ItemGroup.GROUP);
  }
  
  public String formatWidthValue(int availableWidth, String currentWidth, boolean percentage) {
    int width = currentWidth == null ? getNestedLevel() : parseLength(currentWidth);
    if (percentage) {
      if (currentWidth != null && currentWidth.indexOf("%") != -1) {
        return currentWidth;
      }
      if (width > availableWidth) {
        return formatWidth(false, 100);
      }
      // The pixel width becomes its share of availableWidth. For example, 300 of 600 gives 50%,
      // and anything wider than availableWidth gives 100%.
      int result = Math.round((float) (width * 1d / availableWidth) * 100);
      return formatWidth(false, result);
    } else { 
      if (currentWidth.indexOf("%") != -1) {
        return currentWidth;
      }
      // The parsed value is taken as hundredths of availableWidth. For example, 25 of 800 gives
      // 200.
      int result = Math.round(width / 100f * availableWidth);
      return formatWidth(true, result);
    }
  }

  /*
   * Converts the table width to a percentage or a pixel value of the
   * available width.
   */
  public ItemGroup formatColumnWidths(boolean percentage) {
    int availableWidth = model.getSettings().getAvailableWidth();
    // With no usable available width from the settings, getColumnIndex() is used as the reference
    // width.
    if (availableWidth <= 0)
      availableWidth = getColumnIndex();
    String currentWidth = getExplicitWidth();
    setWidth(formatWidthValue(availableWidth, currentWidth, percentage));
    return new ItemGroup(getTopOffset(), getTableHeight(), getRowBounds(), ItemGroup.GROUP);
  }

  /**
   * Sets the summary attribute of the table; a blank summary is stored as
   * <CODE>null</CODE>.
   */
  public void setSummary(String summary) {
    if (summary != null && summary.trim().length() == 0) {
      summary = null;
    }
    getAttributeSet().setProperty("summary", summary);
  }

  public String getSummary() {
    return getAttributeSet().getProperty("summary");
  }

  /**
   * Turns the leading rows and columns into header cells with unique ids,
   * gives every data cell a headers attribute listing the ids of its header
   * cells and sets the summary of the table.
   */
  public void assignHeaders(int columnHeaders, int rowHeaders, String[][] columnHeaderIds, String[][] rowHeaderIds, String summary) {
    int numColumnHeaders = columnHeaders;
    int numRowHeaders = rowHeaders;

    int startColumnIndex = 0;
    int startRowIndex = 0;
    int endRowIndex = getRowCount() - 1;

    String[][] headerCellIds = columnHeaderIds;
    String[][] rowHeaderCellIds = rowHeaderIds;

    // Ids take the form "tbl" + a random 0..999 + "_" + row + column, so row 0, column 3 with
    // prefix 417 gives "tbl417_03".
    java.lang.Double cTime = new java.lang.Double(java.lang.Math.floor(java.lang.Math.random() * 1000));
    String documentIdentifier = "tbl" + cTime.intValue() + "_";
    String cellId = "";
    
    //Create unique ids for each column header cell
    for (int sRow = startRowIndex; sRow < startRowIndex + numColumnHeaders; sRow++) {
      int endColHeaders = getRow(sRow).size() - 1;
      for (int sCol = startColumnIndex; sCol <= endColHeaders; sCol++) {
        if (getRow(sRow).getCell(sCol).getCellType() == 1) {
          continue;
        }
        getRow(sRow).getCell(sCol).getParentElement().setTagName("th");
        getRow(sRow).getCell(sCol).getParentElement().getAttributes().removeProperty("headers");
        getRow(sRow).getCell(sCol).getParentElement().getAttributes().setProperty("scope", "col");
        cellId = documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol);
        try {
          if (headerCellIds != null) {
            StyledElement target = getRow(sRow).getCell(sCol).getParentElement();
            Element2 check = null;
            check = model.getElementIndex().findById(cellId, false, false);
            // An id already held by another element triggers a retry with a new random prefix. The
            // new prefix is kept for all later cells, and an id already held by this same cell is
            // accepted.
            while (check != null && check != target) {
              cTime = new java.lang.Double(java.lang.Math.floor(java.lang.Math.random() * 1000));
              documentIdentifier = "tbl" + cTime.intValue() + "_";
              cellId = documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol);
              check = model.getElementIndex().findById(cellId, false, false);
            }
            // A supplied id wins over the generated one. The id arrays are indexed by row and
            // column, so they must cover every header cell; any exception below falls back to the
            // generated id.
            if (headerCellIds[sRow][sCol] == null) {
              getRow(sRow).getCell(sCol).getParentElement().getAttributes().setProperty("id", documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol));
            } else {
              getRow(sRow).getCell(sCol).getParentElement().getAttributes().setProperty("id", headerCellIds[sRow][sCol]);
            }
          } else {
            getRow(sRow).getCell(sCol).getParentElement().getAttributes().setProperty("id", documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol));
          }
        } catch (Exception x) {
          getRow(sRow).getCell(sCol).getParentElement().getAttributes().setProperty("id", documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol));
        }
      }
    }

    //Create unique Ids for each row header cell
    for (int sCol = startColumnIndex; sCol < startColumnIndex + numRowHeaders; sCol++) {
      // Row headers start below the header rows, so the corner cells stay column headers with
      // scope "col".
      for (int sRow = startRowIndex + numColumnHeaders; sRow <= endRowIndex; sRow++) {
        if (getRow(sRow).getCell(sCol).getCellType() == 1) {
          continue;
        }
        getRow(sRow).getCell(sCol).getParentElement().setTagName("th");
        if (sRow > columnHeaders - 1) {
          getRow(sRow).getCell(sCol).getParentElement().getAttributes().removeProperty("headers");
          getRow(sRow).getCell(sCol).getParentElement().getAttributes().setProperty("scope", "row");
        }
        cellId = documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol);
        try {
          if (rowHeaderCellIds != null) {
            StyledElement target = getRow(sRow).getCell(sCol).getParentElement();
            Element2 check = null;
            check = model.getElementIndex().findById(cellId, false, false);
            while (check != null && check != target) {
              cTime = new java.lang.Double(java.lang.Math.floor(java.lang.Math.random() * 1000));
              documentIdentifier = "tbl" + cTime.intValue() + "_";
              cellId = documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol);
              check = model.getElementIndex().findById(cellId, false, false);
            }
            if (rowHeaderCellIds[sRow][sCol] == null) {
              getRow(sRow).getCell(sCol).getParentElement().getAttributes().setProperty("id", documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol));
            } else {
              getRow(sRow).getCell(sCol).getParentElement().getAttributes().setProperty("id", rowHeaderCellIds[sRow][sCol]);
            }
          } else {
            getRow(sRow).getCell(sCol).getParentElement().getAttributes().setProperty("id", documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol));
          }
        } catch (Exception x) {
          getRow(sRow).getCell(sCol).getParentElement().getAttributes().setProperty("id", documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol));
        }
      }
    }

    //Create list of id's for each data cell
    for (int sRow = startRowIndex + numColumnHeaders; sRow <= endRowIndex; sRow++) {
      int endColHeaders = getRow(sRow).size() - 1;
      for (int sCol = startColumnIndex + numRowHeaders; sCol <= endColHeaders; sCol++) {
        int curRow = 0;
        int curCol = 0;
        String headers = "";
        for (int x = startColumnIndex; x < startColumnIndex + numRowHeaders; x++) {
          if (getRow(sRow).getCell(x).getCellType() == 1) {
            int row = 0;
            int col = 0;
            if (curRow != sRow) {
              // For a covered cell, the search walks left to find the cell that has an element,
              // and at column 0 it moves one row up instead.
              while (getRow(sRow - row).getCell(x - col).getParentElement() == null) {
                if (x - col == 0) {
                  row++;
                } else {
                  col++;
                }
              }
              headers += getRow(sRow - row).getCell(x - col).getParentElement().getAttributes().getProperty("id") + " ";
            }
          } else {
            headers += getRow(sRow).getCell(x).getParentElement().getAttributes().getProperty("id") + " ";
            curRow = sRow;
          }
        }
        for (int y = startRowIndex; y < startRowIndex + numColumnHeaders; y++) {
          if (getRow(y).getCell(sCol).getCellType() == 1) {
            int col = 1;
            if (curCol == y) {
              while (getRow(y).getCell(sCol - col).getParentElement() == null) {
                col++;
                if (sCol - col == 0) {
                  break;
                }
              }
              headers += getRow(y).getCell(sCol - col).getParentElement().getAttributes().getProperty("id") + " ";
            }
          } else {
            headers += getRow(y).getCell(sCol).getParentElement().getAttributes().getProperty("id") + " ";
            curCol = y;
          }
        }
        if (getRow(sRow).getCell(sCol).getCellType() == 1) {
          continue;
        }
        // Data cells lose any id, scope and headers left over from an earlier header layout before
        // the new list is set.
        getRow(sRow).getCell(sCol).getParentElement().setTagName("td");
        getRow(sRow).getCell(sCol).getParentElement().getAttributes().removeProperty("id");
        getRow(sRow).getCell(sCol).getParentElement().getAttributes().removeProperty("scope");
        getRow(sRow).getCell(sCol).getParentElement().getAttributes().removeProperty("headers");
        // The headers attribute is only written when header rows or header columns exist; with
        // neither, it stays removed.
        if ((numColumnHeaders > 0 && sRow > 0) || (numRowHeaders > 0 && sCol > 0)) {
          getRow(sRow).getCell(sCol).getParentElement().getAttributes().setProperty("headers", headers.trim());
        }
      }
    }

    setSummary(summary);
  }

  

  /*
   * Sets the widths of the two columns next to the split point in every row:
   * newWidths.x for the left and newWidths.y for the right column. Cells with
   * percentage widths get percentages of the total column width, other cells
   * get pixel values.
   *
   * @param splitPoint The index of the column on the left of the split line
   * @param sizes The column sizes in pixels when this method is called
   * @param newWidths The new widths of the two adjacent columns in pixels
   */
  public ItemGroup resizeBoundary(int splitPoint, int[] sizes, Point newWidths) {
    // The copy keeps the caller's array unchanged.
    sizes = (int[]) sizes.clone();
    int column1 = splitPoint;
    int column2 = column1 + 1;
    getColumnCount();
    int rowCount = getRowCount();
    int difference = newWidths.x - sizes[splitPoint];
    int totalWidth = 0;
    for (int x = 0; x < sizes.length; x++) {
      totalWidth += sizes[x];
    }
    //Check td/ths for widths
    
    int[] r1MaxWidths = getColumnMaxWidths(column1);
    int[] r2MaxWidths = getColumnMaxWidths(column2);
    
    // -1 marks a column with no value in slot 0 of getColumnMaxWidths; the rebalancing below only
    // runs when both columns have one.
    int r1Pixels = (r1MaxWidths[0] != 0 ? r1MaxWidths[0] : -1);
    int r2Pixels = (r2MaxWidths[0] != 0 ? r2MaxWidths[0] : -1);
    
    
    for (int x = 0; x < rowCount; x++) {
      Row row = getRow(x);
      if (row.size() > column1) {
        Cell cell = row.getCell(column1);
        Cell cell2 = null;
        if (row.size() > column2) {
          cell2 = row.getCell(column2);
        }
        
        int row1 = -1;
        if (cell.getColSpan() <= 1) {
          // A cell of type 1 carries the position of the cell that owns it; that owning cell gets
          // the new width instead.
          if (cell.getCellType() == 1) {
            Point startPoint = cell.getPosition();
            if(cell2 != null){
                // When both cells point to the same origin cell, that spanning cell covers the
                // split line and is left unchanged.
                if( cell2.getCellType() == 1 && 
                    cell2.getPosition().equals(startPoint))
                    continue;
            }
            row1 = startPoint.x;
            cell = getRow(startPoint.y).getCell(startPoint.x);
          }
          int totalRoom = sizes[column1] + sizes[column2];
          int cellSize = newWidths.x;
          int nextCellSize = newWidths.y;
          // The left width is clamped so the pair never needs more than the two columns had
          // together. For example, sizes 100 and 150 with new widths 180 and 100 make cellSize
          // 150.
          if (cellSize + nextCellSize > totalRoom) {
            cellSize = totalRoom - nextCellSize;
          }
          // Percentages are taken of the whole table width and clamped to 1..100. For example, 150
          // of a 600 total gives 25.
          int perc1 = Math.round((float) cellSize / totalWidth * 100);
          int perc2 = Math.round((float) nextCellSize / totalWidth * 100);
          perc1 = perc1 < 1 ? 1 : perc1;
          perc2 = perc2 < 1 ? 1 : perc2;
          if (perc1 > 100) {
            perc1 = 100;
          }
          if (perc2 > 100) {
            perc2 = 100;
          }
          if (r1Pixels != -1 && r2Pixels != -1 && r1Pixels + r2Pixels != perc1 + perc2) {
            // When both columns report a value in slot 0, the two percentages are rescaled so
            // their sum matches r1Pixels + r2Pixels, split in proportion. For example, 30 + 20
            // against perc1 25 and perc2 15 gives 25 + round(10 * 25 / 40) = 31 and 50 - 31 = 19.
            perc1 += Math.round((r1Pixels + r2Pixels - (perc1 + perc2)) * (perc1 / (float) (perc1 + perc2)));
            perc2 = r1Pixels + r2Pixels - perc1;
          }
          // Each cell keeps its unit: percentage widths stay percentages, and all others become
          // plain pixel numbers without "px".
          if (cell.getWidth() != null && cell.getWidth().endsWith("%")) {
            cell.setWidth(perc1 + "%");
          } else {
            cell.setWidth(new Integer(cellSize).toString());
          }

          if (cell2 != null && cell2.getCellType() != 1) {
            if (cell2.getWidth() != null && cell2.getWidth().endsWith("%")) {
              cell2.setWidth(perc2 + "%");
            } else {
              cell2.setWidth(new Integer(newWidths.y).toString());
            }
          }
        }
      }
    }
    
    return new ItemGroup(getTopOffset(), getTableHeight(), getRowBounds(), ItemGroup.GROUP);
  }



  /*
   * Removes the style sheet rule of the table and clears its attributes.
   */
  public void resetStyle() {
    // The rule is dropped first, so clearing the attributes afterwards leaves no style behind.
    owner.setRule((Rule) null);
    currentRow = null;
    AttributeSet2.clear(getAttributeSet());
  }

  public void putAttributes(Map map) {
    getAttributeSet().setAttributes(map);
  }

  /**
   * Creates a new table element at the given index with the number of rows
   * and columns configured in the header row group. If the index lies inside
   * a paragraph, the paragraph is split first so that the table starts on its
   * own line.
   *
   * @param index The document index at which the table is inserted.
   * @return The spans affected by the change, tagged with this table.
   */
  public ItemGroup createRows(int index) throws Exception {
    autoWidth = true;
    int rowIndex = index;
    Vector spans = new Vector();
    int rowCount = headerRowGroup.getEndIndex();
    int colCount = headerRowGroup.getType();
    Span span = renderer.getSpanAt(index);
    Span oldParagraphSpan = null;
    int tableIndex = 0;
    int cIndex = index;
    boolean onlyTable = false;
    boolean tSpacer = false;
    boolean found = false;
    boolean inserted = false;
    // The paragraph is split with a new line break unless the index is the last position of a
    // paragraph that has a following span; this way the table starts on its own line.
    if (span.getStart() != index) {
      if ((span.getEnd() - 1 != index) || (model.getNextSpan(span) == null)) {
        tableIndex += ((DocumentEditor) model).getInsertOffset(index);
        cIndex = index + tableIndex;
        ((DocumentEditor) model).text2.insert(cIndex, new CharacterNode('\n', span.getElement()));
        renderer.shift(cIndex, 1);
        if (tableIndex != 0) {
          tSpacer = true;
        }
        inserted = renderer.splitSpan(
          model, 
          span, 
          cIndex + tableIndex + 1
        );
        oldParagraphSpan = renderer.insertSpan(
          cIndex + tableIndex + 1,
          span, 
          model, 
          true, 
          tSpacer
        );
        Cell cell = (Cell) model.findCell(oldParagraphSpan.getElement(), null, null, null);
        if (cell != null) {
          cell.addParagraph(oldParagraphSpan);
        }
        ((DocumentEditor) model).updateFrom(cIndex);
      }
      spans.addElement(span);
      rowIndex = rowIndex + tableIndex + 1;
    }
    String alignString = headerRowGroup.getLanguage();
    //New Table Element
    StyledElement tableElement = new StyledElement(
       "table"
    );
    applyTableAttributes(tableElement);
    DocumentEditor docView = ((DocumentEditor)model);
    found = placeNode(span, oldParagraphSpan, tableElement, (DocumentEditor) model, index, onlyTable, inserted);
    Hashtable t = docView.context.getStyleTable();
    Hashtable f = docView.context.getFormatTable();
    tableElement.applyStyles(t, f, docView.editor);
    TableGrid nextTable = null;
    Span spanAfterTable = model.getNextSpan(span);
  
    // A following table is only looked up when no paragraph was split off.
    if (oldParagraphSpan == null) {
      nextTable = model.getTableAt(rowIndex);
    }
    
    for (int r = 0; r < rowCount; r++) {
      StyledElement rowElement = new StyledElement(
        "tr"
      );
      Row row = new Row(rowElement);
      tableElement.appendChild((TreeNode2) rowElement);
      rowElement.applyStyles(t, f, docView.editor);
      for (int c = 0; c < colCount; c++) {
        StyledElement cellElement = new StyledElement("td");
        // Each new cell occupies one position. For example, rowIndex 10 and 3 columns put row 1,
        // column 2 at 10 + 3 + 2 = 15.
        int tIndex = rowIndex + (r) * colCount + c;
        Cell cell = new Cell(headerRowGroup.getPrefix(), headerRowGroup.getNamespace(), 0, cellElement);
        if (alignString != null) {
          cell.setAttribute("valign", alignString);
        }
        rowElement.appendChild((TreeNode2) cellElement);
        cellElement.applyStyles(t, f, docView.editor);
        span = cell.createSpan(tIndex);
        spans.addElement(span);
        row.addCell(cell);
      }
      appendRow(row);
    }
    if (nextTable != null) {
      // Unless it lies inside this table, the following table's first cell takes over the span
      // after the insertion point.
      if (!owner.contains((TreeNode2) nextTable.getTableNode())) {
        Cell cell = nextTable.getFirstRow().getCellAtIndex(0);
        cell.setContent(spanAfterTable);
        cell.addParagraph(model.getParagraphAt(span.getEnd()));
      }
    }
    Span endSpan = model.getNextSpan(span);
    if (endSpan != null) {
      spans.addElement(endSpan);
    }
    Span[] a = new Span[spans.size()];
    spans.copyInto(a);
    // The group covers every new cell plus the positions added by the split. For example, 2 rows
    // of 3 columns with rowIndex - cIndex = 1 and tableIndex 0 give 7; when placeNode reports
    // found, the count is one less.
    int itemSpan = rowCount * colCount + rowIndex - cIndex + 2 * tableIndex;
    if(found)
        itemSpan--;
    ItemGroup items = new ItemGroup(index, itemSpan, a, ItemGroup.PRIMARY);
    items.setTag(this);
    return items;
  }

  /*
   * Spreads 100% evenly over the cells of every row. This only happens when
   * the settings allow it, no prefix is set and the table has a percentage
   * width; the remaining percent points go to the last cells of a row.
   */
  public void distributeColumnPercents() {

    if (!(model.getSettings().isDistributeColumns()) || headerRowGroup.getPrefix() != null) {
      return;
    }
    String attribute = getExplicitWidth();
    if (attribute == null || attribute.indexOf("%") == -1) {
      return;
    }
    Object sizes[] = null;
    int rowCount = getRowCount();
    int columnCount = getColumnCount();
    // columnCount must be nonzero. For example, 3 columns give 33% each, with the 1 leftover point
    // going to the last cell, which gets 34%. The leftover is recomputed for every row, and it is
    // spread over the row's actual cells even when their count differs from columnCount.
    int perc = 100 / columnCount;
    for (int r = 0; r < rowCount; r++) {
      Row row = getRow(r);
      Cell[] cells = row.getCells();
      int extra = 100 % columnCount;
      for (int c = cells.length - 1; c >= 0; c--) {
        if (extra-- > 0) {
          cells[c].setWidth((perc + 1) + "%");
        } else {
          cells[c].setWidth(perc + "%");
        }
      }
    }
  }

  /**
   * Sets percentage widths on all cells from the column widths computed by
   * the {@link TableSizer}. The widths are scaled to add up to 100%, and a
   * cell spanning several columns gets the sum of their widths.
   *
   * @return An item group with the adjusted cell dimensions, or <CODE>null</CODE>
   * if a column width is already a percentage.
   */
  public ItemGroup resolveWidths() {
    int columnCount = getColumnCount();
    String[] percentages = new String[columnCount];
    
    TableSizer sizer = new TableSizer(this, null);
    int[] os = sizer.layout(getRowIndex());
    // The sizer is released right after layout; only the returned column sizes are used
    // afterwards.
    sizer.release();
    int[] sizes = null;
    
    fillWidthValues(os, percentages);
    String[] availablePercentages = normalizeWidths(percentages);
    if (availablePercentages == null)
      return null;
    int rowCount = getRowCount();
    Row row = null;
    for (int r = 0; r < rowCount; r++) {
      row = getRow(r);
      for (int c = 0; c < columnCount; c++) {
        if (row.size() <= c) {
          continue;
        }
        Cell cell = row.getCell(c);
        int cellWidth = parseLength(availablePercentages[c]);
        // A cell spanning several columns gets the sum of the percentages of the columns it
        // covers.
        if (cell.getColSpan() > 1) {
          for (int k = 1; k < cell.getColSpan(); k++) {
            if(availablePercentages.length < k + c)
              break;
            cellWidth += parseLength(availablePercentages[c + k]);
          }
        }
        cell.setAttribute("width", formatWidth(false, cellWidth));
      }
    }
    return new ItemGroup(getTopOffset(), getTableHeight(), getRowBounds(), ItemGroup.GROUP);
  }

  private void fillColumnWidths(String[] widths) {
    int colCount = widths.length;
    for(int i = 0; i < colCount; i++){
        int[] v = getColumnMaxWidths(i);
        if (v[0] != 0){
            widths[i] = formatWidth(false, v[0]);
        }else{
            widths[i] = formatWidth(true, v[1]);
        }
    }
    
  }
  
  private void fillWidthValues(int[] values, String[] widths) {
    int colCount = widths.length;
    for(int i = 0; i < colCount; i++){
        widths[i] = formatWidth( true, values[i]);
    }
    
  }
  
  /*
   * Converts pixel widths to percentages adding up to 100%. Returns null if
   * one of the widths already is a percentage.
   */
  private String[] normalizeWidths(String[] widths) {
    int px = 0;
    int[] ints = new int[widths.length];
    for (int i = 0; i < widths.length; i++) {
      if(widths == null || widths[i].indexOf("%") != -1)
        return null;
      int v = parseLength(widths[i]);
      px += v;
      ints[i] = v;
    }
    String[] dest = new String[widths.length];
    int p = 0;
    int[] newInts = new int[widths.length];
    for (int i = 0; i < widths.length; i++) {
      // Each pixel width becomes its rounded share of the total. For example, 100, 200 and 300
      // give 17, 33 and 50. Rounding can miss 100: 1, 1 and 1 give 33 each, and the missing point
      // goes to the last entry.
      int perc = (int) Math.round(ints[i] * 1d / px * 100);
      p += perc;
      newInts[i] = perc;
    }
    if (p != 100) {
      distributeDelta(newInts, p - 100);
    }
    for (int i = 0; i < widths.length; i++) {
      dest[i] = formatWidth(false, newInts[i]);
    }
    return dest;
  }

  /*
   * Removes the surplus (or adds the shortfall) one point at a time,
   * starting at the last entry.
   */
  void distributeDelta(int[] newInts, int i) {
    // A positive delta means the sum is too high, so entries are lowered; a negative delta raises
    // them.
    int dir = i > 0 ? -1 : +1;
    int delta = Math.abs(i);
    int index = newInts.length - 1;
    while(delta > 0){
      newInts[index] = newInts[index] + dir;
      // After entry 0 the walk wraps, and because of the decrement that follows it resumes at the
      // second-to-last entry.
      if(index == 0){
        index = newInts.length -1;
      }
      delta--;
      index--;
    }
  }
  
}
