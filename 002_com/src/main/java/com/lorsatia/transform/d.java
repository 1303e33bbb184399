package com.lorsatia.transform;

import com.lorsatia.api.ComparatorFactoryImpl;
import com.lorsatia.api.BaseException;
import com.lorsatia.api.DualXmlReader;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * The compare pipeline: each source runs through the input filters, the two are compared,
 * and the delta runs through the output filters into the result. A filter stage is an
 * XMLFilter class or the URL of an XSLT stylesheet.
 */
public class d {
	private List inputFilters = new ArrayList();
	private List outputFilters = new ArrayList();
	private final Map features = new LinkedHashMap();
	private final Properties outputProperties = new Properties();

	/** Sets the stages that each source runs through before the comparison. */
	public void b(List filters) {
		inputFilters = filters;
	}

	/** Sets the stages that the delta runs through after the comparison. */
	public void d(List filters) {
		outputFilters = filters;
	}

	/** Sets a feature of the comparator. */
	public void c(String name, boolean value) {
		features.put(name, Boolean.valueOf(value));
	}

	/** Sets an output property of the result. */
	public void b(String name, String value) {
		outputProperties.setProperty(name, value);
	}

	/** Compares the two sources and writes the delta to the result. */
	public void b(Source first, Source second, Result result) throws BaseException {
		SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		DualXmlReader comparator = ComparatorFactoryImpl.newDualXmlReader();
		FlaggingErrorHandler listener = new FlaggingErrorHandler();
		comparator.setListener(listener);
		comparator.setFirstReader(chain(readerOf(first), inputFilters, factory));
		comparator.setFirstSource(SAXSource.sourceToInputSource(first));
		comparator.setSecondReader(chain(readerOf(second), inputFilters, factory));
		comparator.setSecondSource(SAXSource.sourceToInputSource(second));
		try {
			for (Iterator it = features.entrySet().iterator(); it.hasNext();) {
				Map.Entry feature = (Map.Entry) it.next();
				comparator.setFeature((String) feature.getKey(), ((Boolean) feature.getValue()).booleanValue());
			}
			XMLReader delta = chain(comparator, outputFilters, factory);
			Transformer serializer = factory.newTransformer();
			serializer.setOutputProperties(outputProperties);
			serializer.transform(new SAXSource(delta, new InputSource()), result);
		} catch (TransformerException e) {
			throw new TransformException(e.getMessage(), e);
		} catch (org.xml.sax.SAXException e) {
			throw new ProcessingException(e.getMessage(), e);
		}
	}

	private static XMLReader readerOf(Source source) throws BaseException {
		if (source instanceof SAXSource && ((SAXSource) source).getXMLReader() != null) {
			return ((SAXSource) source).getXMLReader();
		}
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			return parserFactory.newSAXParser().getXMLReader();
		} catch (Exception e) {
			throw new ProcessingException(e.getMessage(), e);
		}
	}

	private static XMLReader chain(XMLReader reader, List stages, SAXTransformerFactory factory)
			throws BaseException {
		XMLReader last = reader;
		for (Iterator it = stages.iterator(); it.hasNext();) {
			Object stage = it.next();
			XMLFilter filter;
			if (stage instanceof Class) {
				try {
					filter = (XMLFilter) ((Class) stage).getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					throw new ClassLoadException(e.getMessage(), e, (Class) stage);
				}
			} else {
				try {
					filter = factory.newXMLFilter(new StreamSource(((URL) stage).toString()));
				} catch (TransformerException e) {
					throw new TransformException(e.getMessage(), e);
				}
			}
			filter.setParent(last);
			last = filter;
		}
		return last;
	}
}
