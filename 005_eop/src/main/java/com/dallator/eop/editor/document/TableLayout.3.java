package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.Element2;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

public class TableLayout implements Cloneable {

	public static final String[] CELL_TAGS = { "th", "td" };

	static final String DEFAULT_TABLE_WIDTH = "100%";
	static final String DEFAULT_CELL_SIZE = "20";

	public static final int DEFAULT_COLSPAN = 1;
	public static final int defaultSpan = 1;

	public static int ACTION_GROW = 1;
	public static int ACTION_SHRINK = 2;
	public static int KIND_NONE = 0;
	public static int ALIGN_START = 1;
	public static int ALIGN_END = 2;
	public static int ALIGN_NONE = 0;
	public static int ALIGN_DEFAULT = 1;

	DocumentModel owner = null;
	ParagraphManager content;
	DocumentListener2 context = null;

	private Vector rows = null;
	private boolean modified = false;
	com.dallator.eop.editor.document.html.HtmlElement attributes = null;
	private int baseIndex = TableLayout.defaultBaseIndex;
	private int[] columnWidths = null;
	private int count = 0;
	private boolean locked = false;

	/*
	 * Moves the rows given by their indices, widened to whole row spans, into
	 * a table section of the given type.
	 */
	public boolean moveToSection(List host, Object type) {
		// start begins at the row count and end at -1, so the index loop below narrows them to the
		// selected rows: start ends up as the lowest index and end as one past the highest. A
		// thead request pins start to 0 and a tfoot request pins end to the row count.
		int start, maxCount;
		start = maxCount = getRowCount();
		int end = -1;
		Element2 section = null;
		if (null != type) {
			if ("thead".equals(type)) {
				start = 0;
				// type is set to the literal constant so that the later checks can compare it with
				// == instead of equals().
				type = "thead";
				section = getWriter().findChild("thead");
			} else if ("tfoot".equals(type)) {
				end = maxCount;
				type = "tfoot";
				section = getWriter().findChild("tfoot");
			} else if ("table".equals(type)) {
				type = "table";
				section = getWriter();
			} else if ("tbody".equals(type))
				type = "tbody";
			else
				type = null;
		}
		// The host list holds Integer row indices. Duplicates and any order are fine because only
		// the minimum and maximum are kept.
		for (int i = host.size() - 1; 0 <= i; --i) {
			int value = ((Integer) host.get(i)).intValue();
			if (start > value)
				start = value;
			if (end <= value)
				end = value + 1;
		}
		// Moves start upward until no cell in row start belongs to a cell whose origin lies above
		// it, so a row span is never split. The loop repeats until start stops changing and ends
		// at 0.
		if (0 < start) {
			int current = 0;
			for (; current != start;) {
				current = start;
				Vector hostVector = getRow(start).elements;
				for (int i = hostVector.size(); 0 < i--;) {
					Cell cell = (Cell) hostVector.get(i);
					if (null != cell && 1 == cell.spanType
							&& null != cell.location
							&& start > cell.location.y) {
						if (0 >= (start = cell.location.y))
							start = current = 0;
						break;
					}
				}
			}
		}
		// Moves end downward the same way. For each covered cell in row end, the limit is its
		// origin row plus that origin cell's rowSpan. For example, an origin at row 2 with rowSpan
		// 3 gives 5. end is capped at the row count, and cells that throw are skipped.
		if (end < maxCount) {
			int current = 0;
			for (; current != end;) {
				current = end;
				Vector hostVector = getRow(end).elements;
				for (int i = hostVector.size(); 0 < i--;) {
					Cell cell = (Cell) hostVector.get(i);
					try {
						if (null == cell || 1 != cell.spanType
								|| null == cell.location)
							continue;
						int limit = cell.location.y
								+ ((Cell) getRow(cell.location.y).elements
										.get(cell.location.x)).rowSpan();
						if (end >= limit)
							continue;
						end = limit;
						if (maxCount <= end)
							end = current = maxCount;
						break;
					} catch (Exception ex) {
						continue;
					}
				}
			}
		}
		// A head section must be followed by at least one row that is not in a tfoot. A foot
		// section needs a row before it that is not in a thead.
		if ("thead" == type) {
			if (end >= maxCount
					|| "tfoot".equals(((Element2) getRow(end)
							.getDocument().getParent()).getTagName()))
				return false;

		} else if ("tfoot" == type) {
			if (0 >= start
					|| "thead".equals(((Element2) getRow(start - 1)
							.getDocument().getParent()).getTagName()))
				return false;

		} else {
			// Grows the range back to the nearest thead boundary. For tbody or no type, it also
			// stops at a tbody row. The next loop grows the range forward to the nearest tfoot
			// boundary, or to the previous row's own tbody.
			String expr;
			for (; 0 < start
					&& !"thead".equals((expr = ((Element2) getRow(start - 1)
							.getDocument().getParent()).getTagName()))
					&& ("table" == type || !"tbody".equals(expr)); start--)
				;

			com.dallator.eop.editor.document.html.Node2 previousSection = null;
			if (null == type && 0 < start) {
				previousSection = getRow(start - 1).getDocument().getParent();
				if (null == previousSection)
					return false;
			}
			com.dallator.eop.editor.document.html.Node2 parent;
			for (; end < maxCount
					&& !"tfoot".equals((expr = ((Element2) (parent = getRow(end)
							.getDocument().getParent())).getTagName()))
					&& ("table" == type || !"tbody".equals(expr) || parent == previousSection); end++)
				;
		}
		// An empty range means there is nothing to move.
		if (start >= end)
			return false;

		String tag = null;
		com.dallator.eop.editor.document.html.Node2 head = null;
		// When no target section exists yet, this chooses the tag of a new one. A tbody request
		// reuses the first tbody that already holds a row of the range.
		if (null == section)
			if (null == type)
				tag = "tbody";
			else if ("thead" == type) {
				tag = "thead";
				head = getWriter().getFirstChild();
			} else if ("tfoot" == type)
				tag = "tfoot";
			else if ("tbody" == type) {
				for (int i = start; i < end; ++i) {
					section = (Element2) getRow(i).getDocument().getParent();
					if ("tbody".equals(section.getTagName()))
						break;
					section = null;
				}
				if (null == section)
					tag = "tbody";
			}
		boolean exists = false;
		if (null != tag) {
			// A new tbody is inserted before the section of the row that follows the range. This
			// is refused if that row sits directly in getWriter(), if its section is not a direct
			// child of getWriter(), or if the row before the range is also in that section, since
			// that would split the section.
			if (null == head && end < maxCount && "tbody" == tag) {
				head = getRow(end).getDocument().getParent();
				if (getWriter() == head
						|| head.getParent() != getWriter()
						|| (0 < start && getRow(start - 1).getDocument()
								.isDescendantOf(head)))
					return false;
			}
			section = new com.dallator.eop.editor.document.html.HtmlElement(
					tag);
			getWriter().insertBefore(section, head);
			exists = true;
		}
		com.dallator.eop.editor.document.html.Node2 avoid = null;
		// When an existing section is reused, the rows of that section before start must run
		// without a gap up to start, and then moved rows are appended. Otherwise the insertion
		// point is the first range row already in the section. Failing that, it is the row after
		// the range, or the tfoot directly under getWriter() when the target is getWriter()
		// itself.
		if (!exists) {
			for (int i = 0; i < start; ++i)
				if (getRow(i).getDocument().getParent() == section)
					exists = true;
				else if (exists)
					return false;
			if (!exists) {
				for (int i = start; i < end; ++i) {
					avoid = getRow(i).getDocument();
					if (avoid.getParent() == section)
						break;
					avoid = null;
				}
				if (null == avoid) {
					if (end >= maxCount && getWriter() == section)
						exists = true;
					else if (end >= maxCount
							|| (avoid = getRow(end).getDocument()).getParent() != section
							&& (getWriter() != section
									|| (avoid = avoid.getParent()).getParent() != section || !"tfoot"
									.equals(((Element2) avoid).getTagName())))
						return false;
				}
			}
		}
		HashSet emptySections = null;
		// Moves each range row that is not yet in the target, remembering its former section. Once
		// a row already in the target is met, later rows are appended.
		for (int i = start; i < end; ++i) {
			com.dallator.eop.editor.document.html.Node2 rowElement = getRow(i).getDocument();
			com.dallator.eop.editor.document.html.Node2 body = rowElement.getParent();
			if (body != section) {
				if (null == emptySections)
					emptySections = new HashSet();
				if (getWriter() != body)
					emptySections.add(body);
				body.removeChild(rowElement, false);
				if (exists)
					section.appendChild(rowElement);
				else if (null != avoid)
					section.insertBefore(rowElement, avoid);
			} else {
				exists = true;
				avoid = null;
			}
		}
		// If no row moved, the table was not changed.
		if (null == emptySections)
			return false;
		// Sections left with no children are removed. getWriter() itself is never recorded here,
		// so it is never removed.
		if (!emptySections.isEmpty()) {
			Iterator scan = emptySections.iterator();
			for (; scan.hasNext();) {
				head = (com.dallator.eop.editor.document.html.Node2) scan.next();
				if (null == head || head.hasChildren())
					continue;
				head.getParent().removeChild(head, false);
			}
			emptySections.clear();
		}
		return true;

	}

