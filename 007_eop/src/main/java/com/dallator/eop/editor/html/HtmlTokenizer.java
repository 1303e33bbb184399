/*
 * Splits HTML read from a Reader into tokens (text, tags, comments, CDATA sections, doctypes,
 * processing instructions, EOF) with a hand-written character state machine. Static helpers split
 * a tag's text into a name and attributes on a Model and decode character references. Callers pull
 * one token at a time with next, nextPreserving or nextToken, then read getTokenType, getBuffer
 * and getLine; the single shared buffer is cleared and refilled on every call. Each call goes
 * either to scanCollapsed, which folds whitespace runs into single spaces, or to scanPreserved,
 * used when built preformatted or after a pre tag was returned. The scan state, a one-character
 * pushback, the line counter and flags for pending synthetic tokens persist between calls, so
 * where one call stops decides how the next starts; bodies of script, applet, object, iframe and
 * map elements come back as one raw TEXT token followed by a synthetic end tag.
 */
package com.dallator.eop.editor.html;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * This class implements an Html Tokenizer to identify Html elements.
 */
public class HtmlTokenizer {

  /**
   * Last character of the most recent TEXT token that ended at a '<', at end of input or at a
   * newline in scanPreserved; with lastCharLine it decides whether a leading space in the next
   * text token is kept, so "x <b> y" yields TEXT "x ", TAG "b", TEXT "y", while "x<b> y" yields
   * "x" and then " y".
   */
  private int lastChar;
  /**
   * Line on which lastChar was recorded; -1 means no text token yet, which scanCollapsed treats
   * like the same line so a space at the very start of input survives, whereas scanPreserved has
   * no such exception.
   */
  private int lastCharLine = -1;
  /**
   * Set when scanPreserved returns a TEXT token at a newline; the next scanPreserved call then
   * adds one to line before reading.
   */
  boolean pendingLineBreak = false;
  /**
   * Records a newline seen in scanPreserved that has produced no output yet; inside pre the next
   * call turns it into a synthetic "br /" tag before reading input, and outside pre a second
   * newline while it is set yields an empty TEXT token.
   */
  boolean pendingBreak = false;
  /**
   * True between a returned pre start tag and the matching /pre tag; nextToken reads it on every
   * call, so text after a pre tag goes through scanPreserved even in a non-preformatted tokenizer.
   * Only scanPreserved clears it, which is where calls are routed once it is set.
   */
  boolean inPre = false;
  /**
   * While true, '<' does not start a tag in either scan method; every character, whitespace
   * included, accumulates raw until the end tag named by specialTag is found at nesting depth
   * zero.
   */
  boolean inSpecialElement = false;
  /**
   * Makes the next scan call report TAG "/" plus specialTag without reading input, after the
   * element body was returned as TEXT with its end tag cut off.
   */
  boolean pendingEndTag = false;
  /**
   * Name of the current special element as written in its start tag, e.g. "script" from "script
   * type=\"x\""; matching its end tag is case-sensitive.
   */
  String specialTag = "";
  /**
   * Counts nested start tags of the same name inside a special element; an end tag seen while it
   * is above zero only decrements it, so the body runs to the end tag that balances the first
   * start tag.
   */
  int specialDepth = 0;
  /**
   * Whitespace characters between "</" plus the name and the closing '>', used to cut the whole
   * end tag from the buffer: "x</script  " (11 chars) loses 2 + 2 + 6 = 10 and leaves "x".
   */
  int closeWhitespace = 0;

  /**
   * Token ids returned by the scan methods and kept in tokenType; all are negative, and the
   * synthetic "/name" and "br /" tokens also report TAG.
   */
  public static final int EOF = -1;
  public static final int TEXT = -2;
  public static final int TAG = -3;
  public static final int COMMENT = -4;
  public static final int CDATA = -5;
  public static final int DOCTYPE = -6;
  public static final int PROCESSING_INSTRUCTION = -7;

  /**
   * Id of the last returned token; scanPreserved also reads it to tell whether a newline follows
   * directly after a tag, and its STATE_ATTRIBUTE branch sets it to TEXT once such a newline has
   * been recorded.
   */
  private int tokenType;

  /** Buffer for input characters */
  private StringBuffer buffer = new StringBuffer();

  /**
   * One character of lookahead; 0 means empty, and a pushed-back '\n' lowers line before it is
   * re-read because the read path counts it again.
   */
  private int pushback = 0;

  /**
   * 1-based line counter, raised for each '\n' read.
   */
  private int line = 1;

  /** Counts '-', ']', '[' or '?' while looking for the end of a section */
  private int matchCount = 0;

  // EOF = -1; TEXT = -2; TAG = -3; COMMENT = -4; CDATA = -5; DOCTYPE = -6;

  private static final int STATE_END = -1;

  private static final int STATE_COMMENT = -2;

  private static final int STATE_TEXT = -3;

  private static final int STATE_TAG_NAME = -4;

  /**
   * Entered from STATE_TEXT after the first whitespace character of a run and used to swallow or
   * re-expand the rest of that run; attributes inside tags never use it and stay in
   * STATE_TAG_NAME.
   */
  private static final int STATE_ATTRIBUTE = -5;

  private static final int STATE_QUOTED = -6;

  private static final int STATE_CDATA = -7;

  private static final int STATE_DOCTYPE = -8;

  private static final int STATE_PI = -9;

  /**
   * Survives between calls: after a TEXT token cut off by '<' it stays STATE_TAG_NAME, so the next
   * call continues the tag with the '<' already consumed and not in the buffer.
   */
  private int state = STATE_TEXT;

  private Reader input;

  private static final char SINGLE_QUOTE = '\'';

  private static final char DOUBLE_QUOTE = '"';

  /**
   * Quote that opened STATE_QUOTED; only the same character closes it, so the apostrophe in "it's"
   * inside double quotes stays in the value.
   */
  private int quoteChar;

  private static final int TABLE_SIZE = 256;

  /**
   * Flags for character codes 0 to 255, read through isWhitespace; codes outside that range have
   * no flags.
   */
  private static byte charFlags[] = new byte[TABLE_SIZE];

  private static final byte FLAG_WHITESPACE = 1;

  /**
   * Maps entity names to one character each; filled once by the static initializer and afterwards
   * only read through lookupEntity.
   */
  private static Hashtable entities = new Hashtable();

  /**
   * Fixed at construction; when true every call goes to scanPreserved whatever pre tags appear.
   */
  protected boolean preformatted = false;

