/*
 * Keeps an HTML document as a buffer of per-character tokens plus a paragraph manager, and applies
 * inline and block formatting to ranges of it. Inline changes such as links, bold or coloured
 * spans go through an edit object that is started at the range start, asked for each character's
 * new parent element, and ended after the last character. Block changes look up the paragraphs
 * that overlap a range and set their kind, alignment, list type or indent. Pending typing
 * attributes are collected in a shared table by setAttribute and turned into elements by
 * applyAttributes, which empties the table afterwards. Most methods return a Selection naming the
 * affected paragraphs.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.document.ParagraphManager.ListType;
import com.dallator.eop.editor.document.html.Caret;
import com.dallator.eop.editor.document.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlNode;
import com.dallator.eop.editor.format.ParagraphFormat.Alignment;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Positions passed to the methods below are indexes into textBuffer; paragraphs maps the same
 * indexes to Segment objects.
 */
public class HtmlDocument implements DocumentModel {
    protected boolean dirty = false;

    /**
     * Supplies the style factory, settings, resource strings, font map, edit queue, image cache
     * and tag-style choice used by the formatting methods.
     */
    protected EditorContext ec;
    public static final int DEFAULT_MODE = 0;
    /**
     * Read only in applyListStyles, where its tag and name indexes are passed to each paragraph's
     * layout update.
     */
    protected Caret caret;
    /**
     * Holds one Token per document position; charAt, syncBoundary and insertText all address it by
     * the same index.
     */
    protected CharBuffer textBuffer;
    protected ParagraphManager paragraphs;
    protected Segment currentElement;
    /**
     * Pending typing attributes keyed by the Integer constants below; keys 0 to 2 hold Strings,
     * the boolean keys hold Booleans, and key 8 holds a Stack whose first element is read as a
     * Boolean.
     */
    protected Hashtable attributes = new Hashtable();
    /**
     * Created on first use in mergeRange, which then records the merged range in it.
     */
    protected HistoryRecorder history;
    protected BlockInserter selection;

    /**
     * Opens or closes the given element on every character of the range.
     */
    public Selection applyElement(int start, int count, HtmlElement element, boolean isOpening) {
        if (!canModifyRange(start, count, false))
            return null;
        AboutEdit edit = null;

        // Span elements get their own edit type; any other tag name goes through ElementEdit.
        if (element.getTagName().equals("span"))
            edit = new SpanEdit(this, element, isOpening);
        else
            edit = new ElementEdit(this, element, isOpening);
        // begin and end bracket the per-character calls; the end position is exclusive, one past
        // the last character touched.
        edit.begin(start);
        Segment tempSegment = null;
        for (int i = 0; i < count; i++) {
            Token ch = charAt(start + i);
            ch.setParent(edit.apply(start + i, ch));
        }

        edit.end(start + count);

        // The selection covers whole paragraphs that overlap the range, not just the characters
        // that changed.
        Segment[] affectedSegments = paragraphs.getParagraphsInRange(start, count);

        return new Selection(start, count, affectedSegments, Selection.ITEM);
    }

    public void clearAttributes() {
        attributes.clear();
    }

    /**
     * Keys into the attributes table. applyAttributes switches on their int values, so these
     * numbers must stay in step with its case labels.
     */
    public static Integer COLOR_SELECT = new Integer(0);
    public static Integer FONT_SIZE = new Integer(1);
    public static Integer FONT_FACE_KEY = new Integer(2);
    public static Integer BOLD_KEY = new Integer(3);
    public static Integer FONT_UNDERLINE = new Integer(4);
    public static Integer FIVE_VALUE = new Integer(5);
    public static Integer FONT_SUBSCRIPT = new Integer(6);
    public static Integer FONT_SUPERSCRIPT = new Integer(7);
    public static Integer EIGHT_VALUE = new Integer(8);
    public static Integer FONT_STRIKETHROUGH = new Integer(9);

    /**
     * When the key is already pending it is removed, and re-added with the new value only for keys
     * 0, 1, 2 and 8. Any other key acts as a toggle: a second call with the same key removes it.
     */
    public void setAttribute(Integer key, Object value) {
        if (attributes.size() == 0) {
            attributes.put(key, value);
            return;
        }
        if (attributes.containsKey(key)) {
            attributes.remove(key);
            // Example: setAttribute(BOLD_KEY, TRUE) twice leaves no bold entry, whereas
            // setAttribute(FONT_SIZE, "12") and then "14" leaves "14".
            if (key.intValue() < 3 || key.intValue() == 8)
                attributes.put(key, value);
        } else
            attributes.put(key, value);
    }

    public Vector spans = null;

