/*
 * Keeps an HTML table in step with the editor's flat text. Each TableRow lists one TableCell per
 * grid slot. A regular cell (kind 0) carries a td element and the consecutive paragraphs holding
 * its text. A covered cell (kind 1) fills a slot taken by a spanning cell and records that cell's
 * column and row as its origin. Positions of rows, cells and the table are never stored; they are
 * read from their paragraphs, so they follow every change to the shared paragraph list. A
 * structural edit changes the token stream, the paragraph list and the element tree together. Most
 * edits then rebuild covered cells with removeMergedCells and fillMergedCells, and each returns a
 * TextNode or TableChange with the start, length and paragraphs involved.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.BlockElement;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;
import com.dallator.eop.editor.document.style.StyleSheet;
import com.dallator.eop.editor.EditorOptions;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.HtmlRenderUtil;

import java.awt.Color;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Grid rule kept by the edit methods: a cell's index in its row's vector is its column. A cell
 * with colspan 3 is therefore followed by two covered cells, and a cell with rowspan 2 has a
 * covered cell at its index in the next row. Rows can still differ in length, which is why many
 * loops check the row size before reading a slot.
 */
public class TableModel {

  /**
   * Width that getWidth and TableCell.getWidth report when the element has no width attribute; the
   * cell default therefore looks like a percentage to any code that tests for a trailing '%'.
   */
  static final String DEFAULT_WIDTH = "100%";
  /**
   * Height that TableCell.getHeight and TableRow.getHeight report when no height attribute is set.
   */
  static final String DEFAULT_HEIGHT = "20";
  static final String DEFAULT_SIZE = "100%";

  static final int TYPE_NONE = 0;
  static final int TYPE_SPAN = 1;
  static final int TYPE_BLOCK = 1;

  /** cell kind: regular cell */
  public static final int ROW_KIND_CELL = 0;
  /** cell kind: cell covered by a spanning cell */
  public static final int ROW_KIND_MERGED = 1;

  /** cell kind: regular cell */
  public static final int COL_KIND_CELL = 0;
  /** cell kind: cell covered by a spanning cell */
  public static final int COL_KIND_MERGED = 1;

  /** cell width type: no width given */
  public static int WIDTH_AUTO = 0;
  /** cell width type: width in pixels */
  public static int WIDTH_PIXELS = 1;
  /** cell width type: width in percent */
  public static int WIDTH_PERCENT = 2;

  /**
   * Owning model. Every structural edit casts it to DocumentEditor to reach its token list,
   * formatter and options, so the constructor already fails with a ClassCastException for any
   * other Model.
   */
  Model editor = null;
  /**
   * The document-wide paragraph list taken from the editor and shared with all other text; the
   * table never owns it, and reads every position from it.
   */
  LineList paragraphs;
  /**
   * Creation settings: splitRow takes the row count from its end index and the column count from
   * its start index, and setElement copies its width, border, spacing, padding and colors.
   */
  ElementInfo spec = null;
  /** A vector of <code>TableRow</code> objects. */
  Vector rows = null;
  /**
   * Once true, trimSpaces returns at once. splitRow sets it so that the cells it has just created
   * are never trimmed.
   */
  boolean trimmed = false;
  /**
   * The table element. It stays null until setElement, and every table attribute accessor
   * dereferences it.
   */
  BlockElement table = null;

  /** Creates new table. */
  public TableModel(Model editor, ElementInfo spec) {
    this.editor = editor;
    paragraphs = ((DocumentEditor) this.editor).paragraphs;
    this.spec = spec;
    rows = new Vector();
  }

  /**
   * The attribute methods here delegate to the table element, so they need setElement to have been
   * called first.
   */
  public void setAttribute(String name, String value) {
    table.getAttributes().setAttribute(name, value);
  }

  public String getAttribute(String name) {
    return table.getAttributes().getAttribute(name);
  }

  public Enumeration attributeNames() {
    return table.getAttributes().getAttributeNames();
  }

  public void clearAttributes() {
    AttributeTable.clearAttributes(table.getAttributes());
  }

  public void setAttributes(Hashtable attributes) {
    table.getAttributes().setAttributes(attributes);
  }

  /**
   * Builds the table at the specified position, breaking the paragraph there
   * when needed.
   * @param nRow position to insert the table at
   * @throws Exception when error occurred during operation
   */
  public TextNode splitRow(int nRow)
          throws Exception {
    // Marking the table trimmed keeps trimSpaces away from the new cells.
    trimmed = true;

    int startRow = nRow;
    Vector paras = new Vector();
    // The spec's end index gives the number of rows and its start index the number of columns.
    int rowCount = spec.getEndIndex();
    int colCount = spec.getStartIndex();
    // The paragraph holding nRow. When the table point falls inside it, it is split so that the
    // table begins at a paragraph start.
    LineEntry para = paragraphs.findParagraph(nRow);
    LineEntry prePara = null;
    int nCorrection = 0;

    // pos is where a break may be inserted; startRow becomes the position of the first cell's
    // paragraph.
    int pos = nRow;

    boolean lastRemoved = false;
    boolean isParaPre = false;
    boolean isParaInt = false;

    if(para.getStart() != nRow) {
      // The break is skipped only when nRow is the paragraph's last position and another paragraph
      // follows, because the existing break already ends it there. For a paragraph spanning 10 to
      // 20, nRow 19 with a following paragraph inserts nothing, while nRow 15 inserts a break.
      if(para.getEnd() - 1 != nRow || editor.getNextParagraph(para) == null) {
        // Break the paragraph into two at the table point.
        nCorrection = ((DocumentEditor) editor).getBreakCorrection(nRow);
        // getBreakCorrection may move the break forward; a nonzero correction also marks the split
        // as isParaPre for splitListParagraph.
        pos += nCorrection;
        ((DocumentEditor) editor).elements.insert(pos, new Token('\n', para.getElement()));
        // The paragraph list must grow by the new character before it can be split after it.
        paragraphs.insertCharacters(pos, 1);
        if(nCorrection != 0)
          isParaPre = true;
        // checkSplit's answer is passed on to attachContent, where it selects which element the
        // table is placed next to.
        isParaInt = paragraphs.checkSplit(editor, para, pos + nCorrection + 1);
        // prePara, the paragraph after the split, is what attachContent places the table next to;
        // it stays null when no break is inserted.
        prePara = paragraphs.splitListParagraph(pos + nCorrection + 1, para, editor, true,
                isParaPre);
        ((DocumentEditor) editor).updateAfterBreak(pos);
      }

      // The paragraph in front of the table is part of the reported change.
      paras.addElement(para);

      // Cells start after the paragraph's break, shifted by the correction: with nRow 15 and
      // correction 0 the first cell paragraph opens at 16.
      startRow = startRow + nCorrection + 1;
    }

    String valign = spec.getVerticalAlign();

    BlockElement tableElement = new BlockElement("table");

    setElement(tableElement);

    DocumentEditor doc = (DocumentEditor) editor;
    // attachContent hangs the table element in the tree. A true result shortens the reported
    // length by one.
    boolean removed = attachContent(para, prePara, tableElement,
            (DocumentEditor) editor, nRow, lastRemoved, isParaInt);

    Hashtable styleResolver = doc.formatter.getRules();
    Hashtable docResolver = doc.formatter.getStyles();

    // Styles are resolved once the table has a parent, and before any row is appended.
    tableElement.resolveStyle(styleResolver, docResolver, doc.options);

    TableModel next = null;
    // The paragraph right after para, read before any cell is added; the table found below may
    // list it in its first cell.
    LineEntry splitPara = editor.getNextParagraph(para);

    // Only when no break was inserted can another table start exactly at the insertion point.
    if(prePara == null)
      next = editor.getTableStartingAt(startRow);

    // Rows are built top to bottom and cells left to right. Each cell inserts one break character
    // at startRow + i * colCount + j, so for startRow 40 and three columns, the cell in row 1,
    // column 2 starts at 45.
    for(int i = 0; i < rowCount; i++) {
      BlockElement trElement = new BlockElement("tr");
      TableRow row = new TableRow(trElement);

      tableElement.appendChild(trElement);
      trElement.resolveStyle(styleResolver, docResolver, doc.options);

      for(int j = 0; j < colCount; j++) {
        BlockElement tdElement = new BlockElement("td");

        int cellParaPos = startRow
                + i * colCount + j;
        // The spec's getAlt value becomes the cell's width text and getTarget its height text, the
        // order the TableCell constructor takes them.
        TableCell cell = new TableCell(spec.getAlt(),
                spec.getTarget(), tdElement);

        if(valign != null) {
          cell.setAttribute("valign", valign);
        }

        trElement.appendChild(tdElement);
        tdElement.resolveStyle(styleResolver, docResolver, doc.options);
        // insertParagraph puts the break into the token stream and the paragraph list, and returns
        // the cell's paragraph.
        para = cell.insertParagraph(cellParaPos);
        paras.addElement(para);
        row.addCell(cell);
      }
      addRow(row);
    }

    // The following table's first cell still lists splitPara; it switches to the paragraph that
    // now follows the last new cell.
    if(next != null) {
      TableCell firstCell = next.getFirstRow().getFirstRealCell();
      firstCell.removeParagraph(splitPara);
      firstCell.addParagraph(editor.getParagraph(para.getEnd()));
    }

    LineEntry nextParagraph = editor.getNextParagraph(para);

    if(nextParagraph != null) {
      paras.addElement(nextParagraph);
    }

    LineEntry[] pp = new LineEntry[paras.size()];

    paras.copyInto(pp);

    // Inserted character count: one per cell, plus the split break and twice the correction.
    // Without a split startRow equals pos, so a 2 by 3 table gives 6; with a split and no
    // correction startRow is pos + 1, giving 7.
    int len = rowCount * colCount + startRow - pos + 2 * nCorrection;

    if(removed) {
      len--;
    }

    return new TextNode(nRow, len, pp, TextNode.INSERT_TABLE);
  }

  /**
   * Inserts the table element into the element tree at the place of the
   * paragraph the table is created in.
   */
  private boolean attachContent(LineEntry para, LineEntry postPara,
          Node tableElement, DocumentEditor editor, int start,
          boolean lastRemoved, boolean isParaInt) {
    // The element of the paragraph the table is created in; every placement rule below is relative
    // to it or to its neighbours.
    HtmlElement oldElement = (HtmlElement) para.getElement();
    Node insertAfter = null;
    Node insertWith = null;
    HtmlElement liElement = null;

    // Inside a list item the table must stay within the li element, so the li ancestor is looked
    // up.
    if(oldElement.getTagName().equals("li"))
      liElement = (HtmlElement) oldElement.getAncestor("li");

    int startPos = start;

    // After a split, the table goes right before the element of the paragraph that now follows it.
    // When checkSplit reported true, it goes right after the element of the paragraph before that
    // one. Styles are resolved later by splitRow.
    if(postPara != null) {
      if(!isParaInt) {
        Node postElement = postPara.getElement();
        postElement.getParent().insertBefore(tableElement, postElement);
      } else {
        Node offset = editor.getPreviousParagraph(postPara).getElement();
        offset.getParent().insertBefore(tableElement, offset.getNextSibling());
      }
      return lastRemoved;
    }

    if(liElement != null) {
      // A table point past the start of a paragraph that holds more than one character sets
      // lastRemoved, which is reported back to splitRow.
      if(postPara == null && para.getLength() > 1 && para.getStart() != start) {
        lastRemoved = true;
      }

      // Type 6 is the type insertParagraph gives to cell paragraphs.
      if(para.getType() == 6) {
        // Walks the paragraphs after para that are still inside the li and are not cell
        // paragraphs. Each one, or the table starting at it, becomes the reference node the table
        // is inserted before.
        int nPos = paragraphs.indexOf(para)
                + 1;
        LineEntry p = paragraphs.getParagraphAt(nPos++);

        // walk forward over the paragraphs inside the list item
        if(p != null) {
          while(p.getElement().isDescendantOf(liElement)
                  && p.getType() != 6) {
            Node childElement = p.getElement();
            TableModel n = editor.getTableStartingAt(p.getStart());
            if(n != null)
              childElement = n.getElement();

            liElement.insertBefore(tableElement, childElement);
            p = paragraphs.getParagraphAt(nPos++);
          }

          if(tableElement.getParent() == null && postPara != null
                  && postPara.getElement().getParent() != liElement) {
            Node anotherParent = postPara.getElement().getParent();
            Node anotherElement = postPara.getElement();
            if(anotherElement.isDescendantOf(anotherParent)) {
              anotherParent.insertBefore(tableElement, anotherElement);
            } else {
              anotherParent.appendChild(tableElement);
            }
          } else if(tableElement.getParent() == null && oldElement != liElement
                  && oldElement.isContainer()) {
            // Still unplaced, with para's element a container other than the li: the table goes
            // before the next paragraph (or the table starting there) when that lies inside the
            // container, else at the container's end.
            if(p != null && p.getElement().isDescendantOf(oldElement)) {
              TableModel n = editor.getTableStartingAt(p.getStart());
              if(n != null) {
                oldElement.insertBefore(tableElement, n.getElement());
              } else {
                oldElement.insertBefore(tableElement, p.getElement());
              }
            } else {
              oldElement.appendChild(tableElement);
            }
          }
        }

        // Nothing matched, so the table becomes the li's last child.
        if(tableElement.getParent() == null) {
          liElement.appendChild(tableElement);
        }
      } else if(postPara != null && postPara.getElement().getParent()
              != liElement) {
        Node anotherParent = postPara.getElement().getParent();
        Node anotherElement = postPara.getElement();
        if(anotherElement.isDescendantOf(anotherParent)) {
          anotherParent.insertBefore(tableElement, anotherElement);
        } else {
          anotherParent.appendChild(tableElement);
        }
      } else if(para.getStart() != start) {
        // A table point inside the paragraph puts the table after the paragraph's element; at its
        // start, the table goes before it.
        liElement.insertBefore(tableElement, oldElement.getNextSibling());
      } else {
        liElement.insertBefore(tableElement, oldElement);
      }
      return lastRemoved;
    }

    // Outside lists the result is a pair: insertWith, the parent, and insertAfter, the child used
    // as the insertBefore reference, so the table lands in front of it. shouldWrap with 1 or 2
    // picks the rule for container elements.
    if(oldElement.isContainer()) {
      // At the paragraph start, the reference is the paragraph's own element within its parent.
      if(startPos == para.getStart()
              && DocumentEditor.NodeOps.shouldWrap(editor, para, 1)) {
        insertAfter = para.getElement();
        insertWith = insertAfter.getParent();
      } else if(DocumentEditor.NodeOps.shouldWrap(editor, para, 1)) {
        // Elsewhere in the paragraph, climb from the next paragraph's element to the child of
        // oldElement; with no next paragraph the reference stays null.
        LineEntry parent = editor.getNextParagraph(para);
        if(parent != null) {
          Node parentParent = parent.getElement();

          while(parentParent != null
                  && parentParent.getParent() != oldElement) {
            parentParent = parentParent.getParent();
          }

          insertAfter = parentParent;
        }
        insertWith = oldElement;
      } else if(DocumentEditor.NodeOps.shouldWrap(editor, para, 2)) {
        // Before the paragraph's last position, the reference is the sibling after the previous
        // paragraph's element. At the last position, the table goes after oldElement inside
        // oldElement's parent.
        if(startPos != para.getEnd() - 1) {
          insertAfter = editor.getPreviousParagraph(para).getElement().getNextSibling();
          insertWith = oldElement;
        } else {
          insertAfter = oldElement.getNextSibling();
          insertWith = oldElement.getParent();
        }
      } else {
        // Default container case: climb from the next paragraph's element to the child of
        // oldElement.
        LineEntry parent = editor.getNextParagraph(para);
        if(parent != null) {
          Node parentParent = parent.getElement();

          while(parentParent.getParent() != oldElement) {
            parentParent = parentParent.getParent();
          }
          insertAfter = parentParent;
          insertWith = oldElement;
        }
      }
    } else if(para.getType() != 6 && para.getType() != 8) {
      // Non-container paragraphs other than types 6 and 8 come here. At the paragraph's last
      // position, with a paragraph after it and more than one character inside it, the table
      // belongs after this paragraph. The reference is then derived from the next paragraph, and
      // lastRemoved is set.
      if(startPos == para.getEnd() - 1
              && editor.getNextParagraph(para) != null
              && para.getLength() != 1) {
        lastRemoved = true;
        LineEntry parent = editor.getNextParagraph(para);
        if(parent != null) {
          Node parentParent = parent.getElement();
          // When the next paragraph's element encloses this one, climb to that element's child and
          // put the table after it; otherwise climb from the next element to a sibling of
          // oldElement.
          if(oldElement.isDescendantOf(parentParent)) {
            // walk up to the child of the common parent
            while(oldElement.getParent() != parentParent)
              oldElement = (HtmlElement) oldElement.getParent();

            insertAfter = oldElement.getNextSibling();
          } else {
            while(parentParent != null
                    && parentParent.getParent() != oldElement.getParent())
              parentParent = parentParent.getParent();

            insertAfter = parentParent;
          }
        }
      } else {
        // Anywhere else, the table goes before the paragraph's own element.
        insertAfter = para.getElement();
      }
      insertWith = para.getElement().getParent();
    } else {
      // Types 6 and 8: climb from the next paragraph's element while still inside oldElement,
      // stopping at oldElement's child.
      LineEntry parent = editor.getNextParagraph(para);
      if(parent != null) {
        Node parentParent = parent.getElement();

        while(parentParent.getParent() != oldElement
                && parentParent.isDescendantOf(oldElement)) {
          parentParent = parentParent.getParent();
        }
        insertAfter = parentParent;
      }
      insertWith = oldElement;
    }

    // A reference outside insertWith is not one of its children, so null is passed instead.
    if(insertAfter != null && insertAfter.isDescendantOf(insertWith)) {
      insertWith.insertBefore(tableElement, insertAfter);
    } else {
      insertWith.insertBefore(tableElement, null);
    }

    // apply style rules
    Hashtable ruleset = editor.formatter.getRules();
    // The early returns above skip this step; splitRow resolves the table's style in every case.
    Hashtable style = editor.formatter.getStyles();

    ((HtmlElement) tableElement).resolveStyle(ruleset, style,
            editor.options);
    return lastRemoved;
  }

  /**
   * Counts, per column, the regular cells and the covered cells whose origin
   * lies in the same row.
   */
  int[] getColumnCellCounts() {
    // Counts by cell index within each row. A covered cell counts only when its origin lies in the
    // same row, meaning it belongs to a cell spanning columns rather than rows. Rows [A colspan 2,
    // covered(0,0)] and [B, C] give [2, 2]; a covered cell below a rowspan cell adds nothing.
    int rowCount = getRowCount();
    // Sized by the longest row, so shorter rows simply leave their missing columns uncounted.
    int[] l = new int[getColumnCount()];

    for(int i = 0; i < rowCount; i++) {
      TableRow row = getRow(i);
      int cols = row.getCellCount();

      for(int j = 0; j < cols; j++) {
        TableCell cell = row.getCell(j);

        if(cell.getKind() == 0
                || cell.getOrigin() != null && cell.getOrigin().y == i) {
          l[j]++;
        }
      }
    }
    return l;
  }

