package com.dallator.eop.editor;

import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DocumentEditor;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.WordTokenizer;
import com.dallator.eop.editor.util.StackList;

import java.awt.Point;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Background thread that scans queued spans, stores a kind per character through setLength, and
 * posts the changed ranges to the view once the queue is empty.
 */
public class SpellCheckThread extends Thread implements StateListener {

    private boolean restartRequested = false;
    private volatile boolean stopped = false;
    private EditorSettings view = null;
    private EditorFacade dictionary = null;
    private Span currentRange = null;
    private boolean suspended = false;
    /**
     * Spans waiting to be scanned. enqueue adds at the front, and run takes from the back.
     */
    StackList pending = new StackList();
    Vector ranges = new Vector();
    Vector points = new Vector();
    private boolean hasResults = false;
    private WordTokenizer positions;

    SpellCheckThread(EditorSettings view, EditorFacade hash) {
        super("queueThread");
        this.view = view;
        this.dictionary = hash;
        // The tokenizer is taken once, here. Word bounds always come from this instance.
        positions = this.view.getEditor().newDocumentReader(false);
    }

    SpellCheckThread(EditorSettings view) {
        this(view, new EditorFacade(new HashMap(),view));
    }

    /**
     * Suspend or resume passing the results to the view.
     *
     * @param suspended boolean
     */
    public void modeChanged(boolean suspended) {
        // Only posting is held back. Scanning continues and ranges keep accumulating until
        // resumed.
        this.suspended = suspended;
    }

