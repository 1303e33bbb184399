package com.dallator.eop.editor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * utility class for resolve urls
 */
public class UrlResolver {
    public UrlResolver() {
        // empty
    }

    /**
     * returns url without file name
     *
     * @param file file
     * @return processed result
     */
    static String stripFileName(String file) {
        // The last segment is dropped only when it contains a dot and the path does not end in
        // '/'. "/docs/a.html" gives "/docs/", while "/docs/sub" and "/docs/" are returned
        // unchanged.
        int lastSlash = file.lastIndexOf('/');
        // strip the last segment if it looks like a file name
        String result = new String(file);

        if (lastSlash != -1 &&
                lastSlash != file.length() - 1 &&
                file.indexOf('.', lastSlash) != -1) {
            result = file.substring(0, lastSlash + 1);
        }

        return result;
    }

    /**
     * returns a relative url from url1 -> url2
     *
     * @param url1 url1
     * @param url2 url2
     * @return relative url
     */
    public static String relativeUrl(URL url1, URL url2) {
        String result = null;

        if (url1 != null && url1.getProtocol().equals(url2.getProtocol())) {
            String file1 = stripFileName(url1.getPath());

            if (url1.getHost().equals(url2.getHost()) &&
                    url1.getPort() == url2.getPort() &&
                    (url1.getPath() == null ||
                            url1.getPath().equals("/") ||
                            url1.getPath().equals("") ||
                            file1.equals("/") ||
                            file1.equals(""))) {

                // the base points at the root, so the file part is used
                result = url2.getFile();
            } else if (url2.getProtocol().startsWith("http")) {
                if (url1.getHost().equals(url2.getHost()) &&
                        url1.getPort() == url2.getPort()) {
                    String file1prime = stripFileName(url1.getFile());
                    String file2 = url2.getFile();
                    String bestFile = new String();
                    String testFile = new String("/");
                    StringTokenizer tok = new StringTokenizer(file1prime, "/");
                    int mismatches = tok.countTokens();
                    int matches = 0;
                    String backups = new String();

                    // Walks the base directories while the target path starts with them; each base
                    // directory left over adds "../". Base /a/b/c.html and target /a/d/e.html
                    // share "/a/" and leave b, giving "../d/e.html".
                    while (tok.hasMoreTokens()) {
                        testFile = testFile + tok.nextToken() + "/";

                        if (file2.startsWith(testFile)) {
                            bestFile = testFile;
                            matches++;
                        } else {
                            break;
                        }
                    }

                    mismatches = mismatches - matches;

                    for (int i = 0; i < mismatches; i++) {
                        backups = backups + "../";
                    }

                    // With no common directory bestFile is empty, and the target's leading slash,
                    // if any, is dropped: /x/y.html to /z/w.html gives "../z/w.html".
                    if (matches > 0) {
                        /* we got at least something in common */
                        return backups + file2.substring(bestFile.length());
                    } else {
                        /* not much in common */
                        return backups + (file2.startsWith("/") ? file2.substring(1) : file2);
                    }
                } else {
                    result = new String(url2.toString());
                }
            } else if (url2.getProtocol().equals("file")) {
                String file1prime = stripFileName(url1.getFile());
                String file2 = url2.getFile();

                // Paths are compared without a leading slash, so testFile starts empty. For
                // example, file:/C:/docs/a.html to file:/C:/img/b.png share "C:/", giving
                // "../img/b.png".
                if (file2.startsWith("/")) {
                    file2 = file2.substring(1);
                }

                String bestFile = new String();
                String testFile = new String();

                StringTokenizer tok = new StringTokenizer(file1prime, "/");
                int mismatches = tok.countTokens();
                int matches = 0;

                while (tok.hasMoreTokens()) {
                    testFile = testFile + tok.nextToken() + "/";

                    if (file2.startsWith(testFile)) {
                        bestFile = testFile;
                        matches++;
                    } else {
                        break;
                    }
                }

                if (matches > 0) {
                    String backups = new String();
                    mismatches = mismatches - matches;

                    for (int i = 0; i < mismatches; i++) {
                        backups = backups + "../";
                    }

                    return backups + file2.substring(bestFile.length());
                } else {
                    /* not much in common */
                    String theUrl = new String("file:///");
                    String file2Prime = url2.getFile();

                    if (file2Prime.startsWith("/")) {
                        file2Prime = file2Prime.substring(1);
                    }

                    return theUrl + file2Prime;
                }
            }
        } else if (url2.getProtocol().startsWith("http")) {
            // Reached when url1 is null or the schemes differ; http and https targets are returned
            // whole.
            result = new String(url2.toString());
        } else if (url2.getProtocol().equals("file")) {
            String theUrl = new String("file:///");
            String theFile = url2.getFile();

            if (theFile.startsWith("/")) {
                theFile = theFile.substring(1);
            }

            result = theUrl + theFile;
        }

        return result;
    }

