/*
 * Connects the editor's user interface to its named commands and reports state changes to
 * registered listeners. Mouse, selection, index and core notifications call refresh or
 * fireStateChanged, which hands an EditorEvent to each BeanEventListener; listeners then query
 * isActionChecked, isActionEnabled and getAttributeValue to redraw toolbars and menus. Commands
 * reach performCommand through executeCommand, invoke or the value-carrying executeCommand.
 * performCommand looks up the registered Action, applies the lock and read-only gates, and
 * dispatches to a private helper. Most helpers put an EOPDATA table on the Action, call
 * actionPerformed (an EditorAction shows its dialog there and stores the result back), stop on a
 * TRUE cancelaction or null data, and apply the result through the core. registerActions registers
 * the EditorAction instances and fills the clipboardItems and actionQueue lists that the enabling
 * rules read.
 */
package com.dallator.eop.bean;

import com.dallator.eop.editor.UpdateListener;
import com.dallator.eop.editor.EditListener;
import com.dallator.eop.editor.ModeChangeEvent;
import com.dallator.eop.editor.IndexListener;
import com.dallator.eop.editor.CommandHandler;
import com.dallator.eop.editor.formatting.HtmlTokens;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.StreamUtil;
import com.dallator.eop.editor.util.UrlResolver;
import com.dallator.eop.editor.settings.OptionsDelegate;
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
import com.dallator.eop.bean.attribute.DiffReviewDialog;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.plugins.ObjectAction;
import com.dallator.eop.bean.dialogs.ReviewDialog;
import com.dallator.eop.bean.tabs.HtmlEditorScrollPane;
import com.dallator.eop.bean.spellcheck.SpellCheckPopup;
import com.dallator.eop.bean.ui.dialogs.AcceptRejectAllDialog;
import com.dallator.eop.editor.TextStyle;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.settings.FontSetting;
import com.dallator.eop.editor.CaretState;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.for_.CellOperation;
import com.dallator.eop.editor.settings.CellMergeState;
import com.wutka.dtd.DTD;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Handles the events of an editor and the execution of its commands for a
 * given context.
 */
