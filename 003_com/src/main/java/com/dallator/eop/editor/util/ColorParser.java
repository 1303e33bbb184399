/*
 * Converts CSS and HTML color strings into java.awt.Color values, and converts colors back into
 * names or hex strings. parseColor tries each parser in turn and returns the first non-null
 * result, or null if none matches. The order is: the sixteen-name table, that name with only its
 * first letter capitalized, hex, rgb(), and CSS2 system keywords. parseRgbColor builds a hex
 * string and passes it to parseHexColor, so the hex length rules also limit rgb() input. colorName
 * and localizedColorName do the reverse, using the same name table and a parallel table of
 * LangBase keys.
 */
package com.dallator.eop.editor.util;

import java.awt.Color;
import java.awt.SystemColor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ColorParser {
    /**
     * Keys are case-sensitive capitalized names. parseColor looks colors up by key, and colorName
     * searches the table by value.
     */
    protected static Hashtable colorsByName = new Hashtable();
    /**
     * Uses the same sixteen keys as colorsByName, and localizedColorName uses it only for colors
     * that colorName resolves to one of those names.
     */
    static Hashtable colorConstants;

    static {
        // Where java.awt.Color has a constant with the matching RGB value, that constant is
        // reused; the other names are given as explicit 0xRRGGBB values.
        colorsByName.put("Black",   Color.black);
        colorsByName.put("Silver",  new Color(0xC0C0C0));
        colorsByName.put("Gray",    Color.gray);
        colorsByName.put("White",   Color.white);
        colorsByName.put("Maroon",  new Color(0x800000));
        colorsByName.put("Red",     Color.red);
        colorsByName.put("Purple",  new Color(0x800080));
        colorsByName.put("Fuchsia", Color.magenta);
        colorsByName.put("Green",   new Color(0x008000));
        colorsByName.put("Lime",    new Color(0x00FF00));
        colorsByName.put("Olive",   new Color(0x808000));
        colorsByName.put("Yellow",  Color.yellow);
        colorsByName.put("Navy",    new Color(0x000080));
        colorsByName.put("Blue",    Color.blue);
        colorsByName.put("Teal",    new Color(0x008080));
        colorsByName.put("Aqua",    Color.cyan);

// LANG - those are just internal constants used as names to retrieve(by the LangBase)
// translated(if available) color names
        colorConstants = new Hashtable();
        colorConstants.put("Black",   "COLOR_BLACK");
        colorConstants.put("Silver",  "COLOR_SILVER");
        colorConstants.put("Gray",    "COLOR_GRAY");
        colorConstants.put("White",   "COLOR_WHITE");
        colorConstants.put("Maroon",  "COLOR_MAROON");
        colorConstants.put("Red",     "COLOR_RED");
        colorConstants.put("Purple",  "COLOR_PURPLE");
        colorConstants.put("Fuchsia", "COLOR_FUCHSIA");
        colorConstants.put("Green",   "COLOR_GREEN");
        colorConstants.put("Lime",    "COLOR_LIME");
        colorConstants.put("Olive",   "COLOR_OLIVE");
        colorConstants.put("Yellow",  "COLOR_YELLOW");
        colorConstants.put("Navy",    "COLOR_NAVY");
        colorConstants.put("Blue",    "COLOR_BLUE");
        colorConstants.put("Teal",    "COLOR_TEAL");
        colorConstants.put("Aqua",    "COLOR_AQUA");
    }

    public static Color parseColor(String colorName) {
        // CSS color shortcuts - empty string, transparent and inherit
        if(colorName != null && (colorName.length() == 0 || colorName.equals("transparent") || colorName.equals("inherit"))) {
            return null;
        }

        Color color = (Color)colorsByName.get(colorName);
        if(color == null) {
            // try first char to upper case, the rest lower case
            String normalizedColorName = new String(colorName.substring(0, 1).toUpperCase());
            normalizedColorName += colorName.toLowerCase().substring(1);
            color = (Color)colorsByName.get(normalizedColorName);
        }
        if(color == null) {
            // parseHexColor adds a missing '#', so bare hex is accepted: "fff" yields white.
            color = parseHexColor(colorName);
        }
        if(color == null) {
            color = parseRgbColor(colorName);
        }
        if(color == null) {
            color = parseSystemColor(colorName);
        }
        return color;
    }

    /**
     * Accepts #RGB and #RRGGBB, with or without the leading '#'. It returns null for any other
     * length or for a '#' that is not the first character. Bad hex digits make Color.decode throw,
     * and the catch turns that into null.
     */
    public static Color parseHexColor(String colorName) {
        Color c = null;

        // Seven is the length of "#RRGGBB". All the length checks below compare against it, and it
        // also holds the expanded shorthand.
        char[] charArray = new char[7];
        try
        {
            if(colorName.charAt(0) != '#') {
                colorName = "#" + colorName;
            }
            if(colorName.lastIndexOf("#") != 0) {
                return null;
            }
            else if(colorName.length() < charArray.length && colorName.length() != 0) {
                // css shortcuts for color of the type #FFF -> #FFFFFF
                int diff = charArray.length - colorName.length();
                // Only a four-character string such as "#F0A" reaches here, and it becomes
                // "#FF00AA".
                if(diff == 3) {
                    int i = 1, j = 1;
                    char[] charColorOriginal = colorName.toCharArray();
                    charArray[0] = colorName.charAt(0);
                    // i walks the source digits 1 to 3 while j fills positions 1 to 6, two per
                    // digit, so the loop ends when j reaches 7.
                    while(j < charArray.length) {
                        for(int k = 0; k < 2; k++) {
                            charArray[j] = charColorOriginal[i];
                            j++;
                        }
                        i++;
                    }
                    colorName = new String(charArray);

                }
                else if(diff == 3 || diff < 6) {
                    // Lengths 2, 3, 5 and 6 are rejected here. A lone "#" (length 1) falls through
                    // to Color.decode, and its NumberFormatException is caught below.
                    return null;
                }
            }
            else if(colorName.length() != charArray.length) {
                return null;
            }
            else {
                colorName = colorName.substring(0, charArray.length);
            }

            // Color.decode reads a 24-bit value, so the result is opaque.
            c = Color.decode(colorName);
        }
        catch (NumberFormatException e)
        {
        }
        return c;
    }

    /**
     * Example: "rgb(255, 0, 10)" becomes "ff000a" and then #FF000A. Since n components give 2n hex
     * digits, only three components pass parseHexColor's length rules. So "rgb(1,2)" and
     * four-component input give null.
     */
    public static Color parseRgbColor(String colorName) {
        Color color = null;
        String hexColorName = "";
        int red;
        if(colorName.startsWith("rgb")) {
            // If '(' is missing, indexOf gives -1 and the start becomes 0. If ')' is missing, the
            // end is -1, which fails the test below.
            Integer colorDigitsStart = new Integer(colorName.indexOf("(") + 1);
            Integer colorDigitsEnd = new Integer(colorName.indexOf(")"));
            if(colorDigitsStart != null && colorDigitsEnd != null && colorDigitsEnd.intValue() >= colorDigitsStart.intValue()) {
                StringTokenizer st = new StringTokenizer(colorName.substring(colorDigitsStart.intValue(), colorDigitsEnd.intValue()), ",");
                while(st.hasMoreTokens()) {
                    String colorRateDigit = st.nextToken().trim();
                    // Percentages go to StyleImageUtil.parseLength with 255 as the reference.
                    if(colorRateDigit.endsWith("%")) {
                        red = StyleImageUtil.parseLength(colorRateDigit, 255);
                    }
                    else {
                        try {
                            red = (new Integer(colorRateDigit.trim())).intValue();
                        }
                        catch(Exception e) {
                            // One non-integer component, such as "1.5", makes the whole value
                            // null.
                            return color;
                        }
                    }

                    // Out-of-range values are clamped: "rgb(300,-4,0)" becomes 255, 0, 0.
                    if(red < 0) {
                        red = 0;
                    }

                    if(red > 255) {
                        red = 255;
                    }
                    String colorHexAux = Integer.toHexString(red);
                    // Pads to two digits so that the components stay aligned: 10 becomes "a" and
                    // then "0a".
                    if(colorHexAux.length() < 2) {
                        colorHexAux = "0" + colorHexAux;
                    }
                    hexColorName = hexColorName.concat(colorHexAux);
                }
                // Empty parentheses produce no digits and give null.
                return hexColorName.length() == 0 ? color : parseHexColor(hexColorName);
            }
        }
        return color;
    }

    /**
     * Matches exact lower-case CSS2 keywords only. Several keywords share one SystemColor; for
     * example, buttonface and threedface both use controlHighlight. Each value is copied into a
     * plain Color through getRGB.
     */
    public static Color parseSystemColor(String colorName) {
        // CSS2 and HTML 4.0 system colors
        if (colorName.equals("activeborder")) return new Color(SystemColor.windowBorder.getRGB());
        if (colorName.equals("activecaption")) return new Color(SystemColor.activeCaption.getRGB());
        if (colorName.equals("appworkspace")) return new Color(SystemColor.window.getRGB());
        if (colorName.equals("background")) return new Color(SystemColor.desktop.getRGB());
        if (colorName.equals("buttonface")) return new Color(SystemColor.controlHighlight.getRGB());
        if (colorName.equals("buttonhighlight")) return new Color(SystemColor.controlHighlight.getRGB());
        if (colorName.equals("buttonshadow")) return new Color(SystemColor.controlDkShadow.getRGB());
        if (colorName.equals("buttontext")) return new Color(SystemColor.controlText.getRGB());
        if (colorName.equals("captiontext")) return new Color(SystemColor.activeCaptionText.getRGB());
        if (colorName.equals("graytext")) return new Color(SystemColor.inactiveCaptionText.getRGB());
        if (colorName.equals("highlight")) return new Color(SystemColor.textHighlight.getRGB());
        if (colorName.equals("highlighttext")) return new Color(SystemColor.textHighlightText.getRGB());
        if (colorName.equals("inactiveborder")) return new Color(SystemColor.inactiveCaptionBorder.getRGB());
        if (colorName.equals("inactivecaption")) return new Color(SystemColor.inactiveCaption.getRGB());
        if (colorName.equals("inactivecaptiontext")) return new Color(SystemColor.inactiveCaptionText.getRGB());
        if (colorName.equals("infobackground")) return new Color(SystemColor.info.getRGB());
        if (colorName.equals("infotext")) return new Color(SystemColor.infoText.getRGB());
        if (colorName.equals("menu")) return new Color(SystemColor.menu.getRGB());
        if (colorName.equals("menutext")) return new Color(SystemColor.menuText.getRGB());
        if (colorName.equals("scrollbar")) return new Color(SystemColor.scrollbar.getRGB());
        if (colorName.equals("threeddarkshadow")) return new Color(SystemColor.controlDkShadow.getRGB());
        if (colorName.equals("threedface")) return new Color(SystemColor.controlHighlight.getRGB());
        if (colorName.equals("threedhighlight")) return new Color(SystemColor.controlHighlight.getRGB());
        if (colorName.equals("threedlightshadow")) return new Color(SystemColor.controlShadow.getRGB());
        if (colorName.equals("threedshadow")) return new Color(SystemColor.controlShadow.getRGB());
        if (colorName.equals("window")) return new Color(SystemColor.window.getRGB());
        if (colorName.equals("windowframe")) return new Color(SystemColor.windowBorder.getRGB());
        if (colorName.equals("windowtext")) return new Color(SystemColor.windowText.getRGB());
        return null;
    }

    /**
     * Color.equals compares the full ARGB value, so alpha must match too. For example, new
     * Color(0x800000) gives "Maroon". A color with no match falls back to toHexString.
     */
    public static String colorName(Color color) {
        Object key = null;
        for (Enumeration keys = colorsByName.keys(); keys.hasMoreElements();) {
            key = keys.nextElement();
            if (color.equals((Color)colorsByName.get(key)))
                break;
            // Cleared on each miss, so that when the loop ends without a match, key is null and
            // not the last key visited.
            key = null;
        }
        return (key == null) ? toHexString(color) : (String)key;
    }

    /**
     * Only the sixteen table names are translated; hex fallbacks are returned unchanged.
     */
    public static String localizedColorName(Color color, LangBase langBase) {
        String colorName = colorName(color);
        if(colorConstants.containsKey(colorName)) {
            return langBase.getString((String)colorConstants.get(colorName));
        }
        return colorName;
    }

    /**
     * getRGB puts alpha in the top byte, so substring(2) drops the alpha digits of an opaque
     * color: Color.red gives "ffff0000", which is returned as "#ff0000".
     */
    public static String toHexString(Color color) {
        return new String("#" + Integer.toHexString(color.getRGB()).substring(2));
    }

}
