package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;

import java.awt.Point;

/**
 * A <code>Node</code> that models the contents of an html anchor, i.e. &lt;a&gt; to &lt;/a&gt;.
 */
public class AnchorNode
	extends CharacterNode
{

	/**
	 * Creates a node without character.
	 */
	public AnchorNode()
	{
		// No character and no node.
		this('\0', null);
	}

	/**
	 * Create a node without an underlying href.
	 *
	 * @param fixedValue
	 * 			the value
	 * @param node
	 * 			the node
	 */
	public AnchorNode (char fixedValue, TreeNode2 node)
	{
		this (fixedValue, node, null);
	}

	/**
	 * Creates a node; the href is not used.
	 *
	 * @param fixedValue
	 * 			the value
	 * @param node
	 * 			the node
	 * @param href the href
	 */
	public AnchorNode (char fixedValue, TreeNode2 node, String href) {
		this (fixedValue, node, href, null, null, null);
	}

	/**
	 * Creates a node with the character and node of the given node;
	 * the other arguments are not used.
	 *
	 * @param currentNode
	 * 			the old node
	 * @param href the href
	 * @param name the anchor name
	 * @param oldPrevious
	 * 			the old previous node
	 * @param oldNext
	 * 			the old next node
	 */
	public AnchorNode (CharacterNode currentNode, String href, String name, AnchorNode oldPrevious, AnchorNode oldNext) {
		this (currentNode.getChar(), currentNode.getParent(), href, name, oldPrevious, oldNext);
	}

	/**
	 * Creates a node with the given character and node;
	 * the other arguments are not used.
	 *
	 * @param fixedValue
	 * 			the value
	 * @param node
	 * 			the node
	 * @param href the href
	 * @param name the anchor name or <code>null</code>
	 * @param oldPrevious
	 * 			the old previous node
	 * @param oldNext
	 * 			the old next node
	 */
	public AnchorNode (char fixedValue, TreeNode2 node, String href, String name, AnchorNode oldPrevious, AnchorNode oldNext) {

		super (fixedValue, node);
	}

	/**
	 * Returns the node kind.
	 *
	 * @return the kind
	 */
	@Override
	public NodeKind getNodeKind() {
		return NodeKind.LINK_TEXT;
	}

	/**
	 * Gets the anchor element.
	 *
	 * @return the anchor element
	 */
	public HtmlElement getAnchorElement() {
		// The anchor element is this node's element or its nearest "a" ancestor.
		return ((HtmlElement) getParent()).findSelfOrAncestor("a");
	}

	/**
	 * Simple convenience method to update the <code>HREF</code> attribute.
	 *
	 * @param href the scheme-qualified URL
	 */
	public void setHref (String href) {
		// All attribute helpers act on the attribute set of the "a" child element.
		getAttributes().setProperty ("href", href);
	}

	/**
	 * Simple convenience method to get the <code>HREF</code> attribute.
	 *
	 * @return the href attribute
	 */
	public String getHref() {
		return getAttributes().getProperty("href");
	}

	/**
	 * Simple convenience method to update the <code>NAME</code> attribute.
	 *
	 * @param name the anchor name
	 */
	public void setName (String name) {
		getAttributes().setProperty ("name", name);
	}

	/**
	 * Returns the <code>ID</code> attribute, or the <code>NAME</code>
	 * attribute if there is no id.
	 *
	 * @return the name
	 */
	public String getAnchorName () {

		HtmlElement part = null;

		// A NullPointerException during lookup and a missing element both give null. Otherwise id
		// wins over name.
		try {
			part = getAnchorElement();
		} catch (NullPointerException npe) {
			return null;
		} finally {
			if (part == null)
				return null;
		}

		String value = part.getAttributes().getProperty("id");
		if (null == value) {
			value = part.getAttributes().getProperty("name");
		}
		return value;
	}

	/**
	 * Simple convenience method to update the <code>TARGET</code> attribute.
	 *
	 * @param target the target
	 */
	public void setTarget (String target) {
		getAttributes().setProperty ("target", target);
	}

	/**
	 * Simple convenience method to get the <code>TARGET</code> attribute.
	 *
	 * @return the target
	 */
	public String getTarget () {
		return getAttributes().getProperty("target");
	}

	/**
	 * Simple convenience method to update the <code>TITLE</code> attribute, the alternative text
	 * of the link.
	 *
	 * @param text the alternative text
	 */
	public void setAltText (String text) {
		getAttributes().setProperty ("title", text);
	}

	/**
	 * Simple convenience method to get the <code>TITLE</code> attribute.
	 *
	 * @return the alternative text
	 */
	public String getAltText () {
		return getAttributes().getProperty("title");
	}

	/**
	 * Sets the attributes on the link object.
	 */
	public void setElementAttributes(TagContext attrs) {
		// attrs must be an AttributeSet, or the cast fails.
		getAnchorElement().setAttributes ((AttributeSet) attrs);
	}

	/**
	 * Sets the given attribute.
	 *
	 * @param name the name
	 * @param value the value
	 */
	public void setAttribute(String name, String value) {
		getAttributes().setProperty (name, value);
	}

	/**
	 * Convenience method to get the <code>AttributeSet</code> of
	 * the anchor element. This is only simple delegated.
	 *
	 * @return the attributeset
	 */
	public AttributeSet getAttributes() {
		return getAnchorElement().getAttributes();
	}

	/**
	 * Syncs the attributes of the other anchor elements between start and end
	 * (inclusive) with those of the given anchor. An end of -1 takes the range
	 * from the position of the anchor.
	 */
	public static void setAnchorRange(DocumentEditor doc, AnchorNode anchor, int start, int end) {
		// The given anchor's own "a" element is never written.
		AttributeSet origAttrs = anchor.getAttributes();

		// With end == -1, the range comes from findLinkPoint at the anchor's position: x is the
		// start and y is the end.
		if (end == -1) {
			int offset = doc.indexOf(anchor);
			Point sel = DocumentUtils.findLinkPoint(offset, doc);

			start = sel.x;
			end = sel.y;
		}

		HtmlElement anchorElement = anchor.getAnchorElement();
		// The character at start must lie in an "a" element.
		HtmlElement origFE = ((HtmlElement) doc.getChar(start).getParent()).findSelfOrAncestor("a");
		HtmlElement nextFE;

		if (origFE != anchorElement) {
			AttributeSet.copyAttributes(origFE.getAttributes(), origAttrs);
		}

		for (int i = start + 1; i <= end; i++) { // note: inclusive here
			nextFE = ((HtmlElement) doc.getChar(i).getParent()).findSelfOrAncestor("a");

			// Copying happens only when the "a" element changes from the previous character, so a
			// run of characters sharing one element is handled once. Example: if 10 and 11 share
			// one element and 12 has another, two copies are made.
			if (nextFE != origFE) {
				origFE = nextFE;

				if (origFE != anchorElement) {
					AttributeSet.copyAttributes(origFE.getAttributes(),
							origAttrs);
				}
			}
		}
	}
}
