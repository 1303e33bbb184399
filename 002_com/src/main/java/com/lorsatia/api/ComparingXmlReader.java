/*
 * Adapts a ComparatorBase to the SAX XMLReader interface, so that comparing two XML inputs looks
 * like an ordinary parse call. Callers set two input sources, and optionally two readers, along
 * with a content handler and an error handler. parse wraps each source with its reader in a
 * SAXSource and passes both to the engine, which writes its output into a SAXResult around the
 * content handler. Features and properties are delegated to the engine, with FeatureException
 * turned into SAXNotRecognizedException. Engine errors reach the SAX error handler through an
 * ErrorForwarder installed in the constructor, which reads the handler back through
 * errorHandlerOf.
 */
package com.lorsatia.api;

import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class ComparingXmlReader implements DualXmlReader {
	private XMLReader firstReader;
	private XMLReader secondReader;
	private InputSource firstSource;
	private InputSource secondSource;
	private ErrorHandler errorHandler=null;
	private ComparatorBase engine;
	private EntityResolver entityResolver=null;
	private DTDHandler dtdHandler=null;
	private ContentHandler contentHandler;
	
	/**
	 * Installs the forwarder so engine errors reach whatever error handler is set when parse runs;
	 * a later setListener call replaces this listener on the engine.
	 */
	ComparingXmlReader(ComparatorBase engine){
		super();
		this.engine=engine;
		engine.setErrorListener(new ErrorForwarder(this));
	}
	
	
	public XMLReader getFirstReader() { return firstReader; }

	public void setFirstReader(XMLReader reader) { firstReader = reader; }

	public InputSource getFirstSource() { return firstSource; }

	public void setFirstSource(InputSource source) { firstSource = source; }



	public XMLReader getSecondReader() { return secondReader; }

	public void setSecondReader(XMLReader reader) { secondReader = reader; }

	public InputSource getSecondSource() { return secondSource; }

	public void setSecondSource(InputSource source) { secondSource = source; }

	
	/**
	 * Feature flags live in the engine; an unknown name surfaces as SAXNotRecognizedException,
	 * with the name appended to a message table entry.
	 */
	public boolean getFeature(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException {
		try {
			return engine.getFlag(name);
		} catch(FeatureException e) {
			throw new SAXNotRecognizedException( messages[ 2 ] + name
					+ "");
		}
	}
	
	 public void setFeature(String name, boolean value)
		        throws SAXNotRecognizedException, SAXNotSupportedException {
		 try {
			 engine.setFlag(name, value);
		 } catch(FeatureException e) {
				throw new SAXNotRecognizedException( messages[ 2 ] + name
						+ "");
		 }
	 }
	 
	 /**
	  * Same translation as for features, but using the property entry of the message table.
	  */
	 public Object getProperty(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException {
		 try {
			 return engine.readProperty(name);
		 } catch(FeatureException e) {
			 throw new SAXNotRecognizedException( messages[ 3 ] + name
						+ "");
		 }
	 }
	 
	 public void setProperty(String name, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException {
		 try {
			 engine.storeProperty(name, value);
		 } catch(FeatureException e) {
			 throw new SAXNotRecognizedException( messages[ 3 ] + name
						+ "");
		 }
	 }
	 
	 public void setEntityResolver(EntityResolver resolver) {
		 entityResolver=resolver;
	 }
	 
	 public EntityResolver getEntityResolver() {
		 return entityResolver;
	 }
	 
	public void setDTDHandler(DTDHandler handler)
	{
		dtdHandler=handler;
	}
	
	public DTDHandler getDTDHandler() { return dtdHandler; }
		
	public void setContentHandler(ContentHandler content_handler)
	{
		contentHandler=content_handler;
	}

	public ContentHandler getContentHandler() { return contentHandler; }
	
	public void setErrorHandler(ErrorHandler handler)
	{
		errorHandler=handler;
	}

	
	public ErrorHandler getErrorHandler() { return errorHandler; }
	
	public void setListener(ComparisonListener listener) {
		engine.setErrorListener(listener);
	}
	
	
	// Compares the first and second sources; the given input is not used.
	public void parse(InputSource input)
        throws IOException, SAXException {
		// A DefaultHandler is substituted so the fatalError calls below always have a target;
		// DefaultHandler.fatalError itself throws the exception it receives.
		if (errorHandler==null) errorHandler=new DefaultHandler();
		// A missing reader is created from the default JAXP SAXParserFactory; a failure there is
		// reported as fatal with the source's public and system IDs, then rethrown.
		if (firstReader==null) { 
			try {
				SAXParserFactory factory=SAXParserFactory.newInstance();
				SAXParser parser=factory.newSAXParser();
				firstReader=parser.getXMLReader();
			} catch (Exception e) {
				SAXParseException spe=new SAXParseException(messages[1],firstSource.getPublicId(),firstSource.getSystemId(),0,0,e);
				spe.initCause(e);
				errorHandler.fatalError(spe);
				throw spe;
			}
		}
		if (secondReader==null) { 
			try {
				SAXParserFactory factory=SAXParserFactory.newInstance();
				SAXParser parser=factory.newSAXParser();
				secondReader=parser.getXMLReader();
			} catch (Exception e) {
				SAXParseException spe=new SAXParseException(messages[1],secondSource.getPublicId(),secondSource.getSystemId(),0,0,e);
				spe.initCause(e);
				errorHandler.fatalError(spe);
				throw spe;
			}
		}
		// Both sources are required; without them a plain SAXException is thrown and the error
		// handler is not called.
		if(firstSource!=null && secondSource!=null) 
	    {
			try {
				engine.compare(
						new SAXSource(firstReader,firstSource),
						new SAXSource(secondReader,secondSource),
						new SAXResult(getContentHandler()));
			} catch (CategorizedException e) {
				// An engine exception whose cause is already a SAXParseException passes that cause
				// on unchanged, keeping its location; otherwise the engine exception is wrapped
				// with itself as cause. Each path calls fatalError and then throws.
				Throwable cause=e.getCause();
				if (cause==null) { 
					SAXParseException spe = new SAXParseException(e.getMessage(),null,e);
					spe.initCause(e);			
					errorHandler.fatalError(spe);
					throw spe;
				} else {
					if (cause instanceof SAXParseException) {
						errorHandler.fatalError((SAXParseException)cause);
						throw (SAXParseException)cause;
					} else {
						SAXParseException spe = new SAXParseException(e.getMessage(),null,e);
						spe.initCause(e);			
						errorHandler.fatalError(spe);
						throw spe;
					}
						
				}
			} 
		} else 
			throw new SAXException(messages[0]
		);
	}
		
	/**
	 * Only builds an InputSource, which the other parse method ignores in favour of the two
	 * configured sources.
	 */
	public void parse(String systemId)
        throws IOException, SAXException {
		parse(new InputSource(systemId));
	}
	
	/**
	 * Gives ErrorForwarder the handler current at the moment of each error, not the one present at
	 * construction.
	 */
	static ErrorHandler errorHandlerOf(ComparingXmlReader reader) {
		return reader.errorHandler;
	}
	/**
	 * Filled once by the static initializer; entries 0 to 3 are used by parse and by the feature
	 * and property methods.
	 */
	private static final String[] messages;
	// Decodes an entry of the message table.
	private static String decodeString(char[] s) {
		for (int i=0,l=s.length;i<l;i++) {
			s[i]^=(new int[]{97, 119, 46, 77, 34})[i%5];
		}
		return new String(s).intern();
	}
	/**
	 * Only a one-character input gets an extra XOR before decodeString; longer inputs pass through
	 * unchanged.
	 */
	private static char[] decodeChars(String s) {
		char[] chars=s.toCharArray();
		if (chars.length == 1) chars[0]^=34;
		return chars;
	}
	static {
		String[] strings=new String[4];
		for (int i=0,l=strings.length;i<l;i++) {
			switch(i) {
			case 0:
				strings[i]=decodeString(decodeChars(""));
				break;
			case 1:
				strings[i]=decodeString(decodeChars(""));
				break;
			case 2:
				strings[i]=decodeString(decodeChars(""));
				break;
			case 3:
				strings[i]=decodeString(decodeChars(""));
				break;
			}
		}
		messages=strings;
	}
}
