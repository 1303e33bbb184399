/*
 * Parses a UI configuration document with a validating SAX parser and routes element events by
 * section to listeners. The constructor makes sure the text carries a uiconfig DOCTYPE and
 * prepares a reader; the caller registers the listeners it needs and then calls parse() once. On
 * the root element the icon style is chosen and actions are registered on the EditorActions
 * target. After that, the menubar, toolbar and contextmenu start tags switch the current section,
 * and start and end events go to that section's listener when one is set. endDocument drops the
 * target reference.
 */
package com.dallator.eop.japplet.config;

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

import com.dallator.eop.bean.menu.ContextMenuBuilder;
import com.dallator.eop.editor.util.ImageUtils;
import com.dallator.eop.editor.xml.ConfigException;
import com.dallator.eop.japplet.actions.EditorActions;
import com.dallator.eop.japplet.actions2.ToolbarBuilder;

public class UiConfigParser
  extends DefaultHandler {
//=============================================================================================
// INSTANCE VARIABLES
//=============================================================================================

  protected Reader reader = null;
  protected SAXParser parser = null;
  protected String xmlText = null;
  private ToolbarBuilder menubarListener = null;
  private ToolbarBuilder toolbarListener = null;
  private ToolbarBuilder actionsListener = null;
  private ContextMenuBuilder contextMenuListener = null;
  /**
   * Set by selectSection; the root element sets it to "actions", so it is non-null for every event
   * inside a well-formed document.
   */
  private String currentSection;
  /**
   * Stays classic unless the root's iconstyle attribute is modern.
   */
  private String iconStyle = STYLE_CLASSIC;
  private EditorActions styleTarget=null;

  public static String STYLE_CLASSIC = "classic";
  public static String STYLE_MODERN = "modern";

//=============================================================================================
// CONSTRUCTOR
//=============================================================================================
public UiConfigParser(String xmlText, EditorActions styleTarget) {
    try {
      javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
      // With validation on, error() below turns every DTD violation into an exception that ends
      // parse().
      factory.setValidating((true));
      factory.setNamespaceAware(true);
      parser = factory.newSAXParser();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    String fixedSource = insertDoctype(xmlText);
    this.reader = new StringReader(fixedSource);
    this.styleTarget=styleTarget;
}

  public void setContextMenuListener(ContextMenuBuilder contextMenuListener) {
    this.contextMenuListener = contextMenuListener;
  }

  public void setMenubarListener(ToolbarBuilder menubarListener) {
    this.menubarListener = menubarListener;
  }

  public void setToolbarListener(ToolbarBuilder toolbarListener) {
    this.toolbarListener = toolbarListener;
  }

  public void setActionsListener(ToolbarBuilder actionsListener) {
    this.actionsListener = actionsListener;
  }

//=============================================================================================
// UTILITY METHODS
//=============================================================================================

  private String insertDoctype(String s) {
    // Unlike the combined parser, any existing DOCTYPE before the root is removed and replaced.
    // "<?xml version=\"1.0\"?><!DOCTYPE x><uiconfig>" becomes "<?xml version=\"1.0\"?><!DOCTYPE
    // uiconfig SYSTEM \"uiconfig.dtd\"><uiconfig>".
    int start = s.indexOf("<uiconfig");
    if (start == -1) return s;
    String theRest = s.substring(start);
    String beforeStart = s.substring(0, start);
    // Everything from the old DOCTYPE up to the root is dropped, including any comments in
    // between.
    start = beforeStart.indexOf("<!DOCTYPE");
    if (start != -1) beforeStart = beforeStart.substring(0, start);
    StringBuffer buf = new StringBuffer();
    buf.append(beforeStart);
    buf.append("<!DOCTYPE uiconfig SYSTEM \"uiconfig.dtd\">");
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
    throw exception;
  }

  public void fatalError(SAXParseException exception) throws SAXException {
    System.out.println("ERROR");
    throw exception;
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // Actions are registered with the chosen style before any child element is routed; only
    // "modern", in any case, selects the modern style.
    if (qName.trim().equalsIgnoreCase("uiconfig")) {
      if (null != attributes.getValue("iconstyle") && attributes.getValue("iconstyle").equalsIgnoreCase("modern"))
        iconStyle = STYLE_MODERN;
      styleTarget.registerActions(iconStyle);
    }
    // The section is switched before dispatch, so a section's own opening element already reaches
    // that section's listener.
    selectSection(qName);
    if (currentSection.equals("actions") && actionsListener != null) {
      actionsListener.startElement(uri, localName, qName, attributes);
    } else if (currentSection.equals("menubar") && menubarListener != null) {
      menubarListener.startElement(uri, localName, qName, attributes);
    } else if (currentSection.equals("toolbar") && toolbarListener != null) {
      toolbarListener.startElement(uri, localName, qName, attributes);
    } else if (currentSection.equals("contextmenu") && contextMenuListener != null) {
      contextMenuListener.startElement(uri, localName, qName, attributes);
    }
  }

  /**
   * End tags never change the section, so the closing tag of a section, such as the one that makes
   * a toolbar handler build, still goes to that section's listener.
   */
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (currentSection.equals("actions") && actionsListener != null) {
      actionsListener.endElement(uri, localName, qName);
    } else if (currentSection.equals("menubar") && menubarListener != null) {
      menubarListener.endElement(uri, localName, qName);
    } else if (currentSection.equals("toolbar") && toolbarListener != null) {
      toolbarListener.endElement(uri, localName, qName);
    } else if (currentSection.equals("contextmenu") && contextMenuListener != null) {
      contextMenuListener.endElement(uri, localName, qName);
    }
  }

  /**
   * Names are compared exactly, so only lowercase section tags switch the section; other elements
   * keep the current one.
   */
  private void selectSection(String qName) {
    if (qName.equals("uiconfig")) {
      currentSection = "actions";
    } else if (qName.equals("menubar")) {
      currentSection = "menubar";
    } else if (qName.equals("toolbar")) {
      currentSection = "toolbar";
    } else if (qName.equals("contextmenu")) {
      currentSection = "contextmenu";
    }
  }

  /**
   * Text content is discarded, so listeners receive only element and attribute data.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {

  }

//=============================================================================================
// OTHER ENTRY POINTS
//=============================================================================================

  public void parse() throws ConfigException, SAXException, IOException {

    InputSource src = new InputSource(this.reader);
    // The empty system id makes the DOCTYPE reference reach resolveEntity as the bare name
    // uiconfig.dtd.
    src.setSystemId("");
    parser.parse(src, this);
  }

  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
    try {
      // Only uiconfig.dtd is served, from this class's package; a read failure is swallowed and
      // falls through to the empty source.
      if (systemId.endsWith("uiconfig.dtd")) {
        InputSource is = new InputSource(ImageUtils.readResource(getClass().getResource("uiconfig.dtd"), true));

        is.setSystemId("");
        return is;
      }
    } catch (Exception ex) {}
    return new InputSource(new StringReader("")); // any other entity resolves to empty content
  }

  /**
   * releases style target reference
   */
  public void endDocument() throws SAXException {
    // After this, the parser no longer holds the target it registered actions on.
    styleTarget=null;
  }


}
