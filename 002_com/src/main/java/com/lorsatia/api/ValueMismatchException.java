package com.lorsatia.api;

/**
 * Thrown when the values of two matched nodes differ.
 */
public class ValueMismatchException extends CategorizedException {

    public ValueMismatchException(Object first, Object second) {
        super(first + " " + second);
    }
}
