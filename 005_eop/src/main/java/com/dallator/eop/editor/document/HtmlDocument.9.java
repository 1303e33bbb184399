/*
 * Implements table editing and style lookup for an HTML document model. Table operations (insert,
 * row and column removal, whole-table deletion) register a DocumentEdit with the editor's undo
 * manager before changing anything, then call finish on it once the TableLayout work is done. They
 * return a Selection for the caller to refresh or select. Top-level tables are kept in the blocks
 * vector, while nested tables become children of their enclosing cell. The style methods match the
 * element at an offset against the editor's stylesheet, and resolveStyle fills in missing property
 * values from tag lists, class lists and built-in tag styles.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.css.ContentLoader;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.Node2;
import com.dallator.eop.editor.document.style.AttributeSet2;
import com.dallator.eop.editor.document.style.HtmlStyleSheet;
import com.dallator.eop.editor.document.style.StyleItem;
import com.dallator.eop.editor.document.style.StyleRule;
import com.dallator.eop.editor.util.ElementList;
import com.dallator.eop.editor.util.ImageFactory;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HtmlDocument implements DocumentModel {

	/**
	 * Public edit flag. It is not read or written by any method shown here.
	 */
	public boolean modified = false;

	protected boolean dirty = false;

	protected EditorContext editor;

	/**
	 * TableLayout objects appended by addBlock; countCells sums over every entry, so anything else
	 * stored here breaks that cast.
	 */
	protected Vector blocks;

	protected Segment currentElement;

	protected CellResolver cellResolver;

	public static Integer COLOR_SELECT = new Integer(0);

	public static Integer FONT_FACE_KEY = new Integer(2);

	public static Integer FIVE_VALUE = new Integer(5);

	public static Integer FONT_SUBSCRIPT = new Integer(6);

	public Vector entries = null;

	public int count = 0;

	/**
	 * Returns null without changes when the one-character range at offset is invalid. Otherwise it
	 * returns the selection from insertRows, shortened by one when a following segment is pulled
	 * into the enclosing cell.
	 */
	public Selection insertTable(int offset, int size, Hashtable tableAttributes, Hashtable attributes, int depth, int rCount, String content, String foo) throws Exception {
		if (!isRangeValid(offset, 1, false)) {
			return null;
		}
		int currentOffset = offset;
		// The path's first entry is the enclosing cell when offset lies inside a table; a null
		// path means the new table is top-level.
		ArrayList path = getTablePath(offset);
		TableLayout.Cell cell = null;
		if (path != null) {
			cell = (TableLayout.Cell) path.get(0);
			path.clear();
		}
		// Merging happens only inside a cell, when the segment at offset has depth 1 and its
		// parent element is not an hr.
		boolean mergeNewTable = cell != null && segmentAt(offset).getDepth() == 1 && !((Element2) segmentAt(offset).getParent()).getTagName().equals("hr");

		TableOwner owner = new TableOwner((String) tableAttributes.get("width"), (String) tableAttributes.get("border"), rCount, depth, (String) attributes.get("width"), (String) attributes.get("height"), (String) tableAttributes.get("cellpadding"), (String) tableAttributes.get("cellspacing"), (String) attributes.get("valign"), (String) tableAttributes.get("bgcolor"), (String) tableAttributes.get("bordercolor"));
		TableLayout table = new TableLayout(this, owner);
		Selection seg = table.insertRows(currentOffset);

		// Top-level tables go through addSortedTable; nested ones are attached to the enclosing
		// cell instead.
		if (cell == null) {
			addSortedTable(table);
		} else {
			cell.addChild(table);
		}

		// The writer is updated before the merge step, which reads segment positions after the new
		// table's span.
		table.getWriter().update();

		if (mergeNewTable) {
			// move the segment following the new table into the enclosing cell
			Segment token = segmentAt(currentOffset + table.getSpanSize());
			removeCharacterAt(token.getStart());
			cell.addChild(token);
			// Removing one character shortens the document by one, so the returned selection end
			// moves back by one as well.
			seg.setEnd(seg.getEnd() - 1);
		}

		if (table != null) {
			Enumeration tableEnum = tableAttributes.keys();
			while (tableEnum.hasMoreElements()) {
				String attrName = (String) tableEnum.nextElement();
				// Only attribute names in the table element's DTD list are applied, and only with
				// non-empty values; other names are printed and ignored.
				if (getDtdAttributeNames("table").contains(attrName)) {
					if (((String) tableAttributes.get(attrName)).length() != 0) {
						table.setAttribute(attrName, (String) tableAttributes.get(attrName));
					}
				} else {
					System.out.println(attrName + " attribute is not allowed for table element");
				}
			}

			Enumeration cellEnum = attributes.keys();
			while (cellEnum.hasMoreElements()) {
				String attrName = (String) cellEnum.nextElement();
				// Every non-empty cell attribute is applied to all rows of the new table.
				if (((String) attributes.get(attrName)).length() != 0) {
					table.setAllRowAttributes(attrName, (String) attributes.get(attrName));
				}
			}

 			if (content != null) {
				table.setParsedContent(content, editor);
			}

			if (foo != null) {
				// Only the four words left, right, top and bottom map to constants; any other
				// non-null value passes -1 to setDepth.
				int alignment = -1;
				if (foo.equals("left")) {
					alignment = TableLayout.KIND_NONE;
				} else if (foo.equals("right")) {
					alignment = TableLayout.ALIGN_START;
				} else if (foo.equals("top")) {
					alignment = TableLayout.ALIGN_END;
				} else if (foo.equals("bottom")) {
					alignment = TableLayout.KIND_FOOTER;
				}
				table.setDepth(alignment);
			}
			// Percent widths are applied last, after attributes and parsed content are in place.
			table.applyPercentWidths();
		}
		return seg;
	}

	public void addBlock(TableLayout table) {
		blocks.addElement(table);
	}

	/**
	 * Adds up the cell counts of every table in blocks, passing the same flag to each.
	 */
	int countCells(boolean all) {
		Enumeration e = blocks.elements();
		int total = 0;
		while (e.hasMoreElements()) {
			total += ((TableLayout) e.nextElement()).countCells(all);
		}
		return total;
	}

	public Selection selectCell(int offset) {
		return selectCellWithLinks(offset, false);
	}

	/**
	 * With withContent false, an undo edit covering the link range is recorded before the
	 * selection is built; with true, no edit is made.
	 */
	public Selection selectCellWithLinks(int offset, boolean withContent) {
		Hashtable elemAttr = new Hashtable();
		Token token = charAt(offset);
		ElementNode elem = (ElementNode) token;

		Hashtable linkAttr = new Hashtable();
		PropertyStore attr = elem.getAttributes();
		for (Enumeration e = attr.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// Null values are skipped because Hashtable rejects null values with a
			// NullPointerException.
			if (attr.get(key) != null) {
				linkAttr.put(key, attr.get(key));
			}
		}
		elemAttr.put("linkattribute", linkAttr);
		String id = (String) attr.get("name");

		// The element's owner is cleared before the change tracker looks it up by name.
		elem.setOwner(null);
		context.lookupElement(id, false, false);

		// The Point holds the inclusive link range: x is the first offset and y the last.
		Point range = DocumentOps.findLinkRange(offset, this);

		int startOffset = range.x;
		int endOffset = range.y;

		Selection sel = null;
		int changeOffset = startOffset;
		// The range is inclusive, so start 10 and end 14 give a length of 5; the edit below is
		// created with one less.
		int changeLength = endOffset - startOffset + 1;
		DocumentEdit edit = null;
		if (!withContent) {
			edit = ElementFactory.createElement(8, 8, editor, changeOffset, changeLength - 1, elemAttr);
			editor.getUndoManager().addEdit(edit);
		}
		if ((endOffset - startOffset) == 0) {
			// A single-character range holding a LINK_IMAGE token whose char is 'b' is removed
			// instead of selected.
			if (kindAt(offset) == NodeKind.LINK_IMAGE && charAt(offset).getChar() == 'b') {
				sel = removeRange(startOffset, 1);
			} else {
				sel = selectionOf(startOffset, (endOffset - startOffset + 1));
			}
		} else {
			sel = selectionOf(startOffset, (endOffset - startOffset + 1));
		}

		return sel;
	}

	/**
	 * Records an undo edit over the whole inclusive link range, then selects that range. The name
	 * lookup on the change tracker runs only when the element has a name attribute.
	 */
	public Selection selectNodeElement(int offset) {
		Hashtable elemAttr = new Hashtable();
		Token token = charAt(offset);
		ElementNode elem = (ElementNode) token;

		Hashtable linkAttr = new Hashtable();
		PropertyStore attr = elem.getAttributes();
		for (Enumeration e = attr.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (attr.get(key) != null) {
				linkAttr.put(key, attr.get(key));
			}
		}
		elemAttr.put("linkattribute", linkAttr);

		Point range = DocumentOps.findLinkRange(offset, this);

		int startOffset = range.x;
		int endOffset = range.y;

		int changeOffset = startOffset;
		int changeLength = endOffset - startOffset + 1;
		DocumentEdit edit = ElementFactory.createElement(8, 7, editor, changeOffset, changeLength, elemAttr);
		editor.getUndoManager().addEdit(edit);

		String id = (String) attr.get("name");

		Selection sel = selectionOf(startOffset, (endOffset - startOffset + 1));
		if (null != id) {
			context.lookupElement(id, false, false);
		}

		return sel;
	}

	/**
	 * Throws when offset is not inside a table. The resulting merge selection is selected
	 * immediately, and the caller gets a selection spanning the whole table with its row bounds.
	 */
	public Selection removeRow(int offset, boolean keepContent, boolean keepTable) throws Exception {
		TableLayout table = getTableOf(offset);
		if (table == null) {
			throw new Exception();
		}

		DocumentEdit edit = ElementFactory.createElement(10, 3, editor, offset, 0, table);
		editor.getUndoManager().addEdit(edit);

		TableLayout.Cell cell = table.getCell(offset);
		int cellIndex = table.getCellIndex(offset);
		// When both flags are set, a spanning cell is addressed by its last covered column: index
		// 2 with colspan 3 becomes 4.
		if (cell.colSpan() > 1 && keepContent && keepTable) {
			cellIndex += cell.colSpan() - 1;
		}
		Selection checkValid = table.mergeCells(cellIndex, keepContent, keepTable);
		editor.getSelectionManager().select(checkValid, true, true, false);

		Selection refresh = new Selection(table.getStartIndex(), table.getSpanSize(), table.getRowBounds(), Selection.GROUP);
		edit.finish(null);
		return refresh;
	}

	/**
	 * Throws outside a table. Records an undo edit, then calls insertRow with the row index at
	 * offset and returns its selection.
	 */
	public Selection removeCell(int offset, boolean keepContent) throws Exception {
		TableLayout table = getTableOf(offset);
		if (table == null) {
			throw new Exception();
		}

		DocumentEdit edit = ElementFactory.createElement(10, 2, editor, offset, 0, table);
		editor.getUndoManager().addEdit(edit);

		Selection refresh = table.insertRow(table.indexOfRow(offset), keepContent);
		edit.finish(null);
		return refresh;
	}

	/**
	 * Works on a column index range: the x values of cellsList when it is non-empty, otherwise
	 * only the column at offset.
	 */
	public Selection mergeRows(int offset, TableLayout table, ArrayList cellsList) throws Exception {
		int indFrom;
		int indTo;
		indFrom = indTo = table.getCellIndex(offset);
		if (null != cellsList && 0 < cellsList.size()) {
			indFrom = Integer.MAX_VALUE;
			// One past Integer.MAX_VALUE wraps to Integer.MIN_VALUE, so the first x value always
			// replaces this starting value.
			indTo = 1 + Integer.MAX_VALUE;
			for (int i = cellsList.size(); 0 < i--;) {
				Point aPoint = (Point) cellsList.get(i);
				int currentInd = aPoint.x;
				if (indFrom > currentInd) {
					indFrom = currentInd;
				}
				if (indTo < currentInd) {
					indTo = currentInd;
				}
			}
		}

		// Returns null before any undo edit is recorded if a cell in the range has state other
		// than 1 and its text range is not free.
		for (int i = 0, row_cnt = table.getRowCount(); i < row_cnt; ++i) {
			TableLayout.Row row = table.getRow(i);
			for (int r = indFrom; indTo >= r; ++r) {
				TableLayout.Cell cell = row.elementAt(r);
				if (cell.getState() != 1 && !isRangeFree(cell.getStartOffset(), cell.length2())) {
					return null;
				}
			}
		}
		if (table == null) {
			throw new Exception();
		}
		int offsetTable = table.getStartIndex();
		DocumentEdit edit = ElementFactory.createElement(10, 6, editor, offsetTable, 0, table);
		editor.getUndoManager().addEdit(edit);
		Selection refresh = null;
		// Covering every column removes the whole table: with 4 columns, indFrom 0 and indTo 3
		// give 1 + 3 == 4.
		if (0 == indFrom && 1 + indTo == table.getColumnCount()) {
			refresh = removeRange(table.getStartIndex(), table.getSpanSize());
		} else {
			// Walks from the highest index down. Before each step after the first, the previous
			// result is selected in the selection manager.
			for (int i = indTo; indFrom <= i; --i) {
				if (null != refresh) {
					editor.getSelectionManager().select(refresh, true, false, false);
				}
				refresh = table.buildColumn(i);
			}
		}
		edit.finish(null);
		return refresh;
	}

	/**
	 * Same scheme as mergeRows but over rows, taking the y values of cellsList or only the row at
	 * offset.
	 */
	public Selection mergeColumns(int offset, TableLayout table, ArrayList cellsList) throws Exception {

		int indRowFrom;
		int indRowTo;
		indRowFrom = indRowTo = table.indexOfRow(offset);
		if (null != cellsList && 0 < cellsList.size()) {
			indRowFrom = Integer.MAX_VALUE;
			indRowTo = 1 + Integer.MAX_VALUE;
			for (int i = cellsList.size(); 0 < i--;) {
				Point aPoint = (Point) cellsList.get(i);
				int currentInd = aPoint.y;
				if (indRowFrom > currentInd) {
					indRowFrom = currentInd;
				}
				if (indRowTo < currentInd) {
					indRowTo = currentInd;
				}
			}
		}

		TableLayout.Row colRow = table.getRow(indRowFrom);
		int offsetColumn = colRow.getTop();

		TableLayout.Row lastRow = table.getRow(indRowTo);
		int lastRowOffset = lastRow.getBottom();
		// Checks the span from the top of the first row to the bottom of the last one; if any part
		// is not free, it returns null before recording an edit.
		if (!isRangeFree(offsetColumn, lastRowOffset - offsetColumn)) {
			return null;
		}
		if (table == null) {
			throw new Exception();
		}

		DocumentEdit edit = ElementFactory.createElement(10, 5, editor, offsetColumn, 0, table);
		editor.getUndoManager().addEdit(edit);
		Selection refresh = null;

		// Covering every row removes the whole table instead of one row at a time.
		if (0 == indRowFrom && 1 + indRowTo == table.getRowCount()) {
			refresh = removeRange(table.getStartIndex(), table.getSpanSize());
		} else {
			for (int i = indRowTo; indRowFrom <= i; --i) {
				if (null != refresh) {
					editor.getSelectionManager().select(refresh, true, false, false);
				}
				TableLayout.Row row = table.getRow(i);
				Element2 elemTemp = row.getDocument();
				// If the row is the last of its kind in the table, the whole table is removed and
				// the loop stops.
				if (isRemovableTable(elemTemp)) {
					refresh = removeRange(table.getStartIndex(), table.getSpanSize());
					break;
				} else {
					refresh = table.removeRow(i);
				}
			}
		}
		edit.finish(null);
		return refresh;
	}

	/**
	 * Only parents tagged table or tbody can yield true. Any other parent returns false.
	 */
	boolean isRemovableTable(Element2 element) {
		// true if the row is the only one of its kind inside its table
		// (or its tbody is the only section of the table)
		String elemTemp = ((Element2) element.getParent()).getTagName();
		if (elemTemp.equalsIgnoreCase("table")) {
			if (((Element2) element.getParent()).getChildCount() == 1) {
				return true;
			}

			Element2 node = element;
			// Also true when neither sibling has the same tag name as this element, compared
			// without regard to case.
			if ((node.getPreviousSibling() == null || (node.getPreviousSibling() != null && !((Element2) node.getPreviousSibling()).getTagName().equalsIgnoreCase(node.getTagName()))) && (node.getNextSibling() == null || (node.getNextSibling() != null && !((Element2) node.getNextSibling()).getTagName().equalsIgnoreCase(node.getTagName())))) {
				return true;
			}
		} else if (elemTemp.equalsIgnoreCase("tbody")) {
			String tableSectionTag = "tbody";
			Element2 node = ((Element2) element.getParent());
			// The tbody must have exactly one child, and neither neighbour of the tbody may be
			// another tbody.
			if (node.getChildCount() == 1 && (node.getPreviousSibling() == null || (node.getPreviousSibling() != null && !((Element2) node.getPreviousSibling()).getTagName().equalsIgnoreCase(tableSectionTag))) && (node.getNextSibling() == null || (node.getNextSibling() != null && !((Element2) node.getNextSibling()).getTagName().equalsIgnoreCase(tableSectionTag)))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Throws outside a table and returns null when the table span is not free. Otherwise it
	 * deletes the whole table under an undo edit.
	 */
	public Selection removeTableContent(int offset) throws Exception {
		TableLayout table = getTableOf(offset);
		if (table == null) {
			throw new Exception();
		}
		int offsetTable = table.getStartIndex();
		if (!isRangeFree(offsetTable, table.getSpanSize())) {
			return null;
		}

		DocumentEdit edit = ElementFactory.createElement(10, 4, editor, offsetTable, 0, table);
		editor.getUndoManager().addEdit(edit);
		Selection refresh = removeRange(table.getStartIndex(), table.getSpanSize());
		edit.finish(null);
		return refresh;
	}

	/**
	 * Creates the cell resolver on first use, then removes the table's whole range.
	 */
	public Selection ensureWidget(TableLayout table) throws Exception {
		int offset = table.getStartIndex();
		int cellsRemoved = 0;
		if (table == null) {
			throw new Exception();
		}
		if (cellResolver == null) {
			cellResolver = new CellResolver(this);
		}
		Selection refresh = removeRange(table.getStartIndex(), table.getSpanSize());
		return refresh;
	}

	public Vector getCellStyles(int offset) {
		return collectCellStyles(offset, false, false);
	}

	/**
	 * Returns String entries of the form selector.class, or six-element String arrays when
	 * addProperty is true. The result is empty when the target has no style rule.
	 */
	public Vector collectCellStyles(int offset, boolean selectAll, boolean addProperty) {
		// build list of stylesheet selectors that match
		// the document location of the passed offset

		// retrieve a reference to the parent of the token
		// at the offset position of our current document
		// we are going to collect all rules matching
		// this target element
		Node2 target = charAt(offset).getParent();
		StyleRule targetRule = null;
		if (target != null) {
			// extract styleRule of this element
			AttributeSet2 attr = ((Element2) target).getStyleAttributes();
			if (attr != null) {
				targetRule = attr.getRule();
			}
		}
		// Names are wrapped in underscores so a lookup of _name_ matches only whole tag names; for
		// example, _h_ does not match _h1_.
		String knownTags = "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_";
		int numOfSelectedCells = 0;
		if (editor.getCellSelection().isActive()) {
			numOfSelectedCells = editor.getCellSelection().getCellCount();
		}
		// When several cells are selected and selectAll is set, only rules with the "*" selector
		// are added.
		boolean isMatchedMoreThanOneElement = selectAll && numOfSelectedCells > 1;
		Vector hits = new Vector();
		if (targetRule == null) {
			return hits;
		}

		Enumeration selectorIterator = editor.getStyleSheet().getLists();
		if (selectorIterator != null) {
			while (selectorIterator.hasMoreElements()) {
				ElementList lst = (ElementList) selectorIterator.nextElement();

				// iterate through this selector
				boolean isMatched = false;
				Element2 nextElement = null;
				Element2 currentElement = null;
				for (Enumeration stylesE = lst.elements(); stylesE.hasMoreElements();) {
					StyleRule rule = (StyleRule) stylesE.nextElement();
					// Type-1 rules whose selector is a known tag name, other than "*", are
					// skipped.
					if (rule.getType() == 1 && knownTags.indexOf("_" + rule.getSelector() + "_") != -1 && !rule.getSelector().equals("*")) {
						continue;
					}

					StyleItem[] stylesItems = rule.getItems();
					Node2 element = target;
					isMatched = true;
					// Each selector item is compared with the first item of the current element's
					// own rule. The walk then moves to a child named like the next item, or to the
					// parent when that item is "*".
					for (int k = 0; k < stylesItems.length; k++) {
						try {
							if (element == null) {
								isMatched = false;
								break;
							}
							StyleItem[] selectors = ((Element2) element).getStyleAttributes().getRule().getItems();
							if ((element != target) && (selectors[0].getElement() != null) && !selectors[0].getElement().equals(stylesItems[k].getElement())) {
								isMatched = false;
							}

							if (!selectors[0].getName().equals(stylesItems[k].getName()) && !stylesItems[k].getName().equals("*") && !stylesItems[k].getName().equals(((Element2) element).getTagName())) {
								isMatched = false;
							}
							if (k == (stylesItems.length - 1)) { // we reach the end of the selector
								break;
							}
							if (!stylesItems[k + 1].getName().equals("*")) {
								element = ((Element2) element).getChildByName(stylesItems[k + 1].getName());
							} else {
								element = element.getParent();
							}
						} catch (Exception exc) {
							isMatched = false;
							break;
						}
					}
					if (isMatched) {
						// we have a match
						String styleClass[] = stylesItems[0].getClasses();
						// we want last class, since it supersedes earlier classes
						if (styleClass != null && !hits.contains(styleClass[styleClass.length - 1])) {
							if (rule.getSelector().equals("*") || !isMatchedMoreThanOneElement) {
								// do we want CSS Properties ?
								if (addProperty) {
									// output of style property value
									String properties[] = new String[6];

									properties[1] = resolveStyle(rule, stylesItems[0], "font-style");
									properties[3] = resolveStyle(rule, stylesItems[0], "font-family");

									String fontSize = null;
									String percent = null;
									String color = null;
									String bgcolor = null;

									fontSize = resolveStyle(rule, stylesItems[0], "font-size");

									percent = resolveStyle(rule, stylesItems[0], "font-size");

									if (percent != null && percent.indexOf("%") != -1) {
										// the computed value is not used
										Integer.toString(ImageFactory.computePercent(percent, (Element2) target.getParent()).intValue());
									}

									properties[2] = fontSize;

									color = resolveStyle(rule, stylesItems[0], "color");
									properties[4] = color;

									bgcolor = resolveStyle(rule, stylesItems[0], "background-color");
									properties[5] = bgcolor;

									properties[0] = rule.getSelector() + "." + styleClass[styleClass.length - 1];

									// add the styles to the prop list
									hits.addElement(properties);
								} else {
									// no CSS properties
									String style = rule.getSelector() + "." + styleClass[styleClass.length - 1];
									hits.addElement(style);
								}
							}
						}
					}
				}
			}
		}
		return hits;
	}

	/**
	 * Uses the rule's own declaration when present. Otherwise the lookup falls back to the first
	 * type-1 rule in the tag list for the item name, then the class list, then HtmlStyleSheet's
	 * built-in tag style. Null means nothing was found.
	 */
	private String resolveStyle(StyleRule rule, StyleItem item, String property) {
		String styleValue = rule.getDeclarations().getValue(property);
		if (styleValue == null) {
			String name = item.getName();
			int size = 0;
	
			// if we didn't find this property on the ruleset
			// we iterate over all tags seeking the value
	
			// first, look in ElementList by tag
			ElementList listByTag = editor.getStyleSheet().getList(name);
			if (listByTag != null) {
				size = listByTag.size();
				if (size != 0) {
					for (int i = 0; i < size; i++) {
						StyleRule tmpRule = (StyleRule) listByTag.get(i);
						// The search stops at the first type-1 rule even when that rule lacks the
						// property, so later rules are never consulted.
						if (tmpRule.getType() == 1) {
							styleValue = tmpRule.getDeclarations().getValue(property);
							break;
						}
					}
				}
			}
			// then, look in ElementList by class
			if (styleValue == null) {
				ElementList listByClass = editor.getStyleSheet().getClassList(name);
				if (listByClass != null) {
					size = listByClass.size();
					if (size != 0) {
						for (int i = 0; i < size; i++) {
							StyleRule tmpRule = (StyleRule) listByClass.get(i);
							if (tmpRule.getType() == 1) {
								styleValue = tmpRule.getDeclarations().getValue(property);
								break;
							}
						}
					}
				}
			}
			// if not found, look in internal tag styles
			if (styleValue == null) {
				AttributeSet2 tmpAttr = HtmlStyleSheet.getTagStyle(name);
				styleValue = (tmpAttr == null ? null : tmpAttr.getValue(property));
			}
		}
		return styleValue;
	}

	/**
	 * Returns null when the parent element has no class attribute. For a p with class note it
	 * gives p.note if that entry is among the collected styles, else *.note.
	 */
	public String getStyleClass(int offset) {
		Node2 node = charAt(offset).getParent();
		Vector styles = collectCellStyles(offset, false, false);
		String styleClass = ((Element2) node).getHtmlAttributes().getAttribute("class");
		if (styleClass != null) {
			styleClass = ((Element2) node).getTagName() + "." + ((Element2) node).getHtmlAttributes().getAttribute("class");
			// fall back to the universal selector when no tag-specific rule matches
			if (!styles.contains(styleClass)) {
				styleClass = "*." + ((Element2) node).getHtmlAttributes().getAttribute("class");
			}
		}
		return styleClass;
	}

	/**
	 * Returns a table with keys attributes and name. An end tag reports its start tag's values; a
	 * plain token reports its parent element's.
	 */
	public Hashtable getElementAttributes(int offset) {
		Hashtable result = new Hashtable();
		if (charAt(offset) instanceof TagToken) {
			TagToken tag = (TagToken) charAt(offset);
			if (!tag.isStartTag()) {
				tag = tag.getStartTag();
			}
			result.put("attributes", tag.getAttributes());
			result.put("name", tag.getName());
		} else if (charAt(offset) instanceof EmbeddedToken) {
			result.put("attributes", ((EmbeddedToken) charAt(offset)).getAttributes());
			result.put("name", ((EmbeddedToken) charAt(offset)).getName());
		} else {
			result.put("attributes", ((Element2) charAt(offset).getParent()).getHtmlAttributes().getAttributeTable());
			result.put("name", ((Element2) charAt(offset).getParent()).getTagName());
		}
		return result;
	}

	/**
	 * Parses the element's style attribute with a ContentLoader bound to the editor's stylesheet.
	 * Null is returned when there is no style attribute or parsing throws, in which case the stack
	 * trace is printed.
	 */
	AttributeSet2 parseInlineStyle(Element2 element) {
		AttributeSet2 style = null;
		ContentLoader loader = new ContentLoader(editor, editor.getStyleSheet());
		try {
			String inlineStyle;
			if ((inlineStyle = element.getHtmlAttributes().getAttribute("style")) != null) {
				style = loader.parse(inlineStyle, (byte) 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return style;
	}

	private ChangeTracker context;

	protected String currentUrl;

	public boolean busy = false;

}
