package com.dallator.eop.editor.document.nodes;

import com.dallator.eop.editor.document.HtmlTags;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.util.LinkedObjectList;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A tree node.
 * <p>
 * A node has at most one parent and an unrestricted number of children,
 * which are ordered linearly.
 */
public class TreeNode2 implements Comparable, javax.swing.tree.TreeNode
{
	/**
	 * Created lazily on the first append, so it is null until a child has been added.
	 */
	LinkedObjectList children;
	TreeNode2 parent = null;

    /**
     * Creates a node.
     */
    public TreeNode2() 
    {
    	this.children = null;
    	this.parent = null;
	}
	
    /**
     * Adds a child node to the end of the children of this node.
     * 
     * @param newChild A node to insert.
     * @return      The child node inserted.
     */
    public TreeNode2 appendChild(TreeNode2 newChild)
    {
        newChild.parent = this;
		if ( children == null ) {
			children = new LinkedObjectList();
		}
		children.append(newChild);

		return newChild;
	}
	
    /**
     * Inserts a child node <code>newChild</code> before an existing
     * child node <code>refChild</code>.
     *
     * <p>If refChild is <TT>null</TT> or this node has no children, newChild
     * is appended at the end.</p>
     *
     * @param newChild A node to insert.
     * @param refChild A child node to insert before it.
     *
     * @return      The child inserted node.
     *
     * @exception java.util.NoSuchElementException
     *              If child node <code>refChild</code> is not found.
     */
     public TreeNode2 insertBefore(TreeNode2 newChild, TreeNode2 refChild)
     {
         // A null refChild or an empty list means append; only a non-null refChild missing from a
         // non-empty list throws.
         if ( ( null == refChild ) || children == null || children.getSize() == 0 ) {
             return appendChild(newChild);
         }
         int index = 0;

         Enumeration e = children.elements();
         boolean find = false;
         while ( e.hasMoreElements() && index < children.getSize() ) {
             if ( children.elementAt(index).equals(refChild) ) {
                 find = true;
                 break;
             }
             index++;
         }

         if ( find ) {
             children.insertAt(newChild, index);
             newChild.parent = this;
             return newChild;
         }
         else {
             throw new NoSuchElementException("Child node is not found");
         }
     }
	
   /**
    * Returns a node's first child, or <TT>null</TT> if the node has no
    * children list.
    *
    * @return  A node's first child or <TT>null</TT>.
    */
   public TreeNode2 firstChild()
   {
	   if ( children == null ) {
           return null;
       }
       return (TreeNode2) children.getFirst();
   }
	
   /**
    * Returns a node's last child, or <TT>null</TT> if the node has no
    * children list.
    *
    * @return  A node's last child or <TT>null</TT>.
    */
   public TreeNode2 lastChild()
   {
	   if ( children == null ) {
           return null;
       }
       return (TreeNode2) children.getLast();
   }

	/**
	 * Tests if <code>n</code> is this node or one of its ancestors.
	 */
	public boolean contains(TreeNode2 n)
	{
		return ( n != null ) && ( this == n || isDescendant(n) );
	}
	/**
	 * Tests if this node is a descendant of <code>node</code>, i.e. if
	 * <code>node</code> is one of the ancestors of this node.
	 *
	 * @param   node a TreeNode2 node.
	 * @return  <code>true</code> if <code>node</code> is an ancestor of this
	 *          node, <code>false</code> otherwise.
	 */
	public boolean isDescendant(TreeNode2 node)
	{
		boolean result = false;

		if ( null != node ) {
			TreeNode2 walk = this;

			// Walk up until there is no ancestor or it is equal to "node".
			while ( null != ( walk = walk.parent ) && 
					!( result = ( node == walk ) ) );
		}
		return result;
	}

	/**
	 * Returns the node on the ancestor line of <code>node</code> whose parent
	 * is <code>ancestor</code>, or <code>null</code> if there is none.
	 */
	public static TreeNode2 childTowards(TreeNode2 ancestor, TreeNode2 node)
	{
		if ( node != ancestor ) {
			TreeNode2 up;
			// The loop stops when node's parent is ancestor or node runs out; if node equals
			// ancestor, null is returned.
			for ( ; null != node && ancestor != ( up = node.getParent() ); node = up ) {}
		}
		return node != null && node.getParent() == ancestor ? node : null;
	}

