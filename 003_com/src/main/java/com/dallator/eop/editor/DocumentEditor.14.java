package com.dallator.eop.editor;

import com.dallator.eop.editor.document.BlockEnclosure;
import com.dallator.eop.editor.document.Commands;
import com.dallator.eop.editor.DocumentModel;
import com.dallator.eop.editor.document.DocumentUtils;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.EditSurface;
import com.dallator.eop.editor.document.Item;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.UndoHistory;
import com.dallator.eop.editor.document.attributes.AttributeHandler;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.CssHandler;
import com.dallator.eop.editor.util.Finder;
import com.dallator.eop.editor.util.StyleImageUtil;
import com.dallator.eop.editor.util.TextSearcher2;
import com.spelling.engine.WinterTreeEngine;
import com.wutka.dtd.DTD;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DocumentEditor {

//region Variables
    EditorSettings document;
    SelectionController selectionController;
    SelectionModel selection;
    DocumentModel model;
    private boolean active = true;
    private String currentStylesheet = null;
    EditorView view;
    private com.dallator.eop.editor.document.BlockEnclosure overlay;
//endregion

//region Utility inners
    public static class BlockContext {

        public TreeNode2 node;
        public TreeNode2 replacement;
        boolean wrapped;
        Commands block;
        int depth;
        Point caretPoint;
        private static List CONTAINER_TAGS;

        String insertIntoBlock(String s1, String s2, DocumentEditor editor) {
            String s3;
            int i1;

            // Every test also assigns. node ends as the enclosing element named s1 and caretPoint
            // as the boundary items, so an early null return can leave these fields partly
            // updated. Returns null when the caret lies before the model's first offset, no node
            // or matching element is found, the element is not a StyledElement, or insertWithTags
            // gives null.
            if (editor.model.getFirstOffset() > (i1 = editor.currentOffset()) ||
                    null == (node = editor.model.itemAt(i1).getNode()) ||
                    null == (node = editor.findElement(s1, (Element2) node)) ||
                    !(node instanceof StyledElement) ||
                    null == (s3 = editor.insertWithTags(s2, node, caretPoint = editor.getBoundaryItems(i1, node, false, this), this))) {
                return null;
            }

            // y is clamped to the last item index; with 10 items, a y of 12 becomes 9.
            block = (EditOps.InsertCommand) EditOps.createEdit(3, 1, editor.document, caretPoint.x, Math.min(caretPoint.y, editor.model.getItemCount() - 1), null);

            return s3;
        }

        public TreeNode2 getTarget() {
            // The replacement's content takes priority over the original node.
            return null != replacement ? replacement.getContent() : node;
        }

        static boolean isRowGroup(String s1) {
            // Built on first use. Matching is case-sensitive, so "TR" is not a row group.
            if (null == ROW_TAGS) {
                ROW_TAGS = Arrays.asList(new String[]{"thead", "tbody", "tfoot", "tr"});
            }

            return ROW_TAGS.contains(s1);
        }

        static boolean isNotTableOrList(String s1) {
            if (null == CONTAINER_TAGS) {
                CONTAINER_TAGS = Arrays.asList(new String[]{"table", "ol", "ul"});
            }
            return !CONTAINER_TAGS.contains(s1);
        }

        private static List ROW_TAGS;
    }

//endregion

//region Main implementation

    WinterTreeEngine handler;
    private String lastInput;
    private String[] defaultAttributes = {"", ""};
    private final ArrayList history = new ArrayList();
    private Vector changes;
    private Runnable pendingTask;
//endregion

//region Static Fields
    private static final boolean debug = false;
//endregion

    private String highlightColor = "red";

    private String defaultFont = "default";

//region Markings

    public void clearMarkings() {
        HashMap map = document.getMarkingOptions();
        // The options map must hold a Boolean under ENABLED, since a missing entry fails on
        // unboxing. When marking is disabled, nothing is cleared.
        boolean enabled = (Boolean) map.get("ENABLED");
        if (enabled) {
            // drop everything but the enabled flag
            map.clear();
            map.put("ENABLED", new Boolean(enabled));
            if (hasActiveMode()) {
                getEditorMode(true, isHtmlMode());
            }
        }
    }

    public void setMarkingEnabled(boolean enabled) {
        document.getMarkingOptions().put("ENABLED", new Boolean(enabled));
    }

//endregion

//region Style Sheet
    public void setStylesheet(String styleSheet, boolean flag) {
        new CssHandler(document, document.getBaseLocation()).parse(styleSheet, (byte) 2);
        document.getLayout().invalidate();
        currentStylesheet = styleSheet;
        try {
            selectionController.refresh(true);
            selection.relayout();
        } catch (Exception e1) {}
    }

//endregion

//region text search

    private Finder finder = null;
    private String searchText = "";
    private boolean pending;

    public boolean findNext(String text, boolean flag, boolean selection, boolean caseSensitive, boolean find) {
        // pending is true after a forward search. New text or a switch from a backward search
        // drops the finder and starts over.
        if (!searchText.equals(text) || !pending) {
            finder = null;
            searchText = text;
            pending = true;
        }
        boolean endOfDocument = getEditorMode(false, find).findNext(text, flag, selection, caseSensitive);
        if (!endOfDocument) {
            finder.reset();
            // end of document from caret reached
        }
        return endOfDocument;
    }

    public boolean findPrevious(String text, boolean flag, boolean selection, boolean caseSensitive, boolean find) {
        // pending is false after a backward search. New text or a switch from a forward search
        // restarts.
        if (!searchText.equals(text) || pending) {
            finder = null;
            searchText = text;
            pending = false;
        }
        boolean endOfDocument = getEditorMode(false, find).findPrevious(text, flag, selection, caseSensitive);
        if (!endOfDocument) {
            finder.reset();
        }
        return endOfDocument;
    }

    public int replaceMatches(String searchText, String replacement, boolean wrap, boolean caseSensitive, boolean selection, boolean find) {
        return getEditorMode(false, find).replaceAll(searchText, replacement, wrap, caseSensitive, selection);
    }

    /**
     * In plain mode the current selection is replaced. In HTML mode text is replaced only when the
     * caret state is modified, covering offset to anchor; otherwise false is returned.
     */
    public boolean typeText(String text, boolean html) {
        CaretState state = getStyleSheet();
        boolean replaced = false;
        if (!html) {
            TextSearcher2 searcher = (TextSearcher2) getEditorMode(false, html);
            replaced = searcher.replaceSelection(text);

        } else if (state.isModified()) {
            replaced = true;
            String existingText = getTextRange(state.getOffset(), state.getAnchor());
            ((StyleImageUtil) getEditorMode(false, html)).replaceAt(existingText, text, state.getOffset());

        }
        return replaced;
    }

//endregion

//region Style
    private AttributeHandler attributeHandler = null;

    public void applyStyle(String style) throws Exception {
        attributeHandler.applyStyle(style);
    }

    public int[] getSpanRange(int caret, int anchor) {
        if (!document.isReady()) {
            return null;
        }
        return DocumentUtils.SelectionRange.findSelectionRange(caret, anchor, document.getLayout());
    }

    public int[] trimWhitespaceRange(int caret, int anchor) throws Exception {
        int[] range;
        if ((range = getSpanRange(caret, anchor)) == null) {
            return null;
        }

        int index = range[0];
        // The end becomes inclusive here.
        int lastIndex = range[1] - 1;

        // skip edit surfaces at both ends of the range
        while (index < lastIndex && model.itemAt(index) instanceof EditSurface) {
            index++;

        }
        // Example: range [3, 8) with surfaces at 3 and 7 gives {4, 6}. An all-surface range [3, 6)
        // gives {5, 4}, with start past end.
        while (lastIndex >= index && model.itemAt(lastIndex) instanceof EditSurface) {
            lastIndex--;

        }
        return new int[]{index, lastIndex};
    }

    public void setTrackChanges2(boolean track) {
        document.setTrackChanges(track);
    }

    public boolean isListItemAt(int position, boolean parent) {
        Element2 element = (Element2) model.itemAt(position).getNode();
        Element2 container = element.findAncestor("li", null, true, element.findAncestor("tr", null, true, null));

        if (container != null) {
            if (!parent) {
                return true;

            }
            TreeNode2 containerParent = container.findAncestor(null, Span.CONTAINER, false, null);
            TreeNode2 containerSibling;
            containerSibling = container.findAncestor("li", null, true, null);
            return containerSibling != containerParent.getParent();
        }
        return false;
    }

    public boolean isListRange(int offset, int length) {
        Span range;
        // Steps span by span and also covers the offset at offset + length itself.
        for (int i1 = offset; i1 <= offset + length; i1 = range.getEnd()) {
            range = document.getLayout().spanAt(i1);
            Element2 node = (Element2) range.getElement();
            Element2 container;
            if ((container = node.findAncestor(null, Span.BLOCK, true, null)) != null &&
                    (container.getTagName().equalsIgnoreCase("ol") || container.getTagName().equalsIgnoreCase("ul"))) {
                // A list inside a container ancestor makes the whole range fail.
                if (container.findAncestor(null, Span.CONTAINER, false, null) != null) {
                    return false;

                }
                int startOfNode = DocumentUtils.findPreviousOffset(container, i1, document.getLayout());
                int firstOfNext = DocumentUtils.findNextOffset(container, i1, document.getLayout());

                // The whole list must lie within offset to offset + length.
                if (startOfNode < offset || firstOfNext > offset + length) {
                    return false;

                }
                int nextOffset = firstOfNext + 1;
            }
        }
        return true;
    }

    public boolean hasSpanAtCaret() {
        int offset = getStyleSheet().getOffset();
        return (getStyleSheet()).isModified() ||
                ((Element2) model.itemAt(offset).getNode()).findAncestor("span", null, true, null) != null;
    }

    public boolean splitParagraph(int anchor, int index) {
        if (!insertAt(anchor, index, false)) {
            return false;

        }
        if (overlay == null) {
            overlay = new BlockEnclosure(model);

        }
        // The end is read before enclose runs, so the recorded edit uses the offset as it was
        // before the enclosure.
        int enclosingEnd = overlay.endOf(anchor);
        UndoHistory undoHistory = document.getUndoHistory();
        Commands textState = EditOps.createEdit(2, 2, document, enclosingEnd - 1, 1, "\n");

        Item enclosure = overlay.enclose(anchor);

        // When nothing is enclosed, no undo entry is added, yet true is still returned because the
        // insert succeeded.
        if (enclosure != null) {
            textState.setSelection((Object) null);
            undoHistory.add(textState);
            selectionController.setDocumentFull(enclosure, true, false, false);
            ScrollControl painter = selectionController.getCaretPainter();
            if (painter != null) {
                painter.setVisible(true);
            }

            selection.setAnchor(enclosure.getIndex());
            selectionController.setDocumentFull(enclosure, false, true, true);

            if (painter != null) {
                painter.update();
            }
        }
        return true;
    }

    public boolean containsParagraph(int offset, int length) {
        if (overlay == null) {
            overlay = new BlockEnclosure(model);
        }
        return overlay.isEnclosed(offset, length);
    }

    public com.dallator.eop.bean.tabs.HtmlEditorScrollPane getFontSettings() {
        return document.getFontSettings();
    }

    public void setFontSettings(com.dallator.eop.bean.tabs.HtmlEditorScrollPane panel) {
        document.setFontSettings(panel);
    }

    public boolean isDirty3() {
            return attributeHandler.isDirty();
    }

//endregion

//region autoregisters

    public void register(String name, List list) {
        attributeHandler.register(name, this);
    }

    public void registerAll(List list) {
        attributeHandler.registerAll(list);
    }

//endregion

//region public Procedures

    public String getTitle3() {
        return document.getTitle();

    }

    public void setTitle2(String title) {
        document.setTitle(title);
    }

//endregion

//region Utilities
    public void putOptions(String s1, HashMap hashMap) {
        document.putOptions(s1, hashMap);
    }

    public HashMap getOptions(String s1) {
        return document.getOptions(s1);
    }

//endregion

//region Listeners
    public void addListener(com.dallator.eop.bean.EditorListener l) {
        if (null != l) {
            if (changes == null) {
                changes = new Vector();
            }
            // Null and duplicate listeners are ignored. The Vector is created on the first add.
            if (!changes.contains(l)) {
                changes.add(l);

            }
        }
    }

    public void removeListener(com.dallator.eop.bean.EditorListener l) {
        if (null != l && changes != null) {
            changes.remove(l);
        }
    }

    void notifyListeners() {
        if (changes != null) {
            // changed() must not add or remove listeners, because the Vector's iterator is
            // fail-fast and throws ConcurrentModificationException.
            for (com.dallator.eop.bean.EditorListener l : (Vector<com.dallator.eop.bean.EditorListener>) changes) {
                l.changed();
            }
        }
    }

//endregion

//region Settings
    public void setDocumentOption(String s1, String s2) {
        document.getStreamOpener().setOption(s1, s2);

    }

//endregion

//region Style Sheet

    public void applyStyleSheet(String stylesheet) {

        String[] fontFamilies = document.getFontCatalog().getFamilyNames();

        // The argument is a comma-separated list of family names, tried in order.
        String[] requestedFonts = stylesheet.split(",");

        String selectedFont = "Serif";

        for (int i1 = 0; i1 < requestedFonts.length; i1++) {

            // Only an untrimmed "Serif" entry ends the scan and keeps Serif. Other names are
            // compared trimmed, so " Serif" is looked up as an installed family.
            if (requestedFonts[i1].equals("Serif")) {
                break;

            }
            for (int i2 = 0; i2 < fontFamilies.length; i2++) {

                if (fontFamilies[i2].equals(requestedFonts[i1].trim())) {
                    selectedFont = fontFamilies[i2];
                    break;

                }
                // Choose a safe default font
                if (fontFamilies[i2].equals("Times New Roman"))
                    selectedFont = fontFamilies[i2];

            }

            // Any pick other than Serif ends the outer loop, including the Times New Roman
            // fallback met while scanning. Later requested names are then not tried.
            if (!(selectedFont).equals("Serif")) {
                break;
            }
        }

        setStylesheet("body{font-family:" + selectedFont + "}", true);
    }

    public void setDocumentText(String value) {
        attributeHandler.setDocumentText(value);
    }

    public String getDocumentPath() {
        return attributeHandler.getDocumentPath();
    }

//endregion

//region Utilities

    public StreamOpener getSpellOptionsStream() {
        return document.getStreamOpener();
    }

    public void setAutoSave(boolean autoSave) {
        document.setAutoSave(autoSave);
    }

    public boolean isReadOnly2() {
        return document.isReadOnly();
    }

    public UndoHistory getUndoHistory() {
        return document.getUndoHistory();
    }

//endregion
    private static class DtdHtmlWriter {
        private static final String INDENT = "    ";
        private static final String NEWLINE = "\n";
        private static final String DEFAULT_FOOTER = "</body>\n</html>";
        private static final String DEFAULT_HEADER =
              "<html>\n" +
              "    <head>\n" +
              "        <title></title>\n" +
              "    </head>\n" +
              "    <body>\n";
        private static final List EMPTY_CHILDREN = Collections.EMPTY_LIST;

        /**
         * Returns the default header if no writer is given, else the writer's header.
         * @param w The DtdHtmlWriter the header is returned from
         * @return The default header if the writer is null, else the writer's header
         */
        static String headerOf(DtdHtmlWriter w) {
            if (null == w) return DEFAULT_HEADER;
            
            return w.header;
        }
        
        
        /**
         * Returns the default footer if no writer is given, else the writer's footer.
         * @param w The DtdHtmlWriter the footer is returned from
         * @return The default footer if the writer is null, else the writer's footer
         */
        static String footerOf(DtdHtmlWriter w) {
            if (null == w) return DEFAULT_FOOTER;
            
            return w.footer;
        }
        
        private final String header;
        private final String footer;

        private HashMap childCache = new HashMap();
        private StringBuffer buffer = new StringBuffer();
        private DTD dtd;

        /**
         * Returns null when g is not a DTD or construction throws; headerOf and footerOf then
         * supply the defaults.
         */
        static DtdHtmlWriter create(Object g, DocumentEditor editor) {
            DtdHtmlWriter writer = null;

            try {
                if (null != g && g instanceof DTD) {
                    writer = new DtdHtmlWriter((DTD) g, editor);
                }
            } catch (Exception t1) {
                t1.printStackTrace();
            }
            return writer;
        }
        
        DtdHtmlWriter(DTD g, DocumentEditor editor) {
            dtd = g;
            CharSequence[] root = new CharSequence[] { buffer, null };
            com.wutka.dtd.x rootTag;
            rootTag = null != g.rootElement ? g.rootElement : (com.wutka.dtd.x)g.elements.get("html");
            int of1;
            int of2;
            String template = editor.getDocumentTemplate();
            // Both offsets must be positive, otherwise the default header and footer are used. The
            // header keeps the template text before the body start, trimmed, plus a newline. The
            // footer starts one character past bodyEnd.
            if (null != template && 0 < (of1 = com.dallator.eop.editor.util.FontNames.bodyStart(template)) && 0 < (of2 = 1 + com.dallator.eop.editor.util.FontNames.bodyEnd(template))) {
                header = template.substring(0, of1).trim() + NEWLINE;
                footer = template.substring(of2);
            } else {
                footer = DEFAULT_FOOTER;
                header = DEFAULT_HEADER;
            }
        }

        private StringBuffer closeTag(ArrayList tags, String indent) {
            int size = tags.size() - 1;
            if (0 <= size) {
                if (null != indent) {
                    // Appends one indent per tag still open after the pop. For example, three open
                    // tags give two indents before the third one's closing tag. An empty stack
                    // appends nothing and only returns the buffer.
                    for (int i = size; 0 < i--; ) buffer.append(indent);
                }
                com.wutka.dtd.x element = (com.wutka.dtd.x)tags.remove(size);
                buffer.append("</").append(element.fb).append('>');
            }
            return buffer;
        }

        private boolean writeElement(String rootName, com.wutka.dtd.x element, CharSequence[] root, ArrayList tags, DocumentEditor editor) {
            java.util.List children;

            for (int i2 = tags.size(); 0 < i2--; ) {
                buffer.append(INDENT);
            }
            
            buffer.append('<').append(element.fb);
            writeAttributes(element, buffer,editor);

            // Splits the output at the root element. The text up to and including the root's
            // opening tag is frozen into root[0] as a String. A new buffer becomes root[1] and
            // receives the root's closing tag, and all later appends go there. This happens at
            // most once per writer, because root[0] is no longer the live buffer afterward.
            if (rootName.equals(element.fb) && buffer == root[0]) {
                buffer.append('>').append(NEWLINE);
                tags.add(element);
                root[0] = root[0].toString();
                root[1] = buffer = new StringBuffer();
                closeTag(tags, null).append(NEWLINE);
            } else {
                if (element.y() instanceof com.wutka.dtd.ab) {
                    buffer.append(" />").append(NEWLINE);

                } else {
                    String t2;
                    // The element is opened and closed on one line when its content fails these
                    // type checks or yields no child names. Only otherwise are the children
                    // written on lines of their own.
                    if (!com.wutka.dtd.p.v.r.equals(t2 = ((com.wutka.dtd.e)element.y()).z().r) &&
                            !com.wutka.dtd.p.s.r.equals(t2) ||
                            !(element.y() instanceof com.wutka.dtd.q) && !(element.y() instanceof com.wutka.dtd.bb) ||
                            null == (children = childNames(element)) || 0 >= children.size()) {
                        buffer.append('>');
                        tags.add(element);
                        closeTag(tags, null).append(NEWLINE);
                    } else {
                        buffer.append('>').append(NEWLINE);
                        tags.add(element);

                        // Each child name is looked up in the DTD and written one level deeper,
                        // since tags now holds this element. The closing tag then gets indents for
                        // the remaining ancestors.
                        for (int i = 0; children.size() > i; ++i) {
                            writeElement(rootName, (com.wutka.dtd.x)dtd.elements.get(children.get(i)), root, tags, editor);
                        }
                        closeTag(tags, INDENT).append(NEWLINE);
                    }
                }
            }
            return true;
        }

        private static StringBuffer writeAttributes(com.wutka.dtd.x e, StringBuffer b, DocumentEditor editor) {
            if (e == null) {
                return b;
            }
            java.util.Hashtable t1 = e.eb;
            if (t1 == null) {
                return b;
            }
            Enumeration a1 = t1.keys();
            com.wutka.dtd.r v1 = null;
            String s1 = null;
            String t = null;
            Map<String, String> attrs = null;
            while (a1.hasMoreElements()) {
                t = (String)a1.nextElement();
                v1 = e.o(t);
                if (v1.q().equals(com.wutka.dtd.f.g)) {
                    Object d = v1.n();
                    if (d instanceof com.wutka.dtd.w) {
                        s1 = ((com.wutka.dtd.w)d).d(0);
                    } else {
                        if (null == (s1 = v1.w)) s1 = "default";
                    }
                    // A LinkedHashMap keeps the Hashtable's enumeration order, whatever that order
                    // is.
                    if (null == attrs) attrs = new LinkedHashMap<String, String>();
                    attrs.put(t, s1);
                }
            }
            // attrs stays null when no attribute qualified, so the writer is only called for at
            // least one attribute.
            if (null != attrs) com.dallator.eop.editor.html.AttributeWriter.write(attrs, b, true, editor.document);
            return b;
        }


        private List childNames(com.wutka.dtd.x tag) {
            List childNames = (ArrayList)childCache.get(tag);

            if (null == childNames) {
                ArrayList names;
                ContentParticle content;
                // A tag without names is cached as the shared EMPTY_CHILDREN, so the particle tree
                // is not rebuilt on the next lookup. That shared list must not be modified.
                if (null != (content = ContentParticle.forNode(tag.y(), null, false)) && 0 < content.collectNames(names = new ArrayList()).size()) {
                    childNames = names;
                    childCache.put(tag, childNames);
                } else {
                    childCache.put(tag, childNames = EMPTY_CHILDREN);
                }
            }
            return childNames;
        }

        private static class ContentParticle {
            private final com.wutka.dtd.y element;
            private final com.wutka.dtd.p particleType;
            private final ContentParticle parent;
            private final List children;
            private int count;

            ArrayList collectNames(ArrayList names) {
                if (null != children) {
                    boolean flag = true;

                    for (ContentParticle child : (List<ContentParticle>)children) {
                        if (com.wutka.dtd.p.s.r.equalsIgnoreCase(child.particleType.r) || com.wutka.dtd.p.v.r.equalsIgnoreCase(child.particleType.r)) {
                            if (child.element instanceof com.wutka.dtd.e) {
                                child.collectNames(names);
                            } else if (child.element instanceof com.wutka.dtd.db) {
                                names.add(((com.wutka.dtd.db)child.element).db());
                            }
                        }
                        if (flag) {
                            // When the element is of the repeat kind, collection stops after the
                            // first child, so only one kept alternative contributes names.
                            if (element instanceof com.wutka.dtd.q) return names;
                            flag = false;
                        }
                    }
                }
                return names;
            }

            static ContentParticle forNode(com.wutka.dtd.y child, ContentParticle parent, boolean render) {
                com.wutka.dtd.p type;

                // Returns null for a missing node or type; callers skip such children.
                if (null != child && null != (type = child.z()) && (render || com.wutka.dtd.p.s.r.equalsIgnoreCase(type.r) || com.wutka.dtd.p.v.r.equalsIgnoreCase(type.r))) {
                    return new ContentParticle(child, parent);
                }
                return null;
            }

            private ContentParticle(com.wutka.dtd.y child, ContentParticle parent) {
                this.parent = parent;
                element = child;
                particleType = child.z();

                ContentParticle alternative = null;
                ArrayList matches = null;
                boolean repeat = child instanceof com.wutka.dtd.q;
                if (repeat || child instanceof com.wutka.dtd.bb) {
                    com.wutka.dtd.y[] children;
                    children = ((com.wutka.dtd.e)child).ab();
                    for (int i = 0; children.length > i; ++i) {
                        ContentParticle check;
                        // With repeat set, render is true, so every child that has a type is
                        // accepted. Otherwise forNode only accepts children of the two compared
                        // particle types.
                        if (null != (check = forNode(children[i], this, repeat))) {
                            if (null == matches) {
                                matches = new ArrayList();
                            }
                            if (!repeat) {
                                // Here the counts of all accepted children add up, so three single
                                // names give count 3.
                                count += check.count;

                            } else {
                                // for a choice keep only the alternatives with the fewest required names
                                if (check.isBetterThan(alternative)) {
                                    matches.clear();
                                    alternative = check;
                                    count = check.count;

                                } else if (alternative.isBetterThan(check)) {
                                    continue;
                                }
                            }
                            matches.add(check);
                        }
                    }
                } else if (com.wutka.dtd.p.s.r.equalsIgnoreCase(particleType.r) || com.wutka.dtd.p.v.r.equalsIgnoreCase(particleType.r)) {
                    ++count;
                }

                // Stored as null rather than an empty list, which collectNames tests before
                // looping.
                this.children = null != matches && 0 < matches.size()? matches : null;
            }

            private boolean isBetterThan(ContentParticle other) {
                // A null rival always loses, so the first candidate is always taken. Equal counts
                // are better in neither direction, which keeps ties side by side.
                if (null == other) {
                    return true;
                }
                return count < other.count;
            }
        }
    }
}
