package com.lorsatia.pipe.filters;

import org.xml.sax.Attributes;

/**
 * A held-back punctuation element of a delta.
 */
class DeltaPunctuationElement extends DeltaElement {

    DeltaPunctuationElement(OrphanedWordOutfilter owner, byte type, Attributes attributes) {
        super(owner, type, attributes);
    }

    String getLocalName() { return "punctuation"; }
}