  static { // Initialisierung Tabelle mit Entities
    // A new byte array is already all zero, so this loop keeps the default; the whitespace set
    // below is tab, LF, CR, codes 14 to 31 and space, which leaves codes 11 and 12 unflagged.
    int i = charFlags.length;

    // Da als Defaultwert 0 automatisch gesetzt wird, können alle
    // Flags.
    // welche nicht gefüllt sind, auf 0 gesetzt werden.
    for (; i-- > 0;) { // Schleife rückwärts - kein Limit!
      charFlags[i] = 0;
    }
    // ASCII 32 (" ") gehört zu den Whitespace Zeilenenden und Tabs
    charFlags[32] = FLAG_WHITESPACE;
    charFlags[13] = FLAG_WHITESPACE;
    charFlags[10] = FLAG_WHITESPACE;
    charFlags[9] = FLAG_WHITESPACE;
    for (i = 14; i <= 31; i++) {
      charFlags[i] = FLAG_WHITESPACE;
    }

    // Keys are case-sensitive, so "Auml" and "auml" are distinct entries and "AMP" is not found;
    // every value is a single UTF-16 char.
    entities.put(new String("Aacute"), new Character('Á'));
    entities.put(new String("aacute"), new Character('á'));
    entities.put(new String("Acirc"), new Character('Â'));
    entities.put(new String("acirc"), new Character('â'));
    entities.put(new String("AElig"), new Character('Æ'));
    entities.put(new String("aelig"), new Character('æ'));
    entities.put(new String("Agrave"), new Character('À'));
    entities.put(new String("agrave"), new Character('à'));
    entities.put(new String("amp"), new Character('&')); // Ampersand
    entities.put(new String("aring"), new Character('å'));
    entities.put(new String("Atilde"), new Character('Ã'));
    entities.put(new String("atilde"), new Character('ã'));
    entities.put(new String("Auml"), new Character('Ä'));
    entities.put(new String("auml"), new Character('ä'));
    entities.put(new String("brvbar"), new Character('¦'));
    entities.put(new String("Ccedil"), new Character('Ç'));
    entities.put(new String("ccedil"), new Character('ç'));
    entities.put(new String("cent"), new Character('¢'));
    entities.put(new String("copy"), new Character('©'));
    entities.put(new String("deg"), new Character('°'));
    entities.put(new String("Eacute"), new Character('É'));
    entities.put(new String("eacute"), new Character('é'));
    entities.put(new String("Ecirc"), new Character('Ê'));
    entities.put(new String("ecirc"), new Character('ê'));
    entities.put(new String("Egrave"), new Character('È'));
    entities.put(new String("egrave"), new Character('è'));
    entities.put(new String("ETH"), new Character('Ð'));
    entities.put(new String("eth"), new Character('ð'));
    entities.put(new String("Euml"), new Character('Ë'));
    entities.put(new String("euml"), new Character('ë'));
    entities.put(new String("frac12"), new Character('½'));
    entities.put(new String("frac14"), new Character('¼'));
    entities.put(new String("frac34"), new Character('¾'));
    entities.put(new String("gt"), new Character('>')); // Groesser als
    entities.put(new String("iacute"), new Character('í'));
    entities.put(new String("Icirc"), new Character('Î'));
    entities.put(new String("icirc"), new Character('î'));
    entities.put(new String("iexcl"), new Character('¡'));
    entities.put(new String("Igrave"), new Character('Ì'));
    entities.put(new String("igrave"), new Character('ì'));
    entities.put(new String("iquest"), new Character('¿'));
    entities.put(new String("Iuml"), new Character('Ï'));
    entities.put(new String("iuml"), new Character('ï'));
    entities.put(new String("laquo"), new Character('«'));
    entities.put(new String("lt"), new Character('<')); // Kleiner als
    entities.put(new String("middot"), new Character('·'));
    entities.put(new String("nbsp"), new Character('\u00A0')); // no-breaking
    entities.put(new String("not"), new Character('¬'));
    entities.put(new String("Ntilde"), new Character('Ñ'));
    entities.put(new String("ntilde"), new Character('ñ'));
    entities.put(new String("Oacute"), new Character('Ó'));
    entities.put(new String("oacute"), new Character('ó'));
    entities.put(new String("Ocirc"), new Character('Ô'));
    entities.put(new String("ocirc"), new Character('ô'));
    entities.put(new String("Ograve"), new Character('Ò'));
    entities.put(new String("ograve"), new Character('ò'));
    entities.put(new String("Oslash"), new Character('Ø'));
    entities.put(new String("oslash"), new Character('ø'));
    entities.put(new String("Otilde"), new Character('Õ'));
    entities.put(new String("otilde"), new Character('õ'));
    entities.put(new String("Ouml"), new Character('Ö'));
    entities.put(new String("ouml"), new Character('ö'));
    entities.put(new String("para"), new Character('¶'));
    entities.put(new String("plusmn"), new Character('±'));
    entities.put(new String("pound"), new Character('£'));
    entities.put(new String("quot"), new Character('\"'));
    entities.put(new String("reg"), new Character('®'));
    entities.put(new String("sect"), new Character('§'));
    entities.put(new String("sup1"), new Character('¹'));
    entities.put(new String("sup2"), new Character('²'));
    entities.put(new String("sup3"), new Character('³'));
    entities.put(new String("szlig"), new Character('ß'));
    entities.put(new String("THORN"), new Character('Þ'));
    entities.put(new String("thorn"), new Character('þ'));
    entities.put(new String("Uacute"), new Character('Ú'));
    entities.put(new String("uacute"), new Character('ú'));
    entities.put(new String("Ucirc"), new Character('Û'));
    entities.put(new String("ucirc"), new Character('û'));
    entities.put(new String("Ugrave"), new Character('Ù'));
    entities.put(new String("ugrave"), new Character('ù'));
    entities.put(new String("Uuml"), new Character('Ü'));
    entities.put(new String("uuml"), new Character('ü'));
    entities.put(new String("Yacute"), new Character('Ý'));
    entities.put(new String("yacute"), new Character('ý'));
    entities.put(new String("yen"), new Character('¥'));
    entities.put(new String("yuml"), new Character('ÿ'));

    entities.put(new String("Alpha"), new Character('Α'));
    entities.put(new String("Beta"), new Character('Β'));
    entities.put(new String("Gamma"), new Character('Γ'));
    entities.put(new String("Delta"), new Character('Δ'));
    entities.put(new String("Epsilon"), new Character('Ε'));
    entities.put(new String("Zeta"), new Character('Ζ'));
    entities.put(new String("Eta"), new Character('Η'));
    entities.put(new String("Theta"), new Character('Θ'));
    entities.put(new String("Iota"), new Character('Ι'));
    entities.put(new String("Kappa"), new Character('Κ'));
    entities.put(new String("Lambda"), new Character('Λ'));
    entities.put(new String("Mu"), new Character('Μ'));
    entities.put(new String("Nu"), new Character('Ν'));
    entities.put(new String("Xi"), new Character('Ξ'));
    entities.put(new String("Omicron"), new Character('Ο'));
    entities.put(new String("Pi"), new Character('Π'));
    entities.put(new String("Rho"), new Character('Ρ'));
    entities.put(new String("Sigma"), new Character('Σ'));
    entities.put(new String("Tau"), new Character('Τ'));
    entities.put(new String("Upsilon"), new Character('Υ'));
    entities.put(new String("Phi"), new Character('Φ'));
    entities.put(new String("Chi"), new Character('Χ'));
    entities.put(new String("Psi"), new Character('Ψ'));
    entities.put(new String("Omega"), new Character('Ω'));
    entities.put(new String("alpha"), new Character('α'));
    entities.put(new String("beta"), new Character('β'));
    entities.put(new String("gamma"), new Character('γ'));
    entities.put(new String("delta"), new Character('δ'));
    entities.put(new String("epsilon"), new Character('ε'));
    entities.put(new String("zeta"), new Character('ζ'));
    entities.put(new String("eta"), new Character('η'));
    entities.put(new String("theta"), new Character('θ'));
    entities.put(new String("iota"), new Character('ι'));
    entities.put(new String("kappa"), new Character('κ'));
    entities.put(new String("lambda"), new Character('λ'));
    entities.put(new String("mu"), new Character('μ'));
    entities.put(new String("nu"), new Character('ν'));
    entities.put(new String("xi"), new Character('ξ'));
    entities.put(new String("omicron"), new Character('ο'));
    entities.put(new String("pi"), new Character('π'));
    entities.put(new String("rho"), new Character('ρ'));
    entities.put(new String("sigmaf"), new Character('ς'));
    entities.put(new String("sigma"), new Character('σ'));
    entities.put(new String("tau"), new Character('τ'));
    entities.put(new String("upsilon"), new Character('υ'));
    entities.put(new String("phi"), new Character('φ'));
    entities.put(new String("chi"), new Character('χ'));
    entities.put(new String("psi"), new Character('ψ'));
    entities.put(new String("omega"), new Character('ω'));
    entities.put(new String("thetasym"), new Character('ϑ'));
    entities.put(new String("upsih"), new Character('ϒ'));
    entities.put(new String("piv"), new Character('ϖ'));

    entities.put(new String("bull"), new Character('•'));
    entities.put(new String("hellip"), new Character('…'));
    entities.put(new String("prime"), new Character('′'));
    entities.put(new String("Prime"), new Character('″'));
    entities.put(new String("oline"), new Character('‾'));
    entities.put(new String("frasl"), new Character('⁄'));
    entities.put(new String("weierp"), new Character('℘'));
    entities.put(new String("image"), new Character('ℑ'));
    entities.put(new String("real"), new Character('ℜ'));
    entities.put(new String("trade"), new Character('™'));
    entities.put(new String("alefsym"), new Character('ℵ'));
    entities.put(new String("larr"), new Character('←'));
    entities.put(new String("uarr"), new Character('↑'));
    entities.put(new String("rarr"), new Character('→'));
    entities.put(new String("darr"), new Character('↓'));
    entities.put(new String("harr"), new Character('↔'));
    entities.put(new String("crarr"), new Character('↵'));
    entities.put(new String("lArr"), new Character('⇐'));
    entities.put(new String("uArr"), new Character('⇑'));
    entities.put(new String("rArr"), new Character('⇒'));
    entities.put(new String("dArr"), new Character('⇓'));
    entities.put(new String("hArr"), new Character('⇔'));
    entities.put(new String("forall"), new Character('∀'));
    entities.put(new String("part"), new Character('∂'));
    entities.put(new String("exist"), new Character('∃'));
    entities.put(new String("empty"), new Character('∅'));
    entities.put(new String("nabla"), new Character('∇'));
    entities.put(new String("isin"), new Character('∈'));
    entities.put(new String("notin"), new Character('∉'));
    entities.put(new String("ni"), new Character('∋'));
    entities.put(new String("prod"), new Character('∏'));
    entities.put(new String("sum"), new Character('∑'));
    entities.put(new String("minus"), new Character('−'));
    entities.put(new String("lowast"), new Character('∗'));
    entities.put(new String("radic"), new Character('√'));
    entities.put(new String("prop"), new Character('∝'));
    entities.put(new String("infin"), new Character('∞'));
    entities.put(new String("ang"), new Character('∠'));
    entities.put(new String("and"), new Character('∧'));
    entities.put(new String("or"), new Character('∨'));
    entities.put(new String("cap"), new Character('∩'));
    entities.put(new String("cup"), new Character('∪'));
    entities.put(new String("int"), new Character('∫'));
    entities.put(new String("there4"), new Character('∴'));
    entities.put(new String("sim"), new Character('∼'));
    entities.put(new String("cong"), new Character('≅'));
    entities.put(new String("asymp"), new Character('≈'));
    entities.put(new String("ne"), new Character('≠'));
    entities.put(new String("equiv"), new Character('≡'));
    entities.put(new String("le"), new Character('≤'));
    entities.put(new String("ge"), new Character('≥'));
    entities.put(new String("sub"), new Character('⊂'));
    entities.put(new String("sup"), new Character('⊃'));
    entities.put(new String("nsub"), new Character('⊄'));
    entities.put(new String("sube"), new Character('⊆'));
    entities.put(new String("supe"), new Character('⊇'));
    entities.put(new String("oplus"), new Character('⊕'));
    entities.put(new String("otimes"), new Character('⊗'));
    entities.put(new String("perp"), new Character('⊥'));
    entities.put(new String("sdot"), new Character('⋅'));
    entities.put(new String("lceil"), new Character('⌈'));
    entities.put(new String("rceil"), new Character('⌉'));
    entities.put(new String("lfloor"), new Character('⌊'));
    entities.put(new String("rfloor"), new Character('⌋'));
    entities.put(new String("lang"), new Character('\u2329'));
    entities.put(new String("rang"), new Character('\u232A'));
    entities.put(new String("loz"), new Character('◊'));
    entities.put(new String("spades"), new Character('♠'));
    entities.put(new String("clubs"), new Character('♣'));
    entities.put(new String("hearts"), new Character('♥'));
    entities.put(new String("diams"), new Character('♦'));

    // The second part: putting the rest.
    entities.put(new String("curren"), new Character('¤'));
    entities.put(new String("uml"), new Character('¨'));
    entities.put(new String("ordf"), new Character('ª'));
    entities.put(new String("shy"), new Character('\u00AD'));
    entities.put(new String("macr"), new Character('¯'));
    entities.put(new String("acute"), new Character('´'));
    entities.put(new String("micro"), new Character('µ'));
    entities.put(new String("cedil"), new Character('¸'));
    entities.put(new String("ordm"), new Character('º'));
    entities.put(new String("raquo"), new Character('»'));
    entities.put(new String("Aring"), new Character('Å'));
    entities.put(new String("Iacute"), new Character('Í'));
    entities.put(new String("times"), new Character('×'));
    entities.put(new String("divide"), new Character('÷'));
    entities.put(new String("apos"), new Character('\''));

    // The third part: latin ext fonts, special symbol and
    // punctuations.
    entities.put(new String("OElig"), new Character('Œ'));
    entities.put(new String("oelig"), new Character('œ'));
    entities.put(new String("Scaron"), new Character('Š'));
    entities.put(new String("scaron"), new Character('š'));
    entities.put(new String("Yuml"), new Character('Ÿ'));
    entities.put(new String("circ"), new Character('ˆ'));
    entities.put(new String("tilde"), new Character('˜'));
    entities.put(new String("ensp"), new Character('\u2002'));
    entities.put(new String("emsp"), new Character('\u2003'));
    entities.put(new String("thinsp"), new Character('\u2009'));
    entities.put(new String("zwnj"), new Character('\u200C'));
    entities.put(new String("zwj"), new Character('\u200D'));
    entities.put(new String("lrm"), new Character('\u200E'));
    entities.put(new String("rlm"), new Character('\u200F'));
    entities.put(new String("ndash"), new Character('–'));
    entities.put(new String("mdash"), new Character('—'));
    entities.put(new String("lsquo"), new Character('‘'));
    entities.put(new String("rsquo"), new Character('’'));
    entities.put(new String("sbquo"), new Character('‚'));
    entities.put(new String("ldquo"), new Character('“'));
    entities.put(new String("rdquo"), new Character('”'));
    entities.put(new String("bdquo"), new Character('„'));
    entities.put(new String("dagger"), new Character('†'));
    entities.put(new String("Dagger"), new Character('‡'));
    entities.put(new String("permil"), new Character('‰'));
    entities.put(new String("lsaquo"), new Character('‹'));
    entities.put(new String("rsaquo"), new Character('›'));
    entities.put(new String("euro"), new Character('€'));
  }

