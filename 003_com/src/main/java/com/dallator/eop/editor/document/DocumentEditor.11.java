package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorModel;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.util.StyleImageUtil;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Table, cell, hr and link attribute editing. Each setter executes its command on the editor's
 * command stack before changing the model.
 */
public class DocumentEditor implements DocumentContext {

	protected boolean modified = false;
	protected EditorSettings editor;
	protected HtmlDocument context;
	protected CharacterList text2;
	protected BlockList blocks;
	protected TextAttributes builder;
	protected ListFormatter caret;
	protected String text = new String();
	public static final Integer FIVE = new Integer(5);
	public static final Integer SEVEN = new Integer(7);

	DiffTracker clipboard;

	/**
	 * Create new command for horizontal rule element at the given offset and execute it.
	 * Update properties of the hr element on document model.
	 *
	 * @param offset offset of the hr
	 * @param attributes attributes for the hr to be set
	 * @return the changed range, or null if the hr cannot be changed.
	 */
	public ItemGroup setHrAttributes(int offset, Hashtable attributes) {
		// null tells the caller the hr at this offset may not be changed; nothing is recorded.
		if (!canRemove(offset, 1, false)) {
			return null;
		}
		// store old attributes
		Hashtable old = new Hashtable();
		HorizontalRuleElement hr = (HorizontalRuleElement) getChar(offset);
		// Snapshot every current style-sheet property before the command runs, so the command
		// receives the values as they were.
		for (java.util.Iterator it = hr.getStyleSheet().getMap().keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			old.put(key, hr.getProperty(key));
		}
		editor.getCommandStack().execute(EditOps.createCommand(13, 2, editor, offset, 1, old));

		boolean needApplyStyle = false;
		if (!attributes.isEmpty()) {
			// Removes entries from the caller's table that are not allowed for hr or have an empty
			// value. The map is changed in place, and an empty value never clears an existing
			// property.
			for (java.util.Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
				Map.Entry attr = (Map.Entry) it.next();
				String key = (String) attr.getKey();
				if (hasAttribute("hr", key)) {
					if (0 < ((String) attr.getValue()).length()) {
						// A change to style, class or id requires the parent's styles to be
						// recomputed, not just the hr's properties.
						if (!needApplyStyle && (key.equals("style") || key.equals("class") || key.equals("id"))) {
							needApplyStyle = true;
						}
						continue;
					}
				} else {
					System.out.println(key + " attribute is not allowed for hr element");
				}
				it.remove();
			}
			if (!attributes.isEmpty()) {
				hr.setProperties(attributes);
			}
		}
		if (needApplyStyle) {
			DocumentUtils.applyStyleRecursive((Element2)hr.getParent(), context.getIds(), context.getNames(), editor);
		}
		return new ItemGroup(offset, 1, getCellRange(offset, 1), ItemGroup.GROUP);
	}

	public Hashtable getTableAttributes(TableGrid table) {
		return table.describeSection(editor.getModel().getLines(), editor.getModel().getFlags());
	}

	/**
	 * Reads a span entry stored as a Vector of [value, apply flag].
	 */
	private int getIntAttribute(String key, Hashtable attributes) {
		int value = 1;
		Object span = null;
		//get span attribute
		if ((attributes.get(key) instanceof java.util.Vector) && Boolean.TRUE.equals(((java.util.Vector)attributes.get(key)).get(1))) {
			span = ((java.util.Vector)attributes.get(key)).get(0);
			if (span instanceof String) {
				try {
					// Parsed spans are clamped to at least 1: "0" or "-2" give 1, and "3" gives 3.
					// A non-number, a missing entry or an unset flag also gives 1.
					value = Math.max(1, Integer.parseInt((String) span));
				} catch (NumberFormatException ex) {
				}
			}
		}
		return value;
	}

