/*
 * Declares tag-kind checks, selected-text access and value setting for an edit target.
 */
package com.dallator.eop.editor.document;

public interface EditSurface {
	public boolean isOpeningTag();

	public boolean isEmptyTag();
	public String getSelectedText();

	public void setValue(Object value);
}
