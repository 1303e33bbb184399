package com.dallator.eop.editor.document.style;

import com.dallator.eop.editor.css.ContentLoader;
import com.dallator.eop.editor.style.StyleBlock;
import com.dallator.eop.editor.util.ElementList;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/** HtmlStyleSheet represents the style information specified for a document.
 *  For each tag on which style information is specified, a 
 *  separate list of StyleRules is stored. The task of determining whether
 *  a rule applies to a particular selector is delegated to StyleRule.matches.
 * @see StyleRule
 * @see Selector
 */
public class HtmlStyleSheet {

  static private Hashtable tagStyles;    // Stores the default style for each tag in the document
  /**
   * Each value is an ElementList of StyleRule kept in descending specificity.
   */
  private Hashtable rules;               // All of the rules for the document indexed by tag name
  private Hashtable namedStyles;         // Styles indexed by name
  /**
   * Same layout as rules, but for scoped rules only.
   */
  private Hashtable scopedRules;         // Scoped rules indexed by tag name
  
  
  // Rules in the order in which they were added to the style list;
  // only these are written by toString
  private ElementList styleList; 

  private ContentLoader parser;         // CSS parser, created on first use
  
  // Names of the CSS properties used by the style sheet
  public static final String FONT_STYLE = "font-style";
  public static final String FONT_FAMILY = "font-family";
  public static final String FONT_SIZE = "font-size";
  public static final String FONT_WEIGHT = "font-weight";
  public static final String COLOR = "color";
  public static final String TEXT_ALIGN = "text-align";
  public static final String TEXT_DECORATION = "text-decoration";
  public static final String VERTICAL_ALIGN = "vertical-align";
  public static final String BACKGROUND_COLOR = "background-color";
  public static final String BACKGROUND = "background";
  public static final String MARGIN_BOTTOM = "margin-bottom";
  public static final String LIST_STYLE_TYPE = "list-style-type";
  public static final String MARGIN_TOP = "margin-top";
  public static final String RO_ACTION = "ro-action";
  public static final String MARGIN_LEFT = "margin-left";
  public static final String MARGIN_RIGHT = "margin-right";
  public static final String MARGIN = "margin";
  public static final String LIST_STYLE_IMAGE = "list-style-image";
  public static final String PADDING_TOP = "padding-top";
  public static final String PADDING_BOTTOM = "padding-bottom";
  public static final String PADDING_LEFT = "padding-left";
  public static final String PADDING_RIGHT = "padding-right";
  public static final String BACKGROUND_IMAGE = "background-image";
  public static final String BACKGROUND_ATTACHMENT = "background-attachment";
  public static final String BACKGROUND_REPEAT = "background-repeat"; 
  public static final String BORDER_LEFT_WIDTH = "border-left-width";
  public static final String BORDER_TOP_WIDTH = "border-top-width";
  public static final String BORDER_RIGHT_WIDTH = "border-right-width";
  public static final String BORDER_BOTTOM_WIDTH = "border-bottom-width";
  public static final String BORDER_LEFT_COLOR = "border-left-color";
  public static final String BORDER_TOP_COLOR = "border-top-color";
  public static final String BORDER_BOTTOM_COLOR = "border-bottom-color";
  public static final String BORDER_RIGHT_COLOR = "border-right-color";
  public static final String BORDER_SPACING = "border-spacing";
  public static final String WIDTH = "width";

