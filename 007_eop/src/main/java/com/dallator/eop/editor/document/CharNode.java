package com.dallator.eop.editor.document;

import com.dallator.eop.editor.resources.ImageResource;
import com.dallator.eop.editor.document.html.Node;

import java.awt.Component;
import java.util.Hashtable;

/**
 * CharNode is a TextNode that stands for a Tag and displays it as an icon.
 * Its character is always a space.
 */
public class CharNode extends TextNode implements Displayable
{
	/** The Tag whose icon this Charnode displays */
	private com.dallator.eop.editor.html.Tag content;

	/** The Element associated with this Charnode */
	private ImageResource element;

	/** The parent node */
	private CharNode parent;

	/**
	 * Construct a CharNode using the given Tag, ImageResource and attributes.
	 *
	 * @param tag     The Tag whose icon this CharNode displays
	 * @param element The ImageResource to associated with this CharNode
	 * @param attributes The attributes to assign to this CharNode
	 */
	public CharNode(com.dallator.eop.editor.html.Tag tag, ImageResource element, Node attributes)
	{
		// Every CharNode takes up exactly one position, and that position always holds a space.
		// The Tag is shown as an icon there instead of as text.
		super(' ', attributes);
		content = tag;
		this.element = element;
	}

	/**
	 * Get the label of the Tag this Charnode represents.
	 *
	 * @return The label of the Tag this Charnode represents
	 */
	public String getLabel()
	{
		// The label comes from the Tag. getName reads the tag name from the attribute element
		// instead, so the two can differ.
		return content.getName();
	}

	/**
	 * Get the tagname of the Tag this Charnode represents.
	 *
	 * @return The tagname of the Tag this Charnode represents
	 */
	public String getName()
	{
		// Throws ClassCastException if the attributes Node given to the constructor is not an
		// HtmlElement.
		return ((com.dallator.eop.editor.document.html.HtmlElement)attributes).getTagName();
	}

	/**
	 * Get the attributes of the Tag this Charnode represents.
	 *
	 * @return The attributes of the Tag this Charnode represents
	 */
	public Hashtable getAttributes3()
	{
		// The caller gets a clone, so changes to it do not reach the element; use setAttributes to
		// write values back. Keys and values are still shared with the original table.
		return (Hashtable) ((com.dallator.eop.editor.document.html.HtmlElement)attributes).getAttributes().attributes.clone();
	}

	/**
	 * Set the attributes of this CharNode's Tag to the given ones.
	 *
	 * @param attributes  The attributes to assign to this CharNode's Tag
	 */
	public void setAttributes(Hashtable attributes)
	{
		try
		{
			// The old attributes are cleared first so that keys missing from the new table are
			// removed. If putAll then fails, for example on a null table, the exception is
			// swallowed and the attributes stay cleared.
			AttributeTable.clearAttributes(((com.dallator.eop.editor.document.html.HtmlElement)this.attributes).getAttributes());
			((com.dallator.eop.editor.document.html.HtmlElement)this.attributes).getAttributes().putAll(attributes);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Get the String representation of this CharNode's Tag
	 *
	 * @return The String representation of this CharNode's Tag
	 */
	public String toString()
	{
		return content.toString();
	}

	/**
	 * Is this CharNode associated with a visible Tag?
	 *
	 * @return true: this CharNode is associated with a visible Tag, false: this CharNode is not visible
	 */
	public boolean isVisible()
	{
		// Visibility depends only on the Tag: an end tag is reported as not visible.
		return !content.isEnd();
	}

	/**
	 * Is this CharNode associated with a locked Tag?
	 *
	 * @return true: this CharNode is associated with a locked Tag, false: this CharNode is associated with a a normal Tag
	 */
	public boolean isLocked()
	{
		// Locked, blank and hidden states come from the image resource, not from the Tag.
		return element.isBundled();
	}

	/**
	 * Get the icon of this CharNode's Element
	 *
	 * @param comp  The component the image is created for
	 * @return The icon of this CharNode's Element
	 */
	public java.awt.Image getIcon(Component comp)
	{
		return element.getImage2(comp);
	}

	/**
	 * Get the alternate icon of this CharNode's Element
	 *
	 * @param comp  The component the image is created for
	 * @return The alternate icon of this CharNode's Element
	 */
	public java.awt.Image getAltIcon(Component comp)
	{
		// Same resource as getIcon, but asks for its active image.
		return element.getActiveImage(comp);
	}

	/**
	 * Get this CharNode's parent
	 *
	 * @return this CharNode's parent
	 */
	public CharNode getParent()
	{
		return parent;
	}

	/**
	 * Set this CharNode's parent to the given one, if it is a CharNode
	 */
	public void setParent(Object parent)
	{
		// A null or non-CharNode argument is ignored and the current parent is kept, so this
		// method cannot clear the parent.
		if(parent instanceof CharNode)
		{
			this.parent=(CharNode)parent;
		}
	}

	/**
	 * Get this CharNode's type
	 *
	 * @return CHAR
	 */
	public NodeType getNodeType()
	{
		return NodeType.CHAR;
	}

	/**
	 * Determine whether this CharNode is blank
	 *
	 * @return true: this CharNode is blank, false: this CharNode is not blank
	 */
	public boolean isBlank()
	{
		return element.isScaled();
	}

	/**
	 * Determine whether this CharNode is hidden
	 *
	 * @return true: this CharNode is hidden, false: this CharNode is not hidden
	 */
	public boolean isHidden()
	{
		return element.isTransparent();
	}

	/**
	 * Is this CharNode enabled?
	 */
	public boolean isEnabled()
	{
		return element.isHidden();
	}

	/**
	 * Is this CharNode's image resource separate?
	 */
	public boolean isDirty()
	{
		return element.isSeparate();
	}

	/**
	 * Returns a copy of the Tag that this CharNode represents.
	 *
	 * @return A copy of the tag that this CharNode represents
	 */
	public com.dallator.eop.editor.html.Tag copyContent()
	{
		// Callers can change the returned clone without affecting the Tag this node displays.
		return (com.dallator.eop.editor.html.Tag)content.clone();
	}

	/**
	 * Instructs the image resource to release its images.
	 */
	public void refresh()
	{
		// Only the resource's images are released; the Tag and the attributes are not touched.
		element.release();
	}
	
	/**
	 * Get a description of this ChartNode's ImageResource
	 * 
	 * @return A description of this ChartNode's ImageResource
	 */
	public String getDescription() {
		return element.getDescription();
	}
}
