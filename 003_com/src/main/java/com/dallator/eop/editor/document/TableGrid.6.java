package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.HtmlTokens;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The table utility
 *
 */
public class TableGrid implements Cloneable {
  /**
   * The column width for a table that fills the available window space.
   */
  static final String FULL_WIDTH = "100%";
  static final String DEFAULT_SIZE = "20";
  public static final int DEFAULT_COLSPAN = 1;
  public static final int DEFAULT_ROWSPAN = 1;
  public static final int CELL_NORMAL = 0;
  public static final int CELL_PLACEHOLDER = 1;
  public static final String VALIGN_TOP = "top";
  public static final int MODE_ROW = 1;
  public static final int MODE_COLUMN = 2;
  public static final int MODE_NONE = 0;

  DocumentContext model = null;
  BlockList renderer;
  ElementInfo headerRowGroup = null;
  private boolean dirty = false;
  private Map styles;
  private int[] columnIndices = null;
  private int baseIndex = 0;
  private HtmlTokens.TextAlign currentRow = null;
  private boolean enabled = true;

  /**
   * Returns the smallest cumulative extent past minWidth, which is the next column boundary found
   * in any row except exRow and the rows under the split cell below its first row. A row that
   * reaches a -2 entry yields -1. That -1 is kept only if it comes first, and a later row replaces
   * it.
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

              // The start row has spanWidth - preSpan more entries after startCol than the other
              // rows. This modifier shifts the column index when a covered cell's origin lies on
              // the other side of that difference.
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
   * Writes the new colspan of each affected cell into index 1. A 0 there means the colspan stays
   * the same. Cells that end at or before minWidth, the extent to the left of the split cell, keep
   * 0, and the walk through a row stops once maxWidth units have been passed.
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
              if (cellsPerRow + spans[i][j][0] > minWidth) {

                int startPos = pos;
                int maxSpan = 0;

                // Counts the grid boundaries this cell crosses to get its new colspan. For a cell
                // covering units 0 to 18 with boundaries at 6, 12 and 18, maxSpan becomes 3.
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
    int rowCount = getRowCount();
    int colCount = getColumnCount();
    int cellWidth;
    StyledSection sumBlock;
    Row[] rows = getRowsInRange(getTopOffset(), getTableHeight());
    Cell mainCell = rows[startCell.y].getCell(startCell.x);
    int preSpan = mainCell.getColSpan();
    int holdWidth = 0;

    if (spanWidth < preSpan) {
      cellWidth = colCount + preSpan;
    } else {
      cellWidth = colCount + spanWidth;
    }

    // Index 0 holds the unit width, -1 for a cell covered by a span, or -2 for no cell. Index 2
    // holds the colspan of a span's origin and 0 elsewhere. The row dimension is widened by
    // max(preSpan, spanWidth) so the start row's extra entries fit.
    int[][][] spans = new int[rowCount][cellWidth][3] ; //[rows][cells][control, placement, preSpan]
    int tableExtent = 0;
    int spanCellWidth = 0;
    // Widths are kept in a common integer unit so that old and new columns both divide evenly. One
    // new cell is preSpan*spanWidth units and one old column is spanWidth*spanWidth units. With
    // preSpan 2 and spanWidth 3, a new cell is 6 units, an old column is 9, and the split region
    // is 18 units, or three cells of 6.
    int cellSpanVal = preSpan * spanWidth;
    int divCellSpanVal = cellSpanVal * spanWidth / preSpan;
    int maxWidth = cellSpanVal * spanWidth;

    for (int i = 0; i < rowCount; i++) {
      Row row = getRow(i);

      if (i == startCell.y) {
        // In the start row, the split cell's columns are replaced by spanWidth new entries. Later
        // entries come from the old index j - spanWidth + preSpan.
        for (int j = 0; j < colCount + spanWidth - preSpan; j++) {
          int currCellWidth = row.size();
          if (j < startCell.x) {
            if (j >= currCellWidth) {
              spans[i][j][0] = -2;
              spans[i][j][2] = 0;
            } else {
              Cell cell = rows[i].getCell(j);
              if (cell.getSpanKind() == 0) {
                spans[i][j][2] = cell.getColSpan();
                spans[i][j][0] = divCellSpanVal * spans[i][j][2];
                tableExtent += spans[i][j][0];
              } else {
                spans[i][j][0] = -1;
                if (cell.getPosition() == null || cell.getPosition().x != j) {
                  spans[i][j][2] = 0;
                } else {
                  spans[i][j][2] = rows[cell.getPosition().y].getCell(cell.getPosition().x).getColSpan();
                }
                tableExtent += spans[i][j][2] * divCellSpanVal;
              }
            }
          } else if (j >= startCell.x && j < startCell.x + spanWidth) {
            spans[i][j][0] = cellSpanVal;
            spans[i][j][2] = 1;
          } else {
            if (currCellWidth > j - spanWidth + preSpan) {
              Cell cell = rows[i].getCell(j - spanWidth + preSpan);
              if (cell.getSpanKind() == 0) {
                spans[i][j][2] = cell.getColSpan();
                spans[i][j][0] = divCellSpanVal * spans[i][j][2];
              } else {
                spans[i][j][0] = -1;
                if (cell.getPosition() == null || cell.getPosition().x != j - spanWidth + preSpan) {
                  spans[i][j][2] = 0;
                } else {
                  spans[i][j][2] = rows[cell.getPosition().y].getCell(cell.getPosition().x).getColSpan();
                }
              }
            } else {
              spans[i][j][0] = -2;
              spans[i][j][2] = 0;
            }
          }
        }
      } else {
        int currCellWidth = rows[i].size();
        for (int j = 0; j < currCellWidth; j++) {
          Cell cell = rows[i].getCell(j);
          if (cell.getSpanKind() == 0) {
            spans[i][j][2] = cell.getColSpan();
            spans[i][j][0] = divCellSpanVal * spans[i][j][2];
          } else {
            spans[i][j][0] = -1;

            if (cell.getPosition() != null && cell.getPosition().x == j) {
              spans[i][j][2] = rows[cell.getPosition().y].getCell(cell.getPosition().x).getColSpan();
            } else {
              spans[i][j][2] = 0;
              if (cell.getPosition() == null) {
                // A covered cell with no position is treated like a missing cell.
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

    // The argument order differs from the parameter names: spanWidth becomes cellWidth, the row
    // span becomes cellHeight, and preSpan becomes spanCellWidth.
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

    if (tWidthStr != null) {
      try {
        // Only a trailing "%" is stripped. A value that cannot be parsed sets tWidthStr to null,
        // so no width is written and the remainder step is skipped. From here on, maxWidth holds
        // the original width.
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
    Hashtable styleSheet = editor.context.getStyleSheet();
    Hashtable attributeMap = editor.context.getAttributeMap();

    for (int i = 0; i < rowCount; i++) {
      if (i == startCell.y) {
        int len;

        Span span;
        Cell prevCell = null;

        len = (rows[i].getCell(startCell.x)).getEndPosition();
        span = model.getSpan(len);

        if (len == getBottomOffset()) {
          TableGrid table = model.getTableOf(len);
          if (table != null) {
            prevCell = table.getCellAt(len);
          }
        } else {
          prevCell = getCellAt(len);
        }

        int tRSpan = rows[i].getCell(startCell.x).getColSpan();
        int rows2Span = rows[i].getCell(startCell.x).getRowSpan();

        // Removes the split cell's colspan-1 trailing placeholders in every row it covers, so each
        // of those rows keeps only the cell itself.
        for (int j = 0; j < rows2Span; j++) {
          for (int k = 1; k < tRSpan; k++) {
            rows[i + j].removeCell(startCell.x + 1);
          }
        }

        for (int j = 0; j < rows2Span; j++) {
          int spanModifier = 0;
          int colSpan;
          if (j == 0) {
            Cell cell = rows[i].getCell(startCell.x);
            cell.setColSpan(spans[i][startCell.x][1]);
            cell.setRowSpan(rows2Span);
            cell.setAttribute("width", tWidthStr);
            TreeNode2 prevElem = rows[i].getCell(startCell.x).getParentElement();
            StyledElement parent = rows[i].getOwner();

            // Entry k 0 is the existing cell, which keeps its content. Each other entry gets a new
            // td that copies every attribute except width and height, is placed after the previous
            // element, and has style applied.
            for (int k = 0; k < spanWidth; k++) {
              colSpan = spans[i][startCell.x + k][1];
              if (k != 0) {
                StyledElement cElem = new StyledElement("td");
                Cell newCell = new Cell(tWidthStr, tHeightStr, 0, cElem);
                Set key = mainCell.getAttributesSet().getMap().keySet();

                for (Object aKey : key) {
                  String attrKey = (String)aKey;
                  if (!attrKey.equals("width") && !attrKey.equals("height")) {
                    newCell.setAttribute(attrKey, mainCell.getAttribute(attrKey));
                  }
                }

                newCell.setColSpan(colSpan);
                newCell.setRowSpan(rows2Span);
                newCell.setColumnSpan(cell.getColumnSpan());

                // If span creation fails, it is skipped, and lastSpan and len keep their previous
                // values.
                try {
                  lastSpan = newCell.createSpan(len);
                  sumSpans.addElement(lastSpan);
                  len = lastSpan.getEndOffset();
                } catch (Exception exe) {
                }

                rows[i].insertCell(newCell, startCell.x + k + spanModifier);
                parent.insertBefore(cElem, prevElem.nextSibling());
                cElem.applyStyle(styleSheet, attributeMap, editor.editor);
                prevElem = cElem;
              }

              if (colSpan > 1) {
                for (int k1 = 1; k1 < colSpan; k1++) {
                  Cell newCell = new Cell(tWidthStr, tHeightStr, 0, null);
                  newCell.setPlaceholder(1);
                  rows[i].insertCell(newCell, startCell.x + k + k1 + spanModifier);
                }
              }

              spanModifier += colSpan - 1;
            }

            if (prevCell != null) {
              prevCell.removeParagraph(span);
              prevCell.addParagraph(model.spanFor(lastSpan));
            }
          } else {
            // In the lower rows the split cell already has one placeholder. Every other new column
            // gets a placeholder inserted at x+1.
            for (int k = spanWidth - 1; k >= 0; k--) {
              colSpan = spans[i][startCell.x + k][1];

              for (int k1 = 0; k1 < colSpan; k1++) {
                if (k != 0 || k1 != 0) {
                  Cell newCell = new Cell(tWidthStr, tHeightStr, 0, null);
                  newCell.setPlaceholder(1);
                  rows[i + j].insertCell(newCell, startCell.x + 1);
                }
              }
            }
          }
        }

      } else {
        if (i < startCell.y || i >= (startCell.y + preSpanHeight)) {
          int j = rows[i].size();

          // Walks from right to left so that inserting placeholders does not shift the indices
          // still to be visited.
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
                cSpan2 = rows[i].getCell(j).getColSpan();
                rows[i].getCell(j).setColSpan(spans[i][j][1]);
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
                newCell.setPlaceholder(1);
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


      // Integer division can lose part of the width. With "50%" split three ways each cell gets
      // 16%, and the first 2 cells are raised to 17%, which restores the total of 50.
      if ((tTempW * spanWidth) != maxWidth) {
        int compensateVal = maxWidth  - (tTempW * spanWidth);
        for (int i = 0; i < compensateVal; i++) {
          if (doCompensate) {
            rows[startCell.y].getCell(startCell.x + i).setAttribute("width", Integer.toString(tTempW + 1) + "%");
          } else {
            rows[startCell.y].getCell(startCell.x + i).setAttribute("width", Integer.toString(tTempW + 1));
          }
        }
      }
    }

    Span origSpan = model.spanFor(lastSpan);
    sumSpans.addElement(origSpan);

    removeSpanned();
    fillSpans();

    // The paragraph at the table's bottom offset is added to the returned section when it differs
    // from the last cell's paragraph.
    if (origSpan != model.getSpan(this.getBottomOffset())) {
      sumSpans.addElement(model.getSpan(getBottomOffset()));
    }

    Span[] sumSpansAr = new Span[sumSpans.size()];
    sumSpans.copyInto(sumSpansAr);
    sumBlock = new StyledSection(position, length, null, sumSpansAr, this, StyledSection.KIND_BREAK);

    return sumBlock;
  }


  /**
   * Returns the indices of cells whose span kind is 0, in order. An empty row gives an empty
   * array.
   */
  private int[] unspannedIndices(Row row) {
    int[] fullList = new int[row.size()];
    int actual = 0;

    for (int i = 0; i < fullList.length; i++) {
      if (row.getCell(i).getSpanKind() == 0) {
        fullList[actual++] = i;
      }
    }

    int[] shortList = new int[actual];
    System.arraycopy(fullList, 0, shortList, 0, actual);

    return shortList;
  }

  /**
   * A null candidate list always passes. Returns true when the running sum of placements in some
   * candidate row outside startRow..startRow+rowSpan equals foundRow exactly. Each candidate row
   * needs a nonzero placement, otherwise the first scan runs past the array.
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
   * Returns the index of the entry whose running start equals colIndex. If that value is never
   * reached, it returns the last nonzero entry.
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
   * True only if a boundary in startRow falls exactly on colIndex. colIndex must not exceed the
   * row's total, otherwise fCol runs past the array.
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

}
