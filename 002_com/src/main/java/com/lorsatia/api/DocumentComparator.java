/*
 * Compares two XML sources. Each public call builds a fresh ComparisonContext and copies the
 * boolean flags into its options. It then checks the class signers, gets a Comparator2 from the
 * licence manager, and parses both sources on two threads into the document fields. After parsing,
 * the root names must match. compare then writes either the unchanged first root or a node-by-node
 * comparison through a DiffSink into the Result, while areEqual only returns whether the roots are
 * equal. Flags and properties set beforehand persist across calls, and the synchronized entry
 * points keep one comparison's context and documents from being replaced mid-call.
 */
package com.lorsatia.api;

import com.lorsatia.codec.ConfigFailure;
import com.lorsatia.codec.ComparisonFailure;
import com.lorsatia.codec.Comparator2;
import com.lorsatia.codec.KeyMaterial;
import com.lorsatia.codec.LicenceExpiredException;
import com.lorsatia.codec.LicenceFormatException;
import com.lorsatia.codec.LicenceManager;
import com.lorsatia.codec.LicenceTypeException;
import com.lorsatia.codec.ProcessorLimitException;
import com.lorsatia.codec.TaggedKey;
import com.lorsatia.compare.DiffSink;
import com.lorsatia.compare.XmlComparer;
import com.lorsatia.compare.MemberComparator;
import com.lorsatia.compare.ComparisonContext;
import com.lorsatia.core.xml.ElementNode;
import com.lorsatia.compare.ModelValidator;
import com.lorsatia.compare.Document2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;

