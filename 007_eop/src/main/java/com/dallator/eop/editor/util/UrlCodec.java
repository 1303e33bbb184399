/*
 * Converts between plain strings and percent-encoded URL text and computes relative links between
 * URLs. encode turns each character outside safeChars into its default-charset bytes written as
 * %XX, and decode turns %XX escapes into single chars, re-reads them as ISO-8859-1 bytes and
 * decodes those with the default charset. relativeUrl relies on directoryOf to strip a file name
 * from the base path before matching leading directories.
 */
package com.dallator.eop.editor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.BitSet;
import java.util.StringTokenizer;

public class UrlCodec {
    static final int SPACE_CODE = 32;
    /**
     * Characters set here are copied by encode as they are; every other char is percent-encoded.
     */
    static BitSet safeChars = new BitSet(256);

    static {
      // The unreserved characters.
      for( int i = 'a'; i <= 'z'; i++ )
	  safeChars.set( i );
      for( int i = 'A'; i <= 'Z'; i++ )
	  safeChars.set( i );
      for( int i = '0'; i <= '9' ; i++ )
	  safeChars.set( i );   
      safeChars.set( '-' );
      safeChars.set( '_' );
      safeChars.set( '.' );
      safeChars.set( '!' );
      safeChars.set( '~' );
      safeChars.set( '*' );
      safeChars.set( '\'' );
      safeChars.set( '(' );
      safeChars.set( ')' );
      
      // The reserved characters.
      safeChars.set( ';' );
      safeChars.set( '/' );
      safeChars.set( '?' );
      safeChars.set( ':' );
      safeChars.set( '@' );
      safeChars.set( '&' );
      safeChars.set( '=' );
      safeChars.set( '+' );
      safeChars.set( '$' );
      safeChars.set( ',' );
      safeChars.set( '#' );
    }


    /**
     * Cuts a trailing file name off a path, treating the last segment as a file only if it holds a
     * '.'. Example: "/a/b/c.html" gives "/a/b/", while "/a/b" and "/a/b/" are returned whole.
     */
    static String directoryOf(String s) {
	int index = s.lastIndexOf('/');
	String dir = new String(s);
	if ( index != -1 && index != (s.length() - 1)) {
	    if (s.indexOf('.', index) != -1) {
		// The filepart does indeed contain a '.', so we assume
		// it is a filename rather than a path.
		dir = s.substring(0, index+1);
	    }
	}
	return dir;
    }

    /**
     * Produces a relative URL to <code>target</code>, as seen from
     * <code>base</code>.
     *
     */
    public static String relativeUrl(URL base, URL target) {
	if (base == null || ! base.getProtocol().equals(target.getProtocol())) {
	    if (target.getProtocol().startsWith("http")) {
		return new String(target.toString());
	    } else if (target.getProtocol().equals("file")) {
		String file = target.getFile();
		if (file.startsWith("/")) {
		    file = file.substring(1);
		}
		return new String("file:///") + file;
	    }
	    return null;
	}
	if (target.getProtocol().startsWith("http")) {
	    if (base.getHost().equals(target.getHost()) &&
		base.getPort() == target.getPort()) {
		String dir = directoryOf(base.getFile());
		String targetFile = target.getFile();
		String prevPath = new String();
		String aPath = new String("/");
		// Counts how many leading directories of the base the target path shares; each further
		// base directory adds one "../". Example: base "/a/b/c.html", target "/a/d/e.html": dir
		// "/a/b/" has 2 tokens, only "/a/" matches, so the result is "../d/e.html".
		StringTokenizer st = new StringTokenizer(dir, "/");
		int no = st.countTokens();
		int rightmost = 0;
		while (st.hasMoreTokens()) {
		    aPath += st.nextToken() + "/";
		    if (! targetFile.startsWith(aPath)) {
			break;
		    }
		    rightmost++;
		    prevPath = aPath;
		}
		String relPath = new String();
		for (int i=0; i < no-rightmost; i++) {
		    relPath += "../";
		}
		if (rightmost > 0) {
		    return relPath + targetFile.substring(prevPath.length());
		} else {
		    // With nothing shared, prevPath is empty and the target's leading '/', if any, is
		    // dropped. Example: "/x/y.html" from "/a/b/" gives "../../x/y.html".
		    return relPath + (targetFile.startsWith("/") ? targetFile.substring(1) : targetFile);
		}
	    } else {
		// A different host or port cannot be reached relatively, so the absolute URL is returned.
		return new String(target.toString());
	    }
	} else if (target.getProtocol().equals("file")) {
	    String dir = directoryOf(base.getFile());
	    String targetFile = target.getFile();
	    // The leading '/' is dropped and aPath starts empty here, since the tokenizer also drops
	    // the base's leading slash, so both sides are compared without it.
	    if (targetFile.startsWith("/")) {
		targetFile = targetFile.substring(1);
	    }
	    String prevPath = new String();
	    String aPath = new String();
	    StringTokenizer st = new StringTokenizer(dir, "/");
	    int no = st.countTokens();
	    int rightmost = 0;
	    while (st.hasMoreTokens()) {
		aPath += st.nextToken() + "/";
		if (! targetFile.startsWith(aPath)) {
		    break;
		}
		rightmost++;
		prevPath = aPath;
	    }
	    if (rightmost > 0) {
		String relPath = new String();
		for (int i=0; i < no-rightmost; i++) {
		    relPath += "../";
		}
		return relPath + targetFile.substring(prevPath.length());
	    } else {
		String res = new String("file:///");
		String file = target.getFile();
		if (file.startsWith("/")) {
		    file = file.substring(1);
		}
		return res + file;
	    }
	}
	// Matching protocols other than http or file have no relative form and give null.
	return null;
    }

