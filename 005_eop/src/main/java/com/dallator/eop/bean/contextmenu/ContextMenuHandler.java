/*
 * Shows the editor's right-click menu and routes the commands chosen in it to the editor's action
 * handler. The constructor builds an AttributeMenu bound to this handler and registers two context
 * actions on the store. Mouse events then decide when the menu appears, and showPopup refuses it
 * where the selection cannot be edited and lets the menu populate itself for the caret position.
 * actionPerformed turns the chosen item into a doAction call, adding the item's text for style,
 * font and suggestion commands. ContextAction reaches the editor and caret through this handler,
 * and dispose clears those references.
 */
package com.dallator.eop.bean.contextmenu;

import com.dallator.eop.bean.actionxml.MenuTreeBuilder;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.attribute.menu.AttributeMenu;
import com.dallator.eop.editor.ContextMenuListener;
import com.dallator.eop.editor.DocumentEditor2;
import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.EventHandler;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

public class ContextMenuHandler implements ActionListener, ContextMenuListener, MouseListener
{
  EditorSettings editor;
  EventHandler   caret;
  DocumentEditor2        editorControl;

  AttributeMenu popupMenu;

  /**
   * Records whether the last press was the popup trigger, because some platforms report the
   * trigger on press and others on release; maybeShowPopup checks both.
   */
  boolean popupTrigger = false;


  public ContextMenuHandler(EditorSettings editor)
  {
  	this.editor = editor;
    popupMenu = new AttributeMenu(editor,this);
    caret = editor.getEventHandler();
    editorControl = editor.getStore();
    // Must run after editorControl is set, since registerActions calls mapAction on it.
    registerActions();
  }
  
  public void registerActions()
  {
    editorControl.mapAction(EditorContext.ADD_WORD, new ContextAction(this, "add word context", EditorContext.ADD_WORD));
    editorControl.mapAction(EditorContext.IGNORE_ALL, new ContextAction(this, "ignore all context", EditorContext.IGNORE_ALL));
  }

  public void addMenuItem(MenuTreeBuilder.MenuNode node)
  {
  	popupMenu.addNode(node);
  }


  public void mousePressed(MouseEvent event)
  {
    popupTrigger = event.isPopupTrigger();
  }

  public void mouseClicked(MouseEvent event)
  {
  }

  public void mouseReleased(MouseEvent event)
  {
    maybeShowPopup(event);
  }

  public void mouseEntered(MouseEvent event)
  {
  }

  public void mouseExited(MouseEvent event)
  {
  }

  public void maybeShowPopup(MouseEvent e) {
    // No menu is shown while the editor has preferences, matching the early return in
    // actionPerformed.
    if ((e.isPopupTrigger() || popupTrigger) && !editor.hasPreferences()) {
      showPopup(e.getComponent(), e.getX(), e.getY());
      e.consume();
    }
  }

  public void showPopup(Component comp, int x, int y)
  {
  	int position = caret.getPosition();
  	// Where the selection cannot be edited, the store is refreshed and no menu appears.
  	if (!editor.getStore().canEdit(caret.getSelectionStart(), caret.getSelectionEnd()))
  	{
  		editor.getStore().refresh();
  		return;
  	}

  	boolean canFlag = editorControl.isFlagged(position);

    // populate may decline or leave the menu empty; in either case nothing is shown.
    if (popupMenu.populate(editorControl,position,canFlag))
    {
      if (popupMenu.getComponentCount() > 0)
      {
        editor.getStore().beginPopup();
        popupMenu.show(comp,x,y);
        editor.getStore().endPopup();
      }
    }

  }

  /**
   * Maps a localized paragraph label back to a tag name by comparing it with resource strings. A
   * label equal to resource PH1 becomes "H1", the PSD label becomes "STANDARD", and any other text
   * is returned unchanged. The name must not be null.
   */
  String toStyleName(String name)
  {
    if (name.equals(editor.getResources().getString("PH1")))
      name = "H1";
    else
    if (name.equals(editor.getResources().getString("PH2")))
      name = "H2";
    else
    if (name.equals(editor.getResources().getString("PH3")))
      name = "H3";
    else
    if (name.equals(editor.getResources().getString("PH4")))
      name = "H4";
    else
    if (name.equals(editor.getResources().getString("PH5")))
      name = "H5";
    else
    if (name.equals(editor.getResources().getString("PH6")))
      name = "H6";
    else
    if (name.equals(editor.getResources().getString("PSD")))
      name = "STANDARD";
    else
    if (name.equals(editor.getResources().getString("PRE")))
      name = "PRE";
    else
    if (name.equals(editor.getResources().getString("DIV")))
      name = "DIV";
    return name;
  }


