/*
 * Keeps an HTML document as a buffer of character tokens, each pointing at its parent element in
 * an HTML element tree, with a paragraph manager whose segments index spans of that buffer. Edits
 * change the tokens, the segments and the tree together, and most return a Selection giving the
 * changed or inserted range and the segments the editor must redraw. wrapInParagraph and its
 * helpers rebuild the tree when a paragraph is turned into a new p element inside or beside a
 * list. countFormatting and swapTagsAt split inline formatting at a position by copying marker
 * tokens and elements. Range removal and cell removal share one CellResolver, created on first
 * use.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.Caret;
import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node2;
import com.dallator.eop.editor.util.ElementList;
import com.dallator.eop.editor.util.StringUtil;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Point;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class HtmlDocument
    implements DocumentModel
{

    public boolean modified = false;
    protected boolean dirty = false;
    protected EditorContext editor;
    public static final int DEFAULT_MODE = 0;

    /**
     * Gives the enclosing-cell lookup, the group used in read-only checks, and two style tables,
     * fonts and font metrics, keyed by a token's style value.
     */
    protected com.dallator.eop.editor.document.html.HtmlDocument caret;
    /**
     * Token buffer whose indexes are document positions; every insert here is matched by
     * elements.extendParagraphAt so segment lengths keep matching the buffer.
     */
    protected CharBuffer characters;
    protected ParagraphManager elements;
    /**
     * Passed with elementCache to applyStyle on the elements that swapTagsAt copies.
     */
    protected Hashtable attributeCache;
    protected Hashtable elementCache;
    protected CharStyle defaultStyle;
    protected HistoryRecorder history;
    /**
     * Null until removeRangeWith or editCell first needs it, then reused by both.
     */
    protected CellResolver cellResolver;
    protected BlockInserter selection;
    public static Integer COLOR_SELECT = new Integer(0);
    public static Integer FONT_FACE_KEY = new Integer(2);
    public static Integer FIVE_VALUE = new Integer(5);
    public static Integer FONT_SUBSCRIPT = new Integer(6);
    public Element2 cachedContainer = null;
    public Vector spans = null;
    public int changeCount = 0;
    private ChangeTracker context;
    protected String lastPageUrl = new String();
    protected String currentUrl;
    public boolean busy = false;

    /**
     * Reparents the paragraph at i to a new p element. The parent of the previous segment and the
     * common ancestor of both parents decide where p goes: beside the nearest list, through
     * wrapListItems, or just after an ancestor branch. The segment becomes kind 15 with NORMAL
     * alignment, and the returned CHANGED selection holds the otherHalf segment as well, unless i
     * is the first index.
     */
    Selection wrapInParagraph(int i)
    {
        Segment segment = segmentAt(i);
        Segment segment1 = previousSegment(segment);
        Element2 firstNode = (Element2) segment.getParent();
        Element2 htmlelement1 = segment1 != null ? (Element2) segment1.getParent() : null;
        Element2 htmlelement2 = htmlelement1 != null ? (Element2) firstNode.commonAncestor(htmlelement1) : null;
        Element2 htmlelement3 = caret.findEnclosingCell(firstNode);
        HtmlElement HtmlElement = new HtmlElement("p");
        if (htmlelement2 == null)
        {
            Element2 htmlelement;
            // No common ancestor: climb to the nearest ol or ul. The loop stops only at such a
            // tag, so the paragraph must sit inside a list on this path.
            for (htmlelement = firstNode; !htmlelement.getTagName().equals("ol") && !htmlelement.getTagName().equals("ul"); htmlelement = (Element2) htmlelement.parentNode());
            insertBeforeAncestor(htmlelement, HtmlElement, htmlelement2);
        } else
        {
            // When a list item lies between the two paragraphs, wrapListItems builds the structure
            // and its Selection, and it also reparents the segment and token, so this method stops
            // here.
            if (needsNewListItem(htmlelement2, htmlelement3))
                return wrapListItems(htmlelement2, htmlelement3, firstNode, htmlelement1, HtmlElement, segment, i);
            relinkAncestors(firstNode, htmlelement1, htmlelement2, htmlelement3, HtmlElement);
        }
        // Climbs from the paragraph's old parent to the root, calling setSibling with flag true on
        // each ancestor for the child it was reached from. firstNode ends as the root-level
        // element.
        Element2 htmlelement4 = firstNode;
        while (!htmlelement4.isRoot()) 
        {
            htmlelement4 = (Element2) htmlelement4.parentNode();
            htmlelement4.setSibling(firstNode, true);
            firstNode = htmlelement4;
        }
        if (!htmlelement4.isLastChild())
            htmlelement4.parentNode().setSibling(htmlelement4, true);
        segment.setParent(HtmlElement);
        segment.setKind((byte)15);
        segment.setAlignment(com.dallator.eop.editor.document.ParagraphManager.ListType.NORMAL);
        HtmlElement.applyStyle(caret.getTagIndex(), caret.getNameIndex(), editor);
        // The token at i is reparented as well as the segment, so both point at the new p.
        charAt(i).setParent(HtmlElement);
        return new Selection(segment.getStart(), 1, i != firstIndex() ? new Segment[] {
            otherHalf(segment), segment
        } : (new Segment[] {
            segment
        }), Selection.CHANGED);
    }

    /**
     * Climbs from htmlelement until the parent is its enclosing cell, remembering the last
     * ancestor on that walk whose isRoot() is true, or htmlelement itself if there is none.
     * htmlnode is then added with addChild to that node's parent. The walk needs the cell to be an
     * ancestor, because it only ends on reaching it.
     */
    void insertBeforeAncestor(Element2 htmlelement, Node2 htmlnode, Element2 htmlelement1)
    {
        Element2 htmlelement2 = caret.findEnclosingCell(htmlelement);
        Element2 htmlelement3 = htmlelement;
        Element2 htmlelement4 = htmlelement;
        while (!htmlelement3.parentNode().equals(htmlelement2))
        {
            htmlelement3 = (Element2) htmlelement3.parentNode();
            if (htmlelement3.isRoot())
                htmlelement4 = htmlelement3;
        }

        htmlelement4.parentNode().addChild(htmlnode);
    }

    /**
     * Called with the common ancestor, the cell, the paragraph's parent, the previous paragraph's
     * parent, the new p, the segment and i. Climbing from the previous paragraph's parent, each
     * ancestor above the common ancestor's child is cloned. Nodes carried up and siblings to their
     * right are moved into the clones. The clone chain goes into the stop element, with p placed
     * before it.
     */
    Selection wrapListItems(Element2 htmlelement, Element2 htmlelement1, Element2 htmlelement2, Element2 htmlelement3, Element2 htmlelement4, Segment segment, int i)
    {
        Node2 htmlnode = htmlelement3;
        Node2 htmlnode1 = null;
        Node2 htmlnode2 = null;
        Node2 htmlnode3 = null;
        int j = 0;
        Element2 htmlelement5;
        // If findAncestor returns an HtmlElement, the upward walk stops there instead of at the
        // cell.
        if ((htmlelement5 = htmlelement.findAncestor(htmlelement1)) != null && htmlelement5 instanceof HtmlElement)
            htmlelement1 = htmlelement5;
        int k = 0;
        Node2 htmlnode4 = htmlnode;
        // htmlnode1 stays null until the walk reaches the child of the common ancestor. From the
        // next level on it holds the newest clone. htmlnode3 keeps the right sibling from the
        // level below, and htmlnode4 keeps the last node visited, which is a child of the stop
        // element.
        for (; !htmlnode.equals(htmlelement1); htmlnode = htmlnode.parentNode())
        {
            if (htmlnode1 != null)
            {
                htmlnode2 = (Node2) ((Element2) htmlnode).clone();
                if (j == 0)
                {
                    // setSibling runs once, for the first node placed in a clone, guarded by j.
                    htmlnode1.parentNode().setSibling(htmlnode1, false);
                    j = 1;
                }
                // Each cloned li gets its own paragraph: a newline token goes in at i + 1, the
                // paragraph is split there, and the new segment takes the clone as parent and
                // copies the mode and kind. k counts these.
                if (((Element2) htmlnode2).getTagName().equals("li"))
                {
                    k++;
                    Token token = new Token('\n', null);
                    elements.extendParagraphAt(i, 1);
                    characters.insert(i + 1, token);
                    Segment segment1 = elements.splitParagraph(i + 1, segment, this, false, false);
                    segment1.setParent(htmlnode2);
                    segment1.setMode(segment.getMode());
                    segment1.setKind(segment.getKind());
                    token.setParent(htmlnode2);
                }
                htmlnode2.addChild(htmlnode1);
                htmlnode1 = htmlnode2;
                if (htmlnode3 != null)
                    DocumentOps.moveSiblingsInto(htmlnode3, htmlnode2, this);
            }
            if (htmlnode.parentNode().equals(htmlelement))
                htmlnode1 = htmlnode;
            htmlnode3 = htmlnode.getNextSibling();
            htmlnode4 = htmlnode;
        }

        // The clone chain goes right after the branch that was walked, and p is then placed in
        // front of it, so p ends up between the original branch and its copy.
        htmlelement1.insertBefore(htmlnode2, htmlnode4.getNextSibling());
        DocumentOps.normalizeElement((Element2) htmlnode2, caret.getTagIndex(), caret.getNameIndex(), editor);
        htmlelement1.insertBefore(htmlelement4, htmlnode2);
        charAt(i).setParent(htmlelement4);
        Element2 htmlelement6 = htmlelement2;
        while (!htmlelement6.isRoot()) 
        {
            htmlelement6 = (Element2) htmlelement6.parentNode();
            htmlelement6.setSibling(htmlelement2, true);
            htmlelement2 = htmlelement6;
        }
        if (!htmlelement6.isLastChild())
            htmlelement6.parentNode().setSibling(htmlelement6, true);
        segment.setParent(htmlelement4);
        segment.setKind((byte)15);
        segment.setAlignment(com.dallator.eop.editor.document.ParagraphManager.ListType.NORMAL);
        htmlelement4.applyStyle(caret.getTagIndex(), caret.getNameIndex(), editor);
        // Two cloned li elements give k = 2 and a Selection(i, 2, ..., INSERTED) over the segments
        // from getSegments(i, 3). With none, the result is the same CHANGED selection that
        // wrapInParagraph builds.
        Segment asegment[] = getSegments(i, k + 1);
        Selection selection1;
        if (k != 0)
            selection1 = new Selection(i, k, asegment, Selection.INSERTED);
        else
            selection1 = new Selection(segment.getStart(), 1, i != firstIndex() ? new Segment[] {
                otherHalf(segment), segment
            } : (new Segment[] {
                segment
            }), Selection.CHANGED);
        return selection1;
    }

    /**
     * Climbs from the paragraph's parent until the next parent is the common ancestor or the cell,
     * then inserts the new p before that node's next sibling.
     */
    void relinkAncestors(Element2 htmlelement, Element2 htmlelement1, Element2 htmlelement2, Element2 htmlelement3, Element2 htmlelement4)
    {
        Node2 htmlnode;
        for (htmlnode = htmlelement; !htmlnode.parentNode().equals(htmlelement2) && !htmlnode.parentNode().equals(htmlelement3); htmlnode = htmlnode.parentNode());
        Node2 htmlnode1 = htmlnode.getNextSibling();
        htmlnode.parentNode().insertBefore(htmlelement4, htmlnode1);
    }

    /**
     * Decides whether list items lie between the common ancestor and the cell. The cases are
     * tested in order: a root ancestor gives true, an ancestor inside the cell gives false, an li
     * gives true unless the cell contains it, an ancestor the cell contains gives false, and
     * otherwise any li met while climbing to a descendant of the cell gives true.
     */
    boolean needsNewListItem(Element2 htmlelement, Element2 htmlelement1)
    {
        if (htmlelement.isRoot())
            return true;
        if (htmlelement.isDescendantOf(htmlelement1))
            return false;
        if (htmlelement.getTagName().equals("li"))
            return !htmlelement1.containsNode ((Node2) htmlelement);
        if (htmlelement1.containsNode ((Node2) htmlelement))
            return false;
        // The start is not a descendant of the cell, as checked above, so the loop runs at least
        // once. It needs getParent to reach such a descendant.
        for (Element2 htmlelement2 = htmlelement; !htmlelement2.isDescendantOf(htmlelement1); htmlelement2 = (Element2) htmlelement2.getParent())
            if (htmlelement2.getTagName().equals("li"))
                return true;

        return false;
    }

    /**
     * True if the segment starts the document or its table cell, if the otherHalf segment is in a
     * table while this one is outside any cell or in another cell, if that segment has kind 6, if
     * its parent is a container, or if the editor is read-only and that parent lies outside the
     * caret group.
     */
    private boolean isCaretAtBoundary(Segment segment)
    {
        if (elements.getFirst() == segment)
            return true;
        int i = segment.getStart();
        TableLayout tablelayout = getTableOf(i);
        TableLayout.Cell cell = null;
        if (tablelayout != null)
        {
            cell = tablelayout.getCell(i);
            if (cell.firstParagraph() == segment)
                return true;
        }
        Segment segment1 = otherHalf(segment);
        int j = segment1.getStart();
        TableLayout tablelayout1 = getTableOf(j);
        if (tablelayout1 != null)
        {
            if (cell == null)
                return true;
            if (tablelayout1.getCell(j) != cell)
                return true;
        }
        if (segment1.getKind() == 6)
            return true;
        int k = segment1.getEnd() - 1;
        Element2 htmlelement = (Element2) segment1.getParent();
        if (htmlelement.isContainer() || editor.isReadOnly() && null == htmlelement.findAncestor((Element2)caret.getGroup()))
            return true;
        return false;
    }

    /**
     * True only for a '\n' strictly inside the segment, with a splittable parent and no list
     * siblings. For a segment at 10 with end 15, positions 10 and 14 return false before anything
     * else is tested.
     */
    public boolean shouldSkipNewline(int i, Segment segment, char c)
    {
        if (segment.getStart() == i || segment.getEnd() - 1 == i)
            return false;
        if (((Element2) segment.getParent()).isSplittable() && DocumentOps.countListSiblings(this, segment) == 0 && c == '\n')
            return true;
        return false;
    }

    /**
     * Passes false, so a nonzero count also splits the formatting at i through swapTagsAt.
     */
    public int countInline(int i)
    {
        return countFormatting(i, false);
    }

    /**
     * Counts ancestors of the token at i, below the first HtmlElement, whose tag name is not found
     * in the tag list. A TextNode token counts nothing. When flag is false and the count is
     * nonzero, it collects that many matching marker positions on each side of i and passes them
     * to swapTagsAt.
     */
    public int countFormatting(int i, boolean flag)
    {
        Element2 htmlelement = (Element2) charAt(i).getParent();
        int j = 0;
        Element2 htmlelement1 = (Element2) charAt(i).getParent();
        Token token = charAt(i);
        while (!(htmlelement instanceof HtmlElement))
        {
            // A flagged marker's own parent counts only when the token is a wrapped ReadOnlySpan.
            // Other ancestors that pass the name test always count.
            if ("_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_".indexOf(htmlelement.getTagName()) == -1 && !(token instanceof TextNode))
                if (htmlelement1 == htmlelement && (token instanceof MarkerChar) && ((MarkerChar)token).isFlagged())
                {
                    if (token instanceof ReadOnlySpan && ((ReadOnlySpan)token).isWrapped())
                    {
                        j++;
                    }
                } else
                {
                    j++;
                }
            htmlelement = (Element2) htmlelement.parentNode();
            if (htmlelement == null)
                break;
        }
        if (flag || j == 0)
        {
            return j;
        } else
        {
            int k = j;
            Vector<Integer> vector = new Vector<Integer>();
            Vector<Integer> vector1 = new Vector<Integer>();
            int l = i;
            int i1 = i;
            charAt(l);
            // Scans backwards from i for flagged, unclosed markers whose parent is an ancestor of
            // the token's parent. It stops only after j hits, so that many must exist before i.
            while (k != 0)
            {
                Token token1 = charAt(l);
                if ((token1 instanceof MarkerChar) && ((MarkerChar)token1).isFlagged() && !((MarkerChar)token1).isClosed() && htmlelement1.hasAncestor(token1.getParent()))
                {
                    Integer integer = new Integer(l);
                    vector.addElement(integer);
                    k--;
                }
                l--;
            }

            charAt(i1);
            int j1 = j;
            // Scans forwards from i for unflagged, unclosed markers in the same way, again until j
            // hits.
            while (j1 != 0)
            {
                Token token2 = charAt(i1);
                if ((token2 instanceof MarkerChar) && !((MarkerChar)token2).isFlagged() && !((MarkerChar)token2).isClosed() && htmlelement1.hasAncestor(token2.getParent()))
                {
                    Integer integer1 = new Integer(i1);
                    vector1.addElement(integer1);
                    j1--;
                }
                i1++;
            }

            swapTagsAt(i, vector, vector1);
            return j;
        }
    }

    /**
     * Splits the formatting around i. Clones of the markers at the vector positions are inserted
     * at i, and clones of the markers at the vector1 positions are inserted in front of those, so
     * the 2j new tokens at i read as all the second-scan copies, then all the first-scan copies.
     * Partners are re-linked so each original marker pairs with a copy. A cloned element chain
     * then takes the tokens after the split.
     */
    public void swapTagsAt(int i, Vector vector, Vector vector1)
    {
        int j = vector.size();
        ElementList elementlist = new ElementList();
        ElementList elementlist1 = new ElementList();
        // Two parallel lists are filled: the ancestors below the first HtmlElement, and a clone of
        // each. Each is added at index 0.
        for (Element2 htmlelement = (Element2) charAt(i).getParent(); !(htmlelement instanceof HtmlElement); htmlelement = (Element2) htmlelement.parentNode())
        {
            elementlist.add(htmlelement, 0);
            elementlist1.add(htmlelement.clone(), 0);
        }

        for (int k = 0; k < j; k++)
        {
            Token token2 = charAt(((Integer)vector.elementAt(k)).intValue());
            if (token2 instanceof ReadOnlySpan)
            {
                // The clone pairs with the original's partner, so the original keeps no partner of
                // its own.
                ReadOnlySpan readonlyspan = ((ReadOnlySpan)token2).getPartner();
                ReadOnlySpan readonlyspan1 = (ReadOnlySpan)token2.clone();
                characters.insert(i, readonlyspan1);
                readonlyspan.setPartner(readonlyspan1);
                readonlyspan1.setPartner(readonlyspan);
            } else
            {
                ContentBuilder tagtoken = ((ContentBuilder)token2).getPartner();
                ContentBuilder tagtoken1 = (ContentBuilder)token2.clone();
                characters.insert(i, tagtoken1);
                tagtoken.setPartner(tagtoken1);
                tagtoken1.setPartner(tagtoken);
            }
            elements.extendParagraphAt(i, 1);
        }

        int l = j;
        // The vector1 positions lie at or after i, so every insert at i shifts them. l adds the
        // count inserted so far. With j = 2 and vector1 = [20, 22], the first pass reads 22 + 2 =
        // 24, then l = 3 and the next reads 20 + 3 = 23.
        for (int i1 = j - 1; i1 >= 0; i1--)
        {
            Token token4 = charAt(((Integer)vector1.elementAt(i1)).intValue() + l);
            Integer integer2 = (Integer)vector.elementAt(i1);
            if (token4 instanceof ReadOnlySpan)
            {
                ReadOnlySpan readonlyspan2 = (ReadOnlySpan)charAt(integer2.intValue());
                ReadOnlySpan readonlyspan3 = (ReadOnlySpan)token4.clone();
                characters.insert(i, readonlyspan3);
                readonlyspan2.setPartner(readonlyspan3);
                readonlyspan3.setPartner(readonlyspan2);
            } else
            {
                ContentBuilder tagtoken2 = (ContentBuilder)charAt(integer2.intValue());
                ContentBuilder tagtoken3 = (ContentBuilder)token4.clone();
                characters.insert(i, tagtoken3);
                tagtoken2.setPartner(tagtoken3);
                tagtoken3.setPartner(tagtoken2);
            }
            elements.extendParagraphAt(i, 1);
            l++;
        }

        // The outer clone goes right after its original, or last in the parent if the original has
        // no next sibling. Each further clone is nested into the one before it and styled from the
        // caches.
        Element2 htmlelement1 = (Element2) elementlist1.first();
        Element2 htmlelement2 = (Element2) elementlist.first();
        if (htmlelement2.getNextSibling() != null)
            htmlelement2.parentNode().insertBefore(htmlelement1, htmlelement2.getNextSibling());
        else
            htmlelement2.parentNode().addChild(htmlelement1);
        htmlelement1.applyStyle(attributeCache, elementCache, editor);
        int j1 = elementlist1.size();
        for (int k1 = 1; k1 <= j1 - 1; k1++)
        {
            Element2 htmlelement4 = (Element2) elementlist1.get(k1);
            htmlelement1.addChild((Node2) htmlelement4);
            htmlelement4.applyStyle(attributeCache, elementCache, editor);
            htmlelement1 = htmlelement4;
        }

        // Positions i..i+j-1 hold the second-loop copies, so relocation starts at i + j, the
        // first-loop copies. It runs to the segment end, with each relocateNodes call handed the
        // node the previous call returned.
        int l1 = i + j;
        int i2 = segmentAt(i).getEnd();
        Node2 htmlnode = null;
        for (int j2 = l1; j2 < i2; j2++)
            htmlnode = DocumentOps.relocateNodes(elementlist, elementlist1, charAt(j2), htmlnode, this);

    }

    /**
     * Records the edit in the queue before any change, then overwrites min(s.length(), j) tokens
     * in place. With j = 3 and "hello", three tokens change and "lo" is inserted at i+3 and i+4,
     * giving Selection(i+3, 2, INSERTED). With "a", one token changes and removeRange(i+1, 2)
     * gives the result.
     */
    public Selection replaceRange(int i, int j, String s, String s1, String s2)
    {
        editor.getEditQueue().add(EditRecord.create(3, 0, editor, i, j, s));
        // This local hides the caret field for the rest of the method.
        Caret caret = null;
        int k = s.length() <= j ? s.length() : j;
        Token token = null;
        for (int l = 0; l < k; l++)
        {
            token = charAt(i + l);
            token.setChar(s.charAt(l));
        }

        Selection selection = new Selection(i, k, new Segment[] {
            elements.findParagraphAt(i)
        }, Selection.CHANGED);
        if (s.length() > j)
        {
            caret = editor.getEditor().getCaret();
            if (caret != null)
                caret.setVisible(true);
            editor.getEditor().repaintRegionFull(selection, true, true, false);
            // When the last overwritten token is an ElementNode, the new tokens are chained
            // ElementNodes, each given s1, s2 and the one before it. Otherwise they are plain
            // tokens under the parent of the last overwritten token, or of the token at i when
            // nothing was overwritten.
            ElementNode elementnode = (token instanceof ElementNode) ? (ElementNode)token : null;
            ParagraphManager.DefaultParagraph defaultparagraph = elements.findParagraphAt(i);
            for (int i1 = j; i1 < s.length(); i1++)
            {
                Token token1;
                if (elementnode != null)
                {
                    token1 = new ElementNode(s.charAt(i1), elementnode.getParent(), s1, s2, elementnode, null);
                    elementnode = (ElementNode) token1;
                } else
                {
                    token1 = new Token(s.charAt(i1), token != null ? token.getParent() : charAt(i).getParent());
                }
                characters.insert(i + i1, token1);
                elements.extendParagraphAt(i + i1, 1);
            }

            selection = new Selection(i + j, s.length() - j, new Segment[] {
                defaultparagraph
            }, Selection.INSERTED);
        } else
        if (s.length() < j)
        {
            caret = editor.getEditor().getCaret();
            if (caret != null)
                caret.setVisible(true);
            editor.getEditor().repaintRegionFull(selection, true, true, false);
            selection = removeRange(i + k, j - k);
        }
        return selection;
    }

    /**
     * Returns null if position i is not editable. Marker, ElementState and AnchorChar tokens
     * cannot just take a new char, so they are removed and c is inserted at the same position
     * through insertCharacter.
     */
    public Selection replaceCharacter(int i, char c, boolean flag)
    {

        if (!isEditable(i, 1, false, true))
        {
            return null;
        }

        Token token = charAt(i);
        boolean flag1 = true;
        Selection selection;
        if (!(token instanceof MarkerChar) && !(token instanceof ElementState) && !(token instanceof AnchorChar))
        {
            characters.tokenAt(i).setChar(c);
            Segment asegment[] = elements.getParagraphsInRange(i, 1);
            selection = new Selection(i, 1, asegment, Selection.CHANGED);
        } else
        {
            selection = removeRange(i, 1);
            editor.getEditor().repaintRegionFull(selection, true, true, false);
            flag1 = false;
        }
        if (!flag1)
            selection = insertCharacter(i, c, elements.findParagraphAt(i));
        return selection;
    }

    public Selection removeRange(int i, int j)
    {
        return removeRangeWith(i, j, false);
    }

    /**
     * A zero length returns null without creating the resolver.
     */
    public Selection removeRangeWith(int i, int j, boolean flag)
    {
        if (j == 0)
        {
            return null;
        } else
        {
            if (cellResolver == null)
                cellResolver = new CellResolver(this);
            Selection selection = cellResolver.editRange(i, j, flag, null);
            return selection;
        }
    }

    public Selection editCell(TableLayout tablelayout, TableLayout.Cell cell)
    {
        if (cellResolver == null)
            cellResolver = new CellResolver(this);
        return cellResolver.removeCell(tablelayout, cell);
    }

    /**
     * Wraps the range in a new a element between ElementEdit.begin and end. LINK_TEXT tokens
     * become plain tokens under the element returned by wrapToken. LINK_IMAGE anchors become
     * ImageElements that copy the image, URL, visibility, placeholder and char. Tokens of other
     * kinds stay as they are.
     */
    public Selection linkRange(int i, int j)
    {
        HtmlElement htmlelement = new HtmlElement("a");
        ElementEdit elementedit = new ElementEdit(this, htmlelement, false);
        elementedit.begin(i);
        for (int k = i; k < i + j; k++)
            if (getElementType(k) == NodeKind.LINK_TEXT)
            {
                Token token = charAt(k);
                Element2 htmlelement1 = elementedit.wrapToken(k, token);
                Token token1 = new Token(token.getChar(), htmlelement1);
                characters.replace(k, token1);
            } else
            if (getElementType(k) == NodeKind.LINK_IMAGE)
            {
                AnchorChar anchorchar = (AnchorChar)charAt(k);
                char c = anchorchar.getChar();
                Element2 htmlelement2 = elementedit.wrapToken(k, anchorchar);
                ImageElement imageelement = new ImageElement(anchorchar.getImage(), htmlelement2);
                imageelement.setSourceUrl(anchorchar.getSourceUrl());
                imageelement.setVisible(anchorchar.isVisible());
                imageelement.setPlaceholderImage(anchorchar.getPlaceholderImage());
                characters.replace(k, imageelement);
                imageelement.setChar(c);
            }

        elementedit.end(i + j);
        Segment asegment[] = elements.getParagraphsInRange(i, j);
        return new Selection(i, j, asegment, Selection.CHANGED);
    }

    /**
     * Any exception from the lookup turns into -1.
     */
    public int indexOfToken(Token token)
    {
        int i = -1;
        try
        {
            i = characters.indexOf(token);
        }
        catch (Exception exception) { }
        return i;
    }

    /**
     * Only an out-of-bounds index turns into '\0'. Other failures propagate.
     */
    public char getCharAt(int i)
    {
        char c;
        try
        {
            c = characters.tokenAt(i).getChar();
        }
        catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception)
        {
            c = '\0';
        }
        return c;
    }

    public Image getImage2(int i)
    {
        NodeKind nodekind = getElementType(i);
        // UNSUPPORTED_TAG tokens are read as ImageElement, the same as images.
        if (nodekind == NodeKind.IMAGE || nodekind == NodeKind.UNSUPPORTED_TAG)
            return ((ImageElement)characters.tokenAt(i)).getImage();
        if (nodekind == NodeKind.LINK_IMAGE)
            return ((AnchorChar)characters.tokenAt(i)).getImage();
        else
            return null;
    }

    public URL getImageUrl(int i)
    {
        NodeKind nodekind = getElementType(i);
        if (nodekind == NodeKind.IMAGE)
            return ((ImageElement)characters.tokenAt(i)).getSourceUrl();
        if (nodekind == NodeKind.LINK_IMAGE)
            return ((AnchorChar)characters.tokenAt(i)).getSourceUrl();
        else
            return null;
    }

    public String getAltText(int i)
    {
        NodeKind nodekind = getElementType(i);
        if (nodekind == NodeKind.IMAGE)
            return ((ImageElement)characters.tokenAt(i)).getAlt();
        if (nodekind == NodeKind.LINK_IMAGE)
            return ((AnchorChar)characters.tokenAt(i)).getAlt();
        else
            return null;
    }

    public NodeKind getElementType(int i)
    {
        return characters.tokenAt(i).getNodeKind();
    }

    /**
     * Reads j chars from i. An out-of-range position fails in tokenAt.
     */
    public String getText(int i, int j)
    {
        char ac[] = new char[j];
        for (int k = 0; k < j; k++)
            ac[k] = characters.tokenAt(i + k).getChar();

        return String.valueOf(ac);
    }

    public void getTextInto(int i, int j, StringBuffer stringbuffer)
    {
        getTextInto(i, j, stringbuffer, false);
    }

    /**
     * The buffer is cleared first. With flag set, the named char is filtered out.
     */
    public void getTextInto(int i, int j, StringBuffer stringbuffer, boolean flag)
    {
        stringbuffer.setLength(0);
        char ac[] = new char[j];
        for (int k = 0; k < j; k++)
            if (flag)
            {
                char c = characters.tokenAt(i + k).getChar();
                // skip soft hyphens
                if (c != '\255')
                    stringbuffer.append(c);
            } else
            {
                stringbuffer.append(characters.tokenAt(i + k).getChar());
            }

    }

    /**
     * Counts over text tokens only, leaving out the final token. A document of length 0 or 1 gives
     * all zeros. Spaces and non-breaking spaces count only toward charWithSpaces, and newlines and
     * carriage returns count toward neither. For text a, b, space, c, d followed by the final
     * token, the result is charWithSpaces 5, charNoSpaces 4 and words 2. Paragraphs are counted as
     * segments, and lines come from the edit processor.
     */
    public Hashtable getStatistics()
    {
        int i = getLength() - 1;
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        boolean flag = false;
        Hashtable hashtable = new Hashtable();
        if (i <= 0)
        {
            hashtable.put("charNoSpaces", new Integer(0));
            hashtable.put("charWithSpaces", new Integer(0));
            hashtable.put("words", new Integer(0));
            hashtable.put("images", new Integer(0));
            hashtable.put("paragraphs", new Integer(0));
            hashtable.put("lines", new Integer(0));
            return hashtable;
        }
        Token token;
        for (int i2 = 0; i2 < i; i2++)
        {
            NodeKind nodekind = getElementType(i2);
            if (nodekind == NodeKind.TEXT || nodekind == NodeKind.LINK_TEXT)
            {
                token = characters.tokenAt(i2);
                char c = token.getChar();
                char c1;
                // A ReadOnlySpan before a char stands in as 'u', a non-space, so it does not start
                // a word on its own.
                if (i2 > 0)
                    if (charAt(i2 - 1) instanceof ReadOnlySpan)
                        c1 = 'u';
                    else
                        c1 = characters.tokenAt(i2 - 1).getChar();
                else
                    c1 = c;
                if (c == ' ' || c == '\240')
                {
                    j++;
                } else
                if (c != '\n' && c != '\r')
                {
                    j++;
                    k++;
                }
                boolean flag1;
                // A word starts at a non-space char after a space, a non-breaking space, a
                // carriage return or the start of the text, or after a '\n'. Once a ReadOnlySpan
                // has been seen at position 0, the next text char after a non-space also starts
                // one.
                if (i2 == 0 && (c == ' ' || c == '\240'))
                    flag1 = false;
                else
                if (i2 > 0 && c1 != ' ' && c1 != '\240' && c1 != '\r')
                    if (c1 == '\n' && c != '\n' && (c != ' ' && c != '\240') || flag)
                    {
                        flag1 = true;
                        flag = false;
                    } else
                    {
                        flag1 = false;
                    }
                else
                if (c == '\n' || c == ' ' || c == '\240' || c == '\r')
                    flag1 = false;
                else
                    flag1 = true;
                if (flag1)
                    l++;
            } else
            if (i2 == 0 && (charAt(i2) instanceof ReadOnlySpan))
            {
                flag = true;
            }
            if (nodekind == NodeKind.IMAGE || nodekind == NodeKind.LINK_IMAGE)
                i1++;
        }

        Segment asegment[] = getSegments(0, getLength());
        j1 = asegment.length;
        l1 = editor.getEditProcessor().getLineCount();
        hashtable.put("charNoSpaces", new Integer(k));
        hashtable.put("charWithSpaces", new Integer(j));
        hashtable.put("words", new Integer(l));
        hashtable.put("images", new Integer(i1));
        hashtable.put("paragraphs", new Integer(j1));
        hashtable.put("lines", new Integer(l1));
        return hashtable;
    }

    /**
     * Joins the chars of text and link-text tokens, leaving out the final token, and normalizes
     * the result with StringUtil. A carriage return is dropped when the token before or after it
     * is a HARD_RULER.
     */
    public String getPlainText()
    {
        String s = "";
        int i = getLength() - 1;
        if (i <= 0)
            return s;
        StringBuffer stringbuffer = new StringBuffer();
        for (int j = 0; j < i; j++)
        {
            NodeKind nodekind = getElementType(j);
            if (nodekind == NodeKind.TEXT || nodekind == NodeKind.LINK_TEXT)
            {
                Token token = characters.tokenAt(j);
                char c = token.getChar();
                if (c == '\r')
                {
                    if (getElementType(j + 1) != NodeKind.HARD_RULER && (j == 0 || getElementType(j - 1) != NodeKind.HARD_RULER))
                        stringbuffer.append(c);
                } else
                {
                    stringbuffer.append(c);
                }
            }
        }

        return new String(StringUtil.normalize(stringbuffer.toString()));
    }

    /**
     * Clones the j tokens from i and copies each paragraph in the range with offsets relative to
     * i, taken from cumulative full paragraph lengths and capped at j. Paragraphs of lengths 4 and
     * 6 with j = 7 give (0, 4) and (4, 7). The HTML part comes from getHtmlRange with Point(i, j).
     */
    public JwDocumentSelection getSelection(int i, int j)
    {
        Token atoken[] = new Token[j];
        char ac[] = new char[j];
        int k = i;
        for (int l = 0; l < j; l++)
        {
            atoken[l] = (Token)characters.tokenAt(k++).clone();
            ac[l] = atoken[l].getChar();
        }

        Segment asegment[] = elements.getParagraphsInRange(i, j);
        Segment asegment1[] = new Segment[asegment.length];
        Point point = null;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        do
        {
            if (k1 >= asegment.length)
                break;
            j1 = asegment[k1].getEnd() - asegment[k1].getStart();
            j1 = i1 + j1;
            if (j1 > j)
                j1 = j;
            asegment1[k1] = com.dallator.eop.editor.document.ParagraphManager.copyWithRange(asegment[k1], i1, j1);
            i1 = j1;
            k1++;
        } while (true);
        String s = new String(ac);
        point = new Point(i, j);
        return new JwDocumentSelection(atoken, asegment1, s, getHtmlRange(true, point, false, false, null, null, null));
    }

    /**
     * The token's style value is the key into the caret's font table, and getFontMetrics uses the
     * same key into its metrics table.
     */
    public Font getFont(int i)
    {
        return (Font)caret.getTagIndex().get(characters.tokenAt(i).getValue());
    }

    public FontMetrics getFontMetrics(int i)
    {
        return (FontMetrics)caret.getNameIndex().get(characters.tokenAt(i).getValue());
    }

    /**
     * An empty buffer gives defaultStyle, so i is not read.
     */
    public CharStyle getStyleAt(int i)
    {
        if (characters.size() == 0)
            return defaultStyle;
        else
            return (CharStyle)characters.tokenAt(i).getValue();
    }

    /**
     * Returns null while the settings are disabled. Otherwise busy is set only after mergeRange
     * has returned.
     */
    public Selection applyLoadedRange(int i, int j)
    {
        if (!editor.getSettings().isEnabled())
        {
            return null;
        } else
        {
            Selection selection = mergeRange(i, j);
            busy = true;
            return selection;
        }
    }
}
