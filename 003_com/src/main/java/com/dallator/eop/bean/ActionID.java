package com.dallator.eop.bean;

/**
 * A collection class that represents available Action IDs.
 **/
@SuppressWarnings({"javadoc"})
public class ActionID {

    /**
     * The Action ID for "New" menu entry and toolbar button.
     **/
    public final static String ACTION_NEW = "NEW";

    /**
     * The Action ID for the "Load" action.
     **/
    public final static String ACTION_LOAD = "LOAD";

    /**
     * The Action ID for the "Open" menu entry and toolbar button.
     **/
    public final static String ACTION_OPENFILE = "OPENFILE";

    /**
     * The Action ID for the "Save" menu entry and toolbar button.
     **/
    public final static String ACTION_SAVE = "SAVE";

    /**
     * The Action ID for uploading the images of the document.
     **/
    public final static String ACTION_UPLOADDOCUMENTIMAGES = "UPLOADDOCUMENTIMAGES";

    /**
     * The Action ID for the "Cut" menu entry and toolbar button.
     **/
    public static final String ACTION_CUT = "CUT";

    /**
     * The Action ID for the "Copy" menu entry and toolbar button.
     **/
    public static final String ACTION_COPY = "COPY";

    /**
     * The Action ID for the "Paste" menu entry and toolbar button.
     **/
    public static final String ACTION_PASTE = "PASTE";

    /**
     * The Action ID to paste text from the clipboard into the document without any formatting information.
     **/
    public final static String ACTION_PASTEPLAINTEXT = "PASTEPLAINTEXT";

    /**
     * The Action ID to paste texts from the clipboard into the document with a set of insertion filters.
     **/
    public final static String ACTION_PASTEWITHFILTER = "PASTEWITHFILTER";

    /**
     * The Action ID to paste styled text from the clipboard.
     **/
    public final static String ACTION_PASTESPECIAL = "PASTESPECIAL";

    /**
     * The Action ID for the "Paste Image" menu entry and toolbar button.
     **/
    public final static String ACTION_PASTEIMAGE = "PASTEIMAGE";

    /**
     * The Action ID for the "Undo" menu entry and toolbar button.
     **/
    public final static String ACTION_UNDO = "UNDO";

    /**
     * The Action ID for the "Redo" menu entry and toolbar button.
     **/
    public final static String ACTION_REDO = "REDO";

    /**
     * The Action ID for the "Find (Replace)" menu entry and toolbar button.
     **/
    public final static String ACTION_FIND = "FIND";

    /**
     * The Action ID for the "Paragraph Style" menu entry and toolbar button.
     **/
    public final static String ACTION_PARAGRAPHSTYLE = "PARAGRAPHSTYLE";

    /**
     * The Action ID for the "Font Type" menu entry and toolbar button.
     **/
    public final static String ACTION_FONTTYPE = "FONTTYPE";

    /**
     * The Action ID for the "Font Size" menu entry and toolbar button.
     **/
    public final static String ACTION_FONTSIZE = "FONTSIZE";

    /**
     * The Action ID for the "Style Sheet" action.
     **/
    public final static String ACTION_STYLESHEET = "STYLESHEET";

    /**
     * The Action ID for the "Advanced Stylesheets" action.
     **/
    public final static String ACTION_ADVANCEDSTYLESHEET = "ADVANCEDSTYLESHEET";

    /**
     * The Action ID for the "Bold" menu entry and toolbar button.
     **/
    public final static String ACTION_BOLD = "BOLD";

    /**
     * The Action ID for the "Italic" menu entry and toolbar button.
     **/
    public final static String ACTION_ITALIC = "ITALIC";

    /**
     * The Action ID for the "Underline" menu entry and toolbar button.
     **/
    public final static String ACTION_UNDERLINE = "UNDERLINE";

    /**
     * The Action ID for the "Subscript" menu entry and toolbar button.
     **/
    public final static String ACTION_SUBSCRIPT = "SUBSCRIPT";

    /**
     * The Action ID for the "Superscript" menu entry and toolbar button.
     **/
    public final static String ACTION_SUPERSCRIPT = "SUPERSCRIPT";

