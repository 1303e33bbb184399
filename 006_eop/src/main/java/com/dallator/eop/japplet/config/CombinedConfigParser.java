/*
 * Splits a combined configuration document into its config and uiconfig sections. It runs a
 * validating SAX parse over the text and, each time a section's end tag is reported, cuts that
 * section's raw text out of the original string. The constructor builds the parser and prepares a
 * reader over the text, adding a combinedconfig DOCTYPE when none precedes the root. parse() then
 * consumes that reader once. resolveEntity serves the DTD names from classpath resources, and the
 * result is a two-element array: config text at index 0, uiconfig text at index 1.
 */
package com.dallator.eop.japplet.config;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.dallator.eop.editor.util.ImageUtils;
import com.dallator.eop.editor.xml.ConfigException;

public class CombinedConfigParser
  extends DefaultHandler {
//=============================================================================================
// INSTANCE VARIABLES
//=============================================================================================

  protected Reader reader = null;
  protected SAXParser parser = null;
  protected String result = null;
  /**
   * Holds the caller's text unchanged, so section substrings are cut from it rather than from the
   * DOCTYPE-prefixed copy the parser reads.
   */
  private String originalXml;
  private String configSection;
  private String uiConfigSection;
  /**
   * Starts as two empty strings, so a section that never closes comes back as "" rather than null.
   */
  private String sections[] = new String[]{"", ""};
//=============================================================================================
// CONSTRUCTOR
//=============================================================================================
  public CombinedConfigParser(String xmlText) {
    try {
      javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
      // Validation checks the document against the DTD supplied by resolveEntity, and error()
      // below turns every validity error into a thrown exception.
      factory.setValidating((true));
      factory.setNamespaceAware(true);
      parser = factory.newSAXParser();
    } catch (Exception ex) {
      // On failure only the stack trace is printed and parser keeps its null initial value, which
      // parse() dereferences.
      ex.printStackTrace();
    }
    originalXml = xmlText;
    // The DOCTYPE is added only to the copy the parser reads, which is what makes the validating
    // parser load a DTD for the root element.
    String fixedSource = wrapWithDoctype(xmlText);
    this.reader = new StringReader(fixedSource);
  }

//=============================================================================================
// UTILITY METHODS
//=============================================================================================

  private String wrapWithDoctype(String s) {
    // The exact string "<combinedconfig>" is searched, so a root tag carrying attributes is not
    // found and the text passes through unchanged. For "<?xml version=\"1.0\"?><combinedconfig>…"
    // the prolog is kept and the DOCTYPE is inserted between it and the root.
    int start = s.indexOf("<combinedconfig>");
    if (start == -1) return s;
    String theRest = s.substring(start);
    String beforeStart = s.substring(0, start);
    // A DOCTYPE already before the root is left as it is rather than doubled.
    if (beforeStart.indexOf("<!DOCTYPE") != -1) return s;
    String endstring = ">";
    StringBuffer buf = new StringBuffer(beforeStart);
    buf.append("<!DOCTYPE combinedconfig SYSTEM \"configcombined.dtd\"");
    buf.append(endstring);
    buf.append(theRest);
    return buf.toString();
  }

//=============================================================================================
// CALLBACK METHOD DECLARATIONS
//=============================================================================================

  public void warning(SAXParseException exception) throws SAXException {
    System.out.println("warning : " + exception.getMessage());
  }

  public void error(SAXParseException exception) throws SAXException {
    // Rethrowing makes any validity error abort parse() instead of being reported and skipped.
    throw exception;
  }

  public void fatalError(SAXParseException exception) throws SAXException {
    System.out.println("ERROR");
    throw exception;
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (qName.equals("config")) {
         // Uses the first occurrence in the original text, and adds the closing tag's length so
         // the slice includes it. For "<config>a</config>": start 0, the close tag is at 9, end is
         // 9+9=18, and the slice is the whole string.
         int start = originalXml.indexOf("<config>");
         int end = originalXml.indexOf("</config>")+
                 new String("</config>").length();
         configSection = originalXml.substring(start,end);
         sections[0] = configSection;
    } else if (qName.equals("uiconfig")) {
        // The open tag is searched without ">", so it matches even when uiconfig carries
        // attributes.
        int start = originalXml.indexOf("<uiconfig");
        int end = originalXml.indexOf("</uiconfig>")+
                new String("</uiconfig>").length();
         uiConfigSection = originalXml.substring(start,end);
        sections[1] = uiConfigSection;
    }
  }

  //=============================================================================================
// OTHER ENTRY POINTS
//=============================================================================================

  public String[] parse() throws ConfigException, SAXException, IOException {
    // The empty system id means DTD references reach resolveEntity as the bare names from the
    // DOCTYPE. The reader is consumed here, so an instance parses once.
    InputSource is = new InputSource(this.reader);
    is.setSystemId("");
    parser.parse(is, this);
    return sections;
  }

  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
    // Any exception while loading a resource is swallowed, so a missing DTD also falls through to
    // the empty source at the end.
    try {
      // The second test is needed because "uiconfig.dtd" also ends with "config.dtd". config.dtd
      // is loaded by absolute classpath path, while the other two are looked up relative to this
      // class's package.
      if (systemId.endsWith("config.dtd") && !systemId.endsWith("uiconfig.dtd")) {
        InputSource is = new InputSource(ImageUtils.readResource(getClass().getResource("/com/dallator/eop/bean/parser/config.dtd"), true));
        is.setSystemId("");
        return is;
      } else if (systemId.endsWith("uiconfig.dtd")) {
        InputSource is = new InputSource(ImageUtils.readResource(getClass().getResource("uiconfig.dtd"), true));

        is.setSystemId("");
        return is;
      } else if (systemId.endsWith("configcombined.dtd")) {
        InputSource is = new InputSource(ImageUtils.readResource(getClass().getResource("configcombined.dtd"), true));

        is.setSystemId("");
        return is;
      }
    } catch (Exception ex) {

    }
    return new InputSource(new StringReader("")); // any other entity resolves to empty content
  }
}
