/*
 * Compares two XML or XHTML documents given as strings and returns the difference as serialized
 * XML. diff first reads each side's doctype with a SAX lexical handler and puts an XHTML 1.0
 * Transitional doctype in front of any side that lacks one. It then optionally runs the configured
 * filter stylesheet over both sides, and runDiff builds lists of input and output stages for the
 * pipeline object. runPipeline feeds that object two SAX sources whose readers use
 * DiffEntityResolver. The fields sourceDoctype, targetDoctype and codebase are set by diff and
 * read by later helpers, so those helpers depend on diff having run first on the same instance.
 * runEnhancedDiff takes a separate route through a DOM result, grouping post-processing and a SAX
 * output filter chain.
 */
package com.dallator.diff.strategy;

import com.lorsatia.transform.d;
import com.lorsatia.pipe.filters.NormalizeSpace;
import com.dallator.diff.AbstractDiffStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The config map and the filterContent stylesheet text come from AbstractDiffStrategy. The
 * instance fields below carry state from one step of a diff call to the next.
 */
public class LorsaTiaStrategy extends AbstractDiffStrategy {
	
	/**
	 * Set by parseDoctypes, which substitutes a default XHTML doctype when none is read, so after
	 * it runs neither field is null.
	 */
	DocType sourceDoctype = null;
	DocType targetDoctype = null;
	/**
	 * Static, so the flag is shared by all instances. Because diff keeps the current value when
	 * config has no "debug" entry, a true value stays set for later calls.
	 */
	static boolean debug = false;
	/**
	 * Inserted by addDocType. Its system id is relative, so it resolves against whatever system id
	 * the InputSource carries: codebase or the bundled dtd/ resource folder.
	 */
	private final String XHTML_DOCTYPE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \""
            + "xhtml1-transitional.dtd" + "\">";
	/**
	 * Read from config on every diff call. When absent it is null, and system ids then fall back
	 * to class resources.
	 */
	private String codebase = null;
	
	public String diff(String sourceData, String targetData) throws Exception {
		String _sourceData = null;
		String _targetData = null;
		// Removing the key afterwards keeps it out of the entries that applyConfig later turns
		// into transformer output properties.
		codebase = (String) config.get("codebase");
		Boolean debugStr = (Boolean) config.get("debug");
		// For example, a config entry "debug" = Boolean.TRUE sets the static flag, and a missing
		// entry leaves it as it was.
		debug = debugStr == null? debug: debugStr.booleanValue();
		config.remove("codebase");

		//find out the doctype of input files if exist
		this.parseDoctypes(new InputSource(new StringReader(sourceData)), new InputSource(new StringReader(targetData)));
		// ensureDoctype changes the text only when hasDoctype finds no declaration, in which case
		// the XHTML Transitional declaration is added.
		sourceData = this.ensureDoctype(sourceData, sourceDoctype);
		targetData = this.ensureDoctype(targetData, targetDoctype);
		
		if (this.filterContent != null) {
        	InputSource sourceSource = new InputSource(new StringReader(sourceData));
        	// publicId cannot be null here because DocType stores a null public id as "". A side
        	// gets codebase as its base only when it is neither XHTML 1.0 Transitional by public
        	// id nor by system id suffix, and a codebase was given. Otherwise it gets the bundled
        	// dtd/ folder, for example for a document carrying the default XHTML doctype.
        	if (!sourceDoctype.publicId.equals("-//W3C//DTD XHTML 1.0 Transitional//EN") && 
        		(sourceDoctype.systemId == null || !sourceDoctype.systemId.endsWith("xhtml1-transitional.dtd")) &&
        		codebase != null) {
			  sourceSource.setSystemId(codebase);        		
        	} else {
        	  sourceSource.setSystemId(this.getDtdBaseUri());
        	}
        	
        	InputSource targetSource = new InputSource(new StringReader(targetData));
        	// Same choice of base as for the source side, made independently, so the two sides may
        	// end up with different system ids.
        	if (!targetDoctype.publicId.equals("-//W3C//DTD XHTML 1.0 Transitional//EN") && 
        		(targetDoctype.systemId == null || !targetDoctype.systemId.endsWith("xhtml1-transitional.dtd")) &&
        		codebase != null)             	{
        		targetSource.setSystemId(codebase);
        	} else {
        	  targetSource.setSystemId(this.getDtdBaseUri());
        	}
        	
        	// The filter stylesheet runs on both sides before diffing. On failure, applyFilter
        	// logs and returns null, so the unfiltered text is diffed.
        	String s = this.applyFilter(sourceSource, false);
        	if (s != null) {
        		_sourceData = s;
        	}
        	s = this.applyFilter(targetSource, false);
        	if (s != null) {
        		_targetData = s;
        	}
        }

        // With no filter stylesheet, or when filtering failed, the doctype-completed input text is
        // diffed.
        if (_sourceData == null) {
        	_sourceData = sourceData;
        }
        if (_targetData == null) {
        	_targetData = targetData;
        }
        // In debug mode the whole pipeline runs an extra time, with the debug output stages, and
        // the result is printed before the real diff runs.
        if (LorsaTiaStrategy.debug)
        {
        	printDebugDiff(new InputSource(new StringReader(_sourceData)), new InputSource(new StringReader(_targetData)));
        }
        
        // Fresh InputSources are built because each StringReader can be consumed by only one
        // parse.
        return runDiff(new InputSource(new StringReader(_sourceData)), new InputSource(new StringReader(_targetData)));
	}
	
