package com.dallator.eop.editor.license;

import java.util.Hashtable;

/** An extension to MarkupTag for HTML. */ 
public class HtmlTag extends MarkupTag {

	/** Instances from this class for a quick HTML tag lookup. */
	private static class TagType {
		String name;
		int id;
		private TagType(String name, int id) {
			this.name = name;
			this.id = id;
		}
	};

	/** A Hashtable with known HTML tags. */
	protected static final Hashtable tagTable = new Hashtable();

	public static String hexValue = "ee9c1c9bd13b4ceb58056e1077c784bd20214421088a9592a8b57010b4405727cb";

	/** The tag is not known. */
	public static final int TAG_NONE = 0;
	/** The tag is &lt;P&gt;. */
	public static final int TAG_P = 1;
	/** The tag is &lt;H1&gt;. */
	public static final int TAG_H1 = 2;
	/** The tag is &lt;H2&gt;. */
	public static final int TAG_H2 = 3;
	/** The tag is &lt;H3&gt;. */
	public static final int TAG_H3 = 4;
	/** The tag is &lt;H4&gt;. */
	public static final int TAG_H4 = 5;
	/** The tag is &lt;H5&gt;. */
	public static final int TAG_H5 = 6;
	/** The tag is &lt;H6&gt;. */
	public static final int TAG_H6 = 7;
	/** The tag is &lt;FONT&gt;. */
	public static final int TAG_FONT = 8;
	/** The tag is &lt;B&gt;. */
	public static final int TAG_B = 9;
	/** The tag is &lt;I&gt;. */
	public static final int TAG_I = 10;
	/** The tag is &lt;U&gt;. */
	public static final int TAG_U = 11;
	/** The tag is &lt;UL&gt;. */
	public static final int TAG_UL = 12;
	/** The tag is &lt;OL&gt;. */
	public static final int TAG_OL = 13;
	/** The tag is &lt;LI&gt;. */
	public static final int TAG_LI = 14;
	/** The tag is &lt;IMG&gt;. */
	public static final int TAG_IMG = 15;
	/** The tag is &lt;BLOCKQUOTE&gt;. */
	public static final int TAG_BLOCKQUOTE = 16;
	/** The tag is &lt;A&gt;. */
	public static final int TAG_A = 17;
	/** The tag is &lt;BR&gt;. */
	public static final int TAG_BR = 18;
	/** The tag is &lt;CENTER&gt;. */
	public static final int TAG_CENTER = 19;
	/** The tag is &lt;HR&gt;. */
	public static final int TAG_HR = 20;
	/** The tag is &lt;PRE&gt;. */
	public static final int TAG_PRE = 21;
	/** The tag is &lt;TABLE&gt;. */
	public static final int TAG_TABLE = 22;
	/** The tag is &lt;TR&gt;. */
	public static final int TAG_TR = 23;
	/** The tag is &lt;TD&gt;. */
	public static final int TAG_TD = 24;
	/** The tag is &lt;TH&gt;. */
	public static final int TAG_TH = 25;
	/** The tag is &lt;STRONG&gt;. */
	public static final int TAG_STRONG = 26;
	/** The tag is &lt;EM&gt;. */
	public static final int TAG_EM = 27;
	/** The tag is &lt;SUB&gt;. */
	public static final int TAG_SUB = 28;
	/** The tag is &lt;SUP&gt;. */
	public static final int TAG_SUP = 29;
	/** The tag is &lt;SPAN&gt;. */
	public static final int TAG_SPAN = 30;
	/** The tag is &lt;DIV&gt;. */
	public static final int TAG_DIV = 31;
	/** The tag is &lt;STRIKE&gt;. */
	public static final int TAG_STRIKE = 32;
	/** The tag is &lt;THEAD&gt;. */
	public static final int TAG_THEAD = 33;
	/** The tag is &lt;TBODY&gt;. */
	public static final int TAG_TBODY = 34;
	/** The tag is &lt;TFOOT&gt;. */
	public static final int TAG_TFOOT = 35;
	/** The tag is &lt;CITE&gt;. */
	public static final int TAG_CITE = 36;
	/** The tag is &lt;VAR&gt;. */
	public static final int TAG_VAR = 37;
	/** Not mapped to a tag name. */
	public static final int TAG_RESERVED_38 = 38;
	/** The tag is &lt;TT&gt;. */
	public static final int TAG_TT = 39;
	/** The tag is &lt;CODE&gt;. */
	public static final int TAG_CODE = 40;
	/** The tag is &lt;KBD&gt;. */
	public static final int TAG_KBD = 41;
	/** The tag is &lt;SAMP&gt;. */
	public static final int TAG_SAMP = 42;
	/** The tag is &lt;S&gt;. */
	public static final int TAG_S = 43;
	/** The tag is &lt;DEL&gt;. */
	public static final int TAG_DEL = 44;
	/** The tag is &lt;INS&gt;. */
	public static final int TAG_INS = 45;
	/** The tag is &lt;FIELDSET&gt;. */
	public static final int TAG_FIELDSET = 46;
	/** The tag is &lt;BIG&gt;. */
	public static final int TAG_BIG = 47;
	/** The tag is &lt;SMALL&gt;. */
	public static final int TAG_SMALL = 48;

