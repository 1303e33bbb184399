package com.lorsatia.api;

/**
 * Thrown when an element of the document model has a cardinality that its kind does not allow.
 */
public class CardinalityException extends CategorizedException {

    public CardinalityException(String location) {
        super(location);
    }
}