    /**
     * Maps a name to its key case-insensitively; "italic" uses FIVE_VALUE. Returns null for an
     * unknown name or a key that is not pending, which callers can tell apart from an explicit
     * FALSE.
     */
    public Boolean getBooleanAttribute(String key) {
        Integer o = null;

        if (key.equalsIgnoreCase("bold"))
            o = BOLD_KEY;
        else if (key.equalsIgnoreCase("underline"))
            o = FONT_UNDERLINE;
        else if (key.equalsIgnoreCase("italic"))
            o = FIVE_VALUE;
        else if (key.equalsIgnoreCase("sub"))
            o = FONT_SUBSCRIPT;
        else if (key.equalsIgnoreCase("sup"))
            o = FONT_SUPERSCRIPT;
        else if (key.equalsIgnoreCase("span")) {
            // The span entry is a Stack rather than a Boolean, so it is returned here directly.
            // When it is absent, o stays null and the method returns null.
            if (attributes.containsKey(EIGHT_VALUE))
                return (Boolean) (((Stack) attributes.get(EIGHT_VALUE)).firstElement());
        } else if (key.equalsIgnoreCase("strikethrough"))
            o = FONT_STRIKETHROUGH;
        if (o != null && attributes.containsKey(o))
            return (Boolean) attributes.get(o);
        else
            return null;
    }

    /**
     * Same lookup scheme as getBooleanAttribute, for the three string-valued keys; any other name
     * yields null.
     */
    public String getStringAttribute(String key) {
        Integer o = null;

        if (key.equalsIgnoreCase("fontface"))
            o = FONT_FACE_KEY;
        else if (key.equalsIgnoreCase("fontsize"))
            o = FONT_SIZE;
        else if (key.equalsIgnoreCase("fontcolor"))
            o = COLOR_SELECT;
        if (o != null && attributes.containsKey(o))
            return (String) attributes.get(o);
        else
            return null;
    }

    public int changeCount = 0;

    /**
     * Turns each pending attribute into an element and applies it to the single character at
     * firstParagraphIndex, which is used as a buffer position. Hashtable enumeration order is not
     * defined, so elements are applied in no fixed order. Each case overwrites selection, and the
     * method returns nothing. Key 8 has no case here and is only discarded when the table is
     * cleared.
     */
    public void applyAttributes(int firstParagraphIndex, HtmlElement startNode, boolean isSelection) {
        if (attributes.size() == 0)
            return;
        Selection selection = null;
        int s = 0;
        HtmlElement spanElement = null;
        for (Enumeration keys = attributes.keys(); keys.hasMoreElements();) {
            Integer key = (Integer) keys.nextElement();
            switch (key.intValue()) {
                // The colour goes into both the raw style attribute and a style object built by
                // the factory, so both carry the same property.
                case 0:
                    spanElement = new HtmlElement("span");
                    String color = (String) attributes.get(key);
                    spanElement.getAttributes().set("style", "color:" + color);
                    com.dallator.eop.editor.document.css.StyleDeclaration list = ec.getStyleFactory().createStyle();
                    list.setProperty("color", color);
                    spanElement.setStyle(list);
                    selection = applyElement(firstParagraphIndex, 1, spanElement, true);
                    break;
                case 1:
                    spanElement = new HtmlElement("span");
                    // The configured unit is appended unless the value is "Normal". For example,
                    // "12" with a unit of "pt" becomes font-size:12pt.
                    String fontUnit = ec.getSettings().getFontSizeUnit();

                    String value = (String) attributes.get(key);
                    if (!value.equals("Normal")) {
                        value += fontUnit;
                    }

                    spanElement.getAttributes().set("style", "font-size:" + value);
                    list = ec.getStyleFactory().createStyle();
                    list.setProperty("font-size", value);
                    spanElement.setStyle(list);
                    // When the size equals the resource string under this key, the span is closed
                    // rather than opened.
                    if (value.equalsIgnoreCase(ec.getResources().getString("NFZ")))
                        selection = applyElement(firstParagraphIndex, 1,
                                spanElement, false);
                    else
                        selection = applyElement(firstParagraphIndex, 1,
                                spanElement, true);
                    break;
                case 2:
                    spanElement = new HtmlElement("span");
                    value = (String) attributes.get(key);
                    // The stored face name is mapped through the font map before it is written as
                    // a CSS font-family.
                    String fontFamily = ec.getFontMap().toFontFamily(value);
                    spanElement.getAttributes().set("style", "font-family:" + fontFamily);
                    list = ec.getStyleFactory().createStyle();
                    list.setProperty("font-family", fontFamily);
                    spanElement.setStyle(list);
                    // As with size, a family that matches the resource string under this key
                    // closes the span instead of opening it.
                    if (fontFamily.equalsIgnoreCase(ec.getResources().getString("DF")))
                        selection = applyElement(firstParagraphIndex, 1,
                                spanElement, false);
                    else
                        selection = applyElement(firstParagraphIndex, 1,
                                spanElement, true);
                    break;
                case 3:
                    // The context decides between presentational tags (b, u, strike) and their
                    // alternatives (strong, or styled spans).
                    if (ec.usePresentationalTags())
                        spanElement = new HtmlElement("b");
                    else
                        spanElement = new HtmlElement("strong");

                    // The stored Boolean decides whether the element is opened (TRUE) or closed
                    // (FALSE) on the character.
                    selection = applyElement(firstParagraphIndex, 1,
                            spanElement, ((Boolean) attributes.get(key)).booleanValue());
                    break;
                case 4:
                    // Without presentational tags, underline becomes a span carrying
                    // text-decoration in both the attribute and the style object.
                    if (ec.usePresentationalTags())
                        spanElement = new HtmlElement("u");
                    else {
                        spanElement = new HtmlElement("span");
                        spanElement.getAttributes().set("style", "text-decoration:underline");
                        list = ec.getStyleFactory().createStyle();
                        list.setProperty("text-decoration", "underline");
                        spanElement.setStyle(list);
                    }
                    selection = applyElement(firstParagraphIndex, 1,
                            spanElement, ((Boolean) attributes.get(key)).booleanValue());
                    break;
                case 5:
                    spanElement = new HtmlElement("em");
                    selection = applyElement(firstParagraphIndex, 1,
                            spanElement, ((Boolean) attributes.get(key)).booleanValue());
                    break;
                case 6:
                    spanElement = new HtmlElement("sub");
                    selection = applyElement(firstParagraphIndex, 1,
                            spanElement, ((Boolean) attributes.get(key)).booleanValue());
                    break;
                case 7:
                    spanElement = new HtmlElement("sup");
                    selection = applyElement(firstParagraphIndex, 1,
                            spanElement, ((Boolean) attributes.get(key)).booleanValue());
                    break;
                // Strikethrough follows the same pattern as underline, using strike or a
                // line-through span.
                case 9:
                    if (ec.usePresentationalTags())
                        spanElement = new HtmlElement("strike");
                    else {
                        spanElement = new HtmlElement("span");
                        spanElement.getAttributes().set("style", "text-decoration:line-through");
                        list = ec.getStyleFactory().createStyle();
                        list.setProperty("text-decoration", "line-through");
                        spanElement.setStyle(list);
                    }
                    selection = applyElement(firstParagraphIndex, 1,
                            spanElement, ((Boolean) attributes.get(key)).booleanValue());
                    break;
                // No named constant exists for 10, so this case only runs when a caller passes
                // Integer 10 to setAttribute. setAttribute treats it as a toggle key.
                case 10:
                    spanElement = new HtmlElement("span");
                    color = (String) attributes.get(key);
                    spanElement.getAttributes().set("style", "background-color:" + color);
                    list = ec.getStyleFactory().createStyle();
                    list.setProperty("background-color", color);
                    spanElement.setStyle(list);
                    selection = applyElement(firstParagraphIndex, 1, spanElement, true);
                    break;
            }
        }
        // The pending table is emptied after the loop, so each queued attribute is applied once.
        if (s == 0)
            attributes.clear();
    }

