/*
 * Defines a closed set of category constants, each of which prints as its label.
 */
package com.lorsatia.api;

/**
 * The category that a CategorizedException belongs to.
 */
public class ErrorCategory {
	private final String label;
	/**
	 * Being private, the constructor allows no instances beyond the constants declared here.
	 */
	private ErrorCategory(String l) {label = l;}
	public String toString() { return label;}
	public static final ErrorCategory DEFAULT = new ErrorCategory("DEFAULT");
	public static final ErrorCategory DOCUMENT = new ErrorCategory("DOCUMENT");
}
