/*
 * Splits a combined configuration document into its config and uiconfig sections. The constructor
 * builds a validating SAX parser and a reader over the source with a DOCTYPE added. parse() runs
 * the parser with this object as the handler, and endElement copies the raw text of each section
 * out of the original source string into a two-slot array. The sections are cut out by text search
 * rather than rebuilt from events, so their markup comes back exactly as written, and a slot whose
 * section never closes keeps its initial value.
 */
package com.dallator.eop.japplet.config;

import com.dallator.eop.editor.errors.EditorException;
import com.dallator.eop.editor.util.ImageUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class CombinedConfigParser extends DefaultHandler {

  protected Reader reader;
  protected SAXParser parser;
  protected String combinedXml;
  private String source, configXml, uiConfigXml;
  /**
   * Slot 0 receives the config section and slot 1 the uiconfig section; parse() returns this same
   * array.
   */
  private String[] configParts = new String[] {"", ""};

  public CombinedConfigParser(String source) {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Validation uses the DTD named by the inserted DOCTYPE; errors during setup are only
      // printed, so parser stays unset.
      factory.setValidating(true);
      factory.setNamespaceAware(true);
      parser = factory.newSAXParser();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    this.source = source;
    String sourceXml = source;
    String withDoctype = addDoctype(sourceXml);
    reader = new StringReader(withDoctype);
  }

  // Inserts a DOCTYPE pointing at the bundled DTD before <combinedconfig>
  private String addDoctype(String text) {
    // Without a <combinedconfig> tag, or when a DOCTYPE already precedes it, the text is returned
    // unchanged; otherwise "<?xml version='1.0'?><combinedconfig>" becomes "<?xml
    // version='1.0'?><!DOCTYPE combinedconfig SYSTEM "configcombined.dtd"><combinedconfig>".
    int startIndex = text.indexOf("<combinedconfig>");
    if (startIndex == -1) {
      return text;
    }
    String combinedXml = text.substring(startIndex);
    String prefix = text.substring(0, startIndex);
    if (prefix.indexOf("<!DOCTYPE") != -1) {
      return text;
    }
    String docType= ">";
    StringBuffer buffer = new StringBuffer(prefix);
    buffer.append("<!DOCTYPE combinedconfig SYSTEM \"configcombined.dtd\"");
    buffer.append(docType);
    buffer.append(combinedXml);
    return buffer.toString();
  }

  public void warning(SAXParseException ex) throws SAXException {
    System.out.println("warning : " + ex.getMessage());
  }

  public void error(SAXParseException ex) throws SAXException {
    throw ex;
  }

  public void fatalError(SAXParseException ex) throws SAXException {
    System.out.println("ERROR");
    throw ex;
  }

  // Cuts the raw <config> and <uiconfig> sections out of the source text
  public void endElement(String nameSpaceURI, String localName,
                         String rawName) throws SAXException {
    if (rawName.equals("config")) {
      int start = source.indexOf("<config>");
      // Uses the first occurrence of each tag, and the end index points just past the closing tag:
      // for "<config>a</config>" the closing tag starts at 9, plus its 9 characters gives 18, the
      // full length.
      int end = source.indexOf("</config>") + new String("</config>").length();
      configXml = source.substring(start, end);
      configParts[0] = configXml;
    }
    else if (rawName.equals("uiconfig")) {
      // Matches "<uiconfig" without the closing bracket, so a start tag that carries attributes is
      // found too.
      int start = source.indexOf("<uiconfig");
      int end = source.indexOf("</uiconfig>") +
          new String("</uiconfig>").length();
      uiConfigXml = source.substring(start, end);
      configParts[1] = uiConfigXml;
    }
  }

  public String[] parse() throws EditorException, SAXException, IOException {
    InputSource is = new InputSource(reader);
    // An empty system id; DTD lookups are answered by resolveEntity instead.
    is.setSystemId("");
    parser.parse(is, this);
    return configParts;
  }

  /**
   * Loads the config, uiconfig and combined DTDs from the classpath; any
   * other entity resolves to an empty document so nothing external is read.
   *
   * @param publicID String
   * @param systemID String
   * @return InputSource
   * @throws SAXException
   */
  public InputSource resolveEntity(String publicID, String systemID) throws
      SAXException {
    try {
      // A name ending in config.dtd also matches uiconfig.dtd, so that case is excluded here and
      // handled by the next branch.
      if (systemID.endsWith("config.dtd") &&
          !systemID.endsWith("uiconfig.dtd")) {
        InputSource is = new InputSource(ImageUtil.openStreamQuietly(getClass().
            getResource("/com/dallator/eop/bean/parser/config.dtd"), true));
        is.setSystemId("");
        return is;
      }
      else if (systemID.endsWith("uiconfig.dtd")) {
        InputSource is = new InputSource(ImageUtil.openStreamQuietly(getClass().
            getResource("uiconfig.dtd"), true));
        is.setSystemId("");
        return is;
      }
      else if (systemID.endsWith("configcombined.dtd")) {
        InputSource is = new InputSource(ImageUtil.openStreamQuietly(getClass().
            getResource("configcombined.dtd"), true));
        is.setSystemId("");
        return is;
      }
    }
    catch (Exception ex) {
      // fall through to the empty document
    }
    return new InputSource(new StringReader(""));
  }
}
