package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.Node;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.formatting.HtmlTokens;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.Vector;

/**
 * Grid of rows and cells for one table element. A cell of kind 1 has no element of its own and
 * marks a place covered by the span whose origin cell is at getPosition(), with x the column and y
 * the row.
 */
public class TableGrid implements Cloneable {

	public static final String[] tableTags =
		{ "th", "tr", "table", "td" };

	static final String FULL_WIDTH = "100%";
	static final String DEFAULT_SPACING = "20";

	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_BOTTOM = 1;
	public static final int ALIGN_RIGHT = 0;
	public static final int ALIGN_NONE2 = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_END = 2;

	public static final String VALIGN_TOP = "top";
	public static final int VALIGN_MIDDLE = 1;

	public static final int SPAN_BOTH = 2;
	public static final int SPAN_NONE2 = 0;

	private Collection copyableAttributes;
	private Map styles;
	DocumentContext model = null;
	BlockList renderer;
	TextAlign currentRow = null;
	private Vector rows = null;
	private boolean enabled = false;
	StyledElement owner = null;
	private String nodeName = null;
	private Map index;
	private SortedMap sortedIndex;
	private int[] columnWidths = null;
	private int columnCount = 0;
	private int rowCount = 0;
	private HtmlTokens.Group tokenGroup = null;
	private boolean changed = false;
	private boolean autoWidth = true;

