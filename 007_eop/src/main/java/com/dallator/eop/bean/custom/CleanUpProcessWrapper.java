/*
 * Extends CleanUpProcess with two string-to-string clean-up operations, one for clipboard text,
 * either of which may throw.
 */
package com.dallator.eop.bean.custom;

import com.dallator.eop.editor.custom.CleanUpProcess;

public interface CleanUpProcessWrapper extends CleanUpProcess {

	public String cleanUpClipBoard(String source) throws Exception;
	
	public String cleanUp(String source) throws Exception;
	
}
