/*
 * Lays out, hit-tests and paints HTML-style tables inside a document view, on top of the paragraph
 * layout of DocumentRenderer. Each TableGrid gets one TableBoxRenderer, kept in rowBoxes, and
 * getParagraphsFor folds a table's paragraph boxes into that one box so the base layout places a
 * table as a single block. The point queries (offset, caret box, hit test, line above and below)
 * first look for a table box under the point and otherwise defer to the superclass. renderDocument
 * and paintRegion turn table change sections into ItemGroups covering the whole table or the
 * affected blocks, and restore the section's state afterwards. A TableBoxRenderer holds one
 * RowRenderer per row, each holding CellRenderers, and its ColumnLayouter and SizeAdjuster fill
 * columnWidths before the rows are laid out from top to bottom.
 */
package com.dallator.eop.editor.view;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.DocumentEditor;
import com.dallator.eop.editor.document.StyledSection;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.StyleImageUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Manages table layout.
 */
public class TableRenderer extends DocumentRenderer {

	// one row box per table
	protected Hashtable rowBoxes = null;

	/**
	 * Extra pixels counted per column in contentPadding and added below the last row in getBottom
	 * and getContentRect; paintBorders leaves that strip below the grid unpainted.
	 */
	public static final int PADDING = 10;


	public TableRenderer() {
		this(null, null);
	}


	/**
	 * The table map is created here because every point query enumerates it, even before the first
	 * layout has added any table.
	 */
	public TableRenderer(DocumentContext document, EditorSettings editor) {
		super(document, editor);
		this.rowBoxes = new Hashtable();
	}


	/**
	 * Maps a point to a document offset. The table box must contain p strictly, so points on its
	 * outer edges fall through to the base class. Inside a table, the cell's lines are searched
	 * for the first one whose bottom lies below p.y, and then that line's characters for the first
	 * box reaching past p.x. A point in a table but in no cell returns -1.
	 */
	public int getOffsetAt(Point p, DocumentContext document) {
		// first see in table...
		Enumeration rows = rowBoxes.elements();
		TableBoxRenderer row = null;
		while (rows.hasMoreElements()) {
			row = (TableBoxRenderer) rows.nextElement();
			if (p.y > row.getTop() && p.y < row.getBottom()
					&& p.x > row.getBounds().x && p.x < (row.getBounds().x + row.getBounds().width))
				break;
			row = null;
		}

		if (row != null) {
			LineBox[] cell = row.cellLinesAt(p);
			if (cell == null)
				return -1;
			LineBox line = null;
			for (int i = 0; i < cell.length; i++) {
				line = cell[i];
				// The last line is taken for any point below all of the cell's lines, so a click
				// under a cell's text lands on its final line.
				if (p.y < line.getBottom() || i == (cell.length - 1))
					break;
				line = null;
			}
			// Worked case: a line covering offsets 40 to 45 and p.x right of all its boxes. The
			// loop stops at 44, the line's last character, and never reaches 45.
			int locIndex = line.startIndex;
			// The scan stops at line.endIndex - 1, so a point right of the text gets the line's last
			// character.
			for (; locIndex < line.endIndex - 1; locIndex++) {
				BoxMetrics cb = boxes.get(locIndex);
				if (p.x < (cb.x + cb.width))
					break;
			}
			// An offset equal to the document size is one past its end, so it is pulled back onto
			// the last character.
			if (locIndex == document.getSize())
				locIndex--;
			return locIndex;
		}

		return super.getOffsetAt(p, document);
	}


	/**
	 * Returns the character box that the caret should use for a point, as a BoxMetrics in document
	 * coordinates. Unlike getOffsetAt, a point on the table's top edge counts as inside, because
	 * the y test here is inclusive.
	 */
	public Rectangle getPointBounds(Point p, DocumentContext document) {
		// first see in table...
		Enumeration rows = rowBoxes.elements();
		TableBoxRenderer row = null;
		while (rows.hasMoreElements()) {
			row = (TableBoxRenderer) rows.nextElement();
			if (p.y >= row.getTop() && p.y < row.getBottom()
					&& p.x > row.getBounds().x && p.x < (row.getBounds().x + row.getBounds().width))
				break;
			row = null;
		}

		if (row != null) {
			LineBox[] cell = row.cellLinesAt(p);
			if (cell == null)
				return null;
			LineBox line = null;
			for (int i = 0; i < cell.length; i++) {
				line = cell[i];
				// A point exactly on a line's bottom still belongs to that line here, whereas
				// getOffsetAt moves on to the next line in that case.
				if (p.y <= line.getBottom())
					break;
				line = null;
			}
			// A point above the cell's first line matches no line here and is handled after this
			// block, where the first character's box is used.
			if (p.y < cell[0].getTop()) {
				line = null;
			}
			BoxMetrics cb = null;
			if (line != null) {
				int locIndex;
				// cb keeps the last box that was examined. If p.x lies past every box, cb is the
				// box of the line's final character, which the zero-width copy below then builds
				// on.
				for (locIndex = line.startIndex; locIndex < line.endIndex; locIndex++) {
					cb = boxes.get(locIndex);
					if (p.x < (cb.x + cb.width))
						break;
				}
				// Right of a line's last box, except on the selection's last line or after a line
				// break, the caret box is a zero-width copy at the box's right edge. Copying
				// leaves the BoxMetrics in boxes untouched.
				if (line != lines.getLast()
						&& p.x > (cb.x + cb.width)
						&& document.charAt(locIndex - 1) != '\n'
						&& document.charAt(locIndex - 1) != '\r') {
					// caret position right after the last character of the line
					cb = (BoxMetrics) cb.clone();
					cb.x += cb.width;
					cb.width = 0;
				}
				return cb;
			}

			// No line matched, so p is above or below the cell's text. Above gives the box of the
			// first line's first character. Below gives the box of the last line's final
			// character. Any other case leaves cb null.
			line = cell[cell.length - 1];
			if (p.y < cell[0].getTop()) {
				line = cell[0];
				cb = boxes.get(line.startIndex);
			}
			if (p.y > line.getBottom()) {
				cb = boxes.get(line.endIndex - 1);
			}
			return cb;
		}

		return super.getPointBounds(p, document);
	}


	/**
	 * Resolves a click to a caret offset. The table test only bounds p.x on the left, so any point
	 * right of a table's left edge within its rows counts as in that table. Clicks beside the text
	 * may select a float instead, and then the model's selection and offset are updated here as a
	 * side effect.
	 */
	public int hitTest(Point p, DocumentContext document, boolean unused) {
		// first see in row...
		Enumeration rows = rowBoxes.elements();
		TableBoxRenderer row = null;
		while (rows.hasMoreElements()) {
			row = (TableBoxRenderer) rows.nextElement();
			if (p.y >= row.getTop() && p.y < row.getBottom()
					&& p.x > row.getBounds().x)
				break;
			row = null;
		}

		if (row != null) {
			LineBox[] cell = row.cellLinesAt(p);
			if (cell == null)
				return -1;
			LineBox line = null;
			for (int i = 0; i < cell.length; i++) {
				line = cell[i];
				if (p.y < line.getBottom())
					break;
				line = null;
			}
			// A point below every line of the cell uses the cell's last line.
			if (line == null)
				line = cell[cell.length - 1];

			int locIndex = line.startIndex;
			boolean offToSide = false;
			BoxMetrics cb = null;
			// locIndex ends at the first character whose box reaches past p.x, or at line.endIndex.
			while (locIndex < line.endIndex) {
				cb = boxes.get(locIndex);
				if (p.x >= (cb.x + cb.width)) {
					locIndex++;
					continue;
				}
				// p lies left of the line's first box, so the click is beside the text rather than
				// on a character.
				if (locIndex == line.startIndex && p.x < cb.x)
					offToSide = true;
				break;
			}

			// After the scan, cb ending left of p.x means p lies right of the last box examined,
			// which is also beside the text.
			if (cb != null && p.x > (cb.x + cb.width))
				offToSide = true;

			// Beside the text, a float under the point takes the click. The index that insertIndex
			// gives for the float's picture at the line's last offset becomes the caret, after the
			// model's selection has been cleared.
			if (offToSide) {
				FloatBox item = floats.floatAt(p);
				if (item != null) {
					int floatIndex = document.insertIndex((CharacterNode) item.getPicture(), line.endIndex - 1, false);
					editor.getModel().clearSelection();
					editor.getModel().setOffset(floatIndex);
					return floatIndex;
				}
			}

			// On the view's last line, a point past the final character is pulled back onto it,
			// because no offset exists after it.
			if (line == lines.getLast() && locIndex == line.endIndex) {
				locIndex--;
			}
			else if (locIndex != document.getFirstIndex()
					&& (document.charAt(locIndex - 1) == '\n'
					|| document.charAt(locIndex - 1) == '\r')) {
				// Worked case: a line starting at 10 and holding "ab\n" ends at 13. A click past
				// its end gives 13, and since offset 12 is the break, the caret moves to 12,
				// before the break on the same line. A line that starts right after a break keeps
				// its start offset.
				locIndex = locIndex == line.startIndex ? locIndex : locIndex - 1;
			}

			return locIndex;
		}
		return super.hitTest(p, document, unused);
	}


	/**
	 * Returns the offset on the line below p, as used when stepping down through a table. The row
	 * test uses only y. When no table row holds p, the table found through the second value of
	 * getRangeAt(p) answers if there is one, and otherwise the base class does.
	 */
	public int getPositionAt(Point p) {
		// first see in row...
		Enumeration rows = rowBoxes.elements();
		TableBoxRenderer row = null;
		while (rows.hasMoreElements()) {
			row = (TableBoxRenderer) rows.nextElement();
			if (p.y >= row.getTop() && p.y < row.getBottom())
				break;
			row = null;
		}

		if (row != null) {
			int line = row.offsetAtPoint(p);
			// -1 means p is on the last line inside the table. The line starting at the table's
			// end offset, the first line after the table, is then scanned for the character under
			// p.x, falling back to that line's second-to-last offset.
			if (line == -1) {
				LineBox lb = (LineBox) lines.findLine(row.getEndIndex());
				for (line = lb.getStart(); line < (lb.getEnd() - 1); line++) {
					BoxMetrics cb = boxes.get(line);
					if (cb.x <= p.x && (cb.x + cb.width) > p.x)
						return line;
				}
				return line;
			}
			return line;
		}

		// if anywhere near
		if (document.getRangeAt(getRangeAt(p)[1]) != null)
			return ((TableBoxRenderer) rowBoxes.get(document.getRangeAt(getRangeAt(p)[1]))).offsetAtPoint(p);

		return super.getPositionAt(p);
	}


	/**
	 * Returns the offset on the line above p, as used when stepping up through a table. It mirrors
	 * getPositionAt, using offsetBeforePoint. When no row holds p, the table ending just before
	 * the first value of getRangeAt(p) answers if there is one, and otherwise the base class does.
	 */
	public int getLineAt(Point p) {
		// first see in row...
		Enumeration rows = rowBoxes.elements();
		TableBoxRenderer row = null;
		while (rows.hasMoreElements()) {
			row = (TableBoxRenderer) rows.nextElement();
			if (p.y >= row.getTop() && p.y < row.getBottom()
					&& p.x >= row.getBounds().x && p.x <= (row.getBounds().x + row.getBounds().width))
				break;
			row = null;
		}

		if (row != null) {
			int locIndex = row.offsetBeforePoint(p);
			// -1 means p is on the table's first line. Unless the table starts the document, the
			// line ending just before the table is scanned for the character under p.x.
			if (locIndex == -1 && row.getStartIndex() != document.getFirstIndex()) {
				LineBox lb = (LineBox) lines.findLine(row.getStartIndex() - 1);
				for (locIndex = lb.getStart(); locIndex < (lb.getEnd() - 1); locIndex++) {
					BoxMetrics cb = boxes.get(locIndex);
					if (cb.x <= p.x && (cb.x + cb.width) > p.x)
						return locIndex;
				}
				return locIndex;
			}
			return locIndex;
		}

		// if anywhere near
		if (getRangeAt(p)[0] != document.getFirstIndex()
				&& document.getRangeAt(getRangeAt(p)[0] - 1) != null)
			return ((TableBoxRenderer) rowBoxes.get(document.getRangeAt(getRangeAt(p)[0] - 1))).offsetBeforePoint(p);

		return super.getLineAt(p);
	}


	/**
	 * Returns the y at which box b starts: the bottom of the block before it, plus the spacing
	 * that borderWidthFor gives. A table box is looked up through the span at its start offset.
	 * The previous block may itself be a table, and then that table's box supplies the bottom.
	 */
	protected int getParagraphHeight(ParagraphRenderer b) {
		Span prev;
		if (b instanceof TableBoxRenderer)
			prev = document.getCellAt(b.getStartIndex());
		else
			prev = b.node;
		int prevY;
		// The document's first span starts at the root element's top margin instead of below
		// another block.
		if (prev == document.getCellByOffset(0))
			prevY = ((StyledElement) document.getDocumentTree().getRoot()).getMarginTop();
		else {
			Span before = document.getPreviousCell(prev);
			prevY = (document.getRangeAt(before.getStart()) != null
					? (ParagraphRenderer) rowBoxes.get(document.getRangeAt(before.getStart()))
					: (ParagraphRenderer) paragraphs.get(before)).getBottom();
		}

		// A table asks its own table node for the spacing with the flag true. A paragraph asks its
		// parent element with the flag false and passes its own span.
		int spacing;
		if (b instanceof TableBoxRenderer)
			spacing = ((TableBoxRenderer) b).grid.getTableNode().borderWidthFor((DocumentEditor) document, b.node, true);
		else
			spacing = ((StyledElement) b.node.getParent()).borderWidthFor((DocumentEditor) document, b.node, false);

		return prevY + spacing;
	}


	/**
	 * A span lying inside a table is represented by the table's single box, so every lookup of a
	 * table paragraph yields the TableBoxRenderer.
	 */
	protected ParagraphRenderer getParagraphFor(Span p) {
		if (document.getRangeAt(p.getStart()) != null)
			return (ParagraphRenderer) rowBoxes.get(document.getRangeAt(p.getStart()));

		return super.getParagraphFor(p);
	}


	/**
	 * The block after a table is the one at the table's end offset. It is null when the document
	 * has no span there.
	 */
	protected ParagraphRenderer getNextParagraph(ParagraphRenderer b) {
		if (b instanceof TableBoxRenderer) {
			Span p = document.getCellAt(((TableBoxRenderer) b).getEndIndex());
			if (p != null)
				return getParagraphFor(p);
			return null;
		}

		return super.getNextParagraph(b);
	}


	// share content stores
	protected ParagraphRenderer[] getParagraphsFor(Span[] pars) {
		// Consecutive paragraph boxes of one table collapse into that table's single TableBoxRenderer,
		// which is reused from rowBoxes across calls.
		ParagraphRenderer[] parBoxes = super.getParagraphsFor(pars);
		Vector tempRows = new Vector();
		for (int i = 0; i < parBoxes.length; i++) {
			ParagraphRenderer row = parBoxes[i];
			// A box whose span starts inside a table is replaced by that table's box. The first
			// time a table is seen, its box is created and put into rowBoxes.
			if (document.getRangeAt(row.node.getStart()) != null) {
				TableGrid t = document.getRangeAt(row.node.getStart());
				ParagraphRenderer tableRow = (TableBoxRenderer) rowBoxes.get(t);
				if (tableRow == null) {
					tableRow = new TableBoxRenderer(t);
					rowBoxes.put(t, tableRow);
				}

				// skip the rest of this table
				for (; i < parBoxes.length; i++) {
					if ((document.getRangeAt(parBoxes[i].node.getStart()) == null)
							|| document.getRangeAt(parBoxes[i].node.getStart()) != t) {
						i--;
						break;
					}
				}
				row = tableRow;
			}

			tempRows.addElement(row);
		}

		// Boxes of tables that the document no longer contains are dropped from the map, so stale
		// tables are not hit-tested or painted.
		Enumeration rs = rowBoxes.elements();
		while (rs.hasMoreElements()) {
			TableBoxRenderer t = (TableBoxRenderer) rs.nextElement();
			if (!document.containsTable(t.grid))
				rowBoxes.remove(t.grid);
		}

		ParagraphRenderer[] rows = new ParagraphRenderer[tempRows.size()];
		tempRows.copyInto(rows);

		return rows;
	}


	// doesn't scroll
	protected void onParagraphLaidOut(ParagraphRenderer startBox) {
		// this is basically a re-layout
		Span[] paras;
		// After startBox has been laid out again, every block after it is moved up or down so that
		// the first one starts at startBox's bottom, and its start offset is chained from the
		// block before it. first is the span from which floats are shifted: the block after a
		// table, or the paragraph itself.
		Span first;
		if (startBox instanceof TableBoxRenderer) {
			// The later blocks run from startBox's end offset to the end of the document. For a
			// table that is the table's end offset, and for a paragraph the end of its span.
			paras = document.getCellRange(startBox.getEndIndex(), document.getSize() - startBox.getEndIndex());
			first = document.getCellAt(startBox.getEndIndex());
		}
		else {
			paras = document.getCellRange(startBox.node.getEnd(), document.getSize() - startBox.node.getEnd());
			first = startBox.node;
		}

		if (paras == null || paras.length == 0)
			return;

		ParagraphRenderer[] rows = getParagraphsFor(paras);

		// Worked case: startBox's bottom at 200 and the next block's top at 180 give an offset of
		// 20, which moves every following block down by 20 pixels.
		int oy = startBox.getBottom() - rows[0].getTop();

		for (int i = 0; i < rows.length; i++) {
			// end is read from the previous box before startBox is reassigned, so each box's start
			// offset is the end offset of the box before it.
			int end = startBox.getEndIndex();
			startBox = rows[i];

			startBox.setStartIndex(end);
			if (oy != 0) {
				startBox.moveBy(0, oy);
				// A moved table also shifts the floats held in each of its cells, since those live
				// in per-cell FloatManagers and not in the view's own float list.
				if (startBox instanceof TableBoxRenderer)
					((TableBoxRenderer) startBox).shiftContent(first, oy);
			}
		}

		// The view's own floats after first shift once by the same offset.
		if (oy != 0)
			floats.shiftFloats(first, oy);
	}


	// doesn't scroll
	public synchronized void renderDocument(ItemGroup e, DocumentContext document) {
		// Turns a table change section e into an ItemGroup with state GROUP that spans the whole
		// table, after updating, inserting or clearing the boxes of the affected cells, and hands
		// that group to the base render. e's original parent state is put back at the end. Index
		// and count changes made to e in the CELLS_CHANGED and plain insertion branches remain.
		ItemGroup origKind = null;
		ItemGroup tableEdit = null;

		if (e != null)
			origKind = e.getParentState();

		if (e instanceof StyledSection) {
			// Cell content changed: the boxes of each listed cell are refreshed over that cell's
			// range, and e itself is widened to the table's top offset and height.
			if (((StyledSection) e).getParentState() == StyledSection.CELLS_CHANGED) {
				TableGrid.Cell[] cells = ((StyledSection) e).getRows();
				for (int i = 0; i < cells.length; i++) {
					updateBoxes(cells[i].getStartPosition(), cells[i].getEndPosition() - cells[i].getStartPosition());
				}
				e.setParentState(ItemGroup.GROUP);

				TableGrid t = ((StyledSection) e).getOwner();
				e.setIndex(t.getTopOffset());
				e.setCount(t.getTableHeight());

				e.setParentState(ItemGroup.GROUP);
			}
			else if (((StyledSection) e).getParentState() == StyledSection.TABLE_ATTRIBUTES) {
				e.setParentState(ItemGroup.NONE);
			}
			else if (((StyledSection) e).getParentState() == StyledSection.KIND_DEFAULT) {
				// Insertion: boxes are made for the new range first. ex is the offset just before
				// the insertion, or the document's first offset when the insertion is at the
				// start.
				insertBoxesFor(e.getIndex(), e.getCount());
				int ex = document.getFirstIndex() == e.getIndex() ? document.getFirstIndex() : e.getIndex() - 1;
				TableGrid t = ((StyledSection) e).getOwner();

				// a new first row of the table gets the paragraph before it as well
				if (t != null && t.getBottomOffset() == e.getIndex()) {
					Span[] ps = new Span[e.getNodes().length + 1];
					ps[0] = document.getCellAt(ex);
					for (int i = 0; i < e.getNodes().length; i++)
						ps[i + 1] = e.getNodes()[i];
					tableEdit = new ItemGroup(t.getTopOffset(), t.getTableHeight(), ps, ItemGroup.GROUP);
				}
				else {
					// Any other insertion renders as e itself, widened to the whole table and
					// marked GROUP.
					e.setIndex(t.getTopOffset());
					e.setCount(t.getTableHeight());
					e.setParentState(ItemGroup.GROUP);
				}
			}
			else if (((StyledSection) e).getParentState() == StyledSection.KIND_PARAGRAPH) {
				// The deleted row's boxes go.
				clearBoxes(e.getIndex(), e.getCount());

				TableGrid t = ((StyledSection) e).getOwner();
				Span[] ps = e.getNodes();
				// The deletion falls inside the table but not at its bottom offset, so the block
				// at the bottom offset is appended and re-rendered with the deleted range.
				if (t != null && t.containsRow(e.getIndex()) && t.getBottomOffset() != e.getIndex()) {
					ps = new Span[e.getNodes().length + 1];
					for (int i = 0; i < e.getNodes().length; i++)
						ps[i] = e.getNodes()[i];
					ps[ps.length - 1] = document.getCellAt(t.getBottomOffset());
				}
				// Without an owner, the table ending just before e's offset is used.
				if (t == null)
					t = document.getRangeAt(e.getIndex() - 1);
				tableEdit = new ItemGroup(t.getTopOffset(), t.getTableHeight(), ps, ItemGroup.GROUP);
			}
			else if (((StyledSection) e).getParentState() == StyledSection.KIND_HEADING
					|| ((StyledSection) e).getParentState() == StyledSection.KIND_QUOTE) {
				// Inserted cells get their boxes; the ranges of deleted cells, a start in x and a
				// length in y, are discarded from last to first.
				Point[] ranges = ((StyledSection) e).getPoints();
				// A null point array means cells were inserted. Otherwise each point is a deleted
				// range, and the ranges are cleared from last to first.
				if (ranges == null)
					insertCellBoxes(((StyledSection) e).getRows());
				else
					for (int i = ranges.length - 1; i >= 0; i--)
						clearBoxes(ranges[i].x, ranges[i].y);
				updateBoxes(e.getIndex(), e.getCount());
				TableGrid t = ((StyledSection) e).getOwner();
				tableEdit = new ItemGroup(t.getTopOffset(), t.getTableHeight(), e.getNodes(), ItemGroup.GROUP);
			}
			else if (((StyledSection) e).getParentState() == StyledSection.KIND_BREAK
					|| ((StyledSection) e).getParentState() == StyledSection.KIND_RULE
					|| isMergeKind(((StyledSection) e).getParentState())) {
				// A column split inserts its new cells as one range, a row split as new cells.
				if (((StyledSection) e).getParentState() == StyledSection.KIND_BREAK)
					insertBoxesFor(e.getIndex(), e.getCount());
				else if (((StyledSection) e).getParentState() == StyledSection.KIND_RULE)
					insertCellBoxes(((StyledSection) e).getRows());
				// Merge kinds need no new boxes. All listed kinds then render the section's nodes
				// over the whole table.
				TableGrid t = ((StyledSection) e).getOwner();
				tableEdit = new ItemGroup(t.getTopOffset(), t.getTableHeight(), e.getNodes(), ItemGroup.GROUP);
			}
			else if (((StyledSection) e).getParentState() == StyledSection.ROW_CHANGED) {
				updateBoxes(e.getIndex(), e.getCount());
				TableGrid t = ((StyledSection) e).getOwner();
				tableEdit = new ItemGroup(t.getTopOffset(), t.getTableHeight(), e.getNodes(), ItemGroup.GROUP);
			}
			else if (((StyledSection) e).getParentState() == StyledSection.CELLS_RESIZED) {
				// Resized cells get their boxes refreshed like changed cells, but e is left as it
				// is and a new group covering the whole table is rendered instead.
				TableGrid.Cell[] cells = ((StyledSection) e).getRows();
				for (int i = 0; i < cells.length; i++) {
					updateBoxes(cells[i].getStartPosition(), cells[i].getEndPosition() - cells[i].getStartPosition());
				}
				TableGrid t = ((StyledSection) e).getOwner();
				tableEdit = new ItemGroup(t.getTopOffset(), t.getTableHeight(), e.getNodes(), ItemGroup.GROUP);
			}
		}

		// A group derived here replaces e in the base render; otherwise e, possibly with its state
		// changed above, is rendered.
		if (tableEdit != null)
			super.renderDocument(tableEdit, document);
		else
			super.renderDocument(e, document);

		if (origKind != null)
			e.setParentState(origKind);
	}


