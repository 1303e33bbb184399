package com.lorsatia.api;

/**
 * Thrown when a feature or property of a comparator cannot be read or set.
 */
public class FeatureException extends CategorizedException {

    public FeatureException(String message) {
        super(message);
    }

    public FeatureException(Throwable cause) {
        super(cause);
    }
}
