/*
 * Decides whether two content nodes count as the same: names must agree, leaves are compared
 * whole, and elements are compared on two attributes looked up by names held in messages. The
 * first attribute must be absent on both nodes or equal; only then is the second checked, where
 * absence on both counts as a match.
 */
package com.lorsatia.compare;

import com.lorsatia.core.xml.ElementNode;

public class AttributeEquivalence implements NodeEquivalence {
    
  private final static String[] messages = new String[] {
    decodeString(toKeyChars("")), 
    decodeString(toKeyChars("")),
    decodeString(toKeyChars("")), 
    decodeString(toKeyChars("")) };
  
  public boolean matches (final Content c1, final Content c2) {
   if(!c1.hasSameName(c2)) return false;
   if(c1.isLeaf()) {
     return c1.equals(c2);
    }
   // Both nodes are cast to ElementNode here, so a non-leaf Content that is not an ElementNode
   // throws ClassCastException.
   Attribute rAtt = ((ElementNode)c1).getAttributeNode(messages[3]);
   Attribute iAtt = ((ElementNode)c2).getAttributeNode(messages[3]);
   //test for introduced and/or removed attributes
   if(rAtt != null) {
     if(!rAtt.equals(iAtt)) return false;
   } else {
     if(iAtt != null) return false;
   }
   Attribute rIdAtt = ((ElementNode)c1).getAttributeNode(messages[2]);
   Attribute iIdAtt = ((ElementNode)c2).getAttributeNode(messages[2]);
   //test for both attributes missing or for any modification in the attribute value
   
   if (rIdAtt == null && iIdAtt == null) return true;
   // A second attribute present only on c2 fails the match.
   if (rIdAtt == null) return false;
   return rIdAtt.equals(iIdAtt);
  }
 
//---------------------- STRING DECODER HELPER METHODS -------------------------
  private static char[] toKeyChars(String s) {
    char[] chars = s.toCharArray();
    if(chars.length == 1) chars[0] ^= 107;
    return chars;
  }

  /**
   * Each char is XORed with a key picked by its position modulo five, and the result is interned.
   */
  private static String decodeString(char[] chars) {   
    for(int i = 0; i < chars.length; i++) {
      char ch = chars[i];
      switch (i % 5) {
        case 0: ch ^= 2; break;
        case 1: ch ^= 126; break;
        case 2: ch ^= 104; break;
        case 3: ch ^= 4; break;
        default: ch ^= 107; break;
      }
      chars[i] = ch;
    } 
    return new String(chars).intern();
  } 
//-------------------------------------------------------------------------------
}
