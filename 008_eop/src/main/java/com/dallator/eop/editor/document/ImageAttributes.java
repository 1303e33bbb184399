package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.dom.TreeNode2;

import java.awt.Color;
import java.awt.Image;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A generic <code>ImageElement</code> that may be aligned and specifies the
 * attributes for this element.
 *
 */
public interface ImageAttributes {

    /**
     * Alignment value for left floating images.
     */
    public final static int ALIGN_LEFT = 1;

    /**
     * Alignment value for right floating images.
     */
    public final static int ALIGN_RIGHT = 2;

    /**
     * Alignment value for images without special alignment.
     */
    public final static int ALIGN_NONE = 3;

    /**
     * Alignment value <code>ALIGN_TOP</code>.
     */
    public final static int ALIGN_TOP = 4;

    /**
     * Sets the image of this <code>ImageElement</code>.
     *
     * @param image <code>Image</code> to be set for this
     *                    <code>ImageElement</code>
     */
    public void setImage(Image image);

    /**
     * Returns the image of this <code>ImageElement</code>.
     *
     * @return the image
     */
    public Image getImage();

    /**
     * Alt, src, width, height and border are kept as attributes of the image node. They are read
     * and written through getAttribute and setAttribute.
     */
    public void setAlt(String alt);

    public String getAlt();

    /**
     * Sets the border of this <code>ImageElement</code> to the given integer
     * value.
     *
     * @param border the border width in pixels
     */
    public void setBorder(int border);

    /**
     * Returns the border of this <code>ImageElement</code>.
     *
     * @return the border width in pixels
     */
    public int getBorder();

    /**
     * In ImageElement2, each side colour falls back to the general border colour. The result is
     * null when nothing is set or parsing fails.
     */
    public Color getBorderColor();
    public Color getBorderLeftColor();
    public Color getBorderRightColor();
    public Color getBorderTopColor();
    public Color getBorderBottomColor();

    /**
     * In pixels. ImageElement2 prefers the side longhand over the margin shorthand and returns 0
     * when unset or unparseable.
     */
    public int getMarginLeft();
    public int getMarginRight();
    public int getMarginTop();
    public int getMarginBottom();

    /**
     * Read from the hspace and vspace attributes; 0 when missing or not an integer.
     */
    public int getHspace();
    public int getVspace();


    /**
     * Sets the height of this <code>ImageElement</code> to the given integer
     * value.
     *
     * @param height the height in pixels
     */
    public void setHeight(int height);

    /**
     * Returns the height of this <code>ImageElement</code>.
     *
     * @return the height in pixels
     */
    public int getHeight();

    /**
     * Sets the width of this <code>ImageElement</code> to the given integer
     * value.
     *
     * @param width the width in pixels
     */
    public void setWidth(int width);

    /**
     * Returns the width of this <code>ImageElement</code>.
     *
     * @return the width in pixels
     */
    public int getWidth();

    /**
     * Sets the source <code>URL</code> of this <code>ImageElement</code> to
     * the given one.
     *
     * @param src the <code>URL</code> of the containing document
     */
    public void setSource(URL src);

    /**
     * The raw src attribute. This is separate from getSource, which is the URL of the containing
     * document; when an image is resized, src is resolved against a base URL.
     */
    public void setSrc(String src);

    public String getSrc();

    /**
     * Returns the source document <code>URL</code> this element was
     * contained in.
     *
     * @return the <code>URL</code> for the source of this
     *             <code>ImageElement</code>
     */
    public URL getSource();

    /**
     * Returns whether this <code>ImageElement</code> is visible.
     *
     * @return true if the <code>ImageElement</code> is visible,
     *             false otherwise
     */
    public boolean isVisible();

    /**
     * Sets the visibility flag to the given boolean value.
     *
     * @param visible the value to set the visibility flag to
     */
    public void setVisible(boolean visible);

    /**
     * Discards the image of this <code>ImageElement</code>.
     */
    public void reset();

    /**
     * Flushes the resources held by the image.
     */
    public void flushImage();

    /**
     * Returns an alignment value for this <code>ImageElement</code>.
     *
     * @return <code>ALIGN_LEFT</code> if aligned left,
     *             <code>ALIGN_RIGHT</code> if aligned right,
     *             <code>ALIGN_NONE</code> if no special alignment
     *             applies
     */

    public int getAlignment();

    /**
     * Sets the alignment value of this <code>ImageElement</code>.
     *
     * @param style the symbolic name for the alignment, e.g. "left" or
     * "right"
     */
    public void setAlign(String style);

    /**
     * Returns the currently cached image that is not in use in editing.
     *
     * @return the cached image
     */
    public Image getCachedImage();

    /**
     * Sets the currently cached image to the given image.
     *
     * @param cachedImage the image to cache
     */
    public void setCachedImage(Image cachedImage);

    /**
     * Returns whether this <code>ImageElement</code> is floating.
     *
     * @return true if this <code>ImageElement</code> is ALIGN_LEFT or
     *             ALIGN_RIGHT
     */
    public boolean isFloating();

    /**
     * Returns the names of all attributes of this element.
     *
     * @return <code>Enumeration</code> of all attribute names
     */
    public Enumeration getAttributeNames();

    /**
     * Sets a <code>Hashtable</code> that specifies the attributes for this
     * element.
     *
     * @param attributes <code>Hashtable</code> that specifies all set
     *                    attributes for this element
     */
    public void setAttributes(Hashtable attributes);

    /**
     * Returns the value for a key from the attribute set of this image node.
     *
     * @param name the name of the attribute to return
     *
     * @return the value for the given name, null if none is set.
     */
    public String getAttribute(String name);

    /**
     * In ImageElement2, writing "align" (any case) also updates the stored alignment. A null value
     * then means ALIGN_NONE.
     */
    public void setAttribute(String name, String value);

    /**
     * Returns the node of this element.
     *
     * @return the node of the element
     */
    public TreeNode2 getNode();

    /**
     * When set, a resize scales this image in memory instead of reloading it from src.
     */
    public void setScaledSource(Image scaledSource) ;

    public Image getScaledSource();
}
