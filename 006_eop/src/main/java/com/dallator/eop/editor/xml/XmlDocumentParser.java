/*
 * Checks an editor document string with SAX, then loads the DTD it names and passes that DTD's
 * custom element lists to the editor context. Before parsing, a DOCTYPE is made sure: the default
 * XHTML declaration or the configured one from settings.hb() is put in front. The inner handlers
 * catch the DTD request in resolveEntity and record the first system and public ids. At document
 * end they parse the DTD with the wutka DTDParser and register the elements named by two entities,
 * then throw one SAXException holding every error collected. The parse methods set baseUrl,
 * doctypeDecl and htmlWrapped before parsing starts, and the inner handlers read them while it
 * runs. A separate static helper pulls the DOCTYPE name, ids and exact text out of raw XML.
 */
package com.dallator.eop.editor.xml;

import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.util.CharsetReader;
import com.dallator.eop.editor.util.ImageUtils;
import com.dallator.eop.editor.util.LangBase;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDEntity;
import com.wutka.dtd.DTDParser;
import com.wutka.dtd.DTDMixed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The inner handlers read baseUrl, doctypeDecl and htmlWrapped from the enclosing instance while a
 * parse runs, so these fields always describe the most recent parse or parseSilently call.
 */
public class XmlDocumentParser {
    /**
     * Cached between calls and rebuilt only when the requested validation mode differs from the
     * one it was built with.
     */
    private SAXParser saxParser;

    /**
     * Non-validating parser for parseSilently, built lazily on first use and then reused.
     */
    private SAXParser quietSaxParser;

    /**
     * Reader over the current document text, replaced on every call and closed after a parse that
     * completes.
     */
    private Reader sourceReader;

    /**
     * Text from the first "<!DOCTYPE" up to "<html" in the last parsed document, or XHTML_DOCTYPE
     * when parse had to add one. loadDtd passes its trimmed form to editor.p.
     */
    private String doctypeDecl;

    /**
     * Set to true whenever settings.n() holds. While it is true and editor.bd() is non-null, the
     * handlers skip DTD loading.
     */
    private boolean htmlWrapped = false;

    private EditorContext settings;

    /**
     * Set by resolveBaseUrl and used both as the input system id and as the prefix for relative
     * DTD ids in resolveUri, so it must be set before a parse starts.
     */
    private URL baseUrl;

    /**
     * Default declaration put in front of documents that have none. Handlers treat its public id
     * as a request for the bundled local DTD files.
     */
    public static final String XHTML_DOCTYPE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"xhtml1-transitional.dtd\">";

    public XmlDocumentParser(EditorContext settings) {
        this.settings = settings;
    }

    /**
     * Takes the validation mode from settings.v(), so a change there makes the next call build a
     * new parser.
     */
    public boolean parse(String document, LangBase enc, Vector warnings, boolean skipDTDLoad) throws Exception {
        return parse(document, enc, warnings, skipDTDLoad, settings.v());
    }
    
    /**
     * Returns true on every normal return. A parse failure, or any error or fatal error gathered
     * by the handler, reaches the caller as an exception.
     */
    public boolean parse(String document, LangBase enc, Vector warnings, boolean skipDTDLoad, boolean isValidating) throws Exception {
        boolean handleEntity = false;
        try {
            // Example: after a validating call, a non-validating call finds
            // saxParser.isValidating() true, so it builds and caches a new non-validating parser.
            if (saxParser == null || isValidating != saxParser.isValidating()) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setValidating(isValidating);
                factory.setNamespaceAware(true);
                // External general entities are turned off, but the DTD named by the DOCTYPE still
                // goes through the handler's resolveEntity, which loads it.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxParser = factory.newSAXParser();
            }

        } catch (Exception ex) {
            // Only the message is kept in the new Exception, so the stack trace is printed here
            // before the original exception is dropped.
            ex.printStackTrace();
            throw new Exception(ex.getMessage());
        }

        // Must run before the system id is set below and before the handler calls resolveUri,
        // since both read baseUrl.
        resolveBaseUrl();

        // Taken before any prefix is added, so it reflects the document's own declaration. When
        // there is none it is replaced with XHTML_DOCTYPE, even when settings.hb() is what
        // actually got prepended.
        doctypeDecl = extractDoctype(document);
        if (document.indexOf("<!DOCTYPE") == -1) {
            document = (settings.n() && settings.hb() != null) ? settings.hb() + 
                    document : XHTML_DOCTYPE + document;

            doctypeDecl = XHTML_DOCTYPE;
        }

        htmlWrapped = false;
        // Everything before the first "<html" is replaced by settings.hb(). If hb() was already
        // prepended above, it ends up once, since stripBeforeHtml drops the earlier copy. A null
        // hb() leaves the text unchanged but still marks it as wrapped.
        if (settings.n()) {
            document = (settings.hb() != null) ? (settings.hb() + stripBeforeHtml(document)) : document;
            htmlWrapped = true;
        }