	// doesn't scroll
	public synchronized void paintRegion(Rectangle bounds, ItemGroup e, Graphics graphics, DocumentContext document) {
		// Chooses what to repaint for a table change section. It mirrors renderDocument but builds
		// groups that cover only the blocks that need repainting, often two spans, and then
		// restores e's original parent state.
		ItemGroup origKind = null;
		ItemGroup tableEdit = null;

		if (e != null)
			origKind = e.getParentState();

		if (e instanceof StyledSection) {
			// Cell content and table attribute changes repaint with state NONE.
			if (((StyledSection) e).getParentState() == StyledSection.CELLS_CHANGED
					|| ((StyledSection) e).getParentState() == StyledSection.TABLE_ATTRIBUTES) {
				e.setParentState(ItemGroup.NONE);
			}
			else if (((StyledSection) e).getParentState() == StyledSection.KIND_DEFAULT) {
				// A new first row repaints from the block before the insertion to the first new
				// span. Any other insertion repaints with state PRIMARY.
				int ex = document.getFirstIndex() == e.getIndex() ? document.getFirstIndex() : e.getIndex() - 1;
				TableGrid t = ((StyledSection) e).getOwner();
				if (t != null && t.getBottomOffset() == e.getIndex()) {
					Span[] ps = new Span[2];
					ps[0] = document.getCellAt(ex);
					ps[1] = e.getNodes()[0];
					tableEdit = new ItemGroup(ps[0].getStart(), ps[1].getEnd() - ps[0].getStart(), ps, ItemGroup.GROUP);
				}
				else
					e.setParentState(ItemGroup.PRIMARY);
			}
			else if (((StyledSection) e).getParentState() == StyledSection.KIND_PARAGRAPH) {
				TableGrid t = ((StyledSection) e).getOwner();
				Span[] oldps = e.getNodes();
				Span[] ps;
				// If the deletion lies inside the table, or e's last node has nonzero depth, the
				// two blocks around the table's bottom offset are repainted. Otherwise only the
				// block at e's offset is repainted. Both cases use a group of length 1 at e's
				// offset.
				if (t != null
						&& (t.containsRow(e.getIndex()) || oldps[oldps.length - 1].getDepth() != 0)) {
					ps = new Span[2];
					ps[0] = document.getCellAt(t.getBottomOffset() - 1);
					ps[1] = document.getCellAt(t.getBottomOffset());
				}
				else {
					ps = new Span[1];
					ps[0] = document.getCellAt(e.getIndex());
				}

				tableEdit = new ItemGroup(e.getIndex(), 1, ps, ItemGroup.GROUP);
			}
			else if (((StyledSection) e).getParentState() == StyledSection.CELLS_RESIZED
					|| ((StyledSection) e).getParentState() == StyledSection.ROW_CHANGED) {
				// Resized cells and changed rows repaint as e with state GROUP.
				e.setParentState(ItemGroup.GROUP);
			}
			else if (((StyledSection) e).getParentState() == StyledSection.KIND_BREAK
					|| ((StyledSection) e).getParentState() == StyledSection.KIND_RULE
					|| isMergeKind(((StyledSection) e).getParentState())) {
				// Splits and merges repaint from the block at e's offset to the block at e's last
				// offset.
				Span[] ps = new Span[2];
				ps[0] = document.getCellAt(e.getIndex());
				ps[1] = document.getCellAt(e.getIndex() + e.getCount() - 1);
				tableEdit = new ItemGroup(ps[0].getStart(), ps[1].getEnd() - ps[0].getStart(), ps, ItemGroup.GROUP);
			}
			else if (((StyledSection) e).getParentState() == StyledSection.KIND_HEADING
					|| ((StyledSection) e).getParentState() == StyledSection.KIND_QUOTE) {
				Span[] oldps = e.getNodes();
				Span tp = document.getCellAt(((StyledSection) e).getOwner().getBottomOffset());
				Span[] ps;
				// The third slot is used only when e's last node is the block at the table's
				// bottom offset. ps[0] and ps[1] are set below in both cases.
				if (oldps[oldps.length - 1] == tp) {
					ps = new Span[3];
					ps[2] = tp;
				}
				else
					ps = new Span[2];

				ps[0] = document.getCellAt(e.getIndex());
				ps[1] = document.getCellAt(e.getIndex() + e.getCount() - 1);
				tableEdit = new ItemGroup(ps[0].getStart(), ps[1].getEnd() - ps[0].getStart(), ps, ItemGroup.GROUP);
			}
		}

		if (tableEdit != null)
			super.paintRegion(bounds, tableEdit, graphics, document);
		else
			super.paintRegion(bounds, e, graphics, document);

		if (origKind != null)
			e.setParentState(origKind);
	}


	/**
	 * Creates the boxes of new cells, given in document order.
	 */
	private void insertCellBoxes(TableGrid.Cell[] cells) {
		// Each cell's range runs from its start position to its end position. A cell covering 40
		// to 52 gets boxes for 12 characters.
		for (int i = 0; i < cells.length; i++)
			insertBoxesFor(cells[i].getStartPosition(), cells[i].getEndPosition() - cells[i].getStartPosition());
	}


	/**
	 * The kinds of the sections TableGrid returns for merged cells: the direction of a merge with
	 * a neighbour (above, left, right, below) and the merge of selected cells (KIND_IMAGE).
	 */
	private static boolean isMergeKind(ItemGroup kind) {
		return kind == StyledSection.KIND_LIST || kind == StyledSection.KIND_CODE
				|| kind == StyledSection.KIND_TABLE || kind == StyledSection.KIND_IMAGE;
	}


	/**
	 * The first box's paint rectangle is the starting union, so its y stays the top. Later boxes
	 * can only move the left edge, widen the union and push the bottom down. Worked case: a union
	 * at x 10 with width 100, plus a box at x 20 with width 150, gives width 160.
	 */
	protected Rectangle computeBounds(ParagraphRenderer[] boxes) {
		Rectangle union = boxes[0].getPaintBounds();
		int h = union.y + union.height;
		for (int i = 1; i < boxes.length; i++) {
			Rectangle r = boxes[i].getPaintBounds();
			union.x = union.x > r.x ? r.x : union.x;
			union.width = (union.x + union.width) < (r.x + r.width)
					? (r.x + r.width - union.x) : union.width;

			h = h < r.y + r.height ? r.y + r.height : h;
		}
		union.height = h - union.y;
		return union;
	}


	/**
	 * Each table box also has its offset reset, since the base class does not know about the boxes
	 * in rowBoxes.
	 */
	protected void clearParagraphPaints() {
		super.clearParagraphPaints();
		Enumeration e = rowBoxes.elements();
		while (e.hasMoreElements())
			((ParagraphRenderer) e.nextElement()).resetOffset();
	}


	/**
	 * Each table clears its row and cell boxes before the map is emptied, and then the base clears
	 * its own state.
	 */
	protected void clearAll() {
		Enumeration e = rowBoxes.elements();
		while (e.hasMoreElements())
			((TableBoxRenderer) e.nextElement()).clearCache();
		rowBoxes.clear();

		super.clearAll();
	}


	/**
	 * Distance in pixels from a table border within which getCaretIndex reports that border.
	 */
	protected static final int BORDER_ZONE = 3;

	/** The table under the point last given to getCaretIndex; null when there was none. */
	protected TableGrid hitTable = null;

	/** The cells paintPages has highlighted, as Points (column, row). */
	protected ArrayList highlightedCells = new ArrayList();

	/** Set by setWrapping and read by isEditable; the view takes no keys while it is false. */
	protected boolean editable = true;

	/**
	 * Highlights or, painted again, clears the given cells of grid: each Point (column, row)
	 * fills its cell box in the XOR mode that the caller's graphics are set to. The boxes are in
	 * document coordinates and the graphics show the area painted last.
	 */
	public void paintPages(Graphics g, TableGrid grid, ArrayList pages) {
		// A grid without a laid-out box, or a null list, paints nothing and records nothing.
		TableBoxRenderer box = grid == null ? null : (TableBoxRenderer) rowBoxes.get(grid);
		if (box == null || pages == null)
			return;
		for (int i = 0; i < pages.size(); i++) {
			Point p = (Point) pages.get(i);
			// A point already in the list is removed and a new one is added, so calling this twice
			// with the same cell clears the highlight again, as the second XOR fill also does.
			if (!highlightedCells.remove(p))
				highlightedCells.add(p);
			// Rows beyond the box's laid-out rows are recorded but not painted.
			if (p.y >= box.lines.size())
				continue;
			TableBoxRenderer.RowRenderer.CellRenderer cellBox = box.getRowRenderer(p.y).getCellRenderer(grid.getRow(p.y).cellAt(p.x));
			if (cellBox != null) {
				Rectangle r = cellBox.getBounds();
				// The corner of paintedBounds is subtracted to map the cell's document coordinates
				// into the graphics' coordinates.
				g.fillRect(r.x - paintedBounds.x, r.y - paintedBounds.y, r.width, r.height);
			}
		}
	}

	/**
	 * The part of a table border at location (document coordinates) that the view shows a
	 * cursor for: 0 the top edge (selects a column), 1 the bottom edge, 2 the left edge (selects
	 * a row), 3 a border between columns and 4 the right edge (a drag there resizes); -1 when
	 * location is on none. The innermost table around location is kept for getModel.
	 */
	public int getCaretIndex(Point location) {
		// Every table box whose rectangle, grown by BORDER_ZONE, holds the point is a candidate,
		// and the one with the smallest area wins, so a nested table wins over its enclosing
		// table.
		TableBoxRenderer hit = null;
		Rectangle r = null;
		Enumeration e = rowBoxes.elements();
		while (e.hasMoreElements()) {
			TableBoxRenderer box = (TableBoxRenderer) e.nextElement();
			// A table not laid out yet has no rows to measure.
			if (box.columnWidths == null || box.lines.isEmpty())
				continue;
			Rectangle b = box.getContentRect();
			b.grow(BORDER_ZONE, BORDER_ZONE);
			if (b.contains(location) && (r == null || b.width * b.height < r.width * r.height)) {
				hit = box;
				r = b;
			}
		}
		hitTable = hit == null ? null : hit.grid;
		if (hit == null)
			return -1;
		// The zone is taken off again so the edges are measured from the real content rectangle.
		// The edges are tested top, bottom, left, right, then the interior column borders, so a
		// corner reports the top or bottom edge. Worked case: r.y 100 and location.y 102 give 0.
		r.grow(-BORDER_ZONE, -BORDER_ZONE);
		if (Math.abs(location.y - r.y) <= BORDER_ZONE)
			return 0;
		if (Math.abs(location.y - (r.y + r.height)) <= BORDER_ZONE)
			return 1;
		if (Math.abs(location.x - r.x) <= BORDER_ZONE)
			return 2;
		if (Math.abs(location.x - (r.x + r.width)) <= BORDER_ZONE)
			return 4;
		// Interior borders start at column 1. columnX gives the left x of column i counted from
		// r.x, so a point within 3 pixels of it reports 3.
		for (int i = 1; i < hit.columnWidths.length; i++) {
			if (Math.abs(location.x - hit.columnX(r.x, i)) <= BORDER_ZONE)
				return 3;
		}
		return -1;
	}

	/** The table under the point last given to getCaretIndex. */
	public TableGrid getModel() {
		return hitTable;
	}

	/** The cells that paintPages has highlighted and not cleared again. */
	public List getSelectionList() {
		return highlightedCells;
	}

	/**
	 * Sets the flag that isEditable reads.
	 */
	public void setWrapping(boolean editable) {
		this.editable = editable;
	}

	public boolean isEditable() {
		return editable;
	}

	/** The paragraph list is resolved again before the next layout or paint. */
	public void refresh() {
		// needsRefresh is a flag of the base renderer; this only sets it.
		needsRefresh = true;
	}


	////////////////////////////////////////////////////////////////////
	//  table support
	////////////////////////////////////////////////////////////////////

	// the layout of a whole table
	protected class TableBoxRenderer extends ParagraphRenderer {
		/**
		 * The grid that this box lays out; it is also the key of this box in rowBoxes.
		 */
		protected TableGrid grid = null;
		/**
		 * One RowRenderer per table row, kept at the row's table index by lineFor and linesFor.
		 */
		protected Vector lines = null;
		/**
		 * Computes the percent strings that formatPercent returns for columns.
		 */
		protected PercentWidths percentCalc = null;

		/**
		 * Holds the table width resolved by fitWidth and by the column layouts. getAvailableWidth
		 * recomputes it from the viewport while it is below 1.
		 */
		int contentHeight = -1;
		/**
		 * Per column, whether its width differs from the previous layout. It is set by
		 * changedWidths and read by RowRenderer.layoutCells to decide which cells need a new
		 * layout.
		 */
		boolean[] changedColumns = null;
		/**
		 * Final column widths in pixels. It stays null until the first layout, and getCaretIndex
		 * skips tables in that state.
		 */
		int[] columnWidths = null;
		int[] columnOffsets = null;
		/**
		 * One ColumnSpec per column with the min, preferred and requested widths that the layout
		 * strategies read.
		 */
		Vector columnSpecs = null;
		/**
		 * Cells spanning more than one column, collected by layoutRelativeWidths for SizeAdjuster.
		 */
		Vector spanCells = null;
		protected ColumnLayouter sizer = new ColumnLayouter();
		/**
		 * Set when columns had to be cut below their content minimums to fit.
		 */
		boolean fixedWidths = false;
		/**
		 * Left x of the table after center or right alignment.
		 */
		int originX;
		/**
		 * Width of the free band returned by floats.findRect. spareWidth and the overflow layouts
		 * measure against it rather than the table width.
		 */
		int availableWidth;
		/**
		 * Caption text from the grid; null when the table has no caption.
		 */
		String textContent = null;
		/**
		 * Width and height of the wrapped caption. The height is added above or below the rows,
		 * depending on the caption alignment.
		 */
		Dimension textSize = new Dimension(0, 0);
		/**
		 * Caption lines produced by layoutText; the entries after the last line stay null.
		 */
		String[] wrappedLines = null;
		Point textOrigin = null;
		/**
		 * Grid indices of the first and last rows that the last layout call touched.
		 * getPaintBounds uses them while the table is not complete.
		 */
		int firstRow = -1;
		int lastRow = -1;
		/**
		 * True once all rows have been laid out or painted, so getPaintBounds returns the full
		 * bounds.
		 */
		boolean complete = false;


		/**
		 * The row boxes start empty and are created on demand by lineFor.
		 */
		public TableBoxRenderer(TableGrid grid) {
			super();
			this.grid = grid;
			this.lines = new Vector();
			this.percentCalc = new PercentWidths();
		}

		public TreeNode2 getNode() {
			return grid.getTableNode();
		}

		/** The table element, which isFirstListItem tests as the block of this box. */
		public HtmlElement getElement() {
			return grid.getTableNode();
		}

		/**
		 * Parses the grid's width against pw and caps it at pw. A parsed width of 700 with pw 500
		 * stores 500. The result is also stored in contentHeight.
		 */
		public int fitWidth(int pw) {
			int w = StyleImageUtil.parseLength(grid.getWidth(), pw);
			contentHeight = w > pw ? pw : w;
			return contentHeight;
		}

		/**
		 * The width is resolved on first use from the viewport's maximum width less the table
		 * node's left and right insets.
		 */
		public int getAvailableWidth() {
			if (contentHeight < 1)
				fitWidth(viewportSize.getMaximum().width - grid.getTableNode().getLeftInset() - grid.getTableNode().getRightInset());
			return contentHeight;
		}

		/**
		 * Worked case: left 10, spacing 2, left border 1 and widths [50, 60] give columnX(10, 2) =
		 * 10 + 2 + 1 + 52 + 62 = 127, the x just right of column 1 and its trailing spacing.
		 */
		public int columnX(int left, int index) {
			int border = grid.getCellSpacing();
			int pos = left + border + grid.getTableNode().getLeftBorderWidth();
			for (int i = 0; i < index; i++)
				pos += border + columnWidth(i);
			return pos;
		}

		/**
		 * Width of anchor and the following span - 1 columns, including the spacing between them.
		 * With widths 50 and 60 and spacing 2, a span of 2 gives 112.
		 */
		public int spanWidth(int anchor, int span) {
			int cw = columnWidth(anchor);
			int b = grid.getCellSpacing();
			for (int i = 1; i < span; i++)
				cw += b + columnWidth(anchor + i);
			return cw;
		}

		public int columnWidth(int index) {
			return columnWidths[index];
		}

		/**
		 * Fixed horizontal overhead: PADDING per column, spacing on both sides of every column,
		 * and the two outer borders.
		 */
		public int contentPadding() {
			int border = grid.getCellSpacing();
			int cols = grid.getColumnCount();
			return (cols * PADDING) + ((cols + 1) * border) + grid.getTableNode().getLeftBorderWidth() + grid.getTableNode().getRightBorderWidth();
		}

		public void applyWidth(int pw) {
			sizer.layout(pw);
		}

		/**
		 * Table top: the first row's top, less the cell spacing and the top border, less the
		 * caption height when the caption is not aligned to the bottom, less the table node's
		 * borderWidthFor spacing.
		 */
		public int getTop() {
			int limit = lineFor(grid.getFirstRow()).getTop() - grid.getCellSpacing() - grid.getTableNode().getTopBorderWidth();

			if (grid.getCaptionAlign() != TableGrid.ALIGN_BOTTOM)
				limit -= textSize.height;

			return limit - grid.getTableNode().borderWidthFor((DocumentEditor) document, null, true);
		}

		/**
		 * Width left over after the columns, measured from innerWidthLimit. It is negative when
		 * the columns overflow, and the layouts add a positive remainder to the last column.
		 */
		public int innerWidth() {
			int cols = columnWidths.length;
			int cw = 0;
			for (int i = 0; i < cols; i++)
				cw += columnWidths[i];
			return innerWidthLimit() - cw;
		}

		/**
		 * Table width available to columns. Worked case: width 500, 3 columns, spacing 2 and
		 * borders of 1 give 500 - 8 - 2 = 490.
		 */
		public int innerWidthLimit() {
			int b = grid.getCellSpacing();
			int cols = grid.getColumnCount();
			return getAvailableWidth() - ((cols + 1) * b) - grid.getTableNode().getLeftBorderWidth() - grid.getTableNode().getRightBorderWidth();
		}

		/**
		 * The same overhead taken from the float band's width rather than from the table width, so
		 * it can exceed innerWidthLimit when the table is narrower than the band.
		 */
		public int spareWidth() {
			int b = grid.getCellSpacing();
			int cols = grid.getColumnCount();
			return availableWidth - ((cols + 1) * b) - grid.getTableNode().getLeftBorderWidth() - grid.getTableNode().getRightBorderWidth();
		}

		/**
		 * Table bottom: the last row's bottom edge plus spacing, bottom border and PADDING, then
		 * any spacing the table node reports, then the caption height for a caption aligned to the
		 * bottom.
		 */
		public int getBottom() {
			int limit = lineFor(grid.getLastRow()).getBottomEdge() + grid.getCellSpacing() + grid.getTableNode().getBottomBorderWidth() + PADDING;

			Integer st = grid.getTableNode().spacingFor((DocumentEditor) document, null, true);
			if (st != null)
				limit += st.intValue();

			if (grid.getCaptionAlign() == TableGrid.ALIGN_BOTTOM)
				limit += textSize.height;

			return limit;
		}

		public Rectangle getBounds() {
			return new Rectangle(originX, getTop(), getAvailableWidth(), getBottom() - getTop());
		}

		/**
			Bounds of the rows laid out last; the whole grid once it is complete.
		*/
		public Rectangle getPaintBounds() {
			// Before the first full layout or paint, only the rows from firstRow to lastRow are
			// reported. The bottom reaches getBottom only when lastRow is the table's last row.
			if (complete)
				return getBounds();

			RowRenderer startLine = getRowRenderer(firstRow);
			Rectangle rect = new Rectangle();
			rect.x = originX;
			rect.y = startLine.getTop();
			rect.width = getAvailableWidth();
			if (lastRow == grid.getRowCount() - 1)
				rect.height = getBottom() - rect.y;
			else
				rect.height = getRowRenderer(lastRow).getBottomEdge() - rect.y;
			return rect;
		}

		/**
			Bounds of the grid without caption and outer spacing.
		*/
		public Rectangle getContentRect() {
			// Unlike getTop and getBottom, this rectangle leaves out the caption and the table
			// node's outer spacing, so hit tests and borders use the grid alone.
			int top = lineFor(grid.getFirstRow()).getTop() - grid.getCellSpacing() - grid.getTableNode().getTopBorderWidth();
			int bottom = lineFor(grid.getLastRow()).getBottomEdge() + grid.getCellSpacing() + grid.getTableNode().getBottomBorderWidth() + PADDING;
			return new Rectangle(originX, top, getAvailableWidth(), bottom - top);
		}


		/**
		 * Height of a row measured from the slots that other rows' cells cover: for each covered
		 * slot whose anchor column equals the slot's column, the anchoring box's bottom is taken.
		 * Returns the lowest such bottom plus cell padding, or just the padding when there is
		 * none.
		 */
		public int computeLineHeight(RowRenderer line) {
			int totalHeight = 0;
			for (int i = 0; i < line.row.size(); i++) {
				TableGrid.Cell cell = line.row.cellAt(i);
				if (cell.getRowCount() != 0) {
					Point anchor = cell.getPosition();
					if (anchor != null && i == anchor.x) {
						TableGrid.Cell root = grid.getRow(anchor.y).cellAt(anchor.x);
						RowRenderer.CellRenderer box = lineFor(grid.getRow(anchor.y)).getCellRenderer(root);
						totalHeight = totalHeight > box.getBottom() ? totalHeight : box.getBottom();
					}
				}
			}
			return totalHeight + grid.getCellPadding();
		}

		public int getStartIndex() {
			return grid.getTopOffset();
		}

		public int getEndIndex() {
			return grid.getBottomOffset();
		}


