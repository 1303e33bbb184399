package com.dallator.eop.editor.document;

import com.dallator.eop.editor.ElementPainter;
import com.dallator.eop.editor.util.CircularList;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Standard chain list with word-marking features.
 */
public final class CharacterList {

  private static final boolean checked = true;

  /**
   * Holds the nodes; size, lookup and enumeration are all served from here.
   */
  private CircularList store;

  protected Node2 head;

  protected Node2 tail;

  protected int tailIndex;

  protected Node2 current;

  protected int currentIndex;

  protected int count;

  /**
   * Vector updated alongside store by insert, removeAt, set and clear.
   */
  private Vector items = null;
  private final boolean ready = true;



  public CharacterList() {
    items = new Vector();
    store = new CircularList(31);
  }

  public Enumeration elements() {
    return store.elements();
  }

  public int size() {
    return store.size();
  }

  /**
   * Valid indexes are 0 through size(), where size() appends. An out-of-range index throws before
   * either list is changed.
   */
  public synchronized void insert(int index, CharacterNode value) {
    if (0 <= index && index <= size()) {
       items.insertElementAt(value,index);
    } else {
      throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::add(int, JwCharacter)");
    }

    store.add(index, value);
    value.setSelected(false);

    // try backward first, then forward
    boolean forward = false;
    // Marks backward first. If that returns false, forward is set to true and marking runs
    // forward. A second false flips forward back to false and ends the loop, so there are at most
    // two calls.
    while (!markWordAt(forward, index, true) && (forward = !forward)) {
    }
  }

  public void add(CharacterNode elem) {
    insert(size(), elem);
  }

  /**
   * Valid indexes are 0 to size()-1.
   */
  public synchronized CharacterNode get(int index) {
      if (0 <= index && index < size()) {
        return (CharacterNode) store.get(index);
      } else {
        throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::elementAt(" + index + ")");
      }
  }

  public CharacterNode first() {
    return (0 == size()) ? null : (CharacterNode) store.get(0);
  }

  public CharacterNode last() {
    return (0 == size()) ? null : (CharacterNode) store.get(size() - 1);
  }

  /**
   * A null node, or one that is not in the list, throws IllegalArgumentException.
   */
  public synchronized int indexOf(CharacterNode node) throws IllegalArgumentException {

    if(node == null) throw new IllegalArgumentException();

      int i = store.findIndex(node);

      if(0 > i) throw new IllegalArgumentException();

      return i;
  }

  /**
   * Searches from start in the given direction and throws IllegalArgumentException when nothing is
   * found.
   */
  public synchronized int search(CharacterNode node, int start, boolean forward) throws IllegalArgumentException {

      int i = (forward) ? store.indexOfFrom(node, start) : store.lastIndexOfFrom(node, start);

      if(0 > i) throw new IllegalArgumentException();

      return i;
  }

  public void remove(CharacterNode node) {
    removeAt(indexOf(node));
  }

  /**
   * The removed node is flagged with setSelected(true), and the word boundaries around the gap are
   * marked again.
   */
  public synchronized void removeAt(int index) {
    if (0 <= index && index < size()) {
       items.removeElementAt(index);
    } else {
      throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::removeElementAt(int)");
    }

    Object obj = store.remove(index);
    

    if(obj != null && (obj instanceof CharacterNode)) {
      CharacterNode n = (CharacterNode) obj;

      n.setSelected(true); // make deleted if not flagged lined
    }



    // backward from the previous entry, then forward from the removed position
    boolean forward = false;
    // Runs exactly twice: backward from index-1, then forward from index, which now holds the
    // former successor. Removing index 5 marks backward from 4 and forward from 5.
    for(int i=index-1; ; i++) {
      markWordAt(forward, i, false);
      
      if(!(forward = !forward)) break;
    }
  }

  public void clear() {
    store.clear();
    items.removeAllElements();
  }

  public void set(int index, CharacterNode value) {
    // Vector.setElementAt throws for an index outside items, before store is touched.
    items.setElementAt(value,index);

    Object obj = store.set(index, value);

    value.setSelected(false);

    if(obj != null && (obj instanceof CharacterNode)) {
      CharacterNode n = (CharacterNode) obj;

      n.setSelected(true); // make deleted if not flagged lined
    }


    // try backward first, then forward
    boolean forward = false;
    while (!markWordAt(forward, index, true) && (forward = !forward)) {
    }
  }

  public void copyInto(Vector v) {
    for (int i = 0; i < size(); ++i) {
      v.addElement(get(i));
    }
  }

  @Override
  public Object clone() {
    CharacterList list = new CharacterList();
    for (int i = 0; i < size(); ++i) {
      list.add(get(i));
    }
    return list;
  }

