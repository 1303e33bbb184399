package com.dallator.eop.editor.html;

import com.dallator.eop.editor.EditorSettings;

import java.util.Iterator;
import java.util.Map;

/**
 * Writes a map of attributes as they stand in a start tag, by the rules the HTML writer uses for
 * its start tags: each attribute is written as a space, its name and its quoted value.
 */
public class AttributeWriter {

  /**
   * Appends the attributes to buffer, or to a new buffer when buffer is null. In HTML syntax
   * (xmlStyle false) an attribute whose value equals its name is written without a value, so
   * checked="checked" becomes checked. A value holding a double quote is wrapped in single quotes,
   * its single quotes written as &#39;.
   *
   * @return the buffer, or null when buffer was null and there is no attribute to write
   */
  public static StringBuffer writeAttributes(Map attributes, StringBuffer buffer, boolean xmlStyle,
      EditorSettings settings) {
    if (attributes == null || attributes.isEmpty()) {
      return buffer;
    }
    if (buffer == null) {
      buffer = new StringBuffer();
    }
    for (Iterator i = attributes.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry) i.next();
      String key = String.valueOf(entry.getKey());
      String value = String.valueOf(entry.getValue());
      buffer.append(' ').append(key);
      if (!value.equals(key) || xmlStyle) {
        if (-1 == value.indexOf('"')) {
          buffer.append("=\"").append(value).append('"');
        } else {
          buffer.append("='").append(value.replace("'", "&#39;")).append('\'');
        }
      }
    }
    return buffer;
  }
}
