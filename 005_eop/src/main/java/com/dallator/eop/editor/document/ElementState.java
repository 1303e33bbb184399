/*
 * Declares the state that one HTML element keeps for display: an image and a scaled copy, alt
 * text, a source held both as a URL and as a raw src string, width and height, border width and
 * per-side border colors, margins, hspace and vspace, visibility and a frame count. Beside these
 * typed accessors sits a string key/value store, filled one entry at a time by put, in bulk by
 * setAll or applyAttributes, and listed by keys. getNode ties the state back to its Node2.
 */
package com.dallator.eop.editor.document;

/**
 * Interface representing the state of an HTML element.
 */
public interface ElementState {

    public abstract void setImage(java.awt.Image newImage);

    public abstract java.awt.Image getImage();

    public abstract void setAlt(String newAlt);

    public abstract String getAlt();

    public abstract void setBorder(int border);

    public abstract int getBorderWidth();

    public abstract java.awt.Color getBorderColor();

    public abstract java.awt.Color getBorderLeftColor();

    public abstract java.awt.Color getBorderRightColor();

    public abstract java.awt.Color getBorderTopColor();

    public abstract java.awt.Color getBorderBottomColor();

    public abstract int getMarginLeft();

    public abstract int getMarginRight();

    public abstract int getMarginTop();

    public abstract int getMarginBottom();

    public abstract int getHspace();

    public abstract int getVspace();

    public abstract void setHeight(int newHeight);

    public abstract int getHeight();

    public abstract void setWidth(int newWidth);

    public abstract int getWidth();

    /**
     * The URL and the src string have separate setters, and nothing here keeps the two in step.
     */
    public abstract void setSourceUrl(java.net.URL newURL);

    public abstract void setSrc(String src);
    public abstract String getSrc();

    public abstract java.net.URL getSourceUrl();

    public abstract boolean isVisible();

    public abstract void setVisible(boolean show);

    public abstract void reset();

    public abstract void flush();

    public abstract java.util.Enumeration keys();

    public abstract void setAll(java.util.Hashtable attrs);

    public abstract String get(String key);

    public abstract void put(String key, String value);

    public abstract void applyAttributes(java.util.Hashtable table);

    public abstract com.dallator.eop.editor.document.html.Node2 getNode();

    public abstract void setScaledImage(java.awt.Image image);

    public abstract java.awt.Image getScaledImage();

    /**
     * Outer width and height are declared apart from getWidth and getHeight; how borders, margins
     * or spacing enter them is left to each implementation.
     */
    public abstract int getOuterWidth();

    public abstract int getOuterHeight();


    public void setFrameCount(int count);

    public int getFrameCount();

}
