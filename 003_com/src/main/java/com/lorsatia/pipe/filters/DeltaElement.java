package com.lorsatia.pipe.filters;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A word, space or punctuation element of a delta that the orphaned-word filter holds back
 * until its group is complete. Its type is the delta it stands in: 0 unchanged, 1 modified,
 * 2 added, 3 deleted.
 */
abstract class DeltaElement {
    private final OrphanedWordOutfilter owner;
    private final byte type;
    private final AttributesImpl attributes;
    private String oldValue;
    private String newValue;
    private String unchangedValue;

    DeltaElement(OrphanedWordOutfilter owner, byte type, Attributes attributes) {
        this.owner = owner;
        this.type = type;
        this.attributes = attributes == null ? new AttributesImpl() : new AttributesImpl(attributes);
    }

    /** The local name of the element that is written for this one. */
    abstract String getLocalName();

    byte getType() { return type; }

    AttributesImpl getAttributes() { return attributes; }

    String getOldValue() { return oldValue; }

    void setOldValue(String value) { oldValue = value; }

    String getNewValue() { return newValue; }

    void setNewValue(String value) { newValue = value; }

    String getUnchangedValue() { return unchangedValue; }

    void setUnchangedValue(String value) { unchangedValue = value; }
}
