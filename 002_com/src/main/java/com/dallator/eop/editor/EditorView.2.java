package com.dallator.eop.editor;

import com.dallator.eop.editor.document.AttributeUtil;
import com.dallator.eop.editor.document.BlockElement;
import com.dallator.eop.editor.document.DocumentElement;
import com.dallator.eop.editor.document.EditActions;
import com.dallator.eop.editor.document.EditCommand;
import com.dallator.eop.editor.document.EditableTextModel;
import com.dallator.eop.editor.document.ElementType;
import com.dallator.eop.editor.document.MarkerElement;
import com.dallator.eop.editor.document.Page;
import com.dallator.eop.editor.document.ScrollTarget;
import com.dallator.eop.editor.document.TableElement;
import com.dallator.eop.editor.document.TableSelection;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.document.change.StyleBinding;
import com.dallator.eop.editor.document.change.StyleChangeEvent;
import com.dallator.eop.editor.document.change.StyleChangeListener;
import com.dallator.eop.editor.document.structure.StyleScope;
import com.dallator.eop.editor.layout.CharacterLocator;
import com.dallator.eop.editor.util.ChangeSet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;

/**
 * The editor view: renders the document into buffered images and handles caret, selection and deletion.
 */
public class EditorView extends JComponent implements Accessible, EditorObserver, MouseWheelListener {

    public final boolean debug = false;

    private final int defaultSize = 32;

    private final Color highlightColor = new Color(255, 200, 200);

    int caretOffset = 0;

    /**
     * End of the range whose styles have to be refreshed.
     */
    private int edit;

    /**
     * Start of the range whose styles have to be refreshed.
     */
    private int anchorOffset = Integer.MAX_VALUE;

    /**
     * Indicates if line numbers are displayed.
     */
    boolean lineNumbersVisible = false;

    CursorTool activeDrag = null;

    int selectedIndex = -1;

    boolean readOnly = false;

    boolean editable = true;

    boolean animated = false;

    protected boolean modified = false;

    InputHandler selection = null;

    private Vector keyListeners;

    private Vector changeListeners;

    protected EditorContext controller = null;

    protected boolean dirty = false;

    protected boolean active = true;

    protected DocumentCanvas canvas = null;

    protected Insets margins = null;

    protected CharacterLocator layout2 = null;

    protected TextDocument document = null;

    protected InputHandler selection2 = null;

    protected CaretAnimator activeTool = null;

    protected Image offscreenImage2 = null;

    protected Image leftGutterBuffer = null;

    protected Image backBuffer = null;

    private Image offscreenImage = null;

    BackgroundThread repaintThread;

    private boolean closing = false;

    private boolean ready = false;

    protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

    protected KeyInputHandler accessHelper = new KeyInputHandler();

    protected JScrollBar scrollBar = null;

    private ResizeHandler resizeListener = null;

    private long lastScrollTime = -1L;

    private long lastEventTime = 0L;

    private boolean allowsDrop = false;

    boolean active2 = false;

	protected void fireKeyTyped(KeyEvent e) {
        if (this.keyListeners != null) {
			// the listener list is replaced, never modified, so a local reference is safe:
            Vector l = this.keyListeners;
            // The size is taken once. A list swapped in during the loop is not seen until the next
            // event.
            int count = l.size();
			
			for (int i = 0; i < count; i++) {
				((KeyListener)l.elementAt(i)).keyTyped(e);
			}
		}
	}
	

	/**
	 * 
	 * @see JComponent#processKeyBinding(KeyStroke, KeyEvent, int, boolean)
	 */
    protected boolean processKeyBinding(KeyStroke keyStroke, KeyEvent e, int condition,
			boolean pressed) {
        // Enter on the canvas under WHEN_ANCESTOR_OF_FOCUSED_COMPONENT is reported as handled
        // without running any binding, so ancestor Enter bindings never see it.
        return isEnterKeyBinding(keyStroke, e, condition, pressed)
				|| super.processKeyBinding(keyStroke, e, condition, pressed);
	}
	
