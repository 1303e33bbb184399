/*
 * Reads an XML-style configuration text with HtmlTokenizer, checks its nesting and attributes, and
 * hands the resulting settings to an EditorState. The constructor wraps the text in a tokenizer.
 * parse() then pulls tokens one at a time, sending tags to handleTag and unescaped text to
 * handleText. These share a stack of open tag ids, the id of the innermost open tag, and pending
 * values such as font names, custom tag name, icons and flags; start tags and text fill the
 * pending values and the matching end tag uses them. Elements written as empty tags take effect at
 * once, and some settings reach the host as each tag is read, while the collected lists and maps
 * are pushed at the end once the whole input has been accepted.
 */
package com.dallator.eop.bean.cleanup;

import com.dallator.eop.editor.html.HtmlTokenizer;
import com.dallator.eop.editor.html.ParseException;
import com.dallator.eop.editor.html.Tag;

import java.awt.Color;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Class to parse the XML configuration data and to pass the settings found
 * to the editor state.
 */

public class ConfigParser {
	protected Reader reader;

	/**
	 * Created only when the constructor gets non-empty text; parse reads tokens from it and puts
	 * its line number in error messages.
	 */
	protected HtmlTokenizer scanner;

	/**
	 * One Tag reused for every tag token: parse resets and refills it before each handleTag call,
	 * so its name and attributes always belong to the tag just read.
	 */
	protected Tag currentTag = null;

	/**
	 * Holds an Integer id for each open start tag, pushed in handleTag's start branch and popped
	 * by the matching end tag; anything left here when input ends fails the parse.
	 */
	protected Stack tagStack = new Stack();

	/**
	 * Id of the innermost open tag. It starts as TAG_UNUSED so the first tag is accepted, and
	 * becomes TAG_NONE when the outermost element closes, after which parse rejects any further
	 * tag or non-blank text.
	 */
	protected int currentTagId = 0;

	/**
	 * Tag name to Integer id, filled once by the static block; a tag whose name has no entry fails
	 * the parse unless it is an XML declaration.
	 */
	protected static Hashtable tagIds = new Hashtable();

	/**
	 * Set to false by the constructor for null or empty text, which makes parse throw with
	 * emptyConfigMessage.
	 */
	protected boolean hasInput = true;

	String pendingText;

	Integer pendingSize;

	Color defaultColor;

	byte flags;

	Boolean enabledFlag;

	Boolean clientSideFlag;

	Boolean cleanupFlag;

	/**
	 * fontName comes from the font start tag and the two others from text inside renderedfont and
	 * exportedfont; all three are cleared after the font end tag adds them to fontMapping.
	 */
	String fontName;

	String renderedFontName;

	String exportedFontName;

	/**
	 * customTagName, startIcon, endIcon, icon and dialogClassName gather one custom tag's settings
	 * between its start and end tags until it is registered with the editor core.
	 */
	String customTagName;

	String startIcon;

	String endIcon;

	String icon;

	String dialogClassName;

	/**
	 * Stays null unless a fontmapping tag appears; a font end tag with collected names fails the
	 * parse while it is null, and parse hands it to the host even when null.
	 */
	com.dallator.eop.editor.resources.FontRegistry fontMapping;

	/**
	 * Keyed by the Color object parsed from a color tag's rgb attribute, with its desc attribute
	 * as value; colors without desc get no entry.
	 */
	Hashtable colorDescriptions;

	/**
	 * Custom tag name to the object returned by createCustomTag; a repeated name replaces the
	 * earlier entry here, while customTagNames gets the name appended once per registration.
	 */
	Hashtable customTags;

	/**
	 * Names of registered custom tags whose blockElement flag was true, in config order.
	 */
	Vector blockTagNames;

	/**
	 * Spelling checker name to its properties attribute; a repeated name keeps the last
	 * properties.
	 */
	Hashtable spellingCheckers;

	Hashtable attributeMap;

	String validatingErrorMessage = "validating error";

	String unknownTagMessage = "unknown tag";

	String emptyConfigMessage = "empty config file";

	/**
	 * Created with the parser, unlike the other lists; parse first adds the host's "PSD" language
	 * string, then each recognized paragraphstyle tag appends one more entry.
	 */
	Vector pageTitles = new Vector();

	/**
	 * Null until a fontsizes tag creates it; each fontsize element appends its size attribute as a
	 * string, and a fontsize read while it is null fails the parse.
	 */
	Vector fontSizes;

	Vector colors;

	Vector customTagNames;

	/**
	 * Each name is framed by underscores so the lookup of "_" + name + "_" matches whole names
	 * only: "br" finds "_br_", while "b" searches for "_b_" and finds nothing.
	 */
	private String voidTags = "_isindex_basefont_input_col_area_img_param_br_hr_link_meta_base_";

	/**
	 * emptyTag, alwaysShow, readOnlyTag, readOnlyArea and blockElement are recomputed from each
	 * customtag or emptycustomtag start and passed to createCustomTag when that tag is registered.
	 */
	boolean emptyTag;

	boolean alwaysShow;

	boolean readOnlyTag;

	boolean readOnlyArea;

	boolean blockElement;

	int depth;

	static Hashtable nextFontSize;

	/**
	 * Receives every parsed setting; also supplies language strings, the editor core that builds
	 * custom tags, and the code base for resolving the tidy config path.
	 */
	com.dallator.eop.bean.state.EditorState host;

	/**
	 * tag identifier for an invalid or unknown tag.
	 */
	public final static int TAG_NONE = -1;

	/**
	 * tag identifier for initial conditions.
	 */
	public final static int TAG_UNUSED = 0;

	/**
	 * tag identifier for the config tag.
	 */
	public final static int TAG_CONFIG = 1;

	/**
	 * tag identifier for the paragraphstyles tag.
	 */
	public final static int TAG_PARAGRAPH_STYLES = 2;

	/**
	 * tag identifier for the style tag.
	 */
	public final static int TAG_STYLE = 3;

	/**
	 * tag identifier for the fontface tag.
	 */
	public final static int TAG_FONT_FACE = 4;

