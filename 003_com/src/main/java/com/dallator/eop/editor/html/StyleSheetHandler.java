/*
 * Receives SAC parse events for a CSS style sheet and turns them into Rule objects in the editor's
 * stylesheet. startSelector creates a rule for each selector not already known and makes those
 * rules the current targets (handlers); property then writes each declaration into every current
 * target, and each start event for a rule set or at-rule clears the targets. New rules are also
 * collected in pendingHandlers until applyStyles matches them against elements and then either
 * inlines them into style attributes or registers them and restyles the document. importStyle
 * parses imported sheets re-entrantly with this same handler, saving and restoring inImport and
 * baseUrl around the nested parse.
 */
package com.dallator.eop.editor.html;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.DocumentUtils;
import com.dallator.eop.editor.document.attributes.AttributeCondition;
import com.dallator.eop.editor.document.attributes.DefaultStylesheet;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.document.attributes.Selector;
import com.dallator.eop.editor.document.attributes.SimpleSelector;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.util.LinkedObjectList;
import com.dallator.eop.editor.util.StreamUtil;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.css.sac.SiblingSelector;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.SACMediaList;

public class StyleSheetHandler implements DocumentHandler {

  EditorSettings editor = null;
  /**
   * Rules of the rule set being parsed; property writes into all of them.
   */
  List handlers = null;
  DefaultStylesheet nodeFactory = null;
  RuleLookup ruleMap;
  /**
   * Rules created since the last applyStyles call, which consumes and clears this list.
   */
  List pendingHandlers = null;
  /**
   * Base for resolving import URLs; taken from the editor on first use when still null.
   */
  URL baseUrl = null;
  /**
   * When true, startSelector creates rules through addClassRule instead of addRuleSet.
   */
  boolean inImport = false;

  public void comment(String text) throws CSSException {
  }


  public void endDocument(org.w3c.css.sac.InputSource source) throws CSSException {
    // Leaves inImport false at the end of any sheet; importStyle restores its saved value
    // afterwards anyway.
    if (inImport) {
      inImport = !inImport;
    }
  }


  public void endFontFace() throws CSSException {
  }

  public void endMedia(SACMediaList media) throws CSSException {
  }

  public void endPage(String prefix, String uri) throws CSSException {
  }


  public void endSelector(org.w3c.css.sac.SelectorList selectors) throws CSSException {
  }

  public void ignorableAtRule(String message) throws CSSException {

    editor.getMessageLog().logWarning(message);
  }

  // records the import rule and parses imported sheets meant for "all" or "screen"
  public void importStyle(String url, SACMediaList media, String defaultNamespace) {
    try {
      // The @import text is recorded before the media check, so imports for any medium are kept in
      // the rule set even when they are not parsed.
      nodeFactory.addToRuleSet((Object) buildImportRule(url, media, defaultNamespace));
      List l = new ArrayList();
      // Copies the media names into a list so contains() can test them.
      for (int i = 0; i < media.getLength(); i++) l.add(media.item(i));


      if (l.contains("all") || l.contains("screen")) {
        new CssHandler(editor, nodeFactory);

        if (baseUrl == null) {
          baseUrl = editor.getBaseUrl();
        }


        // A relative import URL is resolved against the stored base URL; an absolute one is kept
        // as it is.
        URL nUrl = new URL(baseUrl, url);
        String imported = nUrl.toString();
        // The URL string is replaced by the fetched sheet text.
        imported = StreamUtil.readText(editor, imported);
        // Saved so that nested imports restore the outer state in the finally block.
        boolean wasInImport = inImport;
        URL wasBaseUrl = baseUrl;
        try {
          org.w3c.css.sac.InputSource doc = new org.w3c.css.sac.InputSource(new StringReader(imported));
          org.w3c.flute.parser.Parser parser = new org.w3c.flute.parser.Parser();
          parser.setDocumentHandler(this);
          inImport = true;
          // Relative imports inside the imported sheet resolve against that sheet's own URL.
          baseUrl = nUrl;
          // Clears the current targets so no declaration from the imported sheet lands in rules of
          // the importing sheet before its first selector.
          handlers.clear();
          // Parse events from the imported sheet come back into this same handler.
          parser.parseStyleSheet(doc);
        }
        catch (Exception e) {
          editor.getMessageLog().logSevere(e.getMessage());
          e.printStackTrace();
        }
        finally {
          inImport = wasInImport;
          baseUrl = wasBaseUrl;
        }

      }
    }
    catch (Exception e) {
      // Any failure outside the nested parse, such as a malformed URL or failed read, is logged
      // with this fixed message key.
      editor.getMessageLog().logSevere("ro-10014");
      e.printStackTrace();
    }
  }