  public HtmlStyleSheet() {
    tagStyles = new Hashtable();
    rules = new Hashtable();
    scopedRules = new Hashtable();
    // The default styles for each tag are set up here.
    // If attributes are specified for tags they will override the defaults
    AttributeSet2 tagStyle = addTag("body");
    tagStyle.setValue("font-family", "Serif");
    tagStyle.setValue("font-size", "small");
    tagStyle.setValue("font-style", "normal");
    tagStyle.setValue("font-weight", "normal");
    tagStyle.setValue("text-align", "left");
    tagStyle.setValue("text-decoration", "normal");
    tagStyle.setValue("margin-left", "20px");
    addTag("p");
    addTag("span");
    tagStyle = addTag("h1");
    tagStyle.setValue("font-size", "x-large");
    tagStyle.setValue("font-weight", "bold");
    tagStyle = addTag("h2");
    tagStyle.setValue("font-size", "large");
    tagStyle.setValue("font-weight", "bold");
    tagStyle = addTag("h3");
    tagStyle.setValue("font-size", "medium");
    tagStyle.setValue("font-weight", "bold");
    tagStyle = addTag("h4");
    tagStyle.setValue("font-size", "small");
    tagStyle.setValue("font-weight", "bold");
    tagStyle = addTag("h5");
    tagStyle.setValue("font-size", "x-small");
    tagStyle.setValue("font-weight", "bold");
    tagStyle = addTag("h6");
    tagStyle.setValue("font-size", "xx-small");
    tagStyle.setValue("font-weight", "bold");
    tagStyle = addTag("blockquote");
    tagStyle.setValue("margin-left", "40px");
    tagStyle.setValue("margin-right", "40px");
    tagStyle = addTag("center");
    tagStyle.setValue("text-align", "center");
    tagStyle = addTag("pre");
    tagStyle.setValue("font-family", "Courier");
    addTag("font");
    tagStyle = addTag("b");
    tagStyle.setValue("font-weight", "bold");
    tagStyle = addTag("i");
    tagStyle.setValue("font-style", "italic");
    tagStyle = addTag("u");
    tagStyle.setValue("text-decoration", "underline");
    tagStyle = addTag("ul");
    tagStyle.setValue("margin-left", "40px");
    tagStyle = addTag("ol");
    tagStyle.setValue("margin-left", "40px");
    tagStyle = addTag("li");
    tagStyle.setValue("ro-action", "LISTPROPERTIES");
    tagStyle = addTag("img");
    tagStyle.setValue("ro-action", "IMAGEPROPERTIES, RESETIMAGESIZE");
    tagStyle = addTag("object");
    tagStyle.setValue("ro-action", "OBJECTPROPERTIES");
    tagStyle = addTag("a");
    tagStyle.setValue("text-decoration", "underline");
    tagStyle = addTag("br");
    tagStyle = addTag("hr");
    tagStyle.setValue("ro-action", "HARDRULERPROPERTIES");
    tagStyle = addTag("table");
    tagStyle.setValue("ro-action", "TABLEPROPERTIES,ROWPROPERTIES,COLUMNPROPERTIES,CELLPROPERTIES,CONVERTTABLEWIDTHTORELATIVE,DELETETABLE,DELETEROW,DELETECOLUMN,MERGECELL,MERGECELLABOVE,MERGECELLBELOW,MERGECELLLEFT,MERGECELLRIGHT,SPLITCELL,INSERTROW,INSERTCOLUMN");
    tagStyle = addTag("tr");
    tagStyle = addTag("td");
    tagStyle = addTag("th");
    tagStyle = addTag("strong");
    tagStyle.setValue("font-weight", "bold");
    tagStyle = addTag("em");
    tagStyle.setValue("font-style", "italic");
    tagStyle = addTag("s");
    tagStyle.setValue("text-decoration", "line-through");
    tagStyle = addTag("strike");
    tagStyle.setValue("text-decoration", "line-through");
    tagStyle = addTag("del");
    tagStyle.setValue("text-decoration", "line-through");
    tagStyle = addTag("sub");
    tagStyle.setValue("vertical-align", "sub");
    tagStyle = addTag("sup");
    tagStyle.setValue("vertical-align", "super");
    tagStyle = addTag("div");
    tagStyle = addTag("cite");
    tagStyle.setValue("font-style", "italic");
    tagStyle = addTag("var");
    tagStyle.setValue("font-style", "italic");
    tagStyle = addTag("address");
    tagStyle.setValue("font-style", "italic");
    tagStyle = addTag("tt");
    tagStyle.setValue("font-family", "monospaced");
    tagStyle = addTag("code");
    tagStyle.setValue("font-family", "monospaced");
    tagStyle = addTag("kbd");
    tagStyle.setValue("font-family", "monospaced");
    tagStyle = addTag("samp");
    tagStyle.setValue("font-family", "monospaced");
    tagStyle = addTag("thead");
    tagStyle.setValue("vertical-align", "middle");
    tagStyle = addTag("tbody");
    tagStyle.setValue("vertical-align", "middle");
    tagStyle = addTag("tfoot");
    tagStyle.setValue("vertical-align", "middle");
    tagStyle = addTag("ins");
    tagStyle.setValue("text-decoration", "underline");
    tagStyle = addTag("center");
    tagStyle.setValue("text-align", "center");
    tagStyle = addTag("fieldset");
    tagStyle.setValue("border-style", "inset");
    tagStyle.setValue("border-width", "2px");
    tagStyle.setValue("border-color", "#ccc");
    tagStyle = addTag("big");
    tagStyle.setValue("font-size", "117%");
    tagStyle = addTag("small");
    tagStyle.setValue("font-size", "83%");
    tagStyle = addTag("*");
    tagStyle.setValue("ro-action", "CUT,COPY,PASTE,PASTEWITHFILTER, PASTESPECIAL, PASTEWITHSTYLEDEFS,PASTEPLAINTEXT,FIND,UNDO,ADVANCEDUNDO,REDO,ADVANCEDREDO,NEW,OPENFILE,LOAD,INFO,DOCSTAT,ORDEREDLIST,ADVANCEDORDEREDLIST,LOWERALPHAORDEREDLIST,UPPERALPHAORDEREDLIST,NUMERICORDEREDLIST,LOWERROMANORDEREDLIST,UPPERROMANORDEREDLIST,UNORDEREDLIST,ADVANCEDUNORDEREDLIST,CIRCLEUNORDEREDLIST,DISCUNORDEREDLIST,SQUAREUNORDEREDLIST,PARAGRAPHSTYLE,INCINDENT,DECINDENT,ALIGNLEFT,ALIGNRIGHT,ALIGNCENTER,ALIGNJUSTIFY,HIGHLIGHTTEXT,CHANGECASE,BOLD,ITALIC,UNDERLINE,STRIKETHROUGH,SUBSCRIPT,SUPERSCRIPT,COLOR,FONTSIZE,FONTTYPE,STYLESHEET,ADVANCEDSTYLESHEET,STYLESHEETPROPERTIES,IMAGE,HR,INSERTSPAN,LINK,SPECIALCHARACTER,INSERTCUSTOMTAG,BOOKMARK,INSERTHTML,INSERTTEXT,INSERTTABLE,INSERTTABLEDIALOG,INSERTTABLEWIZARD,OBJECT,SELECTALL,SHOWNALLCHAR,SHOWYSIWYGAREAONLY,STANDALONE,TREEVIEW,GOTONEXTBOOKMARK,SPELLCHECK,AUTOSPELLCHECK,AUTOSPELLCHECKSUGGESTION,ADDWORD,IGNOREALL,PAGEPROPERTIES,INSERTDATETIME,COMMENT,CLEAN,HELP");
    // These attribute rules must come after addTag("a"), because addTag replaces the whole list
    // stored for a tag and would drop them.
    tagStyle = addAttributeRule("a", "href", null, (byte) 0);
    tagStyle.setValue("ro-action", "LINKPROPERTIES,REMOVELINK");
    tagStyle = addAttributeRule("a", "name", null, (byte) 0);
    tagStyle.setValue("ro-action", "BOOKMARKPROPERTIES,REMOVEBOOKMARK");
    tagStyle = addTag("ro-cdata");
    tagStyle.setValue("ro-action", "CDATAPROPERTIES");
    tagStyle = addTag("ro-pi");
    tagStyle.setValue("ro-action", "PIPROPERTIES");
    tagStyle = addTag("ro-comment");
    tagStyle.setValue("ro-action", "COMMENTPROPERTIES");

  }

