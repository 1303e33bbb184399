package com.dallator.eop.editor.document.html;

import com.dallator.eop.editor.util.ElementList;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
  * An object which can have one parent and a list of 0
  * or more children. The object itself is considered to
  * be merely an abstract representation of the node and
  * should reflect values that any node of any type could
  * have. This class doesn't support attributes but it does
  * implement the parent/children relationship tests.
  * A node can be marked; the mark is passed on to unmarked
  * children when they are added.
  */
 
public class Node
{
	/**
	 * Stays null until the first child is added; hasChildren and indexOfChild treat null and an
	 * empty list alike.
	 */
	ElementList children;
	Node parent = null;
	boolean marked;
	
	public Node() 
	{
		children = null;
		parent = null;
	}
	
	/**
	 * Appends the child and returns it, so that you can conveniently write:
	 * <PRE>
	 *     n.appendChild(new Node()).appendChild(new Node());
	 * </PRE>
	 */
	public Node appendChild(Node child) 
	{		
		child.parent = this;
		if (children == null) 
		{
			children = new ElementList();
		}		
		children.append5(child);	
		// Marking only spreads: an unmarked child takes this node's mark, but a marked child is
		// never cleared by an unmarked parent.
		if (!child.isMarked())
		{	
			child.setMarked(marked);	
		}
		return child;		
	}
	
	/**
	 * Inserts newNode before refNode, or appends it when refNode is null.
	 */
	public Node insertBefore(Node newNode, Node refNode) 
	{
		// The mark is applied even when the method then throws because refNode is not a child.
		if (!newNode.isMarked())
		{	
			newNode.setMarked(marked);
		}	
		// Without a child list refNode is ignored and newNode is appended, even when refNode is
		// not null.
		if (children == null) 
		{
			return appendChild(newNode);
		}		
		
		if (refNode != null)
		{
			int		i;	
			Enumeration		e;
			boolean foundRef;
			
			// e is never advanced; it only stops the loop on an empty list, while i bounds the
			// search. Matching uses equals.
			for (e = children.elements(), i = 0, foundRef = false;
				e.hasMoreElements() && (i < children.size()); i++) 
			{
				if (children.get(i).equals(refNode)) 
				{
					foundRef = true;
					break;
				}
			}
			
			if (foundRef)	
			{	
				children.insertAt(newNode, i);
				newNode.parent = this;
				return newNode;
			}
			else 
			{
				throw new NoSuchElementException("Child node is not found");
			}
		} 
		else 
		{
			children.append5(newNode);
			newNode.parent = this;
			return newNode;
			
		}				
	}
	
	
	/**
	 * gets the first child of this node
	 */	
	public Node getFirstChild() 
	{
		if (children == null) 
		{
			return null;
		}		
		return (Node)children.first();
	}
	
	/**
	 * Returns this node if the supplied node is this node or one of its descendants.
	 * Otherwise returns the supplied node or its nearest ancestor of which this node
	 * is a descendant, or null if there is none.
	 */	
	public Node findAncestorUnder(Node node) {
		
		if ( ( this == node ) || ( node.isDescendantOf(this) ) ) {
			return this;
		} else {
			
			/* search up the tree for our ancestors.. */
			Node p = node;
			
			// Walks up from node to the first ancestor of this node; p ends as null when the two
			// share none.
			while( p!=null && !isDescendantOf(p)) {
				p = p.getParent();
			}
			return p;
		}
	}

	/**
	 * gets the next sibling of this node
	 */	
	public Node getNextSibling() 
	{
		// Needs a parent: on a root node this throws NullPointerException.
		int index = parent.children.indexOf(this);
		if (index < parent.children.size()-1)
		{	
			return (Node) parent.children.get(index+1);
		}	
		return null;
	}
	/**
	 * gets the previous sibling of this node
	 */	
	public Node getPreviousSibling() 
	{
		int index = parent.children.indexOf(this);
		if (index > 0)
		{	
			return (Node) parent.children.get(index-1);
		}	
		return null;
	}
	
	/**
	 * does this node have children
	 */	
	public boolean hasChildren() 
	{
		if ((children == null) || (children.size() == 0)) 
		{
			return false;
		}		
		return true;		
	}
	
