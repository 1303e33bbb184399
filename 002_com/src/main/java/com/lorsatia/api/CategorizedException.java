/*
 * Exception that pairs a message or cause with an integer code and an ErrorCategory; every
 * constructor sets both fields, using 0 and ErrorCategory.DEFAULT where a value is not supplied.
 */
package com.lorsatia.api;

/**
 * A base exception that carries a code and a category.
 */
public class CategorizedException extends BaseException {

    private int code;
    private ErrorCategory category;
    /**
     * Static switch read by ComparisonEngine; when it is true, several early returns there are
     * skipped and the steps after them run as well.
     */
    public static boolean traceEnabled=false;

    /**
     * Gets the code of this CategorizedException.
     * @return the code
     */
    public int getCode() {
		return code;
	}

    /**
     * Gets the category of this CategorizedException.
     * @return the category
     */
    public ErrorCategory getCategory() {
		return category;
	}

	/**
	 * Constructors without a code argument store 0, and those without a category store
	 * ErrorCategory.DEFAULT; only the last two constructors take an explicit category.
	 */
	public CategorizedException(String message) {
        super(message);
        code=0;
        category=ErrorCategory.DEFAULT;
    }

    public CategorizedException(String message, int code) {
        super(message);
        this.code=code;
        category=ErrorCategory.DEFAULT;
    }
    
    public CategorizedException(Throwable cause) {
        super(cause);
        code=0;
        category=ErrorCategory.DEFAULT;
    }
    public CategorizedException(Throwable cause, int code) {
        super(cause);
        this.code=code;
        category=ErrorCategory.DEFAULT;
    }
    
    public CategorizedException(String message, Throwable cause) {
        super(message,cause);
        code=0;
        category=ErrorCategory.DEFAULT;
    }
    public CategorizedException(String message, Throwable cause, int code) {
        super(message,cause);
        this.code=code;
        category=ErrorCategory.DEFAULT;
    }

    /**
     * Both code and category come from the caller; the category is assigned exactly as passed,
     * including null.
     */
    public CategorizedException(String message, Throwable cause, int code, ErrorCategory category) {
       	super(message,cause);
       	this.code=code;
       	this.category=category;
    }
    public CategorizedException(String message, int code, ErrorCategory category) {
       	super(message);
       	this.code=code;
       	this.category=category;
    }
}