 /** As part of the construction process, <CODE>addTag</CODE> is used to
  * add tag specific style information to the HtmlStyleSheet. A Selector, 
  * Style, and a StyleRule are created which contain this base style information
  * rather than a style specific to the context of a particular element.
  * A single StyleRule is associated with a TAG.
  */
  public AttributeSet2 addTag(String tagName) {
    // This replaces any list already stored under tagName, so every earlier rule for that tag is
    // dropped. Calling it twice for one tag, as for "center", leaves only the second entry.
    Selector selector = new Selector(tagName);
    AttributeSet2 tagStyle = new AttributeSet2(false);
    StyleRule rule = new StyleRule(selector, tagStyle);
    ElementList list = new ElementList();
    list.add(rule);
    rules.put(tagName, list);
    tagStyle = new AttributeSet2(false);
    tagStyles.put(tagName, tagStyle);
    return tagStyle;
  }  

 /** As part of the construction process, <CODE>addAttributeRule</CODE> adds
  * a rule for a tag with a single attribute selector.
  * A list of StyleRules indexed by TAGNAME is retrieved from 'this' and
  * either added to the existing list or created and added.
  */
  
  public AttributeSet2 addAttributeRule(String tag, String name, String val, byte type) {
    Selector selector = new Selector(tag);
    Attribute attrib = new Attribute(name);
    attrib.setValue(val);
    attrib.setType(type);
    selector.add(attrib);
    ElementList list;
    StyleRule rule = null;
    ElementList selectorList = null;
    AttributeSet2 style = null;
    // If the tag already has a list, an existing rule matching this single selector is reused, so
    // repeated calls for the same tag and attribute return the same style.
    Object o = rules.get(tag);
    if (o != null) {
      list = (ElementList)o;
      selectorList = new ElementList();
      selectorList.add(selector);
      rule = findMatch(list, selectorList);
      if (rule == null) {
        style = new AttributeSet2(false);
        rule = new StyleRule(selector, style);
        int index = 0;
        int spec = rule.getSpecificity();
        // This keeps each list in descending specificity. The new rule goes after every rule of
        // equal or higher specificity, so ties keep insertion order. With specificities [11, 1,
        // 1], a new rule of 1 lands at index 3 (appended) and one of 10 at index 1.
        while (index < list.size() && spec <= ((StyleRule)list.get(index)).getSpecificity())
          index++;
        if (index < list.size())
          list.insert(index, rule);
        else
          list.add(rule);
      }
      else
        style = rule.getStyle();
    }
    else {
      // No list exists yet for the tag, so the rule is stored alone and needs no ordering.
      style = new AttributeSet2(false);
      list = new ElementList();
      list.add(new StyleRule(selector, style));
      rules.put(tag, list);
    }
    return style;
  }

/** Checks whether the given selector text is well-formed
 *  @param sample is the selector text; an empty declaration block is appended
 *  @return true if the wellformedness conditions are satisfied, false otherwise
 */
  public boolean parseInline(String sample) {
    boolean well = false;
    // The parser is created once, bound to this style sheet, and reused by every parse method.
    if (parser == null)
      parser = new ContentLoader(this);
    // Appending an empty declaration block lets bare selector text be checked as a complete rule.
    // For example, "p.note" becomes "p.note { } ".
    well = parser.checkSyntax(sample + " { } ");
    return well;
  }

