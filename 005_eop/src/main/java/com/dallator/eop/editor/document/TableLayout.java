/*
 * Holds the rows and table element of one table in an HTML document and edits them in place: table
 * attributes, whole-table and per-column widths, accessibility header ids, and creation of a new
 * table at a text offset. Attribute and width methods all go through the table element in
 * attributes, which insertTable creates and installs through setTableElement. Before that, any of
 * these methods fails on a null element. insertTable takes the row count, column count, cell size
 * and vertical alignment from the listener held in context, and gives each new cell one paragraph
 * of its own. The resize and width-fixing methods return a GROUP Selection built from the table's
 * start index, span size and row bounds, so the caller can redraw the whole table.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.dom.HtmlElement;
import com.dallator.eop.editor.document.dom.Node;
import com.dallator.eop.editor.document.style.Style;
import com.dallator.eop.editor.format.Attributes2;
import com.dallator.eop.editor.layout.TableMeasurer;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class for manipulating tables.
 */
public class TableLayout
	implements Cloneable
{
	/**
	 * Element names that make up the table grid, then the two cell names, then the elements that
	 * can hold rows.
	 */
	public static final String[] TABLE_TAGS = {"th", "tr", "table", "td"};
	public static final String[] CELL_TAGS = {"th", "td"};
	public static final String[] TABLE_SECTION_TAGS = {"tfoot", "thead", "tbody", "table"};
	static final String DEFAULT_TABLE_WIDTH = "100%";
	static final String DEFAULT_COLUMN_SIZE = "20";
	static final String DEFAULT_CELL_WIDTH = "100%";
	/**
	 * Codes that tell a pixel size from a percentage size.
	 */
	public static final int TYPE_PIXEL = 0;
	public static final int TYPE_PERCENT = 1;
	public static final int DEFAULT_SPAN = 1;
	public static final int DIRECTION_HORIZONTAL = 0;
	public static final int DIRECTION_VERTICAL = 1;
	public static final int INSERT_BEFORE = 0;
	public static final int INSERT_AFTER = 1;
	public static int POSITION_START = 0;
	public static int POSITION_MIDDLE = 1;
	public static int POSITION_END = 2;
	/**
	 * Marker for "no index"; baseIndex starts with it.
	 */
	public static int NO_INDEX = -1;
	public static int SELECT_NONE = 0;
	public static int SELECT_CELL = 1;
	public static int SELECT_ROW = 2;
	public static int SELECT_COLUMN = 3;
	public static int ALIGN_LEFT = 0;
	public static int ALIGN_CENTER = 1;
	public static int ALIGN_RIGHT = 2;

	/**
	 * The constructor casts this to HtmlDocument, so any other DocumentModel fails with a
	 * ClassCastException.
	 */
	DocumentModel owner = null;

	/**
	 * The owner document's paragraph list, shared with it; insertTable looks up, splits and shifts
	 * paragraphs through it.
	 */
	ParagraphManager content;

	/**
	 * Supplies the row and column counts, cell width and height, and vertical alignment that
	 * insertTable uses. distributePercentWidths also checks its cell width.
	 */
	DocumentListener2 context = null;

	/**
	 * Rows in table order; insertTable appends one per created tr.
	 */
	private Vector rows  = null;
	private boolean modified = false;

	/**
	 * The table element whose attribute list and style every attribute method reads or writes;
	 * null until a table element is set.
	 */
	HtmlElement  attributes = null;

	private String cellId = null;
	private String height = null;
	private int   baseIndex = TableLayout.NO_INDEX;

	private StringBuffer buffer = null;

	private int[] columnWidths = null;
	private int count = 0;
	private int columnCount = 0;
	private int offset = 0;

	private Attributes2.Alignment currentRow  = null;

	/**
	 * Set to true by insertTable.
	 */
	private boolean locked = false;
	private boolean enabled = true;

	/**
	 * Creates a new <code>TableLayout</code> instance.
	 */
	public TableLayout(DocumentModel model, DocumentListener2 context) {
		this.owner = model;
		// Takes the document's own paragraph manager, so paragraph splits made here are seen by
		// the document.
		this.content = ((HtmlDocument) owner).paragraphs;
		this.context = context;
		this.rows    = new Vector<>();
	}


	// ---------------------------------------------------------------- //
	// ------------------------- Methods -------------------------------
	// ---------------------------------------------------------------- //
	
	/**
	 * Sets the specified attribute and its value. A "style" value is also
	 * parsed and applied to the table element; a "px" suffix is stripped
	 * from a "width" value.
	 */
	public void setAttribute(String attribute, String value) {
		// The raw value is stored first under any name. For "width" it is then overwritten with
		// the stripped value.
		attributes.getAttributes().setAttribute(attribute, value);
		if (attribute.equals("style")) {
			// The style text is parsed with the document's style parser, and the result replaces
			// the element's style.
			Style style = ((HtmlDocument) owner).styleContext.getStyleParser().parse(value);
			attributes.setStyle(style);
		}
		else if (attribute.equals("width")) {
			if (value != null) {
				// The value is trimmed and cut before "px", so " 120px " is stored as "120". A
				// null width is stored as null.
				int index = value.trim().indexOf("px");
				if (index != -1)
					value = value.trim().substring(0, index);
			}
			attributes.getAttributes().setAttribute("width", value);
		}
	}

	public void setAttributes(AttributeList attrs) {
		// Each name is routed through setAttribute, so style and width values get the same parsing
		// and stripping as single calls.
		Enumeration e = attrs.getAttributeNames();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				setAttribute(key, attrs.getAttribute(key));
			}
	}

	public String getAttribute(String key) {
		return attributes.getAttributes().getAttribute(key);
	}

	public Enumeration getAttributeNames() {
		return attributes.getAttributes().getAttributeNames();
	}

	public Attributes2.Alignment getStyleInfo() {
		return attributes.getAlignment();
	}

	/**
	 * Resizes the table after its width was changed and returns a selection
	 * that needs to be redrawn. A percentage width is scaled by the relative
	 * change, otherwise the new width is set in pixels.
	 * 
	 * @param widths
	 *            the old column widths
	 * @param oldWidth
	 *            the old table width
	 * @param newWidth
	 *            the new table width
	 * @param deltaX
	 *            the position change
	 * 
	 * @return a selection that needs to be redrawn
	 */
	public Selection resizeColumn(int[] widths, int oldWidth, int newWidth, int deltaX) {
		// The percentage path is taken only when the table counts as full percent width and its
		// width text ends in "%". Anything else is rewritten in pixels.
		if (isFullPercentWidth() &&
			getWidth().endsWith("%")) 
		{
			String pixelStr = getWidth();
			int totalWidth = (new Integer(pixelStr.substring(0, pixelStr.length() - 1))).intValue();
			// Scales the percentage by the relative change in pixel width. For example, 50% with
			// oldWidth 400 and newWidth 500 gives round(100/400*50) = 13, so the table becomes
			// 63%. The result is capped at 100 but has no lower bound.
			int scaledWidth = Math.round((float) (newWidth - oldWidth) / oldWidth * totalWidth) + totalWidth;
			if (scaledWidth > 100) {
				scaledWidth = 100;
			}
			pixelStr = (new Integer(scaledWidth)).toString();
			setWidth(pixelStr + "%");
		}
		else {
 			String pixelStr = (new Integer(newWidth)).toString();
 			setWidth(pixelStr + "px");
		}
		return new Selection(getStartIndex(), getSpanSize(), getRowBounds(), Selection.GROUP);
	}
	
	/**
	 * Formats the specified width value relative to the specified table width.
	 * If isWidth is set, the value is converted to a percentage, otherwise
	 * to pixels. Values already given as percentage are returned unchanged.
	 * 
	 * @param tableWidth
	 * @param value
	 * @param isWidth
	 * @return the formatted value
	 */
	public String formatSizeValue(int tableWidth, String value, boolean isWidth) {
		// With no value, the table's measured width is used as the number to convert.
		int usedWidth = value != null ? parseSize(value) : getMeasuredWidth();
		if (isWidth) {
			// A pixel value becomes its share of tableWidth, capped at 100. For example, 300 of
			// 600 gives 50, which is then formatted through the percentage form (false) of the
			// overload.
			if (value == null || value.indexOf("%") == -1) {
				if (usedWidth > tableWidth) {
					return formatSizeValue(false, 100);
				}
				else {
					return formatSizeValue(false, Math.round((float) (usedWidth * 1.0 / tableWidth) * 100.0F));
				}
			}
			else {
				return value;
			}
		}
		else {
			if (value != null && value.indexOf("%") != -1) {
				return value;
			}
			else {
				// Here the number is read as a percentage of tableWidth and formatted in pixel
				// form (true). For example, 25 with tableWidth 800 gives 200.
				return formatSizeValue(true, Math.round(((float) usedWidth) / ((float) 100) * tableWidth));
			}
		}
	}
	
	/**
	 * Converts the table width to a percentage or to pixels, relative to the
	 * maximal available width.
	 * 
	 * @param percent
	 * @return a selection that needs to be redrawn
	 */
	public Selection fitWidth(boolean percent) {
		// A configured maximum of zero or less counts as unset, and the width available to the
		// table is used instead.
		int maxWidth = owner.getSettings().getMaxTableWidth();
		if (maxWidth <= 0) {
			maxWidth = getAvailableWidth();
		}
		// The percent flag is passed as isWidth, so true converts the width to a percentage and
		// false converts it to pixels. A missing specified width falls back to the measured width.
		String newWidth = formatSizeValue(maxWidth, getSpecifiedWidth(), percent);
		setWidth(newWidth);
		return new Selection(getStartIndex(), getSpanSize(), getRowBounds(), Selection.GROUP);
	}


	/**
	 * Sets the summary of this table.
	 */
	public void setSummary(String sum) {
		// An empty or whitespace-only summary is passed on as null.
		if (sum != null && sum.trim().length() == 0)
			sum = null;
		attributes.getAttributes().setAttribute("summary", sum);
	}

	/**
	 * Returns the summary describing the structure of this table.
	 */
	public String getSummary() {
		return attributes.getAttributes().getAttribute("summary");
	}
	

	/**
	 * Assigns header cell ids when needed in the table data.
	 * These cell ids must be unique relative to other header cell ids
	 * assigned in this data table. Also assign headers id to data cells
	 * that reference cell ids in the row and column headers.
	 */
	public void assignHeaderIds(int columnHeaderRows, int rowHeaderColumns, String[][] replaceRowHeaderId,
			String[][] replaceColHeaderId, String summary) {
		// i is the number of header rows at the top and j the number of header columns at the
		// left. The third loop only visits data cells below and to the right of these.
		int rowamount;
		int i=columnHeaderRows;
		int j=rowHeaderColumns;
		rowamount = getRowCount()-1;
		String[][] replaceRowId = replaceRowHeaderId;
		String[][] replaceColId = replaceColHeaderId;
		// Generated ids have the form "tbl", a random number from 0 to 999, "_", then the row and
		// column digits. For example, row 0 cell 3 under prefix tbl42_ gives "tbl42_03".
		java.lang.Double d = new java.lang.Double(Math.floor( Math.random() * 1000 ));
		String uniTableId = new StringBuffer().append("tbl").append(d.intValue()).append("_").toString();

		//Add id info to headers in the columnHeader area
		for (int currentRow = 0; currentRow < i; currentRow++) {
			int colMax = getRow(currentRow).getSize()-1;
			Element2 curElement;

			for (int currentCell = 0; currentCell <= colMax; currentCell++) {
				// State 1 marks a cell covered by another cell's span, whose origin getLocation
				// gives. Covered cells are left untouched here.
				if (getRow(currentRow).getCell(currentCell).getState() != 1) {
					getRow(currentRow).getCell(currentCell).getElement().setName("th");
					getRow(currentRow).getCell(currentCell).getElement().getAttributes().removeAttribute("headers");
					getRow(currentRow).getCell(currentCell).getElement().getAttributes().setAttribute("scope","col");
					// Make certain cell ids are unique
					String cellId = uniTableId + Integer.toString(currentRow) + Integer.toString(currentCell);
					// Any exception, such as a replacement array smaller than the table, falls
					// back to the generated id.
					try {
						if (replaceRowId != null) {
							HtmlElement cellElement = getRow(currentRow).getCell(currentCell).getElement();
							// While the candidate id already belongs to a different element in the
							// document's id index, a new random prefix is drawn. The new prefix
							// also stays in use for every later cell.
							while (((curElement = owner.getIdIndex().findById(cellId, false, false)) != null) && (curElement != cellElement)) {
								d = new java.lang.Double(Math.floor( Math.random() * 1000 ));
								uniTableId = new StringBuffer().append("tbl").append(d.intValue()).append("_").toString();
								cellId = uniTableId + Integer.toString(currentRow) + Integer.toString(currentCell);
							}
							// A null entry in the replacement array means the generated id is
							// used. Otherwise the supplied id is kept.
							if (replaceRowId[currentRow][currentCell] == null) {
								getRow(currentRow).getCell(currentCell).getElement().getAttributes().setAttribute("id",uniTableId + Integer.toString(currentRow) + Integer.toString(currentCell));
							}
							else {
								getRow(currentRow).getCell(currentCell).getElement().getAttributes().setAttribute("id",replaceRowId[currentRow][currentCell]);
							}
						}
						else {
							getRow(currentRow).getCell(currentCell).getElement().getAttributes().setAttribute("id",uniTableId + Integer.toString(currentRow) + Integer.toString(currentCell));
						}
					}
					catch (Exception e) {
						getRow(currentRow).getCell(currentCell).getElement().getAttributes().setAttribute("id",uniTableId + Integer.toString(currentRow) + Integer.toString(currentCell));
					}
				}
			}
		}

		//Add id info to headers in the rowHeader columns
		for (int currentCol = 0; currentCol < j; currentCol ++) {
			Element2 curElement;
			// Only rows below the header rows are visited. Header-row cells in these columns were
			// already handled by the first loop.
			for (int currentRow = i; currentRow <= rowamount; currentRow++) {
				if (getRow(currentRow).getCell(currentCol).getState() != 1) {
					getRow(currentRow).getCell(currentCol).getElement().setName("th");
					if (currentRow > i-1) {
						getRow(currentRow).getCell(currentCol).getElement().getAttributes().removeAttribute("headers");
						getRow(currentRow).getCell(currentCol).getElement().getAttributes().setAttribute("scope","row");
					}
					// Make certain cell ids are unique
					String cellId = uniTableId + Integer.toString(currentRow) + Integer.toString(currentCol);
					try {
						// Same id handling as the header-row loop, but the replacement array is
						// read as [row][column] for these header columns.
						if (replaceColId != null) {
							HtmlElement cellElement = getRow(currentRow).getCell(currentCol).getElement();
							while (((curElement = owner.getIdIndex().findById(cellId, false, false)) != null) && (curElement != cellElement)) {
								d = new java.lang.Double(Math.floor( Math.random() * 1000 ));
								uniTableId = new StringBuffer().append("tbl").append(d.intValue()).append("_").toString();
								cellId = uniTableId + Integer.toString(currentRow) + Integer.toString(currentCol);
							}
							if (replaceColId[currentRow][currentCol] == null) {
								getRow(currentRow).getCell(currentCol).getElement().getAttributes().setAttribute("id",uniTableId + Integer.toString(currentRow) + Integer.toString(currentCol));
							}
							else {
								getRow(currentRow).getCell(currentCol).getElement().getAttributes().setAttribute("id",replaceColId[currentRow][currentCol]);
							}
						}
						else {
							getRow(currentRow).getCell(currentCol).getElement().getAttributes().setAttribute("id",uniTableId + Integer.toString(currentRow) + Integer.toString(currentCol));
						}
					}
					catch (Exception e) {
						getRow(currentRow).getCell(currentCol).getElement().getAttributes().setAttribute("id",uniTableId + Integer.toString(currentRow) + Integer.toString(currentCol));
					}
				}
			}
		}

		//Add header info to data cells
		for (int currentRow=i;currentRow<=rowamount;currentRow++){
			int colMax = getRow(currentRow).getSize()-1;
			for (int currentCol=j;currentCol<=colMax;currentCol++){
				String header = "";
				int curRowHeader = 0;
				// Collects the ids of this row's header-column cells. A covered cell contributes
				// its origin's id only until an uncovered header cell has set curRowHeader to this
				// row. Because curRowHeader starts at 0, a covered cell in row 0 adds nothing.
				for (int m=0;m<j;m++){
					if (getRow(currentRow).getCell(m).getState() == 1){
						int colSpan = 0;
						int rHeaderRow = 0;
						if (curRowHeader != currentRow) {
							// walk back to the cell that spans into this one
							while (getRow(currentRow -rHeaderRow).getCell(m - colSpan).getElement() == null)   {
								if ((m - colSpan) == 0) {
									rHeaderRow ++;
									continue;
								}
								colSpan ++;
							}
							header = header + getRow(currentRow-rHeaderRow).getCell(m - colSpan).getElement().getAttributes().getAttribute("id") +" ";
						}
					}
					else {
						header = header + getRow(currentRow).getCell(m).getElement().getAttributes().getAttribute("id") +" ";
						curRowHeader = currentRow;
					}
				}
				int curColHeader = 0;
				// Collects the ids of this column's cells in the header rows. A covered header
				// cell adds the id of the nearest cell to its left that has an element, searching
				// no further than column 0.
				for (int n=0;n<i;n++){
					if (getRow(n).getCell(currentCol).getState() == 1){
						int cHeaderCol = 1;
						if (curColHeader == n) {
							while (getRow(n).getCell(currentCol - cHeaderCol).getElement() == null)   {
								cHeaderCol ++;
								if ((currentCol - cHeaderCol) == 0) {
									break;
								}
							}
							header = header + getRow(n).getCell(currentCol - cHeaderCol).getElement().getAttributes().getAttribute("id") +" ";
						}
					}
					else {
						header = header + getRow(n).getCell(currentCol).getElement().getAttributes().getAttribute("id") +" ";
						curColHeader = n;
					}
				}
				// The data cell loses its id, scope and old headers and becomes td. It gets the
				// trimmed, space-separated headers list when there is at least one header row or
				// header column.
				if (getRow(currentRow).getCell(currentCol).getState() != 1){
					getRow(currentRow).getCell(currentCol).getElement().setName("td");
					getRow(currentRow).getCell(currentCol).getElement().getAttributes().removeAttribute("id");
					getRow(currentRow).getCell(currentCol).getElement().getAttributes().removeAttribute("scope");
					getRow(currentRow).getCell(currentCol).getElement().getAttributes().removeAttribute("headers");
					if (((columnHeaderRows > 0) && (currentRow > 0)) || ((rowHeaderColumns > 0) && (currentCol > 0))) {
						getRow(currentRow).getCell(currentCol).getElement().getAttributes().setAttribute("headers",header.trim());
					}
				}
			}
		}

		//Add summary info to table
		setSummary(summary);
	}
	
	/**
	 * Resizes the column at the given index and its right neighbour after a
	 * column edge has been dragged and returns a selection that needs to be
	 * redrawn.
	 * 
	 * @param index 
	 * 		the index of the column left of the dragged edge
	 * 
	 * @param columnWidth 
	 * 		the old column widths
	 *
	 * @param pt
	 * 		the new width of the left column (x) and of the right column (y)
	 */
	public Selection resizeColumnByDrag(int index, int[] columnWidth, Point pt) {
		try {
			// The dragged widths are taken from a clone, so the caller's array is not changed
			// here.
			int[] oldColumnWidth = (int[]) columnWidth.clone();
			int next = index+1;
			int x = pt.x;
			int y = pt.y;
			getColumnCount();
			int nRows = getRowCount();
			int totalWidth = 0;
			int minx = x-oldColumnWidth[index];
			for (int i = 0; i < oldColumnWidth.length; i++) {
				totalWidth += oldColumnWidth[i];
			}
			// Element 0 of the column attributes holds a percentage width, with 0 meaning none.
			// That case is mapped to -1 so the rescaling below is skipped.
			int colVali[] = getColumnAttributes(index);
			int nextColVali[] = getColumnAttributes(next);
			int colVal = colVali[0]!=0?colVali[0]:-1;
			int colVali_i = nextColVali[0]!=0?nextColVali[0]:-1;
			for (int row = 0; row < nRows; row++){
				Row currentRow = getRow(row);
				// Rows too short to reach the column, and cells spanning several columns, are left
				// unchanged.
				if (currentRow.getSize() > index) {
					Cell cell = currentRow.getCell(index);
					Cell cell2 = null;
					if (currentRow.getSize() > next) {
						cell2 = currentRow.getCell(next);
					}
					if (cell.getColSpan() <= 1) {
						int newnext = -1;
						if (cell.getState() == 1) {
							// If the new width will affect a covered cell's origin cell, 
							// reassign the cell object to the origin cell
							Point origin = cell.getLocation();
							// Omit cases where the left cell's right edge will be resized by the covered cell
							if (cell2 != null && cell2.getState() == 1 &&
							  cell2.getLocation().equals(origin)) {
								continue;	
							}
							int originRowIndex = origin.x;
							// The location holds the column in x and the row in y, so the origin
							// cell's width is set instead of the covered cell's.
							cell = getRow(origin.y).getCell(origin.x);
						}
						// The new left width is capped so the pair never outgrows its old total.
						// For example, old 100 and 150 with x 130 and y 140 gives 250 - 140 = 110.
						int rightWidth = x+y>oldColumnWidth[index]+oldColumnWidth[next]?oldColumnWidth[index]+oldColumnWidth[next]-y:x;
						// Both widths become rounded percentages of the old table width, limited
						// to 1 through 100. With a total of 500, 110 and 140 become 22 and 28.
						int left = Math.round(((float)rightWidth / (float)totalWidth) * 100); 
						int right = Math.round(((float)y / (float)totalWidth) * 100); 
						left = left<1?1:left;
						right = right<1?1:right;
						left = left>100?100:left;
						right = right>100?100:right;
						// When both columns had percentages, the pair is rescaled to keep their
						// old sum. For example, old 25 and 35 against new 22 and 28 adds
						// round(10*22/50) = 4 to the left, giving 26 and 34.
						if (colVali_i != -1 && colVal != -1 && colVali_i+colVal!=left+right) {
							left += Math.round((colVali_i + colVal - (left+right)) * ((float)left/(float)(left+right)));
							right = colVali_i + colVal - left;
						}
						// Each cell keeps the unit it already had: a percentage when its width
						// ends in "%", otherwise a bare pixel number. A covered right cell is not
						// changed.
						if (cell.widthAttr() != null && cell.widthAttr().endsWith("%")) {
							cell.setWidth(left + "%");
						}
						else {
							cell.setWidth((new Integer(rightWidth)).toString());
						}
						if (cell2 != null && cell2.getState() != 1) {
							if (cell2.widthAttr() != null && cell2.widthAttr().endsWith("%")) {
								cell2.setWidth(right + "%");
							}
							else {
								cell2.setWidth((new Integer(y)).toString());
							}
						}
					}
				}
			}
			return new Selection(getStartIndex(), getSpanSize(), getRowBounds(), Selection.GROUP);
		}
		catch (Throwable thrown) {
			// Any throwable is passed to rethrow, and what that returns is thrown.
			throw rethrow(thrown);
		}
	}

	public void clearCurrentRow() {
		// Drops the element's parsed style, the currentRow alignment and the style entries in its
		// attribute list.
		attributes.setStyle((Style) null);
		this.currentRow = null;
		AttributeList.clearStyle(attributes.getAttributes());
	}

	public void setAttributes(Hashtable attrs) {
		// Copies the whole table into the attribute list directly, so style is not parsed and
		// width keeps any "px" suffix, unlike setAttribute.
		attributes.getAttributes().setAll(attrs);
	}

	/**
	 * Inserts a new table at the specified offset, splitting the paragraph
	 * there if needed, and returns the selection covering the inserted
	 * paragraphs.
	 */
	public Selection insertTable(int offset) throws Exception {
		locked = true;
		int firstCellOffset = offset;
		Vector paragraphs = new Vector<>();
		int rowCount = context.getRows();
		int columns = context.getColumns();
		Paragraph paragraph = content.getParagraphAt(offset);
		Paragraph splitParagraph = null;
		int shift = 0;
		int breakOffset = offset;
		boolean reuseParagraph = false;
		boolean shifted = false;
		boolean splitAtEnd = false;
		// An offset inside a paragraph splits it with a new line character. The one exception is
		// the paragraph's last position when another paragraph follows, where the table simply
		// goes after it. At a paragraph start, nothing is split and the table goes before that
		// paragraph.
		if (paragraph.getStart() != offset) {
			if (paragraph.getEnd() - 1 != offset || owner.getNextParagraph(paragraph) == null) {
				// The shift returned by prepareInsert moves the break offset and is added again to
				// the split position below.
				shift = ((HtmlDocument) owner).prepareInsert(offset);
				breakOffset += shift;
				((HtmlDocument) owner).textBuffer.insert(breakOffset, new TextChar('\n', paragraph.getElement()));
				content.adjustOffsets(breakOffset, 1);
				if (shift != 0) {
					shifted = true;
				}
				splitAtEnd = content.canSplit(owner, paragraph, breakOffset + shift + 1);
				splitParagraph = content.splitParagraph(breakOffset + shift + 1, paragraph, owner, true, shifted);
				// If the paragraph lies inside another table cell, that cell now ends at the
				// split-off paragraph.
				Cell enclosingCell = (Cell) owner.findCell(splitParagraph.getElement(), null, null, null);
				if (enclosingCell != null) {
					enclosingCell.setEnd(splitParagraph);
				}
				((HtmlDocument) owner).finishInsert(breakOffset);
			}
			// The preceding paragraph is part of the returned bounds, and the cells start just
			// past it.
			paragraphs.addElement(paragraph);
			firstCellOffset = firstCellOffset + shift + 1;
		}
		String valign = context.getVerticalAlign();
		HtmlElement table = new HtmlElement("table");
		// From here on, the attribute methods of this layout act on the new table element.
		setTableElement(table);
		HtmlDocument document = (HtmlDocument) owner;
		boolean merged = insertTableElement(paragraph, splitParagraph, table, (HtmlDocument) owner, offset, reuseParagraph, splitAtEnd);
		Hashtable classStyles = document.styleRegistry.getClassStyles();
		Hashtable idStyles = document.styleRegistry.getIdStyles();
		table.initStyles(classStyles, idStyles, document.styleContext);
		TableLayout followingTable = null;
		// Both the following paragraph and, when nothing was split, any table at the first cell
		// offset are read before the cell paragraphs are created.
		Paragraph nextParagraph = owner.getNextParagraph(paragraph);
		if (splitParagraph == null) {
			followingTable = owner.getTableAt(firstCellOffset);
		}
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			HtmlElement tr = new HtmlElement("tr");
			Row row = new Row(tr);
			table.appendChild((Node) tr);
			tr.initStyles(classStyles, idStyles, document.styleContext);
			for (int colIndex = 0; colIndex < columns; colIndex++) {
				HtmlElement td = new HtmlElement("td");
				// Each empty cell takes one character, in row-major order. With firstCellOffset 10
				// and 3 columns, row 1 column 2 starts at 15.
				int cellOffset = firstCellOffset + rowIndex * columns + colIndex;
				Cell cell = new Cell(context.getCellWidth(), context.getCellHeight(), 0, td);
				if (valign != null) {
					cell.setAttribute("valign", valign);
				}
				tr.appendChild((Node) td);
				td.initStyles(classStyles, idStyles, document.styleContext);
				// paragraph is reused, so after the loops it holds the last cell's paragraph,
				// which the steps below rely on.
				paragraph = cell.createParagraph(cellOffset);
				paragraphs.addElement(paragraph);
				row.addCell(cell);
			}
			addRow(row);
		}
		// A table found at the first cell offset that is not inside the new table has its first
		// cell's start set to the former next paragraph. Its end is set to the paragraph at the
		// end of the last new cell.
		if (followingTable != null && !attributes.contains((Node) followingTable.getElement())) {
			Cell firstCell = followingTable.getFirstRow().getCellAt(0);
			firstCell.setStart(nextParagraph);
			firstCell.setEnd(owner.getParagraph(paragraph.getEnd()));
		}
		Paragraph afterTable = owner.getNextParagraph(paragraph);
		if (afterTable != null) {
			paragraphs.addElement(afterTable);
		}
		Paragraph[] bounds = new Paragraph[paragraphs.size()];
		paragraphs.copyInto(bounds);
		// Counts the new cell characters plus the inserted break. A 2 by 3 table at a paragraph
		// start gives 6, and after a split with zero shift gives 7. A merge from
		// insertTableElement removes one.
		int length = rowCount * columns + firstCellOffset - breakOffset + 2 * shift;
		if (merged) {
			length--;
		}
		Selection selection = new Selection(offset, length, bounds, Selection.INSERT);
		selection.setTable(this);
		return selection;
	}

	/**
	 * Spreads 100% evenly over the cells of each row when the table width
	 * is given as a percentage.
	 */
	public void distributePercentWidths() {
		// Runs only when the settings ask for percentage widths, no explicit cell width was
		// requested and the table width is a percentage.
		if (owner.getSettings().usePercentWidths() && context.getCellWidth() == null) {
			String width = getSpecifiedWidth();
			if (width != null && width.indexOf("%") != -1) {
				int rowCount = getRowCount();
				int columns = getColumnCount();
				// Each cell gets 100 / columns. The remainder goes one per cell to the rightmost
				// cells, so 3 columns give 33, 33 and 34.
				int share = 100 / columns;
				for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
					Cell[] cells = getRow(rowIndex).getCells();
					// The remainder is reset for every row, so each row is balanced on its own.
					int rest = 100 % columns;
					for (int cellIndex = cells.length - 1; cellIndex >= 0; cellIndex--) {
						if (0 < rest--) {
							cells[cellIndex].setWidth(new StringBuffer().append(1 + share).append("%").toString());
						} else {
							cells[cellIndex].setWidth(new StringBuffer().append(share).append("%").toString());
						}
					}
				}
				return;
			}
			return;
		}
	}

	/**
	 * Sets the width attribute of every cell from the measured column
	 * widths.
	 */
	public Selection fixColumnWidths() {
		int columns = getColumnCount();
		String[] widths = new String[columns];
		// Column widths are measured at the table's layout width, and the measurer is disposed
		// right after.
		TableMeasurer measurer = new TableMeasurer(this, null);
		int[] measured = measurer.measureColumns(getLayoutWidth());
		measurer.dispose();
		formatPixelWidths(measured, widths);
		String[] newWidths = resolveColumnWidths(widths);
		// A null result from resolving the widths ends the call with no cell changed and no
		// selection.
		if (newWidths == null) {
			return null;
		}
		int rowCount = getRowCount();
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			Row row = getRow(rowIndex);
			for (int colIndex = 0; colIndex < columns; colIndex++) {
				if (getRow(rowIndex).getSize() > colIndex) {
					Cell cell = row.getCell(colIndex);
					int width = parseSize(newWidths[colIndex]);
					if (cell.getColSpan() > 1) {
						// A spanning cell gets the sum of the widths of the columns it covers,
						// stopping at the last column. For example, a colspan 2 at column 1 over
						// widths 100, 120 and 80 gets 200.
						for (int span = 1; span < cell.getColSpan() && newWidths.length > span + colIndex; span++) {
							width += parseSize(newWidths[colIndex + span]);
						}
					}
					// The total is written in the form that formatSizeValue uses for percentages.
					cell.setAttribute("width", formatSizeValue(false, width));
				}
			}
		}
		return new Selection(getStartIndex(), getSpanSize(), getRowBounds(), Selection.GROUP);
	}

	private void collectColumnWidths(String[] widths) {
		for (int colIndex = 0; colIndex < widths.length; colIndex++) {
			int[] columnAttributes = getColumnAttributes(colIndex);
			// A nonzero element 0 is taken as a percentage. Otherwise element 1 is used in pixel
			// form.
			if (columnAttributes[0] != 0) {
				widths[colIndex] = formatSizeValue(false, columnAttributes[0]);
			} else {
				widths[colIndex] = formatSizeValue(true, columnAttributes[1]);
			}
		}
	}

	private void formatPixelWidths(int[] pixels, String[] widths) {
		for (int colIndex = 0; colIndex < widths.length; colIndex++) {
			// Each measured pixel width is formatted in pixel form. The pixel array must hold at
			// least as many entries as widths.
			widths[colIndex] = formatSizeValue(true, pixels[colIndex]);
		}
	}
}
