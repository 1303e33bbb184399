/*
 * Turns a document model and its parallel HTML element tree into HTML text, built up in the output
 * buffer. writeRange walks the model one character position at a time. When the element behind a
 * position differs from current, emitBoundaryAt writes closing tags up to a shared ancestor and
 * opening tags down to the new element, then makes that element current. Escaped text waits in
 * pending and is flushed before any tag, so it lands inside the right element. openTag and
 * closeTag share the indentation, inPre, cellPad and openElements state, and writeRange closes
 * whatever is left on openElements once it finishes. render and the prologue step of writeRange
 * use the recursive writeNode to write the head part of the tree.
 */
package com.dallator.eop.editor.html;

import com.dallator.eop.editor.EditorOptions;
import com.dallator.eop.editor.document.AttributeTable;
import com.dallator.eop.editor.document.Displayable;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.DocumentNode;
import com.dallator.eop.editor.document.ImageElement;
import com.dallator.eop.editor.document.ImageNode;
import com.dallator.eop.editor.document.NodeProperties;
import com.dallator.eop.editor.document.NodeType;
import com.dallator.eop.editor.document.TableModel;
import com.dallator.eop.editor.document.TextNode;
import com.dallator.eop.editor.document.html.BlockElement;
import com.dallator.eop.editor.document.html.HtmlDocument;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;
import com.dallator.eop.editor.resources.ImageResource;
import com.dallator.eop.editor.util.UrlCodec;

import java.awt.Point;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Writes the document model as HTML text.
 */
public class HtmlWriter {

	/**
	 * True only while writeNode runs for render or the writeRange prologue. In that mode
	 * isInlineTag reports "script" as true, so script elements get the same newlines and
	 * indentation as the tags that method accepts.
	 */
	boolean rawMode = false;

	/**
	 * Offset in output where closeTag inserts an opening tag when it closes an element while
	 * openElements is empty. It starts at 0, which puts the inserted tag at the very start of
	 * output.
	 */
	int insertOffset = 0;

	/**
	 * Maps a character to its HTML entity name and is filled once by the static block. Both a
	 * plain space and U+00A0 map to nbsp, so spaces go through the escaping branches of writeRange
	 * rather than the plain-append path.
	 */
	public static Hashtable entityNames = new Hashtable();

	/**
	 * Boundary mode used for most tag transitions. Its initial 0 matches neither MODE_OPEN nor
	 * MODE_CLOSE, so emitBoundaryAt writes both the closing and the opening side.
	 */
	int mode = 0;

	/**
	 * Tells emitBoundaryAt to write only opening tags and skip any closing side.
	 */
	int MODE_OPEN = 1;

	/**
	 * Tells emitBoundaryAt to write only closing tags and skip any opening side.
	 */
	int MODE_CLOSE = 2;

	/**
	 * Character at position, with the one before it kept in previousChar. previousChar starts as
	 * '\0', so the first space is treated like a space that follows a newline.
	 */
	char currentChar;

	char previousChar;

	/**
	 * Nesting depth for pretty output. openTag raises it and closeTag lowers it, stopping at zero,
	 * and each level adds four spaces to indent.
	 */
	int indentLevel = 0;

	StringBuffer indentBuffer = new StringBuffer();

	String indent = new String();

	/**
	 * Element whose tags are currently open in output. emitBoundaryAt moves it to last after
	 * writing the tags between the two.
	 */
	HtmlElement current;

	/**
	 * Element behind the model node at the position being written, and the target of the next
	 * boundary. It is also reused as scratch while the selection edges are worked out.
	 */
	HtmlElement last;

	/**
	 * Properties of the run that holds position. getEnd gives the position where the next run
	 * starts, and getType is compared with the codes 6 and 8 to decide on indentation, newlines
	 * and signature output.
	 */
	NodeProperties currentRun;

	StringBuffer output = new StringBuffer();

	HtmlDocument tree;

	EditorOptions settings;

	DocumentModel model;

	int docLength;

	int position;

	/**
	 * Text that has been escaped but not yet written. It is always appended to output and cleared
	 * before tags are written, so characters never end up after a later tag.
	 */
	StringBuffer pending = new StringBuffer();

	String prefix = new String();

	String suffix = new String();

	int depth = 0;

	int listDepth = 0;

	Stack pendingStack = new Stack();

	/**
	 * Directory URL that imageTag resolves image locations against. It is a file URL unless the
	 * constructor got a path that parses as an http URL.
	 */
	URL baseUrl;

	String charset = null;

	String sourceName = null;

	String mimeType = null;

	/**
	 * Elements opened by openTag with addToOpenList set. closeTag pops one for each closed tag,
	 * and writeRange closes whatever is left when it ends.
	 */
	Stack openElements = new Stack();

	Hashtable tagMap;

	/**
	 * Set once a pre element opens, or when the selection starts inside one. It turns off
	 * indentation, limits escaping to &, < and >, and turns br into a raw line break.
	 */
	boolean inPre = false;

	boolean pretty = true;

	/**
	 * False while writeRange runs. It becomes true again only when the run finishes without an
	 * exception.
	 */
	boolean done = true;

	/**
	 * Asks the next opening tag or range to start on a fresh line. writeRange sets it at run
	 * boundaries, and openTag and renderRange clear it.
	 */
	boolean needNewline = false;

	boolean inList = false;

	/**
	 * Set to the opposite of settings.isLicensed(). When true, openTag keeps values on minimized
	 * attributes and adds " /" to self-closing tags.
	 */
	boolean xhtml = false;

	/**
	 * Current URL from settings, kept only when it parses. While it is non-null, imageTag leaves
	 * the src attribute as it is.
	 */
	URL imageBase = null;

	/**
	 * True when writeRange was asked to write only the selection. Then openElements is not
	 * touched, and the closing logic uses closingMarkup and MarkupParser.signature instead of the
	 * stack.
	 */
	boolean selectionOnly = false;

	MarkupParser parser;

	/**
	 * Element closed by the closingMarkup path of a selection-only write. getLastClosed exposes it
	 * to callers.
	 */
	Node lastClosed = null;

	int startIndex = -1;

	TableModel selectionRange = null;

	/**
	 * Three states: null means no cell is open, TRUE means the open td or th still needs a
	 * non-breaking space before it closes, and FALSE means it does not. closeTag resets it to
	 * null.
	 */
	Boolean cellPad = null;

	/**
	 * Start offset in x and length in y of the range being written, or null for the whole
	 * document. emitBoundaryAt reads it to detect the end of the range.
	 */
	Point selection;

