package com.dallator.eop.editor.document.nodes;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.AttributeSet;
import com.dallator.eop.editor.document.CharacterStyle;
import com.dallator.eop.editor.document.attributes.AttributeCondition;
import com.dallator.eop.editor.document.attributes.DefaultStylesheet;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.document.attributes.Selector;
import com.dallator.eop.editor.document.attributes.SimpleSelector;
import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.html.HtmlParser;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.FontNames;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.LinkedObjectList;
import com.dallator.eop.editor.util.StyleImageUtil;
import com.dallator.eop.editor.util.UrlResolver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

public class HtmlElement extends TreeNode2 implements Cloneable, TreeNode {

	/**
	 * Ascending sizes stored as strings. createFont looks up the current size with String.valueOf,
	 * so only exact entries step down.
	 */
	public static Vector FONT_SIZES = new Vector();

	static {
		FONT_SIZES.addElement("10");
		FONT_SIZES.addElement("12");
		FONT_SIZES.addElement("14");
		FONT_SIZES.addElement("18");
		FONT_SIZES.addElement("22");
		FONT_SIZES.addElement("30");
		FONT_SIZES.addElement("46");
	}

	/**
	 * Compared case-sensitively by isEmbeddedName, so only lower-case names match.
	 */
	public static String[] EMBEDDED_TAGS = { "applet", "iframe", "map",
			"object", "script" };

	int borderWidth = 0;
	int tableBorderWidth = 0;
	int bottomBorderWidth = 0;
	int topBorderWidth = 0;
	int rightBorderWidth = 0;
	int leftBorderWidth = 0;
	Image listImage = null;
	Color backgroundColor = null;

	/**
	 * Each *Cached flag is true while its value is stale and must be recomputed. The getters
	 * compute the value, then set the flag to false so later calls return the stored field.
	 * reset sets every flag back to true.
	 */
	boolean backgroundColorCached = true;
	boolean listImageCached = true;
	boolean leftBorderCached = true;
	boolean rightBorderCached = true;
	boolean topBorderCached = true;
	boolean bottomBorderCached = true;
	boolean tableBorderCached = true;
	boolean borderCached = true;

	String tagName;

	AttributeSet attributes;

	boolean attributesModified = false;

	boolean selfClosing = false;

	StringBuffer leadingText;
	StringBuffer trailingText;
	StringBuffer contentText;

	boolean readOnly = false;
	Rule styleRule;
	Rule styleAttributeRule;
	CharacterStyle cachedFont;

	/**
	 * Values that subclasses compute from the style (StyledElement's border spacing), kept until
	 * reset().
	 */
	protected java.util.HashMap computedValues = new java.util.HashMap();

	// Layout, render and view state of the element; a clone starts without it.
	Object layoutData;
	Object renderData;
	Object viewData;

	public HtmlElement(String tagName, Rule styleRule) {
		this.tagName = tagName;
		attributes = new AttributeSet();

		this.styleRule = styleRule;
	}

	public HtmlElement(String tagName) {
		this.tagName = tagName;
		attributes = new AttributeSet();

		this.styleRule = null;
	}

	/**
	 * Checks presence only: every condition's name must exist in attrs. An empty array matches.
	 */
	boolean matchesAllConditions(AttributeSet attrs,
			AttributeCondition[] conditions) {
		boolean matched = true;

		for (int i = 0; i < conditions.length; i++) {
			if (!attrs.hasKey(conditions[i].getAttributeName())) {
				matched = false;
				break;
			}
		}

		return matched;
	}

	/**
	 * True as soon as one condition holds. A condition without a value matches on the attribute
	 * name alone. With a value, operator 1 is an exact match, 2 a whitespace-separated word and 3
	 * a prefix of any dash-separated part. The value is read from a_attrs, where the presence of
	 * all condition names is also checked. An empty array never matches.
	 */
	private boolean matchesSelector(AttributeCondition[] conditions,
			String a_name, AttributeSet a_attrs) {
		boolean b_matched = false;

		if (conditions.length > 0) {
			for (int i = 0; i < conditions.length; i++) {
				if (conditions[i].getAttributeValue() != null) {
					switch (conditions[i].getOperator()) {
					case 1: // exact value
						if (conditions[i].getAttributeName().equals(a_name)) {
							if (conditions[i].getAttributeValue().equals(
									a_attrs.getProperty(a_name))) {
								b_matched = true;
							}
						}
						break;
					case 2: // one of the space separated values
						StringTokenizer t_tokens = new StringTokenizer(
								a_attrs.getProperty(a_name), " ");
						while (t_tokens.hasMoreTokens()) {
							if (((String) t_tokens.nextElement()).equals(conditions[i]
									.getAttributeValue())) {
								b_matched = true;
								break;
							}
						}
						break;
					case 3: // one of the dash separated parts starts with the value
						t_tokens = new StringTokenizer(
								a_attrs.getProperty(a_name), "-");
						while (t_tokens.hasMoreTokens()) {
							if (((String) t_tokens.nextElement()).startsWith(conditions[i]
									.getAttributeValue())) {
								b_matched = true;
								break;
							}
						}
						break;
					}

					b_matched = b_matched && matchesAllConditions(a_attrs,
							conditions);

					if (b_matched) {
						break;
					}
				} else {
					if (conditions[i].getAttributeName().equals(a_name)) {
						b_matched = true;
						break;
					}
				}
			}
		}

		return b_matched;
	}

	/**
	 * Class, id and attribute conditions of every step are checked against this element's own
	 * attributes. For a non-last step, finding an ancestor named like the next step ends the loop
	 * with the current result, and having no such ancestor fails the match. On a match the rule's
	 * declaration is merged into styleRule.
	 */
	private boolean matchesRule(Selector rule, DefaultStylesheet a_sheet) {
		TreeNode2 sourcetag = this;

		boolean tagmatched = true;
		SimpleSelector[] steps = rule.getSimpleSelectorArray();

		for (int i = 0; i < steps.length; i++) {
			SimpleSelector currentStep = steps[i];

			Enumeration e = java.util.Collections.enumeration(attributes.getMap().keySet());

			boolean matched = false;

			AttributeCondition[] conditions = currentStep.getAttributes();
			// A step with a class, id or attribute condition starts unmatched and must be proven
			// by one of the attributes.
			if (conditions != null || currentStep.getFirstClassName() != null
					|| currentStep.getElementId() != null) {
				tagmatched = false;
			}

			if (e.hasMoreElements()) {
				while (e.hasMoreElements() && !matched) {
					String currentAttr = (String) e.nextElement();

					if (currentAttr.equals("class")) {
						if (currentStep.getClassNameCount() != 0) {
							StringTokenizer classes = new StringTokenizer(
									attributes.getProperty("class"), " ");
							while (classes.hasMoreTokens() && !matched) {
								if (classes.nextToken().equals(
										currentStep.getFirstClassName())) {
									matched = true;
									tagmatched = true;
								}
							}
							if (!matched) {
								tagmatched = false;
							}
						} else {
							tagmatched = false;
						}
					}

					if (currentAttr.equals("id")) {
						if (currentStep.getElementId() != null) {
							StringTokenizer ids = new StringTokenizer(
									attributes.getProperty("id"), " ");
							while (ids.hasMoreTokens()) {
								if (ids.nextToken().equals(currentStep.getElementId())) {
									matched = true;
									tagmatched = true;
								}
							}
							if (!matched) {
								tagmatched = false;
							}
						} else {
							tagmatched = false;
						}
					}

					if (conditions != null) {
						boolean b_existsInSelectors = false;
						for (int k = 0; k < conditions.length; k++) {
							if (currentAttr.equals(conditions[k].getAttributeName())) {
								b_existsInSelectors = true;
								break;
							}
						}

						if (b_existsInSelectors) {
							tagmatched = matchesSelector(conditions,
									currentAttr, attributes);
						}

						if (!tagmatched) {
							break;
						}
					}
				}
			} else {
				// Without attributes, a step that requires a class or id cannot match.
				if (currentStep.getClassNameCount() != 0 || currentStep.getElementId() != null) {
					tagmatched = false;
				}
			}

			if (!tagmatched) {
				break;
			}

			if (i < steps.length - 1) {
				SimpleSelector nextStep = rule.getSimpleSelectorArray()[i + 1];
				sourcetag = ((HtmlElement) sourcetag)
						.findAncestorByName(nextStep.getElementName());
				if (sourcetag != null) {
					break;
				}
				tagmatched = false;
			}
		}

		// The first matching rule supplies styleRule directly. Later matches are merged: always
		// for a rule with specificity 1, otherwise only when this element has a class or id
		// attribute.
		if (tagmatched) {
			if (styleRule != null) {
				if (rule.getSpecificity() == 1) {
					styleRule = DefaultStylesheet.mergeStyles(a_sheet.findClassStyle(
							rule.getElementName(), rule.getSimpleSelectorList()), rule.getStyle(),
							styleRule);
				} else {
					if (attributes.getProperty("class") != null
							|| attributes.getProperty("id") != null) {
						styleRule = DefaultStylesheet.mergeStyles(a_sheet.findClassStyle(
								tagName, styleRule.getSelector().getSimpleSelectorList()),
								styleRule, rule.getStyle());
					}
				}
			} else {
				styleRule = rule.getStyle();
			}
		}

		return tagmatched;
	}

	/**
	 * Tests the selector against this element; styleRule stays as it was (the caller merges).
	 */
	public boolean matches(Selector selector) {
		Rule kept = styleRule;
		styleRule = null;
		boolean matched = matchesRule(selector, null);
		styleRule = kept;
		return matched;
	}

