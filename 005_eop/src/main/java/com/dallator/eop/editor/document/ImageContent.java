package com.dallator.eop.editor.document;

import java.awt.Graphics;
import java.awt.Image;

/**
 * Interface for elements which are able to display
 * INLINE images
 * 
 */
public interface ImageContent {
	/**
	 * The four values are distinct. ALIGN_DEFAULT means no alignment has been resolved yet;
	 * ImageElement.getAlignment() returns only ALIGN_LEFT, ALIGN_RIGHT or ALIGN_NONE.
	 */
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_NONE = 3;
	public static final int ALIGN_DEFAULT = 4;

	/**
	 * Getting the alignment of this image
	 * @return The alignment
	 */
	public int getAlignment();

	/**
	 * Setting the alignment of this image
	 * @param align The new alignment
	 */
	public void setAlign(String align);

	/**
	 * Set the placeholder image
	 * @param placeholderImage The placeholder image
	 */
	public void setPlaceholderImage(Image placeholderImage);
	
	/**
	 * Return the placeholder
	 * @return Image
	 */
	public Image getPlaceholderImage();

	/**
	 * Returns if the image can be displayed as floating image
	 * @return True if float is supported
	 */
	public boolean isFloating();
	
	/**
	 * Get the image of this element
	 * @return The image
	 */
	public Image getImage();

	/**
	 * Paint the image at the given location
	 * @param g The graphics context
	 * @param x The x location
	 * @param y The y location
	 */
	public void paintElement(Graphics g, int x, int y);
	
	/**
	 * @return The width including borders, margins and spaces
	 */
	public int getOuterWidth();
	
	/**
	 * @return The height including borders, margins and spaces
	 */
	public int getOuterHeight();
}