  public HtmlTokenizer(Reader input, boolean preformatted) {
    this.input = input;
    state = STATE_TEXT;
    this.preformatted = preformatted;
  }

  public final int getTokenType() {
    return tokenType;
  }

  /**
   * Returns the live buffer, not a copy; each scan call clears it first, so callers must copy what
   * they need before the next token. A TAG holds the text between the angle brackets, e.g. "a
   * href=\"x\"" or "/p"; a COMMENT, CDATA or processing instruction only its body without
   * delimiters; a DOCTYPE the text after "<!DOCTYPE", e.g. " html".
   */
  public final StringBuffer getBuffer() {
    return buffer;
  }

  /**
   * In scanPreserved the first newline that ends a TEXT token is counted only on the next call, so
   * reading this right after that token gives the text's own line.
   */
  public int getLine() {
    return line;
  }

  /**
   * lastChar 0 is not a space and lastCharLine equals the current line, so in collapsed mode a
   * space at the start of the next text token on this line is kept.
   */
  public void resetLastChar() {
    lastChar = 0;
    lastCharLine = line;
  }

  /**
   * Collapsed scan with neither option; inside pre or in preformatted mode the options have no
   * effect.
   */
  public int next() throws IOException {
    return nextToken(false, false);
  }

  /**
   * preserve only matters in scanCollapsed, where a newline or carriage return at the start of a
   * text token becomes one space instead of being dropped.
   */
  public int nextPreserving(boolean preserve) throws IOException {
    return nextToken(preserve, false);
  }

