/*
 * Keeps objects in a doubly linked list and gives index-based access by caching a cursor node with
 * its index, so seek can start from the head, the tail or the cursor, whichever is nearest.
 * insertAt and removeAt relink nodes and then correct cursorIndex so it still names the cursor's
 * position, and every positional method relies on that pairing. Lookups compare by reference (==),
 * not equals. Enumerations walk the next links from the head without touching the cursor.
 */
package com.dallator.eop.editor.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class ElementList {

    protected Node first;
    protected Node last;
    /**
     * Set to size - 1 after each insert and remove, so -1 when empty; seek treats it as the tail's
     * index.
     */
    protected int lastIndex;
    /**
     * cursor and cursorIndex must describe the same node: cursor is the node at position
     * cursorIndex, or null with index -1 when the list is empty.
     */
    protected Node cursor;
    protected int cursorIndex;
    protected int size;

    private Vector spareVector = null;

    private final boolean enabled = false;

    public ElementList() {
        first = null;
        last = null;
        lastIndex = -1;
        cursor = null;
        cursorIndex = -1;
        size = 0;
    }

    public Enumeration elements() {
        return new ElementEnumerator();
    }

    public int size() {
        return size;
    }

    /**
     * Accepts pos from 0 to size inclusive, where pos == size appends; anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public void insertAt(Object o, int pos) {
        if ((pos < 0) || (pos > size) )
            throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::add(int, Object)");

        Node n = new Node(o, null, null);
        if (pos == 0) {
            n.setPrev(null);
            n.setNext(first);
            if (first != null) {
                first.setPrev(n);
                // Every existing node moved up one index, so the cursor's index follows it; on an
                // empty list this is skipped and the block after size++ sets the cursor.
                cursorIndex ++;
            }
            first = n;
        } else if (pos == size) {
            last.setNext(n);
            n.setPrev(last);
            last = n;
            if (cursorIndex == size)
                cursor = n;
        } else {
            // seek leaves cursor on the node now at pos; the new node is linked before it, which
            // moves that node to pos + 1, hence cursorIndex++.
            seek(pos);
            n.setPrev(cursor.getPrev());
            n.setNext(cursor);
            cursor.setPrev(n);
            cursorIndex ++;
            n.getPrev().setNext(n);
        }
        size ++;
        // True only after inserting into an empty list: the single node becomes head, tail and
        // cursor.
        if (last == null) {
            last = first;
            cursor = first;
            cursorIndex = 0;
        }
        lastIndex = size - 1;
    }

    public void add(int pos, Object o) {
        insertAt(o, pos);
    }

    public void append(Object o) {
        insertAt(o, size);
    }

    /**
     * Reads through seek, so it moves the cursor; reading i, i+1, ... in order costs about one
     * step per call because seek walks on from the cursor.
     */
    public Object get(int pos) {
        if ((pos < 0) || (pos >= size) )
            throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::elementAt(" + pos + ")");
        seek(pos);
        return cursor.getValue();
    }

    public Object first() {
        if (first != null)
            return first.getValue();
        else
            return null;
    }
    public Object last() {
        if (last != null)
            return last.getValue();
        else
            return null;
    }

    /**
     * Compares by reference, and throws IllegalArgumentException both for null and when the object
     * is absent, so there is no -1 result.
     */
    public int indexOf(Object o) throws IllegalArgumentException {
        if (o == null)
            throw new IllegalArgumentException();

        Enumeration en = elements();
        int i = 0;
        while (en.hasMoreElements()) {
            if (en.nextElement() == o) {
                return i;
            }
            i ++;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Scans from index toward the end (forward) or toward 0, comparing by reference, and throws
     * IllegalArgumentException when nothing matches; each seek starts from the cursor left by the
     * previous step.
     */
    public int searchFrom(Object o, int index, boolean forward) throws IllegalArgumentException {
        if (forward) {
            for (int i=index; i<size; i++) {
                seek(i);
                if (cursor.getValue() == o)
                    return i;
            }
        } else {
            for (int i=index; i>=0; i--) {
                seek(i);
                if (cursor.getValue() == o)
                    return i;
            }
        }
        throw new IllegalArgumentException();
    }

    public void remove(Object o) {
        removeAt(indexOf(o));
    }

    /**
     * Unlinks the node at pos and keeps the cursor valid: if the cursor was on the removed node it
     * moves to a neighbour, and if it sat after pos its index drops by one.
     */
    public void removeAt(int pos) {
        if ((pos < 0) || (pos >= size) )
            throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::removeElementAt(int)");

        Node n;

        // First Element
        if (pos == 0) {
            if (first == last){
                first.setPrev(null);
                first.setNext(null);
                first = null;
                last = null;
                lastIndex = 0;
                cursor = null;
                cursorIndex = -1;
            } else {
                n = first;
                first = first.getNext();
                first.setPrev(null);
                n.setNext(null);
                if (cursorIndex == 0)
                    cursor = first;
                else
                    cursorIndex --;
            }
        } else if (pos == lastIndex) {
            n = last;
            last = last.getPrev();
            last.setNext(null);
            n.setPrev(null);
            if (cursor == n){
                cursor = last;
                cursorIndex --;
            }
        } else {
            seek(pos);
            n = cursor;
            // The following node takes over index pos, so cursorIndex stays as seek left it.
            cursor = cursor.getNext();
            cursor.setPrev(n.getPrev());
            cursor.getPrev().setNext(cursor);
            n.setNext(null);
            n.setPrev(null);
        }

        size --;
        lastIndex = size - 1;
    }

    /**
     * Removes from the tail each time, which unlinks every node and leaves first null once size
     * reaches 0.
     */
    public void clear() {
        while (first != null)
            removeAt (lastIndex);
    }

    /**
     * Inserts the new value at pos and then removes the old one, which the insert pushed to pos +
     * 1; pos must be below size, or the removal throws after the insert has already been made.
     */
    public void set(Object o, int pos) {
        insertAt (o, pos);
        removeAt (pos+1);
    }

    public void copyInto(Vector v) {
        for (int i=0; i < size; i++) 
            v.addElement(this.get(i));
    }

    /**
     * The new list holds the same element references in the same order; the elements themselves
     * are not cloned.
     */
    public Object clone() {
        ElementList cl = new ElementList();
        for (int i=0; i < size; i ++)
            cl.append(this.get(i));
        return cl;
    }

    /**
     * Picks the start: the head for pos 0 or pos below half the cursor index, the tail when pos is
     * the last index or nearer the tail than the cursor, else the cursor. Example: lastIndex 9,
     * cursor at 4: seek(1) starts at the head, seek(8) at the tail (16 > 13), and seek(6) walks
     * two steps from the cursor (12 is not above 13).
     */
    protected void seek(int pos) {

        if ((pos != 0) && (pos * 2 >= cursorIndex)) {
            if ((pos == lastIndex) || (pos * 2 > lastIndex+cursorIndex )) {
                // fromLast
                cursorIndex = lastIndex;
                cursor = last;
            }
            // otherwise walk on from the current cursor
        } else {
            // fromFirst
            cursorIndex = 0;
            cursor = first;
        }

        if (cursorIndex < pos) {
            while (cursorIndex != pos) {
                cursorIndex ++;
                cursor = cursor.getNext();
                // If the walk runs past the tail it snaps to the last node.
                if (cursor == null) {
                    cursorIndex = size - 1;
                    cursor = last;
                }
            }
        } else if (cursorIndex > pos) {
            while (cursorIndex != pos) {
                cursorIndex --;
                cursor = cursor.getPrev();
                if (cursor == null) {
                    cursorIndex = 0;
                    cursor = first;
                }
            }
        }
    }

    class Node {
        private Node prev;
        private Node next;
        private Object value;

        public Node() {
            prev = null;
            next = null;
            value = null;
        }

        public Node(Object o, Node p, Node n) {
            value = o;
            prev = p;
            next = n;
        }

        public Object getValue() {
            return value;
        }

        public Node getPrev() {
            return prev;
        }

        public Node getNext() {
            return next;
        }

        void setValue(Object o) {
            value = o;
        }

        void setPrev(Node n) {
            prev = n;
        }

        void setNext(Node n) {
            next = n;
        }
    }

    /**
     * Keeps its own node pointer, so enumerating never moves the list's cursor; hasMoreElements
     * compares against the list's current size.
     */
    protected class ElementEnumerator implements Enumeration {

        protected Node current;
        protected int index = 0;

        public ElementEnumerator() {
            current = first;
        }

        public boolean hasMoreElements() {
            if ((index >= ElementList.this.size) || (ElementList.this.size <=0) )
                return false;
            else
                return true;
        }

        public Object nextElement() {
            if (current == null)
                throw new NoSuchElementException("Out of Bound at JwList::nextElement()");

            Object o = current.getValue();
            current = current.getNext(); index++; return o;
        }
    }

}