	/*
	 * Sets an attribute on all cells of a row
	 */
	public void setRowCellAttribute(int row, String key, String value) {
		Row htmlRow = getRow(row);
		int cells = htmlRow.size();
		Cell cell = null;
		for (int i = 0; i < cells; i++) {
			cell = htmlRow.elementAt(i);
			if (cell.getState() == 0) {
				cell.setAttribute(key, value);
			}
		}
	}

	/*
	 * Sets an attribute on all cells of a column
	 */
	public void setColumnCellAttribute(int column, String key, String value) {
		Enumeration mem = rows.elements();
		Row r = null;
		while (mem.hasMoreElements()) {
			r = (Row) mem.nextElement();
			if (r.size() > column) {
				Cell cell = null;
				cell = (Cell) r.elements.elementAt(column);
				cell.setAttribute(key, value);
			}
		}
	}

	/*
	 * Get section information - THEAD, TBODY, etc. for a cell and if it is
	 * uniform (i.e. all cells in the same section)
	 * 
	 * The return value in a Vector with first element as the section type (one
	 * of "table", "thead", "tbody", "tfoot"). The second element is
	 * Boolean.TRUE if the cells are in a constant section or Boolean.FALSE if
	 * they are not.
	 */
	public Vector getSectionInfo(List cells, int index) {
		Vector result = new Vector(3);
		com.dallator.eop.editor.document.html.Node2 section = null;
		int size = (null == cells) ? 0 : cells.size();
		int i = -1;
		// i runs one past the last list entry. That extra get() throws and sets size to 0, so the
		// row at the offset is always compared too. With no list, only that row is used.
		while (i < size) {
			i++;
			Row row = null;
			try {
				if (null != cells)
					row = getRow(((Point) cells.get(i)).y);
			} catch (Exception ex) {
				size = 0;
			}
			if (0 == size || null == row)
				row = findRowAt(index);
			com.dallator.eop.editor.document.html.Node2 body = row
					.getDocument().getParent();
			if (null == section) {
				section = body;
				continue;
			}
			if (section != body) {
				result.add(((Element2) section).getTagName());
				result.add(Boolean.FALSE);
				return result;
			}
		}
		if (null != section) {
			result.add(((Element2) section).getTagName());
			result.add(Boolean.TRUE);
		} else {
			result.add(((Element2) findRowAt(index).getDocument().getParent()).getTagName());
			result.add(Boolean.FALSE);
		}
		return result;
	}