  String buildImportRule(String url, SACMediaList media, String defaultNamespace) {

    StringBuffer sb = new StringBuffer();
    sb.append("@import url(\"");
    sb.append("");
    sb.append(url);
    sb.append("\") ");
    int i = 0;
    do {
      sb.append(media.item(i++));
      if (i < media.getLength()) {
        sb.append(",");
      } else {
        sb.append(";");
        break;
      }

    } while (true);

    return sb.toString();
  }


  /**
   * All rules built by this handler go into the stylesheet held by the given settings.
   */
  public StyleSheetHandler(EditorSettings editors) {
    this.editor = editors;
    handlers = new ArrayList();

    nodeFactory = editors.getStylesheet();
    pendingHandlers = new ArrayList();
  }


  public void namespaceDeclaration(String name, String value) throws CSSException {
  }


  // a property declaration; shorthand properties are expanded before being stored
  public void property(String s, org.w3c.css.sac.LexicalUnit value, boolean b) throws CSSException {

    // The lookup is created lazily on the first declaration.
    if (ruleMap == null) ruleMap = new RuleLookup();
    String val = valueToString(value, s);
    // expandShorthand gives a map of longhand properties for a shorthand and null otherwise. In that case
    // the whole value is stored under the given name.
    Map map = ruleMap.expandShorthand(s, value);
    if (map != null) {
      applyMap(map, b);
    }

    if (map == null) {
      applyStyle(s, val.trim(), b);
    }

    applyToHandlers(s, val, b);


  }


  /**
   * Calls setProperty with the given name and value on each current target; the name has
   * non-breaking spaces turned into spaces and is trimmed.
   */
  void applyToHandlers(String s, String val, boolean b) {
    Object handler = null;
    for (int i = 0; i < handlers.size(); i++) {
      s = replaceNbsp(s);
      ((Rule) handlers.get(i)).setProperty(s.trim(), val.trim());
    }
  }

  /**
   * Walks the linked value units through getNextLexicalUnit() and joins them into one string. Each unit's text
   * is followed by a space, except within a font-family name (see below).
   */
  String valueToString(org.w3c.css.sac.LexicalUnit value, String s) {

    StringBuffer sb = new StringBuffer();
    while (value != null) {

      short type = value.getLexicalUnitType();

      // Integer units are written from getIntegerValue followed by a space.
      if (type == 13) {

        sb.append(value.getIntegerValue() + " ");

      // lexical unit types that are written followed by a space
      } else if (type == 21 || type == 17 || type == 18 || type == 15 || type == 16 || type == 20
              || type == 19 || type == 22 || type == 23 || type == 28 || type == 32 || type == 28
              || type == 30 || type == 29 || type == 33 || type == 34 || type == 42 || type == 0
              ) {
        sb.append(LexicalUnits.text(value) + " ");
      } else if (type == 24) {
        String trimVal = LexicalUnits.text(value);
        // A unit of this type is written only when its text begins with "uri("; otherwise it is
        // left out of the result.
        if (trimVal.indexOf("uri(") == 0) {
          // For example, "uri(a.png)" becomes "url(a.png) ".
          sb.append("url(" + trimVal.substring(4) + " "); // not include "uri("
        }

      } else if (type == 35 && s != null && s.trim().equalsIgnoreCase("font-family")) {
        // font-family
        if (value.getNextLexicalUnit() != null && value.getNextLexicalUnit().getLexicalUnitType() == 35) {
          sb.append(LexicalUnits.text(value) + " ");
        } else {
          sb.append(LexicalUnits.text(value));
        }
      } else {
        sb.append(LexicalUnits.text(value) + " ");
      }
      // Moves to the next unit in the chain; the loop ends once it is null.
      value = value.getNextLexicalUnit();
    }
    return sb.toString();
  }


  /**
   * Hands each longhand entry of the expanded map to applyStyle.
   */
  private void applyMap(Map map, boolean replace) {
    Object[] keys = map.keySet().toArray();
    Object key = null;
    Object value = null;
    for (int i = 0; i < keys.length; i++) {
      String s = (String) keys[i];
      applyStyle(s, (String) map.get(s), replace);
    }

  }


