package com.dallator.eop.editor.document;

import java.awt.Image;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Interface ImageData
 *
 */
public interface ImageData {

    /**
     * Alignment codes. In ImageElement only left and right count as floating, while ALIGN_NONE
     * covers null, empty and unrecognised values. getAlignment never returns ALIGN_UNSET, since
     * each of its branches assigns one of the other three.
     */
    int ALIGN_LEFT = 1;
    int ALIGN_RIGHT = 2;
    int ALIGN_NONE = 3;
    /**
     * The starting value before any alignment has been resolved; it must stay distinct from the
     * three resolved codes.
     */
    int ALIGN_UNSET = 4;

    /**
     * Sets the image
     *
     * @param image Image
     */
    void setImage(Image image);

    /**
     * Returns the image
     *
     * @return Image
     */
    Image getImage();

    /**
     * Sets the alt text
     *
     * @param alt String
     */
    void setAlt(String alt);

    /**
     * Gets the alt text
     *
     * @return String
     */
    String getAlt();

    /**
     * Sets the border width
     *
     * @param border int
     */
    void setBorder(int border);

    /**
     * Gets the border width
     *
     * @return int
     */
    int getBorder();

    /**
     * Gets the left margin
     *
     * @return int
     */
    int getMarginLeft();

    /**
     * Gets the right margin
     *
     * @return int
     */
    int getMarginRight();

    /**
     * Gets the top margin
     *
     * @return int
     */
    int getMarginTop();

    /**
     * Gets the bottom margin
     *
     * @return int
     */
    int getMarginBottom();

    /**
     * Sets the height
     *
     * @param height int
     */
    void setHeight(int height);

    /**
     * Gets the height
     *
     * @return int
     */
    int getHeight();

    /**
     * Sets the width
     *
     * @param width int
     */
    void setWidth(int width);

    /**
     * Gets the width
     *
     * @return int
     */
    int getWidth();

    /**
     * Sets the image path
     *
     * @param src String
     */
    void setSrc(String src);

    /**
     * Gets the image path
     *
     * @return String
     */
    String getSrc();

    /**
     * Gets the original image url
     *
     * @return URL
     */
    URL getSourceUrl();

    /**
     * @param show boolean
     */
    void setShowImage(boolean show);

    /**
     * @return boolean
     */
    boolean isShowImage();

    /**
     * unlink
     */
    void unlink();

    /**
     * flushImage
     */
    void flushImage();

    /**
     * getAlignment
     *
     * @return int
     */
    int getAlignment();

    /**
     * setAlign
     *
     * @param align String
     */
    void setAlign(String align);

    /**
     * getPreview
     *
     * @return Image
     */
    Image getPreview();

    /**
     * setPreview
     *
     * @param preview Image
     */
    void setPreview(Image preview);

    /**
     * isFloating
     *
     * @return boolean
     */
    boolean isFloating();

    /**
     * getAttributeNames
     *
     * @return Enumeration
     */
    Enumeration getAttributeNames();

    /**
     * setAttributes
     *
     * @param attributes Hashtable
     */
    void setAttributes(Hashtable attributes);

    /**
     * getAttribute
     */
    String getAttribute(String name);

    /**
     * setAttribute
     */
    void setAttribute(String name, String value);


}
