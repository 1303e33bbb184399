package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;

/**
 * Represents an anchor.
 */
public class AnchorNode extends TextNode {
    /**
     * previous and next form a doubly linked chain. copyAttributesToRange treats each step along
     * the chain as one document position.
     */
    protected AnchorNode previous = null;
    protected AnchorNode next = null;

    /**
     * Creates an AnchorNode without character and attributes.
     */
    public AnchorNode() {
        // With a '\0' character and null attributes, lookups of the a element fail; only getName
        // handles that and returns null.
        this('\0', null);
    }

    /**
     *Creates an AnchorNode.
     *
     * @param ch  The character associated with this AnchorNode
     * @param attributes The Node of attributes associated with this AnchorNode
     */
    public AnchorNode(char ch, Node attributes) {
        this(ch, attributes, null);
    }

    /**
     * Creates an AnchorNode.
     *
     * @param ch      the char associated with this node
     * @param attributes    attributes associated with this node
     * @param linkAddress the link with this node should point to
     */
    public AnchorNode(char ch, Node attributes, String linkAddress) {
        this(ch, attributes, linkAddress, null, null, null);
    }

    /**
     * Creates an AnchorNode.
     *
     * @param textNode The TextNode to use as source for this new AnchorNode
     * @param linkAddress the link with this node should point to
     * @param target The target for this node
     * @param previous The previous node this node should point to
     * @param next The next node this node should point to
     */
    public AnchorNode(TextNode textNode, String linkAddress, String target, AnchorNode previous, AnchorNode next) {
        // Takes the character and attributes of the given TextNode; the TextNode itself is not
        // kept.
        this(textNode.ch, textNode.getAttributes(), linkAddress, target, previous, next);
    }

    /**
     * Creates an AnchorNode.
     *
     * @param ch the char associated with this node
     * @param attributes attributes associated with this node.
     * @param linkAddress the link with this node
     * @param target The target for this node
     * @param previous The previous node this node should point to
     * @param next The next node this node should point to
     */
    public AnchorNode(char ch, Node attributes, String linkAddress, String target, AnchorNode previous, AnchorNode next) {
        super(ch, attributes);

        // Links are set in both directions. Passing both neighbours splices this node between
        // them. Passing only one overwrites that neighbour's link without fixing the node it used
        // to point to.
        if (previous != null) {
            previous.next = this;
            this.previous = previous;
        }

        if (next != null) {
            next.previous = this;
            this.next = next;
        }
    }

    public NodeType getNodeType() {
        return NodeType.ANCHOR;
    }

    /**
     * Set the next AnchorNode of the chain.
     *
     * @param nextNode The next AnchorNode
     */
    public void setNext(AnchorNode nextNode) {
        // This is a one-way link: the other node is not updated, so callers must set both sides.
        next = nextNode;
    }

    /**
     * Set the previous AnchorNode of the chain.
     *
     * @param previousNode The previous AnchorNode
     */
    public void setPrevious(AnchorNode previousNode) {
        previous = previousNode;
    }

    /**
     * Get the number of AnchorNodes before this one.
     *
     * @return The number of previous AnchorNodes
     */
    public int getIndex() {
        // Walks back to the head of the chain, so the cost is linear. For example, the third node
        // returns 2 and the head returns 0.
        int count = 0;

        AnchorNode node = this;
        while (node != null) {
            node = node.getPrevious();

            if (node != null) {
                count++;
            }
        }

        return count;
    }

    /**
     * Get the number of AnchorNodes from this one to the end of the chain.
     *
     * @return The number of AnchorNodes, counting this one
     */
    public int getChainLength() {
        // This node is counted too, so the last node returns 1.
        int count = 0;

        AnchorNode node = this;
        while (node != null) {
            node = node.getNext();
            count++;
        }

        return count;
    }

    /**
     * @return The next AnchorNode
     */
    public AnchorNode getNext() {
        return next;
    }

    /**
     * @return The previous AnchorNode
     */
    public AnchorNode getPrevious() {
        return previous;
    }

    /**
     * Set the href of this AnchorNode
     *
     * @param linkAddress The new href for this AnchorNode
     */
    public void setHref(String linkAddress) {
        // get context-independent anchor
        HtmlElement a = (HtmlElement)((HtmlElement)getAttributes()).findSelfOrSibling("a");

        // Set new href
        a.getAttributes().setAttribute(HtmlNames.HREF, linkAddress);
    }

    /**
     * Get the href for this AnchorNode
     *
     * @return The href for this AnchorNode
     */
    public String getHref() {
        // get context-independent anchor
        HtmlElement a = (HtmlElement)((HtmlElement)getAttributes()).findSelfOrSibling("a");

        // Href, name and target live on the a element found from the attributes, not on this node.
        // Every node that resolves to the same element sees the same values.
        return a.getAttributes().getAttribute(HtmlNames.HREF);
    }

    /**
     * Set the name of this AnchorNode
     *
     * @param name The new name for this AnchorNode's Anchor
     */
    public void setName(String name) {
        // get context-independent anchor
        HtmlElement a = (HtmlElement)((HtmlElement)getAttributes()).findSelfOrSibling("a");

        // Set new name
        a.getAttributes().setAttribute(HtmlNames.NAME, name);
    }

