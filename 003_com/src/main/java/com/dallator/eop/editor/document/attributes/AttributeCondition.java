/*
 * Represents one attribute test of a selector: an attribute name, an operator code and an optional
 * value. matches checks whether two conditions are identical, field by field. It does not test
 * them against an element; SimpleSelector.matches relies on it to compare the attribute lists of
 * two selectors. toString renders the condition in bracket form.
 */
package com.dallator.eop.editor.document.attributes;

public class AttributeCondition
{
    /**
     * NONE is the default operator; with it, toString prints only the name, even if a value has
     * been set.
     */
    public static final byte NONE = 0;
    public static final byte EQUALS = 1;
    public static final byte INCLUDES = 2;
    public static final byte DASH_MATCH = 3;

    protected String attributeName;
    protected byte operator = NONE;
    protected String attributeValue;

    public AttributeCondition()
    {
        //Empty
    }

    public AttributeCondition(String attributeName)
    {
        this.attributeName = attributeName;
    }

    public void setAttributeName(String attributeName)
    {
        this.attributeName = attributeName;
    }

    public void setOperator(byte operator)
    {
        this.operator = operator;
    }

    public void setAttributeValue(String attributeValue)
    {
        this.attributeValue = attributeValue;
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    public byte getOperator()
    {
        return operator;
    }

    public String getAttributeValue()
    {
        return attributeValue;
    }

    public boolean matches(AttributeCondition other)
    {
        // Operators must be identical, so EQUALS against INCLUDES fails even when the names and
        // values agree.
        if (operator != other.getOperator())
            return false;

        // If both attributes are SPECIFIED, we must match
        if (attributeName != null)
        {
            // Names compare ignoring case, so "Href" matches "href"; a null name matches only
            // another null name.
            if (other.getAttributeName() == null || !attributeName.equalsIgnoreCase(other.getAttributeName()))
                return false;
        }
        else if (other.getAttributeName() != null)
            return false;

        // If both values are SPECIFIED, we must match
        if (attributeValue != null)
        {
            // Unlike names, values compare case-sensitively: "Foo" and "foo" differ, and null
            // matches only null.
            if (other.getAttributeValue() == null || !attributeValue.equals(other.getAttributeValue()))
                return false;
        }
        else if (other.getAttributeValue() != null)
            return false;

        return true;
    }

    public String toString()
    {
        StringBuffer ret = new StringBuffer();
        ret.append("[");
        if (attributeName != null)
            ret.append(attributeName);
        // The operator and value are printed only when both are set; e.g. name lang, DASH_MATCH
        // and value en give [lang|="en"]. A code outside the three known ones still prints the
        // quoted value, with no operator sign.
        if (operator != NONE && attributeValue != null)
        {
            switch (operator)
            {
                case EQUALS:
                    ret.append("=");
                    break;
                case INCLUDES:
                    ret.append("~=");
                    break;
                case DASH_MATCH:
                    ret.append("|=");
                    break;
                default:
            }
            ret.append("\"" + attributeValue + "\"");
        }
        ret.append("]");
        return ret.toString();
    }
}
