package com.dallator.eop.editor.util;

/**
 * Name helpers: font names as CSS writes them, and XML names (for ID, IDREF and NMTOKEN values).
 */
public class FontNames {

  /**
   * Trims the name and drops one pair of enclosing quotes, so "'Times New Roman'" becomes
   * Times New Roman. Null stays null.
   */
  public static String normalize(String name) {
    if (name == null) {
      return null;
    }
    name = name.trim();
    if (name.length() > 1 && (name.charAt(0) == '"' || name.charAt(0) == '\'')
        && name.charAt(name.length() - 1) == name.charAt(0)) {
      name = name.substring(1, name.length() - 1).trim();
    }
    return name;
  }

  /**
   * The first family of a CSS font-family list, normalised.
   */
  public static String toFontName(String family) {
    if (family == null) {
      return null;
    }
    int comma = family.indexOf(',');
    return normalize(comma == -1 ? family : family.substring(0, comma));
  }

  /**
   * Drops the U+0000 characters that HTML from the clipboard may carry.
   */
  public static String removeNullChars(String s) {
    return s.replace(String.valueOf('\0'), "");
  }

  public static boolean hasText(String s) {
    return s != null && s.trim().length() > 0;
  }

  /**
   * XML NameChar: a letter, a digit, '.', '-', '_' or ':'.
   */
  public static boolean isNameChar(char c) {
    return Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' || c == ':';
  }

  /**
   * XML Name: a letter, '_' or ':' followed by name characters.
   */
  public static boolean isName(String s) {
    if (s == null || s.length() == 0) {
      return false;
    }
    char first = s.charAt(0);
    if (!Character.isLetter(first) && first != '_' && first != ':') {
      return false;
    }
    for (int i = 1; i < s.length(); i++) {
      if (!isNameChar(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }
}
