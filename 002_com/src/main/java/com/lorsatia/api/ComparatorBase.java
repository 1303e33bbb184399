package com.lorsatia.api;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * A comparator of two XML sources, as the comparing reader drives it: its features and
 * properties, the listener that hears its errors, and the comparison itself.
 */
abstract class ComparatorBase {

	public abstract boolean getFlag(String key) throws FeatureException;

	public abstract void setFlag(String key, boolean set) throws FeatureException;

	public abstract Object readProperty(String key) throws FeatureException;

	public abstract void storeProperty(String key, Object value) throws FeatureException;

	public abstract void setErrorListener(ComparisonListener listener);

	public abstract void compare(Source firstSource, Source secondSource, Result result)
			throws CategorizedException;
}