    /**
     * Builds a selection over the paragraphs overlapping the range without changing any text or
     * style.
     */
    public Selection selectRange(int from, int length, CharStyle style,
                                 CharStyle sel) {
        Segment[] affectedSegments = paragraphs.getParagraphsInRange(from, length);
        return new Selection(from, length, affectedSegments, Selection.ITEM);
    }

    /**
     * Widens the range through selectElements, which follows list membership, and copies the given
     * segment's kind to every paragraph found. The result runs from the first paragraph's start to
     * the last one's end. For paragraphs [5,12) and [12,20), that gives start 5 and length 15. An
     * empty item array would fail at index 0.
     */
    public Selection applyStyleOf(Segment segment, int start, int length) {
        Selection sel = selectElements(segment, start, length);
        Segment[] affectedSegments = sel.getItems();

        for (int i = 0; i < affectedSegments.length; i++) {
            affectedSegments[i].setKind(segment.getKind());
        }

        return new Selection(affectedSegments[0].getStart(), affectedSegments[affectedSegments.length - 1].getEnd() - (affectedSegments[0].getStart()), sel.getItems(), Selection.ITEM);
    }

    /**
     * Delegates to the paragraph manager, which receives i as the position of the paragraph to
     * replace.
     */
    public void setElementAt(int i, Segment s) {
        paragraphs.replaceParagraph(i, s);
    }

    /**
     * The selectElements overloads all call resolveListRange with keepType and remove set to
     * false; they differ only in newElement and keepStyle.
     */
    public Selection selectElements(Segment currentElement, int firstParagraphIndex, int length) {
        return resolveListRange(currentElement, firstParagraphIndex, length, false, false, false, false);
    }

    public Selection selectElements(Segment currentElement, int firstParagraphIndex, int length, boolean newElement) {
        return resolveListRange(currentElement, firstParagraphIndex, length, newElement, false, false, false);
    }

    public Selection selectElements(Segment currentElement, int firstParagraphIndex, int length, boolean newElement,
                                    boolean keepStyle) {
        return resolveListRange(currentElement, firstParagraphIndex, length, newElement, false, false, keepStyle);
    }