	/**
	 * Returns, whether the specified contexts are describing the "enter key" context binding.
	 * @param keyStroke The currently firing keystroke.
	 * @param e The corresponding AWT KeyEvent.
	 * @param condition The condition under which the keyStroke is firing.
	 * @param pressed true = key pressed, false = key released.
	 * @return whether the binding is the enter key on the canvas
	 */
    private boolean isEnterKeyBinding(KeyStroke keyStroke, KeyEvent e, int condition, boolean pressed) {
		if (e.getKeyCode() != KeyEvent.VK_ENTER) {
			return false;
		}

        if (condition != JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) {
			return false;
		}
        
        if (e.getSource() != getCanvas()) {
			return false;
		}
		
		return true;
	}

	/**
	 * Registers a new change listener.
	 */
    public synchronized void addChangeListener(final StyleChangeListener listener) {
        // Copy-on-write: the list is replaced, never changed in place. A duplicate listener is
        // ignored.
        Vector v  = changeListeners == null ? new Vector<StyleChangeListener>() : (Vector<?>)changeListeners.clone();
		
		if (!v.contains(listener)) {
			v.addElement(listener);
            changeListeners = v;
		}
	}
	
	/**
	 * disconnects a change listener
	 */
    public synchronized void removeChangeListener(final StyleChangeListener listener) {
        if (changeListeners != null && changeListeners.contains(listener)) {
            Vector v = (Vector<?>)changeListeners.clone();
			v.removeElement(listener);
            changeListeners = v;
		}
	}

	/**
	 * Notifies all registered change listeners.
	 */
    protected void fireChange(StyleChangeEvent change) {
		// if we have no listeners, do nothing...
        if (changeListeners != null) {
            // Reads the field once, so listeners added or removed during notification take effect
            // on the next event.
            Vector listeners = changeListeners;
            int count = listeners.size();
			
			for (int i = 0; i < count; i++) {
				((StyleChangeListener)listeners.elementAt(i)).stylesChanged(change);
			}
		}
	}