  /**
   * Calls putProperty on each current target with a trimmed key (non-breaking spaces turned into
   * spaces) and a trimmed value. When startSelector created no rule because every selector was
   * already known, the list is empty and the declaration reaches no rule.
   */
  void applyStyle(String key, String value, boolean replace) {

    for (int i = 0; i < handlers.size(); i++) {
      key = replaceNbsp(key);
      ((Rule) handlers.get(i)).putProperty(key.trim(), value.trim());
    }

  }

  /**
   * Character 160 is the non-breaking space; the string is returned unchanged when it contains
   * none.
   */
  String replaceNbsp(String s) {

    int code = 160;
    char c = (char) code;
    if (s.indexOf(c) != -1) {
      s = s.replace(c, ' ');
    }
    return s;
  }


  public void startDocument(org.w3c.css.sac.InputSource source) throws CSSException {
    handlers.clear();
  }


  public void startFontFace() throws CSSException {
    handlers.clear();
  }


  public void startMedia(SACMediaList media) throws CSSException {
    handlers.clear();
  }


  public void startPage(String name, String value) throws CSSException {
    handlers.clear();
  }


  // start of a rule set: creates a rule for every selector not yet known
  public void startSelector(org.w3c.css.sac.SelectorList m) throws CSSException {

    handlers.clear();

    // Each selector of a group such as "h1, h2" gets its own list and, if it is unknown, its own
    // rule.
    int l = m.getLength();
    SimpleSelector selector = null;
    for (int i = 0; i < l; i++) {
      LinkedObjectList list = new LinkedObjectList();
      createNode(m.item(i), list);

      if (!nodeFactory.hasMatchingRule(list)) {
        Rule rule = null;
        // Outside an import, or after setBaseUrl, rule sets go through addRuleSet; inside
        // importStyle they go through addClassRule.
        if (!inImport)
          rule = nodeFactory.addRuleSet(list, true);
        else rule = nodeFactory.addClassRule(list);


        handlers.add(rule);
        pendingHandlers.add(rule);
      }


    }

  }

  /**
   * Appends SimpleSelectors to the list from left to right and returns the last one appended, or
   * null for selector types not handled here. For combinator types the left side is built first,
   * the combinator byte is set on its last selector, and then the right side is appended: "div p"
   * (type 10) gives div with combinator 1 followed by p.
   */
  private SimpleSelector createNode(org.w3c.css.sac.Selector s, LinkedObjectList selectors) {

    SimpleSelector selector = null;

    int combinator = s.getSelectorType();

    switch (combinator) {

      case 0:
        org.w3c.css.sac.ElementSelector elem = (org.w3c.css.sac.ElementSelector) ((ConditionalSelector) s).getSimpleSelector();

        selector = new SimpleSelector(elem.getLocalName());
        selectors.append(selector);

        // The conditions of a conditional selector (id, class, attribute, pseudo-class) are added
        // to the selector just appended.
        addContent(selector, ((ConditionalSelector) s).getCondition());
        break;

      case 4:
        elem = (org.w3c.css.sac.ElementSelector) s;
        String elemName = elem.getLocalName();
        selector = new SimpleSelector(elemName);
        selectors.append(selector);
        break;

      case 9:
        elem = (org.w3c.css.sac.ElementSelector) s;
        selector = new SimpleSelector(elem.getLocalName());
        selectors.append(selector);
        break;


      case 10:

        selector = createNode(((org.w3c.css.sac.DescendantSelector) s).getAncestorSelector(), selectors);
        selector.setCombinator((byte) 1);
        selector = createNode(((org.w3c.css.sac.DescendantSelector) s).getSimpleSelector(), selectors);
        break;
      case 11:

        selector = createNode(((org.w3c.css.sac.DescendantSelector) s).getAncestorSelector(), selectors);
        selector.setCombinator((byte) 2);
        selector = createNode(((org.w3c.css.sac.DescendantSelector) s).getSimpleSelector(), selectors);
        break;
      case 12:

        selector = createNode(((SiblingSelector) s).getSelector(), selectors);
        selector.setCombinator((byte) 3);
        selector = createNode(((SiblingSelector) s).getSiblingSelector(), selectors);
        break;

      default:
        break;
    }

    return selector;
  }


