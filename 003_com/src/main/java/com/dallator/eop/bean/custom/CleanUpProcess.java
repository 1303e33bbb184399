package com.dallator.eop.bean.custom;

import com.dallator.tidy.Tidy;
import com.dallator.eop.editor.cleanup.HtmlCleaner;
import com.wutka.dtd.DTD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * This class cleans up HTML code with Tidy. The clean up can be applied
 * at 4 different points:<br>
 * - Document load<br>
 * - Clipboard<br>
 * - Document save<br>
 * - Clipboard with filter<br>
 */
public class CleanUpProcess implements HtmlCleaner {

  /**
   * The properties that are used by Tidy to perform custom cleanup
   */
  protected Properties customTags;

  /**
   * The HTML clean up object
   */
  protected Tidy tidy = null;

  /**
   * This indicates whether to indent the code
   */
  protected boolean smartIndent = true;

  /**
   * The API object
   */
   protected Object apiObject;

   protected DTD dtd;

  /**
   * Constructs the Tidy object.
   * @param obj The API object
   */
  public CleanUpProcess(Object obj) {
    // One Tidy instance serves every call, and each tidyDocument call sets all of its options
    // again, so settings from an earlier call never carry over.
    tidy = new Tidy();
    apiObject = obj;
  }

  /**
   * The method that performs the cleanup and keeps the original doctype.
   * @param page The code that needs to be cleaned up
   * @param indent A boolean that indicates whether to indent the code
   * @return The cleaned up code
   */
  private String cleanUpPreservingDoctype(String page, boolean indent) throws Exception {
    String result;

    // The doctype is read from the input before tidying because Tidy is told to write a loose
    // doctype. Afterwards the input's own doctype replaces Tidy's, or Tidy's is removed when the
    // input had none.
    String doctype = extractDoctype(page);
    result = tidyDocument(page, indent, false); // Tidy it up
    if (result == null) {
      return null;
    }
    if (doctype != null) {
      result = replaceDoctype(result, doctype);
    } else {
      result = stripDoctype(result);
    }
    return result;
  }

  private String tidyDocument(String page, boolean indent, boolean applyWordFilter) throws Exception {
    byte[] inBuffer = null;
    String result = null;
    byte[] outBuffer = null;
    // Null or empty input yields null
    if (page != null && !page.equals("")) {
      // The input is encoded as UTF-8 and the output is decoded as UTF-8 below, so both sides of
      // the byte buffers must use the same charset.
      byte[] buffer = page.getBytes("UTF8");
      inBuffer = buffer;

      ByteArrayInputStream inByteArray = new ByteArrayInputStream(inBuffer);
      ByteArrayOutputStream outByteArray = new ByteArrayOutputStream();

      ByteArrayOutputStream errOutByteArray = new ByteArrayOutputStream();
      // The PrintWriter flushes automatically, and the buffer collects Tidy's messages so they can
      // become the exception text if parsing reports errors.
      tidy.setErrout(new PrintWriter(errOutByteArray, true));
      tidy.setShowWarnings(false);
      tidy.setXHTML(true);
      tidy.setSmartIndent(indent);
      tidy.setWraplen(0);
      tidy.setAltText("");
      tidy.setDocType("loose");

      // The && binds tighter than the ||, so applyWordFilter alone turns on Word 2000 mode.
      // Without it, both a Windows OS and the Office namespace marker in the page are required.
      boolean wordInput = applyWordFilter || (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0)
        && (page.indexOf("urn:schemas-microsoft-com:office:office") >= 0);

      tidy.setWord2000(wordInput);
      tidy.setDropIllegalAttributes(dropIllegalAttributes);
      tidy.setDropIllegalTags(dropIllegalTags);
      tidy.setDropStyle(applyWordFilter);
      tidy.setHideComments(hideComments);
      tidy.setCharEncoding(3);

      if (customTags != null) {
        // The empty-tag list is appended to the inline-tag list in a copy of the caller's
        // Properties object before Tidy reads it.
        Properties props = new Properties(customTags);
        props.putAll(customTags);
        String inlineTags = customTags.getProperty("new-inline-tags");
        String emptyTags = customTags.getProperty("new-empty-tags");
        if (emptyTags != null) {
          props.put("new-inline-tags", inlineTags == null ? emptyTags : inlineTags + emptyTags);
        }
        tidy.setConfigurationFromProps(props);
      }
      // The DTD is passed only when illegal attributes or tags are to be dropped. Otherwise Tidy
      // gets null.
      tidy.parse(inByteArray, outByteArray, dropIllegalAttributes || dropIllegalTags ? dtd : null);

      outBuffer = outByteArray.toByteArray();
      result = new String(outBuffer, "UTF8");
      // When there are parse errors, the decoded output is discarded and the exception message is
      // the collected error text.
      if (tidy.getParseErrors() > 0) {
        throw new Exception(errOutByteArray.toString());
      }
    }
    return result;
  }

