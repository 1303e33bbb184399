/*
 * Reads the editor's XML configuration text with a validating SAX parser and pushes each setting
 * into an EditorSettings object. The constructor builds the parser and splices the text read from
 * config.dtd in front of the <config root element; parse() then runs the SAX pass. During that
 * pass, startElement and endElement map each element name to an integer id through the static
 * tagIds table and call handleTag. Text collected by characters is flushed to handleText for the
 * last opened tag. Lists gathered across several elements (colors, symbols, paragraph styles, font
 * sizes, spelling checkers) wait in fields and reach the settings only after the pass ends. An
 * exception that escapes a handler ends the whole parse as an EditorException.
 */
package com.dallator.eop.bean.suggest;

import com.dallator.eop.bean.action.HtmlCleaner;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.settings.FontEntry;
import com.dallator.eop.editor.settings.FontRegistry;
import com.dallator.eop.editor.errors.EditorException;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.StreamUtil;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads the editor's XML configuration and passes each setting to the
 * EditorSettings given to the constructor. Tags that carry attributes are applied as soon as
 * they open (handleTag). Text content goes to the most recently opened known tag (handleText).
 * Collected lists are handed over at the end of parse().
 */
public class ConfigParser extends DefaultHandler {

  /**
   * Built in the constructor over the DTD-spliced text and consumed by parse. Stays null when the
   * config text was null or empty.
   */
  protected Reader reader;

  /**
   * Gathers the pieces of one text run across several characters calls. flushText empties it at
   * each element boundary.
   */
  private StringBuffer textBuffer = new StringBuffer();

  /**
   * Id of the most recently opened known element. Starts at TAG_NULL and changes only when a known
   * tag opens, never on close, so handleText routes text by the last opening tag seen.
   */
  protected int currentTag = TAG_NULL;

  /**
   * Maps an element's qualified name to its Integer id. Lookups use the exact, case-sensitive
   * qName, and a name missing from this table makes startElement and endElement do nothing for
   * that element.
   */
  protected static Hashtable tagIds = new Hashtable();

  /**
   * Names of spelling checkers in the order their tags appear. A repeated name is appended again.
   */
  Vector spellCheckerNames = new Vector();

  /**
   * Scratch list rebuilt for each spellingchecker tag as [archive, version]. Either slot may hold
   * null, and the list is cleared once a clone has been stored.
   */
  Vector spellCheckerAttributes = new Vector();

  /**
   * Scratch list used to split one webdav mimetype attribute. It is cleared after each use so
   * entries do not carry over.
   */
  Vector mimeTypes = new Vector();

  /**
   * False when the constructor got null or empty text. parse then throws before touching the
   * parser, which was never built in that case.
   */
  protected boolean valid = true;

  private SAXParser saxParser;

  String unusedText;

  Integer unusedInteger;

  Color unusedColor;

  byte unusedFlag;

  /**
   * Name of the font whose font element is open. It is set from the name attribute on open and
   * cleared together with the other two font fields when a complete font is committed on close.
   */
  String fontName;

  /**
   * Text of renderedfont inside the current font element. A font is registered on close only when
   * this and fontName are both set.
   */
  String renderedFont;

  /**
   * Optional exportedfont text. It may still be null when the FontEntry is built.
   */
  String exportedFont;

  /**
   * Created fresh each time a fontmapping element opens, so a second fontmapping element drops the
   * fonts registered under the first. Null when the file has no fontmapping, and parse passes it
   * on as it is.
   */
  FontRegistry fontMapping;

  /**
   * Maps a preset Color to its desc text. Color objects compare by RGB value, so two presets with
   * the same rgb share one entry and the later desc wins.
   */
  Hashtable colorDescriptions;

  /**
   * Maps a spelling checker name to its properties attribute, only for checkers that give one.
   */
  Hashtable spellCheckerProperties;

  /**
   * Maps a spelling checker name to a clone of [archive, version]. A repeated name replaces the
   * earlier entry.
   */
  Hashtable spellCheckerArchives;

  Hashtable unusedTable;

  /**
   * Set once a localeurl tag stores a URL during this parse. A locale tag later in the file is
   * then skipped.
   */
  boolean localeUrlSet = false;

  /**
   * Colors from color tags in document order. Passed to setPalette only when nonempty.
   */
  Vector presetColors;

  /**
   * Entity strings from symbol tags in document order.
   */
  Vector symbolEntities;

  int unusedCounter;

  /**
   * Receives every setting. It is assigned only in the valid branch of the constructor.
   */
  EditorSettings settings;

  public static final int TAG_UNKNOWN = -1;

  /**
   * Starting value of currentTag. No case in handleText matches it, so text before the first known
   * tag is ignored.
   */
  public static final int TAG_NULL = 0;

  /**
   * The ids are not in name order and have gaps. They only need to be distinct, because the
   * compiler rejects duplicate case labels in the switches of handleTag and handleText.
   */
  public static final int TAG_CONFIG = 1;

  public static final int TAG_PARAGRAPH_STYLES = 2;

  public static final int TAG_STYLE = 3;

  public static final int TAG_FONT_FACE = 4;

  public static final int TAG_FONT_SIZE = 5;

  public static final int TAG_FONT_COLOR = 6;

  public static final int TAG_FONT_MAPPING = 10;

  public static final int TAG_FONT = 11;

  public static final int TAG_RENDERED_FONT = 12;

  public static final int TAG_EXPORTED_FONT = 13;

  public static final int TAG_PRESET_COLORS = 14;

  public static final int TAG_COLOR = 15;

  public static final int TAG_PRESET_SYMBOLS = 89;

  public static final int TAG_SYMBOL = 90;

  public static final int TAG_SPELLING_CHECKER = 24;

  public static final int TAG_SPELLING_CHECKERS = 25;

  public static final int TAG_CLEANUP_PROCESS = 26;

  public static final int TAG_DEFAULT_TABLE_SETTINGS = 83;

  public static final int TAG_TABLE_NUM_ROWS = 28;

  public static final int TAG_TABLE_NUM_COLS = 29;

  public static final int TAG_TABLE_OVERALL_WIDTH = 30;

  public static final int TAG_TABLE_ROW_HEIGHT = 31;

  public static final int TAG_TABLE_COL_WIDTH = 32;

  public static final int TAG_TABLE_MAX_COLS = 42;

  public static final int TAG_TABLE_MAX_ROWS = 41;

  public static final int TAG_TABLE_CAPTION = 84;

  public static final int TAG_TABLE_BORDER_WIDTH = 85;

  public static final int TAG_TABLE_CELL_PADDING = 86;

  public static final int TAG_TABLE_CELL_SPACING = 87;

  public static final int TAG_TABLE_BG_COLOR = 88;

  public static final int TAG_ADD_SPELL_CHECK_WORD_URL = 34;

  public static final int TAG_PARAGRAPH_STYLE = 35;

  public static final int TAG_FONT_SIZE_UNIT = 37;

  public static final int TAG_ALTERNATE_ENTER_KEY_ACTION = 38;

  public static final int TAG_FONT_SIZES = 39;

  public static final int TAG_UNUSED = 40;

  public static final int TAG_DOCUMENT_COUNTER = 43;

  public static final int TAG_TABPANE_PLACEMENT = 44;

  public static final int TAG_DOCUMENT_VALIDATION = 45;

  public static final int TAG_SOURCE_VIEW = 46;

  public static final int TAG_EXPORT_AS_NUMERICAL = 47;

  public static final int TAG_BODY_ONLY = 48;

  public static final int TAG_NBSP_FILL = 49;

  public static final int TAG_LOCALE = 50;

  public static final int TAG_LOCALE_URL = 76;

  public static final int TAG_UI_COLORS = 52;

  public static final int TAG_UI_COLOR = 53;

  public static final int TAG_NEW_DOCUMENT_DIALOG = 55;

  public static final int TAG_OLD_FONT_STYLE_MODE = 58;

  public static final int TAG_TEMPLATE_URL = 74;

  public static final int TAG_STANDALONE_MODE = 64;

