package com.lorsatia.api;

/**
 * Thrown when an entry of a keyed set is missing.
 */
public class MissingEntryException extends CategorizedException {

    public MissingEntryException(Object node, String name) {
        super(node + " " + name);
    }
}
