/*
 * HTML element with layout queries the editor asks of block nodes, each with its result cached on
 * the node: list-style type, horizontal and vertical text alignment, top and bottom margins, and
 * the vertical space between two text segments. Alignment lookups climb the parent chain until an
 * element supplies a value, so a result may come from an ancestor's cache. The margin methods take
 * the segment document and walk its segment list, so list and table neighbours affect the result.
 * Caches stay in force until reset() runs; after a style or tree change, reset() must be called
 * before the next query or the old values come back.
 */
package com.dallator.eop.editor.document.html;

import com.dallator.eop.editor.document.AttributeList;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.SegmentDocument;
import com.dallator.eop.editor.document.Segment;
import com.dallator.eop.editor.document.TableLayout;
import com.dallator.eop.editor.document.style.AttributeSet2;
import com.dallator.eop.editor.util.ImageFactory;

import java.util.HashMap;
import java.util.Vector;

public class HtmlElement extends Element2 implements Cloneable {
  /**
   * The four flags use an inverted sense: true means the matching cache must be recomputed, and
   * each method sets its flag to false once it has stored a result; reset() sets them all back to
   * true.
   */
  protected boolean marginTopValid = true;
  protected boolean marginBottomValid = true;
  protected boolean listStyleValid = true;
  protected boolean layoutValid = true;
  /**
   * Parent of the segment last measured by getSpaceAbove; a later call returns accumulatedOffset
   * unchanged only if its segment has this same parent.
   */
  protected Node2 lastAncestor = null;
  protected int cachedMarginTop = 0;
  protected Integer cachedMarginBottom = null;
  /**
   * Running total built by getSpaceAbove: edge-adjusted spaces of the elements passed while
   * climbing, plus the larger of the two spaces that meet.
   */
  protected int accumulatedOffset = 0;
  protected String cachedListStyle = null;
  /**
   * Shared by getTextAlign and getInheritedTextAlign, with null meaning not yet computed;
   * whichever runs first fills it, and the other then returns that value unchanged.
   */
  com.dallator.eop.editor.commands.Attributes2.Alignment cachedAlignment = null;
  private static final String DT_TAG = "dt";
  private static final String ADDRESS_TAG = "address";
  /**
   * Read only by isHeadingTagName, so dt, pre and p also count as headings here.
   */
  public static final String[] HEADING_TAGS = {"dt", "h1", "h2", "h3",
                                               "h4",
                                                                     "h5", "h6",
                                               "pre", "p"};

  /**
   * Also includes table parts and head tags such as style, meta and link; lookups go through
   * BLOCK_TAG_MAP.
   */
  public static final String[] BLOCK_TAGS = {
                                     "address", "blockquote", "center", "dir",
                                     "div", "dl", "fieldset", "form", "h1",
                                     "h2", "h3", "h4", "h5", "h6",
                                     "hr", "isindex", "menu", "noframes",
                                     "noscript", "ol", "p", "pre", "table",
                                     "ul", "dd", "dt", "frameset", "li", "tbody", "td", "tfoot", "th", "thead",
                                     "tr", "caption",
                                     "html", "head","style", "body", "title", "meta",
                                     "link"};

  /**
   * Filled once at class load from BLOCK_TAGS, with each tag as both key and value, so containsKey
   * is the only test made on it.
   */
  public static final HashMap BLOCK_TAG_MAP;

  static {
    int i=BLOCK_TAGS.length;
    // With 42 tags this gives 21 + 42 = 63 as the initial capacity.
    int hsize=(i>>1)+i; // 1.5 times the number of tags
    BLOCK_TAG_MAP=new HashMap(hsize);
    try {
      while (true) {
        // The index counts down from the length, so the last tag is stored first; when it passes
        // zero the array access throws, which ends the loop.
        String t = BLOCK_TAGS[--i];
        BLOCK_TAG_MAP.put(t, t);
      }
    }
    catch (IndexOutOfBoundsException e) {} // the loop ends when the index drops below zero
  }

  // tags that might have alignment information
  public static final HashMap SPECIAL_TAGS = new HashMap(32);

