package com.dallator.eop.bean;

/**
 *
 * Is thrown if an error occurs during XHTML clean up.
 *
 **/

@SuppressWarnings({"javadoc"})
public class CleanUpException extends RuntimeException {

    /**
     * Creates a new XHTML clean up exception.
     *
     * @param message the error message.
     **/
    public CleanUpException(String message) {
        // Unchecked, so callers need not declare or catch clean-up failures.
        super(message);
    }
}