		// wraps the caption text into lines of the given width
		public void layoutText(int x, int y, int width) {
			// Words are wrapped greedily at width. Each word is measured with a trailing space,
			// and the height is the line count times the font height. The font is looked up
			// through the document tree's id table under the table node's font.
			textSize.width = width;
			textContent = grid.getText(false);
			if (textContent == null) {
				textSize.height = 0;
				wrappedLines = null;
				return;
			}
			if (textOrigin == null)
				textOrigin = new Point(x, y);
			else
				textOrigin.setLocation(x, y);

			Font font = (Font) document.getDocumentTree().getIds().get(grid.getTableNode().getFont());
			FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
			int lineHeight = fm.getHeight();
			int lineWidth = 0;
			int textHeight = 0;
			int count = 0;
			StringTokenizer tokenizer = new StringTokenizer(textContent);
			StringBuffer buffer = new StringBuffer();
			// The line array starts with 5 slots and grows by 5 whenever it is full.
			wrappedLines = new String[5];
			boolean nextToken = true;
			String word = null;
			boolean lineStart = true;
			while (true) {
				if (nextToken) {
					if (!tokenizer.hasMoreTokens()) {
						if (buffer.length() > 0) {
							if (wrappedLines.length == count) {
								String[] grown = new String[wrappedLines.length + 5];
								System.arraycopy(wrappedLines, 0, grown, 0, wrappedLines.length);
								wrappedLines = grown;
							}
							wrappedLines[count++] = buffer.toString();
						}
						// The height counts the flushed lines plus the final one. A caption of
						// only whitespace still gets one line of height.
						textSize.height = textHeight + lineHeight;
						return;
					}
					word = tokenizer.nextToken();
				}
				lineWidth += fm.stringWidth(word + " ");
				// A word that overflows an empty line is still placed, so an over-long word gets a
				// line to itself.
				if (lineWidth <= width || lineStart) {
					buffer.append(word + " ");
				}
				// Worked case: width 100 and three words measuring 40 each. The first two fit
				// (80). The third brings the total to 120, so "w1 w2 " is flushed and the third
				// word is tried again on a fresh line, because nextToken is false.
				if (lineWidth > width && !lineStart) {
					// the word starts the next line
					nextToken = false;
					if (wrappedLines.length == count) {
						String[] grown = new String[wrappedLines.length + 5];
						System.arraycopy(wrappedLines, 0, grown, 0, wrappedLines.length);
						wrappedLines = grown;
					}
					wrappedLines[count++] = buffer.toString();
					buffer.delete(0, buffer.length());
					lineWidth = 0;
					textHeight += lineHeight;
					lineStart = true;
					continue;
				}
				lineStart = false;
				nextToken = true;
			}
		}


		/**
		 * Marks each column whose width differs from oldWidths and returns whether any does.
		 * Columns past the old array's length count as changed, and a null old array marks every
		 * column. Worked case: old [50, 60] and new [50, 70, 30] give [false, true, true].
		 */
		private boolean changedWidths(int[] oldWidths) {
			boolean changed = false;
			changedColumns = new boolean[columnWidths.length];
			if (oldWidths != null) {
				for (int i = 0; i < columnWidths.length; i++) {
					if (i >= oldWidths.length) {
						changedColumns[i] = true;
						changed = true;
					}
					else if (columnWidths[i] != oldWidths[i]) {
						changedColumns[i] = true;
						changed = true;
					}
					else
						changedColumns[i] = false;
				}
			}
			else {
				Arrays.fill(changedColumns, true);
				changed = true;
			}
			return changed;
		}


		/**
		 * Vertical position of row rowIndex. The first row sits below a top caption, the top
		 * border and the spacing. A row after a row that has cell layout goes below that row's
		 * bottom edge plus spacing. Otherwise findSpanBoundary on the previous row picks a
		 * reference row, and the row is placed below the reference's content, at the reference's
		 * midpoint, or level with the previous row's top.
		 */
		public int computeLineY(int top, int rowIndex, RowRenderer line) {
			int y = top;
			if (grid.getCaptionAlign() != TableGrid.ALIGN_BOTTOM)
				y += textSize.height;
			int firstY = y + (grid.getTableNode().getTopBorderWidth() + grid.getCellSpacing());
			if (rowIndex == 0)
				return firstY;

			RowRenderer prev = getRowRenderer(rowIndex - 1);
			int spacing = grid.getCellSpacing();
			int lineY;
			if (!prev.row.hasCellLayout()) {
				if (rowIndex == 1)
					lineY = prev.getTop();
				else {
					int boundary = findSpanBoundary(rowIndex - 1, false);
					if (boundary != 0) {
						RowRenderer ref;
						if (boundary > 0)
							ref = lineFor(grid.getRow(boundary - 1));
						else
							ref = prev;
						if (line.row.hasCellLayout())
							lineY = ref.getContentBottom() + spacing;
						else if (boundary == -1) {
							int spanBottom = maxSpanBottom(rowIndex - 1);
							int h = ref.getLastCellEnd();
							// Worked case: reference top 100 and last cell end 31 give mid = 100 +
							// 15 + 1 = 116. With a span bottom of 110 and spacing 2, 116 > 112, so
							// the row starts at 116.
							int mid = ref.getTop() + h / 2 + h % 2;
							if (mid > spanBottom + spacing)
								lineY = mid;
							else
								lineY = spanBottom + spacing;
						}
						else
							lineY = ref.getContentBottom() + spacing;
					}
					else
						lineY = prev.getTop();
				}
			}
			else
				lineY = prev.getBottomEdge() + spacing;
			return lineY;
		}


		/**
		 * Re-chains the row offsets: the first row starts at start and each later row starts at
		 * the end offset of the row before it.
		 */
		public void setStartIndex(int start) {
			RowRenderer[] ls = linesFor(getStartIndex(), getEndIndex() - getStartIndex());
			int index = start;
			for (int i = 0; i < ls.length; i++) {
				ls[i].placeAt(index);
				index = ls[i].getEndIndex();
			}
		}


		/**
		 * Returns the offset on the line below p within the table, as getPositionAt uses it. It
		 * returns -1 only when p is on the last line of the table's last row, so the caller moves
		 * below the table. A point above the table maps into the first line of the first row's
		 * cell under p.x.
		 */
		public int offsetAtPoint(Point p) {
			int index = -1;
			if (p.y < getTop()) {
				RowRenderer first = (RowRenderer) lines.elementAt(0);
				RowRenderer.CellRenderer box = first.cellAt(p);
				if (box == null)
					box = first.getCellRenderer(first.row.getCells()[0]);
				LineBox line = box.getLines()[0];
				int i;
				for (i = line.getStart(); i < line.getEnd() - 1; i++) {
					BoxMetrics cb = boxes.get(i);
					if (cb.x <= p.x && cb.x + cb.width > p.x)
						break;
				}
				return i;
			}

			// Rows are walked until the first one whose top lies below p.y, and stepping back one
			// gives the row holding p. When the walk reaches the last row, that step lands one
			// short, and the bottom-edge test below corrects it.
			int row = 0;
			while (row < lines.size()) {
				RowRenderer line = (RowRenderer) lines.elementAt(row);
				grid.indexOfRow(line.row);
				if (line.getTop() <= p.y && row != lines.size() - 1) {
					row++;
					continue;
				}
				if (lines.size() != 1)
					row--;
				RowRenderer current = (RowRenderer) lines.elementAt(row);
				if (current.getBottomEdge() <= p.y && row == lines.size() - 2) {
					row++;
					current = (RowRenderer) lines.elementAt(row);
				}
				RowRenderer.CellRenderer box = current.cellAt(p);
				RowRenderer anchorLine = null;
				RowRenderer.CellRenderer anchorBox = null;
				boolean inSpan = false;
				if (box == null) {
					// look for a cell spanning down into this row
					TableGrid.Cell[] cells = current.row.getCells();
					for (int c = 0; c < cells.length; c++) {
						// A slot with getRowCount 1 and a position is covered by a cell anchored
						// in another row, so that anchor's box is tested. The last slot includes
						// its right edge, so a point on the table's right border still hits.
						if (cells[c].getRowCount() == 1 && cells[c].getPosition() != null) {
							Point anchor = cells[c].getPosition();
							TableGrid.Row anchorRow = grid.getRow(anchor.y);
							anchorLine = lineFor(anchorRow);
							grid.indexOfRow(anchorLine.row);
							anchorBox = anchorLine.getCellRenderer(anchorRow.cellAt(anchor.x));
							Rectangle r = anchorBox.bounds;
							if (c == cells.length - 1) {
								if (p.x >= r.x && p.x <= r.x + r.width) {
									box = anchorBox;
									inSpan = true;
									break;
								}
							}
							else if (p.x >= r.x && p.x < r.x + r.width) {
								box = anchorBox;
								inSpan = true;
								break;
							}
						}
					}
				}
				int nextRow = grid.indexOfRow(current.row) + 1;
				// CellRenderer.lineIndexAt gives the character on the line below p in the same cell, or
				// -1 when p is on the cell's last line.
				index = box.offsetAtPoint(p);
				// p is on the last line of a spanning cell. If the span ends before the table's
				// last row, the first cell below that has its own box and lies under p.x becomes
				// the target, searched from the row after current.
				if (inSpan) {
					if (index == -1 && grid.indexOfRow(anchorLine.row) + anchorBox.cell.getRowSpan() < lines.size()) {
						RowRenderer.CellRenderer below = null;
						search:
						for (int r = nextRow; r < lines.size(); r++) {
							RowRenderer l = (RowRenderer) lines.elementAt(r);
							TableGrid.Cell[] cells = l.row.getCells();
							for (int c = 0; c < cells.length; c++) {
								if (cells[c].getRowCount() != 0)
									continue;
								Rectangle b = l.getCellRenderer(cells[c]).bounds;
								if (c == cells.length - 1) {
									if (p.x < b.x || p.x > b.x + b.width)
										continue;
								}
								else if (p.x < b.x || p.x >= b.x + b.width)
									continue;
								below = l.getCellRenderer(cells[c]);
								break search;
							}
						}
						// No such cell was found. The next row's last cell is used, or, when its
						// first slot is covered, the last cell of the row that anchors it.
						if (below == null) {
							RowRenderer next = (RowRenderer) lines.elementAt(row + 1);
							TableGrid.Cell firstCell = next.row.cellAt(0);
							if (firstCell.getRowCount() == 1 && firstCell.getPosition() != null) {
								Point anchor = firstCell.getPosition();
								below = (RowRenderer.CellRenderer) lineFor(grid.getRow(anchor.y)).cells.lastElement();
							}
							else
								below = (RowRenderer.CellRenderer) next.cells.lastElement();
						}
						// The offset is the character under p.x on the target cell's first line,
						// or that line's second-to-last offset when nothing is under p.x.
						LineBox lb = below.getLines()[0];
						for (index = lb.getStart(); index < lb.getEnd() - 1; index++) {
							BoxMetrics cb = boxes.get(index);
							if (cb.x <= p.x && cb.x + cb.width > p.x)
								return index;
						}
						return index;
					}
				}
				else if (index == -1 && row < lines.size() - 1) {
					// For an ordinary cell the search runs the same way, with an extra pass over
					// covered slots whose anchor box lies under p.x.
					RowRenderer.CellRenderer below = null;
					search:
					for (int r = nextRow; r < lines.size(); r++) {
						RowRenderer l = (RowRenderer) lines.elementAt(r);
						TableGrid.Cell[] cells = l.row.getCells();
						for (int c = 0; c < cells.length; c++) {
							if (cells[c].getRowCount() != 0)
								continue;
							Rectangle b = l.getCellRenderer(cells[c]).bounds;
							if (c == cells.length - 1) {
								if (p.x < b.x || p.x > b.x + b.width)
									continue;
							}
							else if (p.x < b.x || p.x >= b.x + b.width)
								continue;
							below = l.getCellRenderer(cells[c]);
							break search;
						}
					}
					if (below == null) {
						boolean found = false;
						for (int r = nextRow; r < lines.size(); r++) {
							RowRenderer l = (RowRenderer) lines.elementAt(r);
							// Reaching the table's last row returns index, which is still -1 here.
							if (grid.indexOfRow(l.row) == lines.size() - 1)
								return index;
							TableGrid.Cell[] cells = l.row.getCells();
							for (int c = 0; c < cells.length; c++) {
								if (cells[c].getRowCount() == 1 && cells[c].getPosition() != null) {
									Point anchor = cells[c].getPosition();
									TableGrid.Row anchorRow = grid.getRow(anchor.y);
									RowRenderer.CellRenderer candidate = lineFor(anchorRow).getCellRenderer(anchorRow.cellAt(anchor.x));
									Rectangle b = candidate.bounds;
									if (c == cells.length - 1) {
										if (p.x >= b.x && p.x <= b.x + b.width) {
											found = true;
											below = candidate;
											break;
										}
									}
									else if (p.x >= b.x && p.x < b.x + b.width) {
										found = true;
										below = candidate;
										break;
									}
								}
							}
							if (found)
								break;
						}
					}
					if (below == null) {
						RowRenderer next = (RowRenderer) lines.elementAt(row + 1);
						TableGrid.Cell firstCell = next.row.cellAt(0);
						if (firstCell.getRowCount() == 1 && firstCell.getPosition() != null) {
							Point anchor = firstCell.getPosition();
							below = (RowRenderer.CellRenderer) lineFor(grid.getRow(anchor.y)).cells.lastElement();
						}
						else
							below = (RowRenderer.CellRenderer) next.cells.lastElement();
					}
					LineBox lb = below.getLines()[0];
					for (index = lb.getStart(); index < lb.getEnd() - 1; index++) {
						BoxMetrics cb = boxes.get(index);
						if (cb.x <= p.x && cb.x + cb.width > p.x)
							return index;
					}
					return index;
				}
				break;
			}
			// p was on an inner line of its cell, so the cell's own answer is returned.
			return index;
		}


		/**
		 * Mirror of offsetAtPoint: returns the offset on the line above p within the table, as
		 * getLineAt uses it, or -1 on the first line of the first row. A point at or below the
		 * table's bottom maps into the last line of the last row's cell under p.x, or of the first
		 * spanning cell, or of the first cell.
		 */
		public int offsetBeforePoint(Point p) {
			RowRenderer line = null;
			int index = -1;
			RowRenderer anchorLine = null;
			if (p.y >= getBottom()) {
				RowRenderer last = (RowRenderer) lines.elementAt(lines.size() - 1);
				last.row.getCells();
				RowRenderer.CellRenderer box = last.cellAt(p);
				if (box == null) {
					TableGrid.Cell[] cells = last.row.getCells();
					for (int c = 0; c < cells.length; c++) {
						if (cells[c].getRowCount() == 1 && cells[c].getPosition() != null) {
							Point anchor = cells[c].getPosition();
							TableGrid.Row anchorRow = grid.getRow(anchor.y);
							box = lineFor(anchorRow).getCellRenderer(anchorRow.cellAt(anchor.x));
							break;
						}
					}
					if (box == null)
						box = last.getCellRenderer(cells[0]);
				}
				LineBox lb = box.getLines()[box.getLines().length - 1];
				int i;
				for (i = lb.getStart(); i < lb.getEnd() - 1; i++) {
					BoxMetrics cb = boxes.get(i);
					if (cb.x <= p.x && cb.x + cb.width > p.x)
						break;
				}
				return i;
			}

			// row may reach lines.size(), and line then keeps the last row, so the walk always
			// stops. Stepping back one gives the row holding p.
			int row = 0;
			while (row <= lines.size()) {
				if (row < lines.size())
					line = (RowRenderer) lines.elementAt(row);
				if (line.getTop() <= p.y && row != lines.size()) {
					row++;
					continue;
				}
				row--;
				RowRenderer current = (RowRenderer) lines.elementAt(row);
				grid.indexOfRow(current.row);
				RowRenderer.CellRenderer box = current.cellAt(p);
				boolean inSpan = false;
				if (box == null) {
					// look for a cell spanning down into this row
					TableGrid.Cell[] cells = current.row.getCells();
					for (int c = 0; c < cells.length; c++) {
						if (cells[c].getRowCount() != 1 || cells[c].getPosition() == null)
							continue;
						Point anchor = cells[c].getPosition();
						TableGrid.Row anchorRow = grid.getRow(anchor.y);
						anchorLine = lineFor(anchorRow);
						grid.indexOfRow(anchorLine.row);
						RowRenderer.CellRenderer candidate = anchorLine.getCellRenderer(anchorRow.cellAt(anchor.x));
						Rectangle b = candidate.bounds;
						if (c == cells.length - 1) {
							if (p.x < b.x || p.x > b.x + b.width)
								continue;
						}
						else if (p.x < b.x || p.x >= b.x + b.width)
							continue;
						box = candidate;
						inSpan = true;
						break;
					}
					// No cell or span lies under p.x. A point right of the table's inner left edge
					// takes the row's last cell, and one left of it takes the first cell.
					if (box == null) {
						if (p.x >= originX + grid.getCellPadding() + grid.getTableNode().getLeftBorderWidth())
							box = (RowRenderer.CellRenderer) current.cells.lastElement();
						else
							box = (RowRenderer.CellRenderer) current.cells.firstElement();
					}
				}
				// charIndexAt gives the offset on the line above p within the same cell, or -1
				// when p is on the cell's first line.
				index = box.charIndexAt(p);
				int prevRow;
				if (inSpan)
					prevRow = grid.indexOfRow(anchorLine.row) - 1;
				else
					prevRow = grid.indexOfRow(current.row) - 1;
				// In a spanning cell's first line, unless the span starts the table, the rows
				// above the anchor row are searched for a cell under p.x. The spanning cell itself
				// is the last fallback.
				if (inSpan) {
					if (index == -1 && grid.indexOfRow(anchorLine.row) != 0) {
						RowRenderer.CellRenderer spanBox = box;
						box = null;
						search:
						for (int r = prevRow; r >= 0; r--) {
							RowRenderer l = (RowRenderer) lines.elementAt(r);
							TableGrid.Cell[] cells = l.row.getCells();
							for (int c = 0; c < cells.length; c++) {
								if (cells[c].getRowCount() != 0)
									continue;
								Rectangle b = l.getCellRenderer(cells[c]).bounds;
								if (c == cells.length - 1) {
									if (p.x < b.x || p.x > b.x + b.width)
										continue;
								}
								else if (p.x < b.x || p.x >= b.x + b.width)
									continue;
								box = l.getCellRenderer(cells[c]);
								break search;
							}
						}
						if (box == null) {
							boolean found = false;
							for (int r = prevRow; r >= 0; r--) {
								TableGrid.Cell[] cells = ((RowRenderer) lines.elementAt(r)).row.getCells();
								for (int c = 0; c < cells.length; c++) {
									if (cells[c].getRowCount() == 1 && cells[c].getPosition() != null) {
										Point anchor = cells[c].getPosition();
										TableGrid.Row anchorRow = grid.getRow(anchor.y);
										RowRenderer.CellRenderer candidate = lineFor(anchorRow).getCellRenderer(anchorRow.cellAt(anchor.x));
										Rectangle b = candidate.bounds;
										if (c == cells.length - 1) {
											if (p.x >= b.x && p.x <= b.x + b.width) {
												found = true;
												box = candidate;
												break;
											}
										}
										else if (p.x >= b.x && p.x < b.x + b.width) {
											found = true;
											box = candidate;
											break;
										}
									}
								}
								if (found)
									break;
							}
						}
						if (box == null)
							box = spanBox;
						// The offset is the character under p.x on the chosen cell's last line, or
						// that line's second-to-last offset.
						LineBox lb = box.getLines()[box.getLines().length - 1];
						for (index = lb.getStart(); index < lb.getEnd() - 1; index++) {
							BoxMetrics cb = boxes.get(index);
							if (cb.x <= p.x && cb.x + cb.width > p.x)
								return index;
						}
						return index;
					}
				}
				else if (index == -1 && row != 0) {
					// For an ordinary cell not in the first row, the rows above are searched for a
					// cell with its own box under p.x, then for a covered slot whose anchor lies
					// under p.x, and last the previous row's first cell.
					RowRenderer.CellRenderer above = null;
					search:
					for (int r = prevRow; r >= 0; r--) {
						RowRenderer l = (RowRenderer) lines.elementAt(r);
						TableGrid.Cell[] cells = l.row.getCells();
						for (int c = 0; c < cells.length; c++) {
							if (cells[c].getRowCount() != 0)
								continue;
							Rectangle b = l.getCellRenderer(cells[c]).bounds;
							if (c == cells.length - 1) {
								if (p.x < b.x || p.x > b.x + b.width)
									continue;
							}
							else if (p.x < b.x || p.x >= b.x + b.width)
								continue;
							above = l.getCellRenderer(cells[c]);
							break search;
						}
					}
					if (above == null) {
						search:
						for (int r = prevRow; r > 0; r--) {
							TableGrid.Cell[] cells = ((RowRenderer) lines.elementAt(r)).row.getCells();
							for (int c = 0; c < cells.length; c++) {
								if (cells[c].getRowCount() != 1 || cells[c].getPosition() == null)
									continue;
								Point anchor = cells[c].getPosition();
								TableGrid.Row anchorRow = grid.getRow(anchor.y);
								RowRenderer.CellRenderer candidate = lineFor(anchorRow).getCellRenderer(anchorRow.cellAt(anchor.x));
								Rectangle b = candidate.bounds;
								if (c == cells.length - 1) {
									if (p.x < b.x || p.x > b.x + b.width)
										continue;
								}
								else if (p.x < b.x || p.x >= b.x + b.width)
									continue;
								above = candidate;
								break search;
							}
						}
						if (above == null) {
							RowRenderer prev = (RowRenderer) lines.elementAt(row - 1);
							TableGrid.Cell firstCell = prev.row.cellAt(0);
							if (firstCell.getRowCount() == 1 && firstCell.getPosition() != null) {
								Point anchor = firstCell.getPosition();
								above = (RowRenderer.CellRenderer) lineFor(grid.getRow(anchor.y)).cells.elementAt(0);
							}
							else
								above = (RowRenderer.CellRenderer) prev.cells.elementAt(0);
						}
					}
					LineBox lb = above.getLines()[above.getLines().length - 1];
					for (index = lb.getStart(); index < lb.getEnd() - 1; index++) {
						BoxMetrics cb = boxes.get(index);
						if (cb.x <= p.x && cb.x + cb.width > p.x)
							return index;
					}
					return index;
				}
				break;
			}
			return index;
		}


		public LineBox[] cellLinesAt(Point p) {
			LineBox[] result = null;
			// Inner right edge of the table. A point past it on a row's last cell still maps to
			// that cell.
			int right = originX + getAvailableWidth() - grid.getCellSpacing() - grid.getCellPadding();
			for (int i = 0; i < lines.size(); i++) {
				RowRenderer line = (RowRenderer) lines.elementAt(i);
				// next starts as the same row, so on the last row the band test below compares
				// against the row's own top.
				RowRenderer next = (RowRenderer) lines.elementAt(i);
				if (line.row != grid.getLastRow())
					next = (RowRenderer) lines.elementAt(i + 1);
				// The last row matches any y. Rows are tried from the top, so the first row whose
				// band from its top to the next row's top holds p.y wins, and anything below falls
				// to the last row.
				if (p.y >= line.getTop() && p.y <= next.getTop() || line.row == grid.getLastRow()) {
					int size = line.cells.size();
					for (int j = 0; j < size; j++) {
						RowRenderer.CellRenderer box = (RowRenderer.CellRenderer) line.cells.elementAt(j);
						if (p.x >= box.getLeft() && (p.x <= box.getRight() || j == size - 1 && p.x > right)) {
							result = box.getLines();
							break;
						}
					}
					// No own box lies under p.x, so a covered slot's anchor box under p.x supplies
					// the lines. The result is null when there is none.
					if (result == null) {
						TableGrid.Cell[] cells = line.row.getCells();
						for (int j = 0; j < cells.length; j++) {
							if (cells[j].getRowCount() == 1 && cells[j].getPosition() != null) {
								Point anchor = cells[j].getPosition();
								TableGrid.Row anchorRow = grid.getRow(anchor.y);
								RowRenderer.CellRenderer box = lineFor(anchorRow).getCellRenderer(anchorRow.cellAt(anchor.x));
								Rectangle b = box.bounds;
								if (p.x >= b.x && p.x <= b.x + b.width)
									return box.getLines();
							}
						}
					}
					return result;
				}
			}
			return result;
		}


		/**
		 * Moves the whole table. offset and bounds are base fields, and the row cells and the
		 * caption origin move with them.
		 */
		public void moveBy(int dx, int dy) {
			offset.x += dx;
			offset.y += dy;
			RowRenderer[] ls = linesFor(getStartIndex(), getEndIndex() - getStartIndex());
			for (int i = 0; i < ls.length; i++)
				ls[i].shiftCells(dx, dy);
			if (textContent != null)
				textOrigin.translate(dx, dy);
			bounds.x += dx;
			bounds.y += dy;
		}


		public Point getOrigin() {
			return offset;
		}