  /**
   * The mode is chosen on every call because a pre tag returned by one call switches the next;
   * convertBr reaches only scanCollapsed, where it keeps spaces one for one while tabs and
   * newlines still collapse.
   */
  public int nextToken(boolean preserve, boolean convertBr) throws IOException {
    if (!preformatted && !inPre) {
      return scanCollapsed(preserve, convertBr);
    } else {
      return scanPreserved();
    }
  }

  /**
   * Read a raw token from an input stream. Whitespace handling collapses
   * sequences of whitespace as per Html standard.
   * 
   * @return the token id
   */
  int scanCollapsed(boolean preserve, boolean convertBr) throws IOException {

    // Each call starts from an empty buffer, so a token never carries text from the previous one.
    buffer.setLength(0);
    // The previous call returned a special element's body; emit its end tag now, before consuming
    // input.
    if (pendingEndTag) {
      pendingEndTag = false;
      buffer.append("/" + specialTag);
      tokenType = TAG;
      return TAG;
    }
    for (;;) {
      int ch;

      if (pushback != 0) {
        ch = pushback;
        if (ch == '\n')
          line--;
        pushback = 0;
      } else {
        ch = input.read();
      }
      // At end of input an unterminated quote still ends the tag as a TAG with what was read; in
      // any other state leftover text, even from an unfinished tag or comment, comes back as TEXT,
      // and after STATE_END later calls give EOF while the reader keeps reporting end of input.
      if (ch < 0) { // EOF
        if (state == STATE_QUOTED) {
          state = STATE_END;
          tokenType = TAG;
          return TAG;
        } else {
          state = STATE_END;
          if (buffer.length() > 0) {
            lastChar = buffer.charAt(buffer.length() - 1);
            lastCharLine = line;
            tokenType = TEXT;
            return TEXT;
          } else {
            tokenType = EOF;
            return EOF;
          }
        }
      }

      // maintain line count
      if (ch == '\n') {
        line++;
      }
      switch (state) {
      // Characters arriving after end of input was seen are discarded.
      case STATE_END: // after end of input
        break;

      case STATE_TEXT: // State_Text

        // Inside a special element each character is checked against the trimmed text so far: a
        // trailing '<' plus the name counts as a nested start tag, and a trailing "</" plus the
        // name with '>' or whitespace next is a candidate end tag, where whitespace is only
        // counted until '>' arrives.
        if (inSpecialElement && buffer.toString().trim().endsWith("<" + specialTag)) {
          specialDepth++;
        }
        if (inSpecialElement && buffer.toString().trim().endsWith("</" + specialTag)) {
          if (ch == '>' || isWhitespace(ch)) {
            if (specialDepth == 0) {
              if (isWhitespace(ch)) {
                closeWhitespace++;
              } else {
                inSpecialElement = false;
                pendingEndTag = true;
                if (buffer.length() > 0) {
                  // Cuts "</", the name and the counted whitespace; the '>' was never appended.
                  // The TEXT can be empty, e.g. for "<script></script>", and pendingEndTag makes
                  // the next call report "/script".
                  buffer.setLength(buffer.length() - (2 + closeWhitespace + specialTag.length()));
                  tokenType = TEXT;
                  return TEXT;
                }
              }
            } else {
              if (!isWhitespace(ch))
                specialDepth--;
            }
          }
        }
        // in skip sections it needed to consume the complete input until
        // the corresponding endtag will
        // arrive. _first_ _then_ it needs to check whether the next char is
        // a <

        if (ch == '<' && !inSpecialElement) {
          // If text is pending it is returned now and the tag is read by the next call.
          state = STATE_TAG_NAME;
          if (buffer.length() > 0) {
            lastChar = buffer.charAt(buffer.length() - 1);
            lastCharLine = line;
            tokenType = TEXT;
            return TEXT;
          }
          continue;
        } else if (isWhitespace(ch) && !inSpecialElement) {
          if (!convertBr || ch != ' ')
            pushback = ch;
          state = STATE_ATTRIBUTE;
          if (buffer.length() > 0) {
            if (ch == '\n' && lastChar == '\r')
              continue;
            else {
              buffer.append(' ');
            }
          } else {
            // Only a space can open a token: it is kept when the previous text did not end in a
            // space and was on this line (or there was none yet), or always under convertBr; a
            // leading tab is dropped, and a leading newline becomes a space only under preserve.
            if (ch == ' ' && ((lastChar != ' ' && (lastCharLine == line || lastCharLine == -1)) || convertBr)) {
              buffer.append(' ');
            } else if (preserve && (ch == '\n' || ch == '\r')) {
              buffer.append(' ');
            }
          }
          continue;
        } else {
          // Everything else, and every character inside a special element including '<' and
          // whitespace, is kept as read.
          buffer.append((char) ch);
          continue;
        }

      case STATE_TAG_NAME: // State_Tag_Name

        // Tag text accumulates without the '<'; in this mode whitespace and a later '<' inside a
        // tag are kept as ordinary characters.
        int len = buffer.length();
        if (ch == '>') {
          state = STATE_TEXT;
          String content = buffer.toString();
          // A special element is recognised only when the tag text is exactly the lowercase name
          // or the name followed by a space, so "script" and "script src=\"a\"" qualify while
          // "scripts", "SCRIPT" or a name followed by a tab do not.
          if ((content.length() == 6 && content.startsWith("script")) || content.startsWith("script ")
              || (content.length() == 6 && content.startsWith("applet")) || content.startsWith("applet ")
              || (content.length() == 6 && content.startsWith("object")) || content.startsWith("object ")
              || (content.length() == 6 && content.startsWith("iframe")) || content.startsWith("iframe ")
              || (content.length() == 3 && content.startsWith("map")) || content.startsWith("map ")) {
            if (content.indexOf(" ") != -1) {
              specialTag = content.substring(0, content.indexOf(" "));
            } else
              specialTag = content.trim();
            inSpecialElement = true;
            specialDepth = 0;
            closeWhitespace = 0;
          }
          // Once inPre is set the next call goes to scanPreserved, which handles the matching
          // /pre; this method never clears the flag.
          if (isPreTag()) {
            inPre = true;
          }
          tokenType = TAG;
          return TAG;
        } else if (ch == '<' && len == 0) {
          // "<<" in text is kept as those two characters and scanning returns to text.
          buffer.append("<<");
          state = STATE_TEXT;
          continue;
        } else if (ch == '?' && len == 0) {
          // The '?' right after '<' is not stored, so the instruction body starts with its target
          // name.
          state = STATE_PI;
          continue;
        } else if (ch == '-' && len == 2 && buffer.charAt(1) == '-' && buffer.charAt(0) == '!') {
          buffer.setLength(0);
          state = STATE_COMMENT;
          continue;
        } else if (ch == '[' && len == 7 && buffer.toString().equals("![CDATA")) {
          buffer.setLength(0);
          state = STATE_CDATA;
          continue;
        } else if (ch == 'E' && len == 7 && buffer.toString().equals("!DOCTYP")) {
          buffer.setLength(0);
          state = STATE_DOCTYPE;
          continue;
        } else if (ch == '\'' || ch == '\"') {
          quoteChar = ch;
          buffer.append((char) ch);
          state = STATE_QUOTED;
          continue;
        } else {

          buffer.append((char) ch);
          continue;
        }

      case STATE_ATTRIBUTE: // State_Attribute

        // Only spaces under convertBr survive here; the first non-whitespace character goes back
        // through pushback to STATE_TEXT.
        if (isWhitespace(ch)) { // whitespace deliberately collapsed
          if (convertBr && ch == ' ')
            buffer.append(' ');
          continue;
        } else {
          pushback = ch;
          state = STATE_TEXT;
          continue;
        }

      case STATE_QUOTED: // State_Quoted

        buffer.append((char) ch);
        if (ch == quoteChar) {
          state = STATE_TAG_NAME;
        }
        continue;

      case STATE_COMMENT: // State_Comment

        // matchCount counts consecutive '-'; a '>' after two or more closes the comment and the
        // last two dashes are cut, so " hi --" becomes " hi ", while "<!--->" does not close
        // because only one '-' follows the opening.
        if (ch == '>' && matchCount >= 2) {
          buffer.setLength(buffer.length() - 2);
          matchCount = 0;
          state = STATE_TEXT;
          tokenType = COMMENT;
          return COMMENT;
        } else if (ch == '-') {
          matchCount++;
        } else {
          matchCount = 0;
        }
        buffer.append((char) ch);
        continue;

      case STATE_CDATA: // State_Cdata

        // Same scheme with ']': "<![CDATA[a]]>" leaves the buffer "a]]" at the '>', which is cut
        // to "a".
        if (ch == '>' && matchCount >= 2) {
          buffer.setLength(buffer.length() - 2);
          matchCount = 0;
          state = STATE_TEXT;
          tokenType = CDATA;
          return CDATA;
        } else if (ch == ']') {
          matchCount++;
        } else {
          matchCount = 0;
        }
        buffer.append((char) ch);
        continue;

      case STATE_DOCTYPE: // State_Doctype

        // '[' and ']' move matchCount up and down, so a '>' inside a bracketed internal subset
        // does not end the doctype.
        if (ch == '>' && matchCount == 0) {
          state = STATE_TEXT;
          tokenType = DOCTYPE;
          return DOCTYPE;
        } else {
          if (ch == '[')
            matchCount++;
          else if (ch == ']')
            matchCount--;
        }
        buffer.append((char) ch);
        continue;

      case STATE_PI: // State_Processing_Instruction

        // matchCount counts '?' characters; a '>' right after one ends the instruction and only
        // the final '?' is cut, so "<?xml v?>" gives "xml v"; a '>' with no '?' before it is kept
        // in the body.
        if (ch == '>' && matchCount > 0) {
          matchCount = 0;
          buffer.setLength(buffer.length() - 1); // ?>
          state = STATE_TEXT;
          tokenType = PROCESSING_INSTRUCTION;
          return PROCESSING_INSTRUCTION;
        } else if (ch == '?') {
          matchCount++;
        } else {
          if (0 < matchCount && ch != '>')
            matchCount = 0;
        }
        buffer.append((char) ch);
        continue;
      }
    }
  }

