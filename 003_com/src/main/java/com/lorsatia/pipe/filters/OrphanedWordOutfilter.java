/*
 * Regroups a SAX stream of lorsatia word, punctuation and space elements so that a short run of
 * unchanged words between changed words is written as a WFmodify whose old and new text are equal.
 * Until unchanged word text follows a change, each element's text is buffered in oldText or
 * newText, and emitWordElement rebuilds the element at its end tag. After that point, elements are
 * stored as DeltaElement objects: the unchanged run goes into unchangedElements and the changes
 * after it go into changedElements. endGroup then weighs the run against orphanedLengthLimit and
 * orphanedThresholdPercentage, and emitGroup writes both lists. Any other element, in or out of
 * the delta namespace, closes the current group first, which keeps the output in input order.
 */
package com.lorsatia.pipe.filters;

import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Post-processes word-level delta output: short runs of unchanged words or
 * punctuation that sit between changes ("orphaned" words) are re-emitted as
 * modifications.
 */


public final class OrphanedWordOutfilter extends XMLFilterImpl {

    //the delta namespace
    private static final String LORSATIA_NS = "http://www.lorsatia.com/ns/well-formed-delta-v1";
    /**
     * Every element this filter writes itself, in emitWordElement, emitDeltaElement and
     * emitDeltaElementInGroup, gets this fixed prefix in its qualified name, whatever prefix the
     * input used.
     */
    private static final String LORSATIA_PREFIX = "lorsatia";
    
    //these elements use the lorsatia:delta attribute
    private static final String SPACE_ELEMENT = "space";
    /**
     * Only word and punctuation count as words and can be rewritten. Space elements travel inside
     * the groups but are never counted.
     */
    private static final String WORD_ELEMENT = "word";
    private static final String PUNCTUATION_ELEMENT = "punctuation";
  
    //these are the pcdata elements
    private static final String PCDATA_MODIFY = "PCDATAmodify";
    private static final String PCDATA_MODIFY_QNAME = LORSATIA_PREFIX + ":" + PCDATA_MODIFY;
    private static final String PCDATA_OLD = "PCDATAold";
    private static final String PCDATA_OLD_QNAME = LORSATIA_PREFIX + ":" + PCDATA_OLD;
    private static final String PCDATA_NEW = "PCDATAnew";
    private static final String PCDATA_NEW_QNAME = LORSATIA_PREFIX + ":" + PCDATA_NEW;
    
    //this is the delta attribute
    private static final String DELTA_ATTRIBUTE = "delta";
    //the modified value of the delta attribute
    private static final String WF_MODIFY_VALUE = "WFmodify";
    //the other attribute values
    private static final String ADD_VALUE = "add";
    private static final String DELETE_VALUE = "delete";
    
    
    //some constants and default values
    public  final static int DEFAULT_ORPHANED_WORD_LIMIT = 2;
    /**
     * With these defaults, a run is rewritten only if it has at most 2 unchanged words and those
     * words make up at most 20% (truncated) of the previous, unchanged and following changed words
     * together.
     */
    public  final static int DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE = 20;
    
    /**
     * Changed words counted in the group before the current unchanged run. endGroup copies
     * changedWordCount here when it resets, so each run is weighed against the changes just before
     * it.
     */
    private  int previousWordCount = 0;
    /**
     * Unchanged words and punctuation in the run being collected. Only emitUnchangedCharacters
     * raises it.
     */
    private  int unchangedWordCount = 0;
    /**
     * Changed words and punctuation, counted once per element: on the first text chunk in
     * bufferCharacters, or per new DeltaElement in emitChangedCharacters. Spaces are never
     * counted.
     */
    private  int changedWordCount = 0;
    //start element info
    private String currentName;
    /**
     * Reused for the rebuilt start tag and handed to every DeltaElement made from the current
     * element.
     */
    private Attributes currentAttributes;
    /**
     * Set from the lorsatia:delta attribute of the latest word, punctuation or space start tag.
     * All three are false when the attribute is absent or has any other value.
     */
    private boolean isWfModify;
    private boolean isAdd;
    private boolean isDelete;
    
