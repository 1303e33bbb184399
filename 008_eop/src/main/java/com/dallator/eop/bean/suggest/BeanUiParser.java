/*
 * Parses a bean UI XML string with a validating SAX parser and forwards element events to two
 * section handlers. Events under an actions element go to an ActionBuilder, and those under a
 * contextmenu element go to a MenuParser. The DTD text is read from beanui.dtd beside the class
 * and spliced into the document ahead of the actions element, so the parser finds it inline;
 * external entities are switched off where the parser supports it. Handlers must be set before
 * parse runs, because the callbacks read them, and a section without a handler is ignored.
 */
package com.dallator.eop.bean.suggest;

import com.dallator.eop.editor.errors.EditorException;
import com.dallator.eop.editor.util.StreamUtil;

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

public class BeanUiParser extends DefaultHandler {

    protected Reader reader;
    protected SAXParser parser;
    protected String systemId;
    private ActionBuilder actionsHandler = null;
    private MenuParser menuHandler = null;
    /**
     * Name of the last section element opened. It is set only on start tags and never cleared, so
     * elements after a section closes still go to that section's handler until another section
     * starts.
     */
    private String currentSection;
    String dtdText = null;
    
    public BeanUiParser(String xmlFile){
        try {
            if (dtdText == null) {
                // Resolves the URL of this class's package directory, with backslashes turned into
                // slashes; beanui.dtd is read from there.
                String annotatedPath = getClass().getResource("").toString().replace('\\','/');
                dtdText = StreamUtil.readText(null, annotatedPath+"beanui.dtd");
            }
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // (forced) validate
            factory.setValidating(true);
            factory.setNamespaceAware(true);
            // Features that the parser rejects are skipped, and it keeps its defaults for them.
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // parser does not support these features
            }
            parser   = factory.newSAXParser();
        } catch (Exception e){
            // Any setup failure, including a failed DTD read, is rethrown unchecked with the
            // original exception as its cause.
            throw new IllegalStateException("Unable to initialise the bean UI parser", e);
        }
        xmlFile = injectDtd(xmlFile);
        reader = new StringReader(xmlFile);
    }

    public void setMenuHandler(MenuParser menuHandler){
        this.menuHandler = menuHandler;
    }

    public void setActionsHandler(ActionBuilder actionsHandler){
        this.actionsHandler = actionsHandler;
    }

    private String injectDtd(String xmlFile) {
        // Example: "<?xml version="1.0"?><actions>..." becomes the prolog, then the DTD text, then
        // "<actions>...". A text with no "<actions" is returned unchanged.
        int pos = xmlFile.indexOf("<actions");
        if (pos == -1){ return xmlFile; }
        String sndPart = xmlFile.substring(pos);
        String firstPart = xmlFile.substring(0,pos);
        StringBuffer newFile = new StringBuffer(firstPart);
        newFile.append(dtdText);
        newFile.append(sndPart);
        return newFile.toString();
    }


    public void warning(SAXParseException e) throws SAXException {
        System.out.println("warning : "+e.getMessage());
    }

    public void error(SAXParseException e)throws SAXException  {
        // Validation errors abort the parse, unlike warnings, which are only printed.
        throw e;
    }

    public void fatalError(SAXParseException e)throws SAXException  {
        System.out.println("ERROR");
        throw e;
    }

    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes atts)
    throws SAXException
    {
        // The section is tracked before dispatch so that the actions or contextmenu start tag
        // itself reaches its own handler.
        trackSection (qName);
        if (currentSection.equals("actions") && actionsHandler != null) {
            try {
                // Handler exceptions are printed and swallowed so that one bad element does not
                // stop the rest of the file.
                actionsHandler.startElement(namespaceURI, localName, qName, atts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (currentSection.equals("contextmenu") && menuHandler != null) {
            try {
                menuHandler.startElement(namespaceURI, localName, qName, atts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void endElement(String namespaceURI,
                           String localName,
                           String qName)
    throws SAXException
    {
        if (currentSection.equals("actions") && actionsHandler != null) {
            try {
                actionsHandler.endElement(namespaceURI, localName, qName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (currentSection.equals("contextmenu") && menuHandler != null) {
            try {
                menuHandler.endElement(namespaceURI, localName, qName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void trackSection(String qName) {
        if (qName.equals("actions")){
            currentSection = "actions";
        } else if (qName.equals("contextmenu")) {
            currentSection = "contextmenu";
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
    }

    public void parse()throws EditorException,
                                  SAXException,
                                  IOException
    {
        // The reader is a StringReader over the prepared text and is consumed by this call.
        parser.parse(new InputSource(reader), this);
    }
}