  /** Used to prime the creation process for a new inline style.
  */
  public AttributeSet2 newInlineStyle() {
    return new AttributeSet2(true);
  }

/** Parses the given selector text with an empty declaration block
  * @param style is the selector text e.g. p.smallitalic
  * @return an AttributeSet2 containing the attributes and values or null if an error occurs
  */
  public AttributeSet2 parseBlock(String style) {
    AttributeSet2 parsedStyle = null;
    if (parser == null)
      parser = new ContentLoader(this);
    // Any exception from the parser is turned into a null result.
    try {
      parsedStyle = parser.parse(style + "{ }", (byte)0);
    } catch (Exception e) {
      parsedStyle = null;
    }
    return parsedStyle;
  }
	
  /** Public access function to create a set of parsed rules 
   * @param sample is the rule text
  */
  public AttributeSet2 parseRules(String sample) {
    AttributeSet2 result = null;

    if (parser == null)
      parser = new ContentLoader(this);
    try {
      // The mode byte passed to parse is the only difference between parseRules, parseValue and
      // parseValueOfType.
      result = parser.parse(sample, (byte)0);
    } catch (Exception e) {
      result = null;
    }
    return result;
  }
  
 /** Public access function to create a parsed value for ContentLoader 
  * @param sample is the value text
  */
  public AttributeSet2 parseValue(String sample) {
    AttributeSet2 result = null;

    if (parser == null)
      parser = new ContentLoader(this);
    try {
      result = parser.parse(sample, (byte)1);
    } catch (Exception e) {
      result = null;
    }
    return result;
  }

  /** Adds a rule for the given selectors, or returns the style of an existing
   *  matching rule. If track is true the rule is also added to the style list.
   */
  public AttributeSet2 addRule(ElementList selectors, boolean track) {
    if (rules == null)
      rules = new Hashtable();
    // Rules are keyed by the element name of the last selector, the one the rule applies to; for
    // "div p" that is "p".
    String tag = ((Selector)selectors.lastElement()).getElementName();
    Object o = rules.get(tag);
    AttributeSet2 style;
    StyleRule rule;
    if (o == null) {
      ElementList list = new ElementList();
      style = new AttributeSet2(false);
      rule = new StyleRule(selectors, style);
      list.add(rule);
      rules.put(tag, list);
    } else {
      ElementList list = (ElementList)o;
      rule = findMatch(list, selectors);
      if (rule == null) {
        style = new AttributeSet2(false);
        rule = new StyleRule(selectors, style);
        int index = 0;
        int spec = rule.getSpecificity();
        while (index < list.size() && spec <= ((StyleRule)list.get(index)).getSpecificity())
          index++;
        if (index < list.size())
          list.insert(index, rule);
        else
          list.add(rule);
      }
      else
        style = rule.getStyle();
    }
    // This is set on a reused rule too, so a default or attribute rule becomes user-defined once
    // addRule reaches it.
    style.setUserDefined(true);
    // Only tracked rules enter styleList, which is what toString writes.
    if (track)
      addToStyleList(rule);
    return style;
  }

  /** Adds a scoped rule for the given selectors, or returns the style of an
   *  existing matching scoped rule.
   */
  public AttributeSet2 addScopedRule(ElementList selectors) {
    // Scoped rules live in their own table. They are not marked user-defined and are not put into
    // styleList here.
    if (scopedRules == null)
      scopedRules = new Hashtable();
    String tag = ((Selector)selectors.lastElement()).getElementName();
    Object o = scopedRules.get(tag);
    AttributeSet2 style;
    if (o == null) {
      ElementList list = new ElementList();
      style = new AttributeSet2(false);
      // Only newly made styles are flagged scoped; a matched rule's style is returned as it is.
      style.setScoped(true);
      list.add(new StyleRule(selectors, style));
      scopedRules.put(tag, list);
    } else {
      ElementList list = (ElementList)o;
      StyleRule rule = findMatch(list, selectors);
      if (rule == null) {
        style = new AttributeSet2(false);
        style.setScoped(true);
        rule = new StyleRule(selectors, style);
        int index = 0;
        int spec = rule.getSpecificity();
        while (index < list.size() && spec <= ((StyleRule)list.get(index)).getSpecificity())
          index++;
        if (index < list.size())
          list.insert(index, rule);
        else
          list.add(rule);
      }
      else
        style = rule.getStyle();
    }
    return style;
  }
  
