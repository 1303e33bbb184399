/*
 * StyledElement adds style-derived layout values to HtmlElement: list marker type, horizontal and
 * vertical alignment, margins and cumulative insets, table border spacing, and the vertical gap
 * between consecutive blocks. Each value is read first from the element's style attribute rule or
 * styleRule, then from HTML attributes, and several fall back to the parent element's value.
 * Results are cached in fields or in computedValues until reset() marks them for recomputation.
 * The spacing entry points spacingFor and borderWidthFor resolve the neighbouring span through the
 * context and then collapse the margins of enclosing elements up to a cutoff element. Static tag
 * tables classify tags as block or paragraph tags.
 */
package com.dallator.eop.editor.document.nodes;

import com.dallator.eop.editor.document.AttributeSet;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.DocumentEditor;
import com.dallator.eop.editor.document.HtmlTags;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.formatting.HtmlTokens;
import com.dallator.eop.editor.formatting.HtmlTokens.TextAlign;
import com.dallator.eop.editor.util.StyleImageUtil;

import java.util.HashMap;
import java.util.Vector;

public class StyledElement extends HtmlElement implements Cloneable {

  /**
   * Spacing used in both directions when neither border-spacing nor the cellspacing attribute
   * yields a value.
   */
  private static final int DEFAULT_SPACING = 1;

  // true = valid, false = invalid

  protected boolean sizeValid = true;
  protected boolean alignValid = true;
  protected boolean listStyleValid = true;
  protected boolean spacingValid = true; // currently not used?
  protected TreeNode2 inlineStyle = null;

  // cache related:
  protected int borderSpacingCache = 0;
  protected Integer cellSpacingCache = null;
  protected int paddingCache = 0;

  // Cached result of getListStyleType()
  protected String listStyleType = null;

  /**
   * Margin cache flags: while a flag is true the matching margin is read again on the next call;
   * the getter sets it to false after storing the value, and reset() sets it back to true.
   */
  protected boolean cachedLeftMargin = true;
  protected boolean cachedRightMargin = true;
  private boolean cachedTopMargin = true;
  private boolean cachedBottomMargin = true;
  protected int leftMargin = 0;
  protected int rightMargin = 0;
  protected int topMargin = 0;
  protected int bottomMargin = 0;

  // Cached alignment
  HtmlTokens.TextAlign textAlign = null;

  private static final String DT_TAG = "dt";
  private static final String ADDRESS_TAG = "address";

  // Tags treated as paragraphs
  public static final String[] PARAGRAPH_TAGS = {
    DT_TAG,
    "h1",
    "h2",
    "h3",
    "h4",
    "h5",
    "h6",
    "pre",
    "p"
  };

  // Tags treated as blocks
  public static final String[] BLOCK_TAGS = {
    ADDRESS_TAG,
    "blockquote",
    "center",
    "dir",
    "div",
    "dl",
    "fieldset",
    "form",
    "h1",
    "h2",
    "h3",
    "h4",
    "h5",
    "h6",
    "hr",
    "isindex",
    "menu",
    "noframes",
    "noscript",
    "ol",
    "p",
    "pre",
    "table",
    "ul",
    "dd",
    DT_TAG,
    "frameset",
    "li",
    "tbody",
    "td",
    "tfoot",
    "th",
    "thead",
    "tr",
    "caption",
    "html",
    "head",
    "style",
    HtmlTags.BODY,
    "title",
    "meta",
    "link"
  };

  /**
   * Tags whose own align attribute and text-align style are read by getHorizontalAlign and
   * getTextAlign; every other tag only inherits from its parent. getVerticalAlign reads
   * vertical-align only for td and for tags not in this map.
   */
  public static final HashMap HEADING_TAGS;
  public static final HashMap blockTagSet;
  static {
    // static initializer:
    // Also allocate the heading tag table and the block set.

    // Fill a hash table with the predefined elements
    int i = BLOCK_TAGS.length;
    // Capacity is one and a half times the tag count.
    blockTagSet = new HashMap(i + (i >> 1));
    try {
      // Fills the set from the last tag down; the loop has no exit test and ends when the index
      // reaches -1 and the array access throws.
      for (;;) {
        String key = BLOCK_TAGS[--i];
        blockTagSet.put(key, key);
      }
    } catch (IndexOutOfBoundsException ex) {
      // the loop ends when the index runs below zero
    }

    HEADING_TAGS = new HashMap(32);
    HEADING_TAGS.put("h1", "h1");
    HEADING_TAGS.put("h2", "h2");
    HEADING_TAGS.put("h3", "h3");
    HEADING_TAGS.put("h4", "h4");
    HEADING_TAGS.put("h5", "h5");
    HEADING_TAGS.put("h6", "h6");
    HEADING_TAGS.put("p", "p");
    HEADING_TAGS.put("span", "span");
    HEADING_TAGS.put("div", "div");
    HEADING_TAGS.put("li", "li");
    HEADING_TAGS.put("ol", "ol");
    HEADING_TAGS.put("ul", "ul");
    HEADING_TAGS.put("td", "td");
    HEADING_TAGS.put("th", "th");
    HEADING_TAGS.put("tr", "tr");
    HEADING_TAGS.put("table", "table");
    HEADING_TAGS.put(HtmlTags.BODY, HtmlTags.BODY);
  }