	/**
	 * Rebuilds styleRule in four passes: id rules for the tag, element rules for the tag, "*" id
	 * rules, then "*" element rules. It then resolves the font and marks cached values stale. The
	 * result of the id pass is discarded; the returned flag comes from the later passes.
	 */
	public boolean applyStyles(Hashtable a_fontCache,
			Hashtable a_fontmetricsCache, EditorSettings a_editor) {
		int idSpecificity = 0;

		// Cleared because matchesRule merges into any existing styleRule; leftovers from an
		// earlier run would otherwise be merged again.
		styleRule = null;

		boolean matchedRule = false;

		LinkedObjectList rulesIDSelectors = a_editor.getStylesheet()
				.getClassRules(tagName);

		DefaultStylesheet a_sheet = a_editor.getStylesheet();

		Selector rule = null;

		if (rulesIDSelectors != null) {
			for (int rn = 0; rn < rulesIDSelectors.getSize(); rn++) {
				matchedRule = matchesRule(
						(Selector) rulesIDSelectors.get(rn), a_sheet);

				if (matchedRule) {
					rule = null;
				}

				SimpleSelector currentStep = (SimpleSelector) ((Selector) rulesIDSelectors
						.get(rn)).getSimpleSelectorList().getFirst();

				// Selectors whose first step has no class or id are matched as an ancestor chain:
				// step 0 against this element, step 1 against its parent, and so on.
				if (currentStep.getFirstClassName() == null && currentStep.getElementId() == null) {

					LinkedObjectList selector = ((Selector) rulesIDSelectors
							.get(rn)).getSimpleSelectorList();

					TreeNode2 sourcetag = this;
					boolean selectormatched = true;
					int sn = 0;

					// The walk stops at body for id rules (at html for element rules, below), so
					// no step can match that element or anything above it.
					while (sourcetag != null
							&& !((HtmlElement) sourcetag).getTagName()
									.equals("body") && sn < selector.getSize()) {

						if (!((SimpleSelector) selector.get(sn)).getElementName()
								.equals(((HtmlElement) sourcetag).getTagName())) {
							selectormatched = false;
						}

						if (((SimpleSelector) selector.get(sn)).getAttributes() != null) {
							selectormatched = false;

							Enumeration e = java.util.Collections.enumeration(((HtmlElement) sourcetag)
									.getAttributes().getMap().keySet());

							if (e.hasMoreElements()) {
								while (e.hasMoreElements()) {
									String currentAttr = (String) e.nextElement();

									boolean b_existsInSelectors = false;
									for (int k = 0; k < ((SimpleSelector) selector
											.get(sn)).getAttributes().length; k++) {
										if (currentAttr.equals(((SimpleSelector) selector
												.get(sn)).getAttributes()[k].getAttributeName())) {
											b_existsInSelectors = true;
											break;
										}
									}

									if (b_existsInSelectors) {
										selectormatched = matchesSelector(
												((SimpleSelector) selector.get(sn))
														.getAttributes(),
												currentAttr,
												((HtmlElement) sourcetag)
														.getAttributes());

										if (!selectormatched) {
											break;
										}
									}
								}
							}
						}

						sn++;
						sourcetag = sourcetag.getParent();
					}

					// Every step must be consumed; a selector longer than the reachable ancestor
					// chain fails.
					if (sn != selector.getSize()) {
						selectormatched = false;
					}

					if (selectormatched) {
						// The merge argument order flips depending on whether this rule's
						// specificity exceeds that of the previous rule in the list.
						if (styleRule != null) {
							if (((Selector) rulesIDSelectors.get(rn)).getSpecificity() > idSpecificity) {
								styleRule = DefaultStylesheet.mergeStyles(styleRule,
										((Selector) rulesIDSelectors.get(rn))
												.getStyle(), null);
							} else {
								styleRule = DefaultStylesheet.mergeStyles(
										((Selector) rulesIDSelectors.get(rn))
												.getStyle(), styleRule, null);
							}
						} else {
							styleRule = ((Selector) rulesIDSelectors.get(rn))
									.getStyle();
						}
						matchedRule = true;
					}
				}

				// Updated after every rule, matched or not, so the comparison above is always
				// against the preceding rule.
				idSpecificity = ((Selector) rulesIDSelectors.get(rn))
						.getSpecificity();
			}
		}

		matchedRule = false;

		int elementSpecificity = 0;

		LinkedObjectList tagrules = a_editor.getStylesheet().getTagRules(tagName);

		if (tagrules != null) {
			for (int rn = 0; rn < tagrules.getSize(); rn++) {
				matchedRule = matchesRule((Selector) tagrules.get(rn),
						a_sheet);

				if (matchedRule) {
					rule = null;
				}

				SimpleSelector currentStep = (SimpleSelector) ((Selector) tagrules.get(rn))
						.getSimpleSelectorList().getFirst();

				if (currentStep.getFirstClassName() == null && currentStep.getElementId() == null) {
					LinkedObjectList selector = ((Selector) tagrules.get(rn))
							.getSimpleSelectorList();

					TreeNode2 sourcetag = this;
					boolean selectormatched = true;
					int sn = 0;

					while (sourcetag != null
							&& !((HtmlElement) sourcetag).getTagName()
									.equals("html") && sn < selector.getSize()) {

						if (!((SimpleSelector) selector.get(sn)).getElementName()
								.equals(((HtmlElement) sourcetag).getTagName())) {
							selectormatched = false;
						}

						if (((SimpleSelector) selector.get(sn)).getAttributes() != null) {
							selectormatched = false;

							Enumeration e = java.util.Collections.enumeration(((HtmlElement) sourcetag)
									.getAttributes().getMap().keySet());

							if (e.hasMoreElements()) {
								while (e.hasMoreElements()) {
									String currentAttr = (String) e.nextElement();

									boolean b_existsInSelectors = false;
									for (int k = 0; k < ((SimpleSelector) selector
											.get(sn)).getAttributes().length; k++) {
										if (currentAttr.equals(((SimpleSelector) selector
												.get(sn)).getAttributes()[k].getAttributeName())) {
											b_existsInSelectors = true;
											break;
										}
									}

									if (b_existsInSelectors) {
										selectormatched = matchesSelector(
												((SimpleSelector) selector.get(sn))
														.getAttributes(),
												currentAttr,
												((HtmlElement) sourcetag)
														.getAttributes());

										if (!selectormatched) {
											break;
										}
									}
								}
							}
						}

						sn++;
						sourcetag = sourcetag.getParent();
					}

					if (sn != selector.getSize()) {
						selectormatched = false;
					}

					if (selectormatched) {
						if (styleRule != null) {
							if (((Selector) tagrules.get(rn)).getSpecificity() > elementSpecificity) {
								styleRule = DefaultStylesheet.mergeStyles(styleRule,
										((Selector) tagrules.get(rn))
												.getStyle(), null);
							} else {
								styleRule = DefaultStylesheet.mergeStyles(
										((Selector) tagrules.get(rn))
												.getStyle(), styleRule, null);
							}
						} else {
							styleRule = ((Selector) tagrules.get(rn))
									.getStyle();
						}
						matchedRule = true;
					}
				}

				elementSpecificity = ((Selector) tagrules.get(rn))
						.getSpecificity();
			}
		}

		// "*" id rules are tried only when the resolved rule has specificity 1 and the element
		// carries a class or id.
		if (styleRule != null) {
			if (attributes != null) {
				if (styleRule.getSelector().getSpecificity() == 1) {
					if (attributes.getProperty("class") != null
							|| attributes.getProperty("id") != null) {
						matchedRule = false;

						LinkedObjectList starrules = a_editor.getStylesheet().getClassRules(
								"*");

						if (starrules != null) {
							for (int rn = 0; rn < starrules.getSize(); rn++) {
								matchedRule = matchesRule(
										(Selector) starrules.get(rn),
										a_sheet);
							}
						}
					}
				}
			}
		}

		LinkedObjectList allrules = a_editor.getStylesheet().getTagRules("*");

		if (allrules != null) {
			for (int rn = 0; rn < allrules.getSize(); rn++) {
				matchedRule = matchesRule((Selector) allrules.get(rn),
						a_sheet);
			}
		}

		// Guarantees a non-null styleRule; getStyleProperty and the border getters read it without a
		// null check.
		if (styleRule == null) {
			styleRule = new Rule(false);
		}

		// Font resolution needs the final styleRule. The caches are reset afterwards because
		// border widths, background and list image derive from it.
		resolveFont(a_fontCache, a_fontmetricsCache, a_editor);
		reset();

		// Balloon mode 1 shows insertions and mode 2 deletions in balloons instead of the text
		// (the controller applies the styles again when the mode changes).
		int balloonMode = a_editor.getBalloonMode();
		int kind = EditorSettings.BALLOON_HIDE == balloonMode ? -1 : getChangeKind();
		hidden = EditorSettings.BALLOON_INSERT == balloonMode && 0 == kind || EditorSettings.BALLOON_DELETE == balloonMode && 1 == kind;

		return matchedRule;
	}

	/** Set by applyStyles: the element's tracked change is shown in a balloon, not in the text. */
	private boolean hidden = false;

	/**
	 * True when the element's tracked change is shown in a balloon under the current balloon mode;
	 * the renderer gives its content no width and paints none of it.
	 */
	public boolean isHidden() {
		return hidden;
	}

	/** The element's own record of its tracked change (DiffTracker reads it before its map). */
	private TrackedChange change;
	/** The change recorded while recording was on, and that flag. */
	private TrackedChange recordedChange;
	private boolean recording = false;

	public TrackedChange getChange() { return change; }

	public void setChange(TrackedChange change) { this.change = change; }

	public TrackedChange getRecordedChange() { return recordedChange; }

	public void setRecordedChange(TrackedChange recordedChange) { this.recordedChange = recordedChange; }

	public boolean isRecording() { return recording; }

	public void setRecording(boolean recording) { this.recording = recording; }

