/*
 * Turns CSS text into entries of a StyleSheet by receiving SAC callbacks from a Flute Parser.
 * parseDocument(String, byte) picks one of four modes by setting the inline, style, linkrel and
 * convert flags, then parses. During the parse, startSelector creates one DeclarationBlock per
 * selector and collects them in vStyle, property adds each declaration to those blocks, and
 * endSelector clears the list. All parse state lives in instance fields, so one instance handles
 * one parse at a time. An @import of "all" or "screen" media is parsed by a second handler that
 * writes into the same StyleSheet.
 */
package com.dallator.eop.editor.html;

import com.dallator.eop.editor.EditorOptions;
import com.dallator.eop.editor.document.style.AttributeSelector;
import com.dallator.eop.editor.document.style.DeclarationBlock;
import com.dallator.eop.editor.document.style.Selector2;
import com.dallator.eop.editor.document.style.StyleSheet;
import com.dallator.eop.editor.util.ContentReader;
import com.dallator.eop.editor.util.ElementList;

import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Vector;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.flute.parser.Parser;

public class CssStyleHandler implements org.w3c.css.sac.DocumentHandler {
  boolean inMedia = true;

  boolean inStyleRule = false;

  int propertyCounter = 0;

  /**
   * Set only in INLINE mode; startSelector then creates free-standing blocks with createStyle
   * instead of building selectors.
   */
  boolean inline = false;

  /**
   * True only in STYLE mode; it is passed to addRule, and it lets ignorableAtRule keep unhandled
   * at-rules in the stylesheet.
   */
  boolean addExportList = false;

  /**
   * Cleared by startDocument and set by every startSelector, so after a parse it tells whether at
   * least one rule was seen; checkSelector(String) returns it.
   */
  boolean checkSelector;

  /**
   * While true, startSelector and property build nothing, so a parse only sets checkSelector.
   */
  boolean process = false;

  boolean style = false;

  boolean linkrel = false;

  boolean convert = false;

  /**
   * Number of selectors in the current rule; property writes to the first sel entries of vStyle,
   * which startSelector filled in selector order.
   */
  int sel;

  InputSource source;

  Parser parser;

  StyleSheet stylesheet;

  /**
   * The last block created by startSelector. It receives the !important flag and, in CONVERT mode,
   * every property, and parseDocument(String, byte) returns it.
   */
  DeclarationBlock dumStyle;

  /**
   * Blocks of the rule being parsed, one per selector. It is emptied at endSelector and at the
   * start of each parseDocument(String, byte) call.
   */
  Vector vStyle = new Vector();

  private EditorOptions applicationEditor;

  // base URL for imported stylesheets
  URL styleBaseImportedStyle = null;

  /**
   * Task codes for parseDocument(String, byte). Any other value throws inside that method, the
   * exception is caught there, and the method returns null.
   */
  public final static byte STYLE = 0;

  public final static byte INLINE = 1;

  public final static byte LINKREL = 2;

  public final static byte CONVERT = 3;

  public CssStyleHandler() {
    stylesheet = new StyleSheet();
  }

  public CssStyleHandler(StyleSheet stylesheet) {
    this.stylesheet = stylesheet;
  }

  /**
   * The application object is used by importStyle to read imported stylesheet text and is passed
   * on to nested handlers.
   */
  public CssStyleHandler(EditorOptions application, StyleSheet stylesheet) {
    this.stylesheet = stylesheet;
    this.applicationEditor = application;
  }

  public void setStyleBase(URL urlWithStyleBase) {
    styleBaseImportedStyle = urlWithStyleBase;
  }

  /**
   * Start a media rule: no style will be added if the media is not for screen
   * or all.
   */
  public void startMedia(SACMediaList media) throws CSSException {
    // The media list's whole string form must equal "all" or "screen"; any other form turns
    // property adding off until endMedia.
    if (media.toString().equals("all") || media.toString().equals("screen")) {
      inMedia = true;
    }
    else {
      inMedia = false;
    }
  }

  /**
   * End a media rule.
   */
  public void endMedia(SACMediaList media) throws CSSException {
    // Any end of a media block switches adding back on.
    inMedia = true;
  }

