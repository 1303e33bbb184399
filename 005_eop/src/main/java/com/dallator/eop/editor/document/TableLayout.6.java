/*
 * Holds a table as a Vector of Row objects and changes its shape inside an HtmlDocument.
 * measureRows lays the rows out one after another. splitCell builds a grid with three values per
 * slot: [0] width in integer steps (-1 covered, -2 missing), [1] new column span and [2] current
 * span. markSpanned, findMinimumSpan and findPreviousRow read that grid to find where the new
 * column boundaries fall. splitCell then updates the Row models, the HTML element tree and the
 * document text, and returns the changed range as a SpecialRegion.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlNode;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Layout of a table: its rows of cells and the operations that change them.
 */

public class TableLayout implements Cloneable
{
	/**
	 * Names of the tags that enclose table cells.
	 */
	public static final String [] CELL_TAGS = {
		"th",
		"td"};

	static final String DEFAULT_PADDING = "20";
	public static final int defaultSpan = 1;
	public static int defaultBorder = 1;
	/**
	 * Alignment codes; ALIGN_DEFAULT has the same value as ALIGN_START.
	 */
	public static int ALIGN_START = 1;
	public static int ALIGN_END = 2;
	public static int ALIGN_NONE = 0;
	public static int ALIGN_DEFAULT = 1;

	/**
	 * Document that contains the table; splitCell casts it to HtmlDocument and asks it for
	 * segments, tables and cells by offset.
	 */
	DocumentModel owner = null;
	/**
	 * Holds Row objects in table order; measureRows casts every element to Row.
	 */
	private Vector rows = null;
	private boolean modified = false;
	HtmlElement attributes = null;
	private int baseIndex = TableLayout.NO_INDEX;
	private int[] columnWidths = null;
	private int count = 0;
	private boolean locked = false;

    /**
     * Adds two sizes that are either both percentages (the sum is capped at 100)
     * or both absolute. Mixed or unparsable sizes give back the first one.
     */

	String addSizes(String a, String b)
	{
		// If a parse fails, the exception is swallowed before a is reassigned, so the first size
		// comes back unchanged. A null a gives null, and a null b gives a.
		try
		{
			if(a!=null)
			{
				if(b!=null)
				{
					if(a.endsWith("%") && b.endsWith("%"))
					{
						// Example: "30%" and "80%" strip to 30 and 80, sum to 110, and are capped
						// to "100%".
						int size = Integer.valueOf(a.substring(0,a.length()-1)).intValue() + Integer.valueOf(b.substring(0,b.length()-1)).intValue();
						if(size>100) size = 100;
						a = ""+size+"%";
					}
					else if(!a.endsWith("%") && !b.endsWith("%"))
					{
						// Example: "10" and "20" give "30"; absolute sizes have no cap.
						a = ""+(Integer.valueOf(a).intValue() + Integer.valueOf(b).intValue());
					}
				}
			}
		}
		catch(Exception e) {}

		return a;
	}

    /**
     * Lays out all rows of this table, each starting at sizeCounter plus the
     * sizes of the rows before it.
     * @return the summed layout size of all rows.
     */

	public int measureRows(int sizeCounter)
	{
		Enumeration e = rows.elements();
		int size = 0;
		while(e.hasMoreElements())
		{
			// Each row starts at the running total: with sizeCounter 10 and rows of size 5 and 7,
			// the second row is laid out from 15 and the result is 12.
			size += ((Row)e.nextElement()).layoutSize(sizeCounter+size);
		}
		return size;
	}

