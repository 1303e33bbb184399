package com.dallator.eop.editor;

import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.ElementFactory;
import com.dallator.eop.editor.document.JwDocumentSelection;
import com.dallator.eop.editor.render.Renderer;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.util.Hashtable;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.plaf.ComponentUI;

/**
 * Document editing component with its drag-and-drop aware input canvas.
 */
public class DocumentEditor extends JComponent implements
		Accessible, EditorView, MouseWheelListener {
	private String placeholder = "*";

	private final int caretPadding = 2;

	private final int timeout = 2500;

	private final String fontName = "SansSerif";

	private final int fontSize = 32;

	private final Color highlightColor = new Color(255, 200, 200);

	protected EditorContext context = null;

	protected DragDropInput canvas = null;

	protected Renderer layout = null;

	protected DocumentModel document = null;

	protected SelectionController selection = null;

	SelectionController currentSelection = null;

	protected Caret caret = null;

	protected final int cursorStyle = 1;

	protected boolean active = false;

	protected int clickCount = 0;

	int dropIndex = -1;

	boolean composing = false;

	private boolean demoMode = false;

	private boolean demoPainted = false;

	boolean dragEnabled = true;

	private Vector cachedRegions;

	private Image backBuffer = null;

	protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

	Overlay overlay = null;

	/**
	 * Wraps scrollRectToVisible as a Runnable so the scroll can be queued. It holds the given
	 * rectangle by reference.
	 */
	class ScrollToVisible implements Runnable {
		Rectangle rect;

		ScrollToVisible(Rectangle rect) {
			this.rect = rect;
		}

		public void run() {
			DocumentEditor.this.scrollRectToVisible(rect);
		}
	}

	/**
	 * Canvas that takes keyboard, input method, focus, mouse and drag-and-drop events for its
	 * owner editor and paints the owner's buffers. The owner's context must be set before
	 * construction, because its theme colour is read here.
	 */
	protected static class DragDropInput extends JComponent implements
			Accessible, FocusListener {
		private final DocumentEditor owner;

		public DragDropInput(DocumentEditor owner) {
			super();

			this.owner = owner;

			// None of these fields have initializers, so the values set here are the starting
			// state.
			active = true;
			dragAction = DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY;
			dropActions = DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY;
			// This flag turns true below only when os.name contains "mac". If the property lookup
			// throws, it stays false. On first paint it picks MacCaret over DefaultCaret.
			dragEnabled = false;
			composing = false;
			inputMethodRequests = null;
			inputMethodListener = null;

			setOpaque(true);
			setBackground(owner.context.getTheme().getBackgroundColor());
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			// The same instance is kept in the field so dispose can remove exactly the listener
			// added here.
			addInputMethodListener(inputMethodListener = new InputMethodHandler());
			addFocusListener(this);
			enableEvents(AWTEvent.KEY_EVENT_MASK);
			enableEvents(AWTEvent.MOUSE_EVENT_MASK);

			String version = System.getProperty("java.version");
			if (version.startsWith("1.0") || version.startsWith("1.1") ||
					version.startsWith("1.2") || version.startsWith("1.3")) {
			}
			else {
				// focus handling methods exist from java 1.4 on, so they are invoked via reflection
				try {
					final Class[] booleanArg = new Class[]{Boolean.TYPE};
					this.getClass().getMethod("setFocusable", booleanArg).invoke(this, new Boolean(true));
					this.getClass().getMethod("setFocusTraversalKeysEnabled", booleanArg).invoke(this, new Boolean(false));
				}
				catch (Exception e) {
					System.err.println("unable to reset focus handling for java version "+version);
					e.printStackTrace();
				}
			}
			requestFocus();

			dragSource = DragSource.getDefaultDragSource();
			dragListener = new DragHandler();
			dragSourceListener = new DragSourceHandler();
			dropTargetListener = new DropHandler();
			dragRecognizer = dragSource.createDefaultDragGestureRecognizer(
					this, dragAction, dragListener);
			dropTarget = new DropTarget(this, dropActions, dropTargetListener,
					true);
			try {
				String os = System.getProperty("os.name").toLowerCase();
				dragEnabled = os.indexOf("mac") != -1;
			}
			catch (Exception ex) {}

		}

		/**
		 * Undoes the listener registrations made in the constructor. owner.selection must still be
		 * non-null here for the tooltip reset. After this, getInputMethodRequests builds a new
		 * requester on its next call.
		 */
		void dispose() {
			removeFocusListener(this);
			owner.selection.tooltip.setComponent(null);
			this.removeInputMethodListener(inputMethodListener);
			dragRecognizer.removeDragGestureListener(dragListener);
			dropTarget.removeDropTargetListener(dropTargetListener);

			inputMethodListener = null;
			dragListener = null;
			dragSource = null;
			dropTarget = null;
			dragSourceListener = null;
			dropTargetListener = null;
			dragRecognizer = null;
			inputMethodRequests = null;
		}

		boolean active;

		private DragSource dragSource;

		private DragGestureListener dragListener;

		private DragSourceListener dragSourceListener;

		private int dragAction;

		private int dropActions;

		private DropTarget dropTarget;

		private DropTargetListener dropTargetListener;

		private boolean dragEnabled;

		boolean composing;

		private InputMethodRequests inputMethodRequests;

		private InputMethodHandler inputMethodListener;

		// last known size; the owner's resize listener is notified only when it changes
		private Dimension preferredSize = new Dimension(-100, -100);

		DragGestureRecognizer dragRecognizer;


		/**
		 * Created lazily, and created again after dispose has cleared it.
		 */
		public InputMethodRequests getInputMethodRequests() {
			if (inputMethodRequests == null) {
				inputMethodRequests = owner.new InputMethodRequester();
			}

			return inputMethodRequests;
		}

		protected void setUI(ComponentUI newUI) {
			super.setUI(newUI);

			owner.selection.tooltip.updateUI();
		}

		/**
		 * Calls paint directly, skipping the default background clear before painting.
		 */
		public void update(Graphics g) {
			paint(g);
		}

		void refreshFocus() {
			owner.dirty = true;
			owner.setCursorVisible(true);
			requestFocus();
		}

		public synchronized AccessibleContext getAccessibleContext() {
			if (accessibleContext == null) {
				accessibleContext = new EditorAccessibleContext(this);
			}

			return accessibleContext;
		}

		/**
		 * Draws nothing until the owner is initialized, has an offscreen image and the canvas is
		 * showing. The caret is hidden while the buffers are drawn. It is restarted at the end
		 * only if it was blinking before.
		 */
		public synchronized void paintComponent(Graphics g) {
			if (!owner.initialized ||
					(owner.offscreenImage == null) ||
					!isShowing()) {
				return;
			}

			boolean caretWasBlinking = false;
			if (owner.caret != null && owner.isReady()) {
				caretWasBlinking = owner.caret.isBlinking();
				if (caretWasBlinking) {
					owner.caret.pause();
				}
				owner.caret.setVisible(false);
			}
			else if (owner.caret == null) {
				// The caret is created lazily on the first paint that reaches this point. Its
				// bounds start at the left margin and are 2 pixels wider than the visible area.
				if (dragEnabled) {
					owner.caret = new MacCaret(this);
				}
				else {
					owner.caret = new DefaultCaret(this);
				}
				owner.caret.setBounds(owner.margins.left, 0,
						owner.visibleRect.width + 2, owner.visibleRect.height);
				owner.caret.setStyle(owner.context.getRenderSettings().getCaretStyle());
				owner.selection.selectIndexAndScroll(owner.selection
						.getMinIndex(), false);
				owner.selection.refreshSelection();
				owner.caret.pause();
				owner.caret.start();
				// The caret was just started above, so the restart at the end of this method is
				// skipped.
				caretWasBlinking = false;
				owner.caret.setVisible(false);
			}

			if (owner.margins.left > 0 && owner.leftMarginBuffer != null) {
				g.drawImage(owner.leftMarginBuffer, 0, 0, null);
			}

			// The right margin image sits after the left margin and the visible width. For
			// example, a left margin of 10 and a width of 500 place it at x = 510.
			if (owner.margins.right > 0 && owner.backImage != null) {
				g.drawImage(owner.backImage,
						owner.margins.left + owner.visibleRect.width, 0, null);
			}

			if (owner.demoMode && !owner.demoPainted) {
				owner.enableDemoMode();
			}

			// The document image is offset by the left margin so it lands between the two margin
			// images.
			g.drawImage(owner.offscreenImage, owner.margins.left, 0, null);

			// While an active overlay paints, the caret stays paused and is not restarted. If the
			// overlay throws, painting falls through to the normal caret restart.
			if (owner.overlay != null && !owner.selection.columnMode && owner.overlay.isActive()) {
				try {
					owner.overlay.paint(g);
					owner.caret.pause();
					return;
				}
				catch (Exception ignore) {}
			}

			if (caretWasBlinking && owner.caret != null &&
					owner.isReady()) {
				owner.caret.restart();
			}
		}

		/**
		 * Array order does not follow the third constructor argument. Index 0 holds mode 2, and
		 * index 1 holds mode 0.
		 */
		public Action[] getDragActions() {
			Action[] actions = new Action[4];
			{
				String name = "drag and drop";
				Action action = new DragDropAction(this, name, 2);
				actions[0] = action;
			}

			{
				String name = "drag and drop plain text";
				Action action = new DragDropAction(this, name, 0);
				actions[1] = action;
			}

			{
				String name = "drag and drop with filter";
				Action action = new DragDropAction(this, name, 1);
				actions[2] = action;
			}

			{
				String name = "drag and drop with style definition";
				Action action = new DragDropAction(this, name, 3);
				actions[3] = action;
			}


			return actions;
		}

		/**
		 * The caret resumes only when it is not already blinking and the owner is not composing.
		 */
		public void focusGained(FocusEvent e) {
			if (owner.caret != null && owner.isReady() &&
					!owner.caret.isBlinking() && !owner.composing) {
				owner.caret.resume();
			}
			if (owner.context.getFocusHandler() != null) {
				owner.context.getFocusHandler().onFocus();
			}
			owner.firePageChanged(false);
		}

		public void focusLost(FocusEvent e) {
			if (owner.caret != null && owner.isReady()) {
				owner.caret.pause();
			}
			owner.firePageChanged(true);
		}

		/**
		 * The canvas reports read-only exactly while the owner is composing.
		 */
		public boolean isReadOnly() {
			return owner.composing;
		}

		/**
		 * super runs first, so registered key listeners see the event before the key bindings do.
		 * KEY_TYPED is matched by character. Other events are matched by key code and modifiers,
		 * and KEY_RELEASED maps to an on-release stroke.
		 */
		public void processKeyEvent(KeyEvent e) {
			super.processKeyEvent(e);

			KeyStroke ks;

			if (e.getID() == KeyEvent.KEY_TYPED){
				ks = KeyStroke.getKeyStroke(e.getKeyChar());
			}
			else {
				ks = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers(),
						e.getID() != KeyEvent.KEY_PRESSED);
			}

			Action action = null;
			boolean consumeArrowKeys = false;
			Object actionName = owner.context.getActionKey(ks);
			if (actionName != null) {
				action = owner.context.getAction(actionName);
			}

			if (action != null && owner.composing &&
					(action instanceof SelectionController.MoveCaretAction)) {
				consumeArrowKeys = true;
			}

			// Uses the canvas's own active flag. While the owner is composing, only caret-move
			// actions still reach the key bindings.
			if (active || consumeArrowKeys) {
				if (owner.selection != null) {
					owner.selection.dispatchKeyBinding(ks, e);
				}
			}
		}

		/**
		 * Every mouse press marks the owner dirty, shows the cursor and takes the focus back.
		 */
		public void processMouseEvent(MouseEvent e) {
			super.processMouseEvent(e);

			if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				refreshFocus();
			}
		}

		/**
		 * preferredSize starts at -100 x -100, so the first real setBounds or setSize always
		 * differs from it and notifies the owner's resize listener. After that, only a real size
		 * change notifies it. The other three size setters follow the same rule.
		 */
		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);

			if (preferredSize.width != width || preferredSize.height != height) {
				this.preferredSize.width = width;
				this.preferredSize.height = height;
				owner.resizeListener.componentResized(null);
			}
		}

		public void setBounds(Rectangle bounds) {
			super.setBounds(bounds);

			if (preferredSize.width != bounds.width || preferredSize.height != bounds.height) {
				this.preferredSize.width = bounds.width;
				this.preferredSize.height = bounds.height;
				owner.resizeListener.componentResized(null);
			}
		}

		public void setSize(int width, int height) {
			super.setSize(width, height);

			if (preferredSize.width != width || preferredSize.height != height) {
				this.preferredSize.width = width;
				this.preferredSize.height = height;
				owner.resizeListener.componentResized(null);
			}
		}

		public void setSize(Dimension d) {
			super.setSize(d);

			// A copy is stored, so a later change to the caller's Dimension does not alter the
			// remembered size.
			if (!preferredSize.equals(d)) {
				preferredSize = new Dimension(d);
				owner.resizeListener.componentResized(null);
			}
		}


		/**
		 * Only committed characters are replayed, one at a time, as KEY_TYPED events sourced from
		 * the owner's canvas. They then pass through the same key bindings as typed keys.
		 * Uncommitted composed text is ignored.
		 */
		public class InputMethodHandler implements InputMethodListener {
			public void inputMethodTextChanged(InputMethodEvent e) {
				// committed input method text is replayed as typed key events
				if (!active || owner.composing) {
					return;
				}

				if (!e.isConsumed()) {
					AttributedCharacterIterator text = e.getText();
					int count = e.getCommittedCharacterCount();

					if (text != null) {
						text.first();
						char c = text.current();

						while (count > 0) {
							final KeyEvent replacedEvent =
									new KeyEvent(owner.getCanvas(), KeyEvent.KEY_TYPED,
									EventQueue.getMostRecentEventTime(),
									0, KeyEvent.VK_UNDEFINED, (char)c);
							processKeyEvent(replacedEvent);
							count--;
							c = text.next();
						}
					}

					// Consumed so the same committed text is not inserted a second time.
					e.consume();
				}
			}

			public void caretPositionChanged(InputMethodEvent e) {}
		}

		class DropHandler implements DropTargetListener {
			/**
			 * -1 means no drop marker is currently drawn.
			 */
			int hoverIndex = -1;

			/**
			 * Called while a drag operation is ongoing, when the mouse pointer enters the operable part
			 * of the drop site for the <code>DropTarget</code> registered with this listener.
			 *
			 * @param dtde the <code>DropTargetDragEvent</code>
			 */
			public void dragEnter(DropTargetDragEvent dtde) {
			}

			/**
			 * Called when a drag operation is ongoing, while the mouse pointer is still over the
			 * operable part of the drop site for the <code>DropTarget</code> registered with this listener.
			 *
			 * @param dtde the <code>DropTargetDragEvent</code>
			 */
			public void dragOver(DropTargetDragEvent dtde) {
				if (!owner.context.isEditable()) {
					return;
				}
				// The previous marker position is handed back to drawCaretBar before a new one is
				// drawn, and dragExit does the same. So each drawn position is passed again once
				// the pointer moves on or leaves.
				if (hoverIndex != -1) {
					owner.drawCaretBar(hoverIndex);
				}
				int hoverLocation = owner.layout.indexAt(owner.toScreenPoint(dtde.getLocation()), owner.document);
				int minIndex = owner.currentSelection.getMinIndex();
				int maxIndex = owner.currentSelection.getMaxIndex();
				// No marker is drawn strictly inside the current selection, but the boundaries are
				// allowed. With min 5 and max 9, indexes 5 and 9 show a marker and 6 to 8 do not.
				if (hoverLocation > minIndex && hoverLocation < maxIndex) {
					hoverIndex = -1;
					return;
				}

				if (hoverLocation != -1) {
					owner.drawCaretBar(hoverLocation);
				}
				hoverIndex = hoverLocation;
			}

			/**
			 * Called when the user has modified
			 * the drop gesture motion or pressed or released
			 * the particular keys controlling the
			 * drop action.
			 *
			 * @param dtde the <code>DropTargetDragEvent</code>
			 */
			public void dropActionChanged(DropTargetDragEvent dtde) {

			}

			/**
			 * Called while a drag operation is ongoing,
			 * when the mouse pointer has exited
			 * the operable part of the drop site for the
			 * <code>DropTarget</code> registered with this listener.
			 *
			 * @param dte the <code>DropTargetEvent</code>
			 */
			public void dragExit(DropTargetEvent dte) {
				if (hoverIndex != -1) {
					owner.drawCaretBar(hoverIndex);
				}
				hoverIndex = -1;
			}

			/**
			 * Called when the drag operation has terminated with a drop
			 * on the operable part of the drop site for the <code>DropTarget</code>
			 * registered with this listener.
			 * <br>
			 * This method is responsible for undertaking
			 * the transfer of the data associated with the
			 * gesture. The <code>DropTargetDropEvent</code>
			 * provides a means to obtain a <code>Transferable</code>
			 * object that represents the data object(s) to
			 * be transfered.<P>
			 * From this method, the <code>DropTargetListener</code>
			 * shall accept or reject the drop via the
			 * acceptDrop(int dropAction) or rejectDrop() methods of the
			 * <code>DropTargetDropEvent</code> parameter.
			 * <P>
			 * Subsequent to acceptDrop(), but not before,
			 * <code>DropTargetDropEvent</code>'s gettransferable()
			 * method may be invoked, and data transfer may be
			 * performed via the returned <code>Transferable</code>'s
			 * getTransferData() method.
			 * <P>
			 * At the completion of a drop, an implementation
			 * of this method is required to signal the success/failure
			 * of the drop by passing an appropriate
			 * <code>boolean</code> to the <code>DropTargetDropEvent</code>'s
			 * dropComplete(boolean success) method.
			 * <P>
			 * Note: The data transfer should be completed before the call  to the <code>DropTargetDropEvent</code>'s
			 * dropComplete(boolean success) method. After that, a call to the getTransferData() method of the <code>Transferable</code>
			 * returned by <code>DropTargetDropEvent.getTransferable()</code> is guaranteed to
			 * succeed only if the data transfer is local; that is, only if <code>DropTargetDropEvent.isLocalTransfer()</code>
			 * returns <code>true</code>. Otherwise, the behaviour of the call is
			 * implementation dependent.
			 *
			 * @param dtde the <code>DropTargetDropEvent</code>
			 */
			public void drop(DropTargetDropEvent dtde) {
				// A drop on a non-editable editor only collapses the selection to its start index.
				if (!owner.context.isEditable()) {
					owner.currentSelection.selectSingle(owner.currentSelection.getStartIndex());
					owner.context.getSelectionCommands().select(null, false, true, true);
					return;
				}

				int dropIndex = owner.layout.indexAt(owner.toScreenPoint(dtde.getLocation()), owner.document);
				int dropAction = dtde.getDropAction();

				// The drop is accepted before getTransferable is read, as the AWT drop protocol
				// requires.
				dtde.acceptDrop(dropAction);

				int minIndex = owner.currentSelection.getMinIndex();
				int maxIndex = owner.currentSelection.getMaxIndex();

				// A drop strictly inside the dragged selection is reported as complete and changes
				// nothing.
				if (dropIndex > minIndex && dropIndex < maxIndex) {
					dtde.dropComplete(true); // intra selection not allowed
					return;
				}

				String dropActionKey = owner.context.getDropActionKey();
				Action dropAction2 = owner.context.getAction((Object) dropActionKey);
				boolean dropSucceeded = true;
				if (dropAction2 != null) {
					// The drop parameters are attached to the action under "EOPDATA" before
					// dispatch, so the action can read them while it runs.
					Hashtable dropData = new Hashtable();
					dropData.put("transferable", dtde.getTransferable());
					dropData.put("action", new Integer(dropAction));
					dropData.put("sourceStart", new Integer(minIndex));
					dropData.put("sourceEnd", new Integer(maxIndex));
					dropData.put("targetLocation", new Integer(dropIndex));
					dropAction2.putValue("EOPDATA", dropData);
					try {
						owner.context.dropInProgress = true;
						owner.context.getActionDispatcher().doAction(owner.context.getDropActionKey(),
								new ActionEvent(dtde.getSource(), -1, dropActionKey));
					}
					catch (Exception ex) {
						ex.printStackTrace();
						dropSucceeded = false;
					}
					// dropInProgress is reset even when the dispatched action throws, because the
					// catch above swallows the exception.
					owner.context.dropInProgress = false;
				}
				hoverIndex = -1;
				// Clears the canvas-level composing flag set when a drag from this canvas starts.
				composing = false;
				dtde.dropComplete(dropSucceeded);
			}
		}

		class DragHandler implements DragGestureListener {

			/**
			 * Called when the user has performed the gesture that the <code>DragGestureRecognizer</code> has been constructed to listen for.
			 *
			 * @param dragEvent the <code>DragGestureEvent</code> describing the user gesture that has just occurred
			 */

			public void dragGestureRecognized(DragGestureEvent dragEvent) {
				if (owner.currentSelection.hasSelection()) {
					return;
				}

				if (!owner.context.isEditable() || owner.composing) {
					return;
				}

				if (owner.overlay != null && !owner.dragEnabled) {
					return;
				}

				// Without an overlay, a drag starts only from an index within [min, max] inclusive
				// and only while dragging2 is set. With an overlay, the position check is skipped.
				// A failure in indexAt cancels the gesture.
				int minIndex = owner.currentSelection.getMinIndex();
				int maxIndex = owner.currentSelection.getMaxIndex();

				Point dragOriginLocation = owner.toScreenPoint(dragEvent.getDragOrigin());
				int currentLocation = -1;
				try {
					currentLocation = owner.layout.indexAt(dragOriginLocation, owner.document);
				}
				catch (Exception ignore) {
					return;
				}

				if (owner.overlay == null &&
						(currentLocation < minIndex ||
						currentLocation > maxIndex)) {
					return;
				}

				if (owner.overlay == null && !(owner.currentSelection.dragging2)) {
					return;
				}

				Point selectionRange = ElementFactory.normalizeRange(new Point(owner.currentSelection.getMinIndex(), owner.currentSelection.getMaxIndex()), false, owner.document);

				// If normalizeRange yields nothing, an overlay drag falls back to the single
				// element at the minimum index. For example, min 4 gives (4, 5). Otherwise the raw
				// selection bounds are used.
				if (selectionRange == null) {
					if (owner.overlay != null) {
						selectionRange = new Point(owner.currentSelection.getMinIndex(), owner.currentSelection.getMinIndex()+1);
					}
					else {
						selectionRange = new Point(owner.currentSelection.getMinIndex(), owner.currentSelection.getMaxIndex());
					}
				}

				// getSelection takes a start and a length, so the range end is turned into y - x.
				final JwDocumentSelection selection = owner.document.getSelection(selectionRange.x, selectionRange.y-selectionRange.x);

				// This sets the canvas's own composing field, while the guards above test
				// owner.composing.
				composing = true;

				try {
					// Any drag action other than copy or move keeps the no-drop cursor.
					Cursor c = DragSource.DefaultMoveNoDrop;
					int action = dragEvent.getDragAction();

					if (action == DnDConstants.ACTION_COPY) {
						c = DragSource.DefaultCopyDrop;
					}
					else if (action == DnDConstants.ACTION_MOVE) {
						c = DragSource.DefaultMoveDrop;
					}

					dragEvent.startDrag(c, selection, dragSourceListener);
				}
				catch (InvalidDnDOperationException idoe) {
					idoe.printStackTrace();
				}
			}
		}

		class DragSourceHandler implements DragSourceListener {

			/**
			 * This method is invoked to signify that the Drag and Drop operation is complete. The getDropSuccess() method of the
			 * DragSourceDropEvent can be used to determine the termination state. The getDropAction() method
			 * returns the operation that the drop target selected to perform. The drop target indicates
			 * this selection by a drop operation that matches one of the actions of the <code>DragSourceContext</code>
			 * passed in the invocation of DragSourceContext.startDrag. The drag source can use this information to
			 * carry out the appropriate action. For example if ACTION_COPY drop action is returned a
			 * drag source would not delete its representation of the Drag and Drop Data, however if
			 * ACTION_MOVE is returned the Drag Source should delete its representation of the Drag and
			 * Drop Data. If a Runtime exception is thrown during processing of this event,
			 * or the listener blocks for a long period of time, the data transfer
			 * may be aborted and signaled as a failure to the source.
			 *
			 * @param dsde the DragSourceDropEvent
			 */
			public void dragDropEnd(DragSourceDropEvent dsde) {
			}

			/**
			 * Called as the mouse enters a <code>DragSource</code>
			 * site. This event is used as a cue by drag source
			 * listeners to alter the appearance of the
			 * <code>Cursor</code> to reflect this fact.
			 *
			 * @param dsde the DragSourceDragEvent
			 */
			public void dragEnter(DragSourceDragEvent dsde) {

			}

			/**
			 *
			 * Called as the cursor's hotspot moves over a <code>DragSource</code> site.
			 *
			 * @param dsde the <code>DragSourceDragEvent</code>
			 *
			 */
			public void dragOver(DragSourceDragEvent dsde) {

			}

			/**
			 * Called as the mouse exits a <code>DragSource</code> site.
			 * This event is used as a cue by drag source
			 * listeners to alter the appearance of the
			 * <code>Cursor</code> to reflect this fact.
			 *
			 * @param dse the DragSourceEvent
			 */
			public void dragExit(DragSourceEvent dse) {

			}

			/**
			 * Called when the user has modified
			 * the drop gesture motion or pressed or released
			 * the particular keys controlling the
			 * drop action. This event is used as a cue by drag source
			 * listeners to alter the appearance of the
			 * <code>Cursor</code> to reflect this fact.
			 *
			 * @param dsde the <code>DragSourceDragEvent</code>
			 */
			public void dropActionChanged(DragSourceDragEvent dsde) {
				// Cursors are switched only for copy, move and link. Any other user action leaves
				// the cursor unchanged.
				DragSourceContext context = dsde.getDragSourceContext();

				int action = dsde.getUserAction();

				if (action == DnDConstants.ACTION_COPY) {
					context.setCursor(DragSource.DefaultCopyDrop);
				}
				else if (action == DnDConstants.ACTION_MOVE) {
					context.setCursor(DragSource.DefaultMoveDrop);
				}
				else if (action == DnDConstants.ACTION_LINK) {
					context.setCursor(DragSource.DefaultLinkDrop);
				}
			}
		}
	}
}
