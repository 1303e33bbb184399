package com.lorsatia.pipe.filters;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.XMLConstants;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Collapses the word, space and punctuation elements of a WFD document back into text, <br>
 * emitting changed text inside PCDATAmodify or exchange elements.
 */
public final class WordByWordOutfilter1 extends XMLFilterImpl {

    // constants
    private final String namespaceUri = "http://www.lorsatia.com/ns/well-formed-delta-v1";
    private final String lorsatiaPrefix = "lorsatia";
    private final String spaceElement = "space";
    private final String wordElement ="word";
    private final String punctuationElement = "punctuation";
    private final String deltaElement = "delta";
    private final String pcdataModifyElement = "PCDATAmodify";
    private final String pcdataOldElement = "PCDATAold";
    private final String pcdataNewElement = "PCDATAnew";
    private final String formatAttribute = "format";
    private final String oldElement = "old";
    private final String newElement = "new";
    private final String exchangeElement = "exchange";
    private final String oldAttributesAttribute = "old-attributes";
    private final String newAttributesAttribute = "new-attributes";
    private final String unchangedValue = "unchanged";
    private final String addValue = "add";
    private final String deleteValue =  "delete";
    private final String wfModifyValue = "WFmodify";

    // flags
    private boolean inExchange = false;
    private boolean inPcdataOld = false;
    private boolean inPcdataNew = false;
    private boolean inWord = false;
    private boolean inUnchangedSpace = false;
    private boolean unchangedSpaceActive = false;

    // holders of character data
    private StringBuffer deletedText = new StringBuffer();
    private StringBuffer insertedText = new StringBuffer(); 
    private StringBuffer unchangedText = new StringBuffer();

    // holders of state data
    private String currentDeltaType = null;
    // need map of prefixes to uris, so that we can resolve attribute nodes reported in the content of o-a and n-a attributes
    private Map prefixMappings = new HashMap();
    // per prefix, the bindings that were in scope before each nested declaration
    private Map outerPrefixMappings = new HashMap();
    // pending attributes is only used for
    // (a) non-temporally adjacent exchanges, where the non-exchange attributes are held until 
    // the end of the exchange
    // (b) PCDATAmodify elements, where the attributes are held until the end of the PCDATAmodify 
    // element.
    private AttributesImpl pendingAttributes = null;

    /**
     * The xml prefix is bound without a declaration, so names like xml:lang inside old-attributes
     * or new-attributes values can still be resolved to a URI.
     */
    public void startDocument() throws SAXException {
        // get out the xml prefix in scope
        prefixMappings.put("xml",XMLConstants.XML_NS_URI);
        super.startDocument();
    }

