package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.dom.TreeNode2;

/**
 * Plain character element.
 *
 */
public class CharElement extends BaseElement {

    /**
     * Standard constructor.
     */
    public CharElement() {
        // Symbol 0 with no attributes node.
        this((char) 0, null);
    }

    /**
     * Full constructor.
     *
     * @param symbol the <code>symbol</code> value.
     * @param attributes The new attributes value
     */
    public CharElement(char symbol, TreeNode2 attributes) {
        // Kind is always CHARACTER, whatever the symbol.
        super(symbol, attributes);
    }

    /**
     * Returns the kind of this element.
     *
     * @return the character kind
     */
    public CharType getKind() {
        return CharType.CHARACTER;
    }
}