  static {
    // Only the tags listed here have their own align attribute or text-align style read by the
    // alignment methods; every other tag passes the question to its parent. getVerticalAlign, in
    // contrast, reads its style only for td or for tags outside this map.
    SPECIAL_TAGS.put ("h1", "h1");
    SPECIAL_TAGS.put ("h2", "h2");
    SPECIAL_TAGS.put ("h3", "h3");
    SPECIAL_TAGS.put ("h4", "h4");
    SPECIAL_TAGS.put ("h5", "h5");
    SPECIAL_TAGS.put ("h6", "h6");
    SPECIAL_TAGS.put ("p", "p");
    SPECIAL_TAGS.put ("span", "span");
    SPECIAL_TAGS.put ("div", "div");
    SPECIAL_TAGS.put ("li", "li");
    SPECIAL_TAGS.put ("ol", "ol");
    SPECIAL_TAGS.put ("ul", "ul");
    SPECIAL_TAGS.put ("td", "td");
    SPECIAL_TAGS.put ("th", "th");
    SPECIAL_TAGS.put ("tr", "tr");
    SPECIAL_TAGS.put ("table", "table");
  }

  public HtmlElement(String tag){
    super(tag);
  }


  //------------------------------------------------------------------------
  // C L O N E
  //------------------------------------------------------------------------

  public Object clone() {
    Object obj = null;
    try {
      // super.clone() copies references, so the fields below are cut so that the clone shares no
      // parent, children, attributes, content or caches with the original.
      HtmlElement result = (HtmlElement)super.clone();
      // Cut parent information.
      result.parent = null;
      result.children = null;
      result.attributes = null;
      result.content = null;
      // --- Parts that are NOT cloned ...
      result.style = null;
      result.inheritedStyle = null;
      result.pending = null;
      result.cache = null;
      // --- ... now.
      if (inheritedStyle != null) {
        // inheritedStyle is the only style rebuilt: its entries are copied into a new set held by
        // the clone alone.
        result.inheritedStyle = new AttributeSet2(true);
        AttributeList.copy(result.inheritedStyle, inheritedStyle);
      }
      // Attribute entries are copied into the clone's own attribute list, so later edits to one
      // node's attributes do not show in the other.
      AttributeList.copy (result.getAttributeList(), getAttributeList());

      return result;
    } catch (Exception exc) {
      // ignore
    }
    // Reached only if the clone step throws; the caller then gets null instead of a copy.
    return null;
  }

