/*
 * Drops lorsatia:exchange wrappers and turns the text of each old or new child into its own
 * PCDATAmodify: old text with an empty PCDATAnew, or new text with an empty PCDATAold. The old and
 * new tags themselves are never forwarded. Their text is held in capturedText until that side
 * closes, and text anywhere else passes straight through.
 */
package com.lorsatia.pipe.filters;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class RemoveExchange extends XMLFilterImpl {
	private final String LORSATIA_NS       = "http://www.lorsatia.com/ns/well-formed-delta-v1";
	private final String OLD_TAG           = "old";
	private final String NEW_TAG           = "new";
	private final String EXCHANGE_TAG      = "exchange";
	
	
	/**
	 * True from an old or new start tag until its end tag, or until any other element starts
	 * inside it.
	 */
	private boolean inExchangeSide = false;
	private String capturedText = "";
	
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		if (namespaceURI.equals(LORSATIA_NS) && localName.equals(EXCHANGE_TAG)) {
			//the exchange wrapper itself is dropped
		} else if (namespaceURI.equals(LORSATIA_NS) && localName.equals(OLD_TAG)) {
			inExchangeSide = true;
		} else if (namespaceURI.equals(LORSATIA_NS) && localName.equals(NEW_TAG)) {
			inExchangeSide = true;
		} else {
		    // An element nested inside old or new ends the capture. The text so far is written as
		    // plain characters, and the closing old or new tag then emits nothing because
		    // inExchangeSide is false.
		    if (inExchangeSide) {
		        super.characters(capturedText.toCharArray(),0,capturedText.length());
		        capturedText = "";
		    }
		    inExchangeSide = false;
			super.startElement(namespaceURI, localName, qName, attributes);
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
	{
		if (namespaceURI.equals(LORSATIA_NS) && localName.equals(EXCHANGE_TAG)) {
			//the exchange wrapper itself is dropped
		} else if (namespaceURI.equals(LORSATIA_NS) && localName.equals(OLD_TAG)) {
		        // Example: an old element holding "cat" becomes PCDATAmodify with PCDATAold "cat"
		        // and an empty PCDATAnew.
		        if (inExchangeSide) {
		                super.startElement(LORSATIA_NS,"PCDATAmodify","lorsatia:PCDATAmodify", new AttributesImpl());
		                super.startElement(LORSATIA_NS,"PCDATAold","lorsatia:PCDATAold", new AttributesImpl());
				super.characters(capturedText.toCharArray(),0,capturedText.length());
				super.endElement(LORSATIA_NS,"PCDATAold","lorsatia:PCDATAold");
		                super.startElement(LORSATIA_NS,"PCDATAnew","lorsatia:PCDATAnew", new AttributesImpl());
		                super.endElement(LORSATIA_NS,"PCDATAnew","lorsatia:PCDATAnew");
				super.endElement(LORSATIA_NS,"PCDATAmodify","lorsatia:PCDATAmodify");
				capturedText = "";
				inExchangeSide = false;
			}
			
		} else if (namespaceURI.equals(LORSATIA_NS) && localName.equals(NEW_TAG)) {
                        // Mirrors the old case, with the captured text placed in PCDATAnew.
                        if (inExchangeSide) {
                                super.startElement(LORSATIA_NS,"PCDATAmodify","lorsatia:PCDATAmodify", new AttributesImpl());
                                super.startElement(LORSATIA_NS,"PCDATAold","lorsatia:PCDATAold", new AttributesImpl());
                                super.endElement(LORSATIA_NS,"PCDATAold","lorsatia:PCDATAold");
                                super.startElement(LORSATIA_NS,"PCDATAnew","lorsatia:PCDATAnew", new AttributesImpl());
                                super.characters(capturedText.toCharArray(),0,capturedText.length());
                                super.endElement(LORSATIA_NS,"PCDATAnew","lorsatia:PCDATAnew");
				super.endElement(LORSATIA_NS,"PCDATAmodify","lorsatia:PCDATAmodify");
                                capturedText = "";
                                inExchangeSide = false;
                        }

                } else {
			super.endElement(namespaceURI, localName, qName);
		}
		
	}
	
	public void characters(char[] chars, int start, int length) throws SAXException
	{

	    // Text directly inside exchange but outside old and new finds this flag false and is
	    // forwarded.
	    if (inExchangeSide) {
	        capturedText = capturedText.concat( new String(chars,start,length));
	    } else {
	        super.characters(chars,start,length);
	    }
	}
	
}
