/*
 * TextNode that reports NodeType.GROUP; the no-argument form builds it with char 0 and no owner.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.Node;

public class TextElement
        extends TextNode {
    public TextElement() {
        this((char) 0, null);
    }

    public TextElement(char symbol, Node owner) {
        super(symbol, owner);
    }

    public NodeType getNodeType() {
        return NodeType.GROUP;
    }
}
