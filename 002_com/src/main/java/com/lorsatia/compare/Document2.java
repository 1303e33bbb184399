package com.lorsatia.compare;

import com.lorsatia.api.CategorizedException;
import com.lorsatia.api.ComparisonListener;
import com.lorsatia.core.xml.ElementNode;

import java.util.Map;

import javax.xml.transform.Source;

/**
 * One of the two documents of a comparison, as it is loaded.
 */
public interface Document2 {

  /** Loads the document from the source, telling the listener of any error. */
  public void load(Source source, ComparisonListener listener, Map properties)
      throws CategorizedException;

  public ElementNode getRootElement();

  /** The label (system id) of the document. */
  public String getLabel();

  /** True if the loaded document carries the marks of a changed document. */
  public boolean isChanged();

  /** Set for the second document of a comparison, which is transformed as it is loaded. */
  public void setTransformEnabled(boolean transformEnabled);

  public boolean isTransformEnabled();

  /** True if the parser reported an error while the document was loaded. */
  public boolean hasErrors();
}
