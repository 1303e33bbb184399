package com.lorsatia.api;

/**
 * Thrown when two children of an element carry the same id.
 */
public class DuplicateIdException extends CategorizedException {

    public DuplicateIdException(String location, String id, String first, String second) {
        super(location + " " + id + " " + first + " " + second);
    }
}
