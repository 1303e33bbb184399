/*
 * Connects the editor's toolbar and menu actions to the editing engine reached through the host
 * application. Each action name is registered as an Action, doAction routes the name to a handler,
 * and the handler applies the result at the caret selection. Most handlers first run the
 * registered Action, which may open a dialog through UIAction and exchange data in its "EOPDATA"
 * value; they stop when "cancelaction" is TRUE. Mouse, key, caret and display callbacks cache a
 * few editor flags and notify UIProxyStateListener objects, which then query isEnabled, isSelected
 * and getUIState. assignDefaultAction must run first, because it installs the actions,
 * accelerators and name lists these checks use.
 */
package com.dallator.eop.bean;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.tabs.dialogs.find.FindDialog;
import com.dallator.eop.bean.tabs.dialogs.find.ReplaceDialog;
import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.spellcheck.SpellCheckContextMenu;
import com.dallator.eop.bean.tabs.EditorTabbedPane;
import com.dallator.eop.bean.tabs.PageDocument;
import com.dallator.eop.editor.CanvasEventHandler;
import com.dallator.eop.editor.Caret;
import com.dallator.eop.editor.CharacterFormat;
import com.dallator.eop.editor.EditorEvent;
import com.dallator.eop.editor.EditorSurface;
import com.dallator.eop.editor.IUIProxy;
import com.dallator.eop.editor.PositionListener;
import com.dallator.eop.editor.document.CharType;
import com.dallator.eop.editor.document.dom.HtmlElement;
import com.dallator.eop.editor.model.MergeState;
import com.dallator.eop.editor.model.TagDefinition;
import com.dallator.eop.editor.style.CellDirection;
import com.dallator.eop.editor.style.Styles;
import com.dallator.eop.editor.style.Styles.ListKind;
import com.dallator.eop.editor.style.Styles.ListStyle;
import com.dallator.eop.editor.style.Styles.ParagraphStyle;
import com.dallator.eop.editor.style.Styles.StyleEntry;
import com.dallator.eop.editor.util.ColorUtil;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import netscape.security.PrivilegeManager;

public class UIProxy implements PositionListener,MouseListener,MouseMotionListener,KeyListener,CanvasEventHandler,EditorSurface,IUIProxy{
 
    /**
     * The shared application object through which every editor, caret, dialog factory, tab pane
     * and resource lookup is reached; flush sets it to null, after which nothing that reaches
     * through it can run.
     */
    EditorApplication host;
    /**
     * Special-character dialog built once on first request and reused afterwards; frame is the
     * window it is centered on, and a new Frame is used when the host has none.
     */
    Dialog dialog=null;
    Frame frame=null;
    /**
     * Last values seen by displayChanged, and by mouseDragged for hasSelection; they exist so
     * listeners are notified only when one of them actually changes, not on every display update.
     */
    boolean canUndo;    
    boolean canRedo;
    boolean hasSelection;
    boolean inTable;
    boolean modified;

    /**
     * Starts false and is false while fireStateChanged is delivering an event, so both doAction
     * overloads return without doing anything until the first notification has completed, and an
     * action requested from inside a listener callback is dropped.
     */
    boolean listenersReady;  	
    /**
     * Copy-on-write list of UIProxyStateListener objects: add and remove build a new Vector and
     * swap the field, so an iteration already running keeps its own snapshot; null until the first
     * listener is added.
     */
    private Vector stateListeners; 

    /**
     * Value chosen through the value-taking doAction, kept for one read: the next getUIState call
     * for the same action name returns it and clears both fields, so the first query after a
     * choice reports the chosen value rather than one read from the document.
     */
    String pendingActionName = null;
    String pendingActionValue = null;
 
    /**
     * Caret of the host; its start, length and position give the range every handler edits.
     * applySelectedValue replaces it with the editor's current caret.
     */
    private Caret selection; 
    /**
     * Action names that stay enabled while view 1 is shown, unless an action carries its own
     * "enabledinsourceview" value; filled by assignDefaultAction and addEnabledInSourceViewAction.
     */
    Vector enabledInSourceViewActions=new Vector();
    /**
     * Action names still permitted while the editor panel is restricted, as long as the bean's
     * restrictAll flag is off; both doAction and isEnabled consult it.
     */
    Vector sourceViewAllowedActions=new Vector();
    private boolean isMac=false;
    /**
     * Name passed to the latest call of the event-taking doAction; the deferred refresh reads it
     * to leave focus alone after a context menu.
     */
    String currentActionName = null;
     
     //file filters		
    public HtmlFileFilter htmlAndXhtmlFilter=new HtmlFileFilter(this);
    /**
     * ImageFileFilter needs this proxy both to build its inner FileExtensions helper and to read
     * its localized description from the host; saveAs inspects the class of whichever filter the
     * chooser returns to pick an extension.
     */
    public ImageFileFilter imageFilter=new ImageFileFilter(this);
    public HtmFileFilter htmFilter=new HtmFileFilter(this);
    public XhtmlFileFilter xhtmlFilter=new XhtmlFileFilter(this);
    public XmlFileFilter xmlFilter=new XmlFileFilter(this);
  
    /**
     * Caches the host caret and registers with the editor, which is how positionChanged,
     * displayChanged and editorSwitched start arriving.
     */
    public UIProxy(EditorApplication host){
        this.host=host;
        this.selection=host.getCaret();
        host.getEditor().registerListener(this);
        
        try {
            // The lookup sits in a try block because the property can be missing or refused by a
            // security manager; in either case isMac stays false.
            isMac = System.getProperty("os.name").toLowerCase().indexOf("mac") !=-1;	   
        } catch (Exception e) {	   
        }	
    }
    
    /**
     * Every key release notifies listeners without comparing cached state, so toolbar state is
     * recomputed after each keystroke.
     */
    public void keyReleased(KeyEvent e){
        fireStateChanged(new UIProxyStateEvent(this));
    } 
    
    public void keyPressed(KeyEvent e){ 
    }
    
    public void keyTyped(KeyEvent e){						
    }
    
    /**
     * During a drag only a change in whether text is selected triggers a notification, which keeps
     * drag events from flooding listeners; the cached flag is updated first so the next drag event
     * compares against the new value.
     */
    public void mouseDragged(MouseEvent e){	  	  	
        boolean c =selection.hasSelection();
        if (c!=hasSelection) { 
            hasSelection=c;
            fireStateChanged(new UIProxyStateEvent(this));
        }
    }
    
    public void mouseMoved(MouseEvent e){	  	  	
    }
    
    /**
     * Reads undo, redo, selection, in-table and modified state and compares them with the cached
     * copies; if any differs, all five are stored and one event is fired. Example: starting a
     * selection flips only hasSelection, yet the other four are stored too, so the next comparison
     * starts from a consistent snapshot.
     */
    public void displayChanged(){
        boolean m=host.getEditor().canUndo();
        boolean md=host.getEditor().canRedo();
        boolean s=selection.hasSelection();
        boolean i=host.getEditor().isInTable(selection.getPosition());
        boolean mo=host.getEditor().getDocumentState().isModified();
        if (modified!=mo 
        || canUndo!=m 
        || canRedo!=md 
        || hasSelection!=s 
        || inTable!=i) {    
            modified=mo;
            canUndo=m;
            canRedo=md;
            hasSelection=s;
            inTable=i;
            fireStateChanged(new UIProxyStateEvent(this));
        }
    }
    
    /**
     * Clicks always notify, with no comparison against the cached flags.
     */
    public void mouseClicked(MouseEvent e){	   
        fireStateChanged(new UIProxyStateEvent(this));
    }
    
    public void mouseEntered(MouseEvent e){
    }
    
    public void mouseExited(MouseEvent e){  
    }
    
    public void mousePressed(MouseEvent e){	  	
    }
    
    public void mouseReleased(MouseEvent e){	
    }
    
    /**
     * Caret moves notify only when the editor marks the event as enabled; disabled events pass
     * silently.
     */
    public void positionChanged(EditorEvent e){				
        if(e.isEnabled()){
            fireStateChanged(new UIProxyStateEvent(this));	
        }
    }

    /**
     * Switching editors notifies unconditionally, since every value listeners display may now come
     * from a different editor.
     */
    public void editorSwitched(int editorID) {
         fireStateChanged(new UIProxyStateEvent(this));
    }
    
    /**
     * Delivers the event synchronously to the listener Vector held at entry; because add and
     * remove replace the field instead of changing it, a listener registered during delivery is
     * first called on the next event. listenersReady is cleared for the duration, which makes
     * doAction refuse work triggered inside a callback, and is set to true afterwards even when no
     * listeners exist. A listener that throws leaves the flag false until the next complete
     * delivery.
     */
    protected void fireStateChanged(UIProxyStateEvent event) {
        listenersReady = false;
        if ( stateListeners != null ) {
            Vector targets = stateListeners;
            
            int size = targets.size();
            for (int i = 0; i < size;i++) {
                UIProxyStateListener target = 
                (UIProxyStateListener)targets.elementAt(i);
                target.uiStateChanged(event);
            }
        }
        listenersReady = true;
    }
    
