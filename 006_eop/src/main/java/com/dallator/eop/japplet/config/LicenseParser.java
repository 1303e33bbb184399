/*
 * Reads XML responses from the licensing service using a non-validating SAX parser whose external
 * entity and external DTD loading are switched off. parseLicenseResponse copies the text of four
 * named elements into a fresh array. parseErrorMessage maps recognised status codes in the text to
 * localised messages and, when no code supplies a message, rebuilds the activationkey element as
 * text instead. Each call parses with a new inner handler that writes into the shared results
 * field, which the method then returns, so calls on one instance must not overlap.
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

//=============================================================================================
// FIELDS
//=============================================================================================


  private SAXParser parser;
  private SAXParserFactory factory;
  private String serialNumber;
  private String signature;
  private String activationId;
  private String[] results;

  /**
   * These codes are compared, ignoring case, against the trimmed text chunks that
   * ErrorMessageHandler receives.
   */
  public static String NO_LICENSE = "NOLIC";
  public static String NO_SEAT_LICENSE = "NOSEATLIC";
  public static String NO_MORE_SEATS = "NOMORESEATS";
  public static String LOCK_PERIOD = "LOCKPERIOD";
  public static String INT_SERVER = "INTSERVER";
  public static String NEW_SEAT_ACTIVATION = "NEWSEATACT";
  public static String SAME_SEAT_ACTIVATION = "SAMESEATACT";
  public static String SEAT_FREED = "SEATFREED";
  public static String SIGNATURE_INVALID = "SIGNINV";


  public LicenseParser() {
    try {
      factory = javax.xml.parsers.SAXParserFactory.newInstance();
      factory.setValidating(false);
      factory.setNamespaceAware(false);
      // Features are set on the factory before newSAXParser, so the parser created next is built
      // with them.
      disableExternalEntities(factory);
      parser = factory.newSAXParser();
    } catch (Exception ex) {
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
        // Each feature is tried separately, so one a parser implementation does not recognise does
        // not stop the others from being set.
        factory.setFeature(features[i], false);
      } catch (Exception ex) {}
    }
  }

  public String[] parseLicenseResponse(String response) throws Exception {
    Reader reader = new StringReader(response);
    // Slot 0 receives licenseserialno, 1 activationsignature, 2 activationid and 3 userhash; any
    // element missing from the response leaves its slot null.
    results = new String[4];
    parser.parse(new InputSource(reader), new ActivationHandler());
    reader.close();
    return results;
  }

  public String[] parseErrorMessage(String response, LangBase langBase) throws Exception {
    Reader reader = new StringReader(response);
    // Reset before parsing; ErrorMessageHandler.endDocument replaces it with a two-element [code,
    // message] array.
    results = null;
    parser.parse(new InputSource(reader), new ErrorMessageHandler(langBase));
    reader.close();
    return results;
  }

