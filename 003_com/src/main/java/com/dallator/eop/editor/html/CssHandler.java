/*
 * Receives SAC parse events from the Flute CSS parser and turns them into Rule objects in a
 * DefaultStylesheet. parseByMode sets a group of boolean flags for one of the MODE_ constants and
 * then parses. startSelector reads those flags to decide what kind of rule to create for each
 * selector, and records the rules in nodes. property converts each declaration's lexical units to
 * text and writes it to every recorded rule through setProperty, setStringProperty and
 * setRawProperty. endSelector clears nodes and count between rules, and media, page and import
 * events set screenMedia, media and inPage, which the setters consult.
 */
package com.dallator.eop.editor.html;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.attributes.AttributeCondition;
import com.dallator.eop.editor.document.attributes.DefaultStylesheet;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.document.attributes.SimpleSelector;
import com.dallator.eop.editor.util.LinkedObjectList;
import com.dallator.eop.editor.util.StreamUtil;

import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.css.sac.SiblingSelector;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.SACMediaList;

public class CssHandler implements DocumentHandler, ErrorHandler{

  boolean screenMedia = true;
  boolean skipping = false;
  int depth = 0;
  boolean inDeclarations = false;
  boolean emitToDocument = false;
  boolean foundMatch;
  boolean parsingValue = false;
  boolean keepRules = false;
  boolean importMode = false;
  boolean valueMode = false;
  boolean keepMedia = false;
  boolean inPage = false;
  /**
   * Number of rules created for the current selector list; the setters loop from 0 to count, so it
   * must match the size of nodes.
   */
  int count;
  org.w3c.css.sac.InputSource lexer;
  org.w3c.flute.parser.Parser parser;
  DefaultStylesheet documentBuilder;
  Rule currentNode;
  /**
   * Rules created by startSelector for the selector list being parsed; each declaration is written
   * to all of them.
   */
  Vector nodes = new Vector();
  RuleLookup propertyMapper = null;
  StyleSheetHandler handler = null;
  /**
   * Reset clones of the media rules in nodes, at the same indexes, filled only while media is
   * non-empty.
   */
  Vector selectorNodes = new Vector();
  String media = "";
  private EditorSettings editor;
  URL baseUrl = null;

  /**
   * Values for parseByMode; each one selects a different combination of the inDeclarations,
   * emitToDocument, importMode, keepRules, valueMode and keepMedia flags.
   */
  public static final byte MODE_STYLESHEET = 0;
  public static final byte MODE_INLINE = 1;
  public static final byte MODE_MEDIA = 2;
  public static final byte MODE_PAGE = 3;
  public static final byte MODE_RULE = 4;
  public static final byte MODE_ERROR = 5;
  public static final byte MODE_VALUE = 6;



  /**
   * Without an editor, handler stays null and reportError, reportWarning and ignorableAtRule log
   * nothing.
   */
  public CssHandler() {
    documentBuilder = new DefaultStylesheet();
  }

  public CssHandler(DefaultStylesheet builder) {
    documentBuilder = builder;
  }

  public CssHandler(EditorSettings editor, DefaultStylesheet builder) {
    this.documentBuilder = builder;
    this.editor = editor;
    // Only this constructor creates the StyleSheetHandler that parseWithHandler, parseImported and
    // applyMediaList need.
    this.handler = new StyleSheetHandler(editor);
  }


  public void setBaseUrl(URL url) {
    this.baseUrl = url;
  }


  // start of a media rule
  public void startMedia(SACMediaList mediaList) throws CSSException {
    // Compares the whole list text, so only a list whose text equals "all" or "screen" keeps
    // declarations flowing to nodes.
    if (mediaList.toString().equals("all") || mediaList.toString().equals("screen"))
      screenMedia = true;
    else
      screenMedia = false;

    if ( keepRules || keepMedia) {
      media = mediaList.toString();
    }
  }

  // end of a media rule
  public void endMedia(SACMediaList mediaList) throws CSSException {
    screenMedia = true;
    media = "";
  }

