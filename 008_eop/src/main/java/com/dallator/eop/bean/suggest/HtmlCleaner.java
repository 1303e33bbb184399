package com.dallator.eop.bean.suggest;

import com.dallator.eop.bean.config.EditorApplication;
import com.dallator.eop.bean.custom.CleanUpProcess;
import com.dallator.eop.editor.support.CleanUpSupport;
import com.dallator.eop.editor.support.TagDefinition;
import com.dallator.eop.editor.util.LangBase;
import com.wutka.dtd.DTD;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Cleans HTML either locally through a CleanUpProcess or by posting it to a server URL.
 */
public class HtmlCleaner implements CleanUpSupport {

    private String cleanUpClassName = null;
    private String serverUrl = null;
    private EditorApplication beanConfig = null;

    CleanUpProcess cleanUpProcess = null;
    String saveMode, loadMode;
    boolean dropIllegalAttributes, dropIllegalTags;

    public HtmlCleaner(EditorApplication beanConfig) {
        this.beanConfig = beanConfig;
    }

    /**
     * Dropping the cached process makes the next getCleanUpProcess call instantiate the newly
     * named class.
     */
    public void setCleanUpClassName(String name) {
        cleanUpClassName = name;
        cleanUpProcess = null;
    }

    /**
     * Creates the process once and reuses it. Custom tags, drop flags, DTD and encoding are
     * applied again on every call, so later setter changes take effect. Returns null if
     * construction failed.
     */
    com.dallator.eop.editor.cleanup.HtmlCleaner getCleanUpProcess() {

        /*
            check for additional tags and attributes in the Customizer
            and inject them in the CleanUp process !!!
*/
        Properties newCueTags = new Properties();

        //add tags from the customizer
        Hashtable cuTags = this.beanConfig.getCustomizer().getCustomTags();
        if(cuTags != null) {
            String newT = new String();
            String newBl = new String();
            String newE = new String();

            // Each tag lands in exactly one list: empty beats block-level, everything else is
            // inline. Lists end with a comma, e.g. "hr,br,". With no customizer tags, none of the
            // three keys is set.
            for(Enumeration e = cuTags.keys(); e.hasMoreElements(); ) {

                String tag = (String)e.nextElement();
                TagDefinition td = (TagDefinition)cuTags.get(tag);
                

                if(td.isEmptyTag()) {
                    newE+= tag+",";
                } else if(td.isBlockLevel()) {
                    newBl+= tag+",";
                } else {
                    newT+= tag+",";
                }
            }
            newCueTags.put("new-inline-tags", newT);
            newCueTags.put("new-blocklevel-tags", newBl);
            newCueTags.put("new-empty-tags", newE);
        }

        // A named class needs a public constructor that takes one Object, the bean. The default
        // class name is built directly instead. A failure leaves the process null and is retried
        // on the next call.
        if(cleanUpProcess == null && cleanUpClassName != null && !cleanUpClassName.equals("com.dallator.eop.bean.custom.CleanUpProcess")) {
            try {
                Class[] parameterTypes = new Class[]{Object.class};
                Object be = this.beanConfig.getBean();
                Object[] initargs = new Object[]{be};
                cleanUpProcess =(CleanUpProcess) (Class.forName(cleanUpClassName).getConstructor(parameterTypes).newInstance(initargs));
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else if(cleanUpProcess == null) {
            try {
                cleanUpProcess = new CleanUpProcess(this.beanConfig.getBean());
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(cleanUpProcess != null) {

            //set custom tags
            cleanUpProcess.setCustomTags(newCueTags);

            //set illegal attributes and tags
            cleanUpProcess.setDropIllegalAttributes(dropIllegalAttributes);
            cleanUpProcess.setDropIllegalTags(dropIllegalTags);

            //set DTD
            cleanUpProcess.setDTD((DTD)this.beanConfig.getCustomizer().getDtd());

            //set encoding
            if(this.beanConfig.getEncoding() != null &&
                this.beanConfig.getEncoding().length() > 0) {
                // An empty encoding leaves the process's own setting unchanged.
                cleanUpProcess.setEncoding(this.beanConfig.getEncoding());
            }

            return cleanUpProcess;
        } else {
            return cleanUpProcess;
        }
    }

    /**
     * Remote only when a server URL is set and no cleanup class is named; naming a class always
     * forces local cleanup.
     */
    public boolean isLocalCleanUp() {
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

    public String getServerUrl() {
        return serverUrl;
    }

    public void setSaveMode(String s) {
        saveMode = s;
    }

    public String getSaveMode() {
        return saveMode;
    }

    public String getLoadMode() {
        return loadMode;
    }

    public void setLoadMode(String s) {
        loadMode = s;
    }

    public void setDropIllegalAttributes(boolean b) {
        dropIllegalAttributes = b;
    }

    public boolean isDropIllegalAttributes() {
        return dropIllegalAttributes;
    }

    public boolean isDropIllegalTags() {
        return dropIllegalTags;
    }

    public void setDropIllegalTags(boolean b) {
        dropIllegalTags = b;
    }

    public LangBase getLang() {
        return beanConfig.getLang();
    }

    public String getBaseUrl() {
        return beanConfig.getBaseUrl();
    }

    /**
     * Cleanup handling
     */

    String cleanUp(String code, String ex, boolean save) throws Exception {
    String cld = code;

    try {

        //check which clean up procedure
        if((getSaveMode().equals("off") || save) && (getLoadMode().equals("off") || !save)) {

            //clean up mode is turned off
            throw new Exception(ex + "\n" + this.beanConfig.getLang().getString("CLNUPD"));
        }

        //wrap fragments in a body element
        if(cld.indexOf("<HTML") == -1 && cld.indexOf("<html") == -1 &&
                cld.indexOf("<BODY") == -1 && cld.indexOf("<body") == -1) {
            String s = new String("<body>");
            s+= cld;
            s+="</body>";
            cld = s;
        }
        //check whether clean up will be done locally or remote
        if(isLocalCleanUp()) {
          return save?getCleanUpProcess().cleanUpOnSave(cld):getCleanUpProcess().cleanUpOnLoad(cld);
        } else {
            String ret = "";
            ret = cleanUpRemotely(cld, save?"cleanUpOnSave":"cleanUpOnLoad");
            // The server signals failure by a reply that starts with this marker; the whole reply
            // becomes the exception message.
            if(ret.startsWith("<CLEANUPPROCESSERRORS>")) {
                throw new Exception(ret);
            } else {
                return ret;
            }
        }
    } catch(ClassNotFoundException ce) {
        ce.printStackTrace();
        throw new Exception(ex + "\n" + this.beanConfig.getLang().getString("CLNUEC") + ce.getMessage() + this.beanConfig.getLang().getString("INF"));
    } catch(Exception e) {
        throw e;
    }
}

 public String cleanUpOnLoad2(String s, String ex) throws Exception {
        return cleanUp(s, ex, false);
    }

    /**
     * Unlike cleanUp, clipboard cleanup checks no load or save mode and does no body wrapping.
     */
    public String cleanUpClipboard2(String s, String ex) throws Exception {
        try {

            if (this.isLocalCleanUp()) {
                return this.getCleanUpProcess().cleanUpClipboard(s);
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
            throw (new Exception(ex + "\n" + this.beanConfig.getLang().getString("CLNUEC") + ce.getMessage() +this.beanConfig.getLang().getString("INF")));
        } catch (Exception e) {
            throw e;
        }
    }

    public String cleanUpClipboardWithFilter2(String s, String ex) throws Exception {
        try {

            if (this.isLocalCleanUp()) {
                return this.getCleanUpProcess().cleanUpClipboardWithFilter(s);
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
            throw (new Exception(ex + "\n" + this.beanConfig.getLang().getString("CLNUEC") + ce.getMessage() + this.beanConfig.getLang().getString("INF")));
        } catch (Exception e) {
            throw e;
        }
    }


    public String cleanUpOnSave2(String s, String ex) throws Exception {
        return cleanUp(s, ex, true);
    }

    /**
     * Posts form fields HTMLDATA, TYPE, ENCODING, DROPILLEGALTAGS and DROPILLEGALATTRIBUTES to the
     * server URL, resolved against the base URL, and returns the reply text.
     */
    public String cleanUpRemotely(String inValue, String callMethod) throws Exception {
        String cleaned = null;

        StringBuffer sResult = new StringBuffer();
        try {
            // make connection
            URL context = null;
            try {
                // A missing or malformed base URL leaves context null, so the server URL must then
                // be absolute.
                context = new URL(getBaseUrl());
            } catch (Exception rr) {}

            URL connectURL = new URL(context, getServerUrl());

            URLConnection connection = connectURL.openConnection();

            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(512);
            OutputStreamWriter oos = null;

            StringBuffer output = new StringBuffer();

            // create output string
            output.append("HTMLDATA=").append(URLEncoder.encode(inValue));
            output.append("&TYPE=").append(URLEncoder.encode((callMethod)));
            //send encoding too !!!
            output.append("&ENCODING=").append(URLEncoder.encode(((this.beanConfig.getEncoding() != null && this.beanConfig.getEncoding().length() > 0) ?
                    this.beanConfig.getEncoding() :
                    System.getProperty("file.encoding"))));
            //send flags for dropping illegal attributes and tags !!!
            output.append("&DROPILLEGALTAGS=").append(URLEncoder.encode((dropIllegalTags) ? "true" : "false"));
            output.append("&DROPILLEGALATTRIBUTES=").append(URLEncoder.encode((dropIllegalAttributes) ? "true" : "false"));

            oos = new OutputStreamWriter(bytesOut);
            oos.write(output.toString());
            oos.flush();

            // The length is the byte count after the writer encodes with the default charset, not
            // the character count.
            String lenStr = String.valueOf(bytesOut.size());
            if (this.beanConfig.getCustomizer().getCookie() != null) {
                connection.setRequestProperty("Cookie", this.beanConfig.getCustomizer().getCookie());
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", lenStr);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // All request properties must be set before getOutputStream, which opens the
            // connection.
            bytesOut.writeTo(connection.getOutputStream());

            BufferedReader dis = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String buf = "";
            // Each non-empty line gets "\r\n" and empty lines are dropped, so "a\n\nb" comes back
            // as "a\r\nb\r\n". The reply is decoded with the default charset.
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
            String text = getLang().getString("SSCLNUD");
            throw new Exception(text);
        }
        return cleaned;
    }

    /**
     * Failures while switching profile are ignored.
     */
    public void setProfile(String name) {
        try {
            this.beanConfig.getCustomizer().setProfile(name);
        } catch(Exception e) {
        }
    }
}
