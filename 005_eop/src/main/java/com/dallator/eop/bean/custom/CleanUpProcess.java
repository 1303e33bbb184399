package com.dallator.eop.bean.custom;

import com.wutka.dtd.DTD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Properties;

import com.dallator.tidy.Tidy;

import com.dallator.eop.editor.cleanup.HtmlCleaner;

/**
 * This class implements the {@link com.dallator.eop.editor.cleanup.HtmlCleaner} interface. This class
 * processes the different internal cleanUps.
 */
public class CleanUpProcess implements HtmlCleaner {

  protected Properties customTags;
  protected Tidy tidy = null;

  protected String encoding = null;
  protected DTD dtd;
  protected boolean dropIllegalAttributes;
  protected boolean dropIllegalTags;
  protected boolean hideComments;

  protected Object apiObject;

  /**
   * Constructor
   * @param apiObject Final value of apiObject
   */
  public CleanUpProcess(Object apiObject) {
    // A single Tidy instance is reconfigured on every call, and its settings carry over from one
    // call to the next.
    tidy = new Tidy();
    this.apiObject = apiObject;
  }

  /**
   * Tidies a document
   * @param toTidy the String to tidy
   * @param smartIndent: whether indentation should occur
   * @exception Exception an error occured while  tidying
   * @return String the String representation of the string
   */
  private String tidyDocument(String toTidy, boolean smartIndent) throws Exception {
   // The doctype is read from the input before tidying, because Tidy is set to emit a "loose"
   // doctype and would replace the original one.
   String tdocType = extractDoctype(toTidy);
   String tidied = tidyMarkup(toTidy, smartIndent);
   String returnStr = null;
   //if a doctype was found, put it before the html code
   if ( tdocType != null) {
     // This swaps the original doctype in for the one Tidy wrote. If the tidied text has no
     // doctype, it is returned unchanged.
     returnStr = replaceDoctype(tidied, tdocType);
   } else {
    //if there was no doctype, but Tidy inserted one, strip it from the code
     returnStr = getContentAfterDoctype(tidied);
   }
   return returnStr;
  }

  /**
   * Tidies a document
   * @param toTidy the String to tidy
   * @param smartIndent: whether indentation should occur
   * @exception Exception an error occured while tidying
   * @return String the String representation of the string
   */
  private String tidyMarkup(String toTidy, boolean smartIndent) throws Exception {
   byte buffer[] = null;
   String newText = null;
   String tidied = null;
   // Null or empty input returns null without running Tidy.
   if ( toTidy != null && ( !toTidy.equals("") ) ) {
      buffer = null;
      buffer = toTidy.getBytes("UTF8");
      ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ByteArrayOutputStream berr = new ByteArrayOutputStream();
      // A fresh error buffer is used for each call, so the exception message holds only this
      // parse's output.
      tidy.setErrout(new PrintWriter(berr, true));
      tidy.setShowWarnings(false);
      tidy.setXHTML(true);
      tidy.setSmartIndent(smartIndent);
      if (!smartIndent) {
        // A wrap length of 0 turns off line wrapping. With smartIndent, the wrap length is left as
        // an earlier call set it.
        tidy.setWraplen(0);
      }
      tidy.setAltText("");
      tidy.setDocType("loose");
      // Word 2000 cleanup runs only when the input carries the Office namespace and the JVM runs
      // on Windows. Otherwise it is reset to false, because the instance is reused.
      if ((toTidy.indexOf("urn:schemas-microsoft-com:office:office") != -1) && (System.getProperty( "os.name" ).toLowerCase().indexOf("windows" ) >= 0)) {
        tidy.setWord2000(true);
      } else {
        tidy.setWord2000(false);
      }
      tidy.setDropIllegalAttributes(dropIllegalAttributes);
      tidy.setDropIllegalTags(dropIllegalTags);
      tidy.setDropStyle(false);
      tidy.setHideComments(hideComments);
      tidy.setCharEncoding(3);

      if (customTags != null) {
        // This writes into a copy of the Properties given to setCustomTags, appending
        // new-empty-tags to new-inline-tags.
        Properties tagProps = new Properties();
        tagProps.putAll(customTags);
        tagProps.put("new-inline-tags", customTags.getProperty("new-inline-tags", "") + customTags.getProperty("new-empty-tags", ""));
        tidy.setConfigurationFromProps(tagProps);
      }

      // The DTD is handed to Tidy only when illegal tags or attributes are to be dropped.
      tidy.parse( bin, bout, ( dropIllegalAttributes || dropIllegalTags ) ? dtd : null );
      tidied = bout.toString("UTF8");

      // Any parse error discards the output and throws with Tidy's error text. Warnings are
      // switched off, so they never reach this buffer.
      if (tidy.getParseErrors() > 0) {
        throw new Exception(berr.toString());
      }
   }
   return tidied;
  }

  /**
   * Cleans up html after loading
   * @param toCleanup  the String to clean up
   * @return String the String representation of the string
   * @exception Exception an error occured during cleanUp
   */
  public String cleanUpOnLoad(String toCleanup) throws Exception {
    return tidyDocument( toCleanup,false );
  }

  /**
   * Cleans up string before pasting
   * @param toCleanup  the String to clean up
   * @return String the String representation of the string
   * @exception Exception an error occured during cleanUp
   */
  public String cleanUpClipboard(String toCleanup) throws Exception {
    return tidyDocument( toCleanup,false );
  }