  // start of a selector list
  public void startSelector(org.w3c.css.sac.SelectorList _rules) throws CSSException {
    // Set before the parsingValue check, so validate can see that at least one selector list was
    // reached.
    foundMatch = true;
    if (parsingValue)
      return;

    // Inline mode: one blank root style per selector, with no selector data; the "me{...}" wrapper
    // from parseByMode makes this exactly one.
    if ( inDeclarations) {
      if (emitToDocument == false) {
        count = _rules.getLength();
        for (int i = 0; i < count; i++) {
          currentNode = documentBuilder.newRootStyle();
          nodes.addElement(currentNode);
        }
      }
    }

    // Inside a media rule, each rule set is added with emission off, and a reset clone goes to
    // selectorNodes and to selectorMap under "selector0", "selector1" and so on; the map also gets
    // the media text under "media" and is handed to addToRuleSet once per list.
    if ( keepRules || keepMedia) {
      count = _rules.getLength();
      HashMap selectorMap = new HashMap();
      for (int i = 0; i < count; i++) {
        LinkedObjectList tempNode = new LinkedObjectList();
        createNode(_rules.item(i), tempNode);
        if (media.length() > 0) {
          currentNode = documentBuilder.addRuleSet(tempNode, false);
          Rule r = (Rule) currentNode.clone();
          r.reset();
          selectorNodes.addElement(r);
          selectorMap.put("selector"+String.valueOf(i), r);
        } else {
          currentNode = documentBuilder.addRuleSet(tempNode, emitToDocument);
        }
        if (keepMedia) {
        } else {
        }
        nodes.addElement(currentNode);
      }
       if (media.length() > 0) {
          selectorMap.put("media", media);
          documentBuilder.addToRuleSet(selectorMap);
       }
      }

    // Used for imported sheets parsed in MODE_MEDIA; each selector becomes a class rule.
    if (importMode) {
      count = _rules.getLength();
      for (int i = 0; i < count; i++) {
        LinkedObjectList tempNode = new LinkedObjectList();
        createNode(_rules.item(i), tempNode);
        currentNode = documentBuilder.addClassRule(tempNode);
        nodes.addElement(currentNode);
      }
    }
    // Only the first selector of the list is used; in MODE_VALUE the resulting style is also
    // collected into values for parseValueList.
    if (valueMode) {
      LinkedObjectList tempNode = new LinkedObjectList();
      createNode(_rules.item(0), tempNode);
      currentNode = documentBuilder.newStyleFor(tempNode);
      if (mode == MODE_VALUE) {
        values.add(currentNode);
      }
    }
  }




  /**
   * Appends the simple selectors of term to sl from left to right and returns the last one
   * appended. For a combinator, the left part is built first and its returned node gets the
   * combinator code (1, 2 or 3), then the right part is appended. For example, a case-11 selector
   * with ancestor a and simple part b leaves sl as [a with combinator 2, b]. Types not listed
   * append nothing and return null.
   */
  private SimpleSelector createNode(org.w3c.css.sac.Selector term, LinkedObjectList sl) {
    SimpleSelector node = null;
    org.w3c.css.sac.ElementSelector idSelector;
    switch (term.getSelectorType()) {
      case 10:
        node = createNode(((org.w3c.css.sac.DescendantSelector) term).getAncestorSelector(), sl);
        node.setCombinator((byte) 1);
        node = createNode(((org.w3c.css.sac.DescendantSelector) term).getSimpleSelector(), sl);
        break;
      case 11:
        node = createNode(((org.w3c.css.sac.DescendantSelector) term).getAncestorSelector(), sl);
        node.setCombinator((byte) 2);
        node = createNode(((org.w3c.css.sac.DescendantSelector) term).getSimpleSelector(), sl);
        break;
      case 12:
        node = createNode(((SiblingSelector) term).getSelector(), sl);
        node.setCombinator((byte) 3);
        node = createNode(((SiblingSelector) term).getSiblingSelector(), sl);
        break;
      case 0:
        // The simple part is cast to an element selector and named by its local name; the
        // condition then adds attributes, id, classes or pseudo-classes to that same node.
        idSelector = (org.w3c.css.sac.ElementSelector) ((ConditionalSelector) term).getSimpleSelector();
        node = new SimpleSelector(idSelector.getLocalName());
        sl.append(node);
        applyDeclaration(node, ((ConditionalSelector) term).getCondition());
        break;
      case 4:
        idSelector = (org.w3c.css.sac.ElementSelector) term;
        node = new SimpleSelector(idSelector.getLocalName());
        sl.append(node);
        break;
      case 9:
        idSelector = (org.w3c.css.sac.ElementSelector) term;
        node = new SimpleSelector(idSelector.getLocalName());
        sl.append(node);
        break;
      default:
        break;
    }
    return node;
  }