  /** Public access function to create a parsed value for ContentLoader 
   * @param sample is anything of possible type
  */
  public AttributeSet2 parseValueOfType(String sample) {
    AttributeSet2 result = null;

    if (parser == null)
      parser = new ContentLoader(this);
    try {
      result = parser.parse(sample, (byte)3);
    } catch (Exception e) {
      result = null;
    }
    return result;
  }

  /** Creates an empty style for a new rule on the given selectors
   */
  public AttributeSet2 createStyle(ElementList selectorList) { 
    // The rule is not stored in rules, scopedRules or styleList; only its style is returned.
    StyleRule rule = new StyleRule(selectorList, new AttributeSet2(false));
    return rule.getStyle(); // start with an empty style
  }


 /** Returns the first rule in the list that matches the given selectors,
  *  or null if there is none.
  */
 private StyleRule findMatch(ElementList list, ElementList sourceSelectors) {
    StyleRule rule = null;
    // Lists are kept in descending specificity, so this returns the most specific matching rule,
    // and the earliest added one among equals.
    Enumeration e = list.elements();
    while (e.hasMoreElements()) {
      rule = (StyleRule)e.nextElement();
      if (rule.matches(sourceSelectors))
        return rule;
    }
    return null;
  }

  public boolean removeRule(AttributeSet2 style) {
    boolean success = false;
    StyleRule rule = style.getRule();
    StyleRule found = null;
    if ((found = findInStyleList(style.getRule())) != null) {
      styleList.remove(found);
    }
    // A rule with specificity 1 whose name is one of the built-in tags is never removed: its style
    // is refreshed instead, so the tag keeps a rule. The underscores mark whole names, so "b" is
    // found as "_b_" but not inside "_tbody_". "*" is not in the list, so a "*" rule takes the
    // removal branch.
    if (style.getRule().getSpecificity() == 1 && ("_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_".indexOf("_" + style.getRule().getName() +"_")!=-1 )) {
      StyleRule target = findMatch((ElementList)rules.get(rule.getName()), rule.getSelectorList());
      AttributeSet2 att = target.getStyle();
      att.refresh();
      success = true;
    } else { 
      try {
        ElementList current = (ElementList)rules.get(rule.getName());
        int num = current.size();
        // Only the first matching rule is removed. A list that becomes empty takes its tag key out
        // of rules.
        for (int n = 0; n < num; n++)
          if (((StyleRule)current.get(n)).matches(rule)) {
            current.removeAt(n);
            break;
          }
        if (current.size() == 0)
          rules.remove(rule.getName());
          success = true;
        } catch (Exception e) {
          success = false;
        }
    }
    return success;
  }

  /**
   * Same as removeRule, except that a built-in tag rule is left untouched rather than refreshed.
   */
  public boolean removeRuleQuietly(AttributeSet2 style) {
    boolean success = false;
    StyleRule rule = style.getRule();
    StyleRule found = null;
    if ((found = findInStyleList(style.getRule())) != null) {
      styleList.remove(found);
    }
    if (style.getRule().getSpecificity() == 1 && ("_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_".indexOf("_" + style.getRule().getName() +"_")!=-1 )) {
      StyleRule target = findMatch((ElementList)rules.get(rule.getName()), rule.getSelectorList());
      AttributeSet2 att = target.getStyle();
      success = true;
    } else { 
      try {
        ElementList current = (ElementList)rules.get(rule.getName());
        int num = current.size();
        for (int n = 0; n < num; n++)
          if (((StyleRule)current.get(n)).matches(rule)) {
            current.removeAt(n);
            break;
          }
        if (current.size() == 0)
          rules.remove(rule.getName());
          success = true;
        } catch (Exception e) {
          success = false;
        }
    }
    return success;
  }

  /**
   * Returns false only when an exception is thrown.
   */
  public boolean resetRulesAndStyleList() {
    boolean result = true;
    try {
      resetToDefaults();
      if (styleList != null)
        styleList.clear();
    } catch (Exception ex) {
      result = false;
    }
    return result;
  }

