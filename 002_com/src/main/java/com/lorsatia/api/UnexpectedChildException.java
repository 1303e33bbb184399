package com.lorsatia.api;

/**
 * Thrown when a child has no counterpart in the other document.
 */
public class UnexpectedChildException extends CategorizedException {

    public UnexpectedChildException(Object node) {
        super(String.valueOf(node));
    }
}
