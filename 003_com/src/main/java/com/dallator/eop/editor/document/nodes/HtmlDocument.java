package com.dallator.eop.editor.document.nodes;

import com.dallator.eop.editor.document.AttributeSet;
import com.dallator.eop.editor.document.HtmlTags;
import com.dallator.eop.editor.util.LinkedObjectList;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** <DT><B>Description:</B>
  *
  * <DD>
  *  This class wraps a parse tree and provides direct access
  *  methods for <HTML>, <HEAD>, and <BODY> elements.
  *  It also provides access to two hash tables for element IDs and
  *  element Names. In addition,
  *  a method to search for an enclosing cell from a given node is offered.
  * </DD>
  */

public class HtmlDocument {
  /**
   * The underscores delimit whole names, so "head" matches and a fragment such as "ead" does not.
   */
  private static String STRUCTURAL_TAGS = "_html_head_body_title_style_meta_link_";

  Hashtable elementsById;                  // A table to record elements with id attributes
  Hashtable elementsByName;                // A table to record elements with name attributes

  TreeNode2 root, head;                        // The root element and its cached HtmlTags.BODY child
  TreeNode2 body;                           // The cached HtmlTags.HEAD child of the root

  // Cache of linked stylsheet URLs
  private List stylesheetLinks = null;

  /**
   * Initializes a new HtmlDocument with a skeleton element hierarchy.
   */

  public HtmlDocument() {
    elementsById = new Hashtable();
    elementsByName = new Hashtable();
    buildSkeleton();
  }

  /**
   * Clears the document and creates a skeleton structure of
   * html, HtmlTags.HEAD and HtmlTags.BODY elements, the HtmlTags.HEAD
   * element holding title and style elements.
   * @return the HtmlTags.BODY element
   */
  public TreeNode2 buildSkeleton() {
    clear();
    root = new StyledElement("html");
    // The head field receives the BODY element, and the HEAD element is appended first as the
    // root's first child.
    head = new StyledElement(HtmlTags.BODY);
    TreeNode2 hTemp = new HtmlElement(HtmlTags.HEAD);

    root.appendChild(hTemp);
    root.appendChild(head);	 //create skeleton structure

    hTemp.appendChild(new HtmlElement("title"));
    hTemp.appendChild(new HtmlElement("style"));
    return head;
  }

  public TreeNode2 getRoot() {
    return root;
  }

  /**
   * Used to set the root for parsed contents
   */

  public void setRoot(TreeNode2 node) {
    if (root != null)
      clear();
    root = node;
    // A new root starts without cached children, so getHead looks them up again.
    head = null;
  }

  public Hashtable getIds() {
    return elementsById;
  }

  /** Returns the table of elements with "Name" attributes
   */
  public Hashtable getNames() {
    return elementsByName;
  }

  /**
   * Removes all elements from this document.
   */

  public void clear() {
    // Clearing twice is harmless.
    if (root == null && head == null) // already cleared
      return;
    if (head != null)
      root = head;

    try {
      int count = root.children.getSize();
      for (int i = 0; i < count; i++) {
        // Index 0 is always taken because each removal shifts the remaining children forward. The
        // count is read once beforehand.
        TreeNode2 subtree = (TreeNode2)(root.children.elementAt(0));
        root.removeNode(subtree ,true);
      }
    } catch (Exception e) {} // swallow NPEs and such

    head = null;
    root = null;
    body = null;
    stylesheetLinks = null;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    if (root != null)
      ((HtmlElement)root).writeTree(buf, 0);
    return buf.toString();
  }

  /**
   * Returns the single HtmlTags.BODY child of the root, or null if there
   * is no such single child.
   */
  public TreeNode2 getHead() {
    if (this.root == null) {
      // A leftover cache without a root is dropped before returning null.
      if (head != null)
        clear();
      return null;
    }
    if (this.head != null)
      return this.head;

    LinkedObjectList list = ((HtmlElement) this.root).selectDescendants(HtmlTags.BODY);
    // With no BODY child or several, null is returned and nothing is cached, so the next call
    // searches again.
    if (list != null && list.getSize() == 1)
      head = (TreeNode2)list.getFirst();
    else
      return null;
    return this.head;
  }

  public TreeNode2 getBody() {
    if (this.root == null) {
      if (body != null)
        clear();
      return null;
    }
    if (this.body != null)
      return this.body;

    LinkedObjectList list = ((HtmlElement) this.root).selectDescendants(HtmlTags.HEAD);
    if (list != null && list.getSize() == 1)
      body = (TreeNode2)list.getFirst();
    else
      return null;
    return this.body;
  }

  public TreeNode2 getTitle() {
    // getBody looks up and caches the body field when it is not yet filled.
    if (getBody() == null)
      return null;

    LinkedObjectList list = ((HtmlElement) this.body).selectDescendants("title");
    if (list != null && list.getSize() == 1)
      return (TreeNode2) list.getFirst();
    else
      return null;
  }

  /**
   * Find a TD node to capture the cursor in
   * the case of a selection of an empty non-Text node
   */
    public final TreeNode2 findEnclosingCell(TreeNode2 n)
    {
      return findEnclosingCellFrom((HtmlElement) n);
    }


  public HtmlElement findEnclosingCellFrom(HtmlElement n) {
    TreeNode2 root = getHead(); /* Never search above the element returned by getHead() */
    String headCell[] =
    {
      "th",
      "td"
    };

    // A node outside the element getHead returns stops at the document root.
    while (root != n && this.root != n
      && !headCell[1].equals(n.getTagName())
      && !headCell[0].equals(n.getTagName()))
    {
      n = (HtmlElement)n.getParent();
    }

    return n;
  }

  public static boolean isStructuralTag(String tag) {
    return (-1 != STRUCTURAL_TAGS.indexOf("_"+tag+"_"));
  }

  /**
   * Returns the URLs referenced by the stylesheet LINK tags of the document.
   * Also adds the base url as last entry of this list.
   */
  public List getStylesheets(URL baseUrl) {
    // The list is built once. Later calls return it even when a different baseUrl is passed.
    if (stylesheetLinks != null)
      return stylesheetLinks;
    stylesheetLinks = new ArrayList(5);
    if (null == getBody()) {
      if (null != getRoot()) {
         HtmlElement n = new HtmlElement(HtmlTags.HEAD);
         // A document without a HEAD child gets one inserted as the root's first child, and the
         // list then holds only baseUrl.
         body = root.insertBefore(n, root.firstChild());
      }
    } else {
      for (HtmlElement n = (HtmlElement)body.firstChild(); n != null;
        n = (HtmlElement)n.nextSibling()) {
          if (n.tagName.equals("link")) {
            AttributeSet attribs = n.getAttributes();

            String tmp = attribs.getProperty("rel");
            // rel must equal "stylesheet" exactly, with case significant. A relative href is
            // resolved against baseUrl.
            if (tmp != null && tmp.equals("stylesheet")) {
              String href = attribs.getProperty("href");
              if (href != null) {
                try {
                  URL url = new URL(baseUrl, href);
                  stylesheetLinks.add(url);
                } catch (MalformedURLException ex) {
                  // link URL is malformed, ignore it
                }
              }
            }
          }
        }
    }
    // baseUrl is always the last entry, even when no links were found.
    stylesheetLinks.add(baseUrl);
    return stylesheetLinks;
  } // getStylesheets()
} // class HtmlDocument
