/*
 * Checks the spelling of changed document segments on a background thread and records each
 * character's state in its token length: 1 means still to be checked, 3 means correct or a
 * separator, and 2 means misspelled, while resetTokens leaves any token at 4 untouched. Callers
 * feed segments through updateRanges, which calls enqueue, and enqueue puts each segment both on
 * the pending work queue and in the queued vector. The run loop checks one pending segment per
 * pass and then sets ready. Once pending is empty and the thread is not paused, it turns all
 * queued segments into one Selection and hands it to the editor canvas on the Swing event thread.
 * terminate ends the loop, while an interrupt also drops all references and queues.
 */
package com.dallator.eop.editor;

import com.wintertree.ssce.PropSpellingSession;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.Segment;
import com.dallator.eop.editor.document.Selection;
import com.dallator.eop.editor.document.Token;
import com.dallator.eop.editor.util.SelectionUtil;
import com.dallator.eop.editor.util.SimpleQueue;

import java.awt.Point;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Background thread that checks queued document segments
 * for words that are not spelled correctly.
 * <p>
 * Changed segments are added to a queue. The thread polls
 * the queue, and if segments are queued, they get dequeued
 * and inspected.
 * <p>
 * If the spellchecker does not recognize a word, that
 * word's tokens are marked accordingly.
 */