    /**
     * Word, space and punctuation elements are dropped and their text is buffered by delta type;
     * any element that is passed on flushes the buffers first, so the buffered text comes out
     * before it in document order.
     */
    public void startElement (String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        boolean passOnStartElement = false;

        if (namespaceURI.equals(namespaceUri)) {
            // An unchanged space right after a word of a WFmodify phrase, whose attributes match
            // the pending ones apart from lorsatia:delta, is treated as shared text, so one
            // PCDATAmodify can span "old word" and "new word" across it.
            if (inUnchangedSpace && localName.equals(spaceElement) && unchangedValue.equals(atts.getValue(namespaceUri,deltaElement)) && matchesAttributes(atts,true)) {
                passOnStartElement = false;
                unchangedSpaceActive = true;				
            } else if (localName.equals(wordElement) || 
                    localName.equals(spaceElement) || localName.equals(punctuationElement)) {
                // don't pass on
                passOnStartElement = false;
                inWord = true;
                unchangedSpaceActive = false;

                // check for edits in the non-phrase attribute children
                if (!matchesAttributes(atts,false)) {
                    flushPending();
                    // we need copy of attributes, as the object doesn't seem to be copied
                    // before it is reused to collect the next set of attributes
                    pendingAttributes = new AttributesImpl(atts);
                }

                // need to inherit the delta type from the parent phrase element
                if (atts.getValue(namespaceUri,deltaElement) != null) {
                    currentDeltaType = atts.getValue(namespaceUri,deltaElement);
                }
                // Only a word in a WFmodify run allows the next unchanged space to be merged; any
                // other element clears this.
                inUnchangedSpace = wfModifyValue.equals(currentDeltaType) && localName.equals(wordElement);
            } else if (localName.equals(exchangeElement)) {
                inUnchangedSpace = false;
                unchangedSpaceActive = false;
                // first flush pending changes, up until point of the exchange element
                flushPending();

                // set to true so that the characters relating to the exchange aren't flushed
                // instead are aggregated to the old and new strings
                inExchange = true;
                passOnStartElement = true;
            } else if (localName.equals(oldElement)) {
                inUnchangedSpace = false;
                unchangedSpaceActive = false;
                // set to delete, so that just the strings aren't flushed
                currentDeltaType = deleteValue;
                passOnStartElement = true;
            } else if (localName.equals(newElement)) {
                inUnchangedSpace = false;
                unchangedSpaceActive = false;
                // set to add, so that just the strings aren't flushed
                currentDeltaType = addValue;
                passOnStartElement = true;
            } else if (localName.equals(pcdataModifyElement)) {
                // pass on unless we are in a word element
                passOnStartElement = !inWord;
                unchangedSpaceActive = false;
            } else if (localName.equals(pcdataOldElement)) {
                // pass on unless we are in a word element
                passOnStartElement = !inWord;
                unchangedSpaceActive = false;
                inPcdataOld = true;
            } else if (localName.equals(pcdataNewElement)) {
                // pass on unless we are in a word element
                passOnStartElement = !inWord;
                unchangedSpaceActive = false;
                inPcdataNew = true;
            } else {
                inUnchangedSpace = false;
                unchangedSpaceActive = false;
                // flush pending changes and pass on start element
                flushPending();
                passOnStartElement = true;
            }	

        } else {
            inUnchangedSpace = false;
            unchangedSpaceActive = false;
            // flush pending changes and pass on start element
            flushPending();
            passOnStartElement = true;

            // get the type of change, for the non-WFD element
            if (atts.getValue(namespaceUri,deltaElement) != null) {
                currentDeltaType = atts.getValue(namespaceUri,deltaElement);
            }
        }	

        if (passOnStartElement)
            super.startElement(namespaceURI,localName,qName,atts);
    }

    public void endElement (String namespaceURI, String localName, String qName) throws SAXException {
        boolean passOnEndElement = false;
        if (namespaceURI.equals(namespaceUri)) {
            if (localName.equals(wordElement) || localName.equals(spaceElement) || localName.equals(punctuationElement)) {
                // Closing a word does not flush, so consecutive words with the same attributes
                // build one run of text.
                inWord = false;
                unchangedSpaceActive = false;
            } else if (localName.equals(exchangeElement)) {
                passOnEndElement = true;
                inExchange = false;
            } else if (localName.equals(oldElement)) {
                // flush the characters collected for the old element
                passOnEndElement = true;
                flushPending();
            } else if (localName.equals(newElement)) {
                // flush the characters collected for the new element
                passOnEndElement = true;
                flushPending();
            } else if (localName.equals(pcdataModifyElement)) {
                passOnEndElement = !inWord;
            } else if (localName.equals(pcdataOldElement)) {
                passOnEndElement = !inWord;
                inPcdataOld = false;
            } else if (localName.equals(pcdataNewElement)) {
                passOnEndElement = !inWord;
                inPcdataNew = false;
            } else {
                passOnEndElement = true;
            }		
        } else {
            passOnEndElement = true;
            // flushes all pending text and elements
            flushPending();
            // Any non-WFD end element ends the chance to merge an unchanged space.
            inUnchangedSpace = false;		
        }

        if (passOnEndElement)
            super.endElement(namespaceURI,localName,qName);		    
    }

