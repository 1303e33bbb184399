package com.lorsatia.api;

/**
 * Thrown when a node has no match in the other document.
 */
public class UnmatchedNodeException extends CategorizedException {

    public UnmatchedNodeException(Object node) {
        super(String.valueOf(node));
    }
}
