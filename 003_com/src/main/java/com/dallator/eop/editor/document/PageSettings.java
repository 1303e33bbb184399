package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.TreeNode2;

import java.awt.Color;
import java.awt.Image;
import java.net.URL;
import java.util.Map;

/**
 * This interface is used as a document holder.
 * 
 */
public interface PageSettings {

	/** Sets the offscreen buffer. */
	void setBuffer(Image img);

	/** Returns the offscreen buffer. */
	Image getBuffer();

	/** Sets the alt attribute. */
	void setTitle(String n);

	/** Returns the alt attribute. */
	String getAlt();

	/** Set the border thickness. */
	void setBorder(int b);

	/** Returns the border thickness. */
	int getBorder();

	/**
	 * Page colours, read without a matching setter here.
	 */
	Color getTextColor();

	Color getLinkColor();

	Color getVisitedColor();

	Color getActiveColor();

	Color getBackgroundColor();

	/** Returns the current x offset for the page. */
	int getLeftMargin();

	/** Returns the current y offset for the page. */
	int getTopMargin();

	/** Returns the current right offset for the page. */
	int getRightMargin();

	/** Returns the current bottom offset for the page. */
	int getBottomMargin();

	/**
	 * Returns the font size for the page.
	 */
	int getFontSize();

	int getFontWeight();

	/** Sets the font size for the page. */
	void setFontSize(int value);

	/** Returns the line spacing for the page. */
	int getLineSpacing();

	/** Set the line spacing for the page. */
	void setLineSpacing(int value);

	int getIndent();

	/** Set the base URL for the page. */
	void setBaseUrl(URL url);

	/** Sets the URL the image is loaded from. */
	void setUrl(URL url);

	/** Returns the URL the image is loaded from. */
	URL getUrl();

	/** Whether the image comes from a source URL of its own. */
	boolean isRemote();

	/** The size in bytes of the image's source, -1 when it cannot be read. */
	int getFileSize();

	/** Sets the document author name. */
	void setAuthor(String author);

	/** Returns the author name. */
	String getAuthor();

	/** Returns the base URL for the page. */
	URL getBaseUrl();

	/**
	 * Returns true if the document should be edited, and should be allowed to
	 * remove() and insert() text.
	 */
	boolean isEditable();

	/**
	 * If true, then sets the document to be editable, if false then as read
	 * only.
	 */
	void setEditable(boolean flag);

	/** Removes all content from the page. */
	void clearContent();

	/** Clears all content from the page. */
	void reset();

	/**
	 * Returns the styles for the current page.
	 */
	AttributeSet getStyleSheet();

	/** Sets the attribute set settings for the current page. */
	void setAttributes(Map settings);

	/** Returns the value for the specified property. */
	String getProperty(String key);

	/**
	 * Stores one property that getProperty returns by key.
	 */
	void setProperty(String key, String value);

	/**
	 * Sets several properties at once from a map.
	 */
	void setProperties(Map settings);

	/** Returns the node that owns this item */
	TreeNode2 getParent();

	/**
	 * Replaces the background image returned by getBackgroundImage.
	 */
	void setBackgroundImage(Image originalImage);

	Image getBackgroundImage();

	/**
	 * Page size values; setPageWidth changes the width side only.
	 */
	int getOuterWidth();

	int getOuterHeight();

	void setPageWidth(int pageWidth);

	/**
	 * Number of pages in the document.
	 */
	int getPageCount();

}
