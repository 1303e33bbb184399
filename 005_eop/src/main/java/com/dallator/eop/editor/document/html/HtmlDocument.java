package com.dallator.eop.editor.document.html;

import com.dallator.eop.editor.util.ElementList;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Bundles an HTML document: root element, structure elements and tag indexes.
 */
public class HtmlDocument {

	Hashtable tagIndex;

	Hashtable nameIndex;

	/**
	 * Names are wrapped in underscores so isStructureTag matches whole names only: "head" finds
	 * "_head_", while "hea" gives "_hea_" and no match.
	 */
	private static String STRUCTURE_TAG_LIST = "_html_head_body_title_style_meta_link_";

	Node2 root;

	Node2 bodyElement;

	Node2 headElement;

	private List stylesheetUrls = null;

	public HtmlDocument() {
		tagIndex = new Hashtable();
		nameIndex = new Hashtable();
		createSkeleton();
	}

	public HtmlDocument(String tagName) {
		// Unlike the default constructor, this builds no skeleton; body and head are found later
		// by search.
		root = new Element2(tagName);
		tagIndex = new Hashtable();
		nameIndex = new Hashtable();
	}

	// --- createSkeleton()
	/**
	 * Creates the minimum skeleton for an HTML document: html, head (with
	 * title and style) and body.
	 * An empty body is returned, which allows the caller to add nodes to the
	 * document.
	 */
	public Node2 createSkeleton() {
		clear();

		// head is not stored; getHead() finds it by search. Only html and body are HtmlElement
		// instances.
		root = new HtmlElement("html");

		bodyElement = new HtmlElement("body");
		Node2 head = new Element2("head");

		root.appendChild(head);
		root.appendChild(bodyElement);

		head.appendChild(new Element2("title"));
		head.appendChild(new Element2("style"));

		return bodyElement;
	}

	public Node2 getRoot() {
		return root;
	}

	/**
	 * @param newRoot is the new root node. The previously stored root and
	 *   the structure elements are cleared. The new
	 *   element is not parsed for containing structure elements;
	 *   getBody() will return null until a body is found within newRoot.
	 */
	public void setRoot(Node2 newRoot) {
		// newRoot must not sit under the old body or root, since clear() removes their children
		// first.
		if (root != null) {
			clear();
		}
		root = newRoot;
		bodyElement = null;
	}

	public Hashtable getTagIndex() {
		return tagIndex;
	}

	public Hashtable getNameIndex() {
		return nameIndex;
	}

	/**
	 * Delete all pointers to structure elements and remove all children
	 * of the body (or of the root if no body is known). The root pointer is
	 * set to null after emptying.
	 */
	public void clear() {
		if ((root == null) && (bodyElement == null)) {
			return;
		}
		if (bodyElement != null) {
			// Only the body is emptied when known, so head and html stay linked to each other but
			// are dropped with the root pointer. The child count is taken first because each
			// removal at index 0 shrinks the list. Exceptions are swallowed, and the pointers are
			// still reset.
			root = bodyElement;
		}
		try {
			int listsize = root.children.size();
			for (int i = 0; i < listsize; i++) {
				root.removeChild((Node2)root.children.get(0), true);
			}
		} catch (Exception e) {
		}
		bodyElement = null;
		root = null;
		headElement = null;
		stylesheetUrls = null;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		if (root != null) {
			((Element2)root).appendTo(buffer, 0);

		}

		return buffer.toString();
	}

	/**
	 * @return the first body element found, or null if none can be found.
	 */
	public Node2 getBody() {
		if (root == null) {
			// A stale body pointer without a root is reset through clear().
			if (bodyElement != null)
				clear();
			return null;
		} else if (bodyElement != null) {
			return bodyElement;
		}
		ElementList bodies = ((Element2)root).getElementsByTag("body");
		// Zero or several body elements give null without caching, so the search repeats on every
		// call.
		if ((bodies != null) && (bodies.size() == 1)) {
			bodyElement = (Node2)bodies.first();
			return bodyElement;
		}
		return null;
	}

	/**
	 * @return the first head element found, or null if none can be found.
	 */
	public Node2 getHead() {
		if (root == null) {
			if (headElement != null)
				clear();
			return null;
		} else if (headElement != null) {
			return headElement;
		}
		ElementList heads = ((Element2)root).getElementsByTag("head");
		if ((heads != null) && (heads.size() == 1)) {
			headElement = (Node2)heads.first();
			return headElement;
		}
		return null;
	}

	/**
	 * @return the first title element found, or null if none can be found.
	 */
	public Node2 getTitle() {
		// headElement is set only by getHead(), so getHead() is called here to find and cache the
		// head.
		if (getHead() == null)
			return null;
		ElementList titles = ((Element2)headElement).getElementsByTag("title");
		if ((titles != null) && (titles.size() == 1))
			return (Node2)titles.first();
		return null;
	}

	/**
	 * @see findEnclosingCell(Element2)
	 * @param node
	 * @return the first table cell found when inspecting the parents of
	 *   'node' towards the root. When the cell is not found before the
	 *   'body' element, return the body element (!) instead.
	 */
	public final Node2 findEnclosingCell(Node2 node) {
		return findEnclosingCell((Element2)node);
	}

	/**
	 * @param node
	 * @return the first table cell found when inspecting the parents of
	 *   'node' towards the root. When cell is not found before the 'body'
	 *   element, return the body element (!) instead.
	 */
	public Element2 findEnclosingCell(Element2 node) {
		Node2 body = getBody();
		String[] tags = {"th", "td"};

		Element2 node2 = node;
		// node must lie inside a th, a td or the body, since the walk does not stop at the root.
		while (body != node2 && !(tags[1]).equals(node2.getTagName()) && !(tags[0]).equals(node2.getTagName())) {
			node2 = (Element2)node2.getParent();
		}

		return node2;
	}

	/**
	 * Checks if the given tag is a structure tag.
	 * @param tagName is the tag name to check
	 * @return true if tagName is a structure tag.
	 */
	public static boolean isStructureTag(String tagName) {
		String tag = "_" + tagName + "_";

		return STRUCTURE_TAG_LIST.indexOf(tag) != -1;

	}

	/**
	 * Returns the list of all stylesheet files linked in the head. The
	 * current document URL is appended as last item, so the results of
	 * this function have to be read from top to bottom. The list is
	 * cached after the first call.
	 * @param url must be the URL of the current document; relative
	 *  href values are resolved against it.
	 * @return a list of all URLs referring to stylesheets, with the
	 *   topmost URL having the lowest priority.
	 */
	public List getStylesheetUrls(URL url) {
		// The first result is kept for later calls, whatever URL they pass. getHead() must find a
		// head here. Only a rel of exactly "stylesheet" counts, and malformed href values are
		// skipped.
		if (stylesheetUrls != null) {
			return stylesheetUrls;
		}
		stylesheetUrls = new ArrayList(5);
		for (Element2 link = (Element2)getHead().getFirstChild(); link != null; link = (Element2)link.getNext()) {
			if (link.tagName.equals("link")) {
				// rel attribute found?
				String rel = link.getAttributeList().get("rel");
				if (rel != null && rel.equals("stylesheet")) {
					// yes, take the file specified by the href attribute.
					String file = link.getAttributeList().get("href");
					if (file != null) {
						try {
							URL sheetUrl = new URL(url, file);
							stylesheetUrls.add(sheetUrl);
						} catch (MalformedURLException ex) {
						}
					}
				}
			}
		}
		stylesheetUrls.add(url);
		return stylesheetUrls;
	}


}