	/** The tag is &lt;CAPTION&gt;. */
	public static final int TAG_CAPTION = 101;

	/** Not mapped to a tag name. */
	public static final int TAG_RESERVED_100 = 100;

	/** A list with void tags */
	protected static final String[] VOID_TAGS = new String[] {
		"br", "hr", "img"
	};

	/**
	 * Initialize the tag table.
	 */
	static {
		/*
		 * Initialize tag table
		 */
		tagTable.put("p", new TagType("p", TAG_P));
		tagTable.put("h1", new TagType("h1", TAG_H1));
		tagTable.put("h2", new TagType("h2", TAG_H2));
		tagTable.put("h3", new TagType("h3", TAG_H3));
		tagTable.put("h4", new TagType("h4", TAG_H4));
		tagTable.put("h5", new TagType("h5", TAG_H5));
		tagTable.put("h6", new TagType("h6", TAG_H6));
		tagTable.put("font", new TagType("font", TAG_FONT));
		tagTable.put("b", new TagType("b", TAG_B));
		tagTable.put("i", new TagType("i", TAG_I));
		tagTable.put("u", new TagType("u", TAG_U));
		tagTable.put("ul", new TagType("ul", TAG_UL));
		tagTable.put("ol", new TagType("ol", TAG_OL));
		tagTable.put("li", new TagType("li", TAG_LI));
		tagTable.put("img", new TagType("img", TAG_IMG));
		tagTable.put("blockquote", new TagType("blockquote", TAG_BLOCKQUOTE));
		tagTable.put("a", new TagType("a", TAG_A));
		tagTable.put("br", new TagType("br", TAG_BR));
		tagTable.put("center", new TagType("center", TAG_CENTER));
		tagTable.put("hr", new TagType("hr", TAG_HR));
		tagTable.put("pre", new TagType("pre", TAG_PRE));
		tagTable.put("table", new TagType("table", TAG_TABLE));
		tagTable.put("tr", new TagType("tr", TAG_TR));
		tagTable.put("td", new TagType("td", TAG_TD));
		tagTable.put("th", new TagType("th", TAG_TH));
		tagTable.put("strong", new TagType("strong", TAG_STRONG));
		tagTable.put("em", new TagType("em", TAG_EM));
		tagTable.put("sub", new TagType("sub", TAG_SUB));
		tagTable.put("sup", new TagType("sup", TAG_SUP));
		tagTable.put("span", new TagType("span", TAG_SPAN));
		tagTable.put("div", new TagType("div", TAG_DIV));
		tagTable.put("strike", new TagType("strike", TAG_STRIKE));
		tagTable.put("caption", new TagType("caption", TAG_CAPTION));
		tagTable.put("cite", new TagType("cite", TAG_CITE));
		tagTable.put("var", new TagType("var", TAG_VAR));
		tagTable.put("tt", new TagType("tt", TAG_TT));
		tagTable.put("code", new TagType("code", TAG_CODE));
		tagTable.put("kbd", new TagType("kbd", TAG_KBD));
		tagTable.put("samp", new TagType("samp", TAG_SAMP));
		tagTable.put("s", new TagType("s", TAG_S));
		tagTable.put("del", new TagType("del", TAG_DEL));
		tagTable.put("ins", new TagType("ins", TAG_INS));
		tagTable.put("fieldset", new TagType("fieldset", TAG_FIELDSET));
		tagTable.put("big", new TagType("big", TAG_BIG));
		tagTable.put("small", new TagType("small", TAG_SMALL));

		tagTable.put("thead", new TagType("thead", TAG_THEAD));
		tagTable.put("tbody", new TagType("tbody", TAG_TBODY));
		tagTable.put("tfoot", new TagType("tfoot", TAG_TFOOT));
	}

