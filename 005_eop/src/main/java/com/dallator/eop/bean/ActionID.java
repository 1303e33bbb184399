/*
 * Holds the command identifiers of the editor's actions as public string constants, with no
 * behaviour of its own. Code that dispatches commands compares incoming command strings against
 * these values. ContextMenuHandler, for example, tests an action command with equals against
 * literals such as "FONTSIZE" and "STYLESHEET", which are the same strings as ACTION_FONTSIZE and
 * ACTION_STYLESHEET here. Every value is its constant's name with the ACTION_ prefix removed.
 */
package com.dallator.eop.bean;

/**
 * Java field names are unique and each value mirrors its name, so no two constants share a value.
 * A new constant should keep that pattern so that one command string never resolves to two
 * actions.
 */
public class ActionID
{
  /**
   * ACTION_SAVE is a prefix of ACTION_SAVEAS further down. Matching must therefore use
   * whole-string equality rather than startsWith, or a SAVEAS command would also be taken as SAVE.
   */
  public static final String ACTION_NEW                   = "NEW";
  public static final String ACTION_LOAD                  = "LOAD";
  public static final String ACTION_OPENFILE		  		= "OPENFILE";
  public static final String ACTION_SAVE                  = "SAVE";
  public static final String ACTION_UPLOADDOCUMENTIMAGES  = "UPLOADDOCUMENTIMAGES";
  /**
   * Five paste variants exist in this class: PASTE, PASTEPLAINTEXT, PASTEWITHFILTER, PASTESPECIAL
   * and, below, PASTEWITHSTYLEDEFS. All begin with PASTE, so a prefix test on "PASTE" would match
   * every one of them.
   */
  public static final String ACTION_CUT                   = "CUT";
  public static final String ACTION_COPY                  = "COPY";
  public static final String ACTION_PASTE                 = "PASTE";
  public static final String ACTION_PASTEPLAINTEXT        = "PASTEPLAINTEXT";
  public static final String ACTION_PASTEWITHFILTER       = "PASTEWITHFILTER";
  public static final String ACTION_PASTESPECIAL          = "PASTESPECIAL";
  /**
   * UNDO and REDO have ADVANCEDUNDO and ADVANCEDREDO counterparts further down. These are separate
   * strings, so a handler must name each one it accepts.
   */
  public static final String ACTION_UNDO                  = "UNDO";
  public static final String ACTION_REDO                  = "REDO";
  public static final String ACTION_FIND                  = "FIND";
  /**
   * The values from PARAGRAPHSTYLE through ADVANCEDSTYLESHEET are the commands ContextMenuHandler
   * treats specially: it passes the selected menu item's text along as an extra argument. For
   * PARAGRAPHSTYLE and ADVANCEDSTYLESHEET it first maps that text through its toStyleName lookup.
   */
  public static final String ACTION_PARAGRAPHSTYLE        = "PARAGRAPHSTYLE";
  public static final String ACTION_FONTTYPE              = "FONTTYPE";
  public static final String ACTION_FONTSIZE              = "FONTSIZE";
  public static final String ACTION_STYLESHEET            = "STYLESHEET";
  public static final String ACTION_ADVANCEDSTYLESHEET    = "ADVANCEDSTYLESHEET";
  public static final String ACTION_BOLD                  = "BOLD";
  public static final String ACTION_ITALIC                = "ITALIC";
  public static final String ACTION_UNDERLINE             = "UNDERLINE";
  public static final String ACTION_SUBSCRIPT             = "SUBSCRIPT";
  public static final String ACTION_SUPERSCRIPT           = "SUPERSCRIPT";
  public static final String ACTION_COLOR                 = "COLOR";
  public static final String ACTION_ALIGNLEFT      		  = "ALIGNLEFT";
  public static final String ACTION_ALIGNCENTER      	  = "ALIGNCENTER";
  public static final String ACTION_ALIGNRIGHT      	  = "ALIGNRIGHT";
  public static final String ACTION_ALIGNJUSTIFY      	  = "ALIGNJUSTIFY";
  /**
   * ACTION_INSERTTABLE is a prefix of both INSERTTABLEDIALOG and INSERTTABLEWIZARD, another reason
   * these identifiers must be compared whole.
   */
  public static final String ACTION_INSERTTABLEDIALOG     = "INSERTTABLEDIALOG";
  public static final String ACTION_INSERTTABLE		      = "INSERTTABLE";
  public static final String ACTION_INSERTTABLEWIZARD     = "INSERTTABLEWIZARD";
  public static final String ACTION_INSERTROW             = "INSERTROW";
  public static final String ACTION_INSERTCOLUMN          = "INSERTCOLUMN";
  public static final String ACTION_SHOWTABLEGRID         = "SHOWTABLEGRID";
  public static final String ACTION_INSERTCUSTOMTAG       = "INSERTCUSTOMTAG";  
  /**
   * The list commands come as a plain pair, UNORDEREDLIST and ORDEREDLIST, plus one value for each
   * numbering or bullet style. Each style has its own command string.
   */
  public static final String ACTION_UNORDEREDLIST         = "UNORDEREDLIST";
  public static final String ACTION_ORDEREDLIST           = "ORDEREDLIST";
  public static final String ACTION_LOWERALPHAORDEREDLIST = "LOWERALPHAORDEREDLIST";
  public static final String ACTION_UPPERALPHAORDEREDLIST = "UPPERALPHAORDEREDLIST";
  public static final String ACTION_NUMERICORDEREDLIST    = "NUMERICORDEREDLIST";
  public static final String ACTION_LOWERROMANORDEREDLIST = "LOWERROMANORDEREDLIST";
  public static final String ACTION_UPPERROMANORDEREDLIST = "UPPERROMANORDEREDLIST";
  public static final String ACTION_SQUAREUNORDEREDLIST   = "SQUAREUNORDEREDLIST";
  public static final String ACTION_DISCUNORDEREDLIST     = "DISCUNORDEREDLIST";
  public static final String ACTION_CIRCLEUNORDEREDLIST   = "CIRCLEUNORDEREDLIST";
  public static final String ACTION_INCINDENT             = "INCINDENT";
  public static final String ACTION_DECINDENT             = "DECINDENT";
  public static final String ACTION_LINK                  = "LINK";
  public static final String ACTION_BOOKMARK              = "BOOKMARK";
  public static final String ACTION_IMAGE                 = "IMAGE";
  public static final String ACTION_INSERTSPAN            = "INSERTSPAN";	
  public static final String ACTION_HR                    = "HR";
  public static final String ACTION_SPECIALCHARACTER      = "SPECIALCHARACTER";
  public static final String ACTION_SHOWNALLCHAR          = "SHOWNALLCHAR";
  public static final String ACTION_SHOWWYSIWYGAREAONLY   = "SHOWWYSIWYGAREAONLY";
  public static final String ACTION_STYLESHEETPROPERTIES  = "STYLESHEETPROPERTIES";
  public static final String ACTION_SPELLCHECK            = "SPELLCHECK";
  public static final String ACTION_AUTOSPELLCHECK        = "AUTOSPELLCHECK";
  public static final String ACTION_CLEAN                 = "CLEAN";
  public static final String ACTION_STANDALONE            = "STANDALONE";
  public static final String ACTION_HELP    		      = "HELP";
  public static final String ACTION_DOCSTAT    		      = "DOCSTAT";
  public static final String ACTION_INFO            	  = "INFO";
  public static final String ACTION_SELECTALL             = "SELECTALL";
  public static final String ACTION_CONTEXTMENU           = "CONTEXTMENU";
  public static final String ACTION_DELETEROW             = "DELETEROW";
  public static final String ACTION_DELETECOLUMN          = "DELETECOLUMN";
  public static final String ACTION_DELETETABLE           = "DELETETABLE";
  public static final String ACTION_CELLPROPERTIES        = "CELLPROPERTIES";
  public static final String ACTION_ROWPROPERTIES         = "ROWPROPERTIES";
  public static final String ACTION_COLUMNPROPERTIES      = "COLUMNPROPERTIES";
  public static final String ACTION_TABLEPROPERTIES       = "TABLEPROPERTIES";
  /**
   * Several PROPERTIES commands begin with a shorter command of this class, such as LINK and
   * LINKPROPERTIES, IMAGE and IMAGEPROPERTIES, COMMENT and COMMENTPROPERTIES, and OBJECT and
   * OBJECTPROPERTIES.
   */
  public static final String ACTION_LINKPROPERTIES        = "LINKPROPERTIES";
  public static final String ACTION_IMAGEPROPERTIES       = "IMAGEPROPERTIES";
  public static final String ACTION_TAGPROPERTIES         = "TAGPROPERTIES";
  public static final String ACTION_BOOKMARKPROPERTIES    = "BOOKMARKPROPERTIES";
  public static final String ACTION_HARDRULERPROPERTIES   = "HARDRULERPROPERTIES";
  public static final String ACTION_COMMENT               = "COMMENT";	
  public static final String ACTION_COMMENTPROPERTIES     = "COMMENTPROPERTIES";
  public static final String ACTION_CDATAPROPERTIES       = "CDATAPROPERTIES";
  public static final String ACTION_PIPROPERTIES          = "PIPROPERTIES";
  public static final String ACTION_REMOVECUSTOMTAG       = "REMOVECUSTOMTAG";
  public static final String ACTION_REMOVELINK            = "REMOVELINK";
  public static final String ACTION_REMOVEBOOKMARK        = "REMOVEBOOKMARK";
  /**
   * MERGECELL, below, is a prefix of these four directional merge values, so it too must be
   * matched exactly.
   */
  public static final String ACTION_MERGECELLABOVE        = "MERGECELLABOVE";
  public static final String ACTION_MERGECELLBELOW        = "MERGECELLBELOW";
  public static final String ACTION_MERGECELLLEFT         = "MERGECELLLEFT";
  public static final String ACTION_MERGECELLRIGHT        = "MERGECELLRIGHT";
  public static final String ACTION_MERGECELL             = "MERGECELL";
  public static final String ACTION_SPLITCELL             = "SPLITCELL";
  public static final String ACTION_TREEVIEW              = "TREEVIEW";
  public static final String ACTION_ADVANCEDORDEREDLIST   = "ADVANCEDORDEREDLIST";
  public static final String ACTION_ADVANCEDUNORDEREDLIST = "ADVANCEDUNORDEREDLIST";  
  public static final String ACTION_ADVANCEDUNDO          = "ADVANCEDUNDO";
  public static final String ACTION_ADVANCEDREDO          = "ADVANCEDREDO";
  /**
   * ContextMenuHandler handles AUTOSPELLCHECKSUGGESTION by forwarding the clicked menu item's text
   * with the command. ADDWORD and IGNOREALL are strings, while ContextMenuHandler registers its
   * own add-word and ignore-all actions under the Integer keys EditorContext.ADD_WORD and
   * EditorContext.IGNORE_ALL.
   */
  public static final String ACTION_AUTOSPELLCHECKSUGGESTION = "AUTOSPELLCHECKSUGGESTION";
  public static final String ACTION_ADDWORD = "ADDWORD";
  public static final String ACTION_IGNOREALL = "IGNOREALL";
  public static final String ACTION_RESETIMAGESIZE = "RESETIMAGESIZE";
  public static final String ACTION_STRIKETHROUGH = "STRIKETHROUGH";
  public static final String ACTION_HIGHLIGHTTEXT = "HIGHLIGHTTEXT";
  public static final String ACTION_CHANGECASE = "CHANGECASE";
  public static final String ACTION_SAVEAS = "SAVEAS";
  /**
   * The drag-and-drop values mirror the paste variants one for one except PASTESPECIAL: the plain,
   * plain text, filter and style definition forms each have a DRAGNDROP counterpart.
   */
  public static final String ACTION_DRAGNDROP = "DRAGNDROP";
  public static final String ACTION_DRAGNDROPPLAINTEXT = "DRAGNDROPPLAINTEXT";
  public static final String ACTION_DRAGNDROPWITHFILTER = "DRAGNDROPWITHFILTER";
  public static final String ACTION_DRAGNDROPWITHSTYLEDEFS = "DRAGNDROPWITHSTYLEDEFS";
  public static final String ACTION_GOTONEXTBOOKMARK = "GOTONEXTBOOKMARK";
  public static final String ACTION_GOTOPREVIOUSBOOKMARK = "GOTOPREVIOUSBOOKMARK";
	
