package com.lorsatia.api;

/**
 * Thrown when a pair of the document model is malformed.
 */
public class PairShapeException extends CategorizedException {

    public PairShapeException(String location) {
        super(location);
    }
}
