package com.dallator.eop.editor;

import com.dallator.eop.editor.document.BlockElement;
import com.dallator.eop.editor.document.EditorContext;
import com.dallator.eop.editor.document.Element2;
import com.dallator.eop.editor.document.ObjectElement;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.document.TextElement;
import com.dallator.eop.editor.document.TextNode;
import com.dallator.eop.editor.document.diff.ChangeRecord;
import com.dallator.eop.editor.document.nodes.DocumentNode;
import com.dallator.eop.editor.layout.SelectionTool;
import com.dallator.eop.editor.util.TextUtil;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.Popup;

// Fields of EditorView and its nested InputHandler, which turns mouse input into caret moves and selections.
public class EditorView extends JComponent implements Accessible, EditorObserver, MouseWheelListener {
	// *******************************************************************************
	// FIELDS
	// *******************************************************************************

	private final String fontName = "SansSerif";
	private final Color highlightColor = new Color( 255, 200, 200 );
	
	private int lastX;
	private int anchor2 = Integer.MAX_VALUE;
	
	/**
	 * -1 means no handle of the active drag is selected.
	 */
	int selectedIndex = -1;
	
	boolean animated = false;
	protected final int scrollStep = 1;
	
	protected boolean modified = false;
	private Vector errorRanges;
	
	protected boolean dirty = false;

	protected DocumentCanvas canvas = null;
	protected TextDocument document = null;

	private Image offscreenImage = null;

	private boolean closing = false;
	private boolean ready = false;

	/**
	 * Viewport in document coordinates. Subtracting its x and y converts document positions to
	 * component positions.
	 */
	protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

	protected KeyInputHandler accessHelper = new KeyInputHandler();

	protected int defaultHeight = 102;
	
	private long lastEventTime = 0;

	boolean active2 = false;

	// *******************************************************************************
	// INNER CLASS InputHandler
	// *******************************************************************************

