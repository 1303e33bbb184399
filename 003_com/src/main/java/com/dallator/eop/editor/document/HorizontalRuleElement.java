/*
 * Treats a character node as a horizontal rule and reads its display settings (width, alignment,
 * colour, noshade and size) from the attributes of the HtmlElement it belongs to. Each setting has
 * a fallback for when the attribute is missing or cannot be parsed. Every property read and write
 * goes to that element's AttributeSet.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.HtmlTokens.TextAlign;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.StyleImageUtil;

import java.awt.Color;
import java.util.Map;

public class HorizontalRuleElement extends CharacterNode implements TagContext {

  public HorizontalRuleElement(char ch, TreeNode2 parent) {
    super(ch, parent);
  }

  @Override
  public NodeKind getNodeKind() {
    return  NodeKind.HARD_RULER;
  }

  /**
   * A missing or unparsable width, or any exception during parsing, returns w unchanged.
   */
  public int resolveWidth(int w) {
    int ret = w;
    try {
      ret = StyleImageUtil.parseLength(getProperty("width"), w);
    } catch (Exception ex) { }
    return  ret;
  }

  public TextAlign getAlignment() {
    TextAlign ret = TextAlign.center;
	
	// The match is case-sensitive, so values such as "LEFT" or "middle" keep the centre default.
	String val = getProperty("align");
	if (null != val) {
	  if (val.equals("center")) {
	    ret = TextAlign.center;
	  } else if (val.equals("left")) {
	    ret = TextAlign.left;
	  } else if (val.equals("right")) {
	    ret = TextAlign.right;
	  }
	}
    return  ret;
  }

  public Color getColor() {	
    Color ret = null;
    String val = getProperty("color");
    if (null != val) {
      ret = ColorParser.parseColor(val);
    }
    return  ret;
  }

  public boolean isNoShade() {
    boolean ret = false;
    // Only the attribute's presence counts, so any value, even an empty one, turns shading off.
    if (null != getProperty("noshade")) {
      ret = true;
    }
    return  ret;
  }

  public int getSize() {
    int ret = 2;
    try {
      // A missing or non-numeric size keeps 2. A size of "0" becomes 1, and negative numbers are
      // returned as parsed.
      ret = Integer.valueOf(getProperty("size"));
    } catch (Exception ex) { }
    if (0 == ret) {
      ret = 1;
    }
    return  ret;
  }
  
  public AttributeSet getStyleSheet() {
    // node must be an HtmlElement, otherwise this throws ClassCastException.
    return  ((HtmlElement)node).getAttributes();
  }

  public void setAttributes(Map props) {
    getStyleSheet().setAttributes(props);
  }

  public void setProperties(Map props) {
    getStyleSheet().setProperties(props);
  }

  public String getProperty(String key) {
    return  getStyleSheet().getProperty(key);
  }

  public void setProperty(String key, String attr) {
    getStyleSheet().setProperty(key, attr);
  }

  public TagContext getRuleAttributes() {
      // Prefers the attributes of the parent's "hr" child and otherwise uses the parent's own
      // attributes.
      if(null == ((HtmlElement)getParent()).getChildByName("hr")) {
        return ((HtmlElement)getParent()).getAttributes();
      } else {
        return ((HtmlElement)getParent()).getChildByName("hr").getAttributes();
      }
  }
}