  /**
   * Returns true if a regular cell of <code>row</code> lies in one of the
   * columns with the most cells and no covered cell of the row does.
   */
  public boolean hasUniqueLongestCell(int row) {
    int[] l = getColumnCellCounts();

    // longestCol ends as the largest count in l.
    int longestCol = 0;

    for(int i = 0; i < l.length; i++) {
      if(l[i] > longestCol) {
        longestCol = l[i];
      }
    }

    TableRow tempRow = getRow(row);
    int cols = tempRow.getCellCount();

    boolean bFound = false;

    // A covered cell in a top column returns false at once, wherever it sits in the row. Otherwise
    // the result says whether any regular cell sat in a top column. With counts [2, 1], a row
    // [regular, covered] gives true, and a row [covered, regular] gives false.
    for(int i = 0; i < cols; i++) {
      TableCell tempCell = tempRow.getCell(i);
      if(tempCell.getKind() == 0
              && l[i] == longestCol) {
        bFound = true;
      } else if(tempCell.getKind() == 1
              && l[i] == longestCol) {
        return false;
      }
    }

    return bFound;
  }

  /**
   * For all regular cells in every row, sets attribute
   * <code>attributeName</code> to value <code>value</code>.
   */
  public void setAttributeInAllRows(String attributeName, String value) {
    int rowCount = getRowCount();

    for(int i = 0; i < rowCount; i++) {
      setRowAttribute(i, attributeName, value);
    }
  }

  /**
   * Returns TRUE if the first cells of all rows have the same value for the
   * given attribute and every row is uniform in it, FALSE otherwise.
   */
  public Boolean isAttributeUniform(String attrType) {
    // Needs at least one row, since the first row's first cell sets the reference value; a covered
    // first cell answers with its origin cell's value.
    int numberOfRows = getRowCount();
    String attrValue = getRow(0).getFirstCell().getAttribute(attrType);

    for(int i = 0; i < numberOfRows; i++) {
      String current = getRow(i).getFirstCell().getAttribute(attrType);
      // A null-safe comparison of each row's first cell with the previous row's.
      if(attrValue == null ? current != null : !attrValue.equals(current))
        return Boolean.FALSE;
      attrValue = getRow(i).getFirstCell().getAttribute(attrType);
      // Each row must also agree across its own regular cells.
      if(getRow(i).isAttributeUniform(attrType).booleanValue() == false)
        return Boolean.FALSE;
    }

    return Boolean.TRUE;
  }

  /**
   * Returns TRUE if all regular cells of the row have the same value for the
   * given attribute.
   */
  public Boolean hasRowAttribute(int row, String attrType) {
    return getRow(row).isAttributeUniform(attrType);
  }

  /**
   * Returns TRUE if all regular cells of the column have the same value for
   * the given attribute and FALSE if any of them differ.
   */
  public Boolean isColumnAttributeUniform(int column, String attrType) {
    // Rows too short for the column and covered cells are skipped; an empty column counts as
    // uniform.
    boolean first = true;
    String attrValue = null;
    Enumeration rowEnum = rows.elements();

    while(rowEnum.hasMoreElements()) {
      TableRow tableRow = (TableRow) rowEnum.nextElement();

      if(tableRow.getCellCount() > column) {
        TableCell cell = (TableCell) tableRow.cells.elementAt(column);
        if(cell.getKind() == 1)
          continue;
        String tempVal = cell.getAttribute(attrType);

        if(!first) {
          // The four tests together mean the two values differ, with null included: "top" against
          // null gives FALSE, while null against null passes.
          if((attrValue != null
                  && !(attrValue.equals(tempVal)))
                  || (tempVal != null
                  && !(tempVal.equals(attrValue)))
                  || (attrValue != null
                  && tempVal == null)
                  || (attrValue == null
                  && tempVal != null)) {
            return Boolean.FALSE;
          }
        }
        attrValue = tempVal;
        first = false;
      }
    }
    return Boolean.TRUE;
  }

  /**
   * Retrieves rows in special range.
   */
  public TableRow[] getRowsInRange(int start, int len) {
    Vector v = new Vector();
    int end = start
            + len;

    // start moves to the end of each row taken, so rows come out in order without overlap. With
    // rows [10,15), [15,22) and [22,30), start 12 and len 12 give all three: 12 lies in the first
    // row, then 15 and 22 open the next ones, and 30 passes the end, 24.
    for(int i = 0; i < rows.size()
            && start < end; i++) {
      TableRow row = (TableRow) rows.elementAt(i);

      if(row.getStartPosition() <= start
              && start < row.getEndPosition()) {
        v.addElement(row);
        start = row.getEndPosition();
      }
    }
    TableRow[] temp = new TableRow[v.size()];
    v.copyInto(temp);
    return temp;
  }

  /**
   * Returns index of row specified by argument <code>row</code> in vector
   * containing rows.
   */
  public int indexOfRow(TableRow row) {
    return rows.indexOf(row);
  }

  /** Retrieves table background color. */
  public Color getBackgroundColor() {
    try {
      // Precedence: CSS background-color, then the background shorthand, then the bgcolor
      // attribute. Any failure, including a missing element, yields null.
      String color1 = getElement().getStyle().getProperty(
              StyleSheet.BACKGROUND_COLOR);
      if(color1 == null) {
        color1 = getElement().getStyle().getProperty(StyleSheet.BACKGROUND);
        if(color1 == null) {
          color1 = getElement().getAttributes().getAttribute("bgcolor");
        }
      }

      return ColorNames.parseColor(color1);
    } catch(Exception e) {
      return null;
    }
  }

  /** Returns the table width, "100%" if none is set. */
  public String getWidth() {
    String s1 = getAttribute("width");

    return s1
            != null
            ? s1
            : DEFAULT_WIDTH;
  }

  /** Returns true if the table has a width attribute. */
  public boolean hasWidth() {
    if(getAttribute("width")
            != null) {
      return true;
    }
    return false;
  }

  /** Set width attribute for table. */
  public void setWidth(String width) {
    table.getAttributes().setAttribute("width", width);
  }

  /** Sets height of cells in row specified with 'row'. */
  public void setRowHeight(int row, String height) {
    getRow(row).setHeight(height);
  }

  /**
   * Returns the most appropriate height of a row (based on height of all cells
   * in row).
   */
  public String getRowHeight(int row) {
    // The viewport height is what percentage heights are resolved against when cells are compared.
    return ((TableRow) rows.elementAt(row)).getPreferredHeight(
            ((DocumentEditor) editor).options.getViewport().getHeight());
  }

  /**
   * Sets attribute 'name' in all the regular cells in given row in the table
   * model.
   */
  public void setRowAttribute(int row, String name, String value) {
    TableRow tableRow = getRow(row);
    int cols = tableRow.getCellCount();

    for(int i = 0; i < cols; i++) {
      TableCell tableCell = tableRow.getCell(i);
      if(tableCell.getKind() == 0)
        tableCell.setAttribute(name, value);
    }
  }

  /**
   * Sets attribute 'name' in all the cells in given column in the table model.
   */
  public void setColumnAttribute(int column, String name, String value) {
    Enumeration rowEnum = rows.elements();
    while(rowEnum.hasMoreElements()) {
      TableRow tableRow = (TableRow) rowEnum.nextElement();

      // Unlike setRowAttribute, this also writes to covered cells. Those created by this class
      // carry no element, so for them only a width value is kept.
      if(tableRow.getCellCount() > column) {
        ((TableCell) tableRow.cells.elementAt(column)).setAttribute(name, value);
      }
    }
  }

  /**
   * Returns all attributes associated with column specified by column
   * parameter.
   */
  public Hashtable getColumnAttributes(int column) {
    // Maps each attribute name seen in the column's regular cells to a two-element Vector: the
    // value in the first cell that has it, then the Boolean from isColumnAttributeUniform.
    Hashtable atts = new Hashtable();
    Enumeration rowEnum = rows.elements();

    while(rowEnum.hasMoreElements()) {
      TableRow tableRow = (TableRow) rowEnum.nextElement();
      if(tableRow.getCellCount() > column) {
        TableCell tableCell = (TableCell) tableRow.cells.elementAt(column);
        if(tableCell.getKind() == 1)
          continue;
        Enumeration names = tableCell.attributeNames();
        while(names.hasMoreElements()) {
          String name = (String) names.nextElement();
          if(!atts.containsKey(name)) {
            Vector v = new Vector();
            v.addElement(tableCell.getAttribute(name));
            v.addElement(isColumnAttributeUniform(column, name));
            atts.put(name, v);
          }
        }
      }
    }
    return atts;
  }

  /**
   * Sets attribute width for all the regular cells in given column in the
   * table model.
   */
  public void setColumnWidth(int column, String columnWidth) {
    Enumeration rowEnum = rows.elements();
    while(rowEnum.hasMoreElements()) {
      TableRow tableRow = (TableRow) rowEnum.nextElement();

      if(tableRow.getCellCount() > column) {
        TableCell tableCell = (TableCell) tableRow.cells.elementAt(column);
        if(tableCell.getKind() == 0)
          tableCell.setWidth(columnWidth);
      }
    }
  }

  /**
   * Returns width for specified column.
   */
  public String getColumnWidth(int column, int availableDocWidth) {
    // Chooses one width across the column's rows. TableCell.getWidth returns "100%" when a cell
    // has no width, so such cells take the percentage branch.
    Enumeration rowEnum = rows.elements();
    TableCell cell = null;
    String width = null;
    int widthInt = 0;
    while(rowEnum.hasMoreElements()) {
      TableRow tableRow = (TableRow) rowEnum.nextElement();

      if(tableRow.getCellCount() > column) {
        TableCell tableCell = (TableCell) tableRow.cells.elementAt(column);
        cell = tableCell;
        // Single-span percentage cells keep the widest one, compared in pixels resolved against
        // availableDocWidth. A spanning cell's width divided by its span, as a plain number,
        // replaces whatever was found before.
        if(tableCell.getKind() == 0
                && tableCell.getWidth().lastIndexOf("%")
                == tableCell.getWidth().length() - 1) {
          // % widths
          if(tableCell.getColSpan() == 1) {
            String temp = tableCell.getWidth();
            int tempInt = HtmlRenderUtil.parseDimension(temp,
                    availableDocWidth);
            if(width == null
                    || tempInt > widthInt) {
              width = temp;
              widthInt = tempInt;
            }
          } else {
            width = Integer.toString(HtmlRenderUtil.parseDimension(tableCell.getWidth(),
                    availableDocWidth)
                    / tableCell.getColSpan());
          }
        } else if(tableCell.getKind() == 0) {
          // Other regular cells start from an equal share of 100 divided by the row's regular
          // cells, e.g. "33%" for three. The share is taken when it is smaller than the current
          // choice, and the cell's own width is used instead when that resolves larger than the
          // share.
          if(tableCell.getColSpan() == 1) {
            String temp = Integer.toString(100
                    / tableRow.getRealCellCount())
                    + "%";
            int tempInt = HtmlRenderUtil.parseDimension(temp,
                    availableDocWidth);
            if(width == null
                    || tempInt < widthInt) {
              if(HtmlRenderUtil.parseDimension(tableCell.getWidth(),
                      availableDocWidth)
                      > tempInt) {
                temp = tableCell.getWidth();
                tempInt = HtmlRenderUtil.parseDimension(temp,
                        availableDocWidth);
              }
              width = temp;
              widthInt = tempInt;
            }
          } else {
            width = Integer.toString(HtmlRenderUtil.parseDimension(Integer.toString(100
                    / tableRow.getRealCellCount())
                    + "%", availableDocWidth)
                    / tableCell.getColSpan());
          }
        }
      }
    }

    // With no regular cell found, the last cell seen supplies the width, divided by its span; at
    // least one row must reach the column.
    return width != null
            ? width
            : Integer.toString(HtmlRenderUtil.parseDimension(cell.getWidth(), availableDocWidth)
            / cell.getColSpan());
  }

  /**
   * Sets background color for all cells in given column in the table model.
   */
  public void setColumnColor(int column, Color columnColor) {
    Enumeration rowEnum = rows.elements();
    while(rowEnum.hasMoreElements()) {
      TableRow tableRow = (TableRow) rowEnum.nextElement();

      // Covered cells get the color too; without an element they only store it.
      if(tableRow.getCellCount() > column) {
        ((TableCell) tableRow.cells.elementAt(column)).setBackgroundColor(columnColor);
      }
    }
  }

  /** Returns background color of the cell at the index in the first row. */
  public Color getCellColor(int index) {
    try {
      // An index past the first row, or a table with no rows, ends in the catch and gives null.
      return getFirstRow().getCell(index).getBackgroundColor();
    } catch(Exception ex) {
      return null;
    }
  }

  /** Returns table border width. */
  public int getBorder() {
    try {
      // A missing or non-numeric attribute makes parseInt fail, so the border defaults to 0;
      // padding and spacing below default to 1 the same way.
      return Integer.parseInt(getAttribute("border"));
    } catch(Exception ex) {
      return 0;
    }
  }

  public void setBorder(String border) {
    table.getAttributes().setAttribute("border", border);
  }

  /** Returns table cell padding width. */
  public int getCellPadding() {
    try {
      return Integer.parseInt(getAttribute("cellpadding"));
    } catch(Exception ex) {
      return 1;
    }
  }

  public void setCellPadding(String cellPadding) {
    table.getAttributes().setAttribute("cellpadding", cellPadding);
  }

  /** Returns table cell spacing width. */
  public int getCellSpacing() {
    try {
      return Integer.parseInt(getAttribute("cellspacing"));
    } catch(Exception ex) {
      return 1;
    }
  }

  public void setCellSpacing(String cellSpacing) {
    table.getAttributes().setAttribute("cellspacing",
            cellSpacing);
  }

  /** Returns number of rows. */
  public int getRowCount() {
    return rows.size();
  }

  /** Returns number of columns. */
  public int getColumnCount() {
    // Covered cells count too. Rows may differ in length, so the longest row decides.
    Enumeration rowEnum = rows.elements();
    int n, max = 0;
    while(rowEnum.hasMoreElements()) {
      n = ((TableRow) rowEnum.nextElement()).getCellCount();

      if(n > max)
        max = n;
    }
    return max;
  }

  /** Returns first <code>TableRow</code> object in vector. */
  public TableRow getFirstRow()
          throws NoSuchElementException {
    // Throws NoSuchElementException on a table without rows, as do the position methods built on
    // it.
    return (TableRow) rows.firstElement();
  }

  /** Returns last <code>TableRow</code> object in vector. */
  public TableRow getLastRow()
          throws NoSuchElementException {
    return (TableRow) rows.lastElement();
  }

  /**
   * Returns <code>TableRow</code> object at specified index.
   * @param index index of object to retrieve.
   *
   * @return <CODE>TableRow</CODE> located in position index, or null.
   */
  public TableRow getRow(int index)
          throws ArrayIndexOutOfBoundsException {
    TableRow ret = null;

    // An out-of-range index returns null instead of throwing; splitIntoRows relies on that null to
    // append rows at the end.
    try {
      ret = (TableRow) rows.elementAt(index);
    } catch(Exception ex) {
    }

    return ret;
  }

  /** Returns first position of the table. */
  public int getStartPosition() {
    // Positions come from the first and last regular cells' paragraphs, so they shift with every
    // edit.
    return getFirstRow().getStartPosition();
  }

  /** Returns end position of the table. */
  public int getEndPosition() {
    return getLastRow().getEndPosition();
  }

  /** Returns the paragraph at the start of the table. */
  public LineEntry getFirstParagraph() {
    return editor.getParagraph(
            getFirstRow().getStartPosition());
  }

  /** Returns last paragraph model. */
  public LineEntry getLastParagraph() {
    // The end position is exclusive, so end - 1 is the table's last character.
    return editor.getParagraph(
            getLastRow().getEndPosition() - 1);
  }

  /** Returns table model's length. */
  public int getLength() {
    return getEndPosition() - getStartPosition();
  }

  /** Checks if pos in inside table. */
  public boolean containsPosition(int nPos) {
    // Half-open range: the end position belongs to whatever follows the table.
    return getStartPosition() <= nPos && getEndPosition() > nPos;
  }

  /** Returns array of <code>LineEntry</code>. */
  public LineEntry[] getParagraphs() {
    return paragraphs.getParagraphs(getStartPosition(), getLength());
  }

  /**
   * Returns <code>TableRow</code> object containing specified position.
   * @param nPos position to retrieve row containing it.
   * @return <CODE>TableRow</CODE> or null if no such row was found.
   */
  public TableRow getRowAt(int nPos) {
    // The table bounds are checked first. A row made only of covered cells reports -1 for both
    // ends and never matches.
    if(!containsPosition(nPos))
      return null;

    for(Enumeration rowEnum = rows.elements(); rowEnum.hasMoreElements();) {
      TableRow currentRow = (TableRow) rowEnum.nextElement();
      if(currentRow.containsPosition(nPos)) {
        return currentRow;
      }
    }

    return null;
  }

  /**
   * Returns <code>TableRow</code> object containing specified cell.
   * @param cell cell to retrieve row containing it.
   */
  public TableRow getRowOf(TableCell cell) {
    for(Enumeration rowEnum = rows.elements(); rowEnum.hasMoreElements();) {
      TableRow currentRow = (TableRow) rowEnum.nextElement();
      if(currentRow.indexOfCell(cell) != -1) {
        return currentRow;
      }
    }
    return null;
  }

  /** Return index of the row containing the position. */
  public int getRowIndexAt(int nPos) {
    TableRow row = getRowAt(nPos);

    if(row == null)
      return -1;
    return rows.indexOf(row);
  }

  /**
   * Returns cell containing position nPos.
   *
   * @return <CODE>TableCell</CODE> or null if row is not found.
   */
  public TableCell getCellAt(int nPos) {
    TableRow row;

    if((row = getRowAt(nPos)) == null)
      return null;

    return row.getCellAt(nPos);
  }

  /**
   * Returns index of the cell containing position nPos within its row.
   * @return as described above or -1 if nothing was found
   */
  public int getCellIndexAt(int nPos) {
    TableRow row;

    if((row = getRowAt(nPos)) == null)
      return -1;

    return row.getCellIndexAt(nPos);
  }

  protected void addRow(TableRow row) {
    rows.addElement(row);
  }

  protected void insertRowAt(TableRow row, int index) {
    rows.insertElementAt(row, index);
  }

  /**
   * Adds the row before the row starting at its end position, or at the end
   * if it starts where the last row ends.
   * @return <CODE>true</CODE> if the row was added.
   */
  protected boolean placeRow(TableRow tableRow) {
    // Rows must touch. The new row goes before the row that starts at its end, or after the last
    // row when it starts at that row's end; otherwise nothing is added and false is returned. With
    // rows [10,20) and [20,30), a row [0,10) becomes first, [30,35) is appended and [40,45) is
    // refused.
    if(rows.isEmpty()) {
      rows.addElement(tableRow);
      return true;
    }

    int startPos = tableRow.getStartPosition();
    int endPos = tableRow.getEndPosition();
    int current = 0;
    int end = 0;
    boolean returnValue = false;

    for(Enumeration e = rows.elements(); e.hasMoreElements();) {
      TableRow currentRow = (TableRow) e.nextElement();
      int i = currentRow.getStartPosition();
      end = currentRow.getEndPosition();

      // check for end boundary
      if(endPos == i) {
        rows.insertElementAt(tableRow, current);
        returnValue = true;
        break;
      }
      current++;
    }
    // walked off end, just append
    if(!returnValue && end == startPos) {
      // end still holds the last row's end here, so the row is appended only when it starts
      // exactly there.
      rows.addElement(tableRow);
      returnValue = true;
    }
    return returnValue;
  }