  /**
   * Start a rule.
   */
  public void startSelector(SelectorList selectors) throws CSSException {
    // Set even when process is on, which is what checkSelector(String) relies on.
    checkSelector = true;

    if (!process) {
      // INLINE mode: the selector is the placeholder that parseDocument wraps around the
      // declarations, so only empty blocks are made, one per selector.
      if (inline && !addExportList) {
        //processing inline styles
        sel = selectors.getLength();
        for (int i = 0; i < sel; i++) {
          dumStyle = stylesheet.createStyle();
          vStyle.addElement(dumStyle);
        }

      }

      // STYLE mode: each selector becomes an ElementList chain that is registered with addRule,
      // passing addExportList (true in this mode).
      if (style) {
        sel = selectors.getLength();
        for (int i = 0; i < sel; i++) {
          ElementList av = new ElementList();
          selectorBuilder(selectors.item(i), av);
          dumStyle = stylesheet.addRule(av, addExportList);
          vStyle.addElement(dumStyle);
        }
      }

      // LINKREL mode, used for imported sheets: same as STYLE, but blocks are registered through
      // addInlineRule.
      if (linkrel) {
        sel = selectors.getLength();
        for (int i = 0; i < sel; i++) {
          ElementList av = new ElementList();
          selectorBuilder(selectors.item(i), av);
          dumStyle = stylesheet.addInlineRule(av);
          vStyle.addElement(dumStyle);
        }
      }

      // CONVERT mode uses only the first selector, does not fill vStyle and leaves sel unchanged;
      // property then writes straight into dumStyle.
      if (convert) {
        ElementList av = new ElementList();
        selectorBuilder(selectors.item(0), av);
        dumStyle = stylesheet.createStyleFor(av);
      }
    }
  }

  /**
   * Recursively flattens a SAC selector into axisValues and returns the Selector2 for its
   * rightmost part. For child, descendant and adjacent selectors, the right side is built and
   * marked with combinator 2, 1 or 3 before the left side is built. Example "div > p.x": Selector2
   * "p" is passed to append5 and gets class "x" and +10 specificity, it is marked with 2, and then
   * "div" is passed to append5. Selector types not listed return null and add nothing.
   */
  private Selector2 selectorBuilder(Selector selector, ElementList axisValues) {
    Selector2 s = null;
    switch (selector.getSelectorType()) {
      case Selector.SAC_CHILD_SELECTOR:
        s = selectorBuilder(((DescendantSelector) selector).getSimpleSelector(), axisValues);
        s.setCombinator((byte) 2);
        selectorBuilder(((DescendantSelector) selector).getAncestorSelector(), axisValues);
        break;
      case Selector.SAC_CONDITIONAL_SELECTOR:
        SimpleSelector sel = ((ConditionalSelector) selector).getSimpleSelector();
        s = new Selector2(((ElementSelector) sel).getLocalName());
        axisValues.append5(s);
        resolveConditions(s, ((ConditionalSelector) selector).getCondition());
        break;
      case Selector.SAC_DESCENDANT_SELECTOR:
        s = selectorBuilder(((DescendantSelector) selector).getSimpleSelector(), axisValues);
        s.setCombinator((byte) 1);
        selectorBuilder(((DescendantSelector) selector).getAncestorSelector(), axisValues);
        break;
      case Selector.SAC_DIRECT_ADJACENT_SELECTOR:
        s = selectorBuilder(((SiblingSelector) selector).getSiblingSelector(), axisValues);
        s.setCombinator((byte) 3);
        selectorBuilder(((SiblingSelector) selector).getSelector(), axisValues);
        break;
      case Selector.SAC_ELEMENT_NODE_SELECTOR:
        s = new Selector2(((ElementSelector) selector).getLocalName());
        axisValues.append5(s);
        break;
      case Selector.SAC_PSEUDO_ELEMENT_SELECTOR:
        s = new Selector2(((ElementSelector) selector).getLocalName());
        axisValues.append5(s);
        break;
    }
    return s;
  }

