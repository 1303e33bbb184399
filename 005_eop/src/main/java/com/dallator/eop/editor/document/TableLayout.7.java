/*
 * Models an HTML table in the editor document as a grid of rows. Each cell is either an own cell
 * (state 0) or a placeholder (state 1) that stands for a position covered by another cell's row or
 * column span. fillSpans inserts placeholders for every span and then drops columns that hold only
 * placeholders, while removeHiddenCells strips all placeholders; code that changes spans runs the
 * second and then the first to rebuild the grid. insertCells splits one cell vertically into
 * several, plans the new row spans in a per-column height grid, edits existing rows or adds tr
 * elements to the table element, and reports the new cells and touched segments as a
 * SpecialRegion. The other methods answer offset queries about rows and cells, export row and cell
 * offsets, trim single-space cells once, and parse size attributes.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node2;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TableLayout
    implements Cloneable
{
  public static final String[] CELL_TAGS = {"th", "td"};
  static final String fullWidth = "100%";
  static final String DEFAULT_PADDING = "20";
  static final String DEFAULT_HEIGHT = "100%";

  public static final int DEFAULT_COLSPAN = 1;
  public static final int defaultSpan = 1;
  public static final int DEFAULT_SPAN = 1;
  public static int defaultBorder = 1;
  public static int ACTION_SHRINK = 2;
  public static int ALIGN_START = 1;
  public static int ALIGN_END   = 2;
  public static int ALIGN_NONE  = 0;

  /**
   * Document the table lives in; insertCells casts it to HtmlDocument to reach the caret and
   * editor, and flattenSpans reads tokens and characters from it.
   */
  DocumentModel owner = null;
  /**
   * Text store from which flattenSpans deletes a removed space character.
   */
  ParagraphManager content;
  DocumentListener2   context = null;
  /**
   * Rows of the table in order; each Row holds its cells in column order, with placeholders
   * included once fillSpans has run.
   */
  private Vector rows = null;
  private boolean modified = false;
  /**
   * Table element itself: insertCells adds new tr children to it, either before the node of the
   * row they precede or at the end.
   */
  HtmlElement attributes = null;
  private int baseIndex = TableLayout.NO_INDEX;
  private int[] columnWidths = null;
  private int count = 0;
  private int columnCount = 0;
  /**
   * locked and enabled together gate flattenSpans: it does its work unless both are true, and it
   * sets both to true when it finishes.
   */
  private boolean locked = false;
  private boolean enabled = true;

  /**
   * Splits the cell at p (x is the column index, y the row index in the grid including
   * placeholders) into count stacked cells. Rows inside the original cell's row span are reused
   * while no other own cell sits below it in its columns; past that point, new tr rows are
   * inserted. Covered positions are read through their location(), so the grid is indexed with
   * placeholders in place. Returns a region from the table's start index and span size, holding
   * the new cells and each changed segment.
   */
  public Selection insertCells(Point p, int count) {
    int originalRowCount = getRowCount();
    int originalColumnCount = getColumnCount();
    Row[] rowsInTable = getRowsInRange(getStartIndex(), getSpanSize());
    // Cell count of each row, placeholders included; a position past a row's end is treated as a
    // plain single row.
    int cellsInRow[] = new int[originalRowCount];
    Cell origCell = rowsInTable[p.y].elementAt(p.x);
    int origRowSpan = origCell.rowSpan();
    // Row lengths for only the rows the original cell covers; later indexed by curr_p to limit
    // which columns get rowspan updates or placeholders in reused and new rows.
    int[] origCellSize = new int[origRowSpan];

    for (int i = 0; i < originalRowCount; i++) {
      cellsInRow[i] = rowsInTable[i].size();
      if (i >= p.y && i < p.y + origRowSpan) {
        origCellSize[i - p.y] = cellsInRow[i];
      }
    }

    //making the table size
    int newRowCount = 0;
    // The grid needs room for whichever is larger, the old span or the new cell count: 4 rows,
    // rowspan 2 and count 3 give 7 rows, while count 1 with rowspan 2 gives 6.
    if (count < origRowSpan) {
      newRowCount = originalRowCount + origRowSpan;
    } else {
      newRowCount = originalRowCount + count;
    }

    //per column and row: height (-1 when covered by a span), new row span, original row span
    int[][][] checkSpan = new int[originalColumnCount][newRowCount][3];

    int padding = 0;
    int unpadding = 0;
    int startToSpan = origCell.column();
    // Works out to count squared, because origRowSpan divides the product: rowspan 2 and count 3
    // give 6 * 3 / 2 = 9, and currentHeight, the height of each inserted row, is 6.
    int eachHeight = (origRowSpan * count) * count / origRowSpan;
    int currentHeight = origRowSpan * count;

    for (int col = 0; col < originalColumnCount; col++) {
      if (col == p.x) {
        // The split column covers the old rows plus the added ones; rows at or after p.y + count
        // read the old row shifted by count - origRowSpan, so with count 3 and rowspan 2, new row
        // 5 reads old row 4.
        for (int row = 0; row < originalRowCount + count - origRowSpan; row++) {
          if (row < p.y) {
            //rows above the inserted cells
            if (col < cellsInRow[row]) {
              Cell currentCell = rowsInTable[row].elementAt(col);

              // Own cells record their span and a height in proportion to it. Placeholders get
              // height -1 and take the span of the cell they stand for only when that cell starts
              // in this same row, and 0 otherwise. A placeholder without a location acts as a
              // single plain row.
              if (currentCell.getState() == 0) {
                checkSpan[col][row][2] = currentCell.rowSpan();
                checkSpan[col][row][0] = eachHeight * checkSpan[col][row][2];
                // padding sums the heights above the split in the split column only; it reaches
                // markSpanned through totalHeight.
                padding += checkSpan[col][row][0];
              } else {
                checkSpan[col][row][0] = -1;

                Point loc = currentCell.location();
                if (loc != null && loc.y == row) {
                  Cell baseCell = rowsInTable[loc.y].elementAt(loc.x);
                  checkSpan[col][row][2] = baseCell.rowSpan();
                } else {
                  if (loc != null) {
                    checkSpan[col][row][2] = 0;
                  } else {
                    checkSpan[col][row][0] = eachHeight;
                    checkSpan[col][row][2] = 1;
                  }
                }
                padding += eachHeight * checkSpan[col][row][2];
              }
            } else {
              // A position past the end of a short row counts as one plain row.
              checkSpan[col][row][0] = eachHeight;
              checkSpan[col][row][2] = 1;
              padding += eachHeight;
            }
          } else if (row >= p.y && row < p.y + count) {
            // Each inserted row gets currentHeight and an original span of 1.
            checkSpan[col][row][0] = currentHeight;
            checkSpan[col][row][2] = 1;
          } else {
            //rows below the inserted cells
            if (col < cellsInRow[row - count + origRowSpan]) {
              Cell currentCell = rowsInTable[row - count + origRowSpan].elementAt(col);

              if (currentCell.getState() == 0) {
                checkSpan[col][row][2] = currentCell.rowSpan();
                checkSpan[col][row][0] = eachHeight * checkSpan[col][row][2];
              } else {
                checkSpan[col][row][0] = -1;

                Point loc = currentCell.location();
                if (loc != null && loc.y == row - count + origRowSpan) {
                  Cell baseCell = rowsInTable[loc.y].elementAt(loc.x);
                  checkSpan[col][row][2] = baseCell.rowSpan();
                } else {
                  if (loc != null) {
                    checkSpan[col][row][2] = 0;
                  } else {
                    checkSpan[col][row][0] = eachHeight;
                    checkSpan[col][row][2] = 1;
                  }
                }

              }
            } else {
              checkSpan[col][row][0] = eachHeight;
              checkSpan[col][row][2] = 1;
            }
          }
        }
      } else {
          //populate for every other column
        for (int row = 0; row < originalRowCount; row++) {
          if (col < cellsInRow[row]) {
            Cell currentCell = rowsInTable[row].elementAt(col);

            if (currentCell.getState() == 0) {
              checkSpan[col][row][2] = currentCell.rowSpan();
              checkSpan[col][row][0] = eachHeight * checkSpan[col][row][2];
            } else {
              checkSpan[col][row][0] = -1;

              Point loc = currentCell.location();
              if (loc != null && loc.y == row) {
                Cell baseCell = rowsInTable[loc.y].elementAt(loc.x);
                checkSpan[col][row][2] = baseCell.rowSpan();
              } else {
                if (loc != null) {
                  checkSpan[col][row][2] = 0;
                } else {
                  checkSpan[col][row][0] = eachHeight;
                  checkSpan[col][row][2] = 1;
                }
              }
            }
          } else {
            checkSpan[col][row][0] = eachHeight;
            checkSpan[col][row][2] = 1;
          }
        }
      }
    }

    // Example: padding 18 with count 3 and rowspan 2 gives 18 + 6 * 3 = 36.
    int totalHeight = padding + currentHeight * count;

    //populate
    int origColSpan = origCell.colSpan();
    // markSpanned fills slot 1, the new row spans, of checkSpan; the point it receives carries the
    // row as x and the column as y.
    markSpanned(checkSpan, new Point(p.y, p.x), count, originalColumnCount, newRowCount, origColSpan, origRowSpan, padding, totalHeight);

    Cell baseCell = null;
    Segment lastSegment = null;
    Vector changedSeg = new Vector();
    Vector newCells = new Vector();

    //check height and width for the origCell
    String height = origCell.getAttribute("height");
    String width = origCell.getAttribute("width");
    // Kept as text and parsed back when each new cell's colspan is set.
    String colSpan = Integer.toString(origColSpan);

    boolean support = false;
    int persentArg = 0;

    // The height is divided evenly over the new cells and written back to the original: "50%" with
    // count 3 becomes "16%", and "100" becomes "33". If it does not parse, height becomes null,
    // the original keeps its attribute and new cells are built with a null height.
    if (height != null) {
      try {
        if (height.indexOf("%") != -1) {
          support = true;
          persentArg = Integer.parseInt(height.substring(0, height.length() - 1));
          height = Integer.toString(persentArg/count) + "%";
        } else {
          persentArg = Integer.parseInt(height);
          height = Integer.toString(persentArg/count);
        }
        origCell.setAttribute("height", height);
      } catch (Exception e) {
        height = null;
      }
    }

    boolean stop_row = false;

    // New td and tr elements take the caret's current attributes and styles.
    HtmlDocument htmlDoc = (HtmlDocument)owner;
    Hashtable caretAttributes = htmlDoc.caret.getAttributes();
    Hashtable caretStyles = htmlDoc.caret.getStyles();
    int curr_y = 0;

    //rows taken by the inserted cells
    for (int i = p.y; i < p.y + count; i++) {
      // curr_y totals the new row spans planned for the inserted cells, which sets how far past
      // p.y the loop below runs.
      curr_y += checkSpan[p.x][i][1];
    }

    int curr_p = 1;
    // Rows up to p.y only get new rowspans. Each later row is either reused, with its cell at p.x
    // swapped for a new one, or a fresh row is inserted at index i, which shifts the remaining old
    // rows down.
    for (int i = 0; i < p.y + curr_y; i++) {

      //update rowspans for the upper rows
      if (i <= p.y) {
        for (int j = 0; j < originalColumnCount; j++) {
          // Zero entries are skipped, as are positions past the row's end that hold no cell.
          if (checkSpan[j][i][1] != 0 && j < cellsInRow[i]) {
            rowsInTable[i].elementAt(j).setRowSpan(checkSpan[j][i][1]);
          }
        }
      } else {
        Row currRow = null;
        int[] columnList = null;
        if (stop_row == false) {
          // Reuse continues only while still inside the original span and the row exists; once
          // stop_row is set it stays set, so every remaining row is newly inserted.
          if (curr_p < origRowSpan && i < getRowCount()) {
            currRow = getRow(i);
            //an own cell below the original one ends the reuse of existing rows
            columnList = getUnspannedColumns(currRow);
            for (int j = 0; j < columnList.length; j++) {
              if (columnList[j] >= p.x && columnList[j] < p.x + origColSpan) {
                stop_row = true;
                break;
              }
            }
          } else {
            stop_row = true;
          }
        }

        // When checkSpanFit rejects a reused row, that row is handled like one past the span and a
        // new row is inserted before it.
        if (stop_row == false && checkSpanFit(checkSpan, columnList, i, originalRowCount, p.x, origColSpan)) {
          if (isSpanWithin(checkSpan, i, p.x)) {
            HtmlElement modifiedTd = new HtmlElement("td");
            Node2 child = null;
            //search for the last original cell left of this column
            int bottom = getRow(i - 1).getBottom();
            // The new td goes right after the DOM node of the nearest own cell to its left, with
            // its text at that cell's end offset. With no such cell, it uses the previous row's
            // bottom and is appended as the row's last child.
            for (int j = p.x - 1; j >= 0; j--) {
              Cell leftCell = currRow.elementAt(j);
              if (leftCell.getState() == 0) {
                bottom = leftCell.endOffset();
                child = leftCell.getNode();
                break;
              }
            }
            Segment currSeg = owner.segmentAt(bottom);
            // At the table's end index the offset belongs to a nested table, so the cell is looked
            // up there; if none is found, baseCell keeps any value from an earlier pass.
            if (getEndIndex() != bottom) {
              baseCell = getCell(bottom);
            } else {
              //check for nested table
              TableLayout nestedTable;
              if ((nestedTable = owner.findTable(bottom)) != null) {
                baseCell = nestedTable.getCell(bottom);
              }
            }

            //get the row span for the cell
            int start_row = findSpanEnd(checkSpan, p.x, i);

            //new cell
            Cell newCell = new Cell(width, height, 0, modifiedTd);

            //setting attributes
            Enumeration attrNames = origCell.attributeNames();
            // Copies every attribute of the original except width and height, which were passed to
            // the constructor.
            while (attrNames.hasMoreElements()) {
              String aName = (String)attrNames.nextElement();
              if (!aName.equals("width") &&
                  !aName.equals("height")) {
                newCell.setAttribute(aName, origCell.getAttribute(aName));
              }
            }

            //setting the span
            try {
              newCell.setColSpan(Integer.parseInt(colSpan));
            } catch (Exception e) {
              newCell.setColSpan(0);
            }
            // Row span is read at the row index findSpanEnd returns for this column.
            newCell.setRowSpan(checkSpan[p.x][start_row][1]);
            newCell.setColumn(startToSpan);

            try {
              // The new cell's segment and the segment containing it are each recorded once as
              // changed; a failed insertion is ignored and lastSegment keeps its previous value.
              lastSegment = newCell.insertLineBreak(bottom);
              changedSeg.addElement(lastSegment);
              if (changedSeg.indexOf(owner.segmentOf(lastSegment)) == -1) {
                changedSeg.addElement(owner.segmentOf(lastSegment));
              }
            } catch (Exception e) {
            }

            if (baseCell != null) {
              baseCell.removeParagraph(currSeg);
              baseCell.findInsertIndex(owner.segmentOf(lastSegment));
            }

            //insert the cell into the list
            currRow.removeAt(p.x);
            // The element at p.x, placeholder or cell, is replaced in place, so the column indices
            // of the row do not shift.
            currRow.insertElementAt(newCell, p.x);
            if (child == null) {
              currRow.getDocument().insertChild(modifiedTd, currRow.getDocument().getChildCount());
            } else {
              currRow.getDocument().insertChild(modifiedTd, child.getIndex() + 1);
            }
            modifiedTd.applyStyles(caretAttributes, caretStyles, htmlDoc.editor);

            newCells.addElement(newCell);
          }

          //update rowspans for the remaining cells on the adjacent columns
          for (int j = 0; j < columnList.length; j++) {
            // Only columns within the length of the original's matching row get their rowspan
            // reset from the plan.
            if (columnList[j] < origCellSize[curr_p]) {
              Cell currCol = currRow.elementAt(columnList[j]);
              int end_row = findSpanEnd(checkSpan, columnList[j], i);
              //set rowspan
              currCol.setRowSpan(checkSpan[columnList[j]][end_row][1]);
            }
          }
          // curr_p counts the reused rows; it starts at 1 because the original's own row is index
          // 0 of origCellSize.
          curr_p++;
        } else {
          HtmlElement currentTr = new HtmlElement("tr");
          HtmlElement modifiedTd = new HtmlElement("td");
          // getRow(i) is the old row now at index i, so the new tr is placed before its node; past
          // the end, the tr is appended to the table element.
          Row nextRow = getRow(i);
          if (nextRow != null) {
            attributes.insertBefore(currentTr, nextRow.getDocument());
          } else {
            attributes.appendChild((Node2) currentTr);
          }
          currentTr.appendChild((Node2) modifiedTd);

          currentTr.applyStyles(caretAttributes, caretStyles, htmlDoc.editor);
          Row newRow = new Row(currentTr);
          for (int col = 0; col < originalColumnCount; col++) {
            Cell newCell;
            // Only the split column holds a real cell in a new row.
            if (col == p.x && isSpanWithin(checkSpan, i, col)) {
              //search for the last cell in the prev row in this col
              int bottom = getRow(i - 1).getBottom();
              Segment currSeg = owner.segmentAt(bottom);
              if (getEndIndex() != bottom) {
                baseCell = getCell(bottom);
              } else {
                //check for nested table
                TableLayout nestedTable;
                if ((nestedTable = owner.findTable(bottom)) != null) {
                  baseCell = nestedTable.getCell(bottom);
                }
              }

              //get the row span for the cell
              int start_row = findSpanEnd(checkSpan, col, i);

              //new cell
              newCell = new Cell(width, height, 0, modifiedTd);

              //setting attributes
              Enumeration attrNames = origCell.attributeNames();
              while (attrNames.hasMoreElements()) {
                String aName = (String)attrNames.nextElement();
                if (!aName.equals("width") &&
                    !aName.equals("height")) {
                  newCell.setAttribute(aName, origCell.getAttribute(aName));
                }
              }

              //setting the span
              try {
                newCell.setColSpan(Integer.parseInt(colSpan));
              } catch (Exception e) {
                newCell.setColSpan(0);
              }
              newCell.setRowSpan(checkSpan[col][start_row][1]);
              newCell.setColumn(startToSpan);

              try {
                lastSegment = newCell.insertLineBreak(bottom);
                changedSeg.addElement(lastSegment);
                if (changedSeg.indexOf(owner.segmentOf(lastSegment)) == -1) {
                  changedSeg.addElement(owner.segmentOf(lastSegment));
                }
              } catch (Exception e) {
              }

              if (baseCell != null) {
                baseCell.removeParagraph(currSeg);
                baseCell.findInsertIndex(owner.segmentOf(lastSegment));
              }

              newCells.addElement(newCell);
              modifiedTd.applyStyles(caretAttributes, caretStyles, htmlDoc.editor);
            } else {
              //other columns
              if (col >= origCellSize[curr_p - 1]) {
                continue;
              }
              newCell = new Cell("", "");
              newCell.setState(1);
            }

            newRow.addElement(newCell);
          }

          //insert the new row into the table
          insertRow(newRow, i);
        }
      }
    }

    //mapping back to the adjusted height
    if (height != null) {
      int heightPart;
      if (support) {
        heightPart = Integer.parseInt(height.substring(0, height.length() - 1));
      } else {
        heightPart = Integer.parseInt(height);
      }

      // Integer division drops a remainder, which is handed out one unit at a time from row p.y
      // downward: 50% over 3 gives 16% with remainder 2, so the first two cells become 17%.
      if (heightPart * count != persentArg) {
        Row[] tempRows = getRowsInRange(getStartIndex(), getSpanSize());
        int difference = persentArg - (heightPart * count);

        //spread the remainder over the first rows
        for (int i = 0; i < difference; i++) {
          if (support) {
            tempRows[p.y + i].elementAt(p.x).setAttribute("height", Integer.toString(heightPart + 1) + "%");
          } else {
            tempRows[p.y + i].elementAt(p.x).setAttribute("height", Integer.toString(heightPart + 1));
          }
        }
      }
    }

    Segment lastSeg = owner.segmentOf(lastSegment);
    if (changedSeg.indexOf(lastSeg) == -1) {
      changedSeg.addElement(lastSeg);
    }

    // Region bounds are read before the grid is rebuilt.
    int segStart = getStartIndex();
    int segEnd = getSpanSize();

    //fill in the spans
    removeHiddenCells();
    // Placeholders were stripped just before, so this regenerates them from the updated spans
    // only.
    fillSpans();

    // Rebuilding can change which segment sits at the table's end, so that segment is reported as
    // well.
    if (lastSeg != owner.segmentAt(getEndIndex())) {
      lastSeg = owner.segmentAt(getEndIndex());
      if (changedSeg.indexOf(lastSeg) == -1) {
        changedSeg.addElement(lastSeg);
      }
    }

    Segment[] seg = new Segment[changedSeg.size()];
    changedSeg.copyInto(seg);
    Cell[] Cells = new Cell[newCells.size()];
    newCells.copyInto(Cells);

    return new SpecialRegion(segStart, segEnd, Cells, seg, this, SpecialRegion.START);
  } //end of insertCells()

  /**
   * True for the table's end index, or for an offset the table contains that equals some row's
   * bottom.
   */
  public boolean containsRow2(int row) {
    if (getEndIndex() == row) {
      return true;
    } else if (!containsRow(row)) {
      return false;
    }

    Enumeration oEnum = rows.elements();
    Row tempRow = null;
    while (oEnum.hasMoreElements()) {
      tempRow = (Row)oEnum.nextElement();

      if (tempRow.getBottom() == row) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when row is the offset just before the end offset of the cell containing it; a cell
   * ending at 40 gives true for 39.
   */
  public boolean isLastCell(int row) {
    if (!containsRow(row)) {
      return false;
    }

    int index = getCell(row).endOffset();

    return (row == index - 1);
  }

  /**
   * The row has no DOM element behind it; it is registered through addRow and returned for the
   * caller to fill.
   */
  public Row newEmptyRow() {
    Row newRow = new Row(null);
    addRow(newRow);

    return newRow;
  }

  /**
   * The IndexFlags row index holds the table's start index and its column index holds the end
   * index. Each row adds its top and bottom offsets, and each own cell adds its start and end
   * offsets; placeholders are skipped.
   */
  public IndexFlags toTableData() {
    IndexFlags tableData = new IndexFlags();

    tableData.setRowIndex(getStartIndex());
    tableData.setColIndex(getEndIndex());

    Enumeration oEnum = rows.elements();
    Row tempRow = null;
    Cell tempCell = null;

    while (oEnum.hasMoreElements()) {
      tempRow = (Row)oEnum.nextElement();
      tableData.addRowId(tempRow.getTop());
      tableData.addColId(tempRow.getBottom());

      Enumeration iEnum = tempRow.elements.elements();
      while (iEnum.hasMoreElements()) {
        tempCell = (Cell)iEnum.nextElement();
        if (tempCell.getState() == 0) {
          tableData.addBorderId(tempCell.startOffset());
          tableData.addSpanId(tempCell.endOffset());
        }
      }
    }

    return tableData;
  }

  /**
   * Runs unless locked and enabled are both true, and sets both afterwards, so a repeat call
   * returns 0 until one of them is cleared. When it runs while locked, rows with cacheValid and
   * cells with needsSort are passed over. Returns the sum of the nested results plus -1 per
   * character removed.
   */
  public int flattenSpans(boolean removeSpace) {
    int totalCount = 0;
    if (!locked || !enabled) {
      int count = 0;

      Enumeration oEnum = rows.elements();
      Row tempRow = null;
      Cell tempCell = null;
      TableLayout lastTable = null;
      while (oEnum.hasMoreElements()) {
        tempRow = (Row)oEnum.nextElement();

        if (locked && tempRow.cacheValid) {
          continue;
        }

        Enumeration iEnum = tempRow.elements.elements();

        while (iEnum.hasMoreElements()) {
          tempCell = (Cell)iEnum.nextElement();

          if (tempCell.getState() == 1) {
            continue;
          } else {
            if (locked && tempCell.needsSort) {
              continue;
            }

            //check out the nested tables
            for (Object curr : tempCell.children) {
              // Nested tables are processed first, with the same flag.
              if (curr instanceof TableLayout) {
                lastTable = (TableLayout) curr;
                count += lastTable.flattenSpans(removeSpace);
              }
            }
            int itemCount = 0;

            // A cell whose length2 is 2 and whose first token is a space or no-break space in text
            // or link text loses that character from both the character store and the paragraph
            // text.
            if (!removeSpace && !locked) {
              int offset = tempCell.startOffset();
              Token token = owner.tokenAt(offset);
              NodeKind type = token.getNodeKind();
              if ((tempCell.length2() == 2)
                  && ((token.getChar() == ' ')
                          || (token.getChar() == '\240'))
                  && ( (type == NodeKind.LINK_TEXT) || (type == NodeKind.TEXT)  )) {
                token.reset();
                ( (HtmlDocument) owner).characters.remove
                    (offset);
                content.deleteText(offset, 1);
                itemCount--;
              }
            }

            count += itemCount;
            // Marks each processed cell and row, so a later locked pass skips them.
            tempCell.needsSort = true;
          } //else
        } // while

        tempRow.cacheValid = true;
      } // outer while

      // locked still holds its value on entry here; placeholders are refilled only on an unlocked
      // pass.
      if (!locked) {
        fillSpans();
      }

      enabled = true;
      locked = true;
      totalCount += count;
    }

    return totalCount;
  } // flattenSpans()

  /**
   * Inserts a placeholder at each position a multi-row or multi-column cell covers, other than its
   * own, with its location set to the covering cell's column and row. Inserting rather than
   * replacing pushes later cells right, so a row ends up with one entry per grid column. A rowspan
   * reaching past the last row is cut: in 5 rows, a cell at row 3 with rowspan 4 is set to 2.
   */
  void fillSpans() {
    Row tempRow = null;
    Cell tempCell = null;

    int colSpan = 0;
    int rowSpan = 0;
    int numRows = rows.size();
    int numCols = getColumnCount();

    // numCols is reread after each column because the inserted placeholders can lengthen rows.
    for (int col = 0; col < numCols; col++, numCols = getColumnCount()) {
      for (int row = 0; row < numRows; row++) {
        tempRow = getRow(row);

        if (tempRow.elements.size() > col) {
          tempCell = tempRow.elementAt(col);

          if (tempCell.getState() == 1) {
            continue;
          } else {
            colSpan = tempCell.colSpan();
            rowSpan = tempCell.rowSpan();

            if ((rowSpan <= 1) && (colSpan <= 1)) {
              continue;
            }

            if (rowSpan > 1 || colSpan > 1) {
              if (numRows <= row + rowSpan - 1) {
                tempCell.setRowSpan(numRows - row);
                rowSpan = numRows - row;
              }
              Row currRow = null;

              for (int i = row; i < row + rowSpan && i < numRows; i++) {
                try {
                  currRow = getRow(i);
                } catch (Exception e) {
                  continue;
                }

                for (int j = col; j < col + colSpan; j++) {
                  if (i != row || j != col) {
                    //add a spanned cell
                    Cell newCell = new Cell(null, null, 0, null);
                    newCell.setState(1);
                    newCell.setLocation(col, row);

                    // Pads a short row with placeholders up to column j; these have no location
                    // set.
                    for (int spanCol = currRow.size(); spanCol < j; spanCol++) {
                      Cell spanCell = new Cell(null, null, 0, null);
                      spanCell.setState(1);
                      currRow.insertElementAt(spanCell, spanCol);
                    }

                    currRow.insertElementAt(newCell, j);

                  }
                }
              } // inner for
            } // if
          } // else
        }
      } //outer for
    }

    // Columns left with only placeholders are deleted afterwards.
    removeSpannedColumns();
  } //fillSpans

  void removeHiddenCells() {
    Enumeration oEnum = rows.elements();
    Row tempRow = null;
    Cell tempCell = null;

    while (oEnum.hasMoreElements()) {
      tempRow = (Row)oEnum.nextElement();
      int size = tempRow.size();

      // Walks each row from the end, so removals do not shift cells not yet visited.
      for (int col = size - 1; col >= 0; col--) {
        tempCell = tempRow.elementAt(col);

        if (tempCell.getState() == 1) {
          tempRow.elements.removeElementAt(col);
        }
      }
    }
  }

  boolean isRowSpanned(int rIndex) {
    // A row index past the end is not spanned, and an existing row with no cells counts as
    // spanned.
    if (getRowCount() <= rIndex) {
      return false;
    }

    Row tempRow = getRow(rIndex);
    int max = tempRow.size();
    Cell tempCell = null;

    for (int i = 0; i < max; i++) {
      tempCell = tempRow.elementAt(i);

      if (tempCell.getState() == 0) {
        return false;
      }
    }

    return true;
  }

  boolean isColumnSpanned(int col) {
    Row tempRow = null;
    Cell tempCell = null;

    int max = getRowCount();

    for (int i = 0; i < max; i++) {
      tempRow = getRow(i);

      // Rows too short to reach col are ignored, so a column that no row reaches counts as
      // spanned.
      if (tempRow.elements.size() > col) {
        tempCell = tempRow.elementAt(col);

        if (tempCell.getState() == 0) {
          return false;
        }
      }
    }

    return true;
  }

  void removeSpannedColumns() {
    int max = getColumnCount();

    for (int i = 0; i < max; i++) {
      if (isColumnSpanned(i)) {
        deleteColumn(i);
        // After a deletion the same index is checked again, since the next column has moved into
        // it.
        i--;
        max--;
      }
    }
  }

  void removeSpannedRows() {
    int max = getRowCount();

    for (int i = 0; i < max; i++) {
      if (isRowSpanned(i)) {
        removeRow(i);

        // After a removal the same index is checked again, since the next row has moved into it.
        i--;
        max--;
      }
    }
  }

  /**
   * Strips a trailing % and parses the rest, capping percentages at 100: "150%" gives 100, while
   * "150" gives 150. Text that does not parse throws the NumberFormatException from
   * Integer.parseInt.
   */
  int parseSize(String dimension) throws Exception {
    dimension = new String(dimension);
    boolean isPercent = false;

    if (dimension.endsWith("%")) {
      isPercent = true;
      dimension = dimension.substring(0, dimension.lastIndexOf("%"));
    }

    int size = Integer.parseInt(dimension);
    if (isPercent && size > 100) {
      size = 100;
    }
    return size;
  }

  boolean isPercent(String dimension) {
    return dimension.endsWith("%");
  }
}
