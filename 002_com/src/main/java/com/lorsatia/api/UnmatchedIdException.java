package com.lorsatia.api;

/**
 * Thrown when a child's id has no match in the other document.
 */
public class UnmatchedIdException extends CategorizedException {

    public UnmatchedIdException(Object node) {
        super(String.valueOf(node));
    }
}
