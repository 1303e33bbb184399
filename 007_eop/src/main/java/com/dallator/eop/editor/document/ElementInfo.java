package com.dallator.eop.editor.document;

/**
 * Collect all relevant data about an element.
 */
public class ElementInfo {
    /**
     * A plain value holder. The fields are package-private with getters only, so outside this
     * package the values are fixed after construction.
     */
    int startIndex;
    int endIndex;

    String label;
    String id;
    String alt;
    String target;

    String src;
    String width;
    String align;
    String color;
    String height;

    /**
     * Initialize the members of this class
     *
     * @param label   The name of the element
     * @param id The ID of the element
     * @param startIndex The beginning index of the element
     * @param endIndex The end index of the element
     * @param alt Any element can have has an alt attribute. This contains it
     * @param target Any element can have a target attribute. This contains it
     * @param src Any element can have an src attribute (usually an image). This contains it
     * @param width Any element can have a width attribute (usually an image). This contains it
     * @param height Any element can have a height attribute. This contains it
     * @param align Any element can have an align attribute. This contains it
     * @param color Any element can have color attribute. This contains it
     */
    public ElementInfo(String label, String id, int startIndex, int endIndex, String alt, String target, String src, String width, String height, String align, String color) {
    // The indices are stored as given; nothing checks that startIndex <= endIndex.
    this.startIndex = startIndex;
        this.endIndex = endIndex;

        // label, alt and target are copied into new String objects, and null stays null. The other
        // fields keep the caller's references. Strings are immutable, so the values cannot change
        // either way.
        this.label = (label != null) ? new String(label) : null;
        this.id = id;
        this.alt = (alt != null) ? new String(alt) : null;
        this.target = (target != null) ? new String(target) : null;

        // The parameters run src, width, height, align, color, which differs from the field order.
        // Match arguments to parameters, not to the field list. The size values are raw strings,
        // not parsed numbers.
        this.src = src;
        this.width = width;
        this.height = height;
        this.align = align;
        this.color = color;
    }

    /**
     * Get the label of the element
     *
     * @return The label of the element
     */
    public String getLabel() {
        return label;
    }

    /**
     * Get the ID of the element
     *
     * @return The ID of the element
     */
    public String getId() {
        return id;
    }

    /**
     * Get the start index of the element
     *
     * @return The start index of the element
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Get the alt text of the element
     *
     * @return The alt text of the element
     */
    public String getAlt() {
        return alt;
    }

    /**
     * Get the end index of the element
     *
     * @return The end index of the element
     */
    public int getEndIndex() {
        return endIndex;
    }

    /**
     * Get the target of the element
     *
     * @return The target of the element
     */
    public String getTarget() {
        return target;
    }

    /**
     * Get the src attribute of the element
     *
     * @return The src attribute of the element
     */
    public String getSrc() {
        return src;
    }

    /**
     * Get the width of the element
     *
     * @return The width of the element
     */
    public String getWidth() {
        return width;
    }

    /**
     * Get the align attribute of the element
     *
     * @return The align attribute of the element
     */
    public String getAlign() {
        return align;
    }

    /**
     * Get the color of the element
     *
     * @return The color of the element
     */
    public String getColor() {
        return color;
    }

    /**
     * Get the height of the element
     *
     * @return The height of the element
     */
    public String getHeight() {
        return height;
    }
}
