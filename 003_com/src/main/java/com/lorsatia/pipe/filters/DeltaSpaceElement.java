package com.lorsatia.pipe.filters;

import org.xml.sax.Attributes;

/**
 * A held-back space element of a delta.
 */
class DeltaSpaceElement extends DeltaElement {

    DeltaSpaceElement(OrphanedWordOutfilter owner, byte type, Attributes attributes) {
        super(owner, type, attributes);
    }

    String getLocalName() { return "space"; }
}
