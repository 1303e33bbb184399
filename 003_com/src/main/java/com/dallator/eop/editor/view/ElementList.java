/*
 * Keeps BoxMetrics in index order and serves indexed insert, get, remove and search. seekTo does
 * all the walking, starting from wherever the cursor was left. insertAt and removeAt relink nodes
 * and then repair cursorIndex so it still names the cursor's node. Both reset lastIndex to size -
 * 1, which seekTo uses as its shortcut to tail.
 */
package com.dallator.eop.editor.view;

import java.util.Vector;

/**
 * A doubly linked list of BoxMetrics. The cursor node and cursorIndex persist between calls, so a
 * run of nearby indexes walks from the last position instead of from head.
 */
public class ElementList {
	protected Node2 head;
	protected Node2 tail;
	/**
	 * Equals size - 1 after each insert or remove; seekTo and removeAt compare against it to
	 * recognise the tail index.
	 */
	protected int lastIndex;
	protected Node2 cursor;
	/**
	 * Index of the node held in cursor, or -1 when empty; it must shift whenever a node is linked
	 * or unlinked in front of the cursor.
	 */
	protected int cursorIndex;
	protected int size;
	private Vector unused = null;
	private final boolean unusedFlag = false;

	public ElementList() {
		head = null;
		tail = null;
		lastIndex = -1;
		cursor = null;
		cursorIndex = -1;
		size = 0;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Accepts ind from 0 to size inclusive, where size appends; the new node goes in front of the
	 * node currently at ind.
	 */
	public void insertAt(BoxMetrics c, int ind) {
		Node2 n;
		if (ind < 0 || ind > size)
			throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::add(int, CharRectangle)");

		n = new Node2(c, null, null);
		if (ind == 0) {
			n.setPrev(null);
			n.setNext(head);
			if (head != null) {
				head.setPrev(n);
				// The old head and everything after it move one place right, so the cursor's index
				// grows by one.
				cursorIndex++;
			}
			head = n;
		} else if (ind == size) {
			tail.setNext(n);
			n.setPrev(tail);
			tail = n;
			if (cursorIndex == size)
				cursor = n;
		} else {
			// seekTo leaves the cursor on the node being pushed right, which then sits at ind + 1,
			// hence the increment.
			seekTo(ind);
			n.setPrev(cursor.getPrev());
			n.setNext(cursor);
			cursor.setPrev(n);
			cursorIndex++;
			n.getPrev().setNext(n);
		}
		size++;
		// Only true when the list was empty; the new node becomes head, tail and cursor.
		if (tail == null) {
			tail = head;
			cursor = head;
			cursorIndex = 0;
		}
		lastIndex = size - 1;
	}

	public void insertAtIndex(int index, BoxMetrics c) {
		insertAt(c, index);
	}

	public void append(BoxMetrics c) {
		insertAt(c, size);
	}

	public BoxMetrics get(int ind) {
		if (ind < 0 || ind >= size)
			throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::elementAt(" + ind + ")");
		seekTo(ind);
		return cursor.getElement();
	}

	public BoxMetrics getFirst() {
		if (head != null)
			return head.getElement();
		return null;
	}

	public BoxMetrics getLast() {
		if (tail != null)
			return tail.getElement();
		return null;
	}

	/**
	 * Compares by reference, scanning up to size - 1 when direction is true or down to 0
	 * otherwise. For example, on five elements indexOf(x, 3, false) checks 3, 2, 1, 0. A miss
	 * throws instead of returning -1.
	 */
	public int indexOf(BoxMetrics c, int begin, boolean direction) throws IllegalArgumentException {

		if (direction == true) {
			while (begin < size)
			{
				seekTo(begin);
				if (cursor.getElement() == c)
					return begin;
				begin++;
			}
		} else {
			while (begin >= 0)
			{
				seekTo(begin);
				if (cursor.getElement() == c)
					return begin;
				begin--;
			}
		}
		throw new IllegalArgumentException();
	}

	public void removeAt(int begin) {
		if (begin < 0 || begin >= size)
			throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::removeElementAt(int)");
		Node2 n;
		if (begin == 0) {
			if (head == tail) {
				head.setPrev(null);
				head.setNext(null);
				head = tail = null;
				lastIndex = 0;
				cursor = null;
				cursorIndex = -1;
			} else {
				n = head;
				head = head.getNext();
				head.setPrev(null);
				n.setNext(null);
				// A cursor on the removed head moves to the new head, keeping index 0; any other
				// cursor index drops by one.
				if (cursorIndex == 0)
					cursor = head;
				else
					cursorIndex--;
			}
		} else if (begin == lastIndex) {
			n = tail;
			tail = tail.getPrev();
			tail.setNext(null);
			n.setPrev(null);
			if (cursor == n) {
				cursor = tail;
				cursorIndex--;
			}
		} else {
			seekTo(begin);
			n = cursor;
			// The successor now takes index begin, so cursorIndex needs no change.
			cursor = cursor.getNext();

			cursor.setPrev(n.getPrev());
			cursor.getPrev().setNext(cursor);
			n.setNext(null);
			n.setPrev(null);
		}
		size--;
		lastIndex = size - 1;
	}

	public void clear() {
		// Each removal takes the lastIndex branch, so no walking is done.
		while (head != null)
			removeAt(lastIndex);
	}

	/**
	 * The old element is pushed to ind + 1 and removed there; replaceAt(x, 2) on [a,b,c,d] gives
	 * [a,b,x,d].
	 */
	public void replaceAt(BoxMetrics c, int ind) {
		insertAt(c, ind);
		removeAt(ind + 1);
	}

	public void copyInto(Vector v) {
		int i;
		for (i = 0; i < size; i++)
			v.addElement(get(i));

	}

	/**
	 * The new list holds the same BoxMetrics references; reading in order moves the cursor one
	 * node per step.
	 */
	public Object clone() {
		ElementList l = new ElementList();
		for (int i = 0; i < size; i++)
			l.append(get(i));
		return l;
	}

	/**
	 * Indexes 0 and lastIndex jump to head or tail; others are reached by stepping from the
	 * cursor, e.g. cursor at 2, seekTo(5) makes three hops. A step past either end restarts from
	 * the opposite end.
	 */
	protected void seekTo(int index) {
		if (index == 0) {
			cursorIndex = 0;
			cursor = head;
		} else if (index == lastIndex) {
			cursorIndex = lastIndex;
			cursor = tail;
		}

		else if (cursorIndex < index)
			while (cursorIndex != index) {
				cursorIndex++;
				cursor = cursor.getNext();
				if (cursor == null) // out of range
				{
					cursorIndex = size - 1;
					cursor = tail;
					seekTo(index);
				}
			}
		else if (cursorIndex > index)
			while (cursorIndex != index) {
				cursorIndex--;
				cursor = cursor.getPrev();
				if (cursor == null) // out of range
				{
					cursorIndex = 0;
					cursor = head;
					seekTo(index);
				}
			}
	}

	class Node2 {
		private Node2 prev, next;
		private BoxMetrics e;

		public Node2() {
			prev = null;
			next = null;
			e = null;
		}

		public Node2(BoxMetrics e, Node2 p, Node2 n) {
			this.e = e;
			prev = p;
			next = n;
		}

		public BoxMetrics getElement() {
			return e;
		}

		public Node2 getPrev() {
			return prev;
		}

		public Node2 getNext() {
			return next;
		}

		void setElement(BoxMetrics c) {
			e = c;
		}

		void setPrev(Node2 n) {
			prev = n;
		}

		void setNext(Node2 n) {
			next = n;
		}

	}
}
