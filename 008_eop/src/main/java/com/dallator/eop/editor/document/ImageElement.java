/*
 * Models an inline image in the editor document. Its width, height, src, alt, border and align are
 * stored as HTML attributes: on the img ancestor of its attribute node when there is one,
 * otherwise on that node itself. The getters read these attributes back and fall back to CSS style
 * values and the loaded image's own size. A SelectionOverlay, created by initLayout and dropped by
 * endPaint, holds the on-screen bounds and resize handles. layoutImage turns a drag on one handle
 * into new width and height attributes and a rescaled image.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.Renderable;
import com.dallator.eop.editor.SelectionOverlay;
import com.dallator.eop.editor.document.dom.HtmlElement;
import com.dallator.eop.editor.document.dom.TreeNode2;
import com.dallator.eop.editor.html.PathUtils;
import com.dallator.eop.editor.layout.SpellLine;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.CssUtils;
import com.dallator.eop.editor.util.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;

public class ImageElement
    extends BaseElement
    implements AttributeTable, ImageAttributes, Renderable {

  protected Image image;
  /**
   * Set from the ImageProvider at construction or through setFallbackImage. flushImages flushes it
   * as well.
   */
  protected Image fallbackImage;
  protected URL url;

  /**
   * Starts at 4, a value applyAlign never writes. isFloating refreshes the field through
   * getAlignment before testing it.
   */
  protected int alignment = 4;

  boolean visible = true;

  SelectionOverlay layout = null;
  /**
   * Unscaled image that layoutImage scales from when resizing. When it is null, the image is
   * reloaded from src at the new size instead.
   */
  protected Image sourceImage;

  public ImageElement(Image image, TreeNode2 attributes) {
    super(' ', attributes);
    this.image = image;
  }

  public ImageElement(Image image, TreeNode2 attributes, URL url, String src, int width, int height, String alt, int border, ImageProvider loader) {
    this(image, attributes, url, src, width, height, alt, border, null, loader);
  }

  /**
   * Each value goes through the attribute setters, so it lands on the img ancestor when one
   * exists, and align also sets the alignment. Width or height of zero or less, and a negative
   * border, are passed as null rather than a number. The loader, if given, only supplies the
   * fallback image.
   */
  public ImageElement(Image image, TreeNode2 attributes, URL url, String src, int width, int height, String alt, int border, String align, ImageProvider loader) {
    super(' ', attributes);
    this.image = image;
    this.url = url;
    setSource(src);
    setAlt(alt);
    setWidth(width);
    setHeight(height);
    setBorder(border);
    if(align != null) {
      setAlign(align);
    }
    if(loader != null) {
      fallbackImage = loader.getImage();
    }
  }

  public CharType getKind() {
    return CharType.IMAGE;
  }

  public void setUrl(URL url) {
    this.url = url;
  }

  public URL getUrl() {
    return url;
  }

  public void setImage(Image image) {
    this.image = image;
  }

  public Image getImage() {
    return image;
  }

  public void setAlt(String value) {
    setAttribute("alt", value);
  }

  public String getAlt() {
    return getAttribute("alt");
  }

  public void setBorder(int border) {
    if(border >= 0) {
      setAttribute("border", "" + border);
    }
    else {
      setAttribute("border", null);
    }
  }

  /**
   * Looks for the border width in this order: the border attribute, the border-width style, then
   * the width part of the border shorthand from CssUtils. An unparsable string gives 0. For
   * example, border="thin" returns 0 even when a style width exists, because the attribute is
   * found first.
   */
  public int getBorder() {
    String str = getAttribute("border");
    if(str == null) {
      str = ((HtmlElement) attributes).getStyleValue("border-width");
      if(str == null) {
        Object value = CssUtils.getBorderValue("width", (HtmlElement) attributes);
        if(value != null) {
          return (Integer) value;
        }
      }
    }
    try {
      return str == null ? 0 : Integer.parseInt(str);
    }
    catch(Exception e) {
    }
    return 0;
  }

  /**
   * A margin-left style, parsed as a length, takes precedence over the margin shorthand, and any
   * parse exception gives 0. The right, top and bottom margins below work the same way.
   */
  public int getMarginLeft() {
    try {
      String str = ((HtmlElement) getAttributes()).getStyleValue("margin-left");
      if(str == null) {
        return CssUtils.parseMargin(((HtmlElement) getAttributes()).getStyleValue("margin"), "margin-left");
      }
      else {
        return CssUtils.parseLength(str);
      }
    }
    catch(Exception e) {
    }
    return 0;
  }

  public int getMarginRight() {
    try {
      String str = ((HtmlElement) getAttributes()).getStyleValue("margin-right");
      if(str == null) {
        return CssUtils.parseMargin(((HtmlElement) getAttributes()).getStyleValue("margin"), "margin-right");
      }
      else {
        return CssUtils.parseLength(str);
      }
    }
    catch(Exception e) {
    }
    return 0;
  }

  public int getMarginTop() {
    try {
      String str = ((HtmlElement) getAttributes()).getStyleValue("margin-top");
      if(str == null) {
        return CssUtils.parseMargin(((HtmlElement) getAttributes()).getStyleValue("margin"), "margin-top");
      }
      else {
        return CssUtils.parseLength(str);
      }
    }
    catch(Exception e) {
    }
    return 0;
  }

  public int getMarginBottom() {
    try {
      String str = ((HtmlElement) getAttributes()).getStyleValue("margin-bottom");
      if(str == null) {
        return CssUtils.parseMargin(((HtmlElement) getAttributes()).getStyleValue("margin"), "margin-bottom");
      }
      else {
        return CssUtils.parseLength(str);
      }
    }
    catch(Exception e) {
    }
    return 0;
  }

  public void setHeight(int height) {
    if(height > 0) {
      setAttribute("height", "" + height);
    }
    else {
      setAttribute("height", null);
    }
  }

  /**
   * A missing or non-numeric height attribute makes parseInt throw, and the image's own height is
   * used instead, or 0 when there is no image. AWT reports -1 for an image whose height is not yet
   * known.
   */
  public int getHeight() {
    try {
      return Integer.parseInt(getAttribute("height"));
    }
    catch(Exception e) {
      return image == null ? 0 : image.getHeight(null);
    }
  }

  public void setWidth(int width) {
    if(width > 0) {
      setAttribute("width", "" + width);
    }
    else {
      setAttribute("width", null);
    }
  }

  public int getWidth() {
    try {
      return Integer.parseInt(getAttribute("width"));
    }
    catch(Exception e) {
      return image == null ? 0 : image.getWidth(null);
    }
  }

  public void setSource(String value) {
    setAttribute("src", value);
  }

  public String getSource() {
    return getAttribute("src");
  }

  public boolean getVisible() {
    return visible;
  }

  public void setVisible(boolean b) {
    visible = b;
  }

  public void reset() {
    image = null;
  }

  /**
   * Expects image to be set. The overlay is disposed but the field still refers to it, so a later
   * initLayout reinitializes the same object.
   */
  public void flushImages() {
    image.flush();
    if(fallbackImage != null) {
      fallbackImage.flush();
    }
    if(layout != null) {
      layout.dispose();
    }
  }

  /**
   * Each attribute accessor from here on picks its target the same way: the attribute table of the
   * img ancestor found by findAncestorByName if hasAncestor reports one, otherwise the node's own
   * table.
   */
  public Enumeration getAttributeNames() {

    if(!((HtmlElement) getAttributes()).hasAncestor("img")) {
      return ((HtmlElement) getAttributes()).getAttributes().getAttributeNames();
    }
    return ((HtmlElement) ((HtmlElement) getAttributes()).findAncestorByName("img")).getAttributes().getAttributeNames();

  }

  public void putAttributes(Hashtable att) {
    if(!((HtmlElement) getAttributes()).hasAncestor("img")) {
      ((HtmlElement) getAttributes()).getAttributes().putAttributes(att);
    }
    else {
      ((HtmlElement) ((HtmlElement) getAttributes()).findAncestorByName("img")).getAttributes().putAttributes(att);
    }

  }

  public String getAttribute(String name) {
    if(!((HtmlElement) getAttributes()).hasAncestor("img")) {
      return ((HtmlElement) getAttributes()).getAttributes().getAttribute(name);
    }
    return ((HtmlElement) ((HtmlElement) getAttributes()).findAncestorByName("img")).getAttributes().getAttribute(name);

  }

  /**
   * Writing align through this method also refreshes the alignment field, so setAlign applies the
   * same value twice with the same result.
   */
  public void setAttribute(String name, String value) {
    if(!((HtmlElement) getAttributes()).hasAncestor("img")) {
      ((HtmlElement) getAttributes()).getAttributes().setAttribute(name, value);
    }
    else {
      ((HtmlElement) ((HtmlElement) getAttributes()).findAncestorByName("img")).getAttributes().setAttribute(name, value);
    }

    // check for align change.
    if(name.equalsIgnoreCase("align")) {
      applyAlign(value);
    }
  }

  public AttributeTable getAttributeTable() {
    if(!((HtmlElement) getAttributes()).hasAncestor("img")) {
      return ((HtmlElement) getAttributes()).getAttributes();
    }
    return ((HtmlElement) ((HtmlElement) getAttributes()).findAncestorByName("img")).getAttributes();

  }

  public HtmlElement getStyledElement() {
    if(!((HtmlElement) getAttributes()).hasAncestor("img")) {
      return (HtmlElement) getAttributes();
    }
    return ((HtmlElement) ((HtmlElement) getAttributes()).findAncestorByName("img"));

  }

  public void setAlign(String align) {
    setAttribute("align", align);
    applyAlign(align);
  }

  // 1 = left, 2 = right, 3 = anything else
  private void applyAlign(String align) {
    // A null value, for example an absent float property, gives 3, the same as any unknown value
    // such as center.
    if(align == null) {
      alignment = 3;
    }
    else if(align.equalsIgnoreCase("left")) {
      alignment = 1;
    }
    else if(align.equalsIgnoreCase("right")) {
      alignment = 2;
    }
    else {
      alignment = 3;
    }
  }

  /**
   * Recomputes the alignment from the styled element on every call. A non-empty align attribute
   * wins. Otherwise, with no inline style, the float property of the style rule is used, and an
   * empty or absent float gives 3. With an inline style, its float is used, and a null float also
   * gives 3. For example, align="" with an inline float:right returns 2.
   */
  public int getAlignment() {

    HtmlElement element = getStyledElement();
    String align = null;

    // any direct align attr in the image tag takes precedence over css styles.

    if((align = element.getAttributes().getAttribute("align")) != null && align.length() > 0) {
      applyAlign(align);
    } 
    else if(element.getInlineStyle() == null) {
      String rule = null;

      if((rule = element.getStyleRule().getProperty("float")) != null && rule.length() > 0) {
        align = rule;
        applyAlign(align);

      }
      else {
        alignment = 3;
      }
    }
    else {
      align = element.getInlineStyle().getProperty("float");
      applyAlign(align);
    }
    return alignment;
  }

  public void setFallbackImage(Image image) {
    fallbackImage = image;
  }

  public Image getFallbackImage() {
    return fallbackImage;
  }

  /**
   * Calls getAlignment to refresh the alignment field, so only left (1) or right (2) count as
   * floating.
   */
  public boolean isFloating() {
    getAlignment();
    return alignment == 1 || alignment == 2;
  }

  /**
   * Uses the border-color style if it is set, otherwise the color part of the border shorthand
   * from CssUtils. A border-color that ColorUtil cannot parse gives null rather than the shorthand
   * color.
   */
  public Color getBorderColor() {

    String card = ((HtmlElement) attributes).getStyleValue("border-color");

    Color c = null;

    if(card == null) {
      Object obj = CssUtils.getBorderValue("color", (HtmlElement) attributes);
      if(obj != null) {
        c = (Color) obj;
      }
    }
    try {
      return card != null ? ColorUtil.parseColor(card) : c;
    }
    catch(Exception e) {
    }
    return null;

  }

  /**
   * A side-specific color style wins, and without one the general border color is used. If the
   * side value fails to parse, c is still null, so null is returned. The right, top and bottom
   * variants follow the same rule.
   */
  public Color getBorderLeftColor() {

    String card = ((HtmlElement) attributes).getStyleValue("border-left-color");

    Color c = null;

    if(card == null) {
      c = getBorderColor();
    }
    try {
      return card != null ? ColorUtil.parseColor(card) : c;
    }
    catch(Exception e) {
    }
    return c;

  }

  public Color getBorderRightColor() {

    String card = ((HtmlElement) attributes).getStyleValue("border-right-color");

    Color c = null;

    if(card == null) {
      c = getBorderColor();
    }
    try {
      return card != null ? ColorUtil.parseColor(card) : c;
    }
    catch(Exception e) {
    }
    return c;

  }

  public Color getBorderTopColor() {

    String card = ((HtmlElement) attributes).getStyleValue("border-top-color");

    Color c = null;

    if(card == null) {
      c = getBorderColor();
    }
    try {
      return card != null ? ColorUtil.parseColor(card) : c;
    }
    catch(Exception e) {
    }
    return c;

  }

  public Color getBorderBottomColor() {

    String card = ((HtmlElement) attributes).getStyleValue("border-bottom-color");

    Color c = null;

    if(card == null) {
      c = getBorderColor();
    }
    try {
      return card != null ? ColorUtil.parseColor(card) : c;
    }
    catch(Exception e) {
    }
    return c;

  }

  /**
   * A missing or non-integer hspace attribute gives 0. getVspace below works the same way.
   */
  public int getHspace() {

    String str = getAttribute("hspace");

    if(str != null) {
      try {
        return Integer.parseInt(str);
      }
      catch(Exception e) {
      }
    }
    return 0;
  }

  public int getVspace() {

    String str = getAttribute("vspace");

    if(str != null) {
      try {
        return Integer.parseInt(str);
      }
      catch(Exception e) {
      }
    }
    return 0;
  }

  /**
   * Reads src from the element's own table, not from the img ancestor that getSource uses.
   */
  public String toString() {
    return ((HtmlElement) attributes).getAttributes().getAttribute("src");
  }

  /**
   * Creates the overlay on first use and reinitializes it on every call. paint, setBounds, the hit
   * tests and the other overlay delegates below all need this to have run since the last endPaint.
   */
  public void initLayout(int pixels, Color borderColor, Color shadowColor, Rectangle marginRect, Rectangle paddingRect, SpellLine spellLine) {

    if(layout == null) {
      layout = new SelectionOverlay(this);
    }
    layout.initialize(pixels, borderColor, shadowColor, marginRect, paddingRect, spellLine);
  }

  public void paint(Graphics g) {
    layout.paint(g);
  }

  public void setBounds(Rectangle bounds) {
    layout.setBounds(bounds);
  }

  public Rectangle getBounds() {
    return layout.getBounds();
  }

  /**
   * Paints the final frame, then disposes of the overlay and discards it, so the next paint cycle
   * must start with initLayout.
   */
  public void endPaint(Graphics g) {
    layout.paintAndReset(g);
    layout.dispose();
    layout = null;
  }

  public void paintAt(Graphics g, Point p) {
    layout.drawDrag(g, p);
  }

  public void paintOverlay(Graphics g) {
    layout.xorFeedback(g);
  }

  public void setScale(int d) {
    layout.setActiveHandle(d);
  }

  /**
   * Turns a drag point into new width and height attributes for the overlay's active handle, then
   * rescales the image to match. The point is first moved into overlay coordinates (minus offsetX,
   * plus viewport.y) and clamped.
   */
  public void layoutImage(Graphics g, Point p, JComponent ref, URL base) {
    int h = 0, w = 0;
    
    p.translate(-layout.offsetX, layout.viewport.y);
    layout.clampPoint(p);

    // The vertical and horizontal space taken by the margins plus both insets and both borders.
    // Subtracting it from the dragged distance leaves the content size. For example, left and
    // right margins of 5, insetX 2 and borderWidth 1 give hextent 16, so with handle 3 and p.x 200
    // px past bounds.x the width becomes 184.
    int vextent = layout.topMargin + layout.bottomMargin + 2 * layout.insetY + 2 * layout.borderWidth;
    int hextent = layout.leftMargin + layout.rightMargin + 2 * layout.insetX + 2 * layout.borderWidth;
    // Handles 0 to 3 change one dimension, measured from the opposite edge of bounds, and keep the
    // other at the current image size. Handles 4 to 7 first constrain p to the aspect ratio, then
    // change both. Any other handle leaves w and h at 0.
    switch(layout.activeHandle) {
      case 0:
        w = image.getWidth(null);
        h = Math.abs(layout.bounds.y + layout.bounds.height - p.y) - vextent;
        setAttribute("height", Integer.toString(h));
        break;
      case 1:
        w = image.getWidth(null);
        h = Math.abs(p.y - layout.bounds.y) - vextent;
        setAttribute("height", Integer.toString(h));
        break;
      case 2:
        h = image.getHeight(null);
        w = Math.abs(layout.bounds.x + layout.bounds.width - p.x) - hextent;
        setAttribute("width", Integer.toString(w));
        break;
      case 3:
        h = image.getHeight(null);
        w = Math.abs(p.x - layout.bounds.x) - hextent;
        setAttribute("width", Integer.toString(w));
        break;
      case 4:
        layout.constrainToAspect(p);
        w = Math.abs(layout.bounds.x + layout.bounds.width - p.x) - hextent;
        h = Math.abs(layout.bounds.y + layout.bounds.height - p.y) - vextent;
        setAttribute("width", Integer.toString(w));
        setAttribute("height", Integer.toString(h));
        break;
      case 5:
        layout.constrainToAspect(p);
        w = Math.abs(p.x - layout.bounds.x) - hextent;
        h = Math.abs(layout.bounds.y + layout.bounds.height - p.y) - vextent;
        setAttribute("width", Integer.toString(w));
        setAttribute("height", Integer.toString(h));
        break;
      case 6:
        layout.constrainToAspect(p);
        w = Math.abs(layout.bounds.x + layout.bounds.width - p.x) - hextent;
        h = Math.abs(p.y - layout.bounds.y) - vextent;
        setAttribute("width", Integer.toString(w));
        setAttribute("height", Integer.toString(h));
        break;
      case 7:
        layout.constrainToAspect(p);
        w = Math.abs(p.x - layout.bounds.x) - hextent;
        h = Math.abs(p.y - layout.bounds.y) - vextent;
        setAttribute("width", Integer.toString(w));
        setAttribute("height", Integer.toString(h));
        break;
    }

    // Without a stored source image, the picture is reloaded from src, resolved against base, at
    // the new size. A malformed URL only prints the stack trace and keeps the old image.
    if(sourceImage == null) {
      try {
        image = ImageLoader.loadScaled(new URL(base, PathUtils.toUrlPath(getAttribute("src"))), ref, w, h);
      }
      catch(java.net.MalformedURLException me) {
        me.printStackTrace();
      }
    }
    else {
      // getScaledInstance produces its pixels lazily, so the MediaTracker blocks until the scaled
      // image is ready. An interruption or error while waiting is ignored.
      MediaTracker mt = new MediaTracker(ref);
      image = sourceImage.getScaledInstance(w, h, Image.SCALE_DEFAULT);
      mt.addImage(image, 0);
      try {
        mt.waitForAll();
      }
      catch(Exception e) {
      }
    }
    // Hands the new image to the overlay, draws the XOR feedback and clears the drag state before
    // the next drag.
    layout.setImage(image);
    layout.xorFeedback(g);
    layout.resetDrag(null, null, null, null);
  }

  public boolean isReplaced() {
    return true;
  }

  /**
   * Hit tests, handle lookups and size queries all go through the overlay, so they also need
   * initLayout to have run first.
   */
  public boolean containsPoint(Point p) {
    return layout.containsPoint(p);
  }

  public int getPointIndex(Point p) {
    return layout.handleAt(p);
  }

  public int getOffset(int index) {
    return layout.handleCursor(index);
  }

  public Image getLayoutImage() {
    return layout.getImage();
  }

  public Dimension getLayoutSize() {
    return layout.getDragSize();
  }

  public Rectangle getContentBounds() {
    return layout.getSelection();
  }

  public void setSourceImage(Image image) {
    sourceImage = image;
  }

  public Image getSourceImage() {
    return sourceImage;
  }
}
