package com.lorsatia.transform;

/**
 * Indicates an error in handling a script, which may 
 * itself contain a helpful message.
 * This exception should appear only in the context
 * where a BaseException has already been thrown
 * but does not fully report the 
 * problem, and where a script has been called which
 * may provide a more detailed error report.
 * @exclude
 */
public class ScriptException extends ErrorException {
	
	  private String systemId;
	 
	/**
	 * @exclude
	 * @return String the systemId of this ScriptException
	 */
	  public String getSystemId() { return systemId; }

	/**
	 * Constructs an ScriptException with the specified detail message and the underlying systemId.
	 * @param message The error description
	 * @param sysId The systemId for some error reference lookup.
     * @exclude
	 */
	 public ScriptException(final String message, final String sysId) {
		    super(message);
		    systemId = sysId;
		  }
	
	/**
	 * Constructs a ScriptException with the specified detail message.
	 * @param message The error description
	 * @exclude
	 */
	 public ScriptException(final String message) {
		    super(message);
		  } 

}
