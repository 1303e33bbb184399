package com.lorsatia.transform;

import com.lorsatia.api.BaseException;

/**
 * Exceptions that include additional text to identify the 
 * entity that caused the exception.
 * @exclude
 */
public class AttributedException extends BaseException {
    
    /**
     * Returns the &quot;detail&quot; string used to describe this exception.
     * @return String The detail string.
     */
	public String getDetail() { return detail; }
	
	private String detail;
    
    /**
     * @exclude
     * Creates an exception wrapping a cause, with an additional
     * detail string.
     * @param message The description of the exception, which appears
     * in any exception stack traces.
     * @param cause The underlying cause, if any, of this exception.
     * @param detail A string describing the entity that caused this
     * exception.
     */
	public AttributedException (final String message, final Throwable cause, final String detail) { 
		super(message, cause); 
		this.detail = detail;
	}
	
    /**
     * @exclude
     * Creates an exception with no underlying cause, but with an additional
     * detail string.
     * @param message The description of the exception, which appears
     * in any exception stack traces.
     * @param detail A string describing the entity that caused this
     * exception.
     */
	   public AttributedException (final String message, final String detail) { 
	        super(message); 
	        this.detail = detail;
	    }
    

}