    /**
     * For ul the order is: type attribute, own style, inherited style, then nesting depth. For ol
     * it is: type letter, own style, inherited style, then "decimal". Any other tag yields null,
     * and the null is cached too.
     */
    public String getListStyleType() {
        if (!listStyleValid)
            return cachedListStyle;

        String listStyle = null;

        // ---- First special case: UL elements ----
        if (tagName.equals("ul")) {

            // 0 = discs, 1=circle, else=squares

            // --- explicit type attribute
            if (attributes != null) {
                String typeAtt = (String)attributes.get("type");
                if (typeAtt != null)
                    listStyle = typeAtt;
            }

      // --- Style type
      String styleType = null;
      // The listStyle == null test in each half means the style is read only when no type
      // attribute was found, and the element's own style is tried before the inherited one.
      if ((style != null) && (listStyle == null) && ((styleType = style.get("list-style-type")) != null)
        || (inheritedStyle != null) && (listStyle == null) && ((styleType = inheritedStyle.get("list-style-type")) != null)) {
        listStyle = styleType;
      }

      // --- If unknown yet, compute depending on nesting level.
      // A list outside of an enclosing table counts only once.
      if (listStyle == null) {
        Element2 node = this;
        int list_level = 0;
        // Each pass moves to the nearer of the enclosing ol and ul that findTag returns and adds
        // one level; the walk ends when neither is found, or after adding one more level when the
        // current node sits in a table while the list found lies outside it.
        while (node != null) {
          Element2 ol = ((HtmlElement)node).findTag("ol", null, false, null);
          Element2 ul = ((HtmlElement)node).findTag("ul", null, false, null);
          Element2 table = ((HtmlElement)node).findTag("table", null, false, null);

          if (((Element2)node).isDescendantOf(table) && (ol != null) && !ol.isDescendantOf(table)) {
            list_level++;
            break;
          } else if (((Element2)node).isDescendantOf(table) && (ul != null) && !ul.isDescendantOf(table)) {
            list_level++;
            break;
          } else {
            // continue with the nearer of the enclosing OL and UL
            if ((ol != null) && (ul != null) && (ol).isDescendantOf(ul)) {
              node = ol;
            } else if ((ol != null) && (ul != null) && ul.isDescendantOf(ol)) {
              node = ul;
            } else if (ol != null) {
              node = ol;
            } else if (ul != null) {
              node = ul;
            } else {
              node = null;
            }
            list_level++;
          }
        }

        // Example: no enclosing list ends the loop after one pass, so level 1 becomes 0 and gives
        // "disc"; one enclosing list takes two passes and gives "circle"; deeper nesting gives
        // "square".
        list_level--; // Adjust level because we computed the nesting level of the child node
        if (list_level == 0) {
          listStyle = "disc";
        } else if (list_level == 1) {
          listStyle = "circle";
        } else {
          listStyle = "square";
        }
      }
    }

    // ---- Second special case: OL elements.
    if (tagName.equals("ol")) {
      // --- explicit type attribute
      if (attributes != null) {
        String typeAtt = (String)attributes.get("type");
        if (typeAtt != null) {
          if (typeAtt.equals("A")) {
            listStyle = "upper-alpha";
          }
          if (typeAtt.equals("a")) {
            listStyle = "lower-alpha";
          }
          if (typeAtt.equals("I")) {
            listStyle = "upper-roman";
          }
          if (typeAtt.equals("i")) {
            listStyle = "lower-roman";
          }
        }
      }

      // --- Style type
      String styleType = null;
      if ((style != null) && (listStyle == null) && ((styleType = style.get("list-style-type")) != null)
        || (inheritedStyle != null) && (listStyle == null) && ((styleType = inheritedStyle.get("list-style-type")) != null)) {
        listStyle = styleType;
      }

      if (listStyle == null) {
        listStyle = "decimal";
      }
    }

    // listStyleValid is set to false here so that later calls return this cached value.
    cachedListStyle = listStyle;
    listStyleValid = false;
    return listStyle;
  }


  /**
   * Unlike getInheritedTextAlign, the align attribute is read before the text-align style here and
   * applies to tables as well, and the climb to ancestors stops below a tr. Values outside left,
   * center, right and justify are ignored.
   */
  public com.dallator.eop.editor.commands.Attributes2.Alignment getTextAlign() {
    if (cachedAlignment != null) {
      return cachedAlignment;
    }

    if (SPECIAL_TAGS.containsKey (tagName)) {
      if (attributes != null) {
        // Only these four words are mapped; any other value leaves the alignment unset so the
        // style can still supply one.
        String align = (String)attributes.get ("align"); // legacy support for align="center"
        if (align != null) {
          if (align.equals ("left")) {
            cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.LEFT;
          } else if (align.equals ("center")) {
            cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.CENTER;
          } else if (align.equals ("right")) {
            cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.RIGHT;
          } else if (align.equals ("justify")) {
            cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.JUSTIFY;
          }
        }
      }

      String value = null;

      // Reached for the style only when the attribute gave no result; the element's own style is
      // tried before the inherited one.
      if ((style != null) && (cachedAlignment == null) && ((value = style.get("text-align")) != null)
        || (inheritedStyle != null) && (cachedAlignment == null) && ((value = inheritedStyle.get("text-align")) != null)) {
        // leading or trailing whitespace?
        value = value.trim();
        if (value.equals("left")) {
          cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.LEFT;
        } else if (value.equals("center")) {
          cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.CENTER;
        } else if (value.equals("right")) {
          cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.RIGHT;
        } else if (value.equals("justify")) {
          cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.JUSTIFY;
        }
      }
    }

    // If no alignment information was found, ask the parent if available.
    // Stop at row level.
    try {
      if ((getParent() != null) && (cachedAlignment == null)) {
        HtmlElement parent = (HtmlElement)getParent();
        // A parent row ends the climb, so a cell's content falls back to DEFAULT instead of
        // reading the row's or table's alignment.
        if (parent.getTagName().equals("tr")) {
          cachedAlignment = null;
        } else {
          // Calling the parent also fills the parent's cache, so alignment found on one ancestor
          // is cached all the way down the chain.
          cachedAlignment = parent.getTextAlign();
        }
      }
    } catch (Exception ex) {} // = return default

    // Otherwise the default value is used and cached.
    if (cachedAlignment == null) {
      // Also reached when the parent cast fails and the exception is swallowed, so a
      // non-HtmlElement parent yields DEFAULT.
      cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.DEFAULT;
    }
    return cachedAlignment;
  }

