package com.dallator.eop.japplet.actions;

import java.util.Hashtable;

/**
 * A Hashtable whose toString yields the list name, so it is displayed as that name.
 */
class LabelledChoiceItem extends Hashtable {

private final EditorToolBar toolbar;
private final /* synthetic */ String listName;

LabelledChoiceItem(EditorToolBar toolbar, String listName) {
    this.toolbar = toolbar;
    this.listName = listName;
}



  /**
   * Override toString to return the list name
   */
  public String toString() {
    return listName;
  }


}
