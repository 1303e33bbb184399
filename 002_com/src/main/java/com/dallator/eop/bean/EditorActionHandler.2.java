package com.dallator.eop.bean;

import com.dallator.eop.bean.core.EditorApplication;
import com.dallator.eop.bean.custom.plugins.ObjectAction;
import com.dallator.eop.bean.textpane.TextEditorPane;
import com.dallator.eop.editor.ActionHandler;
import com.dallator.eop.editor.DialogListener;
import com.dallator.eop.editor.EditorCallback;
import com.dallator.eop.editor.PropertyProvider;
import com.dallator.eop.editor.CaretPosition;
import com.dallator.eop.editor.document.ElementType;
import com.dallator.eop.editor.info.CellInfo;
import com.dallator.eop.editor.info.LicenseDetails;
import com.dallator.eop.editor.edit.CellSplitType;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Dispatches editor commands by name, then flushes pending changes and returns the focus to the
 * editor.
 */
public class EditorActionHandler implements ActionHandler,MouseListener,MouseMotionListener,KeyListener,
                                            PropertyProvider,DialogListener,EditorCallback {

  Dialog dialog = null;
	Frame frame=null;

  	boolean dialogOpen;
  	boolean focusRequested;
  	boolean dirty3;
  	boolean dirty2;
  	boolean inCommand;
	boolean active;
    private Vector listeners;

	String currentCommand=null;
	String lastTag=null;
    private CaretPosition selection;

	Vector clipboardItems=new Vector();

	Vector actionQueue = new Vector();

  private boolean suppressed=false;
    
  private boolean dirty=false;
  
  EditorApplication context;
  String activeFile=null;
  public HtmlFileFilter cFilter=new HtmlFileFilter(this);
  public ImageFileFilter fileFilter=new ImageFileFilter(this);
  public HtmlOnlyFileFilter dropHandler=new HtmlOnlyFileFilter(this);
  public XhtmlFileFilter focusHandler=new XhtmlFileFilter(this);
  public XmlFileFilter xmlFilter=new XmlFileFilter(this);
  public static class XmlFileFilter 
           extends FileFilter {
  	private final EditorActionHandler editor;
  	XmlFileFilter(EditorActionHandler outer) {
  		editor=outer;
  	}
  	/**
  	 * Directories are accepted so the chooser can navigate. The extension check ignores case, so
  	 * "A.XML" matches.
  	 */
  	public boolean accept(File f) {
        if (f.getName().toLowerCase().endsWith(".xml") || f.isDirectory()) {
            return true;
        }
        return false;
    }

    /**
     * The description is read through the handler's context, which must be set before the chooser
     * asks for it.
     */
    public String getDescription() {
        return editor.context.getResources().getString("FCFILTER_XMLONLY");
    }
  }
  
    public MultimediaFileFilter fileFilter2=new MultimediaFileFilter(this);
    private List editingCommands=new ArrayList();
    private int insertMode;

    /**
     * Requires context and selection to be set. The Action looked up for command may be replaced
     * by a properties action depending on the element under the caret.
     */
    public void performCommand(String command,ActionEvent ev,boolean requestFocus) throws Exception {
    	ElementType containerType;
        containerType = context.getEditor().getElementType(selection.getStart());
        Action action = context.getEditor().getAction(command);
        //an image under the caret is edited rather than inserted
        if(command.equals("IMAGE")&&(containerType==ElementType.IMAGE||containerType==ElementType.LINK_IMAGE
                &&context.getEditor().getLinkContentType(selection.getDot())!='b'))
            action = context.getEditor().getAction("IMAGEPROPERTIES");
        //a link under the caret is edited rather than inserted
        if(command.equals("LINK")&&(containerType==ElementType.LINK_TEXT||containerType==ElementType.LINK_IMAGE))
            action = context.getEditor().getAction("LINKPROPERTIES");
        // Only the Action object is swapped here. The dispatch below still keys on command, so
        // BOOKMARK still reaches insertBookmark with the properties action stored in action.
        if(command.equals("BOOKMARK")&&(containerType==ElementType.LINK_TEXT||containerType==ElementType.LINK_IMAGE))
            action = context.getEditor().getAction("BOOKMARKPROPERTIES");
        // These values are written onto the shared Action only when absent. Values set by its
        // creator or by an earlier call are kept and reused on every later call.
        if (action.getValue("apiobject")==null) {
        	action.putValue("apiobject",context.getApiObject());
        }
        if (action.getValue("frame")==null) {
        	action.putValue("frame",context.getFrame());
        }
        if (action.getValue("defaultaction")==null) {
        	// If no default action exists, the key stays unset, so the lookup is tried again on
        	// the next call.
        	try {
				action.putValue("defaultaction",context.getEditor().getDefaultAction(command));
			} catch (Exception e1) {
				// No default action available. 
			}
        }
        String s= (String) action.getValue("ACTIONTYPE");
        if (s!=null && s.equals("PLUGINACTION")) {
            String elementOperation="INSERTOBJECT";
            // OBJECTPROPERTIES outside a plugin entity returns before anything else. That skips
            // the pending-change flushes, the state event and setModalDialogShowing(false) at the
            // end.
            if (containerType != ElementType.PLUGIN_ENTITY && command.equals("OBJECTPROPERTIES")) {
            	return;
            } else if (containerType == ElementType.PLUGIN_ENTITY && (command.equals("OBJECTPROPERTIES") || command.equals("OBJECT"))) {
            	elementOperation="OBJECTPROPERTIES";
            }
            if ((command.equals("OBJECT")||command.equals("OBJECTPROPERTIES"))&&action instanceof ObjectAction) {
                action.putValue("langbase",context.getResources());
                action.putValue("application",context);
                action.putValue("title",elementOperation);
            }
            String m = context.getEditor().getMarkup(selection.getStart(),selection.getEnd());
            // Markup is passed on only when the selection is empty or starts with the plugin's
            // element. For example, with elementname "video", a selection of "<video src=...>" is
            // passed and "<p>..." is not. With no elementname, the prefix becomes "<null".
            if (null==m || 0==m.length() || m.trim().startsWith("<"+(String)action.getValue("elementname"))) {
            	action.putValue("markupString",m);
            }
        }
        // activeFile holds the command name here despite its field name. The later Runnable reads
        // the field when it runs, so a newer performCommand call can overwrite it first.
        activeFile = command;
        try{
            // A disallowed command returns here, skipping every step after the try block,
            // including the final modal-dialog reset.
            if (!isCommandAllowed(activeFile,true)){
                return;
            }
            // While track changes is active, a command must also be enabled, not only allowed.
            if(context.isTrackChangesActive()){
                if (!isCommandEnabled(activeFile)){
                    return;
                }
            }
            // STANDALONE runs before the active check, so it runs even when the handler is
            // inactive. It is then excluded from the dispatch chain below.
            if(activeFile.equals("STANDALONE")){
                action.actionPerformed(ev);
            }
            if(!active) {
                return;
            }
            // Pending changes are flushed before the command acts, so it sees the current
            // document.
            applyPendingChanges(true);
            if(!command.equals("STANDALONE")){
            String r;
            // JSACTION and URLACTION types are checked before any command name, so they win over
            // every named branch.
            if (null!=s && (s.equals("JSACTION")||s.equals("URLACTION"))) {
            	action.actionPerformed(ev);
            } else if (command.equals("NEW")) {
                newDocument(ev);
            } else if (command.equals("LOAD") || command.equals("OPENFILE")) {
                openDocument(command,ev);
            } else if (command.equals("CUT") || command.equals("COPY") || command.equals("PASTE") || command.equals("PASTEIMAGE") || command.equals("PASTEPLAINTEXT") || command.equals("PASTEWITHFILTER") || command.equals("PASTEWITHSTYLEDEFS")) {
                // performAction may return the name of a follow-up command. That command is run
                // with paste filtering off.
                r=performAction(command,ev,context.isPasteFilteringEnabled());

                if(null!=r){
                    performAction(r,ev,false);
                }
                                                      
            } else if (command.equals("UNDO") || command.equals("REDO")) {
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
                // Table commands do nothing when the caret is outside a table.
                if(context.getEditor().isInTable(selection.getStart()))insertRow(ev);
            } else if (command.equals("INSERTCOLUMN")) {
                if(context.getEditor().isInTable(selection.getStart()))insertColumn(ev);
            } else if (command.equals("INSERTCUSTOMTAG")) {
                insertCustomTag(ev);
            } else if (command.equals("ORDEREDLIST")) {
                applyInlineFormat(com.dallator.eop.editor.edit.ListFormat.Style.DEFAULT, command, ev);
            } else if (command.equals("UNORDEREDLIST")) {
                applyBlockFormat(com.dallator.eop.editor.edit.ListFormat.Style.DEFAULT, command, ev);
            } else if (command.equals("LOWERALPHAORDEREDLIST")) {
                applyInlineFormat(com.dallator.eop.editor.edit.ListFormat.Style.LOWER_ALPHA, command, ev);
            } else if (command.equals("UPPERALPHAORDEREDLIST")) {
                applyInlineFormat(com.dallator.eop.editor.edit.ListFormat.Style.UPPER_ALPHA, command, ev);
            } else if (command.equals("NUMERICORDEREDLIST")) {
                applyInlineFormat(com.dallator.eop.editor.edit.ListFormat.Style.NUMERIC, command, ev);
            } else if (command.equals("LOWERROMANORDEREDLIST")) {
                applyInlineFormat(com.dallator.eop.editor.edit.ListFormat.Style.LOWER_ROMAN, command, ev);
            } else if (command.equals("UPPERROMANORDEREDLIST")) {
                applyInlineFormat(com.dallator.eop.editor.edit.ListFormat.Style.UPPER_ROMAN, command, ev);
            } else if (command.equals("DISCUNORDEREDLIST")) {
                applyBlockFormat(com.dallator.eop.editor.edit.ListFormat.Style.DISC, command, ev);
            } else if (command.equals("CIRCLEUNORDEREDLIST")) {
                applyBlockFormat(com.dallator.eop.editor.edit.ListFormat.Style.CIRCLE, command, ev);
            } else if (command.equals("SQUAREUNORDEREDLIST")) {
                applyBlockFormat(com.dallator.eop.editor.edit.ListFormat.Style.SQUARE, command, ev);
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
                if (containerType == com.dallator.eop.editor.document.ElementType.IMAGE) {
                    editImageProperties(ev);

                } else if (containerType == com.dallator.eop.editor.document.ElementType.LINK_IMAGE) {
                	// For a link whose content type is 'b', a new image is inserted instead of
                	// editing one.
                	if (context.getEditor().getLinkContentType(selection.getDot()) != 'b') {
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
                insertBreak(ev,false);
            } else if (command.equals("BR")) {
                insertBreak(ev,true);
            } else if (command.equals("HR")) {
               insertHorizontalRule(ev);
            } else if (command.equals("SPECIALCHARACTER")) {
                insertSpecialCharacter(ev);
            } else if (command.equals("SHOWNALLCHAR")) {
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
                context.getEditor().addWord(selection.getDot(),context.getUserDictionary());
            } else if (command.equals("IGNOREALL")) {
                context.getEditor().ignoreAll(selection.getDot());
            } else if (command.equals("CLEAN")) {
                cleanMarkup(ev);
            } else if (command.equals("DOCSTAT")) {
                showDocumentStatistics(ev);
            } else if (command.equals("SELECTALL")) {
                selectAll(ev);
            } else if (command.equals("CONTEXTMENU")) {
                showContextMenu(ev);
            } else if (command.equals("DELETEROW")) {
                if(context.getEditor().isInTable(selection.getStart()))deleteRow(ev);
            } else if (command.equals("DELETECOLUMN")) {
                if(context.getEditor().isInTable(selection.getStart()))deleteColumn(ev);
            } else if (command.equals("DELETETABLE")) {
                if(context.getEditor().isInTable(selection.getStart()))deleteTable(ev);
            } else if (command.equals("CELLPROPERTIES")) {
                if(context.getEditor().isInTable(selection.getStart()))editCellProperties(ev);
            } else if (command.equals("ROWPROPERTIES")) {
                if(context.getEditor().isInTable(selection.getStart()))editRowProperties(ev);
            } else if (command.equals("COLUMNPROPERTIES")) {
                if(context.getEditor().isInTable(selection.getStart()))editColumnProperties(ev);
            } else if (command.equals("TABLEPROPERTIES")) {
                if(context.getEditor().isInTable(selection.getStart()))editTableProperties(ev);
            } else if (command.equals("LINKPROPERTIES")) {
                String href = context.getEditor().getLinkHref(selection.getDot());
                if(href !=null && href.length()!=0){
                	editLinkProperties(ev);
                }
            } else if (command.equals("IMAGEPROPERTIES")) {
                if (containerType == com.dallator.eop.editor.document.ElementType.IMAGE) {
                    editImageProperties(ev);
                }else if(containerType==ElementType.LINK_IMAGE && context.getEditor().getLinkContentType(selection.getDot())!='b'){
                    editImageProperties(ev);
                }
            } else if (command.equals("TAGPROPERTIES")) {
            // Custom tags and unsupported tags outside a custom tag are edited at the caret.
            // Otherwise a custom tag index of -1 means none was found, and the caret position is
            // used.
            if((containerType == com.dallator.eop.editor.document.ElementType.UNSUPPORTED_TAG && !context.getEditor().isInsideCustomTag(selection.getDot()))||containerType==ElementType.CUSTOM_TAG) {
                    editTagProperties(ev,selection.getDot());
                } else {
                    int customTagId=context.getEditor().getCustomTagIndex(selection.getDot());
                    if (customTagId!=-1) {
                        editTagProperties(ev,customTagId);
                    } else {
                        editTagProperties(ev,selection.getDot());
                    }
                }
            } else if (command.equals("BOOKMARKPROPERTIES")) {
                String name=context.getEditor().getBookmarkName(selection.getDot());
                if(name != null && name.length()!=0){
                	editBookmarkProperties(ev);
                }
            } else if (command.equals("HARDRULERPROPERTIES")) {
                if (containerType == com.dallator.eop.editor.document.ElementType.HARD_RULER) {
                    editHardRulerProperties(ev);
                }
            } else if (command.equals("COMMENT") || command.equals("COMMENTPROPERTIES") || command.equals("CDATAPROPERTIES") || command.equals("PIPROPERTIES")) {
                editCommentProperties(ev);
            } else if ((command.equals("REMOVECUSTOMTAGWITHCONTENT")||command.equals("REMOVECUSTOMTAG"))) {
                int[]colPosList=null;
                final boolean withContent = command.equals("REMOVECUSTOMTAGWITHCONTENT");
                int currentPosition=selection.getStart();
                // When the container is itself a custom tag, the range lookup is short-circuited
                // and colPosList stays null. Otherwise a null range means nothing is removed.
                if(containerType==ElementType.CUSTOM_TAG||null!=(colPosList=context.getEditor().getCustomTagRange(currentPosition))){
                    removeCustomTag(ev,withContent,currentPosition,colPosList);
                }
            } else if (command.equals("REMOVELINK")) {
                String href = context.getEditor().getLinkHref(selection.getDot());
                if((containerType == com.dallator.eop.editor.document.ElementType.LINK_TEXT||containerType==ElementType.LINK_IMAGE)&& href != null && href.length() !=0 ){
                    removeLink(ev);
                }
            } else if (command.equals("REMOVEBOOKMARK")) {
                String bookmark=context.getEditor().getBookmarkName(selection.getDot());
                if((containerType == com.dallator.eop.editor.document.ElementType.LINK_TEXT||containerType==ElementType.LINK_IMAGE)&& bookmark != null && bookmark.length()!=0){
                    removeBookmark(ev);
                }
            } else if (command.equals("MERGECELLABOVE")) {
                CellInfo cellInfo;
                if (null!=(cellInfo=context.getEditor().getCellInfo(selection.getStart()))&& cellInfo.canMergeAbove()) {
                	mergeCell(CellSplitType.ABOVE,command,ev);
                }
            } else if (command.equals("MERGECELLBELOW")) {
                CellInfo cellInfo;
                if (null!=(cellInfo=context.getEditor().getCellInfo(selection.getStart()))&& cellInfo.canMergeBelow()) {
                	mergeCell(CellSplitType.BELOW,command,ev);
                }
            } else if (command.equals("MERGECELLLEFT")) {
            	CellInfo cellInfo;
                if (null!=(cellInfo=context.getEditor().getCellInfo(selection.getStart()))&& cellInfo.canMergeLeft()) {
                	mergeCell(CellSplitType.LEFT,command,ev);
                }
            } else if (command.equals("MERGECELLRIGHT")) {
            	CellInfo cellInfo;
                if (null!=(cellInfo=context.getEditor().getCellInfo(selection.getStart()))&& cellInfo.canMergeRight()) {
                	mergeCell(CellSplitType.RIGHT,command,ev);
                }
            } else if (command.equals("MERGECELL")) {
                if(context.getEditor().isInTable(selection.getStart())){
                	Action action_merge = context.getEditor().getAction(command);
                    action_merge.actionPerformed(ev);
                    // The merge is applied unless the dialog set cancelaction to Boolean.TRUE. An
                    // absent value counts as confirmed.
                    if(action_merge.getValue("cancelaction")==null||!action_merge.getValue("cancelaction").equals(Boolean.TRUE)) {
                        context.getEditor().applyCellMerge();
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
				// Both view commands toggle on the current view and ignore which of the two was
				// requested. The source view opens only if the license allows it or is
				// unrestricted.
				if(context.getViewManager().getCurrentView() instanceof TextEditorPane) {
					context.getViewManager().showView(0);
				}else{
					LicenseDetails licenseDetails;
					// getLicenseDetails must not return null, since its result is dereferenced
					// within the condition.
					if ( (licenseDetails=context.getLicenseDetails()).allowsSourceView() ||!licenseDetails.isRestricted()) {
				   		context.getViewManager().showView(1);
					}
				}
            } else if (command.equals("SOURCELINESWRAP")) {
                context.setSourceLineWrap(!context.isSourceLineWrap());
            } else if (command.equals("SOURCESYNTAXHIGHLIGHT")) {
                context.setSyntaxHighlighting(!context.isSyntaxHighlighting());
            } else if (command.equals("RESETUSERPREFS")) {
                if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(
                    context.getEditorPane(),context.getResources().getString("RESETUSERPREFERENCES_WRN") , 
                    context.getResources().getString("WRN_TTL"), 
                    JOptionPane.OK_CANCEL_OPTION, 
                    JOptionPane.WARNING_MESSAGE
                ) ) {
                    // Preferences are replaced by an empty set and then applied, so every stored
                    // preference is dropped at once.
                    context.setUserPreferences(new Properties());
                    context.applyUserPreferences();
                }
            } else if(command.equals("CONVERTTABLEWIDTHTORELATIVE")){
                if(context.getEditor().isInTable(selection.getStart()))convertTableWidth(ev);
            } else if(command.equals("INSERTDATETIME")){
                insertDateTime(ev);
            } else if (command.equals("LISTPROPERTIES")){
                editListProperties(ev);
            } else if (command.equals("PAGEPROPERTIES")){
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
                        // getTransferData may throw. The outer catch prints the exception and the
                        // drop action is not run.
                        String content=(String)((Transferable)transferable).getTransferData(df);
                        // Office-generated HTML on Windows is rerouted through the PASTESPECIAL
                        // action. The action whose name it returns is run below with the same
                        // EOPDATA.
                        if(content.indexOf("urn:schemas-microsoft-com:office:office")!=-1 && System.getProperty("os.name").toLowerCase().indexOf("windows")>=0 ){
                        	String actionName = pasteWithAction(context.getEditor().getAction("PASTESPECIAL"),ev,false,command,(Transferable)transferable);
                            action = context.getEditor().getAction(actionName);
                            action.putValue("EOPDATA",h);
                        }
                    }
                }
                action.actionPerformed(ev);
            } else if(isTrackChangesCommand(command)){
                // Review commands are ignored while track changes is off, except DIFF and
                // TRACKCHANGES, which always pass through.
                if(context.isTrackChangesActive() || command.equals("DIFF") || command.equals("TRACKCHANGES"))handleReviewCommand(command,ev);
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
                int cursorPosition=selection.getStart();
                // The enclosing block at the caret is ended with a count of 1.
                context.getEditor().endEnclosingBlock(cursorPosition,1);

            } else {
                action.actionPerformed(ev);
            }   
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		// If set, this value must be a Boolean. Any other type throws ClassCastException here,
		// outside the try.
		Object value = action.getValue("asynchronousPlugInAction");
		boolean asynchronous=null!=value && ((Boolean)value).booleanValue();
		
	    if (null!=s && s.equals("PLUGINACTION")) {

	    	// Synchronous plugin results are inserted now. Asynchronous ones only flush pending
	    	// changes and skip insertMarkup.
	    	if (!asynchronous
	    			) {

	            insertMarkup(action);	        

        	} else {
    			applyPendingChanges(true);
			}
	    } 
		// Pending changes are flushed without the flag after every command that gets this far.
		applyPendingChanges(false);
		
	   	// Asynchronous plugin actions and view index 1 get no state event and no focus request.
	   	if (!asynchronous && context.getViewManager().getSelectedViewIndex()!=1) {
	
	   		// Give the focus back to the editor once the command has run
			if(!activeFile.equals("FIND")){
			    SwingUtilities.invokeLater(new Runnable(){

			    	public void run(){
			    		// Inside the anonymous Runnable, this is the Runnable itself, so the
			    		// Runnable, not the handler, is the source of the fired StateChangedEvent.
			    		EditorActionHandler.this.fireStateChanged(new StateChangedEvent(this));
			    		// The view is checked again at run time because it may have changed after
			    		// scheduling. CONTEXTMENU and callers passing requestFocus false never
			    		// take focus.
			    		if(context.getViewManager().getSelectedViewIndex()!=1 && 
			    				null!=activeFile && !activeFile.equals("CONTEXTMENU") && requestFocus) {
			    			context.getEditorPane().focusEditor();
			    		}

			        }

			    });

			}
		}
        // The modal-dialog flag is cleared only on paths that reach this line. The early returns
        // above leave it as it was.
        context.setModalDialogShowing(false);
    }
    /**
     * Edits the attributes of the enclosing block element. It does nothing in read-only mode or
     * when no enclosing element attributes are found.
     */
    private void editBlockquote(ActionEvent evt) {
    	if (!context.isReadOnly()) {
    		Hashtable h;
			if (null!=(h=context.getEditor().getEnclosingElementAttributes(selection.getStart(), selection.getEnd()))) {
				h.put("allowedAttributes", getAttributeNames("blockquote"));
				// No attributes means a new element, so an empty table is supplied. Existing
				// attributes are marked with edit=true.
				if (null==h.get("attributes")) {
					h.put("attributes", new Hashtable());
				} else {
					h.put("edit","true");
			}
					Action action=context.getEditor().getAction("BLOCKQUOTEPROPERTIES");
					action.putValue("EOPDATA",h);
					
					// The modal flag is cleared in finally so that an exception from the dialog
					// cannot leave it set.
					context.setModalDialogShowing(true);
					try {
						action.actionPerformed(evt);
					} finally {
						context.setModalDialogShowing(false);
					}
					// The dialog may replace EOPDATA. The result is applied only if the dialog was
					// not cancelled and left a non-null table.
					if (!Boolean.TRUE.equals(action.getValue("cancelaction")) && 
					null!=(h=(Hashtable)action.getValue("EOPDATA"))) {					
						context.getEditor().setEnclosingElementAttributes(h)	;
					}
		    }
    	}
    }
    
    
}