	/**
	 * Returns the path from the ancestor <code>d</code> down to this node as
	 * an array of ints. Read from the end, the array holds one pair per level:
	 * the hash code of the node's tag name followed by the negated count of
	 * preceding siblings with the same tag name. On the last level (this
	 * node) all preceding siblings are counted.
	 *
	 * @param        d the ancestor from where the path starts.
	 * @param        buffer a list used as work buffer; used only if it is
	 *				empty, otherwise (or if <code>null</code>) a new one is
	 *				created.
	 * @return        the path, or <code>null</code> if <code>d</code> is
	 *				<code>null</code>, this node or not an ancestor.
	 */
	public int [] pathTo(TreeNode2 d, List buffer)
	{
		if ( ( null != d ) && 
			 ( d != this )   ) {

			TreeNode2 walk = this;

			// Create a buffer if none given or the given one is in use.
			if ( null != buffer ) {
				synchronized ( buffer ) {
					if ( !buffer.isEmpty() ) {
						buffer = new ArrayList();
					}
					buffer.add(walk);
				}
			} else {
				buffer = new ArrayList();
				buffer.add(walk);
			}

			int [] path = null;

			// Returns true if no failure occured.
			boolean success = true;

			// Fill up the buffer with all ancestors of this node below d;
			// fails if d is not an ancestor.
			while ( d != ( walk = walk.parent ) && ( success = ( null != walk ) ) ) {
				buffer.add(walk);
			}

			// If no failure occured.
			if ( success ) {
				TreeNode2 level_root = d;

		        // Worked example: for d > div > p (this node), the buffer holds [p, div], so the
		        // path has 4 cells. The div level fills path[3] = hash("div") and path[2] =
		        // -(earlier div siblings). The p level fills path[1] = hash("p") and path[0] =
		        // -(index of p).
		        int tower = buffer.size();
		        // Two integer cells for every node.
		        int path_ptr = tower << 1;

				try {
					path = new int [path_ptr];

					// for every level... scan...
					while ( 0 < tower-- ) {
		
						// Removing from the end walks top-down from d and leaves the buffer empty
						// on success, so a caller's buffer passes the isEmpty test again next
						// time.
						TreeNode2 u = (TreeNode2) buffer.remove(tower);
						int kln = 0; //<-- Count of nodes before the node.
						// Every node from d down to this one must be an Element, because paths
						// compare tag name hash codes; a failed cast or a missing children list
						// lands in the catch below and yields null.
						int tag = ((HtmlElement) u).getTagName().hashCode();
		
						Enumeration e = level_root.getChildren().elements();
						while ( e.hasMoreElements() ) {
		
							HtmlElement ch = (HtmlElement) e.nextElement();
							if ( u == ch ) {
								break;
							}
							// above the last level only nodes of the same tag count
							if ( 0 != tower && tag != ch.getTagName().hashCode() ) {
								continue;
							}
							++kln;
						}
						// Put the hash code and the index in.
						path[--path_ptr] = tag;
						path[--path_ptr] = -kln;
		
						// Set a new level for the search...
						level_root = u;
					}
				} catch ( Exception e1 ) {
					success = false;
					buffer.clear();
				}
			}
			return success ? path : null;
		}
		return null;
	}

