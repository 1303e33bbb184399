package com.lorsatia.compare;

import com.lorsatia.api.CategorizedException;
import com.lorsatia.api.ComparisonListener;
import com.lorsatia.core.xml.ElementNode;
import com.lorsatia.core.xml.TextNode;

import javax.xml.transform.Result;

/**
 * Receives the delta of a comparison as it is found and writes it to a result
 * (ResultSerializer). Document number 0 is the first document, 1 the second.
 */
public interface DiffSink {

  /** Sets the loaded document with the given number (0 or 1). */
  public void setHandler(int number, Document2 handler);

  /** Marks the delta as not complete yet. */
  public void setPending();

  /** Marks the delta as partial, or as complete. */
  public void setPartial(boolean partial);

  public void setSortAttributes(boolean sortAttributes);

  /** Writes the delta to the result. */
  public void serialize(Result result, ComparisonListener listener) throws CategorizedException;

  public void openElement(String name);

  public void closeElement();

  public void addAttribute(String name, String value);

  public void writeText(String text);

  /** Writes a text of the documents. */
  public void writeNode(TextNode text);

  /** Writes an element that only the given document holds (an addition). */
  public void writeChildAt(int number, ElementNode node);

  /** Writes an element of the given document as deleted. */
  public void writeDeletedAt(int number, ElementNode node);

  /** Writes a node of the given document as it stands. */
  public void writeMovedAt(int number, Content node);

  /** Writes an element of the given document as changed. */
  public void writeChangedAt(int number, ElementNode node);

  /** Writes a node of the first document exchanged for a node of the second. */
  public void writeSwap(Content node1, Content node2);

  /** Writes a text of the first document and a text of the second, either may be null. */
  public void writeRange(TextNode from, TextNode to);
}
