/*
 * Represents an image in the document as an anchor node whose attributes live on HTML elements
 * rather than in its own fields. Every attribute read or write casts getParent() to HtmlElement
 * and uses that element's attributes, or, when the element has an img ancestor, those of its next
 * img sibling; link attributes follow the same route with a. Typed getters parse those strings and
 * fall back to the image's pixel size or 0, margins come from the parent's style, and alignment is
 * recomputed from the align attribute or float style into a cached field.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;
import com.dallator.eop.editor.util.HtmlRenderUtil;

import java.awt.Image;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class allows retrieval and manipulation of attributes of an image node
 * as well as support for the linked parent node and surrounding anchor node
 */
public class ImageElement
        extends AnchorNode
        implements Attributes, ImageData {
    protected Image image;
    protected Image preview;
    /**
     * Cached result of applyAlign; starts as ALIGN_UNSET and is refreshed only by setAttribute,
     * setAlign or getAlignment, so read it through getAlignment.
     */
    protected int alignment = ALIGN_UNSET;
    protected URL sourceUrl;
    boolean showImage = true;

    /**
     * Uses a space as the node's symbol and no link; src is stored through setAttribute, so it
     * lands on the routed element's attributes.
     */
    public ImageElement(Image image, Node owner, URL sourceUrl, String src) {
        super(' ', owner, (String) null, null, null, null);
        this.image = image;
        this.sourceUrl = sourceUrl;
        setSrc(src);
    }

    /**
     * The attributes string becomes src, accessor becomes alt, marginLeft becomes the width and
     * marginRight the height, all through the setters, which drop sizes of zero or less and
     * borders below zero.
     */
    public ImageElement(Image image, Node owner, URL sourceUrl, String attributes, int marginLeft, int marginRight,
                        int border, String accessor, String href, String target, AnchorNode previous, AnchorNode next,
                        NodeIcons preview) {
        super(' ', owner, href, target, previous, next);
        this.image = image;
        this.sourceUrl = sourceUrl;

        setSrc(attributes);
        setAlt(accessor);
        setWidth(marginLeft);
        setHeight(marginRight);
        setBorder(border);
        // The preview image is taken from preview.getCanvas(); without icons it stays null.
        if (preview != null) {
            this.preview = preview.getCanvas();
        }
    }

    public NodeType getNodeType() {
        return NodeType.ATTRIBUTE;
    }

    public URL getSourceUrl() {
        return sourceUrl;
    }

    public void setImage(Image image) {
        this.image = image;
    }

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
     * Zero is kept as "0"; a negative border sends null, which on an AttributeTable removes the
     * attribute.
     */
    public void setBorder(int border) {
        if (border >= 0) {
            setAttribute("border", "" + border);
        } else {
            setAttribute("border", null);
        }
    }

    /**
     * A missing or non-numeric border, such as "2px", makes parseInt throw and yields 0.
     */
    public int getBorder() {
        try {
            return Integer.parseInt(getAttribute("border"));
        } catch (Exception x) {
            return 0;
        }
    }


    /**
     * Reads margin-left from the parent's style; when it is absent the value is extracted from the
     * margin shorthand by parseMarginValue. Any exception, including a parent that is not an
     * HtmlElement, gives 0. The other three margin getters follow the same pattern for their side.
     */
    public int getMarginLeft() {
        try {
            // adjust for current style
            String left = ((HtmlElement) getParent()).getStyleProperty("margin-left");
            if (left == null) {
                return HtmlRenderUtil.parseMarginValue(((HtmlElement) getParent()).getStyleProperty("margin"),
                        "margin-left");
            }
            return HtmlRenderUtil.parseFontSize(left);
        } catch (Exception x) {
            return 0;
        }
    }

    public int getMarginRight() {
        try {
            // adjust for current style
            String right = ((HtmlElement) getParent()).getStyleProperty("margin-right");
            if (right == null) {
                return HtmlRenderUtil.parseMarginValue(((HtmlElement) getParent()).getStyleProperty("margin"),
                        "margin-right");
            }
            return HtmlRenderUtil.parseFontSize(right);
        } catch (Exception x) {
            return 0;
        }
    }

    public int getMarginTop() {
        try {
            // adjust for current style
            String top = ((HtmlElement) getParent()).getStyleProperty("margin-top");
            if (top == null) {
                return HtmlRenderUtil.parseMarginValue(((HtmlElement) getParent()).getStyleProperty("margin"),
                        "margin-top");
            }
            return HtmlRenderUtil.parseFontSize(top);
        } catch (Exception x) {
            return 0;
        }
    }

    public int getMarginBottom() {
        try {
            // adjust for current style
            String bottom = ((HtmlElement) getParent()).getStyleProperty("margin-bottom");
            if (bottom == null) {
                return HtmlRenderUtil.parseMarginValue(((HtmlElement) getParent()).getStyleProperty("margin"),
                        "margin-bottom");
            }
            return HtmlRenderUtil.parseFontSize(bottom);
        } catch (Exception x) {
            return 0;
        }
    }

    /**
     * Unlike setBorder, zero is treated like a negative value and removes the attribute; setWidth
     * does the same.
     */
    public void setHeight(int height) {
        if (height > 0) {
            setAttribute("height", "" + height);
        } else {
            setAttribute("height", null);
        }
    }

    /**
     * Without a parseable height attribute the loaded image's own height is used, which AWT
     * reports as -1 while still unknown; with no image the result is 0.
     */
    public int getHeight() {
        try {
            return Integer.parseInt(getAttribute("height"));
        } catch (Exception x) {
            // fall back to the image size if not specified
            if (image == null) {
                return 0;
            } else {
                return image.getHeight(null);
            }
        }
    }

    public void setWidth(int width) {
        if (width > 0) {
            setAttribute("width", "" + width);
        } else {
            setAttribute("width", null);
        }
    }

    public int getWidth() {
        try {
            return Integer.parseInt(getAttribute("width"));
        } catch (Exception x) {
            // fall back to the image size if not specified
            if (image == null) {
                return 0;
            } else {
                return image.getWidth(null);
            }
        }
    }

    public void setSrc(String attrs) {
        setAttribute("src", attrs);
    }

    public String getSrc() {
        return getAttribute("src");
    }

    public boolean isShowImage() {
        return showImage;
    }

    public void setShowImage(boolean show) {
        showImage = show;
    }

    public void unlink() {
        image = null;
    }

    /**
     * Calls Image.flush, so an image must be present; unlink sets the field to null.
     */
    public void flushImage() {
        image.flush();
    }

    /**
     * When the parent element has no img ancestor its own attribute names are returned; otherwise
     * the names come from the img element found by findNextSibling. Every attribute accessor below
     * makes this same choice.
     */
    public Enumeration getAttributeNames() {
        if (!((HtmlElement) getParent()).hasAncestor("img")) {
            return ((HtmlElement) getParent()).getAttributes().getAttributeNames();
        }
        return ((HtmlElement) ((HtmlElement) getParent()).findNextSibling("img")).getAttributes().
                getAttributeNames();
    }

    /**
     * Same routing as getAttributeNames but keyed on an a ancestor, giving the link's attribute
     * names.
     */
    public Enumeration getAnchorAttributes() {
        if (!((HtmlElement) getParent()).hasAncestor("a")) {
            return ((HtmlElement) getParent()).getAttributes().getAttributeNames();
        }
        return ((HtmlElement) ((HtmlElement) getParent()).findNextSibling("a")).getAttributes().
                getAttributeNames();
    }

    public void setAttributes(Hashtable attributes) {
        if (!((HtmlElement) getParent()).hasAncestor("img")) {
            ((HtmlElement) getParent()).getAttributes().setAttributes(attributes);
        } else {
            ((HtmlElement) ((HtmlElement) getParent()).findNextSibling("img")).getAttributes().setAttributes(
                    attributes);
        }
    }

    public void setAnchorAttributes(Hashtable attributes) {
        if (!((HtmlElement) getParent()).hasAncestor("a")) {
            ((HtmlElement) getParent()).getAttributes().setAttributes(attributes);
        } else {
            ((HtmlElement) ((HtmlElement) getParent()).findNextSibling("a")).getAttributes().setAttributes(
                    attributes);
        }
    }

    public String getAttribute(String name) {
        if (!((HtmlElement) getParent()).hasAncestor("img")) {
            return ((HtmlElement) getParent()).getAttributes().getAttribute(name);
        }
        return ((HtmlElement) ((HtmlElement) getParent()).findNextSibling("img")).getAttributes().getAttribute(
                name);
    }

    /**
     * After the write, a name equal to align in any case also updates the cached alignment field;
     * name must not be null here.
     */
    public void setAttribute(String name, String value) {
        if (!((HtmlElement) getParent()).hasAncestor("img")) {
            ((HtmlElement) getParent()).getAttributes().setAttribute(name, value);
        } else {
            ((HtmlElement) ((HtmlElement) getParent()).findNextSibling("img")).getAttributes().setAttribute(name,
                    value);
        }

        if (name.equalsIgnoreCase("align")) {
            applyAlign(value);
        }
    }

    public void setAnchorAttribute(String name, String value) {
        if (!((HtmlElement) getParent()).hasAncestor("a")) {
            ((HtmlElement) getParent()).getAttributes().setAttribute(name, value);
        } else {
            ((HtmlElement) ((HtmlElement) getParent()).findNextSibling("a")).getAttributes().setAttribute(name,
                    value);
        }
    }

    public String getLinkAttribute(String name) {
        if (!((HtmlElement) getParent()).hasAncestor("a")) {
            return ((HtmlElement) getParent()).getAttributes().getAttribute(name);
        }
        return ((HtmlElement) ((HtmlElement) getParent()).findNextSibling("a")).getAttributes().getAttribute(
                name);
    }

    /**
     * Returns the element the attribute accessors work on: the parent itself, or its next img
     * sibling when it has an img ancestor.
     */
    public HtmlElement getImageNode() {
        if (!((HtmlElement) getParent()).hasAncestor("img")) {
            return (HtmlElement) getParent();
        }
        return (HtmlElement) ((HtmlElement) getParent()).findNextSibling("img");
    }

    public void setAlign(String align) {
        setAttribute("align", align);
        applyAlign(align);
    }

    /**
     * Maps align text ignoring case: left gives ALIGN_LEFT, right gives ALIGN_RIGHT, and null or
     * anything else, such as center, gives ALIGN_NONE.
     */
    private void applyAlign(String align) {
        if (align == null) {
            alignment = ALIGN_NONE;
        } else if (align.equalsIgnoreCase("left")) {
            alignment = ALIGN_LEFT;
        } else if (align.equalsIgnoreCase("right")) {
            alignment = ALIGN_RIGHT;
        } else {
            alignment = ALIGN_NONE;
        }
    }

    /**
     * Precedence: a non-empty align attribute wins; without one, the override style's float is
     * used when an override style exists, else the float of the element's style. Example: no
     * align, no override style and float left give ALIGN_LEFT; an override style with no float
     * gives ALIGN_NONE.
     */
    public int getAlignment() {
        final HtmlElement image = getImageNode();

        String align;
        align = image.getAttributes().getAttribute("align");
        if ((align != null) && (align.length() > 0)) {
            applyAlign(align);
        } else {
            if (image.getOverrideStyle() == null) {
                align = image.getStyle().getAttribute("float");
                if ((align != null) && (align.length() > 0)) {
                    applyAlign(align);
                } else {
                    alignment = ALIGN_NONE;
                }
            } else {
                applyAlign(image.getOverrideStyle().getAttribute("float"));
                return alignment;
            }
        }

        return alignment;
    }

    public Image getPreview() {
        return preview;
    }

    public void setPreview(Image previewIcon) {
        preview = previewIcon;
    }

    public boolean isFloating() {
        // The field is refreshed first because alignment may still be ALIGN_UNSET or stale after
        // the image's style changed.
        getAlignment(); // calculate first!!!
        return (alignment == ALIGN_LEFT) || (alignment == ALIGN_RIGHT);
    }
}