	/*
	 * Constructs a hashtable of existing attributes for a set of cells defined
	 * by cells in a list. The Hashtable has a key: attribute name String
	 * values: Vector(0: attribute value, 1: Boolean - true if uniform within
	 * selection, false if not)
	 */
	public Hashtable getCellAttributes(ArrayList selectedCells, int index) {
		Hashtable results = new Hashtable();
		Point cell = null;
		Cell c = null;
		if (selectedCells == null) {
			c = getCell(index);
			if (c.getState() != 1) {
				Enumeration mem = c.attributeNames();
				String key;
				while (mem.hasMoreElements()) {
					key = (String) mem.nextElement();
					if (!results.containsKey(key)) {
						Vector value = new Vector();
						value.addElement(c.getAttribute(key));
						// A null selection is passed through, so uniformity is judged by
						// hasUniformAttribute's rule for null.
						value.addElement(hasUniformAttribute(selectedCells, key));
						results.put(key, value);
					}
				}
			}
		} else {
			// Each attribute's value comes from the first selected cell that has it. Cells in
			// state 1 are skipped.
			for (int i = 0; i < selectedCells.size(); i++) {
				cell = (Point) selectedCells.get(i);
				c = getRow(cell.y).elementAt(cell.x);
				if (c.getState() != 1) {
					Enumeration mem = c.attributeNames();
					String key;
					while (mem.hasMoreElements()) {
						key = (String) mem.nextElement();
						if (!results.containsKey(key)) {
							Vector value = new Vector();
							value.addElement(c.getAttribute(key));
							value.addElement(hasUniformAttribute(selectedCells,
									key));
							results.put(key, value);
						}
					}
				}
			}
		}
		return results;

	}

