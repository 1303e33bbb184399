package com.lorsatia.transform;

import com.lorsatia.api.BaseException;

/**
 * Indicates an error detected in the incoming or 
 * outgoing pipe stages which throws an exception but
 * was not already a BaseException.
 * @exclude
 */
public class ErrorException extends BaseException {
	
	/**
     * Creates a ErrorException with a specified detailed message.
     *
     * @param message String representation of the constructed exception.
     */
    public ErrorException(final String message) {
    	super(message);
    }

    /**
     * Creates a ErrorException with a specified underlying cause but no message.
     *
     * @param cause The underlying cause, if any, of this exception.
     */
    public ErrorException(final Throwable cause) {
    	super(cause);
    }
    
	/**
     * Creates a ErrorException with a specified underlying
     * cause and a detailed message.
     *
     * @param message String representation of the constructed exception.
     * @param cause The underlying cause, if any, of this exception.
     */
    public ErrorException(final String message, final Throwable cause) {
    	super(message, cause);
    }
	
}
