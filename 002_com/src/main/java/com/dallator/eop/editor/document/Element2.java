/*
 * Holds one document character together with its attribute data, a nesting level that starts at 1
 * and a marked flag; getType reports TEXT, and subclasses such as DummyElement override it to
 * report another type.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.model.DocumentNode;
import com.dallator.eop.editor.document.model.ElementData;

public class Element2 implements ElementProperties, Cloneable {

	protected char character;

	protected ElementData attributes;

	protected boolean marked;

	private int level;

	public Element2() {
		this('\0', null);
	}

	public Element2(final char c, final ElementData attr) {
		this.character = c;
		this.attributes = attr;
		this.level = 1;
	}

	/**
	 * Object.clone makes a shallow copy, so the copy shares the same attributes object as the
	 * original.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

	public ElementType getType() {
		return ElementType.TEXT;
	}

	public char getCharacter() {
		return character;
	}

	public void setCharacter(final char ch) {
		this.character = ch;
	}

	public void setValue(final Object val) {
	}

	public Object getValue() {
		// Requires the attributes to be a DocumentNode, since the cast is made without a check.
		return ((DocumentNode)attributes).getValue();
	}

	public void reset() {

	}

	public void setAttributes(final ElementData attr) {
		this.attributes = attr;
	}

	public ElementData getAttributes() {
		return attributes;
	}

	public void setLevel(final int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(final boolean marked) {
		this.marked = marked;
	}
}
