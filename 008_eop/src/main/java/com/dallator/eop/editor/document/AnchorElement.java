package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.dom.HtmlElement;
import com.dallator.eop.editor.document.dom.TreeNode2;

/**
 * An anchor character in a doubly linked chain. The link attributes live on the enclosing "a"
 * element found from this character's attributes, not on the character, so the accessors below
 * read and write that element.
 */
public class AnchorElement extends BaseElement {

  protected AnchorElement prev = null;
  protected AnchorElement next = null;
  
  public AnchorElement() {
    // The symbol is Character.MIN_VALUE and there are no attributes, so the attribute accessors
    // fail until attributes are set.
    this(Character.MIN_VALUE, null);
  }
  
  public AnchorElement(char ch, TreeNode2 attributes) {
    this(ch, attributes, null);
  }

  public AnchorElement(char ch, TreeNode2 attributes, String name) {
    this(ch, attributes, name, null, null, null);
  }
  
  public AnchorElement(BaseElement base, String name, String href,
      AnchorElement prev, AnchorElement next) {
    this(base.symbol, base.getAttributes(), name, href, prev, next);
  }

  /**
   * A non-null neighbour is linked in both directions. Any element that a neighbour pointed to
   * before is not relinked here.
   */
  public AnchorElement(char ch, TreeNode2 attributes, String name, String href,
      AnchorElement prev, AnchorElement next) {
    super(ch, attributes);
    if (prev != null) {
      prev.next = this;
      this.prev = prev;
    }
    if (next != null) {
      next.prev = this;
      this.next = next;
    }
  }
  
  public CharType getKind() {
    return CharType.ANCHOR;
  }
  
  public void setNext(AnchorElement next) {
    this.next = next;
  }
  
  public void setPrev(AnchorElement prev) {
    this.prev = prev;
  }
  
  /**
   * calculate the preceeding chain (number of links)
   * @return the preceeding chain (number of links)
   */
  public int getPrevCount() {
    // This element is not counted. In a chain A-B-C, C returns 2 and A returns 0.
    int count = 0;
    AnchorElement node = this;
    while (node != null) {
      node = node.getPrev();
      if (node != null) {
        count++;
      }
    }
    return count;
  }
  
  /**
   * calculate the following chain (number of links)
   * @return the following chain (number of links)
   */
  public int getNextCount() {
    // This element is counted, so getPrevCount() + getNextCount() equals the chain length. In
    // A-B-C, A returns 3 and C returns 1.
    int count = 0;
    AnchorElement node = this;
    while (node != null) {
      node = node.getNext();
      count++;
    }
    return count;
  }

  public AnchorElement getNext() {
    return next;
  }
  
  public AnchorElement getPrev() {
    return prev;
  }
  
  /**
   * set the target for the chain of anchors
   * @param href the target for the chain of anchors
   */
  public void setHref(String href) {
    HtmlElement anchor;
    // Throws NullPointerException if neither the attributes nor any ancestor is an "a" element.
    anchor = (HtmlElement) ((HtmlElement) getAttributes()).findSelfOrAncestor("a");
    anchor.getAttributes().put("href", href);
  }
  
  public String getHref() {
    HtmlElement anchor;
    anchor = (HtmlElement) ((HtmlElement) getAttributes()).findSelfOrAncestor("a");
    return anchor.getAttributes().get("href");
  }

  /**
   * set the name for the chain of anchors
   * @param name the name for the chain of anchors
   */
  public void setName(String name) {
    HtmlElement anchor;
    anchor = (HtmlElement) ((HtmlElement) getAttributes()).findSelfOrAncestor("a");
    anchor.getAttributes().put("name", name);
  }
  
