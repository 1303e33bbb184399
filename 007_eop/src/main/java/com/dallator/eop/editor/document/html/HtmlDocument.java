package com.dallator.eop.editor.document.html;

import com.dallator.eop.editor.util.ElementList;

import java.util.Hashtable;

/**
 * The document structure: an HTML document is a Node having children.
 *   Node properties are described in Node.
 */
 
public class HtmlDocument 
{
	/**
	 * Underscore-delimited like BlockElement.containerTags, so only whole names match.
	 */
	private static String structuralTags = "_html_head_body_title_style_meta_link_";
	
	Node root;
	Node body;
	Node head;
	Hashtable idIndex;
	Hashtable nameIndex;
	
	
	/**
	 * Creates a document with a skeletal tree.
	 */
	public HtmlDocument() 
	{
		idIndex = new Hashtable();
		nameIndex = new Hashtable();
		createSkeleton();
	}
	/**
	 * Creates a document whose root has the given tag name.
	 */
	public HtmlDocument(String rootTagName) 
	{
		// No skeleton is built; getBody and getHead search the tree later.
		root = new Element(rootTagName);
		idIndex = new Hashtable();
		nameIndex = new Hashtable();
	}
	/**
	 * Create a skeletal tree
	 * and remember the body and root 
	 */
	public Node createSkeleton() 
	{
		// Empties the previous body before the new tree replaces it.
		clear();
		root = new Element("html");
		body = new BlockElement("body");		
		head = new Element("head");
		root.appendChild(head);
		root.appendChild(body);
		head.appendChild(new Element("title"));
		head.appendChild(new Element("style"));
		return body; 
	}
	
	public Node getRoot() 
	{
		return root;				
	}
	
	
	/**
	 * Sets the root for this document
	 *
	 */
	public void setRoot (Node newRoot)
	{
	
		/* dump the previous tree */
		if (root != null)
			clear();
		
		/* set the new root */
		root = newRoot;
		// body and head are forgotten so getBody and getHead search the new tree.
		body = null;
		head = null;
		
	}
	
	
	public Hashtable getIdIndex() 
	{
		return idIndex;	
	}
	
	public Hashtable getNameIndex() 
	{
		return nameIndex;
	}
	
	/**
	 * empties the body (or the root if there is no body) and
	 * forgets body and root; returns at once if there is no document.
	 */
	public void clear() 
	{
		if (root == null && body == null) {	
			return;
		}
		if (body != null)
		{	
			// With a body only its children are removed; the rest of the tree is left as it is.
			root = body;
		}
		
		try
		{
			int		i;
			int		count;

			// count is taken first because each removal shrinks the list, and the first child is
			// removed each time. A missing child list throws and the catch ends the clear.
			count = root.children.size();
			for (i = 0;i < count;i++)	
			{	
				root.removeChild((Node)root.children.get(0), true);
			}
		}
		catch (Exception e)	
		{
			// do absolutely nothing if there isn't anything to clear
		}
	
		body = null;
		root = null;	
	}
	
	
	/**
	 * returns a dump of the node tree
	 */
	public String toString() 
	{
		StringBuffer sb = new StringBuffer();
		
		if (root != null)
		{	Node r = root;	
			((Element)r).dump(sb, 0);
		}
		return sb.toString();
	}
	
	/**
	 * gets the document body
	 */
	public Node getBody() 
	{	
		if (root == null)
		{
			// clear returns without error when the document isn't there any more
			if (body != null)
			{	
				clear();
			}	
			return null;
		}
		
		if (body != null)
		{	
			return body;
		}
		
		Node ret = null;
		ElementList bodyList = ((Element)root).findAll("body");
		// Only a single body is accepted and cached; none or several give null, and the search
		// runs again on the next call.
		if (bodyList != null && bodyList.size() == 1)
		{
			ret = (Node)bodyList.first();
			body = ret;
			return ret;
		}	
		return null;
	}
	
	/**
	 * gets the document head
	 */
	public Node getHead() 
	{
		if (root == null)
		{
			// clear returns without error when the document isn't there any more
			if (head != null)
			{	
				clear();
			}	
			return null;
		}
		
		if (head != null)
		{	
			return head;
		}
		
		Node ret = null;
		ElementList headList = ((Element)root).findAll("head");
		if (headList != null && headList.size() == 1)
		{
			ret = (Node)headList.first();
			head = ret;
			return ret;
		}	
		return null;
	}
	
	
	/**
	 * Given a node somewhere inside a TD find the enclosing TD node.
	 * The return value will be the input node if the input node is a TD node,
	 * and the body if the body is reached first.
	 */
	public Node findEnclosingCell(Node node)
	{
		Node		bodyNode = getBody();
		Element	elem = (Element) node;
		
		// A node under neither a td nor the body stops at the root.
		while ((bodyNode != node) && (node != root) &&
				!elem.getTagName().equals("td"))
		{
			node = elem.getParent();
			elem = (Element) node;
		}
		
		return (node);
	}


	/**
	 * Return whether <i>tagName</i> is one of the structural document tags.
	 */
	public static boolean isStructuralTag(String tagName) {
		return -1!=structuralTags.indexOf("_"+tagName+"_");
	}
}