	protected class InputHandler implements EditorInput, MouseListener, MouseMotionListener,
			KeyListener, CaretPosition {

		Collection highlights;
		
		private boolean dragging2;
		
		protected int anchorIndex;
		protected int anchor;
		protected int caretX;
		boolean armed;
		boolean dragging;
		boolean focusLost;
		Popup popup;
		DragActionItem actionHandler;
		boolean enabled;
		int mode;
		boolean busy;
		
		private final EditorView view = EditorView.this;

		public void ensureCaretVisible() {
			if (!view.active2 || view.offscreenImage2 == null)
				return;

			// Clamps both ends to the last index. An empty document leaves them at -1.
			if (anchorIndex >= view.document.getLength())
				anchorIndex = view.document.getLength() - 1;
			if (anchor >= view.document.getLength())
				anchor = view.document.getLength() - 1;

			// With changes the caret is shown at anchor, otherwise at anchorIndex.
			int pos = hasChanges() ? anchor : anchorIndex;

			if (null != view.activeTool)
				view.activeTool.showRect(view.toDocRect(view.layout2.getCaretBounds(pos)), view.isActive(), false);
		 
			fireEvent(newSelectionWithFlag(anchorIndex, false));
		}
	
		public void updateSelection(boolean modified) {
			if (!view.active2 || view.offscreenImage2 == null)
				return;

			if (anchorIndex >= view.document.getLength())
				anchorIndex = view.document.getLength() - 1;

			// Copied before scrollIntoView mutates visibleRect, so paintSegment gets the old
			// viewport.
			Rectangle rect2 = new Rectangle(view.visibleRect);
			if (scrollIntoView(view.layout2.getCaretBounds(anchorIndex), false))
				view.paintSegment(rect2, null, false, true, true);
			ensureCaretVisible();
		}
		
		public boolean hasStartMap() {
			return actionHandler != null && actionHandler.getStartMap() != null;
		}

		public boolean hasEndMap() {
			return actionHandler != null && actionHandler.getEndMap() != null;
		}
		
		public Map getStartMap() {
			return actionHandler == null ? null : actionHandler.getStartMap();
		}
		
		public Map getEndMap() {
			return actionHandler == null ? null : actionHandler.getEndMap();
		}
		
		/**
		 * Mutates view.visibleRect in place and returns true only if it moved. Nothing happens
		 * while the canvas is hidden or the viewport is still 1x1. Vertically, the top is snapped
		 * down to a multiple of 10, e.g. rect.y 47 gives 40. Scrolling down aligns the bottom
		 * instead: rect.y 300, height 20 and viewport height 200 give y 120. trustRect forces only
		 * the vertical snap.
		 */
		protected boolean scrollIntoView(Rectangle rect, boolean trustRect) {
			if (view.canvas.isShowing()
					&& (view.visibleRect.width != 1 || view.visibleRect.height != 1)) {
				
				boolean scrolled = false;
				
				if (trustRect || rect.y < view.visibleRect.y) {
					int x = rect.y/10 * 10;
					
					if (x < 0)
						view.visibleRect.y = 0;
					else
						view.visibleRect.y = x;
					scrolled = true;
				} else if (rect.y + rect.height > view.visibleRect.y + view.visibleRect.height) {
					int y = rect.y + rect.height - view.visibleRect.height;
					if (y < 0)
						view.visibleRect.y = view.visibleRect.height;
					else
						view.visibleRect.y = y;
					scrolled = true;
				}

				if (rect.x < view.visibleRect.x) {
					int x = rect.x/10 * 10;
					
					if (x < 0)
						view.visibleRect.x = 0;
					else
						view.visibleRect.x = x;
					scrolled = true;
				} else if (rect.x + rect.width > view.visibleRect.x + view.visibleRect.width) {
					int x = rect.x + rect.width - view.visibleRect.width;
					if (x < 0)
						view.visibleRect.x = view.visibleRect.width;
					else
						view.visibleRect.x = x;
					scrolled = true;
				}
				return scrolled;
			}
			return false;
		}

		// MouseListener interface
		 
		/***********************************************************************************
		 * Selects the word at the caret on a double click.
		 **********************************************************************************/
		public void mouseClicked( MouseEvent e ) {
			if (!view.isActive()
				|| isMovingBack())
				return;
	
			if (e.getClickCount() == 2) {
				int cursor = view.selection2.getCursor();
				int[] range;
				// A range from the edit model wins. The word range is used only when it returns
				// null.
				if(null == (range = view.controller.getEditModel().findRange(cursor, 1)))
				{
					// Over an unsupported tag, an unfolded custom tag or an embedded object, the
					// caret first moves to that element's boundary before the word is looked up.
					if (!view.layout2.isLocked()) {
						com.dallator.eop.editor.document.Element2 element = view.document.elementAt(cursor);
					  	com.dallator.eop.editor.document.ElementType type = element.getType();
						
						if (type == com.dallator.eop.editor.document.ElementType.UNSUPPORTED_TAG
							|| type == com.dallator.eop.editor.document.ElementType.CUSTOM_TAG && !((BlockElement)element).isFolded()
							|| (element instanceof ObjectElement && ((ObjectElement)element).isEmbedded()))
							cursor = findBoundary(cursor, true);	
					}
					range = TextUtil.wordRangeAt(view.document, cursor);
				}
				// The caret goes to the end of the range before the selection is set.
				select(range[1]);
				view.selection2.setSelection(range[0], range[1], true); 
				  		
				view.updateSegmentParts(null, false, true, true);
			}
			view.fireMouseClicked(e);

		} // mouseClicked()

		public void mouseEntered(MouseEvent e) {
			view.fireMouseEntered(e);
		}

		public void mouseExited( MouseEvent e ) {
			view.fireMouseExited(e);
		}

		/***********************************************************************************
		 * The action to be carried out after a mouse button is pressed.  Subsequent drags
		 * will modify the selection or (if there is a selection) move the cursor.
		 **********************************************************************************/
		public void mousePressed( MouseEvent event ) {
			enabled = false;
			dragging2 = event.isPopupTrigger();
			
			// Shift-press extends the selection through mouseDragged and skips the rest of press
			// handling.
			if (event.isShiftDown()){
				mouseDragged(event);
				return;
			}
	
			int min = minRow();
			int max = maxRow();
			int cursor = -1;
	
			// Marked dirty on every unshifted press, even when the view is inactive.
			if (!view.dirty) {
				view.dirty = true;
			}
			
			if (!view.isActive()) {
				return;
			}
	
			// Starts blinking only if no blink thread exists and the controller is not read-only.
			if (view.animated && view.repaintThread == null && !view.controller.isReadOnly()) {
				view.startBlink();
			}
			
			if (view.activeTool != null) {
				view.selectionChanged = true;
				Graphics g = view.canvas.getGraphics();
	
				// manipulate active drag
				if (null != view.activeDrag) {
					// A hit on the active drag picks its handle. -1 means no handle, and
					// autoscroll is then enabled.
					if (view.activeDrag.hits(event.getPoint())) {
						view.selectedIndex = view.activeDrag.indexAt(event.getPoint());
						view.activeDrag.setHandle(view.selectedIndex);
						if (view.selectedIndex == -1)
							view.autoScroll = true;
						else
							view.autoScroll = false;
						view.fireMousePressed(event);
						return;
					} else {
						// Misses drop the drag. The dirty bounds are converted to component
						// coordinates by subtracting the viewport offset, and the drag is painted
						// once more into the offscreen image before normal press handling
						// continues.
						Rectangle bounds = view.activeDrag.getDirtyBounds();
						bounds.translate(-view.visibleRect.x, -view.visibleRect.y);
						view.repaint(bounds);
						Graphics g2 = view.offscreenImage2.getGraphics();
						view.activeDrag.paintTo(g2);
						view.autoScroll = true;
						view.activeDrag = null;
						g2.dispose();
						g2 = null;
						view.refreshPage();
					}
				}
	
				view.activeTool.clearCaret();
	
				Point point = view.toViewPoint(event.getPoint());
				cursor = view.layout2.caretOffsetAt(point, view.document);
	
				if (view.controller.isTableMode()) {
					com.dallator.eop.editor.document.Element2 element = view.document.elementAt(cursor);
					ChangeRecord record = view.controller.getChangeRecords().findChange(
							(DocumentNode) element.getAttributes());
					if (record == null && element instanceof TextNode) {
	
						int flags = ((TextNode) element).getFlags();
						// Without a change record, only text nodes with flags 1 or 2 are selected.
						if (flags == 1 || flags == 2) {
	
							view.controller.select(element);
						}
					} else if (record != null) {
						view.controller.select(record);
					}
				}
	
				// With drag-selected cells, a press on one of them in the same table starts a drag
				// and keeps the cell selection.
				if (actionHandler.size2() > 0) {
					int row = actionHandler.table.rowOf(cursor);
					int col = actionHandler.table.columnOf(cursor);
					// check if we are in a drag-selected area
					if (actionHandler.selectedPoints.contains(new Point(col, row))
						&& view.layout2.getTable().equals(actionHandler.table)) {
						dragging = true;
						view.fireMousePressed(event);
						return;
					}
				} else {
					// Strictly inside the selection. An embedded object is dragged only when the
					// click falls outside its own bounds.
					if (cursor > min && cursor < max && !isMovingBack()) {
						// inside the selection
						Element2 element = view.document.elementAt(cursor);
						if (element instanceof ObjectElement
								&& ((ObjectElement) element).isEmbedded()) {
							// click outside the object's bounds? drag it
							Rectangle bounds2 = view.layout2.getBounds(cursor);
							if (!bounds2.contains(point))
								dragging = true;
						} else
							dragging = true;
	
						// select frame around character
						selectCharacter(cursor);
						view.fireMousePressed(event);
						return;
					} else if (view.selection.length2() == 1
						&& (cursor == min || cursor == max)) {
						// selection caret? drag it
						dragging = true;
						view.fireMousePressed(event);
						return;
					}
					dragging = false;
				}
			
				if (isMovingBack()) {
					EditorContext context = view.document.contextAt(cursor);
					int row = context.rowOf(cursor);
					int col = context.columnOf(cursor);
					int rowCount = context.rowCount();
					
					int range1 = anchorIndex;
					int range2 = anchor;
	
					if (actionHandler.selectedPoints != null && mode == actionHandler.selectionMode)
						if (actionHandler.selectedPoints.contains(new Point(col, row)))
							return;
					selectRange(minRow(), maxRow()); // clear selection
					view.canvas.paint(g);
					
					actionHandler.reset();
	
					EditorContext.Cell cell = null;
					int startIndex, endIndex;
					if (mode == 0
						|| mode == 1) {
						// Modes 0 and 1 select down a column. The end cell is taken from the
						// lowest row whose end column - 1 equals col, falling back to the last
						// row. Other modes select to the last cell of the clicked row.
						startIndex = context.getRow(row).getCell(col).getOffset();
	
						row = rowCount - 1;
						for (int r = rowCount - 1; r >= 0; r--)
							if (context.getRow(r).getEndColumn() - 1 == col) {
								row = r;
								break;
							}
	
						cell = context.getRow(row).getCell(col);
						// A cell with span count 1 is replaced by the cell at its span point (x =
						// column, y = row) before its end is read.
						if (cell.getSpanCount() == 1) {
							Point p = cell.getSpanPoint();
							cell = context.getRow(p.y).getCell(p.x);
						}
					} else {
						startIndex = context.getRow(row).getCell(col).getOffset();
						cell = context.getRow(row).getLastCell();
						if (cell.getSpanCount() == 1) {
							Point p = cell.getSpanPoint();
							cell = context.getRow(p.y).getCell(p.x);
						}
					}
	
					// End offsets are inclusive, hence the - 1.
					endIndex = cell.getEnd() - 1;
					paintCaret(startIndex, endIndex, false);
					view.canvas.paint(g);
	
					anchorIndex = startIndex;
					anchor = endIndex;
					
					// Set before the event is fired, so it is already in effect while listeners
					// react.
					actionHandler.ignoreNextChange = true;
					fireEvent(new SelectionEvent(view.selection2, startIndex, true, true));
	
					return;
				}
				// start a drag handler?
				else if (isMovingForward()) {
					view.activeDrag = new SelectionTool();
					setActiveHandler(view.activeDrag, cursor);
					view.selectedIndex = view.activeDrag.indexAt((Point) null);
		
					view.activeTool.clearCaret();
					view.autoScroll = false;
					view.fireMousePressed(event);
	
					if (view.animated && view.repaintThread != null)
						view.repaintThread.cancel();
	
					return;
				}
	
				// Captured before the selection is cleared, so a click that only collapses a
				// selection still fires a selection event at the end.
				boolean changed = hasChanges();
	
				if (changed || actionHandler.size2() > 0) {
					selectRange(minRow(), maxRow()); // clear selection
					view.canvas.paint(g);
				}
	
				// Click outside any text. The selection collapses to anchor, and focusLost makes
				// the next drag restart the selection from its own position.
				if (cursor == -1) {
					g.dispose();
					anchorIndex = anchor;
					focusLost = true;
					view.fireMousePressed(event);
					return;
				}
	
				focusLost = false;
	
				// push caret to boundary of moving element
				if (!view.layout2.isLocked() && cursor != 0) {
					Element2 element = view.document.elementAt(cursor);
					Element2 element2 = view.document.elementAt(cursor - 1);
					com.dallator.eop.editor.document.ElementType type = element.getType();
	
					if (type == com.dallator.eop.editor.document.ElementType.UNSUPPORTED_TAG
						|| type == com.dallator.eop.editor.document.ElementType.CUSTOM_TAG
						&& !((BlockElement)element).isFolded()
						|| element instanceof ObjectElement
						&& ((ObjectElement)element).isEmbedded()
						&& !view.layout2.getBounds(cursor).contains(point)) {
						
						cursor = findBoundary(cursor, true);
						int offset = findPosition(cursor, false, true);
						// Integer.MIN_VALUE from findPosition means no position was found, and the
						// boundary result is kept.
						if (Integer.MIN_VALUE != offset && cursor > offset)
							cursor = offset;
						
						Rectangle r = view.layout2.getBounds(cursor, view.document);
						// The point is moved to the vertical middle of the caret's line, e.g. y
						// 100 and height 16 give 108, so later point lookups hit that line rather
						// than its edge.
						point.setLocation(r.x, r.y + r.height / 2);
					} else if (element2.getType() == com.dallator.eop.editor.document.ElementType.CUSTOM_TAG
							&& (!(((TextElement) element2).isWhitespace()) 
									&& (!((TextElement) element2).isBreakable()))) {
						cursor = findBoundary(cursor, false);
						int offset = findPosition(cursor, true, true);
						if (cursor < offset) 
							cursor = offset;
						
						Rectangle r = view.layout2.getBounds(cursor, view.document);
						point.setLocation(r.x, r.y + r.height / 2);
					} else if (element2.getType() == com.dallator.eop.editor.document.ElementType.CUSTOM_TAG
						&& (((TextElement) element2).isWhitespace() || ((TextElement) element2)
							.isBreakable())) {
						int offset = findPosition(cursor, false, true);
						if (cursor > offset
							&& Integer.MIN_VALUE != offset) {
							cursor = offset;
							Rectangle r = view.layout2.getBounds(cursor, view.document);
							point.setLocation(r.x, r.y + r.height / 2);
						}
					}
				}
	
				anchor = cursor;
				anchorIndex = cursor;
	
				Rectangle rect = new Rectangle(view.visibleRect);
				boolean scrolled = scrollIntoView(view.layout2.getCaretBounds(anchorIndex), false);
	
				if (rect.equals(view.visibleRect) && !scrolled) {
					if (view.isCaretDrawn()) {
						view.refreshPage();
					}
				} else {
					view.paintSegment(rect, null, false, true, true);
				}
	
				g.dispose();
	
				// check if element can be dragged
				Element2 element = view.document.elementAt(cursor);
				// Starts an element drag only if the controller allows dragging, the element is a
				// draggable CursorTool on a writable node, and the table model accepts a
				// one-character range at the cursor.
				if (view.controller.isDragAllowed()
						&& element instanceof CursorTool && ((CursorTool) element).isDraggable()
						&& !((DocumentNode) element.getAttributes()).isReadOnlyNode()
						&& view.controller.getTableModel().canSelectRange(cursor, 1, false)) {
					setDragElement((CursorTool) element, cursor);
					view.selectedIndex = view.activeDrag.indexAt(event.getPoint());
					view.activeDrag.setHandle(view.selectedIndex);
	
					view.canvas.setCursor(Cursor.getPredefinedCursor(view.activeDrag.getCursorType(view.selectedIndex)));
	
					Rectangle bounds = view.activeDrag.getDirtyBounds();
					bounds.translate(-view.visibleRect.x, -view.visibleRect.y);
					view.repaint(bounds);
					view.activeTool.clearCaret();
					if (view.selectedIndex == -1)
						view.autoScroll = true;
					else
						view.autoScroll = false;
					view.fireMousePressed(event);
	
					Rectangle rect2 = view.toDocRect(view.layout2.getBounds(point, view.document));
					if (rect2 != null)
						view.activeTool.showRect(rect2, false);
	
					return;
				}
	
				// caret is moved to click position
				Point p0 = new Point(view.activeTool.getCaretPoint());
				Rectangle r = view.layout2.getBounds(cursor, view.document);
				point.setLocation(r.x, r.y + r.height / 2);
				Rectangle r2 = view.toDocRect(view.layout2.getBounds(point, view.document));
				if (r2 != null)
					view.activeTool.showRect(r2, false);
				view.activeTool.commit();
				Point p1 = view.activeTool.getCaretPoint();
				caretX = r2.x;
	
				if (changed || p1.x != p0.x || p1.y != p0.y)
					fireEvent(newSelection(anchorIndex));
	
			} // if (view.activeTool != null)
			
			view.fireMousePressed(event);
		} // mousePressed()

		private Rectangle selectCharacter(int cursor) {
			Rectangle r = view.layout2.getBounds(cursor, view.document);
			Point p = new Point();
			p.setLocation(r.x, r.y + r.height / 2);
			Rectangle r2 = view.toDocRect(view.layout2.getBounds(p, view.document));
			if (r2 != null)
				view.activeTool.showRect(r2, false);
			return r2;
		}

		public void mouseReleased(MouseEvent e) {
			enabled = false;
			int cursorIndex = -1;
			Rectangle caretRect;
	
			// Any release closes an open popup, even while the view is inactive.
			if (popup != null) {
				popup.hide();
				popup = null;
			}
	
			if(!view.isActive()){
				return;
			}
			
			if(!view.canvas.isFocusOwner()) {}
			// move drag item
			if (view.activeDrag != null) {
	
				// A plain release finishes the drag only when a handle was hit. A popup release
				// with a handle also finishes it. Otherwise autoscroll is restored and, for
				// popups, handling continues.
				if (!e.isPopupTrigger() && !dragging2) {
					if (view.selectedIndex != -1)
						finishDrag(e.getPoint());
					else
						view.autoScroll = true;
	
					return;
				} else if (view.selectedIndex != -1) {
					finishDrag(e.getPoint());
					return;
				} else
					view.autoScroll = true;
			}
	
	    	// In cell-selection mode, releases are only forwarded for popup triggers.
	    	if(isMovingBack()) {
	    		if (e.isPopupTrigger() || dragging2){
	    			view.fireMouseReleased(e);
	    		}
	        	return;
	    	}
	        
			// move caret
			if (dragging) {
				if (!e.isPopupTrigger() && !dragging2){
					Point viewPoint = view.toViewPoint(e.getPoint());
	
					cursorIndex = view.layout2.caretOffsetAt(viewPoint, view.document);
					if (hasChanges()) {
						selectRange(minRow(), maxRow()); // clear selection
						view.canvas.paint(view.canvas.getGraphics());
					}
	
					anchor = cursorIndex;
					anchorIndex = cursorIndex;
	
					Point p0 = new Point(view.activeTool.getCaretPoint());
					Rectangle r = selectCharacter(cursorIndex);
					view.activeTool.commit();
					Point p1 = view.activeTool.getCaretPoint();
					caretX = r.x;
					actionHandler.reset();
					if (hasChanges() || p1.x != p0.x || p1.y != p0.y) {
						fireEvent(newSelection(anchorIndex));
					}
				}
				view.fireMouseReleased(e);
				return;
			}
	
			// Applies the final pointer position first, so the release works on the same offsets
			// as the last drag step.
			mouseDragged(e);
	
			// empty selection
			enabled = false;
			Point viewPoint = view.toViewPoint(e.getPoint());
			cursorIndex = -1;
			caretRect = view.toDocRect(view.layout2.getBounds(viewPoint,
					view.document));
	
			if (moveCaretTo(caretRect, e)) {
				return;
			}
	
			try {
				// try a more accurate match
				cursorIndex = view.layout2.offsetAt(viewPoint, view.document, e.isPopupTrigger());
			} catch (Exception x) {
				return;
			}
			if (cursorIndex == -1) { // empty text selection
				return;
			}
	
			// After an unsupported tag the caret moves to that tag's start. If that is offset 0,
			// it moves to the tag's end instead.
			if (!view.layout2.isLocked() && cursorIndex != 0 && view.document.typeAt(cursorIndex - 1) == com.dallator.eop.editor.document.ElementType.UNSUPPORTED_TAG) {
				cursorIndex = findBoundary(cursorIndex - 1, false);
				if(cursorIndex == 0)
					cursorIndex = findBoundary(cursorIndex, true);
				viewPoint.setLocation(view.layout2.getBounds(cursorIndex, view.document).x,
						view.layout2.getBounds(cursorIndex, view.document).y + view.layout2.getBounds(cursorIndex, view.document).height / 2);
			} else {
				Rectangle r = view.layout2.getBounds(cursorIndex, view.document);
				viewPoint.setLocation(r.x, r.y + r.height / 2);
				caretRect = view.toDocRect(view.layout2.getBounds(viewPoint, view.document));
			}
			if (caretRect != null) {
				view.activeTool.showRect(caretRect, false, view.canvas.isFocusOwner());
			}
			// The caret is committed only while the canvas owns focus.
			if(view.canvas.isFocusOwner())	
				view.activeTool.commit();
			view.fireMouseReleased(e);
		} // mouseReleased()

		/***********************************************************************************
		 * Extends the selection to the pointer, scrolling when it leaves the view.
		 **********************************************************************************/
		public void mouseDragged(MouseEvent event) {
			Rectangle newRect;
	
			// While closing, the activity checks are skipped and no drag event is forwarded at the
			// end.
			if(!view.closing){
				if(!view.isActive()){
					return;
				}
				if (dragging) { 
					view.fireMouseDragged(event);
					return;
				}
				enabled = true;
				if (view.activeDrag != null) {
					if (view.selectedIndex == -1)
						return;
		
					if (view.animated && view.repaintThread != null)
						view.repaintThread.cancel();
		
					view.activeTool.clearCaret();
					updateHover(event.getPoint());
					return;
				}
			}
	
			// scroll document to enclose mouse position
			newRect = new Rectangle(view.visibleRect);
			Point viewPoint = view.toViewPoint(event.getPoint());
			int cursorIndex = -1;
	
			// scroll vertically if mouse is outside document bounds?
			if (event.getPoint().y < 0) {
				// Pointer above or below the view scrolls the viewport. The bottom case is capped
				// at doc height minus viewport height, e.g. doc 1000, viewport 200 and viewPoint.y
				// 950 give min(800, 750) = 750.
				view.visibleRect.y = Math.max(0, viewPoint.y);
			} else if (event.getPoint().y > view.layout2.getViewSize().height) {
				view.visibleRect.y = Math.min(view.layout2.getDocSize().height
					- view.visibleRect.height, viewPoint.y - view.visibleRect.height);
			}
			// A negative result means the document is shorter than the viewport, so the previous
			// offset is restored.
			if (view.visibleRect.y < 0)
				view.visibleRect.y = newRect.y;
			// scroll horizontally if mouse is outside document bounds?
			if (event.getPoint().x < 0) {
				view.visibleRect.x = Math.max(0, viewPoint.x);
				if(view.visibleRect.x == 0){
					
				}
			} else if (event.getPoint().x > view.layout2.getViewSize().width) {
				view.visibleRect.x = Math.min(view.layout2.getDocSize().width
					- view.visibleRect.width, viewPoint.x - view.visibleRect.width);
			}
			if (view.visibleRect.x < 0)
				view.visibleRect.x = newRect.x;
	
			try {
				// check for new caret position
				cursorIndex = view.layout2.offsetAt(viewPoint, view.document,
						event.isPopupTrigger());
			} catch (Exception ex) {
				return;
			}
			// No caret offset under the pointer, so the viewport is put back and this drag step
			// does not scroll.
			if (cursorIndex == -1) { // empty text selection
				view.visibleRect.x = newRect.x;
				view.visibleRect.y = newRect.y;
				return;
			}
	
			// push caret to boundary of element
			if (!view.layout2.isLocked() && cursorIndex != 0) {
				Element2 element2 = view.document.elementAt(cursorIndex - 1);
				com.dallator.eop.editor.document.ElementType type = element2.getType();
	
				if (type == com.dallator.eop.editor.document.ElementType.UNSUPPORTED_TAG
						|| type == com.dallator.eop.editor.document.ElementType.CUSTOM_TAG
						&& !((BlockElement)element2).isFolded()
						|| element2 instanceof ObjectElement
						&& ((ObjectElement)element2).isEmbedded()) {
					
					// A non-whitespace, non-breakable text element pushes the caret forward to its
					// end. Anything else pushes it back to its start.
					if (element2 instanceof TextElement
							&& (!(((TextElement) element2).isWhitespace()) && (!((TextElement) element2)
									.isBreakable()))) {
						cursorIndex = findBoundary(cursorIndex - 1, false);
						int offset = findPosition(cursorIndex, true, true);
						if (offset > cursorIndex) 
							cursorIndex = offset;
					} else {
						cursorIndex = findBoundary(cursorIndex - 1, true);
						int offset = findPosition(cursorIndex, false, true);
						if(Integer.MIN_VALUE != offset  
								&& offset < cursorIndex)
							cursorIndex = offset;
					}
				}
			}
	
			// repaint areas exposed by autoscroll
			if (!newRect.equals(view.visibleRect)) {
				view.activeTool.clearCaret();
				view.paintSegment(newRect, null, false, true, false);
			}
	
			// Set when a press landed outside any text. The first drag after it starts the
			// selection at the current pointer offset.
			if (focusLost) {
				anchor = cursorIndex;
				anchorIndex = cursorIndex;
				focusLost = false;
			}
			
			// Sampled before painting, so fireAction runs only when the selection appears or
			// disappears, not on every drag step.
			boolean changed = hasSelection();

			if (!isMovingForward()) {
				if(!isMovingBack()){
					paintRange(cursorIndex, anchor);
				}else{
					paintCaret(cursorIndex, anchor, true);
				}
			}

			if (hasSelection() != changed)
				view.fireAction();
			
			view.canvas.paint(view.canvas.getGraphics());

			// During a drag anchorIndex stays where the press put it, while anchor follows the
			// pointer. anchor is updated only after painting, so paintRange above repaints from
			// the previous drag position to the new one.
			anchor = cursorIndex;
			if (!view.closing) {
				view.fireMouseDragged(event);
			}
		}
	}

}
