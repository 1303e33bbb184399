package com.lorsatia.api;

/**
 * Thrown when an element's model kind is not supported.
 */
public class UnsupportedModelException extends CategorizedException {

    public UnsupportedModelException(String location) {
        super(location);
    }
}
