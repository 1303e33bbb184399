/*
 * Reads a small XML-like markup text into a License, using HtmlTokenizer tokens. parse sends each
 * tag to handleTag, which keeps a stack of open element ids and sets state to the innermost one.
 * It sends each text token to handleText, which passes it to the License setter chosen by state.
 * Unknown tag names other than "?" or "?xml", mismatched close tags, disallowed empty tags, and
 * content after the outermost element closes all throw ParseException. The decoding key is only
 * passed to the License constructor.
 */
package com.dallator.eop.editor.html;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Stack;

public class Element {

  protected Reader reader;
  protected HtmlTokenizer scanner;

  protected Tag tag = null;
  protected Stack tagStack = new Stack();
  /**
   * Starts at ROOT, not NO_TAG, so whitespace and processing instructions before the first element
   * pass. It becomes NO_TAG once the outermost element closes, and after that any tag or non-blank
   * text throws.
   */
  protected int state = 0;

  /**
   * Maps the exact string from tag.getName() to an element id. It is static and filled once, and
   * all instances share it.
   */
  protected static Hashtable tagIds = new Hashtable();

  protected License license;

  /**
   * NO_TAG and ROOT are only parser states; they have no entry in tagIds.
   */
  public final static int NO_TAG = -1;
  public final static int ROOT = 0;
  public final static int LICENSE_INFO = 1;
  public final static int PRODUCT = 2;
  public final static int TYPE_OF_LICENSE = 3;
  public final static int NR_OF_USERS = 4;
  public final static int LICENSED_FOR = 5;
  public final static int LICENSED_HOST = 6;
  public final static int HOST_NAME = 7;
  public final static int EXPIRATION_DATE = 8;
  public final static int LICENSE_KEY = 9;
  public final static int LICENSE_ID = 10;
  public final static int NO_LABEL = 11;
  public final static int SERIAL_NUMBER = 12;
  public final static int CONDITIONS = 13;
  public final static int CONDITION = 14;
  public final static int BUNDLED_WITH = 15;
  public final static int MAINTENANCE_EXPIRATION_DATE = 16;
  public final static int VERSION = 17;
  public final static int PUBLIC_KEY = 18;
  public final static int SERVLET_URL = 19;
  public final static int NO_EVAL_WATERMARK = 20;

  static {
    tagIds.put(new String("licenseinfo"), new Integer(LICENSE_INFO));
    tagIds.put(new String("product"), new Integer(PRODUCT));
    tagIds.put(new String("typeoflicense"), new Integer(TYPE_OF_LICENSE));
    tagIds.put(new String("nrofusers"), new Integer(NR_OF_USERS));
    tagIds.put(new String("licensedfor"), new Integer(LICENSED_FOR));
    tagIds.put(new String("bundledwith"), new Integer(BUNDLED_WITH));
    tagIds.put(new String("licensedhost"), new Integer(LICENSED_HOST));
    tagIds.put(new String("hostname"), new Integer(HOST_NAME));
    tagIds.put(new String("expirationdate"), new Integer(EXPIRATION_DATE));
    tagIds.put(new String("licensekey"), new Integer(LICENSE_KEY));
    tagIds.put(new String("licenseid"), new Integer(LICENSE_ID));
    tagIds.put(new String("nolabel"), new Integer(NO_LABEL));
    tagIds.put(new String("serialnumber"), new Integer(SERIAL_NUMBER));
    tagIds.put(new String("conditions"), new Integer(CONDITIONS));
    tagIds.put(new String("condition"), new Integer(CONDITION));
    tagIds.put(new String("maintenanceexpirationdate"), new Integer(MAINTENANCE_EXPIRATION_DATE));
    tagIds.put(new String("version"), new Integer(VERSION));
    tagIds.put(new String("publickey"), new Integer(PUBLIC_KEY));
    tagIds.put(new String("servleturl"), new Integer(SERVLET_URL));
    tagIds.put(new String("noevalwatermark"), new Integer(NO_EVAL_WATERMARK));
  }

  String validatingError = "validating error";
  String unknownTagMessage = "unknown tag";

  public Element(String aString, String decodingKey) throws Exception {

    reader = new StringReader(aString);
    scanner = new HtmlTokenizer(reader, false);

    license = new License(decodingKey);
  }

