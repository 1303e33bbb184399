/*
 * Contract for a node giving its NodeType, a settable Object value, a clone and its Node.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.Node;

public interface DocumentNode2 {

    public NodeType getNodeType();

    public Object getValue();

    public void setValue(Object val);

    public Object clone();


    public Node getNode();

}