    /**
     * The Action ID for the "Color" menu entry and toolbar button.
     **/
    public final static String ACTION_COLOR = "COLOR";

    /**
     * The Action ID for the "Align Left" menu entry and toolbar button.
     **/
    public final static String ACTION_ALIGNLEFT = "ALIGNLEFT";

    /**
     * The Action ID for the "Center" menu entry and toolbar button.
     **/
    public final static String ACTION_ALIGNCENTER = "ALIGNCENTER";

    /**
     * The Action ID for the "Align Right" menu entry and toolbar button.
     **/
    public final static String ACTION_ALIGNRIGHT = "ALIGNRIGHT";

    /**
     * The Action ID for the "Justify" menu entry and toolbar button.
     **/
    public final static String ACTION_ALIGNJUSTIFY = "ALIGNJUSTIFY";

    /**
     * The Action ID for the "Insert Table" menu entry and toolbar button.
     **/
    public final static String ACTION_INSERTTABLE = "INSERTTABLE";

    /**
     * The Action ID for the "Insert Table" Dialog menu entry and toolbar button.
     **/
    public final static String ACTION_INSERTTABLEDIALOG = "INSERTTABLEDIALOG";

    /**
     * The Action ID for the "Insert Table Wizard" menu entry and toolbar button.
     **/
    public final static String ACTION_INSERTTABLEWIZARD = "INSERTTABLEWIZARD";

    /**
     * The Action ID for the "Insert Row" menu entry and toolbar button.
     **/
    public final static String ACTION_INSERTROW = "INSERTROW";

    /**
     * The Action ID for the "Insert Column" menu entry and toolbar button.
     **/
    public final static String ACTION_INSERTCOLUMN = "INSERTCOLUMN";

    /**
     * The Action ID for the "Show Table Grid" menu entry and toolbar button.
     **/
    public final static String ACTION_SHOWTABLEGRID = "SHOWTABLEGRID";

    /**
     * The Action ID for the "Insert Custom XML Tag" menu entry and toolbar button.
     **/
    public final static String ACTION_INSERTCUSTOMTAG = "INSERTCUSTOMTAG";

    /**
     * The Action ID for the "Unordered List" menu entry and toolbar button.
     **/
    public final static String ACTION_UNORDEREDLIST = "UNORDEREDLIST";

    /**
     * The Action ID for the "Ordered List" menu entry and toolbar button.
     **/
    public final static String ACTION_ORDEREDLIST = "ORDEREDLIST";

    /**
     * The Action ID for the "Lower Alpha Ordered List" menu entry and toolbar button.
     **/
    public final static String ACTION_LOWERALPHAORDEREDLIST = "LOWERALPHAORDEREDLIST";

    /**
     * The Action ID for the "Upper Alpha Ordered List" menu entry and toolbar button.
     **/
    public final static String ACTION_UPPERALPHAORDEREDLIST = "UPPERALPHAORDEREDLIST";

    /**
     * The Action ID for the "Numeric Ordered List" menu entry and toolbar button.
     **/
    public final static String ACTION_NUMERICORDEREDLIST = "NUMERICORDEREDLIST";

    /**
     * The Action ID for the "Lower Roman Ordered List" menu entry and toolbar button.
     **/
    public final static String ACTION_LOWERROMANORDEREDLIST = "LOWERROMANORDEREDLIST";

    /**
     * The Action ID for the "Upper Roman Ordered List" menu entry and toolbar button.
     **/
    public final static String ACTION_UPPERROMANORDEREDLIST = "UPPERROMANORDEREDLIST";

    /**
     * The Action ID for the "Square Unordered List" menu entry and toolbar button.
     **/
    public final static String ACTION_SQUAREUNORDEREDLIST = "SQUAREUNORDEREDLIST";

    /**
     * The Action ID for the "Disc Unordered List" menu entry and toolbar button.
     **/
    public final static String ACTION_DISCUNORDEREDLIST = "DISCUNORDEREDLIST";