	/**
	 * Searches upwards from row for the row that holds the cell covering col,
	 * shifting the column where the split row range has a different number of columns.
	 */
	private int findPreviousRow(int[][][] array, int row, int col, int y, int x, int height, int minimum, int maximum)
	{
		// Scans upward from the row just above; returns -1 when no row above holds anything but -1
		// in that column.
		int previous = row-1;
		while(previous>=0)
		{
			int bChange = 0;
			// Columns left of x are never shifted. Moving into or out of rows y..y+height-1 shifts
			// the column by maximum-minimum or by its negative. In splitCell's calls, minimum is
			// the new cell count and maximum is the old span.
			if(col>=x)
			{
				if(row>=y && row<y+height && previous<y)
				{
					bChange = maximum-minimum;
				}
				else if(row>=y+height && previous>=y && previous<y+height)
				{
					bChange = minimum-maximum;
				}
			}
			// Any value other than -1 ends the search, including -2 for a missing slot.
			if(array[previous][col+bChange][0]!=-1)
			{
				break;
			}
			previous--;
		}

		return previous;
	}

	/**
	 * Returns the smallest cell boundary beyond the given width over all rows
	 * outside the split range, or -1 if there is none.
	 */
	private int findMinimumSpan(int[][][] mArray, int maximum, int indexRow, int y, int x, int height, int minimum, int maximum2, int totalRows, int totalCols)
	{
			int cSpan = 0;
			int min = -1;
			// Skips indexRow and the rows strictly inside the split range after y; row y itself is
			// measured.
			for(int cRow=0;cRow<totalRows;cRow++)
			{
				if(cRow==indexRow) continue;
				if(cRow>y)
				{
					if(cRow<y+height)
					{
						continue;
					}
				}
				cSpan = 0;
				for(int cCol=0;cCol<totalCols;cCol++)
				{
					// A covered slot with no recorded span adds nothing. A missing slot (-2)
					// reached before passing maximum drops the whole row, because cSpan becomes
					// -1.
					if(mArray[cRow][cCol][0]<=-1 && mArray[cRow][cCol][2]==0)
					{
						if(mArray[cRow][cCol][0]==-2)
						{
							cSpan = -1;
							break;
						}
					}
					else
					{
						if(mArray[cRow][cCol][0]!=-1)
						{
							cSpan += mArray[cRow][cCol][0];
						}
						else
						{
							// A slot covered from above adds the covering cell's width, found
							// through findPreviousRow with the same column shift.
							int nRow = findPreviousRow(mArray, cRow, cCol, y, x, height, minimum, maximum2);
							int bChange = 0;
							if(cCol >=x)
							{
								if(cRow>=y)
								{
									if(cRow<y+height)
									{
										if(nRow < y)
											bChange += maximum2-minimum;
									}
									else
									{
										if(cRow>=y+height)
										{
											if(nRow>=y  && nRow<y+height)
											{
												bChange += minimum-maximum2;
											}
										}
									}
								}
							}

							cSpan += mArray[nRow][cCol+bChange][0];
						}
						// Stopping once the running width passes maximum makes cSpan the first
						// boundary beyond it in this row; a row that ends without passing it
						// contributes its total.
						if(cSpan>maximum) break;
					}
				}
				// min keeps the smallest cSpan over the measured rows; boundaries of 27 and 36
				// from two rows give 27.
				if(min==-1 && cSpan!=-1)
				{
					min = cSpan;
				}
				else
				{
					if(cSpan!=-1)
					{
						min = min > cSpan ? cSpan : min;
					}
				}
			}
			return min;
	}