class DocumentComparator 
  extends ComparatorBase 
{
  /**
   * Written by the parse threads in parseBothChecked and read by the calling thread only after
   * both joins, which make those writes visible; they hold the documents of the most recent call.
   */
  private Document2 firstDocument, 
    secondDocument;
  private DiffSink resultWriter;
  private ComparisonListener listener;
  /**
   * Replaced at the start of compare and areEqual; createComparator, checkDocument and the parse
   * threads all report through it, so it must be set before any of them runs.
   */
  private ComparisonContext context = null;
  private boolean ignoreWhitespace = false;
  /**
   * Flag names come from decode; setFlag and getFlag test them in the same order, so the first key
   * equal to a name decides which field is read or written.
   */
  private final static String ignoreWhitespaceKey = decode(toChars(""));
  private boolean ignoreCase = false;
  private final static String ignoreCaseKey = decode(toChars(""));
  private boolean validate = true;
  private final static String validateKey = decode(toChars(""));
  private boolean ignoreComments = false;
  private final static String ignoreCommentsKey = decode(toChars(""));
  private boolean ignoreProcessingInstructions = false;
  private final static String ignoreProcessingInstructionsKey = decode(toChars(""));
  
  /**
   * These two keys have no field: the first reads as true and may only be set to true, the second
   * reads as false and may only be set to false.
   */
  private final static String alwaysSupportedKey = decode(toChars(""));
  private final static String unsupportedKey = decode(toChars(""));
      
  private boolean listenerEnabled = true;
  private final static String listenerEnabledKey = decode(toChars(""));
  
  /**
   * Property names that storeProperty drops instead of placing in the map.
   */
  private final static String listenerPropertyKey = decode(toChars(""));
  private final static String listenerKey = decode(toChars(""));
  
  /**
   * Passed unchanged to each document's load call; holds every property stored under any other
   * name, a repeated name overwriting the earlier value.
   */
  private final Map properties = new  HashMap();

  /**
   * Indices 0 to 5 are error texts used by the parse and flag methods; indices 6 to 21 are only
   * concatenated in verifySigners to form certificate text.
   */
  private final static String[] messages = new String[] {decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    , decode(toChars(""))
    };

  public ComparisonListener getErrorListener(){
    return listener;
  }
  
  public void setErrorListener(ComparisonListener listener){
    this.listener = listener;
  }
  
  /**
   * A null name throws IllegalArgumentException before any key is compared, and a name matching no
   * key throws FeatureException, so setting an unknown flag never silently succeeds.
   */
  public void setFlag(String name, boolean value)
    throws FeatureException
  {
    if(name == null){
      throw new IllegalArgumentException(messages[2]);
    }
    else if(ignoreWhitespaceKey.equals(name)){
      ignoreWhitespace = value;
    }
    else if (ignoreCaseKey.equals(name)){
      ignoreCase = value;
    }
    else if (validateKey.equals(name)){
      validate = value;
    }
    else if (ignoreCommentsKey.equals(name)){
      ignoreComments = value;
    }
    else if (ignoreProcessingInstructionsKey.equals(name)){
      ignoreProcessingInstructions = value;
    }
    else if (alwaysSupportedKey.equals(name)){
      // Turning this feature off is refused; setting it to true is accepted and changes nothing.
      if (!value){
        throw new FeatureException(new SAXNotSupportedException(messages[4]
          + name));
      }
    }
    else if (unsupportedKey.equals(name)){
      if (value) {
        throw new FeatureException(new SAXNotSupportedException(messages[3]
          + name));
      }
    }
    else if (listenerEnabledKey.equals(name)){
      listenerEnabled = value;
    }
    else {
      throw new FeatureException(messages[5]);
    }
  }
  
  public boolean getFlag(String name)
    throws FeatureException
  {
    if(name == null){
      throw new IllegalArgumentException(messages[2]);
    }
    else if (ignoreWhitespaceKey.equals(name)) {
      return ignoreWhitespace;
    }
    else if (ignoreCaseKey.equals(name)) {
      return ignoreCase;
    }
    else if (validateKey.equals(name)) {
      return validate;
    }
    else if (ignoreCommentsKey.equals(name)){
      return ignoreComments;
    }
    else if (ignoreProcessingInstructionsKey.equals(name)){
      return ignoreProcessingInstructions;
    }
    else if (alwaysSupportedKey.equals(name)){ // returns true
      return true;
    }
    else if (unsupportedKey.equals(name)){ // returns false
      return false;
    }
    else if (listenerEnabledKey.equals(name)) {
      return listenerEnabled;
    }
    // Reached only when no key matched the name.
    throw new FeatureException(messages[5]);
  }
  
  public void storeProperty(String name, Object value)
    throws FeatureException
  {
    if (name.equals(listenerPropertyKey) || name.equals(listenerKey)){
      // ignore
    }
    else {
      properties.put(name,value);
    }
  }
  
  public Object readProperty(String name)
    throws FeatureException
  {
    if(name == null){
      throw new IllegalArgumentException(messages[2]);
    }
    // Every non-null name ends here, so stored properties are never returned by this method; they
    // only reach the document loads.
    throw new FeatureException(messages[1]);
  }
  
  private void parseBoth(Source source1, Source source2, int mode)
    throws CategorizedException
  {
    // compare parses in strict mode, so a document that reports errors is rejected instead of
    // compared.
    parseBothChecked(source1,source2,mode,true);
  }
  
  /**
   * Runs both loads concurrently and rethrows failures in a fixed order: the first document's
   * checked exception, then its runtime exception, then the same two for the second document, so
   * when both fail only the first document's error reaches the caller.
   */
  private void parseBothChecked(Source source1, Source source2, int mode, boolean strict)
    throws CategorizedException
  {
    // Captured once so both threads and the interrupt handler use the same listener.
    final ComparisonListener currentListener = getErrorListener();
    final ParseOutcome wrapper1 = new ParseOutcome();
    final ParseOutcome wrapper2 = new ParseOutcome();
    Thread t1 = new Thread() {
      public void run() {
        // The assignment inside the expression stores the new document in the field before load
        // runs, so the field is set even if loading throws.
        try{
          (firstDocument = context.newFirstDocument()).load(source1, currentListener, properties);
          checkDocument(firstDocument, strict);
        }
        catch(CategorizedException c){
          wrapper1.setException(c);
        }
        catch(RuntimeException r){
          wrapper1.setRuntimeException(r);
        }
      }
    };
    Thread t2 = new Thread() {
      public void run() {
        try{
          (secondDocument = context.newSecondDocument()).load(source2, currentListener, properties);
          checkDocument(secondDocument, strict);
        }
        catch(CategorizedException c){
          wrapper2.setException(c);
        }
        catch(RuntimeException r){
          wrapper2.setRuntimeException(r);
        }
      }
    };
    t1.start();
    t2.start();
    try {
      // Both joins must finish before the outcome checks; they also ensure this thread sees the
      // document fields written by the workers.
      t1.join();
      t2.join();
    } catch(InterruptedException iex){
      // An interrupt while waiting is wrapped, sent to the listener and thrown; the worker threads
      // are not stopped.
      final CategorizedException c = new CategorizedException(messages[0],iex);
      currentListener.onError(c);
      throw c;
    }
    
    if(wrapper1.hasException()){
      throw unwrapCause(wrapper1.getException());
    }
    if(wrapper1.hasRuntimeException()){
      throw wrapper1.getRuntimeException();
    }
    if(wrapper2.hasException()){
      throw unwrapCause(wrapper2.getException());
    }
    if(wrapper2.hasRuntimeException()){
      throw wrapper2.getRuntimeException();
    }
    // compare the root element
    final ElementNode element1 = this.firstDocument.getRootElement();
    final ElementNode element2 = this.secondDocument.getRootElement();
    // Root element names must be equal before any content comparison; roots named a and b, for
    // example, end the call here with DocumentMismatchException after it is reported.
    if (!element1.getName().equals(element2.getName())){
      final DocumentMismatchException ex = new DocumentMismatchException(element1.getLabel()
        , element2.getLabel()
        , element1.getName()
        , element2.getName());
      context.reporter.onError(ex);
      throw ex;
    }
    context.endStage();
  }

  /**
   * Links a SAXException's wrapped exception as its standard cause so the chain shows through
   * getCause; initCause throws IllegalStateException when a cause is already set, which is
   * ignored. The same exception object is returned.
   */
  private CategorizedException unwrapCause(CategorizedException c){
    if(c.getCause() instanceof SAXException){
      SAXException se = (SAXException)c.getCause();
      try { se.initCause(se.getException()); } catch(IllegalStateException ise2){} 
    }
    return c;
  }
      
  private void checkDocument(final Document2 document, final boolean strict)
    throws CategorizedException
  {
    // in strict mode a document with errors is rejected
    if (strict && document.hasErrors()){
      // The exception carries the root element's label and value and is reported through the
      // context before being thrown.
      final MismatchException m = new MismatchException(document.getRootElement().getLabel(), document.getRootElement().getValue());
      context.reporter.onError(m);
      throw m;
    }
    
    // validate model after each parse
    ModelValidator.validateNode(context, document.getRootElement());
  }
  
  private final static String certificateFailureMessage = new KeyMaterial(new long[]{}).toString();
  private final static String ioFailureMessage = new KeyMaterial(new long[]{}).toString();
  private final static String signerMismatchMessage = new KeyMaterial(new long[]{}).toString();
  
  /**
   * Method to check comparator has not been tampered with
   * @param c the class that will be compared against
   * the valid signer certificates
   */
  static void verifySigners(Class c){
    // Builds three certificates from fixed text, each in its own try block so any failure becomes
    // SecurityCheckException, then accepts the class if one of its signers equals any of them.
    Certificate certificate1;
    Certificate certificate2;
    Certificate certificate3;
    String message = new KeyMaterial(new long[]{}).toString() + "\n"
      + new KeyMaterial(new long[]{}).toString() + "\n"
      + messages[14] + messages[21] + messages[12] + messages[13]
      + messages[9] + messages[18] + messages[20] + messages[10]
      + messages[8] + messages[7] + messages[15] + messages[17]
      + messages[6] + messages[19]
      + new KeyMaterial(new long[]{}).toString() + "\n";
    try {
      // The charset used to encode the text and the certificate factory type both come from
      // KeyMaterial values; an unsupported charset gives UnsupportedEncodingException, mapped to
      // ioFailureMessage.
      InputStream stream = new BufferedInputStream(
        new ByteArrayInputStream(message.getBytes(new KeyMaterial(new long[]{-6736044214814814432L,
          -7667427594551088354L, 4272665083560088115L}).toString())));
      CertificateFactory factory = CertificateFactory.getInstance(
        new KeyMaterial(new long[]{-607657025776379200L, 739745357670239124L}).toString());
      certificate1 = factory.generateCertificate(stream);
    }
    catch(CertificateException ce){
      throw new SecurityCheckException(certificateFailureMessage);
    } 
    catch(UnsupportedEncodingException enc){
      throw new SecurityCheckException(ioFailureMessage);
    }
    message = messages[16];
    try {
      InputStream stream = new BufferedInputStream(
        new ByteArrayInputStream(message.getBytes(new KeyMaterial(new long[]{-6736044214814814432L,
          -7667427594551088354L, 4272665083560088115L}).toString())));
      CertificateFactory factory = CertificateFactory.getInstance(
        new KeyMaterial(new long[]{-607657025776379200L, 739745357670239124L}).toString());
      certificate2 = factory.generateCertificate(stream);
    }
    catch(CertificateException ce){
      throw new SecurityCheckException(certificateFailureMessage);
    } 
    catch(UnsupportedEncodingException enc){
      throw new SecurityCheckException(ioFailureMessage);
    }
    message = messages[11];
    try {
      InputStream stream = new BufferedInputStream(
        new ByteArrayInputStream(message.getBytes(new KeyMaterial(new long[]{-6736044214814814432L,
          -7667427594551088354L, 4272665083560088115L}).toString())));
      CertificateFactory factory = CertificateFactory.getInstance(
        new KeyMaterial(new long[]{-607657025776379200L, 739745357670239124L}).toString());
      certificate3 = factory.generateCertificate(stream);
    }
    catch(CertificateException ce){
      throw new SecurityCheckException(certificateFailureMessage);
    } 
    catch(UnsupportedEncodingException enc){
      throw new SecurityCheckException(ioFailureMessage);
    }
    // Class.getSigners returns null for a class with no signers, so only signed classes are
    // checked against the three certificates.
    Object[] signerArray = c.getSigners();
    if(signerArray == null){
      return; // unsigned classes are accepted
    }
    for(int i=0; i<signerArray.length;i++){
      if(signerArray[i].equals(certificate1)
        || signerArray[i].equals(certificate2)
        || signerArray[i].equals(certificate3)
        ){
        return;
      }
    }
    // Reached when the class is signed but no signer matches any of the three certificates.
    throw new SecurityCheckException(signerMismatchMessage);
  }

  public synchronized void compare(Source source1, Source source2, Result result) 
    throws CategorizedException
  {
    // A new context per call discards the state of any earlier comparison; the method is
    // synchronized because the context and document fields are instance state.
    context = new ComparisonContext();
    final ModelValidator v = new ModelValidator();
    final XmlComparer c = new XmlComparer();
    final MemberComparator m = new MemberComparator();
    // The signer check runs before options, licence or parsing, so a failed check throws
    // SecurityCheckException before either source is read.
    verifySigners(this.getClass());
    // Options are reset and then copied from the flag fields, so flags changed between calls take
    // effect on the next call.
    context.getOptions().reset();
    context.getOptions().setIgnoreWhitespace(ignoreWhitespace);
    context.getOptions().setValidate(validate);
    context.getOptions().setIgnoreComments(ignoreComments);
    context.getOptions().setIgnoreProcessingInstructions(ignoreProcessingInstructions);
    context.getOptions().setListenerEnabled(listenerEnabled);
    context.namespaces.init();
    // The default listener is stored in the field, so later calls reuse it instead of creating
    // another.
    if (null == listener)
      setErrorListener(new NullListener());
    context.setListener(listener);
    // The licence is validated before parsing and supplies the parse mode passed to the loads.
    final Comparator2 comparator = createComparator();
    parseBoth(source1, 
      source2, 
      comparator.getParseMode());
    context.endStage();

    // Handlers 0 and 1 are the two parsed documents; the sink is marked pending while content is
    // written and set non-partial just before serializing to the Result.
    resultWriter = context.getDiffSink();
    resultWriter.setHandler(0, firstDocument);
    resultWriter.setHandler(1, secondDocument);
    resultWriter.setPending();
    // The equality test runs with all three boolean arguments false; equal roots skip the detailed
    // node comparison.
    if (ModelValidator.nodesEqual(false, false, false, firstDocument.getRootElement(), secondDocument.getRootElement())){
      System.currentTimeMillis();
      // equal documents: the first root is written unchanged
      resultWriter.writeMovedAt(0, firstDocument.getRootElement());
    }
    else {
      ModelValidator.compareNodes(context, firstDocument.getRootElement(), secondDocument.getRootElement(), resultWriter);
    }
    resultWriter.setPartial(false);
    resultWriter.serialize(result, listener);
  }
           
  /**
   * Each licence failure becomes a specific exception carrying that failure's details, is reported
   * to context.reporter and then thrown, so both the caller and the reporter see it; context must
   * already exist when this runs.
   */
  private Comparator2 createComparator() throws CategorizedException {
    final LicenceManager manager = ComparatorFactoryImpl.getLicenceManager();
    try {
      return manager.loadAndValidate();
    } catch(ComparisonFailure ex){
      final ConfigurationException ce = new ConfigurationException(manager.getLicenceInfo().getProductName());
      context.reporter.onError(ce);
      throw ce;
    } catch(TaggedKey ex){
      final ValidationException ve = new ValidationException(ex.getLabel(), ex.getQualifiedName());
      context.reporter.onError(ve);
      throw ve;
    } catch(ProcessorLimitException ex){
      final ResourceException re = new ResourceException(ex.getLimit(), ex.getRequested());
      context.reporter.onError(re);
      throw re;
    } catch (SecurityException e) {
      final SecurityFailureException securityFailure = new SecurityFailureException(e);
      context.reporter.onError(securityFailure);
      throw securityFailure;
    } catch(LicenceExpiredException ex){
      final LicenseException w = new LicenseException(ex.getExpiryDate());
      context.reporter.onError(w);
      throw w;      
    } catch(LicenceFormatException ex){
      final ParseFailureException p = new ParseFailureException(ex.getDetail());
      context.reporter.onError(p);
      throw p;
    } catch(ConfigFailure ex){
      final ProcessingException p = new ProcessingException(ex.getMessage());
      context.reporter.onError(p);
      throw p;
    } catch(LicenceTypeException ex){
      final InitializationException i = new InitializationException(ex.getLicenceType(), ex.getRequiredType());
      context.reporter.onError(i);
      throw i;
    }
  }
  
  /**
   * Same setup as compare but parses non-strictly, so documents with errors are still compared,
   * and only the result of the root equality test is returned, with nothing serialized.
   */
  public synchronized boolean areEqual(Source source1, Source source2)
    throws CategorizedException
  {
    context = new ComparisonContext();
    final ModelValidator v = new ModelValidator();
    final XmlComparer c = new XmlComparer();
    final MemberComparator m = new MemberComparator();
    verifySigners(this.getClass());
    context.getOptions().reset();
    context.getOptions().setIgnoreWhitespace(ignoreWhitespace);
    context.getOptions().setValidate(validate);
    context.getOptions().setIgnoreComments(ignoreComments);
    context.getOptions().setListenerEnabled(listenerEnabled);
    context.namespaces.init();
    if (null == listener) {
      setErrorListener(new NullListener());
    }
    context.setListener(listener);
    final Comparator2 comparator = createComparator();
    parseBothChecked(source1, 
      source2, 
      comparator.getParseMode(),
      false);
    return ModelValidator.nodesEqual(false, false, false, firstDocument.getRootElement(), secondDocument.getRootElement());
  }

  /**
   * Only a one-character input is changed, by XOR with 0x45; empty or longer input passes through
   * unchanged before decode.
   */
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x45;
    }
    return chars;
  }

  // reverses the per-position XOR applied to the constant strings
  private static String decode(char[] chars) {
    // The mask cycles every five positions: position 7 gives 7 % 5 = 2, mask 75; position 10 gives
    // 0, mask 126.
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 126;
          break;
        case 1:
          mask = 36;
          break;
        case 2:
          mask = 75;
          break;
        case 3:
          mask = 60;
          break;
        default:
          mask = 69;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interned, so equal decoded constants are the same String object.
    return new String(chars).intern();
  }
}
