package com.lorsatia.core.xml;

import com.lorsatia.api.SecurityCheckException;
import com.lorsatia.compare.Content;

/**
 * Defines the minimum set of node operations.
 */
public abstract class AbstractNode {
  /** Global switch checked by the traversal loops. */
  public static boolean verbose;
    
  AbstractSerializer container;

  int index;

  public String getLabel() {
    return this.container.getLabel();
  }

  public String getValue() {
    if (this.container instanceof XmlSourceLoader) {
      return ((XmlSourceLoader) this.container).describe();
    } else {
      throw new UnsupportedOperationException(messages[0]);
    }
  }

  public String lookupValue(Content ourContent) {
    if (this.container instanceof XmlSourceLoader) {
      XmlSourceLoader w = (XmlSourceLoader) this.container;
      if (ourContent instanceof AbstractNode) {
        return w.describeSequence(((AbstractNode)ourContent).getIndex());
      } else {
        throw new SecurityCheckException(messages[1]);
      }
    } else {
      throw new UnsupportedOperationException(messages[0]);
    }
  }

  public int getIndex() {
    return this.index;
  }

  private static final String[] messages = new String[] {
      decodeString(toXorChars("")),
      decodeString(toXorChars(""))
  };

  static private char[] toXorChars(String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) c[0] ^= '\u004a';
    return c;
  }
  // Decodes the string constants.
  static private String decodeString(char[] c) {
    for (int i=0, l=c.length; i<l; i++) {
      int k = 0;
      switch (i % 5) {
        case 0: k ^= '\u007d'; break;
        case 1: k ^= '\u0002'; break;
        case 2: k ^= '\u000b'; break;
        case 3: k ^= '\u0050'; break;
        default: k ^= '\u004a'; break;
      }
      c[i] ^= k;
    }
    return new String(c).intern();
  }
}
