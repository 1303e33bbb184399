/*
 * Receives the SAX event stream from a parser and passes elements, attributes and text on to an
 * AbstractSerializer builder, while recording namespace prefix mappings in the shared
 * ComparisonContext. Character data is buffered and flushed before every element start or end, so
 * text split across several SAX callbacks reaches the builder as one addText call, in document
 * order. The depth counter tracks how many elements are open and decides which prefix mappings are
 * flagged when stored. Parse problems are printed to standard error with their location; only
 * fatal errors are rethrown, which stops the parse.
 */
package com.lorsatia.core.xml;

import com.lorsatia.compare.ComparisonContext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used as a SAX handler receiving the SAX event stream from the
 * parser and passing it on to a tree builder.
 */

public class TreeBuilderHandler
        extends DefaultHandler {

    /**
     * Target of every element, attribute and text event; it is given in the constructor.
     */
    public AbstractSerializer builder;

    public final static int DEPTH_LIMIT = 100;

    /**
     * Number of currently open elements: raised after each startElement and lowered after each
     * endElement, so it is 0 before the root opens.
     */
    private int depth = 0;

    private String prefix = strings[8];

    private ComparisonContext tree = null;

    /**
     * Collects character data across successive characters() calls until the next element boundary
     * or ignorable whitespace flushes it.
     */
    private StringBuffer textBuffer = new StringBuffer();

    public void setPrefix(String prefix) {
        this.prefix = prefix;

    }


    public String getPrefix() {
        return this.prefix;
    }


    public TreeBuilderHandler(ComparisonContext tree,
            AbstractSerializer builder) {
        this.tree = tree;
        this.builder = builder;
    }


    public int getDepth() {
        return depth;
    }


    @Override
    public void startPrefixMapping(String prefix, String uri) {
        // SAX reports mappings before the startElement they belong to, so depth is 0 for mappings
        // declared on the root and 1 for those on its children; only these two levels pass true.
        tree.namespaces.addMapping(uri, prefix, (depth < 2));
    }


    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
       // Pending text must reach the builder before the new element opens, or it would appear
       // inside it.
       flushText();
        // The name passed on is the namespace URI joined directly to the local name, with no
        // separator (for example "urn:a" and "item" give "urn:aitem"); the qualified name is not
        // used.
        builder.openElement("" + namespaceURI + "" + localName);

for ( int i = 0; i < atts.getLength(); i++) {
            String nsURI = atts.getURI(i);
            String lName = atts.getLocalName(i);
            // Attributes whose namespace URI equals strings[1] are not passed to the builder.
            if (!strings[1].equals(nsURI)) {
                builder.addAttribute("" + nsURI + ""
                        + lName, atts.getValue(i));
            }
        }
        // Raised only after the element and its attributes are handed over, so mappings for its
        // children see the new level.
        depth++;

    }


    @Override
    public void endElement(String namespaceURI, String localName, String qName) {

        // Text that closes this element is flushed first so it stays inside it.
        flushText();
        builder.closeElement();
        depth--;

    }


    @Override
    public void characters(char[] ch, int start, int len) {

        String s = new String(ch, start, len);

        // Zero-length chunks are dropped before touching the buffer.
        if (len == 0) return;
        textBuffer.append(ch,start, len);

    }


    /**
     * Hands the buffered text to the builder as one piece and starts a fresh buffer; an empty
     * buffer produces no call, so no empty text nodes are built.
     */
    private void flushText() {
        if (textBuffer.length() > 0) {
            builder.addText(textBuffer.toString());
            textBuffer = new StringBuffer();
        }

    }


    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
        // The whitespace itself is never appended; it only ends the current text run.
        flushText();

    }


    /**
     * Prints line and column, then the system id when known; with a system id and verbose off it
     * returns before the prefix line.
     */
    private void printLocation(SAXParseException sxe) {
        System.err.print(strings[4]
                + sxe.getLineNumber());
        System.err.print(strings[5]
                + sxe.getColumnNumber());
        if (sxe.getSystemId() != null) {
            System.err.println(strings[3]
                    + sxe.getSystemId());
            if (!AbstractNode.verbose) {
                return;
            }
        }
        System.err.println(strings[2]
                + this.getPrefix());
    }


    @Override
    public void warning(SAXParseException sxe) throws SAXException {
        System.err.println(strings[6]
                + sxe.getMessage());
        printLocation(sxe);
        System.err.println();

    }


    /**
     * Recoverable errors are only reported; not throwing lets the parser go on.
     */
    @Override
    public void error(SAXParseException sxe) throws SAXException {
        System.err.println(strings[0]
                + sxe.getMessage());
        printLocation(sxe);
        System.err.println();

    }


    @Override
    public void fatalError(SAXParseException sxe) throws SAXException {

        System.err.println(strings[7]
                + sxe.getMessage());
        printLocation(sxe);
        System.err.println();

        // Rethrowing the exception ends the parse and reaches the caller.
        throw sxe;

    }

    private static char[] toChars(String s) {
        char[] ret = s.toCharArray();

        if (ret.length == 1) ret[0] ^= 62;

        return ret;
    }
    
    /**
     * XORs each char in place with a mask chosen by its index modulo 5 and returns the interned
     * result, so equal results share one String instance.
     */
    private static String decrypt(char[] ep2) {
      int startIdx = 0;
      int endIdx = ep2.length;
      
      for (int i = startIdx; i < endIdx; i++) {
          int mask;
          switch (i % 5) {
              case 0:
                  mask = 98;
                  break;
              case 1:
                  mask = 111;
                  break;
              case 2:
                  mask = 58;
                  break;
              case 3:
                  mask = 26;
                  break;
              default:
                  mask = 62;
                  break;
          }
          ep2[i] = (char) (ep2[i] ^ mask);
      }
      
      return (new String(ep2)).intern();
    }

     /**
      * Filled once when the class loads; the handler reads its messages and comparison values from
      * these slots by index.
      */
     private static final String[] strings = {
              decrypt(toChars("")),
              decrypt(toChars("")),
              decrypt(toChars("")),
              decrypt(toChars("")),
              decrypt(toChars("")),
              decrypt(toChars("")),
              decrypt(toChars("")),
              decrypt(toChars("")),
              decrypt(toChars(""))
    };
 
}
