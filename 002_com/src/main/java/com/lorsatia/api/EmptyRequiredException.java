package com.lorsatia.api;

/**
 * Thrown when an element that its model requires to hold content is empty.
 */
public class EmptyRequiredException extends CategorizedException {

    public EmptyRequiredException(boolean keyed, String location) {
        super(location);
    }
}
