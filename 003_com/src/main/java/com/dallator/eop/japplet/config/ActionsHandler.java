/*
 * Turns SAX events from the actions part of a UI configuration into toolbar setup. startElement
 * records each button, button group, choice, separator and row break as a ToolbarEntry in items,
 * in document order, while sub-buttons and custom-choice items gather in two side lists.
 * endElement hands each side list to the toolbar under the id of its enclosing group or custom
 * choice, then clears it for the next one, and the closing toolbar tag calls loadItems. Those ids
 * are remembered when the opening tag is seen, so a group's or custom choice's children must come
 * between its own start and end tags.
 */
package com.dallator.eop.japplet.config;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.japplet.actions.EditorToolBar;
import com.dallator.eop.japplet.actions.MenuXmlHandler;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;

public class ActionsHandler implements MenuXmlHandler {
  
  /**
   * Ordered top-level entries, in the order their tags appear; getItems returns this live list.
   */
  Vector items;
  Vector subButtons = new Vector();
  Vector choiceItems = new Vector();
  /**
   * Reused scratch map: each customchoiceitem clears it and then stores a clone, so the stored
   * copies do not change when the map is refilled.
   */
  Hashtable itemAttributes = new Hashtable();
  String  localeId;
  String  actionId;
  String buttonGroupId;
  String customChoiceId;
  EditorToolBar toolbar = null;
  EditorBean owner = null;
  
  public ActionsHandler(EditorToolBar toolbar, EditorBean owner) {
    items = new Vector(); 
    this.toolbar = toolbar;
    this.owner = owner;
  }
  
  public void startElement(String nameSpaceURI, 
                           String localName,
                            String rawName, Attributes attributes) {
    try {
      actionId = attributes.getValue("actionid");
      // localeid falls back to actionid, e.g. <button actionid="BOLD"/> gives "BOLD" for both ids.
      if (attributes.getValue("localeid") != null) {
        localeId = attributes.getValue("localeid");
      } else {
        localeId = actionId;
      }
      if (rawName.equalsIgnoreCase("toolbar")) {
        if (attributes.getValue("collapse") != null 
          && attributes.getValue("collapse").equalsIgnoreCase("true")) {
          toolbar.setForceCollapse(true);
        }
        if (attributes.getValue("classicbuttonstyle") != null
          && attributes.getValue("classicbuttonstyle").equalsIgnoreCase("true")) {
          toolbar.setCustomBorders(true);
        }
      } else if (rawName.equalsIgnoreCase("button")) {
        // Buttons with this action id are skipped and never reach items.
        if (actionId.equalsIgnoreCase("AUTOSPELLCHECKSUGGESTION")) {
          return;
        }
        items.addElement(new ToolbarEntry(actionId, localeId));
      } else if (rawName.equalsIgnoreCase("buttongroup")) {
        // Remembered so endElement can store the collected sub-buttons under this group's id.
        buttonGroupId = actionId;
        items.addElement(new ToolbarEntry(actionId, localeId, true));
      } else if (rawName.equalsIgnoreCase("subbutton")) {
        subButtons.addElement(new ToolbarEntry(actionId, localeId));
      } else if (rawName.equalsIgnoreCase("choice") 
        || rawName.equalsIgnoreCase("customchoice")) {
        int fontSize = 0;
        int width = 0;
        // A missing width or fontsize leaves that value at 0, e.g. width="80" alone gives width 80
        // and fontSize 0; a non-numeric value throws, the catch below prints it, and the element
        // adds no entry.
        if (attributes.getValue("width") != null 
          && attributes.getValue("fontsize") != null) {
          fontSize = Integer.parseInt(attributes.getValue("fontsize"));
          width = Integer.parseInt(attributes.getValue("width"));          
        } else if (attributes.getValue("width") == null 
          && attributes.getValue("fontsize") != null) {
          fontSize = Integer.parseInt(attributes.getValue("fontsize"));
          width = 0;
        } else if (attributes.getValue("width") != null 
          && attributes.getValue("fontsize") == null) {
          width = Integer.parseInt(attributes.getValue("width"));
          fontSize = 0;
        }            
        ToolbarEntry entry = new ToolbarEntry(actionId, localeId, width, fontSize);
        if (rawName.equalsIgnoreCase("customchoice")) {
          customChoiceId = localeId;
          // Type 1 equals TYPE_CHOICE; the action id is blanked, and the locale id becomes the key
          // for this choice's label list.
          entry.setType(1);
          entry.actionId = "";
        }
        items.addElement(entry);
      } else if (rawName.equalsIgnoreCase("customchoiceitem")) {
        itemAttributes.clear();
        itemAttributes.put("actionid", actionId);
        itemAttributes.put("localeid", localeId);
        // Adds a copy holding only this item's actionid and localeid.
        choiceItems.add(itemAttributes.clone());
      } else if (rawName.equalsIgnoreCase("separator")) {
        ToolbarEntry entry = new ToolbarEntry();
        entry.setType(ToolbarEntry.TYPE_SEPARATOR);
        items.addElement(entry);
      } else if (rawName.equalsIgnoreCase("endrow")) {
        ToolbarEntry entry = new ToolbarEntry();
        entry.setType(ToolbarEntry.TYPE_ENDROW);
        items.addElement(entry);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  

  
  public void endElement(String nameSpaceUri, String localName, String rawName) {
    try {
      if (rawName.equalsIgnoreCase("buttongroup") && buttonGroupId != null) {
        // An empty group stores nothing, and the return also skips the checks below for this
        // closing tag.
        if (subButtons.size() == 0) {
          return;
        }
        // A clone is passed, so clearing subButtons right after does not empty the list the
        // toolbar now holds.
        toolbar.putActionVector(buttonGroupId, (Vector) subButtons.clone());
        subButtons.clear();
      }
      if (rawName.equalsIgnoreCase("customchoice") && customChoiceId != null) {
        if (choiceItems.size() == 0) {
          return;
        }
        toolbar.putLabelVector(customChoiceId, (Vector) choiceItems.clone());        
        choiceItems.clear();
      }
      if (rawName.equalsIgnoreCase("toolbar")) {
        toolbar.loadItems();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      // Unlike startElement, failures here are rethrown as IllegalArgumentException, which ends
      // the parse.
      throw new IllegalArgumentException(ex.getMessage());
    }
  }
  
  public Vector getItems() {
    return items;
  }
  
  public void release() {
    toolbar = null;
  }
}