    /**
     * Decodes a URL encoded string; the decoded bytes are interpreted
     * in the platform's default charset.
     * 
     * @param s
     *            the <code>String</code> to decode
     */
    public static String decode(String s) throws Exception {

	// Each %XX becomes one char with that code, 0 to 255; a '%' in the last two positions makes
	// substring throw StringIndexOutOfBoundsException, which is not turned into
	// IllegalArgumentException.
	StringBuffer out = new StringBuffer();

	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {

	    case '%':
		try {
		    out.append((char) Integer.parseInt(s.substring(i + 1,
			    i + 3), 16));
		    i = i + 2;
		} catch (NumberFormatException e) {
		    throw new IllegalArgumentException();
		}
		break;

	    default:
		out.append(c);
		break;
	    }
	}

	// Chars map one to one onto bytes via ISO-8859-1 and are then decoded with the default
	// charset, so a multi-byte escape such as "%C3%A9" yields one character when that charset is
	// UTF-8.
	byte[] bs = out.toString().getBytes("8859_1");
	return new String(bs);
    }

    /**
     * URL encodes a string, using the platform's default charset for
     * characters that are not safe. Everything from the first '?' on
     * is copied unchanged.
     */
    public static String encode(String s) {

	StringBuffer buf = new StringBuffer(s.length());
	ByteArrayOutputStream out = new ByteArrayOutputStream(10);
	// The writer uses the default charset; flushing after each char puts exactly that char's bytes
	// into out, which is reset after each use.
	OutputStreamWriter writer = new OutputStreamWriter(out);

	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (safeChars.get(c)) {
		if (c == '?') {
		  buf.append(s.substring(i));
		  return buf.toString();
		}
		buf.append((char)c);
	    } else {
		try {
		    writer.write(c);
		    writer.flush();
		} catch (IOException e) {
		    out.reset();
		    continue;
		}
		byte[] ba = out.toByteArray();
		for (int j = 0; j < ba.length; j++) {
		    buf.append('%');
		    // Each byte becomes %XX in upper case; forDigit yields 'a'-'f', and subtracting 32
		    // gives 'A'-'F'. Example: a space (code 32) gives "%20".
		    char hi = Character.forDigit((ba[j] >> 4) & 0xf, 16);
		    if (Character.isLetter(hi)) {
			// upper case hex digit
			hi -= 32;
		    }
		    buf.append(hi);
		    char lo = Character.forDigit(ba[j] & 0xf, 16);
		    if (Character.isLetter(lo)) {
			lo -= 32;
		    }
		    buf.append(lo);
		}
		out.reset();
	    }
	}
	return buf.toString();
    }

}