  public StyledElement(String tagName) {
    super(tagName);
  }

  /**
   * Produces a copy detached from the tree: links to parent, children and the layout, render and
   * view data are dropped, while cached fields such as textAlign and the margin values are carried
   * over by the shallow copy. Any exception makes it return null.
   */
  @Override
  public Object clone(){
    try {
      StyledElement e = (StyledElement)super.clone();
      e.parent = null;
      e.children = null;
      e.attributes = null;
      e.layoutData = null;
      e.styleAttributeRule = null;
      e.styleRule = null;
      e.renderData = null;
      e.viewData = null;
      
      // clone style
      if (styleRule!=null) {
        // The style rule is copied into a fresh Rule, so later edits to the copy's style do not
        // reach this element's rule.
        e.styleRule = new Rule(true);
        AttributeSet.copyAttributes(e.styleRule, styleRule);
      }
      AttributeSet.copyAttributes(e.getAttributes(), getAttributes());
      return e;
    } catch (Exception ex){
      return null;
    }
  }

  /**
   * Computes the list marker for ul and ol elements and returns null for any other tag. Once
   * listStyleValid is false the stored listStyleType is returned without recomputation, until
   * reset() sets the flag back to true.
   */
  public String getListStyleType() {
    if (!listStyleValid) return listStyleType;

    String result = null;
    String tmp;
    if (tagName.equals("ul")) {
      if (attributes != null) {
        tmp = attributes.getProperty("type");
        if (tmp != null)
          result = tmp;
      }
      // For ul, precedence is the type attribute, then list-style-type from the style attribute
      // rule, then from styleRule; each later source is read only while result is still null.
      if (((styleAttributeRule != null) &&
        (result == null) &&
        (null != (tmp = styleAttributeRule.getProperty("list-style-type"))))
        ||
        ((styleRule != null) &&
        (result == null) &&
        (null != (tmp = styleRule.getProperty("list-style-type")))))
        result = tmp;

      // Each pass counts one level and moves to the nearest enclosing ol or ul; the pass that
      // finds no list sets tmpNode to null but still counts, which the decrement after the loop
      // takes back. A ul with one enclosing list ends with count 1 and gets "circle"; with two or
      // more, "square".
      if (result == null) {
        // deduce from nesting depth
        int count = 0;
        HtmlElement tmpNode = this;
        while (tmpNode != null) {

          TreeNode2 olNode = tmpNode.findAncestor("ol", null, false, null);
          TreeNode2 ulNode = tmpNode.findAncestor("ul", null, false, null);
          TreeNode2 tableNode = tmpNode.findAncestor("table", null, false, null);

          // Inside a table, an enclosing list that lies outside the table counts as one pass and
          // stops the climb, so a ul in a table cell nested in an outer list ends with count 0
          // after the decrement and gets "disc".
          if (tmpNode.isDescendant(tableNode)) {
            if ((olNode != null) && (!olNode.isDescendant(tableNode))) {
              count++;
              break;
            } else if ((ulNode != null) &&
              (!ulNode.isDescendant(tableNode))) {
                count++;
                break;
              }
          }

          // After this swap ulNode always holds the list lying inside the other, so the branch
          // below steps to the nearer of the two enclosing lists.
          if ((olNode != null) && (ulNode != null) && olNode.isDescendant(ulNode))
          //swap olNode & ulNode
            { TreeNode2 tmpLast = olNode; olNode = ulNode; ulNode = tmpLast; }

          if ((olNode != null) && (ulNode != null) && ulNode.isDescendant(olNode))
            tmpNode = (HtmlElement)ulNode;
          else if (olNode != null)
            tmpNode = (HtmlElement)olNode;
          else if (ulNode != null)
            tmpNode = (HtmlElement)ulNode;
          else
            tmpNode = null;

          count++;
        }

        count--;

        if (count == 0) {
          result = "disc";
        } else {
          if (count == 1) {
            result = "circle";
          } else {
            result = "square";
          }
        }
      } // if (result == null)
    }

    if (tagName.equals("ol")) {
      if (attributes != null) {
        tmp = attributes.getProperty("type");
        if (tmp != null) {
          if (tmp.equals("A")) result = "upper-alpha";
          if (tmp.equals("a")) result = "lower-alpha";
          if (tmp.equals("I")) result = "upper-roman";
          if (tmp.equals("i")) result = "lower-roman";
        }
      }
      if (((styleAttributeRule != null) &&
        (result == null) &&
        (null != (tmp = styleAttributeRule.getProperty("list-style-type"))))
        ||
        ((styleRule != null) &&
        (result == null) &&
        (null != (tmp = styleRule.getProperty("list-style-type")))))
        result = tmp;

      if (result == null) {
        result = "decimal";
      }
    }

    // The result is cached even when it is null, for example for tags other than ul and ol.
    listStyleType = result;

    listStyleValid = false;

    return result;

  }

