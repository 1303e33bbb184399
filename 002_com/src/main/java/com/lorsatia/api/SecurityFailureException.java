package com.lorsatia.api;

/**
 * Thrown when a security check of the licence fails.
 */
public class SecurityFailureException extends CategorizedException {

    public SecurityFailureException(SecurityException cause) {
        super(cause);
    }
}
