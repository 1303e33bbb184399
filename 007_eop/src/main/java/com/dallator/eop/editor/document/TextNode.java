/*
 * Pairs a single character with the document node that holds its attributes; getContent casts that
 * node to HtmlElement, so it must be non-null and of that type. ImageNode extends this class and
 * reports BLOCK instead of TEXT. clone is shallow, so copies share the same attributes node.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;

public class TextNode implements DocumentNode2, Cloneable {
	
	protected char			ch;
	protected Node 			attributes;

	public TextNode() {
		this('\0', null);
	}
	
	public TextNode(char ch, Node attributes) {
		this.ch = ch;
		this.attributes = attributes;	
	}
	
	public Object clone() {
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this branch is not reached in practice, and null
			// is only the required fallback.
			return null;
		}
	}

	public NodeType getNodeType() {
		return NodeType.TEXT;
	}
	public char getChar() {
		return ch;
	}
	
	public void setChar(char ch) {
		this.ch = ch;
	}
	
	public void setData(Object data) {
		
	} 	
	
	public Object getContent() {
		return ((HtmlElement)attributes).getContent();
	}
	
	public void release() {
		
	}
	
    public void setAttributes(Node attributes) {
        this.attributes = attributes;
    }
            
	public Node getAttributes() {
		return attributes;
	}
}
