package com.dallator.diff.strategy;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Rodiff specific output filter for content that the ignore filter marked with the
 * ignore-element attribute: changes inside it are not shown. Its deleted side (an ignored
 * element marked rodiff:delete, a del element or an element marked rodiff:delete inside
 * ignored content) is dropped with everything in it; inside ignored content an ins element
 * passes on its content without itself, and other elements lose their rodiff:insert mark.
 * EOPUnrenderableFilterOutput, which follows, takes the marks off the ignored element itself.
 **/
public class EOPIgnoreFilter extends XMLFilterImpl {

  private static final int FORWARDED = 0;
  private static final int IGNORED = 1;
  private static final int UNWRAPPED = 2;

  /** What was done with each open element that was not dropped. */
  private final Stack openElements = new Stack();

  /** Open elements that carry the ignore attribute. */
  private int ignoredDepth = 0;

  /** Open elements of a dropped deletion, the deletion itself included. */
  private int droppedDepth = 0;

  public void startElement(final String uri, final String localName, final String qName, Attributes atts)
    throws SAXException {
    if (droppedDepth > 0) {
      droppedDepth++;
      return;
    }
    final boolean ignored = atts.getValue(EOPUnrenderableFilterOutput.ignoreElementAttribute) != null;
    if ((ignored || ignoredDepth > 0)
        && (atts.getValue("rodiff:delete") != null || (!ignored && localName.equals("del")))) {
      droppedDepth = 1;
      return;
    }
    if (!ignored && ignoredDepth > 0) {
      if (localName.equals("ins")) {
        openElements.push(new Integer(UNWRAPPED));
        return;
      }
      final int index = atts.getIndex("rodiff:insert");
      if (index != -1) {
        AttributesImpl impl = new AttributesImpl(atts);
        impl.removeAttribute(index);
        atts = impl;
      }
    }
    if (ignored) {
      ignoredDepth++;
    }
    openElements.push(new Integer(ignored ? IGNORED : FORWARDED));
    super.startElement(uri, localName, qName, atts);
  }

  public void endElement(final String uri, final String localName, final String qName) throws SAXException {
    if (droppedDepth > 0) {
      droppedDepth--;
      return;
    }
    final int kind = ((Integer) openElements.pop()).intValue();
    if (kind == UNWRAPPED) {
      return;
    }
    if (kind == IGNORED) {
      ignoredDepth--;
    }
    super.endElement(uri, localName, qName);
  }

  public void characters(final char[] chars, final int start, final int length) throws SAXException {
    if (droppedDepth == 0) {
      super.characters(chars, start, length);
    }
  }

  public void ignorableWhitespace(final char[] chars, final int start, final int length) throws SAXException {
    if (droppedDepth == 0) {
      super.ignorableWhitespace(chars, start, length);
    }
  }

  public void processingInstruction(final String target, final String data) throws SAXException {
    if (droppedDepth == 0) {
      super.processingInstruction(target, data);
    }
  }
}
