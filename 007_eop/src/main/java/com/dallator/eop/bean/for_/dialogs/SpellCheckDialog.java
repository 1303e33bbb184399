/*
 * Drives an interactive spell check of an editor's text. A PropSpellingSession checks words
 * supplied by a WordParser, and the dialog shows each reported problem with suggestions. The user
 * can ignore, change, delete, learn or add the word. Showing the dialog first calls
 * advanceToNextError, which runs the check loop, applies automatic corrections itself and disposes
 * the dialog at the end of the text. Each button handler acts on the current word through the
 * parser or a lexicon, then calls advanceToNextError again; updateButtons enables controls from
 * the shared state in deleteMode, suggestionLevel and lastWord.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.bean.for_.popup.DoubleLinePanel;
import com.dallator.eop.editor.util.EncodingUtil;
import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.MemTextLexicon;
import com.wintertree.ssce.PropSpellingSession;
import com.wintertree.ssce.SuggestionSet;
import com.wintertree.ssce.TypographicalComparator;
import com.wintertree.ssce.WordComparator;
import com.wintertree.ssce.WordParser;
import com.wintertree.util.MessageBox;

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
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SpellCheckDialog extends JDialog implements KeyListener {
	/**
	 * constraints for the GridBagLayout.
	 */
	final int MARGIN_TOP = 10;
	final int MARGIN_LEFT = 10;
	final int MARGIN_BOTTOM = 10;
	final int MARGIN_RIGHT = 20;
	final int GAP = 10;
	final int SMALL_GAP = 4;
	/**
	 * Reused for every widget; GridBagLayout.setConstraints copies it, so each widget keeps the
	 * values in force when it was registered.
	 */
	GridBagConstraints constraints;
	protected EditorState editor = null;
	JButton addWordButton = null;
	JButton cancelButton = null;
	JButton changeButton = null;
	JButton changeAllButton = null;
	JTextField replacementField = null;
	JButton ignoreButton = null;
	JButton ignoreAllButton = null;
	JTextField wordField = null;
	JLabel statusLabel = null;
	JButton suggestButton = null;
	JList suggestionList = null;
	DefaultListModel suggestionModel = new DefaultListModel();
	JLabel changeToLabel = null;
	JLabel suggestionsLabel = null;
	JLabel dictionaryLabel = null;
	JComboBox languageCombo;
	JButton changeLanguageButton = null;

    /**
     * Starting search level for suggestions; the public constructor sets it to 10 and the
     * protected one leaves it at 0. advanceToNextError and updateButtons reset suggestionLevel to
     * it.
     */
    public int suggestionBaseLevel = 0;
	/**
	 * Set by Cancel and Change Language before disposing and read through isConfirmed; Escape and
	 * the window close box dispose without setting it.
	 */
	protected boolean confirmed = false;
	protected WordComparator comparator = null;
	protected WordParser wordParser = null;
	protected PropSpellingSession session = null;
	/**
	 * True while a doubled word is shown: Change then deletes instead of replacing, and the
	 * replacement-related controls are disabled.
	 */
	private boolean deleteMode = false;
	/**
	 * Level passed to session.suggest; each Suggest click raises it by 10, and the Suggest button
	 * is disabled once it reaches 100.
	 */
	private int suggestionLevel = 0;
	/**
	 * Word for which Suggest was last pressed; while the word field still equals it, updateButtons
	 * keeps the raised suggestionLevel instead of resetting it.
	 */
	private String lastWord = null;

	public SpellCheckDialog(EditorState editor, PropSpellingSession session,
		WordParser parser, WordComparator comparator,
		FileTextLexicon[] lexicons) {
		// Builds the layout and listeners in modal form; the parser is passed so the word field
		// can start with the parser's current word.
		this(editor, true, parser);
		this.session = session;
		this.wordParser = parser;

		// A null comparator is replaced by a TypographicalComparator before it is stored for
		// session.suggest.
		if (comparator == null)
			comparator = new TypographicalComparator();
		this.comparator = comparator;

		this.deleteMode = false;
		// With base 10, each reported word starts suggestions at level 10; Suggest then moves
		// through 20, 30 and so on, up to the cap of 100 checked in updateButtons.
		suggestionBaseLevel = 10;
		suggestionLevel = 0;
		lastWord = "";
	}

	protected SpellCheckDialog(EditorState editor, boolean modal, WordParser parser) {
		super(editor.getFrame(),
			editor.getLangBase().getString("SPELLCHECKDIALOGTITLE"), modal);
		this.editor = editor;
		addWordButton = new JButton();
		cancelButton = new JButton();
		changeButton = new JButton();
		changeAllButton = new JButton();
		replacementField = new JTextField();
		changeToLabel = new JLabel();
		ignoreButton = new JButton();
		ignoreAllButton = new JButton();

		// If getWord throws, the field starts empty; advanceToNextError sets its text before the
		// dialog is shown anyway.
		try {
			wordField = new JTextField(parser.getWord());
		} catch (Exception e) {
			wordField = new JTextField();
		}
		statusLabel = new JLabel();
		suggestButton = new JButton();
		suggestionsLabel = new JLabel();
		dictionaryLabel = new JLabel();
		languageCombo = new JComboBox();
		changeLanguageButton = new JButton();
		JPanel panel = new JPanel();
		GridBagLayout manager = new GridBagLayout();
		constraints = new GridBagConstraints();
		panel.setLayout(manager);

		// add status label
		statusLabel.setText(editor.getLangBase().getString("NOT_IN_DICTIONARY") +
			":");
		// Rows are built left to right: items of width 2 form the text column, and each REMAINDER
		// item is a button that ends its row. The status label spans the whole first row.
		setGridOptions(GridBagConstraints.REMAINDER, 1, MARGIN_TOP, MARGIN_LEFT,
			4, MARGIN_LEFT);
		manager.setConstraints(statusLabel, constraints);
		panel.add(statusLabel);
		setGridOptions(2, 1, 0, 10, 4, MARGIN_RIGHT);
		manager.setConstraints(wordField, constraints);
		panel.add(wordField);

		suggestButton.setText(editor.getLangBase().getString("SUGGEST"));
		setGridOptions(GridBagConstraints.REMAINDER, 1, 0, 0, 4, MARGIN_LEFT);
		// ipadx is set after setGridOptions because that call resets padding, anchor and fill;
		// this widens the Suggest button by 30 pixels.
		constraints.ipadx = 30;
		manager.setConstraints(suggestButton, constraints);
		panel.add(suggestButton);
		changeToLabel.setText(editor.getLangBase().getString("CHANGE_TO") + ":");
		setGridOptions(2, 1, 0, 10, 4, MARGIN_RIGHT);
		manager.setConstraints(changeToLabel, constraints);
		panel.add(changeToLabel);
		ignoreButton.setText(editor.getLangBase().getString("IGNORE"));
		setGridOptions(GridBagConstraints.REMAINDER, 1, 0, 0, 4, MARGIN_LEFT);
		manager.setConstraints(ignoreButton, constraints);
		panel.add(ignoreButton);
		setGridOptions(2, 1, 0, 10, 4, MARGIN_RIGHT);
		manager.setConstraints(replacementField, constraints);
		panel.add(replacementField);
		ignoreAllButton.setText(editor.getLangBase().getString("IGNORE_ALL"));
		setGridOptions(GridBagConstraints.REMAINDER, 1, 0, 0, 4, MARGIN_LEFT);
		manager.setConstraints(ignoreAllButton, constraints);
		panel.add(ignoreAllButton);
		suggestionsLabel.setText(editor.getLangBase().getString("SUGGESTIONS") +
			":");
		setGridOptions(2, 1, 0, 10, 4, MARGIN_RIGHT);
		manager.setConstraints(suggestionsLabel, constraints);
		panel.add(suggestionsLabel);
		addWordButton.setText(editor.getLangBase().getString("ADD_WORD"));
		setGridOptions(GridBagConstraints.REMAINDER, 1, 0, 0, 4, MARGIN_LEFT);
		manager.setConstraints(addWordButton, constraints);
		panel.add(addWordButton);
		suggestionList = new JList(suggestionModel);
		// The prototype value sets the list's cell size from that text instead of measuring each
		// suggestion.
		suggestionList.setPrototypeCellValue("12345");
		JScrollPane scroller = new JScrollPane();
		// The scroller spans 2 columns and 3 rows, so Change, Change All and Cancel stack to its
		// right; ipady of 80 gives the list its height.
		setGridOptions(2, 3, 0, 10,
			MARGIN_BOTTOM, MARGIN_RIGHT);
		constraints.ipady = 80;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		manager.setConstraints(scroller, constraints);
		panel.add(scroller);
		changeButton.setText(editor.getLangBase().getString("CHANGE"));
		setGridOptions(GridBagConstraints.REMAINDER, 1, 0, 0, 4, MARGIN_LEFT);
		manager.setConstraints(changeButton, constraints);
		panel.add(changeButton);
		changeAllButton.setText(editor.getLangBase().getString("CHANGE_ALL"));
		setGridOptions(GridBagConstraints.REMAINDER, 1, 0, 0, 4, MARGIN_LEFT);
		manager.setConstraints(changeAllButton, constraints);
		panel.add(changeAllButton);

		cancelButton.setText(editor.getLangBase().getString("BTN_CANCEL"));
		// Cancel spans 5 rows and is anchored NORTH, so it stays at the top of the space left
		// beside the list.
		setGridOptions(GridBagConstraints.REMAINDER, 5, 0, 0, 4, MARGIN_LEFT);
		constraints.anchor = GridBagConstraints.NORTH;
		manager.setConstraints(cancelButton, constraints);
		panel.add(cancelButton);

		DoubleLinePanel linePanel = new DoubleLinePanel();
		linePanel.setSize(4, 4);
		setGridOptions(GridBagConstraints.REMAINDER, 1, 0, MARGIN_LEFT, 4,
			MARGIN_LEFT);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		manager.setConstraints(linePanel, constraints);
		panel.add(linePanel);

		dictionaryLabel.setText(editor.getLangBase().getString("DICT"));
		setGridOptions(1, 1, 0, MARGIN_LEFT, 14,
			MARGIN_RIGHT);
		manager.setConstraints(dictionaryLabel, constraints);
		panel.add(dictionaryLabel);
		setGridOptions(1, 1, 0, 0, 14, MARGIN_RIGHT);
		manager.setConstraints(languageCombo, constraints);
		panel.add(languageCombo);
		changeLanguageButton.setText(editor.getLangBase().getString(
			"CHANGE_LANGUAGE"));
		setGridOptions(GridBagConstraints.REMAINDER, 1, 0, 0, 14, MARGIN_LEFT);
		manager.setConstraints(changeLanguageButton, constraints);
		panel.add(changeLanguageButton);

		// Combo entries are the keys of the editor's key map. Hashtable enumeration order is
		// unspecified, so their order in the combo is too; the current key is preselected.
		Hashtable languages = editor.getKeyMap();
		Vector thesauri = new Vector();

		if (languages != null) {
			Enumeration keys = languages.keys();
			while (keys.hasMoreElements()) {
				thesauri.addElement(keys.nextElement());
			}
		}

		if (!thesauri.isEmpty()) {
			Enumeration languageKeys = thesauri.elements();
			String defLanguage = editor.getCurrentKey();
			while (languageKeys.hasMoreElements()) {
				String key = (String) languageKeys.nextElement();
				languageCombo.addItem(key);
			}
			languageCombo.setSelectedItem(defLanguage);
		} else {
			// With no languages, the dictionary row is disabled and a blank item is added so the
			// combo still holds an entry.
			dictionaryLabel.setEnabled(false);
			changeLanguageButton.setEnabled(false);
			languageCombo.setEnabled(false);
			languageCombo.addItem("            ");
		}

		this.addWindowListener(new WindowCloseHandler(this));

		// One handler serves every button and dispatches on the event source. The key listener on
		// the four focusable widgets lets Escape close the dialog from any of them.
		ActionListener buttonHandler = new ButtonActionHandler();
		suggestionList.addKeyListener(this);
		replacementField.addKeyListener(this);
		wordField.addKeyListener(this);
		languageCombo.addKeyListener(this);

		this.ignoreButton.addActionListener(buttonHandler);
		this.ignoreAllButton.addActionListener(buttonHandler);
		this.addWordButton.addActionListener(buttonHandler);
		this.changeButton.addActionListener(buttonHandler);
		this.changeAllButton.addActionListener(buttonHandler);
		this.suggestButton.addActionListener(buttonHandler);
		this.cancelButton.addActionListener(buttonHandler);
		this.changeLanguageButton.addActionListener(buttonHandler);

		ListSelectionListener selectionHandler = new SuggestionSelectionHandler();
		suggestionList.addListSelectionListener(selectionHandler);

		suggestionList.setModel(suggestionModel);
		this.getContentPane().add(panel);
		this.pack();
		scroller.setViewportView(suggestionList);
		setResizable(false);
	}

	/**
	 * Resets every field the constructor overrides (ipadx, ipady, anchor, fill) before setting
	 * span and insets, so one widget's overrides never carry over to the next.
	 */
	private void setGridOptions(int width, int height, int top, int left, int bottom,
		int right) {
		constraints.ipadx = 0;
		constraints.ipady = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = width;
		constraints.gridheight = height;
		constraints.insets = new Insets(top, left, bottom, right);
	}

	void closeWindow(WindowEvent event) {
		dispose();
	}

	/**
	 * Shows the wait cursor around session.check and session.suggest, which run synchronously on
	 * the calling thread.
	 */
	protected void setBusy(boolean busy) {
		if (busy) {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		else {
			this.setCursor(Cursor.getDefaultCursor());
		}
	}

	static class WindowCloseHandler extends WindowAdapter {
		private final SpellCheckDialog dialog;

		public void windowClosing(WindowEvent event) {
			// Reacts only to closing events from this dialog; closeWindow disposes without setting
			// confirmed.
			if (event.getSource() == dialog) {
				dialog.closeWindow(event);
			}
		}

		WindowCloseHandler(SpellCheckDialog dialog) {
			this.dialog = dialog;
		}
	}

	class ButtonActionHandler implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object source = event.getSource();

			// Change All is routed to learnCorrection, not to a separate replace-all routine.
			if (source == ignoreButton)
				onIgnore(event);
			else if (source == ignoreAllButton)
				onIgnoreAll(event);
			else if (source == addWordButton)
				onAddWord(event);
			else if (source == changeButton)
				onChange(event);
			else if (source == changeAllButton)
				learnCorrection(event);
			else if (source == suggestButton)
				onSuggest(event);
			else if (source == changeLanguageButton)
				onLanguageChange(event);
			else if (source == cancelButton)
				onCancel(event);
		}
	}

	void onCancel(ActionEvent event) {
		confirmed = true;
		dispose();
	}

	/**
	 * Records the word-to-replacement pair in the first MemTextLexicon, then moves on; identical
	 * texts are not recorded. When a later session.check reports bit 0x1 for a word, the loop in
	 * advanceToNextError applies the stored replacement.
	 */
	void learnCorrection(ActionEvent event) {
		// learn this correction in memtextlexicon
		if (!wordField.getText().equals(replacementField.getText())) {
			MemTextLexicon memDict = findMemLexicon();
			if (memDict != null) {
				try {
					memDict.addWord(wordField.getText(), 65,
									replacementField.getText());
				} catch (Exception e) {
					// A failed save is reported in a message box, and the check still advances.
					MessageBox.createMessageBox(
						this.getTitle(), "Error saving word: " + e);
				}
			}
		}
		advanceToNextError();
	}

	/**
	 * deleteMode is set only after a doubled-word report. In that case Change deletes the repeated
	 * word; otherwise it replaces the word with the replacement field text.
	 */
	void onChange(ActionEvent event) {
		if (deleteMode)
			deleteWord();
		else
			replaceWord();
		this.advanceToNextError();
	}

	protected void replaceWord() {
		wordParser.replaceWord(replacementField.getText());
	}

	protected void deleteWord() {
		StringBuffer wordBuf = new StringBuffer();
		wordParser.deleteWord(wordBuf);
	}

	/**
	 * Returns the first FileTextLexicon in the session whose file name exactly equals fileName;
	 * null when the session has no lexicons or none matches.
	 */
	protected FileTextLexicon findFileLexicon(String fileName) {
		Lexicon[] lexicons = session.getLexicons();
		if (lexicons == null)
			return null;
		
		for (int i = 0; i < lexicons.length; ++i) {
			if (lexicons[i] instanceof FileTextLexicon) {
				FileTextLexicon ftl = (FileTextLexicon)lexicons[i];
				if (ftl.getFileName().equals(fileName))
					return ftl;
			}
		}
		
		return null;
	}

	/**
	 * Gets the replacementCount attribute of the SpellCheckDialog
	 *
	 * @return The replacementCount value
	 */
	public int getReplacementCount() {
		return wordParser.getNumReplacements();
	}

	/**
	 * Gets the wordCount attribute of the SpellCheckDialog
	 *
	 * @return The wordCount value
	 */
	public int getWordCount() {
		return wordParser.getNumWords();
	}

	/**
	 * Fetches suggestions for the word field text at the current suggestionLevel and replaces the
	 * list contents with them in the set's order. It returns how many were loaded, so 0 means the
	 * list is now empty.
	 */
	protected int loadSuggestions() {
		SuggestionSet suggestionSet = new SuggestionSet(16);

		setBusy(true);
		session.suggest(wordField.getText(), suggestionLevel, comparator,
			suggestionSet);
		suggestionModel.removeAllElements();
		int retval;
		for (retval = 0; retval < suggestionSet.size(); retval++) {
			suggestionModel.addElement(suggestionSet.wordAt(retval));
		}
		setBusy(false);
		return retval;
	}

	/**
	 * Returns the first MemTextLexicon among the session's lexicons, or null; Ignore All, Change
	 * All and updateButtons depend on it.
	 */
	protected MemTextLexicon findMemLexicon() {
		Lexicon[] lexicons = session.getLexicons();
		if (lexicons == null)
			return null;
		for (int i = 0; i < lexicons.length; ++i) {
			if (lexicons[i] instanceof MemTextLexicon)
				return (MemTextLexicon)lexicons[i];
		}
		return null;
	}

	/**
	 * Adds the word to the in-memory lexicon so later checks accept it. Any exception from the add
	 * is ignored, and the check still advances.
	 */
	void onIgnoreAll(ActionEvent event) {
		MemTextLexicon memDict = findMemLexicon();
		try {
			memDict.addWord(wordField.getText());
		} catch (Exception e) {
		}
		advanceToNextError();
	}

	void onAddWord(ActionEvent event) {
		// A null tooltip value selects the local path, which stores the word in a user file
		// lexicon. Otherwise the tooltip value is used as a URL and the word is posted there.
		if (this.editor.getTooltip() == null) {
			String lexOneStr = session.getProperties().getProperty(
				"UserLexicon1");
			// UserLexicon1 is expected to hold a file name followed by a comma; for example "a,b"
			// gives the file name "a".
			String fileName = lexOneStr.substring(0, lexOneStr.indexOf(","));
			try {
				// Reuses a FileTextLexicon already in the session when one has that file name, so
				// further checks see the new word; otherwise a FileTextLexicon is opened for the
				// file outside the session.
				FileTextLexicon ltl = findFileLexicon(fileName);
				if (ltl == null)
					ltl = new FileTextLexicon(fileName);
				ltl.addWord(wordField.getText());
			} catch (Exception ex) {
				MessageBox.createMessageBox(
					this.getTitle(), "Error saving word: " + ex);
			}
		} else {
			// The current language key and the caption drive the request body. A non-blank caption
			// is used as the charset name; a blank or null caption falls back to the
			// single-argument URLEncoder.encode.
			String type = editor.getCurrentKey().trim();
			String encoding = editor.getCaption() != null ? editor.getCaption().trim() : null;
			encoding = (encoding != null && encoding.length() > 0) ? encoding : null;
			try {
				URL codeBase = null;
				// A malformed code base leaves codeBase null, and the URL constructor then needs
				// the tooltip value to be an absolute URL.
				try {
					codeBase = new URL(editor.getEditorBean().getCodeBase());
				} catch (Exception ex) {}
				URL url = new URL(codeBase, editor.getTooltip());
				URLConnection conn = url.openConnection();
				ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
				String data;
				// Example: language "en" and word "a b" give the body "LANG=en&WORD=a+b".
				if (encoding != null) {
					data = "LANG="
						+ URLEncoder.encode(type, encoding)
						+ "&WORD="
						+ URLEncoder.encode(wordField.getText(), encoding);
				} else {
					data = "LANG="
						+ URLEncoder.encode(type)
						+ "&WORD="
						+ URLEncoder.encode(wordField.getText());
				}
				Object out = null;
				// The body is buffered first so its byte length is known for Content-Length before
				// anything is sent. URL-encoded text is ASCII, so the writer's default charset
				// does not change the bytes.
				OutputStreamWriter osw = new OutputStreamWriter(baos);
				osw.write(data);
				osw.flush();
				String contentLength = String.valueOf(baos.size());
				String contentType = "application/x-www-form-urlencoded";
				if (encoding != null) {
					// The charset parameter names the encoding behind the percent-escapes,
					// converted to a MIME name by EncodingUtil.
					contentType += ";charset=" + EncodingUtil.toMimeCharset(encoding);
				}
				conn.setRequestProperty("Content-Type", contentType);
				conn.setRequestProperty("Content-Length", contentLength);
				// Output must be enabled before getOutputStream. The body is written before
				// getInputStream, which sends the request and reads the reply.
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				baos.writeTo(conn.getOutputStream());
				BufferedReader in = new BufferedReader(
					new InputStreamReader(
						conn.getInputStream()));
				String download = "";
				String temp = "";
				// The reply is read line by line to the end, with CRLF appended to each nonempty
				// line; the finally block closes the stream even if reading fails.
				try {
					do {
						download += temp;
						temp = in.readLine();
						if (temp != null && !temp.equals("")) {
							temp += "\r\n";
						}
					} while (temp != null);
				} finally {
					in.close();
				}
				editor.setEnabled(true);
			} catch (Exception e) {
				// Any failure in the remote path is only printed; the dialog still moves to the
				// next word.
				e.printStackTrace();
			}
		}
		// Both paths skip the current word before searching for the next problem.
		wordParser.nextWord();
		advanceToNextError();
	}

	/**
	 * Switches the editor's current key only if a different language was chosen, then closes with
	 * confirmed set, as Cancel does.
	 */
	void onLanguageChange(ActionEvent event) {
		if (!languageCombo.getSelectedItem().equals(editor.getCurrentKey())) {
			editor.setEnabled(true);
			editor.setCurrentKey((String) languageCombo.getSelectedItem());
		}
		confirmed = true;
		dispose();
	}

	void onIgnore(ActionEvent event) {
		wordParser.nextWord();
		advanceToNextError();
	}

	/**
	 * Runs session.check repeatedly until it reports a word that needs the user, applying
	 * automatic changes along the way, then fills the dialog for that word. At the end of the text
	 * it disposes the dialog and returns false. The navigator is marked busy throughout and
	 * cleared on both exits.
	 */
	protected boolean advanceToNextError() {
		if (!editor.getNavigator().isBusy())
			editor.getNavigator().setBusy(true);
		// The previous word's state is cleared first, so a status with none of the handled bits
		// leaves the fields empty.
		suggestionModel.removeAllElements();
		wordField.setText("");
		replacementField.setText("");
		changeButton.setText(editor.getLangBase().getString("CHANGE"));
		deleteMode = false;
		lastWord = "";
		updateButtons();

		int status;
		// These track the span of the last automatic replacement; starting at -1 and 0 keeps the
		// first auto-change from counting as a repeat.
		int lastReplacedWordPtr = -1;
		int lastReplacedWordLength = 0;
		int continuousLoopCount = 0;
		StringBuffer replacementBuf = new StringBuffer();
		while (true) {
			setBusy(true);
			status = session.check(wordParser, replacementBuf);
			setBusy(false);

			// bit 0x1: the word is to be changed automatically
			if ((status & 1) != 0) {
				// If check keeps reporting auto-changes at a cursor inside the span just replaced,
				// the count rises, and the fifth consecutive hit skips the word to break the loop.
				// Example: a replacement at cursor 100 of length 6 covers 100 to 105, so repeated
				// hits at 102 count 1, 2, and so on, and at 5 nextWord is called.
				int cursorPos = wordParser.getCursor();
				if (cursorPos >= lastReplacedWordPtr &&
					cursorPos < (lastReplacedWordPtr + lastReplacedWordLength)) {
					continuousLoopCount++;
				}
				else {
					continuousLoopCount = 0;
				}

				if (continuousLoopCount >= 5) {
					wordParser.nextWord();
				}
				else {
					wordField.setText(wordParser.getWord());
					replacementField.setText(replacementBuf.toString());

					// automatically replace any words containing typos
					// the user has already changed
					if (wordField.getText().equals(replacementField.getText())) {
						wordParser.nextWord();
					}
					else {
						replaceWord();
						lastReplacedWordPtr = cursorPos;
						lastReplacedWordLength = replacementBuf.length();
					}
				}
			}

			// The loop ends only when bit 0x1 is clear, so the final status describes either a
			// word for the user or the end of the text.
			if ((status & 1) == 0)
				break;
		}

		// bit 0x8: end of text reached
		if ((status & 8) != 0) {
			editor.getNavigator().setBusy(false);
			this.dispose();
			return false;
		}

		// Highlights the reported word in the editor before the dialog fields are filled.
		wordParser.highlightWord();

		// Bits are tested in a fixed order, so when several are set the first match wins: 0x10,
		// 0x2, 0x80, 0x4, 0x20, then 0x40, each shown with its label.
		if ((status & 0x10) != 0) {
			statusLabel.setText(editor.getLangBase().getString(
				"NOT_IN_DICTIONARY") + ":");
			wordField.setText(wordParser.getWord());
			replacementField.setText(replacementBuf.toString());
			// Suggestions are preloaded only for the not-in-dictionary and consider-changing
			// cases. Here the first suggestion also overwrites the replacement returned by check.
			suggestionLevel = suggestionBaseLevel;
			if (loadSuggestions() > 0)
				replacementField.setText((String)suggestionModel.getElementAt(0));
			updateButtons();
		}
		else if ((status & 2) != 0) {
			statusLabel.setText(editor.getLangBase().getString(
				"CONSIDER_CHANGING") + ":");
			wordField.setText(wordParser.getWord());
			replacementField.setText(replacementBuf.toString());
			suggestionLevel = suggestionBaseLevel;
			loadSuggestions();
			updateButtons();
		}
		else if ((status & 0x80) != 0) {
			statusLabel.setText(editor.getLangBase().getString(
				"CAPITALIZATION") + ":");
			wordField.setText(wordParser.getWord());
			replacementField.setText(replacementBuf.toString());
			updateButtons();
		}
		else if ((status & 4) != 0) {
			statusLabel.setText(editor.getLangBase().getString("DOUBLED_WORD") +
				":");
			wordField.setText(wordParser.getWord());
			// A doubled word has no replacement; deleteMode turns Change into Delete.
			replacementField.setText("");
			deleteMode = true;
			updateButtons();
		}
		else if ((status & 0x20) != 0) {
			statusLabel.setText(editor.getLangBase().getString("MIXED_CASE") +
				":");
			wordField.setText(wordParser.getWord());
			replacementField.setText(replacementBuf.toString());
			updateButtons();
		}
		else if ((status & 0x40) != 0) {
			statusLabel.setText(editor.getLangBase().getString(
				"CONTAINS_DIGITS") + ":");
			wordField.setText(wordParser.getWord());
			replacementField.setText(replacementBuf.toString());
			updateButtons();
		}

		editor.getNavigator().setBusy(false);
		return true;
	}

	/**
	 * Showing first advances to the next problem; if none remains, the dialog has already been
	 * disposed and is not shown. Hiding passes straight through.
	 */
	public void setVisible(boolean visibility) {
		if (visibility) { //show
			if (advanceToNextError()) {
				super.setVisible(visibility);
			}
		}
		else { //hide
			super.setVisible(visibility);
		}
	}

	void onSuggest(ActionEvent event) {
		// lastWord is set first so updateButtons keeps the raised level. Example: from base 10,
		// successive clicks load at 10, 20, and so on up to 90; after the ninth click the level is
		// 100 and Suggest is disabled.
		lastWord = wordField.getText();
		if (loadSuggestions() > 0) {
			replacementField.setText((String)suggestionModel.getElementAt(0));
		}
		suggestionLevel += 10;
		updateButtons();
	}

	void replaceAndContinue(ActionEvent event) {
		this.replaceWord();
		advanceToNextError();
	}

	void onSuggestionSelected(ListSelectionEvent event) {
		// A cleared selection gives index -1 and leaves the replacement field unchanged.
		int entry = suggestionList.getSelectedIndex();
		if (entry >= 0)
			replacementField.setText((String)suggestionModel.getElementAt(entry));
	}

	public void reset() {
	}

	public void keyPressed(KeyEvent event) {
		// Escape disposes without setting confirmed, like the window close box.
		if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
			this.dispose();
		}
	}

	public void keyReleased(KeyEvent event) {
	}

	public void keyTyped(KeyEvent event) {
	}

	/**
	 * Called after each change of word or mode. A word different from lastWord restores the base
	 * level, which re-enables Suggest. Ignore All and Change All need a MemTextLexicon in the
	 * session and are off in delete mode.
	 */
	protected void updateButtons() {
		if (!wordField.getText().equals(lastWord))
			suggestionLevel = suggestionBaseLevel;
		replacementField.setEnabled(!deleteMode);
		ignoreButton.setEnabled(true);
		ignoreAllButton.setEnabled(!deleteMode && findMemLexicon() != null);
		if (deleteMode)
			changeButton.setText(editor.getLangBase().getString("DELETE"));
		else
			changeButton.setText(editor.getLangBase().getString("CHANGE"));
		changeButton.setEnabled(true);
		changeAllButton.setEnabled(!deleteMode && findMemLexicon() != null);
		// Suggest also needs a nonempty word in the word field.
		suggestButton.setEnabled(
			!deleteMode && suggestionLevel < 100 && wordField.getText().length() > 0);
		cancelButton.setEnabled(true);
	}

	/**
	   * @return Returns the confirmed.
	   */
	public boolean isConfirmed() {
	    return confirmed;
	}

	/**
	 * Routes selection changes from the suggestion list to onSuggestionSelected.
	 */
	class SuggestionSelectionHandler implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent event) {
			if (event.getSource() == suggestionList)
				onSuggestionSelected(event);
		}
	}
}
