package com.lorsatia.api;

/**
 * Thrown when an element is of a kind that is not expected.
 */
public class UnexpectedElementException extends CategorizedException {

    public UnexpectedElementException(String location, String kind) {
        super(location + " " + kind);
    }
}
