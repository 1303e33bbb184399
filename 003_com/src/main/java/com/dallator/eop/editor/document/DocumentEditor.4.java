package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.HtmlTokens.ListStyle;
import com.dallator.eop.editor.formatting.HtmlTokens.TextAlign;
import com.dallator.eop.editor.html.TagInfo;
import com.dallator.eop.editor.util.FontNames;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * DocumentEditor. Implements document based operations.
 */

public class DocumentEditor implements DocumentContext {

    /**
     * Flag to enable debugging.
     */
    static final boolean DEBUG = false;

    protected boolean modified = false;
    protected EditorSettings editor;

    /**
     * Static Integer zero.
     */
    public final static Integer ZERO = new Integer(0);

    /**
     * Static Integer five.
     */
    public final static Integer FIVE = new Integer(5);

    public static final int NONE = 0x00;
    public Vector pendingElements = null;
    DiffTracker clipboard;

    protected String text = new String();

    protected HtmlDocument context;

    protected CharacterList text2;
    protected BlockList blocks;
    protected TextAttributes builder;

    protected Hashtable attributes = new Hashtable();
    protected ListFormatter caret;
    public Element2 currentItem;
    public boolean changed = false;


    /**
     * Returns statistics about the current document.
     * paragraphs
     * words
     * lines
     * images
     * characters with spaces
     * characters without spaces
     *
     * @return a Hashtable with statistics
     */
    public Hashtable getDocumentStatistics() {
    // The last document position is never counted, here or in getPlainText; a document with one
    // position or fewer gets all six keys set to zero, and the layout is not asked for a line
    // count.
    int size = getSize() - 1;
    int charCountNS = 0;
    int charCountWS = 0;
    int count = 0;
    int imageCount = 0;
    boolean count2 = false;
    boolean inBracket2 = false;
    Hashtable statsVector = new Hashtable();
    int paragraphsCount = 0;
    int lineCount = 0;

    if (size <= 0) {

        statsVector.put("charNoSpaces", new Integer(0));
        statsVector.put("charWithSpaces", new Integer(0));
        statsVector.put("words", new Integer(0));
        statsVector.put("images", new Integer(0));
        statsVector.put("paragraphs", new Integer(0));
        statsVector.put("lines", new Integer(0));
        return statsVector;
    }

    for (int i = 0; i < size; i++) {

        NodeKind style = getKind(i);
        if (style != NodeKind.TEXT && style != NodeKind.LINK_TEXT) {
            // a document starting with an element begins a new word
            if (i == 0 && getChar(i) instanceof ElementNode) {
                inBracket2 = true;
            }
        } else {
        char c = text2.get(i).getCharacter();
        char last;

        if (i > 0) {
            if (getChar(i-1) instanceof ElementNode){
            // A preceding element stands in as the letter 'u'. Text straight after an inline
            // element therefore continues the current word instead of starting a new one.
            last='u';
            }else
            last = text2.get(i - 1).getCharacter();
        } else {
            last = c;
        }

        // No-break spaces count as spaces. '\n' and '\r' are left out of both character counts.
        if (c == ' ' || c ==(char)160)
        {
            charCountWS++;
        }
        else if (c == '\n' || c == '\r') {
            // line breaks are not counted as characters
        } else {
            charCountWS++;
            charCountNS++;
        }

        // A word is counted on its first character. That is a non-blank at position 0, or a
        // non-blank after a space, a no-break space (160) or '\r'. A character after '\n' also
        // starts a word, as does the first text after a leading element. For example, "ab cd"
        // counts 2 words, at 'a' and 'c'.
        if (i == 0 && (c == ' ' || c == (char) 160)) {
            count2 = false;
        } else if (i > 0 && last != ' ' && last != (char)160 && last != '\r') {
            // '&&' binds tighter than '||', so inBracket2 alone is enough to start a word; it is
            // cleared as soon as it has been used.
            if (last == '\n' && c != '\n' && c != ' ' && c != (char)160 || inBracket2) {
                count2 = true;
                inBracket2 = false;
            } else {
                count2 = false;
            }
        } else {
            count2 = c != '\n' && c != ' '&& c != (char)160 && c != '\r';
        }

            if(count2){
            count++;

            count2= false;
            }
        }

        if (style == NodeKind.IMAGE || style == NodeKind.LINK_IMAGE) {
            imageCount++;
        }
    }

    // Paragraphs are the number of spans across the whole document. Lines come from the current
    // layout, not from the text.
    Span[] spans = getCellRange(0,getSize());
    paragraphsCount = spans.length;
    lineCount = editor.getLayout().getLineCount();

    statsVector.put("charNoSpaces", new Integer(charCountNS));
    statsVector.put("charWithSpaces", new Integer(charCountWS));
    statsVector.put("words", new Integer(count));
    statsVector.put("images", new Integer(imageCount));
    statsVector.put("paragraphs", new Integer(paragraphsCount));
    statsVector.put("lines", new Integer(lineCount));
    return statsVector;
  }