  /**
   * Shares the textAlign cache with getTextAlign, so whichever of the two runs first fixes the
   * value both return until reset(). Here the align attribute takes precedence over the text-align
   * style.
   */
  public TextAlign getHorizontalAlign() {
    if (textAlign != null)
      return textAlign;

    if (HEADING_TAGS.containsKey(tagName)) {
      String tmp;
      if (attributes != null && (tmp = attributes.getProperty("align")) != null) { // HTML as align
        if (tmp.equals("left"))
          textAlign = TextAlign.left;
        else if (tmp.equals("center"))
          textAlign = TextAlign.center;
        else if (tmp.equals("right"))
          textAlign = TextAlign.right;
        else if (tmp.equals("justify"))
          textAlign = TextAlign.justify;
      }

      // as text-align
      if (textAlign == null && (tmp = getStyleProperty("text-align")) != null) {

        // The style value is trimmed before matching, so " center " still matches; unknown values
        // leave textAlign null so the parent is consulted next.
        tmp = tmp.trim();

        if (tmp.equals("left"))
          textAlign = TextAlign.left;
        else if (tmp.equals("center"))
          textAlign = TextAlign.center;
        else if (tmp.equals("right"))
          textAlign = TextAlign.right;
        else if (tmp.equals("justify"))
          textAlign = TextAlign.justify;
      }
    }

    try {
      // A parent that is not a StyledElement throws ClassCastException, which is swallowed, and
      // the value falls through to none.
      if (this.getParent() != null && textAlign == null) {
        StyledElement tmpParent = ((StyledElement)this.getParent());

        // A cell directly under a tr does not inherit from the row here and ends as none.
        if (tmpParent.getTagName().equals("tr"))
          textAlign = null;
        else
          textAlign = tmpParent.getHorizontalAlign();
      }
    } catch (Exception ex) {
    }

    // The none default is cached as well, so children that inherit from this element also receive
    // none.
    if (textAlign == null) {
      textAlign = TextAlign.none;
    }

    return textAlign;
  }

  /**
   * @return the horizontal text alignment, taken from the style before the
   *         align attribute and inherited from the parent otherwise
   */
  public TextAlign getTextAlign() {
    if (textAlign != null)
      return textAlign;

    // Unlike getHorizontalAlign, the style attribute rule and styleRule take precedence over the
    // align attribute, and inheritance passes through tr elements.
    if (HEADING_TAGS.containsKey(tagName)) {
      String tmp = null;

      // preference to style attribute
      if ((styleAttributeRule != null && ((tmp = styleAttributeRule.getProperty("text-align"))) != null) ||
        ((styleRule != null) && ((tmp = styleRule.getProperty("text-align"))) != null)) {

        tmp = tmp.trim();

        if (tmp.equals("left"))
          textAlign = TextAlign.left;
        else if (tmp.equals("center"))
          textAlign = TextAlign.center;
        else if (tmp.equals("right"))
          textAlign = TextAlign.right;
        else if (tmp.equals("justify"))
          textAlign = TextAlign.justify;
      }

      // The align attribute of a table is not read as text alignment.
      if (!tagName.equals("table") && textAlign == null && (attributes != null)) {
        tmp = attributes.getProperty("align"); // HTML as align
        if (tmp != null) {
          if (tmp.equals("left"))
            textAlign = TextAlign.left;
          else if (tmp.equals("center"))
            textAlign = TextAlign.center;
          else if (tmp.equals("right"))
            textAlign = TextAlign.right;
          else if (tmp.equals("justify"))
            textAlign = TextAlign.justify;
        }
      }
    }

    // Inherits the parent's value, which the parent computes and caches in turn.
    try {
      if (this.getParent() != null && textAlign == null) {
        textAlign = ((StyledElement)getParent()).getTextAlign();
      }
    } catch (Exception ex) {
    }

    if (textAlign == null) {
      textAlign = TextAlign.none;
    }

    return textAlign;
  }

