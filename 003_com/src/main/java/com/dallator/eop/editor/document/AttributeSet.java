/*
 * Stores a tag's attributes as String names mapped to String values, in insertion order, inside a
 * map that rejects null keys and values. setProperty treats a null value as a removal. mergeFrom
 * skips null entries and can keep values that already exist. The static helpers clear or copy
 * attributes between any two TagContext holders by going through getStyleSheet().getMap().
 * sameValues and matchesExcept first require equal sizes and then compare the values one by one,
 * ignoring case.
 */
package com.dallator.eop.editor.document;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AttributeSet implements TagContext {

  /**
   * Holds a HashCheckedMap, so passing a null key or value to get, put, remove or containsKey
   * throws NullPointerException.
   */
  final LinkedHashMap attributes; // preserves insertion order

  public int size() {
    return  attributes.size();
  }

  public AttributeSet() {
    attributes = new HashCheckedMap();
  }

  /**
   * Returns itself, so the static helpers reach this map through getStyleSheet().getMap().
   */
  public AttributeSet getStyleSheet() {
    return  this;
  }

  public void setAttributes(Map props) {
    mergeFrom(props, false);
  }

  public void putAllIfAbsent(Map props) {
    mergeFrom(props, true);
  }

  /**
   * Does nothing when props is this same map or is empty. When ignoreExists is set, only keys
   * whose current value is null are written. Example: own {a=1} and props {a=2,b=3} give {a=1,b=3}
   * via putAllIfAbsent but {a=2,b=3} via setAttributes. A key or value that is not a String throws
   * ClassCastException.
   */
  private void mergeFrom(Map props, boolean ignoreExists) {
    if (attributes != props && !props.isEmpty()) {
      try {
        // A ConcurrentModificationException ends the loop without error and keeps the entries
        // already copied.
        for (Map.Entry entry : (Set<Map.Entry>) props.entrySet()) {

          String key = (String) entry.getKey();
          String attr;

          if (null != key) {
            if (null != (attr = (String) entry.getValue())) {
              if (!ignoreExists || null == attributes.get(key)) {
                attributes.put(key, attr);
              }
            }
          }
        }
      } catch (ConcurrentModificationException e) {
      }
    }

  }

  /**
   * A null key throws NullPointerException through HashCheckedMap, and an absent key returns null.
   */
  public String getProperty(String key) {
    return (String) attributes.get(key);
  }

  /**
   * A null key is ignored, and a null attr removes the key.
   */
  public void setProperty(String key, String attr) {
    if (null != key) {
      if (null != attr) {
        attributes.put(key, attr);
      } else {
        attributes.remove(key);
      }
    }
  }

  /** Removes all attributes from the specified input */
  public static void clear(TagContext target) {
    Map attrs = target.getStyleSheet().getMap();
    if (!attrs.isEmpty()) {
      // Iterates over a copy of the keys, because setProperty(key, null) removes from the same map
      // that is being read.
      for (Iterator it = (new ArrayList(attrs.keySet())).iterator(); it.hasNext(); ) {
        String key = (String) it.next();
        target.setProperty(key, null);
      }
    }
  }

  /** Removes all attributes of {@code source} and copies into it all attributes of {@code target}. */
  public static void copyAttributes(TagContext source, TagContext target) {
    // source is emptied first and then receives each of target's values under the same key, in
    // target's order.
    clear(source);
    Map attrs = target.getStyleSheet().getMap();
    if (!attrs.isEmpty()) {
      try {
        for (String key : (Set<String>) attrs.keySet()) {
          source.setProperty(key, target.getProperty(key));
        }
      } catch (ConcurrentModificationException e) {
      }
    }
  }

  @Override
  public String toString() {
    // Writes each pair as key="value" followed by a space, so {a=1,b=2} gives a="1" b="2" with a
    // trailing space, and an empty set gives "".
    StringBuffer ret = new StringBuffer();
    if (0 < size()) {
      for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry) it.next();
        ret.append(entry.getKey()).append("=\"").append(entry.getValue()).append("\" ");
      }
    }
    return  ret.toString();
  }

  public boolean sameValues(AttributeSet other) {
    int mysize = this.size();
    // Two empty sets count as equal. A key missing from other yields null, and
    // equalsIgnoreCase(null) is false, so the result is false. Any exception also gives false.
    boolean ok = mysize == other.size();
    if (ok && 0 < mysize) {
      try {
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
          Map.Entry entry = (Map.Entry) it.next();
          if (!((String) entry.getValue()).equalsIgnoreCase(other.getProperty((String) entry.getKey()))) {
            ok = false;
            break;
          }
        }
      } catch ( Exception x ) {
        ok = false;
      }
    }
    return  ok;
  }
  
  
  public boolean matchesExcept(String tagName, AttributeSet other, String exceptions[]) {
    int mysize = this.size();
    // The sizes include excepted keys, so both sets need the same count even though those names
    // are skipped.
    boolean ok = mysize == other.size();
    if (ok && 0 < mysize) {
      try {
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
          Map.Entry entry = (Map.Entry) it.next();
          String key = (String) entry.getKey();
          // check exceptions ...
          for (int ai = exceptions.length; ai > 0; ) {
            if (key.equalsIgnoreCase(exceptions[--ai])) {
              key = null; // qualifies for an exception
              break;
            }
          }
          if (null == key) {
            continue;
          }
          String otherValue;
          String value;
          // Values are trimmed and compared ignoring case, except the "type" key of an "ol" tag,
          // which keeps case. So under "ol", "a" and "A" differ, while under "ul", " DISC" matches
          // "disc". A key missing from other fails.
          if(   
                null ==  (otherValue = other.getProperty(key))
             || null == (value = (String) entry.getValue())
             || (
                    tagName.equals("ol") && key.equals("type") 
                    ? !value.trim().equals(otherValue.trim())
                    : !value.trim().equalsIgnoreCase(otherValue.trim())
                )
             )
          {
            ok = false;
            break;
          }
          
        }
      } catch ( Exception x ) {
        // Any exception, for example from a null exceptions array or tagName, makes the result
        // false.
        ok = false;
      }
    }
    return  ok;
  }

  public Object remove(Object key) {
    return  attributes.remove(key);
  }

  public boolean hasKey(Object key) {
    return  attributes.containsKey(key);
  }

  public Map getMap() {
    // Returns the live map. Writes through it skip setProperty's null handling but still pass
    // HashCheckedMap's checks.
    return  attributes; // keep mutable structure ...
  }

  public void setProperties(Map props) {
    // Replaces all contents: clears the map, then merges props with overwrite.
    attributes.clear();
    setAttributes(props);
  }

  /**
   * A LinkedHashMap that calls hashCode on each key and value argument before the normal
   * operation, so a null throws NullPointerException instead of being stored or looked up.
   */
  public static class HashCheckedMap extends LinkedHashMap {
    private final void checkHashable(Object o) {
    	o.hashCode(); // throws a NullPointerException for null
    }
    
    @Override
    public boolean containsKey(Object key) {
      checkHashable(key);
      return super.containsKey(key);
    }
    
    @Override
    public boolean containsValue(Object value) {
      checkHashable(value);
      return super.containsValue(value);
    }
    
    @Override
    public Object get(Object key) {
      checkHashable(key);
      return super.get(key);
    }
    
    @Override
    public Object remove(Object key) {
      checkHashable(key);
      return super.remove(key);
    }
    
    @Override
    public Object put(Object key, Object value) {
      checkHashable(key);
      checkHashable(value);
      return super.put(key, value);
    }
  }
}
