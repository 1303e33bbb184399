package com.dallator.eop.bean;

import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.editor.DialogListener;
import com.dallator.eop.editor.EditorCallback;
import com.dallator.eop.editor.PropertyProvider;
import com.dallator.eop.editor.CaretPosition;
import com.dallator.eop.editor.ActionHandler;
import com.dallator.eop.editor.SelectionEvent;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.filechooser.FileFilter;

/**
 * Handles the events of an editor and the execution of its commands for a
 * given context.
 */
public class EditorActionHandler implements ActionHandler, MouseListener, MouseMotionListener,
		KeyListener, PropertyProvider,
		DialogListener,
		EditorCallback {
	/**
	 * Context
	 */
	EditorApplication context;

	Dialog dialog = null;

	Frame frame = null;

	boolean dialogOpen, focusRequested, dirty3, dirty2, inCommand, hasSelection,
			active;

	private Vector listeners;


	String currentCommand = null;

	String lastTag = null;
	private CaretPosition selection;




	Vector clipboardItems = new Vector();
	Vector actionQueue = new Vector();
	private boolean suppressed = false;

	private boolean dirty = false;

	String activeFile = null;



	public EditorActionHandler(EditorApplication context) {
		// Field initializers, including editingCommands, run before this constructor body, so the
		// list already exists here; these commands are blocked in read-only mode by
		// isCommandEnabled.
		editingCommands.add("INSERTTABLE");
		editingCommands.add("INSERTTABLEDIALOG");
		editingCommands.add("INSERTTABLEWIZARD");
		editingCommands.add("SPLITPARAGRAPH");
		editingCommands.add("HR");
		editingCommands.add("PARAGRAPHSTYLE");
		editingCommands.add("ALIGNCENTER");
		editingCommands.add("ALIGNJUSTIFY");
		editingCommands.add("ALIGNLEFT");
		editingCommands.add("ALIGNRIGHT");
		editingCommands.add("INCINDENT");
		editingCommands.add("DECINDENT");
		editingCommands.add("INCINDENTBLOCKQUOTE");
		editingCommands.add("DECINDENTBLOCKQUOTE");
		editingCommands.add("ORDEREDLIST");
		editingCommands.add("UNORDEREDLIST");
		editingCommands.add("ADVANCEDORDEREDLIST");
		editingCommands.add("ADVANCEDUNORDEREDLIST");
		editingCommands.add("DISCUNORDEREDLIST");
		editingCommands.add("CIRCLEUNORDEREDLIST");
		editingCommands.add("LOWERALPHAORDEREDLIST");
		editingCommands.add("LOWERROMANORDEREDLIST");
		editingCommands.add("NUMERICORDEREDLIST");
		editingCommands.add("SQUAREUNORDEREDLIST");
		editingCommands.add("UPPERALPHAORDEREDLIST");
		editingCommands.add("UPPERROMANORDEREDLIST");

		this.context = context;
		selection = context.getCaretPosition();
		context.getEditor().addListener(this);
		// A missing os.name property or a lowered-access failure is swallowed and leaves
		// suppressed false; only a name containing "mac" in any case sets it.
		try {
			// true when running on Mac OS
			suppressed = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
		} catch (Exception e) {

		}
	}




	public void keyReleased(KeyEvent e) {


	}



	public void keyPressed(KeyEvent e) {

	}






	public void keyTyped(KeyEvent e) {

	}



	public void mouseDragged(MouseEvent e) {
		boolean selected = selection.hasSelection();
		// Fires only when the presence of a selection flips, not on every drag step; dirty3 is the
		// same cache updateState compares.
		if (selected != dirty3) {
			dirty3 = selected;
			fireStateChanged(new StateChangedEvent(this));
		}
		;
	}


	public void mouseMoved(MouseEvent e) {

	}

	public void updateState() {
		boolean cut = this.canCut();
		boolean paste = this.canPaste();
		boolean selected = selection.hasSelection();
		boolean inTable = selection.isInTable();
		boolean locked = context.getEditor().isProtected(selection.getCurrentElement());
		// True only when the history count is at least 1.
		boolean hasHistory = 0 < context.getEditor().getHistory().getCount();
		int mode = selection.getInsertMode();
		// Each cached flag is compared with its fresh value, and one event is fired only if any
		// differs: hasSelection caches a non-empty history, dialogOpen canCut, focusRequested
		// canPaste, dirty3 the selection, dirty2 being in a table, and inCommand the protected
		// state.
		if (hasSelection != hasHistory || insertMode != mode || cut != dialogOpen
				|| paste != focusRequested || selected != dirty3 || inTable != dirty2
				|| locked != inCommand) {
			insertMode = mode;
			hasSelection = hasHistory;
			dialogOpen = cut;
			focusRequested = paste;
			dirty3 = selected;
			dirty2 = inTable;
			inCommand = locked;

			fireStateChanged(new StateChangedEvent(this));
		}
		;
	}

	public void mouseClicked(MouseEvent e) {

		fireStateChanged(new StateChangedEvent(this));
	}


	public void mouseEntered(MouseEvent e) {
	}


	public void mouseExited(MouseEvent e) {

	}


	public void mousePressed(MouseEvent e) {

	}


	public void mouseReleased(MouseEvent e) {
		fireStateChanged(new StateChangedEvent(this));
	}

	public void onEditorEvent(SelectionEvent se) {

		// Other editor events are ignored; only a changed selection notifies listeners.
		if (se.isSelectionChanged()) {
			fireStateChanged(new StateChangedEvent(this));
		}

	}

	public void onCaretMoved(int offset) {
		fireStateChanged(new StateChangedEvent(this));
	}

	/**
	 * Fires state changed events to all listeners of the actual StateChangedEvent.
	 */
	protected void fireStateChanged(StateChangedEvent event) {
		// active stays false while listeners run, so code called back during dispatch can see that
		// an event is in progress.
		active = false;
		if (listeners != null) {
			// Iterates the list captured here; add and remove replace listeners with a new copy
			// instead of changing it, so a listener added or removed during dispatch takes effect
			// from the next event.
			Vector targets = listeners;
			int size = targets.size();
			for (int i = 0; i < size; i++) {
				StateListener target = (StateListener) targets.elementAt(i);
				target.stateChanged(event);
			}
		}
		active = true;
	}

	/**
	 * Adds a new event listener for this handler.
	 * 
	 * @param listener
	 *            listener to add
	 */
	synchronized void addStateListener(StateListener listener) {
		// Copy-on-write: the shared vector is never changed in place, which keeps a running
		// fireStateChanged loop consistent. Adding a listener twice has no effect.
		Vector targets = listeners == null ? new Vector() : (Vector) listeners
				.clone();
		if (!targets.contains(listener)) {
			targets.addElement(listener);
			listeners = targets;
		}

	}

	public void registerAction(String action) {
		// Duplicates are kept; isRegisteredAction only checks presence.
		clipboardItems.add(action);
	}


	public boolean isRegisteredAction(String action) {
		return clipboardItems.contains(action);
	}

	/**
	 * Removes an event listener from this handler.
	 * 
	 * @param listener
	 *            listener to remove
	 */
	synchronized void removeStateListener(StateListener listener) {
		if (listeners != null && listeners.contains(listener)) {
			// Clones only when the listener is present, so removing an unknown listener leaves the
			// list untouched.
			Vector targets = (Vector) listeners.clone();
			targets.removeElement(listener);
			listeners = targets;
		}
	}


	public Vector getActiveItems() {
		return context.getEditor().getActiveItems(selection.getCurrentElement());
	}


	public boolean isCommandAvailable(String command) {
		return context.getEditor().isCommandAvailable(command);
	}

	private boolean isTrackChangesCommand(String command) {
		return command.equals("DIFF") || command.equals("ACCEPTINSERTION")
				|| command.equals("REJECTINSERTION")
				|| command.equals("ACCEPTDELETION")
				|| command.equals("REJECTDELETION")
				|| command.equals("ACCEPTFORMAT")
				|| command.equals("REJECTFORMAT")
				|| command.equals("NEXTDIFF")
				|| command.equals("PREVDIFF")
				|| command.equals("ACCEPTALL")
				|| command.equals("REJECTALL")
				|| command.equals("DIFFLIST")
				|| command.equals("UNRENDEREDDIFFLIST")
				|| command.equals("BALLOONHIDE")
				|| command.equals("BALLOONINSERT")
				|| command.equals("BALLOONDELETE")
				|| command.equals("BALLOONFORMAT")
				|| command.equals("DIFFPANE")
				|| command.equals("REJECTSELECTEDCHANGES")
				|| command.equals("ACCEPTSELECTEDCHANGES")
				|| command.equals("TRACKCHANGES");
	}

	private boolean isDocumentCommand(String command) {
		return command.equals("UNDO") || command.equals("REDO")
				|| command.equals("ADVANCEDUNDO")
				|| command.equals("ADVANCEDREDO")
				|| command.equals("SHOWNALLCHAR")
				|| command.equals("SHOWTABLEGRID")
				|| command.equals("DOCSTAT") || command.equals("HELP")
				|| command.equals("INFO") || command.equals("STANDALONE")
				|| command.equals("ENDENCLOSINGBLOCK");
	}

	private boolean isCommandAllowed(String command, boolean withinTable) {

		// With the filter on, both branches reduce to the same rule: only commands listed in
		// actionQueue pass. With the filter off, every command passes.
		if (context.getConfiguration().isCommandFilterEnabled()) {
			if (!context.getOptions().restricted) {
				return this.actionQueue.contains(command);
			} else {
				if (!this.actionQueue.contains(command))
					return false;
			}
		}
		return true;
	}

	boolean isCommandEnabled(String command) {
		// Outside read-only mode every command is enabled.
		if (context.isReadOnly()) {
			if (command.equals("NEW") || command.equals("LOAD")
					|| command.equals("OPENFILE") || command.equals("SAVE")
					|| command.equals("SAVEAS")
					|| editingCommands.contains(command)
					|| command.equals("ROWPROPERTIES")
					|| command.equals("CELLPROPERTIES")
					|| command.equals("TABLEPROPERTIES")
					|| command.equals("INSERTCUSTOMTAG")
					|| command.equals("INSERTSPAN")
					|| command.equals("PAGEPROPERTIES")
					|| command.equals("TAGPROPERTIES")
					|| command.equals("OBJECT")
					|| command.equals("CLEAN")
					|| command.equals("SHOWSOURCEVIEW")
					|| command.equals("SHOWWYSIWYGVIEW")) {
				return false;
			}

			// outside an editable range only document and track changes commands remain
			if (!context.getEditor().isRangeEditable(
					selection.getStart(),
					selection.getEnd())) {
				if (isDocumentCommand(command)
						|| isTrackChangesCommand(command)) {
					return true;
				}
				return false;
			}
		}

		return true;
	}


	public void executeCommand(String command, ActionEvent source)
			throws Exception {
		performCommand(command, source, true);
	}





	public static class HtmlFileFilter extends FileFilter {

		private final EditorActionHandler outer;

		HtmlFileFilter(EditorActionHandler outer) {
			this.outer = outer;
		}

		public boolean accept(File f) {
			// Matching ignores case, so "Index.HTML" passes. Directories are accepted so the
			// chooser can still navigate into folders.
			return (f.getName().toLowerCase().endsWith(".htm") || f.getName()
					.toLowerCase().endsWith(".html")
					|| f.getName().toLowerCase().endsWith(".xhtml") || f
					.isDirectory());
		}

		public String getDescription() {
			return outer.context.getResourceBundle().getString("FCFILTER_HTML");
		}

	}

	public static class ImageFileFilter extends FileFilter {

		ExtensionReader extensionReader;

		private final EditorActionHandler outer;

		ImageFileFilter(EditorActionHandler outer) {
			this.outer = outer;
			// ExtensionReader is an inner class, so it is created through the enclosing handler
			// instance.
			extensionReader = this.outer.new ExtensionReader();
		}

		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}

			String extension = extensionReader.getExtension(f);
			// A file for which the reader returns no extension is rejected.
			if (extension != null) {
				if (extension.equals("tiff") || extension.equals("tif")
						|| extension.equals("gif") || extension.equals("jpeg")
						|| extension.equals("jpg") || extension.equals("png")) {
					return true;
				} else {
					return false;
				}
			}
			return false;

		}

		public String getDescription() {
			return outer.context.getResourceBundle().getString("FCFILTER_IMAGE");
		}

	}

	public static class MultimediaFileFilter extends FileFilter {

		private final EditorActionHandler outer;

		MultimediaFileFilter(EditorActionHandler outer) {
			this.outer = outer;

		}

		public boolean accept(File f) {

			// Only the name suffix is checked, ignoring case; directories pass for navigation.
			return (f.getName().toLowerCase().endsWith(".swf")
					|| f.getName().toLowerCase().endsWith(".mov")
					|| f.getName().toLowerCase().endsWith(".qt")
					|| f.getName().toLowerCase().endsWith(".wma")
					|| f.getName().toLowerCase().endsWith(".wav")
					|| f.getName().toLowerCase().endsWith(".mp3")
					|| f.getName().toLowerCase().endsWith(".avi") || f
					.isDirectory());

		}

		public String getDescription() {
			return outer.context.getResourceBundle().getString("FCFILTER_MULTIMEDIA");
		}

	}

	public static class HtmlOnlyFileFilter extends FileFilter {

		private final EditorActionHandler outer;

		HtmlOnlyFileFilter(EditorActionHandler outer) {
			this.outer = outer;

		}

		public boolean accept(File f) {
			// Unlike HtmlFileFilter, this leaves out ".xhtml".
			return (f.getName().toLowerCase().endsWith(".htm") || f.getName()
					.toLowerCase().endsWith(".html") || f.isDirectory());
		}

		public String getDescription() {
			return outer.context.getResourceBundle().getString("FCFILTER_HTMLONLY");
		}

	}

	public static class XhtmlFileFilter extends FileFilter {

		private final EditorActionHandler outer;

		XhtmlFileFilter(EditorActionHandler outer) {
			this.outer = outer;

		}

		public boolean accept(File f) {
			return (f.getName().toLowerCase().endsWith(".xhtml") || f.isDirectory());
		}

		public String getDescription() {
			return outer.context.getResourceBundle().getString("FCFILTER_XHTMLONLY");
		}

	}

	public static class XmlFileFilter extends FileFilter {

		private final EditorActionHandler outer;

		XmlFileFilter(EditorActionHandler outer) {
			this.outer = outer;

		}

		public boolean accept(File f) {
			return (f.getName().toLowerCase().endsWith(".xml") || f.isDirectory());
		}

		public String getDescription() {
			return outer.context.getResourceBundle().getString("FCFILTER_XMLONLY");
		}

	}

	/**
	 * These initializers run before the constructor body, so each filter already has its handler
	 * reference when the constructor runs.
	 */
	public HtmlFileFilter cFilter = new HtmlFileFilter(this);
	public ImageFileFilter fileFilter = new ImageFileFilter(this);
	public HtmlOnlyFileFilter dropHandler = new HtmlOnlyFileFilter(this);
	public XhtmlFileFilter focusHandler = new XhtmlFileFilter(this);
	public XmlFileFilter xmlFilter = new XmlFileFilter(this);
	public MultimediaFileFilter fileFilter2 = new MultimediaFileFilter(this);


	private List editingCommands = new ArrayList();

	private int insertMode;




}
