package com.dallator.eop.bean;

import com.dallator.eop.bean.core.EditorApplication;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.plugins.ObjectAction;
import com.dallator.eop.editor.EditorCallback;
import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.EditorEventHandler;
import com.dallator.eop.editor.EditorListener;
import com.dallator.eop.editor.EditorObserver;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * This class implements editor's behaviors.
 *
 */

public class EditorActionHandler
    implements EditorListener, MouseListener, MouseMotionListener,
    KeyListener, EditorObserver, EditorEventHandler, EditorCallback {
    /**
     * Read without a null check both here and by AboutAction. It must be set before
     * registerActions runs or an about action fires, or the first use throws a
     * NullPointerException.
     */
    EditorApplication context;

  /**
   * Filled with action key strings at the end of registerActions and never cleared in this class.
   * A second call therefore appends every key again, leaving duplicates. Entries must match the
   * action manager keys exactly, so renaming a key means changing its literal here too.
   */
  Vector clipboardItems = new Vector();
    /**
     * Same rules as clipboardItems: it is appended to once per registerActions call, never cleared
     * here, and holds exact key strings.
     */
    Vector actionQueue = new Vector();

    /**
     * Static, so it holds the handler through an explicit final field rather than an implicit
     * outer reference. The handler is fixed at construction.
     */
    static class AboutAction extends AbstractAction {
        private final EditorActionHandler editorHandler;

        /**
         * AbstractAction stores the name under Action.NAME, so menus and buttons built from this
         * action show it as their text.
         */
        AboutAction(EditorActionHandler handler, String name) {
            super(name);
          editorHandler = handler;
        }

        /**
         * Reads editorHandler.context each time it fires, not at construction. The dialog
         * therefore uses whatever context is current at that moment.
         */
        public void actionPerformed(ActionEvent event) {
            // The product string and the year range are fixed literals and are not read from the
            // context.
            Component dialog = editorHandler.context.getDialogFactory().createInfoDialog(
                editorHandler.context,
                "ExampleSoft WebEditor\u00ae JavaBean SDK",
                "2000-2011");
            // The dialog is kept hidden while it is positioned, so it only appears after centring.
            // Without this line, a dialog the factory returned already visible could show at its
            // first location and then move.
            dialog.setVisible(false);
            // Centres on the editor's parent component, not the screen. This must stay between the
            // two setVisible calls.
            CustomDialogUtil.centerOnComponent(editorHandler.context.getParentComponent(), dialog);
            // Shown only after centring. If the factory makes a modal dialog, this call returns
            // only when the dialog is closed.
            dialog.setVisible(true);
        }
    }

    
  /**
   * Puts one action per command key into the action manager, installs key bindings, adds the about
   * action and a few late keys, and fills clipboardItems and actionQueue last. context must be set
   * before this is called. Each call builds new action objects for the same keys and appends every
   * list entry again.
   */
  public void registerActions(boolean bindKeys) {
        // The plugin icon below appends its file name to this path by plain concatenation, so the
        // path must already end in its separator. For example, "images/" + "plugin.gif" gives
        // "images/plugin.gif", but "images" would give "imagesplugin.gif". Every other icon is
        // passed as a separate directory and file pair.
        String imagePath = this.context.getImagePath(false);
        // Every entry passes the same string as the manager key and as the EditorAction command
        // key. Keep the two equal when adding or renaming an entry. The icon is given as a
        // directory and file name pair.
        this.context.getActionManager().putAction((Object) "NEW",
                                           (Action) new EditorAction(this,
                                                            "new document",
                                                            "NEW",
                                                            new String[] {imagePath, "new.gif"}));
        // LOAD and OPENFILE share open.gif and differ only in label and key.
        this.context.getActionManager().putAction((Object) "LOAD",
                                           (Action) new EditorAction(this,
                                                            "load document",
                                                            "LOAD",
                                                            new String[] {imagePath, "open.gif"}));
        this.context.getActionManager().putAction((Object) "OPENFILE",
                                           (Action) new EditorAction(this,
                                                            "open file",
                                                            "OPENFILE",
                                                            new String[] {imagePath, "open.gif"}));
        this.context.getActionManager().putAction((Object) "CUT",
                                           (Action) new EditorAction(this,
                                                            "cut",
                                                            "CUT",
                                                            new String[] {imagePath, "cut.gif"}));
        this.context.getActionManager().putAction((Object) "COPY",
                                           (Action) new EditorAction(this,
                                                            "copy",
                                                            "COPY",
                                                            new String[] {imagePath, "copy.gif"}));
        this.context.getActionManager().putAction((Object) "PASTE",
                                           (Action) new EditorAction(this,
                                                            "paste",
                                                            "PASTE",
                                                            new String[] {imagePath, "paste.gif"}));
        // All the paste variants share paste.gif and differ only in label and key. The plain text,
        // filter and style definition variants have matching DRAGNDROP keys, filled from
        // getTransferActions. PASTEIMAGE has no drag counterpart.
        this.context.getActionManager().putAction((Object) "PASTEIMAGE",
                                           (Action) new EditorAction(this,
                                                            "paste as image",
                                                            "PASTEIMAGE",
                                                            new String[] {imagePath, "paste.gif"}));
        this.context.getActionManager().putAction((Object) "PASTEPLAINTEXT",
                                           (Action) new EditorAction(this,
                                                            "paste as plain text",
                                                            "PASTEPLAINTEXT",
                                                            new String[] {imagePath, "paste.gif"}));
        this.context.getActionManager().putAction((Object) "PASTEWITHFILTER",
                                           (Action) new EditorAction(this,
                                                            "paste with word2000 filter",
                                                            "PASTEWITHFILTER",
                                                            new String[] {imagePath, "paste.gif"}));
        this.context.getActionManager().putAction((Object) "PASTEWITHSTYLEDEFS",
                                           (Action) new EditorAction(this,
                                                            "paste with style definition",
                                                            "PASTEWITHSTYLEDEFS",
                                                            new String[] {imagePath, "paste.gif"}));
        this.context.getActionManager().putAction((Object) "UNDO",
                                           (Action) new EditorAction(this,
                                                            "undo",
                                                            "UNDO",
                                                            new String[] {imagePath, "undo.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "REDO",
                                           (Action) new EditorAction(this,
                                                            "redo",
                                                            "REDO",
                                                            new String[] {imagePath, "redo.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "FIND",
                                           (Action) new EditorAction(this,
                                                            "find",
                                                            "FIND",
                                                            new String[] {imagePath, "find.gif"}));
        // Entries without a directory and file pair use the three-argument constructor, so they
        // get no icon from this method.
        this.context.getActionManager().putAction((Object) "PARAGRAPHSTYLE",
                                           (Action) new EditorAction(this,
                                                            "paragraph style",
                                                            "PARAGRAPHSTYLE"));
        this.context.getActionManager().putAction((Object) "ADVANCEDSTYLESHEET",
                                           (Action) new EditorAction(this,
                                                            "advanced style sheet",
                                                            "ADVANCEDSTYLESHEET"));

        this.context.getActionManager().putAction((Object) "FONTTYPE",
                                           (Action) new EditorAction(this,
                                                            "font face",
                                                            "FONTTYPE"));
        this.context.getActionManager().putAction((Object) "FONTSIZE",
                                           (Action) new EditorAction(this,
                                                            "font size",
                                                            "FONTSIZE"));
        this.context.getActionManager().putAction((Object) "STYLESHEET",
                                           (Action) new EditorAction(this,
                                                            "stylesheet",
                                                            "STYLESHEET"));
        this.context.getActionManager().putAction((Object) "AUTOSPELLCHECKSUGGESTION",
                                           (Action) new EditorAction(this,
                                                            "real time spell check suggestion",
                                                            "AUTOSPELLCHECKSUGGESTION"));
        this.context.getActionManager().putAction((Object) "ADDWORD",
                                           (Action) new EditorAction(this,
                                                            "add word",
                                                            "ADDWORD",
                                                            new String[] {imagePath, "spellcheck.gif"}));
        // ADDWORD and IGNOREALL reuse spellcheck.gif from SPELLCHECK.
        this.context.getActionManager().putAction((Object) "IGNOREALL",
                                           (Action) new EditorAction(this,
                                                            "ignore all",
                                                            "IGNOREALL",
                                                            new String[] {imagePath, "spellcheck.gif"}));

        this.context.getActionManager().putAction((Object) "BOLD",
                                           (Action) new EditorAction(this,
                                                            "bold",
                                                            "BOLD",
                                                            new String[] {imagePath, "bold.gif"}));
        this.context.getActionManager().putAction((Object) "ITALIC",
                                           (Action) new EditorAction(this,
                                                            "italic",
                                                            "ITALIC",
                                                            new String[] {imagePath, "italic.gif"}));
        this.context.getActionManager().putAction((Object) "UNDERLINE",
                                           (Action) new EditorAction(this,
                                                            "underline",
                                                            "UNDERLINE",
                                                            new String[] {imagePath, "underline.gif"}));
        this.context.getActionManager().putAction((Object) "STRIKETHROUGH",
                                           (Action) new EditorAction(this,
                                                            "strikethrough",
                                                            "STRIKETHROUGH",
                                                            new String[] {imagePath, "strikeicon.gif"}));
        // Its label "color" is the same as the COLOR entry's label, so only the key tells the two
        // apart.
        this.context.getActionManager().putAction((Object) "HIGHLIGHTTEXT",
                                           (Action) new EditorAction(this,
                                                            "color",
                                                            "HIGHLIGHTTEXT",
                                                            new String[] {imagePath, "bgcolor.gif"}));
        this.context.getActionManager().putAction((Object) "SUBSCRIPT",
                                           (Action) new EditorAction(this,
                                                            "subscript",
                                                            "SUBSCRIPT",
                                                            new String[] {imagePath, "subscript.gif"}));
        this.context.getActionManager().putAction((Object) "SUPERSCRIPT",
                                           (Action) new EditorAction(this,
                                                            "superscript",
                                                            "SUPERSCRIPT",
                                                            new String[] {imagePath, "superscript.gif"}));
        this.context.getActionManager().putAction((Object) "COLOR",
                                           (Action) new EditorAction(this,
                                                            "color",
                                                            "COLOR",
                                                            new String[] {imagePath, "autocolor.gif"}));
        this.context.getActionManager().putAction((Object) "ALIGNLEFT",
                                           (Action) new EditorAction(this,
                                                            "align left",
                                                            "ALIGNLEFT",
                                                            new String[] {imagePath, "left.gif"}));
        this.context.getActionManager().putAction((Object) "ALIGNCENTER",
                                           (Action) new EditorAction(this,
                                                            "align center",
                                                            "ALIGNCENTER",
                                                            new String[] {imagePath, "center.gif"}));
        this.context.getActionManager().putAction((Object) "ALIGNRIGHT",
                                           (Action) new EditorAction(this,
                                                            "align right",
                                                            "ALIGNRIGHT",
                                                            new String[] {imagePath, "right.gif"}));
        this.context.getActionManager().putAction((Object) "ALIGNJUSTIFY",
                                           (Action) new EditorAction(this,
                                                            "align justify",
                                                            "ALIGNJUSTIFY",
                                                            new String[] {imagePath, "justify.gif"}));
        this.context.getActionManager().putAction((Object) "INSERTTABLE",
                                           (Action) new EditorAction(this,
                                                            "insert table",
                                                            "INSERTTABLE",
                                                            new String[] {imagePath, "table.gif"}));
        this.context.getActionManager().putAction((Object) "INSERTTABLEDIALOG",
                                           (Action) new EditorAction(this,
                                                            "insert table dialog",
                                                            "INSERTTABLEDIALOG",
                                                            new String[] {imagePath, "table2.gif"}));
        this.context.getActionManager().putAction((Object) "INSERTTABLEWIZARD",
                                           (Action) new EditorAction(this,
                                                            "insert table wizard",
                                                            "INSERTTABLEWIZARD",
                                                            new String[] {imagePath, "tablewizard.gif"}));
        this.context.getActionManager().putAction((Object) "INSERTROW",
                                           (Action) new EditorAction(this,
                                                            "insert row",
                                                            "INSERTROW",
                                                            new String[] {imagePath, "insertrow.gif"}));
        this.context.getActionManager().putAction((Object) "INSERTCOLUMN",
                                           (Action) new EditorAction(this,
                                                            "insert column",
                                                            "INSERTCOLUMN",
                                                            new String[] {imagePath, "insertcolumn.gif"}));
        this.context.getActionManager().putAction((Object) "INSERTCUSTOMTAG",
                                           (Action) new EditorAction(this,
                                                            "insert custom tag",
                                                            "INSERTCUSTOMTAG",
                                                            new String[] {imagePath, "insertcustomtag.gif"}));
        this.context.getActionManager().putAction((Object) "ORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "ordered list",
                                                            "ORDEREDLIST",
                                                            new String[] {imagePath, "olist.gif"}));
        this.context.getActionManager().putAction((Object) "UNORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "unordered list",
                                                            "UNORDEREDLIST",
                                                            new String[] {imagePath, "list.gif"}));
        this.context.getActionManager().putAction((Object) "LOWERALPHAORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "lower case ordered list",
                                                            "LOWERALPHAORDEREDLIST",
                                                            new String[] {imagePath, "lowerolist.gif"}));
        this.context.getActionManager().putAction((Object) "UPPERALPHAORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "upper case ordered list",
                                                            "UPPERALPHAORDEREDLIST",
                                                            new String[] {imagePath, "alist.gif"}));
        this.context.getActionManager().putAction((Object) "LOWERROMANORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "lower roman numeric ordered list",
                                                            "LOWERROMANORDEREDLIST",
                                                            new String[] {imagePath, "lowerrlist.gif"}));
        this.context.getActionManager().putAction((Object) "UPPERROMANORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "upper roman numeric ordered list",
                                                            "UPPERROMANORDEREDLIST",
                                                            new String[] {imagePath, "upperrlist.gif"}));
        // Shares olist.gif with ORDEREDLIST, so the two look the same on a toolbar.
        this.context.getActionManager().putAction((Object) "NUMERICORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "numeric ordered list",
                                                            "NUMERICORDEREDLIST",
                                                            new String[] {imagePath, "olist.gif"}));
        this.context.getActionManager().putAction((Object) "SQUAREUNORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "square unordered list",
                                                            "SQUAREUNORDEREDLIST",
                                                            new String[] {imagePath, "squareulist.gif"}));
        this.context.getActionManager().putAction((Object) "DISCUNORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "disc unordered list",
                                                            "DISCUNORDEREDLIST",
                                                            new String[] {imagePath, "disclist.gif"}));
        this.context.getActionManager().putAction((Object) "CIRCLEUNORDEREDLIST",
                                           (Action) new EditorAction(this,
                                                            "circle unordered list",
                                                            "CIRCLEUNORDEREDLIST",
                                                            new String[] {imagePath, "circlelist.gif"}));
        this.context.getActionManager().putAction((Object) "INCINDENT",
                                           (Action) new EditorAction(this,
                                                            "increase indent",
                                                            "INCINDENT",
                                                            new String[] {imagePath, "incindent.gif"}));
        this.context.getActionManager().putAction((Object) "DECINDENT",
                                           (Action) new EditorAction(this,
                                                            "decrease indent",
                                                            "DECINDENT",
                                                            new String[] {imagePath, "decindent.gif"}));
        // The blockquote indent keys reuse the plain indent icons.
        this.context.getActionManager().putAction((Object) "INCINDENTBLOCKQUOTE",
                                           (Action) new EditorAction(this,
                                                            "increase indent for blockquote",
                                                            "INCINDENTBLOCKQUOTE",
                                                            new String[] {imagePath, "incindent.gif"}));
        this.context.getActionManager().putAction((Object) "DECINDENTBLOCKQUOTE",
                                           (Action) new EditorAction(this,
                                                            "decrease indent for blockquote",
                                                            "DECINDENTBLOCKQUOTE",
                                                            new String[] {imagePath, "decindent.gif"}));
        this.context.getActionManager().putAction((Object) "LINK",
                                           (Action) new EditorAction(this,
                                                            "insert link",
                                                            "LINK",
                                                            new String[] {imagePath, "link.gif"}));
        this.context.getActionManager().putAction((Object) "BOOKMARK",
                                           (Action) new EditorAction(this,
                                                            "insert bookmark",
                                                            "BOOKMARK",
                                                            new String[] {imagePath, "bookmark.gif"}));
        this.context.getActionManager().putAction((Object) "IMAGE",
                                           (Action) new EditorAction(this,
                                                            "insert image",
                                                            "IMAGE",
                                                            new String[] {imagePath, "image.gif"}));
        this.context.getActionManager().putAction((Object) "INSERTSPAN",
                                           (Action) new EditorAction(this,
                                                            "insert span",
                                                            "INSERTSPAN",
                                                            new String[] {imagePath, "insertspan.gif"}));
        this.context.getActionManager().putAction((Object) "SPLITPARAGRAPH",
                                           (Action) new EditorAction(this,
                                                            "split paragraph",
                                                            "SPLITPARAGRAPH",
                                                            new String[] {imagePath, "splitpara.gif"}));
        this.context.getActionManager().putAction((Object) "BR",
                                           (Action) new EditorAction(this,
                                                            "insert br element",
                                                            "BR",
                                                            new String[] {imagePath, "br.gif"}));
        this.context.getActionManager().putAction((Object) "HR",
                                           (Action) new EditorAction(this,
                                                            "insert horizontal line",
                                                            "HR",
                                                            new String[] {imagePath, "hr.gif"}));
        this.context.getActionManager().putAction((Object) "SPECIALCHARACTER",
                                           (Action) new EditorAction(this,
                                                            "insert special character",
                                                            "SPECIALCHARACTER",
                                                            new String[] {imagePath, "charmap.gif"}));
        // The key is spelled SHOWNALLCHAR, and actionQueue uses the same spelling. Any lookup must
        // match it exactly.
        this.context.getActionManager().putAction((Object) "SHOWNALLCHAR",
                                           (Action) new EditorAction(this,
                                                            "show all character",
                                                            "SHOWNALLCHAR",
                                                            new String[] {imagePath, "shownallchar.gif"}));
        this.context.getActionManager().putAction((Object) "SHOWTABLEGRID",
                                           (Action) new EditorAction(this,
                                                            "show table grid",
                                                            "SHOWTABLEGRID",
                                                            new String[] {imagePath, "tablegrid.gif"}));
        this.context.getActionManager().putAction((Object) "SHOWWYSIWYGAREAONLY",
                                           (Action) new EditorAction(this,
                                                            "show wysiwyg area only",
                                                            "SHOWWYSIWYGAREAONLY"));
        this.context.getActionManager().putAction((Object) "STYLESHEETPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "stylesheet properties dialog",
                                                            "STYLESHEETPROPERTIES",
                                                            new String[] {imagePath, "properties.gif"}));
        this.context.getActionManager().putAction((Object) "SPELLCHECK",
                                           (Action) new EditorAction(this,
                                                            "spell check",
                                                            "SPELLCHECK",
                                                            new String[] {imagePath, "spellcheck.gif"}));
        this.context.getActionManager().putAction((Object) "AUTOSPELLCHECK",
                                           (Action) new EditorAction(this,
                                                            "real time spell check",
                                                            "AUTOSPELLCHECK",
                                                            new String[] {imagePath, "autospellcheck.gif"}));
        this.context.getActionManager().putAction((Object) "CLEAN",
                                           (Action) new EditorAction(this,
                                                            "remove formatting",
                                                            "CLEAN",
                                                            new String[] {imagePath, "clean.gif"}));
        this.context.getActionManager().putAction((Object) "STANDALONE",
                                           (Action) new EditorAction(this,
                                                            "stand alone",
                                                            "STANDALONE",
                                                            new String[] {imagePath, "standalone.gif"}));
        this.context.getActionManager().putAction((Object) "HELP",
                                           (Action) new EditorAction(this,
                                                            "help",
                                                            "HELP",
                                                            new String[] {imagePath, "help.gif"}));
        this.context.getActionManager().putAction((Object) "DOCSTAT",
                                           (Action) new EditorAction(this,
                                                            "document statistic",
                                                            "DOCSTAT",
                                                            new String[] {imagePath, "docstat.gif"}));
        this.context.getActionManager().putAction((Object) "INFO",
                                           (Action) new EditorAction(this,
                                                            "information",
                                                            "INFO",
                                                            new String[] {imagePath, "info.gif"}));
        this.context.getActionManager().putAction((Object) "SELECTALL",
                                           (Action) new EditorAction(this,
                                                            "select all",
                                                            "SELECTALL"));
        this.context.getActionManager().putAction((Object) "CONTEXTMENU",
                                           (Action) new EditorAction(this,
                                                            "show context menu",
                                                            "CONTEXTMENU"));
        this.context.getActionManager().putAction((Object) "DELETEROW",
                                           (Action) new EditorAction(this,
                                                            "delete row",
                                                            "DELETEROW"));
        this.context.getActionManager().putAction((Object) "DELETECOLUMN",
                                           (Action) new EditorAction(this,
                                                            "delete column",
                                                            "DELETECOLUMN"));
        this.context.getActionManager().putAction((Object) "DELETETABLE",
                                           (Action) new EditorAction(this,
                                                            "delete table",
                                                            "DELETETABLE"));
        this.context.getActionManager().putAction((Object) "CELLPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "cell properties",
                                                            "CELLPROPERTIES"));
        this.context.getActionManager().putAction((Object) "ROWPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "row properties",
                                                            "ROWPROPERTIES"));
        this.context.getActionManager().putAction((Object) "COLUMNPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "column properties",
                                                            "COLUMNPROPERTIES"));
        this.context.getActionManager().putAction((Object) "TABLEPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "table properties",
                                                            "TABLEPROPERTIES"));
        // This property entry and the image, bookmark and hard ruler ones reuse the icon of the
        // element they edit. A toolbar therefore shows the same picture for insert and for
        // properties.
        this.context.getActionManager().putAction((Object) "LINKPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "link properties",
                                                            "LINKPROPERTIES",
                                                            new String[] {imagePath, "link.gif"}));
        this.context.getActionManager().putAction((Object) "IMAGEPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "image properties",
                                                            "IMAGEPROPERTIES",
                                                            new String[] {imagePath, "image.gif"}));
        this.context.getActionManager().putAction((Object) "TAGPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "tag properties",
                                                            "TAGPROPERTIES"));
        this.context.getActionManager().putAction((Object) "BOOKMARKPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "bookmark properties",
                                                            "BOOKMARKPROPERTIES",
                                                            new String[] {imagePath, "bookmark.gif"}));
        this.context.getActionManager().putAction((Object) "HARDRULERPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "hardruler properties",
                                                            "HARDRULERPROPERTIES",
                                                            new String[] {imagePath, "hr.gif"}));
        this.context.getActionManager().putAction((Object) "COMMENT",
                                           (Action) new EditorAction(this,
                                                            "insert comment",
                                                            "COMMENT",
                                                            new String[] {imagePath, "comment.gif"}));
        this.context.getActionManager().putAction((Object) "COMMENTPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "comment properties",
                                                            "COMMENTPROPERTIES"));
        this.context.getActionManager().putAction((Object) "CDATAPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "CDATA properties",
                                                            "CDATAPROPERTIES"));
        this.context.getActionManager().putAction((Object) "PIPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "PI properties",
                                                            "PIPROPERTIES"));
        this.context.getActionManager().putAction((Object) "REMOVECUSTOMTAG",
                                           (Action) new EditorAction(this,
                                                            "remove custom tag",
                                                            "REMOVECUSTOMTAG"));
        this.context.getActionManager().putAction((Object) "REMOVECUSTOMTAGWITHCONTENT",
                                           (Action) new EditorAction(this,
                                                            "remove custom tag with content",
                                                            "REMOVECUSTOMTAGWITHCONTENT"));
        this.context.getActionManager().putAction((Object) "REMOVELINK",
                                           (Action) new EditorAction(this,
                                                            "remove hyperlink",
                                                            "REMOVELINK"));
        this.context.getActionManager().putAction((Object) "REMOVEBOOKMARK",
                                           (Action) new EditorAction(this,
                                                            "remove bookmark",
                                                            "REMOVEBOOKMARK"));
        this.context.getActionManager().putAction((Object) "MERGECELLABOVE",
                                           (Action) new EditorAction(this,
                                                            "merge cell above",
                                                            "MERGECELLABOVE"));
        this.context.getActionManager().putAction((Object) "MERGECELLBELOW",
                                           (Action) new EditorAction(this,
                                                            "merge cell below",
                                                            "MERGECELLBELOW"));
        this.context.getActionManager().putAction((Object) "MERGECELLLEFT",
                                           (Action) new EditorAction(this,
                                                            "merge cell left",
                                                            "MERGECELLLEFT"));
        this.context.getActionManager().putAction((Object) "MERGECELLRIGHT",
                                           (Action) new EditorAction(this,
                                                            "merge cell right",
                                                            "MERGECELLRIGHT"));
        this.context.getActionManager().putAction((Object) "CONVERTTABLEWIDTHTORELATIVE",
                                           (Action) new EditorAction(this,
                                                            "change table into relative",
                                                            "CONVERTTABLEWIDTHTORELATIVE"));
        this.context.getActionManager().putAction((Object) "MERGECELL",
                                           (Action) new EditorAction(this,
                                                            "merge cell",
                                                            "MERGECELL"));
        this.context.getActionManager().putAction((Object) "SPLITCELL",
                                           (Action) new EditorAction(this,
                                                            "split cell",
                                                            "SPLITCELL"));
        this.context.getActionManager().putAction((Object) "ACRONYM",
                                           (Action) new EditorAction(this,
                                                            "insert acronym",
                                                            "ACRONYM",
                                                            new String[] {imagePath, "acronym.gif"}));
        this.context.getActionManager().putAction((Object) "ACRONYMPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "acronym properties",
                                                            "ACRONYMPROPERTIES",
                                                            new String[] {imagePath, "acronym.gif"}));
        this.context.getActionManager().putAction((Object) "INLINEQUOTE",
                                           (Action) new EditorAction(this,
                                                            "insert inline quote",
                                                            "INLINEQUOTE",
                                                            new String[] {imagePath, "quote.gif"}));
        this.context.getActionManager().putAction((Object) "INLINEQUOTEPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "edit inline quote",
                                                            "INLINEQUOTEPROPERTIES",
                                                            new String[] {imagePath, "quote.gif"}));
        this.context.getActionManager().putAction((Object) "TREEVIEW",
                                           (Action) new EditorAction(this,
                                                            "tree view",
                                                            "TREEVIEW",
                                                            new String[] {imagePath, "treeview.gif"}));
        this.context.getActionManager().putAction((Object) "RESETIMAGESIZE",
                                           (Action) new EditorAction(this,
                                                            "reset image size",
                                                            "RESETIMAGESIZE"));
        this.context.getActionManager().putAction((Object) "CHANGECASE",
                                           (Action) new EditorAction(this,
                                                            "change case",
                                                            "CHANGECASE",
                                                            new String[] {imagePath, "case.gif"}));
        this.context.getActionManager().putAction((Object) "CHANGELOWERCASE",
                                           (Action) new EditorAction(this,
                                                            "change to lower case",
                                                            "CHANGELOWERCASE",
                                                            new String[] {imagePath, "caselower.gif"}));
        this.context.getActionManager().putAction((Object) "CHANGEUPPERCASE",
                                           (Action) new EditorAction(this,
                                                            "change to upper case",
                                                            "CHANGEUPPERCASE",
                                                            new String[] {imagePath, "caseupper.gif"}));
        this.context.getActionManager().putAction((Object) "CHANGETITLECASE",
                                           (Action) new EditorAction(this,
                                                            "change to title case",
                                                            "CHANGETITLECASE",
                                                            new String[] {imagePath, "casetitle.gif"}));
        this.context.getActionManager().putAction((Object) "CHANGETOGGLECASE",
                                           (Action) new EditorAction(this,
                                                            "change togglecase",
                                                            "CHANGETOGGLECASE",
                                                            new String[] {imagePath, "casetoggle.gif"}));
        this.context.getActionManager().putAction((Object) "SAVEAS",
                                           (Action) new EditorAction(this,
                                                            "save document to local directory",
                                                            "SAVEAS",
                                                            new String[] {imagePath, "save.gif"}));
        this.context.getActionManager().putAction((Object) "INSERTDATETIME",
                                           (Action) new EditorAction(this,
                                                            "insert current date and time",
                                                            "INSERTDATETIME",
                                                            new String[] {imagePath, "calendar.gif"}));
        this.context.getActionManager().putAction((Object) "LISTPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "list properties",
                                                            "LISTPROPERTIES",
                                                            new String[] {imagePath, "list.gif"}));
        this.context.getActionManager().putAction((Object) "PAGEPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "page properties",
                                                            "PAGEPROPERTIES",
                                                            new String[] {imagePath, "pageprop.gif"}));
        this.context.getActionManager().putAction((Object) "PASTESPECIAL",
                                           (Action) new EditorAction(this,
                                                            "paste special",
                                                            "PASTESPECIAL",
                                                            new String[] {imagePath, "pastespecial.gif"}));

        // The accept keys share accept.gif and the reject keys share reject.gif. Only ACCEPTALL
        // and REJECTALL have their own icons.
        this.context.getActionManager().putAction((Object) "ACCEPTSELECTEDCHANGES",
                                           (Action) new EditorAction(this,
                                                            "accept selected",
                                                            "ACCEPTSELECTEDCHANGES",
                                                            new String[] {imagePath, "accept.gif"}));
        this.context.getActionManager().putAction((Object) "REJECTSELECTEDCHANGES",
                                           (Action) new EditorAction(this,
                                                            "reject selected",
                                                            "REJECTSELECTEDCHANGES",
                                                            new String[] {imagePath, "reject.gif"}));
        this.context.getActionManager().putAction((Object) "ACCEPTINSERTION",
                                           (Action) new EditorAction(this,
                                                            "accept insertion",
                                                            "ACCEPTINSERTION",
                                                            new String[] {imagePath,
                                                                          "accept.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "REJECTINSERTION",
                                           (Action) new EditorAction(this,
                                                            "reject insertion",
                                                            "REJECTINSERTION",
                                                            new String[] {imagePath,
                                                                          "reject.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "ACCEPTDELETION",
                                           (Action) new EditorAction(this,
                                                            "accept deletion",
                                                            "ACCEPTDELETION",
                                                            new String[] {imagePath,
                                                                          "accept.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "REJECTDELETION",
                                           (Action) new EditorAction(this,
                                                            "reject deletion",
                                                            "REJECTDELETION",
                                                            new String[] {imagePath,
                                                                          "reject.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "ACCEPTFORMAT",
                                           (Action) new EditorAction(this,
                                                            "accept format",
                                                            "ACCEPTFORMAT",
                                                            new String[] {imagePath,
                                                                          "accept.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "REJECTFORMAT",
                                           (Action) new EditorAction(this,
                                                            "reject format",
                                                            "REJECTFORMAT",
                                                            new String[] {imagePath,
                                                                          "reject.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "NEXTDIFF",
                                           (Action) new EditorAction(this,
                                                            "next diff",
                                                            "NEXTDIFF",
                                                            new String[] {imagePath,
                                                                          "next.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "PREVDIFF",
                                           (Action) new EditorAction(this,
                                                            "prev diff",
                                                            "PREVDIFF",
                                                            new String[] {imagePath,
                                                                          "prev.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "DIFF",
                                           (Action) new EditorAction(this,
                                                            "diff",
                                                            "DIFF",
                                                            new String[] {imagePath,
                                                                          "compare.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "ACCEPTALL",
                                           (Action) new EditorAction(this,
                                                            "accept all",
                                                            "ACCEPTALL",
                                                            new String[] {imagePath,
                                                                          "acceptall.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "REJECTALL",
                                           (Action) new EditorAction(this,
                                                            "reject all",
                                                            "REJECTALL",
                                                            new String[] {imagePath,
                                                                          "rejectall.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "DIFFLIST",
                                           (Action) new EditorAction(this,
                                                            "diff list",
                                                            "DIFFLIST",
                                                            new String[] {imagePath,
                                                                          "difflist.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "UNRENDEREDDIFFLIST",
                                           (Action) new EditorAction(this,
                                                            "unrendered diff list",
                                                            "UNRENDEREDDIFFLIST",
                                                            new String[] {imagePath,
                                                                          "unrendereddifflist.gif"
                                                                          }));
        this.context.getActionManager().putAction((Object) "BALLOONHIDE",
                                           (Action) new EditorAction(this,
                                                            "hide balloon",
                                                            "BALLOONHIDE",
                                                            new String[] {imagePath, "balloonhide.gif"}));
        this.context.getActionManager().putAction((Object) "BALLOONINSERT",
                                           (Action) new EditorAction(this,
                                                            "balloon for insert",
                                                            "BALLOONINSERT",
                                                            new String[] {imagePath, "balloonins.gif"}));
        this.context.getActionManager().putAction((Object) "BALLOONDELETE",
                                           (Action) new EditorAction(this,
                                                            "balloon for delete",
                                                            "BALLOONDELETE",
                                                            new String[] {imagePath, "balloondel.gif"}));
        this.context.getActionManager().putAction((Object) "BALLOONFORMAT",
                                           (Action) new EditorAction(this,
                                                            "balloon for format",
                                                            "BALLOONFORMAT",
                                                            new String[] {imagePath, "balloonfmt.gif"}));
        this.context.getActionManager().putAction((Object) "DIFFPANE",
                                           (Action) new EditorAction(this,
                                                            "diffpane",
                                                            "DIFFPANE",
                                                            new String[] {imagePath, "diffpane.gif"}));
        this.context.getActionManager().putAction((Object) "TRACKCHANGES",
                                           (Action) new EditorAction(this,
                                                            "trackchanges",
                                                            "TRACKCHANGES",
                                                            new String[] {imagePath, "trackchanges.gif"}));
        this.context.getActionManager().putAction((Object) "TABLEAUTOFORMAT",
                                           (Action) new EditorAction(this,
                                                            "tableautoformat",
                                                            "TABLEAUTOFORMAT",
                                                            new String[] {imagePath, "autoformat.gif"}));
        this.context.getActionManager().putAction((Object) "INSERTLANG",
                                           (Action) new EditorAction(this,
                                                            "insert lang",
                                                            "INSERTLANG",
                                                            new String[] {imagePath, "insertlang.gif"}));
        this.context.getActionManager().putAction((Object) "LANGPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "edit lang",
                                                            "LANGPROPERTIES",
                                                            new String[] {imagePath, "insertlang.gif"}));
        this.context.getActionManager().putAction((Object) "BLOCKQUOTEPROPERTIES",
                                           (Action) new EditorAction(this,
                                                            "edit block quote",
                                                            "BLOCKQUOTEPROPERTIES",
                                                            new String[] {imagePath, "quote.gif"}));
        this.context.getActionManager().putAction((Object) "BLOCKQUOTE",
                                           (Action) new EditorAction(this,
                                                            "insert block quote",
                                                            "BLOCKQUOTE",
                                                            new String[] {imagePath, "quote.gif"}));
        // A single ObjectAction instance rather than an EditorAction. Its type, icon and element
        // name are set through putValue instead of constructor arguments.
        Action objectAction = new ObjectAction();
        // "ACTIONTYPE" and "elementname" are plain keys in this action's value table. Code that
        // reads them must use the same exact strings.
        objectAction.putValue("ACTIONTYPE", "PLUGINACTION");
        // A null result counts as not found and is retried under the path from getImagePath(true).
        // If that also gives null, the action is put without an icon instead of failing.
        Image pluginImage = loadImage(imagePath + "plugin.gif");
        if (pluginImage == null) {
            // fall back to the default image location
            pluginImage = loadImage(this.context.getImagePath(true) + "plugin.gif");
        }
        // "SmallIcon" is the value of Action.SMALL_ICON, so Swing buttons and menu items built
        // from this action pick it up. A null here leaves them without an icon.
        objectAction.putValue("SmallIcon",
                       pluginImage == null ? (ImageIcon) null : new ImageIcon(pluginImage, null));
        objectAction.putValue("elementname",
                       "object");
        // OBJECT and OBJECTPROPERTIES hold the very same action object. Disabling it, or changing
        // one of its values, through either key changes it under both.
        this.context.getActionManager().putAction((Object) "OBJECT",
                                           objectAction);
        this.context.getActionManager().putAction((Object) "OBJECTPROPERTIES",
                                           objectAction);
        // The returned array must hold at least four actions, and their order is fixed: index 0
        // goes to DRAGNDROP, 1 to DRAGNDROPPLAINTEXT, 2 to DRAGNDROPWITHFILTER and 3 to
        // DRAGNDROPWITHSTYLEDEFS. With fewer than four, an ArrayIndexOutOfBoundsException is
        // thrown part way through, after the earlier keys are already put and before key bindings
        // are installed. Any elements past index 3 are ignored.
        Action[] transferActions = this.context.getActionManager().getTransferActions();
        this.context.getActionManager().putAction((Object) "DRAGNDROP",
                                           (Action) transferActions[0]);
        this.context.getActionManager().putAction((Object) "DRAGNDROPPLAINTEXT",
                                           (Action) transferActions[1]);
        this.context.getActionManager().putAction((Object) "DRAGNDROPWITHFILTER",
                                           (Action) transferActions[2]);
        this.context.getActionManager().putAction((Object) "DRAGNDROPWITHSTYLEDEFS",
                                           (Action) transferActions[3]);
        // Reuses find.gif from FIND.
        this.context.getActionManager().putAction((Object) "FINDBOOKMARK",
                                           (Action) new EditorAction(this,
                                                            "find bookmark",
                                                            "FINDBOOKMARK",
                                                            new String[] {imagePath, "find.gif"}));
        this.context.getActionManager().putAction((Object) "GOTONEXTBOOKMARK",
                                           (Action) new EditorAction(this,
                                                            "go to next bookmark",
                                                            "GOTONEXTBOOKMARK"));
        this.context.getActionManager().putAction((Object) "GOTOPREVIOUSBOOKMARK",
                                           (Action) new EditorAction(this,
                                                            "go to previous bookmark",
                                                            "GOTOPREVIOUSBOOKMARK"));
        // This runs after everything above is put and before the about action and the keys that
        // follow. Code there can only find actions that already exist at this point. Moving this
        // call changes which keys are present when it runs. bindKeys is passed through unchanged.
        this.installKeyBindings(bindKeys);
        // 73 is KeyEvent.VK_I and 10 is InputEvent.CTRL_MASK (2) plus ALT_MASK (8), so the stroke
        // is Ctrl+Alt+I. It is bound to BEAN_INFO here, one step before any action is put under
        // that key.
        this.context.getActionManager().bindKeyStroke(KeyStroke.getKeyStroke(73,
                                                                        10),
                                           EditorContext.BEAN_INFO, true);
        // This is the only action put under a constant rather than a string literal. It is an
        // AboutAction, not an EditorAction.
        this.context.getActionManager().putAction(EditorContext.BEAN_INFO,
                                           new AboutAction(this,
                                                          "bean info dialog"));
        this.context.getActionManager().putAction((Object) "SHOWWYSIWYGVIEW",
                                           (Action) new EditorAction(this,
                                                            "show wysiwyg view",
                                                            "SHOWWYSIWYGVIEW"));
        this.context.getActionManager().putAction((Object) "SHOWSOURCEVIEW",
                                           (Action) new EditorAction(this,
                                                            "show source view",
                                                            "SHOWSOURCEVIEW"));
        // Shares new.gif with NEW.
        this.context.getActionManager().putAction((Object) "RESETUSERPREFS",
                                           (Action) new EditorAction(this,
                                                            "reset user preferences",
                                                            "RESETUSERPREFS",
                                                            new String[] {imagePath, "new.gif"}));

        this.context.getActionManager().putAction((Object) "SOURCESYNTAXHIGHLIGHT",
                                           (Action) new EditorAction(this,
                                                            "source syntax highlight",
                                                            "SOURCESYNTAXHIGHLIGHT"));

        this.context.getActionManager().putAction((Object) "SOURCELINESWRAP",
                                           (Action) new EditorAction(this,
                                                            "source line wrap",
                                                            "SOURCELINESWRAP"));
        
        // This is the last action put. Everything after it only fills the two key lists.
        this.context.getActionManager().putAction((Object) "ENDENCLOSINGBLOCK",
                                           (Action) new EditorAction(this,
                                                            "end closing block element",
                                                            "ENDENCLOSINGBLOCK",
                                                            new String[] {imagePath, "endenclosing.gif"}));
        // The entries are added in a fixed order, which the vector keeps, and it allows repeats.
        clipboardItems.add(
                                                           "NEW");
        clipboardItems.add("LOAD");
        // This method puts no action under SAVE, nor under ADVANCEDREDO and ADVANCEDUNDO below.
        // Only SAVEAS is put here. A lookup of these three keys finds nothing that this method
        // put.
        clipboardItems.add("SAVE");
        clipboardItems.add("STANDALONE");
        clipboardItems.add("INFO");
        clipboardItems.add("FIND");
        clipboardItems.add("REDO");
        clipboardItems.add("UNDO");
        clipboardItems.add("ADVANCEDREDO");
        clipboardItems.add("ADVANCEDUNDO");
        
        // These view keys and the source options below are put after installKeyBindings, yet they
        // are listed here like the earlier keys.
        clipboardItems.add("SHOWWYSIWYGVIEW");
        clipboardItems.add("SHOWSOURCEVIEW");
        
        clipboardItems.add("CUT");
        clipboardItems.add("PASTE");
        clipboardItems.add("COPY");
        
        clipboardItems.add("SOURCELINESWRAP");
        clipboardItems.add("SOURCESYNTAXHIGHLIGHT");

                // COPY, INFO and STANDALONE are also in clipboardItems. Being in one list has no
                // bearing on the other.
                actionQueue.add(
                        
                        "AUTOSPELLCHECK");
                actionQueue.add("CONTEXTMENU");
                
                actionQueue.add("COPY");
                actionQueue.add("DOCSTAT");
                actionQueue.add("HELP");
                actionQueue.add("INFO");
                actionQueue.add("SELECTALL"
                                );
                actionQueue.add("SHOWNALLCHAR");
                actionQueue.add("SHOWWYSIWYGAREAONLY");
                actionQueue.add("STANDALONE");
                // DIFF and TRACKCHANGES are the only change-tracking keys in this list.
                actionQueue.add("DIFF");
                actionQueue.add("TRACKCHANGES");
            }
}
