package com.lorsatia.api;

/**
 * Thrown when a comparator does not know the feature or property it is asked for.
 */
public class UnknownFeatureException extends FeatureException {

    public UnknownFeatureException(String message) {
        super(message);
    }
}
