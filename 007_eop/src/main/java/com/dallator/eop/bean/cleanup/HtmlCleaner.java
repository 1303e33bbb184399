/*
 * Cleans HTML for the editor either locally or through a server. cleanHtml reads the CleanUpConfig
 * from the editor state and refuses when it is missing or disabled. It wraps bare fragments in a
 * body, then either calls the configured cleaner directly or passes the markup to cleanOnServer,
 * which posts it as a form field and reads the reply. Errors reach the caller as exceptions that
 * carry localized text.
 */
package com.dallator.eop.bean.cleanup;

import com.dallator.eop.bean.state.EditorState;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class HtmlCleaner {	  
    public static String cleanHtml(String htmlCode, EditorState context,
            String errorMessage) throws Exception {
        CleanUpConfig conf = null;

        try {
            conf = context.getStateBinder();

            if ((conf == null) || (!conf.isEnabled())) {
                throw new Exception(errorMessage + "\n"
                        + context.getLangBase().getString("CLEAN_UP_PROCESS_DISABLED"));
            }
            
            // wrap fragments so the clean-up always sees a body
            if ( (htmlCode.indexOf("<HTML") == -1) && (htmlCode.indexOf("<html") == -1) && (htmlCode.indexOf("<BODY") == -1) && (htmlCode.indexOf("<body") == -1) )
            	htmlCode = "<body>" + htmlCode + "</body>";

            // Only the local flag is tested; when it is false the server path is taken whatever
            // the remote flag says.
            if (conf.isLocal()) {
                return conf.getCleaner().cleanUp(htmlCode);
            } else {
                String result = cleanOnServer(conf.getServerUrl(),
                        htmlCode, context);

                // The server reports failure in the reply itself: a reply starting with this tag
                // is thrown whole as the exception message.
                if (result.startsWith("<CLEANUPPROCESSERRORS>")) {
                    throw new Exception(result);
                }                

                return result;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // The message joins the caller's text, localized wording and the missing class name
            // taken from the exception.
            throw new Exception(errorMessage + "\n"
                    + context.getLangBase().getString("CLEAN_UP_ERROR_CLASS") + e.getMessage()
                    + context.getLangBase().getString("IS_NOT_FOUND"));
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * URL may be relative to the code base; if the code base cannot be parsed it stays null, and
     * URL must then be absolute.
     */
    public static String cleanOnServer(String URL, String htmlCode, EditorState context) throws Exception {
    	StringBuffer buffer = new StringBuffer();
    	
    	try {    	
	        // the clean-up URL may be relative to the code base
	        URL codeBase = null;
	        try {
	        	codeBase = new URL(context.getEditorBean().getCodeBase());
	        } catch (Exception e) {}
	        URL addr = new URL(codeBase, URL);
	        URLConnection connect = addr.openConnection();
	
	        // The body is written to memory first so its byte count is known for the
	        // Content-Length header before anything is sent.
	        ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
	        StringBuffer data = new StringBuffer();
	
	        // The one-argument URLEncoder.encode uses the platform default charset.
	        data.append("HTMLDATA=").append(URLEncoder.encode(htmlCode));        
	        Writer wr = null;
	        wr = new OutputStreamWriter(stream);
	
	        wr.write(data.toString());
	        wr.flush();
	
	        String contentLength = String.valueOf(stream.size());
	        connect.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
	        connect.setRequestProperty("Content-Length",contentLength);
	
	        connect.setDoOutput(true);
	        connect.setDoInput(true);
	        connect.setUseCaches(false);
	        stream.writeTo(connect.getOutputStream());
	
	        BufferedReader inputStream = new BufferedReader(new InputStreamReader(connect.getInputStream()));
	
	        String line = "";
	        try {
	        // Non-empty lines get CRLF appended and empty lines add nothing, so the reply lines
	        // "a", "", "b" give "a\r\nb\r\n" with the blank line dropped.
	        do {
	        	buffer.append(line);
	        	line = inputStream.readLine();
	        	if ( (line != null) && (!line.equals("")) )
	        		line = line + "\r\n";
	        } while (line != null);
	
	        } finally {
	        	inputStream.close();
	        }
    	} catch (Exception e) {
    		// Any failure, connection errors included, is replaced by one localized message; the
    		// original cause is only printed.
    		e.printStackTrace();
    		String message = context.getLangBase().getString("SERVER_SIDE_CLEAN_UP_DISABLED");
    		throw new Exception(message);
        }    	
    	
        return buffer.toString();
    }
}
