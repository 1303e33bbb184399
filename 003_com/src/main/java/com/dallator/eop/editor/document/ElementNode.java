/*
 * Shows a markup tag, or a comment, CDATA or processing-instruction node, as an image element in
 * the editor document. getBuffer chooses the image. Special nodes get a type-based icon from the
 * editor's icon set. Ordinary tags use the start-tag or end-tag icon path named by the parent
 * HtmlElement, and fall back to a generated tab image labelled with the tag label or tag name. The
 * change accessors read the SpecialNode text, whose leading word "insert", "delete" or "unchanged"
 * marks a tracked change. setValue stores the matching ElementNode, which getMatch returns.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.MarkupTag;
import com.dallator.eop.editor.html.SpecialNode;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.StyleImageUtil;

import java.awt.Image;
import java.util.Hashtable;

public class ElementNode extends ImageElement implements EditSurface {
  /**
   * Path of the icon last loaded, so getBuffer reloads the image only when the configured path
   * differs from it.
   */
  private String iconKey;

  /**
   * Matching tag node, set through setValue and returned by getMatch.
   */
  private ElementNode parent;

  /**
   * The superclass gets a null value; the displayed text starts as the tag's toString form.
   */
  public ElementNode (EditorSettings source, MarkupTag node, TreeNode2 parent) {
    super (null, parent);
    this.text = node.toString ();
    this.source = node;
    this.editor = source;
  }

  /*
   * Provide an associated image icon for this element node
   */
  @Override
  public Image getBuffer () {

    // create an icon image
    if (this.isChangeNode ()) {

      // A special node's icon is chosen only once; after that it is kept even if the node's type
      // changes.
      if (this.icon == null && editor.getIcons () != null) {
        switch (this.getChangeType ()) {
          // CDATA
          case 1:
            icon = editor.getIcons ().getCdataIcon ();
            break;
          // processing instruction
          case 3:
            icon = editor.getIcons ().getPiIcon ();
            break;
          default:
            icon = editor.getIcons ().getDefaultIcon ();
            break;
        }
      }
    } else {
      // use the icon configured for the element, if any
      String str = null;
      // The parent must be an HtmlElement, since the cast fails otherwise.
      if (source.isClosing ()) {
        str = ((HtmlElement)getParent ()).getEndTagIcon ();
      } else {
        str = ((HtmlElement)getParent ()).getStartTagIcon ();

      }
      // If "a.png" was loaded and no path is configured now, icon and iconKey are cleared so a tab
      // image is built below; with a new path the image is reloaded.
      if (this.icon != null || str != null) {
        if (str == null) {
          icon = null;
          iconKey = null;
        } else if (iconKey == null || !iconKey.equals (str)) {
          icon = ImageLoader.loadImage (editor.getComponent (), str, editor.getBaseUrl ());
          iconKey = str;
        }
      }
      if (icon == null) {
        // otherwise generate a tab image for the tag

        int maxIconWidth = 0;
        // Any exception while parsing this style property leaves maxIconWidth at 0.
        String maxIconWidthValue = ((HtmlElement)this.node).getStyleProperty ("ro-maxiconwidth");
        try {
          maxIconWidth = StyleImageUtil.parseBorderWidth (maxIconWidthValue);
        } catch (Exception e) {
        }

        String tabDescr = null;
        if (isOpeningTag ()) {
          tabDescr = ((HtmlElement)this.node).getStartTagLabel ();
        } else {
          tabDescr = ((HtmlElement)this.node).getEndTagLabel ();
        }

        // A null or empty label falls back to the tag name.
        if (tabDescr == null || tabDescr.length () == 0) {
          tabDescr = source.getName ();
        }

        // When no icon path is configured, the check above clears this image on the next call, so
        // the tab image is built again each time.
        this.icon = StyleImageUtil.createTabImage (this.editor.getComponent (), tabDescr, source.isClosing (), source.isEmptyTag (), maxIconWidth);
      }
    }
    // The superclass buffer is set on every call so the drawn image matches the returned one.
    super.setBuffer (icon);
    return icon;
  }

  public String getSelectedText () {

    return source.getName ();
  }

  public String getXmlName () {

    return ((HtmlElement)this.node).getTagName ();
  }

  public Hashtable getAttributes () {

    // A new Hashtable filled from the map, so edits to the returned table leave the element's
    // attributes unchanged.
    return new Hashtable (((HtmlElement)this.node).getAttributes ().getMap ());
  }

  /**
   * Exceptions from setProperties are swallowed, so a failed update leaves no trace for the
   * caller.
   */
  public void setAttributes (Hashtable atts) {
    try {
      ((HtmlElement)this.node).getAttributes ().setProperties (atts);
    } catch (Exception e) {
    }
  }

  public String getTagText () {

    return text;
  }

  public void setText (String text) {
    this.text = new String (text);
  }

  @Override
  public NodeKind getNodeKind () {

    return NodeKind.UNSUPPORTED_TAG;
  }

  public boolean isChangeNode () {

    // Only SpecialNode sources count as change nodes; all other accessors below branch on this.
    return source instanceof SpecialNode;
  }

  /**
   * Ordinary tags report -1.
   */
  public int getChangeType () {
    if (isChangeNode ()) {
      return ((SpecialNode)source).getType ();
    } else {
      return -1;
    }
  }

  /**
   * Example: type 1 with text "insert x" gives the DT_INS string, a space, then the DT_CDATA
   * string. Other types give an empty string, and ordinary tags give null.
   */
  public String getChangeLabel () {
    StringBuffer sb;
    sb = null;

    if (isChangeNode ()) {
      sb = new StringBuffer ();
      int type = ((SpecialNode)source).getType ();
      String st = ((SpecialNode)source).getText ();

      if (type == 0 || type == 1 || type == 3) {
        if (st.startsWith ("insert")) {
          sb.append (editor.getLangBase ().getString ("DT_INS")).append (" ");
        } else if (st.startsWith ("delete")) {
          sb.append (editor.getLangBase ().getString ("DT_DEL")).append (" ");
        } else if (st.startsWith ("unchanged")) {
          sb.append (editor.getLangBase ().getString ("DT_UNCHANGED")).append (" ");
        }
      }
      if (type == 0) {
        sb.append (editor.getLangBase ().getString ("DT_COMMENT"));
      } else if (type == 1) {
        sb.append (editor.getLangBase ().getString ("DT_CDATA"));
      } else if (type == 3) {
        sb.append (editor.getLangBase ().getString ("DT_PI"));
      }
    }
    return sb != null ? sb.toString () : null;
  }

  public String getChangeValue () {

    return isChangeNode () ? ((SpecialNode)source).getBody () : null;
  }

  public String getChangeText () {

    return isChangeNode () ? ((SpecialNode)source).getText () : null;
  }

  /**
   * Example: "delete foo" gives "foo". "insert" with no space gives indexOf -1 plus 1, which is 0,
   * so the text is returned whole.
   */
  public String getChangeBody () {
    String st = getChangeText ();
    if (st != null && (st.startsWith ("insert") || st.startsWith ("delete") || st.startsWith ("unchanged"))) {
      st = st.substring (st.indexOf (" ") + 1);
    }
    return st;
  }

  /**
   * Ignored for ordinary tags.
   */
  public void setChangeText (String value) {
    if (this.isChangeNode ()) {
      ((SpecialNode)source).setText (value);
      // Refreshes text so getTagText shows the edited content.
      this.text = source.toString ();
    }
  }

  public ElementNode getMatch () {
    return parent;
  }

  public void setValue (Object value) {
    if (value instanceof ElementNode) {
      this.parent = (ElementNode)value;
    }
  }

  public boolean isOpeningTag () {
    return !source.isClosing ();
  }

  public boolean isEmptyTag () {
    return source.isEmptyTag ();
  }

  @Override
  public boolean isHovered () {

    return false;
  }

  /**
   * Maps the text prefix to 1 for insert, 2 for delete and 0 for unchanged. Any other text, or an
   * ordinary tag, gives -1.
   */
  public int getChangeKind () {
    int kind = -1;
    String st = getChangeText ();
    if (st != null) {
      if (st.startsWith ("insert")) {
        kind = 1;
      } else if (st.startsWith ("delete")) {
        kind = 2;
      } else if (st.startsWith ("unchanged")) {
        kind = 0;
      }
    }
    return kind;
  }

  EditorSettings editor;

  String text;

  MarkupTag source;

  Image icon = null;
}