	/**
	 * tag identifier for the fontsize tag.
	 *
	 * @see #TAG_FONT_SIZES
	 */
	public final static int TAG_FONT_SIZE = 5;

	/**
	 * tag identifier for the fontcolor tag.
	 */
	public final static int TAG_FONT_COLOR = 6;

	/**
	 * tag identifier for the bold tag.
	 */
	public final static int TAG_BOLD = 7;

	/**
	 * tag identifier for the italic tag.
	 */
	public final static int TAG_ITALIC = 8;

	/**
	 * tag identifier for the underline tag.
	 */
	public final static int TAG_UNDERLINE = 9;

	/**
	 * tag identifier for the fontmapping tag.
	 * <p>
	 * A self-describing XML file look like that:<pre>
	 * &lt;fontmapping&gt;
	 * 	&lt;font name="arial"&gt;
	 * 		&lt;renderedfont&gt;Helvetica&lt;/renderedfont&gt;
	 * 		&lt;exportedfont&gt;Arial&lt;/exportedfont&gt;
	 * 	&lt;/font&gt;
	 * 	&lt;font name="times"&gt;
	 * 		&lt;renderedfont&gt;Times&lt;/renderedfont&gt;
	 * 	&lt;/font&gt;
	 * &lt;/fontmapping&gt;
	 * </pre>
	 * </p>
	 *
	 * @see #TAG_FONT
	 * @see #TAG_RENDERED_FONT
	 * @see #TAG_EXPORTED_FONT
	 * @see com.dallator.eop.editor.resources.FontRegistry
	 */
	public final static int TAG_FONT_MAPPING = 10;

	/**
	 * tag identifier for the font tag.
	 *
	 * @see #TAG_FONT_MAPPING
	 * @see #TAG_RENDERED_FONT
	 * @see #TAG_EXPORTED_FONT
	 */
	public final static int TAG_FONT = 11;

	/**
	 * tag identifier for the renderedfont tag.
	 *
	 * @see #TAG_FONT
	 * @see #TAG_FONT_MAPPING
	 * @see #TAG_EXPORTED_FONT
	 */
	public final static int TAG_RENDERED_FONT = 12;

	/**
	 * tag identifier for the exportedfont tag.
	 *
	 * @see #TAG_FONT
	 * @see #TAG_FONT_MAPPING
	 * @see #TAG_RENDERED_FONT
	 */
	public final static int TAG_EXPORTED_FONT = 13;

	/**
	 * tag identifier for the presetcolors tag.
	 * <p>
	 * A self-describing XML file look like that:<pre>
	 * &lt;presetcolors&gt;
	 * 	&lt;color rgb="000000" desc="black" /&gt;
	 * 	&lt;color rgb="FFFFFF" desc="white" /&gt;
	 * &lt;/presetcolors&gt;
	 * </pre>
	 *
	 * @see #TAG_COLOR
	 */
	public final static int TAG_PRESET_COLORS = 14;

	/**
	 * tag identifier for the color tag.
	 *
	 * @see #TAG_PRESET_COLORS
	 */
	public final static int TAG_COLOR = 15;

	/**
	 * tag identifier for the customtags tag.
	 * <p>
	 * The customtag subtags are handled wherever they appear.
	 * A self-describing XML file look like that:<pre>
	 * &lt;customtags&gt;
	 * 	&lt;customtag name="keep" alwaysshow="true" isreadonlytag="false" /&gt;
	 * 	&lt;customtag name="note" alwaysshow="false" isreadonlytag="true"&gt;
	 * 		&lt;icons&gt;
	 * 			&lt;starticon&gt;(id=note)8525240000&lt;/starticon&gt;
	 * 			&lt;endicon&gt;(id=note)b1a1110000&lt;/endicon&gt;
	 * 		&lt;/icons&gt;
	 * 		&lt;dlgclassname&gt;NoteTagHandler&lt;/dlgclassname&gt;
	 * 	&lt;/customtag&gt;
	 * &lt;/customtags&gt;
	 * </pre>
	 *
	 * @see #TAG_CUSTOM_TAG
	 */
	public final static int TAG_CUSTOM_TAGS = 16;

	/**
	 * tag identifier for the customtag tag.
	 *
	 * @see #TAG_CUSTOM_TAGS
	 */
	public final static int TAG_CUSTOM_TAG = 17;

	/**
	 * tag identifier for the icons tag.
	 *
	 * @see #TAG_START_ICON
	 * @see #TAG_END_ICON
	 */
	public final static int TAG_ICONS = 18;

	/**
	 * tag identifier for the starticon tag.
	 *
	 * @see #TAG_ICONS
	 * @see #TAG_END_ICON
	 */
	public final static int TAG_START_ICON = 19;

	/**
	 * tag identifier for the endicon tag.
	 *
	 * @see #TAG_ICONS
	 * @see #TAG_START_ICON
	 */
	public final static int TAG_END_ICON = 20;

	/**
	 * tag identifier for the dlgclassname tag.
	 */
	public final static int TAG_DLG_CLASS_NAME = 21;

	/**
	 * tag identifier for the emptycustomtag tag.
	 * <p>
	 * A self-describing XML file look like that:<pre>
	 * &lt;emptycustomtag name="keep" alwaysshow="true" isreadonlytag="false"&gt;
	 * 		&lt;icon&gt;8525240000&lt;/icon&gt;
	 * 		&lt;dlgclassname&gt;KeepDialog&lt;/dlgclassname&gt;
	 * &lt;/emptycustomtag&gt;
	 * </pre>
	 */
	public final static int TAG_EMPTY_CUSTOM_TAG = 22;

	/**
	 * tag identifier for the icon tag.
	 */
	public final static int TAG_ICON = 23;

	/**
	 * tag identifier for the spellingchecker tag.
	 */
	public final static int TAG_SPELLING_CHECKER = 24;

	/**
	 * tag identifier for the spellingcheckers tag.
	 *
	 * @see #TAG_SPELLING_CHECKER
	 */
	public final static int TAG_SPELLING_CHECKERS = 25;