  public void actionPerformed(ActionEvent e)
  {
  	// The view is deactivated while the command runs and reactivated afterwards. Because every
  	// exception is caught and printed, setBusy(true) still runs when a cast or the action fails.
  	if (editor.hasPreferences()) return;

    setBusy(false);
    String cmd;

    editor.getResources();

    try
    {
      cmd=e.getActionCommand();
      if (cmd.equals("FONTSIZE") || cmd.equals("FONTTYPE"))
      {
        // The cast assumes the source is a JCheckBoxMenuItem; a ClassCastException from any of
        // these casts lands in the catch below.
        JCheckBoxMenuItem mitem=(JCheckBoxMenuItem)e.getSource();
        editor.getActionHandler().doAction(cmd,mitem.getText(),e);
      }
      else
      if (cmd.equals("STYLESHEET"))
      {
        JCheckBoxMenuItem mitem=(JCheckBoxMenuItem)e.getSource();
        String stylename = mitem.getText();
        // The NFZ label stands for no stylesheet and is passed on as null.
        if (stylename != null && stylename.equals(editor.getResources().getString("NFZ")))
          stylename = null;
        editor.getActionHandler().doAction(cmd,stylename,e);
      }
      else
      if (cmd.equals("ADVANCEDSTYLESHEET"))
      {
        JCheckBoxMenuItem mitem=(JCheckBoxMenuItem)e.getSource();
        String stylename = mitem.getText();
        // Guarded because toStyleName dereferences its argument.
        if (stylename != null)
          stylename = toStyleName(stylename);
        if (stylename != null && stylename.equals(editor.getResources().getString("NFZ")))
          stylename = null;
        editor.getActionHandler().doAction(cmd,stylename,e);
      }
      else
      if (cmd.equals("PARAGRAPHSTYLE"))
      {
        JCheckBoxMenuItem mitem=(JCheckBoxMenuItem)e.getSource();
        editor.getActionHandler().doAction(cmd,toStyleName(mitem.getText()),e);
      }
      else
      if (cmd.equals("AUTOSPELLCHECKSUGGESTION"))
      {
        JMenuItem mitem=(JMenuItem)e.getSource();
        editor.getActionHandler().doAction(cmd,mitem.getText(),e);
      }
      else
      {
    	// Every other command is forwarded with the event only.
    	editor.getActionHandler().doAction(cmd,e);
      }

    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    setBusy(true);
  }

  /**
   * Any exception raised while reaching the view is ignored, so the toggle is best effort.
   */
  public void setBusy(boolean b) {
    try {
      if(b)
        editor.getEditorView().setActive(true);
      else
        editor.getEditorView().setActive(false);
    }
    catch (Exception ne) {}
  }
  
  /**
   * Drops the references the handler holds, then empties and disposes the popup. After this, the
   * handler's other methods would dereference null fields.
   */
  public void dispose()
  {
  	try
  	{
  		if (editor!=null)
  		{
  			editor=null;
  		}
  		
  		if (editorControl!=null)
  		{
  			editorControl=null;
  		}
  		popupMenu.removeAll();
  		popupMenu.dispose();
  		
  		popupMenu=null;
  		caret=null;
  		
  	}
  	catch(Exception ex)
  	{
  		ex.printStackTrace();
  		editor=null;
  		editorControl=null;
  	}
  }
  
  
  /**
   * Action registered on the store for the add-word and ignore-all context commands. It works at
   * the handler's current caret position, and add word also passes the editor's title.
   */
  static class ContextAction extends AbstractAction
  {
    int actionId;
    private final ContextMenuHandler handler;

    ContextAction(ContextMenuHandler handler, String name, Integer actionId)
    {
      super(name);
      this.handler = handler;
      // Unboxed once here, so a null id would throw; actionPerformed compares this int against the
      // unboxed EditorContext keys.
      this.actionId = actionId.intValue();
    }

    public void actionPerformed(ActionEvent e)
    {
      if (actionId == EditorContext.ADD_WORD.intValue())
      {
        handler.editor.getStore().addWord(handler.caret.getPosition(), handler.editor.getTitle());
      } else
      if (actionId == EditorContext.IGNORE_ALL.intValue())
      {
        handler.editor.getStore().ignoreAll(handler.caret.getPosition());
      }
    }
  }
  
  /**
   * Looks the command up through the store's getActionOrThrow.
   */
  public Action getAction(String cmd)
  {
  	return (editor.getStore().getActionOrThrow(cmd));
  }
}
