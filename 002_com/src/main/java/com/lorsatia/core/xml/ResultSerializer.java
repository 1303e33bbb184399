/*
 * Serializes a comparison result, built up as a position-indexed node buffer inherited from
 * AbstractSerializer, into XML delivered as SAX events or as text to a Writer, OutputStream or
 * file. The DiffSink write methods append elements to that buffer; most tag them with a key
 * attribute and a marker whose kind byte (KIND_START or KIND_END) and value point back to a
 * position in one of two XmlSourceLoader handlers. Both handlers must be set with setHandler
 * before any write or serialize call reads them. serialize then picks the output path, and the
 * text paths walk the buffer from position 0, pulling attributes and content from the referenced
 * handler wherever a marker is found.
 */
package com.lorsatia.core.xml;

import com.lorsatia.api.CategorizedException;
import com.lorsatia.api.ComparisonListener;
import com.lorsatia.api.SecurityCheckException;
import com.lorsatia.compare.Attribute;
import com.lorsatia.compare.ComparisonContext;
import com.lorsatia.compare.Content;
import com.lorsatia.compare.DiffSink;
import com.lorsatia.compare.Document2;
import com.lorsatia.core.xml.ElementNode;
import com.lorsatia.compare.SerializationException;
import com.lorsatia.compare.StringConstants;
import com.lorsatia.compare.XmlWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ResultSerializer extends AbstractSerializer implements DiffSink {

  /**
   * Slot 0 and slot 1 match the number argument of the write methods; a slot stays null until
   * setHandler fills it.
   */
  protected XmlSourceLoader[] handlers = new XmlSourceLoader[2];
  /**
   * Created anew by startWriting or startStreamWriting on each text serialize call, so it is null
   * until the first such call.
   */
  protected XmlWriter writer;
  /**
   * Passed to XmlTreeWriter.write on the SAX path and, on the text paths, makes writeMetadata add
   * one extra attribute to the root element.
   */
  private boolean pending = false;

  /**
   * Kind byte for a marker that refers to handlers[0]; KIND_END refers to handlers[1], matching
   * the isStartKind ? handlers[0] : handlers[1] choice made wherever markers are read.
   */
  protected static final byte KIND_START = 12;
  protected static final byte KIND_END = 14;

  /**
   * Read only by writeFooter, which hands it to writeMarkedLine.
   */
  private boolean indent = true;

  /**
   * Chooses the whole text layout: true means writeHeader plus writeSubtree, false means
   * writeFooter plus writeSubtreeAlt.
   */
  private boolean sortAttributes = false;


  /**
   * Each of the 42 entries is built once at class initialization by prepareChars then
   * decodeString, and code refers to them only by fixed index.
   */
  private static final String[] STRINGS = new String[] {
    decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars(""))
    , decodeString(prepareChars("")) };

  /**
   * The context supplies the options, the attributeKeys symbol list and the namespaces map used
   * throughout.
   */
  public ResultSerializer(ComparisonContext context) {
    super(context);
  }


  /**
   * Replacing an already set handler is allowed; a number outside 0..1 or a handler of another
   * type throws before the array is touched.
   */
  public void setHandler(int number, Document2 handler) {
    // only 0 and 1 are allowed
    if (number < 0 || number > 1) {
      throw new SecurityCheckException(STRINGS[2]);
    }
    if (handler instanceof XmlSourceLoader) {
      handlers[number] = (XmlSourceLoader) handler;
    } else {
      throw new SecurityCheckException(STRINGS[1]);
    }
  }


  public void setPending() {
    pending = true;
  }

  /**
   * Unlike setPending, this can also clear the flag.
   */
  public void setPartial(boolean partial) {
    pending = partial;
  }

  /** The text of a marker slot; the first commit holds no literal for it. */
  private String markerText() {
    return "";
  }



  /**
   * Compares the kind byte stored at pos; KIND_START marks a reference into handlers[0].
   */
  public boolean isStartKind(int pos) {
    return getKind(pos) == KIND_START;
  }


  public boolean isEndKind(int pos) {
    return getKind(pos) == KIND_END;
  }


  /**
   * Returns the raw value at a marker position, which callers use as a position in a handler,
   * adding 1 to reach the element's content.
   */
  public int getDepth(int pos) {
    return valueAt(pos);
  }


  /**
   * Looks the text up in context.attributeKeys and emits its index as the value of the key
   * attribute.
   */
  public void writeText(String text) {
    writeValue(context.attributeKeys.indexOf(text));
  }

  /**
   * The symbol chosen here depends on the namespace-aware option, and writeSubtree and
   * writeSubtreeAlt look for the same symbol when reading the buffer back.
   */
  protected void writeValue(int key) {
    if (context.options.isNsAware()) {
      // namespace appropriate key value element
      super.emit(context.attributeKeys.indexOf(STRINGS[9]), key);
    } else {
      super.emit(context.attributeKeys.indexOf(STRINGS[10]), key);
    }
  }

  /**
   * The kind is set on position, the handler position, so a later reader knows which handler to
   * consult: KIND_START for number 0, KIND_END for any other number.
   */
  private void writeMarker(int number, int position) {
    writeText(markerText());
    setKind(position, number == 0 ? KIND_START : KIND_END);
  }


  public void writeNode(TextNode arg) {
    writeRef(((TextNode) arg).getIndex());
  }

  /**
   * Before the reference is written, an element at the current position has its kind changed to 2;
   * the referenced pos is then tagged with kind 10.
   */
  protected void writeRef(int pos) {
    int current = currentPosition();
    if (isElement(current)) {
      setKind(current, (byte) 2);
    }
    writeText(markerText());
    setKind(pos, (byte) 10);
  }


  /**
   * Only AbstractNode instances carry the buffer index needed here; any other node type throws.
   */
  public void writeChildAt(int number, ElementNode node) {
    if (node instanceof AbstractNode) {
      writeAddedChild(number, ((AbstractNode) node).getIndex());
    } else {
      throw new SecurityCheckException(STRINGS[31]);
    }
  }


  /**
   * The element is named by the handler value one past pos, is tagged with the added key (chosen
   * by the namespace option) and holds a marker back to pos. The marker must be written before
   * closeElement so that it becomes a child that writeSubtree later finds after the attributes.
   */
  private void writeAddedChild(int number, int pos) {
    XmlSourceLoader handler = handlers[number];
    // pos starts from 0
    openElement(handler.valueAt(pos + 1));
    if (context.options.isNsAware()) {
      writeText("");
    } else {
      writeText(STRINGS[0]);
    }
    writeMarker(number, pos);
    closeElement();
  }


  /**
   * Same type check as writeChildAt, with its own message.
   */
  public void writeDeletedAt(int number, ElementNode node) {
    if (node instanceof AbstractNode) {
      writeDeletedChild(number, ((AbstractNode) node).getIndex());
    } else {
      throw new SecurityCheckException(STRINGS[41]);
    }
  }


  /**
   * Mirrors writeAddedChild but tags the element with the deleted key, so writeSubtree can tell
   * the two apart when deciding whether to copy source attributes.
   */
  protected void writeDeletedChild(int number, int pos) {
    XmlSourceLoader handler = handlers[number];
    // pos starts from 0
    openElement(handler.valueAt(pos + 1));
    if (context.options.isNsAware()) {
      writeText("");
    } else {
      writeText(STRINGS[13]);
    }
    writeMarker(number, pos);
    closeElement();
  }


  public void writeMovedAt(int number, Content node) {
    if (node instanceof AbstractNode) {
      writeMovedChild(number, ((AbstractNode) node).getIndex());
    } else {
      throw new SecurityCheckException(STRINGS[8]);
    }
  }


  /**
   * Writes no key attribute: a text child becomes a plain reference, while an element child
   * becomes an element holding only the marker.
   */
  protected void writeMovedChild(int number, int pos) {
    XmlSourceLoader handler = handlers[number];
    if (handler.isText(pos)) {
      // child is a text node
      writeRef(handler.valueAt(pos));
    } else {
      // pos starts from 0
      openElement(handler.valueAt(pos + 1));
      writeMarker(number, pos);
      closeElement();
    }
  }



  /**
   * Both nodes must be AbstractNode instances, or nothing is written.
   */
  public void writeSwap(Content node1, Content node2) {
    if (node1 instanceof AbstractNode && node2 instanceof AbstractNode) {
      writeSwapRef(((AbstractNode) node1).getIndex(), ((AbstractNode) node2).getIndex());
    } else {
      throw new SecurityCheckException(STRINGS[40]);
    }
  }


  /**
   * With namespace awareness, the old side (handler 0) and the new side (handler 1) are written as
   * two independent parts, text wrapped in two nested elements and elements as deleted or added
   * children. Without it, both sides go inside one wrapper element.
   */
  protected void writeSwapRef(int pos1, int pos2) {
    if (context.options.isNsAware()) {
      if (handlers[0].isText(pos1)) {
        openElement(STRINGS[21]);
        writeText("");
        openElement(STRINGS[20]);
        writeText("");
        writeRef(handlers[0].valueAt(pos1));
        closeElement();
        closeElement();
      } else {
        writeDeletedChild(0, pos1);
      }
      if (handlers[1].isText(pos2)) {
        openElement(STRINGS[21]);
        writeText("");
        openElement(STRINGS[20]);
        writeText("");
        writeRef(handlers[1].valueAt(pos2));
        closeElement();
        closeElement();
      } else {
        writeAddedChild(1, pos2);
      }
    } else {
      openElement(STRINGS[12]);
      // A position of -1 stands for a missing side; a text node is added in its place so the
      // wrapper still holds one child per side.
      if (pos1 == -1) {
        addText("");
      } else {
        if (handlers[0].isText(pos1)) {
          writeRef(handlers[0].valueAt(pos1));
        } else {
          writeDeletedChild(0, pos1);
        }
      }
      if (pos2 == -1) {
        addText("");
      } else {
        if (handlers[1].isText(pos2)) {
          writeRef(handlers[1].valueAt(pos2));
        } else {
          writeAddedChild(1, pos2);
        }
      }
      closeElement();
    }
  }




  /**
   * A null end is passed on as -1, which writeRangeRef treats as absent.
   */
  public void writeRange(TextNode from, TextNode to) {
    writeRangeRef(from == null ? -1 : ((TextNode) from).getIndex(),
        to == null ? -1 : ((TextNode) to).getIndex());
  }


  /**
   * Example with from null and to at 7: the namespace-aware branch writes a wrapper with one child
   * referencing 7, while the other branch always writes both fixed child elements, the first left
   * empty. When both ends are absent, the namespace-aware branch writes nothing at all.
   */
  protected void writeRangeRef(int pos1, int pos2) {
    if (context.options.isNsAware()) {
      if (pos1 < 0 && pos2 < 0) {
        return;
      }
      openElement(STRINGS[21]);
      // The key text on the wrapper records which ends exist: both, only the first, or only the
      // second.
      if (pos1 >= 0 && pos2 >= 0) {
        writeText(STRINGS[37]);
      } else if (pos1 >= 0) {
        writeText("");
      } else if (pos2 >= 0) {
        writeText("");
      }
      if (pos1 >= 0) {
        openElement(STRINGS[20]);
        writeText("");
        writeRef(pos1);
        closeElement();
      }
      if (pos2 >= 0) {
        openElement(STRINGS[20]);
        writeText("");
        writeRef(pos2);
        closeElement();
      }
      closeElement();
    } else {
      // The two inner elements are always present, so a reader can rely on their order even when
      // an end is missing.
      openElement(STRINGS[38]);
      openElement(STRINGS[36]);
      if (pos1 >= 0) {
        writeRef(pos1);
      } closeElement();
      openElement(STRINGS[35]);
      if (pos2 >= 0) {
        writeRef(pos2);
      } closeElement();
      closeElement();
    }
  }


  public void writeChangedAt(int number, ElementNode node) {
    if (node instanceof AbstractNode) {
      writeChangedChild(number, ((AbstractNode) node).getIndex());
    } else {
      throw new SecurityCheckException(STRINGS[32]);
    }
  }


  /**
   * In extended mode the changed element carries a marker, so writeSubtree can copy the source
   * attributes. Otherwise it copies only the position of one attribute, found in the handler.
   */
  protected void writeChangedChild(int number, int pos) {
    // number is either 0 or 1 depending on which handler needed
    XmlSourceLoader handler = handlers[number];
    // pos starts from 0
    openElement(handler.valueAt(pos + 1));

    if (context.options.isNsAware()) {
      writeText(STRINGS[14]);
    } else {
      writeText(STRINGS[15]);
    }


    if (context.options.isExtended()) {
      writeMarker(number, pos);
    } else {
      // findAttr returns -1 when the handler element has no attribute with that key, in which case
      // nothing is emitted.
      if (handler.hasAttributes(pos + 1)) {
        // look up the attribute position
        int at = handler.findAttr(pos, context.attributeKeys.indexOf(STRINGS[39]));
        if (at != -1) {
          emit(context.attributeKeys.indexOf(STRINGS[39]), at);
        }
      }
    }
    closeElement();
  }


  // Returns true if a child with the key token has the given value
  protected boolean containsPair(int pos, int value) {
    // Attributes start at pos + 2, just past the element's own slot, and are walked with skipNode
    // until a non-attribute appears. Only the non-namespace key symbol is compared, whatever the
    // option says.
    if (hasAttributes(pos + 1)) {
      for (int current = pos + 2; isAttribute(current);
          current = skipNode(current)) {
        int sym = valueAt(current);
        if (sym == context.attributeKeys.indexOf(STRINGS[10])) {
          if (valueAt(current + 1) == value) {
            return true;
          }
        }
      }
    }
    return false;
  }




  /**
   * Returns false when the element ends at pos + 1 or is marked. Otherwise, if the next node is a
   * marker, the answer is whether the referenced source element has attributes. writeSubtreeAlt
   * uses this to treat an element with no attributes of its own as still needing them.
   */
  public boolean isLeafAt(int pos) {
    boolean leaf = false;
    if (isLast(pos + 1)) {
      return false;
    }
    if (isMarked(pos)) {
      return false;
    }
    int sibling = skipNode(pos + 1);
    if (isStartKind(sibling) || isEndKind(sibling)) {
      XmlSourceLoader handler = isStartKind(sibling) ? handlers[0] : handlers[1];
      leaf = handler.hasAttributes(getDepth(sibling) + 1);
    }
    return leaf;
  }


  /**
   * Skips the element slot and its attributes. It is false when nothing follows or only attributes
   * follow, and true when the first non-attribute is not a marker; for a marker, it defers to
   * whether the referenced source element has content.
   */
  public boolean isLastAt(int pos) {
    if (isElement(pos)) {
      pos++;
    }
    if (isLast(pos)) {
      return false;
    }
    for (pos = skipNode(pos); !isLast(pos) && isAttribute(pos); pos = skipNode(pos)) {
      // do nothing
    }
    if (isAttribute(pos)) {
      return false;
    }
    if (!(isStartKind(pos) || isEndKind(pos))) {
      return true;
    }
    XmlSourceLoader handler = isStartKind(pos) ? handlers[0] : handlers[1];
    return handler.hasContent(getDepth(pos) + 1);
  }





  /**
   * The four symbols are the key, added, deleted and changed keys for the current namespace mode;
   * skipEnd compares against them to decide whether the source element's attributes must be copied
   * in.
   */
  protected void writeSubtree(int pos) {
    int key;
    int topKey;
    int idx;
    int mod;
    if (context.options.isNsAware()) {
      // namespace appropriate key value element
      key = context.attributeKeys.indexOf(STRINGS[9]);
      topKey = context.attributeKeys.indexOf("");
      idx = context.attributeKeys.indexOf("");
      mod = context.attributeKeys.indexOf(STRINGS[14]);
    } else {
      key = context.attributeKeys.indexOf(STRINGS[10]);
      topKey = context.attributeKeys.indexOf(STRINGS[0]);
      idx = context.attributeKeys.indexOf(STRINGS[13]);
      mod = context.attributeKeys.indexOf(STRINGS[15]);
    }

    int current = pos + 1;
    // current is the first slot after the element, where its name and attributes begin.
    enter(current);
    String name = elementAt(pos).getQualifiedName();
    // An element carrying this attribute skips all attribute handling and has its two children
    // written through writeBracketed between the open and close tags.
    if (findAttr(pos, context.attributeKeys.indexOf(STRINGS[12])) != -1) {
      writer.writeText(name);
      writeBracketed(current);
      writer.writeEnclosed(name);
      return;
    }
    boolean last = isLastAt(current);
    boolean isNest = hasAttributes(current);
    writer.writeRaw(name);
    // Only the root element at position 0 gives current == 1, so namespace metadata and the
    // optional declaration attributes are written once.
    if (current == 1) {
      writeMetadata();
      if (context.getOptions().isDeclared()) {
        writer.writeAttribute(STRINGS[16], STRINGS[11]);
        if (context.getOptions().isQualified()) {
          writer.writeAttribute(STRINGS[18], STRINGS[17]);
        } else {
          writer.writeAttribute(STRINGS[18], STRINGS[19]);
        }
      }
    }
    // The first attribute is always written. If it is the key attribute and its value is the added
    // or deleted symbol, or the changed symbol in extended mode, skipEnd is set so the source
    // element's attributes are also copied after the element's own.
    if (isNest) {
      boolean skipEnd = false;
      // write string attributes as-is
      current = current + 1;
      Attribute attr = (Attribute) nodeAt(current);
      writer.writeAttribute(attr.getName(), attr.getAttributeValue());
      if (hasKey(current, key)) {
        skipEnd = hasKey(current + 1, topKey)
            || hasKey(current + 1, idx) || (context.options.isExtended() && hasKey(current + 1, mod));
      }
      boolean closed = isLast(current);
      while (!closed && isAttribute(current)) {
        current = skipNode(current);
        if (isAttribute(current)) {
          attr = (Attribute) nodeAt(current);
          writer.writeAttribute(attr.getName(), attr.getAttributeValue());
        }
        closed = isLast(current);
      }
      // The attribute loop stops on the first non-attribute, so current is now the possible
      // marker; source attributes begin at depth + 2 in the handler.
      if (skipEnd && (isStartKind(current) || isEndKind(current))) {
        XmlSourceLoader handler = isStartKind(current) ? handlers[0] : handlers[1];
        int depth = getDepth(current);
        if (handler.hasAttributes(depth + 1)) {
          // copy the attributes of the source element
          int attrPos = depth + 2;
          boolean end;
          do {
            attr = (Attribute) handler.nodeAt(attrPos);
            writer.writeAttribute(attr.getName(), attr.getAttributeValue());
            end = handler.isLast(attrPos);
            if (!end) {
              attrPos = handler.skipNode(attrPos);
            }
          } while (!end && handler.isAttribute(attrPos));
        }
      }
    }
    // Children are read from the node after pos + 1. Markers expand into the handler's content,
    // elements recurse and text is written directly. For example, a 120-character text goes
    // through writePrefixedText, while a 99-character one is escaped.
    if (last) {
      writer.writeNewline();
      boolean done = false;
      int inspect = skipNode(pos + 1);
      while (!done) {
        if (isStartKind(inspect) || isEndKind(inspect)) {
          XmlSourceLoader handler = isStartKind(inspect) ? handlers[0] : handlers[1];
          int depth = getDepth(inspect);
          if (handler.hasContent(depth + 1)) {
            depth = handler.skipNode(depth + 1);
            boolean end;
            do {
              if (handler.hasAttributes(depth)) {
                handler.writeAttributes(writer, depth);
              } else if (handler.isText(depth)) {
                writer.writeEscaped(handler.textAt(depth));
              }
              end = handler.isLast(depth);
              if (!end) {
                depth = handler.skipNode(depth);
              }
            } while (!end);
          }
        } else if (isElement(inspect)) {
          writeSubtree(inspect);
        } else if (isText(inspect)) {
          String text = textAt(inspect);
          // check line length
          if (text.length() >= 100) {
            // write as CDATA
            writer.writePrefixedText(text);
          } else {
            // write the value
            writer.writeEscaped(text);
          }
        }
        done = isLast(inspect);
        if (!done) {
          inspect = skipNode(inspect);
        }
      }
      writer.writeEnclosed(name);
      return;
    }
    // Reached when isLastAt reported no content, so the tag is closed without children.
    writer.writeNewlineAndTrailer();
  }


  /**
   * Writes the default namespace if one is set, the pending flag attribute, and one prefixed
   * attribute per namespace mapping, skipping two fixed URIs. The raw entrySet is cast, so keys
   * and values must be Strings or the casts fail.
   */
  private void writeMetadata() {
    // write the namespace definitions
    String defaultNs = context.namespaces.getDefaultKey();
    if (defaultNs != null) {
      writer.writeAttribute(STRINGS[5], defaultNs);
    }
    if (pending) {
      writer.writeAttribute(STRINGS[7], STRINGS[3]);
    }
    for (Map.Entry ns : (Set<Map.Entry>) context.namespaces.entrySet()) {
      String prefix = (String) ns.getValue();
      String uri = (String) ns.getKey();
      if (!(uri.equals(STRINGS[4]) || uri.equals(STRINGS[3]))) {
        writer.writeAttribute(STRINGS[6] + prefix, uri);
      }
    }
  }


  /**
   * Differs from writeSubtree in several ways: it has no bracketed case, it falls back to isLeafAt
   * for attributes, and it skips key-attribute copies from the source. Its child loop also resumes
   * at the node where attribute scanning stopped rather than at skipNode(pos + 1).
   */
  private void writeSubtreeAlt(int pos) {
    boolean skip = false;
    int key;
    if (context.options.isNsAware()) {
      key = context.attributeKeys.indexOf(STRINGS[9]);
    } else {
      key = context.attributeKeys.indexOf(STRINGS[10]);
    }

    int current = pos + 1;
    enter(current);
    String name = elementAt(pos).getQualifiedName();
    // An element with nothing after its own slot is written as a single line and has no children
    // to visit.
    if (isLast(current)) {
      writer.writeLine(name);
      return;
    }

    boolean last;
    boolean isNest = hasAttributes(current);
    // if no children, still possible written as a subtree
    if (!isNest) {
      isNest = isLeafAt(pos);
    }
    last = isLastAt(current);
    writer.writeRaw(name);
    if (current == 1) {
      writeMetadata();
    }

    if (isNest) {
      // write string attributes as-is
      current = current + 1;
      while (!skip && isAttribute(current)) {
        Attribute attr = (Attribute) nodeAt(current);
        writer.writeAttribute(attr.getName(), attr.getAttributeValue());
        skip = isLast(current);
        if (!skip) {
          current = skipNode(current);
        }
      }
      // The scan ended on the element's last node while still on an attribute, so there is no
      // content and the tag is closed here.
      if (isAttribute(current)) {
        writer.writeNewlineAndTrailer();
        return;
      }

      if (isStartKind(current) || isEndKind(current)) {
        XmlSourceLoader handler = isStartKind(current) ? handlers[0] : handlers[1];
        int depth = getDepth(current);
        if (handler.hasAttributes(depth + 1)) {
          int attrPos = depth + 2;
          do {
            // Source attributes whose key matches the key symbol are skipped, so marker
            // bookkeeping does not leak into the output.
            if (!handler.hasKey(attrPos, key)) {
              Attribute attr = (Attribute) handler.nodeAt(attrPos);
              writer.writeAttribute(attr.getName(), attr.getAttributeValue());
            }
            skip = handler.isLast(attrPos);
            if (!skip) {
              attrPos = handler.skipNode(attrPos);
            }
          } while (!skip && handler.isAttribute(attrPos));
        }
      }
    }

    if (last) {
      writer.writeNewline();
      boolean done = false;
      while (!done) {
        if (isStartKind(current) || isEndKind(current)) {
          XmlSourceLoader handler = isStartKind(current) ? handlers[0] : handlers[1];
          int depth = getDepth(current);
          if (handler.hasContent(depth + 1)) {
            depth = handler.skipNode(depth + 1);
            boolean end;
            do {
              if (handler.hasAttributes(depth)) {
                handler.writeAttributes(writer, depth);
              } else if (handler.isText(depth)) {
                writer.writeEscaped(handler.textAt(depth));
              }
              end = handler.isLast(depth);
              if (!end) {
                depth = handler.skipNode(depth);
              }
            } while (!end);
          }
        } else if (isElement(current)) {
          // handle case with trailing nested nodes
          writeSubtreeAlt(current);
        } else if (isText(current)) {
          String text = textAt(current);
          if (text.length() >= 100) {
            writer.writePrefixedText(text);
          } else {
            // write the value
            writer.writeEscaped(text);
          }
        }
        done = isLast(current);
        if (!done) {
          current = skipNode(current);
        }
      }
      writer.writeEnclosed(name);
      return;
    }
    writer.writeNewlineAndTrailer();
  }


  /**
   * Reads two consecutive children after current and wraps each in its own fixed tag, text23 then
   * text21. An element end gives a one-line tag, text is escaped and anything else is written
   * recursively with writeSubtree.
   */
  private void writeBracketed(int current) {
    current++;
    String forceText = StringConstants.text23;
    if (isElementEnd(current)) {
      writer.writeLine(forceText);
    } else {
      writer.writeText(forceText);
    if (isText(current)) {
      writer.writeEscaped(textAt(current));
    } else {
      writeSubtree(current);
    }
      writer.writeEnclosed(forceText);
    }

    current = skipNode(current);

    forceText = StringConstants.text21;
    if (isElementEnd(current)) {
      writer.writeLine(forceText);
    } else {
      writer.writeText(forceText);
    if (isText(current)) {
      writer.writeEscaped(textAt(current));
    } else {
      writeSubtree(current);
    }
      writer.writeEnclosed(forceText);
    }
  }


  public void setIndent(boolean flag) {
    indent = flag;
  }


  private boolean isIndent() {
    return indent;
  }


  /**
   * Writes the handler labels in order 0 then 1; writeFooter uses the reverse order and the indent
   * flag.
   */
  private void writeHeader() {
    writer.writeOptionLine(true);
    writer.writeFixedLines();
    writer.writeNamedLine(handlers[0].getLabel(), handlers[1].getLabel());
  }


  private void writeFooter() {
    boolean indent = isIndent();
    writer.writeOptionLine(true);
    writer.writeFixedLines();
    writer.writeMarkedLine(indent, handlers[1].getLabel(), handlers[0].getLabel());
  }


  public void setSortAttributes(boolean nonRepeatable) {
    sortAttributes = nonRepeatable;
  }


  private boolean isSortAttributes() {
    return sortAttributes;
  }


  /**
   * The caller's Writer is flushed after the trailing newline but not closed, so its owner must
   * close it.
   */
  private void startWriting(Writer writer) {
    this.writer = new XmlWriter(context, writer);
    if (isSortAttributes()) {
      writeHeader();
      writeSubtree(0);
    } else {
      writeFooter();
      writeSubtreeAlt(0);
    }
    this.writer.println();
    this.writer.flush();
  }

  /**
   * Starts stream writing.
   * 
   * @param os the OutputStream to write to
   */
  private void startStreamWriting(OutputStream os) {
    // The encoding error is replaced by a SerializationException without the original exception
    // attached.
    try {
      this.writer = new XmlWriter(context, os);
    } catch (UnsupportedEncodingException uee) {
      throw new SerializationException(STRINGS[34]);
    }

    if (isSortAttributes()) {
      writeHeader();
      writeSubtree(0);
    } else {
      writeFooter();
      writeSubtreeAlt(0);
    }
    writer.println();
    writer.flush();
  }


  /**
   * Every failure path calls listener.onError before throwing, so listeners see each error exactly
   * once. StreamResult sources are tried in order: Writer, then OutputStream, then system id.
   */
  public void serialize(Result result, ComparisonListener listener) throws CategorizedException {
    if (result instanceof SAXResult) {
      ContentHandler saxResult = ((SAXResult) result).getHandler();
      if (saxResult == null) {
        throw new SerializationException(STRINGS[23]);
      }
      XmlTreeWriter tree = new XmlTreeWriter(context);
      tree.setContentHandler(saxResult);
      try {
        // The pending flag is passed through, so SAX output reflects the same state as the root
        // attribute written on the text paths.
        tree.write(this, pending);
      } catch (SAXException e) {
        try {
          // Throwable.initCause throws IllegalStateException when a cause is already set; that
          // case is ignored so the original exception still gets wrapped.
          e.initCause(e.getException());
        } catch (IllegalStateException ise) {
          // Exception cause has been set - not a problem
        }
        CategorizedException ex = new CategorizedException(STRINGS[26], e);
        listener.onError(ex);
        throw ex;
      }
      return;
    }
    if (result instanceof StreamResult) {
      StreamResult stream = (StreamResult) result;
      // Writer takes precedence over OutputStream
      if (stream.getWriter() != null) {
        startWriting(stream.getWriter());
        return;
      } else if (stream.getOutputStream() != null) {
        startStreamWriting(stream.getOutputStream());
        return;
      } else if (stream.getSystemId() != null) {
        String file = stream.getSystemId();
        // Two prefixes are rejected outright; a third is stripped by dropping 7 characters when
        // the separator is '/' and 8 otherwise, before the rest is opened as a path.
        if (file.startsWith(STRINGS[29]) || file.startsWith(STRINGS[28])) {
          CategorizedException ex =
              new CategorizedException(STRINGS[25]
                  + file);
          listener.onError(ex);
          throw ex;
        } else if (file.startsWith(STRINGS[30])) {
          // if on UNIX /, if on ms then prefixed by an additional /
          file = file.substring((File.separatorChar == '/') ? 7 : 8);
        }
        // try-with-resources closes the stream, and an IOException raised while closing is
        // reported through the generic branch below.
        try (FileOutputStream fos = new FileOutputStream(file)) {
          startStreamWriting(fos);

        } catch (FileNotFoundException fnfe) {
          CategorizedException ex = new CategorizedException(STRINGS[27] + file);
          listener.onError(ex);
          throw ex;
        } catch (IOException ioe) {
          CategorizedException ex = new CategorizedException(ioe);
          listener.onError(ex);
          throw ex;
        }
        return;
      } else {
        // nothing specified
        CategorizedException ex = new CategorizedException(STRINGS[22]);
        listener.onError(ex);
        throw ex;
      }
    } else {
      // cannot handle this type of result
      CategorizedException ex =
          new CategorizedException(STRINGS[24]
              + result.getClass().getName());
      listener.onError(ex);
      throw ex;
    }
  }


  /**
   * May return null if the slot was never set; any number other than 0 or 1 throws.
   */
  public XmlSourceLoader getHandler2(int number) {
    if (number == 0 || number == 1) {
      return handlers[number];
    }
    throw new SecurityCheckException(STRINGS[33]);
  }

  // XOR
  private static char[] prepareChars(String source) {
    // Only a one-character input is changed, by flipping the lowest bit of that character; longer
    // or empty inputs pass through unchanged.
    char[] charArray = source.toCharArray();
    if (charArray.length == 1) {
      charArray[0] = (char) (charArray[0] ^ 1);
    }
    return charArray;
  }

  /**
   * The array is changed in place: each character is XORed with one of five fixed values picked by
   * index mod 5, so index 7 gives 7 % 5 = 2 and uses 53. The result is interned, so equal results
   * share one String instance.
   */
  private static String decodeString(char[] result) {
    int length = result.length;
    for (int i = 0; i < length; i++) {
      result[i] = (char) (result[i] ^ (i % 5 == 0 ? 20 : (i % 5 == 1 ? 90 : (i % 5 == 2 ? 53 : (i % 5 == 3 ? 61 : 1)))));
    }
    return new String(result).intern();
  }
}
