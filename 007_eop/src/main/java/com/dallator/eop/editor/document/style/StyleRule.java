package com.dallator.eop.editor.document.style;

import com.dallator.eop.editor.util.ElementList;

import java.util.Enumeration;

/**
 * A rule's specificity is the sum of its selectors' specificities, computed once in the
 * constructor; later changes to the selector list do not update it.
 */
public class StyleRule {

	/** A sequence of simple selectors is stored here
	 *	rightmost simple selector goes at index 0
	 */
	protected ElementList selectors;
	
	protected DeclarationBlock style;
	
	protected int specificity = 0;
	
	/** Construct empty styleRule without a declaration block */
	public StyleRule() {
		selectors = new ElementList();
	}

	/** Rule triggered by a single simple selector */
	public StyleRule(Selector simpleSelector, DeclarationBlock style) {
		this();
		selectors.append(simpleSelector);
		specificity += simpleSelector.getSpecificity();
		// style declaration
		this.style = style;
		style.setParent(this);
	}	

	/** A rule can have a sequence of selectors as trigger */
	public StyleRule(ElementList triggerSelectors, DeclarationBlock style) {
		selectors = triggerSelectors;
		specificity = 0;
		Enumeration e = triggerSelectors.elements();
		while (e.hasMoreElements())
			specificity += ((Selector) e.nextElement()).getSpecificity();
		// style declaration
		this.style = style;
		style.setParent(this);
	}	
	
	/** Get a sequence of selectors, rightmost at first index 0 */
	public Enumeration getSelectorEnumeration() {
		return selectors.elements();
	}
	
	/**
	 * Returns null, not an empty array, when there are no selectors.
	 */
	public Selector[] getSelectorArray() {
		if (selectors.size() == 0)
			return null;
		Selector[] s = new Selector[selectors.size()];
		Enumeration e = selectors.elements();
		int i = 0;
		while (e.hasMoreElements())
			s[i++] = (Selector) e.nextElement();
		return s;
	}
	
	public ElementList getSelectors() {
		return selectors;
	}
	
	public Selector getSelector(int index) {
		return (Selector) selectors.get(index);
	}
	
	public int getSelectorCount()	{
		return selectors.size();
	}
	
	/** Get element name of rightmost simple selector */
	public String getElementName() {
		if (selectors.size() == 0) return null;
		return ((Selector) selectors.get(0)).getElementName();
	}
	
	public void setStyle(DeclarationBlock style) {
		this.style = style;
		if (style != null) style.setParent(this);
	}
	
	public DeclarationBlock getStyle() {
		return style;
	}
	
	public int getSpecificity() {
		return specificity;
	}
	
	/** Check if all simple selectors of this rule match the given selectors */
	public boolean matches(ElementList selectorList) {
		if (selectors == null) {
			if (selectorList == null)
				return true;
			return false;
		} else if (selectorList == null) {
			return false;
		}
		if (selectorList.size() != selectors.size()) {
			return false;
		}
		
		Enumeration e = selectorList.elements();
		Selector simple;
		int i = 0;
		while(e.hasMoreElements()) {
			simple = (Selector) e.nextElement();
			if (!((Selector)selectors.get(i++)).matches(simple))
				return false;
		}
		return true;
	}

	/** Check if all selectors of this rule match all selectors of checked rule */
	public boolean matches(StyleRule s) {
		return matches(s.getSelectors());
	}

	/**
	 * Walks backwards so the text reads left to right as in CSS source, with a trailing space.
	 */
	public String getSelectorText()	{
		int i;
		StringBuffer text = new StringBuffer();
		for (i = selectors.size()-1; i >= 0; i--)	{
			text.append(selectors.get(i));
			text.append(" ");
		}
		return text.toString();	
	}
	
	public String toString()	{
		StringBuffer text = new StringBuffer();
		int i;
		for (i = selectors.size()-1; i >= 0; i--)	{
			text.append(selectors.get(i));
			text.append(" ");
		}
		text.append("{ ");
		// The indent equals the length of the selector text plus "{ ".
		if (style != null) text.append(style.formatWithIndent(text.length()));
		text.append(" }");
		return text.toString();	
	}
}
