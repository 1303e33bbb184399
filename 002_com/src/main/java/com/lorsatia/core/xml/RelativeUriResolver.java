package com.lorsatia.core.xml;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Resolves hrefs against bases that start with a fixed prefix.
 */
class RelativeUriResolver implements URIResolver {
  private final XmlSourceLoader model;
  private static final String uriPrefix = decodeString(toXorChars(""));
  
  RelativeUriResolver(XmlSourceLoader model) {
    this.model = model;
  }

  
  /**
   * @return a stream source for the href appended to the base up to its last slash, or null if the
   *         base is not handled or the result is not a valid URI
   */
  public Source resolve(String href, String base) {
    if (base == null || !base.startsWith(uriPrefix)) return null;        
    
    int slashIndex = base.lastIndexOf('/');
    if (slashIndex <= 0) return null;
    
    String pre = base.substring(0, slashIndex);
    String fullHref = pre + "" + href;
    URI uri;
    try {
      uri = new URI(fullHref);
      return new StreamSource(uri.toString());
    } catch (URISyntaxException e) {
      return null;
    }
  }
  static private char[] toXorChars(String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) c[0] ^= '\u001d';
    return c;
  }
  // Decodes the string constants.
  static private String decodeString(char[] c) {
    for (int i=0, l=c.length; i<l; i++) {
      int k = 0;
      switch (i % 5) {
        case 0: k ^= '\u006b'; break;
        case 1: k ^= '\u000e'; break;
        case 2: k ^= '\u007f'; break;
        case 3: k ^= '\u0077'; break;
        default: k ^= '\u001d'; break;
      }
      c[i] ^= k;
    }
    return new String(c).intern();
  }
}