		/**
		 * The base lays a table box out like a paragraph: the table places itself at y between
		 * the floats, so only the range is handed on.
		 */
		public int layout(int x, int y, int width, int height, int viewWidth, int startIndex, int length,
				boolean centerUnaligned, FloatManager floats, boolean trackOverflow) {
			// The x, width, height and float arguments are not passed on; the table places itself
			// in the float band through layout(y, start, length).
			return layout(y, startIndex, length);
		}

		/** layout the table, return offset to reindex if relocated, else -1 */
		public int layout(int y, int start, int length) {
			// An empty range needs no layout.
			if (length == 0)
				return -1;

			// The paint range and indent are reset, since this call decides again which rows it
			// covers.
			complete = false;
			lastRow = -1;
			firstRow = -1;
			indent = 0;

			RowRenderer[] ls = linesFor(start, length);

			int end = start + length;
			int len;
			int rows = 0;

			// first, prepare the parts here in the table
			for (int j = start; rows < ls.length && j < end; j += len, rows++) {
				// Each row that the range touches gets its cells' min and preferred widths from
				// attachFloats before any column width is chosen. Worked case: start 100, end 180
				// and a row ending at 150 give len 50, then 30 for the next row starting at 150.
				int endOfChunk = ls[rows].getEndIndex();
				len = end > endOfChunk ? endOfChunk - j : end - j;
				ls[rows].attachFloats(j, len);
			}

			// now, compute the table's origin
			int marginLeft = grid.getTableNode().getLeftInset();
			int marginRight = grid.getTableNode().getRightInset();
			int percent = 50;
			String tableWidth = grid.getTableAttribute("width");
			if (tableWidth != null && tableWidth.indexOf("%") != -1)
				percent = StyleImageUtil.parseLength(grid.getWidth(), viewportSize.getMaximum().width - marginRight - marginLeft);

			Rectangle rect = floats.findRect(y, marginLeft, viewportSize.getMaximum().width - marginRight,
					document.getCellAt(grid.getTopOffset()), percent);

			// With no band from findRect, the full width between the margins is used, at y with
			// zero height.
			if (rect == null)
				rect = new Rectangle(marginLeft, y, viewportSize.getMaximum().width - marginLeft - marginRight, 0);

			originX = rect.x;
			availableWidth = rect.width;

			// The previous widths are kept so that changedWidths can tell which columns moved.
			int[] oldColumnWidths = columnWidths;
			// fitWidth must run before applyWidth, because the column layouts read contentHeight
			// through getAvailableWidth.
			fitWidth(rect.width);
			applyWidth(rect.width);

			boolean relativeWidthsChanged = changedWidths(oldColumnWidths);

			int tw = grid.getColumnCount();
			// Worked case: columns [100, 120, 80], spacing 2 and borders of 1 give 300 + 8 + 2 =
			// 310, which is reported to the grid together with the band width.
			int contentWidth = ((tw + 1) * grid.getCellSpacing()) + grid.getTableNode().getLeftBorderWidth() + grid.getTableNode().getRightBorderWidth();
			for (int i = 0; i < tw; i++)
				contentWidth += columnWidths[i];
			grid.setLaidOutWidths(rect.width, contentWidth);

			// try center or right justified
			String align = grid.getTableAttribute("align");
			// Alignment moves the table within the band. Centering a 310-pixel table in a
			// 500-pixel band adds 95 to x, and right alignment adds 190.
			if (align != null) {
				if (align.equals("center")) {
					rect.x += (rect.width - contentWidth) / 2;
				}
				else if (align.equals("right")) {
					rect.x += rect.width - contentWidth;
				}
				originX = rect.x;
			}

			// The caption is wrapped before the rows, because computeLineY adds its height above
			// the first row.
			layoutText(rect.x, rect.y, getAvailableWidth());

			boolean allOneLine = true;

			// The first cell's floats are reset from that cell's start position before the rows
			// are laid out again.
			RowRenderer.CellRenderer headingCell = (RowRenderer.CellRenderer) ((RowRenderer) lines.firstElement()).cells.firstElement();
			if (headingCell != null && headingCell.floats != null)
				headingCell.floats.resetFrom(headingCell.cell.getStartPosition());

			int index = start;

			// all lines need a new layout when the column widths changed
			if (relativeWidthsChanged) {
				// Changed widths mean the whole table is laid out, and the table is complete
				// afterwards.
				complete = true;
				ls = new RowRenderer[lines.size()];
				lines.copyInto(ls);
			}

			// now, layout and relocate the parts here in the table
			int level = grid.indexOfRow(ls[0].row);
			// level is the grid index of each row laid out, starting from the first row in ls.
			// Each row gets the part of the range inside it, and the next row is placed at this
			// row's end offset; index errors from that placement are ignored.
			for (int j = 0; j < ls.length; j++, level++) {
				RowRenderer line = ls[j];
				int endOfChunk = line.getEndIndex();
				int chunk = end > endOfChunk ? endOfChunk - index : end - index;
				line.layoutCells(rect.x, computeLineY(rect.y, level, line), index, chunk);
				if (allOneLine && line.row.hasSpanningCells())
					allOneLine = false;
				index = endOfChunk;
				try {
					if (j < ls.length - 1)
						ls[j + 1].placeAt(index);
				}
				catch (ArrayIndexOutOfBoundsException | NoSuchElementException e) {
				}
			}

			// Rows after the laid-out range are re-chained and moved under the last row laid out.
			if (ls.length < lines.size()) {
				relayoutFrom(ls[ls.length - 1]);
			}

			// Without spanning cells no height redistribution is needed. A bottom caption is
			// placed from the content rect's bottom less the bottom border and 10 pixels, and the
			// bounds become the content rect.
			if (allOneLine) {
				if (textContent != null && grid.getCaptionAlign() == TableGrid.ALIGN_BOTTOM) {
					Rectangle cr = getContentRect();
					textOrigin.y = cr.y + cr.height - grid.getTableNode().getBottomBorderWidth() - 10;
				}

				// The returned value is the bottom of the floats below the table's first block
				// when that lies below the table top; otherwise -1.
				int rowBottom = floats.heightBelow(document.getCellAt(grid.getTopOffset()));
				int rowTop = getTop();
				bounds = getContentRect();

				// A partial layout records the rows it covered and becomes complete only when it
				// reached the table's last row.
				if (!complete) {
					firstRow = grid.indexOfRow(ls[0].row);
					lastRow = grid.indexOfRow(ls[ls.length - 1].row);
					complete = grid.getRowCount() - 1 == lastRow;
				}

				return rowBottom > rowTop ? rowBottom : -1;
			}

			int topRow = 0;
			if (ls.length < grid.getRowCount()) {
				// spans changed, redo all lines from the top of the span
				topRow = computeRowTop(ls[0].row);
				// Starting at the topmost row of the spans reaching the first laid-out row, each
				// row fits its heights and the next row moves to the y that computeLineY gives.
				RowRenderer line = lineFor(grid.getRow(topRow));
				int last = grid.getRowCount() - 1;
				for (int r = topRow; r < last + 1; r++) {
					line.fitHeights();
					if (r < last) {
						TableGrid.Row next = grid.getRow(r + 1);
						if (next != null) {
							line = lineFor(next);
							line.shiftCells(0, computeLineY(y, r + 1, line) - line.getTop());
						}
					}
				}
			}

			// Here the covered range runs to the last row, so the table is complete only when it
			// was laid out from row 0.
			if (!complete) {
				firstRow = topRow;
				lastRow = grid.getRowCount() - 1;
				complete = firstRow == 0;
			}

			// Spans and rows are then reconciled, and every cell is stretched down to the row
			// below it.
			adjustRowHeights(topRow);

			if (textContent != null && grid.getCaptionAlign() == TableGrid.ALIGN_BOTTOM) {
				Rectangle cr = getContentRect();
				textOrigin.y = cr.y + cr.height - grid.getTableNode().getBottomBorderWidth() - 10;
			}

			int rowBottom = floats.heightBelow(document.getCellAt(grid.getTopOffset()));
			int rowTop = getTop();
			bounds = getContentRect();

			return rowBottom > rowTop ? rowBottom : -1;
		}


		/**
		 * Climbs to the topmost row whose spans reach down into row. The smallest anchor row among
		 * its covered slots anchored in their own column is taken, and the search repeats from
		 * there until nothing changes or row 0 is reached. Worked case: row 4 covered from row 2,
		 * and row 2 covered from row 1, gives 1.
		 */
		private int computeRowTop(TableGrid.Row row) {
			int rowTop = grid.indexOfRow(row);
			int baseRow = rowTop;

			TableGrid.Cell[] cells = row.getCells();
			for (int i = 0; i < cells.length; i++) {
				Point anchor = cells[i].getPosition();
				if (cells[i].getRowCount() == 1 && anchor != null && anchor.x == i) {
					rowTop = rowTop > anchor.y ? anchor.y : rowTop;
				}
			}

			if (baseRow != rowTop && rowTop != 0)
				rowTop = computeRowTop(grid.getRow(rowTop));

			return rowTop;
		}


		/**
		 * First pass: each multi-row cell and the rows it spans are made to agree, growing the box
		 * or spreading its surplus over the rows. Second pass: every own box from firstIndex on is
		 * stretched down to the top of the row below its span.
		 */
		private void adjustRowHeights(int firstIndex) {
			int pad = grid.getCellPadding();
			int cs = grid.getCellSpacing();

			int[] heightCache = new int[grid.getRowCount()];
			for (int i = 0; i < grid.getRowCount(); i++) {
				heightCache[i] = ((RowRenderer) lines.elementAt(i)).getSpanHeight() - (2 * pad);
			}

			// ensure all spans spread over rows
			for (int i = firstIndex; i < grid.getRowCount(); i++) {
				RowRenderer line = (RowRenderer) lines.elementAt(i);
				for (int j = 0; j < line.row.size(); j++) {
					TableGrid.Cell cell = line.row.cellAt(j);
					if (cell.getRowCount() == 0 && cell.getRowSpan() > 1) {
						RowRenderer.CellRenderer cellBox = line.getCellRenderer(cell);
						int boxHeight = cellBox.getHeight();
						int span = cell.getRowSpan();
						int[] rowHeights = computeSpanHeights(cellBox.getTop() - grid.getCellPadding(), i, j, span);
						// A two-row span with a span boundary at its row only grows its own box to
						// the computed height, and the rows are then placed again.
						if (span == 2 && findSpanBoundary(i, true) == -1) {
							if (boxHeight < rowHeights[0]) {
								cellBox.bounds.height = rowHeights[0];
								cellBox.alignContent();
								spreadHeights(null, i, 0, span, 0);
							}
						}
						else {
							// A box taller than its rows hands the surplus to spreadHeights. A
							// shorter box is stretched to the rows' height, and the rows are
							// placed again.
							int needed = rowHeights[0];
							if (boxHeight > needed)
								spreadHeights(rowHeights, i, j, span, boxHeight - needed);
							else if (boxHeight != needed) {
								cellBox.bounds.height = needed;
								cellBox.alignContent();
								spreadHeights(null, i, 0, 0, 0);
							}
						}
					}
				}
			}

			// stretch every cell down to the top of the row below its span
			int tableHeight = grid.getRowCount();
			for (int i = firstIndex; i < grid.getRowCount(); i++) {
				RowRenderer line = (RowRenderer) lines.elementAt(i);
				for (int j = 0; j < line.row.size(); j++) {
					TableGrid.Cell cell = line.row.cellAt(j);
					if (cell.getRowCount() == 0) {
						RowRenderer.CellRenderer cellBox = line.getCellRenderer(cell);
						int boxHeight = cellBox.getHeight();
						int span = cell.getRowSpan();
						int bottom;
						// A span reaching the last row stops at that row's bottom edge less
						// padding. Worked case: the next row's top at 200, spacing 2 and padding 3
						// give a bottom of 195, so a box at 150 with height 30 grows by 15.
						if (i + span == tableHeight)
							bottom = ((RowRenderer) lines.elementAt(i + span - 1)).getBottomEdge() - pad;
						else
							bottom = ((RowRenderer) lines.elementAt(i + span)).getTop() - cs - pad;
						int inset = cellBox.getTop();
						if (inset + boxHeight < bottom) {
							cellBox.bounds.height += bottom - (inset + boxHeight);
							cellBox.alignContent();
						}
					}
				}
			}
		}


		/**
		 * Returns 0 when the row has no span of at most 2 rows over rows without cell layout. A
		 * covered slot anchored in its own column returns its anchor row + 1, and an own cell
		 * returns -1. The smallest qualifying span wins, and own cells win ties. testAll skips the
		 * covered slots.
		 */
		public int findSpanBoundary(int rowIndex, boolean testAll) {
			TableGrid.Row[] rows = grid.getRowsInRange(grid.getTopOffset(), grid.getTableHeight());
			RowRenderer line = lineFor(rows[rowIndex]);
			int cols = line.row.size();
			int boundary = 0;
			int spanTo = grid.getRowCount();
			for (int i = 0; i < cols; i++) {
				TableGrid.Cell cell = line.row.cellAt(i);
				if (!testAll && cell.getRowCount() == 1 && cell.getPosition() != null) {
					Point anchor = cell.getPosition();
					if (i == anchor.x) {
						int sub = grid.getRow(anchor.y).cellAt(anchor.x).getRowSpan();
						if (sub <= 2) {
							boolean safeSpan = true;
							for (int j = anchor.y; j < anchor.y + sub; j++) {
								if (rows[j].hasCellLayout()) {
									safeSpan = false;
									break;
								}
							}
							if (safeSpan && spanTo > sub) {
								boundary = anchor.y + 1;
								spanTo = sub;
							}
						}
					}
				}
				else if (cell.getRowCount() == 0) {
					int sub = cell.getRowSpan();
					if (sub <= 2) {
						boolean safeSpan = true;
						for (int j = rowIndex; j < rowIndex + sub; j++) {
							if (rows[j].hasCellLayout()) {
								safeSpan = false;
								break;
							}
						}
						if (safeSpan && spanTo >= sub) {
							boundary = -1;
							spanTo = sub;
						}
					}
				}
			}

			return boundary;
		}


		/**
		 * Lowest bottom, plus padding, of the spanning cells whose span ends exactly at rowIndex;
		 * 0 when there is none.
		 */
		private int maxSpanBottom(int rowIndex) {
			TableGrid.Cell[] cells = grid.getRow(rowIndex).getCells();
			TableGrid.Row[] rows = grid.getRowsInRange(grid.getTopOffset(), grid.getTableHeight());
			int spanTo = 0;
			for (int i = 0; i < cells.length; i++) {
				if (cells[i].getRowCount() == 1) {
					Point anchor = cells[i].getPosition();
					if (anchor != null) {
						TableGrid.Cell root = rows[anchor.y].cellAt(anchor.x);
						int span = root.getRowSpan();
						if (anchor.y + span - 1 == rowIndex) {
							int temp = lineFor(rows[anchor.y]).getCellRenderer(root).getBottom() + grid.getCellPadding();
							if (temp > spanTo)
								spanTo = temp;
						}
					}
				}
			}
			return spanTo;
		}


		private int rowSpanOf(RowRenderer line) {
			return line.getAnchorCell().cell.getRowSpan();
		}


		/**
		 * Returns the height that a span of span rows from rowIndex covers, followed by the rows
		 * the height is shared over. Each row contributes by case: its own span height, half of
		 * its height, or up to the bottom of a neighbouring span. When no rows were listed, the
		 * span's consecutive rows are used, so rowIndex 3 and span 2 give [h, 3, 4].
		 */
		private int[] computeSpanHeights(int rowTop, int rowIndex, int columnIndex, int span) {
			Vector lineIndices = new Vector();
			int height = 0;
			int pad = grid.getCellSpacing();
			boolean topPad = false;
			boolean padAll = false;
			boolean resetPad = false;
			for (int i = rowIndex; i < rowIndex + span; i++) {
				// Once a row adds its full height and spacing (padAll), the next row adds nothing
				// in the branches that check the flag, and the flag is cleared at the end of that
				// next row.
				if (padAll)
					resetPad = true;
				RowRenderer l = lineFor(grid.getRow(i));
				if (l.row.hasCellLayout()) {
					lineIndices.addElement(new Integer(i));
					height += l.getSpanHeight() + pad;
					if (span == 2 && i == rowIndex)
						topPad = true;
				}
				else {
					int cross = findSpanBoundary(i, false);
					if (cross != 0) {
						if (cross == -1) {
							if (i == rowIndex) {
								if (span == 2) {
									height += maxSpanBottom(i) - rowTop + pad;
								}
								else {
									if (!padAll) {
										height += l.getMinWidth() + pad;
										padAll = true;
									}
									lineIndices.addElement(new Integer(i));
								}
							}
							else {
								if (i == rowIndex + span - 1) {
									if (span == 2 && !topPad) {
										int cachedHeight = l.getMinWidth();
										height += cachedHeight - cachedHeight / 2;
									}
									else if (span != 2) {
										int y = l.getTop();
										int mb = maxSpanBottom(i);
										int h = l.getMinWidth();
										if (y + (h / 2) + (h % 2) > mb + pad)
											height += (h / 2) + (h % 2);
										else
											height += (mb + pad - y);
									}
									else {
										int h = l.getLastCellEnd();
										height += h / 2 + h % 2;
									}
								}
								else if (!padAll) {
									int pp = l.getMinWidth();
									if (findSpanBoundary(i + 1, true) == -1) {
										int mb = maxSpanBottom(i);
										int y = l.getTop();
										int midpoint = y + (pp / 2) + (pp % 2);
										int target;
										if (midpoint > mb + pad)
											target = midpoint;
										else
											target = mb + pad;
										int share = target - y;
										if (pp - share < lineFor(grid.getRow(i + 1)).getMinWidth() / 2)
											height += share;
										else {
											height += pp + pad;
											padAll = true;
										}
									}
									else {
										height += pp + pad;
										padAll = true;
									}
								}
								if (!topPad)
									lineIndices.addElement(new Integer(i));
							}
						}
						else {
							if (i == rowIndex) {
								if (span == 2) {
									lineFor(grid.getRow(cross - 1));
									height += maxSpanBottom(i) - rowTop + pad;
								}
								else {
									lineFor(grid.getRow(cross - 1));
									height += maxSpanBottom(i) - rowTop + pad;
								}
							}
							else if (span == 2 & !topPad) {
								int h = rowSpanOf(l);
								int mb = maxSpanBottom(i);
								int bh = l.getMinWidth();
								int y = l.getTop();
								int midpoint = y + bh / h;
								int target;
								if (midpoint > mb + pad)
									target = midpoint;
								else
									target = mb + pad;
								height += target - y;
							}
							if (!topPad)
								lineIndices.addElement(new Integer(i));
						}
					}
				}

				if (resetPad) {
					padAll = false;
					resetPad = false;
				}
			}

			// remove spacing
			if (height != 0)
				height -= 2 * grid.getCellPadding() + pad;
			// Before this, cell padding on both sides and one spacing are taken off the sum. Two
			// rows of 40 with spacing 2 sum to 84, and padding 3 leaves 76.
			if (height < 0)
				height = 0;

			int size = lineIndices.size();
			if (size == 0)
				size = span;
			int[] results = new int[size + 1]; // height, then row indices
			results[0] = height;
			for (int i = 1; i < results.length; i++) {
				if (lineIndices.size() == 0)
					results[i] = rowIndex + i - 1;
				else
					results[i] = (Integer) lineIndices.elementAt(i - 1);
			}

			return results;
		}


		/**
		 * Spreads height evenly over the rows listed in indices, and then, also when indices is
		 * null, moves every row from rowIndex (at least row 1) to the y that computeLineY gives
		 * from the table top.
		 */
		private void spreadHeights(int[] indices, int rowIndex, int columnIndex, int span, int height) {
			if (indices != null) {
				// spread the extra height over all rows in the span
				int total = 0;
				// Worked case: height 10 over 3 rows gives 3 each, and the remainder of 1 goes to
				// the first row: [4, 3, 3]. The cumulative shifts are then [0, 4, 7].
				int[] spreadAmounts = new int[indices.length - 1];
				for (int i = 0; i < indices.length - 1; i++) {
					spreadAmounts[i] = height / (indices.length - 1);
					total += spreadAmounts[i];
				}

				int portion = height - total;
				for (int i = 0; i < portion; i++)
					spreadAmounts[i]++;

				int[] heightShifts = new int[spreadAmounts.length];
				heightShifts[0] = 0;
				for (int i = 1; i < spreadAmounts.length; i++)
					heightShifts[i] = heightShifts[i - 1] + spreadAmounts[i - 1];

				int endRow = indices[1];
				if (indices.length > 2)
					endRow = indices[indices.length - 1];

				int pp = 0;
				int step = 0;
				for (int i = indices[1]; i <= endRow; i++) {
					RowRenderer l = lineFor(grid.getRow(i));
					if (!l.hasSingleRowCell()) {
						boolean found = false;
						for (int j = 1; j <= indices.length - 1; j++) {
							if (i == indices[j]) {
								found = true;
								break;
							}
						}
						if (!found) {
							// a row outside the spread only moves down
							l.shiftCells(0, pp);
							// A row that lacks a single-row cell and is not among the listed rows
							// moves down by the sum spread so far.
							continue;
						}
					}

					// In a listed row, every other column's box grows by this row's share and
					// moves by the cumulative shift. A covered slot grows its anchor's box
					// instead, for anchors above or left of the spanning cell, or for two-row
					// spans over rows without cell layout.
					pp += spreadAmounts[step];
					int cols = l.row.size();
					for (int k = 0; k < cols; k++) {
						if (k != columnIndex) {
							RowRenderer.CellRenderer cell = l.getCellRenderer(l.row.cellAt(k));
							if (cell == null) {
								Point anchor = l.row.cellAt(k).getPosition();
								if (anchor != null && (anchor.x != columnIndex || anchor.y != rowIndex)
										&& (anchor.y < rowIndex || anchor.y == rowIndex && anchor.x < columnIndex)
										&& anchor.x == k) {
									TableGrid.Cell ownerCell = grid.getRow(anchor.y).cellAt(anchor.x);
									RowRenderer.CellRenderer ownerBox = lineFor(grid.getRow(anchor.y)).getCellRenderer(ownerCell);
									ownerBox.bounds.height += spreadAmounts[step];
									ownerBox.alignContent();
								}
								else if (anchor != null && anchor.x == k) {
									TableGrid.Cell ownerCell = grid.getRow(anchor.y).cellAt(anchor.x);
									int sub = ownerCell.getRowSpan();
									if (sub == 2) {
										boolean uncovered = true;
										for (int y = anchor.y; y < anchor.y + sub; y++) {
											if (grid.getRow(y).hasCellLayout()) {
												uncovered = false;
												break;
											}
										}
										if (uncovered) {
											RowRenderer.CellRenderer ownerBox = lineFor(grid.getRow(anchor.y)).getCellRenderer(ownerCell);
											ownerBox.bounds.height += spreadAmounts[step];
											ownerBox.alignContent();
										}
									}
								}
							}
							else if (cell.cell.getRowSpan() != 1 && k >= columnIndex) {
								int sub = cell.cell.getRowSpan();
								boolean uncovered = true;
								if (sub == 2) {
									for (int j = i; j < i + sub; j++) {
										if (grid.getRow(j).hasCellLayout()) {
											uncovered = false;
											break;
										}
									}
									if (uncovered) {
										cell.bounds.height += spreadAmounts[step];
										cell.alignContent();
									}
								}
								if (heightShifts[step] != 0) {
									cell.translate(0, heightShifts[step]);
									cell.alignContent();
								}
							}
							else {
								cell.bounds.height += spreadAmounts[step];
								if (heightShifts[step] != 0) {
									cell.translate(0, heightShifts[step]);
								}
								cell.alignContent();
							}
						}
					}
					step++;
				}
			}

			// reshift lines already set
			int rows = grid.getRowCount();
			// level is the table top that computeLineY builds on; row 0 is skipped because its
			// position does not depend on the rows above it.
			int level = getTop();
			if (rowIndex == 0)
				rowIndex++;
			for (int i = rowIndex; i < rows; i++) {
				RowRenderer l = (RowRenderer) lines.elementAt(i);
				int y = computeLineY(level, i, l);
				if (l.getTop() != y)
					l.shiftCells(0, y - l.getTop());
			}
		}