    /**
     * Get the name of this AnchorNode's Anchor
     *
     * @return The name of this AnchorNode
     */
    public String getName() {
        // get context-independent anchor
        HtmlElement a = null;
        // Both a NullPointerException during the lookup and a null result give null. The return in
        // finally also discards any other exception from the lookup, because a is still null then.
        try {
            a = (HtmlElement)((HtmlElement)getAttributes()).findSelfOrSibling("a");
        } catch (NullPointerException e) {
            return null;
        } finally {
            if (a == null) {
                return null;
            }
        }
        // Reached only with a non-null element.
        return a.getAttributes().getAttribute(HtmlNames.NAME);
    }

    /**
     * Set the target of this AnchorNode
     *
     * @param target The new target for this AnchorNode's Anchor
     */
    public void setTarget(String target) {
        // get context-independent anchor
        HtmlElement a = (HtmlElement)((HtmlElement)getAttributes()).findSelfOrSibling("a");

        // Set new target
        a.getAttributes().setAttribute(HtmlNames.TARGET, target);
    }

    /**
     * Get the target for this AnchorNode
     *
     * @return The target for this AnchorNode
     */
    public String getTarget() {
        // get context-independent anchor
        HtmlElement a = (HtmlElement)((HtmlElement)getAttributes()).findSelfOrSibling("a");

        return a.getAttributes().getAttribute(HtmlNames.TARGET);
    }

    /**
     * Unlink this AnchorNode from its previous and next AnchorNodes and sets
     * its previous and next links to null.
     */
    public void unlink() {
        // The neighbours are joined to each other before this node's own links are cleared;
        // clearing first would lose them.
        if (previous != null) {
            previous.setNext(next);
        }

        if (next != null) {
            next.setPrevious(previous);
        }

        // After unlinking, the node is a chain of its own: getIndex returns 0 and getChainLength
        // returns 1.
        previous = null;
        next = null;
    }

    /**
     * Set the attributes of the anchor.
     *
     * @param attributes The new attributes of the anchor
     */
    public void setAttributes(Attributes attributes) {
        // get anchor
        HtmlElement a = (HtmlElement)((HtmlElement)getAttributes()).findSelfOrSibling("a");

        // set anchor attributes
        a.setAttributes((AttributeTable)attributes);
    }

    /**
     * Set the anchor attribute with the given name to the given value.
     *
     * @param name The name of the attribute to change
     * @param value The new value of the attribute
     */
    public void setAttribute(String name, String value) {
        // get anchor
        HtmlElement a = (HtmlElement)((HtmlElement)getAttributes()).findSelfOrSibling("a");

        // set anchor attributes
        a.getAttributes().setAttribute(name, value);
    }

    /**
     * Get the Anchor's attributes.
     *
     * @return The Anchor's attributes.
     */
    public Attributes getAttributes4() {
        // get anchor
        HtmlElement a = (HtmlElement)((HtmlElement)getAttributes()).findSelfOrSibling("a");

        // get anchor attributes
        return a.getAttributes();
    }

    /**
     * Copies the attributes of the given anchor node to the anchors found in a range of the document.
     *
     * @param  editor  The document that holds the AnchorNode
     * @param  anchorNode  The anchor node whose attributes are copied
     * @param  start  The starting position of the range
     * @param  end The end position of the range, or -1 to use the whole anchor
     */
    public static void copyAttributesToRange(DocumentEditor editor, AnchorNode anchorNode, int start, int end) {
        // All copies in the range take their values from this one table.
        AttributeTable attr = (AttributeTable)anchorNode.getAttributes4();

        // search whole anchor if end not given
        if (end == -1) {
            // With end -1 the range covers the whole chain: start moves back one per previous
            // node, and end moves forward one per next node. Example: the 2nd node of a 4-node
            // chain at position 10 gives start 9 and end 12.
            end = start;

            AnchorNode node = anchorNode;
            while ((node = node.getPrevious()) != null) {
                start--;
            }

            node = anchorNode;
            while ((node = node.getNext()) != null) {
                end++;
            }
        }

        // The source element is skipped below so it is never copied onto itself.
        HtmlElement anchorElement = (HtmlElement)((HtmlElement)anchorNode.getAttributes()).findSelfOrSibling("a");

        // The first position is handled here so the loop can compare each element with the one
        // before it.
        HtmlElement e = (HtmlElement)((HtmlElement)editor.charAt(start).getAttributes()).findSelfOrSibling("a");
        if (e != anchorElement) {
            AttributeTable.copyAttributes(e.getAttributes(), attr);
        }

        HtmlElement old = e;
        // end is inclusive. A copy happens only when the element changes from the previous
        // position, so each run of positions sharing one a element is written once.
        for (int i = start + 1; i <= end; i++) {
            e = (HtmlElement)((HtmlElement)editor.charAt(i).getAttributes()).findSelfOrSibling("a");

            if (e != old) {
                old = e;

                if (old != anchorElement) {
                    AttributeTable.copyAttributes(old.getAttributes(), attr);
                }
            }
        }
    }
}
