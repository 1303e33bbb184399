package com.lorsatia.compare;

/**
 * Thrown when the result of a comparison cannot be written.
 */
public class SerializationException extends RuntimeException {

    public SerializationException(String message) {
        super(message);
    }
}