  /**
   * Adds the condition to selector and raises its specificity: 100 for the case that sets an
   * element id, 10 for each other handled case. Case 0 recurses into both halves, so an id
   * condition joined with a class condition adds 110 in total.
   */
  public void applyDeclaration(SimpleSelector selector, Condition declaration) {
    switch (declaration.getConditionType()) {
      case 4:
        AttributeCondition condition;
        condition = new AttributeCondition();
        condition.setOperator((byte) 1);
        // Name and value are only set when present; in cases 7 and 8 the value is set
        // unconditionally.
        if ( ((org.w3c.css.sac.AttributeCondition) declaration).getLocalName() != null)
          condition.setAttributeName(((org.w3c.css.sac.AttributeCondition) declaration).getLocalName());
        if ( ((org.w3c.css.sac.AttributeCondition) declaration).getValue() != null)
          condition.setAttributeValue(((org.w3c.css.sac.AttributeCondition) declaration).getValue());
        selector.addAttribute(condition);
        selector.addSpecificity(10);
        break;

      case 7:
        condition = new AttributeCondition();
        condition.setOperator((byte) 2);
        if ( ((org.w3c.css.sac.AttributeCondition) declaration).getLocalName() != null)
          condition.setAttributeName(((org.w3c.css.sac.AttributeCondition) declaration).getLocalName());
        condition.setAttributeValue(((org.w3c.css.sac.AttributeCondition) declaration).getValue());
        selector.addAttribute(condition);
        selector.addSpecificity(10);
        break;

      case 8:
        condition = new AttributeCondition();
        condition.setOperator((byte) 3);
        if ( ((org.w3c.css.sac.AttributeCondition) declaration).getLocalName() != null)
          condition.setAttributeName(((org.w3c.css.sac.AttributeCondition) declaration).getLocalName());
        condition.setAttributeValue(((org.w3c.css.sac.AttributeCondition) declaration).getValue());
        selector.addAttribute(condition);
        selector.addSpecificity(10);
        break;

      case 10:
        selector.addPseudoClass( ((org.w3c.css.sac.AttributeCondition) declaration).getValue());
        selector.addSpecificity(10);
        break;

      case 5:
        selector.setElementId( ((org.w3c.css.sac.AttributeCondition) declaration).getValue());
        selector.addSpecificity(100);
        break;
      case 9:
        selector.addClassName( ((org.w3c.css.sac.AttributeCondition) declaration).getValue());
        selector.addSpecificity(10);
        break;
      case 0:
        applyDeclaration(selector, ((org.w3c.css.sac.CombinatorCondition) declaration).getFirstCondition());
        applyDeclaration(selector, ((org.w3c.css.sac.CombinatorCondition) declaration).getSecondCondition());
        break;
      default:
        break;
    }
  }


  // end of a selector list
  public void endSelector(org.w3c.css.sac.SelectorList _rule) throws CSSException {
    // Cleared so declarations of the next rule do not reach the rules of this one; count is reset
    // to match.
    count = 0;
    if (nodes.size() != 0)
      nodes.removeAllElements();
    if (selectorNodes.size() != 0)
      selectorNodes.removeAllElements();
  }

  /**
   * Feeds each longhand produced by shorthand expansion through applyProperty, so each one lands
   * as a string property on the current rules.
   */
  private void applyProperties(Map ruleSet, boolean important) {
    Object[] keys = ruleSet.keySet().toArray();
    Object property = null;
    Object value = null;
    for (int i = 0; i < keys.length; i++) {
      property = keys[i];
      value = (String) ruleSet.get(property);
      applyProperty((String) property, (String) value, important);
    }
  }


