package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorOptions;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import netscape.security.PrivilegeManager;

/**
 *  Reads text from a URL or a local file.
 *
 */
public class ContentReader {
    /**
     *  Reads the given URL or file with the default encoding.
     *
     * @param  sFileName             URL or file name to read
     * @return                       the text read
     * @exception  Exception         if reading fails
     */
    public static String readText(EditorOptions options, String sFileName) throws Exception {
        return readTextWithEncoding(options, sFileName, null);
    }
    /**
     *  Reads the given URL or file; the encoding is used for URLs and may be null or empty.
     *
     * @param  sFileName             URL or file name to read
     * @return                       the text read
     * @exception  Exception         if reading fails
     */
    public static String readTextWithEncoding(EditorOptions options, String sFileName, String sEncoding) throws Exception {
	// When the flag is set, the Netscape privilege is requested. On any other JVM vendor, or on
	// failure, the flag is cleared on the shared options, so later calls skip this block.
	if(options.isSmoothScroll()) {
	    if(System.getProperty("java.vendor").equalsIgnoreCase("Netscape Communications Corporation")) {
		try {
		    // Probing by name first turns an absent PrivilegeManager class into a catchable
		    // ClassNotFoundException.
		    Class.forName("netscape.security.PrivilegeManager");
		    PrivilegeManager.enablePrivilege("UniversalConnect");
		} catch(ClassNotFoundException cnf) {
		    options.setSmoothScroll(false);
		} catch(Exception e) { options.setSmoothScroll(false); }
	    } else { options.setSmoothScroll(false); }
	}
	Reader oReader = null;
	boolean isURLCompliant = false;

        StringBuffer sb = new StringBuffer();
        Exception e = null;

	// A null name yields an empty string, not an exception.
	if(sFileName==null) return sb.toString();

        try {
	    // The check looks only at the first four characters, ignoring case, so "https" and "jar:"
	    // match too. Names of four characters or fewer never match.
	    if (sFileName.length() > 4) {
		final String sTmpURL = sFileName.substring(0, 4).toLowerCase();
		if(sTmpURL.startsWith("http")) isURLCompliant = true;
		else if(sTmpURL.startsWith("jar")) isURLCompliant = true;
		else if (sTmpURL.startsWith("file")) isURLCompliant = true;
	    }
	    if (isURLCompliant) {
                // Backslashes become slashes so Windows-style paths parse as URL paths.
                sFileName = sFileName.replace('\\', '/');
		URL oURL = new URL(sFileName);

		if(sEncoding != null && 0 != sEncoding.length()) {
		    InputStream oStream = oURL.openStream();
		    try {
			oReader = new InputStreamReader(oStream, sEncoding);

		    } catch(UnsupportedEncodingException uee) {
			uee.printStackTrace();
			// An unsupported encoding falls back to the platform default on the same stream.
			oReader = new InputStreamReader(oStream);
		    }

		} else oReader = new InputStreamReader(oURL.openStream());
                isURLCompliant = true;

                int nBytesRead = 0;
                char[] chars = new char[1024]; //temp buffer
		// If reading fails with any non-null encoding, even an empty one, the whole read restarts
		// once via readText with the default encoding. With a null encoding the text read so far
		// is returned.
		try{
		    while ((nBytesRead = oReader.read(chars)) != -1 ) sb.append(chars, 0, nBytesRead);
		} catch(Exception e2) { if(sEncoding!=null) return readText(options, sFileName); }
	    }

	    if(!isURLCompliant)
	    {
		File file;
		try {
		    URL oURL = new URL(sFileName);

		    // getFile() starts with '/', which is removed, e.g. "/C:/doc.htm" becomes "C:/doc.htm".
		    file = new File(oURL.getFile().substring(1)); //open as a local file
		} catch(MalformedURLException mue) {
		    file = new File(sFileName); //a plain path is opened as given
		}
		char[] chars = new char[(int)file.length()];

		oReader = new FileReader(file);
		int nRead = 0, n;
		while (nRead < chars.length && (n = oReader.read(chars, nRead, chars.length - nRead)) > 0) nRead += n;


		sb.append(chars, 0, nRead);
	    }


	    oReader.close();

        } catch(Exception ee) {
	    // Any failure is kept and rethrown from finally, so callers get the exception rather than
	    // partial text.
	    e = ee;
        } finally {
            if(oReader!=null) try { oReader.close(); } catch(Exception ce) {}
            if(e!=null) {
		throw e;
            }
        }

        return sb.toString();
    }
}
