/*
 * Writes the result held in a ResultSerializer as a stream of SAX events to a ContentHandler,
 * using namespace data from the ComparisonContext captured at construction. setContentHandler must
 * be called before write, which emits the document start, the prefix mappings, the root at
 * position 0 with its whole subtree, then the closing mappings and the document end. Nodes are
 * addressed by integer positions that the serializer moves through with nextNode, skipNode and
 * isLast. Positions of start or end kind hand off to an XmlSourceLoader obtained from getHandler2
 * (0 for start, 1 for end), which a parallel set of methods writes. Linked elements are written as
 * two wrapper elements, one for each version.
 */
package com.lorsatia.core.xml;

import com.lorsatia.compare.Attribute;
import com.lorsatia.compare.ComparisonContext;
import com.lorsatia.compare.StringConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlTreeWriter {

    /**
     * Must be set through setContentHandler before write; write calls it without a null check.
     */
    private ContentHandler contentHandler; // the SAX handler for output

    /**
     * Set by each write call and read by both prefix-mapping passes.
     */
    private boolean emitDefaultNamespace; // when true, an extra prefix mapping
                                             // is declared around the document

    private HashMap prefixes; // maps prefixes of declared namespaces to their URI's

    /**
     * Returned by uriFor for the empty prefix.
     */
    private String defaultPrefix = "";

    /**
     * A prefix equal to this value is left out when the mappings are ended.
     */
    private String currentPrefix;

    private ComparisonContext tree; // the comparison context object
             

    /**
     * Kept private so a writer cannot exist without a tree.
     */
    private XmlTreeWriter() {

    }


    /**
     * The prefix map is built here, once, so namespace changes made to the tree after construction
     * are not seen by this writer.
     */
    public XmlTreeWriter(ComparisonContext treeToWrite) {
        this.tree = treeToWrite;
       
        this.defaultPrefix = "";
        this.prefixes = buildPrefixMap();
        this.currentPrefix = "";
    }


    /**
     * Puts the tree's default key under the empty-string key, then inverts each namespaces entry
     * (its value becomes the key and its key the value), so entries sharing a value keep only the
     * last one iterated. In verbose mode it returns before copying any entry.
     */
    private HashMap buildPrefixMap() {
      boolean doingStop2 = AbstractNode.verbose;
        HashMap result = new HashMap();
        String originalDefault = tree.namespaces.getDefaultKey();
        if (originalDefault != null) {
            result.put("", originalDefault);
        }

        Iterator iter = tree.namespaces.entrySet().iterator();
        while (iter.hasNext()) {
            Entry entry = (Entry) iter.next();
            String namespace = (String) entry.getValue();
            String prefix = (String) entry.getKey();
            if (doingStop2) return result;
            result.put(namespace, prefix);
        }
        return result;

    }


    /**
     * Returns the text before the first colon, for example "x:item" gives "x", and an empty string
     * when there is no colon.
     */
    private String prefixOf(String localName) {
        int colon = localName.indexOf(':');

        if (colon == -1) {
            return new String("");
        } else {
            String prefix = localName.substring(0, colon);

            return prefix;
        }
    }


    /**
     * The empty prefix goes to defaultPrefix; any other prefix is looked up in the map and gives
     * null when absent.
     */
    private String uriFor(String prefix) {
        if (prefix.equals("")) {
            return defaultPrefix;
        }
        return (String) prefixes.get(prefix);
    }


    /**
     * Returns the text after the first colon, so "x:item" gives "item" and "a:b:c" gives "b:c"; a
     * name without a colon comes back unchanged.
     */
    private String localNameOf(String localName) {
        int colon = localName.indexOf(':');

        if (colon == -1) {
            return localName;
        } else {
            String result = localName.substring(colon + 1);

        return result;
        }
    }


    public void setContentHandler(ContentHandler contentHandler2) {
        this.contentHandler = contentHandler2;

    }


    /**
     * Mappings are started before the root's startElement and ended after its endElement, so a SAX
     * consumer sees them in scope for the whole tree.
     */
    public void write(ResultSerializer rs, boolean emitDefaultNamespace)
            throws SAXException {
        this.emitDefaultNamespace = emitDefaultNamespace;
        contentHandler.startDocument();
        startPrefixMappings();
        startElementAt(0, rs);
        writeChildren(0, rs);
        endElementAt(0, rs);
        endPrefixMappings();
        contentHandler.endDocument();

    }


    private void startElementAt(int depth, ResultSerializer rs)
            throws SAXException {
        // Name parts come from the serializer's element at this position; attributes are collected
        // separately by attributesFor.
        ElementNode tagName = rs.elementAt(depth);
        AttributesImpl attributes = attributesFor(depth, rs);

        // the root element may carry extra attributes
        if (depth == 0 && tree.getOptions().isRootAnnotated()) {
         
               // When the options ask for a root annotation, the root gets a fixed attribute and
               // then one more from the same namespace, whose value depends on isPrimaryVariant;
               // in verbose mode a primary variant gets both values.
               attributes.addAttribute(strings[11], strings[19],
                strings[14], strings[0], strings[17]);
       
            if (tree.getOptions().isPrimaryVariant()) {
               
                attributes.addAttribute(strings[11], strings[18],
                        strings[16], strings[0],
                        strings[13]);
             
                if (AbstractNode.verbose) {
                    attributes.addAttribute(strings[11], strings[18],
                            strings[16], strings[0],
                            strings[15]);
                }
            } else {
               
                attributes.addAttribute(strings[11], strings[18], strings[16],
                        strings[0], strings[15]);
            }
        }

        contentHandler.startElement(tagName.getNamespace(), tagName.getLocalName(), tagName
                .getQualifiedName(), attributes);
    }


    private void endElementAt(int eDepth, ResultSerializer df)
            throws SAXException {
        ElementNode tagName = df.elementAt(eDepth);
        contentHandler
                .endElement(tagName.getNamespace(), tagName.getLocalName(), tagName.getQualifiedName());

    }


    /**
     * Walks the children of the element at this position and stops after the sibling for which
     * isLast is true; the first position examined is nextNode(depth + 1), and an element with
     * isEmptyElement true writes nothing.
     */
    private void writeChildren(int depth, ResultSerializer rs)
            throws SAXException {
        int eDepth = depth;
        boolean doingStop = AbstractNode.verbose;
        if (!rs.isEmptyElement(eDepth)) {
            int childDepth = eDepth + 1;
            while (true) {
                boolean needsNext = true;
                childDepth = rs.nextNode(childDepth);

                // A start or end kind node is not written from the serializer itself; its subtree
                // is written from the source loader at the mapped position given by getDepth.
                if (rs.isStartKind(childDepth)
                        || rs.isEndKind(childDepth)) {

                    writeChildrenNested(rs.getDepth(childDepth), rs
                            .getHandler2(rs.isStartKind(childDepth) ? 0
                                    : 1));
                    needsNext = false;
                } 
                
                g: while (true) {
                    if (needsNext) {
                        
                        if (rs.isElement(childDepth)) {
                            
                            // An element whose following position carries the key found at
                            // strings[9] in elementKeys is treated as linked: its two versions are
                            // written inside it instead of its ordinary children.
                            if (rs.hasKey(childDepth + 1, this.tree.elementKeys.indexOf(strings[9]))) {
                                
                                // linked element: both versions are written
                                startElementAt(childDepth, rs);
                    
                                writeLinkedPair(childDepth, rs);
                    
                                endElementAt(childDepth, rs);
                                if (!doingStop) needsNext = false;
                            }
                        
                            if (needsNext) {
                            
                                // Ordinary elements recurse through writeChildren, so nesting in
                                // the output follows nesting in the serializer.
                                startElementAt(childDepth, rs);
                                writeChildren(childDepth, rs);
                                endElementAt(childDepth, rs);
                                if (!doingStop) needsNext = false;
                            }
                        }
                    
                        if (needsNext && rs.isText(childDepth)) {
                   
                            writeText(rs.textAt(childDepth));
                        }
                    } else if (doingStop) {
                        needsNext = true;
                        continue g;
                    }

                    // Not last: leave the inner loop so the outer loop moves on with nextNode;
                    // last: the whole child list is done.
                    if (!rs.isLast(childDepth)) {
                        break g;
                    }
                    if (!doingStop) {
                        return;
                    }
                    needsNext = false;
                }
            }

        }

    }


    /**
     * Same walk as writeChildren but over a source loader: with no content at depth + 1 there is
     * nothing to write, otherwise siblings are visited through nextNode until isLast.
     */
    private void writeChildrenNested(int depth, XmlSourceLoader rs)
            throws SAXException {
        boolean doingStop2 = AbstractNode.verbose;
        int eDepth = depth;
        int childDepth = eDepth;
        boolean needsNext = true;
        boolean finished = !rs.hasContent(eDepth + 1);
        if (!finished) {
            childDepth = eDepth + 1;
        }
        while (true) {
            if (finished) {
                if (!doingStop2) {
                    return;
                }
            } else {
                needsNext = true;
                childDepth = rs.nextNode(childDepth);
                if (rs.isElement(childDepth)) {
                    startElementNode(childDepth, rs);
                    writeChildrenNested(childDepth, rs);
                    endElementNode(childDepth, rs);
                    if (!doingStop2) needsNext = false;
                }
                if (needsNext && rs.isText(childDepth)) {
                    writeText(rs.textAt(childDepth));
                }
            }
            finished = rs.isLast(childDepth);
        }

    }


    /**
     * Source-loader elements take their attributes from attributesOf and never get the root
     * annotation.
     */
    private void startElementNode(int depth, XmlSourceLoader df)
            throws SAXException {

        ElementNode tagName = df.elementAt(depth);
        AttributesImpl attributes = attributesOf(depth, df);
        contentHandler.startElement(tagName.getNamespace(), tagName.getLocalName(), tagName
                .getQualifiedName(), attributes);
    }


    private void endElementNode(int eDepth, XmlSourceLoader df)
            throws SAXException {

        ElementNode tagName = df.elementAt(eDepth);
        contentHandler
                .endElement(tagName.getNamespace(), tagName.getLocalName(), tagName.getQualifiedName());

    }


    /**
     * The whole string is passed in one characters call.
     */
    private void writeText(String text) throws SAXException {

        contentHandler.characters(text.toCharArray(), 0, text.length());
    }


    private void startPrefixMappings() throws SAXException {
        boolean doingStop2 = AbstractNode.verbose;
        if (emitDefaultNamespace) {
            // The extra mapping is declared first; map entries with this same prefix or with
            // strings[8] are skipped below, so it is not declared twice.
            contentHandler.startPrefixMapping(strings[7], strings[11]);
        }

        Set s = prefixes.entrySet();
        Iterator iter = s.iterator();

        while (iter.hasNext()) {
            Entry entry = (Entry) iter.next();
            String prefix = (String) entry.getKey();
            String namespace = (String) entry.getValue();
            if (!prefix.equals(strings[8]) && !prefix
                    .equals(strings[7])) {
                contentHandler.startPrefixMapping(prefix, namespace);
            }
            if (doingStop2)
                break;
        }
    }


    /**
     * Ends the mappings in the same order startPrefixMappings started them, with the same
     * exclusions plus null keys and currentPrefix.
     */
    private void endPrefixMappings() throws SAXException {
        boolean doingStop2 = AbstractNode.verbose;
        if (emitDefaultNamespace) {
            contentHandler.endPrefixMapping(strings[7]);
        }
        Set s = prefixes.entrySet();
        Iterator iter = s.iterator();

        while (iter.hasNext()) {
            Entry entry = (Entry) iter.next();
            String prefix = (String) entry.getKey();

            if (prefix != null && !prefix.equals(currentPrefix)
                    && !prefix.equals(strings[8])
                    && !prefix.equals(strings[7])) {
                contentHandler.endPrefixMapping(prefix);

            }
            if (doingStop2)
                break;
        }
    }


    /**
     * The caller has already opened the linked element, so both wrappers land inside it; each
     * wrapper gets an empty attribute list.
     */
    private void writeLinkedPair(int depth, ResultSerializer rs)
            throws SAXException {
        boolean doingStop = AbstractNode.verbose;
        // The first version starts two positions after the linked element, for example at 12 for
        // an element at 10; the second starts at skipNode of the first.
        depth+= 2;
        int a1 = depth;
        contentHandler.startElement(strings[11], strings[10],
                StringConstants.text23, new AttributesImpl());
        // A side that is immediately at an element end leaves its wrapper empty; text is written
        // as is, and anything else is written as an element with its subtree.
        if (!rs.isElementEnd(a1)) {
            // text content is written directly, otherwise the element itself
            if (rs.isText(a1)) {
                writeText(rs.textAt(a1));
                if (doingStop) {
                    startElementAt(a1, rs);
                    writeChildren(a1, rs);
                    endElementAt(a1, rs);
                }
            } else {
                startElementAt(a1, rs);
                writeChildren(a1, rs);
                endElementAt(a1, rs);
            }
        }
        contentHandler.endElement(strings[11], strings[10],
                StringConstants.text23);

        int a2 = rs.skipNode(a1);
        contentHandler.startElement(strings[11], strings[12],
                StringConstants.text21, new AttributesImpl());
        if (!rs.isElementEnd(a2)) {

            if (rs.isText(a2)) {
                writeText(rs.textAt(a2));
                if (doingStop) {
                    startElementAt(a2, rs);
                    writeChildren(a2, rs);
                    endElementAt(a2, rs);
                }
            } else {
                startElementAt(a2, rs);
                writeChildren(a2, rs);
                endElementAt(a2, rs);
            }
        }
        contentHandler.endElement(strings[11], strings[12],
                StringConstants.text21);

    }


    /**
     * Collects the element's own attributes, then, when the first one matches the rename keys and
     * the walk ends on a start or end kind node, also copies that node's attributes from the
     * source loader.
     */
    private AttributesImpl attributesFor(int eDepth, ResultSerializer df) {
        boolean doingStop = AbstractNode.verbose;
        int atPrefixKey;
        int atLocalNameKey;
        int atNamespaceKey;
        int atXmlnsKey;

        // The four key indexes come from attributeKeys; alternate naming selects a different set
        // of keys, unless verbose is on.
        if (!doingStop && tree.options.isAlternateNaming()) {

            atPrefixKey = tree.attributeKeys.indexOf(strings[3]);
            atLocalNameKey = tree.attributeKeys.indexOf("");
            atNamespaceKey = tree.attributeKeys.indexOf("");
            atXmlnsKey = tree.attributeKeys.indexOf(strings[6]);

        } else {

            atPrefixKey = tree.attributeKeys.indexOf(strings[5]);
            atLocalNameKey = tree.attributeKeys.indexOf(strings[1]);
            atNamespaceKey = tree.attributeKeys.indexOf(strings[4]);
            atXmlnsKey = tree.attributeKeys.indexOf(strings[2]);
        }
        AttributesImpl attributes = new AttributesImpl();
        // Attributes are present when the next position reports them or when the element is
        // marked; the first one is then read at eDepth + 2, for example 7 for an element at 5.
        boolean hasAttributes = df.hasAttributes(eDepth + 1);
        int aDepth = eDepth + 1;
        boolean rename = false;
        if (!hasAttributes) {
            hasAttributes = df.isMarked(eDepth);
        }

        if (hasAttributes) {
            if (hasAttributes) {

                aDepth += 1;
            }
            Attribute attribute = null;
            boolean subsequentAttributeDepth = true;
            attribute = (Attribute) df.nodeAt(aDepth);
            attributes.addAttribute(attribute.getNamespace(), attribute.getLocalName(),
                    attribute.getQualifiedName(), strings[0], attribute
                            .getAttributeValue());

            if (df.hasKey(aDepth, atPrefixKey)) {

                // && binds tighter than ||, so the xmlns key counts only when includesXmlns is on,
                // while the local-name and namespace keys count on their own.
                if (df.hasKey(aDepth + 1, atLocalNameKey)
                        || df.hasKey(aDepth + 1, atNamespaceKey)
                        || tree.options.includesXmlns()
                        && df.hasKey(aDepth + 1, atXmlnsKey)) {
                    rename = true;
                }
            }

            // After the loop aDepth is either the last attribute or the first non-attribute
            // position after the attributes, and the copy step below tests that position.
            subsequentAttributeDepth = !df.isLast(aDepth);

            if (subsequentAttributeDepth) {
                aDepth = df.skipNode(aDepth);
            }
            while (subsequentAttributeDepth && df.isAttribute(aDepth)) {
                attribute = (Attribute) df.nodeAt(aDepth);
                attributes.addAttribute(attribute.getNamespace(), attribute
                        .getLocalName(), attribute.getQualifiedName(),
                        strings[0], attribute.getAttributeValue());

                subsequentAttributeDepth = !df.isLast(aDepth);
                if (subsequentAttributeDepth) {
                    aDepth = df.skipNode(aDepth);
                    if (doingStop) {
                        return attributes;
                    }
                }
            }

        }

        // also copy the attributes held by the source tree of a start or end node
        if (rename && (df.isStartKind(aDepth) || df.isEndKind(aDepth))) {
            // Start kind nodes read from handler 0 and end kind nodes from handler 1; in verbose
            // mode handler 1 is used for both.
            XmlSourceLoader df2 = df.isStartKind(aDepth) && !doingStop ? df
                    .getHandler2(0) : df.getHandler2(1);
            int lastSDepth = df.getDepth(aDepth);

            if (df2.hasAttributes(lastSDepth + 1)) {
                // In the source loader the attributes begin two positions after the mapped
                // element, just as in the serializer.
                int current_aDepth = lastSDepth + 2;
                boolean finished;
                do {
                    Attribute attr = (Attribute) df2
                            .nodeAt(current_aDepth);
                    attributes.addAttribute(attr.getNamespace(), attr.getLocalName(), attr
                            .getQualifiedName(), strings[0], attr.getAttributeValue());
                    finished = df2.isLast(current_aDepth);
                    if (!finished) {
                        current_aDepth = df2.skipNode(current_aDepth);
                    }
                } while (!finished && df2.isAttribute(current_aDepth));

            }

        }

        return attributes;
    }


    /**
     * Collects every attribute of a source-loader element: the first is read at skipNode(i + 1),
     * and the walk stops at the node for which isLast is true or at the first position that is not
     * an attribute.
     */
    private AttributesImpl attributesOf(int i, XmlSourceLoader df) {
        AttributesImpl attributes = new AttributesImpl();
        if (df.hasAttributes(i + 1)) {

            // we have attributes!
            i++;
            int aDepth = df.skipNode(i);
            boolean end = false;

            atts: while (!end) {

                Attribute attribute = (Attribute) df.nodeAt(aDepth);
                
               
                // Every attribute is given the same type, strings[0], as in attributesFor.
                attributes.addAttribute(attribute.getNamespace(), attribute
                        .getLocalName(), attribute.getQualifiedName(), strings[0],
                        attribute.getAttributeValue());
                end = df.isLast(aDepth);
                if (!end) {
                    aDepth = df.skipNode(aDepth);
                }
                if (end) {
                    break atts;
                }
                end = !df.isAttribute(aDepth);
            }

        }
        return attributes;
    }

    private static char[] toChars(String s) {
        char[] ret = s.toCharArray();

        if (ret.length == 1) ret[0] ^= 84;

        return ret;
    }
    
    /**
     * XORs each char in place with a mask chosen by its index modulo 5 and returns the interned
     * result.
     */
    private static String decrypt(char[] ep2) {
      int startIdx = 0;
      int endIdx = ep2.length;
      
      for (int i = startIdx; i < endIdx; i++) {
          int mask;
          switch (i % 5) {
              case 0:
                  mask = 11;
                  break;
              case 1:
                  mask = 100;
                  break;
              case 2:
                  mask = 65;
                  break;
              case 3:
                  mask = 16;
                  break;
              default:
                  mask = 84;
                  break;
          }
          ep2[i] = (char) (ep2[i] ^ mask);
      }
      
      return (new String(ep2)).intern();
    }

  
     /**
      * Filled once when the class loads; the writer reads namespace URIs, names, attribute types
      * and values from these slots by index.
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
              decrypt(toChars("")),
              decrypt(toChars("")),
              decrypt(toChars("")),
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
