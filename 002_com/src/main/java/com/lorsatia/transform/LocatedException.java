package com.lorsatia.transform;

import com.lorsatia.api.BaseException;

/**
 * Indicates an error with a location in a file,
 * carrying
 * information about the file, 
 * line number, and any other text returned by the 
 * exception.
 * @exclude
 */
public class LocatedException extends BaseException {
    
	  private String systemId; private int lineNumber;
	  
	  /**
	   * @exclude
	   * Returns the systemId of the LocatedException 
	   */
	  public String getSystemId(){ return systemId; }
	  
	  /**
	   * @exclude
	   * Returns the lineNumber in the LocatedException.
	   */
	  public int getLineNumber(){ return lineNumber; }

  /**
   * @exclude
   * Creates a LocatedException with a specified underlying
   * cause, line number and a detailed message. 
   *
   * @param message String representation of the constructed exception.
   * @param cause The underlying cause, if any, of this exception.
   * @param systemId The systemId of the file in which the error occurred.
   * @param lineNumber The line number of the position in the file at which the error occurred.
   */
  public LocatedException(final String message, final Throwable cause,
		                              final String systemId, final int lineNumber) { 
    super(message, cause); this.systemId = systemId; this.lineNumber = lineNumber;
  }
  
  /**
   * @exclude
   * Creates a LocatedException with a specified underlying
   * cause and a detailed message and no line number. 
   *
   * @param message String representation of the constructed exception.
   * @param cause The underlying cause, if any, of this exception.
   * @param systemId The systemId of the file in which the error occurred.
   */
  public LocatedException(final String message, final Throwable cause,
                                       final String systemId) { 
  super(message, cause); this.systemId = systemId; 
  }
  


}
