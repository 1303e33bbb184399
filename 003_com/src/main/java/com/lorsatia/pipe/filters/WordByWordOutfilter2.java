package com.lorsatia.pipe.filters;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
	Merges the old and new text of PCDATAmodify elements that are separated only by a single space <br>
	into one PCDATAmodify element, and removes xmlns: attributes from the other elements.
**/

public final class WordByWordOutfilter2 extends XMLFilterImpl { 
	static String lorsatiaPrefix = "lorsatia";

	static String pcdataModifyName = "PCDATAmodify";
	static String pcdataModifyQName = lorsatiaPrefix+":"+pcdataModifyName;

	static String pcdataOldName = "PCDATAold";
	static String pcdataOldQName = lorsatiaPrefix+":"+pcdataOldName;
	
	static String pcdataNewName = "PCDATAnew";
	static String pcdataNewQName = lorsatiaPrefix+":"+pcdataNewName;
	
	static String namespaceUri = "http://www.lorsatia.com/ns/well-formed-delta-v1";
	
	boolean inPcdataOld = false;
	boolean inPcdataNew = false;
	boolean outsideModify = true;
	
	/**
	 * These collect old and new text across PCDATAmodify elements that are being merged;
	 * emitModify writes them out and clears them.
	 */
	String oldText = new String();
	String newText = new String();
	// characters outside a modify, held until the next start/end element or prefix mapping event
	String pendingCharacters = "";
	
	/**
	 * Set to false once text has followed a PCDATAmodify and not yet been written.
	 */
	boolean pendingEmpty = true;
	String pendingWhitespace = new String();
	
	
	// characters events may interleave with startPrefixMapping events,
	// so character events are held until the next start/end element or prefix mapping event is received;
	// flushCharacters then passes them on to the superclass.
	
	public void startPrefixMapping(java.lang.String prefix, java.lang.String uri)
		throws SAXException{
		
		if(pendingCharacters.length() > 0){	
			flushCharacters();
		}
		
		if(!outsideModify){
			// if in modify previously
			emitModify();
		}
		if(!pendingEmpty){
			// if characters pending
			super.characters(pendingWhitespace.toCharArray(), 0, pendingWhitespace.length());
			pendingWhitespace = "";
			pendingEmpty = true;
		}
		
		super.startPrefixMapping(prefix, uri);
		
	}
	
	/**
	 * Held characters are written first so they stay ahead of this element.
	 */
	public void startElement(java.lang.String namespaceUri, java.lang.String localName, java.lang.String qName, Attributes atts) 
		throws SAXException{
			
		if(pendingCharacters.length() > 0){	
			flushCharacters();
		}		
		
		if(qName.equals(pcdataModifyQName)){
			// since we now know that the characters are followed by a 'modify' event
			// we should deliver them now.
			
			if(!pendingEmpty){
				// usual case where one space follows a word text with no tags in between.
				if(pendingWhitespace.equals(" ")){
					oldText = oldText.concat(pendingWhitespace);
					newText = newText.concat(pendingWhitespace);
					pendingWhitespace = "";
					pendingEmpty = true;
				}else{
				// otherwise emit the collected modify and flush characters to the next output filter
					emitModify();
					super.characters(pendingWhitespace.toCharArray(), 0, pendingWhitespace.length());
					pendingWhitespace = "";
					pendingEmpty = true;
				}
			}		
			// From here until emitModify, the modify's output is held back, even after its end
			// tag.
			outsideModify = false;
		
		} else if(qName.equals(pcdataOldQName)){
			inPcdataOld = true;
		
		}else if(qName.equals(pcdataNewQName)){
			inPcdataNew = true;
		
		}else{
		
			// Any other element ends the run, so the held modify and the text after it are written
			// before the element.
			if(!outsideModify){
				// if in modify previously
				emitModify();
			}
			if(!pendingEmpty){
				// if characters pending
				super.characters(pendingWhitespace.toCharArray(), 0, pendingWhitespace.length());
				pendingWhitespace = "";
				pendingEmpty = true;
			}			
			
			AttributesImpl atts2 = new AttributesImpl(atts);
			// Indexes are walked downwards so that removing one entry does not shift the entries
			// still to be checked.
			for(int i=atts.getLength()-1; i>=0; i--){
				if(atts2.getQName(i).startsWith("xmlns:")){
					atts2.removeAttribute(i);					
				}
			}
			super.startElement(namespaceUri, localName, qName, atts2);
		}
	}
	
	public void endElement(java.lang.String namespaceUri, java.lang.String localName, String qName) 
		throws SAXException{
		
		if(pendingCharacters.length() > 0){	
			flushCharacters();
		}
		
		if(qName.equals(pcdataOldQName)){
			inPcdataOld = false;
		
		}else if(qName.equals(pcdataNewQName)){
			inPcdataNew = false;
		
		} else if(qName.equals(pcdataModifyQName)){			
			// nothing for an closing modify
		
		}else{			
			if(!outsideModify){
				// previously in modify
				emitModify();
			}
			if(!pendingEmpty){
				// if pending characters
				super.characters(pendingWhitespace.toCharArray(), 0, pendingWhitespace.length());
				pendingWhitespace = "";
				pendingEmpty = true;
			}

			super.endElement(namespaceUri, localName, qName);
		}
	}
	
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		if(inPcdataOld){
			oldText = oldText.concat(String.copyValueOf(ch, start, length));
		}
		else if(inPcdataNew){
			newText = newText.concat(String.copyValueOf(ch, start, length));
		}
		else{
			if(!outsideModify){
				// collect characters following a modify, so that we can find out
				// if they are a single space (' ') and decide at the next element what to output
				pendingWhitespace = pendingWhitespace.concat(String.copyValueOf(ch, start, length));
				pendingEmpty = false;
			
			}else{
				// hold characters until the next start/end element or prefix mapping event
				pendingCharacters = pendingCharacters+ new String(ch, start, length);
			}
		}
	}
	
	/**
	 * A trailing single space is moved into both texts before writing. Empty old or new text gives
	 * an empty element with no characters event.
	 */
	private void emitModify() throws SAXException{
		if(pendingWhitespace.equals(" ")){			
			oldText = oldText.concat(pendingWhitespace);
			newText = newText.concat(pendingWhitespace);
			pendingWhitespace = "";
			pendingEmpty = true;
		}	
		
		// deliver the characters off to the next filter					
		// before pcdata start element
		super.startElement(namespaceUri,pcdataModifyName,pcdataModifyQName,new AttributesImpl());
		// pcdata old start
		super.startElement(namespaceUri,pcdataOldName,pcdataOldQName,new AttributesImpl());
		// pcdata old text
		if(oldText.length() != 0){
			super.characters(oldText.toCharArray(), 0, oldText.length());
		}
		// pcdata old end
		super.endElement(namespaceUri,pcdataOldName,pcdataOldQName);
		// pcdata new start
		super.startElement(namespaceUri,pcdataNewName,pcdataNewQName,new AttributesImpl());
		// pcdata new text
		if(newText.length() != 0){
			super.characters(newText.toCharArray(), 0, newText.length());
		}
		// pcdata new end 
		super.endElement(namespaceUri,pcdataNewName,pcdataNewQName);
		// after 
		super.endElement(namespaceUri,pcdataModifyName,pcdataModifyQName);	
		
		// clear the collected text
		oldText = "";
		newText = "";	
		outsideModify = true;
	
	}
	
	private void flushCharacters() throws SAXException{
		char[] cha = pendingCharacters.toCharArray();

		super.characters(cha,0,cha.length);

		pendingCharacters = "";
	}
}
