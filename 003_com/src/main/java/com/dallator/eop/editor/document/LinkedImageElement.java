package com.dallator.eop.editor.document;

import com.dallator.eop.editor.ElementPainter;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.CssHandler;
import com.dallator.eop.editor.html.HtmlTokenizer;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.StyleImageUtil;
import com.dallator.eop.editor.view.DashedLinePainter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * This class represents either an image or if no image has been set a
 * placeholder symbol.
 *
 */
public class LinkedImageElement extends AnchorNode implements TagContext,
    PageSettings, ElementPainter, Picture, DocumentResource {

  /**
   * The image or null if no image has been set.
   */
  protected Image image;

  /**
   * Secondary image; initialised with the default icon when icons are given.
   */
  protected Image scaledImage;

  /**
   * Alignment code: 1 = left, 2 = right, 3 = any other value. Starts as 4
   * until the alignment has been resolved.
   */
  protected int align = 4;

  /**
   * The URL of the image resource or null if no URL has been defined.
   */
  protected URL url;

  /**
   * Flag returned by isEditable().
   */
  boolean visible = true;

  /**
   * Painter created lazily by paintRegion.
   */
  ImagePainter painter = null;

  /**
   * Unscaled source image used when the element is resized.
   */
  protected Image placeholderImage;

  // Count reported by the image loader; -1 until known.
  int frameCount = -1;

  /**
   * Initialize the node with a given image and structural information.
   * 
   * @param image
   *          The image to be used for painting
   * @param parent
   *          The parent for this node
   * @param url
   *          The URL to this image
   * @param type
   *          The type of this image node
   */
  public LinkedImageElement(Image image, TreeNode2 parent, URL url, String type) {
    super(' ', parent, type, null, null, null);
    this.image = image;
    this.url = url;
  }

  /**
   * Constructor of ImageNode.
   * 
   * @param image
   *          corresponding image
   * @param parent
   *          parent of node
   * @param url
   *          url of the image
   * @param src
   *          image source (src attribute)
   * @param width
   *          width attribute
   * @param height
   *          height attribute
   * @param border
   *          border attribute
   * @param alt
   *          image description (alt attribute)
   * @param type
   *          type of link
   * @param label
   *          link label
   * @param previous
   *          previous anchor node
   * @param next
   *          next anchor node
   * @param icons
   *          icons providing the default image, may be null
   */
  public LinkedImageElement(Image image, TreeNode2 parent, URL url, String src, int width,
      int height, int border, String alt, String type, String label,
      AnchorNode previous, AnchorNode next, EditorIcons icons) {
    super(' ', parent, type, label, previous, next);
    this.image = image;
    this.url = url;
    setAuthor(src);
    setTitle(alt);
    setLineSpacing(width);
    setFontSize(height);
    setBorder(border);

    // Without icons the secondary image stays null.
    if (icons != null) {
      scaledImage = icons.getDefaultIcon();
    }

  }

  @Override
  public NodeKind getNodeKind() {
    return NodeKind.LINK_IMAGE;
  }

  /**
   * Get URL display for status bar.
   * 
   * @return URL
   */
  public URL getBaseUrl() {
    return url;
  }

  public URL getUrl() {
    return getBaseUrl();
  }

  /** Set when an image is converted from the other image kind and came from a source URL. */
  boolean remote = false;

  public boolean isRemote() {
    return remote || null != getUrl();
  }

  public void setRemote(boolean remote) {
    this.remote = remote;
  }

  public int getFileSize() {
    URLConnection connection = null;
    try {
      connection = getUrl().openConnection();
      return connection.getContentLength();
    } catch (Exception e) {
      return -1;
    } finally {
      if (connection instanceof HttpURLConnection) {
        ((HttpURLConnection) connection).disconnect();
      } else if (connection != null) {
        try {
          connection.getInputStream().close();
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Convenience method for explicitly setting the image object.
   * 
   * @param image
   *          The image to be used
   */
  public void setBuffer(Image image) {
    this.image = image;
  }

  public Image getBuffer() {
    return image;
  }

  public void setTitle(String description) {
    setProperty("alt", description);
  }

  public String getAlt() {
    return getProperty("alt");
  }

  public void setBorder(int border) {
    // A border of 0 is kept as "0"; only negative values remove the attribute, unlike width and
    // height, where 0 removes it.
    if (border >= 0) {
      setProperty("border", "" + border);
    } else {
      setProperty("border", null);
    }
  }

  public int getBorder() {
    String value = getProperty("border");

    // Lookup order is the border attribute, then the border-width style, then the width from the
    // border shorthand. A value Integer.parseInt rejects, such as "2px", yields 0.
    if (value == null) {
      value = ((HtmlElement) node).getStyleProperty("border-width");
      if (value == null) {
        Integer border = (Integer) StyleImageUtil.getBorderAttribute("width",
            (HtmlElement) node);
        if (border != null) {
          return border.intValue();
        }
      }
    }
    try {
      if (value != null) {
        return Integer.parseInt(value);
      } else {
        return 0;
      }
    } catch (Exception ex) {
      return 0;
    }

  }

  public int getLeftMargin() {
    try {
      String value = ((HtmlElement) getParent()).getStyleProperty("margin-left");
      if (value == null) {
        String batch = ((HtmlElement) getParent()).getStyleProperty("margin");
        return StyleImageUtil.getMarginValue(batch, "margin-left");
      }
      return StyleImageUtil.parseFontSize(value);
    } catch (Exception ex) {
      return 0;
    }
  }

  public int getTopMargin() {
    try {
      // Reads margin-right, not margin-top; getOuterWidth counts it as the right horizontal margin.
      String value = ((HtmlElement) getParent()).getStyleProperty("margin-right");
      if (value == null) {
        String batch = ((HtmlElement) getParent()).getStyleProperty("margin");
        return StyleImageUtil.getMarginValue(batch, "margin-right");
      }
      return StyleImageUtil.parseFontSize(value);
    } catch (Exception ex) {
      return 0;
    }
  }

  public int getRightMargin() {
    try {
      // Reads margin-top; paint uses it as the vertical offset and getOuterHeight adds it to the
      // height.
      String value = ((HtmlElement) getParent()).getStyleProperty("margin-top");
      if (value == null) {
        String batch = ((HtmlElement) getParent()).getStyleProperty("margin");
        return StyleImageUtil.getMarginValue(batch, "margin-top");
      }
      return StyleImageUtil.parseFontSize(value);
    } catch (Exception ex) {
      return 0;
    }
  }

  public int getBottomMargin() {
    try {
      String value = ((HtmlElement) getParent()).getStyleProperty("margin-bottom");
      if (value == null) {
        String batch = ((HtmlElement) getParent()).getStyleProperty("margin");
        return StyleImageUtil.getMarginValue(batch, "margin-bottom");
      }
      return StyleImageUtil.parseFontSize(value);
    } catch (Exception ex) {
      return 0;
    }
  }

  public void setFontSize(int offset) {
    if (offset > 0) {
      setProperty("height", String.valueOf(offset));
    } else {
      setProperty("height", null);
    }
  }

  public int getLineSpacing() {
    try {
      // The height attribute, else the placeholder's height. Image.getHeight returns -1 while that
      // height is not yet known.
      return Integer.parseInt(getProperty("height"));
    } catch (Exception ex) {
      if (placeholderImage == null) {
        return 0;
      } else {
        return placeholderImage.getHeight(null);
      }
    }
  }

  public void setLineSpacing(int width) {
    if (width > 0) {
      setProperty("width", String.valueOf(width));
    } else {
      setProperty("width", null);
    }
  }

  public int getIndent() {
    try {
      // The width attribute, else the placeholder's width, which may be -1 while still unknown.
      return Integer.parseInt(getProperty("width"));
    } catch (Exception ex) {
      if (placeholderImage == null) {
        return 0;
      } else {
        return placeholderImage.getWidth(null);
      }
    }
  }

  /**
   * Sets the URL of the image.
   */
  public void setBaseUrl(URL u) {
    url = u;
  }

  public void setUrl(URL u) {
    setBaseUrl(u);
  }

  /**
   * Sets the src attribute of the image.
   */
  public void setAuthor(String s) {
    setProperty("src", s);
  }

  /**
   * Returns the src attribute of the image.
   */
  public String getAuthor() {
    return getProperty("src");
  }

  public String getTitle() {
    return getAuthor();
  }

  public boolean isEditable() {

    return visible;
  }

  public void setEditable(boolean b) {
    visible = b;
  }

  @Override
  public void clearContent() {
    // Only the main image is cleared; the placeholder and the secondary image are kept.
    image = null;
  }

  /**
   * Flushes the images and disposes the painter.
   */
  public void reset() {
    if (image != null) {
      image.flush();
    }
    if (scaledImage != null) {
      scaledImage.flush();
    }
    if (painter != null) {
      painter.release();
      painter = null;
    }
  }

  public AttributeSet getStyleSheet() {
    return getStyledElement().getAttributes();
  }

  /**
   * Assigns new attributes to the styled element; a "style" entry is parsed
   * and applied as rule.
   * 
   * @param data
   *          the new attributes
   */
  public void setAttributes(Map data) {
    // The style is parsed before the attributes are replaced and applied after them. A null style
    // value keeps the existing rule.
    Rule style = null;
    if (hasStyle(data)) {
      style = parseStyle((String) data.get("style"));
    }

    HtmlElement e = getStyledElement();
    e.getAttributes().setAttributes(data);
    if (style != null) {
      e.setRule(style);
    }
  }

  private boolean hasStyle(Map data) {
    return data.containsKey("style");
  }

  private Rule parseStyle(String style) {
    if (style == null) {
      return null;
    }

    CssHandler handler = new CssHandler();
    return handler.parseByMode(style, (byte) 1);
  }

  public String getProperty(String s) {
    return getStyleSheet().getProperty(s);
  }

  /**
   * Sets an attribute on the styled element.
   * 
   * @param name
   *          attribute name
   * @param value
   *          attribute value
   */
  public void setProperty(String name, String value) {
    Rule style = null;

    // A null style value removes no rule; only a non-null value replaces it.
    if (name.equalsIgnoreCase("style")) {
      if (value != null) {
        style = parseStyle(value);
      }
    }

    HtmlElement e = getStyledElement();
    e.getAttributes().setProperty(name, value);

    if (style != null) {
      e.setRule(style);
    }

    // Keeps the cached alignment code in step with the attribute.
    if (name.equalsIgnoreCase("align")) {
      applyAlign(value);
    }
  }

  public void setProperties(Map data) {
    HtmlElement e = getStyledElement();
    // Clearing the rule first means a map without "style" leaves the element with no rule.
    e.setRule((Rule) null);
    e.getAttributes().setProperties(data);

    if (hasStyle(data)) {
      setProperty("style", (String) data.get("style"));
    }
  }

  /**
   * Get element responsible for style with respect to image: the contained img
   * element if there is one, else the element itself.
   */
  public HtmlElement getStyledElement() {
    // Attributes and style live on the inner img child when one exists, otherwise on the element
    // itself.
    if (null == ((HtmlElement) getParent()).getChildByName("img")) {
      return (HtmlElement) getParent();
    } else {
      return ((HtmlElement) getParent()).getChildByName("img");
    }
  }

  /**
   * Sets the align attribute of the image.
   */
  public void setSource(String s) {
    setProperty("align", s);

    applyAlign(s);
  }

  /**
   * null and any value other than left or right map to 3, case-insensitively.
   */
  private void applyAlign(String value) {
    if (value == null) {
      align = 3;
    } else {

      if (value.equalsIgnoreCase("left")) {
        align = 1;
      } else {

        if (value.equalsIgnoreCase("right")) {
          align = 2;
        } else {
          align = 3;
        }
      }
    }
  }

  /**
   * Returns the alignment code of the image element, resolved from the align
   * attribute or else from the float style value.
   */
  public int getKind() {
    // The alignment code is recomputed on every call. A non-empty align attribute wins; otherwise
    // the float value from the computed style is used, or from the inline style when there is
    // none.
    String value;
    HtmlElement owner = getStyledElement();

    // an explicit align attribute takes precedence over the float style
    if (((value = owner.getAttributes().getProperty("align")) != null)
        && (value.length() > 0)) {

      applyAlign(value);
    } else {

      if (owner.getStyleRule() == null) {
        value = owner.getStyle().getProperty("float");
        if ((value != null) && (value.length() > 0)) {
          applyAlign(value);
        } else {
          align = 3;
        }
      } else {
        applyAlign(owner.getStyleRule().getProperty("float"));
      }
    }
    return align;
  }

  /**
   * Returns the secondary image, while getBuffer returns the main image.
   */
  public Image getImage() {
    return scaledImage;
  }

  public void setImage(Image image) {
    scaledImage = image;
  }

  // returns if image is floating left or right
  public boolean isReady() {
    // Refreshes align first, so the initial value 4 is never tested here.
    getKind();
    return ((align == 2) || (align == 1));
  }

  /**
   * Returns the border color of this image.
   */
  public Color getTextColor() {
    Color color = null;
    Object borderColor = null;
    // border-color style first, then the color from the border shorthand; an unparsable value
    // yields null.
    String s = ((HtmlElement) node).getStyleProperty("border-color");
    if (s == null) {
      borderColor = StyleImageUtil.getBorderAttribute("color", (HtmlElement) node);
      if (borderColor != null) {
        color = (Color) borderColor;
      } else {
        color = null;
      }
    }

    try {
      if (s != null) {
        color = ColorParser.parseColor(s);
      }
      return color;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns the left border color of this image.
   */
  public Color getLinkColor() {
    Color color = null;
    // Falls back to the general border color only when the side style is missing; an unparsable
    // side value yields null, not the general color.
    String s = ((HtmlElement) node).getStyleProperty("border-left-color");
    if (s == null) {
      color = getTextColor();
    }
    try {
      if (s != null) {
        color = ColorParser.parseColor(s);
      }
      return color;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns the right border color of this image.
   */
  public Color getVisitedColor() {
    Color color = null;
    String s = ((HtmlElement) node).getStyleProperty("border-right-color");
    if (s == null) {
      color = getTextColor();
    }
    try {
      if (s != null) {
        color = ColorParser.parseColor(s);
      }
      return color;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns the top border color of this image.
   */
  public Color getActiveColor() {
    Color color = null;
    String s = ((HtmlElement) node).getStyleProperty("border-top-color");
    if (s == null) {
      color = getTextColor();
    }
    try {
      if (s != null) {
        color = ColorParser.parseColor(s);
      }
      return color;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns the bottom border color of this image.
   */
  public Color getBackgroundColor() {
    Color color = null;
    String s = ((HtmlElement) node).getStyleProperty("border-bottom-color");
    if (s == null) {
      color = getTextColor();
    }
    try {
      if (s != null) {
        color = ColorParser.parseColor(s);
      }
      return color;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns horizontal space (hspace) of this image.
   */
  public int getFontSize() {
    // hspace missing or not an integer gives 0.
    String value = getProperty("hspace");

    if (value != null) {
      try {
        return Integer.parseInt(value);
      } catch (Exception ex) {
        return 0;
      }
    } else {
      return 0;
    }
  }

  /**
   * Returns vertical space (vspace) of this image.
   */
  public int getFontWeight() {
    // vspace missing or not an integer gives 0.
    String value = getProperty("vspace");

    if (value != null) {
      try {
        return Integer.parseInt(value);
      } catch (Exception ex) {
        return 0;
      }
    } else {
      return 0;
    }
  }

  /**
   * The painter exists only from paintRegion until paintForeground disposes it. The other
   * painter-delegating methods have no null check and rely on being called inside that window.
   */
  public void paintRegion(int x, int y, Rectangle pageBounds, DashedLinePainter painter,
      EditorSettings data) {
    if (this.painter == null) {
      this.painter = new ImagePainter(this);
    }
    this.painter.paintRegion(x, y, pageBounds, painter, data);
  }

  public void paintBackground(Graphics graphics) {
    painter.paintBackground(graphics);
  }

  public void setBounds(Rectangle bounds) {
    painter.setBounds(bounds);
  }

  public Rectangle getBounds() {
    return painter.getBounds();
  }

  public void paintForeground(Graphics graphics) {
    if (painter == null) {
      return;
    }

    // The painter paints first, is then disposed and dropped, so the next paintRegion builds a
    // fresh one.
    painter.paintForeground(graphics);
    painter.release();
    painter = null;
  }

  public void paintAt(Graphics graphics, Point origin) {
    painter.paintAt(graphics, origin);
  }

  public void paintOverlay(Graphics g) {
    painter.paintOverlay(g);
  }

  public void setAlignment(int a) {
    painter.setAlignment(a);
  }

  /* Records the edited width/height as an undoable command. */
  private void updateSizeInfo(EditorSettings context) {
    // Vector layout: old width attribute or "", old height attribute or "", then the current image
    // width and height in pixels.
    Vector vec = new Vector();

    Object entry = null;
    String width = getProperty("width");
    String height = getProperty("height");

    if (width == null) {
      vec.addElement("");
    } else {
      vec.addElement(width);
    }
    if (height == null) {
      vec.addElement("");
    } else {
      vec.addElement(height);
    }
    vec.addElement(new Integer(image.getWidth(null)));
    vec.addElement(new Integer(image.getHeight(null)));

    Selectable command = EditOps.createCommand(9, 3, context,
        context.getModel().getOffset(), 1, vec);
    context.getUndoHistory().add(command);
    // The caret is paused during the resize; createSelectionModel lets it run again.
    context.getEditorView().getCaretPainter().setEnabled(true);
  }

  //create selection model
  private ItemGroup createSelectionModel(EditorSettings editorSettings) {
    editorSettings.getEditorView().getCaretPainter().setEnabled(false);
    int targetOffset = editorSettings.getModel().getOffset();
    Span[] targetScope = editorSettings.getContext().getCellRange(
        targetOffset, 1);
    ItemGroup selection = new ItemGroup(targetOffset, 1, targetScope, 
        ItemGroup.BASE);
    // reflect new dimensions in selection :
    selection.setTag(getBounds());
    return selection;
  }

  /**
   * Applies the size given by a drag location, reloads or rescales the image
   * and returns the resulting selection.
   */
  public ItemGroup findNodeAt(Graphics g, Point location, JComponent destination,
      EditorSettings editorSettings) {
    URL url;
    int[] size;
    // This must run before width and height are overwritten below, so the command records the
    // previous attribute values.
    updateSizeInfo(editorSettings);
    size = painter.computeSize(location);
    int wd = size[0];
    int ht = size[1];

    setProperty("width", Integer.toString(wd));
    setProperty("height", Integer.toString(ht));

    // Without a placeholder the image is fetched again at the new size. The list holds the source
    // image, the sized image and the frame count, in that order.
    if (placeholderImage == null) {
      try {
        url = new URL(editorSettings.getBaseUrl(), HtmlTokenizer
            .unescape(getProperty("src")));

        List images = ImageLoader.fetchSizedImageUrl(editorSettings, url,
            destination, wd, ht);
        image = (Image) images.get(0);
        if (image != null && image.getWidth(null) > 0
            && image.getHeight(null) > 0) {
          // Keeping the loaded source image as placeholder makes later resizes scale it locally
          // instead of fetching again.
          setBackgroundImage(image);
          image = (Image) images.get(1);
          frameCount = (Integer) images.get(2);
        } else { // fallback for image download failure:
          // When the source image has no positive size, a button image showing the alt text
          // replaces it, the placeholder is cleared and the frame count becomes 0.
          image = ImageUtil.createButtonImage(destination, wd, ht, getAlt());
          setBackgroundImage((Image) null);
          frameCount = 0;
        }
      } catch (MalformedURLException ex) {
        // A malformed src leaves the image unchanged and still paints it.
        ex.printStackTrace();
      }
    } else {
      // Waits until the scaled instance is fully produced so the painter sees real dimensions; an
      // interrupted wait is ignored.
      MediaTracker tracker = new MediaTracker(destination);
      image = placeholderImage.getScaledInstance(wd, ht,
          Image.SCALE_DEFAULT);
      tracker.addImage(image, 0);
      try {
        tracker.waitForAll();
      } catch (Exception ex) {
      }
    }

    painter.setImage(image);
    painter.paintOverlay(g);
    painter.findNodeAt(null, null, null, null);
    return createSelectionModel(editorSettings);
  }

  /**
   * Determine if this is suitably handled as hovered element.
   */
  public boolean isHovered() {
    return !isBlockElement();
  }

  /**
   * Returns true if the element is displayed as a block.
   */
  public boolean isBlockElement() {
    return getChar() == 'b';
  }

  /**
   * Tests whether or not a given point is contained inside the bounds of this
   * element.
   * 
   * @param point
   *          The point to check for
   * @return True if the point is contained in this element
   */
  public boolean containsPoint(Point point) {
    return painter.containsPoint(point);
  }

  public int indexAt(Point point) {
    return painter.indexAt(point);
  }

  public int getOffset(int index) {
    return painter.getOffset(index);
  }

  public Rectangle getVisibleArea() {
    return painter.getVisibleArea();
  }

  @Override
  public String toString() {
    // Reads src from the element itself, which differs from getProperty when an img child holds
    // the attributes.
    return ((HtmlElement) node).getAttributes().getProperty("src");
  }

  /**
   * Sets the unscaled source image of this image node.
   * 
   * @param image
   *          The source image
   */
  public void setBackgroundImage(Image image) {
    placeholderImage = image;
  }

  /**
   * Returns the unscaled source image of this image node.
   */
  public Image getBackgroundImage() {
    return placeholderImage;
  }

  public boolean isSelected() {
    return true;
  }

  public String getLabel() {
    return painter.getLabel();
  }

  /**
   * Paints the image with its border at the given position.
   */
  public void paint(Graphics g, int x, int y) {
    // Each of the ol border rings is drawn one pixel further inside, and the image starts ol
    // pixels inside the outer ring. For example, with w = 10 and ol = 2 the outer ring spans xt to
    // xt + 14, the inner ring xt + 1 to xt + 13, and the image xt + 2 to xt + 12.
    int ol = getBorder();
    int ml = getLeftMargin();
    int mt = getRightMargin();
    int pt = getFontWeight();
    int pl = getFontSize();
    int w = image.getWidth(null);
    int h = image.getHeight(null);
    Color clr = null, lc = null, ac = null, vc = null, bc = null;
    TextAttributes atr = (TextAttributes) getValue();
    boolean inCSS = ((HtmlElement) getParent()).getBackgroundColor() != null;
    if (inCSS) {
      // draw at least a one pixel border in the background colour
      ol = ol == 0 ? 1 : ol;
      clr = ((HtmlElement) getParent()).getBackgroundColor();
    }

    if (ol > 0) {
      lc = getLinkColor();
      ac = getActiveColor();
      vc = getVisitedColor();
      bc = getBackgroundColor();
      if (lc == null) {
        lc = inCSS ? clr : atr.getForeground();
      }
      if (vc == null) {
        vc = inCSS ? clr : atr.getForeground();
      }
      if (ac == null) {
        ac = inCSS ? clr : atr.getForeground();
      }
      if (bc == null) {
        bc = inCSS ? clr : atr.getForeground();
      }

      int xt = x + ml + pl;
      int yt = y + mt + pt;

      for (int t = 0; t < ol; t++) {
        g.setColor(lc);
        // Per ring the sides are drawn left, bottom, right, top, so the top color is drawn last
        // over the top corners.
        g.drawLine(xt + t, yt + t, xt + t, yt + h + 2 * ol - t);
        g.setColor(bc);
        g.drawLine(xt + t, yt + h + 2 * ol - t, xt + w + 2 * ol - t, yt + h + 2 * ol
            - t);
        g.setColor(vc);
        g.drawLine(xt + w + 2 * ol - t, yt + t, xt + w + 2 * ol - t, yt + h + 2 * ol
            - t);
        g.setColor(ac);
        g.drawLine(xt + t, yt + t, xt + w + 2 * ol - t, yt + t);
      }
    }
    g.drawImage(image, x + ol + ml + pl, y + ol + mt + pt, null);
  }

  /**
   * Returns the total width including border, margins and hspace.
   */
  public int getOuterWidth() {
    // Width is the image width plus two borders, margin-left, margin-right and two hspace. For
    // example, 100 + 2*2 + 5 + 5 + 2*3 = 120.
    return image.getWidth(null) + 2 * getBorder() + getLeftMargin()
        + getTopMargin() + 2 * getFontSize();
  }

  public int getOuterHeight() {
    // Height uses margin-top, margin-bottom and twice the vspace.
    return image.getHeight(null) + 2 * getBorder() + getRightMargin()
        + getBottomMargin() + 2 * getFontWeight();
  }

  public int getResourceKind() {
    return 1;
  }

  public String getText() {
    return getProperty("src");
  }

  public void setPageWidth(int numberOfPages) {
    frameCount = numberOfPages;
  }

  public int getPageCount() {
    return frameCount;
  }

  public void reload() {

  }

}
