/*
 * Stores a font choice as a name plus bold and italic flags fixed at construction, with read-only
 * accessors.
 */
package com.dallator.eop.editor.settings;

import com.dallator.eop.editor.EditorSettings;

import java.awt.MediaTracker;

public class FontSetting {

  private String name;
  private boolean bold;
  private boolean italic;
  private MediaTracker tracker = null;
  private EditorSettings owner;

  public FontSetting(String name, boolean bold, boolean italic) {
    this.name = name;
    this.bold = bold;
    this.italic = italic;
  }

  public String getName() {
    return name;
  }

  public boolean isBold() {
    return bold;
  }

  public boolean isItalic() {
    return italic;
  }

  public void reset() {
  }

}