public class SpellCheckThread
    extends        Thread
    implements     BackgroundTask
{

    /**
     * The thread is named "queueThread", and spellChecker is used for every word check.
     */
    SpellCheckThread (EditorContext editor, PropSpellingSession spellChecker) {
        super("queueThread");
        this.editor = editor;
        this.spellChecker = spellChecker;
    }

    /**
     * Uses a spelling session built from an empty Properties object.
     */
    SpellCheckThread (EditorContext editor) {
        this(editor, new PropSpellingSession(new Properties()));
    }

    /**
     * Sets the paused flag of the thread.
     * While paused, checked segments are not passed on
     * to the editor.
     * @param bool true to pause the thread
     */
    public void setPaused(boolean bool){
      paused = bool;
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    public void run () {
        // sb is reused for every word range: it is passed to getText and then read as that range's
        // text.
        StringBuffer sb = new StringBuffer();
        int i = 0;
        // Each pass ends with a 100 ms sleep, so at most one pending segment is checked per pass.
        while (!stopped) {
            try {
                if (!isInterrupted()) {
                    if (!pending.isEmpty()) {
                        Segment segR = (Segment) pending.dequeue();
                        // enqueue compares against this field to raise abortCurrent when the
                        // segment being checked is queued again.
                        processing = segR; //THREAD!
                        HtmlDocument htmldoc = (HtmlDocument) editor.getDocument();
                        // In the first pass, every character from start to end - 2 that is not a
                        // letter or digit is marked 3, so separators count as checked. The
                        // character at end - 1 is visited by neither pass.
                        for (i = segR.getStart(); i < segR.getEnd() - 1; i++) {
                            if (!Character.isLetterOrDigit(htmldoc.charAt(i).getChar()))
                                htmldoc.charAt(i).setLength(3);
                        }
                        // In the second pass, only characters still at 1 start a word check, and
                        // each check marks its whole word, so the rest of that word is skipped.
                        // For "ab cd" from 0 to 5 with all lengths at 1, i = 0 checks "ab", i = 1
                        // is skipped, i = 2 is the space already at 3, and i = 3 checks "cd". The
                        // pass stops early once abortCurrent is set, because the segment is
                        // already pending again.
                        for (i = segR.getStart(); i < segR.getEnd() - 1 && !abortCurrent; i++) {
                            if (htmldoc.charAt(i).getLength() == 1) {
                                boolean isSpecialOrSpace = false;
                                if (!Character.isLetterOrDigit(htmldoc.charAt(i).getChar())) {
                                    isSpecialOrSpace = true;
                                    htmldoc.charAt(i).setLength(3);
                                }
                                // pos is used as the range pos[0] up to but not including pos[1]:
                                // its length is pos[1] - pos[0], and marking stops before pos[1].
                                int[] pos = SelectionUtil.getWordBounds(htmldoc, i);                                
                                htmldoc.getText(pos[0], (pos[1] - pos[0]), sb, true);                                
                                // An empty range is not trimmed, because trimToWordBounds reads
                                // sb.charAt(0).
                                if (sb.length() > 0) {
                                    Point p = trimToWordBounds(sb, pos[0], pos[1]);
                                    pos[0] = p.x;
                                    pos[1] = p.y;
                                    // The text is read again for the narrowed range, so the spell
                                    // checker gets the word without leading or trailing
                                    // punctuation.
                                    htmldoc.getText(pos[0], (pos[1] - pos[0]), sb, true);
                                }
                                boolean gutgeschrieben = isSpelledCorrectly(sb, spellChecker);    
                                // 3 marks a correct word, 2 a spelling error
                                int newLen = 3;
                                if(!gutgeschrieben) 
                                    newLen = 2;
                                // Marks every character of the trimmed word, including characters
                                // before i, and this is what lets the loop skip them.
                                for(int j = pos[0];j < pos[1];j++){
                                    htmldoc.charAt(j).setLength(newLen);
                                }
                                // after a separator, the following word is checked as well
                                if(isSpecialOrSpace){
                                    pos = SelectionUtil.getWordBounds(htmldoc, i + 1);                                    
                                    htmldoc.getText(pos[0], (pos[1] - pos[0]), sb, true);                                
                                    if (sb.length() > 0) {
                                        Point p = trimToWordBounds(sb, pos[0], pos[1]);
                                        pos[0] = p.x;
                                        pos[1] = p.y;
                                        htmldoc.getText(pos[0], (pos[1] - pos[0]), sb, true);
                                    }
                                    gutgeschrieben = isSpelledCorrectly(sb, spellChecker);   
                                    newLen = 3;
                                    if(!gutgeschrieben) 
                                        newLen = 2;
                                    for(int j = pos[0];j < pos[1];j++){
                                        htmldoc.charAt(j).setLength(newLen);
                                    }
                                }
                            }
                        }
                        // Clearing abortCurrent here means that a flag raised for this segment
                        // does not stop the next one.
                        processing = null;
                        abortCurrent = false;
                        // ready allows the posting branch to run once pending is empty.
                        ready = true;
                    }
                    else if (ready && !paused && queued.size()>0) {
                     
                        synchronized (queued) {
                        // This branch runs only while pending is empty, so each queued segment has
                        // already been taken off pending. queued.size() > 0 also guarantees that
                        // segA[0] exists.
                        Segment[] segA = new Segment[queued.size()];
                        queued.copyInto(segA);                        
                        // Sorting makes segA[0] the segment with the smallest start, which anchors
                        // the selection. pa keeps the order of queued, not the sorted order.
                        sortByStart(segA, segA.length);
                        Enumeration elements = null;
                        elements = queued.elements();
                        Selection sel = null;
                        while (elements.hasMoreElements()) {
                            Segment seg = (Segment) elements.nextElement();
                            points.add(new Point(seg.getStart(), seg.getDepth()));
                        }
                        final Point[] pa = new Point[points.size()];
                        points.copyInto(pa);
                        final Selection selection = new Selection(segA[0].getStart(), pa, segA, Selection.CONTENT);
                        try{
                            // The canvas is changed only on the Swing event thread, and any
                            // exception there or while posting is dropped.
                            SwingUtilities.invokeLater(new Runnable(){
                                    public void run() {
                                        try{
                                            if (editor != null && editor.getCanvas() != null) {
                                                editor.getCanvas().setSelection(selection, false, true, true);
                                            }
                                        }
                                        catch(Exception e){} //ignore
                                    }
                                });
                        }
                        catch(Exception e){}
                      
                        // The selection was built from the arrays segA and pa, not from these
                        // vectors, so clearing them does not change it.
                        queued.clear();
                        points.clear();
                        // Another batch is posted only after another segment has been checked.
                        ready = false;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    }
		            catch (InterruptedException ex) {
                        // sleep clears the interrupt flag when it throws, so the flag is set again
                        // here and the next pass takes the shutdown branch.
                        interrupt();
                    }
                }
                else {
                    // On interrupt, all references and queues are dropped and the loop is left for
                    // good.
                    editor     = null;
                    spellChecker      = null;
                    processing      = null;
                    pending.clear();
                    queued.clear();
                    points.clear();
                    pending      = null;
                    queued      = null;
                    points      = null;
                    break;
                }
            }
            catch (ArrayIndexOutOfBoundsException aioobe){
                // The segment being checked is treated as finished, so its unchecked words stay at
                // 1 and the batch can still be posted.
                aioobe.printStackTrace();
                if (processing != null) {
                    processing = null;
                    abortCurrent = false;
                    ready = true;
                }
            }
            catch (Exception e) {
                // Any other failure is printed and the loop goes on with its next iteration. An
                // index error is printed as well and ends the check of the current segment.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Marks every token as to be checked (1), except tokens at 4, which keep their value. It does
     * not touch the queues.
     */
    public static void resetTokens(HtmlDocument document) {
        Enumeration tokens = document.tokens();
        
        while (tokens.hasMoreElements()) {
            Token token = (Token) tokens.nextElement(); 
            // Reset length:
            if (token.getLength() != 4) {
                token.setLength(1);
            }
        }
    }

    /**
     * Queues the segments of the given event for checking.
     * Segments with a depth of 1 or less are not queued.
     */
    public void updateRanges(EditEvent event) {
        // A null event leaves count at 0, so only segments kept from an earlier deferred event can
        // be queued.
        boolean rebuild = false;
        int count = 0;
        Segment[] segments = null;
        if (null != event) {
            // Segments of a deferred event are only stored, whatever their depth, and are queued
            // with the next non-deferred event.
            rebuild = event.isDeferred();
            segments = event.getSegments();
            count = segments.length;
        }
        // keep the segments until a later event
        if (rebuild) {
          for (int i = 0; i < count;) {
            deferred.enqueue(segments[i++]);
          }
        }
        /*
         * Deferred and new segments are collected in an IdentityHashMap,
         * so that every segment is queued only once.
         */
        else if (!deferred.isEmpty()) {
            // IdentityHashMap compares segments by reference, and put returns null only on the
            // first insert, so a segment found both in deferred and in the event is queued once.
            // Deferred segments with a depth of 1 or less are dropped.
            Map pvec = new IdentityHashMap(count + deferred.size());
            Object segment;
            while (null != (segment = deferred.dequeue())) {
              if (1 < ((Segment) segment).getDepth()) {
                if (null == pvec.put(segment, Boolean.TRUE))
                  enqueue(segment);
              }
            }
            for (int g = 0; g < count; ++g) {
              if (1 < segments[g].getDepth() && null == pvec.put(segments[g], Boolean.TRUE))
                enqueue(segments[g]);
            }
        }
        else {
            // No duplicate check is made here, but enqueue itself keeps pending and queued free of
            // repeats.
            for (int g = 0; g < count; ++g) {
                if (segments[g].getDepth() > 1) {
                    enqueue(segments[g]);
                }
            }
        }
    }

    /**
     * Returns a point with the character-positions of the first and
     * last character in the given StringBuffer that are part of a word.
     */
    public Point trimToWordBounds (StringBuffer sb, int oldPosX, int oldPosY) {
        // Expects sb to be non-empty and to hold the text from oldPosX to oldPosY - 1. count stops
        // at the first letter or digit, or at sb.length() if there is none.
        char c = '\n';
        int count = 0;
        while (!Character.isLetterOrDigit(c = sb.charAt(count)) ){
            count++;
            if (count >= sb.length()) {
                break;
            }
        }
        // count2 stops at the last letter or digit, or at 0.
        int count2 = sb.length() - 1;
        c = sb.charAt(count2);
        while (!Character.isLetterOrDigit(c) && count2 > 0) {
            count2--;
            if (count2 >= 0)
                c = sb.charAt(count2);
        }
        int newPosX = oldPosX + count;
        // newPosY is oldPosY minus the number of trailing non-word characters. For ".ab," at 10 to
        // 14: count = 1, count2 = 2, newPosX = 11, and newPosY = 14 - 2 + 1 = 13, which is the
        // range of "ab".
        int newPosY = oldPosY - (sb.length() - count2) + 1;
        // With no letter or digit, for example ".." at 10 to 12, count = 2 and count2 = 0 give 12
        // and 11, so the old range is returned.
        if (newPosX >= 0 && newPosY > newPosX){
            return new Point(newPosX, newPosY);
        }
        else
            return new Point(oldPosX, oldPosY);
    }

    public void enqueue (Object o) {
        // A segment that is already pending is moved to the end, so it appears once in pending and
        // is checked after the others.
        if (pending.contains(o)) {
            pending.remove(o);
        }
        // The flag is only raised here. The worker clears it once the current check ends.
        if (processing != null && processing == o) abortCurrent = true;
        pending.enqueue(o);
        // queued keeps a segment at its first position, and is emptied only when a batch is
        // posted.
        if(!queued.contains(o)){
            queued.add(o);
        }
    }

    /**
   * Sorts an array of Segments in ascending order according to start.
   *
   * @param array
   *
   * a segment array
   * @param count
   *
   * how many segment are maximum in the array
    */
    void sortByStart (Segment[] array, int count) {
        // Bubble sort on the first count elements. The strict comparison keeps segments with equal
        // starts in their given order.
        int limit = count - 1;
        for (int top = limit; top >= 0; top--) {
            for (int sortIndex = 1; sortIndex <= top; sortIndex++) {
                if (array[sortIndex - 1].getStart() > array[sortIndex].getStart()) {
                    Segment transportSegment = array[sortIndex - 1];
                    array[sortIndex - 1] = array[sortIndex];
                    array[sortIndex] = transportSegment;
                }
            }
        }
    }

    public boolean isSpelledCorrectly (StringBuffer sb, PropSpellingSession spellChecker) {
    	// A return of 0 from check counts as correct, and any other value marks the word as
    	// misspelled.
    	return (spellChecker.check(sb.toString()) == 0);
    }

    void terminate () {
        // The loop stops at its next check, after the current pass and its sleep. Unlike an
        // interrupt, this keeps the queues and references.
        stopped = true;
    }

    private boolean    abortCurrent    = false;
    /**
     * volatile, so the worker sees a terminate call made from another thread.
     */
    private volatile boolean    stopped        = false;
    private EditorContext    editor        = null;
    private PropSpellingSession    spellChecker        = null;
    private Segment    processing        = null;
    private boolean    paused        = false;

    /**
     * Segments still to be checked, in order, each at most once.
     */
    SimpleQueue    pending        = new SimpleQueue();
    /**
     * Segments for the next posted selection; the posting branch synchronizes on this vector.
     */
    Vector    queued        = new Vector();
    Vector    points    = new Vector();
    /**
     * True once a segment has been checked since the last post.
     */
    private        boolean        ready        = false;
    /**
     * Segments kept from deferred events until the next non-deferred event.
     */
    private         SimpleQueue        deferred      = new SimpleQueue();
}
