/*
 * Tracks the change markup of an HTML editing document. Elements carrying a change tag or rodiff:
 * attributes become TrackedChange objects; resolveDiff and putDiff register them in a weak
 * node-to-change map, a pending map, and an ordered map that getDiffMap merges lazily into
 * document order. Changes sharing a rodiff:group number are tied together by DiffCache and
 * DiffGroup, so navigation, counting, and undo or redo through lookupDiff treat a group as one
 * unit. Elements no longer under the document root are queued with releaseNode(node) and removed
 * only when releaseNode(null) drains the queue, so maps can be walked while stale entries are
 * found. A second set of DiffEntry objects, keyed by sort index in structuralDiffs and
 * removedDiffs, is filled by addChangeAt and applied, reverted or normalized in key order, and
 * static helpers parse and serialize XML through JAXP.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditorModel;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorView;
import com.dallator.eop.editor.TextStyle;
import com.dallator.eop.editor.document.diff.DiffEntry;
import com.dallator.eop.editor.document.diff.RodiffUtils;
import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.HtmlTokens;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.OrderedHashMap;
import com.dallator.eop.editor.util.PageStack;

import java.awt.Point;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;




public class DiffTracker
{
    /**
     * Label texts for the three change kinds. loadLabels fills this on first use, but only when
     * the settings supply a LangBase; until then it stays null and every call tries again.
     */
    DiffLabels labels;
    
    /**
     * Weak link to the owning DocumentContext. getDocument and getRoot dereference it directly, so
     * any method that reaches them needs the context to still be reachable.
     */
    private WeakReference documentRef;

    /**
     * Changes in document order, keyed by element. getDiffMap builds and merges this map lazily
     * and sets it back to null whenever it becomes empty, so null here means no ordered changes.
     */
    private OrderedHashMap activeDiffs;

    /**
     * Changes that are registered but not yet placed in document order. The insertion-ordered map
     * keeps arrival order until getDiffMap merges these entries into activeDiffs and nulls this
     * field.
     */
    private Map pendingDiffs;
    
    /**
     * Every registered change, keyed weakly by element so discarded elements drop out. isEmpty
     * tests this map, and so does removeDiff, which discards the ordered maps and the cache once
     * it becomes empty.
     */
    private final Map diffByNode = new WeakHashMap();
    
    static final boolean enabled = true;
    
    /**
     * Largest change index handed out or seen. nextIndex pre-increments it, and putDiff and
     * addChangeAt raise it to any larger number they meet, so newly assigned rodiff:index values
     * stay above the existing ones.
     */
    private long maxIndex;
    
    /**
     * Counts every registration by putDiff and every removal that actually happens in removeDiff;
     * callers can compare two readings to detect a change in the tracked set.
     */
    private long changeCount;
    
    /**
     * Elements waiting for removal. Removal is deferred so that maps being iterated are not
     * changed underneath the iterator; releaseNode(null) pops and removes them all.
     */
    private PageStack nodeStack = new PageStack();

    /**
     * Inverse of the tracking switch set by setTracking. applyRange reads it: an enclosed range
     * with no neighbours in its scope counts as isolated only while this is true.
     */
    private boolean suppressed = false;

    /**
     * Raised while lookupDiff or applyRangeGuarded runs; isBusy reports it.
     */
    private boolean applying; 

    /**
     * Matches a del end tag followed directly by a del start tag. parseXml deletes these pairs, so
     * consecutive deletions parse as one del element.
     */
    private static final Pattern delPattern = Pattern.compile("</del><del>");
    
    private static final Pattern emptyPattern = Pattern.compile("");
    
    private static final boolean debugLabel = false;

    private static final boolean strict = false;

    /**
     * Group-number cache, holding weak references to single changes or DiffGroups; putDiff,
     * resolveDiff and removeDiff consult it to decide which change represents a group.
     */
    private final DiffCache cache = new DiffCache();
    
    /**
     * DiffEntry objects not yet applied or reverted, keyed by their Long index. applyPending and
     * revertPending drain it from the smallest key.
     */
    private TreeMap structuralDiffs = new TreeMap();
    
    /**
     * Entries taken out of structuralDiffs while still applicable; clearPending normalizes and
     * drops them in key order.
     */
    private TreeMap removedDiffs = new TreeMap();
    
    /**
     * Starts from the same empty state that reset produces, bound to the given context.
     */
    DiffTracker(DocumentContext context)
    { reset(context);}

    /**
     * Empties the cache, both ordered maps, the node map, both counters and both structural maps.
     * A null context keeps the previous document reference, which is how clear reuses this method
     * without unbinding.
     */
    void reset(DocumentContext context)
    {
        cache.clear();
        activeDiffs = null;
        pendingDiffs = null;
        diffByNode.clear();
        maxIndex = 0;
        changeCount = 0;
        removedDiffs.clear();
        structuralDiffs.clear();
        
        if (null != context)
        { this.documentRef = new WeakReference(context);}
    }
    
    /**
     * Builds the label holder once from the document's LangBase. If the settings give no LangBase,
     * it returns null and tries again on the next call.
     */
    private DiffLabels loadLabels()
    {
        if(null == labels)
        {            
            LangBase common = getDocument().getSettings().getLangBase();
            if(null!=common)
            {
                labels = new DiffLabels();
                labels.insertLabel = common.getString("");
                labels.deleteLabel = common.getString("DT_DEL");
                labels.changeLabel = common.getString("");
            }
        }
        
        return labels;
    }

    
    /**
     * True only when no element change is registered and no structural entry waits. activeDiffs
     * and pendingDiffs are not consulted.
     */
    public boolean isEmpty()
    {
        return (diffByNode.isEmpty() && ((null == structuralDiffs) || structuralDiffs.isEmpty()));
    }


    
    /**
     * Takes two attributes off the root element, then runs clearPending before reset, because
     * reset empties removedDiffs and those entries must be normalized first. Passing null to reset
     * keeps the document reference.
     */
    public void clear()
    {
        Map diffMap = ((HtmlElement) getDocument().getDocumentTree().getRoot()).getAttributes().getMap();
        diffMap.remove("");
        diffMap.remove("");
        
        clearPending();
        reset((DocumentContext) null);
    }

    /**
     * First change in document order, or null. getDiffMap(false) merges any pending changes first,
     * so a newly registered change can be the result.
     */
    public TrackedChange getFirst()
    {
        OrderedHashMap orderedDiffs = getDiffMap(false);
        
        if(null!=orderedDiffs)
        { 
            Map.Entry entry = orderedDiffs.firstEntry();
            
            if(null!=entry)
            { return (TrackedChange) entry.getValue();}        
        }
            
        return null;
    }
    
    /**
     * Neighbour before node in the ordered map. The result is null when node has no ordered change
     * or is first; node must itself be a key, because there is no positional search here.
     */
    public TrackedChange findPrevious(HtmlElement node)
    {
        OrderedHashMap orderedDiffs = getDiffMap(false);
        OrderedHashMap.Entry entry = (null==orderedDiffs) ? null : orderedDiffs.getEntry(node);
        OrderedHashMap.Entry previous;
        
        if((null!=entry) && (null!=(previous = entry.previousNode())))
        { return (TrackedChange) previous.getValue();}
        
        return null;
    }
    
    
    /**
     * Neighbour after node in the ordered map, found the same way as findPrevious; null when node
     * is not a key or is last.
     */
    public TrackedChange findNext(HtmlElement node)
    {
        OrderedHashMap orderedDiffs = getDiffMap(false);
        OrderedHashMap.Entry entry = (null==orderedDiffs) ? null : orderedDiffs.getEntry(node);
        OrderedHashMap.Entry next;
        
        if((null!=entry) && (null!=(next = entry.nextNode())))
        { return (TrackedChange) next.getValue();}
        
        return null;
    }
    
    
    /**
     * Returns node's own change when it has one. Otherwise walks the changes in order, comparing
     * start offsets with index; an exact match returns that change. With last false it returns the
     * last change starting before index; with last true, the first starting after it. Example:
     * with starts 3, 8 and 15 and index 10, last false gives the change at 8 and last true the one
     * at 15; with index 20, last true gives null and last false gives 15.
     */
    public TrackedChange findAt(HtmlElement node, int index, boolean last, DocumentContext context)
    {
        OrderedHashMap orderedDiffs;
        
        if(null==(orderedDiffs = getDiffMap(false)))
        { return null;}
        
        OrderedHashMap.Entry nodeEntry = orderedDiffs.getEntry(node);
        TrackedChange lastDiff = null;
        
        // Node is not a key: the offsets of the ordered changes are compared instead.
        if(null==nodeEntry)
        {
            OrderedHashMap.Entry lastEntry = null;
            int lastIndex = -1;
            OrderedHashMap.Entry nextEntry = orderedDiffs.firstEntry();
        
            while(null!=nextEntry) 
            {
                lastDiff = (TrackedChange) nextEntry.getValue();
                lastIndex = lastDiff.computeIndex(context);
    
                if(lastIndex == index)
                { break;}
                
                if(lastIndex <= index)
                {
                    lastEntry = nextEntry;
                    nextEntry = nextEntry.nextNode();
                    continue;
                }
                
                // The walk has passed index. In the before-mode, the step goes back to the
                // previous entry, or to null when the very first change already starts after
                // index.
                if(!last)
                {
                    if(null==lastEntry)
                    { lastDiff = null;}
                    else
                    { lastDiff = (TrackedChange) lastEntry.getValue();}
                }
                
                break;
            }

            // In the after-mode, a walk that ran off the end without passing index found nothing
            // after it.
            if (last && lastIndex < index)
            { lastDiff = null;}
            
            return lastDiff;
        }
          
        return (TrackedChange) nodeEntry.getValue();
    }
    
    
    /**
     * Looks at node alone and never climbs to ancestors.
     */
    public TrackedChange findDiff(HtmlElement node)
    {  return diffFor((TreeNode2) node, false);}

    /**
     * Prefers the change the element carries itself, then diffByNode. With acquireAncestor set, it
     * climbs parents until one has a change or the top of the tree is passed. The cast means node
     * must be an HtmlElement despite its declared type.
     */
    public TrackedChange diffFor(TreeNode2 node, boolean acquireAncestor)
    {
        TrackedChange diff = ((HtmlElement) node).getChange();
        
        if ((null == diff) && (!diffByNode.isEmpty()))
        { 
            // The loop body is empty; every step happens in the condition, which lookups, tests
            // the flag and moves to the parent in that order.
            while((null==(diff=(TrackedChange)diffByNode.get(node)))
                && acquireAncestor
                && (null!=(node=node.getParent())))
            { }
        }

        return diff;
    }

    /**
     * Chooses the kind from the tag name first and then from rodiff: markers: 0 with the insert
     * label, 1 with the delete label, and 2 with the change label for old-attributes,
     * new-container or new-attributes. Returns null when nothing matches, which resolveDiff treats
     * as "keep scanning".
     */
    private TrackedChange createDiff(HtmlElement node)
    {
        TrackedChange diff = null;
        
        if (node.getTagName().equals(""))
        { diff = TrackedChange.create(0, loadLabels().insertLabel, node);}
        else if (node.getTagName().equals("del"))
        { diff = TrackedChange.create(1, loadLabels().deleteLabel, node);}
        else if (null != node.getAttributes().getProperty("rodiff:insert"))
        { diff = TrackedChange.create(0, loadLabels().insertLabel, node);}
        else if (null != node.getAttributes().getProperty("rodiff:delete"))
        { diff = TrackedChange.create(1, loadLabels().deleteLabel, node);}
        else if((null != node.getAttributes().getProperty("rodiff:old-attributes")) 
            || (null != node.getAttributes().getProperty("rodiff:new-container"))
            || (null != node.getAttributes().getProperty("rodiff:new-attributes")))
        { diff = TrackedChange.create(2, loadLabels().changeLabel, node);}
        
        return diff;
    }
    
    private DocumentContext getDocument()
    { return (DocumentContext) documentRef.get();}

    /**
     * Root of the document tree, used as the attachment test for every tracked element.
     */
    HtmlElement getRoot()
    { return (HtmlElement) ((DocumentContext) this.documentRef.get()).getDocumentTree().getRoot();}

    /**
     * Wraps non-empty contents in enclosing markup chosen from node's tag and, for one tag, from
     * its parent's tag and type attribute. Some tags get an inner element first and then a table
     * start tag with border="1" around the already-wrapped text. Empty contents and unmatched tags
     * come back unchanged.
     */
    private static String wrapElement(String contents, HtmlElement node)
    {
        StringBuffer buffer = null;
        String close = null;

        wrap:
        {
            // Empty contents skip every wrapping step and are returned as given.
            if(0<contents.length())
            {
                String name;

                if("".equals(name = node.getTagName()))
                {
                    buffer = new StringBuffer(contents.length() * 2).append('<');

                    HtmlElement parent;

                    // With a parent, the opening tag depends on the parent's tag name; without
                    // one, a fixed element is used.
                    if(null!=(parent = (HtmlElement) node.getParent()))
                    {
                        close = "";

                        String parentName;

                        if(!"".equals(parentName = parent.getTagName()))
                        {
                            close = "";

                            if(!"".equals(parentName))
                            {
                                close = "";
                                buffer.append("");
                                // Leaving the labelled block skips the type attribute, but the
                                // buffer is still completed after the block.
                                break wrap;
                            }
                        }

                        buffer.append(close);

                        String type;

                        // Copies a non-empty type attribute of the parent into the opening tag.
                        if((null != (type = parent.getAttributes().getProperty("type")))
                            && (0<type.length()))
                        { buffer.append(" type=\"").append(type).append('"');}
                    }
                    else
                    {
                        close = "";
                        buffer.append("");
                    }
                }
                else
                {
                    if(("".equals(name)) || ("".equals(name)))
                    {
                        buffer = new StringBuffer(contents.length() * 2);
                        buffer.append('<');
                        close = "";
                        buffer.append("");
                        // Closes the inner layer at once. The block that follows starts a new
                        // buffer, because buffer is now non-null, so the table layer wraps text
                        // that is already wrapped.
                        contents = buffer.append('>').append(contents).append("</").append(close).append('>').toString();
                    }

                    if((null!=buffer) || ("".equals(name)) || ("tbody".equals(name)))
                    {
                        buffer = new StringBuffer(contents.length() * 2);
                        buffer.append('<');
                        close = "";
                        buffer.append("table");
                        buffer.append(" border=\"1\"");
                    }
                }
            }
        }
        
        // Completes whichever opening tag is in the buffer: it appends '>', the contents and the
        // matching end tag built from close.
        if(null!=buffer)
        { contents = buffer.append('>').append(contents).append("</").append(close).append('>').toString();}

        return contents;
    }


    /**
     * Returns the change's serialized form and caches it through setAuthor. The cached text is
     * reused only when isAuthorFree is true and the cache is non-null. A change whose start no
     * longer resolves gets an empty string and its element is removed from tracking.
     */
    public String serializeDiff(TrackedChange diff)
    {
        String contents = diff.getAuthor();
        HtmlElement node;
        
        if((null!=(node = diff.getCursor()))
            && ((!diff.isAuthorFree()) || (null==contents)))
        {
            DocumentContext context = getDocument();
            // test false: a stale element is queued and removed right away by the drain inside
            // computeIndex.
            int firstIndex = computeIndex(diff, context, false);

            if(0 > firstIndex)
            {
                diff.setAuthor("");
                return "";
            }

            int length = diff.computeOffset(context);
            boolean restore = false;
            // Original src values, keyed by image element, for the sources that
            // restoreImageSources rewrites during serialization.
            Map baseMap = new HashMap(11 + length);
            
            EditorSettings settings = context.getSettings();
            // The busy state is saved so the finally block restores it exactly. The serializing
            // and busy flags stay raised only while markup is built, even if building throws.
            boolean initialSuppressed = settings.isBusy();

            try
            {
                settings.serializing = true;
                settings.setBusy(true);

                restoreImageSources(firstIndex, length, node, context, baseMap);

                DocumentEditor editor = settings.getEditor();
                
                // Kinds 0, 1 and 2 all use buildMarkup, differing only in the flag (4L versus 2L).
                // restore records that markup was produced; any other kind falls through to plain
                // text extraction.
                switch (diff.getKind()) 
                {
                    case 0:
                        contents = editor.buildMarkup(firstIndex, node, true, 4L, editor.getEncoding());
                        restore = true;
                        break;
                    case 1:
                    case 2:
                        contents = editor.buildMarkup(firstIndex, node, true, 2L, editor.getEncoding());
                        restore = true;
                        break;
                    default:
                        break;
                }
            }
            finally
            {
                restoreSources(baseMap);
                settings.serializing = false;
                settings.setBusy(initialSuppressed);
            }
            
            // Markup results are wrapped for their surroundings before being cached.
            if(restore)
            {
                contents = wrapElement(contents, node);
                diff.setAuthor(contents);
            }
            
            // Fallback for other kinds: the range is extracted as text. When the range reaches the
            // document end, the last position is left out; for example, start 90 and length 10 in
            // a size-100 document give length 9.
            if(!restore)
            {
                if((firstIndex + length) == context.getSize())
                { --length;}

                if(diff.getKind() == 1)
                { contents = context.editText(false, new Point(firstIndex, length), 2L, false, null, null, null);}
                else if(diff.getKind() == 0)
                { contents = context.editText(false, new Point(firstIndex, length), 4L, false, null, null, null);}
                else
                { contents = context.editText(false, new Point(firstIndex, length), 4L, false, null, null, null);}
                
                diff.setAuthor(contents);
            }
        }

        return contents;
    }

    
    // temporarily points image elements in the range at their resolved source; restoreSources undoes it
    private static void restoreImageSources(int firstIndex, int length, TreeNode2 context, DocumentContext document, Map baseMap)
    {
        CharacterNode character;
        HtmlElement font;
        
        // Walks backwards from the last position of the range down to firstIndex; firstIndex 5 and
        // length 3 visit 7, 6 and 5.
        int index = firstIndex + length; 
        
        while(firstIndex < index--)
        {           
            // A character qualifies when it is a PageSettings but not an ElementNode, is not a
            // LinkedImageElement whose char is 'b', and sits in an img element or under one. The
            // baseMap check keeps only the first original src per element, so the true original
            // comes back even when several characters share one image.
            if(((character = document.getChar(index)) instanceof PageSettings)
                && (!(character instanceof ElementNode))
                && (((character.getChar()) != 'b')
                    || (!(character instanceof LinkedImageElement)))
                && (null!=(font = (HtmlElement) character.getParent()))
                && (("img".equals(font.getTagName()))
                    || (null!=(font=font.findAncestor("img", null, false, context))))
                && (null==baseMap.get(font)))
            {
                baseMap.put(font, font.getAttributes().getProperty("src"));
                font.getAttributes().setProperty("src", ((PageSettings) character).getBaseUrl().toString());
            }
        }
    }


    /**
     * Writes every saved src back. serializeDiff calls this from its finally block, so rewritten
     * sources do not survive serialization.
     */
    private void restoreSources(Map baseMap)
    {
        for(Map.Entry entry : (Set<Map.Entry>) baseMap.entrySet())
        { ((HtmlElement) entry.getKey()).getAttributes().setProperty("src", (String) entry.getValue());}
    }


    /**
     * Returns the live structuralDiffs map, not a copy. With collectGarbage set, it walks a clone
     * so that entries no longer applicable can be removed from the original without disturbing the
     * iteration.
     */
    public TreeMap getTrackedDiffs(boolean collectGarbage)
    {
        if(collectGarbage)
        {
            TreeMap tm = (TreeMap) structuralDiffs.clone();
            
            for(Iterator i = tm.values().iterator(); i.hasNext(); )
            {
                DiffEntry dc = (DiffEntry) i.next();
                
                if(!dc.isApplicable())
                { structuralDiffs.remove(dc.getSortKey());}
            }
            
        }

        return structuralDiffs;
    }


    /**
     * Serializes every ordered change and returns them in order, or null when there are none. If
     * any change no longer resolves, the whole pass is discarded: stale elements are flushed and
     * the list cleared, and the scan restarts on the trimmed map.
     */
    public List collectDiffs()
    {
        TrackedChange diff;
        boolean scanning = true;

        DocumentContext document = getDocument();
        List diffs = new ArrayList();

        while(scanning)      
        {
            scanning = false;
            
            OrderedHashMap diffMap = getDiffMap(false);
            
            if(null==diffMap)
            { return null;}

            for(Iterator i = diffMap.entrySet().iterator(); i.hasNext(); )
            {
                diff = (TrackedChange) ((Map.Entry) i.next()).getValue();

                // test true: the stale element is only queued, so the map under iteration stays
                // unchanged until the flush below. Later changes in the same pass are checked but
                // not serialized.
                if(0 > computeIndex(diff, document, true))
                { scanning = true;}
                else if(!scanning)
                { 
                    serializeDiff(diff);
                    diffs.add(diff);
                }
            }
            
            if(scanning)
            { 
                // A null change skips the offset lookup, and test false drains the release stack.
                computeIndex(null, null, false);
                diffs.clear();
            }
        }

        return diffs;
    }

    
    /**
     * Returns the change's start offset, or 0 for a null change. A negative offset queues the
     * change's element for removal. Unless test is set, the queue is drained at once, removing
     * those elements from all maps before the caller continues.
     */
    public int computeIndex(TrackedChange diff, DocumentContext context, boolean test)
    {
        int firstIndex = 0;
        
        if(null!=diff)
        {
            if(0 > (firstIndex = diff.computeIndex(context)))
            { releaseNode(diff.getCursor());}
        }
        
        if(!test)
        { releaseNode((HtmlElement) null);}
        
        return firstIndex;
    }


    public static void applyAttributes(String newState, Map diffMap, boolean reverse)
    {  RodiffUtils.updateAttributeMap(newState, diffMap, reverse);}


    /**
     * Position -1 is passed through to addChangeAt.
     */
    public DiffEntry addChange(Long index, Object change, int kind, LangBase locale)
    { return addChangeAt(index, change, kind, -1, locale);}
    

    /**
     * Records a structural change under index. If an ElementDiff already exists there and change
     * is an HtmlElement, the element becomes its deleted node and no entry is created. Otherwise a
     * new DiffEntry is created: non-zero kinds go into structuralDiffs and leave removedDiffs,
     * while kind 0 leaves structuralDiffs and is kept in removedDiffs only if still applicable. A
     * null change, or a failed creation, stores nothing and returns null.
     */
    public DiffEntry addChangeAt(Long index, Object change, int kind, int position, LangBase locale)
    { 
        DiffEntry diff = null;

        long longIndex = index.longValue();

        // maxIndex follows the largest index seen even when nothing is stored, so later nextIndex
        // values stay above it.
        if(maxIndex < longIndex)
        { maxIndex = longIndex;}
        
        if((null==change) 
            || (!(change instanceof HtmlElement))
            || (null==(diff = (DiffEntry) structuralDiffs.get(index)))
            || (!(diff instanceof DiffEntry.ElementDiff)))
        {			
            if((null==change)
                || (null==(diff = DiffEntry.create(index, change, kind, position, locale))))
                ;
            else if(diff.getKind() != 0)
            { 
                structuralDiffs.put(index, diff);
                removedDiffs.remove(index);
            }
            else 
            {
                if(diff.isApplicable())
                { removedDiffs.put(index, diff);}

                structuralDiffs.remove(index);
            }
        }
        else
        { ((DiffEntry.ElementDiff) diff).setDeleted((HtmlElement) change);}
        
        return diff;
    }
    
    
    /**
     * Brings node's registration in line with its markup and returns its change or null. For an
     * element attached under the root, the tag name decides first; otherwise the first rodiff:
     * attribute leads to createDiff, or reuses the existing change. A change is re-registered
     * through putDiff when none exists or cache.isCurrent rejects the existing one, which also
     * removes it. A node without markers, or one detached from the root, loses any registration.
     */
    public TrackedChange resolveDiff(HtmlElement node, boolean test)
    {
        boolean track = true;
        
        if ((null != node.getParent()) 
            && (node.isDescendant((TreeNode2) getRoot())))
        {
            TrackedChange current;
            String type;

            if((null!=(current=(TrackedChange)diffByNode.get(node)))
                && (!track))
            { return current;}

            if("".equals(type = node.getTagName()))
            {
                // putDiff receives track, so a new registration goes to pendingDiffs and
                // getDiffMap orders it later.
                if((null == current)
                    || (!cache.isCurrent(current, node)))
                { putDiff(node, (current = TrackedChange.create(0, loadLabels().insertLabel, node)), track);}
                
                return current;
            }

            if("del".equals(type))
            { 
                if((null == current)
                    || (!cache.isCurrent(current, node)))
                { putDiff(node, (current = TrackedChange.create(1, loadLabels().deleteLabel, node)), track);}

                return current;
            }

            TrackedChange diff = null;
            Map diffMap;

            if ((null != (diffMap = node.getAttributes().getMap())) && (!diffMap.isEmpty())) 
            { 
                // Stops after the first rodiff: key that yields a change. An existing change is
                // kept instead of being rebuilt, and when createDiff returns null the scan
                // continues with the next key.
                for(Iterator i = diffMap.entrySet().iterator(); i.hasNext(); )
                {
                    String key = (String) ((Map.Entry) i.next()).getKey();

                    if(null != diff)
                    { break;}

                    if(key.startsWith("rodiff:"))
                    {
                        if(null != current)
                        { 
                            diff = current;
                            continue;
                        }

                        diff = createDiff(node);
                    }
                }
                
                // Markers present but none classified: any earlier registration is dropped.
                if(null==diff)
                {
                    if(null != current)
                    { removeDiff(node);}
                }
                else if((null==current)
                    || (!cache.isCurrent(current, node)))
                { putDiff(node, diff, track);}

                return diff;
            }

            if(track && (null != current))
            { removeDiff(node);}

            return null;
        }

        if(track && (null != diffByNode.get(node)))
        { removeDiff(node);}

        return null;
    }


    /**
     * Gives node a rodiff:index from nextIndex if it has none, then reads rodiff:group. A change
     * represents its group (same) when the group is absent, empty or equal to its index. Only
     * representatives enter the ordered maps: pendingDiffs when test is set, activeDiffs
     * otherwise. Every change enters diffByNode and is registered in the cache under its group
     * number.
     */
    private void putDiff(HtmlElement node, TrackedChange diff, boolean test)
    {
        boolean same;
        String group, token;
        Map diffMap = node.getAttributes().getMap();

        if(null==(token=(String) diffMap.get("rodiff:index")))
        { diffMap.put("rodiff:index", token = String.valueOf(nextIndex()));}
        
        if((null != (group=(String) diffMap.get("rodiff:group"))) 
            && (0 < group.length()))
        { same = group.equals(token);}
        else
        { 
            group = token;
            same = true;
        }

        if(same)
        {
            if(test)
            {
                queueDiff(node, diff, true);
            }
            else 
            {
                // getDiffMap(false) is called for its merge and pruning side effects; activeDiffs
                // is created only if it is still null afterwards.
                if(null==getDiffMap(false))
                { activeDiffs = new OrderedHashMap();}
                
                activeDiffs.put(node, diff);
            }
        }

        diffByNode.put(node, diff);

        // Long.parseLong throws NumberFormatException when the group or index attribute is not a
        // decimal number.
        long index = Long.parseLong(group);

        boolean pending = cache.register(index, diff);

        // A non-representative that the cache reports as pending, because it took the slot for its
        // group number, is queued so that it too is placed in order.
        if(pending && !same)
        { queueDiff(node, diff, true);}

        changeCount++;
        
        // Example: group 4 and index 7 give 7, so maxIndex covers both numbers.
        if(!same) { index = Math.max(index, Long.parseLong(token));}

        if(maxIndex < index)
        { maxIndex = index;}
    }


    /**
     * Pre-increments: with maxIndex at 12 this returns 13 and keeps 13.
     */
    public long nextIndex()
    { return (++maxIndex);}


    public long currentIndex()
    { return maxIndex;}


    public long getChangeCount()
    { return changeCount;}


    /**
     * Reverses putDiff for node. It takes node out of diffByNode and the ordered maps, lets the
     * cache drop the entry or pick another group member, and clears the change's cursor. Once
     * diffByNode is empty, the ordered maps and the cache are discarded, even when node itself was
     * not registered.
     */
    private void removeDiff(HtmlElement node)
    {
        Object removed;
        
        if ((null != (removed=diffByNode.remove(node))))
        {
            TrackedChange diff;
            
            changeCount++;

            boolean change = ((null!=activeDiffs) && (null != activeDiffs.remove(node)))
                || ((null!=pendingDiffs) && (null!=pendingDiffs.remove(node)));

            // The cache works from the node's group attributes and the change's group, so it runs
            // before the cursor is cleared.
            cache.lookupOrRemove((diff = (TrackedChange) removed), node);
            
            // A null cursor is what DiffGroup.nearest treats as a detached member.
            diff.setCursor(null);
            
        }

        if(diffByNode.isEmpty())
        { 
            activeDiffs = null;
            pendingDiffs = null;
            cache.clear();
        }
    }


    /**
     * Has two modes: a non-null node is pushed for later removal, and null pops and removes every
     * queued node. It always returns true, and getDiffMap's merge loop folds that value into its
     * exit test.
     */
    boolean releaseNode(HtmlElement node)
    {
        if(null!=node)
        { nodeStack.add(node);}
        else while(!nodeStack.isEmpty())
        { removeDiff((HtmlElement) nodeStack.pop());}

        return true;
    }


    /**
     * With lazy set, the change always lands in pendingDiffs and replaces any earlier entry for
     * node. Otherwise it lands there only when node is in neither map, so DiffGroup.nearest cannot
     * add a second entry for an already ordered element.
     */
    void queueDiff(HtmlElement node, TrackedChange diff, boolean lazy)
    {
        if(lazy 
            || (((null == activeDiffs) || (null == activeDiffs.get(node)))
                && ((null == pendingDiffs) || (null == pendingDiffs.get(node)))))
        {
            if(null == pendingDiffs)
            { pendingDiffs = new LinkedHashMap();}
            
            pendingDiffs.put(node, diff);
        }
    }

    /**
     * Returns activeDiffs after merging pendingDiffs into it in document order; null means no
     * changes. A merge runs when pending entries exist, when the caller asks and ordered entries
     * exist, or when the ordered count disagrees with diffByNode. Detached elements are released
     * along the way. The cursors array holds the ordered elements so that each pending element's
     * place can be found by binary search.
     */
    public OrderedHashMap getDiffMap(boolean pending)
    {
        int active = 0;

        // A caller's pending request counts only when a non-empty activeDiffs exists; an empty one
        // is nulled here.
        if(null==activeDiffs)
        { pending = false;}
        else if(0>=(active = activeDiffs.size()))
        { 
            pending = false;
            activeDiffs = null;
        }
        
        // Pending entries force a merge and are added to the count; an empty pending map is
        // nulled.
        if(null!=pendingDiffs)
        {
            int size;
            
            if(0>=(size = pendingDiffs.size()))
            { pendingDiffs = null;}
            else
            { 
                pending = true;
                active += size;
            }
        }
        
        // With nothing pending, a pass still runs when more elements are ordered than registered,
        // or when nothing is ordered but diffByNode is non-empty. That pass prunes and then
        // returns at the empty-pending check.
        if(pending 
            || ((0 < active) 
                ? active > diffByNode.size()
                : !diffByNode.isEmpty()))
        {
            Iterator i;
            Map.Entry entry;
            HtmlElement node, root = getRoot();

            // counter out of range: prune the maps and count again
            if((0 > active) 
                || (active > 1073741823))
            {
                active = 0;

                if(null!=activeDiffs)
                {
                    for(i = activeDiffs.entrySet().iterator(); i.hasNext(); )
                    {
                        if(!(node = (HtmlElement) ((Map.Entry) i.next()).getKey()).contains((TreeNode2) root))
                        { releaseNode(node);}
                    }
                    
                    releaseNode((HtmlElement) null);
                    
                    if(null!=activeDiffs)
                    { active+=activeDiffs.size();}
                }
                
                if(null!=pendingDiffs)
                {
                    TreeMap deferred = new TreeMap();

                    for(i = pendingDiffs.entrySet().iterator(); i.hasNext(); )
                    {
                        entry = (Map.Entry) i.next();
                        
                        if(!(node = (HtmlElement) entry.getKey()).contains((TreeNode2) root))
                        { 
                            deferred.put(node, entry.getValue());
                            i.remove();
                        }
                        else 
                        { releaseNode(node);}
                    }
                    
                    releaseNode((HtmlElement) null);

                    pendingDiffs = deferred;
                    
                    active += deferred.size();                    
                }
            }

            // Capacity is the next power of two at or above active. From 536870911 upward, active
            // itself is used, because doubling would overflow. Example: active 5 steps through 1,
            // 2, 4 and 8, giving 8; active 0 gives 1.
            int capacity;

            if(active >= 536870911)
            { capacity = active;}
            else
            { for(capacity=1; capacity<active; capacity<<=1) { }}

            int indexMax = 0;
            // Has room for every ordered and pending element, because active counts both.
            HtmlElement[] cursors = new HtmlElement[capacity];
            
            // Seeds cursors with the attached ordered elements in map order and releases the rest.
            // The drain can empty activeDiffs, which is then nulled.
            if(null!=activeDiffs)
            {
                for(i = activeDiffs.entrySet().iterator(); i.hasNext(); )
                {
                    if(!(node = (HtmlElement) ((Map.Entry) i.next()).getKey()).contains((TreeNode2) root))
                    { releaseNode(node);}
                    else 
                    { cursors[indexMax++] = node;}
                }
                
                releaseNode((HtmlElement) null);

                if ((null != activeDiffs) && (activeDiffs.isEmpty()))
                { activeDiffs = null;}
            }
            
            // Nothing to merge: the pruned ordered map is the answer.
            if((null==pendingDiffs) || (pendingDiffs.isEmpty()))
            { 
                pendingDiffs = null;
                return activeDiffs;
            }

            // Puts nulls after every element and otherwise uses HtmlElement.compareTo. This keeps
            // binarySearch valid over cursors, whose unused tail is null.
            Comparator comparator = new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    int result = 0;
                    
                    if(null==o1)
                    { ++result;}
                    
                    if(null==o2)
                    { --result;}
                    else if(null!=o1)
                    { result = ((HtmlElement) o1).compareTo(o2);}

                    return result;
                }
            }; 
        
            // Merge state: temp collects the current run of new elements, position is where that
            // run belongs in cursors, last is the map entry the run hangs from, and lastNode is
            // the previously merged element.
            HtmlElement lastNode = null;
            HtmlElement[] temp = new HtmlElement[pendingDiffs.size()];
            int currentIndex = 0;
            int position = -1;
            OrderedHashMap.Entry last = null;

            // merge the pending nodes into the ordered map, keeping the cursor array sorted
            Iterator j = pendingDiffs.entrySet().iterator();
            
            while(true)
            {
                // pendingDiffs is non-empty here, so the first next() succeeds.
                entry = (Map.Entry) j.next();
                
                if((node = (HtmlElement) entry.getKey()).contains((TreeNode2) root))
                {
                    // No ordered element yet: a fresh map is started with this one, and its index
                    // begins the first run.
                    if(0 == indexMax)
                    {
                        activeDiffs = new OrderedHashMap(pendingDiffs.size());
                        last = activeDiffs.putEntry(node, entry.getValue());
                        lastNode = node;
                        cursors[indexMax++] = node;
                        position = indexMax;
                    }
                    else if((null == activeDiffs) || (!activeDiffs.containsKey(node)))
                    {
                        // The node follows the previous one and does not pass the cursor at
                        // position, so it joins the current run with a plain put.
                        if((0 <= position) 
                            && (0 <= node.compareTo(lastNode)) 
                            && (0 >= comparator.compare(node, cursors[position])))
                        { activeDiffs.put(node, entry.getValue());}
                        else
                        {
                            // Otherwise the previous run ends. It is relinked in the map next to
                            // the entry of cursors[position] (unless it belongs at the end), and
                            // mergeSorted splices it into cursors.
                            if(0 < currentIndex)
                            {
                                if(position < indexMax)
                                { last.moveAfter(activeDiffs.getEntry(cursors[position]), true);}

                                indexMax = mergeSorted(indexMax, cursors, currentIndex, temp, position);
                                currentIndex = 0;
                            }

                            // binarySearch returns minus the insertion point minus one for an
                            // absent key, so this recovers the insertion point. Example: cursors
                            // [a, c, null] with b between a and c gives -2, so position 1.
                            position = -Arrays.binarySearch(cursors, node, comparator) - 1;
                            last = activeDiffs.putEntry(node, entry.getValue());
                        }

                        lastNode = node;
                        temp[currentIndex++] = node;
                    }

                    // Merged entries leave pendingDiffs through the iterator, so later passes only
                    // see what is left.
                    j.remove();
                }
                else
                { releaseNode(node);}

                if(j.hasNext())
                { continue;}

                // Each pass ends with a flush. releaseNode always returns true, so the loop stops
                // only when pendingDiffs is gone or empty, and otherwise rescans what remains.
                if((!releaseNode((HtmlElement) null)) || (null==pendingDiffs) || (pendingDiffs.isEmpty()))
                { break;}

                j = pendingDiffs.entrySet().iterator();
            }

            pendingDiffs = null;

            // The final run is relinked the same way as a run that ends mid-merge.
            if((0 < currentIndex) && (position < indexMax))
            { last.moveAfter(activeDiffs.getEntry(cursors[position]), true);}
        }
        
        return activeDiffs;
    }

    // inserts the sorted run in source at position of target and returns the new count
    private static int mergeSorted(int currentCount, HtmlElement[] target, int delta, HtmlElement[] source, int position)
    {
        // Example: currentCount 5, position 2 and delta 3 shift target[2..4] to [5..7], copy
        // source[0..2] into [2..4], and return 3 + 5 = 8. target must have room for currentCount +
        // delta.
        int scope, total;

        System.arraycopy(target, position, target, scope = (position + delta), (total = (currentCount - position)));
        System.arraycopy(source, 0, target, position, delta);            
        
        return (total + scope);
    }
    
    
    /**
     * Deletes start..start+length, adjusting the range when it covers whole structures, and always
     * returns true. With test false and a StyledElement, the node is replaced: the range is
     * widened over single-child wrappers, and table, cell and horizontal-rule checks choose
     * between removing a segment, a styled run, table rows or a plain range. Undo batching and the
     * worker-thread handover are undone in finally.
     */
    public boolean applyRange(int start, int length, HtmlElement node, boolean test)
    { 
        DocumentContext context = getDocument();
        // orig keeps the element as passed, before widening moves node to an ancestor. Test mode
        // has no element to clear markers from.
        HtmlElement orig = test ? null : node;
        boolean replace = !test && (node instanceof StyledElement);
        boolean enclose = replace;

        if(replace)
        {
            boolean widened = false;
            HtmlElement parent;
            String name;

            // climb over wrappers that hold only this node
            for(; (1 >= (parent = (HtmlElement) node.getParent()).getChildCount())
                && (("".equals(name = parent.getTagName())) || ("".equals(name))); node = parent)
            { widened = true;}

            // After widening, the range is stretched to the outer element's offsets. A negative
            // previous offset keeps start; a negative next offset falls back to the old end.
            if(widened)
            {
                int end = start + length;
                int offset;

                if(0<=(offset = DocumentUtils.findPreviousOffset(node, start, context)))
                { start = offset;}

                if(0<=(offset = DocumentUtils.findNextOffset(node, end, context)))
                { length = offset - start;}
                else
                { length = end - start;}
            }
        }
        else
        {
            // Not replacing: if the cell at the end starts exactly at start and ends one past the
            // range, that position is included. Example: start 10 and length 4 with a cell
            // spanning 10..15 give length 5.
            int end = start + length;
            Span span;

            if((context.getSize() > end)
                && ((span = context.getCellAt(end)).getStart() == start)
                && (span.getEnd() == (end + 1)))
            {
                ++length;
                enclose = true;
            }
        }

        boolean isolated = false;

        if(enclose)
        {
            TreeNode2 scope = replace ? node.getParent() : context.getCellAt(start).getParent();
            int next;

            // isolated means no character before start and none after the range lies inside scope.
            // An enclosed cell range then gives back its extra position, and isolated takes the
            // value of suppressed, so the isolated path later runs only while tracking is off.
            if(isolated = ((0 >= start) || (!context.getChar(start - 1).getParent().contains(scope)))
                && ((context.getSize() <= (next = start + length)) || (!context.getChar(next).getParent().contains(scope))))
            {
                if(!replace)
                {
                    --length;
                    enclose = false;
                }

                isolated = suppressed;
            }
        }

        Thread thread = null;
        UndoHistory undoPile = null;
        EditorSettings settings = context.getSettings();
        DocumentEditor editor = settings.getEditor();

        try
        {
            if(enclose)
            {
                int end;
                // atEnd: the range reaches the document end, so no following character is
                // inspected.
                boolean atEnd = context.getSize() <= (end = start + length);
                boolean spansCell, inTable, breakBefore;

                if(atEnd)
                {
                    spansCell = false;
                    inTable = false;
                    breakBefore = false;
                }
                else
                {
                    CharacterNode last = context.getChar(end - 1);

                    if(!replace)
                    {
                        inTable = false;
                        breakBefore = false;
                    }
                    else
                    {
                        TreeNode2 lastNode;

                        // For a replaced node, breakBefore marks a range whose last character is a
                        // horizontal rule. inTable holds when node is a table or the last
                        // character sits in a table inside node.
                        breakBefore = last instanceof HorizontalRuleElement;
                        inTable = "table".equals(node.getTagName())
                            || ((node != (lastNode = last.getParent()))
                                && lastNode.isDescendant(node)
                                && (null != ((HtmlElement) lastNode).findAncestor("table", null, true, node)));
                    }

                    TreeNode2 scope, common;

                    // spansCell: the character after the range lies outside the scope element,
                    // while scope sits below their common ancestor inside an element whose tag is
                    // in TableGrid.headerCellTags.
                    spansCell = !isolated
                        && (null != (common = context.getChar(end).getParent().commonAncestor(scope = test ? last.getParent() : node)))
                        && (common != scope)
                        && (null != ((HtmlElement) scope).findAncestor(null, TableGrid.headerCellTags, true, common));
                }

                // A plain deletion is enough unless the range ends the document, crosses a cell
                // boundary or is isolated.
                if(atEnd || spansCell || isolated)
                {
                    HtmlElement target = test ? (HtmlElement) context.getChar(start).getParent() : node;
                    boolean inCell = false;
                    boolean keep = isolated;

                    if(!isolated)
                    {
                        int previous;

                        // keep decides whether the boundary before start stays. It is true at the
                        // document start; otherwise it holds when the range is inside a cell or
                        // table, follows a horizontal rule, starts a cell, or follows table
                        // content.
                        if(keep = (0 > (previous = start - 1)))
                        {
                            if(!atEnd)
                            { target.findAncestor(null, TableGrid.headerCellTags, true, null);}
                        }
                        else
                        {
                            CharacterNode before = context.getChar(previous);
                            HtmlElement common = (HtmlElement) target.commonAncestor(before.getParent());

                            if(!atEnd)
                            {
                                inCell = !((null != common)
                                    && ((common == target)
                                        || (!target.isDescendant((TreeNode2) common))
                                        || (null == target.findAncestor(null, TableGrid.headerCellTags, true, common))));
                            }

                            keep = inCell
                                || inTable
                                || (before instanceof HorizontalRuleElement)
                                || (previous == context.getCellAt(previous).getStart())
                                || (null != ((HtmlElement) before.getParent()).findAncestor("table", null, true, common));
                        }
                    }

                    // Neither kept nor bounded by a rule: the range is shifted one position left,
                    // and at the document end the anchor follows. A kept boundary at the end
                    // instead drops the last position when nothing is being replaced.
                    if(!keep && !breakBefore)
                    {
                        --start;

                        if(atEnd)
                        { context.getSettings().getModel().setAnchor(start);}
                    }
                    else if(keep && !replace && atEnd)
                    { --length;}
                    else
                    {
                        // Remaining case: the structure goes as a unit. rows is the table's row
                        // count when inside a table (0 when the grid cannot be resolved) and 1
                        // otherwise.
                        CharacterNode last = context.getChar(end - 1);
                        TableGrid grid = null;
                        int rows;

                        if(inTable)
                        {
                            HtmlElement table;

                            if("table".equals(node.getTagName()))
                            { table = node;}
                            else
                            {
                                table = null;

                                for(HtmlElement current = (HtmlElement) last.getParent(); (null != current) && (current != node); current = current.findAncestor("table", null, false, node))
                                { table = current;}

                                if(!"table".equals(table.getTagName()))
                                { table = null;}
                            }

                            ArrayList list = null;

                            // Grid resolution failures are swallowed. rows is then 0, and the
                            // range falls to markChange plus the plain deletion at the end.
                            try
                            {
                                list = context.collectNodes(table, null, null);
                                grid = context.resolveTableRange(list, null);
                            }
                            catch(Exception e)
                            { }
                            finally
                            {
                                if(null != list)
                                { list.clear();}
                            }

                            rows = (null == grid) ? 0 : grid.getRowCount();
                        }
                        else
                        { rows = 1;}

                        // Batching is switched on only if it was not already active. undoPile
                        // stays non-null only in that case, so finally ends just the batching this
                        // call started.
                        if((undoPile = settings.getUndoHistory()).isBatching())
                        { undoPile = null;}
                        else
                        { undoPile.setBatching(true);}

                        // The same pattern applies to the worker thread: thread stays non-null
                        // only when this call took it over, and finally hands it back.
                        if(settings.isOtherThread(thread = Thread.currentThread()))
                        { settings.setWorkerThread(thread, false);}
                        else
                        { thread = null;}

                        if(0 >= rows)
                        { markChange(orig, null, start, start, length, false);}
                        else
                        {
                            EditorModel model = settings.getModel();

                            // When there are more positions than rows, the surplus is deleted
                            // first and length is recomputed from the size change. Example: length
                            // 10, 2 rows and size 100 give baseCount 98 and delete 8; if the size
                            // becomes 92, length = 8 + (92 - 98) = 2.
                            if(length > rows)
                            {
                                int remaining = length - rows;
                                int baseCount = context.getSize() - rows;

                                editor.deleteRange(start, remaining, true);

                                int count = context.getSize();

                                length = remaining + (count - baseCount);

                                if(replace)
                                {
                                    // Without a grid, the range is recomputed from node's offsets
                                    // after the deletion. An empty result is first clamped to one
                                    // position at or before the last offset, with the anchor moved
                                    // there.
                                    if(null == grid)
                                    {
                                        if(0 >= length)
                                        {
                                            if(start >= count)
                                            { start = count - 1;}

                                            length = 1;
                                            model.setAnchor(start);
                                        }

                                        int next;

                                        if(0 <= (next = DocumentUtils.findNextOffset(node, start + length, context)))
                                        {
                                            if((start >= next) || (start < (next - length)))
                                            {
                                                start = next - 1;
                                                model.setAnchor(start);
                                            }

                                            start = DocumentUtils.findPreviousOffset(node, start, context);
                                        }
                                        else if(0 <= (start = DocumentUtils.findPreviousOffset(node, (next = start + length), context)))
                                        { next = DocumentUtils.findNextOffset(node, start + 1, context);}
                                        else
                                        { start = next;}

                                        length = next - start;
                                    }
                                    else
                                    {
                                        // With a grid, the range becomes the table's span from its
                                        // top offset to its bottom offset.
                                        start = grid.getTopOffset();
                                        length = grid.getBottomOffset() - start;
                                    }
                                }
                            }

                            if(0 < length)
                            {
                                // Isolated: the styled element is removed over the range, and
                                // nothing more is deleted.
                                if(isolated)
                                {
                                    editor.removeStyled(node, start, length, true);
                                    length = 0;
                                }
                                else if(null == grid)
                                {
                                    int limit = start + length;

                                    // Deletes the range and moves start back by the size change,
                                    // clamped at 0. Example: start 40 in a size-100 document,
                                    // where removing 5 positions leaves size 95 and start 35.
                                    if(breakBefore)
                                    {
                                        int shift = start - context.getSize();

                                        editor.deleteRange(limit - length, length, true);
                                        start = shift + context.getSize();

                                        if(0 > start)
                                        { start = 0;}
                                    }

                                    if(!breakBefore
                                        || context.getChar(start).getParent().contains(node)
                                        || (0 <= (start = DocumentUtils.scanForOffset(false, node, start, limit, context))))
                                    {
                                        // keep: only the cell segment at start is removed.
                                        // Otherwise deletion begins one position before the cell
                                        // and covers its depth, with the anchor moved there.
                                        Span span = context.getCellAt(start);

                                        if(keep)
                                        { editor.removeSegment(span, true);}
                                        else
                                        {
                                            model.setAnchor(start = span.getStart() - 1);
                                            editor.deleteRange(start, span.getDepth(), true);
                                        }

                                        // For a replacement, the original element is located
                                        // again, and markChange runs over its own offsets to
                                        // record an undo command and strip its rodiff: attributes.
                                        if(replace
                                            && (context.getChar(start).getParent().contains(node)
                                                || (0 <= (start = DocumentUtils.scanForOffset(false, node, start, limit, context))))
                                            && (null != orig))
                                        {
                                            int offset;

                                            if(context.getChar(start).getParent().contains(orig))
                                            { start = offset = DocumentUtils.findPreviousOffset(orig, start, context);}
                                            else
                                            { start = offset = DocumentUtils.scanForOffset(false, orig, start, limit, context);}

                                            if(0 <= offset)
                                            { markChange(orig, null, start, start, -start + DocumentUtils.findNextOffset(orig, start + 1, context), false);}
                                        }
                                    }

                                    length = 0;
                                }
                            }
                        }
                    }
                }
            }

            // Special cases that did their own deletion set length to 0; any other remaining range
            // is deleted here as plain text.
            if(0 < length)
            { editor.deleteRange(start, length, true);}
        }
        catch(RuntimeException re)
        { throw re;}
        finally
        {
            if(null != undoPile)
            { undoPile.setBatching(false);}

            if(null != thread)
            {
                settings.setWorkerThread(thread, true);
                // Handing the thread back also refreshes the whole view.
                settings.getEditorView().setDocumentFull(null, false, true, true);
            }
        }
        
        return true;
    } 

    /**
     * Runs applyRange in test mode with applying raised, then restores the previous value so a
     * surrounding caller's flag survives.
     */
    public boolean applyRangeGuarded(int start, int length, HtmlElement node)
    {
        boolean initField = applying;
        
        try
        {
            applying = true;
            return applyRange(start, length, node, true);
        }
        catch(RuntimeException e)
        { throw e;}
        finally
        { applying = initField;}
    }
 

    /**
     * All arguments are ignored; only the applying flag matters.
     */
    public boolean isBusy(int offs, int delta, boolean boolScratch, Object objScratch)
    { return applying;}


    /** The change set's recording switch (the controller's paste turns it on): off suppresses. */
    public void setTracking(boolean tracking)
    { suppressed = !tracking;}


    /**
     * Adds to list each ordered change that overlaps some params row and returns their count,
     * counting a group as its size. Each row is read as {from, to}: a change starting at s with
     * length n overlaps when s < to and s + n > from. The outer loop stops at the first change
     * that starts before no row's end, which relies on document order.
     */
    public int countAffected(Set list, int[][] params)
    {
        int delta = params.length;
        
        DocumentContext context = getDocument();
        HtmlElement root = getRoot(); 

        int sum = 0;
        OrderedHashMap diffMap = getDiffMap(false);
        
        if(null==diffMap)
        { return 0;}
        
        for(Map.Entry e : (Set<Map.Entry>) diffMap.entrySet())
        {
            DiffGroup group = ((TrackedChange) e.getValue()).index;
            boolean last = true;
            Iterator j = null;

            // For a group of two or more, its members are walked instead, starting with the first,
            // and the first overlapping member stands for the whole group.
            if((null != group)
                && (1 < group.size()))
            { 
                j = group.entrySet().iterator();
                e = (Map.Entry) j.next();
            }

            while(true)
            {
                TrackedChange item = (TrackedChange) e.getValue();
                HtmlElement node = (HtmlElement) e.getKey();
                
                if(null != node)
                {
                    int firstIndex;

                    // Example: a change at 12 with length 5 and the row {10, 20} give 12 < 20 and
                    // 17 > 10, so it is counted.
                    if(node.contains((TreeNode2) root)
                        && (0L <= RodiffUtils.getIndex(node))
                        && (0 <= (firstIndex = item.computeIndex(context))))
                    {
                        for(int k=0; k<delta; k++) 
                        { 
                            if (firstIndex < params[k][1]) 
                            {
                                last = false;
                                
                                if(firstIndex + item.computeOffset(context) > params[k][0])
                                {
                                    list.add(item);

                                    if(null == group)
                                    { 
                                        ++sum;
                                        break;
                                    }

                                    sum += group.size();
                                    j = null;
                                    break;
                                }
                            }
                        }
                    }
                    else
                    { releaseNode(node);}
                }

                if((null == j) || (!j.hasNext()))
                { break;}

                e = (Map.Entry) j.next();
            }

            if(last)
            { break;}
        }

        // Elements found detached during the walk are removed only now, after iteration.
        releaseNode((HtmlElement) null);
        
        return sum;
    }


    
    /**
     * Undoes (undo true) or redoes the change, or every member of a group with more than one
     * member. Batching and the worker-thread handover are set up only if not already in place; for
     * groups above 22 members a view border is also shown, and all of this is reset in finally.
     * applying stays true throughout and is set to false at the end.
     */
    public void lookupDiff(TrackedChange sourceDiff, boolean undo)
    {
        DocumentContext context = getDocument();
        EditorSettings settings = context.getSettings();
        EditorModel model = settings.getModel();

        EditorView notifier = null;
        Thread current = null;
        UndoHistory pendingList = null;

        HtmlElement target = sourceDiff.getCursor();

        try
        {
            applying = true;

            DiffGroup group = sourceDiff.index;
        
            if((null != group)
                && (group.size() > 1))
            {
                if(!(pendingList = settings.getUndoHistory()).isBatching())
                { pendingList.setBatching(true);}
                else
                { pendingList = null;}
                
                if(settings.isOtherThread((current = Thread.currentThread())))
                { 
                    settings.setWorkerThread(current, false);
                    
                    if(22 < group.size())
                    { (notifier = settings.getEditorView()).setBorderVisible(true);}
                }
                else 
                { current = null;}
                
                Map defer = new TreeMap();
                HtmlElement root = getRoot();

                for(Iterator i = group.entrySet().iterator(); i.hasNext(); )
                {
                    HtmlElement node;

                    if(null != (node = (HtmlElement) ((Map.Entry) i.next()).getKey()))
                    {
                        long initialIndex;

                        if(node.contains((TreeNode2) root) && (0L <= (initialIndex = RodiffUtils.getIndex(node))))
                        { 
                            // The negated index as key makes the TreeMap run from the highest
                            // index to the lowest; indices 3, 9 and 5 run as 9, 5, 3.
                            defer.put(new Long(-initialIndex), node);
                            continue;
                        }

                        releaseNode(node);
                        continue;
                    }

                    // Members whose element key has been collected are dropped from the group.
                    i.remove();
                }
                
                releaseNode((HtmlElement) null);
                
                if(!defer.isEmpty())
                {
                    for(HtmlElement node : (Collection<HtmlElement>) defer.values())
                    {
                        TrackedChange diff;
                        int firstIndex;

                        // Each member is checked again, because earlier steps in this loop can
                        // detach elements or drop registrations. The offset is taken after
                        // invalidate().
                        if((null != node.getParent())
                            && node.contains((TreeNode2) root)
                            && (null != (diff = (TrackedChange) diffByNode.get(node)))
                            && (0 <= (firstIndex = diff.invalidate().computeIndex(context))))
                        {
                            // A modified model is repainted from the change's start; otherwise the
                            // model offset is moved there when getFlags() differs.
                            if(model.isModified())
                            { settings.getEditor().repaintFrom(firstIndex);}
                            else if(model.getFlags() != firstIndex)
                            { model.setOffset(firstIndex);}

                            if(undo)
                            { 
                                undoDiff(node, firstIndex, diff.computeOffset(context));
                                continue;
                            }

                            redoDiff(node, firstIndex, diff.computeOffset(context));
                            continue;
                        }

                        releaseNode(node);
                    }

                    releaseNode((HtmlElement) null);
                }
            }
            else
            {
                TrackedChange diff;

                // A single change is applied only while still attached and registered with a valid
                // start; otherwise it is removed.
                if((null != target.getParent()) 
                    && (target.contains((TreeNode2) getRoot())) 
                    && (null != (diff = (TrackedChange) diffByNode.get(target)))
                    && (0 <= diff.invalidate().computeIndex(context)))
                {            
                    int firstIndex = diff.computeIndex(context);

                    if (model.isModified())
                    { settings.getEditor().repaintFrom(firstIndex);}
                    else if(model.getFlags() != firstIndex)
                    { model.setOffset(firstIndex);}

                    if (undo) 
                    { undoDiff(target, firstIndex, diff.computeOffset(context));}
                    else 
                    { redoDiff(target, firstIndex, diff.computeOffset(context));}
                }
                else 
                { removeDiff(target);}
            }
        }
        catch(RuntimeException re)
        { throw re;}
        finally
        {
            applying = false;

            if(null!=pendingList)
            { pendingList.setBatching(false);}
            
            if(null!=current)
            {                 
                if(null!=notifier)
                { notifier.setBorderVisible(false);}
                
                settings.setWorkerThread(current, true);
                settings.getEditorView().setDocumentFull(null, false, true, true);
            }
        }
    }

    
    /**
     * Reverses one change over firstIndex..firstIndex+length. One tag inserts a CmdDiff node flag
     * with the format at firstIndex; a del element has its range removed through applyRange. Other
     * elements are handled by their rodiff: keys, checked in this order: delete, insert,
     * new-container, attributes. Afterwards any change that still resolves is removed, and for
     * marker changes the element name is reset and the view refreshed.
     */
    private void undoDiff(HtmlElement node, int firstIndex, int length)
    {
        String type = node.getTagName();
        
        int old = getDocument().getSettings().getModel().getFlags();

        boolean isChange = false;
        
        if (type.equals(""))
        { 
            TextStyle textStyle = getDocument().getSettings().getEditor().getCellFormat(firstIndex);
            getDocument().getSettings().getEditor().insertNodeFlag("CmdDiff", false, textStyle);
        }
        else if (type.equals("del"))
        { 
            getDocument().getSettings().getModel().setAnchor(firstIndex);
            applyRange(firstIndex, length, node, false);
        }
        else
        {
            // Joins every rodiff: key as "key," so that indexOf can test for marker names.
            StringBuffer buffer = new StringBuffer();
            for(Object o : node.getAttributes().getMap().keySet())
            { 
                String attrStr = o.toString();
                if(attrStr.startsWith("rodiff:"))
                { buffer.append(attrStr+",");}
            }
            // Delete-marked elements go through undoCells; insert-marked ones only lose the insert
            // marker.
            if(buffer.indexOf("rodiff:delete")>=0)
            { undoCells(node, old, firstIndex, length);}
            else if(buffer.indexOf("rodiff:insert")>=0)
            {  
                markChange(node, "rodiff:insert", old, firstIndex, length, false);
                isChange = true;
            }
            else if(buffer.indexOf("rodiff:new-container")>=0)
            { 
                // A new-container value of true only loses the marker; any other value is
                // rewrapped by redoCells.
                if(node.getAttributes().getProperty("rodiff:new-container").equalsIgnoreCase("true"))
                { markChange(node, "rodiff:new-container", old, firstIndex, length, false);} 
                else
                { redoCells(node, old, firstIndex, length);}

                isChange = true;
            }
            else if(((null != "rodiff:new-attributes") && (buffer.indexOf("rodiff:new-attributes") >= 0))
                || ((null != "rodiff:old-attributes") && (buffer.indexOf("rodiff:old-attributes") >= 0)))  
            { 
                // dir false strips the marker attributes without re-applying recorded values.
                restoreAttributes(node, firstIndex, length, false);
                isChange = true;
            }
        }
        
        if(null!=resolveDiff(node, true))
        { removeDiff(node);}
        
        if (isChange)
        { 
            getDocument().getSettings().getEditor().setElementName(node, (String) null);
            getDocument().getSettings().getEditor().refreshView();
        }
    }
    
    
    /**
     * Mirrors undoDiff with the tag cases swapped. Insert-marked elements go through undoCells and
     * delete-marked ones lose their marker; new-container true now calls redoCells. Attribute
     * changes are re-applied with dir true.
     */
    private void redoDiff(HtmlElement node, int firstIndex, int length)
    {
        String type = node.getTagName();
        
        int old = getDocument().getSettings().getModel().getFlags();

        boolean isChange = false;
        
        if (type.equals(""))
        { 
            getDocument().getSettings().getModel().setAnchor(firstIndex);
            applyRange(firstIndex, length, node, false);
        }
        else if (type.equals("del"))
        { 
            TextStyle textStyle = getDocument().getSettings().getEditor().getCellFormat(firstIndex);
            getDocument().getSettings().getEditor().insertNodeFlag("CmdDiff", false, textStyle);
        }
        else
        {
            StringBuffer buffer = new StringBuffer();
            for(Object o : node.getAttributes().getMap().keySet())
            { 
                String attrStr = o.toString();

                if(attrStr.startsWith("rodiff:"))
                { buffer.append(attrStr+",");}
            }
            if(buffer.indexOf("rodiff:insert")>=0)
            { undoCells(node, old, firstIndex, length);}
            else if(buffer.indexOf("rodiff:delete")>=0)
            { 
                markChange(node, "rodiff:delete", old, firstIndex, length, false);
                isChange = true;
            }
            else if(buffer.indexOf("rodiff:new-container")>=0)
            { 
                if(node.getAttributes().getProperty("rodiff:new-container").equalsIgnoreCase("true"))
                { redoCells(node, old, firstIndex, length);}  
                else
                { markChange(node, "rodiff:new-container", old, firstIndex, length, false);}

                isChange = true;
            }
            else if(((null != "rodiff:new-attributes") && (buffer.indexOf("rodiff:new-attributes") >= 0))
                || ((null != "rodiff:old-attributes") && (buffer.indexOf("rodiff:old-attributes") >= 0)))  
            { 
                restoreAttributes(node, firstIndex, length, true);
                isChange = true;
            }
        }
        
        if(null!=resolveDiff(node, true))
        { removeDiff(node);}

        if (isChange)
        {
            getDocument().getSettings().getEditor().setElementName(node, (String) null);
            getDocument().getSettings().getEditor().refreshView();
        }   
    }
    
    
    /**
     * Drains removedDiffs from its smallest key and normalizes each entry. Removal uses the
     * entry's own sort key, so the loop relies on that key equalling the one it was stored under.
     */
    private void clearPending()
    {
        while(!removedDiffs.isEmpty())
        {
            DiffEntry diffEntry = (DiffEntry) removedDiffs.get(removedDiffs.firstKey());
            diffEntry.normalize();
            removedDiffs.remove(diffEntry.getSortKey());
        }
    }
    
    /**
     * Applies entries from the smallest key. Each applyNode removes its entry through
     * removeChange, which is what lets the loop end.
     */
    public void applyPending()
    {
        while(!structuralDiffs.isEmpty())
        { applyNode((DiffEntry) structuralDiffs.get(structuralDiffs.firstKey()));}
    }


    /**
     * Applies against the document, then removes the entry without accept or reject; if it is
     * still applicable, it moves to removedDiffs.
     */
    public void applyNode(DiffEntry diffEntry)
    {
        diffEntry.apply(getDocument());
        removeChange(diffEntry.getSortKey(), false, false);
    }

    /**
     * Reverts entries from the smallest key; each revertNode removes its entry, so the loop ends.
     */
    public void revertPending()
    {
        while(!structuralDiffs.isEmpty())
        { revertNode((DiffEntry) structuralDiffs.get(structuralDiffs.firstKey()));}
    }

    
    public void revertNode(DiffEntry diffEntry)
    {
        diffEntry.revert(getDocument());
        removeChange(diffEntry.getSortKey(), false, false);
    }

    
    /**
     * Removes the entry under comparable. accept applies it and reject reverts it, both with a
     * null document, and accept wins when both are set. An entry that is still applicable is kept
     * in removedDiffs for clearPending.
     */
    public void removeChange(Comparable comparable, boolean accept, boolean reject)
    {
        DiffEntry diffEntry = null;
        
        if (null != (diffEntry = (DiffEntry) structuralDiffs.remove(comparable))) 
        {
            if(accept)
            { diffEntry.apply(null);}
            else if(reject)
            { diffEntry.revert(null);}

            if(diffEntry.isApplicable())
            { removedDiffs.put(comparable, diffEntry);}
        }
    }
    
    
    /**
     * For one tag, a CmdDiff node flag is inserted; anything else has its range removed through
     * applyRange. Exceptions are printed and swallowed, so the caller carries on with its
     * resolveDiff check.
     */
    private void undoCells(HtmlElement node, int old, int firstIndex, int length)
    {
        String type = node.getTagName();
        DocumentEditor editor = getDocument().getSettings().getEditor();

        try
        {
            if (type.equals(""))
            { editor.insertNodeFlag("CmdDiff", false, editor.getCellFormat(firstIndex));}
            else
            {
                getDocument().getSettings().getModel().setAnchor(firstIndex);
                applyRange(firstIndex, length, node, false);
            }
        }
        catch(Exception e)
        { e.printStackTrace();}
    }

    /**
     * Embedded tags are deleted as one position. Non-styled elements are wrapped over the range,
     * and a command labelled URRMTAG is merged into the undo history. Styled elements have the
     * block format at firstIndex set to the none style.
     */
    private void redoCells(HtmlElement node, int old, int firstIndex, int length)
    {
        if (node.isEmbeddedTag())
        { getDocument().getSettings().getEditor().deleteRange(firstIndex, 1, true);}  
        else if (!(node instanceof StyledElement))
        {
            Selectable command = EditOps.createCommand(3, 1, getDocument().getSettings(), firstIndex, length, null);
            
            DocumentUtils.wrapRangeInNode(node, firstIndex, length, getDocument(), getDocument().getSettings());
            
            if (command != null)
            {   
                command.setData((Object) null);
                command.setLabel("URRMTAG");
                getDocument().getSettings().getUndoHistory().withMerge().add(command);
            }
        }
        else 
        { getDocument().getSettings().getEditor().applyBlockFormat(firstIndex, 0, HtmlTokens.BlockStyle.noneStyle, null);}
    }
    
    
    private void markChange(HtmlElement target, String diffCode, int tag, int firstIndex, int length, boolean bodyDiff)
    {        
        // The undo command is recorded before any attribute is removed.
        getDocument().getSettings().getUndoHistory().withMerge().add(EditOps.createCommand(19, 1, getDocument().getSettings(), firstIndex, length, target));
        
        // A named marker removes just that attribute; a null code strips every rodiff: attribute,
        // using the iterator's remove so the map can change during the walk.
        if (null != diffCode)
        { target.getAttributes().remove(diffCode);}
        else
        { 
            Map nodeMap;

            if (!(nodeMap = target.getAttributes().getMap()).isEmpty())
            {
                for(Iterator i=nodeMap.keySet().iterator(); i.hasNext(); )
                { 
                    if(i.next().toString().startsWith("rodiff:"))
                    { i.remove();} 
                }
            }
        }
        
        clearAttributes(target.getAttributes());
    }
    

    /**
     * Removes the index and group bookkeeping. putDiff assigns a fresh rodiff:index when the
     * element is registered again.
     */
    public static final void clearAttributes(AttributeSet set)
    {
        set.remove("");
        set.remove("rodiff:index");
        set.remove("rodiff:group");
    }

    
    /**
     * Applies or discards recorded attribute changes. For span changes inside a table, a
     * cell-properties command covering the whole table is recorded instead of an element command.
     * With dir true, new-attributes are applied forward and old-attributes in reverse. Then marker
     * attributes and bookkeeping are removed, img elements are flagged modified, and if colspan or
     * rowspan is present the grid's spans are rebuilt.
     */
    private void restoreAttributes(HtmlElement target, int firstIndex, int length, boolean dir)
    {
        Selectable command = null;
        TableGrid data = null;

        tableLookup:
        {
            String temp;

            if((("".equals(temp = target.getTagName())) || ("".equals(temp)))
                && ((RodiffUtils.hasSpanAttribute(target.getAttributes().getProperty("rodiff:new-attributes"))) 
                    || RodiffUtils.hasSpanAttribute(target.getAttributes().getProperty("rodiff:old-attributes"))))
            {
                HtmlElement cursor = target;

                // find the enclosing table
                do
                {
                    if(null == (cursor = (HtmlElement) cursor.getParent()))
                    { break tableLookup;}
                }
                while(!"table".equals(cursor.getTagName()));

                // If the table cannot be resolved, the exception is swallowed and the element
                // command below is used instead.
                try
                {
                    data = (TableGrid) getDocument().resolveRangeOwner(cursor, null, null, null);
                    
                    int firstIndex1 = data.getTopOffset();
                    
                    command = EditOps.createCommand(10, EditOps.TableEditCommand.CELL_PROPERTIES, getDocument().getSettings(), firstIndex1, data.getBottomOffset() - firstIndex1, null);
                }
                catch(Exception e)
                { }
            }
        }
        
        getDocument().getSettings().getUndoHistory().withMerge().add((null != command) 
            ? command 
            : EditOps.createCommand(19, 1, getDocument().getSettings(), firstIndex, length, target));

        if(dir)
        {
            String temp;

            if(null!=(temp = target.getAttributes().getProperty("rodiff:new-attributes")))
            { RodiffUtils.updateAttributeMap(temp, target.getAttributes().getMap(), false);}
            
            if(null!=(temp = target.getAttributes().getProperty("rodiff:old-attributes")))
            { RodiffUtils.updateAttributeMap(temp, target.getAttributes().getMap(), true);}
        }
        
        boolean updateNeeded = false;
        
        ArrayList removing = null;
        
        // Collects the keys that mention either marker name, keeping the part before any '='.
        // Removal happens after the loop so the key set is not changed during iteration. The walk
        // also notes whether colspan or rowspan is present.
        for(Object o : target.getAttributes().getMap().keySet()) 
        {
            String temp = o.toString();

            if((temp.indexOf("rodiff:new-attributes") < 0) 
                && (temp.indexOf("rodiff:old-attributes") < 0))
            {
                if(!updateNeeded)
                { updateNeeded = temp.equals("colspan") || temp.equals("rowspan");}

                continue;
            }

            if(null==removing)
            { removing = new ArrayList();}

            removing.add(temp.split("=")[0]);
        }

        if(null!=removing)
        { 
            for(Iterator i = removing.iterator();  i.hasNext(); )
            { target.getAttributes().remove(i.next());}
        }

        clearAttributes(target.getAttributes());

        if (target.getTagName().equals("img"))
        { target.setAttributesModified(true);} 
        
        if(null!=command)
        { command.setData((Object) null);}
        
        // Spans are rebuilt only when a grid was resolved and a span attribute is present.
        if((updateNeeded) && (null != data))
        {
            data.removeSpanned();
            data.fillSpans();
        }
    }
    
    
    /**
     * A null factory is replaced by one that does not validate, leaves entity references
     * unexpanded, is namespace aware, and turns off external general entities, external parameter
     * entities and external DTD loading. A supplied factory is used as given. setFeature throws
     * ParserConfigurationException for an unsupported feature.
     */
    public static DocumentBuilder createBuilder(DocumentBuilderFactory xmlFactory) 
        throws ParserConfigurationException
    {
        if(null==xmlFactory)
        {
            xmlFactory = DocumentBuilderFactory.newInstance();
            xmlFactory.setValidating(false);
            xmlFactory.setExpandEntityReferences(false);
            xmlFactory.setNamespaceAware(true);
            xmlFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        
        return xmlFactory.newDocumentBuilder();
    }
    
    
    /**
     * Merges adjacent del elements, applies the second pattern, and parses the result from memory.
     * systemId, when given, is the base for resolving relative references.
     */
    public static Document parseXml(String source, String systemId, DocumentBuilder builder) 
        throws SAXException, IOException
    {
        source = delPattern.matcher(source).replaceAll("");
        source = emptyPattern.matcher(source).replaceAll("");

        InputSource input = new InputSource(new StringReader(source));

        if(null!=systemId)
        { input.setSystemId(systemId);}

        return builder.parse(input);
    }
    
    
    /**
     * Uses an identity transformer with XML output. A doctype's system id is preferred, and its
     * public id is used only when there is no system id. Returns the writer's live buffer.
     */
    public static StringBuffer serializeXml(Document target)
        throws TransformerException
    {
        StringWriter writer = new StringWriter();
        
        DOMSource source = new DOMSource(target);
        StreamResult cursor = new StreamResult(writer);
        
        Transformer serializer = TransformerFactory.newInstance().newTransformer();

        serializer.setOutputProperty("method", "xml");
        
        DocumentType docType = target.getDoctype();
        
        if(null!=docType)
        {
            String value = null;
            
            if(null!=(value=docType.getSystemId()))
            { serializer.setOutputProperty("doctype-system", value);}
            else if(null!=(value=docType.getPublicId()))
            { serializer.setOutputProperty("doctype-public", value);}
        }
        
        serializer.transform(source, cursor);
        
        return writer.getBuffer();
    }
    
    
    /**
     * Members of one change group, keyed weakly by element. put and remove keep each change's
     * index field pointing at the group that currently holds it.
     */
    public static class DiffGroup extends WeakHashMap
    {
        /**
         * Shared group number that isCurrent and nearest compare member indices against.
         */
        public final long position;
        
        /**
         * Member that stands for the group in the ordered maps; nearest re-picks it when it goes
         * stale.
         */
        public TrackedChange current;
        

        @Override
        public void clear()
        {
            // Clears every member's back-reference before emptying, so no change keeps pointing at
            // an empty group.
            if(!isEmpty())
            {
                for(Iterator i = entrySet().iterator(); i.hasNext(); )
                { ((TrackedChange) ((Map.Entry) i.next()).getValue()).index = null;}
            }
            
            super.clear();
        }
        
        @Override
        public Object remove(Object o)
        {
            Object removed = super.remove(o);
            
            if(null!=removed)
            {
                ((TrackedChange) removed).index = null;
                
                // Removing the representative leaves current null until nearest picks another.
                if(current == removed)
                { current = null;}
            }
            
            return removed;
        }

        @Override
        public Object put(Object o, Object o1)
        {
            ((TrackedChange) o1).index = this;

            return super.put(o, o1);
        }


        /**
         * Starts the group with object as its first member and representative.
         */
        private DiffGroup(long position, TrackedChange object)
        {
            this.position = position;

            HtmlElement cursor = object.getCursor();
            
            current = object;
            
            put(cursor, object);
        }
        

        /**
         * The group number comes from rodiff:group, falling back to rodiff:index. The result is
         * null when the change has no cursor or neither number is non-negative.
         */
        public static DiffGroup forDiff(TrackedChange diff)
        {
            DiffGroup entry = null;
            HtmlElement cursor;
            
            long index;
            
            if((null != diff) 
                && (null != (cursor = diff.getCursor()))
                && ((0 <= (index = RodiffUtils.getGroup(cursor)))
                    || (0 <= (index = RodiffUtils.getIndex(cursor)))))
            { entry = new DiffGroup(index, diff);}
            
            return entry;
        }
        
        
        // returns the member that represents the group, pruning detached members
        public TrackedChange nearest(DiffTracker tracker)
        {
            Map.Entry e;
            TrackedChange object;

            HtmlElement cursor;
            HtmlElement root = tracker.getRoot();

            // The current member stays while it has a cursor that is attached and carries a
            // non-negative index. Attachment is tested against the root, or by a parent when there
            // is no root.
            if((null == current)
                || (null == (cursor = current.getCursor()))
                || ((null == root)
                    ? null == cursor.getParent()
                    : !cursor.contains((TreeNode2) root))
                || (0 > RodiffUtils.getIndex(cursor)))
            {
                current = null;
                
                if(!isEmpty())
                {
                    ArrayList invalid = new ArrayList(size());
                    
                    long value;
                    
                    long smallest = Long.MAX_VALUE;
                    
                    // Picks the member whose index equals position, or else the one with the
                    // lowest index. Example: position 4 with members at 6 and 9 picks 6. Invalid
                    // members are removed after the loop so the iteration is not disturbed.
                    for(Iterator i = entrySet().iterator(); i.hasNext(); )
                    {
                        cursor = (HtmlElement) (e = (Map.Entry) i.next()).getKey();
                        object = (TrackedChange) e.getValue();
                        
                        if((null == cursor)
                            || (null == object))
                        { i.remove();}
                        else if((null == object.getCursor()) 
                            || ((null == root)
                                ? null == cursor.getParent()
                                : !cursor.contains((TreeNode2) root))
                            || (0 > (value = RodiffUtils.getIndex(cursor))))
                        { invalid.add(cursor);}
                        else if(this.position == value)
                        { 
                            current = object;
                            break;
                        }
                        else if (smallest > value)
                        {
                            smallest = value;
                            current = object;
                        }
                    }
                    
                    int i = invalid.size();
                    
                    // Removes from the end backward, so each remove(i) takes the last element.
                    while (0 < i--)
                    { tracker.removeDiff((HtmlElement) invalid.remove(i));}
                    
                    // Non-lazy queueing adds the new representative only if it is not already in
                    // an ordered map.
                    if(null!=current)
                    { tracker.queueDiff(current.getCursor(), current, false);}
                }
            }
            
            return current;
        }
    }
    

    /**
     * Maps Long group numbers to weak references to either a single TrackedChange or a DiffGroup.
     * Collected referents come back through queue, and purge drops their entries.
     */
    private class DiffCache
    {
        private final Map entries = new HashMap(); 
        /**
         * countdown spaces out unforced purges; capacity only grows, doubling to cover the entry
         * count.
         */
        private int countdown, capacity=256;

        private boolean clean = true;
        
        private ReferenceQueue queue = new ReferenceQueue();

        // drops entries whose referents were collected; unless forced only every few calls
        private void purge(boolean active)
        {
            // An unforced purge runs only once countdown drops below zero. The next countdown is
            // capacity / 16, after doubling capacity until it covers the entry count. Example: 300
            // entries with capacity 256 double it to 512, so the next 32 calls skip purging.
            if(!active)
            {
                if(0 <= --countdown)
                { return;}

                countdown = entries.size();
                
                while(capacity < countdown)
                { capacity <<=1;}
                
                countdown = capacity >> 4;
            }
 
            // With no entries, the purge just resets through clear.
            if(!entries.isEmpty())
            {
                int count = 0, invalid = 0;
                
                CacheRef current;
                
                Comparable id;
                
                while (null != (current = (CacheRef) queue.poll()))
                {
                    // The entry is dropped only if it still holds this very reference; a newer
                    // reference stored under the same key is kept.
                    if (current == entries.get((id = current.getKey())))
                    {
                        entries.remove(id);
                        ++invalid;
                    }
                    
                    ++count;
                }
            }
            else 
            { clear();}
        }
        
        
        
        /**
         * The queue is replaced only if a reference was ever created for it, so references
         * enqueued later reach the old queue and not the new one.
         */
        public void clear()
        { 
            entries.clear();
            
            if(!clean)
            { 
                queue = new ReferenceQueue();
                clean = true;
            }
        }
        
        private CacheRef newRef(Comparable id, Object entry)
        {
            clean = false;
            return new CacheRef(id, entry, queue);
        }
        
        /**
         * A grouped change is current when its group's position equals the node's group number (or
         * index). An ungrouped change is current when the cache holds it under that number. A
         * stale change is removed from the tracker as a side effect.
         */
        public boolean isCurrent(TrackedChange diff, HtmlElement node)
        {
            long index = RodiffUtils.getGroup(node); 
            index = (0 <= index) ? index : RodiffUtils.getIndex(node);
            boolean current;
            
            DiffGroup entry = diff.index;
            
            if(null!=entry)
            { current = (index == entry.position);}
            else
            {
                CacheRef ref = (CacheRef) entries.get(new Long(index));
                current = ((null!=ref) && (ref.get() == diff));
            }
            
            if(!current)
            { removeDiff(node);}
            
            return current;
        }
        

        /**
         * After removeCursor takes node out of the change's group, the group picks a new
         * representative, and a group left without one loses its cache entry. Without a group, the
         * entry under node's number is removed when it is this change or a group with no
         * representative; a collected entry triggers a forced purge.
         */
        public TrackedChange lookupOrRemove(TrackedChange diff, HtmlElement node)
        {
            DiffGroup entry;
            TrackedChange current = null;
        
            if(null==(entry = diff.removeCursor(node)))
            {
                long index;

                if((null != node) 
                    && (!entries.isEmpty())
                    && ((0 <= (index = RodiffUtils.getGroup(node))) 
                        || (0 <= (index = RodiffUtils.getIndex(node)))))
                {
                    Long entryId = new Long(index);
                    
                    CacheRef ref = (CacheRef) entries.get(entryId);
                    
                    if(null!=ref)
                    {
                        Object value = ref.get();
                        
                        if(null==value)
                        {
                            purge(true);
                        }
                        else if (value == diff)
                        {
                            entries.remove(entryId);
                        }
                        else if((value instanceof DiffGroup)
                            && (null == ((DiffGroup) value).nearest(DiffTracker.this)))
                        { entries.remove(entryId);}
                    }
                }
            }
            else 
            {
                if(null == (current = entry.nearest(DiffTracker.this)))
                { entries.remove(new Long(entry.position));}
            }
            
            return current;
        }
        
        
        /**
         * Records diff under index and returns true when diff becomes that number's entry, which
         * tells putDiff to queue it. A negative index is not registered. A second change with a
         * different element under the same number turns the slot into a DiffGroup when the
         * existing change's own group number matches. Otherwise diff takes the slot, and the
         * displaced change is re-registered under its group number or removed.
         */
        public boolean register(long index, TrackedChange diff)
        {             
            if(0 > index)
            { return false;}
            
            boolean pending;

            TrackedChange dc;
            DiffGroup entry;

            Long token = new Long(index);

            purge(false);
            
            Object current = entries.get(token);

            if(null!=current)
            {
                current = ((CacheRef) current).get();
                
                // A change already held by a different group is first taken out of it.
                if((null!=(entry = diff.index)) 
                    && (entry!=current))
                { 
                    lookupOrRemove(diff, diff.getCursor());
                }
            }
            
            if(pending=(null==current)) 
            { entries.put(token, newRef(token, diff));}
            else
            {
                if(current instanceof DiffGroup)
                { ((DiffGroup) current).put(diff.getCursor(), diff);}
                else 
                {
                    HtmlElement node;
                    HtmlElement cursor;
                    
                    if((node=diff.getCursor()) != (cursor = (dc = (TrackedChange) current).getCursor()))
                    { 
                        entry = DiffGroup.forDiff(dc);
                        
                        if((null != entry) && (index == entry.position))
                        {
                            entries.put(token, newRef(token, entry));
                            entry.put(node, diff);
                        }
                        else
                        {
                            pending = true;
                            entries.put(token, newRef(token, diff));
                            
                            if(null!=entry)
                            {
                                entry.remove(cursor);
                                
                                register(entry.position, dc);
                            }
                            else
                            { removeDiff(cursor);}
                        }
                    }
                }
            }
            
            return pending;
        }
    }
    
    
    /**
     * Weak reference that remembers its map key, so purge can find the entry after the referent is
     * collected.
     */
    private static class CacheRef extends WeakReference
    {
        private Comparable key;

        public CacheRef(Comparable id, Object value, ReferenceQueue queue)
        {
            super(value, queue);
            this.key = id;
        }

        public Comparable getKey()
        { return this.key;}
    }
    
    /**
     * Label texts for insert, delete and change, filled by loadLabels.
     */
    private class DiffLabels
    { String insertLabel, deleteLabel, changeLabel;}
    
}
