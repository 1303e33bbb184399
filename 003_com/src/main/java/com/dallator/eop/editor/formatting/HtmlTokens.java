/*
 * Holds the fixed HTML and CSS vocabulary the editor formats with: attribute and CSS property name
 * constants, a list of tag names built once when the class loads, and small closed sets of
 * labelled style objects for lists, blocks, list markers and text alignment. Each style class has
 * a private constructor, so its public static instances are the only values that exist, and code
 * can compare them by reference. Only BlockStyle turns its label back into markup, through
 * getHtmlTag; ListMarker and TextAlign expose their raw value, and ListStyle keeps its label
 * private.
 */
package com.dallator.eop.editor.formatting;

import java.util.Vector;

public class HtmlTokens {

  public final static class HtmlAttributes {

    /**
     * Each constant is built with new String, so it is a distinct object from the equal literal;
     * compare these names with equals, not ==.
     */
    public final static String altAttr = new String("alt");
    public final static String borderAttr = new String("border");
    public final static String widthAttr = new String("width");
    public final static String heightAttr = new String("height");
    public final static String srcAttr = new String("src");
    public final static String targetAttr = new String("target");
    public final static String hrefAttr = new String("href");
    public final static String nameAttr = new String("name");
    public final static String alignAttr = new String("align");

    public final static String marginLeftAttr = new String("margin-left");
    public final static String marginRightAttr = new String("margin-right");
    public final static String marginTopAttr = new String("margin-top");
    public final static String marginBottomAttr = new String("margin-bottom");
    public final static String marginAttr = new String("margin");

  }

  public final static class CssStyles {

    public final static String fontStyleProp = new String("font-style");
    public final static String fontFamilyProp = new String("font-family");
    public final static String fontSizeProp = new String("font-size");
    public final static String fontWeightProp = new String("font-weight");
    public final static String colorProp = new String("color");
    public final static String textAlignProp = new String("text-align");
    public final static String textDecorationProp = new String("text-decoration");
    public final static String verticalAlignProp = new String("vertical-align");
    public final static String backgroundColorProp = new String("background-color");
    public final static String backgroundProp = new String("background");
    public final static String marginBottomProp = new String("margin-bottom");
    public final static String listStyleTypeProp = new String("list-style-type");
    public final static String marginTopProp = new String("margin-top");

		/**
		 * Filled by the static block below as soon as CssStyles is initialised, and kept in the
		 * string's order; it is a public mutable Vector, so any caller can add or remove entries
		 * for every user.
		 */
		public final static Vector tagNames = new Vector();

    static {
      // StringTokenizer treats each underscore as a delimiter and skips delimiter runs, so the
      // leading and trailing underscores yield no empty names; "_a_b_" would add just "a" and "b".
      String tagNamesString = "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_q_";
      java.util.StringTokenizer strTok = new java.util.StringTokenizer(tagNamesString, "_");
      while (strTok.hasMoreTokens()) {
        tagNames.addElement(strTok.nextToken());
      }
    }

  }

  public static class ListStyle {

    /**
     * The label has no getter and nothing outside the class reads it, so the instances below are
     * told apart only by reference.
     */
    private String label = null;

    private ListStyle(String label) {
      this.label = label;
    }

    public final static ListStyle normal = new ListStyle("Normal");
    public final static ListStyle orderedList = new ListStyle("Ordered list");
    public final static ListStyle numericOrderedList = new ListStyle("Numeric Ordered list");
    public final static ListStyle lowerAlphaOrderedList = new ListStyle("Lower Alphabet Ordered list");
    public final static ListStyle upperAlphaOrderedList = new ListStyle("Upper AlphabetOrdered list");
    public final static ListStyle unorderedList = new ListStyle("Unordered list");
    public final static ListStyle discUnorderedList = new ListStyle("Disc Unordered list");
    public final static ListStyle circleUnorderedList = new ListStyle("Circle Unordered list");
    public final static ListStyle squareUnorderedList = new ListStyle("Square Unordered list");
    public final static ListStyle codeList = new ListStyle("Code");

  }

  public static class BlockStyle {

    private String label = null;

    private BlockStyle(String label) {
      this.label = label;
    }

    public final static BlockStyle heading1 = new BlockStyle("Heading 1");
    public final static BlockStyle heading2 = new BlockStyle("Heading 2");
    public final static BlockStyle heading3 = new BlockStyle("Heading 3");
    public final static BlockStyle heading4 = new BlockStyle("Heading 4");
    public final static BlockStyle heading5 = new BlockStyle("Heading 5");
    public final static BlockStyle heading6 = new BlockStyle("Heading 6");
    public final static BlockStyle noneStyle = new BlockStyle("None");
    public final static BlockStyle preformattedStyle = new BlockStyle("Preformatted");
    public final static BlockStyle divStyle = new BlockStyle("Div");
    public final static BlockStyle standardStyle = new BlockStyle("Standard");
    public final static BlockStyle listItemStyle = new BlockStyle("List item");

    /**
     * Tests the label case-insensitively against each known block label in turn and returns the
     * matching tag. Headings give "H1" to "H6", while Standard and None give the placeholder names
     * "STANDARD" and "NONE". Any other label, such as "List item", falls through and comes back
     * unchanged.
     */
    public String getHtmlTag() {
      if(label.equalsIgnoreCase("Heading 1")) {
        return "H1";
      }
      if(label.equalsIgnoreCase("Heading 2")) {
        return "H2";
      }
      if(label.equalsIgnoreCase("Heading 3")) {
        return "H3";
      }
      if(label.equalsIgnoreCase("Heading 4")) {
        return "H4";
      }
      if(label.equalsIgnoreCase("Heading 5")) {
        return "H5";
      }
      if(label.equalsIgnoreCase("Heading 6")) {
        return "H6";
      }
      if(label.equalsIgnoreCase("Standard")) {
        return "STANDARD";
      }
      if(label.equalsIgnoreCase("Preformatted")) {
        return "PRE";
      }
      if(label.equalsIgnoreCase("Div")) {
        return "DIV";
      }
      if(label.equalsIgnoreCase("None")) {
        return "NONE";
      }
			return label;
    }

  }

  public static class ListMarker {

    private String value = null;

    private ListMarker(String value) {
      this.value = value;
    }

    public final static ListMarker lowerAlpha = new ListMarker("a");
    public final static ListMarker upperAlpha = new ListMarker("A");
    public final static ListMarker decimal = new ListMarker("1");
    public final static ListMarker lowerRoman = new ListMarker("i");
    public final static ListMarker upperRoman = new ListMarker("I");
    public final static ListMarker square = new ListMarker("square");
    public final static ListMarker disc = new ListMarker("disc");
    public final static ListMarker circle = new ListMarker("circle");
    public final static ListMarker defaultMarker = new ListMarker("default");

    public String getValue() {
      return value;
    }

  }

  public static class TextAlign {

    private String value = null;

    private TextAlign(String value) {
      this.value = value;
    }

    public final static TextAlign none = new TextAlign("none");
    public final static TextAlign left = new TextAlign("left");
    public final static TextAlign center = new TextAlign("center");
    public final static TextAlign right = new TextAlign("right");
    public final static TextAlign justify = new TextAlign("justify");

    /**
     * Package-private, so only classes in the formatting package can read the alignment keyword.
     */
    String getValue() {
      return value;
    }

  }

}
