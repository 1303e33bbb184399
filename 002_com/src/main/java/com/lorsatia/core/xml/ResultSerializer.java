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

  protected XmlSourceLoader[] handlers = new XmlSourceLoader[2];
  protected XmlWriter writer;
  private boolean pending = false;

  protected static final byte KIND_START = 12;
  protected static final byte KIND_END = 14;

  private boolean indent = true;

  private boolean sortAttributes = false;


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

  public ResultSerializer(ComparisonContext context) {
    super(context);
  }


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



  public boolean isStartKind(int pos) {
    return getKind(pos) == KIND_START;
  }


  public boolean isEndKind(int pos) {
    return getKind(pos) == KIND_END;
  }


  public int getDepth(int pos) {
    return positionOf(pos);
  }


  public void writeText(String text) {
    writeValue(context.attributeKeys.indexOf(text));
  }

  protected void writeValue(int key) {
    if (context.options.isNsAware()) {
      // namespace appropriate key value element
      super.emit(context.attributeKeys.indexOf(STRINGS[9]), key);
    } else {
      super.emit(context.attributeKeys.indexOf(STRINGS[10]), key);
    }
  }

  private void writeMarker(int number, int position) {
    writeText(markerText());
    setKind(position, number == 0 ? KIND_START : KIND_END);
  }


  public void writeNode(TextNode arg) {
    writeRef(((TextNode) arg).getIndex());
  }

  protected void writeRef(int pos) {
    int current = currentPosition();
    if (isNested(current)) {
      setKindAt(current, markerText(), (byte) 2);
    }
    writeText(markerText());
    setKind(pos, (byte) 10);
  }


  public void writeChildAt(int number, ElementNode node) {
    if (node instanceof AbstractNode) {
      writeAddedChild(number, ((AbstractNode) node).getIndex());
    } else {
      throw new SecurityCheckException(STRINGS[31]);
    }
  }


  private void writeAddedChild(int number, int pos) {
    XmlSourceLoader handler = handlers[number];
    // pos starts from 0
    writeLabel(handler.labelAt(pos + 1));
    if (context.options.isNsAware()) {
      writeText("");
    } else {
      writeText(STRINGS[0]);
    }
    writeMarker(number, pos);
    endTag();
  }


  public void writeDeletedAt(int number, ElementNode node) {
    if (node instanceof AbstractNode) {
      writeDeletedChild(number, ((AbstractNode) node).getIndex());
    } else {
      throw new SecurityCheckException(STRINGS[41]);
    }
  }


  protected void writeDeletedChild(int number, int pos) {
    XmlSourceLoader handler = handlers[number];
    // pos starts from 0
    writeLabel(handler.labelAt(pos + 1));
    if (context.options.isNsAware()) {
      writeText("");
    } else {
      writeText(STRINGS[13]);
    }
    writeMarker(number, pos);
    endTag();
  }


  public void writeMovedAt(int number, Content node) {
    if (node instanceof AbstractNode) {
      writeMovedChild(number, ((AbstractNode) node).getIndex());
    } else {
      throw new SecurityCheckException(STRINGS[8]);
    }
  }


  protected void writeMovedChild(int number, int pos) {
    XmlSourceLoader handler = handlers[number];
    if (handler.hasText(pos)) {
      // child is a text node
      writeRef(handler.refAt(pos));
    } else {
      // pos starts from 0
      writeLabel(handler.labelAt(pos + 1));
      writeMarker(number, pos);
      endTag();
    }
  }



  public void writeSwap(Content node1, Content node2) {
    if (node1 instanceof AbstractNode && node2 instanceof AbstractNode) {
      writeSwapRef(((AbstractNode) node1).getIndex(), ((AbstractNode) node2).getIndex());
    } else {
      throw new SecurityCheckException(STRINGS[40]);
    }
  }


  protected void writeSwapRef(int pos1, int pos2) {
    if (context.options.isNsAware()) {
      if (handlers[0].hasText(pos1)) {
        startTag(STRINGS[21]);
        writeText("");
        startTag(STRINGS[20]);
        writeText("");
        writeRef(handlers[0].refAt(pos1));
        endTag();
        endTag();
      } else {
        writeDeletedChild(0, pos1);
      }
      if (handlers[1].hasText(pos2)) {
        startTag(STRINGS[21]);
        writeText("");
        startTag(STRINGS[20]);
        writeText("");
        writeRef(handlers[1].refAt(pos2));
        endTag();
        endTag();
      } else {
        writeAddedChild(1, pos2);
      }
    } else {
      startTag(STRINGS[12]);
      if (pos1 == -1) {
        writeEmpty(pos1);
      } else {
        if (handlers[0].hasText(pos1)) {
          writeRef(handlers[0].refAt(pos1));
        } else {
          writeDeletedChild(0, pos1);
        }
      }
      if (pos2 == -1) {
        writeEmpty(pos1);
      } else {
        if (handlers[1].hasText(pos2)) {
          writeRef(handlers[1].refAt(pos2));
        } else {
          writeAddedChild(1, pos2);
        }
      }
      endTag();
    }
  }




  public void writeRange(TextNode from, TextNode to) {
    writeRangeRef(from == null ? -1 : ((TextNode) from).getIndex(),
        to == null ? -1 : ((TextNode) to).getIndex());
  }


  protected void writeRangeRef(int pos1, int pos2) {
    if (context.options.isNsAware()) {
      if (pos1 < 0 && pos2 < 0) {
        return;
      }
      startTag(STRINGS[21]);
      if (pos1 >= 0 && pos2 >= 0) {
        writeText(STRINGS[37]);
      } else if (pos1 >= 0) {
        writeText("");
      } else if (pos2 >= 0) {
        writeText("");
      }
      if (pos1 >= 0) {
        startTag(STRINGS[20]);
        writeText("");
        writeRef(pos1);
        endTag();
      }
      if (pos2 >= 0) {
        startTag(STRINGS[20]);
        writeText("");
        writeRef(pos2);
        endTag();
      }
      endTag();
    } else {
      startTag(STRINGS[38]);
      startTag(STRINGS[36]);
      if (pos1 >= 0) {
        writeRef(pos1);
      } endTag();
      startTag(STRINGS[35]);
      if (pos2 >= 0) {
        writeRef(pos2);
      } endTag();
      endTag();
    }
  }


  public void writeChangedAt(int number, ElementNode node) {
    if (node instanceof AbstractNode) {
      writeChangedChild(number, ((AbstractNode) node).getIndex());
    } else {
      throw new SecurityCheckException(STRINGS[32]);
    }
  }


  protected void writeChangedChild(int number, int pos) {
    // number is either 0 or 1 depending on which handler needed
    XmlSourceLoader handler = handlers[number];
    // pos starts from 0
    writeLabel(handler.labelAt(pos + 1));

    if (context.options.isNsAware()) {
      writeText(STRINGS[14]);
    } else {
      writeText(STRINGS[15]);
    }


    if (context.options.isExtended()) {
      writeMarker(number, pos);
    } else {
      if (handler.hasIds()) {
        // look up the attribute position
        int at = handler.findAttr(pos, context.attributeKeys.indexOf(STRINGS[39]));
        if (at != -1) {
          emit(context.attributeKeys.indexOf(STRINGS[39]), at);
        }
      }
    }
    endTag();
  }


  // Returns true if a child with the key token has the given value
  protected boolean containsPair(int pos, int value) {
    if (hasChildren(pos + 1)) {
      for (int current = pos + 2; hasValue(current);
          current = skipNode(current)) {
        int sym = tokenAt(current);
        if (sym == context.attributeKeys.indexOf(STRINGS[10])) {
          if (valueAt(current + 1) == value) {
            return true;
          }
        }
      }
    }
    return false;
  }




  public boolean isLeafAt(int pos) {
    boolean leaf = false;
    if (isClosed(pos + 1)) {
      return false;
    }
    if (isHidden(pos)) {
      return false;
    }
    int sibling = nextSibling(pos + 1);
    if (isStartKind(sibling) || isEndKind(sibling)) {
      XmlSourceLoader handler = isStartKind(sibling) ? handlers[0] : handlers[1];
      leaf = handler.hasChildren(getDepth(sibling) + 1);
    }
    return leaf;
  }


  public boolean isLastAt(int pos) {
    if (isNested(pos)) {
      pos++;
    }
    if (isClosed(pos)) {
      return false;
    }
    for (pos = skipNode(pos); !isClosed(pos) && hasValue(pos); pos = skipNode(pos)) {
      // do nothing
    }
    if (hasValue(pos)) {
      return false;
    }
    if (!(isStartKind(pos) || isEndKind(pos))) {
      return true;
    }
    XmlSourceLoader handler = isStartKind(pos) ? handlers[0] : handlers[1];
    return handler.isEmptyAt(getDepth(pos) + 1);
  }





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
    enter(current);
    String name = elementAt(pos).getQualifiedName();
    if (hasFlag(pos, context.attributeKeys.indexOf(STRINGS[12]))) {
      writer.writeText(name);
      writeBracketed(current);
      writer.writeComment(name);
      return;
    }
    boolean last = isLastAt(current);
    boolean isNest = hasChildren(current);
    writer.writeRaw(name);
    if (current == 1) {
      writeMetadata();
      if (context.getSettings().isDeclared()) {
        writer.writeAttribute(STRINGS[16], STRINGS[11]);
        if (context.getSettings().isQualified()) {
          writer.writeAttribute(STRINGS[18], STRINGS[17]);
        } else {
          writer.writeAttribute(STRINGS[18], STRINGS[19]);
        }
      }
    }
    if (isNest) {
      boolean skipEnd = false;
      // write string attributes as-is
      current = current + 1;
      Attribute attr = (Attribute) attributeAt(current);
      writer.writeAttribute(attr.getName(), attr.getAttributeValue());
      if (matchesToken(current, key)) {
        skipEnd = hasToken(current + 1, topKey)
            || hasToken(current + 1, idx) || (context.options.isExtended() && hasToken(current + 1, mod));
      }
      boolean closed = isClosed(current);
      while (!closed && hasValue(current)) {
        current = skipNode(current);
        if (hasValue(current)) {
          attr = (Attribute) attributeAt(current);
          writer.writeAttribute(attr.getName(), attr.getAttributeValue());
        }
        closed = isClosed(current);
      }
      if (skipEnd && (isStartKind(current) || isEndKind(current))) {
        XmlSourceLoader handler = isStartKind(current) ? handlers[0] : handlers[1];
        int depth = getDepth(current);
        if (handler.hasChildren(depth + 1)) {
          // copy the attributes of the source element
          int attrPos = depth + 2;
          boolean end;
          do {
            attr = (Attribute) handler.attributeAt(attrPos);
            writer.writeAttribute(attr.getName(), attr.getAttributeValue());
            end = handler.isEnd(attrPos);
            if (!end) {
              attrPos = handler.skipNode(attrPos);
            }
          } while (!end && handler.hasValue(attrPos));
        }
      }
    }
    if (last) {
      writer.writeNewline();
      boolean done = false;
      int inspect = nextSibling(pos + 1);
      while (!done) {
        if (isStartKind(inspect) || isEndKind(inspect)) {
          XmlSourceLoader handler = isStartKind(inspect) ? handlers[0] : handlers[1];
          int depth = getDepth(inspect);
          if (handler.isEmptyAt(depth + 1)) {
            depth = handler.nextSibling(depth + 1);
            boolean end;
            do {
              if (handler.hasAttributes(depth)) {
                handler.writeAttributes(writer, depth);
              } else if (handler.hasText(depth)) {
                writer.writeEscaped(handler.textAt(depth));
              }
              end = handler.isEnd(depth);
              if (!end) {
                depth = handler.nextSibling(depth);
              }
            } while (!end);
          }
        } else if (isNested(inspect)) {
          writeSubtree(inspect);
        } else if (hasText(inspect)) {
          String text = textAt(inspect);
          // check line length
          if (text.length() >= 100) {
            // write as CDATA
            writer.writeCData(text);
          } else {
            // write the value
            writer.writeEscaped(text);
          }
        }
        done = isClosed(inspect);
        if (!done) {
          inspect = skipNode(inspect);
        }
      }
      writer.writeComment(name);
      return;
    }
    writer.writeIndent();
  }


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
    if (isClosed(current)) {
      writer.writeLine(name);
      return;
    }

    boolean last;
    boolean isNest = hasChildren(current);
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
      while (!skip && hasValue(current)) {
        Attribute attr = (Attribute) attributeAt(current);
        writer.writeAttribute(attr.getName(), attr.getAttributeValue());
        skip = isClosed(current);
        if (!skip) {
          current = skipNode(current);
        }
      }
      if (hasValue(current)) {
        writer.writeIndent();
        return;
      }

      if (isStartKind(current) || isEndKind(current)) {
        XmlSourceLoader handler = isStartKind(current) ? handlers[0] : handlers[1];
        int depth = getDepth(current);
        if (handler.hasChildren(depth + 1)) {
          int attrPos = depth + 2;
          do {
            if (!handler.matchesToken(attrPos, key)) {
              Attribute attr = (Attribute) handler.attributeAt(attrPos);
              writer.writeAttribute(attr.getName(), attr.getAttributeValue());
            }
            skip = handler.isEnd(attrPos);
            if (!skip) {
              attrPos = handler.skipNode(attrPos);
            }
          } while (!skip && handler.hasValue(attrPos));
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
          if (handler.isEmptyAt(depth + 1)) {
            depth = handler.nextSibling(depth + 1);
            boolean end;
            do {
              if (handler.hasAttributes(depth)) {
                handler.writeAttributes(writer, depth);
              } else if (handler.hasText(depth)) {
                writer.writeEscaped(handler.textAt(depth));
              }
              end = handler.isEnd(depth);
              if (!end) {
                depth = handler.nextSibling(depth);
              }
            } while (!end);
          }
        } else if (isNested(current)) {
          // handle case with trailing nested nodes
          writeSubtreeAlt(current);
        } else if (hasText(current)) {
          String text = textAt(current);
          if (text.length() >= 100) {
            writer.writeCData(text);
          } else {
            // write the value
            writer.writeEscaped(text);
          }
        }
        done = isClosed(current);
        if (!done) {
          current = skipNode(current);
        }
      }
      writer.writeComment(name);
      return;
    }
    writer.writeIndent();
  }


  private void writeBracketed(int current) {
    current++;
    String forceText = StringConstants.FIRST;
    if (needsBreak(current)) {
      writer.writeLine(forceText);
    } else {
      writer.writeText(forceText);
    if (hasText(current)) {
      writer.writeEscaped(textAt(current));
    } else {
      writeSubtree(current);
    }
      writer.writeComment(forceText);
    }

    current = skipNode(current);

    forceText = StringConstants.SECOND;
    if (needsBreak(current)) {
      writer.writeLine(forceText);
    } else {
      writer.writeText(forceText);
    if (hasText(current)) {
      writer.writeEscaped(textAt(current));
    } else {
      writeSubtree(current);
    }
      writer.writeComment(forceText);
    }
  }


  public void setIndent(boolean flag) {
    indent = flag;
  }


  private boolean isIndent() {
    return indent;
  }


  private void writeHeader() {
    writer.writeXmlDeclaration(true);
    writer.writeHeader();
    writer.writeElement(handlers[0].getName(), handlers[1].getName());
  }


  private void writeFooter() {
    boolean indent = isIndent();
    writer.writeXmlDeclaration(true);
    writer.writeHeader();
    writer.writeTextElement(indent, handlers[1].getName(), handlers[0].getName());
  }


  public void setSortAttributes(boolean nonRepeatable) {
    sortAttributes = nonRepeatable;
  }


  private boolean isSortAttributes() {
    return sortAttributes;
  }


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


  public void serialize(Result result, ComparisonListener listener) throws CategorizedException {
    if (result instanceof SAXResult) {
      ContentHandler saxResult = ((SAXResult) result).getHandler();
      if (saxResult == null) {
        throw new SerializationException(STRINGS[23]);
      }
      XmlTreeWriter tree = new XmlTreeWriter(context);
      tree.setContentHandler(saxResult);
      try {
        tree.write(this, pending);
      } catch (SAXException e) {
        try {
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
        try {
          FileOutputStream fos = new FileOutputStream(file);
          startStreamWriting(fos);

        } catch (FileNotFoundException fnfe) {
          CategorizedException ex = new CategorizedException(STRINGS[27] + file);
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


  public XmlSourceLoader getHandler2(int number) {
    if (number == 0 || number == 1) {
      return handlers[number];
    }
    throw new SecurityCheckException(STRINGS[33]);
  }

  // XOR
  private static char[] prepareChars(String source) {
    char[] charArray = source.toCharArray();
    if (charArray.length == 1) {
      charArray[0] = (char) (charArray[0] ^ 1);
    }
    return charArray;
  }

  private static String decodeString(char[] result) {
    int length = result.length;
    for (int i = 0; i < length; i++) {
      result[i] = (char) (result[i] ^ (i % 5 == 0 ? 20 : (i % 5 == 1 ? 90 : (i % 5 == 2 ? 53 : (i % 5 == 3 ? 61 : 1)))));
    }
    return new String(result).intern();
  }
}
