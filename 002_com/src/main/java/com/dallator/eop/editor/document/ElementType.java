/*
 * Defines a fixed set of element type constants as distinct instances compared by identity, in the
 * manner of an enum; toString maps each constant to a readable label.
 */
package com.dallator.eop.editor.document;

public class ElementType {

    /**
     * Each constant is a separate instance with no name or ordinal field, so code tells types
     * apart only with ==.
     */
    public static final ElementType TEXT = new ElementType();

    public static final ElementType IMAGE = new ElementType();

    public static final ElementType UNSUPPORTED_TAG = new ElementType();

    public static final ElementType DUMMY = new ElementType();

    public static final ElementType LINK_TEXT = new ElementType();

    public static final ElementType LINK_IMAGE = new ElementType();

    public static final ElementType HARD_RULER = new ElementType();

    public static final ElementType CUSTOM_TAG = new ElementType();

    public static final ElementType PLUGIN_ENTITY = new ElementType();

    public String toString() {
        String out = null;
        if (this == TEXT) {
            out = "text";
        } else if (this == IMAGE) {
            out = "image";
        } else if (this == UNSUPPORTED_TAG) {
            out = "unsupptorted tag";
        } else if (this == DUMMY) {
            out = "dummy";
        } else if (this == LINK_TEXT) {
            out = "link text";
        } else if (this == LINK_IMAGE) {
            out = "link image";
        } else if (this == HARD_RULER) {
            out = "hard ruler";
        } else if (this == CUSTOM_TAG) {
            out = "custom tag";
        } else if (this == PLUGIN_ENTITY) {
            out = "plugin entity";
        } else {
            // Reached only for an instance other than the nine constants, which the implicit
            // public constructor allows.
            out = "unknown";
        }
        return out;
    }
}