  public static final int TAG_MULTIPLE_UNDO_REDO = 57;

  public static final int TAG_LICENSE_KEY = 65;

  public static final int TAG_ENCODING = 66;

  public static final int TAG_EOP_EVENT_HANDLING = 69;

  public static final int TAG_CUSTOM_FIELD = 75;

  public static final int TAG_ON_EDITOR_LOADED = 70;

  public static final int TAG_ON_DATA_LOADED = 71;

  public static final int TAG_ON_DATA_POSTED = 72;

  public static final int TAG_ON_DATA_POSTED_ERROR = 73;

  public static final int TAG_DRAG_N_DROP = 77;

  public static final int TAG_DIRECT_HTTP = 67;

  public static final int TAG_READ_ONLY = 68;

  public static final int TAG_UPLOAD_IMAGES_METHOD = 33;

  public static final int TAG_WEBDAV = 79;

  public static final int TAG_HTTP = 80;

  public static final int TAG_IMAGE_BASE = 81;

  public static final int TAG_CUSTOM_TAGS_ENTITIES = 82;
  
  public static final int TAG_VISUAL_IMAGE_RESIZE = 91;

  public static final int TAG_AUTO_SAVE = 92;

  public static final int TAG_THESAURUS = 93;

  /** The targets that all read the one repository that uploadimagesmethod configures. */
  static final String[] REPOSITORY_TARGETS = {"UPLOADIMAGES", "UPLOADOBJECTS", "UPLOADOBJECTSANDIMAGES", "UPLOADDOCUMENT",
      "UPLOADALL", "LOAD", "IMAGE", "LINK", "OBJECT"};

  /**
   * Base text for most EditorException messages. Several checks append ": tag " and the element
   * name to it.
   */
  String validationMessage = "validating error";

  String unknownTagMessage = "unknown tag";

  /**
   * Message that parse throws when the constructor received null or empty text.
   */
  String emptyConfigMessage = "empty config file";

  /**
   * Null until a paragraphstyles element opens. Each paragraphstyle tag appends its name, and a
   * paragraphstyle met before any list exists is rejected.
   */
  Vector paragraphStyleNames;

  /**
   * Null until a fontsizes element opens and starts an empty list. parse passes it to setWidths
   * even when it is still null.
   */
  Vector fontSizeValues;

  /**
   * Filled in the static block with pairs of size strings; for example, the key "14" gives "18".
   */
  static Hashtable fontSizeMap;

  static {
    // Names are lower case and the table settings use underscores, so the config file must spell
    // its elements exactly like this for them to be handled.
    tagIds.put(new String("config"), new Integer(TAG_CONFIG));
    tagIds.put(new String("paragraphstyles"), new Integer(TAG_PARAGRAPH_STYLES));
    tagIds.put(new String("style"), new Integer(TAG_STYLE));
    tagIds.put(new String("fontface"), new Integer(TAG_FONT_FACE));
    tagIds.put(new String("fontsize"), new Integer(TAG_FONT_SIZE));
    tagIds.put(new String("fontcolor"), new Integer(TAG_FONT_COLOR));
    tagIds.put(new String("fontmapping"), new Integer(TAG_FONT_MAPPING));
    tagIds.put(new String("font"), new Integer(TAG_FONT));
    tagIds.put(new String("renderedfont"), new Integer(TAG_RENDERED_FONT));
    tagIds.put(new String("exportedfont"), new Integer(TAG_EXPORTED_FONT));
    tagIds.put(new String("presetcolors"), new Integer(TAG_PRESET_COLORS));
    tagIds.put(new String("color"), new Integer(TAG_COLOR));
    tagIds.put(new String("presetsymbols"), new Integer(TAG_PRESET_SYMBOLS));
    tagIds.put(new String("symbol"), new Integer(TAG_SYMBOL));
    tagIds.put(new String("spellingchecker"), new Integer(TAG_SPELLING_CHECKER));
    tagIds.put(new String("spellingcheckers"), new Integer(TAG_SPELLING_CHECKERS));
    tagIds.put(new String("cleanupprocess"), new Integer(TAG_CLEANUP_PROCESS));
    tagIds.put(new String("defaulttablesettings"), new Integer(TAG_DEFAULT_TABLE_SETTINGS));
    tagIds.put(new String("table_numrows"), new Integer(TAG_TABLE_NUM_ROWS));
    tagIds.put(new String("table_numcols"), new Integer(TAG_TABLE_NUM_COLS));
    tagIds.put(new String("table_overallwidth"), new Integer(TAG_TABLE_OVERALL_WIDTH));
    tagIds.put(new String("table_rowheight"), new Integer(TAG_TABLE_ROW_HEIGHT));
    tagIds.put(new String("table_colwidth"), new Integer(TAG_TABLE_COL_WIDTH));
    tagIds.put(new String("table_maxcols"), new Integer(TAG_TABLE_MAX_COLS));
    tagIds.put(new String("table_maxrows"), new Integer(TAG_TABLE_MAX_ROWS));
    tagIds.put(new String("table_caption"), new Integer(TAG_TABLE_CAPTION));
    tagIds.put(new String("table_borderwidth"), new Integer(TAG_TABLE_BORDER_WIDTH));
    tagIds.put(new String("table_cellpadding"), new Integer(TAG_TABLE_CELL_PADDING));
    tagIds.put(new String("table_cellspacing"), new Integer(TAG_TABLE_CELL_SPACING));
    tagIds.put(new String("table_bgcolor"), new Integer(TAG_TABLE_BG_COLOR));
    tagIds.put(new String("addspellcheckwordurl"), new Integer(TAG_ADD_SPELL_CHECK_WORD_URL));
    tagIds.put(new String("paragraphstyle"), new Integer(TAG_PARAGRAPH_STYLE));
    tagIds.put(new String("fontsizeunit"), new Integer(TAG_FONT_SIZE_UNIT));
    tagIds.put(new String("alternateenterkeyaction"), new Integer(TAG_ALTERNATE_ENTER_KEY_ACTION));
    tagIds.put(new String("fontsizes"), new Integer(TAG_FONT_SIZES));
    tagIds.put(new String("documentcounter"), new Integer(TAG_DOCUMENT_COUNTER));
    tagIds.put(new String("tabpaneplacement"), new Integer(TAG_TABPANE_PLACEMENT));
    tagIds.put(new String("documentvalidation"), new Integer(TAG_DOCUMENT_VALIDATION));
    tagIds.put(new String("sourceview"), new Integer(TAG_SOURCE_VIEW));
    tagIds.put(new String("exportasnumerical"), new Integer(TAG_EXPORT_AS_NUMERICAL));
    tagIds.put(new String("bodyonly"), new Integer(TAG_BODY_ONLY));
    tagIds.put(new String("nbspfill"), new Integer(TAG_NBSP_FILL));
    tagIds.put(new String("locale"), new Integer(TAG_LOCALE));
    tagIds.put(new String("localeurl"), new Integer(TAG_LOCALE_URL));
    tagIds.put(new String("uicolors"), new Integer(TAG_UI_COLORS));
    tagIds.put(new String("uicolor"), new Integer(TAG_UI_COLOR));
    tagIds.put(new String("newdocumentdialog"), new Integer(TAG_NEW_DOCUMENT_DIALOG));
    tagIds.put(new String("oldfontstylemode"), new Integer(TAG_OLD_FONT_STYLE_MODE));
    tagIds.put(new String("templateurl"), new Integer(TAG_TEMPLATE_URL));
    tagIds.put(new String("standalonemode"), new Integer(TAG_STANDALONE_MODE));
    tagIds.put(new String("multipleundoredo"), new Integer(TAG_MULTIPLE_UNDO_REDO));
    tagIds.put(new String("licensekey"), new Integer(TAG_LICENSE_KEY));
    tagIds.put(new String("encoding"), new Integer(TAG_ENCODING));
    tagIds.put(new String("eopeventhandling"), new Integer(TAG_EOP_EVENT_HANDLING));
    tagIds.put(new String("templateurl"), new Integer(TAG_TEMPLATE_URL));
    tagIds.put(new String("customfield"), new Integer(TAG_CUSTOM_FIELD));
    tagIds.put(new String("oneditorloaded"), new Integer(TAG_ON_EDITOR_LOADED));
    tagIds.put(new String("ondataloaded"), new Integer(TAG_ON_DATA_LOADED));
    tagIds.put(new String("ondataposted"), new Integer(TAG_ON_DATA_POSTED));
    tagIds.put(new String("ondatapostederror"), new Integer(TAG_ON_DATA_POSTED_ERROR));
    tagIds.put(new String("dragndrop"), new Integer(TAG_DRAG_N_DROP));
    tagIds.put(new String("directhttp"), new Integer(TAG_DIRECT_HTTP));
    tagIds.put(new String("readonly"), new Integer(TAG_READ_ONLY));
    tagIds.put(new String("uploadimagesmethod"), new Integer(TAG_UPLOAD_IMAGES_METHOD));
    tagIds.put(new String("webdav"), new Integer(TAG_WEBDAV));
    tagIds.put(new String("http"), new Integer(TAG_HTTP));
    tagIds.put(new String("imagebase"), new Integer(TAG_IMAGE_BASE));
    tagIds.put(new String("customtagsentities"), new Integer(TAG_CUSTOM_TAGS_ENTITIES));
    tagIds.put(new String("visualimageresize"), new Integer(TAG_VISUAL_IMAGE_RESIZE));
    tagIds.put(new String("autosave"), new Integer(TAG_AUTO_SAVE));
    tagIds.put(new String("thesaurus"), new Integer(TAG_THESAURUS));
    fontSizeMap = new Hashtable();
    fontSizeMap.put("8", "10");
    fontSizeMap.put("10", "12");
    fontSizeMap.put("12", "14");
    fontSizeMap.put("14", "18");
    fontSizeMap.put("18", "22");
    fontSizeMap.put("24", "30");
    fontSizeMap.put("36", "46");
  }