	/** Drops the element's change record: its change, the recorded change and the recording flag. */
	public void clearRecording() {
		change = null;
		recordedChange = null;
		recording = false;
	}

	/**
	 * The kind of the tracked change the element records, read as DiffTracker reads it: only an
	 * element with a rodiff: attribute records one; a text element "" or one marked rodiff:insert
	 * is an insertion (0), a del element or one marked rodiff:delete a deletion (1), and -1 stands
	 * for none or a format change.
	 */
	private int getChangeKind() {
		boolean tracked = false;
		Map map = getAttributes().getMap();
		for (Iterator i = null == map ? null : map.keySet().iterator(); null != i && !tracked && i.hasNext();) {
			tracked = String.valueOf(i.next()).startsWith("rodiff:");
		}
		if (!tracked) {
			return -1;
		}
		if (tagName.equals("")) {
			return 0;
		}
		if (tagName.equals("del")) {
			return 1;
		}
		if (null != getAttributes().getProperty("rodiff:insert")) {
			return 0;
		}
		return null != getAttributes().getProperty("rodiff:delete") ? 1 : -1;
	}

	/**
	 * True when the element's own style (not an inherited one) sets vertical-align to sub or
	 * super, as sub and sup do: the renderer shifts the boxes of such elements.
	 */
	public boolean isShifted() {
		if (null == styleRule && null == styleAttributeRule) {
			return false;
		}
		String align = null == styleRule ? styleAttributeRule.getProperty("vertical-align")
				: getStyleProperty("vertical-align");
		return "sub".equalsIgnoreCase(align) || "super".equalsIgnoreCase(align);
	}

	/** The nearest ancestor that isShifted, or null when there is none. */
	public HtmlElement getStyledParent() {
		for (TreeNode2 node = parent; node instanceof HtmlElement; node = node.getParent()) {
			if (((HtmlElement) node).isShifted()) {
				return (HtmlElement) node;
			}
		}
		return null;
	}

	/**
	 * True when the element holds at least one attribute (getAttributes creates an empty set).
	 */
	public boolean hasAttributes() {
		return attributes != null && 0 < attributes.size();
	}

	/**
	 * Returns the attributes.
	 * 
	 * @return AttributeSet
	 */
	public AttributeSet getAttributes() {
		// Created on demand, so this never returns null.
		if (attributes == null) {
			attributes = new AttributeSet();
		}
		return attributes;
	}

	/**
	 * Sets the attributes.
	 * 
	 * @param attributes
	 *            The attributes to set
	 */
	public void setAttributes(AttributeSet attributes) {
		// The previous map is passed to AttributeSet.release before being replaced, and the
		// modified flag is raised.
		if (this.attributes != null) {
			AttributeSet.clear(this.attributes);
		}

		this.attributes = attributes;
		attributesModified = true;
	}

	/**
	 * Returns the attributesModified flag and clears it.
	 * 
	 * @return boolean
	 */
	public boolean consumeAttributesModified() {
		// Read-and-clear: a second call returns false until the attributes change again.
		boolean result = attributesModified;
		attributesModified = false;
		return result;
	}

	/**
	 * Sets the attributesModified.
	 * 
	 * @param attributesModified
	 *            The attributesModified to set
	 */
	public void setAttributesModified(boolean attributesModified) {
		this.attributesModified = attributesModified;
	}

	public String getReadOnlyAction(int a_origin) {
		switch (a_origin) {
		case 0: // inline style
			if (styleAttributeRule != null) {
				return styleAttributeRule.getProperty("ro-action");
			}
			break;
		case 1: // matched style rule
			if (styleRule != null) {
				return styleRule.getProperty("ro-action");
			}
			break;
		case 2: // default style of the tag
			if (DefaultStylesheet.findBlock(getTagName()) != null) {
				return DefaultStylesheet.findBlock(getTagName())
						.getProperty("ro-action");
			}
			break;
		case 3: // default style of "*"
			if (DefaultStylesheet.findBlock("*") != null) {
				return DefaultStylesheet.findBlock("*")
						.getProperty("ro-action");
			}
			break;
		}
		return null;
	}

