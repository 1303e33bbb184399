package com.lorsatia.api;

/**
 * Thrown when an element has another number of children than its model requires.
 */
public class ChildCountMismatchException extends CategorizedException {

    public ChildCountMismatchException(String location) {
        super(location);
    }
}