  /**
   * Sets the origin of the existing covered cells to the cell spanning over
   * them.
   */
  void updateMergedOrigins() {
    int rowN = rows.size();
    getColumnCount();

    // For each regular cell spanning more than one slot, every slot of its rectangle except the
    // cell itself gets the cell's column and row as origin, whatever that slot's kind.
    for(int i = 0; i < rowN; i++) {
      TableRow row = getRow(i);
      int colCount = row.getCellCount();
      for(int j = 0; j < colCount; j++) {
        TableCell cell = row.getCell(j);
        if(cell.getKind() == 1)
          continue;
        int colSpan = cell.getColSpan();
        int rowSpan = cell.getRowSpan();
        if(rowSpan <= 1 && colSpan <= 1)
          continue;

        // A row span reaching past the last row is cut back: rowspan 5 at row 1 of 3 rows becomes
        // 2.
        if(rowN <= i + rowSpan - 1) {
          cell.setRowSpan(rowN - i);
          rowSpan = rowN - i;
        }

        for(int k = i; k < i + rowSpan && k < rowN; k++) {
          TableRow trow;
          int l;

          try {
            trow = getRow(k);
            l = j;
          } catch(Exception e) {
            continue;
          }

          // Rows shorter than the span are filled only as far as they reach. A cell at column 1,
          // row 0 with colspan 2 and rowspan 2 marks (2,0), (1,1) and (2,1).
          for(; l < j + colSpan && l < trow.getCellCount(); l++) {
            // skip if this is the source cell
            if(k != i || l != j) {
              trow.getCell(l).setOrigin(j, i);
            }
          }
        }
      }
    }
  }

  /**
   * Readjusts row number of merged cells. Occurs when row is inserted or
   * deleted.
   */
  void shiftMergedRows(int rowNo, int deltaNo) {
    // An insertion also shifts origins one row above rowNo, while a deletion shifts only those at
    // rowNo or below. Inserting at row 3 with delta 1 moves origins whose row is 2 or more.
    int startRow = (deltaNo > 0)
            ? -1
            : 0;

    // Only rows from rowNo down are scanned, so covered cells above keep their origins.
    for(int i = rowNo; i < getRowCount(); i++) {
      TableRow tableRow = getRow(i);

      for(int j = 0; j < tableRow.getCellCount(); j++) {
        TableCell tableCell = tableRow.getCell(j);

        if(tableCell.getKind() == 1) {
          Point origin = tableCell.getOrigin();
          if(origin != null && origin.y >= rowNo + startRow) {
            tableCell.setOrigin(origin.x, origin.y + deltaNo);
          }
        }
      }
    }
  }

  /**
   * Readjusts column number of merged cells. Occurs when column is inserted or
   * deleted.
   */
  void shiftMergedColumns(int colNo, int deltaNo) {
    // The same rule for columns: with delta above 0, origins from colNo - 1 move, otherwise from
    // colNo; only slots from colNo on are scanned, in every row long enough.
    int startCol = (deltaNo > 0)
            ? -1
            : 0;
    int colN = getColumnCount();
    int rowN = getRowCount();

    for(int j = colNo; j < colN; j++) {
      for(int i = 0; i < rowN; i++) {
        TableRow tableRow = getRow(i);

        if(tableRow.cells.size() > j) {
          TableCell tableCell = tableRow.getCell(j);

          if(tableCell.getKind() == 1) {
            Point origin = tableCell.getOrigin();
            if(origin != null && origin.x >= colNo + startCol) {
              tableCell.setOrigin(origin.x + deltaNo, origin.y);
            }
          }
        }
      }
    }
  }

  /**
   * Inserts a new row before or after the given row.
   * @param rowNo index of row
   * @param after if true inserts the row below the given row
   * @return <CODE>TextNode</CODE> with change
   * @throws Exception if for any reason the row couldn't be inserted.
   */
  public TextNode insertRow(int rowNo, boolean after)
          throws Exception {
    // index is where the new row will sit; rowNo supplies the new cells' height.
    int index = (after)
            ? rowNo + 1
            : rowNo;

    Vector paras = new Vector();

    int currentRows = getRowCount();

    // The new row may go anywhere up to just after the last row; other inputs throw a plain
    // Exception.
    if(currentRows >= index && rowNo >= 0) {
      BlockElement tableRow = new BlockElement("tr");
      LineEntry para = null;
      TableCell splitCell = null;

      // apply style rules
      Hashtable ruleset = ((DocumentEditor) editor).formatter.getRules();
      Hashtable attrset = ((DocumentEditor) editor).formatter.getStyles();
      EditorOptions options = ((DocumentEditor) editor).options;

      TableRow row;
      int offset;
      // Appending: the text goes at the last row's end and the tr is appended. If another table
      // begins right there, its cell at that position has its paragraph swapped later.
      if(currentRows == index) {
        row = getRow(index - 1);
        offset = row.getEndPosition();

        TableModel n;
        if((n = editor.getTableAt(offset)) != null) {
          splitCell = n.getCellAt(offset);
        }
        table.appendChild(tableRow);
      } else {
        // Otherwise the new row's text and its tr go in front of row index.
        row = getRow(index);
        offset = row.getStartPosition();
        table.insertBefore(tableRow, row.getElement());
      }

      tableRow.resolveStyle(ruleset, attrset, options);

      LineEntry prev = editor.getParagraph(offset);
      TableRow trownew = new TableRow(tableRow);
      // The neighbouring row is the template: one new slot per template slot.
      int colN = row.cells.size();
      // alignAttr holds the preferred height of row rowNo and is passed as every new cell's height
      // text.
      String alignAttr = getRow(rowNo).getPreferredHeight(options.getViewport().getHeight());
      int breakCount = 0;

      for(int i = 0; i < colN; i++) {
        // Only regular cells add a character, so covered slots are subtracted. With offset 50 and
        // template [A, covered, B], A's break goes at 50 and B's at 51.
        int location = offset
                + i
                - breakCount;
        // Width is copied from the template cell in the same column.
        TableCell cell = new TableCell(row.getCell(i).getAttribute("width"),
                alignAttr, null);

        TableCell oldcell = row.getCell(i);
        // Under a covered template slot the new slot is covered too. When that slot belongs to a
        // cell spanning columns in the template row, the new cell at the origin's column, already
        // built in this pass, grows by one column instead, e.g. from 1 to 2.
        if(oldcell.getKind() == 1) {
          Point p = oldcell.getOrigin();
          if(p == null) {
            cell.setKind(1);
          } else if(p.y != indexOfRow(row)) {
            cell.setKind(1);
          } else {
            // widen the new cell that covers this column
            cell.setKind(1);
            TableCell master = trownew.getCell(p.x);
            master.setColSpan(master.getColSpan()
                    + 1);
          }

          breakCount++;
        } else {
          BlockElement tdElement = new BlockElement("td");
          cell.setElement(tdElement);

          tableRow.appendChild(tdElement);
          tdElement.resolveStyle(ruleset, attrset, options);
          para = cell.insertParagraph(location);
          paras.addElement(para);
          cell.setNoWrap(oldcell.getNoWrap());
        }
        trownew.addCell(cell);
      }

      insertRowAt(trownew, index);
      // The paragraph after the last new cell. At least one template cell must be regular for para
      // to be set.
      LineEntry ultimate = editor.getNextParagraph(para);

      paras.addElement(ultimate);

      // prev, the paragraph that was at offset, is swapped for ultimate in the first real cell of
      // the row that now follows. When appending, the same swap happens in the following table's
      // cell.
      if(currentRows > index) {
        TableCell firstCell = row.getFirstRealCell();
        firstCell.removeParagraph(prev);
        firstCell.addParagraph(ultimate);
      } else if(currentRows == index && splitCell != null) {
        splitCell.removeParagraph(prev);
        splitCell.addParagraph(ultimate);
      }

      // Covered cells are dropped and rebuilt from the spans, which also refreshes every origin
      // after the row indexes moved.
      removeMergedCells();
      fillMergedCells();

      TableRow adjRow = getRow(index);

      LineEntry tp2 = editor.getParagraph(getEndPosition());

      if(!paras.contains(tp2))
        paras.addElement(tp2);

      LineEntry[] pp = new LineEntry[paras.size()];
      paras.copyInto(pp);

      // The change starts at offset and covers colN - breakCount characters, one per regular cell.
      return new TableChange(offset, colN
              - breakCount, adjRow.getCells(), pp, this, TableChange.INSERT_ROW);
    }
    throw new Exception();
  }

  /**
   * Inserts a new column before or after the given column.
   * @param index index of column
   * @param after if true inserts the column right of the given column
   * @return <CODE>TextNode</CODE> with change
   * @throws Exception if for any reason the column couldn't be inserted.
   */
  public TextNode insertColumn(int index, boolean after)
          throws Exception {
    // colIndex is the slot the new cells take in each row.
    int colIndex = (after)
            ? index + 1
            : index;

    Vector paras = new Vector();
    Vector mergeList = new Vector();

    int rowCount = getRowCount();

    // Needs at least one row and a non-negative index, else a plain Exception is thrown.
    if(rowCount != 0 && index >= 0) {
      DocumentEditor doc = (DocumentEditor) editor;

      // apply style rules
      Hashtable ruleset = doc.formatter.getRules();
      Hashtable attrset = doc.formatter.getStyles();

      for(int k = 0; k < rowCount; k++) {
        TableRow row = getRow(k);
        int currRowSize = row.getCellCount();

        // Rows that do not reach colIndex get no new cell.
        if(currRowSize < colIndex)
          continue;

        TableCell cell1;
        int pos;
        BlockElement newTableCell;
        // At a row's end the new cell follows the last cell; otherwise it goes before the cell at
        // colIndex. A covered anchor leaves that row without a new cell.
        if(currRowSize == colIndex) {
          cell1 = row.getCell(colIndex - 1);

          if(cell1.getKind() == 1)
            continue;

          pos = cell1.getEndPosition();
          BlockElement tableCell = row.getElement();
          newTableCell = new BlockElement("td");
          tableCell.appendChild(newTableCell);
        } else {
          cell1 = row.getCell(colIndex);

          if(cell1.getKind() == 1)
            continue;

          pos = cell1.getStartPosition();
          BlockElement tableCell = row.getElement();
          newTableCell = new BlockElement("td");
          tableCell.insertBefore(newTableCell, cell1.getElement());
        }
        newTableCell.resolveStyle(ruleset, attrset, doc.options);

        // The new cell spans as many rows as its anchor, so the rows below get covered cells.
        int len = cell1.getRowSpan();
        LineEntry prevPara = this.editor.getParagraph(pos);

        // splitCell, the cell at pos, later has prevPara swapped for the paragraph after the new
        // one. In the last row at the row's end, that cell may belong to a table that follows.
        TableCell splitCell = getCellAt(pos);
        TableModel n;
        if(splitCell == null && k == rowCount - 1 && currRowSize == colIndex
                && (n = this.editor.getTableAt(pos)) != null) {
          splitCell = n.getCellAt(pos);
        }

        String colWidth = null;
        // Width comes from the cell at the given index, which is the neighbour on the left when
        // inserting after it; height comes from the row's first cell.
        if(index < currRowSize) {
          colWidth = row.getCell(index).getAttribute("width");
        }

        TableCell newcell = new TableCell(colWidth, row.getFirstCell().getAttribute(
                "height"), newTableCell);

        LineEntry currPara = newcell.insertParagraph(pos);

        newcell.setNoWrap(cell1.getNoWrap());

        paras.addElement(paragraphs.nextParagraph(currPara));

        if(splitCell != null) {
          splitCell.removeParagraph(prevPara);
          splitCell.addParagraph(this.editor.getNextParagraph(currPara));
        }

        if(len > 1) {
          newcell.setRowSpan(len);
        }

        row.insertCell(newcell, colIndex);

        mergeList.addElement(newcell);

        // Covered cells pointing at (colIndex, k) go into the rows the new cell spans, so those
        // rows stay aligned.
        if(len > 1) {
          // add covered cells to the spanned rows
          for(int i = k + 1; i < k + len && i < rowCount; i++) {
            TableRow subRow;

            try {
              subRow = getRow(i);
            } catch(Exception e) {
              continue;
            }

            TableCell merged = new TableCell(null, null);
            merged.setKind(1);
            merged.setOrigin(colIndex, k);

            subRow.insertCell(merged, colIndex);
          }
        }
      }

      removeMergedCells();
      fillMergedCells();

      LineEntry[] pp = new LineEntry[paras.size()];
      paras.copyInto(pp);

      TableCell[] cells = new TableCell[mergeList.size()];
      mergeList.copyInto(cells);

      // The change starts at the first new cell; cells[0] requires that at least one row received
      // a new cell.
      return new TableChange(cells[0].getStartPosition(), cells.length, cells, pp, this, TableChange.INSERT_COLUMN);
    }
    throw new Exception();
  }

  /**
   * Removes <code>count</code> characters at <code>pos</code>, merging the
   * paragraphs that lose their break; removed paragraphs are added to
   * <code>removed</code>.
   */
  protected void deleteCharacters(int pos, int count, Vector removed) {
    // Deletes at the same position count times, since each removal shifts the rest left. At a
    // break the paragraph holding pos absorbs the next one, which is recorded in removed and
    // dropped, so the earlier paragraph object survives.
    DocumentEditor doc = (DocumentEditor) this.editor;
    for(int i = 0; i < count; i++) {
      Token token = doc.elements.get(pos);
      if(this.editor.charAt(pos) == '\n' || token instanceof ParagraphBreak) {
        LineEntry[] pair = paragraphs.getParagraphs(pos, 2);
        paragraphs.mergeParagraphs(pair[0], pair[1]);
        removed.addElement(pair[1]);
        paragraphs.removeParagraph(pair[1]);
      }
      token.dispose();
      doc.elements.remove(pos);
      paragraphs.removeCharacters(pos, 1);
    }
  }

  /**
   * Deletes specified row from table. Deletes all text models associated
   * with specified row.
   *
   * @param nRow index of row to delete.
   * @return <CODE>TextNode</CODE> with change
   * @throws ArrayIndexOutOfBoundsException if nRow parameter is out of range
   */
  public TextNode deleteRow(int nRow)
          throws ArrayIndexOutOfBoundsException {
    // An index out of range throws ArrayIndexOutOfBoundsException here.
    TableRow row = (TableRow) rows.elementAt(nRow);

    TableCell[] modelList = row.getCells();

    // The row's text range. oldData takes its paragraphs plus the one after it, for undo.
    int startPos = row.getStartPosition();
    int length = row.getLength();

    // get the old data for later undo
    LineEntry[] oldData = editor.getParagraphs(startPos, length
            + 1);

    Vector mergeList = new Vector();
    DocumentEditor doc = (DocumentEditor) editor;

    // The cell whose text starts at the row's end, either in the next row or in a table that
    // follows.
    int pos = row.getEndPosition();
    TableCell cell = getCellAt(pos);

    TableModel n;
    if(cell == null
            && (n = editor.getTableAt(pos)) != null)
      cell = n.getCellAt(pos);

    LineEntry splitPara = null;
    LineEntry setPara = null;
    // deleteCharacters keeps the first paragraph of each merge, so the row's first paragraph
    // survives at the row's start and ends up holding the next cell's text. It therefore replaces
    // setPara in that cell's list now, and after the deletion it takes over setPara's element,
    // type, list style, indents, alignment and list level.
    if(cell != null) {
      setPara = cell.getFirstParagraph();
      splitPara = row.getFirstRealCell().getFirstParagraph();
      cell.removeParagraph(setPara);
      cell.paragraphs.insertElementAt(splitPara, 0);
    } else if(pos != -1) {
      // With text rather than a cell after the row, splitPara still takes on that paragraph's
      // properties.
      setPara = doc.getParagraph(row.getEndPosition());
      splitPara = row.getFirstRealCell().getFirstParagraph();
    }

    deleteCharacters(startPos, length, mergeList);

    // do the merge on the paras saving old ones
    if(setPara != null) {
      splitPara.setElement(setPara.getElement());
      splitPara.setType(setPara.getType());
      splitPara.setListStyle(setPara.getListStyle());
      splitPara.setLeftIndent(setPara.getLeftIndent());
      splitPara.setRightIndent(setPara.getRightIndent());
      splitPara.setFirstLineIndent(setPara.getFirstLineIndent());
      splitPara.setAlignment(setPara.getAlignment());
      splitPara.setListLevel(setPara.getListLevel());
    }

    // The tr leaves the element tree; the row object is removed only after the spans are fixed.
    table.removeChild(row.getElement(), true);

    Point origin = null;

    // Cells are visited right to left. A covered cell shortens its spanning cell's rowspan once
    // per run of covered cells sharing an origin. A spanning cell in the deleted row removes the
    // covered cells it owns in the rows it spans.
    for(int i = row.cells.size() - 1; i >= 0; i--) {
      TableCell current = row.getCell(i);

      int cellSpanRow = current.getRowSpan();
      int cellSpanCol = current.getColSpan();

      if(current.getKind() == 1 && current.getOrigin() != null) {
        Point p = current.getOrigin();
        if(!p.equals(origin)) {
          TableCell tempCell = getRow(p.y).getCell(p.x);
          int curSpan = tempCell.getRowSpan();
          if(curSpan > 1) {
            tempCell.setRowSpan(curSpan - 1);
          }
        }
        origin = p;
      } else if(cellSpanRow > 1
              || cellSpanCol > 1) {
        Point cellOrigin = new Point(i, nRow);
        int span = nRow
                + cellSpanRow;
        for(int k = nRow; k < span; k++) {
          TableRow rowOp = getRow(k);
          int colN = rowOp.cells.size();
          for(int j = i + cellSpanCol - 1; j >= i && j < colN; j--) {
            TableCell covered = rowOp.getCell(j);
            if(covered.getKind() == 1
                    && cellOrigin.equals(covered.getOrigin())) {
              rowOp.removeCell(j);
            }
          }
        }
      }
    }

    // Removing the row shifts later row indexes, so fillMergedCells rebuilds covered cells and
    // their origins.
    rows.removeElementAt(nRow);

    removeMergedCells();
    fillMergedCells();

    return new TableChange(startPos, length, modelList, oldData, this, TableChange.DELETE_ROW);
  }

