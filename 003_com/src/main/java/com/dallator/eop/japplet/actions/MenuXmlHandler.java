package com.dallator.eop.japplet.actions;

import org.xml.sax.Attributes;

/**
 * Interface for specifying the class which builds the menubar for the
 * Applet. This interface just specifies the event handling methods
 * related to reading XML files and constructing the menu structure. 
 * 
 * See implementation in <code>MenuBuilder</code>. 
 * 
 */

public interface MenuXmlHandler {

	/*
	 * Receives notification of the start of an element.
	 */
	public void startElement (String namespaceURI, String localName,
			String qName, Attributes atts);

	/**
	 * Receive notification of the end of an element.
	 */
	public void endElement(String namespaceURI, String localName,
			String qName);
}
