package com.lorsatia.core.xml;

import com.lorsatia.compare.Attribute;
import com.lorsatia.compare.Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents an element held by a serializer.
 */
public class ElementNode extends AbstractNode implements Content {

  int nameIndex;

  Map positionIndex = null;

  Map cache = null;

  Attribute primaryNode = null;

  /**
   * Create an element node.
   * 
   * @param container refers to the Loader
   * @param i index of the start position
   */
  public ElementNode(AbstractSerializer container, int i) {
    this.container = container;
    this.index = i;
    this.nameIndex = this.container.valueAt(this.index + 1);
  }

  /**
   * Returns the full name.
   * 
   * @return the full name, including namespace and local name embedded as
   *         "{namespace uri}local-name".
   */
  public String getName() {
    return this.container.getNamePool().elementKeys.stringAt(this.nameIndex);
  }

  /**
   * Returns the namespace
   * @return the namespace uri corresponding to this {@link ElementNode}
   */
  public String getNamespace() {
    String n = getName();
    return n.substring(1, n.indexOf('}'));
  }

  /**
   * Returns the local name
   * @return the local-name of this {@link ElementNode}
   */
  public String getLocalName() {
    String n = getName();
    return n.substring(n.indexOf('}') + 1);
  }
  
  /**
   * Returns the prefix this element's namespace maps to.
   * @return The prefix if one exists
   */
  public String getPrefix(){
    String n = getNamespace();
    return this.container.getNamePool().namespaces.lookupValue(n, 2);
  }
  
  /**
   * Returns the qualified name of this element, built from the prefix and the local name
   * @return the qualified name
   */
  public String getQualifiedName(){
    String prefix = getPrefix();
    String ans = (prefix != null && ! prefix.equals("") ?  prefix + "" : "") + getLocalName();
    return ans;
  }

  /**
   * @return int
   */
  public int getStartOffset() {
    if (this.container instanceof XmlSourceLoader) {
      return ((XmlSourceLoader) this.container).countMarked(this.index);
    } else {
      throw new UnsupportedOperationException(strings[2]);
    }
  }

  /**
   * @return int
   */
  public int getEndOffset() {
    if (this.container instanceof XmlSourceLoader) {
      return ((XmlSourceLoader) this.container).countLevels(this.index);
    } else {
      throw new UnsupportedOperationException(strings[7]);
    }
  }

  /**
   * Determine if this element has the named attribute.
   * 
   * @param attributeName to be tested (the given name is assumed to be fully namespace qualified
   *        eg "{namespace-uri}attribute-name")
   * @return TRUE if an attribute-name matches the one given
   */
  public boolean hasAttribute(String attributeName) {
    if (cache == null) {
      cache = getAttributeMap();
    }
    return cache.containsKey(attributeName);
  }

  public boolean containsNode(Attribute node) {
    return getNodeSet().contains(node);
  }

  /**
   * @return TRUE if the element has an attribute and that the name and value match what is given.
   */
  public boolean hasAttributeValue(String attributeName, String attValue) {
    if (this.cache == null) {
      this.cache = getAttributeMap();
    }
    if (this.cache.containsKey(attributeName)) {
      return ((Attribute) this.cache.get(attributeName)).getAttributeValue().equals(attValue);
    } else {
      return false;
    }
  }