	public ItemGroup setCellAttributes(TableGrid table, int offset, java.util.Vector headerAttribute, Hashtable attributes) {
		Selectable command;
		java.util.List cellList = null;
		if (table == null) {
			table = lookupRange(offset);
		} else {
			cellList = editor.getModel().getLines();
		}
		int cellOffset = -1;
		int cellLength = -1;
		//get column span attribute
		int colSpanVal = getIntAttribute("colspan", attributes);
		int rowSpanVal = getIntAttribute("rowspan", attributes);
		boolean applySpan = false;
		// The multi-cell path runs only for an explicit table with more than one selected point.
		// Each point holds the column in x and the row in y.
		if ((cellList != null) && (cellList.size()>1)) {
			//initialize command for attribute modification
			command = EditOps.createCommand(10, 10, editor, table.getTopOffset(), table.getTableHeight(), null);
			editor.getCommandStack().execute(command);
			TableGrid.Cell lastCell = null;
			for (int i=0;i<cellList.size();i++) {
				Point point = (Point)cellList.get(i);
				TableGrid.Cell cell = table.getRow(point.y).getCell(point.x);
				// Cells in merge state 1 are skipped for both the span check and the attribute
				// changes.
				if (cell.getMergeState() != 1) {
					if (!applySpan) {
						// Once any cell's span differs from the requested span, the flag stays
						// set. Spans of 0 or less count as 1, so a cell with colspan 0 and a
						// request of 1 does not trigger respanning.
						applySpan = (rowSpanVal!=Math.max(1,cell.getRowSpan()) || colSpanVal!=Math.max(1,cell.getColSpan()));
					}
					applyCellAttributes(cell,headerAttribute,attributes);
					if (cellOffset == -1) {
						cellOffset = cell.getStartPosition();
					}
					lastCell = cell;
				}
			}
			// The range runs from the first applied cell's start to the last applied cell's end,
			// so it relies on the selected points being in document order.
			cellLength = lastCell.getEndPosition() - cellOffset;
		} else { //single cell
			//nesting depth of the table
			int cellDepth = DocumentUtils.countNestedTables(table);
			TableGrid.Cell cell = table.getCellAt(offset);
			cellOffset = cell.getStartPosition();
			cellLength = cell.getEndPosition() - cellOffset;
			applySpan = (rowSpanVal!=Math.max(1,cell.getRowSpan()) || colSpanVal!=Math.max(1,cell.getColSpan()));
			if (applySpan) {
				// When spans change, the command covers the whole cell range. Otherwise it holds
				// the cell and its nesting depth with length 0.
				command = EditOps.createCommand(10, 10, editor, cellOffset, cellLength, null);
			} else {
				java.util.List ref = new java.util.ArrayList(2);
				ref.add(cell);
				ref.add(new Integer(cellDepth));
				command = EditOps.createCommand(10, 10, editor, offset, 0, ref);
			}
			//initialize command for attribute modification
			editor.getCommandStack().execute(command);
			applyCellAttributes(cell,headerAttribute,attributes);
		}
		//release command reference
		command.setData(null);
		// Spans are rebuilt only after all attributes are applied, and removeSpanned runs before
		// fillSpans.
		if (applySpan) {
			table.removeSpanned();
			table.fillSpans();
		}
		editor.setCustomColors((Vector)attributes.get("customcolor"));
		return new ItemGroup(cellOffset, cellLength, getCellRange(cellOffset, cellLength), ItemGroup.INTERMEDIATE);
	}

