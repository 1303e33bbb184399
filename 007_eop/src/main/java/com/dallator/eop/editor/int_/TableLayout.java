/*
 * Declares the contract for laying out and painting a table inside the document view.
 * Implementations size and fill the table from a focused Segment and a DocumentNode3, and paint it
 * within a clip with an optional grid. They map points and document positions to cells, rows,
 * columns and their bounds. They also keep TableListener registrations. Most queries take the
 * DocumentNode3 as a parameter rather than holding it.
 */
package com.dallator.eop.editor.int_;

import com.dallator.eop.editor.document.DocumentNode3;
import com.dallator.eop.editor.document.Segment;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public interface TableLayout {
    void setGridVisible(boolean showGrid);

    boolean isGridVisible();

    Dimension getPreferredSize();

    void setPreferredSize(Dimension size);

    void setContent(Segment focusedSegment, DocumentNode3 documentRenderer);

    void setState(DocumentNode3 documentRenderer);

    void paint(Rectangle s_clip, Segment focusedSegment, Graphics g, DocumentNode3 documentRenderer);

    Rectangle getCellBounds(int docPos, DocumentNode3 documentRenderer);

    int getCellIndex(Point point, DocumentNode3 documentRenderer);

    int getSpan(int i);

    int getRowAt(Point point);

    int getNeighbour(int direction);

    int getColumnAt(Point point);

    int[] getRowCells(int row);

    int[] getCellSpan(Point point);

    Rectangle getRowBounds(int row);

    Rectangle getCellBoundsAt(Point point, DocumentNode3 documentRenderer);

    int getCellNumber(Point point, DocumentNode3 documentRenderer);

    int findCell(Point point, DocumentNode3 documentRenderer, boolean onlyInScreenrange);

    Rectangle getColumnBounds(int column);

    void addTableListener(TableListener tableListener);

    void removeTableListener(TableListener tableListener);

    void revalidate();
}