  /**
   * Deletes specified column from table. Deletes all text models associated
   * with specified column.
   *
   * @param colIndex zero based index of column to delete.
   * @return <CODE>TextNode</CODE> with change
   * @throws ArrayIndexOutOfBoundsException if colIndex parameter is out of
   * range
   */
  public TextNode deleteColumn(int colIndex)
          throws ArrayIndexOutOfBoundsException {
    Vector terminalParas = new Vector();
    Vector mergeList = new Vector();
    int len = 0;

    // First pass: the start and length of every paragraph in the column's regular cells, kept as
    // points (x start, y length) for undo.
    for(int i = 0; i < getRowCount(); i++) {
      TableRow tableRow = getRow(i);

      if(tableRow.cells.size() > colIndex) {
        TableCell tableCell = (TableCell) tableRow.cells.elementAt(colIndex);

        if(tableCell.getKind() != 1) {
          for(int n = 0; n < tableCell.getParagraphCount(); n++) {
            LineEntry l = tableCell.getParagraph(n);
            mergeList.addElement(new Point(l.getStart(), l.getLength()));
          }
        }
      }
    }

    Vector remList = new Vector();
    Point origin = null;
    boolean firstRow = true;

    // Second pass: the cells are removed from top to bottom.
    for(int i = 0; i < getRowCount(); i++) {
      TableRow tableRow = getRow(i);
      if(tableRow.cells.size() > colIndex) {
        TableCell tableCell = (TableCell) tableRow.cells.elementAt(colIndex);
        if(tableCell.getKind() == 0) {
          tableRow.getElement().removeChild(tableCell.getElement(), true);
          int pos = tableCell.getEndPosition();
          len += tableCell.getLength();
          remList.addElement(tableCell);

          // The same handover as deleteRow: the deleted cell's first paragraph survives the merges
          // and takes the place of the following cell's first paragraph, keeping that paragraph's
          // element and type.
          TableCell cell = getCellAt(pos);
          TableModel n;
          if(cell == null
                  && (n = editor.getTableAt(pos)) != null) {
            cell = n.getCellAt(pos);
          }

          LineEntry splitPara;
          byte offset;
          Node preNode;
          if(cell != null) {
            LineEntry setPara = cell.getFirstParagraph();
            splitPara = tableCell.getFirstParagraph();
            offset = setPara.getType();
            preNode = setPara.getElement();
            cell.removeParagraph(setPara);
            cell.paragraphs.insertElementAt(splitPara, 0);
          } else {
            LineEntry setPara = editor.getParagraph(pos);
            preNode = setPara.getElement();
            offset = setPara.getType();
            splitPara = tableCell.getFirstParagraph();
          }

          // The first deleted cell records its first paragraph, plus the one before it when the
          // cell is the last of the last row.
          if(firstRow) {
            // at the end of the last row use the previous character too
            if(i == getRowCount() - 1
                    && colIndex == tableRow.getCellCount() - 1
                    && tableCell.getStartPosition() != 0) {
              terminalParas.addElement(editor.getParagraph(tableCell.getStartPosition() - 1));
            }

            terminalParas.addElement(tableCell.getFirstParagraph());

            firstRow = false;
          }

          // Paragraphs removed by the merges are added to terminalParas as well.
          deleteCharacters(tableCell.getStartPosition(), tableCell.getLength(), terminalParas);

          splitPara.setElement(preNode);
          splitPara.setType(offset);

          if(cell == null
                  && i == getRowCount() - 1
                  && colIndex != tableRow.getCellCount() - 1) {
            terminalParas.addElement(editor.getParagraph(pos));
          }

          int cellSpanCol = tableCell.getColSpan();
          int cellSpanRow = tableCell.getRowSpan();

          // A spanning cell removes the covered cells it owns, and the rows it spans are skipped,
          // since their slots in this column were among those cells.
          if(cellSpanRow > 1 || cellSpanCol > 1) {
            Point cellOrigin = new Point(colIndex, i);

            int span = i
                    + cellSpanRow;
            for(int k = i; k < span; k++) {
              TableRow rowOp = getRow(k);
              int currColSize = rowOp.cells.size();
              for(int j = colIndex + cellSpanCol - 1; j >= colIndex && j < currColSize; j--) {
                TableCell covered = rowOp.getCell(j);

                if(covered.getKind() == 1
                        && cellOrigin.equals(covered.getOrigin())) {
                  rowOp.removeCell(j);
                }
              }
            }
            if(cellSpanRow > 1) {
              i += cellSpanRow
                      - 1;
            }
          }

        } else if(tableCell.getOrigin() != null) {
          // A covered cell narrows its origin cell by one column, once per run sharing an origin;
          // in the first row the origin's first paragraph is recorded.
          Point neworig = tableCell.getOrigin();

          TableCell origCell = null;

          try {
            origCell = getRow(neworig.y).getCell(neworig.x);
          } catch(Exception e) { // in case of bad structure!
          }

          if(i == 0 && origCell != null) {
            terminalParas.addElement(origCell.getFirstParagraph());
          }
          // skip if same origin
          if(!neworig.equals(origin) && origCell != null) {
            int cols = origCell.getColSpan();
            if(cols > 1) {
              origCell.setColSpan(cols - 1);
            }
          }
          origin = neworig;
        }

        tableRow.removeCell(colIndex);

        // A row left empty is dropped, and i steps back so the next row is not skipped.
        if(tableRow.cells.isEmpty()) {
          rows.removeElement(tableRow);
          i--;
        }
      }
    }

    // Column indexes changed, so origins are recomputed, and rows now made only of covered cells
    // are deleted.
    updateMergedOrigins();
    removeMergedRows();

    TableCell[] cells = new TableCell[remList.size()];

    remList.copyInto(cells);

    LineEntry[] oldModels = new LineEntry[terminalParas.size()];

    terminalParas.copyInto(oldModels);

    Point[] points = new Point[mergeList.size()];
    mergeList.copyInto(points);

    // pos stays 0 when no regular cell was removed.
    int pos = 0;
    if(cells.length > 0) {
      pos = cells[0].getStartPosition();
    }

    return new TableChange(pos, len, cells, oldModels, points, this,
            TableChange.DELETE_COLUMN);
  }

  /**
   * Wraps the content of bulleted first paragraph of <code>target</code> and
   * last paragraph of <code>src</code> into new paragraph elements before the
   * cells are merged.
   */
  public void prepareMerge(TableCell src, TableCell target) {
    LineEntry tempPara = target.getFirstParagraph();
    DocumentEditor doc = (DocumentEditor) editor;

    Hashtable styleResolver = editor.getFormatter().getRules();
    Hashtable docResolver = editor.getFormatter().getStyles();

    // A cell paragraph (type 6) of target is rebuilt as type 15 under a new p placed first in
    // target's td. Its text then no longer hangs directly in the td whose children mergeCells
    // moves into src.
    if(tempPara.getType() == 6) {
      tempPara.setType((byte) 15);

      BlockElement elt = new BlockElement("p");
      target.getElement().insertBefore(elt, target.getElement().getFirstChild());
      elt.resolveStyle(styleResolver, docResolver, doc.options);

      int nextPos = tempPara.getEnd();
      // find the root block node
      Node nblock = tempPara.getElement();
      // Tokens owned by the old block move to p directly. A token in a nested element moves the
      // block's child that holds it into p and restyles it. The isInside test stops a child from
      // being moved twice when several of its tokens follow.
      for(int i = tempPara.getStart(); i < nextPos; i++) {
        Token tok = doc.getToken(i);
        HtmlElement be = (HtmlElement) tok.getElement();
        if(be == nblock) {
          tok.setElement(elt);
        } else if(be.isDescendantOf(nblock) && !be.isInside((Node) elt)) {
          // pull it out from child rep.
          while(be.getParent() != nblock) {
            be = (HtmlElement) be.getParent();
          }
          nblock.removeChild(be, false);
          elt.appendChild(be);
          DocumentEditor.NodeOps.applyStyles(be, styleResolver, docResolver, doc.options);
        }
      }

      tempPara.setElement(elt);
    }

    // The same is done for src's last paragraph, with the p appended at the end of src's td.
    tempPara = src.getLastParagraph();
    if(tempPara.getType() == 6) {
      tempPara.setType((byte) 15);

      BlockElement elt = new BlockElement("p");
      src.getElement().appendChild(elt);
      elt.resolveStyle(styleResolver, docResolver, doc.options);

      int nextPos = tempPara.getEnd();
      // find the root block node
      Node nblock = tempPara.getElement();
      for(int i = tempPara.getStart(); i < nextPos; i++) {
        Token tok = doc.getToken(i);
        HtmlElement be = (HtmlElement) tok.getElement();
        if(be == nblock) {
          tok.setElement(elt);
        } else if(be.isDescendantOf(nblock) && !be.isInside((Node) elt)) {
          // pull it out from child rep.
          while(be.getParent() != nblock) {
            be = (HtmlElement) be.getParent();
          }
          nblock.removeChild(be, false);
          elt.appendChild(be);
          DocumentEditor.NodeOps.applyStyles(be, styleResolver, docResolver, doc.options);
        }
      }

      tempPara.setElement(elt);
    }
  }

  /**
   * Merges cell at the given point with its neighbouring cell according to
   * the target type. Might be one of:
   * <ul>
   * <li><code>TableChange.MERGE_DOWN</code>
   * <li><code>TableChange.MERGE_UP</code>
   * <li><code>TableChange.MERGE_LEFT</code>
   * <li><code>TableChange.MERGE_RIGHT</code>
   * </ul>
   * @return <CODE>TextNode</CODE> with change
   */
  public TextNode mergeCells(Point point, TextNode target) {
    // point is (column, row). target is compared by identity, so it must be one of the four
    // TableChange constants.
    TableCell src = null;
    TableCell t = null;
    Point neworigin = null;
    Point oldorigin = null;

    // For up and left, src is the neighbour, replaced by its origin cell when it is covered, and t
    // is the cell at point. oldorigin is where src sits, neworigin where t sits.
    if(target == TableChange.MERGE_UP) {
      src = getRow(point.y - 1).getCell(point.x);
      if(src.getKind() == 1) {
        oldorigin = new Point(src.getOrigin());
        src = getRow(oldorigin.y).getCell(oldorigin.x);
      } else {
        oldorigin = new Point(point.x, point.y - 1);
      }
      t = getRow(point.y).getCell(point.x);
      neworigin = new Point(point);
    } else if(target == TableChange.MERGE_LEFT) {
      src = getRow(point.y).getCell(point.x - 1);
      if(src.getKind() == 1) {
        oldorigin = new Point(src.getOrigin());
        src = getRow(oldorigin.y).getCell(oldorigin.x);
      } else {
        oldorigin = new Point(point.x - 1, point.y);
      }
      t = getRow(point.y).getCell(point.x);
      neworigin = new Point(point);
    } else if(target == TableChange.MERGE_RIGHT) {
      // For right and down, point is expected to name a regular cell; t is the first slot past
      // src's span, so src at column 1 with colspan 2 merges with column 3.
      src = getRow(point.y).getCell(point.x);
      oldorigin = new Point(point);
      t = getRow(point.y).getCell(point.x + src.getColSpan());
      neworigin = new Point(point.x + src.getColSpan(), point.y);
    } else if(target == TableChange.MERGE_DOWN) {
      src = getRow(point.y).getCell(point.x);
      oldorigin = new Point(point);
      t = getRow(point.y + src.getRowSpan()).getCell(point.x);
      neworigin = new Point(point.x, point.y + src.getRowSpan());
    }

    // t's td leaves its tr, and its children move into src's td.
    prepareMerge(src, t);

    getRow(neworigin.y).getElement().removeChild(t.getElement(), false);

    DocumentEditor.NodeOps.moveAllChildren(t.getElement(), src.getElement(),
            editor);

    // Recorded before any text moves: the change starts at src's end and spans t's length.
    int startPos = src.getEndPosition();
    int len = t.getLength();
    Vector paraModels = new Vector();
    LineEntry paraModelSplit = null;

    int mergeOpRows = t.getRowSpan();
    int mergeOpColumns = t.getColSpan();

    TableRow tmpRow = getRow(neworigin.y);

    LineEntry[] oldModels;

    // Horizontal merges, and vertical ones where t's text directly follows src's, keep the text in
    // place. t's paragraphs join src, and tokens and paragraphs that pointed at t's td now point
    // at src's td.
    if((target != TableChange.MERGE_DOWN && target != TableChange.MERGE_UP)
            || src.getEndPosition() == t.getStartPosition()) {
      DocumentEditor doc = (DocumentEditor) editor;
      BlockElement oldTd = src.getElement();

      for(int n = 0; n < t.getParagraphCount(); n++) {
        LineEntry trip = t.getParagraph(n);

        HtmlElement tdElement = (HtmlElement) trip.getElement();
        if(tdElement.getTagName().equals("td")) {
          int curstart = trip.getEnd();
          for(int countPos = trip.getStart(); countPos < curstart; countPos++) {
            Token mt = doc.getToken(countPos);
            if(mt.getElement() == tdElement) {
              mt.setElement(oldTd);
            }
          }
          trip.setElement(oldTd);
        }

        src.paragraphs.addElement(trip);
      }
      // replace the merged cell in its row
      tmpRow.removeCell(neworigin.x);
      // t's slot becomes a covered cell of src, and the cells that t covered are handed over to
      // src's origin.
      TableCell mergedCell = new TableCell(null, null);
      mergedCell.setKind(1);
      mergedCell.setOrigin(oldorigin.x, oldorigin.y);

      tmpRow.insertCell(mergedCell, neworigin.x);

      if(mergeOpRows > 1 || mergeOpColumns > 1) {
        // point the cells covered by the merged cell to the new origin
        int span = neworigin.y + mergeOpRows;
        for(int y = neworigin.y; y < span; y++) {
          TableRow spanRow = getRow(y);
          int currColSize = spanRow.cells.size();
          for(int x = neworigin.x; x < neworigin.x + mergeOpColumns && x < currColSize; x++) {
            TableCell covered = spanRow.getCell(x);

            if(covered.getKind() == 1
                    && neworigin.equals(covered.getOrigin())) {
              covered.setOrigin(oldorigin.x, oldorigin.y);
            }
          }
        }
      }

      // Vertical merges add the row spans and heights and report MERGE_RIGHT; horizontal ones add
      // the column spans and widths.
      if(target != TableChange.MERGE_LEFT
              && target != TableChange.MERGE_RIGHT) {
        if(target == TableChange.MERGE_DOWN
                || target == TableChange.MERGE_UP) {
          src.setRowSpan(src.getRowSpan() + mergeOpRows);
          src.setAttribute("height", addSizes(src.getAttribute("height"),
                  t.getAttribute("height")));
          target = TableChange.MERGE_RIGHT;
        }
      } else {
        src.setColSpan(src.getColSpan() + mergeOpColumns);
        src.setAttribute("width", addSizes(src.getAttribute("width"),
                t.getAttribute("width")));
      }

      oldModels = new LineEntry[src.paragraphs.size()];
      src.paragraphs.copyInto(oldModels);

      // Rows or columns that now hold only covered cells are removed.
      removeMergedRows();
      removeMergedColumns();
    } else {
      // A vertical merge with other text between the two cells: t's text is copied to src's end
      // and then deleted from its old place.
      boolean atEnd = false;
      // When t ends the table, the paragraph after the new table end is reported as well.
      if(t.getEndPosition() == getEndPosition()) {
        atEnd = true;
      }

      Vector oldModelsVec = new Vector();

      for(int i = 0; i < src.paragraphs.size(); i++) {
        oldModelsVec.addElement(src.paragraphs.elementAt(i));
      }

      // copy the tokens of the merged cell, moving them into the source cell
      Vector tokens = new Vector();
      int nextPara = t.getStartPosition();
      BlockElement tempElement = src.getElement();
      // Clones keep their element unless it was t's td, which becomes src's td.
      for(int i = 0; i < len; i++) {
        Token token = this.editor.getToken(nextPara + i);
        Token copy = (Token) token.clone();
        HtmlElement parent = (HtmlElement) token.getElement();
        if(parent.getTagName().equals("td")) {
          copy.setElement(tempElement);
        } else {
          copy.setElement(parent);
        }
        tokens.addElement(copy);
      }

      int endPos = src.getEndPosition();
      // The cell starting at src's end has its first paragraph swapped after the insertion, as in
      // insertRow.
      TableCell splitCell = getCellAt(endPos);
      TableModel nm;
      if(splitCell == null && (nm = this.editor.getTableAt(endPos)) != null) {
        splitCell = nm.getCellAt(endPos);
      }
      if(splitCell != null) {
        paraModelSplit = splitCell.getFirstParagraph();
      }

      // The start and length of t's paragraphs, for the returned change.
      for(int i = 0; i < t.getParagraphCount(); i++) {
        LineEntry trip = t.getParagraph(i);
        paraModels.addElement(new Point(trip.getStart(), trip.getLength()));
      }

      int offset = 0;
      LineEntry endPara = null;
      // For each of t's paragraphs, room of its length is made at src's end and split off after
      // it. The paragraph found there gets the element and type of t's paragraph and is added to
      // src; offset then moves past it.
      for(int i = 0; i < t.getParagraphCount(); i++) {
        LineEntry trip = t.getParagraph(i);

        endPara = paragraphs.findParagraph(endPos + offset);
        paragraphs.insertCharacters(endPos + offset, trip.getLength());
        paragraphs.splitParagraph(endPos + offset + trip.getLength(), endPara,
                this.editor, false);
        if(((HtmlElement) trip.getElement()).getTagName().equals("td")) {
          endPara.setElement(tempElement);
        } else {
          endPara.setElement(trip.getElement());
        }
        endPara.setType(trip.getType());

        paragraphs.setParagraph(endPos + offset, trip);
        src.addParagraph(endPara);

        oldModelsVec.addElement(endPara);
        offset += trip.getLength();
      }
      oldModelsVec.addElement(this.editor.getNextParagraph(endPara));

      // The tokens go in only after the paragraph list already counts them.
      for(int i = 0; i < len; i++) {
        ((DocumentEditor) this.editor).elements.insert(endPos + i, (Token) tokens.elementAt(i));
      }

      if(splitCell != null) {
        splitCell.removeParagraph(paraModelSplit);
        splitCell.addParagraph(this.editor.getNextParagraph(src.getLastParagraph()));
      }

      // Removing t's old text then uses the same handover as deleteRow, keeping the next cell's
      // element and type on the surviving paragraph.
      int targetEnd = t.getEndPosition();
      TableCell nextCell = getCellAt(targetEnd);
      TableModel nextTable;
      if(nextCell == null && (nextTable = this.editor.getTableAt(targetEnd)) != null) {
        nextCell = nextTable.getCellAt(targetEnd);
      }

      LineEntry tempSplitter;
      Node preNode;
      byte type;
      if(nextCell != null) {
        LineEntry setPara = nextCell.getFirstParagraph();
        tempSplitter = t.getFirstParagraph();
        preNode = setPara.getElement();
        type = setPara.getType();
        nextCell.removeParagraph(setPara);
        nextCell.paragraphs.insertElementAt(tempSplitter, 0);
      } else {
        tempSplitter = paragraphs.findParagraph(targetEnd);
        preNode = tempSplitter.getElement();
        type = tempSplitter.getType();
      }

      deleteCharacters(t.getStartPosition(), t.getLength(), oldModelsVec);

      tempSplitter.setElement(preNode);
      tempSplitter.setType(type);

      // replace the merged cell in its row
      tmpRow.removeCell(neworigin.x);
      // t's slot is replaced just as in the other branch.
      TableCell mergedCell = new TableCell(null, null);
      mergedCell.setKind(1);
      mergedCell.setOrigin(oldorigin.x, oldorigin.y);

      tmpRow.insertCell(mergedCell, neworigin.x);

      if(mergeOpRows > 1 || mergeOpColumns > 1) {
        // point the cells covered by the merged cell to the new origin
        int span = neworigin.y + mergeOpRows;
        for(int y = neworigin.y; y < span; y++) {
          TableRow spanRow = getRow(y);
          int currColSize = spanRow.cells.size();
          for(int x = neworigin.x; x < neworigin.x + mergeOpColumns && x < currColSize; x++) {
            TableCell covered = spanRow.getCell(x);

            if(covered.getKind() == 1
                    && neworigin.equals(covered.getOrigin())) {
              covered.setOrigin(oldorigin.x, oldorigin.y);
            }
          }
        }
      }

      // Only vertical merges reach this branch, so only the row span and the height grow.
      src.setRowSpan(src.getRowSpan() + mergeOpRows);
      src.setAttribute("height", addSizes(src.getAttribute("height"),
              t.getAttribute("height")));

      removeMergedRows();
      removeMergedColumns();

      if(atEnd) {
        oldModelsVec.addElement(this.editor.getParagraph(getEndPosition()));
      }

      oldModels = new LineEntry[oldModelsVec.size()];
      oldModelsVec.copyInto(oldModels);
    }

    Point[] points = null;
    if(paraModels.size() > 0) {
      points = new Point[paraModels.size()];
      paraModels.copyInto(points);
    }

    return new TableChange(startPos, len, null, oldModels, points, this,
            target);
  }