  // a single property declaration
  public void property(String property, org.w3c.css.sac.LexicalUnit _term, boolean important) throws CSSException {
    // Declarations are ignored during validate, which only checks that the text parses.
    if (parsingValue)
      return;

    // Created once on first use and reused for every later declaration.
    if (propertyMapper == null)
      propertyMapper = new RuleLookup();
    Map ruleSet = propertyMapper.expandShorthand(property, _term);
    if (ruleSet != null) {
      applyProperties(ruleSet, important);
    }

    StringBuffer newTerm = new StringBuffer("");
    org.w3c.css.sac.LexicalUnit term = _term;
    // These two properties keep a structured value as user data, in addition to the text form
    // built below.
    if (property.equals("ro-starttaglabel") ||
        property.equals("ro-endtaglabel")) {
      setRawProperty(property, extractValue(_term));
    }
    // Builds one text value from the whole term chain, each piece followed by a space; for example
    // two integer terms 1 and 2 give "1 2 ".
    while (term != null) {
      switch (term.getLexicalUnitType()) {
        case 13:
          newTerm.append(term.getIntegerValue() + " ");
          break;
        case 21:
        case 17:
        case 18:
        case 15:
        case 16:
        case 20:
        case 19:
        case 22:
        case 23:
        case 28:
        case 32:
        case 30:
        case 29:
        case 33:
        case 34:
        case 42:
        case 0:
          newTerm.append(LexicalUnits.text(term) + " ");
          break;
        case 24:
          String s = LexicalUnits.text(term);
          // Rewrites a leading "uri(" to "url(", so "uri(a.png)" becomes "url(a.png) "; text of
          // this type not starting with "uri(" is dropped.
          if (s.indexOf("uri(") == 0) {
            s = s.substring(4);
            newTerm.append("url(" + s).append(" ");
          }
          break;
        case 35:
          // For font-family, a type-35 term followed by another is followed by a space, the last one
          // by none, so the parts of a multi-word family name stay one name.
          if ((property != null) && property.trim().equalsIgnoreCase("font-family")) {

            if (term.getNextLexicalUnit() != null && term.getNextLexicalUnit().getLexicalUnitType() == 35)
              newTerm.append(LexicalUnits.text(term) + " ");
            else
              newTerm.append(LexicalUnits.text(term));
          } else {
            newTerm.append(LexicalUnits.text(term)).append(" ");
          }
          break;

        case 37:
          newTerm.append(LexicalUnits.text(term)).append(" ");
          break;
        default:
          newTerm.append(LexicalUnits.text(term)).append(" ");
      }
      term = term.getNextLexicalUnit();
    }
    // Expanded shorthands already wrote their longhands as string properties, so only an
    // unexpanded property is stored here; setProperty below always receives the full text.
    if (ruleSet == null)
      setStringProperty(property, newTerm.toString().trim(), important);
    setProperty(property, newTerm.toString(), important);

  }

  private void applyProperty(String property, String value, boolean important) {
    setStringProperty(property, value, important);
  }

  /**
   * Returns a plain String when the chain has no term of type 37; otherwise returns a List mixing
   * text runs and {"attr", name} pairs. For example, quoted "<", a type-37 term naming n, then
   * quoted ">" give ["<", {"attr","n"}, ">"]: the "<" is flushed before the pair, and the trailing
   * ">" is added at the end. Terms of other types are skipped.
   */
  Object extractValue(org.w3c.css.sac.LexicalUnit term) {
    List objects = new ArrayList();
    StringBuffer value = new StringBuffer();

    org.w3c.css.sac.LexicalUnit temp = term;

    while (temp != null) {
      short type = temp.getLexicalUnitType();
      if ( type == 37 ) {
        if (value.length() != 0) {
          objects.add(value.toString());
          value.delete(0, value.length());
        }

        objects.add(new String[]{"attr", temp.getStringValue()});
      } else if (type == 36) {
        // string value without its quotes
        value.append(LexicalUnits.text(temp).
            substring(1, LexicalUnits.text(temp).length() - 1));
      }
      temp = temp.getNextLexicalUnit();
    }
    if (objects.size() != 0) {
      if (value.length() != 0)
        objects.add(value.toString());
    }
    if (objects.size() != 0)
      return objects;
    else
      return value.toString();
  }