    /**
     * The Action ID for the "Circle Unordered List" menu entry and toolbar button.
     **/
    public final static String ACTION_CIRCLEUNORDEREDLIST = "CIRCLEUNORDEREDLIST";

    /**
     * The Action ID for the "Increase Indent" menu entry and toolbar button.
     **/
    public final static String ACTION_INCINDENT = "INCINDENT";

    /**
     * The Action ID for the "Decrease Indent" menu entry and toolbar button.
     **/
    public final static String ACTION_DECINDENT = "DECINDENT";

    /**
     * The Action ID for the "Increase Blockquote Indent" menu entry and toolbar button.
     **/
    public final static String ACTION_INCINDENTBLOCKQUOTE = "INCINDENTBLOCKQUOTE";

    /**
     * The Action ID for the "Decrease Blockquote Indent" menu entry and toolbar button.
     **/
    public final static String ACTION_DECINDENTBLOCKQUOTE = "DECINDENTBLOCKQUOTE";

    /**
     * The Action ID for the "Link" menu entry and toolbar button.
     **/
    public final static String ACTION_LINK = "LINK";

    /**
     * The Action ID for the "Bookmark" menu entry and toolbar button.
     **/
    public final static String ACTION_BOOKMARK = "BOOKMARK";

    /**
     * The Action ID for the "Image" menu entry and toolbar button.
     **/
    public final static String ACTION_IMAGE = "IMAGE";

    /**
     * The Action ID for the "Insert span" menu entry.
     **/
    public final static String ACTION_INSERTSPAN = "INSERTSPAN";

    /**
     * The Action ID for the "Split paragraph" menu entry.
     **/
    public final static String ACTION_SPLITPARA = "SPLITPARAGRAPH";

    /**
     * The Action ID for the "Hard Line Break" menu entry and toolbar button.
     **/
    public final static String ACTION_BR = "BR";

    /**
     * The Action ID for the "Insert Horizontal Ruler" menu entry and toolbar button.
     **/
    public final static String ACTION_HR = "HR";

    /**
     * The Action ID for the "Insert Special Character" menu entry.
     **/
    public final static String ACTION_SPECIALCHARACTER = "SPECIALCHARACTER";

    /**
     * The Action ID for the "Show non-printable Characters" menu entry and toolbar button.
     **/
    public final static String ACTION_SHOWNALLCHAR = "SHOWNALLCHAR";

    /**
     * The Action ID for the "Show WYSIWYG Area Only" menu entry and toolbar button.
     **/
    public final static String ACTION_SHOWWYSIWYGAREAONLY = "SHOWWYSIWYGAREAONLY";

    /**
     * Show Advanced Stylesheet Properties of current element
     */
    public final static String ACTION_STYLESHEETPROPERTIES = "STYLESHEETPROPERTIES";

    /**
     * The Action ID for the "Spell Check" menu entry and toolbar button.
     **/
    public final static String ACTION_SPELLCHECK = "SPELLCHECK";

    /**
     * The Action ID for the "Autospell Check" menu entry and toolbar button.
     **/
    public final static String ACTION_AUTOSPELLCHECK = "AUTOSPELLCHECK";

    /**
     * The Action ID for the "Thesaurus" menu entry and toolbar button.
     **/
    public final static String ACTION_THESAURUS = "THESAURUS";

    /**
     * The Action ID for the "Thesaurus Suggestion" menu entry and toolbar button.
     **/
    public final static String ACTION_THESAURUSSUGGESTION = "THESAURUSSUGGESTION";

    /**
     * The Action ID for the "Clean Up" menu entry and toolbar button.
     **/
    public final static String ACTION_CLEAN = "CLEAN";

    /**
     * The Action ID for the "Expand to Standalone" menu entry and toolbar button.
     **/
    public final static String ACTION_STANDALONE = "STANDALONE";

    /**
     * The Action ID for the "Help" menu entry and toolbar button.
     **/
    public final static String ACTION_HELP = "HELP";

    /**
     * The Action ID for the "Document Statistics" menu entry and toolbar button.
     **/
    public final static String ACTION_DOCSTAT = "DOCSTAT";