	/*
	 * Sets column sizes.
	 */
	public void setColumnWidths(int[] widths) {
		int length = widths.length;
		// The array must match the widest row. It is copied, so the caller can reuse its own
		// array.
		if (length != getColumnCount()) {
			throw new IllegalArgumentException();
		} else {
			columnWidths = new int[length];
			System.arraycopy(widths, 0, columnWidths, 0, length);
		}
	}

	/*
	 * Get column sizes.
	 */
	public int[] getColumnWidths() {
		return columnWidths;
	}

	/*
	 * Returns the column state of the cell at an offset ("true" or "false")
	 * and whether the selected cells form uniform rows.
	 */
	public Vector getRowStatus(int index, ArrayList selectedCells) {
		Vector results = new Vector();
		Cell c = getCell(index);
		if (c.column() == 1)
			results.addElement(Boolean.TRUE.toString());
		else
			results.addElement(Boolean.FALSE.toString());
		results.addElement(isUniformRows(selectedCells));
		return results;
	}

	/*
	 * Constructs a hashtable of existing attributes for a column given by
	 * column index The Hashtable has a key: attribute name String values:
	 * Vector(0: attribute value, 1: Boolean - true if uniform within the
	 * column, false if not)
	 */
	public Hashtable getColumnAttributes(int index) {
		Hashtable results = new Hashtable();
		Enumeration rws = rows.elements();
		Row r = null;
		while (rws.hasMoreElements()) {
			r = (Row) rws.nextElement();
			if (r.size() > index) {
				Cell c = (Cell) r.elements.elementAt(index);
				if (c.getState() != 1) {
					Enumeration mem = c.attributeNames();
					String key;
					while (mem.hasMoreElements()) {
						key = (String) mem.nextElement();
						if (!results.containsKey(key)) {
							Vector value = new Vector();
							value.addElement(c.getAttribute(key));
							value.addElement(hasUniformColumnAttribute(index,
									key));
							results.put(key, value);
						}
					}
				}
			}
		}
		return results;
	}

	/*
	 * Get all existing attributes set for all the cells of a table
	 */
	public Hashtable getAllAttributes() {
		Hashtable results = new Hashtable();
		Enumeration rws = rows.elements();
		Row r = null;
		while (rws.hasMoreElements()) {
			r = (Row) rws.nextElement();
			for (int i = 0; i < r.size(); i++) {
				Cell c = (Cell) r.elements.elementAt(i);
				if (c.getState() != 1) {
					Enumeration mem = c.attributeNames();
					String key;
					while (mem.hasMoreElements()) {
						key = (String) mem.nextElement();
						if (!results.containsKey(key)) {
							Vector value = new Vector();
							value.addElement(c.getAttribute(key));
							value.addElement(hasUniformValue(key));
							results.put(key, value);
						}
					}
				}
			}
		}
		return results;
	}

	/*
	 * Sets color on the entire column
	 */
	public void setColumnColor(int column, Color color) {
		Enumeration mem = rows.elements();
		Row r = null;
		Cell cell = null;
		while (mem.hasMoreElements()) {
			r = (Row) mem.nextElement();
			if (r.size() > column) {
				cell = (Cell) r.elements.elementAt(column);
				cell.setBackground(color);
			}
		}
	}

	public Color getCellColor(int column) {
		Color cellColor = null;
		try {
			cellColor = getFirstRow().elementAt(column).background();
		} catch (Exception e) {
			return null;
		}
		return cellColor;
	}

	/*
	 * Sugar functions for the cellpadding and cellspacing attributes.
	 */
	public int getCellPadding() {
		// Falls back to 1 when the attribute is missing or not an integer.
		int value = 1;
		try {
			value = Integer.parseInt(getAttribute("cellpadding"));
		} catch (Exception e) {
		}
		return value;
	}

	public void setCellPadding(String value) {
		attributes.getAttributes().setAttribute("cellpadding", value);
	}

	public int getCellSpacing() {
		int value = 1;
		try {
			value = Integer.parseInt(getAttribute("cellspacing"));
		} catch (Exception e) {
		}
		return value;
	}

	public void setCellSpacing(String value) {
		attributes.getAttributes().setAttribute("cellspacing", value);
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		Enumeration mem = rows.elements();
		// A table with no rows has 0 columns.
		int max = 0;
		while (mem.hasMoreElements()) {
			int cols = ((Row) mem.nextElement()).size();
			if (cols > max) {
				max = cols;
			}
		}
		return max;
	}