  void setProperty(String prop, String value, boolean important) {
    // Declarations go to every rule created for the current selector list. Inside a media rule the
    // same index i also addresses the clone in selectorNodes, which lines up because startSelector adds to
    // both vectors in the same loop.
    if (inPage == false && valueMode == false) {
      for (int i = 0; i < count; i++) {
        prop = normalizeSpaces(prop);
        ((Rule) nodes.elementAt(i)).setProperty(prop.trim(), value.trim());
        if (media.length() > 0) {
          ((Rule) selectorNodes.elementAt(i)).setProperty(prop.trim(), value.trim());
        }
      }
      // Only currentNode, the last rule created, is marked active for an !important declaration,
      // even when the list made several rules.
      if ( important )
        currentNode.setActive(true);
    }else if (valueMode == true) {
      prop = normalizeSpaces(prop);
      currentNode.setProperty(prop.trim(), value.trim());
    }else if (inPage == true && emitToDocument == true) {
      // Inside @page with emission on, declarations are written to the document builder as "prop:
      // value;" text, between startPage's opening and endPage's "}".
      documentBuilder.addToRuleSet(prop.trim() + ": " + value.trim() + ";");
    }

  }

  /**
   * Same routing as setStringProperty, but stores the value object unchanged as user data instead
   * of as text.
   */
  void setRawProperty(String prop, Object value) {
    if (screenMedia == true && valueMode == false) {
      for (int i = 0; i < count; i++) {
        prop = normalizeSpaces(prop);
        ((Rule) nodes.elementAt(i)).setUserData(prop.trim(), value);
      }
    }else if (valueMode == true) {
      prop = normalizeSpaces(prop);
      currentNode.setUserData(prop.trim(), value);
    }else if (inPage == true) {
    }
  }

  void setStringProperty(String prop, String value, boolean important) {
    // Gated on screenMedia rather than inPage, so it writes nothing inside @page or inside an
    // @media list that is not exactly "all" or "screen".
    if (screenMedia == true && valueMode == false) {
      for (int i = 0; i < count; i++) {
        prop = normalizeSpaces(prop);
        ((Rule) nodes.elementAt(i)).putProperty(prop.trim(), value.trim());
      }
      if (important)
        currentNode.setActive(true);
    }else if (valueMode == true) {
      prop = normalizeSpaces(prop);
      currentNode.putProperty(prop.trim(), value.trim());
    }else if (inPage == true) {
    }
  }

  // replaces non-breaking spaces with plain spaces
  String normalizeSpaces(String s) {
    if (s.indexOf(0x00A0) != -1)
      s = s.replace( (char) 160, (char) 32);
    return s;
  }

  //-----------------ADDITIONAL FUNCTIONALITY-------------------------------------------

  // an @import rule
  public void importStyle(String uri, SACMediaList mediaList, String defaultURI) {

    try {

      // The @import is copied into the output as text before the referenced sheet is followed.
      if (emitToDocument == true)
         documentBuilder.addToRuleSet(buildImportRule(uri,mediaList,defaultURI));

      List al = new ArrayList();
      for (int i = 0; i < mediaList.getLength(); i++) {
        al.add(mediaList.item(i));
      }
      // The referenced sheet is only fetched and parsed when its media list names all or screen.
      if (al.contains("all") || al.contains("screen")) {
          // The nested handler shares documentBuilder, so the imported rules land in the same
          // stylesheet, as class rules through MODE_MEDIA.
          CssHandler tempCss = new CssHandler(editor, documentBuilder);
        // With no base URL set, the editor's base URL is used and kept, so later imports from this
        // handler resolve against it too.
        if (baseUrl == null)
            baseUrl = editor.getBaseUrl();
        URL url = new URL(baseUrl, uri);
        tempCss.setBaseUrl(url);
        tempCss.parseByMode(StreamUtil.readText(editor, url.toString() ) , CssHandler.MODE_MEDIA);
      }
    }
    catch (Exception e) {
      // Any failure to resolve, read or parse the import is printed with a fixed code and does not
      // stop the current parse.
      System.out.println("ro-10014");
      e.printStackTrace();
    }

  }

