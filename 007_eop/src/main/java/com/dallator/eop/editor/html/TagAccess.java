package com.dallator.eop.editor.html;

/**
 * Access to a tag's name, attributes and text.
 */
public interface TagAccess {

  void setName(String name) throws ParseException;
  String getName();

  boolean isEnd();
  boolean isEmptyElement();
  
  void addAttribute(String key, String value) throws ParseException;
  String getAttribute(String key);
  int indexOfAttribute(String key);
  int attributeCount();
  boolean hasAttribute(String key);
  
  void addText(String text);
  /**
   * LocaleParser calls this before refilling its single Tag instance for each tag.
   */
  void reset();
  
  String toString();
}
