package com.dallator.eop.editor;

import com.dallator.eop.editor.document.ScrollTarget;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.document.ViewLoader;
import com.dallator.eop.editor.layout.CharacterLocator;
import com.dallator.eop.editor.layout.ScrollableViewModel;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.util.Vector;
import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;

/**
 * Editor view that paints the document and handles its input.
 */
public class EditorView extends JComponent implements Accessible, EditorObserver,
		MouseWheelListener {

	private final int defaultSize = 32;

	private final Color highlightColor = new Color(0xffc8c8);

	/**
	 * Base for delegates that handle key events.
	 */
	abstract class KeyHandler {
		public abstract void handleKey(KeyEvent e);
	}

	private int lastX;

	private int anchorOffset = Integer.MAX_VALUE;

	int selectedIndex = -1;

	/** is the editor read only? */
	boolean readOnly = false;

	boolean editable = true;

	/** animation is currently performed ? */
	boolean animated = false;

	protected final int scrollStep = 1;

	protected boolean modified = false;

	private Vector keyListeners;

	/** our controller */
	protected EditorContext controller = null;

	/** the component the document is painted on */
	protected DocumentCanvas canvas = null;

	/** margins around the text */
	protected Insets margins = null;

	/** our current display manager for the view */
	protected CharacterLocator layout2 = null;

	/** the document model we render */
	protected TextDocument document = null;

	/** our input handler */
	protected InputHandler selection2 = null;

	/** caret animation */
	protected CaretAnimator activeTool = null;

	/** offscreen buffer for rendering the text onto */
	protected Image offscreenImage2 = null;

	/** offscreen image filling the left margin */
	protected Image leftGutterBuffer = null;

	/** offscreen image filling the right margin */
	protected Image backBuffer = null;

	/** buffer created while the animation is used */
	private Image offscreenImage = null;

	/** buffer created while the animation is used, filled with the background */
	private Image demoImage = null;

	/** animation thread */
	BackgroundThread repaintThread;

	private boolean backupStale = false;

	private boolean closing = false;

	private boolean ready = false;

	/**
	 * the area of the canvas that is currently being viewed
	 */
	protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

	protected JScrollBar scrollBar = null;

	protected int defaultHeight = 102;

	private boolean inCustomTag = false;

	/** set once the canvas has been laid out; painting waits for it */
	boolean active2 = false;

	/**
	 * Handler used to change the document canvas size.
	 */
	protected static class ResizeHandler extends ComponentAdapter {
		// true until the first layout has been done
		boolean firstLayout;

		// our view
		private final EditorView view;

		/**
		 * Default constructor.
		 * 
		 * @param view
		 *            view being resized
		 */
		protected ResizeHandler(EditorView view) {
			super();

			this.view = view;
			firstLayout = true;
		}

		/**
		 * Relayout the canvas later on the event thread.
		 * 
		 * @param e
		 *            event triggering the action
		 */
		public void componentResized(final ComponentEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The event may be null, since the canvas size setters pass null. Relayout
					// never reads it.
					relayout(e);
				}
			});
		}

		/**
		 * Recreate the buffers and relayout the document for the new canvas
		 * size.
		 * 
		 * @param e
		 *            event triggering the action
		 */
		final void relayout(ComponentEvent e) {
			// on resize we need to create our buffers
			try {
				// The loader is created and bound to this view once. A failure is printed and
				// layout goes on without it.
				if (view.controller.getViewLoader() == null) {
					view.controller.setViewLoader(new ViewLoader(view, view.controller
							.getLoaderSpec()));
				}

				if (view.controller.getViewLoader().getEditor() == null) {
					view.controller.getViewLoader().setEditor(view);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			// This is set before the graphics check, so it is true even if no layout happens yet.
			view.active2 = true;

			// wait until we are on screen to do our layout
			if (view.canvas.getGraphics() == null) {
				// Nothing is laid out until the canvas has graphics. The canvas setters have
				// already cached the new size, so only a later size change brings the layout back
				// here.
				return;
			}

			// previous size
			Rectangle sz0 = new Rectangle(view.visibleRect);

			// Visible text width is the canvas width minus both margins minus one. Example: canvas
			// 500, margins 10 and 10 give 479.
			view.visibleRect.width = view.canvas.getSize().width
					- ( view.margins.left + view.margins.right) - 1;

			if (view.visibleRect.width < 0) {
				view.visibleRect.width = 1;
			}

			int width = view.visibleRect.width;

			// we use a seperate gutter component
			if (view.controller.hasGutter()) {
				// Only the text buffer gets the gutter width added. The layout view size below
				// uses the width without it.
				width += view.controller.getGutterWidth();
			}

			view.visibleRect.height = view.canvas.getSize().height;

			if( view.visibleRect.height <= 0) {
				view.visibleRect.height = 1;
			}

			// previous view size
			Dimension docSize0 = (Dimension) view.layout2.getViewSize().clone();

			view.layout2.setViewSize(new Dimension(view.visibleRect.width,
					view.visibleRect.height));

			// If our size has really changed, then we must reformat all of the
			// lines to reflect the change inside the loaded document.
			if ( !view.visibleRect.equals(sz0)) {
				if (view.activeTool != null) {
					view.activeTool.setBounds(view.margins.left, 0,
							view.visibleRect.width + 2, view.visibleRect.height);
				}

				// did we have a previous screen of graphics?
				boolean initPos = (view.offscreenImage2 != null);

				// tell the text renderer to reformat th text
				view.layout2.setDocumentSize(new Dimension(view.visibleRect.width,
						view.visibleRect.height));

				// Width can still be 0 here, because the clamp above only catches negatives.
				// Example: canvas 21 with margins 10 and 10 gives 21 - 20 - 1 = 0. The text buffer
				// is then dropped, and paintComponent draws nothing until a wider relayout.
				if ((view.visibleRect.width <= 0) || (view.visibleRect.height <= 0)) {
					view.offscreenImage2 = null;
					return;
				}

				try {
					view.offscreenImage2 = view.canvas.createImage(width,
							view.visibleRect.height);

					// create our left margin image buffer
					if (view.margins.left > 0) {
						view.leftGutterBuffer = view.canvas.createImage(
								view.margins.left, view.offscreenImage2
										.getHeight(null));

						Graphics dc = view.leftGutterBuffer.getGraphics();
						dc.setColor(view.document.getBackgroundColor());
						dc.fillRect(0, 0, view.margins.left, view.offscreenImage2
								.getHeight(null));
						dc.dispose();
					}
					else {
						view.leftGutterBuffer = null;
					}

					// create our right margin image buffer
					if (view.margins.right > 0) {
						// With the usual width the right buffer is 2 pixels wide. Example: canvas
						// 500, margins 10 and 10, visible width 479 gives 500 + 1 - (10 + 10 +
						// 479) = 2.
						int w = view.canvas.getSize().width + 1
								- ( view.margins.left + view.margins.right + view.visibleRect.width);

						// Width was clamped up to 1, so w can come out at zero or below.
						if (w <= 0) {
							w = 1;
						}

						view.backBuffer = view.canvas.createImage(w,
								view.offscreenImage2.getHeight(null));

						Graphics dc = view.backBuffer.getGraphics();
						dc.setColor(view.document.getBackgroundColor());
						dc.fillRect(0, 0, view.margins.right + 1, view.offscreenImage2
								.getHeight(null));
						dc.dispose();
					}
					else {
						view.backBuffer = null;
					}

					// create the buffers used by the animation
					if (view.animated) {

						// Reset the animation thread before its buffers are replaced.
						if (view.repaintThread != null) {
							view.repaintThread.reset();
						}

						int backWidth = view.offscreenImage2.getWidth(null);
						int backHeight = view.offscreenImage2.getHeight(null);

						view.offscreenImage = view.canvas.createImage(backWidth,
								backHeight);
						view.demoImage = view.canvas.createImage(backWidth,
								backHeight);

						// fill with background color at start
						Graphics g = view.demoImage.getGraphics();

						g.setColor(view.document.getBackgroundColor());
						g.fillRect(0, 0, backWidth, backHeight);
						g.dispose();
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// While closing, the scroll, repaint, caret update and setReady below are all
				// skipped.
				if (view.closing) {
					view.enableDemoMessage();
					return;
				}
				else {
					// scroll to the document start or to the caret position
					try {
						// Scroll to the document start the first time buffers are made. Later,
						// only a width change scrolls back to the caret, since only width reflows
						// the lines.
						if (initPos == false) {
							ScrollTarget caret = new ScrollTarget(
									ScrollTarget.DOCUMENT_START);
							view.layout2.scrollTo(caret, view.document);
						}
						else if (view.visibleRect.width != sz0.width) {
							ScrollTarget caret = new ScrollTarget(view.document
									.getCaretRow(), view.document.getCaretColumn(),
									view.document.getOffset(view.document.getCaretRow(), view.document
													.getCaretColumn()), ScrollTarget.CARET);
							view.layout2.scrollTo(caret, view.document);
						}
					}
					catch (Exception ex) {
					}
				}
			}
			else if ( !view.layout2.getViewSize().equals(docSize0)) {
				ScrollTarget caret = new ScrollTarget(view.document
						.getCaretRow(), view.document.getCaretColumn(),
						view.document.getOffset(view.document.getCaretRow(), view.document
										.getCaretColumn()), ScrollTarget.CARET);
				view.layout2.scrollTo(caret, view.document);
			}

			if (view.closing) {
				return;
			}

			// the whole document fits - reset the viewport to the top
			if (view.layout2.getDocumentSize().height <= view.visibleRect.height) {
				view.visibleRect.y = 0;
				// The layout must be a ScrollableViewModel here, because this cast is outside any
				// try.
				ScrollableViewModel sm = (ScrollableViewModel) view.layout2;
				sm.setViewport(view.visibleRect);
			}

			try {
				view.editable = true;

				// force a repaint
				if (firstLayout) {
					// The first paint starts at row 0 but keeps the caret column.
					ScrollTarget caret = new ScrollTarget(0, view.document
							.getCaretColumn(), view.document.getOffset(0,
							view.document.getCaretColumn()),
							ScrollTarget.LINE_START);

					// firstLayout is cleared only if this paint does not throw. A failed first
					// paint is retried on the next relayout.
					view.paintSegment(sz0, caret, false, true, false);
					firstLayout = false;
				}
				else {
					view.paintSegment(sz0, null, false, true, view.isInteractive());
				}
			}
			catch (Exception exc) {
			}

			// let the active CARET tool know that we moved it
			if ((view.activeTool != null)
					&& (( view.visibleRect.x != sz0.x) || ( view.visibleRect.y != sz0.y))) {

				try {
					int offset = view.selection2.getCursor();
					view.activeTool.setCaret(view.toDocRect(view.layout2
							.locateCaret(offset)), true);
				}
				catch (Exception ex) {
				}
			}

			try {
				if (view.canvas.isFocusOwner()) {
					view.selection2.updateSelection(true);
				}
			}
			catch (Exception ex) {
			}

			// This is the last step. It is reached only when the canvas had graphics and the view
			// is not closing.
			synchronized (view.controller) {
				view.controller.setReady(true);
			}
		}
	}

	/**
	 * Component the document is painted on; handles keys, focus, input
	 * methods and drag and drop.
	 */
	protected static class DocumentCanvas extends JComponent implements
			Accessible, FocusListener {

		/**
		 * Updates the drag cursor when the user action changes.
		 */
		class DragSourceHandler implements DragSourceListener {

			public void dragDropEnd(DragSourceDropEvent dsde) {
			}

			public void dragEnter(DragSourceDragEvent dsde) {}

			public void dragOver(DragSourceDragEvent dsde) {}

			public void dragExit(DragSourceEvent dsde) {}

			/**
			 * Update dcanvas cursor for actions.
			 * 
			 * @param dsde
			 *            drag source
			 */
			public void dropActionChanged(DragSourceDragEvent dsde) {
				DragSourceContext dsContext = dsde.getDragSourceContext();
				int dropAction = dsde.getUserAction();
				if (dropAction == DnDConstants.ACTION_LINK) {
					dsContext.setCursor(DragSource.DefaultLinkDrop);
				}
				else if (dropAction == DnDConstants.ACTION_MOVE) {
					dsContext.setCursor(DragSource.DefaultMoveDrop);
				}
				else if (dropAction == DnDConstants.ACTION_COPY) {
					dsContext.setCursor(DragSource.DefaultCopyDrop);
				}
			}
		}

		/**
		 * Turns committed input method text into key typed events.
		 */
		public class InputMethodHandler implements InputMethodListener {

			public void inputMethodTextChanged(InputMethodEvent evt) {
				// dragAllowed false or read-only drops all input method text.
				if ( !dragAllowed || view.readOnly) {
					return;
				}

				if ( !evt.isConsumed()) {
					AttributedCharacterIterator iter = evt.getText();
					int committedCharCount = evt.getCommittedCharacterCount();

					if (iter != null) {
						iter.first();

						char c = iter.current();

						// One KEY_TYPED event per committed character. Uncommitted composed text
						// is ignored.
						while (committedCharCount > 0) {
							java.awt.event.KeyEvent keyEvent = new java.awt.event.KeyEvent(
									view.getCanvas(), java.awt.event.KeyEvent.KEY_TYPED,
									EventQueue.getMostRecentEventTime(),
									0, 0, c);

							// This goes through this canvas's own key processing, so it reaches
							// processComponentKeyEvent like typed keys.
							processKeyEvent(keyEvent);
							c = iter.next();
							committedCharCount--;
						}
					}

					// The event is consumed even when it carried no text.
					evt.consume();
				}
			}

			public void caretPositionChanged(InputMethodEvent evt) {
			}
		}

		/*
		 * Drag & Drop
		 */
		boolean dragAllowed = true;

		private DragSource dragSource;

		private java.awt.dnd.DragGestureListener dragGestureHandler;

		private DragSourceListener dragSourceHandler;

		private int dragActions = DnDConstants.ACTION_COPY_OR_MOVE;

		private int dragEndIndex = DnDConstants.ACTION_COPY_OR_MOVE;

		private DropTarget dropTarget;

		private DropTargetListener dropTargetHandler;

		// true when running on a Mac
		private boolean dragEnabled = false;

		boolean dragInProgress = false;

		/*
		 * Input method handling.
		 */
		private InputMethodRequests inputMethodRequests = null;

		private InputMethodHandler inputMethodHandler = null;

		// cached previous canvas size
		private Dimension lastSize = new Dimension(-100, -100);

		DragGestureRecognizer dragRecognizer;

		private final EditorView view;
		
		/**
		 * Default constructor,
		 * 
		 * @param outer
		 *            containing class
		 */
		public DocumentCanvas(EditorView outer) {
			super();

			view = outer;

			setOpaque(true);
			setBackground(view.controller.getTheme().getBackgroundColor());

			setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR));

			// enable input method
			inputMethodHandler = new InputMethodHandler();
			addInputMethodListener(inputMethodHandler);
			addFocusListener(this);

			// register the keyboard processing mechanism
			enableEvents(AWTEvent.KEY_EVENT_MASK);

			// register mouse events
			enableEvents(AWTEvent.MOUSE_EVENT_MASK);

			String jv = System.getProperty("java.version");

			// from Java 1.4 on, make the canvas focusable and keep the focus
			// traversal keys for the editor, through reflection
			if ( !jv.startsWith("1.0") && !jv.startsWith("1.1")
					&& !jv.startsWith("1.2") && !jv.startsWith("1.3")) {
				try {
					{
						Class[] paramTypes = {Boolean.TYPE};
						java.lang.reflect.Method m = this.getClass().
								getMethod("setFocusable", paramTypes);
						m.invoke(this, new java.lang.Object[] {new Boolean(true)
												});

						m = this.getClass().
								getMethod("setFocusTraversalKeysEnabled", paramTypes);
						// With traversal keys disabled, Tab and Shift-Tab arrive as key events for
						// the editor instead of moving focus.
						m.invoke(this,
								new java.lang.Object[] {new Boolean(false)
												});
					}
				}
				catch (Exception e) {
					System.err
							.println("unable to reset focus handling for java version "
									+ jv);
					e.printStackTrace();
				}

			}

			requestFocus();

			dragSource = DragSource.getDefaultDragSource();
			dragGestureHandler = new DragStarter();
			dragSourceHandler = new DragSourceHandler();
			dropTargetHandler = new DropHandler();

			dragRecognizer = dragSource
					.createDefaultDragGestureRecognizer(this, dragActions,
							dragGestureHandler);

			// Drops accept the same copy-or-move actions that drags offer.
			dropTarget = new DropTarget(this, dragEndIndex, dropTargetHandler,
					true);

			try {
				// If os.name can't be read, this stays false and the non-Mac caret and key mapping
				// are used.
				dragEnabled = System.getProperty("os.name").toLowerCase()
						.indexOf("mac") != -1;
			}
			catch (Exception ex) {
			}
		}

		/**
		 * Detach notifications to centralize our clean-up.
		 */
		void detachListeners() {
			// After this the canvas no longer gets focus, input method or drag and drop callbacks.
			// The nulled fields are not recreated, except inputMethodRequests.
			removeFocusListener(this);

			// bring down our tool-tip
			view.selection2.toolTip.setComponent(null);

			// remove our input and drag and drop mechanisms
			removeInputMethodListener(inputMethodHandler);
			dragRecognizer.removeDragGestureListener(dragGestureHandler);
			dropTarget.removeDropTargetListener(dropTargetHandler);

			inputMethodHandler = null;
			dragGestureHandler = null;
			dragSource = null;
			dropTarget = null;
			dragSourceHandler = null;
			dropTargetHandler = null;
			dragRecognizer = null;
			inputMethodRequests = null;
		}

		/**
		 * Get registered input method handler.
		 * 
		 * @return input method handler for component
		 */
		public InputMethodRequests getInputMethodRequests() {
			// Created on first request and kept.
			if (inputMethodRequests == null) {
				inputMethodRequests = new InputRequestsAdapter();
			}

			return inputMethodRequests;
		}

		/**
		 * Make sure we update the tool-tip tool as appropriatly.
		 * 
		 * @param ui
		 *            new swing UI
		 */
		protected void setUI(ComponentUI ui) {
			super.setUI(ui);

			view.selection2.toolTip.updateUI();
		}

		/**
		 * update our graphics.
		 * 
		 * @param gc
		 *            graphics context to use for update
		 */
		public void update(Graphics gc) {
			paint(gc);
		}

		/**
		 * Activate the view and request the focus.
		 * 
		 * @param clicking
		 *            true to request the focus in the window without looking
		 *            for an enclosing applet
		 */
		void focusEditor(boolean clicking) {
			// Mark the view dirty before activating it.
			view.dirty = true;

			view.setActive(true);

			if (clicking == true) {
				this.requestFocusInWindow();
			}
			else {

				// Climb the parents looking for an applet. If none is found the loop ends at null,
				// and the window-level request below is used.
				Container c = this;
				// find the applet in which this component is running

				while (null != c) {

					if (c instanceof JApplet) {

						( (JApplet) c).requestFocus();
						break;
					}
					c = c.getParent();
				}

				if ( ! (c instanceof JApplet)) {
					this.requestFocusInWindow();
				}
			}
		}

		/**
		 * Get the accessible context of the canvas.
		 * 
		 * @return accessibility facts about the class
		 */
		public synchronized AccessibleContext getAccessibleContext() {
			// Created once. The method is synchronized so two callers can't make two contexts.
			if (accessibleContext == null) {
				accessibleContext = new AccessibleEditorText(this);
			}

			return accessibleContext;
		}

		/**
		 * Paint the doc area of the edit window into the provided graphics
		 * surface.
		 * 
		 * @param gc
		 *            graphics context to use for repainting
		 */
		public synchronized void paintComponent(Graphics gc) {
			// Skip painting until relayout has set active2 and made the text buffer, and while the
			// canvas is not showing.
			if ( !view.active2 || view.offscreenImage2 == null
					|| !this.isShowing()) {
				return;
			}

			// apply the rendering settings to the graphics
			view.controller.getDispatcher().applyRenderingHints((Graphics2D)gc);
			view.controller.getDispatcher().applyRenderingClip((Graphics2D)gc);

			// was the caret visible before painting?
			boolean activateCaret = false;

			// Hide the caret while painting. It is restarted at the end only if it was visible and
			// the canvas still has focus.
			if (( (view.activeTool != null)) && view.isActive()) {
				activateCaret = view.activeTool.isVisible();
				if (activateCaret) {
					view.activeTool.pause();
				}

				view.activeTool.setVisible(false);

				// create our CARET
			}
			else if ((view.activeTool == null)) {
				if (dragEnabled) {
					view.activeTool = new MacCaretAnimator(this);
				}
				else {
					view.activeTool = new DefaultCaretAnimator(this);
				}

				view.activeTool.setBounds(view.margins.left, 0,
						view.visibleRect.width + 2, view.visibleRect.height);

				view.activeTool.setColor(view.controller.getColors()
						.getCaretColor());
				view.selection2.selectRow(view.selection2.minRow(), false);
				view.selection2.ensureCaretVisible();

				view.activeTool.pause();
				view.activeTool.start();

				activateCaret = false;
				view.activeTool.setVisible(false);
			}

			// draw the left margin
			if ((view.margins.left > 0) && (view.leftGutterBuffer != null)) {
				gc.drawImage(view.leftGutterBuffer, 0, 0, null);
			}

			// fill the right side of the display with the user's background
			// color
			if ((view.margins.right > 0) && (view.backBuffer != null)) {
				// The right buffer starts one pixel left of the text area's end. Example: 10 + 10
				// + 479 - 1 = 498, so the 2-pixel buffer covers 498 and 499 of a 500-pixel canvas.
				gc.drawImage(view.backBuffer, view.margins.left
						+ view.margins.right + view.visibleRect.width - 1, 0,
						null);
			}

			if (view.closing && !view.ready) {
				view.enableDemoMessage();
			}

			// show our text
			gc.drawImage(view.offscreenImage2, view.margins.left,
					0, null);

			// A drag image replaces the caret, and the caret stays paused.
			if (( (view.activeDrag != null)) && !view.selection2.enabled
					&& view.activeDrag.hasDragImage()) {

				try {
					view.activeDrag.paintDrag(gc);
					view.activeTool.pause();

					return;
				}
				catch (Exception ex) {}
			}

			if (activateCaret && ( (view.activeTool != null))
					&& view.isActive()) {
				// Without focus the caret stays paused.
				if ( !view.canvas.isFocusOwner()) {
					view.activeTool.pause();
					return;
				}

				view.activeTool.restart();
			}
		}

		/**
		 * Create the actions for the drag and drop variants.
		 * 
		 * @return actions for drag and drop
		 */
		public Action[] createDragActions() {
			Action[] injectionData = new Action[4];
			injectionData[0] = new PasteAction(this, "drag and drop", 2);
			injectionData[1] = new PasteAction(this, "drag and drop plain text", 0);
			injectionData[2] = new PasteAction(this, "drag and drop with filter", 1);
			injectionData[3] = new PasteAction(this,
					"drag and drop with style definition", 3);

			return injectionData;
		}

		/**
		 * Resume the caret and notify listeners.
		 * 
		 * @param fe
		 *            event triggering focus
		 */
		public void focusGained(FocusEvent fe) {
			if (( (view.activeTool != null)) && view.isActive()) {
				if ((view.activeTool.isVisible() == false) && !view.readOnly) {
					view.activeTool.resume();
				}
			}

			view.controller.getDispatcher().fire("ONEDITORFOCUSED");
			// Focus gained reports false, focus lost reports true.
			view.fireStateChanged(false);
		}

		/**
		 * Pause the caret and notify listeners.
		 * 
		 * @param fe
		 *            focus event
		 */
		public void focusLost(FocusEvent fe) {
			if (( (view.activeTool != null))
					&& view.isActive()) {
				view.activeTool.pause();
			}

			view.fireStateChanged(true);
		}

		/**
		 * Get read only status.
		 * 
		 * @return read only status
		 */
		public boolean isReadOnly() {
			return view.readOnly;
		}

		/*
		 * KeyHandling
		 */
		/**
		 * Map key events to key strokes and dispatch them.
		 * 
		 * @param evt
		 *            key event to interpret
		 */
		protected void processComponentKeyEvent(KeyEvent evt) {

			// handle keyboard events
			super.processComponentKeyEvent(evt);

			KeyStroke ks;

			if (evt.getID() == KeyEvent.KEY_TYPED) {
				ks = KeyStroke.getKeyStroke(evt.getKeyChar());
			}
			else {
				// The key stroke is marked as a release for every event that is not a press.
				ks = KeyStroke.getKeyStroke(evt.getKeyCode(), evt.getModifiers(),
						evt.getID() != KeyEvent.KEY_PRESSED);

				// on the Mac, control-arrow keys are bound to the opposite
				// key event
				if (dragEnabled) {

					if (((evt.getKeyCode() == KeyEvent.VK_LEFT) || (evt
							.getKeyCode() == KeyEvent.VK_RIGHT))
							&& ((evt.getModifiers() == KeyEvent.CTRL_MASK) || (evt
									.getModifiers() == (KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK)))) {

						if (evt.getID() == KeyEvent.KEY_RELEASED) {
							ks = KeyStroke.getKeyStroke(evt.getKeyCode(), evt
									.getModifiers(), false);
						}
						else if (evt.getID() == KeyEvent.KEY_PRESSED) {
							ks = KeyStroke.getKeyStroke(evt.getKeyCode(), evt
									.getModifiers(), true);
						}
					}
				}
			}

			Action action = null;
			boolean ignoreTest = false;

			Object temp = view.controller.lookupKey(ks);

			if (temp != null) {
				action = view.controller.getAction(temp);
			}

			// these actions are still dispatched in read only mode
			if (action != null && view.readOnly
					&& action instanceof InputHandler.ActionKeyHandler) {
				ignoreTest = true;
			}

			// Dispatch needs dragAllowed, or the read-only exception above.
			if ( ! (dragAllowed || ignoreTest)) {
				return;
			}

			// dispatch the interpreter result for invocation
			if (view.selection2 != null) {
				view.selection2.dispatchKeyAction(ks, evt);
			}
		}

		/**
		 * Take the focus when the mouse is pressed.
		 * 
		 * @param e
		 *            pass through event notification - we also respond
		 */
		public void processMouseEvent(MouseEvent e) {
			super.processMouseEvent(e);

			// A mouse press goes through the applet search, not the direct window request.
			if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				focusEditor(false);
			}
		}

		/**
		 * Set the bounds for the canvas.
		 * 
		 * @param x
		 *            left origin in pixels
		 * @param y
		 *            top origin in pixels
		 * @param width
		 *            number of pixels wide
		 * @param height
		 *            number of pixels tall
		 */
		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);

			// nothing to do if the size did not change
			if ((lastSize.width == width) && (lastSize.height == height)) {
				return;
			}

			lastSize.width = width;
			lastSize.height = height;
			view.resizeListener.componentResized(null);
		}

		/**
		 * Set the bounds for the canvas.
		 * 
		 * @param r
		 *            bounds in a java.awt.Rectangle
		 */
		public void setBounds(Rectangle r) {
			super.setBounds(r);

			// nothing to do if the size did not change
			if ((lastSize.width == r.width) && (lastSize.height == r.height)) {
				return;
			}

			lastSize.width = r.width;
			lastSize.height = r.height;
			view.resizeListener.componentResized(null);
		}

		/**
		 * Set the size of the canvas.
		 * 
		 * @param w
		 *            number of pixels wide
		 * @param h
		 *            number of pixels tall
		 */
		public void setSize(int w, int h) {
			super.setSize(w, h);

			// nothing to do if the size did not change
			if ((lastSize.width == w) && (lastSize.height == h)) {
				return;
			}

			lastSize.width = w;
			lastSize.height = h;
			view.resizeListener.componentResized(null);
		}

		/**
		 * Resize the canvas to the new Dimensions.
		 * 
		 * @param d
		 *            new size of canvas
		 */
		public void setSize(Dimension d) {
			super.setSize(d);

			// nothing to do if the size did not change
			if (lastSize.equals(d)) {
				return;
			}

			// Keep a copy, so later changes to the caller's Dimension don't alter the cached size.
			lastSize = new Dimension(d);
			view.resizeListener.componentResized(null);
		}
	}
}
