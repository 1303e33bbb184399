/*
 * Builds and shows the editor's dialogs. Most create methods pass a default dialog instance and an
 * optional class-name key to createDialog, which merges the shared context table with per-call
 * properties, adds the frame and document object taken from the "application" entry, and may swap
 * the instance for one loaded by name. The show methods post work to the Swing event thread and
 * mark the view active while each dialog is up. The cleanup variants then apply accepted content
 * through the core, or send rejected content to the tab at index 1 through reportError.
 */
package com.dallator.eop.bean.tabs;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.attribute.CleanupDialog;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.dialogs.CiteAttributeDialog;
import com.dallator.eop.bean.dialog.InsertRowColDialog;
import com.dallator.eop.bean.dialog.TableAutoFormatAction;
import com.dallator.eop.bean.dialog.HrDialogEditor;
import com.dallator.eop.bean.dialog.TagAttributesEditor;
import com.dallator.eop.bean.dialog.InsertSpanAction;
import com.dallator.eop.bean.dialog.SpecialCharacterDialog;
import com.dallator.eop.bean.dialog.FindBookmarkAction;
import com.dallator.eop.bean.dialog.SplitBean;
import com.dallator.eop.bean.dialog.PasteSpecialBean;
import com.dallator.eop.bean.dialog.CustomTagBean;
import com.dallator.eop.bean.dialog.CaseChangeBean;
import com.dallator.eop.bean.dialog.AcronymEditor;
import com.dallator.eop.bean.dialog.CommentEditor;
import com.dallator.eop.bean.dialog.TableDialog;
import com.dallator.eop.bean.dialog.TablePropertiesBean;
import com.dallator.eop.bean.dialog.CellAttributeEditor;
import com.dallator.eop.bean.dialog.NewDocumentAction;
import com.dallator.eop.bean.dialog.SourceFindReplaceDialog;
import com.dallator.eop.bean.dialog.ListPropertyEditor;
import com.dallator.eop.bean.dialog.InsertDateTimeAction;
import com.dallator.eop.bean.dialog.ColorChooserBean;
import com.dallator.eop.bean.dialog.StyleEditor;
import com.dallator.eop.bean.gui.dialog.about.AboutDialog;
import com.dallator.eop.bean.dialog.InsertLinkDialogAction;
import com.dallator.eop.bean.dialog.InsertTextAction;
import com.dallator.eop.bean.dialog.PagePropertiesBean;
import com.dallator.eop.bean.dialog.ImageDialogAction;
import com.dallator.eop.bean.dialog.CompareDocumentsAction;
import com.dallator.eop.bean.dialogs.BookmarkEditor;
import com.dallator.eop.bean.dialog.DuplicateBookmarkDialog;
import com.dallator.eop.bean.dialog.TableCellProperties;
import com.dallator.eop.bean.dialog.HyperlinkBean;
import com.dallator.eop.bean.dialogs.LangAttributeDialog;
import com.dallator.eop.bean.dialog.BlockquoteDialog;
import com.dallator.eop.bean.dialog.FindReplaceDialog;
import com.dallator.eop.bean.dialog.TreeNodeSelector;
import com.dallator.eop.bean.dialog.DocStatAction;
import com.dallator.eop.bean.dialog.SpellCheckDialog;
import com.dallator.eop.editor.EditorFacade;
import com.dallator.eop.editor.document.WordTokenizer;
import com.dallator.eop.editor.util.TextSearcher;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.SourceTextSearcher;

