/*
 * Splits HTML read from a Reader into a pull-style stream of tokens. Each nextToken call fills one
 * reusable buffer with the text of a text run, a tag (without angle brackets), a comment, a CDATA
 * section, a DOCTYPE or a processing instruction, and returns a negative type code. Two
 * character-level state machines do the work: scanNormal collapses white space runs, while
 * scanPreserved is used when preserveWhitespace is set or a pre tag has been seen, and it reports
 * line ends in pre as synthetic "br /" tags. Once a target element such as script or style, or a
 * name chosen by the filter or name list, is opened, its whole body comes back as one text token
 * followed by a synthesized "/name" end tag, with nestDepth tracking nested copies. Static helpers
 * split a tag's text into name and attributes, decode entity and numeric character references, and
 * extract one element's content from a string.
 */
package com.dallator.eop.editor.html;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.errors.EditorException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Callers optionally call markTokenStart, then nextToken or next, then read getTokenType and
 * getTokenText. All scanning progress lives in instance fields between calls, so one instance
 * follows one input stream.
 */
public class HtmlTokenizer {
	/**
	 * Set when scanPreserved returns a text token ended by a newline. The next scanPreserved call
	 * adds one line back to lineNumber before reading further.
	 */
	private boolean deferredLineIncrement = false;
	/**
	 * In preserved mode this records that a newline was seen. While inPre is set, the next
	 * scanPreserved call returns it as a "br /" tag before reading more input.
	 */
	private boolean pendingBreak = false;
	/**
	 * Set when a pre start tag is returned, and cleared by a pre end tag; only scanPreserved
	 * clears it. While true, nextToken routes every call to scanPreserved.
	 */
	private boolean inPre = false;
	// target element information
	private boolean inTarget = false;
	/**
	 * When true, the next nextToken call reads no input, returns the synthetic end tag "/" plus
	 * elementName, and forgets elementName.
	 */
	private boolean pendingEndTag = false;
	// single-tag elements opened as a target element: self-closing replacement
	// state (see scanNormal STATE_TAG)
	private boolean targetSelfClosing = false;
	/**
	 * Name of the current target element. It is non-null from setTargetElement until the synthetic
	 * end tag is returned, and nextToken looks for new targets only while it is null.
	 */
	private String elementName;
	/**
	 * Count of nested start tags with the target name seen inside its body; the closing tag ends
	 * the target only when this is zero.
	 */
	private int nestDepth;
	/**
	 * White space characters seen between "</name" and ">" of the closing tag, so the truncation
	 * removes exactly that closing text from the returned body.
	 */
	private int endTagSpaces;
	/**
	 * Optional settings; a start tag whose name has a non-null getAction becomes a target element.
	 */
	private EditorSettings nameFilter;
	/**
	 * Optional names that become target elements. When non-null, the scanners do not apply the
	 * built-in list (script, style and so on).
	 */
	private Collection targetNames;
	/**
	 * Reused by nextToken to parse tag names; the constructor makes sure it is never null.
	 */
	private MarkupTag tagHandler;
	/**
	 * Token codes are negative; nextToken returns one and getTokenType repeats it.
	 */
	public final static int TOKEN_EOF = -1;
	public final static int TOKEN_TEXT = -2;
	public final static int TOKEN_TAG = -3;
	public final static int TOKEN_COMMENT = -4;
	public final static int TOKEN_CDATA = -5;
	public final static int TOKEN_DOCTYPE = -6;
	public final static int TOKEN_PI = -7;
	/** Filter text slices to strip duplicate white space. */
	private boolean stripWhitespace = false;
	/**
	 * When set, getTokenType and getTokenText report the delegate's values and markTokenStart does
	 * nothing, but nextToken still scans input into this tokenizer's own fields.
	 */
	private HtmlParser.Token delegate = null;
	/**
	 * Type of the last token. It stays set across calls, and scanPreserved reads it to know
	 * whether the previous token was a tag.
	 */
	private int tokenType;
	private final static int STATE_DONE = -1;
	private final static int STATE_COMMENT = -2;
	private final static int STATE_DATA = -3;
	private final static int STATE_TAG = -4;
	private final static int STATE_SPACE = -5;
	private final static int STATE_QUOTED = -6;
	private final static int STATE_CDATA = -7;
	private final static int STATE_DOCTYPE = -8;
	private final static int STATE_PI = -9;
	/**
	 * Current scanner state. It becomes STATE_DONE at end of input; no case in either switch
	 * handles that state, so later calls only reach the end-of-input check.
	 */
	private int state = STATE_DATA;
	private Reader reader;
	private final static char SINGLE_QUOTE = '\'';
	private final static char DOUBLE_QUOTE = '\"';
	/**
	 * Quote character that opened the current attribute value; the state returns to STATE_TAG when
	 * it appears again.
	 */
	private int quoteChar;
	private static final int CHAR_FLAGS_LENGTH = 256;
	/**
	 * Per-character flags for codes below 256; isWhitespace tests WHITESPACE_FLAG here.
	 */
	private static final byte[] charFlags = new byte[CHAR_FLAGS_LENGTH];
	private static final byte WHITESPACE_FLAG = 1;
	/**
	 * Fixed at construction; when true, every scan goes through scanPreserved.
	 */
	private boolean preserveWhitespace = false;
	/**
	 * Case-sensitive map from an entity name to the single Character it stands for, filled once in
	 * the static initializer and read by lookupEntity.
	 */
	static private final Hashtable entityMap = new Hashtable();
	private static final String EMPTY = "";
	/**
	 * Shared result buffer, cleared at the start of each nextToken call; callers that keep its
	 * contents must copy them first.
	 */
	private StringBuffer tokenText = new StringBuffer();
	/**
	 * One-character pushback where 0 means empty, so a NUL character cannot be pushed back.
	 */
	private int pushedChar = 0;
	private int lineNumber = 1;
	/**
	 * Scratch count shared by four states: trailing '?' in PI, bracket depth in DOCTYPE, trailing
	 * ']' in CDATA and trailing '-' in comments. PI, CDATA and comment reset it when their token
	 * ends, and DOCTYPE ends only when it is back at 0.
	 */
	private int counter = 0;
	/**
	 * Last character of the previous text token, or 0 after markTokenStart; it is used to avoid
	 * starting the next token with a second space.
	 */
	private int lastChar;
	/**
	 * Line on which the previous token ended, or -1 before the first token. A leading space is
	 * kept only when the next token starts on that same line.
	 */
	private int lastTokenLine = -1;
	static {
		for(int i = 0, ims = charFlags.length; i < ims; i++) {
			charFlags[i] = 0;
		}
		// White space means space, CR, LF, tab and every code from 0x0E to 0x1F; 0x0B and 0x0C
		// stay unflagged.
		charFlags[0x20] = WHITESPACE_FLAG;
		charFlags[0x0D] = WHITESPACE_FLAG;
		charFlags[0x0A] = WHITESPACE_FLAG;
		charFlags[0x09] = WHITESPACE_FLAG;
		for(int i = 0x0E; i <= 0x1F; i++) {
			charFlags[i] = WHITESPACE_FLAG;
		}
		// Each entity name maps to exactly one char. References missing from the map pass through
		// unescaping unchanged.
		entityMap.put(new String("Aacute"), new Character('\u00C1'));
		entityMap.put(new String("aacute"), new Character('\u00E1'));
		entityMap.put(new String("Acirc"), new Character('\u00C2'));
		entityMap.put(new String("acirc"), new Character('\u00E2'));
		entityMap.put(new String("AElig"), new Character('\u00C6'));
		entityMap.put(new String("aelig"), new Character('\u00E6'));
		entityMap.put(new String("Agrave"), new Character('\u00C0'));
		entityMap.put(new String("agrave"), new Character('\u00E0'));
		entityMap.put(new String("amp"), new Character('\u0026'));
		entityMap.put(new String("aring"), new Character('\u00E5'));
		entityMap.put(new String("Atilde"), new Character('\u00C3'));
		entityMap.put(new String("atilde"), new Character('\u00E3'));
		entityMap.put(new String("Auml"), new Character('\u00C4'));
		entityMap.put(new String("auml"), new Character('\u00E4'));
		entityMap.put(new String("brvbar"), new Character('\u00A6'));
		entityMap.put(new String("Ccedil"), new Character('\u00C7'));
		entityMap.put(new String("ccedil"), new Character('\u00E7'));
		entityMap.put(new String("cent"), new Character('\u00A2'));
		entityMap.put(new String("copy"), new Character('\u00A9'));
		entityMap.put(new String("deg"), new Character('\u00B0'));
		entityMap.put(new String("Eacute"), new Character('\u00C9'));
		entityMap.put(new String("eacute"), new Character('\u00E9'));
		entityMap.put(new String("Ecirc"), new Character('\u00CA'));
		entityMap.put(new String("ecirc"), new Character('\u00EA'));
		entityMap.put(new String("Egrave"), new Character('\u00C8'));
		entityMap.put(new String("egrave"), new Character('\u00E8'));
		entityMap.put(new String("ETH"), new Character('\u00D0'));
		entityMap.put(new String("eth"), new Character('\u00F0'));
		entityMap.put(new String("Euml"), new Character('\u00CB'));
		entityMap.put(new String("euml"), new Character('\u00EB'));
		entityMap.put(new String("frac12"), new Character('\u00BD'));
		entityMap.put(new String("frac14"), new Character('\u00BC'));
		entityMap.put(new String("frac34"), new Character('\u00BE'));
		entityMap.put(new String("gt"), new Character('\u003E'));
		entityMap.put(new String("iacute"), new Character('\u00ED'));
		entityMap.put(new String("Icirc"), new Character('\u00CE'));
		entityMap.put(new String("icirc"), new Character('\u00EE'));
		entityMap.put(new String("iexcl"), new Character('\u00A1'));
		entityMap.put(new String("Igrave"), new Character('\u00CC'));
		entityMap.put(new String("igrave"), new Character('\u00EC'));
		entityMap.put(new String("iquest"), new Character('\u00BF'));
		entityMap.put(new String("Iuml"), new Character('\u00CF'));
		entityMap.put(new String("iuml"), new Character('\u00EF'));
		entityMap.put(new String("laquo"), new Character('\u00AB'));
		entityMap.put(new String("lt"), new Character('\u003C'));
		entityMap.put(new String("middot"), new Character('\u00B7'));
		entityMap.put(new String("nbsp"), new Character('\u00A0'));
		entityMap.put(new String("not"), new Character('\u00AC'));
		entityMap.put(new String("Ntilde"), new Character('\u00D1'));
		entityMap.put(new String("ntilde"), new Character('\u00F1'));
		entityMap.put(new String("Oacute"), new Character('\u00D3'));
		entityMap.put(new String("oacute"), new Character('\u00F3'));
		entityMap.put(new String("Ocirc"), new Character('\u00D4'));
		entityMap.put(new String("ocirc"), new Character('\u00F4'));
		entityMap.put(new String("Ograve"), new Character('\u00D2'));
		entityMap.put(new String("ograve"), new Character('\u00F2'));
		entityMap.put(new String("Oslash"), new Character('\u00D8'));
		entityMap.put(new String("oslash"), new Character('\u00F8'));
		entityMap.put(new String("Otilde"), new Character('\u00D5'));
		entityMap.put(new String("otilde"), new Character('\u00F5'));
		entityMap.put(new String("Ouml"), new Character('\u00D6'));
		entityMap.put(new String("ouml"), new Character('\u00F6'));
		entityMap.put(new String("para"), new Character('\u00B6'));
		entityMap.put(new String("plusmn"), new Character('\u00B1'));
		entityMap.put(new String("pound"), new Character('\u00A3'));
		entityMap.put(new String("quot"), new Character('\"'));
		entityMap.put(new String("reg"), new Character('\u00AE'));
		entityMap.put(new String("sect"), new Character('\u00A7'));
		entityMap.put(new String("sup1"), new Character('\u00B9'));
		entityMap.put(new String("sup2"), new Character('\u00B2'));
		entityMap.put(new String("sup3"), new Character('\u00B3'));
		entityMap.put(new String("szlig"), new Character('\u00DF'));
		entityMap.put(new String("THORN"), new Character('\u00DE'));
		entityMap.put(new String("thorn"), new Character('\u00FE'));
		entityMap.put(new String("Uacute"), new Character('\u00DA'));
		entityMap.put(new String("uacute"), new Character('\u00FA'));
		entityMap.put(new String("Ucirc"), new Character('\u00DB'));
		entityMap.put(new String("ucirc"), new Character('\u00FB'));
		entityMap.put(new String("Ugrave"), new Character('\u00D9'));
		entityMap.put(new String("ugrave"), new Character('\u00F9'));
		entityMap.put(new String("Uuml"), new Character('\u00DC'));
		entityMap.put(new String("uuml"), new Character('\u00FC'));
		entityMap.put(new String("Yacute"), new Character('\u00DD'));
		entityMap.put(new String("yacute"), new Character('\u00FD'));
		entityMap.put(new String("yen"), new Character('\u00A5'));
		entityMap.put(new String("yuml"), new Character('\u00FF'));
		entityMap.put(new String("Alpha"), new Character('\u0391'));
		entityMap.put(new String("Beta"), new Character('\u0392'));
		entityMap.put(new String("Gamma"), new Character('\u0393'));
		entityMap.put(new String("Delta"), new Character('\u0394'));
		entityMap.put(new String("Epsilon"), new Character('\u0395'));
		entityMap.put(new String("Zeta"), new Character('\u0396'));
		entityMap.put(new String("Eta"), new Character('\u0397'));
		entityMap.put(new String("Theta"), new Character('\u0398'));
		entityMap.put(new String("Iota"), new Character('\u0399'));
		entityMap.put(new String("Kappa"), new Character('\u039A'));
		entityMap.put(new String("Lambda"), new Character('\u039B'));
		entityMap.put(new String("Mu"), new Character('\u039C'));
		entityMap.put(new String("Nu"), new Character('\u039D'));
		entityMap.put(new String("Xi"), new Character('\u039E'));
		entityMap.put(new String("Omicron"), new Character('\u039F'));
		entityMap.put(new String("Pi"), new Character('\u03A0'));
		entityMap.put(new String("Rho"), new Character('\u03A1'));
		entityMap.put(new String("Sigma"), new Character('\u03A3'));
		entityMap.put(new String("Tau"), new Character('\u03A4'));
		entityMap.put(new String("Upsilon"), new Character('\u03A5'));
		entityMap.put(new String("Phi"), new Character('\u03A6'));
		entityMap.put(new String("Chi"), new Character('\u03A7'));
		entityMap.put(new String("Psi"), new Character('\u03A8'));
		entityMap.put(new String("Omega"), new Character('\u03A9'));
		entityMap.put(new String("alpha"), new Character('\u03B1'));
		entityMap.put(new String("beta"), new Character('\u03B2'));
		entityMap.put(new String("gamma"), new Character('\u03B3'));
		entityMap.put(new String("delta"), new Character('\u03B4'));
		entityMap.put(new String("epsilon"), new Character('\u03B5'));
		entityMap.put(new String("zeta"), new Character('\u03B6'));
		entityMap.put(new String("eta"), new Character('\u03B7'));
		entityMap.put(new String("theta"), new Character('\u03B8'));
		entityMap.put(new String("iota"), new Character('\u03B9'));
		entityMap.put(new String("kappa"), new Character('\u03BA'));
		entityMap.put(new String("lambda"), new Character('\u03BB'));
		entityMap.put(new String("mu"), new Character('\u03BC'));
		entityMap.put(new String("nu"), new Character('\u03BD'));
		entityMap.put(new String("xi"), new Character('\u03BE'));
		entityMap.put(new String("omicron"), new Character('\u03BF'));
		entityMap.put(new String("pi"), new Character('\u03C0'));
		entityMap.put(new String("rho"), new Character('\u03C1'));
		entityMap.put(new String("sigmaf"), new Character('\u03C2'));
		entityMap.put(new String("sigma"), new Character('\u03C3'));
		entityMap.put(new String("tau"), new Character('\u03C4'));
		entityMap.put(new String("upsilon"), new Character('\u03C5'));
		entityMap.put(new String("phi"), new Character('\u03C6'));
		entityMap.put(new String("chi"), new Character('\u03C7'));
		entityMap.put(new String("psi"), new Character('\u03C8'));
		entityMap.put(new String("omega"), new Character('\u03C9'));
		entityMap.put(new String("thetasym"), new Character('\u03D1'));
		entityMap.put(new String("upsih"), new Character('\u03D2'));
		entityMap.put(new String("piv"), new Character('\u03D6'));
		entityMap.put(new String("bull"), new Character('\u2022'));
		entityMap.put(new String("hellip"), new Character('\u2026'));
		entityMap.put(new String("prime"), new Character('\u2032'));
		entityMap.put(new String("Prime"), new Character('\u2033'));
		entityMap.put(new String("oline"), new Character('\u203E'));
		entityMap.put(new String("frasl"), new Character('\u2044'));
		entityMap.put(new String("weierp"), new Character('\u2118'));
		entityMap.put(new String("image"), new Character('\u2111'));
		entityMap.put(new String("real"), new Character('\u211C'));
		entityMap.put(new String("trade"), new Character('\u2122'));
		entityMap.put(new String("alefsym"), new Character('\u2135'));
		entityMap.put(new String("larr"), new Character('\u2190'));
		entityMap.put(new String("uarr"), new Character('\u2191'));
		entityMap.put(new String("rarr"), new Character('\u2192'));
		entityMap.put(new String("darr"), new Character('\u2193'));
		entityMap.put(new String("harr"), new Character('\u2194'));
		entityMap.put(new String("crarr"), new Character('\u21B5'));
		entityMap.put(new String("lArr"), new Character('\u21D0'));
		entityMap.put(new String("uArr"), new Character('\u21D1'));
		entityMap.put(new String("rArr"), new Character('\u21D2'));
		entityMap.put(new String("dArr"), new Character('\u21D3'));
		entityMap.put(new String("hArr"), new Character('\u21D4'));
		entityMap.put(new String("forall"), new Character('\u2200'));
		entityMap.put(new String("part"), new Character('\u2202'));
		entityMap.put(new String("exist"), new Character('\u2203'));
		entityMap.put(new String("empty"), new Character('\u2205'));
		entityMap.put(new String("nabla"), new Character('\u2207'));
		entityMap.put(new String("isin"), new Character('\u2208'));
		entityMap.put(new String("notin"), new Character('\u2209'));
		entityMap.put(new String("ni"), new Character('\u220B'));
		entityMap.put(new String("prod"), new Character('\u220F'));
		entityMap.put(new String("sum"), new Character('\u2211'));
		entityMap.put(new String("minus"), new Character('\u2212'));
		entityMap.put(new String("lowast"), new Character('\u2217'));
		entityMap.put(new String("radic"), new Character('\u221A'));
		entityMap.put(new String("prop"), new Character('\u221D'));
		entityMap.put(new String("infin"), new Character('\u221E'));
		entityMap.put(new String("ang"), new Character('\u2220'));
		entityMap.put(new String("and"), new Character('\u2227'));
		entityMap.put(new String("or"), new Character('\u2228'));
		entityMap.put(new String("cap"), new Character('\u2229'));
		entityMap.put(new String("cup"), new Character('\u222A'));
		entityMap.put(new String("int"), new Character('\u222B'));
		entityMap.put(new String("there4"), new Character('\u2234'));
		entityMap.put(new String("sim"), new Character('\u223C'));
		entityMap.put(new String("cong"), new Character('\u2245'));
		entityMap.put(new String("asymp"), new Character('\u2248'));
		entityMap.put(new String("ne"), new Character('\u2260'));
		entityMap.put(new String("equiv"), new Character('\u2261'));
		entityMap.put(new String("le"), new Character('\u2264'));
		entityMap.put(new String("ge"), new Character('\u2265'));
		entityMap.put(new String("sub"), new Character('\u2282'));
		entityMap.put(new String("sup"), new Character('\u2283'));
		entityMap.put(new String("nsub"), new Character('\u2284'));
		entityMap.put(new String("sube"), new Character('\u2286'));
		entityMap.put(new String("supe"), new Character('\u2287'));
		entityMap.put(new String("oplus"), new Character('\u2295'));
		entityMap.put(new String("otimes"), new Character('\u2297'));
		entityMap.put(new String("perp"), new Character('\u22A5'));
		entityMap.put(new String("sdot"), new Character('\u22C5'));
		entityMap.put(new String("lceil"), new Character('\u2308'));
		entityMap.put(new String("rceil"), new Character('\u2309'));
		entityMap.put(new String("lfloor"), new Character('\u230A'));
		entityMap.put(new String("rfloor"), new Character('\u230B'));
		entityMap.put(new String("lang"), new Character('\u2329'));
		entityMap.put(new String("rang"), new Character('\u232A'));
		entityMap.put(new String("loz"), new Character('\u25CA'));
		entityMap.put(new String("spades"), new Character('\u2660'));
		entityMap.put(new String("clubs"), new Character('\u2663'));
		entityMap.put(new String("hearts"), new Character('\u2665'));
		entityMap.put(new String("diams"), new Character('\u2666'));
		entityMap.put(new String("curren"), new Character('\u00A4'));
		entityMap.put(new String("uml"), new Character('\u00A8'));
		entityMap.put(new String("ordf"), new Character('\u00AA'));
		entityMap.put(new String("shy"), new Character('\u00AD'));
		entityMap.put(new String("macr"), new Character('\u00AF'));
		entityMap.put(new String("acute"), new Character('\u00B4'));
		entityMap.put(new String("micro"), new Character('\u00B5'));
		entityMap.put(new String("cedil"), new Character('\u00B8'));
		entityMap.put(new String("ordm"), new Character('\u00BA'));
		entityMap.put(new String("raquo"), new Character('\u00BB'));
		entityMap.put(new String("Aring"), new Character('\u00C5'));
		entityMap.put(new String("Iacute"), new Character('\u00CD'));
		entityMap.put(new String("times"), new Character('\u00D7'));
		entityMap.put(new String("divide"), new Character('\u00F7'));
		entityMap.put(new String("apos"), new Character('\''));
		entityMap.put(new String("OElig"), new Character('\u0152'));
		entityMap.put(new String("oelig"), new Character('\u0153'));
		entityMap.put(new String("Scaron"), new Character('\u0160'));
		entityMap.put(new String("scaron"), new Character('\u0161'));
		entityMap.put(new String("Yuml"), new Character('\u0178'));
		entityMap.put(new String("circ"), new Character('\u02C6'));
		entityMap.put(new String("tilde"), new Character('\u02DC'));
		entityMap.put(new String("ensp"), new Character('\u2002'));
		entityMap.put(new String("emsp"), new Character('\u2003'));
		entityMap.put(new String("thinsp"), new Character('\u2009'));
		entityMap.put(new String("zwnj"), new Character('\u200C'));
		entityMap.put(new String("zwj"), new Character('\u200D'));
		entityMap.put(new String("lrm"), new Character('\u200E'));
		entityMap.put(new String("rlm"), new Character('\u200F'));
		entityMap.put(new String("ndash"), new Character('\u2013'));
		entityMap.put(new String("mdash"), new Character('\u2014'));
		entityMap.put(new String("lsquo"), new Character('\u2018'));
		entityMap.put(new String("rsquo"), new Character('\u2019'));
		entityMap.put(new String("sbquo"), new Character('\u201A'));
		entityMap.put(new String("ldquo"), new Character('\u201C'));
		entityMap.put(new String("rdquo"), new Character('\u201D'));
		entityMap.put(new String("bdquo"), new Character('\u201E'));
		entityMap.put(new String("dagger"), new Character('\u2020'));
		entityMap.put(new String("Dagger"), new Character('\u2021'));
		entityMap.put(new String("permil"), new Character('\u2030'));
		entityMap.put(new String("lsaquo"), new Character('\u2039'));
		entityMap.put(new String("rsaquo"), new Character('\u203A'));
		entityMap.put(new String("euro"), new Character('\u20AC'));
	}
	/**
	 * Create a tokenizer for the given input stream.
	 *
	 * @param	reader	stream with input
	 */
	public HtmlTokenizer(Reader reader, boolean preserveWhitespace) {
		// No markup handler, filter or name list: a fresh MarkupTag is used and only the built-in
		// target names apply.
		this(reader, preserveWhitespace, null, null, null);
	}
	/**
	 * Create a tokenizer for the given input stream.
	 *
	 * @param	reader	stream with input
	 */
	public HtmlTokenizer(Reader reader, boolean preserveWhitespace, MarkupTag aHandler, EditorSettings aNameFilter, Collection namesList) {
		this.reader = reader;
		state = STATE_DATA;
		this.preserveWhitespace = preserveWhitespace;
		// A default MarkupTag keeps tagHandler non-null for the name parse in nextToken.
		tagHandler = (null != aHandler ? aHandler : new MarkupTag());
		nameFilter = aNameFilter;
		targetNames = namesList;
	}
	/**
	 * Starts capturing the body of the named element. The scanners stop treating '<' as a tag
	 * start and stop collapsing white space until the matching closing tag is seen at depth zero.
	 */
	public void setTargetElement(String name) {
		elementName = name;
		endTagSpaces = 0;
		nestDepth = 0;
		inTarget = true;
	}
	/**
	 * Set the filtering to avoid duplicate white space of text slices.
	 *
	 * @param flag true to remove duplicates
	 */
	public void setStripWhitespace(boolean flag) {
		// Only scanNormal reads this. When set, CR, LF or other non-space white space adds nothing
		// to a non-empty text token.
		stripWhitespace = flag;
	}
	public HtmlParser.Token getDelegate() {
		return delegate;
	}
	public void setDelegate(HtmlParser.Token delegate) {
		this.delegate = delegate;
	}
	/**
	 * Get the type of the token found most recently.
	 */
	public final int getTokenType() {
		if(null != delegate) {
			return delegate.getType();
		}
		return tokenType;
	}
	public final StringBuffer getTokenText() {
		if(null != delegate) {
			return delegate.getBuffer();
		}
		return tokenText;
	}

