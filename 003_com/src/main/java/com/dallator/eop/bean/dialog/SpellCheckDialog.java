package com.dallator.eop.bean.dialog;

import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.TypographicalComparator;
import com.dallator.eop.bean.attribute.SeparatorPanel;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.EditorFacade;
import com.dallator.eop.editor.document.WordTokenizer;
import com.dallator.eop.editor.util.CharsetUtil;
import com.dallator.eop.editor.util.UrlResolver;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
* A dialog implementation that checks spelling in the editor.
*/
public class SpellCheckDialog extends JDialog implements KeyListener {
    // Some preferred spacings to use
    final int defaultGap = 10;
    final int altGap = 10;
    final int rowGap = 10;
    final int wideGap = 20;
    final int columnGap = 10;
    final int tightGap = 4;

    Vector languages;
    GridBagConstraints c;

    protected EditorSettings host = null;               // the editor bean that opened this dialog

    JButton addWordButton = null;
    JButton cancelButton = null;                        // to close the dialog
    JButton changeButton = null;                        // to change (if the spellcheck)
    JButton changeAllButton = null;                     // to change all occurences (if the spellcheck)
    JTextField replacementField = null;                 // the suggested (and alternate) spelling (for spell check)
    JButton ignoreButton = null;                        // just skip over this word (if the spellcheck)
    JButton ignoreAllButton = null;                     // skip over all occurrences of this word (if the spellcheck)
    JTextField wordField = null;                        // the word to look up (if the spellcheck)
    JLabel wordLabel = null;                            // describes why the word is shown
    JButton suggestButton = null;
    JList suggestionList = null;                        // the list of suggestions (if the spellcheck)
    DefaultListModel suggestionModel = new DefaultListModel();       // the model for the suggestion list
    JLabel changeToLabel = null;
    JLabel hintLabel = null;
    JLabel dictionaryLabel = null;
    JComboBox dictionaryCombo;
    JButton changeLanguageButton = null;

    public int pageSize = 0;          // the offset used when the suggestions of a word are loaded again

    protected boolean accepted = false;                 // true if the dialog was closed with cancel or a language change
    protected Object session = null;                    // the static information used for suggestions
    protected WordTokenizer document = null;
    protected EditorFacade checker = null;

    private boolean dbWordMode = false;     // true while the change button deletes the current word
    private int offset = 0;                // the index at which loadSuggestions should start 
    // looking in the suggestion tree
    private String lastWord = null;     // the last word that was looked up

    /**
     * Constructs a <code>SpellCheckDialog</code> object
     */
    public SpellCheckDialog(EditorSettings host, EditorFacade checker, WordTokenizer doc, Object session) {
        // The delegated constructor runs before the null check below. With a null doc, its
        // getWord call fails inside its own try and leaves the word field empty. The protected
        // constructor leaves document, session and pageSize unset, so this constructor supplies
        // them and starts checking at position 0.
        this(host, true, checker, doc);
        if (null == doc) {
            doc = host.getCore().newDocumentReader(false);
        }
        this.document = doc;
        this.document.moveTo(0);
        if (null == session) {
            session = new TypographicalComparator();
        }
        this.session = session;
        this.dbWordMode = false;
        this.pageSize = 10;
        this.offset = 0;
        this.lastWord = "";
    }

    /**
     * Constructs a <code>SpellCheckDialog</code> with an initially visible
     * word and mode text.
     */
    protected SpellCheckDialog(EditorSettings host, boolean modal, EditorFacade checker, WordTokenizer doc) {
        super(host.getFrame(), host.getLanguage().getString("SDT"), modal);
        this.host = host;
        this.checker = checker;
        addWordButton = new JButton();
        cancelButton = new JButton();
        changeButton = new JButton();
        changeAllButton = new JButton();
        replacementField = new JTextField();
        changeToLabel = new JLabel();
        ignoreButton = new JButton();
        ignoreAllButton = new JButton();
        try {
            wordField = new JTextField(doc.getWord());
        } catch (Exception e) {
            wordField = new JTextField();
        }
        wordLabel = new JLabel();
        suggestButton = new JButton();
        hintLabel = new JLabel();
        dictionaryLabel = new JLabel();
        dictionaryCombo = new JComboBox();
        changeLanguageButton = new JButton();
        JPanel panel = new JPanel();
        GridBagLayout layout = new GridBagLayout();

        c = new GridBagConstraints();
        panel.setLayout(layout);

        // Rows pair a width-2 field or label on the left with a REMAINDER button on the right. The
        // order of the add calls is the visual order.
        wordLabel.setText(host.getLanguage().getString("NID") + ":");
        setConstraints(GridBagConstraints.REMAINDER, 1, 10, rowGap, tightGap, 10);
        layout.setConstraints(wordLabel, c);
        panel.add(wordLabel);

        setConstraints(2, 1, 0, rowGap, tightGap, wideGap);
        layout.setConstraints(wordField, c);
        panel.add(wordField);

        suggestButton.setText(host.getLanguage().getString("SUGGEST"));
        setConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, tightGap, defaultGap);
        c.ipadx = 30;
        layout.setConstraints(suggestButton, c);
        panel.add(suggestButton);