  /**
   * Returns false after dispose, when rules is null. Each tag on the built-in list gets a fresh
   * list holding one rule with an empty style, and every other key is removed. tagStyles is left
   * as it is, so getTagStyle still returns the constructor defaults.
   */
  public boolean resetToDefaults() {
    if (rules == null)
      return false;
    Enumeration e = null;
    ElementList list = null;
    StyleRule rule = null;
    boolean result = false;
    try {
      // remove everything except default setup
      e = rules.elements();
      while (e.hasMoreElements()) {
        list = (ElementList)e.nextElement();
        // Only the first rule of each list decides the branch. The list's other rules, including
        // attribute rules such as a[href], are discarded either way.
        rule = (StyleRule)list.get(0);
        if (rule.kind == 1 && ("_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_".indexOf("_" + rule.getName() + "_")!=-1 || rule.getName().equals("*")) ) {
          Selector copy = new Selector(rule.getName());
          AttributeSet2 newStyle = new AttributeSet2(false);
          StyleRule newRule = new StyleRule(copy, newStyle);
          ElementList newList = new ElementList();
          newList.add(newRule);
          rules.remove(rule.getName());
          rules.put(rule.getName(), newList); // default setup
        } else if ("_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_".indexOf("_" + rule.getName() + "_")!=-1) {
          Selector copy = new Selector(rule.getName());
          AttributeSet2 newStyle = new AttributeSet2(false);
          StyleRule newRule = new StyleRule(copy, newStyle);
          ElementList newList = new ElementList();
          newList.add(newRule);
          rules.remove(rule.getName());
          rules.put(rule.getName(), newList); // default setup
        } else {
          rules.remove(rule.getName());

        }
      }
      result = true;
    } catch (Exception ex) {
      result = false;
    }
    return result;
  }

  /**
   * After dispose scopedRules is null, so this returns false.
   */
  public boolean resetAll() {
    boolean result = true;
    try {
      resetToDefaults();
      scopedRules.clear();
      if (styleList != null)
        styleList.clear();
    } catch (Exception ex) {
      result = false;
    }
    return result;
  }

  public boolean clearScoped() {
    boolean result = true;
    try {
      scopedRules.clear();
    } catch (Exception ex) {
      result = false;
    }
    return result;
  }
	
	/** Retrieves the default style for the specified TAG
   */
  static public AttributeSet2 getTagStyle(String name) {
    Object o = tagStyles.get(name);
    if (o != null)
      return (AttributeSet2)o;
    else
      return null;
  }

  /**
   * Returns the live list, kept in descending specificity; changing it changes the sheet.
   */
  public ElementList getRules(String name) {
    ElementList ruleList = null;
    if (rules == null)
      return null;
    if ((ruleList = (ElementList)rules.get(name)) != null)
      return ruleList;
    else
      return null;
  }

  public ElementList getScopedRules(String tag) {
    ElementList result = null;
    if (scopedRules == null)
      return null;
    Object ob;
    if ((ob = scopedRules.get(tag)) != null)
      result = (ElementList)ob;
    return result;
  }

/** Access for finding scoped attributes */
  public AttributeSet2 getScopedStyle(String tag, ElementList selGroup) {
    AttributeSet2 result = null;
    if (scopedRules == null)
      return null;
    ElementList scoped = getScopedRules(tag);
    if (scoped != null) {
      StyleRule rule = findMatch(scoped, selGroup);
      if (rule != null)
        result = rule.getStyle();
    }
    return result;
  }
  
	/** Returns the style stored under the given name, or null
  */
  public AttributeSet2 getNamedStyle(String name) {
    if (namedStyles == null)
      return null;
    Object os = namedStyles.get(name);
    if (os != null)
      return (AttributeSet2)os;
    else
      return null;
  }

/** Returns the rule lists indexed by tag name, or null */
  public Enumeration getRuleLists() {
    if (rules == null)
      return null;
    else 
      return rules.elements();
  }
  
  /** Returns the css style groups where A [href] and a [name] are only included
   * if there is a styleList and only when the UDS exists in the styleList
   */
  public Enumeration getStyledElements() {
    Vector vec = new Vector();
    Enumeration lists = getRuleLists();
    if (lists != null) {
      while (lists.hasMoreElements()) {
        ElementList method = (ElementList)lists.nextElement();
        // This local hides the rules field.
        Enumeration rules = method.elements();
        while (rules.hasMoreElements()) {
          StyleRule rule = (StyleRule)rules.nextElement();

          // exclude all but user defined a[href] and a[name]
          if (rule.getName().equals("a") && rule.selectorCount() == 1) {
            Selector[] sel = rule.getSelectors();
            if (sel[0].attributeCount() == 1) {
              Attribute[] att = sel[0].getAttributes();
              String name = att[0].name;
              String value = att[0].value;
              byte type = att[0].type;
              // An a[href] or a[name] rule without a value, like those made in the constructor, is
              // listed only when it was tracked in styleList.
              if (name != null && value == null && (name.equals("href") || name.equals("name"))) {
                if (styleList == null || findInStyleList(rule) == null)
                continue;
              }
            }
          }
          
          AttributeSet2 ats = rule.getStyle();
          StyleBlock stylePage = new StyleBlock(ats.getRule().getDisplayName());
          Iterator iter = ats.entries();
          while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            // Keys and values must be Strings, or these casts throw ClassCastException.
            stylePage.setValue((String)entry.getKey(), (String)entry.getValue());
          }
          vec.addElement(stylePage);
        }
      }
    }
    return vec.elements();
  }

