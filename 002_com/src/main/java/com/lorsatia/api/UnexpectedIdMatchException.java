package com.lorsatia.api;

/**
 * Thrown when two children match by id where they must not.
 */
public class UnexpectedIdMatchException extends CategorizedException {

    public UnexpectedIdMatchException(Object first, Object second) {
        super(first + " " + second);
    }
}
