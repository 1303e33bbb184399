package com.lorsatia.transform;

import com.lorsatia.api.BaseException;

/** 
 * Indicates an error in configuring the software. 
 * 
 * Instances of this class have a &quot;hint&quot; string
 * that may contain advice on how to avoid the problem
 * in future. 
 * It may be null if no 
 * hint is available.
 * 
 */
public class DetailedException extends BaseException {

	public String hint;
	
    /**
     * @hide
     * Returns any &quot;hint&quot; string associated
     * with this exception. 
     * @return String The hint string.
     */
	public String getHint(){ return hint; }
	
    /**
     * Constructs a DetailedException with a specified underlying
     * cause and a detailed message. A hint may also be supplied;
     * the hint should describe a change to configuration that
     * might avoid this exception.
     *
     * @param message String representation of the constructed exception.
     * @param cause The underlying cause, if any, of this exception.
     * @param hint The hint string or null.
     */
    public DetailedException(final String message, final Throwable cause, final String hint) {
        super(message, cause);
        this.hint = hint;
    }
    
    /**
     * Constructs a DetailedException with a specified detailed message and a hint.
     *
     * @param message String representation of the constructed exception.
     * @param hint The hint string or null.
     */
    public DetailedException(final String message, final String hint) { 
    	super(message); 
    	this.hint = hint;
    }

    /**
     * Constructs a DetailedException with a specified underlying
     * cause and a hint but with no message.
     *
     * @param cause The underlying cause, if any, of this exception.
     * @param hint The hint string or null.
     */
    public DetailedException(final Throwable cause, final String hint) { 
    	super(cause); 
    	this.hint = hint;
    }
    
}
