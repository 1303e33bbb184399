/*
 * Parses an editor document with SAX to check it and to load its DTD into the editor settings.
 * parse or parseWithValidation, and parseLenient, first normalize the text by adding or replacing
 * the doctype and giving it a system id from the base URL. They then hand it to a SAX parser whose
 * handler answers entity requests for the DTD, parses that DTD with DTDParser and pushes element
 * lists, flags and the doctype into EditorSettings. The fields doctypeDecl, htmlWrapped and
 * baseUrl are written by the parse methods and read by the inner handlers during the same parse.
 * doctypeParts is separate: a lexical-handler extractor that returns a document's root name,
 * public id, system id and exact declaration text.
 */
package com.dallator.eop.editor.html;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.util.EncodingDetectingReader;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.UrlResolver;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDEntity;
import com.wutka.dtd.DTDMixed;
import com.wutka.dtd.DTDParser;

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

public class DocumentParser {
  /**
   * Cached between calls and rebuilt only when the requested validation flag differs from this
   * parser's isValidating().
   */
  private SAXParser validatingParser; // enable/disable by validation flag
  private SAXParser plainParser;      // always non-validating, used by lenient parser
  private Reader reader;

  /**
   * The text from <!DOCTYPE up to <html, or the doctype that was prepended; loadDtd copies it,
   * trimmed, into the editor settings.
   */
  private String doctypeDecl;

  /**
   * Set when the editor's configured doctype replaced the document prolog. endDocument and
   * LenientHandler then load the DTD only if the editor holds no document object yet.
   */
  private boolean htmlWrapped = false;

  private EditorSettings editor;

  /**
   * Set by resolveBaseUrl before each parse; it becomes the input's system id and the base for
   * relative DTD ids.
   */
  private URL baseUrl;

  public static final String XHTML_DOCTYPE =
      "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"xhtml1-transitional.dtd\">";

  /**
   * Create a DocumentParser
   */
  public DocumentParser(EditorSettings editor) {
    this.editor = editor;
  }

  /**
   * Parses the document, validating according to the editor's setting
   */
  public boolean parse(
      String document,
      LangBase langBase,
      Vector errMess,
      boolean forDom)
      throws Exception {
    return parseWithValidation(document, langBase, errMess, forDom, editor.isValidationEnabled());
  }

  /**
   * Parses the document, optionally validating it, and loads its DTD
   */
  public boolean parseWithValidation(
      String document,
      LangBase langBase,
      Vector errMess,
      boolean forDom,
      boolean validation)
      throws Exception {
    // Substitute null characters in the document
    if (document.indexOf((char) 0) != -1) {
      // U+0000 is not a legal XML character, so the parser would stop on it with a fatal error.
      document = document.replace((char) 0, ' ');
    }

    boolean lenient = false;
    try {
      // External general entities are switched off, so entity references in content are not
      // fetched; the DTD still goes through the handler's resolveEntity.
      if (validatingParser == null
          || validation != validatingParser.isValidating()) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(validation);
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        validatingParser = factory.newSAXParser();
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Only the message survives the rewrap; the stack trace is printed just above.
      throw new Exception(e.getMessage());
    }

    // Has to run before the handler is built, because resolveEntity and resolveDtdUrl read
    // baseUrl.
    resolveBaseUrl();
    doctypeDecl = extractDoctype(document);

    // Add a doctype when the document has none
    if (document.indexOf("<!DOCTYPE") == -1) {

      // Without a configured doctype, insertDoctype places the XHTML doctype after any leading xml
      // declaration. A configured doctype is simply prepended, and the next block then replaces it
      // anyway.
      if (editor.hasDoctype()) {
        document = editor.getDoctype() + document;
        doctypeDecl = editor.getDoctype();
      } else {
        document = insertDoctype(document);
        doctypeDecl = XHTML_DOCTYPE;
      }
    }
    htmlWrapped = false;
    // Replace everything before <html with the configured doctype prefix
    if (editor.hasDoctype()) {
      document =
          editor.getDoctype() != null
          ? editor.getDoctype() + stripBeforeHtml(document)
          : document;
      htmlWrapped = true;
    }
    reader = new StringReader(document);
    InputSource in = new InputSource(reader);

    // A newly built InputSource has no system id, so this branch always runs. It lets relative DTD
    // references resolve against the base URL, or else against this class's resource location.
    if (in.getSystemId() == null) {
      if (baseUrl != null) {
        in.setSystemId(baseUrl.toString());
      } else {
        in.setSystemId(UrlResolver.resolveResource(getClass(), "", null).toString());
      }
    }

    validatingParser.parse(
        in,
        new DtdLoadingHandler(editor, lenient, forDom));
    reader.close();

    // Reached only if no exception was thrown
    return true;
  }

