package com.lorsatia.api;

/**
 * Thrown when an entry stands twice in a keyed set.
 */
public class DuplicateEntryException extends CategorizedException {

    public DuplicateEntryException(Object node, String name) {
        super(node + " " + name);
    }
}
