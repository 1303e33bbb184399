/*
 * Builds undoable edit records for a structured HTML text buffer, plus the range arithmetic they
 * rely on. createOperation picks one of the nested operation classes by a numeric kind and passes
 * the sub-kind on as its op. Each constructor takes the buffer from the editor and widens the
 * requested range with the static helpers: clampToLines for tables, snapStart, snapRange and
 * findSelectionBounds for element edges, and expandToMarkers for marker lines. It then snapshots
 * that span into cachedText, or saves attribute tables for the attribute kinds. For the text
 * kinds, apply swaps the current span for the snapshot and keeps what it replaced in data on its
 * first call, and undo swaps data back; each intermediate Segment goes to the editor component
 * through applySegment before the next buffer change, so undo of these kinds needs apply to have
 * run first.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorOptions;
import com.dallator.eop.editor.LinkLabels;
import com.dallator.eop.editor.document.style.DeclarationBlock;
import com.dallator.eop.editor.document.style.StyleSheet;
import com.dallator.eop.editor.document.html.BlockElement;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.ElementList;
import com.dallator.eop.editor.util.HtmlRenderUtil;

import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class SpanOperations
{
    /**
     * Shared instance; createOperation, snapRange and getSnappedRange are static and are reached
     * without it.
     */
    public static SpanOperations instance = new SpanOperations();

    /**
     * Line-based replace edit: the constructor widens the given span to whole lines and caches it,
     * apply puts that cache back over the same lines, and undo puts back what apply found there.
     */
    public static class SpanEdit extends AbstractElement
    {

        /**
         * op is kept in startOffset; startOff and oneDepth only choose the lines, and the stored
         * start and length come from those lines, not from the arguments.
         */
        public SpanEdit(int op, EditorOptions oneOptions, int startOff, int oneDepth, Object data)
        {
            startOffset = op;
            editor = oneOptions;
            userData = data;
            view = editor.getBuffer();
            // widen the range to whole lines
            LineEntry lines[] = view.getLines(startOff, oneDepth);
            endOffset = lines[0].getStart();
            // For a first line starting at 10 and a last line ending at 25, the stored length is
            // 25 - 10 - 1 = 14.
            depth = lines[lines.length - 1].getEnd() - endOffset - 1;
            // Snapshot taken at construction time, so whatever the lines hold when the edit is
            // built is what every apply restores.
            cachedText = view.copy(new Point(endOffset, depth));
        }

        public Segment apply()
        {
            Segment resultSegment = null;
            try
            {
                // Only the first apply records the current lines, so after any number of apply and
                // undo cycles undo still restores the text that was there before the first apply.
                if(data == null)
                    data = view.copy(new Point(endOffset, depth));
                resultSegment = view.removeRange(endOffset, depth);
                // The removal segment is pushed to the component before the insert, so the view
                // drops the old lines before the new ones arrive; the segment from the insert is
                // the one returned.
                editor.getComponent().applySegment(resultSegment, true, true, false);
                resultSegment = view.insert(endOffset, (TextRun)cachedText);
            }
            catch(Exception exception) { }
            // Any exception ends the sequence silently, and the segment from the last finished
            // step, or null, is returned.
            return resultSegment;
        }

        public Segment undo()
        {
            Segment resultSegment = null;
            try
            {
                // Removes the same line span as apply and inserts the text apply captured; data is
                // set only by apply, so undo expects apply to have run first.
                resultSegment = view.removeRange(endOffset, depth);
                editor.getComponent().applySegment(resultSegment, true, true, false);
                resultSegment = view.insert(endOffset, (TextRun)data);
            }
            catch(Exception exception) { }
            return resultSegment;
        }
    }

    /**
     * Image edit with two kinds: RANGE (1) removes a span around a marker pair and reinserts the
     * span cached at construction, and IMAGE (2) replaces the image at endOffset with one built
     * from an attribute table. Undo rebuilds the image from the attributes saved on the first
     * apply.
     */
    public static class ImageOp extends AbstractElement
    {

        /**
         * Moves the image position; the argument must be an Integer or the cast throws.
         */
        public void setValue(Object oneValue)
        {
            endOffset = ((Integer)oneValue).intValue();
        }

        public Segment apply()
        {
            Segment segment = null;
            // The cast runs before the try, so for either kind the node at endOffset must be an
            // ImageNode; a failed cast propagates to the caller.
            ImageNode image = (ImageNode)view.nodeAt(endOffset);
            // Saved only on the first apply, so undo restores the attributes the image had before
            // any change, even after repeated apply and undo.
            if(savedAttributes == null)
            {
                Enumeration enumeration = image.names();
                savedAttributes = new Hashtable();
                do
                {
                    if(!enumeration.hasMoreElements())
                        break;
                    String key = (String)enumeration.nextElement();
                    savedAttributes.put(key, image.get(key));
                } while(true);
            }
            try
            {
                // startOffset holds the op given to the constructor: 1 is RANGE and 2 is IMAGE;
                // any other value changes nothing and returns null.
                switch(startOffset)
                {
                case 1: // '\001'
                    // The flags come from the first marker node the constructor found in the span:
                    // outside means the marker pair reaches past the span, and beforeEnd means
                    // that node sat before the pair's far end.
                    if(outside)
                    {
                        if(beforeEnd)
                        {
                            if(depth == 1)
                            {
                                // lengthDelta was the cached length minus getLimit at
                                // construction, so adding the current limit gives that length plus
                                // any growth since: with 20 cached, a limit of 100 then and 103
                                // now, 23 positions are removed.
                                segment = view.removeRange(rangeStart, lengthDelta + view.getLimit());
                            } else
                            if(atFirst)
                            {
                                // The length counts the part of the pair past the span,
                                // inclusively, but removal starts at rangeStart: rangeEnd 30,
                                // endOffset 20 and depth 5 give 30 - 25 + 1 = 6.
                                segment = view.removeRange(rangeStart, (rangeEnd - (endOffset + depth)) + 1);
                            } else
                            if(atLast)
                            {
                                // rangeStart is moved to endOffset so the reinsertion below lands
                                // where this removal began.
                                rangeStart = endOffset;
                                segment = view.removeRange(endOffset, (rangeEnd - (endOffset + depth)) + 1);
                            } else
                            {
                                rangeStart = endOffset;
                                segment = view.removeRange(endOffset, (rangeEnd - endOffset - depth) + 1);
                            }
                        } else
                        if(!beforeEnd)
                            if(depth == 1)
                            {
                                // With a one-position span the removal stops one short of
                                // rangeEnd: rangeStart 12 and rangeEnd 18 remove 5.
                                segment = view.removeRange(rangeStart, (rangeEnd - rangeStart) - 1);
                            } else
                            {
                                // depth is overwritten with the distance from the pair's start to
                                // the span, minus 2, and keeps that value, so the depth test below
                                // and undo's removal use it; endOffset 20 and rangeStart 12 give
                                // 6.
                                depth = (endOffset - rangeStart) - 2;
                                segment = view.removeRange(rangeStart, depth);
                            }
                    } else
                    if(endsWithNewline)
                    {
                        // Here the constructor set rangeStart and rangeEnd to the first marker
                        // pair between the span's lines; the removed length is that pair's extent
                        // plus one, minus depth.
                        segment = view.removeRange(rangeStart, (rangeEnd - rangeStart) - depth + 1);
                    } else
                    {
                        // Otherwise the cached span began at endOffset, so removal starts there
                        // with the growth-adjusted cached length; with depth 0 nothing was cached
                        // and the length is just the change in getLimit since construction.
                        rangeStart = endOffset;
                        segment = view.removeRange(endOffset, lengthDelta + view.getLimit());
                    }
                    // Reinsertion happens only for a positive depth; a zero-depth RANGE edit only
                    // removes.
                    if(depth > 0)
                    {
                        editor.getComponent().applySegment(segment, true, true, false);
                        segment = view.insert(rangeStart, (TextRun)cachedText);
                    }
                    break;

                case 2: // '\002'
                {
                    // The image occupies one position, and it is removed and rebuilt rather than
                    // edited in place.
                    segment = view.removeRange(endOffset, 1);
                    editor.getComponent().applySegment(segment, true, true, false);
                    Hashtable hashtable = (Hashtable)userData;
                    // Defaults used when an attribute is absent or fails to parse: -1 for width
                    // and height, 0 for border.
                    int width = -1;
                    int height = -1;
                    int border = 0;
                    if(hashtable.get("width") != null)
                        try
                        {
                            width = HtmlRenderUtil.parseLength((String)hashtable.get("width"));
                        }
                        catch(Exception exception1)
                        {
                            width = -1;
                        }
                    if(hashtable.get("height") != null)
                        try
                        {
                            height = HtmlRenderUtil.parseLength((String)hashtable.get("height"));
                        }
                        catch(Exception exception2)
                        {
                            height = -1;
                        }
                    if(hashtable.get("border") != null)
                        try
                        {
                            border = HtmlRenderUtil.parseLength((String)hashtable.get("border"));
                        }
                        catch(Exception exception3)
                        {
                            border = 0;
                        }
                    // src and alt are passed as stored, and a missing key passes null; the new
                    // node then receives the whole table, so attributes beyond the five read here
                    // are kept too.
                    segment = view.insertImage(endOffset, (String)hashtable.get("src"), width, height, (String)hashtable.get("alt"), border);
                    ((ImageNode)view.nodeAt(endOffset)).setAll((Hashtable)userData);
                    break;
                }

                default:
                    break;
                }
            }
            catch(Exception exception) { }
            return segment;
        }

        public Segment undo()
        {
            Segment segment = null;
            try
            {
                // RANGE removes nothing first and IMAGE removes the current image; both then go on
                // to the shared rebuild below, while any other kind returns null at once.
                switch(startOffset)
                {
                case 1: // '\001'
                    break;

                case 2: // '\002'
                    segment = view.removeRange(endOffset, 1);
                    editor.getComponent().applySegment(segment, true, true, false);
                    break;

                default:
                    return segment;
                }
                // Removes the span starting at endOffset, using depth as it stands after apply,
                // which RANGE apply may have rewritten.
                if(depth > 0)
                {
                    segment = editor.getBuffer().removeRange(endOffset, depth);
                    editor.getComponent().applySegment(segment, true, true, false);
                }
                int width = -1;
                int height = -1;
                int border = 0;
                String alt = "";
                // Blank or missing values keep the defaults, and parseLengthOr supplies the same
                // defaults when parsing fails.
                if(savedAttributes.get("width") != null && !((String)savedAttributes.get("width")).trim().equals(""))
                    width = SpanOperations.parseLengthOr((String)savedAttributes.get("width"), -1);
                if(savedAttributes.get("height") != null && !((String)savedAttributes.get("height")).trim().equals(""))
                    height = SpanOperations.parseLengthOr((String)savedAttributes.get("height"), -1);
                if(savedAttributes.get("border") != null && !((String)savedAttributes.get("border")).trim().equals(""))
                    border = SpanOperations.parseLengthOr((String)savedAttributes.get("border"), 0);
                if(savedAttributes.get("alt") != null && !((String)savedAttributes.get("alt")).trim().equals(""))
                    alt = (String)savedAttributes.get("alt");
                // Rebuilds the image from savedAttributes, which only apply fills, so undo needs a
                // prior apply; unlike in apply, failures here are printed.
                segment = view.insertImage(endOffset, (String)savedAttributes.get("src"), width, height, alt, border);
                ((ImageNode)view.nodeAt(endOffset)).setAll(savedAttributes);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return segment;
        }

        /**
         * Dropping savedAttributes makes the next apply take a fresh attribute snapshot.
         */
        public void clear()
        {
            savedAttributes = null;
            userData = null;
        }

        /**
         * For a positive depth, scans the span for the first CharNode and records its marker pair
         * and where that pair sits relative to the span. It then caches either the pair's extent
         * or the span itself, and notes the cached length against the current limit.
         */
        ImageOp(int i, EditorOptions oneOptions, int j, int k, Object obj)
        {
            // Holds the node found in the span and its partner.
            markers = new CharNode[2];
            savedAttributes = null;
            startOffset = i;
            editor = oneOptions;
            endOffset = j;
            depth = k;
            userData = obj;
            view = editor.getBuffer();
            if(depth > 0)
            {
                endsWithNewline = false;
                atFirst = false;
                atLast = false;
                beforeEnd = false;
                outside = false;
                int pos = endOffset;
                // Scans from endOffset to just before endOffset + depth and stops at the first
                // CharNode; a span with no CharNode leaves every flag false.
                do
                {
                    if(pos >= endOffset + depth)
                        break;
                    // Checked before the CharNode test, so a newline at the span's last position
                    // is noticed when the scan reaches it without having found a marker.
                    if(pos == (endOffset + depth) - 1 && view.charAt(pos) == '\n')
                        endsWithNewline = true;
                    if(!(view.nodeAt(pos) instanceof CharNode))
                    {
                        pos++;
                        continue;
                    }
                    markers[0] = (CharNode)view.nodeAt(pos);
                    markers[1] = markers[0].getPartner();
                    // The pair is ordered by position, so rangeStart is the smaller offset;
                    // snapRange then widens the pair when it returns a point.
                    rangeStart = Math.min(view.positionOf(markers[0]), view.positionOf(markers[1]));
                    rangeEnd = Math.max(view.positionOf(markers[0]), view.positionOf(markers[1]));
                    Point point1 = SpanOperations.snapRange(new Point(rangeStart, rangeEnd), false, view);
                    if(point1 != null)
                    {
                        rangeStart = point1.x;
                        rangeEnd = point1.y;
                    }
                    // outside is true when either end of the pair lies beyond the span on either
                    // side: a span 20..25 with a pair 22..30 gives true.
                    outside = rangeEnd > endOffset + depth || rangeEnd < endOffset || rangeStart > endOffset + depth || rangeStart < endOffset;
                    beforeEnd = pos < rangeEnd;
                    atFirst = pos == endOffset;
                    atLast = pos == (endOffset + depth) - 1;
                    break;
                } while(true);
                // When the pair lies within the span, the first marker found between the span's
                // first and last lines replaces the pair from the scan.
                if(!outside)
                {
                    try
                    {
                        LineEntry firstLine = view.lineAt(endOffset);
                        LineEntry lastLine = view.lineAt(endOffset + depth);
                        CharNode acharnode[] = view.markersBetween(firstLine, lastLine);
                        rangeStart = view.positionOf(acharnode[0]);
                        rangeEnd = view.positionOf(acharnode[0].getPartner());
                    }
                    catch(Exception exception)
                    {
                        // If that lookup throws, the scanned pair bounds stay, and endsWithNewline
                        // is cleared so the plain span is cached instead.
                        endsWithNewline = false;
                    }
                    copyStart = 0;
                    copyLength = 0;
                    // A span ending in a newline caches the whole pair inclusively; otherwise only
                    // the span itself is cached.
                    if(endsWithNewline)
                    {
                        copyStart = rangeStart;
                        copyLength = (rangeEnd - rangeStart) + 1;
                    } else
                    {
                        copyStart = endOffset;
                        copyLength = depth;
                    }
                    cachedText = view.copy(new Point(copyStart, copyLength));
                    // Stored as cached length minus the current limit, so apply can add the limit
                    // at its own time and get a length that follows later growth of the buffer.
                    lengthDelta = copyLength - view.getLimit();
                    return;
                }
                if(markers[0] == null && markers[1] == null)
                    return;
                copyStart = 0;
                copyLength = 0;
                // Three choices for a pair reaching past the span: a pair starting inside caches
                // from endOffset through rangeEnd (endOffset 20, pair 22..30 gives 11); a pair
                // ending inside caches from rangeStart to the span's end (pair 15..24, span 20..25
                // gives 10); anything else, including a one-position span, caches the pair without
                // its last position.
                if(rangeStart >= endOffset && depth != 1)
                {
                    copyStart = endOffset;
                    copyLength = (rangeEnd - endOffset) + 1;
                } else
                if(rangeEnd >= endOffset && depth != 1)
                {
                    copyStart = rangeStart;
                    copyLength = (endOffset + depth) - rangeStart;
                } else
                {
                    copyStart = rangeStart;
                    copyLength = (rangeEnd - rangeStart) + 0;
                }
                cachedText = view.copy(new Point(copyStart, copyLength));
                lengthDelta = copyLength - view.getLimit();
                return;
            }
            // With no positive depth nothing is cached and copyLength stays 0, so lengthDelta is
            // minus the current limit.
            lengthDelta = copyLength - view.getLimit();
        }

        /**
         * Bounds of the marker pair found in the span, after snapping, or of the first marker
         * between the span's lines.
         */
        int rangeStart;
        int rangeEnd;
        /**
         * Cached length minus getLimit at construction; apply adds the current limit back.
         */
        int lengthDelta;
        int copyLength;
        int copyStart;
        boolean beforeEnd;
        boolean atFirst;
        boolean atLast;
        boolean endsWithNewline;
        boolean outside;
        /**
         * The first CharNode found in the span and its partner.
         */
        CharNode markers[];
        /**
         * Attributes of the image as the first apply found them; null until then and after clear.
         */
        Hashtable savedAttributes;
        public static final int RANGE = 1;
        public static final int IMAGE = 2;
    }

    /**
     * List edit with two kinds: LIST (1) replaces a block of lines located by line counts from the
     * document's ends, and ATTRIBUTES (2) swaps the attribute table of the list marker near
     * endOffset.
     */
    public static class ListItemOp extends AbstractElement
    {

        /**
         * An Integer argument moves endOffset back by that amount; other values are ignored.
         */
        public void setValue(Object oneValue)
        {
            if(oneValue instanceof Integer)
            {
                int j = ((Integer)oneValue).intValue();
                endOffset -= j;
            }
        }

        public Segment apply()
        {
            Segment resultSegment = null;
            TextNode currentNode = view.nodeAt(endOffset);
            ListMarkerNode element = null;
            int caretPosition = 0;
            try
            {
                switch(startOffset)
                {
                case 1: // '\001'
                {
                    if(userData == null)
                        userData = view.nodeAt(endOffset);
                    int k = applyOffsets[0];
                    int j1 = view.lineIndex(view.lineAt(view.getLength() - 1));
                    int k1 = view.lineByIndex(j1 - applyOffsets[1]).getEnd();
                    // Captured on the first apply only, so undo restores the text from before the
                    // first apply.
                    if(data == null)
                        data = view.copy(new Point(k, k1 - k));
                    // caretPosition is 0 here, so the caret is parked at the document start while
                    // the block is removed, then placed at the insertion point.
                    editor.getCaret().setPosition(caretPosition);
                    // Remembers the line before the block and the node right after it, to check
                    // after removal whether they were joined.
                    LineEntry afternode = view.lineAt(k - 1);
                    TextNode prevnode = null;
                    if(k1 < view.getLength())
                        prevnode = view.nodeAt(k1);
                    resultSegment = view.removeRange(k, k1 - k);
                    // If the node that followed the block no longer has a position, or now sits on
                    // the line that preceded the block, the insertion point moves back one.
                    if(afternode != null && prevnode != null)
                    {
                        int l = view.positionOf(prevnode);
                        if(l == -1)
                            k--;
                        else
                        if(view.lineAt(l) == afternode)
                            k--;
                    }
                    editor.getCaret().setPosition(k);
                    editor.getComponent().applySegment(resultSegment, true, true, false);
                    // Inserts the block cached at construction.
                    resultSegment = view.insert(k, (TextRun)cachedText);
                    break;
                }

                case 2: // '\002'
                    // The marker is taken from endOffset, from the next position, or from just
                    // past a list prefix; if none matches, element stays null and the exception
                    // handler prints the trace before anything is changed.
                    if(currentNode instanceof ListMarkerNode)
                        element = (ListMarkerNode)currentNode;
                    else
                    {
                        TextNode nextnode = view.nodeAt(endOffset + 1);
                        if(nextnode instanceof ListMarkerNode)
                            element = (ListMarkerNode)nextnode;
                        else
                        if(currentNode instanceof ListPrefixNode)
                        {
                            // prefixLength gives the length of the prefix at endOffset; the marker
                            // is expected one position after it.
                            int len = ((DocumentEditor)view).prefixLength(endOffset, true);
                            element = (ListMarkerNode)view.nodeAt(endOffset + len + 1);
                        }
                    }
                    // Taken once, on the first apply, so undo returns the marker to its attributes
                    // from before any change.
                    if(savedAttributes == null)
                    {
                        Enumeration enumeration = element.names();
                        savedAttributes = new Hashtable();
                        while(enumeration.hasMoreElements())
                        {
                            String key = (String)enumeration.nextElement();
                            savedAttributes.put(key, element.get(key));
                        }
                    }
                    // The attributes are replaced wholesale with userData, then the parent's
                    // styles are recomputed from the document's style sheets and medium.
                    AttributeTable.clear(element.getAttributes());
                    element.setAll((Hashtable)userData);
                    DocumentEditor.StyleApplier.apply((HtmlElement)element.getParent(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    // Attribute edits leave the text unchanged, so a CHANGED segment over the
                    // original span is built by hand rather than taken from an edit.
                    resultSegment = new Segment(endOffset, depth, view.getLines(endOffset, depth), Segment.CHANGED);
                    break;

                default:
                    break;
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return resultSegment;
        }

        public Segment undo()
        {
            Segment resultSegment = null;
            try
            {
                switch(startOffset)
                {
                case 1: // '\001'
                {
                    // Undo uses the start stored at construction and ends undoOffsets[1] lines
                    // after the start line, a count measured from the start rather than the
                    // document end, matching the block apply inserted there.
                    int i = undoOffsets[0];
                    int j = view.lineIndex(view.lineAt(i));
                    int k = view.lineByIndex(j + undoOffsets[1]).getEnd();
                    // Same join check as apply: the restore point moves back one when the
                    // following node is gone or joined the preceding line.
                    LineEntry afternode = view.lineAt(i - 1);
                    TextNode prevnode = null;
                    if(k < view.getLength())
                        prevnode = view.nodeAt(k);
                    resultSegment = view.removeRange(i, k - i);
                    if(afternode != null && prevnode != null)
                    {
                        int l = view.positionOf(prevnode);
                        if(l == -1)
                            i--;
                        else
                        if(view.lineAt(l) == afternode)
                            i--;
                    }
                    editor.getCaret().setPosition(i);
                    editor.getComponent().applySegment(resultSegment, true, true, false);
                    // Restores the text apply captured into data.
                    resultSegment = view.insert(i, (TextRun)data);
                    break;
                }

                case 2: // '\002'
                {
                    // Finds the marker the same way apply did and puts back the attributes saved
                    // on the first apply.
                    ListMarkerNode element = markerAt();
                    AttributeTable.clear(element.getAttributes());
                    element.setAll(savedAttributes);
                    DocumentEditor.StyleApplier.apply((HtmlElement)element.getParent(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    resultSegment = new Segment(endOffset, depth, view.getLines(endOffset, depth), Segment.CHANGED);
                    break;
                }

                default:
                    break;
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return resultSegment;
        }

        /**
         * Same three lookups as apply, in the same order; returns null when none of the positions
         * holds a marker.
         */
        private ListMarkerNode markerAt()
        {
            TextNode currentNode = view.nodeAt(endOffset);
            if(currentNode instanceof ListMarkerNode)
                return (ListMarkerNode)currentNode;
            TextNode nextnode = view.nodeAt(endOffset + 1);
            if(nextnode instanceof ListMarkerNode)
                return (ListMarkerNode)nextnode;
            if(currentNode instanceof ListPrefixNode)
                return (ListMarkerNode)view.nodeAt(endOffset + ((DocumentEditor)view).prefixLength(endOffset, true) + 1);
            return null;
        }

        /**
         * True when the given offset or the position of the node's partner falls in [endOffset,
         * endOffset + depth); with endOffset 10 and depth 5 that is 10 through 14.
         */
        private boolean touchesRange(CharNode citem, int currentOffset)
        {
            if(currentOffset >= endOffset && currentOffset < endOffset + depth)
                return true;
            int newoff = view.positionOf(citem.getPartner());
            if(newoff >= endOffset && newoff < endOffset + depth)
                return true;
            return false;
        }

        LineEntry startLine;
        boolean processed;
        /**
         * Element 0 is the start offset of the block; element 1 is how many lines lie between the
         * block's last line and the document's last line.
         */
        private int applyOffsets[];
        /**
         * Element 0 equals applyOffsets[0]; element 1 is how many lines the block spans after its
         * first line.
         */
        private int undoOffsets[];
        Hashtable savedAttributes;
        public static final int LIST = 1;
        public static final int ATTRIBUTES = 2;

        /**
         * Only LIST computes anything here; ATTRIBUTES keeps the arguments and finds its marker at
         * apply time.
         */
        ListItemOp(int op, EditorOptions oneOptions, int startOff, int oneDepth, Object data)
        {
            startLine = null;
            processed = false;
            savedAttributes = null;
            startOffset = op;
            editor = oneOptions;
            endOffset = startOff;
            depth = oneDepth;
            userData = data;
            view = editor.getBuffer();
            startLine = view.lineAt(startOff);
            switch(startOffset)
            {
            case 1: // '\001'
            {
                applyOffsets = new int[2];
                undoOffsets = new int[2];
                LineEntry firstLine = view.lineAt(startOff);
                LineEntry lastLine = view.lineAt(startOff + depth);
                // markersBetween yields two entries that may be null; when present they replace
                // the first line's start and the last line as the block's bounds.
                CharNode acharnode[] = view.markersBetween(firstLine, lastLine);
                int l = view.lineIndex(view.lineAt(view.getLength() - 1));
                if(acharnode[0] == null && acharnode[1] == null)
                {
                    applyOffsets[0] = firstLine.getStart();
                    applyOffsets[1] = l - view.lineIndex(lastLine);
                    undoOffsets[1] = view.lineIndex(lastLine) - view.lineIndex(firstLine);
                } else
                {
                    if(acharnode[0] != null)
                    {
                        CharNode citem = acharnode[0];
                        applyOffsets[0] = view.positionOf(citem);
                    } else
                    {
                        applyOffsets[0] = firstLine.getStart();
                    }
                    int i1 = applyOffsets[0];
                    // The second marker's line becomes the block's end line, measured from both
                    // ends as above.
                    if(acharnode[1] != null)
                    {
                        CharNode citem = acharnode[1];
                        int k1 = view.positionOf(citem);
                        int k2 = view.lineIndex(view.lineAt(k1));
                        applyOffsets[1] = l - k2;
                        undoOffsets[1] = k2 - view.lineIndex(view.lineAt(i1));
                    } else
                    {
                        applyOffsets[1] = l - view.lineIndex(lastLine);
                        undoOffsets[1] = view.lineIndex(lastLine) - view.lineIndex(view.lineAt(i1));
                    }
                }
                undoOffsets[0] = applyOffsets[0];
                // The cache runs from the block start to the end of the line undoOffsets[1] lines
                // after it, the same span undo will remove.
                int newstart = view.lineIndex(view.lineAt(undoOffsets[0]));
                int newend = view.lineByIndex(newstart + undoOffsets[1]).getEnd();
                cachedText = view.copy(new Point(undoOffsets[0], newend - undoOffsets[0]));
                break;
            }

            default:
                break;
            }
        }
    }

    /**
     * Class attribute edit over a range, delegated to setClass.
     */
    public static class ClassOp extends AbstractElement
    {

        public Segment apply()
        {
            Segment resultSegment = null;
            try
            {
                // Writes the class that was on the element when the edit was built; here
                // cachedText holds a String rather than a text run.
                resultSegment = view.setClass((String)cachedText, endOffset, depth);
            }
            catch(Exception exception) { }
            return resultSegment;
        }

        public Segment undo()
        {
            Segment resultSegment = null;
            try
            {
                // Writes the class handed to the constructor as data.
                resultSegment = view.setClass((String)userData, endOffset, depth);
            }
            catch(Exception exception) { }
            return resultSegment;
        }

        ClassOp(int op, EditorOptions oneOptions, int startOff, int oneDepth, Object data)
        {
            startOffset = op;
            editor = oneOptions;
            endOffset = startOff;
            depth = oneDepth;
            userData = data;
            view = editor.getBuffer();
            // Reads the class attribute of the element that holds the node at startOff.
            cachedText = ((HtmlElement)view.nodeAt(startOff).getParent()).getAttributes().get("class");
        }
    }

    /**
     * Link and anchor edits keyed by the constants below. The first apply snapshots the attributes
     * of the anchor at endOffset into dilapsave, and undo rebuilds or restores the anchor from it.
     */
    public static class CharOp extends AbstractElement
    {

        public Segment apply()
        {
            Segment resultSegment = null;
            int attroff = 0;
            int attroff_end = 0;
            AnchorNode anchorsave = null;
            // When endOffset is in an anchor, the chain of linked anchor nodes around it is
            // measured: attroff walks back over getPrevious and attroff_end forward over getNext,
            // so a node at 40 with two before and three after gives 38 and 43.
            if(view.nodeAt(endOffset) instanceof AnchorNode)
            {
                AnchorNode nameAttribute = (AnchorNode)view.nodeAt(endOffset);
                attroff = endOffset;
                while((nameAttribute = nameAttribute.getPrevious()) != null) 
                    attroff--;
                nameAttribute = (AnchorNode)view.nodeAt(endOffset);
                attroff_end = endOffset;
                while((nameAttribute = nameAttribute.getNext()) != null) 
                    attroff_end++;
                anchorsave = (AnchorNode)view.nodeAt(endOffset);
                // Only non-null values are copied, and only on the first apply, so undo sees the
                // attributes from before any change.
                if(dilapsave == null)
                {
                    dilapsave = new Hashtable();
                    Attributes attrs = anchorsave.getAttributes();
                    Enumeration names = attrs.names();
                    while(names.hasMoreElements())
                    {
                        String attrname = (String)names.nextElement();
                        if(attrs.get(attrname) != null)
                            dilapsave.put(attrname, attrs.get(attrname));
                    }
                }
            }
            // In any kind that reads anchorsave, a position outside an anchor makes the call
            // throw; the exception is swallowed and null is returned.
            try
            {
                switch(startOffset)
                {
                case 1: // '\001'
                    // LINK_REMOVE: with depth 0 the whole chain is removed (38 to 43 removes 6
                    // positions); otherwise the range is unlinked.
                    if(depth == 0)
                    {
                        resultSegment = view.removeRange(attroff, attroff_end - attroff + 1);
                        break;
                    }
                    resultSegment = view.unlink(endOffset, depth);
                    break;

                // ANCHOR_REMOVE drops the anchor's name from the editor history first; with depth
                // 0 the one position at endOffset is removed, an anchor with non-blank text only
                // has its attributes replaced by userData, and one with blank text is unlinked.
                case 2: // '\002'
                    editor.removeHistory(anchorsave.getAttributes().get("name"));
                    if(depth == 0)
                    {
                        resultSegment = view.removeRange(endOffset, 1);
                    } else
                    if(anchorsave.getText() != null && !anchorsave.getText().trim().equals(""))
                    {
                        AttributeTable.clear(anchorsave.getAttributes());
                        anchorsave.getAttributes().setAll((Hashtable)userData);
                    } else
                    {
                        resultSegment = view.unlink(endOffset, depth);
                    }
                    break;

                // LINK_EDIT replaces the anchor's attributes and restyles its parent; no text
                // changes, so no segment is returned.
                case 4: // '\004'
                    AttributeTable.clear(anchorsave.getAttributes());
                    anchorsave.getAttributes().setAll((Hashtable)userData);
                    DocumentEditor.StyleApplier.apply((HtmlElement)anchorsave.getParent(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    break;

                // ANCHOR_EDIT also swaps the history entry from the old name to the new one.
                case 5: // '\005'
                    editor.removeHistory(anchorsave.getAttributes().get("name"));
                    AttributeTable.clear(anchorsave.getAttributes());
                    editor.addHistory((String)((Hashtable)userData).get("name"));
                    anchorsave.getAttributes().setAll((Hashtable)userData);
                    DocumentEditor.StyleApplier.apply((HtmlElement)anchorsave.getParent(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    break;

                // LINK_INSERT makes a link over the range with no href or target, then copies
                // userData onto the new anchor.
                case 7: // '\007'
                    resultSegment = view.makeLink(endOffset, depth, (String)null, (String)null);
                    ((AnchorNode)view.nodeAt(endOffset)).getAttributes().setAll((Hashtable)userData);
                    break;

                case 8: // '\b'
                {
                    Segment textSegment[];
                    // ANCHOR_INSERT passes depth + 1 for a non-empty range. applyAnchor returns
                    // two segments and the second is reported, except for a zero-length anchor
                    // landing on an ATTRIBUTE node whose char is 'b', where the first is.
                    if(depth != 0)
                        textSegment = ((DocumentEditor)view).applyAnchor(endOffset, depth + 1, (Hashtable)userData, true);
                    else
                        textSegment = ((DocumentEditor)view).applyAnchor(endOffset, depth, (Hashtable)userData, true);
                    if(depth == 0 && view.typeAt(endOffset) == NodeType.ATTRIBUTE && view.nodeAt(endOffset).getChar() == 'b')
                    {
                        resultSegment = textSegment[0];
                        break;
                    }
                    resultSegment = textSegment[1];
                    break;
                }

                // TARGET_REMOVE, TARGET_EDIT and TARGET_INSERT have no branch here or in undo, so
                // they return null.
                default:
                    break;
                }
            }
            catch(Exception exception) { }
            return resultSegment;
        }

        public Segment undo()
        {
            Segment resultSegment = null;
            int attroff = 0;
            int attroff_end = 0;
            AnchorNode anchorsave = null;
            // Same chain measurement as apply, without taking a snapshot.
            if(view.nodeAt(endOffset) instanceof AnchorNode)
            {
                AnchorNode nameAttribute = (AnchorNode)view.nodeAt(endOffset);
                attroff = endOffset;
                while((nameAttribute = nameAttribute.getPrevious()) != null) 
                    attroff--;
                nameAttribute = (AnchorNode)view.nodeAt(endOffset);
                attroff_end = endOffset;
                while((nameAttribute = nameAttribute.getNext()) != null) 
                    attroff_end++;
                anchorsave = (AnchorNode)view.nodeAt(endOffset);
            }
            try
            {
                switch(startOffset)
                {
                case 1: // '\001'
                {
                    // LINK_REMOVE undo recreates the link from the saved href and target: with
                    // depth 0 a link is inserted with a label from LinkLabels, otherwise makeLink
                    // is applied over the range; all saved attributes are then copied back.
                    String hrefsave = (String)dilapsave.get("href");
                    String targetsave = (String)dilapsave.get("target");
                    if(depth == 0)
                        resultSegment = view.insertLink(LinkLabels.labelFor(hrefsave), hrefsave, targetsave, endOffset);
                    else
                        resultSegment = view.makeLink(endOffset, depth, hrefsave, targetsave);
                    ((AnchorNode)view.nodeAt(endOffset)).getAttributes().setAll(dilapsave);
                    break;
                }

                case 2: // '\002'
                    // With depth 0 the anchor is recreated as an icon from the document's resource
                    // base, given char 'b' (the value ANCHOR_INSERT apply tests for), reported,
                    // then linked over its single position; a ranged anchor is relinked only when
                    // no anchor is left at endOffset.
                    if(depth == 0)
                    {
                        resultSegment = ((DocumentEditor)view).insertIcon(endOffset, editor.getDocument().getResourceBase(), "icons/eb.gif", null, 0);
                        view.nodeAt(endOffset).setChar('b');
                        editor.getComponent().applySegment(resultSegment, true, false, false);
                        resultSegment = view.makeLink(endOffset, 1, (String)null, (String)null);
                    } else
                    if(anchorsave == null)
                    {
                        resultSegment = view.makeLink(endOffset, depth, (String)null, (String)null);
                    }
                    // The saved name goes back into history before the attributes are restored.
                    editor.addHistory((String)dilapsave.get("name"));
                    ((AnchorNode)view.nodeAt(endOffset)).getAttributes().setAll(dilapsave);
                    break;

                // LINK_EDIT and ANCHOR_EDIT undo restore the snapshot, and ANCHOR_EDIT also puts
                // the old name back in history.
                case 4: // '\004'
                    AttributeTable.clear(anchorsave.getAttributes());
                    anchorsave.getAttributes().setAll(dilapsave);
                    DocumentEditor.StyleApplier.apply((HtmlElement)anchorsave.getParent(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    break;

                case 5: // '\005'
                    editor.removeHistory(anchorsave.getAttributes().get("name"));
                    AttributeTable.clear(anchorsave.getAttributes());
                    editor.addHistory((String)dilapsave.get("name"));
                    anchorsave.getAttributes().setAll(dilapsave);
                    DocumentEditor.StyleApplier.apply((HtmlElement)anchorsave.getParent(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    break;

                case 7: // '\007'
                    // LINK_INSERT undo unlinks the whole chain found at endOffset.
                    resultSegment = view.unlink(attroff, (attroff_end - attroff) + 1);
                    break;

                case 8: // '\b'
                    // ANCHOR_INSERT undo removes the anchor starting at the chain's first
                    // position.
                    resultSegment = ((DocumentEditor)view).removeAnchor(attroff, true);
                    break;

                default:
                    break;
                }
            }
            catch(Exception exception) { }
            return resultSegment;
        }

        /**
         * Forgets the snapshot, so the next apply takes a new one.
         */
        public void clear()
        {
            super.clear();
            dilapsave = null;
        }

        CharOp(int op, EditorOptions oneOptions, int startOff, int dep, Object data)
        {
            dilapsave = null;
            startOffset = op;
            editor = oneOptions;
            endOffset = startOff;
            depth = dep;
            userData = data;
            view = editor.getBuffer();
            // A Hashtable with a linkattribute entry is unwrapped to that entry; any other data
            // stays as given.
            if(data != null)
                if(data instanceof Hashtable)
                {
                    Hashtable dilaps = (Hashtable)data;
                    if(dilaps.get("linkattribute") != null)
                        userData = dilaps.get("linkattribute");
                } else
                {
                    userData = data;
                }
        }

        /**
         * Anchor attributes saved on the first apply; null until then and after clear.
         */
        Hashtable dilapsave;
        public static final int LINK_REMOVE = 1;
        public static final int ANCHOR_REMOVE = 2;
        public static final int TARGET_REMOVE = 3;
        public static final int LINK_EDIT = 4;
        public static final int ANCHOR_EDIT = 5;
        public static final int TARGET_EDIT = 6;
        public static final int LINK_INSERT = 7;
        public static final int ANCHOR_INSERT = 8;
        public static final int TARGET_INSERT = 9;
    }

    /**
     * Range replace edit: apply deletes the span at rangeStart and inserts the run cached at
     * construction at endOffset, and undo deletes depth positions at endOffset and puts back what
     * apply removed. Unlike DeleteOp, undo pushes both of its segments to the component itself and
     * returns null.
     */
    public static class EmptyRangeOp extends AbstractElement
    {

        /**
         * setStart and setLength move only the span apply deletes and records; the insertion point
         * and undo's span stay as built.
         */
        public void setStart(int oneStart)
        {
            rangeStart = oneStart;
        }

        public void setLength(int oneLength)
        {
            rangeLength = oneLength;
        }

        public Segment apply()
        {
            Segment resultSegment = null;
            try
            {
                // The deleted text is captured on the first apply only.
                if(data == null)
                    data = view.copy(new Point(rangeStart, rangeLength));
                // When the span reaches the end of the buffer one position fewer is deleted,
                // keeping the last one: with length 100, start 90 and span length 10, 9 positions
                // go.
                if(rangeStart + rangeLength < view.getLength())
                    resultSegment = view.deleteText(rangeStart, rangeLength, true);
                else
                    resultSegment = view.deleteText(rangeStart, rangeLength - 1, true);
                editor.getComponent().applySegment(resultSegment, true, true, false);
                resultSegment = view.insert(endOffset, (TextRun)cachedText);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return resultSegment;
        }

        public Segment undo()
        {
            try
            {
                Segment resultSegment;
                // Same end rule as apply: a span reaching the buffer's end deletes one fewer
                // position.
                if(endOffset + depth < view.getLength())
                    resultSegment = view.deleteText(endOffset, depth, true);
                else
                    resultSegment = view.deleteText(endOffset, depth - 1, true);
                editor.getComponent().applySegment(resultSegment, true, true, false);
                if(data != null)
                {
                    // Pushed to the component here because undo returns null.
                    Segment restored = view.insert(endOffset, (TextRun)data);
                    editor.getComponent().applySegment(restored, true, true, false);
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return null;
        }

        int rangeStart;
        int rangeLength;

        /**
         * The snapshot of [startOff, startOff + dep) is what apply inserts.
         */
        EmptyRangeOp(int op, EditorOptions oneOptions, int startOff, int dep, Object data)
        {
            rangeStart = 0;
            rangeLength = 0;
            startOffset = op;
            editor = oneOptions;
            endOffset = startOff;
            depth = dep;
            userData = data;
            view = editor.getBuffer();
            rangeStart = startOff;
            rangeLength = dep;
            cachedText = view.copy(new Point(startOff, dep));
        }
    }

    /**
     * Same apply and undo steps as EmptyRangeOp, except that undo returns the restore segment and
     * marks the buffer dirty.
     */
    public static class DeleteOp extends AbstractElement
    {

        public void setStart(int oneStart)
        {
            rangeStart = oneStart;
        }

        public void setLength(int oneLength)
        {
            rangeLength = oneLength;
        }

        public Segment apply()
        {
            Segment resultSegment = null;
            try
            {
                if(data == null)
                    data = view.copy(new Point(rangeStart, rangeLength));
                if(rangeStart + rangeLength < view.getLength())
                    resultSegment = view.deleteText(rangeStart, rangeLength, true);
                else
                    resultSegment = view.deleteText(rangeStart, rangeLength - 1, true);
                editor.getComponent().applySegment(resultSegment, true, true, false);
                resultSegment = view.insert(endOffset, (TextRun)cachedText);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return resultSegment;
        }

        public Segment undo()
        {
            Segment resultSegment = null;
            try
            {
                // The buffer's dirty flag is set after this try, so it is raised even when a step
                // here throws.
                if(endOffset + depth < view.getLength())
                    resultSegment = view.deleteText(endOffset, depth, true);
                else
                    resultSegment = view.deleteText(endOffset, depth - 1, true);
                editor.getComponent().applySegment(resultSegment, true, true, false);
                // With nothing captured, null is returned after the deletion.
                if(data != null)
                    resultSegment = view.insert(endOffset, (TextRun)data);
                else
                    resultSegment = null;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            ((DocumentEditor)view).dirty = true;
            return resultSegment;
        }

        int rangeStart;
        int rangeLength;
        public static final int MODE_BACKSPACE = 1;
        public static final int MODE_DELETE = 2;
        public static final int MODE_CUT = 3;
        public static final int MODE_REPLACE = 4;
        public static final int MODE_DRAG = 5;

        DeleteOp(int op, EditorOptions oneOptions, int startOff, int dep, Object data)
        {
            rangeStart = 0;
            rangeLength = 0;
            startOffset = op;
            editor = oneOptions;
            endOffset = startOff;
            depth = dep;
            userData = data;
            view = editor.getBuffer();
            rangeStart = startOff;
            rangeLength = dep;
            cachedText = view.copy(new Point(startOff, dep));
        }
    }

    /**
     * Same steps as DeleteOp, without marking the buffer dirty.
     */
    public static class RangeOp extends AbstractElement
    {

        public void setStart(int oneStart)
        {
            rangeStart = oneStart;
        }

        public void setLength(int oneLength)
        {
            rangeLength = oneLength;
        }

        public Segment apply()
        {
            Segment resultSegment = null;
            try
            {
                if(data == null)
                    data = view.copy(new Point(rangeStart, rangeLength));
                if(rangeStart + rangeLength < view.getLength())
                    resultSegment = view.deleteText(rangeStart, rangeLength, true);
                else
                    resultSegment = view.deleteText(rangeStart, rangeLength - 1, true);
                editor.getComponent().applySegment(resultSegment, true, true, false);
                resultSegment = view.insert(endOffset, (TextRun)cachedText);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return resultSegment;
        }

        public Segment undo()
        {
            Segment resultSegment = null;
            try
            {
                if(endOffset + depth < view.getLength())
                    resultSegment = view.deleteText(endOffset, depth, true);
                else
                    resultSegment = view.deleteText(endOffset, depth - 1, true);
                editor.getComponent().applySegment(resultSegment, true, true, false);
                if(data != null)
                    resultSegment = view.insert(endOffset, (TextRun)data);
                else
                    resultSegment = null;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return resultSegment;
        }

        int rangeStart;
        int rangeLength;

        RangeOp(int op, EditorOptions oneOptions, int startOff, int dep, Object data)
        {
            rangeStart = 0;
            rangeLength = 0;
            startOffset = op;
            editor = oneOptions;
            endOffset = startOff;
            depth = dep;
            userData = data;
            view = editor.getBuffer();
            rangeStart = startOff;
            rangeLength = dep;
            cachedText = view.copy(new Point(startOff, dep));
        }
    }

    /**
     * List-type change edit: the constructor and apply each widen their span to whole tables and,
     * when the list type changes, to the whole enclosing list, then apply deletes the widened span
     * and reinserts the run cached at construction.
     */
    public static class RunOp extends AbstractElement
    {

        /**
         * Stores its argument in rangeStart, the start of the span apply deletes.
         */
        public void setDepth(int oneDepth)
        {
            rangeStart = oneDepth;
        }

        public void setLength(int oneLength)
        {
            rangeLength = oneLength;
        }

        public Segment apply()
        {
            Segment resultSegment = null;
            try
            {
                // A start inside a table moves to the table's start and an end inside one moves to
                // that table's end: start 50 and length 10 inside a table spanning 45..70 give
                // start 45 and length 70 - 45 = 25.
                int oldStart = rangeStart;
                if(view.isInTable(rangeStart))
                {
                    rangeStart = view.tableAt(rangeStart).getStartIndex() < rangeStart ? view.tableAt(rangeStart).getStartIndex() : rangeStart;
                }
                if(view.isInTable(oldStart + rangeLength))
                {
                    int pos = oldStart + rangeLength;
                    rangeLength = (view.tableAt(oldStart + rangeLength).getEndIndex() > pos ? view.tableAt(oldStart + rangeLength).getEndIndex() : pos) - rangeStart;
                }
                // Whether to widen to the list was decided by the constructor.
                if(extendToList)
                {
                    LineEntry alineentry[] = view.getLines(rangeStart, rangeLength);
                    int i = alineentry[0].getStart();
                    // Of the nearest ol and ul ancestors of the first line, the inner one is
                    // chosen when both exist, otherwise whichever exists.
                    Node node = ((HtmlElement)alineentry[0].getNode()).getAncestor("ol");
                    Node node2 = ((HtmlElement)alineentry[0].getNode()).getAncestor("ul");
                    Node node3 = null;
                    if(node != null && node2 != null && node.isInside(node2))
                        node3 = node;
                    else
                    if(node != null && node2 != null && node2.isInside(node))
                        node3 = node2;
                    else
                    if(node != null)
                        node3 = node;
                    else
                    if(node2 != null)
                        node3 = node2;
                    Vector lv = new Vector();
                    lv.addElement(alineentry[0]);
                    // Walks back one line at a time while the previous line still lies in that
                    // list, leaving i at the first such line's start.
                    if(i > 0 && node3 != null)
                    {
                        for(; i > 0 && view.lineAt(i - 1).getNode().isInside(node3); i = view.lineAt(i - 1).getStart())
                        {
                            if(view.lineAt(i - 1).getId() == ((LineEntry)lv.elementAt(0)).getId() && !lv.contains(view.lineAt(i - 1)))
                                lv.insertElementAt(view.lineAt(i - 1), 0);
                        }
                    }
                    // Walks forward the same way, leaving k at the end of the list's last line.
                    int k = alineentry[alineentry.length - 1].getEnd();
                    if(k < view.getLength() && node3 != null)
                    {
                        for(; k < view.getLength() && view.lineAt(k + 1).getNode().isInside(node3); k = view.lineAt(k + 1).getEnd())
                        {
                            if(view.lineAt(k + 1).getId() == ((LineEntry)lv.elementAt(0)).getId() && !lv.contains(view.lineAt(k + 1)))
                                lv.insertElementAt(view.lineAt(k + 1), 0);
                        }
                    }
                    // The span becomes the union of the original span and the list lines: start
                    // min(i, rangeStart), end max(k, original end).
                    int l = rangeStart + rangeLength;
                    rangeStart = i < rangeStart ? i : rangeStart;
                    rangeLength = (k > l ? k : l) - rangeStart;
                }
                // Captured once, from the widened span.
                if(data == null)
                    data = view.copy(new Point(rangeStart, rangeLength));
                if(rangeStart + rangeLength < view.getLength())
                    resultSegment = view.deleteText(rangeStart, rangeLength, true);
                else
                    resultSegment = view.deleteText(rangeStart, rangeLength - 1, true);
                editor.getComponent().applySegment(resultSegment, true, true, false);
                resultSegment = view.insert(endOffset, (TextRun)cachedText);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return resultSegment;
        }

        public Segment undo()
        {
            try
            {
                Segment resultSegment;
                // Deletes the constructor's widened span at endOffset and restores data, pushing
                // both segments itself; the method returns null.
                if(endOffset + depth < view.getLength())
                    resultSegment = view.deleteText(endOffset, depth, true);
                else
                    resultSegment = view.deleteText(endOffset, depth - 1, true);
                editor.getComponent().applySegment(resultSegment, true, true, false);
                if(data != null)
                {
                    Segment restored = view.insert(endOffset, (TextRun)data);
                    editor.getComponent().applySegment(restored, true, true, false);
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return null;
        }

        int rangeStart;
        int rangeLength;
        /**
         * Set by the constructor when the list type changes.
         */
        boolean extendToList;

        RunOp(int op, EditorOptions oneOptions, int startOff, int oneDepth, Object data)
        {
            rangeStart = 0;
            rangeLength = 0;
            extendToList = false;
            startOffset = op;
            editor = oneOptions;
            endOffset = startOff;
            depth = oneDepth;
            // data must be a Vector whose first element is the target ListType and whose second is
            // the requested list type attribute, which may be null.
            userData = ((Vector)data).elementAt(0);
            String tagptr = (String)((Vector)data).elementAt(1);
            view = editor.getBuffer();
            rangeStart = startOff;
            rangeLength = oneDepth;
            int oldstart = endOffset;
            // The same table widening as apply, applied to endOffset and depth.
            if(view.isInTable(endOffset))
            {
                endOffset = view.tableAt(endOffset).getStartIndex() < endOffset ? view.tableAt(endOffset).getStartIndex() : endOffset;
            }
            if(view.isInTable(oldstart + depth))
            {
                int newdepth = oldstart + depth;
                depth = (view.tableAt(oldstart + depth).getEndIndex() > newdepth ? view.tableAt(oldstart + depth).getEndIndex() : newdepth) - endOffset;
            }
            // tagtypematch tells whether the list around the first line already has the requested
            // type attribute, read from the ol ancestor for numbered and alphabet lists and from
            // the ul ancestor for bullet lists.
            boolean tagtypematch = false;
            ListStyle.ListType type = view.lineAt(endOffset).getListType();
            if(!type.equals(ListStyle.ListType.ALPHABET_LIST) && !type.equals(ListStyle.ListType.NUMBERED_LIST))
            {
                if(type.equals(ListStyle.ListType.BULLET_LIST) && tagptr != null && tagptr.equals(((HtmlElement)((HtmlElement)view.lineAt(endOffset).getNode()).getAncestor("ul")).getAttributes().get("type")))
                    tagtypematch = true;
            } else
            if(tagptr != null && tagptr.equals(((HtmlElement)((HtmlElement)view.lineAt(endOffset).getNode()).getAncestor("ol")).getAttributes().get("type")))
                tagtypematch = true;
            // Widens to the enclosing list only when the target is a list type other than NORMAL
            // or CODE, differs from the first line's type or type attribute, and both the first
            // and last lines are already list lines rather than NORMAL or CODE.
            if(!((ListStyle.ListType)userData).equals(ListStyle.ListType.NORMAL) && !((ListStyle.ListType)userData).equals(ListStyle.ListType.CODE) && (!view.lineAt(endOffset).getListType().equals((ListStyle.ListType)userData) || !tagtypematch) && !view.lineAt(endOffset).getListType().equals(ListStyle.ListType.CODE) && !view.lineAt(endOffset).getListType().equals(ListStyle.ListType.NORMAL) && !view.lineAt(endOffset + depth).getListType().equals(ListStyle.ListType.CODE) && !view.lineAt(endOffset + depth).getListType().equals(ListStyle.ListType.NORMAL))
            {
                extendToList = true;
                LineEntry alineentry[] = view.getLines(endOffset, depth);
                int i = alineentry[0].getStart();
                Node node = ((HtmlElement)alineentry[0].getNode()).getAncestor("ol");
                Node node2 = ((HtmlElement)alineentry[0].getNode()).getAncestor("ul");
                Node node3 = null;
                if(node != null && node2 != null && node.isInside(node2))
                    node3 = node;
                else
                if(node != null && node2 != null && node2.isInside(node))
                    node3 = node2;
                else
                if(node != null)
                    node3 = node;
                else
                if(node2 != null)
                    node3 = node2;
                Vector lv = new Vector();
                lv.addElement(alineentry[0]);
                if(i > 0 && node3 != null)
                {
                    for(; i > 0 && view.lineAt(i - 1).getNode().isInside(node3); i = view.lineAt(i - 1).getStart())
                    {
                        if(view.lineAt(i - 1).getId() == ((LineEntry)lv.elementAt(0)).getId() && !lv.contains(view.lineAt(i - 1)))
                            lv.insertElementAt(view.lineAt(i - 1), 0);
                    }
                }
                int k = alineentry[alineentry.length - 1].getEnd();
                if(k < view.getLength() && node3 != null)
                {
                    for(; k < view.getLength() && view.lineAt(k + 1).getNode().isInside(node3); k = view.lineAt(k + 1).getEnd())
                    {
                        if(view.lineAt(k + 1).getId() == ((LineEntry)lv.elementAt(0)).getId() && !lv.contains(view.lineAt(k + 1)))
                            lv.insertElementAt(view.lineAt(k + 1), 0);
                    }
                }
                int l = endOffset + depth;
                endOffset = i < endOffset ? i : endOffset;
                depth = (k > l ? k : l) - endOffset;
            }
            // The cache covers the fully widened span, which apply reinserts at endOffset.
            cachedText = view.copy(new Point(endOffset, depth));
        }
    }

    /**
     * Wrap and unwrap edit. For a non-zero op the constructor snaps the span to table and element
     * edges and caches it; apply deletes the growth-adjusted span and inserts the cache, and undo
     * deletes the cached length and restores what apply removed. For op 0, undo deletes depth
     * positions at endOffset after optionally recording markers for a rebuild.
     */
    public static class WrapOp extends AbstractElement
    {

        /**
         * On the first call for a non-zero op, adds the current limit to removeLength, turning
         * cached length minus old limit into cached length plus growth: 12 cached at limit 200
         * gives -188, and a call at limit 215 gives 27. Later calls do nothing.
         */
        public void setValue(Object oneValue)
        {
            if(0 != startOffset && !lengthAdjusted)
            {
                removeLength += view.getLimit();
                lengthAdjusted = true;
            }
        }

        public Segment apply()
        {
            Segment resultSegment = null;
            try
            {
                // Until setValue has run, removeLength is the cached length minus the old limit,
                // negative for any span shorter than that limit, and the deletion is skipped.
                if(0 != startOffset)
                {
                    if(0 < removeLength)
                    {
                        if(null == data)
                            data = view.copy(new Point(rangeStart, removeLength));
                        resultSegment = view.deleteText(rangeStart, removeLength, true);
                        editor.getComponent().applySegment(resultSegment, true, true, false);
                    }
                    // Clearing rebuild sends a non-zero op to the plain insert below.
                    rebuild = false;
                }
                if(rebuild)
                {
                    // Collected markers are deleted one position each, at their current offsets,
                    // before the rebuild.
                    if(collectMarkers)
                    {
                        for(int i = 0; i < markers.size(); i++)
                        {
                            resultSegment = view.deleteText(view.offsetOf((TextNode)markers.elementAt(i)), 1, true);
                            editor.getComponent().applySegment(resultSegment, true, true, false);
                        }

                        markers.removeAllElements();
                    }
                    // The rebuilt region is insertedLength + extraLength - removedLength long; it
                    // is removed only when that is positive and the buffer holds more than one
                    // position.
                    if(insertedLength + extraLength - removedLength > 0 && view.getLength() != 1)
                    {
                        resultSegment = view.removeRange(rebuildStart, (insertedLength + extraLength) - removedLength);
                        editor.getComponent().applySegment(resultSegment, true, true, false);
                    }
                    resultSegment = view.insert(rebuildStart, (TextRun)cachedText);
                } else
                {
                    resultSegment = view.insert(rangeStart, (TextRun)cachedText);
                    LineEntry tmpseg[] = resultSegment.getLines();
                    // A multi-line insert is pushed to the component here, and only a segment for
                    // its last line is returned.
                    if(tmpseg.length > 1)
                    {
                        editor.getComponent().applySegment(resultSegment, true, true, false);
                        LineEntry tmple = tmpseg[tmpseg.length - 1];
                        resultSegment = new Segment(tmple.getStart(), tmple.getLength(), new LineEntry[] {tmple}, Segment.CHANGED);
                    }
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return resultSegment;
        }

        public Segment undo()
        {
            Segment resultSegment = null;
            try
            {
                // For a non-zero op, undo deletes the inserted cached span and restores data;
                // collectMarkers is cleared so a later rebuild skips the marker deletions.
                if(0 != startOffset && 0 < removeLength)
                {
                    collectMarkers = false;
                    resultSegment = view.deleteText(rangeStart, rangeLength, true);
                    if(data != null)
                    {
                        editor.getComponent().applySegment(resultSegment, true, true, false);
                        resultSegment = view.insert(rangeStart, (TextRun)data);
                    }
                    return resultSegment;
                }
                // Records each opening linked CharNode in the span whose partner is not already
                // recorded, for apply's rebuild to delete, then deletes the span.
                if(collectMarkers)
                {
                    for(int i = endOffset; i < endOffset + depth; i++)
                    {
                        if(view.nodeAt(i) instanceof CharNode)
                        {
                            CharNode ni = (CharNode)view.nodeAt(i);
                            if(!ni.isClosing() && ni.isLinked() && !markers.contains(ni.getPartner()))
                                markers.addElement(view.nodeAt(i));
                        }
                    }
                }
                resultSegment = view.deleteText(endOffset, depth, false);
            }
            catch(Exception exception) { }
            return resultSegment;
        }

        boolean rebuild;
        boolean collectMarkers;
        int insertedLength;
        int removedLength;
        int rebuildStart;
        int rebuildLength;
        int extraLength;
        Vector markers;
        /**
         * Span after table and element snapping; removeLength starts as rangeLength minus the
         * limit and is adjusted once by setValue.
         */
        int rangeStart;
        int rangeLength;
        int removeLength;
        boolean lengthAdjusted;
        public static final int WRAP = 1;
        public static final int UNWRAP = 2;

        WrapOp(int op, EditorOptions oneOptions, int startOff, int oneDepth, Object data)
        {
            rebuild = false;
            collectMarkers = false;
            insertedLength = 0;
            extraLength = 0;
            markers = new Vector();
            removeLength = 0;
            lengthAdjusted = false;
            startOffset = op;
            editor = oneOptions;
            endOffset = startOff;
            depth = oneDepth;
            userData = data;
            view = editor.getBuffer();
            // Snapping order: tables through clampToLines, then snapStart, then snapRange, each
            // applied only when it returns a point.
            if(0 != startOffset)
            {
                rangeStart = endOffset;
                rangeLength = depth;
                Point boundPoint = SpanOperations.clampToLines(new Point(rangeStart, rangeStart + rangeLength), view);
                if(null != boundPoint)
                {
                    rangeStart = boundPoint.x;
                    rangeLength = boundPoint.y - boundPoint.x;
                }
                Point startPoint = SpanOperations.snapStart(new Point(rangeStart, rangeStart + rangeLength), false, view);
                if(null != startPoint)
                {
                    rangeStart = startPoint.x;
                    rangeLength = startPoint.y - startPoint.x;
                }
                Point rangePoint = SpanOperations.snapRange(new Point(rangeStart, rangeStart + rangeLength), false, view);
                if(null != rangePoint)
                {
                    rangeStart = rangePoint.x;
                    rangeLength = rangePoint.y - rangePoint.x;
                }
                cachedText = view.copy(new Point(rangeStart, rangeLength));
                removeLength = rangeLength - view.getLimit();
            }
        }
    }

    /**
     * Text replace edit. For a non-zero op the span is snapped with tryHarder and handled with a
     * growth-adjusted removal, as in WrapOp; for op 0 the span is trimmed by findSelectionBounds,
     * and apply deletes as many positions as userData states before inserting the cache.
     */
    public static class TryOp extends AbstractElement
    {

        /**
         * Same one-time growth adjustment as WrapOp; for op 0 lengthAdjusted starts true, so this
         * does nothing.
         */
        public void setValue(Object anObject)
        {
            if(0 != startOffset && !lengthAdjusted)
            {
                removeLength += view.getLimit();
                lengthAdjusted = true;
            }
        }

        public void setUserData(Object someData)
        {
            userData = someData;
        }

        public Segment apply()
        {
            Segment resultSegment = null;
            try
            {
                int i = 0;
                // userData gives the count to delete on the op 0 path: a String's length or an
                // Integer's value; anything else counts as 0.
                if(userData instanceof String)
                    i = ((String)userData).length();
                else
                if(userData instanceof Integer)
                    i = ((Integer)userData).intValue();
                // The non-zero path needs setValue to have made removeLength positive and a
                // non-empty snapped span; otherwise the op 0 path runs.
                if(0 != startOffset && 0 < removeLength && 0 < rangeLength)
                {
                    if(null == data)
                        data = view.copy(new Point(rangeStart, removeLength));
                    resultSegment = view.deleteText(rangeStart, removeLength, true);
                    editor.getComponent().applySegment(resultSegment, true, true, false);
                    resultSegment = view.insert(rangeStart, (TextRun)cachedText);
                    LineEntry tmpseg[] = resultSegment.getLines();
                    if(tmpseg.length > 1)
                    {
                        editor.getComponent().applySegment(resultSegment, true, true, false);
                        LineEntry tmple = tmpseg[tmpseg.length - 1];
                        resultSegment = new Segment(tmple.getStart(), tmple.getLength(), new LineEntry[] {
                            tmple
                        }, Segment.CHANGED);
                    }
                } else
                {
                    // data is captured only when something is deleted; with a count of 0 the cache
                    // is just inserted.
                    if(data == null && i > 0)
                        data = view.copy(new Point(endOffset, i));
                    if(i > 0)
                    {
                        resultSegment = view.deleteText(endOffset, i, true);
                        editor.getComponent().applySegment(resultSegment, true, true, false);
                    }
                    resultSegment = view.insert(endOffset, (TextRun)cachedText);
                }
            }
            catch(Exception exception) { }
            return resultSegment;
        }

        public Segment undo()
        {
            Segment resultSegment = null;
            try
            {
                // Mirrors apply: deletes the cached length at rangeStart and restores data,
                // returning only the last line's segment for a multi-line restore, or deletes
                // depth positions at endOffset on the other path.
                if(0 != startOffset && 0 < removeLength && 0 < rangeLength)
                {
                    resultSegment = view.deleteText(rangeStart, rangeLength, true);
                    if(data != null)
                    {
                        editor.getComponent().applySegment(resultSegment, true, true, false);
                        resultSegment = view.insert(rangeStart, (TextRun)data);
                        LineEntry tmpseg[] = resultSegment.getLines();
                        if(tmpseg.length > 1)
                        {
                            editor.getComponent().applySegment(resultSegment, true, true, false);
                            LineEntry tmple = tmpseg[tmpseg.length - 1];
                            resultSegment = new Segment(tmple.getStart(), tmple.getLength(), new LineEntry[] {
                                tmple
                            }, Segment.CHANGED);
                        }
                    }
                } else
                {
                    resultSegment = view.deleteText(endOffset, depth, true);
                    editor.getComponent().applySegment(resultSegment, true, true, false);
                    // When listFlag is 1, flag 15 of the saved run is set to 0 before it is
                    // reinserted.
                    if(null != listFlag && listFlag.intValue() == 1)
                        ((TextRun)data).setFlag(15, 0);
                    if(data != null)
                        resultSegment = view.insert(endOffset, (TextRun)data);
                    else
                        resultSegment = null;
                }
            }
            catch(Exception exception) { }
            return resultSegment;
        }

        Integer listFlag;
        int rangeStart;
        int rangeLength;
        int removeLength;
        /**
         * endOffset as given, moved by the same amount as endOffset when findSelectionBounds
         * shifts the start.
         */
        int originalOffset;
        boolean lengthAdjusted;

        TryOp(int op, EditorOptions oneOptions, int startOff, int oneDepth, Object data)
        {
            listFlag = null;
            rangeLength = 0;
            removeLength = 0;
            originalOffset = 0;
            // Starts true so setValue does nothing unless the non-zero branch clears it.
            lengthAdjusted = true;
            startOffset = op;
            editor = oneOptions;
            endOffset = startOff;
            depth = oneDepth;
            view = editor.getBuffer();
            originalOffset = endOffset;
            if(0 != startOffset)
            {
                lengthAdjusted = false;
                rangeStart = endOffset;
                rangeLength = depth;
                // tryHarder is true for both snaps, so a range starting at a line start is still
                // examined by snapStart.
                Point startPoint = SpanOperations.snapStart(new Point(rangeStart, rangeStart + rangeLength), true, view);
                if(null != startPoint)
                {
                    rangeStart = startPoint.x;
                    rangeLength = startPoint.y - startPoint.x;
                }
                Point tmpsSnapped = SpanOperations.snapRange(new Point(rangeStart, rangeStart + rangeLength), true, view);
                if(null != tmpsSnapped)
                {
                    rangeStart = tmpsSnapped.x;
                    rangeLength = tmpsSnapped.y - tmpsSnapped.x;
                }
                cachedText = view.copy(new Point(rangeStart, rangeLength));
                removeLength = rangeLength - view.getLimit();
                return;
            }
            // Op 0 uses the drag rules: a span 30..40 moved to 29..39 makes endOffset 29 and
            // lowers originalOffset by one.
            Point startPoint = SpanOperations.findSelectionBounds(endOffset, endOffset + depth, true, view);
            if(null != startPoint)
            {
                originalOffset += startPoint.x - endOffset;
                endOffset = startPoint.x;
                depth = startPoint.y - startPoint.x;
            }
            if(0 != startOffset)
            {
                Point tmpsSnapped = DocumentEditor.StyleApplier.adjustRange(view, new Point(endOffset, endOffset + depth), true);
                endOffset = tmpsSnapped.x;
                depth = tmpsSnapped.y - tmpsSnapped.x;
                Point bounds = SpanOperations.findSelectionBounds(endOffset, endOffset + depth, true, view);
                if(null != bounds)
                {
                    endOffset = bounds.x;
                    depth = bounds.y - bounds.x;
                }
            }
            // A Vector carries the delete count and a list flag; other data is the count or the
            // text itself.
            if(data instanceof Vector)
            {
                userData = (Integer)((Vector)data).elementAt(0);
                listFlag = (Integer)((Vector)data).elementAt(1);
            } else
            {
                userData = data;
            }
            cachedText = view.copy(new Point(endOffset, depth));
            removeLength = depth - view.getLimit();
        }
    }

    /**
     * Paragraph text and break edit. Except for RAW, the constructor moves endOffset to a nearby
     * element edge, snaps an empty range there and caches any span found, and setValue later turns
     * removeLength into a growth-adjusted length. apply either replaces that span or deletes the
     * text at endOffset, with a special path for a newline at a list prefix.
     */
    public static class ParagraphOp extends AbstractElement
    {

        /**
         * Runs once, when a span was cached or depth is -1: with rangeLength 8 and limit 300 at
         * construction removeLength is -292; at limit 305 it becomes 13 and depth becomes 13 - 8 =
         * 5, the growth since construction.
         */
        public void setValue(Object oneValue)
        {
            if((null != cachedText || -1 == depth) && !lengthAdjusted)
            {
                removeLength += view.getLimit();
                lengthAdjusted = true;
                depth = removeLength - rangeLength;
            }
        }

        public Segment apply()
        {
            Segment resultSegment = null;
            try
            {
                // A cached span or a positive removeLength selects the replace path: delete the
                // grown span, then insert the cache.
                if(null != cachedText || 0 < removeLength)
                {
                    if(null == data && 0 < removeLength)
                        data = view.copy(new Point(rangeStart, removeLength));
                    if(0 < removeLength)
                        resultSegment = view.deleteText(rangeStart, removeLength, true);
                    if(null != cachedText)
                    {
                        if(null != resultSegment)
                            editor.getComponent().applySegment(resultSegment, true, true, false);
                        resultSegment = view.insert(rangeStart, (TextRun)cachedText);
                    }
                    return resultSegment;
                }
                // Otherwise the text at endOffset is deleted over depth as left by the constructor
                // or setValue.
                if(data == null)
                    data = view.copy(new Point(endOffset, depth));
                // A single newline at a list prefix removes the character after the prefix and
                // then exchanges the prefix nodes back across it with swapRuns; other single
                // newlines are deleted with the flag false.
                if(((String)userData).length() == 1 && ((String)userData).charAt(0) == '\n')
                {
                    if(view.nodeAt(endOffset) instanceof ListPrefixNode)
                    {
                        int len = ((DocumentEditor)view).prefixLength(endOffset, true);
                        resultSegment = view.removeRange(endOffset + len, 1);
                        editor.getComponent().applySegment(resultSegment);
                        resultSegment = SpanOperations.swapRuns(endOffset + len, len, view);
                    } else
                    {
                        resultSegment = view.deleteText(endOffset, depth, false);
                    }
                } else
                if(endOffset - 1 > 0 && endOffset + 1 < view.getLength() && view.nodeAt(endOffset + 1) instanceof ListMarkerNode)
                {
                    // When a list marker follows endOffset, the deletion and its saved copy start
                    // one position earlier, replacing any earlier capture.
                    data = view.copy(new Point(endOffset - 1, depth));
                    resultSegment = view.deleteText(endOffset - 1, depth, true);
                } else
                {
                    resultSegment = view.deleteText(endOffset, depth, true);
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return resultSegment;
        }

        public Segment undo()
        {
            Segment resultSegment = null;
            try
            {
                // Undo of the replace path deletes the cached span and restores data, returning
                // only the last line's segment when several lines came back.
                if(0 < rangeLength || 0 < removeLength)
                {
                    if(0 < rangeLength)
                        resultSegment = view.deleteText(rangeStart, rangeLength, true);
                    if(null != data)
                    {
                        if(null != resultSegment)
                            editor.getComponent().applySegment(resultSegment, true, true, false);
                        resultSegment = view.insert(rangeStart, (TextRun)data);
                        LineEntry tmpseg[] = resultSegment.getLines();
                        if(tmpseg.length > 1)
                        {
                            editor.getComponent().applySegment(resultSegment, true, true, false);
                            LineEntry tmple = tmpseg[tmpseg.length - 1];
                            return new Segment(tmple.getStart(), tmple.getLength(), new LineEntry[] {tmple}, Segment.CHANGED);
                        }
                    }
                    return resultSegment;
                }
                // On the delete path, data goes back one position earlier when a list marker sits
                // at endOffset.
                if(endOffset - 1 > 0 && view.nodeAt(endOffset) instanceof ListMarkerNode)
                    resultSegment = view.insert(endOffset - 1, (TextRun)data);
                else
                    resultSegment = view.insert(endOffset, (TextRun)data);
            }
            catch(Exception exception) { }
            return resultSegment;
        }

        private int rangeStart;
        private int rangeLength;
        private int removeLength;
        private boolean lengthAdjusted;
        public static final int TEXT = 1;
        public static final int BREAK = 2;
        public static final int RAW = 3;

        ParagraphOp(int op, EditorOptions oneOptions, int startOff, int oneDepth, Object data)
        {
            removeLength = 0;
            lengthAdjusted = true;
            startOffset = op;
            editor = oneOptions;
            endOffset = startOff;
            depth = oneDepth;
            userData = data;
            view = editor.getBuffer();
            // RAW keeps the arguments as given and caches nothing.
            if(3 == startOffset)
                return;
            TextNode node = view.nodeAt(endOffset);
            boolean wasnewline = true;
            // wasnewline stays true unless data is a String without a newline and depth is not -1.
            if(null != data && data instanceof String && -1 != depth)
                wasnewline = ((String)data).indexOf("\n") != -1;
            // Inside a block element and not inserting a newline, an inline parent moves endOffset
            // to just before its line; before the document start, depth becomes -1 and endOffset
            // the start instead.
            if(node.getParent() instanceof BlockElement && !wasnewline)
                if(((HtmlElement)node.getParent()).isInline())
                {
                    endOffset = view.lineAt(endOffset).getStart() - 1;
                    if(endOffset < view.getStart())
                    {
                        depth = -1;
                        endOffset = view.getStart();
                    } else
                    {
                        Node li = view.lineAt(endOffset).getNode();
                        if(li instanceof BlockElement)
                        {
                            TableModel model = view.tableAt(endOffset);
                            TableModel.TableCell cell = null;
                            if(null != model)
                                cell = model.getCellAt(endOffset);
                            HtmlElement element = (HtmlElement)li;
                            // When the preceding line's element is inline, block-level, or in a
                            // table cell not holding the next position, endOffset returns to the
                            // line start and depth becomes -1.
                            if(element.isInline() || element.isBlockLevel() || null != cell && !cell.contains(endOffset + 1))
                            {
                                depth = -1;
                                endOffset++;
                            }
                        }
                    }
                } else
                if(view.getLength() - 2 > endOffset && node instanceof CharNode && ((CharNode)node).isOpening())
                {
                    // A non-inline parent at an opening marker away from the buffer's end steps
                    // forward past that marker.
                    endOffset++;
                } else
                {
                    TextNode prevnode;
                    // Otherwise endOffset steps back over a closing marker that shares the node's
                    // parent.
                    if(endOffset > view.getStart() && (prevnode = view.nodeAt(endOffset - 1)) instanceof CharNode && !((CharNode)prevnode).isOpening() && prevnode.getParent() == node.getParent())
                        endOffset--;
                }
            rangeStart = endOffset;
            rangeLength = 0;
            // With an empty range and wasnewline false, snapRange goes straight to
            // expandToMarkers, which needs a non-empty range, so only the newline case can widen
            // the span here.
            Point tmpsSnapped = SpanOperations.snapRange(new Point(rangeStart, rangeStart + rangeLength), wasnewline, view);
            if(null != tmpsSnapped)
            {
                rangeStart = tmpsSnapped.x;
                rangeLength = tmpsSnapped.y - tmpsSnapped.x;
            }
            if(0 < rangeLength)
                cachedText = view.copy(new Point(rangeStart, rangeLength));
            // Stored as span length minus limit for setValue to correct; depth is set to -1 so
            // setValue runs even when nothing was cached.
            removeLength = rangeLength - view.getLimit();
            lengthAdjusted = false;
            depth = -1;
        }
    }

    /**
     * Table edits keyed by the constants below. Structural kinds cache the table's text at
     * construction and swap it in and out; attribute kinds keep new attribute tables from the
     * constructor and save old ones during apply. apply and undo both look the table up again at
     * endOffset, so they work on the table now at that position.
     */
    public static class TableOp extends AbstractElement
    {

        public Segment apply()
        {
            Segment resultSegment = null;
            int caretPosition = 0;
            // findTable is rerun each time, replacing whatever the constructor stored in userData.
            userData = view.findTable(endOffset);
            try
            {
                switch(startOffset)
                {
                case 1: // '\001'
                {
                    // LAYOUT works like ListItemOp's LIST kind, with a second table lookup one
                    // position later when none is found at endOffset.
                    if(userData == null)
                        userData = view.findTable(endOffset + 1);
                    int i = applyOffsets[0];
                    int j = view.lineIndex(view.lineAt(view.getLength() - 1));
                    int k = view.lineByIndex(j - applyOffsets[1]).getEnd();
                    if(data == null)
                        data = view.copy(new Point(i, k - i));
                    editor.getCaret().setPosition(caretPosition);
                    LineEntry afternode = view.lineAt(i - 1);
                    TextNode prevnode = null;
                    if(k < view.getLength())
                        prevnode = view.nodeAt(k);
                    resultSegment = view.removeRange(i, k - i);
                    if(afternode != null && prevnode != null)
                    {
                        int i1 = view.positionOf(prevnode);
                        if(i1 == -1)
                            i--;
                        else
                        if(view.lineAt(i1) == afternode)
                            i--;
                    }
                    editor.getCaret().setPosition(i);
                    editor.getComponent().applySegment(resultSegment, true, true, false);
                    resultSegment = view.insert(i, (TextRun)cachedText);
                    break;
                }

                case 2: // '\002'
                case 3: // '\003'
                case 11: // '\013'
                case 12: // '\f'
                {
                    // Row and column kinds replace the whole current table span with the cached
                    // table text, capturing the current one on the first apply.
                    int j1 = ((TableModel)userData).getStartIndex();
                    int k1 = ((TableModel)userData).getLength();
                    if(data == null)
                        data = view.copy(new Point(j1, k1));
                    resultSegment = view.removeRange(j1, k1);
                    editor.getComponent().applySegment(resultSegment, true, true, false);
                    resultSegment = view.insert(j1, (TextRun)cachedText);
                    break;
                }

                case 4: // '\004'
                    // INSERT_TABLE only inserts the cached table at endOffset.
                    resultSegment = view.insert(endOffset, (TextRun)cachedText);
                    break;

                case 5: // '\005'
                case 6: // '\006'
                    // REPLACE_TABLE and DELETE_TABLE first remove the table found at endOffset, if
                    // any, capturing it on the first apply.
                    if(userData != null)
                    {
                        int l1 = ((TableModel)userData).getStartIndex();
                        int i2 = ((TableModel)userData).getLength();
                        if(data == null)
                            data = view.copy(new Point(l1, i2));
                        resultSegment = view.removeRange(l1, i2);
                        editor.getComponent().applySegment(resultSegment, true, true, false);
                    }
                    resultSegment = view.insert(endOffset, (TextRun)cachedText);
                    break;

                case 7: // '\007'
                {
                    // TABLE_ATTRIBUTES saves the element's attributes, copies the new ones onto
                    // it, and restyles the table.
                    TableModel m1 = (TableModel)userData;
                    oldAttributes = new AttributeTable();
                    AttributeTable.copy(oldAttributes, m1.getElement().getAttributes());
                    AttributeTable.copy(m1.getElement().getAttributes(), newAttributes);
                    DocumentEditor.StyleApplier.apply(m1.getElement(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    resultSegment = new Segment(m1.getStartIndex(), m1.getLength(), m1.getLines(), Segment.TABLE_CHANGED);
                    break;
                }

                case 8: // '\b'
                {
                    // ROW_ATTRIBUTES visits each cell of the row at endOffset, skipping cells
                    // whose span type is 1; each visited cell's attributes are saved in visit
                    // order and replaced with the rowAttributes entry at the cell's index.
                    TableModel m2 = (TableModel)userData;
                    int j2 = m2.rowIndexAt(endOffset);
                    TableModel.TableRow r = m2.getRow(j2);
                    oldAttributes = new AttributeTable();
                    AttributeTable.copy(oldAttributes, m2.getCellAt(endOffset).getElement().getAttributes());
                    oldCellAttributes = new ElementList();
                    for(int s2 = 0; s2 < r.getCellCount(); s2++)
                    {
                        TableModel.TableCell c = r.getCell(s2);
                        if(c.getSpanType() != 1)
                        {
                            AttributeTable cellSave = new AttributeTable();
                            AttributeTable.copy(cellSave, c.getElement().getAttributes());
                            oldCellAttributes.add(cellSave);
                            newAttributes = (AttributeTable)rowAttributes.get(s2);
                            AttributeTable.clear(c.getElement().getAttributes());
                            AttributeTable.copy(c.getElement().getAttributes(), newAttributes);
                        }
                    }

                    DocumentEditor.StyleApplier.apply(m2.getElement(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    resultSegment = new Segment(m2.getStartIndex(), m2.getLength(), m2.getLines(), Segment.TABLE_CHANGED);
                    break;
                }

                case 9: // '\t'
                {
                    // COLUMN_ATTRIBUTES does the same down the column at endOffset, skipping rows
                    // too short to reach it; columnAttributes is read by row index.
                    TableModel m3 = (TableModel)userData;
                    int k2 = m3.columnIndexAt(endOffset);
                    int l2 = m3.getRowCount();
                    oldAttributes = new AttributeTable();
                    AttributeTable.copy(oldAttributes, m3.getCellAt(endOffset).getElement().getAttributes());
                    oldCellAttributes = new ElementList();
                    for(int r1 = 0; r1 < l2; r1++)
                    {
                        TableModel.TableRow r = m3.getRow(r1);
                        if(r.getCellCount() > k2)
                        {
                            TableModel.TableCell cell3 = r.getCell(k2);
                            if(cell3.getSpanType() != 1)
                            {
                                AttributeTable cellSave = new AttributeTable();
                                AttributeTable.copy(cellSave, cell3.getElement().getAttributes());
                                oldCellAttributes.add(cellSave);
                                AttributeTable cellAttributes = (AttributeTable)columnAttributes.get(r1);
                                AttributeTable.clear(cell3.getElement().getAttributes());
                                AttributeTable.copy(cell3.getElement().getAttributes(), cellAttributes);
                            }
                        }
                    }

                    DocumentEditor.StyleApplier.apply(m3.getElement(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    resultSegment = new Segment(m3.getStartIndex(), m3.getLength(), m3.getLines(), Segment.TABLE_CHANGED);
                    break;
                }

                case 10: // '\n'
                {
                    // CELL_ATTRIBUTES replaces the cell's attributes one by one and, when the type
                    // changed, retags the element as td for type 0 and th otherwise.
                    TableModel.TableCell tableCellSave = ((TableModel)userData).getCellAt(endOffset);
                    oldAttributes = new AttributeTable();
                    AttributeTable.copy(oldAttributes, tableCellSave.getElement().getAttributes());
                    oldCellType = tableCellSave.getCellType();
                    tableCellSave.clearAttributes();
                    Enumeration names = newAttributes.names();
                    while(names.hasMoreElements()) 
                    {
                        String attrname = (String)names.nextElement();
                        tableCellSave.setAttribute(attrname, newAttributes.get(attrname));
                    }
                    DocumentEditor.StyleApplier.apply(tableCellSave.getElement(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    if(oldCellType != newCellType)
                    {
                        tableCellSave.setCellType(newCellType);
                        if(newCellType == 0)
                            tableCellSave.getElement().setTag("td");
                        else
                            tableCellSave.getElement().setTag("th");
                    }
                    int i3 = tableCellSave.getStart();
                    int j3 = tableCellSave.getLength();
                    // Attribute kinds leave the text alone, so their segments are built over the
                    // table or cell span.
                    resultSegment = new Segment(i3, j3, view.getLines(i3, j3), Segment.TABLE_CHANGED);
                    break;
                }

                default:
                    break;
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return resultSegment;
        }

        public Segment undo()
        {
            Segment resultSegment = null;
            // Undo also rereads the table at endOffset.
            userData = view.findTable(endOffset);
            try
            {
                switch(startOffset)
                {
                case 1: // '\001'
                {
                    // LAYOUT undo mirrors ListItemOp's LIST undo.
                    int i = undoOffsets[0];
                    int j = view.lineIndex(view.lineAt(i));
                    int k = view.lineByIndex(j + undoOffsets[1]).getEnd();
                    LineEntry afternode = view.lineAt(i - 1);
                    TextNode prevnode = null;
                    if(k < view.getLength())
                        prevnode = view.nodeAt(k);
                    resultSegment = view.removeRange(i, k - i);
                    if(afternode != null && prevnode != null)
                    {
                        int l = view.positionOf(prevnode);
                        if(l == -1)
                            i--;
                        else
                        if(view.lineAt(l) == afternode)
                            i--;
                    }
                    editor.getCaret().setPosition(i);
                    editor.getComponent().applySegment(resultSegment, true, true, false);
                    resultSegment = view.insert(i, (TextRun)data);
                    break;
                }

                case 2: // '\002'
                case 3: // '\003'
                case 11: // '\013'
                case 12: // '\f'
                {
                    // Removes the current table span and restores the table text apply captured.
                    int j1 = ((TableModel)userData).getStartIndex();
                    resultSegment = view.removeRange(((TableModel)userData).getStartIndex(), ((TableModel)userData).getLength());
                    editor.getComponent().applySegment(resultSegment, true, true, false);
                    resultSegment = view.insert(j1, (TextRun)data);
                    break;
                }

                case 4: // '\004'
                    // INSERT_TABLE undo removes the table now at endOffset without reinserting
                    // anything.
                    resultSegment = view.removeRange(((TableModel)userData).getStartIndex(), ((TableModel)userData).getLength());
                    break;

                case 5: // '\005'
                case 6: // '\006'
                    // REPLACE_TABLE and DELETE_TABLE undo remove the table and restore the text
                    // captured by apply, if any.
                    resultSegment = view.removeRange(((TableModel)userData).getStartIndex(), ((TableModel)userData).getLength());
                    editor.getComponent().applySegment(resultSegment, true, true, false);
                    resultSegment = null;
                    if(data != null)
                        resultSegment = view.insert(endOffset, (TextRun)data);
                    break;

                case 7: // '\007'
                {
                    TableModel m1 = (TableModel)userData;
                    // Copies the saved attributes back onto the element and restyles the table.
                    AttributeTable.copy(m1.getElement().getAttributes(), oldAttributes);
                    DocumentEditor.StyleApplier.apply(m1.getElement(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    resultSegment = new Segment(m1.getStartIndex(), m1.getLength(), m1.getLines(), Segment.TABLE_CHANGED);
                    break;
                }

                case 8: // '\b'
                {
                    TableModel m2 = (TableModel)userData;
                    TableModel.TableRow row = m2.getRow(m2.rowIndexAt(endOffset));
                    int saved = 0;
                    // Cells are visited in the same order and with the same skip rule as apply, so
                    // the saved list is consumed in step.
                    for(int s = 0; s < row.getCellCount(); s++)
                    {
                        TableModel.TableCell c = row.getCell(s);
                        if(c.getSpanType() != 1)
                        {
                            AttributeTable.clear(c.getElement().getAttributes());
                            AttributeTable.copy(c.getElement().getAttributes(), (AttributeTable)oldCellAttributes.get(saved++));
                        }
                    }

                    DocumentEditor.StyleApplier.apply(m2.getElement(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    resultSegment = new Segment(m2.getStartIndex(), m2.getLength(), m2.getLines(), Segment.TABLE_CHANGED);
                    break;
                }

                case 9: // '\t'
                {
                    TableModel m3 = (TableModel)userData;
                    int k2 = m3.columnIndexAt(endOffset);
                    int l2 = m3.getRowCount();
                    int saved = 0;
                    // Same in-step restore down the column, with apply's row and span checks.
                    for(int r = 0; r < l2; r++)
                    {
                        TableModel.TableRow r1 = m3.getRow(r);
                        if(r1.getCellCount() > k2)
                        {
                            TableModel.TableCell cell3 = r1.getCell(k2);
                            if(cell3.getSpanType() != 1)
                            {
                                AttributeTable.clear(cell3.getElement().getAttributes());
                                AttributeTable.copy(cell3.getElement().getAttributes(), (AttributeTable)oldCellAttributes.get(saved++));
                            }
                        }
                    }

                    DocumentEditor.StyleApplier.apply(m3.getElement(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    resultSegment = new Segment(m3.getStartIndex(), m3.getLength(), m3.getLines(), Segment.TABLE_CHANGED);
                    break;
                }

                case 10: // '\n'
                {
                    TableModel.TableCell tableCellSave = ((TableModel)userData).getCellAt(endOffset);
                    tableCellSave.clearAttributes();
                    Enumeration names = oldAttributes.names();
                    while(names.hasMoreElements()) 
                    {
                        String attrname = (String)names.nextElement();
                        tableCellSave.setAttribute(attrname, oldAttributes.get(attrname));
                    }
                    DocumentEditor.StyleApplier.apply(tableCellSave.getElement(), view.getRoot().getStyles(), view.getRoot().getMedium(), editor);
                    // The cell type and tag are restored only when apply changed them.
                    if(oldCellType != newCellType)
                    {
                        tableCellSave.setCellType(oldCellType);
                        if(oldCellType == 0)
                            tableCellSave.getElement().setTag("td");
                        else
                            tableCellSave.getElement().setTag("th");
                    }
                    int i2 = tableCellSave.getStart();
                    int j2b = tableCellSave.getLength();
                    resultSegment = new Segment(i2, j2b, view.getLines(i2, j2b), Segment.TABLE_CHANGED);
                    break;
                }

                default:
                    break;
                }
            }
            catch(Exception exception) { }
            return resultSegment;
        }

        public static final int LAYOUT = 1;
        public static final int INSERT_ROW = 2;
        public static final int DELETE_ROW = 3;
        public static final int INSERT_TABLE = 4;
        public static final int REPLACE_TABLE = 5;
        public static final int DELETE_TABLE = 6;
        public static final int TABLE_ATTRIBUTES = 7;
        public static final int ROW_ATTRIBUTES = 8;
        public static final int COLUMN_ATTRIBUTES = 9;
        public static final int CELL_ATTRIBUTES = 10;
        public static final int INSERT_COLUMN = 11;
        public static final int DELETE_COLUMN = 12;
        /**
         * Attributes to set for TABLE_ATTRIBUTES and CELL_ATTRIBUTES, taken from data in the
         * constructor; ROW_ATTRIBUTES apply reassigns it while visiting cells.
         */
        private AttributeTable newAttributes;
        /**
         * Attributes saved by apply for undo.
         */
        private AttributeTable oldAttributes;
        /**
         * Per-row attributes for the column, in row order, taken from data.
         */
        private ElementList columnAttributes;
        /**
         * Per-cell attributes for the row, taken from data, skipping cells with span type 1.
         */
        private ElementList rowAttributes;
        /**
         * Attributes saved by row and column apply, in visit order.
         */
        private ElementList oldCellAttributes;
        private int newCellType;
        private int oldCellType;
        private int applyOffsets[];
        private int undoOffsets[];

        TableOp(int op, EditorOptions oneOptions, int startOff, int dep, Object data)
        {
            newAttributes = null;
            oldAttributes = null;
            columnAttributes = null;
            rowAttributes = null;
            startOffset = op;
            endOffset = startOff;
            depth = dep;
            editor = oneOptions;
            view = editor.getBuffer();
            // Kinds 4, 5 and 6 fall through: INSERT_TABLE takes its length from the table in data,
            // 4 to 6 take the start from it, and every structural kind caches the table's span, or
            // the given span when data is null and dep is positive.
            switch(startOffset)
            {
            case 1: // '\001'
            {
                applyOffsets = new int[2];
                undoOffsets = new int[2];
                LineEntry firstLine = view.lineAt(startOff);
                LineEntry lastLine = view.lineAt(startOff + depth);
                CharNode acharnode[] = view.markersBetween(firstLine, lastLine);
                int epos_line = view.lineIndex(view.lineAt(view.getLength() - 1));
                if(acharnode[0] == null && acharnode[1] == null)
                {
                    applyOffsets[0] = firstLine.getStart();
                    applyOffsets[1] = epos_line - view.lineIndex(lastLine);
                    undoOffsets[1] = view.lineIndex(lastLine) - view.lineIndex(firstLine);
                } else
                {
                    if(acharnode[0] != null)
                    {
                        CharNode citem = acharnode[0];
                        applyOffsets[0] = view.positionOf(citem);
                    } else
                    {
                        applyOffsets[0] = firstLine.getStart();
                    }
                    int startline = applyOffsets[0];
                    if(acharnode[1] != null)
                    {
                        CharNode citem = acharnode[1];
                        int endline = view.positionOf(citem);
                        int epos_sline = view.lineIndex(view.lineAt(endline));
                        applyOffsets[1] = epos_line - epos_sline;
                        undoOffsets[1] = epos_sline - view.lineIndex(view.lineAt(startline));
                    } else
                    {
                        applyOffsets[1] = epos_line - view.lineIndex(lastLine);
                        undoOffsets[1] = view.lineIndex(lastLine) - view.lineIndex(view.lineAt(startline));
                    }
                }
                undoOffsets[0] = applyOffsets[0];
                int newstart = view.lineIndex(view.lineAt(undoOffsets[0]));
                int newend = view.lineByIndex(newstart + undoOffsets[1]).getEnd();
                cachedText = view.copy(new Point(undoOffsets[0], newend - undoOffsets[0]));
                break;
            }

            case 4: // '\004'
                depth = ((TableModel)data).getLength();
                // fall through

            case 5: // '\005'
            case 6: // '\006'
                endOffset = ((TableModel)data).getStartIndex();
                // fall through

            case 2: // '\002'
            case 3: // '\003'
            case 11: // '\013'
            case 12: // '\f'
                if(data != null)
                    cachedText = view.copy(new Point(((TableModel)data).getStartIndex(), ((TableModel)data).getLength()));
                else
                if(dep > 0)
                    cachedText = view.copy(new Point(startOff, dep));
                break;

            case 7: // '\007'
                newAttributes = new AttributeTable();
                AttributeTable.copy(newAttributes, ((TableModel)data).getElement().getAttributes());
                break;

            case 8: // '\b'
            {
                TableModel m = (TableModel)data;
                TableModel.TableRow r = m.getRow(m.rowIndexAt(endOffset));
                rowAttributes = new ElementList();
                for(int al1 = 0; al1 < r.getCellCount(); al1++)
                {
                    TableModel.TableCell cptr = r.getCell(al1);
                    if(cptr.getSpanType() != 1)
                    {
                        newAttributes = new AttributeTable();
                        AttributeTable.copy(newAttributes, cptr.getElement().getAttributes());
                        rowAttributes.add(newAttributes);
                    }
                }

                break;
            }

            case 9: // '\t'
            {
                TableModel m_2 = (TableModel)data;
                int j_2 = m_2.columnIndexAt(endOffset);
                int l_2 = m_2.getRowCount();
                columnAttributes = new ElementList();
                if(columnAttributes.size() <= 0)
                {
                    for(int r1 = 0; r1 < l_2; r1++)
                    {
                        TableModel.TableRow row = m_2.getRow(r1);
                        if(row.getCellCount() > j_2)
                        {
                            TableModel.TableCell cell = row.getCell(j_2);
                            if(cell.getSpanType() != 1)
                            {
                                AttributeTable cellAttributesSave = new AttributeTable();
                                AttributeTable.copy(cellAttributesSave, cell.getElement().getAttributes());
                                columnAttributes.add(cellAttributesSave);
                            }
                        }
                    }

                }
                break;
            }

            case 10: // '\n'
            {
                // data is the edited TableCell here, not a TableModel.
                TableModel.TableCell tableCellSave = (TableModel.TableCell)data;
                newAttributes = new AttributeTable();
                AttributeTable.copy(newAttributes, tableCellSave.getElement().getAttributes());
                newCellType = tableCellSave.getCellType();
                break;
            }

            default:
                break;
            }
            // userData ends as data for every kind; apply and undo replace it with a fresh lookup.
            userData = data;
        }
    }

    /**
     * Character style edit. The constructor widens the span to table, line and element edges and
     * caches it, and apply swaps in the cache. Undo restores captured text when the span was
     * widened, and otherwise reapplies the style as an inline element through applyInline.
     */
    public static class CharStyleOp extends AbstractElement
    {

        public int getRangeStart()
        {
            return rangeStart;
        }

        public Segment apply()
        {
            Segment resultSegment = null;
            try
            {
                // For CLASS, the class of the element at endOffset is saved at apply time for
                // undo.
                if(startOffset == 9)
                    className = ((HtmlElement)editor.getBuffer().nodeAt(endOffset).getParent()).getAttributes().get("class");
                // Text is captured only when the span was widened; otherwise undo rebuilds the
                // style instead.
                if(data == null && (endOffset != rangeStart || adjusted || depth != rangeLength))
                    data = view.copy(new Point(rangeStart, rangeLength));
                resultSegment = view.removeRange(rangeStart, rangeLength);
                editor.getComponent().applySegment(resultSegment, true, true, false);
                resultSegment = view.insert(rangeStart, (TextRun)cachedText);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return resultSegment;
        }

        public Segment undo()
        {
            Segment resultSegment = null;
            // Captured text takes precedence; without it the kind chooses the inline element to
            // reapply.
            if(data != null && (endOffset != rangeStart || adjusted || depth != rangeLength))
            {
                try
                {
                    resultSegment = view.removeRange(rangeStart, rangeLength);
                    editor.getComponent().applySegment(resultSegment, true, true, false);
                    resultSegment = view.insert(rangeStart, (TextRun)data);
                }
                catch(Exception exception) { }
            } else
                switch(startOffset)
                {
                case 1: // '\001'
                {
                    HtmlElement tagClass;
                    // usesPresentationTags picks b, i and u; otherwise strong, em, and a span
                    // carrying an underline declaration are used.
                    if(editor.usesPresentationTags())
                        tagClass = new HtmlElement("b");
                    else
                        tagClass = new HtmlElement("strong");
                    // The boolean passed to applyInline comes from userData, a CharacterStyle;
                    // bold and strong both count.
                    boolean flag = ((CharacterStyle)userData).isBold() || ((CharacterStyle)userData).isStrong();
                    resultSegment = editor.getBuffer().applyInline(endOffset, depth, tagClass, flag);
                    break;
                }

                case 2: // '\002'
                {
                    HtmlElement tagClass;
                    if(editor.usesPresentationTags())
                        tagClass = new HtmlElement("i");
                    else
                        tagClass = new HtmlElement("em");
                    boolean flag = ((CharacterStyle)userData).isItalic() || ((CharacterStyle)userData).isEmphasis();
                    resultSegment = editor.getBuffer().applyInline(endOffset, depth, tagClass, flag);
                    break;
                }

                case 3: // '\003'
                {
                    HtmlElement tagClass;
                    if(editor.usesPresentationTags())
                    {
                        tagClass = new HtmlElement("u");
                    } else
                    {
                        tagClass = new HtmlElement("span");
                        tagClass.getAttributes().set("style", (new StringBuffer()).append(StyleSheet.TEXT_DECORATION).append(":underline").toString());
                        DeclarationBlock style = editor.getHistoryBuffer().createStyle();
                        style.setProperty(StyleSheet.TEXT_DECORATION, "underline");
                        tagClass.setStyle(style);
                    }
                    boolean flag = ((CharacterStyle)userData).isUnderline();
                    resultSegment = editor.getBuffer().applyInline(endOffset, depth, tagClass, flag);
                    break;
                }

                case 4: // '\004'
                {
                    HtmlElement tagClass = new HtmlElement("span");
                    String color;
                    // A null color is written as Automatic and passes false.
                    if(((CharacterStyle)userData).getColor() != null)
                        color = ColorNames.toHexString(((CharacterStyle)userData).getColor());
                    else
                        color = "Automatic";
                    tagClass.getAttributes().set("style", (new StringBuffer()).append(StyleSheet.COLOR).append(":").append(color).toString());
                    DeclarationBlock style = editor.getHistoryBuffer().createStyle();
                    style.setProperty(StyleSheet.COLOR, color);
                    tagClass.setStyle(style);
                    boolean flag;
                    if(color.equalsIgnoreCase("Automatic"))
                        flag = false;
                    else
                        flag = true;
                    resultSegment = editor.getBuffer().applyInline(endOffset, depth, tagClass, flag);
                    break;
                }

                case 5: // '\005'
                {
                    HtmlElement tagClass = new HtmlElement("span");
                    String tagStr = ((CharacterStyle)userData).getFontFamily();
                    tagClass.getAttributes().set("style", (new StringBuffer()).append(StyleSheet.FONT_FAMILY).append(":").append(tagStr).toString());
                    DeclarationBlock style = editor.getHistoryBuffer().createStyle();
                    style.setProperty(StyleSheet.FONT_FAMILY, tagStr);
                    tagClass.setStyle(style);
                    resultSegment = editor.getBuffer().applyInline(endOffset, depth, tagClass, true);
                    break;
                }

                case 6: // '\006'
                {
                    HtmlElement tagClass = new HtmlElement("span");
                    String sizeStr = new Integer(((CharacterStyle)userData).getFontSize()).toString();
                    boolean flag = true;
                    // The boolean is false when the size text equals the language string under the
                    // key NFZ.
                    if(sizeStr.equalsIgnoreCase(editor.getLanguage().getString("NFZ")))
                        flag = false;
                    // The unit comes from the drag handler and is appended to the size in both the
                    // style attribute and the declaration.
                    String h = editor.getDragHandler().getUnit();
                    tagClass.getAttributes().set("style", (new StringBuffer()).append(StyleSheet.FONT_SIZE).append(":").append(sizeStr).append(h).toString());
                    DeclarationBlock style = editor.getHistoryBuffer().createStyle();
                    style.setProperty(StyleSheet.FONT_SIZE, (new StringBuffer()).append(sizeStr).append(h).toString());
                    tagClass.setStyle(style);
                    resultSegment = editor.getBuffer().applyInline(endOffset, depth, tagClass, flag);
                    break;
                }

                case 7: // '\007'
                {
                    HtmlElement tagClass = new HtmlElement("sub");
                    // Subscript passes true when the vertical align is 1; superscript below does
                    // so when it is 2.
                    boolean flag = ((CharacterStyle)userData).getVerticalAlign() == 1;
                    resultSegment = editor.getBuffer().applyInline(endOffset, depth, tagClass, flag);
                    break;
                }

                case 8: // '\b'
                {
                    HtmlElement tagClass = new HtmlElement("sup");
                    boolean flag = ((CharacterStyle)userData).getVerticalAlign() == 2;
                    resultSegment = editor.getBuffer().applyInline(endOffset, depth, tagClass, flag);
                    break;
                }

                case 9: // '\t'
                {
                    HtmlElement tagClass = new HtmlElement("span");
                    // Uses the class saved by apply, so undo of CLASS needs apply to have run.
                    tagClass.getAttributes().set("class", className);
                    resultSegment = editor.getBuffer().applyInline(endOffset, depth, tagClass, true);
                    break;
                }

                default:
                    break;
                }
            return resultSegment;
        }

        private String className;
        private int rangeStart;
        private int rangeLength;
        /**
         * True when snapping moved the start or changed the length.
         */
        private boolean adjusted;
        public static final int BOLD = 1;
        public static final int ITALIC = 2;
        public static final int UNDERLINE = 3;
        public static final int COLOR = 4;
        public static final int FONT_FAMILY = 5;
        public static final int FONT_SIZE = 6;
        public static final int SUBSCRIPT = 7;
        public static final int SUPERSCRIPT = 8;
        public static final int CLASS = 9;

        CharStyleOp(int op, EditorOptions oneOptions, int startOff, int dep, Object data)
        {
            className = null;
            adjusted = false;
            startOffset = op;
            rangeStart = startOff;
            endOffset = startOff;
            rangeLength = dep;
            depth = dep;
            editor = oneOptions;
            view = oneOptions.getBuffer();
            userData = data;
            // Tables first: a span crossing cells is stretched to whole tables.
            Point boundPoint = SpanOperations.clampToLines(new Point(rangeStart, rangeStart + rangeLength), view);
            if(null != boundPoint)
            {
                rangeStart = boundPoint.x;
                rangeLength = boundPoint.y - boundPoint.x;
            }
            LineEntry startlinentry = view.lineAt(rangeStart);
            // For an HtmlElement end node, a span starting mid-line and ending on another line
            // starts from its first line's start when the end's li exists and lies outside the
            // start's li: start 57 on a line at 50 with length 20 becomes start 50, length 27.
            if(startlinentry.getStart() != rangeStart)
            {
                LineEntry endlinentry = view.lineAt(rangeStart + rangeLength);
                Node end_content = endlinentry.getNode();
                if(startlinentry != endlinentry && null != end_content && end_content instanceof HtmlElement)
                    end_content = ((HtmlElement)end_content).findAncestor("li", true);
                if(startlinentry != endlinentry && null != end_content)
                {
                    Node start_content = startlinentry.getNode();
                    if(null != start_content && start_content instanceof HtmlElement)
                    {
                        Node start_item = ((HtmlElement)start_content).findAncestor("li", true);
                        if(null == start_item || !start_item.contains(end_content))
                        {
                            rangeLength += rangeStart - startlinentry.getStart();
                            rangeStart = startlinentry.getStart();
                        }
                    }
                }
            }
            Point startPoint = SpanOperations.snapStart(new Point(rangeStart, rangeStart + rangeLength), false, view);
            if(null != startPoint)
            {
                rangeStart = startPoint.x;
                rangeLength = startPoint.y - startPoint.x;
            }
            Point rangePoint = SpanOperations.snapRange(new Point(rangeStart, rangeStart + rangeLength), false, view);
            if(null != rangePoint)
            {
                rangeStart = rangePoint.x;
                rangeLength = rangePoint.y - rangePoint.x;
            }
            cachedText = view.copy(new Point(rangeStart, rangeLength));
            adjusted = endOffset != rangeStart || depth != rangeLength;
        }
    }

    public SpanOperations()
    {
    }

    /**
     * Any exception from parseLength yields the fallback.
     */
    private static int parseLengthOr(String value, int fallback)
    {
        try
        {
            return HtmlRenderUtil.parseLength(value);
        }
        catch(Exception exception)
        {
            return fallback;
        }
    }

    /**
     * nType selects the class, from 1 for CharStyleOp through 14 for SpanEdit in case order, and
     * subType becomes its op; any other nType returns null.
     */
    public static DocumentContext createOperation(int nType, int subType, EditorOptions oneOptions, int position, int length, Object obj)
    {
        AbstractElement som = null;
        switch(nType)
        {
        case 1: // '\001'
            som = new CharStyleOp(subType, oneOptions, position, length, obj);
            break;

        case 2: // '\002'
            som = new ParagraphOp(subType, oneOptions, position, length, obj);
            break;

        case 3: // '\003'
            som = new TryOp(subType, oneOptions, position, length, obj);
            break;

        case 4: // '\004'
            som = new WrapOp(subType, oneOptions, position, length, obj);
            break;

        case 5: // '\005'
            som = new RunOp(subType, oneOptions, position, length, obj);
            break;

        case 6: // '\006'
            som = new RangeOp(subType, oneOptions, position, length, obj);
            break;

        case 7: // '\007'
            som = new EmptyRangeOp(subType, oneOptions, position, length, obj);
            break;

        case 8: // '\b'
            som = new CharOp(subType, oneOptions, position, length, obj);
            break;

        case 9: // '\t'
            som = new ImageOp(subType, oneOptions, position, length, obj);
            break;

        case 10: // '\n'
            som = new TableOp(subType, oneOptions, position, length, obj);
            break;

        case 11: // '\013'
            som = new DeleteOp(subType, oneOptions, position, length, obj);
            break;

        case 12: // '\f'
            som = new ClassOp(subType, oneOptions, position, length, obj);
            break;

        case 13: // '\r'
            som = new ListItemOp(subType, oneOptions, position, length, obj);
            break;

        case 14: // '\016'
            som = new SpanEdit(subType, oneOptions, position, length, obj);
            break;

        default:
            break;
        }
        return som;
    }

    /**
     * Returns null when both ends lie in the same cell, which includes both lying outside tables.
     * Otherwise a start inside a table moves to that table's start, and an end inside a table
     * moves to that table's end.
     */
    private static Point clampToLines(Point point, Model buffer)
    {
        int startPos = point.x;
        int endPos = point.y;
        TableModel startModel = buffer.tableAt(startPos);
        TableModel endModel = buffer.tableAt(endPos);
        TableModel.TableCell startCell = null == startModel ? null : startModel.getCellAt(startPos);
        TableModel.TableCell endCell = null == endModel ? null : endModel.getCellAt(endPos);
        if(startCell != endCell)
        {
            if(null != startCell)
                startPos = startModel.getStartIndex();
            // An end exactly at its table's start index is not moved.
            if(null != endCell && endPos > endModel.getStartIndex())
                endPos = endModel.getEndIndex();
            return new Point(startPos, endPos);
        } else
        {
            return null;
        }
    }

    /**
     * Adjusts the ends of [range.x, range.y) around block edges. Returns null when nothing moved
     * or the range is empty, reversed or outside the buffer, and, unless tryHarder, when it
     * already starts at a line start.
     */
    private static Point snapStart(Point range, boolean tryHarder, Model m)
    {
        LineEntry origStart = m.lineAt(range.x);
        LineEntry prevLine = m.previousLine(origStart);
        boolean atLineStart = origStart.getStart() == range.x;
        if(atLineStart && !tryHarder || m.getStart() > range.x || m.getLength() <= range.y || range.x >= range.y)
            return null;
        Node startNode = origStart.getNode();
        int startPos = range.x;
        int endPos = range.y;
        LineEntry origEnd = m.lineAt(endPos);
        boolean atLineEnd = origEnd.getStart() == endPos;
        Node endNode = origEnd.getNode();
        LineEntry nextLine = m.nextLine(origEnd);
        // An end exactly at the start of a block-level line takes in that line's first position
        // unless it is a closing marker.
        if(atLineEnd && (!atLineStart || tryHarder) && endNode instanceof BlockElement && ((HtmlElement)endNode).isBlockLevel())
        {
            TextNode tmpNode = m.nodeAt(endPos);
            if(tmpNode instanceof CharNode && !((CharNode)tmpNode).isClosing())
                endPos++;
        }
        // If the end has not moved, the start is mid-line, and the next line's element is the
        // common ancestor of the start and end elements, the end moves to just before the next
        // line when the start sits in a different block-level child of it, or to the next line's
        // start when the start's element is that element.
        if(endPos == range.y && !atLineStart && null != nextLine && startNode.commonAncestor(endNode) == nextLine.getNode())
        {
            Node splitNode;
            if(nextLine.getNode() != startNode && (splitNode = Node.findChildContaining(nextLine.getNode(), startNode)) instanceof HtmlElement && ((HtmlElement)splitNode).isBlockLevel())
                endPos = nextLine.getStart() - 1;
            if(nextLine.getNode() == startNode)
                endPos = nextLine.getStart();
        }
        // A start on its line's last position in a block-level element extends the end to one
        // before the end line's end.
        if(endPos == range.y && origStart.getEnd() == startPos + 1 && startNode instanceof HtmlElement && ((HtmlElement)startNode).isBlockLevel())
            endPos = origEnd.getEnd() - 1;
        // If the previous line belongs to the end element, the start moves back to one before its
        // own line's start.
        if(null != prevLine && prevLine.getNode() == endNode)
            startPos = origStart.getStart() - 1;
        // When nothing has moved and the range starts at a line start, an inline end element lets
        // the start move to the previous line's start if that line's element is neither inline nor
        // block-level and it is plain text or in the cell holding the end.
        if(startPos == range.x && endPos == range.y && null != prevLine && (atLineStart || startPos == endPos) && ((HtmlElement)endNode).isInline())
        {
            int prevEnd = prevLine.getEnd() - 1;
            TableModel am = m.tableAt(prevEnd);
            boolean isRegText = null == am;
            if(null != am)
            {
                TableModel.TableCell cell = am.getCellAt(prevEnd);
                isRegText = null != cell && cell.contains(endPos);
            }
            HtmlElement prevElement = (HtmlElement)prevLine.getNode();
            if(isRegText && !prevElement.isInline() && !prevElement.isBlockLevel())
                startPos = prevLine.getStart();
        }
        // null signals no change, so callers keep their range.
        if(startPos == range.x && endPos == range.y)
            return null;
        else
            return new Point(startPos, endPos);
    }

    /**
     * Widens [range.x, range.y) so each end sits on the edge of the outermost block-level element
     * between it and the block the two ends share. It then trims the end back into a table cell,
     * clamps it below the buffer limit, and lets expandToMarkers adjust marker lines; it returns
     * null when the result equals the input.
     */
    public static Point snapRange(Point range, boolean tryHarder, Model m)
    {
        // A reversed range collapses to empty at range.x; this writes to the caller's Point.
        if(range.x > range.y)
            range.y = range.x;
        // Empty ranges without tryHarder, and ranges touching either end of the buffer, skip the
        // element walk and go to expandToMarkers, which returns null for an empty range.
        if(range.x == range.y && !tryHarder || m.getStart() > range.x || m.getLength() <= range.y || m.getStart() >= range.y || m.getLength() - 2 < range.x)
            return SpanOperations.expandToMarkers(range, m);
        int startPos = range.x;
        int endPos = range.y;
        Node startNode;
        // startNode climbs from the start character's element to its first non-inline ancestor.
        for(startNode = m.nodeAt(startPos).getParent(); ((HtmlElement)startNode).isInline(); startNode = startNode.getParent());
        Node startPrev = null;
        if(m.getStart() < startPos)
            startPrev = m.nodeAt(startPos - 1).getParent();
        // At the document start, a block-level start inside the root's first child uses its parent
        // as the preceding element.
        if(null == startPrev && startNode.isInside(m.getRoot().getFirstChild()) && startNode instanceof HtmlElement && ((HtmlElement)startNode).isBlockLevel())
            startPrev = startNode.getParent();
        // If the element before the start does not contain it, startNode becomes their common
        // ancestor, so both sides of the boundary count.
        if(null != startPrev && !startPrev.contains(startNode))
            startNode = startPrev.commonAncestor(startNode);
        Node endNode = m.nodeAt(endPos).getParent();
        Node endPrev = null;
        if(m.getStart() < endPos)
            endPrev = m.nodeAt(endPos - 1).getParent();
        // The end element is found the same way: first non-inline ancestor, then the common
        // ancestor with the element before the end.
        for(; ((HtmlElement)endNode).isInline(); endNode = endNode.getParent());
        if(null != endPrev && !endPrev.contains(endNode))
            endNode = endPrev.commonAncestor(endNode);
        Node sameBlock = startNode.commonAncestor(endNode);
        Node nextBlock = null;
        // The element after the end can widen the shared block when the end element is a
        // block-level BlockElement not inside it.
        if(m.getLength() > endPos + 1)
            nextBlock = m.nodeAt(endPos + 1).getParent();
        if(null == nextBlock && endNode.isInside(m.getRoot().getFirstChild()) && endNode instanceof HtmlElement && ((HtmlElement)endNode).isBlockLevel())
            nextBlock = endNode.getParent();
        if(null != nextBlock && !nextBlock.contains(endNode) && endNode instanceof BlockElement && ((HtmlElement)endNode).isBlockLevel())
            sameBlock = nextBlock.commonAncestor(sameBlock);
        // tryHarder climbs to a BlockElement and, if it is block-level, one level more, so the
        // whole block is included.
        if(tryHarder)
        {
            for(; !(sameBlock instanceof BlockElement); sameBlock = sameBlock.getParent());
            if(((BlockElement)sameBlock).isBlockLevel())
                sameBlock = sameBlock.getParent();
        }
        // At the buffer's edges the matching end is set to the shared block, so no walk happens
        // for it.
        if(m.getStart() >= startPos)
            startNode = sameBlock;
        if(m.getLength() - 2 < endPos)
            endNode = sameBlock;
        if(sameBlock != startNode || sameBlock != endNode)
        {
            // For each side, the chain from that end's element up to the shared block is stacked
            // so that popping gives the outermost first; the first block-level element popped, or
            // for the last one a BlockElement inside the start line's element with a block-level
            // parent, is the one whose edge is sought.
            Stack table = new Stack();
            Node topnode = null;
            // walk outwards from the start (-1) and then from the end (+1)
            for(int pindex = -1; pindex < 2; pindex += 2)
            {
                if(-1 == pindex)
                    topnode = startNode;
                else
                if(1 == pindex)
                    topnode = endNode;
                table.removeAllElements();
                for(; sameBlock != topnode; topnode = topnode.getParent())
                    table.push(topnode);

                topnode = null;
                while(!table.isEmpty()) 
                {
                    topnode = (Node)table.pop();
                    if(((HtmlElement)topnode).isBlockLevel() || table.isEmpty() && topnode instanceof BlockElement && topnode.isInside(m.lineAt(startPos).getNode()) && ((HtmlElement)topnode.getParent()).isBlockLevel())
                        break;
                    topnode = null;
                }
                if(null != topnode)
                {
                    // The start scans down toward the buffer start and the end up toward its last
                    // position; each limit is clamped so it never lies past the current index.
                    int intIndex = startPos;
                    int intLimit = m.getStart();
                    if(-1 == pindex)
                    {
                        if(intLimit > intIndex)
                            intLimit = intIndex;
                    } else
                    if(1 == pindex)
                    {
                        intIndex = endPos;
                        intLimit = m.getLength() - 1;
                        if(intLimit < intIndex)
                            intLimit = intIndex;
                    }
                    Node fprev = topnode;
                    // Steps outward one position at a time while characters belong to fprev or to
                    // an ancestor of topnode, which then becomes fprev; the first character in an
                    // unrelated element ends the scan.
                    while(null != fprev && intLimit != intIndex)
                    {
                        intIndex += pindex;
                        TextNode p = m.nodeAt(intIndex);
                        if(p.getParent() == fprev)
                            continue;
                        if(p.getParent().contains(topnode))
                        {
                            fprev = p.getParent();
                            continue;
                        }
                        fprev = null;
                    }
                    // When stopped by an unrelated character the scan has overshot by one and
                    // steps back: the start always, the end only for a block-level topnode whose
                    // last kept position is not a marker. Start 40 with 39 and 38 in topnode and
                    // 37 outside ends at 38.
                    if(null == fprev && (-1 == pindex || 1 == pindex && topnode instanceof BlockElement && ((BlockElement)topnode).isBlockLevel() && !(m.nodeAt(intIndex - pindex) instanceof CharNode)))
                        intIndex -= pindex;
                    if(-1 == pindex)
                        startPos = intIndex;
                    else
                    if(1 == pindex)
                        endPos = intIndex;
                }
            }
        }
        // If the end was pushed out and the position before it lies in a cell holding the start
        // but not the end, the end comes back one to stay in that cell.
        if(startPos < endPos && range.y < endPos)
        {
            TableModel am = m.tableAt(endPos - 1);
            if(null != am)
            {
                TableModel.TableCell cell = am.getCellAt(endPos - 1);
                if(cell.contains(startPos) && !cell.contains(endPos))
                    endPos--;
            }
        }
        // The end always stays below getLimit: with a limit of 120, an end of 125 becomes 119.
        if(m.getLimit() <= endPos)
            endPos = m.getLimit() - 1;
        // expandToMarkers has the last word; its result replaces the walk's whenever it returns
        // one.
        Point tmpSnapped = SpanOperations.expandToMarkers(new Point(startPos, endPos), m);
        if(null != tmpSnapped)
            return tmpSnapped;
        if(startPos == range.x && endPos == range.y)
            return null;
        else
            return new Point(startPos, endPos);
    }

    /**
     * Shifts or widens a range by one position at either end when its ends sit on marker lines
     * belonging to a neighbouring block. Returns null when neither end qualifies or the range is
     * empty or outside [getStart, getLimit).
     */
    private static Point expandToMarkers(Point range, Model m)
    {
        if(range.x < range.y && m.getStart() <= range.x && m.getLimit() > range.y)
        {
            LineEntry firstline = m.lineAt(range.x);
            // startStartMarker means range.x is the first position of its line and startEndMarker
            // that it is the last (line end minus one); the same pair is computed for range.y.
            boolean startStartMarker = firstline.getStart() == range.x;
            boolean startEndMarker = firstline.getEnd() == range.x + 1;
            Node startNode = firstline.getNode();
            Node startPrevNode = startNode;
            if(startStartMarker)
            {
                startPrevNode = null;
                LineEntry lentry = m.previousLine(firstline);
                if(null != lentry)
                    startPrevNode = lentry.getNode();
            }
            LineEntry secondline = m.lineAt(range.y);
            boolean endStartMarker = secondline.getStart() == range.y;
            boolean endEndMarker = secondline.getEnd() == range.y + 1;
            Node endNode = secondline.getNode();
            Node endPrevNode = endNode;
            if(endStartMarker)
            {
                endPrevNode = null;
                LineEntry lentry = m.previousLine(secondline);
                if(null != lentry)
                    endPrevNode = lentry.getNode();
            }
            boolean backward = false;
            // backward needs range.x at a line start after the buffer start, and the previous
            // line's element must be the end element, or the parent of a block-level start
            // element, or the parent of a block-level element on the line before the end.
            if(startStartMarker && m.getStart() < range.x)
            {
                if(startPrevNode == endNode)
                    backward = true;
                else
                if(startNode.getParent() == startPrevNode && startNode instanceof BlockElement && ((BlockElement)startNode).isBlockLevel())
                    backward = true;
                else
                if(endPrevNode.getParent() == startPrevNode && endPrevNode instanceof BlockElement && ((BlockElement)endPrevNode).isBlockLevel())
                    backward = true;
            }
            // handleStart records whether the other end should move too, turning the widening into
            // a shift.
            boolean handleStart = backward && endStartMarker && endNode != m.lineAt(range.x - 1).getNode();
            boolean forward = false;
            // forward needs range.y on its line's last position with a position after it, a
            // block-level end or start element whose parent is the element of the line at range.y
            // + 1, and range.x not on its line's last position.
            if(endEndMarker && m.getLimit() > range.y + 1)
            {
                if(endNode.getParent() == m.lineAt(range.y + 1).getNode() && endNode instanceof BlockElement && ((BlockElement)endNode).isBlockLevel() && !startEndMarker)
                    forward = true;
                else
                if(startNode.getParent() == m.lineAt(range.y + 1).getNode() && startNode instanceof BlockElement && ((BlockElement)startNode).isBlockLevel() && !startEndMarker)
                    forward = true;
            }
            if(!handleStart)
                handleStart = forward && startEndMarker && startNode != m.lineAt(range.y + 1).getNode();
            // For (20, 30), backward gives (19, 30), or (19, 29) when handleStart is set without
            // forward; forward gives (20, 31), or (21, 31) when handleStart is set without
            // backward.
            Point result = new Point(range);
            if(backward)
            {
                result.x--;
                if(handleStart && !forward)
                    result.y--;
            }
            if(forward)
            {
                result.y++;
                if(handleStart && !backward)
                    result.x++;
            }
            if(!backward && !forward)
                return null;
            return result;
        }
        return null;
    }

    /**
     * Selection entry point: the same rules as the drag variant, with isDrag false.
     */
    public static Point getSnappedRange(int intStartSel, int intEndSel, Model structuredText)
    {
        return SpanOperations.findSelectionBounds(intStartSel, intEndSel, false, structuredText);
    }

    /**
     * Decides from the block elements around each end whether a selection should take in or drop a
     * newline at a block boundary. Needs start < end and end below getLength; otherwise, or when
     * no pattern matches, it returns null.
     */
    private static Point findSelectionBounds(int intStartSel, int intEndSel, boolean isDrag, Model structuredText)
    {
        if(intStartSel < intEndSel && structuredText.getLength() > intEndSel)
        {
            TextNode prevText = null;
            Node sprev = null;
            if(structuredText.getStart() < intStartSel)
            {
                prevText = structuredText.nodeAt(intStartSel - 1);
                // Each of these loops climbs from a character's element to the nearest
                // BlockElement: before the start, at the start, at the end, before the end and
                // after the end.
                for(sprev = prevText.getParent(); !(sprev instanceof BlockElement); sprev = sprev.getParent());
            }
            TextNode startText = structuredText.nodeAt(intStartSel);
            Node snode;
            for(snode = startText.getParent(); !(snode instanceof BlockElement); snode = snode.getParent());
            TextNode endText = structuredText.nodeAt(intEndSel);
            Node endSel_start;
            for(endSel_start = endText.getParent(); !(endSel_start instanceof BlockElement); endSel_start = endSel_start.getParent());
            TextNode beforeEndText = null;
            Node endSel_end = null;
            if(structuredText.getStart() < intEndSel)
            {
                beforeEndText = structuredText.nodeAt(intEndSel - 1);
                for(endSel_end = beforeEndText.getParent(); !(endSel_end instanceof BlockElement); endSel_end = endSel_end.getParent());
            }
            Node endSel_next = null;
            if(structuredText.getLength() - 1 > intEndSel)
            {
                for(endSel_next = structuredText.nodeAt(intEndSel + 1).getParent(); !(endSel_next instanceof BlockElement); endSel_next = endSel_next.getParent());
            }
            // leastCommon is the common ancestor of every block found.
            Node leastCommon = snode.commonAncestor(endSel_start);
            if(null != sprev)
                leastCommon = sprev.commonAncestor(leastCommon);
            if(null != endSel_next)
                leastCommon = endSel_next.commonAncestor(leastCommon);
            if(null == leastCommon)
            {
                // With no common ancestor a fixed diagnostic string is printed and null returned.
                System.out.println("ro-10026");
                return null;
            }
            // No change when that ancestor is a selection-boundary block or both ends already sit
            // directly in it.
            if(leastCommon instanceof BlockElement && ((BlockElement)leastCommon).isSelectionBoundary() || snode == leastCommon && endSel_start == leastCommon)
                return null;
            // Both ends on newlines at the edges of child blocks of leastCommon: widen by one on
            // each side, so (20, 30) becomes (19, 31).
            if(null != prevText && prevText.getChar() == '\n' && snode != leastCommon && snode.getParent() == leastCommon && null != endSel_next && endText.getChar() == '\n' && endSel_start != leastCommon && endSel_start.getParent() == leastCommon && sprev == leastCommon && endSel_next == leastCommon && ((HtmlElement)endSel_start).isBlockLevel())
                return new Point(intStartSel - 1, intEndSel + 1);
            // The end on a newline that closes a child block: take in that newline, giving (20,
            // 31).
            if(null != endSel_next && endText.getChar() == '\n' && endSel_start != leastCommon && endSel_start.getParent() == leastCommon && endSel_next == leastCommon && (snode == leastCommon || startText.getChar() != '\n' && ((HtmlElement)snode).isBlockLevel()))
                return new Point(intStartSel, 1 + intEndSel);
            // The start just after a newline opening a child block: take in that newline, giving
            // (19, 30).
            if(null != prevText && prevText.getChar() == '\n' && snode != leastCommon && snode.getParent() == leastCommon && sprev == leastCommon && (endSel_start == leastCommon || endText.getChar() == '\n' && ((HtmlElement)endSel_start).isBlockLevel()))
                return new Point(intStartSel - 1, intEndSel);
            // Drag only: the newline before the start and the one before the end both belong to
            // the move, so the range shifts back, giving (19, 29).
            if(null != prevText && prevText.getChar() == '\n' && snode != leastCommon && snode.getParent() == leastCommon && sprev == leastCommon && endSel_start != leastCommon && beforeEndText.getChar() == '\n' && isDrag)
                return new Point(intStartSel - 1, intEndSel - 1);
            // The character before the end is a newline ending a block-level child while the start
            // is directly in leastCommon: drop that newline, giving (20, 29).
            if(null != endSel_next && beforeEndText.getChar() == '\n' && endSel_end != leastCommon && endSel_end.getParent() == leastCommon && ((HtmlElement)endSel_end).isBlockLevel() && snode == leastCommon && endSel_start != leastCommon)
                return new Point(intStartSel, intEndSel - 1);
            return null;
        }
        return null;
    }

    /**
     * Exchanges partner links between the nodes at offset and the nodes just before them, stepping
     * back one position per pass, after verifySwap has restructured their parents. With offset 50
     * and length 3 the pairs are 50/49, 49/48 and 48/47, and the SWAPPED segment starts at 47 with
     * length 6.
     */
    private static Segment swapRuns(int offset, int length, Model buffer)
    {
        DocumentEditor lview = (DocumentEditor)buffer;
        try
        {
            // A false result ends the swap with null; an exception from the restructuring is
            // printed and the swap goes on.
            if(!verifySwap(offset, length, lview))
                return null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        for(int j = 0; j < length; j++)
        {
            TextNode attrnode1 = buffer.nodeAt(offset);
            TextNode attrnode2 = buffer.nodeAt(offset - 1);
            if(attrnode1 instanceof CharNode)
            {
                // Each node's partner is linked to the other node's partner, and the two nodes
                // themselves are unlinked.
                CharNode partner1 = ((CharNode)attrnode1).getPartner();
                CharNode partner2 = ((CharNode)attrnode2).getPartner();
                ((CharNode)attrnode2).setPartner(null);
                ((CharNode)attrnode1).setPartner(null);
                partner2.setPartner(partner1);
                partner1.setPartner(partner2);
            } else
            {
                DocumentNode partner1 = ((DocumentNode)attrnode1).getPartner();
                DocumentNode partner2 = ((DocumentNode)attrnode2).getPartner();
                ((DocumentNode)attrnode2).setPartner((Object)null);
                ((DocumentNode)attrnode1).setPartner((Object)null);
                partner2.setPartner(partner1);
                partner1.setPartner(partner2);
            }
            // Both positions' cached lines and run index entries are refreshed before the next
            // pair.
            lview.lineCache.invalidate(offset);
            lview.lineCache.invalidate(offset - 1);
            lview.runIndex.update(offset, 1);
            lview.runIndex.update(offset - 1, 1);
            offset--;
        }

        LineEntry tmpseg[] = buffer.getLines(offset, 1);
        return new Segment(offset, 2 * length, tmpseg, Segment.SWAPPED);
    }

    /**
     * Restructures the tree before the swap. For each position after offset and its mirror before
     * offset, the element after hands its styles to the element before, moves its characters up to
     * the partner position over to it, and is detached. Returns false only if the two parent lists
     * differ in size.
     */
    private static boolean verifySwap(int offset, int length, DocumentEditor lview)
    {
        Vector storel = new Vector();
        Vector bindl = new Vector();
        for(int c = 0; c < length; c++)
        {
            // storel holds the parent of offset + c and bindl the parent of offset - (c + 1), so
            // entry c pairs positions mirrored around offset.
            Node tmp = lview.nodeAt(offset + c).getParent();
            Node tmp2 = lview.nodeAt(offset - (c + 1)).getParent();
            storel.addElement(tmp);
            bindl.addElement(tmp2);
        }

        if(storel.size() != bindl.size())
            return false;
        int eoff = -1;
        // Works from the farthest pair inward; each reparented range runs from one past the
        // previous partner position, or past offset + c the first time, through the current node's
        // partner.
        for(int c = length - 1; c >= 0; c--)
        {
            TextNode q1 = lview.nodeAt(offset + c);
            int soff;
            if(q1 instanceof CharNode)
                soff = lview.offsetOf(((CharNode)q1).getPartner());
            else
                soff = lview.offsetOf(((DocumentNode)q1).getPartner());
            Node tmp = (Node)storel.elementAt(c);
            Node tmp2 = (Node)bindl.elementAt(c);
            DocumentEditor.StyleApplier.moveStyles(tmp, tmp2, lview);
            if(eoff == -1)
                eoff = offset + c;
            for(int i = eoff + 1; i <= soff; i++)
                if(lview.nodeAt(i).getParent() == tmp)
                    lview.nodeAt(i).setParent(tmp2);

            // The emptied element after the boundary is detached from its parent.
            tmp.getParent().removeChild(tmp, true);
            eoff = soff;
        }

        return true;
    }
}