  /**
   * Walks a condition tree into s. An AND condition resolves its first half, then its second. Each
   * leaf adds to s and raises its specificity: +100 for an id, +10 for an attribute, class or
   * pseudo-class. Example "p#a.b": id "a" adds 100 and class "b" adds 10, for 110. Condition types
   * not listed are ignored.
   */
  public void resolveConditions(Selector2 s, Condition c) {
    AttributeSelector attribute;
    switch (c.getConditionType()) {
      case Condition.SAC_AND_CONDITION:
        resolveConditions(s, ((CombinatorCondition) c).getFirstCondition());
        resolveConditions(s, ((CombinatorCondition) c).getSecondCondition());
        break;
      case Condition.SAC_ATTRIBUTE_CONDITION:
        attribute = new AttributeSelector();
        // Operator 1 is the plain attribute test; 2 is the one-of-words form and 3 is the
        // hyphen-prefix form below. A bare [name] has a null value, so no value is added.
        attribute.setOperator((byte) 1);
        if (((AttributeCondition) c).getLocalName() != null) {
          attribute.setName(((AttributeCondition) c).getLocalName());
        }
        if (((AttributeCondition) c).getValue() != null) {
          attribute.addValues(((AttributeCondition) c).getValue());
        }
        s.addAttribute(attribute);
        s.addSpecificity(10);
        break;
      case Condition.SAC_CLASS_CONDITION:
        s.addClass(((AttributeCondition) c).getValue());
        s.addSpecificity(10);
        break;
      case Condition.SAC_ID_CONDITION:
        s.setElementId(((AttributeCondition) c).getValue());
        s.addSpecificity(100);
        break;
      case Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION:
        attribute = new AttributeSelector();
        attribute.setOperator((byte) 2);
        if (((AttributeCondition) c).getLocalName() != null) {
          attribute.setName(((AttributeCondition) c).getLocalName());
        }
        attribute.addValues(((AttributeCondition) c).getValue());
        s.addAttribute(attribute);
        s.addSpecificity(10);
        break;
      case Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION:
        attribute = new AttributeSelector();
        attribute.setOperator((byte) 3);
        if (((AttributeCondition) c).getLocalName() != null) {
          attribute.setName(((AttributeCondition) c).getLocalName());
        }
        attribute.addValues(((AttributeCondition) c).getValue());
        s.addAttribute(attribute);
        s.addSpecificity(10);
        break;
      case Condition.SAC_PSEUDO_CLASS_CONDITION:
        s.addPseudoClass(((AttributeCondition) c).getValue());
        s.addSpecificity(10);
        break;
    }
  }

  /**
   * End a rule.
   */
  public void endSelector(SelectorList selectors) throws CSSException {
    // Emptying the list makes the next rule's property calls start again from index 0.
    if (vStyle.size() != 0) {
      vStyle.removeAllElements();
    }
  }

  /**
   * Start a font face rule.
   */
  public void startFontFace() {
  }

  /**
   * End a font face rule.
   */
  public void endFontFace() {
  }

  /**
   * Start page rule.
   */
  public void startPage(String name, String pseudo_page) {
  }

  /**
   * End page rule.
   */
  public void endPage(String name, String pseudo_page) {
  }

  /**
   * A property.
   */
  public void property(String name, LexicalUnit value, boolean important) throws CSSException {
    // Builds the value text by walking the lexical unit chain and appending each unit followed by
    // a space, then trims it. Integers come from getIntegerValue and every other unit type from
    // LexicalUnits.text.
    if (!process) {
      StringBuffer valueString = new StringBuffer("");
      LexicalUnit next = value;
      for (;;) {
        if (next == null)
          break;
        short lexivalType = next.getLexicalUnitType();
        if (lexivalType == LexicalUnit.SAC_INTEGER)
          valueString.append(next.getIntegerValue() + " ");
        else if (lexivalType == LexicalUnit.SAC_POINT || lexivalType == LexicalUnit.SAC_PIXEL
            || lexivalType == LexicalUnit.SAC_INCH || lexivalType == LexicalUnit.SAC_EM
            || lexivalType == LexicalUnit.SAC_EX || lexivalType == LexicalUnit.SAC_MILLIMETER
            || lexivalType == LexicalUnit.SAC_CENTIMETER || lexivalType == LexicalUnit.SAC_PICA
            || lexivalType == LexicalUnit.SAC_PERCENTAGE || lexivalType == LexicalUnit.SAC_DEGREE
            || lexivalType == LexicalUnit.SAC_SECOND || lexivalType == LexicalUnit.SAC_DEGREE
            || lexivalType == LexicalUnit.SAC_RADIAN || lexivalType == LexicalUnit.SAC_GRADIAN
            || lexivalType == LexicalUnit.SAC_HERTZ || lexivalType == LexicalUnit.SAC_KILOHERTZ
            || lexivalType == LexicalUnit.SAC_DIMENSION)
          valueString.append(LexicalUnits.text(next) + " ");
        else
          valueString.append(LexicalUnits.text(next) + " ");

        next = next.getNextLexicalUnit();
      }

      // Each declaration goes to every block of the rule. The important flag goes only to
      // dumStyle, which is the block for the rule's last selector.
      if (inMedia && !convert) {
        for (int i = 0; i < sel; i++) {
          ((DeclarationBlock) vStyle.elementAt(i)).addProperty(name.trim(), valueString.toString().trim());
        }

        if (important) {
          dumStyle.setImportant(true);
        }
      }
      else if (convert) {
        dumStyle.addProperty(name.trim(), valueString.toString().trim());
      }

    }
  }

