/*
 * Models one step of a CSS-style selector: an element name, an id, classes, pseudo-classes,
 * attribute selectors and the combinator that joins this step to the one before it. The three
 * lists start as null and are created on the first add, so their getters return null, or 0 for the
 * counts, until something has been added. Specificity is a plain counter that only the name
 * constructor, setElementName and addSpecificity change; adding classes, an id or attributes
 * leaves it alone. matches tests whether two steps are structurally the same, and toString writes
 * the step back out as selector text.
 */
package com.dallator.eop.editor.document.style;

import com.dallator.eop.editor.util.ElementList;

import java.util.Enumeration;

public class Selector2 {

    /**
     * Combinator codes stored in combinator; toString turns them into " ", " > " or " + ", and
     * NO_COMBINATOR adds nothing.
     */
    public static final byte NO_COMBINATOR = 0;

    public static final byte DESCENDANT_COMBINATOR = 1;

    public static final byte CHILD_COMBINATOR = 2;

    public static final byte ADJACENT_COMBINATOR = 3;

    protected String elementId;

    protected ElementList classNames = null;

    protected ElementList attributes = null;

    protected String elementName;

    protected byte combinator = NO_COMBINATOR;

    protected ElementList pseudoClasses = null;

    /**
     * Changed only by the name constructor, setElementName and addSpecificity, and not compared by
     * matches.
     */
    protected int specificity = 0;

    /**
     * Leaves elementName null, which setElementName treats as having no name, unlike the "*" set
     * by the other constructor.
     */
    public Selector2() {
    }

    public Selector2(String name) {
        // A null name becomes the wildcard "*" with specificity 0, and a real name counts as 1.
        if (name == null) {
            elementName = "*";
        } else {
            elementName = name;
            specificity = 1;
        }
    }

    public void setElementName(String name) {
        // Null to a name adds 1 and a name to null takes 1 away. Replacing one name with another
        // leaves the count as it is, so new Selector2(null) followed by setElementName("div")
        // keeps specificity 0.
        if (elementName == null && name != null) {
            specificity++;
            elementName = name.trim();
        } else if (elementName != null && name == null) {
            specificity--;
            elementName = null;
        } else if (name != null && !elementName.equalsIgnoreCase(name.trim()))
            elementName = name.trim();
    }

    public String getElementName() {
        return elementName;
    }

    public void addClass(String cls) {
        // Created on first use, so a selector that never gets a class keeps classNames null.
        if (classNames == null) {
            classNames = new ElementList();
        }

        classNames.append5(cls);
    }

    public Enumeration getClassEnumeration() {
        // Returns null rather than an empty enumeration, so callers must check before looping.
        if (classNames == null)
            return null;

        return classNames.elements();
    }

    public String[] getClassNames() {
        String[] retVal;
        Enumeration en;
        int curInd = 0;

        // Returns null instead of an empty array; otherwise it copies the names in enumeration
        // order.
        if ((classNames == null) || (classNames.size() == 0))
            return null;

        retVal = new String[classNames.size()];
        en = classNames.elements();
        while (en.hasMoreElements()) {
            retVal[curInd++] = (String) en.nextElement();
        }

        return retVal;
    }

    public String getFirstClass() {
        if ((classNames == null) || (classNames.size() == 0))
            return null;

        // Returns the class added first, or null when there is none.
        return (String) classNames.get(0);
    }

    public int classCount() {
        if (classNames == null)
            return 0;

        return classNames.size();
    }

    public void addAttribute(AttributeSelector attr) {
        if (attributes == null) {
            attributes = new ElementList();
        }

        attributes.append5(attr);
    }

    public Enumeration getAttributeEnumeration() {
        if (attributes == null)
            return null;

        return attributes.elements();
    }

    public AttributeSelector[] getAttributeArray() {
        AttributeSelector[] retVal;
        Enumeration en;
        int curInd = 0;

        // Same null-for-none rule as getClassNames.
        if ((attributes == null) || (attributes.size() == 0))
            return null;

        retVal = new AttributeSelector[attributes.size()];
        en = attributes.elements();
        while (en.hasMoreElements()) {
            retVal[curInd++] = (AttributeSelector) en.nextElement();
        }

        return retVal;

    }

    public int attributeCount() {
        if (attributes == null)
            return 0;

        return attributes.size();
    }

    public void addPseudoClass(String cls) {
        if (pseudoClasses == null) {
            pseudoClasses = new ElementList();
        }

        pseudoClasses.append5(cls);
    }

    public Enumeration getPseudoClassEnumeration() {
        if (pseudoClasses == null)
            return null;

        return pseudoClasses.elements();
    }

    public String[] getPseudoClassNames() {
        String[] retVal;
        Enumeration en;
        int curInd = 0;
        // Same null-for-none rule as getClassNames.
        if ((pseudoClasses == null) || (pseudoClasses.size() == 0))
            return null;

        retVal = new String[pseudoClasses.size()];
        en = pseudoClasses.elements();
        while (en.hasMoreElements()) {
            retVal[curInd++] = (String) en.nextElement();
        }

        return retVal;
    }

    public int pseudoClassCount() {
        if (pseudoClasses == null)
            return 0;

        return pseudoClasses.size();
    }

    public void setElementId(String id) {
        elementId = id;
    }

    public String getElementId() {
        return elementId;
    }

    public void setCombinator(byte comb) {
        combinator = comb;
    }

    public byte getCombinator() {
        return combinator;
    }

    /**
     * Lets callers add weight, for example for classes or ids, which the add methods here do not
     * count themselves.
     */
    public void addSpecificity(int amount) {
        specificity += amount;
    }

