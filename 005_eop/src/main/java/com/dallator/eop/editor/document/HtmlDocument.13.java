package com.dallator.eop.editor.document;

import com.dallator.eop.editor.Editor;
import com.dallator.eop.editor.PositionEvent;
import com.dallator.eop.editor.PositionListener;
import com.dallator.eop.editor.TableLayoutBuilder;
import com.dallator.eop.editor.document.html.Element;
import com.dallator.eop.editor.document.html.Node;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDDecl;
import com.wutka.dtd.DTDElement;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlDocument implements DocumentModel {

    //----------------------------------------------------------------------
    // MEMBERS
    //----------------------------------------------------------------------

    protected Editor editor;
    protected com.dallator.eop.editor.document.html.HtmlDocument caret;

    protected CharBuffer characters;

    protected CharStyle defaultStyle;

    protected Segment currentElement;

    protected HistoryRecorder history;

    protected BlockInserter selection;

    public static Integer FONT_SIZE = new Integer(1);
    public static Integer FONT_FACE_KEY = new Integer(2);
    public static Integer FONT_SUBSCRIPT = new Integer(6);

    public int changeCount = 0;

    private ChangeTracker changeTracker;

    protected String text;

    class CaretPositionListener implements PositionListener {

        int lastPosition = 0;

        public void positionChanged(PositionEvent event) {
            int position = event.getPosition();
            // Repeated events for the same position keep the attributes. lastPosition starts at 0,
            // so a first event at 0 does not clear them.
            if (position != lastPosition) {
                lastPosition = position;

                clearAttributes();
            }
        }

    }

    private static final class StateConstants {
        /**
         * Values in order: UNSET -1, IDLE 0, ASCENDING 1, DESCENDING 2, LEVEL_THREE 3, LEVEL_FOUR
         * 4.
         */
        private static final int UNSET = -1, IDLE = 0, ASCENDING = IDLE + 1, DESCENDING = ASCENDING + 1,
                LEVEL_THREE = DESCENDING + 1, LEVEL_FOUR = LEVEL_THREE + 1;
    }

    // holds the character count of the whole page and how it changed
    public class PageHelper {

        public int trend = StateConstants.UNSET, totalWords = StateConstants.UNSET;
        public boolean dirty = false;

        private String summaryText = null;

        private int length, lastLength = -9;
        private Object lastSource, lastStamp = new Object();

        /**
         * With lastStamp null, the next refresh recomputes unless the stamp is also null and the
         * length is unchanged.
         */
        public void reset() {
            lastSource = null;
            lastStamp = null;
        }

        public boolean hasChanged() {
            if (dirty) {
                refresh();
                // Only ASCENDING or DESCENDING report a change. When refresh finds nothing new,
                // trend keeps its last value, so the same change is reported again.
                return StateConstants.IDLE < trend;
            }

            return false;
        }

        /**
         * A summary is returned at most once. Later calls give null until refresh computes a new
         * one.
         */
        public String takeSummary() {
            refresh();

            final String summary = summaryText;
            summaryText = null;

            return summary;
        }

        private boolean refresh() {
            // Nothing is computed while totalWords is UNSET. Trend and summary keep their values
            // until it is set to zero or more.
            if (StateConstants.IDLE > totalWords) {
                return false;
            }

            lastSource = editor.getDocumentState().getStamp();
            length = HtmlDocument.this.getLength();

            // Stamps are compared by identity, so a new stamp object counts as a change even at
            // the same length. The private initial lastStamp object makes the first refresh
            // recompute.
            if (lastLength != length || lastStamp != lastSource) {
                int words = countWords();

                // reset test coordinates
                lastLength = length;
                lastStamp = lastSource;

                // set state for next change
                if (words > totalWords)
                    trend = StateConstants.ASCENDING;
                else if (words < totalWords)
                    trend = StateConstants.DESCENDING;
                else
                    trend = StateConstants.IDLE;

                // Example: 120 counted against a totalWords of 100 gives "120/100" and trend
                // ASCENDING.
                summaryText = words + "/" + totalWords;
                return true;
            }

            return false;
        }

        private int countWords() {
            int spaces = 0, words = 0;

            final int lastIndex = getLength() - 1;
            // Example: with splitIndex 3 and a length of 10, indexes 4 to 8 are read first, then 0
            // to 3. Each end index is exclusive.
            final int capacity = null == characters ? 0 : characters.splitIndex + 1;
            final int[] start = { capacity, 0 };
            final int[] end = { lastIndex, capacity };

            // the text after the split index first, then the text before it
            for (int source = 0; source < 2; ++source) {
                for (int index = start[source]; index < end[source]; ++index) {
                    Token token = characters.tokenAt(index);
                    final NodeKind c = token.getKind();
                    if (c != NodeKind.TEXT && c != NodeKind.CHARACTER) {
                        continue;
                    }
                    final char value = token.getChar();
                    if (value == ' ' || value == '\u00A0') {
                        ++spaces;
                    } else if (value != '\n' && value != '\r')
                        ++words;
                }
            }

            // Spaces and no-break spaces are added back, so the result is the number of TEXT and
            // CHARACTER tokens in range other than CR and LF.
            return words + spaces;
        }
    }

    // Collects all id attributes and adds new ones when required
    public static class ChangeTracker {

        private static final boolean ALLOW_EMPTY = false;
        private static final boolean DISREGARD_PENDING = true;
        private static final boolean STRICT = false;
        private static final boolean TRIM_NAMES = true;

        private class IdCounter {

            static final int INITIAL = 1;

            IdCounter(String p) {
                prefix = p;
                counter = 0;
            }

            final String prefix;
            int counter;

            int next() {
                // A counter that is negative before the increment restarts at INITIAL. Otherwise
                // the incremented value is returned, so a fresh counter yields 1, 2, 3.
                if (StateConstants.IDLE > counter++) {
                    counter = INITIAL;
                }

                return counter;
            }

        }

        /**
         * Handles the properties of an element that must be heeded when assigning IDs:
         * tag name, name attribute and id attribute.
         */
        private static class HeaderEntry {

            /**
             * The element is only weakly held, so element() returns null once it has been
             * collected.
             */
            private WeakReference elementRef;

            private String tagName;
            boolean hasNameAttr, hasExplicitId;
            private String assignedId;
            private DTDAttribute attributeDecl;

            /** @return original Element object - if it exists. Otherwise returns null. */
            Element element() {
                return (Element) elementRef.get();
            }

            /**
             * @param f A generic object that may refer to the Element.
             * @return true iff f is the Element instance referred to.
             */
            boolean refersTo(Object f) {
                return elementRef.get() == f;
            }

            /**
             * @return true if the id attribute is not explicitly required
             */
            boolean needsRemoval() {
                return !hasNameAttr && DTDDecl.IMPLIED == attributeDecl.decl;
            }

            boolean matchesId(String id) {
                // Two nulls match. Otherwise ids match ignoring case.
                return id == assignedId || (null != id && id.equalsIgnoreCase(assignedId));
            }

            /**
             * Drops the id attribute if it is not required; forgets the tag name if the element is gone.
             * @return the element, or null if it is gone or its id attribute was dropped.
             */
            Element detach() {
                Element element = element();

                if (null == element) {
                    tagName = null;
                } else if (!hasNameAttr && DTDDecl.IMPLIED == attributeDecl.decl) {
                    AttributeList list = element.getAttributes();
                    list.removeAttribute(attributeDecl.name);
                    element = null;
                    hasExplicitId = false;
                }

                return element;
            }

            /** @return the assigned ID or null if it is not set yet / has been removed. */
            String idOrNull() {
                return null != assignedId && 0 < assignedId.length() ? assignedId : null;
            }

            /** Set the id attribute (if there is one) and/or the name attribute.
             * @param newId The new id, or null to remove the id.
             * @return this instance.
             */
            HeaderEntry setId(String newId) {
                Element element = element();

                if (null == element) {
                    tagName = null;
                } else if (null != newId && 0 < newId.length()) {
                    AttributeList atts = element.getAttributes();
                    // Only attributes the element already carried are written. With neither flag
                    // set, only assignedId changes.
                    if (hasNameAttr) {
                        atts.setValue("name", newId);
                    }
                    if (hasExplicitId) {
                        atts.setValue(attributeDecl.name, newId);
                    }

                    assignedId = newId;
                } else {
                    detach();
                }

                return this;
            }

            /**
             * Re-reads the id and name of the element referred to, if the element still exists,
             * has the same tag name and lies below the reference node.
             * @param refNode The reference node for the tree that contains the element, or null.
             * @return This object if it is valid at the time of the call, null otherwise.
             */
            HeaderEntry refresh(Node refNode) {
                HeaderEntry me = null;
                Element element;

                // find out whether the element still exists and is of the same type
                if (null == tagName || null == (element = element()) || !element.getTagName().equals(tagName) || null == attributeDecl) {
                    tagName = null;
                } else if (null == refNode || element.isDescendantOf(refNode)) {
                    me = this;

                    AttributeList alist = element.getAttributes();
                    assignedId = alist.getValue(attributeDecl.name);

                    hasExplicitId = null != assignedId && 0 < assignedId.length();
                    // hasNameAttr can only be cleared here, never set.
                    if (hasNameAttr) {
                        String name = alist.getValue("name");

                        hasNameAttr = null != name;
                        // The id attribute wins: a differing name attribute is overwritten with
                        // it. Without an explicit id, the name serves as the id.
                        if (!hasExplicitId) {
                            assignedId = name;
                        } else if (hasNameAttr && name != assignedId && !name.equals(assignedId)) {
                            alist.setValue("name", assignedId);
                        }
                    }
                }

                return me;
            }

            /**
             * Creates a new HeaderEntry for an element or fills in the data of an existing one.
             * @param element The element to configure or null if the entry parameter is present.
             * @param me The HeaderEntry to fill in, or null to make a new instance.
             * @param store The containing ChangeTracker that provides all support information on an element.
             * @param disregardPending if true, the element is taken without checking its attributes.
             * @return The HeaderEntry object if checks pass, otherwise null.
             */
            static HeaderEntry createEntry(Element element, HeaderEntry me, ChangeTracker store, boolean disregardPending) {
                final Node refNode = store.rootContext();

                if (null == refNode) {
                    return null;
                }

                String name = null, id = null;
                DTDAttribute attElem = null;

                // With element null the entry is rebuilt from me, reusing its tag name and
                // attribute declaration.
                if (null == element) {
                    // take over the constant data of the existing entry
                    if (null == me || null == (element = me.element())) {
                        return null;
                    }
                    name = me.tagName;
                    attElem = me.attributeDecl;
                }

                String elementName = null;
                AttributeList alist = null;

                // disregardPending skips the subtree and attribute checks. The tag must still
                // declare an ID attribute unless me supplies the tag name.
                if (!disregardPending && !element.isDescendantOf(refNode)) {
                    me = null;
                } else if ((null == name && (null == (name = element.getTagName()) || null == (attElem = store.findHeaderElement(name))))
                        || (!disregardPending
                            && (null == (alist = element.getAttributes())
                            // check the DTD to see if there is a fitting attribute
                            || (null == attElem && null == (attElem = store.findHeaderElement(name)))
                            || 0 >= alist.getLength()
                            // neither an id nor a name, and the id is optional
                            || (null == (id = alist.getValue(attElem.name))
                                && null == (elementName = element.getName())
                                && DTDDecl.IMPLIED == attElem.decl)))) {
                    // Rejected: no tag name, no ID attribute declared, no attributes at all, or
                    // neither id nor name while the declaration is IMPLIED.
                    me = null;
                } else if (null != me || null == store.findEntry(element)) {
                    HeaderEntry target = null;
                    boolean assigned = false;
                    // With disregardPending the entry gets no id and counts as carrying a name
                    // attribute.
                    boolean hasNameAttr = disregardPending;

                    if (!disregardPending) {
                        assigned = null != id && 0 < id.length();
                        hasNameAttr = null != elementName || null != (elementName = element.getName());
                        if (!assigned) {
                            id = elementName;
                        } else if (hasNameAttr && elementName != id && !elementName.equals(id)) {
                            String previousId = id;
                            alist.setValue("name", id);
                        }

                        if (null == me && null != store && null != id) {
                            target = (HeaderEntry) store.entriesByName.get(id.toLowerCase());
                        }
                    }

                    // If the id is already registered for this very element, the registered entry
                    // is updated in place and null is returned.
                    if (null != target && element == target.element()) {
                        // already registered: only its data is refreshed
                        me = null;
                    } else if (null == me) {
                        target = me = new HeaderEntry();
                    } else {
                        target = me;
                    }

                    target.attributeDecl = attElem;
                    target.assignedId = id;
                    target.tagName = name;
                    target.hasExplicitId = assigned;
                    target.hasNameAttr = hasNameAttr;

                    // An existing reference is kept while it still points to the element.
                    if (null == target.elementRef || target.element() != element) {
                        target.elementRef = new WeakReference(element);
                    }
                }

                return me;
            }

            /** Compares by id for strings and by element for nodes. */
            public boolean equals(Object f) {
                if (f instanceof String) {
                    return matchesId((String) f);
                } else {
                    if (f instanceof Node)
                        return refersTo(f);
                    else
                        return super.equals(f);
                }
            }

        }
        /**
         * Tag name to its ID attribute declaration, or falseMarker when the tag declares none.
         */
        private HashMap headerCache;
        private static final Object falseMarker = Boolean.FALSE;

        // Returns the attribute of type ID that the DTD declares for the tag, or null; results are cached.
        protected DTDAttribute findHeaderElement(Object tagName) {
            Object attEl = headerCache.get(tagName);
            if (null == attEl) {
                HtmlDocument doc = (HtmlDocument) owner.get();
                DTD dtd;
                DTDElement elementDef;

                if (null != doc.editor && null != (dtd = (DTD) doc.editor.getDtd())
                        && null != (elementDef = (DTDElement) dtd.elements.get(tagName))) {
                    for (Enumeration atts = elementDef.attributes.elements(); atts.hasMoreElements();) {
                        DTDAttribute curAtt = (DTDAttribute) atts.nextElement();
                        // The first attribute of type ID wins.
                        if ("ID".equals(curAtt.getType())) {
                            attEl = curAtt;
                            break;
                        }
                    }

                    // falseMarker records a tag without an ID attribute so the DTD is not searched
                    // again. Without editor, DTD or tag definition nothing is cached, and the
                    // lookup is repeated next time.
                    headerCache.put(tagName, null == attEl ? falseMarker : attEl);
                }
            } else if (falseMarker == attEl) {
                attEl = null;
            }

            return (DTDAttribute) attEl;
        }

        /**
         * Revalidates all registered entries, assigns the pending ids and returns the registered ids.
         * @param namedOnly If true, only ids of entries that carry a name attribute are returned.
         * @return A vector containing the collected IDs (not the elements associated!).
         */
        public Vector collectHeaders(boolean namedOnly) {
            if (!entriesByName.isEmpty()) {
                String keys[] = new String[entriesByName.size()];

                // The keys are copied first because lookupElement may remove entries from
                // entriesByName during the loop.
                for (int c = entriesByName.keySet().toArray(keys).length; 0 < c--;) {
                    lookupElement(keys[c], false, false);
                }
            }

            // Pending entries get generated ids here unless lastCount is zero or more.
            assignIds(true);

            Vector headerIds = new Vector();
            if (!entriesByName.isEmpty()) {
                for (Iterator registered = entriesByName.values().iterator(); registered.hasNext();) {
                    HeaderEntry header = (HeaderEntry) registered.next();

                    if (namedOnly && !header.hasNameAttr) {
                        continue;
                    }

                    headerIds.add(header.assignedId);
                }
            }

            return headerIds;
        }

        public HashMap purgeMap(HashMap f) {
            return null;
        }

        // counters for generated ids, by lower case prefix
        private HashMap idCounters;
        // elements that still wait to be registered
        private ArrayList pendingEntries;

        private static final String ID_ATTRIBUTE = "id";

        /**
         * Matches digits only at the very end: "sec12" yields "12", "12a" nothing.
         */
        private static final Pattern TRAILING_DIGITS = Pattern.compile("\\d+\\z");
        /**
         * entriesByName maps lower case ids to entries. entriesById maps generated lower case ids
         * to the id they replaced, or null. orphanIds holds elements whose optional id was
         * dropped.
         */
        private HashMap entriesByName, entriesById, orphanIds;
        private WeakReference owner;

        ChangeTracker(HtmlDocument context) {
            owner = new WeakReference(context);

            headerCache = new HashMap();
            entriesByName = new HashMap();
            entriesById = new HashMap();
            orphanIds = new HashMap();
            idCounters = new HashMap();

            pendingEntries = new ArrayList();
        }

        void clearAll() {
            headerCache.clear();
            entriesById.clear();
            orphanIds.clear();
            pendingEntries.clear();

            entriesByName = new HashMap();
            idCounters = new HashMap();
        }

        /**
         * Forgets only the generated-id record; registered entries stay.
         */
        public void clearIds() {
            entriesById.clear();
        }

        public int idCount() {
            return entriesById.size();
        }

        public HashMap idElements() {

            HashMap elements = null;
            int count = entriesById.size();

            // Returns null rather than an empty map when no generated ids are kept. Only entries
            // with a name attribute are mapped, from element to id.
            if (0 < count) {
                elements = new HashMap(count);

                for (Iterator objects = entriesById.entrySet().iterator(); objects.hasNext();) {
                    Map.Entry entry = (Map.Entry) objects.next();
                    final String id = (String) entry.getKey();
                    final Element element = lookupElement(id, false, false);

                    if (null == element) {
                        objects.remove();
                    } else if (((HeaderEntry) entriesByName.get(id)).hasNameAttr) {

                        elements.put(element, id);
                    }
                }
            }

            return elements;
        }

        public Collection pendingElements() {
            Collection elements = null;

            if (0 < pendingEntries.size()) {
                elements = new ArrayList(pendingEntries.size());
                int count = pendingEntries.size();

                // Walks backwards so that removal by index leaves the unvisited entries in place.
                // detach may drop an id attribute from the element.
                while (0 < count--) {
                    HeaderEntry entry = (HeaderEntry) pendingEntries.get(count);
                    Element pendingElement = entry.detach();

                    if (null == pendingElement) {
                        pendingEntries.remove(count);
                    } else if (entry.hasNameAttr) {
                        elements.add(pendingElement);
                    }
                }
            }

            return elements;
        }

        public int refreshPending(boolean disregardLinks) {
            int count;

            // Always generates ids and returns the number kept in entriesById.
            if (disregardLinks) {
                lastCount = -1;
                count = assignIds(true);
            } else {
                if (!pendingEntries.isEmpty() || !entriesById.isEmpty()) {
                    lastCount = -1;
                    assignIds(true);

                    // The generated-id record and the orphans are forgotten after this pass.
                    entriesById.clear();
                    orphanIds.clear();
                }

                count = pendingEntries.size();
                // Keeps later assignIds(true) calls from generating ids until lastCount is set
                // back to -1.
                lastCount = count;
            }

            return count;
        }

        // Temporarily is set to the last processed pendingEntries count
        private int lastCount = -1;

        /** Registers the pending entries.
         * @param override If true and no count has been kept, missing or clashing ids are generated.
         * @return the number of generated ids, or the number of entries that remain pending.
         */
        public int assignIds(boolean override) {
            Node refNode = rootContext();

            if (null != refNode && !pendingEntries.isEmpty()) {
                ArrayList remainded = null;
                StringBuffer buffer = null;
                // Ids are generated only when override is true and lastCount is negative. After
                // refreshPending(false) stores a count of zero or more, later calls only register
                // entries and keep the rest pending.
                boolean assignIds = override && 0 > lastCount;

                if (assignIds) {
                    // if counting new IDs, prepare the StringBuffer
                    buffer = new StringBuffer(14);
                } else {
                    // holds the entries that stay pending
                    remainded = new ArrayList();
                }

                HeaderEntry header = null;
                int idx = 0;

                // A carried-over header is handled without advancing idx, so a displaced entry is
                // dealt with before the next pending one is fetched.
                while (pendingEntries.size() > idx) {
                    boolean detached = false;

                    // fetch the next entry unless one is still at hand
                    if (null == header) {
                        header = (HeaderEntry) pendingEntries.get(idx++);

                        if (null == header.refresh(refNode)) {
                            header = HeaderEntry.createEntry(null, header, this, false);
                        }
                    }

                    if (null == header) {
                        continue;
                    }

                    String id;
                    if (null == (id = header.idOrNull())) {
                        // An id-less entry for which needsRemoval holds is never kept. detach then
                        // always returns null, because it either drops the attribute or finds the
                        // element gone.
                        detached = header.needsRemoval();
                    } else {
                        HeaderEntry resolved;
                        // A null result means the id was taken over, so the next entry is fetched.
                        // The unchanged header means another live element holds the id; it falls
                        // through to id generation or stays pending.
                        if (header != (resolved = resolveNameClash(header, null))) {
                            // go on with the entry that was displaced, if any
                            header = resolved;
                            continue;
                        }
                    }

                    if (null != header) {
                        if (detached && null == header.detach()) {
                            // id is always null here, since only id-less entries are detached.
                            orphanIds.put(header.element(), id);
                            header = null;
                            continue;
                        }

                        if (assignIds) {
                            // cleanup the buffer for new content
                            buffer.setLength(0);
                            String baseId;
                            IdCounter counter;

                            if (null == (baseId = header.idOrNull())) {
                                buffer.append(ID_ATTRIBUTE);
                                if (idCounters.isEmpty() || null == (counter = (IdCounter) idCounters.get(ID_ATTRIBUTE))) {
                                    counter = new IdCounter(ID_ATTRIBUTE);
                                    idCounters.put(ID_ATTRIBUTE, counter);
                                }
                            } else {
                                int initialIndex = 0;
                                Matcher m = TRAILING_DIGITS.matcher(baseId);

                                // split off trailing digits; the counter of a new prefix continues from them
                                if (!m.find()) {
                                    buffer.append(baseId);
                                } else {
                                    buffer.append(baseId.substring(0, m.start()));
                                    initialIndex = Integer.parseInt(baseId.substring(m.start()));
                                }

                                final String prefix = buffer.toString().toLowerCase();
                                counter = (IdCounter) idCounters.get(prefix);
                                if (null == counter) {
                                    counter = new IdCounter(prefix);
                                    counter.counter = initialIndex;
                                    idCounters.put(counter.prefix, counter);
                                }
                            }

                            int idBufferLength = buffer.length();
                            String newId;
                            HeaderEntry resolved;

                            // count up until the generated id does not clash
                            while (true) {
                                // The buffer is cut back to the prefix between tries, e.g. "id1",
                                // then "id2". The loop ends once resolveNameClash registers the id
                                // or hands back a different entry.
                                newId = buffer.append(counter.next()).toString();
                                if (header != (resolved = resolveNameClash(header, newId))) {
                                    break;
                                }
                                buffer.setLength(idBufferLength);
                            }

                            // entriesById maps the generated lower case ids to the former ones
                            entriesById.put(newId.toLowerCase(), baseId);
                            header = resolved;
                            continue;
                        }

                        remainded.add(header);
                        header = null;
                    }
                }

                // In generating mode no entry stays pending. Otherwise only the clashing or
                // id-less entries gathered in remainded do.
                pendingEntries.clear();
                int pending;
                if (!assignIds) {
                    pendingEntries = remainded;
                    pending = remainded.size();
                } else if (0 < (pending = entriesById.size())) {
                    fillTableHeaders();
                }

                // Counters live for one call only. Ids stay unique across calls through the clash
                // check against entriesByName.
                idCounters.clear();
                return pending;
            }

            return 0;
        }

        private void fillTableHeaders() {
            Set touchedTables = null;

            // for each id in the id list
            for (Iterator ids = entriesById.entrySet().iterator(); ids.hasNext();) {
                String curId = (String) ((Map.Entry) ids.next()).getKey();
                Element element = lookupElement(curId, false, false);

                // check whether there is actually such an id that points to an element
                if (null == element) {
                    continue;
                }

                // header cells lead to their table
                touchedTables = collectTableAncestors(element, touchedTables);
            }

            if (null != touchedTables) {
                HtmlDocument doc = (HtmlDocument) owner.get();
                TableLayoutBuilder ds = doc.editor.getTableLayoutBuilder();

                for (Iterator markedForUpdate = touchedTables.iterator(); markedForUpdate.hasNext();) {
                    Element rsc = (Element) markedForUpdate.next();
                    // A table is rebuilt only when some td or th below it has a headers attribute.
                    if (hasHeaderCell(rsc)) {
                        TableLayout table = (TableLayout) doc.resolveNode(rsc, null, null, null);
                        applyHeaderInfo(table, ds.buildTableLayout(table));
                    }
                }
            }
        }

        private static Set collectTableAncestors(Element header, Set touched) {
            if (!"th".equals(header.getTagName())) {
                return touched;
            }

            // Stops at the nearest table ancestor. The set keeps each table from being rebuilt
            // twice.
            for (Element element = header; null != element; element = (Element) element.getParent()) {
                if (!"table".equals(element.getTagName())) {
                    continue;
                }

                if (null == touched) {
                    touched = new HashSet();
                }

                touched.add(element);
                break;
            }

            return touched;
        }

        private static boolean hasHeaderCell(Element element) {
            String tagName = element.getTagName();
            if ("td".equals(tagName) || "th".equals(tagName)) {
                AttributeList atts = element.getAttributes();

                if (null != atts && 0 < atts.getLength()) {
                    Object headerAtt = atts.getValue("headers");

                    if (null != headerAtt) {
                        return true;
                    }
                }
            } else {
                // Non-cell elements are searched recursively; the content of cells is not.
                for (Enumeration kids = element.getChildren().elements(); kids.hasMoreElements();) {
                    if (hasHeaderCell((Element) kids.nextElement())) {
                        return true;
                    }
                }
            }

            return false;
        }

        @SuppressWarnings("unchecked")
        private static void applyHeaderInfo(TableLayout table, Map info) {
            // info carries "cellids", "rowcolheader" with the two header counts at indexes 0 and
            // 1, and "summary". Cells are trimmed; blank ones stay null.
            String cellIds[][] = (String[][]) info.get("cellids");
            int cols, rows, rowColHeader[] = (int[]) info.get("rowcolheader");
            String rowIds[][] = null;

            // Example: rowcolheader {1, 2} over a 4 by 5 cellIds copies cellIds[0][0..4] into
            // rowIds. It then copies second indexes 0 and 1 of first indexes 1 to 3 into colIds.
            // cellIds[0] must exist whenever the first count is positive.
            if (0 < (cols = rowColHeader[0])) {
                int rowLen = cellIds[0].length;
                rowIds = new String[cols][rowLen];

                for (int col = cols; 0 < col--;) {
                    for (int row = rowLen; 0 < row--;) {
                        String cell = cellIds[col][row];

                        if (null != cell && 0 < (cell = cell.trim()).length()) {
                            rowIds[col][row] = cell;
                        }
                    }
                }
            }

            String colIds[][] = null;
            if (0 < (rows = rowColHeader[1])) {
                colIds = new String[cellIds.length][rows];

                for (int row = cols, rowLen = cellIds.length; rowLen > row; ++row) {

                    for (int col = rows; 0 < col--;) {
                        String cell = cellIds[row][col];

                        if (null != cell && 0 < (cell = cell.trim()).length()) {
                            colIds[row][col] = cell;
                        }
                    }
                }
            }

            table.assignHeaderIds(cols, rows, rowIds, colIds, (String) info.get("summary"));
        }

        public ChangeTracker addElement(Element element, boolean disregardPending) {
            HeaderEntry entry;
            if (null != element && null != (entry = HeaderEntry.createEntry(element, null, this, disregardPending))) {
                // While entries are pending, or with disregardPending, the entry is only queued.
                // Otherwise it is registered at once, and whatever resolveNameClash hands back is
                // queued instead: the clashing entry or a displaced one without id.
                if (!pendingEntries.isEmpty() || disregardPending || null != (entry = resolveNameClash(entry, null))) {
                    pendingEntries.add(entry);
                }
            }

            return this;
        }

        /**
         * Registers the entry under its id, or under the given id, unless another valid element holds it.
         * An entry that is displaced from its id is registered again under its own id.
         * @param entry The entry to be registered.
         * @param id    The id to be given to the entry, or null to use the entry's own one.
         * @return null if the entry is registered, the entry if another element holds the id,
         *         or a displaced entry that has no id.
         */
        private HeaderEntry resolveNameClash(HeaderEntry entry, String id) {
            boolean manual = null != id;
            HeaderEntry conflicting;

            // Each pass registers one entry and then carries on with the entry it pushed out of
            // entriesByName, which is registered again under its own current id. A manual id
            // applies to the first pass only.
            for (; null != entry; entry = conflicting) {
                if (!manual) {
                    id = entry.idOrNull();
                }

                if (null == id) {
                    break;
                }

                boolean sameElement = false;
                String key = id.toLowerCase();

                if (null != (conflicting = (HeaderEntry) entriesByName.get(key))) {
                    if (conflicting == entry) {
                        if (manual) {
                            conflicting.setId(id);
                        }

                        return null;
                    }

                    // Another entry for the same element under this key is replaced and not
                    // carried on.
                    if (sameElement = conflicting.element() == entry.element()) {
                        conflicting = null;
                    } else {
                        // The holder blocks the id only while its element lives and still carries
                        // that id.
                        if (null == conflicting.refresh(rootContext())) {
                            conflicting = HeaderEntry.createEntry(null, conflicting, this, false);
                        }

                        // the id is still held by a valid element
                        if (null != conflicting && conflicting.matchesId(id)) {
                            return entry;
                        }
                    }
                }

                if (manual) {
                    manual = false;
                    entry.setId(id);
                } else if (!sameElement && !entriesById.isEmpty()) {
                    // Registering an entry under its own id takes that id out of the generated-id
                    // record, unless the same element is only re-registered.
                    entriesById.remove(key);
                }

                entriesByName.put(key, entry);
            }

            return entry;
        }

        public Element lookupElement(String id, boolean forIndexing, boolean disregardPending) {
            if (forIndexing) {
                assignIds(disregardPending);
            }

            Element element = null;
            HeaderEntry entry;
            // Lookups ignore case. Null or empty ids give null.
            if (null != id && 0 < id.length() && !entriesByName.isEmpty()
                    && null != (entry = (HeaderEntry) entriesByName.get(id = id.toLowerCase()))) {

                if (null == entry.refresh(rootContext()) && null == (entry = HeaderEntry.createEntry(null, entry, this, false))) {
                    // on recreation error, make sure the entry is removed from the lookup table
                    entriesByName.remove(id);
                } else {
                    // The element's id changed since registration. The stale key is removed, the
                    // entry is registered or queued under its current id, and null is returned.
                    if (!entry.matchesId(id)) {
                        // the entry no longer holds the id
                        entriesByName.remove(id);

                        // queue the entry again under its current id
                        if (null != entry.idOrNull() && (!pendingEntries.isEmpty() || null != (entry = resolveNameClash(entry, null)))) {
                            pendingEntries.add(entry);
                            if (forIndexing) {
                                assignIds(disregardPending);
                            }
                        }
                    } else if (null == (element = entry.element())) {
                        // dead element
                        entriesByName.remove(id);
                    }
                }
            }

            return element;
        }

        final Node rootContext() {
            return ((HtmlDocument) owner.get()).getSelection().getRoot();
        }

        /**
         * Seeks the pending entry that equals the given object.
         * @param element An element or an id.
         * @return The pending entry found, or null.
         */
        HeaderEntry findEntry(Object element) {
            ArrayList entries = pendingEntries;
            HeaderEntry found = null;

            if (null != entries && null != element) {
                // Searched from the end, so the most recently queued match wins. Entries match by
                // identity, by id ignoring case, or by element.
                for (int c = entries.size(); 0 <= --c;) {
                    Object candidate = entries.get(c);

                    if (candidate == element || candidate.equals(element)) {
                        found = (HeaderEntry) candidate;

                        break;
                    }
                }
            }

            return found;
        }

    }

}