  /**
   * @return   the alignment of this node found within its style, its align attribute
   * (not for tables) or its parents. Returns
   * {@link com.dallator.eop.editor.commands.Attributes2.Alignment#DEFAULT} if no information was found.
   */
  public com.dallator.eop.editor.commands.Attributes2.Alignment getInheritedTextAlign() {
    if (cachedAlignment != null) {
      return cachedAlignment;
    }

    // Here the style is read before the align attribute, the attribute is skipped for tables, and
    // the parent chain is followed to the root with no stop at rows.
    if (SPECIAL_TAGS.containsKey(tagName)) {

      String value = null;

      // Style always beats attribute.
      if (((style != null) && ((value = style.get("text-align")) != null))
        || ((inheritedStyle != null) && ((value = inheritedStyle.get("text-align")) != null))) {
        // leading or trailing whitespace?
        value = value.trim();
        if (value.equals("left")) {
          cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.LEFT;
        } else if (value.equals("center")) {
          cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.CENTER;
        } else if (value.equals("right")) {
          cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.RIGHT;
        } else if (value.equals("justify")) {
          cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.JUSTIFY;
        }
      }

      String align;
      // Do not query the align attribute if the context element is a table.
      if (!tagName.equals("table") && (cachedAlignment == null) && (attributes != null) && ((align = (String)attributes.get("align")) != null)) {
        if (align.equals("left")) {
          cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.LEFT;
        } else if (align.equals("center")) {
          cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.CENTER;
        } else if (align.equals("right")) {
          cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.RIGHT;
        } else if (align.equals("justify")) {
          cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.JUSTIFY;
        }
      }
    }

    // See whether parent contains alignment attributes.
    try {
      if ((getParent() != null) && (cachedAlignment == null)) {
        HtmlElement parent = (HtmlElement)getParent();
        // The recursion continues through every ancestor until one of them yields an alignment or
        // the root is reached; each ancestor on the way caches what it found.
        cachedAlignment = parent.getInheritedTextAlign();
      }
    } catch (Exception ex) {} // = return default

    // Otherwise the default value is used and cached.
    if (cachedAlignment == null) {
      cachedAlignment = com.dallator.eop.editor.commands.Attributes2.Alignment.DEFAULT;
    }
    return cachedAlignment;
  }

  /**
   * Returns -1 when the element has no vertical-align style or is a special tag other than td;
   * otherwise it returns the TableLayout constant that the keyword maps to, with unknown keywords
   * mapped the same way as middle.
   */
  public int getVerticalAlign() {
    int align = -1; // undefined
    if (tagName.equals("td") || !HtmlElement.SPECIAL_TAGS.containsKey(tagName)) {
      String s = getStyleValue ("vertical-align");
      if (s != null) {
        if (s.equals ("middle")) {
          align = TableLayout.ALIGN_DEFAULT;
        } else if (s.equals ("bottom")) {
          align = TableLayout.UNIT_PERCENT;
        } else if (s.equals ("top") || s.equals ("baseline")) {
          align = TableLayout.ALIGN_NONE;
        } else {
          align = TableLayout.ALIGN_DEFAULT;
        }
      }
    }
    return align;
  }

  /**
   * Tells whether source touches the top or bottom edge of its parent with no inset, margin or
   * padding there, in which case its space merges with the parent's and must not be added a second
   * time. Non-HtmlElement nodes and children of the root are never edges.
   */
  private boolean isTopOrBottomEdge (Element2 source, boolean top) {
    // Sanity check
    if (!(source instanceof HtmlElement)) {
      return false;
    }
    if (!((source.getParent()) instanceof HtmlElement)) {
      return false;
    }
    if (source.getParent().getParent() == null) {
      return false;
    }
    HtmlElement p = (HtmlElement)source.getParent();

    if (top) {
      if (source == p.getFirstChild() && p.getTopInset() == 0 && p.getMarginCount() == 0) {
        return true;
      }
    } else {
      if (source == p.getLastChild() && p.getBottomInset() == 0 && p.getPadding() == 0) {
        return true;
      }
    }
    return false;
  }

