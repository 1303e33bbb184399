/*
 * Models one tracked edit (an insertion, deletion or format change) anchored to an HTML element
 * held only through a weak reference, so a change whose element has been collected reports no
 * cursor. computeIndex turns that element into a character index, and computeOffset turns it into
 * an end position stored relative to that index. Both are cached against the undo history's
 * version and recomputed with DocumentUtils scans when the version moves or the cache is negative.
 * Changes can share a DiffTracker.DiffGroup through the public index field, which lookup,
 * putChange, resolveAt and removeCursor work through. The nested ChangeIndex is a weak-keyed map
 * from element to change that clears back-references on removal and revalidates its current entry.
 */
package com.dallator.eop.editor.document.diff;

import com.dallator.eop.editor.document.DiffTracker;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.DocumentUtils;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class TrackedChange {
    String label;
    /**
     * Undo-history version at which cursorIndex was last cached; -1 until the first computation.
     */
    long cachedStamp;
    /**
     * Character index where the change starts, or -1 when it is unknown or the element is gone.
     */
    int cursorIndex;
    /**
     * Stored relative to cursorIndex (the scanned end minus the index), so computeOffset adds
     * cursorIndex back before rescanning.
     */
    int offset;
    String author;
    /**
     * Undo-history version at which offset was last cached, kept separately from cachedStamp so
     * each can go stale on its own.
     */
    long stamp;
    int kind;
    /**
     * Weak, so tracking a change never keeps a removed element alive.
     */
    WeakReference cursorRef;

    /**
     * Returns null for a kind other than the three KIND_ constants, and the cursor is then never
     * stored.
     */
    public static TrackedChange create(int kind, String label, HtmlElement cursor) {
        TrackedChange change;
        change = null;
        if (kind == KIND_INSERTION) {
            change = new InsertionChange(KIND_INSERTION, label);
        } else if (kind == KIND_DELETION) {
            change = new DeletionChange(KIND_DELETION, label);
        } else if (kind == KIND_FORMAT) {
            change = new FormatChange(KIND_FORMAT, label);
        }

        if (null != change) {
            change.setCursor(cursor);
        }

        return change;
    }

    public void setLabel(String label) {
        this.label = label;    
    }
    
    public String getLabel() {
        return this.label;
    }
    
    public abstract String[] getActionNames();

    public abstract Color getColor();
    
    /**
     * The -1 values mark every cache and the kind as not yet computed; subclass constructors then
     * set kind and label.
     */
    public TrackedChange() {
        super();

        this.cachedStamp = -1L;
        this.cursorIndex = -1;
        this.offset = -1;

        this.author = null;
        this.stamp = -1L;

        kind = -1;
    }

    /**
     * Decrements cachedStamp and copies the result into stamp, so neither stamp matches the
     * version it was cached at and the next computeIndex and computeOffset calls rescan.
     */
    public TrackedChange invalidate() {
        this.stamp = (this.cachedStamp -= 1L);
        
        return this;
    }
    
    // The cached offset is only valid while the document revision is unchanged.
    public int computeOffset(DocumentContext docCtx) {
        long stampPlus;
        int offsetLimit;
        boolean outer;
        boolean inner;
        HtmlElement cursor;
        
        // The document's revision (the undo history's version, which every edit, undo and redo
        // moves), so any change invalidates the cache.
        stampPlus = docCtx.getSettings().getUndoHistory().getVersion();
        if (this.stamp != stampPlus || 0 > this.offset) {
            cursor = getCursor();
            if (null == cursor || 0 > computeIndex(docCtx)) {
                this.stamp = stampPlus;
                this.offset = -1;
                return -1;
            }

            // First computation: scan from the start index and keep the distance, for example a
            // scan result of 15 with cursorIndex 10 stores 5.
            if (0 > this.offset) {
                this.offset = DocumentUtils.scanForOffset(false, cursor, this.cursorIndex, -1, docCtx);
                this.offset -= this.cursorIndex;
            } else if (this.stamp != stampPlus) {
                // Stale cache: rebuild the absolute end from the possibly moved index; with index
                // 10 and offset 5 this gives 15.
                this.offset += this.cursorIndex;

                // An end past the document is pulled back to the last character; if the size is
                // now 12, 15 becomes 11.
                inner = this.offset >= (offsetLimit = docCtx.getSize());
                if(inner) {
                    this.offset = offsetLimit-1;
                }
                // outer is true when the character at the end no longer belongs to a leaf
                // containing the element, which picks the scan direction below.
                outer = !docCtx.getChar(this.offset).getParent().contains(cursor);
                // A clamped end whose last character is still inside the element stays just past
                // it, so in the example 11 becomes 12 and the stored offset is 2.
                if (!outer && inner) {
                    this.offset += 1;
                } else {
                    this.offset = DocumentUtils.scanForOffset(outer, cursor, this.offset, -1, docCtx);
                }
                this.offset -= this.cursorIndex;
            }
            this.stamp = stampPlus;
        }
        
        return this.offset;
    }

    // The cached index is only valid while the document revision is unchanged.
    public int computeIndex(DocumentContext docCtx) {
        TreeNode2 leaf;
        HtmlElement cursor;
        int offsetLimit;
        boolean inner;
        int offsetAnchor;
        int scanned;
        long stampPlus;
        
        // Loops until the index is cached at the current version and non-negative, re-reading the
        // version on every pass; a negative scan result falls into the first-time branch on the
        // next pass.
        while(this.cachedStamp != (stampPlus = docCtx.getSettings().getUndoHistory().getVersion())||0 > this.cursorIndex) {
            cursor = getCursor();
            // A collected element resets every cache, so both compute methods report -1.
            if (null == cursor) {
                this.stamp = stampPlus;
                this.cachedStamp = stampPlus;
                this.offset = -1;
                this.cursorIndex = -1;
                return -1;
            }

            // First-time path: start at 0 and scan forward only when the first character is not
            // inside the element; this path always returns, even when the scan gives -1.
            if (0 > this.cursorIndex) {
                this.cursorIndex = 0;
                if (!docCtx.getChar(0).getParent().contains(cursor)) {
                    this.cursorIndex = DocumentUtils.scanForOffset(false, cursor, this.cursorIndex, -1, docCtx);
                }
                this.cachedStamp = stampPlus;
                return this.cursorIndex;
            }

            // Clamp an index left past the end by edits, remembering in inner that it was clamped.
            inner = this.cursorIndex >= (offsetLimit = docCtx.getSize());
            if (inner) {
                this.cursorIndex = offsetLimit-1;
            }
            leaf = docCtx.getChar(this.cursorIndex).getParent();
            // Still inside the element: index 0 is accepted as is, otherwise scanning backward
            // with true finds the start; a negative result leaves the stamp stale so the loop
            // restarts.
            if (leaf.contains(cursor)) {
                if (0 == this.cursorIndex || 0 <= (this.cursorIndex = DocumentUtils.scanForOffset(true, cursor, this.cursorIndex, -1, docCtx))) {
                    this.cachedStamp = stampPlus;
                }
                continue;
            }

            // Only an unclamped, positive index is checked against its neighbourhood; offsetAnchor
            // keeps it so a failed edge search can restore it.
            if (!inner && 0 < (offsetAnchor = this.cursorIndex)) {
                if (cursor.isDescendant(leaf)) {
                    // findEdgeOffset moves the index to an edge; a negative result restores the
                    // anchor and drops leaf, so no ordering check follows.
                    inner = 0 > (this.cursorIndex = DocumentUtils.findEdgeOffset(false, this.cursorIndex, docCtx));
                    if (inner) {
                        this.cursorIndex = offsetAnchor;
                        leaf = null;
                    } else {
                        leaf = docCtx.getChar(this.cursorIndex).getParent();
                        if (leaf.contains(cursor)) {
                            this.cachedStamp = stampPlus;
                            continue;
                        } else if (cursor.isDescendant(leaf)) {
                            leaf = null;
                        }
                    }
                }
                // When the element orders before leaf, inner turns true and the scan below runs
                // with true from the anchor.
                if (null != leaf && (inner = 0 > cursor.compareTo(leaf))) {
                    this.cursorIndex = offsetAnchor;
                }
            }

            // With inner true, the first scan gives the end position and a second scan from one
            // before it gives the start, so both index and offset are refreshed at once; either
            // failing sets the index to -1 and retries.
            if (0 <= (this.cursorIndex = DocumentUtils.scanForOffset(inner, cursor, this.cursorIndex, -1, docCtx))) {
                if (inner) {
                    scanned = this.cursorIndex;
                    if (0 >= scanned || 0 > (this.cursorIndex = DocumentUtils.scanForOffset(inner, cursor, --this.cursorIndex, -1, docCtx))) {
                        this.cursorIndex = -1;
                        continue;
                    }
                    // The end found by the first scan, stored relative to the new start, for
                    // example 20 minus 14 gives 6.
                    this.offset = scanned - this.cursorIndex;
                    this.stamp = stampPlus;
                }
                this.cachedStamp = stampPlus;
            }
        }
        return this.cursorIndex;
    }

    public void setIndex(int index) {
        this.cursorIndex = index;
    }

    /**
     * Drops the reference once the element is collected, so later calls skip get.
     */
    public HtmlElement getCursor() {
        HtmlElement cursor;
        
        cursor = null;
        if (null != this.cursorRef) {
            if (null == (cursor = (HtmlElement) this.cursorRef.get())) {
                this.cursorRef = null;
            }
        }
        
        return cursor;
    }
    
    public void setCursor(HtmlElement cursor) {
        if (null != cursor) {
            this.cursorRef = new WeakReference(cursor);
        } else {
            this.cursorRef = null;
        }
    }
    
    public int getKind() {
        return this.kind;
    }
    
    public String getAuthor() {
        return this.author;
    }
    
    /**
     * Setting an author always unlocks it again.
     */
    public void setAuthor(String author) {
        this.authorLocked = false;
        this.author = author;
    }

    public void lockAuthor() {
        this.authorLocked = true;
    }

    public boolean isAuthorFree() {
        return !this.authorLocked;
    }

    /**
     * Returns this when its own element still has a parent that contains cursor and
     * RodiffUtils.getIndex of that element is non-negative; otherwise asks the shared group for
     * its nearest change, or returns null without a group.
     */
    public TrackedChange resolveAt(HtmlElement cursor) {
        TreeNode2 leaf;
        HtmlElement cursor2;
        TrackedChange change;

        change = null;
        cursor2 = getCursor();
        if (null == (leaf = cursor2.getParent()) ||
            !leaf.contains(cursor) ||
            0 > RodiffUtils.getIndex(cursor2)) {
            if (null != this.index) {
                change = this.index.nearest((DiffTracker) null);
            }
        } else {
            change = this;
        }

        return change;
    }
    
    /**
     * Null when the change belongs to no group or the group is empty.
     */
    public Object lookup(HtmlElement key) {
        TrackedChange change = null;
        if (null != this.index && !this.index.isEmpty()) {
            change = (TrackedChange) this.index.get(key);
        }
        
        return change;
    }
    
    /**
     * Returns what the group's put returns for key.
     */
    public Object putChange(HtmlElement key, TrackedChange change) {
        if (null == this.index) {
            DiffTracker.DiffGroup.forDiff(this);
        }
        
        return this.index.put(key, change);
    }
    
    /**
     * Returns the group as it was before the call; when no cursor is given, the change's own
     * element is used.
     */
    public DiffTracker.DiffGroup removeCursor(HtmlElement cursor) {
        Iterator cursors;
        DiffTracker.DiffGroup group;
        
        group = this.index;
        if (null != this.index &&
            ((null == cursor && null == (cursor = getCursor())) || null == this.index.remove(cursor))) {
            if (!this.index.isEmpty()) {
                cursors = this.index.values().iterator();
                this.index = null;
                try {
                    while (cursors.hasNext()) {
                        if (this == cursors.next()) {
                            cursors.remove();
                            break;
                        }
                    }
                } catch (ConcurrentModificationException cme) {
                }
            }
        }
        
        return group;
    }

    /**
     * Returns true when the element is gone or has no parent; a parentless element is first handed
     * to tracker.resolveDiff with true.
     */
    public boolean detachFrom(DiffTracker tracker) {
        HtmlElement cursor;
        boolean detached;

        cursor = getCursor();
        detached = cursor == null;
        if (!detached && (detached = null == cursor.getParent())) {
            tracker.resolveDiff(cursor, true);
        }

        return detached;
    }
    
    /**
     * Insertions offer accept and reject actions and are drawn green.
     */
    static class InsertionChange extends TrackedChange {
        InsertionChange(int kind, String label) {
            super();
            this.kind = kind;
            this.label = label;
        }

        @Override
        public String[] getActionNames() {
            return new String[] {"ACCEPTINSERTION","REJECTINSERTION"};
        }

        @Override
        public Color getColor() {
            return COLOR_INSERTION;
        }
    }
    
    static class FormatChange extends TrackedChange {
        FormatChange(int kind, String label) {
            super();
            this.kind = kind;
            this.label = label;
        }

        @Override
        public String[] getActionNames() {
            return new String[] {"ACCEPTFORMAT","REJECTFORMAT"};
        }

        @Override
        public Color getColor() {
            return COLOR_FORMAT;
        }
    }
    
    static class DeletionChange extends TrackedChange {
        DeletionChange(int kind, String label) {
            super();
            this.kind = kind;
            this.label = label;
        }

        @Override
        public String[] getActionNames() {
            return new String[] {"ACCEPTDELETION","REJECTDELETION"};
        }

        @Override
        public Color getColor() {
            return COLOR_DELETION;
        }
    }
    
    /**
     * Set by lockAuthor and cleared by setAuthor.
     */
    private boolean authorLocked;
    /**
     * The group this change shares with others; null means it is in none.
     */
    public DiffTracker.DiffGroup index;
    
    /**
     * Kind codes accepted by create; any other value yields no change.
     */
    public static final int KIND_INSERTION = 0;
    public static final int KIND_DELETION = 1;
    public static final int KIND_FORMAT = 2;

    /**
     * RGB colours returned by getColor for each kind.
     */
    public static final Color COLOR_INSERTION = new Color(0, 150, 0);
    public static final Color COLOR_DELETION = new Color(255, 51, 51);
    public static final Color COLOR_FORMAT = new Color(153, 153, 255);

    /**
     * Keys are elements held weakly by WeakHashMap, so an entry disappears once its element is
     * collected.
     */
    public static class ChangeIndex extends WeakHashMap {
        public final long stamp;
        public TrackedChange current;

        @Override
        public void clear() {
            // Clears every change's back-reference before the map forgets them.
            if (!isEmpty()) {
                Iterator i = entrySet().iterator();
                while (i.hasNext()) {
                    ((TrackedChange) ((Map.Entry) i.next()).getValue()).index = null;
                }
            }
            super.clear();
        }
        
        @Override
        public Object remove(Object key) {
            // A removed change loses its back-reference, and current is cleared when it was that
            // change.
            Object change = super.remove(key);
            if (null != change) {
                ((TrackedChange) change).index = null;
                if (this.current == change) {
                    this.current = null;
                }
            }
            return change;
        }
        
        @Override
        public Object put(Object key, Object value) {
            return super.put(key, value);
        }
        
        /**
         * Registers the first change under its own element and makes it current.
         */
        private ChangeIndex(long stamp, TrackedChange current) {
            super();
            this.stamp = stamp;
            put(current.getCursor(), this.current = current);
        }

        /**
         * Takes the stamp from RodiffUtils.getGroup, falling back to getIndex; for example
         * getGroup -1 and getIndex 4 give stamp 4, and both negative or a null change yield null.
         */
        public static ChangeIndex forChange(TrackedChange change) {
            ChangeIndex index = null;
            HtmlElement cursor;
            long stamp;

            if (null != change && (
                    0 <= (stamp = RodiffUtils.getGroup(cursor = change.getCursor())) ||
                    0 <= (stamp = RodiffUtils.getIndex(cursor)))) {
                index = new ChangeIndex(stamp, change);
            }
            return index;
        }

        /**
         * Returns current unchanged while it is still attached and no cursor is given; otherwise
         * current is cleared and rebuilt from a scan.
         */
        public TrackedChange findChange(HtmlElement cursor) {
            TrackedChange change = null;
            TreeNode2 leaf;
            
            // Rescan when a cursor is given or the current entry is no longer attached
            if (null != cursor || null == this.current || null == (leaf = this.current.getCursor()) || null == leaf.getParent()) {
                change = this.current = null;
                if (!isEmpty()) {
                    Iterator i = entrySet().iterator();
                    Map.Entry e;
                    HtmlElement elem;
                    while (i.hasNext()) {
                        e = (Map.Entry)i.next();
                        elem = (HtmlElement) e.getKey();
                        leaf = elem.getParent();
                        // Entries whose element has no parent are removed; with a cursor given, so
                        // are those whose parent lacks it or whose index is negative.
                        if (null == leaf || (null != cursor && (!leaf.contains(cursor) || 0 > RodiffUtils.getIndex(elem)))) {
                            i.remove();
                        } else {
                            // The first surviving entry becomes current, so later calls without a
                            // cursor reuse it.
                            change = this.current = (TrackedChange) e.getValue();
                            break;
                        }
                    }
                }
            } else {
                change = this.current;
            }
            return change;
        }
    }
}
