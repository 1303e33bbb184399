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
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Rodiff specific input filter, wraps processing instructions, comments and
 * CDATA sections as rodiff elements.
 **/
public class EOPUnrenderableFilterInput
    implements XMLFilter, ContentHandler, DTDHandler, EntityResolver, ErrorHandler,
               LexicalHandler {

  // Whether the lorsatia prefix mapping has already been emitted
  private boolean prefixMapped = false;   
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
  
  ////////////////////////////////////////////////////////////////////////
  // Constructors.
  ////////////////////////////////////////////////////////////////////////


  /**
   * Create a new filter.
   */
  public EOPUnrenderableFilterInput () {
    super();
  }


  /**
   * Create a new filter with the specified parent.
   */
  public EOPUnrenderableFilterInput (XMLReader parent) {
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
    // Without a parent, features and properties are reported as unrecognized rather than stored.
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
    // The given resolver is ignored; a DiffEntityResolver is always used.
    entityResolver = new DiffEntityResolver();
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
    // The setters reject null, but the event methods still null-check because a handler may never
    // have been set.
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
    // Handlers are re-attached before every parse, so this filter always sits between the parent
    // and the handlers set on it, even if the parent's handlers were changed in between.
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
  
  public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException, IOException {
    // Created lazily so that entity resolution works even if setEntityResolver was never called.
    if(null == entityResolver) {
      entityResolver = new DiffEntityResolver();
    }
    return entityResolver.resolveEntity(publicId, systemId);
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

  public void startElement(final String uri, final String localName, final String qName, final Attributes atts) 
    throws SAXException {
    if(!prefixMapped) {
      // The lorsatia prefix is mapped only once, before the first element or wrapper. It is never
      // unmapped, so it stays in scope to the end of the document.
      startPrefixMapping("lorsatia", "http://www.lorsatia.com/ns/well-formed-delta-v1");
      prefixMapped = true;
    }
    
    if(contentHandler != null) {
      contentHandler.startElement(uri, localName, qName, atts);
    }
  }

  public void endElement(final String uri, final String localName, final String qName) throws SAXException {
    if(contentHandler != null) {
      contentHandler.endElement(uri, localName, qName);
    }
  }

  public void characters(final char[] chars, final int start, final int length) throws SAXException {
    // Inside a CDATA section no text reaches the content handler. It is held back and emitted
    // once, wrapped, by endCDATA.
    if(inCdata) {
      cdataBuffer.append(chars, start, length);       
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
    final AttributesImpl atts = new AttributesImpl();
    // A PI, comment or CDATA section can arrive before any element, so each wrapper path maps the
    // prefix itself before opening its wrapper.
    if(!prefixMapped) {
      startPrefixMapping("lorsatia", "http://www.lorsatia.com/ns/well-formed-delta-v1");
      prefixMapped = true;
    }
    
    atts.addAttribute(
       "http://www.lorsatia.com/ns/well-formed-delta-v1",
       "word-by-word",
       "lorsatia:word-by-word",
       "PCDATA",
       "false");
    //wrap as our custom PI
    startElement("http://www.dallator.com/ns/diff/rodiff", "pi", "rodiff:pi", atts );
    
    // Target and data are joined with one space. For example, target xml-stylesheet and data
    // href='a.css' give the text xml-stylesheet href='a.css'.
    final String pi = target + " " + data;
    // These calls go through this filter's own handlers, so the wrapper gets the same prefix and
    // null checks as parsed elements.
    characters(pi.toCharArray(),0,pi.length());
    endElement("http://www.dallator.com/ns/diff/rodiff", "pi", "rodiff:pi");
  }

  public void skippedEntity(final String name) throws SAXException {
    if(contentHandler != null) {
      contentHandler.skippedEntity(name);
    }
  }

  public void warning(final SAXParseException exception) throws SAXException {
    // warnings are ignored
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
      // Without lexical-handler support the parent reports no comments or CDATA boundaries, so
      // nothing of those is wrapped. The failure is only printed and parsing still goes ahead.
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

  boolean inCdata = false;
  /**
   * This stays null until the first startCDATA; endCDATA relies on a preceding startCDATA having
   * created it.
   */
  StringBuffer cdataBuffer = null;
  
  public void comment(final char[] chars, final int start, final int length) throws SAXException {
    // Comments inside the DTD are neither wrapped nor forwarded.
    if(!inDtd) {  
      //wrap as our custom COMMENT
      if(!prefixMapped) {
        startPrefixMapping("lorsatia", "http://www.lorsatia.com/ns/well-formed-delta-v1");
        prefixMapped = true;
      }
      
      String comment = new String(chars, start, length);
      
      final AttributesImpl atts = new AttributesImpl();
      atts.addAttribute(
          "http://www.lorsatia.com/ns/well-formed-delta-v1",
          "word-by-word",
          "lorsatia:word-by-word",
          "PCDATA",
          "false");
      startElement("http://www.dallator.com/ns/diff/rodiff", "comment", "rodiff:comment", atts);
      // The wrapper holds the comment text exactly as given, with no label added.
      characters(chars, start, length);

      endElement("http://www.dallator.com/ns/diff/rodiff", "comment", "rodiff:comment");   
    }   
  }

  public void endCDATA() throws SAXException {
    // This must be cleared first, because the characters call below goes through this.characters,
    // which would otherwise append the text back into cdataBuffer.
    inCdata = false;
    if(!prefixMapped) {
      startPrefixMapping("lorsatia", "http://www.lorsatia.com/ns/well-formed-delta-v1");
      prefixMapped = true;
    }
    //wrap as our custom CDATA
    final String cdata = cdataBuffer.toString();
    final AttributesImpl atts = new AttributesImpl();
        atts.addAttribute(
             "http://www.lorsatia.com/ns/well-formed-delta-v1",
             "word-by-word",
             "lorsatia:word-by-word",
             "PCDATA",
             "false");
    startElement("http://www.dallator.com/ns/diff/rodiff", "cdata", "rodiff:cdata", atts );
    // The whole section is emitted as one characters event, however many chunks the parser
    // delivered.
    characters(cdata.toCharArray(),0, cdata.length());
    endElement("http://www.dallator.com/ns/diff/rodiff", "cdata", "rodiff:cdata");
  }

  public void endDTD() throws SAXException {
    inDtd = false;
  }

  public void endEntity(final String name) throws SAXException {
  }

  public void startCDATA() throws SAXException {
    inCdata = true;
    // Each section gets a fresh buffer, so text from an earlier section never carries into the
    // next.
    cdataBuffer = new StringBuffer();
  }

  public void startDTD(final String name, final String publicId, final String systemId) throws SAXException {
    // comments inside the DTD are not wrapped
    inDtd = true;
  }

  public void startEntity(final String name) throws SAXException {
  }
}
