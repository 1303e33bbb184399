/*
 * Declares the editor's command identifiers as public string constants, and each value is its
 * constant name without the ACTION_ prefix. Because every name is unique, every value is unique
 * too, so a value alone identifies one command. SpellCheckContextMenu matches action commands
 * against its own literals such as "FONTSIZE", "STYLESHEET", "PARAGRAPHSTYLE" and
 * "AUTOSPELLCHECKSUGGESTION" rather than these constants. A value changed here must therefore be
 * changed in those literals too.
 */
package com.dallator.eop.bean;

/**
 * Holds only static constants, with no methods or instance state, so the class is used purely as a
 * namespace for the identifiers.
 */
public class ActionID {
	/**
	 * File-level commands; OPENFILE and LOAD are separate identifiers, so code that switches on
	 * them has to handle each one.
	 */
	public static final String ACTION_NEW = "NEW";
    public static final String ACTION_LOAD = "LOAD";
    public static final String ACTION_OPENFILE = "OPENFILE";
    public static final String ACTION_SAVE = "SAVE";
    public static final String ACTION_UPLOADDOCUMENTIMAGES = "UPLOADDOCUMENTIMAGES";
    /**
     * Three paste identifiers follow the clipboard ones: plain paste, paste as plain text and
     * paste through a filter. The drag-and-drop identifiers at the end repeat the same three-way
     * split.
     */
    public static final String ACTION_CUT = "CUT";
    public static final String ACTION_COPY = "COPY";
    public static final String ACTION_PASTE = "PASTE";
    public static final String ACTION_PASTEPLAINTEXT = "PASTEPLAINTEXT";
    public static final String ACTION_PASTEWITHFILTER = "PASTEWITHFILTER";
    /**
     * Plain UNDO and REDO are distinct from ADVANCEDUNDO and ADVANCEDREDO further down, so the two
     * pairs are not interchangeable keys.
     */
    public static final String ACTION_UNDO = "UNDO";
    public static final String ACTION_REDO = "REDO";
    public static final String ACTION_FIND = "FIND";
    /**
     * SpellCheckContextMenu sends FONTTYPE, FONTSIZE, STYLESHEET, ADVANCEDSTYLESHEET and
     * PARAGRAPHSTYLE with the clicked menu item's text as an extra value. It first rewrites the
     * text for the style ones, so a handler receives a name such as "H2" or null rather than the
     * label.
     */
    public static final String ACTION_PARAGRAPHSTYLE = "PARAGRAPHSTYLE";
    public static final String ACTION_FONTTYPE = "FONTTYPE";
    public static final String ACTION_FONTSIZE = "FONTSIZE";
    public static final String ACTION_STYLESHEET = "STYLESHEET";
    public static final String ACTION_ADVANCEDSTYLESHEET = "ADVANCEDSTYLESHEET";
    /**
     * Inline character formatting toggles; STRIKETHROUGH and HIGHLIGHTTEXT belong to the same
     * family but are declared further down.
     */
    public static final String ACTION_BOLD = "BOLD";
    public static final String ACTION_ITALIC = "ITALIC";
    public static final String ACTION_UNDERLINE = "UNDERLINE";
    public static final String ACTION_SUBSCRIPT = "SUBSCRIPT";
    public static final String ACTION_SUPERSCRIPT = "SUPERSCRIPT";
    public static final String ACTION_COLOR = "COLOR";
    /**
     * Paragraph alignment; the four values are mutually exclusive options for one paragraph
     * property.
     */
    public static final String ACTION_ALIGNLEFT = "ALIGNLEFT";
    public static final String ACTION_ALIGNCENTER = "ALIGNCENTER";
    public static final String ACTION_ALIGNRIGHT = "ALIGNRIGHT";
    public static final String ACTION_ALIGNJUSTIFY = "ALIGNJUSTIFY";
    /**
     * Table creation has three separate identifiers (dialog, direct insert, wizard), each a
     * distinct command string.
     */
    public static final String ACTION_INSERTTABLEDIALOG = "INSERTTABLEDIALOG";
    public static final String ACTION_INSERTTABLE = "INSERTTABLE";
    public static final String ACTION_INSERTTABLEWIZARD = "INSERTTABLEWIZARD";
    public static final String ACTION_INSERTROW = "INSERTROW";
    public static final String ACTION_INSERTCOLUMN = "INSERTCOLUMN";
    public static final String ACTION_INSERTCUSTOMTAG = "INSERTCUSTOMTAG";
    /**
     * List identifiers come in a generic ordered or unordered form and in forms that fix the
     * numbering or bullet style.
     */
    public static final String ACTION_UNORDEREDLIST = "UNORDEREDLIST";
    public static final String ACTION_ORDEREDLIST = "ORDEREDLIST";
    public static final String ACTION_LOWERALPHAORDEREDLIST = "LOWERALPHAORDEREDLIST";
    public static final String ACTION_UPPERALPHAORDEREDLIST = "UPPERALPHAORDEREDLIST";
    public static final String ACTION_NUMERICORDEREDLIST = "NUMERICORDEREDLIST";
    public static final String ACTION_LOWERROMANORDEREDLIST = "LOWERROMANORDEREDLIST";
    public static final String ACTION_UPPERROMANORDEREDLIST = "UPPERROMANORDEREDLIST";
    public static final String ACTION_SQUAREUNORDEREDLIST = "SQUAREUNORDEREDLIST";
    public static final String ACTION_DISCUNORDEREDLIST = "DISCUNORDEREDLIST";
    public static final String ACTION_CIRCLEUNORDEREDLIST = "CIRCLEUNORDEREDLIST";
    public static final String ACTION_INCINDENT = "INCINDENT";
    public static final String ACTION_DECINDENT = "DECINDENT";
    /**
     * Insertions of inline or block objects into the document.
     */
    public static final String ACTION_LINK = "LINK";
    public static final String ACTION_BOOKMARK = "BOOKMARK";
    public static final String ACTION_IMAGE = "IMAGE";
    public static final String ACTION_INSERTSPAN = "INSERTSPAN";
    public static final String ACTION_HR = "HR";
    public static final String ACTION_SPECIALCHARACTER = "SPECIALCHARACTER";
    /**
     * View and tool toggles, including both manual and automatic spell checking.
     */
    public static final String ACTION_SHOWNALLCHAR = "SHOWNALLCHAR";
    public static final String ACTION_SHOWWYSIWYGAREAONLY = "SHOWWYSIWYGAREAONLY";
    public static final String ACTION_STYLESHEETPROPERTIES = "STYLESHEETPROPERTIES";
    public static final String ACTION_SPELLCHECK = "SPELLCHECK";
    public static final String ACTION_AUTOSPELLCHECK = "AUTOSPELLCHECK";
    public static final String ACTION_CLEAN = "CLEAN";
    public static final String ACTION_STANDALONE = "STANDALONE";
    public static final String ACTION_HELP = "HELP";
    public static final String ACTION_DOCSTAT = "DOCSTAT";
    public static final String ACTION_INFO = "INFO";
    public static final String ACTION_SELECTALL = "SELECTALL";
    public static final String ACTION_CONTEXTMENU = "CONTEXTMENU";
    /**
     * Structural table edits and property dialogs for the element under the caret.
     */
    public static final String ACTION_DELETEROW = "DELETEROW";
    public static final String ACTION_DELETECOLUMN = "DELETECOLUMN";
    public static final String ACTION_DELETETABLE = "DELETETABLE";
    public static final String ACTION_CELLPROPERTIES = "CELLPROPERTIES";
    public static final String ACTION_ROWPROPERTIES = "ROWPROPERTIES";
    public static final String ACTION_COLUMNPROPERTIES = "COLUMNPROPERTIES";
    public static final String ACTION_TABLEPROPERTIES = "TABLEPROPERTIES";
    public static final String ACTION_LINKPROPERTIES = "LINKPROPERTIES";
    public static final String ACTION_IMAGEPROPERTIES = "IMAGEPROPERTIES";
    public static final String ACTION_TAGPROPERTIES = "TAGPROPERTIES";
    public static final String ACTION_BOOKMARKPROPERTIES = "BOOKMARKPROPERTIES";
    public static final String ACTION_HARDRULERPROPERTIES = "HARDRULERPROPERTIES";
    public static final String ACTION_COMMENTPROPERTIES = "COMMENTPROPERTIES";
    public static final String ACTION_CDATAPROPERTIES = "CDATAPROPERTIES";
    public static final String ACTION_PIPROPERTIES = "PIPROPERTIES";
    /**
     * Removal commands, each paired with an insert or property identifier above.
     */
    public static final String ACTION_REMOVECUSTOMTAG = "REMOVECUSTOMTAG";
    public static final String ACTION_REMOVELINK = "REMOVELINK";
    public static final String ACTION_REMOVEBOOKMARK = "REMOVEBOOKMARK";
    /**
     * Cell merging takes a direction, giving four values; SPLITCELL is the reverse operation.
     */
    public static final String ACTION_MERGECELLABOVE = "MERGECELLABOVE";
    public static final String ACTION_MERGECELLBELOW = "MERGECELLBELOW";
    public static final String ACTION_MERGECELLLEFT = "MERGECELLLEFT";
    public static final String ACTION_MERGECELLRIGHT = "MERGECELLRIGHT";
    public static final String ACTION_SPLITCELL = "SPLITCELL";
    public static final String ACTION_TREEVIEW = "TREEVIEW";
    public static final String ACTION_ADVANCEDORDEREDLIST = "ADVANCEDORDEREDLIST";
    public static final String ACTION_ADVANCEDUNORDEREDLIST = "ADVANCEDUNORDEREDLIST";
    public static final String ACTION_ADVANCEDUNDO = "ADVANCEDUNDO";
    public static final String ACTION_ADVANCEDREDO = "ADVANCEDREDO";
    /**
     * SpellCheckContextMenu sends this with the chosen suggestion's menu text as the value. It is
     * the only command there whose source is cast to JMenuItem rather than JCheckBoxMenuItem.
     */
    public static final String ACTION_AUTOSPELLCHECKSUGGESTION = "AUTOSPELLCHECKSUGGESTION";
    public static final String ACTION_RESETIMAGESIZE = "RESETIMAGESIZE";
    public static final String ACTION_STRIKETHROUGH = "STRIKETHROUGH";
    public static final String ACTION_HIGHLIGHTTEXT = "HIGHLIGHTTEXT";
    public static final String ACTION_CHANGECASE = "CHANGECASE";
    public static final String ACTION_SAVEAS = "SAVEAS";
    
    /**
     * Drag-and-drop counterparts of PASTE, PASTEPLAINTEXT and PASTEWITHFILTER.
     */
    public static final String ACTION_DRAGNDROP = "DRAGNDROP";
    public static final String ACTION_DRAGNDROPPLAINTEXT = "DRAGNDROPPLAINTEXT";
    public static final String ACTION_DRAGNDROPWITHFILTER = "DRAGNDROPWITHFILTER";

}