	/**
	 * Stores in [1] the new column span of each cell that the split columns cut through.
	 */
	private void markSpanned(int[][][] mArray, Point point, int minimum, int rows, int cols, int height, int maximum, int maximum2, int maximum3)
	{

		// A single-row table has no other rows to align with, so each new cell gets span 1.
		if(rows==1)
		{
			for(int cCol=point.x;cCol<point.x+minimum;cCol++)
			{
				mArray[0][cCol][1] = 1;
			}
			return;
		}

		for(int cRow=0;cRow<rows;cRow++)
		{
			int cSpan = 0;
			// Rows inside the split range after point.y are skipped; row point.y, which holds the
			// new cells, is measured.
			if(cRow>point.y)
			{
				if(cRow<point.y+height)
				{
					continue;
				}
			}
			for(int cCol=0;cCol<cols;cCol++)
			{
				// Nothing is counted past maximum3, the right edge of the split cell. Covered
				// slots without a span and missing slots are passed over.
				if((mArray[cRow][cCol][0]<=-1 && mArray[cRow][cCol][2]<=0) || cSpan>=maximum3 || mArray[cRow][cCol][0]==-2)
				{
					if(cSpan>=maximum3)
					{
						break;
					}
				}
				else if(mArray[cRow][cCol][0]==-1 && mArray[cRow][cCol][2]>0)
				{
					// For a covered slot, adds the width of the cell above that covers it,
					// shifting the column when that cell lies in the split row.
					int nRow = findPreviousRow(mArray, cRow, cCol, point.y, point.x, height, minimum, maximum);
					int bChange = 0;
					if(cCol> point.x && nRow==point.y)
					{
						bChange += minimum-maximum;
					}
					cSpan += mArray[nRow][cCol+bChange][0];
				}
				else
				{
					int interSpan = cSpan;
					// Only a cell whose right edge passes maximum2, the left edge of the split
					// cell, gets a new span; all others keep [1] at 0.
					if(cSpan+mArray[cRow][cCol][0]>maximum2)
					{
						int parts = 0;
						// Each findMinimumSpan call jumps to the next boundary found in another
						// row, so parts counts the boundaries the cell now crosses. A cell from 0
						// to 18 with boundaries at 6, 12 and 18 gets span 3.
						while(interSpan<cSpan+mArray[cRow][cCol][0] && interSpan!=-1)
						{
							interSpan = findMinimumSpan(mArray, interSpan, cRow, point.y, point.x, height, minimum, maximum, rows, cols);
							parts++;
						}

						mArray[cRow][cCol][1] = parts;
					}
					cSpan += mArray[cRow][cCol][0];
				}
			}
		}
	}

    /**
     * Splits the cell at the given location into several cells side by side
     * and widens the cells of the other rows where the new columns require it.
     * @param location - the column and row of the cell that has to be split
     * @param columns - the number of cells the cell is split into
     * @param rows - unused
     * @return a Selection object that designates the changed part of the document
     */

