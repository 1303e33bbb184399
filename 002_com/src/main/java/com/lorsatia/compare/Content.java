package com.lorsatia.compare;

/**
 * A node of a compared document: an element, an attribute or a text.
 */
public interface Content {

	/** Describes the node's document. */
	public String getValue();

	/** Describes the given node of the same document. */
	public String lookupValue(Content node);

	/** True for an element. */
	public boolean isContainer();

	/** True for a node that holds no other nodes. */
	public boolean isLeaf();

	/** True if the node can be paired with the given one. */
	public boolean hasSameName(Content node);
}
