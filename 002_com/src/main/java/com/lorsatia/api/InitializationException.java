package com.lorsatia.api;

/**
 * Thrown when the licence is of another type than the comparator requires.
 */
public class InitializationException extends CategorizedException {

    public InitializationException(String licenceType, String requiredType) {
        super(licenceType + " " + requiredType);
    }
}