		/**
		 * Paints the table background and the four border edges. An edge of width n is drawn as n
		 * lines stepping one pixel inward, and a zero-width edge as a black guide line through
		 * linePainter while the table grid is shown. Unset colors default to light gray at top and
		 * left and darker gray at right and bottom.
		 */
		private void paintBorders(Graphics graphics, Rectangle paintBounds) {
			// The rectangle leaves out the caption and the outer spacing. Its last 10 pixels are
			// the PADDING that getContentRect adds below the last row, and the background and
			// edges stop above them.
			Rectangle contentRect = getContentRect();

			// background first
			Color background = grid.getBackgroundColor();
			if (background != null) {
				Color stash = graphics.getColor();
				graphics.setColor(background);
				graphics.fillRect(contentRect.x, contentRect.y, contentRect.width, contentRect.height - 10);
				graphics.setColor(stash);
			}

			Color stash = graphics.getColor();

			Color borderLeft = grid.getBorderLightColor();
			if (borderLeft == null)
				borderLeft = new Color(192, 192, 192);
			int bw = grid.getTableNode().getLeftBorderWidth();
			if (bw > 0) {
				graphics.setColor(borderLeft);
				// Line i of the left edge ends i pixels higher, and line i of the top edge ends i
				// pixels further left, so the light and dark edges meet in a bevel.
				for (int i = 0; i < bw; i++)
					graphics.drawLine(contentRect.x + i, contentRect.y,
							contentRect.x + i, contentRect.y + contentRect.height - i - 1 - 10);
			}
			else if (editor.isFormatted()) {
				graphics.setColor(Color.black);
				if (underline == null)
					underline = new DashedLinePainter();
				underline.drawDashedLine(graphics, contentRect.x, contentRect.y,
						contentRect.x, contentRect.y + contentRect.height - 10);
			}

			Color lightEdge = grid.getBorderLightColor();
			if (lightEdge == null)
				lightEdge = new Color(192, 192, 192);
			int top = grid.getTableNode().getTopBorderWidth();
			if (top > 0) {
				graphics.setColor(lightEdge);
				for (int i = 0; i < top; i++)
					graphics.drawLine(contentRect.x, contentRect.y + i,
							contentRect.x + contentRect.width - i, contentRect.y + i);
			}
			else if (editor.isFormatted()) {
				graphics.setColor(Color.black);
				if (underline == null)
					underline = new DashedLinePainter();
				underline.drawDashedLine(graphics, contentRect.x, contentRect.y,
						contentRect.x + contentRect.width, contentRect.y);
			}

			Color darkEdge = grid.getBorderDarkColor();
			if (darkEdge == null)
				darkEdge = new Color(128, 128, 128);
			int right = grid.getTableNode().getRightBorderWidth();
			if (right > 0) {
				graphics.setColor(darkEdge);
				// The right edge is drawn i pixels further in and starts i pixels lower. The
				// bottom edge's lines step down one pixel each, ending bottom - i pixels from the
				// left.
				for (int i = 0; i < right; i++)
					graphics.drawLine(contentRect.x + contentRect.width - i, contentRect.y + i,
							contentRect.x + contentRect.width - i, contentRect.y + contentRect.height - 1 - 10);
			}
			else if (editor.isFormatted()) {
				graphics.setColor(Color.black);
				if (underline == null)
					underline = new DashedLinePainter();
				underline.drawDashedLine(graphics, contentRect.x + contentRect.width, contentRect.y,
						contentRect.x + contentRect.width, contentRect.y + contentRect.height - 10);
			}

			Color baseColor = grid.getBorderDarkColor();
			if (baseColor == null)
				baseColor = new Color(128, 128, 128);
			int bottom = grid.getTableNode().getBottomBorderWidth();
			if (bottom > 0) {
				graphics.setColor(baseColor);
				for (int i = 0; i < bottom; i++)
					graphics.drawLine(contentRect.x + contentRect.width,
							contentRect.y + contentRect.height - bottom - 1 - 10 + (i + 1),
							contentRect.x + bottom - i,
							contentRect.y + contentRect.height - bottom - 1 - 10 + (i + 1));
			}
			else if (editor.isFormatted()) {
				graphics.setColor(Color.black);
				if (underline == null)
					underline = new DashedLinePainter();
				underline.drawDashedLine(graphics, contentRect.x + contentRect.width, contentRect.y + contentRect.height - 10,
						contentRect.x, contentRect.y + contentRect.height - 10);
			}

			graphics.setColor(stash);
		}


		/**
			Paint the caption document.
		*/
		private void paintTextContent(Graphics graphics) {
			// The clip is removed so that a caption outside the paint rectangle is still drawn,
			// and it is restored afterwards.
			Rectangle oldClip = graphics.getClipBounds();
			graphics.setClip(null);

			Font font = (Font) document.getDocumentTree().getIds().get(grid.getTableNode().getFont());
			FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
			graphics.setFont(font);
			int lineHeight = fm.getHeight();
			int y = textOrigin.y;
			int ascent = fm.getAscent();
			int align = grid.getCaptionAlign();
			for (int i = 0; i < wrappedLines.length && wrappedLines[i] != null; i++) {
				int stringWidth = fm.stringWidth(wrappedLines[i]);
				int left;
				// Right and left alignment anchor to the caption box's edges, and anything else
				// centers. A 120-pixel line in a 300-pixel box starts 90 pixels in. A line wider
				// than the box starts at the origin.
				if (align == TableGrid.ALIGN_RIGHT)
					left = textOrigin.x + textSize.width - stringWidth;
				else if (align == TableGrid.ALIGN_LEFT)
					left = textOrigin.x;
				else
					left = (textSize.width - stringWidth) / 2 + textOrigin.x;
				if (left < textOrigin.x)
					left = textOrigin.x;
				graphics.drawString(wrappedLines[i], left, y + ascent);
				y += lineHeight;
			}

			graphics.setClip(oldClip);
		}


		/**
			Paint the content which is in the specified rectangle.
		*/
		public void paint(Rectangle pb, Graphics graphics, DocumentContext doc) {
			// Painting marks the table complete, so getPaintBounds reports the whole table from
			// then on.
			complete = true;

			Rectangle oldClip = graphics.getClipBounds();

			paintBlockBackground(graphics, pb);

			if (textContent != null)
				paintTextContent(graphics);

			paintBorders(graphics, pb);

			// The rows are tested against the paint rectangle narrowed to the current clip.
			int pbTop = pb.y;
			int pbBottom = pb.y + pb.height;
			if (oldClip != null) {
				pbTop = pbTop > oldClip.y ? pbTop : oldClip.y;
				pbBottom = pbBottom < oldClip.y + oldClip.height ? pbBottom : oldClip.y + oldClip.height;
			}
			boolean startedPaint = false;
			int lineBottom = 0;
			// Rows overlapping the band are painted. Once painting has started, it stops at the
			// first row that misses the band and lies past every span painted so far. Worked case:
			// painting row 2 with row span 3 allows rows up to 4.
			for (int i = 0; i < lines.size(); i++) {
				RowRenderer l = (RowRenderer) lines.elementAt(i);
				int lineTop = l.getTop();
				int spanBottom = l.getSpanBottom();
				if (lineTop <= pbBottom && spanBottom >= pbTop) {
					l.paintCells(pb, graphics, doc);
					startedPaint = true;
					int rowSpan = l.getRowSpan();
					if (lineBottom < rowSpan + i - 1)
						lineBottom = rowSpan + i - 1;
				}
				else if (startedPaint && i > lineBottom)
					break;
			}

			// The list marker is drawn only when isFirstListItem accepts the block before the
			// table and the table's first block.
			if (!isFirstListItem(doc.getPreviousCell(doc.getCellAt(grid.getTopOffset())), doc.getCellAt(grid.getTopOffset())))
				return;
			paintListMarker(graphics, doc);
		}


		/**
		 * Draws a list marker left of the table when the table node has an li ancestor. An image
		 * from the stylesheets is drawn 15 pixels plus its width to the left. Under ol, the item's
		 * number is drawn at the last row's bottom edge over a background fill. Otherwise a disc,
		 * circle or square is drawn for the matching list style type.
		 */
		public void paintListMarker(Graphics graphics, DocumentContext doc) {
			FontMetrics fm = graphics.getFontMetrics(new Font("TimesRoman", Font.PLAIN, 12));
			TreeNode2 item = grid.getTableNode().findAncestor("li");
			if (item != null) {
				Rectangle rect = getBounds();
				int baseline = lineFor(grid.getLastRow()).getBottomEdge();
				List images = document.getDocumentTree().getStylesheets(editor.getBaseUrl());
				if (((HtmlElement) grid.getTableNode().findByTag("li", true)).getListImage(images) != null) {
					Image image = ((HtmlElement) grid.getTableNode().findByTag("li", true)).getListImage(images);
					int width = image.getWidth(null);
					graphics.drawImage(image, rect.x - 15 - width, rect.y, null);
					return;
				}

				StyledElement list = (StyledElement) item.getParent();
				if (list.getTagName().equals("ol")) {
					int number = 1;
					// The number counts the li siblings before the item, so the third li gets 3.
					while ((item = item.previousSibling()) != null) {
						if (((HtmlElement) item).getTagName().equals("li"))
							number++;
					}
					String label = formatListNumber(number, list);
					// The label ends 9 pixels left of the table. Its fill color is the first
					// background color found among the list's ancestors below body, else the
					// document's background.
					int x = rect.x - fm.stringWidth(label) - 15 + 6;
					Color backColor = null;
					while (backColor == null && !list.getTagName().equals("body")) {
						backColor = list.getBackgroundColor();
						list = (StyledElement) list.getParent();
					}
					if (backColor == null)
						backColor = document.getBackground();
					graphics.setColor(backColor);
					graphics.fillRect(x, baseline - fm.getHeight(), fm.stringWidth(label), fm.getHeight());
					graphics.setColor(doc.getTextColor());
					graphics.drawString(label, x, baseline - fm.getDescent());
				}
				else {
					graphics.setColor(doc.getTextColor());
					if (list.getListStyleType() != null && list.getListStyleType().equals("disc")) {
						graphics.fillRoundRect(rect.x - 15, baseline - fm.getDescent() - 3, 5, 5, 3, 3);
					}
					if (list.getListStyleType() != null && list.getListStyleType().equals("circle")) {
						graphics.drawRoundRect(rect.x - 15, baseline - fm.getDescent() - 3, 5, 5, 3, 3);
					}
					if (list.getListStyleType() != null && list.getListStyleType().equals("square")) {
						graphics.fillRect(rect.x - 15, baseline - fm.getDescent() - 3, 5, 5);
					}
				}
			}
		}


		/**
			Re-place the lines after the given one and move them to their new top.
		*/
		public void relayoutFrom(RowRenderer line) {
			// Re-chains the rows after line so that each starts at the end offset of the row
			// before, and moves them all by the offset that puts the first of them at its computed
			// y.
			if (line == lines.lastElement())
				return;
			int idx = line.getEndIndex();
			RowRenderer[] ls = linesFor(idx, grid.getBottomOffset() - line.getEndIndex());

			int baseHeight = getTop();
			int level = grid.indexOfRow(ls[0].row);
			int oy = computeLineY(baseHeight, level, ls[0]) - ls[0].getTop();

			for (int j = 0; j < ls.length; j++, level++) {
				RowRenderer l = ls[j];
				l.placeAt(idx);
				idx = l.getEndIndex();
				if (oy != 0)
					l.shiftCells(0, oy);
			}
			// A partial layout keeps the move in indent.
			if (!complete)
				indent = oy;
		}


		/**
		 * A missing row box is created and inserted at the row's grid index, so lines stays in
		 * table order for getRowRenderer.
		 */
		public RowRenderer lineFor(TableGrid.Row row) {
			RowRenderer line = null;

			for (int i = 0; i < lines.size(); i++) {
				RowRenderer l = (RowRenderer) lines.elementAt(i);
				if (l.row == row) {
					line = l;
					break;
				}
			}

			if (line == null) {
				line = new RowRenderer(row);
				lines.insertElementAt(line, grid.indexOfRow(row));
			}

			return line;
		}


		public RowRenderer getRowRenderer(int index) {
			return (RowRenderer) lines.elementAt(index);
		}


		public RowRenderer[] linesFor(int start, int len) {
			// Row boxes whose row the grid no longer has are dropped first, walking backwards so
			// removals do not skip entries.
			for (int j = lines.size() - 1; j >= 0; j--) {
				if (grid.indexOfRow(((RowRenderer) lines.elementAt(j)).row) == -1)
					lines.removeElementAt(j);
			}

			TableGrid.Row[] rows = grid.getRowsInRange(start, len);
			Vector found = new Vector();
			for (int k = 0; k < rows.length; k++)
				found.addElement(lineFor(rows[k]));

			RowRenderer[] ls = new RowRenderer[found.size()];
			found.copyInto(ls);

			return ls;
		}


		/**
		 * Drops every row's cell boxes and then the rows; the next layout recreates them through
		 * lineFor.
		 */
		public void clearCache() {
			Enumeration e = lines.elements();
			while (e.hasMoreElements())
				((RowRenderer) e.nextElement()).clearCells();
			lines.removeAllElements();
		}


		/**
		 * Every cell's float manager shifts its floats from span p by delta.
		 */
		public void shiftContent(Span p, int delta) {
			Enumeration e = lines.elements();
			while (e.hasMoreElements()) {
				Enumeration cells = ((RowRenderer) e.nextElement()).cells.elements();
				while (cells.hasMoreElements()) {
					FloatManager floats = ((RowRenderer.CellRenderer) cells.nextElement()).floats;
					if (floats != null)
						floats.shiftFloats(p, delta);
				}
			}
		}


		// a table cell request spanning several columns
		class SpanningCell extends ColumnSpec {
			/**
			 * Holds (row, column) as layoutRelativeWidths builds it, so getRow reads x and
			 * getColumn reads y.
			 */
			Point position;
			int spanCount;

			SpanningCell(Point position, int span) {
				super();
				this.position = position;
				this.spanCount = span;
			}

			public void setPosition(Point position) {
				this.position = position;
			}

			public int getRow() {
				return position.x;
			}

			public int getColumn() {
				return position.y;
			}

			public int getSpan() {
				return spanCount;
			}
		}


		/**
		 * Width requests collected for one column.
		 */
		class ColumnSpec {
			/**
			 * limit is read only by isAtLimit, which compares it with minWidth.
			 */
			protected int limit;
			protected int width;
			protected int minWidth;
			protected int prefWidth;
			protected int requestedWidth;
			protected int type;

			public ColumnSpec() {
			}

			public int getLimit() {
				return limit;
			}

			public void setLimit(int limit) {
				this.limit = limit;
			}

			public int getWidth() {
				return width;
			}

			public void setWidth(int width) {
				this.width = width;
			}

			public int getMinWidth() {
				return minWidth;
			}

			public void setMinWidth(int minWidth) {
				this.minWidth = minWidth;
			}

			public void setPrefWidth(int prefWidth) {
				this.prefWidth = prefWidth;
			}

			public int getPreferredWidth() {
				return prefWidth;
			}

			public void setRequestedWidth(int requestedWidth) {
				this.requestedWidth = requestedWidth;
			}

			public int getRequestedWidth() {
				return requestedWidth;
			}

			public void setType(int type) {
				this.type = type;
			}

			public int getType() {
				return type;
			}

			public boolean isAtLimit() {
				if (limit == minWidth)
					return true;
				return false;
			}
		}


		// fits column widths of spanning cells
		class SizeAdjuster {
			/**
			 * Field initializers run at construction, so these widths are read as they are when
			 * new SizeAdjuster() is called.
			 */
			int ms = innerWidthLimit();
			int preferred = spareWidth();

			/**
			 * A table with a grid width goes to adjustContent; otherwise each spanning cell is
			 * fitted and contentHeight becomes the total width of all columns, spacing and
			 * borders.
			 */
			public void adjust() {
				if (grid.hasWidth())
					adjustContent();
				else
					adjustRelative();
			}

			private void adjustContent() {
			}

			private void adjustRelative() {
				int spans = spanCells.size();
				for (int i = 0; i < spans; i++)
					adjustSpan((SpanningCell) spanCells.elementAt(i));
				contentHeight = totalWidth();
			}

			private void adjustSpan(SpanningCell span) {
				// For each column under the span, the largest min and preferred widths among cells
				// in other rows are collected, each at least 10. singleMin counts cells spanning
				// one column only.
				int requestedSpan = span.getSpan();
				int column = span.getColumn();
				int lineCount = grid.getRowCount();
				int[] minimums = new int[column + requestedSpan];
				int[] maximums = new int[column + requestedSpan];
				int maxMin = 10;
				int maxPref = 0;
				int minSum = 0;
				int singleMinSum = 0;
				int singleMin = 0;
				for (int j = column; j < column + requestedSpan; j++) {
					for (int i = 0; i < lineCount; i++) {
						if (grid.getRow(i).size() > j && i != span.getRow()) {
							TableGrid.Cell cell = grid.getRow(i).cellAt(j);
							if (cell.getRowCount() != 1) {
								RowRenderer.CellRenderer cellBox = ((RowRenderer) lines.elementAt(i)).getCellRenderer(cell);
								int cbw = cellBox.getMinWidth();
								int cbh = cellBox.getPreferredWidth();
								if (cbw < 10)
									cbw = 10;
								if (cbh < 10)
									cbh = 10;
								if (maxMin < cbw)
									maxMin = cbw;
								if (maxPref < cbh)
									maxPref = cbh;
								if (cell.getColSpan() <= 1 && singleMin < cbw)
									singleMin = cbw;
							}
						}
					}
					minSum += maxMin;
					singleMinSum += singleMin;
					minimums[j] = maxMin;
					maximums[j] = maxPref;
					maxMin = 0;
					maxPref = 0;
				}
				applySpan(span, minimums, maximums, maxMin, maxPref, singleMinSum);
			}

			private void applySpan(SpanningCell span, int[] minimums, int[] maximums, int maxMin, int maxPref, int singleMinSum) {
				// A requested width at least as large as the span's minimum is split evenly over
				// the spanned columns, each at least 10, so 300 over 3 columns gives 100 each.
				int requestedSpan = span.getSpan();
				int columnIndex = span.getColumn();
				if (minimums[columnIndex] >= span.getMinWidth()
						&& minimums[columnIndex] <= span.getRequestedWidth()
						&& span.getRequestedWidth() == 0)
					return;

				if (minimums[columnIndex] < span.getMinWidth())
					columnWidths[columnIndex] = minimums[columnIndex];

				if (span.getRequestedWidth() != 0 && span.getRequestedWidth() >= span.getMinWidth()) {
					int padTo = (int) ((float) span.getRequestedWidth() / requestedSpan);
					if (padTo < 10)
						padTo = 10;
					for (int j = columnIndex; j < columnIndex + requestedSpan; j++)
						columnWidths[j] = padTo;
				}

				// When single-column minimums sum to no more than the span's minimum, the span's
				// requested or minimum width is split evenly, capped so that it plus the other
				// columns fits spareWidth.
				if (singleMinSum <= span.getMinWidth()) {
					int others = otherWidths(columnIndex, requestedSpan);
					int pp;
					if (span.getRequestedWidth() != 0 && span.getRequestedWidth() >= span.getMinWidth())
						pp = span.getRequestedWidth();
					else
						pp = span.getMinWidth();
					if (pp + others > spareWidth())
						pp = spareWidth() - others;
					int each = (int) ((float) pp / requestedSpan);
					if (each < 10)
						each = 10;
					for (int j = columnIndex; j < columnIndex + requestedSpan; j++)
						columnWidths[j] = each;
				}
			}

			// total width of the columns outside the span
			private int otherWidths(int start, int span) {
				int length = columnWidths.length;
				int total = 0;
				for (int i = 0; i < length; i++) {
					if (i < start || i >= start + span)
						total += columnWidths[i];
				}
				return total;
			}

			private int totalWidth() {
				// Column widths plus spacing on both sides of every column, plus both outer
				// borders.
				int allColumnWidths = 0;
				int pp = grid.getCellSpacing();
				int cols = grid.getColumnCount();
				for (int i = 0; i < columnWidths.length; i++)
					allColumnWidths += columnWidths[i];
				return allColumnWidths + (cols + 1) * pp + grid.getTableNode().getLeftBorderWidth() + grid.getTableNode().getRightBorderWidth();
			}
		}


		// determining column widths
		class ColumnLayouter {

			// set the column widths that will be used as is in the table layout
			public void layout(int availWidth) {
				// Tables with a grid width size columns by cell width types; others by content
				// widths.
				if (grid.hasWidth())
					layoutContentWidths(availWidth);
				else
					layoutRelativeWidths(availWidth);
			}


			/**
			 * Classifies each column as percent, auto or both from its non-type-1 cells spanning
			 * one column, then sizes all columns by the resulting strategy. A cell with a
			 * pixel width (WIDTH_PIXELS) switches the whole table to layoutPercentWidths.
			 */
			private void layoutContentWidths(int availWidth) {
				// Column classification: a column of auto cells only is auto, and one of percent
				// cells only is percent. A column with both kinds goes with whichever gives the
				// larger width. The table strategy becomes 2 (mixed) once two columns disagree,
				// and stays 2.
				int cols = grid.getColumnCount();
				columnWidths = new int[cols];
				columnSpecs = new Vector();
				int rows = grid.getRowCount();
				int justification = -1;
				int percentTotal = 0;
				Vector percentColumns = new Vector();
				Vector autoColumns = new Vector();
				for (int i = 0; i < cols; i++) {
					int maxPercentWidth = 0;
					int maxAutoWidth = 0;
					int maxPercent = 0;
					boolean hasAuto = false;
					boolean hasPercent = false;
					for (int row = 0; row < rows; row++) {
						if (grid.getRow(row).size() > i) {
							TableGrid.Cell cell = grid.getRow(row).cellAt(i);
							if (cell.getRowCount() != 1 && cell.getColSpan() <= 1) {
								RowRenderer.CellRenderer box = ((RowRenderer) lines.elementAt(row)).getCellRenderer(cell);
								if (box.cell.getWidthType() == TableGrid.WIDTH_PERCENT) {
									int w = box.getMinWidth();
									int pct = box.cell.getWidthValue();
									if (maxPercent < pct)
										maxPercent = pct;
									if (w < pct)
										w = pct;
									if (maxPercentWidth < w)
										maxPercentWidth = w;
									hasPercent = true;
								}
								else {
									if (box.cell.getWidthType() == TableGrid.WIDTH_PIXELS) {
										layoutPercentWidths(availWidth);
										return;
									}
									int w = box.getMinWidth();
									int pref = box.getPreferredWidth();
									if (w < pref)
										w = pref;
									if (maxAutoWidth < w)
										maxAutoWidth = w;
									hasAuto = true;
								}
							}
						}
					}
					percentTotal += maxPercent;
					if (hasAuto && !hasPercent) {
						if (justification != -1 && justification != TableGrid.WIDTH_AUTO || justification == 2)
							justification = 2;
						else
							justification = TableGrid.WIDTH_AUTO;
						autoColumns.addElement(new Integer(i));
					}
					else if (!hasAuto && hasPercent) {
						if (justification != -1 && justification != TableGrid.WIDTH_PERCENT || justification == 2)
							justification = 2;
						else
							justification = TableGrid.WIDTH_PERCENT;
						percentColumns.addElement(new Integer(i));
					}
					else if (hasAuto && hasPercent) {
						if (maxPercentWidth > maxAutoWidth) {
							if (justification != -1 && justification != TableGrid.WIDTH_PERCENT || justification == 2)
								justification = 2;
							else
								justification = TableGrid.WIDTH_PERCENT;
							percentColumns.addElement(new Integer(i));
						}
						else {
							if (justification != -1 && justification != TableGrid.WIDTH_AUTO || justification == 2)
								justification = 2;
							else
								justification = TableGrid.WIDTH_AUTO;
							autoColumns.addElement(new Integer(i));
						}
					}
				}

				if (justification == TableGrid.WIDTH_PERCENT)
					layoutByWidths(TableGrid.WIDTH_PERCENT, percentTotal);
				else if (justification == TableGrid.WIDTH_AUTO)
					layoutByWidths(TableGrid.WIDTH_AUTO, 0);
				else if (justification == 2) // mixed
					layoutByWidths(2, percentTotal);
			}