  /**
   * Moves the cursor to position. Positions 0 and tailIndex are reached directly; other positions
   * are walked to from the current node. If the chain ends during the walk, the cursor restarts
   * from tail or head and recurses.
   */
  protected synchronized void moveTo(int position) {
    if (position == 0) {
      currentIndex = 0;
      current = head;
    } else if (position == tailIndex) {
      currentIndex = tailIndex;
      current = tail;
    } else if (currentIndex < position) {
      while (true) {
        if (currentIndex == position) {
          break;
        }
        currentIndex++;
        current = current.getNext();
        if (current == null) {
          currentIndex = count - 1;
          current = tail;

          moveTo(position);
        }
      }
    } else if (currentIndex > position) {
      while (true) {
        if (currentIndex == position) {
          break;
        }
        currentIndex--;
        current = current.getPrev();
        if (current == null) {
          currentIndex = 0;
          current = head;

          moveTo(position);
        }
      }
    }
  }

  /**
   * Walks the chain from head. hasMoreElements depends on count, while nextElement throws once the
   * chain runs out.
   */
  protected class ListEnumerator implements Enumeration {

    protected int index = 0;

    protected Node2 next;

    public ListEnumerator() {
      next = head;
    }

    public boolean hasMoreElements() {
      return (index < count && count > 0);
    }

    public Object nextElement() {
      if (next == null) {
        throw new NoSuchElementException("Out of Bound at JwList::nextElement()");
      }
      CharacterNode obj = next.getValue();
      next = next.getNext();
      index++;
      return obj;
    }
  }

  /**
   * Doubly linked chain node holding one CharacterNode.
   */
  class Node2 {
    private Node2 prev;

    private Node2 next;

    private CharacterNode value;

    public Node2() {
      prev = null;
      next = null;
      value = null;
    }

    public Node2(CharacterNode value, Node2 prev, Node2 next) {
      this.value = value;
      this.prev = prev;
      this.next = next;
    }

    public CharacterNode getValue() {
      return  value;
    }

    public Node2 getPrev() {
      return  prev;
    }

    public Node2 getNext() {
      return  next;
    }

    void setValue(CharacterNode value) {
      this.value = value;
    }

    void setPrev(Node2 prev) {
      this.prev = prev;
    }

    void setNext(Node2 next) {
      this.next = next;
    }
  }

  


  /**
   * Resets the length of the entries bordering a word, starting at the given node.
   */
  private void adjustBoundary(boolean moveForward, CharacterList.Node2 node, boolean ensureIsWord) {
    if (ensureIsWord) {
      // start by cleaning the current entry
      node.getValue().setLength(ElementPainter.SPELL_UNCHECKED);

      if ( Character.isLetterOrDigit(node.getValue().getChar()) ) {
        return;
      }

      // and create a startpoint one move further ...
      node = moveForward ? node.getNext() : node.getPrev();
    }

    // now run through entries to find a letter or digit ...
    while (node != null) {
      char c = node.getValue().getChar();

      if ( Character.isLetterOrDigit(c) ) {
        // abort after cleansing ...
        if(node.getValue().getLength() != ElementPainter.SPELL_IGNORED) {
          node.getValue().setLength(ElementPainter.SPELL_UNCHECKED);
        }
        break; // done
      } else if ( c != '\n') {
        node = moveForward ? node.getNext() : node.getPrev();
      } else {
        // and give the entry before the line break a length of one ...
        Node2 refNode = node.getPrev();

        if((refNode != null) && Character.isLetterOrDigit(refNode.getValue().getChar())) {
          if(refNode.getValue().getLength() != ElementPainter.SPELL_IGNORED) {
            refNode.getValue().setLength(ElementPainter.SPELL_UNCHECKED);
          }
        }

        break; // reached a linebreak
      }
    }
  }

  /**
   * Resets the length of the entries bordering a word, starting at the given index.
   * Returns true only if the entry at the index is itself a letter or digit.
   */
  private boolean markWordAt(boolean forward, int index, boolean ensureIsWord) {
    // An index out of range changes nothing and returns false.
    if (!(0 <= index && index < size())) {
      return false;
    }

      // first access the current entry  ...
      CharacterNode node = get(index);
      if (ensureIsWord) {
        // start by cleaning the current entry
        node.setLength(ElementPainter.SPELL_UNCHECKED);

        if ( Character.isLetterOrDigit(node.getChar()) ) {
          return true;
        }
        // and create a startpoint one move further ...

        index = (forward) ? index+1 : index-1;
      }

      // now run through entries to find a letter or digit ...
      for (boolean contin = true; contin; ) {
        try {
          node = get(index);

          char c = node.getChar();

          if ( Character.isLetterOrDigit(c) ) {
              contin = false; // abort after cleansing ...
              if(node.getLength() != ElementPainter.SPELL_IGNORED) {
                node.setLength(ElementPainter.SPELL_UNCHECKED);
              }
          } else if ( c != '\n') {
            index = (forward) ? index+1 : index-1;
          } else {
            // and give the entry before the line break a length of one ...
            CharacterNode prevNode = get(index-1);
            if (Character.isLetterOrDigit(prevNode.getChar()) && prevNode.getLength() != ElementPainter.SPELL_IGNORED) {
              prevNode.setLength(ElementPainter.SPELL_UNCHECKED);
            }

            contin = false; // reached a line break
          }
        } catch(IndexOutOfBoundsException x) {
          contin = false;
        }
      }

      // Also returned when a letter was found further along.
      return false;
  }

}
