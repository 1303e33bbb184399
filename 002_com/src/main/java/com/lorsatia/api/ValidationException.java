package com.lorsatia.api;

/**
 * Thrown when a licence entry is invalid.
 */
public class ValidationException extends CategorizedException {

    public ValidationException(String label, String name) {
        super(label + " " + name);
    }
}