  /**
   * Spaces and tabs inside pre are kept, tabs as four spaces, each newline inside pre becomes a
   * synthetic "br /" TAG, and outside pre runs of spaces and tabs still collapse to one space
   * while newlines end text tokens.
   */
  public int scanPreserved() throws IOException {
    buffer.setLength(0);
    if (pendingEndTag) {
      pendingEndTag = false;
      buffer.append("/" + specialTag);
      tokenType = TAG;
      return TAG;
    }
    // In pre, "a\nb" gives TEXT "a", then this TAG "br /" with no input read, then TEXT "b".
    if (pendingBreak && inPre) {
      pendingBreak = false;
      buffer.append("br /");
      tokenType = TAG;
      return TAG;
    }
    // Applies the line increment held back when the previous TEXT token ended at a newline.
    if (pendingLineBreak) {
      line++;
      pendingLineBreak = false;
    }
    for (;;) {
      int ch;

      if (pushback != 0) {
        ch = pushback;
        if (ch == '\n')
          line--;
        pushback = 0;
      } else {
        ch = input.read();
      }
      // Unlike scanCollapsed, only text or a whitespace run is returned at end of input; an
      // unfinished tag, comment or other section is dropped and EOF is returned.
      if (ch < 0) { // EOF
        int refState = state;
        state = STATE_END;
        if (buffer.length() > 0 && (refState == STATE_TEXT || refState == STATE_ATTRIBUTE)) {
          lastChar = buffer.charAt(buffer.length() - 1);
          lastCharLine = line;
          if (pendingBreak)
            line++;
          tokenType = TEXT;
          return TEXT;
        } else {
          tokenType = EOF;
          return EOF;
        }
      }

      // maintain line count
      if (ch == '\n') {
        line++;
      }
      switch (state) {
      case STATE_TEXT: // State_Text
        if (inSpecialElement && buffer.toString().trim().endsWith("<" + specialTag)) {
          specialDepth++;
        }
        if (inSpecialElement && buffer.toString().trim().endsWith("</" + specialTag)) {
          if (ch == '>' || isWhitespace(ch)) {
            if (specialDepth == 0) {
              if (isWhitespace(ch)) {
                closeWhitespace++;
              } else {
                inSpecialElement = false;
                pendingEndTag = true;
                if (buffer.length() > 0) {
                  buffer.setLength(buffer.length() - (2 + closeWhitespace + specialTag.length()));
                  tokenType = TEXT;
                  return TEXT;
                }
              }
            } else {
              if (!isWhitespace(ch))
                specialDepth--;
            }
          }
        }
        // in skip sections it needed to consume the complete input until
        // the corresponding endtag will
        // arrive. _first_ _then_ it needs to check whether the next char is
        // a <

        if (ch == '<' && !inSpecialElement) {
          // Returning text here also clears pendingBreak, so a newline held before this text does
          // not turn into a break after it.
          state = STATE_TAG_NAME;
          if (buffer.length() > 0) {
            lastChar = buffer.charAt(buffer.length() - 1);
            lastCharLine = line;
            pendingBreak = false;
            tokenType = TEXT;
            return TEXT;
          } else {
            continue;
          }
        }

        if (isWhitespace(ch)) {
          // A CR or LF stays in STATE_TEXT unless it comes right after a tag with nothing read
          // since and outside pre; that case goes through pushback to STATE_ATTRIBUTE, which
          // records it as a pending break.
          if (ch == 13 || ch == 10) {// ch == \r or \n
            if (!(tokenType == TAG && buffer.length() == 0)
                || ((tokenType == TAG && buffer.length() == 0) && inPre)) {
              pushback = 0;
              state = STATE_TEXT;
            } else {
              pushback = ch;
              state = STATE_ATTRIBUTE;
            }
          } else { // other whitespace
            pushback = ch;
            state = STATE_ATTRIBUTE;
          }

          // A newline ends non-empty text as a TEXT token, the first one lowering line so the
          // token reports its own line; in pre a newline with an empty buffer becomes "br /" at
          // once; outside pre the first newline with nothing buffered is only remembered and a
          // second returns an empty TEXT token.
          if (ch == '\n') {
            if (buffer.length() > 0) {
              lastChar = buffer.charAt(buffer.length() - 1);
              if (!pendingBreak) {
                line--;
                pendingBreak = true;
              }
              lastCharLine = line;
              pendingLineBreak = true;
              tokenType = TEXT;
              return TEXT;
            } else if (buffer.length() == 0 && inPre) {
              pendingBreak = false;
              buffer.append("br /");
              tokenType = TAG;
              return TAG;
            } else if (pendingBreak) {
              pendingLineBreak = true;
              tokenType = TEXT;
              return TEXT;
            } else {
              pendingBreak = true;
              continue;
            }
          } else if (inPre) {
            continue;
          } else if (buffer.length() > 0) {
            if (ch == ' ' || ch == '\t') {
              buffer.append(' ');
              continue;
            } else
              continue;
          } else
          // bufferlength == 0
          if (ch == ' ' && lastChar != ' ' && lastCharLine == line)
            buffer.append(' ');

          continue;

        } else {
          buffer.append((char) ch);
          continue;
        }

      case STATE_TAG_NAME: // State_Tag_Name

        int len = buffer.length();
        // Besides setting inPre, a "/pre" tag clears it here, so the next call goes back to
        // scanCollapsed unless preformatted.
        if (ch == '>') {
          state = STATE_TEXT;
          String content = buffer.toString();
          if ((content.length() == 6 && content.startsWith("script")) || content.startsWith("script ")
              || (content.length() == 6 && content.startsWith("applet")) || content.startsWith("applet ")
              || (content.length() == 6 && content.startsWith("object")) || content.startsWith("object ")
              || (content.length() == 6 && content.startsWith("iframe")) || content.startsWith("iframe ")
              || (content.length() == 3 && content.startsWith("map")) || content.startsWith("map ")) {
            if (content.indexOf(" ") != -1) {
              specialTag = content.substring(0, content.indexOf(" "));
            } else
              specialTag = content.trim();
            inSpecialElement = true;
            specialDepth = 0;
            closeWhitespace = 0;
          }
          if (isPreTag()) {
            inPre = true;
          } else if (isPreEndTag()) {
            inPre = false;
          }
          tokenType = TAG;
          return TAG;
        } else if (ch == '<') {
          state = STATE_TAG_NAME;
          buffer.insert(0, '<');
          pendingBreak = false;
          tokenType = TEXT;
          return TEXT;
        } else if (ch == '?' && len == 0) {
          state = STATE_PI;
          continue;
        } else if (ch == '-' && len == 2 && buffer.charAt(1) == '-' && buffer.charAt(0) == '!') {
          buffer.setLength(0);
          state = STATE_COMMENT;
          continue;
        } else if (ch == '[' && len == 7 && buffer.toString().equals("![CDATA")) {
          buffer.setLength(0);
          state = STATE_CDATA;
          continue;
        } else if (ch == 'E' && len == 7 && buffer.toString().equals("!DOCTYP")) {
          buffer.setLength(0);
          state = STATE_DOCTYPE;
          continue;
        } else if (ch == '\'' || ch == '\"') {
          quoteChar = ch;
          buffer.append((char) ch);
          state = STATE_QUOTED;
          continue;
        } else {

          buffer.append((char) ch);
          continue;
        }

      case STATE_ATTRIBUTE: // State_Attribute
        // In pre each space, including the first of a run pushed back from STATE_TEXT, is written
        // out and each tab becomes four spaces.
        if ((ch == ' ' || ch == '\t') && inPre) {
          if (ch == ' ')
            buffer.append(' ');
          else if (ch == '\t')
            buffer.append("    ");
        }

        // non-whitespace, or a line feed that cannot be deferred, goes
        // back to text state
        if (!isWhitespace(ch) || (ch == '\n' && tokenType != TAG) || (ch == '\n' && buffer.length() > 0)) {
          pushback = ch;
          state = STATE_TEXT;
          continue;
        }
        // a '\n' right after a Tag is saved for later as a pending break
        else if (ch == '\n' && tokenType == TAG) {
          pendingBreak = true;
          // Setting tokenType to TEXT means only the first newline after a tag is deferred here;
          // later ones take the STATE_TEXT newline path.
          tokenType = TEXT;
          continue;
        } else {
          continue;
        }

      case STATE_QUOTED: // State_Quoted
        // In this mode a '>' inside quotes still ends the tag: it is pushed back so STATE_TAG_NAME
        // returns the TAG, with the value holding only what was read.
        if (ch == '>') {
          pushback = ch;
          if (isPreTag())
            inPre = true;
          else if (isPreEndTag())
            inPre = false;
          state = STATE_TAG_NAME;
          continue;
        }
        buffer.append((char) ch);
        if (ch == quoteChar) {
          state = STATE_TAG_NAME;
        }
        continue;

      case STATE_COMMENT: // State_Comment

        if (ch == '>' && matchCount >= 2) {
          buffer.setLength(buffer.length() - 2);
          matchCount = 0;
          state = STATE_TEXT;
          tokenType = COMMENT;
          return COMMENT;
        } else if (ch == '-') {
          matchCount++;
        } else {
          matchCount = 0;
        }
        buffer.append((char) ch);
        continue;

      case STATE_CDATA: // State_Cdata

        if (ch == '>' && matchCount >= 2) {
          buffer.setLength(buffer.length() - 2);
          matchCount = 0;
          state = STATE_TEXT;
          tokenType = CDATA;
          return CDATA;
        } else if (ch == ']') {
          matchCount++;
        } else {
          matchCount = 0;
        }
        buffer.append((char) ch);
        continue;

      case STATE_DOCTYPE: // State_Doctype

        if (ch == '>' && matchCount == 0) {
          state = STATE_TEXT;
          tokenType = DOCTYPE;
          return DOCTYPE;
        } else {
          if (ch == '[')
            matchCount++;
          else if (ch == ']')
            matchCount--;
        }
        buffer.append((char) ch);
        continue;

      case STATE_PI: // State_Processing_Instruction

        if (ch == '>' && matchCount > 0) {
          matchCount = 0;
          buffer.setLength(buffer.length() - 1); // ?>
          state = STATE_TEXT;
          tokenType = PROCESSING_INSTRUCTION;
          return PROCESSING_INSTRUCTION;
        } else if (ch == '?') {
          matchCount++;
        } else {
          if (0 < matchCount && ch != '>')
            matchCount = 0;
        }
        buffer.append((char) ch);
        continue;
      }
    }
  }

