package com.dallator.eop.editor.html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.css.sac.LexicalUnit;

/**
 * Expands the box shorthand properties (margin, padding, border, border-top ... border-left,
 * border-width, border-style, border-color) into their longhand properties.
 */
public class RuleLookup {

    static final String[] SIDES = {"top", "right", "bottom", "left"};

    static final List BORDER_STYLES = Arrays.asList(new String[] {"none", "hidden", "dotted",
            "dashed", "solid", "double", "groove", "ridge", "inset", "outset"});

    /**
     * Returns the longhand properties with their values for a shorthand, or null for any other
     * property. One to four values of margin, padding, border-width, border-style and
     * border-color go to the sides in the order top, right, bottom, left ("1px 2px" gives top and
     * bottom 1px, right and left 2px); the width, style and colour of border and border-SIDE may
     * come in any order.
     */
    public Map expandShorthand(String property, LexicalUnit value) {
        List units = new ArrayList();
        for (LexicalUnit unit = value; unit != null; unit = unit.getNextLexicalUnit())
            units.add(unit);
        if (units.isEmpty())
            return null;
        Map longhands = new HashMap();
        String name = property.trim().toLowerCase();
        if (name.equals("margin") || name.equals("padding")) {
            putSides(longhands, name + "-", "", units);
        } else if (name.equals("border-width") || name.equals("border-style") || name.equals("border-color")) {
            putSides(longhands, "border-", name.substring(6), units);
        } else if (name.equals("border") || name.startsWith("border-") && Arrays.asList(SIDES).contains(name.substring(7))) {
            for (int i = 0; i < units.size(); i++) {
                LexicalUnit unit = (LexicalUnit) units.get(i);
                String text = LexicalUnits.text(unit);
                String part = BORDER_STYLES.contains(text.toLowerCase()) ? "-style"
                        : isWidth(unit, text) ? "-width" : "-color";
                for (int side = 0; side < SIDES.length; side++)
                    if (name.equals("border") || name.endsWith(SIDES[side]))
                        longhands.put("border-" + SIDES[side] + part, text);
            }
        } else {
            return null;
        }
        return longhands;
    }

    private static void putSides(Map longhands, String prefix, String suffix, List units) {
        int n = Math.min(units.size(), 4);
        // the value index for each side, by the number of values given
        int[][] index = {{0, 0, 0, 0}, {0, 1, 0, 1}, {0, 1, 2, 1}, {0, 1, 2, 3}};
        for (int side = 0; side < SIDES.length; side++)
            longhands.put(prefix + SIDES[side] + suffix, LexicalUnits.text((LexicalUnit) units.get(index[n - 1][side])));
    }

    private static boolean isWidth(LexicalUnit unit, String text) {
        short type = unit.getLexicalUnitType();
        return text.equalsIgnoreCase("thin") || text.equalsIgnoreCase("medium") || text.equalsIgnoreCase("thick")
                || type == LexicalUnit.SAC_INTEGER || type == LexicalUnit.SAC_REAL
                || type >= LexicalUnit.SAC_EM && type <= LexicalUnit.SAC_PICA;
    }
}
