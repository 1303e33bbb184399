package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditListener;
import com.dallator.eop.editor.EditorModel;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.LinkedObjectList;

import java.awt.Color;
import java.awt.Point;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class DocumentEditor implements DocumentContext {
    static final boolean DEBUG = false;
    protected boolean modified = false;
    protected EditorSettings editor;
    protected HtmlDocument context;
    protected CharacterList text2;
    protected BlockList blocks;
    protected TextAttributes builder;
    protected Hashtable attributes = new Hashtable();
    protected DocumentEditor2 helper;
    protected HtmlBlockBuilder listener;
    protected ListFormatter caret;

    /**
     * ONE is also the format key whose value is a font size in CaretChangeListener.
     */
    public static final Integer ZERO = new Integer(0);
    public static final Integer ONE = new Integer(1);
    public static final Integer FIVE = new Integer(5);
    public static final Integer SEVEN = new Integer(7);

    public Element2 rootNode = null;
    public Vector pendingElements = null;
    DiffTracker clipboard;
    protected String text = new String();
    protected String title;
    private HeaderStatus formatter;
    private MarginCalculator eventHandler;

    public ItemGroup applyStyleCommand(String method, String value, boolean force, int startIdx, int endIdx, Object param) {
        Element2 elem = null;
        boolean join = false;

        // An empty range changes nothing, and null is returned instead of an ItemGroup.
        boolean update = (endIdx - startIdx != 0);
        if (!update)
            return null;

        if (method.equals("CmdColorSelect")) {
            elem = new Element2("span");
            String color = value;
            elem.getAttributes().setAttribute("style", "color:" + color);
            Rule style = editor.getStyleFactory().createRule();
            style.setProperty("color", color);
            elem.setStyle(style);
            // For color, join depends only on param being non-null, not on the value.
            join = (param == null ? false : true);
        } else if (method.equals("CmdFontSelect")) {
            elem = new Element2("span");
            String name = editor.getFontMapper().mapFontName(value);
            elem.getAttributes().setAttribute("style", "font-family:" + name);
            Rule style = editor.getStyleFactory().createRule();
            style.setProperty("font-family", name);
            elem.setStyle(style);
            // join is false when the mapped name equals the resource string DF.
            join = (name.equalsIgnoreCase(editor.getResources().getString("DF")) ? false : true);
        } else if (method.equals("CmdFontSize")) {
            elem = new Element2("span");
            String size = value;
            join = (size.equalsIgnoreCase(this.editor.getResources().getString("NFZ")) ? false : true);

            // The configured unit is appended to the bare size. For example, "12" with unit "pt"
            // becomes "font-size:12pt". CaretChangeListener strips the unit again when reading
            // formats back.
            String desc = editor.getConfiguration().getFontSizeUnit();
            elem.getAttributes().setAttribute("style", "font-size:" + size + desc);
            Rule style = editor.getStyleFactory().createRule();
            style.setProperty("font-size", size + desc);
            elem.setStyle(style);
        } else if (method.equals("CmdFontBold")) {

            if (editor.usesPresentationalTags()) {
                elem = new Element2("b");
            } else {
                elem = new Element2("strong");
            }
            join = force;
        } else if (method.equals("CmdFontItalic")) {

            if (editor.usesPresentationalTags()) {
                elem = new Element2("i");
            } else {
                elem = new Element2("em");
            }
            join = force;
        } else if (method.equals("CmdFontUnderline")) {

            if (editor.usesPresentationalTags()) {
                elem = new Element2("u");
            } else {
                elem = new Element2("span");
                elem.getAttributes().setAttribute("style", "text-decoration:underline");
                Rule style = editor.getStyleFactory().createRule();
                style.setProperty("text-decoration", "underline");
                elem.setStyle(style);
            }
            join = force;
        } else if (method.equals("CmdFontSubScript")) {

            elem = new Element2("sub");

            join = force;
        } else if (method.equals("CmdFontSuperScript")) {

            elem = new Element2("sup");
            join = force;
        }
        // The wrapped length is endIdx - startIdx, which is always nonzero here.
        return wrapInline(startIdx, endIdx - startIdx, elem, join);
    }

    public Point getNodePosition(Element2 node) {
        if (node == null)
            throw new IllegalArgumentException("Node is null");

        String name = node.getTagName();

        if (name.equals(HtmlTags.BODY))
            return new Point(0, getSize());

        // The && binds tighter than the ||s. Besides html, title and meta, this catches nodes
        // inside the outer node but not inside the inner one.
        if (name.equals("html") || name.equals("title") || name.equals("meta") || (node.isDescendantOf(getDocumentTree().getOuterNode())) && !(node.isDescendantOf(getDocumentTree().getInnerNode()))) {
            return new Point(0, 0);
        }
        EditorModel model = editor.getModel();
        int offset = model.getFlags();
        // The outer loop runs twice when the model is modified and once otherwise. The inner loop
        // tests offset and offset - 1. So the probe order is flags, flags - 1, then lineIndex,
        // lineIndex - 1.
        int i = (model.isModified()) ? 1 : 0;
        while (i-- >= 0) {
            int j = 1;
            while (j-- >= 0) {
                if ((0 <= offset) && (offset < getItemCount())) {
                    if (getChar(offset).getNode().isWithin(node)) {
                        return new Point(DocumentUtils.findPreviousOffset(node, offset, this), DocumentUtils.findNextOffset(node, offset, this));
                    }
                }
                offset--;
            }
            offset = model.getLineIndex();
        }
        Span span0;
        TreeNode2 spanParent;
        int n = blocks.getCount();

        int start1 = 0;
        int start2 = 0;
        for (int index = 0; index < n; ++index) {
            span0 = blocks.getSpan(index);
            spanParent = span0.getParentNode();
            // The first span whose parent is the node, contains the node, or lies inside the node
            // decides the result.
            if ((node.equals(spanParent))) {
                return new Point(span0.getStart(), span0.getEnd());
            } else if (spanParent.isDescendantOf(node)) {
                return getPositionAfter(span0, node);
            } else if ((node.isDescendantOf(spanParent))) {

                // A StyledElement nested inside a span's parent gets no inline range from that
                // span, and the search moves on.
                if (node instanceof StyledElement)
                    continue;

                int spanEnd = span0.getEnd();
                int spanStart = span0.getStart();

                CharacterNode charNode = getChar(spanStart);

                if (charNode.getNode().isWithin(node))
                    start1 = spanStart;
                else
                    start1 = DocumentUtils.scanForOffset(false, node, spanStart, spanEnd, this);

                if (0 <= start1)
                    start2 = DocumentUtils.scanForOffset(false, node, start1, spanEnd, this);
                else
                    start2 = start1;

                if (0 <= start2)
                    return new Point(start1, start2);

            }
        }

        // Null when no span relates to the node, or no offsets are found for it.
        return null;
    }

    private Point getPositionAfter(Span span, Element2 node) {
        int i;
        Span span0 = null;
        Element2 spanParent = null;

        int j = blocks.indexOf(span);
        int n = blocks.getCount();
        int start1 = span.getStart();
        int start2 = span.getEnd();

        // The range grows over the following spans only while their parents lie within the node.
        // It stops at the first span that does not.
        for (i = j + 1; i < n; ++i) {
            span0 = blocks.getSpan(i);
            spanParent = (Element2) (span0.getParentNode());
            if (spanParent.isWithin((TreeNode2) node)) {
                start2 = span0.getEnd();
            } else {
                return new Point(start1, start2);
            }
        }
        return new Point(start1, start2);
    }

    public void applyStyleAttribute(Element2 node, String newString) {

        String styleAttrValue = node.getAttributes().getAttribute("style");

        if (newString != null)
            node.setStyle(this.editor.getStyleFactory().createRule());
        if (styleAttrValue != null)
            node.setStyle(this.editor.getStyleFactory().parseRule(styleAttrValue));
        else
            node.setStyle((Rule) null);

        // IDs and names are passed so that style resolution reaches the node's whole subtree.
        DocumentUtils.applyStyleRecursive(node, this.context.getIds(), this.context.getNames(), this.editor);
    }

    public Map getPageAttributes() {
        Hashtable table = new Hashtable();

        Element2 body = (Element2) context.getBody();
        LinkedObjectList titleNodeList = body.getElementsByTagName("title");

        String text;
        if (titleNodeList.getSize() > 0) {
            Element2 node = (Element2) titleNodeList.get2(0);
            if ((text = node.getText()) != null) {
                table.put("title", text);
            }
        }

        LinkedObjectList baseNodeList = body.getElementsByTagName("base");
        if (baseNodeList.getSize() > 0) {
            Element2 node = (Element2) baseNodeList.get2(0);
            String value;
            if ((value = node.getAttributes().getAttribute("href")) != null) {
                table.put("basehref", value);
                // basetarget is reported only together with basehref.
                if ((value = node.getAttributes().getAttribute("target")) != null) {
                    table.put("basetarget", value);
                }
            }
        }

        Element2 head = (Element2) context.getHead();

        String color;
        // The style property takes precedence over the legacy attribute. Values that ColorParser
        // cannot parse are left out of the map.
        if ((color = head.getStyleProperty("color")) == null) {
            color = head.getAttributes().getAttribute("text");
        }

        if (color != null) {
            Color clr = ColorParser.parseColor(color);
            if (clr != null) {
                table.put("textcolor", clr);
            }
        }

        if ((color = head.getStyleProperty("background-color")) == null) {
            color = head.getAttributes().getAttribute("bgcolor");
        }
        if (color != null) {
            Color clr = ColorParser.parseColor(color);
            if (clr != null) {
                table.put("bgcolor", clr);
            }
        }

        String col;
        if ((col = head.getAttributes().getAttribute("link")) != null) {
            Color clr = ColorParser.parseColor(col);
            if (clr != null) {
                table.put("linkcolor", clr);
            }
        }
        if ((col = head.getAttributes().getAttribute("alink")) != null) {
            Color clr = ColorParser.parseColor(col);
            if (clr != null) {
                table.put("alinkcolor", clr);
            }
        }
        if ((col = head.getAttributes().getAttribute("vlink")) != null) {
            Color clr = ColorParser.parseColor(col);
            if (clr != null) {
                table.put("vlinkcolor", clr);
            }
        }

        String imageURL;
        if ((imageURL = head.getBackgroundImage()) == null) {
            imageURL = head.getAttributes().getAttribute("background");
        }

        if (imageURL != null) {
            table.put("bgimageurl", imageURL);
        }

        String watermarkValue;
        watermarkValue = head.getStyleProperty("background-attachment");
        // Only a fixed background-attachment is reported. Any other value leaves the key absent.
        if ((watermarkValue != null) && (watermarkValue.equals("fixed"))) {
            table.put("watermark", new Boolean(true));
        }

        return table;
    }

    public ItemGroup setPageAttributes(Map pageAttributesMap) {
        ItemGroup delta = null;
        String text;
        Element2 body = (Element2) context.getBody();
        LinkedObjectList titleNodeList = body.getElementsByTagName("title");

        // A missing title key empties an existing title node but keeps it in place.
        if ((text = (String) pageAttributesMap.get("title")) != null) {
            Element2 titleNode;
            if (titleNodeList.getSize() > 0) {
                titleNode = (Element2) titleNodeList.get2(0);
            } else {
                titleNode = new Element2("title");
                body.appendChild((TreeNode2) titleNode);
            }
            titleNode.setText(text);
            titleNode.setModified(false);
        } else if (titleNodeList.getSize() > 0) {
            ((Element2) titleNodeList.get2(0)).setText(text);
        }

        LinkedObjectList baseNodeList = body.getElementsByTagName("base");
        // A missing basehref removes the base node, together with its target.
        if ((text = (String) pageAttributesMap.get("basehref")) != null) {
            Element2 baseNode;
            if (baseNodeList.getSize() > 0) {
                baseNode = (Element2) baseNodeList.get2(0);
            } else {
                baseNode = new Element2("base");
                body.appendChild((TreeNode2) baseNode);
            }
            baseNode.getAttributes().setAttribute("href", text);
            text = (String) pageAttributesMap.get("basetarget");
            baseNode.getAttributes().setAttribute("target", text);
        } else if (baseNodeList.getSize() > 0) {
            body.removeChild((Element2) baseNodeList.get2(0), true);
        }

        Element2 head = (Element2) context.getHead();

        Color clr;
        if ((clr = (Color) pageAttributesMap.get("textcolor")) != null) {
            // Whichever form already holds the color, style property or attribute, is the one
            // updated.
            if (head.getStyleProperty("color") != null) {
                head.setStyleProperty("color", ColorParser.colorName(clr));
            } else {
                head.getAttributes().setAttribute("text", ColorParser.colorName(clr));
            }
        } else if (head.getStyleProperty("color") != null) {
            // Clearing a color set by a style property writes inherit rather than removing the
            // property.
            head.setStyleProperty("color", "inherit");
        } else {
            head.getAttributes().setAttribute("text", null);
        }

        if ((clr = (Color) pageAttributesMap.get("bgcolor")) != null) {
            if (head.getStyleProperty("background-color") != null) {
                head.setStyleProperty("background-color", ColorParser.colorName(clr));
            } else {
                head.getAttributes().setAttribute("bgcolor", ColorParser.colorName(clr));
            }
        } else if (head.getStyleProperty("background-color") != null) {
            // As with the text color, a background-color property is cleared by writing
            // transparent.
            head.setStyleProperty("background-color", "transparent");
        } else {
            head.getAttributes().setAttribute("bgcolor", null);
        }

        if ((clr = (Color) pageAttributesMap.get("linkcolor")) != null) {
            head.getAttributes().setAttribute("link", ColorParser.colorName(clr));
        } else {
            head.getAttributes().setAttribute("link", null);
        }
        if ((clr = (Color) pageAttributesMap.get("alinkcolor")) != null) {
            head.getAttributes().setAttribute("alink", ColorParser.colorName(clr));
        } else {
            head.getAttributes().setAttribute("alink", null);
        }
        if ((clr = (Color) pageAttributesMap.get("vlinkcolor")) != null) {
            head.getAttributes().setAttribute("vlink", ColorParser.colorName(clr));
        } else {
            head.getAttributes().setAttribute("vlink", null);
        }

        if ((text = (String) pageAttributesMap.get("bgimageurl")) != null) {
            if (head.getBackgroundImage() != null) {
                head.setBackgroundImage(text);
            } else {
                head.getAttributes().setAttribute("background", text);
            }
        } else {
            if (head.getBackgroundImage() != null) {
                head.setBackgroundImage((String) null);
            } else {
                head.getAttributes().setAttribute("background", null);
            }
        }

        Boolean watermark = (Boolean) pageAttributesMap.get("watermark");
        Rule rule = head.getStyle();
        if ((watermark != null) && watermark.booleanValue()) {
            if (rule == null) {
                rule = new Rule(true);
                head.setStyle(rule);
            }

            rule.setProperty("background-attachment", "fixed");
            // The style attribute is rewritten from the rule so that the attribute and the parsed
            // rule stay the same.
            head.getAttributes().setAttribute("style", rule.toString());
        } else if (rule != null) {
            rule.setProperty("background-attachment", null);
            // Once the last property is removed, both the rule and the style attribute are
            // cleared.
            if (rule.getPropertyCount() == 0) {
                head.setStyle((Rule) null);
                head.getAttributes().setAttribute("style", null);
            } else {
                head.getAttributes().setAttribute("style", rule.toString());
            }
        }

        DocumentUtils.applyStyleRecursive(head, this.context.getIds(), this.context.getNames(), this.editor);

        // Page attributes can affect every span, so the whole document is reported as changed.
        delta = new ItemGroup(0, this.getSize(), getCellRange(0, getSize()), ItemGroup.GROUP);
        return delta;
    }

    public HeaderStatus getStyleCache() {
        if (null == formatter)
            formatter = new HeaderStatus();
        return formatter;
    }

    public void setMarginsEnabled(boolean marginsEnabled) {
        // Disabling drops the calculator and its cache. Enabling again starts with an empty cache.
        if (false == marginsEnabled) {
            if (eventHandler != null) {
                eventHandler = null;
            }
        } else if (eventHandler == null) {
            eventHandler = new MarginCalculator(this);
        }
    }

    public int getMarginOffset(final int pos, final int count) {
        int ret = 1;
        int comparison;
        // A negative value from either check is returned as is. With margins disabled, ret stays 1
        // and the result is the negated comparison.
        if (0 > (comparison = -(getStyleCache().getComparison()))) {
            return comparison;
        }
        if (null != eventHandler && 0 > (ret = eventHandler.computeMargin(pos, count))) {
            return ret;
        }
        return comparison * ret;
    }

    // Mode 2 upper-cases lowercase letters, mode 1 lower-cases uppercase letters, mode 4 does both.
    // With check set, the character is only tested, not changed.
    private boolean changeCharCase(CharacterNode charNode, int mode, boolean check) {
        boolean update = false;
        int charType = Character.getType(charNode.getCharacter());
        if ((Character.LOWERCASE_LETTER == charType) && ((2 == mode) || (4 == mode))) {
            if (!check)
                charNode.setCharacter(Character.toUpperCase(charNode.getCharacter()));
            update = true;
        } else if ((Character.UPPERCASE_LETTER == charType) && ((1 == mode) || (4 == mode))) {
            if (!check)
                charNode.setCharacter(Character.toLowerCase(charNode.getCharacter()));
            update = true;
        }
        return update;
    }

    public boolean changeWordCase(int start, int length, int mode) {
        boolean update = false;
        int endPos = start + length;
        if ((2 == mode) || (1 == mode) || (4 == mode)) {
            for (int pos = start; pos < endPos; ++pos) {
                CharacterNode node = text2.get(pos);
                NodeKind kind2 = node.getKind2();
                if (((NodeKind.TEXT == kind2) || (NodeKind.LINK_TEXT == kind2)) && changeCharCase(node, mode, false)) {
                    update = true;
                }
            }
        } else if ((0 == mode) || (3 == mode)) {
            // Lowercase the range, then capitalize the start of each sentence (mode 0) or word (mode 3)
            changeWordCase(start, length, 1);
            int pos;
            int index = 0;
            BreakIterator breaker = (0 == mode) ? BreakIterator.getSentenceInstance() : BreakIterator.getWordInstance();

            Span span = blocks.findSpan(start);
            int span0Start = span.getStart();

            StringBuffer phrase = new StringBuffer();
            // Sized from the start of the first span to the end of the range. Later spans are
            // indexed from their own first text character, so they fit within that size.
            NodeKind kinds[] = new NodeKind[start + length - span0Start];

            do {
                int spanStart = span.getStart();
                int spanEnd = Math.min(endPos, span.getEnd());
                pos = spanStart;

                boolean startSpan = true;
                for (index = spanStart; index < spanEnd; ++index) {
                    CharacterNode curNode = text2.get(index);
                    NodeKind kind = curNode.getKind2();
                    if ((NodeKind.TEXT == kind) || (NodeKind.LINK_TEXT == kind)) {
                        if (startSpan) {
                            startSpan = false;
                            // pos is the document offset of the span's first text character, and
                            // phrase index 0 maps to it. Characters before it are left out of the
                            // phrase.
                            pos = index;
                        }
                        phrase.append(curNode.getCharacter());
                        kinds[index - pos] = kind;
                    } else if (!startSpan) {
                        // Non-text characters after the first text character repeat the previous
                        // character. This keeps phrase offsets equal to index - pos, so break
                        // positions map back onto document offsets.
                        phrase.append(phrase.charAt(phrase.length() - 1));
                        kinds[index - pos] = kind;
                    }
                }

                if (0 < phrase.length()) {
                    for (index = pos; index < spanEnd; ++index) {
                        // Mode 3 capitalizes the first text character. Mode 0 waits for a
                        // lowercase letter, which after the lowercase pass means the first letter.
                        if (((NodeKind.LINK_TEXT == kinds[index - pos]) || (NodeKind.TEXT == kinds[index - pos])) && ((0 != mode) || changeCharCase(text2.get(index), 2, true))) {
                            break;
                        }
                    }

                    if (index < spanEnd) {
                        // A span can start before the range. Its leading character is only changed
                        // when it lies inside the range.
                        if (index >= start) {
                            CharacterNode charNode = text2.get(index);
                            charNode.setCharacter(Character.toUpperCase(charNode.getCharacter()));
                            update = true;
                        }

                        breaker.setText(phrase.toString());

                        while (breaker.next() != BreakIterator.DONE) {
                            int nextWordStart = breaker.current();

                            // A break position is used only if it lies inside the range and past
                            // the last character changed.
                            if ((nextWordStart >= start - pos) && (nextWordStart > index - pos)) {
                                for (index = nextWordStart + pos; index < spanEnd; ++index) {
                                    if (((NodeKind.LINK_TEXT == kinds[index - pos]) || (NodeKind.TEXT == kinds[index - pos])) && ((0 != mode) || changeCharCase(text2.get(index), 2, true))) {
                                        break;
                                    }
                                }
                                if (index < spanEnd) {
                                    CharacterNode charNode = text2.get(index);
                                    charNode.setCharacter(Character.toUpperCase(charNode.getCharacter()));
                                    update = true;
                                }
                            }
                        }
                    }
                }

                // Each span gets its own phrase, so sentence and word breaks never cross a span
                // boundary.
                if (spanEnd < endPos) {
                    span = blocks.getNext(span);
                    phrase.setLength(0);
                } else {
                    span = null;
                }
            } while (null != span);
        }
        return update;
    }

    public ItemGroup applyNode(TreeNode2 parent, int startIdx, int endIdx) {
        // The helper is created lazily and then shared by applyNode, applySpan and applyElement.
        if (helper == null)
            helper = new DocumentEditor2(this);
        return helper.applyNode(parent, startIdx, endIdx);
    }

    public ItemGroup applySpan(Span node) {
        if (helper == null)
            helper = new DocumentEditor2(this);
        return helper.applySpan(node);
    }

    public ItemGroup applyElement(StyledElement node) {
        if (helper == null)
            helper = new DocumentEditor2(this);
        return helper.applyElement(node);
    }

    class CaretChangeListener implements EditListener {
        int lastCaret = 0;

        public void selectionChanged(com.dallator.eop.editor.ModeChangeEvent event) {
            int selectionStart = event.getMode();

            // Formats are reset and reloaded only when the caret actually moves.
            if (selectionStart != lastCaret) {
                lastCaret = selectionStart;

                clearFormats();

                Span span = getCellAt(selectionStart);

                // Formats are loaded only when the caret is at the start of a one-character span.
                if ((selectionStart == span.getStart()) && (span.getLength() == 1)) {
                    Map formats = span.getFormats();
                    for (Integer key : (Set<Integer>) formats.keySet()) {
                        if (key.equals(ONE)) {
                            String fontSize = (String) formats.get(key);
                            String unit = editor.getConfiguration().getFontSizeUnit();

                            // replaceAll treats the unit as a regular expression. For example,
                            // "12pt" with unit "pt" becomes "12".
                            if (fontSize.indexOf(unit) != -1) {
                                fontSize = fontSize.replaceAll(unit, "");
                            }

                            setFormat(key, fontSize.trim());
                        } else
                            setFormat(key, formats.get(key));
                    }
                }

                if (editor.isPendingEventEnabled()) {
                    Element2 parentNode = (Element2) getChar(selectionStart).getNode();
                    if (editor.getElementRegistry().find(parentNode) == null) {
                        // The pending event is kept while the caret is on a node in the registry
                        // or on an element of change kind 1 or 2.
                        if (!isListNode(selectionStart) && (editor.getPendingEvent() != null)) {
                            editor.setPendingEvent((Object) null);
                        }
                    }
                }
            }
        }

        boolean isListNode(int idx) {
            CharacterNode node = getChar(idx);
            if (node instanceof ElementNode) {
                int action = ((ElementNode) node).getChangeKind();
                if ((action == 1) || (action == 2)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Manifest constants.
     */
    private static final class Direction {
        private static final int UNSET = -1;
        private static final int BACKWARD = 0;
        private static final int FORWARD = 1;
        private static final int UP = 2;
        private static final int DOWN = 3;
        private static final int NEAREST = 4;
    }

    // Counts down the per-element character limits over the words that touch a range;
    // a negative result means a limit was exceeded.
    private static class MarginCalculator {
        private final DocumentContext context;
        private Map levels;
        private int lastStart;
        private int lastLength = -1;
        private long lastStamp;
        private int result;
        final MarginLevel sentinel = new MarginLevel();

        /**
         * Null nodes, CR, LF and nodes that are neither TEXT nor LINK_TEXT end or break a word for
         * the margin count.
         */
        static boolean isWordChar(CharacterNode node) {
            boolean ret;
            char c;
            NodeKind kind;
            if ((null == node) || ('\n' == (c = node.getCharacter())) || ('\r' == c)) {
                ret = false;
            } else if (!((NodeKind.TEXT == (kind = node.getKind2())) || (NodeKind.LINK_TEXT == kind))) {
                ret = false;
            } else {
                ret = true;
            }
            return ret;
        }

        public int computeMargin(final int pos, int count) {
            long mark;
            // The result is cached on the history modification stamp, the start and the count. A
            // repeat call with all three unchanged returns the cached result without recounting,
            // which matters because a count mutates the MarginLevel counters it walks.
            if ((lastStamp != (mark = context.getEditor().getHistory().getModificationStamp()))
                    || (lastLength != count) || (lastStart != pos)) {

                lastStamp = mark;
                lastStart = pos;
                lastLength = count;
                // Half of Integer.MAX_VALUE is the "no limit reached" value. Each decrement lowers
                // it to the smallest remaining count, so a positive result is the room left under
                // the tightest limit.
                result = Integer.MAX_VALUE >> 1;
                // Dropping the map makes findMarginLevel rebuild every MarginLevel with fresh
                // counters for this pass.
                levels = null;

                final int length = context.getItemCount();
                if (count > (length - pos)) { // clamp to the end of the document
                    count = length - pos;
                }
                if (0 < count) {
                    ArrayList parents = new ArrayList();
                    boolean inword = false;
                    MarginLevel stack = null;
                    Element2 node = null;
                    CharacterNode leaf;
                    Element2 next;

                    // walk the range backwards
                    for (int q = pos + count; pos < q--;) {
                        if ((null != (leaf = context.getChar(q))) && (null != (next = (Element2) leaf.getNode()))) {
                            if (leaf instanceof ElementItem) {
                                // Block-level items are counted against their parent's limits
                                // unless the item's node is a StyledElement. A block item with no
                                // parent is skipped entirely.
                                if (((ElementItem) leaf).isBlockLevel() && !(next instanceof StyledElement)
                                        && (null == (next = (Element2) next.getParent()))) {
                                    continue;
                                }
                                // Element items never use up a limit (leaf is null), but they
                                // still mark the range as touching limited content.
                                leaf = null;
                            } else if (!isWordChar(leaf)) {
                                leaf = null;
                            }
                            if (node != next) {
                                node = next;
                                stack = findMarginLevel(next, parents, true);
                            }
                            // A null level means the node is outside the levels built on the first
                            // lookup. The sentinel means no ancestor carries a limit. Neither one
                            // uses up a limit.
                            if ((null == stack) || (sentinel == stack)) {
                                continue;
                            }
                            inword = true;
                            // A negative result is returned at once. The remaining characters and
                            // the extension passes are skipped.
                            if ((null != leaf) && (0 > (result = stack.decrementMargin(result)))) {
                                return result;
                            }
                        }
                    }
                    if (inword) {
                        // extend over the word characters before the range
                        for (int p = pos; 0 < p--;) {
                            leaf = context.getChar(p);
                            // Non-word characters are passed over rather than ending the scan.
                            // Only a node whose level is the sentinel ends it.
                            if (!isWordChar(leaf) || (null == (next = (Element2) leaf.getNode()))) {
                                continue;
                            }
                            if (node != next) {
                                node = next;
                                stack = findMarginLevel(next, parents, false);
                            }
                            if (null == stack) {
                                continue;
                            }
                            // Reaching a node with no limit ends the extension. Characters beyond
                            // it are not counted against the limits inside the range.
                            if (sentinel == stack) {
                                break;
                            }
                            if (0 > (result = stack.decrementMargin(result))) {
                                return result;
                            }
                        }
                        // and over the word characters after it
                        for (int p = pos + count; p < length; ++p) {
                            leaf = context.getChar(p);
                            if (isWordChar(leaf) && (null != (next = (Element2) leaf.getNode()))) {
                                if (node != next) {
                                    node = next;
                                    stack = findMarginLevel(next, parents, false);
                                }
                                if (null != stack) {
                                    if (sentinel == stack) {
                                        break;
                                    }
                                    if (0 > (result = stack.decrementMargin(result))) {
                                        return result;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        private MarginLevel findMarginLevel(Element2 node, ArrayList parents, boolean inside) {
            // A null map marks the first lookup of a pass. Only that lookup may create the map and
            // mark nodes as unlimited through the sentinel. Later lookups that find no cached
            // ancestor return null.
            boolean body = (null == levels);
            Object o = (body ? null : levels.get(node));
            if (null == o) {
                // When the map already exists, an inside lookup always builds levels. On the first
                // lookup, inside, levels are built only if some node on the path to the root is
                // styled.
                boolean isstyle = inside && (!body);

                parents.clear();
                do {
                    parents.add(node);
                    if ((!isstyle) && inside) {
                        isstyle = node.isStyled();
                    }
                } while ((null != (node = (Element2) node.getParent())) && (body || (null == (o = levels.get(node)))));
                if (null == o) {
                    if (!body) {
                        return null;
                    }
                    o = sentinel;
                }
                if (isstyle || (o != sentinel)) {
                    // Levels are built from the outermost collected node inward, so each new
                    // MarginLevel chains to the level of its enclosing element. Outside the range,
                    // nodes only inherit the enclosing level and get no limit of their own.
                    for (int p = parents.size(); 0 < p--;) {
                        node = (Element2) parents.remove(p);
                        int limit;
                        // A negative max length means no limit, so the node shares the enclosing
                        // level object.
                        if ((inside) && (0 <= (limit = node.getMaxLength()))) {
                            o = new MarginLevel(limit, node, o);
                        }
                        if (body) {
                            // Nodes stay in body mode until an element tagged BODY is passed on
                            // the way down. If none is on the path, the map is discarded below, so
                            // a chain without a body element caches nothing.
                            body = !HtmlTags.BODY.equals(node.getTagName());
                            if (null == levels) {
                                levels = new IdentityHashMap();
                            }
                        }
                        levels.put(node, o);
                    }
                }
                if (body) {
                    levels = null;
                }
            }
            return (MarginLevel) o;
        }

        MarginCalculator(DocumentContext context) {
            this.context = context;
        }

        private class MarginLevel {
            int count;
            Element2 node;
            MarginLevel next;

            MarginLevel() {
            }

            MarginLevel(int depth, Element2 elem, Object deeper) {
                count = depth;
                node = elem;
                // A chain ends when its enclosing level is the sentinel. The sentinel itself is
                // never decremented.
                if (deeper != sentinel) {
                    next = (MarginLevel) deeper;
                }
            }

            /**
             * One character uses up one unit from every level in the chain, innermost first. The
             * return is the first negative count, or else the smallest count seen, including min.
             * For example, counts 3 and 10 with min at 1073741823 become 2 and 9, and 2 is
             * returned.
             */
            public int decrementMargin(int min) {
                int c;
                for (MarginLevel lev = this; null != lev; lev = lev.next) {
                    if (0 > (c = --lev.count)) {
                        return c;
                    }
                    if (min > c) {
                        min = c;
                    }
                }
                return min;
            }
        }

    }

}
