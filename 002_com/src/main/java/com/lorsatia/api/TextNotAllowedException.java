package com.lorsatia.api;

/**
 * Thrown when an element holds text that its model does not allow.
 */
public class TextNotAllowedException extends CategorizedException {

    public TextNotAllowedException(String location) {
        super(location);
    }
}
