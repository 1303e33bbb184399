package com.dallator.eop.editor.layout;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.ElementPainter;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.view.DashedLinePainter;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import javax.swing.JComponent;

/**
 * The view's tool for dragging a table column border (the renderer's hover parts 3 and 4, an inner
 * or the right border). A dashed guide follows the pointer; the drop gives the column left of the
 * border the width up to the guide, in every row, and returns the table for relayout.
 */
public class SelectionTool implements ElementPainter {

	private TableGrid table = null;
	private EditorSettings editor = null;
	private DashedLinePainter painter = null;
	private Rectangle viewport = null;
	private int offsetX = 0;
	private int row = 0;
	private int column = -1;
	private int top = 0;
	private int bottom = 0;
	/** The guide's x in document coordinates, -1 while none is drawn. */
	private int guideX = -1;

	/**
	 * Begins at the table that holds index; type is the view's left margin and subset its visible
	 * rectangle, as for the other tools.
	 */
	public void paintRegion(int type, int args, Rectangle subset, DashedLinePainter context, EditorSettings view) {
		editor = view;
		painter = context;
		viewport = subset;
		offsetX = type;
		column = -1;
		table = view.getContext().lookupRange(args);
		if (table != null) {
			row = Math.max(0, table.getRowIndexAt(args));
			Rectangle first = view.getView().getBoundsAt(table.getTopOffset());
			Rectangle last = view.getView().getBoundsAt(table.getBottomOffset() - 1);
			top = first.y;
			bottom = last.y + last.height;
		}
	}

	public void paintBackground(Graphics canvasContext) {
	}

	public void setBounds(Rectangle bounds) {
	}

	public Rectangle getBounds() {
		return getVisibleArea();
	}

	/** Erases the guide. */
	public void paintForeground(Graphics canvasContext) {
		paintOverlay(canvasContext);
		guideX = -1;
	}

	/** Draws the guide at the pointer; the first call picks the column left of it. */
	public void paintAt(Graphics canvasContext, Point offset) {
		if (table == null) {
			return;
		}
		int x = offset.x - offsetX;
		if (column == -1) {
			column = columnLeftOf(x);
		}
		guideX = x;
		drawGuide(canvasContext);
	}

	/** Erases the guide drawn last (XOR). */
	public void paintOverlay(Graphics canvasContext) {
		if (guideX != -1) {
			drawGuide(canvasContext);
		}
	}

	private void drawGuide(Graphics g) {
		g.translate(offsetX, -viewport.y);
		g.setXORMode(Color.white);
		g.setColor(Color.black);
		painter.drawDashedLine(g, guideX, top, guideX, bottom);
		g.setPaintMode();
		g.translate(-offsetX, viewport.y);
	}

	public Rectangle getVisibleArea() {
		return guideX == -1 ? null : new Rectangle(guideX, top, 1, bottom - top);
	}

	public void setAlignment(int alignment) {
	}

	/** Erases the guide and sets the new width of the column; null when nothing changed. */
	public ItemGroup findNodeAt(Graphics canvasContext, Point offset, JComponent handler, EditorSettings view) {
		paintOverlay(canvasContext);
		guideX = -1;
		if (table == null || column == -1) {
			return null;
		}
		int width = offset.x - offsetX - leftOf(column);
		if (width < 1) {
			return null;
		}
		for (int i = 0; i < table.getRowCount(); i++) {
			TableGrid.Row r = table.getRow(i);
			if (column < r.size() && r.cellAt(column).getColSpan() == 1) {
				r.cellAt(column).setWidth(Integer.toString(width));
			}
		}
		return new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.GROUP);
	}

	/** The left edge of a column's content in the starting row. */
	private int leftOf(int col) {
		return editor.getView().getBoundsAt(table.getRow(row).cellAt(col).getStartPosition()).x;
	}

	private int columnLeftOf(int x) {
		int found = -1;
		for (int i = 0; i < table.getRow(row).size(); i++) {
			if (leftOf(i) < x) {
				found = i;
			}
		}
		return found;
	}

	public boolean isHovered() {
		return false;
	}

	public boolean containsPoint(Point location) {
		return table != null && location.y >= top - viewport.y && location.y <= bottom - viewport.y;
	}

	/** The tool has one handle, the border. */
	public int indexAt(Point location) {
		return 0;
	}

	public int getOffset(int boundType) {
		return Cursor.W_RESIZE_CURSOR;
	}

	/** The tool ends with the drop. */
	public boolean isSelected() {
		return false;
	}

	public String getLabel() {
		return null;
	}
}
