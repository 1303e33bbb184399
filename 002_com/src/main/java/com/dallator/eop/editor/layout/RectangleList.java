package com.dallator.eop.editor.layout;

/**
 * <p> Doppelt verkettete Liste von <code>Rectangle</code>-Objekten. Der Zugriff
 * auf bestimmte Elemente kann durch den Index erfolgen.
 *
 * Die Liste merkt sich das zuletzt besuchte Element. Die Methode seek() läuft
 * von dort aus (oder vom Anfang bzw. Ende) zum gewünschten Index.
 */
public class RectangleList {

    /**
     * @element-type Rectangle
     * @directed
     */
    protected Node2 head;

    /**
     * @element-type Rectangle
     * @directed
     */
    protected Node2 tail;

    /**
     * Always size - 1 after every insert or removal, so -1 when the list is empty. seek and
     * removeAt compare against it to recognise the tail.
     */
    protected int lastIndex;

    /**
     * @element-type Rectangle
     * @directed
     */
    protected Node2 current;

    /**
     * Index of current. It is kept in step with current across inserts and removals so seek can
     * walk from there. It is -1 when the list is empty.
     */
    protected int currentIndex;

    protected int size;

    private java.util.Vector elements = null;

    private final boolean locked = false;

    /**
     * constructs a new empty list
     */
    public RectangleList() {
        head = null;
        tail = null;
        lastIndex = -1;
        current = null;
        currentIndex = -1;
        size = 0;
    }

    /**
     * Returns the number of objects stored in the list.
     */
    public int size() {
        return size;
    }


    /**
     * Inserts the element before the given index; an index equal to the size
     * appends it to the end.
     */
    public void insert(Rectangle element, int index) {
        if (0 <= index && index <= size) {
            Node2 node = new Node2(element, null, null);
            if (index == 0) {
                node.setPrev((Node2) null);
                node.setNext(head);
                if (head !=null) {
                    head.setPrev(node);
                    // The old head and every node after it move one place right, so the cursor
                    // keeps its node but its index grows by one.
                    currentIndex++;
                }
                head = node;

            } else if (index == size) {
                // Reached only with size > 0, because an empty list takes the index == 0 branch,
                // so tail is non-null here.
                tail.setNext(node);
                node.setPrev(tail);
                tail = node;
                if (currentIndex == size)
                    current = node;
            } else {
                // current is now the node at index. The new node goes in front of it, pushing that
                // node to index + 1.
                seek(index);
                node.setPrev(current.getPrev());
                node.setNext(current);
                current.setPrev(node);
                currentIndex++;
                node.getPrev().setNext(node);
            }
            size++;
            // True only when the list was empty: the single new node is both head and tail and
            // becomes the cursor at index 0.
            if (tail == null) {
                tail = head;
                current = head;
                currentIndex = 0;
            }
            lastIndex = size - 1;
        } else {
            throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::add(int, CharRectangle)");
        }
    }

    public void insertAt(int index, Rectangle element) {
        insert(element, index);
    }

