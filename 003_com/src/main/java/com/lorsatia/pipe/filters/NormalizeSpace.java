package com.lorsatia.pipe.filters;

import org.xml.sax.SAXException;

/**
 * Input filter that collapses each run of white space in the text of a document into one
 * space, so that differences in white space alone are not reported.
 */
public class NormalizeSpace extends PCDataConcatenatingInfilter {

  public void bufferedCharacters(char[] chars, int start, int length) throws SAXException {
    StringBuilder text = new StringBuilder(length);
    boolean inSpace = false;
    for (int i = start; i < start + length; i++) {
      if (Character.isWhitespace(chars[i])) {
        if (!inSpace) {
          text.append(' ');
        }
        inSpace = true;
      } else {
        text.append(chars[i]);
        inSpace = false;
      }
    }
    super.bufferedCharacters(text.toString().toCharArray(), 0, text.length());
  }
}
