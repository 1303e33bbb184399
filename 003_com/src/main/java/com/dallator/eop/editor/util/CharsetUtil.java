package com.dallator.eop.editor.util;

import java.nio.charset.Charset;

/**
 * Turns a Java encoding name (such as "UTF8", "Cp1252" or "ISO8859_1") into the MIME charset name
 * that goes into a Content-Type header.
 */
public class CharsetUtil {

  /**
   * An unknown or unsupported name is returned unchanged.
   */
  public static String toMimeCharset(String encoding) {
    try {
      return Charset.forName(encoding).name();
    } catch (Exception e) {
      return encoding;
    }
  }
}
