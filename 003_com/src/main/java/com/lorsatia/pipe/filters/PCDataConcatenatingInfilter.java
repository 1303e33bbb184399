/*
 * Joins consecutive characters callbacks into one string and passes it on through
 * bufferedCharacters just before the next start or end tag, prefix mapping or ignorable
 * whitespace.
 */
package com.lorsatia.pipe.filters;

import org.xml.sax.helpers.XMLFilterImpl;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PCDataConcatenatingInfilter extends XMLFilterImpl {
  
  private StringBuilder pendingText = new StringBuilder();
  
  /**
   * Final, so every chunk is buffered. Subclasses see the joined text by overriding
   * bufferedCharacters.
   */
  @Override
  public final void characters(char[] chars, int start, int length) throws SAXException {
    pendingText.append(chars,start,length);
  }
  
  private void flushPendingText() throws SAXException {
    if (pendingText.length() > 0) {
      String s = pendingText.toString();
      // A fresh builder is set before handing off, so any text that arrives during
      // bufferedCharacters starts a new run.
      pendingText = new StringBuilder();
      bufferedCharacters(s.toCharArray(),0,s.length());
    }
  }
  
  //receives the concatenated text; may be overridden
  public void bufferedCharacters(char[] chars, int start, int length) throws SAXException {
    super.characters(chars,start,length);
  }
  
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // Flushed first so the text keeps its place before this event.
    flushPendingText();
    super.startPrefixMapping(prefix,uri);
  }
  
  public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
    flushPendingText();
    super.startElement(uri,local,qName,atts);
  }
  
  public void endElement(String uri, String local, String qName) throws SAXException {
    flushPendingText();
    super.endElement(uri,local,qName);
  }
  
  public void ignorableWhitespace(char[] chars, int start, int length) throws SAXException {
    flushPendingText();
    super.ignorableWhitespace(chars,start,length);
  }
}
