package com.lorsatia.api;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The interface DualXmlReader inherits from <code>org.xml.sax.XMLReader</code>
 * and is used to set two sources (where an instance of
 * <code>org.xml.sax.XMLReader</code> reads the given source) to compare. The
 * content handler set on the reader receives the results of the comparison.
 * In addition to the methods inherited from
 * <code>org.xml.sax.XMLReader</code>, this interface also has setters and
 * getters for the two sources and readers and a setter for the comparison
 * listener.
 */
public interface DualXmlReader extends XMLReader {
	/**
	 * Get the first XML reader.
	 * 
	 * @return the first XML reader
	 */
	public XMLReader getFirstReader();

	/**
	 * Sets the first XML reader.
	 * 
	 * @param reader
	 *            the first XML reader
	 */
	public void setFirstReader(XMLReader reader);

	/**
	 * Get the first input source.
	 * 
	 * @return the first input source
	 */
	public InputSource getFirstSource();

	/**
	 * Sets the first input source.
	 * 
	 * @param source
	 *            the first input source
	 */
	public void setFirstSource(InputSource source);

	/**
	 * Get the second XML reader.
	 * 
	 * @return the second XML reader
	 */
	public XMLReader getSecondReader();

	/**
	 * Sets the second XML reader.
	 * 
	 * @param reader
	 *            the second XML reader
	 */
	public void setSecondReader(XMLReader reader);

	/**
	 * Get the second input source.
	 * 
	 * @return the second input source
	 */
	public InputSource getSecondSource();

	/**
	 * Sets the second input source.
	 * 
	 * @param source
	 *            the second input source
	 */
	public void setSecondSource(InputSource source);

	/**
	 * Set the comparison listener.
	 * @param listener the comparison listener.
	 */
	public void setListener(ComparisonListener listener);
}
