package com.dallator.diff.strategy;

import java.io.Writer;
import java.util.Stack;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Rodiff specific output filter that groups adjacent changes: a changed element (one with a
 * rodiff:index) that follows another changed sibling, with nothing but white space between
 * them, gets a rodiff:group holding the index of the first change of that run, so the editor
 * (DiffTracker, DiffIndexer) treats the run as one change.
 **/
public class EOPGroupingFilterOutput extends XMLFilterImpl {

  /** For each open element, the index of the change run it belongs to, "" if unchanged. */
  private final Stack runs = new Stack();

  /** The run that the next sibling joins if it is a change, or null. */
  private String openRun = null;

  /**
   * Writes the document to the writer, through this filter.
   */
  public void filterGroupingOutput(Document document, Writer out) throws Exception {
    SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance();
    TransformerHandler serializer = factory.newTransformerHandler();
    serializer.getTransformer().setOutputProperty(OutputKeys.METHOD, "xml");
    serializer.getTransformer().setOutputProperty(OutputKeys.INDENT, "no");
    serializer.setResult(new StreamResult(out));
    setContentHandler(serializer);
    SAXResult result = new SAXResult(this);
    result.setLexicalHandler(serializer);
    factory.newTransformer().transform(new DOMSource(document), result);
  }

  public void startElement(final String uri, final String localName, final String qName, Attributes atts)
    throws SAXException {
    final String index = atts.getValue("rodiff:index");
    String run = "";
    if (index != null && index.length() > 0) {
      run = index;
      if (openRun != null) {
        run = openRun;
        if (atts.getValue("rodiff:group") == null) {
          AttributesImpl impl = new AttributesImpl(atts);
          impl.addAttribute("http://www.dallator.com/ns/diff/rodiff", "group", "rodiff:group", "CDATA", run);
          atts = impl;
        }
      }
    }
    runs.push(run);
    openRun = null;
    super.startElement(uri, localName, qName, atts);
  }

  public void endElement(final String uri, final String localName, final String qName) throws SAXException {
    final String run = (String) runs.pop();
    openRun = run.length() > 0 ? run : null;
    super.endElement(uri, localName, qName);
  }

  public void characters(final char[] chars, final int start, final int length) throws SAXException {
    if (new String(chars, start, length).trim().length() > 0) {
      openRun = null;
    }
    super.characters(chars, start, length);
  }
}
