/*
 * Collects names and fixed value sets for the HTML editor. HTML attribute and CSS property names
 * are plain string constants. The recognised element names are loaded into a shared Vector once,
 * when CssProperty is initialised. Block types, heading styles, list styles and alignments are
 * type-safe enumerations whose private constructors limit them to their static instances, so
 * callers compare them by reference. HeadingStyle maps its instances to tag names, while
 * ListStyleType and Alignment expose their underlying values.
 */
package com.dallator.eop.editor.for_;

import java.util.StringTokenizer;
import java.util.Vector;

public class EditorConstants {

    public static final class HtmlAttribute {
        /**
         * Each name is a new String object rather than the shared literal, so comparisons against
         * these must use equals; == against a literal gives false.
         */
        public static final String
                alt = new String("alt"),
                border = new String("border"),
                width = new String("width"),
                height = new String("height"),
                src = new String("src"),
                target = new String("target"),
                href = new String("href"),
                name = new String("name"),
                align = new String("align"),
                marginLeft = new String("margin-left"),
                marginRight = new String("margin-right"),
                marginTop = new String("margin-top"),
                marginBottom = new String("margin-bottom"),
                margin = new String("margin");
    }

    public static final class CssProperty {

        /**
         * Same rule as HtmlAttribute: these are distinct String objects, so compare them with
         * equals.
         */
        public static final String
                fontStyle = new String("font-style"),
                fontFamily = new String("font-family"),
                fontSize = new String("font-size"),
                fontWeight = new String("font-weight"),
                color = new String("color"),
                textAlign = new String("text-align"),
                textDecoration = new String("text-decoration"),
                verticalAlign = new String("vertical-align"),
                backgroundColor = new String("background-color"),
                background = new String("background"),
                marginBottom = new String("margin-bottom"),
                listStyleType = new String("list-style-type"),
                marginTop = new String("margin-top");

        /**
         * Public and mutable, and shared by every user of the class; after initialisation it holds
         * 34 lower-case element names in the order given below.
         */
        public static final Vector tagNames = new Vector();

        // element names, separated by "_"
        static {
            // StringTokenizer treats each underscore as a delimiter and skips runs of them, so the
            // leading and trailing underscores yield no empty names; the first token is a and the
            // last is div.
            StringTokenizer tg = new StringTokenizer("_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_", "_");
            while (tg.hasMoreTokens()) {
                tagNames.addElement(tg.nextToken());
            }
        }
    }

    public static class BlockType {
        private String label = null;
        public static final BlockType NORMAL = new BlockType("Normal"),
                ORDERED_LIST = new BlockType("Ordered list"),
                UNORDERED_LIST = new BlockType("Unordered list"),
                CODE = new BlockType("Code");

        private BlockType(String label) {
            this.label = label;
        }
    }

    public static class HeadingStyle {
        private String label = null;
        /**
         * Ten styles, of which only the six headings have a distinct HTML tag form; see toHtmlTag.
         */
        public static final HeadingStyle HEADING_1 = new HeadingStyle("Heading 1"),
                HEADING_2 = new HeadingStyle("Heading 2"),
                HEADING_3 = new HeadingStyle("Heading 3"),
                HEADING_4 = new HeadingStyle("Heading 4"),
                HEADING_5 = new HeadingStyle("Heading 5"),
                HEADING_6 = new HeadingStyle("Heading 6"),
                NONE = new HeadingStyle("None"),
                PREFORMATTED = new HeadingStyle("Preformatted"),
                DIV = new HeadingStyle("Div"),
                STANDARD = new HeadingStyle("Standard");

        private HeadingStyle(String label) {
            this.label = label;
        }

        /**
         * Maps the six heading labels to H1 to H6, ignoring case. Any other style returns its
         * label unchanged, for example PREFORMATTED yields Preformatted and NONE yields None, so
         * callers must handle those themselves.
         */
        public String toHtmlTag() {
            if (label.equalsIgnoreCase("Heading 1")) return "H1";
            if (label.equalsIgnoreCase("Heading 2")) return "H2";
            if (label.equalsIgnoreCase("Heading 3")) return "H3";
            if (label.equalsIgnoreCase("Heading 4")) return "H4";
            if (label.equalsIgnoreCase("Heading 5")) return "H5";
            if (label.equalsIgnoreCase("Heading 6")) return "H6";
            return label;
        }
    }

    public static class ListStyleType {
        private String value = null;

        /**
         * Values mix HTML ordered-list type values (a, A, 1) with CSS list-style-type keywords
         * (square, disc, circle); DEFAULT carries the word default.
         */
        public static final ListStyleType LOWER_ALPHA = new ListStyleType("a"),
                UPPER_ALPHA = new ListStyleType("A"),
                DECIMAL = new ListStyleType("1"),
                SQUARE = new ListStyleType("square"),
                DISC = new ListStyleType("disc"),
                CIRCLE = new ListStyleType("circle"),
                DEFAULT = new ListStyleType("default");

        private ListStyleType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


    /**
     * Type safe enumeration of the values of the
     * CSS property "text-align"
     */
    public static class Alignment {
        private String value = null;
        public static final Alignment NONE = new Alignment("none"),
                LEFT = new Alignment("left"),
                CENTER = new Alignment("center"),
                RIGHT = new Alignment("right"),
                JUSTIFY = new Alignment("justify");

        private Alignment(String value) {
            this.value = value;
        }

        /**
         * Package-private, so only code in this package can read the text-align value even though
         * the enumeration itself is public.
         */
        String getValue() {
            return value;
        }
    }

}
