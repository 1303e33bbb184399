/*
 * Implements a small mutable tree in which each node holds a parent link and a NodeList of
 * children that is created on first insert. The insert and remove methods update the child's
 * parent link together with the list. Ancestry tests walk parent links upward, so their cost grows
 * with the depth of the node. relocateNode uses these operations to detach an HTML subtree and
 * prune the emptied branch relative to a target node, and a missing child is reported with
 * NoSuchElementException.
 */
package com.dallator.eop.editor.document.dom;

import com.dallator.eop.editor.util.NodeList;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Stack;

public class TreeNode2 {
	/**
	 * Null for a root or a detached node; nextSibling and previousSibling require it to be set.
	 */
	TreeNode2 parent = null;
	/**
	 * Null until the first child is added, and callers treat null the same as having no children.
	 */
	NodeList children;

	public TreeNode2() {
		children = null;
		parent = null;
	}

	/**
	 * Precondition: node has no parent, because a former parent's list is left untouched.
	 */
	public TreeNode2 appendChild(TreeNode2 node) {
		node.parent = this;
		if (children == null) {
			children = new NodeList();
		}
		children.add(node);
		return node;
	}

	/**
	 * Inserts newChild just before child, at the position found with equals. A null child appends
	 * at the end, and when there is no child list yet, newChild is appended whatever child is.
	 * Throws NoSuchElementException when child is absent.
	 */
	public TreeNode2 insertBefore(TreeNode2 newChild, TreeNode2 child) {
		if (children == null) {
			return appendChild(newChild);
		}
		if (child != null) {
			int index = 0;
			Enumeration en = children.elements();
			boolean success = false;
			while (en.hasMoreElements() && index < children.size()) {
				Object childFromList = children.elementAt(index);
				if (childFromList.equals(child)) {
					success = true;
					break;
				}
				index++;
			}
			if (success) {
				children.insertAt(newChild, index);
				newChild.parent = this;
				return newChild;
			} else {
				throw new NoSuchElementException("Child node is not found");
			}
		} else {
			children.add(newChild);
			newChild.parent = this;
			return newChild;
		}
	}

	public TreeNode2 firstChild() {
		if (children == null) {
			return null;
		}
		return (TreeNode2) children.firstElement();
	}

	/**
	 * Find the first node that is an ancestor of this and node.
	 */
	public TreeNode2 commonAncestor(TreeNode2 node) {
		// Checks this node first, then climbs from node's side and returns the first ancestor of
		// node that also contains this node; returns null when the two are in separate trees.
		if (this == node || node.isDescendantOf(this)) {
			return this;
		}
		TreeNode2 parent = node;
		while (parent != null) {
			if (isDescendantOf(parent)) {
				return parent;
			}
			parent = parent.getParent2();
		}
		return null;
	}

	public TreeNode2 nextSibling() {
		// Requires a parent; finds the position with indexOf and returns null for the last child.
		int idx = parent.children.indexOf(this);
		if (idx < parent.children.size() - 1) {
			return (TreeNode2) parent.children.elementAt(idx + 1);
		}
		return null;
	}

	public TreeNode2 previousSibling() {
		int idx = parent.children.indexOf(this);
		if (idx > 0) {
			return (TreeNode2) parent.children.elementAt(idx - 1);
		}
		return null;
	}