  /**
   * Cleans up a document when it is loaded.
   * @param page The document that needs to be cleaned up
   * @return The document after clean up
   */
  public String cleanUpOnLoad(String page) throws Exception {
   // Load and clipboard cleanup never indent. Only save honours smartIndent.
   return cleanUpPreservingDoctype(page, false);
  }

  /**
   * Cleans up clipboard content.
   * @param page The document that needs to be cleaned up
   * @return The document after clean up
   */
  public String cleanUpClipboard(String page) throws Exception {
    return cleanUpPreservingDoctype(page, false);
  }

  /**
   * Cleans up a document when it is saved, indenting it if smart indent is on.
   * @param page The document that needs to be cleaned up
   * @return The document after clean up
   */
  public String cleanUpOnSave(String page) throws Exception {
    return cleanUpPreservingDoctype(page, smartIndent);
  }

  /**
   * Cleans up clipboard content with the Word filter and style dropping enabled.
   * @param page The document that needs to be cleaned up
   * @return The document after clean up
   */
  public String cleanUpClipboardWithFilter(String page) throws Exception {
    // This path does not restore the input's doctype, and it forces Word 2000 mode and style
    // dropping on.
    return tidyDocument(page, false, true);
  }

  /**
   * Toggle indentation
   * @param val boolean value
   */
  public void setSmartIndent(boolean val) {
    smartIndent = val;
  }

  protected boolean dropIllegalAttributes;
  protected boolean dropIllegalTags;
  protected boolean hideComments;
  protected String encoding = null;

  public void setDropIllegalAttributes(boolean drop) {
    dropIllegalAttributes = drop;
  }

  public void setDropIllegalTags(boolean drop) {
    dropIllegalTags = drop;
  }

  public void setHideComments(boolean hide) {
    hideComments = hide;
  }


  public void setCustomTags(Properties customTagProps) {
    customTags = customTagProps;
  }

  public void setDTD(DTD theDTD) {
    dtd = theDTD;
  }

  public void setEncoding(String theEncoding) {
    encoding = theEncoding;
  }

  /**
   * Returns the text from the first "<!DOCTYPE" up to and including the next ">", or null if there
   * is none.
   */
  private String extractDoctype(String value) {
    if (value.indexOf("<!DOCTYPE") == -1) {
      return null;
    }
    int start = value.indexOf("<!DOCTYPE");
    int end = value.indexOf(">", start);
    end++;
    return value.substring(start, end);
  }

  /**
   * Returns everything after the closing ">" of the first doctype, or the text unchanged when it
   * has no doctype.
   */
  private String stripDoctype(String value) {
    if (value.indexOf("<!DOCTYPE") == -1) {
      return value;
    }
    int start = value.indexOf("<!DOCTYPE");
    start = value.indexOf(">", start);
    start++;
    return value.substring(start, value.length());
  }

  /**
   * Only the first doctype is replaced. For example, "A<!DOCTYPE x>B" with newType "<!DOCTYPE y>"
   * gives "A<!DOCTYPE y>B". Content without a doctype is returned unchanged and newType is
   * dropped.
   */
  private String replaceDoctype(String content, String newType) {
    if (content.indexOf("<!DOCTYPE") == -1) {
      return content;
    }
    else {
      int start = content.indexOf("<!DOCTYPE");
      int end = content.indexOf(">", start);
      end++;
      String before = "";
      if (start > 0) {
        before = content.substring(0, start);
      }
      String after = "";
      if (end < content.length()) {
        after = content.substring(end, content.length());
      }
      return before+newType+after;
    }
  }

}
