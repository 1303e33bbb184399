/*
 * Copies editor selections to a private in-memory clipboard and to the system clipboard, and
 * pastes content back as HTML, an image tag, a document selection or plain text. copy fills the
 * private clipboard first. paste reads the private clipboard before the system one, so content
 * copied inside the editor keeps its document form. lostOwnership empties the private clipboard,
 * after which paste falls through to the system clipboard. On that path paste stores the system
 * contents in the caller's transferable[0] and checks flavors in a fixed order: image-only mode,
 * HTML, image without text, document flavor, then plain string. System HTML is cut to its marked
 * fragment and handed to the editor options.
 */
package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.HtmlTags;
import com.dallator.eop.editor.document.JwDocumentSelection;
import com.dallator.eop.editor.html.HtmlTokenizer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Manages the private and the system clipboard operations for copy and paste.
 */
public final class ClipboardHandler implements ClipboardOwner {
    /**
     * Set to true when paste answers from the private clipboard. Set to false when paste reads the
     * system clipboard or ownership is lost. Read through isCopied.
     */
    private boolean copied = false;
    private EditorSettings editor;
    /**
     * Clipboard that exists only in this process. copy fills it and lostOwnership clears it. paste
     * reads it before any other source.
     */
    private Clipboard privateClipboard = null;
    /**
     * Stays null if the toolkit call throws. copy and paste then skip the system clipboard
     * altogether.
     */
    private Clipboard systemClipboard = null;
    private JwDocumentSelection selection = null;

