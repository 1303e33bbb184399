/*
 * Models a cell of a table in an editable HTML document: the inner Cell class keeps the cell's
 * content (Segment paragraphs and nested TableLayout objects) in one Vector ordered by document
 * offset, and reads and writes the cell element's attributes (width, height, spans, alignment,
 * background, padding) through small caches. New content is placed by computeInsertIndex, whose
 * encoded result findInsertIndex and placeInnerTable decode. Nested tables can be held in a
 * deferred list by addInnerTable and placed later by applyDeferredInnerTables. placeContents lays
 * the children out again from a given offset, and buildTableBlock merges single-line paragraphs
 * into their neighbours and returns a Selection describing the moves. A Cell whose state is not 0
 * is a placeholder that reads its attributes from the cell at its grid location, and setters clear
 * the caches through resetCache.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.css.HtmlAttributeSet;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlNode;
import com.dallator.eop.editor.util.ColorUtil;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

public class TableLayout implements Cloneable {
	final static String fullWidth = "100%";
	final static String DEFAULT_PADDING = "20";
	public final static int DEFAULT_COLSPAN = 1;
	public final static int defaultSpan = 1;

	public static final int SCOPE_NONE = 0;
	public static final int DEFAULT_SPAN = 1;

	public static final String[] CELL_TAGS = new String[] { "th", "td" };
	public static int ACTION_NONE = 0;
	public static int defaultBorder = 1;
	public static int ACTION_SHRINK = 2;

	public static int KIND_NONE = 0;
	public static int ALIGN_START = 1;
	public static int ALIGN_END = 2;

	public static int ALIGN_NONE = 0;
	public static int ALIGN_DEFAULT = 1;
	public static int UNIT_PERCENT = 2;

	/**
	 * The document that owns this layout; cells cast it to HtmlDocument to reach its character
	 * list, its editor and swapCells.
	 */
	DocumentModel owner = null;
	ParagraphManager content;
	DocumentListener2 context = null;

	private Vector rows = null;
	private boolean modified = false;
	HtmlElement attributes = null;

	private String cellId = null;
	private int[] columnWidths = null;
	private int count = 0;
	private int columnCount = 0;
	/**
	 * Cleared by resolveInnerTable and required to be true by collectContents before a nested
	 * table's contents are collected.
	 */
	private boolean locked = false;

	/**
	 * Cleared together with Cell.needsSort and Row.cacheValid while resolveInnerTable walks a cell
	 * path; collectContents only descends into nested tables that still have it set.
	 */
	private boolean enabled = true;

	public class Cell {
		/**
		 * Flag cleared by resolveInnerTable; the walk there stops at the first cell on the path
		 * that already has it cleared.
		 */
		private boolean needsSort = true;

		/**
		 * Nested tables queued by addInnerTable with commit false; applyDeferredInnerTables places
		 * them and then sets this back to null.
		 */
		private ArrayList deferredTables;

		/**
		 * Both caches use -1 to mean "not computed"; resetCache puts them back to -1.
		 */
		private int cachedWidth = -1;
		private int cachedHeightType = -1;

		HtmlElement table = null;

		/**
		 * Paragraphs (Segment) and nested TableLayout objects, in document-offset order;
		 * innerTableCount counts the TableLayout entries.
		 */
		Vector children = null;

		/**
		 * 0 for a real cell; copyTo sets 1 on placeholder copies, which placeContents skips and
		 * which read attributes through location.
		 */
		private int state;
		/**
		 * Grid position of a placeholder cell: x is the column index within the row and y is the
		 * row index, as getAttribute uses them.
		 */
		private Point location = null;
		private int column = 0;
		int colSpan = -1;
		int rowSpan = -1;
		int verticalAlign = ALIGN_DEFAULT;

		private boolean alignDirty = true;

		private boolean widthDirty = true;

		private String widthAttr = null;
		private String heightAttr = null;

		Color background = null;

		/**
		 * Kept in step only by insertChild, removeChildAt and clearChildren; paragraphs added by
		 * findInsertIndex or removed by removeParagraph do not change it.
		 */
		private int innerTableCount = 0;

		public Cell(String width, String height) {
			this(width, height, 0, null);
		}

		public Cell(String width, String height, int column,
				HtmlElement element) {
			children = new Vector();
			table = element;
			setWidth(width);
			setHeight(height);
			state = 0;
			this.column = column;
		}

		/**
		 * Inserts a newline character at pos and gives it its own one-character paragraph just
		 * before the paragraph that contained pos. That paragraph's start is moved up by one so
		 * the two ranges stay disjoint. The paragraph then found at pos must begin exactly there,
		 * otherwise an Exception is thrown. The returned paragraph gets this cell's element as
		 * parent and kind 6, the kind buildTableBlock looks for.
		 */
		public Segment insertLineBreak(int pos) throws Exception {

			((HtmlDocument) owner).characters.insert(pos, new Token('\n', table));
			content.extendParagraphAt(pos, 1);

			Segment seg = content.findParagraphAt(pos);
			Segment seg2 = ParagraphManager.copyWithRange(seg, pos, pos + 1);

			content
					.insertBefore((ParagraphManager.DefaultParagraph) seg,
							(ParagraphManager.DefaultParagraph) seg2);
			seg.setStart(seg.getStart() + 1);

			findInsertIndex(seg2);

			seg2 = content.findParagraphAt(pos);
			if (seg2.getStart() != pos) {
				throw new Exception("nPos must be in start position of paragraph");
			}
			content.replaceParagraph(pos, owner.createParagraph());
			findInsertIndex(seg2);

			seg2.setParent(table);
			seg2.setKind((byte) 6);
			return seg2;

		}

		/**
		 * Acts only when the nested layout's attributes contain this cell's element. The path from
		 * findCellPath is read in groups of three (cell, row, table), and each flag in a group is
		 * cleared in turn. The walk stops at the first flag that is already cleared, so one call
		 * only resets the part of the path that was still set. Any exception, including a bad cast
		 * or a short list, is swallowed, and the path list is emptied afterwards.
		 */
		private final void resolveInnerTable(TableLayout layout) {
			ArrayList container = null;
			if (!layout.attributes.contains((HtmlNode) table))
				return;

			layout.locked = false;

			try {

				if (null != (container = owner.findCellPath(table, null, null))) {
					owner.completeCellPath(container, null);
					TableLayout.Cell cell;
					TableLayout.Row row;
					TableLayout tmp;

					for (Iterator iter = container.iterator(); iter.hasNext();) {
						if (!(cell = (TableLayout.Cell) iter.next()).needsSort)
							break;
						cell.needsSort = false;
						if (!(row = (TableLayout.Row) iter.next()).cacheValid)
							break;
						row.cacheValid = false;
						if (!(tmp = (TableLayout) iter.next()).enabled)
							break;
						tmp.enabled = false;
					}

				}

			} catch (Exception exc) {
			}

			if (null != container) {
				container.clear();
			}

		}

		/**
		 * Places each queued table through placeInnerTable and then runs resolveInnerTable on it.
		 * A negative result can only be Integer.MIN_VALUE, because an already-present table is
		 * decoded to its index, so that case throws. The method always returns true when it
		 * returns at all.
		 */
		public boolean applyDeferredInnerTables() {
			if (null != deferredTables && 0 < deferredTables.size()) {
				for (Iterator iter = deferredTables.iterator(); iter.hasNext();) {
					TableLayout tbl = (TableLayout) iter.next();
					if (0 > placeInnerTable(tbl)) {
						throw new IndexOutOfBoundsException(
								"Failure during resortInnerTable");
					}
					resolveInnerTable(tbl);
				}
				deferredTables = null;
			}
			return true;
		}

		/**
		 * Called by indexOfChild and innerTableOf when a table is not found, but it does nothing.
		 */
		private final void notifyChanged() {
			return;
		}

		public void addInnerTable(TableLayout nested, boolean commit) {
			if (commit) {
				addChild(nested);
			} else {
				if (null == deferredTables) {
					deferredTables = new ArrayList();
				}
				deferredTables.add(nested);
			}
		}

		/**
		 * Inserts through insertChild so that innerTableCount grows. When the table is already a
		 * child, its decoded index is returned and it is not inserted again; Integer.MIN_VALUE
		 * means no place was found.
		 */
		public int placeInnerTable(TableLayout nested) {
			final int NOTHING = Integer.MIN_VALUE;
			int current = NOTHING;
			int index = computeInsertIndex(nested, nested.getStartIndex(),
					nested.getEndIndex());

			if (NOTHING == index) {
				return current;
			}

			if (0 <= index) {
				insertChild(index, nested);
			} else {
				index = index + Integer.MAX_VALUE;
			}

			return index;
		}

		/**
		 * An empty segment is never added and gets Integer.MIN_VALUE. Into an empty cell the
		 * segment is appended at index 0. Otherwise the encoded result of computeInsertIndex is
		 * decoded: for example, a segment already at index 3 comes back as 3 - Integer.MAX_VALUE
		 * and is turned back into 3 without being added again.
		 */
		public int findInsertIndex(Segment seg) {
			int index = 0;
			if (seg.isEmpty()) {
				index = Integer.MIN_VALUE;
			} else if (children.isEmpty()) {
				children.add(seg);
			} else {

				index = computeInsertIndex(seg, seg.getStart(), seg.getEnd());
				if (Integer.MIN_VALUE == index) {
					return index;
				}

				if (0 <= index) {
					children.add(index, seg);
				} else {
					index = index + Integer.MAX_VALUE;
				}
			}
			return index;
		}

		// Returns the index at which the item belongs, its current index minus
		// Integer.MAX_VALUE if it is already a child, or Integer.MIN_VALUE.
		private int computeInsertIndex(Object item, int start, int end) {
			TableLayout inner = null;
			try 
			{
				// Two fast paths come first. The item is put at index 0 when the cell is empty or
				// the first child is a segment starting at or after end. It is appended when the
				// item starts at or after the cell's end offset. A NoSuchElementException while
				// finding that end offset drops through to the full scan.
				if(null == children) 
				{
					children = new Vector();
					return 0;
				}
				
				Object currentObject;
				if(!children.isEmpty() && 
						 (
						  !((currentObject = children.get(0)) 
						  instanceof Segment) 
						  || ((Segment) currentObject).getStart() < end))
				{
					if(endOffset() <= start) {
						return children.size();
					}
				}
				else {
					return 0;
				}					
			} 
			
			catch (NoSuchElementException e) {}

			Iterator iter;
			Object obj;

			ArrayList nested = null;
			int offset = 0;
			int len;
			int i = 0;

			// The scan walks the children in order. For each segment it decides before, after or
			// overlapping. Tables seen since the last non-empty segment are gathered in nested,
			// and offset keeps the index of the most recent one.
			for (iter = children.iterator(); iter.hasNext(); i++) {
				obj = iter.next();
				// Matched by identity, not equals.
				if (obj == item)
					return i - Integer.MAX_VALUE;
				if (obj instanceof Segment) {
					Segment seg = (Segment) obj;
					if (seg.isEmpty())
						continue;
					int cellStartOffset = seg.getStart();
					int cellEndOffset = seg.getEnd();

					// When the item ends before this segment and tables were passed since the
					// previous segment, the item may belong between those tables, so the scan
					// stops and the table check below decides.
					if (end < cellStartOffset) {
						if (null != nested && 0 < nested.size()) {
							break;
						}
					}
					if (end <= cellStartOffset) {
						return i;
					}
					// The item starts exactly where this segment ends, so it goes right after it.
					// If the next child is the item itself, the result is encoded as already
					// present, for example (2 - Integer.MAX_VALUE) + 1 for an item sitting at
					// index 3.
					if (cellEndOffset == start) {
						if (iter.hasNext()) {
							if (iter.next() == item) {
								i = i - Integer.MAX_VALUE;
							}
						}
						i = i + 1;
						return i;
					}

					// Any other end at or past the item's start means the ranges share characters.
					if (cellEndOffset >= start) {
						throw new IllegalArgumentException(
								"the new paragraph overlaps with existing paragraph");
					}

					// A non-empty segment after the gathered tables makes them irrelevant, because
					// the item lies beyond it.
					if (null != nested) {
						nested.clear();
					}
				} else if (obj instanceof TableLayout) {
					if (nested == null) {
						nested = new ArrayList();
					}
					nested.add(obj);
					offset = i;
				}
			}

			// Checks the gathered tables from the last one back to the first. When they sit at
			// consecutive indices ending at offset, 1 + num + offset - len is the index of table
			// num and 2 + num + offset - len is the slot just after it. For example, with tables
			// at indices 4 and 5 (len 2, offset 5), an item ending where the second table starts
			// gets index 5.
			if (null != nested && 0 < (len = nested.size())) {
				for (int num = len - 1; 0 <= num; num--) {
					inner = (TableLayout) nested.get(num);
					int innerStartOffset = inner.getStartIndex();
					int innerEndOffset = inner.getEndIndex();
					if (end < innerStartOffset)
						continue;
					if (end == innerStartOffset) {
						return 1 + num + offset - len;
					}
					if (innerEndOffset <= start) {
						return 2 + num + offset - len;
					}
					throw new IllegalArgumentException(
							"the new paragraph overlaps with existing innerTable");
				}
			}

			// When no early return happened, the loop ran to the end and i equals the child count,
			// so this throws. Integer.MIN_VALUE is returned only after the scan stopped at the
			// break above and no gathered table took the item.
			if (children.size() <= i) {
				throw new IndexOutOfBoundsException(
						"unable to calculate insertion index");
			}
			return Integer.MIN_VALUE;
		}

		/**
		 * Walks the children from last to first and checks them against deposit. A nested table
		 * passes when its writer contains this cell's element, it is enabled and locked, and it
		 * collects its own contents. Each paragraph must be the current last entry of deposit and
		 * have a parent belonging to this cell's element, and it is then popped off. With a
		 * non-null deposit, the deposit must therefore list the paragraphs in document order.
		 * Returns false at the first mismatch.
		 */
		public boolean collectContents(List deposit) {

			TableLayout t;

			Object obj;

			for (int num = children.size() - 1; 0 <= num; num--) {
				if ((!((obj = children.get(num)) 
						instanceof TableLayout) 
					|| !(t = (TableLayout) obj).getWriter().contains((HtmlNode) table) 
						|| !t.enabled || !t.locked 
						|| !t.collectTableContents(deposit))) {
					if (obj instanceof Segment) {
						if (null != deposit) {
							int pos;

							if ((obj != deposit.get(pos = deposit.size() - 1))
								|| !((Segment) obj).getParent().belongsTo(table)) 
							{
								return false;

							} else {
								deposit.remove(pos);
							}
						}

					} else {
						return false;
					}
				}
			}

			return true;
		}

		public boolean removeParagraph(Segment paraToRemove) {
			// Does not adjust innerTableCount, so it is only meant for Segment children.
			return children.remove(paraToRemove);
		}

		public Object removeChildAt(int index) {
			Object obj = children.remove(index);
			if (obj instanceof TableLayout)
				innerTableCount--;
			return obj;
		}

		/**
		 * Re-lays the children starting at document offset offset and returns the number of
		 * characters they take. Each paragraph claims getDepth() characters by extending and
		 * splitting the paragraph at the current position, and each nested table adds its
		 * measureRows result. For example, paragraphs of depth 3 and 2 around a table measuring 10
		 * return 15. A placeholder cell (state 1) takes no space.
		 */
		int placeContents(int offset) {
			if (state == 1) {
				return 0;
			}
			Iterator iter = children.iterator();
			final Vector target = new Vector();
			Object obj = null;
			int current = 0;
			while (iter.hasNext()) {
				obj = iter.next();
				if (obj instanceof Segment) {
					Segment seg1 = (Segment) obj;
					Segment seg2 = content.findParagraphAt(offset + current);
					content.extendParagraphAt(offset + current, seg1
							.getDepth());
					content.splitParagraph(offset + current + seg1.getDepth(),
							seg2, owner, false);

					seg2.setParent(seg1.getParent());
					seg2.setKind(seg1.getKind());

					content.replaceParagraph(offset + current, seg1);
					target.addElement(seg2);
					current += seg1.getDepth();
				} else {
					int count = ((TableLayout) obj)
							.measureRows(offset + current);
					current += count;
					target.addElement(obj);
				}
			}

			// The list is rebuilt through addChild so innerTableCount is counted again from the
			// new children.
			clearChildren();

			for (iter = target.iterator(); iter.hasNext();) {
				addChild(iter.next());
			}

			return current;
		}

		public int indexOfChild(Object child) {
			int index = children.indexOf(child);

			if (0 > index && child instanceof TableLayout) {
				notifyChanged();
			}
			return index;
		}

		public void insertChild(int index, Object child) {

			children.add(index, child);
			if (child instanceof TableLayout)
				innerTableCount++;
		}

		public void addChild(Object child) {
			insertChild(children.size(), child);
		}

		public void clearChildren() {
			innerTableCount = 0;
			children.clear();
		}

		public boolean hasInnerTables() {
			return 0 < innerTableCount;
		}

		public TableLayout innerTableOf(HtmlNode node) {
			if (null != node) {
				for (Iterator iter = children.iterator(); iter.hasNext();) {
					Object obj = iter.next();
					if (obj instanceof TableLayout) {
						TableLayout tbl = (TableLayout) obj;
						if (tbl.getWriter() == node) {
							return tbl;
						}
					}
				}
			}
			notifyChanged();
			return null;
		}

		/**
		 * Returns this cell when one of its own paragraphs includes the offset. When a nested
		 * table covers it, the answer comes from that table's getSpannedCell, so the result can be
		 * a cell of an inner table. Returns null when the offset lies outside the cell or falls in
		 * no child.
		 */
		public Cell findCellAt(int offset) {
			if (!containsOffset(offset)) {
				return null;
			}
			for (Iterator iter = children.iterator(); iter.hasNext();) {
				Object obj = iter.next();
				if (obj instanceof Segment) {
					if (((Segment) obj).includes(offset)) {
						return this;
					}
					continue;
				}
				if (((TableLayout) obj).coversOffset(offset)) {
					return ((TableLayout) obj).getSpannedCell(offset);
				}
			}
			return null;
		}

		/**
		 * Climbs repeated enclosing "table" elements, bounded by this cell's element, so the
		 * outermost table inside this cell wins. When the cell has no nested tables or no table
		 * encloses the element, null is returned.
		 */
		public TableLayout innerTableAt(Element2 element) {

			Element2 element1;
			boolean findleaf = true;

			if (0 < innerTableCount) {
				while (null != (element1 = element.findEnclosing(
						"table", null, findleaf, table))) {
					element = element1;
					findleaf = false;
				}
			}

			return findleaf ? null : innerTableOf((HtmlNode) element);
		}

		/**
		 * Looks up the element of the character at the offset and resolves it through
		 * innerTableAt.
		 */
		public TableLayout innerTableForOffset(int offset) throws NullPointerException {
			if (0 >= innerTableCount) {
				return null;
			}
			Element2 element = (Element2) (owner.characterAt(offset).getElement());

			return innerTableAt(element);
		}

		public int childCount() {
			return children.size();
		}

		/**
		 * A leading nested table supplies its first row's paragraph, so start and end offsets
		 * always come from a Segment. With no children this throws (ArrayIndexOutOfBoundsException
		 * here, NoSuchElementException from lastElement below).
		 */
		public Segment firstParagraph() throws NoSuchElementException {

			Object child = children.get(0);

			if (child instanceof TableLayout) {
				return ((TableLayout) child).getFirstRowStyle();
			} else {
				return (Segment) child;
			}
		}

		public Segment lastParagraph() throws NoSuchElementException {

			Object child = children.lastElement();

			if (child instanceof TableLayout) {
				return ((TableLayout) child).getLastRowStyle();
			} else {
				return (Segment) child;
			}
		}

		public Object childAt(int index) throws ArrayIndexOutOfBoundsException {
			return children.get(index);
		}

		public Object previousChild(Object child) {
			Object prev = null;
			for (Iterator iter = children.iterator(); iter.hasNext();) {
				Object obj = iter.next();
				if (obj == child)
					return prev;
				prev = obj;
			}

			return null;
		}

		public Object nextChild(Object child) {
			for (Iterator iter = children.iterator(); iter.hasNext();) {
				if (iter.next() == child)
					return iter.hasNext() ? iter.next() : null;
			}
			return null;
		}

		public int startOffset() {
			return firstParagraph().getStart();
		}

		public int endOffset() {
			return lastParagraph().getEnd();
		}

		public int length2() {
			return endOffset() - startOffset();
		}

		public boolean containsOffset(int index) {
			// Half-open range: the end offset itself is not inside the cell.
			return ((startOffset() <= index) && (endOffset() > index));
		}

		public int paddingLeft() {
			// A padding side set in the element's style is used; otherwise the layout's cell
			// padding applies. The same rule holds for the other three sides.
			return table.getStyleProperty("padding-left") == null ? getCellPadding()
					: table.getPaddingLeft();
		}

		public int paddingRight() {
			return table.getStyleProperty("padding-right") == null ? getCellPadding()
					: table.getPaddingRight();
		}

		public int paddingTop() {
			return table.getStyleProperty("padding-top") == null ? getCellPadding()
					: table.getPaddingTop();
		}

		public int paddingBottom() {
			return table.getStyleProperty("padding-bottom") == null ? getCellPadding()
					: table.getPaddingBottom();
		}

		/**
		 * Cached until widthDirty is set again by resetCache. A trailing "px" is removed, so
		 * "120px" reads as "120", while "50%" is kept as it is.
		 */
		public String widthAttr() {
			if (!widthDirty) {
				return widthAttr;
			}

			widthAttr = getAttribute("width");
			if (widthAttr != null && widthAttr.endsWith("px")) {
				widthAttr = widthAttr.substring(0, widthAttr.length() - 2);
			}

			widthDirty = false;

			return widthAttr;
		}

		/**
		 * The style's height takes priority over the height attribute. A percentage or a value
		 * that is not a plain integer yields -1, as does no height at all; "80" gives 80.
		 */
		public int heightPixels() {
			int height = -1;

			String h = getTable().getStyleProperty("height");

			if (h == null) {
				h = getAttribute("height");
			}

			if (h == null) {
				return height;
			} else if (h.indexOf("%") != -1) {
				return -1;
			}

			try {
				height = Integer.parseInt(h);
			} catch (NumberFormatException nfe) {
			}

			return height;
		}

		/**
		 * resetCache marks the width dirty, but the value given is then cached as it is, so
		 * widthAttr() returns w without removing any "px".
		 */
		public void setWidth(String w) {
			resetCache();
			if (table != null) {
				table.getAttributes().setValue("width", w);
			}
			this.widthAttr = w;
			this.widthDirty = false;
		}

		/**
		 * Without an element the stored value is returned; otherwise the style height is preferred
		 * over the attribute, and a percent value is returned unchanged.
		 */
		public String heightAttr() {
			if (table == null) {
				return heightAttr;
			}
			String h = getTable().getStyleProperty("height");

			if (h == null) {
				h = getAttribute("height");
			}
			return h;
		}

		public void setHeight(String h) {
			if (table != null) {
				table.getAttributes().setValue("height", h);
			}
			this.heightAttr = h;
		}

		/**
		 * The colour is stored on the element as a hex string through ColorUtil; null writes a
		 * null bgcolor value.
		 */
		public void setBackground(Color background) {

			if (background != null) {
				table.getAttributes().setValue("bgcolor",
						ColorUtil.toHex(background));
			} else {
				table.getAttributes().setValue("bgcolor", null);
			}

			this.background = background;
		}

		/**
		 * Tries the style's background-color, then its background, then the bgcolor attribute, and
		 * finally uses the row's background. A value that fails to parse, or any other exception,
		 * gives null.
		 */
		public Color background() {

			Color result = null;

			try {

				String v = null;

				if ((v = getTable().getStyle().getProperty("background-color")) == null) {
					if ((v = getTable().getStyle().getProperty("background")) == null) {
						if ((v = getTable().getAttributes().getValue("bgcolor")) == null) {
							return findRowOfCell(this).getBackground();
						}
					}
				}

				result = ColorUtil.parseColor(v);

			} catch (Exception exc) {
			}

			return result;
		}

		/**
		 * Without an element the stored field is used, with -1 meaning 1. With an element, the
		 * rowspan attribute is parsed, and a missing, non-numeric, zero or negative value gives 1.
		 */
		public int rowSpan() {

			if (table == null) {

				if (rowSpan == -1) {
					return 1;
				} else {
					if (table == null) {
						return rowSpan;
					}
				}
			}

			String value = getAttribute("rowspan");

			int span = 1;
			try {
				span = Integer.parseInt(value);
				span = span > 0 ? span : 1;
			} catch (Exception exc) {
			}

			return span;
		}

		public void setRowSpan(int rowSpan) {
			this.rowSpan = rowSpan;

			if (table == null) {
				return;
			}

			// A span of 1 or less is written as null rather than "1".
			String v = "" + rowSpan;
			if (rowSpan <= 1) {
				v = null;
			}

			try {
				table.getAttributes().setValue("rowspan", v);
			} catch (Exception exc) {
			}

		}

		public int colSpan() {

			if (table == null) {

				if (colSpan == -1) {
					return 1;
				} else {
					if (table == null) {
						return colSpan;
					}
				}
			}

			String value = getAttribute("colspan");

			int span = 1;
			try {
				span = Integer.parseInt(value);
				span = span > 0 ? span : 1;
			} catch (Exception exc) {
			}

			return span;

		}

		public void setColSpan(int colSpan) {
			this.colSpan = colSpan;

			if (table == null) {
				return;
			}

			String v = "" + colSpan;
			if (colSpan <= 1) {
				v = null;
			}

			try {
				table.getAttributes().setValue("colspan", v);
			} catch (Exception exc) {
			}
		}

		/**
		 * Cached until resetCache. When the element reports -1, the valign attribute is used:
		 * "middle" and unknown values map to ALIGN_DEFAULT, "bottom" to UNIT_PERCENT, and "top" or
		 * "baseline" to ALIGN_NONE. With no attribute the row's value is taken.
		 */
		public int verticalAlign() {
			if (!alignDirty)
				return verticalAlign;

			verticalAlign = table.getVerticalAlign();

			if (verticalAlign == -1) {
				String s = getAttribute("valign");

				if (s == null) {
					verticalAlign = findRowOfCell(this).getVAlign();
				} else if (s.equals("middle")) {
					verticalAlign = ALIGN_DEFAULT;
				} else if (s.equals("bottom")) {
					verticalAlign = UNIT_PERCENT;
				} else if (s.equals("top") || s.equals("baseline")) {
					verticalAlign = ALIGN_NONE;
				} else {
					verticalAlign = ALIGN_DEFAULT;
				}
			}

			alignDirty = false;
			return verticalAlign;
		}

		/**
		 * A placeholder gives a new placeholder at the same location. A real cell copied into
		 * another layout gets a new cell with the same element and sizes, and its children are
		 * moved across, leaving this cell empty. Copying into the same layout returns this cell
		 * itself.
		 */
		Cell copyTo(TableLayout storage) {

			Cell cell;
			if (0 != getState()) {
				cell = storage.new Cell(null, null, 0, null);
				cell.setState(1);
				cell.setLocation(location.x, location.y);

			} else if (storage != TableLayout.this) {
				cell = storage.new Cell(widthAttr(), heightAttr(), column(),
						getTable());
				while (!children.isEmpty()) {
					cell.addChild(removeChildAt(0));
				}

			} else {
				cell = this;
			}

			return cell;
		}

		public Point location() {
			return location;
		}

		public void setLocation(int x, int y) {
			if (location == null) {
				location = new Point();
			}
			location.x = x;
			location.y = y;
		}

		public void setState(int state) {
			this.state = state;
		}

		public int getState() {
			return state;
		}

		/**
		 * With an element, the stored column is replaced by 0 for a td tag and 1 for any other
		 * tag; setAttribute uses this to choose between td and th.
		 */
		public int column() {

			if (null != table) {
				column = "td".equals(table.getTagName()) ? 0 : 1;
			}

			return column;
		}

		public void setColumn(int column) {
			this.column = column;
		}

		public void attachTable(HtmlElement table) {
			this.table = table;
			table.getAttributes().setValue("width", widthAttr);
			table.getAttributes().setValue("height", heightAttr);
		}

		public HtmlElement getTable() {
			return table;
		}

		/**
		 * Clears every cache and invalidates the element's style, so the next reads of width,
		 * alignment and the cached width classes are computed again.
		 */
		public void resetCache() {
			cachedHeightType = -1;
			cachedWidth = -1;
			widthDirty = true;
			alignDirty = true;
			if (table != null) {
				table.invalidateStyle();
			}
		}

		/**
		 * Returns null for a cell with a single child. Single-line kind-6 paragraphs that are not
		 * hr are merged with neighbouring paragraphs, or with the first paragraph of a following
		 * nested table, through swapCells. Each merge records a Point(target + offset, 1), where
		 * offset counts the merges done so far. Deeper kind-6 paragraphs are joined with
		 * mergeCellContent. Merged paragraphs are removed from the children afterwards, and the
		 * result is a Selection starting at the cell's original start offset.
		 */
		public Selection buildTableBlock() {
			if (children.size() == 1) {
				return null;
			}
			
			Segment prevSeg = null;
			TableLayout prevCell = null;
			Segment seg2 = null;
			TableLayout.Cell cell2 = null;
			int offset = 0;
			int target;
			int cellStart = startOffset();
			
			Vector paragraphs = new Vector();
			Vector removedRows = new Vector();
			Vector destinations2 = new Vector();
			Segment segment;
			
			for (Iterator iterator = children.iterator(); iterator.hasNext();) {
				Object object = iterator.next();
				if (object instanceof Segment) {
					paragraphs.add(object);
				}
			}
			
			for (Iterator iterator = children.iterator(); iterator.hasNext();) {
				Object object = iterator.next();
				if (object instanceof Segment) {
					segment = (Segment) object;
					// The first paragraph only becomes the reference for comparing the next one.
					if (prevSeg == null && prevCell == null) {
						prevSeg = segment;
						continue;
					}
					// A paragraph right after a nested table: a single-line one is merged into the
					// table's last row paragraph, and otherwise the table is forgotten and this
					// paragraph becomes the new reference.
					if (prevSeg == null && prevCell != null) {
						seg2 = (Segment) object;
						if((seg2.getDepth() == 1) 
							&& (seg2.getKind() == 6)
							&& !((Element2) seg2.getParent()).getTagName().equals("hr"))
						{	
							seg2 = prevCell.getLastRowStyle();
							target = ((HtmlDocument) owner).swapCells(seg2, segment);
							destinations2.add(new Point(target + offset, 1));
							offset++;
							removedRows.add(segment);
						}
						else {
							prevCell = null;
							prevSeg = segment;
							continue;
						}							
					}
					else if ((prevSeg.getDepth() == 1 && prevSeg.getKind() == 6 
								&& !((Element2) prevSeg.getParent()).getTagName().equals("hr")) ||
							 (segment.getDepth() == 1 && segment.getKind() == 6 
							   && !((Element2) segment.getParent()).getTagName().equals("hr"))) {
						target = ((HtmlDocument) owner).swapCells(prevSeg, segment);
						destinations2.add(new Point(target + offset, 1));
						offset++;
						removedRows.add(segment);
					}
					else if ((prevSeg.getDepth() > 1) && (prevSeg.getKind() == 6) 
							  && !((Element2) prevSeg.getParent()).getTagName().equals("hr") ||
							   (segment.getDepth() > 1) && (segment.getKind() == 6) 
							    && !((Element2) segment.getParent()).getTagName().equals("hr")) {
						mergeCellContent(prevSeg, segment, getTable(), getTable());
						prevSeg = segment;
					}
					else {
						prevSeg = segment;
					}
				} 
				else {
					prevCell = (TableLayout) object;
					// A single-line paragraph just before a nested table takes the place of the
					// first paragraph of the table's first cell. It is reparented there and
					// inserted into that cell in order.
					if (prevSeg != null && prevSeg.getDepth() == 1 && prevSeg.getKind() == 6
							&& !((Element2) prevSeg.getParent()).getTagName().equals("hr")) {
						cell2 = prevCell.getSpannedCell(prevCell.getStartIndex());
						seg2 = cell2.firstParagraph();
						target = ((HtmlDocument) owner).swapCells(prevSeg, seg2);
						destinations2.add(new Point(target + offset, 1));
						offset++;
						removedRows.add(seg2);
						paragraphs.add(seg2);
						prevSeg.setParent(seg2.getParent());
						cell2.removeParagraph(seg2);
						cell2.findInsertIndex(prevSeg);
					}
					prevSeg = null;
				}
			}

			// Removal waits until after the loop because removing children while iterating over
			// them would break the iterator.
			for (Iterator iter = removedRows.iterator(); iter.hasNext();) {
				removeParagraph((Segment) iter.next());
			}

			Segment[] paraArray = null;
			// The collected paragraphs are put in offset order by SortedSpanList before they go
			// into the Selection.
			if (paragraphs.size() > 0) {
				Enumeration enumeration = paragraphs.elements();
				SortedSpanList list = new SortedSpanList(TableLayout.this);
				while (enumeration.hasMoreElements()) {
					list.insertSorted((Segment) enumeration.nextElement());
				}
				paraArray = new Segment[list.size()];
				list.copyInto(paraArray);
			}

			Point points[] = null;
			if (destinations2.size() > 0) {
				points = new Point[destinations2.size()];
				destinations2.copyInto(points);
			}

			Selection newSelection = new Selection(cellStart, points, paraArray,
					Selection.NONE);
			newSelection.setData(this);
			return newSelection;
		}

		/**
		 * Names not allowed for the current tag (td or th) are reported on standard output and
		 * ignored. A style value is parsed by the editor's style parser into the element's style,
		 * and a width has anything from "px" on removed, so "40 px" becomes "40 ". The width cache
		 * is set to that value even when there is no element.
		 */
		public void setAttribute(String name, String value) {
			String cellNodeName = "td";
			if (column() == 1) {
				cellNodeName = "th";
			}
			if (!owner.getAllowedAttributes(cellNodeName).contains(name)) {
				java.lang.System.out
						.println(name
								+ " attribute is not allowed for "
								+ cellNodeName + " element");
				return;
			}

			if (table != null) {
				table.getAttributes().setValue(name, value);

				if (name.equals("style")) {
					HtmlAttributeSet attrs = ((HtmlDocument) TableLayout.this.owner).editor
							.getStyleParser().parse(value);
					table.setStyle(attrs);

				} else if (name.equals("width")) {
					if (value != null) {
						int index = 0;
						if ((index = value.trim().indexOf("px")) != -1) {
							value = value.trim().substring(0, index);
						}
					}
					table.getAttributes().setValue("width", value);
				}
			}
			resetCache();

			if (name.equals("width")) {
				widthAttr = value;
				widthDirty = false;
			}
		}

		/**
		 * A real cell reads its own element, with a trailing "px" removed from width. A
		 * placeholder reads from the cell at location, row y and column x, so its attributes
		 * follow the spanning cell. attributeNames below uses the same rule.
		 */
		public String getAttribute(String name) {
			if (state == 0) {
				if (name.equals("width")) {
					String w = table.getAttributes().getValue(name);
					if (w != null && w.endsWith("px")) {
						w = w.substring(0, w.length() - 2);
					}
					return w;
				} else {
					return table.getAttributes().getValue(name);
				}
			} else {
				return getRow(location.y).elementAt(location.x)
						.getAttribute(name);
			}
		}

		public Enumeration attributeNames() {
			if (state == 0) {
				return table.getAttributes().names();
			} else {
				return getRow(location.y).elementAt(location.x)
						.attributeNames();
			}
		}

		/**
		 * Removes both the style and the element's attributes, then drops all caches.
		 */
		public void clearStyle() {
			if (table != null) {
				table.setStyle((HtmlAttributeSet) null);
				AttributeList.reset(table.getAttributes());
			}

			resetCache();
		}

		public void setAttributes(Hashtable attrs) {

			if (table != null) {
				table.getAttributes().setValues(attrs);
			}
		}

		private void setCachedColumn(int colspan) {
			cachedWidth = colspan;
		}

		private void setCachedHeightType(int heightType) {
			cachedHeightType = heightType;
		}

		/**
		 * Classifies the width attribute, not the height: no width gives ACTION_NONE, a percentage
		 * gives ACTION_SHRINK, and anything else gives defaultBorder (1). The result is cached.
		 */
		public int heightType() {
			if (cachedHeightType != -1) {
				return cachedHeightType;
			}

			String w = widthAttr();

			if (w == null) {
				setCachedHeightType(ACTION_NONE);
				return ACTION_NONE;
			}

			if (w.indexOf("%") != -1) {
				setCachedHeightType(ACTION_SHRINK);
				return ACTION_SHRINK;
			}

			setCachedHeightType(defaultBorder);
			return defaultBorder;
		}

		/**
		 * Reads the number from the width: "50%" gives 50, "120px" gives 120, "10pt" gives 10, and
		 * no width gives 0. A value that Integer.valueOf cannot parse throws
		 * NumberFormatException. The result is cached in cachedWidth.
		 */
		public int widthValue() {
			if (cachedWidth != -1) {
				return cachedWidth;
			}

			String w = widthAttr();

			if (w == null) {
				setCachedColumn(0);
				return 0;
			}

			w = w.trim();

			int value;

			if (w.endsWith("%")) {
				value = Integer.valueOf(w.substring(0, w.length() - 1));
				
			} 
			else if     (w.endsWith("px"))
			{
				value = Integer.valueOf(w.substring(0, w.length() - 2)
						.trim());
			}
			else if (w.endsWith("pt")) {
				value = Integer.valueOf(w.substring(0, w.length() - 2)
						.trim());				
			}			
			else {
				value = Integer.valueOf(w);
			}

			setCachedColumn(value);
			return value;
		}

		public boolean hasChildTables() {
			return innerTableCount > 0;
		}

		/**
		 * Placeholder cells print INVALID CELL because they hold no paragraphs from which offsets
		 * could be read.
		 */
		public String toString() {

			if (getState() == 0) {
				return "CellElement@" + hashCode() + " : " + startOffset()
						+ " - " + endOffset() + " : " + getTable();
			} else {
				return "CellElement@" + hashCode() + " : INVALID CELL";
			}
		}

	}

}
