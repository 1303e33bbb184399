package com.dallator.eop.editor.document.dom;

import com.dallator.eop.editor.util.NodeList;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class HtmlDocument {
	TreeNode2 root;

	TreeNode2 body;

	TreeNode2 head;

	private List stylesheetUrls = null;

	/**
	 * Underscore delimiters give whole-name matches only.
	 */
	private static String structuralTagNames = "_html_head_body_title_style_meta_link_";

	Hashtable idMap;

	Hashtable nameMap;

	public HtmlDocument() {
		idMap = new Hashtable();
		nameMap = new Hashtable();
		createSkeleton();
	}

	/*
	 * Assume n is a tag's name
	 */
	public HtmlDocument(String n) {
		root = new HtmlElement(n);
		idMap = new Hashtable();
		nameMap = new Hashtable();
	}

	/**
	 * The new head is not stored in the head field; getHead finds it by search.
	 */
	public TreeNode2 createSkeleton() {
		clear();
		root = new StyledElement("html");
		body = new StyledElement("body");
		TreeNode2 head = new HtmlElement("head");
		root.appendChild(head);
		root.appendChild(body);

		head.appendChild(new HtmlElement("title"));
		head.appendChild(new HtmlElement("style"));
		return body;
	}

	/**
	 * Return the root of this HtmlDocument.
	 */
	public TreeNode2 getRoot() {
		return root;
	}

	/**
	 * Set the new root for this HtmlDocument.
	 * 
	 * @param r
	 *            -- root of the new tree
	 */
	public void setRoot(TreeNode2 r) {
		if (root != null) {
			clear();
		}
		root = r;
		body = null;
	}

	/**
	 * Hashtable of ids.
	 */
	public Hashtable getIds() {
		return idMap;
	}

	/**
	 * Hashtable of names.
	 */
	public Hashtable getNames() {
		return nameMap;
	}

	/**
	 * When body is known, only body's children are detached recursively, and the root and head are
	 * simply dropped. Index 0 is removed size times because each removal shifts the list. Failures
	 * such as a missing children list are ignored.
	 */
	public void clear() {
		if (root == null && body == null) {
			return;
		}

		if (body != null) {
			root = body;
		}
		try {
			int size = root.children.size();
			for (int i = 0; i < size; i++) {
				root.removeChild((TreeNode2) root.children.elementAt(0), true);
			}
		} catch (Exception e1) {
		}
		body = null;
		root = null;
		head = null;
		stylesheetUrls = null;
	}

	public String toString() {
		StringBuffer b = new StringBuffer();
		if (root != null) {
			((HtmlElement) root).writeTree(b, 0);
		}
		return b.toString();
	}

	/**
	 * The body is cached after the first lookup. Null is returned when there are zero or several
	 * body elements.
	 */
	public TreeNode2 getBody() {
		if (root == null) {
			if (body != null) {
				clear();
			}
			return null;
		}

		if (body != null) {
			return body;
		}

		NodeList nl = ((HtmlElement) root).selectDescendants("body");

		if (nl == null || nl.size() != 1) {
			return null;
		}

		body = (TreeNode2) nl.firstElement();

		return body;
	}

	public TreeNode2 getHead() {
		if (root == null) {
			if (head != null) {
				clear();
			}
			return null;
		}

		if (head != null) {
			return head;
		}

		NodeList nl = ((HtmlElement) root).selectDescendants("head");

		if (nl == null || nl.size() != 1) {
			return null;
		}

		head = (TreeNode2) nl.firstElement();

		return head;
	}

	public TreeNode2 getTitle() {
		TreeNode2 head = getHead();
		if (head == null) {
			return null;
		}

		NodeList nl = ((HtmlElement) head).selectDescendants("title");

		if (nl == null || nl.size() != 1) {
			return null;
		}

		return (TreeNode2) nl.firstElement();
	}

	/**
	 * Returns the nearest td ancestor-or-self of node, or the body.
	 * 
	 * @param node
	 * @return
	 */
	public TreeNode2 findEnclosingCell(TreeNode2 node) {
		// node must be the body or lie inside it, otherwise the climb runs off the root.
		TreeNode2 body = getBody();
		HtmlElement ncell = (HtmlElement) node;
		while (node != body && !ncell.getTagName().equals("td")) {
			node = (HtmlElement) node.getParent2();
			ncell = (HtmlElement) node;
		}
		return node;
	}

	/**
	 * @param name
	 * @return true for html, head, body, title, style, meta and link
	 */
	public static boolean isStructuralTag(String name) {
		return -1 != structuralTagNames.indexOf("_" + name + "_");
	}

	/**
	 * Get URLs for all stylesheets, including internal ones, all URLs will be
	 * absolute.
	 * 
	 * @param internalStylesheetURL
	 *            the URL for the document itself, used to resolve internal
	 *            stylesheets.
	 * 
	 * @return a List of URLs, the last element is internalStylesheetURL, first
	 *         are the URLs of the external stylesheets.
	 */
	public List getStylesheetUrls(URL internalStylesheetURL) {
		// The list is built once. Later calls return it unchanged and ignore the argument until
		// clear. Only direct children of head with rel exactly "stylesheet" count, and malformed
		// hrefs are skipped.
		if (stylesheetUrls != null) {
			return stylesheetUrls;
		}
		stylesheetUrls = new ArrayList(5);

		TreeNode2 head = getHead();
		for (HtmlElement elem = head == null ? null : (HtmlElement) head.firstChild(); elem != null; elem = (HtmlElement) elem.nextSibling()) {
			if (elem.tagName.equals("link")) {
				String rel = ((HtmlElement) elem).getAttributes().getValue("rel");
				if (rel != null && rel.equals("stylesheet")) {
					String href = elem.getAttributes().getValue("href");
					if (href != null) {
						URL url;
						try {
							url = new URL(internalStylesheetURL, href);
							stylesheetUrls.add(url);
						} catch (MalformedURLException e) {
							;
						}
					}
				}
			}
		}
		stylesheetUrls.add(internalStylesheetURL);
		return stylesheetUrls;
	}

}
