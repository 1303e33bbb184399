package com.dallator.eop.editor.util;

/**
 * Helpers for locating the body content of HTML text and for converting line endings.
 */
public class LineEndings {

    /**
     * Find the point at which the text of the body begins. This ignores the <body> tag and it's attributes.
     *
     * @param html The HTML text.
     *
     * @return the start point of the body content, or <code>-1</code> if the text contains no body start tag.
     */
    public static int findBodyStart(String html) {
	int start = -1;
	String temp = new String(html);
	// The match is case-sensitive, so "<BODY" is not found and the method returns -1.
	if ((start = temp.indexOf("<body")) != -1) { // if the body tag is found,
	    int end = temp.indexOf('>', start + 5); // find the end of the tag,

	    // indexOf gives -1 when no '>' follows the tag, which is the only way this test fails.
	    if (end >= start) { // and if the tag is properly formed,

		// The returned index also skips one line break after the tag. In "<body>\r\nText" the '>'
		// is at 5, and end becomes 8, the index of 'T'.
		if (temp.startsWith("\r\n", end + 1)) { // skip it depending on what line endings exist.
		    end += 3;
		} else if (temp.startsWith("\r", end + 1) || temp.startsWith("\n", end + 1)) {
		    end += 2;
		} else {
		    end += 1;
		}
		start = end;

		return start;

	    }

	}

	return -1; // either the body tag was not found or not singularly defined
    }

    /**
     * Find the point at which the text of the body ends. This ignores the </body> tag.
     *
     * @param html The HTML text.
     *
     * @return the end point of the body content, or <code>-1</code> if the text contains no body end tag.
     */
    public static int findBodyEnd(String html) {
	String temp = new String(html);
	int start = -1;
	// Uses the last occurrence and is case-sensitive.
	if ((start = temp.lastIndexOf("</body")) != -1) { // if the body tag is found,
	    // Returns the index of the last content character, not an exclusive end, so "ab</body>"
	    // gives 1. A tag at index 0 also yields -1.
	    return start - 1;
	}
	return -1; // either the body tag was not found or not singularly defined
    }

    /**
     * Insert missing carriage returns before line feeds.
     *
     * @param text The <code>String</code> to insert carriage returns into.
     *
     * @return The <code>String</code> with carriage returns inserted where they weren't present before.
     */
    public static String insertCarriageReturns(String text) {
	StringBuffer buffer = new StringBuffer();


	if (text.indexOf('\n') == -1) { // are there any line feeds?
            buffer.append(text);
        } else {
            int start = 0;
            int end = 0;

            while ((end = text.indexOf('\n', start)) != -1) {
                buffer.append(text.substring(start, end));
                // The end == 0 test guards charAt(end - 1) when the text starts with a line feed.
                if (end <= text.length() - 1 && (end == 0 || text.charAt(end - 1) != '\r'))// was there no CR before?
                {
                    buffer.append("\r");
		}

                start = end + 1;
	    }
            if (start < text.length()) {
                buffer.append(text.substring(start));
	    }
	}

        return buffer.toString();
    }

    /**
     * Replace carriage returns with line feeds; a carriage return that is followed by a line feed is dropped.
     *
     * @param text The <code>String</code> to remove carriage returns from.
     *
     * @return The <code>String</code> with line feeds in place of carriage returns.
     */
    public static String normalizeToLineFeeds(String text) {
	StringBuffer buffer = new StringBuffer();


	if (text.indexOf('\r') == -1) { // are there any carriage returns?
            buffer.append(text);
        } else {
            int start = 0;
            int end = 0;

            while ((end = text.indexOf('\r', start)) != -1) {
                buffer.append(text.substring(start, end));
                // A CR followed by an LF adds nothing here, and the LF is kept by the next
                // substring. For example, "a\rb\r\nc" becomes "a\nb\nc".
                if (end == text.length() - 1 || text.charAt(end + 1) != '\n') // is there no LF after it?
                {
                    buffer.append("\n");  // replace with an LF
		}

                // Moving start past the CR keeps the CR itself out of the output.
                start = end + 1;
	    }
            if (start < text.length()) {
                buffer.append(text.substring(start));
	    }
	}

        return buffer.toString();
    }

    /**
     * Return text with CR+LF as line endings don't matter whether the string the method is called on is CR terminated or not.
     */
    public static String normalizeToCrLf(String text) {
        // accounts for mixed line-termination in text
        String temp = normalizeToLineFeeds(text);// first replace all CR's with LF's
        // After normalizing, every line break is a single LF, so each becomes exactly one CR+LF.
        // For example, "a\rb\r\nc" turns into "a\r\nb\r\nc" without doubled CRs.
        StringBuffer buffer = new StringBuffer();
        if (temp.indexOf('\n') == -1) { // are there any line feeds?
            buffer.append(temp);
        } else {
            int start = 0;
            int end = 0;
            while ((end = temp.indexOf('\n', start)) != -1) {
                buffer.append(temp.substring(start, end)).append("\r\n"); // append the string until a LF and then append a CR + LF
                start = end + 1;
            }
            // Text after the last LF carries no line break and is copied unchanged.
            if (start < temp.length()) {
                buffer.append(temp.substring(start));
            }
        }
        return buffer.toString();
    }
}