	/**
	 * Returns true if this node has a child list that can be searched for
	 * the given node; nothing is removed.
	 */	
	public boolean tryRemoveChild(Node child)
	{
		try
		{
			if (children == null) 
			{
				return false;
			}		
			children.indexOf(child);
			return true;			
		}
		catch (Exception ex) 
		{
			return false;
		}
	}
	
	
	/**
	 * Moves the given node out of its inline ancestors so that it ends up
	 * beside the common ancestor it shares with this node, and merges it with
	 * the matching ancestor of refNode where there is one.
	 * Nothing is done when node is this node or an ancestor of it or of refNode,
	 * or when node sits directly in a body or td.
	 */
	public void rebalanceInline
		(Node node, 
		Node refNode) 
	{	
		if ((node == null)
			|| isDescendantOrSelf(node)
			|| ((refNode != null)
				&& refNode.isDescendantOrSelf(node))) 
		{
			return;
		}
		// refNode must share an ancestor with node, or nothing is done.
		if ((refNode != null)
			&& (null == refNode.findAncestorUnder(node))) 
		{
			return;
		}
		// there wouldn't be anything to do if node was on root
		String tagName = ((Element)node).getTagName();
		if (tagName.equals("body") || tagName.equals("td")) 
		{	
			return;
		}	
		int		i = 0;
		Node p = node;
		// The bottom entry is node and the top is the enclosing body or td. Stack.search counts
		// from the top starting at 1, so the body or td is 1 and node is size().
		Stack nodeStack = new Stack();
		// collect node and its ancestors up to the enclosing body or td
		while (p != null) 
		{	
			nodeStack.push(p);
			tagName = ((Element)p).getTagName();
			if (tagName.equals("body") || tagName.equals("td")) 
			{	
				break;
			}	
			p = p.getParent();
		}
		
		if (null == p)	
		{	
			return;
		}
		
		// search up the tree for the nearest ancestor shared with node
		p = this;
		while (p != null) 
		{	
			i = nodeStack.search(p);
			if (i > 0)	
			{	
				break;
			}	
			p = p.getParent();
		}
		
		// Without a shared ancestor nothing changes; past this point node is taken out of its
		// parent and keeps its own children.
		if (null == p)	
		{	
			return;
		}	
	
		// Rip it out
		node.parent.removeChild(node, false);
		
		// check if node has only one ancestor left.
		if (nodeStack.size() == i + 1) 
		{
			// size equals i + 1 when only node lies below the shared ancestor, e.g. stack [node,
			// span, td] with span at i = 2.
			return;
		}	
		// drop the stack entries up to the matching ancestor
		while (1 < i--) 
		{	
			// Pops i - 1 entries so the shared ancestor ends on top; i = 3 pops two. The loop
			// leaves i at 0.
			p = (Node) nodeStack.pop();
		}
		
		// search refNode's ancestors below the body for one on the stack
		p = refNode;
		while (	(p != null) 
			&& !((Element)p).getTagName().equals("body")) 
		{	
			// search gives -1 when absent. If refNode is null or a body the loop is skipped and i
			// stays 0; with no match i ends at -1. Either way the drop loop below does nothing.
			i = nodeStack.search(p);
			if (i > 0)	
			{	
				break;
			}	
			p = p.getParent();
		}
		
		if (nodeStack.size() == i + 1) 
		{
			return;
		}	
		// drop the stack entries up to the matching ancestor
		while (1 < i--) 
		{	
			p = (Node) nodeStack.pop();
		}
			
		// remove the next entry from the matching ancestor once it has no children left
		p = (Node) nodeStack.pop();
		// After popping the top entry p, size > 1 keeps node, the bottom entry, from being taken;
		// the next entry is p's child on the path to node's old place and is removed only when
		// it has no children left.
		if ((nodeStack.size() > 1) && !((Node) nodeStack.peek()).hasChildren()) 
		{	
			p.removeChild((Node) nodeStack.pop(), true); 
		}
	}
	
	/**
	 * Removes the child; with removeDescendents its descendants are removed
	 * as well and null is returned.
	 */	
	public Node removeChild(Node child, boolean removeDescendents)
	{
		if (children == null) 
		{
			throw new NoSuchElementException("Child node is not found: " + ((Element)child).getTagName());
		}		
		
		int		i;	
		Enumeration		e;
		boolean foundRef;
		
		for (e = children.elements(), i = 0, foundRef = false;
			e.hasMoreElements() && (i < children.size()); i++) 
		{
			if (children.get(i).equals(child)) 
			{
				foundRef = true;
				break;
			}
		}
		
		if (foundRef)	
		{	
			// Descendants go first, depth first, each through this method, so each is detached
			// with its parent set to null; recursion is as deep as the subtree.
			if ( removeDescendents && child.hasChildren() ) {
				while (child.hasChildren()) {
					child.removeChild( (Node)child.children.get(0), removeDescendents);
				}				
			}			
			child.parent.children.removeAt(i);			
			child.parent = null;	
			if ( removeDescendents ) {
				// With removeDescendents the caller gets null instead of the detached node.
				child=null;
			}			
			return child;
		}
		else 
		{
			throw new NoSuchElementException("Child node is not found: " + ((Element)child).getTagName());
		}
	}
	
	
	/**
	 * gets children
	 */	
	public ElementList getChildren() 
	{
		return children;
	}
	