  /**
   * Adds one condition to the selector and raises its specificity: 100 for an id and 10 for each
   * class, pseudo-class or attribute condition. For example, p.a.b arrives as a combined condition
   * and gets two class names, adding 20.
   */
  public void addContent(SimpleSelector selector, Condition c) {

    switch (c.getConditionType()) {

      case 0:
        // Combined conditions are split and both halves added recursively to the same selector.
        addContent(selector, ((org.w3c.css.sac.CombinatorCondition) c).getFirstCondition());
        addContent(selector, ((org.w3c.css.sac.CombinatorCondition) c).getSecondCondition());

        break;
      case 7:
        AttributeCondition attr = new AttributeCondition();
        attr.setOperator((byte) 2);
        if (((org.w3c.css.sac.AttributeCondition) c).getLocalName() != null) attr.setAttributeName(((org.w3c.css.sac.AttributeCondition) c).getLocalName());
        attr.setAttributeValue(((org.w3c.css.sac.AttributeCondition) c).getValue());
        selector.addAttribute(attr);
        selector.addSpecificity(10);
        break;

      case 5:
        selector.setElementId(((org.w3c.css.sac.AttributeCondition) c).getValue());
        selector.addSpecificity(100);
        break;

      case 4:
        attr = new AttributeCondition();
        attr.setOperator((byte) 1);
        if (((org.w3c.css.sac.AttributeCondition) c).getLocalName() != null) attr.setAttributeName(((org.w3c.css.sac.AttributeCondition) c).getLocalName());
        // Only this attribute kind sets the value conditionally; types 7 and 8 pass the value
        // through as it is.
        if (((org.w3c.css.sac.AttributeCondition) c).getValue() != null) attr.setAttributeValue(((org.w3c.css.sac.AttributeCondition) c).getValue());
        selector.addAttribute(attr);
        selector.addSpecificity(10);
        break;
      case 8:

        attr = new AttributeCondition();
        attr.setOperator((byte) 3);
        if (((org.w3c.css.sac.AttributeCondition) c).getLocalName() != null) attr.setAttributeName(((org.w3c.css.sac.AttributeCondition) c).getLocalName());

        attr.setAttributeValue(((org.w3c.css.sac.AttributeCondition) c).getValue());

        selector.addAttribute(attr);
        selector.addSpecificity(10);

        break;
      case 9:

        selector.addClassName(((org.w3c.css.sac.AttributeCondition) c).getValue());
        selector.addSpecificity(10);
        break;

      case 10:

        selector.addPseudoClass(((org.w3c.css.sac.AttributeCondition) c).getValue());
        selector.addSpecificity(10);
        break;
      default:
        break;
    }
  }