    /**
     * Copies the current list, adds the listener only if absent, and swaps the copy in, so adding
     * the same listener twice has no effect. Synchronized so a concurrent add and remove cannot
     * each start from the same old list and lose the other's change.
     */
    synchronized void addStateListener(UIProxyStateListener l) {
        Vector v = 
        (stateListeners == null) ? new Vector(): 
        (Vector) stateListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            stateListeners = v;
        }    
    }
    
    /**
     * Adds without a duplicate check; isEnabled only tests membership, so a repeated name changes
     * nothing.
     */
    public void addEnabledInSourceViewAction(String name){
        enabledInSourceViewActions.add(name); 
    }
    
    /**
     * Returns early when there is nothing to remove, otherwise swaps in a copy without the
     * listener, keeping the copy-on-write rule addStateListener follows.
     */
    synchronized void removeStateListener(UIProxyStateListener l) {
        if ((stateListeners == null) ||
        (!stateListeners.contains(l))) {
            return;
        }
        Vector v = (Vector) stateListeners.clone();
        v.removeElement(l);
        stateListeners = v;
    }
    
    /**
     * Availability is asked for the caret position, while isActionAvailableInContext passes only
     * the name and leaves position handling to the editor.
     */
    public Vector getAvailableActionsInContext() {
        return host.getEditor().getAvailableActions(selection.getPosition());
    }
    
    public boolean isActionAvailableInContext(String actionName) {
        return host.getEditor().isActionAvailable(actionName);
    }
    
    /**
     * Central dispatcher for action names. It prepares the editor, looks up the Action, gives it
     * the host API object and frame when missing, captures table, merge and character context at
     * the caret, then routes the name to a handler. JSACTION and URLACTION types and names without
     * a handler simply run the Action. Handler exceptions are printed, never passed on. Afterwards
     * a state refresh is queued on the event thread, which also hands focus to the canvas unless
     * view 1 is showing or the action was CONTEXTMENU. Example: "BOLD" reaches toggleBold, then
     * listeners redraw.
     */
    public void doAction(String actionName, java.awt.event.ActionEvent evt) throws Exception{
        host.getEditor().prepareAction();
        Action action = host.getEditor().getAction(actionName);
        
        // The values are stored only when absent, so an API object or frame already set on this
        // Action is kept.
        if (action.getValue("apiobject")==null) {
            action.putValue("apiobject", host.getApiObject());
        }
        
        if (action.getValue("frame")==null) {
            action.putValue("frame", host.getFrame());
        }
        
        // Context is captured once, before any handler runs, so each guard below sees the state at
        // the moment the action was invoked even if a handler later moves the caret.
        boolean inTable =(host.getEditor().isInTable(selection.getPosition()));
        MergeState mergeAttr =(host.getEditor().getMergeState(selection.getPosition()));
        CharType charType=host.getEditor().getCharType(selection.getPosition());
        String actionType =(String)action.getValue("ACTIONTYPE");
        // Recorded before the guards, so it names the latest requested action even when a guard
        // below refuses it.
        currentActionName = actionName;
        try {
            // A return here or in the restriction check leaves the method from inside the try
            // block, so the queued refresh at the end is skipped as well.
            if (!listenersReady) {
                return ;
            }
            // With the panel restricted, restrictAll blocks every action; otherwise only names in
            // sourceViewAllowedActions get through. Example: COPY passes under restriction while
            // PASTE does not.
            if (host.getEditorPanel().isRestricted() && (host.getBean().restrictAll || !sourceViewAllowedActions.contains(actionName))) {
                return ;
            }
            // Script and URL actions carry their own behaviour, so they run directly instead of
            // going through a named handler.
            if (actionType!=null && (actionType.equals("JSACTION") || actionType.equals("URLACTION"))) {
                action.actionPerformed(evt);
            } else if (actionName.equals("NEW")){
                newDocument(evt);
            } else if (actionName.equals("LOAD") || actionName.equals("OPENFILE")) {
                loadDocument(actionName, evt);
            } else if (actionName.equals("CUT") || actionName.equals("COPY") || actionName.equals("PASTE")||actionName.equals("PASTEPLAINTEXT")||actionName.equals("PASTEWITHFILTER")) {
                performClipboardAction(actionName, evt);
            } else if (actionName.equals("UNDO") || actionName.equals("REDO")) {
                performUndoRedo("UNDO".equals(actionName),evt);
            } else if (actionName.equals("FIND")) {
                showFindDialog(evt);
            } else if (actionName.equals("BOLD")) {
                toggleBold(evt);
            } else if (actionName.equals("ITALIC")) {
                toggleItalic(evt);
            } else if (actionName.equals("UNDERLINE")) {
                toggleUnderline(evt);
            } else if (actionName.equals("STRIKETHROUGH")) {
                toggleStrikethrough(evt);
            } else if (actionName.equals("SUBSCRIPT")) {
                toggleSubscript(evt);
            } else if (actionName.equals("SUPERSCRIPT")) {
                toggleSuperscript(evt);
            } else if (actionName.equals("COLOR")) {
                chooseTextColor(evt);
            } else if (actionName.equals("HIGHLIGHTTEXT")) {
                chooseHighlightColor(evt);
            } else if (actionName.equals("ALIGNLEFT") || actionName.equals("ALIGNCENTER") || actionName.equals("ALIGNRIGHT") || actionName.equals("ALIGNJUSTIFY")) {
                setAlignment(actionName, evt);
            } else if (actionName.equals("INSERTTABLEDIALOG")) {
                // Table insertion is refused while the caret is already inside a table, and the
                // row, column, delete and properties actions further down run only inside one;
                // isEnabled applies the same in-table test to the insert actions.
                if (!inTable) {
                    insertTableDialog(evt);
                }
            } else if (actionName.equals("INSERTTABLE")) {
                if (!inTable) {
                    insertTable(evt);
                }
            } else if (actionName.equals("INSERTROW")) {
                if (inTable) {
                    insertRow(evt);
                }
            } else if (actionName.equals("INSERTCOLUMN")) {
                if (inTable) {
                    insertColumn(evt);
                }
            } else if (actionName.equals("INSERTCUSTOMTAG")) {
                insertCustomTag(evt);
            } else if (actionName.equals("ORDEREDLIST")) {
                applyOrderedList(ListStyle.NONE, actionName, evt);
            } else if (actionName.equals("UNORDEREDLIST")) {
                applyUnorderedList(ListStyle.NONE, actionName, evt);
            } else if (actionName.equals("LOWERALPHAORDEREDLIST")) {
                applyOrderedList(ListStyle.LOWER_ALPHA, actionName, evt);
            } else if (actionName.equals("UPPERALPHAORDEREDLIST")) {
                applyOrderedList(ListStyle.UPPER_ALPHA, actionName, evt);
            } else if (actionName.equals("NUMERICORDEREDLIST")) {
                applyOrderedList(ListStyle.NUMERIC ,actionName, evt);
            } else if (actionName.equals("LOWERROMANORDEREDLIST")) {
                applyOrderedList(ListStyle.LOWER_ROMAN, actionName, evt);
            } else if (actionName.equals("UPPERROMANORDEREDLIST")) {
                applyOrderedList(ListStyle.UPPER_ROMAN, actionName, evt);
            } else if (actionName.equals("DISCUNORDEREDLIST")) {
                applyUnorderedList(ListStyle.DISC, actionName, evt);
            } else if (actionName.equals("CIRCLEUNORDEREDLIST")) {
                applyUnorderedList(ListStyle.CIRCLE, actionName, evt);
            } else if (actionName.equals("SQUAREUNORDEREDLIST")) {
                applyUnorderedList(ListStyle.SQUARE, actionName, evt);
            } else if (actionName.equals("DECINDENT")) {
                decreaseIndent(evt);
            } else if (actionName.equals("INCINDENT")) {
                increaseIndent(evt);
            } else if (actionName.equals("LINK")){
                insertLink(evt);
            } else if (actionName.equals("BOOKMARK")) {
                insertBookmark(evt);
            } else if (actionName.equals("IMAGE")) {
                // IMAGE chooses among three paths from the character at the caret: an image
                // character opens editImage, a TEXT character other than 'b' goes to
                // editImageProperties, and anything else inserts a new image.
                if (charType == CharType.IMAGE) {
                    editImage(evt);
                } else if (charType == CharType.TEXT && host.getEditor().getChar(selection.getPosition())!='b') {
                    editImageProperties(evt);
                } else {
                    insertImage(evt);
                }
            } else if (actionName.equals("INSERTSPAN")){
                insertSpan(evt);
            } else if (actionName.equals("HR")){
                insertHorizontalRule(evt);
            } else if (actionName.equals("SPECIALCHARACTER")){
                showSpecialCharacterDialog(evt);
            } else if (actionName.equals("SHOWNALLCHAR")) {
                toggleShowAllChars(evt);
            } else if (actionName.equals("SHOWWYSIWYGAREAONLY")) {
                toggleWysiwygAreaOnly(evt);
            } else if (actionName.equals("STYLESHEETPROPERTIES")) {
                editStylesheetProperties(evt);
            }else if (actionName.equals("SPELLCHECK")){
                runSpellCheck(evt);
            }else if (actionName.equals("AUTOSPELLCHECK")) {
                toggleRealTimeSpellCheck(evt);
            }else if (actionName.equals("CLEAN")){
                cleanFormatting(evt);
            } else if (actionName.equals("DOCSTAT")) {
                showDocumentStatistics(evt);
            } else if (actionName.equals("SELECTALL")) {
                selectAll(evt);
            } else if (actionName.equals("CONTEXTMENU")) {
                showContextMenu(evt);
            } else if (actionName.equals("DELETEROW")){
                if (inTable) {
                    deleteRow(evt);
                }
            } else if (actionName.equals("DELETECOLUMN")){
                if (inTable) {
                    deleteColumn(evt);
                }
            } else if (actionName.equals("DELETETABLE")){
                if (inTable) {
                    deleteTable(evt);
                }
            } else if (actionName.equals("CELLPROPERTIES")) {
                if (inTable) {
                    editCellProperties(evt);
                }
            } else if (actionName.equals("ROWPROPERTIES")) {
                if (inTable) {
                    editRowProperties(evt);
                }
            } else if (actionName.equals("COLUMNPROPERTIES")) {
                if (inTable) {
                    editColumnProperties(evt);
                }
            } else if (actionName.equals("TABLEPROPERTIES")) {
                if (inTable) {
                    editTableProperties(evt);
                }
            } else if (actionName.equals("LINKPROPERTIES")) {
                // The link properties dialog opens only when the caret sits where the editor
                // reports a non-empty link URL; otherwise the action does nothing.
                String url = host.getEditor().getLinkUrl(selection.getPosition());
                if (url != null && url.length() != 0) {
                    editLinkProperties(evt);
                }
            } else if (actionName.equals("IMAGEPROPERTIES")) {
                if (charType == CharType.IMAGE) {
                    editImage(evt);
                } else if (charType == CharType.TEXT) {
                    editImageProperties(evt);
                }
            } else if (actionName.equals("TAGPROPERTIES")) {
                // Tag properties edit the item at the caret when it is an ordinary element or a
                // custom tag; otherwise the editor's getTagPosition supplies the position, and its
                // -1 answer falls back to the caret position.
                if ((charType == CharType.ELEMENT && !host.getEditor().isSpecialNode(selection.getPosition())) || charType == CharType.CUSTOM_TAG) {
                    editTagProperties(evt, selection.getPosition());
                }else {
                    int index = host.getEditor().getTagPosition(selection.getPosition());
                    if (index != -1) {
                        editTagProperties(evt, index);
                    } else {
                        editTagProperties(evt, selection.getPosition());
                    }
                }
            } else if (actionName.equals("BOOKMARKPROPERTIES")) {
                String name = host.getEditor().getBookmarkName(selection.getPosition());
                if (name != null && name.length() != 0) {
                    editBookmarkProperties(evt);
                }
            } else if (actionName.equals("HARDRULERPROPERTIES")) {
                if (charType == CharType.RULER) {
                    editHardRuler(evt);
                }
            } else if (actionName.equals("COMMENTPROPERTIES") || actionName.equals("CDATAPROPERTIES") ||
            actionName.equals("PIPROPERTIES")) {
                // The three node property actions share one handler, which picks the dialog from
                // the node type; they run only on an element the editor reports as a special node.
                if ((charType == CharType.ELEMENT) && (host.getEditor().isSpecialNode(selection.getPosition()))) {
                    editCommentOrCdataOrPi(evt);
                }
            } else if (actionName.equals("REMOVECUSTOMTAG")) {
                if (charType == CharType.CUSTOM_TAG) {
                    removeCustomTag(evt);
                }
            } else if (actionName.equals("REMOVELINK")) {
                String url = host.getEditor().getLinkUrl(selection.getPosition());
                // Link and bookmark removal both need a LINK or TEXT character at the caret plus a
                // non-empty link URL or bookmark name there.
                if ((charType == CharType.LINK || charType == CharType.TEXT)&& url != null && url.length() != 0) {
                    removeLink(evt);
                }
            } else if (actionName.equals("REMOVEBOOKMARK")) {
                String name = host.getEditor().getBookmarkName(selection.getPosition());
                if ((charType == CharType.LINK || charType == CharType.TEXT) && name != null && name.length() != 0) {
                    removeBookmark(evt);
                }
            } else if (actionName.equals("MERGECELLABOVE")) {
                // Each merge direction runs only inside a table whose merge state allows that
                // direction; a null merge state blocks all four.
                if (inTable && mergeAttr != null && mergeAttr.canMergeAbove()) {
                    mergeCells(CellDirection.ABOVE, actionName, evt);
                }
            } else if (actionName.equals("MERGECELLBELOW")) {
                if (inTable && mergeAttr != null && mergeAttr.canMergeBelow()) {
                    mergeCells(CellDirection.BELOW, actionName, evt);
                }
            } else if (actionName.equals("MERGECELLLEFT")) {
                if (inTable && mergeAttr != null && mergeAttr.canMergeLeft()) {
                    mergeCells(CellDirection.LEFT, actionName, evt);
                }
            } else if (actionName.equals("MERGECELLRIGHT")) {
                if (inTable && mergeAttr != null && mergeAttr.canMergeRight()) {
                    mergeCells(CellDirection.RIGHT, actionName, evt);
                }
            } else if (actionName.equals("SPLITCELL")) {
                // SPLITCELL, TREEVIEW and RESETIMAGESIZE have no table or character guard here;
                // their handlers depend only on the dialog result or the editor.
                splitCell(evt);
            } else if (actionName.equals("TREEVIEW")) {
                showTreeView(evt);
            } else if (actionName.equals("RESETIMAGESIZE")) {
                resetImageSize(evt);
            } else if (actionName.equals("CHANGECASE")) {
                changeCase(evt);
            } else if (actionName.equals("SAVEAS")) {
                saveAs(evt);
            } else {
                // Names without a branch of their own, such as HELP or STANDALONE, just run their
                // Action.
                action.actionPerformed(evt);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        
        // Queued instead of run at once so listeners redraw and the caret regains focus after the
        // event that triggered the action has finished processing.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                fireStateChanged(new UIProxyStateEvent(UIProxy.this));
                if (host.getTabbedPane().getSelectedView() != 1
                && currentActionName != null
                && !currentActionName.equals("CONTEXTMENU")) {
                    host.getBean().setCaretOnCanvas();
                }
            }
        });
    }
    
    /**
     * Entry point for actions that carry a chosen value, such as the font face, font size,
     * paragraph style and stylesheet choosers or a spelling suggestion. Unlike the other overload
     * it refuses every action while the panel is restricted, with no allowed list. The value is
     * offered to the Action under SELECTED; the Action may change or cancel it, and the value read
     * back is applied. The argument is then kept as the pending UI state and a refresh is queued.
     */
    public void doAction(String actionName, String value, java.awt.event.ActionEvent evt){
        if (!listenersReady|| host.getEditorPanel().isRestricted()) {
            return ;
        }
        if (actionName != null) {
            host.getEditor().prepareAction();
            Action action =host.getEditor().getAction(actionName);
            if (action.getValue("apiobject")==null) {
                action.putValue("apiobject", host.getApiObject());
            }
            if (action.getValue("frame")==null) {
                action.putValue("frame", host.getFrame());
            }
            // SELECTED is written before the Action runs so it can inspect or replace the choice;
            // the value applied afterwards is read back from the Action, not taken from the
            // argument.
            action.putValue("SELECTED", value);
            action.actionPerformed(evt);
            if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
                return ;
            }
            // These four names apply the value through applySelectedValue, which maps font names,
            // sizes, paragraph style names and class names onto the selection.
            if(actionName.equals("PARAGRAPHSTYLE")||actionName.equals("FONTTYPE")||actionName.equals("FONTSIZE")|| actionName.equals("STYLESHEET")) {
                applySelectedValue(actionName, (String)(action.getValue("SELECTED")), evt);
            } else if (actionName.equals("ADVANCEDSTYLESHEET")) {
                //get the selected value
                String selValue=(String)action.getValue("SELECTED");
                // The selected name decides the target. Null clears the class through STYLESHEET.
                // "span.x" wraps the selection in a span with class x; with no selection it sets
                // the class when already inside a span and otherwise creates one at the caret.
                // "*.x" wraps a selection in a span and otherwise sets the class. Any other name
                // with a dot, such as "p.intro", sets class "intro"; a dotless name, such as "H2",
                // is applied as a paragraph style.
                if (selValue==null) {
                    applySelectedValue("STYLESHEET",selValue,evt);
                } else {
                    if (selValue.startsWith("span.")) {
                        if (selection.hasSelection()) {
                            // The class value is the text after the first dot, so "span.note"
                            // gives class="note"; the final true asks applySpan to add a span, as
                            // insertSpan does when no span is present.
                            host.getEditor().applySpan(selection.getStart(),selection.getLength(),"class=\""+selValue.substring(selValue.indexOf(".")+1)+"\"",true);
                        } else {
                            if (host.getEditor().isInsideSpan()) {
                                applySelectedValue("STYLESHEET",selValue,evt);
                            } else {
                                host.getEditor().applySpan(selection.getStart(),selection.getLength(),"class=\""+selValue.substring(selValue.indexOf(".")+1)+"\"",true);
                            }
                        }
                    } else if (selValue.startsWith("*.")) {
                        if (selection.hasSelection()) {
                            host.getEditor().applySpan(selection.getStart(),selection.getLength(),"class=\""+selValue.substring(selValue.indexOf(".")+1)+"\"",true);
                        } else {
                            applySelectedValue("STYLESHEET",selValue,evt);
                        }
                    } else {
                        if (selValue.indexOf(".") != -1) {
                            applySelectedValue("STYLESHEET",selValue,evt);
                        } else {
                            applySelectedValue("PARAGRAPHSTYLE",selValue,evt);
                        }
                    }
                }
            } else if (actionName.equals("AUTOSPELLCHECKSUGGESTION")) {
                // The misspelled word comes back as a Point whose x is its start and y its length,
                // as the replace calls below use it. The caret moves to the end of the replacement
                // only when that end lies before the current caret: a word at 10, a 7-character
                // suggestion and the caret at 30 put the caret at 17. A LINK character at the
                // word's end offset selects replaceLinkText, which takes start and end rather than
                // start and length.
                Point pos=host.getEditor().getMisspelledWord(selection.getPosition());
                if (pos != null  && host.isAutoSpellCheckActive()) {    
                    if (pos.x+value.length()<host.getCaret().getPosition()) {
                        //put the caret after the correct word
                        host.getEditor().setCaretPosition(pos.x+value.length());
                    }
                    //replace the misspelled word with the suggestion
                    if (host.getEditor().getCharType(pos.x+pos.y).equals(CharType.LINK)) {
                        host.getEditor().replaceLinkText(pos.x,pos.x+pos.y,value);
                    } else {
                        host.getEditor().replaceText(pos.x,pos.y,value);
                    }
                }
            }         
            // Stored even when nothing was applied, so the next getUIState query for this action
            // returns the value just chosen.
            pendingActionValue = value;
            pendingActionName = actionName;
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    fireStateChanged(new UIProxyStateEvent(UIProxy.this));
                    // Unlike the other overload, focus returns to the canvas after every value
                    // action, as long as view 1 is not showing.
                    if(host.getTabbedPane().getSelectedView()!=1) {
                        host.getBean().setCaretOnCanvas();
                    }
                }
            });
        }
    }
    
    /**
     * Follows the pattern most simple handlers share: run the Action first so a script or dialog
     * can veto, stop when it set "cancelaction" to TRUE, stop when the host is busy, and only then
     * pass the selection's start and length to the editor.
     */
    void insertHorizontalRule(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("HR");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (host.isBusy()) {
            return ;
        }
        host.getEditor().insertHorizontalRule(selection.getStart(),selection.getLength());
    }
    
    /**
     * The factory creates the dialog only the first time; later calls reuse it. Hiding a visible
     * dialog before pack and centering makes a repeated request reposition it instead of leaving
     * it where it was.
     */
    private void showSpecialCharacterDialog(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("SPECIALCHARACTER");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (dialog==null) {
            frame=host.getFrame();
            if (frame==null) {
                frame=new Frame();
            }
            
            dialog=host.getDialogFactory().createSpecialCharacterDialog(host);
        }
        if (dialog.isVisible()) {
            dialog.setVisible(false);
        }
        dialog.pack();
        CustomDialogUtil.centerOnComponent(frame, dialog);
        dialog.setVisible(true);
    }
    
    /**
     * Flips the current setting: isSelected reports the present state and its negation is applied.
     */
    private void toggleShowAllChars(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("SHOWNALLCHAR");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        host.getEditor().setShowAllCharacters(!isSelected("SHOWNALLCHAR"));
    }
    
    /**
     * Same flip as toggleShowAllChars, applied to the bean's WYSIWYG-only view setting.
     */
    private void toggleWysiwygAreaOnly(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("SHOWWYSIWYGAREAONLY");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        host.getBean().setShowWYSIWYGAreaOnly(!isSelected("SHOWWYSIWYGAREAONLY"));
    }
    
    /**
     * Runs the stylesheet dialog with the current stylesheet under "style" while the host is busy
     * and the panel not interactive; every exit path undoes both. The dialog answers with a
     * "styleTable", which replaces the editor's table only when it has at least one entry, so an
     * empty answer leaves the stylesheet unchanged.
     */
    private void editStylesheetProperties(java.awt.event.ActionEvent evt){
        // A second request while the dialog is open is ignored, because the busy flag is already
        // set.
        if (host.isBusy()) {
            return ;
        }
        host.setBusy(true);
        setInteractive(false);
        Hashtable data=new Hashtable();
        data.put("style",host.getEditor().getStyleSheet());
        Action action =host.getEditor().getAction("STYLESHEETPROPERTIES");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);
        data=(Hashtable)action.getValue("EOPDATA");
        if (data==null) {
            setInteractive(true);
            host.setBusy(false);
            return;
        }
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            setInteractive(true);
            host.setBusy(false);
            return;
        }
        if (((Hashtable)data.get("styleTable")).size()!=0) {
            host.getEditor().setStyleTable((Hashtable)data.get("styleTable"));
        }
        setInteractive(true);
        host.setBusy(false);
    }
    
    /**
     * After the spell-check dialog returns or fails, the panel is made interactive and the host
     * not busy, whatever they were before; this method never sets them itself.
     */
    private void runSpellCheck(java.awt.event.ActionEvent evt){
        Action action =host.getEditor().getAction("SPELLCHECK");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try{
            host.getDialogFactory().showSpellCheckDialog(host);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        setInteractive(true);
        host.setBusy(false);
    }
    
    /**
     * Only displays the statistics the editor computes; the dialog's answer is not read back.
     */
    private void showDocumentStatistics(java.awt.event.ActionEvent evt){
        if (host.isBusy()) {
            return ;
        }
        host.setBusy(true);
        setInteractive(false);
        Hashtable data=new Hashtable();
        data.put("statistics",host.getEditor().getStatistics());			
        Action action =host.getEditor().getAction("DOCSTAT");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);
        setInteractive(true);
        host.setBusy(false);
    }
    
    /**
     * Formatting is removed from the selected range once the Action has had its chance to cancel.
     */
    protected void cleanFormatting(java.awt.event.ActionEvent evt){
        Action action =host.getEditor().getAction("CLEAN");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        host.getEditor().removeFormatting(selection.getStart(),selection.getLength());
    }
    
    /**
     * Tells whether a toggle action is on at the caret. Restricted mode with restrictAll reports
     * every action as off. Character toggles first take an explicit state from getStyleState,
     * which wins when non-null; otherwise they read the format of the character before the caret,
     * or of the first character at position 0. Example: with the caret at 5, bold is judged from
     * character 4, the one just typed. Unknown names report false.
     */
    public boolean isSelected(String actionName) {
        if(host.getEditorPanel().isRestricted()&&host.getBean().restrictAll){
            return false;
        }
        int pos=host.getCaret().getPosition();
        Boolean setting=null;
        if(actionName.equals("BOLD")){
            if ((setting=host.getEditor().getStyleState("bold"))!=null) {
                return setting.booleanValue(); 
            }
            // Bold also counts a strong format and italic an emphasis format, so either form
            // lights the same button.
            if(pos==0){
               return (host.getEditor().getCharacterFormat(pos).isBold()||host.getEditor().getCharacterFormat(pos).isStrong());
            }else{
                return (host.getEditor().getCharacterFormat(pos-1).isBold()||host.getEditor().getCharacterFormat(pos-1).isStrong());
            }
        }else if(actionName.equals("ITALIC")){
            if ((setting=host.getEditor().getStyleState("italic"))!=null) {
                return setting.booleanValue(); 
            }
            if(pos==0){
                return (host.getEditor().getCharacterFormat(pos).isItalic()||host.getEditor().getCharacterFormat(pos).isEmphasis());
            }else{
                return (host.getEditor().getCharacterFormat(pos-1).isItalic()||host.getEditor().getCharacterFormat(pos-1).isEmphasis());
            }    
        }else if(actionName.equals("UNDERLINE")){
            if ((setting=host.getEditor().getStyleState("underline"))!=null) {
                return setting.booleanValue(); 
            }
            if(pos==0){
                return host.getEditor().getCharacterFormat(pos).isUnderline();
            }else{
                return host.getEditor().getCharacterFormat(pos-1).isUnderline();
            }	    	
        }else if(actionName.equals("ORDEREDLIST")){	    	
            // List actions look at the paragraph at the caret: the generic ORDEREDLIST and
            // UNORDEREDLIST are on for any style of their kind, the styled ones only when kind and
            // style both match. Example: a square bullet list makes UNORDEREDLIST and
            // SQUAREUNORDEREDLIST true but DISCUNORDEREDLIST false.
            return host.getEditor().getParagraphFormat(pos).getListKind().equals(ListKind.ORDERED);
        }else if (actionName.equals("NUMERICORDEREDLIST")){
            return (host.getEditor().getParagraphFormat(pos).getListKind().equals(ListKind.ORDERED)&& host.getEditor().getParagraphFormat(pos).getListStyle().equals(ListStyle.NUMERIC));
        } else if (actionName.equals("LOWERALPHAORDEREDLIST")){
            return (host.getEditor().getParagraphFormat(pos).getListKind().equals(ListKind.ORDERED)&& host.getEditor().getParagraphFormat(pos).getListStyle().equals(ListStyle.LOWER_ALPHA));
        }  else if (actionName.equals("UPPERALPHAORDEREDLIST")){
            return (host.getEditor().getParagraphFormat(pos).getListKind().equals(ListKind.ORDERED)&& host.getEditor().getParagraphFormat(pos).getListStyle().equals(ListStyle.UPPER_ALPHA));
        }  else if (actionName.equals("LOWERROMANORDEREDLIST")){
            return (host.getEditor().getParagraphFormat(pos).getListKind().equals(ListKind.ORDERED)&& host.getEditor().getParagraphFormat(pos).getListStyle().equals(ListStyle.LOWER_ROMAN));
        }  else if (actionName.equals("UPPERROMANORDEREDLIST")){
            return (host.getEditor().getParagraphFormat(pos).getListKind().equals(ListKind.ORDERED)&& host.getEditor().getParagraphFormat(pos).getListStyle().equals(ListStyle.UPPER_ROMAN));
        }  else if(actionName.equals("UNORDEREDLIST")){
            return (host.getEditor().getParagraphFormat(pos).getListKind().equals(ListKind.UNORDERED));
        }  else if (actionName.equals("DISCUNORDEREDLIST")){
            return (host.getEditor().getParagraphFormat(pos).getListKind().equals(ListKind.UNORDERED)&&host.getEditor().getParagraphFormat(pos).getListStyle().equals(ListStyle.DISC));
        }  else if (actionName.equals("CIRCLEUNORDEREDLIST")){
            return (host.getEditor().getParagraphFormat(pos).getListKind().equals(ListKind.UNORDERED)&&host.getEditor().getParagraphFormat(pos).getListStyle().equals(ListStyle.CIRCLE));
        }  else if (actionName.equals("SQUAREUNORDEREDLIST")){
            return (host.getEditor().getParagraphFormat(pos).getListKind().equals(ListKind.UNORDERED)&&host.getEditor().getParagraphFormat(pos).getListStyle().equals(ListStyle.SQUARE));
        }  else if(actionName.equals("ALIGNLEFT")){
            // Each alignment button is on when the paragraph's alignment equals its own value, so
            // a paragraph whose alignment is StyleEntry.NONE turns all four off.
            return (host.getEditor().getParagraphFormat(pos).getAlignment().equals(StyleEntry.LEFT));
        }else if(actionName.equals("ALIGNCENTER")){
            return (host.getEditor().getParagraphFormat(pos).getAlignment().equals(StyleEntry.CENTER));
        }else if(actionName.equals("ALIGNRIGHT")){
            return (host.getEditor().getParagraphFormat(pos).getAlignment().equals(StyleEntry.RIGHT));
        }else if(actionName.equals("ALIGNJUSTIFY")){
            return (host.getEditor().getParagraphFormat(pos).getAlignment().equals(StyleEntry.JUSTIFY));
        }else if(actionName.equals("SHOWNALLCHAR")){
            return host.getEditor().isShowAllCharacters();
        }else if(actionName.equals("SHOWWYSIWYGAREAONLY")){
            return host.getBean().getShowWYSIWYGAreaOnly();
        }else if(actionName.equals("SUBSCRIPT")){
            if ((setting=host.getEditor().getStyleState("sub"))!=null) {
                return setting.booleanValue(); 
            }
            if(pos==0){
                // Vertical alignment 1 marks subscript and 2 superscript, the values
                // toggleSubscript and toggleSuperscript write; 0 is neither.
                return ((host.getEditor().getCharacterFormat(pos).getVerticalAlign()==1));
            }else{
                return (host.getEditor().getCharacterFormat(pos-1).getVerticalAlign()==1);
            }	    	
        }else if(actionName.equals("SUPERSCRIPT")){
            if ((setting=host.getEditor().getStyleState("sup"))!=null) {
                return setting.booleanValue(); 
            }
            if(pos==0){
                return ((host.getEditor().getCharacterFormat(pos).getVerticalAlign()==2));
            }else{
                return (host.getEditor().getCharacterFormat(pos-1).getVerticalAlign()==2);
            }	    	
        }else if(actionName.equals("INSERTSPAN")){
            // The span test reads the character before the caret first, like the character
            // toggles, but checks span membership rather than format.
            if ((setting=host.getEditor().getStyleState("span"))!=null) {
                return setting.booleanValue(); 
            }
            if(pos!=0){
                return host.getEditor().isInSpan(pos-1);
            }else{
                return host.getEditor().isInSpan(pos);
            }
        }else if (actionName.equals("AUTOSPELLCHECK")){
            return host.getBean().getRealTimeSpellingEnabled();
        }else if (actionName.equals("STRIKETHROUGH")){
            if ((setting=(host.getEditor().getStyleState("strikethrough")))!=null) {
                return setting.booleanValue(); 
            }
            if(pos==0){
                return (host.getEditor().getCharacterFormat(pos).isStrikethrough());
            }else{
                return (host.getEditor().getCharacterFormat(pos-1).isStrikethrough());
            }
        }    
        return false;
    }

    
    /**
     * Decides in order: restriction, a missing Action (printed, false), INFO (always true), an
     * explicit false "enabled" value while view 0 shows, an explicit "enabledinsourceview" value
     * or membership in enabledInSourceViewActions while view 1 shows, and finally editability.
     * Names in the long list below skip the editability test; any other name needs an editable
     * selection. Example: BOLD over a read-only range is disabled, while UNDO there still follows
     * canUndo.
     */
    public boolean isEnabled(String actionName){

        if(host.getEditorPanel().isRestricted()&&(host.getBean().restrictAll
        || !sourceViewAllowedActions.contains(actionName))){
        return false;
    }
        
        Action action = host.getEditor().getAction(actionName);
        if (action == null) {
            System.out.println("Action "+actionName+" not found");
            return false;
        }
        if (actionName.equals("INFO")) {
            return true;
        }	 
        if (action.getValue("enabled") != null) {
            // An "enabled" value of false disables the action only in view 0; other views ignore
            // it.
            if (((Boolean)action.getValue("enabled")).booleanValue() == false && host.getTabbedPane().getSelectedView() == 0) {
                return false;
            }
        }
        // An explicit per-action source-view setting takes precedence over the
        // enabledInSourceViewActions list.
        if (action.getValue("enabledinsourceview") != null && host.getTabbedPane().getSelectedView() == 1) {
            return ((Boolean)action.getValue("enabledinsourceview")).booleanValue();
        }
        if (!enabledInSourceViewActions.contains(actionName) && host.getTabbedPane().getSelectedView() == 1) {        	
            return false;
        }
        
        // Names in this list stay usable on read-only content, so file, clipboard, history,
        // search, spelling and statistics actions are judged only by the specific rules that
        // follow.
        if (actionName.equals("NEW")||actionName.equals("LOAD")||actionName.equals("OPENFILE")
        ||actionName.equals("SAVE")||actionName.equals("CUT")||actionName.equals("COPY")||actionName.equals("PASTE")
        ||actionName.equals("UNDO")||actionName.equals("ADVANCEDUNDO")||actionName.equals("REDO")||actionName.equals("ADVANCEDREDO")
        ||actionName.equals("FIND")||actionName.equals("STANDALONE")||actionName.equals("SHOWNALLCHAR")||actionName.equals("SPELLCHECK")
        ||actionName.equals("AUTOSPELLCHECK")
        ||actionName.equals("STYLESHEETPROPERTIES")||actionName.equals("DOCSTAT")||host.getEditor().isEditable(selection.getStart(),selection.getLength())) {
            int pos=host.getCaret().getPosition();
            MergeState mergAttr=null;
            boolean isInsideTable=host.getEditor().isInTable(pos);	         	
            if (isInsideTable) {    					
                mergAttr=host.getEditor().getMergeState(selection.getPosition());
            }
            // Cut and copy need a selection, the stylesheet chooser needs none, undo and redo
            // follow the editor history, table insertion is off inside a table, row or column
            // insertion is on only inside one, and merges follow the merge state; everything else
            // is enabled.
            if(actionName.equals("CUT")||actionName.equals("COPY")){
                return host.getCaret().hasSelection();
            } else if (actionName.equals("STYLESHEET")){
                return !host.getCaret().hasSelection();
            }else if(actionName.equals("UNDO")||actionName.equals("ADVANCEDUNDO")){
                return host.getEditor().canUndo();
            }else if(actionName.equals("REDO")||actionName.equals("ADVANCEDREDO")){
                return host.getEditor().canRedo();
            }else if(actionName.equals("INSERTTABLE")||actionName.equals("INSERTTABLEDIALOG")||actionName.equals("INSERTTABLEWIZARD")){
                return !isInsideTable;
            }else if(actionName.equals("INSERTROW")||actionName.equals("INSERTCOLUMN")){
                return isInsideTable;
            }else if(mergAttr!=null&&actionName.equals("MERGECELLABOVE")){
                 return mergAttr.canMergeAbove();
            }else if(mergAttr!=null&&actionName.equals("MERGECELLBELOW")){
                 return mergAttr.canMergeBelow();
            }else if(mergAttr!=null&&actionName.equals("MERGECELLLEFT")){
                return mergAttr.canMergeLeft();
            }else if(mergAttr!=null&&actionName.equals("MERGECELLRIGHT")){
                return mergAttr.canMergeRight();
            }
            return true;
        }
        return false;    	
    }
    
    /**
     * Supplies the value a chooser or color control should show. A pending value from the
     * value-taking doAction is returned once and cleared. Font face and size come from the
     * character before the caret, except at position 0 or a paragraph start, where the character
     * at the caret is used. Paragraph style, class and colors are read at the caret as well.
     * Restricted mode with restrictAll and unknown names give null.
     */
    public String getUIState(String actionName) {
        if(host.getEditorPanel().isRestricted()&&host.getBean().restrictAll){
            return null;
        }
        int pos=host.getCaret().getPosition();
        // The pending value wins for exactly one query and is then cleared, even when that value
        // is null.
        if(pendingActionName != null && pendingActionName.equals(actionName)) {
            String retValue = pendingActionValue;
            pendingActionValue = null;
            pendingActionName = null;
            return retValue;
       }
        if (actionName.equals("FONTTYPE")) {
            // At a paragraph start the character before the caret lies in the preceding paragraph,
            // so the character at the caret is read instead.
            if (pos!=0&&!host.getEditor().isParagraphStart(pos)) {
               return host.getEditor().getCharacterFormat(pos-1).getFontFamily();
            } else {
               return host.getEditor().getCharacterFormat(pos).getFontFamily();
            }
        } else if (actionName.equals("FONTSIZE")) {
            if (pos!=0&&!host.getEditor().isParagraphStart(pos)) {
                // Sizes leave as decimal strings, for example 12 becomes "12", the form
                // applySelectedValue parses back.
                return new Integer(host.getEditor().getCharacterFormat(pos-1).getFontSize()).toString();
            } else {
                return new Integer(host.getEditor().getCharacterFormat(pos).getFontSize()).toString();
            }
        }else if(actionName.equals("PARAGRAPHSTYLE")){
            return host.getEditor().getParagraphFormat(pos).getParagraphStyle().getName();
        }else if(actionName.equals("STYLESHEET")){
            String result;
            if(pos==0){
                result=host.getEditor().getStyleClass(pos);
            }else{
                result=host.getEditor().getStyleClass(pos-1);
            }
            return result;
        }else if(actionName.equals("COLOR")){	
            Color color=null;
            if (host.getCaret().hasSelection()) {
                // With a selection the lookup starts at the caret's mark instead of its position;
                // then, as elsewhere, the character before that point is read unless the point is
                // 0.
                pos=host.getCaret().getMark();
            }
            if (pos==0) {
                color=host.getEditor().getCharacterFormat(pos).getColor();
            }  else {
                color=host.getEditor().getCharacterFormat(pos-1).getColor();
            }
            if(color!=null){
                // Colors are returned as hex strings from ColorUtil; a null color gives null.
                return ColorUtil.toHex(color);
            }else{
                return null;
            }
        }else if(actionName.equals("HIGHLIGHTTEXT")){
            Color hcolor=null;
            if (host.getCaret().hasSelection()) {
                pos=host.getCaret().getMark();
            }
            if(pos==0){
                hcolor=host.getEditor().getCharacterFormat(pos).getBackgroundColor();
            }else{
                hcolor=host.getEditor().getCharacterFormat(pos-1).getBackgroundColor();
            }
            if(hcolor!=null){
                return ColorUtil.toHex(hcolor);
            } else{
                return null;
            }
        }    	
        return null;
    }
    
    public javax.swing.KeyStroke getDefaultKeyStroke(String actionName) {
        return host.getEditor().getDefaultKeyStroke(actionName);
    }
    
    //METHODS FOR HANDLING ACTIONS
    
    private void performClipboardAction(String actionName, java.awt.event.ActionEvent evt) throws Exception{
        // Handles cut, copy and the three paste variants after the usual cancel and busy checks.
        // Paste runs with or without a selection; the third argument to paste is true only for
        // PASTEPLAINTEXT and the fourth only for PASTEWITHFILTER. Cut and copy act only on a
        // selection, so without one nothing happens.
        Action action =host.getEditor().getAction(actionName);
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (host.isBusy()) {
            return ;
        }
        if ("PASTE".equals(actionName)) {
            host.getEditor().paste(selection.getStart(), selection.getLength(), false, false);
        }else if ("PASTEPLAINTEXT".equals(actionName)) {
            host.getEditor().paste(selection.getStart(), selection.getLength(), true, false);
        }else if ("PASTEWITHFILTER".equals(actionName)) {
            host.getEditor().paste(selection.getStart(), selection.getLength(), false, true);
        }else if (selection.hasSelection()) {
            if ("COPY".equals(actionName)) {
                host.getEditor().copy(selection.getStart(), selection.getLength());
            } else {
                host.getEditor().cut(selection.getStart(), selection.getLength());
            }
        }
    }
    
    /**
     * One undo or redo step per call, attempted only when the editor reports one available, so an
     * empty history is a no-op.
     */
    private void performUndoRedo(boolean isUndo, java.awt.event.ActionEvent evt) {
        Action action = null;
        if (isUndo) {
            action  = host.getEditor().getAction("UNDO");
        } else {
            action  = host.getEditor().getAction("REDO");
        }
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (isUndo) {
            if(host.getEditor().canUndo()){
                host.getEditor().undo(1);
            }
        } else {
            if(host.getEditor().canRedo()){
                host.getEditor().redo(1);
            }
        }
    }
    
    /**
     * Acts as a toggle. When the caret is already in a span, no dialog opens and applySpan
     * receives an empty style and false. Otherwise the span dialog receives the style classes and
     * returns a "class"; a non-empty class becomes the attribute text class="name", an empty one
     * yields a span without attributes. The busy flag and non-interactive panel bracket the whole
     * operation and are restored on every path.
     */
    private void insertSpan(java.awt.event.ActionEvent evt){
        if (host.isBusy()) {
            return ;
        }
        boolean isEnabled=!isSelected("INSERTSPAN");
        host.setBusy(true);
        setInteractive(false);
        String style="";
        if(isEnabled){
            Hashtable data=new Hashtable();
            
            data.put("classes",host.getEditor().getStyleClasses(false));
            
            Action action =host.getEditor().getAction("INSERTSPAN");
            action.putValue("EOPDATA", data);
            action.actionPerformed(evt);
            
            data=(Hashtable)action.getValue("EOPDATA");
            if (data==null) {
                setInteractive(true);
                host.setBusy(false);
                return;
            }
            //check if action is canceled
            if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
                setInteractive(true);
                host.setBusy(false);
                return;
            }
            // The dialog must return a "class" string; its text is placed between the quotes as
            // given, so note becomes class="note".
            if (((String)data.get("class")).length()>0) {
                style="class=\""+(String)data.get("class")+"\"";
            } else {
                style="";
            }
        }   
        host.getEditor().applySpan(selection.getStart(),selection.getLength(),style,isEnabled);
        setInteractive(true);
        host.setBusy(false);
    }
    
    /**
     * Offers the host's custom tags, each with its DTD-allowed attribute names, in the custom tag
     * dialog, which returns "tagName" and an "attributes" table. Only attributes the DTD allows
     * for the tag are kept, each encoded as name="value" plus a space; others are printed and
     * dropped. Example: {title=note, bogus=1} for a tag declaring only title gives title="note"
     * with a trailing space. Attribute order follows Hashtable enumeration, which is unspecified.
     */
    private void insertCustomTag(java.awt.event.ActionEvent evt){
        Vector allowedCustomtags=new Vector();
        Hashtable dialogData=new Hashtable();
        
        if ((host.getCustomTags() != null) && (!host.getCustomTags().isEmpty())) {
            // The tag names are the values of the host's custom tag table, not its keys.
            Enumeration cutsomTagsNames = host.getCustomTags().elements();
            if (cutsomTagsNames!=null) {
                while (cutsomTagsNames.hasMoreElements()) {
                    allowedCustomtags.addElement(cutsomTagsNames.nextElement());
                }
            }
        }
        Hashtable allowedAttributes=new Hashtable();
        for (int i=0; i<allowedCustomtags.size(); i++) {
            allowedAttributes.put(allowedCustomtags.elementAt(i),getAllowedAttributes((String)allowedCustomtags.elementAt(i)));
        }
        
        dialogData.put("customtags",allowedCustomtags);
        dialogData.put("allowedAttributes",allowedAttributes);
        dialogData.put("attributes",new Hashtable());
        Action action =host.getEditor().getAction("INSERTCUSTOMTAG");
        action.putValue("EOPDATA", dialogData);
        action.actionPerformed(evt);
        
        //get the data
        dialogData=(Hashtable)action.getValue("EOPDATA");
        //the user cancel the operation
        if (dialogData==null) {
            // The early exits restore interactivity and clear the busy flag, the same cleanup the
            // other dialog handlers use.
            setInteractive(true);
            host.setBusy(false);
            return;
        }
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            setInteractive(true);
            host.setBusy(false);
            return;
        }
        
        try{
            dialogData.remove("allowedAttributes");
        }catch(Exception ex){}
        
        String name =(String)dialogData.get("tagName");
        if(null == name){
            // A missing tag name is reported by printing a NullPointerException's trace without
            // throwing it, and the insert is abandoned.
            new NullPointerException("Custom tag name is not set").printStackTrace();
            setInteractive(true);
            host.setBusy(false);
            return;            
        }
        
        // Whether the tag is empty comes from the host's TagDefinition and travels as the string
        // "true" or "false"; an unknown name counts as not empty.
        TagDefinition tagDef=(TagDefinition)host.getTagDefinitions().get(name);
        String isEmpty = "false";
        if ((null != tagDef) && tagDef.isEmpty()) {
            isEmpty = "true";
        }
        
        String encodedAttrs="";
        Hashtable tmpAttributes=(Hashtable)dialogData.get("attributes");
        List allowedAttrs=getAllowedAttributes(name);
        Enumeration keys=tmpAttributes.keys();
        if(keys!=null){
            while(keys.hasMoreElements()){
                String att=(String)keys.nextElement();
                String value=new StringBuffer().append(att).append("=").append(tmpAttributes.get(att)).toString();
                if(allowedAttrs.contains(att)){
                    encodedAttrs += new StringBuffer().append(quoteAttribute(value)).append(" ").toString();
                }else{
                    System.out.println(new StringBuffer().append(att).append(" attribute is not allowed for ").append(name).append(" element").toString());
                }
            }
        }
        
        // The tag is placed over the caret range with the encoded attribute string, trailing space
        // included.
        host.getEditor().insertCustomTag(host.getCaret().getStart(),host.getCaret().getLength(),name,isEmpty,encodedAttrs);
    }
    
    /**
     * protect the attribute value with a quote if not already quoted
     */
    private String quoteAttribute(String attr) {
        // Splits at the first '=' only and adds a quote after it and at the end wherever one is
        // missing. Examples: a=b gives a="b"; a="b" is unchanged; a= gives a=""; a="b gives a="b";
        // b=c" gives b="c"; text with no '=' is returned as it is. Any exception also returns the
        // input unchanged.
        int index=attr.indexOf("=");
        int length=attr.length();
        if(index==-1){
            return attr;
        }
        StringBuffer buffer=new StringBuffer();
        try {
            buffer.append(attr.substring(0,index+1));
            if(index==length-1 || attr.charAt(index+1)!='"'){
                buffer.append('"');
            }
            buffer.append(attr.substring(index+1, length));
            if(attr.charAt(length-1)!='"'){
                buffer.append('"');
            }
        } catch (Exception ex) {
            return attr;
        } 
        return buffer.toString();
    }
    
    /**
     * Opens the find dialog, prefilled with selected text when the selection lies within one word.
     * Word bounds are taken at the selection start, or one character later when that character is
     * a space or char 160, and the end is clamped to the selection end. Example: bounds 10 to 20
     * with a selection from 12 to 18 clamp to 18, and the text from 10 to 18 is offered; bounds
     * ending at 15 prefill nothing.
     */
    private void showFindDialog(java.awt.event.ActionEvent evt){		
        Action action = host.getEditor().getAction("FIND");	   
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        
        String selected=null;
        if (host.isBusy()) {
            return ;
        }
        host.setBusy(true);
        setInteractive(false);
        if(selection.hasSelection()){
            int[] extent=new int[2];
            char character=host.getEditor().getChar(selection.getStart());
            // Starting the word lookup one character later skips a leading blank of either kind.
            if(character!=' '&&character!=(char)160){
                extent=host.getEditor().getWordBounds(selection.getStart(),true);
            } else {
                extent=host.getEditor().getWordBounds(selection.getStart()+1,true);
            }
            if(extent[1]>selection.getStart()+selection.getLength()){
                extent[1]=selection.getStart()+selection.getLength();
            }
            char bchar;
            CharType charType;
            for(int i =extent[0];i<extent[1];i++){
                bchar=host.getEditor().getChar(i);
                charType=host.getEditor().getCharType(i);
                // Each 'b' TEXT character, or space TEXT or IMAGE character, moves the start just
                // past it, so the last such character in the range decides where the offered text
                // begins.
                if((bchar=='b'&&charType==CharType.TEXT)||(bchar==' '&&(charType==CharType.TEXT||charType==CharType.IMAGE))){
                    extent[0]=i+1;
                }
            }
            // Text is offered only when the word found reaches the selection end; when it ends
            // earlier, nothing is prefilled.
            if(extent[1]>=selection.getStart()+selection.getLength()){
                selected=host.getEditor().getText(extent[0],extent[1]-extent[0]);
            }
        }
        Frame frame=host.getFrame();
        if (frame==null) {
            frame=new Frame();
        }
        
        Component dialog=host.getDialogFactory().createFindDialog(selected,host);
        dialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(frame, dialog);
        dialog.setVisible(true);
        if (dialog == null) {
            return;
        } else {
            if (dialog instanceof FindDialog || dialog instanceof ReplaceDialog) {
                // For find and replace dialogs the page document's trackFocus is off while
                // setInteractive moves focus back to the page, and on again afterwards.
                host.getPageDocument().trackFocus=false;
            }
            setInteractive(true);
            if (dialog instanceof FindDialog || dialog instanceof ReplaceDialog) {
                host.getPageDocument().trackFocus=true;
            }
            host.setBusy(false);
        }
    }
    
    /**
     * Toggles a bullet list on the selected paragraphs: when isSelected already reports this
     * action on, kind and style become NONE, removing the list; otherwise an unordered list with
     * the given style is set. Example: UNORDEREDLIST on any bullet list removes it, while
     * DISCUNORDEREDLIST on a square list switches it to disc.
     */
    private void applyUnorderedList(ListStyle style, String actionName, java.awt.event.ActionEvent evt){
        Action action =host.getEditor().getAction(actionName);
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (host.isBusy()) {
            return ;
        }
        ListKind kind=ListKind.UNORDERED;
        if(isSelected(actionName)){
            kind = ListKind.NONE;
            style = ListStyle.NONE;
        }
        host.getEditor().setList(selection.getStart(),selection.getLength(),kind,style);
    }
    
    /**
     * Same toggle for numbered lists: a matching list is removed, anything else becomes an ordered
     * list of the given style, which is NONE for the generic ORDEREDLIST.
     */
    private void applyOrderedList(ListStyle style, String actionName, java.awt.event.ActionEvent evt){
        Action action =host.getEditor().getAction(actionName);
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (host.isBusy()) {
            return ;
        }
        ListKind kind=ListKind.ORDERED;
        if(isSelected(actionName)){
            kind = ListKind.NONE;
            style = ListStyle.NONE;
        }
        host.getEditor().setList(selection.getStart(),selection.getLength(),kind,style);
    }
    
    /**
     * Indent changes, here and in decreaseIndent, apply to the selected range after the usual
     * cancel and busy checks.
     */
    private void increaseIndent(java.awt.event.ActionEvent evt){
        Action action =host.getEditor().getAction("INCINDENT");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (host.isBusy()) {
            return ;
        }
        host.getEditor().increaseIndent(selection.getStart(),selection.getLength());
    }
    
    private void decreaseIndent(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("DECINDENT");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (host.isBusy()) {
            return ;
        }
        host.getEditor().decreaseIndent(selection.getStart(), selection.getLength());
    }
   
    /**
     * Flips the bean's real-time spelling setting, taking the current value from isSelected.
     */
    private void toggleRealTimeSpellCheck(java.awt.event.ActionEvent evt){
        Action action =host.getEditor().getAction("AUTOSPELLCHECK");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (host.isBusy()) {
            return ;
        }
        host.getBean().setRealTimeSpellingEnabled(!isSelected("AUTOSPELLCHECK"));
    }
    
    /**
     * Enables or disables the editor UI; when enabling, the current page
     * gets the focus back.
     */
    private void setInteractive(boolean isInteractive) {
        // Any exception is swallowed, so callers that restore state after a dialog always continue
        // to their remaining cleanup.
        try {
            if (isInteractive) {
                host.getEditorPanel().setInteractive(true);
                host.getTabbedPane().getSelectedPage().requestFocus();
            } else {
                host.getEditorPanel().setInteractive(false);
            }
        } catch (Exception ex) {
        }
    }
    
    
    //helper for validating the length value of an attribute
    private String validateLength(String value)throws Exception{
        // Accepts a whole number or a whole-number percentage and returns the input as given,
        // percent sign included. A non-numeric value makes parseInt throw, and a percentage above
        // 100 throws a plain Exception. Examples: "80%" returns "80%", "250" returns "250", "120%"
        // and "12px" throw. Callers catch the exception and skip the attribute.
        String result=new String(value);
        int num;
        boolean isPercent=false;
        if(value.endsWith("%")){
            result=new String(value.substring(0,value.lastIndexOf("%")));
            isPercent=true;
        }
        num=Integer.parseInt(result);
        if(isPercent && num>100){
            throw new Exception();
        }
        return value;
    }
     
    
    /**
     * Loads an icon image, first as a classpath resource at "/" plus url and, when that yields
     * nothing, from the host's resource base plus url. The second attempt opens and closes a
     * stream first, so a missing file throws, is ignored, and leaves null. A MediaTracker then
     * waits until loading completes, so the call blocks its caller. When the JVM vendor string
     * matches the one tested, the browser privilege manager is asked for connect permission
     * beforehand; failures there are only printed.
     */
    public Image createImage(String url) {
        if (System.getProperty("java.vendor").equalsIgnoreCase("Netscape Communications Corporation")) {
            try {
                Class.forName("netscape.security.PrivilegeManager");
                PrivilegeManager.enablePrivilege("UniversalConnect");
            } catch(ClassNotFoundException e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        Image img = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            is = getClass().getResourceAsStream("/"+url);
            if (is!=null) {
                bis = new BufferedInputStream(is);
                // The whole resource is read until the end of the stream. An empty resource
                // leaves img null and sends loading to the URL fallback below.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int size;
                while ((size = bis.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }
                if (out.size()>0) {
                    img = Toolkit.getDefaultToolkit().createImage(out.toByteArray());
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
                bis.close();
            } catch(Exception e) {
            }
        }
        if(img==null){
            try {
                URL urlObj=new URL(host.getResourceBase()+url);
                urlObj.openStream().close();
                img = new ImageIcon(new URL(host.getResourceBase()+url)).getImage();
            } catch(Exception e) {
            }
        }
        // The tracker is tied to the bean component and waits only for ID 1, the single image
        // registered with it.
        MediaTracker tracker = new MediaTracker(host.getBean());
        tracker.addImage(img,1);
        
        try {
            tracker.waitForID(1);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        return img;
    }
     
    /**
     * Called from insertTable and insertTableDialog to set the default values
     * of the insert table dialog
     */
    private Hashtable[] buildTableAttributes() {
        // Returns three tables: [0] table attributes, [1] cell attributes, [2] dialog values such
        // as rowcount, colcount, caption and captionalign. Defaults are border 1, cellpadding 1,
        // cellspacing 2, empty align and 2 by 2 cells. A host default overrides only when
        // non-empty and valid: counts and border sizes must parse as integers, bgcolor must pass
        // Color.decode, widths and heights must pass validateLength. Example: table_numrows "3"
        // and table_numcols "x" give 3 rows and keep 2 columns.
        Hashtable[] data=new Hashtable[3];
        Hashtable tableAttrs=new Hashtable();
        Hashtable cellAttrs=new Hashtable();
        Hashtable htmlattrs=new Hashtable();
        Hashtable t=host.getTableDefaults();
        boolean isT=(t==null?false:true);
        tableAttrs.put("border","1");
        tableAttrs.put("cellpadding","1");
        tableAttrs.put("cellspacing","2");
        tableAttrs.put("align","");
        htmlattrs.put("colcount","2");
        htmlattrs.put("rowcount","2");
        
        if(isT){
            String value;
            // for each property check if it is != null and its length != 0
            if(((value=(String)t.get("table_align"))!=null)&&(value.length()!=0)){
                tableAttrs.put("align",value);
            }
            if(((value=(String)t.get("table_cellVAlign"))!=null)&&(value.length()!=0)){
                cellAttrs.put("valign",value);
            }
            String[] s1={"table_captionAlign","table_caption"};
            String[] s2={"captionalign","caption"};
            // The paired arrays map host keys to attribute names by index, so s1[i] feeds s2[i];
            // walking backwards changes nothing because each pair writes a different key.
            for(int i=s1.length-1;0<=i;i--){
                if(((value=(String)t.get(s1[i]))!=null)&&(value.length()!=0)){
                    htmlattrs.put(s2[i],value);
                }
            }
            
            String[] s3={"table_numrows","table_numcols"};
            String[] s4={"rowcount","colcount"};
            for(int i=s3.length-1;0<=i;i--){
                if(((value=(String)t.get(s3[i]))!=null)&&(value.length()!=0)){
                    try{
                        Integer.parseInt(value);
                        htmlattrs.put(s4[i],value);
                    }catch(Exception ex){}
                }
            }
            
            if(((value=(String)t.get("table_bgcolor"))!=null)&&(value.length()!=0)){
                try{
                    Color.decode(value);
                    tableAttrs.put("bgcolor",value);
                }catch(Exception ex){}
            }
            
            String[] s={"table_borderwidth","table_cellPadding","table_cellSpacing"};
            String[] p={"border","cellpadding","cellspacing"};
            for(int i=s.length-1;0<=i;i--){
                if(((value=(String)t.get(s[i]))!=null)&&(value.length()!=0)){
                    try{
                        Integer.parseInt(value);
                        tableAttrs.put(p[i],value);
                    }catch(Exception ex){}
                }
            }
            if(((value=(String)t.get("table_overallwidth"))!=null)&&(value.length()!=0)){
                try{
                    tableAttrs.put("width",validateLength(value));
                }catch(Exception ex){
                }
            }
            
            String[] s2d={"table_rowheight","table_colwidth"};
            String[] p2d={"height","width"};
            for(int i=s2d.length-1;0<=i;i--){
                if(((value=(String)t.get(s2d[i]))!=null)&&(value.length()!=0)){
                    try{
                        cellAttrs.put(p2d[i],validateLength(value));
                    }catch(Exception ex){
                    }
                }
            }
        }
        data[0]=tableAttrs;
        data[1]=cellAttrs;
        data[2]=htmlattrs;
        return data;
    }
    
    /**
     * Inserts a table at the selection straight from the defaults, with no dialog; row and column
     * counts are stored as strings and parsed here. Failures are printed.
     */
    private void insertTable(java.awt.event.ActionEvent evt){
        Action action =host.getEditor().getAction("INSERTTABLE");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        try{
            Hashtable[] data=buildTableAttributes();
            Hashtable tableAttrs=data[0];
            Hashtable cellAttrs=data[1];
            Hashtable htmlattrs=data[2];
            int cols =Integer.parseInt((String)htmlattrs.get("colcount"));
            int rows =Integer.parseInt((String)htmlattrs.get("rowcount"));
            String caption=(String)htmlattrs.get("caption");
            String captionAlign=(String)htmlattrs.get("captionalign");
            host.getEditor().insertTable(selection.getStart(), selection.getLength(),tableAttrs,cellAttrs, rows, cols, caption, captionAlign);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Hands the defaults to the insert-table dialog together with the DTD attribute names allowed
     * for table, td and th, then inserts using the table, cell, caption and size values that come
     * back. A null result or a cancelled Action ends without change.
     */
    private void insertTableDialog(java.awt.event.ActionEvent evt){
        try{
            Hashtable[] data=buildTableAttributes();
            Hashtable htmlattrs=data[2];
            Hashtable tableAttrs=data[0];
            Hashtable cellAttrs=data[1];
            htmlattrs.put("tableattributes",tableAttrs);
            htmlattrs.put("tableAllowedAttributes",getAllowedAttributes("table"));
            htmlattrs.put("cellattributes",cellAttrs);
            Hashtable cellAllowedAttributes=new Hashtable();
            cellAllowedAttributes.put("td",getAllowedAttributes("td"));
            cellAllowedAttributes.put("th",getAllowedAttributes("th"));
            htmlattrs.put("cellAllowedAttributes",cellAllowedAttributes);
            //pass the default data to the dialog action
            Action action =host.getEditor().getAction("INSERTTABLEDIALOG");
            action.putValue("EOPDATA", htmlattrs);	    
            action.actionPerformed(evt);
            //get the data
            htmlattrs=(Hashtable)action.getValue("EOPDATA");
            //the user cancel the operation
            if (htmlattrs==null) {
                return;
            }
            //check if action is canceled
            if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
                return ;
            }
            tableAttrs=(Hashtable)htmlattrs.get("tableattributes");
            cellAttrs=(Hashtable)htmlattrs.get("cellattributes");
            String caption=(String)htmlattrs.get("caption");
            String captionAlign=(String)htmlattrs.get("captionalign");
            int cols =Integer.parseInt((String)htmlattrs.get("colcount"));
            int rows =Integer.parseInt((String)htmlattrs.get("rowcount"));
            if(htmlattrs.get("colcount")==null || htmlattrs.get("rowcount")==null){
                new NullPointerException("Custom dialog required attribute is not set").printStackTrace();
                return;
            }
            try{
                cols =Integer.parseInt((String)htmlattrs.get("colcount"));
                rows =Integer.parseInt((String)htmlattrs.get("rowcount"));	        
            }catch(Exception ex){
            }
            host.getEditor().insertTable(selection.getStart(), selection.getLength(),tableAttrs,cellAttrs,rows, cols, caption, captionAlign);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Asks the row/column dialog in mode 1; an "insertrowcol" answer of 2 passes before as false,
     * any other value passes true. insertColumn uses mode 2 with the same answer rule.
     */
    private void insertRow(java.awt.event.ActionEvent evt){
        Hashtable data=new Hashtable();
        data.put("dialogmode",new Integer(1));
        Action action =host.getEditor().getAction("INSERTROW");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);
        data=(Hashtable)action.getValue("EOPDATA");	
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (data != null) {
            boolean before = ((Integer)data.get("insertrowcol")).intValue() != 2;
            try {
                host.getEditor().insertRow(selection.getStart(),before);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void insertColumn(java.awt.event.ActionEvent evt){
        Hashtable data=new Hashtable();
        data.put("dialogmode",new Integer(2));
        Action action =host.getEditor().getAction("INSERTCOLUMN");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);
        data=(Hashtable)action.getValue("EOPDATA");	
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (data != null) {
            boolean before = ((Integer)data.get("insertrowcol")).intValue() != 2;
            try {
                host.getEditor().insertColumn(selection.getStart(),before);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * In view 1 the page document selects its whole text; otherwise the editor selects everything.
     */
    private void selectAll(java.awt.event.ActionEvent evt){
        Action action = host.getEditor().getAction("SELECTALL");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (host.getTabbedPane().getSelectedView() == 1) {
            host.getPageDocument().selectAll();
        } else {
            host.getEditor().selectAll();
        }
    }
    
    /**
     * Shows the editor's context menu at the location the editor reports, relative to the editor
     * panel; the editor's menu must be a SpellCheckContextMenu for the cast to succeed.
     */
    private void showContextMenu(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("CONTEXTMENU");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        Point position = host.getEditor().getContextMenuLocation();
        SpellCheckContextMenu menu =(SpellCheckContextMenu)host.getEditor().getContextMenu();
        menu.showMenu(host.getEditorPanel(),position.x,position.y);
    }
    
    /**
     * Toggles alignment: requesting the alignment already in effect sends StyleEntry.NONE,
     * clearing it, otherwise the matching alignment is set. Example: ALIGNCENTER on a centered
     * paragraph removes the alignment.
     */
    private void setAlignment(String cmdName, java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction(cmdName);
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        StyleEntry alignment = StyleEntry.NONE;
        if (!isSelected(cmdName)) {
            if (cmdName.equals("ALIGNLEFT")) {
                alignment=StyleEntry.LEFT;
            } else if (cmdName.equals("ALIGNCENTER")) {
                alignment=StyleEntry.CENTER;
            } else if (cmdName.equals("ALIGNRIGHT")) {
                alignment=StyleEntry.RIGHT;
            } else if (cmdName.equals("ALIGNJUSTIFY")) {
                alignment=StyleEntry.JUSTIFY;
            }
        }
        host.getEditor().setAlignment(selection.getStart(), selection.getLength(), alignment);
    }    
    //END OF METHODS FOR HANDLING ACTIONS
    
    private void applySelectedValue(String cmdName, String value, java.awt.event.ActionEvent evt) {
        // Refreshes selection from the editor's caret first, then uses the character format at the
        // caret as the base to modify. Font face "[Default]" in any letter case, or null, clears
        // the family; a font size that is not an integer becomes 0; paragraph names map through
        // toParagraphStyle; for STYLESHEET everything up to the first dot is dropped, so "p.intro"
        // and "intro" both set class intro, while null passes through unchanged.
        selection=host.getEditor().getCaret();
        CharacterFormat format=host.getEditor().getCharacterFormat(selection.getPosition());
        String actionCmd=null;
        
        if(cmdName.equals("FONTTYPE")){  
            actionCmd="CmdFontSelect";
            if (value!=null&&!value.equalsIgnoreCase("[Default]")) {
                format.setFontFamily(value);
            } else {
                format.setFontFamily(null);
            }
            host.getEditor().applyFontCommand(actionCmd,value,format);
        }else if(cmdName.equals("FONTSIZE")){  
            actionCmd="CmdFontSize";
            try{
                format.setFontSize(new Integer(value).intValue());
            }catch(NumberFormatException e){
                format.setFontSize(0);
            }
            host.getEditor().applyFontCommand(actionCmd,value,format);
        }else if(cmdName.equals("PARAGRAPHSTYLE")){ 
            ParagraphStyle style = toParagraphStyle(value);
            host.getEditor().setParagraphStyle(selection.getStart(),selection.getLength(),style);
        }else if(cmdName.equals("STYLESHEET")){
            if(value!=null){
                value=value.substring(value.indexOf(".")+1);
            }
            host.getEditor().setStyleClass(selection.getStart(), selection.getLength(), value);
        }
    }	
    
    /**
     * Maps a style name to ParagraphStyle ignoring case, for example "h2" to H2; unrecognized
     * names give null, which applySelectedValue passes on to setParagraphStyle.
     */
    private ParagraphStyle toParagraphStyle(String value) {
        if (value.equalsIgnoreCase("H1")) {
            return ParagraphStyle.H1;
        } else if (value.equalsIgnoreCase("H2")) {
            return ParagraphStyle.H2;
        } else if (value.equalsIgnoreCase("H3")) {
            return ParagraphStyle.H3;
        } else if (value.equalsIgnoreCase("H4")) {
            return ParagraphStyle.H4;
        } else if (value.equalsIgnoreCase("H5")) {
            return ParagraphStyle.H5;
        } else if (value.equalsIgnoreCase("H6")) {
            return ParagraphStyle.H6;
        } else if (value.equalsIgnoreCase("DIV")) {
            return ParagraphStyle.DIV;
        } else if (value.equalsIgnoreCase("NONE")) {
            return ParagraphStyle.NONE;
        } else if (value.equalsIgnoreCase("PRE")) {
            return ParagraphStyle.PRE;
        } else if (value.equalsIgnoreCase("STANDARD")) {
            return ParagraphStyle.STANDARD;
        } else {
            return null;
        }
    }
    
    private void insertLink(java.awt.event.ActionEvent evt) {
        CharType charType=host.getEditor().getCharType(selection.getStart());
        //create a new link
        if (charType!=CharType.LINK&&
            charType!=CharType.TEXT) {
            Action action =host.getEditor().getAction("LINK");
            try{
                Hashtable hyperData=new Hashtable();
                hyperData.put("bookmarks", host.getEditor().getBookmarks());
                hyperData.put("allowedAttributes", getAllowedAttributes("a"));
                Hashtable attrs=new Hashtable();
                attrs.put(Styles.HtmlAttribute.HREF,"http://");
                hyperData.put("attributes",attrs);
                action.putValue("EOPDATA", hyperData);
                action.actionPerformed(evt);
                hyperData=(Hashtable)action.getValue("EOPDATA");
                if(hyperData==null){
                    return;
                }
                //check if action is canceled
                if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
                    return ;
                }
                if(hyperData.get("attributes")!=null){
                    Hashtable attributes=(Hashtable)hyperData.get("attributes");
                    //clean up
                    try{
                        hyperData.remove("allowedAttributes");
                    }catch(Exception ex){}
                    host.getEditor().insertLink(selection.getStart(), selection.getLength(),attributes);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }   
            //edit the existing link
        }else{
            Action action =host.getEditor().getAction("LINKPROPERTIES");
            Hashtable hyperData=new Hashtable();
            hyperData.put("edit", "true");
            hyperData.put("bookmarks", host.getEditor().getBookmarks());
            hyperData.put("allowedAttributes", getAllowedAttributes("a"));
            hyperData.put("attributes",host.getEditor().getLinkAttributes(selection.getStart()));
            action.putValue("EOPDATA", hyperData);
            action.actionPerformed(evt);		 
            hyperData=(Hashtable)action.getValue("EOPDATA");
            //the user has presses cancel
            if(hyperData==null){
                return;
            }
            //check if action is canceled
            if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
                return ;
            }
            if(hyperData.get("attributes")!=null){
                Hashtable attributes=(Hashtable)hyperData.get("attributes");
                //clean up
                try{
                    hyperData.remove("allowedAttributes");
                }catch(Exception ex){}
                host.getEditor().setLinkAttributes(selection.getStart(), attributes);
            }
        }   
    }
    
    /**
     * Same split as insertLink: a LINK or TEXT character edits the bookmark at the selection start
     * through BOOKMARKPROPERTIES, anything else inserts a new one starting from an empty attribute
     * table.
     */
    private void insertBookmark(java.awt.event.ActionEvent evt) {
        CharType charType=host.getEditor().getCharType(selection.getStart());
        if (charType!=CharType.LINK&&
            charType!=CharType.TEXT) {
            Action action =host.getEditor().getAction("BOOKMARK");
            Hashtable bookmarkData=new Hashtable();
            bookmarkData.put("bookmarks", host.getEditor().getBookmarks());
            bookmarkData.put("allowedAttributes", getAllowedAttributes("a"));
            
            bookmarkData.put("attributes",new Hashtable());
            action.putValue("EOPDATA", bookmarkData);
            action.actionPerformed(evt);
            bookmarkData=(Hashtable)action.getValue("EOPDATA");
            if(bookmarkData==null){
                return;
            }
            //check if action is canceled
            if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
                return ;
            }
            //clean up
            try{
                bookmarkData.remove("allowedAttributes");
            }catch(Exception ex){}
    	  	
            Hashtable attributes=(Hashtable)bookmarkData.get("attributes");
            host.getEditor().insertBookmark(selection.getStart(),selection.getLength(),attributes);    	
    		
        }else{			
            Action action =host.getEditor().getAction("BOOKMARKPROPERTIES");
            Hashtable bookmarkData=new Hashtable();
            bookmarkData.put("edit", "true");
            bookmarkData.put("bookmarks", host.getEditor().getBookmarks());
            bookmarkData.put("allowedAttributes", getAllowedAttributes("a"));
            bookmarkData.put("attributes",host.getEditor().getBookmarkAttributes(selection.getStart()));
            action.putValue("EOPDATA", bookmarkData);
            action.actionPerformed(evt);		 
            bookmarkData=(Hashtable)action.getValue("EOPDATA");
            if(bookmarkData==null){
                return;
            }
            //check if action is canceled
            if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
                return ;
            }
            //clean up
            try{
                bookmarkData.remove("allowedAttributes");
            }catch(Exception ex){}
            Hashtable attributes=(Hashtable)bookmarkData.get("attributes");
            host.getEditor().setBookmarkAttributes(selection.getStart(),attributes);    
        }
    }
     
    private void changeCase(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("CHANGECASE");
        Hashtable caseData=new Hashtable();
        action.putValue("EOPDATA",caseData);
        action.actionPerformed(evt);
        caseData=(Hashtable)action.getValue("EOPDATA");
        if(caseData==null){
            return;
        }
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        // A missing "mode" is passed to changeCase as -1.
        int mode=caseData.get("mode")==null?-1:((Integer) caseData.get("mode")).intValue();
        host.getEditor().changeCase(selection.getStart(), selection.getLength(),mode);
    }	
    
    /**
     * Saves the editor's HTML to a local file picked in the host's save chooser. The chosen filter
     * adds an extension when the name lacks it: XmlFileFilter gives .xml, XhtmlFileFilter .xhtml,
     * HtmFileFilter .htm unless the name already ends in .htm or .html; the combined
     * HtmlFileFilter adds nothing. Example: "page" with HtmFileFilter becomes "page.htm". An
     * existing file is overwritten only after a Yes in the confirmation. FileWriter writes in the
     * platform default encoding; failures are printed.
     */
    private void saveAs(java.awt.event.ActionEvent evt){
    	host.getEditor().getAction("SAVEAS");
        JFileChooser fc = host.getSaveFileChooser();
        int choosed=fc.showSaveDialog(host.getBean());
        if(JFileChooser.APPROVE_OPTION==choosed){
            try {
                File f=fc.getSelectedFile();
                if(!f.getName().endsWith(".xml") && fc.getFileFilter() instanceof XmlFileFilter){
                    f=new File(f.getAbsolutePath()+".xml");
                }
                if(!f.getName().endsWith(".xhtml") && fc.getFileFilter() instanceof XhtmlFileFilter){
                    f=new File(f.getAbsolutePath()+".xhtml");
                }
                if(!f.getName().endsWith(".htm") && !f.getName().endsWith(".html") && fc.getFileFilter() instanceof HtmFileFilter){
                    f=new File(f.getAbsolutePath()+".htm");
                }
                if(f.exists() && JOptionPane.showConfirmDialog(host.getBean(),
                                                               f.getAbsolutePath()+" "+host.getResources().getString("SAVE_CONFIRM1")+"\n"
                                                               +host.getResources().getString("SAVE_CONFIRM2"), host.getResources().getString("SAVE_CONFIRM_TTL"),
                                                               JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION){
                    return;
                }
                FileWriter fw=new FileWriter(f);
                try {
                    String xhtml=host.getBean().getHTMLData();
                    fw.write(xhtml);
                } finally {
                    fw.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }    
    
    private void loadDocument(String action, java.awt.event.ActionEvent evt) throws Exception{
        if(!host.getEditor().canLoad()){
            return ;
        }
        Hashtable hmUrl=new Hashtable();
        hmUrl.put("url","http://");
        Action actiond=host.getEditor().getAction(action);
        actiond.putValue("EOPDATA",hmUrl);	    
        actiond.actionPerformed(evt);
        hmUrl=(Hashtable)actiond.getValue("EOPDATA");
        if(hmUrl==null){
            return;
        }
        //check if action is canceled
        if (actiond.getValue("cancelaction")!=null&&actiond.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }	 	             
        if (hmUrl.get("url") == null) {
            new NullPointerException("Custom dialog required attribute is not set").printStackTrace();
            return;
        }
        String url=(String)hmUrl.get("url");
        
        url = url.trim();
        
        try {
            String result="";
            if(host.getTabbedPane().getSelectedView() == 0) {
                result = host.getEditor().loadContent(url, host.getEncoding());
                loadUrl(url,result);
            } else if (host.getTabbedPane().getSelectedView() == 1) {
                host.getPageDocument().loadUrl(url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            host.getEditorPanel().setInteractive(true);
            throw ex;
        }
        host.getEditorPanel().setInteractive(true);
    }
    
    /**
     * Returns a table holding the picked file as a file URL string under "url", or null when the
     * user cancels or the conversion fails; the OPENFILE branch of UIAction uses it as the dialog
     * result.
     */
    Hashtable chooseFileUrl(){  
        Hashtable hashtable = null;
        JFileChooser fc = host.getOpenFileChooser();
        int choosed=fc.showOpenDialog(host.getBean());
        if(JFileChooser.APPROVE_OPTION==choosed){
            try {
                File f=fc.getSelectedFile();
                hashtable = new Hashtable();
                hashtable.put("url",f.toURL().toString());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
        return hashtable;
    }
    
    /**
     * Installs loaded content, running the host filter first when enabled. confirmReset(true)
     * clears the current document without asking. If the content handler's mode is "always", it
     * processes the content and the repair path runs; the repaired text, or empty text when repair
     * returns null, is installed instead. If repair also fails, content is disabled, the filtered
     * text goes into the source view and an error dialog shows the message.
     */
    private void loadUrl(String url, String content) {
        if (null==url&&null==content) {
            return;
        }
        if(host.isFilterEnabled()){
            content=host.getEditor().filterContent(content);
        }
        String stored=content;
        if(confirmReset(true)){
            try {
                if (host.getContentHandler() != null && host.getContentHandler().getMode().equals("always")) {
                    host.getContentHandler().process(content);
                    // Throwing here is how the "always" mode reaches the repair branch in the
                    // catch below.
                    throw new Exception();
                }
                host.getEditor().setDocument(url,content,false,true);
            } catch (Exception ex) {
                try {
                    String newcont = host.getContentHandler().repair(content,ex.getMessage());
                    if (newcont == null) {
                        newcont = "";
                    }
                    host.getEditor().setDocument(url,newcont,false,true);
                } catch(Exception ex2) {
                    host.getEditorPanel().setContentEnabled(false);
                    restoreContent(url,stored);
                    host.getDialogFactory().showErrorDialog(host, ex2.getMessage());
                    host.getEditorPanel().setInteractive(true);
                    return;
                }
            }    
        }
    }
    
    /**
     * Only when the host has a source view, switches to it and hands the page the url and text;
     * any error is ignored.
     */
    private void restoreContent(String url, String sourceText) {
        try {
            if(host.hasSourceView()) {
                host.getTabbedPane().selectView(1);
                ((PageDocument)host.getTabbedPane().getSelectedPage()).restoreSource(url, sourceText);
            }
        } catch(Exception ex) {
        }
    }
    
    /**
     * Inserts an image from the image dialog's attributes. Width and height default to -1 and
     * border to 0 when absent or empty; a non-numeric value throws and is rethrown to doAction.
     * src and alt must both be present, though alt may be empty; an empty src inserts nothing.
     * Example: width "120", height "" and border "" give 120, -1 and 0.
     */
    private void insertImage(java.awt.event.ActionEvent evt) throws Exception {
        try{
            Hashtable data=new Hashtable();
            data.put("allowedAttributes", getAllowedAttributes("img"));
            data.put("attributes", new Hashtable());
            Action action=host.getEditor().getAction("IMAGE");
            action.putValue("EOPDATA",data);
            action.actionPerformed(evt);
            data=(Hashtable)action.getValue("EOPDATA");
            if(data==null)return;
            //check if action is canceled
            if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
                return ;
            }
            //clean up
            try{
                data.remove("allowedAttributes");
            }catch(Exception ex){}
            
            if(data.get("attributes")==null){
                return ;
            }
            
            Hashtable attributes=(Hashtable)data.get("attributes");
            String wStr=(String)attributes.get(Styles.HtmlAttribute.WIDTH);
            int w=-1;
            if(wStr!=null&&wStr.length()!=0){
                w=Integer.parseInt(wStr);
            }
            String hStr=(String)attributes.get(Styles.HtmlAttribute.HEIGHT);
            int h=-1;
            if(hStr!=null&&hStr.length()!=0){
                h=Integer.parseInt(hStr);
            }
            String bwStr=(String)attributes.get(Styles.HtmlAttribute.BORDER);
            int bw=0;
            if(bwStr!=null&&bwStr.length()!=0){
                bw=Integer.parseInt(bwStr);
            }
            String value=(String)attributes.get(Styles.HtmlAttribute.SRC);
            String altTxt=(String)attributes.get(Styles.HtmlAttribute.ALT);
            
            if(value==null||altTxt==null){
                new NullPointerException("Custom dialog required attribute is not set").printStackTrace();
                return;
            }
            if(value.length()!=0){
                host.getEditor().insertImage(selection.getStart(),selection.getLength(),value,w,h,altTxt,bw,attributes);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex; 
        }
    }
     
    /**
     * Reads the current bold state, writes its negation into the caret's CharacterFormat and asks
     * the editor to apply the toggle with the new state; italic, underline, strikethrough,
     * subscript and superscript below follow the same pattern under the usual cancel and busy
     * checks.
     */
    private void toggleBold(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("BOLD");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        CharacterFormat format =host.getEditor().getCharacterFormat(selection.getPosition());
        if (host.isBusy()) {
            return ;
        }
        boolean b=isSelected("BOLD");
        format.setBold(!b);
        host.getEditor().applyFontToggle("CmdFontBold",!b,format);
    }
    
    private void toggleItalic(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("ITALIC");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        CharacterFormat format =host.getEditor().getCharacterFormat(selection.getPosition());
        if (host.isBusy()) {
            return ;
        }
        boolean b=isSelected("ITALIC");
        format.setItalic(!b);
        host.getEditor().applyFontToggle("CmdFontItalic",!b,format);
    }
    
    private void toggleUnderline(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("UNDERLINE");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        CharacterFormat format =host.getEditor().getCharacterFormat(selection.getPosition());
        if (host.isBusy()) {
            return ;
        }
        boolean b=isSelected("UNDERLINE");
        format.setUnderline(!b);
        host.getEditor().applyFontToggle("CmdFontUnderline",!b,format);
    }
    
    private void toggleStrikethrough(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("STRIKETHROUGH");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        CharacterFormat format =host.getEditor().getCharacterFormat(selection.getPosition());
        if (host.isBusy()) {
            return ;
        }
        format.setStrikethrough(!isSelected("STRIKETHROUGH"));
        host.getEditor().applyFontToggle("CmdFontStrikeThrough",!isSelected("STRIKETHROUGH"),format);
    }
    
    private void toggleSubscript(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("SUBSCRIPT");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        CharacterFormat format =host.getEditor().getCharacterFormat(selection.getPosition());
        if (host.isBusy()) {
            return ;
        }
        // Subscript switches vertical alignment between 1 and 0 and superscript between 2 and 0;
        // both write the same field, so turning one on replaces the other in the format.
        if(isSelected("SUBSCRIPT")){
            format.setVerticalAlign(0);
        }else{
            format.setVerticalAlign(1);
        }
        host.getEditor().applyFontToggle("CmdFontSubScript",!isSelected("SUBSCRIPT"),format);
    }
    
    private void toggleSuperscript(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("SUPERSCRIPT");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        CharacterFormat format =host.getEditor().getCharacterFormat(selection.getPosition());
        if (host.isBusy()) {
            return ;
        }
        if(isSelected("SUPERSCRIPT")){
            format.setVerticalAlign(0);
        }else{
            format.setVerticalAlign(2);
        }
        host.getEditor().applyFontToggle("CmdFontSuperScript",!isSelected("SUPERSCRIPT"),format);
    }
    
    /**
     * Starts an empty document while the host is marked busy. In view 0 resetDocument asks for
     * confirmation and creates a new document; in view 1, after a confirmation only when the host
     * requires one, the source page is emptied with the editor's base URL kept, and both page and
     * editor are marked unmodified.
     */
    private void newDocument(java.awt.event.ActionEvent evt){
        Action action =host.getEditor().getAction("NEW");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (host.isBusy()) {
            return ;
        }
        host.setBusy(true);
        //ask user if he/she wants to save
        EditorTabbedPane editorTabbedPane = host.getTabbedPane();
        PageDocument doc = host.getPageDocument();
         
        if(editorTabbedPane.getSelectedView()==0){        
            resetDocument(false, true);
        } else if(editorTabbedPane.getSelectedView()==1){
            BaseDialog dialog = host.getDialogFactory().createConfirmDialog();
            boolean isConfirm = true;
            //ask only when the host requires a confirmation
            if (host.isConfirmReset()) {
                isConfirm = dialog.isConfirmed();
            }
            if(isConfirm){
                String source = "";
                doc.setSource(source,host.getEditor().getBaseUrl());
                doc.setModified(false);
                host.getEditor().setModified(false);
            }
        }
        host.setBusy(false);
    }
    
    //  resets the document without asking the user when autoReset is true
    boolean confirmReset(boolean autoReset) {
        // Returns whether the reset happened, which is always true when autoReset is true.
        return resetDocument(autoReset, false);
    }
    
    //  asks the user (unless autoReset is true) and resets the document
    //  reset = true: a new empty document is created instead of clearing the current one
    boolean resetDocument (boolean autoReset, boolean reset) {
         // The confirmation is skipped when autoReset is true or the host does not require one.
         // During the reset real-time spelling is suspended and undo disabled, so the reset is not
         // recorded as an undoable edit; both are restored afterwards and listeners are notified.
         // Returns whether the reset was confirmed.
         BaseDialog dialog = host.getDialogFactory().createConfirmDialog();
         boolean isConfirm = true;
         //ask only when the host requires a confirmation
         if (!autoReset) {
            if(host.isConfirmReset()) {
                isConfirm = dialog.isConfirmed();
            }
        }
        if (isConfirm){
            boolean mode = host.isAutoSpellCheckActive();
            if(mode){
                host.setAutoSpellCheckActive(false);
            }
            try {
                boolean oldUndoFl=host.getEditor().isUndoEnabled();
                host.getEditor().setUndoEnabled(false);
                if (reset) {
                    host.getEditor().initDocument((String)null,host.getEditor().getBaseUrl());
                } else {
                    host.getEditor().clearDocument();
                }
                if (host.getPageDocument()!=null) {
                    host.getPageDocument().setModified(false);
                }
                host.getEditor().setUndoEnabled(oldUndoFl);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (mode) {
                host.setAutoSpellCheckActive(true);
            }
            fireStateChanged(new UIProxyStateEvent(this));
        }
        return isConfirm;
    }
    
    /**
     * Opens the color dialog centered on the bean: with the bean at screen (100, 200) and size 600
     * by 400, the location is (400, 400). The current color is offered unless it is a string, in
     * which case the editor default is offered. When the host allows custom colors only, the
     * dialog's custom color list is saved back. Cancel or a null result leaves the text unchanged.
     */
    private void chooseTextColor(java.awt.event.ActionEvent evt){
        Hashtable data=new Hashtable();
        Point location=new Point();
        location.x = host.getBean().getLocationOnScreen().x + host.getBean().getSize().width / 2;
        location.y = host.getBean().getLocationOnScreen().y + host.getBean().getSize().height / 2;
        Object color = host.getEditor().getCharacterFormat(selection.getPosition()).getColor();
        if (color instanceof String) {
            color = host.getEditor().getDefaultColor();
        } 
        data.put("location",location);
        data.put("standardcolors",host.getStandardColors());
        data.put("customcolors", host.getCustomColors());
        data.put("automaticcolorenabled", Boolean.TRUE);
        data.put("customcolorsonly", host.isCustomColorsOnly());
        if (color != null) {
            data.put("color", color);
        }
        Action action =host.getEditor().getAction("COLOR");
        action.putValue("EOPDATA", data);
        setInteractive(false);
        action.actionPerformed(evt);
        data=(Hashtable)action.getValue("EOPDATA");
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            setInteractive(true);
            return ;
        }
        if (data != null) {
            color = data.get("color");
            if (host.isCustomColorsOnly()) {
                host.setCustomColors((Vector)data.get("customcolors"));
            }
        }
        setInteractive(true);
        if(data==null){
            return;
        }
        CharacterFormat format=host.getEditor().getCharacterFormat(selection.getPosition());
        // The chosen color goes into the format and into the command, named "Automatic" when null
        // and by its hex value otherwise.
        format.setColor((Color)color);
        host.getEditor().applyColorCommand("CmdColorSelect",color==null?"Automatic":ColorUtil.toHex((Color) color),format, color);
    }

    /**
     * Same flow as chooseTextColor for the background color, applied with CmdBackgroundColor.
     */
    private void chooseHighlightColor(java.awt.event.ActionEvent evt){
        Hashtable data=new Hashtable();
        Point location=new Point();
        location.x = host.getBean().getLocationOnScreen().x + host.getBean().getSize().width / 2;
        location.y = host.getBean().getLocationOnScreen().y + host.getBean().getSize().height / 2;
        Object color = host.getEditor().getCharacterFormat(selection.getPosition()).getBackgroundColor();
        if (color instanceof String) {
            color = host.getEditor().getDefaultColor();
        } 
        data.put("location",location);
        data.put("standardcolors",host.getStandardColors());
        data.put("customcolors", host.getCustomColors());
        data.put("automaticcolorenabled", Boolean.TRUE);
        data.put("customcolorsonly", host.isCustomColorsOnly());
        if (color != null) {
            data.put("color", color);
        }
        Action action =host.getEditor().getAction("HIGHLIGHTTEXT");
        action.putValue("EOPDATA", data);
        setInteractive(false);
        action.actionPerformed(evt);
        data=(Hashtable)action.getValue("EOPDATA");
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            setInteractive(true);
            return ;
        }
        if (data != null) {
            color = data.get("color");
            if (host.isCustomColorsOnly()) {
                host.setCustomColors((Vector)data.get("customcolors"));
            }
        }
        setInteractive(true);
        if(data==null){
            return;
        }
        CharacterFormat format=host.getEditor().getCharacterFormat(selection.getPosition());
        format.setBackgroundColor((Color)color);
        host.getEditor().applyColorCommand("CmdBackgroundColor",color==null?"Automatic":ColorUtil.toHex((Color) color),format, color);
    }
    
    
    /**
     * Row deletion here, and column and table deletion below, act at the caret position; editor
     * failures are printed rather than propagated.
     */
    private void deleteRow(java.awt.event.ActionEvent evt){
        Action action =host.getEditor().getAction("DELETEROW");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        try {
            host.getEditor().deleteRow(selection.getPosition());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private void deleteColumn(java.awt.event.ActionEvent evt){
        Action action =host.getEditor().getAction("DELETECOLUMN");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        try {
            host.getEditor().deleteColumn(selection.getPosition());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteTable(java.awt.event.ActionEvent evt){
        Action action =host.getEditor().getAction("DELETETABLE");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        try {
            host.getEditor().deleteTable(selection.getPosition());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Allowed attributes are sent for both th and td so the dialog can switch the cell kind. A
     * cell type of 0 is reported as a header cell; a returned "headercell" of "true" makes the
     * cell a header, any other value or none a data cell.
     */
    private void editCellProperties(java.awt.event.ActionEvent evt) {
        Hashtable data=new Hashtable();
        Hashtable allowedAttributes=new Hashtable();
        allowedAttributes.put("th",getAllowedAttributes("th"));
        allowedAttributes.put("td",getAllowedAttributes("td"));
        data.put("allowedAttributes", allowedAttributes);
       
        data.put("customcolor", host.getCustomColors());
        if (host.getEditor().getCellType(selection.getPosition()) == 0) {
            data.put("headercell", "true");
        } else {
            data.put("headercell", "false");
        }
        data.put("attributes", host.getEditor().getCellAttributes(selection.getPosition()));
        Action action =host.getEditor().getAction("CELLPROPERTIES");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);
        data=(Hashtable)action.getValue("EOPDATA");
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (data != null) {
            //clean up
            try{
                data.remove("allowedAttributes");
            }catch(Exception ex){}
            boolean hcell = (data.get("headercell") != null && ((String)data.get("headercell")).equals("true")) ? true : false;
            Hashtable attributes = (Hashtable)data.get("attributes");
            host.getEditor().setCellProperties(selection.getPosition(), hcell, attributes);
        }
    }

    /**
     * dialogmode 2 selects the column variant of the shared properties dialog, while
     * editRowProperties sends 1; nothing changes unless the dialog returns an attribute table.
     */
    private void editColumnProperties(java.awt.event.ActionEvent evt) {
        Hashtable data=new Hashtable();
        Hashtable allowedAttributes=new Hashtable();
        allowedAttributes.put("th",getAllowedAttributes("th"));
        allowedAttributes.put("td",getAllowedAttributes("td"));
        data.put("allowedAttributes", allowedAttributes);
        
        data.put("dialogmode",new Integer(2));
        
        data.put("customcolor",host.getCustomColors());
        data.put("attributes",host.getEditor().getColumnAttributes(selection.getPosition()));
        Action action =host.getEditor().getAction("COLUMNPROPERTIES");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);
        data=(Hashtable)action.getValue("EOPDATA");
        if (data==null) {
            return;
        }
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (data.get("attributes") == null) {
            return ;
        }
        
        //clean up
        try{
            data.remove("allowedAttributes");
        }catch(Exception ex){}
        
        Hashtable attributes=(Hashtable)data.get("attributes");
        host.getEditor().setColumnAttributes(selection.getPosition(), attributes);
    }
    
    private void editRowProperties(java.awt.event.ActionEvent evt) {
        Hashtable data=new Hashtable();
        Hashtable allowedAttributes=new Hashtable();
        allowedAttributes.put("th",getAllowedAttributes("th"));
        allowedAttributes.put("td",getAllowedAttributes("td"));
        data.put("allowedAttributes", allowedAttributes);
        
        data.put("dialogmode",new Integer(1));
        
        data.put("customcolor",host.getCustomColors());
        data.put("attributes",host.getEditor().getRowAttributes(selection.getPosition()));
        Action action =host.getEditor().getAction("ROWPROPERTIES");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);
        data=(Hashtable)action.getValue("EOPDATA");
        if (data==null) {
            return;
        }
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (data.get("attributes") == null) {
            return ;
        }
        
        //clean up
        try{
            data.remove("allowedAttributes");
        }catch(Exception ex){}
        
        Hashtable attributes=(Hashtable)data.get("attributes");
        host.getEditor().setRowAttributes(selection.getPosition(), attributes);
    }
    
    /**
     * Caption and caption alignment are sent only when the table has them; the whole returned
     * table, with table and cell attributes, then goes to setTableProperties.
     */
    private void editTableProperties(java.awt.event.ActionEvent evt) {
        Hashtable data=new Hashtable();
        Hashtable allowedAttributes=new Hashtable();
        allowedAttributes.put("table",getAllowedAttributes("table"));
        allowedAttributes.put("th",getAllowedAttributes("th"));
        allowedAttributes.put("td",getAllowedAttributes("td"));
        data.put("allowedAttributes", allowedAttributes);
        
        data.put("customcolor",host.getCustomColors());
        data.put("tableAttributes",host.getEditor().getTableAttributes(selection.getPosition()));
        data.put("cellAttributes",host.getEditor().getTableCellAttributes(selection.getPosition()));
        if (host.getEditor().getCaption(selection.getPosition())!=null) {
            data.put("caption",host.getEditor().getCaption(selection.getPosition()));
        }
        if (host.getEditor().getCaptionAlign(selection.getPosition())!=null) {
            data.put("captionalign",host.getEditor().getCaptionAlign(selection.getPosition()));
        }
        Action action =host.getEditor().getAction("TABLEPROPERTIES");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);
        data=(Hashtable)action.getValue("EOPDATA");
        if (data==null) {
            return;
        }
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        //clean up
        try{
            data.remove("allowedAttributes");
        }catch(Exception ex){}
        
        host.getEditor().setTableProperties(selection.getPosition(), data);
    }
    
    /**
     * Edits the link at the caret position and never creates one; doAction calls it only where a
     * non-empty link URL exists.
     */
    private void editLinkProperties(java.awt.event.ActionEvent evt) {
        Hashtable data=new Hashtable();
        data.put("edit", "true");
        data.put("bookmarks", host.getEditor().getBookmarks());
        data.put("allowedAttributes", getAllowedAttributes("a"));
        data.put("attributes",host.getEditor().getLinkAttributes(selection.getPosition()));
        Action action =host.getEditor().getAction("LINKPROPERTIES");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);		 
        data=(Hashtable)action.getValue("EOPDATA");
        if (data==null) {
            return;
        }
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (data.get("attributes")==null) {
            return ;
        }
        Hashtable attributes=(Hashtable)data.get("attributes");
        //clean up
        try{
            data.remove("allowedAttributes");
        }catch(Exception ex){}
        
        host.getEditor().setLinkAttributes(selection.getPosition(), attributes);			
    }
    
    /**
     * Works through getImageAttributes and setImageAttributes, the path doAction takes for TEXT
     * characters; editImage below handles image characters through the element-level calls.
     */
    private void editImageProperties(java.awt.event.ActionEvent evt) {
        Hashtable data=new Hashtable();
        data.put("edit", "true");
        data.put("bookmarks", host.getEditor().getBookmarks());
        data.put("allowedAttributes", getAllowedAttributes("img"));
        data.put("attributes",host.getEditor().getImageAttributes(selection.getPosition()));
        Action action =host.getEditor().getAction("IMAGEPROPERTIES");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);		 
        data=(Hashtable)action.getValue("EOPDATA");
        if (data==null) {
            return;
        }
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (data.get("attributes")==null) {
            return ;
        }
        Hashtable attributes=(Hashtable)data.get("attributes");
        //clean up
        try{
            data.remove("allowedAttributes");
        }catch(Exception ex){}
        
        host.getEditor().setImageAttributes(selection.getPosition(), attributes);     
    }
    /**
     * Uses the same IMAGEPROPERTIES action and dialog as editImageProperties, but on the image
     * element at the caret. When the returned "del" entry is the string "true", the single
     * character at the caret is deleted instead of updated.
     */
    private void editImage(java.awt.event.ActionEvent evt){
        Hashtable data=new Hashtable();
        data.put("edit", "true");
        data.put("allowedAttributes", getAllowedAttributes("img"));
        data.put("attributes",host.getEditor().getImageElementAttributes(selection.getPosition()));
        Action action =host.getEditor().getAction("IMAGEPROPERTIES");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);		 
        data=(Hashtable)action.getValue("EOPDATA");
        if (data==null) {
            return;
        }
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        //clean up
        try{
            data.remove("allowedAttributes");
        }catch(Exception ex){}
        
        if (data.get("attributes")==null) {
            return ;
        }
        Hashtable attributes=(Hashtable)data.get("attributes");
        if(data.get("del")=="true")
            host.getEditor().delete(selection.getPosition(),1);
        else
            host.getEditor().setImageElementAttributes(selection.getPosition(), attributes);		
    }
    
    
    /**
     * Sends the editor's tag data for pos to the tag dialog, adding the DTD attribute names when
     * the data names the tag, then writes the whole returned table back through setTagAttributes.
     * pos can differ from the caret, as chosen in doAction.
     */
    private void editTagProperties(java.awt.event.ActionEvent evt, int pos) {
        Hashtable data = host.getEditor().getTagData(pos);
        if (data.get("name")!=null) {
            data.put("allowedAttributes", getAllowedAttributes((String)data.get("name")));
        }	
        Action action =host.getEditor().getAction("TAGPROPERTIES");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);		 
        data=(Hashtable)action.getValue("EOPDATA");
        if (data==null) {
            return;
        }
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        //clean up
        try{
            data.remove("allowedAttributes");
        }catch(Exception ex){}
        
        host.getEditor().setTagAttributes(pos,data);     
    }
    /**
     * Edits the bookmark at the caret with the same data insertBookmark sends in edit mode.
     */
    private void editBookmarkProperties(java.awt.event.ActionEvent evt) {
        Hashtable data=new Hashtable();
        data.put("bookmarks", host.getEditor().getBookmarks());
        data.put("edit", "true");
        data.put("allowedAttributes", getAllowedAttributes("a"));
        data.put("attributes",host.getEditor().getBookmarkAttributes(selection.getPosition()));
        Action action =host.getEditor().getAction("BOOKMARKPROPERTIES");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);		 
        data=(Hashtable)action.getValue("EOPDATA");
        if (data==null) {
            return;
        }
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        //clean up
        try{
            data.remove("allowedAttributes");
        }catch(Exception ex){}

        Hashtable attributes=(Hashtable)data.get("attributes");
        host.getEditor().setBookmarkAttributes(selection.getPosition(), attributes);
    }

    /**
     * Edits a horizontal rule at the caret; doAction calls it only on a RULER character, and the
     * result is applied only when it contains an attributes table.
     */
    private void editHardRuler(java.awt.event.ActionEvent evt) {
        Hashtable data=new Hashtable();		
        data.put("allowedAttributes", getAllowedAttributes("hr"));
        data.put("attributes",host.getEditor().getRulerAttributes(selection.getPosition()));
        Action action =host.getEditor().getAction("HARDRULERPROPERTIES");
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);		 
        data=(Hashtable)action.getValue("EOPDATA");
        if (data==null) {
            return;
        }
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if (data.get("attributes")==null) {
            return ;
        }
        //clean up
        try{
            data.remove("allowedAttributes");
        }catch(Exception ex){}
        
        Hashtable attributes=(Hashtable)data.get("attributes");
        host.getEditor().setRulerAttributes(selection.getPosition(), attributes);
    }

    /**
     * The node type picks the dialog action: 1 uses CDATAPROPERTIES, 3 PIPROPERTIES, any other
     * value COMMENTPROPERTIES. The node's properties table goes in, and the returned table is
     * written back as it is.
     */
    private void editCommentOrCdataOrPi(java.awt.event.ActionEvent evt) {
        Hashtable data=host.getEditor().getNodeProperties(selection.getPosition());
        Action action = null;
        
        switch(host.getEditor().getNodeType(selection.getPosition())){
            case 1:
                action =host.getEditor().getAction("CDATAPROPERTIES");
                break;
            case 3:
                action =host.getEditor().getAction("PIPROPERTIES");
                break;
            default:
                action =host.getEditor().getAction("COMMENTPROPERTIES");
                break;
        }
        
        action.putValue("EOPDATA", data);
        action.actionPerformed(evt);		 
        data=(Hashtable)action.getValue("EOPDATA");
        if (data==null) {
            return;
        }
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        host.getEditor().setNodeProperties(selection.getPosition(), data);
    }
    
    /**
     * The three remove handlers act at the caret position after the Action has had its chance to
     * cancel.
     */
    private void removeCustomTag(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("REMOVECUSTOMTAG");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        host.getEditor().removeCustomTag(selection.getPosition());
    }
    
    private void removeLink(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("REMOVELINK");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        host.getEditor().removeLink(selection.getPosition());
    }
    
    private void removeBookmark(java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction("REMOVEBOOKMARK");
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        host.getEditor().removeBookmark(selection.getPosition());
    }
    
    /**
     * Merging happens in the editor at the caret in the given direction; failures are printed.
     */
    private void mergeCells(CellDirection dir, String cmdName, java.awt.event.ActionEvent evt) {
        Action action =host.getEditor().getAction(cmdName);
        action.actionPerformed(evt);
        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        try {
            host.getEditor().mergeCell(selection.getPosition(), dir);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The split dialog returns "splitNr" as a string and a "splitType" of col or row in any letter
     * case; counts of 1 or less, or any other type, change nothing. Example: splitNr "3" with
     * splitType "COL" calls splitCell with 3 and CellDirection.COLUMN.
     */
    private void splitCell(java.awt.event.ActionEvent evt) {
        Hashtable cellData = new Hashtable();
        Action action =host.getEditor().getAction("SPLITCELL");
        action.putValue("EOPDATA", cellData);
        action.actionPerformed(evt);		 
        cellData=(Hashtable)action.getValue("EOPDATA");
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }
        if(cellData!=null){
            int splitNr=Integer.parseInt((String)cellData.get("splitNr"));
            if(splitNr>1){
                if(((String)cellData.get("splitType")).equalsIgnoreCase("col")){
                    host.getEditor().splitCell(selection.getPosition(), splitNr, CellDirection.COLUMN);
                }else if(((String)cellData.get("splitType")).equalsIgnoreCase("row")){
                    host.getEditor().splitCell(selection.getPosition(), splitNr , CellDirection.ROW);
                }
            }
        }    	
    }
    
    /**
     * Applies edits made in the tree view dialog: when "oldValues" is present, the old, new and
     * position tables go to applyTreeChanges in that order; an "updateNode" of TRUE triggers
     * updateNode; a "SelectedNode" is selected in the editor; the editor is refreshed whenever the
     * dialog returned data.
     */
    private void showTreeView(java.awt.event.ActionEvent evt){
        Hashtable treeView = new Hashtable();
        Action action =host.getEditor().getAction("TREEVIEW");
        action.putValue("EOPDATA", treeView);
        action.actionPerformed(evt);        
        
        treeView =(Hashtable)action.getValue("EOPDATA");
        //check if action is canceled
        if (action.getValue("cancelaction")!=null&&action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return ;
        }    	
        if (treeView != null) {
            Hashtable htOldValues = (Hashtable)treeView.get("oldValues");
            Hashtable htNewValues = (Hashtable)treeView.get("newValues");
            Hashtable htPosValues = (Hashtable)treeView.get("posValues");
            if (htOldValues != null) {
                Hashtable[] hTtables = {htOldValues,htNewValues,htPosValues};
                host.getEditor().applyTreeChanges(hTtables);
            }
            int iResult = 0;
            if (treeView.get("updateNode") != null) {
                iResult = ((Boolean)treeView.get("updateNode")).booleanValue()==true?1:0;
            }
            if (iResult == 1) {
                host.getEditor().updateNode();
            }
            HtmlElement node =(HtmlElement)treeView.get("SelectedNode");
            if (node != null) {
                host.getEditor().selectNode(node);
            }
            host.getEditor().refresh();
        }
    }    
    /**
     * Returns the attribute names the editor's DTD declares for the element, as a fixed-size list;
     * the element name must be declared in the DTD.
     */
    private List getAllowedAttributes(String name){
        DTD dtd=(DTD)host.getEditor().getDtd();
        DTDElement element =(DTDElement)dtd.elements.get(name);
        Object[] objects=element.attributes.keySet().toArray();
        return Arrays.asList(objects);
    }
    
    private void resetImageSize(java.awt.event.ActionEvent evt){
         Action action =host.getEditor().getAction("RESETIMAGESIZE");
         action.actionPerformed(evt);
         if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
             return ;
         }
         host.getEditor().resetImageSize();
    }
    	
	
    public void assignDefaultAction() {
        String imageDir = host.getImageDirectory();

        host.getEditor().putAction("NEW", new UIAction(this,"new document", "NEW", imageDir+"new.gif"));
        host.getEditor().putAction("LOAD", new UIAction(this,"load document", "LOAD", imageDir+"open.gif"));
        host.getEditor().putAction("OPENFILE", new UIAction(this,"open file", "OPENFILE", imageDir+"open.gif"));
        host.getEditor().putAction("CUT", new UIAction(this,"cut", "CUT", imageDir+"cut.gif"));
        host.getEditor().putAction("COPY", new UIAction(this,"copy", "COPY", imageDir+"copy.gif"));
        host.getEditor().putAction("PASTE", new UIAction(this,"paste", "PASTE", imageDir+"paste.gif"));
        host.getEditor().putAction("PASTEPLAINTEXT", new UIAction(this,"paste as plain text", "PASTEPLAINTEXT", imageDir+"paste.gif"));
        host.getEditor().putAction("PASTEWITHFILTER", new UIAction(this,"paste with word2000 filter", "PASTEWITHFILTER", imageDir+"paste.gif"));
        host.getEditor().putAction("UNDO", new UIAction(this,"undo", "UNDO", imageDir+"undo.gif"));
        host.getEditor().putAction("REDO", new UIAction(this,"redo", "REDO", imageDir+"redo.gif"));
        host.getEditor().putAction("FIND", new UIAction(this,"find", "FIND", imageDir+"find.gif"));
        host.getEditor().putAction("PARAGRAPHSTYLE", new UIAction(this,"paragraph style", "PARAGRAPHSTYLE"));
        host.getEditor().putAction("ADVANCEDSTYLESHEET", new UIAction(this,"advanced style sheet", "ADVANCEDSTYLESHEET"));
        host.getEditor().putAction("FONTTYPE", new UIAction(this,"font face", "FONTTYPE"));
        host.getEditor().putAction("FONTSIZE", new UIAction(this,"font size", "FONTSIZE"));
        host.getEditor().putAction("STYLESHEET", new UIAction(this,"stylesheet", "STYLESHEET"));
        host.getEditor().putAction("AUTOSPELLCHECKSUGGESTION", new UIAction(this,"real time spell check suggestion", "AUTOSPELLCHECKSUGGESTION"));
        host.getEditor().putAction("BOLD", new UIAction(this,"bold", "BOLD", imageDir+"bold.gif"));
        host.getEditor().putAction("ITALIC", new UIAction(this,"italic", "ITALIC", imageDir+"italic.gif"));
        host.getEditor().putAction("UNDERLINE", new UIAction(this,"underline", "UNDERLINE", imageDir+"underline.gif"));
        host.getEditor().putAction("STRIKETHROUGH", new UIAction(this,"strikethrough", "STRIKETHROUGH", imageDir+"strikeicon.gif"));
        host.getEditor().putAction("HIGHLIGHTTEXT", new UIAction(this,"color", "HIGHLIGHTTEXT", imageDir+"bgcolor.gif"));
        host.getEditor().putAction("SUBSCRIPT", new UIAction(this,"subscript", "SUBSCRIPT", imageDir+"subscript.gif"));
        host.getEditor().putAction("SUPERSCRIPT", new UIAction(this,"superscript", "SUPERSCRIPT", imageDir+"superscript.gif"));
	host.getEditor().putAction("COLOR", new UIAction(this,"color", "COLOR", imageDir+"autocolor.gif"));
        host.getEditor().putAction("ALIGNLEFT", new UIAction(this,"align left", "ALIGNLEFT", imageDir+"left.gif"));
        host.getEditor().putAction("ALIGNCENTER", new UIAction(this,"align center", "ALIGNCENTER", imageDir+"center.gif"));
        host.getEditor().putAction("ALIGNRIGHT", new UIAction(this,"align right", "ALIGNRIGHT", imageDir+"right.gif"));
        host.getEditor().putAction("ALIGNJUSTIFY", new UIAction(this,"align justify", "ALIGNJUSTIFY", imageDir+"justify.gif"));
        host.getEditor().putAction("INSERTTABLE", new UIAction(this,"insert table", "INSERTTABLE", imageDir+"table.gif"));
        host.getEditor().putAction("INSERTTABLEDIALOG", new UIAction(this,"insert table dialog", "INSERTTABLEDIALOG", imageDir+"table2.gif"));
        host.getEditor().putAction("INSERTTABLEWIZARD", new UIAction(this,"insert table wizard", "INSERTTABLEWIZARD", imageDir+"tablewizard.gif"));
        host.getEditor().putAction("INSERTROW", new UIAction(this,"insert row", "INSERTROW", imageDir+"insertrow.gif"));
        host.getEditor().putAction("INSERTCOLUMN", new UIAction(this,"insert column", "INSERTCOLUMN", imageDir+"insertcolumn.gif"));
        host.getEditor().putAction("INSERTCUSTOMTAG", new UIAction(this,"insert custom tag", "INSERTCUSTOMTAG", imageDir+"insertcustomtag.gif"));
        host.getEditor().putAction("ORDEREDLIST", new UIAction(this,"ordered list", "ORDEREDLIST", imageDir+"olist.gif"));
        host.getEditor().putAction("UNORDEREDLIST", new UIAction(this,"unordered list", "UNORDEREDLIST", imageDir+"list.gif"));
        host.getEditor().putAction("LOWERALPHAORDEREDLIST", new UIAction(this,"lower case ordered list", "LOWERALPHAORDEREDLIST", imageDir+"lowerolist.gif"));
        host.getEditor().putAction("UPPERALPHAORDEREDLIST", new UIAction(this,"upper case ordered list", "UPPERALPHAORDEREDLIST", imageDir+"alist.gif"));
        host.getEditor().putAction("LOWERROMANORDEREDLIST", new UIAction(this,"lower roman numeric ordered list", "LOWERROMANORDEREDLIST", imageDir+"lowerrlist.gif"));
        host.getEditor().putAction("UPPERROMANORDEREDLIST", new UIAction(this,"upper roman numeric ordered list", "UPPERROMANORDEREDLIST", imageDir+"upperrlist.gif"));
        host.getEditor().putAction("NUMERICORDEREDLIST", new UIAction(this,"numeric ordered list", "NUMERICORDEREDLIST", imageDir+"olist.gif"));
        host.getEditor().putAction("SQUAREUNORDEREDLIST", new UIAction(this,"square unordered list", "SQUAREUNORDEREDLIST", imageDir+"squareulist.gif"));
        host.getEditor().putAction("DISCUNORDEREDLIST", new UIAction(this,"disc unordered list", "DISCUNORDEREDLIST", imageDir+"disclist.gif"));
        host.getEditor().putAction("CIRCLEUNORDEREDLIST", new UIAction(this,"circle unordered list", "CIRCLEUNORDEREDLIST", imageDir+"circlelist.gif"));
        host.getEditor().putAction("INCINDENT", new UIAction(this,"increase indent", "INCINDENT", imageDir+"incindent.gif"));
        host.getEditor().putAction("DECINDENT", new UIAction(this,"decrease indent", "DECINDENT", imageDir+"decindent.gif"));
        host.getEditor().putAction("LINK", new UIAction(this,"insert link", "LINK", imageDir+"link.gif"));
        host.getEditor().putAction("BOOKMARK", new UIAction(this,"insert bookmark", "BOOKMARK", imageDir+"bookmark.gif"));
        host.getEditor().putAction("IMAGE", new UIAction(this,"insert image", "IMAGE",imageDir+"image.gif"));
        host.getEditor().putAction("INSERTSPAN", new UIAction(this,"insert span", "INSERTSPAN", imageDir+"insertspan.gif"));
        host.getEditor().putAction("HR", new UIAction(this,"insert horizontal line", "HR", imageDir+"hr.gif"));
        host.getEditor().putAction("SPECIALCHARACTER", new UIAction(this,"insert special character", "SPECIALCHARACTER", imageDir+"charmap.gif"));
        host.getEditor().putAction("SHOWNALLCHAR", new UIAction(this,"show all character", "SHOWNALLCHAR", imageDir+"shownallchar.gif"));
        host.getEditor().putAction("SHOWWYSIWYGAREAONLY", new UIAction(this,"show wysiwyg area only", "SHOWWYSIWYGAREAONLY"));
        host.getEditor().putAction("STYLESHEETPROPERTIES", new UIAction(this,"stylesheet properties dialog", "STYLESHEETPROPERTIES", imageDir+"properties.gif"));
        host.getEditor().putAction("SPELLCHECK", new UIAction(this,"spell check", "SPELLCHECK", imageDir+"spellcheck.gif"));
        host.getEditor().putAction("AUTOSPELLCHECK", new UIAction(this,"real time spell check", "AUTOSPELLCHECK", imageDir+"autospellcheck.gif"));
        host.getEditor().putAction("CLEAN", new UIAction(this,"remove formatting", "CLEAN", imageDir+"clean.gif"));
        host.getEditor().putAction("STANDALONE", new UIAction(this,"stand alone", "STANDALONE", imageDir+"standalone.gif"));
        host.getEditor().putAction("HELP", new UIAction(this,"help", "HELP", imageDir+"help.gif"));
        host.getEditor().putAction("DOCSTAT", new UIAction(this,"document statistic", "DOCSTAT", imageDir+"docstat.gif"));
        host.getEditor().putAction("INFO", new UIAction(this,"information", "INFO", imageDir+"info.gif"));
        host.getEditor().putAction("SELECTALL", new UIAction(this,"select all", "SELECTALL"));
        host.getEditor().putAction("CONTEXTMENU", new UIAction(this,"show context menu", "CONTEXTMENU"));
        host.getEditor().putAction("DELETEROW", new UIAction(this,"delete row", "DELETEROW"));
        host.getEditor().putAction("DELETECOLUMN", new UIAction(this,"delete column", "DELETECOLUMN"));
        host.getEditor().putAction("DELETETABLE", new UIAction(this,"delete table", "DELETETABLE"));
        host.getEditor().putAction("CELLPROPERTIES", new UIAction(this,"cell properties", "CELLPROPERTIES"));
        host.getEditor().putAction("ROWPROPERTIES", new UIAction(this,"row properties", "ROWPROPERTIES"));
        host.getEditor().putAction("COLUMNPROPERTIES", new UIAction(this,"column properties", "COLUMNPROPERTIES"));
        host.getEditor().putAction("TABLEPROPERTIES", new UIAction(this,"table properties", "TABLEPROPERTIES"));
        host.getEditor().putAction("LINKPROPERTIES", new UIAction(this,"link properties", "LINKPROPERTIES", imageDir+"link.gif"));
        host.getEditor().putAction("IMAGEPROPERTIES", new UIAction(this,"image properties", "IMAGEPROPERTIES", imageDir+"image.gif"));
        host.getEditor().putAction("TAGPROPERTIES", new UIAction(this,"tag properties", "TAGPROPERTIES"));
        host.getEditor().putAction("BOOKMARKPROPERTIES", new UIAction(this,"bookmark properties", "BOOKMARKPROPERTIES", imageDir+"bookmark.gif"));
        host.getEditor().putAction("HARDRULERPROPERTIES", new UIAction(this,"hardruler properties", "HARDRULERPROPERTIES", imageDir+"hr.gif"));
        host.getEditor().putAction("COMMENTPROPERTIES", new UIAction(this,"comment properties", "COMMENTPROPERTIES"));
        host.getEditor().putAction("CDATAPROPERTIES", new UIAction(this,"CDATA properties", "CDATAPROPERTIES"));
        host.getEditor().putAction("PIPROPERTIES", new UIAction(this,"PI properties", "PIPROPERTIES"));
        host.getEditor().putAction("REMOVECUSTOMTAG", new UIAction(this,"remove custom tag", "REMOVECUSTOMTAG"));
        host.getEditor().putAction("REMOVELINK", new UIAction(this,"remove hyperlink", "REMOVELINK"));
        host.getEditor().putAction("REMOVEBOOKMARK", new UIAction(this,"remove bookmark", "REMOVEBOOKMARK"));
        host.getEditor().putAction("MERGECELLABOVE", new UIAction(this,"merge cell above", "MERGECELLABOVE"));
        host.getEditor().putAction("MERGECELLBELOW", new UIAction(this,"merge cell below", "MERGECELLBELOW"));
	host.getEditor().putAction("MERGECELLLEFT", new UIAction(this,"merge cell left", "MERGECELLLEFT"));
	host.getEditor().putAction("MERGECELLRIGHT", new UIAction(this,"merge cell right", "MERGECELLRIGHT"));
	host.getEditor().putAction("SPLITCELL", new UIAction(this,"split cell", "SPLITCELL"));
        host.getEditor().putAction("TREEVIEW", new UIAction(this,"tree view", "TREEVIEW", imageDir+"treeview.gif"));
        host.getEditor().putAction("RESETIMAGESIZE", new UIAction(this,"reset image size", "RESETIMAGESIZE", imageDir+"java.gif"));
        host.getEditor().putAction("CHANGECASE", new UIAction(this,"change case", "CHANGECASE", imageDir+"case.gif"));
        host.getEditor().putAction("SAVEAS", new UIAction(this,"save document to local directory", "SAVEAS", imageDir+"save.gif"));

        //drag and drop actions
        Action[] dragAndDropactions=host.getEditor().getDragAndDropActions();
        // The editor's array must hold at least three actions; they are bound in the order given
        // here.
        host.getEditor().putAction("DRAGNDROP",dragAndDropactions[0]);
        host.getEditor().putAction("DRAGNDROPPLAINTEXT",dragAndDropactions[1]);
        host.getEditor().putAction("DRAGNDROPWITHFILTER",dragAndDropactions[2]);
        
        updateInternalAcceleratorEnabled();
        
        // add info dialog
        host.getEditor().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK | InputEvent.ALT_MASK), new Integer(34), true);
        host.getEditor().putKeyAction(new Integer(34), new BeanInfoAction(this,"bean info dialog"));
        
        //initialize actions which can be executed in source view
        enabledInSourceViewActions.add("NEW");
        enabledInSourceViewActions.add("LOAD");
        enabledInSourceViewActions.add("SAVE");
        enabledInSourceViewActions.add("STANDALONE");
        enabledInSourceViewActions.add("INFO");
        enabledInSourceViewActions.add("FIND");

        //actions which stay available while the editor is restricted
        sourceViewAllowedActions.add("AUTOSPELLCHECK");
        sourceViewAllowedActions.add("CONTEXTMENU");
        sourceViewAllowedActions.add("COPY");
        sourceViewAllowedActions.add("DOCSTAT");
        sourceViewAllowedActions.add("HELP");
        sourceViewAllowedActions.add("INFO");
        sourceViewAllowedActions.add("SELECTALL");
        sourceViewAllowedActions.add("SHOWNALLCHAR");
        sourceViewAllowedActions.add("SHOWWYSIWYGAREAONLY");
        sourceViewAllowedActions.add("STANDALONE");
    }
    
     /**
      * Registers the internal shortcuts when the host enables them and removes the same keystrokes
      * otherwise, so both branches must list identical keys. CUT, COPY, PASTE and FIND each have
      * two keys; the first registration of an action passes true as the third argument and the
      * alternate passes false. Example: Ctrl+X and Shift+Delete both cut.
      */
     public void updateInternalAcceleratorEnabled(){
        if(host.isInternalAcceleratorEnabled()){
            host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK),"CUT",true,true);
            host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK),"CUT",false,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK),"COPY",true,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_MASK),"COPY",false,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK),"PASTE",true,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK),"PASTE",false,true);
            host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK),"UNDO",true,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK),"REDO",true,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK),"FIND",true,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK),"FIND",false,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK),"BOLD",true,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK),"ITALIC",true,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK),"UNDERLINE",true,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_MASK),"INCINDENT",true,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK),"DECINDENT",true,true);
            host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK),"SHOWNALLCHAR",true,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK),"CLEAN",true,true);
	    host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK),"CONTEXTMENU",true,true);
            host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK),"SELECTALL",true,true);
            host.getEditor().registerAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),"SHOWWYSIWYGAREAONLY",true,true);   
	}else{	
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK),"CUT");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK),"CUT");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK),"COPY");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_MASK),"COPY");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK),"PASTE");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK),"PASTE");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK),"UNDO");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK),"REDO");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK),"FIND");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK),"FIND");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK),"BOLD");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK),"ITALIC");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK),"UNDERLINE");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_MASK),"INCINDENT");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK),"DECINDENT");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK),"SHOWNALLCHAR");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK),"CLEAN");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK),"CONTEXTMENU");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK),"SELECTALL");
            host.getEditor().resetAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),"SHOWWYSIWYGAREAONLY");
	}
    }
    
    /**
     *  Releases the references held by this proxy.
     */
    public void flush() {
        // Drops the host, the listener list, the source-view name list and the caret, after which
        // methods that reach through them can no longer run.
        if ( host != null) {
            host = null;
        }

        if ( stateListeners != null ) {
          stateListeners.clear();
          stateListeners = null;
        }
        
        if ( enabledInSourceViewActions != null ) {
          enabledInSourceViewActions.clear();
          enabledInSourceViewActions = null;
        }
        
        selection = null;
    }
    
    //FILE FILTERS
    public static class HtmlFileFilter extends FileFilter {
        private final UIProxy owner;
        HtmlFileFilter(UIProxy owner){
	  
            this.owner = owner;
	  
        }
	
	
        /**
         * Accepts .htm, .html and .xhtml names in any letter case, plus directories so the chooser
         * can navigate.
         */
        public boolean accept(File f) {
            return  f.getName().toLowerCase().endsWith(".htm")
            || f.getName().toLowerCase().endsWith(".html")
            || f.getName().toLowerCase().endsWith(".xhtml")
            || f.isDirectory();
        }
	
        public String getDescription() {
            return "HTML Files";
        }	    
    }
    
    public static class XmlFileFilter extends FileFilter {
        private final UIProxy owner;
        XmlFileFilter(UIProxy owner){
	  
            this.owner = owner;
	  
        }
	
	
        /**
         * Accepts .xml names in any letter case plus directories; the description labels them as
         * XHTML files.
         */
        public boolean accept(File f) {
            return  f.getName().toLowerCase().endsWith(".xml")
            || f.isDirectory();
        }
	
        public String getDescription() {
            return "XHTML Files (*.xml)";
        }	    
    }

    public static class XhtmlFileFilter extends FileFilter {
        private final UIProxy owner;
        XhtmlFileFilter(UIProxy owner){
	  
            this.owner = owner;
	  
        }
	
	
        /**
         * Accepts only .xhtml names in any letter case plus directories.
         */
        public boolean accept(File f) {
            return  f.getName().toLowerCase().endsWith(".xhtml")
            || f.isDirectory();
        }
	
        public String getDescription() {
            return "XHTML Files (*.xhtml)";
        }	    
    }
    
    public static class HtmFileFilter extends FileFilter {
        private final UIProxy owner;
        HtmFileFilter(UIProxy owner){
	  
            this.owner = owner;
	  
        }
	
	
        /**
         * Accepts .htm and .html names in any letter case plus directories; saveAs appends .htm
         * when this filter is chosen and neither ending is present.
         */
        public boolean accept(File f) {
            return  f.getName().toLowerCase().endsWith(".htm")
            || f.getName().toLowerCase().endsWith(".html")
            || f.isDirectory();
        }
	
        public String getDescription() {
            return "HTML Files (*.htm,*.html)";
        }	    
    }    
    class FileExtensions {
        public final static String JPEG = "jpeg";
        public final static String JPG = "jpg";
        public final static String GIF = "gif";
        public final static String TIFF = "tiff";
        public final static String TIF = "tif";
	public final static String PNG = "png";
        /*
         * Get the extension of a file.
         */
        public String getExtension(File f) {
            // Returns the text after the last dot in lower case, or null when there is no dot or
            // the dot is the first or last character. Examples: "Photo.JPG" gives "jpg", while
            // ".gif" and "name." give null.
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');
            if (i > 0 &&  i < s.length() - 1) {
                ext = s.substring(i+1).toLowerCase();
            }
	    return ext;
        }
    }
    public static class ImageFileFilter extends FileFilter {
        FileExtensions extions;
        private final UIProxy owner;
         ImageFileFilter(UIProxy owner) {
            this.owner = owner;
	    // FileExtensions is an inner class, so it is created through the owning proxy with
	    // owner.new.
	    extions=owner.new FileExtensions();
         }
        
        /**
         * Directories are always accepted; files need one of the six image extensions, which
         * getExtension has already lowered.
         */
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }
            String extension = extions.getExtension(f);
            if (extension != null) {
                if (extension.equals(FileExtensions.TIFF) ||
                extension.equals(FileExtensions.TIF) ||
                extension.equals(FileExtensions.GIF) ||
                extension.equals(FileExtensions.JPEG) ||
                extension.equals(FileExtensions.JPG) ||
                extension.equals(FileExtensions.PNG)) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }
        
        /**
         * The description comes from the host resources, so the owner's host must still be set.
         */
        public String getDescription() {
            return owner.host.getResources().getString("UPLOADIMGDLG_IMAGES");
        }
        
    }
    
    static class BeanInfoAction extends AbstractAction {
        private final UIProxy owner;
        BeanInfoAction(UIProxy proxy, String name){
            super(name);
            owner = proxy;
        }
        
        /**
         * Shows the info dialog centered on the host frame, hiding it first so centering happens
         * before it appears.
         */
        public void actionPerformed(ActionEvent e) {
            Component dialog = owner.host.getDialogFactory().createInfoDialog(owner.host,"Acme WebWriter\u00ae JavaBean SDK", "2000-2004");
            dialog.setVisible(false);
            CustomDialogUtil.centerOnComponent(owner.host.getFrame(), dialog);
            dialog.setVisible(true);
        }
    }
    
    /**
     * Default Action for the built-in names. actionPerformed opens the dialog belonging to its id,
     * reading the request table from "EOPDATA" and writing back the dialog's data when confirmed,
     * or null when dismissed, so handlers treat null as a cancel. Ids without a dialog branch
     * write the request back unchanged. An exception is printed and leaves "EOPDATA" as it was.
     */
    public static class UIAction extends AbstractAction {
	/**
	 * DATA_KEY equals the "EOPDATA" literal the handlers use; ACTION_ID_KEY stores the action id
	 * on each instance.
	 */
	final public static String DATA_KEY="EOPDATA";
	final public static String ACTION_ID_KEY="ACTIONID";
	String actionId;
        private final UIProxy owner;
	
        /**
         * Creates an action that shows its name as text.
         */
        UIAction(UIProxy proxy, String name, String actionId){
            super(name);
            owner = proxy;
	    this.actionId=actionId;
	    this.putValue(ACTION_ID_KEY, actionId);
        }
	
        /**
         * Creates an action with an icon loaded from iconURL.
         */
        UIAction(UIProxy proxy, String name, String actionId, String iconURL){
            // The icon comes from createImage, which blocks until loading finishes; a null image
            // gives an action without an icon.
            super(name,proxy.createImage(iconURL)==null?null:new ImageIcon(proxy.createImage(iconURL),null));
            owner = proxy;
            this.actionId=actionId;
	    this.putValue(ACTION_ID_KEY, actionId);
        }
	
        public void actionPerformed(ActionEvent e){
            // The character type at the selection start is read before any branch; LINK and
            // BOOKMARK use it to choose between the properties dialog and the insert dialog,
            // matching the test in insertLink and insertBookmark.
            CharType charType=owner.host.getEditor().getCharType(owner.selection.getStart());
            try{
                Hashtable result=(Hashtable)this.getValue("EOPDATA");
                if(actionId.equals("LOAD")){
                    BaseDialog dialog = owner.host.getDialogFactory().showLoadDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
                    }
                }else if(actionId.equals("OPENFILE")){
                    // OPENFILE uses the file chooser instead of a dialog; its result carries the
                    // same "url" key loadDocument reads.
                    result = owner.chooseFileUrl();
                }else if(actionId.equals("COLOR")){
                    BaseDialog dialog = owner.host.getDialogFactory().showColorDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
                    }
                }else if(actionId.equals("INSERTTABLEDIALOG")){
                    BaseDialog dialog = owner.host.getDialogFactory().showInsertTableDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
	            }
                }else if(actionId.equals("INSERTROW")||actionId.equals("INSERTCOLUMN")){
                    BaseDialog dialog = owner.host.getDialogFactory().showInsertRowColumnDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
	            }
                }else if(actionId.equals("INSERTCUSTOMTAG")){
                    BaseDialog dialog = owner.host.getDialogFactory().showCustomTagDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
                    }
                }else if(actionId.equals("LINK")){
                    if (charType==CharType.LINK||charType==CharType.TEXT) {
                        BaseDialog dialog =  owner.host.getDialogFactory().showLinkPropertiesDialog(result);
                        if(dialog!=null&&dialog.isConfirmed()){
                            result=dialog.getData();
                        }else{
                            result=null;
                        }
                    }else{
                        BaseDialog dialog =  owner.host.getDialogFactory().showLinkDialog(result);
                        if(dialog!=null&&dialog.isConfirmed()){
                            result=dialog.getData();
                        }else{
                            result=null;
                        }
                    }
                }else if(actionId.equals("BOOKMARK")){
                    if (charType==CharType.LINK||charType==CharType.TEXT) {
                        BaseDialog dialog =  owner.host.getDialogFactory().showBookmarkPropertiesDialog(result);
                        if(dialog!=null&&dialog.isConfirmed()){
                            result=dialog.getData();
                        }else{
                            result=null;
                        }
                    }else{
                        BaseDialog dialog =  owner.host.getDialogFactory().showBookmarkDialog(result);
                        if(dialog!=null&&dialog.isConfirmed()){
                            result=dialog.getData();
                        }else{
                            result=null;
                        }
                    }
                }else if(actionId.equals("IMAGE")){
                    BaseDialog dialog = owner.host.getDialogFactory().showImageDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
                    }
                }else if(actionId.equals("INSERTSPAN")){
                    BaseDialog dialog = owner.host.getDialogFactory().showSpanDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
                    }
                }else if(actionId.equals("STYLESHEETPROPERTIES")){
                    BaseDialog dialog = owner.host.getDialogFactory().showStylesheetDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
	            }
                }else if(actionId.equals("DOCSTAT")){
                    BaseDialog dialog = owner.host.getDialogFactory().showStatisticsDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
	            }
                }else if(actionId.equals("CELLPROPERTIES")){
                    BaseDialog dialog = owner.host.getDialogFactory().showCellPropertiesDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
	            }
                }else if(actionId.equals("ROWPROPERTIES")){
                    BaseDialog dialog = owner.host.getDialogFactory().showRowPropertiesDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
	            }
                }else if(actionId.equals("COLUMNPROPERTIES")){
                    BaseDialog dialog = owner.host.getDialogFactory().showColumnPropertiesDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
	            }
                }else if(actionId.equals("TABLEPROPERTIES")){
                    BaseDialog dialog = owner.host.getDialogFactory().showTablePropertiesDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
	            }
                }else if(actionId.equals("LINKPROPERTIES")){
                    BaseDialog dialog = owner.host.getDialogFactory().showLinkPropertiesDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();  		    
                    }else{
                        result=null;
                    }    	    
                }else if(actionId.equals("IMAGEPROPERTIES")){  
                    BaseDialog dialog = owner.host.getDialogFactory().showImagePropertiesDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
                    }
                }else if(actionId.equals("TAGPROPERTIES")){                
                    BaseDialog dialog = owner.host.getDialogFactory().showTagPropertiesDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
                    }
                }else if(actionId.equals("BOOKMARKPROPERTIES")){
                    BaseDialog dialog = owner.host.getDialogFactory().showBookmarkPropertiesDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();    		    
                    }else{
                        result=null;
                    }
                }else if(actionId.equals("HARDRULERPROPERTIES")){   
                    BaseDialog dialog = owner.host.getDialogFactory().showRulerPropertiesDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
                    }
                }else if(actionId.equals("COMMENTPROPERTIES") ||
                       actionId.equals("CDATAPROPERTIES") ||actionId.equals("PIPROPERTIES")){
                    BaseDialog dialog =  owner.host.getDialogFactory().showNodePropertiesDialog(result);
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();  
                    }else{
                        result=null;
                    }
                }else if(actionId.equals("SPLITCELL")){
                    // The split cell, tree view and change case dialogs take no input table; only
                    // their answer is passed back.
                    BaseDialog dialog =  owner.host.getDialogFactory().showSplitCellDialog();
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();  
                    }else{
                        result=null;
                    }
                }else if(actionId.equals("TREEVIEW")){
                    BaseDialog dialog = owner.host.getDialogFactory().showTreeViewDialog();
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
	            }
                }else if(actionId.equals("CHANGECASE")){
                    BaseDialog dialog = owner.host.getDialogFactory().showChangeCaseDialog();
                    if(dialog!=null&&dialog.isConfirmed()){
                        result=dialog.getData();
                    }else{
                        result=null;
	            }                    
                }
                // Written for every id, so for actions without a branch the input table goes back
                // exactly as it was read.
                this.putValue("EOPDATA", result);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * File chooser accessory that previews the selected image. It follows the chooser's property
     * changes, keeps the selected file and builds a preview icon no wider than 90 pixels,
     * rebuilding it lazily when painted.
     */
    public static class ImagePreview extends JComponent implements PropertyChangeListener {
        ImageIcon previewIcon = null;
        File file = null;
	
        public ImagePreview(JFileChooser fc) {
            setPreferredSize(new Dimension(100, 50));
            fc.addPropertyChangeListener(this);
        }
	
        /**
         * Images wider than 90 pixels are scaled to 90 wide, and the -1 height keeps their aspect
         * ratio, so a 300 by 200 image becomes 90 by 60. Narrower images are used as loaded; with
         * no file the preview is cleared.
         */
        public void updatePreview() {
	    
            if (file == null) {
                previewIcon = null;
                return;
            }
	    
            ImageIcon newPreviewIcon;
            ImageIcon tempIcon = new ImageIcon(file.getPath());
            newPreviewIcon = tempIcon;
	    
            if (newPreviewIcon != null) {
                if (newPreviewIcon.getIconWidth() > 90) {
                    previewIcon = new ImageIcon(
                    newPreviewIcon.getImage().getScaledInstance(90,-1, Image.SCALE_DEFAULT));
                } else { //no need to miniaturize
                    previewIcon = newPreviewIcon;
                }
            }
        }
	
        /**
         * A directory change clears the file and a new selection stores it; either discards the
         * old icon, which is rebuilt at once only when the component is showing and otherwise on
         * the next paint.
         */
        public void propertyChange(PropertyChangeEvent e) {
            String prop = e.getPropertyName();
            boolean update = false;
	    
            if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
                file = null;
                update = true;
            }
	    
            else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
                file = (File)e.getNewValue();
                update = true;
            }
	    
            if (update) {
                previewIcon = null;
		
                if (isShowing()) {
                    updatePreview();
                    repaint();
                }
            }
        }
	
        protected void paintComponent(Graphics g) {
            // Centers the icon but keeps at least 5 pixels from the left edge and never above the
            // top: in a 100 by 50 area a 90 by 60 icon lands at x 5, y 0.
            if (previewIcon == null) updatePreview();
             if (previewIcon != null) {
                 int x = getWidth()/2 - previewIcon.getIconWidth()/2;
                 int y = getHeight()/2 - previewIcon.getIconHeight()/2;
    
                if(y < 0) {
                    y = 0;
                }
    
                if(x < 5) {
                    x = 5;
                }
                previewIcon.paintIcon(this, g, x, y);
            }  
        }
     }
}
