/*
 * Holds the editor's command names as public static final String constants, with no methods and no
 * state. Each value is its constant's name with the underscores removed, for example OPEN_FILE is
 * "OPENFILE" and CONVERT_TABLE_WIDTH_TO_RELATIVE is "CONVERTTABLEWIDTHTORELATIVE", so no two
 * constants share a value. These are compile-time constants, so Java copies their values into
 * every class that reads them, and a changed value reaches those classes only after they are
 * recompiled.
 */
package com.dallator.eop.bean;

/**
 * Names of the predefined editor commands.
 */
public class EditorCommands
{
  /**
   * NEW, LOAD, OPEN_FILE and SAVE are four distinct strings, and SAVE_AS further down is a fifth,
   * so each one has to be handled on its own.
   */
  public static final String NEW = "NEW";
  public static final String LOAD = "LOAD";
  public static final String OPEN_FILE = "OPENFILE";
  public static final String SAVE = "SAVE";
  /**
   * Its value "UPLOADDOCUMENTIMAGES" differs from every string in the upload group further down,
   * including UPLOAD_IMAGES and UPLOAD_DOCUMENT.
   */
  public static final String UPLOAD_DOCUMENT_IMAGES = "UPLOADDOCUMENTIMAGES";
  public static final String CUT = "CUT";
  public static final String COPY = "COPY";
  public static final String PASTE = "PASTE";
  /**
   * PASTE has four variants: the three here and PASTE_WITH_STYLE_DEFS near the end. The
   * drag-and-drop group repeats the plain-text, filter and style-definition endings after a
   * DRAGNDROP prefix.
   */
  public static final String PASTE_PLAIN_TEXT = "PASTEPLAINTEXT";
  public static final String PASTE_WITH_FILTER="PASTEWITHFILTER";
  public static final String PASTE_SPECIAL="PASTESPECIAL";
  /**
   * UNDO and REDO are separate strings from ADVANCED_UNDO and ADVANCED_REDO further down.
   */
  public static final String UNDO = "UNDO";
  public static final String REDO = "REDO";
  public static final String FIND = "FIND";
  public static final String PARAGRAPH_STYLE = "PARAGRAPHSTYLE";
  public static final String FONT_TYPE = "FONTTYPE";
  public static final String FONT_SIZE = "FONTSIZE";
  public static final String STYLESHEET = "STYLESHEET";
  public static final String ADVANCED_STYLESHEET = "ADVANCEDSTYLESHEET";
  /**
   * These are the character formatting commands. STRIKETHROUGH, HIGHLIGHT_TEXT and CHANGE_CASE
   * appear further down and are not part of this block.
   */
  public static final String BOLD = "BOLD";
  public static final String ITALIC = "ITALIC";
  public static final String UNDERLINE = "UNDERLINE";
  public static final String SUBSCRIPT = "SUBSCRIPT";
  public static final String SUPERSCRIPT = "SUPERSCRIPT";
  public static final String COLOR = "COLOR";
  /**
   * There are exactly four alignment commands, and each value is ALIGN followed by the direction,
   * as in "ALIGNJUSTIFY".
   */
  public static final String ALIGN_LEFT = "ALIGNLEFT";
  public static final String ALIGN_CENTER = "ALIGNCENTER";
  public static final String ALIGN_RIGHT = "ALIGNRIGHT";
  public static final String ALIGN_JUSTIFY = "ALIGNJUSTIFY";
  /**
   * INSERT_TABLE_DIALOG, INSERT_TABLE and INSERT_TABLE_WIZARD are three different strings, even
   * though their names all begin the same way.
   */
  public static final String INSERT_TABLE_DIALOG = "INSERTTABLEDIALOG";
  public static final String INSERT_TABLE = "INSERTTABLE";
  public static final String INSERT_TABLE_WIZARD = "INSERTTABLEWIZARD";
  public static final String INSERT_ROW = "INSERTROW";
  public static final String INSERT_COLUMN = "INSERTCOLUMN";
  public static final String SHOW_TABLE_GRID = "SHOWTABLEGRID";
  public static final String INSERT_CUSTOM_TAG = "INSERTCUSTOMTAG";
  /**
   * UNORDERED_LIST and ORDERED_LIST are the plain list commands, and the constants after them name
   * specific list styles. ADVANCED_ORDERED_LIST, ADVANCED_UNORDERED_LIST and LIST_PROPERTIES are
   * further down.
   */
  public static final String UNORDERED_LIST = "UNORDEREDLIST";
  public static final String ORDERED_LIST = "ORDEREDLIST";
  public static final String LOWER_ALPHA_ORDERED_LIST = "LOWERALPHAORDEREDLIST";
  public static final String UPPER_ALPHA_ORDERED_LIST = "UPPERALPHAORDEREDLIST";
  public static final String NUMERIC_ORDERED_LIST = "NUMERICORDEREDLIST";
  public static final String LOWER_ROMAN_ORDERED_LIST = "LOWERROMANORDEREDLIST";
  public static final String UPPER_ROMAN_ORDERED_LIST = "UPPERROMANORDEREDLIST";
  public static final String SQUARE_UNORDERED_LIST = "SQUAREUNORDEREDLIST";
  public static final String DISC_UNORDERED_LIST = "DISCUNORDEREDLIST";
  public static final String CIRCLE_UNORDERED_LIST = "CIRCLEUNORDEREDLIST";
  public static final String INC_INDENT = "INCINDENT";
  public static final String DEC_INDENT = "DECINDENT";
  public static final String LINK = "LINK";
  public static final String BOOKMARK = "BOOKMARK";
  public static final String IMAGE = "IMAGE";
  public static final String INSERT_SPAN = "INSERTSPAN";
  public static final String HR = "HR";
  public static final String SPECIAL_CHARACTER = "SPECIALCHARACTER";
  /**
   * The value keeps the spelling "SHOWNALLCHAR", so a hand-typed "SHOWALLCHAR" would not equal it.
   * Use the constant instead of a string literal.
   */
  public static final String SHOWN_ALL_CHAR = "SHOWNALLCHAR";
  public static final String SHOW_WYSIWYG_AREA_ONLY = "SHOWWYSIWYGAREAONLY";
  public static final String STYLESHEET_PROPERTIES = "STYLESHEETPROPERTIES";
  public static final String SPELLCHECK = "SPELLCHECK";
  public static final String AUTO_SPELLCHECK = "AUTOSPELLCHECK";
  public static final String CLEAN = "CLEAN";
  public static final String STANDALONE = "STANDALONE";
  public static final String HELP = "HELP";
  public static final String DOCSTAT = "DOCSTAT";
  public static final String INFO = "INFO";
  public static final String SELECT_ALL = "SELECTALL";
  public static final String CONTEXT_MENU = "CONTEXTMENU";
  /**
   * The three delete commands each affect a different table part: a row, a column, or the whole
   * table.
   */
  public static final String DELETE_ROW = "DELETEROW";
  public static final String DELETE_COLUMN = "DELETECOLUMN";
  public static final String DELETE_TABLE = "DELETETABLE";
  /**
   * Every value from here through PI_PROPERTIES ends in "PROPERTIES" except COMMENT.
   * OBJECT_PROPERTIES, LIST_PROPERTIES and PAGE_PROPERTIES further down follow the same pattern.
   */
  public static final String CELL_PROPERTIES = "CELLPROPERTIES";
  public static final String ROW_PROPERTIES = "ROWPROPERTIES";
  public static final String COLUMN_PROPERTIES = "COLUMNPROPERTIES";
  public static final String TABLE_PROPERTIES = "TABLEPROPERTIES";
  public static final String LINK_PROPERTIES = "LINKPROPERTIES";
  public static final String IMAGE_PROPERTIES = "IMAGEPROPERTIES";
  public static final String TAG_PROPERTIES = "TAGPROPERTIES";
  public static final String BOOKMARK_PROPERTIES = "BOOKMARKPROPERTIES";
  public static final String HARD_RULER_PROPERTIES = "HARDRULERPROPERTIES";
  public static final String COMMENT = "COMMENT";
  public static final String COMMENT_PROPERTIES = "COMMENTPROPERTIES";
  public static final String CDATA_PROPERTIES = "CDATAPROPERTIES";
  public static final String PI_PROPERTIES = "PIPROPERTIES";
  public static final String REMOVE_CUSTOM_TAG = "REMOVECUSTOMTAG";
  public static final String REMOVE_LINK = "REMOVELINK";
  public static final String REMOVE_BOOKMARK = "REMOVEBOOKMARK";
  /**
   * There are four directional merges, then the undirected MERGE_CELL and its counterpart
   * SPLIT_CELL.
   */
  public static final String MERGE_CELL_ABOVE = "MERGECELLABOVE";
  public static final String MERGE_CELL_BELOW = "MERGECELLBELOW";
  public static final String MERGE_CELL_LEFT = "MERGECELLLEFT";
  public static final String MERGE_CELL_RIGHT = "MERGECELLRIGHT";
  public static final String MERGE_CELL = "MERGECELL";
  public static final String SPLIT_CELL = "SPLITCELL";
  public static final String TREE_VIEW = "TREEVIEW";
  public static final String ADVANCED_ORDERED_LIST = "ADVANCEDORDEREDLIST";
  public static final String ADVANCED_UNORDERED_LIST = "ADVANCEDUNORDEREDLIST";
  public static final String ADVANCED_UNDO = "ADVANCEDUNDO";
  public static final String ADVANCED_REDO = "ADVANCEDREDO";
  public static final String AUTO_SPELLCHECK_SUGGESTION = "AUTOSPELLCHECKSUGGESTION";
  public static final String ADD_WORD = "ADDWORD";
  public static final String IGNORE_ALL = "IGNOREALL";
  public static final String RESET_IMAGE_SIZE = "RESETIMAGESIZE";
  public static final String STRIKETHROUGH = "STRIKETHROUGH";
  public static final String HIGHLIGHT_TEXT = "HIGHLIGHTTEXT";
  public static final String CHANGE_CASE = "CHANGECASE";
  public static final String SAVE_AS = "SAVEAS";
  /**
   * Each drag-and-drop variant mirrors a PASTE constant with the same ending, for example
   * DRAG_N_DROP_WITH_FILTER matches PASTE_WITH_FILTER.
   */
  public static final String DRAG_N_DROP = "DRAGNDROP";
  public static final String DRAG_N_DROP_PLAIN_TEXT = "DRAGNDROPPLAINTEXT";
  public static final String DRAG_N_DROP_WITH_FILTER = "DRAGNDROPWITHFILTER";
  public static final String DRAG_N_DROP_WITH_STYLE_DEFS = "DRAGNDROPWITHSTYLEDEFS";
  public static final String GOTO_NEXT_BOOKMARK = "GOTONEXTBOOKMARK";
  public static final String GOTO_PREVIOUS_BOOKMARK = "GOTOPREVIOUSBOOKMARK";
  /**
   * These five upload strings are all distinct from one another and from UPLOAD_DOCUMENT_IMAGES
   * near the top.
   */
  public static final String UPLOAD_IMAGES = "UPLOADIMAGES";
  public static final String UPLOAD_OBJECTS = "UPLOADOBJECTS";
  public static final String UPLOAD_OBJECTS_AND_IMAGES = "UPLOADOBJECTSANDIMAGES";
  public static final String UPLOAD_DOCUMENT = "UPLOADDOCUMENT";
  public static final String UPLOAD_ALL = "UPLOADALL";
  public static final String OBJECT = "OBJECT";
  public static final String OBJECT_PROPERTIES = "OBJECTPROPERTIES";
  /**
   * The two view switches are separate strings from SHOW_WYSIWYG_AREA_ONLY further up.
   */
  public static final String SHOW_WYSIWYG_VIEW = "SHOWWYSIWYGVIEW";
  public static final String SHOW_SOURCE_VIEW = "SHOWSOURCEVIEW";
  public static final String RESET_USER_PREFS = "RESETUSERPREFS";
  public static final String CONVERT_TABLE_WIDTH_TO_RELATIVE = "CONVERTTABLEWIDTHTORELATIVE";
  public static final String PASTE_WITH_STYLE_DEFS = "PASTEWITHSTYLEDEFS";
  public static final String INSERT_DATE_TIME = "INSERTDATETIME";
  public static final String LIST_PROPERTIES = "LISTPROPERTIES";
  public static final String PAGE_PROPERTIES = "PAGEPROPERTIES";
}
