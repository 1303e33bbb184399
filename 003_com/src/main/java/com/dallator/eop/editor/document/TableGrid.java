/*
 * Wraps one HTML table element of the editor document and keeps a grid model of it in step with
 * the element tree and with the flat character sequence the editor edits. Rows hold Cell slots: a
 * cell with rowCount 0 is a real td or th, and one with rowCount 1 is a placeholder whose position
 * points at the cell spanning over it. Cells list the paragraph Spans and nested TableGrids
 * covering their characters, so every offset is derived from those spans. Edits change the tree,
 * insert or remove newline characters through the DocumentEditor and its BlockList, rebuild
 * placeholders with removeSpanned then fillSpans, and return an ItemGroup or StyledSection of the
 * changed ranges. applyTableAttributes must bind the table element before any attribute access.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.attributes.DefaultStylesheet;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.HtmlTokens;
import com.dallator.eop.editor.html.DocumentParser;
import com.dallator.eop.editor.html.HtmlTokenizer;
import com.dallator.eop.editor.html.StyleMerger;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.StyleImageUtil;
import com.dallator.eop.editor.view.EditorView;
import com.dallator.eop.editor.view.TableSizer;
import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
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
  
  /**
   * Width getWidth reports when neither the style nor the width attribute sets one;
   * hasEvenColumnPercents also compares the table width against it.
   */
  static final String FULL_WIDTH = "100%";
  static final String DEFAULT_SPACING = "20";
  static final String DEFAULT_HEIGHT = "100%";

  public final static int MODE_NONE = 0;
  public final static int ALIGN_LEFT = 1;
  public final static int SPAN_SINGLE = 1;
  public final static int ALIGN_NONE = 0;
  public final static int ALIGN_BOTTOM = 3;

    public static final int ALIGN_RIGHT = 2;
  public final static int MODE_SINGLE = 1;
  public final static int ALIGN_NONE2 = 0;
  public final static int ALIGN_CENTER = 1;
  public final static int ALIGN_END = 2;
  public final static String DEFAULT_ALIGN = null;
  public final static String LEFT_VALUE = "left";
  public final static String RIGHT_VALUE = "right";
  public static final int VALIGN_TOP = 0;
  public static final int VALIGN_BOTTOM = 2;
  public final static int SPAN_NONE = 0;
  public final static int VALIGN_MIDDLE = 1;
  public final static int SPAN_DOUBLE = 2;
  public final static int SPAN_BOTH = 2;
  public final static int MODE_ONE = 1;
  public final static int SPAN_NONE2 = 0;

  /** cell width type (Cell.getWidthType): no width given */
  public static int WIDTH_AUTO = 0;
  /** cell width type: width in pixels */
  public static int WIDTH_PIXELS = 1;
  /** cell width type: width in percent */
  public static int WIDTH_PERCENT = 2;

  ////////////////////////////////////////////////////////////////////////////////
  // Members

  private Collection copyableAttributes;
  /**
   * Exchanged with text by swapTexts and returned by getId.
   */
  private String altText;
  private String nodeName;
  /**
   * Exchanged with attributeMap by swapTexts; getAttributes(true) returns this map and
   * getAttributes(false) the other one.
   */
  private Map attributes;
  /**
   * Attributes read and written by getAttribute, setAttribute and setAttributes; created lazily as
   * a LinkedHashMap so entries keep their insertion order.
   */
  private Map attributeMap;

  /** The document model we belong to */
  DocumentContext model = null;
  /**
   * The DocumentEditor's paragraph list. Every character inserted into or removed from the editor
   * text is mirrored here through extendParagraphAt, splitParagraph or deleteText, so paragraph
   * offsets stay in step with the text.
   */
  BlockList renderer;

  /**
   * Supplies the table's shape and settings: createRows reads the row count from getEndIndex and
   * the column count from getStartIndex, and applyTableAttributes reads border, spacing, padding,
   * colors and width from it.
   */
  ElementInfo headerRowGroup = null;
  /**
   * The grid, one Row per tr in table order. Each Row's cell vector has one slot per column it
   * reaches, real cells and placeholders alike, so slot indexes are column indexes.
   */
  private Vector rows = null;
  private boolean dirty = false;
  /**
   * The table element. It stays null until applyTableAttributes binds it, and every attribute,
   * width and color accessor dereferences it.
   */
  StyledElement owner = null;
  private String align = null;
  /**
   * Unescaped form of text, filled by getText on demand and cleared whenever setText runs.
   */
  private String cachedText = null;
  /**
   * One shared single-entry key array handed to the HtmlElement text helpers by setCellText and
   * initCellText.
   */
  private Comparable[] comparableArray;
  /**
   * Key map used by setCellText and lookupComparable; created only when a key is given and dropped
   * by clearComparables.
   */
  private Map styles;
  private SortedMap sortedEntries;
  private int[] cachedSizes = null;
  private int columnCount = 0;
  private int tableWidth = 0;
  private int nestedLevel = 0;
  /**
   * Cleared by resetStyle together with the rule and the attributes.
   */
  private HtmlTokens.TextAlign currentRow = null;
  /**
   * Set by createRows and by stripWhitespace. Together with enabled it tells stripWhitespace that
   * its pass already ran, and canMergeAll accepts a nested table only while it is set.
   */
  private boolean autoWidth = false;
  private boolean editable = true;

  /**
   * doc must be a DocumentEditor: its blocks list is taken as the renderer here, and many methods
   * cast model back to it. The table element is not set here, so applyTableAttributes has to run
   * before any attribute access.
   */
  public TableGrid(DocumentContext doc, ElementInfo headerRowGroup) {
    this.model = doc;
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
    // The raw value is stored first so every name is recorded as given; the branches below only
    // add work for style and width.
    getAttributeSet().setProperty(name, value);
    if (name.equals("style")) {
      // A style value is parsed into a rule and set on the element, so computed style lookups such
      // as getStyleProperty see it at once.
      Rule rule = ((DocumentEditor) model).editor.getStylesheet().parseDeclarations(value);
      owner.setRule(rule);
    } else if (name.equals("width")) {
      // Only a px suffix is cut, so "120px" is stored as "120"; percentages and other units stay
      // as given. The width is written a second time because the first write above kept the
      // suffix.
      if (value != null && value.trim().indexOf("px") != -1) {
        int index = value.trim().indexOf("px");
        if (index != -1)
          value = value.trim().substring(0, index);
      }
      getAttributeSet().setProperty("width", value);
    }
  }
  
  /**
   * Copies each entry through setTableAttribute so style and width values get the same handling as
   * single calls. If the set changes during the walk, the remaining entries are skipped.
   */
  public void applyAttributeSet(AttributeSet attrs) {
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
  public AttributeSet getAttributeSet() {
    // Requires owner to be bound by applyTableAttributes; before that this dereferences null.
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
    // percentage is true only for an explicit width ending in %; a table without any explicit
    // width takes the pixel branch.
    boolean percentage = hasWidth() && getWidth().endsWith("%");
    if (percentage) {
      String oldWidthString = getWidth();
      int oldWidth = new Integer(oldWidthString.substring(0, oldWidthString.length() - 1)).intValue();
      // Scales the old percentage by the relative change of the width. With oldWidth 50,
      // splitPoint 400 and availableWidth 480, the change is 80/400 = 0.2, times 50 gives 10, so
      // 60% is set. A smaller availableWidth shrinks it the same way; the result is capped at 100.
      int percent = Math.round((float) (availableWidth - splitPoint) / splitPoint * oldWidth) + oldWidth;
      if (percent > 100)
        percent = 100;
      setWidth(new Integer(percent).toString() + "%");
    } else {
      // Pixel and auto widths become availableWidth with a px suffix. Written as an attribute,
      // setTableAttribute cuts the px again; merged into the style by setWidth, it stays.
      setWidth(new Integer(availableWidth).toString() + "px");
    }
    // The returned group covers the whole table: from its top offset over its full height, with
    // the paragraphs of all rows.
    return new ItemGroup(getTopOffset(), getTableHeight(), getRowBounds(), ItemGroup.GROUP);
  }
  
  /**
   * Converts currentWidth into the requested unit against availableWidth. A null currentWidth
   * falls back to getNestedLevel, the pixel width the table took in its last layout.
   */
  public String formatWidthValue(int availableWidth, String currentWidth, boolean percentage) {
    int width = currentWidth == null ? getNestedLevel() : parseLength(currentWidth);
    if (percentage) {
      // A width that is already a percentage is returned unchanged.
      if (currentWidth != null && currentWidth.indexOf("%") != -1) {
        return currentWidth;
      }
      // A pixel width larger than the available width is capped at 100%.
      if (width > availableWidth) {
        return formatWidth(false, 100);
      }
      // Example: a width of 300 in an available 600 gives round(0.5 * 100) = 50, returned as
      // "50%".
      int result = Math.round((float) (width * 1d / availableWidth) * 100);
      return formatWidth(false, result);
    } else { 
      // Without an explicit width the last laid-out width is returned as a bare pixel number.
      if (currentWidth == null) {
        return formatWidth(true, width);
      }
      // A pixel value such as "300" or "300px" is returned unchanged.
      if (currentWidth.indexOf("%") == -1) {
        return currentWidth;
      }
      // A percentage becomes pixels of the available width: "25%" of 800 gives 200, returned as
      // "200".
      int result = Math.round(width / 100f * availableWidth);
      return formatWidth(true, result);
    }
  }

  /*
   * Converts the table width to a percentage or a pixel value of the
   * available width.
   */
  public ItemGroup formatColumnWidths(boolean percentage) {
    // The settings' available width is preferred as the reference for the conversion.
    int availableWidth = model.getSettings().getAvailableWidth();
    // With no usable available width from the settings, the width the table was last laid out in
    // is used as the reference width.
    if (availableWidth <= 0)
      availableWidth = getRowIndex();
    // May be null, in which case formatWidthValue uses the last laid-out width.
    String currentWidth = getExplicitWidth();
    setWidth(formatWidthValue(availableWidth, currentWidth, percentage));
    return new ItemGroup(getTopOffset(), getTableHeight(), getRowBounds(), ItemGroup.GROUP);
  }

  /**
   * Sets the summary attribute of the table; a blank summary is stored as
   * <CODE>null</CODE>.
   */
  public void setSummary(String summary) {
    // Whitespace-only summaries become null, and that null is what setProperty receives.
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
    // columnHeaders counts the leading rows turned into column headers, rowHeaders the leading
    // columns turned into row headers. The id arrays, when given, are indexed [row][column] for
    // each header cell; an access that fails falls into the catch and uses the generated id.
    int numColumnHeaders = columnHeaders;
    int numRowHeaders = rowHeaders;

    int startColumnIndex = 0;
    int startRowIndex = 0;
    // The last row index; row header cells and data cells run down to it.
    int endRowIndex = getRowCount() - 1;

    String[][] headerCellIds = columnHeaderIds;
    String[][] rowHeaderCellIds = rowHeaderIds;

    // Generated ids have the form "tbl" + a random number from 0 to 999 + "_" + row index + column
    // index, written directly after each other: row 2, column 3 with the number 417 gives
    // "tbl417_23".
    java.lang.Double cTime = new java.lang.Double(java.lang.Math.floor(java.lang.Math.random() * 1000));
    String documentIdentifier = "tbl" + cTime.intValue() + "_";
    String cellId = "";
    
    //Create unique ids for each column header cell
    for (int sRow = startRowIndex; sRow < startRowIndex + numColumnHeaders; sRow++) {
      int endColHeaders = getRow(sRow).size() - 1;
      for (int sCol = startColumnIndex; sCol <= endColHeaders; sCol++) {
        // Placeholders have no element of their own and are skipped; the cell spanning over them
        // carries the header markup.
        if (getRow(sRow).cellAt(sCol).getRowCount() == 1) {
          continue;
        }
        // The cell becomes a th with scope col, and any old headers list on it is removed.
        getRow(sRow).cellAt(sCol).getParentElement().setTagName("th");
        getRow(sRow).cellAt(sCol).getParentElement().getAttributes().remove("headers");
        getRow(sRow).cellAt(sCol).getParentElement().getAttributes().setProperty("scope", "col");
        cellId = documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol);
        try {
          // Only when an id array is supplied is the generated id checked against the document:
          // while the undo manager finds a different element with that id, a new random number is
          // drawn. The new prefix is kept in documentIdentifier and used for later cells too.
          if (headerCellIds != null) {
            StyledElement target = getRow(sRow).cellAt(sCol).getParentElement();
            HtmlElement check = null;
            check = ((DocumentEditor) model).getUndoManager().lookupElement(cellId, false, false);
            while (check != null && check != target) {
              cTime = new java.lang.Double(java.lang.Math.floor(java.lang.Math.random() * 1000));
              documentIdentifier = "tbl" + cTime.intValue() + "_";
              cellId = documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol);
              check = ((DocumentEditor) model).getUndoManager().lookupElement(cellId, false, false);
            }
            // A supplied id wins; a null entry falls back to the generated one.
            if (headerCellIds[sRow][sCol] == null) {
              getRow(sRow).cellAt(sCol).getParentElement().getAttributes().setProperty("id", documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol));
            } else {
              getRow(sRow).cellAt(sCol).getParentElement().getAttributes().setProperty("id", headerCellIds[sRow][sCol]);
            }
          } else {
            getRow(sRow).cellAt(sCol).getParentElement().getAttributes().setProperty("id", documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol));
          }
        } catch (Exception x) {
          // Any failure in the lookup or the array access falls back to the generated id.
          getRow(sRow).cellAt(sCol).getParentElement().getAttributes().setProperty("id", documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol));
        }
      }
    }

    //Create unique Ids for each row header cell
    for (int sCol = startColumnIndex; sCol < startColumnIndex + numRowHeaders; sCol++) {
      // Row header cells are taken only from rows below the column header rows, so a corner cell
      // stays a column header.
      for (int sRow = startRowIndex + numColumnHeaders; sRow <= endRowIndex; sRow++) {
        if (getRow(sRow).cellAt(sCol).getRowCount() == 1) {
          continue;
        }
        getRow(sRow).cellAt(sCol).getParentElement().setTagName("th");
        if (sRow > columnHeaders - 1) {
          getRow(sRow).cellAt(sCol).getParentElement().getAttributes().remove("headers");
          getRow(sRow).cellAt(sCol).getParentElement().getAttributes().setProperty("scope", "row");
        }
        cellId = documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol);
        try {
          if (rowHeaderCellIds != null) {
            StyledElement target = getRow(sRow).cellAt(sCol).getParentElement();
            HtmlElement check = null;
            check = ((DocumentEditor) model).getUndoManager().lookupElement(cellId, false, false);
            while (check != null && check != target) {
              cTime = new java.lang.Double(java.lang.Math.floor(java.lang.Math.random() * 1000));
              documentIdentifier = "tbl" + cTime.intValue() + "_";
              cellId = documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol);
              check = ((DocumentEditor) model).getUndoManager().lookupElement(cellId, false, false);
            }
            if (rowHeaderCellIds[sRow][sCol] == null) {
              getRow(sRow).cellAt(sCol).getParentElement().getAttributes().setProperty("id", documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol));
            } else {
              getRow(sRow).cellAt(sCol).getParentElement().getAttributes().setProperty("id", rowHeaderCellIds[sRow][sCol]);
            }
          } else {
            getRow(sRow).cellAt(sCol).getParentElement().getAttributes().setProperty("id", documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol));
          }
        } catch (Exception x) {
          getRow(sRow).cellAt(sCol).getParentElement().getAttributes().setProperty("id", documentIdentifier + Integer.toString(sRow) + Integer.toString(sCol));
        }
      }
    }

    //Create list of id's for each data cell
    for (int sRow = startRowIndex + numColumnHeaders; sRow <= endRowIndex; sRow++) {
      // Each data cell gets a headers list built from the ids of its row's header cells and of its
      // column's header cells, separated by spaces.
      int endColHeaders = getRow(sRow).size() - 1;
      for (int sCol = startColumnIndex + numRowHeaders; sCol <= endColHeaders; sCol++) {
        int curRow = 0;
        int curCol = 0;
        String headers = "";
        for (int x = startColumnIndex; x < startColumnIndex + numRowHeaders; x++) {
          // Row header part: a real header cell adds its own id and records this row in curRow.
          if (getRow(sRow).cellAt(x).getRowCount() == 1) {
            int row = 0;
            int col = 0;
            if (curRow != sRow) {
              // A placeholder in a header column adds the id of the nearest real cell, found by
              // walking left and, once column 0 is reached, upward. This only happens while no
              // real header cell of this row has been added before it.
              while (getRow(sRow - row).cellAt(x - col).getParentElement() == null) {
                if (x - col == 0) {
                  row++;
                } else {
                  col++;
                }
              }
              headers += getRow(sRow - row).cellAt(x - col).getParentElement().getAttributes().getProperty("id") + " ";
            }
          } else {
            headers += getRow(sRow).cellAt(x).getParentElement().getAttributes().getProperty("id") + " ";
            curRow = sRow;
          }
        }
        for (int y = startRowIndex; y < startRowIndex + numColumnHeaders; y++) {
          // Column header part: a real header cell adds its own id and records its header row in
          // curCol.
          if (getRow(y).cellAt(sCol).getRowCount() == 1) {
            int col = 1;
            if (curCol == y) {
              // A placeholder adds the id of the nearest real cell to its left, found by walking
              // back from one column left, but only when curCol equals its header row.
              while (getRow(y).cellAt(sCol - col).getParentElement() == null) {
                col++;
                if (sCol - col == 0) {
                  break;
                }
              }
              headers += getRow(y).cellAt(sCol - col).getParentElement().getAttributes().getProperty("id") + " ";
            }
          } else {
            headers += getRow(y).cellAt(sCol).getParentElement().getAttributes().getProperty("id") + " ";
            curCol = y;
          }
        }
        // The headers text is built even for placeholders, but only real cells receive it.
        if (getRow(sRow).cellAt(sCol).getRowCount() == 1) {
          continue;
        }
        // Data cells are reset to td without id, scope or headers, so cells that were headers
        // before lose that markup.
        getRow(sRow).cellAt(sCol).getParentElement().setTagName("td");
        getRow(sRow).cellAt(sCol).getParentElement().getAttributes().remove("id");
        getRow(sRow).cellAt(sCol).getParentElement().getAttributes().remove("scope");
        getRow(sRow).cellAt(sCol).getParentElement().getAttributes().remove("headers");
        // A headers attribute is only set where a header exists above or to the left; with no
        // header rows and no header columns no data cell gets one.
        if ((numColumnHeaders > 0 && sRow > 0) || (numRowHeaders > 0 && sCol > 0)) {
          getRow(sRow).cellAt(sCol).getParentElement().getAttributes().setProperty("headers", headers.trim());
        }
      }
    }

    // A blank summary removes the summary attribute.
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
    sizes = sizes.clone();
    int column1 = splitPoint;
    int column2 = column1 + 1;
    getColumnCount();
    int rowCount = getRowCount();
    int difference = newWidths.x - sizes[splitPoint];
    // totalWidth is the sum of all column sizes and is the base of the percentages computed below.
    int totalWidth = 0;
    for (int x = 0; x < sizes.length; x++) {
      totalWidth += sizes[x];
    }
    //Check td/ths for widths
    
    int[] r1MaxWidths = getColumnMaxWidths(column1);
    int[] r2MaxWidths = getColumnMaxWidths(column2);
    
    // Each getColumnMaxWidths result holds the largest percent width in index 0 and the largest
    // pixel width in index 1. Despite the names, these two hold the percent widths of the two
    // columns, or -1 when a column has none.
    int r1Pixels = (r1MaxWidths[0] != 0 ? r1MaxWidths[0] : -1);
    int r2Pixels = (r2MaxWidths[0] != 0 ? r2MaxWidths[0] : -1);
    
    
    for (int x = 0; x < rowCount; x++) {
      Row row = getRow(x);
      // Rows too short to reach the split column are left alone.
      if (row.size() > column1) {
        Cell cell = row.cellAt(column1);
        Cell cell2 = null;
        if (row.size() > column2) {
          cell2 = row.cellAt(column2);
        }
        
        int row1 = -1;
        // Only cells covering a single column are resized; a cell spanning more columns keeps its
        // width.
        if (cell.getColSpan() <= 1) {
          // A placeholder is replaced by the cell spanning over it. If the right neighbour is a
          // placeholder of that same cell, one cell covers both columns and the row is skipped.
          if (cell.getRowCount() == 1) {
            Point startPoint = cell.getPosition();
            if(cell2 != null){
                if( cell2.getRowCount() == 1 && 
                    cell2.getPosition().equals(startPoint))
                    continue;
            }
            row1 = startPoint.x;
            cell = getRow(startPoint.y).cellAt(startPoint.x);
          }
          // The two columns together may not grow: if the new widths exceed their old total, the
          // left one gives way. With sizes 100 and 150 and newWidths 180 and 120, cellSize becomes
          // 250 - 120 = 130.
          int totalRoom = sizes[column1] + sizes[column2];
          int cellSize = newWidths.x;
          int nextCellSize = newWidths.y;
          if (cellSize + nextCellSize > totalRoom) {
            cellSize = totalRoom - nextCellSize;
          }
          // Percentages of the whole table, kept between 1 and 100: 150 of 600 gives 25.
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
          // When both columns already had percent widths, the new pair is scaled to keep their old
          // percent total. Old widths 30 and 20 with new values 25 and 15: perc1 grows by round(10
          // * 25/40) = 6 to 31, and perc2 becomes 50 - 31 = 19.
          if (r1Pixels != -1 && r2Pixels != -1 && r1Pixels + r2Pixels != perc1 + perc2) {
            perc1 += Math.round((r1Pixels + r2Pixels - (perc1 + perc2)) * (perc1 / (float) (perc1 + perc2)));
            perc2 = r1Pixels + r2Pixels - perc1;
          }
          // Each cell keeps its unit: a percent width gets the new percentage, anything else the
          // new pixel count.
          if (cell.getWidth() != null && cell.getWidth().endsWith("%")) {
            cell.setWidth(perc1 + "%");
          } else {
            cell.setWidth(new Integer(cellSize).toString());
          }

          // The right cell is only set when it is a real cell; a placeholder there belongs to a
          // span and has no element.
          if (cell2 != null && cell2.getRowCount() != 1) {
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
    // Drops the parsed style rule, the cached row alignment and every table attribute.
    owner.setRule((Rule) null);
    currentRow = null;
    AttributeSet.clear(getAttributeSet());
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
    // Marks the table as built here; with enabled still true, stripWhitespace returns at once for
    // this table.
    autoWidth = true;
    int rowIndex = index;
    Vector spans = new Vector();
    // The header row group carries the requested size: getEndIndex is used as the row count and
    // getStartIndex as the column count.
    int rowCount = headerRowGroup.getEndIndex();
    int colCount = headerRowGroup.getStartIndex();
    Span span = renderer.findParagraphAt(index);
    Span oldParagraphSpan = null;
    int tableIndex = 0;
    int cIndex = index;
    boolean onlyTable = false;
    boolean tSpacer = false;
    boolean found = false;
    boolean inserted = false;
    // When the index is not at a paragraph start, a newline is inserted and the paragraph split so
    // the table does not share a paragraph with the text before it. This is skipped only when the
    // index is the paragraph's last character and another paragraph follows.
    if (span.getStart() != index) {
      if ((span.getEnd() - 1 != index) || (model.getNextCell(span) == null)) {
        // moveMarkers returns a shift of the insertion point; a non-zero shift makes
        // splitParagraph add a spacer.
        tableIndex += ((DocumentEditor) model).moveMarkers(index);
        cIndex = index + tableIndex;
        ((DocumentEditor) model).characters.insert(cIndex, new CharacterNode('\n', span.getParent()));
        renderer.extendParagraphAt(cIndex, 1);
        if (tableIndex != 0) {
          tSpacer = true;
        }
        inserted = renderer.shouldSplit(
          model, 
          span, 
          cIndex + tableIndex + 1
        );
        oldParagraphSpan = renderer.splitParagraph(
          cIndex + tableIndex + 1,
          span, 
          model, 
          true, 
          tSpacer
        );
        // If the split-off paragraph lies inside a table cell, that cell has to list it as well.
        Cell cell = (Cell) model.resolveRangeOwner(oldParagraphSpan.getParent(), null, null, null);
        if (cell != null) {
          cell.insertChild(oldParagraphSpan);
        }
        ((DocumentEditor) model).updateBoundary(cIndex);
      }
      spans.addElement(span);
      // The table's own paragraphs start after the inserted newline and any marker shift.
      rowIndex = rowIndex + tableIndex + 1;
    }
    // A non-null language value of the header row group is used as valign for every new cell.
    String alignString = headerRowGroup.getLanguage();
    //New Table Element
    StyledElement tableElement = new StyledElement(
       "table"
    );
    // Binds owner to the new element and copies the configured border, spacing, padding, colors
    // and width onto it.
    applyTableAttributes(tableElement);
    DocumentEditor docView = ((DocumentEditor)model);
    // placeNode inserts the table element into the tree at the index. A true result shortens the
    // reported item span by one.
    found = placeNode(span, oldParagraphSpan, tableElement, (DocumentEditor) model, index, onlyTable, inserted);
    Hashtable ids = docView.context.getIds();
    Hashtable names = docView.context.getNames();
    tableElement.applyStyles(ids, names, docView.editor);
    TableGrid nextTable = null;
    Span spanAfterTable = model.getNextCell(span);
  
    // Without a split, the paragraph after the index may start an existing table whose first cell
    // may need to re-own the paragraph following the new table.
    if (oldParagraphSpan == null) {
      nextTable = model.lookupRange(rowIndex);
    }
    
    // Each new cell is a td holding one paragraph made of a single newline, so cell (r, c) starts
    // at rowIndex + r * colCount + c; a 2 by 3 table at offset 10 puts its last cell at 15.
    for (int r = 0; r < rowCount; r++) {
      StyledElement rowElement = new StyledElement(
        "tr"
      );
      Row row = new Row(rowElement);
      tableElement.appendChild((TreeNode2) rowElement);
      rowElement.applyStyles(ids, names, docView.editor);
      for (int c = 0; c < colCount; c++) {
        StyledElement cellElement = new StyledElement("td");
        int tIndex = rowIndex + (r) * colCount + c;
        // The cell's width and height come from the header row group's prefix and namespace
        // values.
        Cell cell = new Cell(headerRowGroup.getPrefix(), headerRowGroup.getNamespace(), 0, cellElement);
        if (alignString != null) {
          cell.setAttribute("valign", alignString);
        }
        rowElement.appendChild((TreeNode2) cellElement);
        cellElement.applyStyles(ids, names, docView.editor);
        span = cell.insertParagraph(tIndex);
        spans.addElement(span);
        row.addCell(cell);
      }
      // Rows are appended in order, so the rows vector matches the tr order.
      appendRow(row);
    }
    // A following table that is not nested in this one gets its first cell's reference to the old
    // next paragraph replaced by the paragraph now after the new table.
    if (nextTable != null) {
      if (!owner.contains((TreeNode2) nextTable.getTableNode())) {
        Cell cell = nextTable.getFirstRow().cellAt(0);
        cell.removeChild(spanAfterTable);
        cell.insertChild(model.getCellAt(span.getEnd()));
      }
    }
    Span endSpan = model.getNextCell(span);
    if (endSpan != null) {
      spans.addElement(endSpan);
    }
    Span[] a = new Span[spans.size()];
    spans.copyInto(a);
    // The change length is the new cell paragraphs plus the characters inserted before the table,
    // counting the marker shift twice. A 2 by 3 table inserted at a paragraph start gives 6.
    int itemSpan = rowCount * colCount + rowIndex - cIndex + 2 * tableIndex;
    if(found)
        itemSpan--;
    ItemGroup items = new ItemGroup(index, itemSpan, a, ItemGroup.PRIMARY);
    // The group is tagged with this table so the receiver can tell which table changed.
    items.setTag(this);
    return items;
  }

  /*
   * Spreads 100% evenly over the cells of every row. This only happens when
   * the settings allow it, no prefix is set and the table has a percentage
   * width; the remaining percent points go to the last cells of a row.
   */
  public void distributeColumnPercents() {

    // Skipped when the settings disable it or when the group has a prefix, which createRows uses
    // as the cell width.
    if (!(model.getSettings().isDistributeColumns()) || headerRowGroup.getPrefix() != null) {
      return;
    }
    // Only tables whose explicit width is a percentage are changed.
    String attribute = getExplicitWidth();
    if (attribute == null || attribute.indexOf("%") == -1) {
      return;
    }
    Object sizes[] = null;
    int rowCount = getRowCount();
    int columnCount = getColumnCount();
    // Example with 3 columns: perc is 33 and the remainder 1, so the last cell of a row gets 34%
    // and the others 33%, adding to 100.
    int perc = 100 / columnCount;
    for (int r = 0; r < rowCount; r++) {
      Row row = getRow(r);
      Cell[] cells = row.getCells();
      // extra is reset for each row, so every row hands its remainder to its own last cells.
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
    
    // Lays the table out in the width recorded by its last layout and takes the resulting pixel
    // column widths; the sizer is released right after.
    TableSizer sizer = new TableSizer(this, null);
    int[] os = sizer.layout(getRowIndex());
    sizer.release();
    int[] sizes = null;
    
    // The pixel sizes become plain number strings and are then turned into percentages adding to
    // 100.
    fillWidthValues(os, percentages);
    String[] availablePercentages = normalizeWidths(percentages);
    // normalizeWidths gives null when any width is already a percentage; nothing is changed then.
    if (availablePercentages == null)
      return null;
    int rowCount = getRowCount();
    Row row = null;
    for (int r = 0; r < rowCount; r++) {
      row = getRow(r);
      for (int c = 0; c < columnCount; c++) {
        // Rows shorter than the column count are skipped for the columns they lack.
        if (row.size() <= c) {
          continue;
        }
        Cell cell = row.cellAt(c);
        int cellWidth = parseLength(availablePercentages[c]);
        // A spanning cell gets the sum of the percentages of the columns it covers, stopping at
        // the last column: with columns 20, 30 and 50, a cell at column 1 with colspan 2 gets 80%.
        if (cell.getColSpan() > 1) {
          for (int k = 1; k < cell.getColSpan(); k++) {
            if(availablePercentages.length <= k + c)
              break;
            cellWidth += parseLength(availablePercentages[c + k]);
          }
        }
        cell.setAttribute("width", formatWidth(false, cellWidth));
      }
    }
    return new ItemGroup(getTopOffset(), getTableHeight(), getRowBounds(), ItemGroup.GROUP);
  }

  /**
   * Fills each slot with the column's largest percent width, or its largest pixel width when no
   * cell has a percent width; a column with neither gets "0".
   */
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
  
  /**
   * Turns each value into a plain pixel string, one per slot of widths; values must have at least
   * as many entries as widths.
   */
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
    // Example: "100" and "300" give a total of 400 and shares of 25% and 75%. Three equal widths
    // give 33 each, a total of 99, and distributeDelta adds the missing point to the last entry.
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
  void distributeDelta(int[] newInts, int excess) {
    // A positive excess is taken away and a negative one added, one point per step starting at the
    // last entry and moving forward through the array; [33, 33, 33] with excess -1 becomes [33,
    // 33, 34].
    int dir = excess > 0 ? -1 : +1;
    int delta = Math.abs(excess);
    int index = newInts.length - 1;
    while(delta > 0){
      newInts[index] = newInts[index] + dir;
      if(index == 0){
        index = newInts.length -1;
      }
      delta--;
      index--;
    }
  }

  private String cachedHTML = null;

  private int[] columnWidths = null;
  private int rowCount = 0;

  /**
   * Point that sorts by column (x) first and then by row (y); compareTo treats any object that is
   * not a CellPosition as equal.
   */
  private class CellPosition extends Point implements Comparable {
    CellPosition(int x, int y) {
      super(x, y);
    }

    public int compareTo(Object other) {
      if (!(other instanceof CellPosition)) {
        return 0;
      }
      if (x < ((CellPosition) other).x) {
        return -1;
      }
      if (x > ((CellPosition) other).x) {
        return 1;
      }
      if (y < ((CellPosition) other).y) {
        return -1;
      }
      if (y > ((CellPosition) other).y) {
        return 1;
      }
      return 0;
    }

  }

  /**
   * Inserts node into the element tree for character offset c, where span1 is the paragraph at the
   * insertion point and span2 the paragraph split off after it (null when nothing was split).
   * isCell carries the shouldSplit result from createRows. Returns forceEndBlock, which the list
   * item and inline branches may set to true.
   */
  private boolean placeNode(Span span1, Span span2, TreeNode2 node, DocumentEditor documentEditor, int c,
      boolean forceEndBlock, boolean isCell)
  {
    HtmlElement element = (HtmlElement) span1.getParent();
    TreeNode2 before = null;
    TreeNode2 parent = null;
    HtmlElement li = null;
    if(element.getTagName().equals("li"))
    {
      // For a paragraph in a list item, the nearest li ancestor receives the node.
      li = element.findAncestor("li");
    }

    // After a split the node goes in front of the split-off paragraph's element. When that element
    // is a list item, a clone of it with styles applied wraps the node so the table sits in a list
    // item of its own.
    if(span2 != null)
    {
      // a following span exists: insert in front of it
      if(!isCell)
      {
        HtmlElement nextElement = (HtmlElement) span2.getParent();
        if(nextElement.getTagName().equalsIgnoreCase("li"))
        {
          HtmlElement newLi = (HtmlElement) nextElement.clone();
          newLi.applyStyles(documentEditor.getDocumentTree().getIds(),
              documentEditor.getDocumentTree().getNames(), documentEditor.getSettings());
          newLi.appendChild(node);
          nextElement.getParent().insertBefore(newLi, nextElement);
          newLi.applyStyles(documentEditor.getDocumentTree().getIds(),
              documentEditor.getDocumentTree().getNames(), documentEditor.getSettings());
        }
        else
        {
          nextElement.getParent().insertBefore(node, nextElement);
        }
      }
      else
      {
        // When the split asked for it, the node goes after the element of the paragraph following
        // span2.
        TreeNode2 tn = documentEditor.getNextCell(span2).getParent();
        tn.getParent().insertBefore(node, tn.nextSibling());
      }
      return forceEndBlock;
    }

    // Inside a list item: a nested paragraph split in the middle forces an end block; the node
    // goes after the paragraph's element when c lies inside the paragraph and before it when c is
    // at its start.
    if(li != null)
    {
      // inside a list item the node goes into the list item
      if(span2 == null && span1.getDepth() > 1 && span1.getStart() != c)
        forceEndBlock = true;

      // For spans of kinds 6 and 8 the node goes before the child found at c, or at the end of the
      // list item when no further paragraph exists.
      if(span1.getKind() != 6 && span1.getKind() != 8)
      {
        if(span1.getStart() != c)
          li.insertBefore(node, element.nextSibling());
        else
          li.insertBefore(node, element);
      }
      else
      {
        int nextSpan = renderer.indexOf(span1) + 1;
        if(renderer.paragraphAt(nextSpan++) != null)
        {
          li.insertBefore(node, findSiblingNode(span1, c));
        }
        else
        {
          li.appendChild(node);
        }
      }
      return forceEndBlock;
    }

    // For a block element, boundary checks on both ends of span1 pick the spot: at a start
    // boundary before the paragraph's element, at an end boundary after it (or after the next
    // paragraph's element when c is not the last character), otherwise after the top-level child
    // holding the previous paragraph.
    if(element.isBlockElement())
    {
      boolean startIsBoundary = DocumentUtils.isBoundaryParagraph(documentEditor, span1, 1);
      boolean endIsBoundary = DocumentUtils.isBoundaryParagraph(documentEditor, span1, 2);

      if(c == span1.getStart() && startIsBoundary)
      {
        before = span1.getParent();
        parent = before.getParent();
      }
      else if(endIsBoundary && startIsBoundary || endIsBoundary)
      {
        if(c != span1.getEnd() - 1)
        {
          before = documentEditor.getNextCell(span1).getParent().nextSibling();
          parent = element;
        }
        else
        {
          before = element.nextSibling();
          parent = element.getParent();
        }
      }
      else if(startIsBoundary)
      {
        Span prevSpan = documentEditor.getPreviousCell(span1);
        if(prevSpan != null)
        {
          TreeNode2 prevCell = prevSpan.getParent();
          while(prevCell != null && prevCell.getParent() != element)
          {
            prevCell = prevCell.getParent();
          }
          before = prevCell;
        }
        parent = element;
      }
      else
      {
        Span prevSpan = documentEditor.getPreviousCell(span1);
        if(prevSpan != null)
        {
          TreeNode2 prevCell = prevSpan.getParent();
          while(prevCell != null && prevCell.getParent() != element)
          {
            prevCell = prevCell.getParent();
          }
          before = prevCell;
          parent = element;
        }
      }
    }
    else if(span1.getKind() != 6 && span1.getKind() != 8)
    {
      // For an inline parent, the node normally goes before the paragraph's element. When c is the
      // paragraph's last character in a nested paragraph with a previous one, it follows that
      // previous paragraph instead and an end block is forced.
      if(c == span1.getEnd() - 1
          && documentEditor.getPreviousCell(span1) != null
          && span1.getDepth() != 1)
      {
        forceEndBlock = true;
        Span prevSpan = documentEditor.getPreviousCell(span1);
        if(prevSpan != null)
        {
          TreeNode2 prevCell = prevSpan.getParent();
          if(element.isDescendant(prevCell))
          {
            while(element.getParent() != prevCell)
            {
              element = (HtmlElement) element.getParent();
            }
            before = element.nextSibling();
          }
          else
          {
            while(prevCell != null && prevCell.getParent() != element.getParent())
            {
              prevCell = prevCell.getParent();
            }
            before = prevCell;
          }
        }
      }
      else
      {
        before = span1.getParent();
      }
      parent = span1.getParent().getParent();
    }
    else if(element.isVoid())
    {
      // A void element gets the node placed in front of it, in its parent.
      before = element;
      parent = element.getParent();
    }
    else
    {
      // Otherwise the node goes into the element before the child that holds the characters from c
      // on.
      parent = element;
      before = findSiblingNode(span1, c);
    }

    // A before node is only used when it really lies under parent; otherwise the node is appended
    // to parent.
    if(before != null && before.isDescendant(parent))
    {
      parent.insertBefore(node, before);
    }
    else
    {
      parent.insertBefore(node, (TreeNode2) null);
    }

    Hashtable attr = documentEditor.context.getIds();
    Hashtable styles = documentEditor.context.getNames();

    // apply the editor's style sheet to the inserted node
    ((HtmlElement) node).applyStyles(attr, styles, documentEditor.editor);

    return forceEndBlock;
  }

  private TreeNode2 findSiblingNode(Span span1, int c)
  {
    // finds the child of the span's node that holds the characters from offset c on
    TreeNode2 docFirst = span1.getParent();
    // A span without a node, or whose node is a root, is rejected with a bare RuntimeException, as
    // is an offset outside the span.
    if(docFirst == null || docFirst.getParent() == null)
    {
      throw new RuntimeException();
    }

    int start = span1.getStart();
    int end = span1.getEnd();
    if(c < start || c > end)
    {
      throw new RuntimeException();
    }

    TreeNode2 replacement = null;
    // The first character not directly owned by the span's node decides: its parent is climbed up
    // to the direct child of that node. Null results when every character from c on hangs directly
    // on the node.
    for(int startIndex = c; startIndex < end; startIndex++)
    {
      CharacterNode character = model.getChar(startIndex);
      if(character.getParent().equals(docFirst))
      {
        continue;
      }

      replacement = character.getParent();
      if(replacement.isDescendant(docFirst))
      {
        while(!replacement.getParent().equals(docFirst))
        {
          replacement = replacement.getParent();
        }
      }
      break;
    }
    if(replacement != null && replacement.isDescendant(docFirst))
    {
      return replacement;
    }
    return null;
  }

  /**
   * Counts, for each column index, the slots whose cell starts in that same row: real cells, plus
   * placeholders whose spanning cell is in this row (the extra columns of a colspan). Placeholders
   * of a rowspan reaching down from above are not counted.
   */
  int[] getColumnUsage()
  {
    int rows = getRowCount();
    int[] uses = new int[getColumnCount()];
    for(int i = 0; i < rows; i++)
    {
      Row r = getRow(i);
      int nc = r.size();
      for(int j = 0; j < nc; j++)
      {
        Cell c = r.cellAt(j);

        // only count cell once
        if(c.getRowCount() == TableGrid.SPAN_NONE ||
            (c.getPosition() != null && c.getPosition().y == i))
        {
          uses[j]++;
        }
      }
    }
    return uses;
  }

  /**
   * True when the row has a real cell in some column with the highest usage count and no
   * placeholder in any such column; a placeholder there returns false at once.
   */
  public boolean isRowDominant(int index)
  {
    int uses[] = getColumnUsage();
    int max=0;
    for(int i=0; i < uses.length; i++)
    {
      if(uses[i] > max)
        max = uses[i];
    }

    Row r = getRow(index);
    int nc = r.size();
    boolean result = false;
    for(int j = 0; j < nc; j++)
    {
      Cell c = r.cellAt(j);

      if(c.getRowCount() == 0 && uses[j] == max)
        result = true;
      else if(c.getRowCount() == 1 && uses[j] == max)
        return false;
    }
    return result;
  }

  /**
   * Applies the attribute to the real cells of every row through setRowAttribute.
   */
  public void setAttributeOnAllRows (String name, String value)
  {
    int rows = getRowCount();

    for(int i = 0; i < rows; i++)
    {
      setRowAttribute(i, name, value);
    }
  }

  /**
   * TRUE only when every row's first cell has the same value as row 0's first cell and every row
   * is uniform on its own; two nulls compare as equal. Row 0 is read first, so the table must have
   * a row.
   */
  public Boolean allRowsHaveAttribute(String name)
  {
    int rows = getRowCount();
    String current;
    current = getRow(0).firstCell().getAttribute(name);
    for(int i = 0; i < rows; i++)
    {
      if (current == null ? getRow(i).firstCell().getAttribute(name) != null : !current.equals(getRow(i).firstCell().getAttribute(name)))
        return Boolean.FALSE;
      current = getRow(i).firstCell().getAttribute(name);
      if(!getRow(i).isUniformAttribute(name))
        return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }

  /**
   * Compares getColumnSpan of the selected real cells: the first one sets the reference and any
   * different value gives FALSE. Placeholders are skipped, and a null list gives TRUE.
   */
  public Boolean allCellsAligned (ArrayList positions)
  {
    if (positions == null)
      return Boolean.TRUE;

    int current=0;
    int i=0;
    for(int j=0; j < positions.size(); j++)
    {
      Point position = (Point)positions.get(j);
      Cell cell = getRow(position.y).cellAt(position.x);

      //skip over cells that are subsumed by other cells
      if(cell.getRowCount() == 1)
        continue;

      int row = cell.getColumnSpan();
      if(i!=0 && current!=row)
      {
        return Boolean.FALSE;
      }
      i++;
      current = row;
    }
    return Boolean.TRUE;
  }

  /**
   * Same scheme with the attribute value. The four-part test is true exactly when current and row
   * differ under null-aware equality, so two nulls count as equal.
   */
  public Boolean cellsShareAttribute (ArrayList positions, String name)
  {
    if (positions == null)
      return Boolean.TRUE;

    String current = null;
    int i=0;
    for(int j=0; j < positions.size(); j++)
    {
      Point position = (Point)positions.get(j);
      Cell cell = getRow(position.y).cellAt(position.x);

      //skip over cells that are subsumed by other cells
      if(cell.getRowCount() == 1)
        continue;

      String row = cell.getAttribute(name);
      if(i!=0 &&
          ((current!=null && !current.equals(row)) ||
           (row!=null && !row.equals(current)) ||
           (current!=null && row==null) ||
           (current==null && row != null)))
      {
        return Boolean.FALSE;
      }
      i++;
      current = row;
    }
    return Boolean.TRUE;
  }

  public Boolean rowHasAttribute(int row, String name)
  {
    return getRow(row).isUniformAttribute(name);
  }

  /**
   * Column variant that reads the cells vector directly; rows shorter than the column are skipped,
   * as are placeholders.
   */
  public Boolean columnHasAttribute(int column, String name)
  {
    Enumeration rows = this.rows.elements();
    String current = null;
    int i=0;
    while(rows.hasMoreElements())
    {
      Row r = (Row) rows.nextElement();
      if(r.size() > column)
      {
        Cell cell = (Cell) r.cells.elementAt(column);

        //skip over cells that are subsumed by other cells
        if(cell.getRowCount() == 1)
          continue;

        String row = cell.getAttribute(name);
        if(i!=0 &&
          ((current!=null && !current.equals(row)) ||
           (row!=null && !row.equals(current)) ||
           (current!=null && row==null) ||
           (current==null && row != null)))
        {
          return Boolean.FALSE;
        }
        i++;
        current = row;
      }
    }
    return Boolean.TRUE;
  }

  /**
   * Returns the rows that lie within the given character range.
   * @param start the start offset in characters
   * @param length the number of characters captured
   */
  public Row[] getRowsInRange(int start, int length)
  {
    // Takes each row containing the moving start and then jumps start to that row's end, so rows
    // are taken in order until start reaches start + length. With rows [0,10), [10,25) and
    // [25,40), start 5 and length 20 give the first two rows.
    Vector result= new Vector();
    int max = start+length;
    for (int i=0; i < rows.size() && start < max; i++)
    {
      Row row = (Row)rows.elementAt(i);
      if(row.getStartColumn() <= start &&
          start < row.getEndColumn())
      {
        result.addElement(row);
        start = row.getEndColumn();
      }
    }
    Row[] rowresult = new Row[result.size()];
    result.copyInto(rowresult);
    return rowresult;
  }

  public int indexOfRow(Row r)
  {
    return rows.indexOf(r);
  }

  /**
   * The font face of the table element.
   */
  public String getRendererName()
  {
    return owner.getFont().getFace();
  }

  public Image getBackgroundImage(EditorSettings es)
  {

    return owner.getBackgroundImage(es);

  }

  public Color getBackgroundColor()
  {
    Color color = null;
    try
    {
      // A style background-color wins over the bgcolor attribute; a missing or unparsable value
      // gives null.
      String bgcolor = getTableNode().getStyleProperty("background-color");
      if (bgcolor == null) bgcolor = getTableNode().getAttributes().getProperty("bgcolor");
      color = ColorParser.parseColor(bgcolor);
    }
    catch (Exception npe)
    {
      return null;
    }
    return color;
  }

  public Color getBorderColor()
  {
    // The table element's border-color style, inline or from its rule; none or a parse failure
    // gives null.
    String borderColor = owner.getStyleProperty("border-color");
    try
    {
      return borderColor != null ? ColorParser.parseColor(borderColor) : null;
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  public Color getBorderLightColor()
  {
    // The left (and top) edge: its border-left-color style, else getBorderColor.
    String borderColor = owner.getStyleProperty("border-left-color");
    try
    {
      return borderColor != null ? ColorParser.parseColor(borderColor) : getBorderColor();
    }
    catch (Exception ex)
    {
      return getBorderColor();
    }
  }

  public Color getBorderDarkColor()
  {
    // The right (and bottom) edge: its border-right-color style, else getBorderColor.
    String borderColor = owner.getStyleProperty("border-right-color");
    try
    {
      return borderColor != null ? ColorParser.parseColor(borderColor) : getBorderColor();
    }
    catch (Exception ex)
    {
      return getBorderColor();
    }
  }

  public Color getHighlightColor()
  {
    return owner.getFont().getColor();
  }

  public int getCellSpacing()
  {
    try
    {
      // A missing or non-numeric cellspacing attribute gives 1.
      return Integer.parseInt(getTableAttribute("cellspacing"));
    }
    catch (Exception ex)
    {
      return 1;
    }
  }

  public int getCellPadding()
  {
    try
    {
      return Integer.parseInt(getTableAttribute("cellpadding"));
    }
    catch (Exception ex)
    {
      return 1;
    }
  }

  public int getBorderWidth()
  {
    // getBorderWidth gives -1 for a table with no border source.
    int result = owner.getBorderWidth(null);
    if (result == -1) return 0;
    else return result;
  }

  /**
   * Collects the nodes for the table element's parent, lets resolveTableRange process the list and
   * returns its first entry as a Cell. Any failure, such as a parent that is not a cell, is
   * printed and rethrown as IllegalArgumentException; the list is cleared on both paths.
   */
  public Cell getNestedCell()
  {
    ArrayList children = null;
    try
    {
      children = model.collectNodes(owner.getParent(), null, null);
      if(null == children) return null;
      model.resolveTableRange(children, null);
      Cell result = (Cell)children.get(0);
      children.clear();
      return result;
    }
    catch(Exception ex)
    {
      if(null != children) children.clear();
      ex.printStackTrace();
      throw new IllegalArgumentException("Inner table must be a child Of TD");
    }
  }

  /**
   * Like getNestedCell, but the first two collected entries are dropped and the table
   * resolveTableRange returns is the result.
   */
  public TableGrid getNestedTable()
  {
    ArrayList children = null;
    try
    {
      children = model.collectNodes(owner.getParent(), null, null);
      if(null == children) return null;
      children.remove(0);
      children.remove(0);
      TableGrid result = model.resolveTableRange(children, null);
      children.clear();
      return result;
    }
    catch(Exception ex)
    {
      if(null != children) children.clear();
      ex.printStackTrace();
      throw new IllegalArgumentException("Inner table must be a child Of TD");
    }
  }

  public int getSpacingValue()
  {
    // Horizontal border spacing of the table element, the same value getPageWidth returns.
    return owner.getHorizontalBorderSpacing();
  }


  /**
   * Returns width for specified column.
   */
  public String getColumnWidth(int column, int availableDocWidth) {
    // Walks every row's cell at the column and keeps one candidate width string; later rows can
    // replace it, so the result depends on row order. availableDocWidth turns percentages into
    // pixels for the comparisons.
    Enumeration rowEnum = rows.elements();
    Cell cell = null;
    String width = null;
    int widthInt = 0;
    while(rowEnum.hasMoreElements()) {
      Row tableRow = (Row) rowEnum.nextElement();

      if(tableRow.size() > column) {
        Cell tableCell = tableRow.cellAt(column);
        cell = tableCell;
        // A real cell with a percent width: a single-column cell replaces the candidate when
        // larger; a spanning cell sets the candidate to its pixel width divided by its colspan, so
        // 50% of 800 over 2 columns gives "200".
        if(tableCell.getRowCount() == 0
                && tableCell.getWidth() != null
                && tableCell.getWidth().lastIndexOf("%")
                == tableCell.getWidth().length() - 1) {
          // % widths
          if(tableCell.getColSpan() == 1) {
            String temp = tableCell.getWidth();
            int tempInt = StyleImageUtil.parseLength(temp,
                    availableDocWidth);
            if(width == null
                    || tempInt > widthInt) {
              width = temp;
              widthInt = tempInt;
            }
          } else {
            width = Integer.toString(StyleImageUtil.parseLength(tableCell.getWidth(),
                    availableDocWidth)
                    / tableCell.getColSpan());
          }
        } else if(tableCell.getRowCount() == 0) {
          // A real cell without a percent width offers an even share of 100 divided by the row's
          // real cells, e.g. "25%" for four cells. The candidate is replaced when the share is
          // smaller, and the cell's own width is taken instead when it is wider than that share.
          if(tableCell.getColSpan() == 1) {
            String temp = Integer.toString(100
                    / tableRow.countCells())
                    + "%";
            int tempInt = StyleImageUtil.parseLength(temp,
                    availableDocWidth);
            if(width == null
                    || tempInt < widthInt) {
              if(tableCell.getWidth() != null
                      && StyleImageUtil.parseLength(tableCell.getWidth(),
                      availableDocWidth)
                      > tempInt) {
                temp = tableCell.getWidth();
                tempInt = StyleImageUtil.parseLength(temp,
                        availableDocWidth);
              }
              width = temp;
              widthInt = tempInt;
            }
          } else {
            width = Integer.toString(StyleImageUtil.parseLength(Integer.toString(100
                    / tableRow.countCells())
                    + "%", availableDocWidth)
                    / tableCell.getColSpan());
          }
        }
      }
    }

    // With no candidate, the last cell seen gives its pixel width divided by its colspan; this
    // needs at least one row reaching the column.
    return width != null
            ? width
            : Integer.toString(StyleImageUtil.parseLength(cell.getWidth(), availableDocWidth)
            / cell.getColSpan());
  }

  public String getWidth()
  {
    // Style width first, then the width attribute, then "100%".
    String result = owner.getStyleProperty("width");
    result = result != null ? result : getTableAttribute("width");

    return result != null ? result : FULL_WIDTH;
  }

  /**
   * Returns the explicitely set width in the style or
   * in the 'width' attribute or null, if the width is
   * not explicitely set
   */
  public String getExplicitWidth()
  {
    String result = owner.getStyleProperty("width");
    return result != null ? result : getTableAttribute("width");
  }

  /**
   * Returns the height of this table in pixels, or -1 if no height is set.
   * A height in % is converted against the given size; if that size is -1,
   * -1 is returned.
   * @param availableWidth
   * @return
   */
  public int getHeightPixels(int availableWidth)
  {
    // Reads only the table's style height. A pixel value must be a plain integer: a value with a
    // unit such as "300px" does not parse and gives -1.
    String value = getTableNode().getStyleProperty("height");
    if(value==null)
      return -1;

    int result = -1;

    if(value.indexOf("%") != -1)
    {
      if(availableWidth != -1)
      {
        // Percentages resolve against the given size: 50% of 600 gives 300.
        result = StyleImageUtil.parseLength(value, availableWidth);
      }
    }
    else
    {
      try
      {
        result = Integer.parseInt(value);
      }
      catch(NumberFormatException nfe)
      {
      }
    }
    return result;

  }

  public boolean hasWidth()
  {
    if(getExplicitWidth()!=null)
      return true;
    return false;
  }

  public boolean canMergeCells(ArrayList positions)
  {
    // the selected cells can only be merged if every row covers the same
    // number of columns and every column the same number of rows

    int currentRow = ((Point)positions.get(0)).y;
    // positions must list the cells row by row, since a change of y starts a new row.
    // currentRowCount sums the colspans in the row; rowColumns holds, for each column covered by a
    // rowspan, the last row that span reaches.
    int currentRowCount = 0;
    int lastRowCount = -1;
    ArrayList rowColumns = new ArrayList();
    int maxRowSpan = Integer.MAX_VALUE;

    for(int i = 0; i < positions.size(); i++)
    {
      Point position = (Point)positions.get(i);

      // Cells of the current row add their colspans and record their smallest rowspan. Moving to a
      // new row first checks that it lies no further below than that smallest rowspan reaches,
      // since otherwise rows would be skipped.
      if(currentRow == position.y)
      {
        Cell test = getRow(position.y).cellAt(position.x);
        currentRowCount+=test.getColSpan();
        if(test.getRowSpan() < maxRowSpan)
          maxRowSpan = test.getRowSpan();
        if(test.getRowSpan() > 1)
          for(int j=0; j < test.getColSpan(); j++)
            rowColumns.add(new Integer(test.getRowSpan()-1+position.y));
      }
      else  //now we have to start a new row
      {
        //verify that in the new row, the rowspan is not too big

        if(currentRow - position.y < -maxRowSpan)
        {
          return false;
        }

        //verify that the current Column Count is the same as the last column count
        if(lastRowCount != -1 && lastRowCount != currentRowCount)
        {
          return false;
        }

        // Rowspans that end above the new row no longer cover it; the rest count toward its
        // columns. A 2-row cell in a 2 by 2 selection gives the second row a start of its colspan.
        for(int j=0; j < rowColumns.size(); j++)
        {
          if(position.y > ((Integer)rowColumns.get(j)).intValue())
          {
            rowColumns.remove(j);
            j--;
          }
        }
        lastRowCount = currentRowCount;
        currentRow = position.y;
        maxRowSpan = Integer.MAX_VALUE;
        currentRowCount = rowColumns.size();
        // The position is looked at again as the first of the new row.
        i--;
      }
    }

    // The last row is checked against the one before.
    if(lastRowCount != -1 && currentRowCount != lastRowCount)
    {
      return false;
    }

    //sort through the cell positions
    positions = sortCellPositions((ArrayList)positions.clone());

    // The same check then runs by columns: positions are sorted by column then row, and each
    // column must cover the same number of rows.
    int currentColumn = ((Point)positions.get(0)).x;
    int currentColumnCount = 0;
    int lastColumnCount = -1;

    int maxColumnSpan = Integer.MAX_VALUE;
    ArrayList columnRows = new ArrayList();


    for(int i = 0; i < positions.size(); i++)
    {
      Point position = (Point)positions.get(i);

      if(currentColumn == position.x)
      {
        Cell test = getRow(position.y).cellAt(position.x);
        currentColumnCount+=test.getRowSpan();
        if(test.getColSpan() < maxColumnSpan)
          maxColumnSpan = test.getColSpan();
        if(test.getColSpan() > 1)
          for(int j=0; j < test.getRowSpan(); j++)
            columnRows.add(new Integer(test.getColSpan()-1+position.x));
      }
      else  //now we have to start a new Column
      {
        //verify that in the new Column, the columnSpan is not too big

        if(currentColumn - position.x < -maxColumnSpan)
          return false;

        //verify that the current Row Count is the same as the last row count
        if(lastColumnCount != -1 && lastColumnCount != currentColumnCount)
        {
          return false;
        }

        for(int j=0; j < columnRows.size(); j++)
        {
          if(position.x > ((Integer)columnRows.get(j)).intValue())
          {
            columnRows.remove(j);
            j--;
          }
        }

        lastColumnCount = currentColumnCount;

        currentColumn = position.x;
        maxColumnSpan = Integer.MAX_VALUE;
        currentColumnCount = columnRows.size();
        i--;
      }
    }

    if(lastColumnCount != -1 && currentColumnCount != lastColumnCount)
    {
      return false;
    }

    return true;
  }

  /**
   * Finds the column of the cell at offset index, then requires every row reaching that column to
   * hold a real cell there, all with the same colspan.
   */
  public boolean isColumnUniform(int index)
  {
    Row row = findRowAt(index);
    int columnIndex = row.indexOfCell(row.findCellContaining(index));
    int count = getRowCount();
    int isValid = -1;
    for(int i = 0; i < count; i++)
    {
      Row row2 = getRow(i);
      if(row2.size() > columnIndex)
        {
          Cell c = row2.cellAt(columnIndex);
          if(c.getRowCount()==1)
            return false;
          if(isValid == -1)
            isValid = c.getColSpan();
          else if(isValid != c.getColSpan())
            return false;
        }
    }
    return true;
  }


  /**
   * Returns new CellPosition copies sorted by column then row; the given list is not changed.
   */
  private ArrayList sortCellPositions(ArrayList positions)
  {
    ArrayList result = new ArrayList();
    CellPosition test[] = new CellPosition[positions.size()];

    for(int i=0; i < positions.size(); i++)
    {
      Point position = (Point)positions.get(i);
      test[i] = new CellPosition(position.x, position.y);
    }

    Arrays.sort(test);

    for(int i=0; i < test.length; i++)
    {
      result.add(test[i]);
    }

    return result;
  }


  /**
     * sets the width either in style attribute or the "width" attribute
     */
  public void setWidth(String desiredWidth)
  {
    // With a style attribute and no width attribute, the width goes into the style: the merged
    // declarations are set, any width attribute removed and the styles reapplied so the new rule
    // takes effect. Otherwise the width attribute is set, which drops a px suffix.
    if(getTableAttribute("style")!= null && getTableAttribute("width") ==null)
    {
      setTableAttribute("style",new StyleMerger().merge(getTableAttribute("style"), "width :"+desiredWidth));
      owner.getAttributes().remove("width");
      // reparse the style table
      owner.applyStyles(model.getDocumentTree().getIds(),
          model.getDocumentTree().getNames(), model.getSettings());
    }
    else
    {
      setTableAttribute("width",desiredWidth);
    }
  }

  public void setCellAttribute(int index, String name)
  {
    // Sets a height on every slot of the row at index; the name argument is passed as the height
    // value.
    getRow(index).setHeight(name);
  }

  public String getRowValue(int index)
  {
    // Requires the context to be a DocumentEditor; the row's height is read against the editor's
    // line height.
    return ((Row)rows.elementAt(index)).maxHeight(((DocumentEditor)model).editor.getLineLimit());
  }

    public static final int ALIGN_TOP = 4;

    public static final int SPAN_ROWS = 1;

    private SortedMap sortedIndex;
    
    /**
     * Cleared by resolveInnerTable for nested tables and set again by stripWhitespace;
     * stripWhitespace returns early while both enabled and autoWidth are set.
     */
    private boolean enabled = true;

    /** Moves the rows with the given indices into the given table section
     * ("thead", "tfoot", "tbody" or "table"). The range is widened over row spans
     * and neighbouring rows of the same section; a new section element is created
     * when needed and source sections left empty are removed.
     * Returns whether rows were moved.
     */
    public boolean moveRowsToSection(List srcRows, Object targetSectionName)
    {
        HtmlElement dstContainer = null;
        int minRow;
        // minRow starts at the row count and maxRow at -1, so the selection loop below can only
        // move them toward the selected rows; maxRow is exclusive.
        int rowTotal = minRow = getRowCount();
        int maxRow = -1;
        Object sectionName;
        if (null == targetSectionName)
            sectionName = null;
        else if ("thead".equals(targetSectionName))
        {
            // A thead range always starts at row 0 and a tfoot range always ends at the last row,
            // since those sections sit at the table's edges.
            minRow = 0;
            sectionName = "thead";
            dstContainer = getTableNode().getChildByName("thead");
        }
        else if ("tfoot".equals(targetSectionName))
        {
            maxRow = rowTotal;
            sectionName = "tfoot";
            dstContainer = getTableNode().getChildByName("tfoot");
        }
        else if ("table".equals(targetSectionName))
        {
            sectionName = "table";
            dstContainer = getTableNode();
        }
        else if ("tbody".equals(targetSectionName))
            sectionName = "tbody";
        else
            sectionName = null;
        // find the range of rows covered by the selection.
        for (int idx = srcRows.size() - 1; 0 <= idx; --idx)
        {
            // Example: rows 3 and 5 selected for a tbody give minRow 3 and maxRow 6.
            int rowIdx = (Integer) srcRows.get(idx);
            if (minRow > rowIdx)
                minRow = rowIdx;
            if (maxRow <= rowIdx)
                maxRow = 1 + rowIdx;
        }
        // make sure that the range includes all merged cells reaching into it.
        if (0 < minRow)
        {
            // Widen upward: if a placeholder in the first row of the range points at a cell in an
            // earlier row, the range starts at that row instead. The scan repeats until a pass
            // changes nothing.
            int checkedRow = 0;
            while (checkedRow != minRow)
            {
                checkedRow = minRow;
                Vector cells = getRow(minRow).cells;
                int idx = cells.size();
                while (0 < idx--)
                {
                    Cell cell = (Cell) cells.get(idx);
                    if (null != cell && cell.rowCount == 1 && null != cell.position && minRow > cell.position.y)
                    {
                        if (0 >= (minRow = cell.position.y))
                        {
                            minRow = 0;
                            checkedRow = 0;
                        }
                        break;
                    }
                }
            }
        }
        // Widen downward: a placeholder in the row just after the range whose spanning cell
        // reaches past it moves the end to where that span ends, capped at the row count.
        if (maxRow < rowTotal)
        {
            int checkedRow = 0;
            while (checkedRow != maxRow)
            {
                checkedRow = maxRow;
                Vector cells = getRow(maxRow).cells;
                int idx = cells.size();
                while (0 < idx--)
                {
                    Cell cell = (Cell) cells.get(idx);
                    try
                    {
                        int spanEnd;
                        if (null != cell && cell.rowCount == 1 && null != cell.position
                                && maxRow < (spanEnd = cell.position.y + ((Cell) getRow(cell.position.y).cells.get(cell.position.x)).getRowSpan()))
                        {
                            maxRow = spanEnd;
                            if (rowTotal <= spanEnd)
                            {
                                maxRow = rowTotal;
                                checkedRow = rowTotal;
                            }
                            break;
                        }
                    }
                    catch (Exception exc) {}
                }
            }
        }
        // now ensure that the rows can be moved inside the desired section and still
        // maintain a valid table structure.
        if ("thead" == sectionName)
        {
            // A thead may not take the last row nor end right before a tfoot; a tfoot may not take
            // row 0 nor start right after a thead.
            if (maxRow >= rowTotal
                    || "tfoot".equals(((HtmlElement) getRow(maxRow).getOwner().getParent()).getTagName()))
                return false;
        }
        else if ("tfoot" == sectionName)
        {
            if (0 >= minRow
                    || "thead".equals(((HtmlElement) getRow(minRow - 1).getOwner().getParent()).getTagName()))
                return false;
        }
        else
        {
            String tagName;
            // For tbody, table or no target, the range grows upward over rows that are not in a
            // thead and, unless the target is the table itself, not in a tbody. It grows downward
            // over rows not in a tfoot under the same rule, where with no target rows sharing the
            // section just above the range count too.
            while (0 < minRow
                    && !"thead".equals(tagName = ((HtmlElement) getRow(minRow - 1).getOwner().getParent()).getTagName())
                    && ("table" == sectionName || !"tbody".equals(tagName)))
                --minRow;
            TreeNode2 maxSection = null;
            if (null == sectionName
                    && 0 < minRow)
            {
                maxSection = getRow(minRow - 1).getOwner().getParent();
                if (null == maxSection)
                    return false;
            }
            TreeNode2 curSection;
            String curTagName;
            while (maxRow < rowTotal
                    && !"tfoot".equals(curTagName = ((HtmlElement) (curSection = getRow(maxRow).getOwner().getParent())).getTagName())
                    && ("table" == sectionName
                        || !"tbody".equals(curTagName)
                        || curSection == maxSection))
                ++maxRow;
        }
        // An empty range moves nothing.
        if (minRow >= maxRow)
            return false;
        String targetName = null;
        TreeNode2 followingSection = null;
        // Without an existing destination a name is chosen for a new section; a new thead goes
        // first in the table, and for tbody an existing tbody among the range rows is reused.
        if (null == dstContainer)
        {
            if (null == sectionName)
                targetName = "tbody";
            else if ("thead" == sectionName)
            {
                targetName = "thead";
                followingSection = getTableNode().firstChild();
            }
            else if ("tfoot" == sectionName)
                targetName = "tfoot";
            else if ("tbody" == sectionName)
            {
                // first go through existing rows to see if you get a match.
                for (int idx = minRow; idx < maxRow; ++idx)
                {
                    dstContainer = (HtmlElement) getRow(idx).getOwner().getParent();
                    if ("tbody".equals(dstContainer.getTagName()))
                        break;
                    dstContainer = null;
                }
                if (null == dstContainer)
                    targetName = "tbody";
            }
        }
        boolean bodysNeeded = false;
        if (null != targetName)
        {
            // moving to a new section.
            if (null == followingSection
                    && maxRow < rowTotal
                    && "tbody" == targetName)
            {
                // A new tbody is placed in front of the section holding the row after the range.
                // This fails when that row is directly in the table, when its section is not a
                // direct child of the table, or when the row before the range shares that section.
                followingSection = getRow(maxRow).getOwner().getParent();
                if (getTableNode() == followingSection
                        || followingSection.getParent() != getTableNode()
                        || 0 < minRow
                        && getRow(minRow - 1).getOwner().isDescendant(followingSection))
                    return false;
            }
            dstContainer = new StyledElement(targetName);
            getTableNode().insertBefore(dstContainer, followingSection);
            // bodysNeeded means the moved rows are appended to the destination; otherwise they are
            // inserted before nextDstRow.
            bodysNeeded = true;
        }
        TreeNode2 nextDstRow = null;
        if (!bodysNeeded)
        {
            // Destination rows before the range must lie directly before it: a destination row
            // followed by a non-destination row, both before minRow, fails.
            for (int idx = 0; idx < minRow; ++idx)
                if (getRow(idx).getOwner().getParent() == dstContainer)
                    bodysNeeded = true;
                else if (bodysNeeded)
                    return false;
            if (!bodysNeeded)
            {
                // With none before, the rows go in front of the first range row already in the
                // destination, or in front of the row after the range when that row is in the
                // destination (or, for the table itself, heads a tfoot directly in it). Any other
                // layout fails.
                for (int idx = minRow; idx < maxRow; ++idx)
                {
                    nextDstRow = getRow(idx).getOwner();
                    if (nextDstRow.getParent() == dstContainer)
                        break;
                    nextDstRow = null;
                }
                if (null == nextDstRow)
                {
                    if (maxRow >= rowTotal
                            && getTableNode() == dstContainer)
                        bodysNeeded = true;
                    else if (maxRow >= rowTotal
                            || (nextDstRow = getRow(maxRow).getOwner()).getParent() != dstContainer
                            && (getTableNode() != dstContainer
                                || (nextDstRow = nextDstRow.getParent()).getParent() != dstContainer
                                || !"tfoot".equals(((HtmlElement) nextDstRow).getTagName())))
                        return false;
                }
            }
        }
        // now go through and do the necessary moves.
        HashSet oldOwners = null;
        for (int rowIdx = minRow; rowIdx < maxRow; ++rowIdx)
        {
            // Rows already in the destination switch to appending, so later rows of the range
            // follow them in order.
            TreeNode2 srcNode = getRow(rowIdx).getOwner();
            TreeNode2 srcParent = srcNode.getParent();
            if (srcParent != dstContainer)
            {
                if (null == oldOwners)
                    oldOwners = new HashSet();
                // Sections that rows leave are remembered for the clean-up below; the table
                // element itself is never removed.
                if (getTableNode() != srcParent)
                    oldOwners.add(srcParent);
                srcParent.removeNode(srcNode, false);
                if (bodysNeeded)
                    dstContainer.appendChild(srcNode);
                else if (null != nextDstRow)
                    dstContainer.insertBefore(srcNode, nextDstRow);
            }
            else
            {
                bodysNeeded = true;
                nextDstRow = null;
            }
        }
        // No row changed parent, so nothing was moved.
        if (null == oldOwners)
            return false;
        if (!oldOwners.isEmpty())
        {
            // remove the source sections that have been left empty.
            for (Object oldOwner : oldOwners)
            {
                TreeNode2 section;
                if (null != oldOwner
                        && !(section = (TreeNode2) oldOwner).hasChildren())
                    section.getParent().removeNode(section, false);
            }
            oldOwners.clear();
        }
        return true;
    }

    /** Sets the attribute on every unmerged cell of the given row. */
    public void setRowAttribute(int rowValue, String type, String value)
    {
        Row row = this.getRow(rowValue);
        int count = row.size();
        for (int j = 0; j < count; j++)
        {
            Cell cell = row.cellAt(j);
            // Placeholders are skipped; their spanning cell carries the attribute.
            if (cell.getRowCount() != 0)
                continue;
            cell.setAttribute(type, value);
        }
    }
    
    public void setColumnAttribute(int columnValue, String type, String value)
    {
        // Unlike setRowAttribute, the slot at the column is set even when it holds a placeholder.
        Enumeration rowEnum = rows.elements();
        Row row = null;
        while (rowEnum.hasMoreElements())
        {
            row = (Row)(rowEnum.nextElement());
            if (row.size() > columnValue) {
                ((Cell)(row.cells.elementAt(columnValue))).setAttribute(type, value);
            }
        }
    }

   /** Returns a vector describing the table section of the rows of the given cells
    * (or of the row at {@code startCell} when no cells are given).
    * <p>The vector contains two elements:</p>
    * <ol>
    * <li> Position 0 is the tag name of the section element of the first row.</li>
    * <li> Position 1 is a {@code Boolean} that shows whether all rows belong to that
    *        same section.</li>
    * </ol>
    */
    public Vector describeSection(List cells, int startCell)
    {
        // Walks the rows of the given cells; the first row's section is the reference, and any
        // other section gives its tag name with FALSE.
        Vector vector = new Vector(3);
        TreeNode2 firstOwner = null;
        int count = null == cells ? 0 : cells.size();
        int i = -1;
        while (i < count)
        {
            i++;
            Row row = null;
            try
            {
                // Reading one entry past the end of cells throws; the catch sets count to 0, so
                // the row holding startCell is compared as the final step and the loop ends. With
                // no cells only that row is looked at and TRUE results.
                if (null != cells)
                    row = getRow(((Point) cells.get(i)).y);
            }
            catch (Exception ex)
            {
                count = 0;
            }
            if (0 == count || null == row)
                row = findRowAt(startCell);
            TreeNode2 section = row.getOwner().getParent();
            if (null == firstOwner)
            {
                firstOwner = section;
                continue;
            }
            if (firstOwner != section)
            {
                vector.add(((HtmlElement) firstOwner).getTagName());
                vector.add(Boolean.FALSE);
                return vector;
            }
        }
        if (null != firstOwner)
        {
            vector.add(((HtmlElement) firstOwner).getTagName());
            vector.add(Boolean.TRUE);
        }
        else
        {
            vector.add(((HtmlElement) findRowAt(startCell).getOwner().getParent()).getTagName());
            vector.add(Boolean.FALSE);
        }
        return vector;
    }
    
    // gets all the attributes of the given cells, or of the cell at the
    // specified start cell when no cells are given.
    // returns a Hashtable of (String[key] = [element attribute info] Vector)
    public Hashtable collectCellAttributes(ArrayList cells, int startCell)
    {
        // Each key maps to [first value seen, whether all given cells share it]; later cells only
        // add keys not yet present.
        Hashtable ht = new Hashtable();
        Cell cell = null;
        Row row = null;
        if (cells == null) {
            cell = getCellAt(startCell);
            // A placeholder start cell gives an empty table.
            if (cell.getRowCount() == 1)
                return ht;
            Map atts = cell.getAttributeSet().getMap();
            Vector info;
            for (String key : (Set<String>) atts.keySet()) {
                if (ht.containsKey(key))
                    continue;
                info = new Vector();
                info.addElement(cell.getAttribute(key));
                // cells is null in this branch, so the shared flag is always TRUE.
                info.addElement(this.cellsShareAttribute(cells, key));
                ht.put(key, info);
            }
        }
        else
        {
            Point cellPoint = null;
            for (int i = 0; i < cells.size(); i++) {
                cellPoint = (Point)cells.get(i);
                row = getRow(cellPoint.y);
                cell = row.cellAt(cellPoint.x);
                
                if (cell.getRowCount() == 1)
                    continue;
                Map atts = cell.getAttributeSet().getMap();
                Vector info;
                for (String key : (Set<String>) atts.keySet()) {
                    if (ht.containsKey(key))
                        continue;
                    info = new Vector();
                    info.addElement(cell.getAttribute(key));
                    info.addElement(this.cellsShareAttribute(cells, key));
                    ht.put(key, info);
                }
            }
        }
        return ht;
    }

    // sets the column widths
    public void setColumnWidths(int[] widths)
    {
        // The array must match getColumnCount, the widest row counting placeholders; a copy is
        // stored, so later changes by the caller do not show through.
        int count = widths.length;
        if (count != this.getColumnCount())
            throw new IllegalArgumentException();
        columnWidths = new int[count];
        System.arraycopy(widths, 0, columnWidths, 0, count);
    }

    // gets the column widths
    public int[] getColumnWidths()
    {
        // Returns the stored array itself; null until setColumnWidths has run.
        return columnWidths;
    }

    /** Returns a vector holding "true" if the start cell's column span is 1
     * ("false" otherwise), followed by the result of {@code allCellsAligned} for the given cells. */
    public Vector describeCellSpan(int startCell, ArrayList list)
    {
        Vector toReturn = new Vector();
        // getColumnSpan is 1 for any cell whose element has a non-empty tag name.
        if (getCellAt(startCell).getColumnSpan() == 1)
            toReturn.addElement("true");
        else
            toReturn.addElement("false");
        toReturn.addElement(allCellsAligned(list));
        return toReturn;
    }
    
    // gets a list of all the attributes in a column represented by the
    // specified column value.
    // returns a Hashtable of (String[key] = [element attribute info] Vector)
    public Hashtable collectColumnAttributes(int column)
    {
        // Keys map to [first value seen, whether the column is uniform on it]; placeholders are
        // skipped.
        Enumeration rowEnum = rows.elements();
        Hashtable ht = new Hashtable();
        Row row = null;
        while (rowEnum.hasMoreElements()) {
            row = (Row)rowEnum.nextElement();
            if (row.size() > column) {
                Cell cell = (Cell)row.cells.elementAt(column);
                if (cell.getRowCount() == 1)
                    continue;
                Vector info;
                for (String key : (Set<String>) cell.getAttributeSet().getMap().keySet()) {
                    if (ht.containsKey(key))
                        continue;
                    info = new Vector();
                    info.addElement(cell.getAttribute(key));
                    info.addElement(this.columnHasAttribute(column, key));
                    ht.put(key, info);
                }
            }
        }
        return ht;
    }

    /** Collects the attributes of all unmerged table cells into 
     * <code>Vector</code>s in the returned <code>Hashtable</code>, keyed by attribute name. 
     * <p>Each vector holds:</p>
     * <ul>
     * <li>The value of the attribute</li>
     * <li>Whether all cells carry the attribute</li>
     * </ul>
     */
    public Hashtable collectAllAttributes()
    {
        // Uniformity here comes from allRowsHaveAttribute, which compares first cells across rows
        // and each row on its own, not the cells the key was found on.
        Hashtable ht = new Hashtable();
        Row row = null;
        Cell cell = null;
        Enumeration rowEnum = rows.elements();
        while (rowEnum.hasMoreElements()) {
            row = (Row)rowEnum.nextElement();
            for (int i = 0; i < row.size(); i++) {
                cell = (Cell)row.cells.elementAt(i);
                if (cell.getRowCount() == 1)
                    continue;
                Vector info;
                for (String key : (Set<String>) cell.getAttributeSet().getMap().keySet()) {
                    if (ht.containsKey(key))
                        continue;
                    info = new Vector();
                    info.addElement(cell.getAttribute(key));
                    info.addElement(this.allRowsHaveAttribute(key));
                    ht.put(key, info);
                }
            }
        }
        return ht;
    }

    /** Returns the unmerged cells of the column ({@code direction} 0) or of the row
     * (any other value) that contains the given cell, or {@code null} if there are none. */
    public ArrayList getCellsInLine(int startCell, int direction)
    {
        ArrayList list = null;
        int rowIdx;
        int cellIdx;
        // Needs both the row index and the cell index of startCell; otherwise null is returned.
        if (0 <= (rowIdx = getRowIndexAt(startCell)) && 0 <= (cellIdx = getCellIndexAt(startCell)))
        {
            Row row;
            int end;
            switch (direction)
            {
                // Column mode walks the same cell index down every row from row 0; row mode walks
                // every slot of the row from index 0.
                case 0:
                    rowIdx = 0;
                    row = getRow(rowIdx);
                    end = getRowCount();
                    break;
                default:
                    cellIdx = 0;
                    row = getRow(rowIdx);
                    end = row.size();
                    break;
            }
            boolean more = true;
            while (more)
            {
                Cell cell = row.cellAt(cellIdx);
                // Only real cells are collected; the list is created on the first hit, so a line
                // holding only placeholders gives null.
                if (cell.getRowCount() == 0)
                {
                    if (null == list)
                        list = new ArrayList(end);
                    list.add(cell);
                }
                switch (direction)
                {
                    case 0:
                        more = end > ++rowIdx;
                        if (more)
                            row = getRow(rowIdx);
                        continue;
                    default:
                        more = end > ++cellIdx;
                        continue;
                }
            }
        }
        return list;
    }

    // sets the specified column to the specified color
    public void setColumnColor(int columnValue, Color color)
    {
        Enumeration rowEnum = rows.elements();
        Row row = null;
        while (rowEnum.hasMoreElements())
        {
            row = (Row)(rowEnum.nextElement());
            if (row.size() > columnValue) {
                ((Cell)(row.cells.elementAt(columnValue))).setBackgroundColor(color);
            }
        }
    }
    
    // gets the specified column's color
    public Color getCellColor(int cellValue)
    {
        try {
            // Color of the first row's cell at the index; any failure, including a row too short,
            // gives null.
            return this.getFirstRow().cellAt(cellValue).getBackgroundColor();
        } catch (Exception e) {return null;}
        
    }
    
    // gets the table's cell padding
    public int getCellPadding2()
    {
        try {
            // A missing or non-numeric cellpadding gives 1; the Cell padding getters fall back to
            // this.
            return Integer.parseInt(getTableAttribute("cellpadding"));
        } catch (Exception e) {return 1;}
    }
    
    // sets the cell padding of the table
    public void setCellPadding(String padding)
    {
        owner.getAttributes().setProperty("cellpadding", padding);
    }
    
    // gets the table's cell spacing
    public int getCellSpacing2()
    {
        try {
            return Integer.parseInt(getTableAttribute("cellspacing"));
        } catch (Exception e) {return 1;}
    }

    public int getPageWidth()
    {
        return owner.getHorizontalBorderSpacing();
    }

    public int getPageHeight()
    {
        return owner.getVerticalBorderSpacing();
    }

    // sets the cell spacing for the table
    public void setCellSpacing(String spacing)
    {
        owner.getAttributes().setProperty("cellspacing", spacing);
    }
    
    /** Returns the row count. */
    public int getRowCount() {
        return rows.size();
    }
    
    /** Returns the max column count. */
    public int getColumnCount()
    {
        // The widest row, placeholders included.
        int count = 0;
        int max = 0;
        Enumeration rowEnum = rows.elements();
        while (rowEnum.hasMoreElements())
        {
            if ((count = ((Row)rowEnum.nextElement()).size()) > max)
                max = count;
        }
        return max;
    }
    
    /** Returns the first row of cells in the table.
     * @exception NoSuchElementException If this vector has no components. */
    public Row getFirstRow() throws NoSuchElementException {
        return (Row)rows.firstElement();
    }

    /** Returns the last row of cells in the table.
     * <p><b>Throws:</b></p>
     * <code>NoSuchElementException</code>  if this vector has no components. */
    public Row getLastRow() throws NoSuchElementException {
        return (Row)rows.lastElement();
    }
    
    /** Returns the specified row of cells in the table, or <code>null</code> if there is no such row. */
    public Row getRow(int rowIdx) throws ArrayIndexOutOfBoundsException {
        // An out-of-range index gives null; the exception is swallowed.
        Row row = null;
        try {row = (Row)rows.elementAt(rowIdx);} catch (Exception e) {}
        return row;
    }
    
    /** Returns the value of the top offset. */
    public int getTopOffset() {
        // The first row's start offset, -1 when it has no real cell; an empty table throws.
        return this.getFirstRow().getStartColumn();
    }

    /** Returns the value of the bottom offset. */
    public int getBottomOffset() {
        // Scans from the last row upward to the first row whose end offset is known; -1 if none
        // has one.
        int bottom = -1;
        for (int i = getRowCount() - 1; i >= 0; i--) {
            Row row = this.getRow(i);
            bottom = row.getEndColumn();
            if (bottom != -1) break;
        }
        return bottom;
    }
    
    /** Returns the position of the given cell in the table matrix, or <code>null</code>
     * if the cell is covered by a merge.
     * @param cellPosition The cell index (x) and row index (y) of the cell. */
    public Point getCellOrigin(Point cellPosition) {
        // The returned point holds the cell's start offset as x and its end offset as y.
        Point retVal = null;
        Cell cell = getRow(cellPosition.y).cellAt(cellPosition.x);
        if (cell != null && cell.getRowCount() != 1) { // not a merge marker
            retVal = new Point(cell.getStartPosition(), cell.getEndPosition());
        }
        return retVal;
    }

    /** Returns the bounds of the row at the top of the table.
     *  @see Span
     */
    public Span getFirstRowBounds() {
        // First paragraph of the first row's first cell; when that cell starts with a nested
        // table, that table's first row bounds.
        return this.getFirstRow().firstCell().firstElement();
    }
    
    /** Returns the bounds of the row at the bottom of the table. 
     *  @see Span
     */
    public Span getLastRowBounds() {
        return this.getLastRow().lastCell().lastElement();
    }
    
    /** Returns the table's height in shapes. */
    public int getTableHeight() {
        // The number of characters the table covers.
        return this.getBottomOffset() - this.getTopOffset();
    }
    
    /** Returns whether the table contains the row. */
    public boolean containsRow(int startCell) {
        // Half-open: the bottom offset itself lies outside.
        return (this.getTopOffset() <= startCell && this.getBottomOffset() > startCell);
    }

    /** Returns an array of <code>Span</code> objects representing the rows. */
    public Span[] getRowBounds() {
        // All paragraphs in the table's character range.
        return renderer.getParagraphsInRange(this.getTopOffset(), this.getTableHeight());
    }
    
    /** Returns the row whose node is the given {@code TreeNode2} instance, or <code>null</code>. */
    public Row findRowByBody(TreeNode2 candidate)
    {
        if (null == candidate)
            return null;
        else
        {
            Row row = null;
            Enumeration rowEnum = rows.elements();
            while (rowEnum.hasMoreElements())
            {
                row = (Row)rowEnum.nextElement();
                if (row.getOwner() == candidate)
                    return row;
            }
            return null;
        }
    }

    /** Returns the row of cells from the table that contains the cell at startCell.
     *  @param startCell The shape position of the cell. 
     */
    public Row findRowAt(int startCell)
    {
        // Checks the table range first, then returns the first row whose [start, end) holds the
        // offset.
        if (!containsRow(startCell))
            return null;
        else
        {
            Row row = null;
            Enumeration rowEnum = rows.elements();
            while (rowEnum.hasMoreElements())
            {
                row = (Row)rowEnum.nextElement();
                if (row.spansRow(startCell))
                    return row;
            }
            return null;
        }
    }
    
    /** Returns the Row instance containing the cell. */
    public Row findRowContaining(Cell cell)
    {
        // Identity search through each row's slot vector.
        Row row = null;
        Enumeration rowEnum = rows.elements();
        while (rowEnum.hasMoreElements())
        {
            row = (Row)rowEnum.nextElement();
            if (row.indexOfCell(cell) != -1)
                return row;
        }
        return null;
    }

    /**
     *  Gets the row index in the table for the specified shape position.
     * @param startCell The shape position of the cell. 
     */
    public int getRowIndexAt(int startCell) 
    {
        Row row = findRowAt(startCell);
        if (row == null) { return -1; }
        return rows.indexOf(row);
    }

    ////////////////////////////////////////////////////////////////////
    // Cell lookup
    ////////////////////////////////////////////////////////////////////
    
    /**
     *  Gets the cell containing the specified shape position.
     * @param startCell The shape position of the cell. 
     */
    public Cell getCellAt(int startCell)
    {
        Row row = null;
        if ((row = findRowAt(startCell)) == null) { return null; }
        // Only real cells of this table match, so the result is the cell at this table's level
        // even when the offset lies inside a nested table.
        return row.findCellContaining(startCell);
    }
        
    /**
     *  Gets the cell for the specified shape position from its row.
     * @param startCell The shape position of the cell. 
     */
    public Cell getCellAtOrigin(int startCell)
    {
        Row row = null;
        if ((row = findRowAt(startCell)) == null) { return null; }
        // Like getCellAt, but descends into nested tables and returns the innermost cell holding
        // the offset.
        return row.findCellSpanAt(startCell);
    }

    /**
     *  Gets the cell index in its row for the specified shape position.
     * @param startCell The shape position of the cell. 
     */
    public int getCellIndexAt(int startCell)
    {
        Row row = null;
        if ((row = findRowAt(startCell)) == null) { return -1; }
        // The index in the row's vector, placeholders counted.
        return row.indexOfCellAt(startCell);
    }

    /** Adds a row to the end of the list. */
    protected void appendRow(Row row)
    {
        rows.addElement(row);
    }//appendRow

    /** Inserts a new row to the list at the specified position. When appending,
     * the trailing text of the previous last row is moved to the new row. */
    protected void insertRow(Row row, int rowIdx)
    {
        // Appending at the end moves the previous last row element's text to the new row element,
        // the reverse of what deleteRow does. rowIdx must lie between 0 and the row count.
        if (rowIdx == rows.size()
            && rows.size() > 0
            && ((Row)rows.elementAt(rowIdx - 1)).element.getText() != null)
        {
            row.element.setText(((Row)rows.elementAt(rowIdx - 1)).element.getText());
            ((Row)rows.elementAt(rowIdx - 1)).element.clearText();
        }//if
        rows.insertElementAt(row, rowIdx);
    }
    
    /** Inserts a new {@code Row} instance before the row that starts where it ends,
     * or appends it if the last row ends where it starts.
     * Returns {@code true} if the row was inserted. */
    protected boolean insertRowSorted(Row row)
    {
        // Rows are placed by offset: the new row goes before the first row starting where it ends,
        // or after the last row when that one ends where it starts; otherwise it is not added.
        // With rows [0,10) and [10,20), a row [20,30) is appended.
        boolean rowInserted = false;
        if (rows.isEmpty())
        {
            rows.addElement(row);
            rowInserted = true;
        }
        else
        {
            int start = row.getStartColumn();
            int end = row.getEndColumn();
            
            Enumeration iter = rows.elements();
            int i = 0;
            int last = 0;
            Row test = null;
            while (iter.hasMoreElements())
            {
                test = (Row)iter.nextElement();
                int try1 = test.getStartColumn();
                last = test.getEndColumn();
                if (end == try1)
                {
                    rows.insertElementAt(row, i);
                    rowInserted = true;
                    break;
                }
                i++;
            }
            if (!rowInserted && last == start) {
                rows.addElement(row);
                rowInserted = true;
            }
        }
        return rowInserted;
    }

    ////////////////////////////////////////////////////////////////////
    // Cell / Span merging
    ////////////////////////////////////////////////////////////////////
    /** Marks every cell covered by a row or column span with the position of the
     *  spanning cell. Row spans reaching beyond the last row are clipped.
     */
    void mergeSpannedCells()
    {
        // Unlike fillSpans, this marks the cells already present in a spanned area with the
        // origin's position rather than inserting placeholders, and leaves their rowCount as it
        // is.
        int rowCount = rows.size();
        this.getColumnCount();
        int xPos, yPos, xSpan, ySpan;
        Row row = null;
        Row spanRow = null;
        Cell cell = null;
        Cell spanCell = null;
        for (yPos = 0; yPos < rowCount; yPos++) // loop through whole array
        {
            row = getRow(yPos);
            int cellCount = row.size();
            for (xPos = 0; xPos < cellCount; xPos++) 
            {    // loop through cells in current row.
                cell = row.cellAt(xPos);
                if (cell.getRowCount() == 1) continue;
                xSpan = cell.getColSpan();
                ySpan = cell.getRowSpan();
                if (ySpan <= 1 && xSpan <= 1) 
                    continue; // no spans present
                    
                if (ySpan > 1 || xSpan > 1)
                {
                    if (ySpan > 1 || xSpan > 1)
                    {
                        // A rowspan running past the last row is clipped: rowspan 4 at row 3 of 5
                        // becomes 2.
                        if (rowCount <= yPos + ySpan - 1) { // check for maximum allowable row span
                            cell.setRowSpan(rowCount - yPos);
                            ySpan = rowCount - yPos;
                        }
                        for (int rowToFill = yPos; rowToFill < yPos + ySpan && rowToFill < rowCount; rowToFill++)
                        {
                            try {spanRow = getRow(rowToFill);} catch (Exception e) {continue;}
                            for (int cellToFill = xPos; cellToFill < xPos + xSpan && cellToFill < spanRow.size(); cellToFill++)
                            {
                                if (rowToFill == yPos && cellToFill == xPos) continue; // this is the cell itself.
                                spanCell = spanRow.cellAt(cellToFill);
                                spanCell.setPosition(xPos, yPos);
                            }
                        }
                    }
                }
            }//for
        }//for
    }

    ////////////////////////////////////////////////////////////////////
    // Misc
    ////////////////////////////////////////////////////////////////////

    private final TreeNode2 findContainerBody(TableGrid table, boolean byProxy)
    {
        return null;
    }

    public boolean containsTable(TableGrid table, boolean byProxy)
    {
        return false;
    }

    public TableGrid getNestedTable(int idx)
    {
        return null;
    }

    private HtmlElement getCellOwner(int cellIdx)
    {
        return null;
    }

    ////////////////////////////////////////////////////////////////////
    // Cloning
    ////////////////////////////////////////////////////////////////////
    
    @Override
    public Object clone()
    {
        return null;
    }

    /** Returns whether every row is enabled, owned by the specified list of nodes and
     * placed directly in the table node or in one of its sections.
     */
    public boolean allRowsOwnedBy(List owners)
    {
        // Fails when any row has rowDirty cleared, as resolveInnerTable does, when a real cell
        // fails allCellsAttached, or when a row's tr is neither directly in the table element nor
        // in a child of it.
        Row row;
        TreeNode2 rowOwner;

        for (int idx = rows.size() - 1; 0 <= idx; --idx)
        {
            row = (Row) rows.get(idx);
            if (!row.rowDirty)
                return false;
            if (!row.allCellsAttached(owners))
                return false;
            // this is to check that the owners are correct!
            if (owner != (rowOwner = row.getOwner().getParent()) && owner != rowOwner.getParent())
                return false;
        }
        return true;
    }
	private Map index;
	private boolean changed = false;

	public ItemGroup insertRowAt(int row, boolean after,
			boolean copyAttributes) throws Exception {
		// newRow is where the new row lands, row + 1 when inserting after; it may equal the row
		// count to append.
		int newRow = (after ? row + 1 : row);
		Span column = null;
		int rc = getRowCount();
		if (rc < newRow)
			throw new Exception();
		if (row < 0)
			throw new Exception();

		Vector changes = new Vector();

		StyledElement node = new StyledElement("tr");

		Row currentRow = getRow(row);
		// With copyAttributes, the copyable attributes of the current tr are copied to the new
		// one; failures are ignored.
		try {
			if (copyAttributes
					&& "tr".equals(currentRow.getOwner().getTagName()))
				copyCellAttributes(currentRow.getOwner(), node);
		} catch (Exception ite) {
		}
		Cell trailingCell = null;
		Hashtable styles = ((DocumentEditor) model).context.getIds();
		Hashtable tagStyles = ((DocumentEditor) model).context.getNames();
		EditorSettings settings = ((DocumentEditor) model).editor;
		Row nextRow;
		int cursor;
		// At the end of the table, the new paragraphs start at the current row's end, and a cell
		// of an enclosing table starting there is remembered for re-linking. Otherwise they start
		// where the next row starts.
		if (rc == newRow) {
			nextRow = null;
			cursor = currentRow.getEndColumn();
			TableGrid table;
			if (null != (table = this.model.lookupRange(cursor)))
				trailingCell = table.getCellAtOrigin(cursor);
		} else {
			nextRow = getRow(newRow);
			cursor = nextRow.getStartColumn();
		}
		// The tr element is placed next to the current row's element inside the same section.
		addCellTo(row, after, node);
		node.applyStyles(styles, tagStyles, settings);
		// The paragraph now at the insertion point, compared later with the paragraph that follows
		// the new cells.
		Span span2 = this.model.getCellAt(cursor);
		Row row2 = new Row(node);
		int cells = currentRow.cells.size();
		boolean customHeight = false;
		Cell[] cells2 = currentRow.getCells();
		// If any cell of the row sets a height attribute, the new cells get the row's largest
		// pixel height.
		for (int col = 0; col < cells2.length; col++) {
			if (cells2[col].getParentElement() != null
					&& cells2[col].getParentElement().getAttributes()
							.getProperty("height") != null) {
				customHeight = true;
				break;
			}
		}
		String height = (customHeight ? currentRow.maxHeight(settings
				.getLineLimit()) : null);
		int column2 = cursor;
		int col = 0;
		for (; col < cells; col++) {
			Cell cell = currentRow.cellAt(col);
			// lastCell is the slot the new row borders: the next row's cell when inserting after,
			// the current cell when inserting before.
			Cell lastCell = (after ? null == nextRow ? null : nextRow
					.cellAt(col) : cell);
			Cell cell2 = null;
			Point start = null;
			// cells spanning into the new row only grow by one row
			if (null != lastCell && lastCell.getRowCount() == 1 && null != (start = lastCell.getPosition())) {
				// A placeholder whose spanning cell starts above the new row means that cell now
				// also covers the new row: its rowspan grows by one and its columns are skipped.
				// When inserting before, a placeholder whose cell does not start above is skipped.
				if (start.y < newRow) {
					Cell temp = getRow(start.y).cellAt(start.x);
					temp.setRowSpan(temp.getRowSpan() + 1);
					int index = temp.getColSpan() + start.x;
					if (col < index)
						col = index - 1;
					continue;
				}
				if (cell == lastCell)
					continue;
			}
			// A placeholder of a cell spanning down from an earlier row is replaced by that cell
			// as the model; other placeholders are skipped.
			if (cell.getRowCount() == 1) {
				if (null != (start = cell.getPosition()) && start.y < row)
					cell = (cell2 = getRow(start.y).cellAt(start.x));
				else
					continue;
			}
			if (cell.getRowCount() != 1) {
				StyledElement modelSource2 = null;
				StyledElement cellElement = null;
				// Copying keeps the model's td or th tag, its copyable attributes and its height;
				// otherwise a plain td is made.
				if (copyAttributes
						&& null != (modelSource2 = cell.getParentElement())
						&& ("td".equals(modelSource2.getTagName()) || "th"
								.equals(modelSource2.getTagName()))) {
					height = cell.getAttribute("height");
					cellElement = new StyledElement(modelSource2.getTagName());
					copyCellAttributes(modelSource2, cellElement);
				} else {
					cellElement = new StyledElement("td");
				}
				int colSpan = cell.getColSpan();
				// For a model spanning in from the left, only the columns from col on count: an
				// origin at column 1 with colspan 3, met at col 2, gives colspan 2.
				if (null != cell2 && null != start)
					colSpan += start.x - col;
				if (1 < colSpan) {
					cellElement.getAttributes().setProperty("colspan",
							String.valueOf(colSpan));
					// The loop skips the columns the new cell covers.
					col += colSpan - 1;
				}
				node.appendChild((TreeNode2) cellElement);
				cellElement.applyStyles(styles, tagStyles, settings);
				Cell newCell = new Cell(cell.getAttribute("width"), height,
						0, cellElement);
				// Each new cell gets a one-newline paragraph at column2, which then moves past it,
				// so the new cells' paragraphs follow each other.
				column = newCell.insertParagraph(column2);
				changes.addElement(column);
				column2 += column.getDepth();
				row2.addCell(newCell);
			}
		}
		insertRow(row2, newRow);
		Span span = this.model.getNextCell(column);
		changes.addElement(span);
		// If the paragraph at the insertion point changed, the cell that referenced the old
		// paragraph (the next row's first cell, or the enclosing table's cell at the end) is
		// switched to the paragraph now following the new row.
		if (span2 != span) {
			if (rc > newRow) {
				Cell firstLeading = nextRow.findCell(0);
				Cell firstCell = firstLeading
						.findCellAt(firstLeading.getStartPosition());
				firstCell.removeChild(span2);
				firstCell.insertChild(span);
			} else if (rc == newRow && trailingCell != null) {
				trailingCell.removeChild(span2);
				trailingCell.insertChild(span);
			}
		}
		// Placeholders are rebuilt from the spans after the structure change.
		removeSpanned();
		fillSpans();
		Row currentNewRow = getRow(newRow);
		Span lastSpan = this.model.getCellAt(getTableHeight());
		if (!changes.contains(lastSpan))
			changes.addElement(lastSpan);
		Span paragraphs[] = new Span[changes.size()];
		changes.copyInto(paragraphs);
		// The section starts at the insertion offset and covers the new row's characters and
		// cells.
		return new StyledSection(cursor, currentNewRow.getSpanLength(),
				currentNewRow.getCells(), paragraphs, this,
				StyledSection.KIND_DEFAULT);
	}

	/**
	 * Places a row element: after the current row (appended when that row is last in its section)
	 * or before it.
	 */
	void addCellTo(int row, boolean after, HtmlElement node) {
		getRowCount();
		HtmlElement current = getRow(row).element;
		HtmlElement root = (HtmlElement) current.getParent();
		if (after && root.lastChild().equals(current))
			root.appendChild((TreeNode2) node);
		else
			root.insertBefore(node, (after ? current.nextSibling() : current));
	}

	/**
	 * Grows by one the rowspan of every cell spanning down into the row at rowIndex. The index
	 * jump skips that cell's remaining columns: an origin at x 1 with colspan 3 met at j 1 gives j
	 * 3, and the loop step moves on to 4.
	 */
	void adjustSpans(int rowIndex, Row row) {
		if (rowIndex == 0)
			return;
		int j = 0;
		for (int k = row.size(); j < k; j++) {
			Cell cell = row.cellAt(j);
			if (cell.getRowCount() == 1) {
				Point point = cell.getPosition();
				if (point != null && point.y < rowIndex) {
					Cell cell1 = getRow(point.y).cellAt(point.x);
					cell1.setRowSpan(cell1.getRowSpan() + 1);
					j += (cell1.getColSpan() - (j - point.x)) - 1;
				}
			}
		}

	}

	private void copyCellAttributes(StyledElement source, StyledElement target) {
		// The list of copyable names is built once on first use.
		if (null == copyableAttributes)
			copyableAttributes = Arrays.asList(new String[] { "charoff",
					"char", "lang", "dir", "valign",
					"align", "bgcolor", "class", "style" });
		Map sourceAttributes = source.getAttributes().getMap();
		AttributeSet targetAttributes = target.getAttributes();
		for (Iterator attributesEntries = sourceAttributes.entrySet()
				.iterator(); attributesEntries.hasNext();) {
			Entry entry = (Entry) attributesEntries.next();
			String value = (String) entry.getValue();
			// Empty and null values are not copied.
			if (null != value && 0 < value.length()) {
				String name;
				if (copyableAttributes.contains(name = (String) entry.getKey()))
					targetAttributes.setProperty(name, value);
				// A style value is also parsed into the target's rule.
				if (name.equalsIgnoreCase("style"))
					target.setRule(((DocumentEditor) model).editor
							.getStylesheet().parseDeclarations(value));
			}
		}
	}

	public ItemGroup insertCells(int column, boolean after,
			boolean copyAttributes, String[] widths, boolean setWidths)
			throws Exception {
		// newColumn is the slot the new cells take, column + 1 when inserting after.
		int newColumn = (after ? column + 1 : column);
		int rc = getRowCount();
		if (rc == 0)
			throw new Exception();
		if (column < 0)
			throw new Exception();
		Vector changes = new Vector();
		Vector createdCells = new Vector();

		Point point = null;
		DocumentEditor model = (DocumentEditor) this.model;
		Hashtable styles = model.context.getIds();
		Hashtable tagStyles = model.context.getNames();
		String[] widths2 = widths;
		for (int row = 0; row < rc; row++) {
			Row currentRow = getRow(row);
			int r = currentRow.size();
			// Rows too short to have the column get no new cell.
			if (r <= column)
				continue;
			Cell cell = currentRow.cellAt(column);
			Cell cell2 = r <= newColumn ? null : currentRow.cellAt(newColumn);
			Cell cell3 = null;
			StyledElement cellElement = null;
			// look back to find a spanning cell that extends across
			// this column
			if (cell.getRowCount() == 1
					|| null != cell2
					&& 1 == cell2.getRowCount()
					&& null != (point = cell2.getPosition())
					&& row == point.y
					&& cell == (cell3 = currentRow.cellAt(point.x))) {
				// When the column lies inside a colspan, either because the slot is a placeholder
				// or because the next slot is a placeholder of this same cell, the spanning cell3
				// is found from cell2 or from the slot's own position.
				if (null != cell3
						|| (null != (point = cell.getPosition())
								&& row == point.y && column > point.x && (cell3 = currentRow
								.cellAt(point.x)).getParentElement().isDescendant(
								(TreeNode2) currentRow.getOwner()))) {
					// the spanning cell grows by one column instead
					if (!after || cell == cell3
							|| null != cell2 && cell2.getRowCount() == 1
									&& point.equals(cell2.getPosition())) {
						// Inserting before, at the origin itself, or between two slots of the same
						// span widens that span by one column instead of adding a cell; the rows
						// the span covers are skipped.
						cell3.setColSpan(1 + cell3.getColSpan());
						cell3.getParentElement().applyStyles(styles, tagStyles,
								model.editor);
						row += cell.getRowSpan() - 1;
						continue;
					}
					// When the next slot belongs to a different span that starts in another row,
					// further right or inside this row element, this row gets nothing; otherwise
					// the new cell is built after the spanning cell.
					if (null != cell2
							&& cell2.getRowCount() == 1
							&& null != (point = cell2.getPosition())
							&& !point.equals(cell.getPosition())
							&& (point.y >= row || point.x < newColumn || getRow(
									point.y).cellAt(point.x).getParentElement()
									.isDescendant((TreeNode2) currentRow.getOwner())))
						continue;
					cell = cell3;
				} else
					continue;
			}
			if (cell.getRowCount() != 1) {
				StyledElement modelSource = null;
				// A copy keeps the td or th tag and the copyable attributes; a plain td takes the
				// row's height attribute.
				if (copyAttributes
						&& null != (modelSource = cell.getParentElement())
						&& ("td".equals(modelSource.getTagName()) || "th"
								.equals(modelSource.getTagName()))) {
					cellElement = new StyledElement(modelSource.getTagName());
					copyCellAttributes(modelSource, cellElement);
				} else {
					cellElement = new StyledElement("td");
					cellElement.getAttributes().setProperty("height",
							currentRow.getStyleHolder().getProperty("height"));
				}
				// The new paragraph goes at the model cell's end when inserting after, at its
				// start otherwise.
				int dstOff = after ? cell.getEndPosition() : cell
						.getStartPosition();
				// The new element goes at the end of the row, or in front of the next real cell's
				// element; when the next slot is a placeholder, right after the model cell's
				// element.
				if (null == cell2)
					currentRow.getOwner().appendChild((TreeNode2) cellElement);
				else {
					currentRow.getOwner().insertBefore(
							cellElement,
							cell2.getRowCount() == 1 ? cell
									.getParentElement().nextSibling() : cell2
									.getParentElement());
				}
				cellElement.applyStyles(styles, tagStyles, model.editor);
				// The cell that referenced the paragraph at that offset is found so its reference
				// can move to the paragraph after the new one; in the last row it may belong to an
				// enclosing table.
				Span span2 = this.model.getCellAt(dstOff);
				Cell firstCell = getCellAtOrigin(dstOff);
				TableGrid table;
				if (firstCell == null && row == rc - 1 && r == newColumn
						&& null != (table = this.model.lookupRange(dstOff)))
					firstCell = table.getCellAtOrigin(dstOff);
				String width = null;
				// Without setWidths the new cell copies the model's width. With setWidths and
				// given widths, inserting after gives the new cell widths[1] and the model
				// widths[0]; inserting before gives the other way round.
				if (!setWidths) {
					if (column < r) {
						width = cell.getAttribute("width");
					}
				} else {
					if (widths2 != null) {
						int index = after ? 1 : 0;
						width = widths2[index];
						cell.setAttribute("width", widths2[(index + 1) % 2]);
					}
				}
				Cell newCell = new Cell(width, cellElement.getAttributes()
						.getProperty("height"), 0, cellElement);
				Span newSpan = newCell.insertParagraph(dstOff);
				newCell.setColumnSpan(cell.getColumnSpan());
				changes.addElement(newSpan);
				if (firstCell != null) {
					firstCell.removeChild(span2);
					firstCell.insertChild(this.model.getNextCell(newSpan));
				}
				// A model spanning several rows gives the new cell the same rowspan, and the rows
				// it covers are skipped.
				int rSpan = cell.getRowSpan();
				if (rSpan > 1) {
					newCell.setRowSpan(rSpan);
					row += rSpan - 1;
				}
				currentRow.insertCell(newCell, newColumn);
				createdCells.addElement(newCell);
			}
		}

		removeSpanned();
		fillSpans();
		Span paragraphs[] = new Span[changes.size()];
		changes.copyInto(paragraphs);
		Cell cells[] = new Cell[createdCells.size()];
		createdCells.copyInto(cells);
		// The section starts at the first new cell, or at the first row when none was created.
		return new StyledSection(cells.length > 0 ? cells[0].getStartPosition() : getRow(0).getStartColumn(), cells.length,
				cells, paragraphs, this, StyledSection.KIND_HEADING);
	}

	/**
	 * Splits the largest explicit width found in the given column evenly over
	 * the given number of columns. Pixel widths are used when the table has a
	 * pixel width and the column has a pixel width, or when the column has no
	 * percent width; percent widths otherwise.
	 * 
	 * @param column
	 *            the column whose cell widths are looked at.
	 * @param columnCount
	 *            the number of columns.
	 * @return the widths for the columns, or null if the column has no usable
	 *         width.
	 */
	public String[] computeColumnWidths(int column, int columnCount) {
		// Index 0 is the largest percent width of the column's single-column cells, index 1 the
		// largest pixel width.
		int[] columns = getColumnMaxWidths(column);

		boolean inPixels;
		if (hasWidth() && getWidth().indexOf("%") == -1) {
			// Table specifies width in pixels
			inPixels = (0 != columns[1]);
		} else {
			// Table specifies width in percent
			inPixels = (0 == columns[0]);
		}
		// Example: a 50% column split into 3 gives "17%", "17%" and "16%".
		int cellWidth = inPixels ? columns[1] : columns[0];

		if (0 < cellWidth)
			return distributeWidths(cellWidth, columnCount, 0, inPixels);

		return null;
	}

	private static String formatWidth(boolean inPixels, int value) {
		return inPixels ? new StringBuffer().append(value).toString()
				: new StringBuffer().append(value).append("%").toString();
	}

	/**
	 * Splits width over the given number of columns, giving the first columns one extra unit each
	 * for the remainder.
	 */
	private static String[] distributeWidths(int width, int columns, int min,
			boolean inPixels) {
		String[] widths = new String[columns];

		// Fall back to an even split when the given minimum is unset or too
		// small to fill the width
		if (0 >= min || min * columns < width) {
			min = width / columns;
		}

		// The first columns take one extra unit each to use up the remainder
		int pad;
		// For width 50 over 3: min is 16 and pad 2. The slots from index pad on get 16, then min
		// becomes 17 and slots 0 and 1 get it.
		if (0 < (pad = width - (min * columns))) {
			int length = widths.length;
			while (pad < length--)
				widths[length] = formatWidth(inPixels, min);
			min++;
		} else
			pad = widths.length;
		// With no remainder every slot gets min.
		while (0 < pad--)
			widths[pad] = formatWidth(inPixels, min);

		return widths;
	}

	/**
	 * Accepts "50%", "120px", "12pt" or a bare number; fractions are cut, so "12.7" gives 12.
	 * Other text throws NumberFormatException, and null fails at trim.
	 */
	private int parseLength(String value) {
		int cellWidth;
		value = value.trim();
		if (value.lastIndexOf('%') == value.length() - 1)
			cellWidth = java.lang.Float.valueOf(
					value.substring(0, value.length() - 1)).intValue();
		else if (value.endsWith("px") || value.endsWith("pt"))
			cellWidth = java.lang.Float.valueOf(
					value.substring(0, value.length() - 2)).intValue();
		else
			cellWidth = java.lang.Float.valueOf(value).intValue();
		return cellWidth;
	}

	// Returns the largest percent width and the largest pixel width of the
	// single-column cells in the given column.
	private int[] getColumnMaxWidths(int column) {
		int rows = getRowCount();
		int widthPixels, widthPercent;
		widthPixels = widthPercent = 0;
		for (int row = 0; row < rows; row++) {
			if (!(getRow(row).size() > column))
				continue;
			Cell cell;
			// Only real cells covering a single column are counted.
			if ((cell = getRow(row).cellAt(column)).getRowCount() != 1
					&& cell.getColSpan() <= 1) {
				int width = cell.getWidthType();
				if (width == 1)
					widthPixels = Math.max(widthPixels, cell.getWidthValue());
				else if (width == 2)
					widthPercent = Math.max(widthPercent, cell.getWidthValue());
			}
		}

		return new int[] { widthPercent, widthPixels };
	}

	/**
	 * Returns true if this table is 100% wide, every column has one percent
	 * width shared by all its single-column cells, these widths add up to 100
	 * and every cell spanning several columns is as wide as the columns it
	 * spans.
	 * 
	 * @return true if all column widths are consistent percent widths.
	 */
	public boolean hasEvenColumnPercents() {
		if (!getWidth().toLowerCase().trim().equalsIgnoreCase(FULL_WIDTH))
			return false;
		int rows = getRowCount();
		int columns = getColumnCount();

		List spannedCells = new ArrayList();
		int[] widths = new int[columns];
		int totalPercent = 0;

		// Find the column widths
		for (int i = 0; i < columns; i++) {
			int width = -1;

			// For each row, get the cell for the specified column.
			for (int row = 0; row < rows && getRow(row).size() > i; row++) {
				// A column's scan stops at the first row too short to reach it, so rows below that
				// are not checked.
				Cell cell = getRow(row).cellAt(i);
				if (cell.getRowCount() == 1)
					continue;

				// Return false if a width other than a percent width is found.
				if (cell.getWidthType() != 2)
					return false;
				// Save spanning cells
				if (cell.getColSpan() > 1)
					spannedCells.add(new Point(i, row));
				else if (width == -1)
					width = cell.getWidthValue();
				else if (width != cell.getWidthValue())
					return false;
			}
			totalPercent += (widths[i] = width);
		}

		// Return false if total widths are not 100%
		if (totalPercent != 100)
			return false;
		// Return false if widths of spanning cells don't match the columns
		// they span
		for (int i = 0; i < spannedCells.size(); i++) {
			Point p = (Point) spannedCells.get(i);
			Cell cell = getRow(p.y).cellAt(p.x);

			int width = 0;
			for (int j = 0; j < cell.getColSpan(); j++)
				width += widths[p.x + j];
			if (width != cell.getWidthValue())
				return false;
		}

		return true;
	}

	// Collects the cells of the given column that span several columns, as
	// points of (row, column)
	private List findSpannedCells(int column) {
		int rows = getRowCount();
		List spanned = new ArrayList();

		for (int row = 0; row < rows; row++) {
			if (getRow(row).size() <= column)
				continue;
			Cell cell = getRow(row).cellAt(column);
			if (cell.getRowCount() != 1 && cell.getColSpan() > 1)
				spanned.add(new Point(row, column));
		}

		return spanned;
	}

	/**
	 * Deletes length characters at start, one at a time at the same offset, since each removal
	 * shifts the rest down.
	 */
	protected void removeCharacters(int start, int length, Vector paragraphs) {
		CharacterNode node;
		Span spans[];
		DocumentEditor model = (DocumentEditor) this.model;
		for (int count = 0; count < length; count++) {
			node = model.characters.get(start);
			// paragraph breaks and rules close a block that has to go as well
			if (this.model.charAt(start) == '\n'
					|| node instanceof HorizontalRuleElement) {
				// The paragraph after the break is merged into the current one, dropped from the
				// renderer and reported through paragraphs.
				spans = renderer.getParagraphsInRange(start, 2);
				renderer.joinParagraphs(spans[0], spans[1]);
				paragraphs.addElement(spans[1]);
				renderer.removeParagraph(spans[1]);
			}
			// The character is reset and removed from both the text and the renderer in the same
			// step so their offsets agree.
			node.reset();
			model.characters.removeAt(start);
			renderer.deleteText(start, 1);
		}

	}

	/**
	 * Like removeCharacters but without joining: a newline or rule records the paragraph it ends,
	 * and only the text is deleted.
	 */
	protected void extractCharacters(int start, int length, Vector paragraphs) {
		CharacterNode node;
		DocumentEditor model = (DocumentEditor) this.model;
		for (int count = 0; count < length; count++) {
			node = model.characters.get(start);
			if (this.model.charAt(start) == '\n'
					|| node instanceof HorizontalRuleElement) {
				paragraphs.addElement(renderer.findParagraphAt(start));
				renderer.deleteText(start, 1);
			} else {
				renderer.deleteText(start, 1);
			}
			node.reset();
			model.characters.removeAt(start);
		}
	}

	public ItemGroup deleteRow(int row) throws ArrayIndexOutOfBoundsException {
		// A bad index throws ArrayIndexOutOfBoundsException.
		Row currentRow = (Row) rows.elementAt(row);
		Cell cells[] = currentRow.getCells();
		int start = currentRow.getStartColumn();
		int length = currentRow.getSpanLength();
		// The row's paragraphs plus the one after it, returned with the section.
		Span spans[] = this.model.getCellRange(start, length + 1);

		Vector removedParagraphs = new Vector();
		DocumentEditor model = (DocumentEditor) this.model;
		int pos = currentRow.getEndColumn();
		// The cell starting right after the row, in this table or an enclosing one; a cell of the
		// enclosing table only counts when it starts exactly there.
		Cell cellAtPosition = getCellAtOrigin(pos);
		Span span = null;
		Span span1 = null;
		TableGrid table;
		if (cellAtPosition == null
				&& null != (table = this.model.lookupRange(pos))
				&& null != (cellAtPosition = table.getCellAtOrigin(pos)) && cellAtPosition.getStartPosition() != pos)
			cellAtPosition = null;
		// The row's first paragraph takes the place of the paragraph that
		// follows the row
		if (cellAtPosition != null) {
			// The first paragraph of the row's first cell replaces the first paragraph of that
			// following cell, so the span object outlives the row's removal.
			span1 = cellAtPosition.firstElement();
			span = currentRow.findCell(0).firstElement();
			cellAtPosition.removeChild(span1);
			cellAtPosition.insertAt(0, span);
		} else if (pos != -1) {
			// Otherwise, when the next paragraph belongs to an enclosing table's cell, the row's
			// first paragraph takes its place in that cell's list.
			span1 = this.model.getCellAt(pos);
			span = currentRow.findCell(0).firstElement();
			TableGrid table1;
			if (null != (table1 = this.model.lookupRange(pos))) {
				Cell targetCell = table1.getCellAt(pos);
				targetCell
						.insertAt(targetCell.indexOfChild((Object) span1),
								span);
				targetCell.removeChild(span1);
			}
		}
		// Deletes the row's characters; paragraphs joined along the way are collected.
		removeCharacters(start, length, removedParagraphs);
		// The kept span copies every layout property of the paragraph it replaced.
		if (span1 != null) {
			span.setParent(span1.getParent());
			span.setAlignment(span1.getAlignment());
			span.setPriority(span1.getPriority());
			span.setIndent(span1.getIndent());
			span.setLevel(span1.getLevel());
			span.setLength(span1.getLength());
			span.setOrder(span1.getOrder());
			span.setKind(span1.getKind());
			span.setMode(span1.getMode());
		}
		// Text held on the row element is kept unless the editor has a pending index: it goes to
		// the previous row, or for the first row to the table element or the cell text store.
		if (1 < rows.size() && null != currentRow.element.getText()) {
			if (null == model.getPendingIndex()) {
				if (0 < row)
					((Row) rows.elementAt(row - 1)).element
							.appendText(new StringBuffer(currentRow.element.getText()));
				else if (null == sortedIndex && null == nodeName)
					owner.appendText(new StringBuffer(currentRow.element.getText()));
				else
					setCellText((CharSequence) currentRow.element.getText());
			}
			currentRow.element.clearText();
		}

		// Removes the tr and any section left empty by that.
		reparentNode((HtmlElement) currentRow.getOwner().getParent(), currentRow
				.getOwner());

		Point previous = null;
		int cellCount = currentRow.cells.size();
		// Right to left over the row: each cell spanning down from above loses one row of span,
		// once per cell even when it has several placeholders here. A spanning cell starting in
		// this row takes its placeholders in the covered rows with it.
		for (int col = cellCount - 1; col >= 0; col--) {
			Cell cell = currentRow.cellAt(col);
			int rowSpan = cell.getRowSpan();
			int colSpan = cell.getColSpan();

			if (cell.getRowCount() == 1
					&& cell.getPosition() != null) {
				Point position = cell.getPosition();
				if (!position.equals(previous)) {
					Row prevRow = getRow(position.y);
					Cell prevCell = prevRow.cellAt(position.x);
					int prevRowSpan = prevCell.getRowSpan();
					if (prevRowSpan > 1)
						prevCell.setRowSpan(prevRowSpan - 1);
				}
				previous = position;
			} else if (rowSpan > 1 || colSpan > 1) {
				Point position = new Point(col, row);
				int nextRowIndex = row + rowSpan;
				for (int i = row; i < nextRowIndex; i++) {
					Row nextRow = getRow(i);
					int nextRowCount = nextRow.cells.size();
					for (int j = col + colSpan - 1; j >= col
							&& j < nextRowCount; j--) {
						Cell spanning = nextRow.cellAt(j);
						if (spanning.getRowCount() == 1
								&& position.equals(spanning.getPosition()))
							nextRow.removeCell(j);
					}
				}
			}
		}
		rows.removeElementAt(row);

		// Placeholders are rebuilt for the new row indexes.
		removeSpanned();
		fillSpans();

		// Returns the removed cells and the paragraphs around them.
		return new StyledSection(start, length, cells, spans, this,
				StyledSection.KIND_PARAGRAPH);
	}

	/**
	 * Removes node from root, then walks up removing each ancestor left without children, stopping
	 * at the first that still has children or at the table element.
	 */
	void reparentNode(HtmlElement root, HtmlElement node) {
		if (null == root || null == node)
			throw new IllegalArgumentException("can't remove node " + node);
		if (!node.isDescendant((TreeNode2) root))
			throw new IllegalArgumentException();
		root.removeNode(node, true);
		HtmlElement tableNode = root;
		while (!tableNode.getTagName().equalsIgnoreCase("table")) {
			tableNode = (HtmlElement) root.getParent();
			if (root.getChildCount() == 0) {
				tableNode.removeNode(root, true);
				root = tableNode;
			} else
				break;
		}
	}

    /**
     * Vector of Spans kept in offset order.
     */
    class SortedElementList extends Vector {

        /**
         * Null is ignored and a span of depth 0 goes first. Others go before the first span
         * starting at or after their end, or at the end when they start at or after the last
         * span's end; a span overlapping the others is dropped. With [0,5) and [10,15), [5,10)
         * goes between them.
         */
        void insertSorted(final Span value) {
            if (value == null) {
                return;
            }
            if (this.isEmpty()) {
                this.add(value);
            } else {
                if (value.getDepth() == 0) {
                    this.add(0, value);
                } else {
                    final int event = value.getStart();
                    final int end = value.getEnd();
                    int count = 0;
                    Span oldValue = null;
                    int trailEnd = 0;
                    boolean done = false;

                    final Enumeration enumer = this.elements();
                    while (enumer.hasMoreElements()) {
                        oldValue = (Span) enumer.nextElement();
                        final int offset = oldValue.getStart();
                        trailEnd = oldValue.getEnd();
                        if (end <= offset) {
                            this.add(count, value);
                            done = true;
                            break;
                        }
                        count++;
                    }
                    if (!done && trailEnd <= event) {
                        this.add(value);
                    }
                }
            }
        }

  }

    private Collection items;

    /**
     * Removes the column from the grid and the tree and returns a section describing the removed
     * characters and frames.
     */
    public ItemGroup collectColumn(final int column) throws ArrayIndexOutOfBoundsException {
        int length = 0;
        final Vector pieces = new Vector();
        final Vector others = new Vector(); // check for spanning cells

        // First pass: a frame (start, depth) for every paragraph and nested table of the column's
        // real cells, taken before anything is removed.
        for (int i = 0; i < this.getRowCount(); i++) {
            final Row row = this.getRow(i);
            if (row.cells.size() > column) {
                final Cell cell = (Cell) row.cells.elementAt(column);
                if (cell.getRowCount() != 1) { // not a copy of a spanning cell
                    for (int j = 0; j < cell.size(); j++) {
                        final Object item = cell.get(j);
                        if (item instanceof Span) {
                            others.addElement(new Point(((Span) item).getStart(), ((Span) item).getDepth()));
                        } else { // nested TableGrid
                            others.addElement(new Point(((TableGrid) item).getTopOffset(), ((TableGrid) item).getTableHeight()));
                        }
                    }
                }
            }
        }
        final Vector cells = new Vector();
        Point lastSpan = null;
        int correction = 1;
        for (int i = 0; i < this.getRowCount(); i++) {
            final Row row = this.getRow(i);
            if (row.cells.size() > column) {
                final Cell cell = (Cell) row.cells.elementAt(column);

                // A real cell: its element leaves the tr, its characters are extracted with their
                // paragraphs, and the placeholders of its span are removed; the rows it spans are
                // skipped.
                if (cell.getRowCount() == 0) { // origin of a cell
                    row.getOwner().removeNode(cell.getParentElement(), true); // weed out unwanted blocks.
                    final int offset = cell.getEndPosition();
                    length += cell.getSpanLength(); // number of characters
                    cells.addElement(cell);
                    this.extractCharacters(cell.getStartPosition(), cell.getSpanLength(), pieces);
                    // here we have to handle the spans!
                    final int cSpan = cell.getColSpan();
                    final int rSpan = cell.getRowSpan();
                    if ((rSpan > 1) || (cSpan > 1)) {
                        final Point topLeft = new Point(column, i);
                        final int rSum = i + rSpan;

                        for (int c = i; c < rSum; c++) {
                            final Row currentRow = this.getRow(c);
                            final int size = currentRow.cells.size();
                            for (int j = column + cSpan - 1; (j >= column) && (j < size); j--) { // from right to left
                                final Cell subCell = currentRow.cellAt(j);
                                if ((subCell.getRowCount() == 1) && topLeft.equals(subCell.getPosition())) {
                                    currentRow.removeCell(j);
                                }
                            }
                        }
                        if (rSpan > 1) {
                            i += rSpan - 1; // if the cell is spanning over several rows, adjust the cursor
                        }
                    }
                } else {
                    // A placeholder: the spanning cell loses one column, once per spanning cell;
                    // in row 0 that cell's first paragraph is reported too.
                    if (cell.getPosition() != null) {
                        final Point p = cell.getPosition();
                        Cell originCell = null;
                        try {
                            originCell = this.getRow(p.y).cellAt(p.x);
                        } catch (final Exception e) {
                        }
                        if ((i == 0) && (originCell != null)) { // add the stuff for the first time
                            pieces.addElement(originCell.firstElement());
                        }

                        if (!p.equals(lastSpan) && (originCell != null)) {
                            final int cSpan = originCell.getColSpan();
                            if (cSpan > 1) {
                                originCell.setColSpan(cSpan - 1);
                            }
                        }
                        lastSpan = p;
                    }
                }
                // The slot is removed; a row left with no slots is removed and the index stays for
                // the next row.
                row.removeCell(column);
                if (row.cells.isEmpty()) {
                    this.rows.removeElement(row); // get rid of the row
                    i--;
                }
            }
        }
        // Spanned positions are recomputed, and rows with only placeholders are deleted.
        this.mergeSpannedCells();
        this.removeEmptyRows();

        // create all the stuff
        final Cell[] cellSet = new Cell[cells.size()];
        cells.copyInto(cellSet);

        int start = 0;
        if (cellSet.length > 0) {
            start = cellSet[0].getStartPosition();
        }

        pieces.add(this.getFirstRowBounds()); // the outer frame
        final Span[] segs = new Span[pieces.size()];
        pieces.copyInto(segs);
        final Point[] frames = new Point[others.size()];
        others.copyInto(frames);

        return new StyledSection(start, length, cellSet, segs, frames, this, StyledSection.KIND_QUOTE);
    }

    void mergeCell(final Cell firstCell, final Cell secondCell) {
        this.mergeRuns(firstCell.lastElement(), secondCell.firstElement(), firstCell.getParentElement(), secondCell.getParentElement());
    }

    void mergeRuns(final Span span, final Span secondSpan, final TreeNode2 parentNode, final TreeNode2 secondNode) {
        // join runs if necessary
        final DocumentEditor doc = (DocumentEditor) this.model;
        final Hashtable styles = this.model.getDocumentTree().getIds();
        final Hashtable attribs = this.model.getDocumentTree().getNames();
        // Only when both spans are of kind 6, deeper than 1 and directly on their cell elements:
        // the second one's content moves into a new p at the front of its cell element, and its
        // kind is set to 15.
        if ((secondSpan.getKind() == 6) && (secondSpan.getParent() == secondNode) && (secondSpan.getDepth() > 1) && (span.getKind() == 6) && (span.getParent() == parentNode) && (span.getDepth() > 1)) {

            // shift child out!
            secondSpan.setKind((byte) 15);
            final StyledElement paragraph = new StyledElement("p");
            secondNode.insertBefore(paragraph, secondNode.firstChild());
            paragraph.applyStyles(styles, attribs, doc.editor);

            final int end = secondSpan.getEnd();
            final TreeNode2 oldNode = secondSpan.getParent(); // characters used to point to here
            // Characters directly on the cell element switch to the p; elements between the other
            // characters and the cell element are moved under the p with their styles reapplied.
            for (int i = secondSpan.getStart(); i < end; i++) {
                final CharacterNode ci = doc.getChar(i);
                HtmlElement parent = (HtmlElement) ci.getParent();
                if (parent == oldNode) { // this character will be contained by paragraph, so we have to switch the
                    // reference
                    ci.setParent(paragraph);
                } else {
                    if (parent.isDescendant(oldNode) && !parent.contains(paragraph)) {
                        while (parent.getParent() != oldNode) { // shift up
                            parent = (HtmlElement) parent.getParent();
                        }
                        oldNode.removeNode(parent, false);
                        paragraph.appendChild(parent);
                        DocumentUtils.applyStyleRecursive(parent, styles, attribs, doc.editor);
                    }
                }
            }
            secondSpan.setParent(paragraph); // the characters have to be shifted out first
        }
    }

    /**
     * transforms the given list of points into a selection of cells
     *
     * @param points the cell coordinates to join
     * @return the item group necessary for consolidation
     */
    public ItemGroup selectPoints(final ArrayList points) {
        // First pass: the top-left corner among the points, and the bottom-right corner including
        // each real cell's spans.
        final Point minCorner = new Point(-1, -1);
        final Point maxCorner = new Point(-1, -1);
        int prevY = -1;
        Row prevRow = null;
        Point p = null;
        int spanVert = 0;
        int spanHor = 0;

        for (int i = 0; i < points.size(); i++) {
            p = (Point) points.get(i);
            if ((minCorner.x == -1) || ((minCorner.x > p.x) && (minCorner.y >= p.y))) { // search for the uppermost
                // left corner
                minCorner.x = p.x;
                minCorner.y = p.y;
            }
            if ((prevRow == null) || (prevY != p.y)) {
                prevRow = this.getRow(p.y);
                prevY = p.y;
            }
            final Cell cell = prevRow.cellAt(p.x);
            if (cell.getRowCount() == 0) {
                spanHor = (cell.getColSpan() > 1) ? cell.getColSpan() - 1 : 0;
                spanVert = (cell.getRowSpan() > 1) ? cell.getRowSpan() - 1 : 0;
                if ((maxCorner.x == -1) || ((maxCorner.x <= p.x + spanHor) && (maxCorner.y <= p.y + spanVert))) { // search
                    // for lowest right corner
                    maxCorner.x = p.x + spanHor;
                    maxCorner.y = p.y + spanVert;
                }
            }
        }
        // End offset of the top-left cell, used as the section start unless frames were produced.
        int firstIndex = this.getRow(minCorner.y).cellAt(minCorner.x).getEndPosition();
        // second move: copy selected cells in an unsorted list; their characters are in an unsorted list of runs

        int length = 0; // number of selected characters plus character count for vertical spans
        final Vector cells = new Vector();
        final Vector others = new Vector(); // origins of the cells
        final Vector srcNodes = new Vector(); // used for copying operations: this will be the replacement for the runs
        final Vector srcPoints = new Vector(); // the frames
        Cell cell = null; // the cell carrying all the elements of a row
        Point present = null;
        Point origin = new Point(); // only used for checking the origin, so we don't need to create one in every loop
        // In each row of the rectangle the first real cell becomes the row's base, and later real
        // cells are merged into it horizontally.
        for (int i = minCorner.y; i <= maxCorner.y; i++) {
            final Row row = this.getRow(i);
            final int colCount = row.cells.size();
            cell = null;
            for (int j = minCorner.x; (j <= maxCorner.x) && (j < colCount); j++) {
                final Cell ci = row.cellAt(j);
                if ((cell == null) && (ci.getRowCount() == 0)) {
                    cell = ci;
                    cells.add(cell);
                    present = new Point(j, i);
                    others.add(present); // add origin
                    if ((present.x != minCorner.x) || (present.y != minCorner.y)) {
                        length += ci.getSpanLength();
                    }
                } else {

                    if ((cell != null) && (ci.getRowCount() == 0)) {
                        // greedy: collect ItemGroup
                        origin.x = j;
                        origin.y = i;
                        length += ci.getSpanLength();
                        final ItemGroup newStuff = this.transferCell(cell, present, ci, origin, StyledSection.KIND_TABLE, false); // pump
                        // in one stage, handle span later
                        if (newStuff.nodes != null) { // keep an eye on overlaps
                            for (int k = 0; k < newStuff.nodes.length; k++) {
                                if (!srcNodes.contains(newStuff.nodes[k])) {
                                    srcNodes.add(newStuff.nodes[k]);
                                }
                            }
                        }
                        if (newStuff.points != null) {
                            for (int k = 0; k < newStuff.points.length; k++) {
                                if (!srcPoints.contains(newStuff.points[k])) {
                                    srcPoints.add(newStuff.points[k]);
                                }
                            }
                        }
                    }
                }
            }
        }
        final int cellCount = cells.size();
        final Cell base = (Cell) cells.get(0);
        final int last = base.getEndPosition(); // the last cursor plus its length
        // everything at the same level: append the remaining cells to the base cell
        final Point basePoint = (Point) others.get(0);
        // Then every row base is merged vertically into the first one.
        for (int i = 1; i < cellCount; i++) {

            final ItemGroup newStuff = this.transferCell(base, basePoint, (Cell) cells.get(i), (Point) others.get(i), StyledSection.KIND_IMAGE, false);
            if (newStuff.nodes != null) { // keep an eye on overlaps
                for (int k = 0; k < newStuff.nodes.length; k++) {
                    if (!srcNodes.contains(newStuff.nodes[k])) {
                        srcNodes.add(newStuff.nodes[k]);
                    }
                }
            }
            if (newStuff.points != null) {
                for (int k = 0; k < newStuff.points.length; k++) {
                    if (!srcPoints.contains(newStuff.points[k])) {
                        srcPoints.add(newStuff.points[k]);
                    }
                }
            }
        }
        // Reported paragraphs are put in offset order.
        Span[] srcSpans = null;
        if (srcNodes.size() > 0) {
            final Enumeration enumer = srcNodes.elements();
            final SortedElementList elements = new SortedElementList();
            while (enumer.hasMoreElements()) { // change order
                elements.insertSorted((Span) enumer.nextElement());
            }

            srcSpans = new Span[elements.size()];
            elements.copyInto(srcSpans);
        }
        Point[] srcAreas = null;
        if (srcPoints.size() > 0) {
            srcAreas = new Point[srcPoints.size()];
            srcPoints.copyInto(srcAreas);
        }
        // The remaining cell spans the whole rectangle.
        if (maxCorner.x - minCorner.x > 0) {
            base.setColSpan((maxCorner.x - minCorner.x) + 1);
        }
        if (maxCorner.y - minCorner.y > 0) {
            base.setRowSpan((maxCorner.y - minCorner.y) + 1);
        }

        this.removeEmptyRows();
        this.removeEmptyColumns(); // the table might have changed quite a bit
        // When frames were produced, the section starts at the base cell's end and the length
        // drops by the characters between the first cell's end and the base's end.
        if (srcAreas != null) {
            if (length > 0) {
                length -= last - firstIndex;
            }
            firstIndex = last;
        }
        return new StyledSection(firstIndex, length, null, srcSpans, srcAreas, this, StyledSection.KIND_IMAGE);
    }

    /**
     * this method extracts the next neighbour cell in the given direction and adds it to the specified target cell it
     * should be reattached to the location specified The method can be used for joining and for transfer - the point of
     * origin will be set as appropriate but does not have to exist yet
     *
     * @param location the origin to append the given cell to
     * @param dir the direction in which the cell is expected to be found
     * @return the characters from the old cell
     */
    public ItemGroup neighbourCell(final Point location, final ItemGroup dir) {
        Row row = null;
        Cell srcCell = null;
        Cell targetCell = null;
        Point srcPoint = null; // the point where the target is expected at
        Point targetPoint = null; // the point where the cell should be moved to

        // dir is compared by identity: KIND_LIST merges the cell above, KIND_CODE the cell to the
        // left, KIND_TABLE the right neighbour and KIND_IMAGE the cell below. A placeholder
        // neighbour is replaced by its spanning cell.
        if (dir == StyledSection.KIND_LIST) { // upper cell
            row = this.getRow(location.y - 1);
            srcCell = row.cellAt(location.x);
            if (srcCell.getRowCount() == 1) {
                srcPoint = new Point(srcCell.getPosition());
                row = this.getRow(srcPoint.y);
                srcCell = row.cellAt(srcPoint.x);
            } else {
                srcPoint = new Point(location.x, location.y - 1);
            }

            row = this.getRow(location.y);
            targetCell = row.cellAt(location.x);
            targetPoint = new Point(location);
        } else if (dir == StyledSection.KIND_CODE) { // back
            row = this.getRow(location.y);
            srcCell = row.cellAt(location.x - 1);
            if (srcCell.getRowCount() == 1) {
                srcPoint = new Point(srcCell.getPosition());
                row = this.getRow(srcPoint.y);
                srcCell = row.cellAt(srcPoint.x);
            } else {
                srcPoint = new Point(location.x - 1, location.y);
            }

            row = this.getRow(location.y);
            targetCell = row.cellAt(location.x);
            targetPoint = new Point(location);
        } else if (dir == StyledSection.KIND_TABLE) { // right cell => shift cell to the right
            row = this.getRow(location.y);
            srcCell = row.cellAt(location.x);
            srcPoint = new Point(location); // the "anchor" for this selection
            row = this.getRow(location.y);
            targetCell = row.cellAt(location.x + srcCell.getColSpan()); // this is if we are LTR - number of columns!
            targetPoint = new Point(location.x + srcCell.getColSpan(), location.y);
        } else if (dir == StyledSection.KIND_IMAGE) {
            // cell below => shift cell up
            row = this.getRow(location.y);
            srcCell = row.cellAt(location.x);
            srcPoint = new Point(location); // the "anchor" for this selection
            row = this.getRow(location.y + srcCell.getRowSpan());
            targetCell = row.cellAt(location.x);
            targetPoint = new Point(location.x, location.y + srcCell.getRowSpan());
        }

        return this.transferCell(srcCell, srcPoint, targetCell, targetPoint, dir, true);
    }

    // lowest-level

    ItemGroup transferCell(final Cell oldCell, final Point oldLocation, final Cell newCell, final Point newLocation, ItemGroup dir, final boolean cleanup) {

        // Merges newCell into oldCell, first joining the runs where both touch.
        this.mergeCell(oldCell, newCell); // fix runs if necessary

        // newCell's element leaves its row, and its children move into oldCell's element.
        this.getRow(newLocation.y).getOwner().removeNode(newCell.getParentElement(), false); // remove the original
        // node, its contents will be reattached to the paragraph

        DocumentUtils.appendChildrenOf(newCell.getParentElement(), oldCell.getParentElement(), this.model);
        final int last = oldCell.getEndPosition(); // the last cursor plus its length
        int count = newCell.getSpanLength(); // number of characters to be shifted
        final Vector srcPoints = new Vector(); // the full frame
        Span oldSpan = null;
        final int rowSpan = newCell.getRowSpan();
        final int colSpan = newCell.getColSpan();
        final Row oldRow = this.getRow(newLocation.y);
        Span[] segs = null; // these spans are going to be shifted or removed

        // Horizontal merges, and vertical ones where the two cells are next to each other in the
        // text, just move the paragraph objects over; other vertical merges move characters so
        // oldCell's text stays contiguous.
        if (((dir != StyledSection.KIND_IMAGE) && (dir != StyledSection.KIND_LIST)) || (oldCell.getEndPosition() == newCell.getStartPosition())) { // join
            // running spans
            final DocumentEditor doc = (DocumentEditor) this.model;
            final StyledElement oldNode = oldCell.getParentElement(); // characters used to point to here

            for (int k = 0; k < newCell.size(); k++) {
                final Object item = newCell.get(k);
                if (item instanceof Span) {
                    final Span span = (Span) item;
                    final HtmlElement parent = (HtmlElement) span.getParent();
                    // Only runs that hang directly on the removed td or th are repointed to the
                    // receiving element.
                    if (parent.getTagName().equals("td") || parent.getTagName().equals("th")) {
                        final int end = span.getEnd();
                        for (int i = span.getStart(); i < end; i++) {
                            final CharacterNode ci = doc.getChar(i);
                            if (ci.getParent() == parent) { // shift it back up
                                ci.setParent(oldNode);
                            }
                        }
                        span.setParent(oldNode);
                    }
                } else { // nested tableGrid
                    if (((TableGrid) item).getTableNode() == newCell.getParentElement()) { // reference node has been copied
                        ((TableGrid) item).applyTableAttributes(newCell.getParentElement());
                    }
                }
                // Each paragraph or table is appended to oldCell in order.
                oldCell.append(item); // reassemble
            }

            // newCell's slot becomes a placeholder pointing at oldCell, and placeholders of
            // newCell's own span are redirected to it.
            oldRow.removeCell(newLocation.x);
            Cell filler = new Cell(null, null, 0, null);
            filler.setRowCount(1); // copy of the spanning cell
            filler.setPosition(oldLocation.x, oldLocation.y);
            oldRow.insertCell(filler, newLocation.x);

            if ((rowSpan > 1) || (colSpan > 1)) {

                final int rSum = newLocation.y + rowSpan;
                for (int i = newLocation.y; i < rSum; i++) {
                    final Row row = this.getRow(i);

                    final int size = row.cells.size();
                    for (int j = newLocation.x; (j < newLocation.x + colSpan) && (j < size); j++) {
                        final Cell cell = row.cellAt(j);
                        if ((cell.getRowCount() == 1) && newLocation.equals(cell.getPosition())) {
                            cell.setPosition(oldLocation.x, oldLocation.y); // redirect span
                        }
                    }
                }
            }
            // A horizontal merge adds the colspan and sums the widths; a vertical one adds the
            // rowspan and heights and then reports KIND_TABLE.
            if ((dir == StyledSection.KIND_CODE) || (dir == StyledSection.KIND_TABLE)) {
                oldCell.setColSpan(oldCell.getColSpan() + colSpan);
                oldCell.setAttribute("width", this.sumSizes(oldCell.getAttribute("width"), newCell.getAttribute("width")));
            } else if ((dir == StyledSection.KIND_IMAGE) || (dir == StyledSection.KIND_LIST)) { // no change to the columns and insertion/ removal of rows
                oldCell.setRowSpan(oldCell.getRowSpan() + rowSpan);
                oldCell.setAttribute("height", this.sumSizes(oldCell.getAttribute("height"), newCell.getAttribute("height")));
                dir = StyledSection.KIND_TABLE;
            }

            segs = renderer.getParagraphsInRange(oldCell.getStartPosition(), oldCell.getSpanLength());

            if (cleanup) {
                this.removeEmptyRows();
                this.removeEmptyColumns();
            }

        } else { // runs are appended in the base document at the trailing border
            // When newCell ends the table, the paragraph at the bottom is reported as well.
            int removeTrailing = 0;
            if (newCell.getEndPosition() == this.getBottomOffset()) {
                removeTrailing = 1;
            }
            final Vector outSpans = new Vector();

            segs = renderer.getParagraphsInRange(oldCell.getStartPosition(), oldCell.getSpanLength());
            for (int i = 0; i < segs.length; i++) {
                outSpans.addElement(segs[i]);
            }
            segs = null;

            // copy the characters into a buffer and fix the elements at a later stage
            final Vector copyBuffer = new Vector();
            // Clones of newCell's characters: those directly on its element get oldCell's element,
            // the rest keep their parent.
            final int currentStart = newCell.getStartPosition();
            final StyledElement oldNode = newCell.getParentElement(); // characters used to point to here
            final StyledElement parentNode = oldCell.getParentElement(); // and this
            final Hashtable remap = new Hashtable(); // keep a map of all custom items: we have to parse lists as well!
            for (int i = 0; i < count; i++) {
                final CharacterNode ci = this.model.getChar(currentStart + i);
                final CharacterNode newChar = (CharacterNode) ci.clone();
                final HtmlElement parent = (HtmlElement) ci.getParent();

                if (ci instanceof EditSurface) { // keep track of all blocks, they might be used in the list stuff
                    remap.put(ci, newChar);
                }

                if (parent == oldNode) {
                    newChar.setParent(parentNode); // only set the new paragraph, if we don't have smaller elements: copy formatting otherwise
                } else {
                    newChar.setParent(parent); // recycle formatting
                }
                copyBuffer.addElement(newChar);
            }
            // Clones that referenced other cloned items are pointed at the clones.
            final Enumeration enumer = remap.elements();
            while (enumer.hasMoreElements()) // refactor list containment to new blocks
            {
                final EditSurface si = (EditSurface) enumer.nextElement(); // here we have a new element
                CharacterNode key = null;
                if (si instanceof ElementItem) {
                    key = ((ElementItem) si).getParentItem(); // get old stuff
                } else if (si instanceof ElementNode) {
                    key = ((ElementNode) si).getMatch();
                }

                if (key != null) {
                    final Object dest = remap.get(key); // copy of the referenced item, if any
                    if (dest != null) {
                        si.setValue(dest);
                    }
                }
            }

            // find the neighbour cell, also in an enclosing table
            final int nextIndex = oldCell.getEndPosition();
            // The cell right after oldCell, here or in an enclosing table, whose first paragraph
            // is re-linked after the move.
            Cell oldCursor = null;
            oldCursor = this.getCellAtOrigin(nextIndex);
            if (oldCursor == null) {
                final TableGrid outerTable = this.model.lookupRange(nextIndex);
                if (outerTable != null) {
                    oldCursor = outerTable.getCellAtOrigin(nextIndex);
                }
            }

            if (oldCursor != null) {
                oldSpan = oldCursor.firstElement();
            }

            segs = renderer.getParagraphsInRange(newCell.getStartPosition(), newCell.getSpanLength());
            for (int i = 0; i < segs.length; i++) {
                srcPoints.addElement(new Point(segs[i].getStart(), segs[i].getDepth()));
            }

            // copy everything and reattach
            int add = 0; // offset
            Span span = null;
            Span newSpan = null; // the last addition
            final Span firstSpan = newCell.firstElement();

            final int oldStartIndex = newCell.getStartPosition();
            final int oldEndIndex = newCell.getEndPosition(); // we need these values later, but we don't know when newCell gets modified
            Span oldCursor2 = null;
            oldCursor2 = renderer.findParagraphAt(oldEndIndex);
            Cell oldCell2 = null;
            oldCell2 = this.getCellAtOrigin(oldEndIndex);
            if (oldCell2 == null) {
                final TableGrid outerTable = this.model.lookupRange(oldEndIndex);
                if (outerTable != null) {
                    oldCell2 = outerTable.getCellAtOrigin(oldEndIndex);
                }
            }
            // For each paragraph, as many newline slots as its depth are inserted after oldCell
            // and split off as a new paragraph taking the original's parent and kind; nested
            // tables are shifted and appended.
            for (int i = 0; i < newCell.size(); i++) {
                final Object item = newCell.get(i);
                if (item instanceof Span) {
                    span = (Span) item;

                    newSpan = renderer.findParagraphAt(nextIndex + add); // here we start
                    for (int k = 0; k < span.getDepth(); k++) { // the slots the copies overwrite below
                        ((DocumentEditor) this.model).characters.insert(nextIndex + add, new CharacterNode('\n', parentNode));
                    }
                    renderer.extendParagraphAt(nextIndex + add, span.getDepth());
                    renderer.splitParagraph(nextIndex + add + span.getDepth(), newSpan, this.model, false);
                    if (span.getParent() == oldNode) {
                        newSpan.setParent(parentNode);
                    } else {
                        newSpan.setParent(span.getParent()); // for all other elements link to the original style, the new node will be removed anyway
                    }

                    newSpan.setKind(span.getKind());
                    renderer.replaceParagraph(nextIndex + add, span);
                    oldCell.append(newSpan);
                    outSpans.addElement(newSpan);
                    add += span.getDepth();
                } else { // containing TableGrid
                    add += ((TableGrid) item).totalSpan(nextIndex + add);
                    oldCell.append(item);
                    if (((TableGrid) item).getTableNode() == newCell.getParentElement()) { // reference node has been copied
                        ((TableGrid) item).applyTableAttributes(newCell.getParentElement());
                    }
                    final Span[] rowBounds = ((TableGrid) item).getRowBounds();
                    for (int j = 0; j < rowBounds.length; j++) {
                        // add the spans as simple marks
                        newSpan = rowBounds[j];
                        outSpans.addElement(newSpan);
                    }
                }
            }
            outSpans.addElement(this.model.getNextCell(newSpan));

            // place copy buffer
            final DocumentEditor doc = (DocumentEditor) this.model;
            // The cloned characters overwrite the inserted slots.
            for (int i = 0; i < count; i++) {
                doc.characters.set(nextIndex + i, (CharacterNode) copyBuffer.elementAt(i));
            }

            if (oldCursor != null) {
                oldCursor.removeChild(oldSpan);
                oldCursor.insertChild(this.model.getNextCell(oldCell.lastElement()));
            }

            Span split; // the first span of the moved cell

            if (oldCell2 != null) {
                oldCursor2 = oldCell2.firstElement();
                split = firstSpan;
                oldCell2.removeChild(oldCursor2);
                oldCell2.insertAt(0, split); // have to reinsert it at row start
            } else {
                split = firstSpan;
            }
            // The old characters are removed, and the first moved paragraph takes over the
            // properties of the paragraph that followed newCell.
            this.removeCharacters(oldEndIndex, oldEndIndex - oldStartIndex, outSpans);
            split.setParent(oldCursor2.getParent());
            split.setAlignment(oldCursor2.getAlignment());
            split.setKind(oldCursor2.getKind());
            split.setPriority(oldCursor2.getPriority());
            split.setIndent(oldCursor2.getIndent());
            split.setLevel(oldCursor2.getLevel());
            split.setLength(oldCursor2.getLength());
            split.setOrder(oldCursor2.getOrder());
            split.setMode(oldCursor2.getMode());

            oldRow.removeCell(newLocation.x);
            final Cell filler = new Cell(null, null, 0, null);
            filler.setRowCount(1); // move cell
            filler.setPosition(oldLocation.x, oldLocation.y);
            oldRow.insertCell(filler, newLocation.x);

            if ((rowSpan > 1) || (colSpan > 1)) {

                final int rSum = newLocation.y + rowSpan;
                for (int i = newLocation.y; i < rSum; i++) {
                    final Row row = this.getRow(i);

                    final int size = row.cells.size();
                    for (int j = newLocation.x; (j < newLocation.x + colSpan) && (j < size); j++) {
                        final Cell cell = row.cellAt(j);
                        if ((cell.getRowCount() == 1) && newLocation.equals(cell.getPosition())) {
                            cell.setPosition(oldLocation.x, oldLocation.y); // redirect span
                        }
                    }
                }
            }

            // the rest is common stuff
            oldCell.setRowSpan(oldCell.getRowSpan() + rowSpan);
            // The heights are summed with the rowspan added just before.
            oldCell.setAttribute("height", this.sumSizes(oldCell.getAttribute("height"), newCell.getAttribute("height")));

            if (cleanup) {
                this.removeEmptyRows();
                this.removeEmptyColumns();
            }
            if (removeTrailing == 1) {
                outSpans.addElement(this.model.getCellAt(this.getBottomOffset()));
            }
            segs = new Span[outSpans.size()];
            outSpans.copyInto(segs);
        }

        Point[] frames = null;
        if (srcPoints.size() > 0) {
            frames = new Point[srcPoints.size()];
            srcPoints.copyInto(frames);
        }

        // Reports oldCell's old end and the moved character count.
        return new StyledSection(last, count, null, segs, frames, this, dir);
    }

    /**
     * Adds two widths or heights of the same unit: "30%" and "50%" give "80%" (capped at 100%),
     * "100" and "50" give "150". Mixed units, a null or a parse failure return size1 unchanged.
     */
    String sumSizes(String size1, final String size2) {
        try {
            if ((size1 != null) && (size2 != null)) {
                if (size1.endsWith("%") && size2.endsWith("%")) {
                    int s1 = Integer.valueOf(size1.substring(0, size1.length() - 1)).intValue();
                    final int s2 = Integer.valueOf(size2.substring(0, size2.length() - 1)).intValue();
                    s1 += s2;
                    if (s1 > 100) {
                        s1 = 100;
                    }
                    size1 = "" + s1 + "%";
                } else if (!size1.endsWith("%") && !size2.endsWith("%")) {
                    size1 = "" + (Integer.valueOf(size1).intValue() + Integer.valueOf(size2).intValue());
                } // else keep size1
            }
        } catch (final Exception ex) {
        }
        return size1;
    }

    /**
     * calculates the total number of characters for all spans in this table including all spans
     *
     * @param baseline the starting offset of the table
     * @return the value a child table has to add to its root/parent position
     */
    public int totalSpan(final int baseline) {
        // Sums each row's shiftContent results, each row starting where the previous one ended.
        int add = 0;
        final Enumeration enumer = this.rows.elements();
        while (enumer.hasMoreElements()) {
            add += ((Row) enumer.nextElement()).sumCellOffsets(baseline + add);
        }
        return add;
    }

    /**
     * Walks up from the row above row to the first row whose slot at col is not -1 and returns it,
     * -1 if none. rowSpan and colSpan act as the split cell's start row and column and rowLimit as
     * its height; peek shifts the column for rows on the other side of the split.
     */
    private int findFreeRow(final int[][][] raster, int row, final int col, final int rowSpan, final int colSpan, final int rowLimit, final int colLimit, final int colShift) {
        int result = row - 1;

        for (; result >= 0; result--) {
            int peek = 0;
            if (col >= colSpan) { // here we have or had cells above this point
                if ((row >= rowSpan) && (row < rowSpan + rowLimit) && (result < rowSpan)) {
                    peek = colShift - colLimit;
                } else if ((row >= rowSpan + rowLimit) && (result >= rowSpan) && (result < rowSpan + rowLimit)) {
                    peek = colLimit - colShift;
                }
            }
            // -1 marks a free slot in the raster
            if (raster[result][col + peek][0] != -1) {
                break;
            }
        }

        return result;
    }
  static final String DEFAULT_SIZE = "20";
  public static final int DEFAULT_COLSPAN = 1;
  public static final int DEFAULT_ROWSPAN = 1;
  public static final int CELL_NORMAL = 0;
  public static final int CELL_PLACEHOLDER = 1;
  public static final int MODE_ROW = 1;
  public static final int MODE_COLUMN = 2;
  private int[] columnIndices = null;
  private int baseIndex = 0;

  /**
   * Slot [0] holds a cell's extent in units (-1 for a placeholder, -2 past a row's end), [1] its
   * new span and [2] its old span. For every row except exRow and the split cell's lower rows,
   * extents are added from the left until passing minWidth; the smallest such total is returned:
   * the next cell boundary past minWidth in any row.
   */
  private int findMinExtent(int[][][] spans, int minWidth, int exRow, int startRow, int startCol, int spanCellHeight, int spanCellWidth, int exRowExtent, int count, int colCount) {
    int furthest = -1;
    for (int i = 0; i < count; i++) {
      if (i != exRow && !(i > startRow && i < (startRow + spanCellHeight) )) {
        int extent = 0;
        for (int j = 0; j < colCount; j++) {

          if ((spans[i][j][0] <= -1) && (spans[i][j][2] == 0)) {
            if (spans[i][j][0] == -2) {
              extent = -1;
              break;
            }
            continue;
          } else {
            if (spans[i][j][0] != -1) {
              extent += spans[i][j][0];
            } else {
              int foundRow = findFreeRow(spans, i, j, startRow, startCol, spanCellHeight, spanCellWidth, exRowExtent);
              int spanModifier = 0;

              if (j >= startCol) {
                if ((i >= startRow) && (i < (startRow + spanCellHeight)) && (foundRow < startRow)  ) {
                  spanModifier = exRowExtent - spanCellWidth;
                } else if ((i >= (startRow + spanCellHeight)) && ((foundRow >= startRow) && (foundRow < (startRow + spanCellHeight))) ) {
                  spanModifier = spanCellWidth - exRowExtent;
                }
              }

              extent += spans[foundRow][j + spanModifier][0];
            }

            if (extent > minWidth) {
              break;
            }
          }
        }
        if (furthest == -1) {
          furthest = extent;
        } else {
          if (extent != -1) {
            furthest = furthest > extent ? extent : furthest;
          }
        }

      }
    }

    return furthest;
  }

  /**
   * Sets slot [1] to each cell's new span. With one row, the split cell's new columns get 1.
   * Otherwise each cell ending past minWidth counts how many boundaries found with findMinExtent
   * fall inside its extent; a row stops at maxWidth.
   */
  private void markSpans(int[][][] spans, Point cellPos, int cellWidth, int rowCount, int colCount, int cellHeight, int spanCellWidth, int minWidth, int maxWidth) {
    if (rowCount == 1) {
      for (int i = cellPos.x; i < cellPos.x + cellWidth; i++) {
        spans[0][i][1] = 1;
      }
    } else {

      for (int i = 0; i < rowCount; i++) {
        int cellsPerRow = 0;
        if (!(i > cellPos.y && i < (cellPos.y + cellHeight) )) {
          for (int j = 0; j < colCount; j++) {
            if (((spans[i][j][0] <= -1) && (spans[i][j][2] <= 0)) || cellsPerRow >= maxWidth || spans[i][j][0] == -2) {
              if (cellsPerRow >= maxWidth) {
                break;
              }
            } else if (spans[i][j][0] == -1 && spans[i][j][2] > 0) {
              int foundRow = findFreeRow(spans, i, j, cellPos.y, cellPos.x, cellHeight, cellWidth, spanCellWidth);
              int spanModifier = 0;

              if (j > cellPos.x) {
                if (foundRow == cellPos.y) {
                  spanModifier = cellWidth - spanCellWidth;
                }
              }

              cellsPerRow += spans[foundRow][j + spanModifier][0];
            } else {
              int pos = cellsPerRow;
              // Example from spanCells: a column is 4 units and the split halves are 2 each, so a
              // cell above the split column finds boundaries at 2 and 4 and gets span 2.
              if (cellsPerRow + spans[i][j][0] > minWidth) {

                int startPos = pos;
                int maxSpan = 0;

                while ((pos < startPos + spans[i][j][0]) && (pos != -1)) {
                  pos = findMinExtent(spans, pos, i, cellPos.y, cellPos.x, cellHeight, cellWidth, spanCellWidth, rowCount, colCount);
                  maxSpan++;
                }

                spans[i][j][1] = maxSpan;
              }
              cellsPerRow += spans[i][j][0];
            }
          }
        }
      }
    }
  }

  /**
   * Splits the cell at the given position into the given number of columns,
   * adjusting the column spans of the other rows.
   */
  public ItemGroup spanCells(Point startCell, int spanWidth, int spanHeight) {
    // Rows are taken from the table's offset range, so startCell.y indexes them in table order.
    int rowCount = getRowCount();
    int colCount = getColumnCount();
    int cellWidth;
    Row[] rows = getRowsInRange(getTopOffset(), getTableHeight());
    Cell mainCell = rows[startCell.y].cellAt(startCell.x);
    int preSpan = mainCell.getColSpan();
    int holdWidth = 0;

    if (spanWidth < preSpan) {
      cellWidth = colCount + preSpan;
    } else {
      cellWidth = colCount + spanWidth;
    }

    int[][][] spans = new int[rowCount][cellWidth][3] ; //[rows][cells][control, placement, preSpan]
    int tableExtent = 0;
    int spanCellWidth = 0;
    // Units: an ordinary column is divCellSpanVal wide and each new part cellSpanVal. Splitting a
    // one-column cell in two gives cellSpanVal 2 and divCellSpanVal 4, so the halves are 2 units
    // each.
    int cellSpanVal = preSpan * spanWidth;
    int divCellSpanVal = cellSpanVal * spanWidth / preSpan;
    int maxWidth = cellSpanVal * spanWidth;

    for (int i = 0; i < rowCount; i++) {
      Row row = getRow(i);

      // The split row is laid out with the new parts at the split position and the cells right of
      // it shifted by spanWidth - preSpan; tableExtent sums the extent left of the split cell and
      // is where markSpans starts.
      if (i == startCell.y) {
        for (int j = 0; j < colCount + spanWidth - preSpan; j++) {
          int currCellWidth = row.size();
          if (j < startCell.x) {
            if (j >= currCellWidth) {
              spans[i][j][0] = -2;
              spans[i][j][2] = 0;
            } else {
              Cell cell = rows[i].cellAt(j);
              if (cell.getRowCount() == 0) {
                spans[i][j][2] = cell.getColSpan();
                spans[i][j][0] = divCellSpanVal * spans[i][j][2];
                tableExtent += spans[i][j][0];
              } else {
                spans[i][j][0] = -1;
                if (cell.getPosition() == null || cell.getPosition().x != j) {
                  spans[i][j][2] = 0;
                } else {
                  spans[i][j][2] = rows[cell.getPosition().y].cellAt(cell.getPosition().x).getColSpan();
                }
                tableExtent += spans[i][j][2] * divCellSpanVal;
              }
            }
          } else if (j >= startCell.x && j < startCell.x + spanWidth) {
            spans[i][j][0] = cellSpanVal;
            spans[i][j][2] = 1;
          } else {
            if (currCellWidth > j - spanWidth + preSpan) {
              Cell cell = rows[i].cellAt(j - spanWidth + preSpan);
              if (cell.getRowCount() == 0) {
                spans[i][j][2] = cell.getColSpan();
                spans[i][j][0] = divCellSpanVal * spans[i][j][2];
              } else {
                spans[i][j][0] = -1;
                if (cell.getPosition() == null || cell.getPosition().x != j - spanWidth + preSpan) {
                  spans[i][j][2] = 0;
                } else {
                  spans[i][j][2] = rows[cell.getPosition().y].cellAt(cell.getPosition().x).getColSpan();
                }
              }
            } else {
              spans[i][j][0] = -2;
              spans[i][j][2] = 0;
            }
          }
        }
      } else {
        // Other rows copy their cells' extents; placeholders get -1 with the origin's colspan
        // where they start a span, and slots past the row's end get -2.
        int currCellWidth = rows[i].size();
        for (int j = 0; j < currCellWidth; j++) {
          Cell cell = rows[i].cellAt(j);
          if (cell.getRowCount() == 0) {
            spans[i][j][2] = cell.getColSpan();
            spans[i][j][0] = divCellSpanVal * spans[i][j][2];
          } else {
            spans[i][j][0] = -1;

            if (cell.getPosition() != null && cell.getPosition().x == j) {
              spans[i][j][2] = rows[cell.getPosition().y].cellAt(cell.getPosition().x).getColSpan();
            } else {
              spans[i][j][2] = 0;
              if (cell.getPosition() == null) {
                spans[i][j][0] = -2;
              }
            }
          }
        }

        for (int j = currCellWidth; j < colCount; j++) {
          spans[i][j][0] = -2;
          spans[i][j][2] = 0;
        }
      }
    }

    // maxWidth is passed as the right edge of the split cell.
    markSpans(spans, startCell, spanWidth, rowCount, cellWidth, mainCell.getRowSpan(), preSpan, tableExtent, tableExtent + maxWidth);


    StyledSection selection = null;
    Span lastSpan = null;

    Vector sumSpans = new Vector();
    StyledSection sumSection = null;
    int position = mainCell.getEndPosition();
    int length = spanWidth-1;
    int lastCell = 0;


    String tWidthStr = mainCell.getAttribute("width");
    String tHeightStr = mainCell.getAttribute("height");
    boolean doCompensate = false;

    // The cell's width is divided among the parts: "60" in 2 gives "30", "50%" in 3 gives "16%".
    // An unparsable width is dropped.
    if (tWidthStr != null) {
      try {
        if (tWidthStr.indexOf("%") != -1) {
          doCompensate = true;
          maxWidth = Integer.parseInt(tWidthStr.substring(0, tWidthStr.length() - 1));
          tWidthStr = Integer.toString(maxWidth / spanWidth) + "%";
        } else {
          maxWidth = Integer.parseInt(tWidthStr);
          tWidthStr = Integer.toString(maxWidth / spanWidth);
        }
      } catch (Exception e) {
        tWidthStr = null;
      }
    }
    int preSpanHeight = mainCell.getRowSpan();
    Object targetElem = null;
    Object targetCell = null;
    Object targetRow = null;
    DocumentEditor editor = (DocumentEditor)model;
    Hashtable styleSheet = editor.context.getIds();
    Hashtable attributeMap = editor.context.getNames();

    for (int i = 0; i < rowCount; i++) {
      if (i == startCell.y) {
        int len;

        Span span;
        Cell prevCell = null;

        len = (rows[i].cellAt(startCell.x)).getEndPosition();
        span = model.getCellAt(len);

        // The cell referencing the paragraph after the split cell, possibly in an enclosing table,
        // is found so it can be re-linked.
        if (len == getBottomOffset()) {
          TableGrid table = model.lookupRange(len);
          if (table != null) {
            prevCell = table.getCellAt(len);
          }
        } else {
          prevCell = getCellAt(len);
        }

        int tRSpan = rows[i].cellAt(startCell.x).getColSpan();
        int rows2Span = rows[i].cellAt(startCell.x).getRowSpan();

        // The cell's old colspan placeholders are removed in every row it covers before new slots
        // are added.
        for (int j = 0; j < rows2Span; j++) {
          for (int k = 1; k < tRSpan; k++) {
            rows[i + j].removeCell(startCell.x + 1);
          }
        }

        for (int j = 0; j < rows2Span; j++) {
          int spanModifier = 0;
          int colSpan;
          if (j == 0) {
            // The cell keeps its element and gets the first part's new span and the divided width.
            // Each further part is a new td with the cell's attributes except width and height,
            // placed after the previous part's element, plus placeholders for its extra columns.
            Cell cell = rows[i].cellAt(startCell.x);
            cell.setColSpan(spans[i][startCell.x][1]);
            cell.setRowSpan(rows2Span);
            cell.setAttribute("width", tWidthStr);
            TreeNode2 prevElem = rows[i].cellAt(startCell.x).getParentElement();
            StyledElement parent = rows[i].getOwner();

            for (int k = 0; k < spanWidth; k++) {
              colSpan = spans[i][startCell.x + k][1];
              if (k != 0) {
                StyledElement cElem = new StyledElement("td");
                Cell newCell = new Cell(tWidthStr, tHeightStr, 0, cElem);
                Set key = mainCell.getAttributeSet().getMap().keySet();

                for (Object aKey : key) {
                  String attrKey = (String)aKey;
                  if (!attrKey.equals("width") && !attrKey.equals("height")) {
                    newCell.setAttribute(attrKey, mainCell.getAttribute(attrKey));
                  }
                }

                newCell.setColSpan(colSpan);
                newCell.setRowSpan(rows2Span);
                newCell.setColumnSpan(cell.getColumnSpan());

                try {
                  lastSpan = newCell.insertParagraph(len);
                  sumSpans.addElement(lastSpan);
                  len = lastSpan.getEnd();
                } catch (Exception exe) {
                }

                rows[i].insertCell(newCell, startCell.x + k + spanModifier);
                parent.insertBefore(cElem, prevElem.nextSibling());
                cElem.applyStyles(styleSheet, attributeMap, editor.editor);
                prevElem = cElem;
              }

              if (colSpan > 1) {
                for (int spanColumn = 1; spanColumn < colSpan; spanColumn++) {
                  Cell newCell = new Cell(tWidthStr, tHeightStr, 0, null);
                  newCell.setRowCount(1);
                  rows[i].insertCell(newCell, startCell.x + k + spanColumn + spanModifier);
                }
              }

              spanModifier += colSpan - 1;
            }

            // The following cell now references the paragraph after the last new part.
            if (prevCell != null) {
              prevCell.removeChild(span);
              prevCell.insertChild(model.getNextCell(lastSpan));
            }
          } else {
            // Lower rows of a multi-row cell get placeholders for every new slot except the first.
            for (int k = spanWidth - 1; k >= 0; k--) {
              colSpan = spans[i][startCell.x + k][1];

              for (int spanColumn = 0; spanColumn < colSpan; spanColumn++) {
                if (k != 0 || spanColumn != 0) {
                  Cell newCell = new Cell(tWidthStr, tHeightStr, 0, null);
                  newCell.setRowCount(1);
                  rows[i + j].insertCell(newCell, startCell.x + 1);
                }
              }
            }
          }
        }

      } else {
        // Rows outside the cell: cells whose span changed get the new colspan and placeholder
        // slots for the added columns, right to left so indexes before j stay valid. Placeholders
        // of spans starting elsewhere are resolved through findFreeRow.
        if (i < startCell.y || i >= (startCell.y + preSpanHeight)) {
          int j = rows[i].size();

          while (j >= 0) {
            if (spans[i][j][1] != 0 || (spans[i][j][2] != 0 && spans[i][j][0] == -1)) {
              if (spans[i][j][0] == -1) {
                int foundRow = findFreeRow(spans, i, j, startCell.y, startCell.x, preSpanHeight, spanWidth, preSpan);
                int spanModifier = 0;

                if (j > startCell.x && foundRow == startCell.y) {
                  spanModifier = spanWidth - preSpan;
                }

                if (spans[foundRow][j + spanModifier][1] == 0) {
                  j--;
                  continue;
                }

              }

              int cSpan2 = 0;
              int rSpan2 = 0;
              int spanModifier = 0;

              if (spans[i][j][1] != 0) {
                cSpan2 = rows[i].cellAt(j).getColSpan();
                rows[i].cellAt(j).setColSpan(spans[i][j][1]);
                rSpan2 = spans[i][j][1] - cSpan2;
              } else {
                cSpan2 = spans[i][j][2];
                int foundRow = findFreeRow(spans, i, j, startCell.y, startCell.x, preSpanHeight, spanWidth, preSpan);

                int spanModifier2 = 0;

                if (j > startCell.x) {
                  if (foundRow == startCell.y) {
                    spanModifier2 = spanWidth - preSpan;
                  }
                }

                rSpan2 = spans[foundRow][j + spanModifier2][1] - cSpan2;
              }

              for (int k = j; k < j + rSpan2; k++) {
                Cell newCell = new Cell("", "");
                newCell.setRowCount(1);
                rows[i].insertCell(newCell, k + cSpan2);
              }
            }

            j--;
          }
        }
      }
    }


    // Distribute the rounding remainder of the width over the new cells
    if (tWidthStr != null) {
      int tTempW = 0;
       if (doCompensate) {
        tTempW = Integer.parseInt(tWidthStr.substring(0, tWidthStr.length() - 1));
      } else {
        tTempW = Integer.parseInt(tWidthStr);
      }


      // A 50% width split in 3 gives 16% each; the remaining 2 go as one extra percent to each of
      // the first two real cells of the row.
      if ((tTempW * spanWidth) != maxWidth) {
        int compensateVal = maxWidth  - (tTempW * spanWidth);
        int col = startCell.x;
        for (int i = 0; i < compensateVal; i++) {
          while (rows[startCell.y].cellAt(col).getRowCount() != 0) col++;
          if (doCompensate) {
            rows[startCell.y].cellAt(col).setAttribute("width", Integer.toString(tTempW + 1) + "%");
          } else {
            rows[startCell.y].cellAt(col).setAttribute("width", Integer.toString(tTempW + 1));
          }
          col++;
        }
      }
    }

    Span origSpan = model.getNextCell(lastSpan);
    sumSpans.addElement(origSpan);

    // Placeholders are rebuilt after the structure change.
    removeSpanned();
    fillSpans();

    if (origSpan != model.getCellAt(this.getBottomOffset())) {
      sumSpans.addElement(model.getCellAt(getBottomOffset()));
    }

    Span[] sumSpansAr = new Span[sumSpans.size()];
    sumSpans.copyInto(sumSpansAr);
    // Reports from the old end of the split cell.
    return new StyledSection(position, length, null, sumSpansAr, this, StyledSection.KIND_BREAK);
  }


  /**
   * The indexes of the row's real cells.
   */
  private int[] unspannedIndices(Row row) {
    int[] fullList = new int[row.size()];
    int actual = 0;

    for (int i = 0; i < fullList.length; i++) {
      if (row.cellAt(i).getRowCount() == 0) {
        fullList[actual++] = i;
      }
    }

    int[] shortList = new int[actual];
    System.arraycopy(fullList, 0, shortList, 0, actual);

    return shortList;
  }

  /**
   * True when candIndices is null, or when some listed line outside [startRow, startRow + rowSpan)
   * has its [1] spans, summed from its first non-zero slot, land exactly on foundRow.
   */
  private boolean canSpanRows(int[][][] allCells, int[] candIndices, int foundRow, int colCount, int startRow, int rowSpan) {
    boolean retVal = false;
    if (candIndices == null) {
      return true;
    }

    for (int i = 0; i < candIndices.length; i++) {
      if (candIndices[i] >= startRow && candIndices[i] < (startRow + rowSpan)) {
        continue;
      }
      int colIndex = 0;

      while (allCells[candIndices[i]][colIndex][1] == 0) {
        colIndex++;
      }

      for (int j = colIndex; j < colCount; j++) {
        if (allCells[candIndices[i]][j][1] != 0) {
          colIndex += allCells[candIndices[i]][j][1];
          if (colIndex == foundRow) {
            retVal = true;
            break;
          } else if (colIndex > foundRow) {
            break;
          }
        }
      }

      if (retVal) {
        return retVal;
      }
    }
    return retVal;
  }

  /**
   * Returns the slot in line startRow where the running sum of [1] spans reaches colIndex,
   * starting from the first non-zero slot; when the line runs out, the last such slot.
   */
  private int findNextColumn(int[][][] allCells, int startRow, int colIndex) {
    int retVal = 0;

    while (allCells[startRow][retVal][1] == 0) {
      retVal++;
    }

    int preSpan = retVal;

    while (preSpan != colIndex) {
      preSpan += allCells[startRow][retVal][1];
      int tempVal = retVal;
      retVal++;
      while (retVal < allCells[startRow].length && allCells[startRow][retVal][1] == 0) {
        retVal++;
      }

      if (retVal == allCells[startRow].length) {
        retVal = tempVal;
        break;
      }
    }


    return retVal;
  }

  /**
   * True when summing the [1] spans of line startRow from its first non-zero slot hits colIndex
   * exactly, false when the sum jumps past it.
   */
  private boolean isSpanAligned(int[][][] allCells, int colIndex, int startRow) {
    int preSpan = 0;

    int fCol = 0;

    while (allCells[startRow][preSpan][1] == 0) {
      preSpan++;
    }

    fCol = preSpan;

    boolean retVal = true;

    while (preSpan != colIndex) {
      preSpan += allCells[startRow][fCol][1];

      if (preSpan > colIndex) {
        retVal = false;
        break;
      } else {
        fCol++;
        while (allCells[startRow][fCol][1] == 0) {
          fCol++;
        }
      }
    }

    return retVal;
  }

  /**
   * Splits the cell at the given grid position into the given number of rows, adding cells and
   * rows where needed and sharing the cell's height among the new cells.
   * 
   * @param origin
   *          the column (x) and row (y) of the cell to split
   * @param rows
   *          the number of rows to split the cell into
   * @return the change made to the table
   */
  public ItemGroup spanRows(Point origin, int rows)
  {
    int tableRows = getRowCount();
    int tableCols = getColumnCount();
    Row[] affected = getRowsInRange(getTopOffset(), getTableHeight());
    // colsVertical holds each row's slot count, and colsVeritcalOrigin those of the rows the cell
    // spans.
    int[] colsVertical = new int[tableRows];
    Cell cellOrigin = affected[origin.y]
        .cellAt(origin.x);
    final int spanCount = cellOrigin.getRowSpan();
    final int[] colsVeritcalOrigin = new int[spanCount];
    for (int i = 0; i < tableRows; i++)
    {
      colsVertical[i] = affected[i]
          .size();
      if (i >= origin.y && i < origin.y + spanCount)
      {
        colsVeritcalOrigin[i - origin.y] = colsVertical[i];
      }
    }
    int gridRows;
    if (rows < spanCount)
    {
      gridRows = tableRows + spanCount;
    }
    else
    {
      gridRows = tableRows + rows;
    }
    // grid[column][row]: [0] height share, [1] row span after the split, [2] row span before it
    int[][][] grid = new int[tableCols][gridRows][3];
    int height = 0;
    int cellW = cellOrigin.getColSpan();
    // Units: an ordinary row is size = rows * rows high and each new part sizeOrigin = spanCount *
    // rows. Splitting a one-row cell in two gives 4 and 2, so the parts are 2 units each, and the
    // cell's rows add up to rows * sizeOrigin.
    int sizeOrigin = spanCount * rows;
    int size = sizeOrigin * rows / spanCount;
    // The split column gets rows - spanCount extra rows: rows above copy their cells' heights, the
    // split rows get sizeOrigin each, and rows below are read shifted by the added rows.
    for (int i = 0; i < tableCols; i++)
    {
      if (i == origin.x)
      {
        for (int j = 0; j < tableRows + rows - spanCount; j++)
        {
          if (j < origin.y)
          {
            if (i < colsVertical[j])
            {
              Cell cell = affected[j].cellAt(i);
              if (cell.getRowCount() == 0)
              {
                grid[i][j][2] = cell.getRowSpan();
                grid[i][j][0] = size * grid[i][j][2];
                height += grid[i][j][0];
              }
              else
              {
                grid[i][j][0] = -1;
                Point ptOrigin = cell.getPosition();
                if (ptOrigin != null && ptOrigin.y == j)
                {
                  grid[i][j][2] = affected[ptOrigin.y].cellAt(ptOrigin.x).getRowSpan();
                }
                else if (ptOrigin != null)
                {
                  grid[i][j][2] = 0;
                }
                else
                {
                  grid[i][j][0] = size;
                  grid[i][j][2] = 1;
                }
                height += grid[i][j][2] * size;
              }
            }
            else
            {
              grid[i][j][0] = size;
              grid[i][j][2] = 1;
              height += size;
            }
          }
          else if (j >= origin.y && j < origin.y + rows)
          {
            grid[i][j][0] = sizeOrigin;
            grid[i][j][2] = 1;
          }
          else
          {
            if (i < colsVertical[j - rows + spanCount])
            {
              Cell cell = affected[j - rows + spanCount].cellAt(i);
              if (cell.getRowCount() == 0)
              {
                grid[i][j][2] = cell.getRowSpan();
                grid[i][j][0] = size * grid[i][j][2];
              }
              else
              {
                grid[i][j][0] = -1;
                Point ptOrigin = cell.getPosition();
                if (ptOrigin != null && ptOrigin.y == (j - rows + spanCount))
                {
                  grid[i][j][2] = affected[ptOrigin.y].cellAt(ptOrigin.x).getRowSpan();
                }
                else if (ptOrigin != null)
                {
                  grid[i][j][2] = 0;
                }
                else
                {
                  grid[i][j][0] = size;
                  grid[i][j][2] = 1;
                }
              }
            }
            else
            {
              grid[i][j][0] = size;
              grid[i][j][2] = 1;
            }
          }
        }
      }
      else
      {
        // Other columns copy their cells' rowspans into the same units; slots past a short row
        // count as ordinary single rows.
        for (int j = 0; j < tableRows; j++)
        {
          if (i < colsVertical[j])
          {
            Cell cell = affected[j].cellAt(i);
            if (cell.getRowCount() == 0)
            {
              grid[i][j][2] = cell.getRowSpan();
              grid[i][j][0] = size * grid[i][j][2];
            }
            else
            {
              grid[i][j][0] = -1;
              Point ptOrigin = cell.getPosition();
              if (ptOrigin != null && ptOrigin.y == j)
              {
                grid[i][j][2] = affected[ptOrigin.y].cellAt(ptOrigin.x).getRowSpan();
              }
              else if (ptOrigin != null)
              {
                grid[i][j][2] = 0;
              }
              else
              {
                grid[i][j][0] = size;
                grid[i][j][2] = 1;
              }
            }
          }
          else
          {
            grid[i][j][0] = size;
            grid[i][j][2] = 1;
          }
        }
      }
    }
    int totalHeight = height + sizeOrigin * rows;
    int colsO = cellOrigin.getColumnSpan();
    // markSpans works on the transposed grid, so the point and the sizes are passed with rows and
    // columns swapped.
    markSpans(grid, new Point(origin.y, origin.x), rows, tableCols, gridRows,
        colsO, spanCount, height, totalHeight);
    Span element = null;
    Vector elements2 = new Vector();
    Vector cells = new Vector();
    String sz = cellOrigin.getAttribute("height");
    String sz2 = cellOrigin.getAttribute("width");
    String cs = Integer.toString(colsO);
    boolean percent = false;
    int originalSize = 0;
    // The height is divided: "60" in 3 gives "20", "50%" in 3 gives "16%", and the remainder is
    // added at the end.
    if (sz != null)
    {
      try
      {
        if (sz.indexOf("%") != -1)
        {
          originalSize = Integer.parseInt(sz.substring(0, sz.length() - 1));
          sz = Integer.toString(originalSize / rows) + "%";
          percent = true;
        }
        else
        {
          originalSize = Integer.parseInt(sz);
          sz = Integer.toString(originalSize / rows);
        }
        cellOrigin.setAttribute("height", sz);
      }
      catch (Exception e)
      {
        sz = null;
      }
    }
    boolean heightCommit = false;
    DocumentEditor style = (DocumentEditor) this.model;
    Hashtable table = style.context.getIds();
    Hashtable attrib = style.context.getNames();
    // newRows is how many grid rows the split rows now take.
    int newRows = 0;
    for (int j = origin.y; j < origin.y + rows; j++)
    {
      newRows += grid[origin.x][j][1];
    }
    int offsetOrigin = 1;
    for (int j = 0; j < origin.y + newRows; j++)
    {
      // Rows down to the cell's own row take their new rowspans.
      if (j <= origin.y)
      {
        for (int x = 0; x < tableCols; x++)
        {
          if (grid[x][j][1] != 0)
          {
            if (x < colsVertical[j])
            {
              affected[j].cellAt(x).setRowSpan(grid[x][j][1]);
            }
          }
        }
      }
      else
      {
        Row row = null;
        int[] columns = null;
        // While lower rows are still within the original span and none of their real cells covers
        // the split columns, the new part goes into the existing row; otherwise a new tr is made.
        if (!heightCommit)
        {
          if (offsetOrigin >= spanCount || j >= getRowCount())
          {
            heightCommit = true;
          }
          else
          {
            row = getRow(j);
            columns = unspannedIndices(row);
            for (int k = 0; k < columns.length; k++)
            {
              if (columns[k] >= origin.x && columns[k] < origin.x + colsO)
              {
                heightCommit = true;
                break;
              }
            }
          }
        }
        if (!heightCommit && canSpanRows(grid, columns, j, tableRows,
            origin.x, colsO))
        {
          // The new td goes after the nearest real cell left of the split column, copying the
          // cell's attributes except width and height.
          if (isSpanAligned(grid, j, origin.x))
          {
            StyledElement tmp = new StyledElement("td");
            TreeNode2 insert = null;
            // The new cell goes after the nearest real cell left of the split column. If there is
            // none, it goes first in the row and t stays at the previous row's end.
            int t = getRow(j - 1).getEndColumn();
            for (int rep = origin.x - 1; rep >= 0; rep--)
            {
              Cell lu = row.cellAt(rep);
              if (lu.getRowCount() == 0)
              {
                t = lu.getEndPosition();
                insert = lu.getParentElement();
                break;
              }
            }
            Span e = model.getCellAt(t);
            Cell laid = cellOf(e);
            int origO = findNextColumn(grid, origin.x, j);
            Cell cell = new Cell(sz2, sz, 0, tmp);
            for (String key : (Set<String>) cellOrigin.getAttributeValues().keySet())
            {
              if (!key.equals("width") && !key.equals("height"))
              {
                cell.setAttribute(key, cellOrigin.getAttribute(key));
              }
            }
            try
            {
              cell.setColumnSpan(Integer.parseInt(cs));
            }
            catch (Exception ex)
            {
              cell.setColumnSpan(0);
            }
            cell.setRowSpan(grid[origin.x][origO][1]);
            cell.setColSpan(cellW);
            try
            {
              element = cell.insertParagraph(t);
              elements2.addElement(element);
              if (elements2.indexOf(model.getNextCell(element)) == -1)
              {
                elements2.addElement(model.getNextCell(element));
              }
            }
            catch (Exception ex2)
            {
              // ignore
            }
            if (laid != null)
            {
              laid.removeChild(e);
              laid.insertChild(model.getNextCell(element));
            }
            row.removeCell(origin.x);
            row.insertCell(cell, origin.x);
            if (insert == null)
            {
              row.getOwner().insertBefore(tmp, row.getOwner().firstChild());
            }
            else
            {
              row.getOwner().insertBefore(tmp, insert.nextSibling());
            }
            tmp.applyStyles(table, attrib, style.editor);
            cells.addElement(cell);
          }
          // Real cells left of the split in that row take their new rowspans.
          for (int k = 0; k < columns.length; k++)
          {
            if (columns[k] < colsVeritcalOrigin[offsetOrigin])
            {
              int indexCol = columns[k];
              Cell laid = row.cellAt(indexCol);
              int origO = findNextColumn(grid, indexCol, j);
              laid.setRowSpan(grid[indexCol][origO][1]);
            }
          }
          offsetOrigin++;
        }
        else
        {
          // A new tr goes right after the previous row's element, or before the current row, or at
          // the end of the table; it holds the new part at the split column and placeholders for
          // the slots before it.
          StyledElement tmp = new StyledElement("tr");
          StyledElement ins = new StyledElement("td");
          if (0 < j && null != (row = getRow(j - 1)))
          {
            StyledElement tn = row.getOwner();
            tn.getParent().insertBefore(tmp, tn.nextSibling());
          }
          else if (null != (row = getRow(j)))
          {
            StyledElement tn = row.getOwner();
            tn.getParent().insertBefore(tmp, tn);
          }
          else
          {
            owner.appendChild((TreeNode2) tmp);
          }
          tmp.appendChild((TreeNode2) ins);
          tmp.applyStyles(table, attrib, style.editor);
          row = new Row(tmp);
          for (int k = 0; k < tableCols; k++)
          {
            Cell laid = null;
            if (k == origin.x
                && isSpanAligned(grid, j, k))
            {
              int t = getRow(j - 1).getEndColumn();
              Span e = model.getCellAt(t);
              Cell cell = cellOf(e);
              int origO = findNextColumn(grid, k, j);
              laid = new Cell(sz2, sz, 0, ins);
              for (String key : (Set<String>) cellOrigin.getAttributeValues().keySet())
              {
                if (!key.equals("width") && !key.equals("height"))
                {
                  laid.setAttribute(key, cellOrigin.getAttribute(key));
                }
              }
              try
              {
                laid.setColumnSpan(Integer.parseInt(cs));
              }
              catch (Exception ex)
              {
                laid.setColumnSpan(0);
              }
              laid.setRowSpan(grid[k][origO][1]);
              laid.setColSpan(cellW);
              try
              {
                element = laid.insertParagraph(t);
                elements2.addElement(element);
                if (elements2.indexOf(model.getNextCell(element)) == -1)
                {
                  elements2.addElement(model.getNextCell(element));
                }
              }
              catch (Exception ex2)
              {
                // ignore
              }
              if (cell != null)
              {
                cell.removeChild(e);
                cell.insertChild(model.getNextCell(element));
              }
              cells.addElement(laid);
              ins.applyStyles(table, attrib, style.editor);
            }
            else
            {
              if (k < colsVeritcalOrigin[offsetOrigin - 1])
              {
                laid = new Cell("", "");
                laid.setRowCount(1);
              }
              else
              {
                continue;
              }
            }
            row.addCell(laid);
          }
          insertRow(row, j);
        }
      }
    }
    // The remainder of the height division goes to the first parts, one unit each: 50% in 3 gives
    // 17, 17 and 16.
    if (sz != null)
    {
      int rheight = 0;
      if (percent)
      {
        rheight = Integer.parseInt(sz.substring(0, sz.length() - 1));
      }
      else
      {
        rheight = Integer.parseInt(sz);
      }
      if (rheight * rows != originalSize)
      {
        Row[] usage = getRowsInRange(getTopOffset(), getTableHeight());
        int difference = originalSize - rheight * rows;
        for (int j = 0; j < difference; j++)
        {
          if (percent)
          {
            usage[origin.y + j].cellAt(origin.x).setAttribute("height",
                Integer.toString(rheight + 1) + "%");
          }
          else
          {
            usage[origin.y + j].cellAt(origin.x).setAttribute("height",
                Integer.toString(rheight + 1));
          }
        }
      }
    }
    // The paragraph after the last new part is reported once, and moved to the end when it sits at
    // the table's bottom.
    Span remap = model.getNextCell(element);
    if (elements2.indexOf(remap) == -1)
    {
      elements2.addElement(remap);
    }
    else
    {
      if (remap.getStart() == getBottomOffset())
      {
        if (!elements2.isEmpty() && remap != elements2.get(elements2.size() - 1))
        {
          if (elements2.remove(remap))
          {
            elements2.addElement(remap);
          }
        }
      }
    }
    int topOffset = getTopOffset();
    int tableHeight = getTableHeight();
    // Placeholders are rebuilt; the offsets captured just before are the ones returned.
    this.removeSpanned();
    this.fillSpans();
    if (remap != this.model.getCellAt(getBottomOffset()))
    {
      Span nail = this.model.getCellAt(getBottomOffset());
      if (elements2.indexOf(nail) == -1)
      {
        elements2.addElement(nail);
      }
    }
    Span[] embedded = new Span[elements2.size()];
    elements2.copyInto(embedded);
    Cell[] ownedCells = new Cell[cells.size()];
    cells.copyInto(ownedCells);
    return new StyledSection(topOffset, tableHeight, ownedCells, embedded, this,
        StyledSection.KIND_RULE);
  }

  // looks the cell up in this table when the element's table node is ours, else in the table
  // found at the element's offset
  private Cell cellOf(Span e)
  {
    // An offset at the bottom belongs to whatever follows the table, so it is always looked up
    // through lookupRange.
    int loc = e.getStart();
    TableGrid table = null;
    if (getBottomOffset() == loc || !(owner == ((HtmlElement) e.getParent()).findAncestor(
        "table", null, false, null)))
    {
    }
    else
    {
      table = this;
    }
    if (null != table)
    {
      return table.getCellAt(loc);
    }
    else
    {
      table = model.lookupRange(loc);
      if (null == table)
      {
        return null;
      }
      return table.getCellAt(loc);
    }
  }

  /**
   * Returns whether a position is the table's bottom offset or the offset of one of its rows.
   * 
   * @param rowPos
   *          the position to test
   * @return whether the position starts a row of this table
   */
  public boolean isRowInTable(int rowPos)
  {
    // The bottom offset counts as a row start.
    if (getBottomOffset() == rowPos)
    {
      return true;
    }
    else
    {
      if (!containsRow(rowPos))
      {
        return false;
      }
      for (Enumeration en = rows.elements(); en.hasMoreElements();)
      {
        Row row = (Row) en.nextElement();
        if (row.getStartColumn() == rowPos)
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns whether a position is the last one in its cell.
   * 
   * @param rowPos
   *          the position to test
   * @return whether the position is the last one of its cell
   */
  public boolean isLastInRow(int rowPos)
  {
    // True for the last character of the cell holding the offset.
    if (!containsRow(rowPos))
    {
      return false;
    }
    Cell cell = this.getCellAt(rowPos);
    return rowPos == cell.getEndPosition() - 1;
  }

  /**
   * Returns whether a position is the last one in its cell and that cell has a length of 1.
   * 
   * @param rowPos
   *          the position to test
   * @return whether the position is the only one of its cell
   */
  public boolean isLastUnspanned(int rowPos)
  {
    if (!containsRow(rowPos))
    {
      return false;
    }
    Cell cell = this.getCellAt(rowPos);
    // Requires both that the offset is the cell's last one and that the cell spans a single
    // character.
    if (cell.getEndPosition() - 1 == rowPos && cell.getSpanLength() == 1)
    {
      return true;
    }
    return false;
  }

  /**
   * Creates a row with no cells and appends it to the table.
   * 
   * @return the empty row
   */
  public Row newEmptyRow()
  {
    // The row has no tr element; attribute and owner access on it need setElement first.
    Row row = new Row(null);
    appendRow(row);
    return row;
  }

  /**
   * Creates a snapshot of the offsets of the table, its rows and its cells.
   * 
   * @return a snapshot object.
   */
  public TableSnapshot createSnapshot()
  {
    // Records row starts and ends in table order, and the start and end of real cells only.
    TableSnapshot snap = new TableSnapshot();
    snap.setTopOffset(getTopOffset());
    snap.setBottomOffset(getBottomOffset());
    for (Enumeration en = rows.elements(); en.hasMoreElements();)
    {
      Row row = (Row) en.nextElement();
      snap.addRowEndOffset(row.getEndColumn());
      snap.addRowOffset(row.getStartColumn());
      for (Enumeration ss = row.cells.elements(); ss.hasMoreElements();)
      {
        Cell cell = (Cell) ss.nextElement();
        if (cell.getRowCount() == 0)
        {
          snap.addCellStartOffset(cell.getStartPosition());
          snap.addCellEndOffset(cell.getEndPosition());
        }
      }
    }
    return snap;
  }

  /**
   * Removes the single space of cells whose length is 2, recursing into nested tables, and marks
   * the rows and cells as processed.
   * 
   * @param includeSpaces
   *          when true, no spaces are removed and the cells are only marked
   * @return the change in the number of characters, negative when characters were removed
   */
  public int stripWhitespace(boolean includeSpaces)
  {
    int removed = 0;
    // With both flags set the pass has already run, or the table came from createRows, and 0 is
    // returned.
    if (autoWidth && enabled)
    {
      // whitespace already removed
      return removed;
    }
    for (Enumeration rowe = rows.elements(); rowe.hasMoreElements();)
    {
      Row row = (Row) rowe.nextElement();
      // Rows and cells marked stripped are only skipped while autoWidth is set.
      if (autoWidth && row.stripped)
      {
        continue;
      }
      for (Enumeration celle = row.cells.elements(); celle.hasMoreElements();)
      {
        Cell cell = (Cell) celle.nextElement();
        if (cell.getRowCount() != 1 && (!autoWidth || !cell.stripped))
        {
          // Nested tables are processed first and their removals counted.
          for (Object builder : cell.paragraphs)
          {
            if (builder instanceof TableGrid)
            {
              removed += ((TableGrid) builder).stripWhitespace(includeSpaces);
            }
          }

          if (!includeSpaces && !autoWidth)
          {
            int cursor = cell.getStartPosition();
            CharacterNode fragment = this.model.getChar(cursor);
            NodeKind kind = fragment.getNodeKind();
            // The character is reset and removed from the editor text and the renderer
            // together so their offsets stay in step.
            if (cell.getSpanLength() == 2
                && (fragment.getChar() == ' '
                    || fragment.getChar() == '\u00a0') && (kind == NodeKind.TEXT || kind == NodeKind.LINK_TEXT))
            {
              fragment.reset();
              ((DocumentEditor) model).characters.removeAt(cursor);
              renderer.deleteText(cursor, 1);
              removed--;
            }
          }

          cell.stripped = true;
        }
      }
      row.stripped = true;
    }
    // Placeholders are filled in after a full pass, and both flags then mark the pass as done.
    if (!autoWidth)
    {
      fillSpans();
    }
    this.enabled = true;
    this.autoWidth = true;
    return removed;
  }

  void fillSpans()
  {
    // Walks column by column; getColumnCount is re-read each step since inserted placeholders can
    // widen rows. Each real spanning cell gets placeholders pointing at it over its area, inserted
    // without checking for existing ones, so the rows should hold only real cells at the start, as
    // removeSpanned leaves them.
    int origg = rows.size();
    int cols = getColumnCount();
    for (int col = 0; col < cols; cols = getColumnCount(), col++)
    {
      for (int origx = 0; origx < origg; origx++)
      {
        Row row = getRow(origx);
        if (row.cells.size() > col)
        {
          Cell cell = row.cellAt(col);
          if (cell.getRowCount() == 1)
          {
            continue;
          }
          int w = cell.getColumnSpan();
          int h = cell.getRowSpan();
          if (h > 1 || w > 1)
          {
            if (h > 1 || w > 1)
            {
              if (origg <= origx + h - 1)
              {
                h = origg - origx;
                cell.setRowSpan(h);
              }
              for (int y = origx; y < origx + h && y < origg; y++)
              {
                Row r = null;
                try
                {
                  r = getRow(y);
                }
                catch (Exception e)
                {
                  continue;
                }
                for (int x = col; x < col + w; x++)
                {
                  if (y == origx && x == col)
                  {
                  }
                  else
                  {
                    Cell laid = null;
                    laid = new Cell(null, null, 0, null);
                    laid.setRowCount(1);
                    laid.setPosition(col, origx);
                    // Gaps before column x are padded with placeholders so the cell can be inserted
                    // at x.
                    for (int index = r.size(); index < x; index++)
                    {
                      Cell fillcell = null;
                      fillcell = new Cell(null, null, 0, null);
                      fillcell.setRowCount(1);
                      r.insertCell(fillcell, index);
                    }
                    r.insertCell(laid, x);
                  }
                }
              }
            }
          }
        }
      }
    }
    // Columns left with only placeholders are removed.
    this.removeEmptyColumns();
  }

  // re-scans for spanned cells and removes them from
  // the rows
  void removeSpanned()
  {
    // Drops every placeholder, right to left so indexes stay valid; rows then hold only real cells
    // until fillSpans runs.
    for (Enumeration rowe = rows.elements(); rowe.hasMoreElements();)
    {
      Row row = (Row) rowe.nextElement();
      int last = row.size() - 1;
      for (int x = last; x >= 0; x--)
      {
        Cell cell = row.cellAt(x);
        if (cell.getRowCount() == 1)
        {
          row.cells.removeElementAt(x);
        }
      }
    }
  }

  boolean isRowEmpty(int row)
  {
    // An index past the end is not empty; a row with no slots, or with only placeholders, is.
    if (getRowCount() <= row)
    {
      return false;
    }
    Row r = this.getRow(row);
    int j = r.size();
    for (int i = 0; i < j; i++)
    {
      if (r.cellAt(i).getRowCount() == 0)
      {
        return false;
      }
    }
    return true;
  }

  boolean isColumnEmpty(int test)
  {
    // True when no row has a real cell at the index, including when no row reaches it.
    int j = getRowCount();
    for (int i = 0; i < j; i++)
    {
      Row r = getRow(i);
      if (r.cells.size() > test)
      {
        if (r.cellAt(test)
            .getRowCount() == 0)
        {
          // not empty
          return false;
        }
      }
    }
    return true;
  }

  void removeEmptyColumns()
  {
    int cols = getColumnCount();
    for (int i = 0; i < cols; i++)
    {
      // collectColumn shifts the rest left, so the same index is checked again.
      if (isColumnEmpty(i))
      {
        collectColumn(i);
        i--;
        cols--;
      }
    }
  }

  void removeEmptyRows()
  {
    int rows = getRowCount();
    for (int j = 0; j < rows; j++)
    {
      // deleteRow shifts the rest up, so the same index is checked again.
      if (isRowEmpty(j))
      {
        this.deleteRow(j);
        j--;
        rows--;
      }
    }
  }

  /**
   * "150%" gives 100, "80%" gives 80, "200" gives 200; a value that is not an integer, such as
   * "20px", throws NumberFormatException.
   */
  int parseSize(String sz) throws Exception
  {
    int width = 0;
    String num = new String(sz);
    boolean percent = false;
    if (sz.endsWith("%"))
    {
      num = new String(sz.substring(0, sz.lastIndexOf("%")));
      percent = true;
    }
    width = Integer.parseInt(num);
    if (percent)
    {
      if (width > 100)
      {
        width = 100;
      }
    }
    return width;
  }

  boolean isPercent(String sz)
  {
    if (sz.endsWith("%"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Sets the table node and adds the table's attributes to it.
   * 
   * @param tn
   *          the table node
   */
  public void applyTableAttributes(StyledElement tn)
  {
    // Binds owner. border comes from getTypeName, cellspacing from getStyle, cellpadding from
    // getValue, bgcolor from getColor and bordercolor from getFontName when set, and width from
    // getName when set.
    owner = tn;
    tn.getAttributes().setProperty("border", headerRowGroup.getTypeName());
    tn.getAttributes().setProperty("cellspacing", headerRowGroup.getStyle());
    tn.getAttributes().setProperty("cellpadding", headerRowGroup.getValue());
    if (headerRowGroup.getColor() != null)
    {
      tn.getAttributes().setProperty("bgcolor", headerRowGroup.getColor());
    }
    if (headerRowGroup.getFontName() != null)
    {
      tn.getAttributes().setProperty("bordercolor", headerRowGroup.getFontName());
    }
    String width = headerRowGroup.getName();
    if (width != null)
    {
      tn.getAttributes().setProperty("width", width);
    }
  }

  /**
   * Returns the table node.
   * 
   * @return the table node
   */
  public StyledElement getTableNode()
  {
    return owner;
  }

  /**
   * Converts a table caption into markup that can be placed inside a caption element, with its
   * whitespace collapsed.
   * 
   * @param caption
   *          the text of the caption to convert
   * @param data
   *          the settings needed to do the work
   * @return the caption's markup, or the escaped caption when it cannot be processed
   */
  private static String captionToPlainText(String caption, EditorSettings data)
  {
    // The caption is wrapped in a minimal table so it can be normalized (the configured clean-up)
    // and validated (the DTD parser) in context. Markup that fails either falls back to the
    // escaped text.
    String plain;

    try
    {
      plain = data.getOptions().convert("<table><caption>" + caption
          + "</caption><tr><td/></tr></table>", "");
      new DocumentParser(data).parseWithValidation(plain, data.getLangBase(), null, true, true);
    }
    catch (Exception e1)
    {
      // fall back to the escaped caption text
      return caption.replaceAll("&", "&amp;").replaceAll("<",
          "&lt;").replaceAll(">", "&gt;");
    }

    // Keeps only what lies between the caption tags of the converted text.
    int offset = plain.indexOf("<caption>");
    if (0 <= offset)
    {
      plain = plain.substring(offset + "<caption>".length());
    }
    if (0 <= (offset = plain.indexOf("</caption>")))
    {
      plain = plain.substring(0, offset);
    }

    StringBuffer transfer = new StringBuffer(plain.length());
    try
    {
      String delayedSpaces = null;
      // delayedSpaces holds text whose single trailing space was cut. It is written when the next
      // token arrives, followed by one space if a space was cut, so the trailing space of the last
      // text token is dropped.
      boolean spacesCompressed = true;
      HtmlTokenizer toke = new HtmlTokenizer(new StringReader(plain), false, null, null, null);

      while (-1 != toke.nextToken(!spacesCompressed, false))
      {
        if (null != delayedSpaces)
        {
          transfer.append(delayedSpaces);
          if (spacesCompressed)
          {
            transfer.append(' ');
          }
        }
        delayedSpaces = null;

        int skip = -1;
        String content = toke.getTokenText()
            .toString();

        // token types: -7 processing instruction, -6 doctype, -5 CDATA, -4 comment, -3 tag,
        // -2 text
        switch (toke.getTokenType())
        {
        case -7:
        {
          // For processing instructions, CDATA and comments the opener and closer are written
          // first and the token text is inserted between them at skip: a comment "x" gives
          // "<!--x-->".
          skip = transfer.append("<?").length();
          transfer.append("?>");
          break;
        }
        case -6:
        {
          transfer.append("<!DOCTYPE").append(content).append(">");
          break;
        }
        case -5:
        {
          skip = transfer.append("<![CDATA[").length();
          transfer.append("]]>");
          break;
        }
        case -4:
        {
          skip = transfer.append("<!--").length();
          transfer.append("-->");
          break;
        }
        case -3:
        {
          transfer.append("<").append(content).append(">");
          break;
        }
        case -2:
        {
          int i = content.length();
          if (0 < i)
          {
            // Only one trailing space is cut per text token.
            if (spacesCompressed = (' ' == content.charAt(i - 1)))
            {
              --i;
            }
            if (0 < i)
            {
              // hold the text back; its trailing space is written only if another token follows
              delayedSpaces = content.substring(0, i);
            }
          }
          break;
        }
        default:
          break;
        }
        if (0 < skip && 0 < content.length())
        {
          transfer.insert(skip, content);
        }
      }
      // The last text is written without its cut space.
      if (null != delayedSpaces)
      {
        transfer.append(delayedSpaces);
      }
    }
    catch (IOException bug)
    {
      // A read failure falls back to the escaped converted text.
      return plain.replaceAll("&", "&amp;").replaceAll("<",
          "&lt;").replaceAll(">", "&gt;");
    }
    return transfer.toString();
  }
  public static final int DEFAULT_SPAN = 1;
  public static final String SIDE_NONE = null;
  public static final String SIDE_LEFT = "left";
  public static final String SIDE_RIGHT = "right";
  public static final String SIDE_TOP = "top";
  public static final String SIDE_BOTTOM = "bottom";
  public static final int DEFAULT_OFFSET = 0;
  public static final int MODE_ACTIVE = 1;
  private String text = null;
  private int rowIndex = 0;

  public String getText(final boolean rawText) {
    // With rawText, or when no text is set, the stored value is returned; otherwise the unescaped
    // form is computed once and cached.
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
    // Only a non-empty, changed text with settings goes through captionToPlainText; the cache is
    // cleared in every case.
    if (null == text || null == settings || 1 > text.length() || text.equals(this.text)) {
    }
    else {
      text = captionToPlainText(text, settings);
    }
    cachedText = null;
    this.text = text;
  }

  public String getId() {
    return altText;
  }

  /**
   * Exchanges text with altText, cachedText with nodeName and the two attribute maps, so calling
   * it twice restores the state.
   */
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
   * Ends with exactly the given keys: existing keys keep their position in the LinkedHashMap and
   * new ones are appended. With {a, b, c} and new {b, d}, putAll gives four entries and retainAll
   * leaves b then d. A null or empty map clears all.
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

  /**
   * The caption's align attribute as ALIGN_TOP, ALIGN_BOTTOM, ALIGN_LEFT or ALIGN_RIGHT;
   * ALIGN_NONE when it sets none of them.
   */
  public int getCaptionAlign() {
    String align = getAttribute("align");
    if (SIDE_TOP.equalsIgnoreCase(align)) {
      return ALIGN_TOP;
    }
    if (SIDE_BOTTOM.equalsIgnoreCase(align)) {
      return ALIGN_BOTTOM;
    }
    if (SIDE_LEFT.equalsIgnoreCase(align)) {
      return ALIGN_LEFT;
    }
    return SIDE_RIGHT.equalsIgnoreCase(align) ? ALIGN_RIGHT : ALIGN_NONE;
  }

  public String getAttribute(final String key) {
    String value = null;
    if (null != attributeMap && !attributeMap.isEmpty()) {
      value = (String)attributeMap.get(key);
    }
    return value;
  }

  /**
   * A null key clears all attributes; a null value removes that key.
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
    // Drops the cell text map; deleteRow then moves row text to the table element when nodeName is
    // null too.
    sortedIndex = null;
  }

  public void initCellText() {
    // Creates the map through putText and empties it right away.
    sortedIndex = HtmlElement.putText(sortedIndex, "b", null, null, ensureComparableArray());
    sortedIndex.clear();
  }

  public void setCellText(final CharSequence text) {
    setCellText((Comparable)null, text);
  }

  public void setCellText(final Comparable comparable, final CharSequence text) {
    // The key map is created only when a key is given.
    sortedIndex = HtmlElement.putText(sortedIndex, text, comparable, ensureComparableMap(comparable), ensureComparableArray());
  }

  public String getCellText(final Comparable index) {
    String result = null;
    // The key is mapped through lookupComparable before reading; an unknown key gives null.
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

  public String getFormattedText(final boolean styleAsHtml, final boolean insertLineBreak) {
    String result = null;
    // null when no text map exists; an empty string when joining gives nothing.
    if (null != sortedIndex
        && null == (result = HtmlElement.joinText(sortedIndex, styleAsHtml, insertLineBreak))) {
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
   * One shared single-entry array holding HtmlElement.DEFAULT_KEY, created on first use.
   */
  private final Comparable[] ensureComparableArray() {
    final Comparable[] result;
    if (null != comparableArray) {
      result = comparableArray;
    }
    else {
      comparableArray = result = new Comparable[]{HtmlElement.DEFAULT_KEY};
    }
    return result;
  }

  public void setEditable(final boolean editable) {
    this.editable = editable;
  }

  public boolean isEditable() {
    return editable;
  }

  /** Set once clearCells has cleared the table, and once the table has left the document. */
  private boolean cleared = false;
  private boolean removed = false;

  /**
   * Clears the attributes of the table and of its rows (clearCells; the table command recorded
   * before keeps them for undo).
   */
  public void clearContents() {
    // The attributes of every tr are cleared as well; cell attributes are left alone.
    resetStyle();
    for (int j = 0; j < getRowCount(); j++) {
      getRow(j).clearAttributes();
    }
  }

  public void setCleared(boolean cleared) {
    this.cleared = cleared;
  }

  public void setRemoved(boolean removed) {
    this.removed = removed;
  }

  @Override
  public String toString() {
    return "TableElement@" + hashCode() + " : " + getTopOffset() + " - " + getBottomOffset()
        + " : " + getTableNode();
  }

  int getRowIndex() {
    // The width the table was last placed in, as recorded by setLaidOutWidths; formatColumnWidths
    // and resolveWidths use it.
    return rowIndex;
  }

  /** The outer width the table took in its last layout, 0 before the renderer laid it out. */
  int getNestedLevel() {
    return nestedLevel;
  }

  /** Records the last layout (TableRenderer): the width the table was placed in and the width it took. */
  public void setLaidOutWidths(int available, int width) {
    rowIndex = available;
    nestedLevel = width;
  }

  public void setRowIndex(int rowIndex) {
    // Writes the same field setLaidOutWidths uses for the available width.
    this.rowIndex = rowIndex;
  }

  public void setRowCount(int rowCount) {
    this.rowCount = rowCount;
  }

  public void setColumnCount(int columnCount) {
    this.columnCount = columnCount;
  }

  // Inner class to delimit the range of a style table entry
  public class SpanRange {

    /**
     * Offsets are stored as Integers and looked up with contains, which compares by value.
     */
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

    /**
     * Tables added with doList false wait here until flushInnerTables places them.
     */
    private ArrayList innerTables;

    // this flag signals if we have to inspect the rows for nested tables
    private boolean needsLayout = true;

    /** Set once the cell's paragraphs have had their spaces stripped, so a repeat run skips it. */
    boolean stripped = false;

    /**
     * Counts TableGrid entries in paragraphs; insertAt and removeAt keep it, hasInnerTables and
     * innerTableAt read it.
     */
    private int innerTableCount = 0;

    /**
     * Cached width value from getWidthValue, -1 when unknown.
     */
    private int rowSpanIndex = -1;

    /**
     * Cached width type from getWidthType (0 auto, 1 pixels, 2 percent), -1 when unknown.
     */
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

    /**
     * Span values used when the cell has no element; -1 means unset and reads as 1.
     */
    int rowSpan = -1;

    // Alignment
    int vAlign = 1; // MIDDLE

    // Flags telling whether vertical alignment and width still have to be resolved.
    private boolean valignResolved = true;

    /**
     * True means the width must be read again from the attribute; getWidth clears it after
     * reading.
     */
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
      // setWidth and setHeight write to the element when there is one, so a null given here is
      // passed on to setProperty too.
      setWidth(width);
      setHeight(height);
      rowCount = 0;
      this.columnCount = columnCount;
    }

    /**
     * Inserts a newline owned by the cell's element at start and makes it a paragraph of its own:
     * the extended paragraph is split into a one-character copy in front and the rest shifted by
     * one. That paragraph becomes the cell's, with the cell element as parent and kind 6; an
     * exception is thrown if it does not begin at start.
     */
    public Span insertParagraph(final int start) throws Exception {
      ((DocumentEditor)model).characters.insert(start, new CharacterNode('\n', owner));
      renderer.extendParagraphAt(start, 1);
      Span current = renderer.findParagraphAt(start);
      Span dParagraph = BlockList.copyWithRange(current, start, start + 1);
      renderer.insertBefore((BlockList.DefaultParagraph)current, (BlockList.DefaultParagraph)dParagraph);
      current.setStart(current.getStart() + 1);
      insertChild(dParagraph);
      Span nSpan = renderer.findParagraphAt(start);
      if (nSpan.getStart() != start) {
        throw new Exception("nPos must be in start position of paragraph");
      }
      renderer.replaceParagraph(start, model.getRootCell());
      // If nSpan is already stored, findInsertIndex reports it and insertChild leaves the vector
      // as is.
      insertChild(nSpan);
      nSpan.setParent(owner);
      nSpan.setKind((byte) 6);
      return nSpan;
    }

    /**
     * Only tables whose element lies under this cell's element are handled; their autoWidth is
     * cleared so stripWhitespace runs for them.
     */
    private final void resolveInnerTable(final TableGrid table) {
      if (!table.owner.isDescendant((TreeNode2)owner)) {
        return;
      }

      table.autoWidth = false;
      ArrayList prepare = null;

      try {
        if (null != (prepare = model.collectNodes(owner, null, null))) {
          model.resolveTableRange(prepare, null);
          Iterator it = prepare.iterator();
          TableGrid nested;
          Row row;
          Cell cell;
          // The collected list is read in groups of cell, row and table; each group clears the
          // cell's needsLayout, the row's rowDirty and the table's enabled flag, stopping at the
          // first one already cleared. Errors are ignored and the list is cleared afterwards.
          while (it.hasNext() && (cell = (Cell)it.next()).needsLayout) {
            cell.needsLayout = false;
            if (!(row = (Row)it.next()).rowDirty) {
              break;
            }
            row.rowDirty = false;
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
     * Places every deferred table at its offset position; a table with no slot throws
     * IndexOutOfBoundsException.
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

    public void addInnerTable(final TableGrid table, boolean doList) {
      if (doList) {
        insertInnerTable(table);
      }
      else {
        if (null == innerTables) {
          innerTables = new ArrayList();
        }
        innerTables.add(table);
      }
    }

    /**
     * Returns the index the table went to, its existing index if it is already present, or
     * Integer.MIN_VALUE when no slot was found.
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
     * Empty spans are never stored and yield Integer.MIN_VALUE. The first paragraph of an empty
     * cell goes to slot 0 without a search.
     */
    public int insertChild(final Span element) {
      int offset = 0;
      if (element.isEmpty()) {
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
          // A negative result means the span is already stored; adding MAX_VALUE back gives its
          // index.
          offset += Integer.MAX_VALUE;
        }
      }
      return offset;
    }

    /**
     * Returns the slot for an item covering [start, end): 0 or more is the insertion index, index
     * - Integer.MAX_VALUE marks the target as already stored at index, and Integer.MIN_VALUE means
     * no slot was found. Overlapping an existing paragraph or table throws
     * IllegalArgumentException.
     */
    private int findInsertIndex(final Object target, final int start, final int end) {
      Span span = null;
      try {
        if (null == paragraphs) {
          paragraphs = new Vector();
          return 0;
        }
        Object entry;
        // Fast paths: before a first paragraph starting at or after end, or after everything when
        // the cell ends at or before start. With spans [0,5) and [5,9), a span [9,12) gets index 2
        // at once.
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
        else if (entry instanceof Span && !(span = (Span)entry).isEmpty()) {
          int currStart = span.getStart();
          int currEnd = span.getEnd();

          // Tables seen since the last paragraph ending before start are kept in pending; a
          // paragraph after the item with pending tables ends the scan so the tables decide.
          if (end < currStart && null != pending && 0 < pending.size()) {
            break;
          }
          else if (end <= currStart) {
            return index;
          }
          else if (currEnd == start) {
            // A paragraph ending exactly at start puts the item right after it, unless the next
            // entry already is the target.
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
      // Among pending tables the item goes before the one it ends at, or after the last one ending
      // by its start.
      if (null != pending && 0 < pending.size()) {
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
      // Running off the end without a slot throws IndexOutOfBoundsException.
      if (paragraphs.size() <= index) {
        throw new IndexOutOfBoundsException("unable to calculate insertion index");
      }
      return Integer.MIN_VALUE;
    }

    /**
     * Walks the paragraphs from the end. Nested tables under this cell that are enabled, have
     * autoWidth and have all rows owned by the list pass. Spans must match the list's last entry,
     * which is consumed, and lie under the cell element; with a null list any span passes.
     */
    public boolean canMergeAll(final List containingSpans) {
      Object object;
      TableGrid table = null;
      for (int index = paragraphs.size() - 1; 0 <= index; index--) {
        object = paragraphs.get(index);
        if (object instanceof TableGrid
            && (table = (TableGrid)object).getTableNode().isDescendant((TreeNode2)owner)
            && table.enabled && table.autoWidth && table.allRowsOwnedBy(containingSpans))
          ;
        else if (!(object instanceof Span)) {
          return false;
        }
        else if (null != containingSpans) {
          int lastIndex;
          if (object != containingSpans.get(lastIndex = containingSpans.size() - 1)
              || !((Span)object).getParent().isDescendant(owner)) {
            return false;
          }
          containingSpans.remove(lastIndex);
        }
      }
      return true;
    }

    /**
     * Meant for spans; innerTableCount is not changed here.
     */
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
     * Rebuilds the cell's paragraphs at offset: each span gets a new paragraph of the same depth
     * split off at the running offset, with the old parent and kind, and nested tables shift by
     * their totalSpan. Returns the characters covered; placeholders return 0.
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
          tmp = (Span)renderer.findParagraphAt(offset + shifted);
          renderer.extendParagraphAt(offset + shifted, vbo.getDepth());
          renderer.splitParagraph(offset + shifted + vbo.getDepth(), tmp, model, false);
          tmp.setParent(vbo.getParent());
          tmp.setKind(vbo.getKind());

          renderer.replaceParagraph(offset + shifted, vbo);

          elements.addElement(tmp);
          shifted += vbo.getDepth();
        }
        else { // inner table
          shifted += ((TableGrid)object).totalSpan(offset + shifted);
          elements.addElement(object);
        }
      }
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
     * Returns this cell when one of its paragraphs covers the offset, or the innermost cell of a
     * nested table holding it.
     */
    public Cell findCellAt(final int ctxPos) {
      if (!containsPosition(ctxPos)) {
        return null;
      }
      Object object;
      final Iterator iterator = paragraphs.iterator();
      while (iterator.hasNext()) {
        if ((object = iterator.next()) instanceof Span) {
          if (((Span)object).covers(ctxPos)) {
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
     * Climbs from the element through table ancestors below the cell element to the outermost one
     * and returns the nested table owning it; null when there is none or the cell holds no nested
     * tables.
     */
    public TableGrid findInnerTableIn(HtmlElement v0elm) {
      HtmlElement vChild;
      boolean flushed = true;

      if (0 < innerTableCount) {
        while (null != (vChild = v0elm.findAncestor("table", null, flushed, owner))) {
          flushed = false;
          v0elm = vChild;
        }
      }
      return flushed ? null : findInnerTable((TreeNode2)v0elm);
    }

    /**
     * Uses the element owning the character at the offset.
     */
    public TableGrid innerTableAt(final int ctxPos) throws NullPointerException {
      if (0 >= innerTableCount) {
        return null;
      }
      return findInnerTableIn((HtmlElement)model.getChar(ctxPos).getParent());
    }

    /** Returns the number of components in this vector. */
    public int size() {
      return paragraphs.size();
    }

    /** Returns the first component (the item at index 0) of this vector. */
    public Span firstElement() throws NoSuchElementException {
      Object object = paragraphs.get(0);
      if (object instanceof TableGrid) {
        return ((TableGrid)object).getFirstRowBounds();
      }
      return (Span)object;
    }

    /** Returns the last component of the vector. */
    public Span lastElement() throws NoSuchElementException {
      Object object = paragraphs.lastElement();
      if (object instanceof TableGrid) {
        return ((TableGrid)object).getLastRowBounds();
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
      // Derived from the paragraphs, so it follows every edit in front of the cell.
      return firstElement().getStart();
    }

    public int getEndPosition() {
      return lastElement().getEnd();
    }

    public int getSpanLength() {
      return getEndPosition() - getStartPosition();
    }

    /**
     * Half-open: the end position itself is outside.
     */
    public boolean containsPosition(int pos) {
      return ((getStartPosition() <= pos) && (getEndPosition() > pos));
    }

    public int getPaddingLeft() {
      // A padding style on the cell wins; otherwise the table's cellpadding, 1 when missing.
      return owner.getStyleProperty("padding-left") == null ? getCellPadding2() : owner.getPaddingLeft();
    }

    public int getPaddingRight() {
      return owner.getStyleProperty("padding-right") == null ? getCellPadding2() : owner.getPaddingRight();
    }

    public int getPaddingTop() {
      return owner.getStyleProperty("padding-top") == null ? getCellPadding2() : owner.getPaddingTop();
    }

    public int getPaddingBottom() {
      return owner.getStyleProperty("padding-bottom") == null ? getCellPadding2() : owner.getPaddingBottom();
    }

    public String getWidth() {
      // Returns the cached width while widthResolved is false; otherwise rereads the width
      // attribute, cuts a px suffix and caches the result.
      if (!widthResolved) {
        return width;
      }
      width = getAttribute("width");
      if (width != null && width.endsWith("px")) {
        width = width.substring(0, width.length() - 2);
      }
      widthResolved = false;
      return width;
    }

    public int getStyleHolder() {
      int result = -1;
      // Pixel height from the style or the attribute; -1 for none, for a percentage or for text
      // that does not parse.
      String height = getParentElement().getStyleProperty("height");
      if (height == null) {
        height = getAttribute("height");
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

    public void setWidth(String width) {
      // Clears the cached width type and value first.
      resetState();
      if (owner != null) {
        owner.getAttributes().setProperty("width", width);
      }
      this.width = width;
      widthResolved = false;
    }

    public String getHeight() {
      // Without an element the stored height is returned; with one, the style height wins over the
      // attribute.
      if (owner == null) {
        return height;
      }
      String rs = getParentElement().getStyleProperty("height");
      if (rs == null) {
        rs = getAttribute("height");
      }
      return rs;
    }

    public void setHeight(final String height) {
      if (owner != null) {
        owner.getAttributes().setProperty("height", height);
      }
      this.height = height;
    }

    public void setBackgroundColor(Color backgroundColor) {
      // The color is written as a hex string and null removes bgcolor; an element is required.
      if (backgroundColor != null) {
        owner.getAttributes().setProperty("bgcolor", ColorParser.toHexString(backgroundColor));
      }
      else {
        owner.getAttributes().setProperty("bgcolor", null);
      }
      this.backgroundColor = backgroundColor;
    }

    public Color getBackgroundColor() {
      Color color = null;
      try {
        // Looks at background-color, then the style's background, then bgcolor, then the row's
        // color; an unparsable value gives null.
        String cs = getParentElement().getStyleProperty("background-color");
        if (cs == null) {
          cs = getParentElement().getStyle().getProperty("background");
          if (cs == null) {
            cs = getParentElement().getAttributes().getProperty("bgcolor");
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

    public int getRowSpan() {
      String rSpan = null;
      int rowSpan = 1;
      // Without an element the stored value is used, 1 when unset. With one, the rowspan attribute
      // is read, and a missing, non-numeric or non-positive value gives 1.
      if (owner == null) {
        if (this.rowSpan == -1) {
          return 1;
        }
        if (owner == null) {
          return this.rowSpan;
        }
      }
      rSpan = getAttribute("rowspan");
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
      // Values up to 1 remove the attribute.
      if (rowSpan <= 1) {
        r = null;
      }
      try {
        owner.getAttributes().setProperty("rowspan", r);
      }
      catch (Exception e) {
        // nothing to do
      }
    }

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
      cSpan = getAttribute("colspan");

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
        owner.getAttributes().setProperty("colspan", c);
      }
      catch (Exception e) {
        // nothing to do
      }
    }

    public int getVAlign() {
      String valign;
      // Cached until resetState. The element's vertical align comes first, with -1 meaning none;
      // then the valign attribute, then the row. "top" and "baseline" map to top, unknown values
      // to middle.
      if (!valignResolved) {
        return vAlign;
      }
      vAlign = owner.getVerticalAlign();
      if (vAlign == -1) {
        valign = getAttribute("valign");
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
      private boolean reachable = true;

      private final Map attributeKinds = new HashMap();





      /**
       * A placeholder becomes a new placeholder of the other grid at the same position. A real
       * cell moving to another grid becomes a new cell on the same element and hands over all its
       * paragraphs, leaving this one empty; within the same grid the cell itself is returned.
       */
      Cell copyTo(TableGrid grid) {
         Cell element = null;
         if (0 != getRowCount()) {
            element = grid.new Cell(null, null, 0, null);
            element.setRowCount(1);
            element.setPosition(position.x, position.y);
         } else {
            if (grid != TableGrid.this) {
               element = grid.new Cell(getWidth(), getHeight(), getColumnSpan(), getParentElement());
               while (! (paragraphs.isEmpty())) {
                  element.append(removeAt(0));
               }
            } else {
               element = this;
            }
         }
         return element;
      }

      public Point getPosition() {
         return position;
      }

      public void setPosition(int x, int y) {
          if (position == null){
              position = new Point();
          }
          position.x = x;
          position.y = y;

      }

      public void setRowCount(int rowCount) {
          this.rowCount = rowCount;
      }

      public int getRowCount() {
          return rowCount;
      }

      /**
       * With an element the stored count is reset to 0 for an empty tag name and 1 otherwise;
       * without one the value set by setColumnSpan is returned.
       */
      public int getColumnSpan() {
         if (null != owner) {
            if ("".equals(owner.getTagName())) {
               columnCount = 0;
            } else {
               columnCount = 1;
            }
         }
         return columnCount;
      }

      public void setColumnSpan(int columnSpan) {
          columnCount = columnSpan;
      }

      /**
       * Writes the stored width and height to the new element.
       */
      public void attachTo(StyledElement element) {
         owner = element;
         element.getAttributes().setProperty("width", width);
         element.getAttributes().setProperty("height", height);
      }

      public StyledElement getParentElement() {
          return owner;
      }



      /**
       * Clears the cached width type and value and marks width and valign for rereading. The
       * element's recording state is cleared, but its change, recorded change and recording flag
       * are put back.
       */
      public void resetState() {
          colSpanIndex = rowSpanIndex = -1;
          widthResolved = true;
          valignResolved = true;
          if (owner != null) {
              TrackedChange change = owner.getChange();
              TrackedChange recorded = owner.getRecordedChange();
              boolean active = owner.isRecording();
              owner.clearRecording();
              owner.setChange(change);
              owner.setRecordedChange(recorded);
              owner.setRecording(active);
          }
      }

      /**
       * With more than one paragraph, joins adjoining single-line kind 6 paragraphs through
       * moveCell, merges multi-line ones with mergeRuns, and moves a single-line paragraph before
       * a nested table into that table's first cell. Moved paragraphs leave the cell. A single
       * paragraph gives null.
       */
      public ItemGroup createGroup() {
          if (paragraphs.size() == 1){
              return null;
          }else{
              int depth = getStartPosition();
              Vector spans = new Vector();
              Vector tailElements = new Vector();
              Vector pointList = new Vector();

              Span lastSpan = null;
              Span element = null;
              for (Object object : paragraphs){
                  if (object instanceof Span){
                      spans.add(object);
                  }
              }
              TableGrid nestedTable = null;
              int offset = 0;
              for (Object object : paragraphs){
                  if (object instanceof Span){
                      final Span structuredDocument = (Span)object;
                      if (lastSpan == null && nestedTable == null){
                          lastSpan = structuredDocument;
                      } else if (lastSpan == null && nestedTable != null){
                          if (((Span)object).getDepth() == 1 && ((Span)object).getKind() == 6 && !((HtmlElement)structuredDocument.getParent()).getTagName().equals("")){
                              Span ne = nestedTable.getLastRowBounds();
                              final int position = ((DocumentEditor)model).moveCell(ne, structuredDocument);
                              pointList.add(new Point(position + offset, 1));
                              offset++;
                              tailElements.add(object);
                          } else {
                              nestedTable = null;
                              lastSpan = structuredDocument;
                          }
                      } else {
                          if (lastSpan.getDepth() == 1 && lastSpan.getKind() == 6 && !((HtmlElement)(lastSpan.getParent())).getTagName().equals("") || ((Span) object).getDepth() == 1 && ((Span) object).getKind() == 6 && !((HtmlElement) (((Span) object)).getParent()).getTagName().equals("")){
                              final int position = ((DocumentEditor)model).moveCell(lastSpan, ((Span) object));
                              pointList.add(new Point(position + offset, 1));
                              offset++;
                              tailElements.add(object);
                          } else if (lastSpan.getDepth() > 1 && lastSpan.getKind() == 6 && !((HtmlElement)(lastSpan.getParent())).getTagName().equals("") || ((Span) object).getDepth() > 1 && ((Span) object).getKind() == 6 && !((HtmlElement) (((Span) object)).getParent()).getTagName().equals("")){
                              TableGrid.this.mergeRuns(lastSpan, ((Span) object), getParentElement(), getParentElement());
                              lastSpan = ((Span)object);
                          } else {
                              lastSpan = ((Span)object);
                          }
                      }
                  } else {
                      nestedTable = (TableGrid)object;
                      // A link span followed by a nested table moves into that table's first cell.
                      if (lastSpan != null && lastSpan.getDepth() == 1 && lastSpan.getKind() == 6 && !((HtmlElement) (lastSpan.getParent())).getTagName().equals("")){
                          Cell last = nestedTable.getCellAtOrigin(nestedTable.getTopOffset());
                          element = last.firstElement();
                          final int position = ((DocumentEditor)model).moveCell(lastSpan, element);
                          pointList.add(new Point(position + offset, 1));
                          offset++;
                          tailElements.add(element);
                          spans.add(element);
                          lastSpan.setParent(element.getParent());
                          last.removeChild(element);
                          last.insertChild(lastSpan);
                      }
                      lastSpan = null;
                  }
              }
              for (Span s : (Vector<Span>)tailElements){
                  removeChild(s);
              }

              Span[] spanArray = null;
              if (spans.size() > 0){
                 Enumeration enumeration = spans.elements();
                  SortedElementList list = new SortedElementList();
                  while (enumeration.hasMoreElements()) {
                      list.insertSorted(((Span)enumeration.nextElement()));
                   }
                   spanArray = new Span[list.size()];
                   list.copyInto(spanArray);
              }
              Point[] pointArray = null;
              if (pointList.size() > 0){
                  pointArray = new Point[pointList.size()];
                  pointList.copyInto(pointArray);
              }
              // Each point holds a move position, shifted by the moves before it, with a length of
              // 1.
              final ItemGroup group = new ItemGroup(depth, pointArray, spanArray, ItemGroup.DEFAULT);
              group.setTag(this);
              return group;
          }
      }

      /**
       * Applies each entry through setAttribute, so disallowed keys are skipped; a concurrent
       * change stops the copy.
       */
      public void copyAttributes(AttributeSet attributeSet) {


          try {
            for (Object t : attributeSet.getMap().keySet()) {
               String key = (String)t;
               String property = attributeSet.getProperty(key);
               setAttribute(key, property);
            }
          } catch (ConcurrentModificationException e) {
          }

      }

      public void setAttribute(String key, String value) {
         String element = "";
         if (getColumnSpan() == 1) {
            element = "";
         }

         // The key must be in the list getAllowedChildren returns for element; otherwise a message
         // is printed and nothing changes.
         if (! (model.getAllowedChildren(element).contains(key))) {

            System.out.println(key + " attribute is not allowed for " + element + " element");

            return;
         }
         if (null != owner) {

            owner.getAttributes().setProperty(key, value);
            // A style value is also parsed into the element's rule.
            if (key.equals("style")) {
               Rule selector = ((DocumentEditor)model).editor.getStylesheet().parseDeclarations(value);
               owner.setRule(selector);

            } else if (key.equals("width")) {
               if (value != null) {
                  int index;

                  if ( (index = value.trim().indexOf("")) != -1) {
                     value = value.substring(0, index);
                  }

               }

            }
         }

         // Cached state is cleared after every write; for width the new value becomes the cached
         // width.
         resetState();
         if (key.equals("width")) {
            width = value;
            widthResolved=false;
         }
      }

      public String getAttribute(String name) {
         String width = null;
         // A placeholder reads the attribute of the cell at its position.
         if (rowCount==0) {

            if (name.equals("width")) {
               width = owner.getAttributes().getProperty(name);
               if (null != width && width.endsWith("")) {
                  width = width.substring(0, width.length() - 2);
               }
               return width;
            } else {
               return owner.getAttributes().getProperty(name);
            }
         } else {
            return TableGrid.this.getRow(position.y).cellAt(position.x).getAttribute(name);
         }
      }

      AttributeSet getAttributeSet() {
         // A placeholder returns the spanning cell's set.
         if (rowCount==0) {
            return this.owner.getAttributes();
         } else {
            return TableGrid.this.getRow(position.y).cellAt(position.x).getAttributeSet();
         }
      }

      public void reset() {
          // Clears the element's rule and attributes as well as the cached state.
          if (owner != null) {
              owner.setRule((Rule)null);
              AttributeSet.clear(owner.getAttributes());
          }
          resetState();
      }

      public void setAttributes(Map map) {
          if (owner != null){
              StyledElement element = owner;
              element.getAttributes().setAttributes(map);
          }
      }


      public int getWidthType() {

         // Cached in colSpanIndex until resetState: 0 for no width, 2 for a percentage, 1
         // otherwise.
         if (colSpanIndex != -1) {
            return colSpanIndex;
         }

         String width = getWidth();
         if (width == null) {
            setWidthType(0);
            return 0;
         }

         if (width.indexOf("%") != -1) {
            setWidthType(2);
            return 2;
         }

         setWidthType(1);
         return 1;

      }

      private void setWidthType(int colSpanIndex) {
         this.colSpanIndex = colSpanIndex;
      }


      public int getWidthValue() {

         // Cached in rowSpanIndex until resetState; "25%" gives 25, a missing width 0.
         if (rowSpanIndex != -1) {
            return rowSpanIndex;
         }


         String width = getWidth();
         if (width == null) {
            setWidthValue(0);
            return 0;
         }

         width = width.trim();

         int value;
         if (width.endsWith("%")) {
            value = Integer.valueOf(width.substring(0, width.length() - 1));
         } else if (width.endsWith("") || width.endsWith("")) {
            value = Integer.valueOf(width.substring(0, width.length() - 2).trim());
         } else {
            value = Integer.valueOf(width);
         }

         setWidthValue(value);
         return value;

      }

      private void setWidthValue(int rowSpanIndex) {
         this.rowSpanIndex = rowSpanIndex;
      }




      /**
       * Counts nested tables only; paragraphs do not count.
       */
      public boolean hasChildren() {
         return innerTableCount > 0;
      }

      public Map getAttributeValues() {

         // Resolves each entry of attributeKinds into a value according to its kind.
         Map elements = new HashMap();
         for (Iterator iterator = attributeKinds.keySet().iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            Object kind = attributeKinds.get(key);
            elements.put(key, resolveAttribute((String)key, (Integer)kind));
         }

         return elements;

      }

      private Object resolveAttribute(String attributeName, Integer kind) {

         // Kind ZERO is a color, black when missing or unparsable; kind TWO a border width, 1 when
         // missing or unparsable; any other kind a style keyword, defaulting to "none" for a table
         // without border and "solid" otherwise.
         String property = owner.getStyleProperty(attributeName);
         Object value = new Object();
         if (kind.equals(DefaultStylesheet.ZERO)) {
            try {
               if (null != property) {
                  value = ColorParser.parseColor(property);
               } else {
                  value = Color.BLACK;
               }
            } catch (Exception e) {
               value = Color.BLACK;
            }
         } else if (kind.equals(DefaultStylesheet.TWO)) {
            if (null != property) {
               try {
                  value = StyleImageUtil.parseBorderWidth(property);
               } catch (Exception e) {
                  value = new Integer(1);
               }
            } else {
               value = new Integer(1);
            }
         }
         else {
            String tableBorder = getTableNode().getAttributes().getProperty("border");
            Integer b = (null != tableBorder) ? StyleImageUtil.parseBorderWidth(tableBorder) : new Integer(0);
            int border = (null != b) ? b.intValue() : 0;
            value = (null != property) ? property : ((border == 0) ? "none" : "solid");
         }

         return value;
      }

      public String toString() {
         if (0 == getRowCount()) {
            return "CellElement@" + hashCode() + " : " + getStartPosition() + " - " + getEndPosition() + " : " + getParentElement();
         } else{
            return "CellElement@" + hashCode() + " : INVALID CELL";
         }

      }

  }
   public static final int ALIGN_DEFAULT = 1;

   private Map elementMap;

   private int[] indices = null;

   private int indexCount = 0;


   private boolean valid = true;

   public class Row {

      /**
       * The tr element; null for rows made by newEmptyRow.
       */
      StyledElement element = null;
      /**
       * Cached vertical align, reread while valignStale is set.
       */
      private int valignValue = 1;
      private boolean valignStale = true;

      Vector cells = null;

      /**
       * Starts true; resolveInnerTable clears it, and allRowsOwnedBy then rejects the row.
       */
      private boolean rowDirty = true;

      /** Set once every cell of the row has been stripped. */
      boolean stripped = false;

      public Row(StyledElement element) {
         cells = new Vector();
         this.element = element;
      }

      protected void addCell(Cell cell) {
         cells.addElement(cell);
      }


      protected void insertCell(Cell cell,int index) {
         cells.insertElementAt(cell,index);
      }

      protected void mergeRow(int start,Row row,int end) {

      }

      /**
       * Moving to another grid drains this row: each slot is removed and copied, real cells
       * handing over their paragraphs.
       */
      Row copyTo(TableGrid grid) {
         Row element = null;
         if (grid != TableGrid.this) {
            element = grid.new Row(getOwner());
            while (! (cells.isEmpty())) {
               element.addCell(((Cell) cells.remove(0)).copyTo(grid));
            }
         } else {
            element = this;
         }
         return element;
      }

      /**
       * Returns <code>false</code> if a real cell of this row is unreachable,
       * fails the check against <code>nodes</code>, or belongs to another row element.
       * @param nodes List the list the cells are checked against.
       */
      public boolean allCellsAttached(List nodes) {
         int i = cells.size() - 1;
         Cell cell = null;
         while (0 <= i) {
            cell = (Cell) (cells.get(i));
            // Placeholders are not checked.
            if ( (0 == cell.getRowCount()) && ( (! (cell.reachable && cell.canMergeAll(nodes))) || (element != (cell.getParentElement().getParent())))) {
               return false;
            }
            i--;
         }
         return true;
      }

      public void removeCell(int cell) throws ArrayIndexOutOfBoundsException {
         cells.removeElementAt(cell);
      }

      /**
       * Shifts each cell's content in turn, each starting where the previous ended, and returns
       * the total.
       */
      int sumCellOffsets(int offset) {
         int sum = 0;
         for (Enumeration e = cells.elements(); e.hasMoreElements(); sum += ((Cell) e.nextElement()).shiftContent(offset + sum)) {
            ;
         }
         return sum;
      }

      /**
       * Collects real cells covering the moving start, jumping start to each one's end, plus the
       * placeholders after the first match.
       */
      public Cell[] cellsInRange(int start, int length) {

         Vector cellElements = new Vector();

         int end = start + length;
         boolean foundSpan = false;
         for (int i = 0; ( (i < cells.size()) && (start < end)); i++) {
            Cell cellElement = (Cell) cells.elementAt(i);
            if (cellElement.getRowCount() == 0) {
               if ( (cellElement.getStartPosition() <= start) && (start < cellElement.getEndPosition())) {
                  cellElements.addElement(cellElement);
                  start = cellElement.getEndPosition();
                  foundSpan = true;
               }
            } else if (foundSpan) {
               cellElements.addElement(cellElement);
            }
         }
         Cell[] cells = new Cell[cellElements.size()];
         cellElements.copyInto(cells);

         return cells;

      }


      /**
       * A copy of the slots, placeholders included.
       */
      public Cell[] getCells() {
         Cell[] cellArray = new Cell[cells.size()];
         cells.copyInto(cellArray);
         return cellArray;
      }

      public Span[] getSpanBlocks() {

         return renderer.getParagraphsInRange(getStartColumn(), getSpanLength());
      }


      public int indexOfCell(Cell cell) {
         return cells.indexOf(cell);
      }


      /**
       * Skips the first index slots, then returns the first real cell; findCell(0) is the first
       * real cell.
       */
      public Cell findCell(int index) {
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            Cell cellElement = (Cell) enumeration.nextElement();
            if (0 < index) {
               index--;
               continue;
            }
            if (cellElement.getRowCount() == 0) {
               return cellElement;
            }
         }
         return null;
      }

      /**
       * The first real cell spanning only one row.
       */
      public Cell findSingleCell() {
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            Cell cellElement = (Cell) enumeration.nextElement();
            if (cellElement.getRowCount() == 0) {
               int rowCount = cellElement.getRowSpan();
               if (rowCount == 1) {
                  return cellElement;
               }
            }
         }
         return null;
      }

      public boolean hasCellLayout() {
         return findSingleCell() != null;
      }


      /**
       * True for any placeholder or any real cell spanning rows.
       */
      public boolean hasSpanningCells() {

         boolean spanning = false;
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            Cell cellElement = (Cell) enumeration.nextElement();
            if ( (cellElement.getRowCount() == 0 && cellElement.getRowSpan() > 1) || (cellElement.getRowCount() == 1)) {
               spanning = true;
               break;
            }
         }



         return spanning;
      }

      public Cell firstCell() throws NoSuchElementException {
         return (Cell) cells.firstElement();
      }

      public Cell lastCell() throws NoSuchElementException {
         return (Cell) cells.lastElement();
      }

      /**
       * The last real cell, null if none.
       */
      public Cell lastEligibleCell() {
         for (int i = cells.size() - 1; i >= 0; i--) {
            Cell cellElement = (Cell) cells.elementAt(i);
            if (cellElement.getRowCount() == 0) {
               return cellElement;
            }
         }
         return null;
      }

      public Cell cellAt(int cellIndex) throws ArrayIndexOutOfBoundsException {
         return (Cell) cells.elementAt(cellIndex);
      }

      /**
       * A character offset: the first real cell's start, -1 if none.
       */
      public int getStartColumn() {

        Cell firstEligibleCell = findCell(0);
         if (null != firstEligibleCell) {
            return firstEligibleCell.getStartPosition();
         }

         return -1;
      }

      public int getEndColumn() {
         Cell lastEligibleCell = lastEligibleCell();
         if (null != lastEligibleCell) {
            return lastEligibleCell.getEndPosition();
         }

         return -1;
      }


      /**
       * Characters from the first real cell's start to the last real cell's end.
       */
      public int getSpanLength() {
         Cell firstEligibleCell = findCell(0);
         if (null != firstEligibleCell) {

            return lastEligibleCell().getEndPosition() - firstEligibleCell.getStartPosition();


         }

         return 0;

      }

      /**
       * Every slot, placeholders included, gets the height through setAttribute.
       */
      public void setHeight(String value) {
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            Cell cellElement = (Cell) enumeration.nextElement();
            cellElement.setAttribute("height", value);
         }
      }

      /**
       * The largest plain pixel height among real single-row cells, returned as that cell's
       * string; null when none. With heights "20", "35" and "10%" it gives "35".
       */
      public String maxHeight(int ratio) {
         String value = null;
         int max = 0;


         if (null != value) {
            if (value.indexOf("%") == -1) {
               try {
                  max = Integer.parseInt(value);
               } catch (NumberFormatException e) {
               }
            } else if (ratio == -1) {
               value = null;
            }
         }
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            Cell cellElement = (Cell) enumeration.nextElement();
            if (cellElement.getRowCount() == 0) {
               String height = cellElement.getHeight();
               if (cellElement.getRowSpan() > 1) {
                  continue;
               }
               if ( (null == height) || (height.indexOf("%") != -1)) {
                  continue;
               }
               try {
                  int cellHeight = Integer.parseInt(height);
                  if (cellHeight > max) {
                     max = cellHeight;
                     value = height;
                  }
               } catch (Exception exception) {}
            }
         }
         return value;
      }


      /**
       * The row's height attribute, or "20" when unset.
       */
      public String getHeightValue() {
         String value = getAttribute("height");
         if (null == value) {
            value = DEFAULT_SPACING;
         }
         return value;
      }

      public int size() {
         return cells.size();
      }

      /**
       * Real cells only; getColumnWidth uses it for even shares.
       */
      public int countCells() {
         int cells = 0;
         for (Enumeration enumeration = this.cells.elements(); enumeration.hasMoreElements();) {
            if ( (((TableGrid.Cell) (enumeration.nextElement())).getRowCount()) == 0) {
               cells++;
            }
         }
         return cells;
      }

      /**
       * Whether the offset lies in the row's [start, end); false for a row without real cells,
       * since both ends are -1.
       */
      public boolean spansRow(int row) {
         final int start = getStartColumn();
         final int end = getEndColumn();
         return start<=row && end>row;
      }

      public Cell findCellByNode(TreeNode2 node) {

         if (null != node) {
            for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
               Cell cellElement = (Cell) enumeration.nextElement();
               if (cellElement.getParentElement() == node) {
                  return cellElement;
               }
            }
         }
         return null;
      }

      public Cell findCellContaining(int position) {
         if (!(spansRow(position))) {
            return null;
         }
         Cell plan = null;
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            Cell cellElement = (Cell) enumeration.nextElement();
            if (cellElement.getRowCount() == 0 && cellElement.containsPosition(position)) {
               plan = cellElement;
               break;
            }
         }
         return plan;
      }

      /**
       * Descends into nested tables through findCellAt.
       */
      public Cell findCellSpanAt(int position) {

         if (!(spansRow(position))) {
            return null;
         }
         Cell plan = null;
         for (Enumeration e = cells.elements(); e.hasMoreElements();) {
            Cell cellElement = (Cell) e.nextElement();
            if (cellElement.getRowCount() == 0 && cellElement.containsPosition(position)) {
               plan = cellElement.findCellAt(position);
               break;
            }
         }
         return plan;
      }

      public int indexOfCellAt(int position) {

         Cell plan = findCellContaining(position);
         if (plan == null) {
            return -1;
         }
         return cells.indexOf(plan);
      }


      public Cell createCell(String height, String width, StyledElement owner) {

         Cell cellElement = new Cell(width, height, 0, owner);
         addCell(cellElement);
         return cellElement;
      }

      public void setBackgroundColor(Color color) {
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            ((Cell) enumeration.nextElement()).setBackgroundColor(color);
         }
      }

      /**
       * background-color style, then the style's background, then bgcolor; missing or unparsable
       * gives null.
       */
      public Color getBackgroundColor() {

        Color color = null;
        try {
            String value = this.getOwner().getStyleProperty("background-color");
            if (value == null) {
               value = (this.getOwner().getStyle()).getProperty("background");
               if (value == null) {
                  value = this.getOwner().getAttributes().getProperty("bgcolor");
               }
            }
            color = ColorParser.parseColor(value);
         } catch (Exception e) {
         }
         return color;

      }

      /**
       * Each key of the real cells maps to [first value seen, whether the row is uniform on it].
       */
      public Hashtable collectAttributes() {

         Hashtable result = new Hashtable();
         for (Enumeration e = cells.elements(); e.hasMoreElements();) {
            Cell plan = (Cell) e.nextElement();
            if (plan.getRowCount() == 1) {
               continue;
            }

            for (Object key : plan.getAttributeSet().getMap().keySet()) {
               key = (String) key;
               if (result.containsKey(key)) {
                  continue;
               }
               Vector vector = new Vector();
               String value = plan.getAttribute((String) key);
               vector.addElement(value);
               vector.addElement(isUniformAttribute((String) key));
               result.put(key, vector);
            }
         }
         return result;
      }


      /**
       * Placeholders are skipped; the first real cell sets the reference, and any later value
       * differing under null-aware equality gives FALSE.
       */
      public Boolean isUniformAttribute(String attr) {
         Enumeration enumeration = cells.elements();
         String cmp = null;
         String current = null;
         boolean uniform = true;
         for (boolean done = true; enumeration.hasMoreElements();) {
            Cell plan = (Cell) enumeration.nextElement();
            if (plan.getRowCount() == 1) {
               continue;
            }
            current = plan.getAttribute(attr);
            if (!done && ( (cmp != null && ! (cmp.equals(current))) || (current != null && ! (current.equals(cmp))) || (cmp != null && current == null) || (cmp == null && current != null))) {
               uniform = false;
               break;
            }
            cmp = current;
            done = false;
         }
         return (uniform ? Boolean.TRUE : Boolean.FALSE);
      }

      /**
       * Cached until markDirty. Missing and "middle" give middle, "bottom" bottom, "top" and
       * "baseline" top, anything else middle.
       */
      public int getVerticalAlign() {

        if (!valignStale)   return valignValue;

         String valign = getAttribute("valign");
         if (null != valign && (! (valign.equals("middle")))) {
            if (valign.equals("bottom")) {
               valignValue = TableGrid.this.VALIGN_BOTTOM;
            } else if (!valign.equals("top") && !valign.equals("baseline")) {
               valignValue = TableGrid.this.VALIGN_MIDDLE;
            } else {
               valignValue = TableGrid.this.VALIGN_TOP;
            }
         } else {
            valignValue = TableGrid.this.VALIGN_MIDDLE;
         }
         valignStale = false;
         return valignValue;
      }

      public void setElement(StyledElement element) {
          this.element = element;
      }

      public StyledElement getOwner() {
          return element;
      }

      /**
       * Writes to the tr element and marks the vertical align for rereading.
       */
      public void setAttribute(String name, String value) {
         getStyleHolder().setProperty(name, value);
         markDirty();
      }

      public String getAttribute(String name) {
         return getStyleHolder().getProperty(name);
      }

      public AttributeSet getStyleHolder() {
         return element.getAttributes();
      }

      public void clearAttributes() {
         AttributeSet.clear(getStyleHolder());
         markDirty();
      }

      public void setAttributes(Map attributes) {
         getStyleHolder().setAttributes(attributes);
         markDirty();
      }


      public void markDirty() {
         valignStale = true;
      }

      public String toString() {
         return "RowElement@" + hashCode() + " : " + getStartColumn() + " - " + getEndColumn() + " : " + getOwner();
      }
   }
}
