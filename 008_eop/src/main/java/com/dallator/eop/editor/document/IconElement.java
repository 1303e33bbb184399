/*
 * Shows an HTML tag or a resource as an icon in the editor. The icon is chosen lazily in getImage.
 * Resource sources take one of the editor's shared icon-set images. Other sources load the
 * start-tag or end-tag icon file named on the element's attribute node, and when there is no such
 * file they render a text label icon. Each result is also stored as the ImageElement image, so
 * painting and sizing in the superclass use the same picture.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.Editor;
import com.dallator.eop.editor.document.dom.HtmlElement;
import com.dallator.eop.editor.document.dom.TreeNode2;
import com.dallator.eop.editor.html.ImageSource;
import com.dallator.eop.editor.html.ResourceImageSource;
import com.dallator.eop.editor.util.CssUtils;
import com.dallator.eop.editor.util.ImageLoader;

import java.awt.Image;
import java.util.Hashtable;

public class IconElement
    extends ImageElement
    implements Marker {

  String label;
  ImageSource source;
  Image icon = null;
  Editor context;
  private IconElement parent;
  /**
   * Holds the file the current icon was loaded from, so getImage reloads only when the configured
   * file changes.
   */
  private String lastSource;

  /**
   * The source must not be null, because its text becomes the label. No image exists until
   * getImage runs.
   */
  public IconElement(Editor context, ImageSource source, TreeNode2 attributes) {
    super(null, attributes);
    label = source.toString();
    this.source = source;
    this.context = context;
  }

  public Image getImage() {
    if(source instanceof ResourceImageSource) {
      // The resource icon is picked only once. Type 1 gives the open icon, type 3 the close icon
      // and any other type the default icon. Without an icon set the icon stays null and is
      // retried on the next call.
      if(icon == null && context.getIconSet() != null) {
        switch(getResourceType()) {
          case 1:
            icon = context.getIconSet().getOpenIcon();
            break;
          case 3:
            icon = context.getIconSet().getCloseIcon();
            break;
          default:
            icon = context.getIconSet().getDefaultIcon();
            break;
        }
      }
    }
    else {

      /*
       * Resolve start/end dynamic icons
       */
      String file = null;
      if(source.isEndTag()) {
        file = ((HtmlElement) getAttributes()).getEndTagIcon();
      }
      else {
        file = ((HtmlElement) getAttributes()).getStartTagIcon();
      }
      // This block runs when an icon is cached or a file is configured. If the file was removed,
      // the cached icon is cleared so that the label icon built below replaces it.
      if(icon == null && file != null || icon != null) {
        if(file == null) {
          icon = null;
          lastSource = null;
        }
        else if(lastSource == null || !lastSource.equals(file)) {
          icon = ImageLoader.load(context.getDocumentView().getComponent(), file, context.getDocumentBase());
          lastSource = file;
        }
      }
      if(icon == null) {
        int maxWidth = 0;
        // A missing or unparsable ro-maxiconwidth makes the parse throw, which leaves maxWidth at
        // 0.
        String val = ((HtmlElement) attributes).getStyleValue("ro-maxiconwidth");
        try {
          maxWidth = CssUtils.parseSize(val);
        }
        catch(Exception e) {
        }
        String label = null;
        // isDynamic is true for start tags, so start tags use the start label. An empty label
        // falls back to the source name.
        if(isDynamic()) {
          label = ((HtmlElement) attributes).getStartTagLabel();
        }
        else {
          label = ((HtmlElement) attributes).getEndTagLabel();
        }
        if(label == null || label.length() == 0) {
          label = source.getName();
        }
        icon = CssUtils.createLabelIcon(context.getDocumentView().getComponent(), label, source.isEndTag(), source.isAbsolute(), maxWidth);
      }
    }
    super.setImage(icon);
    return icon;
  }

  public String getSourceName() {
    return source.getName();
  }

  public String getTitle() {
    return ((HtmlElement) attributes).getTagName();
  }

  public Hashtable getAttributeCopy() {
    // Hashtable.clone is shallow: the table is new, but its keys and values are shared with the
    // element.
    return (Hashtable) ((HtmlElement) attributes).getAttributes().table.clone();
  }

  public void replaceAttributes(Hashtable h) {
    try {
      // The table is cleared before the new entries are put. Exceptions are swallowed, so if
      // putAttributes fails the table can be left empty.
      AttributeMap.clear(((HtmlElement) attributes).getAttributes());
      ((HtmlElement) attributes).getAttributes().putAttributes(h);
    }
    catch(Exception e) {
    }
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String text) {
    label = new String(text);
  }

  public CharType getKind() {
    return CharType.MARKER;
  }

  public boolean isResource() {
    return source instanceof ResourceImageSource;
  }

  public int getResourceType() {
    if(source instanceof ResourceImageSource) {
      return ((ResourceImageSource)  source).getResourceType();
    }
    return -1;
  }

  public String getResourceValue() {
    if(source instanceof ResourceImageSource) {
      return ((ResourceImageSource)  source).getResourceValue();
    }
    return null;
  }

  public void setResourceValue(String text) {
    if(source instanceof ResourceImageSource) {
      ((ResourceImageSource)  source).setResourceValue(text);
      // The label is derived from the source's text, so it is rebuilt after the value changes.
      label = source.toString();
    }
  }

  public IconElement getParent() {
    return parent;
  }

  /**
   * An argument that is not an IconElement is ignored, and the previous parent is kept.
   */
  public void setParent(Object o) {
    if(o instanceof IconElement) {
      parent = (IconElement) o;
    }
  }

  public boolean isDynamic() {
    return !source.isEndTag();
  }

  public boolean isAbsolute() {
    return source.isAbsolute();
  }

  public boolean isReplaced() {
    return false;
  }
}