    /**
     * The Action ID for the "Editor Info" menu entry.
     **/
    public final static String ACTION_INFO = "INFO";

    /**
     * The Action ID that causes the text in the whole edit area to be selected.
     **/
    public final static String ACTION_SELECTALL = "SELECTALL";

    /**
     * The Action ID to show context menu of currently selected element
     **/
    public final static String ACTION_CONTEXTMENU = "CONTEXTMENU";

    /**
     * The Action ID for the "Delete Row" menu entry.
     **/
    public final static String ACTION_DELETEROW = "DELETEROW";

    /**
     * The Action ID for the "Delete Column" menu entry.
     **/
    public final static String ACTION_DELETECOLUMN = "DELETECOLUMN";

    /**
     * The Action ID for the "Delete Table" menu entry.
     **/
    public final static String ACTION_DELETETABLE = "DELETETABLE";

    /**
     * The Action ID for the "Cell Properties" menu entry.
     **/
    public final static String ACTION_CELLPROPERTIES = "CELLPROPERTIES";

    /**
     * The Action ID for the "Row Properties" menu entry.
     **/
    public final static String ACTION_ROWPROPERTIES = "ROWPROPERTIES";

    /**
     * The Action ID for the "Column Properties" menu entry.
     **/
    public final static String ACTION_COLUMNPROPERTIES = "COLUMNPROPERTIES";

    /**
     * The Action ID for the "Table Properties" menu entry.
     **/
    public final static String ACTION_TABLEPROPERTIES = "TABLEPROPERTIES";

    /**
     * The Action ID for the "Link Properties" menu entry.
     **/
    public final static String ACTION_LINKPROPERTIES = "LINKPROPERTIES";

    /**
     * The Action ID for the "Image Properties" menu entry.
     **/
    public final static String ACTION_IMAGEPROPERTIES = "IMAGEPROPERTIES";

    /**
     * The Action ID for the "Custom Tag Properties" menu entry.
     **/
    public final static String ACTION_TAGPROPERTIES = "TAGPROPERTIES";

    /**
     * The Action ID for the "Bookmark Properties" menu entry.
     **/
    public final static String ACTION_BOOKMARKPROPERTIES = "BOOKMARKPROPERTIES";

    /**
     * The Action ID for the "Hard Ruler Properties" menu entry.
     **/
    public final static String ACTION_HARDRULERPROPERTIES = "HARDRULERPROPERTIES";

    /**
     * The Action ID to insert or edit a comment.
     **/
    public final static String ACTION_COMMENT = "COMMENT";

    /**
     * The Action ID for the "Comment Properties" menu entry.
     **/
    public final static String ACTION_COMMENTPROPERTIES = "COMMENTPROPERTIES";

    /**
     * The Action ID for the "CData Properties" menu entry.
     **/
    public final static String ACTION_CDATAPROPERTIES = "CDATAPROPERTIES";

    /**
     * The Action ID for the "Processing Instruction Properties" menu entry.
     **/
    public final static String ACTION_PIPROPERTIES = "PIPROPERTIES";

    /**
     * The Action ID to remove a custom XML Tag.
     **/
    public final static String ACTION_REMOVECUSTOMTAG = "REMOVECUSTOMTAG";

    /**
     * The Action ID to remove a Link Element.
     **/
    public final static String ACTION_REMOVELINK = "REMOVELINK";

    /**
     * The Action ID to remove a Bookmark Element.
     **/
    public final static String ACTION_REMOVEBOOKMARK = "REMOVEBOOKMARK";

    /**
     * The Action ID to merge a cell with the one above.
     **/
    public final static String ACTION_MERGECELLABOVE = "MERGECELLABOVE";

    /**
     * The Action ID to merge a cell with the one below.
     **/
    public final static String ACTION_MERGECELLBELOW = "MERGECELLBELOW";

    /**
     * The Action ID to merge a cell with the one to the left.
     **/
    public final static String ACTION_MERGECELLLEFT = "MERGECELLLEFT";

    /**
     * The Action ID to merge a cell with the one to the right.
     **/
    public final static String ACTION_MERGECELLRIGHT = "MERGECELLRIGHT";

