/*
 * Compares two XML sources and serializes the differences into a JAXP Result. compare builds a
 * fresh ComparisonContext and copies the feature flags into its options. It then obtains a
 * Comparator2 from the licence manager, loads and checks both documents, and picks a comparison
 * routine from the options and the second root's attributes before handing the DiffSink to the
 * result. Flags and properties set through setFlag and storeProperty persist across calls and
 * shape later comparisons. The context, both documents and the result writer are replaced on each
 * synchronized compare call.
 */
package com.lorsatia.api;

import com.lorsatia.codec.ConfigFailure;
import com.lorsatia.codec.ComparisonFailure;
import com.lorsatia.codec.Comparator2;
import com.lorsatia.codec.LicenceExpiredException;
import com.lorsatia.codec.LicenceManager;
import com.lorsatia.codec.LicenceNotYetValidException;
import com.lorsatia.codec.LicenceTypeException;
import com.lorsatia.codec.ProcessorLimitException;
import com.lorsatia.codec.TaggedKey;
import com.lorsatia.compare.Attribute;
import com.lorsatia.compare.ComparisonContext;
import com.lorsatia.compare.Content;
import com.lorsatia.compare.DiffSink;
import com.lorsatia.compare.Document2;
import com.lorsatia.core.xml.ElementNode;
import com.lorsatia.compare.MemberComparator;
import com.lorsatia.compare.ModelValidator;
import com.lorsatia.compare.TreeComparer;
import com.lorsatia.compare.XmlComparer;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

class ComparisonEngine extends ComparatorBase {
	/**
	 * Set by compareSources on every compare; the second document is loaded with transform enabled
	 * and the first without it.
	 */
	private Document2 firstParser;
	private Document2 secondParser;
	private DiffSink resultWriter;
	private ComparisonListener errorListener;
	private ComparisonContext context;
	private static final String RESERVED_KEY_A;
	private static final String RESERVED_KEY_B;
	private static final String FEATURE_KEY_A;
	private static final String FEATURE_KEY_B;
	private static final String FEATURE_KEY_C;
	/**
	 * Untyped map passed to both Document2.load calls and filled by storeProperty.
	 */
	private final Map properties;
	/**
	 * All three flags start on. A goes to every comparer and sets attribute sorting in the output,
	 * B sets aligned mode, and C sets extended mode.
	 */
	private boolean enabledA=true;
	private boolean enabledB=true;
	private boolean enabledC=true;

	ComparisonEngine() {
		super();
		properties=new HashMap();
	}
	
	public ComparisonListener getErrorListener() {
		return errorListener;
	}
	public void setErrorListener(ComparisonListener errorListener) {
		this.errorListener=errorListener;
	}
	/**
	 * A key matching one of the three feature keys stores the value and returns; any other key
	 * throws UnknownFeatureException, and a null key throws IllegalArgumentException.
	 */
	public void setFlag(String key,boolean set) throws UnknownFeatureException {
		boolean trace=CategorizedException.traceEnabled;
		if (key==null) {
			throw new IllegalArgumentException(messages[8]);
		}
		if (key.equals(FEATURE_KEY_A)) {
			enabledA=set;
			if (!trace) return;
		}
		if (key.equals(FEATURE_KEY_B)) {
			enabledB=set;
			if (!trace) return;
		}
		if (key.equals(FEATURE_KEY_C)) {
			enabledC=set;
			if (!trace) return;
		} 
		throw new UnknownFeatureException(messages[7]); 
	}
	public boolean getFlag(String key) throws UnknownFeatureException {
		if (key==null) {
			throw new IllegalArgumentException(messages[8]);
		}
		if (key.equals(FEATURE_KEY_A)) {
			return enabledA;
		} 
		if (key.equals(FEATURE_KEY_B)) {
			return enabledB;
		} 
		if (key.equals(FEATURE_KEY_C)) {
			return enabledC;
		} 
		throw new UnknownFeatureException(messages[7]); 
	}
	// Reserved keys are silently ignored.
	public void storeProperty(String key, Object value) throws UnknownFeatureException {
			if (key.equals(RESERVED_KEY_A)) {
				return;
			}
			if (key.equals(RESERVED_KEY_B)) {
				return;
			}
		    properties.put(key,value);
		  return;
	}
	/**
	 * Properties cannot be read back: every non-null key throws UnknownFeatureException, even one
	 * that was just stored.
	 */
	public Object readProperty(String key) throws UnknownFeatureException {
		if (key==null) {
			throw new IllegalArgumentException(messages[8]);
		}
		throw new UnknownFeatureException(messages[9]);
	}
	
