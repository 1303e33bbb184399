/*
 * Reads two kinds of XML response with a non-validating SAX parser that has external entities and
 * external DTD loading switched off. parseActivation fills a four-slot array with the text of the
 * licenseserialno, activationsignature, activationid and userhash elements. parseMessages yields a
 * code and a message: a known status code in the text picks a localized message, and otherwise the
 * message is the activationkey element written back out as text. Both inner handlers write to the
 * shared result field, and each call resets it before parsing, so one instance can run only one
 * parse at a time.
 */
package com.dallator.eop.japplet.config;

import com.dallator.eop.editor.util.LangBase;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class LicenseParser {

  private SAXParser parser;
  private SAXParserFactory parserFactory;
  private String serial, signature, activationId;
  private String[] result;

  /**
   * Status codes that MessageHandler compares, ignoring case, with trimmed character data; they
   * are public static but not final.
   */
  public static String noLicenseCode = "NOLIC";
  public static String noSeatLicenseCode = "NOSEATLIC";
  public static String noMoreSeatsCode = "NOMORESEATS";
  public static String lockPeriodCode = "LOCKPERIOD";
  public static String intServerCode = "INTSERVER";
  public static String newSeatActCode = "NEWSEATACT";
  public static String sameSeatActCode = "SAMESEATACT";
  public static String seatFreedCode = "SEATFREED";
  public static String signatureInvalidCode = "SIGNINV";


  public LicenseParser() {
    try {
      parserFactory = SAXParserFactory.newInstance();
      parserFactory.setValidating(false);
      parserFactory.setNamespaceAware(false);
      // Each feature is set on its own, and one the factory rejects is skipped, so it keeps its
      // default.
      disableExternalEntities(parserFactory);
      parser = parserFactory.newSAXParser();
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * keeps server responses from pulling in external entities or DTDs
   */
  private static void disableExternalEntities(SAXParserFactory factory) {
    String[] features = {"http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities",
        "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
    for (int i = 0; i < features.length; i++) {
      try {
        factory.setFeature(features[i], false);
      } catch (Exception ex) {}
    }
  }
  
  public String[] parseActivation(String xml) throws Exception {
    Reader reader = new StringReader(xml);
    // Slots: 0 serial number, 1 signature, 2 activation id, 3 user hash; any slot whose element is
    // absent stays null.
    result = new String[4];
    parser.parse(new InputSource(reader), new ActivationHandler());
    reader.close();
    return result;
  }
  
  public String[] parseMessages(String xml, LangBase strings) throws Exception {
    Reader reader = new StringReader(xml);
    // Cleared so nothing from an earlier call remains; MessageHandler.endDocument stores a fresh
    // array of {code, message}.
    result = null;
    parser.parse(new InputSource(reader), new MessageHandler(strings));
    reader.close();
    return result;
  }
  
  class MessageHandler extends DefaultHandler {
    private boolean inActivationKey = false;
    private String message, errorCode;
    /**
     * Collects the activationkey subtree as indented text.
     */
    StringBuffer keyXml = new StringBuffer();
    Attributes attributes;
    private String noDeletionBefore;
    private LangBase strings;

    MessageHandler(LangBase strings) {
      this.strings = strings;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
      // Every text chunk is trimmed and checked against the codes, including chunks inside the
      // activation key.
      String code = String.valueOf(ch, start, length).trim();
      if (inActivationKey) {
        keyXml.append(code);
      }
      if (code.equalsIgnoreCase(signatureInvalidCode)) {
        errorCode = code;
        // Each error message starts with ERROR_SEAT_MSG; CNT_MSG is appended for the signature,
        // no-license, no-seat and internal-server codes.
        message = strings.getString("ERROR_SEAT_MSG") + "\n" + strings.getString("CNT_MSG");
      }
      else if (code.equalsIgnoreCase(noLicenseCode)) {
        errorCode = code;
        message = strings.getString("ERROR_SEAT_MSG") + "\n" + strings.getString("NOLIC_MSG") 
                 + "\n" + strings.getString("CNT_MSG");
      }
      else if (code.equalsIgnoreCase(noSeatLicenseCode)) {
        errorCode = code;
        message = strings.getString("ERROR_SEAT_MSG") + "\n" + strings.getString("NOSEATLIC_MSG") 
                 + "\n" + strings.getString("CNT_MSG");
      }
      else if (code.equalsIgnoreCase(noMoreSeatsCode)) {
        errorCode = code;
        message = strings.getString("ERROR_SEAT_MSG") + "\n" + strings.getString("NOMORESEATS_MSG");
      }
      else if (code.equalsIgnoreCase(lockPeriodCode)) {
        errorCode = code;
        message = strings.getString("ERROR_SEAT_MSG") + "\n" 
                  + strings.getString("LOCKPERIOD_MSG") + " " + noDeletionBefore;
      }
      else if (code.equalsIgnoreCase(intServerCode)) {
        errorCode = code;
        message = strings.getString("ERROR_SEAT_MSG") + "\n" + strings.getString("INTSERVER_MSG")
                 + "\n" + strings.getString("CNT_MSG");
      }
      else if (code.equalsIgnoreCase(newSeatActCode)) {
        // Success codes set only errorCode; message stays null, so endDocument falls back to the
        // collected key text.
        errorCode = code;
      }
      else if (code.equalsIgnoreCase(sameSeatActCode)) {
        errorCode = code;
      }      
      else if (code.equalsIgnoreCase(seatFreedCode)) {
        errorCode = code;
        message = strings.getString("SEATFREED_MSG");
      }        
    }
    public void endElement(String uri, String localName, String qName) throws SAXException {
      attributes = null;
      // Closing tags are written only while inside the key; </activationkey> is written and then
      // ends collection.
      if (inActivationKey) {
        keyXml.append("</").append(qName).append(">\n"); 
        if (qName.equalsIgnoreCase("activationkey")) {
          inActivationKey = false;
        }
      }
    }
    public void error(SAXParseException ex) throws SAXException {
      throw ex;
    }

    public void fatalError(SAXParseException ex) throws SAXException {
      throw ex;
    }

    // external entities are never fetched
    public InputSource resolveEntity(String publicId, String systemId) {
      return new InputSource(new StringReader(""));
    }

    public void startElement(String nameSpaceURI, String localName,
                             String rawName, Attributes attributes) throws
                             SAXException {
      // Key collection starts only if no message is set yet, so an error code seen earlier stops
      // the key from being captured.
      if (rawName.equalsIgnoreCase("activationkey") && message == null) {
        inActivationKey = true;
        keyXml.append("<").append(rawName).append(">\n"); 
        return;
      }
      else if (rawName.equalsIgnoreCase("messagecode")) {
        noDeletionBefore = attributes.getValue("nodeletionbefore"); 
      }
      if (inActivationKey) {
        // Child start tags get two spaces of indentation: <activationkey><a>x</a></activationkey>
        // yields "<activationkey>\n  <a>x</a>\n</activationkey>\n".
        keyXml.append("  <").append(rawName).append(">");
      }
    }

    public void endDocument() throws SAXException {
      // With no error or seat-freed message, the message is the collected key text, which is empty
      // if no key was seen.
      if (message == null) {
        message = keyXml.toString();
      }
      result = new String[2];
      result[0] = errorCode;
      result[1] = message;
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws
        SAXException {
      super.ignorableWhitespace(ch, start, length);
    }
  }
  
  class ActivationHandler extends DefaultHandler {
    
    boolean inSerialNo = false;
    boolean inSignature = false;
    boolean inActivationId = false;
    boolean inUserHash = false;
    
    StringBuffer buffer = new StringBuffer();
  
    public void error(SAXParseException ex) throws SAXException {
      throw ex;
    }

    public void fatalError(SAXParseException ex) throws SAXException {
      throw ex;
    }

    // external entities are never fetched
    public InputSource resolveEntity(String publicId, String systemId) {
      return new InputSource(new StringReader(""));
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
      String code = String.valueOf(ch, start, length).trim();
      // Each open-element flag sends the trimmed text to its slot; a later chunk for the same
      // element overwrites the slot rather than adding to it.
      if (inSerialNo) {
        result[0] = code; 
      }
      else if (inSignature) {
        result[1] = code;
      }
      else if (inActivationId) {
        result[2] = code;
      }
      else if (inUserHash) {
        result[3] = code;
      }
    }

    public void endDocument() throws SAXException {
    }

    public void startElement(String nameSpaceURI, String localName,
                             String rawName, Attributes attributes) throws
                             SAXException {
      // Names are trimmed and compared ignoring case; any other element leaves the flags
      // unchanged.
      if (rawName.trim().equalsIgnoreCase("licenseserialno")) {
        inSerialNo = true;
      }
      else if (rawName.trim().equalsIgnoreCase("activationsignature")) {
        inSignature = true;
      }
      else if (rawName.trim().equalsIgnoreCase("activationid")) {
        inActivationId = true;
      }  
      else if (rawName.trim().equalsIgnoreCase("userhash")) {
        inUserHash = true;
      }
    }

    public void endElement(String n, String ln, String qn) throws SAXException {
      if (qn.trim().equalsIgnoreCase("licenseserialno")) {
        inSerialNo = false;
      }
      else if (qn.trim().equalsIgnoreCase("activationsignature")) {
        inSignature = false;
      }
      else if (qn.trim().equalsIgnoreCase("activationid")) {
        inActivationId = false;
      }  
      else if (qn.trim().equalsIgnoreCase("userhash")) {
        inUserHash = false;
      }
    }
  }
  
}
