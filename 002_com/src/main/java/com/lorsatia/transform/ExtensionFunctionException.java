package com.lorsatia.transform;

import com.lorsatia.api.BaseException;

/**
 * Indicates an error in configuring 
 * an extension function. 
 * @exclude
 * 
 */
public class ExtensionFunctionException extends BaseException {

    private Class targetClass;
    private Class[] parameterTypes = new Class[0];
    private int errorCode;
    
    /**
     * @exclude
     * Returns the <code>Class</code> of the extension function.
     * This will be null in some cases.
     * @return Class the target <code>Class</code>.
     */
    public Class getTargetClass(){ return targetClass; }
    
    /**
     * @exclude
     * Returns an array of the <code>Class</code> objects of arguments
     * of the extension function, in order. 
     * This will be null in some cases.
     * @return Class[] array of <code>Class</code> objects.
     */
    public Class[] getParameterTypes(){ return parameterTypes; }
    
    /**
     * Returns the error code of the extension
     */
    public int getErrorCode(){ return errorCode; }
    
    /**
     * @exclude
     * Creates an ExtensionFunctionException with a specified detail message and the
     * underlying function parameters.
     *
     * @param message String representation of the constructed exception.
     * @param targetClass the <code>Class</code> of the target object.
     * @param parameterTypes an array of the <code>Class</code> objects of arguments
     * of the method, in order, for which some problem has occurred. 
     * May be null or contain nulls if these are not given.
     */
    public ExtensionFunctionException(final String message, 
                             final Class targetClass, final Class[] parameterTypes) { 
        super(message);
        this.targetClass = targetClass;
        this.parameterTypes = parameterTypes;
    }
    
    /**
     * @exclude
     * Creates an ExtensionFunctionException with a specified detail message and the
     * underlying function parameters and error code.
     *
     * @param message String representation of the constructed exception.
     * @param targetClass the <code>Class</code> of the target object.
     * @param parameterTypes an array of the <code>Class</code> objects of arguments
     * of the method, in order, for which some problem has occurred. 
     * May be null or contain nulls if these are not given.
     * @param errorCode the error code of the custom extension function.
     */
    public ExtensionFunctionException(final String message, 
      final Class targetClass, final Class[] parameterTypes, int errorCode) { 
super(message);
this.targetClass = targetClass;
this.parameterTypes = parameterTypes;
this.errorCode = errorCode;
}

}