  /**
   * Adds two sizes that are both percentages (limited to 100) or both plain
   * numbers; otherwise returns the first one.
   */
  String addSizes(String s1, String s2) {
    // Two percentages add with a cap: "30%" and "50%" give "80%", while "70%" and "50%" give
    // "100%". Two plain numbers add: "120" and "80" give "200". A mixed pair, a null or a
    // non-numeric value returns s1 unchanged.
    try {
      if(s1 != null && s2 != null) {
        if(s1.endsWith("%")
                && s2.endsWith("%")) {
          int sum = Integer.valueOf(s1.substring(0, s1.length() - 1)).intValue()
                  + Integer.valueOf(s2.substring(0, s2.length() - 1)).intValue();

          if(sum > 100)
            sum = 100;

          s1 = "" + sum + "%";
        } else if(!s1.endsWith("%")
                && !s2.endsWith("%")) {
          s1 = "" + (Integer.valueOf(s1).intValue() + Integer.valueOf(s2).intValue());
        }
      }
    } catch(Exception ex) {
    }
    return s1;
  }

  /**
   * Walks up from <code>nCellRow</code> to the first row whose entry for the
   * column is not a covered cell, allowing for the shift of the columns in the
   * rows of the cell being split.
   * @return the index of that row, or -1
   */
  private int findMergeSourceRow(int[][][] inArray, int nCellRow, int nCellPos,
          int docStartRow, int docStartCol, int rowspan, int newCount,
          int oldCount) {
    // aCoord is indexed [line][slot]: rows then columns for splitIntoColumns, columns then rows
    // for splitIntoRows. Starting from the line above, walk up until the entry at this slot is not
    // covered (-1); -1 is returned when every line above is covered.
    int temp = nCellRow - 1;

    for(; temp >= 0; temp--) {
      int pos = 0;
      // Lines of the split cell hold newCount slots where the others held oldCount, so past the
      // split start the slot index shifts when the walk crosses into or out of that band.
      // Splitting one slot into three, a line below the band looking into it adds 2.
      if(nCellPos >= docStartCol) {
        if(nCellRow >= docStartRow
                && nCellRow < docStartRow + rowspan
                && temp < docStartRow) {
          pos = oldCount - newCount;
        } else if(nCellRow >= docStartRow + rowspan
                && temp >= docStartRow
                && temp < docStartRow + rowspan) {
          pos = newCount - oldCount;
        }
      }

      if(inArray[temp][nCellPos + pos][0] != -1) {
        break;
      }
    }

    return temp;
  }

  /**
   * Returns the smallest accumulated width, over the rows outside the split
   * cell, at which a cell boundary lies beyond <code>limit</code>.
   * @return the smallest such width or -1
   */
  private int findSmallestExtent(int[][][] aCoord, int limit, int nCellRow,
          int docStartRow, int docStartCol, int rowspan, int newCount,
          int oldCount, int rowLen, int colLen) {
    int smallest = -1;

    // For every line outside the split cell, widths are summed slot by slot until the sum passes
    // limit. The smallest such sum is the next cell boundary after limit anywhere in the grid; a
    // line whose cells never pass limit contributes its total.
    for(int i = 0; i < rowLen; i++) {
      // skip the row itself and the rows of the split cell
      if(i == nCellRow || (i > docStartRow && i < docStartRow + rowspan))
        continue;

      int j = 0;
      for(int testcount = 0; testcount < colLen; testcount++) {
        // A slot with no cell (-2) disqualifies the line with -1, while a covered slot with no
        // span of its own is skipped.
        if(aCoord[i][testcount][0] <= -1
                && aCoord[i][testcount][2] == 0) {
          if(aCoord[i][testcount][0] != -2)
            continue;
          j = -1;
          break;
        }

        // A covered slot that starts a span borrows the width of the cell it belongs to, found in
        // a line above.
        if(aCoord[i][testcount][0] != -1) {
          j += aCoord[i][testcount][0];
        } else {
          int s1 = findMergeSourceRow(aCoord, i, testcount, docStartRow, docStartCol, rowspan, newCount, oldCount);

          int pos = 0;
          if(testcount >= docStartCol) {
            if(i >= docStartRow
                    && i < docStartRow + rowspan
                    && s1 < docStartRow) {
              pos += oldCount - newCount;
            } else if(i >= docStartRow + rowspan
                    && s1 >= docStartRow
                    && s1 < docStartRow + rowspan) {
              pos += newCount - oldCount;
            }
          }
          j += aCoord[s1][testcount + pos][0];
        }
        if(j > limit) {
          // we've hit past it, break
          break;
        }
      }
      // The first line sets smallest even when it gave -1; later lines can only lower it.
      if(smallest == -1) {
        smallest = j;
      } else if(j != -1) {
        smallest = smallest > j
                ? j
                : smallest;
      }
    }

    return smallest;
  }

  /**
   * Fills in the new spans (index 1 of the grid entries) of the cells that
   * cross the widths of the cells created by a split.
   */
  private void computeSpans(int[][][] aCoord, Point pnt, int newCount, int rowLen,
          int colLen, int rowspan, int oldCount, int bWidth, int rowEnd) {
    // a single row only needs the new cells marked
    if(rowLen == 1) {
      // Each new cell of a one-line grid simply gets span 1.
      for(int x = pnt.x; x < pnt.x + newCount; x++) {
        aCoord[0][x][1] = 1;
      }
      return;
    }

    // Each line outside the split cell's band is walked left to right, with j as the running
    // width. Widths are integer units chosen so that old and new boundaries both fall on whole
    // numbers.
    for(int k = 0; k < rowLen; k++) {
      int j = 0;
      if(k > pnt.y && k < pnt.y + rowspan)
        continue;
      for(int n = 0; n < colLen; n++) {
        // Empty slots and covered slots without a span add nothing; the walk stops at rowEnd, the
        // far edge of the split cell.
        if(aCoord[k][n][0] <= -1 && aCoord[k][n][2] <= 0
                || j >= rowEnd
                || aCoord[k][n][0] == -2) {
          if(j >= rowEnd) {
            break;
          }
        } else if(aCoord[k][n][0] == -1
                && aCoord[k][n][2] > 0) {
          // A covered slot that starts a span adds its source cell's width, shifted past the split
          // start when the source is the split line.
          int s1 = findMergeSourceRow(aCoord, k, n, pnt.y, pnt.x, rowspan, newCount, oldCount);
          int pos = 0;
          if(n > pnt.x && s1 == pnt.y) {
            pos += newCount - oldCount;
          }

          j += aCoord[s1][n + pos][0];
        } else {
          int tempVal = j;

          // A cell ending beyond bWidth, the split cell's near edge, gets a new span equal to the
          // number of boundaries between its start and end, found by jumping from boundary to
          // boundary with findSmallestExtent. A cell 4 units wide above a cell split into two
          // halves of 2 meets boundaries at 2 and 4, so it spans 2.
          if(j + aCoord[k][n][0] > bWidth) {
            // count the boundaries the cell crosses
            int nRows = 0;
            while(tempVal < j + aCoord[k][n][0]
                    && tempVal != -1) {
              tempVal = findSmallestExtent(aCoord, tempVal, k, pnt.y, pnt.x, rowspan, newCount, oldCount, rowLen, colLen);
              nRows++;
            }

            aCoord[k][n][1] = nRows;
          }

          // Cells that end at or before bWidth keep span 0, which the callers read as unchanged.
          j += aCoord[k][n][0];
        }
      }
    }
  }

  /**
   * Splits the cell at the given point into <code>count</code> cells side by
   * side, adjusting the spans of the cells in the other rows.
   * @return <CODE>TextNode</CODE> with change
   */
  public TextNode splitIntoColumns(Point pnt, int count, int newRows) {
    // pnt is (column, row). The grid is built and its spans computed, then cells, covered cells
    // and widths are changed to match.
    int rowCount = getRowCount();
    int colCount = getColumnCount();

    // When the rows lie end to end, tempRows holds every row in the same order as rows.
    TableRow[] tempRows = getRowsInRange(getStartPosition(), getLength());

    TableCell firstCell = tempRows[pnt.y].getCell(pnt.x);
    int oldSpan = firstCell.getColSpan();

    int N;
    // N is wide enough for the split row after it gains count - oldSpan slots.
    if(count < oldSpan) {
      N = colCount + oldSpan;
    } else {
      N = colCount + count;
    }

    // per row and column: [0] width units (-1 covered, -2 no cell),
    // [1] resulting span, [2] original span
    int[][][] aCoord = new int[rowCount][N][3];

    int bWidth = 0;

    // Widths in grid units: each old column is count * count wide and each new cell oldSpan *
    // count, so the split cell keeps its width. Splitting one column into two gives old columns of
    // 4 and new cells of 2.
    int docTotalLength = oldSpan * count;
    int docHor = docTotalLength * count / oldSpan;
    // docHorLength is the split cell's width in units: oldSpan old columns of count * count each.
    int docHorLength = docTotalLength * count;

    for(int i = 0; i < rowCount; i++) {
      TableRow row = getRow(i);
      // The split row is laid out in its new shape: old cells before pnt.x, then count new cells,
      // then old cells moved right by count - oldSpan. bWidth sums the widths ahead of the split
      // cell.
      if(i == pnt.y) {
        for(int j = 0; j < colCount + count - oldSpan; j++) {
          int tempLength = row.getCellCount();
          if(j < pnt.x) {
            if(j < tempLength) {
              TableCell tempCell = tempRows[i].getCell(j);

              if(tempCell.getKind() == 0) {
                aCoord[i][j][2] = tempCell.getColSpan();
                aCoord[i][j][0] = docHor * aCoord[i][j][2];

                bWidth += aCoord[i][j][0];
              } else {
                // A covered slot records its origin cell's span only in the origin's own column,
                // and 0 otherwise.
                aCoord[i][j][0] = -1;

                if(tempCell.getOrigin() != null
                        && tempCell.getOrigin().x == j) {
                  aCoord[i][j][2] = tempRows[tempCell.getOrigin().y].getCell(tempCell.getOrigin().x).getColSpan();
                } else {
                  aCoord[i][j][2] = 0;
                }

                bWidth += aCoord[i][j][2] * docHor;
              }
            } else {
              aCoord[i][j][0] = -2;
              aCoord[i][j][2] = 0;
            }
          } else if(j >= pnt.x && j < pnt.x + count) {
            aCoord[i][j][0] = docTotalLength;
            aCoord[i][j][2] = 1;
          } else if(tempLength > j - count + oldSpan) {
            TableCell tempCell = tempRows[i].getCell(j - count + oldSpan);

            if(tempCell.getKind() == 0) {
              aCoord[i][j][2] = tempCell.getColSpan();
              aCoord[i][j][0] = docHor * aCoord[i][j][2];
            } else {
              aCoord[i][j][0] = -1;
              if(tempCell.getOrigin() != null
                      && tempCell.getOrigin().x == j - count + oldSpan) {
                aCoord[i][j][2] = tempRows[tempCell.getOrigin().y].getCell(tempCell.getOrigin().x).getColSpan();
              } else {
                aCoord[i][j][2] = 0;
              }
            }
          } else {
            aCoord[i][j][0] = -2;
            aCoord[i][j][2] = 0;
          }
        }
      } else {
        int tempLength = tempRows[i].getCellCount();

        for(int m = 0; m < tempLength; m++) {
          TableCell tempCell = tempRows[i].getCell(m);

          if(tempCell.getKind() == 0) {
            aCoord[i][m][2] = tempCell.getColSpan();
            aCoord[i][m][0] = docHor * aCoord[i][m][2];
          } else {
            aCoord[i][m][0] = -1;

            if(tempCell.getOrigin() != null
                    && tempCell.getOrigin().x == m) {
              aCoord[i][m][2] = tempRows[tempCell.getOrigin().y].getCell(tempCell.getOrigin().x).getColSpan();
            } else {
              aCoord[i][m][2] = 0;
              // Covered cells without an origin, such as fillers, count as no cell (-2).
              if(tempCell.getOrigin() == null)
                aCoord[i][m][0] = -2;
            }
          }
        }
        // Short rows are padded with empty slots.
        for(int m = tempLength; m < colCount; m++) {
          aCoord[i][m][0] = -2;
          aCoord[i][m][2] = 0;
        }
      }
    }

    // rowEnd is bWidth plus the split cell's width.
    computeSpans(aCoord, pnt, count, rowCount, N, firstCell.getRowSpan(), oldSpan, bWidth, bWidth
            + docHorLength);

    LineEntry nodefix = null;
    Vector paraModels = new Vector();

    int startPos = firstCell.getEndPosition();
    // One character is added per new cell beyond the first.
    int length = count - 1;

    String initialWidth = firstCell.getAttribute("width");
    String cellColor = firstCell.getAttribute("bgcolor");
    String cellBorderColor = firstCell.getAttribute("bordercolor");
    String cellAlign = firstCell.getAttribute("valign");
    String initialHeight = firstCell.getAttribute("height");

    boolean fixWidth = false;

    // The width is divided among the new cells, keeping its unit, and docHorLength now holds the
    // old numeric width for the rounding step below. A width that does not parse is dropped.
    if(initialWidth != null) {
      try {
        if(initialWidth.indexOf("%") != -1) {
          fixWidth = true;
          int iFirstWidth = Integer.parseInt(
                  initialWidth.substring(0, initialWidth.length() - 1));
          docHorLength = iFirstWidth;
          initialWidth = Integer.toString(iFirstWidth / count)
                  + "%";
        } else {
          int iFirstWidth = Integer.parseInt(initialWidth);
          docHorLength = iFirstWidth;
          initialWidth = Integer.toString(iFirstWidth / count);
        }
      } catch(Exception ex) {
        initialWidth = null;
      }
    }

    int docRowSpan = firstCell.getRowSpan();

    DocumentEditor doc = (DocumentEditor) this.editor;

    Hashtable styleResolver = doc.formatter.getRules();
    Hashtable docResolver = doc.formatter.getStyles();

    for(int h1 = 0; h1 < rowCount; h1++) {
      if(h1 == pnt.y) {
        TableCell terminalCell = null;
        // terminalCell is the cell starting after the split cell, or the first cell of a table
        // beginning at this table's end; its first paragraph is swapped once the new cells exist.
        int pos = tempRows[h1].getCell(pnt.x).getEndPosition();
        LineEntry tempPara = this.editor.getParagraph(pos);
        if(pos == getEndPosition()) {
          TableModel nm = this.editor.getTableStartingAt(pos);
          if(nm != null) {
            terminalCell = nm.getCellAt(pos);
          }
        } else {
          terminalCell = getCellAt(pos);
        }

        int cellColSpan = tempRows[h1].getCell(pnt.x).getColSpan();
        int cellRowSpan = tempRows[h1].getCell(pnt.x).getRowSpan();

        // The covered slots of the old column span are removed from every row the cell spans.
        for(int r = 0; r < cellRowSpan; r++) {
          for(int c = 1; c < cellColSpan; c++) {
            tempRows[h1 + r].removeCell(pnt.x + 1);
          }
        }

        // In the first row the split cell takes its new span and width, and count - 1 new cells
        // follow it in the tree and in the row. Each gets a paragraph at pos and copies color,
        // border color, valign and nowrap. pos moves to each new paragraph's end so they stay in
        // order, and spans above 1 are padded with covered cells.
        for(int r = 0; r < cellRowSpan; r++) {
          int shift = 0;
          if(r == 0) {
            TableCell tableCell = tempRows[h1].getCell(pnt.x);
            tableCell.setColSpan(aCoord[h1][pnt.x][1]);
            tableCell.setRowSpan(cellRowSpan);
            tableCell.setAttribute("width", initialWidth);
            Node oldNode = tempRows[h1].getCell(pnt.x).getElement();
            BlockElement rowElement = tempRows[h1].getElement();
            for(int c = 0; c < count; c++) {
              int span = aCoord[h1][pnt.x + c][1];
              if(c != 0) {
                BlockElement tableCellElement = new BlockElement("td");
                TableCell newCell = new TableCell(initialWidth, initialHeight, tableCellElement);
                newCell.setColSpan(span);
                newCell.setRowSpan(cellRowSpan);
                newCell.setAttribute("bgcolor", cellColor);
                newCell.setAttribute("bordercolor", cellBorderColor);
                newCell.setAttribute("valign", cellAlign);
                newCell.setNoWrap(tableCell.getNoWrap());
                try {
                  nodefix = newCell.insertParagraph(pos);
                  paraModels.addElement(nodefix);
                  pos = nodefix.getEnd();
                } catch(Exception ex) {
                }
                tempRows[h1].insertCell(newCell, pnt.x + c + shift);
                rowElement.insertBefore(tableCellElement, oldNode.getNextSibling());
                tableCellElement.resolveStyle(styleResolver, docResolver, doc.options);
                oldNode = tableCellElement;
              }
              if(span > 1) {
                for(int s = 1; s < span; s++) {
                  TableCell merged = new TableCell(initialWidth, initialHeight);
                  merged.setKind(1);
                  tempRows[h1].insertCell(merged, pnt.x + c + s + shift);
                }
              }
              // shift counts the covered slots added so far, so later new cells land after them.
              shift += span - 1;
            }
            if(terminalCell != null) {
              terminalCell.removeParagraph(tempPara);
              terminalCell.addParagraph(this.editor.getNextParagraph(nodefix));
            }
          } else {
            // The other rows of the band get as many covered slots as the new spans need, inserted
            // right after the slot at pnt.x.
            for(int c = count - 1; c >= 0; c--) {
              int span = aCoord[h1][pnt.x + c][1];
              for(int s = 0; s < span; s++) {
                if(c != 0 || s != 0) {
                  TableCell merged = new TableCell(initialWidth, initialHeight);
                  merged.setKind(1);
                  tempRows[h1 + r].insertCell(merged, pnt.x + 1);
                }
              }
            }
          }
        }
      } else if(h1 < pnt.y || h1 >= pnt.y + docRowSpan) {
        // Other rows are walked right to left, so inserted covered cells do not move slots still
        // to be visited; each cell whose span grew gets the extra covered cells after its span.
        int col = tempRows[h1].getCellCount();
        while(col >= 0) {
          // Slots with no new span are skipped unless they are covered slots that start a span.
          if(aCoord[h1][col][1] == 0
                  && (aCoord[h1][col][2] == 0 || aCoord[h1][col][0] != -1)) {
            col--;
            continue;
          }
          if(aCoord[h1][col][0] == -1) {
            int s1 = findMergeSourceRow(aCoord, h1, col, pnt.y, pnt.x, docRowSpan, count, oldSpan);
            int pos = 0;
            if(col > pnt.x && s1 == pnt.y) {
              pos += count - oldSpan;
            }
            if(aCoord[s1][col + pos][1] == 0) {
              col--;
              continue;
            }
          }
          int span;
          int extra;
          if(aCoord[h1][col][1] != 0) {
            span = tempRows[h1].getCell(col).getColSpan();
            tempRows[h1].getCell(col).setColSpan(aCoord[h1][col][1]);
            extra = aCoord[h1][col][1] - span;
          } else {
            span = aCoord[h1][col][2];
            int s1 = findMergeSourceRow(aCoord, h1, col, pnt.y, pnt.x, docRowSpan, count, oldSpan);
            int pos = 0;
            if(col > pnt.x && s1 == pnt.y) {
              pos += count - oldSpan;
            }
            extra = aCoord[s1][col + pos][1] - span;
          }
          for(int c = col; c < col + extra; c++) {
            TableCell merged = new TableCell("", "");
            merged.setKind(1);
            tempRows[h1].insertCell(merged, c + span);
          }
          col--;
        }
      }
    }

    // Rounding remainder: 50% over 3 cells gives 16%, and the first 50 - 48 = 2 cells get 17%.
    if(initialWidth != null) {
      int width;
      if(fixWidth) {
        width = Integer.parseInt(initialWidth.substring(0, initialWidth.length() - 1));
      } else {
        width = Integer.parseInt(initialWidth);
      }
      if(width * count != docHorLength) {
        // spread the rounding remainder over the first cells
        int rest = docHorLength - width * count;
        for(int c = 0; c < rest; c++) {
          if(fixWidth) {
            tempRows[pnt.y].getCell(pnt.x + c).setAttribute("width",
                    Integer.toString(width + 1) + "%");
          } else {
            tempRows[pnt.y].getCell(pnt.x + c).setAttribute("width", Integer.toString(width + 1));
          }
        }
      }
    }

    // The paragraph after the last new cell and, if different, the one after the table are
    // reported too.
    LineEntry endPara = this.editor.getNextParagraph(nodefix);
    paraModels.addElement(endPara);
    removeMergedCells();
    fillMergedCells();
    if(endPara != this.editor.getParagraph(getEndPosition())) {
      paraModels.addElement(this.editor.getParagraph(getEndPosition()));
    }

    LineEntry[] pp = new LineEntry[paraModels.size()];
    paraModels.copyInto(pp);

    return new TableChange(startPos, length, null, pp, this, TableChange.SPLIT_COLUMNS);
  }

