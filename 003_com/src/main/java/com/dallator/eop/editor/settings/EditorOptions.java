/*
 * Contract for one configurable editor option. It exposes its on/off and visibility state, locale,
 * mode, path and language, and four pattern-and-base-value string transforms that may throw.
 * isDirty reports pending changes.
 */
package com.dallator.eop.editor.settings;

import com.dallator.eop.editor.util.LangBase;

public interface EditorOptions {

	/**
	 * The three values getMode is expected to return; as interface fields they are implicitly
	 * public, static and final.
	 */
	static final String autoMode = "auto";
	static final String offMode = "off";
	static final String alwaysMode = "always";

	boolean isEnabled();

	String getLocale();

	String getMode();

	String getPath ();

	boolean isVisible();

	boolean isActive();

	LangBase getLanguage();

	String getName();

	String translate(String pattern, String baseVal) throws Exception;

	String convert(String pattern, String baseVal) throws Exception;

	String format(String pattern, String baseVal) throws Exception;

	String resolve(String pattern, String baseVal) throws Exception;

	void setPath(String configValue);

	void setEnabled(boolean b);

	boolean isDirty();

}
