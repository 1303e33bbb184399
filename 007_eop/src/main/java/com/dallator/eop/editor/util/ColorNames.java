package com.dallator.eop.editor.util;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 *
 * Allows translation between CSS colour names and CSS RGB colour definitions into
 * their full hex digit form.
 */
public class ColorNames {

    //map of html named colors

    protected static Hashtable namedColors = new Hashtable();

    static {
        // Keys are the sixteen basic HTML color names, capitalized. parseColor retries with that
        // casing, and getColorName returns these keys.
        namedColors.put("Black", Color.black);
        namedColors.put("Silver", new Color(0xC0C0C0));
        namedColors.put("Gray", Color.gray);
        namedColors.put("White", Color.white);
        namedColors.put("Maroon", new Color(0x800000));
        namedColors.put("Red", Color.red);
        namedColors.put("Purple", new Color(0x800080));
        namedColors.put("Fuchsia", Color.magenta);
        namedColors.put("Green", new Color(0x008000));
        namedColors.put("Lime", new Color(0x00FF00));
        namedColors.put("Olive", new Color(0x808000));
        namedColors.put("Yellow", Color.yellow);
        namedColors.put("Navy", new Color(0x000080));
        namedColors.put("Blue", Color.blue);
        namedColors.put("Teal", new Color(0x008080));
        namedColors.put("Aqua", Color.cyan);
    }  // of static initialization



    //  parses color using a set of predefined colors

    public static Color parseColor(String sColorName) {

	Color c = null;

	// Don't try to convert empty strings
	if(sColorName != null && sColorName.length() == 0)
	    return null;

	// sColorName must not be null. Only the empty string is screened above, and Hashtable.get
	// throws NullPointerException on a null key.
	c = (Color) namedColors.get(sColorName);
	if (c == null) {
	    // The second lookup uses the first letter upper and the rest lower, so "RED" and "red"
	    // both find "Red".
	    String sTmp = new String(sColorName.substring(0, 1).toUpperCase());
	    sTmp += sColorName.toLowerCase().substring(1);
	    c = (Color) namedColors.get(sTmp);
	}

	if (c == null) {
	    // Hex is tried before rgb(), so a name made only of hex letters parses as hex, e.g. "bad"
	    // becomes #bad000.
	    c = parseHexColor(sColorName);
	}

	if (c == null) {
	    c = parseRgbColor(sColorName);
	}

	return c;

    } // of parseColor




    // Parses color contained in a hex string in #FF0022 or FF0022 format.
    // Shorter values are padded with zeros, longer values keep their
    // last six digits.


    public static Color parseHexColor(String sHexValue) {

	Color theColor = null;
	try {

	    // Input must be non-empty: charAt(0) throws StringIndexOutOfBoundsException, which the
	    // NumberFormatException catch does not cover.
	    if (sHexValue.charAt(0) != '#') {
		sHexValue = "#" + sHexValue;
	    }

	    int nLengthDiff = 0;

	    nLengthDiff = sHexValue.length();

	    nLengthDiff = 7 - nLengthDiff;


	    if (nLengthDiff == 0 ) { //if its rigt lengh ok
	    }
	    else if (nLengthDiff > 0) //neg number of 0's
	    {
		// Padding is added on the right, so "#F0" becomes "#F00000", a red of 0xF0.
		for (int i = 0; i < nLengthDiff; i++) {
		    sHexValue += "0";
		} // of for
	    } // else
	    else if (nLengthDiff < 0)  //pos # of digits with only one #
	    {

		// Keeps the last six digits: "#12345678" has length 9, diff -2, and substring(3) gives
		// "345678".
		sHexValue = ("#" + sHexValue.substring(-1*nLengthDiff+1));
	    } // of else if
	    theColor = Color.decode(sHexValue);

	} // of try

	catch (NumberFormatException nfe) {
	}
	// Returns null when Color.decode rejects the digits.
	return theColor;
    } // of parseHexColor



    // Parses the color from a CSS RGB color defintion of the
    // form rgb(xxx,xxx.xx%,xxx)
    public static Color parseRgbColor(String sRgbValue) {
	Color theColor = null;
	
	String sHex = "";

	if (sRgbValue.startsWith("rgb")) {
	    Integer iLeft  = new Integer(sRgbValue.indexOf("(") + 1);
	    Integer iRight = new Integer(sRgbValue.indexOf(")"));
	    if ((iLeft.intValue() > 0) && (iRight.intValue() >= iLeft.intValue())) {
		StringTokenizer tk = new StringTokenizer(sRgbValue.substring(iLeft.intValue(), iRight.intValue()), ",");

		while (tk.hasMoreTokens()) {
		    String sElement = tk.nextToken().trim();
		    int nVal;

		    if (sElement.endsWith("%")) {
			nVal = HtmlRenderUtil.parseDimension(sElement, 255);
		    } // if
		    else {
			try {
			    nVal = (new Integer(sElement.trim())).intValue();
			} // try
			catch (Exception e) { 
			    // One non-numeric component makes the whole color null.
			    return null;
			}
		    } // else

		    // Clamped to 0..255 so each component yields at most two hex digits, e.g. 300 gives
		    // "ff".
		    if (nVal < 0)
			nVal = 0;

		    if (nVal > 255)
			nVal = 255;

		    String sHexVal = Integer.toHexString(nVal);
		    // Pads to exactly two digits, so rgb(255,0,10) builds "ff000a".
		    if (sHexVal.length() < 2) {
			sHexVal = "0" + sHexVal;
		    }

		    sHex = sHex.concat(sHexVal);
		} // while

		// No '#' is added here; parseHexColor adds it and pads or trims other component counts.
		// For example, rgb(1,2) gives "0102" and then #010200.
		theColor = parseHexColor(sHex);
	    } // if
	} // if

	return theColor;

    } // of parseRGBColor


    // Returns name of the color, e.g. 'Red' for red, or its hex form
    // if it has no name.


    public static String getColorName(Color theColor) {
	Object objHashKey = null;
	String colorName = null;

	Object temp = null;

	Enumeration enm = namedColors.keys();

	while (enm.hasMoreElements()) {
	    temp = enm.nextElement();

	    // Color.equals compares the full ARGB value, so a color with any transparency never
	    // matches a name and falls back to hex.
	    if (theColor.equals((Color) namedColors.get(temp))) {
		objHashKey = temp;
		break;
	    } // if
	    else {
		temp = null;
	    } // else
	} // while

	if (objHashKey == null) {
	    colorName = toHexString(theColor);
	} // if

	return (objHashKey == null) ? colorName : (String) objHashKey;
    } // of getColorName


    //converts color to an hex represented string

    public static String toHexString(Color theColor) {
	// getRGB carries alpha in the top byte. substring(2) drops it only when the hex string has
	// eight digits, which needs an alpha of at least 0x10. Opaque red gives "ffff0000" and then
	// "#ff0000".
	String sName= "#" + Integer.toHexString(theColor.getRGB()).substring(2);
	return new String(sName);
    } // of toHexString






} // of class
