package com.dallator.eop.editor;

import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DiffTracker;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.ElementItem;
import com.dallator.eop.editor.document.ImageElement2;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.PageSettings;
import com.dallator.eop.editor.document.Selectable;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.UndoHistory;
import com.dallator.eop.editor.document.diff.DiffEntry;
import com.dallator.eop.editor.document.diff.DiffIndexer;
import com.dallator.eop.editor.document.diff.TableChangeMarker;
import com.dallator.eop.editor.document.diff.TableDiffer;
import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.undo.StyleMapAction;
import com.dallator.eop.editor.actions.UndoRedoAction;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.ImageUtil;
import com.thirdparty.render.WinterTreeEngine;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Action;

public class DocumentEditor {

    EditorModel selection;
    EditorSettings document;
    EditorView selectionController;

    DocumentContext model;
    private Vector changeListeners;
    private List changeList;

    private String text = "";
    private boolean active = true;
    private String url = null;
    WinterTreeEngine handler;
    private String lastInput = null;
    private String buffer = new String();
    private String[] defaultAttributes = new String[]{"", ""};
    private DtdHtmlWriter htmlWrapper;
    private Runnable pendingTask;
    private String defaultFont = "default";
    private String antialiasing = "default";

    public void setEncoding(String encoding) {
        document.setDocumentBase(encoding);
    }

    public String getEncoding2() {
        return document.getCharset();
    }

    public void setDirty(boolean flag) {
        document.setDirtyFlag(flag);
    }

    public boolean isDirty2() {
        return document.isEditableFlag();
    }

    public void setReadOnly2(boolean state) {
        document.setFocusTracking(state);
    }
    
    /**
     * Helper to lookup the state of read only mode.
     */
    public boolean isReadOnly() {
        return document.isReadOnlyFlag();
    }