    /**
     * Collects the paragraphs in the range and, when extending an existing list, the same-level
     * items of the enclosing ol or ul. Each collected paragraph that is not structural is replaced
     * with currentElement. The returned selection reaches one position past each end of the
     * collected paragraphs, except where that would step into an adjacent table or past the
     * document bounds.
     */
    public Selection resolveListRange(Segment currentElement, int firstParagraphIndex, int length, boolean newElement, boolean keepType, boolean remove, boolean keepStyle) {
        int i = 0;
        int startIndex = 0;
        Segment[] affectedSegments = null;
        // With zero length at the very end of the text, no paragraph starts at that position, so
        // the paragraph holding the previous character is used. For example, text length 50 and
        // position 50 looks up position 49.
        if (length != 0)
            affectedSegments = paragraphs.getParagraphsInRange(firstParagraphIndex, length);
        else if (firstParagraphIndex == textBuffer.length())
            affectedSegments = paragraphs.getParagraphsInRange(firstParagraphIndex - 1, 1);
        else
            affectedSegments = paragraphs.getParagraphsInRange(firstParagraphIndex, 1);

        Vector v = new Vector();
        for (i = 0; i < affectedSegments.length; i++)
            v.addElement(affectedSegments[i]);
        int pos = 0, length2 = 0;

        /*
        * Now go through all list items and find the list start and list end, if
        * we are in a list.
        */
        if (!newElement && currentElement.getMode() != ParagraphManager.ListType.NORMAL && !remove) {
            pos = affectedSegments[0].getStart();
            // An ol ancestor is preferred; ul is checked only when there is none.
            HtmlElement parent = (HtmlElement) ((Segment) v.elementAt(0)).getParent();
            HtmlElement list = parent.findAncestor("ol");
            if (list == null)
                list = parent.findAncestor("ul");
            if (pos > 0 && list != null) {
                // Each step moves pos to the start of the preceding paragraph, so the walk stops
                // at the text start or at the first paragraph outside the list. Paragraphs at a
                // different indent, such as nested items, are passed over but not collected.
                while (pos > 0
                        && segmentAt(pos - 1).getParent().isDescendantOf(list)) {
                    if (segmentAt(pos - 1).getIndent() == ((Segment) v
                            .elementAt(0)).getIndent()) {
                        // A neighbour is treated as warped, and left out, when it lies in a
                        // different table cell or when only one of the two paragraphs is inside a
                        // table.
                        boolean warped = false;
                        int startOfPrecedingParagraph = segmentAt(pos - 1)
                                .getStart();
                        int startOfCurrentParagraph = ((Segment) v.elementAt(0))
                                .getStart();
                        if (hasTableAt(startOfPrecedingParagraph)
                                || hasTableAt(startOfCurrentParagraph)) {
                            if (getTableOf(startOfPrecedingParagraph) != null
                                    && getTableOf(startOfCurrentParagraph) != null
                                    && !getTableOf(startOfPrecedingParagraph)
                                    .getCell(startOfPrecedingParagraph)
                                    .equals(getTableOf(startOfPrecedingParagraph)
                                            .getCell(startOfCurrentParagraph)))
                                warped = true;
                            if (hasTableAt(startOfPrecedingParagraph) != hasTableAt(startOfCurrentParagraph))
                                warped = true;
                        }
                        // Inserting at index 0 keeps v in document order while walking backwards.
                        if (!warped)
                            v.insertElementAt(segmentAt(pos - 1), 0);
                    }
                    pos = segmentAt(pos - 1).getStart();
                }
            }

            // The forward walk mirrors the backward one, starting from the end of the last
            // paragraph in the range and stepping to each following paragraph's end.
            pos = affectedSegments[affectedSegments.length - 1].getEnd();
            if (pos < getTextLength() && list != null) {
                while (pos < getTextLength()
                        && segmentAt(pos + 1).getParent().isDescendantOf(list)) {
                    if (segmentAt(pos + 1).getIndent() == ((Segment) v
                            .elementAt(0)).getIndent()) {
                        boolean warped = false;
                        int startOfFollowingParagraph = segmentAt(pos + 1)
                                .getStart();
                        int startOfCurrentParagraph = ((Segment) v.elementAt(0))
                                .getStart();
                        if (hasTableAt(startOfFollowingParagraph)
                                || hasTableAt(startOfCurrentParagraph)) {
                            if (getTableOf(startOfFollowingParagraph) != null
                                    && getTableOf(startOfCurrentParagraph) != null
                                    && !getTableOf(
                                    startOfFollowingParagraph)
                                    .getCell(startOfFollowingParagraph)
                                    .equals(getTableOf(
                                            startOfFollowingParagraph)
                                            .getCell(startOfCurrentParagraph)))
                                warped = true;
                            if (hasTableAt(startOfFollowingParagraph) != hasTableAt(startOfCurrentParagraph))
                                warped = true;
                        }
                        if (!warped) {
                            // Appending keeps v in document order while walking forwards.
                            v.addElement(segmentAt(pos + 1));
                        }
                    }
                    pos = segmentAt(pos + 1).getEnd();
                }
            }
        }

        int startPos = ((Segment) v.elementAt(0)).getStart();
        for (i = 0; i < v.size(); i++) {
            // Paragraphs whose parent is structural are not replaced; with keepStyle, those
            // matching the list style only take currentElement's mode as their alignment.
            if (((HtmlElement) ((Segment) v.elementAt(i)).getParent())
                    .isStructural()) {
                if (keepStyle) {
                    if (ParagraphManager.matchesStyle((Segment) v.elementAt(i), "list"))
                        ((Segment) v.elementAt(i)).setAlignment(currentElement.getMode());
                }
            } else {
                // The kind, and with keepType the mode, are read before replaceParagraph and
                // written back to the collected segment afterwards.
                byte kind = ((Segment) v.elementAt(i)).getKind();
                ListType align = null;
                if (keepType)
                    align = ((Segment) v.elementAt(i)).getMode();
                paragraphs.replaceParagraph(((Segment) v.elementAt(i))
                        .getStart(), currentElement);
                ((Segment) v.elementAt(i)).setKind(kind);
                if (keepType) {
                    ((Segment) v.elementAt(i)).setAlignment(align);
                }
                // Run after the replacement so the list type reflects the segment's final state.
                updateListType(((Segment) v.elementAt(i)));
            }
        }

        // newLen becomes one past the end of the collected paragraphs, and startPos one before
        // their start. For paragraphs spanning [10,30), that gives startPos 9 and newLen 31.
        int newLen = ((Segment) v.elementAt(v.size() - 1)).getEnd() - startPos;
        newLen = startPos + newLen + 1;
        startPos = startPos - 1;
        // If a table ends right at the original start, the selection is pulled back to it, so
        // startPos 9 becomes 10. At the document start, -1 is raised back to 0.
        if (startPos >= 0) {
            TableLayout table = getTableOf(startPos);
            if (table != null && table.getEndIndex() == startPos + 1)
                startPos = startPos + 1;
        } else
            startPos = startPos + 1;

        // If a table starts at the original end, newLen 31 drops back to 30. At or past the
        // document length, newLen is reduced by one.
        if (newLen < getLength()) {
            TableLayout table = getTableOf(newLen);
            if (table != null && table.getStartIndex() == newLen - 1)
                newLen = newLen - 1;
        } else
            newLen = newLen - 1;

        return new Selection(startPos, newLen - startPos, segmentsBetween(
                startPos, newLen - startPos), Selection.ITEM);
    }

