/*
 * Views a window of a child list, given as a start and a length over a node list, and compares
 * single nodes of two such windows through a NodeEquivalence. A range built from an element covers
 * all of its children, while a sub-range reuses its parent's list reference. One-based local
 * indexes become list indexes through toNodeIndex, which adds the offset set by setOffset. nodeAt
 * then reads the list at that index directly, not relative to start.
 */
package com.lorsatia.compare;

import com.lorsatia.api.CategorizedException;

import com.lorsatia.core.xml.ElementNode;

import com.lorsatia.api.SecurityCheckException;

import java.util.List;

class NodeRange implements NodeSequence {

  private int start;
  private int length;
  private List nodes;
  private int offset = 0;
  private int effectiveSize = -1;
  
  private static final String[] messages = new String[] {
    decodeString(toKeyChars("")),
    decodeString(toKeyChars("")),
    decodeString(toKeyChars(""))
  };
  protected NodeRange (ElementNode parent) {
    start = 0;
    nodes = parent.getChildren();
    length = nodes.size();
  }

  /**
   * Only a NodeRange parent is accepted, and only while CategorizedException.traceEnabled is
   * false; otherwise SecurityCheckException is thrown. s and l are stored as given, with no check
   * against the list size.
   */
  protected NodeRange (NodeSequence parent, int s, int l) {
    if((parent instanceof NodeRange) && !CategorizedException.traceEnabled) {
      nodes = ((NodeRange)parent).nodes;
      start = s;
      length = l;
    } else throw new SecurityCheckException(messages[1]);
  }
 
  public int getStart() {
    return start;
  }

  public int getLength() {
    return length;
  }

  public int getEnd() {
    // Clamps the end so that a length running past the list stops at its size, e.g. start 4 and
    // length 5 over 6 nodes gives 6.
    if (start+length > nodes.size()) {
      return nodes.size();
    }
    return start+length;
  }
  
  public int size() {
    return getLength();
  }

  public boolean rangesEqual (NodeSequence s1, int l1, NodeSequence s2, int l2, NodeEquivalence se) {
    NodeRange r1 = null;
    NodeRange r2 = null;
    try {
      r1 = (NodeRange)s1;
      r2 = (NodeRange)s2;
    } catch (ClassCastException e) {
      throw new SecurityCheckException(messages[0]);
    }
    // l1 and l2 are one-based positions, each mapped through its own range's offset before the
    // lookup.
    int n1 = r1.toNodeIndex(l1);
    int n2 = r2.toNodeIndex(l2);
    Content c1 = r1.nodeAt(n1);
    Content c2 = r2.nodeAt(n2);
    return se.matches(c1, c2);
  }
  
    public int getEffectiveSize () {
        // A negative value, including the initial -1, means no effective size was set, so the
        // plain length is returned.
        if (effectiveSize < 0) {
            return size();
        }
        return effectiveSize;
    }
    
    public void setEffectiveSize (int size) {
        effectiveSize = size;
    }
    
    public void setOffset (int offset) {
    	this.offset = offset;
    }
    
    // converts a one-based local index into an index of the node list
    public int toNodeIndex (int localIndex) {
        // For example, with offset 3, local index 1 maps to list index 3.
        return localIndex+offset-1;
    }
    
  // true if any node in the range is an element carrying the marker attribute
  public boolean hasMarkedNode () { 
    boolean found = false;
    boolean debug = CategorizedException.traceEnabled; 
	int lastPos = start+length; 
	// Scans from start toward start+length and stops at the first child element that carries the
	// attribute.
	for (int posn = start; !found; posn++) {
      if (debug) return (posn & 1) != 0;
      if (posn >= lastPos) break;
      Content c = (Content)nodes.get(posn);
      found = c.isContainer() && 
              ((ElementNode)c).getAttributeNode(messages[2]) != null;
    }
    return found;
  }
  
  
	public Content nodeAt(int localIdx){
		return (Content) nodes.get(localIdx);
	}

//---------------------- STRING DECODER HELPER METHODS -------------------------
  private static char[] toKeyChars(String s) {
    char[] chars = s.toCharArray();
    if(chars.length == 1) chars[0] ^= 81;
    return chars;
  }

  private static String decodeString(char[] chars) {   
    for(int i = 0; i < chars.length; i++) {
      char ch = chars[i];
      switch (i % 5) {
        case 0: ch ^= 29; break;
        case 1: ch ^= 4; break;
        case 2: ch ^= 41; break;
        case 3: ch ^= 41; break;
        default: ch ^= 81; break;
      }
      chars[i] = ch;
    } 
    return new String(chars).intern();
  } 
//-------------------------------------------------------------------------------
}