    /**
     * Text of the current element, buffered by bufferCharacters for emitWordElement. Added and
     * PCDATAnew text go to newText; deleted, PCDATAold and unchanged text go to oldText.
     */
    private String newText;
    private String oldText;
    
    /**
     * True only when a WFmodify element really contains PCDATAmodify. Without it, emitWordElement
     * writes oldText bare instead of the modify wrapper.
     */
    private boolean modifyWrapped;
    
    /**
     * The unchanged run collected after a change. emitGroup writes it first, and only its words
     * and punctuation may be rewritten. Spaces in it keep their own delta type.
     */
    private ArrayList unchangedElements = new ArrayList();
    /**
     * Changed elements after the unchanged run, plus the spaces among them. emitGroup writes these
     * after unchangedElements, unaltered.
     */
    private ArrayList changedElements = new ArrayList();
    // The held word or punctuation element whose text is still arriving.
    private DeltaElement heldElement;

    
    //some flags to help processing
    private boolean passThrough = false;  //in pass through mode
    
    /**
     * Tracks which of the three element kinds is open. The flags are cleared at the end tag, so
     * text between elements sees all three false.
     */
    private boolean inWord = false;
    private boolean inSpace = false;
    private boolean inPunctuation = false;
    /**
     * Track the PCDATA children of a word, punctuation or space element. inPcdataOld and
     * inPcdataNew are both set from the same element name, so at most one is true.
     */
    private boolean inPcdataModify = false;
    private boolean inPcdataNew =false;
    private boolean inPcdataOld = false;
    
    private boolean groupChanged = false; //the word group contains modifications or adds or deletes
    private boolean groupEmitted = false; //true once unchanged text after a changed group is being collected
    private boolean collectingChanges  = false; //true if changes follow the collected unchanged text