    /**
     * The Action ID to merge two or more selected cells.
     **/
    public final static String ACTION_MERGECELL = "MERGECELL";

    /**
     * The Action ID to split a cell.
     **/
    public final static String ACTION_SPLITCELL = "SPLITCELL";

    /**
     * The Action ID for the "Treeview" menu entry and toolbar button.
     **/
    public final static String ACTION_TREEVIEW = "TREEVIEW";

    /**
     * The Action ID for the Advanced Ordered List menu entry and toolbar button.
     **/
    public final static String ACTION_ADVANCEDORDEREDLIST = "ADVANCEDORDEREDLIST";

    /**
     * The Action ID for the Advanced Unordered List menu entry and toolbar button.
     **/
    public final static String ACTION_ADVANCEDUNORDEREDLIST = "ADVANCEDUNORDEREDLIST";

    /**
     * The Action ID for the Advanced Undo menu entry and toolbar button.
     **/
    public final static String ACTION_ADVANCEDUNDO = "ADVANCEDUNDO";

    /**
     * The Action ID for the Advanced Redo menu entry and toolbar button.
     **/
    public final static String ACTION_ADVANCEDREDO = "ADVANCEDREDO";

    /**
     * The Action ID for a menuitem that realizes a suggestion in case a word does not appear to be spelled correctly.
     **/
    public final static String ACTION_AUTOSPELLCHECKSUGGESTION = "AUTOSPELLCHECKSUGGESTION";

    /**
     * The Action ID for a menuitem that realizes the addition of the currently selected word to the dictionary.
     **/
    public final static String ACTION_ADDWORD = "ADDWORD";

    /**
     * The Action ID for a menuitem to ignore all occurrences of the currently selected word during spellcheck.
     **/
    public final static String ACTION_IGNOREALL = "IGNOREALL";

    /**
     * The Action ID for a menuitem to reset the image size back to its original dimensions.
     **/
    public final static String ACTION_RESETIMAGESIZE = "RESETIMAGESIZE";

    /**
     * The Action ID for the "Strikethrough" attribute of a selected word.
     **/
    public final static String ACTION_STRIKETHROUGH = "STRIKETHROUGH";

    /**
     * The Action ID for the "Background color" attribute of a selected word.
     **/
    public final static String ACTION_HIGHLIGHTTEXT = "HIGHLIGHTTEXT";

    /**
     * The Action ID referring to the "Change Case" menu item.
     **/
    public final static String ACTION_CHANGECASE = "CHANGECASE";

    /**
     * The Action ID referring to the "Lowercase" case transformation.
     **/
    public final static String ACTION_CHANGELOWERCASE = "CHANGELOWERCASE";

    /**
     * The Action ID referring to the "Uppercase" case transformation.
     **/
    public final static String ACTION_CHANGEUPPERCASE = "CHANGEUPPERCASE";

    /**
     * The Action ID referring to the "Title Case" case transformation.
     **/
    public final static String ACTION_CHANGETITLECASE = "CHANGETITLECASE";

    /**
     * The Action ID referring to the "Toggle Case" case transformation.
     **/
    public final static String ACTION_CHANGETOGGLECASE = "CHANGETOGGLECASE";

    /**
     * The Action ID referring to the "Save as" operation.
     **/
    public final static String ACTION_SAVEAS = "SAVEAS";

    /**
     * The Action ID referring to a drag and drop source operation.
     **/
    public final static String ACTION_DRAGNDROP = "DRAGNDROP";

    /**
     * The Action ID referring to a drag and drop source operation for plain text.
     **/
    public final static String ACTION_DRAGNDROPPLAINTEXT = "DRAGNDROPPLAINTEXT";

    /**
     * The Action ID referring to a drag and drop source operation for text with enabled insertion filter.
     **/
    public final static String ACTION_DRAGNDROPWITHFILTER = "DRAGNDROPWITHFILTER";

    /**
     * The Action ID referring to a drag and drop source operation for text with style definitions.
     **/
    public final static String ACTION_DRAGNDROPWITHSTYLEDEFS = "DRAGNDROPWITHSTYLEDEFS";

