/*
 * Builds the context menu for one document position by clearing it and refilling it according to
 * the node type there. setupForCell reads the node type, hyperlink and image name from the editor,
 * then calls rebuild. rebuild empties the menu and, when isRebuild is true, adds a fixed block of
 * table commands with a merge submenu. A type-specific group is then appended after a separator.
 * Each item's label comes from the language base by command key, and each item fires the one
 * shared listener.
 */
package com.dallator.eop.bean.for_.popup;

import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.document.NodeType;

import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class CellPopupMenu extends JPopupMenu {
	JMenuItem currentItem;
	/**
	 * Created by addMergeMenu and replaced each time the default items are rebuilt; they stay null
	 * until that has run once.
	 */
	JMenuItem mergeLeftItem, mergeRightItem, mergeAboveItem, mergeBelowItem;
	ActionListener listener;
	/**
	 * imageName and hyperlink are reset to null at the start of every setupForCell, so values from
	 * an earlier position never carry over.
	 */
	String imageName;
	String hyperlink;
	EditorState app;

	public CellPopupMenu(EditorState app, ActionListener listener) {
		this.app = app;
		this.listener = listener;
	}

  /**
   * Returns true whenever a type-specific group is added; otherwise it returns isRebuild. For
   * example, a BLOCK position whose character is not a space, with isRebuild false, leaves the
   * menu untouched and returns false.
   */
  public boolean setupForCell(DocumentEditor editor, int pos, boolean isRebuild) {
	  boolean result = isRebuild;
	  NodeType type = editor.nodeTypeAt(pos);
	  
	  imageName = null;
	  hyperlink = null;
	  
    if (type == NodeType.ATTRIBUTE) {
      hyperlink = editor.hyperlinkAt(pos);
      imageName = editor.imageNameAt(pos);
      rebuild(isRebuild);
      addCellItems(editor.charAt(pos));
      result = true;
    }
    else if (type == NodeType.ANCHOR) {
      hyperlink = editor.hyperlinkAt(pos);
      imageName = editor.imageNameAt(pos);
      rebuild(isRebuild);
      addLinkAndImageItems();
      result = true;
    }
    else if (type == NodeType.BLOCK && editor.charAt(pos) == ' ') {
      rebuild(isRebuild);
      addImportItem();
      result = true;
    }
    else if (type == NodeType.ROOT) {
      rebuild(isRebuild);
      addRuleItem();
      result = true;
    }
    else if ((type == NodeType.ELEMENT && !editor.isCellElement(pos)) || type == NodeType.CHAR) {
      rebuild(isRebuild);
      addUnmergeItems(type, editor, pos);
      result = true;
  	}
    else if (type == NodeType.ELEMENT && editor.isCellElement(pos)) {
    	rebuild(isRebuild);
	    // Cell mode 1 adds cut, 3 adds paste, and any other value adds copy; exactly one of the
	    // three is added.
	    switch (editor.getCellMode(pos)) {
	    	case 1:
	    		addCutItem();
	    		break;
	    	case 3:
	    		addPasteItem();
	    		break;
	    	default:
	    		addCopyItem();
					break;
	    }	    
	  	result = true;
	  }
    else if(isRebuild) {
      rebuild(isRebuild);
    }
    return result;
  }


  void rebuild(boolean isRebuild) {
    // Removing everything first, including the merge submenu, makes a rebuild replace items
    // instead of stacking them.
    removeAll();
    if (isRebuild) {
      addDefaultItems();      
    }
  }
  
  void addSeparatorIfItems() {
  	// The separator is added only when the menu already has entries. After rebuild(false) the menu
  	// is empty, so a type group starts without a leading separator, and addDefaultItems never adds
  	// one.
  	if (this.getSubElements().length > 0) {
  		addSeparator();
  	}
  }

	void addDefaultItems() {
		addSeparatorIfItems();
		addItem("IR");
		addItem("IC");
		addSeparator();
		addMergeMenu();
		addItem("SPLT");
		addSeparator();
		addItem("DELETE_ROW");
		addItem("DELETE_COLUMN");
		addItem("DELETE_TABLE");
		addSeparator();
		addItem("CPR");
		addItem("ROW_PROPERTIES");
		addItem("COLUMN_PROPERTIES");
		addItem("TABLE_PROPERTIES");
	}
	
	/**
	 * Same link and image pairs as addLinkAndImageItems, plus the import item when the character
	 * at the position is a space.
	 */
	void addCellItems(char c) {
		addSeparatorIfItems();
    if (c == ' ') {
      addItem("IMP");
    }
    // Null and the empty string both mean no link, so the pair of link items is skipped.
    if (hyperlink != null && !hyperlink.equals("")) {
      addItem("HYP");
      addItem("BTN_REMOVELINK");
    }
    if (imageName != null && !imageName.equals("")) {
      addItem("BMP");
      addItem("BM_RMV");
    }
	}
	
	void addLinkAndImageItems() {
		addSeparatorIfItems();
    if (hyperlink != null && !hyperlink.equals("")) {
      addItem("HYP");
      addItem("BTN_REMOVELINK");
    }
    if (imageName != null && !imageName.equals("")) {
      addItem("BMP");
      addItem("BM_RMV");
    }
	}

	void addImportItem() {
		addSeparatorIfItems();
		addItem("IMP");
	}
	
	void addRuleItem() {
		addSeparatorIfItems();
		addItem("HRP");
	}
	
	void addUnmergeItems(NodeType type, DocumentEditor editor, int pos) {
    addSeparatorIfItems();
    addItem("UKP");
		// currentItem is the item just added, so each check disables the item above it; both items
		// are disabled when the position spans or is spanned.
		if(editor.isSpanning(pos) || editor.isSpanned(pos)) {
			currentItem.setEnabled(false);
		}
    addItem("RCT");
		if(editor.isSpanning(pos) || editor.isSpanned(pos)) {
			currentItem.setEnabled(false);
		}
	}

	void addCopyItem() {
		addSeparatorIfItems();
    addItem("COP"); 
	}

	void addCutItem() {
		addSeparatorIfItems();
    addItem("CDT");
	}

	void addPasteItem() {
		addSeparatorIfItems();
    addItem("CPI");
	}

	void addItem(String commandID) {
    // The key is only used for the label lookup; a JMenuItem's action command defaults to its
    // text, so the listener receives the localized label.
    currentItem = new JMenuItem(app.getLangBase().getString(commandID));
    currentItem.addActionListener(listener);
    add(currentItem);						
	}

	void addMergeMenu() {
    JMenu menu = new JMenu(app.getLangBase().getString("MRG"));
    
    mergeLeftItem = new JMenuItem(app.getLangBase().getString("MRG_LFT"));
    mergeLeftItem.addActionListener(listener);
	menu.add(mergeLeftItem);

    mergeRightItem = new JMenuItem(app.getLangBase().getString("MRG_RGHT"));
    mergeRightItem.addActionListener(listener);
	menu.add(mergeRightItem);

    mergeAboveItem = new JMenuItem(app.getLangBase().getString("MRG_ABV"));
    mergeAboveItem.addActionListener(listener);
	menu.add(mergeAboveItem);

    mergeBelowItem = new JMenuItem(app.getLangBase().getString("MRG_BLW"));
    mergeBelowItem.addActionListener(listener);
	menu.add(mergeBelowItem);

	add(menu);
	}

	/**
	 * The merge item fields are set only by addMergeMenu, so that must have run through a rebuild
	 * with default items before this is called.
	 */
	public void setMergeEnabled(boolean above, boolean below, boolean left, boolean right) {
		mergeAboveItem.setEnabled(above);
		mergeBelowItem.setEnabled(below);
		mergeLeftItem.setEnabled(left);
		mergeRightItem.setEnabled(right);
	}

	public void release() {
		// Removes the items first, then drops the listener reference so the menu no longer holds
		// the handler.
		super.removeAll();
		listener = null;
	}
}
