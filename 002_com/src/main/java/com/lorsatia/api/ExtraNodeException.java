package com.lorsatia.api;

/**
 * Thrown when a node of one document has no place in the other.
 */
public class ExtraNodeException extends CategorizedException {

    public ExtraNodeException(Object node) {
        super(String.valueOf(node));
    }
}
