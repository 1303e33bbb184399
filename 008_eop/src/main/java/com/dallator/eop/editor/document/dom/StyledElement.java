/*
 * Adds style-derived layout values to an HTML element: the list marker style, text alignment, and
 * top, bottom, left and right margins taken from the element's style rule and inline style. Each
 * value is computed on first use and cached; a cached* flag that is true means the stored value is
 * stale and must be recomputed, and resetCache sets all the flags back and drops the cached
 * alignment. Alignment and the accumulated left and right margins recurse up the parent chain, so
 * a parent's cached result feeds into its child's result. computeTopMargin and computeBottomMargin
 * also look at the DocumentModel paragraphs around a given Paragraph so that margins between
 * neighbours collapse.
 */
package com.dallator.eop.editor.document.dom;

import com.dallator.eop.editor.document.AttributeMap;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.Mark;
import com.dallator.eop.editor.document.Paragraph;
import com.dallator.eop.editor.style.Styles;
import com.dallator.eop.editor.util.CssUtils;

import java.util.Vector;

public class StyledElement extends HtmlElement implements Cloneable {
	/**
	 * True means topOffset is stale and computeTopMargin must recompute it; the flags below follow
	 * the same rule for their own values and are set to false after each computation.
	 */
	protected boolean cachedTopOffset = true;

	protected boolean cachedBottomOffset = true;

	protected boolean cachedLeftMargin = true;

	protected boolean cachedRightMargin = true;

	private boolean cachedTopMargin = true;

	private boolean cachedBottomMargin = true;

	protected int topOffset = 0;

	/**
	 * Null when no bottom margin applies; computeBottomMargin returns it unchanged, so callers
	 * must handle null.
	 */
	protected Integer bottomOffset = null;

	protected int leftMargin = 0;

	protected int rightMargin = 0;

	protected int topMargin = 0;

	protected int bottomMargin = 0;

	/**
	 * Cached result of getTextAlign; null means not resolved yet, and it is never null after a
	 * call because DEFAULT is the fallback.
	 */
	Styles.StyleEntry textAlign = null;

	/**
	 * The names are delimited by underscores so that a substring search for "_tag_" matches whole
	 * names only: "_h1_" is found, but "_h_" is not, although "h" appears inside "h1".
	 */
	public static String blockTagNameList = "_h1_h2_h3_h4_h5_h6_p_span_div_li_ol_ul_td_th_tr_";

	public static String[] headingAndParagraphTags = { "address", "h1", "h2", "h3", "h4", "h5", "h6", "p", "pre", "dt" };

	/**
	 * isBlockElement searches this list linearly; it includes structural tags such as html, head
	 * and body and the table parts as well as the usual block tags.
	 */
	public static String[] blockTags = { "address", "blockquote", "center", "dir", "div", "dl", "fieldset", "form", "h1", "h2", "h3", "h4", "h5",
			"h6", "hr", "isindex", "menu", "noframes", "noscript", "ol", "p", "pre", "table", "ul", "dd", "dt", "frameset", "li", "tbody", "td",
			"tfoot", "th", "thead", "tr", "caption", "html", "head", "style", "body", "title", "meta", "link" };

	public StyledElement(String tagName) {
		super(tagName);
	}

