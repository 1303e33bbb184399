package com.lorsatia.api;

/**
 * Thrown when an element holds content twice where its model allows it once.
 */
public class DuplicateContentException extends CategorizedException {

    public DuplicateContentException(String location) {
        super(location);
    }
}
