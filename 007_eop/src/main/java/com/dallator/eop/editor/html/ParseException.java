package com.dallator.eop.editor.html;

/**
 * Exception occured while parsing HTML document.
 *
 */
@SuppressWarnings("serial")
public class ParseException extends Exception {

	/** empty constructor. */
	public ParseException() {
		super();
	}

	/** constructor with exception string. */
	public ParseException(String s) {
		super(s);
	}
	
}