    /**
     * Zero turns the filter off: every callback forwards unchanged. Otherwise this is the most
     * unchanged words a run may hold and still be rewritten.
     */
    protected int orphanedLengthLimit = DEFAULT_ORPHANED_WORD_LIMIT; 
    /**
     * Inclusive upper bound on the truncated percentage of unchanged words among previous,
     * unchanged and following changed words. A value of 100 or more means the percentage test
     * never fails.
     */
    protected int orphanedThresholdPercentage =  DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
            super.startPrefixMapping(prefix, uri);
    }

    /**
     * Word, punctuation and space start tags and their PCDATA children are swallowed here and only
     * update state. They reappear later from emitWordElement or the group emit methods.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        //do nothing if orphaned words is 0
        if (orphanedLengthLimit == 0) {
            super.startElement(uri, localName, qName, attributes);
            return;
        }
        //pass other elements through without alteration
        passThrough = false;
        if (uri.equals(LORSATIA_NS)) {
            if (localName.equals(WORD_ELEMENT) || localName.equals(PUNCTUATION_ELEMENT)
                                                || localName.equals(SPACE_ELEMENT)) {
                //store the current state of the element in case  we need to change it
                currentName = localName;
                // The copy is needed because SAX only guarantees the Attributes object during this
                // callback, and the element is rebuilt after it returns.
                currentAttributes = new AttributesImpl(attributes);  //copy attributes
                
                // All per-element state is reset, including heldElement, so text of this element
                // never appends to the previous element's DeltaElement.
                isWfModify = isAdd = isDelete = false;
                newText = "";
                oldText = "";
                modifyWrapped = false;
                heldElement = null;
                if( attributes.getValue(LORSATIA_NS, DELTA_ATTRIBUTE) != null){
                    isWfModify = attributes.getValue(LORSATIA_NS, DELTA_ATTRIBUTE).equals(WF_MODIFY_VALUE);
                    isAdd = attributes.getValue(LORSATIA_NS, DELTA_ATTRIBUTE).equals(ADD_VALUE);
                    isDelete = attributes.getValue(LORSATIA_NS, DELTA_ATTRIBUTE).equals(DELETE_VALUE);
                }
                
                
                inWord = localName.equals(WORD_ELEMENT);
                inPunctuation = localName.equals(PUNCTUATION_ELEMENT);
                inSpace = localName.equals(SPACE_ELEMENT);
                
            } else if (localName.equals(PCDATA_MODIFY)) {
                inPcdataModify = true;
                
                // The wrapper is recorded only for a WFmodify element. A PCDATAmodify under an add
                // or delete element leaves modifyWrapped false.
                modifyWrapped = isWfModify;
                
            } else if (localName.equals(PCDATA_OLD) || (localName.equals(PCDATA_NEW))) {
                
                inPcdataNew = localName.equals(PCDATA_NEW);
                inPcdataOld = localName.equals(PCDATA_OLD);
                
            } else {
                passThrough = true;
            }
        } else {
            passThrough = true;
        }
        if (passThrough) {
            
           // Closing the group before forwarding writes the collected DeltaElements ahead of this
           // foreign tag and stops a group from spanning it.
           endGroup(); //we finish the above group
            
            super.startElement(uri, localName, qName, attributes);
        }
    }

    /**
     * Word, punctuation and space end tags are never forwarded as they stand. The element is
     * either written whole here or left in a group list.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {


        //do nothing if orphaned words is 0
        if (orphanedLengthLimit == 0) {
            super.endElement(uri, localName, qName);
            return;
        }
        //pass other elements through without alteration
        passThrough = false;
        if (uri.equals(LORSATIA_NS)) {
            if (localName.equals(WORD_ELEMENT) || localName.equals(PUNCTUATION_ELEMENT)
                                                || localName.equals(SPACE_ELEMENT)) {


                // Before collection starts, the element's buffered text is written now. Once
                // groupEmitted is set, the element lives in a DeltaElement and emitGroup writes it
                // instead.
                if(!groupEmitted){
                   emitWordElement();              
                }
                
                inWord = false;
                inSpace = false;
                inPunctuation = false;

            } else if (localName.equals(PCDATA_MODIFY)) {
                inPcdataModify = false;
            } else if (localName.equals(PCDATA_OLD) || (localName.equals(PCDATA_NEW))) {

                inPcdataNew = false;
                inPcdataOld = false;

            } else {
                passThrough = true;
            }
        } else {
            passThrough = true;
        }
        if (passThrough) {
            
            endGroup(); // we now end the above group
          
            super.endElement(uri, localName, qName);
        }
    }

    /**
     * First decides whether this text ends a group or opens a changed section, then routes it by
     * mode: buffered per element, collected as changed, or collected as unchanged.
     */
    public void characters(char[] chars, int start, int length) throws SAXException {

        //do nothing if orphaned words is 0
        if (orphanedLengthLimit == 0) {
            super.characters(chars, start, length);
            return;
        }
        
         // Example: changed word A, then unchanged word B. B's text finds groupChanged true and
         // groupEmitted false, so endGroup moves A's count into previousWordCount, and collecting
         // the unchanged run starts with B.
         if (inWord || inPunctuation ){
            if(!inPcdataModify && !isAdd && !isDelete){
             if(groupChanged){
                 
                 // The collectingChanges case is the change run after an unchanged run ending.
                 // endGroup then judges that unchanged run with both sides known.
                 if(!groupEmitted || collectingChanges){
                 
                     //unchanged text follows a changed group - we so emit the group before this text is collected
                     endGroup();
                     
                     // The flags are set after endGroup, which clears them, so collection restarts
                     // for this same text.
                     groupEmitted = true;
                     collectingChanges = false;
                     groupChanged = false;
                 }
             }
            } 
        }
        
        // Changed word or punctuation text during collection switches to collecting the following
        // changes. Before collection starts, bufferCharacters tracks changes instead.
        if ( (inWord || inPunctuation ) && (inPcdataModify || isAdd || isDelete)){
            if(groupEmitted){
                collectingChanges = true;
                groupChanged = true;
            }
               
        }
        
            


        // passThrough still holds the value from the last start or end tag, so text directly
        // inside a foreign element is forwarded as is.
        if (passThrough) {

		    super.characters(chars, start, length);
                
            } else {

       
                
                // The branch order matters because groupEmitted stays true while collectingChanges
                // is on.
                if(!groupEmitted ){
                    bufferCharacters(chars, start, length);
                    
                } else if(collectingChanges){
                    
                    emitChangedCharacters(chars, start, length);
                    
                } else if(groupEmitted){
                    
                    emitUnchangedCharacters(chars, start, length);
                }
                
              
                
            } 
        
    }


       
      /**
       * Only appends text to oldText or newText and keeps changedWordCount and groupChanged
       * current. Nothing is written until emitWordElement runs.
       */
      private void bufferCharacters(char[] chars, int start, int length ) {
        if (inPcdataOld) {

            // Counting only while oldText is still empty counts a word once, even if its text
            // arrives in chunks such as "hel" then "lo".
            if ((inWord || inPunctuation) && oldText.length() == 0) {
                    changedWordCount++;
                    groupChanged = true;
            }
             oldText += new String(chars, start, length);

        } else if (inPcdataNew) {

            // PCDATAnew text does not count. The PCDATAold text of the same word does.
            if (inWord || inPunctuation) {
                groupChanged = true;
            }

            newText += new String(chars, start, length);
        } else if(isDelete){
            
            if ((inWord || inPunctuation) && oldText.length() == 0) {
                    changedWordCount++;
                    groupChanged = true;
                }
            
            oldText += new String(chars, start, length);
            
        } else if(isAdd){
            
            if ((inWord || inPunctuation) && newText.length() == 0) {
                    changedWordCount++;
                    groupChanged = true;
                }
            
            newText += new String(chars, start, length);
            
        }else {

            
            // Text of a word with no delta, or of a WFmodify word without a wrapper, lands here as
            // unchanged.
            if (inWord || inPunctuation) {
                    groupChanged = false;
                }
            
            oldText += new String(chars, start, length);

        }
      }
      
      
      
      //element types: 0 unchanged, 1 modified, 2 added, 3 deleted
      private void emitChangedCharacters(char[] chars, int start, int length ) {
        // Text between elements belongs to no element and is not held.
        if (!inWord && !inSpace && !inPunctuation) {
            return;
        }
        // more old, added or deleted text of the same word or punctuation
        if ((inWord || inPunctuation) && heldElement != null && !inPcdataNew) {
            // Later chunks of an added word extend its new value. Chunks of a deleted word or of
            // PCDATAold extend its old value. PCDATAnew text is excluded so it reaches the branch
            // below.
            if (isAdd && !inPcdataOld) {
                heldElement.setNewValue(heldElement.getNewValue() + new String(chars, start, length));
            } else {
                heldElement.setOldValue(heldElement.getOldValue() + new String(chars, start, length));
            }
            return;
        }
          
        // Each branch turns one changed element into a DeltaElement whose type matches its delta:
        // PCDATAold gives modified, add gives added and delete gives deleted.
        if (inPcdataOld) {

            DeltaElement element = null;

            if (inWord) {
                changedWordCount++;
                element = new DeltaWordElement(this, (byte) 1, currentAttributes);
            } else if (inSpace) {
                element = new DeltaSpaceElement(this, (byte) 1, currentAttributes);
            } else if (inPunctuation) {
                changedWordCount++;
                element = new DeltaPunctuationElement(this, (byte) 1, currentAttributes);
            }

            changedElements.add(element);
            // The element is held so later chunks of the same element append to it instead of
            // creating a second DeltaElement.
            heldElement = element;
            element.setOldValue(new String(chars, start, length));

            //add this element to changed group

        } else if (inPcdataNew) {

            DeltaElement element = null;

            // Relies on the PCDATAold text of the same element having just added the last entry in
            // changedElements. The new text is joined onto that element.
            element = (DeltaElement) changedElements.get(changedElements.size() - 1); //the element created for PCDATAold
            
            String previousNew = element.getNewValue();
            // A null new value is treated as empty, so several PCDATAnew chunks concatenate.
            element.setNewValue((previousNew == null ? "" : previousNew) + new String(chars, start, length));


        } else if(isAdd){

           DeltaElement element = null;

            if (inWord) {
                changedWordCount++;
                element = new DeltaWordElement(this, (byte) 2, currentAttributes);
            } else if (inSpace) {
                element = new DeltaSpaceElement(this, (byte) 2, currentAttributes);
            } else if (inPunctuation) {
                changedWordCount++;
                element = new DeltaPunctuationElement(this, (byte) 2, currentAttributes);
            }
            
            changedElements.add(element);
            heldElement = element;
            element.setNewValue(new String(chars, start, length));

            //add this element to changed group
            
            
        } else if(isDelete){
            
            DeltaElement element = null;

            if (inWord) {
                changedWordCount++;
                element = new DeltaWordElement(this, (byte) 3, currentAttributes);
            } else if (inSpace) {
                element = new DeltaSpaceElement(this, (byte) 3, currentAttributes);
            } else if (inPunctuation) {
                changedWordCount++;
                element = new DeltaPunctuationElement(this, (byte) 3, currentAttributes);
            }
            
            changedElements.add(element);
            heldElement = element;
            element.setOldValue(new String(chars, start, length));

            //add this element to changed group

            
        }else {


            DeltaElement element = null;

            //unchanged words and punctuation end the group before reaching here
            if (inSpace) {
                element = new DeltaSpaceElement(this, (byte) 0, currentAttributes);
            }
            
            changedElements.add(element);
            element.setUnchangedValue(new String(chars, start, length));

            //add this element to changed group
        }
      
      }
      
       /**
        * Builds the unchanged run into unchangedElements. Words and punctuation are always stored
        * as type 0 here, while spaces keep the type of their own delta.
        */
       private void emitUnchangedCharacters(char[] chars, int start, int length ) {
        DeltaElement element = null;
        if ((inWord || inPunctuation) && heldElement != null) {

            // more text of the same word or punctuation
            heldElement.setUnchangedValue(heldElement.getUnchangedValue() + new String(chars, start, length));
        } else if (inWord) {

            // Counted only when the first chunk creates the element. Later chunks take the
            // heldElement branch above.
            unchangedWordCount++;

            element = new DeltaWordElement(this, (byte) 0, currentAttributes);
            heldElement = element;
            element.setUnchangedValue(new String(chars, start, length));

            //add this element to unchanged group for pending buffering

            unchangedElements.add(element);
        } else if (inPunctuation) {

            unchangedWordCount++;

            element = new DeltaPunctuationElement(this, (byte) 0, currentAttributes);
            heldElement = element;
            element.setUnchangedValue(new String(chars, start, length));

            //add this element to unchanged group       
            unchangedElements.add(element);
        } else if (inSpace) {

            // a space may be modified, added, deleted or unchanged
            if (inPcdataOld) {

                element = new DeltaSpaceElement(this, (byte) 1, currentAttributes);
                element.setOldValue(new String(chars, start, length));

                //add this element to unchanged group

                unchangedElements.add(element);

            } else if (inPcdataNew) {

               
                // Expects the PCDATAold branch just before it to have added this space. The new
                // text replaces the space's new value rather than appending to it.
                element = (DeltaElement) unchangedElements.get(unchangedElements.size() - 1); //assuming this must be modified
                
                element.setNewValue(new String(chars, start, length));


            } else if(isAdd){
                
                
                element = new DeltaSpaceElement(this, (byte) 2, currentAttributes);
                element.setNewValue(new String(chars, start, length));
                
                unchangedElements.add(element);
                
                
            } else if(isDelete){
                
                 element = new DeltaSpaceElement(this, (byte) 3, currentAttributes);
                element.setOldValue(new String(chars, start, length));

                //add this element to unchanged group

                unchangedElements.add(element);
                
            }else {

                element = new DeltaSpaceElement(this, (byte) 0, currentAttributes);
                element.setUnchangedValue(new String(chars, start, length));

                //add this element to unchanged group

                unchangedElements.add(element);
            }
        }
       }
       
       
    /**
     * Rebuilds the element with the fixed lorsatia prefix, so that prefix must be bound to the
     * delta namespace in the output.
     */
    private void emitWordElement() throws SAXException {

           // Uses the attributes as copied at the start tag, so the delta attribute comes out as
           // it came in.
           super.startElement(LORSATIA_NS, currentName, LORSATIA_PREFIX + ":" + currentName, currentAttributes);
            
            // The modify wrapper is rebuilt only when the input had one. Both parts are written
            // even when empty, giving an empty PCDATAold or PCDATAnew.
            if(isWfModify && modifyWrapped){
                    super.startElement(LORSATIA_NS, PCDATA_MODIFY, PCDATA_MODIFY_QNAME, new AttributesImpl());
                    super.startElement(LORSATIA_NS, PCDATA_OLD, PCDATA_OLD_QNAME, new AttributesImpl());
                    
                    if( oldText.length() != 0){
                        super.characters(oldText.toCharArray(), 0, oldText.length());
                    }
                    
                    super.endElement(LORSATIA_NS, PCDATA_OLD, PCDATA_OLD_QNAME);
                    super.startElement(LORSATIA_NS, PCDATA_NEW, PCDATA_NEW_QNAME, new AttributesImpl());
                    
                     if( newText.length() != 0){
                        super.characters(newText.toCharArray(), 0, newText.length());
                    }
                    super.endElement(LORSATIA_NS, PCDATA_NEW, PCDATA_NEW_QNAME);
                    super.endElement(LORSATIA_NS, PCDATA_MODIFY, PCDATA_MODIFY_QNAME);
            } else if(isAdd){
                    
                   if( newText.length() != 0){
                        super.characters(newText.toCharArray(), 0, newText.length());
                   } 
                   
            } else if(isDelete){
                    
                   if( oldText.length() != 0){
                        super.characters(oldText.toCharArray(), 0, oldText.length());
                   } 
                    
            } else {

               // Unchanged text and the text of an unwrapped WFmodify were both buffered in
               // oldText.
               if( oldText.length() != 0){
                        super.characters(oldText.toCharArray(), 0, oldText.length());
                    }
            } 
            
            
            super.endElement(LORSATIA_NS, currentName, LORSATIA_PREFIX + ":" + currentName);
            
        }
   
   
     /**
      * Judges the run just finished, writes both lists, then resets for the next run. Example: 3
      * changed words before, 1 unchanged and 2 changed after gives wordCount 6 and percentage
      * (int)(1/6*100) = 16. Since 16 <= 20 and 1 <= 2, the word is rewritten. With 1 before, 1
      * unchanged and 1 after, the percentage is 33 > 20, so the word is kept.
      */
     private void endGroup()  throws SAXException {
           
	       boolean changeGroup;
	       // When all three counts are zero, the division gives NaN, which the int cast turns into
	       // 0. The unchangedWordCount > 0 test still makes changeGroup false.
	       int wordCount = previousWordCount + changedWordCount + unchangedWordCount;
	       int percentage = (int) (((double) unchangedWordCount / wordCount) * 100);
	       // The tests on previousWordCount and changedWordCount require changed words both before
	       // and after the run.
	       changeGroup = (unchangedWordCount > 0
                       && previousWordCount > 0 && changedWordCount > 0
                       && percentage <= orphanedThresholdPercentage
                       && unchangedWordCount <= orphanedLengthLimit);
            
            
            
           emitGroup(changeGroup);
	
           groupChanged = false;
	    groupEmitted = false;
	    collectingChanges = false;
            
            //set up for the next group
	    previousWordCount = changedWordCount;
	    unchangedWordCount = 0;
	    changedWordCount = 0;
            changedElements = new ArrayList();
            unchangedElements = new ArrayList();

        }
     
      /**
       * Unchanged elements go first because in the input they came before the changes collected
       * after them. changedGroup affects only that first list.
       */
      private void emitGroup(boolean changedGroup) throws SAXException {
          
          Iterator it;
          DeltaElement element;
          
          it = unchangedElements.iterator();
          while(it.hasNext()) {
              element = (DeltaElement) it.next();
              
              emitDeltaElementInGroup(element, changedGroup);
            }
          
          it = changedElements.iterator();
          while(it.hasNext()) {
              element = (DeltaElement) it.next();
              
              emitDeltaElement(element);
            }
        }
      
      
      /**
       * Writes a collected element as it was, setting lorsatia:delta from its type code. Type 0
       * elements keep their attributes untouched.
       */
      private void emitDeltaElement( DeltaElement element) throws SAXException {
          
          
            AttributesImpl atts = element.getAttributes();
            String localName = element.getLocalName();
            
            // AttributesImpl.setValue throws for the -1 that getIndex returns when the attribute
            // is absent. Types 1 to 3 therefore need the copied attributes to already carry
            // lorsatia:delta.
            if(element.getType() == 1){
                atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_ATTRIBUTE), WF_MODIFY_VALUE);
            } else if(element.getType() == 2){
                atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_ATTRIBUTE), ADD_VALUE);
            }  else if(element.getType() == 3){
                atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_ATTRIBUTE), DELETE_VALUE);
            }
            
             super.startElement(LORSATIA_NS, localName, 
                     LORSATIA_PREFIX + ":" + localName, atts);
             
             // A modified element gets the full PCDATAmodify wrapper. A null old or new value is
             // written as an empty PCDATAold or PCDATAnew.
             if(element.getType() == 1){
                 
                 String oldText = element.getOldValue();
                 String newText = element.getNewValue();
                 
                 super.startElement(LORSATIA_NS, PCDATA_MODIFY, PCDATA_MODIFY_QNAME, new AttributesImpl());
                 super.startElement(LORSATIA_NS, PCDATA_OLD, PCDATA_OLD_QNAME, new AttributesImpl());
                if (oldText!= null && oldText.length() != 0) {
			super.characters(oldText.toCharArray(), 0, oldText.length());
		    }
		 super.endElement(LORSATIA_NS, PCDATA_OLD, PCDATA_OLD_QNAME);
                 super.startElement(LORSATIA_NS, PCDATA_NEW, PCDATA_NEW_QNAME, new AttributesImpl());
                 if (newText!= null && newText.length() != 0) {
			super.characters(newText.toCharArray(), 0, newText.length());
		    }
                 super.endElement(LORSATIA_NS, PCDATA_NEW, PCDATA_NEW_QNAME);
                 super.endElement(LORSATIA_NS, PCDATA_MODIFY, PCDATA_MODIFY_QNAME);
				 
             } else if(element.getType() == 2){
                 String newText = element.getNewValue();
                 
                 super.characters(newText.toCharArray(), 0, newText.length());
				 
                 
             } else if(element.getType() == 3){
                 String oldText = element.getOldValue();
                 
                 super.characters(oldText.toCharArray(), 0, oldText.length());
				 
             } else { //must be unchanged
                 String oldText = element.getUnchangedValue();
                 
				 if (oldText.length() != 0) {
				     super.characters(oldText.toCharArray(), 0, oldText.length());
				 }
                 
             }
             
            super.endElement(LORSATIA_NS, localName, LORSATIA_PREFIX + ":" + localName);
        }
      
       /**
        * Matches emitDeltaElement, except that when changedGroup is true each unchanged word or
        * punctuation becomes a WFmodify with its unchanged text in both PCDATAold and PCDATAnew.
        * For example, "the" gives old "the" and new "the". Spaces in the run are never rewritten.
        */
       private void emitDeltaElementInGroup( DeltaElement element, boolean changedGroup) throws SAXException {
          
            AttributesImpl atts = element.getAttributes();
            String localName = element.getLocalName();
            
            if(element.getType() == 1 || ((localName.equals(WORD_ELEMENT) || localName.equals(PUNCTUATION_ELEMENT)) && changedGroup)){
                atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_ATTRIBUTE), WF_MODIFY_VALUE);
            } else if(element.getType() == 2){
                atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_ATTRIBUTE), ADD_VALUE);
            }  else if(element.getType() == 3){
                atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_ATTRIBUTE), DELETE_VALUE);
            }
            
           super.startElement(LORSATIA_NS, localName, 
                     LORSATIA_PREFIX + ":" + localName, atts);
           
           
           if(element.getType() == 1 || 
                   ( (localName.equals(WORD_ELEMENT) || localName.equals(PUNCTUATION_ELEMENT) ) && changedGroup)){
               
               String oldText;
               String newText;
                
               if( (localName.equals(WORD_ELEMENT) || localName.equals(PUNCTUATION_ELEMENT) ) && changedGroup){
                 oldText = element.getUnchangedValue();
                 newText = oldText;
               } else {
                 oldText = element.getOldValue();
                 newText = element.getNewValue(); 
               }
                
                 
                 
                 super.startElement(LORSATIA_NS, PCDATA_MODIFY, PCDATA_MODIFY_QNAME, new AttributesImpl());
                 super.startElement(LORSATIA_NS, PCDATA_OLD, PCDATA_OLD_QNAME, new AttributesImpl());
                if (oldText.length() != 0) {
			super.characters(oldText.toCharArray(), 0, oldText.length());
		    }
		 super.endElement(LORSATIA_NS, PCDATA_OLD, PCDATA_OLD_QNAME);
                 super.startElement(LORSATIA_NS, PCDATA_NEW, PCDATA_NEW_QNAME, new AttributesImpl());
                 if (newText.length() != 0) {
			super.characters(newText.toCharArray(), 0, newText.length());
		    }
                 super.endElement(LORSATIA_NS, PCDATA_NEW, PCDATA_NEW_QNAME);
                 super.endElement(LORSATIA_NS, PCDATA_MODIFY, PCDATA_MODIFY_QNAME);
                 
                 
             } 
            else if(element.getType() == 2){
                 String newText = element.getNewValue();
                 
                 super.characters(newText.toCharArray(), 0, newText.length());
                 
             } 
            else if(element.getType() == 3){
                 String oldText = element.getOldValue();
                 
                 super.characters(oldText.toCharArray(), 0, oldText.length());
                 
             } 
            else { //must be unchanged
                 String oldText = element.getUnchangedValue();
                 
                 if (oldText.length() != 0) {
                     super.characters(oldText.toCharArray(), 0, oldText.length());
                 }
                 
             }
             
            super.endElement(LORSATIA_NS, localName, LORSATIA_PREFIX + ":" + localName);
        }

    /**
     * Sets the orphanedLengthLimit.
     * @param orphanedLengthLimitValue the value the orphanedLengthLimit should take.
     * @throws SAXException : if the String provided is not a valid parseable
     * integer or if the string is negative.
     */
    public void setorphanedLengthLimit(String orphanedLengthLimitValue) throws SAXException {

    	int orphanedLimit;
    	try {

    		// The value is parsed before it is assigned. Both failure paths restore the default
    		// before throwing, so a caller that catches the exception runs with 2.
    		orphanedLimit = Integer.parseInt(orphanedLengthLimitValue);
    	} catch (NumberFormatException ex) {
    		orphanedLengthLimit = DEFAULT_ORPHANED_WORD_LIMIT;
    		throw new SAXException("Invalid value for orphanedLengthLimit, using default of "+DEFAULT_ORPHANED_WORD_LIMIT, ex);
    	}
    	// Zero is accepted and turns the filter off, since every callback checks for it first.
    	if(orphanedLimit < 0){
    		orphanedLengthLimit = DEFAULT_ORPHANED_WORD_LIMIT;
    		throw new SAXException("Invalid value for orphanedLengthLimit (it can't be less than 0), using default of "+DEFAULT_ORPHANED_WORD_LIMIT);
    	}
        orphanedLengthLimit = orphanedLimit;
    }

    /**
     * Sets the orphanedThresholdPercentage.
     * @param orphanedThresholdPercentageValue the value the orphanedThresholdPercentage should take.
     * @throws SAXException : if the String provided is not a valid parseable
     * integer or if the string is negative.
     */
    public void setorphanedThresholdPercentage(String orphanedThresholdPercentageValue) throws SAXException {

		int orphanedThresholdPercentageInt;
		try {

			// No upper bound is checked. Any value of 100 or more lets every run pass the
			// percentage test.
			orphanedThresholdPercentageInt = Integer.parseInt(orphanedThresholdPercentageValue);
		} catch (NumberFormatException ex) {
			orphanedThresholdPercentage = DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;
			throw new SAXException("Invalid value for orphanedThresholdPercentage, using default of "+DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE +"%", ex);
		}
		// Zero is accepted. Only runs under 1% unchanged, which truncate to 0, then pass.
		if(orphanedThresholdPercentageInt < 0){
			orphanedThresholdPercentage = DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;
			throw new SAXException("Invalid value for orphanedThresholdPercentage (it can't be less than 0), using default of "+DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE +"%");
		}
		
        orphanedThresholdPercentage = orphanedThresholdPercentageInt;
    }
}
