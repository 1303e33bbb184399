/*
 * Keeps a registry of configured fonts, indexed by name and by alias, next to the family names the
 * local graphics environment reports. createFont turns a comma-separated font list into an AWT
 * Font: registered entries first, then installed families, then the logical SansSerif and
 * Monospaced fonts, and finally a plain Font built from the last name it tried.
 */
package com.dallator.eop.editor.settings;

import com.dallator.eop.editor.util.FontNames;

import java.awt.GraphicsEnvironment;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class FontRegistry {

  /**
   * Both tables map a key to the same FontEntry object; an entry appears under its alias only when
   * the alias is non-empty.
   */
  Hashtable fontsByName = new Hashtable();
  Hashtable fontsByAlias;

  /**
   * Search-type selectors for lookup; they are public static but not final, so assigning either
   * one changes which searches lookup recognises.
   */
  public static int BY_NAME = 0;
  public static int BY_ALIAS = 1;

  Vector familyNames;
  Vector registeredNames = new Vector();

  String[] availableFamilies;

  public FontRegistry() {
    fontsByAlias = new Hashtable();

    familyNames = new Vector();

    availableFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    for (int i = 0; i < availableFamilies.length; i++) {
      familyNames.addElement(availableFamilies[i]);
    }

  }

  public String[] getAvailableFamilies() {
    return availableFamilies;
  }

  /**
   * A second entry with the same name replaces the first in fontsByName, but registeredNames then
   * lists that name twice.
   */
  public void register(FontEntry f) {
    fontsByName.put(f.getName(), f);
    registeredNames.addElement(f.getName());
    String alias = f.getAlias();
    if (alias != null && !alias.equals("")) {
      fontsByAlias.put(alias, f);
    }
  }

  /**
   * A null name, or a searchType that is neither BY_NAME nor BY_ALIAS, yields null.
   */
  public FontEntry lookup(String name, int searchType) {
    FontEntry result = null;
    if (name == null) {
      return null;
    }
    if (searchType == BY_NAME) {
      result = (FontEntry)fontsByName.get(name);
    }
    else if (searchType == BY_ALIAS) {
      result = (FontEntry)fontsByAlias.get(name);
    }

    return result;
  }

  /**
   * Falls back to the alias itself when no entry matches; either way the result passes through
   * FontNames.normalize.
   */
  public String resolveAlias(String alias) {
    String result = alias;

    FontEntry f = null;
    if ((f = (FontEntry)fontsByAlias.get(alias)) != null) {
      result = f.getName();
    }

    return FontNames.normalize(result);
  }

  /**
   * Returns the registered entry's alias, which may be null or empty, or the name unchanged when
   * it is not registered.
   */
  public String resolveName(String name) {
    String result = name;

    FontEntry f = null;

    if ((f = (FontEntry)fontsByName.get(name)) != null) {
      result = f.getAlias();
    }

    return result;
  }

  public Enumeration getRegisteredNames() {
    return registeredNames.elements();
  }

  public boolean isEmpty() {
    return fontsByName.isEmpty();
  }

  public java.awt.Font createFont(String name, int type, int size) {
    java.awt.Font result = null;

    // name may be a comma separated list; the first usable entry wins. An element that no rule
    // gives a family (null) gets the default font, as new Font(null, ...) makes it.
    StringTokenizer st = new StringTokenizer(null == name ? "" : name, ",");
    String lookupName;
    while (st.hasMoreTokens()) {
      lookupName = st.nextToken().trim();

      // lookupName keeps the trimmed token for the registry lookup, while name holds its
      // normalized form for the family and logical-font checks and for the final fallback.
      name = lookupName;

      name = FontNames.normalize(name);

      FontEntry f = null;

      // A registered entry ends the search even if it supplies neither a font nor a family; result
      // is then still null and the fallback below builds the font from the normalized token.
      if ((f = lookup(lookupName, BY_NAME)) != null) {
        if ((result = f.getFont()) != null) {
          result = result.deriveFont(type, size);
        }
        else {
          if (f.getFamily() != null) {
            result = new java.awt.Font(f.getFamily(), type, size);
          }
        }
        break;
      }
      else if (familyNames.contains(name.trim())) {
        result = new java.awt.Font(name, type, size);
        break;
      }
      else if (name.equalsIgnoreCase("Sans-Serif")) {
        name = "SansSerif";
        result = new java.awt.Font(name, type, size);
        break;
      }
      else if (name.equalsIgnoreCase("Monospace")) {
        name = "Monospaced";
        result = new java.awt.Font(name, type, size);
        break;
      }
    }

    // Reached when no rule matched; name is then the normalized last token, so "Foo, Bar" with
    // neither name known gives a Font from the normalized "Bar".
    if (result == null) {
      result = new java.awt.Font(name, type, size);
    }

    return result;
  }

}
