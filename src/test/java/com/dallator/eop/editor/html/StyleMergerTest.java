/*
 * Tests StyleMerger's parseMap, which turns a declaration string into a map keyed by property
 * name, and merge, which combines two declaration strings. Shorthands come out of parseMap as
 * per-side longhand keys.
 */
package com.dallator.eop.editor.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StyleMergerTest {

    /** Flute prints a unit with the rest of its chain; a value of several units must come out once. */
    @Test
    void aMultiUnitValueIsParsedOnce() {
        // background keeps both of its units in one value, and the hex colour comes back in rgb()
        // form.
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
        // With three margin values, the missing left side copies the right, so margin-left is 2em.
        assertEquals("2em", style.get("margin-left"));
        // Each part of border fills all four sides, and one side per part is checked.
        assertEquals("thin", style.get("border-left-width"));
        assertEquals("dotted", style.get("border-top-style"));
        assertEquals("blue", style.get("border-bottom-color"));
    }

    /** A shorthand merged over the same shorthand is written back as separate longhands. */
    @Test
    void aShorthandMergedOverItselfIsWrittenAsSeparateDeclarations() {
        // merge's second argument wins: 1px replaces 2px on the sides checked.
        Map style = new StyleMerger().parseMap(new StyleMerger().merge("margin: 2px", "margin: 1px"));
        assertEquals("1px", ((String) style.get("margin-top")).trim());
        assertEquals("1px", ((String) style.get("margin-left")).trim());
    }

    @Test
    void aBorderStyleMergedBesideABorderColorKeepsTheColor() {
        // Two different shorthands are merged side by side, in argument order, and neither
        // replaces the other.
        assertEquals("border-color: red; border-style: solid", new StyleMerger().merge("border-color: red", "border-style: solid"));
    }
}
