package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.HtmlTokens;
import com.dallator.eop.editor.html.HtmlTokenizer;
import java.awt.Point;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;

/**
 * Grid model of a table: its rows, cells and spans.
 */
public class TableGrid implements Cloneable
{
  public static final String[] tableTags = { "th", "tr", "table", "td" };

  static final String FULL_WIDTH = "100%";

  static final String DEFAULT_SPACING = "20";

  public static final int ALIGN_NONE2 = 0;

  public static final int ALIGN_LEFT = 1;

  public static final int ALIGN_CENTER = 1;

  public static final int MODE_NONE = 0;

  public static final int ALIGN_BOTTOM = 1;

  public static final String VALIGN_TOP = "top";

  public static final int VALIGN_MIDDLE = 1;

  public static final int SPAN_BOTH = 2;

  public static final int SPAN_NONE2 = 0;

  private Map attributes;

  DocumentContext model = null;

  BlockList renderer;

  ElementInfo headerRowGroup = null;

  private Vector rows = null;

  private boolean dirty = false;

  StyledElement owner = null;

  private Map styles;

  private SortedMap sortedIndex;

  private int[] columnWidths = null;

  private int rowCount = 0;

  private HtmlTokens.TextAlign currentRow = null;

  private boolean autoWidth = false;

  private boolean enabled = true;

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
    int[] colsVertical = new int[tableRows];
    Cell cellOrigin = affected[origin.y]
        .getCellAt(origin.x);
    final int spanCount = cellOrigin.getRowSpan();
    final int[] colsVeritcalOrigin = new int[spanCount];
    for (int i = 0; i < tableRows; i++)
    {
      colsVertical[i] = affected[i]
          .getCellCount();
      if (i >= origin.y && i < origin.y + spanCount)
      {
        colsVeritcalOrigin[i - origin.y] = colsVertical[i];
      }
    }
    // The grid needs room for the larger of the old span and the new row count. With 4 table rows,
    // a span of 2 and a split into 3, it has 7 rows.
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
    int cellW = cellOrigin.getColumnWidth();
    // Height shares are scaled so every split row gets a whole share. With a cell spanning 2 rows
    // split into 3, sizeOrigin is 6 and size is 9, so rows off the split get 9 per spanned row and
    // each of the 3 split rows gets 6.
    int sizeOrigin = spanCount * rows;
    int size = sizeOrigin * rows / spanCount;
    for (int i = 0; i < tableCols; i++)
    {
      if (i == origin.x)
      {
        // In the split column, grid rows above origin.y map to the same table row. The next `rows`
        // grid rows are the split rows. Grid rows below them map back to table row j - rows +
        // spanCount.
        for (int j = 0; j < tableRows + rows - spanCount; j++)
        {
          if (j < origin.y)
          {
            if (i < colsVertical[j])
            {
              Cell cell = affected[j].getCellAt(i);
              if (cell.getCellType() == 0)
              {
                grid[i][j][2] = cell.getRowSpan();
                grid[i][j][0] = size * grid[i][j][2];
                height += grid[i][j][0];
              }
              else
              {
                // A share of -1 marks a placeholder (cell type 1). Its [2] slot holds the span of
                // its origin cell when it sits in the origin's row, and 0 when it lies further
                // down. A placeholder with no origin counts as a plain one-row cell.
                grid[i][j][0] = -1;
                Point ptOrigin = cell.getSpanOrigin();
                if (ptOrigin != null && ptOrigin.y == j)
                {
                  grid[i][j][2] = affected[ptOrigin.y].getCellAt(ptOrigin.x).getRowSpan();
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
                // Only rows above the split in the split column add to height, and totalHeight
                // later adds the split rows.
                height += grid[i][j][2] * size;
              }
            }
            else
            {
              // Positions past a row's last cell are treated as plain one-row cells so every grid
              // slot has a value.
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
              Cell cell = affected[j - rows + spanCount].getCellAt(i);
              if (cell.getCellType() == 0)
              {
                grid[i][j][2] = cell.getRowSpan();
                grid[i][j][0] = size * grid[i][j][2];
              }
              else
              {
                grid[i][j][0] = -1;
                Point ptOrigin = cell.getSpanOrigin();
                if (ptOrigin != null && ptOrigin.y == (j - rows + spanCount))
                {
                  grid[i][j][2] = affected[ptOrigin.y].getCellAt(ptOrigin.x).getRowSpan();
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
        // Other columns only fill the original table rows. The extra grid rows stay at zero.
        for (int j = 0; j < tableRows; j++)
        {
          if (i < colsVertical[j])
          {
            Cell cell = affected[j].getCellAt(i);
            if (cell.getCellType() == 0)
            {
              grid[i][j][2] = cell.getRowSpan();
              grid[i][j][0] = size * grid[i][j][2];
            }
            else
            {
              grid[i][j][0] = -1;
              Point ptOrigin = cell.getSpanOrigin();
              if (ptOrigin != null && ptOrigin.y == j)
              {
                grid[i][j][2] = affected[ptOrigin.y].getCellAt(ptOrigin.x).getRowSpan();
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
    // The point passed here carries the row in x and the column in y.
    markSpans(grid, new Point(origin.y, origin.x), rows, tableCols, gridRows,
        colsO, spanCount, height, totalHeight);
    ElementView element = null;
    Vector elements2 = new Vector();
    Vector cells = new Vector();
    String sz = cellOrigin.getAttribute("height");
    String sz2 = cellOrigin.getAttribute("width");
    String cs = Integer.toString(colsO);
    boolean percent = false;
    int originalSize = 0;
    // The height is divided evenly among the new rows, keeping a percent sign. "50%" split into 3
    // becomes "16%". If parsing fails, sz becomes null, the attribute is left as it was and no
    // remainder is handed out later.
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
    Hashtable table = style.context.getStyleSheet();
    Hashtable attrib = style.context.getAttributeSheet();
    int newRows = 0;
    for (int j = origin.y; j < origin.y + rows; j++)
    {
      newRows += grid[origin.x][j][1];
    }
    int offsetOrigin = 1;
    for (int j = 0; j < origin.y + newRows; j++)
    {
      if (j <= origin.y)
      {
        for (int x = 0; x < tableCols; x++)
        {
          if (grid[x][j][1] != 0)
          {
            if (x < colsVertical[j])
            {
              affected[j].getCellAt(x).setRowSpan(grid[x][j][1]);
            }
          }
        }
      }
      else
      {
        Row row = null;
        int[] columns = null;
        if (!heightCommit)
        {
          // Once heightCommit is set it stays set, and every later row is inserted as a new row.
          // That happens when the origin cell's old span is used up, when the table has no row j,
          // or when row j already has a cell inside the origin's column range.
          if (offsetOrigin >= spanCount || j >= getRowCount())
          {
            heightCommit = true;
          }
          else
          {
            row = getRow(j);
            columns = getRowColumns(row);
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
          if (isSpanAligned(grid, j, origin.x))
          {
            StyledElement tmp = new StyledElement("td");
            TreeNode2 insert = null;
            // The new cell goes after the nearest real cell left of the split column. If there is
            // none, it goes first in the row and t stays at the previous row's offset.
            int t = getRow(j - 1).getOffset();
            for (int rep = origin.x - 1; rep >= 0; rep--)
            {
              Cell lu = row.getCellAt(rep);
              if (lu.getCellType() == 0)
              {
                t = lu.getEndOffset();
                insert = lu.getNode();
                break;
              }
            }
            ElementView e = model.getElement(t);
            Cell laid = cellOf(e);
            int origO = findNextColumn(grid, origin.x, j);
            // The new cell takes the divided height and the original width and copies every other
            // attribute of the origin cell.
            Cell cell = new Cell(sz2, sz, 0, tmp);
            for (String key : (Set<String>) cellOrigin.getAttributes().asMap().keySet())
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
            cell.setColumnWidth(cellW);
            try
            {
              // Each created element and its parent are collected once for the returned change. If
              // creation fails, the cell is still placed in the row but adds no element.
              element = cell.createElement(t);
              elements2.addElement(element);
              if (elements2.indexOf(model.getParentElement(element)) == -1)
              {
                elements2.addElement(model.getParentElement(element));
              }
            }
            catch (Exception ex2)
            {
              // ignore
            }
            if (laid != null)
            {
              laid.removeElement(e);
              laid.addElement(model.getParentElement(element));
            }
            row.clearCellAt(origin.x);
            row.setCellAt(cell, origin.x);
            if (insert == null)
            {
              row.getNode().insertBefore(tmp, row.getNode().getFirstChild());
            }
            else
            {
              row.getNode().insertBefore(tmp, insert.getNextSibling());
            }
            tmp.applyStyles(table, attrib, style.styleResolver);
            cells.addElement(cell);
          }
          for (int k = 0; k < columns.length; k++)
          {
            // offsetOrigin is below spanCount here, because reaching this branch requires the
            // check above to have failed.
            if (columns[k] < colsVeritcalOrigin[offsetOrigin])
            {
              int indexCol = columns[k];
              Cell laid = row.getCellAt(indexCol);
              int origO = findNextColumn(grid, indexCol, j);
              laid.setRowSpan(grid[indexCol][origO][1]);
            }
          }
          offsetOrigin++;
        }
        else
        {
          StyledElement tmp = new StyledElement("tr");
          StyledElement ins = new StyledElement("td");
          // The new row follows the previous row. At j = 0 it goes before the first row, and with
          // no rows at all it is appended to the table node.
          if (0 < j && null != (row = getRow(j - 1)))
          {
            StyledElement tn = row.getNode();
            tn.getParent().insertBefore(tmp, tn.getNextSibling());
          }
          else if (null != (row = getRow(j)))
          {
            StyledElement tn = row.getNode();
            tn.getParent().insertBefore(tmp, tn);
          }
          else
          {
            owner.appendChild((TreeNode2) tmp);
          }
          tmp.appendChild((TreeNode2) ins);
          tmp.applyStyles(table, attrib, style.styleResolver);
          row = new Row(tmp);
          for (int k = 0; k < tableCols; k++)
          {
            Cell laid = null;
            if (k == origin.x
                && isSpanAligned(grid, j, k))
            {
              int t = getRow(j - 1).getOffset();
              ElementView e = model.getElement(t);
              Cell cell = cellOf(e);
              int origO = findNextColumn(grid, k, j);
              laid = new Cell(sz2, sz, 0, ins);
              for (String key : (Set<String>) cellOrigin.getAttributes().asMap().keySet())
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
              laid.setColumnWidth(cellW);
              try
              {
                element = laid.createElement(t);
                elements2.addElement(element);
                if (elements2.indexOf(model.getParentElement(element)) == -1)
                {
                  elements2.addElement(model.getParentElement(element));
                }
              }
              catch (Exception ex2)
              {
                // ignore
              }
              if (cell != null)
              {
                cell.removeElement(e);
                cell.addElement(model.getParentElement(element));
              }
              cells.addElement(laid);
              ins.applyStyles(table, attrib, style.styleResolver);
            }
            else
            {
              // Columns the origin cell's span covered on the previous original row get
              // placeholders. Columns past that are left out of the new row.
              if (k < colsVeritcalOrigin[offsetOrigin - 1])
              {
                laid = new Cell("", "");
                laid.setCellType(1);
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
      // The rounding remainder goes one unit at a time to the first split rows. For 50 split into
      // 3, rows get 17, 17 and 16.
      if (rheight * rows != originalSize)
      {
        Row[] usage = getRowsInRange(getTopOffset(), getTableHeight());
        int difference = originalSize - rheight * rows;
        for (int j = 0; j < difference; j++)
        {
          if (percent)
          {
            usage[origin.y + j].getCellAt(origin.x).setAttribute("height",
                Integer.toString(rheight + 1) + "%");
          }
          else
          {
            usage[origin.y + j].getCellAt(origin.x).setAttribute("height",
                Integer.toString(rheight + 1));
          }
        }
      }
    }
    // The parent of the last created element must be in the list. It is moved to the end when it
    // sits at the table's bottom offset.
    ElementView remap = model.getParentElement(element);
    if (elements2.indexOf(remap) == -1)
    {
      elements2.addElement(remap);
    }
    else
    {
      if (remap.getOffset() == getBottomOffset())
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
    // Offsets are read before placeholders are dropped and rebuilt from the new spans, so the
    // returned section covers the table as it stood.
    int topOffset = getTopOffset();
    int tableHeight = getTableHeight();
    this.removeSpanned();
    this.fillSpans();
    if (remap != this.model.getElement(getBottomOffset()))
    {
      ElementView nail = this.model.getElement(getBottomOffset());
      if (elements2.indexOf(nail) != -1)
      {
        elements2.addElement(nail);
      }
    }
    ElementView[] embedded = new ElementView[elements2.size()];
    elements2.copyInto(embedded);
    Cell[] ownedCells = new Cell[cells.size()];
    cells.copyInto(ownedCells);
    return new StyledSection(topOffset, tableHeight, ownedCells, embedded, this,
        StyledSection.KIND_RULE);
  }

  // looks the cell up in this table when the element's table node is ours, else in the table
  // found at the element's offset
  private Cell cellOf(ElementView e)
  {
    int loc = e.getOffset();
    TableGrid table = null;
    // Cells at the bottom offset, or inside a different table node, are looked up in whichever
    // table the model finds at that offset. Null comes back when there is none.
    if (getBottomOffset() == loc || !(owner == ((Element2) e.getNode()).findAncestor(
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
      table = model.getTable(loc);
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
    // The bottom offset counts as a row start even though no row holds it.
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
        if (row.getOffset() == rowPos)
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
    if (!containsRow(rowPos))
    {
      return false;
    }
    Cell cell = this.getCellAt(rowPos);
    return rowPos == cell.getEndOffset() - 1;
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
    if (cell.getEndOffset() - 1 == rowPos && cell.getLength() == 1)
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
    TableSnapshot snap = new TableSnapshot();
    snap.setTopOffset(getTopOffset());
    snap.setBottomOffset(getBottomOffset());
    for (Enumeration en = rows.elements(); en.hasMoreElements();)
    {
      Row row = (Row) en.nextElement();
      snap.addRowEndOffset(row.getEndOffset());
      snap.addRowOffset(row.getOffset());
      for (Enumeration ss = row.cells.elements(); ss.hasMoreElements();)
      {
        Cell cell = (Cell) ss.nextElement();
        // Placeholders have no text of their own, so only real cells record offsets.
        if (cell.getCellType() == 0)
        {
          snap.addCellStartOffset(cell.getStartOffset());
          snap.addCellEndOffset(cell.getEndOffset());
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
    // After the first run both flags are true, so later calls return 0 at once unless enabled has
    // been cleared.
    if (autoWidth && enabled)
    {
      // whitespace already removed
      return removed;
    }
    for (Enumeration rowe = rows.elements(); rowe.hasMoreElements();)
    {
      Row row = (Row) rowe.nextElement();
      if (autoWidth && row.stripped)
      {
        continue;
      }
      for (Enumeration celle = row.cells.elements(); celle.hasMoreElements();)
      {
        Cell cell = (Cell) celle.nextElement();
        // Placeholders are skipped. On repeat runs, cells already stripped are skipped too.
        if (cell.getCellType() != 1 && (!autoWidth || !cell.stripped))
        {
          for (Object builder : cell.contents)
          {
            if (builder instanceof TableGrid)
            {
              removed += ((TableGrid) builder).stripWhitespace(includeSpaces);
            }
          }

          // Nested tables are still visited when includeSpaces is true, but nothing is removed.
          if (!includeSpaces && !autoWidth)
          {
            int cursor = cell.getStartOffset();
            TextFragment fragment = this.model.getFragment(cursor);
            FragmentKind kind = fragment.getKind();
            // The character is removed from the fragment, the editor text and the renderer
            // together so their offsets stay in step.
            if (cell.getLength() == 2
                && (fragment.getChar() == ' '
                    || fragment.getChar() == '\u00a0') && (kind == FragmentKind.TEXT || kind == FragmentKind.SPACE))
            {
              fragment.remove();
              ((DocumentEditor) model).text2.removeCharacter(cursor);
              renderer.removeCharacters(cursor, 1);
              removed--;
            }
          }

          cell.stripped = true;
        }
      }
      row.stripped = true;
    }
    // Placeholders are rebuilt only on the first run.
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
    int origg = rows.size();
    int cols = getColumnCount();
    // cols is re-read on every pass because filling spans can add columns.
    for (int col = 0; col < cols; cols = getColumnCount(), col++)
    {
      for (int origx = 0; origx < origg; origx++)
      {
        Row row = getRow(origx);
        if (row.cells.size() > col)
        {
          Cell cell = row.getCellAt(col);
          if (cell.getCellType() == 1)
          {
            continue;
          }
          int w = cell.getColumnSpan();
          int h = cell.getRowSpan();
          if (h > 1 || w > 1)
          {
            if (h > 1 || w > 1)
            {
              // Row spans are clipped to the rows that exist. With 5 rows, a rowspan of 4 starting
              // at row 3 becomes 2.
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
                    laid.setCellType(1);
                    laid.setSpanOrigin(col, origx);
                    // Gaps before column x are padded with placeholders so setCellAt has a slot to
                    // write to.
                    for (int index = r.getCellCount(); index < x; index++)
                    {
                      Cell fillcell = null;
                      fillcell = new Cell(null, null, 0, null);
                      fillcell.setCellType(1);
                      r.setCellAt(fillcell, index);
                    }
                    r.setCellAt(laid, x);
                  }
                }
              }
            }
          }
        }
      }
    }
    this.removeEmptyColumns();
  }

  // re-scans for spanned cells and removes them from
  // the rows
  void removeSpanned()
  {
    for (Enumeration rowe = rows.elements(); rowe.hasMoreElements();)
    {
      Row row = (Row) rowe.nextElement();
      int last = row.getCellCount() - 1;
      // Walking backwards keeps removeElementAt from shifting cells not yet visited.
      for (int x = last; x >= 0; x--)
      {
        Cell cell = row.getCellAt(x);
        if (cell.getCellType() == 1)
        {
          row.cells.removeElementAt(x);
        }
      }
    }
  }

  boolean isRowEmpty(int row)
  {
    // A row index past the end counts as not empty. A row with no real cells, including one with
    // no cells at all, is empty.
    if (getRowCount() <= row)
    {
      return false;
    }
    Row r = this.getRow(row);
    int j = r.getCellCount();
    for (int i = 0; i < j; i++)
    {
      if (r.getCellAt(i).getCellType() == 0)
      {
        return false;
      }
    }
    return true;
  }

  boolean isColumnEmpty(int test)
  {
    int j = getRowCount();
    for (int i = 0; i < j; i++)
    {
      Row r = getRow(i);
      // Rows too short to reach the column do not make it non-empty.
      if (r.cells.size() > test)
      {
        if (r.getCellAt(test)
            .getCellType() == 0)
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
      if (isColumnEmpty(i))
      {
        collectColumn(i);
        // The index steps back so the column that shifted into this slot is tested too.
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
      if (isRowEmpty(j))
      {
        this.deleteRow(j);
        // The index steps back so the row that shifted into this slot is tested too.
        j--;
        rows--;
      }
    }
  }

  /**
   * Percentages are capped at 100 but pixel sizes are not, so "120%" gives 100. Non-numeric input
   * throws. isPercent tells the two kinds apart.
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
    owner = tn;
    tn.getAttributeSet().setAttribute("border", headerRowGroup.getBorder());
    tn.getAttributeSet().setAttribute("cellspacing", headerRowGroup.getCellSpacing());
    tn.getAttributeSet().setAttribute("cellpadding", headerRowGroup.getCellPadding());
    if (headerRowGroup.getBackgroundColor() != null)
    {
      tn.getAttributeSet().setAttribute("bgcolor", headerRowGroup.getBackgroundColor());
    }
    if (headerRowGroup.getBorderColor() != null)
    {
      tn.getAttributeSet().setAttribute("bordercolor", headerRowGroup.getBorderColor());
    }
    String width = headerRowGroup.getWidth();
    if (width != null)
    {
      tn.getAttributeSet().setAttribute("width", width);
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
    // The caption is wrapped in a minimal table so it can be normalized and validated in context.
    // Invalid markup falls back to the escaped text.
    String plain = data.getMarkupProcessor().normalize("<table><caption>" + caption
        + "</caption><tr><td/></tr></table>");

    try
    {
      data.getMarkupProcessor().getValidator().validate(plain, data.getSchema(), null, true, true);
    }
    catch (Exception e1)
    {
      // fall back to the escaped caption text
      return caption.replaceAll("&", "&amp;").replaceAll("<",
          "&lt;").replaceAll(">", "&gt;");
    }

    int offset = plain.indexOf("<caption>");
    // The caption tag follows the table tag, so a match is never at offset 0.
    if (0 < offset)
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
      boolean spacesCompressed = true;
      HtmlTokenizer toke = new HtmlTokenizer(new StringReader(plain), false, null, null, null);

      // Spaces are collapsed only while the previous text token ended in a space.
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
        String content = toke.getText()
            .toString();

        // token types: -7 processing instruction, -6 doctype, -5 CDATA, -4 comment, -3 tag,
        // -2 text
        switch (toke.getTokenType())
        {
        case -7:
        {
          // skip marks the spot right after the opening delimiter, and the token's text is
          // inserted there before the closing one.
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
            // A trailing space is dropped here and written back only if another token follows. A
            // caption's final trailing space is therefore lost.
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
      if (null != delayedSpaces)
      {
        transfer.append(delayedSpaces);
      }
    }
    catch (IOException bug)
    {
      // On a read failure, the normalized markup comes back escaped.
      return plain.replaceAll("&", "&amp;").replaceAll("<",
          "&lt;").replaceAll(">", "&gt;");
    }
    return transfer.toString();
  }

}