  String buildImportRule(String uri, SACMediaList mediaList, String defaultURI) {
    StringBuffer importString = new StringBuffer();
    importString.append("@import url(\"");
    importString.append("");
    importString.append(uri);
    importString.append("\") ");
    int i = 0;
    while (true) {
      importString.append(mediaList.item(i++));
      if (i >= mediaList.getLength())
        break;
      importString.append(",");
    }
    importString.append(";");
    return importString.toString();
  }


  // end of the document
  public void endDocument(org.w3c.css.sac.InputSource source) {
    // Clears five of the mode flags; valueMode, keepMedia and mode keep their values until the
    // next parseByMode.
    inDeclarations = false;
    emitToDocument = false;
    parsingValue = false;
    keepRules = false;
    importMode = false;
  }

  public void endFontFace() {
  }

  // end of an @page rule
  public void endPage(String name, String pseudoclass) {
    // Closes the text block opened by startPage, and restores screenMedia so string and raw
    // properties reach nodes again.
    if (emitToDocument == true)
      documentBuilder.addToRuleSet("}");
    inPage = false;
    screenMedia = true;
  }

  // an at-rule that the parser does not handle
  public void ignorableAtRule(String cssString) {
    // Copied through unchanged when emitting, and also logged as info when an editor is present.
    if (emitToDocument == true)
      documentBuilder.addToRuleSet(cssString);
    if ( editor != null )
        editor.getMessageLog().logInfo(cssString);
  }

  public void comment(String string) {
    System.out.println("here");
  }

  public void namespaceDeclaration(String prefix, String uri) {
  }

  // start of the document
  public void startDocument(org.w3c.css.sac.InputSource source) {
    // Reset here so that foundMatch reports only on the document now being parsed.
    foundMatch = false;
  }
  public void startFontFace() {
  }

  // start of an @page rule
  public void startPage(String pageLabel , String enumeratedPage) {

    // For example, label "first" with no enumerated page gives "@page first  {"; screenMedia is
    // then set false until endPage.
    StringBuffer startString = new StringBuffer("@page ");
    if (pageLabel != null) {
       startString.append(pageLabel + " ");
     }
     if (enumeratedPage != null) {
      startString.append(" :" + enumeratedPage);
     }
     startString.append(" {");
    if (emitToDocument == true)
      documentBuilder.addToRuleSet(startString.toString());
    inPage = true;
    screenMedia = false;
  }

  /**
   * This object is both the document and the error handler, so all the callbacks above run during
   * parseStyleSheet; exceptions are printed and swallowed.
   */
  public void parse(Reader reader) {
    try {
      lexer = new org.w3c.css.sac.InputSource(reader);
      parser = new org.w3c.flute.parser.Parser();
      parser.setDocumentHandler( (DocumentHandler) this);
      parser.setErrorHandler( (ErrorHandler) this);
      parser.parseStyleSheet(lexer);
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }

  }

  /**
   * With parsingValue set, startSelector and property return at once, so nothing is built; the
   * result is true only when the parser reached a selector list.
   */
  public boolean validate(String value) {
    parsingValue = true;

    try {
      Reader reader = new StringReader(value);
      parse(reader);
    }
    catch (Exception e) {
    }
    parsingValue = false;

    return foundMatch;
  }

  /**
   * Events go to the StyleSheetHandler rather than to this object, so none of the flags or rules
   * here change.
   */
  public void parseWithHandler(String stylesheet) {
    try {
      lexer = new org.w3c.css.sac.InputSource(new StringReader(stylesheet));
      parser = new org.w3c.flute.parser.Parser();
      parser.setDocumentHandler(handler);
      parser.parseStyleSheet(lexer);
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }

  }

  public void applyMediaList(List al, boolean applyStyle) {
    handler.applyStyles(al, applyStyle);
  }

  public void parseImported(URL url, String stylesheet) {
    // Gives the handler the URL and source text first, so it has them while the sheet is parsed.
    handler.setBaseUrl(url, stylesheet);
    try {
      lexer = new org.w3c.css.sac.InputSource(new StringReader(stylesheet));
      parser = new org.w3c.flute.parser.Parser();
      parser.setDocumentHandler(handler);
      parser.parseStyleSheet(lexer);
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }

  }


  List values = new ArrayList();

