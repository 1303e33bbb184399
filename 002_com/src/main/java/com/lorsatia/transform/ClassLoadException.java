package com.lorsatia.transform;

import com.lorsatia.api.BaseException;

/**
 * Indicates an error loading a class dynamically.
 * 
 */
public class ClassLoadException extends BaseException {
    
	private Class contextClass;
	
    /**
     * @exclude
     * The <code>Class</code> for which a dynamic load was attempted.
     * @return Class the <code>Class</code>.
     */
	public Class getContextClass() {
		return contextClass;
	}
  
  /**
   * Creates a ClassLoadException with a specified detail message and an underlying
   * cause.
   * The third parameter should
   * be the expected class for which this failure to directly load a class occurred. 
   *
   * @param message String representation of the constructed exception.
   * @param cause The underlying cause, if any, of this exception.
   * @param contextClass Class that is the context for this class load.
   */
  public ClassLoadException(final String message, final Throwable cause, 
                            final Class contextClass) { 
    super(message, cause); 
    this.contextClass = contextClass;
  }

}