    public void startPrefixMapping (String prefix, String uri) throws SAXException {
        // save the prefix mappings from the current and parent elements
        // so that these can be used during pending attribute processing
        // in emitAttributes, where qnames must be resolved into uris

        // need to flush any pending text flush attributes first
        flushPending();

        // The map holds one URI per prefix: a nested declaration overwrites the outer one, which
        // is saved so that endPrefixMapping can restore it.
        Stack saved = (Stack)outerPrefixMappings.get(prefix);
        if (saved == null) {
            saved = new Stack();
            outerPrefixMappings.put(prefix, saved);
        }
        saved.push(prefixMappings.get(prefix));
        this.prefixMappings.put(prefix, uri);
        super.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping (String prefix) throws SAXException {
        Stack saved = (Stack)outerPrefixMappings.get(prefix);
        Object outer = (saved == null || saved.isEmpty()) ? null : saved.pop();
        if (outer == null)
            prefixMappings.remove(prefix);
        else
            prefixMappings.put(prefix, outer);
        super.endPrefixMapping(prefix);
    }

    public void characters	(char[] chars, int	start, int length) throws SAXException {

        // aggregate the characters for the old and new element depending on the delta type
        if (unchangedSpaceActive) {
            insertedText.append(chars,start,length);
            deletedText.append(chars,start,length);
        } else if (inWord) {	
            // Inside a word, currentDeltaType must already be set. Text under any value other than
            // the four handled here is dropped.
            if (currentDeltaType.equals(unchangedValue)) {
                unchangedText.append(chars,start,length);
            } else if (currentDeltaType.equals(addValue)) {
                insertedText.append(chars,start,length);
            } else if (currentDeltaType.equals(deleteValue)) {
                deletedText.append(chars,start,length);
            } else if (currentDeltaType.equals(wfModifyValue)) {
                if (inPcdataOld) {
                    deletedText.append(chars,start,length);
                } else if (inPcdataNew) {
                    insertedText.append(chars,start,length);
                } else {
                    deletedText.append(chars,start,length);
                    insertedText.append(chars,start,length);
                }
            }
        } else {
            // pass on
            super.characters(chars,start,length);
        }	
    }

    /**
     * The whole buffer goes out as one characters event. An empty buffer still gives a zero-length
     * event.
     */
    private void emitText(StringBuffer text) throws SAXException {
        char[] chars = new char[text.length()];
        text.getChars(0,text.length(),chars,0);
        super.characters(chars, 0, chars.length);	
    }

    // emit attributes, and additionaly emit delta, if this applies
    private void emitAttributes(Attributes atts,boolean appendDeltaAttr) throws SAXException {
        // handling attributes does depend on the delta type
        if (currentDeltaType.equals(wfModifyValue)) {
            for (int i = 0; i < atts.getLength(); i++) {
                AttributesImpl attributes = toFormattedAttributes(atts.getValue(i));
                // add the delta 
                if (appendDeltaAttr)
                    attributes.addAttribute(namespaceUri, deltaElement, "lorsatia:delta", "CDATA", currentDeltaType);
                // emit the start element event, each element has the delta attribute too
                super.startElement(atts.getURI(i), atts.getLocalName(i), atts.getQName(i), attributes);
            }
        } else {
            // for unchanged, insert and delete elements, only the first element may get the delta attr

            AttributesImpl attributes = toFormattedAttributes(atts.getValue(0));
            // add the delta 
            if (appendDeltaAttr)
                attributes.addAttribute(namespaceUri, deltaElement, "lorsatia:delta", "CDATA", currentDeltaType);

            // emit the start element event for the first element - element has delta attribute only if appendDeltaAttr is true
            super.startElement(atts.getURI(0), atts.getLocalName(0), atts.getQName(0), attributes);

            // emit the start element for the other attributes, that do not have the delta attribute
            for (int i = 1; i < atts.getLength(); i++) {
                super.startElement(atts.getURI(i), atts.getLocalName(i), atts.getQName(i), toFormattedAttributes(atts.getValue(i)));
            }
        }
    }


    /**
     * Parses a list of name="value" pairs, each value quoted with ' or ". Each pair becomes an
     * attribute of the result. The result always starts with lorsatia:format="true".
     */
    private AttributesImpl toFormattedAttributes(String attrStr) {	
        AttributesImpl attributes = new AttributesImpl();

        attributes.addAttribute(namespaceUri, formatAttribute, "lorsatia:format", "CDATA", "true");	    

        int i = 0;
        // process attributes of form a=b a=\"b\" a=\'b\'
        while (true) {
            String attrName = "";
            String attrUri = "";
            String attrVal = "";
            int next = attrStr.indexOf('=',i);
            if (next != -1) {
                String pp = attrStr.substring(i,next);
                // The character after '=' is taken as the quote, and the value ends at the next
                // copy of it. For a="1" b="2": '=' is at 1 and the closing quote at 4, so the
                // value is "1" and i = 6, the start of b. Pairs must therefore be separated by
                // exactly one character.
                char quoteToLookFor = attrStr.charAt(next+1);
                int cc = attrStr.indexOf(quoteToLookFor,next+2);
                attrVal = attrStr.substring(next+2,cc);
                attrName = pp;
                i = cc+2;
                String prefix = "";
                String local = pp;
                if (pp.indexOf(":") != -1) {
                    prefix = pp.substring(0,pp.indexOf(":"));
                    local = pp.substring(pp.indexOf(":")+1);
                    attrUri = (String)prefixMappings.get(prefix);
                }
                attributes.addAttribute(attrUri, local, attrName, "CDATA", attrVal);

            } else {
                break;
            }
        }
        return attributes;		
    }

    /**
     * Closes in reverse order so the events nest properly with the starts from emitAttributes.
     */
    private void emitEndAttributes(Attributes atts) throws SAXException {
        for(int i = atts.getLength()-1; i >= 0; i--) {
            super.endElement(atts.getURI(i), atts.getLocalName(i), atts.getQName(i));
        }
    }

    /**
     * Both PCDATAold and PCDATAnew are always written, even when one of them is empty, as with
     * pure additions or deletions.
     */
    private void emitPcdata() throws SAXException {
        // create PCDATAmodify elelment
        super.startElement(namespaceUri, pcdataModifyElement, "lorsatia:PCDATAmodify", new AttributesImpl());
        // create PCDATAold element
        super.startElement(namespaceUri, pcdataOldElement, "lorsatia:PCDATAold", new AttributesImpl());
        // emit the deleted text
        emitText(deletedText);
        // close PCDATAold element
        super.endElement(namespaceUri, pcdataOldElement, "lorsatia:PCDATAold");
        // create PCDATAnew element
        super.startElement(namespaceUri, pcdataNewElement, "lorsatia:PCDATAnew",  new AttributesImpl());
        // emit the inserted text
        emitText(insertedText);
        // close PCDATAnew element
        super.endElement(namespaceUri, pcdataNewElement, "lorsatia:PCDATAnew");
        // close PCDATAmodify element
        super.endElement(namespaceUri, pcdataModifyElement, "lorsatia:PCDATAmodify");
    }

    /**
     * pendingAttributes must be non-null. This method removes old-attributes, new-attributes and
     * lorsatia:delta from it, and that changed set is what later matchesAttributes calls compare
     * against.
     */
    private void emitExchange() throws SAXException {
        String outerDeltaType = currentDeltaType;
        // first get old and new attributes, defaulting to empty
        AttributesImpl oldAtts = new AttributesImpl();
        AttributesImpl newAtts = new AttributesImpl();

        if (pendingAttributes.getValue(namespaceUri,oldAttributesAttribute) != null) {
            oldAtts = parseAttributes(pendingAttributes.getValue(namespaceUri, oldAttributesAttribute));
            // and remove attribute from the pending attributes
            int removeIndex = pendingAttributes.getIndex(namespaceUri,oldAttributesAttribute);
            pendingAttributes.removeAttribute(removeIndex);
        }

        if (pendingAttributes.getValue(namespaceUri,newAttributesAttribute) != null) {
            newAtts = parseAttributes(pendingAttributes.getValue(namespaceUri, newAttributesAttribute));
            // and remove attribute from the pending attributes
            int removeIndex = pendingAttributes.getIndex(namespaceUri,newAttributesAttribute);
            pendingAttributes.removeAttribute(removeIndex);
        }

        // also need to remove the delta attribute, as it is added by emitAttributes...
        int removeIndex = pendingAttributes.getIndex(namespaceUri,deltaElement);
        if (removeIndex != -1)
            pendingAttributes.removeAttribute(removeIndex);


        // at the beginning of an exchange, there are some attributes that are common to old and new
        // emit these and also the delta attr
        if (pendingAttributes.getLength() > 0) {
            // The formatting shared by old and new is marked WFmodify, so every shared element
            // carries the delta attribute.
            currentDeltaType = wfModifyValue;
            emitAttributes(pendingAttributes,true);
        }

        // emit the exchange element
        super.startElement(namespaceUri, exchangeElement, "lorsatia:exchange", new AttributesImpl());

        // emit the old element
        super.startElement(namespaceUri, oldElement, "lorsatia:old", new AttributesImpl());
        // emit start elementEvent for old attributes
        if (oldAtts.getLength() > 0) {
            // add the lorsatia:delta="delete" for the old element, temporarily set the current delta type = delete
            currentDeltaType = deleteValue;
            emitAttributes(oldAtts,true);
        }

        emitText(deletedText);

        if (oldAtts.getLength() > 0)
            emitEndAttributes(oldAtts);

        // emit the end element
        super.endElement(namespaceUri, oldElement, "lorsatia:old");

        // emit the new element
        super.startElement(namespaceUri, newElement, "lorsatia:new", new AttributesImpl());
        // emit start elementEvent for new attributes
        if (newAtts.getLength() > 0) {
            /// add the lorsatia:delta="add" for the new element, temporarily set the current delta type = add
            currentDeltaType = addValue;
            emitAttributes(newAtts,true);
        }

        emitText(insertedText);

        if (newAtts.getLength() > 0)
            emitEndAttributes(newAtts);

        // emit the end element
        super.endElement(namespaceUri, newElement, "lorsatia:new");


        // close the exchange element
        super.endElement(namespaceUri, exchangeElement, "lorsatia:exchange");

        // at the end of an exchange, close the elements for the attributes common to old and new
        if (pendingAttributes.getLength() > 0) {
            // Shared elements are closed only after the exchange, so the exchange nests inside
            // them.
            emitEndAttributes(pendingAttributes);
        }
        currentDeltaType = outerDeltaType;

    }

    // emits the pending text and attributes, depending on the current delta type
    private void flushPending() throws SAXException {

        if (unchangedText.length() > 0 || insertedText.length() > 0 || deletedText.length() > 0 ) {

            if (currentDeltaType.equals(unchangedValue)) {
                // and add attributes together with delta attr for first element
                if (pendingAttributes != null) {
                    // The delta attribute is removed and emitAttributes adds it back, only on the
                    // first element, if it was present. This also changes pendingAttributes for
                    // later comparisons.
                    int removeIndex = pendingAttributes.getIndex(namespaceUri,deltaElement);
                    if (removeIndex != -1)
                        pendingAttributes.removeAttribute(removeIndex);

                    if (pendingAttributes.getLength() > 0) {
                        // emitted start Elements, with first one having delta removeIndex was not -1
                        emitAttributes(pendingAttributes, removeIndex != -1);
                        // emit pending text strings
                        emitText(unchangedText);
                        // emit end element events
                        emitEndAttributes(pendingAttributes);
                    } else {
                        emitText(unchangedText);
                    }
                } else {
                    emitText(unchangedText);
                }

            } else if (currentDeltaType.equals(addValue) || currentDeltaType.equals(deleteValue)) {
                boolean emitPcdataEls = false;
                if (pendingAttributes != null) {
                    // create a pcdata element and a pcdata sub element (old/new)
                    // add attributes together with delta attr for first element
                    if (pendingAttributes.getLength() == 0){
                        emitText(currentDeltaType.equals(addValue) ? insertedText : deletedText);
                    } else {
                        int removeIndex = pendingAttributes.getIndex(namespaceUri,deltaElement);
                        if (removeIndex != -1)
                            pendingAttributes.removeAttribute(removeIndex);
                        if (pendingAttributes.getLength() > 0) {
                            // elements  emitted, with first one having delta removeIndex was not -1
                            emitAttributes(pendingAttributes, removeIndex != -1);
                            emitText(currentDeltaType.equals(addValue) ? insertedText : deletedText);
                            // emit endElement events 
                            emitEndAttributes(pendingAttributes);
                        } else if (inExchange) {
                            emitText(currentDeltaType.equals(addValue) ? insertedText : deletedText);
                        } else {
                            // Outside an exchange, added or deleted text becomes a PCDATAmodify
                            // with one side empty.
                            emitPcdataEls = true;
                        }
                    }			    
                } else {
                    emitPcdataEls = true;
                }

                if (emitPcdataEls)
                    emitPcdata();

            } else if (currentDeltaType.equals(wfModifyValue)) {
                // old-attributes or new-attributes on the pending set mean the formatting itself
                // changed, so the text is written as an exchange instead of a PCDATAmodify.
                if (pendingAttributes.getValue(namespaceUri,oldAttributesAttribute) != null ||
                        pendingAttributes.getValue(namespaceUri,newAttributesAttribute) != null) {
                    emitExchange();
                } else {
                    // create pcdata modify element with pcdata old and pcdata new containing the deleted text
                    // and the inserted text respectively
                    if (pendingAttributes != null) {
                        int removeIndex = pendingAttributes.getIndex(namespaceUri,deltaElement);
                        if (removeIndex != -1)
                        pendingAttributes.removeAttribute(removeIndex);

                        if (pendingAttributes.getLength() > 0) {
                            // elements  created, with first one having delta if removeIndex was not -1
                            emitAttributes(pendingAttributes, removeIndex != -1);
                            emitPcdata();
                            // emit the end elements for the attributes
                            emitEndAttributes(pendingAttributes);
                        } else {
                            // emit PCDATAmodify element
                            emitPcdata();
                        }
                    } else {
                        // emit PCDATAmodify element
                        emitPcdata();
                    }
                }
            }
        }

        // and empty the char fields ready for next use
        unchangedText = new StringBuffer();
        deletedText = new StringBuffer();
        insertedText = new StringBuffer();
    }

    // match the supplied signature against pending attributes, if no pending attributes set
    // as signature and return
    //
    // if checkDeltaEdits, then we need to look at any attr except the deltas

    private boolean matchesAttributes(Attributes sig, boolean checkDeltaEdits) {
        boolean matched = false;

        if (pendingAttributes == null) {
            // first time set to sig
            pendingAttributes = new AttributesImpl(sig);
            matched = true;
        } else if (sig.getLength() == pendingAttributes.getLength()) {
            matched = true;
            for (int i = 0; i < sig.getLength(); i++) {
                String name = sig.getQName(i);
                if (checkDeltaEdits && name.equals("lorsatia:delta")) {
                    // skip this attr
                } else {
                    String v1 = sig.getValue(name);
                    String v2 = pendingAttributes.getValue(name);
                    if (v1.equals(v2)) {
                        matched = true;
                    } else {
                        matched = false;
                        // a value differs, so stop
                        break;
                    }
                }
            }	
        }
        return matched;
    }

    /**
     * Uses the same pair format as toFormattedAttributes. Null gives an empty set, and an unknown
     * prefix prints a warning and gets the empty URI.
     */
    private AttributesImpl parseAttributes(String s) {
        AttributesImpl atts = new AttributesImpl();
        if (s != null) {
            // attributes are of form name=value name="value" name='value', separated by one space character.
            int i = 0;
            while (true) {
                int next = s.indexOf('=',i);
                if (next != -1) {
                    String qName = s.substring(i,next);
                    char quote = s.charAt(next+1);
                    int end = s.indexOf(quote, next+2);
                    String value = s.substring(next+2,end);

                    String localName = qName;
                    String uri = "";
                    if (qName.indexOf(':') != -1) {
                        int pente = qName.indexOf(':');
                        localName = qName.substring(pente+1);
                        String prefix = qName.substring(0, pente);
                        uri = (String)prefixMappings.get(prefix);
                        if (uri == null) {
                            System.out.println("WARNING: namespace for prefix '"+prefix+"' could not be found");
                            uri = "";
                        }
                    }
                    atts.addAttribute(uri, localName, qName, "CDATA", value);
                    i = end+2;
                } else {
                    break;
                }
            }	
        }
        return atts;
    }
}
