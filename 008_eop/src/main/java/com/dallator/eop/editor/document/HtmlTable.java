/*
 * Keeps an HTML table in step across three structures: the document's character list and paragraph
 * layout, the DOM tree of StyledElement nodes (table, tr, td), and a grid of TableRow objects
 * whose TableCells own the Paragraphs of cell text. A new cell is one newline character bound to
 * its td. Structural edits change all three and return an Edit describing the changed offsets and
 * paragraphs. Span-covered positions are placeholder cells (marker type 1) pointing to their
 * origin; edits drop them with removeMarkerCells and rebuild them with fillSpanGaps, so grid
 * indexes don't survive an edit. Row and cell offsets are derived from content paragraphs, never
 * stored.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.Editor;
import com.dallator.eop.editor.document.dom.HtmlElement;
import com.dallator.eop.editor.document.dom.StyledElement;
import com.dallator.eop.editor.document.dom.TreeNode2;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.CssUtils;

import java.awt.Color;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * HtmlTable
 * <P>
 * This class represents a HTML table
 */
public class HtmlTable {

    /**
     * Width reported by getWidth and by a bound TableCell's getWidth when the element carries no
     * width attribute.
     */
    static final String FULL_WIDTH = "100%";
    /**
     * Height reported by TableCell.getHeight and TableRow.getHeight when no height attribute is
     * present.
     */
    static final String DEFAULT_HEIGHT = "20";
    static final String MAX_PERCENT = "100%";

    static final int NO_FLAG = 0;
    static final int FLAG_ONE = 1;
    static final int FLAG_ON = 1;

    // Constants
    //
    public static final int ALIGN_START = 0;
    public static final int ALIGN_END = 1;

    public static final int SIDE_START = 0;
    public static final int SIDE_END = 1;

    /**
     * Width kinds returned by TableCell.getWidthType: NONE for a null width, PERCENT when the
     * width contains a percent sign, FIXED otherwise.
     */
    public static int WIDTH_NONE = 0;
    public static int WIDTH_FIXED = 1;
    public static int WIDTH_PERCENT = 2;
    /**
     * Initial value of depth, meaning setDepth has not been called yet.
     */
    public static int NO_INDEX = -1;

    public static int KIND_NONE = 0;
    public static int KIND_ROW = 1;
    public static int KIND_COLUMN = 2;
    public static int KIND_CELL = 3;

    // Members
    //
    DocumentModel2 editor = null;
    /**
     * The document's paragraph layout, taken from DocumentModel.layout in the constructor; every
     * character insertion or removal here is followed by a matching expand, shrink, split or merge
     * call on it.
     */
    ContentRules paragraphs;

    /**
     * Supplies the row and column counts, cell size, vertical alignment and table attributes used
     * by insertRowAt and bindElement.
     */
    TableStyle style = null;
    /**
     * Grid rows in document order; each TableRow lists regular and placeholder cells, so its cell
     * count can exceed its number of td elements.
     */
    private Vector rows = null;
    /**
     * Set by insertRowAt and by trimCellSpaces itself, so trimCellSpaces trims at most once and
     * never on a table built by insertRowAt.
     */
    private boolean laidOut = false;
    /**
     * The table DOM node; it stays null until bindElement runs, and all table attribute and border
     * methods dereference it.
     */
    StyledElement element = null;
    /**
     * Checked by removeRow: trailing text of a removed first row becomes leading text only while
     * identifier and pendingText are both null.
     */
    private String identifier = null;
    /**
     * Set only through setDepth; NO_INDEX until then.
     */
    private int depth = NO_INDEX;
    /**
     * Text collected by appendPendingText; removeRow sends a first row's trailing text here when
     * the table has an identifier or already holds pending text.
     */
    private StringBuffer pendingText = null;
    /**
     * Set by TableCell.addNestedTable on any cell and shared by all cells of this table; once
     * true, addContent appends without ordering checks and cell offsets look for a nested table
     * first.
     */
    private boolean hasNestedTable = false;

    /**
     * Constructor
     *
     * @param editor  the document the table belongs to
     * @param style  a TableStyle object defining the style
     */
    public HtmlTable(DocumentModel2 editor,
                     TableStyle style) {
        // The editor must be a DocumentModel; the next line casts it and other methods repeat that
        // cast.
        this.editor = editor;
        paragraphs = ((DocumentModel) editor).layout;
        this.style = style;
        rows = new Vector();
    }

    // Element handling
    //
    public void setAttribute(String name, String value) {
        // Table attributes live on the bound element only; these accessors need bindElement to
        // have run first.
        element.getAttributes().put(name, value);
    }

    public String getAttribute(String name) {
        return element.getAttributes().get(name);
    }

    public Enumeration getAttributeNames() {
        return element.getAttributes().keys();
    }

    public void clearAttributes() {
        AttributeMap.clear(element.getAttributes());
    }

    public void setAttributes(Hashtable ht) {
        element.getAttributes().putAll(ht);
    }

    /**
     * Create a new table at the given position.
     *
     * @param nPos   position, where the table is to be created
     *
     * @return the edit describing the change
     */
    public Edit insertRowAt(int nPos) throws Exception {

        // Marking the table as laid out keeps trimCellSpaces from later stripping characters out
        // of the cells created here.
        laidOut = true;

        // Offset of the first cell's newline; it moves past the split newline (and the counted
        // characters) when the paragraph is split.
        int nCellPos = nPos;

        // Collects every paragraph whose offsets or content change, for the returned Edit.
        Vector vUpdated = new Vector();

        // The loop below creates exactly nRows times nColumns cells, each adding one newline
        // character.
        int nRows = style.getRows();
        int nColumns = style.getColumns();

        // The paragraph holding nPos decides both the split and, in attachContent, where the table
        // node is placed in the DOM.
        Paragraph pParagraph = paragraphs.findParagraph(nPos);
        Paragraph pAfterParagraph = null;

        int nCharsAdded = 0;
        int nIndex = nPos;
        boolean bParagraphEnd = false;
        boolean bAutomaticCrlf = false;
        boolean bAddCrLf = false;
        // At a paragraph start nothing is split and the cells go directly before it. Elsewhere the
        // paragraph is split, except when nPos is its last character (its newline position) and
        // another paragraph follows; then the cells go right after that newline.
        if (pParagraph.getStartOffset() != nPos) {
            // Not at the end of a paragraph followed by another one: split it
            //
            if ((pParagraph.getEndOffset() - 1 != nPos) || (editor.getNextParagraph(pParagraph) == null)) {

                // The count returned for nPos shifts the split index forward; with nPos 10 and a
                // count of 2 the new newline lands at 12.
                nCharsAdded = ((DocumentModel) editor).countUnclosedTagsBefore(nPos);
                nIndex += nCharsAdded;

                ((DocumentModel) editor).elements.insert(nIndex, new BaseElement('\n', pParagraph.getElement()));
                // The layout is expanded for the one inserted character before reconstructing and
                // splitting, so paragraph offsets already include it.
                paragraphs.expand(nIndex, 1);

                if (nCharsAdded != 0) {
                    // A nonzero count is passed to splitAt as its automatic line break flag.
                    bAutomaticCrlf = true;
                }

                // Re-construct all paragraphs pointing to this mark
                bAddCrLf = paragraphs.reconstruct(editor, pParagraph, nIndex + nCharsAdded + 1);
                // The split offset is nIndex plus the count plus one; with nPos 10 and a count of
                // 0 the newline sits at 10 and the second half starts at 11.
                pAfterParagraph = paragraphs.splitAt(nIndex + nCharsAdded + 1, pParagraph, editor, true, bAutomaticCrlf);
                ((DocumentModel) editor).normalizeLineEnd(nIndex);
            }
            // Reported whenever nPos is not at the paragraph start, whether or not a split
            // happened.
            vUpdated.addElement(pParagraph);
            // With no split and a count of 0 this is nPos plus one, the end offset of the
            // paragraph and the start of the one after it.
            nCellPos = nCellPos + nCharsAdded + 1;
        }

        // May be null; the valign attribute is then left off every cell.
        String sVertAlign = style.getVerticalAlign();

        // bindElement must run before attachContent and before any table attribute access, because
        // it sets the element field and fills width, border, spacing, padding and colors from the
        // style.
        StyledElement table = new StyledElement("table");
        bindElement(table);

        DocumentModel doc = (DocumentModel) editor;
        // bParagraphEnd is always false at this call, so a true result comes only from the list
        // item and plain paragraph rules inside attachContent; it lowers the counted characters by
        // one.
        boolean bReplaceLastCell = attachContent(pParagraph,
                pAfterParagraph,
                table,
                (DocumentModel) editor,
                nPos,
                bParagraphEnd,
                bAddCrLf);

        // The same CSS and local style tables are used for the table, every row and every cell
        // created below.
        Hashtable hCssStyles = doc.styles.getCssStyles();
        Hashtable hLocalStyles = doc.styles.getLocalStyles();
        // Styles are resolved after the node has been attached to the tree by attachContent.
        table.resolveStyles(hCssStyles, hLocalStyles, doc.editor);

        // Find a table to span
        //
        HtmlTable tSpan = null;
        // Taken before any cell is inserted: it is the paragraph that a table starting right
        // behind the new cells currently lists as its first cell's content.
        Paragraph pNext = editor.getNextParagraph(pParagraph);
        // Only without a split can another table start exactly at nCellPos; that table's first
        // cell must later swap its first content paragraph.
        if (pAfterParagraph == null) {
            tSpan = editor.getTableStartingAt(nCellPos);
        }

        // create new cells
        //
        for (int row=0; row<nRows; row++) {
            // Each row element is appended to the table node first and styled afterwards, like the
            // cells inside it.
            StyledElement tr = new StyledElement("tr");
            TableRow tableRow = new TableRow(tr);
            table.appendChild((TreeNode2) tr);
            tr.resolveStyles(hCssStyles, hLocalStyles, doc.editor);
            for (int column=0; column<nColumns; column++) {
                StyledElement td = new StyledElement("td");

                // Cells are laid out back to back, one character each, so in a 3-column table
                // starting at 20 the cell of row 1, column 2 gets its newline at 20 + 3 + 2 = 25.
                int nNewPos = nCellPos + row*nColumns + column;
                // The td is bound at construction, so the style's cell width and height are
                // written straight into its attributes.
                TableCell tableCell = new TableCell(style.getCellWidth(),
                        style.getCellHeight(),
                        td);
                // TableCell.setAttribute refuses names not allowed for a td and returns without
                // setting them.
                if (sVertAlign != null) {
                    tableCell.setAttribute("valign", sVertAlign);
                }
                tr.appendChild((TreeNode2) td);
                td.resolveStyles(hCssStyles, hLocalStyles, doc.editor);

                // insertAt inserts the newline at nNewPos, splits the layout there and marks the
                // new paragraph as type 6 bound to the td; pParagraph is reused, so after the loop
                // it holds the last cell's paragraph.
                pParagraph = tableCell.insertAt(nNewPos);

                vUpdated.addElement(pParagraph);

                tableRow.addCell(tableCell);
            }

            // Rows are appended in creation order, matching their document order.
            addRow(tableRow);
        }

        // The following table's first cell gives up pNext and takes the paragraph that now begins
        // at the end of the last new cell.
        if (tSpan != null) {
            TableCell cell = tSpan.getFirstRow().getFirstCell();
            cell.removeContent(pNext);
            cell.addContent(editor.getParagraph(pParagraph.getEndOffset()));
        }

        // The paragraph after the last new cell is reported too, since its start offset moved.
        pNext = editor.getNextParagraph(pParagraph);
        if (pNext != null) {
            vUpdated.addElement(pNext);
        }

        Paragraph[] updatedParagraphs = new Paragraph[vUpdated.size()];
        vUpdated.copyInto(updatedParagraphs);

        // One character per cell, plus nCellPos minus nIndex for the split newline, plus twice the
        // count. Example: a 2x3 table inserted mid-paragraph at 10 with a count of 0 gives
        // nCellPos 11 and 6 + 1 + 0 = 7; at a paragraph start nCellPos equals nIndex and the sum
        // is 6.
        int nAddedChars = nRows*nColumns + nCellPos - nIndex + 2*nCharsAdded;
        // attachContent reports that the last cell replaces an existing character, so one less is
        // counted.
        if (bReplaceLastCell) {
            nAddedChars--;
        }
        // The Edit starts at the caller's nPos, not at the shifted split index.
        return new Edit(nPos, nAddedChars, updatedParagraphs, Edit.CREATE_TABLE);
    }

    /**
     * Hook the table element into the document tree
     *
     * @return boolean replace last cell
     */
    private boolean attachContent(Paragraph pStartParagraph,
                                  Paragraph pEndParagraph,
                                  TreeNode2 element,
                                  DocumentModel editor,
                                  int nStartPosition,
                                  boolean bParagraphEnd,
                                  boolean bAutomaticCrlf) {

        // The start paragraph's element selects the branch: a split second half, a list item, a
        // container element, a plain paragraph, or a paragraph of type 6 or 8.
        HtmlElement html = (HtmlElement) pStartParagraph.getElement();
        // Begins as the caller's flag and is only ever switched to true below.
        boolean bReplaceLastCell = bParagraphEnd;
        TreeNode2 siblingMark = null;
        TreeNode2 appendHere = null;
        HtmlElement li = null;
        // li stays null unless the paragraph's own element has the tag li; the li returned by
        // findAncestor is used as the parent in the list branch.
        if (html.getTagName().equals("li")) {
            li = (HtmlElement) html.findAncestor("li");
        }

        // Offsets are compared against the caller's position, not against any shifted split index.
        int nIndex = nStartPosition;
        // After a split the table always goes in front of the second half's node; this branch
        // returns before resolving the table's styles, leaving that to the caller.
        if (pEndParagraph != null) {
            // Without the flag, an li second half gets a styled clone of itself inserted before it
            // and the table becomes the clone's child; any other element simply gets the table
            // inserted before it.
            if (!bAutomaticCrlf) {
                HtmlElement html1 = (HtmlElement) pEndParagraph.getElement();
                if (html1.getTagName().equalsIgnoreCase("li")) {
                    // The clone is styled before and again after it is inserted into the tree.
                    HtmlElement li1 = (HtmlElement) html1.clone();
                    li1.resolveStyles(editor.getStyles().getCssStyles(),
                            editor.getStyles().getLocalStyles(),
                            editor.getEditor());
                    li1.appendChild(element);
                    html1.getParent2().insertBefore(li1, html1);
                    li1.resolveStyles(editor.getStyles().getCssStyles(),
                            editor.getStyles().getLocalStyles(),
                            editor.getEditor());
                } else {
                    html1.getParent2().insertBefore(element, html1);
                }
            } else {
                // With the flag set the table is placed right after the element of the paragraph
                // preceding the second half.
                TreeNode2 markP = editor.getPreviousParagraph(pEndParagraph).getElement();
                markP.getParent2().insertBefore(element, markP.nextSibling());
            }

            // The flag is returned unchanged on this path.
            return bReplaceLastCell;
        }

        // Paragraph in list item
        //
        if (li != null) {
            // A table inserted into a list paragraph that has content, at a position other than
            // its start, reports that the last cell replaces a character.
            if (pEndParagraph == null && pStartParagraph.getLength() > 1 && pStartParagraph.getStartOffset() != nStartPosition) {
                bReplaceLastCell = true;
            }
            // Paragraph of a table cell
            //
            if (pStartParagraph.getType() == 6) {
                // The paragraph's index in the layout is used to step through the paragraphs that
                // follow it.
                int nIndexInList = paragraphs.indexOf(pStartParagraph);
                Paragraph pAfter = paragraphs.paragraphAt(++nIndexInList);

                if (pAfter != null) {
                    // Move the following paragraphs of the list item
                    //
                    while (pAfter.getElement().isDescendantOf(li) &&
                            pAfter.getType() != 6) {

                        // For each following li paragraph not of type 6, the reference node is its
                        // element, or the element of a table that starts at that paragraph.
                        TreeNode2 siblingList = pAfter.getElement();
                        HtmlTable startTable = editor.getTableStartingAt(pAfter.getStartOffset());
                        if (startTable != null) {
                            siblingList = startTable.getElement();
                        }
                        li.insertBefore(element, siblingList);

                        pAfter = paragraphs.paragraphAt(++nIndexInList);
                    }

                    // Only reached while the table node has no parent yet, i.e. the loop above
                    // found no paragraph to place it in front of.
                    if (element.getParent2() == null &&
                            pEndParagraph != null &&
                            pEndParagraph.getElement().getParent2() != li) {

                        TreeNode2 li2 = pEndParagraph.getElement().getParent2();
                        TreeNode2 child = pEndParagraph.getElement();
                        if (child.isDescendantOf(li2)) {
                            li2.insertBefore(element, child);
                        } else {
                            li2.appendChild(element);
                        }
                    } else if (element.getParent2() == null &&
                            html != li &&
                            html.isContainer()) {

                        // Inside a container element other than the li, the table goes before the
                        // next paragraph's node (or the table starting there) when that paragraph
                        // lies inside the container, or at the container's end.
                        if (pAfter != null &&
                                pAfter.getElement().isDescendantOf(html)) {

                            HtmlTable startTable = editor.getTableStartingAt(pAfter.getStartOffset());
                            if (startTable != null) {
                                html.insertBefore(element, startTable.getElement());
                            } else {
                                html.insertBefore(element, pAfter.getElement());
                            }
                        } else {
                            html.appendChild(element);
                        }
                    }
                }

                // Fallback: still unattached, so the table becomes the last child of the li.
                if (element.getParent2() == null) {
                    li.appendChild(element);
                }
            } else if ((pEndParagraph != null) &&
                    (pEndParagraph.getElement().getParent2() != li)) {

                TreeNode2 li2 = pEndParagraph.getElement().getParent2();
                TreeNode2 child = pEndParagraph.getElement();
                if (child.isDescendantOf(li2)) {
                    li2.insertBefore(element, child);
                } else {
                    li2.appendChild(element);
                }
            } else if (pStartParagraph.getStartOffset() != nIndex) {
                // Not at the start of the paragraph: the table follows the paragraph's element
                // inside the li.
                li.insertBefore(element, html.nextSibling());
            } else {
                // Insert before the LI content
                //
                li.insertBefore(element, html);
            }
            // List branch ends here; styles are not resolved on this path.
            return bReplaceLastCell;
        }

        // No list item
        //
        if (html.isContainer()) {
            // For a container element, needsMerge with mode 1 or 2 picks siblingMark, the node the
            // table goes before, and appendHere, its parent. At the paragraph start with mode 1,
            // the table goes before the paragraph's own element.
            if (nIndex == pStartParagraph.getStartOffset() && DocumentModel.DocumentUtils.needsMerge(editor, pStartParagraph, 1)) {
                // Inserting at the start places the table in front of the paragraph node within
                // that node's parent.
                siblingMark = pStartParagraph.getElement();
                appendHere = siblingMark.getParent2();
            } else if (DocumentModel.DocumentUtils.needsMerge(editor, pStartParagraph, 1)) {
                // Elsewhere in the paragraph with mode 1, the mark is the ancestor of the next
                // paragraph's element that is a direct child of html.
                Paragraph pSibling = editor.getNextParagraph(pStartParagraph);
                if (pSibling != null) {
                    TreeNode2 sibling;
                    // Climbs parents until reaching a direct child of html; if html is not an
                    // ancestor the climb ends at null and no mark is used.
                    for (sibling = pSibling.getElement(); sibling != null && sibling.getParent2() != html; sibling = sibling.getParent2()) {}
                    siblingMark = sibling;
                }
                // The table becomes a child of the container itself on this path.
                appendHere = html;
            } else if (DocumentModel.DocumentUtils.needsMerge(editor, pStartParagraph, 2)) {
                // With mode 2 and the position before the last character, the table goes after the
                // previous paragraph's element inside html; at the last character it follows html
                // in html's parent.
                if (nIndex != pStartParagraph.getEndOffset() - 1) {
                    siblingMark = editor.getPreviousParagraph(pStartParagraph).getElement().nextSibling();
                    appendHere = html;
                } else {
                    // At end of paragraph
                    //
                    siblingMark = html.nextSibling();
                    // At the paragraph end the table becomes a sibling following the container,
                    // not a child of it.
                    appendHere = html.getParent2();
                }
            } else {
                // Without needsMerge, the table goes before the next paragraph's node at html's
                // child level; if no paragraph follows, appendHere stays null.
                Paragraph pSibling = editor.getNextParagraph(pStartParagraph);
                if (pSibling != null) {
                    TreeNode2 sibling;
                    for (sibling = pSibling.getElement(); sibling != null && sibling.getParent2() != html; sibling = sibling.getParent2()) {}
                    siblingMark = sibling;
                    appendHere = html;
                }
            }
        } else if ((pStartParagraph.getType() != 6) && (pStartParagraph.getType() != 8)) {
            // At the last character of a plain paragraph longer than one character with a
            // following paragraph, one cell replaces that character and the table goes before the
            // next paragraph's node at the level of the current element's parent.
            if (nIndex == pStartParagraph.getEndOffset() - 1 && editor.getNextParagraph(pStartParagraph) != null && pStartParagraph.getLength() != 1) {
                bReplaceLastCell = true;
                Paragraph pSibling = editor.getNextParagraph(pStartParagraph);
                if (pSibling != null) {
                    TreeNode2 sibling = pSibling.getElement();

                    // If the current element sits inside the next paragraph's element, the mark is
                    // the node after the current element's ancestor just below it; otherwise it is
                    // the next element's ancestor that shares the current element's parent.
                    if (html.isDescendantOf(sibling)) {
                        while (html.getParent2() != sibling) {
                            html = (HtmlElement) html.getParent2();
                        }
                        // Climbing html first makes the mark a direct child of the next
                        // paragraph's element.
                        siblingMark = html.nextSibling();
                    } else {
                        // Climbs from the next paragraph's element until its parent equals the
                        // current element's parent, or runs out at null.
                        while (sibling != null && sibling.getParent2() != html.getParent2()) {
                            sibling = sibling.getParent2();
                        }
                        siblingMark = sibling;
                    }
                }
            } else {
                // Anywhere else in a plain paragraph, the table goes before the paragraph's own
                // element.
                siblingMark = pStartParagraph.getElement();
            }
            // The insertion parent on this path is always the parent of the paragraph element.
            appendHere = pStartParagraph.getElement().getParent2();
        } else {
            // For paragraphs of type 6 or 8 the table goes inside the paragraph's element, before
            // the first child node found from the position on.
            appendHere = html;
            // findNodeAt throws a RuntimeException when the paragraph element is detached or the
            // position is outside the paragraph.
            siblingMark = findNodeAt(pStartParagraph, nStartPosition);
        }
        // A mark is used only when it lies below appendHere, so a mark found by climbing that
        // ended elsewhere never becomes the reference node; otherwise null is passed as the
        // reference.
        if (siblingMark != null &&
                siblingMark.isDescendantOf(appendHere)) {
            appendHere.insertBefore(element, siblingMark);
        } else {
            appendHere.insertBefore(element, (TreeNode2) null);
        }

        // Unlike the early returns above, this path resolves the table's styles here, after the
        // node has a parent.
        Hashtable hCssStyles = editor.styles.getCssStyles();
        Hashtable hLocalStyles = editor.styles.getLocalStyles();
        ((HtmlElement) element).resolveStyles(hCssStyles, hLocalStyles, editor.editor);
        // True only when a branch above decided that one cell replaces an existing character.
        return bReplaceLastCell;
    }

