package com.dallator.eop.editor.util;

import java.util.LinkedList;

/**
 * overloaded LinkedList with stack functions.
 */
@SuppressWarnings("rawtypes")
public class StackList extends LinkedList {

	/**
	 * Constructor.
	 */
	public StackList() {
		super();
	}

	/**
	 * push object to the front of the list.
	 */
	@SuppressWarnings("unchecked")
	public void pushFront(Object o) {
		addFirst(o);
	}

    /**
     * pop object from the end of the list.
     * @return object, or null if the list is empty
     */
    public Object popBack() {
		// Returns null on an empty list. Since pushFront adds at the head, items come out first
		// in, first out.
		return size() == 0 ? null : removeLast();
    }
}