  /**
   * An imported style.
   */
  public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI) {
    // Only "all" or "screen" imports are read. The uri is resolved against styleBaseImportedStyle,
    // its text is read through ContentReader, and it is parsed in LINKREL mode by a new handler
    // that shares this.stylesheet. Any exception from the URL, the read or the parse is printed,
    // the import is skipped, and the outer parse continues.
    try {
      String compareum = media.toString();

      if (compareum.equals("all") || compareum.equals("screen")) {
        CssStyleHandler sh = new CssStyleHandler(applicationEditor, this.stylesheet);
        URL url = new URL(styleBaseImportedStyle, uri);
        sh.setStyleBase(url);

        String importUrl = url.toString();
        String importedStyle = ContentReader.readText(applicationEditor, importUrl);

        sh.parseDocument(importedStyle,CssStyleHandler.LINKREL);
        importedStyle = null;
      }
    }
    catch (Exception e) {
      System.out.println("ro-10014");
      e.printStackTrace();
    }
  }

  /**
   * Ignorable at rule.
   */
  public void ignorableAtRule(String atRule) {
    // In STYLE mode, at-rules that the parser has no callback for are kept as raw text in the
    // stylesheet.
    if (addExportList) {
      stylesheet.addDeclaration(atRule);
    }
  }

  /**
   * A namespace declaration.
   */
  public void namespaceDeclaration(String prefix, String uri) {
  }

  /**
   * A Comment.
   */
  public void comment(String text) {
  }

  /**
   * A new document.
   */
  public void startDocument(InputSource source) {
    // Resetting here makes checkSelector report only rules seen in this parse.
    checkSelector = false;
  }

  /**
   * End of the document.
   */
  public void endDocument(InputSource source) {
    // Clears the mode flags after each parse. convert and inMedia are left as they are until the
    // next mode is chosen or the next media rule ends.
    inline = false;
    addExportList = false;
    process = false;
    style = false;
    linkrel = false;
  }

  /**
   * A new Parser is made for each call, with this handler receiving its events. Parse errors are
   * printed, not rethrown, so callers keep whatever was built before the error.
   */
  public void parseDocument(Reader stylesheet) {
    try {
      source = new InputSource(stylesheet);
      parser = new Parser();

      parser.setDocumentHandler(this);
      parser.parseStyleSheet(source);

    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Parses the rule with process on, so nothing is added to the stylesheet. It returns true if the
   * parser reached at least one rule. Exceptions are swallowed, and process is switched off again
   * afterwards.
   */
  public boolean checkSelector(String rule) {
    process = true;
    try {
      parseDocument(new StringReader(rule));
    }
    catch (Exception ex) {
    }
    process = false;
    return checkSelector;
  }

  /**
   * Returns dumStyle: the block for the wrapped rule in INLINE mode, or the last created block in
   * the other modes. It returns null for a null document or an unknown task, and when no rule was
   * parsed.
   */
  public DeclarationBlock parseDocument(String document, byte task) {
    //document           : document that includes css code

    if (vStyle != null) {
      vStyle.removeAllElements();
    }

    if (document == null) {
      return null;
    }
    dumStyle = null;

    try {
      StringReader sr = null;
      switch (task) {

        case INLINE:
          inline = true;
          addExportList = false;
          linkrel = false;
          style = false;
          convert = false;
          // A bare declaration list such as "color: red" is not a stylesheet, so it is wrapped as
          // "me{color: red}" to give the parser one rule to report.
          sr = new StringReader("me{" + document + "}");
          break;

        case STYLE:
          inline = false;
          addExportList = true;
          linkrel = false;
          style = true;
          convert = false;
          sr = new StringReader(document);
          break;

        case LINKREL:
          inline = false;
          addExportList = false;
          linkrel = true;
          style = false;
          convert = false;
          sr = new StringReader(document);
          break;

        case CONVERT:
          inline = false;
          addExportList = false;
          linkrel = false;
          style = false;
          convert = true;
          sr = new StringReader(document);
          break;
        default:
          throw new Exception("ERROR");
      }
      parseDocument(sr);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return dumStyle;
  }
}
