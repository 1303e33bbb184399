/*
 * Holds one toolbar item as ActionsHandler records it: action and locale ids, an optional width
 * and font size, a group flag and a type code. The type starts as TYPE_BUTTON. Separators and row
 * ends use the no-argument constructor and set their type afterwards, so their ids stay null.
 */
package com.dallator.eop.japplet.config;

public class ToolbarEntry {
  
  /**
   * Package-private so ActionsHandler can blank it for custom choices.
   */
  String actionId;
  String localeId;
  int    type = TYPE_BUTTON;
  /**
   * Width and font size are 0 unless a constructor that takes them is used.
   */
  int    width;
  int    fontSize;
  boolean group = false;
  
  public static final int TYPE_BUTTON = 0;
  public static final int TYPE_CHOICE = 1;
  public static final int TYPE_SEPARATOR = 4;
  public static final int TYPE_ENDROW = 5;
  
  public ToolbarEntry() {
    
  }
  
  public ToolbarEntry(String actionId, String localeId) {
    this.actionId = actionId; 
    this.localeId = localeId;
  }
  
  public ToolbarEntry(String actionId, String localeId, int width) {
    this.actionId = actionId; 
    this.localeId = localeId;
    this.width = width;
  }  
  
  public ToolbarEntry(String actionId, String localeId, int width, int fontSize) {
    this.actionId = actionId; 
    this.localeId = localeId;
    this.width = width;
    this.fontSize = fontSize;
  }  
  public ToolbarEntry(String actionId, String localeId, boolean group) {
    this.actionId = actionId; 
    this.localeId = localeId;    
    this.group = group;
  }
  
  public String getActionId() {
    return actionId;
  }
  
  public String getLocaleId() {
    return localeId;
  }
  
  public int getWidth() {
    return width;
  }
  
  public int getFontSize() {
    return fontSize;
  }
  
  public boolean isGroup() {
    return group;
  }
  
  public int getType() {
    return type;
  }
  
  public void setType(int type) {
    this.type = type;
  }
  
}
