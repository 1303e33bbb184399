package com.dallator.eop.editor;

import com.dallator.eop.editor.document.DocumentEdits;
import com.dallator.eop.editor.document.EditableTextModel;
import com.dallator.eop.editor.document.EditorContext;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.layout.InputListener;
import com.dallator.eop.editor.layout.LayoutRenderer;
import com.dallator.eop.editor.layout.SizeEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;

public class EditorView extends JComponent implements Accessible, EditorObserver, MouseWheelListener {

	private String evalMarker = "*";
	private String evalMessage = "Evaluation Version * NOT FOR PRODUCTIVE USE!";
	private final int idleLimit = 2;
	private final String fontName = "SansSerif";
	private final int defaultSize = 32;
	private final Color highlightColor = new Color(255, 200, 200);
	private boolean selectionChanged = false;
	private int viewOffset;
	private int maxLength = Integer.MAX_VALUE;
	int lastIndex = -1;
	boolean dirty = false;
	protected final int borderWidth = 1;
	protected boolean initialized = false;
	protected EditorController controller = null;
	protected EditorCanvas canvas = null;
	protected LayoutRenderer layout2 = null;
	protected TextDocument document = null;
	protected InputHandler selection2 = null;
	protected Image offscreenImage2 = null;
	private Image offscreenImage = null;
	private Image demoImage = null;
	private boolean painting = false;
	private boolean validated = false;
	protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);
	protected int layoutWidth = 102;
	private long lastPaintTime = 0L;
	private boolean suspended = false;

	private class DragActionItem implements ActionHandler {

		Point startPoint = null;
		Point endPoint   = null;
		EditorContext table;

		int startRow       = -1;
		int startColumn    = -1;
		boolean ignoreNextChange = false;		
		
		ArrayList selectedPoints = null;

		private Map rowMap = null;
		private Map columnMap = null;

		public DragActionItem(){
			super();
			addActionHandler(this);
		}

		/**
		 * The first call after reset fixes the table, and it is reused until the next reset. Only
		 * that first call records the anchor cell and the selection mode.
		 */
		private Point[] resolveEndpoints(int startIndex, int endIndex){
			if(table == null){
				table = document.contextAt(startIndex);
			}

			int startRowIndex     = table.getRowOf(startIndex);
			int startColumnIndex  = table.getColumnOf(startIndex);
			Point startPoint      = new Point(startColumnIndex, startRowIndex);

			if(this.startPoint == null) {
				this.startPoint     = new Point(startPoint.x, startPoint.y);
				selectedPoints      = new ArrayList();
				startColumn         = selection2.mode;
			}

			int endRowIndex     = table.getRowOf(endIndex);
			int endColumnIndex  = table.getColumnOf(endIndex);

			// On the first call, an end index outside the table falls back to the table's last
			// cell. On later calls the previous end point is kept instead.
			if((endPoint == null) && (endRowIndex == -1) && (endColumnIndex == -1)){
				int lastIndex   = table.getCellCount() - 1;
				endRowIndex     = table.getRowOf(lastIndex);
				endColumnIndex  = table.getColumnOf(lastIndex);
			}

			Point endPoint    =  ((endRowIndex != -1) && (endColumnIndex != -1)) ? 
									new Point(endColumnIndex, endRowIndex) 
									: 
									new Point(this.endPoint.x, this.endPoint.y);

			return new Point[] {startPoint, endPoint};

		}

		/**
		 * Returns the cells whose painting must change: cells newly inside the area plus
		 * previously selected cells now outside it. selectedPoints then holds exactly the current
		 * area. The area is anchored at this.startPoint, not at the startPoint argument. Example:
		 * with {(0,0),(1,0)} selected and a new area of (1,0)-(2,0), the cells to repaint are
		 * {(2,0),(0,0)} and the selection becomes {(1,0),(2,0)}.
		 */
		private ArrayList collectSelected(Point startPoint, Point endPoint){
			Rectangle area              = boundsBetween(this.startPoint, endPoint);	
			EditorContext.Row row      = null;
			ArrayList pointsToClear     = null;
			ArrayList pointsInThisArea  = new ArrayList();
			
			int lefCol              = area.x;
			int rightCol            = area.x + area.width;
			int firstRow            = area.y;
			int lastRow             = area.y + area.height;
			Point currentLocation   = null;

			for(int i = firstRow; i <= lastRow; i++) {
				row = table.rowAt(i);
				for(int j = lefCol; j <= rightCol; j++) {
					// Columns past the row's cell count and cells in state 1 are skipped, so
					// neither ever enters the selection.
					if ((j < row.getCellCount()) && (row.getCell(j).getState() != 1)) {
						currentLocation = new Point(j, i);

						if(!selectedPoints.contains(currentLocation)){
							if(pointsToClear == null)
								pointsToClear = new ArrayList();
							pointsToClear.add(currentLocation);
						} else {
							selectedPoints.remove(currentLocation);
						}

						pointsInThisArea.add(currentLocation);
					}
				}
			}

			if(pointsToClear == null) 
				pointsToClear = new ArrayList();

			pointsToClear.addAll(selectedPoints);
			selectedPoints.clear();
			selectedPoints.addAll(pointsInThisArea);

			return pointsToClear;
		}

		private ArrayList collectSelectedClamped(Point startPoint, Point endPoint){
			int maxRow = table.getRowCount();
			int maxCol = table.getColumnCount();

			// Mode 2 stretches the end to the last column and mode 0 to the last row, so whole
			// rows or whole columns are selected. This changes the caller's Point, which then
			// becomes endPoint.
			if (selection2.mode == 2){
				endPoint.x = maxCol - 1;
			} else if(selection2.mode == 0){
				endPoint.y = maxRow - 1;
			}

			startColumn = selection2.mode;

			return collectSelected(startPoint, endPoint);
		}

		public synchronized void paint2(Graphics g, int x, int y){
			layout2.paintTableSelection(g, table, selectedPoints);

			// The selection-change event fires once per flagged change, because the flag is
			// cleared right after dispatch.
			if (selectionChanged){
				controller.getEventDispatcher().dispatch("ONSELECTIONCHANGE");
				selectionChanged = false;
			}
		}

		public synchronized void extendSelection(Graphics g, int startIndex, int endIndex){
			Point[] points = resolveEndpoints(startIndex, endIndex);
			ArrayList area = collectSelected(points[0], points[1]);

			if (table == null){
				throw new RuntimeException("Exception in table selection");
			}

			if (selectionChanged){
				controller.getEventDispatcher().dispatch("ONSELECTIONCHANGE");
				selectionChanged = false;
			}

			// Only the cells returned by collectSelected are repainted, not the whole selection.
			layout2.paintTableSelection(g, table, area);
			endPoint = points[1];
			clearMaps();
		}

		public synchronized void selectRange(Graphics g, int startIndex, int endIndex){
			Point[] points          = resolveEndpoints(startIndex, endIndex);
			ArrayList   pointsToClear   = collectSelectedClamped(points[0], points[1]);

			if(table == null){
				throw new RuntimeException("exception in table selection");
			}

			if(pointsToClear != null){
				layout2.paintTableSelection(g, table, pointsToClear);
				endPoint = points[1];

				if (selectionChanged){
					controller.getEventDispatcher().dispatch("ONSELECTIONCHANGE");
					selectionChanged = false;
				}
			}
			clearMaps();
		}

		public void reset(){
			startPoint = null;
			endPoint = null;
			selectedPoints          = null;
			table                   = null;
			startRow                = -1;
			startColumn             = -1;
			clearMaps();
		}

		void dumpList(ArrayList list){
			for(int ii = 0; ii < list.size(); ii++){
				System.out.println("isi dari array ke : " + ii + " = " + list.get(ii));
			}
		}

		public void handleChange(SelectionEvent event) {
			// Swallows exactly one change event after the flag is set, then handles events
			// normally again.
			if(ignoreNextChange) {
				ignoreNextChange = false;
				return;
			}
			// Only a clearing event drops the table selection, and only while one exists.
			if((table != null) && event.isCleared()){
				reset();
			}
		}

		public int size2(){
			return (selectedPoints == null ? 0 : selectedPoints.size());
		}

		/**
		 * Returns inclusive bounds: width and height are the last column and row minus the origin,
		 * which is why callers loop with <=. The spans of both corner cells widen the box.
		 * Example: first (1,2) with colSpan 2, second (3,0), all rowSpans 1. The right edges are 2
		 * and 3 and the origin is (1,0), giving (1,0,2,2), which covers columns 1-3 and rows 0-2.
		 */
		Rectangle boundsBetween(Point first, Point second){
			EditorContext.Cell firstCell  = cellAt(first);
			EditorContext.Cell secondCell = cellAt(second);

			int width  = ((firstCell != null) ? firstCell.getColSpan() - 1 : 0);
			int height = ((firstCell != null) ? firstCell.getRowSpan() - 1 : 0);

			int width2  = ((secondCell != null) ? secondCell.getColSpan() - 1 : 0);
			int height2 = ((secondCell != null) ? secondCell.getRowSpan() - 1: 0);

			int rightSideA = first.x + width;
			int rightSideB = second.x + width2;
			int bottomSideA = first.y + height;
			int bottomSideB = second.y + height2;

			int originX = (first.x <= second.x) ? first.x : second.x;
			int originY = (first.y <= second.y) ? first.y : second.y;

			int h = (Math.max(rightSideA, rightSideB) - originX);
			int v = (Math.max(bottomSideA, bottomSideB) - originY);

			return new Rectangle(originX, originY, h, v);
		}

		EditorContext.Cell cellAt(Point location){
			int column =location.x;
			EditorContext.Row row = table.rowAt(location.y);
			return (row.getCellCount() > column) ? row.getCell(column) : null;
		}

		/**
		 * clearMaps drops the cached map after every selection update and on reset, so the map
		 * never outlives the selection it was built from. A cache hit returns a HashMap copy; a
		 * fresh build returns an unmodifiable view.
		 */
		Map getRowMap(){
			if(selectedPoints == null) return null;
			if((rowMap != null) && (selectedPoints != null)) {
				return new HashMap(rowMap);
			}else{
				ArrayList list = collectIndices(true);
				if(list != null){
					if(rowMap == null) {
						rowMap = new HashMap();
					}
					rowMap.put("tablereference", table);
					rowMap.put("row", Collections.unmodifiableList(list));
					return Collections.unmodifiableMap(rowMap);
				}else{
					return null;
				}
			}
		}

		Map getColumnMap(){
			if(selectedPoints == null) return null;
			if((columnMap != null) && (selectedPoints != null)) {
				return Collections.unmodifiableMap(columnMap);
			}else{
				ArrayList list = collectIndices(false);
				if(list != null){
					if(columnMap == null) {
						columnMap = new HashMap();
					}
					columnMap.put("tablereference", table);
					columnMap.put("col", Collections.unmodifiableList(list));
					return Collections.unmodifiableMap(columnMap);
				}else{
					return null;
				}
			}
		}

		private void clearMaps(){
			columnMap = null;
			rowMap = null;
		}

		// A row (or column) counts as selected only if its first and last cells are both selected.
		private ArrayList collectIndices(boolean forRows){
			int rows        = table.getRowCount();
			int columns     = table.getColumnCount();
			Point location  = new Point();
			ArrayList list  = new ArrayList();
			EditorContext.Cell cell = null;

			for(int i = 0, max = ((forRows) ? rows : columns); i < max; i++){

				if(forRows){
					location.x = 0;
					location.y = i;
				}else{
					location.x = i;
					location.y = 0;
				}

				if(selectedPoints.contains(location)){
					if(forRows){
						location.x = columns - 1; 
						location.y = i;
					}else{
						location.x = i;
						location.y = rows - 1;                            
					}

					cell = (forRows) ? table.rowAt(i).getCell(columns - 1) 
							: table.rowAt(rows - 1).getCell(i);

					if (cell.getState() == 1){
						location.x = cell.getOrigin().x;
						location.y = cell.getOrigin().y;
					}

					// If the last cell is in state 1, its origin is checked instead. A single row
					// or column whose first cell is selected but whose last cell is not makes the
					// whole result null.
					if(!selectedPoints.contains(location)){
						return null;
					}
					list.add(new Integer(i));
				}
			}

			// An empty result is reported as null, never as an empty list.
			return (list.size() > 0) ? list : null;
		}
	}

	private static class BackgroundThread extends Thread {

		int idleCount;
		Color textColor;
		private boolean stopped;
		
		private final EditorView editor;

		BackgroundThread(EditorView editor) {
			super("evalThread");
			this.editor = editor;
			this.idleCount = 0;
			this.stopped = false;
		}

		void reset() {
			idleCount = 0;
		}

		private void paintWatermark() {
			if (editor.document == null || editor.demoImage == null) {
				return;
			}

			Color c = editor.document.getBackgroundColor();
			if (c == null) {
				c = Color.white;
			}
			// The background goes down first: the document color (white when null), then the
			// document's background image. The translate pair draws that image in view
			// coordinates.
			Graphics g = editor.demoImage.getGraphics();
			g.setColor(c);
			int width = editor.demoImage.getWidth(null);
			int height = editor.demoImage.getHeight(null);
			g.fillRect(0, 0, width, height);

			Image background = editor.document.getBackgroundImage();
			if (background != null) {
				g.translate(-editor.visibleRect.x, -editor.visibleRect.y);
				String watermarkText = editor.document.getWatermarkText();
				String watermarkFormat = editor.document.getWatermarkFormat();
				editor.layout2.paintBackground(g, background, editor.visibleRect,
				        editor.visibleRect, null, watermarkText, watermarkFormat);
				g.translate(editor.visibleRect.x, editor.visibleRect.y);
			}

			g.setColor(editor.highlightColor);

			Font f;
			int fontSize = editor.defaultSize;
			FontMetrics fm = null;
			String[] words = splitWords(editor.evalMessage);
			int widest = -1;
			// Shrink the font until the widest word fits, but not below 6 points.
			do {
				f = new Font(editor.fontName, Font.BOLD, fontSize);
				fm = Toolkit.getDefaultToolkit().getFontMetrics(f);

				// The widest word is chosen once, at the first size, and reused for every smaller
				// size. If no size fits, the loop ends holding the 6-point font, because f is set
				// before the decrement.
				if (widest == -1) {
					widest = widestIndex(words, fm);
				}
				int w = fm.stringWidth(words[widest]);
				if (w <= width) {
					break;
				}
				fontSize--;
			} while (fontSize >= 6);
			g.setFont(f);

			// This first pass only counts lines so the block can be centered vertically. It must
			// break lines exactly as the drawing pass below does.
			int top = 0;
			int lineHeight = fm.getHeight();
			for (int i = 0; i < words.length; i++) {
				int w = 0;
				// A marker token forces a line break and is never drawn. It is skipped when it
				// starts a line, and it ends the line when met while filling.
				if (words[i].equals(editor.evalMarker)) {
					i++;
				}
				w = fm.stringWidth(words[i]);
				while ((w < width) && (i < (words.length - 1))) {
					i++;
					if (words[i].equals(editor.evalMarker)) {
						break;
					}
					int ww = fm.stringWidth(" " + words[i]);
					// A word is added only if it fits together with its leading space. Otherwise
					// the index steps back so the word starts the next line.
					if (ww + w > width) {
						i--;
						break;
					}
					w += ww;
				}
				top += lineHeight;
			}
			// Example: a height of 300 and two 40-pixel lines give a top of 110, so the first
			// baseline is at 110 plus the ascent. Text taller than the image is pinned to the top.
			top = (height - top) / 2;
			if (top < 0) {
				top = 0;
			}

			int y = top + fm.getAscent();
			for (int i = 0; i < words.length; i++) {
				StringBuffer line = null;
				if (words[i].equals(editor.evalMarker)) {
					i++;
				}
				line = new StringBuffer();
				int w = 0;
				w = fm.stringWidth(words[i]);
				line.append(words[i]);
				while ((w < width) && (i < (words.length - 1))) {
					i++;
					if (words[i].equals(editor.evalMarker)) {
						break;
					}
					int ww = fm.stringWidth(" " + words[i]);
					if (ww + w > width) {
						i--;
						break;
					}
					w += ww;
					line.append(" ");
					line.append(words[i]);
				}
				// Each line is centered horizontally; a single word wider than the image gets a
				// negative x.
				int x = (width - fm.stringWidth(line.toString())) / 2;
				g.drawString(line.toString(), x, y);
				y += lineHeight;
			}
			g.dispose();
		}

		private String[] splitWords(String message) {
			Vector v = new Vector();
			StringTokenizer strT = new StringTokenizer(message);
			while (strT.hasMoreTokens()) {
				v.addElement(strT.nextToken());
			}
			String[] words = new String[v.size()];
			v.copyInto(words);
			return words;
		}

		private int widestIndex(String[] words, FontMetrics fm) {
			int ix = 0;
			int w = 0;
			int max = 0;
			for (int i = 0; i < words.length; i++) {
				w = fm.stringWidth(words[i]);
				if (max < w) {
					ix = i;
					max = w;
				}
			}
			return ix;
		}

	    public void run() {
	    	try {
		        outer:
		        while (!stopped) {
		            if (isInterrupted()) {
		                stopped = true;
		                return;
		            }
		            do {
		                // idleCount grows by one for each quiet 2.5 s period. The watermark
		                // therefore appears after about 5 s with no loading, locking, selection,
		                // drag or overlay.
		                if (idleCount >= 2) {
		                    // All of these must hold; otherwise the count restarts and the thread
		                    // waits for two more quiet periods.
		                    if ((editor.controller != null) && (editor.document != null) && (editor.canvas != null) && (editor.offscreenImage2 != null) && editor.canvas.isVisible() && editor.isActive()) {
		                        if (editor.controller.isLocked()) {
		                            reset();
		                            continue outer;
		                        }
		                        if (editor.offscreenImage == null) {
		                        	editor.offscreenImage = editor.canvas.createImage(editor.offscreenImage2.getWidth(null), editor.offscreenImage2.getHeight(null));
		                        }
		                        if (editor.demoImage == null) {
		                        	editor.demoImage = editor.canvas.createImage(editor.offscreenImage2.getWidth(null), editor.offscreenImage2.getHeight(null));
		                        }
		                        paintWatermark();
		                        // The watermark image is always refreshed, but the view is
		                        // repainted only when no user activity is in progress.
		                        if (!editor.controller.isLoading() && !stopped && !editor.selection2.enabled && !editor.canvas.dragInProgress && !editor.hasOverlay()) {
		                        	editor.updateSegmentParts(null, false, true, false);
		                        	editor.repaint();
		                        }
	
		                        // Stays here until reset() drops idleCount below 2 or the thread
		                        // is stopped. Polling every 200 ms keeps the reaction quick.
		                        while ((idleCount >= 2) && !stopped) { // sleep while active until inactive
		                            try {
		                                sleep(200);
		                            } catch (InterruptedException ie) {
		                                stopped = true;
		                                interrupt();
		                            }
		                        }
		                        continue outer;
		                    }
		                    reset();
		                    continue outer;
		                }
		                try {
		                    sleep(2500);
		                } catch (InterruptedException ie) {
		                    // Restoring the interrupt flag lets the isInterrupted check at the top
		                    // of the outer loop end the thread once control returns there.
		                    interrupt();
		                }
		                // Any activity restarts the idle count. Without a controller, the count
		                // keeps growing.
		                if ((editor.controller != null) && (editor.controller.isLoading() || editor.controller.isLocked() || editor.selection2.enabled || editor.canvas.dragInProgress || editor.hasOverlay())) {
		                    reset();
		                } else {
		                    idleCount++;
		                }
		            } while (!stopped);
		            return;
		        }
	    	} catch (Exception x) {
	    	}
	    }

	    void stop() {
	        stopped = true;
	    }
	}
	

	protected class KeyInputHandler implements InputListener {


		public Dimension size = null;

		public KeyInputHandler(){
			super();
		}

		/**
		 * Keeps the latest size reported by the layout.
		 */
		public void onSizeChanged(SizeEvent event){
			size = event.getSize();
		}
	}
		
	/**
	 * Tracks the caret and the selected range of the editor and handles
	 * mouse and key input.
	 */
	protected static class InputHandler implements SelectionHandler,
	        MouseListener,
	        MouseMotionListener,
	        KeyListener,
	        CaretPosition {

		/**
		 * Ids 1 to 5 map to clear, cut, copy, and inserting a row at the caret row with false or
		 * true. Any other id does nothing.
		 */
		static class FormattingAction extends AbstractAction {

			int actionId;
			private final InputHandler handler;
						
			FormattingAction(InputHandler handler, String name, int actionId) {
			    super(name);
			    this.handler = handler;
			    this.actionId = actionId;
			}

			public void actionPerformed(ActionEvent e) {
			    switch (actionId) {
			    case 1:
			    	// Clear requires the controller's document to be an EditableTextModel; for any
			    	// other type the cast throws ClassCastException.
			    	EditableTextModel model = (EditableTextModel)handler.editor.controller.getDocument();
			        model.clear();
			        break;
			    case 2:
			        DocumentEdits.cut(handler.editor.controller.getDocument());
			        break;
			    case 3:
			        DocumentEdits.copy(handler.editor.controller.getDocument());
			        break;
			    case 4:
			        DocumentEdits.insertRow(handler.editor.controller.getDocument(), handler.editor.controller.getCaretModel().getRowIndex(), false);
			        break;
			    case 5:
			        DocumentEdits.insertRow(handler.editor.controller.getDocument(), handler.editor.controller.getCaretModel().getRowIndex(), true);
			        break;
			    }
			}
		}

		Collection entries;
		private boolean pressed    = false;
	    /**
	     * anchorIndex holds the cursor (see getCursor and setCursor2), and anchor holds the other
	     * end. setRange takes the cursor first.
	     */
	    protected int anchorIndex;
	    protected int anchor;
	    protected Vector handlers;

		protected int caretX;

		boolean armed             = false;
		boolean dragging2         = false;
		boolean focusLost         = false;
		boolean visible           = false;
		JToolTip toolTip          = null;
		Popup popup               = null;
		DragActionItem actionHandler;

		boolean enabled   = false;
		int mode            = -1;
		boolean isMac       = false;
		
		private final EditorView editor;

		public InputHandler(EditorView editor) {
			this(editor, 0);
		}

		public InputHandler(EditorView editor, int anchor) {
			this.editor = editor;
			this.anchor = anchor;
			anchorIndex = anchor;
			// editor.canvas must already exist, because the tooltip is created from it.
			toolTip = editor.canvas.createToolTip();
			isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");
		}

	    public void addListener(ActionHandler t1) {
	        if (handlers == null) {
	            handlers = new Vector();
	        }
	        handlers.addElement(t1);
	    }

	    public void removeListener(ActionHandler t1) {
	        if (handlers == null) {
	            return;
	        }
	        handlers.removeElement(t1);
	    }
	    
	    /**
	     * Also true for a separate selection or a selected component, even when anchor equals the
	     * cursor.
	     */
	    public boolean hasChanges() {
	        return this.anchorIndex != this.anchor || this.hasSelection() || this.isComponentSelected();
	    }
	    
	    public int minRow() {
	    	return anchorIndex > anchor ? anchor : anchorIndex;
	    }
	    
	    /**
	     * A selected component counts as one position past the cursor, matching length2 returning
	     * 1.
	     */
	    public int maxRow() {
	    	if (isComponentSelected()) {
	    		return anchorIndex + 1;
	    	} else {
	    		return anchorIndex > anchor ? anchorIndex : anchor;
	    	}
	    }

	    public void setCursor2(int index) {
	        anchorIndex = index;
	    }

	    public void setAnchor(int index) {
	        anchor = index;
	    }

	    public void setRange(int cursorIndex, int anchorIndex) {
	        this.anchorIndex = cursorIndex;
	        this.anchor = anchorIndex;
	    }

	    public void reset(int index) {
	        anchor = index;
	        anchorIndex = index;
			actionHandler.reset();
			editor.removeOverlay();
		}

	    public int getAnchor() {
	        return anchor;
	    }

	    /**
	     * Example: anchor 7 and cursor 3 give 4.
	     */
	    public int length2() {
	        if (anchorIndex == anchor) return isComponentSelected() ? 1 : 0;
	        return anchor < anchorIndex ? anchorIndex - anchor : anchor - anchorIndex; 
	    }

	    public int getCursor() {
	        return anchorIndex;
	    }

	    public void select(int row) {
	        selectRow(row, editor.isActive());
	    }

	    public void selectRow(int row, boolean showCursor) {
	    	selectRowWithFocus(row, showCursor, false);
	    }

	    public void selectRowWithFocus(int row, boolean showCursor, boolean focus) {
	        moveTo(row, true, showCursor && editor.isActive(), focus);
	    }

	    public void selectRange(int startRow, int endRow, boolean showCursor) {
	    	// Does nothing until the view is active and has its offscreen image.
	    	if (editor.active2 && editor.offscreenImage2 != null) {
	    		if (endRow < startRow) {
	    			throw new IllegalArgumentException("End Must Be Bigger than Start");
	    		}

	    		if (!editor.layout2.isWrapped()) {
	    			int minChar = findPosition(startRow, true, false);
	    			int maxChar = findPosition(endRow, false, false);
	    			startRow = startRow < minChar ? minChar : startRow;
	    			endRow = endRow > maxChar ? maxChar : endRow;
	    		}

	    		// A range that starts inside a table is cut to the end of its start cell. The
	    		// exception is a range that starts at the table's first index and ends at
	    		// getCellCount() - 1.
	    		EditorContext table = editor.document.contextAt(startRow);
	    		if (null != table) {
	    			EditorContext endTable = editor.document.contextAt(endRow);
	    			EditorContext.Cell startCell = table.cellFor(startRow);
	    			if (null == endTable) {
	    				endRow=startCell.getEnd()-1;
	    			} else {
	    				int firstIndex = table.getFirstIndex();
	    				int lastIndex = table.getCellCount() -1;
	    				if ((firstIndex != startRow) || (lastIndex != endRow)) {
	    					endRow=startCell.getEnd()-1;
	    				}
	    			}
	    		}

	    		boolean focus = true;
	    		if (!editor.canvas.isFocusOwner()) {
	    			focus = false;
	    		}

	    		// Clamped to the range 0 through document length minus one.
	    		int min = Math.max(0, startRow);
	    		int max = Math.min(endRow, editor.document.getLength()-1);

	    		// Clear any existing selection before selecting the range.
	    		if (hasChanges()){
	    			reset(getAnchor());
	    			editor.updateSegmentParts(null,false, true, true);
	    		}
	    		// Moving to max first and then setting the cursor to min leaves the cursor at the
	    		// start of the range.
	    		moveTo(max, true, focus, false);
	    		setCursor2(min);
	    		setSelection(min, max, true);
	    		
				editor.updateSegmentParts(null, false, true, true);		
	    		
	    		System.out.println("is selection : " +editor.selection2.hasChanges());
	    		
	    	}
	    }

	    public void moveTo(int index, boolean checkLimits, boolean showCursor, boolean focus) {
	        // Before the view is ready, only both ends are set; nothing is scrolled or painted.
	        if(!editor.active2 || editor.offscreenImage2 == null) {
	            anchor = index;
	            anchorIndex = index;
	            return;
	        }
	        // Without keyboard focus, the caret is never shown.
	        if (!editor.canvas.isFocusOwner()) {
				showCursor = false;
			}
	        if (index >= editor.document.getLength()){
	        	index = editor.document.getLength() -1;
	        }
		        // With a selection, only the anchor end moves, which extends the selection.
		        // Otherwise both ends move, and reset clears the table selection and the overlay.
		        if (hasChanges()) {
		            if (index != anchor) {
		                int newRow = index;
	            		Rectangle r = editor.layout2.rectForIndex(index);
		                if (checkLimits) {
		                    scrollIntoView(r, focus);
		                }
	    	                Rectangle rdoc = editor.toDocRect(r);
	    	                if (null != editor.activeTool){
	    	                	editor.activeTool.update(rdoc, editor.activeTool.getMode(), showCursor && editor.isActive());
	    	                }
		                    anchor = newRow;
		                    // caretX keeps the caret's pixel column, taken from the layout
		                    // rectangle.
		                    caretX = r.x;
		            }
		        } else {
		            if (index != anchorIndex) {
			            int newRow = index;
	            		Rectangle r = editor.layout2.rectForIndex(index);
			            if (checkLimits) {
			            	scrollIntoView(r, focus);
			            }
	    	                Rectangle rdoc = editor.toDocRect(r);
	    	                if (null != editor.activeTool){
	    	                	editor.activeTool.update(rdoc, editor.activeTool.getMode(), showCursor);
	    	                }
	    	                anchor = newRow;
	    	                anchorIndex = newRow;
		                    caretX = r.x;
	    	                anchor = newRow;
	    	                anchorIndex = newRow;		                    	                
	    	                reset(newSelection(anchorIndex));
		            }
		        }
		}

	}
}