//=============================================================================================
// SAX LISTNER CLASS
//=============================================================================================

  class ErrorMessageHandler
      extends DefaultHandler {

//=============================================================================================
// INSTANCE VARS
//=============================================================================================
    private boolean inActivationKey = false;
    private String message;
    private String errorCode;
    StringBuffer xmlBuffer = new StringBuffer();
    Attributes attributes;
    private String nodeDeletionBefore;
    private LangBase langBase;


    ErrorMessageHandler(LangBase langBase) {
      this.langBase = langBase;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {

      // Each chunk delivered by the parser is trimmed and matched on its own, so a status code is
      // recognised only when it arrives as one whole chunk.
      String value = String.valueOf(ch, start, length).trim();
      // Text inside the activation key is appended trimmed, so whitespace between child elements
      // adds nothing to the rebuilt markup.
      if (inActivationKey) {
        xmlBuffer.append(value);
      }
      // Each match overwrites errorCode and message, so the last recognised code in the document
      // decides the result.
      if (value.equalsIgnoreCase(SIGNATURE_INVALID)) {
        errorCode = value;
        message = new StringBuffer().append(langBase.getString("ERROR_SEAT_MSG")).append("\n").append(langBase.getString("CNT_MSG")).toString();
      } else if (value.equalsIgnoreCase(NO_LICENSE)) {
        errorCode = value;
        message = new StringBuffer().append(langBase.getString("ERROR_SEAT_MSG")).append("\n").append(langBase.getString("NOLIC_MSG")).append("\n").
                                     append(langBase.getString("CNT_MSG")).toString();
      } else if (value.equalsIgnoreCase(NO_SEAT_LICENSE)) {
        errorCode = value;
        message = new StringBuffer().append(langBase.getString("ERROR_SEAT_MSG")).append("\n").append(langBase.getString("NOSEATLIC_MSG")).append("\n").
                                     append(langBase.getString("CNT_MSG")).toString();
      } else if (value.equalsIgnoreCase(NO_MORE_SEATS)) {
        errorCode = value;
        message = new StringBuffer().append(langBase.getString("ERROR_SEAT_MSG")).append("\n").append(langBase.getString("NOMORESEATS_MSG")).toString();
      } else if (value.equalsIgnoreCase(LOCK_PERIOD)) {
        // nodeDeletionBefore comes from the messagecode element's attribute read in startElement.
        // If that was not seen first, StringBuffer appends the text "null".
        errorCode=value;
        message=new StringBuffer().append(langBase.getString("ERROR_SEAT_MSG")).append("\n").
            append(langBase.getString("LOCKPERIOD_MSG")).append(" ").
            append(nodeDeletionBefore).toString();
      } else if (value.equalsIgnoreCase(INT_SERVER)) {
        errorCode = value;
        message = new StringBuffer().append(langBase.getString("ERROR_SEAT_MSG")).append("\n").append(langBase.getString("INTSERVER_MSG")).append("\n").
                                     append(langBase.getString("CNT_MSG")).toString();
      } else if (value.equalsIgnoreCase(NEW_SEAT_ACTIVATION)) {
        // This code and the one below set only errorCode and leave message null, so endDocument
        // falls back to the rebuilt activation key text.
        errorCode = value;
      } else if (value.equalsIgnoreCase(SAME_SEAT_ACTIVATION)) {
        errorCode = value;
      } else if (value.equalsIgnoreCase(SEAT_FREED)) {
        errorCode = value;
        message = langBase.getString("SEATFREED_MSG");
      }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
      attributes = null;
      if (inActivationKey) {
        // Every closing tag inside the key is written, including the activationkey close itself,
        // before the capture mode is left.
        xmlBuffer.append("</").append(qName).append(">\n");
        if (qName.equalsIgnoreCase("activationkey")) {
          inActivationKey = false;
        }
      }
    }

    public void error(SAXParseException exception) throws SAXException {
      throw exception;
    }

    public void fatalError(SAXParseException exception) throws SAXException {
      throw exception;
    }


    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // The key is captured only while no message is set, so an earlier status code that produced
      // a message suppresses it.
      if (qName.equalsIgnoreCase("activationkey") && message == null) { //see if we have an error message...we shouldn't
        inActivationKey = true;
        // Attributes are not copied. A key with one child "serial" holding ABC is rebuilt as
        // "<activationkey>\n  <serial>ABC</serial>\n</activationkey>\n".
        xmlBuffer.append("<").append(qName).append(">\n");
        return;
      }

      if (qName.equalsIgnoreCase("messagecode")){
        // getValue returns null when the attribute is absent, which then flows into the LOCKPERIOD
        // message.
        nodeDeletionBefore=attributes.getValue("nodeletionbefore");
      }
      if (inActivationKey) {
        xmlBuffer.append("  <").append(qName).append(">");
      }
    }

    public void endDocument() throws SAXException {

      // With no message-producing code seen, the message is the rebuilt key; that is "" when the
      // response had no activationkey.
      if (message == null) {
        message = xmlBuffer.toString();
      }
      results = new String[2];
      results[0] = errorCode;
      results[1] = message;
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      super.ignorableWhitespace(ch, start, length);
    }

  }

  /**
   * Each start tag of a known element sets its flag and the matching end tag clears it, so
   * characters only fills a slot while inside that element. Each characters call overwrites the
   * slot, so if an element's text arrives in several chunks only the last trimmed chunk is kept.
   */
  class ActivationHandler
      extends DefaultHandler {

//=============================================================================================
// INSTANCE VARS
//=============================================================================================

    boolean inLicenseSerial = false;
    boolean inSignature = false;
    boolean inActivationId = false;
    boolean inUserHash = false;
    StringBuffer buffer = new StringBuffer();


    public void characters(char[] ch, int start, int length) throws SAXException {
      String value = String.valueOf(ch, start, length).trim();
      if (inLicenseSerial) {
        results[0] = value;
      } else if (inSignature) {
        results[1] = value;
      } else if (inActivationId) {
        results[2] = value;
      } else if (inUserHash) {
        results[3] = value;
      }
    }

    public void error(SAXParseException exception) throws SAXException {
      throw exception;
    }

    public void fatalError(SAXParseException exception) throws SAXException {
      throw exception;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Element names are trimmed and compared ignoring case, so LicenseSerialNo and
      // licenseserialno are treated alike.
      if (qName.trim().equalsIgnoreCase("licenseserialno")) {
        inLicenseSerial = true;
      } else if (qName.trim().equalsIgnoreCase("activationsignature")) {
        inSignature = true;
      } else if (qName.trim().equalsIgnoreCase("activationid")) {
        inActivationId = true;
      } else if (qName.trim().equalsIgnoreCase("userhash")) {
        inUserHash = true;
      }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
      if (qName.trim().equalsIgnoreCase("licenseserialno")) {
        inLicenseSerial = false;
      } else if (qName.trim().equalsIgnoreCase("activationsignature")) {
        inSignature = false;
      } else if (qName.trim().equalsIgnoreCase("activationid")) {
        inActivationId = false;
      }  else if (qName.trim().equalsIgnoreCase("userhash")) {
        inUserHash = false;
      }
    }

    public void endDocument() throws SAXException {

   }

  }

}