    public ClipboardHandler(EditorSettings editor) {
        this.editor = editor;
        try {
            // Both catch branches only log, so a failure here leaves the handler working with the
            // private clipboard alone.
            systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        privateClipboard = new Clipboard("Private");
    }

    @Override
    public void lostOwnership(Clipboard clip, Transferable contents) {
        // This handler is the owner on both clipboards. When either one is taken over, the private
        // copy is dropped so the next paste does not return outdated editor content.
        selection = null;
        privateClipboard.setContents(null, this);
        copied = false;
    }

    /**
     * Pastes from clipboard. First it tries to paste from private clipboard.
     * If that is empty it tries the system clipboard, whose contents are stored in
     * {@code transferable[0]}.
     *
     * @param excelCheck	if {@code true}, Microsoft Office HTML on Windows is answered with {@code Boolean.TRUE}
     * @param imageFlavor	if it is {@code DataFlavor.imageFlavor}, only an image is pasted
     * @return the pasted content, or {@code Boolean.TRUE} for Microsoft Office HTML if {@code excelCheck} is set
     * @throws Exception if an exception occures on reading the {@code Transferable}
     */
    public Object paste(boolean excelCheck, boolean asPlain, DataFlavor imageFlavor, Transferable[] transferable) throws Exception {
        Object result = null;
        try {
            // The private contents are read through documentFlavor and answered with their HTML.
            // In this case transferable[0] is never written.
            if (privateClipboard.getContents(this) != null) {
                result = ((JwDocumentSelection)
                                privateClipboard.getContents(this).getTransferData(JwDocumentSelection.documentFlavor)).getHTMLContent();
                copied = true;
                return result;
            }
            if (result == null && systemClipboard != null) {
                // Asks the system clipboard for text/html delivered as a String.
                DataFlavor htmlFlavor = new DataFlavor("text/html; class=java.lang.String; charset=Unicode", "text/html");
                copied = false;
                // The array slot works as an out parameter, so the caller can inspect the same
                // system contents afterwards.
                transferable[0] = systemClipboard.getContents(this);
                // In image-only mode no other flavor is tried. The result is the img tag, or null
                // when no image is present.
                if (DataFlavor.imageFlavor.equals(imageFlavor)) {
                    if (transferable[0].isDataFlavorSupported(imageFlavor)) {
                        result = imageToHtml(transferable[0]);
                    }
                    return result;
                } else if (transferable[0].isDataFlavorSupported(htmlFlavor) == true) {
                    result = (String) transferable[0].getTransferData(htmlFlavor);
                    // indexOf(0) looks for NUL characters. Only when one exists is the string
                    // cleaned by FontNames.
                    if (((String) result).indexOf(0) != -1) {
                        result = FontNames.removeNullChars((String) result);
                    }
                    // All three checks must hold: excelCheck is set, the Office namespace appears,
                    // and the OS name contains "windows". The caller then receives Boolean.TRUE
                    // instead of the markup.
                    if (excelCheck && ((String) result)
                                    .indexOf("urn:schemas-microsoft-com:office:office") !=
                                -1 &&
                                System.getProperty("os.name").toLowerCase()
                                                .indexOf("windows") >= 0) {
                        return Boolean.TRUE;
                    } else if (result == null || result.equals("")) {
                        return result;
                    } else {
                        int begin = 0, end = 0;
                        String html = (String) result;
                        // Both markers must exist, and the end marker is searched only after the
                        // start marker. If either is missing, html stays the whole string.
                        if (html != null && 0 <=
                                    (begin = html.indexOf("<!--StartFragment-->"))
                                    && 0 <=
                                        (end = html.indexOf("<!--EndFragment-->",
                                                        begin))) {
                            // Any exception in this block is swallowed. html then keeps whatever
                            // value it had at that moment, either the full string or the cut
                            // fragment.
                            try {
                                boolean excel = isExcelHtml(html);
                                StringBuffer buf = new StringBuffer("<html>");
                                // The head is looked up in the full string, before html is cut
                                // down to the fragment. buf, which already starts with <html>, is
                                // passed along and later gets the body appended.
                                String head =
                                                HtmlTokenizer.findElementContent(HtmlTags.HEAD,
                                                                html, false,
                                                                buf);
                                // Example: with begin 10, the fragment starts at 10 + 20 = 30 (the
                                // start marker is 20 characters long) and runs up to end,
                                // exclusive.
                                html = html.substring(begin + "<!--StartFragment-->".length(), end);
                                // Excel content with no "table" text, or with no table element
                                // found, is wrapped in a table with cellspacing 0.
                                if (excel && (0 >
                                        html.indexOf("table") ||
                                                null ==
                                                        HtmlTokenizer.findElementContent("table",
                                                                        html,
                                                                        false,
                                                                        null))) {
                                    html = "<table cellspacing=\"0\">" +
                                                    html + "</table>";
                                }
                                // The fragment is rebuilt into a full html document only when the
                                // head is not blank. Otherwise the bare fragment is converted.
                                if (null != head &&
                                            0 < head.trim().length()) {
                                    html = buf.append("<body>").append(html).
                                                    append("</body></html>").toString();
                                }
                            } catch (Exception ex) {
                            }
                        }

                        // The view takes no input while the fragment is imported; the controller's paste
                        // turns it on again when the paste ends (setReadOnly(true)).
                        editor.getEditorView().setActive(false);

                        try {
                            // asPlain picks format over convert. Both receive the fragment and an
                            // empty second argument.
                            if (asPlain) {
                                return editor.getOptions().format(html, "");
                            } else {
                                return editor.getOptions().convert(html, "");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // On a conversion failure, the plain string flavor of the same
                            // contents is returned. If that flavor is missing, the exception
                            // propagates.
                            return (String) transferable[0].getTransferData(DataFlavor.stringFlavor);
                        }
                    }
                }
                else if (
                        transferable[0].isDataFlavorSupported(DataFlavor.stringFlavor) ==
                                false &&
                                transferable[0].isDataFlavorSupported(DataFlavor.imageFlavor)) {
                    // An image is used only when no string flavor is offered, so contents with
                    // both text and an image are taken as text.
                    return imageToHtml(transferable[0]);
                }
                try {
                    // This is reached only when there is no HTML flavor and not in image-only
                    // mode. Contents offering the editor's document flavor are returned as the
                    // JwDocumentSelection object itself.
                    return (JwDocumentSelection) transferable[0].getTransferData(JwDocumentSelection.documentFlavor);
                } catch (Exception ex2) {
                    // Contents with zero flavors give null. Otherwise the string flavor is read,
                    // which may throw to the caller.
                    if (transferable[0].getTransferDataFlavors().length == 0)
                        return null;
                    else
                        return (String) transferable[0].getTransferData(DataFlavor.stringFlavor);
                }


            }
        } catch (Exception ex) {
            // The exception is logged and rethrown unchanged. transferable[0] may already hold the
            // system contents.
            ex.printStackTrace();
            throw ex;
        }
        // Reached only when the system clipboard is null, so the result is null here.
        return result;
    }

    /**
     * Writes the clipboard image to a temporary JPEG file and returns an img tag that points to
     * the file URL and carries the image's pixel size.
     */
    private String imageToHtml(Transferable transferable) throws UnsupportedFlavorException, IOException, MalformedURLException {
        // Expects the image flavor to deliver a BufferedImage; any other class ends in a
        // ClassCastException.
        BufferedImage im = (BufferedImage) transferable.getTransferData(DataFlavor.imageFlavor);
        File temp = File.createTempFile("clip_image", ".jpeg");
        // ImageIO.write returns false when no writer accepts the image type. In that case a
        // converted RGB copy is tried once.
        if (!ImageIO.write(im, "jpeg", temp)) {
            // The JPEG writer takes no alpha channel; the image is drawn onto white first.
            BufferedImage rgb = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            // Drawing with a white background color fills transparent pixels with white.
            g.drawImage(im, 0, 0, Color.WHITE, null);
            g.dispose();
            boolean written = ImageIO.write(rgb, "jpeg", temp);
            rgb.flush();
            if (!written) {
                // If even the RGB copy cannot be written, the empty temporary file is removed
                // before the exception is thrown.
                temp.delete();
                throw new IOException("No JPEG writer for the clipboard image");
            }
        }

        im.flush();

        // The file is registered with the editor and marked for deletion on exit, because the
        // returned tag keeps referring to it after this method returns.
        temp.deleteOnExit();
        editor.addTempFile(temp.getAbsolutePath());

        // Example: a 120 by 80 image gives height="80" width="120" after the file URL.
        return "<img alt=\"\" src=\"" + temp.toURI().toURL().toString() + "\" " +
                    "height=\"" + im.getHeight(null) + "\" " +
                    "width=\"" + im.getWidth(null) + "\"/>";
    }

    /**
     * Copies a selected part of the document to the private and the system clipboard.
     */
    public void copy(JwDocumentSelection jwDocumentSelection) {
        // Remembered so the default branch below can put the same object on the system clipboard.
        selection = jwDocumentSelection;

        // The version is read by character position. For "1.8.0_202", character 0 gives major 1
        // and character 2 gives minor 8.
        String vendor = java.lang.System.getProperty("java.vendor");
        int major = 0;
        int minor = 0;
        try {
            major = Integer.parseInt(java.lang.System.getProperty("java.version").substring(0,
                    1));
            minor = Integer.parseInt(java.lang.System.getProperty("java.version").substring(2,
                    3));
        } catch (RuntimeException e) {
            // version strings such as "11.0.2" or "17" have no single-digit minor part
        }
        try {
            // The private clipboard is filled first, and any failure here is ignored.
            privateClipboard.setContents(jwDocumentSelection, this);

        } catch (Exception e) {
        }
        try {
            if (systemClipboard != null) {
                // && binds tighter than ||. Plain text from toString is used for any Microsoft
                // vendor, or for an Apple vendor at version 1.3. Every other runtime gets the
                // selection object.
                if (vendor.indexOf("Microsoft") >= 0 ||
                        vendor.indexOf("Apple") >= 0 && major == 1 && minor == 3) {
                    systemClipboard.setContents(new StringSelection(jwDocumentSelection.toString()),
                            this);
                } else {
                    systemClipboard.setContents(selection, this);
                }
            }
        } catch (Exception e) {
            // The fallback runs outside any try block, so if this second attempt fails, its
            // exception reaches the caller.
            systemClipboard.setContents(new StringSelection(jwDocumentSelection.toString()),
                    this);
            e.printStackTrace();
        }
    }

    public Clipboard getSystemClipboard() {
        return systemClipboard;
    }

    /**
     * True only when the last paste was answered from the private clipboard.
     */
    public boolean isCopied() {
        return copied;
    }

    /**
     * Checks whether the content was copied from Excel. Currently, this only works for Windows.
     *
     * @param html the html to check
     * @return true if the content was pasted from Excel (and we're on Windows)
     */
    private boolean isExcelHtml(String html) {
        /* Work for windows only */
        String os = System.getProperty("os.name");
        // Any OS name without "windows" gives false before any parsing starts.
        if (0 > os.toLowerCase().indexOf("windows")) {
            return false;
        }
        // A cheap text search comes first. The XML parser only runs when the Excel namespace
        // string appears somewhere in the text.
        if (0 <= html.indexOf("urn:schemas-microsoft-com:office:excel")) {
            try {
                // The sniffer inspects only the html element. When its CDATA attribute values
                // include both the Office and the Excel namespace URI, markFound stops the parse
                // and parse returns true. Markup that is not well-formed XML fails inside parse,
                // which answers false unless the URIs were already found.
                return new SaxSniffer() {
                    @Override
                    public void startElement(String ns, String localName, String qname, Attributes attr) throws SAXException {
                        if ("html".equals(qname)) {
                            boolean office = false;
                            boolean excel = false;
                            // Walks the attributes from last to first. With three attributes, p
                            // takes the values 2, 1, 0.
                            for (int p = attr.getLength(); 0 < p--; ) {
                                if ("CDATA".equals(attr.getType(p))) {
                                    String value = attr.getValue(p);
                                    if (!office) {
                                        office = "urn:schemas-microsoft-com:office:office".equals(value);
                                    }
                                    if (!excel) {
                                        excel = "urn:schemas-microsoft-com:office:excel".equals(value);
                                    }
                                    if (excel && office) {
                                        markFound();
                                    }
                                }
                            }
                        }
                    }
                }.parse(new StringReader(html));
            } catch (ParserConfigurationException ex) {
                /* ignore */
            } catch (SAXException ex) {
                /* ignore */
            }
        }
        // Reached when the namespace string is absent, or when the sniffer's constructor threw.
        return false;
    }

    /**
     * Base for one-shot SAX scans. A subclass overrides handler callbacks and calls markFound to
     * end the scan early with a positive answer.
     */
    private static abstract class SaxSniffer extends DefaultHandler {
        protected boolean found;
        /**
         * Each instance builds its own parser, so every check starts with a fresh parser.
         */
        private final SAXParser parser;

        public SaxSniffer() throws ParserConfigurationException, SAXException {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            // With namespaces turned off, xmlns declarations arrive as ordinary attributes, which
            // is what lets startElement see the namespace URIs.
            spf.setNamespaceAware(false);
            try {
                // External entities and external DTD loading are switched off. A parser lacking
                // these features is still used.
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException | SAXException ex) {
                // the parser does not support these features
            }
            parser = spf.newSAXParser();
        }

        /**
         * Swallows every SAXException and IOException, including the one markFound throws. The
         * answer therefore comes only from the found flag.
         */
        public boolean parse(Reader r) {
            try {
                parser.parse(new InputSource(r), this);
            } catch (SAXException ex) {
                /* ignore */
            } catch (IOException ex) {
                /* ignore */
            }
            return found;
        }

        /**
         * Throwing is the way to stop SAX parsing partway. parse catches this exception and
         * returns true.
         */
        protected void markFound() throws SAXException {
            found = true;
            // abort the parse, we found it
            throw new SAXException("found");
        }
    }

}