	public Selection splitCell(Point location, int columns, int rows)
	{
		int totalRows = getRowCount();
		int totalCols = getColumnCount();
		int extraLength = 0;

		Row [] owners = getRowsInRange(getStartIndex(), getSpanSize());

		Cell anchor = owners[location.y].elementAt(location.x);
		int span = anchor.colSpan();

		// extraLength adds whichever is larger, the old span or the new cell count, to the current
		// column count.
		if(columns < span)
		{
			extraLength = totalCols+span;
		}
		else
		{
			extraLength = totalCols + columns;
		}

		// per cell: [0] width in steps (-1 covered by a span, -2 no cell), [1] new column span, [2] column span
		int[][][] masterArray = new int[totalRows][extraLength][3];

		// One old column is uStepSize = columns*columns steps, and each new cell is newStepSize =
		// span*columns steps. Example: span 2 and columns 3 give 6 and 9, so the old cell is 18
		// steps, exactly three new cells of 6; limit holds those 18.
		int newStepSize = span * columns;
		int uStepSize = newStepSize * columns / span;
		int limit = newStepSize * columns;

		// mAs sums the widths in steps of everything left of the split cell in its row, which
		// gives markSpanned that cell's left edge.
		int mAs = 0;

		for(int y=0;y<totalRows;y++)
		{
			Row row = getRow(y);
			if(y==location.y)
			{
				// Lays out the split row as it will be after the split: columns new slots at
				// location.x, and cells after them read from index x-columns+span.
				for(int x=0;x<totalCols+columns-span;x++)
				{
					int rowSize = row.size();
					if(x<location.x)
					{
						if(x<rowSize)
						{
							Cell cell = owners[y].elementAt(x);
							if(cell.getState()==0)
							{

								masterArray[y][x][2] = cell.colSpan();

								masterArray[y][x][0] = uStepSize * masterArray[y][x][2];
								mAs += masterArray[y][x][0];
							}
							else
							{
								masterArray[y][x][0] = -1;
								// A covered slot records the covering cell's span only when it
								// sits in that cell's starting column, so a cell spanning down
								// from above is counted once; other covered slots get 0.
								if(cell.location()!=null && cell.location().x==x)
									masterArray[y][x][2] = owners[cell.location().y].elementAt(cell.location().x).colSpan();
								else
									masterArray[y][x][2] = 0;
								mAs += masterArray[y][x][2]*uStepSize;
							}
						}
						else
						{
							masterArray[y][x][0] = -2;
							masterArray[y][x][2] = 0;
						}
					}
					else
					{
						if(x>=location.x && x<location.x+columns)
						{
							masterArray[y][x][0] = newStepSize;
							masterArray[y][x][2] = 1;
						}
						else
						{
							if(rowSize>x-columns+span)
							{
								Cell cell = owners[y].elementAt(x-columns+span);
								if(cell.getState()==0)
								{

									masterArray[y][x][2] = cell.colSpan();
									masterArray[y][x][0] = uStepSize * masterArray[y][x][2];
								}
								else
								{
									masterArray[y][x][0] = -1;
									if(cell.location()!=null && cell.location().x==x-columns+span)
										masterArray[y][x][2] = owners[cell.location().y].elementAt(cell.location().x).colSpan();
									else
										masterArray[y][x][2] = 0;
								}
							}
							else
							{
								masterArray[y][x][0] = -2;
								masterArray[y][x][2] = 0;
							}
						}

					}
				}
			}
			else
			{
				int es = owners[y].size();
				for(int z=0;z<es;z++)
				{
					Cell cell = owners[y].elementAt(z);
					if(cell.getState()==0)
					{

						masterArray[y][z][2] = cell.colSpan();
						masterArray[y][z][0] = uStepSize * masterArray[y][z][2];
					}
					else
					{
						masterArray[y][z][0] = -1;
						if(cell.location()!=null && cell.location().x==z)
							masterArray[y][z][2] = owners[cell.location().y].elementAt(cell.location().x).colSpan();
						else
						{
							masterArray[y][z][2] = 0;
							// Outside the split row, a covered slot with no location is marked
							// missing, like the slots past the row's end.
							if(cell.location()==null)
							{
								masterArray[y][z][0] = -2;
							}
						}
					}
				}
				for(int x=es;x<totalCols;x++)
				{
					masterArray[y][x][0] = -2;
					masterArray[y][x][2] = 0;
				}
			}
		}

		// maximum2 and maximum3 are the left and right edges of the split cell, in steps.
		markSpanned(masterArray, location, columns, totalRows, extraLength, anchor.rowSpan(), span, mAs, mAs+limit);

		Segment interSegment = null;
		Vector specialRegions = new Vector();
		Segment [] segments = null;

		// The region start is read from the anchor's end offset before any text is inserted.
		int start = anchor.endOffset();

		int indexBound = columns-1;
		String newWidth = anchor.getAttribute("width");
		String newHeight = anchor.getAttribute("height");
		boolean percent = false;
		if(newWidth!=null)
		{
			try
			{
				// from here on limit holds the width of the cell before the split
				if(newWidth.indexOf("%")!=-1)
				{
					percent = true;
					// Example: width 100 split into 3 gives "33" with limit 100, and "50%" gives
					// "16%" with limit 50.
					limit = Integer.parseInt(newWidth.substring(0,newWidth.length()-1));
					newWidth = Integer.toString(limit/columns)+"%";
				}
				else
				{
					limit = Integer.parseInt(newWidth);
					newWidth = Integer.toString(limit/columns);
				}
			}
			catch(Exception e)
			{
				newWidth = null;
			}
		}

		int realRowSpan = anchor.rowSpan();

		// New cells take the caret's current attributes and styles.
		HtmlDocument doc = ((HtmlDocument)owner);

		Hashtable attribs_ = doc.caret.getAttributes();
		Hashtable styles_ = doc.caret.getStyles();

		for(int y=0;y<totalRows;y++)
		{
			if(y==location.y)
			{
				Cell oldCell = null;
				int endOfRegion = owners[y].elementAt(location.x).endOffset();
				Segment firstSegment = owner.segmentAt(endOfRegion);
				// When the anchor ends at the table's end offset, the old cell is looked up
				// through the table that the owner reports at that offset.
				if(endOfRegion==getEndIndex())
				{
					TableLayout table = owner.getTableAt(endOfRegion);
					if(table!=null)
					{
						oldCell = table.getCellAt(endOfRegion);
					}
				}
				else
				{
					oldCell = getCellAt(endOfRegion);
				}
				int oldColSpan = owners[y].elementAt(location.x).colSpan();
				int oldRowSpan = owners[y].elementAt(location.x).rowSpan();
				// Removes the placeholders of the old span from every row the anchor covers before
				// the new layout is inserted.
				for(int k=0;k<oldRowSpan;k++)
				{
					for(int z=1;z<oldColSpan;z++)
					{
						owners[y+k].removeAt(location.x+1);
					}
				}
				for(int k=0;k<oldRowSpan;k++)
				{
					int offset = 0;
					if(k==0)
					{
						Cell first = owners[y].elementAt(location.x);
						first.setColSpan(masterArray[y][location.x][1]);
						first.setRowSpan(oldRowSpan);
						first.setAttribute("width", newWidth);
						HtmlNode lastElement = owners[y].elementAt(location.x).getElement();
						HtmlElement internalElement = owners[y].getDocument();

						// offset counts the placeholders already inserted, so each new real cell
						// lands after the previous cell's span.
						for(int z=0;z<columns;z++)
						{
							int colSpan = masterArray[y][location.x+z][1];
							if(z!=0)
							{
								HtmlElement newElement = new HtmlElement("td");
								Cell cell = new Cell(newWidth, newHeight, 0, newElement);
								Enumeration attributeNames = anchor.attributeNames();
								while(attributeNames.hasMoreElements())
								{
									String attribute = (String)attributeNames.nextElement();
									if(!attribute.equals("width") && !attribute.equals("height"))
									{
										cell.setAttribute(attribute, anchor.getAttribute(attribute));
									}
								}
								cell.setColSpan(colSpan);
								cell.setRowSpan(oldRowSpan);
								cell.setColumn(first.column());
								try
								{
									// Each new cell gets its own paragraph through a line break at
									// the end of the previous one. The segment joins the returned
									// region, and endOfRegion moves past it. A failed insert is
									// ignored and the cell is still added.
									interSegment = cell.insertLineBreak(endOfRegion);
									specialRegions.addElement(interSegment);
									endOfRegion = interSegment.getEnd();
								}
								catch(Exception e)
								{
								}
								owners[y].insertElementAt(cell, location.x+z+offset);
								// Places the element right after the previous cell's element, so
								// tree order matches row order.
								internalElement.insertBefore(newElement, lastElement.getNextSibling());
								newElement.applyStyles(attribs_, styles_, doc.editor);
								lastElement = newElement;
							}
							if(colSpan>1)
							{
								for(int i=1;i<colSpan;i++)
								{
									Cell cell = new Cell(newWidth, newHeight, 0, null);
									cell.setState(1);
									owners[y].insertElementAt(cell, location.x+z+i+offset);
								}
							}
							offset+=colSpan-1;
						}
						if(oldCell!=null)
						{
							oldCell.removeParagraph(firstSegment);
							oldCell.innerTableAt(owner.segmentAfter(interSegment));
						}
					}
					else
					{
						// Lower rows of the anchor's row span get one placeholder for every new
						// span slot except the first, all inserted at location.x+1, so their width
						// matches the first row.
						for(int z=columns-1;z>=0;z--)
						{
							int colSpan = masterArray[y][location.x+z][1];
							for(int i=0;i<colSpan;i++)
							{
								if(z!=0 || i!=0)
								{
									Cell cell = new Cell(newWidth, newHeight, 0, null);
									cell.setState(1);
									owners[y+k].insertElementAt(cell, location.x+1);
								}
							}
						}
					}
				}
			}
			else
			{
				if(y< location.y || y>= location.y+realRowSpan)
				{
					// Walks right to left, so placeholders inserted at x do not move slots still
					// to be visited.
					for(int x= owners[y].size();x>=0;x--)
					{
						if(masterArray[y][x][1]!=0 ||(masterArray[y][x][2]!=0 && masterArray[y][x][0]==-1))
						{
							if(masterArray[y][x][0]==-1)
							{
								int nRow = findPreviousRow(masterArray, y, x, location.y, location.x, realRowSpan, columns, span);
								int bChange = 0;
								if(x> location.x && nRow==location.y)
								{
									bChange += columns-span;
								}
								// A slot covered from above is skipped when the covering cell's
								// span did not change.
								if(masterArray[nRow][x+bChange][1]==0) continue;
							}

							if(masterArray[y][x][1]!= 0)
							{
								int previous = owners[y].elementAt(x).colSpan();
								owners[y].elementAt(x).setColSpan(masterArray[y][x][1]);
								// Inserts the difference between the new and old spans as
								// placeholders right after the old span; span 1 widened to 3 adds
								// two.
								for(int i=x;i<x+masterArray[y][x][1]-previous;i++)
								{
									Cell cell = new Cell("", "");
									cell.setState(1);
									owners[y].insertElementAt(cell, i+previous);
								}
							}
							else
							{

								int colSpan = masterArray[y][x][2];
								int nRow = findPreviousRow(masterArray, y, x, location.y, location.x, realRowSpan, columns, span);
								int bChange = 0;
								if(x> location.x && nRow==location.y)
								{
									bChange += columns-span;
								}
								// A cell spanning down from above widens here too: placeholders
								// extend this row's covered run to the owner's new span.
								int lastSpan = masterArray[nRow][x+bChange][1]-colSpan;
								for(int i=x;i<x+lastSpan;i++)
								{
									Cell cell = new Cell("", "");
									cell.setState(1);
									owners[y].insertElementAt(cell, i+colSpan);
								}
							}
						}
					}
				}
			}
		}

		int baseLength = 0;

		if(newWidth!=null)
		{
			if(percent)
			{
				baseLength = Integer.parseInt(newWidth.substring(0,newWidth.length()-1));
			}
			else
			{
				baseLength = Integer.parseInt(newWidth);
			}

			// give the remainder of the division to the first cells
			if(baseLength*columns != limit)
			{
				// Example: 100 split into 3 gives 33 each, and a difference of 1 makes the first
				// real cell 34. For "50%", 16% each leaves a difference of 2, so the first two
				// real cells get 17%.
				int difference = limit - baseLength*columns;

				// cellIndex skips placeholders, so only real cells receive the extra unit.
				int cellIndex = location.x;
				for(int k=0;k<difference;k++)
				{
					while(owners[location.y].elementAt(cellIndex).getState()!=0) cellIndex++;
					if(percent)
						owners[location.y].elementAt(cellIndex).setAttribute("width", Integer.toString(baseLength+1)+"%");
					else
						owners[location.y].elementAt(cellIndex).setAttribute("width", Integer.toString(baseLength+1));
					cellIndex++;
				}
			}
		}

		// The segment after the last inserted paragraph closes the region; removeHiddenCells and
		// fillSpans then run on the changed rows.
		Segment segment = owner.segmentAfter(interSegment);
		specialRegions.addElement(segment);
		removeHiddenCells();
		fillSpans();

		Segment segment2 = null;

		// Adds the table's end segment only when it differs from that segment.
		if(segment!= owner.segmentAt(getEndIndex()))
		{
			segment2 = owner.segmentAt(getEndIndex());
			specialRegions.addElement(segment2);
		}

		segments = new Segment[specialRegions.size()];
		specialRegions.copyInto(segments);

		// indexBound is the index of the last new cell.
		SpecialRegion sr = new SpecialRegion(start, indexBound, null, segments, this, SpecialRegion.END);

		return sr;
	}