	/**
	 * Create a new empty HTML tag.
	 */
	public HtmlTag() {
		id = TAG_NONE;
	}

	/**
	 * Create a new copy of an HTML tag.
	 *
	 * @param other  The tag to copy.
	 */
	public HtmlTag(HtmlTag other) {
		this.name = new String(other.name);
		this.id = other.id;
		this.text = other.text;

		this.ignoreAttributes = other.ignoreAttributes;

		this.attributes = copyAttributes(other.attributes);
	}

	/**
	 * Set the name of this tag.
	 */
	public void setName(String name) throws LicenseException {
		super.setName(name);
		
		// Check if this is a known tag
		Object o = tagTable.get(this.name);
		if (o != null) {
			TagType tag = (TagType) o;
			
			// Update entries
			this.name = tag.name;
			this.id = tag.id;
		}
	}

	/**
	 * Add an attribute.
	 */
	public void addAttribute(String name, String value) throws LicenseException {
		if (name.equals("/")) {
			markSelfClosing();
		} else {
			/* Discard attributes when they are ignored or the tag is an end tag */
			if (ignoreAttributes || isEndTag())
				return;
	
			if (value != null && value.indexOf('<') != -1)
				throw new LicenseException("invalid attribute value " + value);
	
			/* An attribute without a value is an error */
			if (value == null)
				throw new LicenseException("attribute without value " + name);
	
			/* Note when an attribute occurs more than once */
			if (attributes.containsKey(new String(name)))
				uniqueAttributes = false;
	
			attributes.put(name, value);
			attributeCount++;
		}
	}

	/**
	 * Return the value of the specified attribute.
	 */
	public String getAttribute(String name) {
		return (String) attributes.get(name);
	}

	/**
	 * Reset this tag.
	 */
	public void reset() {
		super.reset();
		id = TAG_NONE;
	}

	public MarkupTag copy() {
		MarkupTag result = new HtmlTag();

		result.name = this.name;
		result.id = this.id;
		result.text = this.text;

		result.ignoreAttributes = this.ignoreAttributes;

		result.position = this.position;
		result.attributes = this.copyAttributes(this.attributes);

		return result;
	}

	/** Is the specified tag known? */
	public static boolean isKnownTag(String name) {
		return tagTable.containsKey(name);
	}

	/** Return the canonical representation of a tag. */ 
	public static String canonicalTagName(String tagName) {
		Object o = tagTable.get(tagName);

		if (o != null) {
			tagName = ((TagType) o).name;
		}

		return tagName;
	}

	/** Is a tag a void tag? */
	public static boolean isVoidTag(String tagName) {
		for (int i=0; i<VOID_TAGS.length; i++) {
			if (VOID_TAGS[i].equals(tagName)) {
				return true;
			}
		}

		return false;
	}

}