    /**
     * The Action ID referring to a dialog to search a bookmark
     */
    public final static String ACTION_FINDBOOKMARK = "FINDBOOKMARK";

    /**
     * The Action ID referring to a menu item which navigates the caret to the next bookmark
     */
    public final static String ACTION_GOTONEXTBOOKMARK = "GOTONEXTBOOKMARK";

    /**
     * The Action ID referring to a menu item which navigates the caret to the previous bookmark
     */
    public final static String ACTION_GOTOPREVIOUSBOOKMARK = "GOTOPREVIOUSBOOKMARK";

    /**
     * The Action ID referring to uploading all images
     */
    public final static String ACTION_UPLOADIMAGES = "UPLOADIMAGES";

    /**
     *  The Action ID referring to uploading all objects
     */
    public final static String ACTION_UPLOADOBJECTS = "UPLOADOBJECTS";

    /**
     *  The Action ID referring to uploading all objects and images
     */
    public final static String ACTION_UPLOADOBJECTSANDIMAGES = "UPLOADOBJECTSANDIMAGES";


    /**
     *  The Action ID referring to uploading the document's XML content
     */
    public final static String ACTION_UPLOADDOCUMENT = "UPLOADDOCUMENT";

    /**
     *  The Action ID referring to uploading the document's XML content, all objects and all images
     */
    public final static String ACTION_UPLOADALL = "UPLOADALL";

    /**
     *  The Action ID referring to a menu item for inserting objects
     */
    public final static String ACTION_OBJECT = "OBJECT";

    /**
     * The Action ID referring to a dialog to manipulate properties of an object
     */
    public final static String ACTION_OBJECTPROPERTIES = "OBJECTPROPERTIES";

    /**
     * The Action ID referring to a toolbaritem to switch the wysiwyg view on/off
     */
    public final static String ACTION_SHOWWYSIWYGVIEW = "SHOWWYSIWYGVIEW";

    /**
     * The Action ID referring to a toolbaritem to switch the source view on/off
     */
    public final static String ACTION_SHOWSOURCEVIEW = "SHOWSOURCEVIEW";

    /**
     * The Action ID referring to a menu item resetting the user preferences.
     */
    public final static String ACTION_RESETUSERPREFS = "RESETUSERPREFS";

    /**
     * The Action ID referring to a menu item which converts the current table's width to a relative value.
     */
    public final static String ACTION_CONVERTTABLEWIDTHTORELATIVE = "CONVERTTABLEWIDTHTORELATIVE";

    /**
     * The Action ID Causes to paste the current clipboard content including style definitions
     */
    public final static String ACTION_PASTEWITHSTYLEDEFS = "PASTEWITHSTYLEDEFS";

    /**
     * The Action ID Causes to insert a date at caret position
     */
    public final static String ACTION_INSERTDATETIME = "INSERTDATETIME";

    /**
     * The Action ID Causes to edit properties of the current list
     */
    public final static String ACTION_LISTPROPERTIES = "LISTPROPERTIES";

    /**
     * The Action ID Causes to edit properties of the current page
     */
    public final static String ACTION_PAGEPROPERTIES = "PAGEPROPERTIES";

    /**
     * The Action ID switches track diff on and off
     */
    public final static String ACTION_DIFF = "DIFF";

    /**
     * The Action ID accepts an insertion
     */
    public final static String ACTION_ACCEPTINSERTION = "ACCEPTINSERTION";

     /**
     * The Action ID rejects an insertion
     */
    public final static String ACTION_REJECTINSERTION = "REJECTINSERTION";

    /**
     * The Action ID accepts a deletion
     */
    public final static String ACTION_ACCEPTDELETION = "ACCEPTDELETION";

     /**
     * The Action ID rejects a deletion
     */
    public final static String ACTION_REJECTDELETION = "REJECTDELETION";

    /**
     * The Action ID accepts a format change
     */
    public final static String ACTION_ACCEPTFORMAT = "ACCEPTFORMAT";

