/*
 * Loads text from a URL, a registered resource handler or a local file, and works out its
 * character set. The four-argument readText is the entry point. A string that fails URL parsing
 * goes to readFileText. Otherwise the bytes come from a matching ResourceSource or from
 * ImageUtil.openStream, are read whole by readStreamBytes, have any byte order mark removed by
 * detectBom, and are decoded with the charset chosen by sniffCharset, the mark, the caller's
 * encoding or UTF-8, in that order. If reading the bytes fails, readUrlText reads characters
 * through an EncodingDetectingReader and may call readText again with a sniffed encoding. All
 * methods are static and share no state.
 */
package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.ResourceSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * stream util class contains helper methods for reading text from urls and files
 */
public class StreamUtil {

    /**
     * reads text from an URL
     *
     * @param settings settings
     * @param url      url
     * @return url content as String
     * @throws Exception exception
     */
    public static String readText(EditorSettings settings, String url)
            throws Exception {
        // Passes null for both encoding and the unused detected argument, so text with no byte
        // order mark and no declared charset is decoded as UTF-8.
        return readText(settings, url, null, null);
    }

    /**
     * reads text from an URL
     *
     * @param settings settings
     * @param url      url
     * @param encoding encoding
     * @return url content as String
     * @throws Exception exception
     */
    public static String readText(EditorSettings settings, String url, String encoding)
            throws Exception {
        // The encoding given here is used only when neither a declared charset nor a byte order
        // mark is found.
        return readText(settings, url, encoding, null);
    }