	/**
	 * Handles the backspace (8) and delete (127) keys.
	 * @param key KeyEvent constants defined for delete, backspace.
	 * @param action the command to record and execute once the deletion is done, or null.
	 * @return false if the deletion was refused or handled without removing text here.
	 */
    public boolean performKeyDelete(int key, EditCommand action) {
        int rowIndex = selection.minRow();
		
		switch (key) {
        case KeyEvent.VK_BACK_SPACE:
            if (!selection.hasChanges()) {
                if (rowIndex == controller.getDocument().getStartOffset()) {
                    modified = true;
                    return false;  // no editing on docStart
                }
                rowIndex--;
			}
		// Backspace without a selection falls through to here with rowIndex already moved back
		// one, so both keys remove cnt elements starting at rowIndex.
		case KeyEvent.VK_DELETE: {
			int cnt = 1;
            if (selection.hasChanges()) {
                cnt = selection.length2();
			}
			// a single table element skips the editability check
			if ((1 != cnt || !(controller.getDocument().getElement(rowIndex) instanceof TableElement))
					&& !controller.getDocument().isEditable(rowIndex, rowIndex + cnt)) {
				return false;
			}
			
            // Nothing is removed at the last position (length - 1), but the method still returns
            // true.
            if (rowIndex != controller.getDocument().getLength() - 1) {
				boolean multiRow = false;
                if (selection.hasChanges()) {
					multiRow = true;
                    cnt = selection.length2();
                    selection.selectRange(rowIndex, cnt + rowIndex);
                    selection.reset(rowIndex);
				}
				if (!multiRow) {
	                if (!controller.getPreferences().isPlainDelete()) {
	                    if (key == KeyEvent.VK_DELETE) {
	                        int boundary = selection.findBoundary(rowIndex, true, false);
	                        if (rowIndex < boundary) {
	                            int end;
	                            // For example, rowIndex 10, cnt 1 and boundary 14 give end 15 and
	                            // cnt 5. With a document length of 13, end is clamped to 12 and
	                            // cnt becomes 2. The last position is never included.
	                            if ((end = boundary + cnt) >= document.getLength()) {
	                                end = document.getLength() - 1;
	                            }
	                            if (cnt != end - rowIndex) {
	                                cnt = end - rowIndex;
	                                action = (EditActions.RemoveAction) EditActions.create(4, 2, controller, rowIndex, cnt,
	                                        Collections.singletonMap("preserve_div", Boolean.FALSE));
	                            }
	                        }
	                    } else {
	                        int end = rowIndex + cnt;
	                        int boundary = selection.findBoundary(end, false, false);
	                        if (Integer.MIN_VALUE != boundary && end > boundary
	                                && end - cnt != (rowIndex = Math.max(0, boundary - cnt))) {
	                            cnt = end - rowIndex;
	                            action = (EditActions.RemoveAction) EditActions.create(4, 1, controller, rowIndex, cnt,
	                                    Collections.singletonMap("preserve_div", Boolean.FALSE));
	                        }
	                    }
	                } else if (!controller.getPreferences().isPlainDelete()) {
						int blockEnd = selection.findBlockBoundary(rowIndex, true);
						int rangeStart = rowIndex;
						int rangeLength = cnt;
	                    DocumentElement el = controller.getDocument().getElement(rowIndex);
	                    ElementType elementType = el.getType();
	                    if (elementType == ElementType.OBJECT
	                            || elementType == ElementType.BLOCK && !((BlockElement)el).isTextBlock()) {
	                        int blockStart = selection.findBlockBoundary(rowIndex, false);
	                        int index;
	                        if (Integer.MIN_VALUE != (index = selection.findPosition(blockStart, true, true))
	                                && rowIndex >= index) {
								blockStart = index;
							}
	                        // Object and non-text block elements widen the range back to the block
	                        // start, keeping the old end. For example, rowIndex 20, cnt 4 and
	                        // blockStart 17 give rowIndex 17 and cnt 7.
	                        cnt += rowIndex - blockStart;
							rowIndex = blockStart;
						}
						if (blockEnd != rowIndex && (!(el instanceof MarkerElement) || !((MarkerElement)el).isCollapsed())) {
	                        cnt = blockEnd - rowIndex > cnt ? blockEnd - rowIndex + cnt : cnt;
						}
						if (multiRow && (rangeStart != rowIndex || rangeLength != cnt)) {
	                        int[] selRange = controller.getExtensions().findRange(rangeStart, rangeLength);
							// If the extension reports exactly the original selection as its
							// range, the widening above is dropped and the selection is removed as
							// it was.
							if (null != selRange && rangeStart == selRange[0] && rangeLength == selRange[1] - rangeStart) {
								rowIndex = rangeStart;
								cnt = rangeLength;
							}
						}
					}
				}
				
				ScrollTarget dt = controller.getDocument().remove(rowIndex, cnt, false, false);
				
                // isBlankBreak is true for a change of non-zero length, or a zero-length BREAKS
                // change with some break whose y is not 0. Otherwise this returns false, and
                // action is neither recorded nor executed.
                if (dt == null || !isBlankBreak(dt)) {
                    int[] selRange;
					
                    if (null != (selRange = controller.getExtensions().findRange(rowIndex, cnt))) {
                        selection.select(selRange[1]);
                        selection.setSelection(selRange[0], selRange[1], true);
						updateSegmentParts(null, false, true, true);
                    } else if (multiRow) {
						updateSegmentParts(null, false, false, true);
                        selection.selectRow(selection.minRow() + 1, true);
                        selection.selectRow(selection.minRow() - 1, true);
						updateSegmentParts(dt, false, true, true);
					}
                    return false;
				}
					
				if (null != action) {
                    // Recorded in the undo manager before it executes.
                    controller.getHistory().getUndoManager().addEdit(action);
					action.execute((Object) null);
				}
				// The layout is updated without repainting before the caret moves. The repaint
				// follows once the caret is placed.
				updateSegmentParts(dt, true, false, false);
				
                Point[] blankRepaintAreas = dt.getBreaks();
				int ref = dt.getOffset(); // start of paragraph
				int prev = dt.getOffset();
				CaretAnimator ct = this.getActiveTool();
				if (ct != null) {
					ct.restart(true);
				}
				// With more than one break, ref counts down once for each entry before the first
				// whose x equals the change offset. For example, offset 40 with break x values 38
				// and 40 puts the caret at 39. Some entry must have x equal to the offset.
				if (blankRepaintAreas != null && blankRepaintAreas.length > 1) {
					int i = 0;
					while (prev != blankRepaintAreas[i++].x) {
						ref--;
					}
					prev = ref;
				}
				if (prev >= document.getPositionCount()) {
					prev = document.getPositionCount() - 1;
				}
				// The document must be an EditableTextModel here.
				if (((EditableTextModel)document).composing) {
					((EditableTextModel)document).composing = false;
				}
                selection.selectRow(prev, true);
				updateSegmentParts(dt, false, true, true);
                selection.updateSelection(true);
			}
			break;
		}
		default:
			break;
		}
		return true;
	}

	
	/**
	 * Scans the breaks from the end and stops at the first one with a non-zero y.
	 */
	private boolean isBlankBreak(ScrollTarget dt) {
		boolean isBlank = false;
		if (null != dt && !(isBlank = 0 != dt.getLength())) {
			if (dt.getKind().equals(ScrollTarget.BREAKS)) {
				Point[] blankBreaks = dt.getBreaks();
				
				for (int i = blankBreaks.length; --i >= 0;) {
					if (blankBreaks[i].y != 0) {
						isBlank = true;
						break;
					}
				}
			}
		}
		return isBlank;
	}
	
