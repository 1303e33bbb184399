/*
 * Bridges engine ComparisonListener callbacks to the SAX ErrorHandler of the owning
 * ComparingXmlReader. Each callback wraps the exception in a SAXParseException, with the exception
 * as cause, and calls the matching handler method. Any SAXException thrown by the handler is
 * swallowed. Errors and fatal errors are then rethrown to the engine, while warnings return
 * normally.
 */
package com.lorsatia.api;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class ErrorForwarder implements ComparisonListener {
	private final ComparingXmlReader owner;
	/**
	 * Starts false and has no setter here, so isEnabled always returns false.
	 */
	private boolean enabled;
	
	ErrorForwarder(ComparingXmlReader owner) {
		super(); 
		this.owner=owner;
		enabled=false;
	}

	public void onError(CategorizedException e) throws CategorizedException {
		try {
			SAXParseException spe = new SAXParseException(e.getMessage(),null,e);
			spe.initCause(e);			
			// Looked up on every call, so a handler set after this forwarder was built is still
			// used.
			ComparingXmlReader.errorHandlerOf(owner).error(spe);
		} catch (SAXException se) {
			// Do nothing
		}
		throw e;
	}

	public void onFatalError(CategorizedException e)
			throws CategorizedException {
		try {
			SAXParseException spe = new SAXParseException(e.getMessage(),null,e);
			spe.initCause(e);			
			ComparingXmlReader.errorHandlerOf(owner).fatalError(spe);
		} catch (SAXException se) {
			// Do nothing
		}
		throw e;
	}

	public boolean isEnabled() { return enabled; }

	public void onWarning(CategorizedException e) throws CategorizedException {
		try {
			SAXParseException spe = new SAXParseException(e.getMessage(),null,e);
			spe.initCause(e);			
			ComparingXmlReader.errorHandlerOf(owner).warning(spe);
		} catch (SAXException se) {
			// Do nothing
		}
	}
	
}