  /**
   * Builds the text of the text and link-text positions, leaving out the last document position.
   */
  public String getPlainText() {
    int size = getSize() - 1;

    if (size <= 0) {
    return "";
    }
    char c;
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < size; i++) {

    NodeKind style = getKind(i);
    if (style == NodeKind.TEXT || style == NodeKind.LINK_TEXT) {
        c = text2.get(i).getCharacter();
        if (c == '\r') {
            // A '\r' next to a hard ruler is dropped. Because i stays below getSize() - 1, the
            // look at i + 1 never goes past the document.
            if (getKind(i + 1) != NodeKind.HARD_RULER && (i == 0 || getKind(i - 1) != NodeKind.HARD_RULER)) {
                sb.append(c);
            }


        } else {
            sb.append(c);
        }
    }

    }

    return new String(FontNames.normalizeText(sb.toString()));

  }



    /**
     * Creates a selection holding copies of the given document range.
     *
     * @param start  first document position
     * @param length  number of positions
     * @return a JwDocumentSelection
     */
    public JwDocumentSelection createSelection(int start, int length) {

        // Each node is cloned, so the selection holds copies of the nodes rather than the nodes
        // themselves.
        CharacterNode[] nodes = new CharacterNode[length];
        char[] chars = new char[length];
        for (int i = 0, idx = start; i < length; i++, idx++) {
            nodes[i] = (CharacterNode) text2.get(idx).clone();

            chars[i] = nodes[i].getCharacter();
        }

        Span[] items = blocks.spansFor(start, length);
        Span[] blockCopy = new Span[items.length];
        int last = 0, bRight = 0;

        // The block spans are laid end to end from offset 0, and the last one is cut at length.
        // For example, with length 10 and spans of 4 and 8 positions, the copies are [0,4] and
        // [4,10].
        for (int i = 0; i < items.length; i++) {
            bRight = items[i].getEnd() - items[i].getStart() + last;

            if (bRight > length) {
                bRight = length;
            }

            blockCopy[i] = BlockList.copySpan(items[i], last, bRight);
            last = bRight;
        }
        String text = new String(chars);
        Point pXL = new Point(start, length);
        long flags = 0L;


        // Flag bit 4 is set on the edit while change tracking is on.
        if (editor.isTracking()) {
            flags |= 4L;
        }

        return new JwDocumentSelection(nodes, blockCopy, text, editText(true, pXL, flags, false, null, null, null));

    }

    /**
     * Returns the font used at the given character position.
     *
     * @param x  the document position
     * @return the Font at that position
     */
    public Font getFont(int x) {
        // The character's value is the key into the context's font table; getFontMetrics uses the
        // same key in the metrics table.
        return (Font) context.getIds().get(text2.get(x).getValue());
    }


    public FontMetrics getFontMetrics(int x) {
        return (FontMetrics) context.getNames().get(text2.get(x).getValue());
    }


    /**
     * Returns the text attributes at the given document position. If the
     * document holds no characters, the default attributes are returned.
     *
     * @param pos  document position to return the style information from
     * @return the TextAttributes at that position
     */

    public TextAttributes getStyleAt2(int pos) {

        // Only an empty document falls back to the default attributes; any other pos must be a
        // valid index.
        if (text2.size() == 0) {
            return builder;
        }

        TextAttributes style = ((TextAttributes) text2.get(pos).getValue());

        return style;
    }


    /**
     * Selects the given range if the selection model is enabled and marks
     * the document as changed.
     *
     * @param pos0  first point of interest 
     * @param pos1  second point of interest 
     * @return an ItemGroup, or null if the selection model is disabled
     */
    public ItemGroup selectAndMark(int pos0, int pos1) {
        // changed is set only when the selection model is enabled. selectWithFlag below sets it
        // unconditionally.
        if (!editor.getSelectionModel().isEnabled()) {
            return null;
        }
        ItemGroup group = selectWithFlagInternal(pos0, pos1);
        changed = true;
        return group;
    }

    public ItemGroup selectWithFlag(int newPos0, int newPos1) {
        ItemGroup g = selectWithFlagInternal(newPos0, newPos1);
        changed = true;
        return g;
    }


    /**
     * Operation to apply a link to a range. If table cells are selected the
     * link is applied to each selected cell.
     *
     * @param pos0 start of the range
     * @param pos1 length of the range
     * @param link string containing the link
     */
    public ItemGroup applyLink(int pos0, int pos1, String link) {

        if (editor.getSelectionModel().hasSelection()) {

            TableGrid table = editor.getSelectionModel().getSelectedTable(false);
            // One command covering the whole table is recorded before any cell changes, so a
            // single undo restores every cell. In this mode the method returns null.
            editor.getHistory().record(EditOps.createCommand(12, 1, editor, table.getTopOffset(), table.getTableHeight(), table));

            List points = editor.getSelectionModel().getSelectedPoints();
            Point p = null;

            for (int i = 0; i < points.size(); i++) {
                p = table.getCellOrigin((Point) points.get(i));

                // A cell origin holds start and end, so p.y - p.x is the cell's length.
                selectByClass(link, p.x, p.y-p.x);
            }
        } else{
            editor.getHistory().record(EditOps.createCommand(12, 0, editor, pos0, pos1, link));
            return selectByClass(link, pos0, pos1);
        }
        return null;
    }

    /**
     * Operation to apply CSS style to a range. If table cells are selected
     * the style is applied to each selected cell.
     *
     *
     * @param pos0 position
     * @param pos1 length of the range
     * @param style name of a CSS style
     * @return an ItemGroup
     */
    public ItemGroup applyCssClass(int pos0, int pos1, String style) {


        String sheet = null;
        String cssClass = null;

        // For "main.note", cssClass is "note". A null style, or one without a dot, leaves cssClass
        // null, and the class attribute is then removed.
        if (style != null && style.lastIndexOf(".") != -1) {
            sheet = style.substring(0, style.lastIndexOf("."));
            cssClass = style.substring(style.indexOf(".") + 1);
        }

        if (editor.getSelectionModel().hasSelection()) {
            TableGrid table = editor.getSelectionModel().getSelectedTable(false);
            editor.getHistory().record(EditOps.createCommand(12, 1, editor, table.getTopOffset(), table.getTableHeight(), table));

            List points = editor.getSelectionModel().getSelectedPoints();
            TableGrid.Cell cell = null;
            TableGrid.Row row = null;
            Point p = null;

            for (int i = 0; i < points.size(); i++) {
                p = (Point) points.get(i);
                row = table.getRow(p.y);

                if (row != null) {
                    cell = row.getCellAt(p.x);
                    if (cell != null) {
                        if (cssClass != null) {
                            cell.owner.getAttributeMap().setAttribute("class", cssClass);
                        } else {
                            cell.owner.getAttributeMap().removeAttribute("class");
                        }
                        cell.owner.applyStyles(context.getIds(), context.getNames(), editor);

                    }
                }
            }
            return new ItemGroup(table.getTopOffset(), table.getTableHeight(), getCellRange(table.getTopOffset(), table.getTableHeight()), ItemGroup.INTERMEDIATE);
        } else {
            // The range is widened to whole spans and recorded before anything changes, so undo
            // covers every restyled block. pos1 is turned back into a length for the result.
            Span[] items = getCellRange(pos0, pos1);
            pos0 = items[0].getStart();
            pos1 = items[items.length - 1].getEnd();
            Selectable cmd2 = EditOps.createCommand(6, 0, editor, pos0, pos1 - pos0, null);
            editor.getHistory().record(cmd2);
            pos1 = pos1 - pos0;

            for (int i = 0; i < items.length; i++) {
                // Spans of kind 6 are only handled when removing a class. The class is dropped
                // from the first span element under the common ancestor of the span's first
                // character and the one two before its end.
                if (items[i].getKind() != 6) {
                    Element2 de = (Element2)items[i].getNode();
                    if (cssClass != null ) {
                        de.getAttributeMap().setAttribute("class", cssClass);
                    } else {
                        de.getAttributeMap().removeAttribute("class");
                    }
                    BlockUtil.applyStyles(de, context.getIds(), context.getNames(), editor);
                }   else{
                    if(cssClass == null){
                            try{
                                Element2 parent = (Element2)getChar(items[i].getStart()).getParent();
                                Element2 aParent = (Element2)getChar(items[i].getEnd() - 2).getParent();
                                parent = (Element2)parent.commonAncestor(aParent);
                                Element2 ne = parent.getTagByName("span", null, true, null);
                                if (ne != null){
                                    ne.getAttributeMap().removeAttribute("class");
                                }
                                ne.applyStyles(context.getIds(), context.getNames(), editor);

                            }catch(Exception e){}

                    }
                }
            }
            return new ItemGroup(pos0, pos1, items, ItemGroup.INTERMEDIATE);
        }
    }

  /**
   * Shorthand for wrapElementsWithFlag outside table mode.
   */
  Vector wrapElements(Span[] items, int pos) {
    return wrapElementsWithFlag(items, pos, false);
  }

  /**
   * Separates block boundaries and wraps inline runs into paragraphs.
   * Returns the number of inserted characters and the adjusted position.
   */
  Vector wrapElementsWithFlag(Span[] items, int pos, boolean table) {
    // The result holds two Integers: the number of characters inserted, then pos moved past every
    // insertion at or before it.
    int sPos = pos;
    boolean wrap;
    Element2 node, holder;
    Span p;
    Vector move, v;

    boolean begin, end;
    int idx, size = text2.size();

    for (int i = 0; i < items.length; i++) {
        if (((Element2) items[i].getNode()).isClosing()) {
            continue;
        }

        if (((Element2) items[i].getNode()).isBlock()) {
            editor.getSelectionModel().setPosition(sPos);
            begin = BlockUtil.isBoundaryParagraph(this, items[i], 1);
            end = BlockUtil.isBoundaryParagraph(this, items[i], 2);

            // Blocks of two positions or fewer never get a separating '\n'. The character goes in
            // before shiftAt and moveBlock, so the block list is adjusted to text that already
            // holds it.
            if (begin && items[i].getLength() > 2) {
                idx = items[i].getStart() + 1;
                text2.insert(idx, new CharacterNode('\n', items[i].getNode()));
                blocks.shiftAt(idx, 1);

                // An insertion at or before pos moves pos by one, so it still points at the same
                // content.
                if (idx <= pos) {
                    pos++;
                }
                blocks.moveBlock(idx + 1, items[i], this, true, false);
                updateBoundary(idx);
                editor.getEditQueue().enqueue(new ItemGroup(idx, 1, new Span[]{items[i], getPreviousCell(items[i])}, ItemGroup.PRIMARY), true, false, false);
            } else if (end && items[i].getLength() > 2) {
                idx = items[i].getEnd() - 2;
                text2.insert(idx, new CharacterNode('\n', items[i].getNode()));
                blocks.shiftAt(idx, 1);

                if (idx <= pos) {
                    pos++;
                }
                blocks.moveBlock(idx + 1, items[i], this, true, false);
                updateBoundary(idx);
                editor.getEditQueue().enqueue(new ItemGroup(idx, 1, new Span[]{items[i], getPreviousCell(items[i])}, ItemGroup.PRIMARY), true, false, false);
            } else {
                // When a block is neither first nor last in its paragraph, a '\n' is added only if
                // its first and last characters are the two partners of one element.
                CharacterNode s = getChar(items[i].getStart());
                CharacterNode e = getChar(items[i].getEnd() - 2);
                if ((s instanceof ElementItem) && (e instanceof ElementItem) && (((ElementItem) s).getPartner().equals(e))) {
                    idx = items[i].getStart() + 1;
                    text2.insert(idx, new CharacterNode('\n', items[i].getNode()));
                    blocks.shiftAt(idx, 1);
                    if (idx <= pos) {
                        pos++;
                    }
                    blocks.moveBlock(idx + 1, items[i], this, true, false);
                    updateBoundary(idx);
                    editor.getEditQueue().enqueue(new ItemGroup(idx, 1, new Span[]{items[i], getPreviousCell(items[i])}, ItemGroup.PRIMARY), true, false, false);
                }
            }
        } else {
            // In table mode, non-inline spans of kind 6 or 8 are left as they are. Otherwise they
            // are wrapped in a new "p" element.
            wrap = (items[i].getKind() == 6 || items[i].getKind() == 8) && !TagInfo.isInline(((Element2) items[i].getNode()).getTagName());

            if (wrap && !table) {
                node = (Element2) items[i].getNode();
                move = new Vector();
                holder = new StyledElement("p");
                p = getPreviousCell(items[i]);

                // The holder goes before the child leading to the previous cell's node when that
                // node lies inside this one; otherwise it is appended last.
                if (null != p) {
                    TreeNode2 common = p.getNode();
                    if (common != null && common.contains(node)) {
                        if (common.getParent() == node) {
                            node.insertBefore(holder, common);
                        } else {
                            node.insertBefore(holder, TreeNode2.childTowards(node, common));
                        }
                    } else {
                        node.appendChild(holder);
                    }
                } else {
                    node.appendChild(holder);
                }

                Element2 r, common = null;

                for (int x = items[i].getStart(); x < items[i].getEnd(); x++) {
                    CharacterNode cn = getChar(x);
                    r = (Element2) cn.getParent();

                    // Characters directly under a StyledElement, other than "hr", are moved to the
                    // holder. Other parents are gathered first and moved after the scan, so the
                    // tree does not change while it is being walked.
                    if (r instanceof StyledElement) {
                        if (!r.getTagName().equals("hr")) {
                            cn.setNode(holder);
                        }
                    }else {
                        if (common != r) {
                            common = r;
                            if (r.contains(node)) {
                                TreeNode2 child = TreeNode2.childTowards(node, r);
                                if (!move.contains(child)) {
                                    move.addElement(child);
                                }
                            }
                        }
                    }
                }

                for (int x = 0; x < move.size(); x++) {
                    node.removeChild(((TreeNode2) move.elementAt(x)), false);
                    holder.appendChild(((TreeNode2) move.elementAt(x)));
                }
                items[i].setNode(holder);
                items[i].setType((byte) 15);
                holder.applyStyles(context.getIds(), context.getNames(), editor);

                BlockUtil.applyStyles(node, context.getIds(), context.getNames(), editor);

                editor.getEditQueue().enqueue(new ItemGroup(items[i].getStart(), items[i].getLength(), new Span[]{items[i]}, ItemGroup.INTERMEDIATE), true, false, false);
            }
        }
    }


    // size was taken before the loop, so len is the total number of characters inserted.
    int len = text2.size() - size;

    v = new Vector();
    v.addElement(new Integer(len));
    v.addElement(new Integer(pos));

    return v;
}

    /**
     * Returns the first element character in p's first span whose definition matches p's tag, or
     * null for a null or non-block p.
     */
    private ElementItem findListElement(TreeNode2 p){
        if(p == null || !((Element2)p).isBlock())
            return null;

        String tag = ((Element2)p).getTagName();
        Span n = (Span)collectNodes(p, 0, getSize(),true).firstElement();
        if(n != null){
        for(int y=n.getStart(); y<n.getEnd(); y++)
            if(getChar(y) instanceof ElementItem)
                if(((ElementItem)getChar(y)).getDefinition().equals(tag))
                        return (ElementItem)getChar(y);
        }
        return null;
    }


    /**
     * Walks up to the root, but not including it, and keeps the highest block seen. If there is
     * none, node itself is returned, block or not.
     */
    private TreeNode2 findOutermostBlock(TreeNode2 node){
        TreeNode2 p = node;

        while(p.getParent() != null){
            if(((Element2)p).isBlock()){
                node = p;
            }
            p = p.getParent();
        }
        return node;
    }


