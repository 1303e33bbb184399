package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.html.StyleMerger;
import com.dallator.eop.editor.document.nodes.Element;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode;
import com.dallator.eop.editor.formatting.Formats;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.StyleImageUtil;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class TableGrid implements Cloneable
{

  public static final String[] tableTags = { "th", "tr", "table", "td" };

  static final String FULL_WIDTH = "100%";
  static final String DEFAULT_SPACING = "20";

  public static final int ALIGN_LEFT = 1;
  public static final int ALIGN_NONE = 0;

  public static final int ALIGN_BOTTOM = 1;
  public static final int ALIGN_NONE2 = 0;

  public static final int ALIGN_CENTER = 1;
  public static final String VALIGN_TOP = "top";

  public static final int SPAN_NONE = 0;
  public static final int VALIGN_MIDDLE = 1;
  public static final int SPAN_NONE2 = 0;

  private String nodeName;
  private Map attributes;
  DocumentContext context = null;
  BlockList renderer;
  private Vector rows = null;
  private boolean dirty = false;
  StyledElement tableNode = null;

  private String cachedHTML = null;
  private Map styles;

  private int[] columnWidths = null;
  private int rowCount = 0;
  private int columnCount = 0;
  private Formats.TextAlign currentRow = null;

  private boolean autoWidth = false;

  /**
   * Orders positions column first, then row, so that sorting gives column-major order; comparing
   * with anything that is not a CellPosition counts as equal.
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
   * Inserts node relative to span1 at character offset c, applies the editor's styles to it and
   * returns forceEndBlock, which this method may switch to true but never back to false.
   */
  private boolean placeNode(Span span1, Span span2, TreeNode node, DocumentEditor documentEditor, int c,
      boolean forceEndBlock, boolean isCell)
  {
    Element element = (Element) span1.getNode();
    TreeNode before = null;
    TreeNode parent = null;
    Element li = null;
    if(element.getTagName().equals("li"))
    {
      li = element.findAncestor("li");
    }

    // With a following span the method returns here and leaves styling to the inserted li clone,
    // if any.
    if(span2 != null)
    {
      // a following span exists: insert in front of it
      if(!isCell)
      {
        Element nextElement = (Element) span2.getNode();
        if(nextElement.getTagName().equalsIgnoreCase("li"))
        {
          // A following li gets a cloned li as a wrapper; styles are applied both before and after
          // it is attached, so that rules depending on its position also take effect.
          Element newLi = (Element) nextElement.clone();
          newLi.applyStyles(documentEditor.getStyleSheet().getAttributeTable(),
              documentEditor.getStyleSheet().getStyleTable(), documentEditor.getEditor());
          newLi.appendChild(node);
          nextElement.getParent().insertBefore(newLi, nextElement);
          newLi.applyStyles(documentEditor.getStyleSheet().getAttributeTable(),
              documentEditor.getStyleSheet().getStyleTable(), documentEditor.getEditor());
        }
        else
        {
          nextElement.getParent().insertBefore(node, nextElement);
        }
      }
      else
      {
        TreeNode tn = documentEditor.getNextCell(span2).getNode();
        tn.getParent().insertBefore(node, tn.getNextSibling());
      }
      return forceEndBlock;
    }

    if(li != null)
    {
      // inside a list item the node goes into the list item
      if(span2 == null && span1.getLength() > 1 && span1.getStart() != c)
        forceEndBlock = true;

      // Span types other than 6 and 8 insert directly next to the element. Those two types look up
      // the child at offset c instead.
      if(span1.getType() != 6 && span1.getType() != 8)
      {
        if(span1.getStart() != c)
          li.insertBefore(node, element.getNextSibling());
        else
          li.insertBefore(node, element);
      }
      else
      {
        int nextSpan = renderer.indexOf(span1) + 1;
        if(renderer.getSpan(nextSpan++) != null)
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

    if(element.isBlockContainer())
    {
      boolean startIsBoundary = DocumentUtils.isBoundaryParagraph(documentEditor, span1, 1);
      boolean endIsBoundary = DocumentUtils.isBoundaryParagraph(documentEditor, span1, 2);

      if(c == span1.getStart() && startIsBoundary)
      {
        before = span1.getNode();
        parent = before.getParent();
      }
      else if(endIsBoundary && startIsBoundary || endIsBoundary)
      {
        if(c != span1.getEnd() - 1)
        {
          before = documentEditor.getNextCell(span1).getNode().getNextSibling();
          parent = element;
        }
        else
        {
          before = element.getNextSibling();
          parent = element.getParent();
        }
      }
      else if(startIsBoundary)
      {
        Span prevSpan = documentEditor.getPreviousCell(span1);
        if(prevSpan != null)
        {
          TreeNode prevCell = prevSpan.getNode();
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
          TreeNode prevCell = prevSpan.getNode();
          while(prevCell.getParent() != element)
          {
            prevCell = prevCell.getParent();
          }
          before = prevCell;
          parent = element;
        }
      }
    }
    else if(span1.getType() != 6 && span1.getType() != 8)
    {
      // At the last character of a span longer than one, with a previous cell present, the node
      // goes after the previous cell's branch and ends the block.
      if(c == span1.getEnd() - 1
          && documentEditor.getPreviousCell(span1) != null
          && span1.getLength() != 1)
      {
        forceEndBlock = true;
        Span prevSpan = documentEditor.getPreviousCell(span1);
        if(prevSpan != null)
        {
          TreeNode prevCell = prevSpan.getNode();
          if(element.isDescendantOf(prevCell))
          {
            while(element.getParent() != prevCell)
            {
              element = (Element) element.getParent();
            }
            before = element.getNextSibling();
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
        before = span1.getNode();
      }
      parent = span1.getNode().getParent();
    }
    else if(element.isLeaf())
    {
      before = element;
      parent = element.getParent();
    }
    else
    {
      parent = element;
      before = findSiblingNode(span1, c);
    }

    // The chosen anchor is only used if it lies under the parent; otherwise the node is appended
    // as the last child.
    if(before != null && before.isDescendantOf(parent))
    {
      parent.insertBefore(node, before);
    }
    else
    {
      parent.insertBefore(node, (TreeNode) null);
    }

    Hashtable attr = documentEditor.styleSheet.getAttributeTable();
    Hashtable styles = documentEditor.styleSheet.getStyleTable();

    // apply the editor's style sheet to the inserted node
    ((Element) node).applyStyles(attr, styles, documentEditor.editor);

    return forceEndBlock;
  }

  /**
   * Returns the child of the span's node that holds the first character at or after c whose parent
   * is not that node itself, or null if there is none.
   */
  private TreeNode findSiblingNode(Span span1, int c)
  {
    // finds the child of the span's node that holds the characters from offset c on
    TreeNode docFirst = span1.getNode();
    // Throws for a span without a node or with a detached node, and for an offset c outside
    // [start, end].
    if(docFirst == null || docFirst.getParent() == null)
    {
      throw new RuntimeException();
    }

    int start = span1.getStart();
    // The upper bound is the previous cell's end when one exists, not the span's own end.
    int end = (context.getPreviousCell(span1) != null ? context.getPreviousCell(span1).getEnd()
        : span1.getEnd());
    if(c < start || c > end)
    {
      throw new RuntimeException();
    }

    TreeNode replacement = null;
    for(int startIndex = c; startIndex < end; startIndex++)
    {
      CharacterNode character = context.getCharacter(startIndex);
      if(character.getParent().equals(docFirst))
      {
        continue;
      }

      replacement = character.getParent();
      if(replacement.isDescendantOf(docFirst))
      {
        while(!replacement.getParent().equals(docFirst))
        {
          replacement = replacement.getParent();
        }
      }
      break;
    }
    if(replacement != null && replacement.isDescendantOf(docFirst))
    {
      return replacement;
    }
    return null;
  }

  /**
   * Counts, for each cell index within a row, how many rows start a cell there. A spanned cell
   * counts only in the row given by its position, so a rowspan of 3 adds 1, not 3.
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
        Cell c = r.getCell(j);

        // only count cell once
        if(c.getSpanState() == TableGrid.SPAN_NONE ||
            (c.getPosition() != null && c.getPosition().y == i))
        {
          uses[j]++;
        }
      }
    }
    return uses;
  }

  /**
   * A row is dominant when it has an unspanned cell in a most-used column and no cell of span
   * state 1 in any such column; one of those returns false at once.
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
      Cell c = r.getCell(j);

      if(c.getSpanState() == 0 && uses[j] == max)
        result = true;
      else if(c.getSpanState() == 1 && uses[j] == max)
        return false;
    }
    return result;
  }

  public void setAttributeOnAllRows (String name, String value)
  {
    int rows = getRowCount();

    for(int i = 0; i < rows; i++)
    {
      setRowAttribute(i, name, value);
    }
  }

  /**
   * Stops with FALSE at the first row whose first cell's value differs from the previous one, or
   * whose row lacks the attribute.
   */
  public Boolean allRowsHaveAttribute(String name)
  {
    int rows = getRowCount();
    String current;
    current = getRow(0).firstCell().getAttribute(name);
    for(int i = 0; i < rows; i++)
    {
      if (current != getRow(i).firstCell().getAttribute(name))
        return Boolean.FALSE;
      current = getRow(i).firstCell().getAttribute(name);
      if(!getRow(i).hasAttribute(name))
        return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }

  /**
   * A null list counts as aligned. Cells of span state 1 are skipped, and i counts the cells
   * compared, so the first counted cell only sets the reference value.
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
      Cell cell = getRow(position.y).getCell(position.x);

      //skip over cells that are subsumed by other cells
      if(cell.getSpanState() == 1)
        continue;

      int row = cell.getAlignment();
      if(i!=0 && current!=row)
      {
        return Boolean.FALSE;
      }
      i++;
      current = row;
    }
    return Boolean.TRUE;
  }

  public Boolean cellsShareAttribute (ArrayList positions, String name)
  {
    if (positions == null)
      return Boolean.TRUE;

    String current = null;
    int i=0;
    for(int j=0; j < positions.size(); j++)
    {
      Point position = (Point)positions.get(j);
      Cell cell = getRow(position.y).getCell(position.x);

      //skip over cells that are subsumed by other cells
      if(cell.getSpanState() == 1)
        continue;

      String row = cell.getAttribute(name);
      // Together these clauses form a null-aware inequality; two nulls count as equal.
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
    return getRow(row).hasAttribute(name);
  }

  public Boolean columnHasAttribute(int column, String name)
  {
    Enumeration rows = this.rows.elements();
    String current = null;
    int i=0;
    while(rows.hasMoreElements())
    {
      Row r = (Row) rows.nextElement();
      // Rows with too few cells for the column are left out of the comparison.
      if(r.size() > column)
      {
        Cell cell = (Cell) r.cells.elementAt(column);

        //skip over cells that are subsumed by other cells
        if(cell.getSpanState() == 1)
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
    Vector result= new Vector();
    int max = start+length;
    // After a match, start moves to that row's end, so each row is taken at most once and rows
    // must be in offset order. For start 5 and length 10, rows [0,8) and [8,20) match; start then
    // becomes 20 and the loop stops at 15.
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

  public String getRendererName()
  {
    return tableNode.getRendererName();
  }

  public Image getBackgroundImage(EditorSettings es)
  {

    return tableNode.getBackgroundImage(es);

  }

  public Color getBackgroundColor()
  {
    Color color = null;
    try
    {
      // A CSS background-color wins over the bgcolor attribute; any failure while reading or
      // parsing yields null.
      String bgcolor = getTableNode().getStyle("background-color");
      if (bgcolor == null) bgcolor = getTableNode().getAttributeSet().getAttribute("bgcolor");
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
    return tableNode.getBorderColor();
  }

  public Color getBorderLightColor()
  {
    return tableNode.getBorderLightColor();
  }

  public Color getBorderDarkColor()
  {
    return tableNode.getBorderDarkColor();
  }

  public Color getHighlightColor()
  {
    return tableNode.getHighlightColor();
  }

  public int getCellSpacing()
  {
    return tableNode.getCellSpacing();
  }

  public int getCellPadding()
  {
    return tableNode.getCellPadding();
  }

  public int getBorderWidth()
  {
    return tableNode.getBorderWidth();
  }

  public Cell getNestedCell()
  {
    ArrayList children = null;
    try
    {
      children = context.getNodePath(tableNode.getParent(), null, null);
      if(null == children) return null;
      // buildTable fills the path list; its first entry is taken as the enclosing cell. Any
      // failure is reported as the table not being inside a TD.
      context.buildTable(children, null);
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

  public TableGrid getNestedTable()
  {
    ArrayList children = null;
    try
    {
      children = context.getNodePath(tableNode.getParent(), null, null);
      if(null == children) return null;
      // The first two entries of the path are dropped before the table is built.
      children.remove(0);
      children.remove(0);
      TableGrid result = context.buildTable(children, null);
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
    return tableNode.getSpacingValue();
  }


  public String getWidth()
  {
    String result = tableNode.getStyleWidth();
    result = result != null ? result : getAttribute("width");

    // Falls back from style width to the width attribute, then to 100%.
    return result != null ? result : FULL_WIDTH;
  }

  /**
   * Returns the explicitely set width in the style or
   * in the 'width' attribute or null, if the width is
   * not explicitely set
   */
  public String getExplicitWidth()
  {
    String result = tableNode.getStyleWidth();
    result = result != null ? result : getAttribute("width");
    return result;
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
    String value = getTableNode().getStyle("height");
    if(value==null)
      return -1;

    int result = -1;

    if(value.indexOf("%") != -1)
    {
      if(availableWidth != -1)
      {
        result = StyleImageUtil.parseLength(value, availableWidth);
      }
    }
    else
    {
      try
      {
        // Only plain numbers parse here; a value with a unit such as "50px" leaves the result at
        // -1.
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

  /**
   * The positions must arrive grouped by row, top row first; the first pass relies on each row's
   * positions being consecutive. An empty list fails at get(0).
   */
  public boolean canMergeCells(ArrayList positions)
  {
    // the selected cells can only be merged if every row covers the same
    // number of columns and every column the same number of rows

    int currentRow = ((Point)positions.get(0)).y;
    int currentRowCount = 0;
    int lastRowCount = -1;
    ArrayList rowColumns = new ArrayList();
    int maxRowSpan = Integer.MAX_VALUE;

    for(int i = 0; i < positions.size(); i++)
    {
      Point position = (Point)positions.get(i);

      if(currentRow == position.y)
      {
        Cell test = getRow(position.y).getCell(position.x);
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

        // Drops the columns whose rowspan ended above the new row; the rest seed the new row's
        // count.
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
        // Steps back so the first position of the new row is counted in the same pass of the loop.
        i--;
      }
    }

    // The last row is only compared after the loop, since no further row change triggers the
    // check. For a 2x2 selection where (0,0) has rowspan 2, row 0 counts 1+1=2, and row 1 starts
    // at 1 from the carried span plus 1 for (1,1), giving 2.
    if(lastRowCount != -1 && currentRowCount != lastRowCount)
    {
      return false;
    }

    //sort through the cell positions
    positions = sortCellPositions((ArrayList)positions.clone());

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
        Cell test = getRow(position.y).getCell(position.x);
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
   * index is a character offset used to find the row and column. Rows too short for that column
   * are skipped; any span state 1 cell, or differing colspans, makes the column non-uniform.
   */
  public boolean isColumnUniform(int index)
  {
    Row row = findRowAt(index);
    int columnIndex = row.getColumnIndex(row.getCellAtOffset(index));
    int count = getRowCount();
    int isValid = -1;
    for(int i = 0; i < count; i++)
    {
      Row row2 = getRow(i);
      if(row2.size() > columnIndex)
        {
          Cell c = row2.getCell(columnIndex);
          if(c.getSpanState()==1)
            return false;
          if(isValid == -1)
            isValid = c.getColSpan();
          else if(isValid != c.getColSpan())
            return false;
        }
    }
    return true;
  }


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
    // A width goes into the style only when a style exists and no width attribute does. The styles
    // are then reapplied so the merged style takes effect.
    if(getAttribute("style")!= null && getAttribute("width") ==null)
    {
      setAttribute("style",new StyleMerger().merge(getAttribute("style"), "width :"+desiredWidth));
      tableNode.getAttributeSet().removeAttribute("width");
      // reparse the style table
      tableNode.applyStyles(context.getStyleSheet().getAttributeTable(),
          context.getStyleSheet().getStyleTable(), context.getEditor());
    }
    else
    {
      setAttribute("width",desiredWidth);
    }
  }

  public void setCellAttribute(int index, String name)
  {
    getRow(index).setCellAttribute(name);
  }

  public String getRowValue(int index)
  {
    // Requires the context to be a DocumentEditor; the row's value depends on the editor's
    // configured mode.
    return ((Row)rows.elementAt(index)).getValue(((DocumentEditor)context).editor.getConfiguration().getMode());
  }
}
