package com.dallator.eop.editor.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Generic doubly linked list.  Keeps a cursor on the last accessed position,
 * which makes successive positional access and inserting-into or
 * deleting-from the middle of the collection cheap.
 */
public class LinkedObjectList {

    /**
     * Modification counter, used to validate enumerators.
     */
    private long modCount = Long.MIN_VALUE;

    /**
     * The first entry in this list.
     */
    protected Node2 first;

    /**
     * The last entry in this list.
     */
    protected Node2 last;

    /**
     * The index of the last entry.
     */
    protected int lastIndex;

    /**
     * The entry the cursor currently points to.
     */
    protected Node2 cursor;

    /**
     * The index of the cursor entry.
     */
    protected int cursorIndex;

    /**
     * The size of this list.
     */
    protected int size;

    /**
     * Not used.
     */
    private Vector spare = null;
    /**
     * Not used; always false.
     */
    private final boolean strict = false;

    /**
     * Constructs an empty list.
     */
    public LinkedObjectList() {
        reset();
    }

    /**
     * Clear this collection. <br>
     * The object's size and index will be reset, being valid again.
     */
    private void reset() {
        // An empty list keeps lastIndex and cursorIndex at -1, so lastIndex always equals size -
        // 1.
        first = null;
        last = null;
        lastIndex = -1;
        cursor = null;
        cursorIndex = -1;
        size = 0;
    }

    /**
     * Returns an enumerator of the elements of the list.  The enumerator walks
     * the live nodes of the list, starting at the current first element.
     *
     * @return an enumerator of the elements of the list
     */
    public synchronized Enumeration elements() {
        // The enumerator records the current first node and modCount. nextElement never checks for
        // later changes; only moveTo compares the modCount.
        return new ListEnumerator(this);
    }

    /**
     * Returns the size of this collection.
     *
     * @return the size of this collection
     */
    public synchronized int getSize() {
        return size;
    }

    /**
     * Insert a new element into the list at the desired location
     *
     * @param o     the object to insert at the location
     * @param index, the location to insert into
     */
    public synchronized void insertAt(Object o, int index) {
        // index == size is allowed and appends.
        if (index < 0 || index > size) {
            throw new ArrayIndexOutOfBoundsException(
                    "Out of Bound at JwList::add(int, Object)");
        }
        Node2 x = new Node2(o, null, null);
        // Index 0 also covers the empty list, so the later branches can rely on last being
        // non-null.
        if (index == 0) {
            x.setNext(first);
            if (null != first) {
                first.setPrev(x);
                // Every existing element shifts up by one, so the cursor keeps its node and its
                // index grows.
                cursorIndex++;
            } else {
                // The first element makes cursor, first and last all refer to the new node.
                cursorIndex = 0;
                cursor = x;
                last = x;
            }
            first = x;
        } else if (index == size) {
            last.setNext(x);
            x.setPrev(last);
            last = x;
            if (cursorIndex == size) {
                cursor = x;
            }
        } else {
            // The new node goes in front of the cursor node, which then sits at index + 1.
            moveCursor(index); // move cursor to the desired index
            x.setPrev(cursor.getPrev());
            x.setNext(cursor);
            cursor.setPrev(x);
            cursorIndex++;
            x.getPrev().setNext(x);
        }
        // lastIndex takes the old size, which is the new size minus one; for example, size 3 gives
        // lastIndex 3 and size 4.
        lastIndex = size++;
        incrementModCount();
    }

    /**
     * Insert a new element into the list at the desired location
     *
     * @param index the location to insert into
     * @param o     the object to insert at the location
     */
    public final void insertAt(int index, Object o) {
        insertAt(o, index);
    }

    /**
     * Appends the specified element to the end of this list. <br>
     * This operation is efficient, since it does not need to move the cursor.
     *
     * @param o the element to be inserted
     */
    public final void append(Object o) {
        insertAt(o, size);
    }

