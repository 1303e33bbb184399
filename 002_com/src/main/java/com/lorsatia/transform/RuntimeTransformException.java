package com.lorsatia.transform;

import com.lorsatia.api.SecurityCheckException;

/** 
 * Indicates an error running the transform. The cause
 * may not yet be categorized.
 */
public class RuntimeTransformException extends SecurityCheckException {
    
    /**
     * Creates a RuntimeTransformException with a specified detailed message.
     *
     * @param message String representation of the constructed exception.
     */
    public RuntimeTransformException(final String message) { 
        super(message); 
    }
    
    /**
     * Creates a RuntimeTransformException with a specified underlying cause but no message.
     *
     * @param cause The underlying cause, if any, of this exception.
     */
    public RuntimeTransformException(final Throwable cause) { 
        super(cause); 
    }
    
    /**
     * Creates a RuntimeTransformException with a specified underlying
     * cause and a detailed message.
     *
     * @param message String representation of the constructed exception.
     * @param cause The underlying cause, if any, of this exception.
     */
    public RuntimeTransformException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