    public int getSpecificity() {
        return specificity;
    }

    // Returns true if the given selector has the same name,
    // combinator, id, pseudo classes, classes and attributes.
    public boolean matches(Selector2 compareTo) {
        // Check the element name. A missing name matches only a missing name.
        if (compareTo.getElementName() == null ? elementName != null : !compareTo.getElementName().equalsIgnoreCase(elementName))
            return false;

        // Combinators must be the same exact byte code.
        if (compareTo.getCombinator() != combinator)
            return false;

        // If we have an element id, check to see if it
        // matches.
        if (elementId != null) {
            if (compareTo.getElementId() == null)
                return false;
            else {
                // Ids are compared ignoring case, and an id on only one side fails the match.
                if (!elementId.equalsIgnoreCase(compareTo.getElementId()))
                    return false;
            }
        } else {
            // We have no element id. If our compareTo
            // has one, we can't be that specific.
            if (compareTo.getElementId() != null)
                return false;
        }

        // If we have any pseudo classes, check them
        // against the compareTo list. Both lists must
        // have the same size and every pseudo class of
        // compareTo must be one of ours.
        if (pseudoClasses != null) {
            // Our list exists only after an add, so it has at least one entry, and an empty
            // compareTo list rejects at once.
            if (compareTo.pseudoClassCount() == 0)
                return false;
            if (pseudoClasses.size() != compareTo.pseudoClassCount())
                return false;

            Enumeration en = compareTo.getPseudoClassEnumeration();
            boolean found;
            int len = pseudoClasses.size();
            int eInd;
            String curStr;

            while (en.hasMoreElements()) {
                found = false;
                curStr = (String) en.nextElement();
                // The scan stops at the first hit ignoring case, so order does not matter: our
                // [hover, visited] matches their [visited, hover].
                for (eInd = 0; (eInd < len) && !found; eInd++)
                    if (((String) pseudoClasses.get(eInd)).equalsIgnoreCase(curStr))
                        found = true;

                if (!found)
                    return false;
            }

        } else {
            // We have no pseudo classes. The compareTo
            // either means nothing (no PC's) or more
            // than we want (and thus isn't specific enough)
            if (compareTo.pseudoClassCount() > 0)
                return false;
        }

        // We should have the same classes in our class
        // list.
        if (classNames != null) {
            // The same size and membership rules as for pseudo-classes, applied to class names.
            if (compareTo.classCount() == 0)
                return false;
            if (classNames.size() != compareTo.classCount())
                return false;

            Enumeration en = compareTo.getClassEnumeration();
            boolean found;
            int len = classNames.size();
            int eInd;
            String curStr;

            while (en.hasMoreElements()) {
                found = false;
                curStr = (String) en.nextElement();
                for (eInd = 0; (eInd < len) && !found; eInd++)
                    if (((String) classNames.get(eInd)).equalsIgnoreCase(curStr))
                        found = true;

                if (!found)
                    return false;
            }

        } else {
            // We have no classes. If compareTo has
            // some, it means more than we want.
            if (compareTo.classCount() > 0)
                return false;
        }

        // Attributes must all match.
        if (attributes != null) {
            // Attribute selectors are paired through AttributeSelector.matches, called on our
            // entry with compareTo's entry as the argument.
            if (compareTo.attributeCount() == 0)
                return false;
            if (attributes.size() != compareTo.attributeCount())
                return false;

            Enumeration en = compareTo.getAttributeEnumeration();
            boolean found;
            int len = attributes.size();
            int eInd;
            AttributeSelector curSel;

            while (en.hasMoreElements()) {
                found = false;
                curSel = (AttributeSelector) en.nextElement();
                for (eInd = 0; (eInd < len) && !found; eInd++)
                    if (((AttributeSelector) attributes.get(eInd)).matches(curSel))
                        found = true;

                if (!found)
                    return false;
            }

        } else {
            if (compareTo.attributeCount() > 0)
                return false;
        }

        // Reached only when name, combinator, id, pseudo-classes, classes and attributes all
        // agree.
        return true;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();

        if (combinator != NO_COMBINATOR) {
            // A combinator byte outside the three known codes adds no text.
            switch (combinator) {
                case DESCENDANT_COMBINATOR:
                    buff.append(" ");
                    break;
                case ADJACENT_COMBINATOR:
                    buff.append(" + ");
                    break;
                case CHILD_COMBINATOR:
                    buff.append(" > ");
                    break;
            }
        }

        // The wildcard and a missing name are left out, so "*" with class "x" gives ".x".
        if (elementName != null && !elementName.equals("*"))
            buff.append(elementName);

        if (classNames != null && classNames.size() > 0) {
            Enumeration en = classNames.elements();
            while (en.hasMoreElements()) {
                buff.append(".");
                buff.append((String) en.nextElement());
            }
        }

        // Classes are written before the id, and a blank or whitespace-only id is skipped.
        if (elementId != null && !elementId.trim().equalsIgnoreCase("")) {
            buff.append("#");
            buff.append(elementId);
        }

        // Example: child combinator, name "p", class "note", pseudo-class "hover" gives " >
        // p.note:hover".
        if (pseudoClasses != null && pseudoClasses.size() > 0) {
            Enumeration en = pseudoClasses.elements();
            while (en.hasMoreElements()) {
                buff.append(":");
                buff.append((String) en.nextElement());
            }
        }

        if (attributes != null && attributes.size() > 0) {
            Enumeration en = attributes.elements();
            // Each attribute selector adds its own toString text directly, with no separator added
            // here.
            while (en.hasMoreElements())
                buff.append((AttributeSelector) en.nextElement());
        }

        return buff.toString();
    }

}