  /**
   * Clears baseUrl first so a previous document's value is never kept. The document URL text wins
   * when it forms a valid URL; otherwise the editor's base URL is used.
   */
  void resolveBaseUrl() {
    String urlStr;
    baseUrl = null;
    urlStr = editor.getDocumentUrlText();
    // If baseURL is not set then default is used
    if (urlStr != null) {
      try {
        // A malformed string falls back to the default base URL
        baseUrl = new URL(urlStr);
      } catch (MalformedURLException mfue) {
        baseUrl = editor.getBaseUrl();
      }
    } else {
      baseUrl = editor.getBaseUrl();
    }
  }

  /**
   * Builds, prints to stderr and returns text such as "[Error] msg Line no : 12 Column No : 5"
   * from the locator's position.
   */
  String formatError(SAXException e, Locator l, String type) {

    StringBuffer buf = new StringBuffer();

    buf.append("[" + type + "]" + " ");
    buf.append(e.getMessage() + " ");
    buf.append("Line no : " + l.getLineNumber() + " ");
    buf.append("Column No : " + l.getColumnNumber());
    System.err.println(buf.toString());

    return buf.toString();
  }

  /**
   * Parses the document without validation, reporting errors and warnings
   * and loading its DTD
  */
  public void parseLenient(String document) throws Exception {

    // Created once and never validating.
    if (plainParser == null) {

      SAXParserFactory lenientFactory = SAXParserFactory.newInstance();
      lenientFactory.setValidating(false);
      lenientFactory.setNamespaceAware(true);
      lenientFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      plainParser = lenientFactory.newSAXParser();

    }

    doctypeDecl = extractDoctype(document);

    // Unlike parseWithValidation, there is no fallback to the XHTML doctype here; a doctype is
    // only prepended when the editor has one.
    if (document.indexOf("<!DOCTYPE") == -1 & editor.getDoctype() != null) {
      document = editor.getDoctype() + document;
    }
    resolveBaseUrl();

    htmlWrapped = false;
    // Replace everything before <html with the configured doctype prefix
    if (editor.hasDoctype()) {
      document =
          editor.getDoctype() != null
          ? editor.getDoctype() + stripBeforeHtml(document)
          : document;
      htmlWrapped = true;
    }

    reader = new StringReader(document);
    InputSource in = new InputSource(reader);

    if (in.getSystemId() == null) {
      if (baseUrl != null) {
        in.setSystemId(baseUrl.toString());
      } else {
        in.setSystemId(UrlResolver.resolveResource(getClass(), "", null).toString());
      }
    }

    // the lenient handler reports errors and warnings
    plainParser.parse(
        in,
        new LenientHandler(editor, false, false));
    reader.close();
  }