	/**
	 * tag identifier for the cleanupprocess tag.
	 * <p>
	 * A self-describing XML file look like that:<pre>
	 * &lt;cleanupprocess enabled="true" isclientside="false"
	 * 		url="http://cleanup.example/DomCleaningService" /&gt;
	 * </pre>
	 */
	public final static int TAG_CLEANUP_PROCESS = 26;

	public final static int TAG_TABLE_NUM_ROWS = 28;

	public final static int TAG_TABLE_NUM_COLS = 29;

	public final static int TAG_TABLE_OVERALL_WIDTH = 30;

	public final static int TAG_TABLE_ROW_HEIGHT = 31;

	public final static int TAG_TABLE_COL_WIDTH = 32;

	public final static int TAG_INSERT_TEXT_HTML = 33;

	public final static int TAG_ADD_SPELLCHECK_WORD_URL = 34;

	public final static int TAG_PARAGRAPH_STYLE = 35;

	public final static int TAG_HTML_FORMAT_CLIPBOARD = 36;

	public final static int TAG_FONT_SIZE_UNIT = 37;

	public final static int TAG_ALTERNATE_ENTER_KEY_ACTION = 38;

	public final static int TAG_FONT_SIZES = 39;

	public final static int TAG_DOCUMENT_COUNTER = 43;

	static {
		// Initialize the tag identifier table
		// tag names should be in lowercase

		tagIds.put(new String("config"), new Integer(TAG_CONFIG));
		tagIds.put(new String("paragraphstyles"), new Integer(
				TAG_PARAGRAPH_STYLES));
		tagIds.put(new String("style"), new Integer(TAG_STYLE));
		tagIds.put(new String("fontface"), new Integer(TAG_FONT_FACE));
		tagIds.put(new String("fontsize"), new Integer(TAG_FONT_SIZE));
		tagIds.put(new String("fontcolor"), new Integer(TAG_FONT_COLOR));
		tagIds.put(new String("bold"), new Integer(TAG_BOLD));
		tagIds.put(new String("italic"), new Integer(TAG_ITALIC));
		tagIds.put(new String("underline"), new Integer(TAG_UNDERLINE));
		tagIds.put(new String("fontmapping"), new Integer(TAG_FONT_MAPPING));
		tagIds.put(new String("font"), new Integer(TAG_FONT));
		tagIds.put(new String("renderedfont"), new Integer(TAG_RENDERED_FONT));
		tagIds
				.put(new String("exportedfont"), new Integer(TAG_EXPORTED_FONT));
		tagIds
				.put(new String("presetcolors"), new Integer(
						TAG_PRESET_COLORS));
		tagIds.put(new String("color"), new Integer(TAG_COLOR));
		tagIds.put(new String("customtags"), new Integer(TAG_CUSTOM_TAGS));
		tagIds.put(new String("customtag"), new Integer(TAG_CUSTOM_TAG));
		tagIds.put(new String("icons"), new Integer(TAG_ICONS));
		tagIds.put(new String("starticon"), new Integer(TAG_START_ICON));
		tagIds.put(new String("endicon"), new Integer(TAG_END_ICON));
		tagIds.put(new String("dlgclassname"), new Integer(TAG_DLG_CLASS_NAME));
		tagIds.put(new String("emptycustomtag"), new Integer(
				TAG_EMPTY_CUSTOM_TAG));
		tagIds.put(new String("icon"), new Integer(TAG_ICON));
		tagIds.put(new String("spellingchecker"), new Integer(
				TAG_SPELLING_CHECKER));
		tagIds.put(new String("spellingcheckers"), new Integer(
				TAG_SPELLING_CHECKERS));
		tagIds.put(new String("cleanupprocess"), new Integer(
				TAG_CLEANUP_PROCESS));
		tagIds.put(new String("table_numrows"), new Integer(TAG_TABLE_NUM_ROWS));
		tagIds.put(new String("table_numcols"), new Integer(TAG_TABLE_NUM_COLS));
		tagIds.put(new String("table_overallwidth"), new Integer(
				TAG_TABLE_OVERALL_WIDTH));
		tagIds.put(new String("table_rowheight"), new Integer(
				TAG_TABLE_ROW_HEIGHT));
		tagIds.put(new String("table_colwidth"), new Integer(TAG_TABLE_COL_WIDTH));
		tagIds.put(new String("inserttext_html"), new Integer(
				TAG_INSERT_TEXT_HTML));
		tagIds.put(new String("addspellcheckwordurl"), new Integer(
				TAG_ADD_SPELLCHECK_WORD_URL));
		tagIds.put(new String("paragraphstyle"),
				new Integer(TAG_PARAGRAPH_STYLE));
		tagIds.put(new String("htmlformatclipboard"), new Integer(
				TAG_HTML_FORMAT_CLIPBOARD));
		tagIds.put(new String("fontsizeunit"), new Integer(
				TAG_FONT_SIZE_UNIT));
		tagIds.put(new String("alternateenterkeyaction"), new Integer(
				TAG_ALTERNATE_ENTER_KEY_ACTION));
		tagIds.put(new String("fontsizes"), new Integer(
				TAG_FONT_SIZES));
		tagIds.put(new String("documentcounter"),new Integer (TAG_DOCUMENT_COUNTER));

		// Keys and values are both size strings; sizes that appear only as values, such as 22,
		// have no key of their own, so looking them up returns null.
		nextFontSize = new Hashtable();
		nextFontSize.put("8", "10");
		nextFontSize.put("10", "12");
		nextFontSize.put("12", "14");
		nextFontSize.put("14", "18");
		nextFontSize.put("18", "22");
		nextFontSize.put("24", "30");
		nextFontSize.put("36", "46");

	}

	/**
	 * Creates a parser for the given configuration text. A missing or empty
	 * text leaves nothing to parse.
	 */

	public ConfigParser(com.dallator.eop.bean.state.EditorState host,
			String config) throws Exception {
		// With no text the host and all collections stay unset; parse throws before it would use
		// any of them.
		if (config == null || config.length() == 0) {
			hasInput = false;
		} else {
			reader = new StringReader(config);
			scanner = new HtmlTokenizer(reader, false);

			this.host = host;
			colors = new Vector();
			colorDescriptions = new Hashtable();
			customTags = new Hashtable();
			blockTagNames = new Vector();
			spellingCheckers = new Hashtable();
			customTagNames = new Vector();
		}
	}