public class EditorActionHandler implements EditListener, MouseListener, MouseMotionListener,
		KeyListener, UpdateListener,
		IndexListener,
		BeanNotificationListener, CommandHandler {
	/**
	 * Context
	 */
	EditorSettings context;

	/**
	 * Created on first use in insertSpecialCharacter through createUndoDialog and reused on later
	 * calls; it is packed, centred on frame and shown each time that command runs.
	 */
	Dialog dialog = null;

	/**
	 * Assigned together with dialog, from context.getFrame() or a fresh Frame when that returns
	 * null, and used only to centre that dialog.
	 */
	Frame frame = null;

	/**
	 * Together with insertMode these flags are refresh's cache of the state last reported to
	 * listeners: dialogOpen holds canCut, focusRequested canPaste, dirty3 whether the selection is
	 * modified, dirty2 the isEditableAt result, inCommand the isProtected result and hasSelection
	 * whether the undo history position is above zero. active is false while fireStateChanged runs
	 * and true after it. It starts false, so performCommand and the value-carrying executeCommand
	 * drop every command until the first event has been fired.
	 */
	boolean dialogOpen, focusRequested, dirty3, dirty2, inCommand, hasSelection,
			active;

	/**
	 * Copy-on-write list of BeanEventListener objects. addBeanListener and removeBeanListener
	 * build a clone and swap the reference, so fireStateChanged can walk the Vector it read
	 * without locking. It stays null until the first listener is added, and release sets it back
	 * to null.
	 */
	private Vector listeners;


	String currentCommand = null;

	String lastTag = null;
	/**
	 * Captured from context.getDisplay() in the constructor; applyFormat replaces it with
	 * getCore().getSelection() and release sets it to null. Its getOffset, getLineIndex, getLimit
	 * and getFlags values are the positions passed to almost every core call in this class.
	 */
	private CaretState selection;




	/**
	 * Commands that stay enabled in the source view (page 1) in isActionEnabled. registerActions
	 * adds a fixed set and registerAction adds more; entries are never removed one by one, and
	 * duplicates do no harm because only contains is used.
	 */
	Vector clipboardItems = new Vector();
	/**
	 * Commands that pass isCommandAllowed while the handler component is locked, and that
	 * isActionEnabled still enables at a position where nothing can be inserted. registerActions
	 * and addMessage append to it.
	 */
	Vector actionQueue = new Vector();
	private boolean suppressed = false;

	/**
	 * Written only by setEnabled; isActionChecked reports it as the checked state of STANDALONE.
	 */
	private boolean dirty = false;

	/**
	 * Holds the name of the command performCommand is running. applyPendingChanges reads it to
	 * avoid undoing during UNDO, compareDocuments uses it as the action id, and the deferred focus
	 * code skips FIND and CONTEXTMENU by it.
	 */
	String activeFile = null;



	/**
	 * All field initializers, including editingCommands and the file filters declared further
	 * down, have run before this body, so the list already exists here. These names are the
	 * editing commands that isCommandEnabled refuses in read-only tracking mode and that
	 * isActionEnabled checks against indent rules and locked blocks.
	 */
	public EditorActionHandler(EditorSettings context) {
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
		// Taken once; later reads of offset, length and flags go through this reference until
		// applyFormat replaces it.
		selection = context.getDisplay();
		// From here on the core can call back into this handler through the listener interfaces it
		// implements.
		context.getCore().addListener(this);
		// getProperty can throw a SecurityException, and a null os.name makes toLowerCase throw;
		// either is caught and suppressed stays false.
		try {
			// true when running on Mac OS
			suppressed = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
		} catch (Exception e) {

		}
	}




	/**
	 * The three KeyListener methods do nothing; caret moves made from the keyboard reach listeners
	 * through selectionChanged and indexChanged.
	 */
	public void keyReleased(KeyEvent e) {


	}



	public void keyPressed(KeyEvent e) {

	}






	public void keyTyped(KeyEvent e) {

	}



	/**
	 * Compared with the same cached flag that refresh keeps, so a drag fires one event when a
	 * selection appears or disappears and none for the steps in between.
	 */
	public void mouseDragged(MouseEvent e) {
		boolean selected = selection.isModified();
		// Fires only when the presence of a selection flips, not on every drag step; dirty3 is the
		// same cache refresh compares.
		if (selected != dirty3) {
			dirty3 = selected;
			fireStateChanged(new EditorEvent(this));
		}
		;
	}


	/**
	 * Plain mouse movement changes no editor state, so nothing is reported.
	 */
	public void mouseMoved(MouseEvent e) {

	}

	/**
	 * Core notifications take the comparing path of refresh, so listeners hear only about real
	 * changes in the cached state.
	 */
	public void notifyChanged() {
		refresh();
	}

	/**
	 * Recomputes seven facts and compares them with the cached copies; only when at least one
	 * differs are all caches rewritten and one event fired. Example: typing the first character
	 * moves the undo history position from 0 to 1, hasHistory becomes true, differs from
	 * hasSelection, and one event goes out; typing more leaves every value equal and fires
	 * nothing.
	 */
	public void refresh() {
		boolean cut = this.canCut();
		boolean paste = this.canPaste();
		boolean selected = selection.isModified();
		// getFlags is used as the caret position here; the result is cached in dirty2 and reported
		// as one of the state changes.
		boolean inTable = context.getCore().isEditableAt(selection.getFlags());
		boolean locked = context.getCore().isProtected(selection.getCurrentElement());
		// A position above zero means at least one step can be undone; the core's own canUndo is
		// read separately through canCut.
		boolean hasHistory = 0 < context.getCore().getUndoHistory().getPosition();
		// The insert mode is part of the compared state, so switching it fires an event even when
		// nothing else changed.
		int mode = selection.getInsertMode();
		if (hasSelection != hasHistory || insertMode != mode || cut != dialogOpen
				|| paste != focusRequested || selected != dirty3 || inTable != dirty2
				|| locked != inCommand) {
			// The caches are updated before the event is fired, so a listener that calls refresh
			// again during the callback sees equal values and does not start a second broadcast.
			insertMode = mode;
			hasSelection = hasHistory;
			dialogOpen = cut;
			focusRequested = paste;
			dirty3 = selected;
			dirty2 = inTable;
			inCommand = locked;

			fireStateChanged(new EditorEvent(this));
		}
		;
	}

	/**
	 * Clicks and releases fire unconditionally, so listeners recompute after every click even when
	 * the cached state has not changed.
	 */
	public void mouseClicked(MouseEvent e) {

		fireStateChanged(new EditorEvent(this));
	}


	public void mouseEntered(MouseEvent e) {
	}


	public void mouseExited(MouseEvent e) {

	}


	public void mousePressed(MouseEvent e) {

	}


	/**
	 * Same unconditional broadcast as mouseClicked; a click therefore usually produces two events.
	 */
	public void mouseReleased(MouseEvent e) {
		fireStateChanged(new EditorEvent(this));
	}

	public void selectionChanged(ModeChangeEvent se) {

		// Other editor events are ignored; only a changed selection notifies listeners. The event
		// comes before a key has extended the selection, and sometimes from another thread, so the
		// listeners run on the event thread once the move has ended.
		if (se.isEnabled()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireStateChanged(new EditorEvent(EditorActionHandler.this));
				}
			});
		}

	}

	/**
	 * The offset itself is not used; any index change simply notifies all listeners.
	 */
	public void indexChanged(int offset) {
		fireStateChanged(new EditorEvent(this));
	}

	/**
	 * Fires state changed events to all listeners of the actual EditorEvent.
	 */
	protected void fireStateChanged(EditorEvent event) {
		// active stays false for the whole broadcast, so a listener that issues a command during
		// its callback is turned away by performCommand or the value-carrying executeCommand. If a
		// listener throws, the exception leaves this method and active keeps the value false until
		// the next broadcast completes.
		active = false;
		if (listeners != null) {
			// The field is read once and the size taken once; add and remove replace the Vector
			// instead of changing it, so listeners joining or leaving during dispatch do not
			// disturb this loop.
			Vector targets = listeners;
			int size = targets.size();
			for (int i = 0; i < size; i++) {
				BeanEventListener target = (BeanEventListener) targets.elementAt(i);
				target.handleEvent(event);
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
	synchronized void addBeanListener(BeanEventListener listener) {
		// A clone receives the new listener and replaces the field only when the listener was not
		// already present, so adding the same listener twice changes nothing. synchronized
		// serialises writers; fireStateChanged reads without locking.
		Vector targets = listeners == null ? new Vector() : (Vector) listeners
				.clone();
		if (!targets.contains(listener)) {
			targets.addElement(listener);
			listeners = targets;
		}

	}

	/**
	 * Adds a command to clipboardItems, which isActionEnabled treats as enabled in the source view
	 * on page 1.
	 */
	public void registerAction(String action) {
		// Duplicates are kept; hasAction only checks presence.
		clipboardItems.add(action);
	}


	/**
	 * True once the command was added here or by registerActions; entries are dropped only when
	 * release clears the whole list.
	 */
	public boolean hasAction(String action) {
		return clipboardItems.contains(action);
	}

	/**
	 * Removes an event listener from this handler.
	 * 
	 * @param listener
	 *            listener to remove
	 */
	synchronized void removeBeanListener(BeanEventListener listener) {
		// Removing a listener that is absent, or removing before any add, leaves the field
		// untouched; otherwise a clone without it replaces the field.
		if (listeners != null && listeners.contains(listener)) {
			Vector targets = (Vector) listeners.clone();
			targets.removeElement(listener);
			listeners = targets;
		}
	}


	/**
	 * Delegates to the core with the selection's flags as the position and returns the core's
	 * Vector.
	 */
	public Vector getActiveItems() {
		return context.getCore().getAvailableActions(selection.getFlags());
	}


	/**
	 * Asks only the core; unlike isActionEnabled it applies none of this handler's lock,
	 * read-only, page or selection rules.
	 */
	public boolean isCommandAvailable(String command) {
		return context.getCore().isActionAvailable(command);
	}

	/**
	 * The 21 track-changes command names. isCommandEnabled keeps them available outside an
	 * insertable position, isActionEnabled lets them past its insertable-position gate, and
	 * performCommand routes them to handleReviewCommand.
	 */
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

	/**
	 * The 11 document-level commands that isCommandEnabled still allows in read-only mode outside
	 * an insertable position.
	 */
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

	/**
	 * Only the lock of the handler component matters. While locked, both branches end with the
	 * same answer, whether actionQueue contains the command; while unlocked every command passes.
	 * Example: when locked, BOLD is refused and COPY, which registerActions puts in actionQueue,
	 * passes.
	 */
	private boolean isCommandAllowed(String command, boolean withinTable) {

		if (context.getHandler().isLocked()) {
			if (!context.getContext().readOnly) {
				return this.actionQueue.contains(command);
			} else {
				if (!this.actionQueue.contains(command))
					return false;
			}
		}
		return true;
	}

	/**
	 * Restricts only when the context is read-only; every caller in this class asks only while the
	 * core is tracking changes. File, editing, table and tag property, object, clean and
	 * view-switch commands are refused outright. Any other command is refused at a position where
	 * nothing can be inserted, unless it is a document or track-changes command. Example:
	 * ACCEPTALL at such a position passes, BOLD there does not.
	 */
	boolean isCommandEnabled(String command) {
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
			if (!context.getCore().canInsertAt(
					selection.getOffset(),
					selection.getLineIndex())) {
				if (isDocumentCommand(command)
						|| isTrackChangesCommand(command)) {
					return true;
				}
				return false;
			}
		}

		return true;
	}


	/**
	 * Runs the full performCommand path and asks for the editor view to get the focus back
	 * afterwards.
	 */
	public void executeCommand(String command, ActionEvent source)
			throws Exception {
		performCommand(command, source, true);
	}

	/** The view's key bindings and drops run their command here (the editor's CommandHandler). */
	public void invoke(String command, ActionEvent event) throws Exception {
		executeCommand(command, event);
	}

	/** HTML and XHTML filter */
	public static class HtmlFileFilter extends javax.swing.filechooser.FileFilter {
		/**
		 * Each filter keeps the handler only to look up its localised description through the
		 * context's language table when the chooser asks.
		 */
		private final EditorActionHandler handler;

		HtmlFileFilter(EditorActionHandler handler) {
			this.handler = handler;
		}

		/**
		 * Directories always pass so the chooser can navigate into them; names are lower-cased
		 * first, so 'INDEX.HTML' matches too.
		 */
		public boolean accept(File f) {
			return f.getName().toLowerCase().endsWith(".htm")
					|| f.getName().toLowerCase().endsWith(".html")
					|| f.getName().toLowerCase().endsWith(".xhtml")
					|| f.isDirectory();
		}

		//The description of this filter
		public String getDescription() {
			return handler.context.getLanguage().getString("FCFILTER_HTML");
		}
	}


	public static class ImageFileFilter extends javax.swing.filechooser.FileFilter {
		ExtensionReader extensionReader;
		private final EditorActionHandler handler;

		ImageFileFilter(EditorActionHandler handler) {
			this.handler = handler;
			// ExtensionReader is an inner class, so it is created through the handler instance.
			extensionReader = this.handler.new ExtensionReader();
		}

		/**
		 * Only six extensions pass. getExtension returns null for a name without a dot, with the
		 * dot first or last, and those files are rejected. Example: 'photo.JPG' gives 'jpg' and
		 * passes; '.png' gives null and is rejected.
		 */
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			String extension = extensionReader.getExtension(f);
			if (extension != null) {
				if (extension.equals(ExtensionReader.TIFF)
						|| extension.equals(ExtensionReader.TIF)
						|| extension.equals(ExtensionReader.GIF)
						|| extension.equals(ExtensionReader.JPEG)
						|| extension.equals(ExtensionReader.JPG)
						|| extension.equals(ExtensionReader.PNG)) {
					return true;
				}
				else {
					return false;
				}
			}
			return false;
		}

		//The description of this filter
		public String getDescription() {
			return handler.context.getLanguage().getString("FCFILTER_IMAGE");
		}

	}

	public static class MultimediaFileFilter extends javax.swing.filechooser.FileFilter {
		private final EditorActionHandler handler;

		MultimediaFileFilter(EditorActionHandler handler) {
			this.handler = handler;
		}

		/**
		 * Seven media extensions plus directories pass; the check is a lower-cased suffix test on
		 * the name.
		 */
		public boolean accept(File f) {
			return (f.getName().toLowerCase().endsWith(".swf")
					|| f.getName().toLowerCase().endsWith(".mov")
					|| f.getName().toLowerCase().endsWith(".qt")
					|| f.getName().toLowerCase().endsWith(".wma")
					|| f.getName().toLowerCase().endsWith(".wav")
					|| f.getName().toLowerCase().endsWith(".mp3")
					|| f.getName().toLowerCase().endsWith(".avi")
					|| f.isDirectory());
		}

		//The description of this filter
		public String getDescription() {
			return handler.context.getLanguage().getString("FCFILTER_MULTIMEDIA");
		}

	}

	public static class HtmlOnlyFileFilter extends javax.swing.filechooser.FileFilter {
		private final EditorActionHandler handler;

		HtmlOnlyFileFilter(EditorActionHandler handler) {
			this.handler = handler;
		}

		/**
		 * Unlike HtmlFileFilter, '.xhtml' is rejected here; saveAs appends '.htm' when this filter
		 * is selected and the name has neither HTML suffix.
		 */
		public boolean accept(File f) {
			return (
					f.getName().toLowerCase().endsWith(".htm")
							|| f.getName().toLowerCase().endsWith(".html")
							|| f.isDirectory());
		}

		//The description of this filter
		public String getDescription() {
			return handler.context.getLanguage().getString("FCFILTER_HTMLONLY");
		}
	}

	/** XHTML filter */
	public static class XhtmlFileFilter extends javax.swing.filechooser.FileFilter {
		private final EditorActionHandler handler;

		XhtmlFileFilter(EditorActionHandler handler) {
			this.handler = handler;
		}

		/**
		 * Only '.xhtml' names and directories pass; saveAs appends '.xhtml' when this filter is
		 * selected.
		 */
		public boolean accept(File f) {
			return f.getName().toLowerCase().endsWith(".xhtml")
							|| f.isDirectory();
		}

		//The description of this filter
		public String getDescription() {
			return handler.context.getLanguage().getString("FCFILTER_XHTMLONLY");
		}
	}

	/** XML filter */
	public static class XmlFileFilter extends javax.swing.filechooser.FileFilter {
		private final EditorActionHandler handler;

		XmlFileFilter(EditorActionHandler handler) {
			this.handler = handler;
		}

		/**
		 * Only '.xml' names and directories pass; saveAs appends '.xml' when this filter is
		 * selected.
		 */
		public boolean accept(File f) {
			return f.getName().toLowerCase().endsWith(".xml")
							|| f.isDirectory();
		}

		//The description of this filter
		public String getDescription() {
			return handler.context.getLanguage().getString("FCFILTER_XMLONLY");
		}
	}

	/**
	 * These are created during field initialisation, before the constructor body assigns context;
	 * the filters read context only when asked for a description, so creating them here touches
	 * nothing that is still null.
	 */
	public HtmlFileFilter htmlFilter = new HtmlFileFilter(this);
	public ImageFileFilter imageFilter = new ImageFileFilter(this);
	public HtmlOnlyFileFilter htmlOnlyFilter = new HtmlOnlyFileFilter(this);
	public XhtmlFileFilter xhtmlFilter = new XhtmlFileFilter(this);
	public XmlFileFilter xmlFilter = new XmlFileFilter(this);
	public MultimediaFileFilter multimediaFilter = new MultimediaFileFilter(this);


	/**
	 * Filled in the constructor; read by isCommandEnabled and isActionEnabled.
	 */
	private List editingCommands = new ArrayList();

	/**
	 * Insert mode last reported to listeners, cached by refresh alongside the boolean flags.
	 */
	private int insertMode;


    /**
     * Central dispatcher. It resolves the Action, redirects insert commands to property commands
     * when the caret is on a matching element, fills default Action values, prepares plugin
     * actions, applies the lock and read-only gates, and calls the helper for the command.
     * Afterwards it inserts plugin markup, settles pending view-model changes and queues a state
     * event and focus return. Helper exceptions are printed and swallowed; a null Action from
     * findAction throws before the try is reached.
     */
    public void performCommand(String command,ActionEvent ev,boolean requestFocus) throws Exception {
    	NodeKind containerType;
        // The node kind at the caret decides the redirections below and several branches of the
        // dispatch.
        containerType = context.getCore().getCaretBiasAt(selection.getOffset());
        Action action = context.getCore().findAction(command);
        //an image under the caret is edited rather than inserted
        if(command.equals("IMAGE")&&(containerType==NodeKind.IMAGE||containerType==NodeKind.LINK_IMAGE
                &&context.getCore().getCharAt(selection.getFlags())!='b'))
            action = context.getCore().findAction("IMAGEPROPERTIES");
        //a link under the caret is edited rather than inserted
        if(command.equals("LINK")&&(containerType==NodeKind.LINK_TEXT||containerType==NodeKind.LINK_IMAGE))
            action = context.getCore().findAction("LINKPROPERTIES");
        // BOOKMARK on a link is redirected like LINK. In the IMAGE test above, && binds tighter
        // than ||, so an IMAGE node always redirects and a LINK_IMAGE node redirects only when the
        // character at the flags position is not 'b'.
        if(command.equals("BOOKMARK")&&(containerType==NodeKind.LINK_TEXT||containerType==NodeKind.LINK_IMAGE))
            action = context.getCore().findAction("BOOKMARKPROPERTIES");
        // Each of the three defaults is set only when absent, so values stored by a caller or by
        // an earlier run are kept. The dialog owner and frame come from the context.
        if (action.getValue("apiobject")==null) {
        	action.putValue("apiobject",context.getDialogOwner());
        }
        if (action.getValue("frame")==null) {
        	action.putValue("frame",context.getFrame());
        }
        if (action.getValue("defaultaction")==null) {
        	// getDefaultAction may throw for a command without a default; the value is then left
        	// unset and the command still runs.
        	try {
				action.putValue("defaultaction",context.getCore().getDefaultAction(command));
			} catch (Exception e1) {
				// No default action available. 
			}
        }
        // ACTIONTYPE selects special handling: PLUGINACTION is prepared here and finished after
        // the dispatch, while JSACTION and URLACTION are run directly at the top of the dispatch.
        String s= (String) action.getValue("ACTIONTYPE");
        if (s!=null && s.equals("PLUGINACTION")) {
            // Title for the object dialog: INSERTOBJECT by default and OBJECTPROPERTIES when the
            // caret is on a plugin entity. OBJECTPROPERTIES away from a plugin entity returns at
            // once, before any gate, event or pending-change handling.
            String elementOperation="INSERTOBJECT";
            if (containerType != NodeKind.PLUGIN_ENTITY && command.equals("OBJECTPROPERTIES")) {
            	return;
            } else if (containerType == NodeKind.PLUGIN_ENTITY && (command.equals("OBJECTPROPERTIES") || command.equals("OBJECT"))) {
            	elementOperation="OBJECTPROPERTIES";
            }
            if ((command.equals("OBJECT")||command.equals("OBJECTPROPERTIES"))&&action instanceof ObjectAction) {
                action.putValue("langbase",context.getLanguage());
                action.putValue("application",context);
                action.putValue("title",elementOperation);
            }
            // The selected text becomes markupString only when it is null, empty or, after
            // trimming, starts with '<' and the plugin's element name; for the registered
            // ObjectAction that is '<object'. Otherwise the previous value stays. insertMarkup
            // consumes it and clears it after the dispatch.
            String m = context.getCore().getTextAt(selection.getOffset(),selection.getLimit());
            if (null==m || 0==m.length() || m.trim().startsWith("<"+(String)action.getValue("elementname"))) {
            	action.putValue("markupString",m);
            }
        }
        // Recorded before the gates so applyPendingChanges and the deferred focus step know which
        // command ran.
        activeFile = command;
        try{
            // Lock gate first, then the read-only gate, which applies only while the core tracks
            // changes; a refused command leaves the method here without any post-processing.
            if (!isCommandAllowed(activeFile,true)){
                return;
            }
            if(context.getCore().isTracking()){
                if (!isCommandEnabled(activeFile)){
                    return;
                }
            }
            // STANDALONE runs its action before the active check and is skipped by the dispatch
            // below, so it still fires while a state event is being broadcast.
            if(activeFile.equals("STANDALONE")){
                action.actionPerformed(ev);
            }
            // A return inside the try leaves the whole method, so the plugin markup,
            // pending-change and focus steps after the try are skipped for commands issued during
            // a broadcast.
            if(!active) {
                return;
            }
            // With rollBack true, applyPendingChanges calls commitPending(false) on the view model
            // and returns, unless tracking is disabled in the context.
            applyPendingChanges(true);
            // Every command except STANDALONE goes through this chain; the first matching branch
            // wins, and a command with no branch falls to the final else, which just runs its
            // Action.
            if(!command.equals("STANDALONE")){
            String r;
            // Script and URL actions run directly, whatever their command name, before any named
            // branch is tried.
            if (null!=s && (s.equals("JSACTION")||s.equals("URLACTION"))) {
            	action.actionPerformed(ev);
            } else if (command.equals("NEW")) {
                newDocument(ev);
            } else if (command.equals("LOAD") || command.equals("OPENFILE")) {
                // LOAD and OPENFILE share one path; their EditorAction shows an entry dialog or a
                // file chooser and runCustomDialog loads the resulting URL.
                runCustomDialog(command,ev);
            } else if (command.equals("CUT") || command.equals("COPY") || command.equals("PASTE") || command.equals("PASTEIMAGE") || command.equals("PASTEPLAINTEXT") || command.equals("PASTEWITHFILTER") || command.equals("PASTEWITHSTYLEDEFS")) {
                // The paste-filtering flag is passed on to performAction. When performAction
                // returns a command name chosen in the paste-special dialog, that command is
                // performed once more with the flag false.
                r=performAction(command,ev,context.isPasteFilteringEnabled());

                if(null!=r){
                    performAction(r,ev,false);
                }
                                                      
            } else if (command.equals("UNDO") || command.equals("REDO")) {
                // true selects undo; the same helper serves REDO with false.
                performUndoRedo(("UNDO".equals(command)),ev);
            } else if (command.equals("FIND")) {
                findText(ev);
            } else if (command.equals("BOLD")) {
                toggleBold(ev);
            } else if (command.equals("ITALIC")) {
                toggleItalic(ev);
            } else if (command.equals("UNDERLINE")) {
                toggleUnderline(ev);
            } else if (command.equals("STRIKETHROUGH")) {
                toggleStrikethrough(ev);
            } else if (command.equals("SUBSCRIPT")) {
                toggleSubscript(ev);
            } else if (command.equals("SUPERSCRIPT")) {
                toggleSuperscript(ev);
            } else if (command.equals("COLOR")) {
                applyColor(ev);
            } else if (command.equals("HIGHLIGHTTEXT")) {
                applyHighlight(ev);
            } else if (command.equals("ALIGNLEFT") || command.equals("ALIGNCENTER") || command.equals("ALIGNRIGHT") || command.equals("ALIGNJUSTIFY")) {
                runAlignment(command,ev);
            } else if (command.equals("INSERTTABLEDIALOG")) {
                insertTableDialog(ev);
            } else if (command.equals("INSERTTABLE")) {
                insertTable(ev);
            } else if (command.equals("INSERTROW")) {
                // The table commands in this chain act only when the caret offset is editable;
                // otherwise they do nothing and report nothing.
                if(context.getCore().isEditableAt(selection.getOffset()))insertRow(ev);
            } else if (command.equals("INSERTCOLUMN")) {
                if(context.getCore().isEditableAt(selection.getOffset()))insertColumn(ev);
            } else if (command.equals("INSERTCUSTOMTAG")) {
                insertCustomTag(ev);
            } else if (command.equals("ORDEREDLIST")) {
                // Ordered-list commands go through applyInlineFormat and unordered ones through
                // applyBlockFormat; the marker picks the numbering or bullet style, and both
                // helpers revert to a normal paragraph when the command is already checked.
                applyInlineFormat(HtmlTokens.ListMarker.defaultMarker, command, ev);
            } else if (command.equals("UNORDEREDLIST")) {
                applyBlockFormat(HtmlTokens.ListMarker.defaultMarker, command, ev);
            } else if (command.equals("LOWERALPHAORDEREDLIST")) {
                applyInlineFormat(HtmlTokens.ListMarker.lowerAlpha, command, ev);
            } else if (command.equals("UPPERALPHAORDEREDLIST")) {
                applyInlineFormat(HtmlTokens.ListMarker.upperAlpha, command, ev);
            } else if (command.equals("NUMERICORDEREDLIST")) {
                applyInlineFormat(HtmlTokens.ListMarker.decimal, command, ev);
            } else if (command.equals("LOWERROMANORDEREDLIST")) {
                applyInlineFormat(HtmlTokens.ListMarker.lowerRoman, command, ev);
            } else if (command.equals("UPPERROMANORDEREDLIST")) {
                applyInlineFormat(HtmlTokens.ListMarker.upperRoman, command, ev);
            } else if (command.equals("DISCUNORDEREDLIST")) {
                applyBlockFormat(HtmlTokens.ListMarker.disc, command, ev);
            } else if (command.equals("CIRCLEUNORDEREDLIST")) {
                applyBlockFormat(HtmlTokens.ListMarker.circle, command, ev);
            } else if (command.equals("SQUAREUNORDEREDLIST")) {
                applyBlockFormat(HtmlTokens.ListMarker.square, command, ev);
            } else if (command.equals("DECINDENT")) {
                decreaseIndent(ev);
            } else if (command.equals("INCINDENT")) {
                increaseIndent(ev);
            } else if (command.equals("DECINDENTBLOCKQUOTE")) {
                decreaseBlockquote(ev);
            } else if (command.equals("INCINDENTBLOCKQUOTE")) {
                increaseBlockquote(ev);
            } else if (command.equals("LINK")) {
                insertLink(ev);
            } else if (command.equals("BOOKMARK")) {
                insertBookmark(ev);
            } else if (command.equals("IMAGE")) {
                // Same node test as the redirection above: an image is edited, a LINK_IMAGE is
                // edited unless the character at the flags position is 'b', and anywhere else a
                // new image is inserted.
                if (containerType == com.dallator.eop.editor.document.NodeKind.IMAGE) {
                    editImageProperties(ev);

                } else if (containerType == com.dallator.eop.editor.document.NodeKind.LINK_IMAGE) {
                	if (context.getCore().getCharAt(selection.getFlags()) != 'b') {
                        editImageProperties(ev);
                    }else{
                        insertImage(ev);
                    }
                } else {
                    insertImage(ev);
                }
            } else if (command.equals("INSERTSPAN")) {
                insertSpan(ev);
            } else if (command.equals("SPLITPARAGRAPH")) {
                // false splits the paragraph; BR below passes true for a line break.
                insertBreak(ev,false);
            } else if (command.equals("BR")) {
                insertBreak(ev,true);
            } else if (command.equals("HR")) {
               insertHorizontalRule(ev);
            } else if (command.equals("SPECIALCHARACTER")) {
                insertSpecialCharacter(ev);
            } else if (command.equals("SHOWNALLCHAR")) {
                // The toggle helpers read the current checked state through isActionChecked and
                // store the new setting in the preferences.
                toggleShowAllChars(ev);
            } else if (command.equals("SHOWTABLEGRID")) {
                toggleTableGrid(ev);
            } else if (command.equals("SHOWWYSIWYGAREAONLY")) {
            	toggleWysiwygAreaOnly(ev);
            } else if (command.equals("STYLESHEETPROPERTIES")) {
                editStylesheetProperties(ev);
            } else if (command.equals("SPELLCHECK")) {
                runSpellCheck(ev);
            }
            else if (command.equals("AUTOSPELLCHECK")) {
                toggleSpellcheck(ev);
            } else if (command.equals("ADDWORD")) {
                // ADDWORD and IGNOREALL call the core directly with the selection's flags and do
                // not run their Action listener.
                context.getCore().lookupOnlineDefinition(selection.getFlags(),context.getAppTitle());
            } else if (command.equals("IGNOREALL")) {
                context.getCore().addToDictionary(selection.getFlags());
            } else if (command.equals("CLEAN")) {
                cleanMarkup(ev);
            } else if (command.equals("DOCSTAT")) {
                showDocumentStatistics(ev);
            } else if (command.equals("SELECTALL")) {
                selectAll(ev);
            } else if (command.equals("CONTEXTMENU")) {
                showContextMenu(ev);
            } else if (command.equals("DELETEROW")) {
                if(context.getCore().isEditableAt(selection.getOffset()))deleteRow(ev);
            } else if (command.equals("DELETECOLUMN")) {
                if(context.getCore().isEditableAt(selection.getOffset()))deleteColumn(ev);
            } else if (command.equals("DELETETABLE")) {
                if(context.getCore().isEditableAt(selection.getOffset()))deleteTable(ev);
            } else if (command.equals("CELLPROPERTIES")) {
                if(context.getCore().isEditableAt(selection.getOffset()))editCellProperties(ev);
            } else if (command.equals("ROWPROPERTIES")) {
                if(context.getCore().isEditableAt(selection.getOffset()))editRowProperties(ev);
            } else if (command.equals("COLUMNPROPERTIES")) {
                if(context.getCore().isEditableAt(selection.getOffset()))editColumnProperties(ev);
            } else if (command.equals("TABLEPROPERTIES")) {
                if(context.getCore().isEditableAt(selection.getOffset()))editTableProperties(ev);
            } else if (command.equals("LINKPROPERTIES")) {
                // Link properties are edited only when the caret has a non-empty href; otherwise
                // the command does nothing.
                String href = context.getCore().getHref(selection.getFlags());
                if(href !=null && href.length()!=0){
                	editLinkProperties(ev);
                }
            } else if (command.equals("IMAGEPROPERTIES")) {
                if (containerType == com.dallator.eop.editor.document.NodeKind.IMAGE) {
                    editImageProperties(ev);
                }else if(containerType==NodeKind.LINK_IMAGE && context.getCore().getCharAt(selection.getFlags())!='b'){
                    editImageProperties(ev);
                }
            } else if (command.equals("TAGPROPERTIES")) {
            // Custom tags and unsupported tags other than comments, CDATA and PIs are edited at the caret.
            // Otherwise a block start of -1 means none was found, and the caret position is
            // used.
            if((containerType == com.dallator.eop.editor.document.NodeKind.UNSUPPORTED_TAG && !context.getCore().isSpacerAt(selection.getFlags()))||containerType==NodeKind.CUSTOM_TAG) {
                    editTagProperties(ev,selection.getFlags());
                } else {
                    int customTagId=context.getCore().findBlockStart(selection.getFlags());
                    if (customTagId!=-1) {
                        editTagProperties(ev,customTagId);
                    } else {
                        editTagProperties(ev,selection.getFlags());
                    }
                }
            } else if (command.equals("BOOKMARKPROPERTIES")) {
                // Bookmark properties are edited only when the caret has a non-empty bookmark
                // name.
                String name=context.getCore().getBookmarkName(selection.getFlags());
                if(name != null && name.length()!=0){
                	editBookmarkProperties(ev);
                }
            } else if (command.equals("HARDRULERPROPERTIES")) {
                // Only a hard ruler node at the caret opens its property dialog.
                if (containerType == com.dallator.eop.editor.document.NodeKind.HARD_RULER) {
                    editHardRulerProperties(ev);
                }
            } else if (command.equals("COMMENT") || command.equals("COMMENTPROPERTIES") || command.equals("CDATAPROPERTIES") || command.equals("PIPROPERTIES")) {
                // All four comment-like commands share one helper, which picks the matching
                // property action from the node type.
                editCommentProperties(ev);
            } else if ((command.equals("REMOVECUSTOMTAGWITHCONTENT")||command.equals("REMOVECUSTOMTAG"))) {
                // When the caret is on a custom tag, || stops after the first test and colPosList
                // stays null; otherwise the span found by findElementSpan decides whether anything
                // is removed.
                int[]colPosList=null;
                final boolean withContent = command.equals("REMOVECUSTOMTAGWITHCONTENT");
                int currentPosition=selection.getOffset();
                if(containerType==NodeKind.CUSTOM_TAG||null!=(colPosList=context.getCore().findElementSpan(currentPosition))){
                    removeCustomTag(ev,withContent,currentPosition,colPosList);
                }
            } else if (command.equals("REMOVELINK")) {
                String href = context.getCore().getHref(selection.getFlags());
                if((containerType == com.dallator.eop.editor.document.NodeKind.LINK_TEXT||containerType==NodeKind.LINK_IMAGE)&& href != null && href.length() !=0 ){
                    removeLink(ev);
                }
            } else if (command.equals("REMOVEBOOKMARK")) {
                String bookmark=context.getCore().getBookmarkName(selection.getFlags());
                if((containerType == com.dallator.eop.editor.document.NodeKind.LINK_TEXT||containerType==NodeKind.LINK_IMAGE)&& bookmark != null && bookmark.length()!=0){
                    removeBookmark(ev);
                }
            } else if (command.equals("MERGECELLABOVE")) {
                CellMergeState cellInfo;
                // Merging needs cell border data at the caret and the matching canMerge flag;
                // runActionThenApply then runs the listener and applies the CellOperation.
                if (null!=(cellInfo=context.getCore().getCellBorders(selection.getOffset()))&& cellInfo.canMergeAbove()) {
                	runActionThenApply(CellOperation.MERGE_ABOVE,command,ev);
                }
            } else if (command.equals("MERGECELLBELOW")) {
                CellMergeState cellInfo;
                if (null!=(cellInfo=context.getCore().getCellBorders(selection.getOffset()))&& cellInfo.canMergeBelow()) {
                	runActionThenApply(CellOperation.MERGE_BELOW,command,ev);
                }
            } else if (command.equals("MERGECELLLEFT")) {
            	CellMergeState cellInfo;
                if (null!=(cellInfo=context.getCore().getCellBorders(selection.getOffset()))&& cellInfo.canMergeLeft()) {
                	runActionThenApply(CellOperation.MERGE_LEFT,command,ev);
                }
            } else if (command.equals("MERGECELLRIGHT")) {
            	CellMergeState cellInfo;
                if (null!=(cellInfo=context.getCore().getCellBorders(selection.getOffset()))&& cellInfo.canMergeRight()) {
                	runActionThenApply(CellOperation.MERGE_RIGHT,command,ev);
                }
            } else if (command.equals("MERGECELL")) {
                if(context.getCore().isEditableAt(selection.getOffset())){
                	// MERGECELL runs its own Action and wraps the selected nodes unless
                	// cancelaction is exactly TRUE.
                	Action action_merge = context.getCore().findAction(command);
                    action_merge.actionPerformed(ev);
                    if(action_merge.getValue("cancelaction")==null||!action_merge.getValue("cancelaction").equals(Boolean.TRUE)) {
                        context.getCore().wrapSelectedNodes();
                    }
                }
            } else if (command.equals("SPLITCELL")) {
                splitCell(ev);
            } else if (command.equals("ACRONYM")) {
                editAcronym(ev,true);
            } else if (command.equals("ACRONYMPROPERTIES")) {
                editAcronym(ev,false);
            } else if (command.equals("INLINEQUOTE")) {
                insertInlineQuote(ev);
            } else if (command.equals("TREEVIEW")) {
            	editTreeView(ev);
            } else if (command.equals("RESETIMAGESIZE")) {
                resetImageSize(ev);
            } else if (command.equals("CHANGECASE") || command.equals("CHANGELOWERCASE") || command.equals("CHANGEUPPERCASE") || command.equals("CHANGETITLECASE") || command.equals("CHANGETOGGLECASE")) {
            	// The five case commands share runListAction, which passes the 'mode' value found
            	// in EOPDATA to the core.
            	runListAction(command,ev);
            } else if (command.equals("SAVEAS")) {
                saveAs(ev);
            } else if (command.equals("FINDBOOKMARK")) {
                findBookmark(ev);
            } else if (command.equals("GOTONEXTBOOKMARK")) {
                gotoNextBookmark(ev);
            } else if (command.equals("GOTOPREVIOUSBOOKMARK")) {
                gotoPreviousBookmark(ev);                
            } else if (command.equals("SHOWWYSIWYGVIEW") || command.equals("SHOWSOURCEVIEW")) {
				// Both view commands switch pages instead of targeting one: from the source pane
				// to page 0, otherwise to page 1, but only when the OptionsDelegate from
				// getSpellChecker reports ready or not modified.
				if(context.getTabs().getCurrentComponent() instanceof HtmlEditorScrollPane) {
					context.getTabs().selectPage(0);
				}else{
					OptionsDelegate licenseDetails;
					if ( (licenseDetails=context.getSpellChecker()).isReady() ||!licenseDetails.isModified()) {
				   		context.getTabs().selectPage(1);
					}
				}
            } else if (command.equals("SOURCELINESWRAP")) {
                // Flips the flag that isActionChecked reports for SOURCELINESWRAP;
                // SOURCESYNTAXHIGHLIGHT below flips the editable setting from isReady in the same
                // way.
                context.setHideToolbar(!context.isHideToolbar());
            } else if (command.equals("SOURCESYNTAXHIGHLIGHT")) {
                context.setEditable(!context.isReady());
            } else if (command.equals("RESETUSERPREFS")) {
                // After an OK in the warning dialog the preferences are replaced by an empty
                // Properties object and reapplied; cancelling leaves them as they are.
                if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(
                    context.getHandler(),context.getLanguage().getString("RESETUSERPREFERENCES_WRN") , 
                    context.getLanguage().getString("WRN_TTL"), 
                    JOptionPane.OK_CANCEL_OPTION, 
                    JOptionPane.WARNING_MESSAGE
                ) ) {
                    context.setPreferences(new Properties());
                    context.applyCurrentPreferences();
                }
            } else if(command.equals("CONVERTTABLEWIDTHTORELATIVE")){
                if(context.getCore().isEditableAt(selection.getOffset()))convertTableWidth(ev);
            } else if(command.equals("INSERTDATETIME")){
                insertDateTime(ev);
            } else if (command.equals("LISTPROPERTIES")){
                editListProperties(ev);
            } else if (command.equals("PAGEPROPERTIES")){
            	// The already resolved Action is passed on, so the page-properties dialog receives
            	// the default values filled in above.
            	applyEditedProperties(action,ev);
            }else if (command.equals("PASTESPECIAL")){
            	pasteWithAction(action, ev,true, command, null);
            } else if (command.equals("DRAGNDROP") && context.isPasteFilteringEnabled()) {
                Object transferable=null;
                DataFlavor df=new DataFlavor("text/html; class=java.lang.String; charset=Unicode","text/html");
                Hashtable h=(Hashtable)action.getValue("EOPDATA");
                if(null!=h){
                    transferable=h.get("transferable");
                    if(null!=transferable && ((Transferable)transferable).isDataFlavorSupported(df)){
                        String content=(String)((Transferable)transferable).getTransferData(df);
                        if(content.indexOf("urn:schemas-microsoft-com:office:office")!=-1 && System.getProperty("os.name").toLowerCase().indexOf("windows")>=0 ){
                        	String actionName = pasteWithAction(context.getCore().findAction("PASTESPECIAL"),ev,false,command,(Transferable)transferable);
                            action = context.getCore().findAction(actionName);
                            action.putValue("EOPDATA",h);
                        }
                    }
                }
                action.actionPerformed(ev);
            } else if(isTrackChangesCommand(command)){
                // Outside tracking mode only DIFF and TRACKCHANGES are handled; the other review
                // commands do nothing.
                if(context.getCore().isTracking() || command.equals("DIFF") || command.equals("TRACKCHANGES"))handleReviewCommand(command,ev);
            } else if(command.equals("TABLEAUTOFORMAT")){
                autoFormatTable(ev);
            } else if(command.equals("INSERTLANG")){
                applyLanguage(ev,true);
            } else if(command.equals("LANGPROPERTIES")){
                applyLanguage(ev,false);
            } else if(command.equals("INLINEQUOTEPROPERTIES")){	            	
                editQuoteAttributes(ev);
            }else if(command.equals("BLOCKQUOTE")) {
            	insertBlockquote(ev);
            }else if(command.equals("BLOCKQUOTEPROPERTIES")) {
            	editBlockquote(ev);
            } else if(command.equals("ENDENCLOSINGBLOCK")){
                // Splits the enclosing paragraph at the caret with a count of 1.
                int cursorPosition=selection.getOffset();
                context.getCore().splitParagraph(cursorPosition,1);

            } else {
                action.actionPerformed(ev);
            }   
            }
        } catch (Exception e) {
            // Exceptions from any helper are printed and the post-processing below still runs.
            e.printStackTrace();
        }
		// Read for every command; a missing value counts as synchronous.
		Object value = action.getValue("asynchronousPlugInAction");
		boolean asynchronous=null!=value && ((Boolean)value).booleanValue();
		
	    // For a plugin action, a synchronous run inserts the collected markup now, while an
	    // asynchronous run only calls applyPendingChanges(true).
	    if (null!=s && s.equals("PLUGINACTION")) {

	    	if (!asynchronous
	    			) {

	            insertMarkup(action);	        

        	} else {
    			applyPendingChanges(true);
			}
	    } 
		// Processes pending view-model changes; when there are any, a dialog may be shown in a
		// loop before they are committed.
		applyPendingChanges(false);
		
	   	// The state event and focus return are queued on the event thread; they are skipped for
	   	// asynchronous plugin actions, while page 1 is showing, and for FIND.
	   	if (!asynchronous && context.getTabs().getCurrentPageIndex()!=1) {
	
	   		// Give the focus back to the editor once the command has run
			if(!activeFile.equals("FIND")){
			    SwingUtilities.invokeLater(new Runnable(){

			    	public void run(){
			    		// Inside the anonymous Runnable, this is the Runnable itself, so the
			    		// Runnable, not the handler, is the source of the fired EditorEvent.
			    		EditorActionHandler.this.fireStateChanged(new EditorEvent(this));
			    		// Page and command are checked again when the runnable runs, since the
			    		// page can change in between; CONTEXTMENU or a false requestFocus keeps
			    		// the focus where it is.
			    		if(context.getTabs().getCurrentPageIndex()!=1 && 
			    				null!=activeFile && !activeFile.equals("CONTEXTMENU") && requestFocus) {
			    			context.getCore().focusView();
			    		}

			        }

			    });

			}
		}
        // Clears the view-active flag that many helpers set while their dialog is open; early
        // returns inside the try do not reach this line.
        context.setViewActive(false);
    }
    /**
     * Edits the blockquote at the selection; getBlockquoteData returns null when there is none,
     * and then nothing happens. Allowed attributes come from the DTD entry for 'blockquote', and
     * 'edit' is set only when the data already has attributes.
     */
    private void editBlockquote(ActionEvent evt) {
    	if (!context.isReadOnly()) {
    		Hashtable h;
			if (null!=(h=context.getCore().getBlockquoteData(selection.getOffset(), selection.getLineIndex()))) {
				h.put("allowedAttributes", getAttributeNames("blockquote"));
				if (null==h.get("attributes")) {
					h.put("attributes", new Hashtable());
				} else {
					h.put("edit","true");
			}
					Action action=context.getCore().findAction("BLOCKQUOTEPROPERTIES");
					action.putValue("EOPDATA",h);
					
					// The view is active only around the listener call; finally clears it even
					// when the dialog throws.
					context.setViewActive(true);
					try {
						action.actionPerformed(evt);
					} finally {
						context.setViewActive(false);
					}
					// The table the listener wrote back is applied, not the one passed in, unless
					// cancelled or null.
					if (!Boolean.TRUE.equals(action.getValue("cancelaction")) && 
					null!=(h=(Hashtable)action.getValue("EOPDATA"))) {					
						context.getCore().updateBlockquote(h)	;
					}
		    }
    	}
    }
	
    /**
     * Both are set by the value-carrying executeCommand after each run that was not cancelled.
     */
    String lastCommand = null;
    String lastValue = null;
    
    /**
     * Builds a fresh table with the DTD attribute names of 'blockquote' and an empty attribute
     * table, shows the dialog only when dialogs are enabled, and applies the chosen attributes at
     * the selection. Read-only mode returns before anything is shown.
     */
    private void insertBlockquote(ActionEvent ev) {
        Hashtable v = new Hashtable();
        if (context.isReadOnly()) return;
        v.put("allowedAttributes", getAttributeNames("blockquote"));
        if (v.get("attributes") == null) {
            v.put("attributes", new Hashtable());
        } else {
            v.put("edit", "true");
        }
        Action act = context.getCore().findAction("BLOCKQUOTE");
        act.putValue("EOPDATA", v);
        String text = "";
        Hashtable chooserData = null;
        // Without dialogs the listener is skipped and applyAttributes receives null attributes.
        if (context.isDialogEnabled()) {
            context.setViewActive(true);
            try {
                act.actionPerformed(ev);
            } finally {
                context.setViewActive(false);
            }
            if (Boolean.TRUE.equals(act.getValue("cancelaction")) ||
                null == (v = (Hashtable) act.getValue("EOPDATA"))
               )
               return;
            // The attributes the dialog returned; a cancel or null result has already returned
            // above.
            chooserData =  (Hashtable) v.get("attributes");
        }
        context.getCore().applyAttributes(selection.getOffset(), selection.getLineIndex(), (Map)chooserData);
    }
    /**
     * LANGPROPERTIES passes insertNew false and returns when the element has no attribute table.
     * An element whose attributes lack 'lang' is treated as an insert even for LANGPROPERTIES.
     * newLang is true only when no attribute table existed and chooses markSpan for a new span
     * instead of updateElement.
     */
    private void applyLanguage(ActionEvent e, boolean insertNew) {
        Hashtable h;
        boolean newLang = false;
        if (context.isReadOnly() || null == (h = context.getCore().getElementData(
                                       selection.getOffset(),
                                       selection.getLineIndex()))) {
    	    return;
        }
        if (null != h.get("attributes")) {
            if (((Map) h.get("attributes")).get("lang") !=
                    null) {
                h.put("edit", "true");
            } else {
                insertNew = true;
            }
        } else {
            if (!insertNew) {
                return;
            }
            h.put("attributes", new Hashtable());
            newLang = true;
        }
        h.put("allowedAttributes", getAttributeNames("span"));
        Action act =
            context.getCore().findAction(insertNew ? "INSERTLANG" : "LANGPROPERTIES");
        act.putValue("EOPDATA", h);
        // Exceptions from the listener are swallowed; the finally step clears the view-active
        // flag.
        try {
            act.actionPerformed(e);
        } catch (Exception ex) {
            ;
        } finally {
            context.setViewActive(false);
        }
        h = (Hashtable) act.getValue("EOPDATA");
        if (h == null) {
    	    return;
        }
        if (act.getValue("cancelaction") != null &&
            act.getValue("cancelaction").equals(Boolean.TRUE)) {
    	    return;
        }
        try {
            h.remove("allowedAttributes");
        } catch (Exception ex) {
            ;
        }
        if (h.get("attributes") == null) {
            return;
        }
        if (newLang) {
            Hashtable attr = (Hashtable) h.get("attributes");
            Enumeration keys = attr.keys();
            // Attributes are joined as key="value" pairs, each followed by a space. Example:
            // {lang=fr} gives 'lang="fr" '. The order follows the Hashtable enumeration.
            StringBuffer sb = new StringBuffer();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                sb.append(key);
                sb.append("=\"");
                sb.append(attr.get(key));
                sb.append("\" ");
            }
            context.getCore().markSpan(
                         selection.getOffset(),
                         selection.getLineIndex(),
                         sb.toString(),
                         true);
        } else {
            context.getCore().updateElement(h);
        }
    }
    /**
     * rollBack true calls commitPending(false) and returns. Otherwise a positive
     * processPending(false) starts a loop: cancelling undoes one step and leaves the loop when
     * undo is possible and the running command is not UNDO, and otherwise a new dialog is created
     * and shown again. Confirming collects links, commits and unwraps the nodes named by
     * namesByElement; a dialog closed without confirming also ends the loop.
     */
    private void applyPendingChanges(boolean rollBack) {
	    if (context.isTrackingDisabled()) {
            return;
        }
	    com.dallator.eop.editor.document.DocumentEditor.HeaderIndex ct = context.getCore().getViewModel();
	    if (rollBack) {
            ct.commitPending(false);
            return;
        }
	    if (0 < ct.processPending(false)) {
            context.setViewActive(true);
            CustomBean cb = null;
            // Undo is not used as the cancel path while UNDO itself is running, so the cancel
            // answer cannot undo a second step.
            boolean useUndo = context.getCore().canUndo()
                              && !"UNDO".equals(activeFile);
            while (null == cb) {
                cb = context.getActions().createDuplicateBookmarkDialog();
                if (cb.showDialog()) {
                    if (null != cb.getValue("cancelaction")) {
	                    if (useUndo) {
                            context.getCore().undo(1);
                        } else {
                            cb = null;
                        }
                        continue;
                    }
                    ct.collectLinks();
                    if (0 < ct.commitPending(true)) {
		                HashMap res = ct.namesByElement();
		                if (null != res && !res.isEmpty()) {
                            context.getCore().unwrapNodes(res);
		                }
                    }
                }
            }
            context.setViewActive(false);
	    }
	    // The final commit and name reset run on both paths, whether or not a dialog was shown.
	    ct.commitPending(true);
	    ct.clearNames();
    }
    /**
     * Inserts the markup a plugin action collected, at the selection, tagged with the action's
     * elementname; 'math' markup is inserted only when the plugin manager reports the named plugin
     * installed. Clearing markupString afterwards keeps the same markup from being inserted on the
     * next run.
     */
    public void insertMarkup(Action action) {
        String eMarkupString = (String) action.getValue("markupString");
        if (eMarkupString != null) {    
            // math markup is only inserted when the equation editor is installed
            if (!((String)action.getValue("elementname")).equals("math") ||
            	context.getPluginManager().isInstalled("Equation Editor")) {
                context.getCore().updateAttribute(
                    selection.getOffset(), 
                    selection.getLineIndex(),
                    eMarkupString,
                    (String) action.getValue("elementname"));
            }
            action.putValue("markupString", null);
        }
        // This runs on the event thread after the current event, with the handler as the event
        // source. Focus returns to the editor only outside view mode 1 and
        // when activeFile is set and is not "CONTEXTMENU".
        Runnable runnable = new Runnable() {
            public void run() {
                fireStateChanged(new EditorEvent(EditorActionHandler.this));
                if ((context.getTabs().getCurrentPageIndex() != 1) &&
                	!(activeFile==null) &&	
                    !activeFile.equals("CONTEXTMENU"))
                {
                	context.getContext().focusEditor();                  
                }

            }
        };
        SwingUtilities.invokeLater(runnable);

    }
    
    /**
     * Entry for commands that carry a value, such as a chosen font, size or style; it always asks
     * for the focus to return.
     */
    public void runCommand(String actionCommand,
                           String tag, ActionEvent e) {
        executeCommand(actionCommand, tag, e, true);
    }
    /**
     * Drops the command during a broadcast or while the handler component is locked. The value is
     * stored under SELECTED before the listener runs, so the listener can read or replace it; the
     * value actually applied is read back afterwards.
     */
    public void executeCommand(final String actionCommand,
                               String tag, ActionEvent e, final boolean takeFocus) {
        if (!active || context.getHandler().isLocked()) {
    	    return;
        }
        if (actionCommand != null) {

            context.setViewActive(true);
            Action act =
                context.getCore().findAction(actionCommand);
            act.putValue("SELECTED", tag);
            // COLOR and HIGHLIGHTTEXT go through performCommand, where applyColor and
            // applyHighlight read SELECTED; it is cleared again so a later click without a value
            // opens the chooser.
            if (actionCommand.equals("HIGHLIGHTTEXT") ||
                    actionCommand.equals("COLOR")) {
                try {
                    executeCommand(actionCommand, e);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                act.putValue("SELECTED", null);
                context.setViewActive(false);
                return;
            }
            if (act.getValue("apiobject") == null) {
                act.putValue("apiobject", context.getDialogOwner());
            }
            if (act.getValue("frame") == null) {
                act.putValue("frame", context.getFrame());
            }
            if (act.getValue("defaultaction") == null) {
                try {
                    act.putValue("defaultaction", context.getCore().getDefaultAction(actionCommand));
                } catch (Exception ex) {
                    ;
                }
            }
            // A TRUE cancelaction stops before anything is applied and before lastValue and
            // lastCommand are updated.
            act.actionPerformed(e);
            context.setViewActive(false);
            if (act.getValue("cancelaction") != null &&
                act.getValue("cancelaction").equals(Boolean.TRUE)) {
    	        return;
            }
            if (actionCommand.equals("PARAGRAPHSTYLE") ||
                    actionCommand.equals("FONTTYPE") ||
                    actionCommand.equals("FONTSIZE") ||
                    actionCommand.equals("STYLESHEET")) {
    	        // The value read back from SELECTED is applied, so a listener that changed it
    	        // decides the final font, size or style.
    	        applyFormat(actionCommand,
                               (String) act.getValue("SELECTED"),
                               e);
            } else if (actionCommand.equals("ADVANCEDSTYLESHEET")) {     
            	applyStyle((String) act.getValue("SELECTED"), e);
            } else if (actionCommand.equals("AUTOSPELLCHECKSUGGESTION")) {
                // getWordBounds gives x as the start and y as the length of the word at the caret.
                // The caret moves to where the suggestion will end, if that is inside the
                // document, and the word is replaced through insertText, or through wrapSelection
                // inside link text. Example: a word at 10 of length 4 with the suggestion 'their'
                // moves the caret to 15 and replaces 10 to 14.
                Point pos = context.getCore().getWordBounds(selection.getOffset());
                if (pos != null && context.isAutoSpell()) {
                    int curPos = pos.x+tag.length();
                    if (curPos < context.getCore().getCharCount()) {
                        context.getCore().setCaretPosition(curPos);
            	    }
                    // The node kind right after the word decides the path, so a word ending where
                    // link text follows is treated as link text.
                    if (context.getCore().getCaretBiasAt(pos.x+pos.y).equals(NodeKind.LINK_TEXT)) {
                        context.getCore().wrapSelection(pos.x, pos.x+pos.y, tag);
                    } else {
                        context.getCore().insertText(pos.x, pos.y, tag);
                    }
                }
            } else if (actionCommand.equals("THESAURUSSUGGESTION")) {
                // The suggestion takes the case of the selected word: an all upper-case word
                // upper-cases it and a capitalised first letter capitalises it. Example: 'Fast'
                // with 'quick' gives 'Quick', 'FAST' gives 'QUICK'. A selection without letters
                // equals its upper-case form, so the suggestion is upper-cased.
                int[] sel = context.getCore().getSelectionRange();
                String origTag =  context.getCore().getTextRange(sel[0], sel[1]-sel[0]);
                String capName = origTag.toUpperCase();
                if (capName.equals(origTag)) {
                    tag = tag.toUpperCase();
                } else if (capName.substring(0, 1).equals(origTag.substring(0, 1))) {
                    String capTag = tag.substring(0, 1).toUpperCase();
                    StringBuffer sb = new StringBuffer(tag);
                    sb.replace(0, 1, capTag);
                    tag = sb.toString();
                    
                }
                // The caret is moved before the replacement, and only when the new end lies inside
                // the current document.
                if (sel[0]+tag.length() < context.getCore().getCharCount()) {
                    context.getCore().setCaretPosition(sel[0]+tag.length());
	            }
                if (context.getCore().getCaretBiasAt(sel[1]).equals(NodeKind.LINK_TEXT)) {
                    context.getCore().wrapSelection(sel[0], sel[1], tag);
                } else {
                    context.getCore().insertText(sel[0], sel[1]-sel[0], tag);
                }
            }
            // Remembered only after a run that was not cancelled.
            this.lastValue = tag;
            this.lastCommand = actionCommand;
            // Listeners and focus are handled after the current event finishes, with the handler
            // as the event source.
            Runnable runnable = new Runnable() {
                public void run() {
                    fireStateChanged(new EditorEvent(EditorActionHandler.this));
                    if ((context.getTabs().getCurrentPageIndex() != 1) && takeFocus) {
                    	context.getContext().focusEditor();
                    }
                }
            };
            SwingUtilities.invokeLater(runnable);
        }
    }
    /**
     * Routes a style selector: null goes to STYLESHEET, 'span.x' marks a span with class x, '*.x'
     * applies the default style at a caret or goes to STYLESHEET for a selection, and any other
     * name becomes PARAGRAPHSTYLE or STYLESHEET.
     */
    void applyStyle(final String f,
                            ActionEvent e) {
                                
        if (f == null) {
        	applyFormat("STYLESHEET",
                    f, e);
        } else if (f.startsWith("span.")) {
            // With a selection, 'span.note' becomes markSpan with 'class="note"'; the class is
            // everything after the first dot.
            if (selection.isModified()) {
                context.getCore().markSpan(
                                    selection.getOffset(),
                                    selection.getLineIndex(),
                                    new StringBuffer().append("class=\"").append(
                                            f.substring(
                                                    f.indexOf(".")+1)).append("\"").toString(),
                                        true);
            } else {
                // A collapsed caret goes through the stylesheet command only when the editor
                // reports a selection; otherwise the span is marked at the caret.
                if (context.getCore().hasSelection()) {
                    applyFormat("STYLESHEET",
                            f, e);
                } else {
                    context.getCore().markSpan(
                                        selection.getOffset(),
                                        selection.getLineIndex(),
                                        new StringBuffer().append("class=\"").append(
                                                f.substring(
                                                        f.indexOf(".")+1)).append("\"").toString(),
                                            true);                    
                }    
            }
        } else if (f.startsWith("*.")) {
            // At a caret a '*.' selector applies the default style; a selection goes through the
            // stylesheet command instead.
            if (!selection.isModified()) {
                context.getCore().applyDefaultStyle(f);
            } else {
                applyFormat("STYLESHEET",
                        f, e);
            }
        } else {
            // A selector such as "h1.title" is applied as a paragraph style when it has no dot, or
            // when a paragraph of the selection is not an h1 yet. Otherwise it goes through the
            // stylesheet command.
            int dI = f.indexOf(".");
            if (0 > dI) { // no dot -> single rule
            } else if (context.getCore().isInTableRange(f.substring(0, dI), selection.getOffset(), selection.getLineIndex())) {
                // Clearing the index routes the selector to PARAGRAPHSTYLE below, where
                // applyFormat splits 'h1.title' itself into heading 1 and class 'title'.
                dI = -1;
            }
            if (0 > dI) {
                applyFormat("PARAGRAPHSTYLE",
                        f, e);
            } else {
                applyFormat("STYLESHEET",
                        f, e);
            }
        }
    }
    
    
    /**
     * The listener runs even in read-only mode; only the insertion is skipped then. applyTag
     * inserts 'hr' with 'true' in the argument where insertCustomTag passes its hidden flag, and
     * with no attributes.
     */
    void insertHorizontalRule(ActionEvent e) {
        Action anAction = context.getCore().findAction("HR");
        anAction.actionPerformed(e);  
        if (anAction.getValue("cancelaction") != null &&
            anAction.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
        }
        if (context.isReadOnly()) return;
        context.getCore().applyTag(selection.getOffset(), selection.getLineIndex(), "hr", "true", null);
    }
    /**
     * lineBreak true runs BR and false runs SPLITPARAGRAPH; the same flag goes to insertLineBreak
     * after the listener allows it and the context is not read-only.
     */
    private void insertBreak(ActionEvent e, boolean lineBreak) {
        Action act =
            context.getCore().findAction(lineBreak ? "BR" : "SPLITPARAGRAPH");
        act.actionPerformed(e);
	    if (context.isReadOnly() || Boolean.TRUE.equals(act.getValue("cancelaction"))) return;
        context.getCore().insertLineBreak(lineBreak);
    }
    /**
     * After the listener, a dialog from createUndoDialog is built on first use and reused
     * afterwards. Hiding it first, then packing and centring, makes setVisible(true) show it fresh
     * even when it was already open.
     */
    private void insertSpecialCharacter(ActionEvent e) {
        context.setViewActive(true);
        Action act =
            context.getCore().findAction("SPECIALCHARACTER");
        act.actionPerformed(e);
        context.setViewActive(false);
        if (act.getValue("cancelaction") != null &&
            act.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
        }
        if (dialog == null) {
            frame = context.getFrame();
            if (frame==null) frame = new Frame();
            dialog = context.getActions().createUndoDialog(context);
        }
        if (dialog.isVisible()) {
            dialog.setVisible(false);
        }
        dialog.pack();
        CustomDialogUtil.centerOnComponent(frame, dialog);
        dialog.setVisible(true);
    }
    /**
     * The state before the toggle comes from isActionChecked, which reads isAllCharsShown, and its
     * inverse goes to setBoldFlag. The new isAllCharsShown value is then stored under
     * 'shownallchar' as 'true' or 'false' and the view is redrawn.
     */
    private void toggleShowAllChars(ActionEvent e) {
        Action act =
            context.getCore().findAction("SHOWNALLCHAR");
        act.actionPerformed(e);
        if (act.getValue("cancelaction") != null &&
            act.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
        }
        
        boolean before = isActionChecked("SHOWNALLCHAR");
        context.getCore().setBoldFlag(!before);
        context.getPreferences().setProperty("shownallchar", Boolean.valueOf(context.getCore().isAllCharsShown()).toString());
        context.getCore().refreshView();
    }
    /**
     * Same pattern as the all-characters toggle: the inverse of the current grid state goes to
     * setItalicFlag and the new isFormatted value is stored under 'showtablegrid'.
     */
    private void toggleTableGrid(ActionEvent e) {
        Action act =
                context.getCore().findAction("SHOWTABLEGRID");
        act.actionPerformed(e);
        if (act.getValue("cancelaction") != null &&
                act.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        
        boolean before = isActionChecked("SHOWTABLEGRID");
        context.getCore().setItalicFlag(!before);
        context.getPreferences().setProperty("showtablegrid", Boolean.valueOf(context.getCore().isFormatted()).toString());    
        context.getCore().refreshView();
    }
    
    /**
     * The inverse of the context's split state is set; unlike the other toggles nothing is written
     * to the preferences.
     */
    private void toggleWysiwygAreaOnly(ActionEvent e) {
        Action act =
                context.getCore().findAction("SHOWWYSIWYGAREAONLY");
        act.actionPerformed(e);
        if (act.getValue("cancelaction") != null &&
                act.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        
        boolean before = isActionChecked("SHOWWYSIWYGAREAONLY");
        context.getContext().setSplit(!before);
    } 
    /**
     * Editing is disabled while the dialog is open and re-enabled on every exit path. The current
     * elements go in under 'style', and a non-empty 'styleTable' in the result is applied to the
     * document.
     */
    private void editStylesheetProperties(ActionEvent e) {
        if (context.isReadOnly()) return;
        context.setViewActive(true);
        enableEditing(false);
        Hashtable ssheetData = new Hashtable();
        ssheetData.put("style", context.getCore().getElements());
        Action act =
                context.getCore().findAction("STYLESHEETPROPERTIES");
        act.putValue("EOPDATA", ssheetData);
        act.actionPerformed(e);
        ssheetData = (Hashtable) act.getValue("EOPDATA");
        if (ssheetData == null) {
	        enableEditing(true);
            context.setViewActive(false);
            return;
        }
        if (act.getValue("cancelaction") != null &&
                act.getValue("cancelaction").equals(Boolean.TRUE)) {
	        enableEditing(true);
            context.setViewActive(false);
            return;
        }
        if (((Hashtable) ssheetData.get("styleTable")).size() != 0) {
            context.getCore().applyStyleTable((Hashtable)
                                           ssheetData.get("styleTable"));
        }
        enableEditing(true);
        context.setViewActive(false);
    }
    /**
     * After the SPELLCHECK listener, the dialog from showSaveDialog is shown; exceptions from it
     * are printed and editing is enabled again either way.
     */
    private void runSpellCheck(ActionEvent e) {
        context.setViewActive(true);
        Action act =
            context.getCore().findAction("SPELLCHECK");
        act.actionPerformed(e);
        context.setViewActive(false);
        if (act.getValue("cancelaction") != null &&
            act.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
        }
        try {
            context.getActions().showSaveDialog(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        enableEditing(true);
        context.setViewActive(false);
    }
    /**
     * Statistics from getDocumentInfo go to the dialog under 'statistics'; nothing is read back.
     */
    private void showDocumentStatistics(ActionEvent e) {
        if (context.isReadOnly()) return;
        context.setViewActive(true);
        enableEditing(false);
        Hashtable docStats = new Hashtable();
        docStats.put("statistics", context.getCore().getDocumentInfo());
        Action act =
            context.getCore().findAction("DOCSTAT");
        act.putValue("EOPDATA", docStats);
        act.actionPerformed(e);
        enableEditing(true);
        context.setViewActive(false);
    }

    /**
     * Removes formatting between the selection's offset and limit once the listener allows it.
     */
    protected void cleanMarkup(ActionEvent e) {
        Action act = context.getCore().findAction("CLEAN");
        act.actionPerformed(e);
        if (act.getValue("cancelaction") != null &&
            act.getValue("cancelaction").equals(Boolean.TRUE)) {
    	    return;
        }  
        context.getCore().cleanMarkup(selection.getOffset(),
                                       selection.getLimit());   
                        
    }
    /**
     * Shares the CLEAN listener and then clears the whole document instead of a range.
     */
    private void clearStyles(ActionEvent e) {
        Action act = context.getCore().findAction("CLEAN");
        act.actionPerformed(e);
        if (act.getValue("cancelaction") != null &&
            act.getValue("cancelaction").equals(Boolean.TRUE)) {
    	    return;
        }  
        context.getCore().clearDocument();
    }

  /**
   * Gets whether a command is checked in its current state.
   */
  public boolean isActionChecked(String command) {
    // Reports whether a toggle command should appear pressed. A locked handler, or a read-only
    // tracking position refused by isCommandEnabled, makes every command unchecked.
    if (!isCommandAllowed(command, false)) {
      return false;
    }

    if (context.getCore().isTracking() && !isCommandEnabled(command))
      return false;

    // The display's flags value serves as the caret position; start and end are the selection's
    // offset and limit.
    int pos = context.getDisplay().getFlags();

    int start = context.getDisplay().getOffset();
    int end = context.getDisplay().getLimit();

    // At the start of a row the character at the caret is read; elsewhere the one before it, which
    // is the text the caret continues.
    boolean isBeginningOfLine = context.getCore().isRowStart(pos);

    // Use the last selected character instead of the one following the selection
    if (end != 0)
      end--;

    boolean isSelection = context.getDisplay().isModified();

    if (command.equals("BOLD")) {
      // A boolean property set on the core overrides the text. Otherwise a caret reads one
      // character and a selection must be bold at both ends of its trimmed range; characters in
      // between are not checked.
      Boolean override;
      if ((override = context.getCore().getBooleanProperty("bold")) != null)
        return override.booleanValue();

      if (!isSelection)
        if (isBeginningOfLine)
          return context.getCore().getCellFormat(pos).isBold();
        else
          return context.getCore().getCellFormat(pos - 1).isBold();
      else {
        try {
          // trimWhitespaceRange narrows the selection to its non-blank part; when it returns
          // offsets they replace both ends, so end is then the core's value and not limit minus 1.
          int offsets[] = context.getCore().trimWhitespaceRange(start, context.getDisplay().getLimit());
          if (offsets != null) {
            start = offsets[0];
            end = offsets[1];
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        return context.getCore().getCellFormat(end).isBold() &&
          (context.getCore().getCellFormat(start).isBold());
      }
    } else if (command.equals("ITALIC")) {
      Boolean override;
      if ((override = context.getCore().getBooleanProperty("italic")) != null)
        return override.booleanValue();

      if (!isSelection)
        if (isBeginningOfLine)
          return context.getCore().getCellFormat(pos).isItalic();
        else
          return context.getCore().getCellFormat(pos - 1).isItalic();
      else {
        try {
          int offsets[] = context.getCore().trimWhitespaceRange(start, context.getDisplay().getLimit());
          if (offsets != null) {
            start = offsets[0];
            end = offsets[1];
          }
        } catch (Exception e) {
        }

        return context.getCore().getCellFormat(end).isItalic() &&
          (context.getCore().getCellFormat(start).isItalic());
      }
    } else if (command.equals("UNDERLINE")) {
      Boolean override;
      if ((override = context.getCore().getBooleanProperty("underline")) != null)
        return override.booleanValue();

      if (!isSelection)
        if (isBeginningOfLine)
          return context.getCore().getCellFormat(pos).isUnderlined();
        else
          return context.getCore().getCellFormat(pos - 1).isUnderlined();
      else {
        try {
          int offsets[] = context.getCore().trimWhitespaceRange(start, context.getDisplay().getLimit());
          if (offsets != null) {
            start = offsets[0];
            end = offsets[1];
          }
        } catch (Exception e) {
        }

        return context.getCore().getCellFormat(end).isUnderlined() &&
          (context.getCore().getCellFormat(start).isUnderlined());
      }
    } else if (command.equals("ORDEREDLIST")) {
      // List commands look only at the paragraph at the caret; a marker-specific command also
      // needs the matching bullet style. Example: a disc bullet list checks UNORDEREDLIST and
      // DISCUNORDEREDLIST, not SQUAREUNORDEREDLIST.
      return context.getCore().getParagraph(pos).getListStyle().equals(HtmlTokens.ListStyle.orderedList);
    } else if (command.equals("NUMERICORDEREDLIST")) {
      return context.getCore().getParagraph(pos).getListStyle().equals(HtmlTokens.ListStyle.orderedList) &&
        HtmlTokens.ListMarker.decimal.equals(context.getCore().getParagraph(pos).getBulletStyle());
    } else if (command.equals("LOWERALPHAORDEREDLIST")) {
      return context.getCore().getParagraph(pos).getListStyle().equals(HtmlTokens.ListStyle.orderedList) &&
        HtmlTokens.ListMarker.lowerAlpha.equals(context.getCore().getParagraph(pos).getBulletStyle());
    } else if (command.equals("UPPERALPHAORDEREDLIST")) {
      return context.getCore().getParagraph(pos).getListStyle().equals(HtmlTokens.ListStyle.orderedList) &&
        HtmlTokens.ListMarker.upperAlpha.equals(context.getCore().getParagraph(pos).getBulletStyle());
    } else if (command.equals("LOWERROMANORDEREDLIST")) {
      return context.getCore().getParagraph(pos).getListStyle().equals(HtmlTokens.ListStyle.orderedList) &&
        HtmlTokens.ListMarker.lowerRoman.equals(context.getCore().getParagraph(pos).getBulletStyle());
    } else if (command.equals("UPPERROMANORDEREDLIST")) {
      return context.getCore().getParagraph(pos).getListStyle().equals(HtmlTokens.ListStyle.orderedList) &&
        HtmlTokens.ListMarker.upperRoman.equals(context.getCore().getParagraph(pos).getBulletStyle());
    } else if (command.equals("UNORDEREDLIST")) {
      return context.getCore().getParagraph(pos).getListStyle().equals(HtmlTokens.ListStyle.unorderedList);
    } else if (command.equals("DISCUNORDEREDLIST")) {
      return context.getCore().getParagraph(pos).getListStyle().equals(HtmlTokens.ListStyle.unorderedList) &&
        HtmlTokens.ListMarker.disc.equals(context.getCore().getParagraph(pos).getBulletStyle());
    } else if (command.equals("CIRCLEUNORDEREDLIST")) {
      return context.getCore().getParagraph(pos).getListStyle().equals(HtmlTokens.ListStyle.unorderedList) &&
        HtmlTokens.ListMarker.circle.equals(context.getCore().getParagraph(pos).getBulletStyle());
    } else if (command.equals("SQUAREUNORDEREDLIST")) {
      return context.getCore().getParagraph(pos).getListStyle().equals(HtmlTokens.ListStyle.unorderedList) &&
        HtmlTokens.ListMarker.square.equals(context.getCore().getParagraph(pos).getBulletStyle());
    } else if (command.equals("ALIGNLEFT")) {
      // Alignment commands compare the paragraph at the caret with one alignment value, so exactly
      // one of the four can be checked at a time.
      return context.getCore().getParagraph(pos).getAlignment().equals(HtmlTokens.TextAlign.left);
    } else if (command.equals("ALIGNCENTER")) {
      return context.getCore().getParagraph(pos).getAlignment().equals(HtmlTokens.TextAlign.center);
    } else if (command.equals("ALIGNRIGHT")) {
      return context.getCore().getParagraph(pos).getAlignment().equals(HtmlTokens.TextAlign.right);
    } else if (command.equals("ALIGNJUSTIFY")) {
      return context.getCore().getParagraph(pos).getAlignment().equals(HtmlTokens.TextAlign.justify);
    } else if (command.equals("SHOWNALLCHAR")) {
      return context.getCore().isAllCharsShown();
    } else if (command.equals("SHOWTABLEGRID")) {
      return context.getCore().isFormatted();
    } else if (command.equals("SHOWWYSIWYGAREAONLY")) {
      return context.getContext().isSplit();
    } else if (command.equals("SUBSCRIPT")) {
      Boolean override;
      if ((override = context.getCore().getBooleanProperty("sub")) != null)
        return override.booleanValue();

      // Subscript is stored as the style's indent value 1 and superscript as 2, the same values
      // toggleSubscript and toggleSuperscript set.
      if (!isSelection)
        if (isBeginningOfLine)
          return context.getCore().getCellFormat(pos).getIndent() == 1;
        else
          return (context.getCore().getCellFormat(pos - 1).getIndent() == 1);
      else
        return (1 == context.getCore().getCellFormat(end).getIndent()) &&
          (1 == context.getCore().getCellFormat(start).getIndent());
    } else if (command.equals("SUPERSCRIPT")) {
      Boolean override;
      if ((override = context.getCore().getBooleanProperty("sup")) != null)
        return override.booleanValue();

      if (!isSelection)
        if (isBeginningOfLine)
          return context.getCore().getCellFormat(pos).getIndent() == 2;
        else {
          return (context.getCore().getCellFormat(pos - 1).getIndent() == 2);
        }
      else
        return (2 == context.getCore().getCellFormat(end).getIndent()) &&
          (2 == context.getCore().getCellFormat(start).getIndent());
    } else if (command.equals("AUTOSPELLCHECK")) {
      return context.isAutoSpell();
    } else if (command.equals("STRIKETHROUGH")) {
      Boolean override;
      if ((override = context.getCore().getBooleanProperty("strikethrough")) != null)
        return override.booleanValue();

      if (!isSelection)
        if (isBeginningOfLine)
          return context.getCore().getCellFormat(pos).isStrikeThrough();
        else
          return context.getCore().getCellFormat(pos - 1).isStrikeThrough();
      else
        return (context.getCore().getCellFormat(end).isStrikeThrough()) &&
          (context.getCore().getCellFormat(start).isStrikeThrough());
    } else if (command.equals("SHOWWYSIWYGVIEW")) {
      // Every view other than the source pane counts as WYSIWYG.
      return !(context.getTabs().getCurrentComponent() instanceof HtmlEditorScrollPane);
    } else if (command.equals("SHOWSOURCEVIEW")) {
      return context.getTabs().getCurrentComponent() instanceof HtmlEditorScrollPane;
    } else if (command.equals("STANDALONE")) {
      // Reports the flag set through setEnabled.
      return dirty;
    } else if (command.equals("DIFF") ||
      command.equals("TRACKCHANGES")) {
      return context.getCore().isTracking();
    } else if (command.equals("BALLOONHIDE")) {
      // The core keeps one balloon command name, so at most one of the four balloon commands is
      // checked.
      return context.getCore().getBalloonCommand().equals("BALLOONHIDE");
    } else if (command.equals("BALLOONINSERT")) {
      return context.getCore().getBalloonCommand().equals("BALLOONINSERT");
    } else if (command.equals("BALLOONDELETE")) {
      return context.getCore().getBalloonCommand().equals("BALLOONDELETE");
    } else if (command.equals("BALLOONFORMAT")) {
      return context.getCore().getBalloonCommand().equals("BALLOONFORMAT");
    } else if (command.equals("DIFFPANE")) {
      return context.isDiffPaneShown();
    } else if (command.equals("SOURCELINESWRAP")) {
      return context.isHideToolbar();
    } else if (command.equals("SOURCESYNTAXHIGHLIGHT")) {
      return context.isReady();
    } else if (command.equals("INSERTTABLEWIZARD")) {
      // Commands not listed here are never shown as checked.
      return !context.isTableWizardDisabled();
    } else {
      return false;
    }
  }

  /**
   * Gets whether a command selected from a menu or clicked from within a toolbar is enabled.
   */
  public boolean isActionEnabled(String command) {
    // Same lock and read-only gates as isActionChecked; a command refused by them is disabled.
    if (!isCommandAllowed(command, true)) {
      return false;
    }

    if (context.getCore().isTracking() && !isCommandEnabled(command)) {
      return false;
    }

    // An unregistered command is printed and disabled instead of throwing later.
    Action action = context.getCore().findAction(command);
    if (action == null) {
      System.out.println("Action " + command + " not found");
      return false;
    }

    // Past the gates these two are always enabled, on every page.
    if (command.equals("INFO") ||
      command.equals("SELECTALL"))
      return true;

    boolean copyActionAllowed = false;

    // Page 0 may enable a command at once through alwaysenabledinwysiwyg or disable it through
    // enabled FALSE. COMMENT also needs all characters shown, and COMMENT and INSERTDATETIME need
    // resolveOffset to be zero or more. Page 1 allows only clipboardItems or actions marked
    // enabledinsourceview and remembers that in copyActionAllowed; other pages skip the switch.
    switch (context.getTabs().getCurrentPageIndex()) {
      // WYSIWYG view
      case 0:
        if (Boolean.TRUE.equals(action.getValue("alwaysenabledinwysiwyg")))
          return true;

        if (Boolean.FALSE.equals(action.getValue("enabled")))
          return false;

        if (command.equals("COMMENT") &&
          !context.getCore().isAllCharsShown())
          return false;

        if ((command.equals("COMMENT")
          || command.equals("INSERTDATETIME"))
          && 0 > context.getCore().resolveOffset(selection.getOffset(), selection.getLineIndex()))
          return false;
        break;
      // Source view
      case 1:
        if (clipboardItems.contains(command) ||
          Boolean.TRUE.equals(action.getValue("enabledinsourceview"))) {
          copyActionAllowed = true;
        } else {
          return false;
        }
    }

    // List properties are enabled only inside an ordered or unordered list.
    if (command.equals("LISTPROPERTIES")) {
      HtmlTokens.ListStyle listType = context.getCore().getParagraph(selection.getFlags()).getListStyle();
      return HtmlTokens.ListStyle.orderedList.equals(listType) ||
        HtmlTokens.ListStyle.unorderedList.equals(listType);
    }

    // Formatting actions are enabled whenever the selection has a text element
    if ((command.equals("BOLD") ||
      command.equals("ITALIC") ||
      command.equals("UNDERLINE")) &&
      null != context.getCore().getTextElement(selection.getOffset(), selection.getLimit()))
      return true;

    // A command not named in this list, at a position where nothing can be inserted, is enabled
    // only if it is in actionQueue. Example: INSERTTABLE inside a protected range is disabled
    // unless addMessage added it.
    if (!(command.equals("NEW") ||
      command.equals("LOAD") ||
      command.equals("OPENFILE") ||
      command.equals("SAVE") ||
      command.equals("CUT") ||
      command.equals("COPY") ||
      command.equals("UNDO") ||
      command.equals("ADVANCEDUNDO") ||
      command.equals("REDO") ||
      command.equals("ADVANCEDREDO") ||
      command.equals("FIND") ||
      command.equals("STANDALONE") ||
      command.equals("SHOWNALLCHAR") ||
      command.equals("SPELLCHECK") ||
      command.equals("AUTOSPELLCHECK") ||
      command.equals("ADDWORD") ||
      command.equals("IGNOREALL") ||
      command.equals("STYLESHEETPROPERTIES") ||
      command.equals("DOCSTAT") ||
      command.equals("FINDBOOKMARK") ||
      isTrackChangesCommand(command) ||
      command.equals("COMMENTPROPERTIES") ||
      (context.getCore().canInsertAt(selection.getOffset(), selection.getLineIndex())))) {
      return actionQueue.contains(command);
    }

    // ADDWORD also needs an add-word URL from the context.
    if (command.equals("ADDWORD") &&
      null == context.getAddWordUrl()) {
      return false;
    }

    // Special treatment for some actions like CUT and COPY
    if (command.equals("CUT")) {
      // In the source view cut and copy follow the text model's selection; elsewhere cut needs a
      // selection inside an editable range and copy only a selection.
      if (copyActionAllowed) {
        return context.getTextModel().hasSelection();
      } else {
        return context.getDisplay().isModified() &&
          (context.getCore().isEditableRange(selection.getOffset(),
            selection.getLineIndex(),
            true));
      }
    } else if (command.equals("COPY")) {
      if (copyActionAllowed) {
        return context.getTextModel().hasSelection();
      } else {
        return context.getDisplay().isModified();
      }
    } else if (command.equals("STYLESHEET"))
      return true;

    // Special treatment for UNDO actions
    if (command.equals("UNDO") ||
      command.equals("ADVANCEDUNDO")) {
      // canCut and canPaste report undo and redo availability, of the source editor on page 1 and
      // of the core otherwise.
      return canCut();
    }
    // Special treatment for REDO actions
    else if (command.equals("REDO") ||
      command.equals("ADVANCEDREDO")) {
      return canPaste();
    }
    // Special treatment for some actions like INSERTROW
    else if (command.equals("INSERTROW") ||
      command.equals("INSERTCOLUMN") ||
      command.equals("CELLPROPERTIES") ||
      command.equals("TABLEPROPERTIES") ||
      command.equals("DELETEROW") ||
      command.equals("DELETETABLE") ||
      command.equals("SPLITCELL") ||
      command.equals("CONVERTTABLEWIDTHTORELATIVE") ||
      command.equals("TABLEAUTOFORMAT")) {
      // Table commands need an editable position at the display's flags.
      return context.getCore().isEditableAt(context.getDisplay().getFlags());
    } else if (command.equals("DELETECOLUMN")) {
      return context.getCore().isEditableAt(context.getDisplay().getFlags()) &&
        (context.getCore().canDeleteColumn());
    } else if (command.equals("MERGECELLABOVE")) {
      // isEmpty is read into isSelection; a directional merge is enabled only when isEmpty is
      // false and the cell borders allow that direction.
      boolean isSelection = context.getDisplay().isEmpty();
      CellMergeState cell;
      return (!isSelection &&
        (null != (cell = context.getCore().getCellBorders(selection.getFlags()))) &&
        cell.canMergeAbove());
    } else if (command.equals("MERGECELLBELOW")) {
      boolean isSelection = context.getDisplay().isEmpty();
      CellMergeState cell;
      return (!isSelection &&
        (null != (cell = context.getCore().getCellBorders(selection.getFlags()))) &&
        cell.canMergeBelow());
    } else if (command.equals("MERGECELLLEFT")) {
      boolean isSelection = context.getDisplay().isEmpty();
      CellMergeState cell;
      return (!isSelection &&
        (null != (cell = context.getCore().getCellBorders(selection.getFlags()))) &&
        cell.canMergeLeft());
    } else if (command.equals("MERGECELLRIGHT")) {
      boolean isSelection = context.getDisplay().isEmpty();
      CellMergeState cell;
      return (!isSelection &&
        (null != (cell = context.getCore().getCellBorders(selection.getFlags()))) &&
        cell.canMergeRight());
    } else if (command.equals("MERGECELL")) {
      boolean isSelection = context.getDisplay().isEmpty();
      // Merging a range works the other way round: isEmpty must be true and the core must report
      // that cells can be merged.
      return (isSelection &&
        (context.getCore().canMergeCells()));
    } else if (command.equals("ROWPROPERTIES")) {
      boolean isSelection = context.getDisplay().isEmpty(),
                isRowSelection;

      // When isEmpty is true the display must report a row selection; otherwise the row check
      // passes. Either way the position must be editable.
      if (isSelection)
        isRowSelection = context.getDisplay().isRowSelection();
      else
        isRowSelection = true;

      return (isRowSelection &&
        (context.getCore().isEditableAt(context.getDisplay().getFlags())));
    } else if (command.equals("COLUMNPROPERTIES")) {
      boolean isSelection = context.getDisplay().isEmpty(),
                isColSelection;

      // Same rule as row properties, with the column selection test.
      if (isSelection)
        isColSelection = context.getDisplay().isColumnSelection();
      else
        isColSelection = true;

      return (isColSelection &&
        (context.getCore().isEditableAt(context.getDisplay().getFlags())));
    } else if (editingCommands.contains(command)) {
      // Indent changes ask the core about the caret paragraph; any other editing command is
      // enabled unless the core has locked blocks and the block at the caret is one of them.
      if (command.equals("INCINDENT")) {
        return context.getCore().canChangeIndent(selection.getFlags(), true);
      } else if (command.equals("DECINDENT")) {
        return context.getCore().canChangeIndent(selection.getFlags(), false);
      }

      return !context.getCore().hasLockedBlocks() ||
        !(context.getCore().isBlockLocked(selection.getFlags()));
    } else if (command.equals("SHOWSOURCEVIEW") ||
      command.equals("SHOWWYSIWYGVIEW")) {
      return context.isSourceViewEnabled();
    } else if (isTrackChangesCommand(command) && !context.getCore().isTracking()) {
      if (context.isTrackChangesAvailable()) {
        return (command.equals("DIFF") ||
          command.equals("TRACKCHANGES"));
      } else {
        return false;
      }
    } else if (context.getCore().isTracking() &&
      (command.equals("REJECTSELECTEDCHANGES") ||
      command.equals("ACCEPTSELECTEDCHANGES"))) {
      // Accepting or rejecting selected changes needs a selection.
      return (context.getDisplay().isModified());
    } else if (context.getCore().isTracking() &&
      (command.equals("ACCEPTINSERTION") ||
      command.equals("REJECTINSERTION") ||
      command.equals("ACCEPTDELETION") ||
      command.equals("REJECTDELETION") ||
      command.equals("ACCEPTFORMAT") ||
      command.equals("REJECTFORMAT"))) {
      // A single accept or reject is enabled only when the core lists that command among the
      // actions at the caret.
      return context.getCore().findActions(context.getDisplay().getFlags(), null).contains(command);
    } else if (command.equals("SOURCELINESWRAP") ||
             command.equals("SOURCESYNTAXHIGHLIGHT")) {
      // Both source options are in clipboardItems, so they are enabled on page 1 and disabled
      // elsewhere.
      return copyActionAllowed;
    } else if (command.equals("INSERTLANG")) {
      // Each element command is enabled only when the core finds the matching element data for the
      // selection.
      return null != context.getCore().getSpanSelection(context.getDisplay().getOffset(), context.getDisplay().getLimit());
    } else if (command.equals("LANGPROPERTIES")) {
      CaretState curSelection = context.getDisplay();
      Map langmap = context.getCore().getElementData(curSelection.getOffset(), curSelection.getLimit());
      return (null != langmap && langmap.containsKey("attributes"));
    } else if (command.equals("ACRONYMPROPERTIES")) {
      CaretState curSelection = context.getDisplay();
      Map acronymmap = context.getCore().findElement(null, curSelection.getOffset(), curSelection.getLimit());

      return (null != acronymmap && acronymmap.containsKey("attributes"));
    } else if (command.equals("INLINEQUOTEPROPERTIES")) {
      int start_selection = context.getDisplay().getOffset();
      int end_selection = context.getDisplay().getLimit();
      return (null != context.getCore().getQuoteData(start_selection, end_selection));
    } else if (command.equals("BLOCKQUOTEPROPERTIES")) {
      int start_selection = context.getDisplay().getOffset();
      int end_selection = context.getDisplay().getLimit();
      return (null != context.getCore().getBlockquoteData(start_selection, end_selection));
    } else if (command.equals("BLOCKQUOTE")) {
      int start_selection = context.getDisplay().getOffset();
      int end_selection = context.getDisplay().getLimit();
      return (null != context.getCore().getBlockquoteSelection(start_selection, end_selection));
    } else if (command.equals("ENDENCLOSINGBLOCK")) {
      int start_selection = context.getDisplay().getOffset();
      int end_selection = context.getDisplay().getLimit();
      // Needs a paragraph inside the range given by the selection start and its length, limit
      // minus offset.
      return (context.getCore().containsParagraph(start_selection, end_selection - start_selection));
    } else {
      // Commands without a special rule are enabled once they have passed the earlier checks.
      return true;
    }
  }

  /**
   * Gets the value of an attribute of the EditorActionHandler (not all supported).
   */
  public String getAttributeValue(String attribute) {
    // Returns null while the core is updating with spell checking enabled, so toolbars keep their
    // previous values.
    if (context.getCore().isUpdating() &&
      context.isSpellEnabled())
      return null;

    // With a selection the value is read at its limit, otherwise at the flags position; at
    // position 0 or a row start the character there is used, elsewhere the one before it.
    int pos = context.getDisplay().getFlags();

    if (context.getDisplay().isModified())
      pos = context.getDisplay().getLimit();

    if (attribute.equals("FONTTYPE")) {
      String override;
      // A string property set on the core overrides the font name read from the text.
      if ((override = context.getCore().getStringProperty("fontface")) != null)
        return override;

      if ((pos == 0) || (context.getCore().isRowStart(pos)))
        return context.getCore().getCellFormat(pos).getName();
      else
        return context.getCore().getCellFormat(pos - 1).getName();
    } else if (attribute.equals("FONTSIZE")) {
      String override;
      if ((override = context.getCore().getStringProperty("fontsize")) != null)
        return override;

      String relSize = "";

      TextStyle curAttr;

      if ((pos == 0) || (context.getCore().isRowStart(pos)))
        curAttr = context.getCore().getCellFormat(pos);
      else
        curAttr = context.getCore().getCellFormat(pos - 1);

      // getLabels gives a kind and a unit: an empty kind returns the bare size, 'indigit' returns
      // the size with the unit, and any other kind returns the second label alone. Example: size
      // 12 with labels 'indigit' and 'pt' gives '12pt'; labels 'inletter' and 'large' give
      // 'large'.
      if (curAttr.getLabels()[0].length() < 1) {
        relSize = new Integer(curAttr.getSize()).toString();
      } else if (curAttr.getLabels()[0].equals("indigit")) {
        relSize = new StringBuffer().append(new Integer(curAttr.getSize()).toString()).append(curAttr.getLabels()[1]).toString();
      } else
        relSize = curAttr.getLabels()[1];

      return relSize;
    } else if (attribute.equals("PARAGRAPHSTYLE")) {
      // The HTML tag name of the paragraph's element type, such as a heading tag.
      return context.getCore().getParagraph(pos).getElementType().getHtmlTag();
    } else if (attribute.equals("STYLESHEET")) {
      if ((pos == 0) || (context.getCore().isRowStart(pos)))
        return context.getCore().getStyleSheetName(pos);
      else
        return context.getCore().getStyleSheetName(pos - 1);
    } else if (attribute.equals("COLOR")) {
      String override;
      if ((override = context.getCore().getStringProperty("fontcolor")) != null)
        return override;

      Color col = null;

      if ((pos == 0) || (context.getCore().isRowStart(pos)))
        col = context.getCore().getCellFormat(pos).getForeground();
      else
        col = context.getCore().getCellFormat(pos - 1).getForeground();

      // Colours are returned through ColorParser.toHexString, or null when the text has no
      // foreground colour.
      return (col != null) ? ColorParser.toHexString(col) : null;
    } else if (attribute.equals("HIGHLIGHTTEXT")) {
      Color col = null;
      if ((pos == 0) || (context.getCore().isRowStart(pos)))
        col = context.getCore().getCellFormat(pos).getBackground();
      else
        col = context.getCore().getCellFormat(pos - 1).getBackground();
      // Same position rule as COLOR, using the background colour and without a property override.
      return (col != null) ? ColorParser.toHexString(col) : null;
    }

    return null;
  }

  /**
   * Gets the KeyStroke defined for a command.
   */
  public KeyStroke getKeyStroke(String actionId) {
    // Delegates to the core, which keeps the bindings installed by installKeyBindings.
    return context.getCore().getKeyStroke(actionId);
  }

  /**
   * Perform EditorAction with the given actionId and event.
   */
  private String performAction(String actionId, ActionEvent event, boolean deleteInsteadOfCopy) throws Exception {
    // Runs the listener and returns null when it cancels or the context blocks actions. On page 1
    // the three clipboard commands go to the text model and queue ONPASTE, ONCOPY or ONCUT. On
    // other pages the non-null return is the command a paste-special dialog chose, which
    // performCommand then runs.
    Action action = context.getCore().findAction(actionId);
    action.actionPerformed(event);
    if ((action.getValue("cancelaction") != null) &&
      (action.getValue("cancelaction").equals(Boolean.TRUE)))
      return null;

    if (context.isActionBlocked())
      return null;

    // In the source view the clipboard actions go to the source editor
    if (context.getTabs().getCurrentPageIndex() == 1) {
      if (actionId.equals("PASTE")) {
        context.getTextModel().paste();
        context.getCore().queueEvent("ONPASTE");
      } else if (actionId.equals("COPY")) {
        context.getTextModel().copy();
        context.getCore().queueEvent("ONCOPY");
      } else if (actionId.equals("CUT")) {
        context.getTextModel().cut();
        context.getCore().queueEvent("ONCUT");
      }
    } else {
      if ("PASTE".equals(actionId)) {
        // The booleans of copySelection select the variant: PASTEWITHSTYLEDEFS sets the first,
        // PASTEPLAINTEXT the second, PASTEWITHFILTER the third, PASTE passes the filtering flag as
        // the fifth, and PASTEIMAGE passes the image flavor.
        Transferable content = context.getCore().copySelection(selection, false, false, false, deleteInsteadOfCopy, null);

        // Content returned for PASTE is handed to the paste-special dialog with feedback false, so
        // its chosen command comes back to the caller instead of running here.
        if (null != content) {
          Action pasteAction = context.getCore().findAction("PASTESPECIAL");

          return pasteWithAction(pasteAction, event, false, actionId, content);
        } else {
          context.getCore().queueEvent("ONPASTE");
        }
      }
      // Paste an image
      else if ("PASTEIMAGE".equals(actionId)) {
        context.getCore().copySelection(selection, false, false, false, false, DataFlavor.imageFlavor);
        context.getCore().queueEvent("ONPASTE");
      } else if ("PASTEPLAINTEXT".equals(actionId)) {
        context.getCore().copySelection(selection, false, true, false, false, null);
        context.getCore().queueEvent("ONPASTE");
      } else if ("PASTEWITHFILTER".equals(actionId)) {
        context.getCore().copySelection(selection, false, false, true, false, null);
        context.getCore().queueEvent("ONPASTE");
      } else if ("PASTEWITHSTYLEDEFS".equals(actionId)) {
        context.getCore().copySelection(selection, true, false, false, false, null);
        context.getCore().queueEvent("ONPASTE");
      } else {
        // Copy and cut need a selection; without one nothing happens and no event is queued. Any
        // id other than COPY reaching this branch cuts.
        if (selection.isModified()) {
          if ("COPY".equals(actionId)) {
            context.getCore().copyToClipboard(selection.getOffset(),
              selection.getLineIndex(), false);
            context.getCore().queueEvent("ONCOPY");
          } else {
            context.getCore().cutToClipboard(selection.getOffset(),
              selection.getLineIndex());
            context.getCore().queueEvent("ONCUT");
          }
        }
      }
    }
    return null;
  }

    private void performUndoRedo(boolean doUndo, java.awt.event.ActionEvent evt) {
        Object cListener = null;
        javax.swing.Action actionListener = null;
        // get the listener to inform if some state changes
        if (doUndo) {
            actionListener = context.getCore().findAction("UNDO");
        } else {
            actionListener = context.getCore().findAction("REDO");
        }
        // tell listener that we're about to change something
        // if it doesn't approve, cancel changes
        actionListener.actionPerformed(evt);
        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        // if we're in structural mode, let the structure view handle it
        if (context.getTabs().getCurrentPageIndex() == 1) {
            if (doUndo) {
                context.getTextModel().undo();
            } else {
                context.getTextModel().redo();
            }
            return;
        }

        // Make sure caret is in valid position
        if (doUndo) {
            // After the listener, the core may ask for the caret to move one position back after
            // undo or forward after redo so it lands on a valid place.
            if (context.getCore().needsUndoCaretFix()) {
                context.getCore().moveCaretBack(1);
            }
        } else if (context.getCore().needsRedoCaretFix()) {
            context.getCore().moveCaretForward(1);
        }
    }

    // inserts a span around the selected text
    // will run a custom dialog if the user defined one
    private void insertSpan(java.awt.event.ActionEvent evt) {
        // Returns without acting when the context reports isViewReady, the same check several
        // helpers use before changing the document.
        if (context.isViewReady()) {
            return;
        }

        // defaultProcess comes from isActionChecked('INSERTSPAN'); when true the class dialog
        // runs, and markSpan receives the flag as its last argument.
        boolean defaultProcess = !isActionChecked("INSERTSPAN");
        // stop editing
        context.setViewActive(true);
        enableEditing(false);

        String attrib = "";
        if (defaultProcess) {
            // not custom process defined so fire
            // dialog to get input from user
            Hashtable h = new Hashtable();
            // get the currently defined classes
            h.put("classes", context.getCore().getRows(false, false));

            // pass it to the listener
            Action actionListener = context.getCore().findAction(
                    "INSERTSPAN");
            actionListener.putValue("EOPDATA", h);
            actionListener.actionPerformed(evt);

            // get back the user input
            h = (Hashtable) actionListener.getValue("EOPDATA");
            // check if dialog was canceled
            if (h == null) {
                // exit method
                enableEditing(true);
                context.setViewActive(false);
                return;
            }

            // If listener returns true in actionPerformed() (meaning it's canceling the action)
            // then we want to return without inserting the span
            if (actionListener.getValue("cancelaction") != null
                    && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
                enableEditing(true);
                context.setViewActive(false);
                return;
            }

            // grab class
            String classname = (String) h.get("class");
            // An empty class gives no attribute text. Example: class 'note' gives 'class="note"'.
            if (classname.length() > 0) {
                attrib = "class=\"" + (String) h.get("class") + "\"";
            } else {
                attrib = "";
            }
        }

        // insert the span
        context.getCore().markSpan(selection.getOffset(), selection.getLineIndex(), attrib, defaultProcess);

        enableEditing(true);
        context.setViewActive(false);
    }

    // inserts date time
    private void insertDateTime(java.awt.event.ActionEvent evt) {
        // The view is active only while the listener runs; editing is re-enabled only on the early
        // exits below.
        context.setViewActive(true);

        // get the data
        Hashtable h = new Hashtable();
        Action actionListener;
        StringBuffer text;

        actionListener = context.getCore().findAction("INSERTDATETIME");
        actionListener.putValue("EOPDATA", h);
        actionListener.actionPerformed(evt);

        context.setViewActive(false);

        h = (Hashtable) actionListener.getValue("EOPDATA");
        if ((null == h) || Boolean.TRUE.equals(actionListener.getValue("cancelaction"))) {
            // dialog was canceled
            enableEditing(true);
            return;
        }
        // Trimmed date and time are joined with one space, and either may be absent. Example: date
        // 'D' and time 'T' give 'D T'; only a time gives 'T'.
        text = new StringBuffer();
        String date = (String) h.get("insertedDate");
        if ((null != date) && (0 < (date = date.trim()).length())) {
            text.append(date);
        }
        String time = (String) h.get("insertedTime");
        if ((null != time) && (0 < (time = time.trim()).length())) {
            if (0 < text.length()) {
                text.append(' ');
            }
            text.append(time);
        }
        // When both are empty nothing is inserted.
        if (0 >= text.length()) {
            enableEditing(true);
            return;
        }
        // In the source view the text goes to the text model's caret, otherwise into the document
        // at the display position.
        if (1 == context.getTabs().getCurrentPageIndex()) {
            context.getTextModel().insertAtCaret(text.toString());
        } else {
            try {
                CaretState pos = context.getDisplay();
                context.getCore().insertText(pos
                        .getOffset(), pos.getLineIndex(), text.toString());
            } catch (Exception e) {
                enableEditing(true);
            }
        }
    }

    private void insertCustomTag(java.awt.event.ActionEvent evt) {
        context.setViewActive(true);
        Vector v = new Vector();
        Hashtable h = new Hashtable();
        // The tag names come from the context's custom tags; with none configured the dialog
        // receives an empty list.
        if (context.getCustomTags() != null && !context.getCustomTags().isEmpty()) {
            // get names from customTag member
            Enumeration en = context.getCustomTags().elements();
            if (en != null) {
                while (en.hasMoreElements()) {
                    v.addElement(en.nextElement());
                }
            }
        }
        Hashtable attribs = new Hashtable();
        // get allowed attributes of custom tags
        for (int i = 0; i < v.size(); i++) {
            List l = getAttributeNames((String) v.elementAt(i));
            attribs.put(v.elementAt(i), l);
        }
            
        h.put("customtags", v);
        h.put("allowedAttributes", attribs);
        h.put("attributes", new Hashtable());
        Action actionListener = context.getCore().findAction("INSERTCUSTOMTAG");
        actionListener.putValue("EOPDATA", h);
        actionListener.actionPerformed(evt);
        context.setViewActive(false);

        h = (Hashtable) actionListener.getValue("EOPDATA");
        // check if dialog was canceled
        if (h == null) {
            // exit method
            enableEditing(true);
            context.setViewActive(false);
            return;
        }

        // If listener returns true in actionPerformed() (meaning it's canceling the action)
        // then we want to return without actually inserting the tag
        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            enableEditing(true);
            context.setViewActive(false);
            return;
        }
        // remove the allowedAttributes from Hashtable h
        try {
            h.remove("allowedAttributes");
        } catch (Exception e) {
        }

        // A result without a tag name prints a NullPointerException trace and inserts nothing.
        String tag = (String) h.get("tagName");
        if (null == tag) {
            new NullPointerException("Custom tag name is not set")
                    .printStackTrace();
            enableEditing(true);
            context.setViewActive(false);
            return;
        }
        FontSetting cl = (FontSetting) context.getCore().getCustomTagMap().get(tag);
        // check if the selected tag is hidden
        String hidden = "false";
        // A tag is inserted as hidden (empty) only when its definition exists and is empty. The
        // flag is passed on as the string "true" or "false".
        if (null != cl && cl.isBold()) {
            hidden = "true";
        }
        // Only attributes the DTD allows for the chosen tag are kept; each becomes a quoted pair
        // followed by a space, and others are printed and dropped. Example: title=x and foo=y for
        // a tag allowing only title give 'title="x" '.
        String attStr = "";
        String attName;
        Enumeration keys;
        Hashtable atts = (Hashtable) h.get("attributes");
        List authorisedAttributes = getAttributeNames(tag);
        // Cycle through list of attribs
        if ((keys = atts.keys()) != null) {
            while (keys.hasMoreElements()) {
                attName = (String) keys.nextElement();
                String parameter = attName + "=" + atts.get(attName);
                // Build pairs like: "attName=attValue"
                if (authorisedAttributes.contains(attName))
                    attStr = attStr + quoteAttribute(parameter) + " ";
                else
                    System.out.println(attName + " attribute is not allowed for " + tag + " element");
            }
        }
        // Insert tag
        context.getCore().applyTag(context.getDisplay().getOffset(),
                context.getDisplay().getLineIndex(), tag, hidden, attStr);
    }

    /**
     * This code returns non-quoted attributes as quoted
     */
    private String quoteAttribute(String attPair) {
        // Adds a double quote after '=' and at the end when missing. Example: 'width=10' gives
        // 'width="10"', 'alt="a"' stays the same and 'flag=' gives 'flag=""'. Text without '=' is
        // returned unchanged.
        int indexOfEquals = attPair.indexOf("=");
        int length = attPair.length();
        StringBuffer newString = new StringBuffer();
        if (indexOfEquals ==  -1) {
            return attPair;
        }

        try {
            // rebuild the attribute/value
            newString.append(attPair.substring(0, indexOfEquals + 1));
            // check for quote after equals
            if ((indexOfEquals == length - 1) || attPair.charAt(indexOfEquals + 1) != '\"') {
                // no quote, add 1
                newString.append('\"');
            }
            // now re-append the value
            newString.append(attPair.substring(indexOfEquals + 1, length));

            // append a quote to end if necessary
            if (attPair.charAt(length - 1) != '\"') {
                // no quote, add 1
                newString.append('\"');
            }

        } catch (Exception e) {
            return attPair;
        }
        return newString.toString();
    }

    // opens the find dialog, prefilled with the selected text
    private void findText(java.awt.event.ActionEvent evt) {
        // The FIND listener runs first, and a cancel stops before the dialog opens.
        Action actionListener = context.getCore().findAction("FIND");
        actionListener.actionPerformed(evt);
        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        String defValue = null;
        if (context.isViewReady()) {
            return;
        }

        context.setViewActive(true);
        // stop editing
        enableEditing(false);

        // if there's something selected, use it for the default text
        if (context.getDisplay().isModified()) {
            // The default text starts at the selection offset, or one later when the first
            // character is a space or no-break space, and its end is capped at offset plus line
            // index.
            int[] range = new int[2];
            // skip a leading space
            char c = context.getCore().getCharAt(
                    selection.getOffset());

            if (c == ' ' || c == '\u00A0') {
                range = context.getCore().getParagraphRange(
                        selection.getOffset() + 1, true);
            } else {
                range = context.getCore().getParagraphRange(
                        selection.getOffset(), true);
            }

            // do not go past the end of the selection
            if (range[1] > (selection.getOffset() + selection.getLineIndex())) {
                range[1] = (selection.getOffset() + selection.getLineIndex());
            }
            // walk through the selected text and start the
            // search text after the last image found
            for (int x = range[0]; x < range[1]; x++) {
                // we need to get both text and element
                c = context.getCore().getCharAt(x);
                // The start moves past any linked image marker or space at an image, so the
                // default text holds only the text after the last image in the range.
                NodeKind e = context.getCore().getCaretBiasAt(x);

                if ((c == 'b' && e == NodeKind.LINK_IMAGE) ||
                        (c == ' ' && (e == NodeKind.LINK_IMAGE || e == NodeKind.IMAGE))) {
                    range[0] = x + 1;
                }
            }

            // The text becomes the default search value only when the paragraph end reached the
            // capped end; otherwise the dialog opens empty.
            if (range[1] >= (selection.getOffset() + selection.getLineIndex())) {
                defValue = context.getCore().getTextRange(range[0], range[1] - range[0]);
            }

        }

        // These locals hide the dialog and frame fields; a new find dialog is created on every
        // call.
        Component dialog = null;
        Frame frame = context.getFrame();
        if (frame == null) {
            frame = new Frame();
        }

        // default dialog handling
        dialog = context.getActions().createFindReplaceDialog(defValue, context);
        dialog.setVisible(false);
        com.dallator.eop.bean.custom.CustomDialogUtil.centerOnComponent(frame, dialog);
        dialog.setVisible(true);

        // check if dialog was canceled
        if (dialog == null) {
            return;
        }

        // the source view must not reload when it gets the focus back
        if (dialog instanceof com.dallator.eop.bean.dialog.SourceFindReplaceDialog) {
            // Reload on focus is switched off only while editing is re-enabled after the source view's
            // find dialog, and is switched on again right after.
            context.getTextModel().reloadOnFocus = false;
        }
        // Editing is re-enabled without requesting focus; performCommand also skips its focus step
        // for FIND.
        setEditing(true, false);
        // re-enable reload on focus
        if (dialog instanceof com.dallator.eop.bean.dialog.SourceFindReplaceDialog) {
            context.getTextModel().reloadOnFocus = true;
        }

        // Make sure listeners know editing can continue
        context.setViewActive(false);
    }

    /**
     * direction carries the list marker. When the command is already checked the paragraph returns
     * to normal with the default marker, so the command toggles; otherwise it becomes an unordered
     * list with the given marker.
     */
    private void applyBlockFormat(HtmlTokens.ListMarker direction, String style, java.awt.event.ActionEvent evt) {
        Action actionListener = context.getCore().findAction(style);
        actionListener.actionPerformed(evt);
        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }
        if (context.isViewReady()) {
            return;
        }

        HtmlTokens.ListStyle splitKind = HtmlTokens.ListStyle.unorderedList;

        // check if toggle button is set
        if (isActionChecked(style)) {
            splitKind = HtmlTokens.ListStyle.normal;
            direction = HtmlTokens.ListMarker.defaultMarker;
        }

        // do it
        context.getCore().applyCommand(selection.getOffset(),
                selection.getLineIndex(), splitKind, direction);
    }

    /**
     * Same toggle as applyBlockFormat for ordered lists. Example: UPPERROMANORDEREDLIST on an
     * upper-roman list returns it to a normal paragraph, and on a plain paragraph makes an
     * upper-roman list.
     */
    private void applyInlineFormat(HtmlTokens.ListMarker direction, String style, java.awt.event.ActionEvent evt) {

        Action actionListener = context.getCore().findAction(style);
        actionListener.actionPerformed(evt);
        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        if (context.isViewReady()) {
            return;
        }

        HtmlTokens.ListStyle splitKind = HtmlTokens.ListStyle.orderedList;
        // check if toggle button is set
        if (isActionChecked(style)) {
            splitKind = HtmlTokens.ListStyle.normal;
            direction = HtmlTokens.ListMarker.defaultMarker;
        }

        // do it
        context.getCore().applyCommand(selection.getOffset(),
                selection.getLineIndex(), splitKind, direction);
    }

    /**
     * The listener runs first; the core must allow an indent change at the caret, and the view
     * check comes last before applyAttributes is called with null attributes.
     */
    private void increaseIndent(java.awt.event.ActionEvent evt) {

        Action actionListener = context.getCore().findAction("INCINDENT");
        actionListener.actionPerformed(evt);

        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        boolean coreShouldHandle = context.getCore().canChangeIndent(selection.getFlags(), true);
        if (!coreShouldHandle) {
            return;
        }

        if (context.isViewReady()) {
            return;
        }

        // apply default increase indent mechanism
        context.getCore().applyAttributes(selection.getOffset(),
                selection.getLineIndex(), (Map) null);
    }

    /**
     * Mirrors increaseIndent, with removeBlockquote as the core step.
     */
    private void decreaseIndent(java.awt.event.ActionEvent evt) {

        Action actionListener = context.getCore().findAction("DECINDENT");
        actionListener.actionPerformed(evt);

        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        boolean coreShouldHandle = context.getCore().canChangeIndent(selection.getFlags(), false);
        if (!coreShouldHandle) {
            return;
        }

        if (context.isViewReady()) {
            return;
        }

        // do it
        context.getCore().removeBlockquote(selection.getOffset(),
                selection.getLineIndex());
    }

    /**
     * Like increaseIndent but without asking canChangeIndent.
     */
    private void increaseBlockquote(java.awt.event.ActionEvent evt) {
        Action actionListener = context.getCore().findAction("INCINDENTBLOCKQUOTE");
        actionListener.actionPerformed(evt);

        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        if (context.isViewReady()) {
            return;
        }

        // apply default mechanism
        context.getCore().applyAttributes(selection.getOffset(),
                selection.getLineIndex(), (Map) null);

    }

    /**
     * Like decreaseIndent but without asking canChangeIndent.
     */
    private void decreaseBlockquote(java.awt.event.ActionEvent evt) {

        Action actionListener =
                context.getCore().findAction("DECINDENTBLOCKQUOTE");
        actionListener.actionPerformed(evt);

        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        if (context.isViewReady()) {
            return;
        }

        // do it
        context.getCore().removeBlockquote(selection.getOffset(),
                selection.getLineIndex());

    }

    /**
     * The inverse of the current real-time spell-check state is set, the new state is stored under
     * 'autospellcheck', and the context refreshes.
     */
    private void toggleSpellcheck(java.awt.event.ActionEvent evt) {

        Action actionListener = context.getCore().findAction("AUTOSPELLCHECK");
        actionListener.actionPerformed(evt);

        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        if (context.isViewReady()) {
            return;
        }

        context.getCore().setSpellCheckRunning(!isActionChecked("AUTOSPELLCHECK"));
        context.getPreferences().setProperty("autospellcheck", Boolean.valueOf(context.getCore()
                .isSpellCheckRunning()).toString());
        context.refresh();
    }

    // sets the edit state and, when enabling,
    // makes sure the editor has focus
    private void enableEditing(boolean enabled) {
        // Enabling always requests focus for the current tab component.
        setEditing(enabled, true);
    }

    /**
     * Any exception, for example from a tab without a current component, is swallowed and the
     * state is left as it was.
     */
    private void setEditing(boolean enabled, boolean requestFocus) {
        try {
            if (enabled) {
                context.getHandler().setActive(true);
                if (requestFocus) {
                    context.getTabs().getCurrentComponent().requestFocus();
                }
            } else {
                context.getHandler().setActive(false);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Checks that the value is an integer, or a percentage of at most 100,
     * and throws otherwise.
     */
    private String validateDimension(String dimension) throws Exception {
        // Returns the input unchanged when valid; a non-integer throws NumberFormatException and a
        // percentage above 100 throws Exception. Example: '50%' and '300' are returned, '120%'
        // throws.
        String validatedDimension = new String(dimension);
        boolean isPercent = false;
        int value = 0;
        if (dimension.endsWith("%")) {
            validatedDimension = new String(dimension.substring(0, dimension
                    .lastIndexOf("%")));
            isPercent = true;
        }

        value = Integer.parseInt(validatedDimension);
        if (isPercent && value > 100) {
            throw new Exception();
        }

        return dimension;
    }

    public Image loadImage(String imgPath) {
        InputStream urlStream = null;
        BufferedInputStream bis = null;
        Image img = null;
        // The classpath resource '/' plus imgPath is tried first, and its bytes become an image
        // through the default Toolkit.
        try {
            urlStream = ImageUtil.openStreamQuietly(UrlResolver.resolveResource(getClass(),
                    "/" + imgPath, null), true);
            if (urlStream != null) {
                bis = new BufferedInputStream(urlStream);
                img = Toolkit.getDefaultToolkit().createImage(
                        StreamUtil.readStreamBytes(bis));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Errors while closing, including for streams that were never opened, are ignored.
            try {
                // close streams
                urlStream.close();
                bis.close();
            } catch (Exception e) {
            }
        }

        // if no image, try the URL
        if (img == null) {
            try {
                // When the resource gave no image, a URL is built from getSpellPath() and imgPath,
                // joined as one string when the base URL is null and resolved relative otherwise.
                URL url = (context.getContext().getBaseUrl() == null) ?
                        new URL(context.getSpellPath() + imgPath) : new URL(new URL(
                        context.getSpellPath()), imgPath);
                URL useURL =
                        UrlResolver.asUrl(url);
                urlStream = useURL.openStream();
                // The stream is opened and closed only to raise an exception for an unreachable
                // URL, which leaves the image null.
                urlStream.close();
                img = new ImageIcon(useURL).getImage();
            } catch (Exception e) {
            }
        }

        // make sure it's loaded!
        MediaTracker tracker = new MediaTracker(context.getHandler());
        tracker.addImage(img, 1);
        try {
            tracker.waitForID(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return img;
    }

    /**
     * Returns three tables: table attributes, cell attributes and parameters. Defaults are border
     * 1, cellpadding 1, cellspacing 2, an empty align, full width and a 2 by 2 grid. Saved table
     * settings override them only when non-empty and, for numbers and colours, only when they
     * parse.
     */
    private Hashtable[] buildTableAttributes() {
        Hashtable[] result = new Hashtable[3];
        Hashtable tableAttributes = new Hashtable();
        Hashtable cellAttributes = new Hashtable();
        Hashtable parameters = new Hashtable();
        // get the table's current properties
        Hashtable htList = context.getTableSettings();
        boolean tableProps = (htList != null);

        tableAttributes.put("border", "1");
        tableAttributes.put("cellpadding", "1");
        tableAttributes.put("cellspacing", "2");
        tableAttributes.put("align", "");

        // Full width is written as a style in the default mode and as a width attribute when
        // oldfontstylemode is TRUE.
        if (!Boolean.TRUE.equals(context.getExtra("oldfontstylemode"))) {
            tableAttributes.put("style", "width:100%;");
        } else {
            tableAttributes.put("width", "100%");
        }

        parameters.put("colcount", "2");
        parameters.put("rowcount", "2");

        // handle existing properties
        if (tableProps) {
            StringBuffer style = new StringBuffer();
            String tableParameter;
            String tableAttribute;

            tableParameter = "table_align";
            tableAttribute = (String) htList.get(tableParameter);
            if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                tableAttributes.put("align", tableAttribute);
            }

            tableParameter = "table_cellVAlign";
            tableAttribute = (String) htList.get(tableParameter);
            if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                cellAttributes.put("valign", tableAttribute);
            }

            String[] params = {
                    "table_captionAlign",
                    "table_caption"
            };
            String[] attrs = {
                    "captionalign", "caption"
            };
            for (int i = params.length - 1; 0 <= i; i--) {
                tableAttribute = (String) htList.get(params[i]);
                if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                    parameters.put(attrs[i], tableAttribute);
                }
            }

            params = new String[]{
                    "table_numrows", "table_numcols"
            };
            attrs = new String[]{
                    "rowcount", "colcount"
            };
            // Row and column counts must parse as integers. Example: table_numrows '3' gives
            // rowcount '3'; 'x' is ignored and rowcount stays 2.
            for (int i = params.length - 1; 0 <= i; i--) {
                tableAttribute = (String) htList.get(params[i]);
                if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                    try {
                        Integer.parseInt(tableAttribute);
                        parameters.put(attrs[i], tableAttribute);
                    } catch (Exception e) {
                    }
                }
            }
            tableAttribute = (String) htList.get("table_bgcolor");
            if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                try {
                    // Color.decode validates the value, such as '#FF0000'; a value that fails is
                    // dropped and no background is set.
                    Color.decode(tableAttribute);
                    tableAttributes.put("bgcolor", tableAttribute);
                } catch (Exception exc) {
                }
            }

            params = new String[]{
                    "table_borderwidth", "table_cellPadding",
                    "table_cellSpacing"
            };
            attrs = new String[]{
                    "border", "cellpadding", "cellspacing"
            };
            for (int i = params.length - 1; 0 <= i; i--) {
                tableAttribute = (String) htList.get(params[i]);
                if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                    try {
                        Integer.parseInt(tableAttribute);
                        tableAttributes.put(attrs[i], tableAttribute);
                    } catch (Exception e) {
                    }
                }
            }

            params = new String[]{
                    "table_rowheight", "table_colwidth"
            };
            attrs = new String[]{
                    "height", "width"
            };
            for (int i = params.length - 1; 0 <= i; i--) {
                tableAttribute = (String) htList.get(params[i]);
                // Cell height and width must pass validateDimension; '80%' is kept and '150%' is
                // dropped.
                if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                    try {
                        cellAttributes.put(attrs[i],
                                validateDimension(tableAttribute));
                    } catch (Exception e) {
                    }
                }
            }

            // With saved settings, the width default is rebuilt: 'width:80%;' for an overall width
            // of '80%', 'width:100%' without a trailing semicolon when none is set, or a width
            // attribute in oldfontstylemode.
            tableParameter = "table_overallwidth";
            tableAttribute = (String) htList.get(tableParameter);
            if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                if (!Boolean.TRUE.equals(context.getExtra("oldfontstylemode"))) {
                    try {
                        style.append("width:" + tableAttribute);
                        style.append(";");
                    } catch (Exception e) {
                    }
                } else {
                    tableAttributes.put("width", tableAttribute);
                }
            } else {
                if (!Boolean.TRUE.equals(context.getExtra("oldfontstylemode"))) {
                    style.append("width:100%");
                } else {
                    tableAttributes.put("width", "100%");
                }
            }

            // A non-empty style replaces the initial full-width style set above.
            if (0 != style.length()) {
                tableAttributes.put("style", style.toString());
            }
        } // if preset table properties

        // add the results
        result[0] = tableAttributes;
        result[1] = cellAttributes;
        result[2] = parameters;
        return result;
    }

    /**
     * Will run the custom dialog if the user has defined one.
     */
    private void insertTable(java.awt.event.ActionEvent evt) {
        // Inserts a table without a dialog, using the defaults and saved settings from
        // buildTableAttributes; parse errors and core errors are printed.
        context.setViewActive(true);
        Action actionListener = context.getCore().findAction("INSERTTABLE");
        actionListener.actionPerformed(evt);

        context.setViewActive(false);

        // If listener returns true in actionPerformed() (meaning it's canceling the action)
        // then we want to return without inserting the table
        if (actionListener.getValue("cancelaction") != null && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        // Get the current properties if any
        try {
            Hashtable[] attArray = buildTableAttributes();
            Hashtable htTable = attArray[0];
            Hashtable htCell = attArray[1];
            Hashtable htParameters = attArray[2];

            // Get the parameters
            int iNewCols = Integer.parseInt((String) htParameters
                    .get("colcount"));
            int iNewRows = Integer.parseInt((String) htParameters
                    .get("rowcount"));
            String sNewCaption = (String) htParameters.get("caption");
            String sNewCaptionAlign = (String) htParameters.get("captionalign");

            context.getCore().insertTable(selection.getOffset(), selection.getLineIndex(), htTable, htCell,
                    iNewRows, iNewCols, sNewCaption, sNewCaptionAlign);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertTableDialog(java.awt.event.ActionEvent evt) {
        context.setViewActive(true);
        try {
            // The parameters table is what the dialog receives; table and cell attributes, their
            // allowed names and the current template are added to it.
            Hashtable[] attArray = buildTableAttributes();
            Hashtable h = attArray[2];  // parameters
            Hashtable tableAttributes = attArray[0];
            Hashtable cellAttributes = attArray[1];
            h.put("tableattributes", tableAttributes);
            h.put("tableAllowedAttributes", getAttributeNames("table"));
            h.put("cellattributes", cellAttributes);
            Hashtable attribs = new Hashtable();
            attribs.put("td", getAttributeNames("td"));
            attribs.put("th", getAttributeNames("th"));
            h.put("cellAllowedAttributes", attribs);

            // check the default template setting and pass to listener
            String template = context.getCore().getCssClass();
            if (template != null) {
                h.put("SELECTEDTEMPLATE", template);
            }

            // fire the listener for the insert table dialog
            Action actionListener = context.getCore().findAction("INSERTTABLEDIALOG");
            actionListener.putValue("EOPDATA", h);
            actionListener.actionPerformed(evt);
            context.setViewActive(false);

            // get back the table attributes
            h = (Hashtable) actionListener.getValue("EOPDATA");
            // dialog was canceled
            if (h == null) {
                return;
            }

            // If listener returns true in actionPerformed() (meaning it's canceling the action)
            // then we want to return without inserting the table
            if (actionListener.getValue("cancelaction") != null
                    && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
                return;
            }

            // parse out attributes from hashtable h
            tableAttributes = (Hashtable) h.get("tableattributes");
            cellAttributes = (Hashtable) h.get("cellattributes");
            String sNewCaption = (String) h.get("caption");
            String sNewCaptionAlign = (String) h.get("captionalign");
            int iNewCols = Integer.parseInt((String) h.get("colcount"));
            int iNewRows = Integer.parseInt((String) h.get("rowcount"));
            if (h.get("colcount") == null || h.get("rowcount") == null) {
                new NullPointerException("Custom dialog required attribute is not set").printStackTrace();
                return;
            }

            try {
                iNewCols = Integer.parseInt((String) h.get("colcount"));
                iNewRows = Integer.parseInt((String) h.get("rowcount"));
            } catch (Exception e) {
            }

            // A 'template' value inserts a styled table with that template; otherwise a plain
            // table. The TableGrid returned is used for the header data below.
            template = (String) h.get("template");
            com.dallator.eop.editor.document.TableGrid mode;
            if (template == null) {
                // get attributes and pass to core
                mode = context.getCore().insertTable(
                        selection.getOffset(),
                        selection.getLineIndex(), tableAttributes, cellAttributes,
                        iNewRows, iNewCols, sNewCaption, sNewCaptionAlign);
            } else {
                mode = context.getCore().insertStyledTable(
                        selection.getOffset(),
                        selection.getLineIndex(), tableAttributes, cellAttributes,
                        iNewRows, iNewCols, sNewCaption, sNewCaptionAlign,
                        template);
            }

            // check for 508 compliant table hashtable and set attributes
            Hashtable tableHash = (Hashtable) h.get("section508table");
            // The section508table entry supplies row and column header ids, header kinds and a
            // summary, which setCellContent writes into the new table.
            if (tableHash != null) {
                String[][] rowIDs = (String[][]) tableHash.get("508rowid");
                String[][] colIDs = (String[][]) tableHash.get("508colid");
                int rowType = ((Integer) tableHash.get("rowheader")).intValue();
                int colType = ((Integer) tableHash.get("colheader")).intValue();

                // now call to core
                context.getCore().setCellContent(mode,
                        selection.getOffset(), rowType, colType, rowIDs, colIDs,
                        (String) tableHash.get("summary"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            context.setViewActive(false);
        }
    }

  void insertImage(String path, String href) {
    // When both values are null nothing happens.
    if (null == path && null == href) {
      return;
    }
    // Convert the URL first if the application asks for it
    if (context.isUrlConversionEnabled()) {
      href = context.getCore().convertUrl(href);
    }
    final String newHref = href;
    // The document is loaded only when canProceed(true) returns true; failures are printed, not
    // rethrown.
    if (canProceed(true)) {
      try {
        context.getContext().loadContent(path, newHref, true);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  private void insertRow(ActionEvent e) {
    context.setViewActive(true);
    // dialogmode 1 marks the shared row and column dialog for rows; insertColumn passes 2.
    Action ar = context.getCore().findAction("INSERTROW");
    Hashtable ht = new Hashtable();
    ht.put("dialogmode", new Integer(1));
    ar.putValue("EOPDATA", ht);
    ar.actionPerformed(e);
    context.setViewActive(false);
    ht = (Hashtable) ar.getValue("EOPDATA");
    if (ar.getValue("cancelaction") != null && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    if (ht != null) {
      Object o = ht.get("insertcount");
      // insertcount defaults to 1 and insertrowcol 2 makes the count negative; any other value
      // keeps it positive. Example: count 3 with insertrowcol 2 gives -3. adoptstyle defaults to
      // false.
      int count = null == o ? 1 : ((Integer) ht.get("insertcount")).intValue();
      int rc = ((Integer) ht.get("insertrowcol")).intValue();
      boolean before = rc != 2;
      int delta = before ? +count : -count;
      Object ao = ht.get("adoptstyle");
      boolean adoptstyle = null == ao ? false : ((Boolean) ao).booleanValue();
      try {
        context.getCore().insertRows(selection.getOffset(), delta, adoptstyle);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  private void insertColumn(ActionEvent e) {
    context.setViewActive(true);
    Action ar = context.getCore().findAction("INSERTCOLUMN");
    Hashtable ht = new Hashtable();
    // Same dialog data as insertRow with dialogmode 2; the sign rule is the same and insertColumns
    // receives true as its third argument.
    ht.put("dialogmode", new Integer(2));
    ar.putValue("EOPDATA", ht);
    ar.actionPerformed(e);
    context.setViewActive(false);
    ht = (Hashtable) ar.getValue("EOPDATA");
    if (ar.getValue("cancelaction") != null && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    if (ht != null) {
      Object o = ht.get("insertcount");
      int count = null == o ? 1 : ((Integer) ht.get("insertcount")).intValue();
      int rc = ((Integer) ht.get("insertrowcol")).intValue();
      boolean before = rc != 2;
      int delta = before ? +count : -count;
      Object ao = ht.get("adoptstyle");
      boolean adoptstyle = null == ao ? false : ((Boolean) ao).booleanValue();
      try {
        context.getCore().insertColumns(selection.getOffset(), delta, true, adoptstyle);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  private void selectAll(ActionEvent e) {
    // fetch the action for the action manager.
    Action ar = context.getCore().findAction("SELECTALL");
    // The listener can cancel before anything is selected.
    ar.actionPerformed(e);
    if (ar.getValue("cancelaction") != null && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    // in view mode 1 the source view selects its contents; otherwise the whole document is selected
    if (context.getTabs().getCurrentPageIndex() == 1) {
      context.getTextModel().selectAll();
    } else {
      context.getCore().selectAll();
    }
  }

  private void showContextMenu(ActionEvent e) {

    Action ar = context.getCore().findAction("CONTEXTMENU");
    ar.actionPerformed(e);
    if (ar.getValue("cancelaction") != null && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    // The popup opens at the core's view location; the core's state object is cast to
    // SpellCheckPopup, which shows it on the handler component.
    Point pos = context.getCore().getViewLocation();
    ((SpellCheckPopup) context.getCore().getState()).showPopup(context.getHandler(), pos.x, pos.y);
  }

  private void runAlignment(String command, ActionEvent e) {
    HtmlTokens.TextAlign align = HtmlTokens.TextAlign.none;
    Action ar = context.getCore().findAction(command);
    ar.actionPerformed(e);
    if (ar.getValue("cancelaction") != null && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    // An already checked alignment is reset to none, so the command toggles. Example: ALIGNCENTER
    // on a centred paragraph applies none, and on a left-aligned one applies center.
    if (!isActionChecked(command)) {
      if (command.equals("ALIGNLEFT")) {
        align = HtmlTokens.TextAlign.left;
      } else if (command.equals("ALIGNCENTER")) {
        align = HtmlTokens.TextAlign.center;
      } else if (command.equals("ALIGNRIGHT")) {
        align = HtmlTokens.TextAlign.right;
      } else if (command.equals("ALIGNJUSTIFY")) {
        align = HtmlTokens.TextAlign.justify;
      }
    }
    context.getCore().applyTextStyle(selection.getOffset(), selection.getLineIndex(), align);
  }

  private void applyFormat(String command, String selectedValue, ActionEvent e) {
    String cmd = null;
    TextStyle fs = null;
    // The selection field is refreshed from the core first, so this and later calls in the handler
    // use the new selection.
    selection = context.getCore().getSelection();
    fs = context.getCore().getCellFormat(selection.getFlags());
    if (command.equals("FONTTYPE")) {
      cmd = "CmdFontSelect";
      // '[Default]' in any case, or null, clears the font name instead of setting one.
      if (null != selectedValue && !selectedValue.equalsIgnoreCase("[Default]")) {
        fs.setName(selectedValue);
      } else {
        fs.setName((String) null);
      }
      context.getCore().insertNode(cmd, selectedValue, fs);
    } else if (command.equals("FONTSIZE")) {
      cmd = "CmdFontSize";
      // Size labels: 'large' without digits gives inletter; '12pt' or '120%' give indigit with
      // 'pt' or '%'; a value ending in one letter gives inletter; '12' gives empty labels. The
      // same pair is stored through setOptionPair.
      if (selectedValue.matches("\\D+")) {
        fs.setLabels("inletter", selectedValue);
        context.setOptionPair("inletter", selectedValue);
      } else if ((Character.isLetter(selectedValue.charAt(selectedValue.length() - 1)) && Character.isLetter(selectedValue.charAt(selectedValue.length() - 2))) || (selectedValue.charAt(selectedValue.length() - 1) == '%')) {
        int chars = (selectedValue.charAt(selectedValue.length() - 1) == '%') ? 1 : 2;
        fs.setLabels("indigit", selectedValue.substring(selectedValue.length() - chars));
        context.setOptionPair("indigit", selectedValue.substring(selectedValue.length() - chars));

      } else if (Character.isLetter(selectedValue.charAt(selectedValue.length() - 1))) {
        fs.setLabels("inletter", selectedValue);
        context.setOptionPair("inletter", selectedValue);

      } else {
        fs.setLabels("", "");
        context.setOptionPair("", "");
      }
      try {
        String digit;
        // The number is read according to context.getIgnoreList()[0]: an empty kind parses the
        // whole value, 'indigit' strips one or two unit characters, and any other kind gives 0.
        // Example: '12pt' with 'indigit' gives 12; a parse failure gives 0.
        if (context.getIgnoreList()[0].length() < 1) {
          digit = selectedValue;
        } else if (context.getIgnoreList()[0].equals("indigit")) {
          int chars = (selectedValue.charAt(selectedValue.length() - 1) == '%') ? 1 : 2;
          digit = selectedValue.substring(0, selectedValue.length() - chars);
        } else {
          digit = "0";
        }
        fs.setSize(new Integer(digit).intValue());
      } catch (NumberFormatException ex) {
        fs.setSize(0);
      }
      context.getCore().insertNode(cmd, selectedValue, fs);
    } else if (command.equals("PARAGRAPHSTYLE")) {
      String styleClass = null;
      // A plain name maps directly; a dotted name is split into base and class.
      HtmlTokens.BlockStyle paraFormat = toParagraphStyle(selectedValue);
      if (null == paraFormat) {
        // style name like "screen.top": the part after the dot is the class
        int dot = selectedValue.indexOf(".");
        if (0 <= dot) {
          String baseName = selectedValue.substring(0, dot);
          // 'p' maps to the standard style, and a class is kept only for a known base other than
          // none. Example: 'h2.intro' gives heading 2 with class 'intro'; 'xyz.a' gives a null
          // style and no class.
          paraFormat = "p".equals(baseName) ? HtmlTokens.BlockStyle.standardStyle : toParagraphStyle(baseName);
          if ((null != paraFormat) && !HtmlTokens.BlockStyle.noneStyle.equals(paraFormat)) {
            styleClass = selectedValue.substring(dot + 1);
          }
        }
      }
      context.getCore().applyBlockFormat(selection.getOffset(), selection.getLineIndex(), paraFormat, styleClass);
    } else if (command.equals("STYLESHEET")) {
      // A caret or a single character gives the class to the blocks there. A longer selection
      // takes it through applyClass: a span for part of one block, else each block.
      if (selection.getLineIndex() <= 1) {
        context.getCore().applyStyle(selection.getOffset(), selection.getLineIndex(), selectedValue);
      } else {
        context.getCore().applyClass(selectedValue);
      }
    }
  }

  private HtmlTokens.BlockStyle toParagraphStyle(String name) {
    // Case-insensitive; 'p' is not here and is handled by the caller only for dotted names, and an
    // unknown name returns null.
    if (name.equalsIgnoreCase("H1")) {
      return HtmlTokens.BlockStyle.heading1;
    } else if (name.equalsIgnoreCase("H2")) {
      return HtmlTokens.BlockStyle.heading2;
    } else if (name.equalsIgnoreCase("H3")) {
      return HtmlTokens.BlockStyle.heading3;
    } else if (name.equalsIgnoreCase("H4")) {
      return HtmlTokens.BlockStyle.heading4;
    } else if (name.equalsIgnoreCase("H5")) {
      return HtmlTokens.BlockStyle.heading5;
    } else if (name.equalsIgnoreCase("H6")) {
      return HtmlTokens.BlockStyle.heading6;
    } else if (name.equalsIgnoreCase("DIV")) {
      return HtmlTokens.BlockStyle.divStyle;
    } else if (name.equalsIgnoreCase("NONE")) {
      return HtmlTokens.BlockStyle.noneStyle;
    } else if (name.equalsIgnoreCase("PRE")) {
      return HtmlTokens.BlockStyle.preformattedStyle;
    } else if (name.equalsIgnoreCase("STANDARD")) {
      return HtmlTokens.BlockStyle.standardStyle;
    } else {
      return null;
    }
  }

  /**
   * create true opens ACRONYM and starts with an empty attribute table when the element has none;
   * create false opens ACRONYMPROPERTIES and returns when there is nothing to edit. Read-only mode
   * or no acronym data returns at once.
   */
  private void editAcronym(ActionEvent e, boolean create) {
    Hashtable ht;
    if (context.isReadOnly() || null == (ht = context.getCore().getAcronymData(selection.getOffset(), selection.getLineIndex()))) {
      return;
    }
    if (null != ht.get("attributes")) {
      ht.put("edit", "true");
    } else if (create) {
      ht.put("attributes", new Hashtable());
    } else {
      return;
    }
    ht.put("allowedAttributes", getAttributeNames("acronym"));
    Action ar = context.getCore().findAction(create ? "ACRONYM" : "ACRONYMPROPERTIES");
    ar.putValue("EOPDATA", ht);
    context.setViewActive(true);
    try {
      ar.actionPerformed(e);
    } finally {
      context.setViewActive(false);
    }
    if (!Boolean.TRUE.equals(ar.getValue("cancelaction"))
            && (null != (ht = (Hashtable) ar.getValue("EOPDATA")))) {
      context.getCore().updateAcronym(ht);
    }
  }

  private void insertInlineQuote(ActionEvent e) {
    Hashtable ht = new Hashtable();
    if (context.isReadOnly()) {
      return;
    }
    ht.put("allowedAttributes", getAttributeNames("q"));
    if (ht.get("attributes") == null) {
      ht.put("attributes", new Hashtable());
    } else {
      ht.put("edit", "true");
    }

    Action ar = context.getCore().findAction("INLINEQUOTE");
    ar.putValue("EOPDATA", ht);
    String sAttributes = "";
    // With the attribute dialog enabled, the result is filtered to the DTD attributes of 'q' and
    // quoted; without it applyTag receives null attributes.
    if (context.isAttributeDialogEnabled()) {
      context.setViewActive(true);
      try {
        ar.actionPerformed(e);
      } finally {
        context.setViewActive(false);
      }
      if (Boolean.TRUE.equals(ar.getValue("cancelaction"))) {
        return;
      }
      if (null == (ht = (Hashtable) ar.getValue("EOPDATA"))) {
        return;
      }
      Hashtable attrtable = (Hashtable) ht.get("attributes");
      List allowed = getAttributeNames("q");
      Enumeration elements;
      String aName;
      String attr;
      Object value;
      for (elements = attrtable.keys();
              elements != null && elements.hasMoreElements();) {
        aName = (String) elements.nextElement();
        value = attrtable.get(aName);
        attr = aName + "=" + value;
        if (allowed.contains(aName)) {
          sAttributes += quoteAttribute(attr) + " ";
        } else {
          System.out.println(aName + " attribute is not allowed for " + "q" + " element");
        }
      }
    } else {
      sAttributes = null;
    }

    context.getCore().applyTag(selection.getOffset(), selection.getLineIndex(), "q", "false", sAttributes);
  }

  private void insertLink(ActionEvent e) {
    // inside a link the properties dialog is shown, otherwise the dialog for a new link
    context.setViewActive(true);
    // On a link the properties dialog edits getLinkAttributes and the result replaces them;
    // elsewhere the LINK dialog starts with an href holding a scheme prefix and insertElement
    // creates the link.
    NodeKind type = context.getCore().getCaretBiasAt(selection.getOffset());
    if (type == NodeKind.LINK_TEXT || type == NodeKind.LINK_IMAGE) {
      Action ar = context.getCore().findAction("LINKPROPERTIES");
      Hashtable ht = new Hashtable();
      ht.put("edit", "true");
      ht.put("bookmarks", context.getCore().getVisibleRows(true));
      ht.put("allowedAttributes", getAttributeNames("a"));
      Hashtable attrs = context.getCore().getLinkAttributes(selection.getOffset());
      ht.put("attributes", attrs);
      ar.putValue("EOPDATA", ht);
      ar.actionPerformed(e);
      context.setViewActive(false);
      ht = (Hashtable) ar.getValue("EOPDATA");
      if (ht == null) {
        return;
      }
      if (ar.getValue("cancelaction") != null
              && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
      }
      if (ht.get("attributes") == null) {
        return;
      }
      attrs = (Hashtable) ht.get("attributes");
      try {
        ht.remove("allowedAttributes");
      } catch (Exception allowedEx) {
      }
      context.getCore().setLinkAttributes(selection.getOffset(), attrs);
    } else {
      Action ar = context.getCore().findAction("LINK");
      try {
        Hashtable ht = new Hashtable();
        ht.put("bookmarks", context.getCore().getVisibleRows(true));
        ht.put("allowedAttributes", getAttributeNames("a"));
        Hashtable attrs = new Hashtable();
        attrs.put(HtmlTokens.HtmlAttributes.hrefAttr, "http://");
        ht.put("attributes", attrs);
        ar.putValue("EOPDATA", ht);
        ar.actionPerformed(e);
        context.setViewActive(false);
        ht = (Hashtable) ar.getValue("EOPDATA");
        if (ht == null) {
          return;
        }
        if (ar.getValue("cancelaction") != null
                && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
          return;
        }
        if (ht.get("attributes") == null) {
          return;
        }
        attrs = (Hashtable) ht.get("attributes");
        try {
          ht.remove("allowedAttributes");
        } catch (Exception allowedEx) {
        }
        context.getCore().insertElement(selection.getOffset(), selection.getLineIndex(), attrs);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // Reached only when no early return happened; the early returns have already cleared the
    // view-active flag after the dialog.
    context.setViewActive(false);
  }

  private void insertBookmark(ActionEvent e) {
    context.setViewActive(true);

    // Same split as insertLink: on a link the bookmark attributes are edited, elsewhere a new
    // bookmark is created; both ask getVisibleRows with false where links pass true.
    NodeKind type = context.getCore().getCaretBiasAt(selection.getOffset());
    if (type == NodeKind.LINK_TEXT || type == NodeKind.LINK_IMAGE) {
      Action ar = context.getCore().findAction("BOOKMARKPROPERTIES");
      Hashtable ht = new Hashtable();
      ht.put("edit", "true");
      ht.put("bookmarks", context.getCore().getVisibleRows(false));
      ht.put("allowedAttributes", getAttributeNames("a"));
      ht.put("attributes", context.getCore().getSpanAttributes(selection.getOffset()));
      ar.putValue("EOPDATA", ht);
      ar.actionPerformed(e);
      context.setViewActive(false);
      ht = (Hashtable) ar.getValue("EOPDATA");
      if (ht == null) {
        return;
      }
      if (ar.getValue("cancelaction") != null
              && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
      }
      try {
        ht.remove("allowedAttributes");
      } catch (Exception allowedEx) {
      }
      Hashtable attrs = (Hashtable) ht.get("attributes");
      context.getCore().setBookmarkAttributes(selection.getOffset(), attrs);

    } else {
      Action ar = context.getCore().findAction("BOOKMARK");
      Hashtable ht = new Hashtable();
      ht.put("bookmarks", context.getCore().getVisibleRows(false));
      ht.put("allowedAttributes", getAttributeNames("a"));
      ht.put("attributes", new Hashtable());
      ar.putValue("EOPDATA", ht);
      ar.actionPerformed(e);
      context.setViewActive(false);
      ht = (Hashtable) ar.getValue("EOPDATA");
      if (ht == null) {
        return;
      }
      if (ar.getValue("cancelaction") != null
              && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
      }
      try {
        ht.remove("allowedAttributes");
      } catch (Exception allowedEx) {
      }
      Hashtable attrs = (Hashtable) ht.get("attributes");
      context.getCore().replaceElements(selection.getOffset(), selection.getLineIndex(), attrs);
    }
    context.setViewActive(false);
  }

  private void runListAction(String command, ActionEvent e) {
    Action action = context.getCore().findAction(command);
    action.putValue("EOPDATA", new Hashtable());
    action.actionPerformed(e);
    Hashtable ht = (Hashtable) action.getValue("EOPDATA");
    if (ht == null) {
      return;
    }
    if (action.getValue("cancelaction") != null
            && action.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    // A missing 'mode' gives -1. The four CHANGE...CASE shortcuts put 1 to 4 into the table passed
    // here, and CHANGECASE takes it from its dialog.
    int mode = ht.get("mode") == null ? -1 : ((Integer) ht.get("mode")).intValue();
    context.getCore().setList(selection.getOffset(), selection.getLimit(), mode);
  }

  private void saveAs(ActionEvent e) {
    context.setViewActive(true);
    context.getCore().findAction("SAVEAS");
    JFileChooser chooser = context.getImageChooser();
    // The chooser starts at the last save location remembered under 'saveas'.
    if (context.getPreferences().getProperty("saveas") != null) {
      chooser.setCurrentDirectory(new File(context.getPreferences().getProperty("saveas")));
    }
    if (JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(context.getContext())) {
      BufferedWriter out = null;
      try {
        File selectedFile = chooser.getSelectedFile();
        // The selected filter adds a missing extension: '.xml', '.xhtml', or '.htm' for
        // HtmlOnlyFileFilter. Example: 'page' with HtmlOnlyFileFilter becomes 'page.htm'.
        if (!selectedFile.getName().endsWith(".xml") && chooser.getFileFilter() instanceof XmlFileFilter) {
          selectedFile = new File(selectedFile.getAbsolutePath() + ".xml");
        }
        if (!selectedFile.getName().endsWith(".xhtml") && chooser.getFileFilter() instanceof XhtmlFileFilter) {
          selectedFile = new File(selectedFile.getAbsolutePath() + ".xhtml");
        }
        if (!(selectedFile.getName().endsWith(".htm") || selectedFile.getName().endsWith(".html")) && chooser.getFileFilter() instanceof HtmlOnlyFileFilter) {
          selectedFile = new File(selectedFile.getAbsolutePath() + ".htm");
        }

        // Declining the overwrite prompt still remembers the chosen path under 'saveas' before
        // returning.
        if (selectedFile.exists() && (JOptionPane.showConfirmDialog(context.getContext(),
                selectedFile.getAbsolutePath() + " "
                + context.getLanguage().getString("SAVE_CONFIRM1") + "\n"
                + context.getLanguage().getString("SAVE_CONFIRM2"),
                context.getLanguage().getString("SAVE_CONFIRM_TTL"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)) {
          try {
            context.getPreferences().setProperty("saveas", selectedFile.toString());
            context.applyCurrentPreferences();
          } catch (Exception exx) {
          }
          return;
        }
        // Writes the document with the context encoding; when that encoding is unsupported, the
        // stream is closed and the file is written again with FileWriter and its default encoding.
        FileOutputStream fos = null;
        try {
          fos = new FileOutputStream(selectedFile);
          out = new BufferedWriter(new OutputStreamWriter(fos, context.getEncoding()));
          out.write(context.getContext().getDocumentContent());
        } catch (UnsupportedEncodingException muex) {
          if (fos != null) {
            fos.close();
          }
          FileWriter fw = new FileWriter(selectedFile);
          try {
            fw.write(context.getContext().getDocumentContent());
          } finally {
            fw.close();
          }
        } finally {
          if (out != null) {
            out.close();
          }
        }
        try {
          context.getPreferences().setProperty("saveas", selectedFile.toString());
          context.applyCurrentPreferences();
        } catch (Exception exx) {
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    context.setViewActive(false);
  }

  private void runCustomDialog(String command, ActionEvent e) throws Exception {
    // Does nothing at a position where insertion is not allowed.
    if (!context.getCore().canInsertAt(selection.getOffset(), selection.getLineIndex())) {
      return;
    }
    context.setViewActive(true);
    Hashtable h = new Hashtable();
    // The dialog starts with a scheme prefix in 'url'; the trimmed result is used.
    h.put("url", "http://");
    Action ar = context.getCore().findAction(command);
    ar.putValue("EOPDATA", h);
    ar.actionPerformed(e);
    context.setViewActive(false);
    h = (Hashtable) ar.getValue("EOPDATA");
    if (h == null) {
      return;
    }
    // check if we've been cancelled
    if (ar.getValue("cancelaction") != null && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    String url = (String) h.get("url");
    if (url == null) {
      new NullPointerException("Custom dialog required attribute is not set").printStackTrace();
      return;
    }
    // remove any leading/trailing whitespace
    url = url.trim();

    try {
      // Page 0 loads the document at the URL, and page 1 opens it in the source view. Other pages
      // do nothing.
      if (context.getTabs().getCurrentPageIndex() == 0) {
        insertImage(url, context.getCore().readSource(url, context.getEncoding()));
      } else if (context.getTabs().getCurrentPageIndex() == 1) {
        context.getTextModel().load(url);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      // setUpdateRequired(true) runs on failure and on success; the exception is rethrown to
      // performCommand, which prints it.
      context.getHandler().setUpdateRequired(true);
      throw ex;
    }
    context.getHandler().setUpdateRequired(true);
  }

  Hashtable chooseOpenFile() {
    // Starts in the folder of the last opened file; approval remembers the file and returns a
    // table with 'url', and cancel or a conversion error returns null, which runCustomDialog
    // treats as a cancel.
    JFileChooser chooser = context.getClassicChooser();
    if (context.getPreferences().getProperty("openfile") != null) {
      chooser.setCurrentDirectory(new File(context.getPreferences().getProperty("openfile")));
    }
    if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(context.getContext())) {
      try {
        context.getPreferences().setProperty("openfile", chooser.getSelectedFile().toString());
        context.applyCurrentPreferences();
      } catch (Exception exx) {
      }
      try {
        Hashtable ht = new Hashtable();
        ht.put("url", context.toUrlString(chooser.getSelectedFile()));
        return ht;
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  class ExtensionReader {

    /**
     * Extensions are compared in lower case against these constants.
     */
    public static final String JPEG = "jpeg";
    //A .jpeg or .jpg extension
    public static final String JPG = "jpg";
    //A .gif extension
    public static final String GIF = "gif";
    //A .tiff or .tif extension
    public static final String TIFF = "tiff";
    public static final String TIF = "tif";
    public static final String PNG = "png";

    /*
     * Get the extension of a file.
     */
    public String getExtension(File f) {
      // The part after the last dot, lower-cased; null when there is no dot, the dot is first or
      // it is last. Example: 'a.b.PNG' gives 'png' and 'README' gives null.
      String ext = null;
      String s = f.getName();
      int i = s.lastIndexOf('.');

      if (i > 0 && i < s.length() - 1) {
        ext = s.substring(i + 1).toLowerCase();
      }
      return ext;
    }
  }

    /**
     * Switches to the source pane and passes the given values to it.
     */
    private void storeProperty(String key, String value) {
        // Acts only when the source view is enabled; any failure, including a current tab that is
        // not an HtmlEditorScrollPane, is ignored.
        try {
            if (context.getContext().isSourceViewEnabled()) {
                context.getTabs().selectPage(1);
                HtmlEditorScrollPane pane = (HtmlEditorScrollPane) context.getTabs().getCurrentComponent();
                pane.setBodyContent(key, value);
            }
        } catch (Exception ex) {
            /* noop */
        }
    }


    private void insertImage(ActionEvent e) throws Exception {
        // Width, height and border are parsed as integers, with -1 meaning unset; a non-numeric
        // value throws, is printed and is rethrown to performCommand. src and alt are both
        // required: a null one prints an error, and an empty src inserts nothing.
        context.setViewActive(true);

        try {
            Hashtable data = new Hashtable();
            data.put("allowedAttributes", getAttributeNames("img"));
            data.put("attributes", new Hashtable());
            Action image = context.getCore().findAction("IMAGE");
            image.putValue("EOPDATA", data);
            image.actionPerformed(e);
            context.setViewActive(false);
            data = (Hashtable) image.getValue("EOPDATA");
            if (data == null) {
                return;
            }
            if (image.getValue("cancelaction") != null
                    && image.getValue("cancelaction").equals(Boolean.TRUE)) return;
            try {
                data.remove("allowedAttributes");
            } catch (Exception e2) {
            }

            if (data.get("attributes") == null) {
                return;
            }

            Hashtable attributes = (Hashtable) data.get("attributes");

            String widthS = (String) attributes.get(HtmlTokens.HtmlAttributes.widthAttr);
            int width = -1;
            if (widthS != null && widthS.length() != 0) {
                width = Integer.parseInt(widthS);
            }
            String heightS = (String) attributes.get(HtmlTokens.HtmlAttributes.heightAttr);
            int height = -1;
            if (heightS != null && heightS.length() != 0) {
                height = Integer.parseInt(heightS);
            }
            String borderS = (String) attributes.get(HtmlTokens.HtmlAttributes.borderAttr);
            int border = -1;
            if (borderS != null && borderS.length() != 0) {
                border = Integer.parseInt(borderS);
            }
            String location = (String) attributes.get(HtmlTokens.HtmlAttributes.srcAttr);

            String url = (String) attributes.get(HtmlTokens.HtmlAttributes.altAttr);

            if (url == null || location == null) {
                new NullPointerException("Custom dialog required attribute is not set").
                        printStackTrace();
            } else if (location.length() != 0) {
                context.getCore().insertImage(selection.getOffset(), selection.getLineIndex(),
                        location, width, height, url, border, attributes);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            throw e2;
        }
        context.setViewActive(false);
    }


    /**
     * Command to bold the currently selected text
     */
    private void toggleBold(ActionEvent evt) {
        Action bold = context.getCore().findAction("BOLD");
        bold.actionPerformed(evt);
        if (bold.getValue("cancelaction") != null
                && bold.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        // The caret's style is fetched, then changed in place, and passed with the new state to
        // insertNodeFlag.
        TextStyle sas = context.getCore().getCellFormat(selection.getFlags());
        if (context.isViewReady()) {
            return;
        }
        //whatever the caret's style is, we know that we want just the opposite of bold
        boolean checked = isActionChecked("BOLD");
        // The new state is the inverse of the checked state. Example: a bold caret gives false,
        // and the bold command is sent with false.
        sas.setBold(!checked);
        context.getCore().insertNodeFlag("CmdFontBold", !checked, sas);
    }

    /**
     * Command to italicize the currently selected text
     */
    private void toggleItalic(ActionEvent evt) {
        //perform the action
        Action italic = context.getCore().findAction("ITALIC");
        italic.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (italic.getValue("cancelaction") != null
                && italic.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        TextStyle sas = context.getCore().getCellFormat(selection.getFlags());
        if (context.isViewReady()) {
            return;
        }
        //whatever the caret's style is, we know that we want just the opposite of italic
        boolean checked = isActionChecked("ITALIC");
        // Same inversion as bold, applied to the italic flag of the caret style.
        sas.setItalic(!checked);
        context.getCore().insertNodeFlag("CmdFontItalic", !checked, sas);
    }

    /**
     * Command to underline the currently selected text
     */
    private void toggleUnderline(ActionEvent evt) {
        //perform the action
        Action under = context.getCore().findAction("UNDERLINE");
        under.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (under.getValue("cancelaction") != null
                && under.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        TextStyle sas = context.getCore().getCellFormat(selection.getFlags());
        if (context.isViewReady()) {
            return;
        }
        //whatever the caret's style is, we know that we want just the opposite of underline
        boolean checked = isActionChecked("UNDERLINE");
        // Same inversion as bold, applied to the underline flag.
        sas.setUnderlined(!checked);
        context.getCore().insertNodeFlag("CmdFontUnderline", !checked, sas);
    }

    /**
     * Command to strikethrough the currently selected text
     */
    private void toggleStrikethrough(ActionEvent evt) {
        //perform the action
        Action through = context.getCore().findAction("STRIKETHROUGH");
        through.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (through.getValue("cancelaction") != null
                && through.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        TextStyle sas = context.getCore().getCellFormat(selection.getFlags());
        if (context.isViewReady()) {
            return;
        }
        //whatever the caret's style is, we know that we want just the opposite of strikethrough
        sas.setStrikeThrough(!isActionChecked("STRIKETHROUGH"));
        context.getCore().insertNodeFlag("CmdFontStrikeThrough", !isActionChecked("STRIKETHROUGH"), sas);
    }

    /**
     * Command to subscript the currently selected text
     */
    private void toggleSubscript(ActionEvent evt) {
        //perform the action
        Action sub = context.getCore().findAction("SUBSCRIPT");
        sub.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (sub.getValue("cancelaction") != null
                && sub.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        TextStyle sas = context.getCore().getCellFormat(selection.getFlags());
        if (context.isViewReady()) {
            return;
        }
        //whatever the caret's style is, we know that we want just the opposite of subscript
        if (isActionChecked("SUBSCRIPT")) {
            sas.setIndent(0);
        } else {
            sas.setIndent(1);
        }
        context.getCore().insertNodeFlag("CmdFontSubScript",
                !isActionChecked("SUBSCRIPT"), sas);
    }

    //Command to superscript the currently selected text
    private void toggleSuperscript(ActionEvent evt) {
        //perform the action
        Action sub = context.getCore().findAction("SUPERSCRIPT");
        sub.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (sub.getValue("cancelaction") != null
                && sub.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        TextStyle sas = context.getCore().getCellFormat(selection.getFlags());
        if (context.isViewReady()) {
            return;
        }
        //whatever the caret's style is, we know that we want just the opposite of superscript
        if (isActionChecked("SUPERSCRIPT")) {
            sas.setIndent(0);
        } else {
            sas.setIndent(2);
        }
        context.getCore().insertNodeFlag("CmdFontSuperScript",
                !isActionChecked("SUPERSCRIPT"), sas);
    }

    //Command to propagate forward through the bookmarks
    private void gotoNextBookmark(ActionEvent evt) {
        //perform the action
        Action next = context.getCore().findAction("GOTONEXTBOOKMARK");
        next.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (next.getValue("cancelaction") != null
                && next.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (context.isViewReady()) {
            return;
        }

        // searchTagBoundary gets false as its second argument here and true in
        // gotoPreviousBookmark. When no bookmark is reached, the message depends on wrap-around:
        // with it the keys say none exists, without it they say the end was reached.
        boolean wrapAround = context.isWrapNextBookmark();
        if (!context.getCore().searchTagBoundary(wrapAround, false)) {
            if (wrapAround) {
                JOptionPane.showMessageDialog(context.getFrame(), context.getLanguage().
                        getString("NEXTBOOKMARKNOTEXIST"),
                        context.getLanguage().getString("NEXTBOOKMARKNOTEXIST_TTL"),
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(context.getFrame(),
                        context.getLanguage().
                                getString("NEXTBOOKMARKREACHEND"),
                        context.getLanguage().getString(
                                "NEXTBOOKMARKREACHEND_TTL"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    //Command to propagate backward through the bookmarks
    private void gotoPreviousBookmark(ActionEvent evt) {
        //perform the action
        Action previous = context.getCore().findAction("GOTOPREVIOUSBOOKMARK");
        previous.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (previous.getValue("cancelaction") != null
                && previous.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (context.isViewReady()) {
            return;
        }

        // Same as gotoNextBookmark, with the wrap setting for the backward direction and the
        // previous-bookmark messages.
        boolean wrapAround = context.isWrapPreviousBookmark();
        if (!context.getCore().searchTagBoundary(wrapAround, true)) {
            if (wrapAround) {
                JOptionPane.showMessageDialog(context.getFrame(), context.getLanguage().
                        getString("PREVIOUSBOOKMARKNOTEXIST"),
                        context.getLanguage().getString("PREVIOUSBOOKMARKNOTEXIST_TTL"),
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(context.getFrame(),
                        context.getLanguage().
                                getString("PREVIOUSBOOKMARKREACHEDGE"),
                        context.getLanguage().getString(
                                "PREVIOUSBOOKMARKREACHEDGE_TTL"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    //command to present the dialog for finding a specific bookmark
    private void findBookmark(ActionEvent evt) {
        context.setViewActive(true);
        DocumentEditor doc = context.getCore();

        Hashtable data = new Hashtable();
        // The dialog lists the visible bookmarks; the name returned under 'bookmark' is selected
        // in the document.
        data.put("bookmarks", doc.getVisibleRows(true));

        Action initialAction = doc.findAction("FINDBOOKMARK");
        initialAction.putValue("EOPDATA", data);
        initialAction.actionPerformed(evt);
        context.setViewActive(false);
        if (!Boolean.TRUE.equals(initialAction.getValue("cancelaction"))) {
            if (null != (data = (Hashtable) initialAction.getValue("EOPDATA"))) {
                doc.selectElement((String) data.get("bookmark"), 0);
            }
        }
    }

    //command to create a new, empty document
    private void newDocument(ActionEvent e) {
        Action news = context.getCore().findAction("NEW");
        news.actionPerformed(e);
        if (news.getValue("cancelaction") != null
                && news.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (context.isViewReady()) {
            return;
        }
        context.setViewActive(true);
        com.dallator.eop.bean.tabs.TabbedEditorPane pane = context.getTabs();
        HtmlEditorScrollPane textpane = context.getTextModel();
        // Page 0 calls saveDocument, which may prompt and then loads an empty document; page 1
        // prompts only when the context is dirty and then clears the source text and both change
        // flags.
        if (pane.getCurrentPageIndex() == 0) {
            saveDocument(false, true);
        } else if (pane.getCurrentPageIndex() == 1) {
            CustomBean jinsert = context.getActions().createNewDocumentDialog();
            boolean proceed = true;
            if (context.isDirty()) {
                proceed = jinsert.showDialog();
            }
            if (proceed) {
                String s = "";
                textpane.setContent(context.getCore().getBaseUrl(), s);
                textpane.setModified(false);
                context.getCore().setChanged(false);
            }

        }
        context.setViewActive(false);
    }

    /**
     * Tell whether we can proceed on discarding all changes made
     */
    boolean canProceed(boolean fireevent) {
        // With fireevent true, saveDocument shows no prompt and proceeds, so canProceed(true)
        // returns true after redrawing the view.
        return saveDocument(fireevent, false);
    }

    /**
     * Give user opportunity to save unsaved document.
     */
    boolean saveDocument(boolean fireevent, boolean dosaveas) {
        // The prompt appears only when fireevent is false and the context is dirty; declining it
        // returns false without changing anything.
        CustomBean jinsert = context.getActions().createNewDocumentDialog();
        boolean proceed = true;

        if (!fireevent && context.isDirty()) {
            proceed = jinsert.showDialog();
        }
        if (proceed) {
            // A locked handler unlocks the core for the reload and locks it again afterwards.
            boolean lockon = context.getHandler().isLocked();
            if (lockon) {
                context.getCore().setLocked(false);
            }

            try {
                // Change events are switched on for the reload and then restored to their earlier
                // setting.
                boolean ign = context.getCore().isChangeEventsIgnored();
                context.getCore().setChangeEventsIgnored(false);

                // With dosaveas set, a null document is loaded against the current base URL.
                // Otherwise the current document is laid out and drawn again.
                if (dosaveas) {
                    context.getCore().replaceHtmlQuietly(context.getCore().getBaseUrl(), null, false, false);
                } else {
                    context.getCore().refreshView();
                }
                if (context.getTextModel() != null)
                    context.getTextModel().setModified(false);

                context.getCore().setChangeEventsIgnored(ign);

            } catch (Exception exc) {
                exc.printStackTrace();
            }
            if (lockon) {
                context.getCore().setLocked(true);
            }
            // A state event fires whenever the method proceeds, even after an exception was
            // printed.
            this.fireStateChanged(new EditorEvent(this));
        }
        return proceed;
    }

    private boolean chooseColor(ActionEvent evt, Action action, Object sel) {

        context.setViewActive(true);

        Hashtable h = new Hashtable();
        Point point = new Point();

        // The dialog position is the centre of the context component on screen. Example: a
        // component at 100,50 sized 800 by 600 gives 500,350.
        point.x = context.getContext().getLocationOnScreen().x +
                context.getContext().getSize().width / 2;
        point.y = context.getContext().getLocationOnScreen().y +
                context.getContext().getSize().height / 2;
        // A String value, such as 'Automatic', is replaced by the core's default colour before the
        // dialog opens.
        if (sel instanceof String) {
            sel = context.getCore().getDefaultColor();
        }
        h.put("location", point);
        h.put("standardcolors", context.getPalette());
        h.put("customcolors", context.getTemplates());
        h.put("automaticcolorenabled", Boolean.TRUE);
        h.put("customcolorsonly", context.getHiddenFlag());
        if (sel != null) {
            h.put("color", sel);
        }
        action.putValue("EOPDATA", h);

        enableEditing(false);
        action.actionPerformed(evt);
        context.setViewActive(false);

        h = (Hashtable) action.getValue("EOPDATA");
        if (action.getValue("cancelaction") != null
                && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            enableEditing(true);
            return false;
        }
        if (h != null) {
            sel = h.get("color");
            // When getHiddenFlag is true, the custom colours returned by the dialog are stored
            // back in the context.
            if (context.getHiddenFlag()) {
                context.setTemplates((Vector) h.get("customcolors"));
            }
        }
        enableEditing(true);
        if (h == null) {
            return false;
        } else {
            // The chosen colour is left in SELECTED for the caller to read and clear.
            action.putValue("SELECTED", sel);
            return true;
        }
    }


    private void applyColor(java.awt.event.ActionEvent evt) {
        Action action = context.getCore().findAction("COLOR");
        Color color = null;

        Object sel = action.getValue("SELECTED");

        action.putValue("SELECTED", null);

        // A SELECTED string that parses as a colour is used directly; otherwise the chooser opens
        // with the current foreground. A null colour from the chooser is sent as 'Automatic'.
        if ((null != sel) && (null != (color = ColorParser.parseColor((String) sel)))) {
            //selected color ok
        } else {
            if (!chooseColor(evt, action,
                    context.getCore().getCellFormat(selection.getFlags()).getForeground())) {
                return;
            }
            color = (Color) action.getValue("SELECTED");
            action.putValue("SELECTED", null);
        }
        TextStyle sas = context.getCore().getCellFormat(selection.getFlags());
        sas.setForeground(color);
        context.getCore().insertNodeWithValue("CmdColorSelect",
                (null == color) ? "Automatic" : ColorParser.colorName(color), sas, color);
    }

    private void applyHighlight(ActionEvent evt) {
        Action action = context.getCore().findAction("HIGHLIGHTTEXT");
        Color color = null;

        Object sel = action.getValue("SELECTED");

        action.putValue("SELECTED", null);

        // Same as applyColor, for the background colour and the background command.
        if ((null != sel) && (null != (color = ColorParser.parseColor((String) sel)))) {
            //selected color ok
        } else {
            if (!chooseColor(evt, action,
                    context.getCore().getCellFormat(selection.getFlags()).getBackground())) {
                return;
            }
            color = (Color) action.getValue("SELECTED");
            action.putValue("SELECTED", null);
        }
        TextStyle sas = context.getCore().getCellFormat(selection.getFlags());
        sas.setBackground(color);
        context.getCore().insertNodeWithValue("CmdBackgroundColor",
                (null == color) ? "Automatic" : ColorParser.colorName(color), sas, color);
    }

    private void deleteRow(ActionEvent evt) {
        Action action = context.getCore().findAction("DELETEROW");
        action.actionPerformed(evt);

		/* check to see if the action was cancelled.
		 * If so, there is no action required.
		 *  Just go home!
		 */
        if (action.getValue("cancelaction") != null
                && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try {
            // Rows are deleted at the flags position; errors are printed.
            context.getCore().deleteRows(selection.getFlags());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void deleteColumn(ActionEvent evt) {
        Action action = context.getCore().findAction("DELETECOLUMN");
        action.actionPerformed(evt);
		/* check to see if the action was cancelled.
		 * If so, there is no action required.
		 *  Just go home!
		 */
        if (action.getValue("cancelaction") != null
                && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try {
            // Columns are deleted at the flags position; errors are printed.
            context.getCore().deleteColumns(selection.getFlags());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void convertTableWidth(ActionEvent evt) {
        Action action = context.getCore().findAction("CONVERTTABLEWIDTHTORELATIVE");
        action.actionPerformed(evt);
         /* check to see if the action was cancelled.
		  * If so, there is no action required.
		  * Just go home!
		  */
        if (action.getValue("cancelaction") != null
                && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        try {
            context.getCore().convertTableWidthToRelative(selection.getFlags());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void deleteTable(ActionEvent evt) {
        Action action = context.getCore().findAction("DELETETABLE");
        action.actionPerformed(evt);
		/* check to see if the action was cancelled.  If so, there is no
		 * action required.  Just go home!
		 */
        if (action.getValue("cancelaction") != null
                && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        try {
            // In diff mode the table is marked as deleted instead of removed.
            if (context.isDiffMode()) {
                context.getCore().markTableDeleted(selection.getFlags());
            } else {
                context.getCore().deleteTable(selection.getFlags());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private boolean compareDocuments(ActionEvent e) {
        // Uses activeFile, DIFF or TRACKCHANGES, as the action id.
        Action diff = context.getCore().findAction(activeFile);
        String source, target;
        diff.actionPerformed(e);
		/* check to see if the action was cancelled.  If so, there is no
		 * action required.  Just go home!
		 */
        if (diff.getValue("cancelaction") != null
                && diff.getValue("cancelaction").equals(Boolean.TRUE)) {
            return false;
        }
        if (context.isViewReady()) {
            return false;
        }

        Hashtable h = (Hashtable) diff.getValue("EOPDATA");
        // TRACKCHANGES with no dialog data compares with comparecurrentdocument false and no
        // source or target; other commands stop.
        if (h == null) {
            if (!activeFile.equals("TRACKCHANGES")) {
                return false;
            } else {
                h = new Hashtable();
                h.put("comparecurrentdocument", new Boolean(false));
            }
        }

        boolean doCurrent = ((Boolean) h.get("comparecurrentdocument")).booleanValue();
        source = (String) h.get("source");
        target = (doCurrent) ? null : (String) h.get("target");

        // An empty source counts as none.
        if (null != source && 0 >= source.length()) {
            source = null;
        }

        return context.getContext().runCommand(source, target, true, false);
    }

    private boolean resolveAllChanges() {
        boolean all = false;
        boolean acceptAll = false;
        boolean interrupted = false;

        // When isReadOnly3 is true a confirmation only leaves diff mode; otherwise the accept or
        // reject choice is applied to the view and the document and a finished event is queued.
        if (context.getCore().isReadOnly3()) {
            int n = JOptionPane.showConfirmDialog(context.getFrame(),
                    context.getLanguage().getString("EXITDIFFMODE"), context.getLanguage().
                            getString("EXITDIFF"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (n == JOptionPane.OK_OPTION) {
                all = true;
            }
        } else {
            AcceptRejectAllDialog dialog = new AcceptRejectAllDialog(context.getLanguage().getString("ARALL"),
                    context.getFrame(), context.getLanguage());

            dialog.setVisible(true);
            if (dialog.isConfirmed()) {

                if (dialog.isAcceptSelected()) {
                    context.getCore().acceptAllChangesInView(false);
                    context.getCore().acceptAllChanges();
                    acceptAll = true;
                } else {
                    context.getCore().rejectAllChangesInView(false);
                    context.getCore().rejectAllChanges();
                }
                all = true;
                interrupted = true;
            }
        }

        if (interrupted) {
            if (acceptAll) {
                context.getCore().queueEvent("ONACCEPTALLFINISHED");
            } else {
                context.getCore().queueEvent("ONREJECTALLFINISHED");
            }
        }

        // Leaving turns off split view, the diff pane, change tracking and diff mode, in that
        // order.
        if (all) {
            context.getContext().setSplitView(false);
            context.setDiffPaneShown(false);
            context.getCore().setTrackChanges(false);
            context.setDiffMode(false);
            return true;
        } else {
            return false;
        }
    }

    private void showDiffList(ActionEvent evt) {
        Hashtable attributes = new Hashtable();
        context.setViewActive(true);

        Action diffListAction = context.getCore().findAction("DIFFLIST");
        diffListAction.putValue("EOPDATA", attributes);
        diffListAction.actionPerformed(evt);
        context.setViewActive(false);
        if (diffListAction.getValue("cancelaction") != null
                && diffListAction.getValue("cancelaction").
                equals(Boolean.TRUE)) {
            return;
        }

        // The core's recorded events are shown in a DiffReviewDialog once the listener allows it.
        java.util.List changeRecords = context.getCore().getRecordedEvents();
        context.setViewActive(true);
        new DiffReviewDialog(context, changeRecords).showDialog();
        context.setViewActive(false);
    }

    private void showDiffPane(ActionEvent evt) {
        Hashtable attributes = new Hashtable();
        Action diffPaneAction = context.getCore().findAction("DIFFPANE");
        diffPaneAction.putValue("EOPDATA", attributes);
        diffPaneAction.actionPerformed(evt);
        context.setViewActive(false);
        if (diffPaneAction.getValue("cancelaction") != null
                && diffPaneAction.getValue("cancelaction").
                equals(Boolean.TRUE)) {
            return;
        }
        // The pane is hidden when shown and shown only when recorded events exist; the flag flips
        // only when one of those two happened.
        if (context.isDiffPaneShown()) {
            context.getContext().setSplitView(false);
        } else if (context.getCore().getRecordedEvents() != null) {
            context.getContext().setSplitView(true);
        } else {
            return;
        }

        context.setDiffPaneShown(!context.isDiffPaneShown());
    }

    private void showUnrenderedDiffList(ActionEvent evt) {
        Hashtable attributes = new Hashtable();
        context.setViewActive(true);

        Action unrenderedDiffListAction = context.getCore().findAction(
                "UNRENDEREDDIFFLIST");
        unrenderedDiffListAction.putValue("EOPDATA", attributes);
        unrenderedDiffListAction.actionPerformed(evt);
        context.setViewActive(false);
        if (unrenderedDiffListAction.getValue("cancelaction") != null
                && unrenderedDiffListAction.getValue("cancelaction").
                equals(Boolean.TRUE)) {
            return;
        }

        // The history map from the core is shown in a ReviewDialog.
        java.util.TreeMap diffMap = context.getCore().getHistoryMap(true);

        context.setViewActive(true);
        new ReviewDialog(context, diffMap).setVisible(true);
        context.setViewActive(false);
    }

    private void handleReviewCommand(String actionname, ActionEvent evt) {
        // Ignored while the context is busy.
        if (context.isBusy()) {
            return;
        }
        if (actionname.equals("DIFF") ||
                actionname.equals("TRACKCHANGES")) {
            if (context.isDiffEnabled()) {
                if (context.isDiffMode()) {
                    if (resolveAllChanges()) {
                        context.getCore().queueEvent("ONDIFFFINISHED");
                    }
                } else {
                    compareDocuments(evt);
                }
            }

        } else if (actionname.equals("ACCEPTALL")) {
            context.getCore().acceptAllChangesInView(true);

            context.getCore().queueEvent("ONACCEPTALLFINISHED");
        } else if (actionname.equals("REJECTALL")) {
            context.getCore().rejectAllChangesInView(true);

            context.getCore().queueEvent("ONREJECTALLFINISHED");
        } else if
                (actionname.equals("ACCEPTSELECTEDCHANGES")) {

            context.getCore().applySelectedChanges(true);
        } else if
                (actionname.equals("REJECTSELECTEDCHANGES")) {

            context.getCore().applySelectedChanges(false);
        } else if
                (actionname.equals("ACCEPTINSERTION") ||
                actionname.equals("ACCEPTDELETION") ||
                actionname.equals("ACCEPTFORMAT")) {
            context.getCore().acceptChangeAt(selection.getFlags());

        } else if
                (actionname.equals("REJECTINSERTION") ||
                actionname.equals("REJECTDELETION") ||
                actionname.equals("REJECTFORMAT")) {
            context.getCore().rejectChangeAt(selection.getFlags());
        } else if
                (actionname.equals("NEXTDIFF")) {
            context.getCore().gotoNextChange();

            // When the bottom panel is active, its selection follows the current change if that is
            // a TrackedChange.
            if (context.getContext().getBottomPanel() != null &&
                    context.getContext().getBottomPanel().isActive()) {
                if (context.getCore().getCurrentChange() instanceof TrackedChange) {
                    context.getContext().getBottomPanel().selectChange(
                            (TrackedChange) context.getCore().getCurrentChange());
                }
            }
        } else if
                (actionname.equals("PREVDIFF")) {
            context.getCore().gotoPreviousChange();

            if (context.getContext().getBottomPanel() != null &&
                    context.getContext().getBottomPanel().isActive()) {
                if (context.getCore().getCurrentChange() instanceof TrackedChange) {
                    context.getContext().getBottomPanel().selectChange(
                            (TrackedChange) context.getCore().getCurrentChange());
                }
            }
        } else if
                (actionname.equals("DIFFLIST")) {
            showDiffList(evt);
        } else if
                (actionname.equals("UNRENDEREDDIFFLIST")) {
            showUnrenderedDiffList(evt);
        } else if
                (actionname.equals("BALLOONHIDE")
                || actionname.equals("BALLOONINSERT")
                || actionname.equals("BALLOONDELETE")
                || actionname.equals("BALLOONFORMAT")) {
            context.getCore().handleBalloonCommand(actionname);
        } else if
                (actionname.equals("DIFFPANE")) {
            showDiffPane(evt);
        }


    }
  
	/**
	 * Collects the allowed th and td attributes, custom colours, header data and cell attributes.
	 * The result is applied with its header cell vector and attributes; a null attribute table is
	 * passed on as well.
	 */
	@SuppressWarnings("unchecked")
	private void editCellProperties(ActionEvent e) {
    context.setViewActive(true);
    Hashtable v = new Hashtable();
    Hashtable d = new Hashtable();
    d.put("th", getAttributeNames("th"));
    d.put("td", getAttributeNames("td"));
    v.put("allowedAttributes", d);
    v.put("customcolor", context.getTemplates());
    v.put("headercell", context.getCore().getRowData(selection.getFlags()));
    v.put("attributes", context.getCore().getCellAttributesAt(selection.getFlags()));
    Action a = context.getCore().findAction("CELLPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setViewActive(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;

    if (result != null) {
      try {
        result.remove("allowedAttributes");
      } catch (Exception ex) {
      }
      Hashtable attributes = (Hashtable) result.get("attributes");
      context.getCore().setCellAttributes(selection.getFlags(), (Vector)result.get("headercell"), (attributes));
    }
  }


	@SuppressWarnings("unchecked")
	private void editColumnProperties(ActionEvent e) {
    context.setViewActive(true);
    Hashtable v = new Hashtable();
    Hashtable d = new Hashtable();
    d.put("th", getAttributeNames("th"));
    d.put("td", getAttributeNames("td"));
    v.put("allowedAttributes", d);
    // dialogmode 2 marks the dialog for columns; the current column styles are the starting
    // attributes.
    v.put("dialogmode", new Integer(2));
    v.put("customcolor", context.getTemplates());
    v.put("attributes", context.getCore().getColumnStyles(selection.getFlags()));

    Action a = context.getCore().findAction("COLUMNPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setViewActive(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    if (result.get("attributes") == null) return;
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }
      
    Hashtable attributes = (Hashtable) result.get("attributes");
    
    context.getCore().setColumnAttributes(selection.getFlags(), attributes);
  }


	@SuppressWarnings("unchecked")
  private void editRowProperties(ActionEvent e) {
    context.setViewActive(true);
    Hashtable v = new Hashtable();
    Hashtable d = new Hashtable();
    d.put("th", getAttributeNames("th"));
    d.put("td", getAttributeNames("td"));
    v.put("allowedAttributes", d);
    // dialogmode 1 marks the dialog for rows; the row attributes and the row group data from
    // getColumnData are passed in.
    v.put("dialogmode", new Integer(1));
    v.put("customcolor", context.getTemplates());
    v.put("attributes", (Object)context.getCore().getRowAttributes(selection.getFlags()));
    
    v.put("tablerowgroup", context.getCore().getColumnData(selection.getFlags()));


    Action a = context.getCore().findAction("ROWPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setViewActive(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");


    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    // A result with neither attributes nor a row group changes nothing.
    if (result.get("attributes") == null && null == result.get("tablerowgroup")) return;
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }
      
    Hashtable attributes = (Hashtable) result.get("attributes");
    
    // pass the row group on only when its second entry is set to TRUE
    if (null == attributes || !attributes.contains("tablerowgroup")) {
      Vector rowHack = (Vector) result.get("tablerowgroup");
      if (null != rowHack) {
        // The row group is added only for a two-entry Vector whose second entry is the
        // Boolean.TRUE instance. Example: a vector with TRUE is added; one with FALSE, or of
        // another size, is ignored.
        if (rowHack.size() == 2) {
          if (rowHack.get(1) == Boolean.TRUE) {
            if (null == attributes) {
              attributes = new Hashtable<String, Object>();
            }
            attributes.put("tablerowgroup", rowHack);
          }
        }
      }
    }
    
    context.getCore().setRowAttributes(selection.getFlags(), attributes);
  }


  
	@SuppressWarnings("unchecked")
  private void editTableProperties(ActionEvent e) {
    context.setViewActive(true);
    Hashtable v = new Hashtable();
    Hashtable d = new Hashtable();
    // Allowed attributes for table, th and td, plus table and cell attributes, accessibility info,
    // caption and caption alignment go to the dialog.
    d.put("table", getAttributeNames("table"));
    d.put("th", getAttributeNames("th"));
    d.put("td", getAttributeNames("td"));
    v.put("allowedAttributes", d);
    v.put("customcolor", context.getTemplates());
    v.put("tableAttributes", context.getCore().getTableAttributes());
    v.put("cellAttributes", context.getCore().getTableCellAttributes());
    v.put("section508info", context.getCore().getTableInfo());
    String caption = context.getCore().getSummary();
    if (null != caption) {
      v.put("caption", caption);
    }
    String captionAlign = context.getCore().getAlignment();
    if (null != captionAlign) {
      v.put("captionalign", captionAlign);
    }

    Action a = context.getCore().findAction("TABLEPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setViewActive(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }

    // The whole result table is applied; the section508table entry is then written separately.
    context.getCore().applyTableStyle(selection.getFlags(), result);

    Hashtable tbl508 = (Hashtable) result.get("section508table");
    if (tbl508 != null) {
      String[][] rowid = (String[][]) tbl508.get("508rowid");
      String[][] colid = (String[][]) tbl508.get("508colid");
      int rowhdrs = ((Integer) tbl508.get("rowheader")).intValue();
      int colhdrs = ((Integer) tbl508.get("colheader")).intValue();
      String summary = (String) tbl508.get("summary");
      
      context.getCore().setCellContentAt(selection.getFlags(), rowhdrs, colhdrs, rowid, colid, summary);
    }
  }


	@SuppressWarnings("unchecked")
  private void editLinkProperties(ActionEvent e) {
    context.setViewActive(true);
    Hashtable v = new Hashtable();
    v.put("edit", "true");
    v.put("bookmarks", context.getCore().getVisibleRows(true));
    v.put("allowedAttributes", getAttributeNames("a"));
    // The current link attributes at the flags position are the starting values.
    v.put("attributes", context.getCore().getLinkAttributes(selection.getFlags()));
    Action a = context.getCore().findAction("LINKPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setViewActive(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    if (result.get("attributes") == null) return;
    Hashtable attributes = (Hashtable) result.get("attributes");
      
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }
      
    context.getCore().setLinkAttributes(selection.getFlags(), attributes);
  }


	@SuppressWarnings("unchecked")
  private void editImageProperties(ActionEvent e) {
    context.setViewActive(true);
    Hashtable v = new Hashtable();
    v.put("edit", "true");
    v.put("allowedAttributes", getAttributeNames("img"));
    // The current image attributes are the starting values.
    v.put("attributes", context.getCore().getImageAttributes(selection.getFlags()));
    Action a = context.getCore().findAction("IMAGEPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setViewActive(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }
      
    // A 'del' value of 'true' deletes one position at the image instead of updating its
    // attributes.
    if (result.get("attributes") == null) return;
    Hashtable attributes = (Hashtable) result.get("attributes");

    // the dialog may ask for the image to be deleted instead of updated
    if (result.get("del") == "true") context.getCore().deleteRange(selection.getFlags(), 1, true);
    else context.getCore().updateAttributes(selection.getFlags(), attributes);

  }


	@SuppressWarnings("unchecked")
  private void editTagProperties(ActionEvent e, int tag) {
    context.setViewActive(true);
    // The properties come from the core for the given tag position; allowed attributes are added
    // only when the table has a name.
    Hashtable v = context.getCore().getTagProperties(tag);
    if (v.get("name") != null)
      v.put("allowedAttributes", getAttributeNames((String) v.get("name")));
    Action a = context.getCore().findAction("TAGPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setViewActive(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }
		context.getCore().applyStyleAt(tag, result);
  }


 
	@SuppressWarnings("unchecked")
  private void editBookmarkProperties(ActionEvent e) {
     // Same dialog data as the bookmark branch of insertBookmark, for the bookmark at the flags
     // position.
     Hashtable v = new Hashtable();
     v.put("bookmarks", context.getCore().getVisibleRows(false));
     v.put("edit", "true");
     v.put("allowedAttributes", getAttributeNames("a"));
     v.put("attributes", context.getCore().getSpanAttributes(selection.getFlags()));
     Action a = context.getCore().findAction("BOOKMARKPROPERTIES");
     a.putValue("EOPDATA", v);
     a.actionPerformed(e);
     Hashtable result = (Hashtable)a.getValue("EOPDATA");
     if (result == null) return;
     if (a.getValue("cancelaction") != null) 
       if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }
      
     Hashtable attributes = (Hashtable) result.get("attributes");
 
     context.getCore().setBookmarkAttributes(selection.getFlags(), attributes);
  }


	@SuppressWarnings("unchecked")
  private void editHardRulerProperties(ActionEvent e) {
    context.setViewActive(true);
    Hashtable v = new Hashtable();
    v.put("allowedAttributes", getAttributeNames("hr"));
    // The current ruler attributes are the starting values.
    v.put("attributes", context.getCore().getRuleAttributes(selection.getFlags()));
    Action a = context.getCore().findAction("HARDRULERPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setViewActive(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    if (result.get("attributes") == null) return;
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }
      
    Hashtable attributes = (Hashtable) result.get("attributes");
      
    context.getCore().setRuleAttributes(selection.getFlags(), attributes);
  }


	@SuppressWarnings("unchecked")
  private void editListProperties(ActionEvent e) {
    context.setViewActive(true);
    // The core's list properties at the caret are edited and the result applied to the selection.
    Hashtable v = context.getCore().getListProperties(selection.getFlags());
    Action a = context.getCore().findAction("LISTPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setViewActive(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return; 
    context.getCore().applyListFormat(selection.getOffset(), selection.getLineIndex(), (Map) result);
  }


	@SuppressWarnings("unchecked")
  private void editCommentProperties(ActionEvent e) {
    context.setViewActive(true);
    Hashtable v;
    Action a;
    boolean editexisting = false;
    int commentType = 0;
    // On page 0 existing comment data is read, and a 'comment' key means an existing one is
    // edited; the source view always starts empty.
    if (0 == context.getTabs().getCurrentPageIndex()) {
      v = context.getCore().getCommentProperties(selection.getFlags());
      editexisting = v.containsKey("comment");
    } else {
      v = new Hashtable();
    }
    // The column index identifies the node kind: 1 opens the CDATA dialog, 3 the PI dialog and
    // anything else the comment dialog.
    if (editexisting) commentType = context.getCore().getColumnIndexAt(selection.getFlags());
    switch (commentType) {
      case 1:
        a = context.getCore().findAction("CDATAPROPERTIES"); 
        break;
      case 3:
        a = context.getCore().findAction("PIPROPERTIES"); 
        break;
      default: a = context.getCore().findAction("COMMENTPROPERTIES");
    }
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setViewActive(false);
    v = (Hashtable) a.getValue("EOPDATA");
    if (v == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return; 
    if (editexisting) {
      context.getCore().setCommentProperties(selection.getFlags(), v);
    } else {
      if (1 == context.getTabs().getCurrentPageIndex()) {
        // The text is wrapped as a comment. Example: 'note' gives '<!--note-->'.
        context.getTextModel().insertAtCaret("<!--" + ((String) v.get("comment")) + "-->");
      } else {
        try {
          context.getCore().insertHtmlAt(selection.getOffset(), selection.getLineIndex(),
              "<!--" + ((String) v.get("comment")) + "-->", false);
          // When enabled, one position ending at the flags position is selected.
          if (context.isSelectInserted()) context.getCore().selectRange(selection.getFlags() - 1, 1);
        } catch (Exception e0) { /* nothing */ }
      }
    }
  }



  private void removeCustomTag(ActionEvent e, boolean multiple, int tag, int[] tags) {
    Action a = context.getCore().findAction("REMOVECUSTOMTAG");
    a.actionPerformed(e);
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    // The flag tells deleteElement whether the content is removed with the tag.
    context.getCore().deleteElement(multiple, tag, tags); 
  }


  private void removeLink(ActionEvent e) {
    Action a = context.getCore().findAction("REMOVELINK");
    a.actionPerformed(e);
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    context.getCore().removeLink(selection.getFlags()); 
  }


  private void removeBookmark(ActionEvent e) {
    Action a = context.getCore().findAction("REMOVEBOOKMARK");
    a.actionPerformed(e);
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    context.getCore().removeBookmark(selection.getFlags()); 
  }


  private void runActionThenApply(CellOperation action, String actionCommand, ActionEvent e) {
    Action a = context.getCore().findAction(actionCommand);
    a.actionPerformed(e);
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    try {
      // The cell operation is applied at the flags position; errors are printed.
      context.getCore().applyCellSplit(selection.getFlags(), action);
    } catch (Exception e0) {
      e0.printStackTrace();
    }  
  }


	@SuppressWarnings("unchecked")
  private void splitCell(ActionEvent e) {
    context.setViewActive(true);
    Hashtable v = new Hashtable();
    Action a = context.getCore().findAction("SPLITCELL");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setViewActive(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    if (result != null) {
      // splitNr must parse, and only counts above 1 act. splitType 'col' or 'row', in any case,
      // picks the operation. Example: '3' with 'row' calls applyRangeAction with 3 and SPLIT_ROW.
      int amount = Integer.parseInt((String)result.get("splitNr"));
      if (amount > 1) {
        if ( ((String)result.get("splitType")).equalsIgnoreCase("col") ) {
          context.getCore().applyRangeAction(selection.getFlags(), amount, CellOperation.SPLIT_COLUMN);
        } else if ( ((String)result.get("splitType")).equalsIgnoreCase("row") ) {
          context.getCore().applyRangeAction(selection.getFlags(), amount, CellOperation.SPLIT_ROW);
        }
      }
    } 
  }


	@SuppressWarnings("unchecked")
  private void editTreeView(ActionEvent e) {
    context.setViewActive(true);
    Hashtable v = new Hashtable();
    Action a = context.getCore().findAction("TREEVIEW");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setViewActive(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    if (result != null) {

      Hashtable oldValues = (Hashtable) result.get("oldValues");
      Hashtable newValues = (Hashtable) result.get("newValues");
      Hashtable posValues = (Hashtable) result.get("posValues");
      // oldValues triggers addHashtableEdit with the old, new and position tables; updateNode TRUE
      // refreshes the selected node, a SelectedNode is selected, and the view is redrawn whenever
      // a result exists.
      if (oldValues != null) {
        Hashtable[] values = {oldValues, newValues, posValues};
        context.getCore().addHashtableEdit(values);
      }
      Boolean propertiesChanged = (Boolean) result.get("updateNode");
      if (propertiesChanged != null && propertiesChanged.booleanValue() == true) {
        context.getCore().updateSelectedNode();
      }

      com.dallator.eop.editor.document.nodes.HtmlElement node =
          (com.dallator.eop.editor.document.nodes.HtmlElement) result.get("SelectedNode");
      if (node != null) {
        context.getCore().selectNode(node, 0, false);
      }
      context.getCore().refreshView();

    } 
  }


	@SuppressWarnings("unchecked")
	private List getAttributeNames(String elementName) { 
    // The DTD comes from getDocumentObject; an element name not in it leaves element null and the
    // next line throws. The result is a fixed-size list from Arrays.asList.
    DTD dtd = (DTD) context.getCore().getDocumentObject();
    com.wutka.dtd.DTDElement element = (com.wutka.dtd.DTDElement) dtd.elements.get(elementName);
    return Arrays.asList(element.attributes.keySet().toArray());
  }


  private void resetImageSize(ActionEvent e) {
    Action a = context.getCore().findAction("RESETIMAGESIZE");
    a.actionPerformed(e);
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    // Once the listener allows it, the image size is resolved again by the core.
    context.getCore().resolveImageSize();
  }


	@SuppressWarnings("unchecked")
  private void applyEditedProperties(Action action, ActionEvent e) {
    Map attributes = context.getCore().getStyleMap();
    // Copy taken before the dialog runs, because the dialog receives and may change the same map;
    // applyStyles then records the change from this copy to the edited values.
    HashMap oldAttributes = new HashMap(attributes);
    action.putValue("EOPDATA", attributes);
    action.actionPerformed(e);
    context.setViewActive(false);
    // A null result stops before anything is applied.
    Hashtable result = (Hashtable)action.getValue("EOPDATA");
    if (result == null) return;
    context.getCore().applyStyles(oldAttributes, result);
  }


  @SuppressWarnings("unchecked")
  private String pasteWithAction(Action action, ActionEvent e, boolean feedback,
      String pasteActionId, Transferable transferable) {
    // Any EOPDATA the action already holds is reused; actionid is set, and a transferable is added
    // only when enabled and given, otherwise a stale one is removed. A 'pasteactionid' in the
    // result runs at once when feedback is true, and is returned to the caller otherwise.
    Hashtable data = (Hashtable) action.getValue("EOPDATA");
    if (data == null) data = new Hashtable();
    data.put("actionid", pasteActionId);
    if (context.isTransferableEnabled() && null != transferable) {
      data.put("transferable", transferable);
    } else {
      data.remove("transferable");
    }
    action.putValue("EOPDATA", data);
    action.actionPerformed(e);
    context.setViewActive(false);
    Hashtable result = (Hashtable) action.getValue("EOPDATA");

    if (result == null) return null;

    if (result.get("pasteactionid") != null) {
      try {
        String executePasteActionId = result.get("pasteactionid").toString();
        if (feedback) {
          executeCommand(executePasteActionId, e);
        } else {
          return executePasteActionId;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return null;
  }


  public void refreshView() {
    // Registers every action again; clipboardItems and actionQueue get the same names appended a
    // second time.
    registerActions(false);
  }

    static class AboutAction extends AbstractAction {
        private final EditorActionHandler editorHandler;

        AboutAction(EditorActionHandler handler, String name) {
            super(name);
          editorHandler = handler;
        }

        public void actionPerformed(ActionEvent event) {
            // Shows the content panel from the context's action factory, hidden first and centred
            // on the context component before it becomes visible.
            Component dialog = editorHandler.context.getActions().createContentPanel(
                editorHandler.context,
                "ExampleSoft WebEditor\u00ae JavaBean SDK",
                "2000-2011");
            dialog.setVisible(false);
            CustomDialogUtil.centerOnComponent(editorHandler.context.getContext(), dialog);
            dialog.setVisible(true);
        }
    }

    
  public void registerActions(boolean bindKeys) {
        // The icon directory for the actions; bindKeys is passed to installKeyBindings, where true
        // forces Ctrl and false uses the platform menu shortcut key.
        String imagePath = this.context.getIconPath(false);
        // Every EditorAction gets this handler, a display name and its command id; the optional
        // pair of icon directory and file is loaded on first request by EditorAction.getValue.
        this.context.getCore().registerAction((Object) "NEW",
                                           (Action) new EditorAction(this,
                                                            "new document",
                                                            "NEW",
                                                            new String[] {imagePath, "new.gif"}));
        this.context.getCore().registerAction((Object) "LOAD",
                                           (Action) new EditorAction(this,
                                                            "load document",
                                                            "LOAD",
                                                            new String[] {imagePath, "open.gif"}));
        this.context.getCore().registerAction((Object) "OPENFILE",
                                           (Action) new EditorAction(this,
                                                            "open file",
                                                            "OPENFILE",
                                                            new String[] {imagePath, "open.gif"}));
        this.context.getCore().registerAction((Object) "CUT",
                                           (Action) new EditorAction(this,
                                                            "cut",
                                                            "CUT",
                                                            new String[] {imagePath, "cut.gif"}));
        this.context.getCore().registerAction((Object) "COPY",
                                           (Action) new EditorAction(this,
                                                            "copy",
                                                            "COPY",
                                                            new String[] {imagePath, "copy.gif"}));
        this.context.getCore().registerAction((Object) "PASTE",
                                           (Action) new EditorAction(this,
                                                            "paste",
                                                            "PASTE",
                                                            new String[] {imagePath, "paste.gif"}));
        this.context.getCore().registerAction((Object) "PASTEIMAGE",
                                           (Action) new EditorAction(this,
                                                            "paste as image",
                                                            "PASTEIMAGE",
                                                            new String[] {imagePath, "paste.gif"}));
        this.context.getCore().registerAction((Object) "PASTEPLAINTEXT",
                                           (Action) new EditorAction(this,
                                                            "paste as plain text",
                                                            "PASTEPLAINTEXT",
                                                            new String[] {imagePath, "paste.gif"}));
        this.context.getCore().registerAction((Object) "PASTEWITHFILTER",
                                           (Action) new EditorAction(this,
                                                            "paste with word2000 filter",
                                                            "PASTEWITHFILTER",
                                                            new String[] {imagePath, "paste.gif"}));
        this.context.getCore().registerAction((Object) "PASTEWITHSTYLEDEFS",
                                           (Action) new EditorAction(this,
                                                            "paste with style definition",
                                                            "PASTEWITHSTYLEDEFS",
                                                            new String[] {imagePath, "paste.gif"}));
        this.context.getCore().registerAction((Object) "UNDO",
                                           (Action) new EditorAction(this,
                                                            "undo",
                                                            "UNDO",
                                                            new String[] {imagePath, "undo.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "REDO",
                                           (Action) new EditorAction(this,
                                                            "redo",
                                                            "REDO",
                                                            new String[] {imagePath, "redo.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "FIND",
                                           (Action) new EditorAction(this,
                                                            "find",
                                                            "FIND",
                                                            new String[] {imagePath, "find.gif"}));
        this.context.getCore().registerAction((Object) "PARAGRAPHSTYLE",
                                           (Action) new EditorAction(this,
                                                            "paragraph style",
                                                            "PARAGRAPHSTYLE"));
        this.context.getCore().registerAction((Object) "ADVANCEDSTYLESHEET",
                                           (Action) new EditorAction(this,
                                                            "advanced style sheet",
                                                            "ADVANCEDSTYLESHEET"));

        this.context.getCore().registerAction((Object) "FONTTYPE",
                                           (Action) new EditorAction(this,
                                                            "font face",
                                                            "FONTTYPE"));
        this.context.getCore().registerAction((Object) "FONTSIZE",
                                           (Action) new EditorAction(this,
                                                            "font size",
                                                            "FONTSIZE"));
        this.context.getCore().registerAction((Object) "STYLESHEET",
                                           (Action) new EditorAction(this,
                                                            "stylesheet",
                                                            "STYLESHEET"));
        this.context.getCore().registerAction((Object) "AUTOSPELLCHECKSUGGESTION",
                                           (Action) new EditorAction(this,
                                                            "real time spell check suggestion",
                                                            "AUTOSPELLCHECKSUGGESTION"));
        this.context.getCore().registerAction((Object) "ADDWORD",
                                           (Action) new EditorAction(this,
                                                            "add word",
                                                            "ADDWORD",
                                                            new String[] {imagePath, "spellcheck.gif"}));
        this.context.getCore().registerAction((Object) "IGNOREALL",
                                           (Action) new EditorAction(this,
                                                            "ignore all",
                                                            "IGNOREALL",
                                                            new String[] {imagePath, "spellcheck.gif"}));

        this.context.getCore().registerAction((Object) "BOLD",
                                           (Action) new EditorAction(this,
                                                            "bold",
                                                            "BOLD",
                                                            new String[] {imagePath, "bold.gif"}));
        this.context.getCore().registerAction((Object) "ITALIC",
                                           (Action) new EditorAction(this,
                                                            "italic",
                                                            "ITALIC",
                                                            new String[] {imagePath, "italic.gif"}));
        this.context.getCore().registerAction((Object) "UNDERLINE",
                                           (Action) new EditorAction(this,
                                                            "underline",
                                                            "UNDERLINE",
                                                            new String[] {imagePath, "underline.gif"}));
        this.context.getCore().registerAction((Object) "STRIKETHROUGH",
                                           (Action) new EditorAction(this,
                                                            "strikethrough",
                                                            "STRIKETHROUGH",
                                                            new String[] {imagePath, "strikeicon.gif"}));
        this.context.getCore().registerAction((Object) "HIGHLIGHTTEXT",
                                           (Action) new EditorAction(this,
                                                            "color",
                                                            "HIGHLIGHTTEXT",
                                                            new String[] {imagePath, "bgcolor.gif"}));
        this.context.getCore().registerAction((Object) "SUBSCRIPT",
                                           (Action) new EditorAction(this,
                                                            "subscript",
                                                            "SUBSCRIPT",
                                                            new String[] {imagePath, "subscript.gif"}));
        this.context.getCore().registerAction((Object) "SUPERSCRIPT",
                                           (Action) new EditorAction(this,
                                                            "superscript",
                                                            "SUPERSCRIPT",
                                                            new String[] {imagePath, "superscript.gif"}));
        this.context.getCore().registerAction((Object) "COLOR",
                                           (Action) new EditorAction(this,
                                                            "color",
                                                            "COLOR",
                                                            new String[] {imagePath, "autocolor.gif"}));
        this.context.getCore().registerAction((Object) "ALIGNLEFT",
                                           (Action) new EditorAction(this,
                                                            "align left",
                                                            "ALIGNLEFT",
                                                            new String[] {imagePath, "left.gif"}));
        this.context.getCore().registerAction((Object) "ALIGNCENTER",
                                           (Action) new EditorAction(this,
                                                            "align center",
                                                            "ALIGNCENTER",
                                                            new String[] {imagePath, "center.gif"}));
        this.context.getCore().registerAction((Object) "ALIGNRIGHT",
                                           (Action) new EditorAction(this,
                                                            "align right",
                                                            "ALIGNRIGHT",
                                                            new String[] {imagePath, "right.gif"}));
        this.context.getCore().registerAction((Object) "ALIGNJUSTIFY",
                                           (Action) new EditorAction(this,
                                                            "align justify",
                                                            "ALIGNJUSTIFY",
                                                            new String[] {imagePath, "justify.gif"}));
        this.context.getCore().registerAction((Object) "INSERTTABLE",
                                           (Action) new EditorAction(this,
                                                            "insert table",
                                                            "INSERTTABLE",
                                                            new String[] {imagePath, "table.gif"}));
        this.context.getCore().registerAction((Object) "INSERTTABLEDIALOG",
                                           (Action) new EditorAction(this,
                                                            "insert table dialog",
                                                            "INSERTTABLEDIALOG",
                                                            new String[] {imagePath, "table2.gif"}));
        this.context.getCore().registerAction((Object) "INSERTTABLEWIZARD",
                                           (Action) new EditorAction(this,
                                                            "insert table wizard",
                                                            "INSERTTABLEWIZARD",
                                                            new String[] {imagePath, "tablewizard.gif"}));
        this.context.getCore().registerAction((Object) "INSERTROW",
                                           (Action) new EditorAction(this,
                                                            "insert row",
                                                            "INSERTROW",
                                                            new String[] {imagePath, "insertrow.gif"}));
        this.context.getCore().registerAction((Object) "INSERTCOLUMN",
                                           (Action) new EditorAction(this,
                                                            "insert column",
                                                            "INSERTCOLUMN",
                                                            new String[] {imagePath, "insertcolumn.gif"}));
        this.context.getCore().registerAction((Object) "INSERTCUSTOMTAG",
                                           (Action) new EditorAction(this,
                                                            "insert custom tag",
                                                            "INSERTCUSTOMTAG",
                                                            new String[] {imagePath, "insertcustomtag.gif"}));
        this.context.getCore().registerAction((Object) "ORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "ordered list",
                                                            "ORDEREDLIST",
                                                            new String[] {imagePath, "olist.gif"}));
        this.context.getCore().registerAction((Object) "UNORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "unordered list",
                                                            "UNORDEREDLIST",
                                                            new String[] {imagePath, "list.gif"}));
        this.context.getCore().registerAction((Object) "LOWERALPHAORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "lower case ordered list",
                                                            "LOWERALPHAORDEREDLIST",
                                                            new String[] {imagePath, "lowerolist.gif"}));
        this.context.getCore().registerAction((Object) "UPPERALPHAORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "upper case ordered list",
                                                            "UPPERALPHAORDEREDLIST",
                                                            new String[] {imagePath, "alist.gif"}));
        this.context.getCore().registerAction((Object) "LOWERROMANORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "lower roman numeric ordered list",
                                                            "LOWERROMANORDEREDLIST",
                                                            new String[] {imagePath, "lowerrlist.gif"}));
        this.context.getCore().registerAction((Object) "UPPERROMANORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "upper roman numeric ordered list",
                                                            "UPPERROMANORDEREDLIST",
                                                            new String[] {imagePath, "upperrlist.gif"}));
        this.context.getCore().registerAction((Object) "NUMERICORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "numeric ordered list",
                                                            "NUMERICORDEREDLIST",
                                                            new String[] {imagePath, "olist.gif"}));
        this.context.getCore().registerAction((Object) "SQUAREUNORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "square unordered list",
                                                            "SQUAREUNORDEREDLIST",
                                                            new String[] {imagePath, "squareulist.gif"}));
        this.context.getCore().registerAction((Object) "DISCUNORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "disc unordered list",
                                                            "DISCUNORDEREDLIST",
                                                            new String[] {imagePath, "disclist.gif"}));
        this.context.getCore().registerAction((Object) "CIRCLEUNORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "circle unordered list",
                                                            "CIRCLEUNORDEREDLIST",
                                                            new String[] {imagePath, "circlelist.gif"}));
        this.context.getCore().registerAction((Object) "INCINDENT",
                                           (Action) new EditorAction(this,
                                                            "increase indent",
                                                            "INCINDENT",
                                                            new String[] {imagePath, "incindent.gif"}));
        this.context.getCore().registerAction((Object) "DECINDENT",
                                           (Action) new EditorAction(this,
                                                            "decrease indent",
                                                            "DECINDENT",
                                                            new String[] {imagePath, "decindent.gif"}));
        this.context.getCore().registerAction((Object) "INCINDENTBLOCKQUOTE",
                                           (Action) new EditorAction(this,
                                                            "increase indent for blockquote",
                                                            "INCINDENTBLOCKQUOTE",
                                                            new String[] {imagePath, "incindent.gif"}));
        this.context.getCore().registerAction((Object) "DECINDENTBLOCKQUOTE",
                                           (Action) new EditorAction(this,
                                                            "decrease indent for blockquote",
                                                            "DECINDENTBLOCKQUOTE",
                                                            new String[] {imagePath, "decindent.gif"}));
        this.context.getCore().registerAction((Object) "LINK",
                                           (Action) new EditorAction(this,
                                                            "insert link",
                                                            "LINK",
                                                            new String[] {imagePath, "link.gif"}));
        this.context.getCore().registerAction((Object) "BOOKMARK",
                                           (Action) new EditorAction(this,
                                                            "insert bookmark",
                                                            "BOOKMARK",
                                                            new String[] {imagePath, "bookmark.gif"}));
        this.context.getCore().registerAction((Object) "IMAGE",
                                           (Action) new EditorAction(this,
                                                            "insert image",
                                                            "IMAGE",
                                                            new String[] {imagePath, "image.gif"}));
        this.context.getCore().registerAction((Object) "INSERTSPAN",
                                           (Action) new EditorAction(this,
                                                            "insert span",
                                                            "INSERTSPAN",
                                                            new String[] {imagePath, "insertspan.gif"}));
        this.context.getCore().registerAction((Object) "SPLITPARAGRAPH",
                                           (Action) new EditorAction(this,
                                                            "split paragraph",
                                                            "SPLITPARAGRAPH",
                                                            new String[] {imagePath, "splitpara.gif"}));
        this.context.getCore().registerAction((Object) "BR",
                                           (Action) new EditorAction(this,
                                                            "insert br element",
                                                            "BR",
                                                            new String[] {imagePath, "br.gif"}));
        this.context.getCore().registerAction((Object) "HR",
                                           (Action) new EditorAction(this,
                                                            "insert horizontal line",
                                                            "HR",
                                                            new String[] {imagePath, "hr.gif"}));
        this.context.getCore().registerAction((Object) "SPECIALCHARACTER",
                                           (Action) new EditorAction(this,
                                                            "insert special character",
                                                            "SPECIALCHARACTER",
                                                            new String[] {imagePath, "charmap.gif"}));
        this.context.getCore().registerAction((Object) "SHOWNALLCHAR",
                                           (Action) new EditorAction(this,
                                                            "show all character",
                                                            "SHOWNALLCHAR",
                                                            new String[] {imagePath, "shownallchar.gif"}));
        this.context.getCore().registerAction((Object) "SHOWTABLEGRID",
                                           (Action) new EditorAction(this,
                                                            "show table grid",
                                                            "SHOWTABLEGRID",
                                                            new String[] {imagePath, "tablegrid.gif"}));
        this.context.getCore().registerAction((Object) "SHOWWYSIWYGAREAONLY",
                                           (Action) new EditorAction(this,
                                                            "show wysiwyg area only",
                                                            "SHOWWYSIWYGAREAONLY"));
        this.context.getCore().registerAction((Object) "STYLESHEETPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "stylesheet properties dialog",
                                                            "STYLESHEETPROPERTIES",
                                                            new String[] {imagePath, "properties.gif"}));
        this.context.getCore().registerAction((Object) "SPELLCHECK",
                                           (Action) new EditorAction(this,
                                                            "spell check",
                                                            "SPELLCHECK",
                                                            new String[] {imagePath, "spellcheck.gif"}));
        this.context.getCore().registerAction((Object) "AUTOSPELLCHECK",
                                           (Action) new EditorAction(this,
                                                            "real time spell check",
                                                            "AUTOSPELLCHECK",
                                                            new String[] {imagePath, "autospellcheck.gif"}));
        this.context.getCore().registerAction((Object) "CLEAN",
                                           (Action) new EditorAction(this,
                                                            "remove formatting",
                                                            "CLEAN",
                                                            new String[] {imagePath, "clean.gif"}));
        this.context.getCore().registerAction((Object) "STANDALONE",
                                           (Action) new EditorAction(this,
                                                            "stand alone",
                                                            "STANDALONE",
                                                            new String[] {imagePath, "standalone.gif"}));
        this.context.getCore().registerAction((Object) "HELP",
                                           (Action) new EditorAction(this,
                                                            "help",
                                                            "HELP",
                                                            new String[] {imagePath, "help.gif"}));
        this.context.getCore().registerAction((Object) "DOCSTAT",
                                           (Action) new EditorAction(this,
                                                            "document statistic",
                                                            "DOCSTAT",
                                                            new String[] {imagePath, "docstat.gif"}));
        this.context.getCore().registerAction((Object) "INFO",
                                           (Action) new EditorAction(this,
                                                            "information",
                                                            "INFO",
                                                            new String[] {imagePath, "info.gif"}));
        this.context.getCore().registerAction((Object) "SELECTALL",
                                           (Action) new EditorAction(this,
                                                            "select all",
                                                            "SELECTALL"));
        this.context.getCore().registerAction((Object) "CONTEXTMENU",
                                           (Action) new EditorAction(this,
                                                            "show context menu",
                                                            "CONTEXTMENU"));
        this.context.getCore().registerAction((Object) "DELETEROW",
                                           (Action) new EditorAction(this,
                                                            "delete row",
                                                            "DELETEROW"));
        this.context.getCore().registerAction((Object) "DELETECOLUMN",
                                           (Action) new EditorAction(this,
                                                            "delete column",
                                                            "DELETECOLUMN"));
        this.context.getCore().registerAction((Object) "DELETETABLE",
                                           (Action) new EditorAction(this,
                                                            "delete table",
                                                            "DELETETABLE"));
        this.context.getCore().registerAction((Object) "CELLPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "cell properties",
                                                            "CELLPROPERTIES"));
        this.context.getCore().registerAction((Object) "ROWPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "row properties",
                                                            "ROWPROPERTIES"));
        this.context.getCore().registerAction((Object) "COLUMNPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "column properties",
                                                            "COLUMNPROPERTIES"));
        this.context.getCore().registerAction((Object) "TABLEPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "table properties",
                                                            "TABLEPROPERTIES"));
        this.context.getCore().registerAction((Object) "LINKPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "link properties",
                                                            "LINKPROPERTIES",
                                                            new String[] {imagePath, "link.gif"}));
        this.context.getCore().registerAction((Object) "IMAGEPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "image properties",
                                                            "IMAGEPROPERTIES",
                                                            new String[] {imagePath, "image.gif"}));
        this.context.getCore().registerAction((Object) "TAGPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "tag properties",
                                                            "TAGPROPERTIES"));
        this.context.getCore().registerAction((Object) "BOOKMARKPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "bookmark properties",
                                                            "BOOKMARKPROPERTIES",
                                                            new String[] {imagePath, "bookmark.gif"}));
        this.context.getCore().registerAction((Object) "HARDRULERPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "hardruler properties",
                                                            "HARDRULERPROPERTIES",
                                                            new String[] {imagePath, "hr.gif"}));
        this.context.getCore().registerAction((Object) "COMMENT",
                                           (Action) new EditorAction(this,
                                                            "insert comment",
                                                            "COMMENT",
                                                            new String[] {imagePath, "comment.gif"}));
        this.context.getCore().registerAction((Object) "COMMENTPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "comment properties",
                                                            "COMMENTPROPERTIES"));
        this.context.getCore().registerAction((Object) "CDATAPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "CDATA properties",
                                                            "CDATAPROPERTIES"));
        this.context.getCore().registerAction((Object) "PIPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "PI properties",
                                                            "PIPROPERTIES"));
        this.context.getCore().registerAction((Object) "REMOVECUSTOMTAG",
                                           (Action) new EditorAction(this,
                                                            "remove custom tag",
                                                            "REMOVECUSTOMTAG"));
        this.context.getCore().registerAction((Object) "REMOVECUSTOMTAGWITHCONTENT",
                                           (Action) new EditorAction(this,
                                                            "remove custom tag with content",
                                                            "REMOVECUSTOMTAGWITHCONTENT"));
        this.context.getCore().registerAction((Object) "REMOVELINK",
                                           (Action) new EditorAction(this,
                                                            "remove hyperlink",
                                                            "REMOVELINK"));
        this.context.getCore().registerAction((Object) "REMOVEBOOKMARK",
                                           (Action) new EditorAction(this,
                                                            "remove bookmark",
                                                            "REMOVEBOOKMARK"));
        this.context.getCore().registerAction((Object) "MERGECELLABOVE",
                                           (Action) new EditorAction(this,
                                                            "merge cell above",
                                                            "MERGECELLABOVE"));
        this.context.getCore().registerAction((Object) "MERGECELLBELOW",
                                           (Action) new EditorAction(this,
                                                            "merge cell below",
                                                            "MERGECELLBELOW"));
        this.context.getCore().registerAction((Object) "MERGECELLLEFT",
                                           (Action) new EditorAction(this,
                                                            "merge cell left",
                                                            "MERGECELLLEFT"));
        this.context.getCore().registerAction((Object) "MERGECELLRIGHT",
                                           (Action) new EditorAction(this,
                                                            "merge cell right",
                                                            "MERGECELLRIGHT"));
        this.context.getCore().registerAction((Object) "CONVERTTABLEWIDTHTORELATIVE",
                                           (Action) new EditorAction(this,
                                                            "change table into relative",
                                                            "CONVERTTABLEWIDTHTORELATIVE"));
        this.context.getCore().registerAction((Object) "MERGECELL",
                                           (Action) new EditorAction(this,
                                                            "merge cell",
                                                            "MERGECELL"));
        this.context.getCore().registerAction((Object) "SPLITCELL",
                                           (Action) new EditorAction(this,
                                                            "split cell",
                                                            "SPLITCELL"));
        this.context.getCore().registerAction((Object) "ACRONYM",
                                           (Action) new EditorAction(this,
                                                            "insert acronym",
                                                            "ACRONYM",
                                                            new String[] {imagePath, "acronym.gif"}));
        this.context.getCore().registerAction((Object) "ACRONYMPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "acronym properties",
                                                            "ACRONYMPROPERTIES",
                                                            new String[] {imagePath, "acronym.gif"}));
        this.context.getCore().registerAction((Object) "INLINEQUOTE",
                                           (Action) new EditorAction(this,
                                                            "insert inline quote",
                                                            "INLINEQUOTE",
                                                            new String[] {imagePath, "quote.gif"}));
        this.context.getCore().registerAction((Object) "INLINEQUOTEPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "edit inline quote",
                                                            "INLINEQUOTEPROPERTIES",
                                                            new String[] {imagePath, "quote.gif"}));
        this.context.getCore().registerAction((Object) "TREEVIEW",
                                           (Action) new EditorAction(this,
                                                            "tree view",
                                                            "TREEVIEW",
                                                            new String[] {imagePath, "treeview.gif"}));
        this.context.getCore().registerAction((Object) "RESETIMAGESIZE",
                                           (Action) new EditorAction(this,
                                                            "reset image size",
                                                            "RESETIMAGESIZE"));
        this.context.getCore().registerAction((Object) "CHANGECASE",
                                           (Action) new EditorAction(this,
                                                            "change case",
                                                            "CHANGECASE",
                                                            new String[] {imagePath, "case.gif"}));
        this.context.getCore().registerAction((Object) "CHANGELOWERCASE",
                                           (Action) new EditorAction(this,
                                                            "change to lower case",
                                                            "CHANGELOWERCASE",
                                                            new String[] {imagePath, "caselower.gif"}));
        this.context.getCore().registerAction((Object) "CHANGEUPPERCASE",
                                           (Action) new EditorAction(this,
                                                            "change to upper case",
                                                            "CHANGEUPPERCASE",
                                                            new String[] {imagePath, "caseupper.gif"}));
        this.context.getCore().registerAction((Object) "CHANGETITLECASE",
                                           (Action) new EditorAction(this,
                                                            "change to title case",
                                                            "CHANGETITLECASE",
                                                            new String[] {imagePath, "casetitle.gif"}));
        this.context.getCore().registerAction((Object) "CHANGETOGGLECASE",
                                           (Action) new EditorAction(this,
                                                            "change togglecase",
                                                            "CHANGETOGGLECASE",
                                                            new String[] {imagePath, "casetoggle.gif"}));
        this.context.getCore().registerAction((Object) "SAVEAS",
                                           (Action) new EditorAction(this,
                                                            "save document to local directory",
                                                            "SAVEAS",
                                                            new String[] {imagePath, "save.gif"}));
        this.context.getCore().registerAction((Object) "INSERTDATETIME",
                                           (Action) new EditorAction(this,
                                                            "insert current date and time",
                                                            "INSERTDATETIME",
                                                            new String[] {imagePath, "calendar.gif"}));
        this.context.getCore().registerAction((Object) "LISTPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "list properties",
                                                            "LISTPROPERTIES",
                                                            new String[] {imagePath, "list.gif"}));
        this.context.getCore().registerAction((Object) "PAGEPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "page properties",
                                                            "PAGEPROPERTIES",
                                                            new String[] {imagePath, "pageprop.gif"}));
        this.context.getCore().registerAction((Object) "PASTESPECIAL",
                                           (Action) new EditorAction(this,
                                                            "paste special",
                                                            "PASTESPECIAL",
                                                            new String[] {imagePath, "pastespecial.gif"}));

        this.context.getCore().registerAction((Object) "ACCEPTSELECTEDCHANGES",
                                           (Action) new EditorAction(this,
                                                            "accept selected",
                                                            "ACCEPTSELECTEDCHANGES",
                                                            new String[] {imagePath, "accept.gif"}));
        this.context.getCore().registerAction((Object) "REJECTSELECTEDCHANGES",
                                           (Action) new EditorAction(this,
                                                            "reject selected",
                                                            "REJECTSELECTEDCHANGES",
                                                            new String[] {imagePath, "reject.gif"}));
        this.context.getCore().registerAction((Object) "ACCEPTINSERTION",
                                           (Action) new EditorAction(this,
                                                            "accept insertion",
                                                            "ACCEPTINSERTION",
                                                            new String[] {imagePath,
                                                                          "accept.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "REJECTINSERTION",
                                           (Action) new EditorAction(this,
                                                            "reject insertion",
                                                            "REJECTINSERTION",
                                                            new String[] {imagePath,
                                                                          "reject.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "ACCEPTDELETION",
                                           (Action) new EditorAction(this,
                                                            "accept deletion",
                                                            "ACCEPTDELETION",
                                                            new String[] {imagePath,
                                                                          "accept.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "REJECTDELETION",
                                           (Action) new EditorAction(this,
                                                            "reject deletion",
                                                            "REJECTDELETION",
                                                            new String[] {imagePath,
                                                                          "reject.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "ACCEPTFORMAT",
                                           (Action) new EditorAction(this,
                                                            "accept format",
                                                            "ACCEPTFORMAT",
                                                            new String[] {imagePath,
                                                                          "accept.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "REJECTFORMAT",
                                           (Action) new EditorAction(this,
                                                            "reject format",
                                                            "REJECTFORMAT",
                                                            new String[] {imagePath,
                                                                          "reject.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "NEXTDIFF",
                                           (Action) new EditorAction(this,
                                                            "next diff",
                                                            "NEXTDIFF",
                                                            new String[] {imagePath,
                                                                          "next.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "PREVDIFF",
                                           (Action) new EditorAction(this,
                                                            "prev diff",
                                                            "PREVDIFF",
                                                            new String[] {imagePath,
                                                                          "prev.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "DIFF",
                                           (Action) new EditorAction(this,
                                                            "diff",
                                                            "DIFF",
                                                            new String[] {imagePath,
                                                                          "compare.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "ACCEPTALL",
                                           (Action) new EditorAction(this,
                                                            "accept all",
                                                            "ACCEPTALL",
                                                            new String[] {imagePath,
                                                                          "acceptall.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "REJECTALL",
                                           (Action) new EditorAction(this,
                                                            "reject all",
                                                            "REJECTALL",
                                                            new String[] {imagePath,
                                                                          "rejectall.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "DIFFLIST",
                                           (Action) new EditorAction(this,
                                                            "diff list",
                                                            "DIFFLIST",
                                                            new String[] {imagePath,
                                                                          "difflist.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "UNRENDEREDDIFFLIST",
                                           (Action) new EditorAction(this,
                                                            "unrendered diff list",
                                                            "UNRENDEREDDIFFLIST",
                                                            new String[] {imagePath,
                                                                          "unrendereddifflist.gif"
                                                                          }));
        this.context.getCore().registerAction((Object) "BALLOONHIDE",
                                           (Action) new EditorAction(this,
                                                            "hide balloon",
                                                            "BALLOONHIDE",
                                                            new String[] {imagePath, "balloonhide.gif"}));
        this.context.getCore().registerAction((Object) "BALLOONINSERT",
                                           (Action) new EditorAction(this,
                                                            "balloon for insert",
                                                            "BALLOONINSERT",
                                                            new String[] {imagePath, "balloonins.gif"}));
        this.context.getCore().registerAction((Object) "BALLOONDELETE",
                                           (Action) new EditorAction(this,
                                                            "balloon for delete",
                                                            "BALLOONDELETE",
                                                            new String[] {imagePath, "balloondel.gif"}));
        this.context.getCore().registerAction((Object) "BALLOONFORMAT",
                                           (Action) new EditorAction(this,
                                                            "balloon for format",
                                                            "BALLOONFORMAT",
                                                            new String[] {imagePath, "balloonfmt.gif"}));
        this.context.getCore().registerAction((Object) "DIFFPANE",
                                           (Action) new EditorAction(this,
                                                            "diffpane",
                                                            "DIFFPANE",
                                                            new String[] {imagePath, "diffpane.gif"}));
        this.context.getCore().registerAction((Object) "TRACKCHANGES",
                                           (Action) new EditorAction(this,
                                                            "trackchanges",
                                                            "TRACKCHANGES",
                                                            new String[] {imagePath, "trackchanges.gif"}));
        this.context.getCore().registerAction((Object) "TABLEAUTOFORMAT",
                                           (Action) new EditorAction(this,
                                                            "tableautoformat",
                                                            "TABLEAUTOFORMAT",
                                                            new String[] {imagePath, "autoformat.gif"}));
        this.context.getCore().registerAction((Object) "INSERTLANG",
                                           (Action) new EditorAction(this,
                                                            "insert lang",
                                                            "INSERTLANG",
                                                            new String[] {imagePath, "insertlang.gif"}));
        this.context.getCore().registerAction((Object) "LANGPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "edit lang",
                                                            "LANGPROPERTIES",
                                                            new String[] {imagePath, "insertlang.gif"}));
        this.context.getCore().registerAction((Object) "BLOCKQUOTEPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "edit block quote",
                                                            "BLOCKQUOTEPROPERTIES",
                                                            new String[] {imagePath, "quote.gif"}));
        this.context.getCore().registerAction((Object) "BLOCKQUOTE",
                                           (Action) new EditorAction(this,
                                                            "insert block quote",
                                                            "BLOCKQUOTE",
                                                            new String[] {imagePath, "quote.gif"}));
        // One ObjectAction instance serves both OBJECT and OBJECTPROPERTIES, so the values
        // performCommand puts on it, such as title and markupString, are shared by the two
        // commands.
        Action objectAction = new ObjectAction();
        objectAction.putValue("ACTIONTYPE", "PLUGINACTION");
        Image pluginImage = loadImage(imagePath + "plugin.gif");
        if (pluginImage == null) {
            // fall back to the default image location
            pluginImage = loadImage(this.context.getIconPath(true) + "plugin.gif");
        }
        objectAction.putValue("SmallIcon",
                       pluginImage == null ? (ImageIcon) null : new ImageIcon(pluginImage, null));
        // performCommand compares the selected text with '<' plus this name before passing it as
        // markup.
        objectAction.putValue("elementname",
                       "object");
        this.context.getCore().registerAction((Object) "OBJECT",
                                           objectAction);
        this.context.getCore().registerAction((Object) "OBJECTPROPERTIES",
                                           objectAction);
        // The first four transfer actions from the core back the drag-and-drop commands; an array
        // shorter than four throws ArrayIndexOutOfBoundsException.
        Action[] transferActions = this.context.getCore().getActions();
        this.context.getCore().registerAction((Object) "DRAGNDROP",
                                           transferActions[0]);
        this.context.getCore().registerAction((Object) "DRAGNDROPPLAINTEXT",
                                           transferActions[1]);
        this.context.getCore().registerAction((Object) "DRAGNDROPWITHFILTER",
                                           transferActions[2]);
        this.context.getCore().registerAction((Object) "DRAGNDROPWITHSTYLEDEFS",
                                           transferActions[3]);
        this.context.getCore().registerAction((Object) "FINDBOOKMARK",
                                           (Action) new EditorAction(this,
                                                            "find bookmark",
                                                            "FINDBOOKMARK",
                                                            new String[] {imagePath, "find.gif"}));
        this.context.getCore().registerAction((Object) "GOTONEXTBOOKMARK",
                                           (Action) new EditorAction(this,
                                                            "go to next bookmark",
                                                            "GOTONEXTBOOKMARK"));
        this.context.getCore().registerAction((Object) "GOTOPREVIOUSBOOKMARK",
                                           (Action) new EditorAction(this,
                                                            "go to previous bookmark",
                                                            "GOTOPREVIOUSBOOKMARK"));
        this.installKeyBindings(bindKeys);
        // The stroke is Ctrl+Alt+I. It is bound to BEAN_INFO here, one step before any action is
        // put under that key.
        this.context.getCore().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_I,
                                                                        InputEvent.CTRL_MASK | InputEvent.ALT_MASK),
                                           com.dallator.eop.editor.EditorSettings.ACTION_BEAN_INFO, true);
        this.context.getCore().registerAction(com.dallator.eop.editor.EditorSettings.ACTION_BEAN_INFO,
                                           new AboutAction(this,
                                                          "bean info dialog"));
        this.context.getCore().registerAction((Object) "SHOWWYSIWYGVIEW",
                                           (Action) new EditorAction(this,
                                                            "show wysiwyg view",
                                                            "SHOWWYSIWYGVIEW"));
        this.context.getCore().registerAction((Object) "SHOWSOURCEVIEW",
                                           (Action) new EditorAction(this,
                                                            "show source view",
                                                            "SHOWSOURCEVIEW"));
        this.context.getCore().registerAction((Object) "RESETUSERPREFS",
                                           (Action) new EditorAction(this,
                                                            "reset user preferences",
                                                            "RESETUSERPREFS",
                                                            new String[] {imagePath, "new.gif"}));

        this.context.getCore().registerAction((Object) "SOURCESYNTAXHIGHLIGHT",
                                           (Action) new EditorAction(this,
                                                            "source syntax highlight",
                                                            "SOURCESYNTAXHIGHLIGHT"));

        this.context.getCore().registerAction((Object) "SOURCELINESWRAP",
                                           (Action) new EditorAction(this,
                                                            "source line wrap",
                                                            "SOURCELINESWRAP"));
        
        this.context.getCore().registerAction((Object) "ENDENCLOSINGBLOCK",
                                           (Action) new EditorAction(this,
                                                            "end closing block element",
                                                            "ENDENCLOSINGBLOCK",
                                                            new String[] {imagePath, "endenclosing.gif"}));
        // Commands enabled in the source view; repeated calls append duplicates, which contains
        // ignores.
        clipboardItems.add(
                                                           "NEW");
        clipboardItems.add("LOAD");
        clipboardItems.add("SAVE");
        clipboardItems.add("STANDALONE");
        clipboardItems.add("INFO");
        clipboardItems.add("FIND");
        clipboardItems.add("REDO");
        clipboardItems.add("UNDO");
        clipboardItems.add("ADVANCEDREDO");
        clipboardItems.add("ADVANCEDUNDO");
        
        clipboardItems.add("SHOWWYSIWYGVIEW");
        clipboardItems.add("SHOWSOURCEVIEW");
        
        clipboardItems.add("CUT");
        clipboardItems.add("PASTE");
        clipboardItems.add("COPY");
        
        clipboardItems.add("SOURCELINESWRAP");
        clipboardItems.add("SOURCESYNTAXHIGHLIGHT");

                // Commands still allowed while the handler component is locked.
                actionQueue.add(
                        
                        "AUTOSPELLCHECK");
                actionQueue.add("CONTEXTMENU");
                
                actionQueue.add("COPY");
                actionQueue.add("DOCSTAT");
                actionQueue.add("HELP");
                actionQueue.add("INFO");
                actionQueue.add("SELECTALL"
                                );
                actionQueue.add("SHOWNALLCHAR");
                actionQueue.add("SHOWWYSIWYGAREAONLY");
                actionQueue.add("STANDALONE");
                actionQueue.add("DIFF");
                actionQueue.add("TRACKCHANGES");
            }
	public void installDefaultKeyBindings() {
		// Uses the platform menu shortcut modifier.
		installKeyBindings(false);
	}

	public void installKeyBindings(boolean forceDefault) {
		int defaultModifierMask;
		// forceDefault true always uses Ctrl; false uses the platform menu shortcut key.
		if (forceDefault) {
			defaultModifierMask = InputEvent.CTRL_MASK;
		} else {
			defaultModifierMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		}
		// With extended bindings each stroke also gets two flags; the first is false for the
		// second stroke of CUT, COPY, PASTE and FIND.
		if (context.usesExtendedKeyBindings()) {
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_X, defaultModifierMask),
				"CUT",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK),
				"CUT",
				false,
				true);

			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, defaultModifierMask),
				"COPY",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_INSERT,
					defaultModifierMask),
				"COPY",
				false,
				true);

			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_V, defaultModifierMask),
				"PASTE",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK),
				"PASTE",
				false,
				true);

			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, defaultModifierMask),
				"UNDO",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_Y, defaultModifierMask),
				"REDO",
				true,
				true);

			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_H, defaultModifierMask),
				"FIND",
				true,
				true);

			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_F, defaultModifierMask),
				"FIND",
				false,
				true);

			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_B, defaultModifierMask),
				"BOLD",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_I, defaultModifierMask),
				"ITALIC",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_U, defaultModifierMask),
				"UNDERLINE",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_M, defaultModifierMask),
				"INCINDENT",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_M,
					defaultModifierMask | InputEvent.SHIFT_MASK),
				"DECINDENT",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_8,
					defaultModifierMask | InputEvent.SHIFT_MASK),
				"SHOWNALLCHAR",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_SPACE,
					defaultModifierMask),
				"CLEAN",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK),
				"CONTEXTMENU",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_A, defaultModifierMask),
				"SELECTALL",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),
				"SHOWWYSIWYGAREAONLY",
				true,
				true);
			context.getCore().bindKeyWithFlags(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_ENTER,
					InputEvent.CTRL_MASK | InputEvent.ALT_MASK),
				"ENDENCLOSINGBLOCK",
				true,
				true);

		} else {
			// Without extended bindings the same strokes are bound through bindKeyDefault.
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_X, defaultModifierMask),
				"CUT");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK),
				"CUT");

			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, defaultModifierMask),
				"COPY");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_INSERT,
					defaultModifierMask),
				"COPY");

			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_V, defaultModifierMask),
				"PASTE");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK),
				"PASTE");

			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, defaultModifierMask),
				"UNDO");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_Y, defaultModifierMask),
				"REDO");

			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_H, defaultModifierMask),
				"FIND");

			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_F, defaultModifierMask),
				"FIND");

			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_B, defaultModifierMask),
				"BOLD");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_I, defaultModifierMask),
				"ITALIC");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_U, defaultModifierMask),
				"UNDERLINE");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_M, defaultModifierMask),
				"INCINDENT");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_M,
					defaultModifierMask | InputEvent.SHIFT_MASK),
				"DECINDENT");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_8,
					defaultModifierMask | InputEvent.SHIFT_MASK),
				"SHOWNALLCHAR");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_SPACE,
					defaultModifierMask),
				"CLEAN");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK),
				"CONTEXTMENU");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_A, defaultModifierMask),
				"SELECTALL");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),
				"SHOWWYSIWYGAREAONLY");
			context.getCore().bindKeyDefault(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_ENTER,
					InputEvent.CTRL_MASK | InputEvent.ALT_MASK),
				"ENDENCLOSINGBLOCK");

		}
		// The source view installs its own bindings afterwards when it exists.
		if (context.getTextModel() != null) {
			context.getTextModel().installKeyBindings();
		}
	}

	public void addMessage(String message) {
		// Adds a command to actionQueue, which lets it run while the handler is locked and keeps
		// it enabled where nothing can be inserted.
		actionQueue.add(message);
	}


	public void release() {
		// Drops the context, the listeners, clipboardItems and the selection; actionQueue and the
		// filters are kept.
		if (context != null) {
			context = null;
		}
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
		if (clipboardItems != null) {
			clipboardItems.clear();
			clipboardItems = null;
		}
		selection = null;
	}


	// view 1 is edited in the source editor
	boolean canCut() {
		// Reports undo availability; isActionEnabled uses it for UNDO and ADVANCEDUNDO, and
		// refresh caches it.
		return context.getTabs().getCurrentPageIndex() == 1
				? context.getTextModel().canUndo()
				: context.getCore().canUndo();
	}


	boolean canPaste() {
		// Reports redo availability of the source editor on page 1 and of the core elsewhere.
		return context.getTabs().getCurrentPageIndex() == 1
				? context.getTextModel().canRedo()
				: context.getCore().canRedo();
	}

	public void setEnabled(boolean enabled) {
		// Stored in the flag that isActionChecked reports for STANDALONE.
		this.dirty = enabled;
	}

	void autoFormatTable(ActionEvent ae) {
		if (context.isReadOnly()) {
			return;
		}
		// The position must be editable and the context not read-only.
		int viewType = context.getDisplay().getFlags();
		if (!context.getCore().isEditableAt(viewType)) {
			return;
		}
		context.setViewActive(true);

		Action formatTable = context.getCore().findAction("TABLEAUTOFORMAT");
		//check if a template is selected
		Hashtable data = new Hashtable();
		// putAll copies the entries, so the template name put below goes into this copy and not
		// into the template list map of the core.
		data.putAll(context.getCore().getAttributeMap());
		String selectedTemplate = context.getCore().getCssClass();
		if (selectedTemplate != null) {
			data.put("SELECTEDTEMPLATE", selectedTemplate);
		}

		formatTable.putValue("EOPDATA", data);
		formatTable.actionPerformed(ae);

		context.setViewActive(false);

		Hashtable cdata = (Hashtable) formatTable.getValue("EOPDATA");
		if (cdata == null) {
			return;
		}
		// The SELECTEDTEMPLATE result is cast to TableTemplate; a result without it passes null to
		// insertNewElement.
		Object templateName = cdata.get("SELECTEDTEMPLATE");

		com.dallator.eop.editor.document.styles.TableTemplate tableTemplate =
				(com.dallator.eop.editor.document.styles.TableTemplate)
				templateName;
		context.getCore().insertNewElement(tableTemplate);
	}

	private void editQuoteAttributes(ActionEvent anEvent) {
		if (context.isReadOnly()) {
			return;
		}
		// Edits the inline quote at the selection; null data means there is none and nothing
		// happens.
		Hashtable typeData =
				context.getCore().getQuoteData(
					selection.getOffset(),
					selection.getLineIndex());

		if (typeData != null) {
			typeData.put("allowedAttributes", getAttributeNames("q"));
			if (null == typeData.get("attributes")) {
				typeData.put("attributes", new Hashtable());
			} else {
				typeData.put("edit", "true");
			}
			Action qp = context.getCore().findAction("INLINEQUOTEPROPERTIES");
			qp.putValue("EOPDATA", typeData);
			context.setViewActive(true);
			try {
				qp.actionPerformed(anEvent);
			} finally {
				context.setViewActive(false);
			}
			if (Boolean.TRUE.equals(qp.getValue("cancelaction")))
				return;

			// The table the listener wrote back is applied unless cancelled or null.
			Hashtable data = (Hashtable)qp.getValue("EOPDATA");
			if (data != null) {
				this.context.getCore().updateInlineElement(data);
			}
		}
	}

	/**
	 * File chooser accessory that listens to the chooser and paints a preview of the selected
	 * file, at most 90 pixels wide.
	 */
	public static class ImagePreview extends JComponent
			implements PropertyChangeListener {
		ImageIcon icon = null;
		File file = null;

        public ImagePreview(JFileChooser fc) {
			setPreferredSize(new Dimension(100, 50));
			fc.addPropertyChangeListener(this);
        }
        public void loadIcon() {
		    if(file==null){
                icon = null;
                return;
            }

            // Wider images are scaled to width 90, keeping the aspect ratio through the height -1.
            // Example: 180 by 120 becomes 90 by 60.
            ImageIcon tmpIcon = new ImageIcon(file.getPath());
            if (tmpIcon != null) {
                if (tmpIcon.getIconWidth() > 90) {
                    icon = new ImageIcon(tmpIcon.getImage().
                                         getScaledInstance(90, -1,
                            Image.SCALE_DEFAULT));

                }
                else { //no need to resize
                    icon = tmpIcon;
                }
            }
        }

		/**
		 * A directory change clears the preview and a new selection stores the file. The icon
		 * loads now only while the preview is showing; otherwise paintComponent loads it on the
		 * next paint.
		 */
		public void propertyChange(PropertyChangeEvent e) {
			boolean update = false;
			String prop = e.getPropertyName();

			//If the directory changed, don't show an image.
			if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
				file = null;
				update = true;

				//If a file became selected, find out which one.
			} else
			if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
				file = (File) e.getNewValue();
				update = true;
			}

			//Update the preview accordingly.
			if (update) {
				icon = null;
				if (isShowing()) {
					loadIcon();
					repaint();
				}
			}
		}


		protected void paintComponent(Graphics g) {
			if (icon == null) {
				loadIcon();
            }
			if (icon != null) {
				// The icon is centred, with y clamped at 0 and x at 5. Example: a 100 by 50 area
				// with a 90 by 60 icon gives x 5 and y 0.
				int x = getWidth()/2 - icon.getIconWidth()/2;
				int y = getHeight()/2 - icon.getIconHeight()/2;
				if (y < 0) {
					y = 0;
				}
				if (x < 5) {
					x = 5;
				}
				icon.paintIcon(this, g, x,y);
			}
		}
	}

	// Action that loads its small icon on first request and, when performed,
	// runs the dialog or helper of its editor command and stores the result.
	public static class EditorAction extends AbstractAction {

		/**
		 * The key every helper uses to pass data to the dialog and read the result back.
		 */
		public static final String DATA_KEY = "EOPDATA";
		public static final String ACTION_ID_KEY = "ACTIONID";

		String actionId;
		private String[] iconNames;
		private final EditorActionHandler handler;

		/**
		 * iconNames holds the icon directory and the file name, used on the first SMALL_ICON
		 * request.
		 */
		EditorAction(EditorActionHandler handler, String name, String actionId, String[] iconNames) {
			this(handler, name, actionId);
			this.iconNames = iconNames;
		}

		EditorAction(EditorActionHandler handler, String name, String actionId) {
			super(name);
			this.handler = handler;
			this.actionId = actionId;
			putValue(EditorAction.ACTION_ID_KEY, actionId);
		}

		@Override
		public Object getValue(String key) {
			// On the first SMALL_ICON request the primary path is loaded when no icon is set yet;
			// if that gives nothing, the default icon path with the same file name is tried.
			// iconNames is then cleared, so loading happens at most once.
			Object value = super.getValue(key);
			
			if (null != iconNames && SMALL_ICON.equals(key)) {				
				Image image;
				if (null == value && null != (image = handler.loadImage(iconNames[0] + iconNames[1]))) {
					value = new ImageIcon(image, null);
					putValue(SMALL_ICON, value);
				} else {
					// Fall back to the editor's default icon path
					if (null != (image = handler.loadImage(handler.context.getIconPath(true) 
							+ iconNames[1]))) {
						value = new ImageIcon(image, null);
						putValue(SMALL_ICON, value);
					}				
				}				
				//Values have been loaded. We don't do it again, next time
				iconNames = null;
			}
			return value;
		}

		@Override
		public void putValue(String key, Object value) {
			super.putValue(key, value);

			// If SMALL_ICON is set explicitly, no lazy loading activity
			// will happen!
			if (null != iconNames && SMALL_ICON.equals(key)) {
				iconNames = null;
			}
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// The node kind at the caret picks the alternate dialog for LINK and BOOKMARK.
			NodeKind element = handler.context.getCore().getCaretBiasAt(handler.selection.getOffset());
			try {
				// Each branch replaces data with the dialog's table on confirm, or with null on
				// cancel; null is what the handler's helpers read as a cancel. A command with no
				// branch keeps the data it was given.
				Hashtable data = (Hashtable) getValue(DATA_KEY);
				
				if (actionId.equals("LOAD")) {
					CustomBean action = handler.context.getActions().createEntryDialog(data);
					data = null;
					if (null != action && action.showDialog()) {
						data = action.getTable();
					} 
				} else
				if (actionId.equals("OPENFILE")) {
					data = handler.chooseOpenFile(); 
				} else
				if (actionId.equals("COLOR")) {
					CustomBean action = handler.context.getActions().createColorChooserDialog(data);
					data = null;
					if (null != action && action.showDialog()) {
						data = action.getTable();
					} 
				} else
				if (actionId.equals("HIGHLIGHTTEXT")) {
					CustomBean action = handler.context.getActions().createColorChooserDialog(data);
					data = null;
					if (null != action && action.showDialog()) {
						data = action.getTable();
					} 
				} else
				if (actionId.equals("INSERTTABLEDIALOG")) {
					CustomBean action = handler.context.getActions().createMessageDialog(data);
					data = null;
					if (null != action && action.showDialog()) {
						data = action.getTable();
					} 
				} else
				if (actionId.equals("INSERTROW") 
						|| actionId.equals("INSERTCOLUMN")) {
					CustomBean action = handler.context.getActions().createInsertRowColDialog(data);
					data = null;
					if (null != action && action.showDialog()) {
						data = action.getTable();
					} 
				} else
				
				
				
				if (actionId.equals("INSERTCUSTOMTAG")) {
					CustomBean action = handler.context.getActions().createCustomTagDialog(data);
					data = null;
					if (null != action && action.showDialog()) {
						data = action.getTable();
					} 
				} else
					
					
					if (actionId.equals("LINK")) {
						CustomBean action = null;
						if (NodeKind.LINK_TEXT == element || NodeKind.LINK_IMAGE == element) {
							action = handler.context.getActions().createHyperlinkAltDialog(data);
						} else {
							action = handler.context.getActions().createHyperlinkDialog(data);
						}
						data = null;
						if (null != action && action.showDialog()) {
							data = action.getTable();
						} 
					} else
					if (actionId.equals("BOOKMARK")) {
						CustomBean action = null;
						if (NodeKind.LINK_TEXT == element || NodeKind.LINK_IMAGE == element) {
							action = handler.context.getActions().createBookmarkAltDialog(data);
						} else {
							action = handler.context.getActions().createBookmarkDialog(data);
						}
						data = null;
						if (null != action && action.showDialog()) {
							data = action.getTable();
						} 
					} else
					if (actionId.equals("IMAGE")) {
						CustomBean action = handler.context.getActions().createImageDialog(data);
						data = null;
						if (null != action && action.showDialog()) {
							data = action.getTable();
						} 
					
				} else
					
					
					
					
					
					
					
					if (actionId.equals("INSERTSPAN")) {
						CustomBean action = handler.context.getActions().createInsertSpanDialog(data);
						data = null;
						if (null != action && action.showDialog()) {
							data = action.getTable();
						}
					} else 
						
						
						
						
						if (actionId.equals("STYLESHEETPROPERTIES")) {
							CustomBean action = handler.context.getActions().createStyleEditorDialog(data);
							data = null;
							if (null != action && action.showDialog()) {
								data = action.getTable();
							}	
						} else
							
							
							
							if (actionId.equals("DOCSTAT")) {
								CustomBean action = handler.context.getActions().createDocStatDialog(data);
								data = null;
								if (null != action && action.showDialog()) {
									data = action.getTable();
								}	
							} else
								
								if (actionId.equals("CELLPROPERTIES")) {
									CustomBean action = handler.context.getActions().createCellAttributeDialog(data);
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}	
								} else if (actionId.equals("ROWPROPERTIES")) {
									CustomBean action = handler.context.getActions().createPromptDialog(data);
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}	
								} else if (actionId.equals("COLUMNPROPERTIES")) {
									CustomBean action = handler.context.getActions().createLabelDialog(data);
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}	
								} else if (actionId.equals("TABLEPROPERTIES")) {
									CustomBean action = handler.context.getActions().createHelpDialog(data);
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}	
									
									
								} else
								
								
								if (actionId.equals("LINKPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getActions().createHyperlinkAltDialog(data);
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}								
								} else
								if (actionId.equals("IMAGEPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getActions().createImageAltDialog(data);
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}								
								} else
								if (actionId.equals("TAGPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getActions().createAttributeDialog(data);
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}								
								} else
								
								
								if (actionId.equals("BOOKMARKPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getActions().createBookmarkAltDialog(data);
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}								
								} else
								if (actionId.equals("HARDRULERPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getActions().createHrDialog(data);
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}								
								} else
								if (actionId.equals("COMMENT") 
										|| actionId.equals("COMMENTPROPERTIES")
										|| actionId.equals("CDATAPROPERTIES")
										|| actionId.equals("PIPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getActions().createCommentDialog(data);
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}								
								} else
								if (actionId.equals("FINDBOOKMARK")) {
									CustomBean action = null;
									action = handler.context.getActions().createFindBookmarkDialog(data);
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}								
								} else
								if (actionId.equals("SPLITCELL")) {
									CustomBean action = null;
									action = handler.context.getActions().createDefaultDialog();
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}								
								} else
								if (actionId.equals("ACRONYM")
										|| actionId.equals("ACRONYMPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getActions().createAcronymDialog(data);
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}
								
								
								} else 
									if (actionId.equals("TREEVIEW")) {
										CustomBean action = handler.context.getActions().createTreeNodeSelector();
										data = null;
										if (null != action && action.showDialog()) {
											data = action.getTable();
										}								
								} else 
									
									//Changecase
									if (actionId.equals("CHANGECASE")) {
										CustomBean action = handler.context.getActions().createCaseChangeDialog();
										data = null;
										if (null != action && action.showDialog()) {
											data = action.getTable();
										}								
								
								} else 
									//faster changecase action
									if (actionId.equals("CHANGELOWERCASE")) {
										// The four case shortcuts skip the dialog and add mode 1
										// to 4 to the table runListAction passed in.
										data.put("mode", new Integer(1));								
								
								} else 
									//faster changecase action
									if (actionId.equals("CHANGEUPPERCASE")) {
										data.put("mode", new Integer(2));								
								
								} else 
									//faster changecase action
									if (actionId.equals("CHANGETITLECASE")) {
										data.put("mode", new Integer(3));								
								
								} else 
									//faster changecase action
									if (actionId.equals("CHANGETOGGLECASE")) {
										data.put("mode", new Integer(4));								
								
								} else 
								
								if (actionId.equals("INSERTDATETIME")) {
									CustomBean action = handler.context.getActions().createInsertDateTimeDialog();
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}								
							} else
								
							
							if (actionId.equals("LISTPROPERTIES")) {
								CustomBean action = handler.context.getActions().createListPropertyDialog(data);
								data = null;
								if (null != action && action.showDialog()) {
									data = action.getTable();
								}
								
							} else 
								
								
								if (actionId.equals("PAGEPROPERTIES")) {
									CustomBean action = handler.context.getActions().createPagePropertiesDialog(data);
									data = null;
									if (null != action && action.showDialog()) {
										data = action.getTable();
									}
									
								} else
									
									if (actionId.equals("PASTESPECIAL")) {
										CustomBean action = handler.context.getActions().createPasteSpecialDialog(data);
										data = null;
										if (null != action && action.showDialog()) {
											data = action.getTable();
										}
										
									} else 
										if (actionId.equals("DIFF")) {
											CustomBean action = handler.context.getActions().createCompareDocumentsDialog(data);
											data = null;
											if (null != action && action.showDialog()) {
												data = action.getTable();
											}
											
										} else
											if (actionId.equals("TABLEAUTOFORMAT")) {
												CustomBean action = handler.context.getActions().createTableAutoFormatDialog(data);
												data = null;
												if (null != action && action.showDialog()) {
													data = action.getTable();
												}
												
											} else
									
									
											if (actionId.equals("INLINEQUOTE")
													|| actionId.equals("INLINEQUOTEPROPERTIES")) {
												CustomBean action = handler.context.getActions().createOptionsPanel(data);
												data = null;
												if (null != action && action.showDialog()) {
													data = action.getTable();
												}
										
											} else
												if (actionId.equals("INSERTLANG") 
														|| actionId.equals("LANGPROPERTIES")) {
													CustomBean action = handler.context.getActions().createSettingsPanel(data);
													data = null;
													if (null != action && action.showDialog()) {
														data = action.getTable();
													}
											
												} else
													if (actionId.equals("BLOCKQUOTE")
															|| actionId.equals("BLOCKQUOTEPROPERTIES")) {
														CustomBean action = handler.context.getActions().createBlockquoteDialog(data);
														data = null;
														if (null != action && action.showDialog()) {
															data = action.getTable();
														}
													}			
				// Stored back for the caller; when a dialog throws, this line is skipped and the
				// caller reads the table it passed in.
				putValue(DATA_KEY, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}




}