	static {

		// Latin-1 chars
		entityNames.put(new Character('\u00C1'), new String("Aacute"));
		entityNames.put(new Character('\u00E1'), new String("aacute"));
		entityNames.put(new Character('\u00C2'), new String("Acirc"));
		entityNames.put(new Character('\u00E2'), new String("acirc"));
		entityNames.put(new Character('\u00C6'), new String("AElig"));
		entityNames.put(new Character('\u00E6'), new String("aelig"));
		entityNames.put(new Character('\u00C0'), new String("Agrave"));
		entityNames.put(new Character('\u00E0'), new String("agrave"));
		entityNames.put(new Character('&'), new String("amp"));
		entityNames.put(new Character('\u00E5'), new String("aring"));
		entityNames.put(new Character('\u00C3'), new String("Atilde"));
		entityNames.put(new Character('\u00E3'), new String("atilde"));
		entityNames.put(new Character('\u00C4'), new String("Auml"));
		entityNames.put(new Character('\u00E4'), new String("auml"));
		entityNames.put(new Character('\u00A6'), new String("brvbar"));
		entityNames.put(new Character('\u00C7'), new String("Ccedil"));
		entityNames.put(new Character('\u00E7'), new String("ccedil"));
		entityNames.put(new Character('\u00A2'), new String("cent"));
		entityNames.put(new Character('\u00A9'), new String("copy"));
		entityNames.put(new Character('\u00B0'), new String("deg"));
		entityNames.put(new Character('\u00C9'), new String("Eacute"));
		entityNames.put(new Character('\u00E9'), new String("eacute"));
		entityNames.put(new Character('\u00CA'), new String("Ecirc"));
		entityNames.put(new Character('\u00EA'), new String("ecirc"));
		entityNames.put(new Character('\u00C8'), new String("Egrave"));
		entityNames.put(new Character('\u00E8'), new String("egrave"));
		entityNames.put(new Character('\u00D0'), new String("ETH"));
		entityNames.put(new Character('\u00F0'), new String("eth"));
		entityNames.put(new Character('\u00CB'), new String("Euml"));
		entityNames.put(new Character('\u00EB'), new String("euml"));
		entityNames.put(new Character('\u00BD'), new String("frac12"));
		entityNames.put(new Character('\u00BC'), new String("frac14"));
		entityNames.put(new Character('\u00BE'), new String("frac34"));
		entityNames.put(new Character('>'), new String("gt"));
		entityNames.put(new Character('\u00ED'), new String("iacute"));
		entityNames.put(new Character('\u00CE'), new String("Icirc"));
		entityNames.put(new Character('\u00EE'), new String("icirc"));
		entityNames.put(new Character('\u00A1'), new String("iexcl"));
		entityNames.put(new Character('\u00CC'), new String("Igrave"));
		entityNames.put(new Character('\u00EC'), new String("igrave"));
		entityNames.put(new Character('\u00BF'), new String("iquest"));
		entityNames.put(new Character('\u00CF'), new String("Iuml"));
		entityNames.put(new Character('\u00EF'), new String("iuml"));
		entityNames.put(new Character('\u00AB'), new String("laquo"));
		entityNames.put(new Character('<'), new String("lt"));
		entityNames.put(new Character('\u00B7'), new String("middot"));
		// A plain space shares the nbsp name with U+00A0, which is what lets writeRange turn
		// collapsible spaces into &nbsp;.
		entityNames.put(new Character(' '), new String("nbsp"));
		entityNames.put(new Character('\u00A0'), new String("nbsp"));
		entityNames.put(new Character('\u00AC'), new String("not"));
		entityNames.put(new Character('\u00D1'), new String("Ntilde"));
		entityNames.put(new Character('\u00F1'), new String("ntilde"));
		entityNames.put(new Character('\u00D3'), new String("Oacute"));
		entityNames.put(new Character('\u00F3'), new String("oacute"));
		entityNames.put(new Character('\u00D4'), new String("Ocirc"));
		entityNames.put(new Character('\u00F4'), new String("ocirc"));
		entityNames.put(new Character('\u00D2'), new String("Ograve"));
		entityNames.put(new Character('\u00F2'), new String("ograve"));
		entityNames.put(new Character('\u00D8'), new String("Oslash"));
		entityNames.put(new Character('\u00F8'), new String("oslash"));
		entityNames.put(new Character('\u00D5'), new String("Otilde"));
		entityNames.put(new Character('\u00F5'), new String("otilde"));
		entityNames.put(new Character('\u00D6'), new String("Ouml"));
		entityNames.put(new Character('\u00F6'), new String("ouml"));
		entityNames.put(new Character('\u00B6'), new String("para"));
		entityNames.put(new Character('\u00B1'), new String("plusmn"));
		entityNames.put(new Character('\u00A3'), new String("pound"));
		entityNames.put(new Character('"'), new String("quot"));
		entityNames.put(new Character('\u00AE'), new String("reg"));
		entityNames.put(new Character('\u00A7'), new String("sect"));
		entityNames.put(new Character('\u00B9'), new String("sup1"));
		entityNames.put(new Character('\u00B2'), new String("sup2"));
		entityNames.put(new Character('\u00B3'), new String("sup3"));
		entityNames.put(new Character('\u00DF'), new String("szlig"));
		entityNames.put(new Character('\u00DE'), new String("THORN"));
		entityNames.put(new Character('\u00FE'), new String("thorn"));
		entityNames.put(new Character('\u00DA'), new String("Uacute"));
		entityNames.put(new Character('\u00FA'), new String("uacute"));
		entityNames.put(new Character('\u00DB'), new String("Ucirc"));
		entityNames.put(new Character('\u00FB'), new String("ucirc"));
		entityNames.put(new Character('\u00D9'), new String("Ugrave"));
		entityNames.put(new Character('\u00F9'), new String("ugrave"));
		entityNames.put(new Character('\u00DC'), new String("Uuml"));
		entityNames.put(new Character('\u00FC'), new String("uuml"));
		entityNames.put(new Character('\u00DD'), new String("Yacute"));
		entityNames.put(new Character('\u00FD'), new String("yacute"));
		entityNames.put(new Character('\u00A5'), new String("yen"));
		entityNames.put(new Character('\u00FF'), new String("yuml"));

		// Greek chars
		entityNames.put(new Character('\u0391'), new String("Alpha"));		
		entityNames.put(new Character('\u0392'), new String("Beta"));
		entityNames.put(new Character('\u0393'), new String("Gamma"));
		entityNames.put(new Character('\u0394'), new String("Delta"));
		entityNames.put(new Character('\u0395'), new String("Epsilon"));
		entityNames.put(new Character('\u0396'), new String("Zeta"));
		entityNames.put(new Character('\u0397'), new String("Eta"));
		entityNames.put(new Character('\u0398'), new String("Theta"));
		entityNames.put(new Character('\u0399'), new String("Iota"));
		entityNames.put(new Character('\u039A'), new String("Kappa"));
		entityNames.put(new Character('\u039B'), new String("Lambda"));
		entityNames.put(new Character('\u039C'), new String("Mu"));
		entityNames.put(new Character('\u039D'), new String("Nu"));
		entityNames.put(new Character('\u039E'), new String("Xi"));
		entityNames.put(new Character('\u039F'), new String("Omicron"));
		entityNames.put(new Character('\u03A0'), new String("Pi"));
		entityNames.put(new Character('\u03A1'), new String("Rho"));
		entityNames.put(new Character('\u03A3'), new String("Sigma"));
		entityNames.put(new Character('\u03A4'), new String("Tau"));
		entityNames.put(new Character('\u03A5'), new String("Upsilon"));
		entityNames.put(new Character('\u03A6'), new String("Phi"));
		entityNames.put(new Character('\u03A7'), new String("Chi"));
		entityNames.put(new Character('\u03A8'), new String("Psi"));
		entityNames.put(new Character('\u03A9'), new String("Omega"));
		entityNames.put(new Character('\u03B1'), new String("alpha"));
		entityNames.put(new Character('\u03B2'), new String("beta"));
		entityNames.put(new Character('\u03B3'), new String("gamma"));
		entityNames.put(new Character('\u03B4'), new String("delta"));
		entityNames.put(new Character('\u03B5'), new String("epsilon"));
		entityNames.put(new Character('\u03B6'), new String("zeta"));
		entityNames.put(new Character('\u03B7'), new String("eta"));
		entityNames.put(new Character('\u03B8'), new String("theta"));
		entityNames.put(new Character('\u03B9'), new String("iota"));
		entityNames.put(new Character('\u03BA'), new String("kappa"));
		entityNames.put(new Character('\u03BB'), new String("lambda"));
		entityNames.put(new Character('\u03BC'), new String("mu"));
		entityNames.put(new Character('\u03BD'), new String("nu"));
		entityNames.put(new Character('\u03BE'), new String("xi"));
		entityNames.put(new Character('\u03BF'), new String("omicron"));
		entityNames.put(new Character('\u03C0'), new String("pi"));
		entityNames.put(new Character('\u03C1'), new String("rho"));
		entityNames.put(new Character('\u03C2'), new String("sigmaf"));
		entityNames.put(new Character('\u03C3'), new String("sigma"));
		entityNames.put(new Character('\u03C4'), new String("tau"));
		entityNames.put(new Character('\u03C5'), new String("upsilon"));
		entityNames.put(new Character('\u03C6'), new String("phi"));
		entityNames.put(new Character('\u03C7'), new String("chi"));
		entityNames.put(new Character('\u03C8'), new String("psi"));
		entityNames.put(new Character('\u03C9'), new String("omega"));
		entityNames.put(new Character('\u03D1'), new String("thetasym"));
		entityNames.put(new Character('\u03D2'), new String("upsih"));
		entityNames.put(new Character('\u03D6'), new String("piv"));

		// Misc. chars
		entityNames.put(new Character('\u2022'), new String("bull"));
		entityNames.put(new Character('\u2026'), new String("hellip"));
		entityNames.put(new Character('\u2032'), new String("prime"));
		entityNames.put(new Character('\u2033'), new String("Prime"));
		entityNames.put(new Character('\u203E'), new String("oline"));
		entityNames.put(new Character('\u2044'), new String("frasl"));
		entityNames.put(new Character('\u2118'), new String("weierp"));
		entityNames.put(new Character('\u2111'), new String("image"));
		entityNames.put(new Character('\u211C'), new String("real"));
		entityNames.put(new Character('\u2122'), new String("trade"));
		entityNames.put(new Character('\u2135'), new String("alefsym"));
		entityNames.put(new Character('\u2190'), new String("larr"));
		entityNames.put(new Character('\u2191'), new String("uarr"));
		entityNames.put(new Character('\u2192'), new String("rarr"));
		entityNames.put(new Character('\u2193'), new String("darr"));
		entityNames.put(new Character('\u2194'), new String("harr"));
		entityNames.put(new Character('\u21B5'), new String("crarr"));
		entityNames.put(new Character('\u21D0'), new String("lArr"));
		entityNames.put(new Character('\u21D1'), new String("uArr"));
		entityNames.put(new Character('\u21D2'), new String("rArr"));
		entityNames.put(new Character('\u21D3'), new String("dArr"));
		entityNames.put(new Character('\u21D4'), new String("hArr"));
		entityNames.put(new Character('\u2200'), new String("forall"));
		entityNames.put(new Character('\u2202'), new String("part"));
		entityNames.put(new Character('\u2203'), new String("exist"));
		entityNames.put(new Character('\u2205'), new String("empty"));
		entityNames.put(new Character('\u2207'), new String("nabla"));
		entityNames.put(new Character('\u2208'), new String("isin"));
		entityNames.put(new Character('\u2209'), new String("notin"));
		entityNames.put(new Character('\u220B'), new String("ni"));
		entityNames.put(new Character('\u220F'), new String("prod"));
		entityNames.put(new Character('\u2211'), new String("sum"));
		entityNames.put(new Character('\u2212'), new String("minus"));
		entityNames.put(new Character('\u2217'), new String("lowast"));
		entityNames.put(new Character('\u221A'), new String("radic"));
		entityNames.put(new Character('\u221D'), new String("prop"));
		entityNames.put(new Character('\u221E'), new String("infin"));
		entityNames.put(new Character('\u2220'), new String("ang"));
		entityNames.put(new Character('\u2227'), new String("and"));
		entityNames.put(new Character('\u2228'), new String("or"));
		entityNames.put(new Character('\u2229'), new String("cap"));
		entityNames.put(new Character('\u222A'), new String("cup"));
		entityNames.put(new Character('\u222B'), new String("int"));
		entityNames.put(new Character('\u2234'), new String("there4"));
		entityNames.put(new Character('\u223C'), new String("sim"));
		entityNames.put(new Character('\u2245'), new String("cong"));
		entityNames.put(new Character('\u2248'), new String("asymp"));
		entityNames.put(new Character('\u2260'), new String("ne"));
		entityNames.put(new Character('\u2261'), new String("equiv"));
		entityNames.put(new Character('\u2264'), new String("le"));
		entityNames.put(new Character('\u2265'), new String("ge"));
		entityNames.put(new Character('\u2282'), new String("sub"));
		entityNames.put(new Character('\u2283'), new String("sup"));
		entityNames.put(new Character('\u2284'), new String("nsub"));
		entityNames.put(new Character('\u2286'), new String("sube"));
		entityNames.put(new Character('\u2287'), new String("supe"));
		entityNames.put(new Character('\u2295'), new String("oplus"));
		entityNames.put(new Character('\u2297'), new String("otimes"));
		entityNames.put(new Character('\u22A5'), new String("perp"));
		entityNames.put(new Character('\u22C5'), new String("sdot"));
		entityNames.put(new Character('\u2308'), new String("lceil"));
		entityNames.put(new Character('\u2309'), new String("rceil"));
		entityNames.put(new Character('\u230A'), new String("lfloor"));
		entityNames.put(new Character('\u230B'), new String("rfloor"));
		entityNames.put(new Character('\u2329'), new String("lang"));
		entityNames.put(new Character('\u232A'), new String("rang"));
		entityNames.put(new Character('\u25CA'), new String("loz"));
		entityNames.put(new Character('\u2660'), new String("spades"));
		entityNames.put(new Character('\u2663'), new String("clubs"));
		entityNames.put(new Character('\u2665'), new String("hearts"));
		entityNames.put(new Character('\u2666'), new String("diams"));

		// Further chars
		entityNames.put(new Character('\u00A4'), new String("curren"));
		entityNames.put(new Character('\u00A8'), new String("uml"));
		entityNames.put(new Character('\u00AA'), new String("ordf"));
		entityNames.put(new Character('\u00AD'), new String("shy"));
		entityNames.put(new Character('\u00AF'), new String("macr"));
		entityNames.put(new Character('\u00B4'), new String("acute"));
		entityNames.put(new Character('\u00B5'), new String("micro"));
		entityNames.put(new Character('\u00B8'), new String("cedil"));
		entityNames.put(new Character('\u00BA'), new String("ordm"));
		entityNames.put(new Character('\u00BB'), new String("raquo"));
		entityNames.put(new Character('\u00C5'), new String("Aring"));
		entityNames.put(new Character('\u00CD'), new String("Iacute"));
		entityNames.put(new Character('\u00D7'), new String("times"));
		entityNames.put(new Character('\u00F7'), new String("divide"));
		entityNames.put(new Character('\u0152'), new String("OElig"));
		entityNames.put(new Character('\u0153'), new String("oelig"));
		entityNames.put(new Character('\u0160'), new String("Scaron"));
		entityNames.put(new Character('\u0161'), new String("scaron"));
		entityNames.put(new Character('\u0178'), new String("Yuml"));
		entityNames.put(new Character('\u02C6'), new String("circ"));
		entityNames.put(new Character('\u02DC'), new String("tilde"));
		entityNames.put(new Character('\u2002'), new String("ensp"));
		entityNames.put(new Character('\u2003'), new String("emsp"));
		entityNames.put(new Character('\u2009'), new String("thinsp"));
		entityNames.put(new Character('\u200C'), new String("zwnj"));
		entityNames.put(new Character('\u200D'), new String("zwj"));
		entityNames.put(new Character('\u200E'), new String("lrm"));
		entityNames.put(new Character('\u200F'), new String("rlm"));
		entityNames.put(new Character('\u2013'), new String("ndash"));
		entityNames.put(new Character('\u2014'), new String("mdash"));
		entityNames.put(new Character('\u2018'), new String("lsquo"));
		entityNames.put(new Character('\u2019'), new String("rsquo"));
		entityNames.put(new Character('\u201A'), new String("sbquo"));
		entityNames.put(new Character('\u201C'), new String("ldquo"));
		entityNames.put(new Character('\u201D'), new String("rdquo"));
		entityNames.put(new Character('\u201E'), new String("bdquo"));
		entityNames.put(new Character('\u2020'), new String("dagger"));
		entityNames.put(new Character('\u2021'), new String("Dagger"));
		entityNames.put(new Character('\u2030'), new String("permil"));
		entityNames.put(new Character('\u2039'), new String("lsaquo"));
		entityNames.put(new Character('\u203A'), new String("rsaquo"));
		entityNames.put(new Character('\u20AC'), new String("euro"));
	}


