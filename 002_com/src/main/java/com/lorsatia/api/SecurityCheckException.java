package com.lorsatia.api;

/**
 * Thrown when a check of the engine's own integrity fails.
 */
public class SecurityCheckException extends RuntimeException {

    public SecurityCheckException(String message) {
        super(message);
    }

    public SecurityCheckException(Throwable cause) {
        super(cause);
    }

    public SecurityCheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
