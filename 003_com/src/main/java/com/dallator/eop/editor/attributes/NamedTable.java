/*
 * Keeps a name together with a Hashtable of string keys and string values. putAll copies pairs
 * from another table, and toString renders "name { key:value; ... }" in the table's enumeration
 * order.
 */
package com.dallator.eop.editor.attributes;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 This class defines a named Hashtable of string keys and values
*/
public class NamedTable {

  private String name;
  /**
   * Hashtable rejects null keys and values, which is why put catches an exception.
   */
  private Hashtable entries;

  public NamedTable(String name) {
    this.name = name;
    entries = new Hashtable();
  }

  public int size() { return entries.size(); }

  public String getName() {
    return name;
  }

  public Enumeration keys() {
    return entries.keys();
  }

  /**
   * Reads keys and elements of the same table in step, relying on both enumerations visiting
   * entries in the same order; a non-String entry throws ClassCastException.
   */
  public void putAll(Hashtable values) {
    Enumeration keys = values.keys();
    Enumeration elements = values.elements();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      String element = (String) elements.nextElement();
      entries.put(key,element);
    }
  }

  public String get(String key) {
    return (String) entries.get(key);
  }

  /**
   * A null value makes Hashtable throw, so put(k, null) removes any mapping for k; a null key is
   * ignored.
   */
  public void put(String key, String value) {
    try {
      entries.put(key,value);
    } catch (Exception err) {
      if (key != null) {
        entries.remove(key);
      }
    }
  }

  @Override
  public String toString() {
    Enumeration keys = entries.keys();
    Enumeration elements = entries.elements();
    StringBuffer buffer = new StringBuffer();
    buffer.append(name + " { ");
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      String element = (String) elements.nextElement();
      buffer.append(key).append(":").append(element).append("; ");
    }
    buffer.append("}");
    return buffer.toString();
  }
}
