/*
 * Holds one attribute test of a selector (a name, a comparison operator and a whitespace-split
 * list of values) and checks whether another instance has the same content. addValues fills the
 * list, matches compares operator, name and values, and toString renders a bracketed form.
 */
package com.dallator.eop.editor.document.style;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class AttributeSelector {
	/**
	 * The operator codes; toString prints EQUALS, INCLUDES and DASH_MATCH as "=", "~=" and "|=",
	 * and prints nothing for NONE.
	 */
	public static final byte NONE = 0, EQUALS = 1, INCLUDES = 2, DASH_MATCH = 3;
	/** For example "class" in html */
	protected String name;
	protected byte operator = NONE;
	/** For example "decent you cute cat"
	 *	 containing classes
	 */
	protected Vector values;
	
	public AttributeSelector() {

	}

	public AttributeSelector(String attributeName) {
		name = attributeName;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setOperator(byte operator) {
		this.operator = operator;
	}
	
	/**
	 * Splits on whitespace, so "decent you cute cat" adds four values, and later calls append to
	 * the same list. An all-blank string still leaves an empty non-null list, which matches treats
	 * differently from null.
	 */
	public void addValues(String allValues) {
		StringTokenizer t = new StringTokenizer(allValues);
		if (values == null)
			values = new Vector(t.countTokens());
		while (t.hasMoreTokens())
			values.addElement(t.nextToken());
	}
	
	public String getName() {
		return name;
	}
	
	public byte getOperator() {
		return operator;
	}
	
	public Vector getValues() {
		return values;
	}
	
	/** Performs attribute matching, not tag matching */
	public boolean matches(AttributeSelector selector) {
		// Values are compared case-insensitively and in any order, so [a, b] matches [B, A]. With
		// equal sizes, each value of the argument only has to occur here, so [a, b] matches [a,
		// a], while [a, a] does not match [a, b].
		if (operator != selector.getOperator())
			return false;
		if (name != null) {
			if (selector.getName() != null && name.equalsIgnoreCase(selector.getName())) {
				// name matches
			} else
				return false;
		} else if (selector.getName() != null)
			return false;
		if (values != null) {
			if (selector.getValues() == null)
				return false;
			if (values.size() != selector.getValues().size())
				return false;
			Enumeration e = selector.getValues().elements();
			boolean match;
			while (e.hasMoreElements()) {
				String theValue = (String) e.nextElement();
				match = false;
				for (int i = 0; i < values.size() && !match; i++) {
					if (((String) values.elementAt(i)).equalsIgnoreCase(theValue)) {
						match = true;
					}
				}
				if (!match)
					return false;
			}
		} else if (selector.getValues() != null)
			return false;
		
		return true;
	}
	
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("[");
		if (name != null) {
			str.append(name);
		}
		if (operator != NONE) {
			switch (operator) {
				case EQUALS:
					{
						str.append("=");
						break;
					}
				case INCLUDES:
					{
						str.append("~=");
						break;
					}
				case DASH_MATCH:
					{
						str.append("|=");
						break;
					}
			}
			// Values are printed only when an operator is set, in Vector's own bracketed form,
			// such as "[class~=[a, b]]".
			str.append(values);
		}
		str.append("]");
		return str.toString();
	}
}
