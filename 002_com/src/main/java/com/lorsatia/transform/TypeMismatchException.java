package com.lorsatia.transform;

import com.lorsatia.api.BaseException;

/**
 * Indicates an error to do with a mismatch between 
 * expected parameter types and what was actually used.
 * @exclude
 */
public class TypeMismatchException extends BaseException {
    
    public Class expectedType, actualType; public String typeName;
    
   /**
    * Returns the expected <code>Class</code>.
    * @return Class The class.
    */
    public Class getExpectedType(){ return expectedType; }
    
    /**
     * Returns the actual <code>Class</code>.
     * @return Class The class.
     */
    public Class getActualType(){ return actualType; }
    
    /**
     * Returns the type name.
     * @return String The type name.
     */
    public String getTypeName(){ return typeName; }
    
    /**
     * @exclude
     * Creates a TypeMismatchException with a specified underlying
     * cause and a detailed message. The last two parameters should
     * be the types of the expected parameter (as found in the
     * relevant interface) and the type of the supplied parameter.
     *
     * @param message String representation of the constructed exception.
     * @param cause The underlying cause, if any, of this exception.
     * @param parameterName String name of the expected parameter.
     * @param expectedType Class that is the expected type of the parameter.
     * @param actualType Class that is the type of the actual parameter.
     */
    public TypeMismatchException(final String message, final Throwable cause,
    					         final String parameterName, final Class expectedType, final Class actualType) { 
        super(message, cause); 
    	this.typeName = parameterName;
    	this.expectedType = expectedType;
    	this.actualType = actualType;
    }
    

    /**
     * @exclude
     * Creates a TypeMismatchException with a specified detailed message. 
     * The last two parameters should
     * be the types of the expected parameter (as found in the
     * relevant interface) and the type of the supplied parameter.
     *
     * @param message String representation of the constructed exception.
     * @param parameterName String name of the expected parameter.
     * @param expectedType Class that is the expected type of the parameter.
     * @param actualType Class that is the type of the actual parameter.
     */
    public TypeMismatchException(final String message,
    					         final String parameterName, final Class expectedType, final Class actualType) { 
    	super(message); 
    	this.typeName = parameterName;
    	this.expectedType = expectedType;
    	this.actualType = actualType;
    }

    /**
     * @exclude
     * Creates a TypeMismatchException with a specified underlying
     * cause but with no message.
     * The last two parameters should
     * be the types of the expected parameter (as found in the
     * relevant interface) and the type of the supplied parameter.
     *
     * @param cause The underlying cause, if any, of this exception.
     * @param parameterName String name of the expected parameter.
     * @param expectedType Class that is the expected type of the parameter.
     * @param actualType Class that is the type of the actual parameter.
     */
    public TypeMismatchException(final Throwable cause, 
					         final String parameterName, final Class expectedType, final Class actualType) {
    	super(cause); 
    	this.typeName = parameterName;
    	this.expectedType = expectedType;
    	this.actualType = actualType;
    }

    
}