  /** Returns the indexes of the regular cells of the row. */
  private int[] getRealCellColumns(TableRow row) {
    // Column indexes of the row's regular cells; splitIntoRows uses them to see which columns of a
    // row hold text.
    int cols = row.getCellCount();
    Vector v = new Vector();
    for(int i = 0; i < cols; i++) {
      if(row.getCell(i).getKind() == 0) {
        v.addElement(new Integer(i));
      }
    }
    int[] result = new int[v.size()];
    Enumeration e = v.elements();
    int i = 0;
    while(e.hasMoreElements()) {
      result[i++] = (Integer) e.nextElement();
    }
    return result;
  }

  /**
   * Returns true if, in one of the given columns outside the split cell, the
   * new spans add up exactly to <code>target</code>.
   */
  private boolean hasMatchingRowEnd(int[][][] aCoord, int[] columns, int target,
          int limit, int startCol, int colSpan) {
    // aCoord here is [column][row]. The result is true when some listed column outside the split
    // band has new row spans that, added from its first set entry, reach exactly target, meaning a
    // cell ends right at that row. A null list counts as a match.
    boolean found = false;
    if(columns == null) {
      return true;
    }
    for(int i = 0; i < columns.length; i++) {
      if(columns[i] < startCol || columns[i] >= startCol + colSpan) {
        int sum;
        for(sum = 0; aCoord[columns[i]][sum][1] == 0; sum++) {
        }
        for(int j = sum; j < limit; j++) {
          if(aCoord[columns[i]][j][1] != 0) {
            sum += aCoord[columns[i]][j][1];
            if(sum == target) {
              found = true;
              break;
            }
            if(sum > target) {
              break;
            }
          }
        }
        if(found) {
          return found;
        }
      }
    }
    return found;
  }

  /** Returns the index of the span entry of the column reaching the row. */
  private int findSpanIndex(int[][][] aCoord, int col, int row) {
    // Walks the column's span entries from the first set one, adding spans until the row is
    // reached, and returns that entry's index, or the last one if the entries run out. With spans
    // 1 at 0, 2 at 1 and 1 at 3, row 3 gives index 3.
    int index = 0;
    for(; aCoord[col][index][1] == 0; index++) {
    }
    int pos = index;
    while(pos != row) {
      pos += aCoord[col][index][1];
      int last = index;
      index++;
      for(; index < aCoord[col].length && aCoord[col][index][1] == 0; index++) {
      }
      if(index == aCoord[col].length) {
        index = last;
        break;
      }
    }
    return index;
  }

  /** Returns true if a span of the column starts at the row. */
  private boolean isSpanBoundary(int[][][] aCoord, int row, int col) {
    // The same walk, answering false as soon as a span carries past the row. With the spans above,
    // row 2 lies inside the span starting at 1, so false.
    boolean result = true;
    int pos = 0;
    for(; aCoord[col][pos][1] == 0; pos++) {
    }
    int index = pos;
    while(pos != row) {
      pos += aCoord[col][index][1];
      if(pos > row) {
        result = false;
        break;
      }
      index++;
      for(; aCoord[col][index][1] == 0; index++) {
      }
    }
    return result;
  }

  /**
   * Splits the cell at the given point into <code>count</code> cells one
   * above the other, adding rows where needed.
   * @return <CODE>TextNode</CODE> with change
   */
  public TextNode splitIntoRows(Point pnt, int count) {
    // The row counterpart of splitIntoColumns, on a transposed grid indexed [column][row]; rows
    // are added when the existing ones cannot hold the new boundaries.
    int rowCount = getRowCount();
    int colCount = getColumnCount();

    TableRow[] tempRows = getRowsInRange(getStartPosition(), getLength());
    // Row lengths, and in spanSizes the lengths of the rows the split cell spans.
    int[] rowSizes = new int[rowCount];

    TableCell firstCell = tempRows[pnt.y].getCell(pnt.x);
    int oldSpan = firstCell.getRowSpan();
    int[] spanSizes = new int[oldSpan];

    for(int i = 0; i < rowCount; i++) {
      rowSizes[i] = tempRows[i].getCellCount();
      if(i >= pnt.y && i < pnt.y + oldSpan) {
        spanSizes[i - pnt.y] = rowSizes[i];
      }
    }

    int N;
    if(count < oldSpan) {
      N = rowCount + oldSpan;
    } else {
      N = rowCount + count;
    }

    // per column and row: [0] height units (-1 covered), [1] resulting span,
    // [2] original span
    int[][][] aCoord = new int[colCount][N][3];

    int bHeight = 0;
    int noWrap = firstCell.getNoWrap();
    // Height units as in splitIntoColumns: old rows are count * count high and new cells oldSpan *
    // count.
    int docTotalLength = oldSpan * count;
    int docVer = docTotalLength * count / oldSpan;

    for(int c = 0; c < colCount; c++) {
      if(c == pnt.x) {
        // In the split column, the old rows above come first, then the count new cells, then the
        // old rows moved down; bHeight sums the height above the split cell.
        for(int r = 0; r < rowCount + count - oldSpan; r++) {
          if(r < pnt.y) {
            if(c < rowSizes[r]) {
              TableCell tempCell = tempRows[r].getCell(c);
              if(tempCell.getKind() == 0) {
                aCoord[c][r][2] = tempCell.getRowSpan();
                aCoord[c][r][0] = docVer * aCoord[c][r][2];
                bHeight += aCoord[c][r][0];
              } else {
                aCoord[c][r][0] = -1;
                Point origin = tempCell.getOrigin();
                if(origin != null && origin.y == r) {
                  aCoord[c][r][2] = tempRows[origin.y].getCell(origin.x).getRowSpan();
                } else if(origin != null) {
                  aCoord[c][r][2] = 0;
                } else {
                  // Unlike the column case, a covered cell without an origin, or a missing slot,
                  // counts as a one-row cell.
                  aCoord[c][r][0] = docVer;
                  aCoord[c][r][2] = 1;
                }
                bHeight += aCoord[c][r][2] * docVer;
              }
            } else {
              aCoord[c][r][0] = docVer;
              aCoord[c][r][2] = 1;
              bHeight += docVer;
            }
          } else if(r >= pnt.y && r < pnt.y + count) {
            aCoord[c][r][0] = docTotalLength;
            aCoord[c][r][2] = 1;
          } else if(c < rowSizes[r - count + oldSpan]) {
            TableCell tempCell = tempRows[r - count + oldSpan].getCell(c);
            if(tempCell.getKind() == 0) {
              aCoord[c][r][2] = tempCell.getRowSpan();
              aCoord[c][r][0] = docVer * aCoord[c][r][2];
            } else {
              aCoord[c][r][0] = -1;
              Point origin = tempCell.getOrigin();
              if(origin != null && origin.y == r - count + oldSpan) {
                aCoord[c][r][2] = tempRows[origin.y].getCell(origin.x).getRowSpan();
              } else if(origin != null) {
                aCoord[c][r][2] = 0;
              } else {
                aCoord[c][r][0] = docVer;
                aCoord[c][r][2] = 1;
              }
            }
          } else {
            aCoord[c][r][0] = docVer;
            aCoord[c][r][2] = 1;
          }
        }
      } else {
        for(int r = 0; r < rowCount; r++) {
          if(c < rowSizes[r]) {
            TableCell tempCell = tempRows[r].getCell(c);
            if(tempCell.getKind() == 0) {
              aCoord[c][r][2] = tempCell.getRowSpan();
              aCoord[c][r][0] = docVer * aCoord[c][r][2];
            } else {
              aCoord[c][r][0] = -1;
              Point origin = tempCell.getOrigin();
              if(origin != null && origin.y == r) {
                aCoord[c][r][2] = tempRows[origin.y].getCell(origin.x).getRowSpan();
              } else if(origin != null) {
                aCoord[c][r][2] = 0;
              } else {
                aCoord[c][r][0] = docVer;
                aCoord[c][r][2] = 1;
              }
            }
          } else {
            aCoord[c][r][0] = docVer;
            aCoord[c][r][2] = 1;
          }
        }
      }
    }

    int rowEnd = bHeight + docTotalLength * count;
    int docColSpan = firstCell.getColSpan();
    // The point is swapped to (row, column) to match the transposed grid.
    computeSpans(aCoord, new Point(pnt.y, pnt.x), count, colCount, N, docColSpan, oldSpan, bHeight, rowEnd);

    TableCell terminalCell = null;
    LineEntry nodefix = null;
    Vector paraModels = new Vector();
    Vector newCells = new Vector();

    String initialHeight = firstCell.getAttribute("height");
    String initialWidth = firstCell.getAttribute("width");
    String alignCols = Integer.toString(docColSpan);
    String cellColor = firstCell.getAttribute("bgcolor");
    String cellBorderColor = firstCell.getAttribute("bordercolor");
    String cellAlign = firstCell.getAttribute("valign");

    boolean fixHeight = false;
    int iHeight = 0;

    // The height is divided as the width is in splitIntoColumns, and written to the split cell at
    // once.
    if(initialHeight != null) {
      try {
        if(initialHeight.indexOf("%") != -1) {
          fixHeight = true;
          iHeight = Integer.parseInt(
                  initialHeight.substring(0, initialHeight.length() - 1));
          initialHeight = Integer.toString(iHeight / count)
                  + "%";
        } else {
          iHeight = Integer.parseInt(initialHeight);
          initialHeight = Integer.toString(iHeight / count);
        }
        firstCell.setAttribute("height", initialHeight);
      } catch(Exception ex) {
        initialHeight = null;
      }
    }

    boolean newRowsOnly = false;

    DocumentEditor doc = (DocumentEditor) this.editor;

    Hashtable styleResolver = doc.formatter.getRules();
    Hashtable docResolver = doc.formatter.getStyles();

    // spanTotal is how many grid rows the new cells cover, which bounds the rows handled below.
    int spanTotal = 0;
    for(int y = pnt.y; y < pnt.y + count; y++) {
      spanTotal += aCoord[pnt.x][y][1];
    }

    int spanRow = 1;
    for(int h1 = 0; h1 < pnt.y + spanTotal; h1++) {
      // Up to the split row, existing cells take their new row spans.
      if(h1 <= pnt.y) {
        for(int c = 0; c < colCount; c++) {
          if(aCoord[c][h1][1] != 0 && c < rowSizes[h1]) {
            tempRows[h1].getCell(c).setRowSpan(aCoord[c][h1][1]);
          }
        }
      } else {
        TableRow tableRow = null;
        int[] columns = null;
        // Existing rows are reused while inside the old span and free of regular cells in the
        // split columns; after that every row is new.
        if(!newRowsOnly) {
          if(spanRow < oldSpan && h1 < getRowCount()) {
            tableRow = getRow(h1);
            columns = getRealCellColumns(tableRow);
            for(int i = 0; i < columns.length; i++) {
              if(columns[i] >= pnt.x && columns[i] < pnt.x + docColSpan) {
                newRowsOnly = true;
                break;
              }
            }
          } else {
            newRowsOnly = true;
          }
        }

        // A reused row gets a new cell only where a span of the split column begins. Its text goes
        // after the nearest regular cell to its left, or at the end of the previous row.
        if(!newRowsOnly && hasMatchingRowEnd(aCoord, columns, h1, rowCount, pnt.x, docColSpan)) {
          if(isSpanBoundary(aCoord, h1, pnt.x)) {
            BlockElement tableCellElement = new BlockElement("td");
            Node oldNode = null;
            int pos = getRow(h1 - 1).getEndPosition();
            for(int c = pnt.x - 1; c >= 0; c--) {
              TableCell leftCell = tableRow.getCell(c);
              if(leftCell.getKind() == 0) {
                pos = leftCell.getEndPosition();
                oldNode = leftCell.getElement();
                break;
              }
            }
            LineEntry tempPara = this.editor.getParagraph(pos);
            if(getEndPosition() != pos) {
              terminalCell = getCellAt(pos);
            } else {
              TableModel nm;
              if((nm = this.editor.getTableAt(pos)) != null) {
                terminalCell = nm.getCellAt(pos);
              }
            }

            int spanIndex = findSpanIndex(aCoord, pnt.x, h1);
            TableCell tableCell = new TableCell(initialWidth, initialHeight, tableCellElement);
            try {
              tableCell.setColSpan(Integer.parseInt(alignCols));
            } catch(Exception ex) {
              tableCell.setColSpan(0);
            }
            tableCell.setRowSpan(aCoord[pnt.x][spanIndex][1]);
            tableCell.setAttribute("bgcolor", cellColor);
            tableCell.setAttribute("bordercolor", cellBorderColor);
            tableCell.setAttribute("valign", cellAlign);
            tableCell.setNoWrap(noWrap);

            try {
              nodefix = tableCell.insertParagraph(pos);
              paraModels.addElement(nodefix);

              if(paraModels.indexOf(this.editor.getNextParagraph(nodefix)) == -1) {
                paraModels.addElement(this.editor.getNextParagraph(nodefix));
              }
            } catch(Exception ex) {
            }

            if(terminalCell != null) {
              terminalCell.removeParagraph(tempPara);
              terminalCell.addParagraph(this.editor.getNextParagraph(nodefix));
            }

            // The covered slot at pnt.x is replaced by the new cell.
            tableRow.removeCell(pnt.x);
            tableRow.insertCell(tableCell, pnt.x);

            if(oldNode == null) {
              tableRow.getElement().insertBefore(tableCellElement, tableRow.getElement().getFirstChild());
            } else {
              tableRow.getElement().insertBefore(tableCellElement, oldNode.getNextSibling());
            }

            tableCellElement.resolveStyle(styleResolver, docResolver, doc.options);
            newCells.addElement(tableCell);
          }

          // Regular cells of the reused row take their new spans.
          for(int i = 0; i < columns.length; i++) {
            if(columns[i] < spanSizes[spanRow]) {
              TableCell tempCell = tableRow.getCell(columns[i]);
              int spanIndex = findSpanIndex(aCoord, columns[i], h1);
              tempCell.setRowSpan(aCoord[columns[i]][spanIndex][1]);
            }
          }
          spanRow++;
        } else {
          // A new row goes before row h1, or at the end when getRow returns null.
          BlockElement newRow = new BlockElement("tr");
          BlockElement tableCellElement = new BlockElement("td");

          TableRow existing = getRow(h1);
          if(existing != null) {
            table.insertBefore(newRow, existing.getElement());
          } else {
            table.appendChild(newRow);
          }

          newRow.appendChild(tableCellElement);
          newRow.resolveStyle(styleResolver, docResolver, doc.options);
          tableCellElement.resolveStyle(styleResolver, docResolver, doc.options);

          TableRow trow = new TableRow(newRow);
          for(int c = 0; c < colCount; c++) {
            TableCell tableCell;
            // Its only regular cell is the new one at pnt.x, when a span starts here; other slots
            // become covered, up to the length of the previous band row.
            if(c == pnt.x && isSpanBoundary(aCoord, h1, c)) {
              int pos = getRow(h1 - 1).getEndPosition();
              LineEntry tempPara = this.editor.getParagraph(pos);
              if(getEndPosition() != pos) {
                terminalCell = getCellAt(pos);
              } else {
                TableModel nm;
                if((nm = this.editor.getTableAt(pos)) != null) {
                  terminalCell = nm.getCellAt(pos);
                }
              }

              int spanIndex = findSpanIndex(aCoord, c, h1);
              tableCell = new TableCell(initialWidth, initialHeight, tableCellElement);
              try {
                tableCell.setColSpan(Integer.parseInt(alignCols));
              } catch(Exception ex) {
                tableCell.setColSpan(0);
              }
              tableCell.setRowSpan(aCoord[c][spanIndex][1]);
              tableCell.setAttribute("bgcolor", cellColor);
              tableCell.setAttribute("bordercolor", cellBorderColor);
              tableCell.setAttribute("valign", cellAlign);
              tableCell.setNoWrap(noWrap);

              try {
                nodefix = tableCell.insertParagraph(pos);
                paraModels.addElement(nodefix);

                if(paraModels.indexOf(this.editor.getNextParagraph(nodefix)) == -1) {
                  paraModels.addElement(this.editor.getNextParagraph(nodefix));
                }
              } catch(Exception ex) {
              }

              if(terminalCell != null) {
                terminalCell.removeParagraph(tempPara);
                terminalCell.addParagraph(this.editor.getNextParagraph(nodefix));
              }
              newCells.addElement(tableCell);
            } else {
              if(c >= spanSizes[spanRow - 1]) {
                continue;
              }
              tableCell = new TableCell("", "");
              tableCell.setKind(1);
            }
            trow.addCell(tableCell);
          }
          insertRowAt(trow, h1);
        }
      }
    }

    if(initialHeight != null) {
      int height;
      if(fixHeight) {
        height = Integer.parseInt(initialHeight.substring(0, initialHeight.length() - 1));
      } else {
        height = Integer.parseInt(initialHeight);
      }
      // Rounding remainder, handled as in splitIntoColumns.
      if(height * count != iHeight) {
        // spread the rounding remainder over the first cells
        TableRow[] currentRows = getRowsInRange(getStartPosition(), getLength());
        int rest = iHeight - height * count;
        for(int i = 0; i < rest; i++) {
          if(fixHeight) {
            currentRows[pnt.y + i].getCell(pnt.x).setAttribute("height",
                    Integer.toString(height + 1) + "%");
          } else {
            currentRows[pnt.y + i].getCell(pnt.x).setAttribute("height", Integer.toString(height + 1));
          }
        }
      }
    }

    LineEntry endPara = this.editor.getNextParagraph(nodefix);
    if(paraModels.indexOf(endPara) == -1) {
      paraModels.addElement(endPara);
    }

    // The change covers the whole table.
    int startPos = getStartPosition();
    int length = getLength();

    removeMergedCells();
    fillMergedCells();

    if(endPara != this.editor.getParagraph(getEndPosition())) {
      LineEntry tableEnd = this.editor.getParagraph(getEndPosition());
      if(paraModels.indexOf(tableEnd) == -1) {
        paraModels.addElement(tableEnd);
      }
    }

    LineEntry[] pp = new LineEntry[paraModels.size()];
    paraModels.copyInto(pp);

    TableCell[] cells = new TableCell[newCells.size()];
    newCells.copyInto(cells);

    return new TableChange(startPos, length, cells, pp, this, TableChange.SPLIT_ROWS);
  }