    /**
     * Walks the range in runs of characters that share a style and writes originalStyle, which
     * stays null here, as the value of every token in each run. It then fixes the parents at the
     * range's end boundary.
     */
    public Selection clearFormat(int start, int length, CharStyle style) {
        int i = start;
        int startIndex = 0;
        int endIndex = 0;
        CharStyle currentStyle = null;
        CharStyle originalStyle = null;
        Segment currentElement = null;
        currentStyle = style;

        while (i < start + length) {
            startIndex = i;
            currentStyle = getStyleAt(i);

            // The first character of a run always matches its own style, so i advances on every
            // pass and the outer loop ends.
            while ((i < start + length) && currentStyle.equals(getStyleAt(i))) {
                ++i;
            }
            endIndex = i;

            for (int j = startIndex; j < endIndex; j++) {
                textBuffer.get(j).setValue(originalStyle);
            }
        }

        // The guard keeps syncBoundary from being called with -1 when the range is empty at
        // position 0.
        if (start + length > 0)
            syncBoundary(start + length - 1);

        Segment[] affectedSegments = paragraphs.getParagraphsInRange(start, length);
        startIndex = start;
        endIndex = start + length;

        return new Selection(startIndex, length, affectedSegments, Selection.ITEM);
    }

    /**
     * Sets newKind on every paragraph overlapping the range, with three exceptions: paragraphs
     * with a structural parent are skipped, a depth-1 paragraph whose first character sits in an
     * hr is skipped, and paragraphs whose parent is a div always get kind 8. The returned length
     * is widened to whole paragraph bounds.
     */
    public Selection setLayoutType(int ix, int length, byte newKind) {
        int start = 0;
        int startIndex = 0;
        int endIndex = 0;
        CharStyle currentStyle = null;
        Segment currentElement = null;

        Segment[] affectedSegments = null;
        int i = 0;
        if (length != 0)
            affectedSegments = paragraphs.getParagraphsInRange(ix, length);
        else if (ix == textBuffer.length()) {
            affectedSegments = paragraphs.getParagraphsInRange(ix - 1, 1);
        } else
            affectedSegments = paragraphs.getParagraphsInRange(ix, 1);
        startIndex = affectedSegments[0].getStart();
        endIndex = affectedSegments[affectedSegments.length - 1].getEnd();

        length = endIndex - startIndex;
        for (int index = 0; index < affectedSegments.length; index++) {
            if (!((HtmlElement) affectedSegments[index].getParent())
                    .isStructural()) {
                // Only depth-1 paragraphs are checked for the hr case; a deeper paragraph is
                // changed even when it starts with an hr.
                if ((affectedSegments[index].getDepth() != 1)
                        || !((HtmlElement) charAt(
                        affectedSegments[index].getStart()).getParent())
                        .getTagName().equals("hr"))
                    affectedSegments[index].setKind(newKind);
            }

            // Runs after the kind change, so a div paragraph ends with 8 whatever newKind was.
            if (((HtmlElement) affectedSegments[index].getParent())
                    .getTagName().equals("div")) {
                affectedSegments[index].setKind((byte) 8);
            }
        }
        return new Selection(startIndex, length, affectedSegments, Selection.ITEM);
    }