  /**
   * parse tag content into identifier and attributes.
   */
  public static void parseInto(StringBuffer buffer, Model model) throws ParseException {
    // Strict form: an attribute without a quoted value, or a bare name other than a final "/" or
    // "?", raises ParseException.
    parseIntoLenient(buffer, model, false);
  }

  /**
   * Resets the model, takes the first whitespace-free run as the name and hands the rest to
   * parseAttributes, so "a  href='x'" gives name "a" and attribute href with value x; an empty or
   * all-whitespace buffer gives the name "" and no attributes.
   */
  public static void parseIntoLenient(StringBuffer buffer, Model model, boolean lenient) throws ParseException {
    model.reset();

    String tag = buffer.toString();

    int len = tag.length();
    int i = 0;

    while (i < len && isWhitespace(tag.charAt(i))) {
      i++;
    }

    if (i == len) {
      model.setName("");
      return;
    }

    int start = i;
    while (i < len && !isWhitespace(tag.charAt(i))) {
      i++;
    }

    model.setName(tag.substring(start, i));

    // A name ending in '?' or '/' may not be followed by whitespace, so "br/ x" is rejected while
    // "br /" parses with name "br".
    if (i < len && isWhitespace(tag.charAt(i))) {
      if (tag.charAt(i - 1) == '?' || tag.charAt(i - 1) == '/') {
        throw new ParseException("White space at wrong location : <" + tag + ">");
      }
    }

    while (i < len && isWhitespace(tag.charAt(i))) {
      i++;
    }

    if (i == len) {
      return;
    }

    parseAttributes(model, tag, i, lenient);
  }

