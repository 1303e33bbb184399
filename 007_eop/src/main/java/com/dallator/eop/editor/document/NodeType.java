/*
 * Each constant is a separate instance with no fields, so node kinds are told apart only by
 * reference identity, as the == tests in DocumentWordParser do.
 */
package com.dallator.eop.editor.document;

/**
 * Used to define a TextNode's type
 */
public class NodeType {
    public static final NodeType TEXT = new NodeType();
    public static final NodeType BLOCK = new NodeType();
    public static final NodeType ELEMENT = new NodeType();
    public static final NodeType GROUP = new NodeType();
    public static final NodeType ANCHOR = new NodeType();
    public static final NodeType ATTRIBUTE = new NodeType();
    public static final NodeType ROOT = new NodeType();
    public static final NodeType CHAR = new NodeType();
}