    /**
     * Sets the given list type as the alignment of each Segment in v, not of the looked-up
     * paragraphs. The selection reports the paragraphs overlapping ix and length, widened to their
     * bounds. v must hold Segment objects.
     */
    public Selection setBreaks(int ix, int length, Vector v, ListType type) {
        int start = 0;
        int startIndex = 0;
        int endIndex = 0;
        CharStyle currentStyle = null;
        Segment currentElement = null;

        Segment[] affectedSegments = new Segment[v.size()];
        int i = 0;
        if (length != 0)
            affectedSegments = paragraphs.getParagraphsInRange(ix, length);
        else if (ix == textBuffer.length()) {
            affectedSegments = paragraphs.getParagraphsInRange(ix - 1, 1);
        } else
            affectedSegments = paragraphs.getParagraphsInRange(ix, 1);
        startIndex = affectedSegments[0].getStart();
        endIndex = affectedSegments[affectedSegments.length - 1].getEnd();

        length = endIndex - startIndex;
        for (int index = 0; index < v.size(); index++) {
            ((Segment) v.elementAt(index)).setAlignment(type);
        }

        touchRange(startIndex, length);
        return new Selection(startIndex, length, affectedSegments, Selection.ITEM);
    }

    /**
     * Resolves the paragraphs for a range using the same rule as the block methods, where zero
     * length at the end of the text falls back to the paragraph before.
     */
    public void touchRange(int startIndex, int length) {
        Segment[] affectedSegments = null;
        if (length != 0)
            affectedSegments = paragraphs.getParagraphsInRange(startIndex, length);
        else if (startIndex == textBuffer.length()) {
            affectedSegments = paragraphs.getParagraphsInRange(startIndex - 1, 1);
        } else
            affectedSegments = paragraphs.getParagraphsInRange(startIndex, 1);
    }

    /**
     * v holds one Vector per paragraph, in document order. Element 0 is an Alignment and element 1
     * a Byte kind, so v must have at least as many entries as there are paragraphs in the range.
     * For each paragraph, the block type is set first, then the segment kind, then the alignment,
     * each addressed by paragraph start and depth.
     */
    public Selection applyStyles(int ix, int length, Vector[] v) {
        int start = 0;
        int startIndex = 0;
        int endIndex = 0;
        CharStyle currentStyle = null;
        Segment currentElement = null;

        Segment[] affectedSegments = null;
        int i = 0;
        if (length != 0)
            affectedSegments = paragraphs.getParagraphsInRange(ix, length);
        else if (ix == textBuffer.length()) {
            affectedSegments = paragraphs.getParagraphsInRange(ix - 1, 1);
        } else
            affectedSegments = paragraphs.getParagraphsInRange(ix, 1);
        startIndex = affectedSegments[0].getStart();
        endIndex = affectedSegments[affectedSegments.length - 1].getEnd();

        length = endIndex - startIndex;
        for (int index = 0; index < affectedSegments.length; index++) {
            setBlockType(((Byte) v[index].elementAt(1)).byteValue(), affectedSegments[index].getStart(), affectedSegments[index].getDepth());
            affectedSegments[index].setKind(((Byte) v[index].elementAt(1)).byteValue());
            setAlignment((Alignment) v[index].elementAt(0), affectedSegments[index].getStart(), affectedSegments[index].getDepth());
        }
        return new Selection(startIndex, length, affectedSegments, Selection.ITEM);
    }

