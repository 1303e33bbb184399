/*
 * Holds the editor's CSS-like rule tables and answers style queries against them. Per-tag lists of
 * Selector and Rule pairs live in tagRules, class lists live in classRules, and an ordered rule
 * set is what toString writes out. A static registry holds per-tag default Rules and is shared by
 * every instance. The constructor fills the registry and the tag tables with HTML defaults and
 * ro-action command lists; addRule, addRuleSet and addClassRule then find or insert selectors,
 * keeping each list in descending specificity. The query methods list class selector names for
 * menus and resolve a property by falling back from a selector's own rule to the plain tag rule,
 * the class rule and finally the registry.
 */
package com.dallator.eop.editor.document.attributes;

import com.dallator.eop.editor.attributes.NamedTable;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.CssHandler;
import com.dallator.eop.editor.util.LinkedObjectList;
import com.dallator.eop.editor.util.StyleImageUtil;

import java.awt.GraphicsEnvironment;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Each value in tagRules and classRules is a LinkedObjectList of Selector objects. The key is the
 * element name passed to registerTag or addRule, or the element name of the first simple selector
 * for the rule-set methods. "*" is used as a key like any tag name.
 */
public class DefaultStylesheet {
    /**
     * Maps an element name to its Selector list, most specific first. The constructor creates it,
     * release sets it to null, and addRuleSet creates it again when needed.
     */
    private Hashtable tagRules;
    /**
     * Read by getNamedRule and getNamedRuleElements, which return null while this table is null;
     * release clears it.
     */
    private Hashtable namedRules;
    /**
     * Same layout as tagRules and filled by addClassRule. clearClassRules and clearAll empty it
     * but keep the table itself.
     */
    private Hashtable classRules;
    /**
     * Ordered entries written by toString. These are Selector objects added through addToRuleSet,
     * or HashMap entries whose non-String values are Rules and whose "media" key gives the media
     * text. Null until the first addToRuleSet call.
     */
    private LinkedObjectList ruleSet;
    /**
     * Created on first use by hasStyle or one of the parse methods, and dropped by release.
     */
    private CssHandler parser;

    /**
     * Property names used as keys in Rule maps; the names starting with ro- are the editor's own
     * keys.
     */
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
    /**
     * The value is a comma-separated list of command names enabled for the matching elements, as
     * the constructor sets for each tag.
     */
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
    /**
     * Balloon colour and width for the normal and the selected state; the constructor sets them on
     * the rodiff rules.
     */
    public static final String RO_BALLOON_WIDTH = "ro-balloon-width";
    public static final String RO_BALLOON_COLOR = "ro-balloon-color";
    public static final String RO_BALLOONSELECTED_WIDTH = "ro-balloonselected-width";
    public static final String RO_BALLOONSELECTED_COLOR = "ro-balloonselected-color";
    public static final String BORDER_LEFT_STYLE = "border-left-style";
    public static final String BORDER_RIGHT_STYLE = "border-right-style";
    public static final String BORDER_TOP_STYLE = "border-top-style";
    public static final String BORDER_BOTTOM_STYLE = "border-bottom-style";
    /**
     * Free text describing a class; it is the last field of the detailed arrays built by
     * addSelectorNames and addSelectorDescription.
     */
    public static final String RO_CLASSDESCRIPTION = "ro-classdescription";
    /**
     * When a class rule's value for this key equals "true", ignoring case, its selector is left
     * out of the name lists.
     */
    public static final String RO_HIDECLASS = "ro-hideclass";
    public static final String RO_DELETEABLEUSINGACTION = "ro-deleteableusingaction";

    /**
     * Static tag-to-Rule table shared by all instances and guarded by the class lock. Each
     * registerTag call replaces the entry for its tag, so the table holds the defaults from the
     * latest registration of that tag in any instance. The clearing methods and release do not
     * touch it.
     */
    private static Hashtable blockRegistry = new Hashtable();
    public static final Integer ZERO = new Integer(0);
    public static final Integer ONE = new Integer(1);
    public static final Integer TWO = new Integer(2);

