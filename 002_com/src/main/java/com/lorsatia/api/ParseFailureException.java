package com.lorsatia.api;

/**
 * Thrown when the licence cannot be read.
 */
public class ParseFailureException extends CategorizedException {

    public ParseFailureException(String detail) {
        super(detail);
    }
}