  /**
   * get the name for the chain of anchors
   * @return the name for the chain of anchors, or null if there is no anchor
   */
  public String getName() {
    HtmlElement anchor = null;
    // The finally block returns whenever anchor is still null. Any exception from the lookup, not
    // only NullPointerException, therefore ends in null.
    try {
    anchor = (HtmlElement) ((HtmlElement) getAttributes()).findSelfOrAncestor("a");
    }
    catch (NullPointerException exc) {
      return null;
    }
    finally {
      if (anchor == null) {
        return null;
      }
    }
    return anchor.getAttributes().get("name");
  }
  
  /**
   * set the target for the anchor chain (target window or frame)
   * @param target the target for the anchor chain (target window or frame)
   */
  public void setTarget(String target) {
    HtmlElement anchor;
    anchor = (HtmlElement) ((HtmlElement) getAttributes()).findSelfOrAncestor("a");
    anchor.getAttributes().put("target", target);
  }
  
  /**
   * get the target for the anchor chain (target window or frame)
   * @return the target for the anchor chain (target window or frame)
   */
  public String getTarget() {
    HtmlElement anchor;
    anchor = (HtmlElement) ((HtmlElement) getAttributes()).findSelfOrAncestor("a");
    return anchor.getAttributes().get("target");
  }
  
  /**
   * reset the realtion of the element to any anchor chain(sets next and
   * prev both to null
   */
  public void reset() {
    // The neighbours are joined to each other first, so the chain stays connected without this
    // element.
    if (prev != null) {
      prev.setNext(next);
    }
    if (next != null) {
      next.setPrev(prev);
    }
    prev = null;
    next = null;
  }
  
  public void setAttributes(AttributeTable attributes) {
    HtmlElement anchor;
    anchor = (HtmlElement) ((HtmlElement)getAttributes()).findSelfOrAncestor("a");
    // Replaces the map on the enclosing "a" element. The argument must be an AttributeMap or the
    // cast fails.
    anchor.setAttributes((AttributeMap) attributes);
  }

  public void setAttribute(String name, String value) {
    HtmlElement anchor;
    anchor = (HtmlElement) ((HtmlElement)getAttributes()).findSelfOrAncestor("a");
    anchor.getAttributes().put(name, value);
  }
  
  /**
   * Unlike getAttributes(), this returns the map of the enclosing "a" element.
   */
  public AttributeTable getAttributes2() {
    HtmlElement anchor;
    anchor = (HtmlElement) ((HtmlElement)getAttributes()).findSelfOrAncestor("a");
    return anchor.getAttributes();
  }
  
  /**
   * Copies node's link attributes to every distinct "a" element found from start to end inclusive,
   * skipping node's own element. The chain is assumed to occupy consecutive document positions.
   */
  public static void applyAttributes(DocumentModel doc, AnchorElement node, int start, int end) {
    AttributeMap attrs = (AttributeMap) node.getAttributes2();
    AnchorElement walker = node;
    // an end of -1 extends the range over the whole anchor chain
    if (end == -1) {
      // The range is widened by the chain length on each side. With 2 elements before node, 1
      // after and start 10, the range becomes 8..11.
      end = start;
      while ((walker = walker.getPrev()) != null) {
        start--;
      }
      walker = node;
      while ((walker = walker.getNext()) != null) {
        end++;
      }
    }
    HtmlElement applied = (HtmlElement) ((HtmlElement)node.getAttributes()).findSelfOrAncestor("a");
    HtmlElement found = (HtmlElement) ((HtmlElement)doc.getCharAt(start).getAttributes()).findSelfOrAncestor("a");
    if (found != applied) {
      AttributeMap.applyTo(found.getAttributes(), attrs);
    }
    HtmlElement temp = null;
    for (int i = start + 1; i <= end; i++) {
      temp =  (HtmlElement) ((HtmlElement) doc.getCharAt(i).getAttributes()).findSelfOrAncestor("a");
      // The attributes are applied only when the "a" element changes from the previous character.
      // A run sharing one element is updated once, but an element that reappears later is updated
      // again.
      if (temp != found) {
        found = temp;
        if (found != applied) {
          AttributeMap.applyTo(found.getAttributes(), attrs);
        }
      }
    }
  }
  
}
