package com.dallator.eop.editor.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StyleMergerTest {

    /** Flute prints a unit with the rest of its chain; a value of several units must come out once. */
    @Test
    void aMultiUnitValueIsParsedOnce() {
        Map style = new StyleMerger().parseMap("background: url(a.png) no-repeat; color: #ff0000");
        assertEquals("url(a.png) no-repeat", ((String) style.get("background")).trim());
        assertEquals("rgb(255, 0, 0)", ((String) style.get("color")).trim());
    }

    @Test
    void shorthandsAreExpandedToTheirSides() {
        Map style = new StyleMerger().parseMap("margin: 1px 2em auto; border: thin dotted blue");
        assertEquals("1px", style.get("margin-top"));
        assertEquals("2em", style.get("margin-right"));
        assertEquals("auto", style.get("margin-bottom"));
        assertEquals("2em", style.get("margin-left"));
        assertEquals("thin", style.get("border-left-width"));
        assertEquals("dotted", style.get("border-top-style"));
        assertEquals("blue", style.get("border-bottom-color"));
    }
}
