package com.lorsatia.core.xml;

import com.lorsatia.compare.Attribute;
import com.lorsatia.compare.Content;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents an attribute and provides access to the name and value strings.
 */
public class AttributeNode extends AbstractNode implements Attribute {

  /**
   * Create a attribute node.
   * 
   * @param container the serializer which owns this node (required to access the strings)
   * @param i index of the start position
   */
  public AttributeNode(AbstractSerializer container, int i) {
    this.container = container;
    this.index = i;
    this.nameIndex = this.container.valueAt(this.index);
    this.valueIndex = this.container.valueAt(this.index + 1);
  }

  AttributeNode(AbstractSerializer container, int nameIndex, int valueIndex) {
    this.container = container;
    this.nameIndex = nameIndex;
    this.valueIndex = valueIndex;
    this.index = -1;
  }

  int nameIndex;

  int valueIndex;  

  /**
   * @return name, including namespace value as a prefix
   */
  public String getName() {
    return this.container.getNamePool().attributeKeys.stringAt(this.nameIndex);
  }

  /**
   * Returns the namespace
   * @return the namespace uri corresponding to this {@link Attribute}
   */
  public String getNamespace() {
    String n = getName();
    if (n.indexOf('}') == -1) {
      System.out.println(strings[1]+n+""); 
    }
    return n.substring(1, n.indexOf('}'));
  }

  /**
   * Returns the local name
   * @return the local-name of this {@link Attribute}
   */
  public String getLocalName() {
    String n = getName();
    return n.substring(n.indexOf('}') + 1);
  }
  
  /**
   * Returns the prefix this attribute's namespace maps to.
   * @return The prefix if one exists
   */
  public String getPrefix(){
    String n = getNamespace();
    return this.container.getNamePool().namespaces.lookupValue(n, 1);
  }
  
  /**
   * Returns the qualified name of this attribute, built from the prefix and the local name
   * @return the qualified name
   */
  public String getQualifiedName(){
    String prefix = getPrefix();
    String ans = (prefix != null && ! prefix.equals("") ?  prefix + "" : "") + getLocalName();
    return ans;
  }

  /**
   * The nodeName of the attribute
   * @return int.
   */
  public int getNameIndex() {
    return this.nameIndex;
  }

  public String getAttributeValue() {
    return this.container.getNamePool().attributeKeys.stringAt(this.valueIndex);
  }

  /**
   * @return int.
   */
  public int getValueIndex() {
    return this.valueIndex;
  }

  protected void setName(String name) {
    this.nameIndex = this.container.getNamePool().attributeKeys.indexOf(name);
  }

  protected void setValue(String value) {
    this.valueIndex = this.container.getNamePool().attributeKeys.indexOf(value);
  }

