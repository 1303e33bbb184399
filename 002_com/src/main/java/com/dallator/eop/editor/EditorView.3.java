package com.dallator.eop.editor;

import com.dallator.eop.editor.document.ChangeTracker;
import com.dallator.eop.editor.document.EditActions;
import com.dallator.eop.editor.document.EditCommand;
import com.dallator.eop.editor.document.EditableTextModel;
import com.dallator.eop.editor.document.Page;
import com.dallator.eop.editor.document.ScrollTarget;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.document.node.DocumentNode;
import com.dallator.eop.editor.document.node.ElementData;
import com.dallator.eop.editor.document.node.ElementState;
import com.dallator.eop.editor.layout.CharacterLocator;
import com.dallator.eop.editor.layout.LayoutEngine;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusListener;
import java.awt.event.MouseWheelListener;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class EditorView extends JComponent implements Accessible, EditorObserver, MouseWheelListener {

	public final boolean					allowsDrop		= false;
	private String									evalMarker		= "*";
	private final int								defaultSize		= 32;
	private final Color						highlightColor	= new Color(255, 200, 200);


	private boolean								selectionChanged= false;
	private int 										lastX					= 0;
	private int 										anchorOffset	= Integer.MAX_VALUE;

	TooltipHandler								mouseHandler	= null;
	CursorTool										activeDrag		= null;
	LayoutEngine 									layout				= null;
	boolean										autoScroll		= true;
	boolean										animated		= false;
	protected final int				scrollStep		= 1;
	protected boolean							modified		= false;
	protected KeyHandler[]				keyActions		= {new EnterKeyHandler( ), new AccessibleEditorPanel( )};
	InputHandler              selection       = null;
	private Vector								keyListeners;
	private Vector								mouseListeners;
	private Vector								motionListeners;
	private Vector								actionListeners;
	private Vector								errorRanges;
	protected EditorContext		controller		= null;
	protected DocumentCanvas			canvas				= null;
	protected Insets							margins				= null;
	protected CharacterLocator		layout2				= null;
	protected TextDocument				document			= null;
	protected InputHandler				selection2		= null;
	protected CaretAnimator				activeTool		= null;
	protected Image								offscreenImage2 = null;
	protected Image               backBuffer      = null;
	private Image									offscreenImage = null;
	private Image									demoImage				= null;
	BackgroundThread							repaintThread;
	private boolean								backupStale		= false;
	private boolean								closing				= false;
	private boolean								ready					= false;
	protected Rectangle						visibleRect		= new Rectangle(0, 0, 0, 0);
	protected KeyInputHandler			accessHelper	= new KeyInputHandler( );
	protected int									defaultHeight	= 102;
	private ResizeHandler					resizeListener = null;
	private long										lastEventTime	= 0L;

	private boolean								inCustomTag= false;

	// Inserts a typed character at the caret, replacing a selection if there is one, and records the edit.
	static boolean insertTypedChar(char typedChar, boolean doAppend, boolean doType, EditorContext controller) {
		Selection selection = controller.getSelection( );
		boolean abort = true;

		EditCommand command = null;
		Point position = null;
		if (doType) {
			char[] chars = new char[] { typedChar };
			if (selection.hasSelection( )) {
				if (null == position) {
					command = EditActions.create(3, 1, controller, selection.getPosition( ), selection.getLength( ), new String(chars));
				} else {
					command = EditActions.create(3, 1, controller, position.x, position.y - position.x, new String(chars));
				}
			} else {
				int selEnd = selection.getPosition( );
				if (null != position) {
					command = EditActions.create(3, 1, controller, position.x, position.y - position.x, new String(chars));
				} else {
					if (doAppend && selEnd != controller.getModel( ).getPage(selEnd).getEnd( ) - 1) {
						command = EditActions.create(3, 1, controller, selection.getPosition( ), 1, new String(chars));
					} else {
						if (typedChar != '\n') {
							selection.setPosition(controller.getModel( ).normalizePosition(selEnd));
						}
						command = EditActions.create(2, 2, controller, selection.getPosition( ), 1, new String(chars));
					}
				}
			}
		}

		Page page = controller.getModel( ).getPage(selection.getMark( ));
		ScrollTarget element = null;
        ChangeTracker tracker = controller.getChangeTracker( );
        // Remembers whether a batch was already open, so that only a batch opened here is closed
        // again further down.
        boolean isTracking = tracker.isBatching( );

        if (!selection.hasSelection( )) {
			if (controller.isTrackChangesEnabled( ) && !isTracking) {
				tracker.setBatching(true);
			}
		} else {
            if (!controller.isTrackChangesEnabled( )) {
                int start = selection.getPosition();
                int end = selection.getLength();
				element = controller.getModel( ).deleteRange(start, end);
                int pageStart = 0;
                Object start2 = null;
                if (null != element && null != (start2 = element.getUserData( )) && start2 instanceof Integer) {
                    pageStart = ((Integer) start2).intValue();
                }
                // The element returned by the delete may carry an Integer as user data. The caret
                // is moved back by that amount, or by 0 when there is none.
                selection.setPosition(selection.getPosition() - pageStart);
				controller.getViewManager( ).update(element, true, true, false);
				controller.getEditHandler( ).fireEvent("ONSELECTIONCHANGE");
                if (element == null) {
                    CaretAnimator caret = controller.getViewManager( ).getCaret( );
                    if (caret != null) {
                        caret.setPaused(true);
                    }
                    // The two moves cancel out and leave the caret where it started. The caret
                    // stays paused while they run, and the method returns before any character is
                    // inserted.
                    selection.moveTo(selection.getPosition()+1, true);
                    selection.moveTo(selection.getPosition()-1, true);
                    controller.getViewManager( ).update(element, false, true, true);
                    if (caret != null) {
                        caret.resume( );
                    }
                    return false;
                }
                abort = false;
                // When the deleted range spanned more than one page, the first page is refreshed
                // on its own as well.
                if (element.getPages( ).length > 1) {
					Page[] affected = {element.getPages( )[0]};
	                ScrollTarget firstPageInRange = new ScrollTarget(affected[0].getStart(), affected[0].getEnd() - affected[0].getStart(), affected, ScrollTarget.NORMAL);
	                controller.getViewManager( ).update(firstPageInRange, true, false, false);
                }
            } else {
				command = null;
                if (!isTracking) {
                    tracker.setBatching(true);
                }
				controller.getEditHandler( ).markDeleted(selection.getPosition( ), selection.getLength( ), true);
			}
		}
		int startPos = selection.getPosition( );
		boolean appended = false;
		int oldCount = controller.getModel( ).getPageCount( );
		if (typedChar == '\n' && startPos == controller.getModel( ).getPage(startPos).getEnd( ) - 1 && oldCount != controller.getModel( ).getPageCount( )) {
			appended = true;
		}
		// Only non-newline characters have their position normalized; a newline keeps the raw
		// caret position.
		if (typedChar != '\n') {
			startPos = controller.getModel( ).normalizePosition(startPos);
		}
		boolean noInsertLoop = false;
		// With change tracking on, a newline is recorded as a marked line break rather than
		// inserted as a character. noInsertLoop then skips markInserted below.
		if (controller.isTrackChangesEnabled( ) && typedChar == '\n') {
			selection.setPosition(startPos);
			controller.getEditHandler( ).markLineBreak(startPos);
			noInsertLoop = true;
		} else {
			if (controller.isTrackChangesEnabled( )) {
				abort = true;
				char[] chars = new char[] { typedChar };
				// The command was cleared during the tracked delete, so it is built again here.
				// abort stays true until insertChar returns an element, so a failed insert adds
				// nothing to the history.
				command = EditActions.create(2, 2, controller, selection.getPosition( ), 1, new String(chars));
			}

			element = controller.getModel( ).insertChar(startPos, typedChar, page);
			if (abort && null != element) {
                abort = false;
            }
        }
		controller.getModel( ).invalidate(startPos, null, false);
		if (!abort && null != command) {
			command.setSource((Object) null);
			controller.getChangeTracker( ).getHistory( ).add(command);
		}
		controller.getViewManager( ).update(element, true, false, false);

		if (controller.isTrackChangesEnabled( ) && !noInsertLoop) {
			controller.getEditHandler( ).markInserted(startPos, 1);
		}
		if (!isTracking) {
			tracker.setBatching(false);
		}

		if (appended) {
			if (element != null) {
				ScrollTarget firstPageInRange2 = new ScrollTarget(startPos + 1, 1, controller.getModel( ).getPages(startPos + 1, 1), ScrollTarget.NORMAL);
				controller.getViewManager( ).update(firstPageInRange2, true, true, false);
			}
		}

		CaretAnimator caret = controller.getViewManager( ).getCaret( );
		if (null != caret) {
			caret.setPaused(true);
		}
		// When nothing was inserted, or a tracked line break was placed, the selection is reset
		// and the model's updating flag is cleared. Otherwise the caret moves just past the new
		// character.
		if ((element == null) || (controller.isTrackChangesEnabled( ) && typedChar == '\n')) {
			selection.reset( );
            ((EditableTextModel) controller.getModel()).updating = false;
		} else {
			selection.moveTo(startPos + 1, true);
		}
		controller.getViewManager( ).update(element, false, true, true);
		if (null != caret) {
			final CaretAnimator f_caret = caret;
			// The caret is resumed through invokeLater, so it restarts only after events already
			// queued on the dispatch thread.
			Runnable task = new Runnable() {
				public void run() {
					f_caret.resume( );
				}
			};
			try {
				SwingUtilities.invokeLater(task);
			} catch (Exception ex) {
				ex.printStackTrace( );
			}
		}
		// Every path that reaches this point marks the model as modified, even when abort stayed
		// true.
		controller.getModel( ).getStatus( ).setModified(true);
		return true;
	}
	
	public void requestFocus() {
		super.requestFocus( );
		// The canvas is made visible before it is asked for focus, because an invisible component
		// cannot take focus.
		canvas.setVisible(true);
		canvas.requestFocus( );
	}
	
	public void hideCanvas() {
		canvas.setVisible(false);
	}
	
	public void startBlink() {
		if (animated && repaintThread == null) {
			repaintThread = new BackgroundThread(this);
			backupStale = false;
			repaintThread.start( );
		}
	}
	
	public void stopBlink() {
		if (animated && repaintThread != null && repaintThread.isAlive( )) {
			repaintThread.halt( );
			repaintThread.interrupt( );
			repaintThread = null;
			// While the caret is drawn into the back buffer, it is erased by copying the snapshot
			// image back over it.
			if (backupStale) {
				backupStale = false;
				Graphics g = offscreenImage2.getGraphics( );
				g.drawImage(offscreenImage, 0, 0, null);
				g.dispose( );
			}
		}
	}

	public Image getDemoImage() {
		return demoImage;
	}

	public Image getSnapshot() {
		return offscreenImage;
	}

	public Image getBackBuffer() {
		return offscreenImage2;
	}
	
	public void setCaretDrawn(boolean isDrawn) {
		backupStale = isDrawn;
	}
	
	public boolean isCaretDrawn() {
		return backupStale;
	}
	
	public void drawCaret(int pos) {
		Graphics g = canvas.getGraphics( );
		if (g != null) {
			Rectangle r = layout2.getCaretBounds(pos);
			g.setClip(0, 0, visibleRect.width, visibleRect.height);
			g.translate(-visibleRect.x, -visibleRect.y);
			try {
				// XOR mode lets a second draw at the same position erase the caret. The clip
				// covers only the viewport size, and the translate maps document coordinates into
				// it.
				g.setXORMode(Color.white);
				g.setColor(Color.GRAY);
				// The caret is always drawn 2 pixels wide, whatever width the layout reports.
				r.width = 2;
				((Graphics2D)g).draw(r);
			} catch (Exception ignore) {
			} finally {
				g.translate(visibleRect.x, visibleRect.y);
				g.dispose( );
			}
		}
		Toolkit.getDefaultToolkit( ).sync( );
		if (g != null) {
			g.dispose( );
		}
	}
	
	public void removeOverlay() {
		if (activeDrag != null) {
			// clearOverlay paints and repaints Swing state, so it runs on the event dispatch
			// thread.
			if( SwingUtilities.isEventDispatchThread( ) ) {
				clearOverlay( );
			} else {
				SwingUtilities.invokeLater( new Runnable() {
					public void run() {
						clearOverlay( );
					}
				});
			}
		}
	}

	public boolean hasOverlay() {
		return activeDrag != null;
	}

	private void clearOverlay() {
		if (activeDrag != null) {
			Graphics g = offscreenImage2.getGraphics( );
			activeDrag.draw(g);
			g.dispose( );
			g = null;
			repaint( );
			activeDrag = null;
			// autoScroll is switched back on whenever the drag overlay is dropped.
			autoScroll = true;
			refreshPage( );
		}
	}

	public void paintOverlay() {
		if (activeDrag != null) {
			Graphics g = offscreenImage2.getGraphics( );
			activeDrag.draw(g);
			g.dispose( );
			g = null;
		}
	}

	/**
	 * Drops the overlay without drawing into the back buffer or repainting.
	 */
	public void discardOverlay() {
		if (activeDrag != null) {
			activeDrag = null;
			autoScroll = true;
		}
	}

	public Rectangle getCharBounds(int pos) {
		return layout2.getBounds(pos);
	}

	public boolean isInteractive() {
		// True only while the mode equals the initial value 102; any other value passed to
		// setInteractionMode makes this false.
		return defaultHeight==102;
	}

	public void setInteractionMode(int mode) {
		defaultHeight = mode;
	}

	private void paintDemoMessage() {
		if (null==document || null==demoImage) return;
		Color bg = document.getBackgroundColor( );
		if (bg == null) {
			bg = Color.white;
		}
		Graphics g = demoImage.getGraphics( );
		g.setColor(bg);
		int w = demoImage.getWidth(null);
		int h = demoImage.getHeight(null);
		g.fillRect(0, 0, w, h);
		g.setColor(highlightColor);
		String text = "Demonstration time of 2 min. is over, editing is now disabled. Visit www.editor-vendor.example to purchase a license.";
		// The text is split on runs of whitespace. A token equal to evalMarker forces a line break
		// and is not drawn.
		String[] split = text.split("[\b\r\n\t\f ]+");
		int size = defaultSize;
		Font f;
		FontMetrics fm;
		int max = -1;
		do {
			f = new Font("SansSerif", Font.BOLD, size);
			fm = Toolkit.getDefaultToolkit( ).getFontMetrics(f);
			// The longest word is chosen once, measured at the starting size, and its index is
			// reused for every smaller size.
			if (max == -1) {
				int msfw = 0;
				for (int i = 0; i < split.length; i++) {
					int mfw = fm.stringWidth(split[i]);
					if (msfw < mfw) {
						msfw = mfw;
						max = i;
					}
				}
			}
			int mfw = fm.stringWidth(split[max]);
			// The size drops one point per pass until the longest word fits the width. It never
			// goes below 6: after a failed pass at 6 the loop ends with the 6-point font still
			// set.
			if (mfw > w) { size--; } else { break; }
		} while (size >= 6);
		g.setFont(f);
		int totalHeight = 0;
		int lineh = fm.getHeight( );
		// This first pass only counts lines for vertical centering. It must wrap exactly like the
		// drawing loop below, or the text drifts off centre.
		for (int i = 0; i < split.length; i++) {
			if (split[i].equals(evalMarker)) {
				i++;
			}
			int mlw = fm.stringWidth(split[i]);
			while (mlw < w && i < split.length - 1) {
				i++;
				if (split[i].equals(evalMarker)) { break; }
				int lw = fm.stringWidth(" " + split[i]);
				if (lw + mlw > w) { i--; break; }
				mlw += lw;
			}
			totalHeight += lineh;
		}
		// If the text is taller than the image, it starts at the top instead of above it.
		int offset = (h - totalHeight) / 2;
		if (offset < 0) {
			offset = 0;
		}
		// drawString takes a baseline, so the first line starts one ascent below the offset.
		int yPos = offset + fm.getAscent( );
		for (int i = 0; i < split.length; i++) {
			if (split[i].equals(evalMarker)) { i++; }
			StringBuffer sb = new StringBuffer( );
			int mlw = fm.stringWidth(split[i]);
			sb.append(split[i]);
			while (mlw < w && i < split.length - 1) {
				i++;
				if (split[i].equals(evalMarker)) { break; }
				int lw = fm.stringWidth(" " + split[i]);
				if (lw + mlw > w) { i--; break; }
				mlw += lw;
				sb.append(" ");
				sb.append(split[i]);
			}
			// Each line is centred on its own width.
			offset = (w - fm.stringWidth(sb.toString( ))) / 2;
			g.drawString(sb.toString( ), offset, yPos);
			yPos += lineh;
			sb = null;
		}
		g.dispose( );
		g = null;
	}

	public void enableDemoMessage() {
		// The demo flag is set even when there is no back buffer yet. The demo image is only built
		// when there is one, at the same size.
		closing = true;
		if (offscreenImage2 != null) {
			ready = true;
			int w = offscreenImage2.getWidth(null);
			int h = offscreenImage2.getHeight(null);
			demoImage = canvas.createImage(w, h);
			paintDemoMessage( );
			paintSegment(visibleRect, null, false, true, false);
			repaint( );
		}
	}

	public boolean isDemoShown() {
		return closing;
	}

	public void releaseResources() {
		try {
			if (animated && repaintThread != null && repaintThread.isAlive( )) {
				// The blink thread is stopped before the fields it draws into are cleared.
				stopBlink( );
				repaintThread = null;
			}
			controller = null;
			if (null != canvas) {
				canvas.release( );
				canvas.removeComponentListener(resizeListener);
				canvas.removeMouseListener(selection2);
				canvas.removeMouseMotionListener(selection2);
				canvas.removeKeyListener(selection2);
				if(mouseHandler != null) {
					canvas.removeMouseListener(mouseHandler);
					canvas.removeMouseMotionListener(mouseHandler);
				}
				canvas = null;
				resizeListener = null;
			}
			mouseHandler = null;
			removeMouseWheelListener(this);
			margins = null;
			layout2 = null;
			if (null != document) {
				document.dispose( );
				document = null;
			}
			if (selection2 != null) {
				selection2.release( );
				selection2 = null;
			}
			if (null != activeTool) {
				activeTool.dispose( );
				activeTool = null;
			}
			offscreenImage2 = null;
			visibleRect = null;
			accessHelper = null;
			if(keyListeners != null) {
				keyListeners.removeAllElements();
				keyListeners = null;
			}
			if (mouseListeners != null) {
				mouseListeners.removeAllElements();
				mouseListeners = null;
			}
			if (motionListeners != null) {
				motionListeners.removeAllElements();
				motionListeners = null;
			}
			if (actionListeners != null) {
				actionListeners.removeAllElements();
				actionListeners = null;
			}
			if (errorRanges != null) {
				errorRanges.removeAllElements();
				errorRanges = null;
			}
			selection = null;
			selection2 = null;
			keyActions = null;
			removeAll();
		} catch(Exception e) {}
	}

	/** Scrolls the given rectangle into view, on the event dispatch thread. */
	protected void scrollRectIntoView(Rectangle rect) {
		if(SwingUtilities.isEventDispatchThread()) {
			scrollRectToVisible(rect);
		} else {
			SwingUtilities.invokeLater(new ScrollRunnable(rect));
		}
	}

	public synchronized void addFocusListener(FocusListener l) {
		super.addFocusListener(l);
		// Listeners are also added to the canvas, which is the component that receives focus.
		if (canvas != null) {
			canvas.addFocusListener(l);
		}
	}

	public synchronized void removeFocusListener(FocusListener l) {
		super.removeFocusListener(l);
		if (canvas != null) {
			canvas.removeFocusListener(l);
		}
	}

	/**
	 * Carries the rectangle to the event dispatch thread for scrollRectToVisible.
	 */
	class ScrollRunnable implements Runnable {
		Rectangle bounds;

		ScrollRunnable(Rectangle r) {
			bounds = r;
		}
		
		public void run() {
			scrollRectToVisible(bounds);
		}
	}

	class CaretListener implements ActionHandler {
		

		public void onCaretMoved(SelectionEvent event) {
			int pos = event.getPosition( );
			Rectangle rect = layout2.getBounds(pos, document);
			scrollRectIntoView(rect);
			
			// Enter and leave events fire only when the state changes. inCustomTag holds the state
			// seen at the previous caret move.
			boolean isInCustomTag = isInCustomTag(pos);
			if (isInCustomTag && !inCustomTag) {
				controller.getEditHandler().fireEvent("ONCARETENTERCUSTOMTAG");
				inCustomTag = true;
			} else if (!isInCustomTag && inCustomTag) {
				controller.getEditHandler().fireEvent("ONCARETLEAVECUSTOMTAG");
				inCustomTag = false;
			}
			selectionChanged = true;
		}
				
		// Whether one of the nodes enclosing the position is a custom tag.
		private boolean isInCustomTag(int pos) {
			ElementData handler = null;
			DocumentNode node = (DocumentNode) document.getLeaf(pos) .getParent();
			for (;null != node; node = (DocumentNode) node.getParent()) {
				if (node.isElement()) {
					String tagName = node.getTagName( );
					if (controller.getCustomTags().contains(tagName)) {
						// The leaf before pos is looked up at most once and only when pos is past
						// the start offset, so pos - 1 never goes before it.
						if (node instanceof ElementState || (document.getStartOffset( ) < pos && (null != handler ? handler.isInside(node) : (handler = document.getLeaf(pos - 1) .getParent( ) ).isInside(node)))) {
							break;
						}
					}
				}
			}
			// The loop ends with a non-null node only by breaking on a match.
			return (null != node);
		}
	}

}
