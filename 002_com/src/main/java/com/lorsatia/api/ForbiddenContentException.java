package com.lorsatia.api;

/**
 * Thrown when an element holds content that its model forbids.
 */
public class ForbiddenContentException extends CategorizedException {

    public ForbiddenContentException(String location) {
        super(location);
    }
}
