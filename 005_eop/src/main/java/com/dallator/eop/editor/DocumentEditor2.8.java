/*
 * Puts one public API over an editor context, a view, a caret state and a document model whose
 * element attributes are checked against a DTD. Most methods hand their work straight to the
 * EditorContext. The rest combine the model, view and caret. Several content edits (attributes,
 * image size, moves, map changes) take the same steps in order: check the position, create an edit
 * record and give it to the undo manager, change the model, then push a Selection to the view and
 * update the caret. Edit listeners sit in a copy-on-write Vector and are notified once a document
 * has loaded. dispose releases and nulls the shared fields, so methods that use them can't be
 * called afterwards.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.element.Element;
import com.dallator.eop.editor.document.Layout;
import com.dallator.eop.editor.document.EditFactory;
import com.dallator.eop.editor.document.ElementAttributes;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.ElementItem;
import com.dallator.eop.editor.document.EditRecord;
import com.dallator.eop.editor.document.EditableFlow;
import com.dallator.eop.editor.document.Segment;
import com.dallator.eop.editor.document.CharItem;
import com.dallator.eop.editor.io.DocumentLoader;
import com.wutka.dtd.DTD;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

public class DocumentEditor2 {
    // ----------------------------------------------------------------------
    // MODEL DATA FIELDS
    // ----------------------------------------------------------------------

    EditorContext context;
    EditorView view;
    CaretState caret;
    DocumentModel document;

    /**
     * Copy-on-write list of EditListener objects: it is never changed in place, only swapped for a
     * changed clone under the instance lock, so fireEditEvent can loop over it without locking.
     */
    private Vector listeners;

    private int counter = 0;

    /**
     * Background spell-check thread; dispose detaches it from the view before interrupting it.
     */
    SpellCheckThread helper;
    com.wintertree.ssce.PropSpellingSession dictionary;

    // EXTERNALLY USED METHODS
    // -----------------------

    public void openUrl(String url)
    {
        // Any exception, including the MalformedURLException from a bad string, is caught and
        // dropped, so the caller gets no sign that opening failed.
        try
        {
            context.openDocument(new URL(url));
        }
        catch (Exception eee)
        {
        }

    }

    public java.net.URL getDocumentUrl()
    {
        return context.getDocumentUrl();
    }

    public void setDocumentUrl(URL url)
    {
        context.setDocumentUrl(url);
    }

    public boolean isDirty()
    {
        return context.isDirty();
    }

    public void setModified(boolean modified)
    {
        context.setModified(modified);
    }

    public com.dallator.eop.editor.selection.SelectionModel getSelectionModel()
    {
        return context.getSelectionModel();
    }

    public void setSelectionModel(com.dallator.eop.editor.selection.SelectionModel selectionModel)
    {
        context.setSelectionModel(selectionModel);
    }


    public void setUiProxy(IUIProxy proxy)
    {
        context.setUiProxy(proxy);
    }

    public void setEventListener(UiEventListener listener)
    {
        context.setEventListener(listener);
    }


    public Hashtable getDocumentProperties()
    {
        return document.getProperties();
    }


    public void setStyleSheet(String styleSheet)
    {
        context.setStyleSheet(styleSheet);
    }


    public String getTitle()
    {
        return context.getTitle();
    }


    public boolean canEdit(int pos, int len)
    {
        int adjustedLen = len;
        // A zero length is widened to one item, so an empty range still checks the item at pos;
        // canEdit(5, 0) asks about position 5 with length 1.
        if (adjustedLen == 0)
        {
            adjustedLen = 1;
        }
        return context.getItemFlow().canEdit(pos, adjustedLen, false);
    }

    public boolean tryMove(int pos, int len, boolean parentOk)
    {
        int adjustedLen = len;
        // Same zero-to-one widening as canEdit; the flow is cast to EditableFlow to reach
        // canEditRange, which also takes the parentOk flag.
        if (adjustedLen == 0)
        {
            adjustedLen = 1;
        }
        return ((EditableFlow) context.getItemFlow()).canEditRange(pos, adjustedLen, false, parentOk);
    }

    /**
     * Tells whether a segment starts at the given position.
     */

    public boolean hasItemAt(int pos)
    {
        // Position 0 counts as a segment start even if no segment is found there.
        if (pos == 0)
        {
            return true;
        }
        Segment segment = context.getItemFlow().getSegmentAt(pos);
        if (segment != null)
        {
            // True only on the exact first offset: for a segment at offset 10, position 10 gives
            // true and position 12 gives false.
            if (pos == segment.getOffset())
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Loads a document.
     */

    public void loadDocument(String id) throws Exception
    {
        // The loader reads the source into the context's resources and load context before the
        // model itself loads the same id.
        createLoader().load(id, context.getResources(), context.getLoadContext(), true);

        document.load(id);
        // The selection spans the whole document, from its start for its full length, so both view
        // updates below cover every segment.
        com.dallator.eop.editor.document.Selection selection = new com.dallator.eop.editor.document.Selection(document.getStart(), document.getLength(),
                document.getSegments(document.getStart(), document.getLength()), com.dallator.eop.editor.document.Selection.ITEM);
        // The view is updated twice with different flags, with the caret marked dirty and the
        // background set in between; caret.update and the listener call come only after the second
        // update.
        view.update(selection, true, false, false);

        Caret caretObj = view.getCaret();
        if (caretObj != null)
        {
            caretObj.setDirty(true);
        }
        view.setBackground(document.getBackground());
        view.update(selection, false, true, true);

        caret.update();

        fireEditEvent();

    }

    public String getProperty(String property)
    {
        return document.getProperty(property);
    }


    public void refresh()
    {
        view.update(null, false, true, true);
    }


    public void repaintAll()
    {
        view.update(null, true, true, true);
        // Unlike refresh, this also forces every flag on in the view update and repaints the
        // caret.
        caret.repaint(true);
    }

    // STATIC ROUTINES

    public static String replaceName(String original, String replace,
                                 boolean keepPath)
    {
        return com.dallator.eop.editor.io.PathUtils.replace(original, replace, keepPath);
    }

    public static String normalizePath(String path)
    {
        return com.dallator.eop.editor.io.PathNormalizer.normalize(path);
    }


    /**
     * Flushes pending text edits.
     */

    public void flushEdits()
    {
        context.getSelectionController().flush();
    }

    public void dispose()
    {
        // Teardown order matters: the spell checker is removed from the view while the view is
        // still referenced, and only then interrupted. A repeated call finds the guarded fields
        // null and skips those steps.
        if (context != null)
        {
            context.dispose();
            context = null;
        }

        if (helper != null)
        {
            if (view != null)
            {
                view.removeSpellChecker(helper);
            }
            helper.interrupt();
            helper = null;
        }
        dictionary = null;


        if (view != null)
        {
            view = null;
        }
        if (document != null)
        {
            document.dispose();
            document = null;
        }

        caret = null;
    }

    public Element getCurrentElement()
    {
        return (Element) document.getElementTree().getCurrent();
    }

    public Element getCaretElement()
    {
        // Resolves the element under the caret position, so a break character maps to its
        // element's parent.
        return (Element) getElementAt(caret.getPosition());
    }

    private com.dallator.eop.editor.document.element.ElementNode getElementAt(int pos)
    {
        // Looks up the item at pos in the context's item flow, not in the document field.
        com.dallator.eop.editor.document.Item token = context.getItemFlow().getItem(pos);
        // a break item belongs to the parent of its element
        if (token instanceof CharItem && token.getType() == 'b')
        {
            // The parent is cast to Element, so a break whose element has a parent of another
            // ElementNode type throws ClassCastException.
            return (Element) token.getElement().getParent();
        }
        return token.getElement();

    }

    public void requestViewFocus()
    {
        view.getCanvas().requestFocus();
    }


    public Hashtable getCaretAttributes(boolean block)
    {
        com.dallator.eop.editor.document.element.ElementNode element = getCaretElement();
        if (block)
        {
            // With block set, climbs from the caret element to the nearest enclosing BlockElement,
            // so the attributes returned belong to that block rather than to an inline element.
            while (!(element instanceof com.dallator.eop.editor.document.element.BlockElement))
            {
                element = element.getParent();
            }
        }
        return ((Element) element).getAttributes().toHashtable();
    }

    public boolean applyAttributes(Hashtable attrs, boolean replace, boolean block)
    {
        // A merge with no attributes has nothing to change and counts as success. A replace goes
        // on even with an empty table, which clears every attribute.
        if (replace == false && (attrs == null || attrs.size() == 0))
        {
            return true;
        }
        int pos = caret.getPosition();
        // The check uses length 1 at the caret; a failure beeps and returns false before anything
        // is recorded.
        if (!canEdit(pos, 1))
        {
            Toolkit.getDefaultToolkit().beep();
            return false;
        }

        com.dallator.eop.editor.document.element.ElementNode thisElem = getCaretElement();
        // Same climb to the nearest BlockElement as getCaretAttributes, so block-level attributes
        // land on the enclosing block.
        if (block)
        {
            while (!(thisElem instanceof com.dallator.eop.editor.document.element.BlockElement))
            {
                thisElem = thisElem.getParent();
            }
        }
        Element elem = (Element) thisElem;
        // The element's DTD definition is looked up by its name; each new attribute must be
        // declared there.
        com.wutka.dtd.DTDElement elemDef = (com.wutka.dtd.DTDElement) ((DTD) context.getDtd()).elements.get(elem.getName());
        Enumeration keys = attrs.keys();
        while (keys.hasMoreElements())
        {
            Object attrName = keys.nextElement();

            // Every key is checked before any change is made: an undeclared name, or a value
            // outside a declared enumeration, makes the call beep and return false with the
            // element untouched.
            if (elemDef.attributes.containsKey(attrName))
            {
                com.wutka.dtd.DTDAttribute attrDef = (com.wutka.dtd.DTDAttribute) elemDef.attributes.get(attrName);
                if (attrDef.getType() instanceof com.wutka.dtd.DTDEnumeration)
                {
                    com.wutka.dtd.DTDEnumeration enumDef = (com.wutka.dtd.DTDEnumeration) attrDef.type;
                    if (!enumDef.getItemsVec().contains(attrs.get(attrName)))
                    {
                        Toolkit.getDefaultToolkit().beep();
                        return false;
                    }

                }

            }
            else
            {
                Toolkit.getDefaultToolkit().beep();
                return false;
            }

        }

        // undo.
        context.getUndoManager().getPending().add(EditFactory.create(
                19, 0, context,
                pos, 0, elem));

        // The undo record above is created before this point, while the element still has its old
        // attributes.
        ElementAttributes attributes = elem.getAttributes();
        // Replace clears first, then copies in every given pair; a merge only overwrites matching
        // names. With a=1, b=2 and new {b=3}, a merge gives a=1, b=3 and a replace gives b=3 only.
        if (replace)
        {
            ElementAttributes.clear(attributes);
        }
        keys = attrs.keys();
        while (keys.hasMoreElements())
        {
            Object name = keys.nextElement();
            attributes.put((String) name, (String) attrs.get(name));
        }

        // After the change the element is flagged modified, the model is told with no alert
        // operation, every element item is refreshed, and the view and caret are repainted.
        elem.setModified(true);

        updateElement(elem, null);

        refreshElements();
        repaintAll();
        return true;
    }


    public void scrollToElement(Element element)
    {
        // The range holds the element's start offset in x and its end in y; the caret is always
        // moved to the start.
        Point ofs = ((EditableFlow) context.getItemFlow()).getRange(element);
        setCaretIndex(ofs.x, true);
        // A selection is made only for a non-empty range, and its end is clamped to the last
        // index. With length 100 and range (90, 100), positions 90 to 99 are selected.
        if (ofs.x != ofs.y)
        {
            if (ofs.y >= document.getLength())
            {
                ofs.y = document.getLength() - 1;
            }
            context.getSelectionController().select(ofs.x, ofs.y, true);
        }
    }

    public void updateElement(Element element, String alertOp)
    {
        document.updateElement(element, alertOp);
    }

    public void bindKey(KeyStroke key, Object actionId, boolean removeOld)
    {
        bindKeyStroke(key, actionId, removeOld, false);
    }


    public void bindKeyStroke(KeyStroke key, Object actionId, boolean removeOld, boolean menuOnly)
    {
        context.bindKeyStroke(key, actionId, removeOld, menuOnly);
    }

    public KeyStroke getKeyStrokeFor(Object actionId)
    {
        return context.getKeyStroke(actionId);
    }

    public InputMap getInputMap()
    {
        return context.inputMap;
    }

    public boolean isKeyBound(KeyStroke key)
    {
        return context.isKeyBound(key);
    }

    public void mapKey(KeyStroke key, Object actionId)
    {
        context.mapKey(key, actionId);
    }


    public void mapAction(Object actionId, Action action)
    {
        mapActionEnabled(actionId, action, true);
    }

    public void mapActionEnabled(Object actionId, Action action, boolean global)
    {
        context.mapAction(actionId, action, global);
    }

    public Action getActionOrThrow(String action)
    {
        // An unknown id throws IllegalArgumentException; the message is the localized MSG_ACTIONID
        // text followed by " : " and the id.
        if (context.getAction(action) == null)
        {
            String message = context.getResources().getString("MSG_ACTIONID") + " : " + action;
            throw new IllegalArgumentException(message);
        }

        return context.getAction(action);
    }

    public Action findAction(String action)
    {
        return context.findAction(action);
    }

    public Action getActionByKey(Object actionId)
    {
        return context.findAction(actionId);
    }

    public Action getAction(Object actionId)
    {
        return context.getAction(actionId);
    }


    public KeyStroke getKeyStroke(String action)
    {
        return context.getKeyStroke(action);
    }


    public Vector getUndoList()
    {
        // The context's undo list is copied into a new Vector, so callers can change the result
        // without changing the context's list.
        return new Vector(context.getUndoList());
    }

    public Point getViewOffset()
    {
        // The view is cast to DocumentEditor to reach the offset, so this needs a view of that
        // class.
        return ((DocumentEditor) view).getViewOffset();
    }

    public Vector getPageList()
    {
        return context.getPageList();
    }

    public Object getDocumentModel()
    {
        // Returns the context's DTD object, not the DocumentModel field.
        return context.getDtd();
    }

    public void setPageName(String name)
    {
        context.setPageName(name);
    }

    public String getStatus()
    {
        return context.getStatus();
    }

    public void setEditMode(boolean editMode)
    {
        context.setEditMode(editMode);
    }

    public boolean isReadOnly()
    {
        return context.isReadOnly();
    }

    public void setShowGrid(boolean show)
    {
        context.setShowGrid(show);
    }

    public boolean canUndo()
    {
        return context.canUndo();
    }

    public boolean applyToSelection()
    {
        // Without a cell selection there is nothing to apply, so the result is false.
        if (!caret.hasCellSelection())
        {
            return false;
        }
        // The selected cell list is cloned (a shallow ArrayList copy), so the layout gets its own
        // list and not the caret's live one. The layout used is the one at the caret's cell
        // position.
        ArrayList original = (ArrayList) caret.getSelectedCells().clone();
        Layout layout = document.getLayoutAt(caret.getCellPosition());
        return layout.apply(original);
    }

    public boolean canInsertAtCaret()
    {
        Layout layout = context.getLayoutCache().getCurrent();
        int pos = caret.getCellPosition();

        // The cached current layout is used only if it still contains the caret's cell position;
        // otherwise the cache is cleared and the layout is looked up again.
        if (layout != null && !layout.contains(pos))
        {
            context.getLayoutCache().clear();
            layout = null;
        }

        if (layout == null)
        {
            layout = document.getLayoutAt(pos);
        }

        // No layout at the position means nothing can be inserted there.
        if (layout == null)
        {
            return false;
        }

        return layout.canInsert(pos);
    }

    // moves the points into a new list, grouped by their x value; the given list ends up empty
    private ArrayList groupByColumn(ArrayList original)
    {
        ArrayList groups = new ArrayList();
        Point point;
        // Each pass takes the first remaining point and moves every point with the same x into
        // groups. The result is one flat list ordered by first-seen column: (1,0), (2,0), (1,5)
        // gives (1,0), (1,5), (2,0).
        while (original.size() > 0)
        {
            point = (Point) original.get(0);
            for (int i = 0; i < original.size(); i++)
            {
                if (((Point) original.get(i)).x == point.x)
                {
                    groups.add(original.get(i));
                    original.remove(i);
                    // Stepping back one index after a removal keeps the next element, which has
                    // shifted into slot i, from being skipped.
                    i--;
                }

            }
        }
        return groups;
    }

    public void setTheme(String theme)
    {
        context.setTheme(theme);
    }

    public String getFileName()
    {
        return context.getFileName();
    }

    public String getSource()
    {
        return context.getSource();
    }


    public Hashtable getSettings2()
    {
        return context.getSettings();
    }

    public void setSettings(Hashtable clonedPrefs)
    {
        context.setSettings(clonedPrefs);
    }

    public Hashtable getMetadata()
    {
        return context.getMetadata();
    }

    public void setMetadata(Hashtable metaData)
    {
        context.setMetadata(metaData);
    }

    public boolean isBusy()
    {
        return context.isBusy();
    }

    public void setSnapToGrid(boolean snap)
    {
        context.setSnapToGrid(snap);
    }

    public void setShowRulers(boolean show)
    {
        context.setShowRulers(show);
    }


    public boolean hasSelection()
    {
        return context.hasSelection();
    }

    public void setLayout(String layout)
    {
        context.setLayout(layout);
    }

    public String getLayout()
    {
        return context.getLayout();
    }

    public Action[] getActionArray()
    {
        // The view's canvas is cast to DocumentEditor.DragDropInput to read its actions, so the
        // canvas must be of that type.
        return ((DocumentEditor.DragDropInput) context.getEditorView().getCanvas()).getActions();
    }

    public DocumentLoader createLoader()
    {
        return new DocumentLoader(context);
    }

    public void loadFile(String path, boolean simpleMode) throws Exception
    {
        DocumentLoader loader = createLoader();
        // Unlike importFile, this passes the simpleMode flag through loadWithMode; neither call
        // passes a load context.
        loader.loadWithMode(path, context.getResources(), null, true, simpleMode);
    }

    public void importFile(String path) throws Exception
    {
        DocumentLoader loader = createLoader();
        loader.load(path, context.getResources(), null, true);
    }


    public void saveFile(String target) throws Exception
    {
        DocumentLoader loader = createLoader();
        loader.save(target);
    }

    public void setInteractive(boolean interactive)
    {
        context.setInteractive(interactive);
    }

    public boolean isInteractive()
    {
        return context.isInteractive();
    }

    public void setFocusTracking(boolean tracking)
    {
        // the canvas listens to its own focus events unless tracking is switched on
        if (tracking)
        {
            ((DocumentEditor) context.getEditorView()).getCanvas().removeFocusListener((FocusListener)
                    ((DocumentEditor) context.getEditorView()).getCanvas());
        }
        else
        {
            ((DocumentEditor) context.getEditorView()).getCanvas().removeFocusListener((FocusListener)
                    ((DocumentEditor) context.getEditorView()).getCanvas());
            ((DocumentEditor) context.getEditorView()).getCanvas().addFocusListener((FocusListener)
                    ((DocumentEditor) context.getEditorView()).getCanvas());
        }
        ((DocumentEditor) context.getEditorView()).setFocusTracking(tracking);
    }

    /**
     * Resets the view that the context holds, not the view field.
     */
    public void resetView()
    {
        context.getEditorView().resetView();
    }


    public boolean hasViewFocus()
    {
        return context.getEditorView().hasFocus();
    }

    public void refreshElements()
    {
        com.dallator.eop.editor.document.Item token;
        int i = document.getStart();
        // Visits every item from start up to end, exclusive, one index at a time, and refreshes
        // only the ElementItem instances.
        while (i < document.getEnd())
        {
            token = document.getItem(i);
            if (token instanceof ElementItem)
            {
                ((ElementItem) token).refresh();
            }
            i++;
        }
    }

    public void insertImage()
    {
        // A selection longer than one item is ignored; a one-item selection is first collapsed to
        // a plain caret at its position.
        if (caret.hasSelection() && caret.getSelectionLength() > 1)
        {
            return;
        }

        if (caret.hasSelection())
        {
            setCaretIndexFrom(caret.getPosition());
        }
        com.dallator.eop.editor.document.Item item = document.getItem(caret.getPosition());
        // Only an image item at the caret is handled, and only if it has an explicit width or
        // height; anything else returns without change.
        if (!(item instanceof com.dallator.eop.editor.document.ImageItem))
        {
            return;
        }
        com.dallator.eop.editor.document.ImageItem image = (com.dallator.eop.editor.document.ImageItem) item;
        if (image.getAttribute("width") != null || image.getAttribute("height") != null)
        {
            // drop width/height so that the image shows at its own size
            EditRecord undoObj = null;
            Vector original = new Vector();

            String oldwidth = image.getAttribute("width");
            String oldheight = image.getAttribute("height");

            // The undo data holds four values in order: old width, old height (an empty string for
            // a missing attribute), then the pixel width and height of the current image.
            if (oldwidth == null)
            {
                original.addElement("");
            }
            else
            {
                original.addElement(oldwidth);
            }

            if (oldheight == null)
            {
                original.addElement("");
            }
            else
            {
                original.addElement(oldheight);
            }


            original.addElement(new Integer(image.getImage().getWidth(null)));
            original.addElement(new Integer(image.getImage().getHeight(null)));
            // The undo record goes to the undo manager before the image changes.
            undoObj = EditFactory.create(9,
                    3, context, caret.getPosition(), 1, original);
            context.getUndoManager().addEdit(undoObj);

            com.dallator.eop.editor.document.ImageItem newItem = image;
            // Bounds are read before the image and its attributes change, so the selection below
            // keeps the item's old area.
            Rectangle bounds = view.getItemBounds(caret.getPosition());
            Image img = newItem.getSourceImage();
            // The stored source image is reused if present; only when it is missing is the image
            // loaded again from its src attribute.
            if (img == null)
            {

                try
                {
                    Image original2 = null;
                    URL url = null;
                    // The src path is normalized and resolved against the document base if set,
                    // else against the code base, else parsed as an absolute URL.
                    if (context.getDocumentBase() != null)
                    {
                        url = new URL(context.getDocumentBase(), com.dallator.eop.editor.io.PathNormalizer.normalize(newItem.getAttribute("src")));
                    }
                    else if (context.getCodeBase() != null)
                    {
                        url = new URL(context.getCodeBase(), com.dallator.eop.editor.io.PathNormalizer.normalize(newItem.getAttribute("src")));
                    }
                    else
                    {
                        url = new URL(com.dallator.eop.editor.io.PathNormalizer.normalize(newItem.getAttribute("src")));
                    }
                    // The loader's result list holds the image at index 0, a second image at index
                    // 1 used for display, and an Integer load status at index 2.
                    List response = com.dallator.eop.editor.util.ImageLoader.load(context, url, context.getEditorView().getCanvas(), 0, 0);
                    img = (Image) response.get(0);


                    // A null image or one with a non-positive width or height is replaced by a 16
                    // by 16 placeholder with the item's label, with no source image and load
                    // status 0.
                    if (img == null || img.getWidth(null) <= 0 || img.getHeight(null) <= 0)
                    {
                        // no usable image: show a placeholder
                        img = com.dallator.eop.editor.util.PlaceholderImages.create(context.getEditorView().getCanvas(), 16, 16, newItem.getLabel());
                        newItem.setSourceImage((Image) null);
                        newItem.setLoadStatus(0);
                    }
                    else
                    {
                        newItem.setSourceImage(img);

                        // The loaded image becomes the source image, while the image at index 1 is
                        // the one that gets displayed.
                        original2 = (Image) response.get(1);
                        img = original2;
                        newItem.setLoadStatus(((Integer) response.get(2)).intValue());
                    }
                }
                catch (MalformedURLException mex)
                {
                    // A malformed src gives the same 16 by 16 placeholder; other exceptions from
                    // the loader are not caught here.
                    img = com.dallator.eop.editor.util.PlaceholderImages.create(context.getEditorView().getCanvas(), 16, 16, newItem.getLabel());
                    newItem.setSourceImage((Image) null);
                    newItem.setLoadStatus(0);
                }
            }
            newItem.setImage(img);
            // Removing both size attributes makes the item use the image's own size.
            newItem.setAttribute("width", null);
            newItem.setAttribute("height", null);


            // The view is updated with a one-item ROOT selection at the caret, with the caret
            // marked dirty first, then the caret state is refreshed.
            Segment[] segs = document.getSegments(caret.getPosition(), 1);
            com.dallator.eop.editor.document.Selection newSelection = new com.dallator.eop.editor.document.Selection(caret.getPosition(), 1, segs,
                    com.dallator.eop.editor.document.Selection.ROOT);
            newSelection.setBounds(bounds);

            Caret caretObj = view.getCaret();
            if (caretObj != null)
            {
                caretObj.setDirty(true);
            }

            view.update(newSelection, true, true, true);
            caret.update();
        }

    }


    public String getDocumentPath()
    {
        return context.getDocumentPath();
    }

    public String getDocumentType()
    {
        return context.getDocumentType();
    }

    public void setDocumentName(String name)
    {
        context.setDocumentName(name);
    }

    public void setStyle(String style)
    {
        context.setStyle(style);
    }


    /**
     * Gets a value indicating whether or not the item at the selection position is a break
     */
    public boolean isCaretAtBreak()
    {
        // Reads the selection controller's position, not the caret field, and checks for a
        // character item of type 'b'.
        int pos = context.getSelectionController().getPosition();
        if (context.getItemFlow().getItem(pos) instanceof CharItem && context.getItemFlow().getItem(pos).getType() == 'b')
        {
            return true;
        }
        return false;
    }

    public void insertElements(Hashtable[] elements)
    {
        EditRecord undoObj = null;
        int pos = context.getSelectionController().getPosition();
        // Nothing is changed here directly: an edit record is created for the elements at the
        // selection position and given to the undo manager's addEdit.
        undoObj = EditFactory.create(16,
                0, context, pos, 0, elements);
        context.getUndoManager().addEdit(undoObj);
    }

    public Element getRootElement()
    {
        return (Element) document.getElementTree().getRoot();
    }

    public void moveContent(int start, int end, int target)
    {
        // end is passed as canEdit's length argument; a failed check returns silently.
        if (!canEdit(start, end))
        {
            return;
        }

        EditRecord undoObj = null;
        // The record is created before the move but added to the undo manager only if
        // document.move reports success, so a failed move leaves nothing to undo.
        undoObj = EditFactory.create(17, 1, context,
                start, end, null);
        if (document.move(start, end, target))
        {
            context.getUndoManager().addEdit(undoObj);
            // The view gets an ITEM selection built from start and end, and then the caret state
            // is refreshed.
            view.update(new com.dallator.eop.editor.document.Selection(start, end, document.getSegments(start, end),
                    com.dallator.eop.editor.document.Selection.ITEM), true, true, true);
            caret.update();
        }
    }

    public synchronized void removeEditListener(EditListener listener)
    {
        // Removing an absent listener, or removing from a null list, changes nothing; otherwise a
        // clone without the listener replaces the field.
        if (listeners != null && listeners.contains(listener))
        {
            Vector v = (Vector) listeners.clone();
            v.removeElement(listener);
            listeners = v;
        }
    }

    public synchronized void addEditListener(EditListener listener)
    {
        // A listener already present is not added again, so each listener is notified at most once
        // per event.
        Vector v = (listeners == null) ? new Vector() : (Vector) listeners.clone();
        if (!v.contains(listener))
        {
            v.addElement(listener);
            listeners = v;
        }
    }

    protected void fireEditEvent()
    {
        if (listeners != null)
        {
            // The field is read once into a local, so a swap by add or remove during the loop
            // doesn't affect this round of calls.
            Vector listeners2 = this.listeners;
            int count = listeners2.size();
            for (int i = 0; i < count; i++)
            {
                ((EditListener) listeners2.
                        elementAt(i)).editPerformed();
            }
        }
    }


    /**
     * return the current element's text
     */
    public String getCurrentText()
    {
        try
        {
            // Any exception, including one from a missing focus element, gives an empty string.
            return ((Element) document.getElementTree().getFocusElement()).getText();
        }
        catch (Exception eex)
        {
            return "";
        }
    }

    public void setAttributes(String setName, Hashtable attributes)
    {
        context.setAttributeSet(setName, attributes);
    }

    public Hashtable getNamedAttributes(String setName)
    {
        return context.getAttributeSet(setName);
    }


    public void registerHandler(String tagName, TagHandler handler)
    {
        context.registerHandler(tagName, handler);
    }

    public TagHandler getHandler(String tagName)
    {
        return context.getHandler(tagName);
    }


    public boolean isLoaded()
    {
        return context.isLoaded();
    }

    public void setPreviewMode(boolean preview)
    {
        context.setPreviewMode(preview);
    }

    public Map getElementMap()
    {
        return document.getElementMap();
    }

    public void applyMapChanges(Map removes, Map adds)
    {
        com.dallator.eop.editor.changes.ChangeSet listener = new com.dallator.eop.editor.changes.MapChangeSet();
        listener.setDocument(document);

        // A null adds map falls back to the document's current element map; the maps are passed as
        // removes first, then adds.
        if (adds == null)
        {
            adds = document.getElementMap();
        }
        listener.setMaps(new Map[]{removes, adds});

        // The change set is wrapped in an edit record and added to the undo manager before its
        // selection is read for the view update.
        EditRecord undoObj = EditFactory.create(20,
                1, context, 0, 0, listener);
        context.getUndoManager().addEdit(undoObj);

        // The selection from the change set sets what the view redraws; the caret is marked dirty
        // first and updated last.
        com.dallator.eop.editor.document.Selection selection = listener.getSelection();
        Caret caretObj = view.getCaret();
        if (caretObj != null)
        {
            caretObj.setDirty(true);
        }
        view.update(selection, true, true, true);
        caret.update();
    }


    public void removeAt(int index)
    {
        context.removeAt(index);
    }


    public int getEditCount()
    {
        return context.getEditCount();
    }

    public void setViewEnabled(boolean enabled)
    {
        context.getEditorView().setViewEnabled(enabled);
    }
}
