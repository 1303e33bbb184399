package com.lorsatia.api;

/**
 * Thrown when the licence cannot be processed.
 */
public class ProcessingException extends CategorizedException {

    public ProcessingException(String message) {
        super(message);
    }
}