    /**
     * reads text from an URL
     *
     * @param settings  settings
     * @param urlString url
     * @param encoding  encoding
     * @param detected  not used
     * @return url content as String
     * @throws Exception exception
     */
    public static String readText(EditorSettings settings, String urlString, String encoding, String detected)
            throws Exception {
        // A null location yields empty text rather than an exception.
        if (urlString == null) {
            return "";
        }

        // failure holds any exception from the main block so the finally clause can rethrow it;
        // result stays empty until decoding succeeds.
        Exception failure = null;
        byte[] buf = null;
        URL url = null;
        String result = "";
        try {
            // check for windows path
            urlString = urlString.replace('\\', '/');

            // Backslashes become slashes first. A path with no known protocol, such as
            // C:/docs/a.txt, makes the URL constructor throw, and the converted path is then read
            // as a local file.
            url = new URL(urlString);
        } catch (MalformedURLException mue) {
            return readFileText(urlString);
        }

        try {
            // check for a custom resource handler
            String currentUrl = url.getProtocol() + "://" +
                    url.getHost() + ":" + url.getPort();

            ResourceSource source = null;

            if (settings != null) {
                if (settings.getHandler("LOAD") != null &&
                        currentUrl.equals(settings.getHandler("LOAD").getName())) {
                    source = settings.getHandler("LOAD");
                } else if (settings.getHandler("IMAGE") != null &&
                        currentUrl.equals(settings.getHandler("IMAGE").getName())) {
                    source = settings.getHandler("IMAGE");
                } else if (settings.getHandler("OBJECT") != null &&
                        currentUrl.equals(settings.getHandler("OBJECT").getName())) {
                    source = settings.getHandler("OBJECT");
                }
            }

            InputStream isc = null;

            if (source != null) {
                // The handler gets only the URL path, and it is set before openStream because the
                // stream it opens depends on that name.
                source.setName(url.getPath());
                isc = source.openStream();
            } else {
                // Without a handler, ImageUtil opens the stream and receives the settings text,
                // which readUrlText calls the user agent, or null when there are no settings.
                isc = ImageUtil.openStream(
                        url, true, settings != null ? settings.getText() : null);
            }

            BufferedInputStream bs = new BufferedInputStream(isc);

            // read bytes
            boolean failed = false;
            // A read error is printed and only sets failed; the buffered stream is closed either
            // way before the fallback runs.
            try {
                buf = readStreamBytes(bs);
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            } finally {
                bs.close();
            }

            if (failed) {
                try {
                    // The fallback reads characters through readUrlText, which reopens the source
                    // itself; any exception it throws is printed and passed on.
                    return readUrlText(settings, url, source, encoding);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            } else {
                // byte order mark detection
                Object[] detect = detectBom(buf);
                // detectBom returns, in this order, the mark's charset or null, whether sniffing
                // should follow, and the bytes with any mark removed.
                String detectedCharset = (String) detect[0];
                boolean sniff = (Boolean) detect[1];
                buf = (byte[]) detect[2];

                // html xml sniffing
                String sniffedCharset = null;
                // Only a UTF-8, UTF-16 or UTF-32 byte order mark turns sniffing off. Otherwise the
                // bytes are decoded once, with the detected charset or UTF-8, just to look for a
                // declared charset.
                if (sniff) {
                    String content = null;

                    if (detectedCharset != null) {
                        content = new String(buf, detectedCharset);
                    } else {
                        content = new String(buf, "utf-8");
                    }

                    sniffedCharset = sniffCharset(content);
                }

                // Priority is declared charset, then byte order mark, then the caller's non-blank
                // encoding, then UTF-8. For example, bytes with no mark that start with an XML
                // header declaring ISO-8859-1 are decoded as ISO-8859-1 even if the caller passed
                // UTF-16.
                if (sniffedCharset != null) {
                    result = new String(
                            buf, sniffedCharset);
                } else if (detectedCharset != null) {
                    result = new String(
                            buf, detectedCharset);
                } else {
                    if (encoding == null || encoding.trim().length() == 0) {
                        result = new String(
                                buf, "utf-8");
                    } else {
                        result = new String(
                                buf, encoding);
                    }
                }

                // trim drops every character up to U+0020 at both ends, and this includes the
                // U+0000 characters that the zero-filled tail of the buffer from readStreamBytes
                // decodes to.
                result = result.trim();
            }
        } catch (Exception e) {
            failure = e;
        } finally {
            // Rethrowing here means the caller sees the original exception, whether it came from
            // the handler lookup, the fallback or decoding.
            if (failure != null) {
                throw failure;
            }
        }

        return result;
    }

    /**
     * reads text from an url
     *
     * @param settings settings
     * @param url      url
     * @param source   source
     * @param encoding encoding
     * @return result
     * @throws Exception exception
     */
    static String readUrlText(EditorSettings settings, URL url, ResourceSource source, String encoding)
            throws Exception {
        // The reader wraps the handler stream when a handler was matched, or an ImageUtil stream
        // otherwise. A non-empty encoding is passed on; if it is unsupported, a fresh stream is
        // opened and null is passed so the reader picks the encoding.
        EncodingDetectingReader reader = null;

        if (source != null) {
            try {
                // As in readText, the handler's name is set to the URL path before the stream is
                // opened.
                source.setName(url.getPath());

                if (encoding != null && 0 != encoding.length()) {
                    try {
                        reader = new EncodingDetectingReader(source.openStream(), encoding);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        reader = new EncodingDetectingReader(source.openStream(), null);
                    }
                } else {
                    reader = new EncodingDetectingReader(source.openStream(), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } else {
            String userAgent = settings != null ? settings.getText() : null;

            if (encoding != null && 0 != encoding.length()) {
                try {
                    reader = new EncodingDetectingReader(
                            ImageUtil.openStream(url, true, userAgent), encoding);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    reader = new EncodingDetectingReader(
                            ImageUtil.openStream(url, true, userAgent), null);
                }
            } else {
                reader = new EncodingDetectingReader(
                        ImageUtil.openStream(url, true, userAgent), null);
            }
        }

        int len;
        char[] cbuffer = new char[1024];
        StringBuffer sbuffer = new StringBuffer();

        try {
            // Characters are gathered 1024 at a time until the reader reports end of stream.
            while ((len = reader.read(cbuffer)) != -1) {
                sbuffer.append(cbuffer, 0, len);
            }
        } catch (Exception e) {
            // A read error with an explicit encoding restarts through readText without one. With
            // no encoding the error is dropped and whatever was read so far is kept. The finally
            // clause closes the reader in both cases.
            if (encoding != null) {
                reader.close();

                return readText(settings, url.toString());
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        if (sbuffer != null && sbuffer.length() != 0) {
            String encodingBySniffing = null;

            // Re-sniffing happens only when the reader reports detected. A declared charset that
            // differs, ignoring case, from the reader's default encoding triggers a second full
            // read: a page read as UTF-8 that declares windows-1252 is fetched again through
            // readText with windows-1252.
            if (reader.detected) {
                encodingBySniffing = sniffCharset(sbuffer.toString());
            }

            if (encodingBySniffing != null &&
                    !encodingBySniffing.equalsIgnoreCase(reader.getDefaultEncoding())) {
                sbuffer.toString().getBytes("UTF-8");

                return readText(settings, url.toString(), encodingBySniffing);
            }
        }

        return sbuffer.toString();
    }

    /**
     * reads text from an file
     *
     * @param urlString urlString
     * @return result
     * @throws Exception exception
     */
    static String readFileText(String urlString)
            throws Exception {
        // The path is used as it arrives after readText's slash conversion. FileReader decodes
        // with the platform default charset, so no encoding detection happens here.
        File file = new File(urlString);
        char[] buf = new char[1024];
        StringBuffer result = new StringBuffer();

        Exception failure = null;

        // Errors are printed, kept in failure and rethrown from finally, so a missing file reaches
        // the caller as the FileReader exception.
        try {
            Reader fileReader = new FileReader(file);
            try {
                int len;
                while ((len = fileReader.read(buf)) != -1) {
                    result.append(buf, 0, len);
                }
            } finally {
                fileReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            failure = e;
        } finally {
            if (failure != null) {
                throw failure;
            }
        }

        return result.toString();
    }

    /**
     * sniff for encoding
     *
     * @param content content
     * @return result
     */
    static String sniffCharset(String content) {
        // Returns null when nothing is found. The XML declaration is checked first, and an HTML
        // meta charset is consulted only when the XML step collected nothing.
        String result = null;
        content = content.trim();

        int startXml = content.trim().indexOf("<?");
        int endXml = 0;
        int position = 0;
        boolean absorb = false;
        char currentToken = ' ';
        StringBuffer buffer = new StringBuffer();

        if (startXml != -1) {
            // endXml is the first ?> in the whole text, not necessarily the one after <?; if it
            // lies before the word encoding, the loop below does not run.
            endXml = content.trim().indexOf("?>");
            int charset = -1;

            // Scanning starts just past the 8 letters of encoding. The first quote opens the
            // value, the same quote closes it, and a quote of the other kind returns null. For
            // <?xml version="1.0" encoding='ISO-8859-1'?> the value is ISO-8859-1, because the
            // quotes around 1.0 lie before encoding and are never seen.
            if ((charset = content.indexOf("encoding", startXml)) != -1) {
                position = charset + 8;

                for (int i = position; i < endXml; i++) {
                    if (content.charAt(i) == '\'') {
                        if (currentToken == ' ') {
                            currentToken = content.charAt(i);
                            absorb = true;
                        } else if (currentToken != content.charAt(i) && absorb) {
                            return result;
                        } else if (currentToken == content.charAt(i) && absorb) {
                            break;
                        }
                    } else if (content.charAt(i) == '"') {
                        if (currentToken == ' ') {
                            currentToken = content.charAt(i);
                            absorb = true;
                        } else if (currentToken != content.charAt(i) && absorb) {
                            return result;
                        } else if (currentToken == content.charAt(i) && absorb) {
                            break;
                        }
                    } else {
                        if (absorb) {
                            buffer.append(content.charAt(i));
                        }
                    }
                }
            }
        }

        if (buffer.length() != 0) {
            return buffer.toString().trim();
        }

        buffer = new StringBuffer();
        absorb = false;

        // This step runs only for lowercase <html and <meta, since indexOf is case-sensitive.
        if (content.indexOf("<html") != -1) {
            int startHead = content.trim().indexOf("<meta");

            if (startHead != -1) {
                // endHead is the last > anywhere in the text, so the search can reach meta tags
                // after the first one.
                int endHead = content.trim().lastIndexOf(">");
                int endXhtml = content.trim().lastIndexOf("/>");

                if (endHead == -1 &&
                        endXhtml != -1) {
                    endHead = endXhtml;
                }

                if (endHead > -1) {
                    // The search runs from the first "<meta" to the last '>' in the content.
                    // Characters after '=' up to the next '"' form the value, so
                    // content="text/html; charset=windows-1252" gives windows-1252. A '"' right
                    // after '=' opens the value instead of ending it.
                    int charset = content.indexOf("charset", startHead);

                    if (charset != -1) {
                        // position skips the 7 letters of charset. Other characters before = are
                        // ignored because nothing is kept until = is seen, while a quote before =
                        // ends the search.
                        position = charset + 7;

                        for (int i = position; i < endHead; i++) {
                            if (content.charAt(i) == '=') {
                                absorb = true;
                            } else if (content.charAt(i) == '"') {
                                if (!absorb || buffer.length() != 0) {
                                    break;
                                }
                            } else {
                                if (absorb) {
                                    buffer.append(content.charAt(i));
                                }
                            }
                        }
                    }
                } else {
                    // Text with no > at all holds no closed tag, so null is returned.
                    return result;
                }
            }
        }

        if (buffer.length() != 0) {
            return buffer.toString().trim();
        }

        return result;
    }

    /**
     * reads stream's bytes and returns array
     *
     * @param stream stream
     * @return result as byte[]
     * @throws IOException io exception
     */
    public static byte[] readStreamBytes(InputStream stream) throws IOException {
        // result grows only when a chunk would reach its end, and then by exactly that chunk's
        // length. It is returned at full capacity, not cut to the bytes read. Reading 1024 bytes
        // and then 500 grows it to 2048 on the first chunk, copies the second at offset 1024, and
        // returns 2048 bytes, the last 524 of them zero. An empty stream gives 1024 zero bytes.
        byte[] buf = new byte[1024];
        byte[] result = new byte[1024];

        int len;
        int offset = 0;
        while ((len = stream.read(buf)) != -1) {
            if (offset + len < result.length) {
                System.arraycopy(buf, 0, result, offset, len);
            } else {
                byte[] localResult = result;
                result = new byte[localResult.length + (len)];
                System.arraycopy(localResult, 0, result, 0, localResult.length);
                System.arraycopy(buf, 0, result, offset, len);
            }

            offset = offset + len;
        }

        return result;
    }

    /**
     * detect byte order mark
     *
     * @param buf buffer
     * @return array
     */
    static Object[] detectBom(byte[] buf) {
        // Indexes 0 to 3 are read unguarded, so the buffer must hold at least four bytes; arrays
        // from readStreamBytes always do.
        String detectedCharset = null;
        int offset = 0;
        int length = 4;
        boolean performSniffing = false;

        // Java bytes are signed, so mark bytes above 0x7F appear as negative values; -17, -69, -65
        // are EF BB BF.
        if (buf[0] == -17 && buf[1] == -69 && buf[2] == -65) {
            // utf-8
            detectedCharset = "UTF-8";
            offset = 3;
        } else {
            if (buf[0] == -2 && buf[1] == -1) {
                // utf-16be
                detectedCharset = "UTF-16BE";
                offset = 2;
            } else {
                // Excluding two following zero bytes leaves FF FE 00 00 to the UTF-32LE test
                // below.
                if (buf[0] == -1 && buf[1] == -2 && !(buf[2] == 0 && buf[3] == 0)) {
                    // utf-16le
                    detectedCharset = "UTF-16LE";
                    offset = 2;
                } else {
                    if (buf[0] == 0 && buf[1] == 0 && buf[2] == -2 &&
                            buf[3] == -1) {
                        // utf-32be
                        detectedCharset = "UTF-32BE";
                        offset = 4;
                    } else {
                        if (buf[0] == -1 && buf[1] == -2 && buf[2] == 0 &&
                                buf[3] == 0) {
                            // utf-32le
                            detectedCharset = "UTF-32LE";
                            offset = 4;
                        } else {
                            // These patterns have no mark and are built from the byte 3C, the
                            // character <, alone or with ?, in a wide encoding. They only suggest
                            // a charset: nothing is stripped and sniffing stays on.
                            if (buf[0] == 0 && buf[1] == 0 && buf[2] == 0 &&
                                    buf[3] == 60) {
                                // ISO-10646-UCS-4 
                                //  [ 0000003C ]
                                detectedCharset = "ISO-10646-UCS-4";
                                offset = 0;
                                performSniffing = true;
                            } else {
                                if (buf[0] == 60 && buf[1] == 0 && buf[2] == 0 &&
                                        buf[3] == 0) {
                                    // ISO-10646-UCS-4 
                                    //  [ 3C000000 ]
                                    detectedCharset = "ISO-10646-UCS-4";
                                    offset = 0;
                                    performSniffing = true;
                                } else {
                                    if (buf[0] == 0 && buf[1] == 60 && buf[2] == 0 &&
                                            buf[3] == 0) {
                                        // ISO-10646-UCS-4 
                                        // [ 003C0000 ]
                                        detectedCharset = "ISO-10646-UCS-4";
                                        offset = 0;
                                        performSniffing = true;
                                    } else {
                                        if (buf[0] == 0 && buf[1] == 0 && buf[2] == 60 &&
                                                buf[3] == 0) {
                                            // ISO-10646-UCS-4 
                                            //  [ 00003C00 ]
                                            detectedCharset = "ISO-10646-UCS-4";
                                            offset = 0;
                                            performSniffing = true;
                                        } else {
                                            if (buf[0] == 60 && buf[1] == 0 && buf[2] == 63 &&
                                                    buf[3] == 0) {
                                                // UTF-16LE 
                                                //  [ 3C003F00 ]
                                                detectedCharset = "UTF-16LE";
                                                offset = 0;
                                                performSniffing = true;
                                            } else {
                                                if (buf[0] == 0 && buf[1] == 60 && buf[2] == 0 &&
                                                        buf[3] == 63) {
                                                    // UTF-16BE
                                                    // [ 003C003F ]
                                                    detectedCharset = "UTF-16BE";
                                                    offset = 0;
                                                    performSniffing = true;
                                                } else {
                                                    // detectedCharset to be sniffed
                                                    performSniffing = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // offset equals the mark length of 2, 3 or 4, and the copy drops those bytes; a UTF-8 mark
        // on a 1024-byte buffer leaves 1021 bytes.
        if (offset != 0) {
            byte[] buf2 = new byte[buf.length - offset];
            System.arraycopy(buf, offset, buf2, 0, buf2.length);
            buf = buf2;
        }

        // readText casts the three entries by position, so this order must stay fixed.
        return new Object[]{detectedCharset, new Boolean(performSniffing), buf};
    }

    /**
     * finds resource url
     *
     * @param name name
     * @return url
     */
    public static URL findResource(String name) {
        // Resolves the name through this class's class loader; a null name or any exception gives
        // null instead of an error.
        try {
            if (name == null) {
                return null;
            }

            return StreamUtil.class.getClassLoader().getResource(name);
        } catch (Exception e) {
            return null;
        }
    }
}