	/**
	 * Replace a child of the object
	 *
	 * @param newChild Replacement child to insert for parent's child
	 * @param oldChild current child being replaced by newChild.
	 * @return oldChild
	 * @throws NoSuchElementException if this node has no children or oldChild is not found in its parent.
	 */	
	public Node replaceChild(Node newChild, Node oldChild, boolean removeDescendents)
	{
		
		if (!newChild.isMarked())
		{	
			newChild.setMarked(marked);
		}	
		
		// Only this node's list is checked for null; the search and replacement below use
		// oldChild's own parent, which must not be null.
		if (children == null)
		{	
			throw new NoSuchElementException("Child node is not found");
		}
			
		int i = 0;
		Enumeration e;
		boolean foundRef;
		
		for (e = oldChild.parent.children.elements(), i = 0, foundRef = false;
			e.hasMoreElements() && (i < oldChild.parent.children.size()); i++) 
		{					
			if (oldChild.parent.children.get(i).equals(oldChild)) 
			{
				foundRef = true;
				break;
			}
		}
	
		if (foundRef)	
		{	
			// The parent is saved because removeChild sets oldChild.parent to null. newChild goes
			// in at oldChild's former index, keeping sibling order.
			Node tempParent = oldChild.parent;
			oldChild.parent.removeChild(oldChild, removeDescendents);
			tempParent.children.insertAt(newChild, i);
			newChild.parent = tempParent;
		}
		else 
		{
			throw new NoSuchElementException("Child node is not found");
		}
		// Returned even when removeDescendents has emptied its subtree.
		return oldChild;
	}
	
	
	
	/**
	 * Replace a child of the object, adopting its children
	 *
	 * @param newChild Replacement child to insert for parent's child
	 * @param oldChild current child being replaced by newChild.
	 * @return oldChild
	 * @throws NoSuchElementException if this node has no children or oldChild is not found in its parent.
	 */	
	public Node replaceChildAdoptingChildren(Node newChild, Node oldChild)
	{
		
		if (!newChild.isMarked())
		{	
			newChild.setMarked(marked);
		}	
		
		if (children == null)
		{	
			throw new NoSuchElementException("Child node is not found");
		}
			
		Enumeration e;
		boolean foundRef;
		int i = 0;
		
		for (e = oldChild.parent.children.elements(), i = 0, foundRef = false;
			e.hasMoreElements() && (i < oldChild.parent.children.size()); i++) 
		{					
			if (oldChild.parent.children.get(i).equals(oldChild)) 
			{
				foundRef = true;
				break;
			}
		}
	
		if (foundRef)	
		{	
			Node tempParent = oldChild.parent;
			// false keeps oldChild's children attached so they can be moved below.
			oldChild.parent.removeChild(oldChild, false);
			tempParent.children.insertAt(newChild, i);
			newChild.parent = tempParent;
			
			// transfer children
			if (oldChild.children != null) 
			{
			    e = oldChild.children.elements();
				while (e.hasMoreElements())
				{
					// appendChild re-parents each child to newChild and gives unmarked ones
					// newChild's mark.
					newChild.appendChild((Node)e.nextElement());						
				}
			}
		}
		else 
		{
			throw new NoSuchElementException("Child node is not found");
		}
		return oldChild;
	}
	
	
	/**
	 * Get the parent of this node
	 */
	public Node getParent() 
	{
		return parent;
	}	
	
	/**
	 * gets the last child of this node
	 */
	public Node getLastChild() 
	{
		if (children == null) 
		{
			return null;
		}		
		return (Node)children.last();
	}
	
	/**
	 * Is this node the given node or one of its descendants.
	 */    
	public boolean isDescendantOrSelf(Node node) 
	{
		return (node != null) && ((this == node) || isDescendantOf(node));
	}
	
	/**
	 * Is this node a descendant of the given node.
	 */    
	public boolean isDescendantOf(Node node) 
	{	
		if (node == null)	
		{	
			return false;
		}
		boolean ret = false;
		// Starts at the parent, so a node is never its own descendant.
		Node p = parent;
		
		while (p != null) 
		{	
			if (p == node) 
			{
				ret = true;
				break;
			}
			p = p.parent;
		}
		return ret;
	}


	/**
	 * Return the child of the given node that contains the given node.
	 * If the given node actually <em>is</em> a child, then <em>that</em> child
	 * will be returned.
	 */
	public static Node findChildContaining(Node parent, Node node) {
		while (node!=null && node.getParent()!=parent && node!=parent) {
			node = node.getParent();
		}
		// Also null when node is parent itself or not below it.
		if (node==null || node.getParent()!=parent)
			node=null;
		return node;
	}


	/**
	 * returns a shallow copy of this node
	 */    
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone throws CloneNotSupportedException unless the runtime class implements
		// Cloneable; the copy shares parent and children list.
		return super.clone();
	}
	
	
	/**
	 * Sets the mark
	 */
	
	public void setMarked(boolean marked) 
	{
		this.marked = marked;
    }
	
	/**
	 * Gets the mark
	 */
	
	public boolean isMarked() 
	{		
		return marked;
    }
	
	
	/**
	 * Gets the index of the child
	 */
	
	public int indexOfChild(Node child) throws IllegalArgumentException
	{		
		// Throws for a missing or empty list rather than returning a position.
		if ((children == null) || (children.size() == 0)) throw new IllegalArgumentException();		
		return children.indexOf(child);		
    }
	
}
