package com.lorsatia.pipe.filters;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Input filter that splits the text of a document into word, space and punctuation elements
 * of the delta namespace, so that text is compared word by word. The outfilters
 * WordByWordOutfilter1 and WordByWordOutfilter2 join them again.
 */
public class WordByWordInfilter extends PCDataConcatenatingInfilter {
  private static final String NAMESPACE_URI = "http://www.lorsatia.com/ns/well-formed-delta-v1";
  private static final String PREFIX = "lorsatia";

  public void startDocument() throws SAXException {
    super.startDocument();
    super.startPrefixMapping(PREFIX, NAMESPACE_URI);
  }

  public void endDocument() throws SAXException {
    super.endPrefixMapping(PREFIX);
    super.endDocument();
  }

  public void bufferedCharacters(char[] chars, int start, int length) throws SAXException {
    int end = start + length;
    int i = start;
    while (i < end) {
      int runEnd = i + 1;
      String element;
      if (Character.isWhitespace(chars[i])) {
        element = "space";
        while (runEnd < end && Character.isWhitespace(chars[runEnd])) runEnd++;
      } else if (Character.isLetterOrDigit(chars[i])) {
        element = "word";
        while (runEnd < end && Character.isLetterOrDigit(chars[runEnd])) runEnd++;
      } else {
        element = "punctuation";
      }
      super.startElement(NAMESPACE_URI, element, PREFIX + ":" + element, new AttributesImpl());
      super.bufferedCharacters(chars, i, runEnd - i);
      super.endElement(NAMESPACE_URI, element, PREFIX + ":" + element);
      i = runEnd;
    }
  }
}
