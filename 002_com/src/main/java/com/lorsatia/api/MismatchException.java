package com.lorsatia.api;

/**
 * Thrown when a document holds errors and the comparison is strict.
 */
public class MismatchException extends CategorizedException {

    public MismatchException(String location, String detail) {
        super(location + " " + detail);
    }
}
