package com.dallator.eop.editor.document.attributes;

import com.dallator.eop.editor.util.LinkedObjectList;

import java.util.Enumeration;

/**
 * A container class for a list simple selectors.
 */
public class Selector {

    /**
     * Specificity is summed from the simple selectors at construction. Changes made later through
     * getSimpleSelectorList do not update it.
     */
    protected LinkedObjectList simpleSelectors;
    protected Rule style;
    protected int specificity = 0;

    /**
     * Initializes simpleSelectors to a new list
     */
    public Selector() {
        simpleSelectors = new LinkedObjectList();
    }

    /**
     * Create a new instance of Selector
     *
     * @param ss SimpleSelector
     * @param style Rule
     */
    public Selector(SimpleSelector ss, Rule style) {
        // this() creates the list before the first append.
        this();
        simpleSelectors.append(ss);
        specificity += ss.getSpecificity();
        this.style = style;
        // style must be non-null here. The back link makes style.getSelector() return this
        // selector.
        style.setSelector(this);
    }

    /**
     * Create a new instance of Selector
     *
     * @param vec LinkedObjectList
     * @param style Rule
     */
    public Selector(LinkedObjectList vec, Rule style) {
        // The caller's list is used as is, not copied.
        simpleSelectors = vec;
        this.specificity = 0;
        for (Enumeration e = vec.elements(); e.hasMoreElements(); )
            specificity += ( (SimpleSelector) e.nextElement()).getSpecificity();
        this.style = style;
        style.setSelector(this);
    }

    /**
     * This method is used to show a list of all simple selectors associated
     * with this rule.
     *
     * @return Enumeration
     */
    public Enumeration enumerateSimpleSelectors() {
        return simpleSelectors.elements();
    }

    /**
     * This method is used to show a list of all simple selectors in an array
     * associated with this rule.
     *
     * @return SimpleSelector[]
     */
    public SimpleSelector[] getSimpleSelectorArray() {
        // Returns null, not an empty array, when there are no simple selectors.
        if (simpleSelectors.getSize() == 0)
            return null;

        SimpleSelector[] ret = new SimpleSelector[simpleSelectors.getSize()];
        int nIndex = 0;
        for (Enumeration e = simpleSelectors.elements(); e.hasMoreElements(); )
            ret[nIndex++] = (SimpleSelector) e.nextElement();
        return ret;
    }

    public LinkedObjectList getSimpleSelectorList() {
        return simpleSelectors;
    }

    /**
     * This method is used to get a simple selector
     *
     * @param nIndex in
     * @return SimpleSelector
     */
    public SimpleSelector getSimpleSelectorAt(int nIndex) {
        return (SimpleSelector) simpleSelectors.elementAt(nIndex);
    }

    /**
     * This method is used to enumerate the current number of simple selectors
     *
     * @return int
     */
    public int getSimpleSelectorCount() {
        return simpleSelectors.getSize();
    }

    /**
     * Get the element name of the first simple selector in the list
     *
     * @return String
     */
    public String getElementName() {
        // Index 0 is printed last by getSelectorText, so this is the name of the rightmost simple
        // selector in the text.
        if (simpleSelectors.getSize() == 0)
            return null;
        return ( (SimpleSelector) simpleSelectors.elementAt(0)).getElementName();
    }

    /**
     * This method is used to associate a document style attribute with this
     * selector.
     *
     * @param style in
     */
    public void setStyle(Rule style) {
        this.style = style;
        if (this.style != null) {
            this.style.setSelector(this);
        }
    }

    /**
     * Returns the style (Rule) associated with this selector.
     *
     * @return Rule
     */
    public Rule getStyle() {
        return style;
    }

    /**
     * Returns the specificity of this selector.
     *
     * @return int
     */
    public int getSpecificity() {
        return specificity;
    }

    /**
     * This method is used to compare to selectors and determine if they match.
     * Note, because the order of the simple selectors is significant, both
     * selectors must have the same size. We perform a straight sequential
     * comparison of the elements in both enumerations.
     *
     * @param othervec in
     * @return boolean
     */
    public boolean matchesSimpleSelectors(LinkedObjectList othervec) {
        // Two null lists count as a match.
        if (simpleSelectors == null) {
            if (othervec == null)
                return true;
            else
                return false;
        }
        if (othervec == null)
            return false;
        if (othervec.getSize() != simpleSelectors.getSize())
            return false;

        int nIndex = 0;
        boolean match = true;
        // Compares position by position and stops at the first mismatch. The sizes are already
        // equal, so elementAt stays in range.
        for (Enumeration e = othervec.elements();
             e.hasMoreElements() && match; ) {
            SimpleSelector ss = (SimpleSelector) simpleSelectors.elementAt(nIndex++);
            if (!ss.matches( (SimpleSelector) e.nextElement()))
                match = false;
        }
        return match;
    }

    /**
     * This method is used to compare two selectors and determine if they match.
     * Note, because the order of the simple selectors is significant, both
     * selectors must have the same size. We perform a straight sequential
     * comparison of the elements in both enumerations.
     *
     * @param other in
     * @return boolean
     */
    public boolean matchesSelector(Selector other) {
        return matchesSimpleSelectors(other.getSimpleSelectorList());
    }

    /**
     * This method returns selector text.
     *
     * @return String
     */
    public String getSelectorText() {
        StringBuffer buf = new StringBuffer();
        // The list is printed from its last element to its first, so it holds simple selectors in
        // reverse text order. Each one is followed by a space, e.g. "div p ".
        for (int i = simpleSelectors.getSize() - 1; i >= 0; i--) {
            buf.append(simpleSelectors.elementAt(i));
            buf.append(" ");
        }
        return buf.toString();
    }


    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = simpleSelectors.getSize() - 1; i >= 0; i--) {
            buf.append(simpleSelectors.elementAt(i));
            buf.append(" ");
        }
        buf.append("{ ");
        // The indent equals the length of the prefix already written, so properties after the
        // first line up under the first property after "{ ".
        buf.append(style.formatProperties(buf.length()));
        buf.append(" }");
        return buf.toString();
    }
}