	public ItemGroup insertRowAt(int row, boolean after,
			boolean copyAttributes) throws Exception {
		// newRow may equal the row count, which appends after the last row. A larger value or a
		// negative row throws.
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
		try {
			if (copyAttributes
					&& "tr".equals(currentRow.getOwner().getTagName()))
				copyCellAttributes(currentRow.getOwner(), node);
		} catch (Exception ite) {
		}
		Cell trailingCell = null;
		Hashtable styles = ((DocumentEditor) model).context.getStyleSheet();
		Hashtable tagStyles = ((DocumentEditor) model).context.getTagStyles();
		EditorSettings settings = ((DocumentEditor) model).editor;
		Row nextRow;
		int cursor;
		// When appending, the text position is the end of the current row, and the cell starting
		// there later takes the paragraph link. Otherwise the new row's text goes where the next
		// row starts.
		if (rc == newRow) {
			nextRow = null;
			cursor = currentRow.getEndColumn();
			TableGrid table;
			if (null != (table = this.model.findTable(cursor)))
				trailingCell = table.getCellAtOrigin(cursor);
		} else {
			nextRow = getRow(newRow);
			cursor = nextRow.getStartColumn();
		}
		addCellTo(row, after, node);
		node.applyStyles(styles, tagStyles, settings);
		// span2 is read before any cells are added, so it can later be compared with the span that
		// follows the new cells.
		Span span2 = this.model.getSpan(cursor);
		Row row2 = new Row(node);
		int cells = currentRow.cells.size();
		// The row height is carried over only if some cell of the model row has its own height
		// property. A copied cell's height then replaces it.
		boolean customHeight = false;
		Cell[] cells2 = currentRow.getCells();
		for (int col = 0; col < cells2.length; col++) {
			if (cells2[col].getParentElement() != null
					&& cells2[col].getParentElement().getAttributes()
							.getProperty("height") != null) {
				customHeight = true;
				break;
			}
		}
		String height = (customHeight ? currentRow.getAttribute(settings
				.getAttributeNames().getHeight()) : null);
		int column2 = cursor;
		int col = 0;
		for (; col < cells; col++) {
			Cell cell = currentRow.getCell(col);
			// With after set, the new row lies above nextRow, so a span from above that also
			// covers nextRow at this column must grow. Without after, the new row takes the place
			// of row, so the current cell is checked.
			Cell lastCell = (after ? null == nextRow ? null : nextRow
					.getCell(col) : cell);
			Cell cell2 = null;
			Point start = null;
			// cells spanning into the new row only grow by one row
			if (null != lastCell && lastCell.getKind() == 1 && null != (start = lastCell.getPosition())) {
				if (start.y < newRow) {
					Cell temp = getRow(start.y).getCell(start.x);
					temp.setRowSpan(temp.getRowSpan() + 1);
					// Moves col to the last column the span covers, so the loop resumes after it.
					// An origin at x 1 with colspan 3 sets col to 3, and the next pass looks at
					// column 4.
					int index = temp.getColSpan() + start.x;
					if (col < index)
						col = index - 1;
					continue;
				}
				if (cell == lastCell)
					continue;
			}
			if (cell.getKind() == 1) {
				// A placeholder whose span starts above row gets a copy of that span's origin.
				// Other placeholders add nothing.
				if (null != (start = cell.getPosition()) && start.y < row)
					cell = (cell2 = getRow(start.y).getCell(start.x));
				else
					continue;
			}
			if (cell.getKind() != 1) {
				StyledElement modelSource2 = null;
				StyledElement cellElement = null;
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
				// Here the template is the origin of a span that started left of col, so only the
				// part from col rightwards is repeated. An origin at x 1 with colspan 3 seen at
				// col 2 gives colspan 3 + 1 - 2 = 2.
				if (null != cell2 && null != start)
					colSpan += start.x - col;
				if (1 < colSpan) {
					cellElement.getAttributes().setAttribute("colspan",
							String.valueOf(colSpan));
					col += colSpan - 1;
				}
				node.appendChild((Node) cellElement);
				cellElement.applyStyles(styles, tagStyles, settings);
				Cell newCell = new Cell(cell.getAttribute("width"), height,
						0, cellElement);
				// Each new cell gets its text span at column2, which then moves on by the span's
				// length, so the cells follow one another in text order.
				column = newCell.createSpan(column2);
				changes.addElement(column);
				column2 += column.getLength();
				row2.addCell(newCell);
			}
		}
		insertCellsInto(row2, newRow);
		Span span = this.model.getSpanAfter(column);
		changes.addElement(span);
		// If the new cells changed the paragraph that follows them, the cell starting after the
		// new row is re-linked, first to the old paragraph and then to the new one.
		if (span2 != span) {
			if (rc > newRow) {
				Cell firstLeading = nextRow.getLeadingCell(0);
				Cell firstCell = firstLeading
						.getCellAt(firstLeading.getStartPosition());
				firstCell.setParagraph(span2);
				firstCell.addParagraph(span);
			} else if (rc == newRow && trailingCell != null) {
				trailingCell.setParagraph(span2);
				trailingCell.addParagraph(span);
			}
		}
		removeSpanned();
		fillSpans();
		Row currentNewRow = getRow(newRow);
		Span lastSpan = this.model.getSpan(getTableHeight());
		// The table's last paragraph is reported once, even if it is already among the new cells'
		// spans.
		if (!changes.contains(lastSpan))
			changes.addElement(lastSpan);
		Span paragraphs[] = new Span[changes.size()];
		changes.copyInto(paragraphs);
		return new StyledSection(cursor, currentNewRow.getLength(),
				currentNewRow.getCells(), paragraphs, this,
				StyledSection.KIND_DEFAULT);
	}

	/**
	 * Puts node next to the given row's element: right after it when after is set (appending if
	 * that element is its parent's last child), else right before it.
	 */
	void addCellTo(int row, boolean after, Element2 node) {
		getRowCount();
		Element2 current = getRow(row).element;
		Element2 root = (Element2) current.getParent();
		if (after && root.lastChild().equals(current))
			root.appendChild((Node) node);
		else
			root.insertBefore(node, (after ? current.nextSibling() : current));
	}

	void adjustSpans(int i, Row row) {
		// Row 0 has no rows above it, so no span can reach into it.
		if (i == 0)
			return;
		int j = 0;
		for (int k = row.size(); j < k; j++) {
			Cell cell = row.getCell(j);
			if (cell.getKind() == 1) {
				Point point = cell.getPosition();
				if (point != null && point.y < i) {
					Cell cell1 = getRow(point.y).getCell(point.x);
					cell1.setRowSpan(cell1.getRowSpan() + 1);
					// Moves j to the span's last column so the loop continues just past it. With
					// origin x 1, colspan 3 and j 1, j becomes 3 and then 4.
					j += (cell1.getColSpan() - (j - point.x)) - 1;
				}
			}
		}

	}

