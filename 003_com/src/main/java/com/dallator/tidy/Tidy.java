package com.dallator.tidy;

import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDElement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * JTidy with the editor's clean-up options. They are applied to the parsed document before it is
 * written: elements that the DTD doesn't declare are dropped (their content stays), attributes
 * that the DTD doesn't declare for their element are dropped, style elements and attributes are
 * dropped, and comments are hidden.
 */
public class Tidy extends org.w3c.tidy.Tidy {
    private boolean dropIllegalAttributes;
    private boolean dropIllegalTags;
    private boolean dropStyle;
    private boolean hideComments;

    public void setDropIllegalAttributes(boolean drop) {
        dropIllegalAttributes = drop;
    }

    public void setDropIllegalTags(boolean drop) {
        dropIllegalTags = drop;
    }

    public void setDropStyle(boolean drop) {
        dropStyle = drop;
    }

    public void setHideComments(boolean hide) {
        hideComments = hide;
    }

    /**
     * Parses the input and writes the cleaned document to the output; nothing is written when the
     * input has errors. Illegal tags and attributes are dropped only with a DTD.
     */
    public void parse(InputStream in, OutputStream out, DTD dtd) {
        if (dtd == null && !dropStyle && !hideComments) {
            parse(in, out);
            return;
        }
        Document document = parseDOM(in, null);
        if (document != null && getParseErrors() == 0) {
            clean(document.getDocumentElement(), dtd);
            pprint(document, out);
        }
    }

    private void clean(Node node, DTD dtd) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.COMMENT_NODE && hideComments) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) child;
                String name = element.getTagName();
                if (dropStyle && name.equalsIgnoreCase("style")) {
                    node.removeChild(child);
                } else {
                    clean(child, dtd);
                    if (dropStyle)
                        element.removeAttribute("style");
                    DTDElement declared = null;
                    if (dtd != null)
                        declared = (DTDElement) (dtd.elements.containsKey(name) ? dtd.elements.get(name)
                                : dtd.elements.get(name.toLowerCase()));
                    if (declared != null && dropIllegalAttributes)
                        dropAttributes(element, declared);
                    if (dtd != null && declared == null && dropIllegalTags) {
                        while (child.getFirstChild() != null)
                            node.insertBefore(child.removeChild(child.getFirstChild()), child);
                        node.removeChild(child);
                    }
                }
            }
            child = next;
        }
    }

    private void dropAttributes(Element element, DTDElement declared) {
        NamedNodeMap attributes = element.getAttributes();
        Vector illegal = new Vector();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.item(i).getNodeName();
            if (!declared.attributes.containsKey(name) && !declared.attributes.containsKey(name.toLowerCase()))
                illegal.addElement(name);
        }
        for (int i = 0; i < illegal.size(); i++)
            element.removeAttribute((String) illegal.elementAt(i));
    }
}