	public String diff(InputStream sourceFIS, InputStream targetFIS) throws Exception {
	    throw new RuntimeException("This method doesn't supported yet");
	}

	
	/**
	 * This method reads through the input files passed in and looks for a doc type declaration.
	 * If found will set the public-id, system-id, and root element name of the file in the class
	 * level fields sourceDoctype and targetDoctype, otherwise an XHTML 1.0 Transitional doctype is used.
	 */
	void parseDoctypes(InputSource sourceDoc, InputSource targetDoc) {
		// readDoctype returns null both when the document has no DOCTYPE and when parsing fails.
		sourceDoctype = this.readDoctype(sourceDoc);
		if (sourceDoctype == null) {
			sourceDoctype = new DocType("html", "-//W3C//DTD XHTML 1.0 Transitional//EN", "xhtml1-transitional.dtd");
		}
		targetDoctype = this.readDoctype(targetDoc);
		if (targetDoctype == null) {
			targetDoctype = new DocType("html", "-//W3C//DTD XHTML 1.0 Transitional//EN", "xhtml1-transitional.dtd");
		}
	}

    /**
     * The returned list mixes Class objects and one stylesheet URL, in pipeline order:
     * unrenderable-content input filter, whitespace normalization, xhtml-infilter1.xsl, then the
     * word-by-word input filter. The classes are loaded once and cached in the static fields at
     * the end of the class.
     */
    List buildInputFilters() throws Exception {
        List stages = new ArrayList();
        if (eopUnrenderableFilterInputClass == null) {
            eopUnrenderableFilterInputClass = classForName("com.dallator.diff.strategy.EOPUnrenderableFilterInput");
        }
        stages.add(eopUnrenderableFilterInputClass);

        if (normalizeSpaceClass == null) {
            normalizeSpaceClass = classForName("com.lorsatia.pipe.filters.NormalizeSpace");
        }
        stages.add(normalizeSpaceClass);
 
        // getResource resolves the stylesheet in this class's package. If the stylesheet is
        // absent, it returns null and toString throws NullPointerException.
        stages.add(new URL(getClass().getResource("xhtml-infilter1.xsl").toString()));
      
        if (wordByWordInfilterClass == null) {
            wordByWordInfilterClass = classForName("com.lorsatia.pipe.filters.WordByWordInfilter");
        }
        stages.add(wordByWordInfilterClass);

        return stages;

    }

    /**
     * With isDebug true only the two word-by-word output stages are listed. The output stylesheet
     * and the two EOP output filters are left out, so printDebugDiff shows the result before those
     * stages.
     */
    List buildOutputFilters(boolean isDebug) throws Exception {

        List stages = new ArrayList();

        if (wordByWordOutfilter1Class == null) {
            wordByWordOutfilter1Class = classForName("com.lorsatia.pipe.filters.WordByWordOutfilter1");
        }
        stages.add(wordByWordOutfilter1Class);
 
         
        if (wordByWordOutfilter2Class == null) {
            wordByWordOutfilter2Class = classForName("com.lorsatia.pipe.filters.WordByWordOutfilter2");
        }
        stages.add(wordByWordOutfilter2Class);

        if (!isDebug) {
        stages.add(new URL(getClass().getResource("xhtml-outfilter1.xsl").toString()));

        if (eopIgnoreFilterClass == null) {
            eopIgnoreFilterClass = classForName("com.dallator.diff.strategy.EOPIgnoreFilter");
        }
        stages.add(eopIgnoreFilterClass);

         if (eopUnrenderableFilterOutputClass == null) {
             eopUnrenderableFilterOutputClass = classForName("com.dallator.diff.strategy.EOPUnrenderableFilterOutput");
         }
        stages.add(eopUnrenderableFilterOutputClass);
        }

        return stages;

    }