    /**
     * Appends the specified element to the end of this list
     *
     * @param element the Rectangle to be appended to this list.
     */
    public void append2(Rectangle element) {
        insert(element, size);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException outside 0..size-1. Reading indexes in order moves the
     * cursor one node per call.
     */
    public Rectangle get(int index) {
        if (0 <= index && index < size) {
            seek(index);
            return current.getValue();
        }
        throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::elementAt(" + index + ")");
    }

    public Rectangle first() {
        return (head != null) ? head.getValue() : null;
    }

    /**
     * Returns the last object in the list.
     * This method is O(1).
     */
    public Rectangle last() {
        return (tail != null) ? tail.getValue() : null;
    }

    /**
     * Searches for the element (by identity) starting at the given index.
     *
     * @throws IllegalArgumentException if the element is not found
     */
    public int indexOf(Rectangle element, int start, boolean order) throws IllegalArgumentException {

        // Iterating from head to tail (normal list order)
        if (order) {
            for (int i = start; i < size; i++) {
                seek(i);
                // Matches by identity, not by equals().
                if (current.getValue() == element)
                    return i;
            }
        }

        // Iterating from tail to head (counter list order)
        else {
            // Walks towards the head from start, which must not exceed size - 1.
            for (int i = start; i >= 0; i--) {
                seek(i);
                if (current.getValue() == element)
                    return i;
            }
        }

        // A missing element is reported by this exception, never by returning -1.
        throw new IllegalArgumentException();
    }

    /**
     * Removes the element at the specified position in this list. Shifts any
     * subsequent elements to the left (subtracts one from their indices).
     *
     * @param index index of the element to removed.
     */
    public void removeAt(int index) {
        if (0 <= index && index < size) {
            // remove Head
            if (index == 0) {
                // Single element: the list becomes empty, and the shared size update below leaves
                // lastIndex at -1.
                if (head == tail) {
                    head.setPrev((Node2) null);
                    head.setNext(null);
                    head = null;
                    tail = null;
                    lastIndex = 0;
                    current = null;
                    currentIndex = -1;
                } else {
                    Node2 old = head;
                    head = head.getNext();
                    head.setPrev((Node2) null);
                    old.setNext(null);
                    // A cursor on the removed head moves to the new head, which keeps index 0. Any
                    // other cursor position shifts down by one.
                    if (currentIndex == 0)
                        current = head;
                    else
                        currentIndex--;
                }
            } else
            // remove Tail
            if (index == lastIndex) {
                // A cursor on the removed tail steps back one node. A cursor elsewhere keeps its
                // index.
                Node2 old = tail;
                tail = tail.getPrev();
                tail.setNext(null);
                old.setPrev((Node2) null);
                if (current == old) {
                    current = tail;
                    currentIndex--;
                }
            }
            // remove some Node2 from the list
            else {
                seek(index);
                Node2 old = current;
                // The successor takes over the removed index, so currentIndex needs no change.
                current = current.getNext();
                current.setPrev(old.getPrev());
                current.getPrev().setNext(current);
                old.setNext(null);
                old.setPrev((Node2) null);
            }
            size--;
            lastIndex = size - 1;
        } else {
            throw new ArrayIndexOutOfBoundsException(
                    "Out of Bound at JwList::removeElementAt(int)");
        }
    }

    /**
     * Removes all of the elements from this list. The list will be empty after
     * this call returns (unless it throws an exception).
     */
    public void clear() {
        // Always removes the last element, which the tail branch unlinks without seeking. The
        // final remaining element goes through the head branch.
        while (head != null)
            this.removeAt(lastIndex);
    }


    public void replaceAt(Rectangle element,int index) {
        // Expects 0 <= index < size. After the insert, the old element sits at index + 1 and is
        // removed there.
        insert(element,index);
        removeAt(index+1);
    }

    public void copyTo(java.util.Vector vector) {
        // Appends to the given vector without clearing it. Walking indexes in order keeps each get
        // to one step.
        for (int i=0;i<size;i++) {
            vector.addElement(get(i));
        }
    }

    /**
     * Creates and returns a shallow copy of this collection (the elements
     * themselves are not copied).
     *
     * @return a shallow copy of this collection.
     */
    public Object clone()  {
        // Shallow copy: the new list holds the same Rectangle references in the same order.
        RectangleList pl = new RectangleList();

        for (int i=0;i<this.size;i++) {
            pl.append2(this.get(i));
        }
        return pl;
    }

    /**
     * Moves the current node pointer to the given index.
     */
    protected void seek(int i) {
        // Get pointer by index.
        if (i == 0) {
            // Both ends are reached directly, and other indexes are walked from the cursor. There
            // is no bounds check, so callers pass 0 <= i < size.
            currentIndex = 0;
            current = head;
        }
        else if (i == lastIndex) {
            currentIndex = lastIndex;
            current = tail;
        } else if (currentIndex < i) {
            while (currentIndex!=i) {
                currentIndex++;
                current = current.getNext();

                // Ran past the tail: restart from the tail and seek again. The recursive call
                // leaves currentIndex == i, which ends this loop.
                if (current == null) {
                    currentIndex = size - 1;
                    current = tail;
                    seek(i); // recursive
                }
            }
        } else if (currentIndex > i) {
            while (currentIndex!=i) {
                currentIndex--;
                current = current.getPrev();
                // Ran past the head: restart from the head and seek again. The loop then ends with
                // currentIndex == i.
                if (current == null) {
                    currentIndex = 0;
                    current = head;
                    seek(i);  // recursive
                }
            }
        }
    }


    /**
     * One list node holding a Rectangle and its two links. Only RectangleList changes the links.
     */
    class Node2 {

        private Node2 prev;

        private Node2 next;

        private Rectangle value;

        // Constructs
        public Node2() {
            prev = null;
            next = null;
            value = null;
        }

        public Node2(Rectangle value, Node2 prev, Node2 next) {
            this.value = value;
            this.prev = prev;
            this.next = next;
        }

        // Methods
        public Rectangle getValue() {
            return value;
        }

        public Node2 getPrev() {
            return prev;
        }

        public Node2 getNext() {
            return next;
        }

        void setValue(Rectangle value) {
            this.value = value;
        }

        void setPrev(Node2 prev) {
            this.prev = prev;
        }

        void setNext(Node2 next) {
            this.next = next;
        }
    }
}