	/**
	 * Creates a delete action from the supplied <code>action key</code>.
	 * @param key KeyEvent constant of delete or backspace.
	 * @return the resulting remove action
	 */
    EditActions.RemoveAction createDeleteAction(int key) {
		switch (key) {
		// Both keys delete the same selected cells.
		case KeyEvent.VK_BACK_SPACE:
		case KeyEvent.VK_DELETE:
			return deleteRanges(selection.getSelectionPoints());
		default:
			throw new IllegalArgumentException("Action key is not for delete");
		}
	}
	
	EditActions.RemoveAction deleteRanges(ArrayList ptrs) {
		TableSelection table = selection.getSelectionSpan(false);
		int rowIndex = table.getStartOffset();
		int offset = table.getLength();
        // Built from the span offsets before any cell is deleted. It is returned without being
        // executed.
        EditActions.RemoveAction da = (EditActions.RemoveAction)EditActions.create(4, 2, controller, rowIndex, offset, null);
        selection.selectRange(0, 0);
        selection.reset(0);
		ScrollTarget dt = null;
		int pref = -1;
		int errCount = 0;
		
		for (int i = 0; i < ptrs.size(); i++) {
			if (dt != null) {
				// The layout is updated for the previous cell's change before the next cell is
				// deleted.
				updateSegmentParts(dt, true, true, false);
				dt = null;
			}
			Point p = (Point)ptrs.get(i);
			TableSelection.Cell c = table.getRow(p.y).getCell(p.x);
			
			if (c == null || c.getStatus() == 1) {
				errCount++;
			} else {
				if (pref == -1) {
					// pref is the offset of the first cell that is present and whose status is not
					// 1, even if its content is then refused.
					pref = c.getOffset();
				}
				if (c.getContentType() == 1) {
					errCount++;
				} else {
					dt = document.deleteCell(table, c, false);
					if (dt == null) {
						errCount++;
					}
				}
			}
		}
		// Every point failing returns null, and so does an empty list, since 0 equals 0. The
		// selection has already been cleared to 0 in both cases.
		if (errCount == ptrs.size()) {
			return null;
		}
		updateSegmentParts(dt, true, false, false);
		
        CaretAnimator ct = this.getActiveTool();
		if (ct != null) {
			ct.restart(true);
		}
		// When the caret target follows a collapsed marker, it moves to the start of that block. A
		// pref of 0 is skipped so that pref - 1 is not -1.
		if (!controller.getPreferences().isPlainDelete() && (pref != 0)) {
            DocumentElement el = controller.getDocument().getElement(pref - 1);
            if (el instanceof MarkerElement && ((MarkerElement)el).isCollapsed()) {
                pref = selection.findBlockBoundary(pref - 1, false);
			}
		}		
		if (((EditableTextModel)document).composing) {
			((EditableTextModel)document).composing = false;
		}
        selection.selectRow(pref, true);
		updateSegmentParts(dt, false, true, true);
        selection.updateSelection(true);
		
		return da;
	}
	
	/**
	 * Fills the back buffer with the given color and the gutter buffers with the document's background color.
	 * @param bg the Color to be used as background
	 */
	public void setBackground(Color bg) {
        // Nothing is filled until the back buffer image exists. The gutters take the document's
        // background, not bg.
        if (offscreenImage2 != null) {
            Graphics g = offscreenImage2.getGraphics();
			g.setColor(bg);
            g.fillRect(0, 0, offscreenImage2.getWidth(null), offscreenImage2.getHeight(null));
			g.dispose();
            if (animated && null != repaintThread) {
                repaintThread.requestRepaint();
			}
            if (null != leftGutterBuffer) {
                g = leftGutterBuffer.getGraphics();
				g.setColor(document.getBackgroundColor());
                g.fillRect(0, 0, margins.left, offscreenImage2.getHeight(null));
				g.dispose();
			}
            if (null != backBuffer) {
                g = backBuffer.getGraphics();
				g.setColor(document.getBackgroundColor());
                g.fillRect(0, 0, margins.right, offscreenImage2.getHeight(null));
				g.dispose();
			}
		}
	}
	
