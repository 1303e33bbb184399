package com.dallator.eop.editor.document;

import com.dallator.eop.editor.Renderable;
import com.dallator.eop.editor.SelectionOverlay;
import com.dallator.eop.editor.document.dom.HtmlElement;
import com.dallator.eop.editor.document.dom.TreeNode2;
import com.dallator.eop.editor.html.PathUtils;
import com.dallator.eop.editor.layout.SpellLine;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.CssUtils;
import com.dallator.eop.editor.util.ImageUtils;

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

/**
 * An image element which may be aligned floating to the text or placed
 * inline with the text.
 *
 */
public class ImageElement2 extends AnchorElement implements AttributeTable,
        ImageAttributes, Renderable {

    /**
     * The image displayed by this element.
     */
    protected Image image;

    /**
     * The cached image that is not in use in editing.
     */
    protected Image cachedImage;

    /**
     * Holds the alignment settings.
     */
    protected int alignment = ALIGN_TOP;

    /**
     * The <code>URL</code> of the document this element was contained in.
     */
    protected URL source;

    /**
     * Flag signaling whether this <code>ImageElement</code> is visible.
     */
    boolean visible = true;

    /**
     * The visual representation of this element for drag rendering.
     */
    SelectionOverlay layout = null;

    /**
     * Image that is scaled when this element is resized.
     */
    protected Image scaledSource;

    /**
     * Creates a new <code>ImageElement</code> object.
     *
     * @param img
     *            the image
     * @param attributes
     *            the node of this element
     * @param source
     *            the <code>URL</code> of the containing document
     * @param name
     *            the id of this element
     */
    public ImageElement2(Image img, TreeNode2 attributes, URL source, String name) {
        // Symbol ' ' makes this an inline element (see isInline). No class name or neighbouring
        // anchors are set.
        super(' ', attributes, name, null, null, null);
        image = img;
        this.source = source;

    }

    public ImageElement2(Image img, TreeNode2 attributes, URL source,
            String src, int width, int height, int border, String alt,
            String id, String className, AnchorElement prev, AnchorElement next,
            ImageLoader imageLoader) {
        super(' ', attributes, id, className, prev, next);
        image = img;
        this.source = source;
        // These setters go through setAttribute, so they write to the enclosing img node when
        // there is one. A width or height of 0 or less, or a negative border, removes the
        // attribute instead of storing it.
        setSrc(src);
        setAlt(alt);
        setWidth(width);
        setHeight(height);
        setBorder(border);

        // The cached image is filled only when a loader is given; otherwise it stays null.
        if (imageLoader != null) {
            cachedImage = imageLoader.getImage();
        }

    }

    /**
     * Returns the kind of this element.
     *
     * @return the image kind
     */
    public CharType getKind() {
        return CharType.IMAGE;
    }

    /**
     * Returns the source document <code>URL</code> this element was contained
     * in.
     *
     * @return the <code>URL</code> for the source of this
     *         <code>ImageElement</code>
     */
    public URL getSource() {
        return source;
    }

    /**
     * Sets the image of this <code>ImageElement</code>.
     *
     * @param image
     *            <code>Image</code> that this <code>ImageElement</code> shall
     *            be set to
     */
    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Returns the image of this <code>ImageElement</code>.
     *
     * @return the image
     */
    public Image getImage() {
        return image;
    }

    public void setAlt(String alt) {
        setAttribute("alt", alt);

    }

    public String getAlt() {
        return getAttribute("alt");
    }

    /**
     * Sets the border of this <code>ImageElement</code> to the given integer
     * value. A negative value removes the border attribute.
     *
     * @param border
     *            the border width in pixels
     */
    public void setBorder(int border) {
        if (border >= 0) {
            setAttribute("border", border + "");
        } else {
            setAttribute("border", null);
        }
    }

    /**
     * Returns the border of this <code>ImageElement</code>.
     *
     * @return the border width in pixels
     */
    public int getBorder() {
        // Lookup order: the border attribute, then the border-width style, then the width from the
        // border shorthand, which is returned as is. Any text that is not a plain integer, such as
        // one with a unit, gives 0.
        String heightS = getAttribute("border");
        if (heightS == null) {
            heightS = ((HtmlElement) attributes).getStyleValue("border-width");
            if (heightS == null) {
                Object o = CssUtils.getBorderProperty("width", ((HtmlElement) attributes));
                if (o != null) {
                    return (Integer) o;
                }
            }
        }

        try {
            return (heightS == null ? 0 : Integer.parseInt(heightS));
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * The side longhand wins over the margin shorthand. Any failure, including a missing style,
     * gives 0. The same rule holds for the other three sides.
     */
    public int getMarginLeft() {
        try {
            String o = ((HtmlElement) getNode()).getStyleValue("margin-left");
            if (o == null) {
                String style = ((HtmlElement) getNode()).getStyleValue("margin");
                return CssUtils.getShorthandValue(style, "margin-left");
            }
            return CssUtils.toPixels(o);
        } catch (Exception e) {
            return 0;
        }

    }

    public int getMarginRight() {
        try {
            String o = ((HtmlElement) getNode()).getStyleValue("margin-right");
            if (o == null) {
                String style = ((HtmlElement) getNode()).getStyleValue("margin");
                return CssUtils.getShorthandValue(style, "margin-right");
            }
            return CssUtils.toPixels(o);
        } catch (Exception e) {
            return 0;
        }

    }

    public int getMarginTop() {
        try {
            String o = ((HtmlElement) getNode()).getStyleValue("margin-top");
            if (o == null) {
                String style = ((HtmlElement) getNode()).getStyleValue("margin");
                return CssUtils.getShorthandValue(style, "margin-top");
            }
            return CssUtils.toPixels(o);
        } catch (Exception e) {
            return 0;
        }

    }

    public int getMarginBottom() {
        try {
            String o = ((HtmlElement) getNode()).getStyleValue("margin-bottom");
            if (o == null) {
                String style = ((HtmlElement) getNode()).getStyleValue("margin");
                return CssUtils.getShorthandValue(style, "margin-bottom");
            }
            return CssUtils.toPixels(o);
        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * Sets the height of this <code>ImageElement</code> to the given integer
     * value. A value not greater than zero removes the height attribute.
     *
     * @param height
     *            the height in pixels
     */
    public void setHeight(int height) {
        if (height > 0) {
            setAttribute("height", height + "");
        } else {
            setAttribute("height", null);

        }
    }

    /**
     * Returns the height of this <code>ImageElement</code>.
     *
     * @return the height attribute, or the height of the image if the
     *         attribute is missing or invalid, or 0 if there is no image
     */
    public int getHeight() {
        try {
            // parseInt throws on a null attribute, so a missing or non-numeric height falls back
            // to the image's own height. AWT returns -1 for that while the image is still loading.
            return Integer.parseInt(getAttribute("height"));
        } catch (Exception e) {
            if (image == null) {
                return 0;
            }
            return image.getHeight(null);
        }
    }

    /**
     * Sets the width of this <code>ImageElement</code> to the given integer
     * value. A value not greater than zero removes the width attribute.
     *
     * @param width
     *            the width in pixels
     */
    public void setWidth(int width) {
        if (width > 0) {
            setAttribute("width", width + "");
        } else {
            setAttribute("width", null);
        }
    }

    /**
     * Returns the width of this <code>ImageElement</code>.
     *
     * @return the width attribute, or the width of the image if the
     *         attribute is missing or invalid, or 0 if there is no image
     */
    public int getWidth() {
        // Same fallback as getHeight: a missing or invalid width gives the image's width, -1 while
        // loading, or 0 without an image.
        try {
            return Integer.parseInt(getAttribute("width"));
        } catch (Exception e) {
            if (image == null) {
                return 0;
            }
            return image.getWidth(null);
        }
    }

    /**
     * Sets the source <code>URL</code> of this <code>ImageElement</code> to the
     * given one.
     *
     * @param source
     *            the source to set
     */
    public void setSource(URL source) {
        this.source = source;
    }

    public void setSrc(String src) {
        setAttribute("src", src);
    }

    public String getSrc() {
        return getAttribute("src");
    }

    /**
     * Returns whether this <code>ImageElement</code> is visible.
     *
     * @return true if the <code>ImageElement</code> is visible, false otherwise
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets the visibility flag to the given boolean value.
     *
     * @param visible
     *            the value to set the visibility flag to
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Discards the image of this <code>ImageElement</code>.
     */
    public void reset() {
        image = null;
    }

    /**
     * Flushes the resources held by the image.
     */
    public void flushImage() {
        // The image must be non-null here, so this cannot follow reset().
        image.flush();
    }

    /**
     * Attributes of the image live on the nearest img ancestor when there is one, else on this
     * element's own node. All img accessors below share this rule.
     */
    public Enumeration getAttributeNames() {
        if (!((HtmlElement) getNode()).hasAncestor("img")) {
            return ((HtmlElement) getNode()).getAttributes().getAttributeNames();
        }
        return ((HtmlElement) ((HtmlElement) getNode()).findAncestorByName("img")).getAttributes().getAttributeNames();
    }

    /**
     * Link attributes live on the nearest a ancestor. Without one they fall back to the element's
     * own node, so they then share storage with the image attributes.
     */
    public Enumeration getLinkAttributeNames() {
        if (!((HtmlElement) getNode()).hasAncestor("a")) {
            return ((HtmlElement) getNode()).getAttributes().getAttributeNames();
        }
        return ((HtmlElement) ((HtmlElement) getNode()).findAncestorByName("a")).getAttributes().getAttributeNames();
    }

    public void setAttributes(Hashtable attributes) {
        if (!((HtmlElement) getNode()).hasAncestor("img")) {
            ((HtmlElement) getNode()).getAttributes().setAttributes(attributes);
        } else {
            ((HtmlElement) ((HtmlElement) getNode()).findAncestorByName("img")).getAttributes().setAttributes(attributes);
        }
    }

    public void setLinkAttributes(Hashtable attributes) {
        if (!((HtmlElement) getNode()).hasAncestor("a")) {
            ((HtmlElement) getNode()).getAttributes().setAttributes(attributes);
        } else {
            ((HtmlElement) ((HtmlElement) getNode()).findAncestorByName("a")).getAttributes().setAttributes(attributes);
        }
    }

    public String getAttribute(String name) {
        if (!((HtmlElement) getNode()).hasAncestor("img")) {
            String o = ((HtmlElement) getNode()).getAttributes().getAttribute(name);
            return o;
        }
        String o = ((HtmlElement) ((HtmlElement) getNode()).findAncestorByName("img")).getAttributes().getAttribute(name);
        return o;
    }

    public void setAttribute(String name, String value) {
        if (!((HtmlElement) getNode()).hasAncestor("img")) {
            ((HtmlElement) getNode()).getAttributes().setAttribute(name, value);
        } else {
            ((HtmlElement) ((HtmlElement) getNode()).findAncestorByName("img")).getAttributes().setAttribute(name, value);
        }
        // The name is matched case-insensitively. Writing align keeps the stored alignment in step
        // with the attribute.
        if (name.equalsIgnoreCase("align")) {
            applyAlign(value);
        }
    }

    public void setLinkAttribute(String name, String value) {
        if (!((HtmlElement) getNode()).hasAncestor("a")) {
            ((HtmlElement) getNode()).getAttributes().setAttribute(name, value);
        } else {
            ((HtmlElement) ((HtmlElement) getNode()).findAncestorByName("a")).getAttributes().setAttribute(name, value);

        }
    }

    public String getLinkAttribute(String name) {
        if (!((HtmlElement) getNode()).hasAncestor("a")) {
            String o = ((HtmlElement) getNode()).getAttributes().getAttribute(name);
            return o;
        }
        String o = ((HtmlElement) ((HtmlElement) getNode()).findAncestorByName("a")).getAttributes().getAttribute(name);
        return o;
    }

    public HtmlElement getImgNode() {
        if (!((HtmlElement) getNode()).hasAncestor("img")) {
            return (HtmlElement) getNode();
        }
        return (HtmlElement) ((HtmlElement) getNode()).findAncestorByName("img");
    }

    public void setAlign(String align) {
        setAttribute("align", align);
        applyAlign(align);
    }

    /**
     * Only "left" and "right" (any case) float. Null or any other value maps to ALIGN_NONE, so
     * ALIGN_TOP is never produced here.
     */
    private void applyAlign(String alignment) {
        if (alignment == null) {
            this.alignment = ALIGN_NONE;
        } else if (alignment.equalsIgnoreCase("left")) {
            this.alignment = ALIGN_LEFT;
        } else if (alignment.equalsIgnoreCase("right")) {
            this.alignment = ALIGN_RIGHT;
        } else {
            this.alignment = ALIGN_NONE;
        }
    }

    /**
     * Recomputed on every call, and the field is overwritten as a side effect. The align attribute
     * wins over CSS float. If an inline style exists but has no float, the style rule is not
     * consulted and the result is ALIGN_NONE. The initial ALIGN_TOP is therefore never returned.
     */
    public int getAlignment() {
        {
            HtmlElement node = getImgNode();
            String align = node.getAttributes().getAttribute("align");
            if (align == null || align.length() <= 0) {
                if (node.getInlineStyle() == null) {
                    String style = node.getStyleRule().getProperty("float");
                    if (style == null || style.length() <= 0) {
                        this.alignment = ALIGN_NONE;
                    } else {
                        applyAlign(style);
                    }
                } else {
                    applyAlign(node.getInlineStyle().getProperty("float"));
                }
            } else {
                applyAlign(align);
            }
            return alignment;
        }
    }

    /**
     * Returns the currently cached image that is not in use in editing.
     *
     * @return the cached image
     */
    public Image getCachedImage() {
        return cachedImage;
    }

    /**
     * Sets the currently cached image to the given image.
     *
     * @param cachedImage
     *            the image to cache
     */
    public void setCachedImage(Image cachedImage) {
        this.cachedImage = cachedImage;
    }

    /**
     * Returns whether this <code>ImageElement</code> is floating.
     *
     * @return true if this <code>ImageElement</code> is ALIGN_LEFT or
     *         ALIGN_RIGHT
     */
    public boolean isFloating() {
        // Goes through getAlignment, so this re-reads the node and refreshes the stored alignment.
        switch (getAlignment()) {
            case ALIGN_LEFT:
            case ALIGN_RIGHT:
                return true;

            default:
                return false;
        }
    }

    public Color getBorderColor() {
        Color color = null;
        // The border-color style wins over the color from the border shorthand. A border-color
        // that fails to parse gives null; it does not fall back to the shorthand.
        String heightS = ((HtmlElement) attributes).getStyleValue("border-color");
        if (heightS == null) {
            Object o = CssUtils.getBorderProperty("color", ((HtmlElement) attributes));
            if (o != null) {
                color = (Color) o;
            }
        }

        try {
            if (heightS != null) {
                color = (ColorUtil.parseColor(heightS));
            }
            return color;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A side-specific colour wins; without one the general border colour is used. Top, right and
     * bottom follow the same rule.
     */
    public Color getBorderLeftColor() {
        Color color = null;
        String heightS = ((HtmlElement) attributes).getStyleValue("border-left-color");
        if (heightS == null) {
            color = getBorderColor();
        }

        try {
            if (heightS != null) {
                color = (ColorUtil.parseColor(heightS));
            }
            return color;
        } catch (Exception e) {
            return null;
        }
    }

    public Color getBorderRightColor() {
        Color color = null;
        String heightS = ((HtmlElement) attributes).getStyleValue("border-right-color");
        if (heightS == null) {
            color = getBorderColor();
        }

        try {
            if (heightS != null) {
                color = (ColorUtil.parseColor(heightS));
            }
            return color;
        } catch (Exception e) {
            return null;
        }
    }

    public Color getBorderTopColor() {
        Color color = null;
        String heightS = ((HtmlElement) attributes).getStyleValue("border-top-color");
        if (heightS == null) {
            color = getBorderColor();
        }

        try {
            if (heightS != null) {
                color = (ColorUtil.parseColor(heightS));
            }
            return color;
        } catch (Exception e) {
            return null;
        }
    }

    public Color getBorderBottomColor() {
        Color color = null;
        String heightS = ((HtmlElement) attributes).getStyleValue("border-bottom-color");
        if (heightS == null) {
            color = getBorderColor();
        }

        try {
            if (heightS != null) {
                color = (ColorUtil.parseColor(heightS));
            }
            return color;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing or non-integer hspace gives 0; vspace below behaves the same.
     */
    public int getHspace() {
        String heightS = getAttribute("hspace");
        if (heightS != null) {
            try {
                return Integer.parseInt(heightS);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    public int getVspace() {
        String heightS = getAttribute("vspace");
        if (heightS != null) {
            try {
                return Integer.parseInt(heightS);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Prepares the selection overlay used while resizing this element.
     */
    public void initLayout(int rowWidth, Color overlayColor,
                           Color outlineColor, Rectangle insets, Rectangle margins, SpellLine layout) {

        // The existing overlay is reused and re-initialized. Every layout method below needs a
        // call to this first and fails after disposeLayout until it is called again.
        if (this.layout == null) {
            this.layout = new SelectionOverlay(this);
        }
        this.layout.initialize(rowWidth, overlayColor, outlineColor, insets, margins, layout);
    }

    public void paintLayoutBase(Graphics g) {
        layout.paint(g);
    }

    public void layoutIn(Rectangle rowRect) {
        layout.setBounds(rowRect);
    }

    public Rectangle getLayoutBounds() {
        return layout.getBounds();
    }

    /**
     * Paints the final state of the overlay and releases it.
     */
    public void disposeLayout(Graphics g) {
        // The final state is painted before the overlay is disposed. Clearing the field makes the
        // next initLayout build a fresh overlay.
        layout.paintAndReset(g);
        layout.dispose();
        layout = null;
    }

    public void layoutAt(Graphics g, Point mousePoint) {
        layout.drawDrag(g, mousePoint);
    }

    public void paintLayout(Graphics g) {
        layout.xorFeedback(g);
    }

    public void layoutRow(int row) {
        layout.setActiveHandle(row);
    }

    /**
     * Resizes the image to follow the dragged handle and stores the new
     * width and height as attributes.
     */
    public void layoutImage(Graphics g, Point location, JComponent view, URL base) {
        int p = 0;
        int q = 0;
        // The caller's Point is changed in place: it is moved into overlay coordinates and
        // clamped.
        location.translate(-layout.offsetX, layout.viewport.y);
        layout.clampPoint(location);
        // Space around the image that is not image pixels. For example, margins 5 and 5, insetY 2
        // and border 1 give 5+5+4+2 = 16.
        int vMargin = layout.topMargin + layout.bottomMargin + 2 * layout.insetY + 2 * layout.borderWidth;
        int hMargin = layout.leftMargin + layout.rightMargin + 2 * layout.insetX + 2 * layout.borderWidth;

        // Handles 0 and 1 change only the height, measured from the bottom and top edges; 2 and 3
        // change only the width. For these, the untouched dimension is the image's current pixel
        // size and is used only for rescaling. Handles 4 to 7 are corners: they first constrain
        // the point to the aspect ratio, then set both attributes.
        switch (layout.activeHandle) {
        case 0: {
            p = image.getWidth(null);
            // For example, with bounds.y 100, height 80, pointer y 60 and vMargin 16: |180-60|-16
            // = 104.
            q = Math.abs(layout.bounds.y + layout.bounds.height
                         - location.y)
                - vMargin;
            setAttribute("height", Integer.toString(q));
            break;
        }
        case 1: {
            p = image.getWidth(null);
            q = Math.abs(location.y - layout.bounds.y)
                - vMargin;
            setAttribute("height", Integer
                        .toString(q));
            break;
        }
        case 2: {
            q = image.getHeight(null);
            p = Math.abs(layout.bounds.x + layout.bounds.width
                         - location.x)
                - hMargin;
            setAttribute("width",
                        Integer.toString(p));
            break;
        }
        case 3: {
            q = image.getHeight(null);
            p = Math.abs(location.x - layout.bounds.x)
                - hMargin;
            setAttribute("width", Integer
                        .toString(p));
            break;
        }
        case 4: {
            layout.constrainToAspect(location);
            p = Math.abs(layout.bounds.x + layout.bounds.width
                         - location.x)
                - hMargin;
            q = Math.abs(layout.bounds.y + layout.bounds.height
                         - location.y)
                - vMargin;
            setAttribute("width", Integer
                        .toString(p));
            setAttribute("height", Integer.toString(q));
            break;
        }
        case 5: {
            layout.constrainToAspect(location);
            p = Math.abs(location.x - layout.bounds.x)
                - hMargin;
            q = Math.abs(layout.bounds.y + layout.bounds.height
                         - location.y)
                - vMargin;
            setAttribute("width", Integer
                        .toString(p));
            setAttribute("height", Integer.toString(q));
            break;
        }
        case 6: {
            layout.constrainToAspect(location);
            p = Math.abs(layout.bounds.x + layout.bounds.width
                         - location.x)
                - hMargin;
            q = Math.abs(location.y - layout.bounds.y)
                - vMargin;
            setAttribute("width", Integer
                        .toString(p));
            setAttribute("height", Integer.toString(q));
            break;
        }
        case 7: {
            layout.constrainToAspect(location);
            p = Math.abs(location.x - layout.bounds.x)
                - hMargin;
            q = Math.abs(location.y - layout.bounds.y)
                - vMargin;
            setAttribute("width", Integer
                        .toString(p));
            setAttribute("height", Integer.toString(q));
            break;
        }
        default:
            break;
        }

        // Without a scaled source, the image is reloaded from src, normalized and resolved against
        // base. A malformed URL leaves the current image in place.
        if (scaledSource == null) {
            try {
                image = ImageUtils.loadScaled(new URL(
                        base, PathUtils.normalize(getAttribute("src"))),
                        view,
                        p, q);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            // Scales in memory and blocks until the pixels are ready, so the overlay never
            // receives a half-loaded image. An interrupted wait is ignored.
            MediaTracker mt = new MediaTracker(view);
            image = scaledSource.getScaledInstance(p, q, Image.SCALE_DEFAULT);
            mt.addImage(image, 0);

            try {
                mt.waitForAll();
            } catch (Exception e1) {
                // Don't care
            }
        }
        // The overlay needs the new image before its feedback is painted and its drag state reset.
        layout.setImage(image);
        layout.xorFeedback(g);
        layout.resetDrag(null, null, null, null);

    }

    /**
     * Returns whether this element is placed inline.
     *
     * @return false if the symbol of this element is 'b', true otherwise
     */
    public boolean isInline() {
        // Only symbol 'b' counts as not inline. Both constructors pass ' '.
        if (getSymbol() == 'b') {
            return false;
        }
        return true;
    }

    public boolean containsPoint(Point mousePoint) {
        return layout.containsPoint(mousePoint);
    }

    public int getPointIndex(Point mousePoint) {
        return layout.handleAt(mousePoint);
    }

    public int getLayoutIndex(int area) {
        return layout.handleCursor(area);
    }

    public Image getLayoutImage() {
        return layout.getImage();
    }

    public Dimension getLayoutSize() {
        return layout.getDragSize();
    }

    public Rectangle getLayoutRect() {
        return layout.getSelection();
    }

    /**
     * String representation of this element for tree drawing.
     *
     * @return the src attribute
     */
    public String toString() {
        // Reads src from the attributes node directly, without the img-ancestor lookup that getSrc
        // uses.
        return ((HtmlElement) attributes).getAttributes().getAttribute("src");
    }

    public void setScaledSource(Image scaledSource) {
        this.scaledSource = scaledSource;
    }

    public Image getScaledSource() {
        return scaledSource;
    }
}