	/**
	 * Creates a writer for the given document and resolves the base URL
	 * used for relative image locations.
	 */
	public HtmlWriter(EditorOptions settings, String basePath, String prefix, String suffix, DocumentModel model,
	                  HtmlDocument tree) {

		// The settings decide xhtml, pretty and the tag map up front, and openTag, closeTag and
		// writeRange read them on every call.
		this.settings = settings;
		this.tree = tree;

		xhtml = !settings.isLicensed();
		pretty = settings.isAntialias();
		tagMap = settings.getTags();
		this.model = model;
		this.prefix = prefix;
		this.suffix = suffix;
		boolean httpUrl = false;

    startIndex = model.indexAt(0);

		// imageBase is worked out before the basePath checks, so it is set even when the method
		// returns early for an empty basePath.
		String imageBaseUrl = settings.getCurrentUrl();

		// Remember the current URL, if it is a valid one

		if (imageBaseUrl != null && !imageBaseUrl.equals("")) {
			try {
				imageBase = new URL(imageBaseUrl);
			}
			catch (Exception e) {
				/* not a real URL, so do nothing */
			}
		}

		// With no base path, relative image locations resolve against the file-system root "/".
		if (basePath == null || basePath.length() == 0) {
			try {
				this.baseUrl = new URL("file", "", "/");
			}
			catch (Exception e2) {
				/* can't resolve, so do nothing */
			}
			return;
		}

		// Attempt to save location of base URL
		// for reference in local image tags

		if (basePath.length() > 4
		    && basePath.substring(0, 4).toLowerCase().startsWith("http")) {
			// Only a path longer than four characters whose first four letters are "http", in any
			// case, is tried as a URL, after backslashes become slashes. If that URL is malformed,
			// baseUrl is cleared and httpUrl stays false, so the file branch below handles the
			// same path.
			try {
				basePath = basePath.replace('\\', '/');
				this.baseUrl = new URL(basePath);
				httpUrl = true;
			}
			catch (Exception e1) {

				this.baseUrl = null;
			}
		}

		try {
			if (!httpUrl) {
				// Keeps the directory part of the absolute path, up to and including the last
				// separator. For example, /srv/site/page.html becomes a file URL with path
				// /srv/site/, which gives relative image links a directory to resolve against.
				File baseFile = new File(basePath);
				String filePath = baseFile.getAbsolutePath();
				int lastSlash = filePath.lastIndexOf(File.separatorChar);
				filePath = filePath.substring(0, lastSlash + 1).replace('\\', '/');
				this.baseUrl = new URL("file", "", filePath);
			}
		}
		catch (Exception e) {
			/* can't resolve, so do nothing */
			this.baseUrl = null;
		}
	}

	/**
	 * Writes the content of the document head and returns
	 * the output written so far.
	 */
	public String render(String path) {

		// The title and style children are added only when the history buffer holds non-blank CSS.
		// The style element is what later receives that CSS.
		last = current;
		String css = settings.getHistoryBuffer().toString();
		HtmlElement treeRoot = (HtmlElement) tree.getRoot();

		if (css != null && css.trim().length() != 0) {
			HtmlElement head;

			if ((head = treeRoot.findChild("head")) == null) {
				head = new HtmlElement("head");
				Node firstChild = treeRoot.getFirstChild();
				treeRoot.insertBefore(head, firstChild);
			}

			if (head.findChild("title") == null) {
				head.appendChild(new HtmlElement("title"));
			}

			if (head.findChild("style") == null) {
				head.appendChild(new HtmlElement("style"));
			}
		}

		// styleMode tests length, not trimmed length. So whitespace-only CSS still switches on
		// style output even though no style element was added above.
		boolean styleMode = (css != null && css.length() != 0);

		rawMode = true;
		// contentOnly is true for the head itself, so its own tags are skipped but its text and
		// children are written. The walk stops early if it reaches current.
		writeNode(pending, (HtmlElement) tree.getHead(), current, styleMode, path, true);
		rawMode = false;
		output.append(pending.toString());
		pending.setLength(0);

		return output.toString();
	}