        changeToLabel.setText(host.getLanguage().getString("CHGTO") + ":");
        setConstraints(2, 1, 0, rowGap, tightGap, wideGap);
        layout.setConstraints(changeToLabel, c);
        panel.add(changeToLabel);

        ignoreButton.setText(host.getLanguage().getString("IGN"));
        setConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, tightGap, defaultGap);
        layout.setConstraints(ignoreButton, c);
        panel.add(ignoreButton);

        setConstraints(2, 1, 0, rowGap, tightGap, wideGap);
        layout.setConstraints(replacementField, c);
        panel.add(replacementField);

        ignoreAllButton.setText(host.getLanguage().getString("IGNALL"));
        setConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, tightGap, defaultGap);
        layout.setConstraints(ignoreAllButton, c);
        panel.add(ignoreAllButton);

        hintLabel.setText(host.getLanguage().getString("SGTN") + ":");
        setConstraints(2, 1, 0, rowGap, tightGap, wideGap);
        layout.setConstraints(hintLabel, c);
        panel.add(hintLabel);

        addWordButton.setText(host.getLanguage().getString("ADD_WORD"));
        setConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, tightGap, defaultGap);
        layout.setConstraints(addWordButton, c);
        panel.add(addWordButton);
        addWordButton.setEnabled(host.isAllowAddWords());

        // ---- suggestionList ----
        suggestionList = new JList(suggestionModel);
        // A prototype value sets the cell size from this string instead of measuring every
        // suggestion.
        suggestionList.setPrototypeCellValue("12345");

        JScrollPane sp = new JScrollPane();
        setConstraints(2, 3, 0, rowGap, defaultGap, wideGap);
        c.ipady = 80;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(sp, c);
        panel.add(sp);

        changeButton.setText(host.getLanguage().getString("CHG"));
        setConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, tightGap, defaultGap);
        layout.setConstraints(changeButton, c);
        panel.add(changeButton);

        changeAllButton.setText(host.getLanguage().getString("CHGALL"));
        setConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, tightGap, defaultGap);
        layout.setConstraints(changeAllButton, c);
        panel.add(changeAllButton);

        cancelButton.setText(host.getLanguage().getString("BTN_CANCEL"));
        setConstraints(GridBagConstraints.REMAINDER, 5, 0, 0, tightGap, defaultGap);
        c.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(cancelButton, c);
        panel.add(cancelButton);

        SeparatorPanel p = new SeparatorPanel();
        p.setSize(4, 4);
        setConstraints(GridBagConstraints.REMAINDER, 1, 0, defaultGap, 4, rowGap);
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(p, c);
        panel.add(p);

        dictionaryLabel.setText(host.getLanguage().getString("DICT"));
        setConstraints(1, 1, 0, defaultGap, 4 + altGap, wideGap);
        layout.setConstraints(dictionaryLabel, c);
        panel.add(dictionaryLabel);

        setConstraints(1, 1, 0, 0, 4 + altGap, wideGap);
        layout.setConstraints(dictionaryCombo, c);
        panel.add(dictionaryCombo);

        changeLanguageButton.setText(host.getLanguage().getString("CHGLANG"));
        setConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, 4 + altGap, defaultGap);
        layout.setConstraints(changeLanguageButton, c);
        panel.add(changeLanguageButton);

        // Combo entries follow the order of languages, so a selected index maps straight back to
        // languages.elementAt(index). Display names come from the default locale's "displaynames"
        // map, falling back to the language string for the item.
        HashMap map = (HashMap)host.getMap(host.getDefaultLocaleName()).get("displaynames");
        languages = host.getSpellLanguagesOrder();
        if (null == languages || languages.isEmpty()) {
            // disable dictionary selection
            dictionaryLabel.setEnabled(false);
            changeLanguageButton.setEnabled(false);
            dictionaryCombo.setEnabled(false);
            dictionaryCombo.addItem("            ");
        } else {
            for (Enumeration i = languages.elements(); i.hasMoreElements() ; ) {
                String item = (String)i.nextElement();
                String name;
                if (null == map || null == (name = (String)map.get(item))) {
                    name = host.getLanguage().getString(item);
                }
                dictionaryCombo.addItem(name);
            }
            try {
                // If the current dictionary is not in the list, indexOf gives -1 and no entry is
                // selected. In that case onChangeLanguage's lookup fails and is swallowed.
                dictionaryCombo.setSelectedIndex(languages.indexOf(host.getDictionary()));
            } catch (Exception e) {
            }
        }
        addWindowListener(new WindowCloseHandler());

        ActionHandler aHandler = new ActionHandler();
        suggestionList.addKeyListener(this);
        replacementField.addKeyListener(this);
        wordField.addKeyListener(this);
        dictionaryCombo.addKeyListener(this);
        ignoreButton.addActionListener(aHandler);
        ignoreAllButton.addActionListener(aHandler);
        addWordButton.addActionListener(aHandler);
        changeButton.addActionListener(aHandler);
        changeAllButton.addActionListener(aHandler);
        suggestButton.addActionListener(aHandler);
        cancelButton.addActionListener(aHandler);
        changeLanguageButton.addActionListener(aHandler);

        SuggestionSelectionHandler sHandler = new SuggestionSelectionHandler();
        suggestionList.addListSelectionListener(sHandler);
        suggestionList.setModel(suggestionModel);

        getContentPane().add(panel);
        pack();
        sp.setViewportView(suggestionList);
        setResizable(false);

    }
    /**
     * gridx and gridy are never set, so components flow in the order they are added, and a
     * REMAINDER width ends the row. The constraints object is shared, so ipadx, ipady, anchor and
     * fill are reset on every call; otherwise tweaks such as ipadx = 30 or anchor NORTH would
     * carry over to the next component. The last four parameters become the Insets top, left,
     * bottom and right in that order.
     */
    private void setConstraints(int w, int h, int gx, int gy, int p, int gap) {
        c.ipadx = 0;
        c.ipady = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = w;
        c.gridheight = h;
        c.insets = new Insets(gx, gy, p, gap);
    }

    /**
     *  Closes this dialog
     *
     * @param e Window Event object (ignored)
     */
    void closeDialog(WindowEvent e) {
        dispose();
    }

    /**
     * Sets the cursor to Cursor.WAIT_CURSOR or back to the default cursor,
     * depending on the parameter.
     */
    protected void setBusy(boolean b) {
        if (b) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } else {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Called when the cancel button is clicked.
     *
     * @param e ActionEvent that originated from the button
     */
    void onCancel(ActionEvent e) {
        // Cancel is the one close path that sets accepted. Escape and the window close button do
        // not.
        accepted = true;
        dispose();
    }

    /**
     * Called when the change all button is clicked.
     * In spell checking mode, sets a property for the current and all
     * following occurences of the misspelled word, then goes to the
     * next misspelled word.
     * @param e ActionEvent that originated from the button
     */
    void onChangeAll(ActionEvent e) {
        // No change-all property is stored when the replacement equals the word. A failure to
        // store it is reported, but checking still moves on.
        if (!wordField.getText().equals(replacementField.getText())) {
            try {
                checker.setProperty(wordField.getText(), replacementField.getText());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null,
                        "Error saving word: " + ex, getTitle(), JOptionPane.PLAIN_MESSAGE);
            }
        }
        checkNextWord();
    }

    /**
     * Called when the change button is clicked.
     * In spell checking mode, replaces the current word with the contents of
     * the replacementField. In delete mode, removes the current word.
     * Then goes on to the next word.
     * @param e ActionEvent that originated from the button
     */
    void onChange(ActionEvent e) {
        // dbWordMode decides whether the current word is deleted or replaced.
        if (dbWordMode) {
            deleteWord();
        } else {
            // Replace the misspelled word
            replaceWord();
        }
        checkNextWord();
    }

    /**
     * Replaces the misspelled word with the current value in the replacementField
     * textfield.
     */
    protected void replaceWord() {
        document.replaceWord(replacementField.getText());
    }

    /**
     * Cuts the current word from the document. Does not do any position
     * handling, this must be taken care of in onChange() or elsewhere.
     */
    protected void deleteWord() {
        // The buffer receives the cut text, which is then dropped.
        StringBuffer buffer = new StringBuffer();
        document.deleteWord(buffer);
    }

    /**
     * Returns the top-most PersonalDictionary entry containing the
     * given word. If no entry could be found, the method returns null.
    @param word The word that must be contained in the entry
    @return The PersonalDictionary entry, or null if not found
     */
    protected FileTextLexicon findEntry(String word) {
        // The first matching entry in array order is returned. Values of other types are skipped.
        Object[] values = checker.getValues();
        if (null == values) {
            return null;
        }
        for (int i = 0; i < values.length; ++i) {
            if (values[i] instanceof FileTextLexicon) {
                FileTextLexicon dictionary = (FileTextLexicon)values[i];
                if (dictionary.getFileName().equals(word)) {
                    return dictionary;
                }
            }
        }
        return null;
    }

    /**
     * Returns the position of the first character in the word currently being edited
     *
     * @return The position of the first character
     */
    public int getWordStart() {
        return document.getNumReplacements();
    }

    /**
     * Returns the position of the first character behind the word currently being edited
     *
     * @return The position of the first character behind the word
     */
    public int getWordEnd() {
        return document.getNumWords();
    }

    /**
     * Loads the suggestions for the currently selected word into the list.
     *
     * @return the number of suggestions loaded
     */
    protected int loadSuggestions() {
        Vector results = new Vector();

        setBusy(true);
        // The lookup starts at the current offset. The model is then cleared and refilled, so the
        // count returned equals the number of entries added.
        checker.applyStyle(wordField.getText(), offset, session, results);

        // Fill the suggestion list with suggestions
        suggestionModel.removeAllElements();
        int count;
        for (count = 0; count < results.size(); ++count) {
            suggestionModel.addElement(results.elementAt(count));
        }
        setBusy(false);
        return count;
    }

    /**
     * Returns the session that was used for looking up suggestions for the
     * current word.
     */
    protected Object currentSession() {
        return checker.getSelection();
    }

    /**
     * Called when the ignore all button is clicked.
     * Removes the property that was possibly set with onChangeAll, rechecks
     * the document and goes on to the next word.
     * @param e ActionEvent that originated from the button
     */
    void onIgnoreAll(ActionEvent e) {
        // Unlike onIgnore, this does not call nextWord itself before checking again.
        checker.clearProperty(wordField.getText());
        host.getCore().reloadSpellCheckDictionary(host.isAutoSpell(), host.getDataPath(), false);
        checkNextWord();
    }

    /**
     * Called when the add word button is clicked.
     * @param e ActionEvent that originated from the button
     */
    void onAddWord(ActionEvent e) {
        // The server post only happens when an add-word URL is present. The local add, recheck
        // and advance below run either way, even if the post throws.
        String lang = host.getAddWordUrl();
        if (null != lang) {
            lang = host.getDictionary().trim();
            String encoding = null;
            try {
                // A non-blank getAppTitle() value is used as the charset name, both for form
                // encoding and for the Content-Type charset.
                if (null != host.getAppTitle() && 0 < host.getAppTitle().trim().length()) {
                    encoding = host.getAppTitle().trim();
                }
                URL url = null;
                try {
                    url = new URL(host.getContext().getBaseUrl());
                } catch (Exception fux) {
                }
                // The add-word URL is resolved against the base URL. If the base URL could not be
                // built, url is null and the add-word URL must itself be absolute, or the
                // failure is caught below.
                URL spellCheckUrl = new URL(url, host.getAddWordUrl());
                URLConnection urlConnection = UrlResolver.asUrl(spellCheckUrl).openConnection();
                ByteArrayOutputStream byteout = new ByteArrayOutputStream(512);
                String multiStream;
                if (null != encoding) {
                    multiStream = "LANG=" + java.net.URLEncoder.encode(lang, encoding) +
                            "&WORD=" + java.net.URLEncoder.encode(wordField.getText(), encoding);
                } else {
                    // The one-argument encode uses the platform default charset.
                    multiStream = "LANG=" + java.net.URLEncoder.encode(lang) +
                            "&WORD=" + java.net.URLEncoder.encode(wordField.getText());
                }
                OutputStreamWriter out = null;
                out = new OutputStreamWriter(byteout);
                out.write(multiStream);
                out.flush();
                // The body is buffered first so that Content-Length is its exact byte count.
                // URL-encoded text is ASCII, so bytes and characters match.
                String lenstr = String.valueOf(byteout.size());
                // The core's cookie, when there is one, is forwarded with the request.
                if (null != host.getCore().getCookie()) {
                    urlConnection.setRequestProperty("Cookie", host.getCore().getCookie());
                }
                String contentType = "application/x-www-form-urlencoded";
                if (null != encoding) {
                    contentType += ";charset=" + CharsetUtil.toMimeCharset(encoding);
                }
                urlConnection.setRequestProperty("Content-Type", contentType);
                urlConnection.setRequestProperty("Content-Length", lenstr);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);
                byteout.writeTo(urlConnection.getOutputStream());
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                try {
                    String line = "";
                    String result = "";
                    do {
                        result += line;
                        line = in.readLine();
                        if (null != line && !line.equals("")) {
                            line += "\r\n";
                        }
                    } while (line != null);
                } finally {
                    in.close();
                }
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
        // Failures of the local add are ignored, so the recheck and advance below always run.
        try {
            checker.executeAction(wordField.getText());
        } catch (Exception actionEx) {
            //we don't really mind here
        }
        host.getCore().reloadSpellCheckDictionary(host.isAutoSpell(), host.getDataPath(), false);
        document.nextWord();
        checkNextWord();
    }

    /**
     * Called when the change language button is clicked.
     * Sets the selected dictionary, then closes the dialog with a OK result.
     * @param e ActionEvent that originated from the button
     */
    void onChangeLanguage(ActionEvent e) {
        try {
            // Any failure here, including no selection or a null languages vector, is swallowed.
            // The dialog still closes with accepted set to true. The dictionary is only reloaded
            // when the selection differs from the current one.
            String lang = (String)languages.elementAt(dictionaryCombo.getSelectedIndex());
            if (!lang.equals(host.getDictionary())) {
                host.setDictionary(lang);
                host.getCore().reloadSpellCheck(host.isAutoSpell(), host.getDataPath());
            }
        } catch (Exception ex) {
        }
        accepted = true;
        dispose();
    }

    /**
     * Called when the ignore button is clicked.
     * Marks the current word as ignored and goes on
     * to the next misspelled word.
     * @param e ActionEvent that originated from the button
     */
    void onIgnore(ActionEvent e) {
        // The ignored range covers the peeked word from its start. For example, "teh" at 120 gives
        // 120..123. The document is rechecked before moving past the word.
        int start = document.skipToWordStart();
        int end = start + document.getWord().length();
        host.getCore().clearRangeFlags(start, end);
        host.getCore().reloadSpellCheckDictionary(host.isAutoSpell(), host.getDataPath(), false);
        document.nextWord();
        checkNextWord();
    }

    /**
     * Advances to the next word that needs attention. Automatic changes are
     * applied on the way; the word found is shown with a description and,
     * where available, suggestions.
     *
     * @return false if checking stopped and the dialog was closed, true otherwise
     */
    protected boolean checkNextWord() {
        // Every return below sets checking back to false. The reset also clears lastWord, so
        // updateButtons starts the suggestion offset over for the new word.
        host.getHandler().setReadOnly(true);
        suggestionModel.removeAllElements();
        wordField.setText("");
        replacementField.setText("");
        changeButton.setText(host.getLanguage().getString("CHG"));
        this.dbWordMode = false;
        lastWord = "";
        updateButtons();
        StringBuffer result = new StringBuffer();
        int errorCount = 0;
        int lastStart = -1;
        int lastLength = 0;
        int flags;
        // Ask formatInto again for as long as it reports bit 1. Each such answer is applied right
        // away and the loop continues, so one call can make several automatic changes before
        // anything is shown.
        do {
            setBusy(true);
            // The checker's monitor is held only for formatInto, so the cursor and Swing updates
            // happen outside the lock.
            synchronized (checker) {
                flags = checker.formatInto(document, result);
            }
            setBusy(false);
            if ((1 & flags) != 0) {
                // A change was requested
                int start = document.getCursor();
                // The new position counts as a repeat if it lies inside the range the last
                // automatic change produced, from lastStart up to but not including lastStart +
                // lastLength. For example, a 6-character result written at 40 covers 40..45, so a
                // request at 43 is a repeat. lastStart starts at -1 with length 0, so the first
                // request never counts.
                if (start >= lastStart && start < lastStart + lastLength) {
                    ++errorCount;
                } else {
                    errorCount = 0;
                }
                // After five repeats in a row the word is stepped over without being changed. This
                // keeps automatic changes from going on forever at the same spot.
                if (errorCount >= 5 ) {
                    // Do not correct this word, too many errors
                    document.nextWord();
                } else {
                    wordField.setText(document.getWord());
                    replacementField.setText(result.toString());
                    // If the result equals the current word, replacing would change nothing, so
                    // the loop just moves past the word.
                    if (wordField.getText().equals(replacementField.getText())) {
                        // No change necessary
                        document.nextWord();
                    } else {
                        replaceWord();
                        lastStart = start;
                        lastLength = result.length();
                    }
                }
            }
        } while ((1 & flags) != 0);
        // Bit 8 ends checking. The dialog is disposed and false is returned, which also stops
        // setVisible(true) from showing it.
        if ((8 & flags) != 0) {
            dispose();
            host.getHandler().setReadOnly(false);
            return false;
        }
        // Skipped positions are passed over by calling this method again, once for each skipped
        // word in a row. Any exception while stepping ends checking with false, and an inner false
        // is passed back up.
        if (host.getCore().isFlagged(document.skipToWordStart())) {
            // Don't stop here
            try {
                document.nextWord();
                document.getWord();
                if (!checkNextWord()) {
                    host.getHandler().setReadOnly(false);
                    return false;
                }
            } catch (Exception e) {
                host.getHandler().setReadOnly(false);
                return false;
            }
        } else {
            document.highlightWord();
            // Only the first matching bit, in this order, decides the label and fields. If none
            // match, the word and replacement fields stay empty from the reset at the top. Only
            // the 0x10 and 2 cases load suggestions, and only 0x10 puts the first suggestion into
            // the replacement field.
            if ((0x10 & flags) != 0) {
                wordLabel.setText(host.getLanguage().getString("NID") + ":");
                wordField.setText(document.getWord());
                replacementField.setText(result.toString());
                // Suggestion paging for a newly shown word starts at pageSize, which is 10 after
                // the public constructor.
                offset = pageSize;
                if (loadSuggestions() > 0) {
                    replacementField.setText((String)suggestionModel.getElementAt(0));
                }
                updateButtons();
            } else if ((2 & flags) != 0) {
                wordLabel.setText(host.getLanguage().getString("CSDRCHG") + ":");
                wordField.setText(document.getWord());
                replacementField.setText(result.toString());
                offset = pageSize;
                loadSuggestions();
                updateButtons();
            } else if ((0x80 & flags) != 0) {
                wordLabel.setText(host.getLanguage().getString("CAP") + ":");
                wordField.setText(document.getWord());
                replacementField.setText(result.toString());
                updateButtons();
            } else if ((4 & flags) != 0) {
                wordLabel.setText(host.getLanguage().getString("DBWRD") + ":");
                wordField.setText(document.getWord());
                replacementField.setText("");
                // In this mode the Change button deletes the word, and updateButtons relabels it
                // "DEL".
                this.dbWordMode = true;
                updateButtons();
            } else if ((0x20 & flags) != 0) {
                wordLabel.setText(host.getLanguage().getString("MXCSE") + ":");
                wordField.setText(document.getWord());
                replacementField.setText(result.toString());
                updateButtons();
            } else if ((0x40 & flags) != 0) {
                wordLabel.setText(host.getLanguage().getString("CTNDGT") + ":");
                wordField.setText(document.getWord());
                replacementField.setText(result.toString());
                updateButtons();
            }
        }
        host.getHandler().setReadOnly(false);
        return true;
    }

    /**
     * Shows the dialog only if there is a word to check; hides it otherwise.
     *
     * @param b true if the dialog should be visible, false otherwise
     */
    @Override
    public void setVisible(boolean b) {
        // checkNextWord runs before the dialog is shown. When it returns false the dialog is
        // already disposed and is not made visible.
        if (b) {
            if (checkNextWord()) {
                super.setVisible(b);
            }
        } else {
            super.setVisible(b);
        }
    }

    /**
     * This method is called when the suggest button is pressed.
     * It fetches the next batch of suggestions for the currently selected word.
     *
     * @param e Event object
     */
    void onSuggest(ActionEvent e) {
        // lastWord is set first so that updateButtons sees the same word and keeps the offset
        // advanced below rather than resetting it to pageSize.
        lastWord = wordField.getText();
        if (loadSuggestions() > 0) {
            replacementField.setText((String)suggestionModel.getElementAt(0));
        }
        // The offset always steps by 10, whatever pageSize is. Starting from 10, the Suggest
        // button allows loads at offsets 10 through 90, and after that updateButtons disables it
        // at 100.
        offset += 10;
        updateButtons();
    }

    /**
     * Replaces the current word with the contents of the replacement field,
     * then goes on to the next word.
     * @param e Event object
     */
    void onReplace(ActionEvent e) {
        replaceWord();
        checkNextWord();
    }

    /**
     * This method is called when the selection on the suggestion list changes.
     * It updates the contents of the replacement text field.
     * @param e Event object
     */
    void onSelectionChanged(ListSelectionEvent e) {
        // The index is -1 when the selection is cleared, for example when loadSuggestions empties
        // the model.
        int index = suggestionList.getSelectedIndex();
        if (index >= 0) {
            replacementField.setText((String)suggestionModel.getElementAt(index));
        }
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void onOpen() {
    }

    /**
     * A handler that closes the transient dialog when the escape key
     * is pressed.
     */
    public void keyPressed(KeyEvent e) {
        // Escape is handled on the list, both text fields and the combo. It disposes without
        // setting accepted, so isAccepted() stays false.
        switch (e.getKeyCode()) {
            default:

                break;
            case KeyEvent.VK_ESCAPE:

                dispose();
                break;
        }
    }
    public void keyReleased(KeyEvent e) {
    }
    public void keyTyped(KeyEvent e) {
    }

    /**
     * A change of word resets the offset to pageSize. Change All and Ignore All need a non-null
     * currentSession() and are off in delete mode. Suggest needs a non-empty word and an offset
     * below 100. The add-word button is left as the constructor set it.
     */
    protected void updateButtons() {
        // Count again if the word changed
        if (!wordField.getText().equals(lastWord)) {
            offset = pageSize;
        }
        replacementField.setEnabled(!dbWordMode);
        ignoreButton.setEnabled(true);
        ignoreAllButton.setEnabled(!dbWordMode && null != currentSession());
        if (dbWordMode) {
            changeButton.setText(host.getLanguage().getString("DEL"));
        } else {
            changeButton.setText(host.getLanguage().getString("CHG"));
        }
        changeButton.setEnabled(true);
        changeAllButton.setEnabled(!dbWordMode && null != currentSession());
        // addWordButton is not touched here, we don't enable/disable it
        suggestButton.setEnabled(!dbWordMode && (offset < 100) && (wordField.getText().length() > 0));
        cancelButton.setEnabled(true);
    }

    /**
     * Returns true if the dialog was closed with a Cancel or a language change.
     *
     * @return True if the dialog was closed with a Cancel or a language change, false otherwise
     */
    public boolean isAccepted() {
        return accepted;
    }

    /**
     * This handler delegates all action events to the dialog it belongs to.
     */
    class ActionHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == ignoreButton) {
                onIgnore(e);
            } else if (source == ignoreAllButton) {
                onIgnoreAll(e);
            } else if (source == addWordButton) {
                onAddWord(e);
            } else if (source == changeButton) {
                onChange(e);
            } else if (source == changeAllButton) {
                onChangeAll(e);
            } else if (source == suggestButton) {
                onSuggest(e);
            } else if (source == changeLanguageButton) {
                onChangeLanguage(e);
            } else if (source == cancelButton) {
                onCancel(e);
            }
        }
    }

    /**
     * A handler that delegates all list selection events to the dialog.
     */
    class SuggestionSelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (e.getSource() == suggestionList) {
                onSelectionChanged(e);
            }
        }
    }
    /**
     * A handler that closes the transient dialog when the close button
     * is clicked.
     */
    class WindowCloseHandler extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            if (e.getSource() == SpellCheckDialog.this) {
                SpellCheckDialog.this.closeDialog(e);
            }
        }
    }
}