			/**
			 * globalStrategy - TableGrid.WIDTH_PERCENT, TableGrid.WIDTH_AUTO or 2 for mixed
			 */
			private void layoutByWidths(int globalStrategy, int percentTotal) {
				// Every column's width is the largest cell width by the strategy, and ColumnSpecs
				// record the largest min, preferred and share values. If the total fits
				// innerWidthLimit, auto tables are spread by layoutRelative, mixed tables by
				// layoutMixedContent, and percent tables keep their widths. Otherwise the matching
				// overflow layout runs.
				int cols = grid.getColumnCount();
				columnWidths = new int[cols];
				columnSpecs = new Vector();
				int tableWidth = innerWidthLimit();
				int rows = grid.getRowCount();
				int maxMinW = -1;
				int columnType = -1;
				int contentWidth = 0;
				int totalWidth = 0;
				// Even share of the inner width per column, used as a floor for auto columns.
				int share = (int) ((float) tableWidth / cols);
				for (int i = 0; i < cols; i++) {
					ColumnSpec columnSpec = new ColumnSpec();
					int maxPrefW = -1;
					int maxMinCell = -1;
					int maxShare = -1;
					for (int row = 0; row < rows; row++) {
						if (grid.getRow(row).size() > i) {
							TableGrid.Cell cell = grid.getRow(row).cellAt(i);
							if (cell.getRowCount() != 1 && cell.getColSpan() <= 1) {
								RowRenderer.CellRenderer box = ((RowRenderer) lines.elementAt(row)).getCellRenderer(cell);
								int relativeWidth = box.getPreferredWidth();
								int minCellWidth = box.getMinWidth();
								if (minCellWidth < 10)
									minCellWidth = 10;
								int columnWidth;
								if (globalStrategy == TableGrid.WIDTH_AUTO) {
									columnWidth = maxOfThree(relativeWidth, minCellWidth, share);
								}
								else if (globalStrategy == TableGrid.WIDTH_PERCENT) {
									// In a percent table a cell's share is its percent over the
									// total percent times the inner width. Worked case: 30 of 60
									// with 490 pixels gives 245.
									share = (int) ((float) box.cell.getWidthValue() / percentTotal * innerWidthLimit());
									columnWidth = maxOfThree(minCellWidth, share, 0);
								}
								else if (box.cell.getWidthType() == TableGrid.WIDTH_PERCENT) {
									share = box.cell.getWidthValue();
									columnWidth = maxOfThree(minCellWidth, share, 0);
								}
								else {
									share = 0;
									columnWidth = maxOfThree(minCellWidth, relativeWidth, 0);
								}
								if (maxMinW < columnWidth) {
									maxMinW = columnWidth;
									columnType = box.cell.getWidthType();
								}
								if (maxPrefW < relativeWidth)
									maxPrefW = relativeWidth;
								if (maxMinCell < minCellWidth)
									maxMinCell = minCellWidth;
								if (maxShare < share)
									maxShare = share;
							}
						}
					}
					columnWidths[i] = maxMinW;
					totalWidth += maxMinW;
					columnSpec.setMinWidth(maxMinCell);
					columnSpec.setPrefWidth(maxPrefW);
					columnSpec.setRequestedWidth(maxShare);
					columnSpec.setType(columnType);
					columnSpec.setWidth(maxMinW);
					columnSpecs.addElement(columnSpec);
					contentWidth += maxMinW;
					maxMinW = 0;
				}

				if (contentWidth <= innerWidthLimit()) {
					if (globalStrategy == TableGrid.WIDTH_AUTO) {
						layoutRelative();
						contentHeight = getAvailableWidth();
					}
					else if (globalStrategy == 2) {
						layoutMixedContent(percentTotal);
					}
					else {
						int spacing = grid.getCellSpacing();
						contentHeight = totalWidth + (cols + 1) * spacing + grid.getTableNode().getLeftBorderWidth() + grid.getTableNode().getRightBorderWidth();
					}
				}
				else if (globalStrategy == TableGrid.WIDTH_AUTO) {
					layoutRelative();
					contentHeight = getAvailableWidth();
				}
				else if (globalStrategy == TableGrid.WIDTH_PERCENT)
					layoutPercent();
				else
					layoutMixedContent(percentTotal);
			}


			/**
			 * Sizes columns from their cells' minimum and preferred widths and collects cells
			 * spanning several columns for SizeAdjuster. A pixel width switches to
			 * layoutPercentWidths.
			 */
			private void layoutRelativeWidths(int availWidth) {
				// Like layoutByWidths, but every non-covered cell counts, and cells spanning
				// several columns are also recorded in spanCells. If the widths fit, contentHeight
				// becomes their total with spacing and borders; otherwise chooseLayout picks a
				// strategy. SizeAdjuster runs when spanning cells exist and the columns do not
				// exactly fill spareWidth.
				int cols = grid.getColumnCount();
				columnWidths = new int[cols];
				columnSpecs = new Vector();
				spanCells = new Vector();
				int contentPadding = grid.getCellSpacing();
				int rows = grid.getRowCount();
				int maxMinW = -1;
				int columnType = -1;
				int contentWidth = 0;
				int totalWidth = 0;
				for (int i = 0; i < cols; i++) {
					ColumnSpec cellState = new ColumnSpec();
					int maxPrefW = -1;
					int maxRequested = -1;
					int maxMinCell = -1;
					for (int row = 0; row < rows; row++) {
						if (grid.getRow(row).size() > i) {
							TableGrid.Cell cell = grid.getRow(row).cellAt(i);
							if (cell.getRowCount() != 1) {
								RowRenderer.CellRenderer spanBox = ((RowRenderer) lines.elementAt(row)).getCellRenderer(cell);
								int spanPref = spanBox.getPreferredWidth();
								int spanMin = spanBox.getMinWidth();
								if (spanMin < 10)
									spanMin = 10;
								if (cell.getColSpan() > 1) {
									SpanningCell newCell = new SpanningCell(new Point(row, i), cell.getColSpan());
									newCell.setPrefWidth(spanPref);
									newCell.setMinWidth(spanMin);
									newCell.setRequestedWidth(spanBox.cell.getWidthValue());
									newCell.setType(spanBox.cell.getWidthType());
									spanCells.addElement(newCell);
								}
								RowRenderer.CellRenderer box = ((RowRenderer) lines.elementAt(row)).getCellRenderer(cell);
								int relativeWidth = box.getPreferredWidth();
								int minCellWidth = box.getMinWidth();
								if (minCellWidth < 10)
									minCellWidth = 10;
								int requested;
								int columnWidth;
								if (box.cell.getWidthType() == TableGrid.WIDTH_PERCENT) {
									requested = box.cell.getWidthValue();
									columnWidth = maxOfThree(minCellWidth, requested, 0);
								}
								else {
									if (box.cell.getWidthType() == TableGrid.WIDTH_PIXELS) {
										layoutPercentWidths(availWidth);
										return;
									}
									requested = 0;
									columnWidth = maxOfThree(relativeWidth, minCellWidth, requested);
								}
								if (maxMinW < columnWidth) {
									maxMinW = columnWidth;
									columnType = box.cell.getWidthType();
								}
								if (maxPrefW < relativeWidth)
									maxPrefW = relativeWidth;
								if (maxMinCell < minCellWidth)
									maxMinCell = minCellWidth;
								if (maxRequested < requested)
									maxRequested = requested;
							}
						}
					}
					columnWidths[i] = maxMinW;
					totalWidth += maxMinW;
					cellState.setMinWidth(maxMinCell);
					cellState.setPrefWidth(maxPrefW);
					cellState.setRequestedWidth(maxRequested);
					cellState.setType(columnType);
					cellState.setWidth(maxMinW);
					columnSpecs.addElement(cellState);
					contentWidth += maxMinW;
					maxMinW = 0;
				}

				if (contentWidth <= innerWidthLimit())
					contentHeight = totalWidth + (cols + 1) * contentPadding + grid.getTableNode().getLeftBorderWidth() + grid.getTableNode().getRightBorderWidth();
				else
					chooseLayout();

				if (spanCells.size() > 0) {
					int tw = 0;
					for (int i = 0; i < cols; i++)
						tw += columnWidths[i];
					if (tw == spareWidth())
						return;
					new SizeAdjuster().adjust();
				}
			}


			private int maxOfThree(int c, int d, int e) {
				// Ties go to the earlier argument.
				if (c >= d && c >= e)
					return c;
				if (d >= c && d >= e)
					return d;
				return e;
			}


			private void layoutPercentWidths(int availWidth) {
				// Each column's width spec from the grid is parsed against the inner width, then
				// scaled so the columns fill it exactly. Specs of 100 and 300 with 400 pixels stay
				// 100 and 300. When all specs are zero, the width is split evenly.
				int cols = grid.getColumnCount();
				columnWidths = new int[cols];
				int aw = grid.getCellSpacing();
				int ms = grid.getTableNode().getLeftBorderWidth() + grid.getTableNode().getRightBorderWidth();
				int width = availWidth - (cols + 1) * aw - ms;

				float totalIntegers = 0.0F;
				for (int i = 0; i < cols; i++) {
					int w = StyleImageUtil.parseLength(grid.getColumnWidth(i, width), width);
					columnWidths[i] = w;
					totalIntegers += (float) w;
				}

				// normalize percentages
				for (int k = 0; k < cols; k++) {
					if (totalIntegers != 0.0F) {
						float percentInt = columnWidths[k] / totalIntegers * width;
						columnWidths[k] = (int) percentInt;
					}
					else
						columnWidths[k] = (int) ((float) width / cols);
				}

				contentHeight = width + (cols + 1) * aw + ms;

				// fill in last col as needed, for rounding error over multiple columns
				int tWidth = columnX(0, cols - 1);
				if (tWidth + columnWidths[cols - 1] != getAvailableWidth() - ms - aw)
					columnWidths[cols - 1] = getAvailableWidth() - ms - aw - tWidth + 1;
			}


			private void chooseLayout() {
				// Columns of differing types go to layoutMixed, all-percent columns to
				// layoutPercent, and anything else to layoutRelative.
				int size = columnSpecs.size();
				int type = -1;
				boolean mixed = false;
				for (int j = 0; j < size; j++) {
					int columnType = ((ColumnSpec) columnSpecs.elementAt(j)).getType();
					if (columnType != type && type != -1) {
						mixed = true;
						break;
					}
					type = columnType;
				}

				if (mixed)
					layoutMixed();
				else if (type == TableGrid.WIDTH_PERCENT)
					layoutPercent();
				else
					layoutRelative();
			}


			private void layoutMixed() {
				// Sizes mixed percent and auto columns. If the minimums fit, percent columns get
				// their minimums or a share of the width left after the relative minimums, and
				// relative columns get their minimums or a share of what remains, in proportion to
				// their widths. If the minimums do not fit, every column is cut in proportion to
				// its minimum.
				int numberColumns = columnSpecs.size();
				int[] minimumWidths = new int[numberColumns];
				int[] requestedWidths = new int[numberColumns];
				int[] minimumWidths2 = new int[numberColumns];
				int percentTotal = 0;
				int prefTotal = 0;
				int minimumTotal = 0;
				int usedWidth = 0;
				int tableWidth = innerWidthLimit();
				int growingPref = 0;
				Vector percent = new Vector();
				Vector relative = new Vector();
				int relativeMinimums = 0;
				int fixedPercent = 0;
				boolean shrunk = false;

				for (int i = 0; i < numberColumns; i++) {
					ColumnSpec spec = (ColumnSpec) columnSpecs.elementAt(i);
					minimumWidths[i] = spec.getMinWidth();
					requestedWidths[i] = spec.getRequestedWidth();
					minimumWidths2[i] = spec.getMinWidth();
					if (spec.getType() == TableGrid.WIDTH_PERCENT) {
						percent.addElement(new Integer(i));
						percentTotal += minimumWidths2[i];
						if (minimumWidths2[i] == requestedWidths[i])
							fixedPercent += requestedWidths[i];
						else
							relativeMinimums += minimumWidths[i];
					}
					else {
						relative.addElement(new Integer(i));
						prefTotal += spec.getPreferredWidth();
						if (minimumWidths2[i] > minimumWidths[i])
							growingPref += spec.getPreferredWidth();
						else
							usedWidth += minimumWidths[i];
						relativeMinimums += minimumWidths[i];
					}
					minimumTotal += minimumWidths[i];
				}

				boolean overflow = false;
				if (minimumTotal <= tableWidth) {
					int size = percent.size();
					if (relativeMinimums + fixedPercent > tableWidth) {
						int free = tableWidth - relativeMinimums;
						overflow = true;
						for (int i = 0; i < size; i++) {
							int col = (Integer) percent.elementAt(i);
							if (minimumWidths2[col] <= requestedWidths[col]) {
								int share = (int) ((float) requestedWidths[col] / percentTotal * free);
								if (share <= minimumWidths[col] && !overflow)
									columnWidths[col] = minimumWidths[col];
								else
									columnWidths[col] = share;
							}
							usedWidth += columnWidths[col];
						}
					}
					else {
						for (int i = 0; i < size; i++) {
							int col = (Integer) percent.elementAt(i);
							columnWidths[col] = minimumWidths2[col];
							usedWidth += columnWidths[col];
						}
					}
					if (usedWidth + prefTotal >= tableWidth) {
						int free = tableWidth - usedWidth;
						int size2 = relative.size();
						for (int i = 0; i < size2; i++) {
							int col = (Integer) relative.elementAt(i);
							if (minimumWidths2[col] != minimumWidths[col] && !overflow) {
								int share = (int) ((float) minimumWidths2[col] / growingPref * free);
								if (share > minimumWidths[col])
									columnWidths[col] = share;
								else {
									columnWidths[col] = minimumWidths[col];
									usedWidth += minimumWidths[col];
									growingPref -= minimumWidths[col];
									shrunk = true;
									relative.removeElementAt(i);
									size2--;
									i--;
								}
							}
							else
								columnWidths[col] = minimumWidths[col];
						}
					}
					if (shrunk)
						growColumns(relative, minimumWidths, minimumWidths2, growingPref, usedWidth);
				}
				else {
					int available = innerWidthLimit();
					boolean clamped = false;
					int remaining = minimumTotal;
					for (int i = 0; i < columnWidths.length; i++) {
						// Worked case: minimums [200, 100], total 300 and 240 pixels available
						// give cuts of 40 and 20, so 160 and 80. A column falling to 10 or below
						// is held at 10 and everything is cut again.
						int cut = (int) ((float) minimumWidths[i] / minimumTotal * (minimumTotal - available));
						columnWidths[i] = minimumWidths[i] - cut;
						if (columnWidths[i] <= 10) {
							columnWidths[i] = 10;
							remaining -= 10;
							clamped = true;
						}
					}
					if (clamped)
						shrinkAll(minimumWidths, available, minimumTotal);
					fixedWidths = true;
				}

				// fill in last col as needed, for rounding error over multiple columns
				int tWidth = innerWidth();
				// Leftover inner width is added to the last column.
				if (tWidth + columnWidths[numberColumns - 1] < innerWidthLimit() && tWidth > 0)
					columnWidths[numberColumns - 1] = columnWidths[numberColumns - 1] + tWidth;
			}


			private void layoutMixedContent(int percentTotal) {
				// Sizes mixed columns when the table has a width. A percent column whose width
				// equals its request counts as full. If the minimums fit, the full percent columns
				// and relative columns share the free width according to which totals exceed it.
				// Minimums between the inner width and the band are used as they are. Beyond the
				// band, the columns are cut in proportion.
				int columns = columnSpecs.size();
				int[] minimumWidths = new int[columns];
				int[] requestedWidths = new int[columns];
				int[] preferredWidths = new int[columns];
				int[] allocatedWidths = new int[columns];
				int tableWidth = innerWidthLimit();
				int minimumTotal = 0;
				int requestedTotal = 0;
				int preferredTotal = 0;
				Vector fullPercent = new Vector();
				Vector relative = new Vector();
				int relativeMinimums = 0;
				int percentMinimums = 0;
				int percentAllocated = 0;
				int fullRequested = 0;
				int fullAllocated = 0;
				int freeWidth = tableWidth;
				int minimumPercent = 0;

				for (int i = 0; i < columns; i++) {
					ColumnSpec spec = (ColumnSpec) columnSpecs.elementAt(i);
					minimumWidths[i] = spec.getMinWidth();
					requestedWidths[i] = spec.getRequestedWidth();
					preferredWidths[i] = spec.getPreferredWidth();
					allocatedWidths[i] = spec.getWidth();
					if (spec.getType() == TableGrid.WIDTH_PERCENT) {
						requestedTotal += requestedWidths[i];
						percentMinimums += minimumWidths[i];
						percentAllocated += allocatedWidths[i];
						if (allocatedWidths[i] == requestedWidths[i]) {
							fullRequested += requestedWidths[i];
							fullPercent.addElement(new Integer(i));
							fullAllocated += allocatedWidths[i];
						}
						else if (allocatedWidths[i] == minimumWidths[i]) {
							freeWidth -= minimumWidths[i];
							minimumPercent += minimumWidths[i];
						}
					}
					else {
						relative.addElement(new Integer(i));
						relativeMinimums += minimumWidths[i];
						preferredTotal += preferredWidths[i];
					}
					minimumTotal += minimumWidths[i];
				}

				if (minimumTotal < tableWidth) {
					if (requestedTotal > tableWidth) {
						int space = freeWidth - relativeMinimums;
						int size = fullPercent.size();
						boolean changed = false;
						int freeLeft = freeWidth;
						int requestedLeft = fullAllocated;
						for (int i = 0; i < size; i++) {
							int col = (Integer) fullPercent.elementAt(i);
							// Each full percent column gets its request over the full allocated
							// total times the space left after relative minimums. Columns falling
							// below their minimum are held there, and the rest are scaled again.
							int share = (int) ((float) requestedWidths[col] / fullAllocated * space);
							if (share < minimumWidths[col]) {
								fullPercent.removeElementAt(i);
								i--;
								size--;
								columnWidths[col] = minimumWidths[col];
								freeLeft -= minimumWidths[col];
								requestedLeft -= requestedWidths[col];
								changed = true;
							}
							else
								columnWidths[col] = share;
						}
						for (int i = 0; i < relative.size(); i++) {
							int col = (Integer) relative.elementAt(i);
							columnWidths[col] = minimumWidths[col];
						}
						if (changed)
							scalePercentColumns(fullPercent, relativeMinimums, requestedLeft, freeLeft, requestedWidths, minimumWidths);
						contentHeight = getAvailableWidth();
					}
					else if (fullAllocated > freeWidth) {
						int used = 0;
						for (int i = 0; i < relative.size(); i++) {
							int col = (Integer) relative.elementAt(i);
							columnWidths[col] = minimumWidths[col];
							used += minimumWidths[col];
						}
						for (int i = 0; i < fullPercent.size(); i++) {
							int col = (Integer) fullPercent.elementAt(i);
							int share = (int) ((float) requestedWidths[col] / fullRequested * (freeWidth - used));
							columnWidths[col] = share;
						}
					}
					else if (relativeMinimums + fullAllocated < freeWidth) {
						int space = freeWidth - fullAllocated;
						boolean changed = false;
						int preferredLeft = preferredTotal;
						int spaceLeft = space;
						int size = relative.size();
						for (int i = 0; i < size; i++) {
							int col = (Integer) relative.elementAt(i);
							// Relative columns share the space in proportion to their preferred
							// widths. Worked case: preferred 100 and 300 with 200 pixels give 50
							// and 150.
							columnWidths[col] = (int) ((float) preferredWidths[col] / preferredTotal * space);
							if (columnWidths[col] < minimumWidths[col]) {
								columnWidths[col] = minimumWidths[col];
								changed = true;
								preferredLeft -= preferredWidths[col];
								spaceLeft -= minimumWidths[col];
								relative.removeElementAt(i);
								i--;
								size--;
							}
						}
						if (changed)
							scaleToMinimums(relative, preferredLeft, spaceLeft, preferredWidths, minimumWidths);
						if (relative.size() < 1)
							scalePercentColumns(fullPercent, relativeMinimums, fullAllocated, freeWidth, requestedWidths, minimumWidths);
						contentHeight = getAvailableWidth();
					}
					else {
						int used = 0;
						for (int i = 0; i < relative.size(); i++) {
							int col = (Integer) relative.elementAt(i);
							columnWidths[col] = minimumWidths[col];
							used += minimumWidths[col];
						}
						for (int i = 0; i < fullPercent.size(); i++) {
							int col = (Integer) fullPercent.elementAt(i);
							int share = (int) ((float) requestedWidths[col] / fullRequested * (freeWidth - used));
							columnWidths[col] = share;
						}
					}
				}
				else if (minimumTotal >= tableWidth && minimumTotal <= availableWidth) {
					int used = 0;
					for (int i = 0; i < columnWidths.length; i++) {
						columnWidths[i] = minimumWidths[i];
						used += minimumWidths[i];
					}
					int nw = grid.getCellSpacing();
					int onw = grid.getColumnCount();
					contentHeight = used + (onw + 1) * nw + grid.getTableNode().getLeftBorderWidth() + grid.getTableNode().getRightBorderWidth();
				}
				else {
					int spare = spareWidth();
					boolean clamped = false;
					Vector kept = new Vector();
					for (int i = 0; i < columnWidths.length; i++) {
						int portion = (int) ((float) minimumWidths[i] / minimumTotal * (minimumTotal - spare));
						columnWidths[i] = minimumWidths[i] - portion;
						if (columnWidths[i] <= 10) {
							columnWidths[i] = 10;
							minimumTotal -= 10;
							spare -= 10;
							clamped = true;
						}
						else
							kept.addElement(new Integer(i));
					}
					fixedWidths = true;
					if (clamped)
						shrinkColumns(kept, minimumWidths, spare, minimumTotal);
					contentHeight = availableWidth;
				}
			}


			private void shrinkColumns(Vector columns, int[] widths, int target, int total) {
				// Cuts each listed column in proportion to its width so that together they shrink
				// from total to target. Worked case: widths 300 and 100, total 400 and target 300
				// give 225 and 75. Columns falling to 10 are held there, and if the sum still
				// exceeds the limit, shrinkAll repeats over all columns.
				boolean clamped = false;
				int targetLeft = target;
				int totalLeft = total;
				int sum = 0;
				int limit;
				if (!grid.hasWidth())
					limit = innerWidthLimit();
				else
					limit = spareWidth();
				int size = columns.size();
				for (int i = 0; i < size; i++) {
					int col = (Integer) columns.elementAt(i);
					int cut = (int) ((float) widths[col] / totalLeft * (totalLeft - targetLeft));
					columnWidths[col] = widths[col] - cut;
					if (columnWidths[col] <= 10) {
						columnWidths[col] = 10;
						totalLeft -= 10;
						targetLeft -= 10;
						clamped = true;
						columns.removeElementAt(i);
						i--;
						size--;
					}
					sum += columnWidths[col];
				}
				if (clamped && sum > limit && columns.size() > 0)
					shrinkAll(widths, targetLeft, totalLeft);
			}