	/**
	 * Writes the whole document, or the range given by selection,
	 * as HTML to the output.
	 */
	public void writeRange(boolean includeBorders, Point selection, boolean selectOnly, String fileName,
	                       String closingMarkup, String href) {
		Vector topNode = null;

		try {

			// Both selection and current must be set before any boundary is emitted, because
			// emitBoundaryAt checks selection to detect the range end.
			this.selection = selection;
			current = (HtmlElement) tree.getBody();

			// Add empty head section if stylesheet is to be included

			if (!includeBorders && selection == null) {

				// A whole-document write without borders first writes the prologue. writeNode
				// opens the root, writes the head subtree, then opens body and stops because body
				// equals current. That leaves body open on openElements for the final closing
				// loop.
				last = current;
				String css = settings.getHistoryBuffer().toString();
				HtmlElement treeRoot = (HtmlElement) tree.getRoot();

				if (css != null && css.trim().length() != 0) {
					HtmlElement head;

					if ((head = treeRoot.findChild("head")) == null) {
						head = new HtmlElement("head");
						Node firstChild = treeRoot.getFirstChild();
						treeRoot.insertBefore(head, firstChild);
					}

					if (head.findChild("title") == null) {
						head.appendChild(new HtmlElement("title"));
					}

					if (head.findChild("style") == null) {
						head.appendChild(new HtmlElement("style"));
					}

				}

				boolean styleMode = (css != null && css.length() != 0);

				rawMode = true;
				writeNode(pending, treeRoot, current, styleMode, href, false);
				rawMode = false;
				output.append(pending.toString());
				pending.setLength(0);
			}

			// A focused editor writes the body text starting at indentation zero, whatever the
			// prologue left behind.
			if (!includeBorders && settings.isFocused()) {
				indent = "";
				indentLevel = 0;
			}

			done = false;

			docLength = model.getLength();
			int boundaryMode = this.mode;


			int start = 0;
			int end = docLength;
			HtmlElement temp = null;
			String openTagName = null;

			// Write range, if specified

			if (selection != null) {

				// Selection x is the start offset and y the length. For example, (10, 5) writes
				// positions 10 through 14, with end set to 15. Pretty indentation is turned off
				// for fragments.
				selectionOnly = selectOnly;
				pretty = false;
				start = selection.x;
				this.position = start;
				end = selection.x + selection.y;

				if (!selectionOnly) {

					// current becomes the element just before the range, or body at offset 0, and
					// last becomes the element at the start. The opening tags between them give
					// the fragment its surrounding context.
					if (start > 0) {
						current = (HtmlElement) model.getNode(start - 1).getAttributes();
					}
					else {
						current = (HtmlElement) tree.getBody();
					}

					last = (HtmlElement) model.getNode(start).getAttributes();

					// With a viewMode element set, context is opened from that element, or from
					// its parent when the start lies outside it. This happens only when largeFont
					// is set, or when the start lies inside viewMode and y is not -1.
					if (null != settings.viewMode) {

						if (settings.largeFont || (last.isDescendantOf(settings.viewMode) && this.selection.y != -1)) {

							if (last.isDescendantOf(settings.viewMode)) {
								current = (HtmlElement) settings.viewMode;
							}
							else {
								current = (HtmlElement) settings.viewMode.getParent();
							}

							emitBoundaryAt(MODE_OPEN, false, href);
						}
					}
					else {
						// Table trimming is on here, so renderRange skips BlockElement instances.
						// The opening happens only when the elements differ and the range is
						// non-empty or no fileName is given.
						if ((last != current) && (0 != selection.y || null == fileName)) {
							emitBoundaryAt(MODE_OPEN, true, href);
						}
					}

					// current is reset to the start element, so the main loop does not emit the
					// same opening tags a second time.
					current = (HtmlElement) model.getNode(start).getAttributes();
					needNewline = false;

				}
				else {
					boolean startOfTable = false;
					boolean endOfTable = false;

					// These flags record whether start sits at the first offset of its table cell,
					// and whether a table begins at start and ends inside the range. Any exception
					// while checking leaves both flags false.
					selectionRange = model.getTable(start);

					if (selectionRange != null) {

						try {
							if (selectionRange.getCell(start).getStartOffset() == start) {
								startOfTable = true;
							}

							if (selectionRange.getStartIndex() == start && selectionRange.getEndIndex() <= end) {
								endOfTable = true;
							}
						}
						catch (Exception withinCell) {
						}
					}

					// fileName holds the opening markup to wrap the selection in. startParent and
					// endParent are the elements of the first and last characters, lifted to their
					// parent when that character is a visible Displayable at the start, or an
					// invisible or locked one at the end.
					if (null != fileName) {

						Node startParent;

						if (endOfTable) {
							startParent = model.getTable(start).getElement().getParent();
						}
						else {
							TextNode run = model.getNode(start);
							startParent = run.getAttributes();

							if (run instanceof Displayable && ((Displayable) run).isVisible()) {
								startParent = startParent.getParent();
							}
						}

						if (start < end) {
							TextNode run = model.getNode(end - 1);
							Node endParent = run.getAttributes();

							if (run instanceof Displayable && (!((Displayable) run)
							                                       .isVisible() || ((Displayable) run)
									.isLocked())) {
								endParent = endParent.getParent();
							}

							// When the two ends differ, startParent is replaced by the ancestor
							// that findAncestorUnder returns relative to endParent, so the wrapper
							// spans both ends.
							if (startParent != endParent) {
								startParent = startParent.findAncestorUnder(endParent);
							}
						}

						// Tag name of the opening markup

						int marker = fileName.indexOf(" ", 2);
						// The tag name runs from index 1 to the first space, or else the first
						// '/', or else the first '>', searching from index 2. For example, "<span
						// class=x>" gives "span" and "<br/>" gives "br". If none of the three is
						// found, substring throws and the outer catch ends the write.
						if (marker == -1) {
							marker = fileName.indexOf("/", 2);
						}
						if (marker == -1) {
							marker = fileName.indexOf(">", 2);
						}
						openTagName = fileName.substring(1, marker);
						ImageResource image = (ImageResource) settings.getTags().get(openTagName);

						// For a tag accepted by isInlineTag, the wrapper's parent is moved up to
						// the nearest BlockElement. It is then moved further past any text-block
						// tags.
						if (isInlineTag(openTagName, settings.getIgnoredTags())) {

							while (!(startParent instanceof BlockElement)) {
								startParent = startParent.getParent();
							}

							while (BlockElement.isTextBlockTag(((HtmlElement) startParent).getTagName())) {
								startParent = startParent.getParent();
							}
						}

						// The wrapper cannot sit inside a self-closing element or directly under a
						// ul or ol list, so last climbs past those.
						last = (HtmlElement) startParent;

						while (last.isSelfClosing() || last.getTagName().equals("ul") || last.getTagName().equals(
								"ol")) {
							last = (HtmlElement) last.getParent();
						}

						// stash for later use
						temp = last;

						// temp keeps this container so the closing side can return to it. current
						// is the element before start, climbing out of self-closing elements,
						// unless start opens a cell of a table the range does not fully cover. In
						// that case current is the enclosing cell.
						if ((model.getFirstOffset() < start) && (!startOfTable || endOfTable)) {
							current = (HtmlElement) model.getNode(start - 1).getAttributes();

							while (current.isSelfClosing()) {
								current = (HtmlElement) current.getParent();
							}

						}
						else if (startOfTable && !endOfTable) {
							current = (HtmlElement) model.getTableMap().findEnclosingCell(
									model.getProperties(start).getElement());
						}

						// Tags are written from the preceding element to the wrapper's container,
						// then the wrapper markup itself, and then the start element is taken as
						// the new target.
						if (current != last) {
							emitBoundaryAt(this.mode, false, href);
						}

						output.append(fileName);
						last = (HtmlElement) model.getNode(start).getAttributes();

						// When the wrapper tag is both accepted by isInlineTag and a text-block
						// tag, current narrows to its child that contains the start element, if
						// that child is a BlockElement.
						if (isInlineTag(openTagName, null) && BlockElement.isTextBlockTag(openTagName)) {
							Node currentParent = Node.findChildContaining(current, last);

							if (null != currentParent && currentParent instanceof BlockElement) {
								current = (HtmlElement) currentParent;
							}
						}

						if (last.isSelfClosing()) {
							last = (HtmlElement) last.getParent();
						}

						// An empty closingMarkup means the wrapper writes no opening tags of its
						// own below current, so last is simply set to current.
						if ("".equals(closingMarkup)) {
							last = current;
						}
						else if (current != last) {
							emitBoundaryAt(MODE_OPEN, false, href);
						}
					}
					else if (null == fileName) {

						// Without wrapper markup, the selection opens from the element before it.
						// At the first cell of a partly covered table, the tags from the cell down
						// to the start element are written instead.
						if (start > 0 && (!startOfTable || endOfTable)) {
							current = (HtmlElement) model.getNode(start - 1).getAttributes();

						}
						else if (startOfTable && !endOfTable) {
							current = (HtmlElement) model.getTableMap().findEnclosingCell(
									model.getProperties(start).getElement());
							last = (HtmlElement) model.getNode(start).getAttributes();

							if (last != current) {
								emitBoundaryAt(MODE_OPEN, false, href);
							}
						}
					}
				}

				// Prevent mismatched tag error when current is span inside pre

				if (current != null && current.hasAncestor("pre")) {
					// Starting inside a pre element turns on pre rules from the first character,
					// so a span inside pre does not get indentation or full escaping.
					inPre = true;
				}
			}

			// position is still the start offset here, because the selection branch sets it before
			// any of this runs.
			currentRun = model.getProperties(position);
			byte runType = currentRun.getType();
			int runEnd = currentRun.getEnd();
			HtmlElement firstRunLast = (HtmlElement) model.getNode(position).getAttributes();
			boolean firstRunLastIsInline = isInlineTag(firstRunLast.getTagName(), settings.getIgnoredTags());
			HtmlElement body = (HtmlElement) tree.getBody();

			// A first run of type 6 that belongs directly to body is indented when the output ends
			// with a newline. If output is empty, charAt(-1) throws and the indent is appended
			// anyway.
			if (currentRun.getType() == 6 && pretty && body == currentRun.getElement()
			    && (!firstRunLastIsInline || firstRunLast == body)) {
				try {
					if (!inPre && output.charAt(output.length() - 1)
							== '\n') {
						output.append(indent);
					}
				}
				catch (Exception e) {
					output.append(indent);
				}
			}

			// The main loop writes each position once. Tags are emitted whenever the element
			// changes, and characters are escaped into pending.
			position = start;

			while (position < end) {

				previousChar = currentChar;
				currentChar = model.charAt(position);

				// A newline is requested at each run boundary, except in selection-only writes
				// where the previous run has type 6 or 8.
				if (runEnd == position) {

					if (!selectionOnly || 6 != model.getProperties(position - 1).getType()
					                      && 8 != model.getProperties(position - 1).getType()) {
						needNewline = true;
					}

					currentRun = model.getProperties(position);
					runType = currentRun.getType();
				}

				// A br inside pre is handled first. openTag turns it into a raw line break, and
				// pending is flushed so the break follows the text before it.
				last = (HtmlElement) model.getNode(position).getAttributes();

				if (inPre && last.getTagName().equals("br")) {
					this.output.append(pending.toString());
					pending.setLength(0);
					boundaryMode = this.mode;
					emitBoundary(boundaryMode, href);
				}
				else if ((last != current) && !(currentChar == '\n' && currentRun.getSize() > 1)) {

					// Tags are emitted when the element changes, except on a newline character
					// inside a run longer than one.
					if (start != position) {
						boundaryMode = this.mode;
					}

					emitBoundary(boundaryMode, href);
				}
				else if (last == current && needNewline && position != start) {
					// Same element but a new run: the buffered text is written and a CRLF starts
					// the new line.
					this.output.append(pending.toString());
					pending.setLength(0);
					this.output.append("\r\n");
				}

				// Indent at the start of a new run
				if (runEnd == position) {
					// After any boundary tags, the run end and type are refreshed. A type-6 run
					// that isInlineTag rejects is indented when the output ends on a newline.
					runEnd = currentRun.getEnd();
					runType = currentRun.getType();
					HtmlElement lastCurrent = (HtmlElement) model.getNode(position).getAttributes();
					boolean isInlineRun = isInlineTag(lastCurrent.getTagName(), settings.getIgnoredTags());
					if (runType == 6 && pretty && needNewline && !isInlineRun) {
						try {
							if (!inPre && output.charAt(output.length() - 1)
									== '\n') {
								output.append(indent);
							}
						}
						catch (Exception e) {
							output.append(indent);
						}
					}
				}

				needNewline = false;

				// Newline characters and the last document position write no text here. For
				// example, with docLength 20, position 19 goes to the padding branch below
				// instead.
				if ((currentChar != '\n') && (position != docLength - 1)) {

					if ((currentChar == '\r') || (currentChar == '\n')) {
						/* do nothing */
					}
					else {

						NodeType nodeType = model.getNodeType(position);

						if (nodeType == NodeType.TEXT || nodeType == NodeType.ANCHOR) {

							// Script content, and spaces in selection-only writes, go out
							// unescaped.
							if (last.getTagName().equals("script") 
									|| currentChar == ' ' && selectionOnly) {
								pending.append(currentChar);
							}
							else if (href != null && href.length() != 0) {

								// Escape character
								if (entityNames.containsKey(new Character(currentChar))
										&& currentChar <= 127 && (!inPre
									                              || currentChar == '&'
									                              || currentChar == '<'
									                              || currentChar == '>')) {

									// With an href, only table characters up to 127 are escaped:
									// &, <, >, the double quote and the space. Inside pre only &,
									// < and > are escaped. The following node decides how a space
									// is written.
									TextNode textNode = model.getNode(position + 1);

									// A space stays plain unless it is followed by another text or
									// anchor space in the same element, follows a newline or '\0',
									// or is the first character of a selection-only range. Those
									// cases write U+00A0. For example, "a   b" becomes two U+00A0
									// characters and then one plain space.
									if (currentChar == ' ' && !(((textNode.getChar() == ' ')
									                             && last == textNode.getAttributes()
									                             && (textNode.getNodeType() == NodeType.TEXT
									                                 || textNode.getNodeType() == NodeType.ANCHOR)))
									    && !(previousChar == '\n')
									    && !(previousChar == '\0')
									    && !(selectOnly && selection != null && position == selection.x)) {
										pending.append(currentChar);
									}
									else if (currentChar == ' ') {
										// ...use non-breaking space for spaces that would collapse
										pending.append('\u00A0');
									}
									else if (settings.isAutoIndent()) {
										// autoIndent selects numeric references, e.g. '&' becomes
										// &#38;; otherwise the named form &amp; is used.
										pending.append("&#").append((int) currentChar).append(";");
									}
									else {
										pending.append("&").append(
												entityNames.get(new Character(currentChar))).append(";");
									}
								}
								else {
									// Not escaped
									pending.append(currentChar);
								}
							}
							else if (entityNames.containsKey(new Character(currentChar))
							         && (!inPre
							             || currentChar == '&'
							             || currentChar == '<'
							             || currentChar == '>')) {

								// special chars can't be escaped in pre,
								// except for &, < and >
								// ...get following char
								TextNode currentCharNode = model.getNode(position + 1);

								// Without an href, every table character is escaped, except inside
								// pre where only &, < and > are. A space stays plain under the
								// same rule as above, or when the next node is Displayable.
								// Otherwise it becomes &#160; or &nbsp;.
								if (currentChar == ' ' && !(((currentCharNode.getChar() == ' ')
								                             && last == currentCharNode.getAttributes()
								                             && (currentCharNode.getNodeType() == NodeType.TEXT
								                                 || currentCharNode.getNodeType() == NodeType.ANCHOR)))
								    && !(previousChar == '\n')
								    && !(previousChar == '\0')
								    && !(selectOnly && selection != null && position == selection.x)) {
									pending.append(currentChar);
								}
								else if (currentChar == ' '
								         && (currentCharNode instanceof Displayable)) {
									pending.append(currentChar);
								}
								else {
									// For example, a double quote becomes &#34; when autoIndent is
									// set and &quot; otherwise.
									if (settings.isAutoIndent()) {
										if (currentChar == ' ') {
											pending.append("&#160;");
										}
										else {
											pending.append("&#").append((int) currentChar).append(";");
										}
									}
									else {
										pending.append("&").append(
												entityNames.get(new Character(currentChar))).append(";");
									}
								}
							}
							else if (currentChar > 127) {
								// Characters above 127 without an entity name become numeric
								// references, e.g. U+0101 becomes &#257;.
								pending.append("&#").append((int) currentChar).append(";");
							}
							else {
								// Plain characters up to 127 without an entity name are buffered
								// unchanged.
								pending.append(currentChar);
							}
						}
						else if (nodeType == NodeType.ELEMENT) {

							// Only element nodes whose isForType is true produce output, and their
							// text is written directly after the flushed pending text.
							if (((DocumentNode) model.getNode(position)).isForType()) {
								output.append(pending.toString());
								pending.setLength(0);
								appendNested();
							}
						}
						/* else ignore (parse point at end of block tags) */
					}
				}
				else if ((currentRun != null) && (currentRun.getSize() == 1) && cellPad == null && !inPre) {

					// This runs at a newline or the last position, for a single-position run
					// outside pre with no cell pad pending. Full writes with isSelectable get a
					// non-breaking space so an empty block keeps its height, and selection-only
					// writes of type-6 runs get MarkupParser.signature.
					if (!selectionOnly && settings.isSelectable()) {
						if (href != null && href.length() != 0) {
							// href selects a raw U+00A0, autoIndent selects &#160;, otherwise
							// &nbsp;. closeTag uses the same three forms for cell padding.
							output.append("\u00A0");

						}
						else if (settings.isAutoIndent()) {
							output.append("&#160;");
						}
						else {
							output.append("&nbsp;");
						}
					}
					else if (selectionOnly && !last.getTagName().equals("hr")) {

						if (runType != 6) {
							if (runType == 8 && currentRun.getStart() > model.getFirstOffset()
							    && model.getProperties(currentRun.getStart() - 1).getElement()
							            .isDescendantOf(currentRun.getElement())) {
							}
						}
						else {
							output.append(MarkupParser.signature);
						}
					}
				}

				this.position++;
			}

			// Write pending text

			if (pending.length() != 0) {
				// Text left after the last tag change is flushed before the closing tags.
				this.output.append(pending.toString());
				pending.setLength(0);
			}

			// A whole-document write that ends directly in body puts the body's closing tags on
			// their own line.
			if (last != null && last.getTagName().equals("body") && selection == null) {
				if (0 < output.length() && output.charAt(output.length() - 1) != '\n') {
					output.append("\r\n");
				}
			}

			// Emit remaining closing tags

			if (selection == null) {
				// Closes from the last element upward. With includeBorders it stops below body,
				// leaving body's close to the stack loop. Without it, it climbs to the root.
				HtmlElement docReturn = null;

				if (includeBorders) {
					docReturn = (HtmlElement) tree.getBody();
				}

				output.append(renderSiblings(last, docReturn, false, href));

			}
			else if (selectionOnly) {

				// A selection-only range that reaches the document end closes everything up to,
				// but not including, body.
				if (position >= docLength) {
					HtmlElement docReturn = (HtmlElement) tree.getBody();
					output.append(renderSiblings(last, docReturn, false, href));
				}
				else {

					Node siblingInFollowingScope = model.getNode(position).getAttributes();

					if (null != closingMarkup) {

                        // The wrapper's closing side mirrors its opening. It closes back to the
                        // stored container, narrowing to the text block child when the wrapper tag
                        // is also a text block, and then writes closingMarkup.
                        last = temp;

						if (isInlineTag(openTagName, null) && BlockElement.isTextBlockTag(openTagName)) {
							Node currentParent = Node.findChildContaining(last, current);

							if (null != currentParent && currentParent instanceof BlockElement) {
								last = (HtmlElement) currentParent;
							}
						}

						if (current != last) {

							emitBoundaryAt(MODE_CLOSE, false, href);
						}

						output.append(closingMarkup);
						current = temp;
						lastClosed = temp;

						// ...use closing tags from following text
						last = (HtmlElement) model.getNode(end).getAttributes();
						// After the wrapper closes, tags are reopened toward the element at end,
						// so the text after the selection keeps its structure.
						if (last.isSelfClosing()) {
							last = (HtmlElement) last.getParent();
						}
						if (current != last) {
							emitBoundaryAt(this.mode, false, href);
						}
					}
					else {

						// No trim is taking place, so just descend to next block
						last = (HtmlElement) siblingInFollowingScope;

						// Moving to an hr, or to a self-closing BlockElement, only closes the
						// current tags. Anything else both closes and opens.
						if (last != current) {
							if (!last.getTagName().equals("hr")
							    && (!(last instanceof BlockElement) || !last.isSelfClosing())) {
								emitBoundary(this.mode, href);
							}
							else {
								emitBoundary(MODE_CLOSE, href);
							}
						}
						else {
							// Only render a closing tag if trailing node isn't visible
							try {
								// When the selection ends in the same element, that element is
								// closed only if the last node is an invisible CHAR or ELEMENT
								// node. Cast or lookup failures are ignored.
								TextNode trailing = model.getNode(position - 1);
								if ((trailing.getNodeType() == NodeType.CHAR || trailing.getNodeType() == NodeType.ELEMENT)
								    && !((Displayable) trailing).isVisible()) {
									output.append(pending.toString());
									pending.setLength(0);
									output.append(renderClose(last, href));
								}
							}
							catch (Exception ex) {
							}
						}
					}

					// The signature is appended when the following run, of type 6 or 8, is neither
					// self-closing nor a block. This applies when either the wrapper tag passes
					// isInlineTag or the run starts exactly at the selection end.
					if (cellPad == null && !inPre && null != (currentRun = model.getProperties(position))
					    && (currentRun.getType() == 6 || currentRun.getType() == 8)
					    && (null != openTagName && isInlineTag(openTagName, settings.getIgnoredTags())
					        || currentRun.getStart() == position)
					    && !((HtmlElement) currentRun.getElement()).isSelfClosing()
					    && !((HtmlElement) currentRun.getElement()).isBlock()) {
						output.append(MarkupParser.signature);
					}
				}
			}
			else if (!selectionOnly && selection != null) {

				// A selection written with context closes back out to the element before the
				// following text. With largeFont set, it closes to viewMode's parent instead.
				last = (HtmlElement) model.getNode(position).getAttributes();

				if (null != settings.viewMode) {

					if (settings.largeFont) {
						last = (HtmlElement) settings.viewMode.getParent();
						emitBoundary(MODE_CLOSE, href);
						last = (HtmlElement) model.getNode(position).getAttributes();
					}

				}
				else {
					if (last != current) {
						emitBoundary(MODE_CLOSE, href);
					}
				}
			}

			// Close any tags open on stack

			int ct = 0;

			// Each closeTag call pops one element, so the loop ends once every element that
			// openTag pushed has been closed.
			while (!selectionOnly && !openElements.isEmpty()) {

				HtmlElement openElement = (HtmlElement) openElements.peek();
				output.append(renderSiblings(openElement, openElement, true, href));

				if (topNode == null) {
					topNode = new Vector();
				}

				if (!topNode.contains(openElement)) {
					topNode.insertElementAt(openElement, ct++);
				}
			}

			// An exception anywhere leaves done false and keeps whatever was already appended to
			// output.
			done = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as emitBoundaryAt with table trimming turned off.
	 */
	void emitBoundary(int boundaryMode, String href) {
		emitBoundaryAt(boundaryMode, false, href);
	}


	/**
	 * Writes the tags that move the open state from current to last, then makes last current.
	 * MODE_OPEN suppresses the closing side and MODE_CLOSE suppresses the opening side.
	 */
	void emitBoundaryAt(int boundaryMode, boolean trimTables, String href) {

		// At the end of the selection, climb out of self-closing and block elements

		if (null != this.selection) {

			// At the exact end of the selection, last climbs out of self-closing and block
			// elements that are not BlockElement instances, staying below their common ancestor
			// with current. This keeps a trailing element from being opened.
			if (last != current && position == this.selection.x + this.selection.y) {

				Node lca = last.findAncestorUnder(current);

				while (last.isDescendantOf(lca) && (last.isSelfClosing() || last.isBlock())
				       && (!(last instanceof BlockElement))) {
					last = (HtmlElement) last.getParent();
				}
			}
		}


		// Nothing to do when already at the target element
		if (last == current) {
			return;
		}

		// Pending text is flushed before any tag, so it stays inside the element that was current
		// when it was read.
		output.append(pending.toString());
		pending.setLength(0);
		HtmlElement temp = null;

		// When last.containsSibling(current) holds, only the opening tags from below current down
		// to last are written.
		if (last.containsSibling(current)) {
			if (boundaryMode != MODE_CLOSE) {
				output.append(renderRange(current, last, false, trimTables));
			}

		}
		else if (current != null && current.containsSibling(last)) {
			// When current.containsSibling(last) holds, only the closing tags from current up to,
			// but not including, last are written.
			if (boundaryMode != MODE_OPEN) {
				output.append(renderSiblings(current, last, false, href));
			}

		}
		else if (current != null && current.isDescendantOrSelf(last.getContainer())) {

			// When last's container is current or one of its ancestors, the tags are closed up
			// through that container and then last alone is opened.
			if (boundaryMode != MODE_OPEN) {
				output.append(renderSiblings(current, (HtmlElement) last.getContainer(), true, href));
			}

			if (boundaryMode != MODE_CLOSE) {
				output.append(renderRange(last, last, true, trimTables));
			}

		}
		else if ((temp = findCommonParent(current, last)) != null) {

			// Otherwise the tags are closed up through the container of the branch point that
			// findCommonParent returns, then opened from that point down to last.
			if (boundaryMode != MODE_OPEN) {
				output.append(renderSiblings(current, (HtmlElement) temp.getContainer(), true, href));
			}

			if (boundaryMode != MODE_CLOSE) {
				output.append(renderRange(temp, last, true, trimTables));
			}
		}
		else {
			// No relation was found between the two elements, so a diagnostic is printed and no
			// tags are written.
			System.out.println("ro-10016\n" + position + ", " + current.toString() + '\n' + last.toString());
		}

		// current moves to last in every case, including the diagnostic one, so the next
		// comparison starts from the new element.
		current = last;
	}

	/**
	 * Parses the given markup with a new parser
	 */
	MarkupParser parseMarkup(String markup) {

		// A parse failure is swallowed, and the parser that was created is returned anyway and
		// also kept in the parser field.
		parser = new MarkupParser();

		try {
			parser.setName(markup);
		}
		catch (Exception e) {
			/* can't parse, so do nothing */
		}
		return parser;
	}

	/**
	 * Returns html image tag at the current position
	 */
	String imageTag(HtmlElement image) {

		// An image is written only when the character at position is a space. Any other character
		// gives an empty string.
		String response = "";
		char startChar = model.charAt(position);

		if (startChar != ' ') {
			return response;
		}

		URL location = model.getUrl(position);
		ImageElement imel = null;
		TextNode node = model.getNode(position);
		boolean showImage = false;

		// ATTRIBUTE nodes are read as ImageElement, and any other node is read as ImageNode for
		// the shown flag.
		if (model.getNodeType(position) == NodeType.ATTRIBUTE) {
			imel = (ImageElement) node;
			showImage = imel.isShowImage();

		}
		else {
			ImageNode iel = (ImageNode) node;
			showImage = iel.isImageShown();
		}

		try {
			HtmlElement thisImage = (HtmlElement) image.clone();

			// The relative src is put on the clone, so the element in the tree keeps its own
			// attributes. This happens only for shown images when imageBase is null.
			if (showImage && imageBase == null) {
				// Make the image location relative to the base URL
				String altImage = UrlCodec.relativeUrl(baseUrl, location);
				thisImage.getAttributes().put("src", altImage);
			}

			// renderNode also pushes the image onto openElements unless it is self-closing. Any
			// exception returns the empty string.
			response = renderNode(thisImage);
		}
		catch (Exception e) { /* fall through */ }
		return response;
	}

	/**
	 * Returns html anchor tag
	 */
	String linkTag(HtmlElement link) {

		String response = "";

		try {
			// Opens the anchor through renderNode on a clone, and returns an empty string if
			// cloning or rendering throws.
			response = renderNode((HtmlElement) link.clone());
		}
		catch (Exception e) { /* fall through */ }
		return response;
	}

	/* Appends the text of the element node at the current position */

	void appendNested() {

		DocumentNode n = (DocumentNode) model.getNode(position);
		output.append(n.getText());
	}

	public String getOutput() {
		return output.toString();
	}

	public void reset() {
	}

	/**
	 * True before any write and after a writeRange that finished without an exception.
	 */
	public boolean isDone() {
		return done;
	}

	public Node getLastClosed() {
		return lastClosed;
	}


	// Returns the ancestor of 'to' just below the first one that contains 'from'

	HtmlElement findCommonParent(HtmlElement from, HtmlElement to) {

		// Walks up from to and returns the element visited just before the first ancestor that
		// from.containsSibling accepts. For example, with a span in a p in a div, where only the
		// div is accepted, it returns the p. It returns to itself if to is accepted, and null on
		// reaching from or the root.
		HtmlElement lca = to;
		HtmlElement markup = to;

		while (null != markup && markup != from) {
			if (from.containsSibling(markup)) {
				return lca;
			}
			else {
				lca = markup;
			}

			// Ascend to the next ancestor
			markup = (HtmlElement) markup.getParent();
		}

		return null;
	}


	/**
	 * Opens the element and records it on openElements.
	 */
	String renderNode(HtmlElement element) {
		return openTag(element, true);
	}

	/**
	 * Builds an opening tag with its prefix text, attributes and element text. It also updates the
	 * indent, inPre, cellPad and needNewline state that closeTag and writeRange rely on.
	 */
	String openTag(HtmlElement element, boolean addToOpenList) {

		StringBuffer b = new StringBuffer();

		// Control line breaks in pre text areas

		if (inPre && element.getTagName().equals("br")) {
			// Inside pre, a br becomes a bare CRLF. It is not pushed onto openElements and the
			// indent is not changed.
			b.append("\r\n");
			return b.toString();
		}

		// We nest deeper for block tags, so indent
		boolean inlineTag = isInlineTag(element.getTagName(), settings.getIgnoredTags());

		// On empty output, charAt(-1) throws and the newline is written anyway.
		if (needNewline) {
			try {
				if (output.charAt(output.length() - 1) != '\n') {
					b.append("\r\n");
				}
			}
			catch (Exception e) {
				b.append("\r\n");
			}
		}

		// Write out any prefix text stored with element

		if (element.getPrefixText() != null) {

			// Prefix text goes on its own line before the tag, indented for tags accepted by
			// isInlineTag.
			if (!inPre && inlineTag) {
				b.append(indent);
			}

			b.append(element.getPrefixText()).append("\r\n");
		}

		String name = element.getTagName();
		boolean inlineNode = isInlineNode(element, settings.getIgnoredTags());

		// Indent, then open tag; tagless elements are skipped
		if (null != name && !name.equals("")) {

			if (!inPre && (inlineTag || needNewline)) {
				b.append(indent);
			}

			b.append("<").append(name);

			// Add starting tags to 'open' stack
			if (!selectionOnly && addToOpenList && !element.isSelfClosing()) {
				// Self-closing tags are never pushed because they get no closing tag, and in
				// selection-only mode nothing is pushed.
				openElements.push(element);
			}

			// ...include any attribute values
			AttributeTable thisAttr = element.getAttributes();

			if (thisAttr != null && thisAttr.size() > 0) {

				// Attributes are written in the order the table enumerates them.
				Enumeration keys = thisAttr.keys();
				String key;

				while (keys.hasMoreElements()) {

					key = (String) keys.nextElement();
					String aValue = thisAttr.get(key);
					b.append(" ").append(key);

					// Minimized attribute, value omitted outside XHTML
					if (aValue.equals(key) && !xhtml) {
					}
					else {

						// Use single quotes when the value contains double quotes
						if (-1 == aValue.indexOf("\"")) {
							// A value containing a double quote is wrapped in single quotes, and
							// any single quotes inside it become &#39;. For example, say "it's"
							// becomes 'say "it&#39;s"'.
							b.append("=\"").append(aValue).append("\"");
						}
						else {
							b.append("='").append(aValue.replace("'", "&#39;")).append("'");
						}
					}
				}
			}

			// ...img requires an alt attribute
			if (name.equals("img") && (thisAttr.get("alt") == null)) {
				// An img without alt gets alt="" appended.
				b.append(" ").append("alt").append("=\"\"");
			}

			// Handle processing instructions
			if (name.startsWith("?")) {

				// A processing instruction gets " ?" before the closing bracket unless the tag
				// text already ends in '?'. For example, <?xml version="1.0" becomes <?xml
				// version="1.0" ?>.
				if ('?' == b.charAt(b.length() - 1)) {
					// Do nothing
				}
				else {
					b.append(" ?");
				}

			}
			// End tags for self-closing elements (XHTML only)
			else if (element.isSelfClosing() && xhtml) {
				// Only XHTML output marks self-closing tags with " /".
				b.append(" /");
			}

			b.append(">");

			// Elements that isInlineNode accepts put their content on the next line.
			if (inlineNode) {
				b.append("\r\n");
			}

			// Prevent formatting inside pre elements

			if (name.equals("pre")) {
				inPre = true;
			}
		}

		// Write element text after the open tag

		if (element.getText() != null) {

			if (!inPre && inlineNode && inlineTag) {
				b.append(indent);
			}

			b.append(element.getText());

			if (inlineNode) {
				b.append("\r\n");
			}
		}

		// A td or th that isInlineNode rejects asks closeTag for a pad when this is a full write
		// and isScrollable is set. The current run must also be a single position whose character
		// is not a space.
		if ((element.getTagName().equals("td")
		     || element.getTagName().equals("th")) && !inlineNode) {

			if (!selectionOnly && settings.isScrollable()
			    && null != currentRun && currentRun.getSize() == 1 && (' ' != currentChar)) {
				cellPad = Boolean.TRUE;
			}
			else {
				cellPad = Boolean.FALSE;
			}
		}

		// Increase indent for subsequent block render calls
		if (pretty && !inPre && inlineTag && !element.isSelfClosing()) {

			// The indent is rebuilt from scratch at four spaces per level.
			indentLevel++;
			indentBuffer.setLength(0);

			for (int i = 0; i < indentLevel; i++) {
				indentBuffer.append("    ");
			}

			indent = indentBuffer.toString();
		}

		// The newline request is used up by this tag.
		needNewline = false;

		return b.toString();
	}


	String renderSpan(HtmlElement start, HtmlElement end, boolean includeStart) {
		return renderRange(start, end, includeStart, false);
	}


	/**
	 * Opens every element on the path from start down to end, including start only when
	 * includeStart is set. With trimTables, BlockElement instances are skipped.
	 */
	String renderRange(HtmlElement start, HtmlElement end, boolean includeStart, boolean trimTables) {

		StringBuffer b = new StringBuffer();

		// The pending newline goes straight to output rather than into the returned text, so it
		// comes before the tags when the caller appends them.
		if (needNewline) {
			try {
				if (output.charAt(output.length() - 1) != '\n') {
					output.append("\r\n");
				}
			}
			catch (Exception e) {
				output.append("\r\n");
			}

			needNewline = false;
		}

		Node node = start;

		while (node != null) {

			HtmlElement el = (HtmlElement) node;

			if ((el != start) || includeStart) {
				// Skip block elements when trimming
				if (!trimTables || !(el instanceof BlockElement)) {

					// img and a go through imageTag and linkTag, so images get a relative src and
					// anchors are cloned before rendering.
					if (el.getTagName().equals("img")) {
						b.append(imageTag(el));
					}
					else if (el.getTagName().equals("a")) {
						b.append(linkTag(el));
					}
					else {
						b.append(renderNode(el));
					}
				}
			}

			if (el == end) {
				break;
			}

			// The walk ends when no child on the way to end is found.
			node = Node.findChildContaining(node, end);
		}

		return b.toString();
	}

	String renderClose(HtmlElement element, String host) {
		return closeTag(element, true, host);
	}

	/**
	 * Writes the closing tag and suffix text. It lowers the indent and, in full writes, pops
	 * openElements to keep the stack matched with the tags in output.
	 */
	String closeTag(HtmlElement element, boolean removeFromOpenList, String hostURL) {

		StringBuffer b = new StringBuffer();

		// Pad the cell when requested by the opening tag
		if (cellPad != null && cellPad) {
			// The cell pad is written just before the closing tag, using U+00A0, &#160; or &nbsp;
			// following the same rule as the text loop.
			if (hostURL != null && hostURL.length() != 0) {
				b.append("\u00A0");
			}
			else if (settings.isAutoIndent()) {
				b.append("&#160;");
			}
			else {
				b.append("&nbsp;");
			}
		}

		// The pad request is cleared after any closing tag, so it applies only to the cell that
		// set it.
		cellPad = null;

		boolean inlineTag = isInlineTag(element.getTagName(), settings.getIgnoredTags());
		String name = element.getTagName();

		// Write close tags and suffix text to stream

		if (!element.isSelfClosing() && null != name && !name.equals("")) {

			// Decrease indent for subsequent block render calls
			if (pretty && !inPre && inlineTag) {

				// The level stops at zero, so extra closes cannot produce a negative indent.
				indentLevel--;

				if (indentLevel < 0) {
					indentLevel = 0;
				}

				indentBuffer.setLength(0);

				for (int i = 0; i < indentLevel; i++) {
					indentBuffer.append("    ");
				}

				indent = indentBuffer.toString();
			}

			boolean isCloseTagInline = isInlineNode(element, settings.getIgnoredTags());

			// The closing tag is indented only when it starts its own line.
			if (!inPre && inlineTag && isCloseTagInline) {
				b.append(indent);
			}

			b.append("</").append(name).append('>');

			// Processing instructions have no closing tag
			if (name.startsWith("?")) {
				// Processing instructions have no closing tag, so that text is dropped, while the
				// newline and suffix text below are still added.
				b.setLength(0);
			}

			if (inlineTag) {
				b.append("\r\n");
			}

			// Write suffix text to stream

			if (element.getSuffixText() != null) {

				if (!inPre && isCloseTagInline && inlineTag) {
					b.append(indent);
				}

				b.append(element.getSuffixText());
				if (isCloseTagInline) {
					b.append("\r\n");
				}
			}

			// In full writes the stack is popped. A closing tag with nothing left on the stack
			// gets its opening tag inserted into output at insertOffset without being pushed.
			if (!selectionOnly && removeFromOpenList) {

				if (openElements.isEmpty()) {
					// Closing tag without a matching open tag
					output.insert(insertOffset, openTag(element, false));
				}
				else {
					// Remove closed tags from 'open' stack
					HtmlElement temp = (HtmlElement) openElements.pop();

					// A popped element with a different tag name prints a diagnostic, but the
					// close is still written.
					if (!temp.getTagName().equals(element.getTagName())) {
						System.out.println("ro-10017\n" + position + ", " + temp.toString() + '\n' + element.toString());
					}
				}
			}

			// Remove preformat flag after last
			// tag has been output

			if (name.equals("pre")) {
				// The pre flag is cleared only after the pre's own closing tag.
				inPre = false;
			}
		}
		return b.toString();
	}


	/**
	 * Closes start, then each parent in turn, until end is reached, closing end too only when
	 * includeEnd is set. If end is not an ancestor, it climbs to the root.
	 */
	String renderSiblings(HtmlElement start, HtmlElement end, boolean includeEnd, String href) {

		StringBuffer b = new StringBuffer();
		HtmlElement siblingCurrent = start;

		while (siblingCurrent != null) {

			if ((siblingCurrent != end) || includeEnd) {
				// ...add a newline before closing an enclosing body
				if (siblingCurrent != start && siblingCurrent.getTagName().equals("body")) {

					// A body closed above the first element starts on a new line.
					if (b.length() > 0) {
						if (b.charAt(b.length() - 1) != '\n') {
							b.append("\r\n");
						}
					}
				}

				b.append(renderClose(siblingCurrent, href));
			}

			if (siblingCurrent == end) {
				break;
			}

			siblingCurrent = (HtmlElement) siblingCurrent.getParent();
		}
		return b.toString();
	}


	/**
	 * Writes element and its subtree depth-first, stopping as soon as ref is reached and returning
	 * true. Elements on the path to ref are left open, and so stay on openElements.
	 */
	boolean writeNode(StringBuffer b, HtmlElement element, HtmlElement ref, boolean styleMode, String href, boolean contentOnly) {

		// Render, then recurse into children
		if ((!element.getTagName().equals("style") || styleMode) && !contentOnly) {
			b.append(renderNode(element));
		}

		// ...content only: write the element text
		if (element.getText() != null && contentOnly) {
			b.append(element.getText());
		}

		// The CSS goes inside an HTML comment in the style element.
		if (element.getTagName().equals("style") && styleMode) {
			b.append(indent).append("<!--\r\n");
			String css = settings.getHistoryBuffer().toString();

			// With indentation active, each line of the CSS is prefixed with the indent. For
			// example, "a{}\nb{}" becomes two indented lines, each ending in "\n".
			if (indent.length() > 0) {
				StringTokenizer st = new StringTokenizer(css, "\n");

				while (st.hasMoreElements()) {
					String next = st.nextToken();
					b.append(indent).append(next).append("\n");
				}
			}
			else {
				b.append(css);
			}

			b.append(indent).append("-->\r\n");
		}

		// ref itself is opened, but its children and closing tag are left for the caller.
		if (element == ref) {
			// Stop at the reference element
			return true;
		}

		HtmlElement child = (HtmlElement) element.getFirstChild();

		while (child != null) {
			if (writeNode(b, child, ref, styleMode, href, false)) {
				return true;
			}
			child = (HtmlElement) child.getNextSibling();
		}

		// Self-closing elements, tagless elements, style when styleMode is off, and the
		// contentOnly element itself get no closing tag.
		if (!(element.isSelfClosing() || element.getTagName().equals("")
		      || element.getTagName().equals("style") && !styleMode) && !contentOnly) {
			b.append(renderClose(element, href));
		}

		return false;
	}


	/**
	 * Returns what BlockElement.isBlockTag reports for the name, with the ignore list passed
	 * through.
	 */
	boolean isInlineTag(String name, Vector ignore) {
		boolean isInline = BlockElement.isBlockTag(name, ignore);

		// In raw mode scripts are formatted like block tags
		if (rawMode && name.equals("script")) {
			// In raw mode, a script tag is always reported as true.
			isInline = true;
		}

		return isInline;
	}

	/**
	 * Decides whether the element's content goes on separate lines from its tags.
	 */
	public static boolean isInlineNode(HtmlElement element, Vector ignore) {

		// Tags that isBlockTag rejects are never treated this way.
		if (!BlockElement.isBlockTag(element.getTagName(), ignore)) {
			return false;
		}

		// Self-closing and style elements always qualify. Any other element qualifies only when
		// hasContent finds a matching descendant.
		if (element.isSelfClosing()) {
			return true;
		}

		if (element.getTagName().equals("style")) {
			return true;
		}

		return hasContent(element, ignore);
	}


	/**
	 * Returns whether the element contains any block tag
	 * or any of the given extra tags
	 */
	static boolean hasContent(HtmlElement element, Vector ignoreList) {
		// Checks every block tag first, then each extra tag name in the list. A null or empty list
		// adds no matches.
		String tags[] = BlockElement.getBlockTags();
		int len = tags.length;

		for (int t = 0; t < len; t++) {
			if (element.collectMatching(tags[t], false).getLength() != 0) {
				return true;
			}
		}

		if (ignoreList == null) {
			return false;
		}

		int ignoreListSize = ignoreList.size();

		if (ignoreListSize == 0) {
			return false;
		}

		for (int u = 0; u < ignoreListSize; u++) {
			String value = (String) ignoreList.elementAt(u);
			if (element.collectMatching(value, false).getLength() != 0) {
				return true;
			}
		}
		return false;
	}
}
