package com.lorsatia.transform;

import com.lorsatia.api.BaseException;

/**
 * Indicates an error during the main processing run 
 * of the system. This is
 * a general exception class; related exceptions may
 * be more specific cases of this class.
 * @exclude
 */
public class ProcessingException extends BaseException {
    
    /**
     * Creates a ProcessingException with a specified underlying
     * cause and a detailed message. 
     *
     * @param message String representation of the constructed exception.
     * @param cause The underlying cause, if any, of this exception.
     */
    public ProcessingException(final String message, final Throwable cause) { 
	super(message, cause); 
    }
    
    /**
     * Creates a ProcessingException with a specified detailed message.
     *
     * @param message String representation of the constructed exception.
     */
    public ProcessingException(final String message) { 
	super(message); 
    }
    
    /**
     * Creates a ProcessingException with a specified underlying cause but no message.
     *
     * @param cause The underlying cause, if any, of this exception.
     */
    public ProcessingException(final Throwable cause) { 
	super(cause); 
    }
    
}
