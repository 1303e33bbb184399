/*
 * Cleans HTML either in-process through a CleanUpProcess or by posting it to a server, and exposes
 * its settings through the EditorOptions accessors. The setters only store modes, flags, a server
 * URL and a cleanup class name. getCleanUpProcess builds the process lazily and keeps it until the
 * class name changes. Whenever a process exists, it re-applies the custom tags from the editor
 * settings, the drop flags, the DTD and the encoding. cleanUp, convert and format choose local or
 * remote cleanup through isEnabled, and turn a missing process or a server error reply into an
 * Exception carrying localized text.
 */
package com.dallator.eop.bean.suggest;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.custom.CleanUpProcess;
import com.dallator.eop.editor.settings.EditorOptions;
import com.dallator.eop.editor.settings.FontSetting;
import com.dallator.eop.editor.util.LangBase;
import com.wutka.dtd.DTD;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class HtmlCleaner implements EditorOptions {

    /**
     * Fully qualified class of a custom cleanup process; null or the default class name selects
     * the built-in CleanUpProcess.
     */
    private String cleanUpClassName = null;
    private String serverUrl = null;
    private EditorSettings beanConfig = null;

    /**
     * Cached process; setCleanUpClassName resets it so the next call builds an instance of the new
     * class.
     */
    CleanUpProcess cleanUpProcess = null;
    String saveMode, loadMode;
    boolean dropIllegalAttributes, dropIllegalTags;
    boolean autoCleanOnSave = false;

    public HtmlCleaner(EditorSettings beanConfig) {
        this.beanConfig = beanConfig;
    }

    public void setCleanUpClassName(String name) {
        cleanUpClassName = name;
        cleanUpProcess = null;
    }

    com.dallator.eop.editor.cleanup.HtmlCleaner getCleanUpProcess() {

        /*
            check for additional tags and attributes in the Customizer
            and inject them in the CleanUp process !!!
*/
        Properties newCueTags = new Properties();

        //add tags from the customizer
        Hashtable cuTags = this.beanConfig.getCore().getCustomTagMap();
        // Each custom tag goes into one comma-terminated list according to its FontSetting. Bold
        // goes to the empty tags, italic but not bold to the block-level tags, and anything else
        // to the inline tags. Example: p bold and q plain give new-empty-tags "p,",
        // new-inline-tags "q," and new-blocklevel-tags "". Hashtable order is unspecified, so the
        // order inside a list may vary. The properties stay empty when there is no custom tag map.
        if(cuTags != null) {
            String newT = new String();
            String newBl = new String();
            String newE = new String();

            for(Enumeration e = cuTags.keys(); e.hasMoreElements(); ) {

                String tag = (String)e.nextElement();
                FontSetting td = (FontSetting)cuTags.get(tag);
                

                if(td.isBold()) {
                    newE+= tag+",";
                } else if(td.isItalic()) {
                    newBl+= tag+",";
                } else {
                    newT+= tag+",";
                }
            }
            newCueTags.put("new-inline-tags", newT);
            newCueTags.put("new-blocklevel-tags", newBl);
            newCueTags.put("new-empty-tags", newE);
        }

        // A custom class must offer a public constructor that takes one Object, and it receives
        // the dialog owner. A failure prints the trace and leaves the process null.
        if(cleanUpProcess == null && cleanUpClassName != null && !cleanUpClassName.equals("com.dallator.eop.bean.custom.CleanUpProcess")) {
            try {
                Class[] parameterTypes = new Class[]{Object.class};
                Object be = this.beanConfig.getDialogOwner();
                Object[] initargs = new Object[]{be};
                cleanUpProcess =(CleanUpProcess) (Class.forName(cleanUpClassName).getConstructor(parameterTypes).newInstance(initargs));
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else if(cleanUpProcess == null) {
            try {
                cleanUpProcess = new CleanUpProcess(this.beanConfig.getDialogOwner());
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Settings are pushed on every call, not only at creation, so changes made after the first
        // cleanup still take effect.
        if(cleanUpProcess != null) {

            //set custom tags
            cleanUpProcess.setCustomTags(newCueTags);

            //set illegal attributes and tags
            cleanUpProcess.setDropIllegalAttributes(dropIllegalAttributes);
            cleanUpProcess.setDropIllegalTags(dropIllegalTags);

            //set DTD
            cleanUpProcess.setDTD((DTD)this.beanConfig.getCore().getDocumentObject());

            //set encoding
            if(this.beanConfig.getAppTitle() != null &&
                this.beanConfig.getAppTitle().length() > 0) {
                // The application title value is passed on as the encoding, but only when it is
                // non-empty.
                cleanUpProcess.setEncoding(this.beanConfig.getAppTitle());
            }

            return cleanUpProcess;
        } else {
            return cleanUpProcess;
        }
    }

    /**
     * Turns a null process into a ClassNotFoundException named after the configured class; the
     * public cleanup methods rewrap it with localized text.
     */
    private com.dallator.eop.editor.cleanup.HtmlCleaner requireCleanUpProcess() throws ClassNotFoundException {
        com.dallator.eop.editor.cleanup.HtmlCleaner p = getCleanUpProcess();
        if(p == null) {
            throw new ClassNotFoundException(cleanUpClassName);
        }
        return p;
    }

    /**
     * Local cleanup is the default. Only a non-empty server URL with no class name switches to
     * remote. Example: a server URL with class null gives false, while the same URL with a class
     * name gives true.
     */
    public boolean isEnabled() {
        boolean b = true;
        if(serverUrl != null &&
                serverUrl.length() > 0 &&
                (cleanUpClassName == null || cleanUpClassName.length() == 0)) {
            b = false;
        }
        return b;
    }

    public void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Returns the server URL, which cleanUpRemotely uses as the request path.
     */
    public String getLocale() {
        return serverUrl;
    }

    public void setSaveMode(String s) {
        saveMode = s;
    }

    /**
     * Returns the save mode, while getMode returns the load mode; cleanUp tests both against
     * "off".
     */
    public String getPath() {
        return saveMode;
    }

    public String getMode() {
        return loadMode;
    }

    public void setLoadMode(String s) {
        loadMode = s;
    }

    public void setDropIllegalAttributes(boolean b) {
        dropIllegalAttributes = b;
    }

    /**
     * isVisible reports the drop-illegal-attributes flag, and isActive reports the
     * drop-illegal-tags flag.
     */
    public boolean isVisible() {
        return dropIllegalAttributes;
    }

    public boolean isActive() {
        return dropIllegalTags;
    }

    public void setDropIllegalTags(boolean b) {
        dropIllegalTags = b;
    }

    public LangBase getLanguage() {
        return beanConfig.getLanguage();
    }

    /**
     * Returns the editor's last locale value, which cleanUpRemotely uses as the base URL.
     */
    public String getName() {
        return beanConfig.getLastLocale();
    }

    /**
     * Cleanup handling
     */

    String cleanUp(String code, String ex, boolean save) throws Exception {
    // save true selects the save direction (resolve), and false selects the load direction
    // (translate). ex is prefixed to every error message, so the caller's context is kept.
    String cld = code;

    // The test reduces to the mode for the current direction: with save true it throws when the
    // save mode is "off", and with save false when the load mode is "off".
    try {

        //check which clean up procedure
        if((getPath().equals("off") || !save) && (getMode().equals("off") || save)) {

            //clean up mode is turned off
            throw new Exception(ex + "\n" + this.beanConfig.getLanguage().getString("CLNUPD"));
        }

        //wrap fragments in a body element
        if(cld.indexOf("<HTML") == -1 && cld.indexOf("<html") == -1 &&
                cld.indexOf("<BODY") == -1 && cld.indexOf("<body") == -1) {
            // Only cleanUp wraps text; convert and format pass clipboard text unchanged. Example:
            // "<p>x</p>" becomes "<body><p>x</p></body>", while text containing "<html" or "<BODY"
            // is left alone. Mixed case such as "<Body" is not detected.
            String s = new String("<body>");
            s+= cld;
            s+="</body>";
            cld = s;
        }
        //check whether clean up will be done locally or remote
        if(isEnabled()) {
          // requireCleanUpProcess builds the process on demand, so a failed construction surfaces
          // here as ClassNotFoundException.
          return save?requireCleanUpProcess().cleanUpOnSave(cld):requireCleanUpProcess().cleanUpOnLoad(cld);
        } else {
            String ret = "";
            ret = cleanUpRemotely(cld, save?"cleanUpOnSave":"cleanUpOnLoad");
            // A server reply that begins with this marker is reported as an error whose message is
            // the whole reply.
            if(ret.startsWith("<CLEANUPPROCESSERRORS>")) {
                throw new Exception(ret);
            } else {
                return ret;
            }
        }
    } catch(ClassNotFoundException ce) {
        ce.printStackTrace();
        throw new Exception(ex + "\n" + this.beanConfig.getLanguage().getString("CLNUEC") + ce.getMessage() + this.beanConfig.getLanguage().getString("INF"));
    } catch(Exception e) {
        throw e;
    }
}

 public String translate(String s, String ex) throws Exception {
        return cleanUp(s, ex, false);
    }

    public String convert(String s, String ex) throws Exception {
        try {

            if (this.isEnabled()) {
                // Clipboard cleanup skips the off-mode check and the body wrapping that cleanUp
                // performs.
                return this.requireCleanUpProcess().cleanUpClipboard(s);
            } else {
                String ret = "";
                ret = cleanUpRemotely(s, "cleanUpClipboard");
                if (ret.startsWith("<CLEANUPPROCESSERRORS>")) {
                    throw (new Exception(ret));
                } else {
                    return ret;
                }
            }
        } catch (ClassNotFoundException ce) {
            ce.printStackTrace();
            throw (new Exception(ex + "\n" + this.beanConfig.getLanguage().getString("CLNUEC") + ce.getMessage() +this.beanConfig.getLanguage().getString("INF")));
        } catch (Exception e) {
            throw e;
        }
    }

    public String format(String s, String ex) throws Exception {
        try {

            if (this.isEnabled()) {
                return this.requireCleanUpProcess().cleanUpClipboardWithFilter(s);
            } else {
                String ret = "";
                ret = cleanUpRemotely(s, "cleanUpClipboardWithFilter");
                if (ret.startsWith("<CLEANUPPROCESSERRORS>")) {
                    throw (new Exception(ret));
                } else {
                    return ret;
                }
            }
        } catch (ClassNotFoundException ce) {
            ce.printStackTrace();
            throw (new Exception(ex + "\n" + this.beanConfig.getLanguage().getString("CLNUEC") + ce.getMessage() + this.beanConfig.getLanguage().getString("INF")));
        } catch (Exception e) {
            throw e;
        }
    }


    public String resolve(String s, String ex) throws Exception {
        return cleanUp(s, ex, true);
    }

    /**
     * callMethod names the cleanup the server should run and is sent as TYPE. The reply comes back
     * with blank lines dropped and every other line ending in CRLF, so lines "a", "", "b" return
     * "a\r\nb\r\n". Any failure is printed and replaced by an Exception holding the localized
     * SSCLNUD text.
     */
    public String cleanUpRemotely(String inValue, String callMethod) throws Exception {
        String cleaned = null;

        StringBuffer sResult = new StringBuffer();
        OutputStream reqOut = null;
        BufferedReader dis = null;
        try {
            // make connection
            URL context = null;
            try {
                // If the last-locale value is not a valid URL, the base stays null, and the server
                // URL must then be absolute on its own.
                context = new URL(getName());
            } catch (Exception rr) {}

            URL connectURL = new URL(context, getLocale());

            URLConnection connection = connectURL.openConnection();

            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(512);
            OutputStreamWriter oos = null;

            // The form fields are HTMLDATA, TYPE, ENCODING, DROPILLEGALTAGS and
            // DROPILLEGALATTRIBUTES. The one-argument URLEncoder.encode encodes each value with
            // the platform default charset. ENCODING carries the application title value, or the
            // file.encoding system property when that value is empty.
            StringBuffer output = new StringBuffer();

            // create output string
            output.append("HTMLDATA=").append(URLEncoder.encode(inValue));
            output.append("&TYPE=").append(URLEncoder.encode((callMethod)));
            //send encoding too !!!
            output.append("&ENCODING=").append(URLEncoder.encode(((this.beanConfig.getAppTitle() != null && this.beanConfig.getAppTitle().length() > 0) ?
                    this.beanConfig.getAppTitle() :
                    System.getProperty("file.encoding"))));
            //send flags for dropping illegal attributes and tags !!!
            output.append("&DROPILLEGALTAGS=").append(URLEncoder.encode((dropIllegalTags) ? "true" : "false"));
            output.append("&DROPILLEGALATTRIBUTES=").append(URLEncoder.encode((dropIllegalAttributes) ? "true" : "false"));

            oos = new OutputStreamWriter(bytesOut);
            oos.write(output.toString());
            oos.flush();

            // The body is written to a byte buffer first, so Content-Length is the exact number of
            // bytes sent.
            String lenStr = String.valueOf(bytesOut.size());
            if (this.beanConfig.getCore().getCookie() != null) {
                connection.setRequestProperty("Cookie", this.beanConfig.getCore().getCookie());
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", lenStr);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            reqOut = connection.getOutputStream();
            bytesOut.writeTo(reqOut);

            dis = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String buf = "";
            do {
                sResult.append(buf);
                buf = dis.readLine();
                if (buf != null){
                    if (!buf.equals("")){
                        buf = buf+("\r\n");
                    }
                }
            } while (buf != null);
            dis.close();
            cleaned = sResult.toString();
        } catch (Exception e) {
            e.printStackTrace();
            String text = getLanguage().getString("SSCLNUD");
            throw new Exception(text);
        } finally {
            // Closing the reader again after the normal close does no harm, and close errors are
            // ignored.
            if (dis != null) {
                try { dis.close(); } catch (Exception ce) {}
            }
            if (reqOut != null) {
                try { reqOut.close(); } catch (Exception ce) {}
            }
        }
        return cleaned;
    }

    /**
     * Runs the named editor action through the core; any failure is silently ignored.
     */
    public void setPath(String name) {
        try {
            this.beanConfig.getCore().executeAction(name);
        } catch(Exception e) {
        }
    }

    /**
     * setEnabled and isDirty store and read the auto-clean-on-save flag.
     */
    public void setEnabled(boolean f) {
        autoCleanOnSave = f;
    }

    public boolean isDirty() {
        return autoCleanOnSave;
    }
}
