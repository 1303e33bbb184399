package com.lorsatia.api;

/**
 * Thrown when a group of the document model is malformed.
 */
public class GroupException extends CategorizedException {

    public GroupException(String location) {
        super(location);
    }
}