  //------------------------------------------------------------------------
  // G E T  S P A C E  A B O V E
  //------------------------------------------------------------------------

  public int getSpaceAbove(DocumentModel model, Segment prev, Segment seg) {
    // With no segment, the element's own bottom space is the answer and nothing is cached.
    if (seg == null) {
      return getBottomSpace();
    }

    // The cached total is reused only when the previous call measured the same parent element and
    // that parent carries a margin-top property.
    if (!layoutValid && lastAncestor == seg.getParent() && ((Element2)seg.getParent()).styleProperties.get("margin-top") != null) {
      return accumulatedOffset;
    }

    Element2 n2 = (Element2)seg.getParent();
    lastAncestor = n2;
    accumulatedOffset = 0;
    layoutValid = false;

    int prevBs = 0;
    int curTs = 0;

    // If no previous segment comes in, use bs=0 and the ts of the element the segment is located in.
    if (prev == null) {
      if (!isTopOrBottomEdge ((Element2)seg.getParent(), true)) {
        curTs = ((HtmlElement)seg.getParent()).getTopSpace();
      }
      // The first segment takes the larger of the top space of the element after the model root
      // and the top space of its own element; the latter counts only when that element is not
      // flush with its parent's top edge.
      accumulatedOffset = Math.max(((HtmlElement)model.getRootElement().getNext()).getTopSpace(), curTs);
      return accumulatedOffset;
    }

    Element2 n1 = (Element2)prev.getParent();
    Element2 p2 = (Element2)n2.getParent();
    Element2 p1 = (Element2)n1.getParent();

    // if (parents are equal) {
    if (p1 == p2) {
      // Example: a p with bottom space 10 followed by a p with top space 15 gives max(10, 15) =
      // 15, so the two margins overlap instead of adding up to 25.
      if (n2 == n1) {
        // the same element: use bs from n1 and ts from n2
        prevBs = n1.getBottomSpace();
        curTs = n2.getTopSpace();
      } else {
        // siblings: easy to handle
        prevBs = n1.getBottomSpace();
        curTs = n2.getTopSpace();
      }
    } else {
      // extra case 1: n1 is on a deeper level? p2 is above p1?
      if (n1.isDescendantOf(p2)) {
        // The previous segment lies deeper: the bottom space of each element left on the way up to
        // p2's level is added, except where an element sits flush with its parent's bottom edge.
        while (n1.getParent() != p2) {
          if (!isTopOrBottomEdge (n1, false)) {
            accumulatedOffset += n1.getBottomSpace();
          }
          n1 = (Element2)n1.getParent();
        }
        prevBs = n1.getBottomSpace();
        curTs = n2.getTopSpace();
      } else if (n2.isDescendantOf(p1)) {
        // ts at the beginning of a hierarchy
        while (n2.getParent() != p1) {
          // The new segment lies deeper: the top space of each element entered on the way down is
          // added, except where an element sits flush with its parent's top edge.
          if (!isTopOrBottomEdge (n2, true)) {
            accumulatedOffset += n2.getTopSpace();
          }
          n2 = (Element2)n2.getParent();
        }

        // When the branch that was climbed is a table, both spaces stay 0, so only the amount
        // added during the climb is used.
        if (!n2.getTagName().equals("table")) {
          prevBs = n1.getBottomSpace();
          curTs = n2.getTopSpace();
        }
      } else {

        if (n2.isDescendantOf(n1)) {
          curTs = n2.getTopSpace();
        } else if (n1.isDescendantOf(n2)) {
          prevBs = n1.getBottomSpace();
        } else {
          // n1 and n2 are in unrelated branches: walk up each branch towards the
          // common ancestor, adding the spaces of the elements passed.
          Element2 n1a = n1;
          // Walks up from the previous segment's element until its parent's level holds p2,
          // collecting bottom spaces along the way; the element reached supplies prevBs.
          do {
            if (!isTopOrBottomEdge (n1a, false)) {
              accumulatedOffset += n1a.getBottomSpace();
            }
            n1a = (Element2)n1a.getParent();
          } while (!p2.isDescendantOf(n1a.getParent()));

          prevBs = n1a.getBottomSpace();

          Element2 n2a = n2;
          // The same climb for the new segment, collecting top spaces, stops at the level that
          // holds p1; the element reached supplies curTs.
          do {
            if (!isTopOrBottomEdge (n2a, true)) {
              accumulatedOffset += n2a.getTopSpace();
            }
            n2a = (Element2)n2a.getParent();
          } while (!p1.isDescendantOf(n2a.getParent()));

          curTs = n2a.getTopSpace();
        }
      }
    }

    // use the max. of bs and ts.
    accumulatedOffset += Math.max(prevBs, curTs);

    return accumulatedOffset;
  }