	/**
	 * Only elements with the readOnly flag consult ro-readonlyelement. An inline value wins over
	 * the rule, and any value other than "true" means false.
	 */
	public boolean isReadOnlyElement() {
		if (!isReadOnly()) {
			return false;
		}

		if (styleAttributeRule != null && styleAttributeRule.getProperty("ro-readonlyelement") != null) {
			if (styleAttributeRule.getProperty("ro-readonlyelement").equals("true")) {
				return true;
			} else {
				return false;
			}
		} else if (styleRule != null
				&& styleRule.getProperty("ro-readonlyelement") != null) {
			if (styleRule.getProperty("ro-readonlyelement").equals("true")) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	public boolean isAlwaysShowTags() {
		if (!isReadOnly()) {
			return false;
		}

		if (styleAttributeRule != null
				&& styleAttributeRule.getProperty("ro-alwaysshowtags") != null) {
			if (styleAttributeRule.getProperty("ro-alwaysshowtags").equals("true")) {
				return true;
			} else {
				return false;
			}
		} else if (styleRule != null
				&& styleRule.getProperty("ro-alwaysshowtags") != null) {
			if (styleRule.getProperty("ro-alwaysshowtags").equals("true")) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	public String getStartTagIcon() {
		if (!isReadOnly()) {
			return null;
		}

		if (styleAttributeRule != null
				&& styleAttributeRule.getProperty("ro-starttagicon") != null) {
			return unquote(styleAttributeRule.getProperty("ro-starttagicon"));
		} else if (styleRule != null
				&& styleRule.getProperty("ro-starttagicon") != null) {
			return unquote(styleRule.getProperty("ro-starttagicon"));
		}

		return null;
	}

	public String getEndTagIcon() {
		if (!isReadOnly()) {
			return null;
		}

		if (styleAttributeRule != null
				&& styleAttributeRule.getProperty("ro-endtagicon") != null) {
			return unquote(styleAttributeRule.getProperty("ro-endtagicon"));
		} else if (styleRule != null && styleRule.getProperty("ro-endtagicon") != null) {
			return unquote(styleRule.getProperty("ro-endtagicon"));
		}

		return null;
	}

	/**
	 * Unlike the icon getters, labels do not require the readOnly flag.
	 */
	public String getStartTagLabel() {
		String style = getStyleProperty("ro-starttaglabel");
		if (style != null) {
			return unquote(style);
		}
		return null;
	}

	public String getEndTagLabel() {
		String style = getStyleProperty("ro-endtaglabel");
		if (style != null) {
			return unquote(style);
		}
		return null;
	}

	/**
	 * Strips at most one leading and one trailing double quote, each independently: "\"a" gives
	 * "a", and a lone "\"" gives an empty string.
	 */
	private String unquote(String s) {
		if (s.startsWith("\"")) {
			s = s.substring(1, s.length());
		}
		if (s.endsWith("\"")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	public boolean isReadOnlyInherited() {
		if (isReadOnlyElement()) {
			return true;
		}

		if (null != parent) {
			if (((HtmlElement) parent).isReadOnlyInherited()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Ancestors are checked first, so read-only content anywhere above makes this element
	 * read-only even without its own flag.
	 */
	public boolean isReadOnlyContent() {
		if (parent != null) {
			if (((HtmlElement) parent).isReadOnlyContent()) {
				return true;
			}
		}

		if (!isReadOnly()) {
			return false;
		}

		if (styleAttributeRule != null
				&& styleAttributeRule.getProperty("ro-readonlycontent") != null) {
			if (styleAttributeRule.getProperty("ro-readonlycontent").equals("true")) {
				return true;
			} else {
				return false;
			}
		} else if (styleRule != null
				&& styleRule.getProperty("ro-readonlycontent") != null) {
			if (styleRule.getProperty("ro-readonlycontent").equals("true")) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * The outermost element, from this one (or its parent) up, that is read-only itself or holds
	 * read-only content; null when nothing above locks this element.
	 */
	public HtmlElement getLockedAncestor(boolean includeSelf, EditorSettings editor) {
		HtmlElement locked = null;
		for (TreeNode2 node = includeSelf ? this : parent; node instanceof HtmlElement; node = node.getParent()) {
			if (((HtmlElement) node).isReadOnlyElement() || ((HtmlElement) node).isReadOnlyContent()) {
				locked = (HtmlElement) node;
			}
		}
		return locked;
	}

	public LinkedObjectList selectDescendants(String a_selector) {
		return selectMatching(a_selector, true);
	}

	public LinkedObjectList selectMatching(String a_selector,
			boolean a_checkStartNode) {
		LinkedObjectList result = new LinkedObjectList();

		collectMatchingTree(this, result, a_selector, a_checkStartNode);

		return result;
	}

	public HtmlElement getChildByName(String a_name) {
		if (children == null || children.getSize() == 0) {
			return null;
		}

		for (int i = 0; i < children.getSize(); i++) {
			HtmlElement child = (HtmlElement) children.get(i);

			if (child.getTagName().equals(a_name)) {
				return child;
			}
		}

		return null;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	private void collectMatching(TreeNode2 node, LinkedObjectList tags,
			String a_selector) {
		collectMatchingTree(node, tags, a_selector, true);
	}

	/**
	 * The start node is tested only when a_checkStartNode is set, but every descendant is tested.
	 * "*" matches any tag. Results come in document order, with each parent before its children.
	 */
	private void collectMatchingTree(TreeNode2 node, LinkedObjectList tags,
			String a_selector, boolean a_checkStartNode) {

		if (a_selector.equals("body")) {
			if (a_checkStartNode) {
				if (((HtmlElement) node).getTagName().equals(a_selector)
						|| a_selector.equals("*")) {
					tags.append(node);
				}
			}
		} else if (a_checkStartNode) {
			if (((HtmlElement) node).getTagName().equals(a_selector)
					|| a_selector.equals("*")) {
				tags.append(node);
			}
		}

		TreeNode2 tn = node.firstChild();

		while (tn != null) {
			collectMatching(tn, tags, a_selector);

			tn = tn.nextSibling();
		}
	}

	public void appendText(StringBuffer _newLine) {
		if (trailingText == null) {
			trailingText = new StringBuffer();
		}
		trailingText.append(_newLine.toString());
	}

	/**
	 * Absent or whitespace-only text reads as null; otherwise the untrimmed text is returned.
	 */
	public String getText() {
		return trailingText != null
				&& !trailingText.toString().trim().equals("") ? trailingText
				.toString() : null;
	}

	public void setText(String _text) {
		trailingText = new StringBuffer(_text);
	}

	public void clearText() {
		trailingText = null;
	}

	public void clearContent() {
		contentText = null;
	}

	public void appendContent(StringBuffer _newLine) {
		if (contentText == null) {
			contentText = new StringBuffer();
		}
		contentText.append(_newLine.toString());
	}

	public String getContent() {
		return contentText != null
				&& !contentText.toString().trim().equals("") ? contentText
				.toString() : null;
	}

	public void appendLeadingText(StringBuffer _newLine) {
		if (leadingText == null) {
			leadingText = new StringBuffer();
		}
		leadingText.append(_newLine.toString());
	}

	public String getLeadingText() {
		return leadingText != null
				&& !leadingText.toString().trim().equals("") ? leadingText
				.toString() : null;
	}

	public boolean hasAncestor(String _tag) {
		TreeNode2 pos = parent;
		boolean found = false;

		while (pos != null) {
			if (((HtmlElement) pos).getTagName() != null
					&& ((HtmlElement) pos).getTagName().equals(_tag)) {
				found = true;
				break;
			}
			pos = pos.parent;
		}

		return found;
	}

	/**
	 * Tree links, styles, font and text are reset. Attributes and the inline style are copied into
	 * new maps, so the clone can change them independently. The clone has no style rule or font
	 * until its styles are resolved again.
	 */
	public Object clone() {
		HtmlElement result = null;
		try {
			result = (HtmlElement) super.clone();
		} catch (CloneNotSupportedException ex) {
			return null;
		}

		result.parent = null;
		result.children = null;
		result.attributes = null;
		result.cachedFont = null;
		result.styleRule = null;
		result.styleAttributeRule = null;
		result.trailingText = null;
		result.leadingText = null;
		result.computedValues = new java.util.HashMap();

		if (styleAttributeRule != null) {
			result.styleAttributeRule = new Rule(true);
			AttributeSet.copyAttributes(result.styleAttributeRule, styleAttributeRule);
		}

		AttributeSet.copyAttributes(result.getAttributes(), getAttributes());

		return result;
	}

	/**
	 * Uses super.clone only, so attributes, styles, text buffers, parent and children are shared
	 * with this element.
	 */
	public Object cloneShallow() {
		HtmlElement result = null;
		try {
			result = (HtmlElement) super.clone();
		} catch (CloneNotSupportedException ex) {
			return null;
		}

		return result;
	}

	/**
	 * Walks the ancestor chain, so the result is true only when the candidate is a proper ancestor
	 * of this element.
	 */
	public boolean hasChild(HtmlElement _childCandidate) {
		TreeNode2 pos = parent;
		boolean found = false;

		while (pos != null) {
			if (pos == _childCandidate) {
				found = true;
				break;
			}
			pos = pos.parent;
		}

		return found;
	}

	public HtmlElement findAncestor(String _tag) {
		return (HtmlElement) findByTag(_tag, false);
	}

	public TreeNode2 findByTag(String a_tag, boolean includeSelf) {
		TreeNode2 pos = includeSelf ? this : parent;
		boolean found = false;

		while (pos != null) {
			if (((HtmlElement) pos).getTagName() != null
					&& ((HtmlElement) pos).getTagName().equals(a_tag)) {
				found = true;
				break;
			}
			pos = pos.parent;
		}

		return found ? pos : null;
	}

	/**
	 * The nearest element on the chain up from this one (this one included when includeSelf is
	 * set) whose tag is a_tag or one of a_tags. The walk stops at a_stop, which is never returned.
	 */
	public HtmlElement findAncestor(String a_tag, String[] a_tags, boolean includeSelf,
			TreeNode2 a_stop) {
		TreeNode2 pos = includeSelf ? this : parent;

		while (pos != null && pos != a_stop) {
			String name = ((HtmlElement) pos).getTagName();
			if (name != null && (name.equals(a_tag) || (a_tags != null
					&& java.util.Arrays.asList(a_tags).contains(name)))) {
				return (HtmlElement) pos;
			}
			pos = pos.parent;
		}

		return null;
	}

	/**
	 * The child of a_ancestor on the chain up from this element (this element itself when it is a
	 * child of a_ancestor), or null when a_ancestor is not above this element.
	 */
	public HtmlElement findAncestor(TreeNode2 a_ancestor) {
		return (HtmlElement) childTowards(a_ancestor, this);
	}

	/**
	 * The outermost ancestor with the tag, or null when there is none.
	 */
	public HtmlElement findTopAncestor(String a_tag) {
		HtmlElement top = null;
		for (HtmlElement pos = findAncestor(a_tag); pos != null; pos = pos.findAncestor(a_tag)) {
			top = pos;
		}
		return top;
	}

	public TreeNode2 findAncestorByName(String _tag) {
		return findByTag(_tag, false);
	}

	public HtmlElement findSelfOrAncestor(String _tag) {
		return (HtmlElement) findByTag(_tag, true);
	}

	public boolean hasAncestorIn(String[] tags) {
		boolean found = false;

		for (int f = 0; f < tags.length; f++) {
			TreeNode2 pos = parent;

			while (pos != null) {
				if (((HtmlElement) pos).getTagName() != null
						&& ((HtmlElement) pos).getTagName().equals(tags[f])) {
					found = true;
					break;
				}
				pos = pos.parent;
			}

			if (found) {
				break;
			}
		}

		return found;
	}

	public TreeNode2 findAncestorIn(String[] tags) {
		return findFirstByTags(tags, false);
	}

	/**
	 * Tags are tried in array order, each over the whole ancestor chain. The first tag found wins,
	 * not the nearest element.
	 */
	public TreeNode2 findFirstByTags(String[] tags, boolean includeSelf) {
		TreeNode2 result = null;
		for (int f = 0; f < tags.length; f++) {
			if (null != (result = findByTag(tags[f], includeSelf))) {
				break;
			}
		}

		return result;
	}

	/**
	 * Keeps the deepest of the per-tag matches, which is the one nearest to this element.
	 */
	public TreeNode2 findClosestByTags(String[] tags,
			boolean includeSelf) {
		TreeNode2 result = null;
		TreeNode2 closest = null;

		for (int f = 0; f < tags.length; f++) {
			if (null != (result = findByTag(tags[f], includeSelf))) {
				if (null == closest || result.isDescendant(closest)) {
					closest = result;
				}
			}
		}

		return closest;
	}

	/**
	 * Scans every key and returns the matching key, not the Font.
	 */
	private Object findCachedFont(CharacterStyle _properties, Hashtable a_fontCache) {
		Enumeration res = a_fontCache.keys();
		while (res.hasMoreElements()) {
			CharacterStyle current = (CharacterStyle) res.nextElement();
			if (current.matches(_properties)) {
				return current;
			}
		}
		return null;
	}

	private Object createFont(CharacterStyle _properties, Hashtable a_fontCache,
			Hashtable a_metricsCache, EditorSettings a_editor) {
		// The clone, not the caller's object, becomes the key in both caches, so later changes to
		// _properties leave the keys untouched.
		CharacterStyle newProperties = (CharacterStyle) _properties.clone();

		String face = _properties.getFace();
		int size = _properties.getSize();
		if (_properties.getVerticalAlign() != 0) {
			// Sub- and superscript fonts drop one step in FONT_SIZES, so size 14 (index 2) becomes
			// 12. Only sizes at index 2 or higher step down; 10, 12 and any size not in the table
			// (index -1) keep their value.
			int currentSizePos = FONT_SIZES.indexOf(String.valueOf(size));

			int v_sub = (currentSizePos > 1) ? Integer
					.parseInt(((String) FONT_SIZES.elementAt(currentSizePos - 1))) : size;
			size = v_sub;
		}
		int style = Font.PLAIN;

		// Strong counts as bold and emphasis as italic. OR-ing keeps a flag that either source
		// sets.
		style |= _properties.isItalic() ? Font.ITALIC : 0;
		style |= _properties.isBold() ? Font.BOLD : 0;
		style |= _properties.isStrong() ? Font.BOLD : 0;
		style |= _properties.isEmphasis() ? Font.ITALIC : 0;

		Font font = a_editor.getFontRegistry().createFont(face, style, size);

		FontMetrics f_metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);

		a_fontCache.put(newProperties, font);
		a_metricsCache.put(newProperties, f_metrics);

		return (Object) newProperties;
	}

	/**
	 * Mutates a_currentStyle in place and returns the same array; with null styles the array is
	 * returned untouched. Only declared properties overwrite a slot, except color (slot 7), which
	 * may be replaced even when no color is declared.
	 */
	private Object[] applyStyleProperties(Object[] a_currentStyle,
			Rule a_styles, EditorSettings a_editor) {
		if (a_styles != null) {
			if (a_styles.getProperty(DefaultStylesheet.FONT_FAMILY) != null) {
				a_currentStyle[0] = a_styles.getProperty(DefaultStylesheet.FONT_FAMILY)
						.trim();

				a_currentStyle[0] = a_editor.getFontRegistry().resolveAlias(
						(String) a_currentStyle[0]);
			}
			if (a_styles.getProperty(DefaultStylesheet.FONT_SIZE) != null) {
				a_currentStyle[1] = StyleImageUtil.parseFontSize(a_styles.getProperty(
						DefaultStylesheet.FONT_SIZE).trim());
			}
			if (a_styles.getProperty(DefaultStylesheet.FONT_WEIGHT) != null) {
				if (a_styles.getProperty(DefaultStylesheet.FONT_WEIGHT).trim()
						.equalsIgnoreCase("bold")) {
					a_currentStyle[2] = new Boolean(true);
				} else {
					a_currentStyle[2] = new Boolean(false);
				}
			}
			if (a_styles.getProperty(DefaultStylesheet.FONT_STYLE) != null) {
				if (a_styles.getProperty(DefaultStylesheet.FONT_STYLE).trim()
						.equalsIgnoreCase("italic")) {
					a_currentStyle[3] = new Boolean(true);
				} else {
					a_currentStyle[3] = new Boolean(false);
				}
			}
			if (a_styles.getProperty("text-decoration") != null) {
				StringTokenizer t_tokens = new StringTokenizer(a_styles.getProperty(
						"text-decoration").trim(), ",");

				while (t_tokens.hasMoreTokens()) {
					String t_decoration = ((String) t_tokens.nextElement())
							.trim();

					// Tokens are comma separated, so "underline, line-through" sets both flags.
					// Once a flag is true it stays true for the remaining tokens.
					if (a_currentStyle[4] == null
							|| (a_currentStyle[4] != null && !(Boolean)a_currentStyle[4])) {
						a_currentStyle[4] = new Boolean(
								(t_decoration.equalsIgnoreCase("underline")));
					}

					if (a_currentStyle[9] == null
							|| (a_currentStyle[9] != null && !(Boolean) a_currentStyle[9])) {
						a_currentStyle[9] = new Boolean(
								(t_decoration.equalsIgnoreCase("line-through")));
					}
				}
			}
			TreeNode2 a_element = null;
			if (a_styles.getProperty(DefaultStylesheet.COLOR) != null) {
				a_currentStyle[7] = ColorParser
						.parseColor(a_styles.getProperty(DefaultStylesheet.COLOR)
								.trim());
			} else if (a_styles != styleAttributeRule || a_currentStyle[7] == null) {
				// Without a declared color, the first a, else body, on the chain including this
				// element decides. Inside a link the body's link attribute is used; otherwise the
				// body's text attribute is used. Either way it replaces the color inherited from
				// the parent, except that an inline style keeps a color already set.
				a_element = findFirstByTags(new String[] { "a", "body" }, true);

				try {
					if (a_element != null) {
						if (((HtmlElement) a_element).getTagName()
								.equals("a")) {
							a_currentStyle[7] = ColorParser
									.parseColor(((HtmlElement) findAncestorByName("body"))
											.getAttributes().getProperty("link"));
						} else {
							a_currentStyle[7] = ColorParser
									.parseColor(((HtmlElement) a_element).getAttributes()
											.getProperty("text"));
						}
					}
				} catch (Exception e) {
					// Any failure while reading or parsing, such as a link with no body ancestor,
					// leaves links blue.
					if (a_element != null) {
						if (((HtmlElement) a_element).getTagName().equals("a")) {
							a_currentStyle[7] = Color.blue;
						}
					}
				}
			}
			// Final default is blue inside a link and black otherwise, so slot 7 is never null
			// once styles were applied.
			if (a_currentStyle[7] == null) {
				if (a_element != null) {
					if (((HtmlElement) a_element).getTagName().equals("a")) {
						a_currentStyle[7] = Color.blue;
					} else {
						a_currentStyle[7] = Color.black;
					}
				} else {
					a_currentStyle[7] = Color.black;
				}
			}
			if (a_styles.getProperty("background-color") != null) {
				a_currentStyle[8] = ColorParser
						.parseColor(a_styles.getProperty("background-color")
								.trim());
			}
		}
		return a_currentStyle;
	}

	public CharacterStyle resolveFont(Hashtable a_cachedFonts,
			Hashtable a_cachedFontMetrics, EditorSettings a_editor) {
		// The parent's cachedFont is read as it stands, so a parent must be resolved before its
		// children.
		CharacterStyle parenthFont = null;
		if (parent != null) {
			parenthFont = ((HtmlElement) parent).cachedFont;

		}

		String face = null;
		Integer size = null;
		Boolean bold = null;
		Boolean italic = null;
		Boolean underline = null;
		Boolean altUnderline = null;
		Boolean strike = null;
		Boolean altStrike = null;
		Color color = null;
		Color backgroundColor = null;

		Rule rule = null;

		// Tag names are delimited by underscores so that indexOf matches whole names only; "_b_"
		// does not match inside "_body_". For listed tags, the default style and the sheet
		// declaration are merged in, and the merged declaration replaces styleRule itself.
		String displayStyles = "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_";

		if (styleRule != null) {
			if (displayStyles.indexOf("_" + tagName + "_") != -1) {
				rule = DefaultStylesheet.mergeStyles(DefaultStylesheet.findBlock(tagName),
						a_editor.getStylesheet().findClassStyle(tagName,
								styleRule.getSelector().getSimpleSelectorList()),
						styleRule);
				styleRule = rule;
			} else {
				rule = styleRule;
			}
		}

		// With neither an inherited font nor a rule there is nothing to resolve. Null is returned
		// and cachedFont keeps its previous value.
		if (parenthFont == null && rule == null) {
			return null;
		}

		if (parenthFont != null) {
			face = parenthFont.getFace();
			size = new Integer(parenthFont.getSize());
			bold = new Boolean(parenthFont.isBold());
			italic = new Boolean(parenthFont.isItalic());
			underline = new Boolean(parenthFont.isUnderline());
			// The parent's isStrong and isEmphasis flags travel in slots 5 and 6, which feed the
			// matching CharacterStyle constructor arguments.
			altUnderline = new Boolean(parenthFont.isStrong());
			altStrike = new Boolean(parenthFont.isEmphasis());
			strike = new Boolean(parenthFont.isStrikethrough());

			color = parenthFont.getColor();
		}

		// Slot layout shared with applyStyleProperties: 0 face, 1 size, 2 bold, 3 italic, 4
		// underline, 5 strong, 6 emphasis, 7 color, 8 background, 9 strike. Background starts
		// null, so it is never inherited from the parent.
		Object[] ret = new Object[] { face, size, bold, italic, underline,
				altUnderline, altStrike, color, backgroundColor, strike };
		// The order sets precedence. The matched rule is applied first, then the inline style,
		// then the attributes of a font tag, each overwriting the slots set before it.
		ret = applyStyleProperties(ret, rule, a_editor);

		if (styleAttributeRule != null) {
			ret = applyStyleProperties(ret, styleAttributeRule, a_editor);
		}

		if (attributes != null) {
			if (attributes.getProperty("face") != null) {
				if (tagName.equals("font")) {
					ret[0] = attributes.getProperty("face");

					ret[0] = a_editor.getFontRegistry().resolveAlias(
							(String) ret[0]);
				}
			}
			if (attributes.getProperty("size") != null) {
				if (tagName.equals("font")) {
					// index 3 is the default HTML font size
					int sizeTableIndex = 3;
					// A numeric size is an index into HtmlParser.fontSizes. A signed n
					// is taken relative to 3, so "-2" gives index 1 and "+2" index 5.
					String sizeStr = attributes.getProperty("size");
					try {
						sizeTableIndex = new Integer(sizeStr).intValue();

						if (sizeTableIndex < 0 || sizeStr.startsWith("+")) {
							sizeTableIndex = 3 + sizeTableIndex;
						}
					} catch (Exception e) {
						// Reached only for sizes that Integer parsing rejects. A leading sign
						// applies only the single digit after it as an offset from 3. A
						// one-character value resets the index to 3 first.
						if (sizeStr.length() == 1) {
							sizeTableIndex = 3;
						}
						if (sizeStr.startsWith("+")) {
							sizeTableIndex = 3
									+ Integer
											.parseInt(sizeStr.substring(1, 2));
						} else if (sizeStr.startsWith("-")) {
							sizeTableIndex = 3
									- Integer
											.parseInt(sizeStr.substring(1, 2));
						}
					}
					try {
						ret[1] = (Integer) HtmlParser.fontSizes
								.elementAt(sizeTableIndex);
					} catch (ArrayIndexOutOfBoundsException e) {
						// Indices beyond the table fall back to fixed sizes: above 7 gives 36, and
						// any other out-of-range index (for example a negative one) gives 8.
						if (sizeTableIndex > 7) {
							ret[1] = new Integer(36);
						} else {
							ret[1] = new Integer(8);
						}
					}
				}
			}
			if (attributes.getProperty("color") != null) {
				if (tagName.equals("font")) {
					ret[7] = ColorParser
							.parseColor(attributes.getProperty("color").trim());
				}
			}
		}

		if (rule != null
				&& ((rule.getProperty("vertical-align") != null && (rule.getProperty("vertical-align").equalsIgnoreCase("sub") || rule
						.getProperty("vertical-align").equalsIgnoreCase("super")))
				|| getTagName().equals("sub") || getTagName().equals("sup"))) {
			// Sub/sup elements, and rules with vertical-align sub or super, scale the size to 70%,
			// rounded: 14 becomes Math.round(9.8) = 10. This runs after every size source has been
			// applied, so it scales the final size once.
			ret[1] = new Integer((int) Math.round(0.7 * (((Integer) ret[1])
					.intValue())));
		}

		ret[0] = FontNames.normalize((String) ret[0]);

		// The constructor order differs from the slot order: strike (slot 9) comes before the two
		// colors.
		CharacterStyle properties = new CharacterStyle((String) ret[0],
				(Integer) ret[1], ((Boolean) ret[2]), ((Boolean) ret[3]),
				((Boolean) ret[4]),
				((Boolean) ret[5]),
				((Boolean) ret[6]),
				((Boolean) ret[9]), ((Color) ret[7]),
				((Color) ret[8]));

		cachedFont = properties;

		// Vertical alignment is inherited from the parent, then overridden by the rule: 1 for sub,
		// 2 for super. It is set before the cache lookup so that a new key cloned in createFont
		// carries it.
		if (rule != null) {
			if (parenthFont != null) {
				cachedFont.setVerticalAlign(parenthFont.getVerticalAlign());
			}

			if (rule.getProperty("vertical-align") != null) {
				if (rule.getProperty("vertical-align").equalsIgnoreCase("sub")) {
					cachedFont.setVerticalAlign(1);
				}

				if (rule.getProperty("vertical-align").equalsIgnoreCase("super")) {
					cachedFont.setVerticalAlign(2);
				}
			}
		}

		// The caches are keyed by CharacterStyle and searched linearly with matches(). cachedFont
		// becomes the stored key, so the same object finds both the Font and its FontMetrics.
		Object obj = findCachedFont(properties, a_cachedFonts);
		if (obj == null) {
			obj = createFont(properties, a_cachedFonts,
					a_cachedFontMetrics, a_editor);
		}

		cachedFont = (CharacterStyle) obj;

		return cachedFont;
	}

	/**
	 * Prints a diagnostic and returns null when the font has not been resolved yet.
	 */
	public CharacterStyle getFont() {
		if (cachedFont == null) {
			System.out.println("ro-10012\n" + tagName);
		}
		return cachedFont;
	}

	public String toString() {
		return describe(0);
	}

	/**
	 * Includes the hashCode to tell equal tags apart, plus both read-only states.
	 */
	public String describe(int a_depth) {
		StringBuffer result = new StringBuffer();
		StringBuffer indent = new StringBuffer();
		for (int f = 0; f < a_depth; f++) {
			indent.append("    ");
		}

		if (leadingText != null) {
			result.append(indent.toString()).append(leadingText.toString())
					.append("\r\n");
		}
		if (getTagName() != null) {
			result.append(indent.toString()).append("<").append(getTagName())
					.append(":" + hashCode());
			result.append(" readonlytag:" + isReadOnlyElement() + " readonlyarea:"
					+ isReadOnlyContent());
			if (attributes != null) {
				String str = attributes.toString();
				if (!str.equals("")) {
					result.append(" ").append(str);
				}
			}
			if (selfClosing) {
				result.append("/");
			}
			result.append(">\r\n");
		}

		if (trailingText != null) {
			result.append(indent.toString()).append(trailingText.toString())
					.append("\r\n");
		}
		return result.toString();
	}

	public String toMarkup() {
		StringBuffer result = new StringBuffer();
		StringBuffer indent = new StringBuffer();
		if (getTagName() != null) {
			result.append(indent.toString()).append("<").append(getTagName())
					.append("\n");
			if (attributes != null) {
				String str = attributes.toString();
				if (!str.equals("")) {
					result.append(" ").append(str);
				}
			}
			if (selfClosing) {
				result.append("/");
			}
			result.append(">");
		}

		if (trailingText != null) {
			result.append(indent.toString()).append(trailingText.toString())
					.append("\r\n");
		}
		return result.toString();
	}

	public void writeTree(StringBuffer buf, int depth) {
		buf.append(describe(depth));
		HtmlElement pos = (HtmlElement) firstChild();
		while (pos != null) {
			pos.writeTree(buf, depth + 1);
			pos = (HtmlElement) pos.nextSibling();
		}
	}

	public void setSelfClosing(boolean b) {
		selfClosing = b;
	}

	/**
	 * Returns the selfClosing.
	 * 
	 * @return boolean
	 */
	public boolean isSelfClosing() {
		return selfClosing;
	}

	public void setReadOnly(boolean b) {
		readOnly = b;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Read-only elements count as block elements whatever their tag.
	 */
	public boolean isInline() {
		return !isBlockElement();
	}

	public boolean isBlockElement() {
		if (readOnly || getTagName().equals("div")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the styleRule.
	 * 
	 * @return Rule
	 */
	public Rule getStyleRule() {
		return styleRule;
	}

	/**
	 * Sets the styleRule.
	 * 
	 * @param styleRule
	 *            The styleRule to set
	 */
	public void setStyleRule(Rule styleRule) {
		this.styleRule = styleRule;
	}

	public void setRule(Rule a_styleAttributeRule) {
		styleAttributeRule = a_styleAttributeRule;
	}

	public Rule getStyle() {
		return styleAttributeRule;
	}

	/**
	 * The inline style wins. Otherwise styleRule is read directly and must be non-null, as it is
	 * after applyStyles.
	 */
	public String getStyleProperty(String a_styleName) {
		if (styleAttributeRule != null) {
			String t_value = styleAttributeRule.getProperty(a_styleName);
			if (t_value != null) {
				return t_value;
			}
		}

		return styleRule.getProperty(a_styleName);
	}

	/**
	 * Sets a property of the inline style (the rule is created when missing) and rewrites the
	 * style attribute from it, so that attribute and rule stay the same.
	 */
	public void setStyleProperty(String a_styleName, String a_value) {
		if (styleAttributeRule == null) {
			styleAttributeRule = new Rule(true);
		}
		styleAttributeRule.putProperty(a_styleName, a_value);
		getAttributes().setProperty("style", styleAttributeRule.toString());
	}

	/**
	 * The style attribute is left out of the attribute comparison. Inline styles are compared
	 * instead and must be both absent or equal.
	 */
	public boolean isEquivalentTo(HtmlElement a_element) {
		String[] t_excludes = { "style" };

		if (a_element.tagName == null || a_element.attributes == null) {
			return false;
		}

		if (tagName == null || attributes == null) {
			return false;
		}

		if (tagName.equals(a_element.tagName)
				&& attributes.matchesExcept(tagName, a_element.attributes, t_excludes)) {
			if (styleAttributeRule != null || a_element.styleAttributeRule != null) {
				if (styleAttributeRule == null || a_element.styleAttributeRule == null) {
					return false;
				} else if (!styleAttributeRule.sameValues(a_element.styleAttributeRule)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requires the same parent object, so elements under different parents never compare equal.
	 */
	public boolean isStructurallyEqual(HtmlElement a_element) {
		if (tagName != null || a_element.tagName != null) {
			if (tagName == null || a_element.tagName == null) {
				return false;
			}
			if (!tagName.equals(a_element.tagName)) {
				return false;
			}
		}

		if (parent != null || a_element.parent != null) {
			if (parent == null || a_element.parent == null) {
				return false;
			}
			if (parent != a_element.parent) {
				return false;
			}
		}

		if (attributes != null || a_element.attributes != null) {
			if (attributes == null || a_element.attributes == null) {
				return false;
			}
			if (!attributes.sameValues(a_element.attributes)) {
				return false;
			}
		}

		if (styleAttributeRule != null || a_element.styleAttributeRule != null) {
			if (styleAttributeRule == null || a_element.styleAttributeRule == null) {
				return false;
			} else if (!styleAttributeRule.sameValues(a_element.styleAttributeRule)) {
				return false;
			}
		}

		return true;
	}

	public boolean isScriptLike() {
		if (!getTagName().equals("sub") && !getTagName().equals("sup")) {
			return false;
		}
		return true;
	}

	/**
	 * Climbs to the nearest sub or sup but stops at the first StyledElement, which is returned
	 * when no sub or sup lies below it. Returns null when there is no sub or sup ancestor at all.
	 */
	public TreeNode2 findScriptAncestor() {
		if (hasAncestor("sup") || hasAncestor("sub")) {
			HtmlElement parenth = (HtmlElement) getParent();
			while (!(parenth instanceof StyledElement)) {
				if (parenth.isScriptLike()) {
					return parenth;
				} else {
					parenth = (HtmlElement) parenth.getParent();
				}
			}
			return parenth;
		} else {
			return null;
		}
	}

	/**
	 * Depth-first over all descendants. An element whose children cannot be enumerated counts as
	 * having none.
	 */
	public boolean hasListItemDescendant() {
		Enumeration e = null;

		try {
			e = getChildren().elements();
		} catch (Exception ex) {
			return false;
		}

		HtmlElement nextElement = null;

		while (e.hasMoreElements()) {
			nextElement = (HtmlElement) e.nextElement();

			if (nextElement.getTagName().equals("li")) {
				return true;
			} else {
				if (nextElement.hasChildren()) {
					if (nextElement.hasListItemDescendant()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public boolean sameAs(TreeNode2 node) {
		if (node == this) {
			return true;
		}

		HtmlElement ancestor = (HtmlElement) node;

		if (getTagName().equals(ancestor.getTagName())
				&& getAttributes().sameValues(ancestor.getAttributes())) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isEmbeddedTag() {
		return isEmbeddedName(tagName);
	}

	public static boolean isEmbeddedName(String name) {
		for (int i = 0, length = EMBEDDED_TAGS.length; i < length; i++)
			if (EMBEDDED_TAGS[i].equals(name))
				return true;

		return false;
	}

	/**
	 * Returns child indices from the ancestor down to this element: [1, 0] means the ancestor's
	 * child 1, then that child's child 0. Returns null when ancestor is not an ancestor of this.
	 */
	public ArrayList pathIndicesTo(HtmlElement ancestor) {
		ArrayList result = new ArrayList();
		HtmlElement indexParent = null;
		HtmlElement start = ancestor;
		HtmlElement end = this;

		if (!end.isDescendant(start)) {
			return null;
		}

		while (end != start) {
			indexParent = (HtmlElement) end.getParent();
			int index = indexParent.indexOfChild(end);
			result.add(0, new Integer(index));
			end = indexParent;
		}

		return result;
	}

	/**
	 * Recomputed only after reset. An inline background-color wins over the rule.
	 */
	public Color getBackgroundColor() {
		if (!backgroundColorCached) {
			return backgroundColor;
		}

		backgroundColor = null;

		String background = getStyleProperty("background-color");

		if (background != null) {
			backgroundColor = ColorParser.parseColor(background.trim());
		}

		backgroundColorCached = false;

		return backgroundColor;
	}

	public int getLeftInset() {
		if (this instanceof StyledElement) {
			return ((StyledElement) this).getLeftInset();
		}
		return 0;
	}

	public int getRightInset() {
		if (this instanceof StyledElement) {
			return ((StyledElement) this).getRightInset();
		}
		return 0;
	}

	/**
	 * The URL of the style's background-image (url(...) unwrapped), or null when the style sets
	 * none.
	 */
	public String getBackgroundImage() {
		String image = getStyleProperty("background-image");
		if (image == null || image.length() == 0) {
			return null;
		}
		return UrlResolver.extractCssUrl(image);
	}

	/**
	 * The image of getBackgroundImage() loaded against the editor's base URL, or null when the
	 * style sets none or it cannot be loaded. It is loaded again only when the URL changes.
	 */
	public Image getBackgroundImage(EditorSettings editor) {
		String url = getBackgroundImage();
		if (url == null) {
			return null;
		}
		if (!url.equals(loadedBackgroundUrl)) {
			loadedBackgroundUrl = url;
			loadedBackground = ImageLoader.loadImage(editor.getComponent(), url, editor.getBaseUrl());
		}
		return loadedBackground;
	}

	private String loadedBackgroundUrl = null;

	private Image loadedBackground = null;

	/**
	 * Sets the inline background-image to url(a_url); null removes it.
	 */
	public void setBackgroundImage(String a_url) {
		setStyleProperty("background-image", a_url == null ? null : "url(" + a_url + ")");
	}

	/**
	 * The result is cached even when null. li, ol and ul use list-style-image. With base URLs,
	 * each URL is tried in order until an image reports a known size (neither width nor height is
	 * -1), and malformed URLs are skipped. An li without its own image takes its parent's.
	 */
	public Image getListImage(List urls) {
		if (!listImageCached) {
			return listImage;
		}

		// Set before loading so that a failed or recursive lookup still caches its result.
		listImageCached = false;
		listImage = null;

		if (tagName.equals("li") || tagName.equals("ol") || tagName.equals("ul")) {
			String imageName = getStyleProperty("list-style-image");

			if (imageName != null && imageName.length() != 0) {
				imageName = UrlResolver.extractCssUrl(imageName);

				if (urls == null || urls.size() == 0) {
					listImage = new ImageIcon(imageName).getImage();
				} else {
					Iterator e = urls.iterator();

					while (listImage == null && e.hasNext()) {
						URL url = (URL) e.next();

						try {
							listImage = new ImageIcon(new URL(url, imageName))
									.getImage();

							if (listImage != null
									&& (listImage.getWidth(null) == -1 || listImage
											.getHeight(null) == -1)) {
								listImage = null;
							}
						} catch (MalformedURLException ex) {
						}
					}
				}
			} else if (tagName.equals("li")) {
				listImage = ((HtmlElement) parent).getListImage(urls);
			}
		}

		return listImage;
	}

	/**
	 * -1 marks a missing or unparsable border attribute.
	 */
	private int getTableBorderWidth() {
		if (!tableBorderCached) {
			return tableBorderWidth;
		}

		String border = getAttributes().getProperty("border");

		if (border != null) {
			try {
				tableBorderWidth = StyleImageUtil.parseBorderWidth(border);
			} catch (Exception ex) {
				tableBorderWidth = -1;
			}
		} else {
			tableBorderWidth = -1;
		}

		tableBorderCached = false;

		return tableBorderWidth;
	}

	/**
	 * Returns null here, so the default step in getBorderWidth has no effect for this class.
	 */
	public String getDefaultStyleValue(String styleName) {
		return null;
	}

	/**
	 * Lookup order is inline border-width, then the rule, then the default style value, then the
	 * border attribute for tables. An unparsable value leaves 0, and a table with no border source
	 * yields -1.
	 */
	public int getBorderWidth(String styleName) {
		if (!borderCached) {
			return borderWidth;
		}

		borderWidth = 0;

		String border = null;

		if (styleAttributeRule != null) {
			border = styleAttributeRule.getProperty("border-width");
		}

		if (border == null) {
			border = styleRule.getProperty("border-width");
		}

		if (border == null) {
			border = getDefaultStyleValue("border-width");
		}

		if (border == null) {
			if (tagName.equals("table")) {
				borderWidth = getTableBorderWidth();
			}
		} else {
			try {
				borderWidth = StyleImageUtil.parseBorderWidth(border);
			} catch (Exception ex) {
			}
		}

		borderCached = false;

		return borderWidth;
	}

	/**
	 * A missing or unparsable side width falls back to the general border width.
	 */
	public int getLeftBorderWidth() {
		if (!leftBorderCached) {
			return leftBorderWidth;
		}

		leftBorderWidth = 0;

		String border = null;

		if (styleAttributeRule != null) {
			border = styleAttributeRule.getProperty("border-left-width");
		}

		if (border == null) {
			border = styleRule.getProperty("border-left-width");
		}

		if (border == null) {
			leftBorderWidth = getBorderWidth("border-left-width");
		} else {
			try {
				leftBorderWidth = StyleImageUtil.parseBorderWidth(border);
			} catch (Exception ex) {
				leftBorderWidth = getBorderWidth("border-left-width");
			}
		}

		leftBorderCached = false;

		return leftBorderWidth;
	}

	public int getRightBorderWidth() {
		if (!rightBorderCached) {
			return rightBorderWidth;
		}

		rightBorderWidth = 0;

		String border = null;

		if (styleAttributeRule != null) {
			border = styleAttributeRule.getProperty("border-right-width");
		}

		if (border == null) {
			border = styleRule.getProperty("border-right-width");
		}

		if (border == null) {
			rightBorderWidth = getBorderWidth("border-right-width");
		} else {
			try {
				rightBorderWidth = StyleImageUtil.parseBorderWidth(border);
			} catch (Exception ex) {
				rightBorderWidth = getBorderWidth("border-right-width");
			}
		}

		rightBorderCached = false;

		return rightBorderWidth;
	}

	public int getTopBorderWidth() {
		if (!topBorderCached) {
			return topBorderWidth;
		}

		topBorderWidth = 0;

		String border = null;

		if (styleAttributeRule != null) {
			border = styleAttributeRule.getProperty("border-top-width");
		}

		if (border == null) {
			border = styleRule.getProperty("border-top-width");
		}

		if (border == null) {
			topBorderWidth = getBorderWidth("border-top-width");
		} else {
			try {
				topBorderWidth = StyleImageUtil.parseBorderWidth(border);
			} catch (Exception ex) {
				topBorderWidth = getBorderWidth("border-top-width");
			}
		}

		topBorderCached = false;

		return topBorderWidth;
	}

	public int getBottomBorderWidth() {
		if (!bottomBorderCached) {
			return bottomBorderWidth;
		}

		bottomBorderWidth = 0;

		String border = null;

		if (styleAttributeRule != null) {
			border = styleAttributeRule.getProperty("border-bottom-width");
		}

		if (border == null) {
			border = styleRule.getProperty("border-bottom-width");
		}

		if (border == null) {
			bottomBorderWidth = getBorderWidth("border-bottom-width");
		} else {
			try {
				bottomBorderWidth = StyleImageUtil.parseBorderWidth(border);
			} catch (Exception ex) {
				bottomBorderWidth = getBorderWidth("border-bottom-width");
			}
		}

		bottomBorderCached = false;

		return bottomBorderWidth;
	}

	public void reset() {
		computedValues.clear();
		backgroundColorCached = true;
		listImageCached = true;
		leftBorderCached = true;
		rightBorderCached = true;
		topBorderCached = true;
		bottomBorderCached = true;
		tableBorderCached = true;
		borderCached = true;
	}

	public boolean hasComputedValue(String key) {
		return computedValues.containsKey(key);
	}

	public boolean isParagraphElement() {
		return StyledElement.isParagraphTag(this.tagName);
	}

	/**
	 * True when the element records a tracked deletion, read as DiffTracker.createDiff reads it: a
	 * del element, or one marked rodiff:delete and not rodiff:insert (a text element "" is always
	 * an insertion).
	 */
	public boolean isDeleted() {
		if (tagName.equals("")) {
			return false;
		}
		return tagName.equals("del") || null == getAttributes().getProperty("rodiff:insert")
				&& null != getAttributes().getProperty("rodiff:delete");
	}

	public boolean isList() {
		return tagName.equalsIgnoreCase("ul") || tagName.equalsIgnoreCase("ol");
	}

	public boolean isCell() {
		return tagName.equalsIgnoreCase("td") || tagName.equalsIgnoreCase("th");
	}

	/**
	 * Key of the text that is stored without one (TableGrid's cell text and the element indices
	 * below share it).
	 */
	public static final Comparable DEFAULT_KEY = Long.valueOf(Long.MIN_VALUE);

	// The element's keyed text indices (DiffEntry's three modes, EditOps' maps 0 to 2): comments,
	// text and cdata, each sorted by key; keyIndex maps an id to the key it is stored under.
	SortedMap commentIndex;
	SortedMap textIndex;
	SortedMap cdataIndex;
	Map keyIndex;

	/**
	 * Stores text under key, or under defaultKey[0] when key is null, creating the map when
	 * needed; a null text removes the entry. The key is recorded in keyMap when both are given.
	 */
	public static SortedMap putText(SortedMap map, CharSequence text, Comparable key, Map keyMap,
			Comparable[] defaultKey) {
		if (null == map) {
			map = new TreeMap();
		}
		Comparable k = null == key ? defaultKey[0] : key;
		if (null == text) {
			map.remove(k);
		} else {
			map.put(k, text.toString());
		}
		if (null != keyMap && null != key) {
			keyMap.put(key, k);
		}
		return map;
	}

	/**
	 * Joins the texts in key order, one line each when insertLineBreak is set ("<br>" between
	 * them when styleAsHtml, else a newline); null when there are none.
	 */
	public static String joinText(SortedMap map, boolean styleAsHtml, boolean insertLineBreak) {
		if (null == map || map.isEmpty()) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		for (Iterator it = map.values().iterator(); it.hasNext();) {
			buffer.append(it.next());
			if (insertLineBreak && it.hasNext()) {
				buffer.append(styleAsHtml ? "<br>" : "\n");
			}
		}
		return buffer.toString();
	}

	private SortedMap putIndexed(SortedMap map, Comparable key, String value) {
		if (null != key && null == keyIndex) {
			keyIndex = new HashMap();
		}
		return putText(map, value, key, keyIndex, new Comparable[] { DEFAULT_KEY });
	}

	private String getIndexed(SortedMap map, Comparable key) {
		Comparable k = null == key ? DEFAULT_KEY : lookupById(key);
		return null == map || null == k ? null : (String) map.get(k);
	}

	public String getText(Comparable key) {
		return getIndexed(textIndex, key);
	}

	public void setText(Comparable key, String value) {
		textIndex = putIndexed(textIndex, key, value);
	}

	public String getComment(Comparable key) {
		return getIndexed(commentIndex, key);
	}

	public void setComment(Comparable key, String value) {
		commentIndex = putIndexed(commentIndex, key, value);
	}

	public String getCdata(Comparable key) {
		return getIndexed(cdataIndex, key);
	}

	public void setCdata(Comparable key, String value) {
		cdataIndex = putIndexed(cdataIndex, key, value);
	}

	/** The comment index (EditOps' map 0); created when create is set. */
	public Map getClassMap(boolean create) {
		if (create && null == commentIndex) {
			commentIndex = new TreeMap();
		}
		return commentIndex;
	}

	/** The text index (EditOps' map 1); created when create is set. */
	public Map getNameMap(boolean create) {
		if (create && null == textIndex) {
			textIndex = new TreeMap();
		}
		return textIndex;
	}

	/** The cdata index (EditOps' map 2); created when create is set. */
	public Map getStyleMap(boolean create) {
		if (create && null == cdataIndex) {
			cdataIndex = new TreeMap();
		}
		return cdataIndex;
	}

	/** The key the indices store id under, or null when none was recorded. */
	public Comparable lookupById(Object id) {
		return null == keyIndex ? null : (Comparable) keyIndex.get(id);
	}

	/** The element's text index joined, as TableGrid.getFormattedText joins the cell text. */
	public String createSnapshot(boolean styleAsHtml, boolean insertLineBreak) {
		String result = null;
		if (null != textIndex && null == (result = joinText(textIndex, styleAsHtml, insertLineBreak))) {
			result = "";
		}
		return result;
	}

	public String getPlainText() {
		return createSnapshot(false, false);
	}

	/** True when the element holds the named attribute. */
	public boolean hasAttribute(String name) {
		return null != attributes && attributes.hasKey(name);
	}

	/** True for the top element of a tree, which has no parent. */
	public boolean isRoot() {
		return null == parent;
	}

	/** The start tag with the attributes, closed with "/>" for a self-closing element. */
	public StringBuffer getOpeningTag() {
		StringBuffer result = new StringBuffer("<").append(tagName);
		String str;
		if (attributes != null && !(str = attributes.toString()).equals("")) {
			result.append(" ").append(str);
		}
		return result.append(selfClosing ? "/>" : ">");
	}

	/** True when the given attributes differ from the element's own. */
	public boolean attributesDiffer(Hashtable attributes) {
		return !getAttributes().getMap().equals(attributes);
	}

	/**
	 * The nearest element, from this one up (only this one unless searchAncestors is set), whose
	 * style property name has the given value, ignoring case; null when there is none.
	 */
	public HtmlElement findByAttribute(String name, String value, boolean searchAncestors) {
		for (TreeNode2 node = this; node instanceof HtmlElement; node = node.getParent()) {
			String v = ((HtmlElement) node).readStyle(name);
			if (null != v && v.trim().equalsIgnoreCase(value)) {
				return (HtmlElement) node;
			}
			if (!searchAncestors) {
				break;
			}
		}
		return null;
	}

	/**
	 * Text inside a formatting-only element (ro-formattingonly, here or above) may not be typed
	 * over; only explicit formatting reaches it.
	 */
	public boolean isBlankText() {
		return null != findByAttribute("ro-formattingonly", "true", true);
	}

	/** A formatting-only element itself: a selection at its edge grows to the whole element. */
	public boolean isExpandable() {
		return null != findByAttribute("ro-formattingonly", "true", false);
	}

	/** Editing is allowed when nothing from this element up is read-only. */
	public boolean isAllowedIn(EditorSettings editor) {
		return null == getLockedAncestor(true, editor);
	}

	/** True when this element or one above it is read-only. */
	/** The right to edit this element's attributes in the given context: none inside read-only content. */
	public Object getAccessRight(Object context) {
		return isLocked() ? null : context;
	}

	public boolean isLocked() {
		return null != getLockedAncestor(true, null);
	}

	/** Read-only content is never restructured. */
	public boolean isClosing() {
		return isReadOnlyContent();
	}

	/** The first child element, null for a leaf. */
	public HtmlElement getNested() {
		return (HtmlElement) firstChild();
	}

	/** The HTML void elements, which hold no content. */
	public boolean isVoid() {
		String tag = tagName.toLowerCase();
		return tag.equals("br") || tag.equals("hr") || tag.equals("img") || tag.equals("input")
				|| tag.equals("area") || tag.equals("col") || tag.equals("param")
				|| tag.equals("meta") || tag.equals("link") || tag.equals("base");
	}

	/** An element that stands in for content: void or embedded; it is never split. */
	public boolean isPlaceholder() {
		return isVoid() || isEmbeddedTag();
	}

	/** Preformatted: a pre element or a white-space: pre style. */
	public boolean isFormatted() {
		String ws;
		return "pre".equalsIgnoreCase(tagName)
				|| null != (ws = readStyle("white-space")) && ws.trim().startsWith("pre");
	}

	/** A style property as getStyleProperty reads it, null while no style is resolved. */
	private String readStyle(String name) {
		String v = null == styleAttributeRule ? null : styleAttributeRule.getProperty(name);
		return null != v || null == styleRule ? v : styleRule.getProperty(name);
	}

	/** A block element that holds blocks rather than text (div, blockquote, list, cell ...). */
	public boolean isContainer() {
		return this instanceof StyledElement && !isParagraphElement();
	}

	/** Elements that hold only other blocks: tables, their rows and sections, lists. */
	public boolean isStructural() {
		String tag = tagName.toLowerCase();
		return isList() || tag.equals("dl") || tag.equals("table") || tag.equals("tr")
				|| tag.equals("tbody") || tag.equals("thead") || tag.equals("tfoot");
	}

	/** An inline element below a block, climbed over when looking for the enclosing block. */
	public boolean isSkippable() {
		return !(this instanceof StyledElement) && !isBlockElement() && null != parent;
	}

	/** A wrapper whose paragraphs may be taken out of it: a list or a blockquote. */
	public boolean isRemovable() {
		return isList() || "blockquote".equalsIgnoreCase(tagName);
	}

	/** The nearest block (StyledElement) from this one up; this one when there is none. */
	public HtmlElement getParentItem() {
		for (TreeNode2 node = this; node instanceof HtmlElement; node = node.getParent()) {
			if (node instanceof StyledElement) {
				return (HtmlElement) node;
			}
		}
		return this;
	}

	/** The maxlength attribute, -1 when absent or not a number. */
	public int getMaxLength() {
		try {
			String v = getAttributes().getProperty("maxlength");
			return null == v ? -1 : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** True when the element carries its own attributes or inline style. */
	public boolean isStyled() {
		return hasAttributes() || null != styleAttributeRule;
	}

	/**
	 * Appends to result the elements from this one (or its parent) up to, not including, stop
	 * whose tag is one of tags, innermost first; null when there is none (no table block). A
	 * preserved element (a table the parser keeps as tags inside a cell) is no table block.
	 */
	public ArrayList collectByTags(String[] tags, boolean includeSelf, TreeNode2 stop, ArrayList result) {
		for (TreeNode2 node = includeSelf ? this : parent; null != node && node != stop; node = node.getParent()) {
			for (int i = 0; !((HtmlElement) node).isReadOnly() && i < tags.length; i++) {
				if (tags[i].equalsIgnoreCase(((HtmlElement) node).getTagName())) {
					result.add(node);
					break;
				}
			}
		}
		return result.isEmpty() ? null : result;
	}

	/** True when the tag is one of the filter's tags. */
	public boolean matchesFilter(String[] filter) {
		for (int i = 0; null != filter && i < filter.length; i++) {
			if (filter[i].equalsIgnoreCase(tagName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The nearest element from this one up whose filter test gives matching: with false, the
	 * filter's (formatting) elements are climbed over.
	 */
	public HtmlElement findMatching(boolean matching, String[] filter) {
		for (TreeNode2 node = this; node instanceof HtmlElement; node = node.getParent()) {
			if (((HtmlElement) node).matchesFilter(filter) == matching) {
				return (HtmlElement) node;
			}
		}
		return null;
	}
}