  /**
   * Checks to see if the required xml declaration is present.
   */
  public boolean hasXmlDeclaration(String document) {
    // The pattern is anchored with ^ and the start is checked, so only a declaration at index 0
    // counts; leading whitespace gives false.
    Matcher m =
        Pattern
        .compile("^\\<\\?xml\\s+version=(\"1.0\"||'1.0'||\"1.1\"||'1.1')([\\s]+encoding=(\"([A-Za-z0-9._]||-)*\"|'([A-Za-z0-9._]||-)*'))?([\\s]+standalone=(\"(yes|no)\"|'(yes|no)'))?\\s*\\?\\>")
        .matcher(document);
    //make sure there is an xml declaration at the very beginning
    if (m.find()) {
      if (m.start() == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determines the end index of the xml declaration. <br>
   * Limits: only supports doc with the xml declaration at the very beginning.<br>
   * If no declaration, then returns -1
   *@return int the end index.
   */
  int xmlDeclarationEnd(String document) {
    // Returns the index just past "?>". For "<?xml version=\"1.0\"?><html/>" this is 21, where
    // "<html/>" begins.
    Matcher m =
        Pattern
        .compile("^\\<\\?xml\\s+version=(\"1.0\"||'1.0'||\"1.1\"||'1.1')([\\s]+encoding=(\"([A-Za-z0-9._]||-)*\"|'([A-Za-z0-9._]||-)*'))?([\\s]+standalone=(\"(yes|no)\"|'(yes|no)'))?\\s*\\?\\>")
        .matcher(document);
    //make sure there is an xml declaration at the very beginning
    if (m.find()) {
      if (m.start() == 0) {
        return m.end();
      }
    }
    return -1;
  }

  /**
  * Inserts the doctype after the XML declaration if there is one,
  * otherwise at the start of the document.
  *
  * @return String a document with the declaration and doctype.
  */
  public String insertDoctype(String document) {

    // Both checks use the same pattern, so pos is a valid index here and never -1.
    if (hasXmlDeclaration(document)) {
      StringBuffer doc = new StringBuffer(document);
			int pos = xmlDeclarationEnd(document);
      if (editor.hasDoctype()) {
        doc.insert(pos, editor.getDoctype());
      } else {
        doc.insert(pos, XHTML_DOCTYPE);
      }
      return doc.toString();
    } else {
      if (editor.hasDoctype()) {
        return editor.getDoctype() + document;
      } else {
        return XHTML_DOCTYPE + document;
      }
    }
  }

  public EntityResolver getEntityResolver() {
    return new XhtmlEntityResolver();
  }

  /**
   * Maps the XHTML 1.0 Transitional public id, or a system id naming its file, to the copy
   * resolved next to this class. It returns null otherwise, which tells the SAX parser to resolve
   * the entity itself.
   */
  class XhtmlEntityResolver implements EntityResolver {
    private Map publicIds = null;

    public XhtmlEntityResolver() {
      publicIds = new HashMap();
      publicIds.put("-//W3C//DTD XHTML 1.0 Transitional//EN",
        "xhtml1-transitional.dtd");
    }

    /**
     * Resolves the XHTML 1.0 Transitional DTD to the bundled copy
     */
    public InputSource resolveEntity(String publicId, String systemId) throws
        SAXException,
        IOException {
      String dtdLocation = null;
      try {
        if (publicId != null && publicIds.get(publicId) != null) {
          dtdLocation = (String) publicIds.get(publicId);
        } else if (systemId.trim().indexOf("xhtml1-transitional.dtd") != -1) {
          dtdLocation = "xhtml1-transitional.dtd";
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (dtdLocation != null) {
        String dtdLocationUrl = UrlResolver.resolveResource(getClass(), dtdLocation, baseUrl).toString();
        InputSource input = new InputSource(dtdLocationUrl);
        input.setEncoding("utf-8");
        return input;
      }

      return null;
    }
  }

  /**
   * Returns the text from "<!DOCTYPE" up to, but not including, the first "<html", so a newline
   * between them is kept. It returns null when either marker is missing or the doctype comes after
   * "<html".
   */
  private String extractDoctype(String doc) {
    int start = doc.indexOf("<!DOCTYPE");
    int end = doc.indexOf("<html");

    if (0 <= start && start < end) return doc.substring(start, end);

    return null;
  }

  /**
   * Delete everything before <html
   */
  String stripBeforeHtml(String content) {
    int i = content.indexOf("<html");
    if (i == -1) {
      System.out.println("the document must contain <html>");
      return content;
    }

    return content.substring(i, content.length());
  }

  /**
   * On success the array holds [0] root name, [1] public id, [2] system id, [3] exact declaration
   * text and [4] the text before it; otherwise the result is null.
   */
  public static String[] doctypeParts(String document, String systemId) {
    return new DoctypeExtractor(document, systemId).extract();
  }

  /**
   * Parses the source with itself as lexical handler. Outside probing, startDTD aborts the parse
   * as soon as the doctype is reported. locateDoctype then finds the declaration's exact span by
   * parsing small probe documents.
   */
  private static class DoctypeExtractor implements LexicalHandler {
    private final String doctypeToken = "<!DOCTYPE";
    private final String source;
    private final String systemId;
    private final String originalSource;

    DoctypeExtractor(
        String source,
        String systemId) {
      this.systemId = systemId;
      this.source = source;
      this.originalSource = source;
    }

    public void endCDATA() throws SAXException {/*Not Implemented*/}

    public void startCDATA() throws SAXException {/*Not Implemented*/}

    public void comment(char[] ch, int start, int length) throws SAXException {/*Not Implemented*/}

    public void endEntity(String name) throws SAXException {/*Not Implemented*/}

    public void startEntity(String name) throws SAXException {/*Not Implemented*/}

    /**
     * Replaces parts[3] with a different string object, which is how probeDoctype learns that a
     * probe reached the DTD.
     */
    public void endDTD() throws SAXException {
      parts[3] = originalSource;
    }

    /**
     * In probing mode these writes overwrite the real ids with the probe's "dummyroot" and nulls;
     * locateDoctype saves and restores them.
     */
    public void startDTD(String name, String publicId, String systemId)
        throws SAXException {
      parts[0] = name;
      parts[1] = publicId;
      parts[2] = systemId;
      if (!probing) {
        parts[3] = originalSource;
        // Throwing stops the parse at the doctype. extract recognizes this case because parts[3]
        // is then non-null.
        throw new SAXException(parts[3]);
      }
    }

    /**
     * Each call builds a fresh non-validating parser over its own string, so a probe never
     * disturbs the outer parse.
     */
    private void parseDoctype(String source)
        throws SAXException,
        ParserConfigurationException,
        SAXNotRecognizedException,
        SAXNotSupportedException,
        IOException {
      InputSource in = new InputSource(new StringReader(source));
      in.setSystemId(systemId);
      SAXParserFactory doctypeFactory = SAXParserFactory.newInstance();
      doctypeFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      XMLReader reader =
          doctypeFactory.newSAXParser().getXMLReader();
      reader.setProperty(
          "http://xml.org/sax/properties/lexical-handler",
          this);
      reader.parse(in);
    }

    /**
     * Parses parts[3] as a probe document and returns true only when no exception was thrown and a
     * DTD callback replaced parts[3]. On success it puts the probe text back into parts[3].
     */
    private boolean probeDoctype(String[] doctypeParts) {
      String currentSource = doctypeParts[3];
      try {
        probing = true;
        parseDoctype(currentSource);
      } catch (Exception e) {
        return false;
      }
      // This is a reference comparison: the callbacks store the originalSource object, so an
      // unchanged reference means no DTD event ran.
      if (currentSource == doctypeParts[3]) return false;
      doctypeParts[3] = currentSource;
      return true;
    }

    /**
     * Indexes 0 to 4 follow the layout described at doctypeParts; the array doubles as scratch
     * space for probes.
     */
    private final String[] parts = new String[5];
    private boolean probing;

    /**
     * Results are cached per instance. A non-null parts[3] marks an earlier success and returns
     * parts again; a non-null parts[4] alone marks an earlier failure and returns null. A first
     * call succeeds only if locateDoctype returns a positive end index.
     */
    public String[] extract() {
      if (null != parts[3]) {
        return parts;
      } else if (null != parts[4]) {
        return null;
      } else if (0 <= source.indexOf(doctypeToken)) {
        try {
          probing = false;
          parseDoctype(source);
        } catch (ParserConfigurationException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        } catch (SAXNotRecognizedException e) {
          e.printStackTrace();
        } catch (SAXNotSupportedException e) {
          e.printStackTrace();
        } catch (SAXException e) {
          // With parts[3] still null, the exception is a real parse error raised before any
          // doctype was reported.
          if (null == parts[3]) {
            e.printStackTrace();
          } else {
            int k = locateDoctype();
            if (0 < k) {
              return parts;
            }
          }
        }
      }

      // Clears probe leftovers and records the failure for later calls.
      parts[3] = null;
      parts[4] = source;

      return null;
    }

    /**
     * Works in two phases and returns the index just past the declaration, or -1. First it tries
     * each "<!DOCTYPE" occurrence with the probe prefix + "<!DOCTYPE dummyroot><dummyroot/>" and
     * takes the first whose prefix forms a legal prolog; an occurrence inside a comment fails
     * because its prefix ends in an open comment. Then it skips the quoted identifiers and
     * searches for the closing '>'.
     */
    private int locateDoctype() {
      int k;
      int tail = 0;
      int from;
      String keyword;
      char quote;
      StringBuffer buf = new StringBuffer();
      String[] doctypeParts;
      // Saves the ids from the main parse, because each probe's startDTD overwrites parts[0..2].
      System.arraycopy(parts, 0, doctypeParts = new String[3], 0, 3);

      // tail counts the quoted literals after the keyword: two after PUBLIC (public and system),
      // one after SYSTEM. Without an external id, the keyword is the root name and nothing is
      // skipped.
      if (null != parts[1]) {
        tail = 2;
        keyword = "PUBLIC";
      } else if (null != parts[2]) {
        tail = 1;
        keyword = "SYSTEM";
      } else {
        keyword = parts[0];
      }

      // find the doctype declaration whose preceding text parses on its own
      from = 0;
      do {
        int start;
        if (0 > (start = source.indexOf(doctypeToken, from))) {
          return -1;
        }
        from = start + doctypeToken.length();
        buf.setLength(0);
        // The prefix length later gives estart, the declaration's offset in source.
        parts[4] = source.substring(0, start);
        parts[3] =
            buf.append(parts[4]).append(doctypeToken).append(" dummyroot").append(">").append("<dummyroot/>").toString();
      } while (!probeDoctype(parts));
      System.arraycopy(doctypeParts, 0, parts, 0, 3);

      // Searches after the accepted "<!DOCTYPE" token; the search is case-sensitive.
      k = source.indexOf(keyword, from);
      if (0 > k) {
        return -1;
      }
      k += keyword.length();

      // skip the quoted public and/or system identifiers
      while (0 < tail--) {
        // Moves to the next quote character and then past its matching closer. When the closer is
        // missing, indexOf gives -1 and -1+1 = 0, which returns -1.
        for (; '"' != (quote = source.charAt(k)) && '\'' != quote; k++) {}
        if (0 >= (k = source.indexOf(quote, k + 1) + 1)) return -1;
      }

      // guard marks the end of the identifiers; estart marks where the declaration begins in
      // source.
      int estart = parts[4].length();
      int guard = k;
      boolean first = true;
      // Each '>' after the identifiers is tried as the end. For <!DOCTYPE a SYSTEM "a.dtd"
      // [<!ENTITY x "y">]>, the probe cut at the first '>' is "<!DOCTYPE dummyroot [<!ENTITY x
      // "y"><dummyroot/>" and fails. The next '>' closes the "]" and parses, so the internal
      // subset's own '>' characters are skipped.
      while (0 < (k = source.indexOf('>', k))) {
        if (first) {
          first = false;
          // without an internal subset the declaration ends at the first '>'
          if (0 > (parts[3] = source.substring(estart, 1 + k)).indexOf(
              '[',
              guard - estart)) return 1 + k;
        }
        buf.setLength(0);
        parts[3] =
            buf.append(doctypeToken).append(" dummyroot").append(source.substring(guard, k)).append(">").append("<dummyroot/>").toString();
        if (probeDoctype(parts)) {
          System.arraycopy(doctypeParts, 0, parts, 0, 3);
          parts[3] = source.substring(estart, k+1);
          return k+1;
        }
        ++k;
      }

      return -1;
    }
  }

  // Reports errors and warnings and loads the document's DTD
  class DtdLoadingHandler extends DefaultHandler {

    protected EditorSettings editor;
    /**
     * Once set, every later entity request takes the bundled branch, including the .ent files that
     * the XHTML DTD pulls in.
     */
    private boolean xhtmlLoaded = false;

    /**
     * Filled by addElement and handed to the editor in processEntities; these lists grow over the
     * life of one handler.
     */
    Hashtable declaredElements = new Hashtable();
    Vector requiredElements = new Vector();
    Vector allElements = new Vector();

    protected boolean strict = false;
    protected boolean skipDtdLoad = false;
    protected boolean needsDtd = true;
    protected String dtdBaseDir;
    protected InputStream dtdStream;
    /**
     * dtdName holds the first resolved DTD's system id or bundled file name, and dtdSource holds
     * its public id. loadDtd receives them as (name, id).
     */
    protected String dtdName;
    protected String dtdSource;
    protected StringReader dtdReader;
    /**
     * Set by resolveDtdUrl from the first DTD id; it serves as the base for later relative ids and
     * for loadDtd.
     */
    protected String currentBase;

    private List errors = new ArrayList();

    /**
     * Set by error and fatalError; endDocument then throws, so parse fails after the DTD has been
     * loaded.
     */
    private boolean hadError = false;

    public DtdLoadingHandler(
        EditorSettings editor,
        boolean lenient,
        boolean forDom) {

      this.editor = editor;
      // forDom set to true keeps endDocument from loading the DTD.
      skipDtdLoad = forDom;

      xhtmlLoaded = false;
      dtdBaseDir = null;
      dtdName = null;
      dtdSource = null;
    }

    /**
     * Report a parser warning
     */
    public void warning(SAXParseException exception) throws SAXException {
      editor.getMessageLog().logWarning(exception.getMessage());
    }

    /**
     * The parse carries on; the failure surfaces in endDocument.
     */
    public void error(SAXParseException exception) throws SAXException {
      hadError = true;

      editor.getMessageLog().logSevere(exception.getMessage());
    }

    public void startDocument() throws SAXException {}

    public void startElement(
        String uri,
        String tag,
        String qName,
        Attributes attributes)
        throws SAXException {}

    public void endElement(String uri, String tag, String qName)
        throws SAXException {}

    /**
     * Calls endDocument directly, so the DTD still loads, and because hadError is already true a
     * SAXException leaves from here.
     */
    public void fatalError(SAXParseException exception) throws SAXException {
      hadError = true;

      editor.getMessageLog().logWarning(exception.getMessage());
      endDocument();
    }

    /**
     * A custom DTD is read as text through the editor and served from a StringReader. The XHTML
     * public id, and every request after it, is served from the bundled files instead. If an
     * exception occurs, input stays null and the parser falls back to its own resolution.
     */
    public InputSource resolveEntity(String publicId, String systemId) {
      InputSource input = null;
      if (!xhtmlLoaded
          && (publicId == null
          || !publicId.trim().equalsIgnoreCase(
              "-//W3C//DTD XHTML 1.0 Transitional//EN"))) {

        try {
          // Closes a stream left by an earlier bundled resolution before reading the next DTD.
          if (dtdStream != null) {
            dtdStream.close();
            dtdStream = null;
          }

          systemId = resolveDtdUrl(systemId);

          dtdReader =
              new StringReader(
                  editor.getEditor().readSource(systemId, null)
              );
          input = new InputSource(dtdReader);
          // Relative references inside this DTD then resolve against currentBase, or against
          // baseUrl when currentBase is missing.
          if (input.getSystemId() == null) {
            if (currentBase == null) {
              input.setSystemId(baseUrl.toString());
            } else {
              input.setSystemId(currentBase);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (dtdName == null) {
          dtdName = systemId;
          dtdSource = publicId;
        }

      } else {
        // Backslashes become slashes so that a file path with backslash separators still forms a
        // valid URL when dtdFile is appended.
        dtdBaseDir = UrlResolver.resolveResource(getClass(), "", baseUrl).toString();
        dtdBaseDir = dtdBaseDir.replace('\\', '/');
        String dtdFile = "xhtml1-transitional.dtd";
        // Matches on the file name in the system id; any other id, including the main DTD's, gets
        // the transitional DTD.
        if (systemId.trim().indexOf("xhtml-lat1.ent") != -1) {
          dtdFile = "xhtml-lat1.ent";
        } else if (systemId.trim().indexOf("xhtml-special.ent") != -1) {
          dtdFile = "xhtml-special.ent";
        } else if (systemId.trim().indexOf("xhtml-symbol.ent") != -1) {
          dtdFile = "xhtml-symbol.ent";
        }
        try {
          dtdStream =
              ImageUtil.openStreamQuietly(
                  new URL(dtdBaseDir + dtdFile),
                  true);
          input = new InputSource(dtdStream);
          if (input.getSystemId() == null) {
            input.setSystemId(dtdBaseDir);
          }

          if (dtdName == null) {
            dtdName = dtdFile;
            dtdSource = publicId;
          }
          needsDtd = false;
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          try {
            if (dtdStream != null) {}
          } catch (Exception e) {}
        }
        // Set even when opening the stream failed.
        xhtmlLoaded = true;
      }

      return input;
    }

    protected String resolveDtdUrl(String systemId) {
      int i = systemId.indexOf(':');
      String name = systemId;

      if (i == -1 || systemId.indexOf('/') < i) {
        if (currentBase == null) {
          currentBase = baseUrl.toString() + systemId;
          return currentBase;
        }

        // Cuts currentBase back to its directory. It is never set again, so later ids resolve
        // against the first DTD's folder: "b.ent" becomes "file:/docs/dtd/b.ent".
        currentBase = currentBase.substring(0, currentBase.lastIndexOf('/') + 1);

        // A rooted id keeps only currentBase's scheme, so "/x.ent" becomes "file:/x.ent".
        if (systemId.charAt(0) == '/') {
          int j = currentBase.indexOf(':');
          String proto = j != -1 ? currentBase.substring(0, j + 1) :
              baseUrl.toString();

          name = proto + systemId;
        } else {
          name = currentBase + systemId;
        }
      }
      
      // An absolute first id becomes currentBase itself.
      if (currentBase == null) {
        currentBase = name;
      }
      
      return name;
    }

    /**
     * Does nothing when the editor already holds the same DTD file id. A bundled DTD is read from
     * dtdBaseDir + id; otherwise id is resolved against currentBase. Failures are only printed, so
     * the parse itself never fails here.
     */
    protected void loadDtd(String name, String id) {

      Reader reader = null;

      try {
        if (editor.getDtdFile() == null
            || !editor.getDtdFile().equals(id)) {

          DTDParser dtdParser;
          if (dtdBaseDir != null) {
            URL dtdUrl = new URL(dtdBaseDir + id);

            reader =
              new EncodingDetectingReader(
                  ImageUtil.openStreamQuietly(dtdUrl, true),
                  "UTF-8");

            dtdParser = new DTDParser(reader);
          }

          else {
            // An absolute id stays as it is, while a relative one resolves against currentBase.
            URL dtdUrl = UrlResolver.asUrl(new URL(new URL(currentBase), id));

            reader =
                new BufferedReader(
                    new EncodingDetectingReader(
                        ImageUtil.openStreamQuietly(dtdUrl, true),
                        "UTF-8"));

            dtdParser = new DTDParser(dtdUrl);
          }

          DTD dtdDefinition = dtdParser.parse(true);

          processEntities(dtdDefinition);

          // Stored only after processEntities has pushed the element lists and flags.
          editor.setDocumentObject(dtdDefinition);
          editor.setDtdRoot(name);
          editor.setDtdFile(id);

          // Reads the outer parser's doctypeDecl from the current parse.
          if (doctypeDecl != null) {
            editor.setDoctype(doctypeDecl.trim());
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          if (reader != null)
            reader.close();
        } catch (Exception e) {}
      }
    }

    /**
     * The tag must be declared in the DTD, otherwise it throws; processEntities catches this per
     * token, so one bad name skips only that tag. Block elements also go into requiredElements.
     */
    protected void addElement(String tag, DTD dtdDefinition, boolean blockElement) throws Exception {

      // Tokens split on '|' keep surrounding spaces, as in "b | i".
      tag = tag.trim();
      DTDElement dtdElement = (DTDElement) dtdDefinition.elements.get(tag);
      if (dtdElement == null)
        throw new Exception(tag + " is Not Declared");

      boolean isMixed = false;

      if (dtdElement.content instanceof DTDMixed)
        isMixed = true;

      Object elementProperties = editor.getEditor().createEditRecord(tag, null, null, null,
          isMixed, false, false, false, blockElement);
      
      declaredElements.put(tag, elementProperties);
      allElements.addElement(tag);
     
      if (blockElement)
        requiredElements.addElement(tag);
    }

    /**
     * Takes the inline and block entity names from the editor, or the default names. It splits
     * each entity's value on '|', so a value "b|i|span" adds three tags. A missing entity adds
     * nothing, yet all three lists are still handed to the editor.
     */
    protected void processEntities(DTD dtdDefinition) {

      String inlineName = editor.getInlineEntityName();
      String blockName = editor.getBlockEntityName();
      DTDEntity inlineElements;
      if (inlineName != null) {
        inlineElements = (DTDEntity) dtdDefinition.entities.get(inlineName);
      } else {
        inlineElements = (DTDEntity) dtdDefinition.entities.get("eopcustominline");
      }

      if (inlineElements != null) {
        String elements = inlineElements.value;
        StringTokenizer tokenizer = new StringTokenizer(elements, "|");
        while (tokenizer.hasMoreTokens()) {
          try {
            addElement(tokenizer.nextToken(), dtdDefinition, false);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      DTDEntity blockElements;
      if (blockName != null) {
        blockElements = (DTDEntity) dtdDefinition.entities.get(blockName);
      } else {
        blockElements = (DTDEntity) dtdDefinition.entities.get("eopcustomblock");
      }

      if (blockElements != null) {

        String elements = blockElements.value;
        StringTokenizer tokenizer = new StringTokenizer(elements, "|");
        while (tokenizer.hasMoreTokens()) {
          try {
            addElement(tokenizer.nextToken(), dtdDefinition, true);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      editor.mergeTagFlags(declaredElements);
      editor.setAllElements(allElements);
      editor.setTagList(requiredElements);
    }

    /**
     * Closes the streams, loads the DTD unless forDom was set, and then throws if any error was
     * seen.
     */
    public void endDocument() throws SAXException {

      try {
        if (dtdStream != null) {
          dtdStream.close();
        }
        if (dtdReader != null) {
          dtdReader.close();
        }
      } catch (Exception e) {
      }

      // A wrapped document only loads the DTD when no document is set yet
      if (!htmlWrapped || editor.getDocumentObject() == null) {

        if (!skipDtdLoad) {
          loadDtd(dtdSource, dtdName);
        }
      }

      if (hadError) {
        // The errors were already logged
        throw new SAXException((String)null);
      }

      if (errors.size() != 0) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < errors.size(); ++i) {
          buf.append((String) errors.get(i));
          buf.append("\n");
        }

        throw new SAXException(buf.toString());
      }
    }

    public void setDocumentLocator(Locator locator) {
      super.setDocumentLocator(locator);
    }

  }

  // Lenient handler: logs errors and warnings and loads the DTD once
  class LenientHandler extends DtdLoadingHandler {

    boolean resolvedXhtml = false;
    /**
     * Cleared after the first DTD load, so every later entity request returns null at once.
     */
    boolean resolving = true;

    LenientHandler(
        EditorSettings editor,
        boolean strict,
        boolean forDom) {
      super(editor, strict, false);
    }

    /**
     * Report a warning
     */
    public void warning(SAXParseException exception) throws SAXException {
      editor.getMessageLog().logWarning(exception.getMessage());
    }

    /**
     * Only logs; unlike the base class it does not set hadError.
     */
    public void error(SAXParseException exception) throws SAXException {
      editor.getMessageLog().logSevere(exception.getMessage());
    }

    public void startDocument() throws SAXException {
    }

    public void startElement(
        String uri,
        String tag,
        String qName,
        Attributes attributes)
        throws SAXException {}

    public void endElement(String uri, String tag, String qName)
        throws SAXException {}

    /**
     * Left empty along with endDocument, so this handler never fails the parse itself.
     */
    public void fatalError(SAXParseException exception) throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    /**
     * Always returns null, leaving the parser to fetch the entity itself. The request only serves
     * to learn the DTD id and load it through loadDtd on the first call.
     */
    public InputSource resolveEntity(String publicId, String systemId) {
      if (!resolving)
        return null;

      InputSource is = null;

      if (!resolvedXhtml
          && (publicId == null
          || !publicId.trim().equalsIgnoreCase(
              "-//W3C//DTD XHTML 1.0 Transitional//EN"))) {
        String url = resolveDtdUrl(systemId);

        if (dtdName == null) {
          dtdName = url;
          dtdSource = publicId;
        }

      } else {
        // Uses a null base, unlike DtdLoadingHandler, so loadDtd reads the bundled file from this
        // class's resource location.
        dtdBaseDir = UrlResolver.resolveResource(getClass(), "", null).toString();
        dtdBaseDir = dtdBaseDir.replace('\\', '/');
        String dtdFile = "xhtml1-transitional.dtd";

        dtdSource = publicId;
        dtdName = dtdFile;
      }

      // When a wrapped document already has a document object, resolving stays true and the same
      // check runs again for later entities.
      if (resolving
          && (!htmlWrapped || editor.getDocumentObject() == null)) {
        loadDtd(dtdSource, dtdName);
        resolving = false;
      }
      return is;
    }
  }
}