	public boolean hasChildren() {
		if (children == null || children.size() == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns false when there are no children or when indexOf throws.
	 */
	public boolean hasChild(TreeNode2 node) {
		try {
			if (children == null) {
				return false;
			}
			children.indexOf(node);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Detaches tree from its parent and may then remove, together with its
	 * descendants, a former ancestor of tree that lies below the closest
	 * ancestor shared with toNode. Nothing happens when tree is a body or td
	 * element or has no body or td ancestor.
	 * 
	 * @param tree
	 * @param toNode
	 */
	public void relocateNode(TreeNode2 tree, TreeNode2 toNode) {

		// Does nothing when tree is this node or one of its ancestors, when tree contains toNode,
		// or when toNode shares no ancestor with tree.
		if (tree == null || includes(tree) || (toNode != null && toNode.includes(tree))) {
			return;
		}
		if (toNode != null && null == toNode.commonAncestor(tree)) {
			return;
		}
		String nodeTagName = ((HtmlElement) tree).getTagName();
		if (nodeTagName.equals("body") || nodeTagName.equals("td")) {
			return;
		}
		TreeNode2 curNode = null;
		// The stack holds tree and its ancestors up to the first body or td, with that boundary
		// element on top.
		Stack s = new Stack();
		int level = 0;
		for (curNode = tree; curNode != null; curNode = curNode.getParent2()) {
			s.push(curNode);
			nodeTagName = ((HtmlElement) curNode).getTagName();
			if (nodeTagName.equals("body") || nodeTagName.equals("td")) {
				break;
			}
		}
		if (null == curNode) {
			return; // node doesn't have td or body as an ancestor
		}
		// Finds the nearest ancestor-or-self of this node that is on the stack; Stack.search
		// returns its 1-based distance from the top, that is, from the boundary element.
		for (curNode = this; curNode != null; curNode = curNode.getParent2()) {
			level = s.search(curNode);
			if (level > 0) {
				break;
			}
		}
		if (null == curNode) {
			return; // no ancestor of this node is an ancestor of tree
		}
		// detach tree from its parent without touching its children
		tree.parent.removeChild(tree, false);
		// With the stack [tree, p, td] and p as the shared ancestor, search returns 2 and the size
		// is 3, so tree's former parent is the shared ancestor and detaching tree is enough.
		if (s.size() == level + 1) {
			return;
		}
		// Pops the level minus one entries above the shared ancestor so that it becomes the top;
		// for level 3, two entries are popped and level ends at 0.
		while (1 < level--) {
			s.pop();
		}
		// Climbs from toNode to the lowest of its ancestors that is still on the trimmed stack,
		// stopping at body.
		while (toNode != null) {
			nodeTagName = ((HtmlElement) toNode).getTagName();
			// the search stops at body
			if (nodeTagName.equals("body")) {
				break;
			}
			level = s.search(toNode);
			if (level > 0) {
				break;
			}
			toNode = toNode.getParent2();
		}
		if (s.size() == level + 1) {
			return;
		}
		while (1 < level--) {
			s.pop();
		}
		// The top is now the ancestor shared with toNode, and the entry beneath it is that
		// ancestor's child on tree's former path; that child is removed with its descendants only
		// when it is not the last entry on the stack.
		toNode = (TreeNode2) s.pop();
		if (s.size() > 1) {
			toNode.removeChild((TreeNode2) s.pop(), true);
		}
	}

	/**
	 * Finds node by equals. With isVerbose, it first removes node's whole subtree depth first so
	 * that each descendant's parent link is cleared, and then returns null; otherwise it returns
	 * the detached node with its children intact. Throws NoSuchElementException when node is not
	 * found, and the message casts node to HtmlElement.
	 */
	public TreeNode2 removeChild(TreeNode2 node, boolean isVerbose) {
		if (children == null) {
			throw new NoSuchElementException("Child node is not found: " + ((HtmlElement) node).getTagName());
		}
		Enumeration en = children.elements();
		boolean success = false;
		int i = 0;
		while (en.hasMoreElements() && i < children.size()) {
			Object childFromList = children.elementAt(i);
			if (childFromList.equals(node)) {
				success = true;
				break;
			}
			i++;
		}
		if (success) {
			if (isVerbose && node.hasChildren()) {
				while (node.hasChildren()) {
					node.removeChild((TreeNode2) node.children.elementAt(0), isVerbose);
				}
			}
			node.parent.children.removeAt(i);
			node.parent = null;
			if (isVerbose) {
				node = null;
			}
		} else {
			throw new NoSuchElementException("Child node is not found: " + ((HtmlElement) node).getTagName());
		}
		return node;
	}

	public NodeList getChildren() {
		return children;
	}

	/**
	 * @param newChild -
	 *            to be inserted
	 * @param child -
	 *            the node to be replaced
	 * @return child
	 * @throws NoSuchElementException
	 */
	public TreeNode2 replaceChild(TreeNode2 newChild, TreeNode2 child, boolean isChildRecursiveProcess) {
		// Searches the list of child's own parent rather than this node's list. child is removed,
		// with its subtree cleared when isChildRecursiveProcess is true, and newChild takes its
		// index. The original child reference is returned.
		if (children == null) {
			throw new NoSuchElementException("Child node is not found");
		}
		int index = 0;
		Enumeration en = child.parent.children.elements();
		boolean success = false;
		while (en.hasMoreElements() && index < child.parent.children.size()) {
			Object childFromList = child.parent.children.elementAt(index);
			if (childFromList.equals(child)) {
				success = true;
				break;
			}
			index++;
		}
		if (success) {
			TreeNode2 parent = child.parent;
			child.parent.removeChild(child, isChildRecursiveProcess);
			parent.children.insertAt(newChild, index);
			newChild.parent = parent;
		} else {
			throw new NoSuchElementException("Child node is not found");
		}
		return child;
	}

	/**
	 * @param newChild
	 *            -- a tag without any children
	 * @param child
	 *            -- the child to be replaced; its children are appended to
	 *            newChild
	 * @return deleted child
	 */
	public TreeNode2 replaceChildKeepingChildren(TreeNode2 newChild, TreeNode2 child) {
		// After newChild takes child's place, child's children are appended to newChild in order.
		// child itself is detached, but it still holds its own child list.
		if (children == null) {
			throw new NoSuchElementException("Child node is not found");
		}
		int index = 0;
		Enumeration en = child.parent.children.elements();
		boolean success = false;
		while (en.hasMoreElements() && index < child.parent.children.size()) {
			Object childFromList = child.parent.children.elementAt(index);
			if (childFromList.equals(child)) {
				success = true;
				break;
			}
			index++;
		}
		if (success) {
			TreeNode2 parent = child.parent;
			child.parent.removeChild(child, false);
			parent.children.insertAt(newChild, index);
			newChild.parent = parent;
			if (child.children != null) {
				Enumeration en1 = child.children.elements();
				while (en1.hasMoreElements()) {
					newChild.appendChild((TreeNode2) en1.nextElement());
				}
			}
		} else {
			throw new NoSuchElementException("Child node is not found");
		}
		return child;
	}

	public TreeNode2 getParent2() {
		return parent;
	}

	public TreeNode2 lastChild() {
		if (children == null) {
			return null;
		}
		return (TreeNode2) children.lastElement();
	}

	public boolean includes(TreeNode2 node) {
		return node != null && (this == node || isDescendantOf(node));
	}

	/**
	 * Strict test: a node is not its own descendant; includes adds the case where the node is the
	 * same.
	 */
	public boolean isDescendantOf(TreeNode2 superNode) {
		if (superNode == null) {
			return false;
		}
		boolean isChild = false;
		TreeNode2 temp = parent;
		while (temp != null) {
			if (temp == superNode) {
				isChild = true;
				break;
			}
			temp = temp.parent;
		}
		return isChild;
	}

	/**
	 * Returns child or the ancestor of child whose parent is parent, or null.
	 */
	public static TreeNode2 findChildWithParent(TreeNode2 parent, TreeNode2 child) {
		// Climbs from child until it reaches a direct child of parent. Returns null when parent is
		// reached first or never appears above child, for example when child is parent itself.
		while (child != null && child.getParent2() != parent && child != parent) {
			child = child.getParent2();
		}
		return (child == null || child.getParent2() != parent) ? null : child;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * With no children this throws IllegalArgumentException instead of returning a not-found
	 * index.
	 */
	public int indexOf(TreeNode2 object) throws IllegalArgumentException {
		if (children == null || children.size() == 0) {
			throw new IllegalArgumentException();
		} else {
			return children.indexOf(object);
		}
	}

}