    /* The characters to be copied don't have to be translated. */
    static BitSet SAFE_CHARS = new BitSet(256);
    /**
     * 'a' - 'A' is 32, so subtracting it turns hex digits 'a' to 'f' into 'A' to 'F'.
     */
    static final int CASE_OFFSET = ('a' - 'A');

    static {
        /* '%' is not a safe character, so it gets escaped. */
        int i;
        // A char above 255 lies beyond the set, so BitSet.get reports it as unsafe.
        for (i = 'a'; i <= 'z'; i++) {
            SAFE_CHARS.set(i);
        }

        for (i = 'A'; i <= 'Z'; i++) {
            SAFE_CHARS.set(i);
        }

        for (i = '0'; i <= '9'; i++) {
            SAFE_CHARS.set(i);
        }

        SAFE_CHARS.set('-');
        SAFE_CHARS.set('_');
        SAFE_CHARS.set('.');

        SAFE_CHARS.set('!');
        SAFE_CHARS.set('~');
        SAFE_CHARS.set('*');
        SAFE_CHARS.set('\'');
        SAFE_CHARS.set('(');
        SAFE_CHARS.set(')');
        SAFE_CHARS.set(';');
        SAFE_CHARS.set('/');
        SAFE_CHARS.set('?');
        SAFE_CHARS.set(':');
        SAFE_CHARS.set('@');
        SAFE_CHARS.set('&');
        SAFE_CHARS.set('=');
        SAFE_CHARS.set('+');
        SAFE_CHARS.set('$');
        SAFE_CHARS.set(',');
        SAFE_CHARS.set('#');
    }

    /**
     * decodes input string according to URL decoding rules.
     *
     * @param s The string to be decoded.
     * @return The translated string.
     * @throws Exception exception, IllegalArgumentException for an invalid escape
     */
    public static String percentDecode(String s)
            throws Exception {
        // Each %XX becomes one char from 0 to 255. The result is then taken as ISO-8859-1 bytes
        // and decoded with the platform default charset, so %C3%A9 yields é when that default is
        // UTF-8. Hex that fails to parse, such as %G1, throws IllegalArgumentException.
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);

