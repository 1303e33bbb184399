/*
 * Connects an HTML document model to its on-screen view and caret. Each public operation asks the
 * model (document_z) to change content, styles or table structure and gets back a Selection
 * covering the changed span. It then hands that Selection to the view for repainting, usually
 * through refreshView, which repaints in two passes around hiding the caret, moving it and
 * changing the background. Table operations find their TableLayout from the caret's selected
 * table, from the context's table tracker, or by looking up a position in the model. The context,
 * view, caret state and model fields are shared by all methods and used without null checks, so
 * they must be assigned before any call.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.action.TableAction;
import com.dallator.eop.editor.style.StyleBlock;
import com.dallator.eop.editor.document.CharStyle;
import com.dallator.eop.editor.document.ContentBuilder;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.DocumentOps;
import com.dallator.eop.editor.document.ElementFactory;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.ReadOnlySpan;
import com.dallator.eop.editor.document.Segment;
import com.dallator.eop.editor.document.Selection;
import com.dallator.eop.editor.document.SpecialRegion;
import com.dallator.eop.editor.document.TableLayout;
import com.dallator.eop.editor.document.Token;
import com.dallator.eop.editor.document.UndoableEdit2;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.dom.HtmlElement;
import com.dallator.eop.editor.document.dom.Node2;
import com.dallator.eop.editor.document.style.AttributeSet2;
import com.dallator.eop.editor.document.style.HtmlStyleSheet;
import com.dallator.eop.editor.importer.ContentImporter;
import com.dallator.eop.editor.util.ContentUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DocumentEditor2
{
    // ~ Instance Fields --------------------------------------------------------------------------
    EditorContext	context_s;

    /**
     * View that repaints selections and owns the canvas; it may or may not supply an editor caret,
     * as reported by hasCaret.
     */
    EditorView		view_s;
    /**
     * Caret position plus the active text or table-cell selection; several operations clear or
     * collapse it before editing.
     */
    CaretState		caret_s;
    /**
     * Content model that does the actual edits; resetDocument, deleteMarked and isLocked cast it
     * to HtmlDocument, so those calls need that type.
     */
    DocumentModel	document_z;
    private int tableCounter = 0;
    // ~ Methods ----------------------------------------------------------------------------------
    /**
     * Resets the document, updating view and caret.
     */
    public void reload()
    {
        // A non-quiet reset, so every selection step below is also repainted.
        resetDocument(false);
    }

    /**
     * @param quiet True if the document should be quietly reset, without distinct visual, caret and selection resetting.
     */
    public void resetDocument(boolean quiet)
    {
        // The style sheet is cleared before any import, so the importer is built from whatever
        // getStyleSheet returns after that reset.
        resetView();
        context_s.setStyleSheet((HtmlStyleSheet) null);
        // Importing runs only when the context reports a pending import; any exception is printed
        // and the reset goes on with the model's current content.
        if (context_s.isImportPending())
        {
            try
            {
                ContentImporter importer = new ContentImporter(context_s, context_s.getStyleSheet());
                importer.importContent(ContentUtilities.getContent(context_s, context_s.getContentSource()), (byte) 2);
                context_s.getStructureView().refresh();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // The model's content is reset after the import, so it starts from the freshly imported
        // content when there was one.
        document_z.resetContent();

        // An active selection is collapsed to offset 0 before the model's whole-document selection
        // is taken.
        if (caret_s.isSelectionActive())
        {
            caret_s.collapseSelection(0);
        }

        // The model's whole document, then its first character, are selected in turn, and each is
        // repainted unless quiet.
        Selection everything = document_z.selectAll();
        if (!quiet)
        {
            view_s.refreshSelection(everything, true, false, false);
        }

        Selection firstChar = document_z.select(document_z.getFirstPosition(), 0, 1);
        if (!quiet)
        {
            view_s.refreshSelection(firstChar, true, false, false);
        }

        // A character style is applied to the span given by 0 and 1; its Selection is what the
        // caret later shows.
        Selection characters = document_z.applyCharStyle(0, 1, null, new CharStyle("valid", 1, true, true, true, Color.white));

        if (!quiet)
        {
            view_s.refreshSelection(characters, true, false, false);
        }

        // The caret is fetched only when the view reports one, and is hidden before being moved so
        // it is not drawn at its old place.
        Caret caret = null;
        if (view_s.hasCaret())
        {
            caret = view_s.getEditorCaret();
        }

        if (caret != null)
        {
            caret.setHidden(true);
        }

        // The caret state moves to offset 0 even in quiet mode; the flag tells it whether the view
        // has a caret at all.
        caret_s.moveTo(0, view_s.hasCaret());

        if (!quiet)
        {
            view_s.showSelection(characters, false);
        }

        // Quiet mode still resets content, selection, character style and caret position; it skips
        // only the repaints and this caret refresh, and the HtmlDocument dirty flag is cleared
        // either way.
        if (!quiet)
        {
            caret_s.refresh();
        }

        ((HtmlDocument) document_z).dirty = false;
    }

    /**
     * Writes seven CSS properties into atrs, taking each from atrTable when it has the key and
     * otherwise from old. For example, a color in atrTable wins over old's color, while a missing
     * font-style falls back to old's font-style. When neither table has the key, null is passed to
     * setProperty.
     */
    private void applyStyleAttributes(AttributeSet2 atrs, Hashtable atrTable, Hashtable old)
    {
        if (atrTable.get("font-weight") != null)
        	atrs.setProperty("font-weight", (String) atrTable.get("font-weight"));
        else
        	atrs.setProperty("font-weight", (String) old.get("font-weight"));
        if (atrTable.get("color") != null)
        	atrs.setProperty("color", (String) atrTable.get("color"));
        else
        	atrs.setProperty("color", (String) old.get("color"));
        if (atrTable.get("background-color") != null)
        	atrs.setProperty("background-color", (String) atrTable.get("background-color"));
        else
        	atrs.setProperty("background-color", (String) old.get("background-color"));
        if (atrTable.get("font-style") != null)
        	atrs.setProperty("font-style", (String) atrTable.get("font-style"));
        else
        	atrs.setProperty("font-style", (String) old.get("font-style"));
        if (atrTable.get("text-decoration") != null)
        	atrs.setProperty("text-decoration", (String) atrTable.get("text-decoration"));
        else
        	atrs.setProperty("text-decoration", (String) old.get("text-decoration"));
        if (atrTable.get("font-family") != null)
        	atrs.setProperty("font-family", (String) atrTable.get("font-family"));
        else
        	atrs.setProperty("font-family", (String) old.get("font-family"));
        // Only a new font-size gets the unit from getFontSizeUnit added: if that unit were "px",
        // "12" would become "12px". A fallback value from old is written unchanged.
        if (atrTable.get("font-size") != null)
        {
            String unit = getFontSizeUnit();
        	atrs.setProperty("font-size",
                       new StringBuffer().append((String) atrTable.get("font-size"))
                                                                      .append(unit)
                                                                      .toString()) ;
        }
        else
        	atrs.setProperty("font-size", (String) old.get("font-size"));
    }

    /**
     * Each key of styles is a selector mapped to a Vector: [0] an Integer kind, [1] the StyleBlock
     * of an existing rule, [2] a Hashtable of new values and an optional [3] Hashtable of values
     * written as-is and used as fallbacks. Kinds 1 and 2 replace an existing rule, 4 adds a rule
     * and 3 deletes one; any other kind is ignored. Hashtable enumeration order is unspecified, so
     * rules are handled in no fixed order.
     */
    public void applyStyleTable(Hashtable styles)
    {
        // These constants match the Integer kind codes stored in element 0 of each entry.
        final int kindNone = 1;
        final int kindStyle = 2;
        final int kindDelete = 3;
        final int kindTag = 4;

        // Collects every touched selector name once, for the single updateStyles call after the
        // loop.
        Vector seq = new Vector();
        HtmlStyleSheet sheet = context_s.getStyleSheet();
        for (Enumeration keys = styles.keys(); keys.hasMoreElements(); )
        {
            AttributeSet2 attrs = null;
            String selector = (String) keys.nextElement();
            Vector val = (Vector) styles.get(selector);
            Hashtable atrTable = (Hashtable) val.elementAt(2);
            Hashtable hco = null;
            // Element 3 is optional; an empty table makes every fallback lookup in
            // applyStyleAttributes return null.
            if (val.size() >= 4)
            {
                hco = (Hashtable) val.elementAt(3);
            }
            else
            {
                hco = new Hashtable();
            }
            // Kind 1: the rule named by the StyleBlock is removed and a fresh rule is created
            // under the key's selector.
            if (((Integer) val.elementAt(0)).intValue() == kindNone)
            {
                StyleBlock parentId = (StyleBlock) val.elementAt(1);
                AttributeSet2 parent = sheet.getRule(parentId.toString());
                // Any exception from removing the old rule is ignored, so the new rule is still
                // created.
                try
                {
                    sheet.removeRule(parent);
                }
                catch (Exception exc)
                {
                }

                // create new rule
                attrs = sheet.createRule(selector);
                // write changes directly
                for (Enumeration e = hco.keys(); e.hasMoreElements(); )
                {
                    String attr = (String) e.nextElement();
                    String newVal = (String) hco.get(attr);
                    attrs.setProperty(attr, newVal);
                }
                // The fallback values were written first; applyStyleAttributes then overwrites the
                // seven known properties with the new values where they are present.
                if (!seq.contains(selector))
                {
                    seq.addElement(selector);
                }
                applyStyleAttributes(attrs, atrTable, hco);
            }
            else if (((Integer) val.elementAt(0)).intValue() == kindTag)
            {
                // create new rule
                attrs = sheet.createRule(selector);

                // write changes directly
                for (Enumeration e = hco.keys(); e.hasMoreElements(); )
                {
                    String attr = (String) e.nextElement();
                    String newVal = (String) hco.get(attr);
                    attrs.setProperty(attr, newVal);
                }
                if (!seq.contains(selector))
                {
                    seq.addElement(selector);
                }
                applyStyleAttributes(attrs, atrTable, hco);
            }
            else if (((Integer) val.elementAt(0)).intValue() == kindDelete)
            {
                attrs = sheet.getRule(((StyleBlock) val.elementAt(1)).toString()) ;
                sheet.removeRule(attrs);

                if (!seq.contains(selector))
                {
                    seq.addElement(selector);
                }
                attrs = null;
            }
            else
            {
                // Kind 2 is like kind 1, but it also records the selector name the new rule
                // reports, when that name is not already listed.
                if (((Integer) val.elementAt(0)).intValue() == kindStyle)
                {
                    attrs = sheet.getRule(((StyleBlock) val.elementAt(1)).toString()) ;

                    try
                    {
                        sheet.removeRule(attrs);
                    }
                    catch (Exception exc)
                    {
                    }

                    // create new rule
                    attrs = sheet.createRule(selector);
                    if (!seq.contains(selector))
                    {
                        seq.addElement(selector);
                    }
                    if (!seq.contains(attrs.getSelector().getName()))
                    {
                        seq.addElement(attrs.getSelector().getName());
                    }
                    // write changes directly
                    for (Enumeration e = hco.keys(); e.hasMoreElements(); )
                    {
                        String attr = (String) e.nextElement();
                        String newVal = (String) hco.get(attr);
                        attrs.setProperty(attr, newVal);
                    }
                    applyStyleAttributes(attrs, atrTable, hco);
                }
            }
            // now update stylesheet with captured new style reference
            if (attrs != null)
            {
                // Each created rule is pushed to the style sheet by its selector's string form.
                sheet.updateRule(attrs.getSelector().toString());
            }
        }
        // After all entries, the model restyles the collected selectors and the whole document
        // range is repainted with the model's background color.
        document_z.updateStyles(seq);
        Selection sel = new Selection(document_z.getStartOffset(), document_z.getEndOffset(),
        		document_z.getContent(document_z.getStartOffset(), document_z.getEndOffset()), Selection.ITEM);
        refreshStyles();
        refreshView(sel, -1, document_z.getBackgroundColor());
    }

    /**
     * When the caret has a selected table, that table and its selected cells are used; otherwise
     * the table is found by position and cells stays null.
     */
    public void deleteItem(int item) throws Exception
    {
        TableLayout tl = caret_s.getSelectedTable(false);
        ArrayList cells = null;
        if (null != tl)
        {
        	cells = caret_s.getSelectedCells();
        }
        else
        {
        	tl = document_z.getTableAt(item);
        }
        // The start of the cell at item is read before deleteItems changes the layout; the caret
        // returns there after the repaint.
        int val = tl.getCell(item).getStart();

        // The caret selection is cleared and collapsed before deleting, so it does not point into
        // cells that are about to be removed.
        caret_s.setSelection(-1, -1);
        caret_s.collapseSelection(-1);
        // A null Selection from the model means nothing is repainted.
        Selection sel = document_z.deleteItems(item, tl, cells);
        if (sel != null)
        {
            refreshView(sel, val, null);
        }
    }

    /**
     * Resolves the table the same way as deleteItem, but the caret goes back to the table's start
     * offset.
     */
    public void deleteSelection(int table) throws Exception
    {
        TableLayout tl = caret_s.getSelectedTable(false);
        ArrayList selection = null;
        if (null != tl)
        {
            selection = caret_s.getSelectedCells();
        }
        else
        {
            tl = document_z.getTableAt(table);
        }
        int col = tl.getStart();
        caret_s.setSelection(-1, -1);
        caret_s.collapseSelection(-1);
        // isBlock is read before deleteSelected, because the layout is changed by the delete.
        boolean block = tl.isBlock();
        Selection sel = document_z.deleteSelected(table, tl, selection);
        if (sel != null)
        {
            refreshView(sel, col, null);
        }
        // For a block table whose element still has a parent, the table's own selection is
        // repainted again and the caret moves to the given position.
        if (block)
        {
            Node2 he = null;
            if (null != (he = tl.getElement()))
            {
                if (null != he.getParent())
                {
                    refreshView(tl.getSelection(), table, null);
                }
            }
        }
    }

    /**
     * The table is always found by position here. When the model returns no Selection, the view
     * refreshes the table itself.
     */
    public void clearItem(int item) throws Exception
    {
        TableLayout tl = document_z.getTableAt(item);
        int val = tl.getStart();
        Selection sel = document_z.clearItem(item);

        if (sel != null)
        {
            refreshView(sel, val, null);
        }
        else
        {
            view_s.refreshTable(true);
        }
    }

    /**
     * The table tracker's current table is used before a lookup by position; the same order is
     * used by the update and refresh methods below.
     */
    public void insertItem(int table, Vector elements, Hashtable atts)
    {
        TableLayout tl = context_s.getTableTracker().getCurrentTable();
        if (tl == null)
        {
            tl = document_z.getTableAt(table);
        }
        Selection sel = document_z.insertItems(tl, table, elements, atts);
        refreshView(sel, table, null);
    }

    /**
     * With a cell selection the model sets attributes on the selected cells and the resolved table
     * is not passed; otherwise the whole table gets them.
     */
    public void updateItemAttributes(int id, Hashtable atrs)
    {
        TableLayout tl = context_s.getTableTracker().getCurrentTable();
        if (tl == null)
        {
            tl = document_z.getTableAt(id);
        }
        Selection sel;
        if (!caret_s.isCellSelection())
        {
            sel = document_z.setTableAttributes(tl, id, atrs);
        }
        else
        {
            sel = document_z.setCellAttributes(atrs);
        }
        refreshView(sel, id, null);
    }

    /**
     * Uses the same table-or-cell split as updateItemAttributes, but for properties instead of
     * attributes.
     */
    public void updateItemProperties(int id, Hashtable atrs)
    {
        TableLayout tl = context_s.getTableTracker().getCurrentTable();
        if (tl == null)
        {
            tl = document_z.getTableAt(id);
        }
        Selection sel;
        if (!caret_s.isCellSelection())
        {
            sel = document_z.setTableProperties(tl, id, atrs);
        }
        else
        {
            sel = document_z.setCellProperties(atrs);
        }
        refreshView(sel, id, null);
    }

    /**
     * The model records the caption first, then the layout's caption text and alignment are set
     * from the "caption" and "captionalign" keys.
     */
    public void updateCaption(int table, Hashtable atts)
    {
        TableLayout tl = context_s.getTableTracker().getCurrentTable();
        if (tl == null)
        {
            tl = document_z.getTableAt(table);
        }

        Selection sel = document_z.setCaption(tl, table, atts);

        tl.setCaptionText((String) atts.get("caption"), context_s);
        String op = (String) atts.get("captionalign");
        // Maps "left", "right", "top" and "bottom" to the layout's caption constants; a missing or
        // other value leaves -1.
        int align = -1;
        if (op != null)
        {
            if (op.equals("left"))
            {
                align = TableLayout.CAPTION_LEFT;
            }
            else if (op.equals("right"))
            {
                align = TableLayout.CAPTION_RIGHT;
            }
            else if (op.equals("top"))
            {
                align = TableLayout.CAPTION_TOP;
            }
            else if (op.equals("bottom"))
            {
                align = TableLayout.CAPTION_BOTTOM;
            }
        }

        tl.setCaptionAlign(align);
        refreshView(sel, table, null);
    }

    public TableLayout findItem(int hs, boolean uv)
    {
        return null;
    }

    public TableLayout locate(TableLayout tl, int id)
    {
        return null;
    }

    /**
     * The layout updates itself from the old info range and the new arrays. Block and default
     * styles are then reapplied to its element before it is repainted as a GROUP selection, with
     * the caret moved to item.
     */
    public void updateTable(TableLayout layout, int item, int oldInfoStart,
                            int oldInfoEnd, String table[][], String info[][],
                            String id)
    {
        layout.update(oldInfoStart, oldInfoEnd, table, info, id);
        Hashtable blocks = document_z.getStyleContext().getBlockStyles();
        Hashtable defaults = document_z.getStyleContext().getDefaultStyles();
        DocumentOps.applyStyles(layout.getElement(), blocks, defaults, context_s);
        Selection sel = new Selection(layout.getStart(), layout.getEnd(),
                                      layout.getContent(), Selection.GROUP);
        refreshView(sel, item, null);
    }

    /**
     * Looks up the table at id and uses id both as the table's position and as the caret target.
     */
    public void updateTableAt(int id, int oldInfoStart, int oldInfoEnd,
                              String table[][], String info[][], String s)
    {
        updateTable(document_z.getTableAt(id), id, oldInfoStart, oldInfoEnd, table,
                    info, s);
    }

    public void refreshItem(int item)
    {
        TableLayout tl = context_s.getTableTracker().getCurrentTable();
        if (tl == null)
        {
            tl = document_z.getTableAt(item);
        }
        Selection sel = document_z.refreshItem(tl, item);
        refreshView(sel, item, null);
    }

    /**
     * The caret is not moved (-1), and a null Selection skips the repaint.
     */
    public void setItemValues(int id, Hashtable values)
    {
        Selection sel = document_z.setItemValues(id, values);
        if (sel != null)
        {
            refreshView(sel, -1, null);
        }
    }

    /**
     * Repaints sel in two passes: first with flags true,false,false, then with false,true,true
     * after the caret changes. A negative cb leaves the caret where it is, and a null color keeps
     * the background. The caret is hidden before moving so it is not drawn twice, and the caret
     * state is refreshed last.
     */
    private void refreshView(Selection sel, int cb, Color color)
    {
        view_s.refreshSelection(sel, true, false, false);
        Caret caret = view_s.getEditorCaret();
        if (caret != null)
        {
            caret.setHidden(true);
        }
        if (0 <= cb)
        {
            caret_s.moveTo(cb, true);
        }
        if (null != color)
        {
            view_s.setBackground(color);
        }
        view_s.refreshSelection(sel, false, true, true);
        caret_s.refresh();
    }

    /**
     * Only the model is changed; nothing is repainted here.
     */
    public void setAttributes(int hs, Hashtable attr)
    {
        document_z.setAttributes(hs, attr);
    }

    /**
     * Acts only when item lies in [start offset, limit); for example, with start 0 and limit 10,
     * item 10 is ignored.
     */
    public void selectItem(int item, boolean element)
    {
        Caret caret = null;
        int o = document_z.getStartOffset();
        int l = document_z.getLimit();
        if (o <= item && item < l)
        {
            if (caret_s.isSelectionActive())
            {
                // collapse the selection before repainting
                caret_s.collapseSelection(caret_s.getSelectionStart());
                Graphics g = view_s.getCanvas().getGraphics();
                try
                {
                    view_s.getCanvas().paint(g);
                }
                finally
                {
                    if (g != null)
                    {
                        g.dispose();
                    }
                }
            }
            caret = view_s.getEditorCaret();
            if (caret != null)
            {
                caret.setHidden(true);
            }
            caret_s.moveTo(item, element);
            // A null Selection asks the view to refresh without a specific range; the caret is
            // scrolled into view only when element is true.
            view_s.refreshSelection(null, false, true, true);
            if (element && caret != null)
            {
                caret.ensureVisible();
            }
        }
    }

    public void focusItem(int item)
    {
    	// An undoable edit is created and registered before the selection changes and committed
    	// after it, so the change becomes one undo step.
    	ElementFactory.BlockquoteElement blockquote = (ElementFactory.BlockquoteElement)
                ElementFactory.create(4,
                                     2, context_s, item, 1, null);
    	context_s.getUndoSupport().addEdit(blockquote);
        Selection sel = null;
        sel = document_z.selectItem(item, 1);
        blockquote.commit((Object) null);
        view_s.refreshSelection(sel, true, false, false);

        Caret caret = view_s.getEditorCaret();
        if (caret != null)
        {
            caret.setHidden(true);
        }
        view_s.refreshSelection(sel, false, true, true);
        // With several ranges, pos counts down once for each range before the one whose x equals
        // item. For ranges with x 5, 8 and 12 and item 12, pos ends at 10. item must match some
        // range's x, or the index runs past the array.
        if (sel.getRanges() != null && sel.getRanges().length > 1)
        {
            int pos = item;
            Point[] range = sel.getRanges();
            int i = 0;
            while (item != (int) range[i++].x)
            {
                pos--;
            }
            caret_s.selectCell(pos);
        }
        caret_s.refresh();
    }

    /**
     * Removes the line at id and repaints without moving the caret.
     */
    public void deleteLine(int id)
    {
        Selection sel = document_z.removeLineAt(id);
        refreshView(sel, -1, null);
    }

    public void deleteRow(int id)
    {
        Selection sel = document_z.removeElementAt(id);
        refreshView(sel, -1, null);
    }

    /**
     * Each marked key is a Node2, replaced by its nearest HtmlElement (itself or an ancestor);
     * keys with no such ancestor are dropped. With no elements left, the method returns before
     * batch mode is turned on.
     */
    public void deleteMarked(HashMap marked)
    {
        // identify elements of marked ranges
        HashSet elemts = new HashSet(marked.size());
        Iterator iter = marked.keySet().iterator();
        while (iter.hasNext())
        {
            Node2 t = (Node2) iter.next();
            while (null != t)
            {
                if (t instanceof HtmlElement)
                {
                    elemts.add(t);
                    break;
                }
                t = t.getParent();
            }
        }
        if (elemts.isEmpty())
            return;

        Selection selection = null;
        Caret caret = view_s.getEditorCaret();
        // Batch mode is on while segments are edited and is switched off before the final repaint.
        context_s.getUndoSupport().setBatchMode(true);
        List segments = ((HtmlDocument) document_z).getSegments(elemts);
        // Segments run from last to first, and tokens in each segment from the end index down to
        // the start.
        for (int i = segments.size() - 1; 0 <= i; i--)
        {
            Segment segment = (Segment) segments.get(i);
            if (null != segment)
            {
                Node2 pn = null;
                Node2 st = pn = segment.getStartNode();
                int si = segment.getStartIndex();
                boolean done = false;
                // ei is decremented in the test, and the last pass uses the start node. For si 3
                // and end 5: tokens 4 and 3 are read, then the start node when 3 >= 3.
                for (int ei = segment.getEndIndex(); !done;)
                {
                    done = si >= ei--;
                    Node2 t = done ? st : document_z.getToken(ei).getNode();
                    // When the node changes between tokens, pn climbs toward the common ancestor
                    // with t. The first marked node met is edited at ei + 1, the token after the
                    // current one.
                    if (t != pn)
                    {
                        Node2 anc = t.commonAncestor(pn);
                        while (anc != pn)
                        {
                            // Removing the node from marked means each marked node is edited at
                            // most once.
                            if (null != marked.remove(pn))
                            {
                                // The previous edit's Selection is repainted before the next edit;
                                // the caret is hidden once and then set to null so it is not
                                // hidden again.
                                if (null != selection)
                                {
                                    if (caret != null)
                                    {
                                        caret.setHidden(true);
                                        caret = null;
                                    }
                                    view_s.refreshSelection(selection, true, true, false);
                                }
                                // extract marked tag
                                Hashtable ht = ((Element2) pn).getTag().getAttributes();
                                // Attributes other than "name" keep the element, minus "name":
                                // {name, class} becomes {class}. Only "name", or no attributes at
                                // all, removes the element.
                                if (null != ht && 0 < ht.size() && (1 != ht.size() || !ht.containsKey("name")))
                                {
                                    Hashtable copy = (Hashtable) ht.clone();
                                    copy.remove("name");
                                    selection = document_z.updateElementAt(ei + 1, copy);
                                }
                                else
                                {
                                    selection = document_z.removeElementAt(ei + 1);
                                }
                                break;
                            }
                            pn = pn.getParent();
                        }
                        pn = t;
                    }
                }
            }
        }
        context_s.getUndoSupport().setBatchMode(false);
        refreshView(selection, -1, null);
    }

    public HtmlDocument.Catalog getCatalog()
    {
        return document_z.getCatalog();
    }

    public void replaceItem(int id, Hashtable atrs)
    {
        Selection sel = document_z.replaceItem(id, atrs);
        refreshView(sel, -1, null);
    }

    /**
     * Maps the action to a SpecialRegion selection; any other action beeps and returns before any
     * undo edit is created.
     */
    public void applyRegion(int id, TableAction kind) throws Exception
    {
        Selection sel = null;
        if (kind.equals(TableAction.ROWS))
        {
            sel = SpecialRegion.ROWS;
        }
        else if (kind.equals(TableAction.COLUMNS))
        {
            sel = SpecialRegion.COLUMNS;
        }
        else if (kind.equals(TableAction.GROUPS))
        {
            sel = SpecialRegion.GROUPS;
        }
        else if (kind.equals(TableAction.ALL))
        {
            sel = SpecialRegion.ALL;
        }
        else
        {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        TableLayout t = document_z.getTableAt(id);
        UndoableEdit2 f = ElementFactory.create(10,
                                                                11, context_s, id, 0, t);
        context_s.getUndoSupport().addEdit(f);
        // The region is applied at the (column, row) of the cell at id.
        sel = t.applyRegion(new Point(t.getColumnOf(id), t.getRowOf(id)), sel);
        view_s.refreshSelection(sel, true, false, false);
        boolean doSecond = false;
        // When the cell at the new selection's start has its own ranges, that cell's selection is
        // used for the second repaint and the first flag becomes true.
        Selection sel2 = t.findCell(sel.getStart()).getSelection();
        if (sel2.getRanges() != null)
        {
            doSecond = true;
            sel = sel2;
        }
        // The undo edit is committed after the layout change and before the caret moves to the
        // start of that cell.
        f.commit((Object) null);
        Caret caret = view_s.getEditorCaret();
        if (caret != null)
        {
            caret.setHidden(true);
        }
        caret_s.moveTo(t.findCell(sel.getStart()).getStart(), true);
        view_s.refreshSelection(sel, doSecond, true, true);
        caret_s.refresh();
    }

    /**
     * Works only with more than one selected cell, in the table at the caret position; one or no
     * cell does nothing.
     */
    public void regroup() throws Exception
    {
        Selection selection = null;
        ArrayList rows;
        TableLayout tl = null;
        if ((rows = caret_s.getSelectedCells()) != null && rows.size() > 1)
        {

            tl = document_z.getTableAt(caret_s.getCaretPosition());
            UndoableEdit2 f = ElementFactory.create(10,
                                                                    11, context_s, caret_s.getCaretPosition(), 0, tl);
            context_s.getUndoSupport().addEdit(f);

            caret_s.setSelection(-1, -1);
            caret_s.collapseSelection(-1);
            selection = tl.regroup(rows);
            view_s.refreshSelection(selection, true, false, false);
            boolean doSecond = false;
            Selection sel2 = tl.findCell(selection.getStart()).getSelection();
            if (sel2.getRanges() != null)
            {
                doSecond = true;
                selection = sel2;
            }
            f.commit((Object) null);

            Caret caret = view_s.getEditorCaret();
            if (caret != null)
            {
                caret.setHidden(true);
            }
            caret_s.moveTo(tl.findCell(selection.getStart()).getStart(), true);
            view_s.refreshSelection(selection, doSecond, true, true);
            caret_s.refresh();
        }
    }

    /**
     * Only BACKWARD shifts backward; every other action shifts forward.
     */
    public void shiftCells(int table, int shift, TableAction kind)
    {
        boolean forward = true;
        if (kind.equals(TableAction.BACKWARD))
        {
            forward = false;
        }
        Selection sel = document_z.shiftCells(table, shift, forward);

        refreshView(sel, table, null);
    }

    public boolean isTracking()
    {
        return context_s.getTableTracker().isActive();
    }

    public boolean isEditable()
    {
        return document_z.isEditable();
    }

    public boolean isFlagged(int cp)
    {
        return document_z.isFlagged(cp);
    }

    /**
     * Looks up the node at the position and passes it, with 0, to DocumentOps.isLocked.
     */
    public boolean isLocked(int choiceStart)
    {

        return DocumentOps.isLocked((HtmlDocument) document_z,
                                  document_z.getNodeAt(choiceStart), 0);
    }

    /**
     * Only ContentBuilder tokens can be tags; any other token gives false.
     */
    public boolean isStartTag(int cp)
    {
        Token t = document_z.getToken(cp);
        if (t instanceof ContentBuilder)
        {
            return ((ContentBuilder) t).isStartTag();
        }
        return false;
    }

    public boolean isEndTag(int cp)
    {
        Token t = document_z.getToken(cp);
        if (t instanceof ContentBuilder)
        {
            return ((ContentBuilder) t).isEndTag();
        }
        return false;
    }

    /**
     * Only ReadOnlySpan tokens can repeat; any other token gives false.
     */
    public boolean isRepeating(int cp)
    {
        Token t = document_z.getToken(cp);
        if (t instanceof ReadOnlySpan)
        {
            return ((ReadOnlySpan) t).isRepeating();
        }
        return false;
    }

    public Element2 findNamedItem(String name)
    {
        return document_z.getCatalog().findElement(name, true, true);
    }

    /**
     * Returns the ReadOnlySpan level, or -1 for any other token.
     */
    public int getLevel(int cp)
    {
        Token t = document_z.getToken(cp);
        if (t instanceof ReadOnlySpan)
        {
            return ((ReadOnlySpan) t).getLevel();
        }
        return -1;
    }

    /**
     * When position equals the current cell selection's bounds, it is widened in place to the
     * selected table, or else to the selected cell. For example, (40,55) with a selected table
     * spanning 30..90 becomes (30,90), and the caller's Point is changed.
     */
    public String getPositionKey(boolean isEnd, Point position, String topLine)
    {
        // check for implicit positions
        CaretState cs;
        if (null != position && null != (cs = context_s.getCaretState()) && cs.isCellSelection() && position.x == cs.getSelectionStart() && position.y == cs.getSelectionEnd())
        {
            TableLayout tl;
            if (null != (tl = cs.getSelectedTable(true)))
            {
                position.x = tl.getStart();
                position.y = tl.getEnd();
            }
            else
            {
                TableLayout.Cell ra;
                if (null != (ra = cs.getSelectedCell()))
                {
                    position.x = ra.getStart();
                    position.y = ra.getEnd();
                }
            }
        }
        return document_z
                .getPositionKey(isEnd, position, false, false, null, null, topLine);
    }

    public Color getColor()
    {
        return document_z.getBackgroundColor();
    }

    public String getTitle2()
    {
        return document_z.getTitle();
    }

    /**
     * The model decides whether start..end lies inside its content.
     */
    public boolean isInRange(int start, int end)
    {
        return document_z.containsRange(start, end);
    }
}