    public boolean isActive() {
        // True only while both dirty and active are set.
        return (this.dirty && this.active);
	}

	public void setActive(boolean status) {
        this.active = status;
		if (status) {
			updateModifiers(64);
		}
	}
	
	/**
	 * Turns on or off all UI interactions.
	 * @param state activates / deactivates interaction
	 */
	public void setInputEnabled(boolean state) {
		if (state && readOnly) {
			return;
		}
		//do not allow input when the controller is locked or the view is closing
		if (state && controller.isLocked() || closing) {
			return;
		}
		setActive(state);
        canvas.dragAllowed = state;
        // Listeners are removed before being re-added, so repeated enabling never registers
        // selection2 twice.
        canvas.removeMouseListener(selection2);
        canvas.removeMouseMotionListener(selection2);
        canvas.removeKeyListener(selection2);
		
		if (state) {
            canvas.addMouseListener(selection2);
            canvas.addMouseMotionListener(selection2);
            canvas.addKeyListener(selection2);
		} else {
            if (activeTool != null) {
                activeTool.stop();
			}
		}
	}

	/**
	 * Returns the canvas component.
	 */
	public Component getCanvas() {
		return canvas;
	}
	
	/**
	 * Returns the current active interaction tool.
	 */
	public CaretAnimator getActiveTool() {
        return activeTool;
	}
	
	public void reset() {
		refresh(false);
	}

	
	/**
	 * Resets the background and repaints the whole view.
	 * @param decide whether the layout is updated as well
	 */
	public void refresh(boolean decide) {
		// Makes the next paintSegment skip fireAction and updateSelection once.
		editable = false;
		setBackground(controller.getDocument().getBackgroundColor());
		updateSegmentParts(null, decide, true, true);
	}
	
	public void updateSegment(ScrollTarget dt) {
        updateSegment(dt, true);
    }

	public void updateSegment(ScrollTarget dt, boolean doRepaint) {
		updateSegmentParts(dt, doRepaint, true, true);
    }
	

	/**
	 * Updates the view for the given change within the visible area.
	 * @param rev whether the layout is updated.
	 */
	public void updateSegmentParts(ScrollTarget dt, boolean rev, boolean doRepaint, boolean holdLock) {
		paintSegment(visibleRect, dt, rev, doRepaint, holdLock);
	}