	/**
	 * Parse the configuration ...
	 */

	public void parse() throws ParseException, IOException {
		// Checked first because scanner, host and the collections are null when the constructor
		// got no text.
		if (!hasInput) {
			throw new ParseException(emptyConfigMessage);
		}
		int tokenType;

		Object value = null;

		String s;
		currentTag = new Tag();

		// The paragraph style list always begins with this language string, followed by the styles
		// named in the config in their order.
		pageTitles.addElement(host.getLangBase().getString("PSD"));
		boolean isFirst = true;
		// token types: -1 end of input, -2 text, -3 tag
		while ((tokenType = scanner.next()) != -1) {
			// next() only advances; the type that drives each decision is read back from the
			// scanner.
			tokenType = scanner.getTokenType();
			// The input must open with a tag: text or a type -5 token as the very first token is
			// rejected.
			if ((isFirst)
					&& (tokenType == -2 || tokenType == -5)) {
				throw new ParseException(unknownTagMessage);
			}
			isFirst = false;
			if (tokenType == -3) {
				// TAG_NONE here means the outermost element has already closed, so a second root
				// element is refused.
				if (currentTagId == TAG_NONE) {
					throw new ParseException(unknownTagMessage);
				}
				currentTag.reset();
				HtmlTokenizer.parseInto(scanner.getBuffer(), currentTag);
				unescapeAttributes(currentTag);
				s = currentTag.getName();
				// Lookup uses the name exactly as the Tag reports it, and the table keys are all
				// lowercase.
				value = tagIds.get(s);
				if (value != null) {
					handleTag((Integer) value);
				} else {
					// besides the known tags only XML declarations are allowed
					if (!((s.equals("?")) || (s.equals("?xml")))) {
						throw new ParseException(unknownTagMessage);
					}
				}
			}

			else if (tokenType == -2) {
				String t = scanner.getBuffer().toString();
				// Text is refused only when no element is open and it is not blank, so whitespace
				// after the closing root tag is allowed; all other text is unescaped and handed
				// on.
				if (!(currentTagId != TAG_NONE || t.trim().equals(""))) {
					throw new ParseException(unknownTagMessage);
				} else {
					handleText(unescape(t));
				}

			}

		}
		// A non-empty stack means at least one start tag never got its end tag; the message names
		// the last tag read, not necessarily the unclosed one.
		if (tagStack.isEmpty() == false) {
			throw new ParseException(validatingErrorMessage + ": tag "
					+ currentTag.getName() + " on line " + scanner.getLine());
		}

		// The parsed colors are handed over through setFontNames, and only when at least one color
		// tag was read, so the host keeps its own values otherwise.
		if (colors.size() != 0) {
			host.setFontNames(colors);
		}
		if (colorDescriptions.isEmpty() == false) {
			host.setColorNames(colorDescriptions);
		}

		// These four values are passed even when empty, replacing whatever the host had.
		host.setClonedAttributes(customTags);

		host.setItems(customTagNames);
		host.setMenuItems(blockTagNames);
		// fontMapping and fontSizes are passed as they are, null when the config had no
		// fontmapping or fontsizes tag.
		host.setFontRegistry(fontMapping);
		host.setParagraphStyles(pageTitles);
		host.setFontSizes(fontSizes);
		// The spelling checker map is passed through setKeyMap only when non-empty.
		if (spellingCheckers.isEmpty() == false) {
			host.setKeyMap(spellingCheckers);
		}
	}

	/**
	 * Handle one tagtoken
	 */