            switch (ch) {
                case '%':
                    try {
                        buf.append((char) Integer.parseInt(s.substring(i + 1, i + 3),
                                16));
                        i += 2;
                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                        throw new IllegalArgumentException();
                    }

                    break;
                default:
                    buf.append(ch);

                    break;
            }
        }

        byte[] octets = buf.toString().getBytes("8859_1");

        return new String(octets);
    }

    /**
     * percent-encode the given <code>url</code>.
     *
     * @param url The string to encode.
     * @return The encoded string
     */
    public static String percentEncode(String url) {
        // The writer uses the platform default charset, so one char may become several escapes: a
        // space gives %20, and é gives %C3%A9 under UTF-8. bytesSize is only the initial capacity.
        final int bytesSize = 10;
        StringBuffer buf = new StringBuffer(url.length());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(bytesSize);

        OutputStreamWriter writer = null;

        writer = new OutputStreamWriter(bytes);

        for (int i = 0; i < url.length(); i++) {
            char z = url.charAt(i);

            if (SAFE_CHARS.get(z)) {
                // everything from the '?' on is copied unchanged
                if (z == '?') {
                    buf.append(url.substring(i));

                    break;
                }

                buf.append(z);
            } else {
                try {
                    writer.write(z);
                    writer.flush();
                } catch (IOException wx) {
                    // A char the writer cannot write is dropped from the output, and the reset
                    // keeps its partial bytes out of the next escape.
                    bytes.reset();

                    continue;
                }

                byte[] ba = bytes.toByteArray();

                for (int ii = 0; ii < ba.length; ii++) {
                    byte b = ba[ii];
                    buf.append('%');
                    // Masking with 0xF after the shift keeps sign extension out of the high digit,
                    // so -61 (0xC3) gives C.
                    char ch = Character.forDigit((b >> 4) & 0xF, 16);

                    // converting to use uppercase letter as part of the hex value if ch is a letter.
                    if (Character.isLetter(ch)) {
                        ch -= CASE_OFFSET;
                    }

                    buf.append(ch);
                    ch = Character.forDigit(b & 0xF, 16);

                    if (Character.isLetter(ch)) {
                        ch -= CASE_OFFSET;
                    }

                    buf.append(ch);
                }

                bytes.reset();
            }
        }

        return buf.toString();
    }

    /**
     * extracts url from css property value
     *
     * @param property property
     * @return resolved url
     */
    public static String extractCssUrl(String property) {
        // property must not be null. url(a.png), url('a.png') and url("a.png") all give a.png,
        // with any case of "url(" and spaces inside the parentheses; other input gives null.
        String attribute = null;
        boolean q = false;

        if ((property = property.trim()) != null) {
            if (property.toLowerCase().indexOf("url(") == 0) {
                // get portion within parenthesis
                property = property.substring(4).trim();

                // strip everything after ending paren
                int idx = property.lastIndexOf(")");
                // lastIndexOf keeps any ')' inside the value. A missing ')' gives null.
                if (idx == -1) {
                    return null;
                }
                property = property.substring(0, idx).trim();

                // check for quotes
                if (property.indexOf("'") == 0) {
                    q = true;
                } else if (property.indexOf(34) == 0) {
                    q = false;
                } else {
                    // unquoted value
                    attribute = property;
                }

                if (!q && property.indexOf(34) != 0) {
                    // this indicates the property already set so exit;
                } else {
                    // get portion between quotes

                    // trim quote
                    property = property.substring(1);

                    // must have some sort of value and something following (a quote, see below)
                    if (property.length() <= 1) {
                        return null;
                    }

                    idx = 0;

                    // get text between quotes
                    if (q) {
                        // The matching quote must be the last char, so url('a.png") and
                        // url('a.png'x) give null.
                        idx = property.lastIndexOf("'") + 1;

                        if (idx == property.length()) {
                            attribute = property.substring(0, property.length() - 1);
                        }
                    } else {
                        idx = property.lastIndexOf('"') + 1;

                        if (idx == property.length()) {
                            attribute = property.substring(0, property.length() - 1);
                        }
                    }

                }

            }
        }

        return attribute;
    }

    /**
     * returns url as-is
     *
     * @param url url
     * @return url as url
     */
    public static URL asUrl(URL url) {
        return url;
    }

    /**
     * retuns parent url
     *
     * @param url url to return parent for
     * @return parent url
     */
    private static URL parentUrl(URL url) {
        if (url != null) {
            String urlStr = url.toExternalForm();

            try {
                return new URL(urlStr.substring(0, urlStr.lastIndexOf("/") + 1));
            } catch (MalformedURLException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * resolve resource name for class
     *
     * @param clazz        class
     * @param resourceName resource name
     * @param codeBase     code base
     * @return resolved resource name
     */
    public static URL resolveResource(Class clazz, String resourceName, URL codeBase) {
        // An empty name resolves to the directory holding clazz's class file. Other names go
        // through Class.getResource and then relative to codeBase. A null name or any failure
        // gives null.
        if (resourceName != null) {
            boolean tryAsPackage = false;

            try {
                if (resourceName.equals("")) {
                    // if empty string resourcename passed, set resource name to class and return parent as url.
                    tryAsPackage = true;

                    String cls = clazz.getName();

                    int dot = 0;

                    // The package and any nested-class suffix are dropped, so com.x.Outer$Inner
                    // becomes Outer.class, found beside the class.
                    if (0 <= (dot = cls.lastIndexOf('.'))) {
                        cls = cls.substring(dot + 1);
                    }

                    int dollar = 0;

                    if (0 < (dollar = cls.indexOf('$'))) {
                        cls = cls.substring(0, dollar);
                    }

                    resourceName = cls + ".class";
                }

                URL url = clazz.getResource(resourceName);

                // if a resource was requested by the empty string, return the parent URL so it can be used as a base.
                if (tryAsPackage) {
                    url = parentUrl(url);
                }

                if (url == null) {
                    // otherwise, just use what was given, relative to the codebase
                    if (resourceName.startsWith("/")) {
                        // The leading slash is dropped so the name resolves under codeBase rather
                        // than at its host root.
                        resourceName = resourceName.substring(1, resourceName.length());
                    }

                    // A null codeBase with a relative name throws MalformedURLException, which
                    // makes the method return null.
                    URL resourceUrl = new URL(codeBase, resourceName);

                    if (resourceUrl != null) {
                        url = resourceUrl;
                    }
                }

                return url;
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }
}