    /**
     * Applies a[index] to the index-th paragraph overlapping the range; a needs one entry per
     * paragraph.
     */
    public Selection applyBreakStyles(int ix, int length, Alignment[] a) {
        int start = 0;
        int startIndex = 0;
        int endIndex = 0;
        CharStyle currentStyle = null;
        Segment currentElement = null;

        Segment[] affectedSegments = null;
        int i = 0;
        if (length != 0)
            affectedSegments = paragraphs.getParagraphsInRange(ix, length);
        else if (ix == textBuffer.length()) {
            affectedSegments = paragraphs.getParagraphsInRange(ix - 1, 1);
        } else
            affectedSegments = paragraphs.getParagraphsInRange(ix, 1);
        startIndex = affectedSegments[0].getStart();
        endIndex = affectedSegments[affectedSegments.length - 1].getEnd();

        length = endIndex - startIndex;
        for (int index = 0; index < affectedSegments.length; index++) {
            setAlignment(a[index], affectedSegments[index].getStart(), affectedSegments[index].getDepth());
        }
        return new Selection(startIndex, length, affectedSegments, Selection.ITEM);
    }

    /**
     * For each paragraph, adjusts the indent by a fixed step of 40 when it enters or leaves a
     * list. It then applies the list type, stores it as the alignment, and asks the parent element
     * to update its layout.
     */
    public Selection applyListStyles(int ix, int length, ListType[] a, String newStyle) {
        int start = 0;
        int startIndex = 0;
        int endIndex = 0;
        CharStyle currentStyle = null;
        Segment currentElement = null;

        Segment[] affectedSegments = null;
        int indent = 40;
        int i = 0;
        if (length != 0)
            affectedSegments = paragraphs.getParagraphsInRange(ix, length);
        else if (ix == textBuffer.length()) {
            affectedSegments = paragraphs.getParagraphsInRange(ix - 1, 1);
        } else
            affectedSegments = paragraphs.getParagraphsInRange(ix, 1);
        startIndex = affectedSegments[0].getStart();
        endIndex = affectedSegments[affectedSegments.length - 1].getEnd();

        length = endIndex - startIndex;
        for (int index = 0; index < affectedSegments.length; index++) {
            // plain paragraphs turned into list items are indented, list items leaving the list are outdented
            if (ParagraphManager.matchesStyle(affectedSegments[index], "plain")
                    && (a[index] == ListType.ALPHABET_LIST
                    || a[index] == ListType.BULLET_LIST
                    || a[index] == ListType.NUMBERED_LIST)) {
                affectedSegments[index].setIndent(affectedSegments[index]
                        .getIndent()
                        + indent);
                // A plain paragraph at indent 0 that becomes a bullet item ends at indent 40 with
                // order 0.
                affectedSegments[index].setOrder(0);
            } else if ((a[index] == ListType.NORMAL
                    || a[index] == ListType.CODE)
                    && ParagraphManager.matchesStyle(affectedSegments[index], "list")) {
                affectedSegments[index].setIndent(affectedSegments[index]
                        .getIndent()
                        - indent);
                // A list item at indent 40 turned back to NORMAL drops to 0 and only then takes
                // the context's default order; deeper items keep their order.
                if (affectedSegments[index].getIndent() == 0)
                    affectedSegments[index].setOrder(ec.getDefaultOrder());
            }
            // setListType runs before the alignment is stored and before the layout update, which
            // then reads the new state.
            setListType(a[index], affectedSegments[index].getStart(),
                    affectedSegments[index].getDepth(), false, newStyle);
            affectedSegments[index].setAlignment(a[index]);
            ((HtmlElement) affectedSegments[index].getParent()).updateLayout(caret.getTagIndex(), caret.getNameIndex(), ec);
        }
        return new Selection(startIndex, length, affectedSegments, Selection.ITEM);
    }

    /**
     * Returns null for an empty range. Otherwise it widens the range to the opening and closing
     * builders around the paragraphs at both ends, queues an edit for that span, and returns what
     * the history records for the original start and length. The edit is added to the queue and
     * not run here.
     */
    public Selection mergeRange(int start, int length) {
        if (length == 0) return null;
        if (history == null) history = new HistoryRecorder(this);
        int startOfPrecedingParagraph = start;
        int endOfFollowingParagraph = start + length;

        ContentBuilder[] adjacentNodes = getBoundaryElements(segmentAt(start), segmentAt(start + length));
        ContentBuilder el, parent;

        if (adjacentNodes != null) {
            ContentBuilder nn = null;
            // The preceding boundary must be an opening builder; for a closing one its counterpart
            // is used. For example, a closing builder whose opening counterpart is at index 5
            // makes 5 the start.
            if (adjacentNodes[0] != null) {
                parent = adjacentNodes[0];
                el = parent;
                if (!parent.isOpening())
                    el = parent.getCounterpart();
                startOfPrecedingParagraph = builderIndex(el);
            }

            // The following boundary must be a closing builder; its index plus one gives the
            // exclusive end of the merged span.
            if (adjacentNodes[1] != null) {
                parent = adjacentNodes[1];
                el = parent;
                if (parent.isOpening())
                    el = parent.getCounterpart();
                endOfFollowingParagraph = builderIndex(el) + 1;
            }
        }

        ec.getEditQueue().add(ElementFactory.createElement(14, 0, ec, startOfPrecedingParagraph, endOfFollowingParagraph - startOfPrecedingParagraph, null));
        return history.record(start, length);
    }

