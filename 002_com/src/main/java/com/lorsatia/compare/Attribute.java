package com.lorsatia.compare;

/**
 * An attribute of an element of a compared document.
 */
public interface Attribute extends Content {

	/** The name as "{namespace uri}local-name". */
	public String getName();

	public String getNamespace();

	public String getLocalName();

	public String getPrefix();

	public String getQualifiedName();

	public String getAttributeValue();

	/** The entries of the attribute's value, keyed on their names. */
	public java.util.Map getAttributeMap();

	/** The entries of the attribute's value. */
	public java.util.Set getAttributeSet();
}