    /**
     * Checks whether the selected cells of the current table can be merged.
     *
     * @return false if no cells of a table are selected
     */
    public boolean deleteSelection() {
        // Any non-empty selection yields false. Otherwise the table at getFlags() decides, working
        // on a shallow copy of the cell list so canMergeCells can't alter the selection's own
        // list.
        if (selection.isEmpty()) {
            TableGrid grid = model.getTableAt(selection.getFlags());
            if (null != grid) {
                return grid.canMergeCells((ArrayList) selection.getLines().clone());
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean isCurrentCellEmpty() {
        TableGrid grid = document.getDocumentEditor().getCurrentTable();
        int start = selection.getFlags();
        // A cached table that doesn't contain start is cleared and looked up again from the model.
        // The result is false when no table is found.
        if (grid != null && !grid.containsRow(start)) {
            document.getDocumentEditor().clearCurrentTable();
            grid = null;
        }
        if (grid == null) {
            grid = model.getTableAt(start);
        }
        if (grid == null) {
            return false;
        }
        return grid.isColumnUniform(start);
    }

    /**
     * Reorders cell points so that points sharing a column x sit together, with groups in order of
     * first appearance: (1,0),(2,0),(1,1) becomes (1,0),(1,1),(2,0). The input list is emptied.
     * Each outer pass removes at least the first point, which always matches itself, so the loop
     * ends.
     */
    private ArrayList groupByColumn(ArrayList in) {
        ArrayList tmp = new ArrayList();
        Point point = null;

        while (in.size() > 0) {
            point = (Point) in.get(0);
            for (int index = 0; index < in.size(); index++) {
                if (((Point) in.get(index)).x == point.x) {
                    tmp.add(in.get(index));
                    // Stepping back after a removal keeps the element that shifts into this slot
                    // from being skipped.
                    in.remove(index);
                    index--;
                }
            }
        }

        return tmp;
    }

    public void setFileName(String fileName) {
        document.setSourceText(fileName);
    }

    public String getFileName() {
        return document.getFileName();
    }

    public String getDocumentPath() {
        return document.getDocumentPath();
    }

    public Hashtable getProperties() {
        return document.getProperties();
    }

    public Hashtable getAttributes() {
        return document.getAttributes();
    }
    
    public boolean isLoaded() {
        return document.isLoaded();
    }

    public void setAutoSave2(boolean state) {
        document.setLoaded(state);
    }

    public void setStatus(String status) {
        document.setStatus(status);
    }

    public String getStatus() {
        return document.getStatus();
    }

    public String getMimeType() {
        return document.getMimeType();
    }

    public void setProperty(String propertyId, Object value) {
        document.setProperty(propertyId, value);
    }

    public Object getProperty3(String key) {
        return document.getProperty(key);
    }

    public String getCodeBase() {
        return document.getCodeBase();
    }

    public String getDocumentBase() {
        return document.getDocumentBase();
    }

    public String getBaseUrl2() {
        return document.getBaseUrl2();
    }

    public void setEditable(boolean active) {
        document.setEditable(active);
    }

    public boolean isEditable() {
        return document.isEditableFlag2();
    }

    public void setTitle(String value) {
        document.setTitle(value);
    }

    public String getTitle() {
        return document.getTitle();
    }

    public Action[] getActions() {
        // The view's component must be an EditorView2.Canvas, or the cast fails.
        return ((EditorView2.Canvas) document.getView().getComponent()).createDragActions();
    }

    public com.dallator.eop.editor.html.DocumentParser getDocumentParser() {
        return new com.dallator.eop.editor.html.DocumentParser(document);
    }

    public void executeCommand(final String command, final boolean emptyCache) throws Exception {
        // Each call uses a new parser.
        com.dallator.eop.editor.html.DocumentParser parser = getDocumentParser();
        parser.parse(command, document.getDocumentFile(), null, true, emptyCache);
    }

    public void runCommandQuietly(final String command) throws Exception {
        com.dallator.eop.editor.html.DocumentParser parser = getDocumentParser();
        parser.parse(command, document.getDocumentFile(), null, true);
    }

    public void executeAction(final String command) throws Exception {
        com.dallator.eop.editor.html.DocumentParser parser = getDocumentParser();
        parser.executeAction(command);
    }

    public void setAutoCompletion(boolean complete) {
        document.setAutoComplete(complete);
    }

    public boolean isModified() {
        return document.isModified();
    }

    public void setFocusTracking(boolean tracking) {
        // With tracking on, the component stops receiving its own focus events. With it off,
        // removing before adding keeps it registered exactly once, however often this is called.
        // The component must implement FocusListener or the cast fails.
        if (tracking) {
            ((EditorView2) document.getView()).getComponent().removeFocusListener((FocusListener) ((EditorView2) document.getView()).getComponent());
        } else {
            // re-register so the component is listening exactly once
            ((EditorView2) document.getView()).getComponent().removeFocusListener((FocusListener) ((EditorView2) document.getView()).getComponent());
            ((EditorView2) document.getView()).getComponent().addFocusListener((FocusListener) ((EditorView2) document.getView()).getComponent());
        }
        ((EditorView2) document.getView()).setFocusMode(tracking);
    }

    public void repaintView() {
        document.getView().refreshLayout();
    }

    public boolean isViewReady() {
        return document.getView().isFocusable();
    }

    public void refreshEmbeddedObjects() {
        // The end index is exclusive, and only ElementItem nodes are refreshed.
        for (int i = model.getStartIndex(); i < model.getEndIndex(); i++) {
            CharacterNode content = model.getElementAt(i);
            if (content instanceof ElementItem) {
                ((ElementItem) content).refresh();
            }
        }
    }

    public void resolveImageSize() {
        // More than one selected item ends here. A single one is repainted first, and processing
        // then continues at the selection offset.
        if (selection.hasSelection()) {
            if (selection.getSelectionCount() > 1) {
                return;
            } else {
                repaintFrom(selection.getOffset());
            }
        }
        CharacterNode node = model.getElementAt(selection.getOffset());
        // Only a PageSettings node with at least one of width or height set goes on.
        if (!(node instanceof PageSettings)) {
            return;
        }
        PageSettings image = (PageSettings) node;
        if (image.getProperty("width") == null && image.getProperty("height") == null) {
            return;
        }

        // The command gets four values in this order: the width and height attributes, each ""
        // when missing, then the current pixel width and height of the buffer.
        // Image.getWidth(null) is -1 while the size is still unknown.
        Vector p = new Vector();
        String width = image.getProperty("width");
        String height = image.getProperty("height");
        if (width == null) {
            p.addElement("");
        } else {
            p.addElement(width);
        }
        if (height == null) {
            p.addElement("");
        } else {
            p.addElement(height);
        }
        p.addElement(new Integer(image.getBuffer().getWidth(null)));
        p.addElement(new Integer(image.getBuffer().getHeight(null)));

        Selectable del = EditOps.createCommand(9, 3, document, selection.getOffset(), 1, p);
        document.getHistory().add(del);

        // Bounds are taken before the image and its size attributes change.
        Rectangle r = selectionController.getBoundsAt(selection.getOffset());
        Image iconLoaded;
        iconLoaded = image.getBackgroundImage();
        if (iconLoaded == null) {

            // The src is resolved against the document URL, then against the base URL, and is
            // taken as absolute when neither is set. A malformed URL skips loading and leaves
            // iconLoaded null.
            try {
                URL url = null;
                if (document.getDocumentUrl() != null) {
                    url = new URL(document.getDocumentUrl(), com.dallator.eop.editor.html.HtmlTokenizer.unescape(image.getProperty("src")));
                } else if (document.getBaseUrl() != null) {
                    url = new URL(document.getBaseUrl(), com.dallator.eop.editor.html.HtmlTokenizer.unescape(image.getProperty("src")));
                } else {
                    url = new URL(com.dallator.eop.editor.html.HtmlTokenizer.unescape(image.getProperty("src")));
                }

                List list =
                        ImageLoader.fetchSizedImageUrl(document,
                        url,
                        document.getView().getComponent(),
                        0,
                        0);

                // The loader's list holds the loaded image at 0, the image to display at 1 and the
                // page width at 2. A missing or zero-sized result is replaced by a 16 by 16
                // placeholder, and the background and page width are cleared.
                iconLoaded = (Image) list.get(0);
                if (iconLoaded == null || iconLoaded.getWidth(null) <= 0 || iconLoaded.getHeight(null) <= 0) {
                    iconLoaded = ImageUtil.createButtonImage(
                            document.getView().getComponent(),
                            16,
                            16,
                            image.getTitle4());
                    image.setBackgroundImage(null);
                    image.setPageWidth(0);
                } else {
                    image.setBackgroundImage(iconLoaded);
                    iconLoaded = (Image) list.get(1);
                    image.setPageWidth(((Integer) list.get(2)).intValue());
                }
            } catch (MalformedURLException ignored) {}
        }
        image.setImage2(iconLoaded);
        image.setAttribute("width", null);
        image.setAttribute("height", null);

        Span[] spans = model.getSpan(selection.getOffset(), 1);
        ItemGroup group = new ItemGroup(selection.getOffset(),
                1,
                spans,
                ItemGroup.BASE);
        group.setBoundsRect(r);

        ScrollControl scrollbar = selectionController.getCurrentSelection();
        if (scrollbar != null) {
            scrollbar.setVisible(true);
        }
        selectionController.applyGroup(group, true, true, true);
        selection.update();
    }

    public String getHtmlSource() {
        return document.getHtmlSource();
    }

    public String getCurrentUrl() {
        return document.getCurrentUrl();
    }

    public void setDocumentUrl(String url) {
        document.setDocumentUrl(url);
    }

    public void setFrameName(String frameName) {
        document.setFrameName(frameName);
    }

    public boolean isCurrentSpanEmpty() {
        int index = document.getCaret().getPosition();
        CharacterNode node = document.getDocumentTree().getElementAt(index);
        // True only for an ImageElement2 at the caret that is a block element.
        if (node instanceof ImageElement2) {
            return ((ImageElement2) node).isBlockElement();
        } else {
            return false;
        }
    }

    /**
     * Adds an attribute edit at the caret position to the history.
     *
     * @param knot the container for the hashtables
     */
    public void addHashtableEdit(Hashtable[] knot) {
        Selectable selectable = null;
        int start = document.getCaret().getPosition();
        selectable = EditOps.createCommand(16, 0, document, start, 0, knot);
        document.getHistory().add(selectable);
    }

    public Element2 getCurrentCellRange() {
        return (Element2) model.getSelection().getRoot();
    }

    /**
     * Records an undoable edit for the given range and applies it
     * when the model accepts the insertion.
     */
    public void insertSegment(final int pos,
            final int length,
            final int divider) {
        if (!isRangeEditable(pos, length)) {
            return;
        }
        // The command is built before the model check, but it is recorded in the history only when
        // canInsert accepts the range.
        Selectable selectable = EditOps.createCommand(17, 1, document, pos, length, null);

        if (model.canInsert(pos, length, divider)) {
            document.getHistory().add(selectable);
            selectionController.applyGroup(new ItemGroup(
                    pos,
                    length,
                    model.getSpan(pos, length),
                    ItemGroup.INTERMEDIATE), true, true, true);
            selection.update();
        }
    }

    /**
     * The listener list is copy-on-write: add and remove replace the field with a changed clone.
     * notifyListeners can therefore walk its snapshot without locking while listeners register or
     * unregister during onEvent.
     */
    public synchronized void removeChangeListener(EditorEventListener e) {
        if (changeListeners != null && changeListeners.contains(e)) {
            Vector v =
                    (Vector) changeListeners.clone();
            v.removeElement(e);
            changeListeners = v;
        }
    }

    /**
     * Duplicates are ignored, and the field is replaced only when the listener was actually added.
     */
    public synchronized void addChangeListener(EditorEventListener e) {
        Vector v = (changeListeners == null) ? new Vector() : (Vector) changeListeners.clone();
        if (!v.contains(e)) {
            v.addElement(e);
            changeListeners = v;
        }
    }

    protected void notifyListeners() {
        if (changeListeners != null) {
            Vector v = changeListeners;
            int cnt = v.size();
            for (int i = 0; i < cnt; i++) {
                ((EditorEventListener) v.elementAt(i)).onEvent();
            }
        }
    }

    public String getSelectedText() {
        try {
            // Any exception, including a failed cast, yields "".
            return ((Element2) model.getSelection().getDocumentTree()).getText();
        } catch (Exception e) {
            return "";
        }
    }

    public void setAttributes(String name, Hashtable atts) {
        document.setAttributes(name, atts);
    }

    public Hashtable getNamedAttributes(String name) {
        return document.getTable(name);
    }

    public void setEventHandler(String eventId, ResourceSource handler) {
        document.putHandler(eventId, handler);
    }

    public ResourceSource getEventHandler(String eventId) {
        return document.getHandler(eventId);
    }

    public boolean isUpdating() {
        return document.isDisabled();
    }

    public void setUpdatesSuspended(boolean state) {
        document.setBusy(state);
    }

    public Map getStyleMap() {
        return model.getStyleMap();
    }

    /**
     * Applies a change of the style map as an undoable edit.
     *
     * @param oldMap the style map to switch from
     * @param newMap the style map to switch to, or null for the current one
     */
    public void applyStyles(Map oldMap, Map newMap) {
        UndoRedoAction ust = new StyleMapAction();
        ust.setDocument(model);
        // Null means the current style map. The states are stored as {old, new}, and the group
        // returned by undo() on this action is what gets repainted.
        if (newMap == null) {
            newMap = model.getStyleMap();
        }
        ust.setStates(new Map[]{oldMap, newMap});
        final Selectable selectable = EditOps.createCommand(20, 1, document, 0, 0, ust);
        document.getHistory().add(selectable);
        ItemGroup group = ust.undo();
        ScrollControl sc = selectionController.getCurrentSelection();
        if (sc != null) {
            sc.setVisible(true);
        }
        selectionController.applyGroup(group, true, true, true);
        selection.update();
    }

    /**
     * Set the cursor to the given position.
     *
     * @param position the target position
     */
    public void setCaretPosition(final int position) {
        document.setCaretPosition(position);
    }

    /**
     * Returns the current position in the model.
     *
     * @return the current position referring to the model
     */
    public int getCaretPosition() {
        return document.getCaretPosition();
    }

    public void setViewVisible(boolean visibility) {
        document.getView().setTracking(visibility);
    }

    /**
     * Flushes the pending edits.
     */
    public void flushEdits() {
        document.getHistory().flush();
    }

    public boolean isTracking() {
        return document.isTracking();
    }

    public void setTrackChanges(boolean mode) {
        // Switching off clears the tracker before the flag changes. Switching on registers four
        // tracked-change listeners on the view.
        if (!mode && model.getChangeTracker() != null) {
            model.getChangeTracker().clear();
        }
        document.setChangeTracking(mode);
        if (mode) {
            addChangeRange(new DiffIndexer(1));
            addChangeRange(new TableDiffer());
            addChangeRange(new TableChangeMarker(document.getDocumentId()));
            addChangeRange(new DiffIndexer(TableChangeMarker.buildIgnoredTags(document.getDocumentId()),
                    2L));
        } else {
            if (changeList != null) {
                changeList.clear();
                changeList = null;
            }
        }
    }

    /**
     * Accepts or rejects the tracked changes inside the selection.
     *
     * @return true if any change was processed
     */
    public boolean applySelectedChanges(final boolean apply) {
        DiffTracker tracker = model.getChangeTracker();
        if (null == tracker) {
            return false;
        }
        LinkedHashSet affected = new LinkedHashSet();
        int size = 0;
        TableGrid grid;
        // For table cells, each selected Point is (column x, row y), and only cells whose
        // getCellIndex() is 0 add a {colSpan, rowSpan} pair. Otherwise the selection is passed as
        // one {offset, limit} range.
        if (selection.isEmpty() && null != (grid = selection.getDocumentNode(false))) {
            ArrayList cells = selection.getLines();
            int length = cells.size();
            ArrayList index = new ArrayList(length);
            Point p = null;
            for (int i = 0; i < length; i++) {
                p = (Point) cells.get(i);
                TableGrid.Cell cell = grid.getRow(p.y).getCell(p.x);
                TableGrid.Cell heading = cell.getCellIndex() == 0 ? cell : null;
                if (null != heading) {
                    index.add(new int[]{heading.getColSpan(), heading.getRowSpan()});
                }
            }
            size = tracker.countAffected(affected, (int[][]) index.toArray(new int[index.size()][]));
        } else {
            size = tracker.countAffected(affected,
                    new int[][]{{selection.getOffset(), selection.getLimit()}});
        }

        if (null == affected || affected.isEmpty()) {
            return false;
        }
        // The loop below needs at least one element, since next() on an empty iterator throws; the
        // isEmpty check above guarantees that. The last change goes to slot 0 and the others fill
        // slots 1 onward in iteration order, so A, B, C becomes [C, A, B].
        TrackedChange[] changes = new TrackedChange[affected.size()];
        int counter = 0;
        Iterator allBlocks = affected.iterator();
        while (true) {
            TrackedChange next = (TrackedChange) allBlocks.next();
            if (!allBlocks.hasNext()) {
                // the last change takes the first slot, the others follow it in order
                changes[0] = next;
                break;
            }
            counter++;
            changes[counter] = next;
        }

        EditorView current = null;
        Thread masterThread = null;
        UndoHistory log = null;
        TrackedChange change = null;
        try {
            log = document.getHistory();
            // Batching is switched on only if it was off; otherwise log is nulled, so the finally
            // block only ends a batch this call started and never cuts short an outer one.
            if (!log.isBatching()) {
                log.setBatching(true);
            } else {
                log = null;
            }
            masterThread = Thread.currentThread();
            // The worker thread follows the same rule. masterThread stays set only when this call
            // claimed the thread, and only then does the finally block release it, clear the busy
            // state and repaint. The busy indicator is shown only when more than 22 changes are
            // affected.
            if (document.isNotWorkerThread(masterThread)) {
                document.setWorkerThread(masterThread, false);
                if (22 < size) {
                    current = document.getView();
                    current.setBusy(true);
                }
            } else {
                masterThread = null;
            }
            // Walking from the end processes the example above as B, A, C: all but the last change
            // in reverse order, then the last one.
            for (int i = changes.length; i-- > 0;) {
                change = changes[i];
                tracker.lookupDiff(change, apply);
            }
        } catch (java.lang.RuntimeException rux) {
            throw rux;
        } finally {
            if (null != log) {
                log.setBatching(false);
            }
            if (null != masterThread) {
                if (null != current) {
                    current.setBusy(false);
                }
                document.setWorkerThread(masterThread, true);
                document.getView().applyGroup(null, false, true, true);
            }
        }

        // The finish event is queued only when every change was processed; an exception leaves the
        // method before this point.
        if (apply) {
            queueEvent("ONACCEPTSELECTEDCHANGESFINISHED");
        } else {
            queueEvent("ONREJECTSELECTEDCHANGESFINISHED");
        }
        return true;
    }

    public void acceptChangeAt(int index) {
        // -1 stands for the position from selection.getFlags(). A null result from resolveDiff is
        // ignored by acceptChange.
        if (index == -1) {
            index = selection.getFlags();
        }
        DiffTracker tracker = model.getChangeTracker();
        if (tracker != null) {
            TrackedChange target =
                    tracker.resolveDiff(
                    model.getElementAt(index).getCursor(),
                    true);
            acceptChange(target);
        }
    }

    public void rejectChangeAt(int index) {
        if (index == -1) {
            index = selection.getFlags();
        }
        DiffTracker tracker = model.getChangeTracker();
        if (tracker != null) {
            TrackedChange target =
                    tracker.resolveDiff(
                    document.getDocumentTree().getElementAt(index).getCursor(),
                    true);
            rejectChange(target);
        }
    }

    public void acceptChange(TrackedChange target) {
        if (target != null) {
            model.getChangeTracker().lookupDiff(target, true);
            // Kind 0 is an insertion, 1 a deletion and 2 a format change. Any other kind is
            // processed without an event.
            switch (target.getKind()) {
                case 0:
                    queueEvent("ONACCEPTINSERTIONFINISHED");
                    break;
                case 1:
                    queueEvent("ONACCEPTDELETIONFINISHED");
                    break;
                case 2:
                    queueEvent("ONACCEPTFORMATFINISHED");
                    break;
                default:
                    ;
            }
        }
    }

    public void rejectChange(TrackedChange target) {
        if (target != null) {
            model.getChangeTracker().lookupDiff(target, false);
            switch (target.getKind()) {
                case 0:
                    queueEvent("ONREJECTINSERTIONFINISHED");
                    break;
                case 1:
                    queueEvent("ONREJECTDELETIONFINISHED");
                    break;
                case 2:
                    queueEvent("ONREJECTFORMATFINISHED");
                    break;
                default:
                    ;
            }
        }
    }

    /**
     * Add a change observer to the change tracker.
     *
     * @param observer the diff observer to be registered
     */
    public void addChangeObserver(DiffEntry observer) {
        model.getChangeTracker().applyNode(observer);
    }

    /**
     * Remove a change observer.
     *
     * @param observer the change observer to be removed
     */
    public void removeChangeObserver(DiffEntry observer) {
        model.getChangeTracker().revertNode(observer);
    }

    /**
     * Accept all pending changes.
     */
    public void acceptAllChanges() {
        model.getChangeTracker().applyPending();
    }

    /**
     * Reject all pending changes.
     */
    public void rejectAllChanges() {
        model.getChangeTracker().revertPending();
    }

    public void toggleCurrentChange(boolean accept) {
        int from = selection.getOffset();
        CharacterNode element = model.getElementAt(from);
        DiffTracker tracker = model.getChangeTracker();
        TrackedChange atCaret = tracker.resolveDiff(element.getCursor(), true);
        TrackedChange current = null;
        TrackedChange target = atCaret;
        // With no change at the caret, a nearby one from findAt becomes the target only if its
        // cursor is deleted. A found change that isn't deleted is selected directly.
        if (atCaret == null) {
            current =
                    tracker.findAt(
                    (Element2) element.getCursor(),
                    from,
                    accept,
                    model);
            if (null != current && current.getCursor().isDeleted()) {
                target = current;
            }
        }
        // From a target, accepting moves to the previous change and rejecting moves to the next
        // one.
        if (atCaret != null || target != null) {
            if (accept) {
                current = tracker.findPrevious(target.getCursor());
            } else {
                current = tracker.findNext(target.getCursor());
            }
        }
        if (current != null) {
            int pos = current.computeIndex(model);
            int len = current.computeOffset(model);
            // The length is clamped so the selection stops one before the model end: with end 100
            // and pos 90, a length of 15 becomes 9.
            if (len < model.getEndIndex() - pos) {
            } else {
                len = model.getEndIndex() - pos - 1;
            }
            selectRange(pos, len);
            document.setPendingEvent(current);
        }
    }

    public void rejectCurrentChange() {
        toggleCurrentChange(false);
    }

    public void acceptCurrentChange() {
        toggleCurrentChange(true);
    }

    /**
     * Selects the tracked change at the given position unless it is deleted.
     *
     * @param position the position of the change
     */
    public void removeChangeAt(int position) {
        CharacterNode node = model.getElementAt(position);
        TrackedChange target =
                model.getChangeTracker().resolveDiff(node.getCursor(), true);
        // Deleted changes and negative positions aren't selected, but the pending event is set in
        // every case, even to null.
        if (target != null && !target.getCursor().isDeleted()) {
            int location = target.computeIndex(model);
            if (location >= 0) {
                selectRange(location, target.computeOffset(model));
            }
        }
        document.setPendingEvent(target);
    }

    /**
     * Selects the given tracked change unless it is deleted.
     *
     * @param change the tracked change
     */
    public void removeTrackedChange(TrackedChange change) {
        if (change != null && !change.getCursor().isDeleted()) {
            int location = change.computeIndex(model);
            if (location >= 0) {
                selectRange(location, change.computeOffset(model));
            }
        }
        document.setPendingEvent(change);
    }

    public boolean hasPendingChanges() {
        return model.getChangeTracker().isEmpty2();
    }

    /**
     * Add a change listener to the view.
     */
    public void addChangeRange(com.dallator.eop.editor.document.diff.TrackedChangeListener listener) {
        selectionController.addTrackedChangeListener(listener);
    }

    public void removeChangeRange(com.dallator.eop.editor.document.diff.TrackedChangeListener listener) {
        selectionController.removeTrackedChangeListener(listener);
    }

    /**
     * Accept all tracked changes.
     */
    public void acceptAllChangesInView(boolean background) {
        DiffTracker tracker = model.getChangeTracker();
        TrackedChange change = tracker.getFirst();
        if (null != change) {
            try {
                selectionController.setBusy(true);
                document.setWorkerThread(Thread.currentThread(), false);
                // Unlike applySelectedChanges, batching and the worker thread are set and reset
                // here without looking at their earlier state.
                document.getHistory().setBatching(true);
                // The loop ends only when getFirst() returns null, so lookupDiff must take each
                // processed change out of the tracker. Thread.yield() lets other threads run
                // between changes.
                while (change != null) {
                    tracker.lookupDiff(change, true);
                    change = tracker.getFirst();
                    Thread.yield();
                }
            } catch (java.lang.RuntimeException ex) {
                throw ex;
            } finally {
                document.getHistory().setBatching(false);
                document.setWorkerThread(Thread.currentThread(), true);
                selectionController.setBusy(false);
                selectionController.applyGroup(null, false, true, true);
            }
        }
    }

    /**
     * Reject all tracked changes.
     */
    public void rejectAllChangesInView(boolean background) {
        DiffTracker tracker = model.getChangeTracker();
        TrackedChange change = tracker.getFirst();
        if (null != change) {
            try {
                selectionController.setBusy(true);
                document.setWorkerThread(Thread.currentThread(), false);
                document.getHistory().setBatching(true);
                while (change != null) {
                    tracker.lookupDiff(change, false);
                    change = tracker.getFirst();
                    Thread.yield();
                }
            } catch (java.lang.RuntimeException ex) {
                throw ex;
            } finally {
                document.getHistory().setBatching(false);
                document.setWorkerThread(Thread.currentThread(), true);
                selectionController.setBusy(false);
                selectionController.applyGroup(null, false, true, true);
            }
        }
    }

    public void insertHtml(String html) {
        try {
            // Errors are printed and not passed to the caller.
            replaceHtmlQuietly("", html, false, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public List getRecordedEvents() {
        return document.getBlockList().getItems();
    }

    public TreeMap getHistoryMap(boolean clear) {
        return document.getBlockList().getTreeMap(clear);
    }

    public int getChangeOffset(TrackedChange change) {
        return change.computeIndex(document.getDocumentTree());
    }

    public String wrapHtml(StringBuffer b, String source) {
        String prefix = null;
        int begin;
        int end;
        // end is one past findBodyEnd's result, and the pair counts only when begin isn't negative
        // and not after end. Without a body, source is wrapped with a doctype, and that wrapped
        // form is returned.
        if (0 <= (begin = com.dallator.eop.editor.util.FontNames.findBodyStart(source))
                && begin <= (end = com.dallator.eop.editor.util.FontNames.findBodyEnd(source) + 1)) {
            prefix = source.substring(0, begin);
        } else {
            source = wrapWithDoctype(source);
        }

        // b is rewritten in place. Its body section, or all of it when no body is found, is
        // appended to source's text before the body and closed with </body></html>. When source
        // has no body, b is doctype-wrapped instead.
        String body = b.toString();
        int bodyBegin;
        int bodyEnd;
        if (0 <= (bodyBegin = com.dallator.eop.editor.util.FontNames.findBodyStart(body))
                && bodyBegin <= (bodyEnd = com.dallator.eop.editor.util.FontNames.findBodyEnd(body) + 1)) {
            body = body.substring(bodyBegin, bodyEnd);
        }
        b.setLength(0);
        if (null != prefix) {
            b.append(prefix).append(body).append("</body></html>");
        } else {
            b.append(wrapWithDoctype(body));
        }
        return source;
    }
}