    /**
     * Builds the default rules. Properties set on a Rule returned by registerTag go to the
     * registry entry for that tag, while the tagRules list for the tag starts with its own empty
     * Rule. Properties set on Rules returned by addRule go into tagRules.
     */
    public DefaultStylesheet() {
        tagRules = new Hashtable();
        classRules = new Hashtable();
        Rule body = registerTag("body");
        // Uses Times New Roman as the body font when the local graphics environment lists that
        // family; otherwise it uses the logical font name Serif.
        GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fontfamilyname = e.getAvailableFontFamilyNames();
        int len = fontfamilyname.length;
        String defaultfont = "Serif";
        for (int i = 0; i < len; i++) {
            if (fontfamilyname[i].equals("Times New Roman")) {
                defaultfont = fontfamilyname[i];
                break;
            }
        }
        body.setProperty(FONT_FAMILY, defaultfont);
        body.setProperty(FONT_SIZE, "small");
        body.setProperty(FONT_STYLE, "normal");
        body.setProperty(FONT_WEIGHT, "normal");
        body.setProperty(TEXT_ALIGN, "left");
        body.setProperty(TEXT_DECORATION, "normal");
        body.setProperty(MARGIN_LEFT, "20px");
        body.setProperty(MARGIN_TOP, "10");
        // One value shared as the top and bottom margin of the block tags below.
        String pointSize = "10px";
        Rule paragraph = registerTag("p");
        paragraph.setProperty(MARGIN_TOP, pointSize);
        paragraph.setProperty(MARGIN_BOTTOM, pointSize);
        // span is registered before its lang attribute rule because a later registerTag("span")
        // would replace the tag list and drop that rule.
        Rule span = registerTag("span");
        // Attribute rule for span with lang, no value and operator 1; addRule inserts it into the
        // existing span list by specificity.
        Rule style1 = addRule("span", "lang", null, (byte) 1);
        style1.setProperty(RO_ACTION, "LANGPROPERTIES");
        Rule h1 = registerTag("h1");
        h1.setProperty(FONT_SIZE, "x-large");
        h1.setProperty(FONT_WEIGHT, "bold");
        h1.setProperty(MARGIN_TOP, pointSize);
        h1.setProperty(MARGIN_BOTTOM, pointSize);
        Rule h2 = registerTag("h2");
        h2.setProperty(FONT_SIZE, "large");
        h2.setProperty(FONT_WEIGHT, "bold");
        h2.setProperty(MARGIN_TOP, pointSize);
        h2.setProperty(MARGIN_BOTTOM, pointSize);
        Rule h3 = registerTag("h3");
        h3.setProperty(FONT_SIZE, "medium");
        h3.setProperty(FONT_WEIGHT, "bold");
        h3.setProperty(MARGIN_TOP, pointSize);
        h3.setProperty(MARGIN_BOTTOM, pointSize);
        Rule h4 = registerTag("h4");
        h4.setProperty(FONT_SIZE, "small");
        h4.setProperty(FONT_WEIGHT, "bold");
        h4.setProperty(MARGIN_TOP, pointSize);
        h4.setProperty(MARGIN_BOTTOM, pointSize);
        Rule h5 = registerTag("h5");
        h5.setProperty(FONT_SIZE, "x-small");
        h5.setProperty(FONT_WEIGHT, "bold");
        h5.setProperty(MARGIN_TOP, pointSize);
        h5.setProperty(MARGIN_BOTTOM, pointSize);
        Rule h6 = registerTag("h6");
        h6.setProperty(FONT_SIZE, "xx-small");
        h6.setProperty(FONT_WEIGHT, "bold");
        h6.setProperty(MARGIN_TOP, pointSize);
        h6.setProperty(MARGIN_BOTTOM, pointSize);
        Rule quote = registerTag("blockquote");
        quote.setProperty(MARGIN_LEFT, "40px");
        quote.setProperty(MARGIN_RIGHT, "40px");
        quote.setProperty(RO_ACTION, "BLOCKQUOTEPROPERTIES,ENDENCLOSINGBLOCK");
        quote.setProperty(MARGIN_TOP, pointSize);
        quote.setProperty(MARGIN_BOTTOM, pointSize);
        // center is registered a second time further down. That call replaces this tag list and
        // registry entry and sets the same text-align again.
        Rule center = registerTag("center");
        center.setProperty(TEXT_ALIGN, "center");
        Rule pre = registerTag("pre");
        pre.setProperty(FONT_FAMILY, "Courier");
        Rule font = registerTag("font");
        Rule b = registerTag("b");
        b.setProperty(FONT_WEIGHT, "bold");
        Rule i = registerTag("i");
        i.setProperty(FONT_STYLE, "italic");
        Rule u = registerTag("u");
        u.setProperty(TEXT_DECORATION, "underline");
        Rule ul = registerTag("ul");
        ul.setProperty(MARGIN_LEFT, "40px");
        ul.setProperty(RO_ACTION, "ENDENCLOSINGBLOCK");
        Rule ol = registerTag("ol");
        ol.setProperty(MARGIN_LEFT, "40px");
        ol.setProperty(RO_ACTION, "ENDENCLOSINGBLOCK");
        Rule li = registerTag("li");
        li.setProperty(RO_ACTION, "LISTPROPERTIES");
        Rule img = registerTag("img");
        img.setProperty(RO_ACTION, "IMAGEPROPERTIES, RESETIMAGESIZE");
        Rule object = registerTag("object");
        object.setProperty(RO_ACTION, "OBJECTPROPERTIES");

        Rule anchor = registerTag("a");
        anchor.setProperty(TEXT_DECORATION, "underline");
        Rule br = registerTag("br");
        Rule hr = registerTag("hr");
        hr.setProperty(RO_ACTION, "HARDRULERPROPERTIES");
        hr.setProperty(MARGIN_TOP, pointSize);
        hr.setProperty(MARGIN_BOTTOM, pointSize);
        Rule table = registerTag("table");
        table.setProperty(RO_ACTION, "TABLEPROPERTIES,ROWPROPERTIES,COLUMNPROPERTIES,CELLPROPERTIES,CONVERTTABLEWIDTHTORELATIVE,DELETETABLE,DELETEROW,DELETECOLUMN,MERGECELL,MERGECELLABOVE,MERGECELLBELOW,MERGECELLLEFT,MERGECELLRIGHT,SPLITCELL,INSERTROW,INSERTCOLUMN,TABLEAUTOFORMAT");
        table.setProperty(MARGIN_TOP, pointSize);
        table.setProperty(MARGIN_BOTTOM, pointSize);
        Rule tr = registerTag("tr");
        Rule td = registerTag("td");
        td.setProperty(BORDER_TOP_COLOR, "#808080");
        td.setProperty(BORDER_LEFT_COLOR, "#808080");
        td.setProperty(BORDER_BOTTOM_COLOR, "c0c0c0");
        td.setProperty(BORDER_RIGHT_COLOR, "c0c0c0");
        Rule th = registerTag("th");
        th.setProperty(BORDER_TOP_COLOR, "#808080");
        th.setProperty(BORDER_LEFT_COLOR, "#808080");
        th.setProperty(BORDER_BOTTOM_COLOR, "c0c0c0");
        th.setProperty(BORDER_RIGHT_COLOR, "c0c0c0");
        Rule strong = registerTag("strong");
        strong.setProperty(FONT_WEIGHT, "bold");
        Rule em = registerTag("em");
        em.setProperty(FONT_STYLE, "italic");
        Rule strike = registerTag("s");
        strike.setProperty(TEXT_DECORATION, "line-through");
        Rule strike1 = registerTag("strike");
        strike1.setProperty(TEXT_DECORATION, "line-through");
        Rule strike2 = registerTag("del");
        strike2.setProperty(TEXT_DECORATION, "line-through");
        Rule sub = registerTag("sub");
        sub.setProperty(VERTICAL_ALIGN, "sub");
        Rule sup = registerTag("sup");
        sup.setProperty(VERTICAL_ALIGN, "super");
        Rule div = registerTag("div");
        div.setProperty(RO_ACTION, "ENDENCLOSINGBLOCK");
        Rule cite = registerTag("cite");
        cite.setProperty(FONT_STYLE, "italic");
        Rule var = registerTag("var");
        var.setProperty(FONT_STYLE, "italic");
        Rule address = registerTag("address");
        address.setProperty(FONT_STYLE, "italic");
        Rule code = registerTag("tt");
        code.setProperty(FONT_FAMILY, "monospaced");
        Rule code1 = registerTag("code");
        code1.setProperty(FONT_FAMILY, "monospaced");
        Rule code2 = registerTag("kbd");
        code2.setProperty(FONT_FAMILY, "monospaced");
        Rule code3 = registerTag("samp");
        code3.setProperty(FONT_FAMILY, "monospaced");
        Rule table0 = registerTag("thead");
        table0.setProperty(VERTICAL_ALIGN, "middle");
        Rule table1 = registerTag("tbody");
        table1.setProperty(VERTICAL_ALIGN, "middle");
        Rule table2 = registerTag("tfoot");
        table2.setProperty(VERTICAL_ALIGN, "middle");
        Rule df0 = registerTag("ins");
        df0.setProperty(TEXT_DECORATION, "underline");
        // Replaces the earlier center registration with an identical one.
        Rule df1 = registerTag("center");
        df1.setProperty(TEXT_ALIGN, "center");
        Rule fieldset = registerTag("fieldset");
        fieldset.setProperty("border-style", "inset");
        fieldset.setProperty("border-width", "2px");
        fieldset.setProperty("border-color", "#ccc");
        Rule big = registerTag("big");
        big.setProperty(FONT_SIZE, "117%");
        Rule small = registerTag("small");
        small.setProperty(FONT_SIZE, "83%");
        // The "*" entry carries the general command list. resolveProperty reaches it through
        // findBlock for selectors whose element is "*".
        Rule Undefined = registerTag("*");
        Undefined.setProperty(
                RO_ACTION,
                "CUT,COPY,PASTEWITHFILTER, PASTESPECIAL, PASTE,PASTEWITHSTYLEDEFS,PASTEPLAINTEXT,FIND,UNDO,ADVANCEDUNDO,REDO,ADVANCEDREDO,NEW,OPENFILE,LOAD,INFO,DOCSTAT,ORDEREDLIST,ADVANCEDORDEREDLIST,LOWERALPHAORDEREDLIST,UPPERALPHAORDEREDLIST,NUMERICORDEREDLIST,LOWERROMANORDEREDLIST,UPPERROMANORDEREDLIST,UNORDEREDLIST,ADVANCEDUNORDEREDLIST,CIRCLEUNORDEREDLIST,DISCUNORDEREDLIST,SQUAREUNORDEREDLIST,PARAGRAPHSTYLE,INCINDENT,DECINDENT,ALIGNLEFT,ALIGNRIGHT,ALIGNCENTER,ALIGNJUSTIFY,HIGHLIGHTTEXT,CHANGECASE,BOLD,ITALIC,UNDERLINE,STRIKETHROUGH,SUBSCRIPT,SUPERSCRIPT,COLOR,FONTSIZE,FONTTYPE,STYLESHEET,ADVANCEDSTYLESHEET,STYLESHEETPROPERTIES,IMAGE,HR,INSERTSPAN,LINK,SPECIALCHARACTER,INSERTCUSTOMTAG,BOOKMARK,INSERTHTML,INSERTTEXT,INSERTTABLE,INSERTTABLEDIALOG,INSERTTABLEWIZARD,OBJECT,SELECTALL,SHOWNALLCHAR,SHOWYSIWYGAREAONLY,STANDALONE,TREEVIEW,GOTONEXTBOOKMARK,GOTOPREVIOUSBOOKMARK,ACRONYM,INLINEQUOTE,SPELLCHECK,AUTOSPELLCHECK,AUTOSPELLCHECKSUGGESTION,THESAURUS,THESAURUSSUGGESTION,ADDWORD,IGNOREALL,PAGEPROPERTIES,INSERTDATETIME,COMMENT,CLEAN,HELP");

        // Attribute rules on a, with operator 0 and no value, go into tagRules. getAllStyleItems
        // hides these three unless they are also in the rule set.
        Rule styleAnchor = addRule("a", "href", null, (byte) 0);
        styleAnchor.setProperty(RO_ACTION, "LINKPROPERTIES,REMOVELINK");

        Rule styleNameAnchor = addRule("a", "name", null, (byte) 0);
        styleNameAnchor.setProperty(RO_ACTION, "BOOKMARKPROPERTIES,REMOVEBOOKMARK");

        Rule styleidAnchor = addRule("a", "id", null, (byte) 0);
        styleidAnchor.setProperty(RO_ACTION, "BOOKMARKPROPERTIES,REMOVEBOOKMARK");

        Rule ro_cdatastyle = registerTag("ro-cdata");
        ro_cdatastyle.setProperty(RO_ACTION, "CDATAPROPERTIES");

        Rule ro_pistyle = registerTag("ro-pi");
        ro_pistyle.setProperty(RO_ACTION, "PIPROPERTIES");

        Rule ro_commentstyle = registerTag("ro-comment");
        ro_commentstyle.setProperty(RO_ACTION, "COMMENTPROPERTIES");

        Rule q = registerTag("q");
        q.setProperty("ro-alwaysshowtags", "true");
        q.setProperty(RO_ACTION, "INLINEQUOTEPROPERTIES");

        Rule abbr = registerTag("abbr");
        abbr.setProperty(RO_ACTION, "ACRONYMPROPERTIES");

        Rule acronym = registerTag("acronym");
        acronym.setProperty(RO_ACTION, "ACRONYMPROPERTIES");

        // Rules for elements carrying rodiff attributes: red for deletions, green for insertions
        // and light blue for container and attribute changes. They share the "*" list with the
        // plain "*" rule.
        Rule del0 = addRule("*", "rodiff:delete", "true", (byte) 1);
        del0.setProperty(COLOR, "rgb(255,51,51)");
        del0.setProperty(TEXT_DECORATION, "line-through");
        del0.setProperty(RO_BALLOON_COLOR, "rgb(255,51,51)");
        del0.setProperty(RO_BALLOON_WIDTH, "1px");
        del0.setProperty(RO_BALLOONSELECTED_COLOR, "rgb(255,51,51)");
        del0.setProperty(RO_BALLOONSELECTED_WIDTH, "2px");

        Rule del3 = addRule("*", "rodiff:insert", "true", (byte) 1);
        del3.setProperty(COLOR, "rgb(0,150,0)");
        del3.setProperty(TEXT_DECORATION, "underline");
        del3.setProperty(RO_BALLOON_COLOR, "rgb(0,150,0)");
        del3.setProperty(RO_BALLOON_WIDTH, "1px");
        del3.setProperty(RO_BALLOONSELECTED_COLOR, "rgb(0,150,0)");
        del3.setProperty(RO_BALLOONSELECTED_WIDTH, "2px");

        // del and ins elements with a rodiff:index attribute reuse the deletion and insertion
        // colours.
        Rule del1 = addRule("del", "rodiff:index", null, (byte) 1);
        del1.setProperty(COLOR, "rgb(255,51,51)");
        del1.setProperty(TEXT_DECORATION, "line-through");
        del1.setProperty(RO_BALLOON_COLOR, "rgb(255,51,51)");
        del1.setProperty(RO_BALLOON_WIDTH, "1px");
        del1.setProperty(RO_BALLOONSELECTED_COLOR, "rgb(255,51,51)");
        del1.setProperty(RO_BALLOONSELECTED_WIDTH, "2px");

        Rule del2 = addRule("ins", "rodiff:index", null, (byte) 1);
        del2.setProperty(COLOR, "rgb(0,150,0)");
        del2.setProperty(TEXT_DECORATION, "underline");
        del2.setProperty(RO_BALLOON_COLOR, "rgb(0,150,0)");
        del2.setProperty(RO_BALLOON_WIDTH, "1px");
        del2.setProperty(RO_BALLOONSELECTED_COLOR, "rgb(0,150,0)");
        del2.setProperty(RO_BALLOONSELECTED_WIDTH, "2px");

        Rule del4 = addRule("*", "rodiff:new-container", null, (byte) 1);
        del4.setProperty(COLOR, "rgb(153,153,255)");
        del4.setProperty(TEXT_DECORATION, "underline");
        del4.setProperty(RO_BALLOON_COLOR, "rgb(153,153,255)");
        del4.setProperty(RO_BALLOON_WIDTH, "1px");
        del4.setProperty(RO_BALLOONSELECTED_COLOR, "rgb(153,153,255)");
        del4.setProperty(RO_BALLOONSELECTED_WIDTH, "2px");

        Rule del5 = addRule("*", "rodiff:old-attributes", null, (byte) 1);
        del5.setProperty(COLOR, "rgb(153,153,255)");
        del5.setProperty(TEXT_DECORATION, "underline");
        del5.setProperty(RO_BALLOON_COLOR, "rgb(153,153,255)");
        del5.setProperty(RO_BALLOON_WIDTH, "1px");
        del5.setProperty(RO_BALLOONSELECTED_COLOR, "rgb(153,153,255)");
        del5.setProperty(RO_BALLOONSELECTED_WIDTH, "2px");

        Rule del6 = addRule("*", "rodiff:new-attributes", null, (byte) 1);
        del6.setProperty(COLOR, "rgb(153,153,255)");
        del6.setProperty(TEXT_DECORATION, "underline");
        del6.setProperty(RO_BALLOON_COLOR, "rgb(153,153,255)");
        del6.setProperty(RO_BALLOON_WIDTH, "1px");
        del6.setProperty(RO_BALLOONSELECTED_COLOR, "rgb(153,153,255)");
        del6.setProperty(RO_BALLOONSELECTED_WIDTH, "2px");
    }