    /**
     * Returns the indexes of real cells (state 0), skipping placeholders; states 0, 1, 0 give {0,
     * 2}. Collects them in a row-sized buffer, then copies them to an array of exact length.
     */
    private int[] getUnspannedColumns(Row row)
    {
      int rowSize = row.size();
      int[] cells = new int[rowSize];
      int count = 0;

      for (int index = 0; index < rowSize; index++)
      {
        Cell cell = row.elementAt(index);
        if (cell.getState() == 0) cells[count++] = index;
      }

      int[] unspannedColumns = new int[count];
      System.arraycopy(cells, 0, unspannedColumns, 0, count);

      return unspannedColumns;
    }

    /**
     * Returns true when columns is null. Otherwise each entry of columns is used as a row index of
     * masterArray, and the method returns true if some listed row outside y..y+rows-1 sums its new
     * spans [1] to exactly span.
     */
    private boolean checkSpanFit(int[][][] masterArray, int[] columns, int span, int totalsCols, int y, int rows)
    {
        boolean onTarget = false;

        if (columns == null)
        {
          return true;
        }

        //Check the fit
        outer_loop:
          for (int i = 0; i < columns.length; i++)
          {
            if (columns[i] < y || columns[i] >= y + rows)
            {
              int len = 0;
              int a = 0;
              // Each leading slot without a new span counts as one step before the summing starts.
              while (masterArray[columns[i]][a][1] == 0)
              {
                a++;
              }
              len = a;
              inner_loop:
                for (int b = a; b < totalsCols; b++)
                {
                  if (masterArray[columns[i]][b][1] != 0)
                  {
                    len += masterArray[columns[i]][b][1];
                    if (len == span)
                    {
                      onTarget = true;
                      break inner_loop;
                    }
                    else if (len > span)
                    {
                      // Overshooting span ends this row without a fit.
                      break inner_loop;
                    }
                  }
                }
            }
            if (onTarget)
            {
              break outer_loop;
            }
          }

        return onTarget;
    }

