/*
 * Defines what the markup parsers need from a parsed tag: its name, whether it is closing or
 * self-closing, its attributes, and a reset so that one instance can be reused.
 */
package com.dallator.eop.editor.html;

import com.dallator.eop.editor.errors.EditorException;

/**
 * Access to a tag's name, attributes and text.
 */
public interface Markup {

  void setName(String name) throws EditorException;
  String getName();

  boolean isClosing();
  boolean isEmptyTag();
  
  void addAttribute(String key, String value) throws EditorException;
  String getAttribute(String key);
  int getAttributeCount();
  boolean hasAttribute(String key);
  
  void reset();
  
  String toString();
}
