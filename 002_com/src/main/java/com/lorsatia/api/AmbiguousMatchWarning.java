package com.lorsatia.api;

/**
 * Thrown when an element of the document model can be matched in more than one way.
 */
public class AmbiguousMatchWarning extends CategorizedException {

    public AmbiguousMatchWarning(String location) {
        super(location);
    }
}