/**
 * Entry 0 comes from the left span and entry 1 from the right; an entry stays null when that side
 * has no block. When the right block contains the left one, both sides use the same block.
 */
public ElementItem[] getListsBetween(Span left, Span right){
        TreeNode2 l = left.getNode(), r = right.getNode();
        ElementItem[] list_item = new ElementItem[2];

        l = findOutermostBlock(l);

        if(l != null){
            if(!r.contains(l))
                r = findOutermostBlock(r);
            else
                r = l;
        }else
            r = findOutermostBlock(r);

            // The left item is switched to its partner when isEditable3 is false, the right one
            // when it is true.
            if(l != null && ((Element2)l).isBlock()){
                ElementItem i = findListElement(l);
                if(!i.isEditable3())
                    i = i.getPartner();
                list_item[0] = i;
            }

            if(r != null && ((Element2)r).isBlock()){
                ElementItem i = findListElement(r);
                if(i.isEditable3())
                    i = i.getPartner();
                list_item[1] = i;
            }

            return list_item;
    }

    /**
     * Returns only the first unbroken run of matching spans in [left, left + right). With
     * deepSearch off, spans of descendants between matches do not end the run.
     */
    public Vector collectNodes(TreeNode2 node, int left, int right, boolean deepSearch){
        Span[] items = getCellRange(left, right);
        Vector out = new Vector();
        TreeNode2 n;
        boolean ok = false;

        for(int i=0; i<items.length; i++){
            n = items[i].getNode();

            if(deepSearch ? n.isDescendantOf(node) : n == node){
                out.addElement(items[i]);
                ok = true;
            }else
                if(ok && !n.isDescendantOf(node))
                    return out;
        }

        return out;
    }

  /**
   * Shorthand for computeRangeWithFlag with merge off.
   */
  Point computeRange(int newPos0, int newPos1, Span start, Span end) {
    return computeRangeWithFlag(newPos0, newPos1, start, end, false);
  }

  /**
   * Expands the range so that it covers the lists, blocks and tables
   * touched by the given spans.
   */
  Point computeRangeWithFlag(int newPos0, int newPos1, Span start, Span end, boolean merge) {
    // newPos0 and newPos1 are start and end, not start and length. Every step below only widens
    // them, and the returned Point has the same start/end meaning.
    TreeNode2 v, r, s, p = start.getNode(), q = end.getNode(), common;
    Vector set;
    String tag;


    ElementItem[] ll;
    ElementItem le, re;

    ll = getListsBetween(start, end);
    le = ll[0];
    re = ll[1];

    if (le != null) {
        if (!le.isEditable3()) {
            le = le.getPartner();
        }
        int idx = getSpanAt(indexOf(le)).getStart();
        newPos0 = (idx < newPos0) ? idx : newPos0;
    }

    if (re != null) {
        if (re.isEditable3()) {
            re = re.getPartner();
        }
        int idx = getSpanAt(indexOf(re)).getEnd();
        newPos1 = (idx > newPos1) ? idx : newPos1;
    }

    // When one node contains the other, the range grows to all spans of the inner node. When they
    // are separate, it grows to cover the children of their common ancestor that lead to each of
    // them. With merge on, no growth happens where the deciding element is "ol", "ul" or body.
    if (p != q) {
        if (q.contains(p)) {
            if (!merge || !"ol".equals(tag = ((Element2) p).getTagName()) && !tag.equals("ul") && !tag.equals(HtmlTags.BODY)) {
                set = collectNodes(p, 0, getSize(), true);
                if (((Span) set.firstElement()).getStart() < newPos0) {
                    newPos0 = ((Span) set.firstElement()).getStart();
                }
                if (((Span) set.lastElement()).getEnd() > newPos1) {
                    newPos1 = ((Span) set.lastElement()).getEnd();
                }
            }
        } else if (p.contains(q)) {
            if (!merge || !"ol".equals(tag = ((Element2) q).getTagName()) && !tag.equals("ul") && !tag.equals(HtmlTags.BODY)) {
                set = collectNodes(q, 0, getSize(), true);

                if (((Span) set.firstElement()).getStart() < newPos0) {
                    newPos0 = ((Span) set.firstElement()).getStart();
                }
                if (((Span) set.lastElement()).getEnd() > newPos1) {
                    newPos1 = ((Span) set.lastElement()).getEnd();
                }
            }
        } else {
            common = p.commonAncestor(q);
            v = TreeNode2.childTowards(common, p);

            if (!merge || !"ol".equals(tag = ((Element2) common).getTagName()) && !tag.equals("ul") && !tag.equals(HtmlTags.BODY)) {
                set = collectNodes(v, 0, getSize(), true);
                if (((Span) set.firstElement()).getStart() < newPos0) {
                    newPos0 = ((Span) set.elementAt(0)).getStart();
                }
            }

            r = TreeNode2.childTowards(common, q);

            if (!merge || !"ol".equals(tag = ((Element2) common).getTagName()) && !tag.equals("ul") && !tag.equals(HtmlTags.BODY)) {
                set = collectNodes(r, 0, getSize(), true);
                if (((Span) set.lastElement()).getEnd() > newPos1) {
                    newPos1 = ((Span) set.lastElement()).getEnd();
                }
            }
        }
    }

    s = ((Element2) p).findChild(null, Span.ID, true, ((Element2) p).getTagByName("table", null, true, null));
    if (s != null) {
        set = collectNodes(s, 0, getSize(), true);
        if (set.size() > 0){
            if (((Span) set.firstElement()).getStart() < newPos0)
                newPos0 = ((Span) set.firstElement()).getStart();
        }
    }


    s = ((Element2) q).findChild(null, Span.ID, true, ((Element2) q).getTagByName("table", null, true, null));
    if (s != null) {
        set = collectNodes(s, 0, getSize(), true);
        if (set.size() > 0){
            if (((Span) set.lastElement()).getEnd() > newPos1)
			    newPos1 = ((Span) set.lastElement()).getEnd();
        }
    }

    Point pt = new Point(newPos0, newPos1);
    Point pt2 = null;

    // A failing or null normalizeRange or expandSelection keeps the range from the previous step.
    try{
        pt2 = EditOps.normalizeRange(newPos0, newPos1, this);
    }catch(Exception e){e.printStackTrace();}

    pt = pt2 != null ? pt2 : pt;
    try{
        pt2 = EditOps.expandSelection(pt, false, this);
    }catch(Exception e){e.printStackTrace();}
    pt = pt2 != null ? pt2 : pt;


    // Finally, a range touching a list boundary is stretched to that list's top and right.
    Span[] sp = getCellRange(pt.x, pt.y - pt.x);

    if( sp.length > 0 ){
        if(isListBoundary(sp[0].getStart())){
            int top = getListInfo(sp[0].getStart()).getTopOffset();
            pt.x = top < pt.x ? top : pt.x;
        }

        if(isListBoundary(sp[sp.length-1].getStart())){
            int right = getListInfo(sp[sp.length-1].getStart()).getRight();
            pt.y = right > pt.y ? right : pt.y;
        }
    }

    return pt;
}

    public ItemGroup[] applyCharacterStyle(int pos0, int pos1, TextAlign alignment, boolean history) {



        // Returns null when the range cannot be removed, or when it is a single two-position span
        // starting with an element character.
        if ( !canRemove( pos0,  pos1, false ) )
            return null;

        Span[] items;
        // pos1 is a length; a length of 0 still takes the span at pos0.
        if(pos1 == 0)
            items = getCellRange(pos0, 1);
        else
            items = getCellRange(pos0, pos1);

        if (items.length == 1 && items[0].getLength() == 2)
            if (getChar(items[0].getStart()) instanceof ElementItem)
                return null;

        Point pt = this.computeRange(items[0].getStart(), items[items.length - 1].getEnd(), items[0], items[items.length - 1]);
        int left = pt.x;
        int right = pt.y;

        Selectable sp = null;

        // Command subtypes: none 4, left 1, center 2, right 3, justify 5. The length is at least
        // 1.
        if( history ) {
            if( alignment.equals(TextAlign.none) )
                sp = EditOps.createCommand(11, 4, editor, left, right-left > 0 ? right-left : 1, null);
            else if( alignment.equals(TextAlign.left) )
                sp = EditOps.createCommand(11, 1, editor, left, right-left > 0 ? right-left : 1, null);
            else if( alignment.equals(TextAlign.center) )
                sp = EditOps.createCommand(11, 2, editor, left, right-left > 0 ? right-left : 1, null);
            else if( alignment.equals(TextAlign.right) )
                sp = EditOps.createCommand(11, 3, editor, left, right-left > 0 ? right-left : 1, null);
            else if( alignment.equals(TextAlign.justify) )
                sp = EditOps.createCommand(11, 5, editor, left, right-left > 0 ? right-left : 1, null);

            editor.getHistory().getActiveGroup().record(sp);
        }

        // The template span is copied before wrapping, because wrapping can insert characters and
        // replace spans.
        Span p = getSpanAt(pos0);
        Span span = BlockList.createBlock(p.getOwner(), (byte) 15, alignment, p.getFormat(), p.getAttributes(), p.getKind2(), p.getElement(), p.getFlags(), p.getStart(), p.getEnd());

        Vector v = wrapElements(items, pos0);
        boolean merge = (((Integer) v.elementAt(0)).intValue() > 0);
        // For example, pos0 = 10 and pos1 = 5 with one '\n' inserted before 10 gives offset 11 and
        // length 5 + 1 - 1 = 5. An insert inside the range gives 6.
        int length = pos1 + ((Integer)v.elementAt(0)).intValue() - (((Integer)v.elementAt(1)).intValue() - pos0);
        int offset = (Integer) v.elementAt(1);
        updateChain(alignment, offset, length);

        span.setType(getSpanAt(offset).getKind());
        if (span.getKind() == 6) {
            span.setType((byte) 15);
        }

        items = length == 0 ? getCellRange(offset, 1) : getCellRange(offset, length);
        pt = computeRange(left < items[0].getStart() ? left : items[0].getStart(), right > items[items.length - 1].getEnd() ? right : items[items.length - 1].getEnd(), items[0], items[items.length - 1]);
        pos0 = pt.x;
        pos1 = pt.y;

        // The recorded command is moved to the range recomputed after wrapping, so undo covers the
        // inserted characters.
        if( sp != null ) {
            ((EditOps.RangeCommand)sp).setOffset( pos0 );
            ((EditOps.RangeCommand)sp).setLength( pos1-pos0 > 0 ? pos1-pos0 : 1 );
        }

        applyToRange(span, offset, length, false, true, false, false);

        // When wrapping inserted characters, the result is an array holding a single null instead
        // of a group.
        return merge ? new ItemGroup[]{ null } : new ItemGroup[]{new ItemGroup(pos0, pos1 - pos0 > 0 ? pos1-pos0: 1, getCellRange(pos0, pos1 - pos0 > 0 ? pos1-pos0 : 1), ItemGroup.INTERMEDIATE)};
    }


    public ItemGroup[] applyStyleSheet(int x, int pos, ListStyle scheme, String format, boolean replace) {

        // The ListFormatter is created on first use and then reused.
        if (caret == null) {
            caret = new ListFormatter(this);
        }
        return caret.applyStyle(x, pos, scheme, format, replace);

    }


}
