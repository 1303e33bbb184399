/*
 * Runs HTML clean-up for loading, saving and clipboard pastes, and holds the options that steer
 * it. Each entry point fixes Office markup on Windows, then either hands the text to a local
 * processor or posts it to a remote service: isEnabled picks the local processor unless a service
 * path is set without a processor class. The local processor is created lazily from the configured
 * class name or the default CleanUpProcess, then cached, and it gets the current flags, custom
 * tags and DTD on every use. Failures other than a missing class queue the core's ONCLEANUPERROR
 * event and are rethrown.
 */
package com.dallator.eop.bean.action;

import com.dallator.eop.bean.custom.CleanUpProcess;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.html.HtmlWriter;
import com.dallator.eop.editor.settings.EditorOptions;
import com.dallator.eop.editor.settings.FontSetting;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.UrlResolver;
import com.wutka.dtd.DTD;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class HtmlCleaner implements EditorOptions {
  /**
   * Option flags shared by the local and remote paths. getCleanUpProcess copies
   * dropIllegalAttributes, dropIllegalTags and hideComments onto the processor on every call, and
   * cleanUpRemote sends the two drop flags as form fields.
   */
  boolean dropIllegalAttributes = true, dropIllegalTags = true,
      keepWhitespace = false, hideComments = false,
      autoCleanOnSave = false, autoCleanOnLoad = false;

  /**
   * The value "off" blocks clean-up in the matching direction. cleanUp reads loadMode on every
   * call, for saves as well, so it must be set before the first call.
   */
  String saveMode, loadMode;

  WordHtmlCleaner officeXmlFixer;

  /**
   * Platform encoding, sent to the remote service when getAppTitle gives no value.
   */
  String defaultEncoding;

  private String cleanUpClassName = null;

  private String servicePath = null;

  private EditorSettings beanContext = null;

  /**
   * Cached processor, built on first need and kept until setCleanUpClassName clears it.
   */
  CleanUpProcess cleanUpProcess = null;

  public HtmlCleaner(EditorSettings beanContext) {

    this.beanContext = beanContext;
    officeXmlFixer = new WordHtmlCleaner();
    defaultEncoding = System.getProperty("file.encoding");

  }

  public void setCleanUpClassName(String className) {
    cleanUpClassName = className;
    // Dropping the cached processor makes the next getCleanUpProcess build one from the new class
    // name.
    cleanUpProcess = null;
  }

  /**
   * Returns the cached processor or builds it, then reapplies the current settings, so option
   * changes take effect without a rebuild.
   */
  com.dallator.eop.editor.cleanup.HtmlCleaner getCleanUpProcess() throws Exception {

    Properties customTagNames = new Properties();

    Hashtable attributeMap = beanContext.getCore().getCustomTagMap();
    
    if (attributeMap != null) {

      String blockTags = new String();
      String bt_de_license = new String();
      String it = new String();
      
      // Each custom tag goes into one comma-separated list according to its font setting: bold
      // keys to new-empty-tags, italic keys to new-blocklevel-tags, and all other keys to
      // new-inline-tags. Example: b1 bold and x plain give new-empty-tags "b1," and
      // new-inline-tags "x,", in Hashtable enumeration order.
      Enumeration customTags = attributeMap.keys();

      while (customTags.hasMoreElements()) {
        String key = (String) customTags.nextElement();
        FontSetting fontSetting = (FontSetting) attributeMap.get(key);

        if (fontSetting.isBold()) {
          bt_de_license = bt_de_license + key + ",";
        } else if (fontSetting.isItalic()) {
          it = it + key + ",";
        } else {
          blockTags = blockTags + key + ",";
        }
      }

      customTagNames.put("new-inline-tags", blockTags);
      customTagNames.put("new-blocklevel-tags", it);
      customTagNames.put("new-empty-tags", bt_de_license);
    }

    // A named class other than the default CleanUpProcess is built through its constructor taking
    // a single Object, which receives the dialog owner.
    if (cleanUpProcess == null
        && cleanUpClassName != null
        && !cleanUpClassName
            .equals("com.dallator.eop.bean.custom.CleanUpProcess")) {
      try {

        Class[] parameterTypes = { Object.class };
        Object parent = beanContext.getDialogOwner();
        Object arguments[] = { parent };

        ImageUtil.openStreamQuietly(
            getClass().getResource("config.dtd"), false);
        
        // On failure the field stays null, the exception is thrown, and the next call tries the
        // class again.
        cleanUpProcess = (CleanUpProcess) Class.forName(this.cleanUpClassName)
            .getConstructor(parameterTypes).newInstance(arguments);

      } catch (Exception ex) {
        ex.printStackTrace();
        throw ex;
      }
    } else if (cleanUpProcess == null) {
      try {

        CleanUpProcess cleanUpProcess = new CleanUpProcess(beanContext.getDialogOwner());
        cleanUpProcess.setSmartIndent(beanContext.getContext().isSmartIndent());
        this.cleanUpProcess = cleanUpProcess;

      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    if (cleanUpProcess != null) {
      cleanUpProcess.setCustomTags(customTagNames);
      cleanUpProcess.setDropIllegalAttributes(this.dropIllegalAttributes);
      cleanUpProcess.setDropIllegalTags(this.dropIllegalTags);
      cleanUpProcess.setHideComments(this.hideComments);
      cleanUpProcess.setDTD((DTD) beanContext.getCore().getDocumentObject());

      // The value from getAppTitle becomes the processor's output encoding only when it is
      // non-empty; otherwise the processor keeps its own.
      String encoding = beanContext.getAppTitle();
      if (null != encoding && 0 < encoding.length()) {
        cleanUpProcess.setEncoding(encoding);
      }
      return cleanUpProcess;
    }

    return cleanUpProcess;

  }

  public boolean isEnabled() {
    boolean enabled = true;

    // Local clean-up is the default; only a non-empty service path with no class name switches
    // callers to cleanUpRemote. Example: servicePath "clean" with a null class gives false, while
    // an empty servicePath gives true whatever the class.
    if (servicePath != null && servicePath.length() > 0) {
      if (cleanUpClassName == null || cleanUpClassName.length() == 0)
        enabled = false;
    }

    return enabled;
  }

  public void setServicePath(String servicePath) {
    this.servicePath = servicePath;
  }

  /**
   * Returns the service path, which cleanUpRemote resolves against the URL from getName.
   */
  public String getLocale() {
    return servicePath;
  }

  public void setLoadMode(String mode) {
    loadMode = mode;
  }

  /** A text that still fails after clean-up is loaded unchecked. */
  boolean lenient = false;

  /** A text that still fails after clean-up ends the load with a CleanUpException. */
  boolean strict = false;

  public boolean isLenient() {
    return lenient;
  }

  public boolean isStrict() {
    return strict;
  }

  /**
   * Parses htmlData as a load does (validating when the bean validates); a parse error is thrown
   * with its message, which the clean-up then reports.
   */
  public void check(String htmlData) throws Exception {
    beanContext.getCore().executeCommand(htmlData, beanContext.isValidationEnabled());
  }

  public String getMode() {
    return loadMode;
  }

  public String getPath() {
    return saveMode;
  }

  public void setSaveMode(String saveMode) {
    this.saveMode = saveMode;
  }

  /**
   * Sets dropIllegalAttributes; isVisible reads the same flag back.
   */
  public void setKeepWhitespace(boolean dropAttributes) {
    dropIllegalAttributes = dropAttributes;
  }

  public boolean isVisible() {
    return dropIllegalAttributes;
  }

  public void setHideComments(boolean hide) {
    hideComments = hide;
  }

  public boolean getHideComments() {
    return hideComments;
  }

  public void setKeepWhitespaceFlag(boolean keep) {
    keepWhitespace = keep;
  }

  public boolean getKeepWhitespace() {
    return keepWhitespace;
  }

  /**
   * Reads dropIllegalTags, which setDropIllegalTags sets.
   */
  public boolean isActive() {
    return this.dropIllegalTags;
  }

  public void setDropIllegalTags(boolean drop) {
    this.dropIllegalTags = drop;
  }

  public LangBase getLanguage() {
    return beanContext.getLanguage();
  }

  public String getName() {
    return beanContext.getLastLocale();
  }

  // characters the target encoding cannot represent are replaced by entities
  private String escapeNonAscii(String buff) {
// !!! -- Variables --------------------------------------------------------
    int i = 0;
    // ... the length of the string
    int maxIndex = null == buff ? 0 : buff.length();
    // ... the target character set
    Charset charset;
    // ... a character set for encoding
    CharsetEncoder encoder = null;
    // ... a string buffer
    StringBuffer sb = null;
// !!! -- Processing ---------------------------------------------------------
    // check if there is at least one character to replace
    for ( ; maxIndex > i; i++) {
      // Characters up to 127 are never escaped, so '&' and '<' pass unchanged. Example with
      // ISO-8859-1: "é€" keeps 'é' and turns '€' into its name from HtmlWriter.entityNames, or
      // into "&#8364;" when there is none or decimal-only is set.
      if (127 < buff.charAt(i)) {
        // OK found
        // prepare encoder
        try {
          // The charset name comes from getAppTitle. An unknown or missing name throws, and the
          // catch then escapes every character above 127, because encoder stays null.
          charset = Charset.forName(beanContext.getAppTitle());
          if (Charset.forName("utf8").equals(charset)) {
            // UTF-8 needs no escaping
            return buff;
          }
          encoder = charset.newEncoder();
          // find first character the encoder cannot handle
          for ( ; maxIndex > i; i++) {
            char ch = buff.charAt(i);
            if (127 < ch) {
              if (!encoder.canEncode(ch)) break;
            }
          }
          // If the scan reached the end, every character is encodable and sb stays null. The input
          // is then returned unchanged, since i already equals maxIndex and the outer loop ends.
          if (maxIndex > i) {
            // found at index i
            sb = new StringBuffer(buff.length() * 2);
          }
        } catch (Exception ex) {
          // the encoder could not be set up correctly
          sb = new StringBuffer(buff.length() * 2);
        }
        // The prefix before i needs no escaping, because each of its characters is ASCII or
        // encodable.
        if (null != sb) {
          // copy the unchanged prefix
          sb.append(buff.substring(0, i));
          // read whether characters should be escaped as decimal only
          boolean useONly7BitDecimal = beanContext.getContext().useDecimalEntitiesOnly();
          // append remaining characters
          for ( ; maxIndex > i; i++) {
            char ch = buff.charAt(i);
            if (127 < ch) {
              if ((null != encoder) && encoder.canEncode(ch)) {
                // can encoded without entity
                sb.append(ch);
              } else {
                // escape
                sb.append('&');
                Object key;
                if (!useONly7BitDecimal
                    && null != (key = HtmlWriter.entityNames.get(new Character(ch)))) {
                  // use entity name
                  sb.append(key);
                } else {
                  // use decimal representation instead
                  sb.append('#').append(Integer.toString(ch));
                }
                sb.append(';');
              }
            } else {
              // append unescaped
              sb.append(ch);
            }
          }
          buff = sb.toString();
          // The inner loop has processed everything from i onward, so the outer scan stops here.
          break;
        }
      }
    }
    return buff;
  }

  /**
   * Shared by translate for loads (ond false) and resolve for saves (ond true); the flag selects
   * the mode check and the processor method.
   */
  String cleanUp(String htmlData, String errorPrefix, boolean ond)
      throws Exception {

    try {
      // Office markup is repaired only when running on Windows; elsewhere it passes on as it is.
      if (htmlData.indexOf("urn:schemas-microsoft-com:office:office") != -1) {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.indexOf("windows") >= 0)
          htmlData = officeXmlFixer.cleanHtml(htmlData);
      }
      // Blocks the direction whose mode is "off": on load the test reduces to loadMode being
      // "off", and on save to saveMode being "off". Example: loadMode "on" with saveMode "off"
      // lets translate run and makes resolve throw; the catch below also queues ONCLEANUPERROR.
      if ((getMode().equals("off") || ond)
          && (getPath().equals("off") || !ond))
        throw new Exception((errorPrefix == null ? "" : errorPrefix + "\n")
            + beanContext.getLanguage().getString("CLNUPD"));
      
      // Fragments without an html or body tag in all upper or all lower case are wrapped, so
      // "<p>x</p>" becomes "<body><p>x</p></body>"; mixed case such as "<Body" is not recognised.
      if (htmlData.indexOf("<HTML") == -1 && htmlData.indexOf("<html") == -1
          && htmlData.indexOf("<BODY") == -1 && htmlData.indexOf("<body") == -1)
        htmlData = "<body>" + htmlData + "</body>";

      if (isEnabled()) {
        com.dallator.eop.editor.cleanup.HtmlCleaner cleanUpProcess = getCleanUpProcess();
        if (!ond) {
          return cleanUpProcess.cleanUpOnLoad(htmlData);
        } else {
          htmlData = cleanUpProcess.cleanUpOnSave(htmlData);
          // Only the built-in processor's save output goes through escapeNonAscii; a custom
          // class's output is returned as it comes.
          if (cleanUpProcess instanceof CleanUpProcess) {
            // we must escape unicode characters as entities
            htmlData = escapeNonAscii(htmlData);
          }
          return htmlData;
        }
      } else {
        String res = cleanUpRemote(htmlData, ond ? "cleanUpOnSave"
            : "cleanUpOnLoad");
        // The remote service reports failures in its reply body, and a reply starting with this
        // marker becomes the exception message.
        if (res.startsWith("<CLEANUPPROCESSERRORS>"))
          throw new Exception(res);
        return res;
      }

    } catch (java.lang.ClassNotFoundException e) {
      e.printStackTrace();
      // A missing processor class is reported with a localized message around the class name and,
      // unlike other failures, queues no ONCLEANUPERROR event.
      throw new Exception((errorPrefix == null ? "" : errorPrefix + "\n")
          + beanContext.getLanguage().getString("CLNUEC") + e.getMessage()
          + beanContext.getLanguage().getString("INF"));
    } catch (Exception e) {

      // Every other failure, including the mode check above, queues ONCLEANUPERROR before it is
      // rethrown unchanged.
      beanContext.getCore().queueEvent("ONCLEANUPERROR");
      throw e;
    }
  }

  public String translate(String htmlData, String errorPrefix)
      throws Exception {
    return cleanUp(htmlData, errorPrefix, false);
  }

  /**
   * Clipboard clean-up uses the same local or remote dispatch as cleanUp, but has no mode check
   * and no body wrapping.
   */
  public String convert(String htmlData, String errorPrefix) throws Exception {
    try {
      if (htmlData.indexOf("urn:schemas-microsoft-com:office:office") != -1) {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.indexOf("windows") >= 0)
          htmlData = officeXmlFixer.cleanHtml(htmlData);
      }
      if (isEnabled())
        return getCleanUpProcess().cleanUpClipboard(htmlData);
      else {
        String res = cleanUpRemote(htmlData, "cleanUpClipboard");
        if (res.startsWith("<CLEANUPPROCESSERRORS>"))
          throw new Exception(res);
        return res;
      }
    } catch (java.lang.ClassNotFoundException e) {
      e.printStackTrace();
      throw new Exception(errorPrefix + "\n"
          + beanContext.getLanguage().getString("CLNUEC") + e.getMessage()
          + beanContext.getLanguage().getString("INF"));
    } catch (Exception e) {

      beanContext.getCore().queueEvent("ONCLEANUPERROR");
      throw e;
    }
  }

  /**
   * Works like convert, but passes true to the Office fixer and uses the filtered clipboard
   * clean-up.
   */
  public String format(String htmlData, String errorPrefix) throws Exception {
    try {
      if (htmlData.indexOf("urn:schemas-microsoft-com:office:office") != -1) {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.indexOf("windows") >= 0)
          htmlData = officeXmlFixer.cleanHtml(htmlData, true);
      }
      if (isEnabled())
        return getCleanUpProcess().cleanUpClipboardWithFilter(htmlData);
      else {
        String res = cleanUpRemote(htmlData, "cleanUpClipboardWithFilter");
        if (res.startsWith("<CLEANUPPROCESSERRORS>"))
          throw new Exception(res);
        return res;
      }
    } catch (java.lang.ClassNotFoundException e) {
      e.printStackTrace();
      throw new Exception(errorPrefix + "\n"
          + beanContext.getLanguage().getString("CLNUEC") + e.getMessage()
          + beanContext.getLanguage().getString("INF"));
    } catch (Exception e) {

      beanContext.getCore().queueEvent("ONCLEANUPERROR");
      throw e;
    }
  }

  public String resolve(String htmlData, String errorPrefix) throws Exception {
    return cleanUp(htmlData, errorPrefix, true);
  }

  /**
   * Posts the HTML, the action name and the options as a form to the service and returns the reply
   * body. Any failure is printed and replaced by the localized SSCLNUD message.
   */
  public String cleanUpRemote(String htmlData, String action) throws Exception {

    StringBuffer result = new StringBuffer();
    try {
      URL userCallback = null;
      try {
        // getName gives the base URL; when it is missing or malformed the base stays null, and the
        // service path must then be absolute.
        userCallback = new URL(getName());
      } catch (Exception e) {
        // without a base URL the service path is resolved on its own
      }

      URLConnection conn = null;
      URL serviceUrl = new URL(userCallback, getLocale());

      serviceUrl = UrlResolver.asUrl(serviceUrl);

      conn = serviceUrl.openConnection();

      conn.setDefaultUseCaches(true);
      conn.setUseCaches(true);

      ByteArrayOutputStream bout = new ByteArrayOutputStream(512);

      StringBuffer strBuff = new StringBuffer();
      // URLEncoder.encode(String) uses the platform default encoding for the form values.
      strBuff.append("HTMLDATA=").append(URLEncoder.encode(htmlData));
      strBuff.append("&TYPE=").append(URLEncoder.encode(action));
      strBuff
          .append("&ENCODING=")
          .append(
              URLEncoder
                  .encode(beanContext.getAppTitle() != null && beanContext.getAppTitle().length() > 0 ? beanContext
                      .getAppTitle()
                      : defaultEncoding));

      strBuff.append("&DROPILLEGALTAGS=");
      strBuff.append(URLEncoder.encode(dropIllegalTags ? "true" : "false"));
      strBuff.append("&DROPILLEGALATTRIBUTES=");
      strBuff.append(URLEncoder
          .encode(dropIllegalAttributes ? "true" : "false"));
      OutputStreamWriter out2 = null;
      out2 = new OutputStreamWriter(bout);
      out2.write(strBuff.toString());
      out2.flush();
      // Content-Length is the byte count of the form as the default-charset writer produced it, so
      // it matches the body sent.
      Integer cLen = Integer.valueOf(bout.size());

      // The core's cookie, when present, is forwarded as a Cookie header.
      if (beanContext.getCore().getCookie() != null)
        conn.setRequestProperty("Cookie", beanContext.getCore().getCookie());

      conn.setRequestProperty("Content-Type",
          "application/x-www-form-urlencoded");
      conn.setRequestProperty("Content-Length", cLen.toString());

      conn.setDoOutput(true);
      conn.setDoInput(true);
      // This last setting overrides the two cache calls above, so the request is sent uncached.
      conn.setUseCaches(false);

      OutputStream out = conn.getOutputStream();
      try {
        bout.writeTo(out);
      } finally {
        out.close();
      }

      BufferedReader reader = new BufferedReader(new InputStreamReader(conn
          .getInputStream()));
      try {

      String incoming = "";

      // Non-empty lines get CRLF appended and blank lines are dropped, so a reply of "a", "", "b"
      // becomes "a\r\nb\r\n".
      do {
        result.append(incoming);
        incoming = reader.readLine();
        if (incoming != null && !incoming.equals(""))
          incoming = incoming + "\r\n";
      } while (incoming != null);

      } finally {
        reader.close();
      }

    } catch (Exception e) {
      e.printStackTrace();
      String ssclnud = getLanguage().getString("SSCLNUD");
      throw new Exception(ssclnud);
    }
    return result.toString();
  }

  public void setPath(String action) {
    try {
      // Runs a named action on the core; any failure is ignored.
      beanContext.getCore().executeAction(action);
    } catch (Exception e) {
    }
  }

  public void setEnabled(boolean f) {
    // Sets autoCleanOnSave; isDirty reads it back.
    autoCleanOnSave = f;
  }

  public boolean isDirty() {
    return autoCleanOnSave;
  }

  public void setAutoCleanOnLoad(boolean f) {
    autoCleanOnLoad = f;
  }

  public boolean getAutoCleanOnLoad() {
    return autoCleanOnLoad;
  }

}