			private void shrinkAll(int[] widths, int target, int total) {
				// Like shrinkColumns but over every column. It repeats with the clamped columns'
				// 10 pixels taken out of both totals while the sum exceeds the limit.
				boolean clamped = false;
				int targetLeft = target;
				int totalLeft = total;
				int sum = 0;
				int limit;
				if (!grid.hasWidth())
					limit = innerWidthLimit();
				else
					limit = spareWidth();
				for (int i = 0; i < columnWidths.length; i++) {
					int cut = (int) ((float) widths[i] / totalLeft * (totalLeft - targetLeft));
					columnWidths[i] = widths[i] - cut;
					if (columnWidths[i] <= 10) {
						columnWidths[i] = 10;
						totalLeft -= 10;
						targetLeft -= 10;
						clamped = true;
					}
					sum += columnWidths[i];
				}
				if (clamped && sum > limit)
					shrinkAll(widths, targetLeft, totalLeft);
			}


			private void growColumns(Vector columns, int[] minimums, int[] preferred, int preferredTotal, int used) {
				// Gives each listed column its preferred share of the free width. Columns whose
				// share is not above their minimum keep the minimum and leave the list, and the
				// rest are shared again until none drop out.
				boolean changed = false;
				int usedNow = used;
				int preferredLeft = preferredTotal;
				int free = innerWidthLimit() - used;
				int size = columns.size();
				for (int i = 0; i < size; i++) {
					int col = (Integer) columns.elementAt(i);
					if (preferred[col] != minimums[col]) {
						int share = (int) ((float) preferred[col] / preferredTotal * free);
						if (share > minimums[col])
							columnWidths[col] = share;
						else {
							columnWidths[col] = minimums[col];
							usedNow += minimums[col];
							preferredLeft -= minimums[col];
							columns.removeElementAt(i);
							size--;
							i--;
							changed = true;
						}
					}
				}
				if (changed)
					growColumns(columns, minimums, preferred, preferredLeft, usedNow);
			}


			private void layoutPercent() {
				// Sizes percent columns. Requests exceeding the table width, or falling short of
				// it in a table with a width, are first scaled to the inner width: requests of 30
				// and 70 over 490 pixels become 147 and 343. If the total still overflows, columns
				// are fitted by ratio, cut back to the band, or set to their minimums, depending
				// on where the minimum total falls.
				int length = columnSpecs.size();
				int minimumTotal = 0;
				int widthTotal = 0;
				int requestedTotal = 0;
				int[] requestedWidths = new int[length];
				int[] minimumWidths = new int[length];
				int[] widths = new int[length];
				int flexibleTotal = 0;
				int fixedTotal = 0;
				int excess = 0;
				for (int i = 0; i <= length - 1; i++) {
					ColumnSpec spec = (ColumnSpec) columnSpecs.elementAt(i);
					int width = spec.getWidth();
					int minimum = spec.getMinWidth();
					int requested = spec.getRequestedWidth();
					minimumTotal += minimum;
					minimumWidths[i] = minimum;
					widthTotal += width;
					widths[i] = width;
					requestedTotal += requested;
					requestedWidths[i] = requested;
					if (width != requested) {
						flexibleTotal += width;
						excess += width - requested;
					}
					else
						fixedTotal += width;
				}

				if (requestedTotal > contentHeight || requestedTotal < contentHeight && grid.hasWidth()) {
					// scale the requests to the table
					widthTotal = 0;
					fixedTotal = 0;
					flexibleTotal = 0;
					excess = 0;
					for (int i = 0; i < columnWidths.length; i++) {
						requestedWidths[i] = (int) ((float) requestedWidths[i] / requestedTotal * innerWidthLimit());
						columnWidths[i] = maxOfThree(requestedWidths[i], minimumWidths[i], 0);
						widthTotal += columnWidths[i];
						if (columnWidths[i] != requestedWidths[i]) {
							flexibleTotal += columnWidths[i];
							excess += columnWidths[i] - requestedWidths[i];
						}
						else
							fixedTotal += columnWidths[i];
					}
				}
				if (widthTotal > innerWidthLimit()) {
					boolean adjust = false;
					if (minimumTotal <= innerWidthLimit()) {
						// redistribute column widths in direct ratio to requested values
						int delta = innerWidthLimit() - flexibleTotal;
						for (int i = 0; i < columnWidths.length; i++) {
							if (columnWidths[i] <= requestedWidths[i]) {
								int shared = (int) ((float) requestedWidths[i] / fixedTotal * delta);
								if (shared > minimumWidths[i])
									columnWidths[i] = shared;
								else {
									columnWidths[i] = minimumWidths[i];
									flexibleTotal += columnWidths[i];
									adjust = true;
								}
							}
						}
						if (adjust) {
							int delta2 = innerWidthLimit() - flexibleTotal;
							for (int i = 0; i < columnWidths.length; i++) {
								if (columnWidths[i] <= requestedWidths[i]) {
									int shared = (int) ((float) requestedWidths[i] / fixedTotal * delta2);
									if (shared > minimumWidths[i])
										columnWidths[i] = shared;
									else {
										columnWidths[i] = minimumWidths[i];
										if (shared < 10)
											flexibleTotal += columnWidths[i];
									}
								}
							}
						}
						contentHeight = getAvailableWidth();
					}
					else if (minimumTotal >= spareWidth()) {
						// scale the excess proportionally
						for (int i = 0; i < columnWidths.length; i++) {
							if (columnWidths[i] > requestedWidths[i]) {
								int cut = (int) ((float) (columnWidths[i] - requestedWidths[i]) / excess * (minimumTotal - spareWidth()));
								columnWidths[i] = columnWidths[i] - cut;
							}
							else
								columnWidths[i] = minimumWidths[i];
						}
						contentHeight = availableWidth;
					}
					else if (minimumTotal > innerWidthLimit() && minimumTotal < spareWidth()) {
						for (int i = 0; i < columnWidths.length; i++)
							columnWidths[i] = minimumWidths[i];
						int nw = grid.getCellSpacing();
						int onw = grid.getColumnCount();
						contentHeight = minimumTotal + (onw + 1) * nw + grid.getTableNode().getLeftBorderWidth() + grid.getTableNode().getRightBorderWidth();
						fixedWidths = true;
					}
				}

				// pad out last column to contain rounding-off errors
				int aw = innerWidth();
				if (aw + columnWidths[length - 1] < innerWidthLimit() && aw > 0)
					columnWidths[length - 1] = columnWidths[length - 1] + aw;
			}


			private void layoutRelative() {
				// Sizes auto columns. Tables with a width go to layoutRelativeContent. If the
				// minimums fit, columns wider than their minimums give up width in proportion,
				// down to their minimums. Otherwise every column is cut in proportion to its
				// width, with 10 as the floor.
				int size = columnSpecs.size();
				int minimumTotal = 0;
				int growingPref = 0;
				int widthTotal = 0;
				int[] minimumWidths = new int[size];
				int[] preferredWidths = new int[size];
				int[] widths = new int[size];
				boolean clamped = false;
				boolean shrunk = false;
				int preferredTotal = 0;
				Vector grown = new Vector();
				int preferredLeft = 0;
				int freeLeft = 0;
				int tableWidth = innerWidthLimit();
				for (int i = 0; i <= size - 1; i++) {
					ColumnSpec spec = (ColumnSpec) columnSpecs.elementAt(i);
					minimumTotal += spec.getMinWidth();
					minimumWidths[i] = spec.getMinWidth();
					preferredWidths[i] = spec.getPreferredWidth();
					preferredTotal += preferredWidths[i];
					widths[i] = spec.getWidth();
					widthTotal += widths[i];
					if (widths[i] > minimumWidths[i])
						growingPref += spec.getPreferredWidth();
				}
				if (grid.hasWidth()) {
					layoutRelativeContent(minimumWidths, preferredWidths, widths, minimumTotal, preferredTotal, widthTotal);
					return;
				}
				if (minimumTotal <= tableWidth) {
					preferredLeft = growingPref;
					freeLeft = tableWidth;
					for (int i = 0; i < columnWidths.length; i++) {
						if (widths[i] == minimumWidths[i]) {
							columnWidths[i] = minimumWidths[i];
							freeLeft -= minimumWidths[i];
						}
						else {
							// Worked case: widths 200 and 300 (total 500), all growing, in 400
							// pixels. The cuts are 200/500 × 100 = 40 and 60, so 160 and 240.
							int cut = (int) ((float) widths[i] / growingPref * (widthTotal - tableWidth));
							int width = widths[i] - cut;
							if (width > minimumWidths[i]) {
								widths[i] = width;
								columnWidths[i] = width;
								grown.addElement(new Integer(i));
							}
							else {
								columnWidths[i] = minimumWidths[i];
								preferredLeft -= preferredWidths[i];
								freeLeft -= minimumWidths[i];
								shrunk = true;
							}
						}
					}
				}
				else {
					for (int i = 0; i < columnWidths.length; i++) {
						int cut = (int) ((float) widths[i] / widthTotal * (widthTotal - tableWidth));
						columnWidths[i] = widths[i] - cut;
						if (columnWidths[i] <= 10) {
							columnWidths[i] = 10;
							widthTotal -= 10;
							tableWidth -= 10;
							clamped = true;
						}
					}
					fixedWidths = true;
				}
				if (shrunk && grown.size() >= 1)
					shrinkColumns(grown, preferredWidths, freeLeft, preferredLeft);
				if (clamped) {
					for (int i = 0; i < columnWidths.length; i++) {
						int cut = (int) ((float) widths[i] / widthTotal * (widthTotal - tableWidth));
						columnWidths[i] = widths[i] - cut;
						if (columnWidths[i] <= 10) {
							columnWidths[i] = 10;
							widthTotal -= 10;
							tableWidth -= 10;
						}
					}
				}

				// fill in last col as needed, for rounding error over multiple columns
				int tWidth = innerWidth();
				if (tWidth + columnWidths[size - 1] < innerWidthLimit())
					columnWidths[size - 1] = columnWidths[size - 1] + tWidth;
			}


			private void layoutRelativeContent(int[] minimumWidths, int[] preferredWidths, int[] widths,
					int minimumTotal, int preferredTotal, int widthTotal) {
				// If the minimums fit, the inner width is split by preferred widths: preferred 50
				// and 150 with 400 pixels give 100 and 300. Minimums that fit the band but not the
				// table are used as they are. Beyond the band, the columns are cut in proportion,
				// with 10 as the floor.
				int cols = grid.getColumnCount();
				Vector kept = new Vector();
				boolean clampedLow = false;
				boolean clampedHigh = false;
				int limit = innerWidthLimit();
				int preferredLeft = preferredTotal;
				int spare = spareWidth();
				if (minimumTotal < innerWidthLimit()) {
					for (int i = 0; i < cols; i++) {
						columnWidths[i] = (int) ((float) preferredWidths[i] / preferredTotal * innerWidthLimit());
						if (columnWidths[i] < 10) {
							columnWidths[i] = 10;
							clampedLow = true;
							preferredLeft -= preferredWidths[i];
							limit -= 10;
						}
						else
							kept.addElement(new Integer(i));
					}
				}
				else if (minimumTotal >= innerWidthLimit() && minimumTotal <= spareWidth()) {
					for (int i = 0; i < cols; i++)
						columnWidths[i] = minimumWidths[i];
					int cs = grid.getCellSpacing();
					contentHeight = minimumTotal + (cols + 1) * cs + grid.getTableNode().getLeftBorderWidth() + grid.getTableNode().getRightBorderWidth();
				}
				else if (minimumTotal >= spareWidth()) {
					for (int i = 0; i < columnWidths.length; i++) {
						int cut = (int) ((float) widths[i] / widthTotal * (widthTotal - spare));
						columnWidths[i] = widths[i] - cut;
						if (columnWidths[i] <= 10) {
							columnWidths[i] = 10;
							widthTotal -= 10;
							spare -= 10;
							clampedHigh = true;
						}
					}
					contentHeight = availableWidth;
					fixedWidths = true;
				}
				if (clampedHigh) {
					for (int i = 0; i < columnWidths.length; i++) {
						int cut = (int) ((float) widths[i] / widthTotal * (widthTotal - spare));
						columnWidths[i] = widths[i] - cut;
						if (columnWidths[i] <= 10) {
							columnWidths[i] = 10;
							widthTotal -= 10;
							spare -= 10;
						}
					}
				}
				int unused = innerWidth();
				if (unused < 0 && clampedLow)
					scaleColumns(kept, preferredLeft, limit, preferredWidths);
				if (unused + columnWidths[cols - 1] < innerWidthLimit() && unused > 0)
					columnWidths[cols - 1] = columnWidths[cols - 1] + unused;
			}


			private void scaleColumns(Vector columns, int total, int space, int[] preferred) {
				// Shares space among the listed columns by preferred width. Columns under 10 are
				// held at 10 and the rest are shared again while the columns still overflow.
				boolean clamped = false;
				int size = columns.size();
				Vector kept = new Vector();
				int totalLeft = total;
				int spaceLeft = space;
				for (int i = 0; i < size; i++) {
					int col = (Integer) columns.elementAt(i);
					int width = (int) ((float) preferred[col] / total * space);
					columnWidths[col] = width;
					if (columnWidths[col] < 10) {
						columnWidths[col] = 10;
						clamped = true;
						totalLeft -= preferred[col];
						spaceLeft -= 10;
					}
					else
						kept.addElement(new Integer(col));
				}
				if (innerWidth() < 0 && clamped)
					scaleColumns(kept, totalLeft, spaceLeft, preferred);
			}


			private void scaleToMinimums(Vector columns, int total, int space, int[] preferred, int[] minimums) {
				// Shares space by preferred width. A column under its minimum keeps the minimum
				// and leaves the list, and the remaining columns are shared again.
				int totalNow = total;
				int spaceNow = space;
				boolean changed = false;
				for (int i = 0; i < columns.size(); i++) {
					int col = (Integer) columns.elementAt(i);
					columnWidths[col] = (int) ((float) preferred[col] / totalNow * spaceNow);
					if (columnWidths[col] < minimums[col]) {
						columnWidths[col] = minimums[col];
						changed = true;
						total -= preferred[col];
						space -= minimums[col];
						columns.removeElementAt(i);
						i--;
					}
				}
				if (changed && columns.size() > 0)
					scaleToMinimums(columns, total, space, preferred, minimums);
			}


			private void scalePercentColumns(Vector columns, int relativeMinimums, int requestedTotal, int free,
					int[] requested, int[] minimums) {
				// Shares the free width less the relative minimums by request. A column under its
				// minimum keeps the minimum and leaves the list, and the rest are shared again.
				int freeLeft = free;
				int requestedLeft = requestedTotal;
				int space = freeLeft - relativeMinimums;
				boolean changed = false;
				for (int i = 0; i < columns.size(); i++) {
					int col = (Integer) columns.elementAt(i);
					int share = (int) ((float) requested[col] / requestedTotal * space);
					if (share < minimums[col]) {
						columnWidths[col] = minimums[col];
						changed = true;
						requestedLeft -= requested[col];
						freeLeft -= minimums[col];
						columns.removeElementAt(i);
						i--;
					}
					else
						columnWidths[col] = share;
				}
				if (changed && columns.size() > 0)
					scalePercentColumns(columns, relativeMinimums, requestedLeft, freeLeft, requested, minimums);
			}
		}


		// determining percent values
		class PercentWidths {

			public PercentWidths() {
			}

			public String formatPercent(int column) {
				// A column's share of the parsed column widths as a percent string. Widths 100 and
				// 300 give "25.0%" for column 0. When all widths parse to 0, every column gets an
				// even share.
				String percent = "";
				int width = getAvailableWidth();
				int cols = grid.getColumnCount();
				float[] values = new float[cols];
				float total = 0.0F;
				for (int i = 0; i < cols; i++) {
					float value = StyleImageUtil.parseLength(grid.getColumnWidth(i, width), width);
					values[i] = value;
					total += value;
				}
				if (total == 0.0F)
					return percent + (100.0F / cols) + "%";
				return percent + (values[column] / total * 100.0F) + "%";
			}
		}


		/**
		 * The boxes of one table row.
		 */
		protected class RowRenderer {
			/**
			 * The grid row these boxes belong to; lineFor matches boxes to rows by identity.
			 */
			protected TableGrid.Row row = null;
			/**
			 * CellRenderers only for cells that have their own box (getRowCount 0), in the order
			 * they were first requested.
			 */
			protected Vector cells = null;

			public RowRenderer(TableGrid.Row row) {
				this.row = row;
				cells = new Vector();
			}

			// the single row cell, else the cell with the smallest row span
			public CellRenderer getAnchorCell() {
				// When no cell spans a single row, the own cell with the smallest row span is
				// used; the first one found wins ties.
				CellRenderer theOne = findSingleRowCell();
				CellRenderer result = theOne;
				int lastSpan = -1;
				if (theOne == null) {
					for (int i = 0; i < cells.size(); i++) {
						CellRenderer testCell = (CellRenderer) cells.elementAt(i);
						if (testCell.cell.getRowCount() == 0) {
							if (lastSpan == -1) {
								lastSpan = testCell.cell.getRowSpan();
								result = testCell;
							}
							else if (lastSpan > testCell.cell.getRowSpan()) {
								lastSpan = testCell.cell.getRowSpan();
								result = testCell;
							}
						}
					}
				}
				return result;
			}

			private CellRenderer findSingleRowCell() {
				// First own cell spanning exactly one row, or null when every cell spans several
				// rows.
				for (int i = 0; i < cells.size(); i++) {
					CellRenderer testCell = (CellRenderer) cells.elementAt(i);
					if (testCell.cell.getRowCount() == 0 && testCell.cell.getRowSpan() == 1)
						return testCell;
				}
				return null;
			}

			public boolean hasSingleRowCell() {
				return findSingleRowCell() != null;
			}

			public int getSpanHeight() {
				// 0 when no cell spans one row; otherwise that cell's height with padding above
				// and below.
				if (findSingleRowCell() == null)
					return 0;
				return 2 * grid.getCellPadding() + findSingleRowCell().getHeight();
			}

			public int getCachedHeight() {
				// Needs a single-row cell, as getCachedHeight has no fallback.
				return findSingleRowCell().cachedHeight;
			}

			public int getMinWidth() {
				// Returns a height: the anchor cell's height plus padding on both sides.
				return getAnchorCell().getHeight() + 2 * grid.getCellPadding();
			}

			public int getLastCellEnd() {
				return getAnchorCell().measureHeight();
			}

			public void fitHeights() {
				// Without a single-row cell, each own cell fits its content. Otherwise the first
				// call records the single-row cells' heights in cachedHeight, and later calls set
				// them back to the first one's cached height. Multi-row cells always fit their
				// content.
				CellRenderer theOne = findSingleRowCell();
				if (theOne == null) {
					for (int i = 0; i < cells.size(); i++) {
						CellRenderer testCell = (CellRenderer) cells.elementAt(i);
						if (testCell.cell.getRowCount() == 0) {
							testCell.fitHeight();
							testCell.alignContent();
						}
					}
					return;
				}

				int ch = theOne.cachedHeight;
				if (ch == -1)
					theOne.cachedHeight = theOne.bounds.height;
				else
					theOne.bounds.height = ch;

				for (int i = 0; i < cells.size(); i++) {
					CellRenderer testCell = (CellRenderer) cells.elementAt(i);
					if (testCell.cell.getRowCount() == 0 && testCell.cell.getRowSpan() == 1) {
						if (ch == -1)
							testCell.cachedHeight = testCell.bounds.height;
						else
							testCell.bounds.height = ch;
					}
					else if (testCell.cell.getRowCount() == 0)
						testCell.fitHeight();
					testCell.alignContent();
				}
			}

			public int getTop() {
				// The row's top is its anchor cell's top less the padding.
				return getAnchorCell().bounds.y - grid.getCellPadding();
			}

			public int getSpanBottom() {
				// Bottom of the row's tallest cell, spanning cells included, plus padding on both
				// sides.
				int offset = getTop();
				int maxHeight = 0;
				int size = cells.size();
				for (int i = 0; i < size; i++) {
					int height = ((CellRenderer) cells.elementAt(i)).getHeight();
					if (maxHeight < height)
						maxHeight = height;
				}
				return offset + maxHeight + 2 * grid.getCellPadding();
			}

			public int getRowSpan() {
				int maxSpan = 0;
				int size = cells.size();
				for (int i = 0; i < size; i++) {
					int span = ((CellRenderer) cells.elementAt(i)).cell.getRowSpan();
					if (maxSpan < span)
						maxSpan = span;
				}
				return maxSpan;
			}

			public int getBottomEdge() {
				// A row without single-row cells has a span height of 0, so its bottom edge equals
				// its top.
				return getTop() + getSpanHeight();
			}

			public int getContentBottom() {
				return getTop() + getMinWidth();
			}

			public Rectangle getBoundsHint() {
				return null;
			}

			public int getStartIndex() {
				// Used as the row's start offset in the document by placeAt, shiftCells and the
				// table's layout.
				return row.getStartColumn();
			}

			public int getEndIndex() {
				return row.getEndColumn();
			}

			public boolean containsY(int y) {
				if (getStartIndex() > y && y > getEndIndex())
					return false;
				return true;
			}

			public CellRenderer cellAt(Point p) {
				// Each cell is widened by the padding on both sides. The last cell's right edge is
				// inclusive so that a point on the border maps to it. Returns null when no cell
				// holds p.x.
				CellRenderer cell = null;
				boolean none = true;
				int pp = grid.getCellPadding();
				for (int i = 0; i < cells.size(); i++) {
					cell = (CellRenderer) cells.elementAt(i);
					if (i == row.getCells().length - 1) {
						if (cell.getLeft() - pp <= p.x && cell.getRight() + pp >= p.x) {
							none = false;
							break;
						}
					}
					else if (cell.getLeft() - pp <= p.x && cell.getRight() + pp > p.x) {
						none = false;
						break;
					}
				}
				if (none)
					cell = null;
				return cell;
			}

			public CellRenderer[] cellsFor(int start, int length) {
				// Boxes of cells that left the row are dropped first, walking backwards. Covered
				// slots in the range yield no box.
				for (int j = cells.size() - 1; j >= 0; j--) {
					if (row.indexOfCell(((CellRenderer) cells.elementAt(j)).cell) == -1)
						cells.removeElementAt(j);
				}

				TableGrid.Cell[] realCells = row.cellsInRange(start, length);
				Vector cellBoxes = new Vector();
				for (int k = 0; k < realCells.length; k++) {
					if (realCells[k].getRowCount() == 0)
						cellBoxes.addElement(getCellRenderer(realCells[k]));
				}

				CellRenderer[] boxes = new CellRenderer[cellBoxes.size()];
				cellBoxes.copyInto(boxes);
				return boxes;
			}

			public CellRenderer getCellRenderer(TableGrid.Cell cell) {
				// Creates a box on first request, but only for cells with their own box; a covered
				// slot without one gives null.
				CellRenderer cellBox = null;
				for (int i = 0; i < cells.size(); i++) {
					CellRenderer box = (CellRenderer) cells.elementAt(i);
					if (box.cell == cell) {
						cellBox = box;
						break;
					}
				}

				if (cellBox == null && cell.getRowCount() == 0) {
					cellBox = new CellRenderer(cell);
					cells.addElement(cellBox);
				}

				return cellBox;
			}

			public void placeAt(int start) {
				// Chains the cells' start offsets from start, each beginning at the end of the one
				// before.
				CellRenderer[] theCells = cellsFor(row.getStartColumn(), row.getEndColumn() - row.getStartColumn());
				int index = start;
				for (int i = 0; i < theCells.length; i++) {
					theCells[i].placeAt(index);
					index = theCells[i].getEndIndex();
				}
			}

			public void shiftCells(int dx, int dy) {
				CellRenderer[] theCells = cellsFor(getStartIndex(), getEndIndex() - getStartIndex());
				for (int i = 0; i < theCells.length; i++)
					theCells[i].translate(dx, dy);
			}

			public void paintCells(Rectangle pb, Graphics graphics, DocumentContext doc) {
				for (int i = 0; i < cells.size(); i++)
					((CellRenderer) cells.elementAt(i)).paint(pb, graphics, doc);
			}

