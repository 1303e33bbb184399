/*
 * Parses a uiconfig document with a validating SAX parser and passes each element to the handler
 * registered for its section: actions, menubar, toolbar or contextmenu. The constructor adds a
 * DOCTYPE pointing at the bundled DTD, the setters attach handlers, and parse() runs everything.
 * Handlers must be set before parse(), since a section with no handler has its events dropped. The
 * opening uiconfig tag picks the icon style and calls host.registerActions before that tag or any
 * child element is passed on.
 */
package com.dallator.eop.japplet.config;

import com.dallator.eop.bean.action.MenuBuilder;
import com.dallator.eop.editor.errors.EditorException;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.japplet.actions.MenuXmlHandler;
import com.dallator.eop.japplet.constants.EditorController;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class UiConfigParser extends DefaultHandler {

  protected Reader reader;
  protected SAXParser parser;
  protected String xml;
  private MenuXmlHandler menubarHandler = null;
  private MenuXmlHandler toolbarHandler = null;
  private MenuXmlHandler actionsHandler = null;
  private MenuBuilder contextMenuHandler = null;
  private String section;
  private String iconStyle = classicStyle;
  private EditorController host = null;

  public static String classicStyle = "classic";
  public static String modernStyle = "modern";  
  
  public UiConfigParser(String xmlText, EditorController host) {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(true);
      factory.setNamespaceAware(true);
      parser = factory.newSAXParser();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    String withDoctype = addDoctype(xmlText);
    reader = new StringReader(withDoctype);
    // The reader is used up by the first parse and host is cleared at endDocument, so each
    // instance serves one parse.
    this.host = host;
  }
  
  public void setContextMenuHandler(MenuBuilder builder) {
    contextMenuHandler = builder;
  }
  
  public void setMenubarHandler(MenuXmlHandler handler) {
    menubarHandler = handler;
  }
  
  public void setToolbarHandler(MenuXmlHandler handler) {
    toolbarHandler = handler;
  }
  
  public void setActionsHandler(MenuXmlHandler handler) {
    actionsHandler = handler;
  }
  
  // Replaces any DOCTYPE before <uiconfig with one pointing at the bundled DTD
  private String addDoctype(String text) {
    // Any existing DOCTYPE is cut off together with everything after it in the prefix, then
    // replaced: "<!DOCTYPE x SYSTEM "a.dtd"><uiconfig>" becomes "<!DOCTYPE uiconfig SYSTEM
    // "uiconfig.dtd"><uiconfig>".
    int startIndex = text.indexOf("<uiconfig");
    if (startIndex == -1) {
      return text;
    }
    String combinedXml = text.substring(startIndex);
    String prefix = text.substring(0, startIndex);
    int doctypeIndex = prefix.indexOf("<!DOCTYPE");
    if (doctypeIndex != -1) {
      prefix = prefix.substring(0, doctypeIndex);
    }
    StringBuffer buffer = new StringBuffer();
    buffer.append(prefix);
    buffer.append("<!DOCTYPE uiconfig SYSTEM \"uiconfig.dtd\">");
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

  public void startElement(String nameSpaceURI, String localName,
                           String rawName, Attributes attributes) throws
      SAXException {
    if (rawName.trim().equalsIgnoreCase("uiconfig")) {
      // classic stays the default unless "modern" is requested
      if (attributes.getValue("iconstyle") != null 
        && attributes.getValue("iconstyle").equalsIgnoreCase("modern")) {
        iconStyle = modernStyle;
      }
      // Runs on each uiconfig start tag, before that tag is passed to the actions handler.
      host.registerActions(iconStyle);      
    }
    // The section changes only on the four section tags, so other elements go to the handler of
    // the most recent one; the uiconfig root itself counts as actions.
    setSection(rawName);
    if (section.equals("actions") && actionsHandler != null) {
      actionsHandler.startElement(nameSpaceURI, localName, rawName, attributes);
    } else if (section.equals("menubar") && menubarHandler != null) {
      menubarHandler.startElement(nameSpaceURI, localName, rawName, attributes);
    } else if (section.equals("toolbar") && toolbarHandler != null) {
      toolbarHandler.startElement(nameSpaceURI, localName, rawName, attributes);
    } else if (section.equals("contextmenu") && contextMenuHandler != null) {
      contextMenuHandler.openElement(nameSpaceURI, localName, rawName, attributes);
    }
  }

  public void endElement(String nameSpaceUri, String localName, String rawName) throws
      SAXException {
    // The section is not reset when a section closes, so a closing tag is routed to whichever
    // section was last opened.
    if (section.equals("actions") && actionsHandler != null) {
      actionsHandler.endElement(nameSpaceUri, localName, rawName);
    } else if (section.equals("menubar") && menubarHandler != null) {
      menubarHandler.endElement(nameSpaceUri, localName, rawName);
    } else if (section.equals("toolbar") && toolbarHandler != null) {
      toolbarHandler.endElement(nameSpaceUri, localName, rawName);
    } else if (section.equals("contextmenu") && contextMenuHandler != null) {
      contextMenuHandler.closeElement(nameSpaceUri, localName, rawName);
    }

  }
    
  private void setSection(String rawName) {
    // Names are matched exactly and with case, while the uiconfig check in startElement ignores
    // case and surrounding whitespace.
    if (rawName.equals("uiconfig")) {
      section = "actions";
    } else if (rawName.equals("menubar")) {
      section = "menubar";
    } else if (rawName.equals("toolbar")) {
      section = "toolbar";
    } else if (rawName.equals("contextmenu")) {
      section = "contextmenu";
    }
  }

  /**
   * Text content is ignored; handlers receive only start and end events.
   */
  public void characters(char[] chars, int offset, int length) throws
      SAXException {
  }

  public void parse() throws EditorException, SAXException, IOException {
    InputSource is = new InputSource(reader);
    is.setSystemId("");
    parser.parse(is, this);
  }


  /**
   * Loads the uiconfig DTD from the classpath; any other entity resolves
   * to an empty document so nothing external is read.
   *
   * @param publicID String
   * @param systemID String
   * @return InputSource
   * @throws SAXException
   */
  public InputSource resolveEntity(String publicID, String systemID) throws
      SAXException {
    try {
      if (systemID.endsWith("uiconfig.dtd")) {
        // Only the uiconfig DTD is served, from this class's package; any other entity becomes an
        // empty document.
        InputSource is = new InputSource(ImageUtil.openStreamQuietly(getClass().getResource("uiconfig.dtd"), true));
        is.setSystemId("");
        return is;
      }
    }
    catch (Exception ex) {
      // fall through to the empty document
    }
    return new InputSource(new StringReader(""));
  }

  public void endDocument() throws SAXException {
    host = null;
  }  
}