	/**
	 * Makes a shallow copy through Object.clone, then clears the tree links, the font and style
	 * caches and the surrounding text, so the copy starts detached and has no children. Only the
	 * inline style and the attribute map are copied, into fresh maps. The numeric margin caches
	 * and their flags come over unchanged from the original. Any exception returns null instead of
	 * a copy.
	 */
	public Object clone() {
		try {
			StyledElement newTag = (StyledElement) super.clone();
			newTag.parent = null;
			newTag.children = null;
			newTag.attributes = null;
			newTag.cachedFont = null;
			newTag.styleRule = null;
			newTag.inlineStyle = null;
			newTag.trailingText = null;
			newTag.leadingText = null;

			if (inlineStyle != null) {
				newTag.inlineStyle = new Mark.StyleDeclaration(true);
				AttributeMap.copy(newTag.inlineStyle, inlineStyle);
			}

			AttributeMap.copy((newTag).getAttributes(), getAttributes());
			return newTag;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Resolves the list marker for ul and ol; any other tag gets null. The type attribute takes
	 * precedence over list-style-type from the style rule, and the style rule takes precedence
	 * over the inline style.
	 */
	public String getListStyle() {
		String listStyle = null;
		if (tagName.equals("ul")) {
			if (attributes != null) {
				String type = attributes.getValue("type");
				if (type != null) {
					listStyle = type;
				}
			}
			String lt;
			// Because of short-circuit evaluation, the style rule's value is taken when it exists,
			// and the inline style is read only when the rule has none; lt is assigned inside the
			// condition itself.
			if (styleRule != null && listStyle == null && (lt = styleRule.getValue("list-style-type")) != null || inlineStyle != null && listStyle == null
					&& (lt = inlineStyle.getValue("list-style-type")) != null) {
				listStyle = lt;
			}
			// Counts the enclosing lists by jumping repeatedly from the current node to its
			// nearest ol or ul ancestor. When both kinds exist, it takes the deeper one, the one
			// nested inside the other.
			if (listStyle == null) {
				TreeNode2 curParent = null;
				TreeNode2 node = this;
				int level = 0;
				while (node != null) {
					curParent = node;
					TreeNode2 olAnc = ((StyledElement) curParent).findAncestorByName("ol");
					TreeNode2 ulAnc = ((StyledElement) curParent).findAncestorByName("ul");
					// Inside a table, counting stops at the table boundary: when the nearest list
					// ancestor lies outside every table, that list adds one level and the walk
					// ends.
					if (((HtmlElement) node).hasAncestor("table") && olAnc != null && !((HtmlElement) olAnc).hasAncestor("table")) {
						level++;
						break;
					} else if (((HtmlElement) node).hasAncestor("table") && ulAnc != null && !((HtmlElement) ulAnc).hasAncestor("table")) {
						level++;
						break;
					} else {
						if (olAnc != null && ulAnc != null && olAnc.isDescendantOf(ulAnc)) {
							node = olAnc;
						} else if (olAnc != null && ulAnc != null && ulAnc.isDescendantOf(olAnc)) {
							node = ulAnc;
						} else if (olAnc != null) {
							node = olAnc;
						} else if (ulAnc != null) {
							node = ulAnc;
						} else {
							node = null;
						}
					}
					// Each pass adds one level, including the final pass that finds no further
					// list ancestor, and the decrement below takes that pass back out. A ul with
					// no list ancestor therefore ends at 0 and gets disc, one enclosing list gives
					// circle, and two or more give square.
					level++;
				}

				level--; // the element itself does not count as a nesting level
				if (level == 0) {
					listStyle = "disc";
				} else if (level == 1) {
					listStyle = "circle";
				} else {
					listStyle = "square";
				}
			}
		} else if (tagName.equals("ol")) {
			if (attributes != null) {
				String type = attributes.getValue("type");
				if (type != null) {
					if (type.equals("A"))
						listStyle = "upper-alpha";
					if (type.equals("a"))
						listStyle = "lower-alpha";
					if (type.equals("I"))
						listStyle = "upper-roman";
					if (type.equals("i"))
						listStyle = "lower-roman";
				}
			}
			String lt;
			if (styleRule != null && listStyle == null && (lt = styleRule.getValue("list-style-type")) != null || inlineStyle != null && listStyle == null
					&& (lt = inlineStyle.getValue("list-style-type")) != null) {
				listStyle = lt;
			}
			if (listStyle == null) {
				// An ol with no type in its attribute or its styles falls back to decimal.
				listStyle = "decimal";
			}
		}
		return listStyle;
	}

	/**
	 * Resolves the alignment once and caches it. For tags in blockTagNameList it tries the align
	 * attribute, then text-align from the style rule, then text-align from the inline style; if
	 * none applies it inherits the parent's alignment, and finally falls back to DEFAULT. An
	 * unrecognised value such as "start" leaves the result unset, so the search goes on to the
	 * next source.
	 */
	public Styles.StyleEntry getTextAlign() {

		if (this.textAlign != null) {
			return this.textAlign;
		}

		// Only the listed tags are checked for their own alignment
		if (blockTagNameList.indexOf("_" + tagName + "_") != -1) {

			// check for the align attribute string
			if (attributes != null) {
				String align = attributes.getValue("align");
				if (align != null) {
					if (align.equals("left")) {
						textAlign = Styles.StyleEntry.LEFT;
					}
					if (align.equals("center")) {
						textAlign = Styles.StyleEntry.CENTER;
					}
					if (align.equals("right")) {
						textAlign = Styles.StyleEntry.RIGHT;
					}
					if (align.equals("justify")) {
						textAlign = Styles.StyleEntry.JUSTIFY;
					}
				}
			}

			// Now check for an align in the style for this TAG
			String ta;
			if (styleRule != null && textAlign == null && (ta = styleRule.getValue("text-align")) != null || inlineStyle != null && textAlign == null
					&& (ta = inlineStyle.getValue("text-align")) != null) {
				// Trimmed so that a value with surrounding spaces, such as " center", still
				// matches.
				ta = ta.trim();
				if (ta.equals("left")) {
					textAlign = Styles.StyleEntry.LEFT;
				}
				if (ta.equals("center")) {
					textAlign = Styles.StyleEntry.CENTER;
				}
				if (ta.equals("right")) {
					textAlign = Styles.StyleEntry.RIGHT;
				}
				if (ta.equals("justify")) {
					textAlign = Styles.StyleEntry.JUSTIFY;
				}
			}
		}

		// Now check for an align in the style for the PARENT TAG
		try {
			// The cast requires the parent to be a StyledElement; with any other parent type the
			// exception is swallowed and the DEFAULT below applies.
			if (getParent2() != null && textAlign == null) {
				textAlign = ((StyledElement) getParent2()).getTextAlign();
			}
		} catch (Exception e) {
			;
		}

		// Now check for default align
		if (textAlign == null) {
			textAlign = Styles.StyleEntry.DEFAULT;
		}

		return textAlign;
	}

	/**
	 * Returns the bottom margin that applies for paragraph p and caches it in bottomOffset until
	 * resetCache or setCachedBottomOffset(true). Null means there is no margin: margin-bottom is
	 * not set, the element is a table part, or it is a list whose last paragraph is not p.
	 */
	public Integer computeBottomMargin(DocumentModel b, Paragraph p, boolean useDefault) {
		if (!cachedBottomOffset) {
			return bottomOffset;
		}

		Integer bottomMargin = null;
		String display = null;
		if (styleRule != null && bottomMargin == null && (display = styleRule.getValue("margin-bottom")) != null || inlineStyle != null && bottomMargin == null
				&& (display = inlineStyle.getValue("margin-bottom")) != null) {
			display = display.trim();
			// With useDefault, a table's margin is reduced by 12 when it is above 21 and set to 0
			// otherwise, so 30 gives 18 and 20 gives 0. This early return skips the cache, so the
			// value is computed again on every call.
			if (useDefault && this.getTagName().equals("table")) {
				bottomMargin = CssUtils.parseLength(display);
				if (bottomMargin > 21) {
					bottomMargin = new Integer(bottomMargin - 12);
				} else {
					bottomMargin = new Integer(0);
				}
				return bottomMargin;
			}
			// For a list, walks forward while the next paragraph still lies inside this list, so
			// that at ends at the end offset of the list's last paragraph; the margin is kept only
			// when p is that last paragraph.
			if (this.getTagName().equals("ol") || this.getTagName().equals("ul")) {
				int at = p.getEndOffset();
				while (at < b.getLength()) {
					Paragraph np = b.getElementAt(at + 1);
					if (!np.getNode().isDescendantOf(this)) {
						break;
					}
					at = np.getEndOffset();
				}
				Paragraph np = b.getElementAt(at - 1);
				if (p == np) {
					bottomMargin = CssUtils.parseLength(display);
				} else {
					bottomMargin = null;
				}
			} else if (this.getTagName().equals("table") || this.getTagName().equals("tr") || this.getTagName().equals("td")
					|| this.getTagName().equals("th")) {
				// table parts get no bottom margin here
			} else {
				bottomMargin = CssUtils.parseLength(display);
			}
		}

		// The result is cached even when it is null, so a missing margin is not looked up again.
		bottomOffset = bottomMargin;
		cachedBottomOffset = false;
		return bottomOffset;
	}

	/**
	 * Returns the top gap above paragraph p after collapsing it against the neighbouring bottom
	 * margin. The result is an int that is 0 when there is no margin, and it is cached in
	 * topOffset until the cache flag is reset.
	 */
	public int computeTopMargin(DocumentModel b, Paragraph p, boolean useDefault) {
		if (!cachedTopOffset) {
			return topOffset;
		}

		Integer topMargin = null;
		String display = null;
		if (styleRule != null && topMargin == null && (display = styleRule.getValue("margin-top")) != null || inlineStyle != null && topMargin == null
				&& (display = inlineStyle.getValue("margin-top")) != null) {
			display = display.trim();
			// With useDefault, a table returns its parsed margin-top directly, without collapsing
			// and without caching.
			if (useDefault && this.getTagName().equals("table")) {
				return CssUtils.parseLength(display);
			}
			// For a list, walks backward from p to the boundary where this list starts; the margin
			// is kept only for the paragraph matched at that boundary, so the later items of the
			// list get none.
			if (this.getTagName().equals("ol") || this.getTagName().equals("ul")) {
				int at = p.getStartOffset();
				while (at > 0) {
					TreeNode2 np = b.getElementAt(at).getNode();
					if (!np.isDescendantOf(this)) {
						break;
					}
					at = b.getElementAt(at - 1).getStartOffset();
				}
				TreeNode2 np = b.getElementAt(at).getNode();
				if (!np.isDescendantOf(this)) {
					if (p == b.getPreviousSibling(b.getElementAt(at))) {
						topMargin = CssUtils.parseLength(display);
					} else {
						topMargin = null;
					}
				} else if (p == b.getElementAt(at)) {
					topMargin = CssUtils.parseLength(display);
				} else {
					topMargin = null;
				}
			} else if (this.getTagName().equals("table") || this.getTagName().equals("td") || this.getTagName().equals("th")
					|| this.getTagName().equals("tr")) {
				// table parts get no top margin here
			} else {
				topMargin = CssUtils.parseLength(display);
			}
		}

		// Collapses against the bottom margin that the node of b.getNextSibling(p) reports for p;
		// the cast requires that node to be a StyledElement.
		if (b.getNextSibling(p) != null) {
			StyledElement s = (StyledElement) b.getNextSibling(p).getNode();
			Integer prevSmallPts = s.computeBottomMargin(b, p, false);
			// If there is no neighbouring bottom margin, 21 is taken off the top margin unless p
			// is the first paragraph of a table cell: 30 becomes 9, and 15 becomes 0. If the
			// neighbour's margin is larger, the top margin is dropped except at a cell's first
			// paragraph. Otherwise the difference is kept, so top 20 against bottom 8 gives 12,
			// and equal values give 0.
			if (topMargin != null) {
				if (prevSmallPts == null) {
					if (b.hasRunAt(p.getStartOffset())) {
						if (b.getRunAt(p.getStartOffset()).getRowAt(p.getStartOffset()).getCellAt(p.getStartOffset()).getFirstParagraph() != p) {
							if (topMargin > 21) {
								topMargin = new Integer(topMargin - 21);
							} else {
								topMargin = new Integer(0);
							}
						}
					} else {
						if (topMargin > 21) {
							topMargin = new Integer(topMargin - 21);
						} else {
							topMargin = new Integer(0);
						}
					}
				} else if (prevSmallPts > topMargin) {
					if (b.hasRunAt(p.getStartOffset())
							&& b.getRunAt(p.getStartOffset()).getRowAt(p.getStartOffset()).getCellAt(p.getStartOffset()).getFirstParagraph() == p) {
						topMargin = new Integer(topMargin);
					} else {
						topMargin = null;
					}
				} else if (b.hasRunAt(p.getStartOffset())
						&& b.getRunAt(p.getStartOffset()).getRowAt(p.getStartOffset()).getCellAt(p.getStartOffset()).getFirstParagraph() == p) {
					topMargin = new Integer(topMargin);
				} else if (topMargin > prevSmallPts) {
					topMargin = new Integer(topMargin - prevSmallPts);
				} else {
					topMargin = new Integer(0);
				}
			}
		}

		// A null margin is stored as 0, so unlike computeBottomMargin this method never returns
		// null.
		if (topMargin == null) {
			topOffset = 0;
		} else {
			topOffset = topMargin;
		}
		cachedTopOffset = false;

		return topOffset;
	}

	/**
	 * Returns true when tag is in blockTags or in bTags, an optional extra list supplied by the
	 * caller that may be null.
	 */
	public static boolean isBlockElement(String tag, Vector bTags) {
		for (int i = 0, size = blockTags.length; i < size; i++) {
			if (blockTags[i].equals(tag)) {
				return true;
			}
		}

		if (bTags != null && bTags.contains(tag)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param tag
	 * @return true if tag is one of the heading and paragraph tags
	 */
	public static boolean isHeadingOrParagraph(String tag) {
		for (int i = 0, size = headingAndParagraphTags.length; i < size; i++) {
			if (headingAndParagraphTags[i].equals(tag)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Return true if this element's tag is a heading or paragraph tag.
	 * 
	 * @return boolean;
	 */
	public boolean isBlock() {
		// A narrower test than isBlockElement: div, lists and table cells do not count here.
		return isHeadingOrParagraph(tagName);
	}

	/**
	 * Return list of tags which are treated as block elements.
	 * 
	 * @return String[]
	 */
	public static String[] getBlockTags() {
		// Returns the shared static array itself, so any change a caller makes to it changes the
		// block set for every caller.
		return blockTags;
	}

	/**
	 * Passing true makes the matching getter or compute method recalculate on its next call;
	 * passing false makes it return the stored value. The same holds for the setters below.
	 */
	public void setCachedTopOffset(boolean flag) {
		cachedTopOffset = flag;
	}

	public void setCachedBottomOffset(boolean flag) {
		cachedBottomOffset = flag;
	}

	public void setCachedLeftMargin(boolean flag) {
		cachedLeftMargin = flag;
	}

	public void setCachedRightMargin(boolean flag) {
		cachedRightMargin = flag;
	}

	public void setCachedTopMargin(boolean flag) {
		cachedTopMargin = flag;
	}

	public void setCachedBottomMargin(boolean flag) {
		cachedBottomMargin = flag;
	}

	/**
	 * Reads one margin side. The inline style comes first, then the style rule, then the margin
	 * shorthand in the same order, split into sides by CssUtils.getShorthandMargin; the inline
	 * style wins here, the reverse of the list and alignment lookups. Returns 0 when there is no
	 * style rule, even if an inline style exists, and also when parsing fails.
	 */
	private int readMarginLength(String side) {
		String val = null;
		int len = 0;
		if (styleRule == null)
			return len;
		if (inlineStyle != null)
			val = inlineStyle.getValue(side);
		if (val == null || val.length() == 0)
			val = styleRule.getValue(side);
		if (val != null && val.length() > 0) {
			try {
				len = CssUtils.parseLengthInt(val);
			} catch (Exception e)
			{
				// nothing to do
				;
			}
		} else {
			// see if there is a margin setting
			val = null;
			if (inlineStyle != null)
				val = inlineStyle.getValue("margin");
			if (val == null || val.length() == 0)
				val = styleRule.getValue("margin");
			if (val != null && val.length() > 0) {
				len = CssUtils.getShorthandMargin(val, side);
			}
		}
		return len;
	}

	/**
	 * Accumulates margin-left down the tree: this element's own value plus the parent's
	 * getCellIndex(), starting over at a table parent or at the root. With a parent value of 10
	 * and an own margin of 5 the result is 15, while a child of a table gets just its own 5.
	 */
	public int getCellIndex() {
		if (!cachedLeftMargin) {
			return leftMargin;
		}
		int lmargin = readMarginLength("margin-left");
		if (parent == null || ((HtmlElement) parent).getTagName().equals("table")) {
			leftMargin = lmargin;
		} else {
			leftMargin = ((HtmlElement) parent).getCellIndex() + lmargin;
		}
		cachedLeftMargin = false;
		return leftMargin;
	}

	/**
	 * Accumulates margin-right in the same way: the own value plus the parent's getRowIndex(),
	 * starting over at a table parent or at the root.
	 */
	public int getRowIndex() {
		if (!cachedRightMargin) {
			return rightMargin;
		}
		int rmargin = readMarginLength("margin-right");
		if (parent == null || ((HtmlElement) parent).getTagName().equals("table")) {
			rightMargin = rmargin;
		} else {
			rightMargin = ((HtmlElement) parent).getRowIndex() + rmargin;
		}
		cachedRightMargin = false;
		return rightMargin;
	}

	/**
	 * Returns only this element's own margin-top, with nothing added from parents; it stays cached
	 * until resetCache or setCachedTopMargin(true).
	 */
	public int getMarginTop() {
		if (!cachedTopMargin) {
			return topMargin;
		}

		topMargin = readMarginLength("margin-top");
		cachedTopMargin = false;
		return topMargin;
	}

	public int getMarginBottom() {
		if (!cachedBottomMargin) {
			return bottomMargin;
		}

		bottomMargin = readMarginLength("margin-bottom");
		cachedBottomMargin = false;
		return bottomMargin;
	}

	/**
	 * Marks every cached value stale. The numeric fields keep their old contents, but they are
	 * ignored until recomputed, and clearing textAlign makes getTextAlign resolve it again.
	 */
	public void resetCache() {
		super.resetCache();

		cachedLeftMargin = true;
		cachedRightMargin = true;
		cachedTopMargin = true;
		cachedBottomMargin = true;
		cachedTopOffset = true;
		cachedBottomOffset = true;
		textAlign = null;
	}

}