    /**
     * Replaces any list for pTag in tagRules with one holding a plain selector and a new empty
     * Rule. It then stores a second new Rule in the static registry and returns that second Rule.
     * Attribute or class rules added earlier to the tagRules list for pTag are dropped.
     */
    public Rule registerTag(String pTag)
    {
        SimpleSelector selector = new SimpleSelector(pTag);
        Rule style = new Rule( false );
        Selector sel = new Selector( selector, style );
        LinkedObjectList list = new LinkedObjectList();
        list.append( sel );
        tagRules.put(pTag, list );
        style = new Rule(false);
        // The registry is static and shared, so every write and read takes the class lock.
        synchronized(DefaultStylesheet.class) {
            blockRegistry.put(pTag, style );
        }
        return style;
    }

    /**
     * Finds or creates the Rule for pTag with one attribute condition; styleValue may be null, as
     * in the constructor calls. With an existing tag list, a selector that matches the new
     * one-element list is reused and its Rule is returned. Otherwise a new Selector is inserted by
     * specificity. Without a list, a new list holding just this selector is created.
     */
    public Rule addRule(String pTag, String styleProp, String styleValue, byte operator)
    {
        Object newStyle = null;
        SimpleSelector selector = new SimpleSelector(pTag);
        AttributeCondition attr = new AttributeCondition(styleProp);
        attr.setAttributeValue(styleValue);
        attr.setOperator(operator);
        selector.addAttribute(attr);
        Object styleList = null;
        Object style = tagRules.get(pTag);
        if (style != null) {
            LinkedObjectList list = (LinkedObjectList) style;
            styleList = new LinkedObjectList();
            ((LinkedObjectList) styleList).append(selector);
            // When a matching selector exists, its Rule is returned and the list stays unchanged,
            // so repeated calls do not add entries.
            Selector ruleSelector = findMatchingRule(list, (LinkedObjectList) styleList);
            if (ruleSelector == null) {
                newStyle = new Rule(false);
                ruleSelector = new Selector(selector, (Rule) newStyle);
                int size = list.getSize();
                int i = 0;
                int specificity = ruleSelector.getSpecificity();
                Selector listSelector;
                // the list is kept ordered by descending specificity
                for (; i < size; i++) {
                    listSelector = (Selector) list.elementAt(i);
                    // The loop stops at the first entry less specific than the new one, so entries
                    // of equal specificity keep insertion order. Example: with existing
                    // specificities [11, 1], a new 1 passes both and is appended, while a new 11
                    // passes the first and is inserted at index 1.
                    if (specificity <= listSelector.getSpecificity()) {
                        continue;
                    } else {
                        break;
                    }
                }
                // i equals size when no entry is less specific, so the selector goes to the end.
                if (i < size) {
                    list.insertAt(i, ruleSelector);
                } else {
                    list.append(ruleSelector);
                }
            } else {
                newStyle = ruleSelector.getStyle();
            }
        } else {
            newStyle = new Rule(false);
            styleList = new LinkedObjectList();
            LinkedObjectList styleList0 = (LinkedObjectList) styleList;
            styleList0.append(new Selector(selector, (Rule) newStyle));
            tagRules.put(pTag, styleList);
        }
        return (Rule) newStyle;
    }


