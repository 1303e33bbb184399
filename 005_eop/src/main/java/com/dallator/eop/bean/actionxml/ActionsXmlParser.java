/*
 * Parses an actions XML string with a validating, namespace-aware SAX parser and routes each
 * element event to one of two optional handlers. The constructor loads the DTD text, builds the
 * parser and splices the DTD into the document ahead of the root element. The handlers are then
 * set, and parse runs once over the prepared reader. An element named actions or contextmenu
 * switches the current section, and each later start and end event goes to the handler tied to
 * that section until the next switch.
 */
package com.dallator.eop.bean.actionxml;

import com.dallator.eop.editor.css.EditorException;
import com.dallator.eop.editor.util.ContentUtilities;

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

public class ActionsXmlParser extends DefaultHandler {
    protected Reader reader;

    protected SAXParser parser;

    protected String source;
    
    private ActionsBinder actionHandler = null;
    
    private MenuTreeBuilder menuHandler = null;
    
    /**
     * Holds the last section name seen, "actions" or "contextmenu". Nested elements leave it
     * unchanged, so they reach the same handler as their section element.
     */
    private String currentSection;
    
    String actionsDtd = null;

    public ActionsXmlParser(String xml) {
        try {
            if (actionsDtd == null) {
                // getResource("") yields the URL of this class's package directory, so beanui.dtd
                // is read from the same package. Backslashes become forward slashes before the
                // file name is appended.
                String base = this.getClass().getResource("").toString().replace('\\', '/');
                actionsDtd = ContentUtilities.readContent(null, 
                    base + "beanui.dtd");
            }
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Validation is on, so any mismatch with the injected DTD reaches error() below and
            // stops parsing.
            spf.setValidating(true);
            spf.setNamespaceAware(true);
            // The DTD is injected inline, so external entities are not needed.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Parser with specified options can be built from a factory.
            parser = spf.newSAXParser();
        } catch (Exception e) {
            // Any setup failure, including a missing DTD resource or an unsupported feature, is
            // rethrown unchecked with the cause kept.
            throw new IllegalStateException("Cannot set up the actions XML parser", e);
        }
        // Setup succeeded, so the reader is prepared.
        String temp = injectDtd(xml);
        reader = new StringReader(temp);
    }

    public void setMenuHandler(MenuTreeBuilder handler) {
        menuHandler = handler;
    }
    
    public void setActionHandler(ActionsBinder handler) {
        actionHandler = handler;
    }
 
    /**
     * Inserts the DTD text just before the first "<actions" occurrence, so any XML declaration
     * stays ahead of it. For "<?xml version='1.0'?><actions>..." the result is the declaration,
     * then the DTD, then "<actions>...". Input without "<actions" is returned unchanged and parses
     * without the DTD.
     */
    private String injectDtd(String xml) {
        int pos = xml.indexOf("<actions");
        if (pos == -1) {
            return xml;
        }
        String tail = xml.substring(pos);
        String head = xml.substring(0, pos);
        StringBuffer buffer = new StringBuffer(head);
        buffer.append(actionsDtd);
        buffer.append(tail);
        return buffer.toString();
    }
    
    public void warning(SAXParseException exception) throws SAXException {
        System.out.println("warning : " + exception.getMessage());
    }

    /**
     * Validity errors are rethrown, so parsing stops at the first one. Warnings, by contrast, are
     * only printed.
     */
    public void error(SAXParseException exception) throws SAXException {
        throw exception;
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        System.out.println("ERROR");
        throw exception;
    }

    public void startElement(String nsURI, String localName, String rawName,
        Attributes attributes) throws SAXException {
        // The section is updated before dispatch, so the actions or contextmenu element itself is
        // delivered to its own handler.
        setCurrentSection(rawName);
        if (currentSection.equals("actions")) {
            if (actionHandler != null) {
                try {
                    // Handler exceptions are printed and swallowed, so one bad element does not
                    // stop the rest of the document from being parsed.
                    actionHandler.startElement(nsURI, localName, rawName, attributes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (currentSection.equals("contextmenu")) {
            if (menuHandler != null) {
                try {
                    menuHandler.startElement(nsURI, localName, rawName, attributes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void characters(char[] data, int offset, int len)
        throws SAXException {
        // Character data is ignored.
    }

    public void endElement(String namespaceURI, String localName, String rawName)
        throws SAXException {
        // No section change happens here. After a section ends, events keep going to its handler
        // until another section element starts.
        if (currentSection.equals("actions")) {
            if (actionHandler != null) {
                try {
                    actionHandler.endElement(namespaceURI, localName, rawName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (currentSection.equals("contextmenu")) {
            if (menuHandler != null) {
                try {
                    menuHandler.endElement(namespaceURI, localName, rawName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setCurrentSection(String rawName) {
        if (rawName.equals("actions")) {
            currentSection = "actions";
        } else if (rawName.equals("contextmenu")) {
            currentSection = "contextmenu";
        }
    }    
    
    /**
     * The reader is built once in the constructor, so parse consumes it. The handlers must be set
     * before this call to receive events.
     */
    public void parse() throws EditorException, SAXException, IOException {
        parser.parse(new InputSource(reader), this);
    }

}