    /**
     * The input stage list is passed to the pipeline object through b and the non-debug output
     * list through d, before runPipeline supplies the two sources.
     */
    String runDiff(InputSource sourceSource, InputSource targetSource) throws Exception {

        d pipeline = new d();
        pipeline.b(this.buildInputFilters());
      
        pipeline.d(buildOutputFilters(false));
        return runPipeline(sourceSource, targetSource, pipeline);

    }
    
    /**
     * An alternative diff route with its own stage set (NormalizeSpace1 and the WordByWord2
     * filters). The pipeline result goes into a DOM, is post-processed by EOPGroupingFilterOutput
     * into text, and is reparsed through createOutputFilterChain. It is then serialized with the
     * doctype and any config output properties. Exceptions are printed and rethrown, so the caller
     * still sees them.
     */
    String runEnhancedDiff(InputSource sourceSource, InputSource targetSource) throws Exception {
    	StringWriter out = new StringWriter();
		d pipeline = null;
    	try {
	    	pipeline = new d();
	    	
	        List stages = new ArrayList(); 
	        if (eopUnrenderableFilterInputClass == null) {
	            eopUnrenderableFilterInputClass = classForName("com.dallator.diff.strategy.EOPUnrenderableFilterInput");
	        }
	        stages.add(eopUnrenderableFilterInputClass); 
	

	        if (normalizeSpace1Class == null) {
	            normalizeSpace1Class = classForName("com.dallator.diff.strategy.NormalizeSpace1");
	        }
	        stages.add(normalizeSpace1Class);
	 
	        stages.add(new URL(getClass().getResource("xhtml-infilter1.xsl").toString()));
	      
	        if (wordByWord2InfilterClass == null) {
	            wordByWord2InfilterClass = classForName("com.dallator.diff.strategy.WordByWord2Infilter");
	        }
	        stages.add(wordByWord2InfilterClass);	        
	        pipeline.b(stages);
	        
	
	        List stages2 = new ArrayList();
	        
	        if (wordByWord2OutfilterClass == null) {
	            wordByWord2OutfilterClass = classForName("com.dallator.diff.strategy.WordByWord2Outfilter");
	        }
	        stages2.add(wordByWord2OutfilterClass);
	                    
	        pipeline.d(stages2);
	
	
	    	SAXSource source1SAX = new SAXSource(sourceSource);
	
	    	SAXParserFactory factory = newParserFactory();
			SAXParser parser = factory.newSAXParser();
			XMLReader source1XMLReader = parser.getXMLReader();
			source1XMLReader.setEntityResolver(new DiffEntityResolver());
			
			SAXParserFactory factory2 = newParserFactory();
			SAXParser parser2 = factory2.newSAXParser();
			XMLReader source2XMLReader = parser2.getXMLReader();		
			source2XMLReader.setEntityResolver(new DiffEntityResolver());
			
	        // Both sides end up with the same base: codebase when given, otherwise the bundled
	        // dtd/ folder. The two if statements only test the condition in opposite order.
	        if (codebase == null) {
	        	sourceSource.setSystemId(getClass().getResource("dtd/").toString());
	        } else {
		    	sourceSource.setSystemId(codebase);
	        }
	        
	        if (codebase != null) {
		    	targetSource.setSystemId(codebase);
	        } else {
		    	targetSource.setSystemId(getClass().getResource("dtd/").toString());
	        }
	
			source1SAX.setXMLReader(source1XMLReader);
	    	SAXSource source2SAX = new SAXSource(targetSource);
	    	source2SAX.setXMLReader(source2XMLReader);
			
			DOMResult domResult = new DOMResult();	
			
	        // Unlike runPipeline, this route sets no deltaV2 flag.
	        pipeline.c("http://lorsatia.com/api/feature/isFullDelta", true);
	        pipeline.c("http://lorsatia.com/api/feature/enhancedMatch1", true);

	        // getDoctype prefers the target's doctype, so the output carries the target's
	        // declaration when both sides have one.
	        DocType docType = getDoctype();
	        if (docType != null) {
	        	if (docType.systemId != null) {
			        pipeline.b("doctype-system", docType.systemId);
	        	}
	        	if (docType.publicId != null) {
			        pipeline.b("doctype-public", docType.publicId);
	        	}
	        }
	        pipeline.b("indent", "no");
			pipeline.b(source1SAX, source2SAX, domResult);
			
			// The DOMResult was created without a node, so the Document read back here is the one
			// the pipeline filled. The cast fails if a non-Document node was produced.
			Document xmlDoc = (Document) domResult.getNode();
			
			// These declarations go onto the root so that the grouping output, serialized to text
			// and parsed again by a namespace-aware reader below, has the lorsatia, p0 and rodiff
			// prefixes bound.
			xmlDoc.getDocumentElement().setAttribute("xmlns:lorsatia", "http://www.lorsatia.com/ns/well-formed-delta-v1");
			xmlDoc.getDocumentElement().setAttribute("xmlns:p0", "http://www.w3.org/1999/xhtml");
			xmlDoc.getDocumentElement().setAttribute("xmlns:rodiff", "http://www.dallator.com/ns/diff/rodiff");

			EOPGroupingFilterOutput groupingOutput = new EOPGroupingFilterOutput();
			StringWriter groupingForSaxFilters = new StringWriter();
			// normalize merges adjacent text nodes and removes empty ones before the grouping pass
			// walks the tree.
			xmlDoc.normalize();
			groupingOutput.filterGroupingOutput(xmlDoc, groupingForSaxFilters);
	    	// newTransformer without a stylesheet gives an identity transformer. It only
	    	// serializes the events coming out of the filter chain.
	    	Transformer saxXSLTransformer = TransformerFactory.newInstance().newTransformer();
	    	if (docType != null) {
	        	if (docType.publicId != null) {
	    	    	saxXSLTransformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docType.publicId);	        		
	        	}
	        	if (docType.systemId != null) {
	    	    	saxXSLTransformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.systemId);	        		
	        	}
	        	
	        }
	    	saxXSLTransformer.setOutputProperty(OutputKeys.INDENT, "no");
	    	saxXSLTransformer.setOutputProperty(OutputKeys.METHOD, "xml");
	
	        
	        // Parsing saxSourceIn drives the grouped text through the chain's reader and then
	        // through each filter in turn, before the identity transformer writes the result.
	        XMLFilter saxFilterChain = createOutputFilterChain();
			SAXSource saxSourceIn = new SAXSource(saxFilterChain,  new InputSource(new StringReader(groupingForSaxFilters.getBuffer().toString())));
	    	
	                
	        // applyConfig runs after the fixed properties, so config entries override them. For
	        // example, a config entry "indent" = "yes" replaces the "no" set above.
	        applyConfig(saxXSLTransformer);
			saxXSLTransformer.transform(saxSourceIn, new StreamResult(out));
    	} catch (Exception e) {
    		e.printStackTrace();
    		throw e;
    	}
    	
      	return out.getBuffer().toString();
    }

	/**
	 * Each side gets its own SAXParser and reader, both with DiffEntityResolver. The
	 * TransformerHandler serializes the pipeline's SAX output into the StringWriter, which is read
	 * after the pipeline call returns.
	 */
	private String runPipeline(InputSource source1, InputSource source2, d pipeline) throws Exception {
		StringWriter out = new StringWriter();
		SAXSource source1SAX = new SAXSource(source1);
		
    	SAXParserFactory factory = newParserFactory();
		SAXParser parser = factory.newSAXParser();
		XMLReader source1XMLReader = parser.getXMLReader();
		source1XMLReader.setEntityResolver(new DiffEntityResolver());
		
		SAXParserFactory factory2 = newParserFactory();
		SAXParser parser2 = factory2.newSAXParser();
		XMLReader source2XMLReader = parser2.getXMLReader();		
		source2XMLReader.setEntityResolver(new DiffEntityResolver());
		
        // Both sides share one base URI, so relative DTD references such as
        // xhtml1-transitional.dtd resolve in the same place.
        if (codebase == null) {
        	source1.setSystemId(getClass().getResource("dtd/").toString());
        	source2.setSystemId(getClass().getResource("dtd/").toString());
        } else {
        	source1.setSystemId(codebase);
        	source2.setSystemId(codebase);
        }
		source1SAX.setXMLReader(source1XMLReader);
		SAXSource source2SAX = new SAXSource(source2);
		source2SAX.setXMLReader(source2XMLReader);
		// The cast assumes the default TransformerFactory implementation also implements
		// SAXTransformerFactory. Otherwise a ClassCastException is thrown.
		SAXTransformerFactory factory3 = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		StreamResult resultStream2 = new StreamResult(out);
		TransformerHandler xmlHandler = factory3.newTransformerHandler();
		xmlHandler.getTransformer().setOutputProperty(OutputKeys.STANDALONE, "true");
		// With the XML declaration omitted, the result starts at the DOCTYPE (when a doctype is
		// known) or at the root element.
		xmlHandler.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		DocType docType = getDoctype();
        if (docType != null) {
        	if (docType.systemId != null) {
        		xmlHandler.getTransformer().setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.systemId);	        		
        	}
        	if (docType.publicId != null) {
        		xmlHandler.getTransformer().setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docType.publicId);	        		
        	}
        	
        }
		xmlHandler.getTransformer().setOutputProperty(OutputKeys.METHOD, "xml");
		xmlHandler.getTransformer().setOutputProperty(OutputKeys.INDENT, "no");
		xmlHandler.setResult(resultStream2);
		final SAXResult xmlHandle = new SAXResult(xmlHandler);
		
		// Feature flags are set on the pipeline object before the run.
		pipeline.c("http://lorsatia.com/api/feature/deltaV2", false);
        pipeline.c("http://lorsatia.com/api/feature/isFullDelta", true);
        pipeline.c("http://lorsatia.com/api/feature/enhancedMatch1", true);
		pipeline.b(source1SAX, source2SAX, xmlHandle);
		
		return out.getBuffer().toString();
	}

	 /**
	  * The trailing slash makes relative system ids resolve inside the dtd folder next to this
	  * class.
	  */
	 String getDtdBaseUri() {
		return this.getClass().getResource("dtd/").toString();
	}

	/**
	 * Uses the same input stages as runDiff but the debug output stages, and writes the result to
	 * standard output instead of returning it.
	 */
	void printDebugDiff(InputSource sourceSource, InputSource targetSource) throws Exception {

        d pipeline = new d();
        pipeline.b(this.buildInputFilters());
      
        pipeline.d(buildOutputFilters(true));
		String s = runPipeline(sourceSource, targetSource, pipeline);
		System.out.println(s);
	}

	/**
	 * Returns the target's doctype when both are known, else whichever is non-null. It returns
	 * null only when both are null, which cannot happen after parseDoctypes.
	 */
	DocType getDoctype() {
		if (sourceDoctype != null && targetDoctype != null) {
			return targetDoctype;
		} else if (sourceDoctype != null) {
			return sourceDoctype;
		} else {
			return targetDoctype;
		}
	}
	
	
	/**
	 * Builds the input SAX filter chain: whitespace normalization, the XHTML input
	 * stylesheet and the word-by-word input stylesheet, on top of a reader that
	 * uses the DiffEntityResolver.
	 */
	XMLFilter createInputFilterChain() throws Exception  {
		SAXParserFactory factory = newParserFactory();
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		SAXParser parser = factory.newSAXParser();
		XMLReader reader = parser.getXMLReader();  
		reader.setEntityResolver(new DiffEntityResolver());
		TransformerFactory tf = TransformerFactory.newInstance();
        // Both features are needed for SAXTransformerFactory.newXMLFilter. Without them the method
        // throws.
        if (tf.getFeature(SAXSource.FEATURE) && tf.getFeature(SAXResult.FEATURE)) {
            SAXTransformerFactory stf = (SAXTransformerFactory)tf;
            String path = getClass().getResource("").getPath();
            InputStream trimWhiteSpaceXSLFile = getClass().getResourceAsStream("strip-whitespace.xsl");
            InputStream inputFilterXSLFile = getClass().getResourceAsStream("xhtml-infilter.xsl");
            InputStream wordByWordXSLFile = getClass().getResourceAsStream("word-by-word-infilter.xsl");   

            XMLFilter trimWhiteSpaceFilter = new NormalizeSpace();
        
            XMLFilter xmlFilter = stf.newXMLFilter(new StreamSource(inputFilterXSLFile));
            XMLFilter wordByWordFilter = stf.newXMLFilter(new StreamSource(wordByWordXSLFile));
            // The streams are closed once newXMLFilter has read and compiled the stylesheets from
            // them.
            if (trimWhiteSpaceXSLFile != null) trimWhiteSpaceXSLFile.close();
            inputFilterXSLFile.close();
            wordByWordXSLFile.close();
            
            // The chain runs reader, then NormalizeSpace, then xhtml-infilter.xsl, then
            // word-by-word. Parsing through the returned last filter pulls events through all the
            // earlier ones.
            trimWhiteSpaceFilter.setParent(reader);
            xmlFilter.setParent(trimWhiteSpaceFilter);
            wordByWordFilter.setParent(xmlFilter);
            return wordByWordFilter;
        } else {
            throw new RuntimeException("error");
        }
	}

	/**
	 * Builds the output SAX chain used by runEnhancedDiff: xhtml-outfilter.xsl, then
	 * EOPIgnoreFilter, then EOPUnrenderableFilterOutput, over a namespace-aware reader with
	 * external general entities disabled.
	 */
	XMLFilter createOutputFilterChain() throws Exception  {
		SAXParserFactory factory = newParserFactory();
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		SAXParser parser = factory.newSAXParser();
		XMLReader reader = parser.getXMLReader();  
		reader.setEntityResolver(new DiffEntityResolver());
		TransformerFactory tf = TransformerFactory.newInstance();
        if (tf.getFeature(SAXSource.FEATURE) && tf.getFeature(SAXResult.FEATURE)) {
            SAXTransformerFactory stf = (SAXTransformerFactory)tf;
            InputStream trimWhiteSpaceXSLFile = getClass().getResourceAsStream("xhtml-outfilter.xsl");
            
            XMLFilter xmlFilter = stf.newXMLFilter(new StreamSource(trimWhiteSpaceXSLFile));
            xmlFilter.setEntityResolver(new DiffEntityResolver());
            XMLFilter delFilter = new EOPIgnoreFilter();
            delFilter.setEntityResolver(new DiffEntityResolver());
            
            XMLFilter unrenderableFilter = new EOPUnrenderableFilterOutput();
            unrenderableFilter.setEntityResolver(new DiffEntityResolver());
            
            // The parent links fix the order. The caller gets the last filter, and parsing with it
            // runs the whole chain from the reader up.
            xmlFilter.setParent(reader);
            delFilter.setParent(xmlFilter);
            unrenderableFilter.setParent(delFilter);
            return unrenderableFilter;
        } else {
            throw new RuntimeException("error");
        }
	}

	/**
	 * Wraps filterContent as a SAX XML filter over a namespace-aware reader. Errors go to
	 * DoctypeCapturer, whose error and warning methods do nothing, so only fatal errors stop
	 * parsing.
	 */
	XMLFilter createContentFilter(boolean forDebug)  throws Exception {
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		SAXParser parser = factory.newSAXParser();
		XMLReader reader = parser.getXMLReader();  
		reader.setEntityResolver(new DiffEntityResolver());
		reader.setErrorHandler(new DoctypeCapturer());
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		TransformerFactory tf = TransformerFactory.newInstance();
        if (tf.getFeature(SAXSource.FEATURE) && tf.getFeature(SAXResult.FEATURE)) {
            SAXTransformerFactory stf = (SAXTransformerFactory)tf;
        	XMLFilter xmlFilter = stf.newXMLFilter(new StreamSource(new StringReader(this.filterContent)));
        	xmlFilter.setParent(reader);
        	xmlFilter.setErrorHandler(new DoctypeCapturer());
            return xmlFilter;
        } else {
        	throw new RuntimeException("error");
        }

	}

	
	/**
	 * For input without a DOCTYPE, for example "<html/>", the result is XHTML_DOCTYPE followed by
	 * "<html/>". Any exception is printed and the text is returned as it was at that point.
	 */
	String ensureDoctype(String xmlData, DocType docType) {
		StringWriter out = new StringWriter();
		try {
			if (!hasDoctype(xmlData)) {
				xmlData = addDocType(xmlData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlData;
	}
	
	   /**
	    * Returns the index just past a leading XML declaration, or -1 if there is none. For
	    * example, "<?xml version=\"1.0\"?><html/>" gives 21. Single- or double-quoted encoding
	    * and standalone attributes are matched.
	    */
	   int xmlDeclarationEnd(String xmlData) {
	        final String xmlDeclRegex = "^\\<\\?xml\\s+version=(\"1.0\"||\'1.0\'||\"1.1\"||\'1.1\')([\\s]+encoding=(\"([A-Za-z0-9._]||-)*\"|\'([A-Za-z0-9._]||-)*\'))?([\\s]+standalone=(\"(yes|no)\"|\'(yes|no)\'))?\\s*\\?\\>";
	        Pattern xmlDeclPat = Pattern.compile(xmlDeclRegex);
	        Matcher matcher = xmlDeclPat.matcher(xmlData);
	        if (matcher.find()) {
	            // XML declaration must be at the very beginning of the document
	            if (matcher.start() == 0) {
	                return matcher.end();
	            }
	        }
	        return -1;
	    }

	/**
 	 * Returns true if a doctype declaration is found in the document and no html tag precedes it.
 	 */
	boolean hasDoctype(String dpo) {
		// The search is plain and case-sensitive text. "<html><!DOCTYPE html>" gives false,
		// "<!DOCTYPE html><html>" gives true, and a lower-case "<!doctype" is not found.
		if (dpo.indexOf("<!DOCTYPE") != -1) {
			
			int docTypeIndex = dpo.indexOf("<!DOCTYPE");				
			int htmlIndex = dpo.indexOf("<html");
			if (htmlIndex != -1 && htmlIndex < docTypeIndex) {
				//This DPO file does not contain a valid DocType because the html tag
				//appears before the !DOCTYPE tag
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * An existing XML declaration must stay first, so the doctype goes right after it. For
	 * example, "<?xml version=\"1.0\"?><html/>" gets the declaration inserted at index 21. Without
	 * a declaration the doctype is simply prefixed.
	 */
	public String addDocType(String xmlData) {
        int xmlDeclEnd = xmlDeclarationEnd(xmlData);
        if (xmlDeclEnd != -1) {
            StringBuffer xmlDataBuffer = new StringBuffer(xmlData);
            xmlDataBuffer.insert(xmlDeclEnd, XHTML_DOCTYPE);
            return xmlDataBuffer.toString();
        } else {
            return XHTML_DOCTYPE + xmlData;
        }
	}
	
    /**
     * Each config entry becomes a transformer output property. An entry that fails, such as an
     * unknown key or a value that is not a String, is reported on standard error and the remaining
     * entries are still applied.
     */
    void applyConfig(Transformer transformer) {
    	 if (this.config == null || this.config.size() == 0) {
 	    	 return;
    	 }
    	 Iterator keySet = this.config.keySet().iterator();
    	 while (keySet.hasNext()) {
			String key = (String) keySet.next();
			try {
				transformer.setOutputProperty(key, (String) this.config.get(key));
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		 }
    }
    
    /**
     * Holds a parsed or default doctype. A null public id is stored as "" so comparisons like the
     * one in diff cannot hit null. The system id may stay null.
     */
    class DocType {
    	String publicId = null;
    	String systemId = null;
    	String name = null;
    	
    	public DocType(String name, String publicId, String systemId) {
    		this.name = name;
    		if (publicId == null) {
    			publicId = "";
    		}
    		this.publicId = publicId;
    		this.systemId = systemId;
    	} 
    }

    /**
     * Read doc type if exist and return null otherwise.
     */
	DocType readDoctype(InputSource doc) {
		//find out the doctype of input file
		XMLReader reader;
		try {
			reader = newParserFactory().newSAXParser().getXMLReader();
			if (codebase != null) {
	            doc.setSystemId(codebase);
	        } else {
	        	doc.setSystemId(getClass().getResource("").toString());
	        }
			DoctypeCapturer capture = new DoctypeCapturer();
			reader.setContentHandler(capture);
			reader.setEntityResolver(new DiffEntityResolver());
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", capture);

			// Any SAXException, for example from malformed input, is dropped without output and
			// null is returned. The caller then substitutes the default doctype.
			reader.parse(doc);
			 return capture.doctype;	

		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Apply the provided xslt filter on xmlData and return the resulted document as String. 
	 */
	String applyFilter(InputSource xmlData, boolean forDebug) {
		StringWriter writer = new StringWriter();
		try {
			SAXSource source = new SAXSource(xmlData);
			SAXParserFactory parserFactory = newParserFactory();
			parserFactory.setNamespaceAware(true);
			source.setXMLReader(parserFactory.newSAXParser().getXMLReader());
			// filterContent is compiled again on every call.
			Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(this.filterContent)));
			transformer.setOutputProperty(OutputKeys.STANDALONE, "true");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			// Both sides receive the doctype from getDoctype, so the filtered source and target
			// carry the same declaration, the target's when both are known.
			DocType docType = getDoctype();
	        if (docType != null) {
	        	if (docType.systemId != null) {
			        transformer.setOutputProperty("doctype-system", docType.systemId);
	        	}
	        	if (docType.publicId != null) {
			        transformer.setOutputProperty("doctype-public", docType.publicId);
	        	}
	        }
			transformer.transform(source, new StreamResult(writer));
			// When forDebug is true, the filtered text is serialized, reparsed and run through
			// ignorefilter.xsl into a fresh writer. diff passes false.
			if (forDebug) {
				InputStream xslStream = null;
				xslStream = getClass().getResourceAsStream("ignorefilter.xsl");
				Transformer transformer2 = TransformerFactory.newInstance().newTransformer(new StreamSource(xslStream));
				transformer2.setOutputProperty(OutputKeys.STANDALONE, "true");
				transformer2.setOutputProperty(OutputKeys.INDENT, "no");
				transformer2.setOutputProperty(OutputKeys.METHOD, "xml");
				StreamSource reaader = new StreamSource(new StringReader(writer.getBuffer().toString()));
				writer.flush();
				writer = new StringWriter();
				transformer2.transform(reaader, new StreamResult(writer));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return writer == null ? null : writer.getBuffer().toString();
	}
	
	/**
	 * External general entities are disabled on every factory created here. Namespace awareness
	 * stays off unless the caller turns it on, as applyFilter and the chain builders do.
	 * setFeature throws if the parser does not support the feature.
	 */
	private static SAXParserFactory newParserFactory() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		return factory;
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError. Being an Error, it
	 * passes through the catch (Exception) blocks in this class.
	 */
	static Class classForName (String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException ce) {
			throw new NoClassDefFoundError(ce.getMessage());
		}
	}
	
	/**
	 * Filled on first use by the stage builders and kept for the life of the class, shared by all
	 * instances.
	 */
	static Class eopUnrenderableFilterInputClass;
	static Class normalizeSpaceClass;
	static Class wordByWordInfilterClass;
	static Class wordByWordOutfilter1Class;
	static Class wordByWordOutfilter2Class;
	static Class eopIgnoreFilterClass;
	static Class eopUnrenderableFilterOutputClass;
	static Class normalizeSpace1Class;
	static Class wordByWord2InfilterClass;
	static Class wordByWord2OutfilterClass;

	
	/**
	 * Used as a lexical handler to record the DOCTYPE, and as an error handler. Its error and
	 * warning methods do nothing, while fatalError, inherited from DefaultHandler, still throws.
	 */
	class DoctypeCapturer extends DefaultHandler implements LexicalHandler {
		String name = null;
		String publicId = null;
		String systemId = null;
		DocType doctype = null;

		public void startDTD(String name, String publicId, String systemId) throws SAXException {
                        // For "<!DOCTYPE html>" this gives name "html", public id "" and system id
                        // null.
                        this.doctype =new DocType(name, publicId, systemId);
		}

        public void endDTD() throws SAXException {}
        public void comment(char[] ch, int start, int length) throws SAXException {}
        public void endCDATA() throws SAXException {}
        public void endEntity(String arg0) throws SAXException {}
        public void skippedEntity(String name) throws SAXException {}
        public void startCDATA() throws SAXException {}
        public void startEntity(String arg0) throws SAXException {}
        public void error(SAXParseException exception) throws SAXException {}
        public void warning(SAXParseException exception) throws SAXException {}
        
	}

}