    /**
     * Wraps the text in an empty block and asks the parser to validate it; for example "p.note"
     * becomes "p.note { } ". The method returns the parser's answer.
     */
    public boolean hasStyle(String styleDec) {
        if (parser == null) parser = new CssHandler(this);
        return parser.validate(styleDec + " { } ");
    }

    public Rule newRootStyle() {
        return new Rule(true);
    }

    /**
     * Appends an empty block so the text is parsed as a selector with no declarations, in mode 0.
     * Any exception from the parser gives null.
     */
    public Rule parseRule(String style) {
        if (parser == null) parser = new CssHandler(this);
        Rule parsedRule = null;
        try {
            parsedRule = parser.parseByMode(style + "{ }", (byte) 0);
        } catch (Exception e) {
            parsedRule = null;
        }
        return parsedRule;
    }

    /**
     * Parses the text as given in mode 0, without adding a block; a parser exception gives null.
     */
    public Rule parseDeclarations(String style) {
        if (parser == null) parser = new CssHandler(this);
        Rule parsedRule = null;
        try {
            parsedRule = parser.parseByMode(style, (byte) 0);
        } catch (Exception e) {
            parsedRule = null;
        }
        return parsedRule;
    }
    /**
     * Parses the selector text in mode 1, with the same null result on an exception.
     */
    public Rule parseSelector(String selstring) {
        if (parser == null) parser = new CssHandler(this);
        Rule parsedRule = null;
        try {
            parsedRule = parser.parseByMode(selstring, (byte) 1);
        } catch (Exception e) {
            parsedRule = null;
        }
        return parsedRule;
    }
    /**
     * Keys the rule by the element name of the first simple selector, then finds a matching
     * selector or inserts a new one by specificity, as addRule does. The returned Rule, whether
     * new or reused, is switched to recording. With addAsWhole the selector is also appended to
     * ruleSet unless a matching one is already there, so toString will write it.
     */
    public Rule addRuleSet(LinkedObjectList selectors, boolean addAsWhole) {
        // tagRules is null after release; it is created again here so rules can still be added.
        if (tagRules == null) tagRules = new Hashtable();
        Rule newRule = null;
        Selector ruleSelector;
        // selectors must be non-empty and its first element a SimpleSelector, or the cast or the
        // lookup fails.
        SimpleSelector firsSel = (SimpleSelector) selectors.getFirst();
        String tagName = firsSel.getElementName();
        Object tagStyles = tagRules.get(tagName);
        Object styleList;
        if (tagStyles == null) {
            styleList = new LinkedObjectList();
            newRule = new Rule(false);
            ruleSelector = new Selector(selectors, newRule);
            ((LinkedObjectList) styleList).append(ruleSelector);
            tagRules.put(tagName, styleList);
        } else {
            styleList = (LinkedObjectList) tagStyles;
            ruleSelector = findMatchingRule((LinkedObjectList) styleList, selectors);
            if (ruleSelector == null) {
                newRule = new Rule(false);
                ruleSelector = new Selector(selectors, newRule);
                int size = ((LinkedObjectList) styleList).getSize();
                int i = 0;
                int specificity = ruleSelector.getSpecificity();
                Selector listSelector;
                for (; i < size; i++) {
                    listSelector = (Selector) ((LinkedObjectList) styleList).elementAt(i);
                    if (specificity <= listSelector.getSpecificity()) {
                        continue;
                    } else {
                        break;
                    }
                }
                if (i < size) {
                    ((LinkedObjectList) styleList).insertAt(i, ruleSelector);
                } else {
                    ((LinkedObjectList)styleList).append(ruleSelector);
                }
            } else {
                newRule = ruleSelector.getStyle();
            }
        }
        // Recording is switched on for reused rules as well as new ones.
        newRule.setRecording(true);
        if (addAsWhole) {
            addToRuleSet(ruleSelector);
        }
        return newRule;
    }

    /**
     * Does the same find-or-insert into classRules, keyed by the first simple selector's element
     * name. Only newly created rules are marked modified; a reused rule keeps its flag. Class
     * rules are not added to ruleSet and do not get recording switched on.
     */
    public Rule addClassRule(LinkedObjectList selectors) {
        if (classRules == null) classRules = new Hashtable();
        Rule newRule = null;
        Selector ruleSelector;
        SimpleSelector firsSel = (SimpleSelector) selectors.getFirst();
        String tagName = firsSel.getElementName();
        Object tagStyles = classRules.get(tagName);
        Object styleList;
        if (tagStyles == null) {
            styleList = new LinkedObjectList();
            newRule = new Rule(false);
            newRule.setModified(true);
            ruleSelector = new Selector(selectors, newRule);
            ((LinkedObjectList) styleList).append(ruleSelector);
            classRules.put(tagName, styleList);
        } else {
            styleList = (LinkedObjectList) tagStyles;
            ruleSelector = findMatchingRule((LinkedObjectList) styleList, selectors);
            if (ruleSelector == null) {
                newRule = new Rule(false);
                newRule.setModified(true);
                ruleSelector = new Selector(selectors, newRule);
                int size = ((LinkedObjectList) styleList).getSize();
                int i = 0;
                int specificity = ruleSelector.getSpecificity();
                Selector listSelector;
                for (; i < size; i++) {
                    listSelector = (Selector) ((LinkedObjectList) styleList).elementAt(i);
                    if (specificity <= listSelector.getSpecificity()) {
                        continue;
                    } else {
                        break;
                    }
                }
                if (i < size) {
                    ((LinkedObjectList) styleList).insertAt(i, ruleSelector);
                } else {
                    ((LinkedObjectList)styleList).append(ruleSelector);
                }
            } else {
                newRule = ruleSelector.getStyle();
            }
        }
        return newRule;
    }

    /**
     * Parses a single value in mode 3, with the same null result on an exception.
     */
    public Rule parseValue(String value)
    {
        if (parser == null) parser = new CssHandler(this);
        Rule parsedRule = null;
        try {
            parsedRule = parser.parseByMode(value, (byte) 3);
        } catch (Exception e) {
            parsedRule = null;
        }
        return parsedRule;
    }

