package com.dallator.diff.strategy;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Rodiff specific output filter, turns rodiff pi, comment and cdata elements
 * back into processing instructions, comments and CDATA sections.
 **/
public class EOPUnrenderableFilterOutput extends XMLFilterImpl 
  implements ContentHandler, DTDHandler, EntityResolver, ErrorHandler, LexicalHandler {

  //variables used for element => Processing Instructions/Comment/Cdata conversion
  private boolean inPi = false;
  private boolean inComment = false;
  private boolean inCdataSection = false;
  private StringBuffer textBuffer = null;
  AttributesImpl currentAttributes = null;
  
  ////////////////////////////////////////////////////////////////////////
  // Internal state.
  ////////////////////////////////////////////////////////////////////////


  private XMLReader parent = null;
  private Locator locator = null;


  ////////////////////////////////////////////////////////////////////////
  // Event handlers.
  ////////////////////////////////////////////////////////////////////////

  private EntityResolver entityResolver = null;
  private DTDHandler dtdHandler = null;
  private ContentHandler contentHandler = null;
  private ErrorHandler errorHandler = null;

  boolean inDtd = false;
  boolean pendingFlag = false;
  StringBuffer spareBuffer = null;
  
  ////////////////////////////////////////////////////////////////////////
  // Constructors.
  ////////////////////////////////////////////////////////////////////////


  /**
   * Create a new filter.
   */
  public EOPUnrenderableFilterOutput () {
    super();
  }


  /**
   * Create a new filter with the specified parent.
   */
  public EOPUnrenderableFilterOutput (XMLReader parent) {
    super();
    setParent(parent);
  }


  ////////////////////////////////////////////////////////////////////////
  // Implementation of org.xml.sax.XMLFilter.
  ////////////////////////////////////////////////////////////////////////


  /**
   * Set the parent of this object.
   */
  public void setParent (XMLReader parent)
  {
    if (parent == null)
      throw new NullPointerException("Null parent");

    this.parent = parent;
  }


  /**
   * Get the parent of this object.
   */
  public XMLReader getParent ()
  {
    return parent;
  }


  ////////////////////////////////////////////////////////////////////////
  // Implementation of org.xml.sax.XMLReader.
  ////////////////////////////////////////////////////////////////////////


  /**
   * Set a feature for the parent XML reader.
   */
  public void setFeature (String name, boolean value)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    if (parent != null) {
      parent.setFeature(name, value);
    } else {
      throw new SAXNotRecognizedException("Feature: " + name);
    }
  }


  /**
   * Get a feature flag from the parent XML reader.
   */
  public boolean getFeature (String name)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    if (parent != null) {
      return parent.getFeature(name);
    } else {
      throw new SAXNotRecognizedException("Feature: " + name);
    }
  }


  /**
   * Set a property for the parent XML reader.
   */
  public void setProperty (String name, Object value)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    if (parent != null) {
      parent.setProperty(name, value);
    } else {
      throw new SAXNotRecognizedException("Property: " + name);
    }
  }


  /**
   * Get a property from the parent XML reader.
   */
  public Object getProperty (String name)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    if (parent != null) {
      return parent.getProperty(name);
    } else {
      throw new SAXNotRecognizedException("Property: " + name);
    }
  }


  /**
   * Set an entity resolver for this filter.
   */
  public void setEntityResolver (EntityResolver resolver)
  {
    if (resolver == null)
      throw new NullPointerException("Null entity resolver");

    this.entityResolver = resolver;
  }


  /**
   * Return this filter's entity resolver.
   */
  public EntityResolver getEntityResolver ()
  {
    return entityResolver;
  }


  /**
   * Set a DTD handler for the parent reader or this filter.
   */
  public void setDTDHandler (DTDHandler handler)
  {
    if (handler == null)
      throw new NullPointerException("Null DTD handler");

    this.dtdHandler = handler;
  }


  /**
   * Return this filter's DTD handler.
   */
  public DTDHandler getDTDHandler ()
  {
    return dtdHandler;
  }


  /**
   * Set a content handler for this filter.
   */
  public void setContentHandler (ContentHandler handler)
  {
    if (handler == null)
      throw new NullPointerException("Null content handler");

    this.contentHandler = handler;
  }


  /**
   * Return this filter's content handler.
   */
  public ContentHandler getContentHandler ()
  {
    return contentHandler;
  }


  /**
   * Set an error handler for the parent reader or this filter.
   */
  public void setErrorHandler (ErrorHandler handler)
  {
    if (handler == null)
      throw new NullPointerException("Null error handler");

    this.errorHandler = handler;
  }


  /**
   * Return this filter's error handler.
   */
  public ErrorHandler getErrorHandler ()
  {
    return errorHandler;
  }

  /**
   * Parse a document.
   */
  public void parse (InputSource input)
    throws SAXException, IOException
  {
    // Handlers are re-attached before every parse so that events from the parent always pass
    // through this filter.
    attachHandlers();
    parent.parse(input);
  }


  /**
   * Parse a document.
   */
  public void parse (String sysId)
    throws SAXException, IOException
  {
    parse(new InputSource(sysId));
  }
  
  /**
   * With no resolver set, returning null lets the parent resolve the entity itself.
   */
  public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException, IOException {
    if(entityResolver != null) {
      return entityResolver.resolveEntity(publicId, systemId);
    }
    return null;
  }

  public void notationDecl(final String name, final String publicId, final String systemId) throws SAXException {
    if(dtdHandler != null) {
      dtdHandler.notationDecl(name, publicId, systemId);
    }
  }

  public void unparsedEntityDecl(final String name, final String publicId, final String systemId, final String notationName) 
    throws SAXException {
    if(dtdHandler != null) {
      dtdHandler.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
  }

  public void setDocumentLocator(final Locator locator) {
    this.locator = locator;
    if(contentHandler != null) {
      contentHandler.setDocumentLocator(locator);
    }
  }

  public void startDocument() throws SAXException {
    if(contentHandler != null) {
      contentHandler.startDocument();
    }
  }

  public void endDocument() throws SAXException {
    if(contentHandler != null) {
      contentHandler.endDocument();
    }
  }

  public void startPrefixMapping(final String prefix, final String uri) throws SAXException {
    if(contentHandler != null) {
      contentHandler.startPrefixMapping(prefix, uri);
    }
  }

  public void endPrefixMapping(final String prefix) throws SAXException {
    if(contentHandler != null) {
      contentHandler.endPrefixMapping(prefix);
    }
  }

  public void startElement(final String uri, final String localName, final String qName, Attributes atts) 
    throws SAXException {
	 
	// Only for an element whose local name is html, a copy of its attributes gets an xmlns:rodiff
	// declaration, unless one is already reported. This declares the rodiff prefix in the output.
	if (localName.equals("html")) {
		AttributesImpl impl = new AttributesImpl(atts);
		if (atts.getValue("http://www.w3.org/2000/xmlns/", "rodiff") == null)
				impl.addAttribute("http://www.w3.org/2000/xmlns/", "rodiff", "xmlns:rodiff", "CDATA", "http://www.dallator.com/ns/diff/rodiff");
					
		atts = impl;
	}
	 
	// An element carrying ignore-element is passed on without that attribute and without
	// rodiff:insert and rodiff:delete, so it carries no change marking. All three are looked up by
	// qualified name.
	if (atts != null && atts.getValue(ignoreElementAttribute) != null) {
		atts.getValue(ignoreElementAttribute);
		
		//create a copy of attributes minus the ignore
		AttributesImpl impl = new AttributesImpl(atts);
		impl.removeAttribute(impl.getIndex(ignoreElementAttribute));
		int index = impl.getIndex("rodiff:" + "insert");
		if (index != -1)
			impl.removeAttribute(index);
		index = impl.getIndex("rodiff:" + "delete");
		if (index != -1)
			impl.removeAttribute(index);
		atts = impl;
	}
	
  	// detect start of rodiff PI, Comment or Cdata elements
  	if(handleRodiffElement(uri, localName, true)){
  		// Any element in the rodiff namespace starts buffering and is not forwarded. Its
  		// attributes are copied because SAX only guarantees the Attributes object during this
  		// call, and buildLabel reads them at the end tag.
  		textBuffer = new StringBuffer();
  		currentAttributes = new AttributesImpl(atts);
  		return;
  	}
  	
  	//check if this is an ins/del inside a PI, comment or cdata element
  	// if it is just start buffering its text 
  	if((inCdataSection || inComment || inPi) && (localName.equals("ins") || localName.equals("del"))){
  		// An ins or del inside a wrapper is not forwarded. The wrapper's text before it is emitted
  		// first; its own text gets its own buffer and is emitted with an insert or delete label
  		// when it ends.
  		if(textBuffer != null && textBuffer.length() > 0)
  			emitBuffered(localName);
  		textBuffer = new StringBuffer();
  		if(localName.equals("ins"))
  			inInsert = true;
  		else
  			inDelete = true;
  		
  		return;
  		
  	}
  	
	// style is matched by local name only, in any namespace. Inside style an unchanged wrapper
	// gets an empty label.
	if (localName.equals("style"))
		inStyle = true;
    if(contentHandler != null) {
      contentHandler.startElement(uri, localName, qName, atts);
    }
  }

  public void endElement(final String uri, final String localName, final String qName) throws SAXException {
	// detect end of rodiff PI, Comment or Cdata elements
	if(handleRodiffElement(uri, localName, true)){
  		// Order matters here: emitBuffered reads the inPi, inComment and inCdataSection flags and
  		// currentAttributes, so they are cleared only after the text is emitted.
  		emitBuffered(localName);
  		textBuffer = null;
  		currentAttributes = null;
  		handleRodiffElement(uri, localName, false);
  		return;
  	}
  	
  	//check if this is an ins/del inside a PI, comment or cdata element
  	// if it is emit the buffered text 
  	if((inCdataSection || inComment || inPi) && (localName.equals("ins") || localName.equals("del"))){
  		// The text is emitted before inInsert or inDelete is reset, because buildLabel reads them
  		// to choose the label.
  		emitBuffered(localName);
  		textBuffer = null;
  		if(localName.equals("ins"))
  			inInsert = false;
  		else
  			inDelete = false;
  		return;
  		
  	}
    
  	if (localName.equals("style"))
  		inStyle = false;

    if(contentHandler != null) {
      contentHandler.endElement(uri, localName, qName);
    }
  }

  public void characters(final char[] chars, final int start, final int length) throws SAXException {
    // While a wrapper, or an ins or del inside one, is open, text is collected instead of
    // forwarded. Text after an ins or del in a wrapper starts a new buffer for the wrapper.
    if(textBuffer == null && (inCdataSection || inComment || inPi))
      textBuffer = new StringBuffer();
    if(textBuffer != null) {
      textBuffer.append(chars, start, length);
      return;
    }
    
    if(contentHandler != null) {
      contentHandler.characters(chars, start, length);
    }
  }

  public void ignorableWhitespace(final char[] chars, final int start, final int length) throws SAXException {
    if(contentHandler != null) {
      contentHandler.ignorableWhitespace(chars, start, length);
    }
  }

  public void processingInstruction(final String target, final String data)
    throws SAXException {
    if(contentHandler != null) {
      contentHandler.processingInstruction(target, data);
    }
  }

  public void skippedEntity(final String name) throws SAXException {
    if(contentHandler != null) {
      contentHandler.skippedEntity(name);
    }
  }

  /**
   * Unlike the input filter, this filter forwards warnings.
   */
  public void warning(final SAXParseException exception) throws SAXException {
    if(errorHandler != null) {
      errorHandler.warning(exception);
    }
  }

  public void error(final SAXParseException exception) throws SAXException {
    if(errorHandler != null) {
      errorHandler.error(exception);
    }
  }

  public void fatalError(final SAXParseException exception) throws SAXException {
    if(errorHandler != null) {
      errorHandler.fatalError(exception);
    }
  }


  ////////////////////////////////////////////////////////////////////////
  // Internal convenience methods.
  ////////////////////////////////////////////////////////////////////////


  /**
   * Use the parent reader to connect all imported event handlers.
   *
   * This method allows the delegate to reconnect all event handlers.
   * It is guaranteed to be called before every parse.
   */
  private void attachHandlers ()
  {
    if (parent == null)
      throw new NullPointerException("No parent for filter");

    parent.setEntityResolver(this);
    parent.setDTDHandler(this);
    parent.setContentHandler(this);
    parent.setErrorHandler(this);
    try {
            // Without lexical-handler support the parent reports no comments or CDATA boundaries
            // to this filter. The failure is only printed.
            parent.setProperty(
                    "http://xml.org/sax/properties/lexical-handler", this);
          } catch (SAXNotRecognizedException e) {
            e.printStackTrace();
          } catch (SAXNotSupportedException e) {
            e.printStackTrace();
          }
  }

  //////////////////////////////////////////////////////////////
  // LexicalHandler implementation
  //////////////////////////////////////////////////////////////
  
  //'pi' is handled by the processingInstruction method of the content handler

  public void comment(final char[] chars, final int start, final int length) throws SAXException {
	  if (contentHandler instanceof LexicalHandler)
		  ((LexicalHandler)contentHandler).comment(chars, start, length);
  }

  public void endCDATA() throws SAXException {
	  if (contentHandler instanceof LexicalHandler)
		  ((LexicalHandler)contentHandler).endCDATA();
  }

  public void endDTD() throws SAXException {
    inDtd = false;
  }

  public void endEntity(final String name) throws SAXException {
  }

  public void startCDATA() throws SAXException {
	  if (contentHandler instanceof LexicalHandler)
		((LexicalHandler)contentHandler).startCDATA();
  }

  public void startDTD(final String name, final String publicId, final String systemId) throws SAXException {
  }

  public void startEntity(final String name) throws SAXException {
  }
  
  /**
   * These labels are shared by all instances and are not final, so changing one changes the labels
   * every filter writes.
   */
  static String insertLabel = "insert";
  static String deleteLabel = "delete";
  static String unchangedLabel = "unchanged";
  static String ignoreElementAttribute = "ignore-element";
  
  private boolean inInsert = false;
  private boolean inDelete = false;
  private boolean inStyle = false;
  
  /**
   * This returns true for every element in the rodiff namespace, not only pi, comment and cdata. A
   * start sets the matching flag and an end clears it.
   */
  private boolean handleRodiffElement(final String uri, final String localName, final boolean start){
	  //check its rodiff namespace
	  if(uri.equals("http://www.dallator.com/ns/diff/rodiff")){
		  
		  if(localName.equals("pi")){
			  inPi = start;
		  }
		  else if(localName.equals("comment")){
			  inComment = start;
		  }
		  else if(localName.equals("cdata")){
			  inCdataSection = start;
		  }
		  return true;
	  }
	  return false;
  }
  
  private void emitBuffered(final String localName) throws SAXException{
	if(textBuffer == null){
		return;
	}
	
	final String contents;	
	
	// For a PI the label becomes the target and the buffered text the data. For example, label
	// unchanged and text xml-stylesheet href='a.css' give <?unchanged xml-stylesheet
	// href='a.css'?>.
	final String label_modifier = buildLabel();
	
	if (inCdataSection) {
	// The label and a space go in front of the text. For example, label insert2 and text a<b give
	// insert2 a<b.
	contents = textBuffer.insert(0, label_modifier + " ").toString();
	// startCDATA and endCDATA only reach the content handler when it is also a LexicalHandler;
	// otherwise the text arrives as plain characters.
	startCDATA();
	// The text is written straight to contentHandler, since this.characters would append it back
	// into textBuffer, which is still set.
	contentHandler.characters(contents.toCharArray(), 0, contents.length());
	endCDATA();
	} else if (inComment) {	
		contents = textBuffer.insert(0, label_modifier + " ").toString();	
		// Comments likewise reach the content handler only when it is a LexicalHandler, and are
		// dropped otherwise.
		comment(contents.toCharArray(), 0, contents.length());
	} else if (inPi) {
		//always append label even if empty
		processingInstruction(label_modifier,textBuffer.toString());
	}
 	
  }
  
  /**
   * The label is chosen in this order: an open ins or del child first, then rodiff:insert or
   * rodiff:delete on the wrapper, then an empty label inside style, and otherwise unchanged.
   * rodiff:index is appended, so an ins under a wrapper with rodiff:index="3" gives insert3. This
   * is only called while a wrapper is open, so currentAttributes is set.
   */
  String buildLabel() {
	  String label = "";
	  
	  //get index
	  String index_attr = currentAttributes.getValue("rodiff:index");
	  // A missing index adds nothing, so the label stays insert, delete or unchanged.
	  if(index_attr == null){
		  index_attr = "";
	  }
	  
	  if(inInsert)
		  label = insertLabel + index_attr;
	  else if(inDelete)
		  label = deleteLabel + index_attr;
	  else{
	  //mark it as insert or delete; inside style no label is used
	  String insert_attr = currentAttributes.getValue("rodiff:insert");
	  String delete_attr = currentAttributes.getValue("rodiff:delete");	  
	  
	  	  if(insert_attr != null)
	  		  label = insertLabel + index_attr;
	  	  else if(delete_attr != null)
	  		  label = deleteLabel + index_attr;
	  	  else if(inStyle)
	  		  label = "";
	  	  else {
	  		  //mark it unchanged
	  		  label = unchangedLabel + index_attr;
	  	  }
	  }
	  
	  return label;
  }
}