	public int getLineNumber() {
		return lineNumber;
	}
	/**
	 * Call this <i>before</i> reading a new token to reset
	 * previous flags (such as White space in front of the
	 * next token).
	 */
	public void markTokenStart() {
		if(null != delegate) {
			return;
		}
		// With lastChar at 0, the next text token may again start with one space if it begins on
		// lastTokenLine.
		lastChar = 0;
		lastTokenLine = lineNumber;
	}
	/**
	 * <p>Get the next token</p>
	 * <p>All sequences of white space are condensed into a single space character in
	 * the token text, <i>but</i> this can be overruled by the <tt>preserveWhitespace</tt>
	 * attribute.</p>
	 */
	public int next() throws IOException {
		// Uses the defaults: newlines are not turned into spaces and runs of spaces are collapsed.
		return nextToken(false, false);
	}
	/**
	 * Get the next token enforcing white space handling as specified.
	 */
	public int nextToken(boolean newlinesAsSpaces, final boolean allWhitespace) throws IOException {
		// The buffer is emptied first, so the pending end tag and the empty self-closing body both
		// start from nothing.
		tokenText.setLength(0);
		// A self-closing target such as "script src=x/" yields an empty text token here. On the
		// following call, the branch below returns the "/script" end tag.
		if(targetSelfClosing) {
			inTarget = false;
			targetSelfClosing = false;
			pendingEndTag = true;
			tokenType = TOKEN_TEXT;
		} else if(pendingEndTag) {
			pendingEndTag = false;
			tokenText.append("/").append(elementName);
			elementName = null;
			tokenType = TOKEN_TAG;
		} else if(preserveWhitespace || inPre) {
			scanPreserved();
		} else {
			scanNormal(newlinesAsSpaces, allWhitespace);
		}
		// Only start tags are checked: the text must be non-empty, must not begin with '/' (end
		// tag) or end with '/' (self-closing), and no target may be open. parseTag with
		// allowBlanks set stops after the name, so attributes are not validated here.
		if((null != nameFilter || null != targetNames) && null == elementName && tokenType == TOKEN_TAG && 0 < tokenText.length() && '/' != tokenText.charAt(0) && '/' != tokenText.charAt(tokenText.length() - 1)) {
			try {
				parseTag(tokenText, tagHandler, true);
				final String name = tagHandler.getName();
				if((null != nameFilter && null != nameFilter.getAction(name)) || (null != targetNames && targetNames.contains(name))) {
					setTargetElement(name);
				}
			} catch (EditorException ex) {}
		}
		return tokenType;
	}
	/**
	 * Scans the next token, collapsing runs of white space outside of target elements.
	 */
	private final int scanNormal(boolean newlinesAsSpaces, boolean allWhitespace) throws IOException {
		int ch;
		// Reads one char per pass, taking pushedChar first, and returns as soon as a token is
		// complete; the switch on state keeps all progress in fields between calls.
		for(;;) {
			if(0 != pushedChar) {
				ch = pushedChar;
				// A pushed-back LF was already counted when first read; stepping back keeps the
				// increment below from counting it twice.
				if(ch == 0x0A) {
					lineNumber--;
				}
				pushedChar = 0;
			} else {
				ch = reader.read();
			}
			if(ch < 0) {
				// An unterminated quoted attribute at end of input is still returned as a tag
				// holding the text read so far.
				if(state == STATE_QUOTED) {
					tokenType = TOKEN_TAG;
					state = STATE_DONE;
					return tokenType;
				}
				state = STATE_DONE;
				// Any other non-empty buffer, including an unclosed tag or comment, is returned as
				// text; the next call then finds an empty buffer and reports EOF.
				if(tokenText.length() > 0) {
					tokenType = TOKEN_TEXT;
					lastChar = tokenText.charAt(tokenText.length() - 1);
					lastTokenLine = lineNumber;
					return tokenType;
				}
				tokenType = TOKEN_EOF;
				return tokenType;
			} else if(ch == 0x0A) {
				lineNumber++;
			}
			switch(state) {
				case STATE_PI :
					// Ends at a '>' that directly follows '?' and drops that '?'. Because the
					// opening '?' is never appended, "<?xml v?>" gives "xml v".
					if(ch == 0x3E/*'>'*/ && counter > 0) {
						counter = 0;
						tokenText.setLength(tokenText.length() - 1);
						state = STATE_DATA;
						tokenType = TOKEN_PI;
						return tokenType;
					} else if(ch == 0x3F/*'?'*/) {
						counter++;
					} else if(0 < counter && ch != 0x3E/*'>'*/) {
						counter = 0;
					}
					tokenText.append((char) ch);
					break;
				case STATE_DOCTYPE :
					// A '>' ends the DOCTYPE only outside square brackets, whose depth is counted
					// in counter.
					if(ch == 0x3E/*'>'*/ && counter == 0) {
						state = STATE_DATA;
						tokenType = TOKEN_DOCTYPE;
						return tokenType;
					} else if(ch == 0x5B/*'['*/) {
						counter++;
					} else if(ch == 0x5D/*']'*/) {
						counter--;
					}
					tokenText.append((char) ch);
					break;
				case STATE_CDATA :
					// Two or more ']' before '>' close the section and the last two are removed,
					// so "<![CDATA[a]]>" gives "a".
					if(ch == 0x3E/*'>'*/ && counter >= 2) {
						tokenText.setLength(tokenText.length() - 2);
						counter = 0;
						state = STATE_DATA;
						tokenType = TOKEN_CDATA;
						return tokenType;
					} else if(ch == 0x5D/*']'*/) {
						counter++;
					} else {
						counter = 0;
					}
					tokenText.append((char) ch);
					break;
				case STATE_QUOTED :
					// Everything up to the matching quote, '>' included, stays part of the tag
					// text.
					tokenText.append((char) ch);
					if(ch == quoteChar) {
						state = STATE_TAG;
					}
					break;
				case STATE_SPACE :
					// Skips the rest of a white space run and pushes back the first other char.
					// With allWhitespace, each space is still kept.
					if(!isWhitespace(ch)) {
						pushedChar = ch;
						state = STATE_DATA;
					} else if(allWhitespace && ch == 0x20/*' '*/) {
						tokenText.append(' ');
					}
					break;
				case STATE_TAG :
					// length counts the tag text before ch; the '<' that opened the tag is never
					// stored.
					final int length = tokenText.length();
					if(ch == 0x3E/*'>'*/) {
						state = STATE_DATA;
						// A trailing '/' marks a self-closing tag and is left out of tag for the
						// name test.
						final boolean selfClosing = 0 < length && '/' == tokenText.charAt(length - 1);
						final String tag = selfClosing ? tokenText.substring(0, length - 1) : tokenText.toString();
						int cut;
						// Without a name list, a built-in name becomes a target when the tag text
						// starts with it and is followed by white space or nothing. cut is set to
						// that name's length inside the test, so "script type=x" targets "script".
						// Matching is case-sensitive.
						if(null == targetNames && (
							(tag.startsWith("script") && (tag.length() == (cut = 6) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("applet") && (tag.length() == (cut = 6) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("object") && (tag.length() == (cut = 6) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("iframe") && (tag.length() == (cut = 6) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("map") && (tag.length() == (cut = 3) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("caption") && (tag.length() == (cut = 7) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("title") && (tag.length() == (cut = 5) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("style") && (tag.length() == (cut = 5) || Character.isWhitespace(tag.charAt(cut)))))) {
							targetSelfClosing = selfClosing;
							if(selfClosing) {
								// drop the trailing '/' from the token text
								tokenText.setLength(tag.length());
							}
							setTargetElement(0 <= cut ? tag.substring(0, cut) : tag.trim());
						}
						// A tag whose text is "pre" or starts with "pre " switches later calls to
						// scanPreserved.
						if(isPreTag()) {
							inPre = true;
						}
						tokenType = TOKEN_TAG;
						return tokenType;
					} else if(ch == 0x3C/*'<'*/ && length == 0) {
						// A second '<' right after the first is kept as the text "<<", and
						// scanning returns to data state.
						tokenText.append("<<");
						state = STATE_DATA;
					} else if(ch == 0x3F/*'?'*/ && length == 0) {
						state = STATE_PI;
					} else if(ch == 0x2D/*'-'*/ && length == 2 && tokenText.charAt(1) == '-' && tokenText.charAt(0) == '!') {
						tokenText.setLength(0);
						state = STATE_COMMENT;
					} else if(ch == 0x5B/*'['*/ && length == 7 && tokenText.toString().equals("![CDATA")) {
						tokenText.setLength(0);
						state = STATE_CDATA;
					} else if(ch == 0x45/*'E'*/ && length == 7 && tokenText.toString().equals("!DOCTYP")) {
						tokenText.setLength(0);
						state = STATE_DOCTYPE;
					} else if(ch == 0x27/*'''*/ || ch == 0x22/*'"'*/) {
						quoteChar = ch;
						tokenText.append((char) ch);
						state = STATE_QUOTED;
					} else {
						tokenText.append((char) ch);
					}
					break;
				case STATE_DATA :
					// Inside a target, "<" plus the name followed by anything other than '/'
					// counts as a nested start tag.
					if(inTarget && tokenText.toString().endsWith("<" + elementName)) {
						if(ch != 0x2F /*'/'*/) {
							nestDepth++;
						}
					} else if(inTarget && ch == 0x2F /*'/'*/ && tokenText.toString().trim().endsWith("<" + elementName)) {
						nestDepth--;
					} else if(inTarget && tokenText.toString().trim().endsWith("</" + elementName) && (ch == 0x3E/*'>'*/ || isWhitespace(ch))) {
						if(nestDepth == 0) {
							if(isWhitespace(ch)) {
								endTagSpaces++;
							} else {
								inTarget = false;
								pendingEndTag = true;
								if(tokenText.length() > 0) {
									// Removes "</", the counted spaces and the name from the body.
									// For example, "x</script >" buffers 10 chars, and 10 - (2 + 1
									// + 6) leaves "x"; the end tag itself comes from pendingEndTag
									// on the next call.
									tokenText.setLength(tokenText.length() - (2 + endTagSpaces + elementName.length()));
									tokenType = TOKEN_TEXT;
									return tokenType;
								}
							}
						} else {
							if(!isWhitespace(ch)) {
								nestDepth--;
							}
						}
					}
					// Outside a target, '<' starts a tag and returns any text collected so far;
					// the '<' is not stored.
					if(ch == 0x3C/*'<'*/ && !inTarget) {
						state = STATE_TAG;
						if(tokenText.length() > 0) {
							tokenType = TOKEN_TEXT;
							lastChar = tokenText.charAt(tokenText.length() - 1);
							lastTokenLine = lineNumber;
							return tokenType;
						}
					} else if(isWhitespace(ch) && !inTarget) {
						// The char is pushed back so STATE_SPACE swallows the rest of the run.
						// With allWhitespace a space is not pushed back, since STATE_SPACE would
						// append it a second time.
						if(!allWhitespace || ch != 0x20/*' '*/) {
							pushedChar = ch;
						}
						state = STATE_SPACE;
						if(tokenText.length() > 0) {
							// In non-empty text, one space stands for the whole run, so "a  b"
							// becomes "a b". Nothing is added for an LF after a CR, or for
							// non-space white space when stripWhitespace is set.
							if((ch == 0x0A/*'\n'*/ && lastChar == 0x0D/*'\r'*/) ||
								(stripWhitespace && 0x20/*' '*/ != ch)) {
								break;
							}
							tokenText.append(' ');
						} else if(ch == 0x20/*' '*/ && ((lastChar != 0x20/*' '*/ && (lastTokenLine == lineNumber || lastTokenLine == -1)) || allWhitespace)) {
							tokenText.append(' ');
						} else if(newlinesAsSpaces && (ch == 0x0A || ch == 0x0D)) {
							tokenText.append(' ');
						}
					} else {
						tokenText.append((char) ch);
					}
					break;
				case STATE_COMMENT :
					// Two or more '-' before '>' close the comment and the last two are removed,
					// so "<!--x-->" gives "x".
					if(ch == 0x3E/*'>'*/ && counter >= 2) {
						tokenText.setLength(tokenText.length() - 2);
						counter = 0;
						state = STATE_DATA;
						tokenType = TOKEN_COMMENT;
						return tokenType;
					} else if(ch == 0x2D/*'-'*/) {
						counter++;
					} else {
						counter = 0;
					}
					tokenText.append((char) ch);
					break;
			}
		}
	}
	/**
	 * Scans the next token while preserving white space (preformatted text).
	 */
	private final int scanPreserved() throws IOException {
		// A newline seen earlier inside pre is returned first, as an empty-element "br /" tag,
		// before any input is read.
		if(pendingBreak && inPre) {
			pendingBreak = false;
			tokenText.append("br /");
			tokenType = TOKEN_TAG;
			return tokenType;
		}
		// Restores the line that was stepped back when the previous text token was returned at a
		// newline.
		if(deferredLineIncrement) {
			lineNumber++;
			deferredLineIncrement = false;
		}
		int ch;
		for(;;) {
			if(0 != pushedChar) {
				ch = pushedChar;
				if(ch == 0x0A) {
					lineNumber--;
				}
				pushedChar = 0;
			} else {
				ch = reader.read();
			}
			if(ch < 0) {
				int oldState = state;
				state = STATE_DONE;
				// At end of input, only text collected in data or space state is returned. An
				// unfinished tag, comment or other markup gives EOF, and its buffered text is not
				// reported as a token.
				if(tokenText.length() > 0 && (oldState == STATE_DATA || oldState == STATE_SPACE)) {
					tokenType = TOKEN_TEXT;
					lastChar = tokenText.charAt(tokenText.length() - 1);
					lastTokenLine = lineNumber;
					if(pendingBreak) {
						lineNumber++;
					}
					return tokenType;
				}
				tokenType = TOKEN_EOF;
				return tokenType;
			} else if(ch == 0x0A) {
				lineNumber++;
			}
			switch(state) {
				case STATE_PI :
					if(ch == 0x3E/*'>'*/ && counter > 0) {
						counter = 0;
						tokenText.setLength(tokenText.length() - 1);
						state = STATE_DATA;
						tokenType = TOKEN_PI;
						return tokenType;
					} else if(ch == 0x3F/*'?'*/) {
						counter++;
					} else if(0 < counter && ch != 0x3E/*'>'*/) {
						counter = 0;
					}
					tokenText.append((char) ch);
					break;
				case STATE_DOCTYPE :
					if(ch == 0x3E/*'>'*/ && counter == 0) {
						state = STATE_DATA;
						tokenType = TOKEN_DOCTYPE;
						return tokenType;
					} else if(ch == 0x5B/*'['*/) {
						counter++;
					} else if(ch == 0x5D/*']'*/) {
						counter--;
					}
					tokenText.append((char) ch);
					break;
				case STATE_CDATA :
					if(ch == 0x3E/*'>'*/ && counter >= 2) {
						tokenText.setLength(tokenText.length() - 2);
						counter = 0;
						state = STATE_DATA;
						tokenType = TOKEN_CDATA;
						return tokenType;
					} else if(ch == 0x5D/*']'*/) {
						counter++;
					} else {
						counter = 0;
					}
					tokenText.append((char) ch);
					break;
				case STATE_QUOTED :
					// Unlike in scanNormal, a '>' inside quotes is pushed back so STATE_TAG ends
					// the tag with it; the pre flag is updated from the text read so far.
					if(ch == 0x3E/*'>'*/) {
						pushedChar = ch;
						if(isPreTag()) {
							inPre = true;
						} else if(isPreEndTag()) {
							inPre = false;
						}
						state = STATE_TAG;
					} else {
						tokenText.append((char) ch);
					}
					if(ch == quoteChar) {
						state = STATE_TAG;
					}
					break;
				case STATE_SPACE :
					// In pre, every space is kept and a tab becomes four spaces. The char that
					// entered this state was pushed back, so it is counted here exactly once.
					if((ch == 0x20/*' '*/ || ch == 0x09/*'\t'*/) && inPre) {
						if(ch == 0x20/*' '*/) {
							tokenText.append(' ');
						} else if(ch == 0x09/*'\t'*/) {
							tokenText.append("    ");
						}
					}
					// Leaves for data state on any non-white char, or on an LF unless it directly
					// follows a tag with nothing buffered. That LF only sets pendingBreak and
					// changes tokenType to TEXT, so a further LF no longer counts as following a
					// tag.
					if(!isWhitespace(ch) || (ch == 0x0A && tokenType != TOKEN_TAG) || (ch == 0x0A && tokenText.length() > 0)) {
						pushedChar = ch;
						state = STATE_DATA;
					} else if(ch == 0x0A && tokenType == TOKEN_TAG) {
						pendingBreak = true;
						tokenType = TOKEN_TEXT;
					}
					break;
				case STATE_TAG :
					final int length = tokenText.length();
					if(ch == 0x3E/*'>'*/) {
						state = STATE_DATA;
						final boolean selfClosing = 0 < length && '/' == tokenText.charAt(length - 1);
						final String tag = selfClosing ? tokenText.substring(0, length - 1) : tokenText.toString();
						int cut;
						if(null == targetNames && (
							(tag.startsWith("script") && (tag.length() == (cut = 6) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("applet") && (tag.length() == (cut = 6) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("object") && (tag.length() == (cut = 6) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("iframe") && (tag.length() == (cut = 6) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("map") && (tag.length() == (cut = 3) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("caption") && (tag.length() == (cut = 7) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("title") && (tag.length() == (cut = 5) || Character.isWhitespace(tag.charAt(cut)))) ||
							(tag.startsWith("style") && (tag.length() == (cut = 5) || Character.isWhitespace(tag.charAt(cut)))))) {
							targetSelfClosing = selfClosing;
							if(selfClosing) {
								// drop the trailing '/' from the token text
								tokenText.setLength(tag.length());
							}
							setTargetElement(0 <= cut ? tag.substring(0, cut) : tag.trim());
						}
						if(isPreTag()) {
							inPre = true;
						} else if(isPreEndTag()) {
							inPre = false;
						}
						tokenType = TOKEN_TAG;
						return tokenType;
					} else if(ch == 0x3C/*'<'*/) {
						state = STATE_TAG;
						tokenText.insert(0, '<');
						pendingBreak = false;
						tokenType = TOKEN_TEXT;
						return tokenType;
					} else if(ch == 0x3F/*'?'*/ && length == 0) {
						state = STATE_PI;
					} else if(ch == 0x2D/*'-'*/ && length == 2 && tokenText.charAt(1) == '-' && tokenText.charAt(0) == '!') {
						tokenText.setLength(0);
						state = STATE_COMMENT;
					} else if(ch == 0x5B/*'['*/ && length == 7 && tokenText.toString().equals("![CDATA")) {
						tokenText.setLength(0);
						state = STATE_CDATA;
					} else if(ch == 0x45/*'E'*/ && length == 7 && tokenText.toString().equals("!DOCTYP")) {
						tokenText.setLength(0);
						state = STATE_DOCTYPE;
					} else if(ch == 0x27/*'''*/ || ch == 0x22/*'"'*/) {
						quoteChar = ch;
						tokenText.append((char) ch);
						state = STATE_QUOTED;
					} else {
						tokenText.append((char) ch);
					}
					break;
				case STATE_DATA :
					if(inTarget && tokenText.toString().endsWith("<" + elementName)) {
						if(ch != 0x2F /*'/'*/) {
							nestDepth++;
						}
					} else if(inTarget && ch == 0x2F /*'/'*/ && tokenText.toString().trim().endsWith("<" + elementName)) {
						nestDepth--;
					} else if(inTarget && tokenText.toString().trim().endsWith("</" + elementName) && (ch == 0x3E/*'>'*/ || isWhitespace(ch))) {
						if(nestDepth == 0) {
							if(isWhitespace(ch)) {
								endTagSpaces++;
							} else {
								inTarget = false;
								pendingEndTag = true;
								if(tokenText.length() > 0) {
									tokenText.setLength(tokenText.length() - (2 + endTagSpaces + elementName.length()));
									tokenType = TOKEN_TEXT;
									return tokenType;
								}
							}
						} else {
							if(!isWhitespace(ch)) {
								nestDepth--;
							}
						}
					}
					// Same as in scanNormal, except that returning the text also clears
					// pendingBreak.
					if(ch == 0x3C/*'<'*/ && !inTarget) {
						state = STATE_TAG;
						if(tokenText.length() > 0) {
							tokenType = TOKEN_TEXT;
							lastChar = tokenText.charAt(tokenText.length() - 1);
							lastTokenLine = lineNumber;
							pendingBreak = false;
							return tokenType;
						}
					} else if(isWhitespace(ch)) {
						// CR and LF are consumed here, except right after a tag with nothing
						// buffered outside pre, where they are pushed back for STATE_SPACE. Other
						// white space always goes through STATE_SPACE.
						if((	ch == 0x0D || ch == 0x0A) &&
								!( tokenType == TOKEN_TAG && 0 == tokenText.length() && !inPre )) {
							pushedChar = 0;
							state = STATE_DATA;
						} else {
							pushedChar = ch;
							state = STATE_SPACE;
						}
						if(ch == 0x0A) {
							// A newline ends buffered text. If no break is pending, lineNumber is
							// stepped back and pendingBreak is set; in either case
							// deferredLineIncrement adds one line back on the next call.
							if(tokenText.length() > 0) {
								tokenType = TOKEN_TEXT;
								lastChar = tokenText.charAt(tokenText.length() - 1);
								if(!pendingBreak) {
									lineNumber--;
									pendingBreak = true;
								}
								lastTokenLine = lineNumber;
								deferredLineIncrement = true;
								return tokenType;
							}
							// An empty line in pre becomes a "br /" tag at once.
							if(tokenText.length() == 0 && inPre) {
								pendingBreak = false;
								tokenText.append("br /");
								tokenType = TOKEN_TAG;
								return tokenType;
							}
							// Outside pre, a second newline with no text between returns an empty
							// text token; the first one only sets pendingBreak.
							if(pendingBreak) {
								tokenType = TOKEN_TEXT;
								deferredLineIncrement = true;
								return tokenType;
							}
							pendingBreak = true;
						} else if(inPre) {
							// white space in preformatted text is kept by STATE_SPACE
						} else if(tokenText.length() > 0) {
							// Outside pre, the first space or tab of a run adds one space and
							// STATE_SPACE skips the rest, so runs collapse here too.
							if(ch == 0x20/*' '*/ || ch == 0x09/*'\t'*/) {
								tokenText.append(' ');
							}
						} else if(ch == 0x20/*' '*/ && lastChar != 0x20/*' '*/ && lastTokenLine == lineNumber) {
							tokenText.append(' ');
						}
					} else {
						tokenText.append((char) ch);
					}
					break;
				case STATE_COMMENT :
					if(ch == 0x3E/*'>'*/ && counter >= 2) {
						tokenText.setLength(tokenText.length() - 2);
						counter = 0;
						state = STATE_DATA;
						tokenType = TOKEN_COMMENT;
						return tokenType;
					} else if(ch == 0x2D/*'-'*/) {
						counter++;
					} else {
						counter = 0;
					}
					tokenText.append((char) ch);
					break;
			}
		}
	}
	/**
	 * The strict form validates attributes as well, and throws EditorException on malformed
	 * attribute syntax.
	 */
	public static void parseTag(StringBuffer content, Markup result) throws EditorException {
		parseTag(content, result, false);
	}
	public static void parseTag(StringBuffer content, Markup result, final boolean allowBlanks) throws EditorException {
		// Resets result, then takes the name as the first run of non-white chars; an all-blank
		// buffer gives the name "". With allowBlanks, only the name is set.
		result.reset();
		int count = content.length();
		int start = 0;
		int end = 0;
		for(;start < count && isWhitespace(content.charAt(start)); start++);
		if(start == count) {
			result.setName("");
			return;
		}
		for(end = start; end < count && !isWhitespace(content.charAt(end)); end++);
		result.setName(content.substring(start, end));
		if(allowBlanks) {
			return;
		}
		// A name ending in '?' or '/' and followed by white space is rejected, as in "br/ x".
		if(end < count && isWhitespace(content.charAt(end)) && (content.charAt(end - 1) == '?' || content.charAt(end - 1) == '/')) {
			throw new EditorException("White space at wrong location : <" + content + ">");
		}
		for(;end < count && isWhitespace(content.charAt(end)); end++);
		if(end == count) {
			return;
		}
		start = end;
		parseAttributes(result, content, start, false);
	}
	public static String unescape(String value) {
		return unescapeExcept(value, null);
	}
	public static StringBuffer unescapeBuffer(StringBuffer value) {
		// Decodes in place only when an '&' is present, and returns the same buffer; null comes
		// back as is.
		if(null != value && 0 <= value.indexOf("&")) {
			unescapeInPlace(value, (String) null);
		}
		return value;
	}
	/**
	 * exceptions lists decoded chars to leave as their reference; with "&" in it, "&amp;" stays
	 * unchanged. A null value gives "", and a value without '&' is returned without copying.
	 */
	public static String unescapeExcept(String value, String exceptions) {
		if(value == null) {
			return "";
		}
		if(value.indexOf('&') == -1) {
			return value;
		}
		StringBuffer content = new StringBuffer(value);
		unescapeInPlace(content, exceptions);
		return content.toString();
	}
	/**
	 * Replace entities in the given buffer (in-place).
	 */
	private static void unescapeInPlace(StringBuffer content, String exceptions) {
		// Rewrites the buffer left to right with a write index outp that never passes the read
		// index inp, then cuts the buffer to outp.
		boolean skipChar = false;
		int count = content.length();
		int inp = 0;
		int outp = inp;
		while(inp < count) {
			char c = content.charAt(inp);
			skipChar = false;
			if(c == '&') {
				// base marks where the '&' is written, so a resolved reference can be replaced by
				// its single char.
				int base = outp;
				String ref = "";
				for(int i = inp + 1; i < count; i++) {
					// Each pass copies the previous char forward and reads the next one; ref
					// collects the name until a terminator.
					content.setCharAt(outp++, c);
					c = content.charAt(i);
					// The name ends at ';', '<', white space, or any non-letter, non-digit other
					// than '#'. Only ';' triggers a lookup; other terminators leave the text as
					// is.
					if(c == ';' || c == '<' || isDelimiter(c) && c != '#' || isWhitespace(c)) {
						if(c == ';') {
							Character newChar = lookupEntity(ref);
							if(newChar != null && (null == exceptions || 0 > exceptions.indexOf(newChar.charValue()))) {
								// For "a&amp;b", the '&' sits at base 1 and ';' resolves "amp".
								// outp drops back to 1 and '&' is written there, giving "a&b".
								outp = base;
								c = newChar.charValue();
							}
						}
						inp = i;
						break;
					}
					ref = ref + c;
					// If the input ends inside a name, inp points at its last char, which the
					// write below copies, so "a&lt" is kept whole.
					if(i == count - 1) {
						// no terminator found: continue with the last character
						inp = i;
					}
				}
			}
			if(!skipChar) {
				content.setCharAt(outp++, c);
				inp++;
			}
		}
		content.setLength(outp);
	}
	/**
	 * Chars outside 0..255 never count as white space here.
	 */
	public static boolean isWhitespace(int c) {
		if(c >= 0 && c < CHAR_FLAGS_LENGTH) {
			return (charFlags[c] & WHITESPACE_FLAG) != 0;
		} else {
			return false;
		}
	}
	/**
	 * Any char that is not a letter or digit counts, including '#', ';' and all punctuation.
	 */
	public static boolean isDelimiter(char c) {
		return !Character.isLetterOrDigit(c);
	}
	/**
	 * "#x" or "#X" followed by digits is read as hexadecimal and "#" followed by digits as
	 * decimal, so "#x41" and "#65" give the same char; anything else goes through entityMap.
	 * Returns null for an empty name, a bare "#" or "#x", bad digits, or an unknown name.
	 */
	private static Character lookupEntity(String ref) {
		int size = ref.length();
		if(size == 0) {
			return null;
		}
		Character c = null;
		if(ref.startsWith("#x") || ref.startsWith("#X")) {
			// handle character references
			if(size <= 2) {
				return null;
			}
			int unicode = 0;
			try {
				// parseInt rejects non-hex text and values beyond the int range, and both are
				// reported as null.
				unicode = Integer.parseInt(ref.substring(2), 16);
			} catch (Exception ex) {
				return null;
			}
			c = toCharacter(unicode);
		} else if(ref.charAt(0) == '#') {
			// handle character references
			if(size <= 1) {
				return null;
			}
			int unicode = 0;
			for(int i = 1; i < size; i++) {
				// Character.isDigit also accepts non-ASCII decimal digits, and Character.digit
				// gives their values.
				if(!Character.isDigit(ref.charAt(i))) {
					return null;
				}
				unicode = unicode * 10 + Character.digit(ref.charAt(i), 10);
			}
			c = toCharacter(unicode);
		} else {
			// Named lookups are case-sensitive: "Auml" and "auml" are distinct keys.
			c = (Character) entityMap.get(ref);
		}
		return c;
	}
	// Turns the parsed text into name/value pairs (attributes).
	private static void parseAttributes(Markup result, StringBuffer content, int start, final boolean allowBlanks) throws EditorException {
		// Walks from start, reading a name, an optional '=' and a quoted value, and adds each pair
		// to result. Unquoted values, values without a closing quote, and values directly followed
		// by anything but white space, '?' or '/' throw EditorException.
		int count = content.length();
		int end = 0;
		for(; start < count;) {
			for(; start < count && isWhitespace(content.charAt(start)); start++);
			if(start == count) {
				break;
			}
			// A name ends at white space or '='. An '=' at the current position gives an empty
			// name, which throws.
			for(end = start; end < count && !isWhitespace(content.charAt(end)) && content.charAt(end) != '='; end++);
			if(end < count && start >= end) {
				throw new EditorException("A name was started with an invalid character.");
			}
			String key = content.substring(start, end);
			start = end;
			// White space after a lone '?' or '/' is rejected.
			if(end < count && isWhitespace(content.charAt(end))) {
				if(key.equals("?") || key.equals("/")) {
					throw new EditorException("Whitespace at wrong location " + ": <" + content + ">");
				}
				for(; start < count && isWhitespace(content.charAt(start)); start++);
			}
			if(start != count && content.charAt(start) == '=') {
				start++;
				if(start == count && !allowBlanks) {
					throw new EditorException("attribute without value " + key);
				}
				int begin;
				// White space after '=' is skipped; running out of text there throws.
				if(isWhitespace(content.charAt(start))) {
					for(start++; start < count && isWhitespace(content.charAt(start)); start++);
					if(start == count) {
						throw new EditorException("attribute without value " + key);
					}
				}
				begin = start;
				if(content.charAt(start) == '\"') {
					start++;
					begin = start;
					for(; start < count && content.charAt(start) != '\"'; start++);
					if(start == count) {
						throw new EditorException("bad tag attribute value");
					}
					// end marks the closing quote and start moves past it, so value holds only the
					// text between the quotes: name='x' gives x.
					end = start++;
				} else if(content.charAt(start) == '\'') {
					start++;
					begin = start;
					for(; start < count && content.charAt(start) != '\''; start++);
					if(start == count) {
						throw new EditorException("bad tag attribute value");
					}
					end = start++;
				} else {
					throw new EditorException("bad tag attribute value");
				}
				String value = content.substring(begin, end);
				result.addAttribute(key, value);
				if(start < count && !isWhitespace(content.charAt(start)) && content.charAt(start) != '?' && content.charAt(start) != '/') {
					throw new EditorException("Required white space was missing.");
				}
				continue;
			} else if((start < count || (!key.equals("?") && !key.equals("/"))) && !allowBlanks) {
				throw new EditorException("tag attribute without equal sign");
			} else if(key.equals("?") && start == count || allowBlanks) {
				continue;
			} else {
				result.addAttribute(key, null);
			}
		}
	}
	/**
	 * True when the trimmed token text is exactly "pre" or starts with "pre "; matching is
	 * case-sensitive.
	 */
	boolean isPreTag() {
		String begin = tokenText.toString().trim();
		if(begin.startsWith("pre") && begin.length() == 3 || begin.startsWith("pre ")) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * The end-tag counterpart: exactly "/pre" or starting with "/pre ", after trimming.
	 */
	boolean isPreEndTag() {
		String end = tokenText.toString().trim();
		if(end.startsWith("/pre") && end.length() == 4 || end.startsWith("/pre ")) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Codes below 0x20 and 0x7F pass unchanged. Codes 0x80 to 0x9F become U+FFFD, except 0x81,
	 * 0x8D, 0x90 and 0x9D, which become '?'. Everything else is cast to char.
	 */
	public static Character toCharacter(int unicode) {
		char c;
		if(unicode < 0x20 || unicode == 0x7F) {
			c = (char) unicode;
		} else {
			switch(unicode) {
				case 0x80 :
					c = 0xFFFD;
					break;
				case 0x81 :
					c = '?';
					break;
				case 0x82 :
					c = 0xFFFD;
					break;
				case 0x83 :
					c = 0xFFFD;
					break;
				case 0x84 :
					c = 0xFFFD;
					break;
				case 0x85 :
					c = 0xFFFD;
					break;
				case 0x86 :
					c = 0xFFFD;
					break;
				case 0x87 :
					c = 0xFFFD;
					break;
				case 0x88 :
					c = 0xFFFD;
					break;
				case 0x89 :
					c = 0xFFFD;
					break;
				case 0x8A :
					c = 0xFFFD;
					break;
				case 0x8B :
					c = 0xFFFD;
					break;
				case 0x8C :
					c = 0xFFFD;
					break;
				case 0x8D :
					c = '?';
					break;
				case 0x8E :
					c = 0xFFFD;
					break;
				case 0x8F :
					c = 0xFFFD;
					break;
				case 0x90 :
					c = '?';
					break;
				case 0x91 :
					c = 0xFFFD;
					break;
				case 0x92 :
					c = 0xFFFD;
					break;
				case 0x93 :
					c = 0xFFFD;
					break;
				case 0x94 :
					c = 0xFFFD;
					break;
				case 0x95 :
					c = 0xFFFD;
					break;
				case 0x96 :
					c = 0xFFFD;
					break;
				case 0x97 :
					c = 0xFFFD;
					break;
				case 0x98 :
					c = 0xFFFD;
					break;
				case 0x99 :
					c = 0xFFFD;
					break;
				case 0x9A :
					c = 0xFFFD;
					break;
				case 0x9B :
					c = 0xFFFD;
					break;
				case 0x9C :
					c = 0xFFFD;
					break;
				case 0x9D :
					c = '?';
					break;
				case 0x9E :
					c = 0xFFFD;
					break;
				case 0x9F :
					c = 0xFFFD;
					break;
				default :
					c = (char) unicode;
			}
		}
		return new Character(c);
	}
	/**
	 * Scans content for the first start tag named elementName and makes it the target, so its
	 * whole body arrives as one text token. It returns the recorded body at the next tag whose
	 * parsed name matches. tagBuffer, if given, receives the start tag, the body and that tag,
	 * each tag wrapped in angle brackets. Returns null for a self-closing match, no match, or any
	 * IOException or EditorException.
	 */
	public static String findElementContent(String elementName, String content, boolean caseSensitive, StringBuffer tagBuffer) {
		HtmlTokenizer tokenizer = new HtmlTokenizer(new StringReader(content), false, null, null, null);
		HtmlTag tag = new HtmlTag();
		try {
			String elementContent = null;
			while(HtmlTokenizer.TOKEN_EOF != tokenizer.nextToken(false, false)) {
				final int type = tokenizer.getTokenType();
				final StringBuffer buffer = tokenizer.getTokenText();
				if(type == HtmlTokenizer.TOKEN_TAG) {
					// allowBlanks is set, so only the name is parsed and attribute syntax cannot
					// throw.
					parseTag(buffer, tag, true);
					String name = tag.getName();
					if(caseSensitive ? elementName.equals(name) : elementName.equalsIgnoreCase(name)) {
						if(null != elementContent) {
							if(null != tagBuffer) {
								tagBuffer.append(elementContent).append('<').append(buffer).append('>');
							}
							return elementContent;
						} else if(!tag.isClosing()) {
							if(null != tagBuffer) {
								tagBuffer.append('<').append(buffer).append('>');
							}
							// A self-closing match has no body, so null is returned.
							if(buffer.toString().trim().endsWith("/")) {
								return null;
							}
							tokenizer.setTargetElement(name);
							// An empty string marks that the start tag was seen, until a later
							// non-tag token replaces it.
							elementContent = "";
						}
					}
				} else if(null != elementContent) {
					// Every non-tag token after the start tag replaces the recorded body.
					elementContent = buffer.toString();
				}
			}
		} catch (IOException | EditorException ex) {
		}
		return null;
	}
}
