package com.lorsatia.api;

/**
 * Receives the warnings and errors of a comparison. An implementation may throw the exception
 * it is given to stop the comparison.
 */
public interface ComparisonListener {

	public void onWarning(CategorizedException e) throws CategorizedException;

	public void onError(CategorizedException e) throws CategorizedException;

	public void onFatalError(CategorizedException e) throws CategorizedException;
}