  /**
   * Fills and returns the License created in the constructor. Reaching the end of input with
   * elements still open does not throw.
   */
  public License parse() throws ParseException, IOException {
    Integer id = null;
    String tagName;

    // token codes: -1 end of input, -3 tag, -2 text
    while (scanner.next() != -1) {
      int type = scanner.getTokenType();

      if (type == -3) {
        // This check comes before the name lookup, so even "?xml" after the outermost element
        // closes is rejected.
        if (state == NO_TAG) {
          throw new ParseException(unknownTagMessage);
        }
        tag = new Tag();
        HtmlTokenizer.parseInto(scanner.getBuffer(), tag);
        tagName = tag.getName();
        id = (Integer) tagIds.get(tagName);
        if (id != null) {
          handleTag(id);
        }
        else {
          // Processing-instruction tags such as "?xml" are accepted and do nothing.
          if (!tagName.equals("?") && !tagName.equals("?xml")) {
            throw new ParseException(unknownTagMessage);
          }
        }
      }

      else if (type == -2) {
        String t = scanner.getBuffer().toString();
        if (state == NO_TAG) {
          if (!t.trim().equals("")) {
            throw new ParseException(unknownTagMessage);
          }
        }
        // Only "&amp;" is decoded; every other entity reaches the License unchanged.
        handleText(replaceAll(t, "&amp;", "&"));
      }
    }
    return license;
  }

  /**
   * An end tag must match the popped id, and state then returns to the parent's id or to NO_TAG. A
   * start tag pushes its id and becomes state. Example
   * "<licenseinfo><product>X</product></licenseinfo>": push 1, push 2 (state 2), "X" goes to
   * setProduct, pop 2 (state 1), pop 1 (state NO_TAG). Only nolabel and noevalwatermark may be
   * self-closing, and each switches a License flag off; any other empty element throws.
   */
  void handleTag(Integer id) throws ParseException {
    if (tag.isEnd()) {
      if (tagStack.isEmpty()) {
        throw new ParseException(validatingError);
      }
      if (((Integer) tagStack.pop()).intValue() != id.intValue()) {
        throw new ParseException(validatingError);
      }
      if (!tagStack.isEmpty()) {
        state = ((Integer) tagStack.peek()).intValue();
      }
      else {
        state = NO_TAG;
      }
    }
    else if (!tag.isEmptyElement()) {
      state = id.intValue();
      tagStack.push(id);
    }
    else if (tag.isEmptyElement()) {
      if (id.intValue() == NO_LABEL) {
        license.setLabelEnabled(false);
      }
      else if (id.intValue() == NO_EVAL_WATERMARK) {
        license.setWatermarkEnabled(false);
      }
      else {
        throw new ParseException(validatingError);
      }
    }
  }

  /**
   * Container elements licenseinfo, licensedhost and conditions may hold only whitespace. Each
   * leaf element's text is passed untrimmed to the setter chosen below, for example nrofusers text
   * to setCompany and version text to setLicensee; licensedfor and bundledwith both call
   * setDomain. Text in any other state is ignored.
   */
  void handleText(String text) throws ParseException {
    switch (state) {
      case LICENSE_INFO:
      case LICENSED_HOST:
      case CONDITIONS: {
        if (!text.trim().equals("")) {
          throw new ParseException(validatingError);
        }
        break;
      }
      case PRODUCT:
        license.setProduct(text);
        break;
      case TYPE_OF_LICENSE:
        license.setType(text);
        break;
      case NR_OF_USERS:
        license.setCompany(text);
        break;
      case LICENSED_FOR:
        license.setDomain(text);
        break;
      case HOST_NAME:
        license.addHost(text);
        break;
      case EXPIRATION_DATE:
        license.setExpiryDate(text);
        break;
      case LICENSE_KEY:
        license.setSalt(text);
        break;
      case LICENSE_ID:
        license.setChecksum(text);
        break;
      case SERIAL_NUMBER:
        license.setSerial(text);
        break;
      case CONDITION:
        license.addFeature(text);
        break;
      case BUNDLED_WITH:
        license.setDomain(text);
        break;
      case MAINTENANCE_EXPIRATION_DATE:
        license.setSeats(text);
        break;
      case VERSION:
        license.setLicensee(text);
        break;
      case PUBLIC_KEY:
        license.setOemKey(text);
        break;
      case SERVLET_URL:
        license.setCheckUrlPath(text);
        break;
      default: {

      }
    }
  }

  /**
   * Each round searches again from the start of the rewritten string, so newString must not
   * contain oldString or the loop never ends. Example: "a&amp;b" becomes "a&b" after one round, 4
   * characters shorter.
   */
  private String replaceAll(String mainString, String oldString, String newString) {
    int checkLength = oldString.length();
    int pos = 0;

    // An empty string is returned unchanged without searching.
    if (!mainString.equals("")) {
      pos = mainString.indexOf(oldString);
      while (pos != -1) {
        mainString = mainString.substring(0, pos) + newString + mainString.substring(pos + checkLength);
        pos = mainString.indexOf(oldString);
      }
    }
    return mainString;
  }

}
