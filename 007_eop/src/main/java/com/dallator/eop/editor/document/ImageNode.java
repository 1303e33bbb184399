/*
 * Wraps an image as a single space character in the text model, keeping its HTML attributes (src,
 * alt, width, height, border, align) on an HTML element rather than in fields. Every attribute
 * read and write uses the same routing: if the node's element has an img ancestor, the next img
 * sibling's attribute set is used; otherwise the element's own set is used. Size getters fall back
 * to the image's pixel size when the attribute is missing or not numeric. Alignment is cached as a
 * small code that setAttribute, setAlign and resolveAlignment keep updated, and isFloating reads
 * it.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;
import com.dallator.eop.editor.util.HtmlRenderUtil;

import java.awt.Image;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class ImageNode extends TextNode implements Attributes, ImageData {

	/** Image Data
	 */
	protected Image				image;
	protected Image				iconImage;
	/**
	 * Starts at 4, which is none of the codes applyAlignment produces (1, 2, 3); resolveAlignment
	 * always replaces it, and so do setAlign and setAttribute with "align".
	 */
	protected int				alignment				= 4;
	protected URL				url;

	/**
	 * Only isVisible2 reads this flag and only setVisible writes it.
	 */
	boolean						visible					= true;

	/** Image wrapper
	 */
	public ImageNode(Image image, Node node) {
		// The image takes the inherited character slot as a single space, so getChar returns ' '
		// for an image node.
		super(' ', node);
		this.image = image;
	}

	public ImageNode(Image image, Node node, URL url, String src, int width,
			int height, String alt, int border, NodeIcons icons) {
		// Delegates with a null align, so the constructor skips setAlign and the alignment code
		// keeps its initial value.
		this(image, node, url, src, width, height, alt, border, null, icons);
	}

	public ImageNode(Image image, Node node, URL url, String src, int width,
			int height, String alt, int border, String align, NodeIcons icons) {
		super(' ', node);
		this.image = image;
		this.url = url;
		// Each setter here writes through setAttribute, which casts the node passed to super to
		// HtmlElement, so that node must be a non-null HtmlElement before any of these calls run.
		setSrc(src);
		setAlt(alt);
		setWidth(width);
		setHeight(height);
		setBorder(border);
		if (align != null)
			setAlign(align);
		// With icons present, the icon image is the 16x16 canvas that NodeIcons paints.
		if (icons != null)
			iconImage = icons.getCanvas();
	}

	public NodeType getNodeType() {
		// Overrides TextNode's TEXT type, so image nodes report themselves as blocks.
		return NodeType.BLOCK;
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

	public void setAlt(String alt) {
		setAttribute("alt", alt);
	}

	public String getAlt() {
		return getAttribute("alt");
	}

	public void setBorder(int border) {
		// Zero is stored as "0"; only a negative border removes the attribute, unlike width and
		// height, where zero also removes it.
		if (border >= 0)
			setAttribute("border", "" + border);
		else
			setAttribute("border", null);
	}

	public int getBorder() {
		int value = 0;
		try {
			// A missing or non-numeric attribute makes parseInt throw, and the empty catch leaves
			// the result at 0.
			value = Integer.parseInt(getAttribute("border"));
		} catch (Exception ex) {
		}
		return value;
	}

	// return margin value as integer for easy processing
	public int getMarginLeft() {
		int value = 0;
		try {
			// An explicit margin-left style value is converted with parseFontSize; when it is
			// absent, the margin shorthand and the side name go to parseMarginValue, which picks
			// that side out. Any exception, including a failed cast, yields 0.
			String fontSize = ((HtmlElement) getAttributes()).getStyleProperty(
					"margin-left");
			if (fontSize == null) {
				return HtmlRenderUtil.parseMarginValue(
						((HtmlElement) getAttributes())
								.getStyleProperty("margin"), "margin-left");
			}
			value = HtmlRenderUtil.parseFontSize(fontSize);
		} catch (Exception ex) {
		}
		return value;
	}
	
    // return margin value as integer for easy processing
    public int getMarginRight() {
        // Same lookup as getMarginLeft, with margin-right as both the explicit property and the
        // side taken from the shorthand.
        int value = 0;
        try {
            String fontSize = ((HtmlElement) getAttributes()).getStyleProperty(
                    "margin-right");
            if (fontSize == null) {
                return HtmlRenderUtil.parseMarginValue(
                        ((HtmlElement) getAttributes())
                                .getStyleProperty("margin"), "margin-right");
            }
            value = HtmlRenderUtil.parseFontSize(fontSize);
        } catch (Exception ex) {
        }
        return value;
    }
    
    // return margin value as integer for easy processing
    public int getMarginTop() {
        // Same lookup as getMarginLeft, for the top side.
        int value = 0;
        try {
            String fontSize = ((HtmlElement) getAttributes()).getStyleProperty(
                    "margin-top");
            if (fontSize == null) {
                return HtmlRenderUtil.parseMarginValue(
                        ((HtmlElement) getAttributes())
                                .getStyleProperty("margin"), "margin-top");
            }
            value = HtmlRenderUtil.parseFontSize(fontSize);
        } catch (Exception ex) {
        }
        return value;
    }
    
    // return margin value as integer for easy processing
    public int getMarginBottom() {
        // Same lookup as getMarginLeft, for the bottom side.
        int value = 0;
        try {
            String fontSize = ((HtmlElement) getAttributes()).getStyleProperty(
                    "margin-bottom");
            if (fontSize == null) {
                return HtmlRenderUtil.parseMarginValue(
                        ((HtmlElement) getAttributes())
                                .getStyleProperty("margin"), "margin-bottom");
            }
            value = HtmlRenderUtil.parseFontSize(fontSize);
        } catch (Exception ex) {
        }
        return value;
    }

	public void setHeight(int height) {
		// Only positive heights are stored; 0 or a negative value removes the attribute, which
		// makes getHeight fall back to the image's own height.
		if (height > 0)
			setAttribute("height", "" + height);
		else
			setAttribute("height", null);
	}

	public int getHeight() {
		int value = 0;
		try {
			value = Integer.parseInt(getAttribute("height"));
		} catch (Exception ex) {
			// With no usable attribute, the image's own height is used; AWT returns -1 while that
			// height is not yet known, and 0 is returned when there is no image.
			if (image == null)
				value = 0;
			else
				value = image.getHeight(null);
		}
		return value;
	}

	public void setWidth(int width) {
		if (width > 0)
			setAttribute("width", "" + width);
		else
			setAttribute("width", null);
	}

	public int getWidth() {
		int value = 0;
		try {
			// Example: a width attribute of "120" returns 120; after setWidth(0) removes the
			// attribute, a loaded 300-pixel-wide image returns 300.
			value = Integer.parseInt(getAttribute("width"));
		} catch (Exception ex) {
			if (image == null)
				value = 0;
			else
				value = image.getWidth(null);
		}
		return value;
	}

	public void setSrc(String src) {
		setAttribute("src", src);
	}

	public String getSrc() {
		return getAttribute("src");
	}

	public boolean isVisible2() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Drops only the image reference; flushImage calls flush on image without a check, so it needs
	 * a non-null image and must not follow release.
	 */
	public void release() {
		image = null;
	}

	public void flushImage() {
		image.flush();
	}

	// delegation for Attributes

	public Enumeration attributeNames() {
		Enumeration result = null;
		// Routing rule shared by all the delegation methods below: an element under an img
		// ancestor resolves to its next img sibling. That sibling is cast and used without a null
		// check, so it must exist.
		if (!((HtmlElement) getAttributes()).hasAncestor("img"))
			result = ((HtmlElement) getAttributes()).getAttributes()
					.attributeNames();
		else
			result = ((HtmlElement) ((HtmlElement) getAttributes())
					.findNextSibling("img")).getAttributes().attributeNames();
		return result;
	}

	public void setAttributes(Hashtable attributes) {
		if (!((HtmlElement) getAttributes()).hasAncestor("img"))
			((HtmlElement) getAttributes()).getAttributes().setAttributes(
					attributes);
		else
			((HtmlElement) ((HtmlElement) getAttributes())
					.findNextSibling("img")).getAttributes().setAttributes(
					attributes);
	}

	public String getAttribute(String name) {
		String result = null;
		if (!((HtmlElement) getAttributes()).hasAncestor("img"))
			result = ((HtmlElement) getAttributes()).getAttributes()
					.getAttribute(name);
		else
			result = ((HtmlElement) ((HtmlElement) getAttributes())
					.findNextSibling("img")).getAttributes().getAttribute(name);
		return result;
	}

	public void setAttribute(String name, String value) {
		if (!((HtmlElement) getAttributes()).hasAncestor("img"))
			((HtmlElement) getAttributes()).getAttributes().setAttribute(name,
					value);
		else
			((HtmlElement) ((HtmlElement) getAttributes())
					.findNextSibling("img")).getAttributes().setAttribute(name,
					value);
		// The align attribute is also mirrored into the cached alignment code, whichever element
		// received it; a null value gives code 3.
		if (name.equalsIgnoreCase("align"))
			applyAlignment(value);
	}

	// end of delegation for Attributes

	public Attributes getAttributeSet() {
		Attributes result = null;
		// getImageElement below applies the same rule but returns the element itself, which
		// resolveAlignment reads.
		if (!((HtmlElement) getAttributes()).hasAncestor("img"))
			result = ((HtmlElement) getAttributes()).getAttributes();
		else
			result = ((HtmlElement) ((HtmlElement) getAttributes())
					.findNextSibling("img")).getAttributes();
		return result;
	}

	public HtmlElement getImageElement() {
		HtmlElement result = null;
		if (!((HtmlElement) getAttributes()).hasAncestor("img"))
			result = ((HtmlElement) getAttributes());
		else
			result = ((HtmlElement) ((HtmlElement) getAttributes())
					.findNextSibling("img"));
		return result;
	}

	public void setAlign(String align) {
		// setAttribute already applies the alignment for "align", so the following call repeats it
		// with the same value and leaves the code unchanged.
		setAttribute("align", align);
		applyAlignment(align);
	}

	// 1 = float left, 2 = float right, 3 = no float
	private void applyAlignment(String align) {
		// Matching ignores case, and anything other than left or right, including center and null,
		// gives 3; for example "RIGHT" gives 2.
		if (align == null)
			alignment = 3;
		else if (align.equalsIgnoreCase("left"))
			alignment = 1;
		else if (align.equalsIgnoreCase("right"))
			alignment = 2;
		// fallback
		else
			alignment = 3;
	}

	public int resolveAlignment() {
		HtmlElement element = getImageElement();
		String align = null;
		// Precedence: a non-empty align attribute wins. Otherwise, with no override style, the
		// element style's float is used, and an empty or missing float gives 3. With an override
		// style, its float is used even when null, which also gives 3. Example: no align
		// attribute, no override style and float "left" returns 1.
		if ((align = element.getAttributes().getAttribute(
				"align")) != null && align.length() > 0) {
			applyAlignment(align);
		} else if (element.getOverrideStyle() == null) {
			align = element.getStyle().getAttribute("float");
			if (align != null && align.length() > 0)
				applyAlignment(align);
			else
				alignment = 3;
		} else
			applyAlignment(element.getOverrideStyle().getAttribute(
					"float"));
		return alignment;
	}

	public void setIconImage(Image iconImage) {
		this.iconImage = iconImage;
	}

	public Image getIconImage() {
		return iconImage;
	}

	public boolean isFloating() {
		// Recomputes from the element on every call rather than trusting the cached code, so style
		// changes made since the last setter are picked up.
		resolveAlignment();
		return alignment == 1
				|| alignment == 2;
	}
}