	/**
	 * Finds the closest common ancestor of this node and <code>node</code>,
	 * where a node counts as its own ancestor. If <code>path</code> is not
	 * <code>null</code>, the ancestors of this node passed on the way up are
	 * added to it.
	 *
	 * @return the common ancestor, or <code>null</code> if the nodes are
	 *         unrelated.
	 */
	public TreeNode2 commonAncestorPath(TreeNode2 node, List path)
	{
		TreeNode2 ca;

		if ( null == node ) {
			ca = null;
		} else {
			int nodeSteps;
			// Takes the else branch, giving this node, when node is this node or a descendant of
			// it. The path stays untouched in that case.
			if ( node != this && 0 >= ( nodeSteps = node.stepsUpTo(this) ) ) {
				int thisSteps;
				if ( 0 < ( thisSteps = stepsUpTo(node) ) ) {
					// node is an ancestor of this node
					if ( null != path ) {
						ca = this;
						while ( node != ( ca = ca.parent ) ) {
							path.add(ca);
						}
					} else {
						ca = node;
					}
				} else {
					// Both steps are negated depths: bring the deeper node up
					// to the depth of the other one, then climb together.
					int max = Math.max(nodeSteps, thisSteps);
					// max = 0 means one node is a root that is not an ancestor of the other, so
					// the nodes are unrelated.
					if ( 0 > max ) {
						ca = this;
						int v = thisSteps - max;
						while ( 0 > v++ ) {
							ca = ca.parent;
							if ( null != path ) {
								path.add(ca);
							}
						}
						v = nodeSteps - max;
						while ( 0 > v++ ) {
							node = node.parent;
						}
						// Nodes of equal depth in different trees both reach null on the same
						// step, and null == null returns null. The common ancestor itself is never
						// added to the path.
						while ( true ) {
							ca = ca.parent;
							node = node.parent;
							if ( ca == node ) {
								return ca;
							}
							if ( null != path ) {
								path.add(ca);
							}
						}
					}
					ca = null;
				}
			} else {
				ca = this;
			}
		}
		return ca;
	}
    /**
     * Finds the closest common ancestor of this node and <code>node</code>,
     * where a node counts as its own ancestor.
     *
     * @return the common ancestor, or <code>null</code> if the nodes are
     *         unrelated.
     */
    public TreeNode2 commonAncestor(TreeNode2 node)
	{
		return commonAncestorPath(node, (List) null);
	}
	/**
	 * Returns the number of steps up from this node to the ancestor
	 * <code>element</code>. If <code>element</code> is not an ancestor, the
	 * negated depth of this node is returned.
	 */
	public int stepsUpTo(Object element) {
		int steps = 0;
		TreeNode2 lwkGoodoldFashioned = parent;
		while ( null != lwkGoodoldFashioned ) {
			++steps;
			if ( element == lwkGoodoldFashioned ) {
				return steps;
			}
			lwkGoodoldFashioned = lwkGoodoldFashioned.parent; // step up
		}
		return -steps;
	}
	/**
	 * Compares this node with another one in document order: an ancestor
	 * comes before its descendants, otherwise the order of the branches below
	 * the common ancestor decides.
	 *
	 * @param  node  The Object to be compared.
	 * @return	 a negative integer, zero, or a positive integer as this Object
	 *		is less than, equal to, or greater than the specified Object.
	 *
	 * @exception UnrelatedNodeException if the nodes have no common ancestor.
	 */
	public int compareTo(Object node)
	{
		TreeNode2 sup = (TreeNode2) node;
		TreeNode2 inf = this;

		int result = 0;

		if ( sup == inf ) {

			result =  0;
		} else {

			// Here inf is this node. The result is negative when this node is an ancestor of the
			// other or lies in an earlier branch under ca.
			TreeNode2 ca = sup.commonAncestor(inf);

			if ( null == ca ) {
				throw new UnrelatedNodeException( new TreeNode2[] {inf, sup} );
			}
			else
			if ( inf == ca ) {

				result =  -1; //<-- inf is an ancestor of sup
			}
			else
			if ( sup == ca ) {

				result =   1; //<-- sup is an ancestor of inf
			}
			else {
				// Find the children of ca leading to sup and inf.
				TreeNode2 xtr_sup = sup;
				TreeNode2 up;

				while ( ca != ( up = xtr_sup.parent ) ) {
					xtr_sup = up;
				}

				int xtr_indx_sup = ca.indexOfChild(xtr_sup);


				TreeNode2 xtr_inf = inf;

				while ( ca != ( up = xtr_inf.parent ) ) {
					xtr_inf = up;
				}

				int xtr_indx_inf = ca.indexOfChild(xtr_inf);


				// Both indices are taken in ca, which has children because it is a proper ancestor
				// of both nodes, so indexOfChild does not throw.
				if ( xtr_indx_sup < xtr_indx_inf ) {
					result = 1;
				} else {
					result = -1;
				}
			}
		}
		return result;
	}
	/**
	 * Returns the children container of this node.
	 *
	 * @return	the children of this node, or <code>null</code> if none were
	 *		ever added.
	 */
	public LinkedObjectList getChildren() {
		return children;
	}
	/**
	 * Removes <code>adoptee</code> from its parent, see
	 * {@link #runAdoptionAgency(TreeNode2, TreeNode2, Span[])}.
	 *
	 * @param	adoptee	The node to move out.
	 * @param	adoptor	The node limiting the common ancestor, may be <code>null</code>.
	 */
	public void adopt(TreeNode2 adoptee, TreeNode2 adoptor) {
		runAdoptionAgency(adoptee, adoptor, null);
	} 

	public TreeNode2 previousSibling() {
		// Requires a parent; returns null for the first child.
		int posInChildrenList = parent.children.indexOf(this);

		if ( posInChildrenList > 0 ) {
			return (TreeNode2) parent.children.elementAt(posInChildrenList-1);
		}
		return null;
	}