  /**
   * @return the vertical align: -1 if not set, 0 for top, 1 for middle,
   *         2 for bottom
   */
  public int getVerticalAlign() {

    int vAlign = -1;

    String tmp = null;

    // Applies to td and to every tag outside HEADING_TAGS, so th and p never report a vertical
    // alignment. The result is not cached.
    if (tagName.equals("td") || !HEADING_TAGS.containsKey(tagName)) {
      tmp = getStyleProperty("vertical-align");

      if (tmp != null) {

        // Values other than middle, bottom, top or baseline map to 1, so an unset style gives -1
        // while an unknown one gives middle.
        if (tmp.equals("middle"))
          vAlign = 1;
        else if (tmp.equals("bottom"))
          vAlign = 2;
        else if (tmp.equals("top") || tmp.equals("baseline"))
          vAlign = 0;
        else
          // use middle as default
          vAlign = 1;
      }
    }

    return vAlign;
  }

  /**
   * Tells whether node lies on the top or bottom outer edge of its parent, so that their vertical
   * margins collapse. It requires both to be StyledElements and the parent to have a parent of its
   * own.
   */
  private boolean isOuterEdge(HtmlElement node, boolean top) {
    if (!(node instanceof StyledElement))
      return false;

    if (!(node.getParent() instanceof StyledElement))
      return false;

    if (node.getParent().getParent() == null)
      return false;

    StyledElement parentElement = (StyledElement)node.getParent();

    // Cell margins never collapse with the cell's content.
    if (parentElement.getTagName().equals("td") ||
      parentElement.getTagName().equals("th"))
      return false;

    // The node must be the first child for the top edge or the last child for the bottom edge, and
    // the parent must set neither a border width nor a padding on that side.
    if (top) {
      if ((node == parentElement.firstChild()) &&
        (parentElement.getStyleProperty("border-top-width") == null) &&
        (parentElement.getStyleProperty("padding-top") == null))
        return true;
    } else {
      if ((node == parentElement.lastChild()) &&
        (parentElement.getStyleProperty("border-bottom-width") == null) &&
        (parentElement.getStyleProperty("padding-bottom") == null))
        return true;
    }

    return false;
  }

  /**
   * 
   * Computes the top or bottom spacing for a 
   * block element in relation to the element 
   * that owns the Span container we are in.
   * @param context
   * @param ownerSpan
   * @param top
   * @return spacing in pixels
   * @see computeOwnerSpacing
   */
  Integer computeSpacing(DocumentContext context, Span ownerSpan, boolean top) {
    // root cases:
    if (tagName.equals("td") || tagName.equals("tr") ||
        tagName.equals("th") || tagName.equals("thead") ||
        tagName.equals("tfoot") || tagName.equals("tbody")) {
      // Table-internal elements never add vertical block spacing.
      return new Integer(0);
    }

    // Without an owner span, a table that is its parent's first child is measured against the
    // parent's top edge; otherwise against the element owning the span before the first span
    // collected from the table.
    if ((ownerSpan == null) && tagName.equals("table")) {
      // a table is measured against its parent or against the span before its first node
      if (previousSibling() == null)
        return new Integer(computeEdgeSpacing(context, (HtmlElement)this.getParent(),
                                              true));

      return computeMaxSpacing(context, this,
        (HtmlElement)context.getPreviousCell(
          (Span)((DocumentEditor)context).collectNodes(this, 0, context.getSize(),
                                                  true).firstElement()).getParent());
    }

    // With an owner span, the previous span's owning element is the outer element; when there is
    // none, the top edge spacing is measured up to the element getHead() returns.
    Span ownerSpan2 = context.getPreviousCell(ownerSpan);

    if (ownerSpan2 == null)
      return new Integer(computeEdgeSpacing(context, (HtmlElement) context.getDocumentTree().getHead(),
                                          true));

    return computeMaxSpacing(context, (ownerSpan != null) ? (HtmlElement)ownerSpan.getParent() :
                                                      this,
                             (HtmlElement)ownerSpan2.getParent());
  }

