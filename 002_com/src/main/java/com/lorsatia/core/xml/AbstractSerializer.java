package com.lorsatia.core.xml;

import com.lorsatia.compare.ComparisonContext;
import com.lorsatia.compare.Content;
import com.lorsatia.compare.XmlWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * The node store of a document: its nodes in document order, one slot each, numbered from 0.
 * An element takes a start slot (whose value is the position of its end slot), a name slot
 * (the element name's key in the context's element pool), then two slots for each attribute
 * (the name's and the value's key in the attribute pool), its children, and an end slot. A
 * text takes one slot, whose value numbers the text. The nodes (ElementNode, AttributeNode,
 * TextNode) are positions in a store. A store is built by the loader's SAX handler
 * (TreeBuilderHandler) or, for the result, by the serializer itself.
 */
public abstract class AbstractSerializer {

  static final byte START = 1;
  static final byte NAME = 2;
  static final byte ATTRIBUTE = 3;
  static final byte VALUE = 4;
  static final byte TEXT = 5;
  static final byte END = 6;

  /** The mark that markChanged sets. */
  static final byte CHANGED = 1;

  protected ComparisonContext context;

  private byte[] types = new byte[64];
  private int[] values = new int[64];
  private byte[] kinds = new byte[64];
  private int size = 0;
  private final List texts = new ArrayList();
  /** Start positions of the elements still open while the store is built. */
  private final List open = new ArrayList();
  /** Element positions entered and not yet left. */
  private final List path = new ArrayList();
  private String label;

  protected AbstractSerializer(ComparisonContext context) {
    this.context = context;
  }

  /** The context whose pools hold the names and values of this store. */
  public ComparisonContext getNamePool() {
    return context;
  }

  public void setSystemId(String label) {
    this.label = label;
  }

  /** The system id of the document. */
  public String getLabel() {
    return label;
  }

  // ---- building ----

  private int add(byte type, int value) {
    if (size == types.length) {
      int n = size * 2;
      byte[] t = new byte[n];
      int[] v = new int[n];
      byte[] k = new byte[n];
      System.arraycopy(types, 0, t, 0, size);
      System.arraycopy(values, 0, v, 0, size);
      System.arraycopy(kinds, 0, k, 0, size);
      types = t;
      values = v;
      kinds = k;
    }
    types[size] = type;
    values[size] = value;
    return size++;
  }

  /** Opens an element with the given name ("{namespace}local-name"). */
  public void openElement(String name) {
    openElement(context.elementKeys.indexOf(name));
  }

  /** Opens an element whose name has the given key. */
  public void openElement(int nameKey) {
    open.add(new Integer(add(START, -1)));
    add(NAME, nameKey);
  }

  /** Adds an attribute to the element just opened. */
  public void addAttribute(String name, String value) {
    emit(context.attributeKeys.indexOf(name), context.attributeKeys.indexOf(value));
  }

  /** Adds an attribute by the keys of its name and value. */
  public void emit(int nameKey, int valueKey) {
    add(ATTRIBUTE, nameKey);
    add(VALUE, valueKey);
  }

  public void addText(String text) {
    texts.add(text);
    add(TEXT, texts.size() - 1);
  }

  /** Closes the element opened last. */
  public void closeElement() {
    int start = ((Integer) open.remove(open.size() - 1)).intValue();
    values[start] = add(END, start);
  }

  /** Ends the building: the slots are trimmed to the store's size. */
  public void flush() {
    byte[] t = new byte[size];
    int[] v = new int[size];
    byte[] k = new byte[size];
    System.arraycopy(types, 0, t, 0, size);
    System.arraycopy(values, 0, v, 0, size);
    System.arraycopy(kinds, 0, k, 0, size);
    types = t;
    values = v;
    kinds = k;
  }

  /** The position written last. */
  public int currentPosition() {
    return size - 1;
  }

  // ---- reading ----

  private byte typeAt(int pos) {
    return pos >= 0 && pos < size ? types[pos] : END;
  }

  /**
   * The value of a slot: the end position of a start slot, the name key of a name or
   * attribute slot, the value key of a value slot, the number of a text.
   */
  public int valueAt(int pos) {
    return values[pos];
  }

  /** True if the slot's value is the given key. */
  public boolean hasKey(int pos, int key) {
    return typeAt(pos) != END && values[pos] == key;
  }