    /**
     * Returns the index of the first slot with a new span after the running sum reaches span, or
     * the last such slot if the row runs out first. Example: [1] values 0,2,0,1,3 with span 4 give
     * sums 1, 3 and 4, and the method returns index 4.
     */
    private int findSpanEnd(int[][][] mArrayW, int row, int span)
    {
        int a = 0;
        while (mArrayW[row][a][1] == 0)
        {
          a++;
        }
        int len = a;
        while (len != span)
        {
          len += mArrayW[row][a][1];
          int t = a;
          a++;
          while (a < mArrayW[row].length)
          {
            if (mArrayW[row][a][1] != 0) break;
            a++;
          }
          if (a == mArrayW[row].length)
          {
            a = t;
            break;
          }
        }

        return a;
    }

    /**
     * Uses the same running sum as findSpanEnd, returning false as soon as the sum passes span and
     * true when it hits span exactly. For values 0,2,0,1,3, span 4 gives true, while span 2 gives
     * false because the sum goes from 1 to 3.
     */
    private boolean isSpanWithin(int[][][] mArrayW, int span, int row)
    {
        boolean exit = true;

        int a = 0;
        while (mArrayW[row][a][1] == 0)
        {
          a++;
        }
        int len = a;
        while (len != span)
        {
          len += mArrayW[row][a][1];
          if (len > span)
          {
            exit = false;
            break;
          }
          a++;
          while (mArrayW[row][a][1] == 0)
          {
            a++;
          }
        }

        return exit;
    }

}
