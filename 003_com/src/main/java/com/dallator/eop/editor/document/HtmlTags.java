/*
 * Collects HTML element names, attribute names, CSS margin property names and literal values as
 * string constants, so document code can name them without repeating literals. The constants have
 * no behaviour of their own, and ALL_TAGS packs many of the element names into one
 * underscore-delimited string.
 */
package com.dallator.eop.editor.document;

public class HtmlTags {

    /**
     * Element names, in lower case as they are written in markup.
     */
    public static final String PARAGRAPH = "p";

    public static final String HEADING1 = "h1";

    public static final String HEADING2 = "h2";

    public static final String HEADING3 = "h3";

    public static final String HEADING4 = "h4";

    public static final String HEADING5 = "h5";

    public static final String HEADING6 = "h6";

    public static final String FONT = "font";

    public static final String BOLD = "b";

    public static final String ITALIC = "i";

    public static final String UNDERLINE = "u";

    public static final String UNORDERED_LIST = "ul";

    public static final String ORDERED_LIST = "ol";

    public static final String LIST_ITEM = "li";

    public static final String IMAGE = "img";

    public static final String BLOCKQUOTE = "blockquote";

    public static final String ANCHOR = "a";

    public static final String LINE_BREAK = "br";

    public static final String CENTER = "center";

    public static final String HORIZONTAL_RULE = "hr";

    public static final String PREFORMATTED = "pre";

    public static final String TABLE = "table";

    public static final String TABLE_ROW = "tr";

    public static final String TABLE_DATA = "td";

    public static final String TABLE_HEADER = "th";

    public static final String TABLE_HEAD = "thead";

    public static final String TABLE_BODY = "tbody";

    public static final String TABLE_FOOT = "tfoot";

    public static final String STRONG = "strong";

    public static final String EMPHASIS = "em";

    public static final String SUBSCRIPT = "sub";

    public static final String SUPERSCRIPT = "sup";

    public static final String SPAN = "span";

    public static final String DIV = "div";

    public static final String STRIKE = "strike";

    public static final String CAPTION = "caption";

    public static final String CITE = "cite";

    public static final String VARIABLE = "var";

    public static final String ADDRESS = "address";

    public static final String TELETYPE = "tt";

    public static final String CODE = "code";

    public static final String KEYBOARD = "kbd";

    public static final String SAMPLE = "samp";

    public static final String STRIKE_SHORT = "s";

    public static final String DELETE = "del";

    public static final String INSERT = "ins";

    public static final String FIELDSET = "fieldset";

    public static final String BIG = "big";

    public static final String SMALL = "small";

    public static final String HTML = "html";

    /**
     * Derived from the table-section names by dropping their first letter: "thead".substring(1)
     * gives "head", and BODY gets "body" from "tbody" the same way.
     */
    public static final String HEAD = TABLE_HEAD.substring(1);

    public static final String BODY = TABLE_BODY.substring(1);

    /**
     * Embedding and scripting elements, of which only object appears in ALL_TAGS.
     */
    public static final String APPLET = "applet";

    public static final String IFRAME = "iframe";

    public static final String MAP = "map";

    public static final String SCRIPT = "script";

    public static final String OBJECT = "object";

    /**
     * From here on the constants are attribute names rather than element names.
     */
    public static final String ALT = "alt";

    public static final String BORDER = "border";

    public static final String WIDTH = "width";

    public static final String HEIGHT = "height";

    public static final String SOURCE = "src";

    public static final String TARGET = "target";

    public static final String HREF = "href";

    public static final String NAME = "name";

    public static final String ID = "id";

    public static final String ALIGN = "align";

    /**
     * CSS margin property names, and the four side keywords below are the same suffixes without
     * the margin- prefix.
     */
    public static final String MARGIN_LEFT = "margin-left";

    public static final String MARGIN_RIGHT = "margin-right";

    public static final String MARGIN_TOP = "margin-top";

    public static final String MARGIN_BOTTOM = "margin-bottom";

    public static final String MARGIN = "margin";

    public static final String BOTTOM = "bottom";

    public static final String TOP = "top";

    public static final String RIGHT = "right";

    public static final String LEFT = "left";

    /**
     * Boolean values in their text form.
     */
    public static final String TRUE_VALUE = "true";

    public static final String FALSE_VALUE = "false";

    /**
     * Inline quotation element, listed apart from the other tags but still included in ALL_TAGS.
     */
    public static final String QUOTE = "q";

    /**
     * Every name is surrounded by underscores, so a lookup of "_" + tag + "_" matches whole names
     * only: "_b_" is found, while a search for "_b_" never matches inside "_body_" or
     * "_blockquote_". html, head, caption, applet, iframe, map and script are not in the list.
     */
    public static final String ALL_TAGS = "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_q_";

}