  public String textAt(int pos) {
    return (String) texts.get(values[pos]);
  }

  public boolean isElement(int pos) {
    return typeAt(pos) == START;
  }

  public boolean isText(int pos) {
    return typeAt(pos) == TEXT;
  }

  public boolean isAttribute(int pos) {
    return typeAt(pos) == ATTRIBUTE;
  }

  /** True at the end slot of an element. */
  public boolean isElementEnd(int pos) {
    return typeAt(pos) == END;
  }

  /** The position after the node at pos (after an element's end, an attribute's value). */
  public int skipNode(int pos) {
    switch (typeAt(pos)) {
      case START:
        return values[pos] + 1;
      case ATTRIBUTE:
        return pos + 2;
      default:
        return pos + 1;
    }
  }

  /** The position of the next element, text or end after the node at pos, past attributes. */
  public int nextNode(int pos) {
    int next = skipNode(pos);
    while (isAttribute(next)) {
      next = skipNode(next);
    }
    return next;
  }

  /** True if the node at pos is the last one of its element. */
  public boolean isLast(int pos) {
    return isElementEnd(skipNode(pos));
  }

  /** True if the slot after pos (an element's name slot) is an attribute. */
  public boolean hasAttributes(int pos) {
    return isAttribute(pos + 1);
  }

  /** True if the element whose name slot is at pos has children. */
  public boolean hasContent(int pos) {
    return !isElementEnd(nextNode(pos));
  }

  /** True if the element that starts at pos has no children. */
  public boolean isEmptyElement(int pos) {
    return !hasContent(pos + 1);
  }

  /** The value key of the named attribute of the element that starts at pos, or -1. */
  public int findAttr(int pos, int nameKey) {
    for (int at = pos + 2; isAttribute(at); at = skipNode(at)) {
      if (values[at] == nameKey) {
        return values[at + 1];
      }
    }
    return -1;
  }

  /** The number of elements around the element that starts at pos. */
  public int getLevel(int pos) {
    int level = 0;
    for (int at = 0; at < pos; at++) {
      if (types[at] == START && values[at] > pos) {
        level++;
      }
    }
    return level;
  }

  // ---- nodes ----

  public ElementNode elementAt(int pos) {
    return new ElementNode(this, pos);
  }

  public ElementNode getRootElement() {
    return elementAt(0);
  }

  /** The node at pos: an element, an attribute or a text. */
  public Content nodeAt(int pos) {
    if (isAttribute(pos)) {
      return new AttributeNode(this, pos);
    }
    if (isText(pos)) {
      return new TextNode(this, pos);
    }
    return elementAt(pos);
  }

  /** The attributes of the element that starts at pos. */
  public Set getAttributeSet(int pos) {
    Set set = new HashSet();
    for (int at = pos + 2; isAttribute(at); at = skipNode(at)) {
      set.add(new AttributeNode(this, at));
    }
    return set;
  }

  /** The attributes of the element that starts at pos, keyed on their names. */
  public Map getAttributeMap(int pos) {
    Map map = new HashMap();
    for (int at = pos + 2; isAttribute(at); at = skipNode(at)) {
      AttributeNode a = new AttributeNode(this, at);
      map.put(a.getName(), a);
    }
    return map;
  }

  /** Writes the attributes from pos on. */
  public void writeAttributes(XmlWriter writer, int pos) {
    for (int at = pos; isAttribute(at); at = skipNode(at)) {
      AttributeNode a = new AttributeNode(this, at);
      writer.writeAttribute(a.getQualifiedName(), a.getAttributeValue());
    }
  }

  // ---- marks ----

  public byte getKind(int pos) {
    return pos >= 0 && pos < size ? kinds[pos] : 0;
  }

  public void setKind(int pos, byte kind) {
    kinds[pos] = kind;
  }

  public void markChanged(int pos) {
    setKind(pos, CHANGED);
  }

  public boolean isMarked(int pos) {
    return getKind(pos) != 0;
  }

  // ---- the path of entered elements ----

  public void enter(int pos) {
    path.add(new Integer(pos));
  }

  public void leave() {
    path.remove(path.size() - 1);
  }

  /** The entered element positions, outermost first. */
  public ListIterator pathIterator() {
    return path.listIterator();
  }
}
