/*
 * Models one step of a selector: element name, id, class names, pseudo-classes, attribute
 * conditions, a combinator linking it to the previous step, and a specificity count. The lists are
 * created lazily on the first add. Until then the enumerate and array methods return null and the
 * count methods return 0. matches tests whether two steps are built the same, not whether an
 * element fits; Selector compares whole selectors step by step with it. toString writes CSS-like
 * text, with the combinator first.
 */
package com.dallator.eop.editor.document.attributes;

import com.dallator.eop.editor.util.LinkedObjectList;

import java.util.Enumeration;

public class SimpleSelector
{
    /**
     * Combinator codes; with NONE, toString writes nothing before the element name.
     */
    public static final byte NONE = 0;
    public static final byte DESCENDANT = 1;
    public static final byte CHILD = 2;
    public static final byte ADJACENT_SIBLING = 3;

    protected String elementId;
    protected LinkedObjectList classNames = null;
    protected LinkedObjectList attributes = null;
    protected String elementName;
    protected byte combinator = NONE;
    protected LinkedObjectList pseudoClasses = null;
    /**
     * Only the name constructor, setElementName and addSpecificity change this value. Adding class
     * names, an id, pseudo-classes or attributes leaves it alone, so callers must add their weight
     * through addSpecificity. Selector sums these values.
     */
    protected int specificity = 0;

    public SimpleSelector()
    {
        //Empty
    }

    /**
     * A null name becomes "*" with specificity 0; a real name such as "div" gives specificity 1.
     */
    public SimpleSelector(String elementName)
    {
        if (elementName == null)
            this.elementName = "*";
        else
        {
            this.elementName = elementName;
            this.specificity = 1;
        }
    }

    /**
     * Setting a name where there was none adds 1 to specificity, and clearing it subtracts 1.
     * Replacing one name with another leaves the count unchanged, and the stored name is only
     * swapped when the two differ ignoring case, so setting "DIV" over "div" keeps "div". Stored
     * names are trimmed.
     */
    public void setElementName(String elementName)
    {
        if (this.elementName == null && elementName != null)
        {
            specificity++;
            this.elementName = elementName.trim();
        }
        else if (this.elementName != null && elementName == null)
        {
            specificity--;
            this.elementName = null;
        }
        else if (elementName != null)
        {
            if (!this.elementName.equalsIgnoreCase(elementName.trim()))
                this.elementName = elementName.trim();
        }
    }

    public String getElementName()
    {
        return elementName;
    }

    public void addClassName(String className)
    {
        if (classNames == null)
            classNames = new LinkedObjectList();
        classNames.append(className);
    }

    /**
     * This method is used to enumerate through a list of class names
     * associated with this selector. If this is the only element of a
     * selector, it may match any element with one of the class names
     * specified. If it is used by conjunction with another selector element,
     * then it perform a refinement with that class names associated with that
     * selector.
     *
     * @return Enumeration
     */
    public Enumeration enumerateClassNames()
    {
        // Returns null rather than an empty enumeration when no class was ever added, so callers
        // must check.
        if (classNames == null)
            return null;
        return classNames.elements();
    }

    /**
     * Returns an array of class names
     *
     * @return String[]
     */
    public String[] getClassNames()
    {
        // Returns null, not an empty array, when there are no class names; getAttributes and
        // getPseudoClasses follow the same rule.
        if (classNames == null || classNames.getSize() == 0)
            return null;

        String[] ret = new String[classNames.getSize()];
        int nIndex = 0;
        for (Enumeration e = classNames.elements(); e.hasMoreElements(); )
            ret[nIndex++] = (String) e.nextElement();
        return ret;
    }

    /**
     * Get the last class name added.
     *
     * @return String
     */
    public String getFirstClassName()
    {
        if (classNames == null || classNames.getSize() == 0)
            return null;
        return (String) classNames.getLast();
    }

    public int getClassNameCount()
    {
        if (classNames == null)
            return 0;
        return classNames.getSize();
    }

    public void addAttribute(AttributeCondition attribute)
    {
        if (attributes == null)
            attributes = new LinkedObjectList();
        attributes.append(attribute);
    }