    /**
     * The Action ID rejects a format change
     */
    public final static String ACTION_REJECTFORMAT = "REJECTFORMAT";

    /**
     * The Action ID moves to the next difference
     */
    public final static String ACTION_NEXTDIFF = "NEXTDIFF";

      /**
     * The Action ID moves to the previous difference
     */
    public final static String ACTION_PREVDIFF = "PREVDIFF";

      /**
     * The Action ID accepts all changes
     */
    public final static String ACTION_ACCEPTALL = "ACCEPTALL";

      /**
     * The Action ID rejects all changes
     */
    public final static String ACTION_REJECTALL = "REJECTALL";

    /**
     * Accepts the selected changes.
     */
    public final static String ACTION_ACCEPTSELECTEDCHANGES = "ACCEPTSELECTEDCHANGES";
    /**
     * Rejects the selected changes.
     */
    public final static String ACTION_REJECTSELECTEDCHANGES = "REJECTSELECTEDCHANGES";

    /**
     * The Action ID shows a list that contains all changes
     */
    public final static String ACTION_DIFFLIST = "DIFFLIST";
    /**
     * The Action ID shows a list that contains all changes that are not shown in the edit area.
     */
    public final static String ACTION_UNRENDEREDDIFFLIST = "UNRENDEREDDIFFLIST";

    /**
     * The Action ID hides all balloons
     */
    public final static String ACTION_BALLOONHIDE = "BALLOONHIDE";

    /**
      * The Action ID for insertion balloons
      */
     public final static String ACTION_BALLOONINSERT = "BALLOONINSERT";


    /**
    * The Action ID for deletion balloons
    */
    public final static String ACTION_BALLOONDELETE = "BALLOONDELETE";


    /**
    * The Action ID for format change balloons
    */
    public final static String ACTION_BALLOONFORMAT = "BALLOONFORMAT";

    /**
     * Show pane with old version of text.
     */
     public final static String ACTION_DIFFPANE = "DIFFPANE";

    /**
     * Switch track changes mode on and off.
     */
    public final static String ACTION_TRACKCHANGES = "TRACKCHANGES";

    /**
     * Show dialog with available table autoformats.
     */
    public final static String ACTION_TABLEAUTOFORMAT = "TABLEAUTOFORMAT";

    /**
     * Insert acronym into current document.
     */
    public final static String ACTION_ACRONYM = "ACRONYM";

    /**
     * Change acronym properties in current document.
     */
    public final static String ACTION_ACRONYMPROPERTIES = "ACRONYMPROPERTIES";

    /**
     * Switches the source syntax highlighting.
     */
    public final static String ACTION_SOURCESYNTAXHIGHLIGHT = "SOURCESYNTAXHIGHLIGHT";

    /**
     * Switches the wrapping of lines in source view.
     */
	public final static String ACTION_SOURCELINESWRAP = "SOURCELINESWRAP";

	/**
     * Insert an inline quotation
     */
    public final static String ACTION_Q = "INLINEQUOTE";

	/**
     * Insert a language declaration
     */
    public final static String ACTION_LANG = "INSERTLANG";

	/**
	 * Edit the properties of an inline quotation
	 */
	public final static String ACTION_QPROPERTIES = "INLINEQUOTEPROPERTIES";

	/**
	 * Insert a block quote element
	 */
	public final static String ACTION_BLOCKQUOTE = "BLOCKQUOTE";

	/**
	 * Edit a block quote
	 */
	public final static String ACTION_BLOCKQUOTEPROPERTIES = "BLOCKQUOTEPROPERTIES";

	/**
	 * Edit the properties of a language declaration
	 */
	public final static String ACTION_LANGPROPERTIES = "LANGPROPERTIES";

	/**
	 * Ends the enclosing block
	 */
	public final static String ACTION_ENDENCLOSINGBLOCK = "ENDENCLOSINGBLOCK";
	
    /**
     * Removes a custom XML Tag including its content.
     */
    public final static String ACTION_REMOVECUSTOMTAGWITHCONTENT = "REMOVECUSTOMTAGWITHCONTENT";
}
