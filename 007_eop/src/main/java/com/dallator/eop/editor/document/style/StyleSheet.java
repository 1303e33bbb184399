/*
 * Keeps a document's CSS rules, grouped by the element name of each rule's selector at index 0, in
 * three tables: rules for style-sheet rules, inlineRules for read-only inline rules and the static
 * defaultStyles for per-element default blocks. addRule and addInlineRule reuse a rule with
 * matching selectors or insert a new one, keeping each element's list ordered by falling
 * specificity, and addRule can also record the rule in declarations, the ordered list that
 * toString prints. Parsing goes through one lazily created CssStyleHandler, and the reset methods
 * give built-in elements a fresh empty rule.
 */
package com.dallator.eop.editor.document.style;

import com.dallator.eop.editor.document.AttributeTable;
import com.dallator.eop.editor.html.CssStyleHandler;
import com.dallator.eop.editor.util.ElementList;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StyleSheet {
	/**
	 * Static, so every constructor call replaces the map that getDefaultStyle reads for all
	 * instances. It holds the blocks returned by addElementRule, keyed by element name.
	 */
	private static Hashtable defaultStyles;
	
	/**
	 * Maps an element name to an ElementList of StyleRule, highest specificity first; a new rule
	 * of equal specificity goes after the rules already present.
	 */
	private Hashtable rules;
	
	private Hashtable namedStyles;

	/**
	 * Same layout as rules, filled only by addInlineRule and holding read-only declaration blocks.
	 */
	private Hashtable inlineRules;

	/**
	 * Rules recorded by addRule when addDecl is set, in insertion order; removeRule drops entries
	 * and toString prints them.
	 */
	private ElementList declarations;
	
	/**
	 * Created on first use by isValidSelector, parseDeclarations or parseSelector, and dropped by
	 * dispose.
	 */
	private CssStyleHandler parser;

	public static final String
	FONT_STYLE = new String("font-style"),
	FONT_FAMILY = new String("font-family"),
	FONT_SIZE = new String("font-size"),
	FONT_WEIGHT = new String("font-weight"),
	COLOR = new String("color"),
	TEXT_ALIGN = new String("text-align"),
	TEXT_DECORATION = new String("text-decoration"),
	VERTICAL_ALIGN = new String("vertical-align"),
	BACKGROUND_COLOR = new String("background-color"),
	BACKGROUND = new String("background"),
	MARGIN_BOTTOM = new String("margin-bottom"),
	LIST_STYLE_TYPE = new String("list-style-type"),
	MARGIN_TOP = new String("margin-top");
	
	/**
	 * Registers a one-rule list for each built-in element. The values set below go into the
	 * default blocks returned by addElementRule, not into the rules themselves, whose blocks stay
	 * empty.
	 */
	public StyleSheet() {
		defaultStyles = new Hashtable();
		rules = new Hashtable();
		inlineRules = new Hashtable();

		DeclarationBlock style;
		// add default element rules, css rules override these
		style = addElementRule("body");
		style.setValue(FONT_FAMILY, "Serif");
		style.setValue(FONT_SIZE, "small");
		style.setValue(FONT_STYLE, "normal");
		style.setValue(FONT_WEIGHT, "normal");
		style.setValue(TEXT_ALIGN, "left");
		style.setValue(TEXT_DECORATION, "normal");
		
		addElementRule("p"); // default style for a paragraph
		addElementRule("span"); // default style for a text range
		 
		style = addElementRule("h1"); // bold font
		style.setValue(FONT_SIZE, "x-large");
		style.setValue(FONT_WEIGHT, "bold");
		style = addElementRule("h2"); // bold font
		style.setValue(FONT_SIZE, "large");
		style.setValue(FONT_WEIGHT, "bold");
		style = addElementRule("h3"); // bold font
		style.setValue(FONT_SIZE, "medium");
		style.setValue(FONT_WEIGHT, "bold");
		style = addElementRule("h4"); // bold font
		style.setValue(FONT_SIZE, "small");
		style.setValue(FONT_WEIGHT, "bold");
		style = addElementRule("h5"); // bold font
		style.setValue(FONT_SIZE, "x-small");
		style.setValue(FONT_WEIGHT, "bold");
		style = addElementRule("h6"); // bold font
		style.setValue(FONT_SIZE, "xx-small");
		style.setValue(FONT_WEIGHT, "bold");
		
		addElementRule("blockquote");
		
		style = addElementRule("center");
		style.setValue(TEXT_ALIGN, "center");
		
		style = addElementRule("pre");
		style.setValue(FONT_FAMILY, "Courier");
		
		addElementRule("font");
		
		style = addElementRule("b");
		style.setValue(FONT_WEIGHT, "bold");
		style = addElementRule("i");
		style.setValue(FONT_STYLE, "italic");
		style = addElementRule("u");
		style.setValue(TEXT_DECORATION, "underline");
		
		addElementRule("ul");
		addElementRule("ol");
		addElementRule("li");
		addElementRule("img");
		
		style = addElementRule("a");
		style.setValue(TEXT_DECORATION, "underline");
		
		addElementRule("br");
		addElementRule("hr");
		
		addElementRule("table");
		addElementRule("tr");
		addElementRule("td");
		addElementRule("th");
		
		style = addElementRule("strong");
		style.setValue(FONT_WEIGHT, "bold");
		style = addElementRule("em");
		style.setValue(FONT_STYLE, "italic");
		style = addElementRule("sub");
		style.setValue(VERTICAL_ALIGN, "sub");
		style = addElementRule("sup");
		style.setValue(VERTICAL_ALIGN, "super");
		
		addElementRule("div");
	}
	
	/**
	 * Replaces any existing list for elementName with a single rule whose block is empty. It then
	 * stores a second, separate block as the element's default and returns that one, so callers
	 * edit the default without touching the rule.
	 */
	public DeclarationBlock addElementRule(String elementName) {
		Selector selector = new Selector(elementName);
		DeclarationBlock style = new DeclarationBlock(false);	
		StyleRule newStyleRule = new StyleRule(selector, style);
		ElementList ruleSet = new ElementList();
		ruleSet.append(newStyleRule);
		rules.put(elementName, ruleSet);
		style = new DeclarationBlock(false);
		defaultStyles.put(elementName, style);
		return style;
	}

	public boolean isValidSelector(String selector) {
		if (parser == null)
			parser = new CssStyleHandler(this);
		// The empty block turns the text into a complete rule, so the parser sees only the
		// selector as the part under test.
		return parser.checkSelector(selector + " { } ");
	}

	public DeclarationBlock createStyle() {
		return new DeclarationBlock(true);
	}

	public DeclarationBlock parseDeclarations(String declarations) {
		if (parser == null)
			parser = new CssStyleHandler(this);
		DeclarationBlock declBlock = null;
		try {
			// The appended "{ }" closes the text as a rule; any parse exception is swallowed and
			// the result is null.
			declBlock = parser.parseDocument(declarations + "{ }", (byte) 0);
		} catch (Exception e) {
			// If it is not parsable, it cant be used
		}
		return declBlock;
	}
	
	/**
	 * Expects a non-empty selector list, whose first selector names the bucket. Returns the block
	 * of an existing rule whose selectors match position by position, otherwise the block of a new
	 * rule inserted by specificity.
	 */
	public DeclarationBlock addRule(ElementList selectors, boolean addDecl) {
		ElementList ruleSet = null;
		if (rules == null)
			rules = new Hashtable();
		String baseElementName = ((Selector) selectors.first()).getElementName();
		
		StyleRule styleRule;
		ruleSet = (ElementList) rules.get(baseElementName);
		if (ruleSet == null) {
			ruleSet = new ElementList();
			styleRule = null;
		} else {
			styleRule = findMatchingRule(ruleSet, selectors);
		}
		DeclarationBlock style = null;
		if (styleRule == null) {
			style = new DeclarationBlock(false);
			styleRule = new StyleRule(selectors, style);
			if (rules.get(baseElementName) == null) {
				ruleSet.append(styleRule);
				rules.put(baseElementName, ruleSet);
			} else {
				int index = 0;
				// insert before the first rule of lower specificity
				int specificity = styleRule.getSpecificity();
				// Stops at the first rule of strictly lower specificity. With specificities [11,
				// 1, 1], a new 10 lands at index 1, giving [11, 10, 1, 1], while a new 1 passes
				// all three and is appended.
				while (index < ruleSet.size() && specificity <= ((StyleRule) ruleSet.get(index)).getSpecificity())
					index++;
				if (index < ruleSet.size()) {
					ruleSet.insert(index, styleRule);
				} else {
					ruleSet.append(styleRule);
				}
			}
		} else {
			style = styleRule.getStyle();
		}
		// Runs for found and new rules alike; addDeclaration skips a rule whose selectors already
		// match a recorded one.
		if (addDecl) {
			addDeclaration(styleRule);
		}
		return style;
	}
	
	/**
	 * Mirrors addRule on inlineRules with the same specificity ordering, but new blocks are
	 * read-only and nothing is recorded in declarations.
	 */
	public DeclarationBlock addInlineRule(ElementList selectors) {
		if (inlineRules == null) {
			inlineRules = new Hashtable();
		}
		String elementName = ((Selector) selectors.first()).getElementName();
		DeclarationBlock style = null;
		StyleRule styleRule = null;
		ElementList ruleSet = (ElementList) inlineRules.get(elementName);
		if (ruleSet == null) {
			ruleSet = new ElementList();
			style = new DeclarationBlock(false);
			style.setReadOnly(true);
			ruleSet.append(new StyleRule(selectors,style));
			inlineRules.put(elementName, ruleSet);
		} else {
			styleRule = findMatchingRule(ruleSet, selectors);
			if(styleRule == null) {
				style = new DeclarationBlock(false);
				style.setReadOnly(true);
				styleRule = new StyleRule(selectors, style);
				int index = 0;
				// insert before the first rule of lower specificity
				int specificity = styleRule.getSpecificity();
				while (index < ruleSet.size() && specificity <= ((StyleRule) ruleSet.get(index)).getSpecificity()) {
					index++;
				}

				if (index < ruleSet.size()) {
					ruleSet.insert(index, styleRule);
				} else {
					ruleSet.append(styleRule);
				}
			} else {
				style = styleRule.getStyle();
			}
		}
		return style;
	}
	
	public DeclarationBlock parseSelector(String selector) {
		if(parser == null)
			parser = new CssStyleHandler(this);
		DeclarationBlock decl = null;
		try {
			// Parses in mode 3 of the handler; exceptions are swallowed and give null.
			decl = parser.parseDocument(selector, (byte) 3);
		} catch(Exception e) {
			// dont care
		}
		return decl;
	}
	
	/**
	 * The rule is never added to any table; it exists so the returned block has a parent rule
	 * carrying these selectors and their specificity.
	 */
	public DeclarationBlock createStyleFor(ElementList selector) {
		StyleRule styleRule = new StyleRule(selector, new DeclarationBlock(false));
		return styleRule.getStyle();
	}
	
	/**
	 * Returns the first rule whose selector list has the same length and matches position by
	 * position, or null. The parameter hides the rules field, so any list can be searched.
	 */
	private StyleRule findMatchingRule(ElementList rules, ElementList selectors) {
		Enumeration e = rules.elements();
		StyleRule styleRuleLookup = null;
		StyleRule styleRule = null;
		while (e.hasMoreElements()) {
			styleRuleLookup = (StyleRule) e.nextElement();
			if(styleRuleLookup.matches(selectors)) {
				styleRule = styleRuleLookup;
				break;
			}
		}
		return styleRule;
	}
	
	/**
	 * Works from the style's parent rule: drops it from declarations, then either empties the
	 * block of a built-in element's simple rule or removes the first matching rule from its
	 * element list.
	 */
	public boolean removeRule(DeclarationBlock style) {
		ElementList ruleSet = null;
		StyleRule rule = style.getParent();
		StyleRule ruleLookup;
		StyleRule styleRuleLookup;
		ruleLookup = null;
		ruleLookup = findDeclaration(style.getParent());
		if (ruleLookup != null)
			declarations.remove(ruleLookup);
		// simple rules of built-in elements are only cleared, not removed
		if (style.getParent().getSpecificity() == 1
			&& "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_"
				.indexOf
					("_" + style.getParent().getElementName() + "_") != -1) {
			// The block cleared is the one held by the rule found in rules by selector match, not
			// necessarily the style passed in.
			styleRuleLookup = findMatchingRule((ElementList) rules.get(rule.getElementName()), rule.getSelectors());
			AttributeTable.clearAttributes(styleRuleLookup.getStyle());
			return true;
		}
		// An element without a rule list leaves ruleSet null, and the resulting exception is
		// turned into false.
		try {
			ruleSet = (ElementList) rules.get(rule.getElementName());
			int i = 0;
			int size = ruleSet.size();
			while (i < size) {
				if (((StyleRule) ruleSet.get(i)).matches(rule)) {
					ruleSet.removeAt(i);
					break;
				}
				i++;
			}
			// Dropping an empty list keeps getRules returning null for elements that have no
			// rules.
			if (ruleSet.size() == 0)
				rules.remove(rule.getElementName());
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false only if resetting or emptying throws; the boolean result of resetElementRules
	 * is not checked.
	 */
	public boolean clearDeclarations() {
		try {
			resetElementRules();
			if (declarations != null) {
				declarations.clear();
			}
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
	 * Only the first rule of each list is inspected. A built-in element's list is swapped for one
	 * new empty single-selector rule, and any other element's list is removed; defaultStyles is
	 * left as it is.
	 */
	public boolean resetElementRules() {
		ElementList ruleSet = null;
		StyleRule rule = null;
		if (rules == null)
			return false;
		try {
			Enumeration enm = rules.elements();
			while (enm.hasMoreElements()) {
				ruleSet = (ElementList) enm.nextElement();
				rule = (StyleRule) ruleSet.get(0);
				// Names are wrapped in underscores before the search so that only whole entries
				// match: "h1" finds "_h1_", while "h" finds nothing.
				if (rule.specificity == 1
					&& ("_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_sub_sup_table"
							+ "_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_").indexOf("_" + rule.getElementName() + "_")
						!= -1) {
					Selector _selector = new Selector(rule.getElementName());
					DeclarationBlock _style = new DeclarationBlock(false);
					StyleRule newStyleRule = new StyleRule(_selector, _style);
					ElementList rs = new ElementList();
					rs.append(newStyleRule);
					rules.remove(rule.getElementName());
					rules.put(rule.getElementName(), rs);
				} else if
					(("_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_sub_sup_table"
							+ "_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_")
						.indexOf("_" + rule.getElementName() + "_")
						!= -1) {
					Selector _selector = new Selector(rule.getElementName());
					DeclarationBlock _style = new DeclarationBlock(false);
					StyleRule newStyleRule = new StyleRule(_selector, _style);
					ElementList rs = new ElementList();
					rs.append(newStyleRule);
					rules.remove(rule.getElementName());
					rules.put(rule.getElementName(), rs);
				} else
					rules.remove(rule.getElementName());
			}
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
	 * Like clearDeclarations, but the inline rules are emptied as well.
	 */
	public boolean clearAll() {
		try {
			resetElementRules();
			inlineRules.clear();

			if(declarations != null)
				declarations.clear();
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	public boolean clearInlineRules() {
		try {
			inlineRules.clear();
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the block set up by the most recent constructor run, or null for an element with no
	 * default.
	 */
	public static DeclarationBlock getDefaultStyle(String elementName) {
		Object style = defaultStyles.get(elementName);
		if(style != null)
			return (DeclarationBlock) style;
		return null;
	}
	
	/**
	 * Null when the sheet has been disposed or the element has no rules.
	 */
	public ElementList getRules(String elementName) {
		if (rules == null)
			return null;
		Object ruleSet = rules.get(elementName);
		if (ruleSet != null)
			return (ElementList) ruleSet;
		return null;
	}

	public ElementList getInlineRules(String elementName) {
		if (inlineRules == null)
			return null;
		Object ruleSet = inlineRules.get(elementName);
		if (ruleSet != null)
			return (ElementList) ruleSet;
		return null;
	}
	
	/**
	 * elementName picks the inline list, and a rule in it must match selectors position by
	 * position for its block to be returned.
	 */
	public DeclarationBlock findInlineStyle(String elementName, ElementList selectors) {
		ElementList ruleSet;
		if (inlineRules == null) {
			return null;
		}
		ruleSet = getInlineRules(elementName);
		StyleRule rule = null;
		if (ruleSet != null) {
			rule = findMatchingRule(ruleSet, selectors);
			if(rule != null)
				return rule.getStyle();
		}
		return null;
	}
	
	/**
	 * This class never assigns namedStyles a table, so this method and getNamedStyles return null.
	 */
	public DeclarationBlock getNamedStyle(String name) {
		if (namedStyles == null)
			return null;
		DeclarationBlock style = (DeclarationBlock) namedStyles.get(name);
		if (style != null)
			return style;
		return null;
	}
	
	public Enumeration getRuleSets() {
		if (rules == null)
			return null;
		return rules.elements();
	}
	
	/**
	 * Builds a new snapshot of the style-sheet rules, without inline ones, as CssRule objects;
	 * each holds its rule's selector text and every property with its value.
	 */
	public Enumeration getDeclarationStyles() {
		Vector styles = new Vector();
		Enumeration e1 = getRuleSets();
		Enumeration e2;
		StyleRule sr;
		if (e1 != null)
			while (e1.hasMoreElements()) {
				e2 = ((ElementList) e1.nextElement()).elements();
				while (e2.hasMoreElements()) {
					sr = (StyleRule) e2.nextElement();
					DeclarationBlock decl = sr.getStyle();
					com.dallator.eop.editor.css.CssRule iface = new com.dallator.eop.editor.css.CssRule(decl.getParent().getSelectorText());
					Enumeration e3 = decl.getPropertyNames();
					while (e3.hasMoreElements()) {
						String property = (String) e3.nextElement();
						Object value = decl.getValue(property);
						iface.setProperty(property, value);
					}
					styles.addElement(iface);
				}
			}
		return styles.elements();
	}
	
	public Enumeration getNamedStyles() {
		if (namedStyles == null)
			return null;
		return namedStyles.elements();
	}
	
	public Enumeration getInlineRuleSets() {	
		if(inlineRules == null)
			return null;
		return inlineRules.elements();
	}
	
	/**
	 * Yields whole rule lists, not single rules: inline lists first, then style-sheet lists, each
	 * group in Hashtable enumeration order.
	 */
	public Enumeration getAllRules() {
		ElementList all = new ElementList();
		Enumeration e = getInlineRuleSets();
		if (e != null)
			while (e.hasMoreElements()) {
				all.append(e.nextElement());
			}
		e = getRuleSets();
		if (e != null)
			while (e.hasMoreElements()) {
				all.append(e.nextElement());
			}
		return all.elements();

	}
	
	/**
	 * Only a StyleRule argument can be found, compared by StyleRule.matches against StyleRule
	 * entries; any other argument returns null.
	 */
	public StyleRule findDeclaration(Object selector) {
		if (declarations == null)
			return null;
		Enumeration e = declarations.elements();
		while (e.hasMoreElements()) {
			Object theSelector = e.nextElement();
			if (selector instanceof StyleRule && theSelector instanceof StyleRule
					&& ((StyleRule) selector).matches((StyleRule) theSelector)) {
				return (StyleRule) theSelector;
			}
		}
		return null;
	}

	/**
	 * The first object is always stored, and later ones only when findDeclaration finds no match,
	 * so a non-StyleRule object is appended again on every call.
	 */
	public void addDeclaration(Object selector) {
		if (declarations == null) {
			declarations = new ElementList();
			declarations.append(selector);
		} else if (findDeclaration(selector) == null) {
			declarations.append(selector);
		}
	}
	
	public Enumeration getDeclarations() {
		if (declarations == null)
			return null;
		return declarations.elements();
	}
	
	/**
	 * Each printed rule is followed by CRLF; the result is empty when nothing has been recorded.
	 */
	public String toString() {
		if (declarations == null)
			return "";
		StringBuffer declString = new StringBuffer();
		Enumeration e = declarations.elements();
		while (e.hasMoreElements()) {
			Object declare = e.nextElement();
			// skip rules without declarations
			if (declare instanceof StyleRule && ((StyleRule) declare).getStyle().size() == 0) {
				continue;
			}
			declString.append(declare);
			declString.append("\r\n");
		}
		return declString.toString();
	}
	
	/**
	 * Later blocks override earlier ones per property: lowest color=black and top color=red give
	 * red, while a property found only in the middle block survives. Null blocks are skipped.
	 */
	public static DeclarationBlock mergeStyles(DeclarationBlock lowestPriority, DeclarationBlock middlePriority,
			DeclarationBlock topPriority) {
		DeclarationBlock mergedStyle = new DeclarationBlock(false);
		// copy properties in order of priority, later ones override earlier ones
		if (lowestPriority != null) {
			Enumeration e = lowestPriority.getPropertyNames();
			while (e.hasMoreElements()) {
				String property = (String) e.nextElement();
				mergedStyle.setValue(property, lowestPriority.getValue(property));
			}
		}

		if (middlePriority != null) {
			Enumeration e = middlePriority.getPropertyNames();
			while (e.hasMoreElements()) {
				String property = (String) e.nextElement();
				mergedStyle.setValue(property, middlePriority.getValue(property));
			}
		}
		if (topPriority != null) {
			Enumeration e = topPriority.getPropertyNames();
			while (e.hasMoreElements()) {
				String property = (String) e.nextElement();
				mergedStyle.setValue(property, topPriority.getValue(property));
			}
		}
		// take the parent rule of the highest-priority block that has one
		if (topPriority != null && topPriority.getParent() != null) {
			mergedStyle.setParent(topPriority.getParent());
		} else if (middlePriority != null && middlePriority.getParent() != null) {
			mergedStyle.setParent(middlePriority.getParent());
		} else if (lowestPriority != null && lowestPriority.getParent() != null) {
			mergedStyle.setParent(lowestPriority.getParent());
		}
		return mergedStyle;
	}
	
	/**
	 * Collects class names in a fixed order (style-sheet span, style-sheet "*", inline span,
	 * inline "*") and keeps duplicates.
	 */
	public Vector getSpanStyles() {
		Vector spanStyles = new Vector();
		ElementList ruleSet = getRules("span");
		StyleRule rule = null;
		// collect the class names of single-selector "span" and "*" rules
		if (ruleSet != null) {
			Enumeration e = ruleSet.elements();
			while (e.hasMoreElements()) {
				rule = (StyleRule) e.nextElement();
				// Only rules with a single selector count, and only the first class of that
				// selector is taken.
				if (rule.getSelectorCount() == 1 && rule.getSelector(0).getFirstClass() != null) {
					spanStyles.addElement(rule.getSelector(0).getFirstClass());
				}
			}
		}
		ruleSet = getRules("*");
		if (ruleSet != null) {
			Enumeration e = ruleSet.elements();
			while (e.hasMoreElements()) {
				rule = (StyleRule) e.nextElement();
				if (rule.getSelectorCount() == 1 && rule.getSelector(0).getFirstClass() != null) {
					spanStyles.addElement(rule.getSelector(0).getFirstClass());
				}
			}
		}
		ruleSet = getInlineRules("span");
		rule = null;
		if (ruleSet != null) {
			Enumeration e = ruleSet.elements();
			while (e.hasMoreElements()) {
				rule = (StyleRule) e.nextElement();
				if (rule.getSelectorCount() == 1 && rule.getSelector(0).getFirstClass() != null) {
					spanStyles.addElement(rule.getSelector(0).getFirstClass());
				}
			}
		}
		ruleSet = getInlineRules("*");
		if (ruleSet != null) {
			Enumeration e = ruleSet.elements();
			while (e.hasMoreElements()) {
				rule = (StyleRule) e.nextElement();
				if (rule.getSelectorCount() == 1 && rule.getSelector(0).getFirstClass() != null) {
					spanStyles.addElement(rule.getSelector(0).getFirstClass());
				}
			}
		}
		return spanStyles;
	}
	
	/**
	 * Drops every table and the parser, so the getters then return null, while addRule and
	 * addInlineRule create fresh tables. The static defaultStyles is left intact.
	 */
	public void dispose() {
		if (rules != null) {
			rules.clear();
			rules = null;
		}
		if (namedStyles != null) {
			namedStyles.clear();
			namedStyles = null;
		}
		if (declarations != null) {
			declarations.clear();
			declarations = null;
		}
		if (inlineRules != null) {
			inlineRules.clear();
			inlineRules = null;
		}
		parser = null;
	}
}
