/*
 * Builds editor dialog beans and runs the spell-check flow for an EditorState. Each create method
 * hands buildDialog a default dialog instance and one class-name field. buildDialog merges the
 * shared settings table with the per-call table, adds the application's frame under "frame", and
 * then either keeps the default or creates the named class by reflection. The name fields start
 * null, so the default dialogs are used until a setter stores a class name. runSpellCheck loads
 * spelling properties named by the application's current value, opens a spelling session and shows
 * the spell-check dialog, keeping the application disabled while that runs.
 */
package com.dallator.eop.bean.tabs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.for_.dialogs.AboutDialog;
import com.dallator.eop.bean.for_.dialogs.AttributeEditorDialog;
import com.dallator.eop.bean.for_.dialogs.BookmarkDialog;
import com.dallator.eop.bean.for_.dialogs.ClassSelectDialog;
import com.dallator.eop.bean.for_.dialogs.ColorChooser;
import com.dallator.eop.bean.for_.dialogs.ColorPickerDialog;
import com.dallator.eop.bean.for_.dialogs.CommentDialog;
import com.dallator.eop.bean.for_.dialogs.CustomTagInserter;
import com.dallator.eop.bean.for_.dialogs.FindReplaceDialog;
import com.dallator.eop.bean.for_.dialogs.HorizontalRuleDialog;
import com.dallator.eop.bean.for_.dialogs.HyperlinkDialog;
import com.dallator.eop.bean.for_.dialogs.ImageDialog;
import com.dallator.eop.bean.for_.dialogs.InsertRowColDialog;
import com.dallator.eop.bean.for_.dialogs.NewDocumentDialog;
import com.dallator.eop.bean.for_.dialogs.SpellCheckDialog;
import com.dallator.eop.bean.for_.dialogs.SplitDialog;
import com.dallator.eop.bean.for_.dialogs.StatisticsDialogWrapper;
import com.dallator.eop.bean.for_.dialogs.StyleDialog;
import com.dallator.eop.bean.for_.dialogs.SymbolDialog;
import com.dallator.eop.bean.for_.dialogs.TableAttributesDialog;
import com.dallator.eop.bean.for_.dialogs.TableCellDialogWrapper;
import com.dallator.eop.bean.for_.dialogs.TablePropertiesDialog;
import com.dallator.eop.bean.for_.dialogs.TextExportDialog;
import com.dallator.eop.bean.for_.dialogs.UrlDialog;
import com.dallator.eop.editor.document.DocumentWordParser;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.SearchReplacer;
import com.wintertree.ssce.LicenseKey;
import com.wintertree.ssce.PropSpellingSession;

