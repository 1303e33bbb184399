package com.dallator.eop.editor.document.attributes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SimpleSelectorTest {

    /** A selector without an element name matches only another one without a name. */
    @Test
    void aSelectorWithoutANameMatchesOnlyOneWithoutAName() {
        SimpleSelector nameless = new SimpleSelector();
        assertFalse(new SimpleSelector("p").matches(nameless));
        assertTrue(new SimpleSelector().matches(nameless));
    }
}