/** Returns true iff a rule matches and contains information */
  public boolean hasMatch(ElementList sel) {
    // Searches every tag's list, not only the one for the last selector. A matching rule with an
    // empty style does not count.
    Enumeration rules;
    Enumeration lists = getRuleLists();
    if (lists != null) {
      while (lists.hasMoreElements()) {
        ElementList method = (ElementList)lists.nextElement();
        rules = method.elements();
        while (rules.hasMoreElements()) {
          StyleRule rule = (StyleRule)rules.nextElement();
          if (rule.matches(sel) && rule.getStyle().size() > 0)
            return true;
        }
      }
    }
    return false;
  }

  /** Returns the named styles, or null */
  public Enumeration getNamedStyles() {
    if (namedStyles == null)
      return null;
    else {
      return namedStyles.elements();
    }
  }

  /** Access for finding scoped attributes */
  public Enumeration getScopedRuleLists() {
    if (scopedRules == null)
      return null;
    else 
      return scopedRules.elements();
  }

  public Enumeration getAllRuleLists() {
    ElementList all = new ElementList();
    // Scoped lists come first in the combined enumeration, then the unscoped ones.
    Enumeration scoped = getScopedRuleLists();
    if (scoped != null) {
      while (scoped.hasMoreElements())
        all.add(scoped.nextElement());
    }
    Enumeration unscoped = getRuleLists();
    if (unscoped != null) {
      while (unscoped.hasMoreElements())
        all.add(unscoped.nextElement());
    }
    return all.elements();
  }

  /**
   * Compares with StyleRule.matches rather than identity and returns the stored rule. An object
   * that is not a StyleRule never matches. Without a styleList nothing is found.
   */
  public StyleRule findInStyleList(Object ob1) {
    if (styleList == null) return null;
    Enumeration e = styleList.elements();
    while (e.hasMoreElements()) {
      Object ob2 = e.nextElement();
      if (ob1 instanceof StyleRule && ob2 instanceof StyleRule) {
        if (((StyleRule)ob1).matches((StyleRule)ob2))
          return (StyleRule)ob2;
      }
    }
    return null;
  }

  public void addToStyleList(Object ob) {
    if (styleList == null) {
      styleList = new ElementList();
      styleList.add(ob);
    } else {
      // A rule that matches one already listed is not added, so the first one tracked keeps its
      // place.
      if (findInStyleList(ob) == null) styleList.add(ob);
    }
  }

  public String toString() {
    if (styleList == null)
      return "";
    StringBuffer result = new StringBuffer();

    Enumeration e = styleList.elements();
    while (e.hasMoreElements()) {
      Object o = e.nextElement();

      if (o instanceof StyleRule) {
        StyleRule rule = (StyleRule) o;
        // Rules with no properties are skipped, and other objects are written through their
        // toString. Entries are separated by CRLF.
        if (rule.getStyle().size() == 0) continue;
      }
      result.append(o);
      result.append("\r\n");
    }
    return result.toString();
  }
  
  /** Returns a merge of a list of three styles where:    <p>
   *  precedence is Tag Property, Derived Property, ScopedPropSet.
   *  The given styles are not altered.
   */
  static public AttributeSet2 mergeStyles(AttributeSet2 style1,
                                       AttributeSet2 style2,
                                       AttributeSet2 style3) {
    // Later sets override earlier ones. With font-size "small" in style1 and "large" in style3,
    // the result has "large".
    AttributeSet2 result = new AttributeSet2(false);
    Enumeration e = null;
    String name = null;
    if (style1 != null) {
      e = style1.getNames();
      while (e.hasMoreElements()) {
        name = (String)e.nextElement();
        result.setValue(name, style1.getValue(name));
      }
      if (style2 == null) result.setRule(style1.getOwnRule());
    }
    if (style2 != null) {
      e = style2.getNames();
      while (e.hasMoreElements()) {
        name = (String)e.nextElement();
        result.setValue(name, style2.getValue(name));
      }
      if (style3 == null && style1 != null) result.setRule(style1.getOwnRule());
    }
    if (style3 != null) {
      e = style3.getNames();
      while (e.hasMoreElements()) {
        name = (String)e.nextElement();
        result.setValue(name, style3.getValue(name));
      }
      if (style1 != null) result.setRule(style1.getOwnRule());
    }

//    pick up the right rule  (this is without regard to presence of inline)      
    if (style3 != null && style3.getRule() != null)
      result.setRule(style3.getRule());
    else if (style2 != null && style2.getRule() != null)
      result.setRule(style2.getRule());
    else if (style1 != null && style1.getRule() != null)
       result.setRule(style1.getRule());    

    return result;
  }
	
	public Vector getStyleNames(boolean forInlineOnly) {
	  return getStyleNamesDetailed(forInlineOnly, false);
	}

	/** Returns a vector of strings holding the user defined CSS style names
   *  @param forInlineOnly will exclude tags (just return region names) if true
   *  @param detailed is a flag used to control additional info returned. If true, the following
   *     info is returned: name, fontStyle, fontSize, fontType and then color in a 5 element String array per entry.
   *     If false, only the region names are included as Strings.
   *  @return a vector whose elements are either Strings for the style name or String arrays
   */
	public Vector getStyleNamesDetailed(boolean forInlineOnly, boolean detailed) {
	  Vector styleSelectors = new Vector();
	  StyleRule rule;
	  AttributeSet2 style;
	  String name = null;
	  
	  // Results come in this order: span rules, "*" rules, scoped span rules, scoped "*" rules.
	  // The "*" rules are left out in inline-only mode.
	  ElementList list = getRules("span");
	  Enumeration enum1 = null;
	  if (list != null) {
      enum1 = list.elements();
	    while (enum1.hasMoreElements()) {
		    rule = (StyleRule)enum1.nextElement();
		    // Only rules with exactly one selector that has a tag name are listed.
		    if (rule.selectorCount() == 1 && rule.getSelector(0).getTagName() != null) {
		      name = rule.getSelector(0).getTagName();
		      style = rule.getStyle();
		      if (!forInlineOnly) {
		        if (detailed) {
		          // Detailed entries are {name, font-style, font-size, font-family, color}.
		          String st[] = {name, style.getValue("font-style"), style.getValue("font-size"),  style.getValue("font-family"), style.getValue("color")};
		          styleSelectors.addElement(st);
		        } else
		          styleSelectors.addElement(name);
		      } else {
		        // Inline mode reports the name as a span selector, e.g. "note" becomes
		        // "span.note".
		        name = "span." + name;
		        if (detailed) {
		          String st[] = {name, style.getValue("font-style"), style.getValue("font-size"),
		                          style.getValue("font-family"), style.getValue("color")};
		          styleSelectors.addElement(st);
		        } else
		          styleSelectors.addElement(name);
		      } 
	      }
	    }
	  }
	  
	  if (!forInlineOnly) {
	    list = getRules("*");
	    if (list != null) {
		    enum1 = list.elements(); 
		    while (enum1.hasMoreElements()) {
		      rule = (StyleRule)enum1.nextElement();
		      if (rule.selectorCount() == 1 && rule.getSelector(0).getTagName() != null) {
		        if (detailed) {
		          style = rule.getStyle();
		          String st[] = {rule.getSelector(0).getTagName(), style.getValue("font-style"), style.getValue("font-size"),
		                          style.getValue("font-family"), style.getValue("color")};
		          styleSelectors.addElement(st);
		        } else
		          styleSelectors.addElement(rule.getSelector(0).getTagName());
		      }
		    }
		  }
		}
	  
	  list = this.getScopedRules("span");
	  if (list != null) {
	    enum1 = list.elements();
	    while (enum1.hasMoreElements()) {
		    rule = (StyleRule)enum1.nextElement();
		    if (rule.selectorCount() == 1 && rule.getSelector(0).getTagName() != null) {
		      name = rule.getSelector(0).getTagName();
		      style = rule.getStyle();
		      if (!forInlineOnly) {
		        if (detailed) {
		          String st[] = {name, style.getValue("font-style"), style.getValue("font-size"),  style.getValue("font-family"), style.getValue("color")};
		          styleSelectors.addElement(st);
		        } else
		          styleSelectors.addElement(name);
		      } else {
		        name = "span." + name;
		        if (detailed) {
		          String st[] = {name, style.getValue("font-style"), style.getValue("font-size"),
		                          style.getValue("font-family"), style.getValue("color")};
		          styleSelectors.addElement(st);
		        } else
		          styleSelectors.addElement(name);
		      } 
	      }
	    }
	  }
	  
	  if (!forInlineOnly) {
	    list = getScopedRules("*");
	    if (list != null) {
		    enum1 = list.elements(); 
		    while (enum1.hasMoreElements()) {
		      rule = (StyleRule)enum1.nextElement();
		      if (rule.selectorCount() == 1 && rule.getSelector(0).getTagName() != null) {
		        if (detailed) {
		          style = rule.getStyle();
		          String st[] = {rule.getSelector(0).getTagName(), style.getValue("font-style"), style.getValue("font-size"),
		                          style.getValue("font-family"), style.getValue("color")};
		          styleSelectors.addElement(st);
		        } else
		          styleSelectors.addElement(rule.getSelector(0).getTagName());
		      }
		    }
		  }
		}

	  return styleSelectors;
	}

	/**
	 * After this, most lookups return null or false and resetToDefaults fails. addRule and
	 * addScopedRule create new tables on demand, and the parser is rebuilt on next use. tagStyles
	 * is shared and left as it is.
	 */
	public void dispose() {
	  if (rules != null) {
	    rules.clear();
	    rules = null;
	  }
	  if (namedStyles != null) {
	    namedStyles.clear();
	    namedStyles = null;
	  }
	  if (styleList != null) {
	    styleList.clear();
	    styleList = null;
	  }
	  if (this.scopedRules != null) {
	    scopedRules.clear();
	    scopedRules = null;
	  }
	  parser = null;
	}

}
