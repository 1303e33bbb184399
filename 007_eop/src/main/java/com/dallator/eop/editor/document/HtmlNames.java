/*
 * Shared string constants for HTML tag, attribute and CSS margin names, all in lowercase.
 */
package com.dallator.eop.editor.document;

/**
 * Contains HTML tag, attribute and style names
 */
public class HtmlNames
{
    public static final String IMG = "img";
    public static final String ALT = "alt";
    public static final String BORDER = "border";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String SRC = "src";
    public static final String TARGET = "target";
    public static final String HREF = "href";
    public static final String NAME = "name";
    public static final String ALIGN = "align";

    /**
     * Tag names joined and wrapped in underscores, so a search for an underscore-wrapped name
     * matches whole names only: "_b_" is not found inside "_body_" or "_tbody_".
     */
    public static final String ALLOWED_TAGS = "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_";
    /**
     * Same underscore-delimited form; it lists p alongside the six heading levels.
     */
    public static final String HEADING_TAGS = "_p_h1_h2_h3_h4_h5_h6_";

    public static final String MARGIN_LEFT    = "margin-left";
    public static final String MARGIN_RIGHT   = "margin-right";
    public static final String MARGIN_TOP     = "margin-top";
    public static final String MARGIN_BOTTOM  = "margin-bottom";
    public static final String MARGIN         = "margin";
}
