/*
 * Parses an actions XML document with a validating, namespace-aware SAX parser and sends its
 * elements to two consumers: an ActionLoader for the actions section and a MenuBuilder for the
 * contextmenu section. The constructor reads the beanui.dtd resource text and splices it in just
 * before the first "<actions", so the parser can validate against it. It then wraps the result in
 * a reader. Callers set the listener and the menu builder, then call parse. The SAX callbacks
 * track the open section by element name and forward start and end events to the matching
 * consumer, and drop them if that consumer is null.
 */
package com.dallator.eop.bean.action;

import com.dallator.eop.editor.errors.EditorException;
import com.dallator.eop.editor.util.StreamUtil;
import com.dallator.eop.editor.util.UrlResolver;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ActionsXmlParser extends DefaultHandler {

	protected Reader reader;

	protected SAXParser parser;

	protected String documentText;

	/**
	 * Optional; while null, events in the actions section are silently dropped.
	 */
	private ActionLoader elementListener = null;

	private MenuBuilder menuBuilder = null;

	/**
	 * Only the actions and contextmenu tags change this, so nested elements are routed by the
	 * section that encloses them.
	 */
	private String currentSection;

	String actionsDtd = null;

	public ActionsXmlParser(String xmlText) {
		super();

		try {

			// The field is always null for a new instance at this point, so the DTD resource is
			// read on every construction.
			if (actionsDtd == null)
				actionsDtd = StreamUtil.readText(null, UrlResolver
						.resolveResource(getClass(),
								"beanui.dtd", null).toString());
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Together with error() rethrowing, any validity error against the spliced DTD aborts
			// the parse.
			factory.setValidating(true);
			factory.setNamespaceAware(true);
			parser = factory.newSAXParser();

		} catch (Exception ex) {
			throw new IllegalStateException("Cannot set up the actions XML parser", ex);
		}

		// Must run after the try block, because insertDtd appends actionsDtd, which is only loaded
		// there.
		String xmlWithDTD = insertDtd(xmlText);
		reader = new StringReader(xmlWithDTD);

	}

	public void setMenuBuilder(MenuBuilder menuBuilder) {
		this.menuBuilder = menuBuilder;
	}

	public void setElementListener(ActionLoader listener) {
		elementListener = listener;
	}

	/**
	 * Example: "<?xml version='1.0'?><actions>..." becomes the prolog, then the DTD text, then
	 * "<actions>..."; text with no "<actions" is returned unchanged.
	 */
	private String insertDtd(String xmlText) {
		int index = xmlText.indexOf("<actions");
		if (index == -1)
			return xmlText;
		String actionsPart = xmlText.substring(index);
		String dtdPart = xmlText.substring(0, index);
		StringBuffer buffer = new StringBuffer(dtdPart);
		buffer.append(actionsDtd);
		buffer.append(actionsPart);

		return buffer.toString();
	}

	public void warning(SAXParseException saxPE) throws SAXException {
		System.out.println("warning : " + saxPE.getMessage());
	}

	/**
	 * Rethrowing turns recoverable validation errors into parse failures instead of letting SAX
	 * continue.
	 */
	public void error(SAXParseException saxPE) throws SAXException {
		throw saxPE;
	}

	public void fatalError(SAXParseException saxPE) throws SAXException {
		System.out.println("ERROR");
		throw saxPE;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Runs before dispatch so the section's own opening tag reaches its consumer; MenuBuilder
		// creates its root node from that contextmenu start.
		updateSection(qName);

		if (currentSection.equals("actions") && elementListener != null) {
			try {
				// Consumer exceptions are printed and swallowed, so one failing element does not
				// stop the rest of the document.
				elementListener.startElement(uri, localName, qName, attributes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (currentSection.equals("contextmenu") && menuBuilder != null) {
			try {
				menuBuilder.openElement(uri, localName, qName, attributes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The section is not reset on close, so the closing actions or contextmenu tag still
		// reaches its consumer; MenuBuilder hands over the finished tree on that close.
		if (currentSection.equals("actions") && elementListener != null) {
			try {
				elementListener.endElement(uri, localName, qName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (currentSection.equals("contextmenu") && menuBuilder != null) {
			try {
				menuBuilder.closeElement(uri, localName, qName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void updateSection(String sectionName) {
		if (sectionName.equals("actions")) {
			currentSection = "actions";
		} else if (sectionName.equals("contextmenu")) {
			currentSection = "contextmenu";
		}

	}

	public void parse() throws EditorException, SAXException, IOException {
		// The StringReader is consumed by this call, so each instance parses its text once.
		parser.parse(new InputSource(reader), this);
	}
}