    /**
     * Creates a Rule bound to a new Selector for selectors without storing it in any table, so the
     * lookup methods do not find it.
     */
    public Rule newStyleFor(LinkedObjectList selectors) {
        Rule rule = new Rule(false);
        Selector sel2 = new Selector(selectors, rule);
        return sel2.getStyle();
    }

    /**
     * Returns the first selector in list order that matchesSimpleSelectors accepts, or null.
     * Because the lists are ordered by specificity, more specific entries are tried first.
     */
    private Selector findMatchingRule (LinkedObjectList ruleList, LinkedObjectList selectors){
        Enumeration ruleEnum = ruleList.elements();
        Selector sel = null, matchingSelector = null;
        while (ruleEnum.hasMoreElements()) {
                sel = (Selector) ruleEnum.nextElement();
                if (sel.matchesSimpleSelectors(selectors)) {
                    matchingSelector = sel;
                    break;
                }
        }
        return matchingSelector;
    }

    /**
     * Removes the matching selector from ruleSet when one is there, then updates tagRules. For any
     * rule other than a plain built-in tag rule, the first matching selector is removed and an
     * emptied list is taken out of the table. An exception, such as no list for the element name,
     * makes the method return false.
     */
    public boolean removeStyle(Rule rule)
    {
        Selector sel2 = rule.getSelector();
        Selector origSel = null;
        if((origSel = findRuleFor(rule.getSelector()))!=null){
            ruleSet.remove(origSel);
        }
        // The name is wrapped in underscores before the search, so only whole names match: "_sub_"
        // is found, while "su" gives "_su_", which is not. "*" is not in the list, so a plain "*"
        // rule takes the removal branch.
        if (rule.getSelector().getSpecificity()!=1 || "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_q_".indexOf("_"+rule.getSelector().getElementName()+"_")==-1){
            try {
              LinkedObjectList list = (LinkedObjectList)tagRules.get(sel2.getElementName());
              int size =list.getSize();
              int i=0;
              for(;i<size;i++){
                Selector listSelector = (Selector)list.elementAt(i);
                if (listSelector.matchesSelector(sel2)){
                  list.removeAt(i);
                  break;
                }
              }
              if(list.getSize()==0){
                tagRules.remove(sel2.getElementName());
              }
              return true;
            } catch (Exception ex) {
              return false;
            }
        } else {
            // plain rules of built-in tags are only emptied, never removed
            findMatchingRule((LinkedObjectList)tagRules.get(sel2.getElementName()), sel2.getSimpleSelectorList()).getStyle().reset();
            return true;
        }
    }

    /**
     * Same as removeStyle, except that a plain built-in tag rule is looked up but neither removed
     * nor reset; that branch returns true without changing anything.
     */
    public boolean removeRule(Rule currentRule)
    {
        Selector sel2 = currentRule.getSelector();
        Selector origSel = null;
        if((origSel = findRuleFor(currentRule.getSelector()))!=null){
            ruleSet.remove(origSel);
        }
        if (currentRule.getSelector().getSpecificity()!=1 || "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_q_".indexOf("_"+currentRule.getSelector().getElementName()+"_")==-1){
            try {
              LinkedObjectList list = (LinkedObjectList)tagRules.get(sel2.getElementName());
              int size =list.getSize();
              int i=0;
              for(;i<size;i++){
                Selector listSelector = (Selector)list.elementAt(i);
                if (listSelector.matchesSelector(sel2)){
                  list.removeAt(i);
                  break;
                }
              }
              if(list.getSize()==0){
                tagRules.remove(sel2.getElementName());
              }
              return true;
            } catch (Exception ex) {
              return false;
            }
        } else {
            findMatchingRule((LinkedObjectList)tagRules.get(sel2.getElementName()), sel2.getSimpleSelectorList()).getStyle();
            return true;
        }
    }

    /**
     * Clears the tag rules and ruleSet but keeps the class rules and the static registry. The
     * result of clearTagRules is ignored, so this method returns false only when an exception
     * reaches it.
     */
    public boolean resetAll()
    {
        try{
        clearTagRules();
        if(ruleSet!=null) ruleSet.clear();
        return true;
        } catch(Exception ex) {
            return false;
        }
    }