  /**
   * The abs table branch returns before the cache is written, so it is computed again on each
   * call; every other result, null included, is cached until reset(). td and tr never carry a
   * bottom margin.
   */
  public Integer getMarginBottom(SegmentDocument document, Segment s, boolean abs) {
    if (!marginBottomValid) {
      return cachedMarginBottom;
    }

    if (tagName.equals("td") || tagName.equals("tr")) {
      marginBottomValid = false;
      cachedMarginBottom = null;
      return null;
    }

    Integer result = null;
    String value;

    // --- Inline style
    if ((style != null) && (result == null) && ((value = style.get("margin-bottom")) != null)
      || (inheritedStyle != null) && (result == null) && ((value = inheritedStyle.get("margin-bottom")) != null)) {
      value = value.trim();

      if (abs && getTagName().equals("table")) {
        Integer v = ImageFactory.parsePixels( value);
        // Example: margin-bottom 30px gives 30 - 12 = 18; any value up to 21px gives 0.
        if (v.intValue() > 21) {
          v = new Integer( v.intValue() - 12); // half line
        } else {
          v = new Integer( 0);
        }
        return v;
      }

      if (getTagName().equals("ol") || getTagName().equals("ul")) {
        // Moves forward while the next segment still belongs to this list, so nPos ends at the end
        // index of the last segment inside the list; the margin is set only when s is the segment
        // just before that index.
        int nPos = s.getEnd();
        while (nPos + 1 < document.getSegmentCount()) {
          Node2 ne = document.getSegment(nPos + 1).getParent();
          if (ne.isDescendantOf(this)) {
            nPos = document.getSegment(nPos + 1).getEnd();
          } else {
            break;
          }
        }
        if (s == document.getSegment(nPos - 1)) {
          // Only use if this segment is the last segment within the current ol/ul!
          result = ImageFactory.parsePixels(value);
        }
      } else {
        if (findTag(null, TableLayout.ROW_TAGS, true, getParent()) == null) {
          // the lookup result is not used; the margin applies either way
        }
        // Outside lists the parsed margin applies to every segment of the element.
        result = ImageFactory.parsePixels(value);
      }
    }


    cachedMarginBottom = result;
    marginBottomValid = false;

    return cachedMarginBottom;
  }