	public TreeNode2 nextSibling() {
		int posInChildrenList = parent.children.indexOf(this);

		// Returns null for the last child.
		if ( posInChildrenList < (parent.children.getSize()-1) ) {
			return (TreeNode2) parent.children.elementAt(posInChildrenList+1);
		}
		
		return null;
	}

	/**
	 * Removes <code>adoptee</code> from its parent and deletes the highest
	 * ancestor of it below the common ancestor of this node, the
	 * <code>adoptor</code> and the nodes of <code>topHatPath</code>. The
	 * climb stops at body, td and th elements. Nothing happens if
	 * <code>adoptee</code> is itself a body, td or th element, or if any of
	 * the given nodes is unrelated to it.
	 */
	public void runAdoptionAgency(TreeNode2 adoptee, TreeNode2 adoptor,
								  Span[] topHatPath)
	{
		String tagName;

		if ( null != adoptee &&
			 this != adoptee &&
			 adoptor != adoptee &&
			 !( tagName = ((HtmlElement) adoptee).getTagName() ).equals(HtmlTags.BODY) &&
			 !tagName.equals("td") &&
			 !tagName.equals("th") ) {

			TreeNode2 ca = commonAncestor(adoptee);

			if ( null != ca && ca != adoptee ) {

				if ( null != adoptor ) {
					TreeNode2 tmp;
					// tmp == adoptee means adoptee is an ancestor of adoptor; the operation is
					// then abandoned.
					if ( null == ( tmp = adoptor.commonAncestor(adoptee) ) || tmp == adoptee ) {
						return;
					}
					// ca and tmp are both ancestors of adoptee and so lie on one line; ca moves to
					// whichever is nearer to adoptee.
					if ( !ca.contains(tmp) ) {
						ca = tmp;
					}
				}

				if ( null != topHatPath ) {
					for ( int x = topHatPath.length - 1; 0 <= x; x-- ) {
						TreeNode2 m;
						TreeNode2 tmp;
						if ( null == topHatPath[x] ||
							 null == ( m = topHatPath[x].getParent() ) ||
							 null == ( tmp = m.commonAncestor(adoptee) ) ||
							 tmp == adoptee ) {
							return;
						}
						if ( !ca.contains(tmp) ) {
							ca = tmp;
						}
					}
				}

				// adoptee is detached without deleting first, so removing the subtree of nnp below
				// does not delete it.
				TreeNode2 mY = adoptee.getParent();
				mY.removeNode(adoptee, false);

				TreeNode2 nnp = null;
				// Climbs from the former parent of adoptee; nnp ends as the highest node below the
				// stop (ca or a body, td or th). If the former parent is already the stop, nnp
				// stays null and nothing is deleted.
				for ( ; mY != ca &&
						!( tagName = ((HtmlElement) mY).getTagName() ).equals(HtmlTags.BODY) &&
						!tagName.equals("td") &&
						!tagName.equals("th");
					  mY = nnp.getParent() ) {
					nnp = mY;
				}

				if ( null != nnp ) {
					mY.removeNode(nnp, true);
				}
			}
		}
	}
	/**
	 * Removes a child node <code>oldChild</code> from the list of children.
	 *
	 * @param oldChild  A node to delete.
	 * @param del		<tt>true</tt> also removes all descendants of
	 *					<code>oldChild</code>.
	 *
	 * @return      The removed node. <br>
	 *              <tt>null</tt> if <code>del</code> is <tt>true</tt>.
	 *
	 * @exception java.util.NoSuchElementException
	 *              If child node <code>oldChild</code> is not found.
	 */
	public TreeNode2 removeNode(TreeNode2 oldChild, boolean del)
	{
		if ( children == null ) { 
			throw new NoSuchElementException("Child node is not found: " + 
				((HtmlElement)oldChild).getTagName()); 
		}
		Enumeration e = children.elements();


		int index = 0;

		boolean find = false;
		while ( e.hasMoreElements() && index < children.getSize() ) {
			if ( children.elementAt(index).equals(oldChild) ) {
				find = true;
				break;
			}
			index++;
		}

		if ( find ) {

			if ( del && oldChild.hasChildren() ) {

				// Children are removed one at a time from index 0 and deleted recursively, before
				// oldChild itself is unlinked.
				while ( oldChild.hasChildren() ) {

					oldChild.removeNode((TreeNode2) oldChild.children.elementAt(0), del);
				}
			}

			oldChild.parent.children.removeAt(index);

			// A removed node has no parent, so parent-based walks stop at it.
			oldChild.parent = null;

			if ( del ) {

				oldChild = null;
			}

			return oldChild;
		}
		else {

			throw new NoSuchElementException("Child node is not found: " + 
				((HtmlElement)oldChild).getTagName());
		}
	}
	/**
	 * Determines, if this node has children.
	 *
	 * @return       <code>true</code> if this node has children; <br>
	 *               <code>false</code> otherwise.
	 */
	public boolean hasChildren()
	{
		if ( children == null ||
			 children.getSize() == 0 ) {
			return false;
		}
		return true;
	}
	/**
	 * Looks up a child node in the list of children.
	 *
	 * @param child  A node to look up.
	 *
	 * @return      <tt>false</tt> if this node has no children list or the
	 *			    lookup failed, <tt>true</tt> otherwise.
	 */
	public boolean removeChild(TreeNode2 child)
	{
		try {
			if ( null == children ) {
				return false;
			}
			children.indexOf(child);
			return true;
		} catch ( Exception e ) {
			return false;
		}
	}
	/**
	 * Finds the index of a child node.
	 *
	 * @param node A node.
	 *
	 * @return      the index of the node in the children of this node.
	 *
	 * @exception IllegalArgumentException if this node has no children.
	 */
	public int indexOfChild(TreeNode2 node)
		throws IllegalArgumentException
	{
		if ( null == children || children.getSize() == 0 ) {
			throw new IllegalArgumentException();
		}
		
		return children.indexOf(node);
	}
	/**
	 * Replaces the node <code>oldNode</code> in the children of its parent.
	 *
	 * @param newNode  A node to substitute.
	 * @param oldNode  A node to replace.
	 * @param delChld	<tt>true</tt> also removes all descendants of
	 *					<code>oldNode</code>.
	 *
	 * @return      The replaced node.
	 *
	 * @exception java.util.NoSuchElementException
	 *              If this node has no children or <code>oldNode</code> is
	 *              not found.
	 */
	public TreeNode2 replaceChild(TreeNode2 newNode, TreeNode2 oldNode, boolean delChld)
	{

		if ( children == null ) { 
			throw new NoSuchElementException("Child node is not found"); 
		}
		int index = 0;

		// The search runs in the children of oldNode's parent, not necessarily this node's.
		Enumeration e = oldNode.parent.children.elements();

		boolean find = false;
		while ( e.hasMoreElements() && index < oldNode.parent.children.getSize() ) {
			if ( oldNode.parent.children.elementAt(index).equals(oldNode) ) {
				find = true;
				break;
			}
			index++;
		}

		if ( find ) {

			// The parent is kept before removal because removeNode clears oldNode.parent. The
			// index found earlier puts newNode in the old position.
			TreeNode2 parent = oldNode.parent;

			oldNode.parent.removeNode(oldNode, delChld);

			parent.children.insertAt(newNode, index);
			newNode.parent = parent;

			return oldNode;
		}
		else {
			throw new NoSuchElementException("Child node is not found");
		}
	}
	/**
	 * Replaces the node <code>oldNode</code> in the children of its parent
	 * and appends the children of <code>oldNode</code> to <code>newNode</code>.
	 *
	 * @return      The replaced node.
	 */
	public TreeNode2 replaceKeepingChildren(TreeNode2 newNode, TreeNode2 oldNode)
	{
	
		if ( children == null ) {
			throw new NoSuchElementException("Child node is not found");
		}
		int index = 0;

		Enumeration e = oldNode.parent.children.elements();

		boolean find = false;
		while ( e.hasMoreElements() && index < oldNode.parent.children.getSize() ) {
			if ( oldNode.parent.children.elementAt(index).equals(oldNode) ) {
				find = true;
				break;
			}
			index++;
		}

		if ( find ) {

			TreeNode2 parent = oldNode.parent;

			// Removing without deleting keeps oldNode.children, which are then moved under newNode
			// in order.
			oldNode.parent.removeNode(oldNode, false);

			parent.children.insertAt(newNode, index);
			newNode.parent = parent;

			if ( oldNode.children != null ) {
	
				Enumeration childEnum = oldNode.children.elements();
				while ( childEnum.hasMoreElements() ) {
	
					newNode.appendChild( (TreeNode2)childEnum.nextElement() );
				}
				oldNode.children = null;
			}

			return oldNode;
		}
		else {
			throw new NoSuchElementException("Child node is not found");
		}
	}