    /**
     * Operate the thread.
     */
    public void run() {
        StringBuffer buffer = new StringBuffer();
        while (!stopped) {
            try {
                // An interrupt leads to the cleanup branch below and ends the thread. shutdown
                // only stops the loop.
                if (!isInterrupted()) {
                    if (!pending.isEmpty()) {
                        Span span = (Span)pending.popBack();
                        currentRange = span;
                        DocumentEditor manager = (DocumentEditor)view.getContext();

                        // Both passes run ptr from getStart() up to getEnd() - 2. For start 10 and
                        // end 15 that is positions 10 to 13.
                        int ptr = span.getStart();

                        // scan the given range and mark out every character
                        // that is not a letter or digit

                        while (ptr < span.getEnd() - 1) {
                            if (! Character.isLetterOrDigit(manager.getChar(ptr).getChar())) {
                                // SPELL_CORRECT is the same kind the word pass
                                // assigns when isCorrectWord returns true.
                                manager.getChar(ptr).setLength(ElementPainter.SPELL_CORRECT);
                            }
                            ptr++;
                        }

                        ptr = span.getStart();

                        // restartRequested ends this pass early when enqueue pushes the span in
                        // progress again. That span is already back in the queue and is scanned
                        // afresh.
                        while(ptr < span.getEnd() - 1 && !restartRequested) {
                            // Only characters of length 1 (SPELL_UNCHECKED, as set by resetMarks) start a
                            // word check. Every character marked below is skipped afterwards, so
                            // each word is checked once.
                            if(manager.getChar(ptr).getLength() != ElementPainter.SPELL_UNCHECKED) {
                                ;
                            }
                            else {
                                boolean punctuation = false;

                                if (! Character.isLetterOrDigit(manager.getChar(ptr).getChar())) {
                                    punctuation = true;
                                }

                                // special case - mark out a punctuation mark

                                if (punctuation == true)
                                    manager.getChar(ptr).setLength(ElementPainter.SPELL_CORRECT);

                                // markers[0] and markers[1] bound the word, and the copy length is
                                // their difference.
                                int[] markers = positions.wordBounds(ptr);

                                manager.copyTextIntoFiltered(markers[0],markers[1] - markers[0],buffer,true);

                                // trimToLetters reads charAt(0), so it must only get a non-empty
                                // buffer.
                                if(buffer.length() > 0) {

                                    // trim leading and trailing characters that are not letters or digits

                                    Point p = trimToLetters(buffer,markers[0],markers[1]);
                                    markers[0] = p.x;
                                    markers[1] = p.y;
                                    // Copies again so the buffer holds only the trimmed word.
                                    manager.copyTextIntoFiltered(markers[0],markers[1] - markers[0],buffer,true);
                                }
                                boolean word = isCorrectWord(buffer,dictionary);

                                // everything between the markers is
                                // marked out as correct or misspelled

                                int n = ElementPainter.SPELL_MISSPELLED;
                                if(word) {
                                    n = ElementPainter.SPELL_CORRECT;
                                }

                                // Marks the whole word with SPELL_CORRECT when isCorrectWord returned
                                // true, otherwise with SPELL_MISSPELLED.
                                int c = markers[0];
                                while(c < markers[1]) {
                                    manager.getChar(c).setLength(n);
                                    c++;
                                }

                                if (punctuation == true) {
                                    markers = positions.wordBounds(ptr + 1);
                                    manager.copyTextIntoFiltered(markers[0],markers[1] - markers[0],buffer,true);

                                    if(buffer.length() > 0) {
                                        // trim leading and trailing characters that are not letters or digits

                                        Point p = trimToLetters(buffer,markers[0],markers[1]);
                                        markers[0] = p.x;
                                        markers[1] = p.y;
                                        manager.copyTextIntoFiltered(markers[0],markers[1] - markers[0],buffer,true);
                                    }
                                    word = isCorrectWord(buffer,dictionary);

                                    // everything between the markers is
                                    // marked out as correct or misspelled

                                    n = ElementPainter.SPELL_MISSPELLED;
                                    if(word) {
                                        n = ElementPainter.SPELL_CORRECT;
                                    }

                                    c = markers[0];
                                    while(c < markers[1]) {
                                        manager.getChar(c).setLength(n);
                                        c++;
                                    }

                                }
                            }
                            ptr++;
                        }
                        // Cleared so that enqueue no longer treats this span as in progress.
                        // hasResults lets the idle branch post.
                        currentRange = null;
                        restartRequested = false;
                        hasResults = true;
                    }
                    else {
                        // Posts only when the queue is empty, results exist, posting is not
                        // suspended and at least one range was recorded.
                        if (hasResults && !suspended && ranges.size() > 0) {

                            // copy the changed ranges and sort them by start

                            synchronized (ranges) {
                            Span[] spans = new Span[ranges.size()];
                            ranges.copyInto(spans);
                            // Sorting makes spans[0] the range with the lowest start, and that
                            // start becomes the ItemGroup start.
                            sortRanges(spans,spans.length);

                            // collect start and length of every range

                            Enumeration elements = ranges.elements();
                            Object x = null;
                            while(elements.hasMoreElements()) {
                                x = elements.nextElement();
                                Span n = (Span)x;
                                // Each point holds the start and length of a range, in the order
                                // the ranges were added. A span starting at 40 with length 6 gives
                                // Point(40, 6).
                                points.add(new Point(n.getStart(),n.getDepth()));
                            }

                            final Point[] qoints = new Point[points.size()];
                            points.copyInto(qoints);

                            // send the result to the view

                            final ItemGroup group =
                                    new ItemGroup(spans[0].getStart(),qoints,spans,ItemGroup.DETAIL);

                            try {
                                // The view is updated on the event dispatch thread. Any failure
                                // there is ignored.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        try {
                                            if(view != null && view.getEditorView() != null)
                                                view.getEditorView().setDocumentFull(group,false,true,true);
                                        }
                                        catch(Exception e) {

                                        }
                                    }
                                });
                            }
                            catch(Exception e) {

                            }
                            // spans and qoints are separate arrays, so clearing the vectors here
                            // does not change the posted group.
                            ranges.clear();
                            points.clear();
                            }
                            hasResults = false;
                        }
                    }