	void handleTag(Integer tagId) throws ParseException {
		// End tags first use the pending values for their element, then pop the stack and check
		// that the popped id matches.
		if (currentTag.isEnd()) { // end tag handling
			if (tagStack.isEmpty() == true) {
				throw new ParseException(validatingErrorMessage);
			} else {
				// A font entry needs both the name attribute and renderedfont text;
				// exportedFontName may be null. Without a rendered name only a code is printed and
				// nothing is added.
				if (tagId.intValue() == TAG_FONT && fontName != null
						&& renderedFontName != null) {
					if (fontMapping != null) {

						fontMapping.addEntry(new com.dallator.eop.editor.resources.FontEntry(
								fontName, renderedFontName, exportedFontName));
						exportedFontName = null;
						renderedFontName = null;
						fontName = null;
					} else {
						throw new ParseException(validatingErrorMessage
								+ ": tag " + currentTag.getName() + " on line "
								+ scanner.getLine());
					}

				} else if (tagId.intValue() == TAG_FONT) {
					System.out.println("ro-10006");

				} else if (tagId.intValue() == TAG_CUSTOM_TAG
						&& customTagName != null) {
					// Registration happens here, before the stack check below, so the entry exists
					// even if the end tag turns out to be mismatched.
					try {
						customTags.put(customTagName, host.getEditorCore()
								.createCustomTag(customTagName, startIcon,
										endIcon, dialogClassName, emptyTag,
										alwaysShow, readOnlyTag, readOnlyArea,
										blockElement));

						// If createCustomTag throws, the exception is printed, the name is not
						// listed, and the pending fields are kept for the next tag.
						customTagNames.addElement(customTagName);
						if (blockElement) {
							blockTagNames.addElement(customTagName);
						}
						endIcon = null;
						startIcon = null;
						customTagName = null;
						dialogClassName = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (tagId.intValue() == TAG_CUSTOM_TAG) {
					System.out.println("ro-10007");
				} else if (tagId.intValue() == TAG_EMPTY_CUSTOM_TAG
						&& customTagName != null) {
					try {
						// An emptycustomtag has one icon, passed as the start icon with a null end
						// icon.
						customTags.put(customTagName, host.getEditorCore()
								.createCustomTag(customTagName, icon, null,
										dialogClassName, emptyTag, alwaysShow,
										readOnlyTag, readOnlyArea, blockElement));
						customTagNames.addElement(customTagName);
						if (blockElement) {
							blockTagNames.addElement(customTagName);
						}
						// Only icon, name and dialog class are cleared here; startIcon and endIcon
						// keep their values.
						icon = null;
						customTagName = null;
						dialogClassName = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (tagId.intValue() == TAG_EMPTY_CUSTOM_TAG) {
					System.out.println("ro-10008");
				}
				// The popped id must equal this end tag's id, so "<font>...</fontmapping>" fails
				// even though both names are known.
				if (((Integer) tagStack.pop()).intValue() != tagId.intValue()) {
					throw new ParseException(validatingErrorMessage);
				} else {
					if (tagStack.isEmpty() == false) {
						// Restores the parent's id so later text is handled in the parent's
						// context; when the stack empties the id becomes TAG_NONE and parse
						// accepts no more tags.
						currentTagId = ((Integer) tagStack.peek()).intValue();
					} else {
						currentTagId = TAG_NONE;
					}

				}
			}
		} else if (currentTag.isEmptyElement() == false) { // start tag
															// handling
			if (currentTagId == tagId.intValue()) {
				// Rejects a tag opened directly inside one with the same id, such as font in font;
				// the same tag deeper in the tree is allowed.
				throw new ParseException(validatingErrorMessage);
			} else {
				currentTagId = tagId.intValue();
				// Each start tag is pushed before its attributes are checked, and a failure below
				// aborts the whole parse anyway.
				tagStack.push(tagId);
				if (currentTagId == TAG_STYLE) {
					// nothing to do
				}
				// The name attribute is required and becomes the key of the font entry added at
				// the font end tag.
				if (currentTagId == TAG_FONT) {

					Object value = null;
					String s;
					if ((s = currentTag.getAttribute("name")) == null
							|| s.length() == 0) {
						throw new ParseException(validatingErrorMessage);
					}
					fontName = s;
				}
				if (currentTagId == TAG_CUSTOM_TAG
						|| currentTagId == TAG_EMPTY_CUSTOM_TAG) {

					// Attribute handling for customtag and emptycustomtag start tags; the flags
					// stay set until the end tag registers the tag.
					if ((customTagName = currentTag.getAttribute("name")) == null
							|| customTagName.length() == 0) {
						throw new ParseException(validatingErrorMessage);
					}

					Object value = null;
					String s;

					// alwaysshow must be exactly "true" or "false" when present, any other
					// spelling throws; absent means false.
					if ((s = currentTag.getAttribute("alwaysshow")) != null) {
						if ((s.equals(new String("true")) || (s
								.equals(new String("false"))))) {
							alwaysShow = new Boolean(s).booleanValue();
						} else {
							throw new ParseException(validatingErrorMessage);
						}
					} else {
						alwaysShow = false;
					}
					// Example: a customtag named "img" is empty because "_img_" is in voidTags,
					// while "note" is empty only if written as emptycustomtag.
					emptyTag = false;
					if ((currentTagId == TAG_EMPTY_CUSTOM_TAG)
							|| (-1 != voidTags.indexOf("_" + customTagName
									+ "_"))) {
						// empty custom tags and the HTML void elements listed
						// in voidTags have no content
						emptyTag = true;
					}
					// An empty isreadonlytag fails, but any other value besides "true" and
					// "false", such as "yes", quietly gives false.
					if ((s = currentTag.getAttribute("isreadonlytag")) != null) {
						if (s.length() == 0) {
							throw new ParseException(validatingErrorMessage);
						}
						if ((!(s.equals(new String("true")) || (s
								.equals(new String("false")))))) {
							readOnlyTag = false;
						} else {
							readOnlyTag = new Boolean(s).booleanValue();
						}
					} else {
						readOnlyTag = false;
					}
					// isreadonlyarea is read only for customtag; an emptycustomtag always gets
					// false whatever the attribute says.
					if (((s = currentTag.getAttribute("isreadonlyarea")) != null)
							&& currentTagId == TAG_CUSTOM_TAG) {
						if (s.length() == 0) {
							throw new ParseException(validatingErrorMessage);
						}
						if ((!(s.equals(new String("true")) || (s
								.equals(new String("false")))))) {
							readOnlyArea = false;
						} else {
							readOnlyArea = new Boolean(s).booleanValue();
						}
					} else {
						readOnlyArea = false;
					}
					// Names the editor already treats as block tags are block elements regardless
					// of isblockelement, which is read only otherwise.
					if (com.dallator.eop.editor.document.html.BlockElement.isBlockTag(
							customTagName, null)) {
						blockElement = true;
					} else {
						if ((s = currentTag.getAttribute("isblockelement")) != null) {
							if (s.length() == 0) {
								throw new ParseException(
										validatingErrorMessage);
							}
							if ((!(s.equals(new String("true")) || (s
									.equals(new String("false")))))) {
								blockElement = false;
							} else {
								blockElement = new Boolean(s).booleanValue();
							}
						} else {
							blockElement = false;
						}
					}

				} else if (currentTagId == TAG_FONT_MAPPING) {
					// A fontmapping start tag creates a new registry, dropping any entries
					// gathered by an earlier fontmapping.
					fontMapping = new com.dallator.eop.editor.resources.FontRegistry();
				} else if (currentTagId == TAG_FONT_SIZES) {
					// A fontsizes start tag starts a new list, so only the sizes inside the last
					// fontsizes element reach the host.
					fontSizes = new Vector();
				}
			}
		} // start tag handling
		else if (currentTag.isEmptyElement() == true) { // isEmptyElement
			// Empty elements such as "<color ... />" are not pushed on the stack and take effect
			// immediately.
			int tagId1 = tagId.intValue();
			switch (tagId1) {
			// Requires an earlier fontsizes tag to have created the list and a non-empty size
			// attribute; the value is stored unchecked as a string.
			case TAG_FONT_SIZE: {
				String attValue;
				if (fontSizes == null
						|| (attValue = currentTag.getAttribute("size")) == null
						|| attValue.length() == 0) {
					throw new ParseException(validatingErrorMessage + ": tag "
							+ currentTag.getName() + " on line "
							+ scanner.getLine());
				} else {
					fontSizes.addElement(attValue);
				}
				break;
			}
			// An empty fontmapping yields a registry with no entries, which is still passed to the
			// host.
			case TAG_FONT_MAPPING: {
				fontMapping = new com.dallator.eop.editor.resources.FontRegistry();
				break;
			}
			// rgb is required; desc is optional but must not be empty when given.
			case TAG_COLOR: {
				String attValue;
				Color c;
				if ((attValue = currentTag.getAttribute("rgb")) == null
						|| attValue.length() == 0) {
					throw new ParseException(validatingErrorMessage);
				} else {
					String desc = currentTag.getAttribute("desc");
					if (desc != null && desc.length() == 0) {
						throw new ParseException(validatingErrorMessage);
					}

					// Each color is appended to the list even when an equal color was already
					// added.
					c = com.dallator.eop.editor.util.ColorNames
							.parseColor(attValue);
					colors.addElement(c);
					if ((desc != null) && (desc.length() != 0)) {

						colorDescriptions.put(c, desc);
					}
				}
				break;
			}
			case TAG_BOLD: {
				break;
			}
			case TAG_ITALIC: {
				break;
			}
			case TAG_UNDERLINE: {
				break;
			}
			case TAG_CONFIG: {
				break;
			}
			case TAG_PARAGRAPH_STYLES:
				break;

			case TAG_FONT_FACE:
				break;

			// An empty customtag or emptycustomtag is read like the start tag but registered at
			// once, with no icons and no dialog class.
			case TAG_CUSTOM_TAG:
			case TAG_EMPTY_CUSTOM_TAG: {
				if ((customTagName = currentTag.getAttribute("name")) == null
						|| customTagName.length() == 0) {
					throw new ParseException(validatingErrorMessage);
				}

				Object value = null;
				String s;

				if ((s = currentTag.getAttribute("alwaysshow")) != null) {
					if ((s.equals(new String("true")) || (s
							.equals(new String("false"))))) {
						alwaysShow = new Boolean(s).booleanValue();
					} else {
						throw new ParseException(validatingErrorMessage);
					}
				} else {
					alwaysShow = false;
				}
				// Same void-element test as in the start branch: emptycustomtag or a name listed
				// in voidTags.
				emptyTag = false;
				if ((tagId1 == TAG_EMPTY_CUSTOM_TAG)
						|| (-1 != voidTags.indexOf("_" + customTagName + "_"))) {
					emptyTag = true;
				}
				if ((s = currentTag.getAttribute("isreadonlytag")) != null) {
					if (s.length() == 0) {
						throw new ParseException(validatingErrorMessage);
					}
					if ((!(s.equals(new String("true")) || (s
							.equals(new String("false")))))) {
						readOnlyTag = false;
					} else {
						readOnlyTag = new Boolean(s).booleanValue();
					}
				} else
					readOnlyTag = false;
				// Unlike the start branch, isreadonlyarea is read here for both kinds of custom
				// tag.
				if ((s = currentTag.getAttribute("isreadonlyarea")) != null) {
					if (s.length() == 0) {
						throw new ParseException(validatingErrorMessage);
					}
					if ((!(s.equals(new String("true")) || (s
							.equals(new String("false")))))) {
						readOnlyArea = false;
					} else {
						readOnlyArea = new Boolean(s).booleanValue();
					}
				} else
					readOnlyArea = false;

				if (com.dallator.eop.editor.document.html.BlockElement.isBlockTag(customTagName, null))
					blockElement = true;
				else {
					if ((s = currentTag.getAttribute("isblockelement")) != null) {
						if (s.length() == 0) {
							throw new ParseException(validatingErrorMessage);
						}
						if ((!(s.equals(new String("true")) || (s
								.equals(new String("false")))))) {
							blockElement = false;
						} else {
							blockElement = new Boolean(s).booleanValue();
						}
					} else
						blockElement = false;
				}

				if (customTagName != null) {
					// The two branches make the same call; failures from createCustomTag are
					// dropped silently and the tag is not listed.
					try {
						if (tagId1 == TAG_CUSTOM_TAG) {
							customTags.put(customTagName,
									host.getEditorCore()
											.createCustomTag(customTagName,
													null, null, null, emptyTag,
													alwaysShow, readOnlyTag,
													readOnlyArea, blockElement));

							customTagNames.addElement(customTagName);
							if (blockElement) {
								blockTagNames.addElement(customTagName);
							}
						} else {
							customTags.put(customTagName, host.getEditorCore()
									.createCustomTag(customTagName, null, null,
											null, emptyTag, alwaysShow,
											readOnlyTag, readOnlyArea,
											blockElement));

							customTagNames.addElement(customTagName);
							if (blockElement) {
								blockTagNames.addElement(customTagName);
							}

						}
						// dialogClassName and icon are not cleared here, so values left from an
						// earlier tag remain pending.
						startIcon = null;
						endIcon = null;
						customTagName = null;
					} catch (Exception e) {

					}
				} else {
					if (tagId1 == TAG_CUSTOM_TAG) {
						System.out.println("ro-10009");
					}
				}

				break;

			}
			// Attributes name, properties and default are all required and non-empty, and default
			// must be exactly "true" or "false".
			case TAG_SPELLING_CHECKER: {
				String attValue;
				String properties;
				String isDefault;
				if ((attValue = currentTag.getAttribute("name")) == null
						|| attValue.length() == 0) {
					throw new ParseException(validatingErrorMessage);
				}
				if ((properties = currentTag.getAttribute("properties")) == null
						|| properties.length() == 0) {
					throw new ParseException(validatingErrorMessage);
				}
				if ((isDefault = currentTag.getAttribute("default")) == null
						|| isDefault.length() == 0) {
					throw new ParseException(validatingErrorMessage);
				}
				if (!(isDefault.equals(new String("true")) || isDefault
						.equals(new String("false")))) {
					throw new ParseException(validatingErrorMessage);
				}
				// Several checkers marked default each call the host, so the last one read wins.
				if (new Boolean(isDefault).booleanValue()) {
					host.setDefaultSpellingChecker(attValue);
				}
				spellingCheckers.put(attValue, properties);
				break;
			}
			// Builds a new CleanUpConfig for each cleanupprocess tag and always hands it to the
			// host, even when disabled.
			case TAG_CLEANUP_PROCESS: {
				CleanUpConfig cleanUp = new CleanUpConfig(host);
				boolean enabledFlag;
				String attValue;
				// enabled is required and must be exactly "true" or "false"; when false, no other
				// attribute is read.
				if ((attValue = currentTag.getAttribute("enabled")) == null) {
					throw new ParseException(validatingErrorMessage);
				} else {
					if ((attValue.equals(new String("true"))
							|| (attValue.equals(new String("false"))))) {
						enabledFlag = new Boolean(attValue).booleanValue();
					} else {
						throw new ParseException(validatingErrorMessage);
					}
					cleanUp.setEnabled(enabledFlag);
					if (enabledFlag) {
						// isclientside may be absent; only a value equal to "true" ignoring case
						// selects client-side cleanup, anything else including absence selects the
						// server side.
						if ((attValue = currentTag.getAttribute("isclientside")) != null) {
							if (0 == attValue.length()) {
								throw new ParseException(
										validatingErrorMessage);
							}
						}
						if (attValue != null
								&& attValue.equalsIgnoreCase("true")) {
							// switch on client side cleanup
							if ((attValue = currentTag.getAttribute("class")) != null) {
								if (0 == attValue.length()) {
									throw new ParseException(
											validatingErrorMessage);
								}
							}
							// The optional class attribute names the class for client-side
							// cleanup.
							if (attValue != null && !attValue.equals("")) {
								cleanUp.setClassName(attValue);
							}
							cleanUp.setLocal(true);
							// tidyconfigfile is optional and must not be empty when present.
							if ((attValue = currentTag
									.getAttribute("tidyconfigfile")) != null) {
								if (0 == attValue.length()) {
									throw new ParseException(
											validatingErrorMessage);
								}
							}
							if (attValue != null && !attValue.equals("")) {
								try {
									URL document = new URL(new URL(host
											.getEditorBean().getCodeBase()),
											attValue);
									attValue = document.toString();
									cleanUp.setEncoding(attValue);
								} catch (Exception e) {
									cleanUp.setEncoding(attValue);
								}
							}
						} else { // switch on server side cleanup
							// Server-side cleanup requires a non-empty url attribute.
							if ((attValue = currentTag.getAttribute("url")) == null
									|| attValue.length() == 0) {
								throw new ParseException(
										validatingErrorMessage);
							} // url usable ?
							cleanUp.setServerUrl(attValue);
							cleanUp.setLocal(false);
						}
						// always clean flag set ?
						if ((attValue = currentTag.getAttribute("alwaysclean")) != null) {
							if (0 == attValue.length()) {
								throw new ParseException(
										validatingErrorMessage);
							}
							// alwaysclean must not be empty when present, and only "true" ignoring
							// case switches the flag on; otherwise the flag is left as
							// CleanUpConfig sets it.
							if (attValue.equalsIgnoreCase("true")) {
								cleanUp.setRemote(true);
							}
						}
					} // cleanup enabled?
				} // cleanup enabled atrribute available ?
				host.setCleanUpConfig(cleanUp);
				break;
			}
			// The table tags are accepted as known names but change no setting.
			case TAG_TABLE_NUM_ROWS: {

				break;
			}
			case TAG_TABLE_NUM_COLS: {

				break;
			}
			case TAG_TABLE_OVERALL_WIDTH: {

				break;
			}
			case TAG_TABLE_ROW_HEIGHT: {

				break;
			}
			case TAG_TABLE_COL_WIDTH: {

				break;
			}
			// enabled is required and non-empty; its trimmed value, whatever it says, is passed to
			// the host's setCharset.
			case TAG_INSERT_TEXT_HTML: {
				String charset = "";
				String attValue;

				if ((attValue = currentTag.getAttribute("enabled")) != null) {
					if (attValue.length() == 0) {
						throw new ParseException(validatingErrorMessage);
					}
				} else {
					throw new ParseException(validatingErrorMessage);
				}
				host.setCharset(attValue.trim());
				break;
			}
			case TAG_ADD_SPELLCHECK_WORD_URL: {

				String attValue;

				// url is optional but must not be empty when present; when absent, null is passed
				// to the host.
				if ((attValue = currentTag.getAttribute("url")) != null) {
					if (attValue.length() == 0) {
						throw new ParseException(validatingErrorMessage);
					}
				}
				host.setTooltip(attValue);
				break;
			}
			// name is required; H1 to H6, PRE and DIV, compared after trimming and ignoring case,
			// each add the matching language string, and other names add nothing.
			case TAG_PARAGRAPH_STYLE: {
				String attValue;
				if ((pageTitles == null)
						|| (attValue = currentTag.getAttribute("name")) == null
						|| attValue.length() == 0) {
					throw new ParseException(validatingErrorMessage);
				} else {
					if (attValue.trim().equalsIgnoreCase("H1")) {
						pageTitles.addElement(host.getLangBase().getString(
								"PH1"));
					} else if (attValue.trim().equalsIgnoreCase("H2")) {
						pageTitles.addElement(host.getLangBase().getString(
								"PH2"));
					} else if (attValue.trim().equalsIgnoreCase("H3")) {
						pageTitles.addElement(host.getLangBase().getString(
								"PH3"));
					} else if (attValue.trim().equalsIgnoreCase("H4")) {
						pageTitles.addElement(host.getLangBase().getString(
								"PH4"));
					} else if (attValue.trim().equalsIgnoreCase("H5")) {
						pageTitles.addElement(host.getLangBase().getString(
								"PH5"));
					} else if (attValue.trim().equalsIgnoreCase("H6")) {
						pageTitles.addElement(host.getLangBase().getString(
								"PH6"));
					} else if (attValue.trim().equalsIgnoreCase("PRE")) {
						pageTitles.addElement(host.getLangBase().getString(
								"PRE"));
					} else if (attValue.trim().equalsIgnoreCase("DIV")) {
						pageTitles.addElement(host.getLangBase().getString(
								"DIV"));
					}
				}

				break;
			}
			case TAG_HTML_FORMAT_CLIPBOARD: {
				String attValue;

				if ((attValue = currentTag.getAttribute("enabled")) != null) {
					if ((attValue.length() == 0)) {
						throw new ParseException(validatingErrorMessage);
					} else {
						// enabled is required; only "true" ignoring case switches the clipboard
						// setting on, so "false" leaves the core's current setting untouched.
						if (attValue.equalsIgnoreCase("true")) {
							host.getEditorCore().setHtmlFormatClipboard(
									(new Boolean(attValue.trim()))
											.booleanValue());

						}
					}
				} else {
					throw new ParseException(validatingErrorMessage);
				}
				break;

			}
			case TAG_ALTERNATE_ENTER_KEY_ACTION: {
				String attValue;
				if ((attValue = currentTag.getAttribute("enabled")) != null) {
					if ((attValue.length() == 0)) {
						throw new ParseException(validatingErrorMessage
								+ ": tag " + currentTag.getName() + " on line "
								+ scanner.getLine());
					}
					// Any non-empty value is accepted: the trimmed text gives true only for "true"
					// ignoring case, so "yes" turns the flag off.
					host.setEditorEnabled((new Boolean(attValue.trim()))
							.booleanValue());
				} else
					throw new ParseException(validatingErrorMessage + ": tag "
							+ currentTag.getName() + " on line "
							+ scanner.getLine());
				break;

			}
			case TAG_FONT_SIZE_UNIT: {
				String attValue;
				Object value = null;

				if ((attValue = currentTag.getAttribute("unit")) != null) {
					if (0 == attValue.length()) {
						throw new ParseException(validatingErrorMessage
								+ ": tag " + currentTag.getName() + " on line "
								+ scanner.getLine());
					}
				} else {
					// Without a unit attribute "pt" is sent; an empty unit fails the parse.
					attValue = "pt";
				}

				host.sendStatus(attValue);
				break;
			}
			// An empty fontsizes element leaves an empty list, which replaces any earlier one.
			case TAG_FONT_SIZES: {
				fontSizes = new Vector();
				break;
			}

			// Known tags with nothing to do as empty elements, such as style, font or
			// documentcounter, are ignored.
			default:
				break;

			}

		} // isEmptyElement
	}

	/**
	 * Handle the text belonging to an Html tag.
	 */
	void handleText(String s) throws ParseException {
		// Text goes to the innermost open element; text under tags without a case here, such as
		// config or style, is ignored.
		switch (currentTagId) {
		case TAG_CUSTOM_TAG:
		case TAG_CUSTOM_TAGS:
			// Container elements allow only whitespace between their children, so text after
			// "</renderedfont>" but before "</font>" must be blank.
			if (!s.trim().equals("")) {
				throw new ParseException(validatingErrorMessage);
			}
			break;
		case TAG_FONT:
		case TAG_FONT_MAPPING:
			if (!s.trim().equals("")) {
				throw new ParseException(validatingErrorMessage);
			}
			break;
		// Text is stored untrimmed: "<renderedfont> Times </renderedfont>" stores " Times " with
		// its spaces.
		case TAG_RENDERED_FONT:
			renderedFontName = s;
			break;
		case TAG_EXPORTED_FONT:
			exportedFontName = s;
			break;
		case TAG_ICONS:
			if (!s.trim().equals("")) {
				throw new ParseException(validatingErrorMessage);
			}
			break;
		// The icon and dialog class texts are kept as given and used when the enclosing custom tag
		// ends.
		case TAG_START_ICON:
			startIcon = s;
			break;
		case TAG_END_ICON:
			endIcon = s;
			break;
		case TAG_DLG_CLASS_NAME:
			dialogClassName = s;
			break;
		case TAG_EMPTY_CUSTOM_TAG:
			if (!s.trim().equals("")) {
				throw new ParseException(validatingErrorMessage);
			}
			break;
		// icon is used only when an emptycustomtag end tag registers its tag.
		case TAG_ICON:
			icon = s;
			break;
		}
	}

	/**
	 * Unescape all attributes in a tag
	 */

	private void unescapeAttributes(Tag t) throws ParseException {
		// Each attribute value is replaced in the tag's own table by its unescaped text, and the
		// table is then set back on the tag.
		if (t.attributeCount() > 0) {
			Hashtable attributes = t.getAttributes();
			for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				attributes.put(key, unescape((String) attributes.get(key)));
			}
			t.setAttributes(attributes);
		}
	}

	/**
	 * Unescape HTML-entities.
	 */

	private String unescape(String s) {
		// Only these five entities are decoded; numeric references and other names are left as
		// they are.
		s = replace(s, "&lt;", "<");
		s = replace(s, "&gt;", ">");
		s = replace(s, "&apos;", "'");
		s = replace(s, "&quot;", "\"");
		// &amp; is decoded last so its output is not decoded again: "&amp;lt;" becomes "&lt;" and
		// not "<".
		s = replace(s, "&amp;", "&");
		return s;
	}

	/**
	 * Replaces all occurrences of <code>substr</code>with
	 * <code>newstr</code> .
	 */

	private String replace(String s, String substr, String newstr) {
		int idx;
		// Callers always pass a non-empty substr; an empty input string is returned unchanged.
		int l = substr.length();
		// first compose a new string, then replace it
		if (!s.equals("")) {
			idx = s.indexOf(substr);
			// The search resumes after the inserted text, so replaced text is not scanned
			// again.
			while (idx != -1) {
				// Example: replace("a&amp;amp;b", "&amp;", "&") finds the match at 1, builds
				// "a&amp;b", then searches again from 2 and finds nothing, so the result is
				// "a&amp;b".
				s = s.substring(0, idx) + newstr + s.substring(idx + l);
				idx = s.indexOf(substr, idx + newstr.length());
			}
		}
		return s;
	}
}