	public Row getFirstRow() throws NoSuchElementException {
		return (Row) rows.firstElement();
	}

	public Row getLastRow() throws NoSuchElementException {
		return (Row) rows.lastElement();
	}

	/**
	 * An index out of range yields null rather than an exception.
	 */
	public Row getRow(int index) throws ArrayIndexOutOfBoundsException {
		Row row = null;
		try {
			row = (Row) rows.elementAt(index);
		} catch (Exception e) {
		}
		return row;
	}

	/*
	 * Start absolute offset of the table in the document
	 */
	public int getStartIndex() {
		return getFirstRow().getTop();
	}

	/*
	 * End absolute offset of the table in the document
	 */
	public int getEndIndex() {
		// Uses the bottom of the last row that has one. Returns -1 if no row has a bottom.
		int index = -1;
		int i = getRowCount() - 1;
		for (; i >= 0; i--) {
			index = getRow(i).getBottom();
			if (index != -1) {
				break;
			}
		}
		return index;
	}

	/*
	 * Start/End absolute offsets of the cell in the document
	 */
	public Point getCellOrigin(Point pt) {
		Cell rv = getRow(pt.y).elementAt(pt.x);
		if ((rv != null) && (rv.getState() != 1)) {
			return new Point(rv.startOffset(), rv.endOffset());
		} else {
			return null;
		}
	}

	/*
	 * Get style of the first row.
	 */
	public Segment getFirstRowStyle() {
		return getFirstRow().firstElement().firstParagraph();
	}

	/*
	 * Get style of the last row.
	 */
	public Segment getLastRowStyle() {
		return getLastRow().lastVisibleElement().lastParagraph();
	}

	/*
	 * Table string length.
	 */
	public int getSpanSize() {
		return getEndIndex() - getStartIndex();
	}

	/*
	 * Determines whether an offset is within the table range.
	 */
	public boolean containsRow(int idx) {
		// The range is half-open: the start offset is inside and the end offset is not.
		boolean contains = getStartIndex() <= idx ? getEndIndex() > idx : false;
		return contains;
	}

	/*
	 * Get row paragraphs
	 */
	public Segment[] getRowBounds() {
		return content.getParagraphsInRange(getStartIndex(), getSpanSize());
	}

	/*
	 * Get row containing an element
	 */
	public Row findRow(com.dallator.eop.editor.document.html.Node2 ele) {
		if (null != ele) {
			Enumeration mem = rows.elements();
			for (; mem.hasMoreElements();) {
				Row row = (Row) mem.nextElement();
				if (row.getDocument() == ele)
					return row;
			}
		}
		return null;
	}

	/*
	 * Get row containing an offset
	 */
	public Row findRowAt(int index) {
		if (!containsRow(index)) {
			return null;
		}
		Row row = null;
		Enumeration mem = rows.elements();
		for (; mem.hasMoreElements();) {
			row = (Row) mem.nextElement();
			if (row.contains2(index)) {
				return row;
			}
		}
		return null;
	}

	/*
	 * Get row containing the cell or its spans
	 */
	public Row findRowOfCell(Cell cell) {
		Row row = null;
		Enumeration mem = rows.elements();
		for (; mem.hasMoreElements();) {
			row = (Row) mem.nextElement();
			if (row.indexOf2(cell) != -1) {
				return row;
			}
		}
		return null;
	}

	/*
	 * Get index of row by offset
	 */
	public int indexOfRow(int index) {
		Row row = findRowAt(index);
		if (row == null) {
			return -1;
		} else {
			return rows.indexOf(row);
		}
	}

	/*
	 * Get cell in which a given offset lies, including its spans
	 */
	public Cell getCell(int index) {
		Cell cell = null;
		Row row = null;
		if ((row = findRowAt(index)) == null) {
			return null;
		}
		return row.findCellAt(index);
	}

	/*
	 * Get cell containing an offset.
	 */
	public Cell getSpannedCell(int index) {
		Cell cell = null;
		Row row = null;
		if ((row = findRowAt(index)) == null) {
			return null;
		}
		return row.findCellContent(index);
	}

	/*
	 * Get index of a cell in a row defined by the offset
	 */
	public int getCellIndex(int index) {
		Row row = null;
		if ((row = findRowAt(index)) == null) {
			return -1;
		}
		return row.indexOfCellAt(index);
	}

