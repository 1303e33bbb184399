/*
 * Holds the HTML clean-up settings and builds the clean-up object when it is first needed.
 * getCleaner either builds a TidyCleanUp that is given the editor's custom tags, or creates the
 * class named by setClassName through reflection. If that fails it falls back to TidyCleanUp, and
 * the result is cached until the class name changes. HtmlCleaner reads the local flag, server URL
 * and enabled flag to choose between cleaning in-process and posting to a server.
 */
package com.dallator.eop.bean.cleanup;

import com.dallator.eop.bean.custom.CleanUpProcessWrapper;
import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.bean.tidy.TidyCleanUp;
import com.dallator.eop.editor.resources.ImageResource;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class CleanUpConfig {

    private String className = null;
    
    private String serverUrl = null;
    
    boolean local = false;
    
    boolean enabled = true;
    
    boolean remote = false;
    
    private EditorState context = null;
    
    private String encoding = null;
    
    /**
     * Cached result of getCleaner; setClassName resets it to null so the next call builds a new
     * one.
     */
    CleanUpProcessWrapper cleaner = null;

    public CleanUpConfig(EditorState context) {
        this.context = context;
    }

    public void setClassName(String className) {     
        this.className = className;
        cleaner = null;
    }

    /**
     * Returns the cached cleaner when there is one; otherwise builds one, and returns null only if
     * every attempt to construct it throws.
     */
    public CleanUpProcessWrapper getCleaner() {
        Properties properties = new Properties();
        if (cleaner != null)
            return cleaner;
            
        // pass the custom tags on to the client side tidy, grouped by kind
        if ( (className == null) || (className.equalsIgnoreCase("com.dallator.eop.bean.util.clientsidetidy")) ) {
            Hashtable elements = context.getClonedAttributes();
            if (elements != null) {
                String empty = new String();
                String block = new String();
                String inline = new String();

                Enumeration keys = elements.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    ImageResource ir = (ImageResource) elements.get(key);
                    // Each key gets a trailing comma, so bundled tags x and y give new-empty-tags
                    // "x,y," in the Hashtable's enumeration order.
                    if (ir.isBundled())
                        empty += key + ",";
                    else if (ir.isSeparate())
                        block += key + ",";
                    else
                        inline += key + ",";
                }

                properties.put("new-inline-tags", inline);
                properties.put("new-blocklevel-tags", block);
                properties.put("new-empty-tags", empty);
            }
        }
            
        // The marker name gets a TidyCleanUp; any other name must be a class with a public
        // no-argument constructor that implements CleanUpProcessWrapper, and it receives none of
        // the tag properties.
        if (className != null) {
            try {
            	if (className.equalsIgnoreCase("com.dallator.eop.bean.util.clientsidetidy")) {
            		cleaner = new TidyCleanUp(properties, encoding);
		        	// A non-empty caption from the editor state overrides the encoding given to
		        	// the constructor.
		        	if (context.getCaption() != null && context.getCaption().length() > 0)
					    ((TidyCleanUp)cleaner).setEncoding(context.getCaption());
		        } else {
		        	cleaner = (CleanUpProcessWrapper) Class.forName(className).newInstance();
		        }
            } catch (Exception e) {
                // Failures such as an unknown class or a failed cast are only printed, which
                // leaves cleaner null so the fallback below runs.
                e.printStackTrace();
            }
        } 
        // This fallback also covers a null class name, because no branch above assigns cleaner in
        // that case.
        if (cleaner == null) {
            try {            	
            	cleaner = new TidyCleanUp(properties, encoding);
	        	if (context.getCaption() != null && context.getCaption().length() > 0)
				    ((TidyCleanUp)cleaner).setEncoding(context.getCaption());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cleaner;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isRemote() {
        return remote;
    }  
        
    public void setServerUrl(String serverUrl) {
    	this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
    	return serverUrl;
    }
    
    public void setEnabled(boolean enabled) {
    	this.enabled = enabled;
    }

    public boolean isEnabled() {
    	return enabled;
    }
    
    public void setEncoding(String encoding) {
    	this.encoding = encoding;
    }
    
    public String getEncoding() {
    	return this.encoding;
    }
}
