/*
 * Placeholder element that keeps all Element2 behavior but reports the DUMMY type, defaulting to a
 * null character with no attributes.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.model.ElementData;

public class DummyElement extends Element2 {

	public DummyElement() {
		this('\0', null);
	}

	public DummyElement(char c, ElementData attr) {
		super(c, attr);
	}

	public ElementType getType() {
		return ElementType.DUMMY;
	}

}