	/**
	 * Synchronized because two threads may share the selection data model.
	 */
	protected synchronized void paintSegment(Rectangle r, ScrollTarget dt, boolean rev, boolean doRepaint, boolean holdLock) {
		if (holdLock) {
			// holdLock stays true only when the current thread holds the controller lock. Style
			// changes, ONCHANGE, the immediate paint and fireAction depend on it.
			holdLock = controller.isLockHolder(Thread.currentThread());
		}
		
        // While active2 is false, changes are not added to the dirty range either.
        if (!active2) {
			return;
		}
        StyleChangeEvent change = null;
        AttributeUtil buf = document.getAttributeUtil();
		if (null != buf) {
            extendDirtyRange(dt);
			if (holdLock) {
                change = computeChange(buf);
			}
		}

		Rectangle c_r = null;
		boolean areaSet = false; // the given area differs from the visible one

		// The given area replaces visibleRect only during the selection and layout work. It is
		// restored before painting, so painting always uses visibleRect.
		if (areaSet = !r.equals(visibleRect)) {
			c_r = new Rectangle(visibleRect);
			visibleRect.setBounds(r);
		}
		
		// Selection painting differs on the thread named "evalThread", compared ignoring case. The
		// repaint thread is not woken from it.
		boolean dragField = (Thread.currentThread().getName().equalsIgnoreCase("evalThread"));
		if (rev) {
            if (dt != null && this.selection2.hasChanges()) {
                selection2.selectRange(selection2.minRow(), selection2.maxRow());
			}
            layout2.update(dt, document);
		} else {
			if (this.selection2.hasChanges()) {
				if (dragField && this.selection2.isComponentSelected()) {
					paintOverlay();
					discardOverlay();
				} else if (this.selection2.isComponentSelected()) {
					paintOverlay();
				} else {
                    this.selection2.selectRange(this.selection2.minRow(), this.selection2.maxRow());
				}
			}
		}
		
		if (areaSet) {
			visibleRect.setBounds(c_r);
		}

        if (offscreenImage2 != null) {
			if (doRepaint) {
                Graphics g = offscreenImage2.getGraphics();
                controller.getExtensions().paintBackground((Graphics2D)g);
                controller.getExtensions().paintDecorations((Graphics2D)g);
                layout2.paint(visibleRect, dt, g, document);
				g.dispose();
			}
			// paint selections
            if (this.selection2.hasChanges()) {
				if (dragField) {
                    this.selection2.paintDragSelection(this.selection2.minRow(), this.selection2.maxRow(), 1);
				} else if (this.selection2.isComponentSelected()) {
                    this.selection2.setActiveHandler(activeDrag, this.selection.anchorIndex);
				} else {
                    this.selection2.selectRange(this.selection2.minRow(), this.selection2.maxRow());
				}
			}
			
			if (holdLock) {
                // ONCHANGE fires at most once per history modification count.
                if (lastEventTime != controller.getHistory().getModificationCount()) {
                    lastEventTime = controller.getHistory().getModificationCount();
                    controller.getExtensions().fireEvent("ONCHANGE");
				}
				
                if (animated && null != repaintThread && !dragField) {
                    this.repaintThread.requestRepaint();
				}
                canvas.paintImmediately(canvas.getVisibleRect());
			}
		}

        // A false editable flag, set by refresh, suppresses fireAction and updateSelection for
        // exactly one call.
        if (!editable) {
			editable =  true;
		} else {
			if (holdLock || areaSet) {
                fireAction();
			}
			ScrollTarget headTarget;
            if (dt != null && (((headTarget = dt.getKind()) == ScrollTarget.PAGES_ADDED)
					|| headTarget == ScrollTarget.PAGES_REMOVED
					|| headTarget == ScrollTarget.PAGES_MODIFIED)) {
				updateSelection(dt.getPages(), !holdLock && !areaSet);
			} else if (holdLock || areaSet) {
                updateSelection((Page[])null, false);
			}
		}
		// Listeners are notified only after painting and selection updates are done.
		if (null != change) {
			this.fireChange(change);
		}
	}
	
	/**
	 * Returns a change event if the styles changed since the last call, otherwise null.
	 */
    private StyleChangeEvent computeChange(final AttributeUtil buf) {
        // An event is produced only when this sum differs from the one seen on the previous call.
        long changeID = buf.getVersion() + controller.getHistory().getModificationCount();
        if (lastScrollTime != changeID) {
            this.lastScrollTime = changeID;
            markRedraw(buf.getChanges(true), buf);
            return new StyleChangeEvent(buf);
		}
		return null;
	}

	/**
	 * Invalidates the style bindings of the elements in the dirty range and resets the range.
	 */
    private void markRedraw(ChangeSet cmds, AttributeUtil buf) {
        if ((null != cmds) && !cmds.isEmpty() && (this.anchorOffset < this.edit)) {
            int docSize = this.document.getLength();
            if (this.edit > docSize) {
                this.edit = docSize;
			}
            if (this.anchorOffset < 0) {
                this.anchorOffset = 0;
			}
            StyleScope lastScope = null;
            IdentityHashMap attMap = new IdentityHashMap<>(cmds.size() * 2);
            // Walks the dirty range backwards, from edit - 1 down to anchorOffset. Consecutive
            // elements sharing one style scope are handled once.
            for (int i = this.edit; --i >= this.anchorOffset;) {
                DocumentElement el = this.document.getElement(i);
                StyleScope elCon;
                if ((null != el) && (null != (elCon = el.getStyleScope())) && (lastScope != elCon)) {
                    lastScope = elCon;
                    StyleBinding first = null;
                    StyleBinding st;
                    StyleScope scope;
                    for (; (null != (st = buf.findBinding(elCon, true))) && (null != (scope = st.getScope()))
                            && (null == attMap.put(st, Boolean.TRUE)); elCon = scope.getParent()) {
                        st.invalidate();
                        if (!scope.isInherited()) {
                            // A non-inherited scope moves the walk to the binding's start, so the
                            // elements it covers are skipped.
                            i = st.getStartOffset(this.document);
						} else {
                            switch (st.getKind()) {
                            case 0:
                            case 1:
                                if (null == first) {
                                    i = st.getStartOffset(this.document);
								}
                                first = st;
                                break;
                            default:
                                break;
							}
						}
					}
				}
			}
		}
		// The dirty range is always reset, even when nothing was invalidated.
		this.edit = 0;
		this.anchorOffset = Integer.MAX_VALUE;
	}
	
