package com.dallator.eop.editor;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.editor.document.AttributeSet2;
import com.dallator.eop.editor.document.BlockEnclosure;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DocumentBuffer;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.ImageElement2;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.ObjectElement;
import com.dallator.eop.editor.document.Selectable;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.HtmlTokenizer;
import com.dallator.eop.editor.formatting.TextFormatter;
import com.dallator.eop.editor.settings.EditorOptions;
import com.dallator.eop.editor.util.Finder;
import com.dallator.eop.editor.util.LangBase;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDEnumeration;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class DocumentEditor {
    EditorSettings document;
    EditorView selectionController;
    EditorModel selection;
    DocumentContext model;
    private List changeList;
    private Finder activeView = null;
    private String text = "";
    private boolean active = true;
    SpellCheckThread attributes;
    com.theme.engine.WinterTreeEngine appearance;
    private String lastInput;
    private String buffer = new String();
    private String[] defaultAttributes = {"", ""};
    private DtdHtmlWriter htmlWrapper;
    private EditorBean editorBean;
    private ArrayList listeners = new ArrayList();
    private final ArrayList history = new ArrayList();
    private Runnable pendingTask;
    private String defaultFont = "default";
    private String antialiasing = "default";
    private BlockEnclosure overlay;

    public void setDocumentText(String s) {
        document.setText(s);
    }
    
    public String getText2() {
        return document.getStructure().toString();
    }
    
    public Enumeration getElements() {
        return document.getStructure().elements();
    }
    
    public boolean isTagAllowed(String s) {
        return document.getStructure().isAllowed(s);
    }
    
    public boolean isDirty() {
        return document.isDirty();
    }
    
    public void setModified2(boolean flag) {
        document.setModified(flag);
    }
    
    public Vector getVisibleRows(boolean flag) {
        return getViewModel().takeIdAttributes(flag, false);
    }
    
    public Vector getRows(boolean flag, boolean flag1) {
        return document.getStructure().getRows(flag, flag1);
    }
    
    /**
     * Looks only at the element at the current position, not the whole selection.
     */
    public boolean isSpanSelected() {
        return ((Element2)model.nodeAt(selection.getCurrentPosition()).getElement()).getTagName().equals("span");
    }
    
    public Vector getCells(boolean flag) {
        return document.getStructure().getCells(flag);
    }
    
    /**
     * Returns false at once unless s is one of Span.INLINE_TAGS. Otherwise it is true when some
     * span in the range from i is owned by an element with a different tag.
     */
    public boolean isInTableRange(String s, int i, int j) {
        boolean flag = false;
        int k = Span.INLINE_TAGS.length;
        do {
            int l = k--;
            if(0 >= l) {
                return flag;
            }
        } while(!Span.INLINE_TAGS[k].equals(s));
        // true as soon as one span in the range has another tag
        Span aspan[] = model.getSpans(i, 0 < j ? j : 1);
        int i1 = aspan.length;
        int j1;
        do {
            j1 = i1--;
        } while(0 < j1 && !(flag = !s.equals(((Element2)aspan[i1].getOwner()).getTagName())));
        return flag;
    }
    
    public boolean canUndo2() {
        return document.getUndoManager().canUndo();
    }
    
    public boolean canRedo() {
        return document.getUndoManager().canRedo();
    }
    
    public boolean isValidName(String s) {
        return StyledElement.isBlockTag(s, document.getDocType());
    }
    
    public Vector getUndoEntries() {
        return document.getUndoManager().getUndoEntries();
    }
    
    public Vector getRedoEntries() {
        return document.getUndoManager().getRedoEntries();
    }
    
    public int getUndoLimit() {
        return document.getUndoManager().getUndoLimit();
    }
    
    public int getRedoLimit() {
        return document.getUndoManager().getRedoLimit();
    }
    
    public boolean isSourceModified() {
        return document.getUndoManager().isSourceModified();
    }
    
    public void setAutoSave(boolean flag) {
        document.getUndoManager().setAutoSave(flag);
    }
    
    /**
     * Requires the selection model to implement ColorParser; otherwise the cast fails.
     */
    public ColorParser getStyleSheet() {
        return (ColorParser)selection;
    }
    
    /**
     * point.x is the column and point.y the row. The result holds the cell's start offset in x and
     * its end offset in y. It is null when there is no table, no cell there, or the cell is of
     * kind 1.
     */
    public Point getCellLocation(int i, Point point) {
        TableGrid tablegrid = model.getTableAt(i);
        if(tablegrid == null) {
            return null;
        }
        TableGrid.Cell cell = tablegrid.getRow(point.y).getCell(point.x);
        if(cell == null || cell.getKind() == 1) {
            return null;
        } else {
            return new Point(cell.getCellStart(), cell.getCellEnd());
        }
    }
    
    public void refreshView() {
        repaintFrom(-1);
    }
    
    /**
     * An argument of -1 keeps the caret at its current offset; any other value moves it there.
     * Scroll updates are held during the repaint.
     */
    public void repaintFrom(int i) {
        ScrollControl scrollcontroller = selectionController.getScroller();
        if(scrollcontroller != null) {
            scrollcontroller.holdUpdates();
        }
        selection.invalidateRange(selection.getSelectionStart(), selection.getSelectionEnd());
        selectionController.getCanvas().paint(selectionController.getCanvas().getGraphics());
        if(i == -1) {
            selection.moveCaret(selection.getCaretOffset());
        } else {
            selection.moveCaret(i);
        }
        if(scrollcontroller != null) {
            scrollcontroller.releaseUpdates();
        }
    }
    
    public void selectRange(int i, int j) {
        // Near the document end the range is trimmed. The --j runs only when i+j reaches the
        // length, so a range touching the end loses one character and an empty range there moves
        // back one. With length 10, (7,3) becomes (7,2) and (10,0) becomes (9,0).
        if(0 >= model.getLength() - i - j && 0 > --j) {
            i--;
            j = 0;
        }
        ScrollControl scrollcontroller = selectionController.getScroller();
        // Scroll updates are held around the change except while the document is loading; hold and
        // release must stay paired under the same condition.
        if(!document.isLoading() && scrollcontroller != null) {
            scrollcontroller.holdUpdates();
        }
        int k = i;
        // During a selection drag the old range is repainted and the caret moved; otherwise the
        // selection first collapses to i before the new bounds are set.
        if(selection.isSelecting()) {
            selection.invalidateRange(selection.getSelectionStart(), selection.getSelectionEnd());
            selection.moveCaret(k);
        } else {
            selection.setSelectionEnd(k);
            selection.setSelectionStart(k);
        }
        selection.setSelectionVisible(true);
        selection.setSelectionStart(i);
        selection.setSelectionEnd(j + i);
        selection.invalidateRange(selection.getSelectionStart(), selection.getSelectionEnd());
        selectionController.getCanvas().paint(selectionController.getCanvas().getGraphics());
        if(!document.isLoading() && scrollcontroller != null) {
            scrollcontroller.releaseUpdates();
        }
    }
    
    /**
     * Call endSelection afterwards; it releases the scroller's updates.
     */
    public void beginSelection() {
        ScrollControl scrollcontroller = selectionController.getScroller();
        if(scrollcontroller != null) {
            scrollcontroller.requestUpdate(true);
        }
    }
    
    public void endSelection() {
        ScrollControl scrollcontroller = selectionController.getScroller();
        if(scrollcontroller != null) {
            scrollcontroller.releaseUpdates();
        }
    }
    
    /**
     * The scroller must be a Thread here; any other implementation makes the cast fail.
     */
    public void interruptWorker() {
        ScrollControl scrollcontroller = selectionController.getScroller();
        if(scrollcontroller != null) {
            ((Thread)scrollcontroller).interrupt();
        }
    }
    
    public LangBase createLangBase(String s) throws Exception {
        return new LangBase(document, s);
    }
    
    public LangBase loadLangBase(String s) throws Exception {
        return new LangBase(s);
    }
    
    public UndoHistory getDocumentHistory() {
        return document.getHistory();
    }
    
    public boolean hasSelection() {
        return document.isSelectionActive();
    }
    
    public void setReadOnly(boolean flag) {
        document.setReadOnly(flag);
    }
    
    public boolean isFormatted() {
        return document.isFormatted();
    }
    
    public void setSpellCheck(boolean flag) {
        document.setSpellCheck(flag);
    }
    
    public boolean isEditable2() {
        return document.isEditable();
    }
    
    public void setWordWrap(boolean flag) {
        document.setWordWrap(flag);
    }
    
    public void setFontName(String s) {
        document.setFontName(s);
    }
    
    public String getFileName2() {
        return document.getFileName();
    }
    
    public void setTitle4(String s) {
        document.setTitle(s);
    }
    
    public void setOwnerFrame(Frame frame) {
        document.setOwnerFrame(frame);
    }
    
    public Frame getOwnerFrame() {
        return document.getOwnerFrame();
    }
    
    public Dialog getOwnerDialog() {
        return document.getOwnerDialog();
    }
    
    public void setShowToolbar(boolean flag) {
        document.setShowToolbar(flag);
    }
    
    public String getDocumentName() {
        return document.getDocumentName();
    }
    
    public String getBaseUrl() {
        URL url = document.getBaseUrl();
        // A missing URL is reported as an empty string, never null.
        if(url == null) {
            return "";
        } else {
            return url.toString();
        }
    }
    
    /**
     * A malformed or null string is ignored, and the previous base URL stays in place.
     */
    public void setBaseUrl2(String s) {
        try {
            document.setBaseUrl(new URL(s));
        } catch(Exception _ex) { }
    }
    
    public String getSourceUrl() {
        URL url = document.getSourceUrl();
        if(url == null) {
            return "";
        } else {
            return url.toString();
        }
    }
    
    /**
     * A malformed or null string is ignored, and the previous source URL stays in place.
     */
    public void setSourceUrl(String s) {
        try {
            document.setSourceUrl(new URL(s));
        } catch(Exception _ex) { }
    }
    
    public URL getLocation() {
        return document.getLocation();
    }
    
    public void setLocation(URL url) {
        document.setLocation(url);
    }
    
    public boolean isLoaded2() {
        return document.isLoaded();
    }
    
    public void setLoaded(boolean flag) {
        document.setLoaded(flag);
    }
    
    public EditorOptions getClipboard() {
        return document.getEditorOptions();
    }
    
    public void setEditorOptions(EditorOptions editoroptions) {
        document.setEditorOptions(editoroptions);
    }
    
    public void setListener(CommandHandler commandhandler) {
        document.setListener(commandhandler);
    }
    
    public void setApplet(ISwingEditorApplet iswingeditorapplet) {
        document.setApplet(iswingeditorapplet);
    }
    
    /**
     * Both arguments must be non-null, or the call does nothing. The bean becomes the source of
     * every later event, so the most recent registration wins. A listener already present is not
     * added twice.
     */
    public void addEditorListener(TaskListener taskagent, EditorBean editorbean) {
        if(null != taskagent && null != editorbean) {
            editorBean = editorbean;
            if(!listeners.contains(taskagent)) {
                listeners.add(taskagent);
            }
        }
    }
    
    public void removeEditorListener(TaskListener taskagent) {
        if(null != taskagent) {
            listeners.remove(taskagent);
        }
    }
    
    /**
     * Null or blank messages are dropped. Listeners are called from last added to first. A
     * RuntimeException from one is swallowed but ends the round, so listeners added before it miss
     * that event. With [A, B, C], C runs first, and if B throws, A is skipped.
     */
    private void fireEvent(String s) {
        if(null != s && 0 < s.trim().length() && !listeners.isEmpty()) {
            try {
                EditorEvent editorevent = new EditorEvent(editorBean, s);
                int i = listeners.size();
                do {
                    int j = i--;
                    if(0 >= j) {
                        break;
                    }
                    ((TaskListener)listeners.get(i)).eventFinished(editorevent);
                } while(true);
            }
            catch(RuntimeException runtimeexception) {}
        }
    }
    
    /**
     * Fires queued messages in queue order while holding the history lock, then clears the queue.
     * Resetting pendingTask lets the next queueEvent schedule a new flush.
     */
    public void flushPendingEvents() {
        synchronized(history) {
            int i = history.size();
            if(0 < i) {
                for(int j = 0; i > j; j++) {
                    fireEvent((String)history.get(j));
                }
                
                history.clear();
            }
            pendingTask = null;
        }
    }
    
    public void queueEvent(String s) {
        queueEventDeferred(s, true);
    }
    
    /**
     * A message still waiting in the queue is not added again. With flag false, the message only
     * waits for the next flush.
     */
    public void queueEventDeferred(String s, boolean flag) {
        synchronized(history) {
            if(!history.contains(s)) {
                history.add(s);
            }
            // only one flush is scheduled at a time
            flag = null == pendingTask && flag;
        }
        // Nothing is scheduled while the document is disposing. The task also rechecks, since
        // dispose sets document to null before it may run.
        if(!document.isDisposing() && flag) {
            SwingUtilities.invokeLater(pendingTask = new Runnable() {

                public void run() {
                    if(null != document && !document.isDisposing()) {
                        flushPendingEvents();
                    }
                }
            }
);
        }
    }
    
    public Hashtable getTableAttributes() {
        return model.getTableAttributes();
    }
    
    public void setChanged(boolean flag) {
        document.setChanged(flag);
    }
    
    public boolean addChangeRange(Element2 element2) {
        return null != element2.getChangeRange(true, document);
    }
    
    /**
     * A length of 0 is checked as 1, so an empty range still tests the character at i.
     */
    public boolean canInsertAt(int i, int j) {
        int k = j == 0 ? 1 : j;
        return document.getDocument().isRangeEditable(i, k, false);
    }
    
    /**
     * A length of 0 is checked as 1, as in canInsertAt.
     */
    public boolean insertAt(int i, int j, boolean flag) {
        int k = j == 0 ? 1 : j;
        return ((DocumentBuffer)document.getDocument()).canModify(i, k, false, flag);
    }
    
    /**
     * Offset 0 always counts as a row start; elsewhere only the first offset of a span does.
     */
    public boolean isRowStart(int i) {
        if(i == 0) {
            return true;
        }
        Span span = document.getDocument().getSpanAt(i);
        if(span != null && i == span.getStart()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The markup is parsed before the model content is replaced, so if parsing throws, the content
     * is left unchanged. The view is then refreshed over the whole new content in two passes, with
     * the background taken from the new model in between.
     */
    public void insertElement(String s) throws Exception {
        getCommandFactory().parse(s, document.getResources(), document.getDocType(), true);
        model.setContent(s);
        ItemGroup group = new ItemGroup(model.getFirstOffset(), model.getLength(), model.getSpans(model.getFirstOffset(), model.getLength()), ItemGroup.INTERMEDIATE);
        selectionController.refresh(group, true, false, false);
        ScrollControl scrollcontroller = selectionController.getScroller();
        if(scrollcontroller != null) {
            scrollcontroller.requestUpdate(true);
        }
        selectionController.setBackground(model.getBackground());
        selectionController.refresh(group, false, true, true);
        selection.reset();
        refreshState();
    }
    
    public String getProperty(String s) {
        return model.getProperty(s);
    }
    
    public void repaintAll() {
        selectionController.refresh(null, false, true, true);
    }
    
    public void repaintAndScroll() {
        selectionController.refresh(null, true, true, true);
        selection.setSelectionVisible(true);
    }
    
    public static String formatText(String s, String s1, boolean flag) {
        return TextFormatter.format(s, s1, flag);
    }
    
    public static String escapeText(String s) {
        return HtmlTokenizer.escape(s);
    }
    
    public void flushDocument() {
        document.getSelectionHandler().commit();
    }
    
    /**
     * Every step checks for null, so a second call does nothing. With document null, a flush
     * already scheduled by queueEventDeferred becomes a no-op. The spell-check worker is detached
     * from the view before it is interrupted.
     */
    public void dispose() {
        if(document != null) {
            document.close();
            document = null;
        }
        overlay = null;
        if(attributes != null) {
            if(selectionController != null) {
                selectionController.removeWorker(attributes);
            }
            attributes.interrupt();
            attributes = null;
        }
        appearance = null;
        if(selectionController != null) {
            selectionController = null;
        }
        if(model != null) {
            model.release();
            model = null;
        }
        if(changeList != null) {
            changeList.clear();
            changeList = null;
        }
        selection = null;
    }
    
    public Element2 getCurrentElement() {
        return (Element2)model.getRoot().getTopElement();
    }
    
    public Element2 getSelectedElement() {
        return (Element2)getElementAt2(selection.getSelectionStart());
    }
    
    /**
     * A character of an inline image resolves to the parent of its element, so attribute lookups
     * and changes target the surrounding element rather than the image.
     */
    private TreeNode2 getElementAt2(int i) {
        CharacterNode characternode = document.getDocument().getCharacterAt(i);
        if(characternode instanceof ImageElement2 && ((ImageElement2)characternode).isInline()) {
            return (Element2)characternode.getElement().getParent();
        } else {
            return characternode.getElement();
        }
    }
    
    public void focusView() {
        selectionController.getCanvas().requestFocus();
    }
    
    public Hashtable getTableData(boolean flag) {
        return getTableDataFor(null, flag);
    }
    
    /**
     * With no tag name, the element at the caret is used, climbing to the nearest StyledElement
     * when flag is set. With a tag name, the nearest ancestor of that tag is used, and null is
     * returned if there is none. The result is a copy.
     */
    public Hashtable getTableDataFor(String s, boolean flag) {
        Object obj = getElementAt2(currentOffset());
        if(null == s || 0 >= s.length()) {
            if(flag) {
                for(; !(obj instanceof StyledElement); obj = ((TreeNode2) (obj)).getParent()) {
                }
            }
        } else {
            Object obj1 = null;
            if(null != (obj1 = findAncestor(s, (Element2)obj))) {
                if(obj != obj1) {
                    obj = obj1;
                }
            } else {
                return null;
            }
        }
        return new Hashtable(((Element2)obj).getAttributes().asMap());
    }
    
    /**
     * Every name is mapped to null, which applyAttributeMap treats as removal, so this removes the
     * listed attributes.
     */
    public boolean applyAttributes(String s, Collection collection) {
        HashMap hashmap = new HashMap(collection.size());
        Object obj;
        for(Iterator iterator = collection.iterator(); iterator.hasNext(); hashmap.put(obj, null)) {
            obj = iterator.next();
        }
        
        return applyAttributeMap(s, hashmap, false, false);
    }
    
    /**
     * With flag set, all existing attributes are cleared before the map is applied, so it acts
     * even with a null or empty map. Without it, an empty map returns true and changes nothing.
     * flag1 climbs to the nearest StyledElement when no tag name is given. Returns false, often
     * with a beep, while isTracking() is true, when the offset is not editable, or when the tag is
     * not found or an entry is invalid.
     */
    public boolean applyAttributeMap(String s, Map map, boolean flag, boolean flag1) {
        if(isTracking()) {
            return false;
        }
        if(flag || null != map && 0 != map.size()) {
            if(null == map) {
                map = new HashMap();
            }
            // The element is found from the caret offset, while table changes and the later
            // repaint use the selection start.
            int i1 = selection.getSelectionStart();
            int i = currentOffset();
            if(!canInsertAt(i, 1)) {
                Toolkit.getDefaultToolkit().beep();
                return false;
            }
            Object obj = getElementAt2(i);
            if(null != s) {
                Object obj1 = null;
                if(null != (obj1 = findAncestor(s, (Element2)obj))) {
                    if(obj != obj1) {
                        obj = obj1;
                    }
                } else {
                    return false;
                }
            } else if(flag1) {
                while(!(obj instanceof StyledElement)) 
                    obj = ((TreeNode2) (obj)).getParent();
            }
            Element2 element2 = (Element2)obj;
            if(null == s) {
                s = element2.getTagName();
            }
            DTDElement dtdelement = (DTDElement)((DTD)document.getDtd()).elements.get(element2.getTagName());
            DTDAttribute dtdattribute;
            // every attribute must be declared, and enumerated ones must take a listed value
            for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
                java.util.Map.Entry entry1 = (java.util.Map.Entry)iterator.next();
                Object obj2 = entry1.getKey();
                Object obj4;
                // All entries are checked before anything changes, so a rejected map leaves the
                // element untouched. A null value means removal and skips the enumeration check.
                if(!dtdelement.attributes.containsKey(obj2) || null != (obj4 = entry1.getValue()) && (dtdattribute = (DTDAttribute)dtdelement.attributes.get(obj2)).getType() instanceof DTDEnumeration && !((DTDEnumeration)dtdattribute.type).getItemsVec().contains(obj4)) {
                    Toolkit.getDefaultToolkit().beep();
                    return false;
                }
            }
            
            // Table attributes are merged into a copy of the current set, with null values
            // removing keys. The result is applied as one table change.
            if("table".equals(element2.getTagName())) {
                TableGrid tablegrid = model.getTableAt(i1);
                Hashtable hashtable = new Hashtable();
                Hashtable hashtable1;
                hashtable.put("tableAttributes", hashtable1 = model.copyTableAttributes(tablegrid));
                Object obj2;
                Object obj3;
                for(Iterator iterator1 = map.entrySet().iterator(); iterator1.hasNext();) {
                    java.util.Map.Entry entry = (java.util.Map.Entry)iterator1.next();
                    if(null != (obj2 = entry.getKey())) {
                        if(null == (obj3 = entry.getValue())) {
                            hashtable1.remove(obj2);
                        } else {
                            hashtable1.put(obj2, obj3);
                        }
                    }
                }
                
                applySelection(model.createTableChange(tablegrid, i1, hashtable), i1, null);
                return true;
            }
            // A cell tag hands the change to applyTableAttributes when the enclosing table
            // resolves. A failure to resolve is swallowed, and the generic path below runs
            // instead.
            int j = TableGrid.CELL_TAGS.length;
            do {
                int k = j--;
                if(k <= 0) {
                    break;
                }
                if(s.equals(TableGrid.CELL_TAGS[j])) {
                    Element2 element3 = element2.getAncestor("table", null, false, null);
                    try {
                        TableGrid tablegrid1;
                        if(null != element3 && null != (tablegrid1 = (TableGrid)model.resolveTablePart(element3, null, null, null))) {
                            return applyTableAttributes(i1, tablegrid1, map, 2, flag);
                        }
                    }
                    catch(Exception exception) { }
                }
            } while(true);
            CharacterNode characternode = model.nodeAt(i);
            Selectable selectable;
            if(characternode instanceof ObjectElement) {
                selectable = EditOps.createCommand(3, 1, document, i, 1, null);
            } else {
                selectable = EditOps.createCommand(19, 1, document, i1, 0, element2);
            }
            // The undo command is created while the element still has its old attributes; keep it
            // ahead of the changes below.
            document.getUndoManager().getCurrentEdit().addEdit(selectable);
            AttributeSet2 attributeset1 = element2.getAttributes();
            if(flag) {
                AttributeSet2.clear(attributeset1);
            }
            // Keys and values must be Strings; a null value removes the attribute.
            for(Iterator iterator2 = map.entrySet().iterator(); iterator2.hasNext();) {
                java.util.Map.Entry entry2 = (java.util.Map.Entry)iterator2.next();
                Object obj5 = entry2.getValue();
                if(null == obj5) {
                    attributeset1.remove2(entry2.getKey());
                    continue;
                }
                attributeset1.setAttribute((String)entry2.getKey(), (String)obj5);
            }
            
            element2.markChanged(true);
            int ai[] = getSelectionBounds(element2, i);
            if(characternode instanceof ObjectElement) {
                ((ObjectElement)characternode).reload();
                selectable.setData(null);
            }
            setElementName(element2, null);
            refreshEmbeddedObjects();
            // A non-empty range repaints just that element; otherwise the whole view is refreshed
            // and scrolled.
            if(0 < ai[1]) {
                applySelection(new ItemGroup(ai[0], ai[1], model.getSpans(ai[0], ai[1]), ItemGroup.INTERMEDIATE), i1, null);
            } else {
                repaintAndScroll();
            }
            return true;
        } else {
            return true;
        }
    }
    
    /**
     * Returns {start, length} of the element. Rows and cells take their bounds from the table
     * grid, so a cell from 40 to 55 gives {40, 15}. The loop body runs at most once, and break
     * leaves it early for tags that are neither tr nor a cell tag.
     */
    public int[] getSelectionBounds(Element2 element2, int i) {
        int ai[] = {
            0, 0
        };
        String s = element2.getTagName();
        for(boolean flag = false; !flag; flag = true) {
            if(!"tr".equals(s)) {
                int j = TableGrid.CELL_TAGS.length;
                do {
                    int k = j--;
                    if(k <= 0 || flag) {
                        break;
                    }
                } while(!(flag = TableGrid.CELL_TAGS[j].equals(s)));
                if(!flag) {
                    break;
                }
            }
            Object obj = null;
            try {
                obj = model.resolveTablePart(element2, null, null, null);
            }
            catch(Exception exception) { }
            if(null != obj) {
                if(flag) {
                    TableGrid.Cell cell = (TableGrid.Cell)obj;
                    cell.refreshBounds();
                    ai[0] = cell.getCellStart();
                    ai[1] = cell.getCellEnd() - ai[0];
                } else {
                    TableGrid.Row row = (TableGrid.Row)obj;
                    row.recalculate();
                    ai[0] = row.getRowStart();
                    ai[1] = row.getRowEnd() - ai[0];
                }
            }
        }
        // Fallback when the table gave no length: the range is searched from i, which is first
        // moved up to the start. When the length is not positive, callers should ignore the start,
        // which may then be negative.
        if(0 >= ai[1] && 0 <= i && 0 <= (ai[0] = com.dallator.eop.editor.document.DocumentUtils.findStart(element2, i, model))) {
            if(i < ai[0]) {
                i = ai[0];
            }
            ai[1] = com.dallator.eop.editor.document.DocumentUtils.findEnd(element2, i, model) - ai[0];
        }
        return ai;
    }
    
    public List getElementList(boolean flag) {
        return getViewModel().takeIdAttributes(true, flag);
    }
    
    /**
     * Returns whether the element was found, even when selecting it failed; the view is repainted
     * only on success.
     */
    public boolean selectElement(String s, int i) {
        Element2 element2 = getViewModel().lookupElement(s, true, true);
        if(null != element2 && selectNode(element2, i, true)) {
            repaintAll();
        }
        return null != element2;
    }
    
    /**
     * Mode 1 places the caret at the element start and mode 2 at its end; any other mode selects
     * the range. An end past the document is pulled back to length - 1. With length 100, range
     * (98, 100) selects 98 to 99, and range (100, 100) returns false. An empty range only gets the
     * caret.
     */
    public boolean selectNode(Element2 element2, int i, boolean flag) {
        Point point = ((DocumentBuffer)document.getDocument()).getElementRange(element2);
        if(null == point) {
            return false;
        }
        if(1 == i) {
            placeCaret(point.x, true, flag);
        } else {
            if(point.y >= model.getLength() && point.x > (point.y = model.getLength() - 1)) {
                return false;
            }
            if(2 == i || point.x >= point.y) {
                placeCaret(point.y, true, flag);
            } else {
                placeCaret(point.x, true, flag);
                document.getSelectionHandler().select(point.x, point.y, true);
            }
        }
        return true;
    }
    
    public void setElementName(Element2 element2, String s) {
        model.renameElement(element2, s);
    }
    
    public void bindKey(KeyStroke keystroke, Object obj, boolean flag) {
        bindKeyWithFlags(keystroke, obj, flag, false);
    }
    
    public void bindKeyWithFlags(KeyStroke keystroke, Object obj, boolean flag, boolean flag1) {
        document.bindKey(keystroke, obj, flag, flag1);
    }
    
    public KeyStroke getKeyStroke(Object obj) {
        return document.getKeyStroke(obj);
    }
    
    public InputMap getInputMap() {
        return document.inputMap;
    }
    
    public boolean isKeyBound(KeyStroke keystroke) {
        return document.isKeyBound(keystroke);
    }
    
    public void bindKeyDefault(KeyStroke keystroke, Object obj) {
        document.bindDefaultKey(keystroke, obj);
    }
    
    public final boolean isActionEnabled(String s) {
        return document.isActionEnabled(s);
    }
    
    public final void runAction(String s) {
        document.runAction(s);
    }
    
    public void registerAction(Object obj, Action action) {
        registerActionWithFlag(obj, action, true);
    }
    
    public void registerActionWithFlag(Object obj, Action action, boolean flag) {
        document.registerAction(obj, action, flag);
    }
    
    /**
     * Unlike findAction, a missing action throws IllegalArgumentException, whose message starts
     * with the MSG_ACTIONID resource text.
     */
    public Action getActionOrFail(String s) {
        Action action = document.findAction(s);
        if(action == null) {
            String s1 = document.getResources().getString("MSG_ACTIONID") + " : " + s;
            throw new IllegalArgumentException(s1);
        } else {
            return action;
        }
    }
    
    public Action getActionByName(String s) {
        return document.getAction(s);
    }
    
    public Action getActionByKey(Object obj) {
        return document.getAction(obj);
    }
    
    public Action findAction(Object obj) {
        return document.findAction(obj);
    }
    
    public KeyStroke getKeyStrokeByName(String s) {
        return document.getKeyStroke(s);
    }
    
    public Vector getActionNames() {
        return new Vector(document.getActionNames());
    }
    
    /**
     * The view controller must be a ViewportPanel here, or the cast fails.
     */
    public Point getViewLocation() {
        return ((ViewportPanel)selectionController).getViewPosition();
    }
    
    public Vector getMarkers() {
        return document.getMarkers();
    }
    
    public Object getDocumentObject() {
        return document.getDtd();
    }
}