  public List parseValueList(String value) {
    try {
        // Replaced on each call and filled by startSelector while mode is MODE_VALUE.
        values = new ArrayList();
        parseByMode(value, CssHandler.MODE_VALUE);
        System.out.println(values);
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
    return values;
  }

 private byte mode = -1;

  public Rule parseByMode(String cssCode, byte mode) {
    // Cleared before parsing so that rules from an earlier call do not receive this call's
    // declarations.
    if (nodes != null)
      nodes.removeAllElements();
    if (selectorNodes != null)
      selectorNodes.removeAllElements();
    if ( cssCode == null)
      return null;
    StringReader reader = null;
    currentNode = null;
    StringReader tempreader=null;
    // Stored so startSelector can tell MODE_VALUE apart from MODE_PAGE, which set the same flags
    // except emitToDocument.
    this.mode = mode;
    try {
      switch(mode) {

        case MODE_STYLESHEET:
            inDeclarations = false;
            emitToDocument = true;
            importMode = false;
            keepRules = true;
            valueMode = false;
            keepMedia = false;
            reader = new StringReader(cssCode);
            break;

        case MODE_INLINE :
            inDeclarations = true;
            emitToDocument = false;
            importMode = false;
            keepRules = false;
            valueMode = false;
            keepMedia = false;
            // Wrapping the bare declarations in a dummy rule lets the stylesheet parser accept
            // them as one rule.
            reader = new StringReader("me{" + cssCode + "}");
            break;

        case MODE_MEDIA:
            inDeclarations = false;
            emitToDocument = false;
            importMode = true;
            keepRules = false;
            valueMode = false;
            keepMedia = false;
            reader = new StringReader(cssCode);
            break;

        case MODE_PAGE :
            inDeclarations = false;
            emitToDocument = false;
            importMode = false;
            keepRules = false;
            valueMode = true;
            keepMedia = false;
            reader = new StringReader(cssCode);
            break;

        case MODE_RULE:
            inDeclarations = false;
            emitToDocument = true;
            importMode = false;
            keepRules = true;
            valueMode = false;
            keepMedia = true;
            reader = new StringReader(cssCode);
            break;

        case MODE_VALUE:
            inDeclarations = false;
            emitToDocument = true;
            importMode = false;
            keepRules = false;
            valueMode = true;
            keepMedia = false;
            reader = new StringReader(cssCode);
            break;
        // This exception and the one in the default case are caught below and printed, and the
        // method returns null.
        case MODE_ERROR:
            throw new IllegalArgumentException (
              "can't used this ,use processCopyDocument instead");
        default :
          throw new Exception("ERROR");
      }
      parse(reader);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // The last rule or style created during the parse, or null if none was created.
    return (currentNode);
  }

/* -----------------------
    ERROR Handling
 */

  public void fatalError(org.w3c.css.sac.CSSParseException exception) throws CSSException {
    reportError(exception);
  }

  public void error(org.w3c.css.sac.CSSParseException exception) throws CSSException {
    reportError(exception);
  }

  public void warning(org.w3c.css.sac.CSSParseException exception) throws CSSException {
    reportWarning(exception);
  }

  /**
   * Builds text like "[message]\nLine   No: 3Column No: 7" and logs it as severe; nothing is
   * logged without an editor.
   */
  void reportError(org.w3c.css.sac.CSSParseException exception) {
    StringBuffer errorSummary = new StringBuffer();
    errorSummary.append("[" + exception.getMessage() + "]\n");
    errorSummary.append("Line   No: " + exception.getLineNumber() );
    errorSummary.append("Column No: " + exception.getColumnNumber() );
    if ( editor != null )
    editor.getMessageLog().logSevere(errorSummary.toString());
  }

  /**
   * Same text as reportError, but logged at info level, so warnings are kept apart from errors.
   */
  void reportWarning(org.w3c.css.sac.CSSParseException exception) {

    StringBuffer errorSummary = new StringBuffer();
    errorSummary.append("[" + exception.getMessage() + "]\n");
    errorSummary.append("Line   No: " + exception.getLineNumber() );
    errorSummary.append("Column No: " + exception.getColumnNumber() );
    if ( editor != null )
    editor.getMessageLog().logInfo(errorSummary.toString());
  }




}