	/**
	 * Copies only the listed attributes with non-empty values. A style attribute, matched without
	 * regard to case, is also parsed and applied to target. The list is built on first use.
	 */
	private void copyCellAttributes(StyledElement source, StyledElement target) {
		if (null == copyableAttributes)
			copyableAttributes = Arrays.asList(new String[] { "charoff",
					"char", "lang", "dir", "valign",
					"align", "bgcolor", "class", "style" });
		Map sourceAttributes = source.getAttributes().getMap();
		AttributeSet2 targetAttributes = target.getAttributes();
		for (Iterator attributesEntries = sourceAttributes.entrySet()
				.iterator(); attributesEntries.hasNext();) {
			Entry entry = (Entry) attributesEntries.next();
			String value = (String) entry.getValue();
			if (null != value && 0 < value.length()) {
				String name;
				if (copyableAttributes.contains(name = (String) entry.getKey()))
					targetAttributes.setAttribute(name, value);
				if (name.equalsIgnoreCase("style"))
					target.applyStyle(((DocumentEditor) model).editor
							.getStyleParser().parse(value));
			}
		}
	}

	public ItemGroup insertCells(int column, boolean after,
			boolean copyAttributes, String[] widths, boolean setWidths)
			throws Exception {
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
		Hashtable styles = model.context.getStyleSheet();
		Hashtable tagStyles = model.context.getTagStyles();
		String[] widths2 = widths;
		for (int row = 0; row < rc; row++) {
			Row currentRow = getRow(row);
			int r = currentRow.size();
			if (r <= column)
				continue;
			Cell cell = currentRow.getCell(column);
			Cell cell2 = r <= newColumn ? null : currentRow.getCell(newColumn);
			Cell cell3 = null;
			StyledElement cellElement = null;
			// look back to find a spanning cell that extends across
			// this column
			if (cell.getKind() == 1
					|| null != cell2
					&& 1 == cell2.getKind()
					&& null != (point = cell2.getPosition())
					&& row == point.y
					&& cell == (cell3 = currentRow.getCell(point.x))) {
				// Either the cell at column is covered by a span, or the cell at newColumn is
				// covered by the cell at column itself. In both cases the new column falls inside
				// an existing span.
				if (null != cell3
						|| (null != (point = cell.getPosition())
								&& row == point.y && column > point.x && (cell3 = currentRow
								.getCell(point.x)).getParentElement().isDescendant(
								(Node) currentRow.getOwner()))) {
					// the spanning cell grows by one column instead
					if (!after || cell == cell3
							|| null != cell2 && cell2.getKind() == 1
									&& point.equals(cell2.getPosition())) {
						cell3.setColSpan(1 + cell3.getColSpan());
						cell3.getParentElement().applyStyles(styles, tagStyles,
								model.editor);
						// The grown cell already covers the next rows of its span, so those rows
						// are skipped. The step uses the row span of cell.
						row += cell.getRowSpan() - 1;
						continue;
					}
					// A place at newColumn that is covered by some other span leaves this row
					// without a new cell.
					if (null != cell2
							&& cell2.getKind() == 1
							&& null != (point = cell2.getPosition())
							&& !point.equals(cell.getPosition())
							&& (point.y >= row || point.x < newColumn || getRow(
									point.y).getCell(point.x).getParentElement()
									.isDescendant((Node) currentRow.getOwner())))
						continue;
					cell = cell3;
				} else
					continue;
			}
			if (cell.getKind() != 1) {
				StyledElement modelSource = null;
				if (copyAttributes
						&& null != (modelSource = cell.getParentElement())
						&& ("td".equals(modelSource.getTagName()) || "th"
								.equals(modelSource.getTagName()))) {
					cellElement = new StyledElement(modelSource.getTagName());
					copyCellAttributes(modelSource, cellElement);
				} else {
					cellElement = new StyledElement("td");
					cellElement.getAttributes().setAttribute("height",
							currentRow.getAttributes().getAttribute("height"));
				}
				int dstOff = after ? cell.getEndPosition() : cell
						.getStartPosition();
				if (null == cell2)
					currentRow.getOwner().appendChild((Node) cellElement);
				else {
					currentRow.getOwner().insertBefore(
							cellElement,
							cell2.getKind() == 1 ? cell
									.getParentElement().nextSibling() : cell2
									.getParentElement());
				}
				cellElement.applyStyles(styles, tagStyles, model.editor);
				Span span2 = this.model.getSpan(dstOff);
				Cell firstCell = getCellAtOrigin(dstOff);
				TableGrid table;
				// Only when appending to the end of the last row can dstOff lie outside this
				// table. The cell there is then looked up in the table that findTable returns.
				if (firstCell == null && row == rc - 1 && r == newColumn
						&& null != (table = this.model.findTable(dstOff)))
					firstCell = table.getCellAtOrigin(dstOff);
				String width = null;
				if (!setWidths) {
					if (column < r) {
						width = cell.getAttribute("width");
					}
				} else {
					if (widths2 != null) {
						// The pair in widths is ordered left to right. The new cell takes
						// widths[1] when it is inserted after the existing cell and widths[0] when
						// it is inserted before, and the existing cell keeps the other. With
						// {"30%", "20%"} and after set, the new cell gets "20%" and the old one
						// keeps "30%".
						int index = after ? 1 : 0;
						width = widths2[index];
						cell.setAttribute("width", widths2[(index + 1) % 2]);
					}
				}
				Cell newCell = new Cell(width, cellElement.getAttributes()
						.getProperty("height"), 0, cellElement);
				Span newSpan = newCell.createSpan(dstOff);
				newCell.setColumnSpan(cell.getColumnSpan());
				changes.addElement(newSpan);
				if (firstCell != null) {
					firstCell.setParagraph(span2);
					firstCell.addParagraph(this.model.getSpanAfter(newSpan));
				}
				int rSpan = cell.getRowSpan();
				// A new cell beside a cell spanning several rows spans the same rows, and the rows
				// it covers are skipped.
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
		return new StyledSection(cells[0].getStartPosition(), cells.length,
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
		int[] columns = getColumnMaxWidths(column);

		boolean inPixels;
		// columns holds {percent, pixels}. In a percent table, a column at most 50% wide split
		// over 2 columns gives {"25%", "25%"}.
		if (hasWidth() && getWidth().indexOf("%") == -1) {
			// Table specifies width in pixels
			inPixels = (0 != columns[1]);
		} else {
			// Table specifies width in percent
			inPixels = (0 == columns[0]);
		}
		int cellWidth = inPixels ? columns[1] : columns[0];

		if (0 < cellWidth)
			return distributeWidths(cellWidth, columnCount, 0, inPixels);

		return null;
	}

	/**
	 * formatWidth(true, 25) gives "25" and formatWidth(false, 25) gives "25%".
	 */
	private static String formatWidth(boolean inPixels, int value) {
		return inPixels ? new StringBuffer().append(value).toString()
				: new StringBuffer().append(value).append("%").toString();
	}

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
		// Worked example: width 10 over 3 columns gives min 3 and pad 1. The loop below fills the
		// last two slots with "3", then min becomes 4 and the first slot gets "4", so the result
		// is {"4", "3", "3"}. When pad is zero or less, every slot gets min.
		if (0 < (pad = width - (min * columns))) {
			int length = widths.length;
			while (pad < length--)
				widths[length] = formatWidth(inPixels, min);
			min++;
		} else
			pad = widths.length;
		while (0 < pad--)
			widths[pad] = formatWidth(inPixels, min);

		return widths;
	}

	/**
	 * "12.5px" gives 12 and "50%" gives 50, since any fraction is dropped. Text that is not a
	 * number makes Float.valueOf throw NumberFormatException.
	 */
	private int parseLength(String s) {
		int cellWidth;
		s = s.trim();
		if (s.lastIndexOf('%') == s.length() - 1)
			cellWidth = java.lang.Float.valueOf(
					s.substring(0, s.length() - 1)).intValue();
		else if (s.endsWith("px") || s.endsWith("pt"))
			cellWidth = java.lang.Float.valueOf(
					s.substring(0, s.length() - 2)).intValue();
		else
			cellWidth = java.lang.Float.valueOf(s).intValue();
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
			// Placeholders and cells spanning several columns are left out. Width type 1 counts as
			// pixels and type 2 as percent.
			if ((cell = getRow(row).getCell(column)).getKind() != 1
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
				Cell cell = getRow(row).getCell(i);
				if (cell.getKind() == 1)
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
			Cell cell = getRow(p.y).getCell(p.x);

			int width = 0;
			// With column widths {25, 25, 50}, a cell at column 0 with colspan 2 must be 50% wide.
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
			Cell cell = getRow(row).getCell(column);
			if (cell.getKind() != 1 && cell.getColSpan() > 1)
				spanned.add(new Point(row, column));
		}

		return spanned;
	}

	/**
	 * Removes length characters at start, one at a time. start is not advanced because each
	 * removal brings the next character to it.
	 */
	protected void removeCharacters(int start, int length, Vector paragraphs) {
		CharacterNode node;
		Span spans[];
		DocumentEditor model = (DocumentEditor) this.model;
		for (int count = 0; count < length; count++) {
			node = model.text2.getNode(start);
			// paragraph breaks and rules close a block that has to go as well
			if (this.model.charAt(start) == '\n'
					|| node instanceof HorizontalRuleElement) {
				// The split-off block is reported to the caller and dropped from the renderer
				// before the character itself goes.
				spans = renderer.splitAt(start, 2);
				renderer.joinSpans(spans[0], spans[1]);
				paragraphs.addElement(spans[1]);
				renderer.removeSpan(spans[1]);
			}
			node.clearContent();
			model.text2.removeAt(start);
			renderer.removeRange(start, 1);
		}

	}

	/**
	 * Like removeCharacters, except that a block ending at a break or rule is reported as it is,
	 * without being split and joined.
	 */
	protected void extractCharacters(int start, int length, Vector paragraphs) {
		CharacterNode node;
		DocumentEditor model = (DocumentEditor) this.model;
		for (int count = 0; count < length; count++) {
			node = model.text2.getNode(start);
			if (this.model.charAt(start) == '\n'
					|| node instanceof HorizontalRuleElement) {
				paragraphs.addElement(renderer.getBlock(start));
				renderer.removeRange(start, 1);
			} else {
				renderer.removeRange(start, 1);
			}
			node.clearContent();
			model.text2.removeAt(start);
		}
	}

	public ItemGroup deleteRow(int row) throws ArrayIndexOutOfBoundsException {
		// An index outside the rows makes elementAt throw ArrayIndexOutOfBoundsException before
		// anything changes.
		Row currentRow = (Row) rows.elementAt(row);
		Cell cells[] = currentRow.getCells();
		int start = currentRow.getStartColumn();
		int length = currentRow.getLength();
		// Spans are read before the text is removed, one past the row's length, so the position
		// right after the row is included.
		Span spans[] = this.model.getSpans(start, length + 1);

		Vector removedParagraphs = new Vector();
		DocumentEditor model = (DocumentEditor) this.model;
		int pos = currentRow.getEndColumn();
		Cell cellAtPosition = getCellAtOrigin(pos);
		Span span = null;
		Span span1 = null;
		TableGrid table;
		// A cell found at pos in another table counts only if it starts exactly at pos.
		if (cellAtPosition == null
				&& null != (table = this.model.findTable(pos))
				&& (cellAtPosition = table.getCellAtOrigin(pos)).getStartPosition() != pos)
			cellAtPosition = null;
		// The row's first paragraph takes the place of the paragraph that
		// follows the row
		if (cellAtPosition != null) {
			span1 = cellAtPosition.getFirstSpan();
			span = currentRow.getLeadingCell(0).getFirstSpan();
			cellAtPosition.setParagraph(span1);
			cellAtPosition.insertParagraph(0, span);
		} else if (pos != -1) {
			span1 = this.model.getSpan(pos);
			span = currentRow.getLeadingCell(0).getFirstSpan();
			TableGrid table1;
			if (null != (table1 = this.model.findTable(pos))) {
				Cell targetCell = table1.getCell(pos);
				targetCell
						.insertParagraph(targetCell.indexOfParagraph((Object) span1),
								span);
				targetCell.setParagraph(span1);
			}
		}
		removeCharacters(start, length, removedParagraphs);
		// Once the row's text is gone, the surviving first paragraph takes all formatting
		// attributes of the paragraph that followed the row.
		if (span1 != null) {
			span.setAttrA(span1.getAttrA());
			span.setAttrB(span1.getAttrB());
			span.setAttrC(span1.getAttrC());
			span.setAttrD(span1.getAttrD());
			span.setAttrE(span1.getAttrE());
			span.setAttrF(span1.getAttrF());
			span.setAttrG(span1.getAttrG());
			span.setAttrH(span1.getAttrH());
		}
		// Text trailing the row element moves to the previous row, else to the owner, else into
		// storage, so it is not lost with the row. With a pending index it is only cleared.
		if (1 < rows.size() && null != currentRow.element.getTailText()) {
			if (null == model.getPendingIndex()) {
				if (0 < row)
					((Row) rows.elementAt(row - 1)).element
							.appendTailText(new StringBuffer(currentRow.element.getTailText()));
				else if (null == sortedIndex && null == nodeName)
					owner.addTailText(new StringBuffer(currentRow.element.getTailText()));
				else
					storeTailText((CharSequence) currentRow.element.getTailText());
			}
			currentRow.element.clearTailText();
		}

		reparentNode((Element2) currentRow.getOwner().getParent(), currentRow
				.getOwner());

		Point previous = null;
		int cellCount = currentRow.cells.size();
		// Cells are walked right to left. previous makes consecutive places of one span shorten
		// that span only once.
		for (int col = cellCount - 1; col >= 0; col--) {
			Cell cell = currentRow.getCell(col);
			int rowSpan = cell.getRowSpan();
			int colSpan = cell.getColSpan();

			if (cell.getKind() == 1
					&& cell.getPosition() != null) {
				Point position = cell.getPosition();
				if (!position.equals(previous)) {
					Row prevRow = getRow(position.y);
					Cell prevCell = prevRow.getCell(position.x);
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
					// Placeholders of a span that starts in this row are removed from every row it
					// covers. The removal runs right to left so the indices still to visit stay
					// valid.
					for (int j = col + colSpan - 1; j >= col
							&& j < nextRowCount; j--) {
						Cell spanning = nextRow.getCell(j);
						if (spanning.getKind() == 1
								&& position.equals(spanning.getPosition()))
							nextRow.removeCell(j);
					}
				}
			}
		}
		// The grid row is removed only after its spans are settled, because the loop above still
		// reads rows by their old indices.
		rows.removeElementAt(row);

		removeSpanned();
		fillSpans();

		return new StyledSection(start, length, cells, spans, this,
				StyledSection.KIND_PARAGRAPH);
	}

	/**
	 * Removes node from root, then removes root when that leaves it empty, unless root is the
	 * table element. Both must be non-null and node must lie under root, else
	 * IllegalArgumentException is thrown.
	 */
	void reparentNode(Element2 root, Element2 node) {
		if (null == root || null == node)
			throw new IllegalArgumentException("can't remove node " + node);
		if (!node.isDescendant((Node) root))
			throw new IllegalArgumentException();
		root.removeNode(node, true);
		Element2 tableNode = root;
		while (!tableNode.getTagName().equalsIgnoreCase("table")) {
			tableNode = (Element2) root.getParent();
			if (root.getChildCount() == 0)
				tableNode.removeNode(root, true);
			else
				break;
		}
	}

}