	private void applyCellAttributes(TableGrid.Cell cell, java.util.Vector headerAttribute, Hashtable attributes) {
		boolean needApplyStyle = false;
		// Attributes are written before the tag name changes and before the recursive style run,
		// so the regenerated style sees them.
		cell.reset();
		//set cell's table attributes before regeneration of tr/td/th's style
		for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
			String attr = (String)e.nextElement();
			if (attr.equals("style") || attr.equals("class")) {
				// record applying stylesheet flag
				needApplyStyle = true;
			}
			if (attributes.get(attr) != null) {
				java.util.Vector setAttr = (java.util.Vector)attributes.get(attr);
				// The apply flag is compared by reference, so only the Boolean.TRUE instance marks
				// an entry as applied. Any other value, including FALSE, leaves the cell attribute
				// untouched.
				boolean applyCell = (Boolean)setAttr.elementAt(1) == Boolean.TRUE;
				if (applyCell) {
					String attribValue = (String)setAttr.elementAt(0);
					// A null or empty value removes the attribute rather than setting it to an
					// empty string.
					if ((attribValue == null) || (attribValue.length()==0)) {
						cell.setAttribute(attr,null);
					} else {
						cell.setAttribute(attr,attribValue);
					}
				}
			}
		}

		//set cell header attribute before regeneration of tr/td/th's style
		if ((headerAttribute!=null) && (Boolean)headerAttribute.elementAt(1)) {
			if (((String)headerAttribute.elementAt(0)).equals("true")) {
				cell.getParentElement().setTagName("th");
				cell.getParentElement().applyStyle(context.getIds(), context.getNames(), editor);
				cell.setColumnSpan(1);
			} else {
				cell.getParentElement().setTagName("td");
				cell.getParentElement().applyStyle(context.getIds(), context.getNames(), editor);
				cell.setColumnSpan(0);
			}
		}

