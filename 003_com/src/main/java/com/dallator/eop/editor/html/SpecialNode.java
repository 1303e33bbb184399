/*
 * Represents a non-element piece of HTML (comment, CDATA section, doctype, processing instruction
 * or text) as a tag whose name field holds the raw content; getName and getBody wrap that content
 * in the delimiters for its type, and attribute calls are ignored.
 */
package com.dallator.eop.editor.html;

public class SpecialNode extends HtmlTag {

  public static final int TYPE_UNKNOWN = -1;
  public static final int TYPE_COMMENT = 0;
  public static final int TYPE_CDATA = 1;
  public static final int TYPE_DOCTYPE = 2;
  public static final int TYPE_PROCESSING = 3;
  public static final int TYPE_TEXT = 4;
  int type;
  String label;


 /**
  * Sets the inherited processing flag; the type fixed here picks the wrapping used by setName,
  * getName and getBody.
  */
 public  SpecialNode(int type) {
    this.type = type;
    this.processing = true;
  }

  public int getType() {
    return type;
  }

  @Override
  public void setName(String s) {
    switch (type) {
      case TYPE_COMMENT:
      case TYPE_PROCESSING:
      case TYPE_CDATA:
      case TYPE_TEXT:
        name = s;
        break;
      // The doctype keyword is joined to s with no space, so s must bring its own leading space: "
      // html" gives "<!DOCTYPE html>". For TYPE_UNKNOWN the name is left unchanged.
      case TYPE_DOCTYPE:
        name = "<!DOCTYPE" + s + ">";
        break;
    }
  }

  /**
   * Drops everything up to and including the first space before wrapping. With name "x hello", a
   * comment gives "<!--hello-->"; with no space, indexOf returns -1, so substring(0) keeps the
   * whole name.
   */
  public String getBody() {
    int index = name.indexOf(" ");
    switch (type) {
      case TYPE_COMMENT:
        return "<!--" + name.substring(index + 1) + "-->";
      case TYPE_CDATA:
        return "<![CDATA[" + name.substring(index + 1) + "]]>";
      case TYPE_DOCTYPE:
      case TYPE_TEXT:
        return name;
      case TYPE_PROCESSING:
        return "<?" + name.substring(index + 1) + "?>";


    }
    // TYPE_UNKNOWN and any other type fall back to comment wrapping.
    return "<!--" + name.substring(index + 1) + "-->";
  }

  @Override
  public String getName() {
    switch (type) {
      case TYPE_COMMENT:
        return "<!--" + name + "-->";
      case TYPE_CDATA:
        return "<![CDATA[" + name + "]]>";
      case TYPE_DOCTYPE:
      case TYPE_TEXT:
        return name;
      case TYPE_PROCESSING:
        return "<?" + name + "?>";
    }

    return "<!--" + name + "-->";
  }

  public String getText() {
    return name;
  }


  public void setText(String s) {
    name = s;
  }

  @Override
  public int getPosition() {
    return 100;
  }

  @Override
  public void addAttribute(String key, String val) {
  }

  @Override
  public String getAttribute(String key) {
    return null;
  }


  @Override
  public String toString() {
    return getName();
  }


}
