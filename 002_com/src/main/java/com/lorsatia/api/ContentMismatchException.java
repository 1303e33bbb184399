package com.lorsatia.api;

/**
 * Thrown when the content of two matched nodes does not agree.
 */
public class ContentMismatchException extends CategorizedException {

    public ContentMismatchException(Object first, Object second) {
        super(first + " " + second);
    }
}