    /**
     * This method is used to enumerate through a list of attribute
     * associated with this selector. If this is the only element of a
     * selector, it may match elements with any of the attributes
     * specified. If it is used by conjunction with another selector element,
     * then it perform a refinement using AttributeCondition class.
     *
     * @return Enumeration
     */
    public Enumeration enumerateAttributes()
    {
        if (attributes == null)
            return null;
        return attributes.elements();
    }

    /**
     * Returns an array of attributes
     *
     * @return AttributeCondition[]
     */
    public AttributeCondition[] getAttributes()
    {
        if (attributes != null && attributes.getSize() != 0)
        {
            AttributeCondition[] ret = new AttributeCondition[attributes.getSize()];
            int nIndex = 0;
            for (Enumeration e = attributes.elements(); e.hasMoreElements(); )
                ret[nIndex++] = (AttributeCondition) e.nextElement();
            return ret;
        }
        return null;
    }

    public int getAttributeCount()
    {
        if (attributes == null)
            return 0;
        return attributes.getSize();
    }

    public void addPseudoClass(String pseudoClass)
    {
        if (pseudoClasses == null)
            pseudoClasses = new LinkedObjectList();
        pseudoClasses.append(pseudoClass);
    }

    /**
     * Enumerate through pseudo-classes
     *
     * @return Enumeration
     */
    public Enumeration enumeratePseudoClasses()
    {
        if (pseudoClasses == null)
            return null;
        return pseudoClasses.elements();
    }

    /**
     * Returns an array of pseudo-classes.
     *
     * @return String[]
     */
    public String[] getPseudoClasses()
    {
        if (pseudoClasses == null || pseudoClasses.getSize() == 0)
            return null;

        String[] ret = new String[pseudoClasses.getSize()];
        int nIndex = 0;
        for (Enumeration e = pseudoClasses.elements(); e.hasMoreElements(); )
            ret[nIndex++] = (String) e.nextElement();
        return ret;
    }

    public int getPseudoClassCount()
    {
        if (pseudoClasses == null)
            return 0;
        return pseudoClasses.getSize();
    }

    public void setElementId(String elementId)
    {
        this.elementId = elementId;
    }

    public String getElementId()
    {
        return elementId;
    }

    public void setCombinator(byte combinator)
    {
        this.combinator = combinator;
    }

    public byte getCombinator()
    {
        return combinator;
    }

    /**
     * Adds to the current value rather than replacing it, so repeated calls accumulate.
     */
    public void addSpecificity(int specificity)
    {
        this.specificity += specificity;
    }

    public int getSpecificity()
    {
        return specificity;
    }