  /**
   * Matches every pending rule against the given elements. Without reapplyToDom, a rule that
   * matches any element is removed from the pending list at its first match, and the whole
   * document is then restyled. With reapplyToDom, matching rules are grouped per element and
   * inlined into that element's style attribute, and only the given elements are restyled.
   */
  public void applyStyles(List elements, boolean reapplyToDom) {
    IdentityHashMap elementMap = null;
    Iterator it = pendingHandlers.iterator();
    while (it.hasNext()) {
      Rule rule = (Rule) it.next();
      Selector selector = rule.getSelector();
      boolean applied = false;
      for (int j = 0; j < elements.size(); j++) {
        HtmlElement element2 = null;
        element2 = (HtmlElement) elements.get(j);
        if (element2.matches(selector)) {
          applied = true;
          if (!reapplyToDom) {
            it.remove();
            break;
          } else {
            elementMap = groupByElement(elementMap, element2, rule);
          }
        }
      }
    }

    if (null != elementMap) {

      Comparator specComparator = null;
      LinkedHashMap specMap = null;

      for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
        HtmlElement element = (HtmlElement) iterator.next();
        ArrayList rules = (ArrayList) elementMap.get(element);
        if (null == rules) continue;
        if (1 < rules.size()) {
          if (null == specComparator) {
            // The negated difference equals obj1 minus obj2, so rules sort by ascending
            // specificity: with 10 and 100 the result is -90 and the 10 rule comes first. Because
            // the sort is stable, rules of equal specificity stay in pending order.
            specComparator = new Comparator() {
              public int compare(Object obj1, Object obj2) {
                return -(((Rule) obj2).getSelector().getSpecificity()
                  - ((Rule) obj1).getSelector().getSpecificity());
              }
            };
          }
          Collections.sort(rules, specComparator);
        }
        // build the complete style; the rules are sorted by ascending specificity, so values
        // of more specific rules override earlier ones
        if (null != specMap) specMap.clear();
        for (Iterator itt = rules.iterator(); itt.hasNext();) {
          Rule rule = (Rule) itt.next();
          // One map is created on first use and reused for all elements, which is why it is
          // cleared before each element.
          if (null == specMap) specMap = new LinkedHashMap();
          for (Iterator mapIterator = rule.iterateProperties(); mapIterator.hasNext();) {
            Map.Entry entry = (Map.Entry) mapIterator.next();
            Object key = entry.getKey();
            // A key keeps its first insertion position in the LinkedHashMap; only its value is
            // overwritten by later rules.
            if (!entry.getValue().equals(specMap.get(key))) {
              specMap.put(key, entry.getValue());
            }
          }
        }
        // remove the properties defined for the element itself
        Rule elementRule = element.getStyle();
        if (null != elementRule) {
          Map elementRuleMap = elementRule.getMap();
          if (null != elementRuleMap) {
            // Properties already in the element's own style rule are removed, so they are not
            // added again from the stylesheet.
            specMap.keySet().removeAll(elementRuleMap.keySet());
          }
        }

        // write the remaining properties into the element's style attribute
        if (!specMap.isEmpty()) {
          String style = buildStyleString(element, specMap.entrySet().iterator());

          // The class attribute is removed once its rules are inlined, and the element's rule is
          // re-parsed from the combined style text in mode 1.
          element.getAttributes().setProperty("style", style);
          element.getAttributes().remove("class");
          element.setRule(new CssHandler().parseByMode(style, (byte) 1));
        }
      }
    }


    // All rules still pending are registered by selector in the stylesheet; in the non-reapply
    // case these are only the rules that matched no element.
    it = pendingHandlers.iterator();
    while (it.hasNext()) {
      Rule rule = (Rule) it.next();
      nodeFactory.addToRuleSet(rule.getSelector());
    }

    // Emptied so the next call starts only with rules created after this one.
    pendingHandlers.clear();

    if (!reapplyToDom) {
      DocumentUtils.applyStyleRecursive(
        (HtmlElement) editor.getContext().getDocumentTree().getRoot(), editor.getContext().getDocumentTree().getIds(),
        editor.getContext().getDocumentTree().getNames(), editor);
    } else {
      for (int j = 0; j < elements.size(); j++) {
        HtmlElement element = (HtmlElement) elements.get(j);
        element.applyStyles(editor.getContext().getDocumentTree().getIds(),
          editor.getContext().getDocumentTree().getNames(), editor);
      }
    }
  }

  /**
   * An IdentityHashMap keys by object identity, so separate elements are never merged even if
   * equals() reports them equal. The map is created on first use and returned so the caller keeps
   * the reference.
   */
  private IdentityHashMap groupByElement(IdentityHashMap map, HtmlElement element, Rule rule) {
    if (null == map) map = new IdentityHashMap();
    ArrayList rules = (ArrayList) map.get(element);
    if (null == rules) {
      rules = new ArrayList();
      map.put(element, rules);
    }

    rules.add(rule);
    return map;
  }

  /**
   * Appends the new properties after any existing style text, adding a semicolon when that text
   * lacks one: style "color:red" plus margin 0 gives "color:red;margin:0; ".
   */
  private String buildStyleString(HtmlElement element, Iterator specMapIterator) {
    StringBuffer strBuf = new StringBuffer();
    String style = element.getAttributes().getProperty("style");
    if (style != null) {
      strBuf.append(style);
      if (!style.trim().endsWith(";")) strBuf.append(";");
    }
    while (specMapIterator.hasNext()) {
      Map.Entry entry = (Map.Entry) specMapIterator.next();
      strBuf.append(entry.getKey());
      strBuf.append(':');
      strBuf.append(entry.getValue());
      strBuf.append("; ");
    }

    return strBuf.toString();
  }

  /**
   * Also sets inImport, so rule sets parsed afterwards go through addClassRule until endDocument
   * resets it.
   */
  public void setBaseUrl(URL baseUrl, String type) {
    this.baseUrl = baseUrl;
    this.inImport = true;
  }
}
