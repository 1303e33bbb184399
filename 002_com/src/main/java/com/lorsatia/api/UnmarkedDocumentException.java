package com.lorsatia.api;

/**
 * Thrown when the second document lacks the marks it must carry.
 */
public class UnmarkedDocumentException extends CategorizedException {

    public UnmarkedDocumentException(String document) {
        super(document);
    }
}