  /**
   * Replace any entity or character codes in string with equivalent
   * characters.
   */
  public static String unescape(String in) {

    // null gives "", and text with no '&' is returned as the same object.
    if (in == null)
      return "";

    // nothing to decode without an ampersand
    if (in.indexOf('&') == -1)
      return in;

    StringBuffer b = new StringBuffer(in);
    decodeEntities(b);
    return b.toString();
  }

  /**
   * Decode entities in given string buffer in place.
   */
  static void decodeEntities(StringBuffer b) {
    // Compacts in place with a read index pos and a write index j that never passes it; characters
    // of each reference are copied forward while its name is read, so an unresolved reference
    // stays as written.
    int len = b.length();
    int j = 0;
    int pos = 0;
    int omit = 0;
    while (pos < len) {
      char c = b.charAt(pos);

      if (c == '&') {
        omit = 0;
        int start = j;
        // Holds the reference name without the '&', with any '#' kept.
        String ent = "";
        int k = pos + 1;
        while (k < len) {
          // Writes the previous character, first the '&' and then each name character, one step
          // behind the read.
          b.setCharAt(j++, c);
          c = b.charAt(k);

          // A reference ends at ';', '<', whitespace or any non-alphanumeric char except '#'.
          // Keeping '#' lets "&#65;" and "&#x41;" (both 'A') reach lookupEntity.
          if (c == ';' || c == '<' || (isDelimiter(c) && c != '#') || isWhitespace(c)) {

            if (c == ';') {
              Character cValue = lookupEntity(ent);
              if (cValue != null) {
                // Only a known reference ended by ';' rewinds j to the '&'. The decoded char is
                // then written over it at the shared write below. For example, "a&amp;b" becomes
                // "a&b", and "&amp b" stays as it is.
                j = start; // reset the buffer pointer.
                c = cValue.charValue();
              }
            }
            // pos now points at the terminator; the shared write below copies it out, or writes
            // the decoded character in its place and pos++ then skips the ';'.
            pos = k;
            break;

          } else {
            ent += c;
            k++;
          }
        }

        // Input ending inside a name, e.g. "x&amp", stops on its last character, which is then
        // copied, so nothing is decoded.
        if (k == len)
          pos = k - 1;
      }

      if (omit == 0)
        b.setCharAt(j++, c);

      pos++;
    }

    // Drops the tail freed by decoding: "a&lt;b" (6 chars) ends with j = 3 and becomes "a<b".
    b.setLength(j);
  }

  /**
   * Negative values such as EOF and any char above 255 count as non-whitespace.
   */
  private static boolean isWhitespace(int ch) {
    if (ch >= 0 && ch < TABLE_SIZE) {
      return (charFlags[ch] & FLAG_WHITESPACE) != 0;
    } else {
      return false;
    }
  }

  /**
   * Uses Unicode letter and digit tests, so accented letters continue a reference name instead of
   * ending it.
   */
  private static boolean isDelimiter(char ch) {
    return !Character.isLetterOrDigit(ch);
  }

  /**
   * "#x"/"#X" plus hex digits and "#" plus decimal digits go through decodeNumericChar, so "#x3C"
   * and "#60" both give '<'; other names are looked up in the case-sensitive table. An empty name,
   * a bare "#" or "#x", non-digit decimal text, unparsable hex or an unknown name returns null,
   * leaving the reference undecoded.
   */
  private static Character lookupEntity(String ent) {
    int i, c;
    int len = ent.length();

    if (0 == len)
      return null;

    Character rchar = null;

    // a char entity either begins with #x followed by hex-digits
    // or begins with # and digits or begins with a letter
    if (ent.startsWith("#x") || ent.startsWith("#X")) {
      if (len <= 2)
        return null;
      try {
        i = Integer.parseInt(ent.substring(2), 16);
        rchar = decodeNumericChar(i);
      } catch (Exception e) {
        return null;
      }
    } else if ((ent.charAt(0)) == '#') {
      if (len <= 1)
        return null;
      // Accumulates decimal digits, so "#0065" gives 65.
      i = 0;
      for (c = 1; c < len; c++) {
        if (!Character.isDigit(ent.charAt(c)))
          return null;
        i = i * 10 + Character.digit(ent.charAt(c), 10);
      }
      rchar = decodeNumericChar(i);
    } else {
      rchar = (Character) entities.get(ent);
    }

    return rchar;
  }