    /**
     * Returns false only when tagRules is null or an exception is caught. Each list is judged by
     * its first, most specific selector. Built-in tag names get a fresh list with one empty plain
     * rule in either branch, and so does a plain "*" rule. Every other list is removed, and
     * attribute rules of built-in tags, such as a[href], go with their list.
     */
    public boolean clearTagRules()
    {
        if (tagRules == null) return false;
        try {
            Enumeration elements = tagRules.elements();
            while (elements.hasMoreElements()) {
                LinkedObjectList rulelist =(LinkedObjectList) elements.nextElement();
                Selector origSel = (Selector)rulelist.elementAt(0);
                    // built-in tags get a fresh empty rule, all other tag rules are dropped
                    if (origSel.specificity==1 && ("_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_q_".indexOf("_"+origSel.getElementName()+"_")!=-1||origSel.getElementName().equals("*"))){
                        SimpleSelector selector = new SimpleSelector(origSel.getElementName());
                        Rule style = new Rule( false );
                        Selector selectoR = new Selector( selector, style );
                        LinkedObjectList list = new LinkedObjectList();
                        list.append( selectoR );
                        tagRules.remove(origSel.getElementName() );
                        tagRules.put(origSel.getElementName(), list );
                    } else {
                        // A built-in tag whose first selector is more than a plain tag selector is
                        // still reset to one empty plain rule here.
                        if ("_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_q_".indexOf("_"+origSel.getElementName()+"_")!=-1){
                            SimpleSelector selector = new SimpleSelector(origSel.getElementName());
                            Rule style = new Rule( false );
                            Selector selectoR = new Selector( selector, style );
                            LinkedObjectList list = new LinkedObjectList();
                            list.append( selectoR );
                            tagRules.remove(origSel.getElementName() );
                            tagRules.put(origSel.getElementName(), list );
                        } else {
                            // Lists for tags outside the built-in list, and a "*" list whose first
                            // selector is not plain, are removed entirely.
                            tagRules.remove(origSel.getElementName());
                        }
                    }
                }
            return true;
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * Clears the tag rules, class rules and ruleSet. After release classRules is null, so the
     * exception from clear is caught and the method returns false.
     */
    public boolean clearAll()
    {
        try{
            clearTagRules();
            classRules.clear();
            if(ruleSet!=null) ruleSet.clear();
            return true;
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * Empties classRules; after release the table is null and the caught exception gives false.
     */
    public boolean clearClassRules()
    {
        try{
            classRules.clear();
            return true;
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * Returns the default Rule stored by the latest registerTag call for this tag in any instance,
     * or null when the tag was never registered.
     */
    public static Rule findBlock( String pTagName )
    {
        Rule result = null;
        Object block = null;
        synchronized(DefaultStylesheet.class) {
            block = blockRegistry.get( pTagName );
        }
        if (block != null) {
            result = (Rule)block;
        }
        return result;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it affect this stylesheet.
     * Returns null when the table is gone or has no entry for the tag.
     */
    public LinkedObjectList getTagRules(String tagName)
    {
        if (tagRules == null) {
            return null;
        }
        Object styles =tagRules.get(tagName);
        LinkedObjectList result = null;
        if (styles != null) {
            result = (LinkedObjectList) styles;
        }
        return result;
    }
    /**
     * Same as getTagRules, but reads the class rules.
     */
    public LinkedObjectList getClassRules(String tagName)
    {
        if (classRules == null) {
            return null;
        }
        Object styles =classRules.get(tagName);
        LinkedObjectList result = null;
        if (styles != null) {
            result = (LinkedObjectList) styles;
        }
        return result;
    }

    /**
     * Returns the Rule of the first class selector for tagName that matches selectorlist. Returns
     * null when there is no class table, no list for the tag, or no match.
     */
    public Rule findClassStyle(String tagName, LinkedObjectList selectorlist){
        Rule rule = null;
        if(classRules==null) return null;
        LinkedObjectList classRule = getClassRules(tagName);
        Selector matchingSelector = null;
        if(classRule!=null){
            matchingSelector = findMatchingRule(classRule, selectorlist);
            if(matchingSelector!=null) rule = matchingSelector.getStyle();
        }
        return rule;
    }

    public Rule getNamedRule( String namePart )
    {
        if (namedRules == null) {
            return null;
        }
        Object result = namedRules.get(namePart);
        if (result != null) {
            return (Rule) result;
        }
        return null;
    }

    /**
     * Enumerates the per-tag lists rather than single selectors; returns null after release.
     */
    public Enumeration getTagRuleElements()
    {
        if (tagRules == null) {
            return null;
        }
        return tagRules.elements();
    }

    /**
     * Turns every tag-rule selector into a NamedTable named by its selector text and holding the
     * rule's properties; class rules are not included. The order follows the Hashtable enumeration
     * and then each list.
     */
    public Enumeration getAllStyleItems(){
        Vector result = new Vector();
        Enumeration tagRulesEnum = getTagRuleElements();
        Rule rule = null;
        Selector tagsel = null;
        if(tagRulesEnum!=null){
            while(tagRulesEnum.hasMoreElements()){
                Enumeration subRulesEnum = ((LinkedObjectList)tagRulesEnum.nextElement()).elements();
                while(subRulesEnum.hasMoreElements()){
                    tagsel = (Selector)subRulesEnum.nextElement();
                    // Only a selectors with one simple selector and exactly one attribute
                    // condition are checked for hiding.
                    if (tagsel.getElementName().equals("a")&&tagsel.getSimpleSelectorCount()==1){
                        SimpleSelector simpleSel = tagsel.getSimpleSelectorArray()[0];
                        if (simpleSel.getAttributeCount()==1){
                            AttributeCondition att = simpleSel.getAttributes()[0];
                            String name = att.attributeName;
                            String value = att.attributeValue;
                            byte b = att.operator;
                            // plain link and bookmark rules are listed only when they are part of the rule set
                            if (name != null && value == null
                                    && (name.equals("href") || name.equals("name") || name.equals("id"))
                                    && (ruleSet == null || findRuleFor(tagsel) == null)) {
                                continue;
                            }
                        }
                    }
                    rule = tagsel.getStyle();
                    NamedTable arrn = new NamedTable(rule.getSelector().getSelectorText());
                    for (Iterator iterator = rule.iterateProperties();
                         iterator.hasNext(); ) {
                        Map.Entry obj = (Map.Entry) iterator.next();
                        // Keys and values are cast to String, so every property in the rule must
                        // map a String to a String.
                        arrn.put((String) obj.getKey(), (String) obj.getValue());
                    }
                    result.addElement(arrn);
                }
            }
        }
        return result.elements();
    }

    /**
     * Scans every tag list, not only the one for the given element, and returns true at the first
     * matching selector whose Rule has a size above zero. A matching but empty rule does not
     * count, and the search goes on.
     */
    public boolean hasMatchingRule(LinkedObjectList selectors){
        Enumeration tagRulesEnum = getTagRuleElements();
        Selector tagsel = null;
        if(tagRulesEnum!=null){
            while(tagRulesEnum.hasMoreElements()){
                Enumeration subRulesEnum = ((LinkedObjectList)tagRulesEnum.nextElement()).elements();
                while(subRulesEnum.hasMoreElements()){
                    tagsel = (Selector)subRulesEnum.nextElement();
                    if(tagsel.matchesSimpleSelectors(selectors)){
                        Rule styl = tagsel.getStyle();
                        if(styl.size()>0) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null while there is no named-rule table.
     */
    public Enumeration getNamedRuleElements()
    {
        if (namedRules == null) {
            return null;
        }
        return namedRules.elements();
    }

    /**
     * Enumerates the per-tag class lists; returns null after release.
     */
    public Enumeration getClassRuleElements()
    {
        if (classRules == null) {
            return null;
        }
        return classRules.elements();
    }

    /**
     * Returns an enumeration of lists, with all class lists first and then all tag lists.
     */
    public Enumeration getAllRuleElements()
    {
        LinkedObjectList result = new LinkedObjectList();
        Enumeration classRuleEnum = getClassRuleElements();
        if (classRuleEnum != null) {
            while (classRuleEnum.hasMoreElements()) {
                result.append(classRuleEnum.nextElement());
            }
        }
        Enumeration tagRuleEnum = getTagRuleElements();
        if (tagRuleEnum != null) {
            while (tagRuleEnum.hasMoreElements()) {
                result.append(tagRuleEnum.nextElement());
            }
        }
        return result.elements();
    }

    /**
     * Returns the first Selector in ruleSet that the given Selector matches. A non-Selector
     * argument never matches, and non-Selector entries such as media maps are skipped, so the
     * result is then null.
     */
    public Selector findRuleFor(Object objectForNewRule){
        if (ruleSet == null) return null;
        Object existingRule = null;
        Enumeration ruleEnum = ruleSet.elements();
        while(ruleEnum.hasMoreElements()){
            existingRule = ruleEnum.nextElement();
            if (objectForNewRule instanceof Selector && existingRule instanceof Selector) {
                if (((Selector) objectForNewRule).matchesSelector((Selector) existingRule)) {
                    return (Selector) existingRule;
                }
            }
        }
        return null;
    }

    /**
     * Creates ruleSet on first use. Later Selectors are appended only when no matching one is
     * present; any other object is always appended, since findRuleFor never matches it.
     */
    public void addToRuleSet(Object ruleSelector){
        if (ruleSet==null){
            ruleSet = new LinkedObjectList();
            ruleSet.append(ruleSelector);
        } else {
            if(findRuleFor(ruleSelector)==null) ruleSet.append(ruleSelector);
        }
    }

    @Override
    public String toString(){
        if (ruleSet==null) return "";
        StringBuffer result = new StringBuffer();
        Enumeration ruleEnum = ruleSet.elements();
        Object existingRule = null;
        Object object = null;
        while(ruleEnum.hasMoreElements()){
            existingRule = ruleEnum.nextElement();
            // Selectors whose rule is empty produce no text and no blank line.
            if ((existingRule instanceof Selector) && ((Selector)existingRule).getStyle().size()==0) continue;
            if (existingRule instanceof HashMap) {
                Iterator keys = ((HashMap)existingRule).keySet().iterator();
                while(keys.hasNext()){
                    object = ((HashMap)existingRule).get(keys.next());
                    if ( !(object instanceof String)) {
                        Rule rule = (Rule) object;
                        // Sets the selector's style to this rule before the selector is printed,
                        // which changes the selector as a side effect.
                        rule.getSelector().setStyle(rule);
                        result.append("@media " + ((HashMap) existingRule).get("media") + " {\r\n");
                        result.append(rule.getSelector());
                        result.append("\r\n}\r\n");
                    }
                }
            } else {
                result.append(existingRule);
            }
            result.append("\r\n");
        }

        return result.toString();

    }

    /**
     * Copies properties from up, then intermediate, then down, so later ones win. For example, up
     * {color: red, font-weight: bold} and down {color: blue} give {color: blue, font-weight:
     * bold}. Null arguments are skipped. User data comes from styleUp only (none when it is null,
     * as when an element has no class rule). The selector is taken from the lowest non-null style
     * that has one.
     */
    public static Rule mergeStyles(Rule styleUp, Rule styleInt, Rule styleDown){
        String propName = null;
        Iterator keyIt = null;
        // The result is a new non-root Rule; the properties of the inputs are only read, though
        // the chosen selector object is shared with the input it comes from.
        Rule result = new Rule(false);
        Rule up = styleUp;
        if (null != up) {
            keyIt = up.getMap().keySet().iterator();
            while (keyIt.hasNext()) {
                propName = (String) keyIt.next();
                result.setProperty(propName, up.getProperty(propName));
            }
            // styleUp's user data is copied here only when styleInt is null. The later stages copy
            // it again when they run, so with up and down but no intermediate style it is copied
            // twice.
            if(styleInt==null) result.putAllUserData(styleUp.getUserDataMap());
        }
        Rule intermediate = styleInt;
        if (null != intermediate) {
            keyIt = intermediate.getMap().keySet().iterator();
            while (keyIt.hasNext()) {
                propName = (String) keyIt.next();
                result.setProperty(propName, intermediate.getProperty(propName));
            }
            if(styleDown==null && null != up) result.putAllUserData(styleUp.getUserDataMap());
        }
        Rule down = styleDown;
        if (null != down) {
            keyIt = down.getMap().keySet().iterator();
            while (keyIt.hasNext()) {
                propName = (String) keyIt.next();
                result.setProperty(propName, down.getProperty(propName));
            }
            if (null != up) result.putAllUserData(styleUp.getUserDataMap());
        }
        if (styleDown!=null && styleDown.getSelector() != null) {
            result.setSelector(styleDown.getSelector());
        } else if (styleInt!=null && styleInt.getSelector() != null) {
            result.setSelector(styleInt.getSelector());
        } else if (styleUp!=null && styleUp.getSelector() != null) {
            result.setSelector(styleUp.getSelector());
        }
        return result;
    }

    /**
     * For each name in StyledElement.PARAGRAPH_TAGS, adds the class selector names and then the tag selector
     * names, each prefixed with the tag, for example "p.note".
     */
    public Vector getBlockSelectors(boolean showstyle){
        Vector name = new Vector();
        // PARAGRAPH_TAGS gives the order of the result. For each tag, class rules come before tag
        // rules, and names that appear in both lists are added twice.
        String[] tagnames = StyledElement.PARAGRAPH_TAGS;
        int len = tagnames.length;
        String tagname = null;
        for(int i=0;len>i;i++){
            tagname = tagnames[i];
            addSelectorNames( tagname, showstyle, name, getClassRules(tagname));
            addSelectorNames( tagname, showstyle, name, getTagRules(tagname));
        }
        return name;
    }

   /**
    * With spanonly, only the span lists are read and names get the "span." prefix. Otherwise the
    * "*" lists are read too and no prefix is added, so the names are bare class names. The order
    * is span tag rules, "*" tag rules, span class rules, then "*" class rules.
    */
   public Vector getSpanSelectors(boolean spanonly, boolean showstyle){
       String prefix = spanonly? "span":null;
       Vector name = new Vector();
       addSelectorNames( prefix, showstyle, name, getTagRules( "span"));
       if(!spanonly) {
           addSelectorNames( prefix, showstyle, name, getTagRules( "*" ) );
       }
       addSelectorNames( prefix, showstyle, name, getClassRules( "span" ) );
       if(!spanonly) {
           addSelectorNames( prefix, showstyle, name, getClassRules( "*" ) );
       }
       return name;
   }

   /**
    * Adds one entry for each selector that has a single simple selector with a class name and
    * whose rule does not hide the class. With detailed set, the entry is a seven-element String
    * array: name, "style;weight,decoration", size, family, color, background color and class
    * description. Absent properties appear as null, or as the text "null" inside the joined second
    * field.
    */
   private void addSelectorNames(String prefix, boolean detailed, Vector vector, LinkedObjectList rules) {
       if (rules != null) {
           int prefixCharCount = 0;
           StringBuffer longNameBuf = null;
           Enumeration enumeration = rules.elements();
           Selector selector;
           String note;
           Rule rule;
           String simpleSelectorName;
           while (enumeration.hasMoreElements()) {
               selector = (Selector)enumeration.nextElement();
               // The first class name of the single simple selector becomes the listed name;
               // selectors with more than one simple selector are skipped.
               if ((selector.getSimpleSelectorCount() == 1) && (null != (simpleSelectorName = selector.getSimpleSelectorAt(0)
                       .getFirstClassName()))) {
                   rule = selector.getStyle();
                   note = rule.getProperty(RO_HIDECLASS);
                   if (!"true".equalsIgnoreCase(note)) {
                       if (null != prefix) {
                           // the "prefix." buffer is built once and then reused for every class name
                           if ((0 >= prefixCharCount) && ((0 >= prefix.length()) || (0 >= (prefixCharCount = (
                                   longNameBuf = new StringBuffer(prefix)).append('.').length())))) {
                               // Reached only for an empty prefix, since "prefix." always has a
                               // length of at least one. Names from the rest of this list then
                               // stay bare.
                               prefix = null;
                           } else {
                               // Example with prefix "span": on the first class the buffer becomes
                               // "span." and prefixCharCount becomes 5. setLength then trims back
                               // to "span." before each name, giving "span.note" and later
                               // "span.warn".
                               longNameBuf.setLength(prefixCharCount);
                               simpleSelectorName = longNameBuf.append(simpleSelectorName).toString();
                           }

                       }
                       if (detailed) {
                           note = rule.getProperty(DefaultStylesheet.FONT_STYLE) + ";" + rule.getProperty(DefaultStylesheet.FONT_WEIGHT) + "," + rule.getProperty(DefaultStylesheet.TEXT_DECORATION);
                           vector.addElement((Object) (new String[]{simpleSelectorName,
                                                       note, rule.getProperty(DefaultStylesheet.FONT_SIZE),
                                                       rule.getProperty(DefaultStylesheet.FONT_FAMILY),
                                                       rule.getProperty(DefaultStylesheet.COLOR),
                                                       rule.getProperty(DefaultStylesheet.BACKGROUND_COLOR),
                                                       rule.getProperty(DefaultStylesheet.RO_CLASSDESCRIPTION)}));
                       }
                       else {
                           vector.addElement((Object) simpleSelectorName);
                       }
                   }
               }
           }
       }
   }

    /**
     * Collects the names of class selectors, from the class lists and then the tag lists, whose
     * simple selectors match node and its ancestors; plain built-in tag rules are skipped. With
     * onlyGen only "*" selectors are listed. Entries are "tag.class" strings or, when detailed is
     * set, seven-field arrays, and each name is added once.
     */
    public Vector getSelectorDescriptions(boolean detailed, TreeNode2 node, boolean onlyGen){
        Vector names = new Vector();
        Enumeration allrules = getAllRuleElements();
        // The same underscore-delimited built-in tag list that the removal and clearing methods
        // use.
        String tagrules = "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_q_";
        if (allrules!=null){
            while(allrules.hasMoreElements()){
                LinkedObjectList rules = null;
                Selector currentSelector = null;
                    rules = (LinkedObjectList)allrules.nextElement();
                    Enumeration ruleenum = rules.elements();
                    while(ruleenum.hasMoreElements()){
                        currentSelector = (Selector)ruleenum.nextElement();
                        addRuleDescription(detailed, node, onlyGen, names, tagrules, currentSelector);
                    }
            }
        }


        return names;
    }

    /**
     * A selector passes the first test when it is more than a plain tag selector, names a tag
     * outside the built-in list, or names "*". It is then described only if matchesSelector
     * accepts it for node.
     */
    private void addRuleDescription(boolean detailed, TreeNode2 node, boolean onlyGen,
                                   Vector names, String tagrules, Selector currentSelector) {
        if((currentSelector.getSpecificity()!=1 || tagrules.indexOf("_"+currentSelector.getElementName()+ "_")==-1) || (currentSelector.getElementName().equals("*"))){
            SimpleSelector[] simpleselectors = currentSelector.getSimpleSelectorArray();
            if(matchesSelector(node, simpleselectors)){
                addSelectorDescription(detailed, node, onlyGen, names, currentSelector, simpleselectors);
            }
        }
    }

    /**
     * Entries are either plain names or detailed arrays whose first element is the name. Both
     * forms are compared by that name, so the duplicate check works for either setting of
     * detailed.
     */
    private static boolean containsName(Vector names, String name) {
        for (int i = 0; i < names.size(); i++) {
            Object o = names.elementAt(i);
            Object n = (o instanceof String[]) ? ((String[]) o)[0] : o;
            if (name.equals(n)) return true;
        }
        return false;
    }

    /**
     * Uses only the first simple selector and the last entry of its class names. Skips selectors
     * without class names, names already listed, non-"*" selectors when onlyGen is set, and
     * classes whose resolved ro-hideclass is "true". Each property goes through resolveProperty,
     * so missing values fall back to the tag rule, class rule and registry.
     */
    private void addSelectorDescription(boolean detailed, TreeNode2 node, boolean onlyGen,
                                        Vector names, Selector currentSelector, SimpleSelector[] simpleselectors) {
        String[] classNames = simpleselectors[0].getClassNames();
        Object value = null;
        if(classNames!=null&&!containsName(names, currentSelector.getElementName()+"."+classNames[classNames.length-1])&&((currentSelector.getElementName().equals("*")|| !onlyGen))){
            String notes = null;
            if ((notes = resolveProperty(currentSelector, simpleselectors[0],
                                         RO_HIDECLASS)) == null ||
                !notes.equalsIgnoreCase("true")) {
                if(detailed){
                    String description = resolveProperty(currentSelector,
                            simpleselectors[0], FONT_STYLE) + ";" +
                                            resolveProperty(currentSelector,
                            simpleselectors[0], FONT_WEIGHT) + "," +
                                            resolveProperty(currentSelector,
                            simpleselectors[0], TEXT_DECORATION);
                    String fontfamily = resolveProperty(currentSelector,
                            simpleselectors[0], FONT_FAMILY);
                    String fontsize = resolveProperty(currentSelector,
                            simpleselectors[0], FONT_SIZE);
                        // A percentage size is turned into a number relative to the node's parent,
                        // which must be an HtmlElement.
                        if(fontsize!=null&&fontsize.indexOf("%")!=-1){
                            fontsize = Integer.toString(StyleImageUtil.parseFontSize(fontsize,(HtmlElement)node.getParent()).intValue());
                        }
                    String foregroundColor = resolveProperty(currentSelector,
                        simpleselectors[0], COLOR);
                    String backgroundColor =  resolveProperty(currentSelector,
                        simpleselectors[0], BACKGROUND_COLOR);
                    String balloonNotes = resolveProperty(currentSelector,
                        simpleselectors[0], RO_CLASSDESCRIPTION);
                    // The field order matches addSelectorNames: name, description, size, family,
                    // color, background and class description.
                    value = new String[] {currentSelector.getElementName()+"."+classNames[classNames.length-1], description,
                                fontsize, fontfamily, foregroundColor,
                                backgroundColor,balloonNotes };
                    names.addElement(value);
                }else {
                    names.addElement(currentSelector.getElementName() + "." + classNames[classNames.length - 1]);
                }
            }
        }
    }

    /**
     * simpleselectors[0] is checked against node itself, and each later entry against an ancestor.
     * A named entry's ancestor is found with findAncestor; for "*" the direct parent is taken. An
     * empty array matches. Any exception, such as a node that is not an HtmlElement, gives false.
     */
    private boolean matchesSelector(TreeNode2 node, SimpleSelector[] simpleselectors){
            boolean matches = true;
            TreeNode2 cursor = node;
            // walk up from the node, matching one simple selector per ancestor step
            for(int i=0;i<simpleselectors.length;i++){
                try {
                    if (cursor == null) return false;
                    // Each node on the walk must be an HtmlElement with a style rule whose
                    // selector has at least one simple selector; otherwise the exception is caught
                    // and false is returned.
                    HtmlElement element = (HtmlElement) cursor;
                    Rule elemensrule = element.getStyleRule();
                    SimpleSelector[] elementselectors = elemensrule.getSelector().getSimpleSelectorArray();
                    // The class test applies only to ancestors, and only when the ancestor's own
                    // selector has a class; the node itself is not checked for a class here.
                    if (cursor != node && elementselectors[0].getFirstClassName() != null &&
                        !elementselectors[0].getFirstClassName().equals(
                                simpleselectors[i].getFirstClassName())) return false;
                    // The element passes when the simple selector names its rule selector's
                    // element or its tag name, or when the simple selector is "*".
                    if (!elementselectors[0].getElementName().equals(simpleselectors[i].getElementName()) &&
                        !simpleselectors[i].getElementName().equals("*") &&
                        !simpleselectors[i].getElementName().equals(element.getTagName())
                       )
                        return false;
                    // The last simple selector has matched, so the whole chain matches.
                    if (i == simpleselectors.length - 1) {
                        return matches;
                    }
                    // findAncestor moves up to an ancestor with the next selector's tag name; a
                    // null result makes the next pass return false.
                    if (!simpleselectors[i + 1].getElementName().equals("*")) {
                            cursor = ((HtmlElement)cursor).findAncestor(simpleselectors[i + 1].getElementName());
                    } else {
                        cursor = cursor.getParent();
                    }
                } catch (Exception ex) {
                    return false;
                }

            }
            return matches;
    }

    /**
     * Returns the first non-null value from four sources: the selector's own rule, the first
     * specificity-1 selector in the tag list for the element, the same in its class list, and the
     * registry default. Example: for "h1.title" without font-size, the plain h1 tag rule is empty
     * after construction if nothing was added, so the value comes from findBlock("h1"), which is
     * "x-large".
     */
    private String resolveProperty(Selector currentSelector, SimpleSelector simpleselector, String property) {

            String currentNotes = currentSelector.getStyle().getProperty(property);
            if(currentNotes==null){
                String name = simpleselector.getElementName();
                int l=0;
                LinkedObjectList rules = getTagRules(name);
                Selector sel = null;
                if(rules!=null){
                  l =rules.getSize();
                  if(l!=0){
                    for(int i=0;i<l;i++){
                        sel = (Selector)rules.elementAt(i);
                        // Only the first specificity-1 entry is read; if it lacks the property the
                        // loop still stops, and the class list is tried next.
                        if(sel.getSpecificity()==1){
                            currentNotes = sel.getStyle().getProperty(property);
                            break;
                          }
                      }
                  }
                }
                if(currentNotes==null){
                    rules = getClassRules(name);
                    if (rules != null) {
                        l = rules.getSize();
                        if (l != 0) {
                            for (int i = 0; i < l; i++) {
                                sel = (Selector) rules.elementAt(i);
                                if (sel.getSpecificity() == 1) {
                                    currentNotes = sel.getStyle().getProperty(property);
                                    break;
                                }

                            }
                        }
                    }
                }
                if(currentNotes==null){
                    Rule rule = findBlock(name);
                    currentNotes = (rule==null)?null:rule.getProperty(property);
                }
            }
            return currentNotes;

    }

    /**
     * Empties and drops every instance table and the parser, leaving the static registry as it is.
     * Afterwards the getters return null, and clearAll and clearClassRules return false.
     */
    public void release()
    {
        if (tagRules != null) {
            tagRules.clear();
            tagRules = null;
        }
        if (namedRules != null) {
            namedRules.clear();
            namedRules = null;
        }
        if (ruleSet != null) {
            ruleSet.clear();
            ruleSet = null;
        }
        if (classRules != null) {
            classRules.clear();
            classRules = null;
        }
        parser = null;
    }
}