  /** Checks if the position is the end of the table or of one of its rows. */
  public boolean endsRowAt(int nPos) {
    // The table's end is accepted even though it lies outside containsPosition.
    if(getEndPosition() == nPos)
      return true;

    if(!containsPosition(nPos))
      return false;

    for(Enumeration rowEnum = rows.elements(); rowEnum.hasMoreElements();) {
      if(((TableRow) rowEnum.nextElement()).getEndPosition() == nPos)
        return true;
    }
    return false;
  }

  /**
   * Checks if position is the last position of the cell containing it.
   * @param nPos position to check.
   */
  public boolean endsCellAt(int nPos) {
    if(!containsPosition(nPos))
      return false;

    // The last position of a cell is its exclusive end minus one; a position in the table must
    // fall in a regular cell.
    return(nPos == getCellAt(nPos).getEndPosition()
            - 1);
  }

  /**
   * Creates new TableRow instance and adds it to the table.
   */
  public TableRow createRow() {
    // The row gets no element, so its attribute methods need setElement first.
    TableRow row = new TableRow();

    addRow(row);
    return row;
  }

  /** Returns instance of <code>TableLayoutInfo</code>. */
  public TableLayoutInfo getLayoutInfo() {
    TableLayoutInfo layoutInfo = new TableLayoutInfo();

    layoutInfo.setStartIndex(getStartPosition());
    layoutInfo.setEndIndex(getEndPosition());

    // Only regular cells add boundaries; covered cells have no text of their own.
    Enumeration rowEnum = rows.elements();
    while(rowEnum.hasMoreElements()) {
      TableRow tempRow = (TableRow) rowEnum.nextElement();
      layoutInfo.addRowStart(tempRow.getStartPosition());
      layoutInfo.addRowEnd(tempRow.getEndPosition());

      Enumeration cellsEnum = tempRow.cells.elements();

      while(cellsEnum.hasMoreElements()) {
        TableCell tempCell = (TableCell) cellsEnum.nextElement();
        if(tempCell.getKind() == 0) {
          layoutInfo.addCellStart(tempCell.getStartPosition());
          layoutInfo.addCellEnd(tempCell.getEndPosition());
        }
      }
    }
    return layoutInfo;
  }

  /**
   * Removes a lone space or non-breaking space from cells holding only that
   * character. Runs only once per table.
   * @param fullClean if true nothing is removed.
   * @return negative number of removed characters.
   */
  public int trimSpaces(boolean fullClean) {
    int index = 0;
    if(trimmed)
      return index;

    Enumeration rowEnum = rows.elements();

    // fullClean skips the loop but still rebuilds covered cells and marks the table trimmed.
    while(!fullClean && rowEnum.hasMoreElements()) {
      Enumeration cellsEnum = ((TableRow) rowEnum.nextElement()).cells.elements();

      while(cellsEnum.hasMoreElements()) {
        TableCell tempCell = (TableCell) cellsEnum.nextElement();
        if(tempCell.getKind() == 1)
          continue;

        // Positions are read per cell after any earlier removals, since they come from the
        // paragraph list.
        int start = tempCell.getStartPosition();
        Token fix = editor.getToken(start);
        NodeType type = fix.getType();

        // Only a two-character cell whose first character is a space or a no-break space in a text
        // or whitespace token loses that character.
        if(tempCell.getLength() == 2
                && (fix.getChar() == ' '
                || fix.getChar() == '\u00a0')
                && (type == NodeType.TEXT
                || type == NodeType.WHITESPACE)) {
          fix.dispose();
          ((DocumentEditor) editor).elements.remove(start);
          paragraphs.removeCharacters(start, 1);
          // The count goes negative, one step per removed character.
          --index;
        }
      }
    }
    fillMergedCells();

    trimmed = true;
    return index;
  }

  /**
   * Inserts covered cells for the cells spanning several rows or columns,
   * then removes columns holding only covered cells.
   */
  void fillMergedCells() {
    // Expects rows without covered cells, as removeMergedCells leaves them.
    int count = rows.size();
    int colCount = getColumnCount();

    // colCount is re-read after each column, because inserted covered cells lengthen rows.
    for(int i = 0; i < colCount; colCount = getColumnCount(), i++) {
      for(int j = 0; j < count; j++) {
        TableRow row = getRow(j);

        if(row.cells.size() <= i)
          continue;
        TableCell cell = row.getCell(i);
        if(cell.getKind() == 1)
          continue;
        int colSpan = cell.getColSpan();
        int rowSpan = cell.getRowSpan();

        if(rowSpan <= 1 && colSpan <= 1)
          continue;

        // limit the row span to the rows present
        if(count <= j + rowSpan - 1) {
          cell.setRowSpan(count - j);
          rowSpan = count - j;
        }

        // Every slot of the span rectangle except the cell itself gets a covered cell with origin
        // (i, j), inserted so that later cells move right. Row [A colspan 3, B] becomes [A,
        // covered, covered, B].
        for(int k = j; k < j + rowSpan && k < count; k++) {
          TableRow trow;
          int l;

          try {
            trow = getRow(k);
            l = i;
          } catch(Exception e) {
            continue;
          }

          for(; l < i + colSpan; l++) {
            // skip the original cell
            if(k == j && l == i) {
              continue;
            }

            TableCell tableCell = new TableCell(null, null);
            tableCell.setKind(1);
            tableCell.setOrigin(i, j);

            // Rows too short to reach slot l are padded with covered cells that have no origin.
            for(int n = trow.getCellCount(); n < l; n++) {
              TableCell filler = new TableCell(null, null);
              filler.setKind(1);
              trow.insertCell(filler, n);
            }
            trow.insertCell(tableCell, l);
          }
        }
      }
    }

    // Columns made only of covered cells are then removed.
    removeMergedColumns();
  }

  /** Removes covered cells from rows. */
  void removeMergedCells() {
    Enumeration rowEnum = rows.elements();

    while(rowEnum.hasMoreElements()) {
      TableRow tableRow = (TableRow) rowEnum.nextElement();

      // Backwards, so removals do not shift cells still to be checked.
      for(int i = tableRow.getCellCount() - 1; i >= 0; i--) {
        if(tableRow.getCell(i).getKind() == 1) {
          tableRow.cells.removeElementAt(i);
        }
      }
    }
  }

  /**
   * Checks if row in specified position consists only of covered cells.
   * @param row zero based index of row
   * @return <code>true</code> if all cells in specified row are covered cells,
   * <code>false</code> otherwise.
   */
  boolean isRowMerged(int row) {
    // Out of range gives false; a row without cells gives true.
    if(getRowCount() <= row)
      return false;

    TableRow tableRow = getRow(row);

    int colCount = tableRow.getCellCount();

    for(int i = 0; i < colCount; i++) {
      if(tableRow.getCell(i).getKind() == 0)
        return false;
    }
    return true;
  }

  /**
   * Checks if column in specified position consists only of covered cells.
   */
  boolean isColumnMerged(int col) {
    // A column that no row reaches counts as merged.
    int rowCount = getRowCount();

    for(int i = 0; i < rowCount; i++) {
      TableRow row = getRow(i);

      if(row.cells.size() > col && row.getCell(col).getKind() == 0) {
        return false;
      }
    }
    return true;
  }

  /** Removes columns that consist only of covered cells. */
  void removeMergedColumns() {
    // deleteColumn, and deleteRow through removeMergedRows, call back into these routines, so one
    // call can cascade. i steps back to recheck the slot that moved into place.
    int colCount = getColumnCount();

    for(int i = 0; i < colCount; i++) {
      if(isColumnMerged(i)) {
        deleteColumn(i);
        i--;
        colCount--;
      }
    }
  }

  /** Removes rows that consist only of covered cells. */
  void removeMergedRows() {
    int rowCount = getRowCount();

    // Same pattern for rows: deleteRow re-enters fillMergedCells, and i steps back after each
    // removal.
    for(int i = 0; i < rowCount; i++) {
      if(isRowMerged(i)) {
        deleteRow(i);
        i--;
        rowCount--;
      }
    }
  }

  /**
   * Returns the number of a size, limiting percentages to 100.
   */
  int parseSize(String width)
          throws Exception {
    // "150%" gives 100 and "80" gives 80; anything that is not a number throws
    // NumberFormatException.
    boolean bPercent = false;
    String tempWidth = new String(width);

    if(width.endsWith("%")) {
      tempWidth = new String(width.substring(
              0, width.lastIndexOf("%")));
      bPercent = true;
    }

    int iWidth = Integer.parseInt(tempWidth);

    if(bPercent && iWidth > 100)
      iWidth = 100;
    return iWidth;
  }

  /**
   * Returns 'true' if size is in '%' otherwise 'false'.
   */
  boolean isPercent(String size) {
    return(size.endsWith("%"));
  }

  /**
   * Sets new table element. It also sets attributes of passed element according
   * to values from specs of model.
   * @param table <code>Element</code> instance to set
   */
  public void setElement(BlockElement table) {
    this.table = table;
    // Width, border, spacing and padding are always copied from the spec; the colors are copied
    // only when set.
    table.getAttributes().setAttribute("width",
            spec.getWidth());
    table.getAttributes().setAttribute("border",
            spec.getBorder());
    table.getAttributes().setAttribute("cellspacing",
            spec.getCellSpacing());
    table.getAttributes().setAttribute("cellpadding",
            spec.getCellPadding());

    if(spec.getBackgroundColor() != null)
      table.getAttributes().setAttribute("bgcolor",
              spec.getBackgroundColor());
    if(spec.getBorderColor() != null)
      table.getAttributes().setAttribute("bordercolor",
              spec.getBorderColor());
  }

  /** Returns <code>Element</code> instance carried by table. */
  public BlockElement getElement() {
    return table;
  }

  /**
   * A fixed set of three instances, compared by identity; the value text is not exposed.
   */
  public static class VerticalAlign {

    private String value = null;
    public static final VerticalAlign TOP = new VerticalAlign("top");
    public static final VerticalAlign MIDDLE = new VerticalAlign("middle");
    public static final VerticalAlign BOTTOM = new VerticalAlign("bottom");

    private VerticalAlign(String value) {
      this.value = value;
    }
  }

  /**
   * A snapshot of table, row and cell boundaries from getLayoutInfo. The vectors hold boxed
   * positions, and the is-methods test them with equals.
   */
  public class TableLayoutInfo {

    Vector startRows = null;
    Vector endRows = null;
    Vector startCells = null;
    Vector endCells = null;
    int startIndex = 0;
    int endIndex = 0;

    public TableLayoutInfo() {
      startRows = new Vector();
      endRows = new Vector();
      startCells = new Vector();
      endCells = new Vector();
    }

    protected void setStartIndex(int nStartIndex) {
      startIndex = nStartIndex;
    }

    protected void setEndIndex(int endIndex) {
      this.endIndex = endIndex;
    }

    protected void addRowStart(int startRow) {
      startRows.addElement(new Integer(startRow));
    }

    protected void addRowEnd(int endRow) {
      endRows.addElement(new Integer(endRow));
    }

    protected void addCellStart(int startCell) {
      startCells.addElement(new Integer(startCell));
    }

    protected void addCellEnd(int endCell) {
      endCells.addElement(new Integer(endCell));
    }

    public boolean isStartIndex(int nStartIndex) {
      return startIndex == nStartIndex;
    }

    public boolean isEndIndex(int nEndIndex) {
      return endIndex == nEndIndex;
    }

    public boolean isRowStart(int nStartRow) {
      return startRows.contains(new Integer(nStartRow));
    }

    public boolean isRowEnd(int nEndRow) {
      return endRows.contains(new Integer(nEndRow));
    }

    public boolean isCellStart(int nStartCell) {
      return startCells.contains(new Integer(nStartCell));
    }

    public boolean isCellEnd(int nEndCell) {
      return endCells.contains(new Integer(nEndCell));
    }
  }

  public class TableCell {

    /**
     * Cached results of getWidthValue and getWidthType; -1 means not computed, and a width change
     * resets them.
     */
    int widthValue = -1;
    int widthType = -1;

    /**
     * The td element. It is null for covered cells and for cells not yet placed, which then keep
     * width and height only in the text fields.
     */
    BlockElement element = null;
    /**
     * The cell's paragraphs in text order; positions come from the first and the last.
     */
    Vector paragraphs = null;
    /**
     * 0 for a regular cell, 1 for a covered one.
     */
    int kind;
    /**
     * For covered cells, the (column, row) of the spanning cell.
     */
    Point origin = null;
    int noWrap = 0;
    /**
     * Spans used only while there is no element; -1 reads as 1.
     */
    int colSpan = -1;
    int rowSpan = -1;
    VerticalAlign valign = VerticalAlign.MIDDLE;
    /**
     * Width and height text, kept even when an element exists and copied onto one by setElement.
     */
    String widthText = null;
    String heightText = null;
    Color bgColor = null;

    public TableCell(String width, String height) {
      this(width, height, null);
    }

    public TableCell(String width, String height, BlockElement element) {
      this(width, height, 0, element);
    }

    public TableCell(String width, String height, int noWrap) {
      this(width, height, noWrap, null);
    }

    /**
     * setWidth and setHeight fill both text fields and, when an element is given, its attributes.
     */
    public TableCell(String width, String height, int noWrap, BlockElement element) {
      paragraphs = new Vector();
      this.element = element;
      setWidth(width);
      setHeight(height);
      kind = 0;
      this.noWrap = noWrap;
    }

    /** Inserts a paragraph break at the position and adds the new paragraph to the cell. */
    public LineEntry insertParagraph(int pos)
            throws Exception {
      ((DocumentEditor) TableModel.this.editor).elements.insert(pos, new Token('\n', element));
      // The new break token belongs to the cell's element; the list grows by it and is split right
      // after it.
      TableModel.this.paragraphs.insertCharacters(pos, 1);
      TableModel.this.paragraphs.splitParagraph(pos + 1, TableModel.this.paragraphs.findParagraph(pos),
              TableModel.this.editor, false);
      LineEntry para = TableModel.this.paragraphs.findParagraph(pos);
      // The paragraph found at pos must start there, or the call fails.
      if(para.getStart() != pos)
        throw new Exception("nPos must be in start position of paragraph");
      TableModel.this.paragraphs.setParagraph(pos, TableModel.this.editor.createParagraph());

      addParagraph(para);
      para.setElement(element);
      // Type 6 marks paragraphs that sit directly in a cell; attachContent and prepareMerge test
      // for it.
      para.setType((byte) 6);
      return para;
    }

    /** Adds paragraph to cell. */
    public boolean addParagraph(LineEntry para) {
      if(paragraphs.isEmpty()) {
        paragraphs.addElement(para);
        return true;
      }

      // Keeps the list contiguous. A paragraph ending where one starts goes in front of it, one
      // starting where the last ends is appended, and anything else, or a duplicate, gives false.
      // With [20,25) and [25,30), [15,20) goes first, [30,34) last, and [40,45) is refused.
      if(!paragraphs.contains(para)) {
        int start = para.getStart();
        int end = para.getEnd();
        int offset = 0;
        int actualLimit = 0;
        boolean componentAdded = false;

        for(Enumeration e = paragraphs.elements(); e.hasMoreElements();) {
          LineEntry currentParagraph = (LineEntry) e.nextElement();
          int n = currentParagraph.getStart();
          actualLimit = currentParagraph.getEnd();
          if(end == n) {
            paragraphs.insertElementAt(para, offset);
            componentAdded = true;
            break;
          }

          offset++;
        }
        if(!componentAdded
                && actualLimit == start) {
          paragraphs.addElement(para);
          componentAdded = true;
        }
        return componentAdded;
      }
      return false;
    }

    /** Removes paragraph from cell. */
    public boolean removeParagraph(LineEntry para) {
      return paragraphs.removeElement(para);
    }

    /** Returns number of paragraphs in cell. */
    public int getParagraphCount() {
      return paragraphs.size();
    }

    /** Returns first <code>LineEntry</code> instance in cell. */
    public LineEntry getFirstParagraph()
            throws NoSuchElementException {
      return (LineEntry) paragraphs.firstElement();
    }

    /** Returns last <code>LineEntry</code> instance in cell. */
    public LineEntry getLastParagraph()
            throws NoSuchElementException {
      return (LineEntry) paragraphs.lastElement();
    }

    /** Returns the paragraph at the index. */
    public LineEntry getParagraph(int index)
            throws ArrayIndexOutOfBoundsException {
      return (LineEntry) paragraphs.elementAt(index);
    }

    /** Returns first position in cell. */
    public int getStartPosition() {
      // Throws NoSuchElementException for a cell without paragraphs, such as a covered cell.
      return getFirstParagraph().getStart();
    }

    /** Returns position at cell end. */
    public int getEndPosition() {
      return getLastParagraph().getEnd();
    }

    /** Returns cell length. */
    public int getLength() {
      return getEndPosition() - getStartPosition();
    }

    /** Checks if cell contains specified position. */
    public boolean containsPosition(int pos) {
      return getStartPosition() <= pos && getEndPosition() > pos;
    }

    public String getWidth() {
      // Without an element this returns the text field, which may be null; with one, the attribute
      // or "100%".
      if(element == null) {
        return widthText;
      }

      String retString = getAttribute("width");
      return retString
              != null
              ? retString
              : DEFAULT_WIDTH;
    }

    public void setWidth(String w) {
      if(element != null)
        element.getAttributes().setAttribute("width", w);

      widthText = w;
    }

    public String getHeight() {
      if(element == null) {
        return heightText;
      }

      String retString = getAttribute("height");
      return retString
              != null
              ? retString
              : DEFAULT_HEIGHT;
    }

    public void setHeight(String h) {
      if(element != null)
        element.getAttributes().setAttribute("height", h);

      heightText = h;
    }

    /** Sets background color of cell. */
    public void setBackgroundColor(Color color) {
      if(element != null && color != null) {
        // Colors are written as hex text.
        element.getAttributes().setAttribute("bgcolor",
                ColorNames.toHexString(color));
      } else if(element != null) {
        // null removes the bgcolor attribute. A cell without an element only records the color.
        element.getAttributes().setAttribute("bgcolor", null);
      }
      bgColor = color;
    }

