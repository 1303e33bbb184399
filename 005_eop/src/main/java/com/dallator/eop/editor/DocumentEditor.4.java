/*
 * Implements a Swing editor component whose nested controller turns mouse input into caret
 * placement and selection changes over a document addressed by token index. The selection is held
 * as two token indices, an anchor end and an active end, plus a table-run object that tracks
 * selected table cells. A press decides between several actions: dragging an existing selection,
 * grabbing an overlay handle, selecting a table column or row, or placing the caret. Drags then
 * extend the selection and autoscroll, and releases finish overlay drags or drop the caret. The
 * controller and the editor share the editor's visibleRect, overlay, dropIndex and dragEnabled
 * fields, and every handler forwards its event through the editor's fire methods.
 */
package com.dallator.eop.editor;
import com.dallator.eop.editor.document.ContentBuilder;
import com.dallator.eop.editor.document.CustomTagElement;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.ImageContent;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.TableLayout;
import com.dallator.eop.editor.document.Token;
import com.dallator.eop.editor.objects.BlockOverlay;
import com.dallator.eop.editor.objects.Renderer;
import com.dallator.eop.editor.util.SelectionUtil;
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
import java.util.Map;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;

public class DocumentEditor extends JComponent implements Accessible,
		EditorView, MouseWheelListener {

	public final boolean editable = false;
	private final int maxLength = 2500;
	private final String fontName = "SansSerif";
	private final int defaultFontSize = 32;

	/**
	 * Light red, RGB 255, 200, 200.
	 */
	private final Color highlightColor = new Color(255, 200, 200);
	/**
	 * Overlay handle under the pointer, or -1 when none. mousePressed sets dragEnabled to true
	 * exactly when this is -1, and mouseReleased calls finishDrag only when it is not -1.
	 */
	int dropIndex = -1;
	boolean animationEnabled = false;
	protected final int gridMode = 1;
	protected boolean suspended = false;
	protected int updateCount = 0;

	private Vector cachedRegions;
	private Vector pendingEvents2;

	protected DragDropInput canvas = null;
	protected DocumentModel document = null;
	protected Caret caret = null;
	private Image buffer = null;
	private boolean demoMode = false;

	/**
	 * Scroll offset and size of the viewport in layout coordinates. ensureVisible and mouseDragged
	 * move its x and y, and overlay frame bounds are translated by its negated origin to get
	 * component coordinates.
	 */
	protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

	protected int editMode = 102;
	private ResizeListener resizeListener = null;

	/**
	 * Keeps the selection as anchorCell and activeCell, which may be in either order, and reports
	 * moves to observers through firePositionChanged.
	 */
	protected static class SelectionController implements CellRenderer,
			MouseListener, MouseMotionListener, KeyListener, EventHandler {
		/**
		 * Recorded on press because the popup trigger may be reported on press or on release
		 * depending on the platform, so mouseReleased checks both this flag and the release event.
		 */
		private boolean popupTriggered;
		/**
		 * Fixed end of the selection; activeCell is the end that moves while dragging. getMinIndex
		 * and getMaxIndex order the two.
		 */
		protected int anchorCell;
		protected int activeCell;

		/**
		 * Created lazily by the first addObserver; removeObserver before that returns without
		 * creating it.
		 */
		protected Vector listeners;

		/**
		 * x of the rectangle used at the last caret placement.
		 */
		protected int anchorX;

		public void addObserver(final InputListener observer) {
			if (listeners == null) {
				listeners = new Vector();
			}
			listeners.addElement(observer);
		}

		public void removeObserver(final InputListener observer) {
			if (listeners == null) {
				return;
			}
			listeners.removeElement(observer);
		}

		/**
		 * True when the two ends differ, when hasSelection reports a selection, or when
		 * isTextDocument holds, even with both ends equal.
		 */
		public boolean hasChanged() {
			return anchorCell != activeCell || hasSelection() || isTextDocument();
		}

		public int getMinIndex() {
			return anchorCell > activeCell ? activeCell : anchorCell;
		}

		/**
		 * In a text document the range is one token wide from the anchor, so anchor 4 gives 5
		 * whatever activeCell is.
		 */
		public int getMaxIndex() {
			if (isTextDocument()) {
				return anchorCell + 1;
			}
			return anchorCell > activeCell ? anchorCell : activeCell;
		}

		public void setStartIndex(final int startIndex) {
			anchorCell = startIndex;
		}

		public void setEndIndex(final int endIndex) {
			activeCell = endIndex;
		}

		/**
		 * Collapses both ends onto one index, clears any table-cell selection in caretRun and
		 * schedules an overlay repaint.
		 */
		public void selectSingle(final int index) {
			activeCell = index;
			anchorCell = index;
			caretRun.reset();
			editor.scheduleOverlayPaint();

		}

		public int getEndIndex() {
			return activeCell;
		}

		/**
		 * Absolute distance between the ends, so anchor 7 and active 3 give 4. Equal ends give 1
		 * in a text document and 0 otherwise.
		 */
		public int getSelectionLength() {
			if (anchorCell == activeCell) {
				if (isTextDocument()) {
					return 1;
				}
				return 0;
			}
			return activeCell - anchorCell < 0 ? anchorCell - activeCell
					: activeCell - anchorCell;
		}

		public int getStartIndex() {
			return anchorCell;
		}

		/**
		 * Selects the specified index
		 * 
		 * @param index
		 */
		public void selectIndex(final int index) {
			// Scrolls only when the editor reports it is ready.
			selectIndexAndScroll(index, editor.isReady() ? true : false);
		}

		public void selectIndexAndScroll(final int index, final boolean scroll) {
			// scrollTo is always true here; the scroll flag, gated again by readiness, goes to the
			// extendSelection argument that is passed on to caret.moveTo.
			extendSelectionTo(index, true, scroll && editor.isReady() ? true : false);
		}

		/**
		 * Before the editor is initialized and has an offscreen image, only both ends are stored,
		 * with no clamping, caret move or event. Afterwards the index is clamped, and an existing
		 * selection moves only the active end, while a collapsed one moves both ends and fires a
		 * position change.
		 */
		public void extendSelectionTo(final int toCell,
				final boolean scrollTo, final boolean extendSelection) {
			if (!editor.initialized || editor.offscreenImage == null) {
				activeCell = toCell;
				anchorCell = toCell;
				return;
			}
			int index = toCell;
			// Clamps to the last token: with 10 tokens, 12 becomes 9, and an empty document gives
			// -1.
			if (index >= editor.document.getTokenCount()) {
				index = editor.document.getTokenCount() - 1;
			}
			if (index >= editor.document.getTokenCount()) {
				index = editor.document.getTokenCount() - 1;
			}
			Rectangle oldRect = null;
			Rectangle newRect = null;
			// With a selection present, only the active end follows, so the anchor stays put and
			// no position event is fired in this branch.
			if (hasChanged()) {
				if (index != activeCell) {
					final Rectangle rect = editor.layout.getIndexBounds(index);
					if (scrollTo) {
						ensureVisible(rect);
					}
					Rectangle modelRect = editor.toModelRect(rect);

					if (null != editor.caret) {
						editor.caret.moveTo(modelRect, editor.caret.isActive(), extendSelection
								&& editor.isReady());
					}
					activeCell = index;
					anchorX = rect.x;
				}
			} else {
				if (index != anchorCell) {
					final Rectangle rect = editor.layout.getIndexBounds(index);
					if (scrollTo) {
						ensureVisible(rect);
					}
					final Rectangle modelRect = editor.toModelRect(rect);

					if (null != editor.caret) {
						editor.caret.moveTo(modelRect, editor.caret.isActive(), extendSelection);
					}

					activeCell = index;
					anchorCell = index;
					anchorX = rect.x;
					activeCell = index;
					anchorCell = index;
					// Only the collapsed case notifies observers of the new position.
					firePositionChanged(newPosition(anchorCell));
				}
			}
		}

		/**
		 * Clamps both ends to the token count, then moves the caret to the active end if there is
		 * a selection, or to the anchor otherwise, and fires a sticky position event for the
		 * anchor.
		 */
		public void refreshSelection() {
			if (!editor.initialized || editor.offscreenImage == null) {
				return;
			}
			if (anchorCell >= editor.document.getTokenCount()) {
				anchorCell = editor.document.getTokenCount() - 1;
			}
			if (activeCell >= editor.document.getTokenCount()) {
				activeCell = editor.document.getTokenCount() - 1;
			}

			// The caret sits on the moving end while a selection exists.
			int index = hasChanged() ? activeCell : anchorCell;
			if (null != editor.caret) {
				editor.caret.moveTo(editor.toModelRect(editor.layout.getIndexBounds(index)), editor.isReady(),
						false);
			}
			firePositionChanged(newStickyPosition(anchorCell, false));
		}

		/**
		 * Scrolls so the anchor is visible, repaints the viewport if it moved, then re-places the
		 * caret through refreshSelection.
		 */
		public void scrollToSelection(final boolean force) {
			if (!editor.initialized || editor.offscreenImage == null) {
				return;
			}
			if (anchorCell >= editor.document.getTokenCount()) {
				anchorCell = editor.document.getTokenCount() - 1;
			}

			final boolean change = ensureVisible(editor.layout.getIndexBounds(anchorCell));
			if (change) {
				// Copied after ensureVisible has moved the viewport, so the region painted is the
				// new one.
				Rectangle oldRect = new Rectangle(editor.visibleRect);
				editor.paintRegion(oldRect, null, false, true, true);
			}
			refreshSelection();
		}

		boolean dragging;

		boolean dragging2, clickedEmpty, caretVisible;

		JToolTip tooltip;

		Popup popup;

		TableSelection caretRun;

		boolean columnMode;

		int caretMode;

		boolean focusable;

		private final DocumentEditor editor;

		protected SelectionController(final DocumentEditor editor) {
			this.editor = editor;
		}

		/**
		 * True only when caretRun exists and has a row map; hasLayout checks the column map the
		 * same way.
		 */
		public boolean hasDocument() {
			return caretRun != null && caretRun.getRowMap() != null;
		}

		public boolean hasLayout() {
			return caretRun != null && caretRun.getColumnMap() != null;
		}

		public Map getStyleMap() {
			return caretRun == null ? null : caretRun.getRowMap();
		}

		public Map getLayoutMap() {
			return caretRun == null ? null : caretRun.getColumnMap();
		}

		/**
		 * Moves visibleRect just enough to bring the rectangle into view on each axis, and returns
		 * whether it moved. When the canvas is not showing, it returns false and leaves the
		 * viewport alone.
		 */
		protected boolean ensureVisible(final Rectangle object) {
			if (!editor.canvas.isShowing()) {
				return false;
			}
			boolean scrolled = false;
			Rectangle rect = object;
			if (rect.y < editor.visibleRect.y) {
				// Snaps the new top down to a multiple of 10, so y 57 becomes 50. A negative
				// result is clamped to 0.
				int y = rect.y / 10 * 10;
				if (y < 0) {
					editor.visibleRect.y = 0;
				} else {
					editor.visibleRect.y = y;
				}
				scrolled = true;
			} else if (rect.y + rect.height > editor.visibleRect.y + editor.visibleRect.height) {
				// Aligns the rectangle's bottom edge with the viewport bottom: y 300, height 20
				// and viewport height 200 give 120.
				int y = (rect.y + rect.height) - editor.visibleRect.height;
				if (y < 0) {
					editor.visibleRect.y = editor.visibleRect.height;
				} else {
					editor.visibleRect.y = y;
				}
				scrolled = true;
			}

			if (rect.x < editor.visibleRect.x) {
				// Same rule as the vertical case: x 57 becomes 50.
				int x = rect.x / 10 * 10;
				if (x < 0) {
					editor.visibleRect.x = 0;
				} else {
					editor.visibleRect.x = x;
				}
				scrolled = true;
			} else if (rect.x + rect.width > editor.visibleRect.x + editor.visibleRect.width) {
				// Aligns the rectangle's right edge with the viewport's right edge.
				int x = (rect.x + rect.width) - editor.visibleRect.width;
				if (x < 0) {
					editor.visibleRect.x = editor.visibleRect.width;
				} else {
					editor.visibleRect.x = x;
				}
				scrolled = true;
			}
			return scrolled;
		}

		/**
		 * A double-click selects the word around the secondary selection index. Clicks when not
		 * ready or in typing mode are not forwarded, while every other click, single or double, is
		 * forwarded after handling.
		 */
		public void mouseClicked(final MouseEvent e) {
			if (!editor.isReady()) {
				return;
			}
			if (isTypingMode()) {
				return;
			}
			if (e.getClickCount() == 2) {
				int dropIndex2 = editor.selection2.getIndex();
				// Outside source view, a double-click on a non-editable token first moves forward
				// past it so the word lookup starts on editable content.
				if (!editor.layout.isSourceView()) {
					Token token = editor.document.getToken(dropIndex2);
					NodeKind kind = token.getNodeKind();
					if (kind == NodeKind.UNSUPPORTED_TAG
							|| (kind == NodeKind.CUSTOM_TAG && !((ContentBuilder) token)
									.isEditable())
							|| (token instanceof ImageContent && ((ImageContent) token)
									.isBlockLevel())) {
						dropIndex2 = skipNonEditable(dropIndex2,
								true);
					}
				}
				// getWordBounds yields the start and end; the caret goes to the end and the
				// secondary selection spans both.
				final int[] modelSelection = SelectionUtil.getWordBounds(
						editor.document, dropIndex2);
				selectIndex(modelSelection[1]);

				editor.selection2.select(
						modelSelection[0], modelSelection[1], true);
				editor.repaintRegionFull(null, false, true, true);
			}
			editor.fireMouseClicked(e);
		}

		public void mouseEntered(final MouseEvent e) {
			editor.fireMouseEntered(e);
		}

		public void mouseExited(final MouseEvent e) {
			editor.fireMouseExited(e);
		}

		/**
		 * Shift-press is handled as a drag so it extends the current selection. minIndex and
		 * maxIndex are captured before anything changes so the click can be tested against the old
		 * selection.
		 */
		public void mousePressed(final MouseEvent e) {
			columnMode = false;
			popupTriggered = e.isPopupTrigger();
			if (e.isShiftDown()) {
				mouseDragged(e);
				return;
			}
			final int minIndex = this.getMinIndex();
			final int maxIndex = this.getMaxIndex();

			if (!editor.dirty) {
				editor.dirty = true;
			}

			if (!editor.isReady()) {
				return;
			}

			if (editor.animationEnabled && editor.animator == null
					&& !editor.context.isStaticMode()) {
				editor.startAnimation();
			}
			if (editor.caret != null) {
				final Graphics graphics = editor.canvas.getGraphics();
				if (editor.overlay != null) {
					// A press inside the overlay picks the handle under the pointer; a miss gives
					// -1, which allows a plain drag.
					if (editor.overlay.contains(e.getPoint())) {
						editor.dropIndex = editor.overlay.getHandleAt(e.getPoint());
						editor.overlay.setActiveHandle(editor.dropIndex);
						if (editor.dropIndex == -1) {
							editor.dragEnabled = true;
						} else {
							editor.dragEnabled = false;
						}
						editor.fireMousePressed(e);
						graphics.dispose();
						return;
					}

					// A press outside the overlay erases it from the offscreen image, repaints its
					// former frame in component coordinates and drops it.
					Rectangle oldRect = editor.overlay.getFrameBounds();
					oldRect.translate(-editor.visibleRect.x, -editor.visibleRect.y);
					editor.repaint(oldRect);

					final Graphics overlayGraphics = editor.offscreenImage.getGraphics();
					editor.overlay.erase(overlayGraphics);
					editor.dragEnabled = true;
					editor.overlay = null;
					overlayGraphics.dispose();
					oldRect = null;
					editor.selectCurrentPage();
				}
				editor.caret.hide();

				Point screenPoint = editor.toScreenPoint(e.getPoint());

				int index = editor.layout.getIndexAt(screenPoint,
						editor.document);

				/* Check if click target lies inside current selection */
				if (caretRun.selectionSize() > 0) {
					int row = caretRun.table.indexOfRow(index);
					int column = caretRun.table.getCellIndex(index);

					if (caretRun.selectedPoints.contains(new Point(column, row))
							&& editor.layout.getCurrentTable().equals(
									caretRun.table)) {
						dragging2 = true;
						editor.fireMousePressed(e);
						graphics.dispose();
						return;
					}
				} else {
					/* Check if the click is inside the current text selection */
					if (index > minIndex && index < maxIndex && !isTypingMode()) {
						Token token = editor.document.getToken(index);
						if (token instanceof ImageContent
								&& ((ImageContent) token).isBlockLevel()) {
							Rectangle rect = editor.layout.getTokenBounds(index);
							if (!rect.contains(screenPoint)) {
								dragging2 = true;
							}
						} else {
							dragging2 = true;
						}

						editor.fireMousePressed(e);
						graphics.dispose();
						return;
					} else if (editor.selection.getMode() == 1
							&& (index == minIndex || index == maxIndex)) {
						dragging2 = true;
						editor.fireMousePressed(e);
						graphics.dispose();
						return;
					}
					dragging2 = false;
				}
				// In typing mode a press selects table cells: caretMode 0 or 1 selects down a
				// column, any other mode selects along the row from the clicked cell.
				if (isTypingMode()) {
					TableLayout table = editor.document.getTable(index);
					int row = table.indexOfRow(index);
					int column = table.getCellIndex(index);
					int height = table.getRowCount();

					int oldAnchorIndex = anchorCell;
					int oldActiveIndex = activeCell;
					// A press on an already selected cell with the same direction changes nothing.
					final boolean same = (caretRun.selectedPoints != null
							&& caretMode == caretRun.anchorDirection && caretRun.selectedPoints
							.contains(new Point(column, row)));
					if (same) {
						graphics.dispose();
						return;
					}
					selectRange(getMinIndex(), getMaxIndex());
					editor.canvas.paint(graphics);

					caretRun.reset();

					Rectangle r1 = null;
					int startIndex2 = 0, endIndex2 = 0;

					if (caretMode == 0
							|| caretMode == 1) {
						startIndex2 = table.getRow(row).getCell(column).startOffset();
						// Picks the bottom-most row whose last cell sits at this column, or the
						// last row if none does. With 4 rows and column 2, a row with 3 cells
						// qualifies.
						int row1 = height - 1;
						for (int r = height - 1; r >= 0; r--) {
							if (table.getRow(r).getCellCount() - 1 == column) {
								row1 = r;
								break;
							}
						}
						TableLayout.Cell cell = table.getRow(row1).getCell(column);
						// a spanned cell is replaced by the cell that owns the span
						if (cell.getState() == 1) {
							Point location = cell.location();
							cell = table.getRow(location.y).getCell(
									location.x);
						}
						// endOffset minus one makes the range end on the cell's last token,
						// inclusive.
						endIndex2 = cell.endOffset() - 1;
						paintSegment(startIndex2, endIndex2, false);
						editor.canvas.paint(graphics);
						anchorCell = startIndex2;
						activeCell = endIndex2;
						caretRun.ignoreNextMove = true;

						// Reports the new cell range start through the secondary selection.
						firePositionChanged(new PositionChangeEvent(
								editor.selection2, startIndex2, true, true));
						graphics.dispose();
						return;
					} else {
						startIndex2 = table.getRow(row).getCell(column).startOffset();
						TableLayout.Cell cell = table.getRow(row).getLastCell();
						if (cell.getState() == 1) {
							Point location = cell.location();
							cell = table.getRow(location.y).getCell(
									location.x);
						}

						endIndex2 = cell.endOffset() - 1;

						paintSegment(startIndex2, endIndex2, false);
						editor.canvas.paint(graphics);
						anchorCell = startIndex2;
						activeCell = endIndex2;
						caretRun.ignoreNextMove = true;

						firePositionChanged(new PositionChangeEvent(
								editor.selection2, startIndex2, true, true));
						graphics.dispose();
						return;
					}
				} else if (isBlockMode()) {
					editor.overlay = new BlockOverlay();
					startDrag(editor.overlay, index);
					editor.dropIndex = editor.overlay.getHandleAt((Point) null);

					editor.caret.hide();
					editor.dragEnabled = false;
					editor.fireMousePressed(e);

					if (editor.animationEnabled && editor.animator != null) {
						editor.animator.restart();
					}

					graphics.dispose();
					return;
				}
				// Read before the ends are reset so the position event below can still tell that a
				// selection existed.
				final boolean changed = hasChanged();
				if (changed || caretRun.selectionSize() > 0) {
					selectRange(getMinIndex(), getMaxIndex());
					editor.canvas.paint(graphics);
				}
				// No token under the point: the anchor collapses onto the active end, and
				// clickedEmpty makes the next drag restart the selection where the pointer lands.
				if (index == -1) {
					graphics.dispose();
					anchorCell = activeCell;

					clickedEmpty = true;
					editor.fireMousePressed(e);
					return;
				}
				clickedEmpty = false;
				// Outside source view the caret may not land in a non-editable token. Unsupported
				// tags, non-editable custom tags and block images clicked beside their bounds skip
				// forward, while a standalone custom tag before the point skips backward. The
				// point is then moved to the vertical middle of the new character's bounds so the
				// caret rectangle is looked up there.
				if (!editor.layout.isSourceView() && index != 0) {
					Token token = editor.document.getToken(index);
					Token prevToken = editor.document.getToken(index - 1);
					NodeKind kind = token.getNodeKind();
					if (kind == NodeKind.UNSUPPORTED_TAG
							|| (kind == NodeKind.CUSTOM_TAG && !((ContentBuilder) token)
									.isEditable())
							|| (token instanceof ImageContent && ((ImageContent) token)
									.isBlockLevel()
									&& !editor.layout.getTokenBounds(index).contains(screenPoint))) {
						index = skipNonEditable(index,
								true);

						screenPoint.setLocation(editor.layout.getCharBounds(
								index, editor.document).x, editor.layout.getCharBounds(index, editor.document).y
								+ editor.layout.getCharBounds(index, editor.document).height / 2);
					} else if (prevToken.getNodeKind() == NodeKind.CUSTOM_TAG
							&& !((CustomTagElement) prevToken).isStartTag()
							&& !((CustomTagElement) prevToken).isEndTag()) {
						index = skipNonEditable(index,
								false);
						screenPoint.setLocation(editor.layout.getCharBounds(
								index, editor.document).x, editor.layout.getCharBounds(index, editor.document).y
								+ editor.layout.getCharBounds(index, editor.document).height / 2);
					}
				}
				activeCell = index;
				anchorCell = index;
				// Copied before ensureVisible so a scroll can be detected and the affected region
				// repainted.
				final Rectangle oldRect = new Rectangle(editor.visibleRect);
				final boolean change = ensureVisible(editor.layout.getIndexBounds(anchorCell));

				if (oldRect.equals(editor.visibleRect) && !change) {
					if (editor.isBufferSaved()) {
						editor.selectCurrentPage();
					}
				} else {
					editor.paintRegion(oldRect, null, false, true, true);
				}

				graphics.dispose();

				Token token = editor.document.getToken(index);
				// A resizable renderer under the caret starts a resize drag and returns before the
				// caret is shown again.
				if (editor.context.isResizingEnabled()
						&& token instanceof Renderer) {
					final Renderer partition = (Renderer) token;
					if (partition.isResizable()) {
						startDrag(partition, index);
						editor.dropIndex = editor.overlay
								.getHandleAt(e.getPoint());
						editor.overlay.setActiveHandle(editor.dropIndex);

						editor.canvas.setCursor(Cursor.getPredefinedCursor(editor.overlay
								.getCursorType(editor.dropIndex)));

						final Rectangle newRect = editor.overlay.getFrameBounds();
						newRect.translate(-editor.visibleRect.x, -editor.visibleRect.y);
						editor.repaint(newRect);

						editor.caret.hide();

						if (editor.dropIndex == -1) {
							editor.dragEnabled = true;
						} else {
							editor.dragEnabled = false;
						}
						editor.fireMousePressed(e);

						return;
					}
				}

				// The caret location before and after placement is compared, so observers hear of
				// the press only if a selection existed or the caret actually moved.
				final Point sp = new Point(editor.caret.getLocation());
				Rectangle rect = editor.toModelRect(editor.layout.getCaretRectAt(
						screenPoint,
						editor.document));

				if (rect != null) {
					editor.caret.setPosition(rect, false);
					anchorX = rect.x;
				}
				editor.caret.show();
				final Point cp = editor.caret.getLocation();

				if (changed || cp.x != sp.x || cp.y != sp.y) {
					firePositionChanged(newPosition(
							anchorCell));
				}
			}
			editor.fireMousePressed(e);
		}

		/**
		 * Hides any open popup first. With an overlay, a press on a handle ends in finishDrag. A
		 * popup release without a handle falls through to normal handling, while a plain release
		 * without a handle just re-enables dragging.
		 */
		public void mouseReleased(final MouseEvent e) {
			columnMode = false;
			if (popup != null) {
				popup.hide();
				popup = null;
			}
			if (!editor.isReady()) {
				return;
			}
			if (editor.overlay != null) {
				if (e.isPopupTrigger() || popupTriggered) {
					if (editor.dropIndex != -1) {
						finishDrag(e.getPoint());
						return;
					} else {
						editor.dragEnabled = true;
					}
				} else {
					if (editor.dropIndex == -1) {
						editor.dragEnabled = true;
						return;
					} else {
						finishDrag(e.getPoint());
						return;
					}
				}
			}
			// In typing mode only popup releases are forwarded, and the selection stays as it is.
			if (isTypingMode()) {
				if (e.isPopupTrigger() || popupTriggered) {
					editor.fireMouseReleased(e);
				}
				return;
			}

			// The press began inside the selection but produced no drag, so a normal release
			// collapses the selection to the released point. A popup release keeps the selection.
			if (dragging2) {

				if (!e.isPopupTrigger() && !popupTriggered) {
					final Point point = editor.toScreenPoint(e.getPoint());
					int index = editor.layout.getIndexAt(point, editor.document);
					if (hasChanged()) {
						selectRange(getMinIndex(), getMaxIndex());
						final Graphics graphics = editor.canvas.getGraphics();
						editor.canvas.paint(graphics);
						graphics.dispose();
					}
					activeCell = index;
					anchorCell = index;

					final Point sp = new Point(editor.caret.getLocation());
					Rectangle rect = editor.toModelRect(editor.layout.getCaretRectAt(point, editor.document));

					if (rect != null) {
						editor.caret.setPosition(rect, false);
						anchorX = rect.x;
					}
					editor.caret.show();
					final Point cp = editor.caret.getLocation();

					caretRun.reset();
					if (hasChanged() || cp.x != sp.x || cp.y != sp.y) {
						firePositionChanged(newPosition(anchorCell));
					}
				}
				editor.fireMouseReleased(e);
				return;
			}

			// Otherwise the release is treated as a final drag step before the caret is placed,
			// and selectAtPoint may consume the event.
			mouseDragged(e);
			columnMode = false;
			Point point = editor.toScreenPoint(e.getPoint());
			Rectangle rect = editor.toModelRect(editor.layout.getCaretRectAt(
					point, editor.document));

			final int index;
			if (selectAtPoint(rect, e)) {
				return;
			}

			// Any failure locating the index abandons the release quietly.
			try {
				index = editor.layout.locateIndex(
						point, editor.document,
						e.isPopupTrigger());
			} catch (final Exception ex) {
				return;
			}

			if (index == -1) {
				return;
			}

			// A release just after an unsupported tag moves the caret back before that run of
			// tags, or forward past it when that reaches the document start.
			if (!editor.layout.isSourceView() && index != 0) {
				if (editor.document.getNodeKind(index - 1) == NodeKind.UNSUPPORTED_TAG) {

					int startIndex2 = skipNonEditable(index - 1,
							false);
					if (startIndex2 == 0) {
						startIndex2 = skipNonEditable(
								startIndex2, true);
					}
					point.setLocation(editor.layout.getCharBounds(
							startIndex2, editor.document).x, editor.layout.getCharBounds(startIndex2,
							editor.document).y
							+ editor.layout.getCharBounds(startIndex2, editor.document).height / 2);
					rect = editor.toModelRect(editor.layout.getCaretRectAt(
							point, editor.document));

				}
			}
			if (rect != null) {
				editor.caret.setPosition(rect, false);
			}
			editor.caret.show();
			editor.fireMouseReleased(e);
		}

		/**
		 * In demo mode the readiness, selection-drag and overlay checks are bypassed. With an
		 * overlay and a grabbed handle, a drag only hides the caret and shows a tooltip.
		 */
		public void mouseDragged(final MouseEvent e) {
			if (!editor.demoMode) {
				if (!editor.isReady()) {
					return;
				}
				if (dragging2) {
					editor.fireMouseDragged(e);
					return;
				}
				columnMode = true;
				if (editor.overlay != null) {

					if (editor.dropIndex == -1) {
						return;
					}

					if (editor.animationEnabled && editor.animator != null) {
						editor.animator.restart();
					}

					editor.caret.hide();

					showTooltip(e.getPoint());
					return;
				}
			}
			final Rectangle oldVisibleRect = new Rectangle(editor.visibleRect);
			Point loc = editor.toScreenPoint(e.getPoint());

			// Autoscrolls while the pointer is outside the view, limited by the content size.
			// Content height 1000, viewport 200 and pointer y 900 give min(800, 700), which is
			// 700. A negative result restores the old offset.
			if (e.getPoint().y < 0) {
				editor.visibleRect.y = Math.max(0, loc.y);
			} else if (e.getPoint().y > editor.layout.getViewportSize().height) {
				editor.visibleRect.y = Math.min(editor.layout.getContentSize().height
						- editor.visibleRect.height, loc.y - editor.visibleRect.height);
			}

			if (editor.visibleRect.y < 0) {
				editor.visibleRect.y = oldVisibleRect.y;
			}

			if (e.getPoint().x < 0) {
				editor.visibleRect.x = Math.max(0, loc.x);
				if (editor.visibleRect.x == 0) {

				}
			} else if (e.getPoint().x > editor.layout.getViewportSize().width) {
				editor.visibleRect.x = Math.min(editor.layout.getContentSize().width - editor.visibleRect.width, loc.x
						- editor.visibleRect.width);
			}

			if (editor.visibleRect.x < 0) {
				editor.visibleRect.x = oldVisibleRect.x;
			}

			int index;
			try {
				index = editor.layout.locateIndex(loc, editor.document,
						e.isPopupTrigger());
			} catch (final Exception ex) {
				return;
			}

			// No token under the pointer undoes the autoscroll.
			if (index == -1) {
				editor.visibleRect.x = oldVisibleRect.x;
				editor.visibleRect.y = oldVisibleRect.y;
				return;
			}
			// A non-editable token before the point pushes the drag end past it: backward for a
			// standalone custom tag, forward otherwise.
			if (!editor.layout.isSourceView() && index != 0) {
				Token token = editor.document.getToken(index - 1);
				NodeKind kind = token.getNodeKind();
				if (kind == NodeKind.UNSUPPORTED_TAG
						|| (kind == NodeKind.CUSTOM_TAG && !((ContentBuilder) token)
								.isEditable())
						|| (token instanceof ImageContent && ((ImageContent) token)
								.isBlockLevel())) {
					if ((token instanceof CustomTagElement && !((CustomTagElement) token).isStartTag() && !((CustomTagElement) token)
							.isEndTag())) {
						int startIndex2 = skipNonEditable(index - 1,
								false);
						index = startIndex2;
					} else {
						int startIndex2 = skipNonEditable(index - 1,
								true);
						index = startIndex2;
					}
				}
			}

			// Scrolling invalidates the whole view, so the caret is hidden and the region
			// repainted.
			final Rectangle visible = editor.visibleRect.getBounds();
			if (!oldVisibleRect.equals(visible)) {
				editor.caret.hide();
				editor.paintRegion(oldVisibleRect, null, false, true,
						false);
			}

			// The first drag after a press on empty space anchors the selection where the drag
			// lands.
			if (clickedEmpty) {
				activeCell = index;
				anchorCell = index;
				clickedEmpty = false;
			}

			final boolean hadSelection = hasSelection();
			if (!isBlockMode()) {
				if (!isTypingMode()) {

					// Paints between the new index and the previous active end before activeCell
					// is updated, so only the changed span is repainted.
					paintRange(index, activeCell);

				} else {

					paintSegment(index, activeCell, true);
				}
			}

			// Observers hear of the display change only when the selection appears or disappears.
			if (hasSelection() != hadSelection) {
				editor.fireDisplayChanged();
			}

			final Graphics graphics = editor.canvas.getGraphics();
			editor.canvas.paint(graphics);
			graphics.dispose();

			activeCell = index;

			if (!editor.demoMode) {
				editor.fireMouseDragged(e);
			}

			// Keeps the moving end's character in view after the end is updated.
			editor.scrollToVisible(editor.layout.getCharBounds(activeCell,
					editor.document));
		}
	}

}
