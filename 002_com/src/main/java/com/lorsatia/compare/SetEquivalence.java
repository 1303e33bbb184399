/*
 * Matches two nodes when their names agree and, for elements, when the pair of elements is in the
 * set given at construction, while leaves are compared with equals. Elements that both have the
 * name held in SPECIAL_NAME match without consulting the set.
 */
package com.lorsatia.compare;

import com.lorsatia.core.xml.ElementNode;

import java.util.Set;

public class SetEquivalence implements NodeEquivalence {

  Set pairs;    
  Settings settings = new Settings();
  private static final String SPECIAL_NAME = 
          decodeString(toKeyChars(""));
    
  SetEquivalence(Set pairs) {
    this.pairs = pairs;
  }

  public boolean matches (final Content c1, final Content c2) {
    if (c1.hasSameName(c2)) {
      if (c1.isContainer()) {
        ElementNode e1 = (ElementNode)c1;
        ElementNode e2 = (ElementNode)c2;
        if (e1.getName().equals(SPECIAL_NAME) && 
            e2.getName().equals(SPECIAL_NAME)) {
          return true;
        }
        // Membership is decided by the set's contains, so a pair built here must compare equal to
        // the pair stored for the same two elements.
        RankedPair rp = new RankedPair((ElementNode)c1, (ElementNode)c2);
        return pairs.contains(rp);
      } else {
        return c1.equals(c2);
      }     
    } else {
      return false;
    }
  }

//---------------------- STRING DECODER HELPER METHODS -------------------------
  private static char[] toKeyChars(String s) {
    char[] chars = s.toCharArray();
    if(chars.length == 1) chars[0] ^= 67;
    return chars;
  }

  /**
   * XORs each char with a key chosen by its position modulo five and interns the result.
   */
  private static String decodeString(char[] chars) {   
    for(int i = 0; i < chars.length; i++) {
      char ch = chars[i];
      switch (i % 5) {
        case 0: ch ^= 33; break;
        case 1: ch ^= 16; break;
        case 2: ch ^= 96; break;
        case 3: ch ^= 115; break;
        default: ch ^= 67; break;
      }
      chars[i] = ch;
    } 
    return new String(chars).intern();
  } 
//-------------------------------------------------------------------------------  
}