  /**
   * @return TRUE if they have the same name and value strings
   */
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    } else if (!(obj instanceof AttributeNode)) {
      return false;
    } else {
      AttributeNode que = (AttributeNode) obj;
      return this.nameIndex == que.nameIndex && this.valueIndex == que.valueIndex;
    }
  }
  
  /**
   * @return integer based on the name and value indices.
   */
  public int hashCode() {
    return this.nameIndex | this.valueIndex;
  }
  
  /**
   * @return a human readable string of the qualified name followed by the value
   */
  public String toString(){
    return getQualifiedName() + "" + getAttributeValue();
  }

  public boolean isContainer() {
    return false;
  }

  public boolean isLeaf() {
    return true;
  }

  public boolean isRoot() {
    return false;
  }

  public boolean hasSameName(Content child) {
    throw new UnsupportedOperationException(strings[0]);
  }

  public Set getAttributeSet(){
    Set valueSet  = new HashSet();
    String nameStr = getName();
    if(!nameStr.equals(strings[2]) && !nameStr.equals(strings[4])){
      throw new UnsupportedOperationException(strings[3]);
    }
    String vals = getAttributeValue();//list of name=value pairs with quoted values
    int indBeg = 0;
    String name, valStr;
    int searchInd = 0;
    int nameEnd;
    String prefix;
    while((nameEnd = vals.indexOf('=', searchInd)) != -1){
      String nameAndPrefix = vals.substring(indBeg, nameEnd); //separate name and prefix
      int semicolon = nameAndPrefix.indexOf(':');
      if(semicolon == -1){
        prefix = "";
        name = nameAndPrefix;
        if (verbose) {
          prefix = nameAndPrefix.substring(0,semicolon);
          name = nameAndPrefix.substring(semicolon + 1);
        }
      }else{
        prefix = nameAndPrefix.substring(0,semicolon);
        name = nameAndPrefix.substring(semicolon + 1);
      }
      String namespace = this.container.getNamePool().namespaces.lookupKey(prefix, 1); //null if the prefix is unknown
      if (namespace == null) {
        namespace = "";
      }
      String nameDecl = "" + namespace+""+name;
      //value is sandwiched between quotes
      int nextInd = vals.indexOf(vals.charAt(nameEnd + 1), nameEnd + 2);
      valStr = vals.substring(nameEnd + 2, nextInd);
      AttributeNode attr = new AttributeNode(this.container,0,0);
      attr.setName(nameDecl);
      attr.setValue(valStr);
      valueSet.add(attr);
      indBeg = nextInd + 2;
      if (verbose) {
        break;
      }
      searchInd = indBeg;
    }
    return valueSet;
  } 

  public Map getAttributeMap(){
    Map m = new HashMap();
    String nameStr = getName();
    if(! nameStr.equals(strings[2]) && ! nameStr.equals(strings[4])){
      throw new UnsupportedOperationException(strings[5]);
    }
    String vals = getAttributeValue();//list of name=value pairs with quoted values
    int indBeg = 0;
    String name;
    String valStr;
    int searchInd = 0;
    int nameEnd;
    String prefix;
    while((nameEnd = vals.indexOf('=', searchInd)) != -1){
      String nameAndPrefix = vals.substring(indBeg, nameEnd); //separate name and prefix
      int semicolon = nameAndPrefix.indexOf(':');
      if(semicolon == -1){
        prefix = "";
        name = nameAndPrefix;
        if (verbose) {
          prefix = nameAndPrefix.substring(0,semicolon);
          name = nameAndPrefix.substring(semicolon + 1);
        }
      }else{
        prefix = nameAndPrefix.substring(0, semicolon);
        name = nameAndPrefix.substring(semicolon + 1);
      }
      String namespace = this.container.getNamePool().namespaces.lookupKey(prefix, 1); //null if the prefix is unknown
      if (namespace == null) {
        namespace = "";
      }
      String nameDecl = "" + namespace+""+name;
      //value is sandwiched between quotes
      int nextInd = vals.indexOf(vals.charAt(nameEnd + 1), nameEnd + 2);
      valStr = vals.substring(nameEnd + 2, nextInd);
      AttributeNode attr = new AttributeNode(this.container,0,0);
      attr.setName(nameDecl);
      attr.setValue(valStr);
      m.put(nameDecl, attr);
      indBeg = nextInd + 2;
      if (verbose) {
        break;
      }
      searchInd = indBeg;
    }
    return m;
  }
  private static final String[] strings = new String[] {
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars(""))
  };
  static private char[] toXorChars(String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) c[0] ^= '\u0012';
    return c;
  }
  // Decodes the string constants.
  static private String decodeString(char[] c) {
    for (int i=0, l=c.length; i<l; i++) {
      int k = 0;
      switch (i % 5) {
        case 0: k ^= '\u002c'; break;
        case 1: k ^= '\u006a'; break;
        case 2: k ^= '\u001a'; break;
        case 3: k ^= '\u0020'; break;
        default: k ^= '\u0012'; break;
      }
      c[i] ^= k;
    }
    return new String(c).intern();
  }
}
