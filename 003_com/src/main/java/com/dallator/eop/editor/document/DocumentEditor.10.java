package com.dallator.eop.editor.document;

import com.dallator.eop.editor.SelectedItem;
import com.dallator.eop.editor.ViewSettings;
import com.dallator.eop.editor.html.CssHandler;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.document.nodes.markup;
import com.dallator.eop.editor.util.TextUtil;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class DocumentEditor implements DocumentContext {

    static final boolean DEBUG = false;

    public Element2 rootNode = null;

    protected boolean modified = false;

    protected com.dallator.eop.editor.EditorSettings editor;

    public static final int NONE = 0;

    protected markup context;

    protected TextAttributes builder;
    protected DocumentEditor2 helper;
    protected ListFormatter caret;

    public static final Integer ZERO = new Integer(0);
    public static final Integer ONE = new Integer(1);
    public static final Integer CODE_TWO = new Integer(2);
    public static final Integer FIVE = new Integer(5);
    public static final Integer SEVEN = new Integer(7);
    public static final Integer CODE_EIGHT = new Integer(8);
    public static final Integer BACKGROUND_COLOR = new Integer(10);

    DiffTracker clipboard;

    private Cursor cursor;

    protected String text = new String();
    protected String label;
    public boolean enabled = false;

    /**
     * Adds rows to the table at <code>offset</code>, one for each step of
     * <code>count</code>; the sign of <code>count</code> gives the direction.
     *
     * @param offset     int
     * @param count      int
     * @param leaveAfter boolean
     * @return ItemGroup
     * @throws Exception if there is no table at <code>offset</code> or <code>count</code> is zero
     */
    public ItemGroup deleteCells(int offset, int count, boolean leaveAfter) throws Exception {
        TableGrid gr = lookupRange(offset);
        if (null == gr || 0 == count) throw new Exception();

        // The undo edit is recorded before any row is added. A missing table or a zero count
        // throws first, so nothing is recorded then.
        Selectable command = EditOps.createCommand(10, 2, editor, offset, 0, gr);
        editor.getUndoManager().addEdit(command);

        int rowIndex = gr.getRowIndexAt(offset);
        ItemGroup range = null;
        boolean forward = 0 < count;
        // The sign of count picks the direction and its size the number of steps. For example, -3
        // gives three steps with forward false.
        int steps = forward ? count : -count;
        for (; 0 < steps--;) {
            // hand the result of the previous step to the selection
            if (null != range) {
                // From the second step on, the range from the previous step is selected before the
                // next row is added.
                getDocument().getSelectionManager().select(range, true, false, false);
            }

            range = gr.insertRowAt(rowIndex, forward, leaveAfter);
            editor.getTableLayout().revalidate(gr, false);
        }

        command.setData((Object) null);
        return range;
    }

    /**
     * Removes the columns of the given table that are named by the x values of
     * <code>points</code>, or the column at <code>offset</code> when there are
     * none.  Returns <code>null</code> when a cell of those columns is not free
     * to be taken.
     *
     * @param offset int
     * @param gr     TableGrid
     * @param points ArrayList
     * @return ItemGroup
     * @throws Exception
     */
    public ItemGroup deleteColumns(int offset, TableGrid gr, ArrayList points) throws Exception {
        int column = gr.getCellIndexAt(offset);
        int start, end;
        start = end = column;
        if (null != points && 0 < points.size()) {
            start = Integer.MAX_VALUE;
            // 1 + Integer.MAX_VALUE wraps to Integer.MIN_VALUE, so the first x read always raises
            // end and the loop leaves start and end at the smallest and largest x. For example, x
            // values 3, 1 and 2 give start 1 and end 3.
            end = 1 + Integer.MAX_VALUE;
            for (int index = points.size(); 0 < index--;) {
                int check = ((Point) points.get(index)).x;
                if (start > check) start = check;
                if (end < check) end = check;
            }
        }

        // first, check for screening
        int rows = gr.getRowCount();
        for (int index = 0; index < rows; index++) {
            TableGrid.Row row = gr.getRow(index);
            TableGrid.Cell cell;
            for (int cellIndex = start; end >= cellIndex; cellIndex++) {
                cell = row.getCell(cellIndex);
                // Any cell of the chosen columns whose state is not 1 must have its owner's range
                // free. One that is not free aborts the whole call before the undo edit is
                // recorded, so a null return leaves both the table and the undo history untouched.
                if (1 != cell.getState()) {
                    if (!isFreeRange(cell.getOwner(), cell.getLength()))
                        return null;    // can't take the entire
                }
            }
        }

        // we will be manipulating the table
        if (null == gr) {
            throw new Exception();
        }

        // The undo edit is added before the table changes, and its data is cleared once they are
        // done.
        Selectable command = EditOps.createCommand(10, 6, editor, gr.getTopOffset(), 0, gr);
        editor.getUndoManager().addEdit(command);

        ItemGroup range = null;
        // A span that runs from column 0 to the last column removes the whole table range instead.
        // With 4 columns this happens for start 0 and end 3.
        if (0 == start && end + 1 == gr.getColumnCount()) {
            // the entire table will be taken
            range = deleteChars(gr.getTopOffset(), gr.getTableHeight());
        } else {
            // Columns go from the highest index down, so the lower indices still to be visited
            // stay where they were when each column is collected.
            for (int index = end; start <= index; index--) {
                if (null != range) {
                    editor.getSelectionManager().select(range, true, false, false);
                }

                range = gr.collectColumn(index);
            }
        }

        // The layout is revalidated once, after all columns are done.
        editor.getTableLayout().revalidate(gr, false);

        command.setData((Object) null);
        return range;
    }

    /**
     * Removes the rows of the given table that are named by the y values of
     * <code>points</code>, or the row at <code>offset</code> when there are
     * none.  Returns <code>null</code> when the rows may not be taken.
     *
     * @param offset int
     * @param gr     TableGrid
     * @param points ArrayList
     * @return ItemGroup
     * @throws Exception
     */
    public ItemGroup deleteRows(int offset, TableGrid gr, ArrayList points) throws Exception {
        int row = gr.getRowIndexAt(offset);
        int start, end;
        start = end = row;
        if (null != points && 0 < points.size()) {
            start = Integer.MAX_VALUE;
            // 1 + Integer.MAX_VALUE wraps to Integer.MIN_VALUE, so start and end end up as the
            // smallest and largest y in points. For example, y values 4 and 2 give start 2 and end
            // 4.
            end = 1 + Integer.MAX_VALUE;
            for (int index = points.size(); 0 < index--;) {
                int check = ((Point) points.get(index)).y;
                if (start > check) start = check;
                if (end < check) end = check;
            }
        }

        // make sure the rows are free to be taken
        int rowStart = gr.getRow(start).getStartColumn();
        // The span runs from the start column of the first chosen row to the end column of the
        // last chosen row. It serves as both the check range and the undo start.
        int length = gr.getRow(end).getEndColumn() - rowStart;
        DiffTracker selection = getSelection();
        // The free-range check runs only when there is no selection or the selection does not
        // report the span as busy. A busy span skips the check and goes straight on to removal.
        if (null == selection || !selection.isBusy(rowStart, length, true, null)) {
            if (!isFreeRange(rowStart, length)) {
                return null;    // can't take the entire
            }
        }

        // we will be manipulating the table
        if (null == gr) {
            throw new Exception();
        }

        Selectable command = EditOps.createCommand(10, 5, editor, rowStart, 0, gr);
        editor.getUndoManager().addEdit(command);

        ItemGroup range = null;
        // Rows 0 through the last row cover the whole table, so the whole table range is removed
        // in one step.
        if (0 == start && end + 1 == gr.getRowCount()) {
            // the entire table will be taken
            range = deleteChars(gr.getTopOffset(), gr.getTableHeight());
        } else {
            for (int index = end; start <= index; index--) {
                if (null != range) {
                    editor.getSelectionManager().select(range, true, false, false);
                }

                // a row that would leave the table empty takes the whole table
                if (isRedundantTable(gr.getRow(index).getOwner())) {
                    range = deleteChars(gr.getTopOffset(), gr.getTableHeight());
                    break;
                } else
                    range = gr.deleteRow(gr.getRowIndexAt(offset));
            }
        }
        editor.getTableLayout().revalidate(gr, false);

        command.setData((Object) null);
        return range;
    }


    /**
     * Whether removing the given row would leave its table, or its only body,
     * without rows of that kind.
     *
     * @param tr Element2
     * @return boolean
     */
    boolean isRedundantTable(Element2 tr) {
        String owner;
        owner = ((Element2) tr.getParent()).getTagName();
        // The tag comparisons ignore case. A row directly under table counts as the last of its
        // kind when it is the only child, or when neither neighbour has the same tag name.
        if (owner.equalsIgnoreCase("table")) {
            if (((Element2) tr.getParent()).getChildCount() == 1) {
                return true;
            } else if ((tr.previousSibling() == null ||
                    tr.previousSibling() != null && !((Element2) tr.previousSibling()).getTagName().equalsIgnoreCase(tr.getTagName())) &&
                    (tr.nextSibling() == null ||
                            tr.nextSibling() != null && !((Element2) tr.nextSibling()).getTagName().equalsIgnoreCase(tr.getTagName()))) {
                return true;
            }
        } else if (owner.equalsIgnoreCase("tbody")) {
            String tag = "tbody";
            Element2 body = (Element2) tr.getParent();
            if (body.getChildCount() == 1 &&
                    (body.previousSibling() == null ||
                            body.previousSibling() != null && !((Element2) body.previousSibling()).getTagName().equalsIgnoreCase(tag)) &&
                    (body.nextSibling() == null ||
                            body.nextSibling() != null && !((Element2) body.nextSibling()).getTagName().equalsIgnoreCase(tag)
                    )) return true;
        }
        // Rows under any other parent, such as thead, never count as the last of their kind.
        return false;
    }

    /**
     * Removes the whole table at <code>offset</code> if its range is free to
     * be taken; otherwise returns <code>null</code>.
     *
     * @param offset int
     * @return ItemGroup
     * @throws Exception
     */
    public ItemGroup deleteTableAt(int offset) throws Exception {
        TableGrid gr = lookupRange(offset);
        int rowStart = gr.getTopOffset();

        // make sure the rows are free to be taken
        if (!isFreeRange(rowStart, gr.getTableHeight())) {
            return null;
        }

        // we will be manipulating the table
        if (null == gr) {
            throw new Exception();
        }

        Selectable command = EditOps.createCommand(10, 4, editor, rowStart, 0, gr);
        editor.getUndoManager().addEdit(command);

        ItemGroup range = deleteChars(gr.getTopOffset(), gr.getTableHeight());
        command.setData((Object) null);
        return range;
    }

    /**
     * Removes the whole range of the given table, without recording it.
     *
     * @param gr TableGrid
     * @return ItemGroup
     * @throws Exception
     */
    public ItemGroup selectTable(TableGrid gr) throws Exception {
        int rowStart = gr.getTopOffset();
        int length = 0;

        if (null == gr) {
            throw new Exception();
        }

        // The helper is created lazily the first time it is needed.
        if (null == helper) {
            helper = new DocumentEditor2(this);
        }

        return deleteChars(gr.getTopOffset(), gr.getTableHeight());
    }

    /**
     * Extracts the whole table at <code>offset</code> if its range is free to
     * be taken; otherwise returns <code>null</code>.
     *
     * @param offset int
     * @return ItemGroup
     */
    public ItemGroup selectTableAt(int offset) {
        TableGrid gr = lookupRange(offset);
        int rowStart = gr.getTopOffset();

        // make sure the rows are free to be taken
        if (!isFreeRange(rowStart, gr.getTableHeight())) {
            return null;
        }

        // we will be manipulating the table
        if (null == gr) {
            throw new IllegalArgumentException();
        }

        Selectable command = EditOps.createCommand(10, 4, editor, rowStart, 0, gr);
        editor.getUndoManager().addEdit(command);

        // Unlike deleteTableAt, this extracts the range rather than deleting it, though under the
        // same undo code 4.
        ItemGroup range = extractRange(gr.getTopOffset(), gr.getTableHeight());
        command.setData((Object) null);
        return range;
    }

    /**
     * Extracts the whole range of the given table, without recording it.
     *
     * @param gr TableGrid
     * @return ItemGroup
     */
    public ItemGroup selectTableCells(TableGrid gr) {
        int rowStart = gr.getTopOffset();

        if (null == gr) {
            throw new IllegalArgumentException();
        }

        if (null == helper) {
            helper = new DocumentEditor2(this);
        }
        return extractRange(gr.getTopOffset(), gr.getTableHeight());
    }

    /**
     * Get the associated elements according to CSS rules
     *
     * @param selection int
     * @return Vector
     */
    public Vector getSelectionTypes(int selection) {
        return getCompatibleNodes(selection, false, false);
    }

    /**
     * Collects the style selectors that fit the element at <code>pos</code>,
     * or the selected elements when the selection is longer than one.
     *
     * @param pos              int
     * @param goupOnly         boolean
     * @param respectSelection boolean
     * @return Vector
     */
    public Vector getCompatibleNodes(int pos, boolean goupOnly, boolean respectSelection) {

        TreeNode2 defaultFont = getChar(pos).getDefaultFont();

        com.dallator.eop.editor.document.css.CssRule sr = null;
        if (defaultFont != null) {
            com.dallator.eop.editor.document.css.CssDeclaration rule = ((Element2) defaultFont).getStyleDeclaration();
            if (rule != null)
                sr = rule.getRule();
        }

        // Grouped selectors are asked for only when more than one character is selected.
        boolean flag = goupOnly && editor.getCaret().getLength() > 1;
        int pos1, size1;
        if (editor.getCaret().getLength() > 1 && !editor.getCaret().isMultiple()) {
            pos1 = editor.getCaret().getPosition();
            size1 = editor.getCaret().getLength();
            Span[] ranges = getCellRange(pos1, size1);
            // When the selection lies in one cell range, this collects the selectors of each
            // ancestor below the enclosing StyledElement whose extent matches the selection
            // exactly. The StyledElement's own selectors are always added.
            if (ranges.length == 1) {
                Element2 pn = (Element2) getChar(pos).getDefaultFont();
                Vector possibles = new Vector();
                while (!(pn instanceof StyledElement)) {
                    if (coversRange(pn, pos, pos1, pos1 + size1))
                        possibles.addAll(editor.getStyleSheet().getSelectors(respectSelection, pn, false));
                    pn = (Element2) pn.getParent();
                }
                possibles.addAll(editor.getStyleSheet().getSelectors(respectSelection, pn, false));
                return possibles;
            } else {
                boolean isMatch = true;
                String tagName0 = ((Element2) ranges[0].getElement()).getTagName();
                // Every span must share the first span's tag name. One mismatch switches to the
                // grouped lookup on the element at pos.
                for (int i = 1; i < ranges.length; i++) {
                    String tagName = ((Element2) ranges[i].getElement()).getTagName();
                    if (!tagName0.equals(tagName)) {
                        isMatch = false;
                        break;
                    }
                    tagName0 = tagName;
                }
                if (isMatch)
                    return editor.getStyleSheet().getSelectors(respectSelection, ranges[0].getElement(), false);
                else
                    flag = true;    // mixed element types
            }
        }

        // An element with no style rule yields an empty Vector, whatever the selection is.
        if (sr == null)
            return new Vector();
        else
            return editor.getStyleSheet().getSelectors(respectSelection, defaultFont, flag);
    }

    boolean coversRange(Element2 pn, int pos, int limit0, int limit1) {
        int pos0,
                pos1;

        pos0 = DocumentUtils.getStart(pn, pos, this);
        pos1 = DocumentUtils.getEnd(pn, pos, this);

        // Both ends must match exactly; an element that only contains the range does not count.
        return pos0 == limit0 && limit1 == pos1;
    }

    /**
     * Returns the class selector of the element at <code>pos</code>, qualified
     * by its tag name when that form is among its selectors.
     */
    public String getQualifiedClass(int pos) {
        TreeNode2 defaultFont = getChar(pos).getDefaultFont();
        Vector possibles = getCompatibleNodes(pos, false, false);
        String className = ((Element2) defaultFont).getAttributes().getAttribute("class");
        if (className != null) {
            // A class "note" on a p gives "p.note", or "*.note" when that form is not among the
            // selectors. The result is null when there is no class attribute.
            className = ((Element2) defaultFont).getTagName() + "." + ((Element2) defaultFont).getAttributes().getAttribute("class");
            if (!possibles.contains(className))
                className = "*." + ((Element2) defaultFont).getAttributes().getAttribute("class");
        }
        return className;
    }

    /**
     * @param pos The document position of the cursor
     * @return hashtable
     */
    public Hashtable getNodeAttributes(int pos) {
        Hashtable attributes = new Hashtable();
        if (getChar(pos) instanceof ElementItem) {
            ElementItem pn = ((ElementItem) getChar(pos));
            // A closing item is swapped for its partner, so the opening tag's attributes and name
            // are reported.
            if (!pn.isOpening())
                pn = pn.getPartner();
            attributes.put("attributes", pn.getElementAttributes());
            attributes.put("name", pn.getElementName());
        } else if (getChar(pos) instanceof ElementNode) {
            attributes.put("attributes", ((ElementNode) getChar(pos)).getAttributeTable());
            attributes.put("name", ((ElementNode) getChar(pos)).getNodeName());
        } else {
            // The map is copied, so changes to the returned table do not reach the element.
            attributes.put("attributes", new Hashtable(((Element2) getChar(pos).getDefaultFont()).getAttributes().getMap()));
            attributes.put("name", ((Element2) getChar(pos).getDefaultFont()).getTagName());
        }

        return attributes;
    }

    com.dallator.eop.editor.document.css.CssDeclaration parseBorderStyle(Element2 node) {
        com.dallator.eop.editor.document.css.CssDeclaration rule = null;
        CssHandler html = new CssHandler(editor, editor.getStyleSheet());
        try {
            String inlineStyle = node.getAttributes().getAttribute("style");
            // Mode 1 parses the inline style attribute. The result is null when there is none or
            // when parsing throws.
            if (inlineStyle != null)
                rule = html.parseByMode(inlineStyle, (byte) 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rule;

    }

    /**
     * @param pos
     * @param attributes The new attributes
     */
    public ItemGroup applyAttributes(int pos, Hashtable attributes) {
        CharacterNode node = getChar(pos);
        if (node instanceof ElementItem) {
            ((ElementItem) node).setAttributes((Hashtable) attributes.get("attributes"));
            ((ElementItem) node).refresh();
        } else if (node instanceof ElementNode) {
            ((ElementNode) node).updateAttributes((Hashtable) attributes.get("attributes"));
        } else
            try {
                ((Element2) node.getDefaultFont()).getAttributes().setAttributes((Hashtable) attributes.get("attributes"));
            } catch (Exception e) {
            }
        // After the attributes change, the style declaration is rebuilt from the style attribute,
        // which may yield null, and the styles are applied again.
        com.dallator.eop.editor.document.css.CssDeclaration rule = parseBorderStyle((Element2) node.getDefaultFont());
        ((Element2) node.getDefaultFont()).setStyleDeclaration(rule);
        DocumentUtils.applyStyles(((Element2) node.getDefaultFont()), context.getStyleContext(), context.getRenderContext(), editor);

        // Create the itemgroup
        int pos0 = 0, pos1 = 0;
        pos0 = pos;
        pos1 = 1;
        // An empty tag covers a single position, so pos and a length of 1 stand.
        if ((node instanceof HorizontalRuleElement) && ((HorizontalRuleElement) node).isEmptyTag()) {
            // a single position
        } else if ((node instanceof HorizontalRuleElement) && ((HorizontalRuleElement) node).isOpening()) {
            pos0 = pos;
            if (node instanceof ElementItem) {
                // An opening tag spans up to its partner. The length is the partner's index minus
                // pos.
                pos1 = indexOf(((ElementItem) node).getPartner()) - pos0;
                ((ElementItem) node).getPartner().refresh();
            } else
                pos1 = indexOf(((ElementNode) node).getCounterpart()) - pos0;
        } else if ((node instanceof HorizontalRuleElement) && !((HorizontalRuleElement) node).isOpening()) {
            // For a closing tag the range starts at the opening partner and runs up to pos.
            pos1 = 0;
            if (node instanceof ElementItem) {
                pos0 = indexOf(((ElementItem) node).getPartner());
                pos1 = pos - pos0;
                ((ElementItem) node).getPartner().refresh();
            } else {
                pos0 = indexOf(((ElementNode) node).getCounterpart());
                pos1 = pos - pos0;
            }
        } else {
            Element2 pn = ((Element2) getChar(pos).getDefaultFont());
            if (getChar(pos) instanceof ImageElement && pn.isLeaf() && pn.getTagName().equals("img")) {
                int width = 0, height = 0;
                ImageElement img = ((ImageElement) getChar(pos));
                Image I = img.getImage();
                width = img.getImageWidth();
                height = img.getImageHeight();
                if (width <= 0)
                    width = I.getWidth(null);
                if (height <= 0)
                    height = I.getHeight(null);

                try {
                    String sw = (String) ((Hashtable) attributes.get("attributes")).get("width");
                    int iw = sw != null && sw.length() != 0 ? Integer.parseInt(sw) : -1;
                    String sh = (String) ((Hashtable) attributes.get("attributes")).get("height");
                    int ih = sh != null && sh.length() != 0 ? Integer.parseInt(sh) : -1;
                    // an unchanged size falls back to the image's own attribute
                    if (iw == width) {
                        sw = img.getAttribute("width");
                        iw = sw != null && sw.length() != 0 ? Integer.parseInt(sw) : -1;
                    }
                    if (ih == height) {
                        sh = img.getAttribute("height");
                        ih = sh != null && sh.length() != 0 ? Integer.parseInt(sh) : -1;
                    }
                    String sb = (String) ((Hashtable) attributes.get("attributes")).get("border");
                    // -1 marks a border that was not given or was empty; an empty align becomes
                    // null below.
                    int border = sb != null && sb.length() != 0 ? Integer.parseInt(sb) : -1;
                    String salign = (String) ((Hashtable) attributes.get("attributes")).get("align");
                    if (salign != null && 0 >= salign.length())
                        salign = null;

                    Selectable command = null;
                    // An image is changed by removing its single position and inserting a new
                    // image at the same spot, not by editing it in place.
                    ItemGroup selection = deleteChars(pos, 1);
                    editor.getSelectionManager().select(selection, true, false, false);
                    // Refresh is turned off while the image is swapped and turned back on after
                    // the caret update.
                    editor.setRefreshEnabled(false);
                    ItemGroup newRange = insertImage(pos, null, (String) ((Hashtable) attributes.get("attributes")).get("src"),
                            iw, ih, (String) ((Hashtable) attributes.get("attributes")).get("alt"),
                            border, salign);
                    editor.getSelectionManager().select(newRange, true, false, false);
                    SelectedItem element = editor.getSelectionManager().getSelectedItem();
                    if (element != null) {
                        element.setChanged(true);
                    }
                    editor.getSelectionManager().select(newRange, false, true, true);
                    editor.getCaret().update();
                    editor.setRefreshEnabled(true);
                } catch (Exception e) {
                }

                // The image path always returns null, not a range.
                return null;
            }

            // walk back over the characters inside the element
            for (pos0 = pos; 0 < pos0
                    && (getChar(pos0).getDefaultFont() == pn || getChar(pos0).getDefaultFont().isDescendantOf(pn)); pos0--) {
            }
            // walk forward over the characters inside the element
            int end;
            for (end = pos; end < getSize()
                    && (getChar(end).getDefaultFont() == pn || getChar(end).getDefaultFont().isDescendantOf(pn)); end++) {
            }
            // This is the length from pos0 to the first position after the element. Together with
            // pos0 it forms the range returned below.
            pos1 = end - pos0;
        }
        return new ItemGroup(pos0, pos1, getCellRange(pos0, pos1), ItemGroup.INTERMEDIATE);
    }

    /**
     * Get the list information at the given position, or null when it is not
     * in a list
     *
     * @param pos
     * @return Hashtable
     */
    public Hashtable getListInfo(int pos) {
        Hashtable listInfo = null;
        try {
            ViewSettings settings = getGridItem(pos);
            com.dallator.eop.editor.formatting.HtmlTokens.ListStyle mode = settings.getWrapMode();
            boolean flag;
            // flag records whether the list is ordered; it is used for listOrdered below.
            if ((flag = com.dallator.eop.editor.formatting.HtmlTokens.ListStyle.orderedList.equals(mode)) || com.dallator.eop.editor.formatting.HtmlTokens.ListStyle.unorderedList.equals(mode)) {

                Element2 element = (Element2) ((Span) settings).getElement();
                // a list item that holds no table
                Element2 item = element.findElement("li", null, true, null);
                if (null != item) {
                    Element2 table = element.findElement("table", null, true, item);
                    if (null == table) {
                        listInfo = new Hashtable();
                        listInfo.put("listOrdered", flag ? Boolean.TRUE : Boolean.FALSE);
                        // The attribute maps are copied, so the caller can change them without
                        // touching the elements.
                        listInfo.put("itemAttributes", new HashMap(item.getAttributes().getMap()));
                        Element2 list = (Element2) item.getParent();
                        listInfo.put("listAttributes", new HashMap(list.getAttributes().getMap()));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading the list counts as no list information.
            listInfo = null;
        }
        return listInfo;
    }

    public Hashtable getCommentAttributes(int pos) {
        Hashtable attributes = new Hashtable();
        CharacterNode node = getChar(pos);
        if ((node instanceof ElementNode) && ((ElementNode) node).isComment()) {
            ElementNode coment = (ElementNode) node;
            attributes.put("comment", coment.getComment());
        }

        return attributes;
    }

    public void setCommentAttributes(int pos, Hashtable attributes) {
        CharacterNode node = getChar(pos);
        if ((node instanceof ElementNode) && ((ElementNode) node).isComment()) {
            ElementNode comment = (ElementNode) node;
            comment.setComment((String) attributes.get("comment"));
        }
    }

    public Hashtable getLinkAttributes(int pos) {
        AnchorNode link = (AnchorNode) getChar(pos);
        AttributeSet2 attributes = link.getAttributeSet();
        return new Hashtable(attributes.getMap());
    }

    public ItemGroup setLinkAttributes(int pos, Hashtable attributes) {
        AnchorNode link = (AnchorNode) getChar(pos);
        String tag = link.getLinkTarget();
        String name = (String) attributes.get("id");
        if (TextUtil.isEmpty(name))
            name = (String) attributes.get("name");
        Hashtable ld;
        Hashtable attributeSet;
        ItemGroup setLink_s = null;
        int first,
                end;
        String[] keys;

        ld = new Hashtable();     // for undo
        attributeSet = new Hashtable();
        AttributeSet2 linkAttrs = link.getAttributeSet();
        // The old id and name are kept before the attributes are cleared, so the cursor can update
        // those names afterwards.
        keys = new String[]{linkAttrs.getAttribute("id"), linkAttrs.getAttribute("name")};
        for (Map.Entry es : (Set<Map.Entry>) linkAttrs.getMap().entrySet()) {
            Object er = es.getValue();
            if (null != er) attributeSet.put(es.getKey(), er);
        }
        ld.put("linkattribute", attributeSet);
        DocumentUtils.getLinkRange(pos, this);
        first = end = pos;

        // With neither a name nor a link target nothing is changed and no undo edit is recorded;
        // the cell at pos is returned.
        if (TextUtil.isEmpty(name) && TextUtil.isEmpty(tag)) {
            setLink_s = getCell(first);
            return setLink_s;
        }

        Selectable command = EditOps.createCommand(8, 5, editor, pos, 1, ld);
        editor.getUndoManager().addEdit(command);


        // Clearing first means that an attribute missing from the new table, or given as empty,
        // ends up removed.
        AttributeSet2.clear(linkAttrs);            // clear link attributes
        link = (AnchorNode) getChar(first);

        Element2 pn = link.getElement();

        boolean mixedAttrib = false;
        for (Enumeration attributeNames = attributes.keys(); attributeNames.hasMoreElements(); ) {
            String attribute = (String) attributeNames.nextElement();
            if (attribute.equals("style") || attribute.equals("class"))
                mixedAttrib = true;

            // Only attributes allowed for "a" are set, and empty values are skipped.
            if (getAllowedChildren("a").contains(attribute)) {
                if (((String) attributes.get(attribute)).length() != 0)
                    pn.getAttributes().setAttribute(attribute, (String) attributes.get(attribute));
            } else {
                System.out.println(attribute + " attribute is not allowed for a element");
            }
        }

        for (int index = keys.length; 0 < index--;)
            cursor.updateName(keys[index], false, false);
        // A style or class change needs the styles applied again; otherwise only the element is
        // updated.
        if (mixedAttrib)
            DocumentUtils.applyStyles(((Element2) link.getDefaultFont()), context.getStyleContext(), context.getRenderContext(), editor);
        else
            cursor.updateElement(pn, false);
        AnchorNode.updateLink(this, link, first, end);
        return setLink_s;
    }

    public Hashtable getImageAttributes(int pos) {
        int width = 0, height = 0;
        Hashtable attributes = new Hashtable();
        ImageNode img = (ImageNode) getChar(pos);
        attributes.put("src", img.getSource());
        Image I = img.getImage();
        width = img.getImageWidth();
        height = img.getImageHeight();
        // A width or height that is not positive falls back to the loaded image. AWT returns -1
        // while it is still unknown.
        if (width <= 0)
            width = I.getWidth(null);
        if (height <= 0)
            height = I.getHeight(null);
        attributes.put("width", String.valueOf(width));
        attributes.put("height", String.valueOf(height));
        AttributeSet2 props = img.getAttributeSet();
        Set s = props.getMap().keySet();
        for (String att : (Set<String>) s) {
            // src, width and height are set above, so they are skipped here to keep the computed
            // size.
            if (!att.equals("src") && !att.equals("width") && !att.equals("height"))
                attributes.put(att, img.getAttribute(att));
        }

        return attributes;
    }

    public Hashtable getSpanAttributes(int pos) {
        AnchorNode link = (AnchorNode) getChar(pos);
        AttributeSet2 attributes = link.getAttributeSet();
        return new Hashtable(attributes.getMap());
    }

    public ItemGroup setLinkHref(int pos, Hashtable attributes) {
        Hashtable ld;
        Hashtable rh;

        ld = new Hashtable();     // for undo
        String href = (String) attributes.get("href");
        AnchorNode linkElement = (AnchorNode) getChar(pos);
        String tag = linkElement.getLinkTarget();

        rh = new Hashtable();
        AttributeSet2 linkAttrs = linkElement.getAttributeSet();
        for (Map.Entry es : (Set<Map.Entry>) linkAttrs.getMap().entrySet()) {
            Object er = es.getValue();
            if (null != er) rh.put(es.getKey(), er);
        }
        ld.put("linkattribute", rh);

        Point first = DocumentUtils.getLinkRange(pos, this);
        int pos0 = first.x;
        int size0 = first.y;

        CharacterNode node = getChar(pos);
        AnchorNode link = (AnchorNode) node;
        ItemGroup setLink_s = null;
        // An empty href on a plain anchor without a target returns null. With a target, the link
        // over its range is removed and recorded as undo code 7.
        if (href == null || href.length() == 0) {
            if (tag == null) {
                return null;
            } else {
                // remove the link, recording the action for undo
                Selectable command = EditOps.createCommand(8, 7, editor, pos0, size0 - pos0 + 1, ld);
                editor.getUndoManager().addEdit(command);
                setLink_s = getLinkElement(pos0, size0 - pos0 + 1);
                return setLink_s;
            }
        }
        // Setting the href is recorded as undo code 4, before the old attributes are cleared.
        Selectable command = EditOps.createCommand(8, 4, editor, pos0, size0 - pos0 + 1, ld);
        editor.getUndoManager().addEdit(command);
        AttributeSet2.clear(linkAttrs);
        boolean mixedAttrib = false;
        for (Enumeration attributeNames = attributes.keys(); attributeNames.hasMoreElements(); ) {
            String attribute = (String) attributeNames.nextElement();
            if (attribute.equals("style") || attribute.equals("class"))
                mixedAttrib = true;

            if (getAllowedChildren("a").contains(attribute)) {
                if (((String) attributes.get(attribute)).length() != 0)
                    link.setAttribute(attribute, (String) attributes.get(attribute));
            } else {
                System.out.println(attribute + " attribute is not allowed for a element");
            }
        }
        if (mixedAttrib)
            DocumentUtils.applyStyles(((Element2) link.getDefaultFont()), context.getStyleContext(), context.getRenderContext(), editor);
        AnchorNode.updateLink(this, link, pos0, size0);
        return setLink_s;
    }

    public Hashtable getTextAttributes(int p) {
        Hashtable memo = new Hashtable();
        TextElement link = (TextElement) getChar(p);
        Set s = link.getAttributeSet().getMap().keySet();
        for (String att : (Set<String>) s) {
            memo.put(att, link.getAttribute(att));
        }

        return memo;
    }
}