	/**
	 * Extends the dirty range to include the given change.
	 */
    private void extendDirtyRange(ScrollTarget dt) {
        if (null != dt) {
            int from = dt.getOffset();
            // The range only grows. For example, starting from the empty range, a change at 12 of
            // length 3 gives 12..15. A later change at 5 of length 0 gives 5..15.
            if (anchorOffset > from) {
                anchorOffset = from;
			}
            int to = from + dt.getLength();
            if (edit < to) {
                edit = to;
			}
		}
	}	
	
	public void focusCanvas() {
        canvas.focusEditor(true);
	}

	
	/**
	 * This method sets whether line numbers are visible.
	 * @param visible
	 */
    public void setLineNumbersVisible(boolean visible) {
        this.lineNumbersVisible = visible;
        if (visible) {		//add line number
            if (controller.getGutterMode() == 0) {
				return; //addition not necessary
			}
			// update margin to "enlarge"
            margins.right += controller.getGutterWidth();
			
            resizeListener.componentResized(null);
            controller.getGutter().showLineNumbers();
        } else {			//remove line numbers
            if (controller.getGutterMode() == 0) {
				return; //removal not necessary
			}
            margins.right = 1;
            resizeListener.componentResized(null);
		}
	}
	
	/**
	 * Adjusts the right margin when the gutter mode changes.
	 */
    public void updateGutter(int arguID, int argoID) {
		
        if (arguID != argoID) {
			boolean updateMargin = true;
            // Going from 0 to a non-zero mode widens the margin. Changing between non-zero modes
            // only refreshes the markers, without a resize or repaint.
            if (arguID != 0) {
				
                if (argoID == 0) {
                    margins.right += controller.getGutterWidth();
				} else {
					updateMargin = false;
				}
				
                controller.getGutter().refreshMarkers();
			} else {
				
                margins.right = 1;
			}
			
            if (updateMargin) {
                resizeListener.componentResized(null);
				repaint();
			}
		}
	}

	/**
	 * Creates the resize handler, enables input and registers the layout listener.
	 */
    protected void setupComponents() {
        resizeListener = new ResizeHandler(this);
		
        setInputEnabled(true);
        layout2.addLayoutListener(accessHelper);
	}
	
    public void addPopupMenu(PopupMenu pm) {
        canvas.add(pm);
	}
	
	public void removePopupMenu(PopupMenu pm) {
        canvas.remove(pm);
	}
	
	public void setScrollBar(JScrollBar sb) {
        scrollBar =sb;
	}
	
	/**
	 * Transfers the document layout to view space.
	 */
    protected Rectangle toViewRect(Rectangle r) {
        return new Rectangle(visibleRect.x + (r.x - margins.left), visibleRect.y + r.y, r.width, r.height);
	}
	
	protected Point toViewPoint(Point p) {
        return new Point(visibleRect.x + (p.x - margins.left), visibleRect.y + p.y);
	}
	
	/**
	 * Transfers view layout coordinates to document layout coordinates.
	 */
    protected Rectangle toDocRect(Rectangle r) {
        if (r != null && visibleRect != null) {
            // A null rectangle gives null.
            return new Rectangle(r.x - visibleRect.x + margins.left, r.y - visibleRect.y, r.width, r.height);
		}
		return null;
	}
	
	protected Point toDocPoint(Point p) {
        return new Point( p.x - visibleRect.x + margins.left, p.y - visibleRect.y);
	}
	
	/**
	 * Returns the location of the caret as a <code>Point</code> in document space.
	 */
    public Point getCaretPoint() {
        Rectangle marker = layout2.getCaretBounds(selection2.getCaret(), document);
        return toDocPoint(new Point(marker.x, marker.y));
	}
	
	public boolean isReady() {
        return controller.isReady();
	}
}