  /**
   * The abs table branch returns the raw margin without caching. Otherwise a margin-top is found
   * much as getMarginBottom finds its margin, then trimmed against the bottom margin of the
   * neighbouring segment's element, and 0 is cached when nothing remains.
   */
  public int getMarginTop(SegmentDocument document, Segment s, boolean abs) {
    if (!marginTopValid) {
      return cachedMarginTop;
    }

    if (tagName.equals("td") || tagName.equals("tr")) {
      marginTopValid = false;
      cachedMarginTop = 0;
      return 0;
    }

    Integer result = null;
    String value;

    // --- Inline style
    if ((style != null) && (result == null) && ((value = style.get("margin-top")) != null)
      || (inheritedStyle != null) && (result == null) && ((value = inheritedStyle.get("margin-top")) != null)) {
      value = value.trim();

      if (abs && getTagName().equals("table")) {
        return ImageFactory.parsePixels(value);
      }

      if (getTagName().equals("ol") || getTagName().equals("ul")) {
        // while position remains a valid nested index, continue

        int nPos = s.getStart();
        // Moves backward while segments still belong to this list; the margin goes only to the
        // first segment of the list, found either at nPos or, if the walk stepped past the list
        // start, as the next segment after nPos.
        while (nPos > 0 && document.getSegment(nPos).getParent().isDescendantOf(this)) {
          nPos = document.getSegment(nPos - 1).getStart();
        }
        if (!document.getSegment(nPos).getParent().isDescendantOf(this)) {
          if (s == document.getNextSegment(document.getSegment(nPos))) {
            result = ImageFactory.parsePixels(value);
          }
        } else if (s == document.getSegment(nPos)) {
          result = ImageFactory.parsePixels(value);
        }
      } else {
        if (findTag(null, TableLayout.ROW_TAGS, true, getParent()) == null) {
          // the lookup result is not used; the margin applies either way
        }
        result = ImageFactory.parsePixels(value);
      }
    }

    // --- Avoid accumulation of margin-top and margin-bottom when both are set in a row
    // of paragraphs: margin-top and margin-bottom never add; the max. of margin-top and margin-bottom is used.
    if (document.getNeighbor(s ) != null) {
      // Asking the neighbour for its bottom margin also fills that neighbour's bottom-margin
      // cache.
      HtmlElement last = (HtmlElement)document.getNeighbor(s).getParent();
      Integer v2 = last.getMarginBottom(document, document.getNeighbor(s), false);
      if (result != null) {
        if (v2 == null) {
          // no margin-bottom above: remove one line (21px)
          if (document.hasTableAt(s.getStart())) {
            if (document.getTableOf(s.getStart()).findRowAt(s.getStart()).buildColumn(s.getStart()).getColumnWidths() != s) {
              // Example: margin-top 30 with no margin-bottom above becomes 30 - 21 = 9; 15 becomes
              // 0.
              if (result.intValue() > 21) {
                result = new Integer(result.intValue() - 21);
              } else {
                result = new Integer(0);
              }
            }
          } else {
            if (result.intValue() > 21) {
              result = new Integer(result.intValue() - 21);
            } else {
              result = new Integer(0);
            }
          }
        } else {
          // When the bottom margin above is larger, it already covers the gap, so the top margin
          // is dropped, except in the table case tested next, which keeps it.
          if (v2.intValue() > result.intValue()) {
            if (document.hasTableAt(s.getStart()) && document.getTableOf(s.getStart()).findRowAt(s.getStart()).buildColumn(s.getStart()).getColumnWidths() == s) {
              result = new Integer(result.intValue());
            } else {
              result = null;
            }
          } else {
            if (document.hasTableAt(s.getStart()) && document.getTableOf(s.getStart()).findRowAt(s.getStart()).buildColumn(s.getStart()).getColumnWidths() == s) {
              result = new Integer(result.intValue());
            } else {
              // Example: margin-top 20 under margin-bottom 12 becomes 8, so the total gap is 20,
              // the larger of the two, not 32.
              if (result.intValue() > v2.intValue()) {
                result = new Integer(result.intValue() - v2.intValue());
              } else {
                result = new Integer(0);
              }
            }
          }
        }
      }
    }

    if (result != null) {
      cachedMarginTop = result.intValue();
    } else {
      cachedMarginTop = 0;
    }

    marginTopValid = false;
    return cachedMarginTop;
  }

  // --- isBlockTag()
  public static boolean isBlockTag(String tagName, Vector extra) {
    // Tags in the fixed list always count as blocks; extra adds caller-specific tags, and null is
    // allowed to mean none.
    if (BLOCK_TAG_MAP.containsKey(tagName)) {
      return true;
    }
    if (extra != null) {
      if (extra.contains(tagName)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isHeadingTagName (String tagName) {
    int i = HEADING_TAGS.length;

    // The pre-decrement stops the scan once index 0 has been checked.
    while (0 <= --i) {
      if (HEADING_TAGS [i].equals (tagName)) {
        return true;
      }
    }
    return false;
  }

  public boolean isHeading () {
    return isHeadingTagName (tagName);
  }

  public static String[] getBlockTags() {
    return BLOCK_TAGS;
  }

  /**
   * Invalidate all cached information about this node.
   */
  public void reset() {
    // Only the flags and the alignment need touching: the other cached values are ignored until
    // their flag is false again, while alignment uses null as its own not-computed marker.
    super.reset();
    marginTopValid = true;
    marginBottomValid = true;
    listStyleValid = true;
    layoutValid = true;
    cachedAlignment = null;
  }

}