  /**
   * UPLOADDOCUMENT is a prefix of UPLOADDOCUMENTIMAGES, and UPLOADOBJECTS is a prefix of
   * UPLOADOBJECTSANDIMAGES, so these are also told apart only by full comparison.
   */
  public static final String ACTION_UPLOADIMAGES = "UPLOADIMAGES";
  public static final String ACTION_UPLOADOBJECTS = "UPLOADOBJECTS";
  public static final String ACTION_UPLOADOBJECTSANDIMAGES = "UPLOADOBJECTSANDIMAGES";
  public static final String ACTION_UPLOADDOCUMENT = "UPLOADDOCUMENT";
  public static final String ACTION_UPLOADALL = "UPLOADALL";
  
  public static final String ACTION_OBJECT = "OBJECT";
  public static final String ACTION_OBJECTPROPERTIES = "OBJECTPROPERTIES";
  public static final String ACTION_SHOWWYSIWYGVIEW = "SHOWWYSIWYGVIEW";
  public static final String ACTION_SHOWSOURCEVIEW = "SHOWSOURCEVIEW";
  
  public static final String ACTION_RESETUSERPREFS = "RESETUSERPREFS";
  public static final String ACTION_CONVERTTABLEWIDTHTORELATIVE = "CONVERTTABLEWIDTHTORELATIVE";
  public static final String ACTION_PASTEWITHSTYLEDEFS = "PASTEWITHSTYLEDEFS";
	
  public static final String ACTION_INSERTDATETIME = "INSERTDATETIME";
  public static final String ACTION_LISTPROPERTIES = "LISTPROPERTIES";
  
  public static final String ACTION_PAGEPROPERTIES = "PAGEPROPERTIES";
}