    /**
     * Find the first node below the paragraph element from the text position on
     */
    private TreeNode2 findNodeAt(Paragraph pParagraph, int nPosition) {
        // Both checks throw a bare RuntimeException: the paragraph element must be attached to a
        // parent, and the position must lie within the paragraph, both ends included.
        TreeNode2 original = pParagraph.getElement();
        if (original == null || original.getParent2() == null) {
            throw new RuntimeException();
        }
        int nStart = pParagraph.getStartOffset();
        int nEnd = pParagraph.getEndOffset();

        if (nPosition < nStart || nPosition > nEnd) {
            throw new RuntimeException();
        }

        // Stays null when every scanned character belongs to the paragraph element itself.
        TreeNode2 node = null;
        // Scans from the position through the end offset inclusive and stops at the first
        // character bound to a different element.
        for (int i=nPosition; i<=nEnd; i++) {
            BaseElement bfe = editor.getCharAt(i);
            // Characters are compared by their element, so text bound directly to the paragraph
            // element is skipped.
            if (!bfe.getElement().equals(original)) {
                node = bfe.getElement();
                break;
            }
        }

        // An element that is not below the paragraph element, or no element at all, yields null,
        // and attachContent then passes null as the reference node.
        if (node == null || !node.isDescendantOf(original)) {
            return null;
        }

        return node;
    }

    /**
     * Count per column the cells, which start in their row.
     */
    int[] getColumnOccupancy() {
        // The array is as wide as the widest row, placeholders included; shorter rows leave later
        // columns at zero.
        int nRowCount = getRowCount();
        int[] nOccupancy = new int[getColumnCount()];

        for (int irow=0; irow<nRowCount; irow++) {
            TableRow trow = getRow(irow);
            for (int icol = 0, icolCount=trow.getCellCount(); icol<icolCount; icol++) {
                TableCell tcell = trow.getCellAt(icol);
                // A position counts when it holds a regular cell, or a placeholder whose origin is
                // in the same row, i.e. it is covered only by a column span. A rowspan 2 cell in
                // column 0 counts once: the placeholder below it has origin row 0, not 1.
                if (tcell.getMarkerType() == 0 ||
                        (tcell.getSpanOrigin() != null &&
                                tcell.getSpanOrigin().y == irow)) {
                    nOccupancy[icol]++;
                }
            }
        }

        return nOccupancy;
    }

    public boolean isRowRemovable(int irow) {
        boolean doReduce = false;

        // The maximum occupancy marks the columns whose count a removed row would reduce.
        int[] nOccupancy = getColumnOccupancy();

        int max = 0;
        for (int i=0; i<nOccupancy.length; i++) {
            if (nOccupancy[i] > max)
                max = nOccupancy[i];
        }

        TableRow trow = getRow(irow);
        for (int icol = 0, icolCount=trow.getCellCount(); icol<icolCount; icol++) {
            TableCell tcell = trow.getCellAt(icol);
            // Returns false as soon as a placeholder of this row sits in a column of maximal
            // occupancy; otherwise true when a regular cell does. With occupancies {2, 1}, a row
            // [regular, regular] gives true and [placeholder, regular] gives false.
            if (tcell.getMarkerType() == 0 && nOccupancy[icol] == max) {
                doReduce = true;
            } else if (tcell.getMarkerType() == 1 && nOccupancy[icol] == max) {
                return false;
            }
        }
        return doReduce;
    }

    /**
     * Set an attribute for all cells of all rows.
     */
    public void setCellAttribute(String sKey, String sValue) {
        // Each row is handled by setRowCellAttribute, which skips placeholders, so covered
        // positions read the value from their origin.
        int nRows = getRowCount();
        for (int i=0; i<nRows; i++) {
            setRowCellAttribute(i, sKey, sValue);
        }
    }

    /**
     * Query whether an attribute has the same value for all cells.
     */
    public Boolean isCellAttributeUniform(String sKey) {
        int nRows = getRowCount();
        // Needs at least one row. Only each row's first entry is compared across rows; a
        // placeholder there reads its origin's value. Each row must also be uniform on its own.
        String sTest = getRow(0).getFirstEntry().getAttribute(sKey);
        for (int i=0; i<nRows; i++) {
            String sValue = getRow(i).getFirstEntry().getAttribute(sKey);
            // Null-safe comparison: null equals only null.
            if (sTest == null ? sValue != null : !sTest.equals(sValue)) {
                return Boolean.FALSE;
            }
            // The test value becomes the current row's first value, so each row is compared with
            // the one before it.
            sTest = getRow(i).getFirstEntry().getAttribute(sKey);
            if (!getRow(i).isAttributeUniform(sKey)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Query whether an attribute has the same value for all cells in the row.
     */
    public Boolean isRowAttributeUniform(int irow, String sKey) {
        return getRow(irow).isAttributeUniform(sKey);
    }

    /**
     * Query whether an attribute has the same value for all cells in the
     * column, which are not covered by a span.
     */
    public Boolean isColumnAttributeUniform(int icol, String sKey) {
        // Walks all rows; rows with fewer entries than icol + 1 are skipped.
        Enumeration e = rows.elements();
        boolean first = true;
        String sTestValue = null;
        while (e.hasMoreElements()) {
            TableRow trow = (TableRow) e.nextElement();
            // Placeholders are skipped, so only cells not covered by a span take part.
            if (trow.getCellCount() > icol) {
                TableCell tcell = (TableCell) trow.cells.elementAt(icol);
                if (tcell.getMarkerType() == 1) {
                    continue;
                }
                String sValue = tcell.getAttribute(sKey);
                // The four clauses together form a null-safe inequality between the previous and
                // current value; the first regular cell only seeds the test value.
                if (!first && (sTestValue != null && !sTestValue.equals(sValue) ||
                        sValue != null && !sValue.equals(sTestValue) ||
                        sTestValue != null && sValue == null ||
                        sTestValue == null && sValue != null)) {
                    return Boolean.FALSE;
                }
                sTestValue = sValue;
                first = false;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Return the rows covering the given offset range.
     */
    public TableRow[] getRowsInRange(int icol, int cols) {
        // icol and cols are used as a document offset and a length. A row qualifies when it
        // contains the next uncovered offset, which then jumps to that row's end; with rows [0,6)
        // and [6,12), range (0,12) returns both and (3,2) returns only the first.
        Vector vRows = new Vector();
        int nCritCol = icol + cols;
        // Stops once the advancing offset reaches offset plus length.
        for (int i=0; i<rows.size() && icol<nCritCol; i++) {
            TableRow row = (TableRow) rows.elementAt(i);
            if (row.getStartOffset() <= icol && icol < row.getEndOffset()) {
                vRows.addElement(row);
                icol = row.getEndOffset();
            }
        }
        TableRow[] row = new TableRow[vRows.size()];
        vRows.copyInto(row);
        return row;
    }

    public int indexOfRow(TableRow trow) {
        return rows.indexOf(trow);
    }

    public Color getBackgroundColor() {
        String str = null;
        // Lookup order: inline background-color, style background-color, style background, then
        // the bgcolor attribute. Any exception thrown on the way, including one from parsing,
        // yields null.
        try {
            if (getElement().getInlineStyle() != null) {
                str = getElement().getInlineStyle().getProperty("background-color");
            }
            if (str == null) {
                str = getElement().getStyle().getProperty("background-color");
                if (str == null) {
                    str = getElement().getStyle().getProperty("background");
                    if (str == null) {
                        str = getElement().getAttributes().get("bgcolor");
                    }
                }
            }
            return ColorUtil.parseColor(str);
        } catch(Exception e) {
            return null;
        }
    }

    public Color getBorderColor() {
        Color oResult = null;
        // The element style's border-color is preferred; the inline style is read only when that
        // is null. A parse failure yields null.
        String sBorderColor = element.getStyle().getProperty("border-color");
        if (sBorderColor == null && element.getInlineStyle() != null) {
            sBorderColor = element.getInlineStyle().getProperty("border-color");
        }
        try {
            if (sBorderColor != null) {
                oResult = ColorUtil.parseColor(sBorderColor);
            }
            return oResult;
        } catch (Exception ex) {
            return null;
        }
    }

    public Color getBorderLeftColor() {
        Color tCol;
        // A side color is read from the style, then the inline style; when neither has one, or
        // parsing throws, the general border color from getBorderColor is returned.
        String sBorderColor = element.getStyle().getProperty("border-left-color");
        if (sBorderColor == null && element.getInlineStyle() != null) {
            sBorderColor = element.getInlineStyle().getProperty("border-left-color");
            if (sBorderColor == null) {
                getBorderColor();
            }
        }
        try {
            if (sBorderColor != null) {
                tCol = ColorUtil.parseColor(sBorderColor);
            } else {
                tCol = getBorderColor();
            }
        } catch (Exception ex) {
            tCol = getBorderColor();
        }
        return tCol;
    }

    public Color getBorderRightColor() {
        Color tCol;
        // Same lookup and fallback as the left side, for the right border.
        String sBorderColor = element.getStyle().getProperty("border-right-color");
        if (sBorderColor == null && element.getInlineStyle() != null) {
            sBorderColor = element.getInlineStyle().getProperty("border-right-color");
            if (sBorderColor == null) {
                getBorderColor();
            }
        }
        try {
            if (sBorderColor != null) {
                tCol = ColorUtil.parseColor(sBorderColor);
            } else {
                tCol = getBorderColor();
            }
        } catch (Exception ex) {
            tCol = getBorderColor();
        }
        return tCol;
    }

    public Color getBorderTopColor() {
        Color tCol;
        // Same lookup and fallback as the left side, for the top border.
        String sBorderColor = element.getStyle().getProperty("border-top-color");
        if (sBorderColor == null && element.getInlineStyle() != null) {
            sBorderColor = element.getInlineStyle().getProperty("border-top-color");
            if (sBorderColor == null) {
                getBorderColor();
            }
        }
        try {
            if (sBorderColor != null) {
                tCol = ColorUtil.parseColor(sBorderColor);
            } else {
                tCol = getBorderColor();
            }
        } catch (Exception ex) {
            tCol = getBorderColor();
        }
        return tCol;
    }

    public Color getBorderBottomColor() {
        Color tCol;
        // Same lookup and fallback as the left side, for the bottom border.
        String sBorderColor = element.getStyle().getProperty("border-bottom-color");
        if (sBorderColor == null && element.getInlineStyle() != null) {
            sBorderColor = element.getInlineStyle().getProperty("border-bottom-color");
            if (sBorderColor == null) {
                getBorderColor();
            }
        }
        try {
            if (sBorderColor != null) {
                tCol = ColorUtil.parseColor(sBorderColor);
            } else {
                tCol = getBorderColor();
            }
        } catch (Exception ex) {
            tCol = getBorderColor();
        }
        return tCol;
    }

    public int getBorderLeftWidth() {
        // The four border widths come straight from the bound table element.
        return element.getBorderLeftWidth();
    }

    public int getBorderRightWidth() {
        return element.getBorderRightWidth();
    }

    public int getBorderTopWidth() {
        return element.getBorderTopWidth();
    }

    public int getBorderBottomWidth() {
        return element.getBorderBottomWidth();
    }

    public String getWidth() {
        // A missing width attribute reads as FULL_WIDTH; use hasWidth to tell an explicit width
        // apart.
        String sWidth = getAttribute("width");
        return sWidth != null ? sWidth : FULL_WIDTH;
    }

    public boolean hasWidth() {
        if (getAttribute("width") != null) {
            return true;
        }
        return false;
    }

    public void setWidth(String sValue) {
        element.getAttributes().put("width", sValue);
    }

    public void setRowHeight(int nRow, String sValue) {
        // getRow returns null for an index outside the table, so an invalid nRow fails here.
        getRow(nRow).setRowHeight(sValue);
    }

    public String getRowHeight(int nRow) {
        // Relative heights are resolved against the current pixel height of the editor's view.
        return ((TableRow) rows.elementAt(nRow)).computeHeight(((DocumentModel) editor).editor.getView().getHeight());
    }

    public void setRowCellAttribute(int nRow, String sKey, String sValue) {
        TableRow trow = getRow(nRow);
        for (int icol=0, icolCount=trow.getCellCount(); icol<icolCount; icol++) {
            TableCell tcell = trow.getCellAt(icol);
            // Placeholders are skipped, so covered positions keep reading the value of their span
            // origin.
            if (tcell.getMarkerType() == 0) tcell.setAttribute(sKey, sValue);
        }
    }

    public void setColumnCellAttribute(int nColumn, String sKey, String sValue) {
        // Unlike setRowCellAttribute this does not skip placeholders; a placeholder's setAttribute
        // writes only to its own element when it has one.
        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            TableRow trow = (TableRow) e.nextElement();
            if (trow.getCellCount() > nColumn) {
                ((TableCell) trow.cells.elementAt(nColumn)).setAttribute(sKey, sValue);
            }
        }
    }

    public Hashtable getColumnAttributes(int nColumn) {
        // Maps each attribute name on the column's regular cells to a two-element Vector: the
        // value from the first cell that has it, and the Boolean from isColumnAttributeUniform.
        Hashtable ht = new Hashtable();
        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            TableRow trow = (TableRow) e.nextElement();
            if (trow.getCellCount() > nColumn) {
                TableCell tcell = (TableCell) trow.cells.elementAt(nColumn);
                // Placeholders are skipped, so covered positions contribute nothing.
                if (tcell.getMarkerType() == 1) {
                    continue;
                }
                Enumeration e2 = tcell.getAttributeNames();
                while (e2.hasMoreElements()) {
                    String key = (String) e2.nextElement();
                    // The first regular cell carrying a name wins; later cells don't change its
                    // entry.
                    if (ht.containsKey(key)) {
                        continue;
                    }
                    Vector vt = new Vector();
                    vt.addElement(tcell.getAttribute(key));
                    vt.addElement(isColumnAttributeUniform(nColumn, key));
                    ht.put(key, vt);
                }
            }
        }
        return ht;
    }

    public Hashtable getCellAttributes() {
        // Same shape as getColumnAttributes over every regular cell of every row; uniformity comes
        // from isCellAttributeUniform.
        Hashtable ht = new Hashtable();
        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            TableRow trow = (TableRow) e.nextElement();
            for (int f = 0; f<trow.getCellCount(); f++) {
                TableCell tcell = (TableCell) trow.cells.elementAt(f);
                if (tcell.getMarkerType() == 1) {
                    continue;
                }
                Enumeration e2 = tcell.getAttributeNames();
                while (e2.hasMoreElements()) {
                    String key = (String) e2.nextElement();
                    if (ht.containsKey(key)) {
                        continue;
                    }
                    Vector vt = new Vector();
                    vt.addElement(tcell.getAttribute(key));
                    // isCellAttributeUniform compares each row's first entry and each row's own
                    // uniformity.
                    vt.addElement(isCellAttributeUniform(key));
                    ht.put(key, vt);
                }
            }
        }
        return ht;
    }

    public void setColumnWidth(int nColumn, String sWidth) {
        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            TableRow trow = (TableRow) e.nextElement();
            if (trow.getCellCount() > nColumn) {
                TableCell tcell = (TableCell) trow.cells.elementAt(nColumn);
                // Only regular cells get the width; placeholders at this column are left alone.
                if (tcell.getMarkerType() == 0)
                    tcell.setWidth(sWidth);
            }
        }
    }

    public String getColumnWidth(int nColumn, int nNewSumWidth) {
        // Picks the width for a column relative to nNewSumWidth pixels: percent widths keep the
        // widest, other regular cells start from an equal share of the row, and spanning cells
        // divide their pixels by colspan.
        Enumeration e = rows.elements();
        TableCell tcell = null;
        String width = null;
        int nWidth = 0;
        while (e.hasMoreElements()) {
            TableRow trow = (TableRow) e.nextElement();

            if (trow.getCellCount() > nColumn) {
                tcell = (TableCell) trow.cells.elementAt(nColumn);

                String baseWidth = tcell.getWidth();
                // Percent branch: a width whose last character is the percent sign.
                if (tcell.getMarkerType() == 0
                        && baseWidth.lastIndexOf("%") == baseWidth.length()-1) {
                    // Among single-column percent cells the one with the largest pixel size is
                    // kept.
                    if (tcell.getColspan() == 1) {
                        int nCellWidth = CssUtils.toPixels(baseWidth, nNewSumWidth);
                        if (width == null || nCellWidth > nWidth) {
                            width = baseWidth;
                            nWidth = nCellWidth;
                        }
                    } else {
                        // A spanning percent cell returns its pixel width divided by its colspan
                        // as a plain number, replacing any earlier choice.
                        width = Integer.toString(CssUtils.toPixels(tcell.getWidth(), nNewSumWidth) / tcell.getColspan());
                    }
                } else if (tcell.getMarkerType() == 0) {
                    // Non-percent regular cells: a single-column cell starts from an equal share
                    // of the row's regular cells, e.g. 100/3 = 33 gives "33%".
                    if (tcell.getColspan() == 1) {
                        String baseWidth2 = Integer.toString(100/trow.getRealCellCount()) + "%";
                        int nCellWidth = CssUtils.toPixels(baseWidth2, nNewSumWidth);
                        // Only taken when no width was chosen yet or the share is narrower than
                        // the current choice; the cell's own width replaces the share when it is
                        // wider in pixels.
                        if (width == null || nCellWidth < nWidth) {
                            if (CssUtils.toPixels(tcell.getWidth(), nNewSumWidth) > nCellWidth) {
                                baseWidth2 = tcell.getWidth();
                                nCellWidth = CssUtils.toPixels(baseWidth2, nNewSumWidth);
                            }
                            width = baseWidth2;
                            nWidth = nCellWidth;
                        }
                    } else {
                        // A spanning non-percent cell gets the equal share in pixels divided by
                        // its colspan.
                        int currentWidth = CssUtils.toPixels(Integer.toString(100/trow.getRealCellCount()) + "%", nNewSumWidth);
                        width = Integer.toString(currentWidth/tcell.getColspan());
                    }
                }
            }
        }
        // If no cell set a width, the last cell visited supplies its pixel width divided by its
        // colspan.
        return (width != null) ? width : Integer.toString(CssUtils.toPixels(tcell.getWidth(), nNewSumWidth)/tcell.getColspan());
    }

    public void setColumnBackground(int nColumn, Color color) {
        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            TableRow trow = (TableRow) e.nextElement();
            if (trow.getCellCount() > nColumn) {
                TableCell tcell = (TableCell) trow.cells.elementAt(nColumn);
                // Regular cells only; setBackground writes the bgcolor attribute or clears it for
                // null.
                if (tcell.getMarkerType() == 0)
                    tcell.setBackground(color);
            }
        }
    }

    public Color getColumnBackground(int nColumn) {
        try {
            // The first row's cell at the column decides; any failure, such as a short row, yields
            // null.
            return getFirstRow().getCellAt(nColumn).getBackgroundColor();
        } catch (Exception e) {
            return null;
        }
    }

    public int getBorder(){
        // A border width of -1 from the element is reported as 0.
        int result = element.getBorderWidth(null);
        if (result == -1) return 0;
        else return result;
    }

    public int getCellPadding() {
        try {
            // A missing or non-numeric attribute yields 1.
            return Integer.parseInt(getAttribute("cellpadding"));
        } catch (Exception ex) {
            return 1;
        }
    }

    public void setCellPadding(String padding) {
        element.getAttributes().put("cellpadding", padding);
    }

    public int getCellSpacing() {
        try {
            // A missing or non-numeric attribute yields 1.
            return Integer.parseInt(getAttribute("cellspacing"));
        } catch (Exception ex) {
            return 1;
        }
    }

    public void setCellSpacing(String spacing) {
        element.getAttributes().put("cellspacing", spacing);
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        // The widest row decides, placeholders included, so span-covered positions count as
        // columns.
        Enumeration e = rows.elements();
        int cols, maxCols = 0;
        while (e.hasMoreElements()) {
            cols = ((TableRow) e.nextElement()).getCellCount();
            if (cols > maxCols) maxCols = cols;
        }
        return maxCols;
    }

    public TableRow getFirstRow() throws NoSuchElementException {
        // Throws NoSuchElementException on a table without rows, as do all offset methods built on
        // it.
        return (TableRow) rows.firstElement();
    }

    public TableRow getLastRow() throws NoSuchElementException {
        return (TableRow) rows.lastElement();
    }

    public TableRow getRow(int nIndex) throws ArrayIndexOutOfBoundsException {
        TableRow oResult = null;
        // An index outside the table is caught and gives null instead of an exception.
        try {
            oResult = (TableRow) rows.elementAt(nIndex);
        } catch (Exception e) {
            // Nothing to do here
        }
        return oResult;
    }

    public int getStartOffset() {
        // Offsets come from the first regular cell of the first row; a row of only placeholders
        // yields -1.
        return getFirstRow().getStartOffset();
    }

    public int getEndOffset() {
        // Offsets come from the last regular cell of the last row; end offsets are exclusive.
        return getLastRow().getEndOffset();
    }

    public Paragraph getFirstParagraph() {
        // The paragraph at the table's start is the first cell's first paragraph.
        return editor.getParagraph(getFirstRow().getStartOffset());
    }

    /**
     * The end offset is one past the last cell's newline, so one less lands on that newline,
     * inside the table's last paragraph.
     */
    public Paragraph getLastParagraph() {
        // minus CRLF
        return editor.getParagraph(getLastRow().getEndOffset()-1);
    }

    public int getLength() {
        return getEndOffset() - getStartOffset();
    }

    public boolean containsOffset(int nOffset) {
        // Half-open range: the start is inside, the end offset belongs to whatever follows.
        return (getStartOffset() <= nOffset && getEndOffset() > nOffset);
    }

    public Paragraph[] getParagraphs() {
        // All layout paragraphs from the table start over its full length.
        return paragraphs.getParagraphs(getStartOffset(), getLength());
    }

    public TableRow getRowAt(int nOffset) {
        // The table range is checked first, so offsets outside return null without scanning rows.
        if (!containsOffset(nOffset)) return null;
        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            TableRow tr = (TableRow) e.nextElement();
            if (tr.containsOffset(nOffset)) return tr;
        }
        return null;
    }

