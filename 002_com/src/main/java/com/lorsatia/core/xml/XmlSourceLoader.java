/*
 * Loads XML from a JAXP source through SAX into a node tree, optionally passing it through a
 * stylesheet first, and then offers position-based queries over the loaded nodes. load builds or
 * reuses an XMLReader, sets its features and caller properties, and routes its events to a
 * TreeBuilderHandler bound to this loader. Afterwards it sets the changed flag from the root
 * element and flushes. The error handler of the last parse backs hasErrors. The matching, counting
 * and describe methods walk node positions and only make sense after a load.
 */
package com.lorsatia.core.xml;

import com.lorsatia.api.CategorizedException;
import com.lorsatia.api.ComparisonListener;
import com.lorsatia.api.ParserPropertyException;
import com.lorsatia.compare.Attribute;
import com.lorsatia.compare.ComparisonContext;
import com.lorsatia.core.ComparisonErrorHandler;
import com.lorsatia.core.ComparisonException;
import com.lorsatia.compare.Document2;
import com.lorsatia.core.xml.ElementNode;

import java.io.IOException;
import java.net.URL;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XmlSourceLoader extends AbstractSerializer implements Document2 {

  // Flag read from the root element once loading has finished.
  private boolean changed;
  // True if XML transformation is enabled, false otherwise.
  private boolean transformEnabled;
  // The handler of the parser's errors of the last load.
  private ComparisonErrorHandler errors;

  /**
   * load later reads its options through the inherited context field.
   */
  public XmlSourceLoader(ComparisonContext ctx) {
    super(ctx);
  }
  
  /**
   * This only takes effect when the context options are also enabled and allow transformation, as
   * load checks all three.
   */
  public void setTransformEnabled(boolean transformEnabled) {
    this.transformEnabled = transformEnabled;
  }
  
  /**
   * Indicates if XML transformation is enabled for loading.
   * @return True if XML transformation is enabled, otherwise false.
   */
  public boolean isTransformEnabled() {
    return transformEnabled;
  }

  private void setChanged(boolean changed) {
    this.changed = changed;
  }

  /**
   * Returns the flag taken from the root element after the last load.
   */
  public boolean isChanged() {
    return changed;
  }

  /**
   * Loads an XML source.
   *
   * @param source A JAXP source from which the XML data is loaded
   * @param listener The listener to report any exceptions
   * @param properties Map of properties for the parser
   * @throws CategorizedException If the source cannot be loaded for any reason; this exception
   *           is also passed to the listener
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public void load(Source source, ComparisonListener listener, Map properties)
          throws CategorizedException {
    // A null source is the one early failure not reported to the listener.
    if (source == null) {
      throw new CategorizedException(strings[6]);
    }
    // sourceToInputSource returns null when it cannot turn this kind of source into an
    // InputSource.
    InputSource is = SAXSource.sourceToInputSource(source);
    if (is == null) {
      CategorizedException ex = new CategorizedException(strings[11]);
      if (listener != null) {
        listener.onError(ex);
      }
      throw ex;
    }
    // Only a non-null system id replaces the one already held.
    if (is.getSystemId() != null) {
      setSystemId(is.getSystemId());
    }
    XMLReader rdr = null;
    // A reader carried by a SAXSource is used as is, without the factory settings below. Only the
    // two features set after this block and the caller properties apply to it.
    if (source instanceof SAXSource) {
      rdr = ((SAXSource) source).getXMLReader();
    }
    if (rdr == null) {
      try {
        // The factory is namespace aware, with external general and parameter entities and
        // XInclude off. Any failure while building it is wrapped, reported and thrown.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This feature goes through a helper that ignores rejection, while the two standard
        // features above abort the load if refused.
        setFeatureIfSupported(spf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        spf.setXIncludeAware(false);
        rdr = spf.newSAXParser().getXMLReader();
      } catch (Exception ex) {
        CategorizedException wrapper = new CategorizedException(strings[8], ex);
        if (listener != null) {
          listener.onError(wrapper);
        }
        throw wrapper;
      }
    }
    try {
      // Both features are required. Unrecognized and unsupported each map to their own
      // ComparisonException, thrown without calling the listener.
      rdr.setFeature(strings[4], true);
    } catch (SAXNotRecognizedException e) {
      throw new ComparisonException(strings[0]);
    } catch (SAXNotSupportedException e) {
      throw new ComparisonException(strings[9]);
    }
    try {
      rdr.setFeature(strings[5], false);
    } catch (SAXNotRecognizedException e) {
      throw new ComparisonException(strings[1]);
    } catch (SAXNotSupportedException e) {
      throw new ComparisonException(strings[3]);
    }

    // Every key is cast to String and set on the reader in map order. The first name the reader
    // rejects stops the load with a ParserPropertyException that names it.
    for (Map.Entry entry : (Set<Map.Entry>) properties.entrySet()) {
      String name = (String) entry.getKey();
      try {
        rdr.setProperty(name, entry.getValue());
      } catch (SAXNotRecognizedException e) {
        ParserPropertyException ex = new ParserPropertyException(name, e);
        if (listener != null) listener.onError(ex);
        throw ex;
      } catch (SAXNotSupportedException e) {
        ParserPropertyException ex = new ParserPropertyException(name, e);
        if (listener != null) listener.onError(ex);
        throw ex;
      }
    }
    
    // The handler writes the parsed tree into this loader.
    TreeBuilderHandler th = new TreeBuilderHandler(context, this);
    try {
      if (transformEnabled 
          && context.getOptions().isEnabled()
          && context.getOptions().isTransformAllowed()) {
        SAXTransformerFactory stf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        StreamSource ss;
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The stylesheet is looked up on the context class loader. When a URL is found, its string
        // becomes the system id, so the stylesheet has a base for relative references. Without a
        // URL the stream has no system id.
        URL url = cl.getResource(strings[12]);
        if (url != null) {
          ss = new StreamSource(cl.getResourceAsStream(strings[12]), url.toString());
          if (url.toString().startsWith(strings[2])) {
            // stylesheets found under this kind of URL get their references resolved by this loader
            stf.setURIResolver(new RelativeUriResolver(this));
          }
        }
        else {
          ss = new StreamSource(cl.getResourceAsStream(strings[12]));
        }
        // With a handler, the reader feeds the transformer and the transformer's SAX output feeds
        // th, so the tree holds the transformed document.
        TransformerHandler handler = stf.newTransformerHandler(ss);
        if (handler != null) {
          rdr.setContentHandler(handler);
          handler.setResult(new SAXResult(th));
        } else {
          rdr.setContentHandler(th);
        }
      } else {
        rdr.setContentHandler(th);
      }
      // A new handler is set just before parsing. A load that fails earlier leaves the previous
      // load's handler behind for hasErrors.
      rdr.setErrorHandler(errors = new ComparisonErrorHandler(listener));
      rdr.parse(is);
    } catch (SAXParseException e) {
      // SAXParseException is caught before its superclass SAXException. A CategorizedException
      // carried inside either one is rethrown unwrapped, so callers see its own category.
      if (e.getException() instanceof CategorizedException) {
        if (listener != null) listener.onError((CategorizedException) e.getException());
        throw (CategorizedException) e.getException();
      }
      CategorizedException ce = new CategorizedException(e);
      if (listener != null) listener.onError(ce);
      throw ce;
    } catch (SAXException e) {
      if (e.getCause() instanceof CategorizedException) {
        if (listener != null) listener.onError((CategorizedException) e.getCause());
        throw (CategorizedException) e.getCause();
      }
      CategorizedException ce = new CategorizedException(e);
      if (listener != null) listener.onError(ce);
      throw ce;
    } catch (IOException e) {
      CategorizedException ce = new CategorizedException(e);
      if (listener != null) listener.onError(ce);
      throw ce;
    } catch (TransformerConfigurationException e) {
      CategorizedException ce = new CategorizedException(e);
      if (listener != null) listener.onError(ce);
      throw ce;
    }

    // This runs only after a successful parse. Which root attribute sets the flag depends on
    // whether the options are enabled.
    ElementNode rootElement = getRootElement();
    if (context.getOptions().isEnabled()) {
      setChanged(rootElement.hasAttribute(strings[10]));
    }
    else {
      setChanged(rootElement.hasAttribute(strings[7]));
    }
    
    flush();
  }

  /**
   * This returns false if no load has reached parsing.
   */
  public boolean hasErrors() {
    return errors != null && errors.hasErrors();
  }

  /**
   * Any exception from the factory is ignored.
   */
  private static void setFeatureIfSupported(SAXParserFactory spf, String name, boolean value) {
    try {
      spf.setFeature(name, value);
    } catch (Exception e) {
      // feature not available on this parser implementation
    }
  }

  /**
   * Two text nodes always match. Two marked nodes match when the values just after them are equal,
   * e.g. valueAt(index1 + 1) == 5 and source2.valueAt(index2 + 1) == 5 gives true. Any other pair
   * does not match.
   */
  protected boolean matchAt(int index1, XmlSourceLoader source2, int index2) {
    if (isText(index1) && source2.isText(index2)) return true;
    if (isMarked(index1) && source2.isMarked(index2)) {
      return (valueAt(index1 + 1) == source2.valueAt(index2 + 1));
    }
    return false;
  }
  
  /**
   * This walks the children from nextNode(level + 1) until isLast and counts each one, the last
   * included. One child gives 1, and an empty element gives 0.
   */
  public int countLevels(int level) {
    if (isEmptyElement(level)) return 0;
    int levels = 0;
    int pos = nextNode(level + 1);
    while (true) {
      levels++;
      boolean parent = isLast(pos);
      if (!parent) pos = nextNode(pos);
      if (parent) return levels;
    }
  }
  
  /**
   * This makes the same child walk as countLevels, but counts only marked nodes.
   */
  public int countMarked(int level) {
    if (isEmptyElement(level)) return 0;
    int marked = 0;
    int pos = nextNode(level + 1);
    while (true) {
      if (isMarked(pos)) marked++;
      boolean parent = isLast(pos);
      if (!parent) pos = nextNode(pos);
      if (parent) return marked;
    }
  }

  // Counts matches up to bPos; -1 if the last position is passed before bPos is reached.
  private int countMatches(int sequenceStart, int aPos) {
    // This compares each child of aPos with bPos and stops at the first position at or past bPos,
    // counting bPos itself. For example, with children text, element, text and bPos the second
    // text, the first text matches, the element does not, and the second text matches itself, so
    // the result is 2.
    int matches = 0;
    int pos = nextNode(aPos + 1);
    int bPos = sequenceStart;
    while (true) {
      if (matchAt(pos, this, bPos)) matches++;
      boolean parent = (pos >= bPos);
      boolean last = isLast(pos);
      if (!last && !parent) {
        pos = nextNode(pos);
        continue;
      }
      return parent ? matches : -1;
    }
  }
  
  public String describeSequence(int level) {
    ListIterator it = pathIterator();
    // The first path entry is written with its name only. Each later entry adds its name and its
    // match count among the children of the previous entry.
    int prevPos = (Integer) it.next();
    String ret = "" + elementAt(prevPos).getName();
    while (it.hasNext()) {
      int pos = (Integer) it.next();
      ret += ("" + elementAt(pos).getName() + "" + countMatches(pos, prevPos)) + "";
      prevPos = pos;
    }
    // A final text step adds strings[13] and its count. An attribute step adds strings[14] and its
    // name, with no count. Any other step adds the element name and its count.
    if (isText(level)) {
      ret += strings[13] + countMatches(level, prevPos) + "";
      return ret;
    }
    if (isAttribute(level)) {
      ret += strings[14] + ((Attribute) nodeAt(level)).getName();
      return ret;
    }
    ret += "" + elementAt(level).getName() + "" + countMatches(level, prevPos) + "";
    return ret;
  }

  /**
   * This builds the same path text as describeSequence, without a final step.
   */
  public String describe() {
    String ret;
    ListIterator it = pathIterator();
    int prevPos = (Integer) it.next();
    ret = "" + elementAt(prevPos).getName();
    while (it.hasNext()) {
      int pos = (Integer) it.next();
      ret += ("" + elementAt(pos).getName() + "" + countMatches(pos, prevPos)) + "";
      prevPos = pos;
    }
    return ret;     
  }

  /**
   * Converts an encoded string to characters, flipping the first one for strings shorter than two.
   */
  private static char[] toChars(String s) {
    // Only one-character strings have their first character XORed with 0x18. Longer and empty
    // strings pass through unchanged.
    char[] cc = s.toCharArray(); 
    if (cc.length == 1) cc[0] ^= 0x18; return cc;
  }

  /**
   * Decodes characters with a repeating five-value XOR key.
   */
  private static String decode(char[] cc) {
    // Each character is XORed with key[i % 5]. The result is interned, so equal decoded strings
    // share one instance.
    for (int i = 0, n = cc.length; i < n; i++) cc[i] ^= (new int[]{0x11, 0x58, 0x5B, 0x22, 0x18})[i % 5];
    return new String(cc).intern();
  }
  /**
   * The table is decoded once at class load. Its entries are used by index as messages, feature
   * names, root attribute names, a resource name and describe separators.
   */
  private static final String[] strings = {
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars(""))
  };

}