import java.awt.Frame;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class DialogManager {
  /**
   * Shared entries that createDialog copies into every dialog's table; it is the caller's own
   * Hashtable, so setLangBase writes into it and every dialog created afterwards sees the value.
   */
  private Hashtable context = null;

  public static final int MODE_SINGLE = 1;
  public static final int MODE_MULTIPLE = 2;
  public static final int LEVEL_LOW = 1;
  public static final int LEVEL_MEDIUM = 2;
  public static final int LEVEL_HIGH = 3;
  
  public DialogManager(Hashtable h) {
    context = h;
  }

  public void setLangBase(LangBase langBase) {
    context.put("langbase", langBase);
  }

  /**
   * With yesKey null or empty this returns the given TableDialog; once a class name is set,
   * createDialog builds that class instead, and the same holds for every create method below that
   * passes a key field.
   */
  public CustomBean createMessageDialog(Hashtable props) {
    return createDialog(new TableDialog(), yesKey, props);
  }

  
  public CustomBean createHelpDialog(Hashtable props) {
    return createDialog(new TablePropertiesBean(), titleKey, props);
  }
  public CustomBean createPromptDialog(Hashtable props) {
    return createDialog(new TableCellProperties(), promptKey, props);
  }
  public CustomBean createLabelDialog(Hashtable props) {
    return createDialog(new TableCellProperties(), labelKey, props);
  }
  public CustomBean createCellAttributeDialog(Hashtable props) {
    return createDialog(new CellAttributeEditor(), iconKey, props);
  }
  public CustomBean createInsertRowColDialog(Hashtable props) {
    return createDialog(new InsertRowColDialog(), nameKey, props);
  }
  public CustomBean createHyperlinkDialog(Hashtable props) {
    return createDialog(new HyperlinkBean(), messageKey, props);
  }
  public CustomBean createHyperlinkAltDialog(Hashtable props) {
    return createDialog(new HyperlinkBean(), hyperlinkKey, props);
  }
  public CustomBean createBookmarkDialog(Hashtable props) {
    return createDialog(new BookmarkEditor(), errorKey, props);
  }
  public CustomBean createBookmarkAltDialog(Hashtable props) {
    return createDialog(new BookmarkEditor(), bookmarkEditorKey, props);
  }
  /**
   * No per-call properties, so the table holds only the context entries plus frame and dtdobject.
   */
  public CustomBean createDuplicateBookmarkDialog() {
    return createDialog(new DuplicateBookmarkDialog(), rangeKey, null);
  }
  public CustomBean createImageDialog(Hashtable props) {
    return createDialog(new ImageDialogAction(), imageDialogKey, props);
  }
  public CustomBean createImageAltDialog(Hashtable props) {
    return createDialog(new ImageDialogAction(), imageDialogAltKey, props);
  }
  public CustomBean createCommentDialog(Hashtable props) {
    return createDialog(new CommentEditor(), commentEditorKey, props);
  }
  public CustomBean createAttributeDialog(Hashtable props) {
    return createDialog(new TagAttributesEditor(), attributeEditorKey, props);
  }
  /**
   * No default instance: returns null unless name is a loadable CustomBean class name, and a null
   * or empty name also yields null.
   */
  public CustomBean createNamedDialog(String name) {
    return createDialog(null, name, null);
  }
  public CustomBean createColorChooserDialog(Hashtable props) {
    return createDialog(new ColorChooserBean(), colorChooserKey, props);
  }
  /**
   * A null key means the SplitBean instance passed here is the one returned, configured with the
   * merged table.
   */
  public CustomBean createDefaultDialog() {
    return createDialog(new SplitBean(), null, null);
  }
  public CustomBean createHrDialog(Hashtable props) {
    return createDialog(new HrDialogEditor(), hrDialogKey, props);
  }
  public CustomBean createCustomTagDialog(Hashtable props) {
    return createDialog(new CustomTagBean(), customTagKey, props);
  }
  public CustomBean createEntryDialog(Hashtable props) {
    return createDialog(new InsertLinkDialogAction(), linkDialogKey, props);
  }
  public CustomBean createInsertLinkDialog(Hashtable props) {
    return createDialog(new InsertLinkDialogAction(), linkDialogAltKey, props);
  }
  public CustomBean createInsertSpanDialog(Hashtable props) {
    return createDialog(new InsertSpanAction(), sizeKey, props);
  }

  /**
   * Builds a find/replace dialog for whichever view is current; the caller must show it.
   */
  public JDialog createFindReplaceDialog(String initialText, EditorSettings app) {
    // Page index 1 is treated as the source view: its searcher is seeded with the text model's
    // current selection, and initialText is not used.
    if (app.getTabs().getCurrentPageIndex() == 1) {
      SourceTextSearcher textTarget = (SourceTextSearcher) app.getCore().getEditorMode(true, false);
      return new SourceFindReplaceDialog(app, textTarget, app.getTextModel().editor.getSelectedText());
    }
    TextSearcher documentTarget = (TextSearcher) app.getCore().getEditorMode(true, true);
    // The parent is the application's dialog when it has one, otherwise its frame.
    return app.getDialog() == null ? new FindReplaceDialog(app.getFrame(), app, documentTarget, initialText)
        : new FindReplaceDialog(app.getDialog(), app, documentTarget, initialText);
  }

  /**
   * The version shown comes from the application's context, not from the label or value arguments.
   */
  public AboutDialog createContentPanel(EditorSettings app, String label, String value) {
    return new AboutDialog(app, label, app.getContext().getVersion(), value);
  }

  public CustomBean createInsertTextDialog(Hashtable props) {
    return createDialog(new InsertTextAction(), insertTextKey, props);
  }
  public CustomBean createNewDocumentDialog() {
    return createDialog(new NewDocumentAction(), warningKey, null);
  }
  public CustomBean createFindBookmarkDialog(Hashtable props) {
    return createDialog(new FindBookmarkAction(), null, props);
  }
  public CustomBean createAcronymDialog(Hashtable props) {
    return createDialog(new AcronymEditor(), null, props);
  }
  public CustomBean createSettingsPanel(Hashtable props) {
    return createDialog(new LangAttributeDialog(), null, props);
  }
  public CustomBean createBlockquoteDialog(Hashtable props) {
    return createDialog(new BlockquoteDialog(), null, props);
  }
  public CustomBean createTreeNodeSelector() {
    return createDialog(new TreeNodeSelector(), null, null);
  }
  public CustomBean createCaseChangeDialog() {
    return createDialog(new CaseChangeBean(), null, null);
  }
  public CustomBean createInsertDateTimeDialog() {
    return createDialog(new InsertDateTimeAction(), null, null);
  }
  public CustomBean createListPropertyDialog(Hashtable props) {
    return createDialog(new ListPropertyEditor(), null, props);
  }
  public CustomBean createPasteSpecialDialog(Hashtable props) {
    return createDialog(new PasteSpecialBean(), null, props);
  }
  
  /**
   * These fields hold the values from the most recent call. The runnable uses the values passed
   * to the call that scheduled it.
   */
  EditorSettings app;
  String title;
  /**
   * Returns at once; the message dialog is built and shown later on the event thread, with the
   * view marked active before it and inactive after show returns.
   */
  public void showMessageDialog(final EditorSettings app, final String title){
    this.app = app;
    this.title = title;
    Runnable dialog = new Runnable(){
      public void run(){
        app.setViewActive(true);
        MessageDialog msg_dlg = new MessageDialog(app,
            app.getLanguage().getString("CLNUDE"), title, 0);
          msg_dlg.show();
        app.setViewActive(false);
      }
    };
    SwingUtilities.invokeLater(dialog);
  }

  /**
   * Runs the cleanup dialog and applies the cleaned content if the user accepts.
   */
  public void showDialogWithFilter(final EditorSettings app, final String title, final String orig, final String filterd, final boolean isSave) {
    // The original text goes in as content and the filtered text as cleanedContent; the boolean
    // result of runFilterDialog is dropped.
    Runnable dialogRun = new Runnable(){
      public void run(){
        app.setViewActive(true);
        runFilterDialog(app, orig, filterd, title, 100, isSave);
        app.setViewActive(false);
      }
    };
    SwingUtilities.invokeLater(dialogRun);
  }
  
  /**
   * Runs the cleanup dialog and applies the content to the given range if the user accepts.
   */
  public void showDialogWithRange(final EditorSettings app, final String title, final String content, final int st, final int end) {
    // Same event-thread pattern as showDialogWithFilter, with a size of 100 and the range bounds
    // passed through unchanged.
    Runnable dialogRun = new Runnable(){
      public void run(){
        app.setViewActive(true);
        runRangeDialog(app, content, title, st, end, 100);
        app.setViewActive(false);
      }
    };
    SwingUtilities.invokeLater(dialogRun);
  }
  
  /**
   * Shows the cleanup dialog and acts on its choice: 0 replaces end - st characters starting at st
   * with content, so st 10 and end 25 replace 15 characters; 2 or 3 send content to the tab at
   * index 1, deactivate the handler and return false; any other choice changes nothing and returns
   * true.
   */
  boolean runRangeDialog(EditorSettings app, String content, String title, int st, int end, int size) {
    CleanupDialog cdialog =  new CleanupDialog(app, app.getLanguage().getString("CLNUDE"), title, size);
    cdialog.setVisible(true);
    int optionValue = cdialog.getChoice();
    if ( optionValue == 0){
      try {
        // If the insert throws, the content is still pushed to the tab at index 1 and the method
        // returns false.
        app.getCore().insertHtmlAt( st, end - st, content, false);
      } catch (Exception e){ 
        e.printStackTrace();
        reportError(app, null, content);
        app.getHandler().setActive(false);
        return false;
      }
    } else if ((optionValue == 3)||(optionValue == 2)){
      reportError(app, null, content);
      app.getHandler().setActive(false);
      return false;
    } 
    return true;
  }
  
  /**
   * Same choice handling as runRangeDialog, but choice 0 asks the core to replace content with
   * cleanedContent, passing isSave through; rejected or failed cleanups push cleanedContent, not
   * the original, to the tab at index 1.
   */
  boolean runFilterDialog(EditorSettings app, String content, String cleanedContent, String title, int size, boolean isSave) {
    CleanupDialog cdialog =  new CleanupDialog(app, app.getLanguage().getString("CLNUDE"), title, size);
    cdialog.setVisible(true);
    int optionValue = cdialog.getChoice();
    if ( optionValue == 0){
      try {
        app.getCore().replaceHtml( content, cleanedContent, false, isSave);
      } catch (Exception e){ 
        e.printStackTrace();
        reportError(app, null, cleanedContent);
        app.getHandler().setActive(false);
        return false;
      }
    } else if ((optionValue == 3)||(optionValue == 2)){
      reportError(app, null, cleanedContent);
      app.getHandler().setActive(false);
      return false;
    } 
    return true;
  }

  /**
   * Switches to tab index 1 and hands its scroll pane the text, passing error through (both
   * callers here pass null). Any exception, including a cast failure when that tab's component is
   * not an HtmlEditorScrollPane, is ignored.
   */
  private void reportError(EditorSettings app, String error, String fileText){
    try {
      app.getTabs().selectPage(1);
      ((HtmlEditorScrollPane)app.getTabs().getCurrentComponent()).setBodyContent(error, fileText);
    } catch (Exception ex){ }
  }

  
  /**
   * A new unparented Frame is made only so the dialogs have something to center on when the
   * application has no frame.
   */
  public void showSaveDialog(EditorSettings app) {
    Frame f = app.getFrame();
    if (f == null) {
      f = new Frame();
    }
    // A check state of 1 skips the spell check and goes straight to the completion message.
    if (app.getCore().getCheckState() == 1) {
      MessageDialog msg_dlg = new MessageDialog(app,
                                                app.getLanguage().getString(
          "SDT"),
                                                app.getLanguage().getString(
          "COMPLETE"));
      // Kept hidden while centered so it appears at its final position when shown.
      msg_dlg.setVisible(false);
      CustomDialogUtil.centerOnComponent(f, msg_dlg);
      msg_dlg.setVisible(true);
    }
    else {
      try {
        // Spell checker for the default locale plus a fresh document reader, both handed to the
        // spell-check dialog.
        EditorFacade app_model = app.getCore().getSpellChecker(app.getDefaultLocaleName());
        WordTokenizer ss = app.getCore().newDocumentReader(false);
        SpellCheckDialog sct_dlg = new SpellCheckDialog(app, app_model, ss, null);
        sct_dlg.setVisible(false);
        CustomDialogUtil.centerOnComponent(f, sct_dlg);
        sct_dlg.setVisible(true);
        // When the spell check is not accepted, the check state drops by one, for example 3
        // becomes 2, before the completion message is shown; when it is accepted nothing more is
        // shown.
        if (!sct_dlg.isAccepted()) {
          app.getCore().setCheckState(app.getCore().getCheckState() - 1, true);
          MessageDialog msg_dlg = new MessageDialog(app,
              app.getLanguage().getString(
              "SDT"),
              app.getLanguage().getString(
              "COMPLETE"));
          msg_dlg.setVisible(false);
          CustomDialogUtil.centerOnComponent(f, msg_dlg);
          msg_dlg.setVisible(true);
        }
      }
      catch (Exception e) {
        // Any failure in the spell-check path is printed and the method returns without showing a
        // message.
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns a new SpecialCharacterDialog each call; no context table is applied to it.
   */
  public SpecialCharacterDialog createUndoDialog(EditorSettings app) {
    return new SpecialCharacterDialog(app);
  }
  
  public CustomBean createStyleEditorDialog(Hashtable props) {
    return createDialog(new StyleEditor(), styleEditorKey, props);
  }
  public CustomBean createDocStatDialog(Hashtable props) {
    return createDialog(new DocStatAction(), docStatKey, props);
  }
  public CustomBean createPagePropertiesDialog(Hashtable props) {
    return createDialog(new PagePropertiesBean(), pagePropertiesKey, props);
  }
  public CustomBean createCompareDocumentsDialog(Hashtable props) {
    return createDialog(new CompareDocumentsAction(), compareDocumentsKey, props);
  }
  /**
   * A null key means the CiteAttributeDialog instance passed here is the one returned.
   */
  public CustomBean createOptionsPanel(Hashtable props) {
    return createDialog(new CiteAttributeDialog(), null, props);
  }
  public CustomBean createTableAutoFormatDialog(Hashtable props) {
    return createDialog(new TableAutoFormatAction(), null, props);
  }

  /**
   * Each key holds a class name; when set to a non-empty value, createDialog instantiates that
   * class by name and discards the default instance its create method passed in.
   */
  private String titleKey    = null;
  private String labelKey    = null;
  private String promptKey   = null;
  private String iconKey     = null;
  private String nameKey     = null;
  private String yesKey      = null;
  private String warningKey  = null;
  private String errorKey    = null;
  private String bookmarkEditorKey = null;
  private String rangeKey    = null;
  private String hrDialogKey = null;
  private String insertTextKey = null;
  private String styleEditorKey = null;
  private String sizeKey    = null;
  private String docStatKey = null;
  private String messageKey = null;
  private String hyperlinkKey = null;
  private String imageDialogKey = null;
  private String imageDialogAltKey = null;
  private String linkDialogAltKey = null;
  private String linkDialogKey = null;
  private String commentEditorKey = null;
  private String attributeEditorKey = null;
  private String colorChooserKey = null;
  private String customTagKey = null;
  private String pagePropertiesKey = null;
  private String compareDocumentsKey = null;

  public void setTitleKey(String val)    { titleKey = val; }
  public void setPromptKey(String val)   { promptKey = val; }
  public void setLabelKey(String val)    { labelKey = val; }
  public void setIconKey(String val)     { iconKey = val; }
  public void setNameKey(String val)     { nameKey = val; }
  public void setYesKey(String val)      { yesKey = val; }
  public void setWarningKey(String val)  { warningKey = val; }
  public void setErrorKey(String val)    { errorKey = val; }
  public void setBookmarkEditorKey(String val) { bookmarkEditorKey = val; }
  public void setInsertTextKey(String val) { insertTextKey = val; }
  public void setCustomTagKey(String val) { customTagKey = val; }
  public void setImageDialogKey(String val) { imageDialogKey = val; }
  public void setImageDialogAltKey(String val) { imageDialogAltKey = val; }
  public void setLinkDialogAltKey(String val) { linkDialogAltKey = val; }
  public void setLinkDialogKey(String val) { linkDialogKey = val; }
  public void setMessageKey(String val)  { messageKey = val; }
  public void setHyperlinkKey(String val) { hyperlinkKey = val; }
  public void setCommentEditorKey(String val) { commentEditorKey = val; }
  public void setAttributeEditorKey(String val) { attributeEditorKey = val; }
  public void setColorChooserKey(String val) { colorChooserKey = val; }
  public void setSizeKey(String val)     { sizeKey = val; }
  public void setDocStatKey(String val)  { docStatKey = val; }
  public void setPagePropertiesKey(String val) { pagePropertiesKey = val; }
  public void setCompareDocumentsKey(String val) { compareDocumentsKey = val; }

  /**
   * Builds the table a dialog is configured with: context entries first, then props, so a props
   * entry with the same key overrides the context one.
   */
  private CustomBean createDialog(CustomBean dialog, String dialogFactoryClass, Hashtable props) {
    Hashtable h = new Hashtable();
    if (context != null) {
      for (Enumeration e = context.keys(); e.hasMoreElements(); ) {
        Object key = e.nextElement();
        h.put(key, context.get(key));
      }
    }
    if (props != null) {
      for (Enumeration e = props.keys(); e.hasMoreElements(); ) {
        Object key = e.nextElement();
        h.put(key, props.get(key));
      }
    }
    // Both lookups require the merged table to map "application" to an EditorSettings, or the cast
    // or call throws before any dialog is created; Hashtable also rejects null values, so a null
    // frame or document object makes put throw.
    h.put("frame", ((EditorSettings)h.get("application")).getFrame());
    h.put("dtdobject", ((EditorSettings)h.get("application")).getCore().getDocumentObject());
    // A null or empty class name keeps the instance passed in.
    if(dialogFactoryClass != null && 0 != dialogFactoryClass.length() ){
      try {
        // Load the autocolor icon before instantiating the custom dialog class
        URL imgURL = getClass().getResource("/com/dallator/eop/bean/icons/autocolor.gif");
        // Runs before the reflective load, on every call that has a class name.
        com.dallator.eop.editor.util.ImageUtil.openStreamQuietly(imgURL, false);
        

        // The named class needs a public no-argument constructor and must be a CustomBean; any
        // failure, including a cast failure, is printed and makes the method return null.
        dialog = (CustomBean) Class.forName(dialogFactoryClass).newInstance();
      } catch (Exception ex) {
        dialog = null;
        ex.printStackTrace();
      }
    }
    if (dialog != null) {
      // Only a non-null dialog receives the merged table.
      dialog.setTable(h);
    }
    return dialog;
  }
}
