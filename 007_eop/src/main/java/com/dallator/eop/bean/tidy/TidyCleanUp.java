/*
 * Runs HTML through a JTidy Tidy instance to produce XHTML, with a clipboard variant that also
 * enables Word 2000 clean-up. Both methods encode the source string to bytes and configure the
 * shared Tidy object. They load options from a file or URL path when one is given, or else from
 * the supplied Properties, then parse and decode the result. They throw with Tidy's error text if
 * any parse errors were counted. setEncoding, which EditorState.setCaption calls, picks the
 * charset for both directions.
 */
package com.dallator.eop.bean.tidy;

import com.dallator.eop.bean.custom.CleanUpProcessWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Properties;

import org.w3c.tidy.Tidy;

public class TidyCleanUp implements CleanUpProcessWrapper {
	
	private Properties config;
	private String configPath;
	/**
	 * Shared across calls and never cleared, so each load adds to or overwrites keys left by
	 * earlier loads.
	 */
	private Properties loadedProps = new Properties();
	/**
	 * One Tidy instance serves both methods, so options set in one call persist into the next.
	 * Once cleanUpClipBoard has set Word2000, later cleanUp calls also run with it on.
	 */
	Tidy tidy = null;
	String encoding = null;
	
	public TidyCleanUp(Properties config, String configPath){
	
		this.config = config;
		tidy = new Tidy();
		this.configPath = configPath;		
		
	}

	public String cleanUp(String source) throws Exception{

		String cleaned = null;
		// Null or empty input skips Tidy and returns null, not an empty string.
		if(source != null && !source.equals("")){
		
			ByteArrayInputStream in = null;
			ByteArrayOutputStream out = null;
			byte[] buffer = null;

			if(encoding != null){
				
				// An encoding name Java does not support falls back to the platform default
				// charset for the input bytes; decoding at the end falls back the same way.
				try{buffer = source.getBytes(encoding);}catch(UnsupportedEncodingException use){
					buffer = source.getBytes();
				}
			}else{
		
				buffer = source.getBytes();
			}
			in = new ByteArrayInputStream(buffer);
		
			out = new ByteArrayOutputStream();
			ByteArrayOutputStream ostr = new ByteArrayOutputStream();
			// Errors go to an in-memory buffer, so their text can become the exception message
			// below.
			tidy.setErrout(new PrintWriter(ostr, true));
			tidy.setShowWarnings(false);
			tidy.setXHTML(true);
			tidy.setSmartIndent(true);
			tidy.setDocType("loose");
			if(encoding != null)
				tidy.setCharEncoding(getEncodingCode());

			
			if(configPath != null && !configPath.equals("")){
			
				// Paths starting with http or jar are opened as URLs; anything else is read as a
				// local file.
				if(!configPath.startsWith("http") && !configPath.startsWith("jar")){
				
					FileInputStream fs = new FileInputStream(new File(configPath));
					loadedProps.load(fs);
				}else{
				
					URL url = new URL(configPath);
					loadedProps.load(url.openStream());
				
				}
				tidy.setConfigurationFromProps(loadedProps);
			}else if(config != null){
				
				// Appends the new-empty-tags value to new-inline-tags in the caller's Properties
				// in place, so each call appends again. A missing key contributes the text null
				// through string concatenation.
				config.put("new-inline-tags", config.getProperty("new-inline-tags") + config.getProperty("new-empty-tags"));
				tidy.setConfigurationFromProps(config);

			}
		
			tidy.parse(in, out);
			if(encoding != null){
				try{
				cleaned = out.toString(encoding);
				}catch(UnsupportedEncodingException use){
				cleaned = out.toString();
				}
			}else{
		
				cleaned = out.toString();
			}
			// The output is already decoded, but any parse error discards it and throws with the
			// collected error text instead.
			if(tidy.getParseErrors() > 0){

				throw new Exception(ostr.toString());
			
			}
		}
		return cleaned;		
		
	}
	
	public void setEncoding(String encoding){
		
		this.encoding = encoding;
			
	}
	
	// maps the Java encoding name to the character encoding code passed to Tidy.setCharEncoding
	private int getEncodingCode(){
		
		// Matches are case-sensitive except for Cp1252. For example, UTF8 gives 3, cp1252 gives 2,
		// ISO2022JP gives 4 by prefix, and UTF-8 matches nothing and gives 0. Assumes encoding is
		// non-null, which both callers check first.
		if(encoding.equals("UTF8"))
			return 3;
		
		if(encoding.equalsIgnoreCase("Cp1252") || encoding.equals("ISO8859_1"))
			return 2;
			
		if(encoding.equals("ASCII"))
			return 1;
			
		if(encoding.startsWith("ISO2022"))
			return 4;
		
		if(encoding.equals("MacRoman"))
			return 5;
			
		return 0;	
	}
	
	public String cleanUpClipBoard(String source) throws Exception{

		String cleaned = null;
		if(source != null && !source.equals("")){
		
			ByteArrayInputStream in = null;
			ByteArrayOutputStream out = null;
			byte[] buffer = null;

			if(encoding != null){
				
				try{buffer = source.getBytes(encoding);
				}catch(UnsupportedEncodingException use){
					buffer = source.getBytes();
				}
			}else{
		
				buffer = source.getBytes();
			}
			in = new ByteArrayInputStream(buffer);
		
			out = new ByteArrayOutputStream();
			ByteArrayOutputStream ostr = new ByteArrayOutputStream();
			tidy.setErrout(new PrintWriter(ostr, true));
			tidy.setShowWarnings(false);
			tidy.setXHTML(true);
			tidy.setSmartIndent(true);
			tidy.setDocType("loose");
			// The only setting that differs from cleanUp.
			tidy.setWord2000(true);
			if(encoding != null)
			tidy.setCharEncoding(getEncodingCode());

			
			if(configPath != null && !configPath.equals("")){
			
				if(!configPath.startsWith("http") && !configPath.startsWith("jar")){
				
					FileInputStream fs = new FileInputStream(new File(configPath));
					loadedProps.load(fs);
				}else{
				
					URL url = new URL(configPath);
					loadedProps.load(url.openStream());
				
				}
				tidy.setConfigurationFromProps(loadedProps);
			}else if(config != null){
				
				config.put("new-inline-tags", config.getProperty("new-inline-tags") + config.getProperty("new-empty-tags"));
				tidy.setConfigurationFromProps(config);

			}
		
			tidy.parse(in, out);
			if(encoding != null){
				try{
				cleaned = out.toString(encoding);
				}catch(UnsupportedEncodingException use){
				cleaned = out.toString();
				}
			}else{
		
				cleaned = out.toString();
			}
			if(tidy.getParseErrors() > 0){

				throw new Exception(ostr.toString());
			
			}
		}
		return cleaned;		
		
	}


	
}
