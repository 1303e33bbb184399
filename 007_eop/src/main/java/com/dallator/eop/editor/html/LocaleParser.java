/*
 * Builds a StringMap from a locale document by walking HtmlTokenizer tokens. parse sends each tag
 * to handleTag, which keeps a stack of open element ids and sets state to the innermost one. For
 * each string element it stores the id attribute in currentId, and handleText then adds the
 * unescaped text under that id. Invalid structure throws EditorException with the tag name and the
 * tokenizer's line number. The second constructor reads the document with StreamUtil.readText
 * before parsing.
 */
package com.dallator.eop.editor.html;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.errors.EditorException;
import com.dallator.eop.editor.util.StreamUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Reads a locale document and collects the text of each string element into a StringMap, keyed by
 * its id attribute.
 */
public class LocaleParser {

  protected Reader reader;
  protected HtmlTokenizer scanner;

  protected MarkupTag tag = null;
  protected Stack tagStack = new Stack();
  /**
   * Starts at ROOT. It becomes NO_TAG only after the outermost element closes, and after that any
   * tag or non-blank text throws.
   */
  protected int state = 0;

  protected static Hashtable tagIds = new Hashtable();

  protected StringMap result;
  /**
   * Set by each string start tag and used by the text that follows it.
   */
  protected String currentId;

  /**
   * False when the document was null or empty; parse then returns null without using the uncreated
   * tokenizer.
   */
  protected boolean valid = true;

  public final static int NO_TAG = -1;

  public final static int ROOT = 0;
  public final static int LOCALE = 1;
  public final static int PRODUCT = 2;
  public final static int VERSION = 3;
  public final static int LANGUAGE = 4;
  public final static int LOCALE_STRINGS = 5;
  public final static int STRING = 6;

  static {
    tagIds.put(new String("locale"), new Integer(LOCALE));
    tagIds.put(new String("product"), new Integer(PRODUCT));
    tagIds.put(new String("version"), new Integer(VERSION));
    tagIds.put(new String("language"), new Integer(LANGUAGE));
    tagIds.put(new String("localestrings"), new Integer(LOCALE_STRINGS));
    tagIds.put(new String("string"), new Integer(STRING));
  }

  String VALIDATING_ERROR = "validating error";
  String UNKNOWN_TAG = "unknown tag";

  /**
   * Creates a parser for the given locale document; a null or empty document
   * makes {@link #parse()} return null.
   */
  public LocaleParser(String document) throws Exception {
    if (document == null || document.length() == 0) {
      valid = false;
      return;
    }

    reader = new StringReader(document);
    scanner = new HtmlTokenizer(reader, false);
    result = new StringMap();
  }

  public LocaleParser(EditorSettings app, String key) throws Exception {
     this(StreamUtil.readText(app, key));
  }

  public StringMap parse() throws EditorException, IOException {
    if (!valid) {
      return null;
    }

    Integer id = null;
    String tagName;

    // One MarkupTag is reused for every tag and reset before each parse, so error messages name
    // the most recently parsed tag.
    tag = new MarkupTag();
    // token codes: -1 end of input, -3 tag, -2 text
    while (scanner.next() != -1) {
      int type = scanner.getTokenType();

      if (type == -3) {
        tag.reset();
        HtmlTokenizer.parseTag(scanner.getTokenText(), tag);
        tagName = tag.getName();
        if (state == NO_TAG) {
          throw new EditorException(UNKNOWN_TAG + ": " + tag.getName() + " on line " + scanner.getLineNumber());
        }
        id = (Integer) tagIds.get(tagName);
        if (id != null) {
          handleTag(id);
        }
        else {
          if (!tagName.equals("?") && !tagName.equals("?xml")) {
            throw new EditorException(UNKNOWN_TAG + ": " + tag.getName() + " on line " + scanner.getLineNumber());
          }
        }
      }

      else if (type == -2) {
        String t = scanner.getTokenText().toString();
        if (state == NO_TAG) {
          if (!t.trim().equals("")) {
            throw new EditorException(UNKNOWN_TAG + ": " + tag.getName() + " on line " + scanner.getLineNumber());
          }
        }
        handleText(t);
      }
    }

    return result;
  }

  /**
   * A closing tag must match the popped id, and state then returns to the parent's id or to
   * NO_TAG. Self-closing tags pass without any effect. Example '<string id="ok">OK</string>':
   * STRING is pushed, currentId becomes "ok", and "OK" is added under "ok". A string start tag
   * without an id attribute throws.
   */
  void handleTag(Integer id) throws EditorException {
    if (tag.isClosing()) {
      if (tagStack.isEmpty()) {
        throw new EditorException(VALIDATING_ERROR + ": tag " + tag.getName() + " on line " + scanner.getLineNumber());
      }
      if (((Integer) tagStack.pop()).intValue() != id.intValue()) {
        throw new EditorException(VALIDATING_ERROR + ": tag " + tag.getName() + " on line " + scanner.getLineNumber());
      }
      if (!tagStack.isEmpty()) {
        state = ((Integer) tagStack.peek()).intValue();
      }
      else {
        state = NO_TAG;
      }
    }
    else if (!tag.isEmptyTag()) {
      state = id.intValue();
      tagStack.push(id);
      if (state == STRING) {
        currentId = tag.getAttribute("id");
        if (currentId == null) {
          throw new EditorException(VALIDATING_ERROR + ": tag " + tag.getName() + " on line " + scanner.getLineNumber());
        }
      }
    }
  }

  /**
   * Text placed directly in locale or localestrings must be blank. Text in string is unescaped and
   * added under currentId. Text in product, version or language, and blank text outside elements,
   * is ignored.
   */
  void handleText(String text) throws EditorException {
    switch (state) {
      case LOCALE_STRINGS:
      case LOCALE:
        if (!text.trim().equals("")) {
          throw new EditorException(VALIDATING_ERROR + ": tag " + tag.getName() + " on line " + scanner.getLineNumber());
        }
        break;
      case STRING:
        result.add(currentId, HtmlTokenizer.unescape(text));
        break;
      default: {

      }
    }
  }

}