	public TreeNode2 getParent()
	{
		return this.parent;
	}

	public Enumeration children() {
		if ( children == null ) {
			return new LinkedObjectList().elements();
		}
		return children.elements();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public javax.swing.tree.TreeNode getChildAt(int childIndex) {
		return (javax.swing.tree.TreeNode) children.get(childIndex);
	}

	public int getChildCount() {
		return children == null ? 0 : children.getSize();
	}

	public int getIndex(javax.swing.tree.TreeNode node) {
		if ( children == null ) {
			return -1;
		}
		return children.indexOf((Object) node);
	}

	public boolean isLeaf() {
		return !hasChildren();
	}

	/**
	 * Follows a path as created by {@link #pathTo(TreeNode2, List)} down from
	 * this node.
	 *
	 * @param hashAndContigentNodeCountByLevel the path.
	 * @param navigateMode <code>true</code> returns the node at the end of
	 *			the path, <code>false</code> its parent.
	 * @return the node found, or <code>null</code> if the path does not lead
	 *			to a node.
	 */
	public TreeNode2 walkPath(int[] hashAndContigentNodeCountByLevel,
							boolean navigateMode)
	{
		TreeNode2 levelNode = this;

		try {
			int depth = hashAndContigentNodeCountByLevel.length;

			levels:
			while ( null != levelNode ) {

				// Pairs are read from the end, top level first; depth drops by two per level and
				// reaches 0 on the last pair. An empty array underflows the index and returns null
				// through the catch.
				int hash = hashAndContigentNodeCountByLevel[--depth];
				int nodeCompared = -hashAndContigentNodeCountByLevel[--depth];

				if ( 0 >= depth ) {

					// With navigateMode false the parent of the target is returned; replaceAtPath
					// relies on this to insert at path[0].
					if ( navigateMode ) {
						// on the last level the count is the child index
						levelNode = (TreeNode2)levelNode.getChildren().elementAt(nodeCompared);
					}
					return levelNode;
				}

				Enumeration e = levelNode.getChildren().elements();
				HtmlElement n;

				// Take the child with the given tag hash that has the given
				// number of same-tag siblings before it.
				do {
					if ( !e.hasMoreElements() ) {
						levelNode = null;
						continue levels;
					}
					n = (HtmlElement) e.nextElement();
				} while ( hash != n.getTagName().hashCode() || 0 <= --nodeCompared );

				levelNode = n;
			}
			return levelNode;
		} catch ( Exception e ) {
			levelNode = null;
		}

		return levelNode;
	}
	/**
	 * Inserts <code>inverter</code> at the position described by the path,
	 * or appends it if the index is beyond the last child.
	 *
	 * @return <code>inverter</code>, or <code>null</code> if the path does
	 *			not lead to a node.
	 */
	public TreeNode2 replaceAtPath(int[] majorPath, TreeNode2 inverter)
	{
		TreeNode2 major = walkPath(majorPath, false);
		TreeNode2 obl;
		
		if ( null != major ) {

			LinkedObjectList rb = major.getChildren();
			obl = null;

			// path[0] holds the negated child index of the last level; an index at or beyond the
			// size leaves obl null, so insertBefore appends.
			int uyi = -majorPath[0];
			if ( uyi < rb.getSize() ) {
				obl = (TreeNode2) rb.get(uyi);
			}

			major.insertBefore(inverter, obl);

		} else {

			inverter = null;
		}
		return inverter;
	}
	public TreeNode2 nodeAtPath(int[] hashAndContigentNodeCountByLevel)
	{
		return walkPath(hashAndContigentNodeCountByLevel, true);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}


	/**
	 * <code>UnrelatedNodeException</code> indicates an attempt to compare
	 * nodes that have no common ancestor.
	 */
	public static class UnrelatedNodeException extends ClassCastException {

		final TreeNode2[] invalidNodes;

		/**
		 * Creates an <code>UnrelatedNodeException</code> object with specified
		 * incompatible nodes.
		 *
		 * @param n nodes which we are not allowed to compare.
		 */
		UnrelatedNodeException(TreeNode2[] n) {
			
			invalidNodes = n;
		}

		/**
		 * Return nodes on which comparison relation was invalid.
		 *
		 * @return an TreeNode array of this exception.
		 */
		public TreeNode2[] getNodes() {
			return invalidNodes;
		}
	}
} // end class TreeNode2