                    try {
                        // The queue is polled every 100 ms.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the next pass takes the cleanup branch.
                        interrupt();
                    }
                }
                else {
                    // Drops all references. From here on the queue fields are null and the thread
                    // ends.
                    view = null;
                    dictionary = null;
                    currentRange = null;
                    pending.clear();
                    ranges.clear();
                    points.clear();
                    pending = null;
                    ranges = null;
                    points = null;
                    break;
                }
            }
            catch(ArrayIndexOutOfBoundsException e) {
                // An index error is printed and ends the scan of the current span; the loop goes
                // on with the next pass.
                e.printStackTrace();
                if (currentRange != null) {
                    currentRange = null;
                    restartRequested = false;
                    hasResults = true;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    // reset every mark in the document except those of kind 4

    public static void resetMarks(DocumentEditor view) {
        Enumeration nodes = view.getPositions();

        CharacterNode n = null;

        while(nodes.hasMoreElements()) {
            n = (CharacterNode)nodes.nextElement();
            // Characters of kind 4 keep their mark. All others return to SPELL_UNCHECKED, which makes them
            // eligible for checking again.
            if(n.getLength() != ElementPainter.SPELL_IGNORED)
                n.setLength(ElementPainter.SPELL_UNCHECKED);
        }
    }

    // queue every changed range longer than one character

    public void editPerformed(RangesChangedEvent event) {
        Span[] ranges = event.getRanges();
        for (int i = 0; i < ranges.length; i++) {
            // Spans of length 0 or 1 are never queued.
            if (ranges[i].getDepth() > 1) {
                enqueue(ranges[i]);
            }
        }
    }

    /**
     * b holds the text from offset to endOffset, and the range is shrunk to its first and last
     * letter or digit. For "(word)" with offset 10 and endOffset 16, m is 1 and last is 4, so the
     * result is (11, 15).
     */
    public Point trimToLetters(StringBuffer b, int offset, int endOffset) {
        int m = 0;
        char v = b.charAt(m);
        while(!Character.isLetterOrDigit(v)) {
            m++;
            if(m < b.length())
                v = b.charAt(m);
            else
                break;
        }

        int last = b.length() - 1;
        v = b.charAt(last);
        while(!Character.isLetterOrDigit(v) && last > 0) {
            last--;
            if(last >= 0)
                v = b.charAt(last);
            else
                break;
        }

        // When b has no letter or digit, this test fails and the range comes back unchanged.
        if(offset + m >= 0 && endOffset - (b.length() - last) + 1 > offset + m)
            return new Point(offset + m, endOffset - (b.length() - last) + 1);

        return new Point(offset,endOffset);
    }

    // add to the queue and remember the range for the view

    public void enqueue(Object o) {
        // Pushing a span that is already pending moves it to the front instead of queuing it
        // twice.
        if(pending.contains(o)) {
            pending.remove(o);
        }
        // This is an identity check, so only the very object being scanned triggers a restart. The
        // flag is only raised here; the scan clears it once it ends.
        if (currentRange != null && currentRange == o) restartRequested = true;
        pending.pushFront(o);
        // Each span is recorded once until the next post clears the list.
        if(!ranges.contains(o)) {
            ranges.add(o);
        }
    }

    // bubble sort by start offset

    void sortRanges(Span[] c, int d) {
        int i,j;
        Span a;
       // Bubble sort of the first d entries by start. Only strictly greater starts are swapped, so
       // equal starts keep their order.
       for(i = d-1;i>=0;i--) {
            for(j =1;j<=i;j++) {
                if(c[j-1].getStart() > c[j].getStart()) {
                    a = c [j-1];
                    c[j-1] = c[j];
                    c[j] = a;
                }
            }
        }
    }

    public boolean isCorrectWord(StringBuffer b, EditorFacade facade) {
        // ENABLED and CASESENSITIVE must be present as Boolean values, since unboxing null throws
        // NullPointerException. With ENABLED, a word with no upper-cased entry returns true.
        if((Boolean)view.getSpellOptions().get("ENABLED")) {
            Object o = null;
            if(view.getSpellOptions().get(b.toString().toUpperCase()) == null)
                 return true;
            else {
                o = view.getSpellOptions().get(b.toString().toUpperCase());
            }
            // Returns true only when the word differs from the stored entry, compared exactly or
            // ignoring case.
            if((Boolean)view.getSpellOptions().get("CASESENSITIVE")) {
                return !(b.toString().equals(o.toString()));
            }
            else {
                return !(b.toString().equalsIgnoreCase(o.toString()));
            }
        }
        else {
            boolean res = true;
            // Lookups are serialised on the facade object. Only an index of 0 yields true.
            synchronized (facade) {
                int index = facade.findIndex(b.toString());
                if (index != 0) {
                    res = false;
                }
            }
            return res;
        }
    }

    void shutdown() {
        // Takes effect at the next loop check and, unlike an interrupt, skips the cleanup branch.
        this.stopped = true;
    }


}