  /**
   * Walks the tag text from index i, reading each name up to whitespace or '=' and then an
   * optional quoted value, and adds pairs to the model in order; values keep their text between
   * the quotes with no entity decoding, and an unquoted value such as "a href=x" is rejected in
   * both modes.
   */
  private static void parseAttributes(Model model, String tag, int i, boolean lenient) throws ParseException {
    int len = tag.length();
    int attributeCount = 0;

    while (i < len) {

      while (i < len && isWhitespace(tag.charAt(i))) {
        i++;
      }
      // only trailing whitespace was left
      if (i == len)
        continue;

      int nameStart = i;

      while (i < len && !isWhitespace(tag.charAt(i)) && tag.charAt(i) != '=') {
        i++;
      }
      // An empty name not at the end means the text starts with '=', e.g. "p =\"x\"" arriving here
      // as "=\"x\"".
      if (i < len && nameStart >= i)
        throw new ParseException("A name was started with an invalid character.");

      String attributeName = tag.substring(nameStart, i);
      // A lone "?" or "/" may not be followed by whitespace; for other names whitespace before '='
      // is skipped, so "name = 'x'" is accepted.
      if (i < len && isWhitespace(tag.charAt(i))) {
        if (attributeName.equals("?") || attributeName.equals("/")) {
          throw new ParseException("Whitespace at wrong location : <" + tag + ">");
        }
        while (i < len && isWhitespace(tag.charAt(i))) {
          i++;
        }
      }

      String value = null;
      if (i == len || tag.charAt(i) != '=') {
        // no equals, no value
      } else { // equals, value

        i++;
        // '=' at the end: strict mode throws, lenient mode drops the attribute and the loop ends.
        if (i == len) {
          if (!lenient)
            throw new ParseException("attribute without value " + attributeName);
          continue;
        } else if (tag.charAt(i) == ' ') {
          while (i < len && isWhitespace(tag.charAt(i))) {
            i++;
          }
          if (i == len) {
            if (!lenient)
              throw new ParseException("attribute without value " + attributeName);
            continue;
          }
        }

        int valueStart;
        int valueEnd;

        if (tag.charAt(i) == DOUBLE_QUOTE) {
          valueStart = ++i;
          while (i < len && tag.charAt(i) != DOUBLE_QUOTE) {
            i++;
          }
          if (i == len)
            throw new ParseException("bad tag attribute value");
          valueEnd = i++;
        } else if (tag.charAt(i) == SINGLE_QUOTE) {
          valueStart = ++i;
          while (i < len && tag.charAt(i) != SINGLE_QUOTE) {
            i++;
          }
          if (i == len)
            throw new ParseException("bad tag attribute value");
          valueEnd = i++;
        } else {
          throw new ParseException("bad tag attribute value");
        }

        value = tag.substring(valueStart, valueEnd);
        model.addAttribute(attributeName, value);

        // After a value the next character must be whitespace, '?' or '/', so "a x='1'y='2'" is
        // rejected while "br x='1'/" passes.
        if (i < len) {
          if (!isWhitespace(tag.charAt(i)) && tag.charAt(i) != '?' && tag.charAt(i) != '/') {
            throw new ParseException("Required white space was missing.");
          }
        }

        continue;
      }

      // attribute without an equal sign, e.g. a trailing slash
      if ((i != len || (!attributeName.equals("?") && !attributeName.equals("/"))) && !lenient) {
        throw new ParseException("tag attribute without equal sign");
      }

      if (attributeName.equals("?") && i == len) {
        continue;
      }

      if (lenient)
        continue;
      model.addAttribute(attributeName, value);
    }
  }

  /**
   * Checks the current buffer, not a parameter, for "pre" alone or followed by a space; lowercase
   * only.
   */
  boolean isPreTag() {
    String content = buffer.toString().trim();
    if ((content.startsWith("pre") && content.length() == 3) || content.startsWith("pre ")) {
      return true;
    } else
      return false;
  }

  /**
   * Same test for "/pre" alone or followed by a space.
   */
  boolean isPreEndTag() {
    String content = buffer.toString().trim();
    if ((content.startsWith("/pre") && content.length() == 4) || content.startsWith("/pre ")) {
      return true;
    } else
      return false;
  }

  /**
   * Values below 128 and from 160 up are cast to char directly; 128 to 159 go through the table
   * below, e.g. 147 (0x93) gives U+201C, and slots with no mapping give '?'.
   */
  public static Character decodeNumericChar(int i) {
    char result;

    if (i < 0x20 || i == 0x7f) {
      return new Character((char) i);
    } else if (i < 128) {
      return new Character((char) i);
    } else // code points 128..159 are mapped like windows-1252
    if (i < 160) {
      switch (i) {
      case 0x80:
        result = '\u20AC';
        break; // EURO SIGN
      case 0x81:
        result = '?';
        break; // UNDEFINED
      case 0x82:
        result = '\u201A';
        break; // SINGLE LOW-9 QUOTATION MARK
      case 0x83:
        result = '\u0192';
        break; // LATIN SMALL LETTER F WITH HOOK
      case 0x84:
        result = '\u201E';
        break; // DOUBLE LOW-9 QUOTATION MARK
      case 0x85:
        result = '\u2026';
        break; // HORIZONTAL ELLIPSIS
      case 0x86:
        result = '\u2020';
        break; // DAGGER
      case 0x87:
        result = '\u2021';
        break; // DOUBLE DAGGER
      case 0x88:
        result = '\u02C6';
        break; // MODIFIER LETTER CIRCUMFLEX ACCENT
      case 0x89:
        result = '\u2030';
        break; // PER MILLE SIGN
      case 0x8A:
        result = '\u0160';
        break; // LATIN CAPITAL LETTER S WITH CARON
      case 0x8B:
        result = '\u2039';
        break; // SINGLE LEFT-POINTING ANGLE QUOTATION
      // MARK
      case 0x8C:
        result = '\u0152';
        break; // LATIN CAPITAL LIGATURE OE
      case 0x8D:
        result = '?';
        break; // UNDEFINED
      case 0x8E:
        result = '\u017D';
        break; // LATIN CAPITAL LETTER Z WITH CARON
      case 0x8F:
        result = '?';
        break; // UNDEFINED
      case 0x90:
        result = '?';
        break; // UNDEFINED
      case 0x91:
        result = '\u2018';
        break; // LEFT SINGLE QUOTATION MARK
      case 0x92:
        result = '\u2019';
        break; // RIGHT SINGLE QUOTATION MARK
      case 0x93:
        result = '\u201C';
        break; // LEFT DOUBLE QUOTATION MARK
      case 0x94:
        result = '\u201D';
        break; // RIGHT DOUBLE QUOTATION MARK
      case 0x95:
        result = '\u2022';
        break; // BULLET
      case 0x96:
        result = '\u2013';
        break; // EN DASH
      case 0x97:
        result = '\u2014';
        break; // EM DASH
      case 0x98:
        result = '\u02DC';
        break; // SMALL TILDE
      case 0x99:
        result = '\u2122';
        break; // TRADE MARK SIGN
      case 0x9A:
        result = '\u0161';
        break; // LATIN SMALL LETTER S WITH CARON
      case 0x9B:
        result = '\u203A';
        break; // SINGLE RIGHT-POINTING ANGLE QUOTATION
      // MARK
      case 0x9C:
        result = '\u0153';
        break; // LATIN SMALL LIGATURE OE
      case 0x9D:
        result = '?';
        break; // UNDEFINED
      case 0x9E:
        result = '\u017E';
        break; // LATIN SMALL LETTER Z WITH CARON
      case 0x9F:
        result = '\u0178';
        break; // LATIN CAPITAL LETTER Y WITH DIAERESIS
      default:
        return new Character((char) i);
      }
    } else { // assume it is a non-control-character Unicode
      return new Character((char) i);
    }
    return new Character(result);
  }

}