  /**
   * Cleans up html after saving
   * @param toCleanup  the String to clean up
   * @return String the String representation of the string
   * @exception Exception an error occured during cleanUp
   */
  public String cleanUpOnSave(String toCleanup) throws Exception {
    // Only saving uses smart indentation. Loading and pasting keep the layout unwrapped.
    return tidyDocument( toCleanup,true );
  }

  /**
   * Cleans up clipboard content, applying Word 2000 cleanup and dropping styles
   * @param toCleanup the String to clean up
   * @return String the String representation of the string
   * @exception Exception an error occured during cleanUp
   */
  public String cleanUpClipboardWithFilter(String toCleanup) throws Exception {
    // Unlike tidyDocument, this always applies Word 2000 cleanup and drops styles, whatever the
    // OS, and it leaves any doctype as Tidy emits it.
    byte buffer[] = null;
    String newText = null;
    String tidied = null;
    if ( toCleanup != null && ( !toCleanup.equals("") ) ) {
      buffer = null;
      buffer = toCleanup.getBytes("UTF8");
      ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ByteArrayOutputStream berr = new ByteArrayOutputStream();
      tidy.setErrout(new PrintWriter(berr, true));
      tidy.setShowWarnings(false);
      tidy.setXHTML(true);
      tidy.setSmartIndent(false);
      tidy.setWraplen(0);
      tidy.setAltText("");
      tidy.setDocType("loose");
      tidy.setWord2000(true);

      tidy.setDropIllegalAttributes(dropIllegalAttributes);
      tidy.setDropIllegalTags(dropIllegalTags);
      tidy.setDropStyle(true);
      tidy.setHideComments(hideComments);
      tidy.setCharEncoding(3);

      if (customTags != null) {
        Properties tagProps = new Properties();
        tagProps.putAll(customTags);
        tagProps.put("new-inline-tags", customTags.getProperty("new-inline-tags", "") + customTags.getProperty("new-empty-tags", ""));
        tidy.setConfigurationFromProps(tagProps);
      }

      tidy.parse( bin, bout, ( dropIllegalAttributes || dropIllegalTags ) ? dtd : null );
      tidied = bout.toString("UTF8");
      if (tidy.getParseErrors() > 0)
      {
        throw new Exception(berr.toString());
      }
    }
    return tidied;
  }


  /**
   * Accessor for dropIllegalAttributes boolean field
   * @param dropIllegalAttributes: new value of the dropIllegalAttributes field
   */
  public void setDropIllegalAttributes(boolean dropIllegalAttributes) {
    this.dropIllegalAttributes = dropIllegalAttributes;
  }

  /**
   * Accessor for dropIllegalTags boolean field
   * @param dropIllegalTags new value of the dropIllegalTags field
   */
  public void setDropIllegalTags(boolean dropIllegalTags) {
    this.dropIllegalTags = dropIllegalTags;
  }

  /**
   * Accessor for hideComments boolean field
   * @param hideComments new value of the hideComments field
   */
  public void setHideComments(boolean hideComments) {
    this.hideComments = hideComments;
  }

  /**
   * Accessor for the customTags Properties field
   * @param customTags new value of the customTags field
   */
  public void setCustomTags(Properties customTags) {
    this.customTags = customTags;
  }

  /**
   * Accessor for the dtd DTD field
   * @param dtd new value of the dtd field
   */
  public void setDTD(DTD dtd) {
    this.dtd = dtd;
  }

  /**
   * Accessor for the encoding String field
   * @param encoding  new value of the encoding field
   */
  public void setEncoding(String encoding) {
   this.encoding = encoding;
  }

  private String extractDoctype(String toScan) {
    int index = -1;
    String returnStr = null;

    index = toScan.indexOf("<!DOCTYPE");

    if ( index == -1 ) {
    } else {
      index = -1;
      index = toScan.indexOf("<!DOCTYPE");
      // The doctype runs up to and including the first '>' after it. For example, "<!DOCTYPE
      // html><p>" gives "<!DOCTYPE html>".
      returnStr = toScan.substring(index, toScan.indexOf(">", index) + 1 );
   }
    return returnStr;
 }

private String getContentAfterDoctype(String toScan) {
  int index = -1;
  int doctypeindex = -1;
  String returnStr = toScan;
  if ( toScan == null ) return returnStr;
  index = toScan.indexOf("<!DOCTYPE");
  doctypeindex = toScan.indexOf(">", index );
  index = toScan.indexOf("<!DOCTYPE");
  if ( index == -1 ) {
  } else {
    returnStr = toScan.substring(doctypeindex + 1,toScan.length());
  }
  return returnStr;
}

private String replaceDoctype(String toScan, String doctype) {
  int index = -1;
  int doctypeindex = -1;
  String returnStr = toScan;
  index = toScan.indexOf("<!DOCTYPE");
  if ( index == -1 ) {
  } else {
       String beforeDocType = "";
       String afterDocType = "";
       doctypeindex = toScan.indexOf(">", index ) + 1;
       // Any text in front of the doctype is kept in front of the replacement.
       if ( index > 0 ) beforeDocType = toScan.substring( 0, index );
       // When the doctype ends the string, nothing follows the replacement.
       if ( doctypeindex < toScan.length() ) afterDocType = toScan.substring( doctypeindex,toScan.length() );
       returnStr = beforeDocType + doctype+afterDocType;
     }
   return(returnStr);
 }
}
