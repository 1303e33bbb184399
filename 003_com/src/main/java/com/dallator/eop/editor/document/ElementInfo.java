/*
 * Holds the data about one element of an edited document: its start and end indexes, name, prefix,
 * namespace and leaf value, its type name, and its style, language, colour and font. The
 * constructor fills every field, and the class offers getters but no setters.
 */
package com.dallator.eop.editor.document;

public class ElementInfo {
	int startIndex;
	int endIndex;

	String name;
	String value;
	String prefix;
	String namespace;

	String type;
	String style;
	String language;

	String color;
	String fontName;

	/**
	 * Name, prefix and namespace are copied into new String objects when not null; the other
	 * strings are stored as passed.
	 */
	public ElementInfo(String elementName, String elementType, int startIndex, int endIndex, String prefix, String namespace, String leafValue, String style, String language, String color, String fontname) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;

		this.name = elementName != null ? new String(elementName) : null;
		this.value = leafValue;

		this.prefix = prefix != null ? new String(prefix) : null;
		this.namespace = namespace != null ? new String(namespace) : null;

		this.type = elementType;

		this.style = style;
		this.language = language;

		this.color = color;
		this.fontName = fontname;
	}

	public String getName() {
		return name;
	}

	public String getTypeName() {
		return type;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public String getPrefix() {
		return prefix;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getValue() {
		return value;
	}

	public String getStyle() {
		return style;
	}

	public String getColor() {
		return color;
	}

	public String getFontName() {
		return fontName;
	}

	public String getLanguage() {
		return language;
	}
}
