/*
 * Holds a set of style name/value pairs, kept by the AttributeTable it extends, and turns them
 * into "name: value;" text, along with important and read-only flags and a link to the owning
 * StyleRule. Both formatters walk getAttributeNames() and look up each value with getAttribute.
 * The compact flag decides whether pairs are separated by CRLF line breaks or stay on one line.
 */
package com.dallator.eop.editor.document.style;

import com.dallator.eop.editor.document.AttributeTable;

import java.util.Enumeration;

public class DeclarationBlock extends AttributeTable {

    /**
     * When true, both formatters leave out the CRLF between pairs, so every pair lands on a single
     * line.
     */
    private boolean compact = false;

    private boolean readOnly = false;

    private boolean important = false;

    private StyleRule parent = null;

    public DeclarationBlock() {
        compact = false;
    }

    public DeclarationBlock(boolean comp) {
        compact = comp;
    }

    public void setImportant(boolean flag) {
        important = flag;
    }

    public boolean getImportant() {
        return important;
    }

    public void setReadOnly(boolean ro) {
        readOnly = ro;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    /**
     * Package-private, so only classes in this style package can attach the block to its rule.
     */
    void setParent(StyleRule parent) {
        this.parent = parent;
    }

    public StyleRule getParent() {
        return parent;
    }

    public String formatWithIndent(int indent) {
        StringBuffer str = new StringBuffer();
        String ind;
        StringBuffer iStr = new StringBuffer();
        String useName;

        // Builds a string of indent spaces; zero or a negative indent gives an empty prefix.
        for (int i = 0; i < indent; i++)
            iStr.append(" ");
        ind = iStr.toString();

        Enumeration names = getAttributeNames();
        boolean first = true;
        while (names.hasMoreElements()) {
            useName = (String) names.nextElement();
            // The first pair is not indented and each later pair is, so with indent 2 the output
            // reads "color: red; \r\n  width: 1; ".
            if (!first)
                str.append(ind);
            else
                first = false;
            str.append(useName);
            str.append(": ");
            str.append(getAttribute(useName));
            str.append("; ");

            // The break goes only between pairs, while every pair, the last included, still ends
            // with "; ".
            if (names.hasMoreElements() && !compact)
                str.append("\r\n");
        }

        return str.toString();
    }

    public String toString() {
        StringBuffer str = new StringBuffer();
        String useName;

        Enumeration names = getAttributeNames();
        while (names.hasMoreElements()) {
            useName = (String) names.nextElement();
            str.append(useName);
            str.append(": ");
            str.append(getAttribute(useName));
            // Unlike formatWithIndent, the separator is written only between pairs, so the last
            // value has no trailing semicolon and an empty table gives "".
            if (names.hasMoreElements()) {
                str.append("; ");
                if (!compact)
                    str.append("\r\n");
            }
        }
        return str.toString();
    }
}