    /** Retrieves cell background color, falling back to the row's. */
    public Color getBackgroundColor() {
      try {
        // The same precedence as for the table, then the row's color; a cell in no row ends in the
        // catch and gives null.
        String color1 = getElement().getStyle().getProperty(
                StyleSheet.BACKGROUND_COLOR);
        if(color1 == null) {
          color1 = getElement().getStyle().getProperty(StyleSheet.BACKGROUND);
          if(color1 == null) {
            color1 = getElement().getAttributes().getAttribute("bgcolor");
            if(color1 == null) {
              return TableModel.this.getRowOf(this).getBackgroundColor();
            }
          }
        }

        return ColorNames.parseColor(color1);
      } catch(Exception e) {
        return null;
      }
    }

    /** Returns rowspan attribute of cell. */
    public int getRowSpan() {
      // Without an element, the stored span, with -1 meaning 1. With one, the attribute; a
      // missing, non-numeric, zero or negative value gives 1, so "3" gives 3 and "0" gives 1.
      if(element == null) {
        if(rowSpan == -1) {
          return 1;
        }
        return rowSpan;
      }

      String value = getAttribute("rowspan");
      int n = 1;

      try {
        n = Integer.parseInt(value);
        n = (n > 0)
                ? n
                : 1;
      } catch(Exception e) {
      }
      return n;
    }

    /** Sets rowspan attribute for cell. */
    public void setRowSpan(int n) {
      rowSpan = n;
      if(element == null)
        return;

      String val = "" + n;

      // Spans of 1 or less remove the attribute.
      if(n <= 1) {
        val = null;
      }
      try {
        element.getAttributes().setAttribute("rowspan", val);
      } catch(Exception e) {
      }
    }

    /** Returns colspan attribute of cell. */
    public int getColSpan() {
      if(element == null) {
        if(colSpan == -1) {
          return 1;
        }
        return colSpan;
      }

      String value = getAttribute("colspan");
      int n = 1;

      try {
        n = Integer.parseInt(value);
        n = (n > 0)
                ? n
                : 1;
      } catch(Exception e) {
      }

      return n;
    }

    /** Sets colspan attribute for cell. */
    public void setColSpan(int n) {
      colSpan = n;
      if(element == null)
        return;

      String val = "" + n;

      if(n <= 1) {
        val = null;
      }

      try {
        element.getAttributes().setAttribute("colspan", val);
      } catch(Exception e) {
      }
    }

    /**
     * Returns vertical alignment of text in cell, one of the constants
     * <I>TOP</I>, <i>MIDDLE</i> or <i>BOTTOM</i>.
     */
    public VerticalAlign getVerticalAlign() {
      if(element == null) {
        return valign;
      }

      // A missing valign defers to the row; "baseline" counts as top, and unknown values as
      // middle.
      String value = getAttribute("valign");
      if(value == null) {
        return TableModel.this.getRowOf(this).getVerticalAlign();
      }

      if(value.equals("middle")) {
        return VerticalAlign.MIDDLE;
      } else if(value.equals("bottom")) {
        return VerticalAlign.BOTTOM;
      } else if(value.equals("top")
              || value.equals("baseline")) {
        return VerticalAlign.TOP;
      } else {
        return VerticalAlign.MIDDLE;
      }
    }

    /** Sets cell type. */
    public void setKind(int cellType) {
      kind = cellType;
    }

    /** Returns original position of cell (for covered cells). */
    public Point getOrigin() {
      return origin;
    }

    /**
     * Sets the position of the cell spanning over this covered cell.
     */
    public void setOrigin(int x, int y) {
      // The Point is reused, so anyone holding it sees the new values.
      if(origin == null) {
        origin = new Point();
      }

      origin.x = x;
      origin.y = y;
    }

    /** Returns type of cell. */
    public int getKind() {
      return kind;
    }

    public int getNoWrap() {
      return noWrap;
    }

    public void setNoWrap(int nNoWrap) {
      noWrap = nNoWrap;
    }

    /**
     * Sets new table cell element. It also sets attributes of passed element
     * according to width and height text.
     * @param element <code>Element</code> instance to set
     */
    public void setElement(BlockElement element) {
      this.element = element;
      element.getAttributes().setAttribute("width", widthText);
      element.getAttributes().setAttribute("height",
              heightText);
    }

    /** Returns <code>Element</code> instance carried by this cell. */
    public BlockElement getElement() {
      return element;
    }

    /**
     * Sets attribute for cell and it's element given by <code>name</code> and
     * <code>value</code> parameters.
     * @param name name of attribute to set
     * @param value attribute's value
     */
    public void setAttribute(String name, String value) {
      if(element != null) {
        element.getAttributes().setAttribute(name, value);
      }

      // A width change also resets the cached width value and type.
      if(name.equals("width")) {
        widthType = -1;
        widthValue = -1;
        widthText = value;
      }
    }

    /**
     * Returns value of specified attribute, taken from the spanning cell for
     * covered cells.
     * @param name name of attribute
     */
    public String getAttribute(String name) {
      // A regular cell must have an element; a covered cell needs an origin and answers with its
      // spanning cell's value.
      if(kind == 0) {
        return element.getAttributes().getAttribute(name);
      }

      return TableModel.this.getRow(origin.y).getCell(origin.x).getAttribute(name);
    }

    /** Returns all attributes contained in table cell. */
    public Enumeration attributeNames() {
      if(kind == 0) {
        return element.getAttributes().getAttributeNames();
      }

      return TableModel.this.getRow(origin.y).getCell(origin.x).attributeNames();
    }

    /** Clears all attributes. */
    public void clearAttributes() {
      if(element != null) {
        AttributeTable.clearAttributes(element.getAttributes());
      }

      widthType = -1;
      widthValue = -1;
      widthText = null;
    }

    /** Copies all attributes contained in <code>table</code> parameter. */
    public void setAttributes(Hashtable table) {
      if(element != null)
        element.getAttributes().setAttributes(table);
    }

    private void setWidthValue(int nWidth) {
      widthValue = nWidth;
    }

    private void setWidthType(int nType) {
      widthType = nType;
    }

    public int getWidthType() {
      // Cached after the first call: null gives WIDTH_AUTO, text containing '%' gives
      // WIDTH_PERCENT, and anything else gives WIDTH_PIXELS.
      if(widthType != -1)
        return widthType;

      if(widthText == null) {
        setWidthType(WIDTH_AUTO);
        return WIDTH_AUTO;
      }

      if(widthText.indexOf("%") != -1) {
        setWidthType(WIDTH_PERCENT);
        return WIDTH_PERCENT;
      }

      setWidthType(WIDTH_PIXELS);
      return WIDTH_PIXELS;
    }

    public int getWidthValue() {
      String temp = widthText;

      if(temp == null) {
        setWidthValue(0);
        return 0;
      }

      String data = temp.trim();
      int value;

      // "50%" gives 50 and " 120 " gives 120; text that is not a number throws
      // NumberFormatException.
      if(data.lastIndexOf('%') == data.length() - 1) {
        value = Integer.valueOf(data.substring(0, data.length() - 1));
      } else {
        value = Integer.valueOf(data);
      }
      setWidthValue(value);
      return value;
    }
  }

  public class TableRow {

    /**
     * The tr element; null for rows from createRow until setElement is called.
     */
    BlockElement element = null;
    // List of TableCell objects
    Vector cells = null;

    public TableRow() {
      this(null);
    }

    public TableRow(BlockElement element) {
      cells = new Vector();
      this.element = element;
    }

    /** Adds cell to row. */
    protected void addCell(TableCell cell) {
      cells.addElement(cell);
    }

    /** Inserts cell into row at the index. */
    protected void insertCell(TableCell cell, int cellPos) {
      cells.insertElementAt(cell, cellPos);
    }

    /**
     * Delete cell from it's position within the table row
     * @param index zero based index of cell.
     */
    public void removeCell(int index)
            throws ArrayIndexOutOfBoundsException {
      cells.removeElementAt(index);
    }

    /**
     * Retrieves cells from a certain range in a row.
     * @param off offset of the start of the search
     * @param len length of search range
     * @return cell array of this range
     */
    public TableCell[] getCellsInRange(int off, int len) {
      Vector vec = new Vector();
      int end = off
              + len;
      boolean addNext = false;
      // Collects the regular cells that contain the running offset, moving it to each one's end;
      // after the first hit, every covered cell met is added too. With cells [20,25), covered,
      // [25,30), offset 22 and len 6 give all three.
      for(int i = 0; (i < cells.size())
              && (off < end); i++) {
        TableCell cell = (TableCell) cells.elementAt(i);

        if(cell.getKind() == 0) {
          if((cell.getStartPosition() <= off)
                  && (off < cell.getEndPosition())) {
            vec.addElement(cell);
            off = cell.getEndPosition();
            addNext = true;
          }
        } else if(addNext) {
          vec.addElement(cell);
        }
      }
      TableCell[] out = new TableCell[vec.size()];

      vec.copyInto(out);
      return out;
    }

    public TableCell[] getCells() {
      TableCell[] out = new TableCell[cells.size()];

      cells.copyInto(out);
      return out;
    }

    /** Returns array of <code>LineEntry</code>. */
    public LineEntry[] getParagraphs() {
      return TableModel.this.paragraphs.getParagraphs(getStartPosition(), getLength());
    }

    /** Returns index of cell. */
    public int indexOfCell(TableCell cell) {
      return cells.indexOf(cell);
    }

    /** Returns first cell which is not covered. */
    public TableCell getFirstRealCell() {
      for(Enumeration cellsEnum = cells.elements(); cellsEnum.hasMoreElements();) {
        TableCell tempCell = (TableCell) cellsEnum.nextElement();
        if(tempCell.getKind() == 0)
          return tempCell;
      }
      return null;
    }

    /** Returns first regular cell with rowspan of 1. */
    public TableCell getFirstSingleRowCell() {
      for(Enumeration cellsEnum = cells.elements(); cellsEnum.hasMoreElements();) {
        TableCell tempCell = (TableCell) cellsEnum.nextElement();
        if((tempCell.getKind() == 0)
                && (tempCell.getRowSpan() == 1)) {
          return tempCell;
        }
      }
      return null;
    }

    public boolean hasSingleRowCell() {
      return getFirstSingleRowCell() != null;
    }

    /** Checks if row contains cells that span multiple rows or covered cells. */
    public boolean hasSpanningCells() {
      boolean found = false;

      for(Enumeration cellsEnum = cells.elements(); cellsEnum.hasMoreElements();) {
        TableCell tempCell = (TableCell) cellsEnum.nextElement();
        if((tempCell.getKind() == 0 && tempCell.getRowSpan() > 1) || tempCell.getKind() == 1) {
          found = true;
          break;
        }
      }
      return found;
    }

    /** Returns first cell instance in the row. */
    public TableCell getFirstCell()
            throws NoSuchElementException {
      return (TableCell) cells.firstElement();
    }

    /** Returns last cell instance in the row. */
    public TableCell getLastCell()
            throws NoSuchElementException {
      return (TableCell) cells.lastElement();
    }

    /**
     * Returns cell at specified index.
     * @param index index of cell to retrieve
     */
    public TableCell getCell(int index)
            throws ArrayIndexOutOfBoundsException {
      return (TableCell) cells.elementAt(index);
    }

    /** Returns first position in row. */
    public int getStartPosition() {
      // The first regular cell's start; -1 when the row has only covered cells, and getEndPosition
      // behaves likewise.
      int n = cells.size();

      for(int i = 0; i < n; i++) {
        TableCell cell = (TableCell) cells.elementAt(i);
        if(cell.getKind() == 0)
          return cell.getStartPosition();
      }
      return -1;
    }

    /** Returns last position in row. */
    public int getEndPosition() {
      for(int i = cells.size() - 1; i >= 0; i--) {
        TableCell cell = (TableCell) cells.elementAt(i);

        if(cell.getKind() == 0)
          return cell.getEndPosition();
      }
      return -1;
    }

    /** Returns row length. */
    public int getLength() {
      return getEndPosition() - getStartPosition();
    }

    /** Sets height attribute for all cells in row. */
    public void setHeight(String height) {
      // Covered cells receive the height too, but without an element they keep nothing.
      for(Enumeration cellsEnum = cells.elements(); cellsEnum.hasMoreElements();) {
        ((TableCell) cellsEnum.nextElement()).setAttribute("height", height);
      }
    }

    /**
     * Returns the largest cell height of the row, preferring cells that span
     * only this row.
     */
    public String getPreferredHeight(int nHeight) {
      String returnVal = null;
      int checkVal = 0;
      boolean singleLocated = false;

      // Cells spanning one row win over spanning cells: the first such cell resets the choice, and
      // spanning cells after it are ignored. Otherwise the largest resolved height is kept. Row [A
      // rowspan 2 "100", B "30", C "50"] gives "50"; a row with no regular cell gives null.
      for(Enumeration cellsEnum = cells.elements(); cellsEnum.hasMoreElements();) {
        TableCell tempCell = (TableCell) cellsEnum.nextElement();

        if(tempCell.getKind() == 0) {
          String returnText = tempCell.getHeight();

          int n = tempCell.getRowSpan();

          if(n > 1 && singleLocated)
            continue;

          int testVal = HtmlRenderUtil.parseDimension(returnText, nHeight);

          if(n == 1 && !singleLocated) {
            singleLocated = true;
            returnVal = returnText;
            checkVal = testVal;
          }

          if(returnVal == null || testVal > checkVal) {
            returnVal = returnText;
            checkVal = testVal;
          }
        }
      }
      return returnVal;
    }

    /** Returns height of a row. */
    public String getHeight() {
      String value = getAttribute("height");
      return value != null
              ? value
              : DEFAULT_HEIGHT;
    }

    /** Returns cells number. */
    public int getCellCount() {
      return cells.size();
    }

    /** Returns number of regular cells in row. */
    public int getRealCellCount() {
      int cellNo = 0;

      for(Enumeration cellsEnum = cells.elements(); cellsEnum.hasMoreElements();) {
        if(((TableCell) cellsEnum.nextElement()).getKind() == 0)
          cellNo++;
      }
      return cellNo;
    }

    /** Checks if position is inside row. */
    public boolean containsPosition(int nPos) {
      return getStartPosition() <= nPos && getEndPosition() > nPos;
    }

    /**
     * Returns cell containing position specified by nPos.
     * @return <CODE>TableCell</CODE> or null if not found.
     */
    public TableCell getCellAt(int nPos) {
      if(!containsPosition(nPos))
        return null;

      for(Enumeration cellsEnum = cells.elements(); cellsEnum.hasMoreElements();) {
        TableCell currentCell = (TableCell) cellsEnum.nextElement();
        if(currentCell.getKind() == 0
                && currentCell.containsPosition(nPos)) {
          return currentCell;
        }
      }
      return null;
    }

    /**
     * Returns index of cell containing position specified by nPos.
     * @return index of cell or -1 if not found.
     */
    public int getCellIndexAt(int nPos) {
      TableCell cell = getCellAt(nPos);

      if(cell == null)
        return -1;
      return cells.indexOf(cell);
    }

    /**
     * Creates new TableCell object and adds it to the row.
     * @param height requested height of new TableCell
     * @param width requested width of new TableCell
     * @param element <code>Element</code> instance to associate with cell.
     * @return <CODE>TableCell</CODE> added cell.
     */
    public TableCell createCell(String height, String width, BlockElement element) {
      TableCell cell = new TableCell(width, height, element);
      addCell(cell);
      return cell;
    }

    /** Sets background color of all cells in row. */
    public void setBackgroundColor(Color color) {
      Enumeration e = cells.elements();

      while(e.hasMoreElements()) {
        ((TableCell) e.nextElement()).setBackgroundColor(color);
      }
    }

    /** Retrieves row background color. */
    public Color getBackgroundColor() {
      try {
        String color1 = getElement().getStyle().getProperty(
                StyleSheet.BACKGROUND_COLOR);
        if(color1 == null) {
          color1 = getElement().getStyle().getProperty(StyleSheet.BACKGROUND);
          if(color1 == null) {
            color1 = getElement().getAttributes().getAttribute("bgcolor");
          }
        }

        return ColorNames.parseColor(color1);
      } catch(Exception e) {
        return null;
      }
    }

    /**
     * Returns the attributes of the regular cells in the row, each with its
     * value and whether it is the same in all cells.
     */
    public Hashtable getCommonAttributes() {
      // The same shape as getColumnAttributes: each name maps to its first value and a uniform
      // flag.
      Hashtable atts = new Hashtable();
      Enumeration cellsEnum = cells.elements();

      while(cellsEnum.hasMoreElements()) {
        TableCell tableCell = (TableCell) cellsEnum.nextElement();

        if(tableCell.getKind() == 1)
          continue;
        Enumeration names = tableCell.attributeNames();
        while(names.hasMoreElements()) {
          String name = (String) names.nextElement();
          if(!atts.containsKey(name)) {
            Vector v = new Vector();
            v.addElement(tableCell.getAttribute(name));
            v.addElement(isAttributeUniform(name));
            atts.put(name, v);
          }
        }
      }

      return atts;
    }

    /**
     * Returns TRUE if all regular cells in this row have the same value for the
     * given attribute and FALSE if any of them differ.
     */
    public Boolean isAttributeUniform(String attrtype) {
      boolean first = true;
      String attr_value = null;
      Enumeration cellsEnum = cells.elements();

      while(cellsEnum.hasMoreElements()) {
        TableCell tableCell = (TableCell) cellsEnum.nextElement();

        // Don't count a covered cell.
        if(tableCell.getKind() == 1)
          continue;

        String temp = tableCell.getAttribute(attrtype);

        if(!first) {
          // A null-safe inequality test; a row with no regular cells counts as uniform.
          if((attr_value != null && !(attr_value.equals(temp)))
                  || (temp != null && !(temp.equals(attr_value)))
                  || (attr_value != null && temp == null)
                  || (attr_value == null && temp != null)) {
            return Boolean.FALSE;
          }
        }

        attr_value = temp;
        first = false;
      }

      return Boolean.TRUE;
    }

    /** Returns vertical alignment of text in row. */
    public VerticalAlign getVerticalAlign() {
      // A missing valign means middle here.
      String value = getAttribute("valign");

      if((value == null) || value.equals("middle"))
        return VerticalAlign.MIDDLE;
      else if(value.equals("bottom"))
        return VerticalAlign.BOTTOM;
      else if(value.equals("top")
              || value.equals("baseline"))
        return VerticalAlign.TOP;
      else
        return VerticalAlign.MIDDLE;
    }

    public void setElement(BlockElement element) {
      this.element = element;
    }

    /** Returns element corresponding to this row. */
    public BlockElement getElement() {
      return element;
    }

    /**
     * The row's attribute methods need an element.
     */
    public void setAttribute(String name, String value) {
      element.getAttributes().setAttribute(name, value);
    }

    public String getAttribute(String name) {
      return element.getAttributes().getAttribute(name);
    }

    public Enumeration attributeNames() {
      return element.getAttributes().getAttributeNames();
    }

    public void clearAttributes() {
      AttributeTable.clearAttributes(element.getAttributes());
    }

    public void setAttributes(Hashtable table) {
      element.getAttributes().setAttributes(table);
    }
  }
}
