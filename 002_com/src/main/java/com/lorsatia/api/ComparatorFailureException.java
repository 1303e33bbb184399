package com.lorsatia.api;

/**
 * Thrown when no comparator can be created for the licence.
 */
public class ComparatorFailureException extends CategorizedException {

    public ComparatorFailureException(String description) {
        super(description);
    }
}