import java.awt.Frame;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class SpellCheckController {

    /**
     * Each of these name fields holds a class name for the create methods that read it. A null or
     * empty value makes buildDialog return the default instance passed in by that create method.
     */
    private String spellDialogName = null;

    private String suggestDialogName = null;

    private String errorDialogName = null;

    private String optionsDialogName = null;

    private String lexiconDialogName = null;

    private String aboutDialogName = null;

    private String progressDialogName = null;

    private String helpDialogName = null;

    private String replaceDialogName = null;

    private String languageDialogName = null;

    private String exitDialogName = null;

    private String requestDialogName = null;

    private String sessionDialogName = null;

    private String fileDialogName = null;

    private String suggestionPanelName = null;

    private String warningDialogName = null;

    private String confirmDialogName = null;

    private String printDialogName = null;

    private String filePath = null;

    private String noticeDialogName = null;

    private String infoDialogName = null;

    private String messageDialogName = null;

    private String dictionaryDialogName = null;

    private String propertiesDialogName = null;

    /**
     * Base key/value table that is copied into every dialog's table, where entries from a per-call
     * table override keys of the same name. The reference is the caller's own table, so
     * setLangBase writes into it.
     */
    private Hashtable settings = null;

    public SpellCheckController(Hashtable settings) {
        this.settings = settings;
    }

    /**
     * Dialogs built after this call receive the LangBase under "langbase". Dialogs built earlier
     * keep the merged copy they were given and do not see it.
     */
    public void setLangBase(LangBase langBase) {
        settings.put("langbase", langBase);
    }

    public CustomBean createSuggestDialog(Hashtable table) {
        return buildDialog(new TablePropertiesDialog(), progressDialogName, table);
    }

    public CustomBean createReplaceDialog(Hashtable table) {
        return buildDialog(new TableAttributesDialog(), spellDialogName, table);
    }

    public CustomBean createOptionsDialog(Hashtable table) {
        return buildDialog(new ColorPickerDialog(), optionsDialogName, table);
    }

    public CustomBean createHelpDialog(Hashtable table) {
        return buildDialog(new ColorPickerDialog(), suggestDialogName, table);
    }

    public CustomBean createLexiconDialog(Hashtable table) {
        return buildDialog(new TableCellDialogWrapper(), lexiconDialogName, table);
    }

    public CustomBean createExitDialog(Hashtable table) {
        return buildDialog(new InsertRowColDialog(), aboutDialogName, table);
    }

    public CustomBean createAboutDialog(Hashtable table) {
        return buildDialog(new HyperlinkDialog(), warningDialogName, table);
    }

    public CustomBean createProgressDialog(Hashtable table) {
        return buildDialog(new HyperlinkDialog(), confirmDialogName, table);
    }

    public CustomBean createLanguageDialog(Hashtable table) {
        return buildDialog(new BookmarkDialog(), replaceDialogName, table);
    }

    public CustomBean createPrintDialog(Hashtable table) {
        return buildDialog(new BookmarkDialog(), languageDialogName, table);
    }

    public CustomBean createInfoDialog(Hashtable table) {
        return buildDialog(new ImageDialog(), printDialogName, table);
    }

    public CustomBean createNoticeDialog(Hashtable table) {
        return buildDialog(new ImageDialog(), errorDialogName, table);
    }

    public CustomBean createWarningDialog(Hashtable table) {
        return buildDialog(new CommentDialog(), infoDialogName, table);
    }

    public CustomBean createMessageDialog(Hashtable table) {
        return buildDialog(new AttributeEditorDialog(), messageDialogName, table);
    }

    /**
     * No default bean and no per-call table, so a null or empty name gives null. A class that
     * cannot be loaded, created or cast to CustomBean is logged and also gives null. The settings
     * table must still hold "application".
     */
    public CustomBean createDialogNamed(String className) {
        return buildDialog(null, className, null);
    }

    public CustomBean createDictionaryDialog(Hashtable table) {
        return buildDialog(new ColorChooser(), dictionaryDialogName, table);
    }

    /**
     * Takes no per-call table, so the dialog's table holds only the shared settings plus "frame".
     */
    public CustomBean createCharDialog() {
        return buildDialog(new SplitDialog(), dictionaryDialogName, null);
    }

    public CustomBean createErrorDialog(Hashtable table) {
        return buildDialog(new HorizontalRuleDialog(), exitDialogName, table);
    }

    public CustomBean createConfirmDialog(Hashtable table) {
        return buildDialog(new CustomTagInserter(), propertiesDialogName, table);
    }

    public CustomBean createSuggestionPanel(Hashtable table) {
        return buildDialog(new UrlDialog(), noticeDialogName, table);
    }

    public CustomBean createRequestDialog(Hashtable table) {
        return buildDialog(new UrlDialog(), filePath, table);
    }

    public CustomBean createFileDialog(Hashtable table) {
        return buildDialog(new ClassSelectDialog(), fileDialogName, table);

    }

    public CustomBean createStyleDialog(Hashtable table) {
        return buildDialog(new StyleDialog(), sessionDialogName, table);
    }

    public CustomBean createNoticePanel(Hashtable table) {
        return buildDialog(new StatisticsDialogWrapper(), suggestionPanelName, table);
    }

    public CustomBean createSessionDialog(Hashtable table) {
        return buildDialog(new TextExportDialog(), requestDialogName, table);
    }

    /**
     * Built directly instead of through buildDialog, so no settings table is involved. The dialog
     * gets the editor core's search replacer and the given text.
     */
    public FindReplaceDialog createSpellCheckRequest(String text, EditorState editorState) {
        SearchReplacer searchReplacer = editorState.getEditorCore().getSearchReplacer();
        FindReplaceDialog findReplaceDialog = new FindReplaceDialog(editorState, searchReplacer, text);
        return findReplaceDialog;
    }

    /**
     * The version string shown comes from the editor bean of the given state.
     */
    public AboutDialog createSpellCheckSession(EditorState application, String title, String text) {
        return new AboutDialog(application, title, application.getEditorBean().getVersion(), text);
    }

    public CustomBean createHelpPanel() {
        return buildDialog(new NewDocumentDialog(), helpDialogName, null);
    }

    public SymbolDialog createSuggestionPane(EditorState application) {
        return new SymbolDialog(application);
    }

    public final static int MODE_SUGGEST = 1;

    public final static int MODE_CHECK = 2;

    /**
     * These values are compared with the editor core's state. runSpellCheck treats STATE_IDLE by
     * showing the completion message and returning without opening a session.
     */
    public final static int STATE_IDLE = 1;

    public final static int STATE_ACTIVE = 2;

    public final static int STATE_DONE = 3;

    public void runSpellCheck(EditorState application) {
        PropSpellingSession ss = null;
        Frame frame = application.getFrame();
        // With no application frame, a new Frame that is never shown serves as the anchor for
        // centering both dialogs.
        if (frame == null) {
            frame = new Frame();
        }

        if (application.getEditorCore().getState() == STATE_IDLE) {
            MessageDialog mD = new MessageDialog(application, application.getLangBase().getString("SPELLCHECKDIALOGTITLE"), application.getLangBase().getString("COMPLETE"));
            mD.setVisible(false);
            CustomBean.centerOnComponent(frame, mD);
            mD.setVisible(true);
            return;
        }


        if (ss == null || application.isEnabled()) {
            try {
                URL codeBase = null;
                try {
                    // A malformed code base leaves codeBase null. new URL(null, spec) then needs
                    // an absolute spec; otherwise the catch below reads the value as a local file
                    // path.
                    codeBase = new URL(application.getEditorBean().getCodeBase());
                } catch (MalformedURLException mue) {
                    // Ignore, don't care if this doesn't work.
                }
                Properties properties = new Properties();
                try {
                    // First attempt: resolve getCurrentValue() against the code base and load it
                    // as a properties stream. Any failure here, including a missing or unreadable
                    // resource, falls through to the file attempt.
                    InputStream in = (new URL(codeBase, application.getCurrentValue())).openStream();
                    try {
                        properties.load(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    // Second attempt: the same value is opened as a local file. If this fails too,
                    // the exception reaches the outer catch, which logs it and returns with the
                    // enabled flag unchanged.
                    InputStream in = new FileInputStream(application.getCurrentValue());
                    try {
                        properties.load(in);
                    } finally {
                        in.close();
                    }
                }
                // Spell checker license key
                LicenseKey.setKey(0);
                // The application is disabled only once the session has been built. The finally
                // block of the next try re-enables it.
                ss = new PropSpellingSession(properties, codeBase);
                application.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }


        // Any exception while building or showing the dialog is logged. The finally block
        // re-enables the application on every path through this try.
        try {
            // Create and Show Spell check Dialog
            DocumentWordParser dwp = application.getEditorCore().createWordParser(ss.getOption(4096));

            // Create the Spell Check Dialog
            SpellCheckDialog scd = new SpellCheckDialog(application, ss, dwp, ss.comparator, ss.userLexicons);
            scd.suggestionBaseLevel = ss.minSuggestDepth;
            scd.setVisible(false);
            CustomBean.centerOnComponent(frame, scd);
            scd.setVisible(true);


            // show message and finish
            if (!scd.isConfirmed()) {
                // When the dialog was not confirmed, the editor core's state is lowered by one
                // before the completion message is shown. For example, a state of 3 becomes 2.
                application.getEditorCore().setState(application.getEditorCore().getState() - 1, true);
                MessageDialog mD = new MessageDialog(application, application.getLangBase().getString("SPELLCHECKDIALOGTITLE"), application.getLangBase().getString("COMPLETE"));
                mD.setVisible(false);
                CustomBean.centerOnComponent(frame, mD);
                mD.setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            application.setEnabled(true);
        }
    }

    /**
     * Written by startSpellCheck; a second call replaces both values.
     */
    EditorState application;

    String file;

    /**
     * Returns at once. A new thread sets the application read-only, shows a text-mode message
     * whose title is the "CLEAN_UP_DATA_ERROR" string and whose body is the file name, then clears
     * read-only after show() returns. The thread reads the final parameters, so a later call that
     * overwrites the fields does not alter a message already running.
     */
    public void startSpellCheck(final EditorState application, final String file) {
        this.application = application;
        this.file = file;
        new Thread() {
            public void run() {
                application.setReadOnly(true);
                MessageDialog messageDialog = new MessageDialog(application, application.getLangBase().getString("CLEAN_UP_DATA_ERROR"), file, MessageDialog.MODE_TEXT);
                messageDialog.show();
                application.setReadOnly(false);
            }
        }.start();
    }

    /**
     * Each setter stores a class name for the create methods that read the same field. Passing
     * null or an empty string restores those methods' default dialog.
     */
    public void setErrorDialogName(String name) {
        errorDialogName = name;
    }

    public void setOptionsDialogName(String name) {
        suggestDialogName = name;
    }

    public void setAboutDialogName(String name) {
        aboutDialogName = name;
    }

    public void setSpellDialogName(String name) {
        spellDialogName = name;
    }

    public void setRequestDialogName(String name) {
        requestDialogName = name;
    }

    public void setNoticeDialogName(String name) {
        printDialogName = name;
    }

    public void setLexiconDialogName(String name) {
        lexiconDialogName = name;
    }

    public void setConfirmDialogName(String name) {
        confirmDialogName = name;
    }

    public void setSuggestDialogName(String name) {
        optionsDialogName = name;
    }

    public void setDictionaryDialogName(String name) {
        messageDialogName = name;
    }

    public void setWarningDialogName(String name) {
        warningDialogName = name;
    }

    public void setProgressDialogName(String name) {
        progressDialogName = name;
    }

    public void setHelpDialogName(String name) {
        helpDialogName = name;
    }

    public void setExitDialogName(String name) {
        filePath = name;
    }

    public void setPrintDialogName(String name) {
        languageDialogName = name;
    }

    public void setFileNameDialogName(String name) {
        fileDialogName = name;
    }

    public void setDictionaryName(String name) {
        dictionaryDialogName = name;
    }

    public void setInfoDialogName(String name) {
        propertiesDialogName = name;
    }

    public void setLanguageDialogName(String name) {
        languageDialogName = name;
    }

    public void setReplaceDialogName(String name) {
        replaceDialogName = name;
    }

    public void setSuggestionPanelName(String name) {
        infoDialogName = name;
    }

    public void setFileDialogName(String name) {
        noticeDialogName = name;
    }

    /**
     * Copies settings first and table second into a fresh Hashtable, so per-call entries win and
     * neither input is modified. For example, settings {application, langbase: A} with table
     * {langbase: B} gives langbase B. The merged table must hold an EditorState under
     * "application" from either source. Its frame then replaces any "frame" entry that was passed
     * in.
     */
    private CustomBean buildDialog(CustomBean defDialog, String dialogName, Hashtable table) {
        Hashtable hash = new Hashtable();
        if (settings != null) {
            Enumeration keys = settings.keys();
            Object key = null;
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                hash.put(key, settings.get(key));
            }
        }

        if (table != null) {
            Enumeration keys = table.keys();
            Object key = null;
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                hash.put(key, table.get(key));
            }
        }
        EditorState eS = (EditorState) hash.get("application");
        hash.put("frame", eS.getFrame());
        CustomBean cD = null;

        // A null or empty name picks the default bean, which is itself null for createDialogNamed.
        // Otherwise the class is loaded and created through its no-argument constructor. Any
        // failure, including a class that is not a CustomBean, is logged and gives null.
        if (dialogName == null || 0 == dialogName.length()) {
            cD = defDialog;
        } else {
            try {
                cD = (CustomBean) Class.forName(dialogName).newInstance();
            } catch (Exception e) {
                cD = null;
                e.printStackTrace();
            }
        }
        // setTable runs only on a non-null bean, so a failed or absent dialog comes back as null
        // with no table.
        if (cD != null)
            cD.setTable(hash);
        return cD;
    }
}