			public void layoutCells(int x, int y, int start, int length) {
				// Lays out the row's cells left to right, re-chaining offsets and moving each cell
				// to its column x. Cells in unchanged columns that start after the edited range
				// only move to the row's y. Afterwards the single-row cells are given a common
				// height when any height changed, or otherwise their cached height, and every cell
				// is moved back to a common top.
				CellRenderer[] theCells = new CellRenderer[cells.size()];
				cells.copyInto(theCells);
				int end = start + length;

				// see if heights were previously consistent
				boolean heightsChanged = false;
				// The first cell's cached height is the reference: a height limit above it means
				// the heights must be unified.
				int cached = theCells[0].cachedHeight;
				if (getLineHeightLimit() > cached)
					heightsChanged = true;

				int top = theCells[0].getTop();
				boolean topMoved = false;
				int padding = grid.getCellPadding();
				CellRenderer box = theCells[0];
				int column = row.indexOfCell(box.cell);
				int cellX = columnX(x, column) + padding;

				for (int i = 0; i < theCells.length; i++) {
					TableGrid.Cell cell = box.cell;
					int cellStart = box.getStartIndex();
					int cellEnd = box.getEndIndex();
					// An unchanged column whose cell starts after the edited range needs no new
					// layout; only its top is moved to y plus padding.
					if (!changedColumns[column] && cellStart >= end) {
						int cellTop = box.getTop();
						if (cellTop != y + padding)
							box.translate(0, y + padding - cellTop);
					}
					else {
						int oldHeight;
						try {
							oldHeight = box.bounds.height;
						}
						catch (Exception e) {
							oldHeight = -1;
						}
						int width = spanWidth(column, cell.getColSpan()) - 2 * padding;
						int from = start;
						int len = end - start;
						boolean skip = false;
						// A changed column lays out its whole cell. Otherwise only the part of the
						// range inside the cell is laid out. Worked case: a cell from 50 to 80 and
						// an edit from 60 to 70 lay out 10 characters.
						if (changedColumns[column]) {
							from = cellStart;
							len = cellEnd - cellStart;
						}
						else if (cellStart < end && cellEnd >= start)
							len = end > cellEnd ? cellEnd - from : end - from;
						else
							skip = true;

						if (!skip) {
							box.layoutCell(cellX, y + padding, width, from, len);
							int newHeight = box.bounds.height;
							// A single-row cell grew above the cached height, or was at least that
							// tall and changed, so every cell must be brought to one height.
							if (cell.getRowSpan() == 1
									&& (newHeight > cached || oldHeight >= cached && newHeight != oldHeight))
								heightsChanged = true;
							if (cellEnd > start)
								start = cellEnd;
						}
					}
					try {
						if (i < theCells.length - 1) {
							box = theCells[i + 1];
							column = row.indexOfCell(box.cell);
							cellX = columnX(x, column) + padding;
							// The next cell is chained after this cell's end and moved to its
							// column's x.
							if (cellEnd >= start)
								box.placeAt(cellEnd);
							int left = box.getLeft();
							if (cellX != left)
								box.translate(cellX - left, 0);
						}
					}
					catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					catch (NoSuchElementException e) {
					}
				}

				if (top != theCells[0].getTop()) {
					topMoved = true;
					top = theCells[0].getTop();
				}

				// All single-row cells first fit their content, then all take the row's height
				// limit, which is also cached for the next layout.
				if (heightsChanged) {
					// set the heights to a unified level
					for (int i = 0; i < cells.size(); i++) {
						CellRenderer cell = (CellRenderer) cells.elementAt(i);
						if (cell.cell.getRowSpan() == 1)
							cell.fitHeight();
					}
					int maxLimit = getLineHeightLimit();
					for (int i = 0; i < cells.size(); i++) {
						CellRenderer cell = (CellRenderer) cells.elementAt(i);
						if (cell.cell.getRowSpan() == 1) {
							cell.bounds.height = maxLimit;
							cell.cachedHeight = maxLimit;
							cell.alignContent();
						}
						else
							cell.alignContent();
					}
				}
				else {
					for (int i = 0; i < theCells.length; i++) {
						if (theCells[i].cell.getRowSpan() == 1)
							theCells[i].bounds.height = cached;
						theCells[i].alignContent();
					}
				}

				// The first cell's top moved during layout, so every cell is moved to that top.
				if (topMoved) {
					for (int i = 0; i < cells.size(); i++) {
						CellRenderer cell = (CellRenderer) cells.elementAt(i);
						if (cell.getTop() != top)
							cell.translate(0, top - cell.getTop());
					}
				}
			}

			/**
			 * Measures the min and preferred widths of the cells in the range, passing each cell
			 * its own float manager.
			 */
			public void attachFloats(int start, int length) {
				CellRenderer[] theCells = cellsFor(start, length);
				for (int j = 0; j < theCells.length; j++)
					theCells[j].attachFloats(theCells[j].floats);
			}

			/**
			 * Chains the start offsets of the cells after refCell so that each starts where the
			 * one before ends.
			 */
			public void alignTo(CellRenderer refCell) {
				CellRenderer[] theCells = cellsFor(refCell.getEndIndex(), row.getEndColumn() - refCell.getEndIndex());
				for (int i = 0; i < theCells.length; i++) {
					int end = refCell.getEndIndex();
					refCell = theCells[i];
					refCell.placeAt(end);
					refCell.getEndIndex();
				}
			}

			/**
			 * The row's height spec (its tallest single-row cell height, none when no cell sets
			 * one) is resolved against the viewport height, less the padding on both sides. It is
			 * then raised to the tallest single-row cell's content.
			 */
			protected int getLineHeightLimit() {
				// Worked case: a spec resolving to 100 with padding 3 gives 94; a single-row cell
				// measuring 120 then raises the limit to 120. Without a spec, the start is 0 less
				// the padding.
				String spec = row.maxHeight(editor.getComponent().getHeight());
				int leading = (null == spec ? 0 : StyleImageUtil.parseLength(spec,
						editor.getComponent().getHeight())) - 2 * grid.getCellPadding();
				try {
					for (int i = 0; i < cells.size(); i++) {
						CellRenderer cell = (CellRenderer) cells.elementAt(i);
						if (cell.cell.getRowSpan() == 1)
							leading = leading < cell.measureHeight() ? cell.measureHeight() : leading;
					}
				}
				catch (Exception e) {
				}
				return leading;
			}

			public void clearCells() {
				cells.removeAllElements();
			}


			/**
			 * Holds the layout of one table cell.
			 */
			protected class CellRenderer implements Bounded {
				/**
				 * The widest content width over the cell's blocks, set by attachFloats and at
				 * least 10 afterwards; -1 before.
				 */
				protected int minContentWidth = -1;
				/**
				 * Taken from the blocks' getContentHeight values by attachFloats, at least 10
				 * afterwards; -1 before.
				 */
				protected int prefContentWidth = -1;
				protected TableGrid.Cell cell = null;
				/**
				 * Content box of the cell, without padding. The padding lies outside it and is
				 * painted by paintBackground and paintBorders.
				 */
				protected Rectangle bounds = null;
				/**
				 * -1 until fitHeights or layoutCells records a row height here.
				 */
				protected int cachedHeight = -1;
				/**
				 * The cell's own float manager, built over the view's float manager; shiftContent
				 * and measureHeight consult it.
				 */
				protected FloatManager floats = TableRenderer.this.new FloatManager(TableRenderer.this.floats, this);

				public CellRenderer(TableGrid.Cell cell) {
					this.cell = cell;
					this.bounds = new Rectangle();
				}

				public int getStartIndex() {
					return cell.getStartPosition();
				}

				public int getEndIndex() {
					return cell.getEndPosition();
				}

				public Rectangle getBounds() {
					return bounds;
				}

				public int getTop() {
					return bounds.y;
				}

				public int getBottom() {
					return bounds.y + bounds.height;
				}

				public int getHeight() {
					return bounds.height;
				}

				/** Height needed by the cell content and its floats. */
				public int measureHeight() {
					// Height from the top of the first block to the bottom of the last, plus 3. A
					// last block of kind UNSUPPORTED_TAG does not count its own height. Floats
					// reaching lower win. Worked case: blocks from 100 to 160 give 63, and floats
					// ending 80 below the cell top give 80.
					int top = ((ParagraphRenderer) paragraphs.get(cell.firstElement())).getTop();
					int height = ((ParagraphRenderer) paragraphs.get(cell.lastElement())).getBottom() - top;
					if (document.getKind(cell.lastElement().getStart()) == NodeKind.UNSUPPORTED_TAG)
						height -= ((ParagraphRenderer) paragraphs.get(cell.lastElement())).getBottom()
								- ((ParagraphRenderer) paragraphs.get(cell.lastElement())).getTop();
					int preferred = height + 3;
					int floatHeight = floats.heightBelow(cell.lastElement()) - bounds.y;
					return floatHeight > preferred ? floatHeight : preferred;
				}

				public void fitHeight() {
					bounds.height = measureHeight();
				}

				public int getLeft() {
					return bounds.x;
				}

				public int getRight() {
					return bounds.x + bounds.width;
				}

				/**
				 * Collects the line boxes of every block in the cell, in document order.
				 */
				public LineBox[] getLines() {
					Vector found = new Vector();
					Span[] pars = document.getCellRange(cell.getStartPosition(), cell.getEndPosition() - cell.getStartPosition());
					for (int i = 0; i < pars.length; i++) {
						LineBox[] boxes = ((ParagraphRenderer) paragraphs.get(pars[i])).getLineArray();
						for (int j = 0; j < boxes.length; j++)
							found.addElement(boxes[j]);
					}
					LineBox[] boxes = new LineBox[found.size()];
					found.copyInto(boxes);
					return boxes;
				}

				/**
				 * Offset on the line below p in this cell, or -1 when p is on or below the last
				 * line. Worked case: line bottoms at 20, 40 and 60 with p.y at 25 select the third
				 * line, which is scanned for the character under p.x.
				 */
				public int offsetAtPoint(Point p) {
					LineBox[] lines = getLines();
					int lineIndex;
					for (lineIndex = 0; lineIndex < lines.length && lines[lineIndex].getBottom() <= p.y; lineIndex++) {
					}
					if (lineIndex >= lines.length - 1)
						return -1;

					int locIndex;
					for (locIndex = lines[lineIndex + 1].getStart(); locIndex < lines[lineIndex + 1].getEnd() - 1; locIndex++) {
						BoxMetrics cb = boxes.get(locIndex);
						if (cb.x <= p.x && cb.x + cb.width > p.x)
							break;
					}
					return locIndex;
				}

				/**
				 * Offset on the line above p in this cell: the last line whose bottom is at or
				 * above p.y, scanned while the character boxes start left of p.x. Returns -1 on
				 * the first line.
				 */
				public int charIndexAt(Point p) {
					LineBox[] lines = getLines();
					LineBox line = null;
					for (int i = 0; i < lines.length && lines[i].getBottom() <= p.y; i++)
						line = lines[i];

					int locIndex = -1;
					if (line != null) {
						for (locIndex = line.startIndex; locIndex < line.endIndex - 1 && boxes.get(locIndex).x < p.x; locIndex++) {
						}
					}
					return locIndex;
				}

				/**
				 * Chains the start offsets of the cell's blocks from start.
				 */
				public void placeAt(int start) {
					Span[] pars = document.getCellRange(getStartIndex(), getEndIndex() - getStartIndex());
					int lastLoc = start;
					for (int i = 0; i < pars.length; i++) {
						ParagraphRenderer box = (ParagraphRenderer) paragraphs.get(pars[i]);
						box.setStartIndex(lastLoc);
						lastLoc = box.getEndIndex();
					}
				}

				/**
				 * Moves the cell's blocks and its bounds together.
				 */
				public void translate(int dx, int dy) {
					Span[] pars = document.getCellRange(getStartIndex(), getEndIndex() - getStartIndex());
					for (int i = 0; i < pars.length; i++)
						((ParagraphRenderer) paragraphs.get(pars[i])).moveBy(dx, dy);
					bounds.translate(dx, dy);
				}

				/**
				 * Moves the content to the vertical alignment of the cell.
				 */
				public void alignContent() {
					// adj is the spare height. Worked case: bounds height 100 and content 60 give
					// 40, so middle alignment puts the first block 20 below the top and bottom
					// alignment 40 below. The blocks move only when they are not there already.
					int adj = bounds.height - measureHeight();
					Span[] pars = document.getCellRange(getStartIndex(), getEndIndex() - getStartIndex());
					int y = ((ParagraphRenderer) paragraphs.get(pars[0])).getTop();
					int vAlign = cell.getVAlign();
					int dy;
					if (vAlign == TableGrid.VALIGN_TOP) {
						if (y == bounds.y)
							return;
						dy = bounds.y - y;
					}
					else if (vAlign == TableGrid.VALIGN_MIDDLE) {
						if (y == bounds.y + adj / 2)
							return;
						dy = bounds.y + adj / 2 - y;
					}
					else {
						if (y == bounds.y + adj)
							return;
						dy = bounds.y + adj - y;
					}
					for (int i = 0; i < pars.length; i++)
						((ParagraphRenderer) paragraphs.get(pars[i])).moveBy(0, dy);
				}

				/**
				 * The cell's end position is exclusive.
				 */
				public boolean contains(int loc) {
					return cell.getStartPosition() <= loc && loc < cell.getEndPosition();
				}

				private void paintBorders(Graphics graphics, Rectangle pb) {
					// Borders lie padding pixels outside the content box. The top and left edges
					// take the first color set among the cell's dark color, the cell's color, the
					// table's dark color and the table's color, else gray 128. The right and
					// bottom edges use the light colors, else gray 192.
					int bw = grid.getCellPadding();
					if (grid.getBorderWidth() != 0) {
						Color stash = graphics.getColor();

						String tableDark = grid.getTableAttribute("bordercolordark");
						Color actualTableDark = tableDark != null ? ColorParser.parseColor(tableDark) : null;
						String cellDark = cell.getAttribute("bordercolordark");
						Color actualCellDark = cellDark != null ? ColorParser.parseColor(cellDark) : null;
						String tableBase = grid.getTableAttribute("bordercolor");
						Color actualTableBase = tableBase != null ? ColorParser.parseColor(tableBase) : null;
						String cellBase = cell.getAttribute("bordercolor");
						Color actualCellBase = cellBase != null ? ColorParser.parseColor(cellBase) : null;

						if (actualCellDark != null)
							graphics.setColor(actualCellDark);
						else if (actualCellBase != null)
							graphics.setColor(actualCellBase);
						else if (actualTableDark != null)
							graphics.setColor(actualTableDark);
						else if (actualTableBase != null)
							graphics.setColor(actualTableBase);
						else
							graphics.setColor(new Color(128, 128, 128));

						graphics.drawLine(bounds.x - bw, bounds.y - bw, bounds.x - bw, bounds.y + bounds.height + bw - 1);
						graphics.drawLine(bounds.x - bw, bounds.y - bw, bounds.x + bounds.width + bw - 1, bounds.y - bw);

						String tableLight = grid.getTableAttribute("bordercolorlight");
						Color actualTableLight = tableLight != null ? ColorParser.parseColor(tableLight) : null;
						String cellLight = cell.getAttribute("bordercolorlight");
						Color actualCellLight = cellLight != null ? ColorParser.parseColor(cellLight) : null;
						String tableBase2 = grid.getTableAttribute("bordercolor");
						Color actualTableBase2 = tableBase2 != null ? ColorParser.parseColor(tableBase2) : null;
						String cellBase2 = cell.getAttribute("bordercolor");
						Color actualCellBase2 = cellBase2 != null ? ColorParser.parseColor(cellBase2) : null;

						if (actualCellLight != null)
							graphics.setColor(actualCellLight);
						else if (actualCellBase2 != null)
							graphics.setColor(actualCellBase2);
						else if (actualTableLight != null)
							graphics.setColor(actualTableLight);
						else if (actualTableBase2 != null)
							graphics.setColor(actualTableBase2);
						else
							graphics.setColor(new Color(192, 192, 192));

						graphics.drawLine(bounds.x + bounds.width + bw - 1, bounds.y - bw,
								bounds.x + bounds.width + bw - 1, bounds.height + bounds.y + bw - 1);
						graphics.drawLine(bounds.x - bw, bounds.y + bounds.height + bw - 1,
								bounds.x + bounds.width + bw - 1, bounds.y + bounds.height + bw - 1);
						graphics.setColor(stash);
					}
					else if (editor.isFormatted()) {
						Color stash = graphics.getColor();
						graphics.setColor(Color.black);
						if (underline == null)
							underline = new DashedLinePainter();
						// Without a border, dashed guides are drawn in formatted mode. With zero
						// spacing, the left and top guides are left out, and the right and bottom
						// ones are not drawn on the row's last cell or the table's last row.
						if (grid.getCellSpacing() != 0) {
							underline.drawDashedLine(graphics, bounds.x - bw, bounds.y - bw,
									bounds.x - bw, bounds.y + bounds.height + bw - 1);
							underline.drawDashedLine(graphics, bounds.x - bw, bounds.y - bw,
									bounds.x + bounds.width + bw - 1, bounds.y - bw);
						}
						if (cell != row.lastCell() || grid.getCellSpacing() != 0) {
							underline.drawDashedLine(graphics, bounds.x + bounds.width + bw - 1, bounds.y - bw,
									bounds.x + bounds.width + bw - 1, bounds.height + bounds.y + bw - 1);
						}
						if (row != grid.getLastRow() || grid.getCellSpacing() != 0) {
							underline.drawDashedLine(graphics, bounds.x - bw, bounds.y + bounds.height + bw - 1,
									bounds.x + bounds.width + bw - 1, bounds.y + bounds.height + bw - 1);
						}
						graphics.setColor(stash);
					}
				}

				private void paintBackground(Graphics graphics, Rectangle pb) {
					// The background covers the padding as well. It uses the cell's color, else
					// the table's, clipped to where it meets the paint rectangle.
					int bw = grid.getCellPadding();
					Rectangle area = new Rectangle(bounds.x - bw, bounds.y - bw,
							bounds.width + 2 * bw, bounds.height + 2 * bw);
					if (pb.intersects(area)) {
						Rectangle bg = area.intersection(pb);
						Rectangle oldClip = null;
						if (graphics.getClip() != null) {
							oldClip = graphics.getClip().getBounds();
							graphics.setClip(bg);
						}

						// cell background, else the table's
						Color background = cell.getBackgroundColor();
						if (background == null)
							background = grid.getBackgroundColor();

						if (background != null) {
							Color stash = graphics.getColor();
							graphics.setColor(background);
							graphics.fillRect(bg.x, bg.y, bg.width, bg.height);
							graphics.setColor(stash);
						}

						if (oldClip != null)
							graphics.setClip(oldClip);
					}
				}

				/**
				 * Paint the content which is in the specified rectangle, clipped to the cell.
				 */
				public void paint(Rectangle pb, Graphics graphics, DocumentContext doc) {
					// Blocks are painted clipped to the content box. The flag passed to each
					// block's paint is true for cells whose getColumnSpan is 1.
					paintBackground(graphics, pb);
					paintBorders(graphics, pb);

					Span[] paras = doc.getCellRange(getStartIndex(), getEndIndex() - getStartIndex());
					Rectangle oldClip = null;
					if (graphics.getClip() != null) {
						oldClip = graphics.getClip().getBounds();
						graphics.setClip(bounds);
					}

					boolean nested = cell.getColumnSpan() == 1;
					for (int i = 0; i < paras.length; i++)
						((ParagraphRenderer) paragraphs.get(paras[i])).paint(pb, graphics, doc, nested);

					if (oldClip != null)
						graphics.setClip(oldClip);
				}

				/**
				 * Places the cell at x, y with the given width and lays out its blocks one below
				 * another, each starting at the previous block's bottom plus the parent's
				 * borderWidthFor spacing. A cell whose getColumnSpan is 1 lays out its whole span,
				 * refreshing boxes with the flag. Ends with the height from measureHeight.
				 */
				public void layoutCell(int x, int y, int width, int start, int length) {
					bounds.x = x;
					bounds.y = y;
					bounds.width = width;

					boolean nested = cell.getColumnSpan() == 1;
					// A header cell (type 1) first measures all of its content in bold, then lays it
					// out with unaligned lines centered and paints it bold.
					if (nested) {
						start = cell.getStartPosition();
						length = cell.getSpanLength();
						TableRenderer.this.updateBoxesWithFlag(start, length, nested);
					}

					Span[] paras;
					// When the cell continues past the range, one more character is included, so
					// the block holding the range's end is also laid out.
					if (getEndIndex() > start + length)
						paras = document.getCellRange(start, length + 1);
					else
						paras = document.getCellRange(start, length);
					if (paras.length == 0)
						return;

					int yOffset = y;
					for (int k = 0; k < paras.length; k++) {
						if (cell.firstElement() != paras[k]) {
							Span preRef = document.getPreviousCell(paras[k]);
							yOffset = ((ParagraphRenderer) paragraphs.get(preRef)).getBottom()
									+ ((StyledElement) paras[k].getParent()).borderWidthFor((DocumentEditor) document, paras[k], false);
						}
						((ParagraphRenderer) paragraphs.get(paras[k])).layout(x, yOffset, width,
								viewportSize.getMaximum().height, width, start, paras[k].getEnd() - start, nested, floats, false);
						start = paras[k].getEnd();

						try {
							if (k < paras.length - 1)
								((ParagraphRenderer) paragraphs.get(paras[k + 1])).setStartIndex(start);
						}
						catch (ArrayIndexOutOfBoundsException | NoSuchElementException e) {
						}
					}

					// When only some blocks were laid out, the rest are chained and moved below
					// the last one laid out.
					if (paras.length != cell.size())
						alignWith((ParagraphRenderer) paragraphs.get(paras[paras.length - 1]));
					bounds.height = measureHeight();
				}

				/**
				 * Measures the cell's content widths from its blocks; the manager argument is not
				 * read here. Cells whose getColumnSpan is 1 refresh their boxes with the flag
				 * first.
				 */
				public void attachFloats(FloatManager manager) {
					Span[] pars = document.getCellRange(cell.getStartPosition(), cell.getSpanLength());
					boolean nested = cell.getColumnSpan() == 1;
					if (nested)
						TableRenderer.this.updateBoxesWithFlag(cell.getStartPosition(), cell.getSpanLength(), nested);

					minContentWidth = -1;
					prefContentWidth = -1;
					for (int i = 0; i < pars.length; i++) {
						ParagraphRenderer box = (ParagraphRenderer) paragraphs.get(pars[i]);
						box.computeContentSize(pars[i].getStart(), pars[i].getEnd() - pars[i].getStart());
						minContentWidth = minContentWidth > box.getContentWidth() ? minContentWidth : box.getContentWidth();
						prefContentWidth = prefContentWidth > box.getContentHeight() ? prefContentWidth : box.getContentHeight();
					}
					minContentWidth = minContentWidth > 10 ? minContentWidth : 10;
					prefContentWidth = prefContentWidth > 10 ? prefContentWidth : 10;
				}

				// moves the blocks after the given one below it
				public void alignWith(ParagraphRenderer line) {
					// Each later block in the cell starts at the previous block's end offset and
					// moves so that its top meets that block's bottom.
					Span[] pars = document.getCellRange(line.node.getEnd(), cell.getEndPosition() - line.node.getEnd());
					for (int k = 0; k < pars.length; k++) {
						int bottom = line.getBottom();
						int end = line.getEndIndex();
						line = (ParagraphRenderer) paragraphs.get(pars[k]);
						line.setStartIndex(end);
						line.getEndIndex();
						if (line.getTop() != bottom)
							line.moveBy(0, bottom - line.getTop());
					}
				}

				/**
				 * Minimum width with padding on both sides, as the column layouts read it.
				 */
				public int getMinWidth() {
					return minContentWidth + 2 * grid.getCellPadding();
				}

				/**
				 * Preferred width with padding on both sides.
				 */
				public int getPreferredWidth() {
					return prefContentWidth + 2 * grid.getCellPadding();
				}
			}
		}
	}
}
