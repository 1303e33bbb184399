package com.dallator.eop.bean;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.editor.ActionHandler;
import com.dallator.eop.editor.CaretPosition;
import com.dallator.eop.editor.DialogListener;
import com.dallator.eop.editor.EditorCallback;
import com.dallator.eop.editor.PropertyProvider;
import com.dallator.eop.editor.table.CellSplitType;
import com.wutka.dtd.DTD;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.Action;

public class EditorActionHandler 
		implements ActionHandler, MouseListener, MouseMotionListener, KeyListener, PropertyProvider, DialogListener, EditorCallback {

  
	boolean focusRequested;
	EditorApplication context;
	boolean dirty3;
	boolean inCommand;
	String currentCommand = null;
  private Vector listeners;

  private CaretPosition selection;


  private boolean suppressed = false;


  public ImageFileFilter fileFilter = new ImageFileFilter(this);
  
	/**
	 * Each property editor follows one pattern: put the input map under "EOPDATA", run the action,
	 * and read "EOPDATA" back. A "cancelaction" of Boolean.TRUE ends the edit before anything is
	 * applied.
	 */
	@SuppressWarnings("unchecked")
	private void editCellProperties(ActionEvent e) {
    context.setDialogShowing(true);
    Hashtable v = new Hashtable();
    Hashtable d = new Hashtable();
    d.put("th", getAttributeNames("th"));
    d.put("td", getAttributeNames("td"));
    v.put("allowedAttributes", d);
    v.put("customcolor", context.getCustomColors());
    v.put("headercell", context.getEditorComponent().getHeaderCells(selection.getPosition()));
    v.put("attributes", context.getEditorComponent().getSelectedCellAttributes());
    Action a = context.getEditorComponent().getAction("CELLPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setDialogShowing(false);
    // The result is read back from the action rather than reusing v, because the dialog may
    // replace or clear the EOPDATA value.
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;

    // Here the cancel flag is checked before the null test, and a null result applies nothing.
    if (result != null) {
      try {
        // "allowedAttributes" is input for the dialog only and is removed before the result is
        // applied. A failure to remove it is ignored.
        result.remove("allowedAttributes");
      } catch (Exception ex) {
      }
      Hashtable attributes = (Hashtable) result.get("attributes");
      context.getEditorComponent().setCellProperties(selection.getPosition(), (Vector)result.get("headercell"), (attributes));
    }
  }


	@SuppressWarnings("unchecked")
	private void editColumnProperties(ActionEvent e) {
    context.setDialogShowing(true);
    Hashtable v = new Hashtable();
    Hashtable d = new Hashtable();
    d.put("th", getAttributeNames("th"));
    d.put("td", getAttributeNames("td"));
    v.put("allowedAttributes", d);
    // The column dialog gets mode 2, while editRowProperties passes 1.
    v.put("dialogmode", new Integer(2));
    v.put("customcolor", context.getCustomColors());
    v.put("attributes", context.getEditorComponent().getSelectedCellAttributes());

    Action a = context.getEditorComponent().getAction("COLUMNPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setDialogShowing(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    // Nothing is applied when the dialog returns no attributes.
    if (result.get("attributes") == null) return;
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }
      
    Hashtable attributes = (Hashtable) result.get("attributes");
    
    context.getEditorComponent().setColumnProperties(selection.getPosition(), attributes);
  }


	@SuppressWarnings("unchecked")
  private void editRowProperties(ActionEvent e) {
    context.setDialogShowing(true);
    Hashtable v = new Hashtable();
    Hashtable d = new Hashtable();
    d.put("th", getAttributeNames("th"));
    d.put("td", getAttributeNames("td"));
    v.put("allowedAttributes", d);
    v.put("dialogmode", new Integer(1));
    v.put("customcolor", context.getCustomColors());
    v.put("attributes", (Object)context.getEditorComponent().getRowAttributes(selection.getPosition()));
    
    v.put("tablerowgroup", context.getEditorComponent().getTableRowGroup(selection.getPosition()));


    Action a = context.getEditorComponent().getAction("ROWPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setDialogShowing(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");


    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    // The row edit goes on if either attributes or a row group came back.
    if (result.get("attributes") == null && null == result.get("tablerowgroup")) return;
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }
      
    Hashtable attributes = (Hashtable) result.get("attributes");
    
    // pass the row group on only when its second entry is set to TRUE
    if (null == attributes || !attributes.contains("tablerowgroup")) {
      // Only a two-element row group whose second entry is Boolean.TRUE is added to the
      // attributes; any other shape is dropped.
      Vector rowHack = (Vector) result.get("tablerowgroup");
      if (null != rowHack) {
        if (rowHack.size() == 2) {
          if (rowHack.get(1) == Boolean.TRUE) {
            if (null == attributes) {
              // The dialog may return only a row group and no attributes, so a map is created to
              // carry it.
              attributes = new Hashtable<String, Object>();
            }
            attributes.put("tablerowgroup", rowHack);
          }
        }
      }
    }
    
    // The attributes may still be null here when only a row group came back and it did not
    // qualify.
    context.getEditorComponent().setRowProperties(selection.getPosition(), attributes);
  }


  
	@SuppressWarnings("unchecked")
  private void editTableProperties(ActionEvent e) {
    context.setDialogShowing(true);
    Hashtable v = new Hashtable();
    Hashtable d = new Hashtable();
    d.put("table", getAttributeNames("table"));
    d.put("th", getAttributeNames("th"));
    d.put("td", getAttributeNames("td"));
    v.put("allowedAttributes", d);
    v.put("customcolor", context.getCustomColors());
    v.put("tableAttributes", context.getEditorComponent().getTableAttributes());
    v.put("cellAttributes", context.getEditorComponent().getTableCellAttributes());
    v.put("section508info", context.getEditorComponent().getSection508Info());
    String caption = context.getEditorComponent().getCaption();
    if (null != caption) {
      v.put("caption", caption);
    }
    String captionAlign = context.getEditorComponent().getCaptionAlign();
    if (null != captionAlign) {
      v.put("captionalign", captionAlign);
    }

    Action a = context.getEditorComponent().getAction("TABLEPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setDialogShowing(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }

    // The whole result map is applied, and the 508 headers are set afterwards at the same
    // position.
    context.getEditorComponent().setTableProperties(selection.getPosition(), result);

    Hashtable tbl508 = (Hashtable) result.get("section508table");
    if (tbl508 != null) {
      String[][] rowid = (String[][]) tbl508.get("508rowid");
      String[][] colid = (String[][]) tbl508.get("508colid");
      // When "section508table" is present it must hold Integer "rowheader" and "colheader" values;
      // a missing one throws NullPointerException on unboxing.
      int rowhdrs = ((Integer) tbl508.get("rowheader")).intValue();
      int colhdrs = ((Integer) tbl508.get("colheader")).intValue();
      String summary = (String) tbl508.get("summary");
      
      context.getEditorComponent().setSection508Headers(selection.getPosition(), rowhdrs, colhdrs, rowid, colid, summary);
    }
  }


	@SuppressWarnings("unchecked")
  private void editLinkProperties(ActionEvent e) {
    context.setDialogShowing(true);
    Hashtable v = new Hashtable();
    v.put("edit", "true");
    v.put("bookmarks", context.getEditorComponent().getBookmarks(true));
    v.put("allowedAttributes", getAttributeNames("a"));
    v.put("attributes", context.getEditorComponent().getLinkAttributes(selection.getPosition()));
    Action a = context.getEditorComponent().getAction("LINKPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setDialogShowing(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    // The link attributes are required; without them nothing is applied.
    if (result.get("attributes") == null) return;
    Hashtable attributes = (Hashtable) result.get("attributes");
      
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }
      
    context.getEditorComponent().setLinkAttributes(selection.getPosition(), attributes);
  }


	@SuppressWarnings("unchecked")
  private void editImageProperties(ActionEvent e) {
    context.setDialogShowing(true);
    Hashtable v = new Hashtable();
    v.put("edit", "true");
    v.put("allowedAttributes", getAttributeNames("img"));
    v.put("attributes", context.getEditorComponent().getImageAttributes(selection.getPosition()));
    Action a = context.getEditorComponent().getAction("IMAGEPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setDialogShowing(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }
      
    // Without attributes nothing happens, even when the dialog requested a delete.
    if (result.get("attributes") == null) return;
    Hashtable attributes = (Hashtable) result.get("attributes");

    // the dialog may ask for the image to be deleted instead of updated
    if (result.get("del") == "true") context.getEditorComponent().deleteRange(selection.getPosition(), 1, true);
    else context.getEditorComponent().setImageAttributes(selection.getPosition(), attributes);

  }


	@SuppressWarnings("unchecked")
  private void editTagProperties(ActionEvent e, int tag) {
    context.setDialogShowing(true);
    // The map from getTagProperties goes to the dialog as is. Allowed attributes are added only
    // when it has a "name", which must be a String.
    Hashtable v = context.getEditorComponent().getTagProperties(tag);
    if (v.get("name") != null)
      v.put("allowedAttributes", getAttributeNames((String) v.get("name")));
    Action a = context.getEditorComponent().getAction("TAGPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setDialogShowing(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }
		context.getEditorComponent().setTagProperties(tag, result);
  }


 
	@SuppressWarnings("unchecked")
  private void editBookmarkProperties(ActionEvent e) {
     Hashtable v = new Hashtable();
     v.put("bookmarks", context.getEditorComponent().getBookmarks(false));
     v.put("edit", "true");
     v.put("allowedAttributes", getAttributeNames("a"));
     v.put("attributes", context.getEditorComponent().getBookmarkAttributes(selection.getPosition()));
     Action a = context.getEditorComponent().getAction("BOOKMARKPROPERTIES");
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
 
     context.getEditorComponent().setBookmarkAttributes(selection.getPosition(), attributes);
  }


	@SuppressWarnings("unchecked")
  private void editHardRulerProperties(ActionEvent e) {
    context.setDialogShowing(true);
    Hashtable v = new Hashtable();
    v.put("allowedAttributes", getAttributeNames("hr"));
    v.put("attributes", context.getEditorComponent().getRuleAttributes(selection.getPosition()));
    Action a = context.getEditorComponent().getAction("HARDRULERPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setDialogShowing(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    if (result.get("attributes") == null) return;
    try {
      result.remove("allowedAttributes");
    } catch (Exception e0) { /* nothing */ }
      
    Hashtable attributes = (Hashtable) result.get("attributes");
      
    context.getEditorComponent().setRuleAttributes(selection.getPosition(), attributes);
  }


	@SuppressWarnings("unchecked")
  private void editListProperties(ActionEvent e) {
    context.setDialogShowing(true);
    // Unlike the other editors this passes no allowed attributes, and it applies the result by
    // element and index.
    Hashtable v = context.getEditorComponent().getListProperties(selection.getPosition());
    Action a = context.getEditorComponent().getAction("LISTPROPERTIES");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setDialogShowing(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (result == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return; 
    context.getEditorComponent().setListProperties(selection.getElement(), selection.getIndex(), (Map) result);
  }


	@SuppressWarnings("unchecked")
  private void editCommentProperties(ActionEvent e) {
    context.setDialogShowing(true);
    Hashtable v;
    Action a;
    boolean editexisting = false;
    int commentType = 0;
    // An existing comment is looked up only in mode 0. Otherwise the map starts empty, so
    // editexisting stays false and a new comment is inserted.
    if (0 == context.getViewState().getMode()) {
      v = context.getEditorComponent().getCommentProperties(selection.getPosition());
      editexisting = v.containsKey("comment");
    } else {
      v = new Hashtable();
    }
    // Type 1 opens the CDATA dialog and type 3 the "PIPROPERTIES" dialog. Any other value,
    // including 0 for a new comment, opens the comment dialog.
    if (editexisting) commentType = context.getEditorComponent().getCommentType(selection.getPosition());
    switch (commentType) {
      case 1:
        a = context.getEditorComponent().getAction("CDATAPROPERTIES"); 
        break;
      case 3:
        a = context.getEditorComponent().getAction("PIPROPERTIES"); 
        break;
      default: a = context.getEditorComponent().getAction("COMMENTPROPERTIES");
    }
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setDialogShowing(false);
    v = (Hashtable) a.getValue("EOPDATA");
    if (v == null) return;
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return; 
    if (editexisting) {
      context.getEditorComponent().setCommentProperties(selection.getPosition(), v);
    } else {
      if (1 == context.getViewState().getMode()) {
        // The text is wrapped in comment delimiters as is. A missing "comment" entry concatenates
        // as "<!--null-->".
        context.getSourceEditor().insertText("<!--" + ((String) v.get("comment")) + "-->");
      } else {
        try {
          context.getEditorComponent().insertMarkup(selection.getElement(), selection.getIndex(),
              "<!--" + ((String) v.get("comment")) + "-->", false);
          // This selects the one position before the caret position. A failed insert is ignored
          // and nothing is selected.
          if (context.isSelectInserted()) context.getEditorComponent().select(selection.getPosition() - 1, 1);
        } catch (Exception e0) { /* nothing */ }
      }
    }
  }



  /**
   * No data is passed, so the action works only as a confirmation; a cancel skips the removal.
   */
  private void removeCustomTag(ActionEvent e, boolean multiple, int tag, int[] tags) {
    Action a = context.getEditorComponent().getAction("REMOVECUSTOMTAG");
    a.actionPerformed(e);
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    context.getEditorComponent().removeCustomTags(multiple, tag, tags); 
  }


  private void removeLink(ActionEvent e) {
    Action a = context.getEditorComponent().getAction("REMOVELINK");
    a.actionPerformed(e);
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    context.getEditorComponent().removeLink(selection.getPosition()); 
  }


  private void removeBookmark(ActionEvent e) {
    Action a = context.getEditorComponent().getAction("REMOVEBOOKMARK");
    a.actionPerformed(e);
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    context.getEditorComponent().removeBookmark(selection.getPosition()); 
  }


  /**
   * The action runs first as a confirmation. Errors from the table action are printed and do not
   * propagate.
   */
  private void runActionThenApply(CellSplitType action, String actionCommand, ActionEvent e) {
    Action a = context.getEditorComponent().getAction(actionCommand);
    a.actionPerformed(e);
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    try {
      context.getEditorComponent().performTableAction(selection.getPosition(), action);
    } catch (Exception e0) {
      e0.printStackTrace();
    }  
  }


	@SuppressWarnings("unchecked")
  private void splitCell(ActionEvent e) {
    context.setDialogShowing(true);
    Hashtable v = new Hashtable();
    Action a = context.getEditorComponent().getAction("SPLITCELL");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setDialogShowing(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    if (result != null) {
      // "splitNr" must be a numeric String, because NumberFormatException is not caught. Only
      // values above 1 split: "3" with "Col" gives three columns. An unknown "splitType" does
      // nothing.
      int amount = Integer.parseInt((String)result.get("splitNr"));
      if (amount > 1) {
        if ( ((String)result.get("splitType")).equalsIgnoreCase("col") ) {
          context.getEditorComponent().splitCell(selection.getPosition(), amount, CellSplitType.COLUMN);
        } else if ( ((String)result.get("splitType")).equalsIgnoreCase("row") ) {
          context.getEditorComponent().splitCell(selection.getPosition(), amount, CellSplitType.ROW);
        }
      }
    } 
  }


	@SuppressWarnings("unchecked")
  private void editTreeView(ActionEvent e) {
    context.setDialogShowing(true);
    Hashtable v = new Hashtable();
    Action a = context.getEditorComponent().getAction("TREEVIEW");
    a.putValue("EOPDATA", v);
    a.actionPerformed(e);
    context.setDialogShowing(false);
    Hashtable result = (Hashtable)a.getValue("EOPDATA");
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    if (result != null) {

      // Tree changes are applied only when "oldValues" is present; the new and position entries
      // may be null in the array.
      Hashtable oldValues = (Hashtable) result.get("oldValues");
      Hashtable newValues = (Hashtable) result.get("newValues");
      Hashtable posValues = (Hashtable) result.get("posValues");
      if (oldValues != null) {
        Hashtable[] values = {oldValues, newValues, posValues};
        context.getEditorComponent().applyTreeChanges(values);
      }
      Boolean propertiesChanged = (Boolean) result.get("updateNode");
      if (propertiesChanged != null && propertiesChanged.booleanValue() == true) {
        context.getEditorComponent().updateSelectedNode();
      }

      com.dallator.eop.editor.document.tree.DocumentNode node =
          (com.dallator.eop.editor.document.tree.DocumentNode) result.get("SelectedNode");
      if (node != null) {
        context.getEditorComponent().selectNode(node, 0, false);
      }
      // The view is updated whenever a result came back, after the changes, the node update and
      // the selection.
      context.getEditorComponent().updateView();

    } 
  }


	@SuppressWarnings("unchecked")
	private List getAttributeNames(String elementName) { 
    // The element must exist in the DTD, or element is null and this throws NullPointerException.
    DTD dtd = (DTD) context.getEditorComponent().getDtd();
    com.wutka.dtd.DTDElement element = (com.wutka.dtd.DTDElement) dtd.elements.get(elementName);
    // The list is a fixed-size copy of the names at call time.
    return Arrays.asList(element.attributes.keySet().toArray());
  }


  private void resetImageSize(ActionEvent e) {
    Action a = context.getEditorComponent().getAction("RESETIMAGESIZE");
    a.actionPerformed(e);
    if (a.getValue("cancelaction") != null) 
      if (a.getValue("cancelaction").equals(Boolean.TRUE)) return;
    context.getEditorComponent().resetImageSize();
  }


	@SuppressWarnings("unchecked")
  private void applyEditedProperties(Action action, ActionEvent e) {
    Map attributes = context.getEditorComponent().getPropertyData();
    // Copy taken before the dialog runs, because the dialog receives and may change the same map;
    // applyPropertyChanges then compares the edited values with this copy.
    HashMap oldAttributes = new HashMap(attributes);
    action.putValue("EOPDATA", attributes);
    action.actionPerformed(e);
    context.setDialogShowing(false);
    Hashtable result = (Hashtable)action.getValue("EOPDATA");
    // A null result applies nothing, and no cancel flag is checked here.
    if (result == null) return;
    context.getEditorComponent().applyPropertyChanges(result, oldAttributes);
  }


  @SuppressWarnings("unchecked")
  private String pasteWithAction(Action action, ActionEvent e, boolean feedback,
      String pasteActionId, Transferable transferable) {
    // The action's existing EOPDATA map is reused, so entries from earlier runs stay in it.
    Hashtable data = (Hashtable) action.getValue("EOPDATA");
    if (data == null) data = new Hashtable();
    data.put("actionid", pasteActionId);
    if (context.isTransferableEnabled() && null != transferable) {
      data.put("transferable", transferable);
    } else {
      // Removed so that a transferable from an earlier paste is not passed on when none applies
      // now.
      data.remove("transferable");
    }
    action.putValue("EOPDATA", data);
    action.actionPerformed(e);
    context.setDialogShowing(false);
    Hashtable result = (Hashtable) action.getValue("EOPDATA");

    if (result == null) return null;

    if (result.get("pasteactionid") != null) {
      try {
        String executePasteActionId = result.get("pasteactionid").toString();
        // With feedback the chosen paste command runs here and null is returned. Without it the id
        // goes back to the caller to run.
        if (feedback) {
          executeCommand(executePasteActionId, e);
        } else {
          return executePasteActionId;
        }
      } catch (Exception ex) {
        // A failure while running the command is printed, and null is returned.
        ex.printStackTrace();
      }
    }
    return null;
  }


  public void refreshView() {
    // Refreshing re-registers the actions with false.
    registerActions(false);
  }

  
}