    /**
     * Returns at once when ix is the last position. Otherwise, if the character at ix is text or
     * link text and the next one is a newline or a dummy, the next one is moved under the parent
     * of the paragraph holding it. The last token in the buffer is always made to share the last
     * paragraph's parent.
     */
    protected void syncBoundary(int ix) {
        if (ix + 1 == getTextLength()) return;
        Token ce = textBuffer.get(ix);
        Token next = textBuffer.get(ix + 1);
        NodeKind kind = ce.getNodeKind();
        if ((kind == NodeKind.TEXT || kind == NodeKind.LINK_TEXT) && (next.getChar() == '\n' || next.getNodeKind() == NodeKind.DUMMY)) {
            Segment curr = segmentAt(ix + 1);
            if (next.getParent() != curr.getParent()) {
                next.setParent(curr.getParent());
            }
        }
        ce = textBuffer.last();
        Segment s = paragraphs.getLastParagraph();
        if (ce.getParent() != s.getParent()) {
            ce.setParent(s.getParent());
        }

    }

    /**
     * Each character becomes its own ElementNode with the same attributes, inserted at pos + i to
     * keep its order. The paragraph at pos is then extended once by the full length. For example,
     * "ab" at 7 puts a at 7 and b at 8 and grows the paragraph by 2.
     */
    public void insertText(String text, HtmlNode attr, int pos) {
        int len = text.length();
        ElementNode newElement = null;
        for (int i = 0; i < len; i++) {
            newElement = new ElementNode(text.charAt(i), attr);
            textBuffer.insert(pos + i, newElement);
        }
        paragraphs.extendParagraphAt(pos, len);
    }

    /**
     * Wraps characters from start in an anchor and stops at the first newline, unsupported tag,
     * hard ruler or custom tag, which sets actLen to its offset. Plain text and image tokens are
     * replaced by link-carrying tokens, each chained to the previous link token through pn; tokens
     * that are already links are updated in place. The selection uses actLen, but its paragraphs
     * come from the full len. For example, "ab\ncd" with len 5 links only the first 2 characters.
     */
    public Selection createLink(int start, int len, String url, String target) {
        ElementNode pn = null;
        int actLen = len;
        HtmlElement anchor = new HtmlElement("a");
        anchor.getAttributes().set("href", url);
        // A target is stored only when it has a non-blank value.
        if (target != null && target.trim().length() > 0)
            anchor.getAttributes().set("target", target);

        ElementEdit edit = new ElementEdit(this, anchor, true);
        edit.begin(start);
        for (int i = 0; i < len; i++) {
            Token ch = charAt(start + i);
            char check = ch.getChar();
            if (check == '\n') {
                actLen = i;
                break;
            }
            HtmlElement el = edit.apply(start + i, ch);
            NodeKind kind = ch.getNodeKind();
            if (kind == NodeKind.TEXT) {
                ElementNode en = new ElementNode(ch.getChar(),
                        el, url, target, pn, null);
                // Removing and inserting at the same index replaces the token without shifting any
                // other position.
                textBuffer.remove(start + i);
                textBuffer.insert(start + i, en);
                pn = en;
            } else if (kind == NodeKind.IMAGE) {
                // The image's alignment character and visibility are copied onto the new anchored
                // image token so the image looks the same after linking.
                ImageElement io = (ImageElement) charAt(start + i);
                char align = io.getChar();
                AnchorChar en = new AnchorChar(io.getImage(), el, io
                        .getSourceUrl(), io.getSrc(), io.getWidth(), io
                        .getHeight(), io.getBorderWidth(), io.getAlt(), url, target, pn,
                        null, ec.getImageCache());
                en.setVisible(io.isVisible());
                en.setChar(align);
                textBuffer.remove(start + i);
                textBuffer.insert(start + i, en);
                pn = en;
            } else if (kind == NodeKind.LINK_IMAGE || kind == NodeKind.LINK_TEXT) {
                // Existing link tokens get the new parent, a fresh attribute list, and the new
                // href and target, and become the previous link for the next token.
                pn = (ElementNode) charAt(start + i);
                pn.setParent(el);
                pn.setAttributes(new AttributeList());
                pn.setHref(url);
                pn.setTarget(target);
            } else if (kind == NodeKind.UNSUPPORTED_TAG
                    || kind == NodeKind.HARD_RULER
                    || kind == NodeKind.CUSTOM_TAG) {
                actLen = i;
                break;
            }

        }


        // When the first character already stops the loop, actLen is 0 and the edit is not ended.
        if (actLen != 0)
            edit.end(actLen + start);

        Segment[] affectedSegments = paragraphs.getParagraphsInRange(start, len);

        return new Selection(start, actLen, affectedSegments, Selection.ITEM);
    }


    protected String label;
}
