package com.dallator.eop.editor.settings;

import java.awt.Font;

/**
 * One entry of the font mapping: the name the configuration uses, the font family that renders
 * it, and the alias (font list) that is written to the HTML.
 */
public class FontEntry {

  private String name;
  private String family;
  private String alias;

  public FontEntry(String name, String family, String alias) {
    this.name = name;
    this.family = family;
    this.alias = alias;
  }

  public String getName() {
    return name;
  }

  public String getFamily() {
    return family;
  }

  public String getAlias() {
    return alias;
  }

  /**
   * The rendering font in plain style and size 1, for the caller to derive; null without a family.
   */
  public Font getFont() {
    return family == null ? null : new Font(family, Font.PLAIN, 1);
  }
}
