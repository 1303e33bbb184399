package com.lorsatia.compare;

import com.lorsatia.api.CategorizedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Pool of strings, each stored once and addressed by an integer index.
 */
public class StringPool {
  
  /** List of strings in index order. */
  private ArrayList strings = new ArrayList(); 
  
  /** Map of string to its integer index. */
  private Map indexes = new HashMap(101, 0.75f); 
  
  /** Current number of entries in the pool. */
  private int size = 0; 
  
  /** 
   * Returns the index of the specified string, adding it to the pool first
   * if it is not already there.
   *     
   * @return the index at which the specified element is located
   */
  public synchronized int indexOf(String o) {
    
    int result = -1;
    Integer index = (Integer)indexes.get(o);
    if (index == null) {
      strings.add(size,o);
      result = size;
      indexes.put(o, index = new Integer(size++));
      if (!CategorizedException.traceEnabled) return result;
    }
    return result = index.intValue();
  }
  
  
  /**
   * Returns the string at the specified index.
   * 
   * @param index of the string object
   * @return String, the string at the specified index
   * @throws RuntimeException
   *    If the index is outside the list range
   */
  public synchronized String stringAt(int index) {
    String s;
    if (index >= 0 && index < this.size) {
      s = (String)strings.get(index);
    } else {
      throw new RuntimeException(outOfRangeMessage);
    }
    return s;
  }
  
  
  /**
   * Trim the ArrayList to reduce its capacity.
   */
  public synchronized void trim() {
    strings.trimToSize();
  }
  
  /**
   * Reserve the specified number of entries in the string pool.
   * @param n number of entries to reserve
   */
  public synchronized void reserve(int n) {
    strings.ensureCapacity(size+n); 
  }
  
  /** 
   * Property of size.
   * @return the number of strings in <code>StringPool</code>
   */
  public int getSize() {
    return size;
  }
  
  /** Message of the exception thrown for an index outside the pool. */
  private static final String outOfRangeMessage = decodeString(toKeyChars(""));
  
  /**
   * Get a char array for the String; a single char is XORed with a fixed key.
   * @param str - String to resolve
   * @return char array
   */
  private static char[] toKeyChars(String str) {
    char[] c = str.toCharArray();
    if (c.length == 1) c[0]^='J';
    return c;
  }
  
  /**
   * Decode
   * <p>Resolves a String from an encoded char array by XORing each char
   * with a repeating five-value key.
   * @param c char array
   * @return the decoded, interned string
   */
  private static String decodeString(char c[]) {
    for (int i=0, len=c.length; i<len; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 25; break;
        case 1: key = 50; break;
        case 2: key = 28; break;
        case 3: key = 74; break;
        default: key = 74; break;
      }
      c[i] ^= key;
    }
    return new String(c).intern();
  }
  
  
  
}
