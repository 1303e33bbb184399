package com.lorsatia.api;

/**
 * Thrown when a value cannot be read.
 */
public class MalformedValueException extends CategorizedException {

    public MalformedValueException(String value) {
        super(value);
    }
}
