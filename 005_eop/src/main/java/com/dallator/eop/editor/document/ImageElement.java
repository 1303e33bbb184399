package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.Resizable;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.Node2;
import com.dallator.eop.editor.document.style.AttributeSet2;
import com.dallator.eop.editor.css.ContentLoader;
import com.dallator.eop.editor.parser.UrlUtil;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.ImageFactory;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.PlaceholderImage;
import com.dallator.eop.editor.view.ViewFactory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A token that represents an inline image; its attributes are kept on the
 * corresponding IMG element.
 */
public class ImageElement
        extends Token
        implements PropertyStore, ElementState, Resizable, ImageContent, Selectable {
    /** The actual image object */
    protected Image image;

    /** Some icon which is use instead of the actual icon */
    protected Image placeholderImage;

    /** A scaled version of the original image */
    protected Image scaledImage;

    /** The alignment of the image: left, right, none or default */
    protected int alignment = ALIGN_DEFAULT;

    /** The url where the image comes from */
    protected URL sourceUrl;

    /** true while the image is visible */
    boolean visible = true;

    /** The view that displays this image */
    ImageView imageView = null;

    /** The number of frames */
    int frameCount = -1;

    /**
     * Constructor
     *
     * @param image
     *            The image that this token represents
     * @param parent
     *            The parent of this token
     */
    public ImageElement(final Image image, final Node2 parent) {
        // The token's character is a space; this constructor sets no attributes and no
        // placeholder, and the alignment stays ALIGN_DEFAULT.
        super( ' ', parent );
        this.image = image;
    }

    /**
     * Constructor
     *
     * @param image
     *            The image object
     * @param parent
     *            The parent of this object
     * @param sourceUrl
     *            The url where the image comes from
     * @param src
     *            The source as a string
     * @param width
     *            The width
     * @param height
     *            the height
     * @param alt
     *            The alternate text
     * @param border
     *            The border width
     * @param cache
     *            The icon cache
     */
    public ImageElement(final Image image, final Node2 parent,
                        final URL sourceUrl,
                        final String src, final int width, final int height,
                        final String alt, final int border, final IconCache cache) {
        // Passing a null align skips setAlign, so the alignment stays ALIGN_DEFAULT until
        // getAlignment() resolves it.
        this( image, parent, sourceUrl, src, width, height, alt, border, null, cache );
    }

    /**
     * Constructor
     *
     * @param image
     *            The image object
     * @param parent
     *            The parent of this object
     * @param sourceUrl
     *            The url where the image comes from
     * @param src
     *            The source as a string
     * @param width
     *            The width
     * @param height
     *            the height
     * @param alt
     *            The alternate text
     * @param border
     *            The border width
     * @param align
     *            The alignment (left, right)
     * @param cache
     *            The icon cache
     */
    public ImageElement(final Image image, final Node2 parent,
                        final URL sourceUrl,
                        final String src, final int width, final int height,
                        final String alt, final int border, final String align, final IconCache cache) {
        // Every setter below writes through put() into the parent's attribute store, so the parent
        // must already be an Element2 here.
        super( ' ', parent );
        this.image = image;
        this.sourceUrl = sourceUrl;
        setSrc( src );
        setAlt( alt );
        setWidth( width );
        setHeight( height );
        setBorder( border );
        // Without an align argument no "align" attribute is written and the alignment stays
        // ALIGN_DEFAULT.
        if (align != null) {
            setAlign( align );
        }
        // Without a cache the placeholder stays null until setPlaceholderImage() is called.
        if (cache != null) {
            placeholderImage = cache.getWholeIcon();
        }
    }

    /**
     * Get the constant node kind: {@link NodeKind#IMAGE}
     *
     * @return {@link NodeKind#IMAGE}
     */
    public NodeKind getNodeKind() {
        return NodeKind.IMAGE;
    }

    /**
     * Set the source url
     *
     * @param sourceUrl
     *            The url
     */
    public void setSourceUrl(final URL sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    /**
     * Set the source url
     *
     * @param sourceUrl
     *            The url
     */
    public void setUrl(final URL sourceUrl) {
        setSourceUrl( sourceUrl );
    }

    /**
     * Get the source url
     *
     * @return The source url
     */
    public URL getSourceUrl() {
        return sourceUrl;
    }

    /**
     * Get the source url
     *
     * @return The source url
     */
    public URL getUrl() {
        return getSourceUrl();
    }

    /**
     * Set the image object
     *
     * @param image
     *            The image
     */
    public void setImage(final Image image) {
        this.image = image;
    }

    /**
     * Get the image object
     *
     * @return The image
     */
    public Image getImage() {
        return image;
    }

    /**
     * Set the alt attribute
     *
     * @param alt
     *            The alt string
     */
    public void setAlt(final String alt) {
        put( "alt", alt );
    }

    /**
     * Get the alt attribute
     *
     * @return The alt string
     */
    public String getAlt() {
        return get( "alt" );
    }

    /**
     * Set the border width
     *
     * @param border
     *            The border width
     */
    public void setBorder(final int border) {
        // A border of 0 is stored as "0", which keeps an explicit zero border; only a negative
        // value removes the attribute.
        if (border >= 0) {
            put( "border", "" + border );
        } else
            put( "border",null);
    }

    /**
     * Get the border width (0 if there is no border)
     *
     * @return The border width
     */
    public int getBorderWidth() {
        // Lookup order is the border attribute, then the CSS border-width, then ImageFactory's
        // border property, which is returned as is without parsing.
        String borderWidth = get( "border" );
        int result;
        if (borderWidth == null) {
            //  try to get a width from css
            borderWidth = ((Element2) parent).getStyleValue( "border-width" );

            // The ImageFactory lookup is reached only when the CSS value is also null; a CSS value
            // that is present but cannot be parsed gives 0 instead.
            if ((borderWidth == null)) {
                final Integer w = (Integer) ImageFactory.getBorderProperty( "width", (Element2) parent );

                if (w != null) {
                    return w.intValue();
                }
            }
        }

        try {
            if (borderWidth == null) {
                result = 0;
            } else {
                // Only a plain integer parses, so a value such as "2px" or "thin" gives 0.
                result = Integer.parseInt( borderWidth );
            }
        }
        catch (final Exception fatalException) {
            result = 0;
        }

        return result;
    }

    /**
     * Get the margin-left of this image
     *
     * @return Margin-left
     */
    public int getMarginLeft() {
        int result;

        try {
            // The side property wins over the "margin" shorthand; any parse failure, or a parent
            // that is not an Element2, gives 0. The other three margin getters follow the same
            // rule.
            String marginLeftString = ((Element2) this.getParent()).getStyleValue( "margin-left" );
            if (marginLeftString == null)
                result = ImageFactory.parseMargin( ((Element2) this.getParent()).getStyleValue( "margin" ), "margin-left" );
            else
                result = ImageFactory.parseLength( marginLeftString );
        }
        catch (Exception fatalException) {
            result = 0;
        }

        return result;
    }

    /**
     * Get the margin right of this image
     *
     * @return Margin right
     */
    public int getMarginRight() {
        int result;

        try {
            String marginRightString = ((Element2) this.getParent()).getStyleValue( "margin-right" );
            if (marginRightString == null)
                result = ImageFactory.parseMargin( ((Element2) this.getParent()).getStyleValue( "margin" ), "margin-right" );
            else
                result = ImageFactory.parseLength( marginRightString );
        }
        catch (Exception fatalException) {
            result = 0;
        }

        return result;
    }

    /**
     * Get the margin top of this image
     *
     * @return The margin top
     */
    public int getMarginTop() {
        int result;

        try {
            String marginTopString = ((Element2) this.getParent()).getStyleValue( "margin-top" );
            if (marginTopString == null)
                result = ImageFactory.parseMargin( ((Element2) this.getParent()).getStyleValue( "margin" ), "margin-top" );
            else
                result = ImageFactory.parseLength( marginTopString );
        }
        catch (Exception fatalException) {
            result = 0;
        }

        return result;
    }

    /**
     * Get the margin bottom of this image
     *
     * @return The margin bottom
     */
    public int getMarginBottom() {
        int result;

        try {
            String marginBottomString = ((Element2) this.getParent()).getStyleValue( "margin-bottom" );
            if (marginBottomString == null)
                result = ImageFactory.parseMargin( ((Element2) this.getParent()).getStyleValue( "margin" ), "margin-bottom" );
            else
                result = ImageFactory.parseLength( marginBottomString );
        }
        catch (Exception fatalException) {
            result = 0;
        }

        return result;
    }

    /**
     * Set the height
     *
     * @param height
     *            The height
     */
    public void setHeight(final int height) {
        // Zero or a negative height removes the attribute, so the size falls back to the scaled
        // image.
        if (height > 0) {
            put( "height", "" + height );
        } else
            put( "height",null);
    }

    /**
     * Get The height
     *
     * @return The height
     */
    public int getHeight() {
        try {
            // A missing or non-numeric attribute falls back to the scaled image height, then to 0.
            // AWT returns -1 while the image height is still unknown.
            return Integer.parseInt( get( "height" ) );
        }
        catch (final Exception fatalException) {
            if (scaledImage == null) {
                return 0;
            }
            return scaledImage.getHeight( null );
        }
    }

    /**
     * Set the width
     *
     * @param width
     *            The width
     */
    public void setWidth(final int width) {
        if (width > 0) {
            put( "width", "" + width );
        } else
            put( "width",null);
    }

    /**
     * Get the width
     *
     * @return The width
     */
    public int getWidth() {
        try {
            // Same fallback as getHeight(): attribute, then scaled image width, then 0.
            return Integer.parseInt( get( "width" ) );
        }
        catch (final Exception fatalException) {

            // try to get the width from the scaled image
            if (scaledImage == null) {
                return 0;
            }
            return scaledImage.getWidth( null );

        }

    }

    /**
     * Set the source attribute
     *
     * @param src
     *            The source
     */
    public void setSrc(final String src) {
        put( "src", src );
    }

    /**
     * Get the source attribute
     *
     * @return The source
     */
    public String getSrc() {
        return get( "src" );
    }

    /**
     * Get the source attribute
     *
     * @return The source
     */
    public String getSource() {
        return getSrc();
    }

    /**
     * @return true if the image is visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Set the visibility of this image to true or false
     *
     * @param visible
     *            The new visibility
     */
    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /**
     * Reset the image to null
     */
    public void reset() {
        image = null;
    }

    /**
     * Flush the image and the view
     */
    public void flush() {
        // image must be non-null here, so this is not meant to be called after reset(). The view
        // is disposed but the field keeps its reference.
        image.flush();
        if (placeholderImage != null) {
            placeholderImage.flush();
        }
        if (imageView != null) {
            imageView.dispose();
        }
    }

    /**
     * Overwrite the method from the PropertyStore interface to iterate over the
     * attributes of the corresponding IMG element.
     *
     * @return An enumeration of IMG attributes.
     */
    public Enumeration keys() {
        // When the parent holds a nested "img" element, all attributes live on that element,
        // otherwise on the parent itself. get, put, setAll, getAttributeHolder and getImageElement
        // all route this way, so they always see the same store.
        if (!((Element2) getParent()).hasElement( "img" )) {
            return ((Element2) getParent()).getAttributes().keys();
        } else {
            return ((Element2) getParent()).getElement( "img" ).getAttributes().keys();
        }
    }

    /**
     * Setting all attributes
     *
     * @param table
     *            The element attributes
     */
    public void setAll(final Hashtable table) {

        //  attributes contain a style property ?
        AttributeSet2 style = null;

        // The style string is parsed before the attributes are stored so that the parsed style can
        // be set on the same element as the attributes.
        if (hasStyle( table )) {
            style = parseStyle( (String) table.get( "style" ) );
        }

        if (!((Element2) getParent()).hasElement( "img" )) {
            ((Element2) getParent()).getAttributes().setAll( table );

            if (style != null) {
                ((Element2) getParent()).setStyle( style );
            }
        } else {

            //  set the attributes of the IMG element
            ((Element2) getParent()).getElement( "img" ).getAttributes().setAll( table );

            //  set the new style of the IMG element
            if (style != null) {
                ((Element2) getParent()).getElement( "img" ).setStyle( style );
            }
        }
    }

    /**
     * Does the element has a style element
     *
     * @param table
     *            The element attributes
     * @return True if a style exits
     */
    private boolean hasStyle(final Hashtable table) {
        return table.containsKey( "style" );
    }

    /**
     * Parse a style string
     *
     * @param styleString
     *            The style string
     * @return The parsed style
     */
    private AttributeSet2 parseStyle(final String styleString) {
        // A "style" key with a null value yields no style, and callers then leave the existing
        // style untouched.
        if (styleString == null) {
            return null;
        }
        final ContentLoader contentLoader = new ContentLoader();
        return contentLoader.parse( styleString, (byte) 1 );
    }

    /**
     * overwrite method from PropertyStore to take styles and property into
     * account
     *
     * @param key
     *            The key
     * @return The value
     */
    public String get(final String key) {
        if (!((Element2) getParent()).hasElement( "img" )) {
            return ((Element2) getParent()).getAttributes().get( key );
        } else {
            return ((Element2) getParent()).getElement( "img" ).getAttributes().get( key );
        }
    }

    /**
     * overwrite method from PropertyStore to take styles and property into
     * account
     *
     * @param key
     *            The key
     * @param value
     *            The value
     */
    public void put(final String key, final String value) {
        // attributes contain a style property ?
        AttributeSet2 style = null;

        // The key is matched without regard to case. A null style value removes the attribute but
        // does not reset the parsed style on the element.
        if (key.equalsIgnoreCase( "style" ) && (value != null)) {
            style = parseStyle( value );
        }

        if (!((Element2) getParent()).hasElement( "img" )) {
            ((Element2) getParent()).getAttributes().put( key, value );

            if (style != null) {
                ((Element2) getParent()).setStyle( style );
            }
        } else {
            ((Element2) getParent()).getElement( "img" ).getAttributes().put( key, value );

            // set the new style

            if (style != null) {
                ((Element2) getParent()).getElement( "img" ).setStyle( style );
            }
        }

        // This keeps the cached alignment field in step with the attribute, so setAlign() and the
        // constructors also refresh it through this path.
        if (key.equalsIgnoreCase( "align" )) {
            updateAlignment( value );
        }
    }

    /**
     * overwrite method from PropertyStore to take styles and property into
     * account
     *
     * @param attributeMap
     *            The attribute map
     */
    public void putAll(final Hashtable attributeMap) {

        String styleString = null;

        // attributes contain a style property ?
        if (hasStyle( attributeMap )) {
            styleString = (String) attributeMap.get( "style" );
            final AttributeSet2 style = parseStyle( styleString );
        }

        // The style parsed above is not used; applyAttributes() parses it again through
        // put("style", ...).
        applyAttributes( attributeMap );
    }

    /**
     * Clear the old style and set the given attributes and style
     *
     * @param attributeMap
     *            The attribute map
     */
    public void applyAttributes(final Hashtable attributeMap) {

        //  clear old style
        if (!((Element2) getParent()).hasElement( "img" )) {
            ((Element2) getParent()).setStyle( (AttributeSet2) null );
        } else {
            ((Element2) getParent()).getElement( "img" ).setStyle( (AttributeSet2) null );
        }

        // The old style has just been cleared, so the new style can only come from the map, which
        // is applied at the end.
        final PropertyStore attributeHolder = getAttributeHolder();

        //  set only new width or height if they are different from
        //  the current ones
        if (attributeHolder.get( "width" ) == null) {
            // Without an explicit width attribute, a new width equal to the current derived width
            // is dropped, so the natural size does not become an explicit attribute. For example,
            // with a scaled image 120 wide, "120" is removed and "150" is kept. This changes the
            // caller's map. A missing or non-numeric entry throws and is kept unchanged.
            try {
                final int newWidth = (new Integer( (String) attributeMap.get(
                        "width" ) )).intValue();

                if (newWidth == getWidth()) {
                    attributeMap.remove( "width" );
                }
            }
            catch (final Exception pe) {
            }
        }

        // Same rule for the height as for the width above.
        if (attributeHolder.get( "height" ) == null) {
            try {
                final int newHeight = (new Integer( (String) attributeMap.get(
                        "height" ) )).intValue();

                if (newHeight == getHeight()) {
                    attributeMap.remove( "height" );
                }
            }
            catch (final Exception pe) {
            }
        }

        //  set the attributes
        attributeHolder.putAll( attributeMap );

        //  set the new style, if one exists
        if (hasStyle( attributeMap )) {
            // This must come after putAll and after the style was cleared; put() parses the string
            // and sets the style on the attribute element.
            final String style = (String) attributeMap.get( "style" );
            put( "style", style );
        }
    }

    /**
     * Get a reference on the property store for this image element; the methods
     * {@link #put(String, String)} and {@link #get(String)} of this image element
     * use the same property store.
     *
     * @return A reference on the corresponding image element attribute store
     */
    public PropertyStore getAttributeHolder() {
        if (!((Element2) getParent()).hasElement( "img" )) {
            return ((Element2) getParent()).getAttributes();
        } else {
            return ((Element2) getParent()).getElement( "img" ).getAttributes();
        }
    }

    /**
     * Get the element that holds all the attributes for this image
     *
     * @return The holding element
     */
    public Element2 getImageElement() {
        if (!((Element2) getParent()).hasElement( "img" )) {

            return (Element2) getParent();
        } else {
            return ((Element2) getParent()).getElement( "img" );
        }
    }

    /**
     * Set the alignment of this image
     *
     * @param align
     *            The alignment string
     */
    @Override
    public void setAlign(final String align) {
        // put() already calls updateAlignment for the "align" key, so the second call has no
        // further effect.
        put( "align", align );
        updateAlignment( align );
    }

    /**
     * Update the alignment
     *
     * @param align
     *            The alignment string
     */
    private void updateAlignment(final String align) {
        // Only "left" and "right" (any case) float; null, "center", "none" and any other value
        // give ALIGN_NONE.
        if (align == null) {
            alignment = ALIGN_NONE;
        } else if (align.equalsIgnoreCase( "left" )) {
            alignment = ALIGN_LEFT;
        } else if (align.equalsIgnoreCase( "right" )) {
            alignment = ALIGN_RIGHT;
        } else {
            alignment = ALIGN_NONE;
        }
    }

    /**
     * Return the alignment of this image<br>
     * Query the HTML align attribute, first. If this is empty, query the
     * CSS float style. If this is empty, too, return ALIGN_NONE.
     *
     * @return The alignment as an integer
     */
    @Override
    public int getAlignment() {

        final Element2 element = getImageElement();
        String attr = null;

        // Recomputed on every call: a non-empty align attribute wins, and the cached field is
        // overwritten each time.
        if (((attr = element.getAttributes().get( "align" )) != null) && (attr.length() > 0)) {
            //  updates the aligment
            updateAlignment( attr );
        } else if (element.getStyle() == null) {
            // Without an own style, the computed float is used; an empty or missing float gives
            // ALIGN_NONE.
            if (((attr = element.getComputedStyle().get( "float" )) != null) && (attr.length() > 0)) {
                //  updates the aligment
                updateAlignment( attr );
            } else
                alignment = ALIGN_NONE;
        } else {
            // With an own style, only that style's float counts, and a missing float maps to
            // ALIGN_NONE through updateAlignment.
            updateAlignment( element.getStyle().get( "float" ) );
        }

        return alignment;
    }

    /**
     * Setting the placeholder image
     *
     * @param placeholderImage
     *            The placeholder image
     */
    @Override
    public void setPlaceholderImage(final Image placeholderImage) {
        this.placeholderImage = placeholderImage;
    }

    /**
     * Return the placeholder image
     *
     * @return The placehoder image
     */
    @Override
    public Image getPlaceholderImage() {
        return placeholderImage;
    }

    /**
     * Returns if the image can be displayed as floating image
     * @return True if the image is aligned left or right
     */
    @Override
    public boolean isFloating() {
        // This call refreshes the alignment field; reading the field alone could return
        // ALIGN_DEFAULT or a stale value.
        this.getAlignment();
        return ((alignment == ImageContent.ALIGN_LEFT) ||
                (alignment == ImageContent.ALIGN_RIGHT));
    }

    /**
     * Return the bordercolor of this image
     *
     * @return The border color
     */
    public Color getBorderColor() {
        Color c;
        // A CSS border-color takes precedence over ImageFactory's color; if parsing it throws, the
        // result is null and there is no fallback.
        String colorString = ((Element2) parent).getStyleValue( "border-color" );

        if (colorString == null) {
            final Object temp = ImageFactory.getBorderProperty( "color", (Element2) parent );

            if (temp != null) {
                c = (Color) temp;
            } else {
                c = null;
            }
        } else {
            c = null;
        }

        try {
            if (colorString != null) {
                c = ColorUtil.parseColor( colorString );
            }

            return c;
        }
        catch (final Exception fatalException) {
        }

        return null;
    }

    /**
     * Return the left border color of that image
     *
     * @return The left border color
     */
    public Color getBorderLeftColor() {
        Color c;
        // A side-specific color wins; only when it is absent is the general border color used. A
        // side value that fails to parse gives null, not the general color. The other three sides
        // follow the same rule.
        String colorString = ((Element2) parent).getStyleValue( "border-left-color" );

        if (colorString == null) {
            c = getBorderColor();
        } else {
            c = null;
        }

        try {
            if (colorString != null) {
                c = ColorUtil.parseColor( colorString );
            }

            return c;
        }
        catch (final Exception fatalException) {
        }

        return null;
    }

    /**
     * Return the right border color of this image
     *
     * @return The right border color of this image
     */
    public Color getBorderRightColor() {
        Color c;
        String colorString = ((Element2) parent).getStyleValue( "border-right-color" );

        if (colorString == null) {
            c = getBorderColor();
        } else {
            c = null;
        }

        try {
            if (colorString != null) {
                c = ColorUtil.parseColor( colorString );
            }

            return c;
        }
        catch (final Exception fatalException) {
        }

        return null;
    }

    /**
     * The the top border color of this image
     *
     * @return The top border color of this image
     */
    public Color getBorderTopColor() {
        Color c;
        String colorString = ((Element2) parent).getStyleValue( "border-top-color" );

        if (colorString == null) {
            c = getBorderColor();
        } else {
            c = null;
        }

        try {
            if (colorString != null) {
                c = ColorUtil.parseColor( colorString );
            }

            return c;
        }
        catch (final Exception fatalException) {
        }

        return null;
    }

    /**
     * Return the bottom border of this image
     *
     * @return The bottom border color of this image
     */
    public Color getBorderBottomColor() {
        Color c;
        String colorString = ((Element2) parent).getStyleValue( "border-bottom-color" );

        if (colorString == null) {
            c = getBorderColor();
        } else {
            c = null;
        }

        try {
            if (colorString != null) {
                c = ColorUtil.parseColor( colorString );
            }

            return c;
        }
        catch (final Exception fatalException) {
        }

        return null;
    }

    /**
     * Return the horizontal spacing of this image
     *
     * @return The horizontal spacing
     */
    public int getHspace() {
        int result = 0;
        // A missing or non-numeric hspace gives 0; vspace below is handled the same way.
        final String hspaceString = get( "hspace" );

        if (hspaceString != null) {
            try {
                result = Integer.parseInt( hspaceString );
            }
            catch (final Exception fatalException) {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Return the vertical spacing of this image
     *
     * @return The vertical spacing
     */
    public int getVspace() {
        int result = 0;
        final String vspaceString = get( "vspace" );

        if (vspaceString != null) {
            try {
                result = Integer.parseInt( vspaceString );
            }
            catch (final Exception fatalException) {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Return a string representation: the source string
     */
    public String toString() {
        // This reads the parent's own attributes, so with a nested IMG element it can differ from
        // getSrc().
        return ((Element2) parent).getAttributes().get( "src" );
    }

    /**
     * Attach a {@link ImageView} to this image
     *
     * @param xOffset
     *            The offset x
     * @param yOffset
     *            The offset y
     * @param bounds
     *            The bounds of the parent container
     * @param defaultViewFactory
     *            The view factory
     * @param context
     *            The document context
     */
    public void attachView(final int xOffset, final int yOffset, final Rectangle bounds,
                           final ViewFactory defaultViewFactory, final EditorContext context) {
        // The view is created once and reused on later attachments until detachView() drops it.
        if (imageView == null) {
            imageView = new ImageView( this );
        }
        imageView.attachView( xOffset, yOffset, bounds, defaultViewFactory, context );
    }

    /**
     * Paint this image
     *
     * @param g
     *            The graphic context to paint into
     */
    public void paintContent(final Graphics g) {
        // This and the other view-delegating methods need an attached view; between detachView()
        // and the next attachView() imageView is null.
        imageView.paintContent( g );
    }

    /**
     * Define the bounds in which the image will be painted
     *
     * @param bounds
     *            The bounds
     */
    public void layoutIn(final Rectangle bounds) {
        imageView.layoutIn( bounds );
    }

    /**
     * Return the bounds
     *
     * @return The bounds of this image
     */
    public Rectangle getBounds() {
        return imageView.getBounds();
    }

    /**
     * Detaching this image from its view
     *
     * @param g
     *            The graphic context of the parent container
     */
    public void detachView(final Graphics g) {
        // A second detach returns here, because the view has already been disposed and cleared.
        if (imageView == null) {
            return;
        }
        imageView.detachView( g );
        imageView.dispose();

        imageView = null;
    }

    /**
     * Painting this image at a specified position
     *
     * @param g
     *            The graphic context
     * @param position
     *            The position at which the image should be painted
     */
    public void paintAt(final Graphics g, final Point position) {
        imageView.paintAt( g, position );
    }

    /**
     * Painting the outline of this image
     *
     * @param g
     *            The graphic context
     */
    public void paintOutline(final Graphics g) {
        imageView.paintOutline( g );
    }

    /**
     * Setting the selection index
     *
     * @param selectionIndex
     *            The selection index
     */
    public void setSelectionIndex(final int selectionIndex) {
        imageView.setSelectionIndex( selectionIndex );
    }

    /**
     * Add the resize action; this is used for the undo action: storing the
     * previous image size
     *
     * @param context
     *            The document context
     */
    private void addResizeAction(final EditorContext context) {
        // The undo record must capture the size before resize() writes the new width and height.
        // The vector order is width attribute, height attribute, image pixel width, image pixel
        // height; "" stands for an absent attribute.
        String width = null;
        String height = null;
        final Vector values = new Vector();

        if ((width = get( "width" )) == null) {
            values.addElement( "" );
        } else {
            values.addElement( width );
        }

        if ((height = get( "height" )) == null) {
            values.addElement( "" );
        } else {
            values.addElement( height );
        }

        // These are the pixel sizes of the image as currently shown, which may differ from the
        // attributes.
        values.addElement( new Integer( image.getWidth( null ) ) );
        values.addElement( new Integer( image.getHeight( null ) ) );

        final UndoableEdit2 action = ElementFactory.createElement( 9,
                3, context, context.getCaret().getPosition(), 1, values );
        context.getUndoManager().addEdit( action );
        // createHandles() turns this edit state off again once the resize is complete.
        context.getEditState().setActive( true );
    }

    /**
     * Creates a selection of image handles after image resizing.
     *
     * @param context
     *            The document context
     * @return a selection object describing the selection state for the current
     *         view
     */
    private Selection createHandles(final EditorContext context) {
        // The selection covers exactly one position, the image token at the caret.
        context.getEditState().setActive( false );

        final int activeIndex = context.getCaret().getPosition();
        final Segment[] segments = context.getViewMap().getSegments( activeIndex, 1 );
        final Selection selection = new Selection( activeIndex, 1, segments,
                Selection.ROOT );
        selection.setData( getBounds() );

        return selection;
    }

    /**
     * Method for resizing this image with the mouse pointer
     *
     * @param g
     *            The graphic context
     * @param pointer
     *            The position of the mouse pointer
     * @param component
     *            The component the image is displayed in
     * @param context
     *            The activeDocument document context
     * @return A selection that describes the current image handles
     */
    public Selection resize(final Graphics g, final Point pointer,
                            final JComponent component,
                            final EditorContext context) {
        int[] size;
        // The undo entry is recorded first, then the new size is taken from the view and written
        // as width and height attributes.
        addResizeAction( context );

        size = imageView.getResizedSize( pointer );

        put( "width", Integer.toString( size[ 0 ] ) );
        put( "height", Integer.toString( size[ 1 ] ) );

        // Without a scaled image, the image is fetched again from src, resolved against the
        // document base URL, at the new size.
        if (scaledImage == null) {
            URL srcUrl;

            try {
                srcUrl = new URL( context.getBaseUrl(),
                        UrlUtil.normalize( get( "src" ) ) );

                final List images =
                        ImageLoader.fetchImageWithSize( context, srcUrl,
                                component, size[ 0 ], size[ 1 ] );
                // Entry 0 is checked and kept as the scaled image; entries 1 and 2 are read only
                // when entry 0 has a positive width and height.
                image = (Image) images.get( 0 );

                if ((image != null) && (image.getWidth( null ) > 0) &&
                        (image.getHeight( null ) > 0)) {
                    setScaledImage( image );

                    // image becomes entry 1, and entry 2 is read as the frame count.
                    image = (Image) images.get( 1 );
                    frameCount = ((Integer) images.get( 2 )).intValue();
                }
                // If the image fails to load, while being resized
                // it should not be kept as "image" for image display
                else {
                    // On a failed load the placeholder carries the alt text at the requested size,
                    // the scaled image is cleared, and the frame count is set to 0.
                    image = PlaceholderImage.create( component,
                            size[ 0 ], size[ 1 ],
                            getAlt() );
                    setScaledImage( (Image) null );
                    frameCount = 0;
                }
            }
            catch (final MalformedURLException fatalException) {
                // With a malformed src, image is not reassigned and the view gets the previous
                // image.
                fatalException.printStackTrace();
            }

        }
        //  image is already loaded
        else {
            // wait until the scaled instance has been fully created
            final MediaTracker mt = new MediaTracker( component );

            // Scaling always starts from scaledImage, never from the previous result, so repeated
            // resizes do not compound scaling loss.
            image = scaledImage.getScaledInstance( size[ 0 ],
                    size[ 1 ], Image.SCALE_DEFAULT );
            mt.addImage( image, 0 );

            try {
                // getScaledInstance produces pixels asynchronously; the tracker blocks until they
                // are ready, and an interrupt simply ends the wait.
                mt.waitForAll();
            }
            catch (final Exception e) { }
        }

        // The view must have the new image before the outline is painted and before the handles
        // take getBounds().
        imageView.setImage( image );
        imageView.paintOutline( g );
        imageView.setResizeContext( null, null, null, null );

        return createHandles( context );
    }

    /**
     * Does this select provide a resizable view
     *
     * @return True: The image is always resizable
     */
    public boolean isResizable() {
        return true;
    }

    /**
     * Returns true if the point is contained by the bounds of the image view
     *
     * @param p
     *            The point
     * @return True if the points belongs to this image
     */
    public boolean containsPoint(final Point p) {
        return imageView.containsPoint( p );
    }

    /**
     * Returns the handle at a given point.
     *
     * @param p
     *            the position to check for a handle
     * @return the handle at the given position as reported by the view
     */
    public int getHandleAt(final Point p) {
        return imageView.getHandleAt( p );
    }

    /**
     * Get the position for the given offset from the view
     *
     * @param offset
     *            The offset
     * @return The position
     */
    public int getPositionAt(final int offset) {
        return imageView.getPositionAt( offset );
    }

    /**
     * Get the selection bounds from the view
     *
     * @return The selection bounds
     */
    public Rectangle getSelectionBounds() {
        return imageView.getSelectionBounds();
    }

    /**
     * Setting the scaled image
     *
     * @param scaledImage
     *            The scaled image object
     */
    public void setScaledImage(final Image scaledImage) {
        this.scaledImage = scaledImage;
    }

    /**
     * Getting the scaled image
     *
     * @return The scaled image object
     */
    public Image getScaledImage() {
        return scaledImage;
    }

    /**
     * Images can always be moved
     *
     * @return <code>true</code>
     */
    public boolean isMovable() {
        return true;
    }

    /**
     * Get the representation of this element as a string, as provided by the view
     *
     * @return The text representation
     */
    public String getTextRepresentation() {
        return imageView.getTextRepresentation();
    }

    /**
     * Paint this image on the screen
     * @param g The graphics context to paint into
     * @param x The x location on the screen
     * @param y The y location on the screen
     */
    public void paintElement(Graphics g, int x, int y) {
        // Get all the attributes of this image
        int bw = getBorderWidth();
        // Painting uses the image's own pixel size, not the width and height attributes.
        int ml = getMarginLeft();
        int mt = getMarginTop();
        int vs = getVspace();
        int hs = getHspace();
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        CharStyle cs = (CharStyle) getValue();

        // If the image has a border, draw it
        if (bw > 0) {
            // A side without a border color falls back to the character style color.
            Color left = getBorderLeftColor();
            Color top = getBorderTopColor();
            Color right = getBorderRightColor();
            Color bottom = getBorderBottomColor();

            // Set the colors for all 4 frame sides
            if (left == null) left = cs.getColor();
            if (right == null) right = cs.getColor();
            if (top == null) top = cs.getColor();
            if (bottom == null) bottom = cs.getColor();

            // Compute start values
            int startX = ml + hs + x;
            // The border starts after the margin and the hspace; the image itself is drawn bw
            // further in on both axes.
            int startY = mt + vs + y;

            // Draw as many border lines as necessary
            for (int i = 0; i < bw; i++) {
                g.setColor(left);
                // Ring i is inset by i on every side. With bw 2, width 10, and x, margin and
                // hspace all 0, the left lines fall at x 0 and 1, the right lines at 13 and 12,
                // and the image starts at x 2.
                g.drawLine(startX + i, startY + i, startX + i, startY + height + 2 * bw - 1 - i);

                g.setColor(bottom);
                g.drawLine(startX + i, startY + height + 2 * bw - 1 - i, startX + width + 2 * bw - 1 - i, startY + height + 2 * bw - 1 - i);

                g.setColor(right);
                g.drawLine(startX + width + 2 * bw - 1 - i, startY + i, startX + width + 2 * bw - 1 - i, startY + height + 2 * bw - 1 - i);

                g.setColor(top);
                g.drawLine(startX + i, startY + i, startX + width + 2 * bw - 1 - i, startY + i);
            }
        }

        // Finally, draw the image itself
        g.drawImage(image, x + bw + ml + hs, y + bw + mt + vs, null);
    }

    /**
     * Get the width of this image, this includes borders, margins and spaces
     * @return The width
     */
    public int getOuterWidth() {
        // hspace counts on both sides, while paintElement offsets by it only once, so the trailing
        // space stays empty. Example: 100 + 2*1 + 5 + 5 + 2*3 = 118.
        return image.getWidth(null) +
                2 * getBorderWidth() +
                getMarginLeft() +
                getMarginRight() +
                2 * getHspace();
    }

    /**
     * Get the height of this image, this includes borders, margins and spaces
     * @return The height
     */
    public int getOuterHeight() {
        // Same sum as getOuterWidth() on the vertical axis, with vspace counted twice.
        return image.getHeight(null) +
                2 * getBorderWidth() +
                getMarginTop() +
                getMarginBottom() +
                2 * getVspace();
    }

    /**
     * Return the nesting level for this object: Images are on level 1
     * @return 1
     */
    public int getNestingLevel() {
        return 1;
    }

    /**
     * Does nothing for images
     */
    public void reset2() {
    }

    /**
     * Return the image source string
     * @return The src attribute
     */
    public String getSourceText() {
        return get("src");
    }

    /**
     * Storing the number of frames
     * @param value The number of frames
     */
    public void setFrameCount(int value) {
        frameCount = value;
    }

    /**
     * Get the number of frames
     * @return The number of frames
     */
    public int getFrameCount() {
        // The value is -1 until set here or by resize(), which sets 0 when loading fails.
        return frameCount;
    }
}