  /**
   * Only prepares the parse; nothing from configXml reaches the settings until parse is called.
   * Null or empty configXml just marks the instance invalid. Failures while building the parser
   * are printed and rethrown.
   */
  public ConfigParser(EditorSettings settings, String configXml) throws Exception {

    if (configXml == null || configXml.length() == 0) {
      valid = false;
    } else {
      try {

        // dtdUrl is declared below the constructor, but its initializer runs before this body, so
        // it is always null here and the DTD text is read for every new instance.
        if (dtdUrl == null) {
          // getResource("") gives the URL of this class's package directory. Backslashes are
          // turned into slashes before config.dtd is appended. If the resource lookup fails, the
          // exception is printed and rethrown by the catch below.
          String dtdDirUrl = getClass().getResource("").toString().replace('\\', '/');
          dtdUrl = StreamUtil.readText(null, dtdDirUrl + "config.dtd");
        }

        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
          // Turns off external general entities when the factory supports the feature. A factory
          // that does not support it throws, and the empty catch lets setup go on without it.
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception e) {
          // the parser does not support this feature
        }
        // With validation on, DTD violations are reported to error() below, which throws, so a
        // config that breaks the DTD stops the parse.
        factory.setValidating(true);
        factory.setNamespaceAware(true);

        saxParser = factory.newSAXParser();
      } catch (Exception e) {
        // A failure here is printed and rethrown, so construction fails with the original cause.
        e.printStackTrace();
        throw e;
      }

      // insert dtdUrl into the xml text in front of the root element
      int headEnd = configXml.indexOf("<config");
      // If the text contains no "<config", headEnd is -1 and substring throws
      // StringIndexOutOfBoundsException, so construction fails.
      String head = configXml.substring(0, headEnd);

      int dtdPos = head.indexOf("<!DOCTYPE");
      if (dtdPos != -1) {
        // cut off any DOCTYPE found before the root element
        head = head.substring(0, dtdPos);
      }
      String body = configXml.substring(headEnd);
      // Example: "<?xml version='1.0'?><!DOCTYPE config SYSTEM 'x'><config>…" keeps "<?xml
      // version='1.0'?>", then appends the dtdUrl text, then "<config>…".
      String parseableXml = head + dtdUrl + body;

      reader = new StringReader(parseableXml);

      this.settings =  settings;
      // These collections exist only on the valid path. The handlers and parse use them without
      // null checks.
      presetColors = new Vector();
      colorDescriptions = new Hashtable();
      symbolEntities = new Vector();
      spellCheckerProperties = new Hashtable();
      spellCheckerArchives = new Hashtable();
    }
  }

  String dtdUrl = null;
  
  /**
   * Warnings are only printed, and parsing goes on.
   */
  public void warning(SAXParseException e) throws SAXException {
        System.out.println("warning : " + e.getMessage());
  }
  
  /**
   * Recoverable errors, which include DTD validity errors, are made fatal here, with the line
   * number appended to the message.
   */
  public void error(SAXParseException e) throws SAXException {
        throw new SAXException ( e.getMessage() + " line: " + e.getLineNumber() );
  }

  /**
   * Fatal errors are rethrown with the same message format as error(), so both reach parse as one
   * kind of failure.
   */
  public void fatalError(SAXParseException e) throws SAXException {
        throw new SAXException ( e.getMessage() + " line: " + e.getLineNumber() );
  }
  
  /**
   * Looks up the qualified name and skips unknown elements. Any exception from handleTag is
   * rethrown as a SAXException carrying only its message, which parse() turns into an
   * EditorException.
   */
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
  	// Text gathered before this tag is flushed while currentTag still names the previous tag, so
  	// that text goes to the tag it was inside.
  	flushText();
  	Object tagId = tagIds.get(qName);
    try {
  		if (tagId!=null)
		        handleTag((Integer)tagId, qName, attributes, false);
  	} catch (Exception e) {
  		throw new SAXException (e.getMessage());
  	}
  }

  /**
   * Flushing first hands an element's own text to handleText before its close is processed,
   * because currentTag still names that element. Example: for <renderedfont>Arial</renderedfont>,
   * this flush sets renderedFont to "Arial".
   */
  public void endElement (String uri, String localName, String qName) throws SAXException {
    flushText();
    Object tagId = tagIds.get(qName);
    try {
  		if (tagId!=null)
		        handleTag((Integer)tagId, qName, null, true);
  	} catch (Exception e) {
  		throw new SAXException (e.getMessage());
  	}
  }
  
  /**
   * SAX may deliver one text node in several calls. The pieces are collected and handed on
   * together, trimmed, when the next element starts or ends; whitespace-only text is dropped, so
   * handleText never sees blank text.
   */
  public void characters (char[] ch, int start, int length) throws SAXException {
    // Zero-length calls add nothing to the buffer.
    if (length==0)
        return;

    textBuffer.append(ch, start, length);
  }

  /**
   * Called at every element boundary. Exceptions from handleText, such as a NumberFormatException
   * for a non-numeric table_numrows, are rethrown as SAXException with only their message.
   */
  private void flushText() throws SAXException {
    String text = textBuffer.toString().trim();
    textBuffer.setLength(0);
    if (text.length()==0)
        return;

    try {
  		handleText(text);
	} catch (Exception e) {
		throw new SAXException (e.getMessage());
	}
  }
  
  /**
   * Must follow construction. It runs the SAX pass over reader and then hands the collected lists
   * to settings. The StringReader is consumed by the pass, so a second call on the same instance
   * reads from its end.
   */
  public void parse() throws EditorException, IOException {
	if (!valid) {
	      throw new EditorException(emptyConfigMessage);
	}
    Object unusedObject = null;
    int index = 1;

	    try {
          // Every parse failure comes out as an EditorException with the underlying message,
          // including failures raised inside the handlers.
          saxParser.parse(new InputSource(reader), this);
		} catch (Exception e) {
          throw new EditorException(e.getMessage());
        }
        
        // The hand-over below runs only after a successful pass. An error partway through the file
        // leaves the settings that tags already applied during the pass, but none of these lists.
        if (presetColors.size() != 0) {
          settings.setPalette(presetColors);
        }

        if (!colorDescriptions.isEmpty()) {
          settings.setExtra("colordescriptions", colorDescriptions);
        }

        if (symbolEntities.size() != 0) {
          settings.setFavorites(symbolEntities);
        }

        // Passed even when no fontmapping tag appeared, in which case fontMapping is null.
        settings.setEditorPanel(fontMapping);

        // Names go through localizeHeadings first, so style names it does not know are dropped
        // from the choices.
        if (paragraphStyleNames != null) {
          settings.setFontChoices(localizeHeadings(paragraphStyleNames));
        }

        // Null when the file has no fontsizes element.
        settings.setWidths(fontSizeValues);

        if (!spellCheckerProperties.isEmpty()) {
          settings.setExtra("spellcheckerproperties", spellCheckerProperties);
        }

        if (!spellCheckerNames.isEmpty()) {
          settings.setExtra("spellcheckernames", spellCheckerNames);
        }

        if (!spellCheckerArchives.isEmpty()) {
          settings.setExtra("spellcheckerarchives", spellCheckerArchives);
        }
    
  }

  /**
   * Maps each style name, trimmed and compared ignoring case, to the language string for H1–H6,
   * PRE or DIV, keeping the input order. The keys are "PH1" to "PH6", "PRE" and "DIV". Any other
   * name is left out. Example: ["h2", " DIV", "P"] gives the language strings for PH2 and DIV, two
   * elements.
   */
  private Vector localizeHeadings(Vector headings) {
    Vector localized = new Vector();

    for (int i=0; i<headings.size(); i++) {
      String heading = (String)headings.elementAt(i);

      if (heading.trim().equalsIgnoreCase("H1")) {
        localized.addElement(settings.getLanguage().getString("PH1"));
      } else if (heading.trim().equalsIgnoreCase("H2")) {
        localized.addElement(settings.getLanguage().getString("PH2"));
      } else if (heading.trim().equalsIgnoreCase("H3")) {
        localized.addElement(settings.getLanguage().getString("PH3"));
      } else if (heading.trim().equalsIgnoreCase("H4")) {
        localized.addElement(settings.getLanguage().getString("PH4"));
      } else if (heading.trim().equalsIgnoreCase("H5")) {
        localized.addElement(settings.getLanguage().getString("PH5"));
      } else if (heading.trim().equalsIgnoreCase("H6")) {
        localized.addElement(settings.getLanguage().getString("PH6"));
      } else if (heading.trim().equalsIgnoreCase("PRE")) {
        localized.addElement(settings.getLanguage().getString("PRE"));
      } else if (heading.trim().equalsIgnoreCase("DIV")) {
        localized.addElement(settings.getLanguage().getString("DIV"));
      }
    }

    return localized;
  }

  /**
   * Applies one tag. Opening tags record currentTag and apply their attributes. Closing tags
   * matter only for font, which is committed on close. Throws EditorException when a
   * required attribute is missing or empty.
   */
  void handleTag(Integer tagId, String tagName, Attributes attributes, boolean close) throws EditorException, Exception {
    // A font is committed only when both a name and a rendered font were seen; exportedFont may be
    // null. When renderedFont is missing, the print branch runs and fontName stays set until the
    // next font open overwrites it.
    if (close) {
      if (tagId.intValue() == TAG_FONT && fontName!=null && renderedFont!=null) {
    	// Rejected when no fontmapping element opened earlier in the file, because fontMapping is
    	// never created otherwise.
    	if (fontMapping == null) {
          throw new EditorException(validationMessage + ": tag " + tagName);
    	}
        fontMapping.register(new FontEntry(fontName, renderedFont, exportedFont));
        // Clearing all three keeps one font's values from leaking into the next font element.
        exportedFont = null;
        renderedFont = null;
        fontName = null;
      } else if (tagId.intValue() == TAG_FONT) {
          System.out.println("ro-10006");
      }
    } else if (!close) {

      // currentTag changes before the attribute checks. Text that follows is routed to this tag
      // even when the tag has no case in the switch below.
      currentTag = tagId.intValue();

      if (currentTag == TAG_STYLE) {

      }

      if (currentTag == TAG_FONT) {
        Object unusedObject = null;
        String value;

        // A font element needs a nonempty name attribute.
        if ((value = attributes.getValue("name")) == null || value.length() == 0) {
          throw new EditorException(validationMessage);
        } else {
          fontName = value;
        }
      }

      // These open-time steps run before the switch. For fontmapping, the registry must exist
      // before readSystemFonts registers fonts into it.
      if (currentTag == TAG_FONT_MAPPING) {
        fontMapping = new FontRegistry();
        readSystemFonts(attributes);
      } else if (currentTag == TAG_FONT_SIZES) {
        // Each fontsizes opening starts a new list and drops sizes from an earlier fontsizes
        // element.
        fontSizeValues = new Vector();
      } else if (currentTag == TAG_PRESET_COLORS) {
        // new Boolean(String) is true only for "true" in any case, so any other nonempty value
        // stores false. An absent or empty "only" leaves the flag untouched.
        if (attributes.getValue("only") != null && attributes.getValue("only").length() != 0) {
          settings.setHiddenFlag(new Boolean(attributes.getValue("only")));
        }
      } else if (currentTag == TAG_PRESET_SYMBOLS) {
        if (attributes.getValue("only") != null && attributes.getValue("only").length() != 0) {
          settings.setClipboardFlag(new Boolean(attributes.getValue("only")));
        }
      } else if (currentTag == TAG_PARAGRAPH_STYLES) {
        paragraphStyleNames = new Vector();
      } else if (currentTag == TAG_SPELLING_CHECKERS) {
        String autoSpellcheck;

        // Only the exact lowercase "true" turns on automatic spell checking. Other values leave it
        // unset.
        if ((autoSpellcheck = attributes.getValue("autospellcheck")) != null && autoSpellcheck.equals("true")) {
          settings.setExtra("autospellcheck", Boolean.TRUE);
        }

        String autoSpellCheckSuggestionStr;

        if ((autoSpellCheckSuggestionStr = attributes.getValue("autospellchecksuggestion")) != null) {
          // new Integer throws NumberFormatException for non-numeric text, which startElement
          // turns into a SAXException. "0" or a negative count is rejected just below.
          int autoSpellCheckSuggestion = new Integer(autoSpellCheckSuggestionStr).intValue();
          if (autoSpellCheckSuggestion > 0) {
            settings.setExtra("autospellchecksuggestion", new Integer(autoSpellCheckSuggestion));
          } else {
            throw new EditorException("Number of suggestions for auto spellcheck must be greater than 0");
          }
        }
      }

      // Handles the tags that carry attributes. A tag with no case here does nothing on open
      // besides setting currentTag; its content, if any, is dealt with in handleText.
      switch (tagId.intValue()) {
        case TAG_FONT_SIZE: {
          String size;
          // A fontsize outside an opened fontsizes element finds fontSizeValues null and is
          // rejected. The size string itself is stored unchecked.
          if (fontSizeValues == null || (size = attributes.getValue("size")) == null || size.length() == 0) {
            throw new EditorException(validationMessage + ": tag " + tagName);
          }
          fontSizeValues.addElement(size);
          break;
        }

        case TAG_COLOR: {
          String rgb;
          if ((rgb = attributes.getValue("rgb")) == null || rgb.length() == 0) {
            throw new EditorException(validationMessage);
          }

          // desc may be left out, but an empty desc is an error.
          String desc = attributes.getValue("desc");
          if (desc != null && desc.length() == 0) {
            throw new EditorException(validationMessage);
          }

          // The parsed Color is added before its description is stored, so the palette and the
          // description table use the same object.
          Color preset = ColorParser.parseColor(rgb);
          presetColors.addElement(preset);
          if (desc != null && desc.length() != 0) {
            colorDescriptions.put(preset, desc);
          }
          break;
        }

        case TAG_SYMBOL: {
          String entity;
          if ((entity = attributes.getValue("entity")) == null || entity.length() == 0) {
            throw new EditorException(validationMessage);
          }
          symbolEntities.addElement(entity);
          break;
        }

        case TAG_SPELLING_CHECKER: {

          String name;
          if ((name = attributes.getValue("name")) == null || name.length() == 0) {
            throw new EditorException(validationMessage);
          }

          String properties;
          // properties, archive and version may each be left out, but none of them may be given
          // empty.
          if ((properties = attributes.getValue("properties")) != null && properties.length() == 0) {
            throw new EditorException(validationMessage + " properties attribute must be specified.");
          }

          String archive;
          if ((archive = attributes.getValue("archive")) != null && archive.length() == 0) {
            throw new EditorException(validationMessage + " archive attribute must be specified.");
          }

          // add(0, …) followed by add(1, …) builds [archive, version] because the list was cleared
          // after the previous checker.
          spellCheckerAttributes.add(0, archive);


          String version;
          if ((version = attributes.getValue("version")) != null && version.length() == 0) {
            throw new EditorException(validationMessage + " version attribute must be specified.");
          }
          spellCheckerAttributes.add(1, version);

          String defaultcheck;
          // default is required and must be exactly "true" or "false"; other spellings such as
          // "TRUE" are rejected.
          if ((defaultcheck = attributes.getValue("default")) == null || defaultcheck.length() == 0) {
            throw new EditorException(validationMessage);
          }

          if (!defaultcheck.equals(new String("true")) && !defaultcheck.equals(new String("false"))) {
            throw new EditorException(validationMessage);
          }

          // When several checkers are marked default, each calls setDefaultLocaleName, so the last
          // one in the file wins.
          if (new Boolean(defaultcheck).booleanValue()) {
            settings.setDefaultLocaleName(name);
          }

          if (properties != null) {
            spellCheckerProperties.put(name, properties);
          }

          // A clone is stored because the scratch list is cleared on the next line and reused for
          // the next checker.
          spellCheckerArchives.put(name, spellCheckerAttributes.clone());
          spellCheckerAttributes.clear();
          spellCheckerNames.add(name);
          break;
        }

        case TAG_CLEANUP_PROCESS: {
          // Each cleanupprocess tag builds a new cleaner from this tag's attributes alone and
          // passes it to setSpellSettings.
          HtmlCleaner cleaner = new HtmlCleaner(settings);

          // cleanuponload and cleanuponsave are passed on unchecked whenever present. class and
          // url are applied only when nonempty.
          String cleanUpOnLoad = attributes.getValue("cleanuponload");
          if (cleanUpOnLoad != null) {
            cleaner.setLoadMode(cleanUpOnLoad);
          }

          String className = attributes.getValue("class");
          if (className != null && !className.equals("")) {
            cleaner.setCleanUpClassName(className);
          }

          String cleanupServerUrl = attributes.getValue("url");
          if (cleanupServerUrl != null && !cleanupServerUrl.equals("")) {
            cleaner.setServicePath(cleanupServerUrl);
          }

          String dropIllegalAttributesStr;
          // Any value other than "true", ignoring case, gives false. The dropillegalattributes
          // value is what setKeepWhitespace receives.
          if ((dropIllegalAttributesStr = attributes.getValue("dropillegalattributes")) != null) {
            if (dropIllegalAttributesStr.equalsIgnoreCase("true")) {
              cleaner.setKeepWhitespace(true);
            } else {
              cleaner.setKeepWhitespace(false);
            }
          }

          String dropIllegalTagsStr;
          if ((dropIllegalTagsStr = attributes.getValue("dropillegaltags")) != null) {
            if (dropIllegalTagsStr.equalsIgnoreCase("true")) {
              cleaner.setDropIllegalTags(true);
            } else {
              cleaner.setDropIllegalTags(false);
            }
          }

          Object unusedObject = null;
          String cleanUpOnSave = attributes.getValue("cleanuponsave");
          if (cleanUpOnSave != null) {
            cleaner.setSaveMode(cleanUpOnSave);
          }

          settings.setSpellSettings(cleaner);
          break;
        }

        case TAG_ADD_SPELL_CHECK_WORD_URL: {
          String url;

          // An absent url still reaches setExtra, as null. Only an empty url is rejected.
          if ((url = attributes.getValue("url")) != null && url.length() == 0) {
            throw new EditorException(validationMessage + " url attribute must be specified.");
          }

          settings.setExtra("addspellcheckwordurl", url);
          break;
        }

        case TAG_THESAURUS: {
          String properties;

          // The thesaurus tag needs a nonempty properties attribute, which is stored as given.
          if ((properties = attributes.getValue("properties")) == null || properties.length() == 0) {
            throw new EditorException(validationMessage + " properties attribute must be specified.");
          }

          settings.setExtra("thesaurusproperties", properties);
          break;
        }

        case TAG_AUTO_SAVE: {
          String mode;
          String target;
          String interval;

          // mode, target and interval are all required. The || chain stops at the first one that
          // is missing or empty.
          if ((mode = attributes.getValue("mode")) == null || mode.length() == 0
              || (target = attributes.getValue("target")) == null || target.length() == 0
              || (interval = attributes.getValue("interval")) == null || interval.length() == 0) {
            throw new EditorException(validationMessage + ": tag " + tagName);
          }

          // The interval is in seconds and must be a whole number greater than 0.
          if (new Integer(interval).intValue() <= 0) {
            throw new EditorException("Autosave interval must be greater than 0");
          }

          // Example: interval "30" passes and is stored as Integer 30; "0" or "-5" is rejected
          // above, and "abc" throws NumberFormatException.
          settings.setExtra("autosavemode", mode);
          settings.setExtra("autosavetarget", target);
          settings.setExtra("autosaveinterval", new Integer(interval));
          break;
        }

        case TAG_PARAGRAPH_STYLE: {
          String value;
          // A paragraphstyle needs an opened paragraphstyles list and a nonempty name.
          if (paragraphStyleNames == null || (value = attributes.getValue("name")) == null || value.length() == 0) {
            throw new EditorException(validationMessage);
          }
          paragraphStyleNames.addElement(value);
          break;
        }

        case TAG_FONT_SIZE_UNIT: {
          Object unusedObject = null;
          String unit = attributes.getValue("unit");

          // Without a unit attribute the filter falls back to "pt". An empty unit is an error.
          if (unit == null) {
            settings.loadFilter("pt");
          } else if (unit.length() == 0) {
            throw new EditorException(validationMessage + ": tag " + tagName);
          } else {
            settings.loadFilter(unit);
          }
          break;
        }

        case TAG_ALTERNATE_ENTER_KEY_ACTION: {
          String enabledStr = "";
          String enabled;
          if ((enabled = attributes.getValue("enabled")) == null || enabled.length() == 0) {
            throw new EditorException(validationMessage + ": tag " + tagName);
          }
          // enabled is trimmed first, so " true " counts as true. Any value other than "true",
          // ignoring case, gives false.
          settings.setAlternateEnterKeyAction((new Boolean(enabled.trim())).booleanValue());
          break;
        }

        case TAG_DOCUMENT_COUNTER: {
          String limitString = attributes.getValue("limit");

          // limit must be a number. Otherwise the exception is swallowed and neither limit nor
          // enforcelimit is stored. enforcelimit is read only after a valid limit has been stored.
          if (null != limitString && 0 < limitString.length()) {
            try {
              settings.setExtra("documentcounter.limit", new Integer(limitString));

              String enforceLimitString = attributes.getValue("enforcelimit");

              if (null != enforceLimitString && enforceLimitString.equalsIgnoreCase("true")) {
                settings.setExtra("documentcounter.enforcelimit", Boolean.TRUE);
              }
            } catch (Exception e) {}
          }
          break;
        }

        case TAG_TABPANE_PLACEMENT: {
          String isBottomString = attributes.getValue("isbottom");

          // Only the exact strings "true" and "false" change the placement. Anything else leaves
          // it as it was.
          if (null != isBottomString && 0 < isBottomString.length()) {
            if (isBottomString.equals(new String("true"))) {
              settings.getContext().setTabsOnBottom(true);
            } else
              if (isBottomString.equals(new String("false"))) {
              settings.getContext().setTabsOnBottom(false);
            }
          }
          break;
        }

        case TAG_DOCUMENT_VALIDATION: {
          // enabled, overridedoctype and validateonsave are each read with trim. If one is absent
          // and the DTD supplies no default, getValue returns null and trim throws, ending the
          // parse. Validation is turned off only by "false", while the other two flags are set
          // only by "true".
          if(attributes.getValue("enabled").trim().equals("false"))
          {
            settings.setValidationEnabled(false);
          }
          else
          {
            settings.setValidationEnabled(true);
          }

          if(attributes.getValue("overridedoctype").trim().equals("true"))
          {
            settings.setExtra("overridedoctype", Boolean.TRUE);
          }
          else
          {
            settings.setExtra("overridedoctype", Boolean.FALSE);
          }

          if( attributes.getValue("validateonsave").trim().equals("true"))
          {
            settings.setExtra("validateonsave", Boolean.TRUE);
          }
          else
          {
            settings.setExtra("validateonsave", Boolean.FALSE);
          }
          break;
        }

        case TAG_SOURCE_VIEW: {
          String syntaxHighlighting;

          // All four attributes are required and are checked and applied in turn, so a missing
          // later one throws after the earlier ones were already applied.
          if ((syntaxHighlighting = attributes.getValue("syntaxhighlighting")) == null || syntaxHighlighting.length() == 0) {
            throw new EditorException(validationMessage);
          }

          // The syntaxhighlighting value, as a boolean, is what setEditable receives.
          settings.setEditable(new Boolean(syntaxHighlighting).booleanValue());
          String enabledStr = "";
          String enabled;

          if ((enabled = attributes.getValue("enabled")) == null || enabled.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.getContext().setSourceViewEnabled(new Boolean(enabled));
          String wordwrap;

          if ((wordwrap = attributes.getValue("wordwrap")) == null || wordwrap.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.getContext().setSourceLineWrap(new Boolean(wordwrap));
          String smartindent;

          if ((smartindent = attributes.getValue("smartindent")) == null || smartindent.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.getContext().setSmartIndent(new Boolean(smartindent));
          break;
        }

        case TAG_EXPORT_AS_NUMERICAL: {
          String enabled;

          if ((enabled = attributes.getValue("enabled")) == null || enabled.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.getContext().setExportAsNumerical(new Boolean(enabled));
          break;
        }

        case TAG_BODY_ONLY: {
          String enabledStr;

          if ((enabledStr = attributes.getValue("enabled")) == null || enabledStr.length() == 0) {
            throw new EditorException(validationMessage);
          }

          // The enabled value of this tag is handed to setSpellcheckEnabled.
          settings.getContext().setSpellcheckEnabled(new Boolean(enabledStr));
          break;
        }

        case TAG_NBSP_FILL: {
          String enabledStr = "";
          String enabled;

          if ((enabled = attributes.getValue("enabled")) == null || enabled.length() == 0) {
            throw new EditorException(validationMessage);
          }

          // enabled is applied before filltable is checked, so a missing filltable throws after
          // setNbspFill has already run.
          settings.getCore().setNbspFill(new Boolean(enabled).booleanValue());

          String fillTable;

          if ((fillTable = attributes.getValue("filltable")) == null || fillTable.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.getCore().setTableNbspFill(new Boolean(fillTable).booleanValue());
          break;
        }
        case TAG_LOCALE: {
          // The tag is ignored in standalone mode, when the context already has a locale URL, or
          // when a localeurl tag earlier in this file set one.
          if(settings.isStandalone() || 0 != settings.getContext().getLocaleUrl().length() || localeUrlSet)
          {
            // bypass locale 
            break;
          }
          String localeStr = "";
          try
          {
            String value;

            // A missing or empty value selects "en_US". The inner break leaves the switch
            // directly.
            if ((value = attributes.getValue("value")) == null || value.length() == 0)
            {
              settings.getContext().setLocaleCode("en_US");
              break;
            }
            settings.getContext().setLocaleCode(value);
          }
          catch(Exception e)
          {
            // Failures while setting the locale are only printed, and the parse continues.
            e.printStackTrace();
          }
          break;
        }

        case TAG_LOCALE_URL: {
          // A locale URL already in the context takes precedence over the one in the config file.
          if(0 != settings.getContext().getLocaleUrl().length())
          {
            break;
          }
          String localeUrlStr = "";
          try
          {
            String value;
            if ((value = attributes.getValue("value")) != null && value.length() != 0)
            {
              settings.getContext().setLocaleUrl(value);
              localeUrlSet=true;
            }

          }
          catch(Exception e)
          {
            // On failure the flag is reset, so a later locale tag is not skipped because of it.
            localeUrlSet=false;
            e.printStackTrace();
          }
          break;
        }


        case TAG_UI_COLOR: {
          String nameStr = "";
          String name;

          // name and rgb are both required, even when the name matches none of the seven names
          // below, in which case nothing is stored.
          if ((name = attributes.getValue("name")) == null || name.length() == 0) {
            throw new EditorException(validationMessage);
          }

          String rgb;

          if ((rgb = attributes.getValue("rgb")) == null || rgb.length() == 0) {
            throw new EditorException(validationMessage);
          }

          // Names are compared ignoring case. WINDOWHIGHLIGHTCOLOR and DISABLEDICONCOLOR keep the
          // raw rgb string as extras, while the other five are parsed to a Color first.
          if (name.equalsIgnoreCase("WINDOWFACECOLOR")) {
            settings.getContext().setPanelColor(ColorParser.parseColor(rgb));
          } else
            if (name.equalsIgnoreCase("WINDOWHIGHLIGHTCOLOR")) {
            settings.setExtra("windowhighlightcolor", rgb);
          } else
            if (name.equalsIgnoreCase("TABPANEACTIVECOLOR")) {
            settings.getContext().setTabSelectedColor(ColorParser.parseColor(rgb));
          } else
            if (name.equalsIgnoreCase("INNERTEXTCOLOR")) {
            settings.getContext().setTabBorderColor(ColorParser.parseColor(rgb));
          } else
            if (name.equalsIgnoreCase("DARKEDGECOLOR")) {
            settings.getContext().setTabShadowColor(ColorParser.parseColor(rgb));
          } else
            if (name.equalsIgnoreCase("LIGHTEDGECOLOR")) {
            settings.getContext().setTabHighlightColor(ColorParser.parseColor(rgb));
          } else
            if (name.equalsIgnoreCase("DISABLEDICONCOLOR")) {
            settings.setExtra("disablediconcolor", rgb);
          }
          break;
        }

        case TAG_NEW_DOCUMENT_DIALOG: {
          String enabled;

          if ((enabled = attributes.getValue("enabled")) == null || enabled.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.getContext().setNewDocumentDialog(new Boolean(enabled));
          break;
        }

        case TAG_MULTIPLE_UNDO_REDO: {
          String enabledStr = "";
          String enabled;

          if ((enabled = attributes.getValue("enabled")) == null || enabled.length() == 0) {
            throw new EditorException(validationMessage);
          }

          String maxsteps = "";

          if ((maxsteps = attributes.getValue("maxsteps")) == null || maxsteps.length() == 0) {
            throw new EditorException(validationMessage);
          }

          // Both attributes are checked before anything is applied. maxsteps is parsed with
          // Integer.parseInt, so non-numeric text throws, and the number goes to setZoomLevel.
          settings.setUndoEnabled(new Boolean(enabled).booleanValue());
          settings.getContext().setZoomLevel(Integer.parseInt(maxsteps));
          break;
        }

        case TAG_OLD_FONT_STYLE_MODE: {
          String enabled;

          if ((enabled = attributes.getValue("enabled")) == null || enabled.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.getCore().setOldFontStyleMode(new Boolean(enabled).booleanValue());
          break;
        }

        case TAG_STANDALONE_MODE: {
          String enabled;

          if ((enabled = attributes.getValue("enabled")) == null || enabled.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.setStandalone((new Boolean(enabled)).booleanValue());
          break;
        }
        case TAG_DRAG_N_DROP: {
          String enabled;
          if ((enabled = attributes.getValue("enabled")) == null || enabled.length() == 0) {
            throw new EditorException(validationMessage);
          }
          // One enabled value feeds three places: the dragndrop extra, setSmoothScroll and, when a
          // text model exists, its drag setting.
          settings.setExtra("dragndrop", new Boolean(enabled));
          settings.setSmoothScroll(new Boolean(enabled).booleanValue());

          // The same flag also goes to the source editor when it exists.
          if(settings.getTextModel()!=null)
          {
            settings.getTextModel().setDragEnabled(new Boolean(enabled).booleanValue());
          }
          break;
        }

        case TAG_LICENSE_KEY: {
          // A license key already present in the context stops this tag from loading another one.
          if(settings.getContext().getLicenseKey().trim().length()!=0)
          {
            break;
          }

          String licenseKeyUrl;
          // Without a value attribute, the file name licensekey.xml is used.
          if ((licenseKeyUrl = attributes.getValue("value")) == null || licenseKeyUrl.length() == 0) {
            licenseKeyUrl = "licensekey.xml";
          }

          try
          {
            // The name is resolved against settings.getLastLocale() as a base URL, so a relative
            // name lands in the base's directory, as java.net.URL resolution does. If either URL
            // is malformed, the error is printed and the unresolved name is used.
            licenseKeyUrl = (new URL((new URL(settings.getLastLocale())), licenseKeyUrl)).toString();
          }
          catch (MalformedURLException e1)
          {
            e1.printStackTrace();
          }
          String lk = null;
          try
          {
            // A load failure is only printed. lk then stays null and is still passed to
            // setLicenseKey.
            lk = settings.getContext().loadSource(licenseKeyUrl, null);
          }
          catch (Exception e1)
          {
            e1.printStackTrace();
          }

          try
          {
            settings.getContext().setLicenseKey(lk);
          }
          catch (Exception e1)
          {
            e1.printStackTrace();
            // Only failures from setLicenseKey end the parse.
            throw e1;
          }
          break;
        }

        case TAG_ENCODING: {
          String encoding;

          if ((encoding = attributes.getValue("value")) == null || encoding.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.setAppTitle(encoding);
          break;
        }

        case TAG_ON_EDITOR_LOADED: {
          String oneditorloaded;

          // Each of the four event tags requires a value and passes it to its own setter:
          // oneditorloaded to setStartText, ondataloaded to setSearchText, ondataposted to
          // setReplaceText and ondatapostederror to setPathText.
          if ((oneditorloaded = attributes.getValue("value")) == null || oneditorloaded.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.setStartText(oneditorloaded);
          break;
        }

        case TAG_ON_DATA_LOADED: {
          String ondataloaded;

          if ((ondataloaded = attributes.getValue("value")) == null || ondataloaded.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.setSearchText(ondataloaded);
          break;
        }

        case TAG_ON_DATA_POSTED: {
          String ondataposted;

          if ((ondataposted = attributes.getValue("value")) == null || ondataposted.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.setReplaceText(ondataposted);
          break;
        }

        case TAG_ON_DATA_POSTED_ERROR: {
          String ondatapostederror;

          if ((ondatapostederror = attributes.getValue("value")) == null || ondatapostederror.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.setPathText(ondatapostederror);
          break;
        }
        case TAG_TEMPLATE_URL: {
          String currentTemplate = settings.getTemplateText();
          // A template that settings already holds stops this tag from loading another one.
          if (currentTemplate.length() != 0) {
            break;
          }

          String templateUrl = "";

          if ((templateUrl = attributes.getValue("url")) == null || templateUrl.length() == 0) {
            throw new EditorException(validationMessage);
          }


          String template;
          template = null;

          try {
            // The url is resolved against getLastLocale as for the license key. Unlike there, any
            // resolve or load failure ends the parse, with a separate message when the file is not
            // found.
            templateUrl = (new URL((new URL(settings.getLastLocale())), templateUrl)).toString();
            template = settings.getContext().loadSource(templateUrl, null);
          } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof FileNotFoundException)
              throw new EditorException("error loading template from config,TemplateURL not found");
            throw new EditorException("error loading template from config");
          }
          // A null load result skips setTemplate. Failures in setTemplate are printed and rethrown
          // with their message.
          if (template != null) {
            try {
              settings.getContext().setTemplate(template, false);
            } catch (Exception e) {
              System.out.println("error loading template from config");
              e.printStackTrace();
              throw new EditorException(e.getMessage());
            }
          }
          break;
        }

        case TAG_CUSTOM_FIELD: {
          String customfield;
          if ((customfield = attributes.getValue("value")) == null || customfield.length() == 0) {
            throw new EditorException(validationMessage); 
          }

          settings.setExtra("customfield", customfield);
          break;
        }

        case TAG_DIRECT_HTTP: {
          Object unusedObject1, unusedObject2, unusedObject3, unusedObject4;
          Object unusedObject5, unusedObject6, unusedObject7, unusedObject8;
          Object unusedObject9, unusedObject10;

          unusedObject1 = unusedObject2 = unusedObject3 = unusedObject4 = unusedObject5 = null;
          unusedObject6 = unusedObject7 = unusedObject8 = unusedObject9 = unusedObject10 = null;

          // Attribute names are lower case while the stored keys are mixed case; for example,
          // sethtmldataurl becomes setHTMLDataURL. Each of the ten is copied only when present.
          Hashtable directHttp = new Hashtable();
          String directHttpProperty;

          if ((directHttpProperty = attributes.getValue("sethtmldataurl")) != null || directHttpProperty != null) {
            directHttp.put("setHTMLDataURL", directHttpProperty);
          }

          if ((directHttpProperty = attributes.getValue("setokurl")) != null || directHttpProperty != null) {
            directHttp.put("setOKURL", directHttpProperty);
          }

          if ((directHttpProperty = attributes.getValue("setoktarget")) != null || directHttpProperty != null) {
            directHttp.put("setOKTarget", directHttpProperty);
          }

          if ((directHttpProperty = attributes.getValue("seterrorurl")) != null || directHttpProperty != null) {
            directHttp.put("setErrorURL", directHttpProperty);
          }

          if ((directHttpProperty = attributes.getValue("seterrortarget")) != null || directHttpProperty != null) {
            directHttp.put("setErrorTarget", directHttpProperty);
          }

          if ((directHttpProperty = attributes.getValue("gethtmldataurl")) != null || directHttpProperty != null) {
            directHttp.put("getHTMLDataURL", directHttpProperty);
          }

          if ((directHttpProperty = attributes.getValue("getokurl")) != null || directHttpProperty != null) {
            directHttp.put("getOKURL", directHttpProperty);
          }

          if ((directHttpProperty = attributes.getValue("getoktarget")) != null || directHttpProperty != null) {
            directHttp.put("getOKTarget", directHttpProperty);
          }

          if ((directHttpProperty = attributes.getValue("geterrorurl")) != null || directHttpProperty != null) {
            directHttp.put("getErrorURL", directHttpProperty);
          }

          if ((directHttpProperty = attributes.getValue("geterrortarget")) != null || directHttpProperty != null) {
            directHttp.put("getErrorTarget", directHttpProperty);
          }
          // imageupload is put whether or not it is present. Hashtable rejects null values, so if
          // the attribute is absent and the DTD gives no default, this put throws
          // NullPointerException and the parse ends.
          directHttp.put("imageUpload", attributes.getValue("imageupload"));

          // The table handed over holds only this tag's attributes.
          settings.setAttributes(directHttp);
          break;
        }
        case TAG_READ_ONLY: {
          String enabledStr;

          if ((enabledStr = attributes.getValue("enabled")) == null || enabledStr.length() == 0) {
            throw new EditorException(validationMessage);
          }

          settings.setReadOnlyFlag(new Boolean(enabledStr));
          break;
        }

        case TAG_WEBDAV: {

          String username = "";
          String password = "";
          String url = "";
          String mimeType = "";
          String debugFlag = "";
          // The repository's settings (uploadimagesmethod), under the names the controller reads.
          Hashtable upload = new Hashtable();

          // Only nonempty attributes enter the table, so a webdav tag without attributes stores an
          // empty table.
          if ((username = attributes.getValue("username")) != null && username.length() != 0) {
            upload.put("username", username);
          }

          if ((password = attributes.getValue("userpassword")) != null && password.length() != 0) {
            upload.put("userpassword", password);
          }

          if ((url = attributes.getValue("url")) != null && url.length() != 0) {
            upload.put("url", url);
          }

          if ((mimeType = attributes.getValue("mimetype")) != null && mimeType.length() != 0) {

            // split mimeTypes into a vector of strings
            String[] mimeTypeAttribute = mimeType.split(",");

            for (int c = 0; c < mimeTypeAttribute.length; c++) {
              mimeTypes.add(mimeTypeAttribute[c]);
            }

            // A clone goes into the table because mimeTypes is the shared scratch list.
            upload.put("mimetype", mimeTypes.clone());
            mimeTypes.clear(); // clear the vector so no old mimetypes remain for the next mimetype attribute

          }
          if ((debugFlag = attributes.getValue("debug")) != null && debugFlag.length() != 0) {
            // debug is true only for "true", ignoring case.
            upload.put("debug", new Boolean(debugFlag));
          }

          // The protocol is set even when no attribute is given. webdav and http both set the
          // upload settings and protocol, so whichever of the two tags comes later in the file wins.
          settings.setExtra("protocol", "webdav");
          // The same Hashtable instance is passed to storeTable for each of the nine targets.
          for (int t = 0; t < REPOSITORY_TARGETS.length; t++) {
            settings.storeTable(REPOSITORY_TARGETS[t], upload);
          }
          break;
        }

        case TAG_HTTP: {

          String url = "";
          Hashtable upload = new Hashtable();
          // Only url is read for http. Without it, an empty table is stored for every target.
          if ((url = attributes.getValue("url")) != null && url.length() != 0) {
            upload.put("url", url);
          }

          settings.setExtra("protocol", "http");
          for (int t = 0; t < REPOSITORY_TARGETS.length; t++) {
            settings.storeTable(REPOSITORY_TARGETS[t], upload);
          }
          break;
        }

        case TAG_IMAGE_BASE: {
          String url;
          // An absent or empty url leaves the image base untouched.
          if ((url = attributes.getValue("url")) != null && url.length() != 0) {
            settings.getContext().setImageBase(url);
          }
          break;
        }
        case TAG_CUSTOM_TAGS_ENTITIES: {
          String inlineTags;

          // inlinetags and blocktags are each optional and are passed on only when nonempty.
          if ((inlineTags = attributes.getValue("inlinetags")) != null && inlineTags.length() != 0) {
            settings.getCore().setInlineTags(inlineTags);
          }

          String blockTags;
          if ((blockTags = attributes.getValue("blocktags")) != null && blockTags.length() != 0) {
            settings.getCore().setBlockTags(blockTags);
          }
          break;
        }

        case TAG_DEFAULT_TABLE_SETTINGS: {
          String tableAlign;
          String cellValign;

          // Both alignments are optional. Any text placed directly inside this element is rejected
          // in handleText.
          if (null != (tableAlign = attributes.getValue("table_align")) && 0 != tableAlign.length()) {
            settings.setTableAlign(tableAlign);
          }

          if (null != (cellValign = attributes.getValue("cell_valign")) && 0 != cellValign.length()) {
            settings.setTableCellVAlign(cellValign);
          }

          break;
        }
        case TAG_TABLE_CAPTION: {
          String captionAlignment;

          // Only the alignment comes from the attribute here. The caption text itself arrives
          // through handleText.
          if (null != (captionAlignment = attributes.getValue("alignment")) && 0 != captionAlignment.length()) 
          {
            settings.setTableCaptionAlign(captionAlignment);
          }

          break;
        }
        case TAG_VISUAL_IMAGE_RESIZE: {
            String visualImageResiseEnabled = attributes.getValue("enabled");
            // Boolean.valueOf(null) is false, so an absent enabled attribute stores false rather
            // than failing.
            settings.setExtra("visualimageresize", Boolean.valueOf(visualImageResiseEnabled));
            break;
        }

        // Tags that carry only text or child elements, such as renderedfont or the table_ values,
        // end here on open.
        default: {
        }
      }
    }
  }

  /**
   * Routes one trimmed, nonblank text run by currentTag. Because currentTag is not reset on close,
   * nonblank text that follows a closing tag is handled as if it belonged to that tag. Text under
   * any tag without a case here is ignored.
   */
  void handleText(String text) throws EditorException {
    switch (currentTag) {
      case TAG_FONT:
      case TAG_FONT_MAPPING:
        // These tags may contain only elements. Since only nonblank text is passed on, reaching
        // this check always throws.
        if (!text.trim().equals("")) {
          throw new EditorException(validationMessage);
        }
        break;

      // These only record text. The font itself is built when its font element closes.
      case TAG_EXPORTED_FONT:
        exportedFont = text;
        break;
      case TAG_RENDERED_FONT:
        renderedFont = text;
        break;
      case TAG_TABLE_NUM_ROWS:{
        // The four count tags use Integer.parseInt, so text such as "3 rows" throws
        // NumberFormatException and ends the parse. The other table values are passed on as
        // strings.
        settings.setVisibleRows(Integer.parseInt(text));
        break;
      }
      case TAG_TABLE_NUM_COLS:{
        settings.setVisibleCols(Integer.parseInt(text));
        break;
      }
      case TAG_TABLE_OVERALL_WIDTH:{
        settings.setTableWidth(text);
        break;
      }
      case TAG_TABLE_ROW_HEIGHT:{
        settings.setTableRowHeightValue(text);
        break;
      }
      case TAG_TABLE_COL_WIDTH:{
        settings.setTableColWidth(text);
        break;
      }
      case TAG_TABLE_MAX_ROWS:{
        settings.setMaxRows(Integer.parseInt(text));
        break;
      }
      case TAG_TABLE_MAX_COLS:{
        settings.setMaxCols(Integer.parseInt(text));
        break;
      }
      case TAG_TABLE_CAPTION:{
        settings.setTableCaption(text);
        break;
      }
      case TAG_TABLE_BORDER_WIDTH:{
        settings.setTableBorder(text);
        break;
      }
      case TAG_TABLE_CELL_PADDING:{
        settings.setTableCellPadding(text);
        break;
      }
      case TAG_TABLE_CELL_SPACING:{
        settings.setTableCellSpacing(text);
        break;
      }
      case TAG_TABLE_BG_COLOR:{
        settings.setTableBgColor(text);
        break;
      }
      // defaulttablesettings carries only attributes and child elements. Since only nonblank text
      // reaches this method, any text directly inside it throws.
      case TAG_DEFAULT_TABLE_SETTINGS:{
        if (!text.trim().equals("")) {
          throw new EditorException(validationMessage);
        }
        break;
      }

    }
  }

  /**
   * Called when fontmapping opens, right after fontMapping is created. An absent usesystemfonts
   * leaves the registry empty, and an empty value is an error. Only the exact "true" registers
   * each installed font family, using the family name as name, rendered font and exported font;
   * "TRUE" or "false" register nothing.
   */
  private void readSystemFonts(Attributes attributes) throws EditorException {
    Object unusedObject = null;

    String value;
    if ((value = attributes.getValue("usesystemfonts")) != null) {
      if (value.length() == 0) {
        throw new EditorException(validationMessage);
      }
      if (value.equals(new String("true"))) {
        final String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (int i = 0; i < fonts.length; i++) {
          fontMapping.register(new FontEntry(fonts[i], fonts[i], fonts[i]));
        }
      }
    }
  }
}
