package com.lorsatia.api;

/**
 * Thrown when a child that must carry an id has none.
 */
public class MissingIdException extends CategorizedException {

    public MissingIdException(Object node) {
        super(String.valueOf(node));
    }
}
