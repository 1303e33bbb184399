package com.lorsatia.transform;

import com.lorsatia.api.BaseException;

/**
 * Indicates an error performing a transformation using an XSLT stylesheet.
 * @exclude
 */
public class TransformException extends BaseException {
    
    /**
     * @exclude
     * Creates a TransformException with a specified underlying
     * cause and 
     * a detailed message. 
     *
     * @param message String representation of the constructed exception.
     * @param cause The underlying cause, if any, of this exception.
     */
    public TransformException(final String message, final Throwable cause) { 
	super(message, cause); 
    }
    
    /**
     * @exclude
     * Creates a TransformException with a specified detailed message.
     *
     * @param message String representation of the constructed exception.
     */
    public TransformException(final String message) { 
	super(message); 
    }
    
    /**
     * @exclude
     * Creates a TransformException with a specified underlying cause but with
     * no message.
     *
     * @param cause The underlying cause, if any, of this exception.
     */
    public TransformException(final Throwable cause) { 
	super(cause); 
    }
    
}
