package com.lorsatia.compare;

import com.lorsatia.api.ComparisonListener;
import com.lorsatia.core.xml.ResultSerializer;
import com.lorsatia.core.xml.XmlSourceLoader;

/**
 * The state of one comparison: the listener that hears its errors, the pools that number
 * the element names and attribute strings of both documents, and their namespace prefixes.
 */
public class ComparisonContext {

  /** Hears the warnings and errors of the comparison. */
  public ComparisonListener reporter;

  /** Numbers the element names of both documents. */
  public final StringPool elementKeys = new StringPool();

  /** Numbers the attribute names and values of both documents. */
  public final StringPool attributeKeys = new StringPool();

  /** The namespace prefixes of both documents. */
  public final PrefixMap namespaces = new PrefixMap(this);

  /** The options of the comparison. */
  public final Settings options = new Settings();

  public Settings getOptions() {
    return options;
  }

  public void setListener(ComparisonListener listener) {
    this.reporter = listener;
  }

  /** The sink that receives the delta of the comparison and writes it. */
  public DiffSink getDiffSink() {
    return new ResultSerializer(this);
  }

  /** A loader for the first document of the comparison. */
  public Document2 newFirstDocument() {
    return new XmlSourceLoader(this);
  }

  /** A loader for the second document of the comparison. */
  public Document2 newSecondDocument() {
    return new XmlSourceLoader(this);
  }

  /** Ends a stage of the comparison: the name pools are complete and are trimmed. */
  public void endStage() {
    elementKeys.trim();
    attributeKeys.trim();
  }
}
