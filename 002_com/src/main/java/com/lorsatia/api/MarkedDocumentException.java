package com.lorsatia.api;

/**
 * Thrown when the first document carries the marks that only the second may carry.
 */
public class MarkedDocumentException extends CategorizedException {

    public MarkedDocumentException(String document) {
        super(document);
    }
}
