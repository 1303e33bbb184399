/*
 * Stores DocumentView.CharBox references in a doubly linked list addressed by index. A cached
 * cursor (a node plus its index) means successive accesses near each other walk only a few links.
 * Each insert and removal relinks nodes, keeps tailIndex at size minus one and adjusts the cursor
 * so it still names a valid position. The same change is mirrored in a Vector. Lookups by object
 * use identity, not equals. Indexed calls expect 0 to size minus one, or up to size for insertion.
 */
package com.dallator.eop.editor.int_;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class CellList {
    //location
    protected CellNode head;
    protected CellNode tail;
    /**
     * Equals size - 1 after every insert and removal, so it is -1 when the list is empty.
     */
    protected int tailIndex;
    //location cache
    protected CellNode cursorNode;
    /**
     * Index of cursorNode, or -1 with a null cursorNode when the list is empty; seek starts its
     * walk from here.
     */
    protected int cursorIndex;
    protected int size;

    /**
     * Holds the same elements in the same order as the linked nodes; insert, removeAt, clear and
     * set update it alongside the links.
     */
    private Vector values = new Vector();

    public CellList() {
        head = null;
        tail = null;
        tailIndex = -1;
        cursorNode = null;
        cursorIndex = -1;
        size = 0;
    }

    public Enumeration enumerate() {
        return new CellEnumerator();
    }

    public int size() {
        return size;
    }

    /**
     * Accepts i from 0 to size inclusive, where i equal to size appends. Example: inserting at 2
     * in a list of four seeks to index 2, links the new node before that node, and bumps
     * cursorIndex to 3 because the cached node has moved one place right.
     */
    public void insert(DocumentView.CharBox c, int i) {
        if (i < 0 || i > size) {
            throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::add(int, JwPageRenderer.CharRectangle)");
        }
        CellNode node = new CellNode(c, null, null);
        if (i == 0) {
            node.setPrev(null);
            node.setNext(head);
            if (head != null) {
                head.setPrev(node);
                // The old head moves to index 1, so the cursor keeps its node but its index shifts
                // by one.
                cursorIndex++;
            }
            head = node;
        } else if (i == size) {
            tail.setNext(node);
            node.setPrev(tail);
            tail = node;
            if (cursorIndex == size) {
                cursorNode = node;
            }
        } else {
            seek(i);
            node.setPrev(cursorNode.getPrev());
            node.setNext(cursorNode);
            cursorNode.setPrev(node);
            cursorIndex++;
            node.getPrev().setNext(node);
        }
        size++;
        // True only after inserting into an empty list: the single node becomes both ends and the
        // cursor.
        if (tail == null) {
            tail = head;
            cursorNode = head;
            cursorIndex = 0;
        }
        tailIndex = size - 1;
        values.insertElementAt(c, i);
    }

    public void insert(int i, DocumentView.CharBox c) {
        insert(c, i);
    }

    public void append(DocumentView.CharBox o) {
        insert(o, size);
    }

    /**
     * Cost depends on the distance from the cursor, so ascending loops such as copyTo and clone
     * advance one link per element.
     */
    public DocumentView.CharBox get(int i) {
        if (i < 0 || i >= size) {
            throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::elementAt(" + i + ")");
        }
        seek(i);
        return cursorNode.getValue();
    }

    public DocumentView.CharBox getFirst() {
        if (head != null) {
            return head.getValue();
        } else {
            return null;
        }
    }

    public DocumentView.CharBox getLast() {
        if (tail != null) {
            return tail.getValue();
        } else {
            return null;
        }
    }

    /**
     * Compares by reference, starting from the head; a null argument or an element not in the list
     * both raise IllegalArgumentException rather than returning -1.
     */
    public int indexOf(DocumentView.CharBox c) throws IllegalArgumentException {
        if (c == null) throw new IllegalArgumentException();
        Enumeration enum0 = enumerate();
        int counter = 0;
        while (enum0.hasMoreElements()) {
            if (enum0.nextElement() == c)
                return counter;
            counter++;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Scans by reference from currentIndex toward the end when upScan is true, otherwise toward
     * index 0, and throws IllegalArgumentException if c is not found in that direction. Example:
     * with c at index 1 and currentIndex 3, an upward scan fails while a downward scan returns 1.
     */
    public int search(DocumentView.CharBox c, int currentIndex, boolean upScan) throws IllegalArgumentException {
        if (upScan) {
            for (int i = currentIndex; i < size; i++) {
                seek(i);
                if (cursorNode.getValue() == c) {
                    return i;
                }
            }
        } else {
            for (int i = currentIndex; i >= 0; i--) {
                seek(i);
                if (cursorNode.getValue() == c)
                    return i;
            }
        }
        throw new IllegalArgumentException();
    }

    public void remove(DocumentView.CharBox c) {
        //assumes uniqueness of objects in this list
        removeAt(indexOf(c));
    }

    /**
     * Each case keeps the cursor valid. Removing the head shifts the cursor index down, unless the
     * cursor was on the head. Removing the tail moves a cursor sitting on it to the new tail.
     * Removing a middle node leaves the cursor on its successor, which now has index i.
     */
    public void removeAt(int i) {
        if (i >= 0 && i < size) {
            if (i == 0) {
                // Sole element: the list becomes empty and the cursor is reset to -1.
                if (head == tail) {
                    head.setPrev(null);
                    head.setNext(null);
                    head = null;
                    tail = null;
                    tailIndex = 0;
                    cursorNode = null;
                    cursorIndex = -1;
                } else {
                    CellNode temp = head;
                    head = head.getNext();
                    head.setPrev(null);
                    temp.setNext(null);
                    if (cursorIndex == 0) {
                        cursorNode = head;
                    } else {
                        cursorIndex--;
                    }
                }
            } else if (i == tailIndex) {
                CellNode temp = tail;
                tail = tail.getPrev();
                tail.setNext(null);
                temp.setPrev(null);
                if (cursorNode == temp) {
                    cursorNode = tail;
                    cursorIndex--;
                }
            } else {
                seek(i);
                CellNode temp = cursorNode;
                cursorNode = cursorNode.getNext();
                cursorNode.setPrev(temp.getPrev());
                cursorNode.getPrev().setNext(cursorNode);
                temp.setNext(null);
                temp.setPrev(null);
            }
        } else {
            throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::removeElementAt(int)");
        }
        size--;
        tailIndex = size - 1;
        values.removeElementAt(i);
    }

    /**
     * Always removes the current tail, so each removal avoids a seek; it takes the tail branch of
     * removeAt, or the head branch for the last element.
     */
    public void clear() {
        while (head != null) {
            removeAt(tailIndex);
        }
        values.removeAllElements();
    }

    /**
     * Replaces the element at i by inserting c before it and removing the old element, which the
     * insertion pushed to i + 1; i must name an existing element.
     */
    public void set(DocumentView.CharBox c, int i) {
        insert(c, i);
        removeAt(i + 1);
        values.setElementAt(c, i);
    }

    public void copyTo(Vector v) {
        for (int i = 0; i < size; i++) {
            v.addElement(get(i));
        }
    }

    /**
     * Shallow: the new list holds the same CharBox references in the same order.
     */
    public Object clone() {
        CellList target = new CellList();
        for (int i = 0; i < size; i++) {
            target.append(get(i));
        }
        return target;
    }

    /**
     * Moves the cursor to index with no bounds check, so callers pass 0 to size - 1. Indexes 0 and
     * tailIndex jump straight to the ends; any other index is reached by walking from the current
     * cursor. Example: from a cursor at 5, seek(7) follows two next links and seek(3) follows two
     * prev links.
     */
    protected void seek(int index) {
        if (index == 0) {
            cursorIndex = 0;
            cursorNode = head;
        } else if (index == tailIndex) {
            cursorIndex = tailIndex;
            cursorNode = tail;
        } else {
            if (cursorIndex < index) {
                while (cursorIndex != index) {
                    cursorIndex++;
                    cursorNode = cursorNode.getNext();
                    // Falling off an end resets the cursor to that end and seeks again from there.
                    if (cursorNode == null) {
                        cursorIndex = size - 1;
                        cursorNode = tail;
                        seek(index);
                    }
                }
            } else if (cursorIndex > index) {
                while (cursorIndex != index) {
                    cursorIndex--;
                    cursorNode = cursorNode.getPrev();
                    if (cursorNode == null) {
                        cursorIndex = 0;
                        cursorNode = head;
                        seek(index);
                    }
                }
            }
        }
    }

    /**
     * Follows the links from the head captured at construction, while hasMoreElements compares its
     * count with the list's current size.
     */
    protected class CellEnumerator implements Enumeration {
        protected int index = 0;
        protected CellNode current;

        public CellEnumerator() {
            current = head;
        }

        public boolean hasMoreElements() {
            if (index >= size || size <= 0) {
                return false;
            } else {
                return true;
            }
        }

        public Object nextElement() {
            if (current == null) {
                throw new NoSuchElementException("Out of Bound at JwList::nextElement()");
            }
            DocumentView.CharBox o = current.getValue();
            current = current.getNext();
            index++;
            return o;
        }
    }

    /**
     * Inner node holding one value and its two neighbour links; the list relinks nodes through the
     * package-private setters.
     */
    class CellNode {
        private CellNode prev;
        private CellNode next;
        private DocumentView.CharBox value;

        public CellNode() {
            prev = null;
            next = null;
            value = null;
        }

        public CellNode(DocumentView.CharBox _value, CellNode _prev, CellNode _next) {
            value = _value;
            prev = _prev;
            next = _next;
        }

        public DocumentView.CharBox getValue() {
            return value;
        }

        public CellNode getPrev() {
            return prev;
        }

        public CellNode getNext() {
            return next;
        }

        void setValue(DocumentView.CharBox _value) {
            value = _value;
        }

        void setPrev(CellNode _prev) {
            prev = _prev;
        }

        void setNext(CellNode _next) {
            next = _next;
        }
    }
}
