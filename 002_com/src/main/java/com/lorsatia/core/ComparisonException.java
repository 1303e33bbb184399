package com.lorsatia.core;

import com.lorsatia.api.CategorizedException;

/**
 * Thrown when the parser of a compared document cannot be set up as the comparison needs.
 */
public class ComparisonException extends CategorizedException {

    public ComparisonException(String message) {
        super(message);
    }
}