        sourceReader = new StringReader(document);

        InputSource source = new InputSource(sourceReader);

        // An InputSource built from a reader has no system id, so this branch always runs here.
        // The id becomes the base for relative DTD references, and falls back to this class's
        // package directory when no base URL was resolved.
        if (source.getSystemId() == null) {
            if (this.baseUrl != null) {
                source.setSystemId(this.baseUrl.toString());
            } else {
                source.setSystemId(getClass().getResource("").toString());
            }
        }

        // The handler records the DTD ids while parsing and loads the DTD in endDocument unless
        // skipDTDLoad is set.
        DefaultHandler handler = new DtdLoadingHandler(settings, handleEntity, skipDTDLoad);

        // Errors collected by the handler come out of this call as one SAXException thrown from
        // endDocument.
        saxParser.parse(source, handler);

        sourceReader.close();

        return true;
    }

    /**
     * A malformed or missing settings.r() falls back to settings.nd(). baseUrl can therefore stay
     * null when nd() returns null.
     */
    void resolveBaseUrl() {
        baseUrl = null;

        String pageUrlStr = settings.r();
        if (pageUrlStr != null) {
            try {
                baseUrl = new URL(pageUrlStr);
            } catch (MalformedURLException e) {
                baseUrl = settings.nd();
            }
        } else {

            baseUrl = settings.nd();
        }

    }

    /**
     * Example result: "[ERROR] message Line no : 3 Column No : 7". The locator comes from
     * setDocumentLocator, which the parser calls before it reports anything. The text is also
     * printed to standard error.
     */
    String formatError(SAXException exception, Locator locator, String errorType) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[" + errorType + "]" + " ");
        buffer.append(exception.getMessage() + " ");
        buffer.append("Line no : " + locator.getLineNumber() + " ");
        buffer.append("Column No : " + locator.getColumnNumber());

        System.err.println(buffer.toString());
        return buffer.toString();
    }

    /**
     * Checks the document without validating. Warnings and errors are dropped, the DTD is loaded
     * from inside resolveEntity, and no collected errors are thrown.
     */
    public void parseSilently(String document) throws Exception {
        if (quietSaxParser == null) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            quietSaxParser = factory.newSAXParser();

        }

        doctypeDecl = extractDoctype(document);
        // Unlike parse, no default XHTML declaration is added: only settings.hb() is prepended,
        // and only when it is non-null. doctypeDecl stays null for a document with no DOCTYPE.
        if ((document.indexOf("<!DOCTYPE") == -1) & (settings.hb() != null)) {
            document = settings.hb() + document;
        }

        resolveBaseUrl();

        htmlWrapped = false;
        if (settings.n()) {
            document = (settings.hb() != null) ? (settings.hb() + stripBeforeHtml(document)) : document;
            htmlWrapped = true;
        }

        sourceReader = new StringReader(document);

        InputSource source = new InputSource(sourceReader);

        if (source.getSystemId() == null) {
            if (this.baseUrl != null) {
                source.setSystemId(this.baseUrl.toString());
            } else {
                source.setSystemId(getClass().getResource("").toString());
            }
        }

        // QuietParseHandler overrides endDocument with an empty body, so it neither loads the DTD
        // at the end nor throws collected errors.
        DefaultHandler handler = new QuietParseHandler(settings, false, false);

        quietSaxParser.parse(source, handler);

        sourceReader.close();

    }

    public boolean hasXmlDeclaration(String document) {
        // Matches only a declaration with a version and an optional double-quoted encoding. A
        // declaration with standalone or a single-quoted encoding fails the closing "\s*\?>" and
        // counts as absent.
        String xmlDeclarationStr = "^\\<\\?xml\\s+version=(\"1.0\"||'1.0'||\"1.1\"||'1.1')([\\s]+encoding=\"([A-Za-z0-9]||-)*\")?\\s*\\?\\>";

        Matcher m = Pattern.compile(xmlDeclarationStr).matcher(document);

        // The pattern is anchored with "^" and has no MULTILINE flag, so any match found already
        // starts at offset 0.
        if (m.find()) {
            return m.start() == 0;
        } else {
            return false;
        }
    }

    /**
     * Returns the offset just past the declaration, or -1 when there is none. Example: for <?xml
     * version="1.0"?><html> it returns 21, where a doctype can be inserted.
     */
    int xmlDeclarationEnd(String document) {
        String xmlDeclarationStr = "^\\<\\?xml\\s+version=(\"1.0\"||'1.0'||\"1.1\"||'1.1')([\\s]+encoding=\"([A-Za-z0-9]||-)*\")?\\s*\\?\\>";

        Matcher m = Pattern.compile(xmlDeclarationStr).matcher(document);

        if (m.find()) {
            if (m.start() == 0) return m.end();
        }

        return -1;
    }

    /**
     * Puts settings.hb() or XHTML_DOCTYPE right after a leading XML declaration, so that
     * declaration stays first, or else at the very start of the text.
     */
    public String withDoctype(String document) {
        if (hasXmlDeclaration(document)) {
            StringBuffer s = new StringBuffer(document);

            int o = xmlDeclarationEnd(document);

            if (settings.n()) s.insert(o, settings.hb());
            else {
                s.insert(o, XmlDocumentParser.XHTML_DOCTYPE);
            }

            return s.toString();

        } else {
            return (settings.n()) ? settings.hb() + 
                    document : XHTML_DOCTYPE + document;
        }

    }

    /**
     * Each call returns a new resolver that serves the XHTML DTD and entity files from this
     * class's package directory.
     */
    public EntityResolver entityResolver() {
        return new XhtmlEntityResolver();
    }

    /**
     * Example: "<!DOCTYPE html ...>\n<html>" yields the declaration together with its trailing
     * newline. The result is null when there is no "<!DOCTYPE", when "<html" is missing (indexOf
     * gives -1), or when "<html" comes before the declaration.
     */
    String extractDoctype(String document) {
        if (document.indexOf("<!DOCTYPE") != -1) {
            int start = document.indexOf("<!DOCTYPE");
            int stop = document.indexOf("<html");

            if (stop < start) return null;

            return document.substring(start, stop);
        } else {
            return null;
        }
    }

    /**
     * Returns the text from the first "<html" onward. When the tag is missing, it prints a notice
     * and returns the input unchanged.
     */
    String stripBeforeHtml(String document) {
        int start = document.indexOf("<html");
        if (start == -1) {
            System.out.println("the document must contain <html>");
            return document;
        }

        return document.substring(start, document.length());
    }

    /*** doctype type extractor functions ***/

    public static String [] extractDoctypeParts(String xmlText, String baseUri) { 
        // The result holds the root name, public id, system id, the exact declaration text and the
        // text before it, or null when no declaration could be located. baseUri is the system id
        // used to resolve relative references during the trial parses.
        return new DoctypeExtractor(xmlText, baseUri).getParts();
    }
    
    /**
     * Used as the SAX lexical handler for its own trial parses. startDTD and endDTD write into
     * doctypeParts, and the parsing flag decides whether startDTD stops the parse.
     */
    private static class DoctypeExtractor implements LexicalHandler { 
        private final String DOCTYPE_TAG = "<!DOCTYPE";
        private final String xmlText;
        private final String baseUri;
        private final String fullXmlText;
        /**
         * Slots: 0 root name, 1 public id, 2 system id, 3 declaration text, 4 text before the
         * declaration. After a failed lookup, slot 4 holds the whole input as a marker that the
         * lookup failed.
         */
        private final String [] doctypeParts = new String [4 + 1];
        /**
         * False for the first parse, so startDTD aborts as soon as the ids are known. True in
         * tryParse, so wrapper documents can parse to the end.
         */
        private boolean parsing;

        public DoctypeExtractor(String xmlText, String baseUri) { 
            this.baseUri = baseUri;
            this.xmlText = xmlText;
            this.fullXmlText = xmlText;
        }

        public void comment(char [] text, int start, int length) { 
        }
        
        public void endCDATA() { 
        }
        
        public void endDTD() { 
            // Stores a reference different from the text tryParse passed in, which is how tryParse
            // tells that the DTD finished parsing.
            doctypeParts[3] = fullXmlText;
        }
        
        public void endEntity(String name) { 
        }
        
        public void startCDATA() { 
        }
        
        public void startDTD(String name, String publicId, String systemId) throws SAXException { 
            doctypeParts[0] = name;
            doctypeParts[1] = publicId;            
            doctypeParts[2] = systemId;
            
            if (!parsing) { 
                // Stores the input in slot 3 before throwing, so getParts' catch can tell this
                // planned stop apart from a real parse error, where slot 3 is still null.
                throw new SAXException(doctypeParts[3] = fullXmlText);
            }
        }
        
        public void startEntity(String name) { 
        }

        /**
         * The input gets the extractor's base URI as its system id. External general entities are
         * off, so only the DOCTYPE events reach this handler.
         */
        private void parseDoctype(String docType) throws SAXException, ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException, IOException { 
            InputSource inputSource = new InputSource(new StringReader(docType));
            
            inputSource.setSystemId(baseUri);
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            
            reader.setProperty(
                    "http://xml.org/sax/properties/lexical-handler",
                    this
            );
            
            reader.parse(inputSource);
        }
        
        /**
         * Returns true only when parts[3] parses and endDTD ran. In that case parts[3] is set back
         * to the text that was tried, because endDTD overwrote it. Any exception counts as
         * failure.
         */
        private boolean tryParse(String [] parts) { 
            String docType = parts[3];
            
            try { 
                parsing = true;
                parseDoctype(docType);
                // endDTD replaces parts[3] only when the declaration was parsed completely
                if (docType == parts[3]) {
                    return false;
                }
                parts[3] = docType;
                return true;
            }
            catch (Exception e) { 
                return false;
            }
        }
        
        /**
         * A filled slot 3 means a cached success, and a filled slot 4 with an empty slot 3 means a
         * cached failure, so repeated calls do not parse again.
         */
        public String [] getParts() { 
            if (null != doctypeParts[3]) { 
                return doctypeParts;
            }
            
            if (null != doctypeParts[4]) { 
                return null;
            }
            
            if (0 <= xmlText.indexOf(DOCTYPE_TAG)) {
                try { 
                    parsing = false;
                    // The parse stops inside startDTD once slots 0 to 2 are filled, and that
                    // exception is handled below.
                    parseDoctype(xmlText);
                }
                catch (ParserConfigurationException e) { 
                    e.printStackTrace();
                }
                catch (IOException e) { 
                    e.printStackTrace();
                }
                catch (SAXNotRecognizedException e) { 
                    e.printStackTrace();
                }
                catch (SAXNotSupportedException e) { 
                    e.printStackTrace();
                }
                catch (SAXException e) {
                    // A null slot 3 means the parse failed before any DOCTYPE was reached, so only
                    // the trace is printed and the lookup is recorded as failed.
                    if (null == doctypeParts[3]) { 
                        e.printStackTrace();
                    }
                    else if (0 < findDoctypeEnd()) {
                        return doctypeParts;
                    }
                }
            }

            // Records the failure so later calls return null at once.
            doctypeParts[3] = null;
            doctypeParts[4] = xmlText;
            return null;
        }

        /**
         *  Locates the doctype declaration in the text and stores its text in doctypeParts[3]
         *  and the text preceding it in doctypeParts[4].
         *  Returns the offset just past the declaration, or -1 if none was found.
         */
        private int findDoctypeEnd() { 
            // Wrapper text: prefix + "<!DOCTYPE dummyroot" + "><dummyroot/>" makes a minimal
            // complete document used to test where the declaration starts and ends.
            final StringBuffer doc = new StringBuffer();
            final String wrapperHideDoc = "<!DOCTYPE dummyroot";
            final String wrapperShowDoc = "><dummyroot/>";
            int start = 0;
            int stop;
            int stopq;
            final String [] parts = new String [3];
            String qi;
            int numqi = 0;
            boolean first = true;
            
            // Keeps the real name and ids, because each tryParse runs startDTD on "dummyroot" and
            // overwrites slots 0 to 2.
            System.arraycopy(doctypeParts, 0, parts, 0, 3);

            /*
             * Determine what the initial parameter, if any, is..
             */
            if (null != doctypeParts[1]) { 
                // The first literal searched for after "<!DOCTYPE" decides how many quoted ids
                // follow it: two after PUBLIC, one after SYSTEM, none after a bare root name.
                qi = "PUBLIC";
                numqi = 2;
            }
            else {
                if (null != doctypeParts[2]) { 
                   qi = "SYSTEM";
                   numqi = 1;
                }
                else {
                    qi = doctypeParts[0];
                }
            }
            
            do {
                //keep looking for more <!DOCTYPE..>
                int found;
                // Example: in "<!-- <!DOCTYPE x> -->\n<!DOCTYPE html ...>", the first match's
                // prefix "<!-- " leaves a comment open, so its wrapper fails to parse and the loop
                // moves on to the next match.
                if (0 > (found = xmlText.indexOf(DOCTYPE_TAG, start))) {
                    return -1;
                }
                
                start = found + DOCTYPE_TAG.length();
                
                doc.setLength(0);
                doctypeParts[4] = xmlText.substring(0, found);
                doctypeParts[3] = doc.append(doctypeParts[4]).append(wrapperHideDoc).append(wrapperShowDoc).toString();
            } while (!tryParse(doctypeParts));

            // Restores the real name and ids after the trial parses.
            System.arraycopy(parts, 0, doctypeParts, 0, 3);

            //look for "PUBLIC", "SYSTEM" or the root name and skip its quoted identifiers
            int qiIndex = xmlText.indexOf(qi, start);
            if (0 > qiIndex) {
                return -1;
            }

            stop = qiIndex + qi.length();

            // Moves stop past each quoted id by finding an opening quote and the same quote char
            // again. Example: in ` PUBLIC "a" "b">`, stop ends on the '>'.
            while (numqi-- > 0) {
                char ch;
                for (; '"' != (ch = xmlText.charAt(stop)) && '\'' != ch; stop++) {
                }

                if (0 >= (stop = xmlText.indexOf(ch, stop + 1) + 1)) {
                    return -1;
                }
            }

            //keep looking for the '>' that closes a well-formed declaration
            int prefixlen = doctypeParts[4].length();
            // stopq marks the end of the external ids. Later candidates start from there, so the
            // wrapper holds no SYSTEM id and only the internal subset is checked.
            stopq = stop;
            
            for (; 0 < (stop = xmlText.indexOf('>', stop)); ++stop) {
                if (first) {
                    first = false;
                    // On the first '>', if no '[' follows the ids, the declaration has no internal
                    // subset and ends at that '>'.
                    if (0 > (doctypeParts[3] = xmlText.substring(prefixlen, stop + 1)).indexOf('[', stopq - prefixlen)) { 
                        return 1 + stop;
                    }
                }

                doc.setLength(0);
                // Example: for ` SYSTEM "r.dtd" [<!ENTITY e "x">]>`, the first candidate stops at
                // the entity's '>' and fails. The next, ending at "]", parses, which marks the
                // real end.
                doctypeParts[3] = doc.append(wrapperHideDoc).append(xmlText.substring(stopq, stop)).append(wrapperShowDoc).toString();
                
                if (tryParse(doctypeParts)) { 
                    System.arraycopy(parts, 0, doctypeParts, 0, 3);
                    // Stores the declaration exactly as written in the input and returns the
                    // offset just past its closing '>'.
                    doctypeParts[3] = xmlText.substring(prefixlen, ++stop);
                    return stop;
                }
            }

            return -1;
        }
    }
    
    /*** end of doctype type extractor functions ***/
    
    class XhtmlEntityResolver implements EntityResolver {
        /**
         * Maps the four known XHTML public ids to the names of the bundled files.
         */
        private Map publicIdMap = null;

        public XhtmlEntityResolver() {
            publicIdMap = new HashMap();
            publicIdMap.put("-//W3C//DTD XHTML 1.0 Transitional//EN", "xhtml1-transitional.dtd");
            publicIdMap.put("-//W3C//ENTITIES Latin 1 for XHTML//EN", "xhtml-lat1.ent");
            publicIdMap.put("-//W3C//ENTITIES Symbols for XHTML//EN", "xhtml-symbol.ent");
            publicIdMap.put("-//W3C//ENTITIES Special for XHTML//EN", "xhtml-special.ent");
        }

        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            String fileName = null;
            try {
                // Public ids are checked first. After that, the system id is matched by substring,
                // so any path ending in a known file name resolves to the local copy. With an
                // unmapped public id, a null systemId raises an exception here that is printed and
                // gives null.
                if (publicId != null && this.publicIdMap.get(publicId) != null) {
                    fileName = (String) this.publicIdMap.get(publicId);
                } else if (systemId.trim().indexOf("xhtml1-transitional.dtd") != -1) {
                    fileName = "xhtml1-transitional.dtd";
                } else if (systemId.trim().indexOf("xhtml-lat1.ent") != -1) {
                    fileName = "xhtml-lat1.ent";
                } else if (systemId.trim().indexOf("xhtml-special.ent") != -1) {
                    fileName = "xhtml-special.ent";
                } else if (systemId.trim().indexOf("xhtml-symbol.ent") != -1) {
                    fileName = "xhtml-symbol.ent";
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            if (fileName != null) {
                String location = getClass().getResource("").toString();

                // The bundled file is opened from this class's package directory as UTF-8. A null
                // return lets the parser open the system id itself.
                InputSource source = new InputSource(location + fileName);
                source.setEncoding("utf-8");
                return source;
            }

            return null;
        }
    }

    /**
     * resolveEntity always returns null, so the parser fetches entities itself. Its only side
     * effect is recording the DTD ids and calling loadDtd. The empty error, warning and document
     * callbacks keep the quiet parse from reporting or collecting anything.
     */
    class QuietParseHandler extends DtdLoadingHandler {
        /**
         * Never changed from false here, so only the public-id test decides which branch
         * resolveEntity takes.
         */
        boolean dtdResolved = false;

        /**
         * Cleared after the first loadDtd, so later entity requests return null without loading
         * again.
         */
        boolean enabled = true;

        QuietParseHandler(EditorContext editor, boolean handleEntity, boolean skip) {
            // Passes false for the skip flag. This has no effect here, because the empty
            // endDocument below means loading only happens in resolveEntity.
            super(editor, handleEntity, false);
        }

        public void startDocument() throws SAXException {
        }

        public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
        }

        public void endDocument() throws SAXException {
        }

        public void endElement(String uri, String name, String qName) throws SAXException {
        }

        public void error(SAXParseException exception) throws SAXException {
        }

        public void fatalError(SAXParseException e) throws SAXException {
        }

        public void warning(SAXParseException exception) throws SAXException {
        }

        public InputSource resolveEntity(String publicId, String systemId) {
            if (!enabled) {
                return null;
            }

            InputSource source = null;

            // For a non-XHTML DTD, the id is made absolute through resolveUri. baseDirectory stays
            // null, so loadDtd resolves the id against baseUri.
            if (!dtdResolved && (publicId == null || !publicId.trim().equalsIgnoreCase("-//W3C//DTD XHTML 1.0 Transitional//EN"))) {
                String completeSystemId = resolveUri(systemId);
                if (rootSystemId == null) {
                    rootSystemId = completeSystemId;
                    rootPublicId = publicId;
                }
            } else {
                // For the XHTML public id, loading switches to the package directory, and an
                // unknown system id falls back to xhtml1-transitional.dtd.
                baseDirectory = getClass().getResource("").toString();
                baseDirectory = baseDirectory.replace('\\', '/');
                String fileName = "";

                String extension = "";
                String flname = "";
                if (systemId.trim().indexOf("xhtml1-transitional.dtd") != -1) {
                    flname = "xhtml1-transitional.dtd";
                } else if (systemId.trim().indexOf("xhtml-lat1.ent") != -1) {
                    flname = "xhtml-lat1.ent";
                } else if (systemId.trim().indexOf("xhtml-special.ent") != -1) {
                    flname = "xhtml-special.ent";
                } else if (systemId.trim().indexOf("xhtml-symbol.ent") != -1) {
                    flname = "xhtml-symbol.ent";
                } else {
                    flname = "xhtml1-transitional.dtd";
                }
                rootPublicId = publicId;
                rootSystemId = flname;
            }

            // While the document is wrapped and editor.bd() is non-null, nothing loads and enabled
            // stays true, so every later entity request runs this check again.
            if (enabled && htmlWrapped && editor.bd() != null) {
                // do nothing
            } else {

                loadDtd(rootPublicId, rootSystemId);
                enabled = false;
            }
            return source;
        }
    }

    /**
     * Collects parse errors and resolves the DTD entity. Once the document has been parsed, it
     * loads and registers the DTD and throws every collected error together.
     */
    class DtdLoadingHandler extends DefaultHandler {
        protected EditorContext editor;

        /**
         * Set only after a local-file resolution. Until then, every non-XHTML entity goes through
         * editor.lc().c. After it, every entity resolves from the package directory.
         */
        private boolean resolvedOnce = false;

        /**
         * Maps each registered element name to the object editor.lc().b returns for it. A name
         * listed twice keeps the later object.
         */
        Hashtable elementMap = new Hashtable();

        /**
         * Names registered as block elements only.
         */
        Vector declaredElements = new Vector();

        /**
         * Every registered name in registration order. Duplicates are appended again.
         */
        Vector elementOrder = new Vector();

        protected boolean strictMode = false;

        protected boolean noDtdLoad = false;

        protected boolean defaultDtd = true;

        protected String baseDirectory;

        /**
         * Stream for a locally resolved file. It is closed on the next non-XHTML resolution and in
         * endDocument.
         */
        protected InputStream currentStream;

        /**
         * Ids of the first entity resolved, which is the DTD itself, used by loadDtd. Later
         * entities never replace them because of the null checks.
         */
        protected String rootSystemId;

        protected String rootPublicId;

        protected StringReader currentReader;

        /**
         * Absolute URI of the first resolved DTD. resolveUri cuts it down to its directory, and it
         * serves as the base for later relative ids and for loadDtd.
         */
        protected String baseUri;

        private Locator locator = null;

        /**
         * Holds errors and fatal errors in the order reported. Warnings are only printed.
         */
        private List errorMessages = new ArrayList();

        public DtdLoadingHandler(EditorContext editor, boolean handleEntity, boolean skip) {
            this.editor = editor;
            this.noDtdLoad = skip;
            resolvedOnce = false;

            baseDirectory = null;

            rootSystemId = null;
            rootPublicId = null;
        }

        public void warning(SAXParseException exception) throws SAXException {

            formatError(exception, this.locator, "WARNING");
        }

        public void error(SAXParseException exception) throws SAXException {
            String message = formatError(exception, this.locator, "ERROR");
            this.errorMessages.add(message);
        }

        public void startDocument() throws SAXException {
        }

        public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
        }

        public void endElement(String uri, String name, String qName) throws SAXException {
        }

        public void fatalError(SAXParseException exception) throws SAXException {
            String message = formatError(exception, this.locator, "FATAL ERROR");
            this.errorMessages.add(message);
            // The message is added first, so the SAXException thrown by endDocument includes this
            // fatal error as well. The DTD is still loaded before that throw.
            this.endDocument();
        }

        public InputSource resolveEntity(String publicId, String systemId) {

            InputSource source = null;
            if (!resolvedOnce && (publicId == null || !publicId.trim().equalsIgnoreCase("-//W3C//DTD XHTML 1.0 Transitional//EN"))) {
                try {
                    // Closes a stream left open by an earlier local resolution before its field is
                    // reused.
                    if (currentStream != null) {
                        this.currentStream.close();
                        this.currentStream = null;
                    }

                    systemId = resolveUri(systemId);

                    // The entity text comes from editor.lc().c and is read from memory. The system
                    // id set below lets references inside it resolve.
                    currentReader = new StringReader(this.editor.lc().c(systemId, null));

                    source = new InputSource(currentReader);
                    if (source.getSystemId() == null) {
                        if (this.baseUri == null) {
                            source.setSystemId(XmlDocumentParser.this.baseUrl.toString());
                        } else {
                            source.setSystemId(this.baseUri);
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The first resolved id becomes the root that loadDtd uses at document end.
                if (rootSystemId == null) {
                    rootSystemId = systemId;
                    rootPublicId = publicId;
                }

                return source;
            }

            // try to resolve from the local directory
            this.baseDirectory = getClass().getResource("").toString();
            this.baseDirectory = this.baseDirectory.replace('\\', '/');

            String flname = "";
            String fileName = "";
            String extension = "";
            if (systemId.trim().indexOf("xhtml1-transitional.dtd") != -1) {
                flname = "xhtml1-transitional.dtd";
            } else if (systemId.trim().indexOf("xhtml-lat1.ent") != -1) {
                flname = "xhtml-lat1.ent";
            } else if (systemId.trim().indexOf("xhtml-special.ent") != -1) {
                flname = "xhtml-special.ent";
            } else if (systemId.trim().indexOf("xhtml-symbol.ent") != -1) {
                flname = "xhtml-symbol.ent";
            } else {
                flname = "xhtml1-transitional.dtd";
            }

            try {

                currentStream = ImageUtils.b(new URL(this.baseDirectory + flname), true);
                source = new InputSource(currentStream);
                if (source.getSystemId() == null) {
                    source.setSystemId(this.baseDirectory);
                }
                if (rootSystemId == null) {
                    rootSystemId = flname;
                    rootPublicId = publicId;
                }
                // Any failure to open the file is printed, and a null source is returned so the
                // parser opens the system id itself. resolvedOnce is still set to true.
                defaultDtd = false;

            } catch (Exception e) {

                e.printStackTrace();
            }

            this.resolvedOnce = true;

            return source;
        }

        /**
         * Relative ids are made absolute. An id with a colon but no slash, such as a:b, also
         * counts as relative, since indexOf('/') is -1 and that is below the colon. The first call
         * stores its result as baseUri.
         */
        protected String resolveUri(String baseUri2) {
            int schemeIndex = baseUri2.indexOf(':');
            String prevUri = this.baseUri;
            if (schemeIndex == -1 || baseUri2.indexOf('/') < schemeIndex) {
                if (this.baseUri == null) {
                    baseUri = XmlDocumentParser.this.baseUrl.toString() + baseUri2;
                    return baseUri;
                }
                this.baseUri = this.baseUri.substring(0, this.baseUri.lastIndexOf('/') + 1);
                if (baseUri2.charAt(0) == '/') {
                    String scheme;
                    // For an id starting with '/', only the scheme part of baseUri up to and
                    // including ':' is put in front.
                    int sche = this.baseUri.indexOf(':');
                    if (sche != -1) {
                        scheme = this.baseUri.substring(0, sche + 1);
                    } else {
                        scheme = XmlDocumentParser.this.baseUrl.toString();
                    }
                    baseUri2 = scheme + baseUri2;
                } else {
                    baseUri2 = this.baseUri + baseUri2;

                }
            }

            // Absolute ids come back unchanged and become baseUri only if none has been set yet.
            if (this.baseUri == null) {
                this.baseUri = baseUri2;
            }

            return baseUri2;
        }

        protected void loadDtd(String publicId, String systemId) {
            Reader dtdStreamReader = null;
            try {

                // Skipped when editor.rc() equals the DTD's system id.
                if (editor.rc() != null && editor.rc().equals(systemId)) {
                    // nothing to load
                } else {
                    DTD loadedDTD = null;

                    // A set baseDirectory means the DTD came from the local package files.
                    // Otherwise the id is resolved against baseUri.
                    if (baseDirectory != null) {
                        URL url = new URL(this.baseDirectory + systemId);

                        dtdStreamReader = new CharsetReader(ImageUtils.b(url, true), "UTF-8");

                        DTDParser parser = new DTDParser(dtdStreamReader);

                        loadedDTD = parser.parse(true);
                    } else {
                        URL localUrl = new URL(new URL(this.baseUri), systemId);

                        dtdStreamReader = new BufferedReader(new CharsetReader(ImageUtils.b(localUrl, true), "UTF-8"));
                        DTDParser parser = new DTDParser(localUrl);
                        loadedDTD = parser.parse(true);

                    }

                    // Elements are registered before editor.b receives the DTD. A failure while
                    // opening or parsing is printed and skips every editor update here.
                    registerDtdElements(loadedDTD);
                    this.editor.b(loadedDTD);
                    this.editor.t(publicId);
                    this.editor.e(systemId);

                    // doctypeDecl is null when the document had no DOCTYPE and was checked through
                    // parseSilently, so editor.p is not called then.
                    if (XmlDocumentParser.this.doctypeDecl != null) {
                        this.editor.p(XmlDocumentParser.this.doctypeDecl.trim());
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();

            } finally {
                try {
                    if (dtdStreamReader != null) {
                        dtdStreamReader.close();
                        dtdStreamReader = null;
                    }
                } catch (Exception exc) {
                    // ignore
                }

            }

        }

        /**
         * Throws for a name not declared in the DTD. Content declared as mixed, such as
         * (#PCDATA|b)*, sets the poseAsLeaf flag passed to editor.lc().b.
         */
        protected void registerElement(String elementName, DTD dtd, boolean isBlock) throws Exception {
            elementName = elementName.trim();
            DTDElement element = (DTDElement) dtd.elements.get(elementName);
            if (element == null) {
                throw (new Exception(elementName + " is Not Declared"));
            }
            boolean poseAsLeaf = false;
            if (element.content instanceof DTDMixed) {
                poseAsLeaf = true;
            }

            Object model = editor.lc().b(elementName, null, null,
                    null, poseAsLeaf, false, false, false, isBlock);

            elementMap.put(elementName, model);
            elementOrder.addElement(elementName);

            if (isBlock) {
                declaredElements.addElement(elementName);
            }
        }

        /**
         * Registers the elements listed in the inline and block entities of the DTD
         * (by default eopcustominline and eopcustomblock).
         */
        protected void registerDtdElements(DTD dtd) {
            // Entity names come from editor.dd() and editor.dc(), with "eopcustominline" and
            // "eopcustomblock" used when those return null.
            String configuredEntityName = this.editor.dd();
            String configuredBlockEntityName = this.editor.dc();

            DTDEntity inlineEntity = configuredEntityName != null ? (DTDEntity) dtd.entities.get(configuredEntityName)
                    : (DTDEntity) dtd.entities.get("eopcustominline");
            if (inlineEntity != null) {
                String elementList = inlineEntity.value;
                // Example: a value "note | tip" splits into "note " and " tip", which
                // registerElement trims. A token that is not a declared name, such as "(a", is
                // printed and skipped.
                StringTokenizer tokenizer = new StringTokenizer(elementList, "|");
                String elementName;
                while (tokenizer.hasMoreTokens()) {
                    elementName = tokenizer.nextToken();
                    try {
                        this.registerElement(elementName, dtd, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            DTDEntity blockEntity = configuredBlockEntityName != null ? (DTDEntity) dtd.entities.get(configuredBlockEntityName)
                    : (DTDEntity) dtd.entities.get("eopcustomblock");

            if (blockEntity != null) {
                String elementList = blockEntity.value;
                StringTokenizer tokenizer = new StringTokenizer(elementList, "|");
                String elementName;
                while (tokenizer.hasMoreTokens()) {
                    elementName = tokenizer.nextToken();
                    try {
                        this.registerElement(elementName, dtd, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // The collections go to the editor even when neither entity exists, in which case they
            // are empty.
            this.editor.b(this.elementMap);
            this.editor.c(this.elementOrder);
            this.editor.d(this.declaredElements);
        }

        public void endDocument() throws SAXException {
            try {
                // Closes whatever resolveEntity left open before the DTD is loaded by URL.
                if (currentStream != null) {
                    currentStream.close();
                }

                if (currentReader != null) {
                    currentReader.close();
                }
            } catch (Exception ex) {

            }

            // Loads nothing when the document is wrapped and editor.bd() is non-null, or when the
            // caller asked to skip. Otherwise it loads from the ids recorded in resolveEntity.
            if (htmlWrapped && editor.bd() != null) {
                // do nothing
            } else if (noDtdLoad) {
                // DTD loading skipped
            } else {
                this.loadDtd(rootPublicId, rootSystemId);
            }

            // Example: two collected errors give the message "msg1\nmsg2\n". A document with only
            // warnings finishes without throwing.
            if (this.errorMessages.size() != 0) {
                StringBuffer buffer = new StringBuffer();

                for (int i = 0; i < this.errorMessages.size(); i++) {
                    buffer.append((String) this.errorMessages.get(i));
                    buffer.append("\n");
                }

                throw new SAXException(buffer.toString());
            }

        }

        /**
         * Keeps the locator so formatError can report line and column numbers.
         */
        public void setDocumentLocator(Locator locator) {
            super.setDocumentLocator(locator);
            this.locator = locator;
        }
    }

}