	/*
	 * Add a row to the end of the table definition
	 */
	protected void addRow(Row row) {
		rows.addElement(row);
	}

	/*
	 * Insert a row at an index; a row appended at the end takes over the
	 * trailing text of the previous last row.
	 */
	protected void insertRow(Row row, int index) {
		// A row appended after the current last row takes over that row's trailing text as a copy,
		// and the old row's trailing text is cleared.
		if (index == rows.size() && rows.size() > 0) {
			if (((Row) rows.elementAt(index - 1)).document.getTrailingText() != null) {
				row.document.setTrailingText(new StringBuffer(((Row) rows
						.elementAt(index - 1)).document.getTrailingText()));
				((Row) rows.elementAt(index - 1)).document.clearTrailingText();
			}
		}
		rows.insertElementAt(row, index);
	}

	/*
	 * Inserts row in table order based on its document position.
	 */
	protected boolean addRowSorted(Row row) {
		// An empty table accepts any row.
		if (rows.isEmpty()) {
			rows.addElement(row);
			return true;
		}
		// The new row goes before the row whose top equals its bottom, or after the last row if it
		// starts at that row's bottom. Otherwise it is not added and false is returned.
		int thisRowTop = row.getTop();
		int thisRowBot = row.getBottom();
		int index = 0;
		Row indexRow = null;
		int rowbot = 0;
		Enumeration mem = rows.elements();
		boolean added = false;
		while (mem.hasMoreElements()) {
			indexRow = (Row) mem.nextElement();
			int rowtop = indexRow.getTop();
			rowbot = indexRow.getBottom();
			if (thisRowBot == rowtop) {
				rows.insertElementAt(row, index);
				added = true;
				break;
			}
			index++;
		}
		if (!added) {
			if (rowbot == thisRowTop) {
				rows.addElement(row);
				added = true;
			}
		}
		return added;
	}

	/*
	 * Marks the cells covered by row and column spans with the position of
	 * their spanning cell, clipping row spans to the table.
	 */
	void applySpans() {
		// totalColumns is not used below. Column spans are limited by each spanned row's size
		// instead.
		int totalRows = rows.size();
		int totalColumns = getColumnCount();
		for (int r = 0; r < totalRows; r++) {
			Row row = getRow(r);
			int mcols = row.size();
			for (int c = 0; c < mcols; c++) {
				Cell cell = row.elementAt(c);
				if (cell.getState() == 1) {
					continue;
				}
				int colSpan = cell.colSpan();
				int rowSpan = cell.rowSpan();
				if ((rowSpan > 1) || (colSpan > 1)) {
					// Row spans are clipped to the rows that remain. For example, with 3 rows, a
					// cell in row 1 with rowspan 5 becomes rowspan 2.
					if (rowSpan + r - 1 >= totalRows) {
						cell.setRowSpan(totalRows - r);
						rowSpan = totalRows - r;
					}
					for (int y = r; y < (r + rowSpan) && y < totalRows; y++) {
						Row spannedRow;
						try {
							spannedRow = getRow(y);
						} catch (Exception e) {
							continue;
						}
						for (int x = c; x < (c + colSpan) && x < spannedRow.size(); x++) {
							if ((y != r) || (x != c)) {
								// Covered cells record their origin as (column, row). The origin
								// cell itself is left unmarked.
								spannedRow.elementAt(x).setLocation(c, r);
							}
						}
					}
				}
			}
		}
	}

	private final com.dallator.eop.editor.document.html.Node2 getNeighbor(
			TableLayout fragment, boolean cutOrCopy) {
		return null;
	}

	public boolean isCompatible(TableLayout newLayout, boolean cutOrCopy) {
		return false;
	}

	public TableLayout getSubTable(int index) {
		return null;
	}

	private Element2 getSectionAt(int i) {
		return null;
	}

	public Object clone() {
		return null;
	}

	/*
	 * Determines whether every row is valid, satisfied by the selection and
	 * placed in this table or one of its sections.
	 */
	public boolean isFullySelected(List selected) {
		// Every row must be valid and satisfied by the selection. Its element must also sit
		// directly in attributes or one level below it, as in a section.
		for (int i = rows.size() - 1; 0 <= i; --i) {
			Row row = (Row) rows.get(i);
			if (!row.valid || !row.isSatisfied(selected))
				return false;
			if (attributes != row.getDocument().getParent()
					&& attributes != row.getDocument().getParent().getParent())
				return false;
		}
		return true;
	}

}