  /**
   * Computes the larger of the top spacing of the inner element and the
   * bottom spacing of the outer element, both cut off at their common ancestor.
   * @param context
   * @param inner
   * @param outer
   * @return spacing in pixels
   */
  Integer computeMaxSpacing(DocumentContext context, HtmlElement inner, HtmlElement outer) {

    // Both edges are measured only up to the common ancestor, and the result is the larger of the
    // inner top spacing and the outer bottom spacing, for example 12 for top 12 against bottom 8.
    HtmlElement parent = (HtmlElement)outer.commonAncestor(inner);

    TreeNode2 _inside = childTowards(parent, inner);
    TreeNode2 _outside = childTowards(parent, outer);

    if (_inside == null)
      _inside = inner;
    if (_outside == null)
      _outside = outer;

    // inner and outer are cast to StyledElement, so both must be StyledElements.
    int s_inside = ((StyledElement)inner).computeEdgeSpacing(context,
      parent, true);
    int s_outside = ((StyledElement)outer).computeEdgeSpacing(context,
      parent, false);

    return new Integer(Math.max(s_inside, s_outside));

  }

  /**
   * Computes the bottom spacing of this
   * element with respect to a block element owning
   * the Span preceeding this element.
   * @param context
   * @param ownerSpan
   * @param top
   * @return spacing in pixels
   */
  Integer computeOwnerSpacing(DocumentContext context, Span ownerSpan,
                              boolean top) {
    // Without an owner span only a table whose resolved TableGrid is the last entry of its nested
    // cell gets a value, the bottom edge spacing against its parent; every other case returns
    // null.
    if (ownerSpan == null) {
      // without an owner span only tables get a spacing
      if (!tagName.equals("table"))
        return null;

      TableGrid i = null;

      try {
        // A failure to resolve the range owner is printed and treated as no grid.
        i = (TableGrid)context.resolveRangeOwner(this, null, null, null);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      if (i == null)
        return null;

      TableGrid.Cell cell = i.getNestedCell();

      if ((cell != null) && (cell.get(cell.size() -1).equals(i)))
        return new Integer(computeEdgeSpacing(context,
          (HtmlElement)this.getParent(),
          false));

      return null;
    }

    // The element owning the preceding span supplies its bottom edge spacing, measured up to the
    // element getHead() returns.
    StyledElement ownerElement = (StyledElement)ownerSpan.getParent();

    return new Integer(ownerElement.computeEdgeSpacing(context,
      (HtmlElement)context.getDocumentTree().getHead(),
      false));
  }

  /**
   * Computes the maximum top or bottom spacing for this element with respect to
   * a cutoff element. The margins of enclosing elements on whose outer edge this
   * element lies are collapsed into it, up to the first one that has both a
   * border and a padding on that side.
   */

  int computeEdgeSpacing(DocumentContext context, HtmlElement cutoff, boolean top) {
    // The element's own top or bottom margin is the floor of the result; it is returned alone when
    // this is the cutoff or when this element does not lie on its parent's outer edge.
    int bottom = top ? getMarginTop() : getMarginBottom();
    if (this == cutoff)
      return bottom;
    int result = 0;
    StyledElement parent = (StyledElement) getParent();
    if (!isOuterEdge(this, top)) {
      return bottom;
    }
    // Climbs the ancestors that contain the cutoff and keeps the largest margin on the requested
    // side; the climb stops at the first ancestor with a full border and padding on that side.
    // Example: own top margin 4, parent 10, grandparent 6 gives 10.
    while (parent.contains((TreeNode2) cutoff)) {
      if (parent.hasBorderAndPadding(top)) {
        int cutoffSpacing = 0;
        break;
      }
      result = Math.max(top ? parent.getMarginTop() : parent.getMarginBottom(), result);
      parent = (StyledElement) parent.getParent();
    }
    return Math.max(bottom, result);
  }

  static final String[] topBorderAndPaddingProps = {"border-top-color",
                                                    "border-top-style",
                                                    "border-top-width",
                                                    "padding-top"};
  static final String[] bottomBorderAndPaddingProps = {"border-bottom-color",
                                                       "border-bottom-style",
                                                       "border-bottom-width",
                                                       "padding-bottom"};

  /**
   * True only when all four properties on that side, the border color, style and width and the
   * padding, have a value; the first missing one gives false.
   */
  boolean hasBorderAndPadding(boolean top) {
    String[] props = top ? topBorderAndPaddingProps : bottomBorderAndPaddingProps;
    String result = null;
    for (int i = 0; i < props.length; ++i) {
      result = getStyleProperty(props[i]);
      if (result == null)
        return false;
    }
    return true;
  }

  /**
   * Computes the bottom spacing of this element with respect to
   * a block element owning the Span preceeding this element.
   * @param context
   * @param ownerSpan
   * @param top
   * @return spacing in pixels, or null if there is none
   */
  public Integer spacingFor(DocumentEditor context, Span ownerSpan,
                            boolean top) {
    Integer result = null;

    // Runtime failures are printed, cellSpacingCache is cleared and null is returned, meaning no
    // spacing.
    try {
      result = computeOwnerSpacing((DocumentContext)context, ownerSpan, top);
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      cellSpacingCache = null;
    }

    return result;
  }

  public int borderWidthFor(DocumentEditor context, Span ownerSpan,
                            boolean top) {
    Integer result = null;

    // Any exception or a null result yields 0.
    try {
      result = computeSpacing((DocumentContext)context, ownerSpan, top);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return (result != null) ? result.intValue() : 0;
  }

  private int getCellSpacingAttr() {
    int cellSpacing = -1;
    try {
      // A missing or non-numeric cellspacing attribute gives -1.
      cellSpacing =
        Integer.parseInt(getAttributes().getProperty("cellspacing"));
    } catch (Exception ex) {
      // do nothing
    }
    return cellSpacing;
  }

  /**
   * Computes both spacings together and stores both in computedValues, so each getter triggers
   * this computation at most once until the cache is cleared. One border-spacing value sets both
   * directions; with two, the first is horizontal and the second vertical.
   */
  private int computeBorderSpacing(boolean hori) {
    int vbs = -1;
    int hbs = -1;
    String bSpacing = getStyleProperty("border-spacing");

    if (bSpacing != null) {
      bSpacing = bSpacing.trim();
      int spacepos = bSpacing.indexOf(" ");

      if (spacepos == -1) {
        try {
          vbs = StyleImageUtil.parseBorderWidth(bSpacing);
          hbs = vbs;
        } catch (Exception ex) { //do nothing
        }
      } else {
        String second = bSpacing.substring(spacepos + 1);
        String first = bSpacing.substring(0, spacepos);
        try {
          hbs = StyleImageUtil.parseBorderWidth(first);
        } catch (Exception ex) { //do nothing
        }
        try {
          vbs = StyleImageUtil.parseBorderWidth(second);
        } catch (Exception ex) { //do nothing
        }
      }
    }

    int cellspacing = -1;

    // Directions that border-spacing did not set fall back to the cellspacing attribute, and then
    // to DEFAULT_SPACING. Example: no border-spacing and cellspacing="4" give 4 both ways;
    // cellspacing="abc" gives -1 and then 1.
    if (hbs == -1) {
      hbs = cellspacing = getCellSpacingAttr();
    }

    // The attribute is parsed again only when the horizontal step did not already read it.
    if (vbs == -1) {
      vbs = cellspacing == -1 ? getCellSpacingAttr() : cellspacing;
    }

    if (vbs == -1) {
      vbs = DEFAULT_SPACING;
    }
    if (hbs == -1) {
      hbs = DEFAULT_SPACING;
    }

    computedValues.put("horizontalborderspacing", new Integer(hbs));
    computedValues.put("verticalborderspacing", new Integer(vbs));

    return hori ? hbs : vbs;
  }

  /**
   * Reads the cached value when present; otherwise the computation also caches the vertical value.
   */
  public int getHorizontalBorderSpacing() {
    return hasComputedValue("horizontalborderspacing") ?
      ((Integer)computedValues.get("horizontalborderspacing")).intValue() :
      computeBorderSpacing(true);
  }

  public int getVerticalBorderSpacing() {
    return hasComputedValue("verticalborderspacing") ?
      ((Integer)computedValues.get("verticalborderspacing")).intValue() :
      computeBorderSpacing(false);
  }

  // Tag set Operations

  public static boolean isBlockTag(String s, Vector vec) {
    // A tag counts as a block if it is in the static set or in the optional extra vector, which
    // may be null.
    if (blockTagSet.containsKey(s))
      return true;

    if (vec != null && vec.contains(s))
      return true;

    return false;
  }

  public static boolean isParagraphTag(String tag) {
    for (int i = PARAGRAPH_TAGS.length - 1; 0 <= i; --i)
      if (PARAGRAPH_TAGS[i].equals(tag))
        return true;

    return false;
  }

  public static String[] getBlockTagNames() {
    return BLOCK_TAGS;
  }

  /**
   * Reads a length for one side, with the style attribute rule taking precedence over styleRule.
   * When no side value is set, the shorthand margin is read from the same two sources and split
   * for the side. The result is 0 whenever styleRule is null, when nothing is set, or when parsing
   * fails.
   */
  private int readMarginLength(String side) {
    String val = null;
    int len = 0;
    if (styleRule == null)
      return len;
    if (styleAttributeRule != null)
      val = styleAttributeRule.getProperty(side);
    if (val == null || val.length() == 0)
      val = styleRule.getProperty(side);
    // A side value that fails to parse keeps 0; the shorthand is not consulted in that case.
    if (val != null && val.length() > 0) {
      try {
        len = StyleImageUtil.parseBorderWidth(val);
      } catch (Exception e)
      {
        // nothing to do
        ;
      }
    } else {
      // see if there is a margin setting
      val = null;
      if (styleAttributeRule != null)
        val = styleAttributeRule.getProperty("margin");
      if (val == null || val.length() == 0)
        val = styleRule.getProperty("margin");
      if (val != null && val.length() > 0) {
        len = StyleImageUtil.getMarginValue(val, side);
      }
    }
    return len;
  }

  /**
   * The left inset accumulates margin-left from this element up through its ancestors, restarting
   * at a table parent or at the root. Example: body margin-left 10 under an html of 0, then a div
   * with 5 inside it, gives 15 for the div.
   */
  public int getLeftInset() {
    if (!cachedLeftMargin) {
      return leftMargin;
    }
    int lmargin = readMarginLength("margin-left");
    if (parent == null || ((HtmlElement) parent).getTagName().equals("table")) {
      leftMargin = lmargin;
    } else {
      leftMargin = ((HtmlElement) parent).getLeftInset() + lmargin;
    }
    cachedLeftMargin = false;
    return leftMargin;
  }

  public int getRightInset() {
    if (!cachedRightMargin) {
      return rightMargin;
    }
    int rmargin = readMarginLength("margin-right");
    if (parent == null || ((HtmlElement) parent).getTagName().equals("table")) {
      rightMargin = rmargin;
    } else {
      rightMargin = ((HtmlElement) parent).getRightInset() + rmargin;
    }
    cachedRightMargin = false;
    return rightMargin;
  }

  /**
   * Unlike the insets, the top and bottom margins are only this element's own values, with no
   * accumulation.
   */
  public int getMarginTop() {
    if (!cachedTopMargin) {
      return topMargin;
    }

    topMargin = readMarginLength("margin-top");
    cachedTopMargin = false;
    return topMargin;
  }

  public int getMarginBottom() {
    if (!cachedBottomMargin) {
      return bottomMargin;
    }

    bottomMargin = readMarginLength("margin-bottom");
    cachedBottomMargin = false;
    return bottomMargin;
  }

  /** The padding lengths, read as the margins are (0 when unset). */
  public int getPaddingLeft() {
    return readMarginLength("padding-left");
  }

  public int getPaddingRight() {
    return readMarginLength("padding-right");
  }

  public int getPaddingTop() {
    return readMarginLength("padding-top");
  }

  public int getPaddingBottom() {
    return readMarginLength("padding-bottom");
  }

  /**
   * Marks every cached value for recomputation; setting textAlign to null lets the next alignment
   * getter read the sources again.
   */
  @Override
  public void reset() {
    super.reset();
    // true = valid, false = invalid

    sizeValid = true;
    alignValid = true;
    listStyleValid = true;
    spacingValid = true;
    cachedLeftMargin = true;
    cachedRightMargin = true;
    cachedTopMargin = true;
    cachedBottomMargin = true;

    textAlign = null;
  }
}