    /**
     * Returns the element at the specified index.  The object is not
     * removed from the collection.
     *
     * @param index, index of the object to retrieve
     * @return the element at the index
     */
    public synchronized Object elementAt(int index) {
        // This check is required because moveCursor clamps out-of-range indices to first or last
        // instead of failing.
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(
                    "Out of Bound at JwList::elementAt(" + index + ")");
        }
        moveCursor(index);
        return cursor.getValue();
    }

    /**
     * Returns the element at the specified index.  The object is not
     * removed from the collection.
     *
     * @param index index of the object to retrieve
     * @return the element at the index
     */
    public synchronized Object get(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(
                    "Out of Bound at JwList::get(" + index + ")");
        }
        moveCursor(index);
        return cursor.getValue();
    }

    /**
     * Returns the first element in this list.
     *
     * @return the first element in this list
     */
    public synchronized Object getFirst() {
        if (null != first) {
            return first.getValue();
        } else {
            return null;
        }
    }

    /**
     * Returns the last element in this list.
     *
     * @return the last element in this list
     */
    public synchronized Object getLast() {
        if (null != last) {
            return last.getValue();
        } else {
            return null;
        }
    }

    /**
     * Returns the index in this list of the first occurrence of the specified
     * element (compared by identity). <br>
     * This method first compares the first, last and cursor positions and the
     * neighbours of the cursor before running through the whole list.
     *
     * @param elem the desired element, must not be <code>null</code>
     * @return index of the element
     * @throws IllegalArgumentException if the list is empty, the element is
     *                                  <code>null</code> or not found
     */
    public synchronized int indexOf(Object elem)
            throws IllegalArgumentException {
        // An empty list, a null element and a missing element all throw instead of returning -1.
        if (null == first || null == elem) {
            throw new IllegalArgumentException();
        }
        // Matching is by identity, so an equal but distinct object is not found.
        if (getFirst() == elem) {
            return 0;
        } // 1. check if elem == first
        if (getLast() == elem) {
            return lastIndex;
        } // 2. check if elem == last
        if (null != cursor) {
            if (cursor.getValue() == elem) {
                return cursorIndex;
            } // 3. check if elem == cursor
            Node2 next; // 4. check if elem == cursor.next
            if (null != (next = cursor.next) && next.getValue() == elem) {
                return cursorIndex + 1;
            }
            Node2 prev; // 5. check if elem == cursor.prev
            if (null != (prev = cursor.prev) && prev.getValue() == elem) {
                return cursorIndex - 1;
            }
        }
        // 6. check all elements from 'first'
        int i = 1;
        // The scan starts at the second node with i = 1, since the first node was checked above.
        for (Node2 node = first; null != (node = node.getNext()); i++) {
            if (node.getValue() == elem) {
                return i;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns the index in this list of the first occurrence of the specified
     * element (compared by identity), searching from the given index.
     *
     * @param elem  the desired element
     * @param index the index in which to begin search
     * @param order do a forward search or backward search?
     * @return index of the element
     * @throws IllegalArgumentException if the element is not found
     */
    public synchronized int indexOfFrom(Object elem, int index, boolean order)
            throws IllegalArgumentException {
        // Each step goes through moveCursor, so the search leaves the cursor on the match or on
        // the last position visited.
        if (order) // forward search
        {
            for (int i = index; i < size; i++) {
                moveCursor(i);
                if (cursor.getValue() == elem) {
                    return i;
                }
            }
        } else // backward search
        {
            for (int i = index; i >= 0; i--) {
                moveCursor(i);
                if (cursor.getValue() == elem) {
                    return i;
                }
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns actual index of the cursor.
     *
     * @return actual index of the cursor
     */
    public synchronized int getCursorIndex() {
        return cursorIndex;
    }

    /**
     * Moves the cursor of this collection to the position last used by the
     * given enumerator of this list.
     *
     * @param e an enumerator
     * @return true if the cursor was set to the enumerator's position,
     *         false if the enumerator does not belong to this unchanged list
     *         or its position no longer matches
     */
    public synchronized boolean moveTo(Enumeration e) {
        ListEnumerator enumerator;
        if (null == e || !(e instanceof ListEnumerator)) {
            return false;
        }
        // Only an enumerator of this list that has seen no change since it was created is
        // accepted.
        if (this != (enumerator = (ListEnumerator) e).list ||
                modCount != enumerator.expectedModCount) {
            return false;
        }
        // enumerator.index counts the elements already returned, so the last one returned sits at
        // index - 1. Values 0 and 1 both put the cursor on first.
        if (1 >= enumerator.index) {
            cursor = first;
            cursorIndex = 0;
        } else if (lastIndex < enumerator.index) {
            cursorIndex = lastIndex;
            cursor = last;
        } else {
            // The node at index must still be the enumerator's pending node before the cursor
            // steps back one.
            moveCursor(enumerator.index);
            if (cursor != enumerator.next) {
                // it might have been changed so check if it's correct
                moveCursor(enumerator.index - 1);
                return false;
            } else {
                cursorIndex = enumerator.index - 1;
                cursor = enumerator.next.getPrev();
            }
        }
        return true;
    }

    private void incrementModCount() {
        // The counter runs from Long.MIN_VALUE up to 0. The increment from 0 to 1 is reset to
        // MIN_VALUE, so the value never stays positive. Because enumerators compare by equality, a
        // stale one matches again only after 2^63 + 1 changes.
        if (0 == modCount++) {
            // restart at the minimum once the counter passes zero
            modCount = Long.MIN_VALUE;
        }
    }

    /**
     * Removes an element from this collection.
     *
     * @param elem the element to be removed, must not be <code>null</code>
     */
    public synchronized void remove(Object elem) {
        // Throws IllegalArgumentException through indexOf when elem is null or absent.
        removeAt(indexOf(elem));
    }

    /**
     * Removes the element at the specified position from this collection.
     *
     * @param index the index of the element to be deleted
     */
    public synchronized void removeAt(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(
                    "Out of Bound at JwList::removeElementAt(int)");
        }
        if (index == 0) {
            // For the sole element, clear() also resets both indices to -1.
            if (first == last) { // it's safe to 'clear()'
                clear();
                return;
            }
            Node2 x = first;
            first = first.getNext();
            first.setPrev(null);
            x.setNext(null);
            // A cursor on the removed first node moves to the new first node and stays at index 0.
            // Otherwise every remaining node shifts down by one.
            if (cursorIndex == 0) {
                cursor = first;
            } else {
                cursorIndex--;
            }
        } else if (index == lastIndex) {
            Node2 x = last;
            last = last.getPrev();
            last.setNext(null);
            x.setPrev(null);
            // A cursor on the removed last node moves to the new last node.
            if (cursor == x) {
                cursor = last;
                cursorIndex--;
            }
        } else {
            // index < lastIndex guarantees a successor. The successor takes over index, so
            // cursorIndex stays unchanged.
            moveCursor(index);
            Node2 x = cursor;
            cursor = cursor.getNext();
            cursor.setPrev(x.getPrev());
            cursor.getPrev().setNext(cursor);
            x.setNext(null);
            x.setPrev(null);
        }
        // size takes the old lastIndex and lastIndex drops by one; for example, size 4 and
        // lastIndex 3 become size 3 and lastIndex 2.
        size = lastIndex--;
        incrementModCount();
    }

    /**
     * Clear the collection of all objects.
     */
    public synchronized void clear() {
        moveCursor(0);
        // Every node is unlinked from the end, so no detached node still refers to another.
        while (null != last) {
            Node2 x = last;
            last = x.getPrev();
            x.setPrev(null);
            x.setNext(null);
        }
        // now do the reset
        reset();
        // Changes modCount so that existing enumerators fail in moveTo.
        incrementModCount();
    }

    /**
     * Replaces the element of this collection at the specified position with the
     * specified element.
     *
     * @param elem  the desired target of the replacement
     * @param index the position which should hold the element
     */
    public synchronized void replace(Object elem, int index) {
        // The new element goes in front, which moves the old one to index + 1. This counts as two
        // modifications.
        insertAt(elem, index);
        removeAt(index + 1);
    }

    /**
     * Copy the contents of this collection into the destination collection.
     *
     * @param destination Reference to Vector to copy into.
     */
    public synchronized void copyInto(Vector destination) {
        // Ascending indices let moveCursor step one node from the cursor each time, so the copy is
        // linear.
        for (int i = 0; i < size; i++) {
            destination.addElement(elementAt(i));
        }
    }

    /**
     * Copy the contents of this collection.
     *
     * @return a new <code>LinkedObjectList</code> that contains all elements
     */
    @Override
    public synchronized Object clone() {
        LinkedObjectList list = new LinkedObjectList();
        // Ascending indices keep each elementAt call to one cursor step.
        for (int i = 0; i < size; i++) {
            list.append(elementAt(i));
        }
        return list;
    }

    /**
     * Moves the cursor to the given index, starting from the first entry, the
     * last entry or the current cursor, whichever is nearest.
     *
     * @param index the target index
     */
    private void moveCursor(int index) {
        // Indices at or beyond either end are clamped to first or last, so callers must check
        // bounds first.
        boolean endAccess = (index >= lastIndex) ? true : false;
        boolean startAccess = (0 >= index) ? true : false;
        // The cursor is already at the target, so no walk is needed.
        if (!startAccess && !endAccess && index == cursorIndex) {
            return;
        }
        // index * 2 < cursorIndex means the index is nearer to first than to the cursor. For
        // example, with lastIndex 100, cursorIndex 10 and index 60, 120 > 110, so the walk goes
        // back 40 from last instead of forward 50.
        if (startAccess ||
                (!endAccess && index * 2 < cursorIndex)) { // start search at 'first'
            cursorIndex = 0;
            cursor = first;
        } else if (endAccess || index * 2 > lastIndex + cursorIndex) //'last'-'index' < 'index-cursorIndex' ->start from last
        {
            cursorIndex = lastIndex;
            cursor = last;
        }

        // End positions need no walk, because the cursor was set there directly.
        if (!startAccess && !endAccess) {
            if (cursorIndex < index) {
                while (cursorIndex != index) {
                    cursorIndex++;
                    cursor = cursor.getNext();
                }
            } else if (cursorIndex > index) {
                while (cursorIndex != index) {
                    cursorIndex--;
                    cursor = cursor.getPrev();
                }
            }
        }
    }

    /**
     * This is the enumerator class that handles the access from user-space
     * standard functions.
     *
     * @see Enumeration
     */
    protected class ListEnumerator
            implements Enumeration {

        /**
         * The number of elements returned so far.
         */
        protected int index = 0;

        /**
         * The node to be returned next.
         */
        protected Node2 next;
        private LinkedObjectList list;
        private long expectedModCount;

        /**
         * Initializes the enumerator
         *
         * @param l the enumerated list.
         */
        public ListEnumerator(LinkedObjectList l) {
            // Traversal starts at the outer list's first node. l serves only the ownership check
            // in moveTo.
            next = LinkedObjectList.this.first;
            list = l;
            expectedModCount = list.modCount;
        }

        /**
         * Tests if this enumeration contains more elements.
         *
         * @return <code>true</code> if and only if this enumeration object
         *         contains at least one more element to provide; <code>false</code>
         *         otherwise.
         */
        public boolean hasMoreElements() {
            // This compares against the list's live size, not a snapshot, and does not synchronize
            // on the list.
            if (index >= size || size <= 0) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Returns the next element of this enumeration.
         *
         * @return the next element of this enumeration.
         * @exception NoSuchElementException if no more elements exist.
         */
        public Object nextElement() {
            // The end is detected by a null link, not by the count.
            if (null == next) {
                throw new NoSuchElementException(
                        "Out of Bound at JwList::nextElement()");
            }

            //get the value of the current object
            Object res = next.getValue();

            //set the pointer to the next object
            next = next.getNext();

            //raise the object counter
            index++;

            //return the correct value
            return res;
        }
    } /* ----- END CLASS ENUMERATOR  --------------------------------- */

    /**
     * This is the node class that handles each element in the list.
     *
     * @see Object
     */
    class Node2 {

        //the previous node value
        private Node2 prev;

        //the next node value
        private Node2 next;

        //the value of the current node
        private Object value;

        /**
         * Returns an empty initialized instance of this node class.
         */
        public Node2() {
            prev = null;
            next = null;
            value = null;
        }

        /**
         * Returns an initialized instance of this node class.
         */
        public Node2(Object val, Node2 pre, Node2 suc) {
            value = val;
            prev = pre;
            next = suc;
        }

        /**
         * Returns the value for this instance of the node class.
         *
         * @return Object
         */
        public final Object getValue() {
            return value;
        }

        /**
         * Returns the previous node.
         *
         * @return Node
         */
        public final Node2 getPrev() {
            return prev;
        }

        /**
         * Returns the next node.
         *
         * @return Node
         */
        public final Node2 getNext() {
            return next;
        }

        /**
         * Stores the new value into this node object.
         *
         * @param o the new value of this node
         */
        final void setValue(Object o) {
            this.value = o;
        }

        /**
         * Sets the previous node.
         *
         * @param p the new previous node
         */
        final void setPrev(Node2 p) {
            this.prev = p;
        }

        /**
         * Sets the next node.
         *
         * @param n the new next node
         */
        final void setNext(Node2 n) {
            this.next = n;
        }

    } /* ----- END CLASS NODE  --------------------------------- */

}