    public TableRow getRowOf(TableCell tc) {
        // Matches by identity against each row's cell list, placeholders included.
        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            TableRow tr = (TableRow) e.nextElement();
            if (tr.indexOfCell(tc) != -1) return tr;
        }
        return null;
    }

    /**
     * Return the index of the row containing nOffset
     */
    public int indexOfRowAt(int nOffset) {
        // -1 when the offset lies outside every row of this table.
        TableRow tr = getRowAt(nOffset);
        if (tr == null) return -1;
        return rows.indexOf(tr);
    }

    public TableCell findCellAt(int nOffset) {
        TableRow tr;
        // Null when the offset is outside the table or no regular cell contains it; placeholders
        // are never returned.
        if ((tr = getRowAt(nOffset)) == null) return null;
        return tr.getCellAtOffset(nOffset);
    }

    public int indexOfCellAtOffset(int nOffset) {
        TableRow tr;
        // Index within the row's cell list, so placeholders before the cell count.
        if ((tr = getRowAt(nOffset)) == null) return -1;
        return tr.indexOfCellAt(nOffset);
    }

    protected void addRow(TableRow row) {
        rows.addElement(row);
    }

    protected void addRow(TableRow row, int nPos) {
        // Insert after last row? Then, shift pending newline char
        //
        if (nPos == rows.size() && rows.size() > 0 &&
                ((TableRow)rows.elementAt(nPos-1)).element.getTrailingText() != null) {
            // Appending after the last row moves that row's trailing text to the new row, copied
            // into a new buffer, and clears it on the old row, so the text stays behind the last
            // row.
            row.element.setTrailingText(new StringBuffer(((TableRow)rows.elementAt(nPos-1)).element.getTrailingText()));
            ((TableRow)rows.elementAt(nPos-1)).element.clearTrailingText();
        }
        // Any other position inserts without touching trailing text.
        rows.insertElementAt(row, nPos);
    }

    protected boolean insertRowInOrder(TableRow row) {

        // The first row of an empty table is accepted without any offset check.
        if (rows.isEmpty()) {
            rows.addElement(row);
            return true;
        }

        // Search insertion point
        //
        int nStartOffset = row.getStartOffset();
        // Inserts before the first row that starts where the new row ends, or appends when the
        // last row ends where the new row starts; otherwise nothing is inserted and false is
        // returned. Rows [5,9) and [9,12) take a row [0,5) at index 0 and a row [12,15) at the
        // end.
        int nEndOffset = row.getEndOffset();
        int nIndex = 0;
        int nPrevEndOffset = 0;

        boolean bInserted = false;

        // nPrevEnd ends up as the end of the last row, the only row an append is checked against.
        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            TableRow tr = (TableRow) e.nextElement();
            int nCurrentStart = tr.getStartOffset();
            nPrevEndOffset = tr.getEndOffset();

            if (nEndOffset==nCurrentStart) {
                rows.insertElementAt(row, nIndex);
                bInserted = true;
                break;
            }

            nIndex++;
        }

        if (!bInserted && nPrevEndOffset==nStartOffset) {
            rows.addElement(row);
            bInserted = true;
        }

        return bInserted;
    }

    /**
     * Let all placeholder cells covered by a span point to the span origin.
     * A row span reaching beyond the last row is cut.
     */
    void markSpannedCells() {
        // Only marks placeholders that already exist: the loops below never create cells.
        int rows = this.rows.size();
        getColumnCount();

        for (int i=0; i<rows; i++) {
            TableRow tr = getRow(i);
            int colCnt = tr.getCellCount();
            for (int j=0; j<colCnt; j++) {
                TableCell tc = tr.getCellAt(j);
                // Placeholders are skipped; only regular cells can be span origins.
                if (tc.getMarkerType() == 1) {
                    continue;
                }
                int iColSpan = tc.getColspan();
                int iRowSpan = tc.getRowspan();

                // Cells without any span have nothing to mark.
                if (iRowSpan <= 1 && iColSpan <= 1) {
                    continue;
                }

                // A span reaching past the last row is cut: with 4 rows, a rowspan 3 cell in row 2
                // gets rowspan 2.
                if (rows <= (i + iRowSpan - 1)) {
                    tc.setRowspan(rows - i);
                    iRowSpan = rows - i;
                }
                // Every other existing position in the covered rectangle gets the origin (column
                // j, row i); rows shorter than the span are left short.
                for (int k=i; k<i + iRowSpan && k<rows; k++) {
                    TableRow tr2;
                    int l;
                    try {
                        tr2 = getRow(k);
                        l = j;
                    } catch (Exception e) {
                        continue;
                    }
                    for (; l<j + iColSpan && l < tr2.getCellCount(); l++) {
                        // The origin position itself is not marked.
                        if (k != i || l != j) {
                            tr2.getCellAt(l).setSpanOrigin(j, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adjust the row of the span origins of placeholder cells after rows
     * have been inserted or removed.
     */
    void shiftSpanRows(int row, int offset) {
        // For insertion the threshold is one row above, so origins in the row just before the
        // insertion point move too; for removal only origins at or below row move. Inserting one
        // row at 3 moves origins with y >= 2 down by one in rows 3 onward.
        int nLimit = (offset > 0) ? -1 : 0;
        for (int i = row; i < getRowCount(); i++) {
            TableRow tr = getRow(i);
            for (int j=0; j<tr.getCellCount(); j++) {
                TableCell tc = tr.getCellAt(j);
                if (tc.getMarkerType() == 1) {
                    Point p = tc.getSpanOrigin();
                    // Only placeholders from the given row downward are visited.
                    if (p != null && p.y >= row + nLimit) {
                        tc.setSpanOrigin(p.x, p.y + offset);
                    }
                }
            }
        }
    }

    /**
     * Adjust the column of the span origins of placeholder cells after
     * columns have been inserted or removed.
     */
    void shiftSpanColumns(int column, int offset) {
        // Same rule as shiftSpanRows, applied to the column of each origin.
        int nLimit = (offset > 0) ? -1 : 0;
        int cols = getColumnCount();
        int rows = getRowCount();
        // The column count is read once before the loop.
        for (int i = column; i < cols; i++) {
            for (int j=0; j<rows; j++) {
                TableRow tr = getRow(j);
                if (tr.cells.size() > i) {
                    TableCell tc = tr.getCellAt(i);
                    if (tc.getMarkerType() == 1) {
                        Point p = tc.getSpanOrigin();
                        if (p != null && p.x >= column + nLimit) {
                            tc.setSpanOrigin(p.x + offset, p.y);
                        }
                    }
                }
            }
        }
    }

    public Edit duplicateRow(int nPos, boolean bAfter) throws Exception {

        // The grid index the new row takes: nPos itself, or nPos + 1 when bAfter.
        int nInsertPos = (bAfter ? nPos + 1 : nPos);
        Vector vStored = new Vector();
        int nRows = getRowCount();
        // nInsertPos may equal the row count, which appends, but may not exceed it; a negative
        // nPos is rejected.
        if (nRows < nInsertPos || nPos < 0) {
            throw new Exception();
        }

        // The new row gets its own tr; cell layout is copied from the reference row, not its
        // content.
        StyledElement rowElement = new StyledElement("tr");
        Paragraph oParagraph = null;
        TableCell spanningOriginalCell = null;

        // Style tables and the editor are fetched once for resolving all new elements.
        Hashtable hCssStyles = ((DocumentModel)editor).styles.getCssStyles();
        Hashtable hLocalStyles = ((DocumentModel)editor).styles.getLocalStyles();
        Editor innerEditor = ((DocumentModel)editor).editor;

        TableRow trow;
        int nRowOffset;
        // Appending: the new cells go at the old last row's end offset. If that offset lies inside
        // an outer table, the outer cell there is remembered, since its first paragraph will
        // change.
        if (nRows == nInsertPos) {
            trow = getRow(nInsertPos - 1);
            nRowOffset = trow.getEndOffset();

            // Are we inside an outer table?
            //
            HtmlTable origIt;
            if ((origIt = editor.getTableContaining(nRowOffset)) != null) {
                spanningOriginalCell = origIt.findCellAt(nRowOffset);
            }

            // The tr becomes the last child of the table node.
            element.appendChild((TreeNode2) rowElement);
        } else {
            // Inserting: the reference row is the one currently at the insertion index, and the
            // new cells go at its start.
            trow = getRow(nInsertPos);
            nRowOffset = trow.getStartOffset();

            // The tr goes right before the reference row's element.
            element.insertBefore(rowElement, trow.getElement());
        }

        rowElement.resolveStyles(hCssStyles, hLocalStyles, innerEditor);
        // The paragraph at the insertion offset before insertion; the cell following the new row
        // drops it later.
        Paragraph originalParagraph = editor.getParagraph(nRowOffset);

        // The new row and its cells don't enter the grid until addRow, after all cells are built.
        TableRow newRow = new TableRow(rowElement);
        // Cell count of the reference row, placeholders included; it drives the loop and is
        // reduced by nSkip for the character count.
        int nMax = trow.cells.size();

        // this is only a heuristic
        //
        boolean needHeight = false;
        // Only when some cell of row nPos has a height attribute is a height computed, taken from
        // row nPos's largest cell height.
        TableCell[] cellsFromRow = getRow(nPos).getCells();
        for (int i = 0; i < cellsFromRow.length; i++) {
            if (cellsFromRow[i].getElement() != null &&
                    cellsFromRow[i].getElement().getAttributes().get("height") != null) {
                needHeight = true;
                break;
            }
        }
        String height = needHeight ? getRow(nPos).computeHeight(innerEditor.getView().getHeight()) : null;
        // Counts placeholders met so far; they add no character.
        int nSkip = 0;
        for (int icol=0; icol<nMax; icol++) {
            // Each earlier regular cell added one character and placeholders none: with nRowOffset
            // 40 and cells [regular, placeholder, regular], the two newlines go at 40 and 41.
            int iRealCol = nRowOffset + icol - nSkip;
            // Width comes from the reference cell, read through the origin for a placeholder.
            TableCell tcell = new TableCell(trow.getCellAt(icol).getAttribute("width"), height, null);
            TableCell from = trow.getCellAt(icol);

            // A placeholder in the reference row becomes a placeholder in the new row.
            if (from.getMarkerType() == 1) {
                Point spanOrigin = from.getSpanOrigin();

                // Placeholders without an origin, and those covered from another row, add nothing
                // else; rowspans from above are not extended.
                if (spanOrigin == null) {
                    tcell.setMarkerType(1);
                } else if (spanOrigin.y != indexOfRow(trow)) {
                    // This origin is in another row
                    tcell.setMarkerType(1);
                } else {
                    // Origin in the same row: a column span, which the new row repeats.
                    tcell.setMarkerType(1);
                    // The origin column is to the left and already added to the new row, so its
                    // copy is found there.
                    TableCell cell = newRow.getCellAt(spanOrigin.x);
                    // The copy widens by one per covered column: an origin with colspan 3 has two
                    // placeholders, and its copy grows from 1 to 3.
                    cell.setColspan(cell.getColspan()+1);
                }
                nSkip++;
            } else {
                // Regular cells get a new td, appended in column order to the new tr.
                StyledElement td = new StyledElement("td");
                tcell.bindElement(td);
                rowElement.appendChild((TreeNode2) td);
                td.resolveStyles(hCssStyles, hLocalStyles, innerEditor);
                // insertAt inserts the newline and creates the cell's type 6 paragraph; oParagraph
                // keeps the last one created.
                oParagraph = tcell.insertAt(iRealCol);
                vStored.addElement(oParagraph);
                // The index is copied, so a header cell (index 1) stays a header cell.
                tcell.setIndex(from.getIndex());
            }
            newRow.addCell(tcell);
        }
        // addRow also moves trailing text when the new row becomes the last one.
        addRow(newRow, nInsertPos);

        // The paragraph after the last new cell; its start moved, so it is reported and handed to
        // the following cell.
        Paragraph pClose = editor.getNextParagraph(oParagraph);
        vStored.addElement(pClose);

        // Connect the following cell with the new paragraphs
        //
        if (nRows > nInsertPos) {
            // The row that now follows the new one listed originalParagraph in its first cell;
            // that cell now owns pClose instead.
            TableCell nextCell = trow.getFirstCell();
            nextCell.removeContent(originalParagraph);
            nextCell.addContent(pClose);
        } else if (nRows == nInsertPos && spanningOriginalCell != null) {
            // Appending inside an outer table: the outer cell swaps originalParagraph for pClose
            // in the same way.
            spanningOriginalCell.removeContent(originalParagraph);
            spanningOriginalCell.addContent(pClose);
        }

        // All placeholders are dropped and rebuilt from spans, which places those of the new row
        // consistently with the rest.
        removeMarkerCells();
        fillSpanGaps();

        // The new row is read back after the rebuild, so its cell list includes rebuilt
        // placeholders.
        TableRow inRow = getRow(nInsertPos);
        // The table's end paragraph is reported once even when it is not already in the list.
        Paragraph pEnd = editor.getParagraph(getEndOffset());
        if (!vStored.contains(pEnd)) {
            vStored.addElement(pEnd);
        }
        Paragraph[] setUpdated = new Paragraph[vStored.size()];
        vStored.copyInto(setUpdated);
        // Length is one character per regular cell of the new row.
        return new Paragraph2(nRowOffset, nMax - nSkip, inRow.getCells(), setUpdated, this, Paragraph2.INSERT_ROW);
    }

    public Edit addColumn(int nCol, boolean bAfter) throws Exception {

        // Grid index the new column takes: nCol itself, or nCol + 1 when bAfter.
        int nColumn = bAfter ? nCol + 1 : nCol;
        Vector vStored = new Vector();
        Vector vCreatedCells = new Vector();
        int nRows = getRowCount();
        // A table without rows or a negative column is rejected.
        if (nRows == 0 || nCol < 0) {
            throw new Exception();
        }

        // Style tables are fetched once for styling every new td.
        DocumentModel doc = (DocumentModel) editor;
        Hashtable hCssStyles = doc.styles.getCssStyles();
        Hashtable hLocalStyles = doc.styles.getLocalStyles();

        // Each row gets at most one new cell, inserted before the cell at nColumn or after its
        // last cell.
        for (int irow=0; irow<nRows; irow++) {
            TableRow tr = getRow(irow);
            int nCols = tr.getCellCount();
            // Rows narrower than the target column are left alone.
            if (nCols < nColumn) {
                continue;
            }
            TableCell tc;
            int nColValue;
            StyledElement cell;
            // A row exactly as wide as the target gets the new cell appended after its last entry.
            if (nCols == nColumn) {
                // Append to row
                //
                tc = tr.getCellAt(nColumn-1);
                // A placeholder at the reference position gets no new cell; rows below a rowspan
                // get their placeholders from the origin row further down.
                if (tc.getMarkerType() == 1) {
                    continue;
                }
                // The new newline goes right after the last cell's text when appending.
                nColValue = tc.getEndOffset();
                StyledElement tn = tr.getElement();
                cell = new StyledElement("td");
                tn.appendChild((TreeNode2) cell);
            } else {
                // Insert within row
                //
                tc = tr.getCellAt(nColumn);
                // Placeholders are skipped for the same reason as when appending.
                if (tc.getMarkerType() == 1) {
                    continue;
                }
                // The new newline goes right before the cell at nColumn when inserting within the
                // row.
                nColValue = tc.getStartOffset();
                StyledElement tn = tr.getElement();
                cell = new StyledElement("td");
                tn.insertBefore(cell, tc.getElement());
            }

            // The new td is styled after it has been placed in the tr.
            cell.resolveStyles(hCssStyles, hLocalStyles, doc.editor);

            // Rowspan of the reference cell, copied to the new cell so it spans the same rows.
            int nRowspan = tc.getRowspan();
            // Paragraph and owning cell at the insertion offset, taken before insertion; that
            // cell's first content changes afterwards.
            Paragraph pOldCell = editor.getParagraph(nColValue);
            TableCell oldCell = findCellAt(nColValue);
            HtmlTable oWrapper;
            // Appending in the last row can put the offset at the table's end, outside this table;
            // then the cell of an outer table containing it is used.
            if (oldCell == null && irow == nRows - 1 && nCols == nColumn
                    && (oWrapper = editor.getTableContaining(nColValue)) != null) {
                oldCell = oWrapper.findCellAt(nColValue);
            }
            String width = null;
            // Width is copied from column nCol, the column the command started from.
            if (nCol < nCols) {
                width = tr.getCellAt(nCol).getAttribute("width");
            }
            // Height is taken from the row's first entry.
            TableCell newCell = new TableCell(width,
                    tr.getFirstEntry().getAttribute("height"),
                    cell);
            // insertAt creates the new cell's paragraph at the reference offset.
            Paragraph pNew = newCell.insertAt(nColValue);
            // The index is copied, so a new cell next to a header cell is a header cell too.
            newCell.setIndex(tc.getIndex());
            // The paragraph before the new cell is reported, since its neighbour changed.
            vStored.addElement(paragraphs.getPreviousParagraph(pNew));
            // The cell that owned the paragraph at the offset now owns the paragraph after the new
            // cell's newline.
            if (oldCell != null) {
                oldCell.removeContent(pOldCell);
                oldCell.addContent(editor.getNextParagraph(pNew));
            }

            if (nRowspan > 1) {
                newCell.setRowspan(nRowspan);
            }

            // Inserted into the grid at nColumn, shifting later entries right.
            tr.insertCell(newCell, nColumn);
            vCreatedCells.addElement(newCell);

            if (nRowspan > 1) {
                // Each row below within the rowspan gets a placeholder at nColumn pointing to
                // (nColumn, irow); rows past the table end are not touched.
                for (int spanRows=irow+1; spanRows<irow+nRowspan && spanRows < nRows; spanRows++) {
                    TableRow tr2;
                    try {
                        tr2 = getRow(spanRows);
                    } catch (Exception e) {
                        continue;
                    }

                    TableCell tc2 = new TableCell(null, null);
                    tc2.setMarkerType(1);
                    tc2.setSpanOrigin(nColumn, irow);
                    tr2.insertCell(tc2, nColumn);
                }
            }
        }
        // Placeholders are rebuilt from spans after all rows have been changed.
        removeMarkerCells();
        fillSpanGaps();

        Paragraph[] pc = new Paragraph[vStored.size()];
        vStored.copyInto(pc);
        TableCell[] ca = new TableCell[vCreatedCells.size()];
        vCreatedCells.copyInto(ca);
        // The Edit starts at the first created cell and counts one character per created cell.
        return new Paragraph2(ca[0].getStartOffset(), ca.length, ca, pc, this, Paragraph2.INSERT_COLUMN);
    }

    /**
     * Remove nLength chars at nPos, merging paragraphs at line breaks.
     * The removed paragraphs are added to vStored.
     */
    protected void removeCharacters(int nPos, int nLength, Vector vStored) {

        // Each step removes the character at nPos, so the next one slides into place; nLength
        // steps remove [nPos, nPos + nLength).
        DocumentModel doc = (DocumentModel) editor;
        for (int i=0; i<nLength; i++) {
            BaseElement bfe = doc.elements.get(nPos);
            // A newline or Boundary ends a paragraph: merge is called on the paragraph it ends and
            // the next one, and the second is recorded in vStored and removed from the layout.
            if (editor.getChar(nPos) == '\n' || bfe instanceof Boundary) {
                // Two paragraphs starting at the character being removed: the one it ends and its
                // successor.
                Paragraph[] pc = paragraphs.getParagraphs(nPos, 2);
                paragraphs.merge(pc[0], pc[1]);
                vStored.addElement(pc[1]);
                paragraphs.remove(pc[1]);
            }
            // The element is released before it leaves the character list.
            bfe.release();
            doc.elements.remove(nPos);
            // The layout shrinks by one for every removed character.
            paragraphs.shrink(nPos, 1);
        }
    }

    public Edit removeRow(int nRowIndex) throws ArrayIndexOutOfBoundsException {

        // An invalid index throws ArrayIndexOutOfBoundsException from the Vector.
        TableRow row = (TableRow) rows.elementAt(nRowIndex);
        TableCell[] cells = row.getCells();

        int nStart = row.getStartOffset();
        int nChars = row.getLength();

        // One character past the row, so the paragraph following the row is included in the Edit.
        Paragraph[] pcRemoved = editor.getParagraphs(nStart, nChars+1);

        Vector vStored = new Vector();

        DocumentModel doc = (DocumentModel) editor;
        HtmlTable t;

        // The offset directly after the row, where the next content starts.
        int nAfterRow = row.getEndOffset();

        // The cell owning the content after the row, in this table or in an outer one.
        TableCell tAfter = findCellAt(nAfterRow);
        // Only asked when no cell of this table holds the offset.
        if (tAfter == null && (t = editor.getTableContaining(nAfterRow)) != null) {
            tAfter = t.findCellAt(nAfterRow);
        }

        Paragraph pCurrent = null;
        Paragraph pInsert = null;
        // The following cell's first paragraph is merged into the row's first paragraph by
        // removeCharacters, so the row's first paragraph replaces it as that cell's first content.
        if (tAfter != null) {
            pInsert = tAfter.getFirstContent();
            pCurrent = row.getFirstCell().getFirstContent();

            tAfter.removeContent(pInsert);
            tAfter.content.insertElementAt(pCurrent, 0);
        } else if (nAfterRow != -1) {
            pInsert = doc.getParagraph(row.getEndOffset());
            pCurrent = row.getFirstCell().getFirstContent();
        }

        // Removes the row's text, merging its paragraphs into the first one and that into the
        // paragraph after the row.
        removeCharacters(nStart, nChars, vStored);

        // The surviving paragraph now holds the following paragraph's text, so it takes over its
        // element, type, style, level, list type, direction, attributes and numbering.
        if (pInsert != null) {
            pCurrent.setElement(pInsert.getElement());
            pCurrent.setType(pInsert.getType());
            pCurrent.setStyle(pInsert.getStyle());
            pCurrent.setLevel(pInsert.getLevel());
            pCurrent.setListType(pInsert.getListType());
            pCurrent.setDirection(pInsert.getDirection());
            pCurrent.setAttributes(pInsert.getAttributes());
            pCurrent.setNumbering(pInsert.getNumbering());
        }

        // Keep the trailing text of the removed row
        //
        if (1 < rows.size() && null != row.element.getTrailingText()) {
            // Trailing text of a removed row moves to the previous row; for the first row it
            // becomes leading text of the table, or pending text when an identifier or pending
            // text exists. A single-row table moves nothing.
            if (0 < nRowIndex) {
                ((TableRow)rows.elementAt(nRowIndex-1)).element.setTrailingText(new StringBuffer(row.element.getTrailingText()));
            } else if (null == pendingText && null == identifier) {
                element.setLeadingText(new StringBuffer(row.element.getTrailingText()));
            } else {
                appendPendingText(row.element.getTrailingText());
            }
            // Cleared on the removed row so the text exists only once.
            row.element.clearTrailingText();
        }

        // The tr leaves the DOM before the grid is adjusted.
        element.removeChild(row.getElement(), true);

        // Walking backwards, pLast skips repeated placeholders of one origin, so each origin's
        // rowspan shrinks once: a cell with rowspan 3 and colspan 2 has two placeholders in this
        // row and ends with rowspan 2.
        Point pLast = null;
        for (int icol=row.cells.size()-1; icol>=0; icol--) {
            TableCell cell = row.getCellAt(icol);
            int iRowSpan = cell.getRowspan();
            int iColSpan = cell.getColspan();

            // A covered position in this row: its origin lies in an earlier row.
            if (cell.getMarkerType()==1 && cell.getSpanOrigin() != null) {
                // Shrink the row span of the origin
                Point p = cell.getSpanOrigin();
                // Only the first placeholder met for an origin shrinks it; rowspan never drops
                // below 1.
                if (!p.equals(pLast)) {
                    TableCell cell2 = getRow(p.y).getCellAt(p.x);
                    int iO = cell2.getRowspan();
                    if (iO > 1) cell2.setRowspan(iO - 1);
                }
                pLast = p;
            } else if (iRowSpan > 1 || iColSpan > 1) {
                // A span origin in this row: its placeholders in the covered rows point to (icol,
                // nRowIndex) and are removed.
                Point pRef = new Point(icol, nRowIndex);
                // Covers the origin's rows from this one down, including rows after the one being
                // removed.
                for (int iSpan = nRowIndex; iSpan < nRowIndex + iRowSpan; iSpan++) {
                    TableRow tr = getRow(iSpan);
                    int nCount = tr.cells.size();
                    for (int i = icol + iColSpan - 1; i >= icol && i < nCount; i--) {
                        TableCell tc = tr.getCellAt(i);
                        // Only placeholders pointing at this origin are removed; others in the
                        // rectangle stay.
                        if (tc.getMarkerType() == 1 && pRef.equals(tc.getSpanOrigin())) {
                            tr.removeCell(i);
                        }
                    }
                }
            }
        }

        // Grid indexes of later rows shift up; rebuilding placeholders from spans afterwards means
        // no stale origin survives.
        rows.removeElementAt(nRowIndex);
        removeMarkerCells();
        fillSpanGaps();
        // The Edit covers the row's characters; pcRemoved was gathered before anything changed.
        return new Paragraph2(nStart, nChars, cells, pcRemoved, this, Paragraph2.REMOVE_ROW);
    }

    public Edit removeColumn(int icol) throws ArrayIndexOutOfBoundsException {
        // vStored gathers changed paragraphs; vCells the start and length of every removed content
        // paragraph.
        Vector vStored = new Vector();
        Vector vCells = new Vector();
        int nLength = 0;

        // Remember the removed paragraph ranges
        //
        for (int irow = 0; irow < getRowCount(); irow++) {
            // First pass, before anything changes: records where each removed paragraph was.
            TableRow trow = getRow(irow);
            if (trow.cells.size() > icol) {
                TableCell tcell = (TableCell) trow.cells.elementAt(icol);
                if (tcell.getMarkerType() != 1) {
                    for (int i = 0; i < tcell.getContentCount(); i++) {
                        Paragraph p = tcell.getContent(i);
                        vCells.addElement(new Point(p.getStartOffset(), p.getLength()));
                    }
                }
            }
        }
        // Regular cells removed from the column, in row order.
        Vector vContent = new Vector();
        Point pLast = null;
        boolean first = true;
        // Second pass: removes characters, DOM nodes and grid entries row by row.
        for (int irow = 0; irow < getRowCount(); irow++) {
            TableRow trow = getRow(irow);
            if (trow.cells.size() > icol) {
                TableCell tcell = (TableCell) trow.cells.elementAt(icol);

                // Only regular cells hold characters and a td to remove.
                if (tcell.getMarkerType() == 0) {
                    // The td leaves its tr before its characters are removed.
                    trow.getElement().removeChild(tcell.getElement(), true);

                    // Offset directly after the cell, where the next cell's content starts.
                    int nAfterCell = tcell.getEndOffset();
                    // The Edit's length sums the lengths of all removed cells.
                    nLength += tcell.getLength();
                    vContent.addElement(tcell);

                    // The cell after the removed one, in this table or in an outer one.
                    TableCell tc = findCellAt(nAfterCell);
                    HtmlTable t;
                    if (tc == null && (t = editor.getTableContaining(nAfterCell)) != null) {
                        tc = t.findCellAt(nAfterCell);
                    }

                    Paragraph pCurrent;
                    byte bLeft;
                    TreeNode2 tnParent;
                    // As in removeRow, the removed cell's first paragraph absorbs the following
                    // one, so it takes its place as that cell's first content.
                    if (tc != null) {
                        Paragraph pLeft = tc.getFirstContent();
                        pCurrent = tcell.getFirstContent();
                        bLeft = pLeft.getType();
                        tnParent = pLeft.getElement();

                        tc.removeContent(pLeft);
                        tc.content.insertElementAt(pCurrent, 0);
                    } else {
                        // Without a following cell the paragraph at the offset still supplies
                        // element and type.
                        Paragraph pLeft = editor.getParagraph(nAfterCell);
                        tnParent = pLeft.getElement();
                        bLeft = pLeft.getType();
                        pCurrent = tcell.getFirstContent();
                    }

                    // The first removed cell reports its first paragraph; when it is the last cell
                    // of the last row and not at the document start, the paragraph before it is
                    // reported too.
                    if (first) {
                        if (irow == getRowCount() - 1 && icol == trow.getCellCount() - 1 && tcell.getStartOffset() != 0) {
                            vStored.addElement(editor.getParagraph(tcell.getStartOffset() - 1));
                        }
                        vStored.addElement(tcell.getFirstContent());
                        first = false;
                    }

                    // Removes the cell's text, merging its paragraphs and the following one into
                    // pCurrent.
                    removeCharacters(tcell.getStartOffset(), tcell.getLength(), vStored);

                    // Only element and type are taken over here, not style, level or the other
                    // properties copied in removeRow.
                    pCurrent.setElement(tnParent);
                    pCurrent.setType(bLeft);

                    // Without a following cell, the last row reports the paragraph at the offset
                    // unless the column is the row's last.
                    if (tc == null && irow == getRowCount()-1 && icol != trow.getCellCount()-1) {
                        vStored.addElement(editor.getParagraph(nAfterCell));
                    }

                    int iColSpan = tcell.getColspan();
                    int iRowSpan = tcell.getRowspan();
                    // A removed span origin takes its placeholders in the covered rows with it.
                    if (iRowSpan > 1 || iColSpan > 1) {
                        Point pRef = new Point(icol, irow);
                        for (int iSpan = irow; iSpan < irow + iRowSpan; iSpan++) {
                            TableRow tr = getRow(iSpan);
                            int nCount = tr.cells.size();
                            for (int i = icol + iColSpan - 1; i >= icol && i < nCount; i--) {
                                TableCell tc2 = tr.getCellAt(i);
                                if (tc2.getMarkerType() == 1 && pRef.equals(tc2.getSpanOrigin())) {
                                    tr.removeCell(i);
                                }
                            }
                        }
                        // Rows covered by this cell's rowspan are skipped in the outer loop.
                        if (iRowSpan > 1) {
                            irow += iRowSpan - 1;
                        }
                    }
                } else if (tcell.getSpanOrigin() != null) {
                    // Shrink the column span of the origin
                    //
                    Point p = tcell.getSpanOrigin();
                    // The origin cell whose colspan shrinks; any failure to find it leaves cell2
                    // null and skips the change.
                    TableCell cell2 = null;
                    try {
                        cell2 = getRow(p.y).getCellAt(p.x);
                    } catch (Exception e) {
                    }

                    // In the first row the origin's paragraph is reported, since its span changes.
                    if (irow == 0 && cell2 != null) {
                        vStored.addElement(cell2.getFirstContent());
                    }

                    // pLast skips repeated placeholders of one origin, so its colspan shrinks
                    // once; it never drops below 1.
                    if (!p.equals(pLast) && cell2 != null) {
                        int iC = cell2.getColspan();
                        if (iC > 1) {
                            cell2.setColspan(iC - 1);
                        }
                    }
                    pLast = p;
                }

                // Every visited entry, regular or placeholder, is removed from the grid at this
                // column.
                trow.removeCell(icol);

                // Last entry? Then remove row, too
                //
                if (trow.cells.isEmpty()) {
                    // A row left with no entries leaves the grid; its tr is not touched here.
                    rows.removeElement(trow);
                }
            }
        }
        // markSpannedCells only renews origins of existing placeholders; no cells are created.
        markSpannedCells();
        removeEmptyRows();

        TableCell[] tc = new TableCell[vContent.size()];
        vContent.copyInto(tc);

        Paragraph[] pc = new Paragraph[vStored.size()];
        vStored.copyInto(pc);

        Point[] p = new Point[vCells.size()];
        vCells.copyInto(p);

        // 0 when no regular cell was removed.
        int nStartOffset = 0;
        if (tc.length > 0) {
            nStartOffset = tc[0].getStartOffset();
        }

        return new Paragraph2(nStartOffset, nLength, tc, pc, p, this, Paragraph2.REMOVE_COLUMN);
    }

    /**
     * Before merging, turn a cell paragraph lying directly in the cell element
     * into a paragraph of its own: the first one of the second cell and the
     * last one of the first cell.
     */
    public void normalizeMergeParagraphs(TableCell target, TableCell source) {

        // Starts with the source cell's first paragraph, then the target cell's last one.
        Paragraph pTarget = source.getFirstContent();

        DocumentModel doc = (DocumentModel) editor;
        Hashtable hCssStyles = editor.getStyles().getCssStyles();
        Hashtable hLocalStyles = editor.getStyles().getLocalStyles();

        // Only a type 6 paragraph bound directly to the td is wrapped: it becomes type 15 and its
        // text moves into a new p inserted as the td's first child.
        if (pTarget.getType() == 6 &&
                pTarget.getElement() == source.getElement()) {

            pTarget.setType((byte) 15);
            StyledElement p = new StyledElement("p");
            // The p is inserted first so it precedes the td's existing children.
            source.getElement().insertBefore(p, source.getElement().firstChild());
            p.resolveStyles(hCssStyles, hLocalStyles, doc.editor);

            // Move the content into the new element
            //
            int nEnd = pTarget.getEndOffset();
            // The td the characters are moved away from.
            TreeNode2 tnOriginal = pTarget.getElement();
            // Characters bound to the td itself are rebound to p; a character inside a nested node
            // moves that node's ancestor that is a direct child of the td, as a whole, under p,
            // with styles reapplied.
            for (int i=pTarget.getStartOffset(); i<nEnd; i++) {
                BaseElement bfe = doc.getCharAt(i);
                HtmlElement sibling = (HtmlElement) bfe.getElement();
                if (sibling == tnOriginal) {
                    bfe.setElement(p);
                } else if (sibling.isDescendantOf(tnOriginal) && !sibling.isInside((TreeNode2) p)) {
                    // Climbs to the ancestor directly below the td.
                    while (sibling.getParent2() != tnOriginal) {
                        sibling = (HtmlElement) sibling.getParent2();
                    }
                    // The isInside check above keeps a node already moved for an earlier character
                    // from being moved again.
                    tnOriginal.removeChild(sibling, false);
                    p.appendChild((TreeNode2) sibling);
                    DocumentModel.DocumentUtils.applyStyles(sibling,
                            hCssStyles,
                            hLocalStyles,
                            doc.editor);
                }
            }
            // The paragraph is now bound to the new p.
            pTarget.setElement(p);
        }

        // Same wrapping for the target cell's last paragraph, with the p appended as the td's last
        // child.
        pTarget = target.getLastContent();
        if (pTarget.getType() == 6 &&
                pTarget.getElement() == target.getElement()) {

            // Only a type 6 paragraph bound directly to the td is changed, as for the source.
            pTarget.setType((byte) 15);
            StyledElement p = new StyledElement("p");
            // Appended last so it follows the td's existing children.
            target.getElement().appendChild((TreeNode2) p);
            p.resolveStyles(hCssStyles, hLocalStyles, doc.editor);

            int nEnd = pTarget.getEndOffset();
            TreeNode2 tnOriginal = pTarget.getElement();
            // Same rebinding and node moving as for the source cell.
            for (int i=pTarget.getStartOffset(); i<nEnd; i++) {
                BaseElement bfe = doc.getCharAt(i);
                HtmlElement sibling = (HtmlElement) bfe.getElement();
                if (sibling == tnOriginal) {
                    bfe.setElement(p);
                } else if (sibling.isDescendantOf(tnOriginal) && !sibling.isInside((TreeNode2) p)) {
                    while (sibling.getParent2() != tnOriginal) {
                        sibling = (HtmlElement) sibling.getParent2();
                    }
                    tnOriginal.removeChild(sibling, false);
                    p.appendChild((TreeNode2) sibling);
                    DocumentModel.DocumentUtils.applyStyles(sibling,
                            hCssStyles,
                            hLocalStyles,
                            doc.editor);
                }
            }
            // The target paragraph now belongs to the new p.
            pTarget.setElement(p);
        }
    }

    /**
     * Merge the cell at the given position with its neighbor. The mode
     * determines the direction.
     *
     * @param point
     *            position of the currently selected cell
     *
     * @param mode
     *            one of MERGE_ABOVE, MERGE_BELOW, MERGE_LEFT and MERGE_RIGHT
     */
    public Edit mergeWithNeighbor(Point point, Edit mode) {

        // The neighbor is the cell kept; the source is merged into it and its position becomes a
        // placeholder.
        TableCell tSource = null, tNeighbor = null;
        Point pSource = null, pNeighbor = null;

        // ABOVE and LEFT merge the selected cell into the cell before it; RIGHT and BELOW merge
        // the next cell into the selected one.
        if (mode == Paragraph2.MERGE_ABOVE) {
            // A placeholder above is replaced by its span origin, so the kept cell is always a
            // regular cell.
            tNeighbor = getRow(point.y - 1).getCellAt(point.x);
            // We don't accept the spanned cell as neighbor
            //
            if (tNeighbor.getMarkerType() == 1) {
                // A copy of the origin is used so later changes don't alter the placeholder's
                // Point.
                pNeighbor = new Point(tNeighbor.getSpanOrigin());
                tNeighbor = getRow(pNeighbor.y).getCellAt(pNeighbor.x);
            } else {
                pNeighbor = new Point(point.x, point.y - 1);
            }
            // The selected cell is the source for ABOVE.
            tSource = getRow(point.y).getCellAt(point.x);
            pSource = new Point(point);
        } else if (mode == Paragraph2.MERGE_LEFT) {
            // A placeholder to the left is likewise replaced by its origin.
            tNeighbor = getRow(point.y).getCellAt(point.x - 1);
            if (tNeighbor.getMarkerType() == 1) {
                pNeighbor = new Point(tNeighbor.getSpanOrigin());
                tNeighbor = getRow(pNeighbor.y).getCellAt(pNeighbor.x);
            } else {
                pNeighbor = new Point(point.x - 1, point.y);
            }
            tSource = getRow(point.y).getCellAt(point.x);
            pSource = new Point(point);
        } else if (mode == Paragraph2.MERGE_RIGHT) {
            // For RIGHT the selected cell is kept.
            tNeighbor = getRow(point.y).getCellAt(point.x);
            pNeighbor = new Point(point);
            // The source is the cell right after the kept cell's colspan: a selected cell at (1,0)
            // with colspan 2 merges with (3,0).
            tSource = getRow(point.y).getCellAt(point.x + tNeighbor.getColspan());
            pSource = new Point(point.x + tNeighbor.getColspan(), point.y);
        } else if (mode == Paragraph2.MERGE_BELOW) {
            // For BELOW the selected cell is kept.
            tNeighbor = getRow(point.y).getCellAt(point.x);
            pNeighbor = new Point(point);
            // The source is the cell just below the kept cell's rowspan in the same column.
            tSource = getRow(point.y + tNeighbor.getRowspan()).getCellAt(point.x);
            pSource = new Point(point.x, point.y + tNeighbor.getRowspan());
        }

        // Bare td paragraphs at the merge seam get their own p before nodes are moved.
        normalizeMergeParagraphs(tNeighbor, tSource);

        // The source td leaves its tr and its children move into the kept td.
        getRow(pSource.y).getElement().removeChild(tSource.getElement(), false);
        DocumentModel.DocumentUtils.moveChildren(tSource.getElement(), tNeighbor.getElement(), editor);

        // Offsets are read before any characters move.
        int nPos = tNeighbor.getEndOffset();
        int nErase = tSource.getLength();
        Vector vStored = new Vector();
        Paragraph pOriginal = null;

        // The source's spans are added to the kept cell's spans later.
        int targetRowSpan = tSource.getRowspan();
        int targetColSpan = tSource.getColspan();

        // The row of the source position, where the placeholder goes.
        TableRow actualRow = getRow(pSource.y);
        Paragraph[] pcData;

        // Horizontal merges, and vertical ones where the kept cell ends where the source starts,
        // move no characters; the paragraphs are only relinked.
        if (mode != Paragraph2.MERGE_BELOW && mode != Paragraph2.MERGE_ABOVE
                || tNeighbor.getEndOffset() == tSource.getStartOffset()) {
            // Contents are adjacent: just relink the paragraphs
            //
            DocumentModel doc = (DocumentModel) editor;
            // Paragraphs and characters still bound to the removed source td are rebound to the
            // kept td.
            StyledElement neighborElement = tNeighbor.getElement();
            for (int i = 0; i < tSource.getContentCount(); i++) {
                Paragraph p = tSource.getContent(i);
                HtmlElement html = (HtmlElement) p.getElement();
                // Only paragraphs bound to the td itself need rebinding; those in p or other nodes
                // moved with their node.
                if (html.getTagName().equals("td")) {
                    int nEnd = p.getEndOffset();
                    for (int h = p.getStartOffset(); h < nEnd; h++) {
                        BaseElement bfe = doc.getCharAt(h);
                        if (bfe.getElement() == html) {
                            bfe.setElement(neighborElement);
                        }
                    }
                    // The paragraph element follows its characters.
                    p.setElement(neighborElement);
                }
                // Appended directly, since the source content follows the kept content in the
                // document.
                tNeighbor.content.addElement(p);
            }

            // The source position becomes a placeholder pointing at the kept cell.
            actualRow.removeCell(pSource.x);
            TableCell tc = new TableCell(null, null);
            tc.setMarkerType(1);
            tc.setSpanOrigin(pNeighbor.x, pNeighbor.y);
            actualRow.insertCell(tc, pSource.x);

            // Placeholders that pointed at the source now point at the kept cell.
            if (targetRowSpan > 1 || targetColSpan > 1) {
                int nEndRow = pSource.y + targetRowSpan;
                for (int irow = pSource.y; irow < nEndRow; irow++) {
                    TableRow trow = getRow(irow);
                    int nCols = trow.cells.size();
                    for (int icol = pSource.x; icol < pSource.x + targetColSpan && icol < nCols; icol++) {
                        TableCell tcell = trow.getCellAt(icol);
                        if (tcell.getMarkerType() == 1 && pSource.equals(tcell.getSpanOrigin())) {
                            tcell.setSpanOrigin(pNeighbor.x, pNeighbor.y);
                        }
                    }
                }
            }

            // Vertical merges add the rowspan and sum heights; horizontal ones add the colspan and
            // sum widths.
            if (mode != Paragraph2.MERGE_LEFT && mode != Paragraph2.MERGE_RIGHT) {
                if (mode == Paragraph2.MERGE_BELOW || mode == Paragraph2.MERGE_ABOVE) {
                    tNeighbor.setRowspan(tNeighbor.getRowspan() + targetRowSpan);
                    tNeighbor.setAttribute("height", sumSizes(tNeighbor.getAttribute("height"), tSource.getAttribute("height")));
                    // The Edit of an adjacent vertical merge is reported as MERGE_RIGHT.
                    mode = Paragraph2.MERGE_RIGHT;
                }
            } else {
                // Horizontal merge: colspans add up and widths are summed by sumSizes.
                tNeighbor.setColspan(tNeighbor.getColspan() + targetColSpan);
                tNeighbor.setAttribute("width", sumSizes(tNeighbor.getAttribute("width"), tSource.getAttribute("width")));
            }

            // All paragraphs of the kept cell are reported.
            pcData = new Paragraph[tNeighbor.content.size()];
            tNeighbor.content.copyInto(pcData);
            // Merging can leave a row or column without regular cells; those are removed.
            removeEmptyRows();
            removeEmptyColumns();
        } else {
            // Vertical merge of non adjacent contents: move the source
            // content behind the neighbor content
            //
            boolean insertAtEnd = false;
            // Remembered now, since the table's end changes once the source characters move.
            if (tSource.getEndOffset() == getEndOffset())
                insertAtEnd = true;

            // Starts with the kept cell's paragraphs; the moved ones are added below.
            Vector vCells = new Vector();
            for (int i = 0; i < tNeighbor.content.size(); i++) {
                vCells.addElement(tNeighbor.content.elementAt(i));
            }

            // Clones of the source characters; td-bound ones are rebound to the kept td, others
            // keep their element.
            Vector vv = new Vector();
            int nSourceCellStart = tSource.getStartOffset();
            StyledElement neighborElement = tNeighbor.getElement();
            // One clone per source character, taken before anything is removed.
            for (int i=0; i<nErase; i++) {
                BaseElement f = editor.getCharAt(nSourceCellStart+i);
                BaseElement clone_bfe = (BaseElement) f.clone();
                HtmlElement tn = (HtmlElement) f.getElement();
                // Characters bound to the removed source td now belong to the kept td.
                if (tn.getTagName().equals("td")) {
                    clone_bfe.setElement(neighborElement);
                } else {
                    clone_bfe.setElement(tn);
                }
                vv.addElement(clone_bfe);
            }
            // The moved characters are inserted where the kept cell ends.
            int nIns = tNeighbor.getEndOffset();
            // The cell directly after the kept one, in this table or an outer one; its first
            // paragraph will move.
            TableCell tcTargetVertical = findCellAt(nIns);
            HtmlTable oWrapper;
            if (tcTargetVertical == null && (oWrapper = this.editor.getTableContaining(nIns)) != null) {
                tcTargetVertical = oWrapper.findCellAt(nIns);
            }

            // That cell's first paragraph, swapped out later.
            if (tcTargetVertical != null) {
                pOriginal = tcTargetVertical.getFirstContent();
            }

            // Start and length of each source paragraph before the move, returned as Points.
            for (int i = 0; i < tSource.getContentCount(); i++) {
                Paragraph f = tSource.getContent(i);
                vStored.addElement(new Point(f.getStartOffset(), f.getLength()));
            }

            // Running count of inserted characters; source paragraphs of length 3 and 2 inserted
            // at 20 occupy [20,23) and [23,25).
            int nChars = 0;
            Paragraph p2 = null;
            // For each source paragraph the layout is expanded at the insert offset by its length
            // and split right after, so p2 covers exactly the new range.
            for (int i = 0; i < tSource.getContentCount(); i++) {
                Paragraph f = tSource.getContent(i);

                // Create splitting paragraph
                //
                p2 = paragraphs.findParagraph(nIns + nChars);
                // Only the layout grows here; the characters are inserted after this loop.
                paragraphs.expand(nIns + nChars, f.getLength());
                // Split one past the new range, so the paragraph after it starts there.
                paragraphs.splitAt(nIns + nChars + f.getLength(), p2, this.editor, false);

                // p2 takes the source paragraph's element, or the kept td for a td-bound one, and
                // its type.
                if (((HtmlElement) f.getElement()).getTagName().equals("td")) {
                    p2.setElement(neighborElement);
                } else {
                    p2.setElement(f.getElement());
                }
                p2.setType(f.getType());
                // setParagraph is called at the insertion offset with the source paragraph.
                paragraphs.setParagraph(nIns + nChars, f);

                // The moved paragraph becomes part of the kept cell.
                tNeighbor.addContent(p2);
                vCells.addElement(p2);
                nChars += f.getLength();
            }

            // The paragraph after the moved block is reported too.
            vCells.addElement(this.editor.getNextParagraph(p2));

            // Restore former content
            //
            for (int i = 0; i < nErase; i++) {
                ((DocumentModel) this.editor).elements.insert(nIns + i, (BaseElement) vv.elementAt(i));
            }

            // The following cell now owns the paragraph after the kept cell's new last paragraph.
            if (tcTargetVertical != null) {
                tcTargetVertical.removeContent(pOriginal);
                tcTargetVertical.addContent(this.editor.getNextParagraph(tNeighbor.getLastContent()));
            }

            // Source offsets are derived from paragraphs, so they already include the characters
            // inserted above.
            int nLastCol = tSource.getEndOffset();
            // The cell after the source, in this table or an outer one.
            TableCell tNextCell = findCellAt(nLastCol);
            HtmlTable oNextWrapper;
            if (tNextCell == null && (oNextWrapper = this.editor.getTableContaining(nLastCol)) != null) {
                tNextCell = oNextWrapper.findCellAt(nLastCol);
            }

            Paragraph pN;
            Paragraph pLeft;
            // As in removeRow, the source's first paragraph absorbs the following one and takes
            // its place as that cell's first content.
            if (tNextCell != null) {
                pN = tNextCell.getFirstContent();
                pLeft = tSource.getFirstContent();
                tNextCell.removeContent(pN);
                tNextCell.content.insertElementAt(pLeft, 0);
            } else {
                pN = paragraphs.findParagraph(nLastCol);
                pLeft = tSource.getFirstContent();
            }

            // Removes the original source characters, merging its paragraphs into its first one.
            removeCharacters(tSource.getStartOffset(), tSource.getLength(), vCells);

            // The surviving paragraph takes over all properties of the one it absorbed.
            pLeft.setElement(pN.getElement());
            pLeft.setType(pN.getType());
            pLeft.setDirection(pN.getDirection());
            pLeft.setAttributes(pN.getAttributes());
            pLeft.setLevel(pN.getLevel());
            pLeft.setListType(pN.getListType());
            pLeft.setNumbering(pN.getNumbering());
            pLeft.setStyle(pN.getStyle());

            // The source position becomes a placeholder pointing at the kept cell.
            actualRow.removeCell(pSource.x);
            TableCell tc = new TableCell(null, null);
            tc.setMarkerType(1);
            tc.setSpanOrigin(pNeighbor.x, pNeighbor.y);
            actualRow.insertCell(tc, pSource.x);

            // Placeholders that pointed at the source now point at the kept cell.
            if (targetRowSpan > 1 || targetColSpan > 1) {
                int nEndRow = pSource.y + targetRowSpan;
                for (int irow = pSource.y; irow < nEndRow; irow++) {
                    TableRow trow = getRow(irow);
                    int nCols = trow.cells.size();
                    for (int icol = pSource.x; icol < pSource.x + targetColSpan && icol < nCols; icol++) {
                        TableCell tcell = trow.getCellAt(icol);
                        if (tcell.getMarkerType() == 1 && pSource.equals(tcell.getSpanOrigin())) {
                            tcell.setSpanOrigin(pNeighbor.x, pNeighbor.y);
                        }
                    }
                }
            }
            // The kept cell grows by the source's rowspan; heights are summed.
            tNeighbor.setRowspan(tNeighbor.getRowspan() + targetRowSpan);
            tNeighbor.setAttribute("height", sumSizes(tNeighbor.getAttribute("height"), tSource.getAttribute("height")));

            // Merging can leave a row or column with no regular cell; those are removed.
            removeEmptyRows();
            removeEmptyColumns();
            // The table's new end paragraph is reported when the source ended the table.
            if (insertAtEnd) {
                vCells.addElement(this.editor.getParagraph(getEndOffset()));
            }
            pcData = new Paragraph[vCells.size()];
            vCells.copyInto(pcData);
        }

        // Stays null for adjacent merges, which move nothing.
        Point[] pUpdated = null;
        if (vStored.size() > 0) {
            pUpdated = new Point[vStored.size()];
            vStored.copyInto(pUpdated);
        }

        // Offset and length are the kept cell's old end and the source's length.
        return new Paragraph2(nPos, nErase, null, pcData, pUpdated, this, mode);
    }

    String sumSizes(String p1, String p2) {

        try {
            // Adds sizes of one unit: percents cap at 100 ("60%" + "50%" gives "100%", "20%" +
            // "30%" gives "50%") and plain numbers add ("120" + "80" gives "200"). Mixed units, a
            // null operand or a parse failure return p1 unchanged.
            if ((p1 != null) && (p2 != null)) {
                if (p1.endsWith("%") && p2.endsWith("%")) {
                    int nSum = (Integer.valueOf(p1.substring(0, p1.length() - 1)).intValue()) +
                            (Integer.valueOf(p2.substring(0, p2.length() - 1)).intValue());
                    p1 = (nSum > 100) ? "100%" : "" + nSum + "%";
                } else if (!p1.endsWith("%") && !p2.endsWith("%")) {
                    p1 = "" + (Integer.valueOf(p1).intValue() + Integer.valueOf(p2).intValue());
                }
                // Mixed units are not added
            }
        } catch (Exception e) {
            // Keep the original string
        }
        // p1 holds the sum only when both values had the same unit and parsed.
        return p1;
    }

    /**
     * Search upwards for the row, in which the position is not covered by a span.
     */
    private int findOccupiedRowUp(int[][][] oTmp, int irow, int icol, int row, int column, int iRowSpan, int nNewSpan, int nOldSpan) {
        // Entry [0] is -1 at placeholder positions. Walks up from the row above irow to the
        // nearest row whose entry is not -1, returning -1 if there is none.
        int irow2;
        for (irow2 = irow - 1; irow2 >= 0; irow2--) {
            int nColShift = 0;
            // Crossing into or out of the split cell's rows at or after column corrects the column
            // index by the difference between the old and new span.
            if (icol >= column) {
                // Moving from inside the span's rows to a row above it shifts by old minus new
                // span.
                if (irow >= row && irow < row + iRowSpan && irow2 < row) {
                    nColShift = nOldSpan - nNewSpan;
                } else if (irow >= row + iRowSpan && irow2 >= row && irow2 < row + iRowSpan) {
                    nColShift = nNewSpan - nOldSpan;
                }
            }

            // The first entry that is not a placeholder ends the search.
            if (oTmp[irow2][icol + nColShift][0] != -1) {
                break;
            }
        }

        return irow2;
    }

    /**
     * Return the smallest sum of shares exceeding nLimit over all other rows,
     * or -1.
     */
    private int findFreeRow(int[][][] oTmp, int nLimit, int irowSkip, int row, int column, int iRowSpan, int nNewSpan, int nOldSpan, int nRowCount, int nColCount) {

        // -1 until the first row not skipped has been summed.
        int nFig = -1;
        for (int irow = 0; irow < nRowCount; irow++) {
            // The row to compare with, and rows strictly inside the split cell's span, are
            // skipped.
            if (irow == irowSkip || (irow > row && irow < row + iRowSpan)) {
                continue;
            }
            // Sums shares from the left, stopping once the sum exceeds nLimit.
            int nTmpSum = 0;
            int icol = 0;
            while (icol < nColCount) {
                // A -2 entry (no cell at that position) with no original span makes the row
                // unusable (-1); a -1 placeholder without origin span is skipped.
                if (oTmp[irow][icol][0] <= -1 && oTmp[irow][icol][2] == 0) {
                    if (oTmp[irow][icol][0] != -2) {
                        icol++;
                        continue;
                    }
                    nTmpSum = -1;
                    break;
                }
                // Regular entries add their own share; covered positions add the share of the cell
                // covering them.
                if (oTmp[irow][icol][0] != -1) {
                    nTmpSum += oTmp[irow][icol][0];
                } else {
                    // Covered position: take the share of the covering cell
                    int irow2 = findOccupiedRowUp(oTmp, irow, icol, row, column, iRowSpan, nNewSpan, nOldSpan);
                    // Same column correction across the split cell's rows as in findOccupiedRowUp.
                    int nColPosTmp = 0;
                    if (icol >= column) {
                        if (irow >= row && irow < row + iRowSpan && irow2 < row) {
                            nColPosTmp += nOldSpan - nNewSpan;
                        } else if (irow >= row + iRowSpan && irow2 >= row && irow2 < row + iRowSpan) {
                            nColPosTmp += nNewSpan - nOldSpan;
                        }
                    }
                    nTmpSum += oTmp[irow2][icol + nColPosTmp][0];
                }
                // Once the running sum passes nLimit, that sum is the row's candidate boundary.
                if (nTmpSum > nLimit) {
                    break;
                }
                icol++;
            }
            // The first row seeds the result even when unusable; afterwards only usable rows can
            // lower it.
            if (nFig == -1) {
                nFig = nTmpSum;
            } else if (nTmpSum != -1) {
                nFig = (nFig > nTmpSum) ? nTmpSum : nFig;
            }
        }

        return nFig;
    }

    /**
     * Compute the new spans of the cells in the other rows ([1] of the matrix).
     */
    private void reserveSpanCells(int[][][] oTmp, Point start, int nParts, int nRows, int nCols, int iRowSpan, int iColSpan, int nChunkSum, int nChunkLimit) {

        // With a single row every new part simply gets span 1.
        if (nRows == 1) {
            for (int i = start.x; i < start.x + nParts; i++) {
                oTmp[0][i][1] = 1;
            }
            return;
        }
        // Entry [1] receives the new colspan of each cell in rows outside the split cell's span; 0
        // means unchanged.
        for (int irow = 0; irow < nRows; irow++) {
            int nTmpSum = 0;
            // Rows inside the split cell's span, except its first row, are skipped; splitColumns
            // fills them with placeholders.
            if (irow <= start.y || irow >= start.y + iRowSpan) {
                for (int icol = 0; icol < nCols; icol++) {
                    // Missing positions and placeholders without an original span add nothing;
                    // once the sum reaches the limit the row is done.
                    if (oTmp[irow][icol][0] <= -1 && oTmp[irow][icol][2] <= 0 || nTmpSum >= nChunkLimit || oTmp[irow][icol][0] == -2) {
                        if (nTmpSum >= nChunkLimit) {
                            break;
                        }
                    } else if (oTmp[irow][icol][0] == -1 && oTmp[irow][icol][2] > 0) {
                        // A placeholder at the origin column of a span adds the share of the
                        // covering cell.
                        int irowOrigin = findOccupiedRowUp(oTmp, irow, icol, start.y, start.x, iRowSpan, nParts, iColSpan);
                        int nOff = 0;
                        // Cells right of the split in the split row are shifted by the change in
                        // parts.
                        if (icol > start.x && irowOrigin == start.y) {
                            nOff += nParts - iColSpan;
                        }
                        nTmpSum += oTmp[irowOrigin][icol + nOff][0];
                    } else {
                        // A regular cell ending past nChunkSum crosses the split; its new span
                        // counts the boundaries other rows place within it.
                        int nFree = nTmpSum;
                        if (nTmpSum + oTmp[irow][icol][0] > nChunkSum) {
                            // Count the needed cuts
                            //
                            int nCuts = 0;
                            // Each call finds the next boundary past nFree; a cell spanning two
                            // new parts' boundaries gets two cuts.
                            while (nFree < nTmpSum + oTmp[irow][icol][0] && nFree != -1) {
                                nFree = findFreeRow(oTmp, nFree, irow, start.y, start.x, iRowSpan, nParts, iColSpan, nRows, nCols);
                                nCuts++;
                            }
                            // Cells ending before nChunkSum keep 0, so they are left unchanged.
                            oTmp[irow][icol][1] = nCuts;
                        }
                        // The running sum is the cell's right edge in share units.
                        nTmpSum += oTmp[irow][icol][0];
                    }
                }
            }
        }
    }

    /**
     * Split the cell at origin into nParts cells side by side.
     */
    public Edit splitColumns(Point origin, int nParts, int reserved) {

        // The matrix below is built from these counts and grid indexes.
        int nRows = getRowCount();
        int nCols = getColumnCount();
        // The whole table's rows, in document order.
        TableRow[] table = getRowsInRange(getStartOffset(), getLength());

        // The cell to split, addressed by column x and row y in the grid.
        TableCell tOrigin = table[origin.y].getCellAt(origin.x);
        int iColSpan = tOrigin.getColspan();
        int nColsOverhang;
        // The matrix is widened by whichever is larger, the old span or the number of parts.
        if (nParts < iColSpan) {
            nColsOverhang = nCols + iColSpan;
        } else {
            nColsOverhang = nCols + nParts;
        }

        // [0] = share of the width, [1] = new colspan, [2] = original colspan
        //
        int[][][] oTmp = new int[nRows][nColsOverhang][3];

        // Sum of shares of cells left of the origin in its row, i.e. the origin's left edge.
        int nChunkSum = 0;
        // Shares are integers that divide evenly: a new part gets iColSpan * nParts units and an
        // old column nParts * nParts units; for colspan 2 split into 3 an old column has 9 units,
        // the origin 18 and each part 6.
        int nSpanChunk = iColSpan * nParts;
        int nChunkAll = nSpanChunk * nParts / iColSpan;
        // The origin's width in units; reserveSpanCells gets its right edge as the limit.
        int nChunkTable = nSpanChunk * nParts;

        // Entry [0] is the share of width, [1] the new colspan, [2] the original colspan.
        for (int irow = 0; irow < nRows; irow++) {
            TableRow trow = getRow(irow);
            // In the origin's row the matrix lists the new parts in place of the origin; later
            // columns are read shifted.
            if (irow == origin.y) {
                // Width of the origin row after replacing the origin's span by nParts columns.
                for (int icol = 0; icol < nCols + nParts - iColSpan; icol++) {
                    int nCurrentRowColumns = trow.getCellCount();
                    // Left of the origin, cells keep their column index.
                    if (icol < origin.x) {
                        if (icol < nCurrentRowColumns) {
                            TableCell t = table[irow].getCellAt(icol);
                            // A regular cell's share is proportional to its colspan.
                            if (t.getMarkerType() == 0) {
                                oTmp[irow][icol][2] = t.getColspan();
                                oTmp[irow][icol][0] = nChunkAll * oTmp[irow][icol][2];
                                nChunkSum += oTmp[irow][icol][0];
                            } else {
                                // A placeholder marks -1; at its origin's own column it carries
                                // the origin's colspan.
                                oTmp[irow][icol][0] = -1;
                                if (t.getSpanOrigin() != null && t.getSpanOrigin().x == icol) {
                                    oTmp[irow][icol][2] = table[t.getSpanOrigin().y].getCellAt(t.getSpanOrigin().x).getColspan();
                                } else {
                                    oTmp[irow][icol][2] = 0;
                                }
                                nChunkSum += oTmp[irow][icol][2] * nChunkAll;
                            }
                        } else {
                            // Positions past the row's last entry are -2, meaning no cell at all.
                            oTmp[irow][icol][0] = -2;
                            oTmp[irow][icol][2] = 0;
                        }
                    } else if (icol >= origin.x && icol < origin.x + nParts) {
                        // Cells to create
                        //
                        oTmp[irow][icol][0] = nSpanChunk;
                        // Each new part spans one column and has the part share.
                        oTmp[irow][icol][2] = 1;
                    } else if (nCurrentRowColumns > icol - nParts + iColSpan) {
                        // Right of the new parts, the cell read is the original column at icol
                        // minus nParts plus iColSpan.
                        TableCell t = table[irow].getCellAt(icol - nParts + iColSpan);
                        if (t.getMarkerType() == 0) {
                            oTmp[irow][icol][2] = t.getColspan();
                            oTmp[irow][icol][0] = nChunkAll * oTmp[irow][icol][2];
                        } else {
                            // Placeholders to the right follow the same rule as on the left.
                            oTmp[irow][icol][0] = -1;
                            if (t.getSpanOrigin() != null && t.getSpanOrigin().x == icol - nParts + iColSpan) {
                                oTmp[irow][icol][2] = table[t.getSpanOrigin().y].getCellAt(t.getSpanOrigin().x).getColspan();
                            } else {
                                oTmp[irow][icol][2] = 0;
                            }
                        }
                    } else {
                        // Past the row's entries the position is marked missing.
                        oTmp[irow][icol][0] = -2;
                        oTmp[irow][icol][2] = 0;
                    }
                }
            } else {
                // Other rows map one to one onto matrix columns.
                int nLength = table[irow].getCellCount();
                for (int icol = 0; icol < nLength; icol++) {
                    TableCell t = table[irow].getCellAt(icol);
                    if (t.getMarkerType() == 0) {
                        oTmp[irow][icol][2] = t.getColspan();
                        oTmp[irow][icol][0] = nChunkAll * oTmp[irow][icol][2];
                    } else {
                        // A placeholder at its origin's column carries the origin's colspan; one
                        // without origin is marked missing.
                        oTmp[irow][icol][0] = -1;
                        if (t.getSpanOrigin() != null && t.getSpanOrigin().x == icol) {
                            oTmp[irow][icol][2] = table[t.getSpanOrigin().y].getCellAt(t.getSpanOrigin().x).getColspan();
                        } else {
                            oTmp[irow][icol][2] = 0;
                            // Placeholders without an origin are treated like missing positions.
                            if (t.getSpanOrigin() == null) {
                                oTmp[irow][icol][0] = -2;
                            }
                        }
                    }
                }
                // Positions past a short row are missing.
                for (int icol = nLength; icol < nCols; icol++) {
                    oTmp[irow][icol][0] = -2;
                    oTmp[irow][icol][2] = 0;
                }
            }
        }

        // Computes new colspans for cells of other rows that cross the new part boundaries.
        reserveSpanCells(oTmp, origin, nParts, nRows, nColsOverhang, tOrigin.getRowspan(), iColSpan, nChunkSum, nChunkSum + nChunkTable);

        Paragraph pCurrent = null;
        Vector vStored = new Vector();

        // The new cells' newlines are inserted at the origin's end.
        int nStart = tOrigin.getEndOffset();
        // nParts - 1 new cells, one character each.
        int nLengthOfChange = nParts - 1;

        // The origin's width and height are copied to every part, the width divided first.
        String width = tOrigin.getAttribute("width");
        String height = tOrigin.getAttribute("height");

        boolean bRecalcSize = false;
        int currentOriginW = 0;
        // Width divided by nParts: "50%" into 3 gives "16%" and "120" into 3 gives "40"; a
        // non-numeric width becomes null.
        if (width != null) {
            try {
                if (width.indexOf("%") != -1) {
                    bRecalcSize = true;
                    currentOriginW = Integer.parseInt(width.substring(0, width.length() - 1));
                    width = Integer.toString(currentOriginW / nParts) + "%";
                } else {
                    currentOriginW = Integer.parseInt(width);
                    width = Integer.toString(currentOriginW / nParts);
                }
            } catch (Exception e) {
                width = null;
            }
        }

        // Rowspan of the origin, which the new parts share.
        int lao = tOrigin.getRowspan();
        DocumentModel doc = (DocumentModel) editor;
        Hashtable hCssStyles = doc.styles.getCssStyles();
        Hashtable hLocalStyles = doc.styles.getLocalStyles();
        // One pass over all rows: the origin row gets new cells, its span rows get placeholders,
        // rows outside get widened spans.
        for (int irow = 0; irow < nRows; irow++) {
            // The origin's row: widen by creating cells and placeholders.
            if (irow == origin.y) {
                // Split current cell
                //
                TableCell tNextParagraph = null;
                // The row holding the origin.
                TableRow rChangeRow = table[irow];
                // Each new part's newline is inserted here and the offset advances past it.
                int nIndexFrom = rChangeRow.getCellAt(origin.x).getEndOffset();
                Paragraph pAfter = editor.getParagraph(nIndexFrom);
                // At the table end, a table starting right there may own the following paragraph;
                // otherwise a cell of this table does.
                if (nIndexFrom == getEndOffset()) {
                    HtmlTable oWrapper = editor.getTableStartingAt(nIndexFrom);
                    if (oWrapper != null) {
                        tNextParagraph = oWrapper.findCellAt(nIndexFrom);
                    }
                } else {
                    tNextParagraph = findCellAt(nIndexFrom);
                }

                // Remove spanned cells in row
                //
                int nOldColSpan = rChangeRow.getCellAt(origin.x).getColspan();
                // The origin's spans before splitting.
                int nRowSpan = rChangeRow.getCellAt(origin.x).getRowspan();

                // The origin's former column placeholders are removed in every row it spans.
                for (int k = 0; k < nRowSpan; k++) {
                    for (int i = 1; i < nOldColSpan; i++) {
                        table[irow + k].removeCell(origin.x + 1);
                    }
                }
                // The first span row gets the new cells; the others get placeholders.
                for (int k = 0; k < nRowSpan; k++) {
                    int nCell = 0;
                    if (k == 0) {
                        TableCell tOrigin2 = rChangeRow.getCellAt(origin.x);
                        // The origin becomes the first part, with its new colspan and divided
                        // width.
                        tOrigin2.setColspan(oTmp[irow][origin.x][1]);
                        tOrigin2.setRowspan(nRowSpan);
                        tOrigin2.setAttribute("width", width);

                        TreeNode2 tn3 = rChangeRow.getCellAt(origin.x).getElement();
                        StyledElement t = rChangeRow.getElement();
                        // One iteration per part; the first is the origin.
                        for (int part = 0; part < nParts; part++) {
                            int nColSpan = oTmp[irow][origin.x + part][1];

                            // Parts after the first get a new td with the origin's attributes
                            // except width and height.
                            if (part != 0) {
                                // Create repeat cells
                                //
                                StyledElement tn2 = new StyledElement("td");
                                // Width and height are the divided values.
                                TableCell tcell = new TableCell(width, height, tn2);
                                Enumeration e = tOrigin.getAttributeNames();
                                while (e.hasMoreElements()) {
                                    String key = (String) e.nextElement();
                                    if (!key.equals("width") && !key.equals("height")) {
                                        tcell.setAttribute(key, tOrigin.getAttribute(key));
                                    }
                                }
                                // The part's colspan comes from the matrix, and it keeps the
                                // origin's rowspan.
                                tcell.setColspan(nColSpan);
                                tcell.setRowspan(nRowSpan);
                                tcell.setIndex(tOrigin2.getIndex());

                                // A failure from insertAt is swallowed and the offset then stays
                                // where it was.
                                try {
                                    pCurrent = tcell.insertAt(nIndexFrom);
                                    vStored.addElement(pCurrent);
                                    nIndexFrom = pCurrent.getEndOffset();
                                } catch (Exception e2) {
                                }

                                // nCell keeps later parts behind the placeholders of wider earlier
                                // parts.
                                rChangeRow.insertCell(tcell, origin.x + part + nCell);
                                // Each new td goes right after the previous part's td.
                                t.insertBefore(tn2, tn3.nextSibling());
                                tn2.resolveStyles(hCssStyles, hLocalStyles, doc.editor);
                                tn3 = tn2;
                            }

                            // Add spanned cells, if necessary
                            //
                            if (nColSpan > 1) {
                                // A part spanning several columns is followed by placeholders for
                                // its extra columns.
                                for (int i = 1; i < nColSpan; i++) {
                                    TableCell tc = new TableCell(width, height);
                                    tc.setMarkerType(1);
                                    rChangeRow.insertCell(tc, origin.x + part + i + nCell);
                                }
                            }
                            // Extra columns taken by this part shift later insert positions.
                            nCell += nColSpan - 1;
                        }

                        // The following cell now owns the paragraph after the last new part.
                        if (tNextParagraph != null) {
                            tNextParagraph.removeContent(pAfter);
                            tNextParagraph.addContent(editor.getNextParagraph(pCurrent));
                        }
                    } else {
                        // Rows below within the origin's rowspan get a placeholder for every new
                        // position except the first.
                        for (int part = nParts - 1; part >= 0; part--) {
                            int nColSpan = oTmp[irow][origin.x + part][1];
                            for (int i = 0; i < nColSpan; i++) {
                                if (part != 0 || i != 0) {
                                    TableCell tc = new TableCell(width, height);
                                    tc.setMarkerType(1);
                                    // Placeholders are inserted right of the origin's column.
                                    table[irow + k].insertCell(tc, origin.x + 1);
                                }
                            }
                        }
                    }
                }

            } else if (irow < origin.y || irow >= origin.y + lao) {
                // Rows outside the origin's rows: cells crossing a new boundary get larger
                // colspans and extra placeholders. Walking backwards keeps unvisited indexes
                // valid.
                int icol = table[irow].getCellCount();
                // Backward through the cells
                //
                while (icol >= 0) {
                    // Skipped when nothing changes: no new span, and either no original span or a
                    // regular cell.
                    if (oTmp[irow][icol][1] == 0 && (oTmp[irow][icol][2] == 0 || oTmp[irow][icol][0] != -1)) {
                        icol--;
                        continue;
                    }
                    // A placeholder at an origin column defers to its covering cell's new span.
                    if (oTmp[irow][icol][0] == -1) {
                        int irowOrigin = findOccupiedRowUp(oTmp, irow, icol, origin.y, origin.x, lao, nParts, iColSpan);
                        int nOff = 0;
                        if (icol > origin.x && irowOrigin == origin.y) {
                            nOff += nParts - iColSpan;
                        }
                        // Nothing to add when the covering cell's span is unchanged.
                        if (oTmp[irowOrigin][icol + nOff][1] == 0) {
                            icol--;
                            continue;
                        }
                    }

                    int nColSpan2;
                    int nAdd;
                    // A regular cell takes its new colspan; nAdd is the increase.
                    if (oTmp[irow][icol][1] != 0) {
                        nColSpan2 = table[irow].getCellAt(icol).getColspan();
                        table[irow].getCellAt(icol).setColspan(oTmp[irow][icol][1]);
                        nAdd = oTmp[irow][icol][1] - nColSpan2;
                    } else {
                        // For a placeholder, the increase is the covering cell's new span minus
                        // the original span.
                        nColSpan2 = oTmp[irow][icol][2];
                        int irowOrigin = findOccupiedRowUp(oTmp, irow, icol, origin.y, origin.x, lao, nParts, iColSpan);
                        int nOff = 0;
                        if (icol > origin.x && irowOrigin == origin.y) {
                            nOff += nParts - iColSpan;
                        }
                        nAdd = oTmp[irowOrigin][icol + nOff][1] - nColSpan2;
                    }

                    // nAdd placeholders go after the cell's existing span: a cell at 2 growing
                    // from span 1 to 3 gets placeholders at 3 and 4.
                    for (int j = icol; j < icol + nAdd; j++) {
                        TableCell tc = new TableCell("", "");
                        tc.setMarkerType(1);
                        table[irow].insertCell(tc, j + nColSpan2);
                    }
                    icol--;
                }
            }
        }

        // Distribute the rest of the width division
        //
        if (width != null) {
            // Integer division can lose up to nParts - 1 units; the first parts get one more each.
            int nWidth2;
            if (bRecalcSize) {
                nWidth2 = Integer.parseInt(width.substring(0, width.length() - 1));
            } else {
                nWidth2 = Integer.parseInt(width);
            }

            // Example: 50% into 3 gives 16% each, 48 in total; d is 2, so the parts become 17%,
            // 17% and 16%.
            if (nWidth2 * nParts != currentOriginW) {
                int d = currentOriginW - nWidth2 * nParts;
                for (int i = 0; i < d; i++) {
                    if (bRecalcSize) {
                        table[origin.y].getCellAt(origin.x + i)
                                .setAttribute("width", Integer.toString(nWidth2 + 1) + "%");
                    } else {
                        table[origin.y].getCellAt(origin.x + i)
                                .setAttribute("width", Integer.toString(nWidth2 + 1));
                    }
                }
            }
        }

        // The paragraph after the last new part, whose start moved.
        Paragraph pICol = editor.getNextParagraph(pCurrent);
        vStored.addElement(pICol);

        // Placeholders are rebuilt from the new spans.
        removeMarkerCells();
        fillSpanGaps();

        // The table's end paragraph is reported when it differs from the one already added.
        if (pICol != editor.getParagraph(getEndOffset())) {
            vStored.addElement(editor.getParagraph(getEndOffset()));
        }

        Paragraph[] setUpdated = new Paragraph[vStored.size()];
        vStored.copyInto(setUpdated);

        // Offset is the origin's old end; length counts the new cells.
        return new Paragraph2(nStart, nLengthOfChange, null, setUpdated, this, Paragraph2.SPLIT_COLUMNS);
    }

    private int[] getEmptyCellIndexes(TableRow trow) {
        // Returns the indexes of the row's regular cells in ascending order: [regular,
        // placeholder, regular] gives {0, 2}.
        int nLength = trow.getCellCount();
        int[] index = new int[nLength];
        int n = 0;
        for (int icol=0; icol < nLength; icol++) {
            if (trow.getCellAt(icol).getMarkerType() == 0)
                index[n++] = icol;
        }
        int[] result = new int[n];
        // Trimmed to the number of regular cells found.
        System.arraycopy(index, 0, result, 0, n);
        return result;
    }

    /**
     * Used by splitRows on its transposed matrix, where the first index is a column.
     */
    private boolean isSpaceAvailable(int[][][] oTmp, int[] index, int irow,
                                     int nRows, int column, int nSpan) {
        boolean result = false;

        // Without indexes every row counts as available.
        if (index == null) return true;

        for (int i=0; i<index.length; i++) {
            // Only columns outside the origin's columns are checked.
            if (index[i] < column || index[i] >= column + nSpan) {
                int nSum;
                // Starts from the first row where the column has a nonzero new span.
                for (nSum = 0; oTmp[index[i]][nSum][1] == 0; nSum++) {}
                // Accumulates new rowspans down the column; true when a sum lands exactly on irow,
                // i.e. a cell of that column starts there. Spans 2 at row 0 and 1 at row 2 give
                // sums 2 and 3, so irow 2 is available.
                for (int icol = nSum; icol<nRows; icol++) {
                    if (oTmp[index[i]][icol][1] != 0) {
                        nSum += oTmp[index[i]][icol][1];
                        if (nSum == irow) {
                            result = true;
                            break;
                        }
                        // Passing irow means a cell spans across it.
                        if (nSum > irow) break;
                    }
                }
                if (result) return result;
            }
        }

        return result;
    }

    /**
     * Walks column icol of the transposed matrix from its first nonzero new span, summing spans
     * until reaching irow, and returns the matrix row whose span starts there. Spans 2 at row 0
     * and 1 at row 2 return 2 for irow 2.
     */
    private int findNextOccupiedRow(int[][][] oTmp, int icol, int irow) {
        int icol2 = 0;
        for (; oTmp[icol][icol2][1] == 0; icol2++) {}
        int nRow = icol2;
        // If the column runs out of spans first, the last nonzero entry's row is returned.
        while (nRow != irow) {
            nRow += oTmp[icol][icol2][1];
            int icolPrevious = icol2;
            icol2++;
            for (; icol2<oTmp[icol].length && oTmp[icol][icol2][1] == 0; icol2++) {}
            if (icol2 == oTmp[icol].length) {
                icol2 = icolPrevious;
                break;
            }
        }

        return icol2;
    }

    /**
     * True when summing the new rowspans of column icol from its first nonzero entry lands exactly
     * on irow, false when a span jumps past it; spans 2 at row 0 and 1 at row 2 give true for 2
     * and false for 1.
     */
    private boolean isSpanCompletedAt(int[][][] oTmp, int irow, int icol) {
        boolean result = true;

        int icol2 = 0;
        for (; oTmp[icol][icol2][1] == 0; icol2++) {}
        int nRow = icol2;
        // icol2 is the running row sum and nRow the matrix row read.
        while (icol2 != irow) {
            icol2 += oTmp[icol][nRow][1];
            if (icol2 > irow) {
                result = false;
                break;
            }
            nRow++;
            for (; oTmp[icol][nRow][1] == 0; nRow++) {}
        }

        return result;
    }

    /**
     * Split the cell at origin into nParts cells one below the other.
     */
    public Edit splitRows(Point origin, int nParts) {
        // Mirrors splitColumns on a transposed matrix: the first index is the column, the second
        // the row.
        int nRows = getRowCount();
        int nCols = getColumnCount();
        // The whole table's rows, in document order.
        TableRow[] table = getRowsInRange(getStartOffset(), getLength());

        // Cell counts per row; those of the origin's own rows are copied for building new rows.
        int[] nColCount = new int[nRows];
        TableCell tOrigin = table[origin.y].getCellAt(origin.x);
        int iRowSpan = tOrigin.getRowspan();
        int[] nSpanColCount = new int[iRowSpan];
        // Counts include placeholders.
        for (int irow = 0; irow < nRows; irow++) {
            nColCount[irow] = table[irow].getCellCount();
            if (irow >= origin.y && irow < origin.y + iRowSpan) {
                nSpanColCount[irow - origin.y] = nColCount[irow];
            }
        }

        // The matrix gets room for whichever is larger, the old rowspan or the number of parts.
        int tmpRows;
        if (nParts < iRowSpan) {
            tmpRows = nRows + iRowSpan;
        } else {
            tmpRows = nRows + nParts;
        }

        // Transposed matrix: [0] = share of the height, [1] = new rowspan,
        // [2] = original rowspan
        //
        int[][][] oTmp = new int[nCols][tmpRows][3];
        // Sum of shares above the origin in its column, i.e. the origin's top edge.
        int nChunkSum = 0;
        int nIndex = tOrigin.getIndex();
        // Shares divide evenly: a new part gets iRowSpan * nParts units and an old row nParts *
        // nParts units.
        int nSpanChunk = iRowSpan * nParts;
        int nChunkOfEntries = nSpanChunk * nParts / iRowSpan;
        // In the origin's column the parts replace the origin's rows; later rows are read shifted
        // by nParts - iRowSpan.
        for (int icol = 0; icol < nCols; icol++) {
            // Only the origin's column is remapped; other columns map one to one.
            if (icol == origin.x) {
                // Height of the origin column after replacing the origin's span by nParts rows.
                for (int irow = 0; irow < nRows + nParts - iRowSpan; irow++) {
                    // Above the origin, rows keep their index.
                    if (irow < origin.y) {
                        if (icol < nColCount[irow]) {
                            TableCell t = table[irow].getCellAt(icol);
                            if (t.getMarkerType() == 0) {
                                oTmp[icol][irow][2] = t.getRowspan();
                                oTmp[icol][irow][0] = nChunkOfEntries * oTmp[icol][irow][2];
                                nChunkSum += oTmp[icol][irow][0];
                            } else {
                                // A placeholder marks -1; in its origin's row it carries the
                                // origin's rowspan.
                                oTmp[icol][irow][0] = -1;
                                Point p = t.getSpanOrigin();
                                if (p != null && p.y == irow) {
                                    oTmp[icol][irow][2] = table[p.y].getCellAt(p.x).getRowspan();
                                } else if (p != null) {
                                    oTmp[icol][irow][2] = 0;
                                } else {
                                    // A placeholder without origin counts as a plain cell of one
                                    // row.
                                    oTmp[icol][irow][0] = nChunkOfEntries;
                                    oTmp[icol][irow][2] = 1;
                                }
                                nChunkSum += oTmp[icol][irow][2] * nChunkOfEntries;
                            }
                        } else {
                            // A missing position counts as a plain cell of one row here, unlike
                            // splitColumns.
                            oTmp[icol][irow][0] = nChunkOfEntries;
                            oTmp[icol][irow][2] = 1;
                            nChunkSum += nChunkOfEntries;
                        }
                    } else if (irow >= origin.y && irow < origin.y + nParts) {
                        // Cells to create
                        //
                        oTmp[icol][irow][0] = nSpanChunk;
                        // Each new part spans one row and has the part share.
                        oTmp[icol][irow][2] = 1;
                    } else if (icol < nColCount[irow - nParts + iRowSpan]) {
                        // Below the parts, the cell read is the original row at irow minus nParts
                        // plus iRowSpan.
                        TableCell t = table[irow - nParts + iRowSpan].getCellAt(icol);
                        if (t.getMarkerType() == 0) {
                            oTmp[icol][irow][2] = t.getRowspan();
                            oTmp[icol][irow][0] = nChunkOfEntries * oTmp[icol][irow][2];
                        } else {
                            oTmp[icol][irow][0] = -1;
                            Point p = t.getSpanOrigin();
                            if (p != null && p.y == irow - nParts + iRowSpan) {
                                oTmp[icol][irow][2] = table[p.y].getCellAt(p.x).getRowspan();
                            } else if (p != null) {
                                oTmp[icol][irow][2] = 0;
                            } else {
                                oTmp[icol][irow][0] = nChunkOfEntries;
                                oTmp[icol][irow][2] = 1;
                            }
                        }
                    } else {
                        // Missing positions below count as one-row cells.
                        oTmp[icol][irow][0] = nChunkOfEntries;
                        oTmp[icol][irow][2] = 1;
                    }
                }
            } else {
                // Other columns are read one to one.
                for (int irow = 0; irow < nRows; irow++) {
                    if (icol < nColCount[irow]) {
                        TableCell t = table[irow].getCellAt(icol);
                        if (t.getMarkerType() == 0) {
                            oTmp[icol][irow][2] = t.getRowspan();
                            oTmp[icol][irow][0] = nChunkOfEntries * oTmp[icol][irow][2];
                        } else {
                            oTmp[icol][irow][0] = -1;
                            Point p = t.getSpanOrigin();
                            if (p != null && p.y == irow) {
                                oTmp[icol][irow][2] = table[p.y].getCellAt(p.x).getRowspan();
                            } else if (p != null) {
                                oTmp[icol][irow][2] = 0;
                            } else {
                                // A placeholder without origin counts as a one-row cell.
                                oTmp[icol][irow][0] = nChunkOfEntries;
                                oTmp[icol][irow][2] = 1;
                            }
                        }
                    } else {
                        // Missing positions count as one-row cells.
                        oTmp[icol][irow][0] = nChunkOfEntries;
                        oTmp[icol][irow][2] = 1;
                    }
                }
            }
        }

        // The origin's bottom edge in share units, used as limit.
        int nChunkAll = nChunkSum + nSpanChunk * nParts;
        int iColSpan = tOrigin.getColspan();
        // The point and the span arguments are swapped because the matrix is transposed.
        reserveSpanCells(oTmp, new Point(origin.y, origin.x), nParts, nCols, tmpRows, iColSpan, iRowSpan, nChunkSum, nChunkAll);

        TableCell f = null;
        Paragraph pCurrent = null;
        Vector vStored = new Vector();
        Vector oCreatedCells = new Vector();
        // Width and height are copied to each new part; the height is divided first.
        String height = tOrigin.getAttribute("height");
        String width = tOrigin.getAttribute("width");
        // The origin's colspan as a string, parsed back for every new cell.
        String colSpan = Integer.toString(iColSpan);
        boolean bSpanRealign = false;
        int currentOriginH = 0;
        // Height divided by nParts and set on the origin at once: "90" into 3 gives "30"; a
        // non-numeric height becomes null.
        if (height != null) {
            try {
                if (height.indexOf("%") != -1) {
                    bSpanRealign = true;
                    currentOriginH = Integer.parseInt(height.substring(0, height.length() - 1));
                    height = Integer.toString(currentOriginH / nParts) + "%";
                } else {
                    currentOriginH = Integer.parseInt(height);
                    height = Integer.toString(currentOriginH / nParts);
                }
                tOrigin.setAttribute("height", height);
            } catch (Exception e) {
                height = null;
            }
        }
        // Once true, every later row is created as a new row.
        boolean bBeyondSpan = false;
        DocumentModel doc = (DocumentModel) editor;
        Hashtable hCssStyles = doc.styles.getCssStyles();
        Hashtable hLocalStyles = doc.styles.getLocalStyles();
        // Sum of the new rowspans of the parts: the number of row positions the split occupies.
        int nNewRows = 0;
        for (int irow = origin.y; irow < origin.y + nParts; irow++) {
            nNewRows += oTmp[origin.x][irow][1];
        }
        // Counts rows of the origin's original span already reused.
        int nSpanRow = 1;
        // Rows down to the origin's row only take new rowspans; later rows up to the end of the
        // split are reused or created.
        for (int irow = 0; irow < origin.y + nNewRows; irow++) {
            // Cells in and above the origin row take their new rowspans from the matrix.
            if (irow <= origin.y) {
                for (int icol = 0; icol < nCols; icol++) {
                    if (oTmp[icol][irow][1] != 0 && icol < nColCount[irow]) {
                        // Only entries with a new span and an existing cell are changed.
                        table[irow].getCellAt(icol).setRowspan(oTmp[icol][irow][1]);
                    }
                }
            } else {
                TableRow r1 = null;
                int[] col = null;
                // A row inside the original span is reused only while no regular cell in it lies
                // under the origin's columns.
                if (!bBeyondSpan) {
                    // Rows past the original span, or past the table, are created new.
                    if (nSpanRow < iRowSpan && irow < getRowCount()) {
                        // Row of the original span: does a cell cover the origin column?
                        r1 = getRow(irow);
                        // Indexes of the row's regular cells, also used for the space check and
                        // rowspan updates below.
                        col = getEmptyCellIndexes(r1);
                        for (int i = 0; i < col.length; i++) {
                            if (col[i] >= origin.x && col[i] < origin.x + iColSpan) {
                                bBeyondSpan = true;
                                break;
                            }
                        }
                    } else {
                        // Beyond the original span every remaining part needs a new row.
                        bBeyondSpan = true;
                    }
                }

                // The row is reused when some other column has a cell starting at this row.
                if (!bBeyondSpan && isSpaceAvailable(oTmp, col, irow, nRows, origin.x, iColSpan)) {
                    // Insert the new cell into the existing row
                    //
                    if (isSpanCompletedAt(oTmp, irow, origin.x)) {
                        // A new td for a part that starts at this row.
                        StyledElement newCol = new StyledElement("td");
                        TreeNode2 tn = null;
                        // Insert offset: the end of the nearest regular cell to the left, or the
                        // previous row's end when none.
                        int nCellChunk = getRow(irow - 1).getEndOffset();
                        // The nearest regular cell to the left also gives the DOM node the new td
                        // follows.
                        for (int counter = origin.x - 1; counter >= 0; counter--) {
                            TableCell left = r1.getCellAt(counter);
                            if (left.getMarkerType() == 0) {
                                nCellChunk = left.getEndOffset();
                                tn = left.getElement();
                                break;
                            }
                        }

                        // The paragraph at the insert offset, which the following cell drops
                        // later.
                        Paragraph p1 = editor.getParagraph(nCellChunk);
                        // At the table end the following cell is looked up in an outer table.
                        if (getEndOffset() != nCellChunk) {
                            f = findCellAt(nCellChunk);
                        } else {
                            HtmlTable oWrapper;
                            if ((oWrapper = editor.getTableContaining(nCellChunk)) != null) {
                                f = oWrapper.findCellAt(nCellChunk);
                            }
                        }
                        // The matrix row whose new span starts here gives the cell's rowspan.
                        int cellCount = findNextOccupiedRow(oTmp, origin.x, irow);
                        // The new cell copies the origin's attributes except width and height.
                        TableCell tc = new TableCell(width, height, newCol);
                        Enumeration e = tOrigin.getAttributeNames();
                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            if (!key.equals("width") && !key.equals("height")) {
                                tc.setAttribute(key, tOrigin.getAttribute(key));
                            }
                        }
                        // A non-numeric colspan string sets colspan 0, which setColspan stores
                        // without an attribute.
                        try {
                            tc.setColspan(Integer.parseInt(colSpan));
                        } catch (Exception ex) {
                            tc.setColspan(0);
                        }
                        tc.setRowspan(oTmp[origin.x][cellCount][1]);
                        tc.setIndex(nIndex);
                        // A failure from insertAt is swallowed; pCurrent then keeps its previous
                        // value.
                        try {
                            pCurrent = tc.insertAt(nCellChunk);
                            vStored.addElement(pCurrent);
                            if (vStored.indexOf(editor.getNextParagraph(pCurrent)) == -1) {
                                vStored.addElement(editor.getNextParagraph(pCurrent));
                            }
                        } catch (Exception ex) {
                        }

                        // The following cell now owns the paragraph after the new cell.
                        if (f != null) {
                            f.removeContent(p1);
                            f.addContent(editor.getNextParagraph(pCurrent));
                        }

                        // The entry at the origin column, a placeholder here, is replaced by the
                        // new cell.
                        r1.removeCell(origin.x);
                        r1.insertCell(tc, origin.x);
                        // No regular cell to the left: the td goes first in the row.
                        if (tn == null) {
                            r1.getElement().insertBefore(newCol, r1.getElement().firstChild());
                        } else {
                            r1.getElement().insertBefore(newCol, tn.nextSibling());
                        }

                        // Styled after it has been placed in the tr.
                        newCol.resolveStyles(hCssStyles, hLocalStyles, doc.editor);
                        oCreatedCells.addElement(tc);
                    }
                    // Regular cells of the reused row within the span row's original width take
                    // their new rowspans.
                    for (int i = 0; i < col.length; i++) {
                        // nSpanRow indexes the original span's rows.
                        if (col[i] < nSpanColCount[nSpanRow]) {
                            TableCell tcRow = r1.getCellAt(col[i]);
                            int cellCount = findNextOccupiedRow(oTmp, col[i], irow);
                            tcRow.setRowspan(oTmp[col[i]][cellCount][1]);
                        }
                    }
                    // The next reused row is the next row of the original span.
                    nSpanRow++;
                } else {
                    // Create a new row
                    //
                    StyledElement newCol = new StyledElement("tr");
                    // A new tr gets a single td, used only if a part starts in this row.
                    StyledElement newTd = new StyledElement("td");

                    // The new tr goes before the row currently at this index, or at the table's
                    // end.
                    TableRow tr = getRow(irow);
                    if (tr != null) {
                        element.insertBefore(newCol, tr.getElement());
                    } else {
                        element.appendChild((TreeNode2) newCol);
                    }
                    // The td is appended even when no part starts in this row.
                    newCol.appendChild((TreeNode2) newTd);
                    newCol.resolveStyles(hCssStyles, hLocalStyles, doc.editor);

                    // Built column by column, then inserted into the grid at irow.
                    TableRow newRow = new TableRow(newCol);

                    // Only the origin's column can hold a new part; other columns get
                    // placeholders.
                    for (int icol = 0; icol < nCols; icol++) {
                        TableCell tc;
                        if (icol == origin.x && isSpanCompletedAt(oTmp, irow, icol)) {
                            // The insert offset is the previous row's end.
                            int nCellChunk = getRow(irow - 1).getEndOffset();
                            Paragraph p1 = editor.getParagraph(nCellChunk);

                            if (getEndOffset() != nCellChunk) {
                                f = findCellAt(nCellChunk);
                            } else {
                                HtmlTable oWrapper;
                                if ((oWrapper = editor.getTableContaining(nCellChunk)) != null) {
                                    f = oWrapper.findCellAt(nCellChunk);
                                }
                            }

                            // Rowspan of the part that starts here.
                            int cellCount = findNextOccupiedRow(oTmp, icol, irow);
                            tc = new TableCell(width, height, newTd);
                            Enumeration e = tOrigin.getAttributeNames();
                            while (e.hasMoreElements()) {
                                String key = (String) e.nextElement();
                                if (!key.equals("width") && !key.equals("height")) {
                                    tc.setAttribute(key, tOrigin.getAttribute(key));
                                }
                            }
                            try {
                                tc.setColspan(Integer.parseInt(colSpan));
                            } catch (Exception ex) {
                                tc.setColspan(0);
                            }
                            tc.setRowspan(oTmp[icol][cellCount][1]);
                            tc.setIndex(nIndex);
                            try {
                                pCurrent = tc.insertAt(nCellChunk);
                                vStored.addElement(pCurrent);
                                if (vStored.indexOf(editor.getNextParagraph(pCurrent)) == -1) {
                                    vStored.addElement(editor.getNextParagraph(pCurrent));
                                }
                            } catch (Exception ex) {
                            }
                            if (f != null) {
                                f.removeContent(p1);
                                f.addContent(editor.getNextParagraph(pCurrent));
                            }
                            oCreatedCells.addElement(tc);
                            newTd.resolveStyles(hCssStyles, hLocalStyles, doc.editor);
                        } else {
                            // Columns beyond the width of the previous span row get no
                            // placeholder.
                            if (icol >= nSpanColCount[nSpanRow - 1]) {
                                continue;
                            }
                            // Placeholders without origin; fillSpanGaps rebuilds them below.
                            tc = new TableCell("", "");
                            tc.setMarkerType(1);
                        }
                        newRow.addCell(tc);
                    }
                    // Inserted at irow, before the row that held this index.
                    addRow(newRow, irow);
                }
            }
        }

        // Distribute the rest of the height division
        //
        if (height != null) {
            // Same remainder distribution as in splitColumns: "100" into 3 gives 33, and the first
            // part becomes 34.
            int nHeight2;
            if (bSpanRealign) {
                nHeight2 = Integer.parseInt(height.substring(0, height.length() - 1));
            } else {
                nHeight2 = Integer.parseInt(height);
            }
            // Only when the division lost units.
            if (nHeight2 * nParts != currentOriginH) {
                // Rows are read again, since the split added rows.
                TableRow[] newTable = getRowsInRange(getStartOffset(), getLength());
                int d = currentOriginH - nHeight2 * nParts;
                for (int i = 0; i < d; i++) {
                    if (bSpanRealign) {
                        newTable[origin.y + i].getCellAt(origin.x)
                                .setAttribute("height", Integer.toString(nHeight2 + 1) + "%");
                    } else {
                        newTable[origin.y + i].getCellAt(origin.x)
                                .setAttribute("height", Integer.toString(nHeight2 + 1));
                    }
                }
            }
        }

        // The paragraph after the last new cell is reported once.
        Paragraph pICol = editor.getNextParagraph(pCurrent);
        if (vStored.indexOf(pICol) == -1) {
            vStored.addElement(pICol);
        }

        // The Edit covers the whole table as it is after the split.
        int nStart = getStartOffset();
        int nLength = getLength();
        // Placeholders are rebuilt from the new spans.
        removeMarkerCells();
        fillSpanGaps();

        // The table's end paragraph is reported when it differs from the one already added.
        if (pICol != editor.getParagraph(getEndOffset())) {
            Paragraph pEnd = editor.getParagraph(getEndOffset());
            if (vStored.indexOf(pEnd) == -1) {
                vStored.addElement(pEnd);
            }
        }

        Paragraph[] pc = new Paragraph[vStored.size()];
        vStored.copyInto(pc);
        TableCell[] tc = new TableCell[oCreatedCells.size()];
        oCreatedCells.copyInto(tc);

        return new Paragraph2(nStart, nLength, tc, pc, this, Paragraph2.SPLIT_ROWS);
    }

    public boolean isRowEnd(int n) {
        // The table's end offset counts as a row end even though containsOffset excludes it.
        if (getEndOffset() == n) {
            return true;
        }

        // Offsets outside the table are never row ends.
        if (!containsOffset(n)) {
            return false;
        }

        // True when any row ends exactly at n.
        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            if (((TableRow) e.nextElement()).getEndOffset() == n) {
                return true;
            }
        }

        return false;
    }

    public boolean isCellEnd(int n) {
        // Offsets outside the table are never cell ends.
        if (!containsOffset(n)) {
            return false;
        }
        // A cell's last character is its newline, one before its end offset.
        return n == findCellAt(n).getEndOffset() - 1;
    }

    public TableRow createRow() {
        // The new row has no element, so its attribute methods cannot be used until bindElement.
        TableRow tr = new TableRow();
        addRow(tr);
        return tr;
    }

    public TableBounds getTableBounds() {
        // Start and end offsets of the table, every row and every regular cell, kept for quick
        // boundary tests.
        TableBounds tb = new TableBounds();
        tb.setStart(getStartOffset());
        tb.setEnd(getEndOffset());

        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            TableRow tr = (TableRow) e.nextElement();
            tb.addRowStart(tr.getStartOffset());
            tb.addRowEnd(tr.getEndOffset());

            Enumeration e2 = tr.cells.elements();
            while (e2.hasMoreElements()) {
                TableCell tc = (TableCell) e2.nextElement();
                // Placeholders have no text of their own, so only regular cells give column
                // bounds.
                if (tc.getMarkerType() == 0) {
                    tb.addColumnStart(tc.getStartOffset());
                    tb.addColumnEnd(tc.getEndOffset());
                }
            }
        }
        return tb;
    }

    /**
     * Remove the single space in cells, whose content is a space and a line
     * break. Done only once per table.
     *
     * @return the negative number of removed chars
     */
    public int trimCellSpaces(boolean bFull) {

        // Counts removed characters downward from 0.
        int nSpalten = 0;

        // After the first call, or for a table made by insertRowAt, nothing is done and 0 is
        // returned.
        if (laidOut) return nSpalten;

        Enumeration e = rows.elements();
        // With bFull true no cell is trimmed, but spans are still filled and the table is marked
        // laid out.
        while (!bFull && e.hasMoreElements()) {
            Enumeration e2 = ((TableRow) e.nextElement()).cells.elements();

            while (e2.hasMoreElements()) {
                TableCell tc = (TableCell) e2.nextElement();
                // Placeholders have no characters.
                if (tc.getMarkerType() == 1) continue;
                // Offsets are read fresh for each cell, so they already reflect earlier removals.
                int offset = tc.getStartOffset();
                BaseElement f = editor.getCharAt(offset);
                CharType type = f.getCharType();
                // A cell of length 2 holds one character and its newline; a space or no-break
                // space with the matching char type is removed. Three such cells return -3.
                if (tc.getLength() == 2 && (f.getChar() == ' ' || f.getChar() == '\u00A0') && (type == CharType.SPACE || type == CharType.NON_BREAKING)) {
                    // The element is released before it leaves the character list, and the layout
                    // shrinks by one.
                    f.release();
                    ((DocumentModel) editor).elements.remove(offset);
                    paragraphs.shrink(offset, 1);
                    nSpalten--;
                }
            }
        }
        // Placeholders for spans are created here whether or not any space was removed.
        fillSpanGaps();

        // Later calls return at once.
        laidOut = true;
        return nSpalten;
    }

    /**
     * Insert placeholder cells for all positions covered by row or column
     * spans. A row span reaching beyond the last row is cut. Empty columns
     * are removed afterwards.
     */
    void fillSpanGaps() {
        // The row count is read once; the loops never add rows.
        int rows = this.rows.size();
        int cols = getColumnCount();
        // The column count is re-read after each column, since inserting placeholders can widen
        // rows.
        for (int colIndex = 0; colIndex < cols; cols = getColumnCount(), colIndex++) {
            for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
                TableRow tr = getRow(rowIndex);
                // Rows shorter than the column are skipped.
                if (tr.cells.size() <= colIndex) continue;
                TableCell tc = tr.getCellAt(colIndex);

                // Placeholders cannot be span origins.
                if (tc.getMarkerType() == 1) continue;
                int cSpan = tc.getColspan();
                int rSpan = tc.getRowspan();
                // Only spanning cells create placeholders.
                if (rSpan > 1 || cSpan > 1) {
                    // A span reaching past the last row is cut: with 4 rows, a rowspan 3 cell in
                    // row 2 gets rowspan 2.
                    if (rows <= (rowIndex + rSpan - 1)) {
                        tc.setRowspan(rows - rowIndex);
                        rSpan = rows - rowIndex;
                    }
                    // Visits each covered row of the rectangle.
                    for (int r = rowIndex; r < rowIndex + rSpan && r < rows; r++) {
                        TableRow tr2;
                        int c;
                        try {
                            tr2 = getRow(r);
                            c = colIndex;
                        } catch (Exception ex) {
                            continue;
                        }
                        // Each covered position gets a new placeholder inserted, shifting later
                        // entries right, so the grid must not already hold placeholders there, as
                        // after removeMarkerCells. A 2x2 span at (0,0) turns rows [A,B] and [C]
                        // into [A,P,B] and [P,P,C].
                        for (; c < colIndex + cSpan; c++) {
                            // The origin position itself stays the regular cell.
                            if (r == rowIndex && c == colIndex) continue;

                            // Points to the origin as (column, row).
                            TableCell tc2 = new TableCell(null, null);
                            tc2.setMarkerType(1);
                            tc2.setSpanOrigin(colIndex, rowIndex);
                            // fill up missing positions
                            for (int i=tr2.getCellCount(); i<c; i++) {
                                // A row too short to reach the column is padded with origin-less
                                // placeholders first.
                                TableCell filler = new TableCell(null, null);
                                filler.setMarkerType(1);
                                tr2.insertCell(filler, i);
                            }
                            // Inserted at the covered column, after any padding.
                            tr2.insertCell(tc2, c);
                        }
                    }
                }
            }
        }
        // Filling can leave columns without regular cells; those are removed through removeColumn.
        removeEmptyColumns();
    }

    /**
     * Remove all placeholder cells from all rows.
     */
    void removeMarkerCells() {
        // Each row is walked backwards so removals don't shift unvisited indexes.
        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            TableRow tr = (TableRow) e.nextElement();
            // Only placeholders are removed; regular cells and their order stay.
            for (int k=tr.getCellCount()-1; k>=0; k--) {
                if (tr.getCellAt(k).getMarkerType() == 1) {
                    tr.cells.removeElementAt(k);
                }
            }
        }
    }

    /**
     * Return true, if the row contains no regular cell.
     */
    boolean isRowEmpty(int nRow) {
        // An index past the last row counts as not empty.
        if (getRowCount() <= nRow) return false;

        TableRow tr = getRow(nRow);
        int nCols = tr.getCellCount();
        // One regular cell makes the row non-empty.
        for (int i=0; i<nCols; i++) {
            if (tr.getCellAt(i).getMarkerType() == 0) return false;
        }
        return true;
    }

    /**
     * Return true, if the column contains no regular cell.
     */
    boolean isColumnEmpty(int nCol) {
        // Rows too short to reach the column count as empty there.
        int nRows = getRowCount();
        for (int i=0; i<nRows; i++) {
            TableRow tr = getRow(i);
            // One regular cell in the column makes it non-empty.
            if (tr.cells.size() > nCol && tr.getCellAt(nCol).getMarkerType() == 0) return false;
        }
        return true;
    }

    /**
     * Remove all empty columns, starting with the first one.
     */
    void removeEmptyColumns() {
        // The count is lowered as columns are removed, keeping the loop within the table.
        int nCols = getColumnCount();
        for (int i=0; i<nCols; i++) {
            // removeColumn shifts later columns left, so the same index is checked again.
            if (isColumnEmpty(i)) {
                removeColumn(i);
                i--;
                nCols--;
            }
        }
    }

    /**
     * Remove all empty rows, starting with the first one.
     */
    void removeEmptyRows() {
        // The count is lowered as rows are removed.
        int nRows = getRowCount();
        for (int i=0; i<nRows; i++) {
            // removeRow shifts later rows up, so the same index is checked again.
            if (isRowEmpty(i)) {
                removeRow(i);
                i--;
                nRows--;
            }
        }
    }

    /**
     * "150%" gives 100 and "150" gives 150; a non-numeric value throws NumberFormatException.
     */
    int parseSize(String sWidth) throws Exception {
        String w = new String(sWidth);
        boolean bPx = false;
        // A trailing percent sign is stripped and marks the value for the cap.
        if (sWidth.endsWith("%")) {
            w = new String(sWidth.substring(0, sWidth.lastIndexOf("%")));
            bPx = true;
        }
        int nWidth = Integer.parseInt(w);
        // Only percent values are capped at 100.
        if (bPx && nWidth > 100) nWidth = 100;
        return nWidth;
    }

    /**
     * Needs a non-null string.
     */
    boolean isPercent(String str) {
        return str.endsWith("%");
    }

    /**
     * Binds the table node and copies the style's width, border, spacing and padding into its
     * attributes; colors are written only when the style has one.
     */
    public void bindElement(StyledElement e) {
        element = e;
        e.getAttributes().put("width", style.getWidth());
        e.getAttributes().put("border", style.getBorder());
        e.getAttributes().put("cellspacing", style.getCellSpacing());
        e.getAttributes().put("cellpadding", style.getCellPadding());

        // A null color leaves any existing attribute in place.
        if (style.getBackgroundColor() != null) {
            e.getAttributes().put("bgcolor", style.getBackgroundColor());
        }
        if (style.getBorderColor() != null) {
            e.getAttributes().put("bordercolor", style.getBorderColor());
        }
    }

    public StyledElement getElement() {
        return element;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getDepth() {
        return depth;
    }

    public void setIdentifier(String ident) {
        identifier = ident;
    }

    public void setDepth(int dep) {
        depth = dep;
    }

    public void clearPendingText() {
        pendingText = null;
    }

    public void appendPendingText(String text) {
        // The buffer is created on the first append and kept until clearPendingText.
        if (pendingText == null)
            pendingText = new StringBuffer();

        pendingText.append(text);
    }

    /**
     * Null when nothing has been appended since the last clear.
     */
    public String getPendingText() {
        if (pendingText != null) {
            return pendingText.toString();
        }
        return null;
    }

    // Inner classes
    //

    // Vertical alignment
    //
    public static class VerticalAlign {
        /**
         * The value string is kept private; the three constants are compared by identity.
         */
        private String value = null;
        /**
         * Returned by TableCell and TableRow getVerticalAlign; MIDDLE is also the default.
         */
        public static final VerticalAlign TOP = new VerticalAlign("top");
        public static final VerticalAlign MIDDLE = new VerticalAlign("middle");
        public static final VerticalAlign BOTTOM = new VerticalAlign("bottom");

        private VerticalAlign(String s) {
            value = s;
        }
    }

    /**
     * <i>TableBounds</i> holds the start and end offsets of the table,
     * its rows and its cells.
     */
    public class TableBounds {

        /**
         * Integer values of offsets, compared with equals by the is methods.
         */
        private Vector rowStarts = null;
        private Vector rowEnds = null;
        private Vector columnStarts = null;
        private Vector columnEnds = null;
        /**
         * Offsets of the table's first and last position, set by getTableBounds.
         */
        int tableStart = 0;
        int tableEnd = 0;

        public TableBounds() {
            rowStarts = new Vector();
            rowEnds = new Vector();
            columnStarts = new Vector();
            columnEnds = new Vector();
        }

        protected void setStart(int top) {
            tableStart = top;
        }

        protected void setEnd(int bottom) {
            tableEnd = bottom;
        }

        protected void addRowStart(int top) {
            // Boxed offsets, so contains finds them by value.
            rowStarts.addElement(new Integer(top));
        }

        protected void addRowEnd(int bottom) {
            rowEnds.addElement(new Integer(bottom));
        }

        protected void addColumnStart(int left) {
            columnStarts.addElement(new Integer(left));
        }

        protected void addColumnEnd(int right) {
            columnEnds.addElement(new Integer(right));
        }

        public boolean isStart(int nPos) {
            // Exact offset comparisons, no range checks.
            return tableStart == nPos;
        }

        public boolean isEnd(int nPos) {
            return tableEnd == nPos;
        }

        public boolean isRowStart(int nPos) {
            return rowStarts.contains(new Integer(nPos));
        }

        public boolean isRowEnd(int nPos) {
            return rowEnds.contains(new Integer(nPos));
        }

        public boolean isColumnStart(int nPos) {
            return columnStarts.contains(new Integer(nPos));
        }

        public boolean isColumnEnd(int nPos) {
            return columnEnds.contains(new Integer(nPos));
        }
    }

    /**
     * <i>TableCell</i> class represents information about a table cell.
     */
    public class TableCell {
        /**
         * -1 means not yet cached; setAttribute of width and clearAttributes reset both caches.
         */
        private int cachedWidthValue = -1;
        private int cachedWidthType = -1;
        /**
         * The td node; null for placeholders and for cells not yet bound.
         */
        StyledElement element = null;
        /**
         * Paragraphs of the cell in document order, or nested tables once addNestedTable was
         * called.
         */
        Vector content = null;

        // 0 = regular cell, 1 = placeholder for a position covered by a span
        private int markerType;
        /**
         * Column and row grid indexes of the cell whose span covers this placeholder; null for
         * origin-less placeholders and regular cells.
         */
        private Point spanOrigin = null;

        /**
         * 1 makes setAttribute check attributes against th instead of td.
         */
        private int index = 0;

        /**
         * Span values used only while the cell has no element; -1 means unset.
         */
        int colspanValue = -1;
        int rowspanValue = -1;
        /**
         * Returned by getVerticalAlign while the cell has no element.
         */
        VerticalAlign valign = VerticalAlign.MIDDLE;
        /**
         * Width and height kept for cells without an element and copied into the td by
         * bindElement.
         */
        private String width = null;
        private String height = null;
        /**
         * Last color set through setBackground.
         */
        Color background = null;

        /**
         * Constructor.
         *
         * @param width  the absolute or relative width of the cell
         * @param height  the absolute or relative height of the cell
         */
        public TableCell(String width, String height) {
            // Creates an unbound cell, as used for placeholders.
            this(width, height, null);
        }

        /**
         * Binds the td right away and uses index 0, so the cell is a regular td cell.
         */
        public TableCell(String width, String height, StyledElement e) {
            this(width, height, 0, e);
        }

        /**
         * An unbound cell with an explicit index.
         */
        public TableCell(String width, String height, int index) {
            this(width, height, index, null);
        }

        /**
         * Every constructor ends here; the cell starts as a regular cell with no content.
         */
        public TableCell(String width, String height, int index, StyledElement e) {
            // setWidth and setHeight write into the element's attributes when one is given.
            content = new Vector();
            element = e;
            setWidth(width);
            setHeight(height);
            markerType = 0;
            this.index = index;
        }

        /**
         * Insert a crlf char at position <i>nPos</i> and create the paragraph
         * of this cell.
         *
         * @param nPos  position, where the new char will be inserted
         *
         * @return new <i>Paragraph</i> object contained in this cell
         */
        public Paragraph insertAt(int nPos) throws Exception {
            ((DocumentModel) HtmlTable.this.editor).elements.insert(nPos, new BaseElement('\n', element));
            // The layout is expanded for the inserted newline before it is split.
            paragraphs.expand(nPos, 1);

            // Re-construct all paragraphs pointing to this mark
            //
            paragraphs.splitAt(nPos+1, paragraphs.findParagraph(nPos), HtmlTable.this.editor, false);
            // The paragraph that now starts at nPos, ending with the new newline.
            Paragraph p = paragraphs.findParagraph(nPos);

            // The split must leave nPos as a paragraph start; the character has already been
            // inserted when this throws.
            if (p.getStartOffset() != nPos) throw new Exception("nPos must be in start position of paragraph");

            // setParagraph is called at nPos with the document's default paragraph before this one
            // is claimed.
            paragraphs.setParagraph(nPos, HtmlTable.this.editor.getDefaultParagraph());

            // The new paragraph is added, bound to the td and marked type 6.
            addContent(p);

            // Cell paragraphs are bound to the td element itself.
            p.setElement(element);
            p.setType((byte) 6);
            return p;
        }

        /**
         * Puts the nested table into the content and switches every cell of this table to
         * unordered content.
         */
        public void addNestedTable(HtmlTable table) {
            content.addElement(table);
            hasNestedTable = true;
        }

        /**
         * Add a content paragraph in offset order.
         *
         * @return true, if the content was added<br>
         *         false, if it was already there or doesn't fit
         */
        public boolean addContent(Paragraph p) {
            // While the content is empty, or once a nested table exists, paragraphs are appended
            // without checks.
            if (hasNestedTable || content.isEmpty()) {
                content.addElement(p);
                return true;
            }
            // A paragraph already present is rejected.
            if (content.contains(p)) return false;
            // p goes before the paragraph it ends at, or after the last one if it starts at the
            // last one's end; with content [10,15) and [15,20), p [5,10) goes first, p [20,25)
            // last, and p [30,35) is rejected.
            int nPos = p.getStartOffset();
            int nEnd = p.getEndOffset();
            int nPrevEnd = 0;
            int index = 0;
            boolean done = false;
            Enumeration e = content.elements();
            while (e.hasMoreElements()) {
                Paragraph _p = (Paragraph) e.nextElement();
                int _nPos = _p.getStartOffset();
                nPrevEnd = _p.getEndOffset();
                // Inserted before the first paragraph p ends at.
                if (nEnd == _nPos) {
                    content.insertElementAt(p, index);
                    done = true;
                    break;
                }
                index++;
            }
            // nPrevEnd holds the last paragraph's end after the loop.
            if (!done && nPrevEnd == nPos) {
                content.addElement(p);
                done = true;
            }
            // False when p fits neither before nor after.
            return done;
        }

        /**
         * Removes by equality; false when p was not present.
         */
        public boolean removeContent(Paragraph p) {
            return content.removeElement(p);
        }

        public int getContentCount() {
            return content.size();
        }

        /**
         * Throws NoSuchElementException on an empty cell, as do the offset methods built on it.
         */
        public Paragraph getFirstContent() throws NoSuchElementException {
            return (Paragraph) content.firstElement();
        }

        public Paragraph getLastContent() throws NoSuchElementException {
            return (Paragraph) content.lastElement();
        }

        public Paragraph getContent(int n) throws ArrayIndexOutOfBoundsException {
            return (Paragraph) content.elementAt(n);
        }

        public HtmlTable getNestedTable(int n) {
            return null;
        }

        /**
         * Return the start offset of the cell in the document.
         */
        public int getStartOffset() {
            Object o;
            // A nested table at the start of the content supplies the start offset.
            if (hasNestedTable && (o=content.firstElement()) instanceof HtmlTable)
                return ((HtmlTable) o).getStartOffset();
            return getFirstContent().getStartOffset();
        }

        /**
         * Return the end offset of the last paragraph of the cell.
         */
        public int getEndOffset() {
            // A nested table at the end of the content supplies the end offset.
            Object o;
            if (hasNestedTable &&
                    (o=content.lastElement()) instanceof HtmlTable) {
                return ((HtmlTable) o).getEndOffset();
            }
            return getLastContent().getEndOffset();
        }

        /**
         * Includes the cell's final newline.
         */
        public int getLength() {
            return getEndOffset() - getStartOffset();
        }

        public boolean containsOffset(int nOffset) {
            return (getStartOffset() <= nOffset && getEndOffset() > nOffset);
        }

        public String getWidth() {
            // An unbound cell returns its stored width, possibly null; a bound cell returns the
            // attribute or FULL_WIDTH.
            if (element == null) {
                return width;
            }
            String w = getAttribute("width");
            return (w != null) ? w : FULL_WIDTH;
        }

        /**
         * Written both to the element, when bound, and to the field read by getWidthType and
         * parseWidthValue.
         */
        public void setWidth(String width) {
            if (element != null) element.getAttributes().put("width", width);
            this.width = width;
        }

        /**
         * An unbound cell returns its stored height; a bound one returns the attribute or
         * DEFAULT_HEIGHT.
         */
        public String getHeight() {
            if (element == null) {
                return height;
            }
            String h = getAttribute("height");
            return (h != null) ? h : DEFAULT_HEIGHT;
        }

        /**
         * Written both to the element, when bound, and to the field.
         */
        public void setHeight(String height) {
            if (element != null) element.getAttributes().put("height", height);
            this.height = height;
        }

        /**
         * Writes the bgcolor attribute, or a null value when the color is null; the cell must be
         * bound.
         */
        public void setBackground(Color color) {
            if (color != null) element.getAttributes().put("bgcolor", ColorUtil.formatColor(color));
            else element.getAttributes().put("bgcolor", null);
            background = color;
        }

        /**
         * Return the background color of the cell, or of its row if the
         * cell has none.
         */
        public Color getBackgroundColor() {
            try {
                // Lookup order: style background-color, style background, the bgcolor attribute,
                // then the row's background; any exception yields null.
                String bgColor = getElement().getStyle().getProperty("background-color");
                if (bgColor == null) {
                    bgColor = getElement().getStyle().getProperty("background");
                    if (bgColor == null) {
                        bgColor = getElement().getAttributes().get("bgcolor");
                        if (bgColor == null) {
                            // A cell with no color of its own shows its row's color.
                            return getRowOf(this).getBackgroundColor();
                        }
                    }
                }
                return ColorUtil.parseColor(bgColor);
            } catch (Exception e) {
                return null;
            }
        }

        public int getRowspan() {
            // Unbound cells return the stored span, or 1 when unset.
            if (element == null) {
                if (rowspanValue == -1) {
                    return 1;
                }
                if (element == null) {
                    return rowspanValue;
                }
            }

            // Bound cells parse the attribute; a missing, non-numeric or non-positive value gives
            // 1, so "0" reads as 1.
            String rowspan = getAttribute("rowspan");
            int result = 1;
            try {
                result = Integer.parseInt(rowspan);
                result = (result > 0) ? result : 1;
            } catch (Exception e) {
                // Nothing to do here
            }
            return result;
        }

        public void setRowspan(int rowspan) {
            // The value is always stored; bound cells also write the attribute.
            rowspanValue = rowspan;

            if (element == null) return;

            String value = "" + rowspan;
            // Spans of 1 or less are written as null, so the attribute never holds "1".
            if (rowspan <= 1) value = null;
            try {
                element.getAttributes().put("rowspan", value);
            } catch (Exception e) {
                // Nothing to do here
            }
        }

        /**
         * Same rules as getRowspan, for the colspan attribute.
         */
        public int getColspan() {
            if (element == null) {
                if (colspanValue == -1) {
                    return 1;
                }
                if (element == null) {
                    return colspanValue;
                }
            }

            String colspan = getAttribute("colspan");
            int result = 1;
            try {
                result = Integer.parseInt(colspan);
                result = (result > 0) ? result : 1;
            } catch (Exception e) {
                // Nothing to do here
            }
            return result;
        }

        /**
         * Same storage rules as setRowspan; spans of 1 or less become null.
         */
        public void setColspan(int colspan) {
            colspanValue = colspan;

            if (element == null) return;

            String value = "" + colspan;
            if (colspan <= 1) value = null;
            try {
                element.getAttributes().put("colspan", value);
            } catch (Exception e) {
                // Nothing to do here
            }
        }

        /**
         * Maps valign: missing reads the row's alignment, "middle" and unknown values give MIDDLE,
         * "bottom" BOTTOM, "top" and "baseline" TOP.
         */
        public VerticalAlign getVerticalAlign() {
            // An unbound cell returns its field, MIDDLE unless changed.
            if (element == null) {
                return valign;
            }
            String valign = getAttribute("valign");
            if (valign == null) return getRowOf(this).getVerticalAlign();
            if (valign.equals("middle")) return VerticalAlign.MIDDLE;
            if (valign.equals("bottom")) return VerticalAlign.BOTTOM;
            if (!valign.equals("top") && !valign.equals("baseline")) return VerticalAlign.MIDDLE;
            return VerticalAlign.TOP;
        }

        public void setMarkerType(int n) {
            markerType = n;
        }

        /**
         * Return the span origin of a placeholder cell or <i>null</i>.
         */
        public Point getSpanOrigin() {
            return spanOrigin;
        }

        /**
         * Reuses the existing Point, so anyone holding the object from getSpanOrigin sees the
         * change.
         */
        public void setSpanOrigin(int column, int row) {
            if (spanOrigin == null) {
                spanOrigin = new Point();
            }
            spanOrigin.x = column;
            spanOrigin.y = row;
        }

        public int getMarkerType() {
            return markerType;
        }

        /**
         * Return the index of the cell; 1 marks a header cell.
         */
        public int getIndex() {
            // setAttribute and duplicateRow read it; 1 means th.
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * Binds the td and copies the stored width and height into its attributes.
         */
        public void bindElement(StyledElement e) {
            element = e;
            e.getAttributes().put("width", width);
            e.getAttributes().put("height", height);
        }

        public StyledElement getElement() {
            return element;
        }

        public void setAttribute(String name, String value) {
            // Names not allowed for td, or th when index is 1, are printed to standard output and
            // dropped.
            String tag = "td";
            if (getIndex() == 1) tag = "th";
            if (!editor.getAllowedAttributes(tag).contains(name)) {
                System.out.println(name + " attribute is not allowed for " + tag + " element");
                return;
            }
            // Unbound cells store only a width, in the field.
            if (element != null) element.getAttributes().put(name, value);
            // A new width clears both caches so getWidthType and parseWidthValue read it again.
            if (name.equals("width")) {
                cachedWidthType = -1;
                cachedWidthValue = -1;
                width = value;
            }
        }

        /**
         * Return the attribute with the given name. For a placeholder cell
         * the attribute of the span origin is returned.
         */
        public String getAttribute(String name) {
            // A regular cell reads its own element, so it must be bound.
            if (markerType == 0) {
                return element.getAttributes().get(name);
            }
            // A placeholder reads its span origin's attribute, so it needs an origin; grid indexes
            // are resolved through the outer table.
            return getRow(spanOrigin.y).getCellAt(spanOrigin.x).getAttribute(name);
        }

        /**
         * Same delegation as getAttribute: placeholders list their origin's names.
         */
        public Enumeration getAttributeNames() {
            if (markerType == 0) {
                return element.getAttributes().keys();
            }
            return getRow(spanOrigin.y).getCellAt(spanOrigin.x).getAttributeNames();
        }

        /**
         * Clears the element's attributes when bound, and always the width and its caches; height
         * stays.
         */
        public void clearAttributes() {
            if (element != null) {
                AttributeMap.clear(element.getAttributes());
            }
            cachedWidthType = -1;
            cachedWidthValue = -1;
            width = null;
        }

        /**
         * Only bound cells take attributes; unbound cells ignore the call.
         */
        public void setAttributes(Hashtable ht) {
            if (element != null) {
                element.getAttributes().putAll(ht);
            }
        }

        private void cacheWidthValue(int iValue) {
            cachedWidthValue = iValue;
        }

        private void cacheWidthType(int iType) {
            cachedWidthType = iType;
        }

        /**
         * Return the width type: WIDTH_NONE, WIDTH_PERCENT or WIDTH_FIXED.
         */
        public int getWidthType() {
            // Cached after the first call: "50%" gives WIDTH_PERCENT, "120" WIDTH_FIXED, null
            // WIDTH_NONE.
            if (cachedWidthType != -1) return cachedWidthType;
            if (width == null) {
                cacheWidthType(WIDTH_NONE);
                return WIDTH_NONE;
            }
            if (width.indexOf("%") != -1) {
                cacheWidthType(WIDTH_PERCENT);
                return WIDTH_PERCENT;
            }
            cacheWidthType(WIDTH_FIXED);
            return WIDTH_FIXED;
        }

        /**
         * Parse the width value, without a percent sign.
         */
        public int parseWidthValue() {
            // Reads the width field, not the element attribute.
            String _width = width;
            // A null width parses as 0.
            if (_width == null) {
                cacheWidthValue(0);
                return 0;
            }
            // Surrounding spaces are trimmed first.
            _width = _width.trim();
            int iWidth;
            // The percent sign is stripped only when it is the last character: "25%" gives 25;
            // other non-numeric text throws NumberFormatException.
            if (_width.lastIndexOf('%') == _width.length()-1) {
                iWidth = Integer.valueOf(_width.substring(0, _width.length()-1));
            } else {
                iWidth = Integer.valueOf(_width);
            }
            // The parsed value is cached for later calls.
            cacheWidthValue(iWidth);
            return iWidth;
        }
    }

    /**
     * <i>TableRow</i> class represents a row of table cells, including the
     * placeholder cells for positions covered by spans.
     */
    public class TableRow {

        /**
         * The tr node; null for rows made by createRow until bindElement.
         */
        StyledElement element = null;

        /**
         * Regular and placeholder cells in column order.
         */
        Vector cells = null;

        public TableRow() {
            this(null);
        }

        /**
         * All row constructors end here with an empty cell list.
         */
        public TableRow(StyledElement e) {
            cells = new Vector();
            element = e;
        }

        /**
         * Appends at the end of the row.
         */
        protected void addCell(TableCell tc) {
            cells.addElement(tc);
        }

        /**
         * Inserts at the index, shifting later cells right.
         */
        protected void insertCell(TableCell tc, int nIndex) {
            cells.insertElementAt(tc, nIndex);
        }

        /**
         * An invalid index throws ArrayIndexOutOfBoundsException.
         */
        public void removeCell(int nIndex) throws ArrayIndexOutOfBoundsException {
            cells.removeElementAt(nIndex);
        }

        /**
         * Return all cells within the offset range, including the placeholder
         * cells following the first found cell.
         */
        public TableCell[] getCellsInRange(int nOffset, int nLength) {
            // Regular cells containing the advancing offset are taken, which then jumps to each
            // cell's end; every placeholder after the first match is added as well.
            Vector vCells = new Vector();
            // The scan stops once the offset reaches offset plus length.
            int nCritical = nOffset + nLength;
            boolean bObject = false;
            for (int k=0; k<cells.size() && nOffset<nCritical; k++) {
                TableCell tc = (TableCell) cells.elementAt(k);
                // Only a regular cell can contain an offset.
                if (tc.getMarkerType() == 0) {
                    if (tc.getStartOffset() <= nOffset && nOffset < tc.getEndOffset()) {
                        vCells.addElement(tc);
                        nOffset = tc.getEndOffset();
                        bObject = true;
                    }
                } else if (bObject) {
                    // Placeholders are added only after a regular cell has been found.
                    vCells.addElement(tc);
                }
            }
            TableCell[] finalCells = new TableCell[vCells.size()];
            vCells.copyInto(finalCells);
            return finalCells;
        }

        /**
         * A copy of the list, placeholders included.
         */
        public TableCell[] getCells() {
            TableCell[] cellsArray = new TableCell[cells.size()];
            cells.copyInto(cellsArray);
            return cellsArray;
        }

        /**
         * All layout paragraphs from the row's start over its length.
         */
        public Paragraph[] getParagraphs() {
            return paragraphs.getParagraphs(getStartOffset(), getLength());
        }

        /**
         * Matches by identity; -1 when the cell is not in this row.
         */
        public int indexOfCell(TableCell tc) {
            return cells.indexOf(tc);
        }

        /**
         * The first regular cell, skipping leading placeholders; null when there is none.
         */
        public TableCell getFirstCell() {
            Enumeration e = cells.elements();
            while (e.hasMoreElements()) {
                TableCell c = (TableCell) e.nextElement();
                if (c.getMarkerType() == 0) return c;
            }
            return null;
        }

        /**
         * The first regular cell without a rowspan.
         */
        public TableCell getFirstUnspannedCell() {
            Enumeration e = cells.elements();
            while (e.hasMoreElements()) {
                TableCell c = (TableCell) e.nextElement();
                if (c.getMarkerType() == 0 && c.getRowspan() == 1) return c;
            }
            return null;
        }

        /**
         * True when some regular cell spans one row only.
         */
        public boolean hasUnspannedCell() {
            return getFirstUnspannedCell() != null;
        }

        /**
         * True for a regular cell spanning rows or any placeholder.
         */
        public boolean hasSpannedCell() {
            Enumeration e = cells.elements();
            boolean spanned = false;
            while (e.hasMoreElements()) {
                // A regular cell with only a colspan counts only through its placeholders.
                TableCell c = (TableCell) e.nextElement();
                if (c.getMarkerType() == 0 && c.getRowspan() > 1 ||
                        c.getMarkerType() == 1) {
                    spanned = true;
                    break;
                }
            }
            return spanned;
        }

        /**
         * The first entry may be a placeholder; throws NoSuchElementException on an empty row.
         */
        public TableCell getFirstEntry() throws NoSuchElementException {
            return (TableCell) cells.firstElement();
        }

        public TableCell getLastEntry() throws NoSuchElementException {
            return (TableCell) cells.lastElement();
        }

        /**
         * Index into the full list, placeholders included.
         */
        public TableCell getCellAt(int nCell) throws ArrayIndexOutOfBoundsException {
            return (TableCell) cells.elementAt(nCell);
        }

        /**
         * The first regular cell's start; -1 when the row has only placeholders.
         */
        public int getStartOffset() {
            int nCellCount = cells.size();
            for (int k=0; k<nCellCount; k++) {
                TableCell c = (TableCell) cells.elementAt(k);
                // Placeholders have no offsets of their own.
                if (c.getMarkerType() == 0) return c.getStartOffset();
            }
            return -1;
        }

        /**
         * The last regular cell's end; -1 when the row has only placeholders.
         */
        public int getEndOffset() {
            for (int k=cells.size()-1; k>=0; k--) {
                TableCell c = (TableCell) cells.elementAt(k);
                if (c.getMarkerType() == 0) return c.getEndOffset();
            }
            return -1;
        }

        /**
         * Includes all cell newlines of the row.
         */
        public int getLength() {
            return getEndOffset() - getStartOffset();
        }

        /**
         * Set the height of all cells in the row.
         */
        public void setRowHeight(String str) {
            // Every cell, placeholders included, goes through TableCell.setAttribute.
            Enumeration e = cells.elements();
            while (e.hasMoreElements()) {
                ((TableCell) e.nextElement()).setAttribute("height", str);
            }
        }

        /**
         * Return the largest height of the regular cells, preferring cells
         * without row span.
         *
         * @param nMaxHeight height the relative values refer to
         */
        public String computeHeight(int nMaxHeight) {
            // Picks the height of the tallest regular cell, preferring cells spanning one row,
            // resolved against nMaxHeight pixels.
            Enumeration e = cells.elements();
            String sValue = null;
            int nHeight = 0;
            // Set once the first one-row cell has been met.
            boolean bUnspanned = false;
            while (e.hasMoreElements()) {
                TableCell t = (TableCell) e.nextElement();
                // Placeholders have no height of their own.
                if (t.getMarkerType() != 0) continue;

                // A bound cell without a height attribute reads DEFAULT_HEIGHT.
                String h = t.getHeight();
                int nSpan = t.getRowspan();
                // After the first one-row cell, row-spanning cells are ignored.
                if (nSpan > 1 && bUnspanned) continue;

                // Heights are compared in pixels, so percent and absolute values can compete.
                int nTest = CssUtils.toPixels(h, nMaxHeight);
                // The first one-row cell replaces any value taken from spanning cells before it.
                if (nSpan == 1 && !bUnspanned) {
                    bUnspanned = true;
                    sValue = h;
                    nHeight = nTest;
                }
                // Afterwards only a strictly taller cell replaces the choice.
                if (sValue != null && nTest <= nHeight) continue;
                sValue = h;
                nHeight = nTest;
            }
            return sValue;
        }

        /**
         * The row's own height attribute, or DEFAULT_HEIGHT; needs a bound element.
         */
        public String getHeight() {
            String h = getAttribute("height");
            return (h != null) ? h : DEFAULT_HEIGHT;
        }

        /**
         * Placeholders included.
         */
        public int getCellCount() {
            return cells.size();
        }

        /**
         * Return number of regular cells in row.
         */
        public int getRealCellCount() {
            Enumeration e = cells.elements();
            int nCount = 0;
            while (e.hasMoreElements()) {
                if (((TableCell) e.nextElement()).getMarkerType() == 0) nCount++;
            }
            return nCount;
        }

        /**
         * Half-open range over the row's regular cells.
         */
        public boolean containsOffset(int nOffset) {
            return (getStartOffset() <= nOffset && getEndOffset() > nOffset);
        }

        /**
         * Null when the offset is outside the row or inside no regular cell.
         */
        public TableCell getCellAtOffset(int nOffset) {
            // Checked first, so offsets outside skip the scan.
            if (!containsOffset(nOffset)) return null;
            Enumeration e = cells.elements();
            while (e.hasMoreElements()) {
                TableCell t = (TableCell) e.nextElement();
                // Placeholders are never returned.
                if (t.getMarkerType() == 0 && t.containsOffset(nOffset)) return t;
            }
            return null;
        }

        /**
         * Index in the full list, so placeholders before the cell count.
         */
        public int indexOfCellAt(int nOffset) {
            TableCell iCell = getCellAtOffset(nOffset);
            if (iCell == null) return -1;
            return cells.indexOf(iCell);
        }

        /**
         * Parameters come as height then width but are passed to the constructor as width then
         * height.
         */
        public TableCell createCell(String height, String width, StyledElement e) {
            TableCell tc = new TableCell(width, height, e);
            addCell(tc);
            return tc;
        }

        /**
         * All cells, placeholders included, get the color through TableCell.setBackground.
         */
        public void setBackground(Color color) {
            Enumeration e = cells.elements();
            while (e.hasMoreElements()) {
                ((TableCell) e.nextElement()).setBackground(color);
            }
        }

        /**
         * Lookup order: style background-color, style background, the bgcolor attribute; any
         * exception yields null.
         */
        public Color getBackgroundColor() {
            try {
                String bgColor = getElement().getStyle().getProperty("background-color");
                if (bgColor == null) {
                    bgColor = getElement().getStyle().getProperty("background");
                    if (bgColor == null) {
                        bgColor = getElement().getAttributes().get("bgcolor");
                    }
                }
                return ColorUtil.parseColor(bgColor);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Return attributes of all regular cells with their value and
         * whether the value is uniform.
         */
        public Hashtable getAttributes() {
            // Maps each attribute name of the row's regular cells to its first value and a Boolean
            // from isAttributeUniform.
            Hashtable ht = new Hashtable();
            Enumeration e = cells.elements();
            while (e.hasMoreElements()) {
                TableCell tcell = (TableCell) e.nextElement();
                // Placeholders contribute nothing.
                if (tcell.getMarkerType() == 1) continue;
                Enumeration e2 = tcell.getAttributeNames();
                while (e2.hasMoreElements()) {
                    String key = (String) e2.nextElement();
                    // The first cell carrying a name wins.
                    if (ht.containsKey(key)) continue;
                    Vector vt = new Vector();
                    vt.addElement(tcell.getAttribute(key));
                    // Uniformity is computed across the whole row for each name.
                    vt.addElement(isAttributeUniform(key));
                    ht.put(key, vt);
                }
            }
            return ht;
        }

        /**
         * Return true, if the attribute has the same value in all regular cells.
         */
        public Boolean isAttributeUniform(String sKey) {
            // Compares regular cells only; the first seeds the test value.
            Enumeration e = cells.elements();
            String sTestValue = null;
            boolean first = true;
            while (e.hasMoreElements()) {
                TableCell tcell = (TableCell) e.nextElement();
                // Placeholders are skipped.
                if (tcell.getMarkerType() == 1) continue;
                String sValue = tcell.getAttribute(sKey);
                // The four clauses form a null-safe inequality between consecutive values.
                if (!first && (sTestValue != null && !sTestValue.equals(sValue) ||
                        sValue != null && !sValue.equals(sTestValue) ||
                        sTestValue != null && sValue == null ||
                        sTestValue == null && sValue != null)) {
                    return Boolean.FALSE;
                }
                sTestValue = sValue;
                first = false;
            }
            return Boolean.TRUE;
        }

        /**
         * Return the vertical alignment of the row, <i>middle</i> by default.
         */
        public VerticalAlign getVerticalAlign() {
            // Row valign mapping: missing or "middle" gives MIDDLE, "bottom" BOTTOM, "top" and
            // "baseline" TOP, any other value MIDDLE.
            String sValue = getAttribute("valign");
            if (sValue != null && !sValue.equals("middle")) {
                if (sValue.equals("bottom")) return VerticalAlign.BOTTOM;
                if (!sValue.equals("top") && !sValue.equals("baseline")) return VerticalAlign.MIDDLE;
                return VerticalAlign.TOP;
            }
            return VerticalAlign.MIDDLE;
        }

        /**
         * Only sets the field; no attributes are copied.
         */
        public void bindElement(StyledElement e) {
            element = e;
        }

        public StyledElement getElement() {
            return element;
        }

        /**
         * Row attributes go to the tr element, which must be bound.
         */
        public void setAttribute(String name, String value) {
            element.getAttributes().put(name, value);
        }

        public String getAttribute(String name) {
            return element.getAttributes().get(name);
        }

        public Enumeration getAttributeNames() {
            return element.getAttributes().keys();
        }

        /**
         * Clears all attributes of the bound tr.
         */
        public void clearAttributes() {
            AttributeMap.clear(element.getAttributes());
        }

        public void setAttributes(Hashtable ht) {
            element.getAttributes().putAll(ht);
        }
    }
}