		// apply specific style to cell element and descendant
		if (needApplyStyle) {
			DocumentUtils.applyStyleRecursive(cell.getParentElement(), context.getIds(), context.getNames(), editor);
		}
	}


	public Hashtable getCellAttributes(TableGrid table, int offset) {
		EditorModel model;
		// The section description is used only when the model is empty and its document node is
		// this table. Otherwise the attributes of the column at offset are returned.
		if (null != table && (model = editor.getModel()).isEmpty() && model.getDocumentNode(false) == table) {
			return table.describeSection(editor.getModel().getLines(), offset);
		}
		return table.collectColumnAttributes(table.getCellIndexAt(offset));
	}


	/**
	 * Returns null when no table covers offset.
	 */
	public ArrayList getCellList(int offset, int length) {
		ArrayList cellList = null;
		TableGrid table = lookupRange(offset);
		if (null != table) {
			return table.collectCellsAlongAxis(offset, length);
		}
		return cellList;
	}

	public ItemGroup setColumnAttributes(Hashtable attr) {
		java.util.Map marks = editor.getModel().getBookmarks();
		if (marks == null) {
			return null;
		}
		// Depends on the bookmark entries "tablereference" (the table) and "col" (a list of
		// Integer column indexes). Returns null when there are no bookmarks.
		TableGrid table = (TableGrid)marks.get("tablereference");
		java.util.List cellList = (java.util.List)marks.get("col");
		Selectable command;
		java.util.List newList = new java.util.ArrayList(3);
		newList.add(table);
		newList.add(new Integer(DocumentUtils.countNestedTables(table)));
		// The command gets a read-only view of the model's lines, not a copy.
		newList.add(java.util.Collections.unmodifiableList(editor.getModel().getLines()));
		//initialize command for attribute modification
		command = EditOps.createCommand(10, 9, editor, table.getTopOffset(), 0, newList);
		editor.getCommandStack().execute(command);
		boolean needApplyStyle = false;
		for (Enumeration e = attr.keys(); e.hasMoreElements();) {
			String attrName = (String)e.nextElement();
			if (attrName.equals("style") || attrName.equals("class")) {
				needApplyStyle = true;
			}
			if (attr.get(attrName) != null) {
				java.util.Vector setAttr = (java.util.Vector)attr.get(attrName);
				boolean applyCol = (Boolean)setAttr.elementAt(1) == Boolean.TRUE;
				if (applyCol) {
					for (int i = 0; i<cellList.size(); i++) {
						table.setColumnAttribute(((Integer)cellList.get(i)).intValue(),attrName,(String)setAttr.elementAt(0));
					}
				}
			}
		}
		if (needApplyStyle) {
			DocumentUtils.applyStyleRecursive(table.getTableNode(), context.getIds(), context.getNames(), editor);
		}
		ItemGroup item =new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.GROUP);
		editor.setCustomColors((Vector)attr.get("customcolor"));
		return item;
	}

	public ItemGroup setRowAttributes(Hashtable attr) {
		// Row edits read getMarks, where the "row" entry lists Integer row indexes.
		java.util.Map marks = editor.getModel().getMarks();
		if (marks == null) {
			return null;
		}
		TableGrid table = (TableGrid)marks.get("tablereference");
		java.util.List cellList = (java.util.List)marks.get("row");
		java.util.List newList;
		Object type;
		// A "tablerowgroup" change hands the table itself to the command. Other changes hand it
		// the table, its nesting depth and the lines.
		if (attr.containsKey("tablerowgroup")) {
			type = table;
		} else {
			newList = new java.util.ArrayList(3);
			newList.add(table);
			newList.add(new Integer(DocumentUtils.countNestedTables(table)));
			newList.add(java.util.Collections.unmodifiableList(editor.getModel().getLines()));
			type = newList;
		}
		Selectable command = EditOps.createCommand(10, 8, editor, editor.getModel().getFlags(), 0, type);
		//initialize command for attribute modification
		editor.getCommandStack().execute(command);
		// Only a command that holds the table itself keeps its reference for release at the end.
		// For the list form the local is dropped, so setData(null) is never called on it.
		if ( type != table ) {
			command = null;
		}
		boolean needApplyStyle = false;
		for (Enumeration e = attr.keys(); e.hasMoreElements();) {
			String attrName = (String)e.nextElement();
			if (attrName.equals("style") || attrName.equals("class") || "tablerowgroup".equals(attrName)) {
				needApplyStyle = true;
			}
			if (attr.get(attrName) != null) {
				// A failing entry, such as one of the wrong type, is skipped so the remaining
				// attributes are still applied.
				try {
					java.util.Vector setAttr = (java.util.Vector)attr.get(attrName);
					boolean applyRow = (Boolean)setAttr.elementAt(1) == Boolean.TRUE;
					if (applyRow) {
						if ("tablerowgroup".equals(attrName)) {
							// Moves all listed rows into the section named by the value.
							table.moveRowsToSection(cellList, setAttr.elementAt(0));
						} else {
							for (int i = 0; i<cellList.size(); i++) {
								table.setRowAttribute(((Integer)cellList.get(i)).intValue(),attrName,(String)setAttr.elementAt(0));
							}
						}
					}
				} catch (Exception ex) {
				}
			}
		}
		if (needApplyStyle) {
			DocumentUtils.applyStyleRecursive(table.getTableNode(), context.getIds(), context.getNames(), editor);
		}
		ItemGroup item =new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.GROUP);
		editor.setCustomColors((Vector)attr.get("customcolor"));
		if (null != command) {
			command.setData(null);
		}
		return item;
	}

	public ItemGroup setColumnCellAttributes(TableGrid table, int offset, Hashtable attr) {
		if (table == null) {
			table = lookupRange(offset);
		}
		int colIndex = table.getCellIndexAt(offset);
		java.util.List cellList = new java.util.ArrayList(3);
		cellList.add(table);
		cellList.add(new Integer(DocumentUtils.countNestedTables(table)));
		int rowCount = table.getRowCount();
		java.util.List tempList = new java.util.ArrayList(rowCount);
		cellList.add(tempList);
		for (int i = 0; i<rowCount;i++) {
			// Only cells not in merge state 1 are listed, as Points of (column, row).
			if (1 != table.getRow(i).getCell(colIndex).getMergeState()) {
				tempList.add(new Point(colIndex,i));
			}
		}
		editor.getCommandStack().execute(EditOps.createCommand(10, 9, editor, offset, 0, cellList));
		boolean needApplyStyle = false;
		for (Enumeration e = attr.keys(); e.hasMoreElements();) {
			String attrName = (String)e.nextElement();
			// rowspan and colspan are not applied here
			if (!attrName.equalsIgnoreCase("rowspan") && !attrName.equalsIgnoreCase("colspan")) {
				if (attrName.equals("id") || attrName.equals("style") || attrName.equals("class")) {
					needApplyStyle = true;
				}
				if (attr.get(attrName) != null) {
					java.util.Vector setAttr = (java.util.Vector)attr.get(attrName);
					boolean applyCol = (Boolean)setAttr.elementAt(1) == Boolean.TRUE;
					if (applyCol) {
						table.setColumnAttribute(colIndex,attrName,(String)setAttr.elementAt(0));
					}
				}
			}
		}
		if (needApplyStyle) {
			DocumentUtils.applyStyleRecursive(table.getTableNode(), context.getIds(), context.getNames(), editor);
		}
		ItemGroup item =new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.INTERMEDIATE);
		editor.setCustomColors((Vector)attr.get("customcolor"));
		return item;
	}

	public Hashtable copyCellAttributes(final TableGrid table, int offset) {
		EditorModel model;
		if (null != table && (model = editor.getModel()).isEmpty() && model.getDocumentNode(false) == table) {
			return table.describeSection(editor.getModel().getLines(), offset);
		}
		TableGrid.Row selRow = table.getRow(table.getRowIndexAt(offset));
		// The clone is shallow. The caller can add or remove keys without touching the row, but
		// the values are shared.
		return (Hashtable)selRow.getAttributesSet().clone();
	}

	public ItemGroup setRowCellAttributes(TableGrid table, int offset, Hashtable attr) {
		if (table == null) {
			table = lookupRange(offset);
		}
		TableGrid.Row row = table.getRowAt(offset);
		int rowIndex = table.getRowIndex(row);
		java.util.List rowList = null;
		Object type;
		if (attr.containsKey("tablerowgroup")) {
			type = table;
			rowList = new java.util.ArrayList(1);
			rowList.add(new Integer(rowIndex));
		} else {
			java.util.List cellList = new java.util.ArrayList(3);
			cellList.add(table);
			cellList.add(new Integer(DocumentUtils.countNestedTables(table)));
			int cellCount = row.getCellCount();
			java.util.List tempList = new java.util.ArrayList(cellCount);
			cellList.add(tempList);
			for (int i = 0; i<cellCount;i++) {
				if (1 != row.getCell(i).getMergeState()) {
					tempList.add(new Point(i,rowIndex));
				}
			}
			type = cellList;
		}
		Selectable command = EditOps.createCommand(10, 8, editor, offset, 0, type);
		//initialize command for attribute modification
		editor.getCommandStack().execute(command);
		// Only a command that holds the table itself keeps its reference for release at the end.
		// For the list form the local is dropped.
		if ( type != table ) {
			command = null;
		}
		boolean needApplyStyle = false;
		for (Enumeration e = attr.keys(); e.hasMoreElements();) {
			String attrName = (String)e.nextElement();
			// rowspan and colspan are not applied here
			if (!attrName.equalsIgnoreCase("rowspan") && !attrName.equalsIgnoreCase("colspan")) {
				if (attrName.equals("id") || attrName.equals("style") || attrName.equals("class") || "tablerowgroup".equals(attrName)) {
					needApplyStyle = true;
				}
				if (attr.get(attrName) != null) {
					try {
						java.util.Vector setAttr = (java.util.Vector)attr.get(attrName);
						boolean applyRow = (Boolean)setAttr.elementAt(1) == Boolean.TRUE;
						if (applyRow) {
							if ("tablerowgroup".equals(attrName)) {
								table.moveRowsToSection(rowList, setAttr.elementAt(0));
							} else {
								table.setRowAttribute(rowIndex,attrName,(String)setAttr.elementAt(0));
							}
						}
					} catch (Exception ex) {
					}
				}
			}
		}
		if (needApplyStyle) {
			DocumentUtils.applyStyleRecursive(table.getTableNode(), context.getIds(), context.getNames(), editor);
		}
		ItemGroup item =new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.INTERMEDIATE);
		editor.setCustomColors((Vector)attr.get("customcolor"));
		if (null != command) {
			command.setData(null);
		}
		return item;
	}

	public Hashtable getAllAttributes(final TableGrid table) {
		Hashtable result = new Hashtable();
		for (java.util.Iterator iter = table.getAttributeSet().getMap().keySet().iterator(); iter.hasNext();) {
			String attr = (String)iter.next();
			result.put(attr, table.getAttribute(attr));
		}
		return result;
	}

	public Hashtable getAttributes(final TableGrid table) {
		return table.collectAllAttributes();
	}

	public ItemGroup setTableAttributes(TableGrid table, int offset, Hashtable attr) {
		if (table == null) {
			table = lookupRange(offset);
		}
		int tableDepth = DocumentUtils.countNestedTables(table);
		java.util.List tableRef = new java.util.ArrayList();
		tableRef.add(table);
		tableRef.add(new Integer(tableDepth));
		// The command is executed before refreshAttributes and before any change.
		editor.getCommandStack().execute(EditOps.createCommand(10, 7, editor, offset, 0, tableRef));
		table.refreshAttributes();
		Hashtable tableAttr = (Hashtable) attr.get("tableAttributes");
		Hashtable cellAttr = (Hashtable) attr.get("cellAttributes");
		// Table attributes must be present. Cell attributes are optional, and the caption is
		// updated only when they are given.
		Collection allowedAttr = getAllowedChildren("table");
		String text;
		for (java.util.Iterator iter = tableAttr.entrySet().iterator(); iter.hasNext();) {
			Map.Entry attrEle = (Map.Entry) iter.next();
			String attrKey = (String) attrEle.getKey();
			if (allowedAttr.contains(attrKey)) {
				text = (String) attrEle.getValue();
				// Empty values are skipped, so they never clear an existing table attribute.
				if (0 < text.length()) {
					table.setTableAttribute(attrKey, text);
				}
			} else {
				System.out.println(attrKey + " attribute is not allowed for table element");
			}
		}
		if (null != cellAttr) {
			for (java.util.Iterator iter = cellAttr.entrySet().iterator(); iter.hasNext();) {
				Map.Entry attrEle = (Map.Entry) iter.next();
				String attrKey = (String) attrEle.getKey();
				java.util.Vector setAttr = (java.util.Vector)attrEle.getValue();
				if (setAttr.elementAt(1) == Boolean.TRUE) {
					Object value = setAttr.firstElement(); // string value
					table.setAttributeOnAllRows(attrKey, (null == value) ? null : (String) value);
				}
			}
			setCaption(table, offset, attr);
		}
		// The whole table is always restyled, whatever attributes changed.
		DocumentUtils.applyStyleRecursive(table.getTableNode(), context.getIds(), context.getNames(), editor);
		return new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.GROUP);
	}

	public ItemGroup setCaption(TableGrid table, int offset, Hashtable attr) {
		ItemGroup item = null;

		EditorSettings ed;
		// A negative offset adds a new caption when allowed. A command is recorded at the table
		// top, the caption text and attribute are cleared and swapped, and the later setText gets
		// no editor. Only this path returns a range; otherwise the result is null.
		if ((0 > offset) && editor.canAddCaption()) {
			offset = table.getTopOffset();
			Span[] s = getCellRange(offset, 1);
			item = new ItemGroup(offset, 1, s, ItemGroup.GROUP);
			int tableDepth = DocumentUtils.countNestedTables(table);
			java.util.List tableRef = new java.util.ArrayList();
			tableRef.add(table);
			tableRef.add(new Integer(tableDepth));
			editor.getCommandStack().execute(EditOps.createCommand(10, 7, editor, offset, 0, tableRef));
			table.setText((String)null, (EditorSettings)null);
			table.setAttribute((String)null, (String)null);
			table.swapTexts();
			ed = null;
		} else {
			ed = editor;
		}

		String text = (String) attr.get("caption");
		table.setText(text, ed);
		// A null caption removes the caption attribute. Otherwise captionalign may be a Map of
		// attributes or a single align value.
		if (null == text) {
			table.setAttribute((String)null, (String)null);
		} else {
			Object obj = attr.get("captionalign");
			if (obj instanceof Map) {
				table.setAttributes((Map) obj);
			} else {
				table.setAttribute("align", (String) obj);
			} 
		}
		return item;
	}

	public ItemGroup clearCells(TableGrid table, int offset) {
		int tableDepth = DocumentUtils.countNestedTables(table);
		java.util.List tableRef = new java.util.ArrayList();
		tableRef.add(table);
		tableRef.add(new Integer(tableDepth));
		editor.getCommandStack().execute(EditOps.createCommand(10, 7, editor, offset, 0, tableRef));
		// The command is recorded before the contents are cleared.
		table.clearContents();
		table.setCleared(true);
		return new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.GROUP);
	}

	int moveCell(Span from, Span to) {
		// True when the source element is an hr. An hr source is never treated as left or top.
		boolean brRemoved = ((Element2) from.getElement()).getTagName().equals("hr");
		boolean leftorTop = (from.getKind() == 1) && (from.getLevel() == 6) && !brRemoved;
		// For left or top moves, the removed character sits one before the source index; otherwise
		// it sits one before the target index.
		int offset = leftorTop? from.getIndex() - 1: to.getIndex() - 1;
		// Order matters here. The block moves and the target is detached before the character is
		// removed and later offsets are adjusted by 1. The blocks are relinked only for left or
		// top moves.
		blocks.moveBlock(from, to);
		blocks.detach(to);
		text2.removeAt(offset);
		blocks.adjustAt(offset, 1);
		if ( leftorTop ) {
			blocks.linkBlocks(to, from);
		}
		return offset;
	}

	public ItemGroup splitCell(int offset, int spanSize, boolean vertical) {
		ItemGroup item = null;
		TableGrid table = lookupRange(offset);
		int rowIndex = table.getRowIndexAt(offset);
		int colIndex = table.getRow(rowIndex).getColumnAt(offset);
		//initialize command for attribute modification
		Selectable command = EditOps.createCommand(10, 12, editor, offset, 0, table);
		editor.getCommandStack().execute(command);
		if (vertical) {
			item = table.layoutCells(new Point(colIndex, rowIndex), spanSize);
		} else {
			int textWidth = editor.getViewBounds().getSize().width;
			// Horizontal splits cap the width at the view width. For example, a table 1200 wide in
			// an 800 wide view is split using 800.
			int width = StyleImageUtil.parseLength(table.getWidth(), textWidth);
			if (width > textWidth) {
				width = textWidth;
			}
			item = table.spanCells(new Point(colIndex, rowIndex), spanSize, width);
		}
		editor.getView().refresh(table, false);
		//release command reference
		command.setData(null);
		return item;
	}

	/**
	 * Length is not used. Only an anchor at offset yields an element; otherwise the result is
	 * null.
	 */
	private Element2 getLinkElement(int offset, int length) {
		CharacterNode ce;
		Element2 link = null;
		if (((ce=getChar(offset)) instanceof AnchorNode)
				&& (null != (link = ((AnchorNode) ce).getAnchorElement()))) {
		}
		return link;
	}

	public ItemGroup[] setLink(int offset, int length, Hashtable atts, boolean namedLink) {
		Hashtable oldAtts = null;
		Element2 link = getLinkElement(offset, length);

		if (null != link) {
			Hashtable links = new Hashtable();
			// Old attributes with null values are left out of the snapshot.
			for (Iterator it = link.getAttributes().getMap().entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				Object value = e.getValue();
				if (null != value) {
					links.put(e.getKey(), value);
				}
			}
			// store old linkattrs
			oldAtts = new Hashtable();
			oldAtts.put("linkattribute", links);
		}
		boolean isCursor = 0 == length;
		Selectable command = null;
		// A command is recorded before the change only for a non-named link that already exists or
		// is inserted at the cursor. Named links never record one here.
		if (!namedLink && (null != link || isCursor)) {
			command = EditOps.createCommand(8, 2, editor, offset, length, oldAtts);
			editor.getCommandStack().execute(command);
		}
		
		// result[0] is set only for a cursor insertion, and result[1] only when a new link is
		// created. Either may be null.
		ItemGroup[] result = new ItemGroup[2];
		ItemGroup group = null;
		boolean addCaption = false;
		
		// handle insertion of a link on cursor
		if (isCursor) {
			// At the cursor a placeholder image is inserted first. The offset moves to it, and the
			// link then covers that one character.
			group = insertLinkedImage(offset, editor.getResources().getBaseUrl(), "icons/eb.gif", null, 0);
			offset = group.getIndex();
			result[0] = group;
			CharacterNode ce = getChar(offset);
			// set placeholder char
			ce.setCharacter('b');
			length = 1;
			if (editor.canAddCaption()) {
				String ins = getDiffType((Element2) ce.getParent());
				// The link is flagged as an insertion only when captions are allowed and the
				// parent has no diff type.
				addCaption = null == ins || 0 >= ins.length();
			}
		}

		if (!namedLink) {
			Collection allowedAttr = getAllowedChildren("a");
			// Removes every empty value and every attribute not allowed on a from the caller's
			// table. The insertion flag below is added after filtering, so it is always kept.
			for (java.util.Iterator iter = atts.entrySet().iterator(); iter.hasNext();) {
				Map.Entry attrEle = (Map.Entry) iter.next();
				if (0 < ((String) attrEle.getValue()).length()) {
					String attrKey = (String) attrEle.getKey();
					if (allowedAttr.contains(attrKey)) {
						continue;
					}
					System.out.println(attrKey + " attribute is not allowed for a element");
				}
				iter.remove();
			}
			// flag the link as an insertion
			if (addCaption) {
				atts.put("rodiff:insert", "true");
			}
		}

		link = getLinkElement(offset, length);
		if (null == link) {
			// no link below cursor, create a new one
			Element2 lnk = new Element2("a");
			AttributeSet2 lat = lnk.getAttributes();
			for (java.util.Iterator iter = atts.entrySet().iterator(); iter.hasNext();) {
				Map.Entry attrEle = (Map.Entry) iter.next();
				lat.setAttribute((String) attrEle.getKey(), (String) attrEle.getValue());
			}
			RangeEditor ree = new RangeEditor(this, lnk, null);
			Point s = null;
			Selectable scom = null;
			//check selection
			if (!namedLink && (null == command)) {
				s = new Point(offset, offset + length);
				ree.expandSelection(s);
				java.util.Hashtable ctx = new java.util.Hashtable();
				ctx.put("linkselection", s);
				scom = EditOps.createCommand(8, 2, editor, offset, length, ctx);
			}
			group = processRange(offset, length, ree);
			if (null != ree.getSelection() && null != scom) {
				// selection added to model
				editor.getCommandStack().getController().execute(scom);
			}
			result[1] = group;
			editor.getModel().setOffset(offset);
		} else {
			// link exists, update attribs
			editor.getModel().setOffset(offset);
			AttributeSet2 lat = link.getAttributes();
			// An existing link has its attributes overwritten, but none are removed.
			for (java.util.Iterator iter = atts.entrySet().iterator(); iter.hasNext();) {
				Map.Entry attrEle = (Map.Entry) iter.next();
				String val = (String) attrEle.getValue();
				lat.setAttribute((String) attrEle.getKey(), val);
			}
			DocumentUtils.applyStyleRecursive(link, context.getIds(), context.getNames(), editor);
		}
		return result;
	}

}