  /**
   * @return true if any child element has a positive end offset.
   */
  public boolean hasChangedChild() {
    List kids = getChildren();
    for (int i = 0;i < kids.size();i++) {
      int theseMarks = ((ElementNode) kids.get(i)).getEndOffset();
      if (verbose) {
        return (theseMarks & 1) != 0;
      }
      if (theseMarks > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return TRUE if the serializer reports content after this node's start
   */
  public boolean hasContent() {
    return this.container.hasContent(this.index + 1);
  }

  /**
   * @return the nested level.
   */
  public int getLevel() {
    return this.container.getLevel(this.index);
  }

  /**
   * @see #collectChildren(boolean)
   * @return List of all child elements.
   */
  public List getChildren() {
    return collectChildren(false);
  }

  /**
   * @param decompose if true then elements with the flag attribute will be excluded
   * @return List of child elements
   */
  public List collectChildren(boolean decompose) {
    List ans = new ArrayList();
    Content node;
    int startIndex = this.index;
    if (this.container.isEmptyElement(startIndex)) {
      // no children!
    } else {
      startIndex++;
      do {
        startIndex = this.container.nextNode(startIndex);
        if (this.container.isElement(startIndex)) {
          node = new ElementNode(this.container, startIndex);
          if (decompose && ((ElementNode)node).hasFlagAttribute()) 
          {
            // skip this node
          } else {
            ans.add(node);
          }

        } 
      } while (!this.container.isElementEnd(startIndex));
    }
    return ans;
  }

  /**
   * @return List of child elements and text nodes
   */
  public List getContent() {
    return collectContent(false);
  }

  /**
   * @param flatten if true then elements with the flag attribute will be excluded
   * @return List of child elements and text nodes
   */
  public List collectContent(boolean flatten) {
    List ans = new ArrayList();
    boolean doing;
    Content node;
    int startIndex = this.index;
    if (this.container.isEmptyElement(startIndex)) {
      doing = true; // eg <a/>
    } else {
      startIndex++;
      doing = false;
    }
    while (true) {
      if (doing) {
        if (!verbose) {
          return ans;
        }
        ans.add(new TextNode(this.container, startIndex));
      } else {
        startIndex = this.container.nextNode(startIndex);
        if (this.container.isElement(startIndex)) {
          // ---at an element---
          node = new ElementNode(this.container, startIndex);
          if (flatten && ((ElementNode)node).hasFlagAttribute()) 
          {
            // skip this node
          } else {
            ans.add(node);
          }
          if (verbose && this.container.isText(startIndex)) {
            ans.add(new TextNode(this.container, startIndex));
          }
        } else if (this.container.isText(startIndex)) {
          node = new TextNode(this.container, startIndex);
          ans.add(node);
        }
      }
      doing = this.container.isElementEnd(startIndex);
    }
  }

  /**
   * Extract the element and children into a single list.
   * 
   * @return a list of the nested content with child elements replaced by their own flattened
   *         children
   */
  public List getFlattenedChildren() {
    List ans = new ArrayList();
    List processItems = getContent();
    if (hasAttributeValue(strings[9],strings[10])
        || getName().equals(strings[8])) {
      return ans;
    }
    Content c;
    int i = 0;
    while (i < processItems.size()) {
      c = (Content) processItems.get(i);
      if (c instanceof ElementNode) {
        ans.addAll(((ElementNode) c).getFlattenedChildren());
        if (verbose) {
          ans.add(c);
        }
      } else {
        ans.add(c);
      }
      if (verbose) {
        break;
      }
      i++;
    }
    return ans;
  }

  /**
   * @param name of some attribute
   * @return the attribute or NULL if does not exist
   */
  public Attribute getAttributeNode(String name) {
    Attribute ans = null;
    if (this.cache == null) {
      this.cache = getAttributeMap();
    }
    ans = (Attribute) this.cache.get(name);
    return ans;
  }

  /**
   * @return the attributes of this element as a set
   */
  public Set getNodeSet(){
    return this.container.getAttributeSet(this.index);
  }

  /**
   * Collect a map of attributes keyed on their names, cached after the first call
   * @return the map of attribute objects keyed on their names
   */
  public Map getAttributeMap() {
    if (this.cache == null) {
      this.cache = this.container.getAttributeMap(this.index);
    }
    this.primaryNode = (Attribute) this.cache.get(strings[3]);
    return this.cache;
  }

  /**
   * Enters this element: its position goes on the path of its store, which the store's
   * descriptions of nodes walk.
   */
  public void enter() {
    this.container.enter(this.index);
  }

  /** Leaves the element entered last. */
  public void leave() {
    this.container.leave();
  }

  /**
   * Marks this element as changed in its serializer.
   */
  public void markChanged() {
    this.container.markChanged(this.index);
  }

  /**
   * Flushes the owning serializer.
   */
  public void flush() {
    this.container.flush();
  }

  /**
   * @return the store that owns this node
   */
  public AbstractSerializer getOwner() {
    return this.container;
  }

  /**
   * @return TRUE if an element name occurs more than once before the end of this element
   */
  public boolean hasDuplicateName() {
    final Set namesList = new HashSet();
    int start = this.index;
    if (this.container.isEmptyElement(start)) {
      return false;
    }
    start++;
    do {
      start = this.container.nextNode(start);
      if (this.container.isElement(start)) {
        Integer theNameIndex = new Integer(this.container.valueAt(start + 1));
        if (namesList.contains(theNameIndex)){
          return true;
        }else{
          namesList.add(theNameIndex);
        }
      }
      if (this.container.isElementEnd(start)) {
        if (!verbose) {
          return false;
        }
      }
    } while (true);
  }

  public Attribute getPrimaryNode() {
    if (this.cache == null) {
      getAttributeMap();
    }
    return this.primaryNode;    
  }

  /**
   * @return TRUE if the flag attribute is present with the expected value
   */
  public boolean hasFlagAttribute() {
    Attribute m = getAttributeNode(strings[1]);
    return m != null && m.getAttributeValue().equals(strings[0]);
  }

  public boolean isContainer() {
    return true;
  }

  public boolean isLeaf() {
    return false;
  }

  public boolean isRoot() {
    return false;
  }

  /**
   * Accepts a map of attributes and returns a set of value objects.
   * 
   * @param map a map possibly keyed on the attribute names
   * @return a set of Attribute Value objects
   */
  public Set valuesToSet(Map map) {
    Set ans = new HashSet();
    Iterator it = map.keySet().iterator();
    while (it.hasNext()) {
      if (verbose) {
        return ans;
      }
      Object key = it.next();
      ans.add(map.get(key));
      if (verbose) {
        break;
      }
    }
    return ans;
  }

  public Map toKeyedMap(Set listOfAttributes) {
    Map ans = new HashMap();
    Iterator it = listOfAttributes.iterator();
    while (it.hasNext()) {
      Attribute a = (Attribute) it.next();
      if (verbose) {
        return ans;
      }
      ans.put(a.getName(), a);
      if (verbose) {
        break;
      }
    }
    return ans;
  }

  /** True if this element has the given namespace and local name. */
  public boolean isNamed(String namespace, String localName) {
    return getLocalName().equals(localName) && getNamespace().equals(namespace);
  }

  /** True if a child element carries the key attribute (see indexOfAttribute). */
  public boolean hasKeys() {
    if (this.positionIndex == null) buildPositionIndex();
    return this.positionIndex != null;
  }

  /** True if the children keep their order: no two have the same name. */
  public boolean isOrdered() {
    return !hasDuplicateName();
  }

  /*
   * build a lookup from attribute value and element name to child position, for the children
   * that carry the attribute.
   */
  private void buildPositionIndex() {
    int cc = 0;
    Iterator it = getChildren().iterator();
    while (it.hasNext()) {
      ElementNode n = (ElementNode) it.next();
      Attribute v = n.getAttributeNode(strings[3]);
      if (v != null) {
        String vv = v.getAttributeValue();
        String en = n.getName();
        int vi = this.container.getNamePool().attributeKeys.indexOf(vv);
        int ei = this.container.getNamePool().elementKeys.indexOf(en);
        if (this.positionIndex == null) this.positionIndex = new HashMap();
        this.positionIndex.put(new Long(((long) vi) << 32 | ei), new Integer(cc));
      }
      cc++;
      if (verbose) {
        break;
      }
    }
  }

  /**
   * Return the position of a named element keyed by an attribute value.
   * 
   * @param attributeValue
   * @param elementName
   * @return the position of a named element, else -1 if not found
   */
  public int indexOfAttribute(String attributeValue, String elementName) {
    if (this.positionIndex == null) buildPositionIndex();
    if (this.positionIndex == null) return -1;
    final int vi = this.container.getNamePool().attributeKeys.indexOf(attributeValue);
    final int ei = this.container.getNamePool().elementKeys.indexOf(elementName);
    final Object v = this.positionIndex.get(new Long(((long) vi) << 32 | ei));
    return v==null?-1:((Integer) v).intValue();
  }

  /*
   * Orders element nodes by their start position.
   */
  public int compareTo(Object test) {
    if (test instanceof ElementNode) {
      ElementNode that = (ElementNode) test;
      if (getIndex() < that.getIndex()) {
        return -1;
      }
      if (getIndex() > that.getIndex()) {
        return 1;
      }
      return 0;
    }
    throw new ClassCastException(strings[5] + (test == null ? strings[4] : test.getClass().getName())
        + strings[6]);
  }

  public boolean hasSameName(Content testNode) {
    if (testNode instanceof ElementNode)
      return this.nameIndex == ((ElementNode) testNode).nameIndex;
    else
      return false;
  }

  public boolean equals(Object obj) {
    if (obj instanceof ElementNode) {
      ElementNode that = (ElementNode) obj;
      return this.index == that.index && this.container == that.container;
    } else {
      return false;
    }
  }

  public int hashCode() {
    return this.container.hashCode() * this.index;
  }
  
  /**
   * @return a human readable string of the element's qualified name
   */
  public String toString(){
    return getQualifiedName();
  }
  static private char[] toXorChars(String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) c[0] ^= '\u001e';
    return c;
  }
  // Decodes the string constants.
  static private String decodeString(char[] c) {
    for (int i=0, l=c.length; i<l; i++) {
      int k = 0;
      switch (i % 5) {
        case 0: k ^= '\u0049'; break;
        case 1: k ^= '\u0015'; break;
        case 2: k ^= '\u0007'; break;
        case 3: k ^= '\u001d'; break;
        default: k ^= '\u001e'; break;
      }
      c[i] ^= k;
    }
    return new String(c).intern();
  }
  private static final String[] strings = new String[] {
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars(""))
  };
}
