package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.util.LinkedObjectList;

import java.util.Hashtable;

/**
 * Base class for actions that restructure the element tree around a range of characters.
 * Subclasses create the single nodes of the new structure.
 */
abstract class EditAction {

	protected final DocumentEditor editor;

	boolean modified;
	LinkedObjectList leftRange = null;
	LinkedObjectList oldRange = null;

	Hashtable attributes = null;
	Hashtable styles = null;

	/** Chain of nodes that is copied. */
	LinkedObjectList nodes = new LinkedObjectList();
	/** Marker element; copied nodes are placed next to it. */
	HtmlElement marker = null;
	TreeNode2 node = null;
	Span span = null;

	int index;
	int startIndex = -1;
	int endIndex = -1;
	TreeNode2 currentNode = null;

	boolean applied = false;
	String text = null;

	EditAction(DocumentEditor editor) {
		this.editor = editor;
	}

	public abstract HtmlElement createNode(int offset, CharacterNode next);

	public abstract void prepareRemoval(int i);

	public abstract void prepareInsertion(int offset);

	/**
	 * True for any character except CR or LF, an ElementNode that is not a change node, or an
	 * EditSurface that is not an ElementNode.
	 */
	boolean canEnclose(CharacterNode oc) {
		if ((oc.getChar() != '\n')
				&& (oc.getChar() != '\r')
				&& (!(oc instanceof ElementNode) || ((ElementNode) oc).isChangeNode())
				&& (!(oc instanceof EditSurface) || oc instanceof ElementNode)) {
			return true;
		}

		return false;
	}

	/*
	 * Clones the nodes from..to of the node list next to the marker and adjusts
	 * the characters textFrom..textTo to the copied chain.
	 */
	void copyRange(int from, int to, int textFrom, int textTo) {
		// A start beyond the node list copies nothing.
		if (from >= nodes.getSize()) {
			return;
		}

		TreeNode2 newParent;

		LinkedObjectList newNodes = new LinkedObjectList();
		LinkedObjectList list = new LinkedObjectList();

		// we want to modify it, so we have to copy
		int len = nodes.getSize();
		for (int i = 0; i < len; i++) {
			list.append(nodes.elementAt(i));
		}

		// create new parent node
		TreeNode2 oldLastRef = null;
		if (from > 0) {
			oldLastRef = (TreeNode2) list.elementAt(from - 1);
		}
		TreeNode2 oldParent = (TreeNode2) list.elementAt(from);
		newParent = (TreeNode2) ((HtmlElement) oldParent).clone();

		newNodes.append(newParent);


		// With from 0, the new chain goes into the marker's parent right after the marker.
		// Otherwise it goes into the node at from - 1.
		if (from == 0) {
			marker.getParent().insertBefore(newParent, marker.nextSibling());
		}
		else {
			oldLastRef.insertBefore(newParent, marker.nextSibling());
		}
		((HtmlElement) newParent).applyStyles(attributes, styles, editor.editor);

		// clone the rest of the chain, each node as child of the previous one
		for (int i = from + 1; i <= to; i++) {

			// Each clone becomes the child of the previous clone. Example: from 1, to 3 gives
			// clones of nodes 1, 2 and 3 nested in that order.
			oldParent = (TreeNode2) list.elementAt(i);
			TreeNode2 tmp = (TreeNode2) ((HtmlElement) oldParent).clone();
			newParent.appendChild(tmp);
			newParent = tmp;

			newNodes.append(tmp);
			((HtmlElement) newParent).applyStyles(attributes, styles, editor.editor);
		}

		// drop the leading nodes that were not copied
		for (from = from; from > 0; from--) {
			// Afterwards list starts at the node at from, so list and newNodes match index by
			// index.
			list.removeAt(0);
		}

		TreeNode2 lastNode = null;

		// adjust the characters of the text range to the new chain
		for (int i = textFrom; i < textTo; i++) {
			// Stops at the first character for which adjustNodeChain returns null.
			lastNode = DocumentUtils.adjustNodeChain(list, newNodes, editor.getChar(i), lastNode, editor);

			if (lastNode == null) {
				break;
			}
		}
	}

	/*
	 * Places the marker in parent, looking at the characters from offset on
	 * and, if needed, at the following spans.
	 */
	void insertMarker(TreeNode2 parent, int offset) {
		// Characters whose node is parent are skipped, and the first other character decides where
		// the marker goes. A following span of kind 6 has its characters scanned the same way. Any
		// other following span decides by its node, and with no following span the marker is
		// appended.
		Span current = span;
		boolean done = false;
		while (!done) {
			int end = current.getEnd();
			while (offset < end) {
				TreeNode2 charNode = editor.getChar(offset++).getParent();
				if (charNode == parent) {
					continue;
				}
				if (charNode.isDescendant(parent)) {
					TreeNode2 child = DocumentUtils.findOutermostSibling(parent, charNode, true);
					parent.insertBefore(marker, child);
				}
				else {
					parent.appendChild(marker);
				}
				done = true;
				break;
			}
			if (!done) {
				Span next = editor.getNextCell(current);
				current = next;
				if (next == null) {
					parent.appendChild(marker);
				}
				else {
					if (next.getKind() == 6) {
						continue;
					}
					if (next.getParent().isDescendant(parent)) {
						TreeNode2 child = DocumentUtils.findOutermostSibling(parent, next.getParent(), true);
						parent.insertBefore(marker, child);
					}
					else {
						parent.appendChild(marker);
					}
				}
				done = true;
			}
		}
	}

	/*
	 * Places the marker in parent; returns true if inner lies inside parent.
	 */
	boolean placeMarker(TreeNode2 inner, TreeNode2 parent, int offset) {
		// Returns true only in the first case, where the marker goes before the child leading to
		// inner.
		boolean inside = false;
		if (inner.isDescendant(parent)) {
			TreeNode2 child = DocumentUtils.findOutermostSibling(parent, inner, true);
			parent.insertBefore(marker, child);
			inside = true;
		}
		else if (span.getKind() == 8 && parent == span.getParent()) {
			// Skips characters whose node is parent. If offset is already at the document length,
			// the node of the character at offset - 1 decides.
			TreeNode2 charNode = editor.getChar(offset - 1).getParent();
			int length = editor.getSize();
			for (; offset < length && (charNode = editor.getChar(offset).getParent()) == parent; offset++) {
			}
			if (charNode.isDescendant(parent)) {
				TreeNode2 child = DocumentUtils.findOutermostSibling(parent, charNode, true);
				parent.insertBefore(marker, child);
			}
			else {
				parent.appendChild(marker);
			}
		}
		else if (span.getKind() == 6 && parent == span.getParent()) {
			insertMarker(parent, offset);
		}
		else {
			parent.appendChild(marker);
		}
		return inside;
	}

}
