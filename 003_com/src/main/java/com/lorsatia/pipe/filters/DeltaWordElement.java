package com.lorsatia.pipe.filters;

import org.xml.sax.Attributes;

/**
 * A held-back word element of a delta.
 */
class DeltaWordElement extends DeltaElement {

    DeltaWordElement(OrphanedWordOutfilter owner, byte type, Attributes attributes) {
        super(owner, type, attributes);
    }

    String getLocalName() { return "word"; }
}
