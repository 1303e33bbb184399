/*
 * Turns SAX events from a toolbar section into a Vector of ActionEntry objects, and pushes grouped
 * and drop-down children to a FormatToolBar view. startElement reads actionid and localeid from
 * every element, appends entries for buttons, groups, choices, separators and row ends, and
 * collects subbutton and customchoiceitem elements in side lists. endElement hands those lists to
 * the view when their buttongroup or customchoice closes, and calls buildToolBar when the toolbar
 * element closes. Events must arrive in document order; release drops the view reference
 * afterwards.
 */
package com.dallator.eop.japplet.config;

import com.dallator.eop.bean.BeanRegistry;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;

import com.dallator.eop.japplet.actions2.FormatToolBar;
import com.dallator.eop.japplet.actions2.ToolbarBuilder;

public class ToolbarConfigHandler implements ToolbarBuilder {
//=============================================================================================
// INSTANCE VARIABLES
//=============================================================================================

  Vector buttons;
  /**
   * Collects the subbuttons of the currently open group and is cleared each time they are handed
   * to the view.
   */
  Vector subButtons = new Vector();
  Vector customChoiceItems = new Vector();
  /**
   * One table reused for every customchoiceitem; only clones of it are stored.
   */
  Hashtable choiceItemAttributes = new Hashtable();
  String localeId;
  String actionId;
  String buttonGroupId;
  String customChoiceId;
  FormatToolBar toolbarView=null;
  BeanRegistry settings=null;
//=============================================================================================
// CONSTRUCTOR
//=============================================================================================

public ToolbarConfigHandler(FormatToolBar toolbarView, BeanRegistry settings) {
  buttons = new Vector();
  this.toolbarView = toolbarView;
  this.settings = settings;
}

public void startElement(String uri, String localName, String qName, Attributes attributes) {
  try {
    // Read for every element; localeId falls back to actionId when the element has no localeid
    // attribute.
    actionId = attributes.getValue("actionid");
    if (null != attributes.getValue("localeid"))
      localeId = attributes.getValue("localeid");
    else
      localeId = actionId;
    if (qName.equalsIgnoreCase("toolbar")) {
      if (null != attributes.getValue("collapse") && attributes.getValue("collapse").equalsIgnoreCase("true"))
        this.toolbarView.setCollapseNext(true);
      if (null != attributes.getValue("classicbuttonstyle") && attributes.getValue("classicbuttonstyle").equalsIgnoreCase("true"))
        this.toolbarView.setCustomBorders(true);
    } else if (qName.equalsIgnoreCase("button")) {
      // A button whose actionid is AUTOSPELLCHECKSUGGESTION, in any case, is left off the toolbar.
      if (actionId.equalsIgnoreCase("AUTOSPELLCHECKSUGGESTION")) return;
      buttons.addElement(new ActionEntry(actionId, localeId));
    } else if (qName.equalsIgnoreCase("buttongroup")) {
      // Remembered so the subbuttons gathered until this group closes can be attached to it in
      // endElement.
      buttonGroupId = actionId;
      buttons.addElement(new ActionEntry(actionId, localeId, true));
    } else if (qName.equalsIgnoreCase("subbutton")) {
      subButtons.addElement(new ActionEntry(actionId, localeId));
    } else if (qName.equalsIgnoreCase("choice") || qName.equalsIgnoreCase("customchoice")) {
      int width = 0;
      int fontsize = 0;
      // A missing attribute leaves its value at 0: width="120" with no fontsize gives width 120
      // and fontsize 0. A non-numeric value throws, and the entry is not added.
      if (attributes.getValue("width") != null && attributes.getValue("fontsize") != null) {
        fontsize = Integer.parseInt(attributes.getValue("fontsize"));
        width = Integer.parseInt(attributes.getValue("width"));
      } else if (attributes.getValue("width") == null && attributes.getValue("fontsize") != null) {
        fontsize = Integer.parseInt(attributes.getValue("fontsize"));
        width = 0;
      } else if (attributes.getValue("width") != null && attributes.getValue("fontsize") == null) {
        width = Integer.parseInt(attributes.getValue("width"));
        fontsize = 0;
      }
      ActionEntry actionEntry = new ActionEntry(actionId, localeId, width, fontsize);
      if (qName.equalsIgnoreCase("customchoice")) {
        // Drop-down items are keyed by localeId here, whereas button groups are keyed by actionId.
        customChoiceId = localeId;
        actionEntry.setType(1);
        actionEntry.label = "";
      }
      buttons.addElement(actionEntry);
    } else if (qName.equalsIgnoreCase("customchoiceitem")) {
      choiceItemAttributes.clear();
      choiceItemAttributes.put("actionid", actionId);
      choiceItemAttributes.put("localeid", localeId);
      // Storing a clone keeps each item independent; without it every stored item would be the
      // same table, cleared on the next item.
      customChoiceItems.add(choiceItemAttributes.clone());
    } else if (qName.equalsIgnoreCase("separator")) {
      ActionEntry actionEntry = new ActionEntry();
      actionEntry.setType(4);
      buttons.addElement(actionEntry);
    } else if (qName.equalsIgnoreCase("endrow")) {
      ActionEntry actionEntry = new ActionEntry();
      actionEntry.setType(5);
      buttons.addElement(actionEntry);
    }
  } catch (Exception ex) {
    // Failures are printed and only the current element is skipped, so one bad entry does not stop
    // the rest of the toolbar from loading.
    ex.printStackTrace();
  }
}

public void endElement(String uri, String localName, String qName) {
  try {
    if (qName.equalsIgnoreCase("buttongroup")) {
      // A group with no subbuttons sends nothing. A clone is passed, so clearing the list
      // afterwards does not empty what the view received.
      if (buttonGroupId != null && subButtons.size() != 0) {
        toolbarView.setSubItems(buttonGroupId, (Vector) subButtons.clone());
        subButtons.clear();
      }
    }
    if (qName.equalsIgnoreCase("customchoice")) {
      if (customChoiceId != null && customChoiceItems.size() != 0) {
        toolbarView.setDropDownItems(customChoiceId, (Vector) customChoiceItems.clone());
        customChoiceItems.clear();
      }
    }
    if (qName.equalsIgnoreCase("toolbar")) {
      // Runs on the closing toolbar tag, after every child element's entry and side list has been
      // processed.
      this.toolbarView.buildToolBar();
    }
  } catch (Exception ex) {
    ex.printStackTrace();
    // Unlike startElement, failures here are rethrown, so a failing build stops the parse that
    // drives this handler.
    throw new IllegalArgumentException(ex.getMessage());
  }
}

  /**
   * Returns the live Vector, not a copy.
   */
  public Vector getButtons() {
    return buttons;
  }

  /**
   * releases toolbar reference
   */
  public void release() {
    toolbarView=null;
  }
}