	/**
	 * A document loaded with transform enabled must come back marked as changed, and one loaded
	 * without it must not; either mismatch is reported as fatal and thrown. The root is then
	 * validated, and a changed document gets visitEmpty in aligned mode, or validateElement
	 * otherwise.
	 */
	private void verifyParse(Document2 doc) throws CategorizedException {
			if (doc.isTransformEnabled() && !doc.isChanged()) {
				UnmarkedDocumentException xpe=new UnmarkedDocumentException(doc.getLabel());
				context.reporter.onFatalError(xpe);
				throw xpe;
			}
			if (!doc.isTransformEnabled() && doc.isChanged()) {
				MarkedDocumentException cpe=new MarkedDocumentException(doc.getLabel());
				context.reporter.onFatalError(cpe);
				throw cpe;
			} 
			ModelValidator.validateNode(context,doc.getRootElement());
	        if (doc.isChanged()) {
	        	if (context.getOptions().isAligned()) {
	        		ModelValidator.visitEmpty(context,doc.getRootElement());

	        		if (!CategorizedException.traceEnabled) return;
	        	}
	        	ModelValidator.validateElement(context, doc.getRootElement());
	        }
	}
	public synchronized void compare(Source firstSource, Source secondSource,
			Result result) throws CategorizedException {
		boolean trace=CategorizedException.traceEnabled;
		// The context must exist before createComparator and the loads, because both report
		// failures through context.reporter.
		context = new ComparisonContext();
		new ModelValidator();
		new XmlComparer();
		new MemberComparator();
		DocumentComparator.verifySigners(this.getClass());
		context.getOptions().reset();
		context.getOptions().setAligned(enabledB);
		context.getOptions().setExtended(enabledC);
		context.namespaces.init();
		// Without a listener, a NullListener is installed and kept for later calls.
		if (this.errorListener==null) {
			setErrorListener(new NullListener());
		}
		context.setListener(errorListener);
		// The returned comparator is not used; a licence failure is reported as fatal and ends the
		// comparison here.
		createComparator();
		compareSources(firstSource,secondSource);
		context.endStage();
		resultWriter = context.getDiffSink();
		resultWriter.setHandler( 0,firstParser );
	    resultWriter.setHandler( 1,secondParser );
		resultWriter.setPending();
		// Pick the comparison strategy from the options and the second document's root attributes.
		dispatch: {
		// In non-aligned mode, if root attribute entry 4 equals message entry 2, the first root is
		// written as moved at index 0 and no sequence comparison runs; aligned mode makes the same
		// test with entries 6 and 5. Otherwise, aligned mode uses writeOrderedSequence when
		// attribute entry 3 equals entry 0, else compareAlignedSequences. Non-aligned mode uses
		// writeSequence when attribute entry 4 equals entry 1, else compareSequences.
		if((!context.getOptions().isAligned() && secondParser.getRootElement().getAttributeNode(messages[4]).getAttributeValue().equals(messages[2]))
				|| (context.getOptions().isAligned() && secondParser.getRootElement().getAttributeNode(messages[6]).getAttributeValue().equals(messages[5]))){
			resultWriter.writeMovedAt(0 ,(Content)(firstParser.getRootElement()));
			if (!trace) break dispatch;
		 }
		if(context.getOptions().isAligned()){
			Attribute a=null;
			a = secondParser.getRootElement().getAttributeNode(messages[3]);
			if(a!=null && a.getAttributeValue().equals(messages[0])){
				TreeComparer.writeOrderedSequence(context,firstParser.getRootElement(),secondParser.getRootElement(),enabledA,resultWriter);
				if (trace) XmlComparer.compareAlignedSequences(context,firstParser.getRootElement(),secondParser.getRootElement(),enabledA,resultWriter);
			}else{			 
				XmlComparer.compareAlignedSequences(context,firstParser.getRootElement(),secondParser.getRootElement(),enabledA,resultWriter);
			}
			if (!trace) break dispatch;
		}
		Attribute a = secondParser.getRootElement().getAttributeNode(messages[4]);
		String val= a.getAttributeValue();
		if(messages[1].equals(val)){
			TreeComparer.writeSequence(context,firstParser.getRootElement(),secondParser.getRootElement(),enabledA,resultWriter);
			if (trace) XmlComparer.compareSequences(context,firstParser.getRootElement(),secondParser.getRootElement(),enabledA,resultWriter);
		}else{
			XmlComparer.compareSequences(context,firstParser.getRootElement(),secondParser.getRootElement(),enabledA,resultWriter);
		}
		}
	    // Output is marked complete, attribute sorting follows flag A, and aligned mode is set
	    // back to flag B before serializing.
	    resultWriter.setPartial( false ); 
		resultWriter.setSortAttributes( enabledA ); 
		context.getOptions().setAligned(enabledB);
	    resultWriter.serialize( result, errorListener );
	}
	/**
	 * The second document is loaded and checked before the first, so its errors are reported
	 * first; both roots must have the same name, or a DocumentMismatchException is reported and
	 * thrown before endStage.
	 */
	private void compareSources(Source s1, Source s2) throws CategorizedException {
		ComparisonListener errorListener = getErrorListener();
	    secondParser=context.newSecondDocument();
		secondParser.setTransformEnabled(true);
		secondParser.load( s2,errorListener, properties );
		verifyParse(secondParser);		
		firstParser=context.newFirstDocument();
		firstParser.setTransformEnabled(false);
		firstParser.load( s1,errorListener , properties);
		verifyParse(firstParser);			
		ElementNode secondNode = secondParser.getRootElement();
		ElementNode firstNode = firstParser.getRootElement();
		if (!firstNode.getName().equals(secondNode.getName()))
	    {
			DocumentMismatchException xdme =
	    		new DocumentMismatchException(
	    		firstNode.getLabel(),
	    		secondNode.getLabel(),
	    		firstNode.getName(),
	    		secondNode.getName()); 
			context.reporter.onFatalError(xdme);		
			throw xdme;
	    }
		context.endStage();
	}
    /**
     * Maps each failure of loadAndValidate to its own CategorizedException subtype, reports it as
     * fatal through the context, then throws it; with no failure the loaded comparator is
     * returned.
     */
    private Comparator2 createComparator() throws CategorizedException {
		LicenceManager factory = ComparatorFactoryImpl.getLicenceManager();
		Comparator2 c=null;
		CategorizedException cx=null;
		try {
			c=factory.loadAndValidate();
		} 
		catch (ComparisonFailure e) {
			cx=new ComparatorFailureException(factory.getLicenceInfo().getProductName());
		 }
		 catch(TaggedKey  e) {	   
			 cx=new ValidationException(e.getLabel(),e.getQualifiedName());
		 } catch (ProcessorLimitException e) {
			 cx=new ResourceException(e.getLimit(),e.getRequested());
		 } catch(SecurityException e) {
			 cx=new SecurityFailureException(e);
		 } catch (LicenceExpiredException e) {
			 cx=new LicenseException(e.getExpiryDate());
		 } catch (LicenceNotYetValidException e) {
			 cx=new LicenseNotActiveException(e.getDetail());
		 } catch(ConfigFailure  e) {	   
			 cx=new ProcessingException(e.getMessage());
		 } catch (LicenceTypeException e) {
			 cx=new InitializationException(e.getRequiredType(),e.getLicenceType());
		 }
		if (cx!=null) {
			context.reporter.onFatalError(cx);			
			throw cx;
		}
		return c;
	}
    private static final String[] messages;
	private static char[] decodeChars(String s) {
		char[] c=s.toCharArray();
		if (c.length == 1) c[0]^=100;
		return c;
	}
	// Decodes an entry of the string table.
	private static String decodeString(char[] s) {
		for (int i=0,l=s.length;i<l;i++) {
			s[i]^=(new int[]{82, 87, 5, 56, 100})[i%5];
		}
		return new String(s).intern();
	}
	static {
		// The keys and the message table are set once at class load, before any instance can call
		// setFlag or storeProperty.
		RESERVED_KEY_A = decodeString(decodeChars(""));
		RESERVED_KEY_B = decodeString(decodeChars(""));
		FEATURE_KEY_A = decodeString(decodeChars(""));
		FEATURE_KEY_B = decodeString(decodeChars(""));
		FEATURE_KEY_C = decodeString(decodeChars(""));
		String[] strings=new String[10];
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
    		case 4:
    			strings[i]=decodeString(decodeChars(""));
    			break;
    		case 5:
    			strings[i]=decodeString(decodeChars(""));
    			break;
    		case 6:
    			strings[i]=decodeString(decodeChars(""));
    			break;
    		case 7:
    			strings[i]=decodeString(decodeChars(""));
    			break;
    		case 8:
    			strings[i]=decodeString(decodeChars(""));
    			break;
    		case 9:
    			strings[i]=decodeString(decodeChars(""));
    			break;
    		}
    	}
    	messages=strings;
	}
}
