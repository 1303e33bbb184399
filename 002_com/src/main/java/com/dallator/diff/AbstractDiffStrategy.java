package com.dallator.diff;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings that a diff strategy is handed before it compares two documents: the
 * stylesheet that takes the content to ignore out of both documents, and named settings
 * (the "codebase" that relative DTD references resolve against, "debug", and output
 * properties of the result).
 */
public abstract class AbstractDiffStrategy {

	/** Named settings of the diff. */
	protected Map config = new HashMap();

	/** Text of the stylesheet that filters both documents before the diff, or null. */
	protected String filterContent = null;

	public void setIgnoreContentFilter(String filterContent) {
		this.filterContent = filterContent;
	}

	public void setConfig(String key, Object value) {
		config.put(key, value);
	}
}