    /**
     * The checks run in order: element name ignoring case (a null name only matches null), exact
     * combinator, id ignoring case with null matching null, then pseudo-classes, class names and
     * attributes. The first difference returns false.
     */
    public boolean matches(SimpleSelector other)
    {
        // Check name first
        if (other.getElementName() == null ? elementName != null : !other.getElementName().equalsIgnoreCase(elementName))
            return false;

        // Check combinator second
        if (other.getCombinator() != combinator)
            return false;

        // Then id
        if (elementId != null)
        {
            if (other.getElementId() == null || !elementId.equalsIgnoreCase(other.getElementId()))
                return false;
        }
        else if (other.getElementId() != null)
            return false;

        // Then pseudo-classes
        if (pseudoClasses != null)
        {
            boolean bmatch = true;

            if (other.getPseudoClassCount() == 0)
                return false; // Selector that doesn't have pseudo-classes cannot match one that does

            // Counts must be equal, and each of the other's pseudo-classes must appear here,
            // ignoring case; order is free, so [hover, focus] matches [FOCUS, hover]. Only the
            // other's items are looked up, so this [a, b] against the other's [a, a] also matches.
            if (pseudoClasses.getSize() != other.getPseudoClassCount())
                return false;

            for (Enumeration e1 = other.enumeratePseudoClasses(); e1.hasMoreElements() && bmatch; )
            {
                boolean bfound = false;
                String otherPseudoClass = (String) e1.nextElement();
                int n1 = pseudoClasses.getSize();
                for (int n = 0; n < n1 && !bfound; n++)
                {
                    String pseudoClass = (String) pseudoClasses.elementAt(n);
                    if (pseudoClass.equalsIgnoreCase(otherPseudoClass))
                        bfound = true;
                }
                if (!bfound)
                    bmatch = false;
            }

            if (!bmatch)
                return false;
        }
        else if (other.getPseudoClassCount() > 0)
            return false;

        // Then class names
        if (classNames != null)
        {
            boolean bmatch = true;

            if (other.getClassNameCount() == 0)
                return false; // Selector that doesn't have class names cannot match one that does

            // Same rule as for pseudo-classes: equal counts, and each of the other's class names
            // must be found here ignoring case, in any order.
            if (classNames.getSize() != other.getClassNameCount())
                return false;

            for (Enumeration e3 = other.enumerateClassNames(); e3.hasMoreElements() && bmatch; )
            {
                boolean bfound = false;
                String otherClassName = (String) e3.nextElement();
                int n1 = classNames.getSize();
                for (int n = 0; n < n1 && !bfound; n++)
                {
                    String className = (String) classNames.elementAt(n);
                    if (className.equalsIgnoreCase(otherClassName))
                        bfound = true;
                }
                if (!bfound)
                    bmatch = false;
            }

            if (!bmatch)
                return false;
        }
        else if (other.getClassNameCount() > 0)
            return false;

        // Then attributes
        if (attributes != null)
        {
            boolean bmatch = true;

            if (other.getAttributeCount() == 0)
                return false; // Selector that doesn't have attributes cannot match one that does

            // Equal counts, then each of the other's conditions needs a counterpart here for which
            // AttributeCondition.matches holds, which requires the same operator, the name
            // ignoring case and the exact value.
            if (attributes.getSize() != other.getAttributeCount())
                return false;

            // All attribute conditions must match
            for (Enumeration e1 = other.enumerateAttributes(); e1.hasMoreElements() && bmatch; )
            {
                boolean bfound = false;
                AttributeCondition r1 = (AttributeCondition) e1.nextElement();
                int n1 = attributes.getSize();
                for (int n = 0; n < n1 && !bfound; n++)
                {
                    AttributeCondition r2 = (AttributeCondition) attributes.elementAt(n);
                    // Called on this selector's condition with the other's as argument.
                    if (r2.matches(r1))
                        bfound = true;
                }
                if (!bfound)
                    bmatch = false;
            }

            if (!bmatch)
                return false;
        }
        else if (other.getAttributeCount() > 0)
            return false;
        return true;
    }


    public String toString()
    {
        StringBuffer ret = new StringBuffer();
        // The combinator comes first, since it links this step to the one before; DESCENDANT is
        // just a space, and CHILD gives " > ".
        switch (combinator)
        {
            case DESCENDANT:
                ret.append(" ");
                break;
            case CHILD:
                ret.append(" > ");
                break;
            case ADJACENT_SIBLING:
                ret.append(" + ");
                break;
            default:
        }
        ret.append(elementName);

        Enumeration e;

        if (classNames != null && classNames.getSize() > 0)
        {
            for (e = classNames.elements(); e.hasMoreElements(); )
            {
                ret.append(".");
                ret.append( (String) e.nextElement());
            }
        }

        // A blank id is skipped. The output order is class names, id, pseudo-classes, then
        // attributes; e.g. a CHILD step gives " > p.note#main:hover[lang]".
        if (elementId != null && !elementId.trim().equalsIgnoreCase(""))
        {
            ret.append("#");
            ret.append(elementId);
        }

        if (pseudoClasses != null && pseudoClasses.getSize() > 0)
        {
            for (e = pseudoClasses.elements(); e.hasMoreElements(); )
            {
                ret.append(":");
                ret.append( (String) e.nextElement());
            }
        }

        if (attributes != null && attributes.getSize() > 0)
        {
            // Each condition supplies its own bracket form through AttributeCondition.toString.
            for (e = attributes.elements(); e.hasMoreElements(); )
                ret.append( (AttributeCondition) e.nextElement());
        }


        return ret.toString();
    }

}
