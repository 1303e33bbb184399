package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.Node2;

public class CharacterNode extends Token {

    /**
     * Creates a node for the character '\u0000' without a parent.
     */
    public CharacterNode() {
        this('\u0000', null);
    }

    /**
     * Creates a node for the given character and parent.
     */
    public CharacterNode(char c, Node2 parent) {
        super(c, parent);
    }

    /**
     * @return the kind of this node
     */
    public NodeKind getNodeKind() {
        return NodeKind.DUMMY;
    }


}
