package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.attribute.SeparatorPanel;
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
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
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
 * SpellCheckDialog provides an interface for viewing spelling suggestions and selecting replacements.
 */
public class SpellCheckDialog2 extends JDialog
										implements KeyListener
{
	// constants ====================================================================================
	final int	defaultGap	= 10;
	final int	fieldGap	= 10;
	final int	rowGap		= 10;
	final int	wideGap		= 20;
	final int	labelGap	= 10;
	final int	smallGap	= 4;

	// instance variables ===========================================================================
	/**
	 * The languages to be used for the spell check. This array is ordered in the same way
	 * as the language choice displayed in the UI.
	 */
	Vector	languages;
	
	GridBagConstraints	constraints;
	/**
	 * A reference to an EditorSettings object.
	 */
	protected EditorSettings context = null;
	/** 
	 * The UI control for "Add" button.
	 */
	JButton addButton = null;
	/** 
	 * The UI control for "Cancel" button.
	 */
	JButton cancelButton = null;
	/** 
	 * The UI control for "Change" button.
	 */
	JButton changeButton = null;
	/** 
	 * The UI control for "Change All" button.
	 */
	JButton changeAllButton = null;
	/** 
	 * A UI control showing the currently selected replacement word.
	 */
	JTextField replacementField = null;
	/** 
	 * The UI control for "Ignore" button.
	 */
	JButton ignoreButton = null;
	/** 
	 * The UI control for "Ignore All" button.
	 */
	JButton ignoreAllButton = null;
	/** 
	 * A UI control showing the misspelled word in context.
	 */
	JTextField wordField = null;
	/** 
	 * A UI control for showing status messages.
	 */
	JLabel messageLabel = null;
	/** 
	 * The UI control for "Suggest" button.
	 */
	JButton suggestButton = null;
	/** 
	 * The UI control containing the list of replacement words.
	 */
	JList suggestionList = null;
	/** 
	 * The model holding the list of replacement words.
	 */
	DefaultListModel suggestionModel = new DefaultListModel();
	/** 
	 * A UI control used to label the replacement field. 
	 */
	JLabel changeToLabel = null;
	/** 
	 * A UI control used to label the suggestion list.
	 */
	JLabel suggestionLabel = null;
	/** 
	 * A UI control used to label the language popup list.
	 */
	JLabel dictionaryLabel = null;
	/** 
	 * A reference to an JComboBox object.
	 */
	JComboBox languageCombo;
	/** 
	 * The UI control for "Change Language" button.
	 */
	JButton changeLanguageButton = null;
	/**
	 * The suggestion offset used whenever a new word is shown.
	 */
	public int suggestionLimit = 0;
	/** 
	 * True if the dialog was closed by the "Cancel" or "Change Language" button.
	 */
	protected boolean accepted = false;

	/**
	 * The non-UI representation of the spell check options. These options are
	 * set at construction, and not changed on the fly.
	 */
	protected com.wintertree.ssce.WordComparator spellOptions = null;
	/**
	 * The document being spell-checked.
	 */
	protected com.wintertree.ssce.WordParser document = null;
	/**
	 * The spelling engine to be used.
	 */
	protected com.wintertree.ssce.PropSpellingSession spellEngine = null;

	/**
	 * True if the current replacement is to be deleted.
	 */
	private boolean deleteMode = false;

	/**
	 * The current offset into the suggestion list. Used to ask the engine
	 * for additional suggestions.
	 */
	private int suggestionOffset = 0;

	/**
	 * The word for which replacements are currently being shown.
	 */
	private String lastWord = null;

	/**
	 * Construct a new spell check dialog for the given document.
	 * @param eContext the document's EditorSettings object
	 * @param eEngine the spell engine to be used for this check
	 * @param eDocument the document to be checked
	 * @param eOptions the set of options to be used for the spell check
	 * @param eDictionaries not used
	 */
	public SpellCheckDialog2(EditorSettings eContext,
										com.wintertree.ssce.PropSpellingSession eEngine,
										com.wintertree.ssce.WordParser eDocument,
										com.wintertree.ssce.WordComparator eOptions,
										com.wintertree.ssce.FileTextLexicon[] eDictionaries)
	{
		// The UI is built first and the engine and document are assigned afterwards, so nothing in
		// that constructor may use spellEngine.
		this(eContext, true, eDocument);
		
		spellEngine	= eEngine;
		document	= eDocument;

		// A null options argument becomes a new TypographicalComparator, so spellOptions is never null after
		// this constructor.
		if (eOptions == null)
			eOptions	= new com.wintertree.ssce.TypographicalComparator();
		
		spellOptions	= eOptions;
				
		deleteMode = false;
		// The public constructor sets suggestionLimit to 10; the protected one leaves it at 0.
		suggestionLimit = 10;
		suggestionOffset = 0;
		lastWord = "";
	}

	/**
	 * Construct a new dialog
	 * @param	eContext	the document's EditorSettings object
	 * @param	eModal		true if the dialog is to be modal
	 * @param	eDocument	the document being checked
	 */
	protected SpellCheckDialog2(EditorSettings eContext, boolean eModal, com.wintertree.ssce.WordParser eDocument)
	{
		// eContext must not be null; it supplies the parent frame and the localized title.
		super(eContext.getFrame(), eContext.getLanguage().getString("SDT"), eModal);
		context = eContext;

		addButton		= new JButton();
		cancelButton	= new JButton();
		changeButton	= new JButton();
		changeAllButton = new JButton();

		replacementField	= new JTextField();
		changeToLabel		= new JLabel();

		ignoreButton	= new JButton();
		ignoreAllButton	= new JButton();
		
		try
		{
			// The field starts with eDocument.getWord(). Any exception, including one from a null
			// document, leaves it empty.
			wordField = new JTextField(eDocument.getWord());
		}
		catch (Exception ex)
		{
			wordField = new JTextField();
		}

		messageLabel		= new JLabel();
		suggestButton		= new JButton();
		suggestionLabel		= new JLabel();
		dictionaryLabel		= new JLabel();
		languageCombo		= new JComboBox();
		changeLanguageButton = new JButton();

		JPanel p						= new JPanel();
		GridBagLayout gbl				= new GridBagLayout();
		constraints						= new GridBagConstraints();
		
		p.setLayout(gbl);

		// the message label
		messageLabel.setText(context.getLanguage().getString("NID") + ":");
		setupConstraints(0, 1, defaultGap, labelGap, smallGap, fieldGap);
		gbl.setConstraints(messageLabel, constraints);
		p.add(messageLabel);

		// the word field
		setupConstraints(2, 1, 0, labelGap, smallGap, wideGap);
		gbl.setConstraints(wordField, constraints);
		p.add(wordField);

		// the suggest button
		suggestButton.setText(context.getLanguage().getString("SUGGEST"));
		setupConstraints(0, 1, 0, 0, smallGap, labelGap);
		constraints.ipadx			= 30;
		gbl.setConstraints(suggestButton, constraints);
		p.add(suggestButton);

		// the change to label
		changeToLabel.setText(context.getLanguage().getString("CHGTO") + ":");
		setupConstraints(2, 1, 0, labelGap, smallGap, wideGap);
		gbl.setConstraints(changeToLabel, constraints);
		p.add(changeToLabel);

		// the ignore button
		ignoreButton.setText(context.getLanguage().getString("IGN"));
		setupConstraints(0, 1, 0, 0, smallGap, labelGap);
		gbl.setConstraints(ignoreButton, constraints);
		p.add(ignoreButton);

		// the replacement field
		setupConstraints(2, 1, 0, labelGap, smallGap, wideGap);
		gbl.setConstraints(replacementField, constraints);
		p.add(replacementField);

		// the ignore all button
		ignoreAllButton.setText(context.getLanguage().getString("IGNALL"));
		setupConstraints(0, 1, 0, 0, smallGap, labelGap);
		gbl.setConstraints(ignoreAllButton, constraints);
		p.add(ignoreAllButton);

		// the suggestion label
		suggestionLabel.setText(context.getLanguage().getString("SGTN") + ":");
		setupConstraints(2, 1, 0, labelGap, smallGap, wideGap);
		gbl.setConstraints(suggestionLabel, constraints);
		p.add(suggestionLabel);
		
		// the add button
		addButton.setText(context.getLanguage().getString("ADD_WORD"));
		setupConstraints(0, 1, 0, 0, smallGap, labelGap);
		gbl.setConstraints(addButton, constraints);
		p.add(addButton);

		addButton.setEnabled(context.isAllowAddWords());

		// the suggestion list
		suggestionList = new JList(suggestionModel);
		// A prototype value fixes the cell size to five characters, so the list width does not
		// follow the longest suggestion.
		suggestionList.setPrototypeCellValue("12345");
		JScrollPane sp = new JScrollPane();
		setupConstraints(2, 3, 0, labelGap, rowGap, wideGap);
		// The list's height comes from this padding.
		constraints.ipady			= 80;
		constraints.fill			= GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(sp, constraints);
		p.add(sp);

		// the change button
		changeButton.setText(context.getLanguage().getString("CHG"));
		setupConstraints(0, 1, 0, 0, smallGap, labelGap);
		gbl.setConstraints(changeButton, constraints);
		p.add(changeButton);

		// the change all button
		changeAllButton.setText(context.getLanguage().getString("CHGALL"));
		setupConstraints(0, 1, 0, 0, smallGap, labelGap);
		gbl.setConstraints(changeAllButton, constraints);
		p.add(changeAllButton);

		// the cancel button
		cancelButton.setText(context.getLanguage().getString("BTN_CANCEL"));
		setupConstraints(0, 5, 0, 0, smallGap, labelGap);
		constraints.anchor		= GridBagConstraints.NORTH;
		gbl.setConstraints(cancelButton, constraints);
		p.add(cancelButton);

		// the separator
		SeparatorPanel sep			= new SeparatorPanel();
		sep.setSize(smallGap, smallGap);
		setupConstraints(0, 1, 0, rowGap, smallGap, rowGap);
		constraints.fill			= GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(sep, constraints);
		p.add(sep);

		// the language label
		dictionaryLabel.setText(context.getLanguage().getString("DICT"));
		setupConstraints(1, 1, 0, rowGap, 14, wideGap);
		gbl.setConstraints(dictionaryLabel, constraints);
		p.add(dictionaryLabel);

		// the language combo-box
		setupConstraints(1, 1, 0, 0, 14, wideGap);
		gbl.setConstraints(languageCombo, constraints);
		p.add(languageCombo);
		
		// the change language button
		changeLanguageButton.setText(context.getLanguage().getString("CHGLANG"));
		setupConstraints(0, 1, 0, 0, 14, rowGap);
		gbl.setConstraints(changeLanguageButton, constraints);
		p.add(changeLanguageButton);
		
		// set up the languages
		languages = context.getSpellLanguagesOrder();
		if (languages == null || languages.isEmpty())
		{
			dictionaryLabel.setEnabled(false);
			changeLanguageButton.setEnabled(false);
			languageCombo.setEnabled(false);
			// A blank item keeps the disabled combo at a usable width when no spell languages are
			// configured.
			languageCombo.addItem("            ");
		}
		else
		{
			Enumeration langs = languages.elements();
			
			// we need a localized list of languages
			String currentLanguage = context.getDictionary();
			for (; langs.hasMoreElements(); )
			{
				String	aLanguage = (String) langs.nextElement();
				// Items are localized names added in the order of languages, so a combo index is
				// also an index into languages.
				languageCombo.addItem(context.getLanguage().getString(aLanguage));
			}
			try
			{
				// indexOf returns -1 for an unknown current dictionary, which leaves the combo
				// with no selection. Any exception from setSelectedIndex is ignored.
				int	n = languages.indexOf(currentLanguage);
				languageCombo.setSelectedIndex(n);
			}
			catch (Exception ex)
			{
			}
		}	

		addWindowListener(new WindowCloseAdapter());
		ButtonActionListener buttonListener = new ButtonActionListener();
		
		// prop up some event listeners
		suggestionList.addKeyListener(this);
		replacementField.addKeyListener(this);
		wordField.addKeyListener(this);
		languageCombo.addKeyListener(this);
		
		ignoreButton.addActionListener(buttonListener);
		ignoreAllButton.addActionListener(buttonListener);
		addButton.addActionListener(buttonListener);
		changeButton.addActionListener(buttonListener);
		changeAllButton.addActionListener(buttonListener);
		suggestButton.addActionListener(buttonListener);
		cancelButton.addActionListener(buttonListener);
		changeLanguageButton.addActionListener(buttonListener);

		SelectionHandler selectionHandler = new SelectionHandler();
		suggestionList.addListSelectionListener(selectionHandler);
		suggestionList.setModel(suggestionModel);

		getContentPane().add(p);
		pack();
		// The list goes into the scroll pane only after pack(), so the packed size comes from the
		// constraints rather than from the list.
		sp.setViewportView(suggestionList);
		setResizable(false);
	}
	
	/**
	 * The constraints object is shared by every component, so ipad, anchor and fill are reset on
	 * each call. Otherwise the 30-pixel ipadx of the suggest button or the list's ipady would
	 * carry over to later components. A gridwidth of 0 equals GridBagConstraints.REMAINDER and
	 * ends the row.
	 */
	private void setupConstraints(int eGridwidth, int eGridheight, int top, int left, int bottom, int right)
	{
		constraints.ipadx = 0;
		constraints.ipady = 0;
		constraints.anchor = GridBagConstraints.WEST;						// default for most
		constraints.fill = GridBagConstraints.HORIZONTAL;					// default for most
	
		constraints.gridwidth = eGridwidth;
		constraints.gridheight=	eGridheight;
		constraints.insets = 
												new Insets(top, left, bottom, right);
	}
	
	/*
	 * Called when the window is closing.
	 * @param	e	a WindowEvent object
	 */
	void onWindowClosing(WindowEvent e)
	{
		dispose();
	}

	/**
	 * Put the cursor in busy state or not, depending on the argument.
	 * @param	eBusy		true if busy cursor is to be shown
	 */
	protected void setBusy(boolean eBusy)
	{
		if (eBusy)
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		else
			setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Close the dialog.
	 * @param	e	an ActionEvent object
	 */
	void onCancel(ActionEvent e)
	{
		// Cancel marks the dialog accepted, as Change Language does. Closing the window or
		// pressing Escape disposes it without that.
		accepted = true;
		dispose();
	}

	/**
	 * Store the replacement for the current word in the user dictionary and continue.
	 * @param	e	an ActionEvent object
	 */
	void onChangeAll(ActionEvent e)
	{
		// store the original misspelling to the user dictionary
		if (!wordField.getText().equals(replacementField.getText()))
		{
			// The pair is stored only when the replacement differs from the word. The document is
			// not changed here, and checkNext runs whether or not storing succeeded.
			com.wintertree.ssce.MemTextLexicon	aDict = getUserDictionary();
		
			if (aDict != null)
			{
				try
				{
					aDict.addWord(wordField.getText(), 65,
														replacementField.getText());
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(null, "Error saving word: " + ex, getTitle(), 
																					JOptionPane.PLAIN_MESSAGE);
				}
			}
		}
		checkNext();
	}

	/**
	 * Replace the current word in document.
	 * @param	e	an ActionEvent object
	 */																	
	void onChange(ActionEvent e)
	{
		// deleteMode is set only by the bit 4 branch of checkNext and is cleared at the start of
		// every checkNext.
		if (deleteMode)
			replaceAll();
		else
			replaceCurrent();
		checkNext();
	}
	
	/**
	 * Replace the current word in the document with the text of the replacement field.
	 */
	protected void replaceCurrent()
	{
		document.replaceWord(replacementField.getText());
	}

	/**
	 * Replace the current word in the document with an empty text.
	 */
	protected void replaceAll()
	{
		// this is used to delete the word
		StringBuffer	aBuf = new StringBuffer();
		document.deleteWord(aBuf);
	}

	/**
	 * Find and return the first personal dictionary matching a given name.
	 * @param	eName	the name to look for
	 * @return			a reference to the found dictionary, or null if no
	 *					dictionary can be found
	 */
	protected com.wintertree.ssce.FileTextLexicon findOption(String eName)
	{
		// Only dictionaries of type FileTextLexicon are compared, and the first whose file name equals eName
		// wins. Null is returned when the engine reports none.
		com.wintertree.ssce.Lexicon[] dictionaries  = spellEngine.getLexicons();
		if (dictionaries == null)
			return null;

		for (int i = 0; i < dictionaries.length; i++)
		{
			if (dictionaries[i] instanceof com.wintertree.ssce.FileTextLexicon)
			{
				com.wintertree.ssce.FileTextLexicon aDict = (com.wintertree.ssce.FileTextLexicon) dictionaries[i];

				if (aDict.getFileName().equals(eName))
					return aDict;
			}
		}
		return null;
	}

	/**
	 * Return the document absolute start of the text chunk currently
	 * being examined.
	 * @return	the absolute start index
	 */
	public int getStartIndex()
	{
		return document.getNumReplacements();
	}

	/**
	 * Return the document absolute end of the text chunk currently
	 * being examined.
	 * @return	the absolute end index
	 */
	public int getEndIndex()
	{
		return document.getNumWords();
	}

	/**
	 * Load the list of suggestions for the contents of the "word to check" field into the 
	 * suggestion list.
	 * @return the actual number of suggestions added
	 */
	protected int loadSuggestions()
	{
		com.wintertree.ssce.SuggestionSet	aStringVector = new com.wintertree.ssce.SuggestionSet(16);

		setBusy(true); // may take time

		spellEngine.suggest(wordField.getText(), 
												suggestionOffset,
												spellOptions,
												aStringVector);
		
		// The model is cleared only after the engine call, so the previous suggestions stay
		// visible while it runs.
		suggestionModel.removeAllElements();

		for (int i = 0; i < aStringVector.size(); i++)
			suggestionModel.addElement(aStringVector.wordAt(i));

		setBusy(false);
							 								 
		return aStringVector.size();
	}

	/**
	 * Returns the first MemTextLexicon in the engine's list, or null. A null result disables Ignore All
	 * and Change All in updateButtons.
	 */
	protected com.wintertree.ssce.MemTextLexicon getUserDictionary()
	{
		com.wintertree.ssce.Lexicon[] dictionaries  = spellEngine.getLexicons();
		if (dictionaries == null)
			return null;

		for (int i = 0; i < dictionaries.length; i++)
			if (dictionaries[i] instanceof com.wintertree.ssce.MemTextLexicon)
				return (com.wintertree.ssce.MemTextLexicon) dictionaries[i];

		return null;
	}

	/**
	 * Store the original misspelling to the user dictionary
	 * @param	e	an ActionEvent object
	 */																	
	void onIgnoreAll(ActionEvent e)
	{
		com.wintertree.ssce.MemTextLexicon userDict = getUserDictionary();
		
		try
		{
			// A missing user dictionary or a failed store is ignored. Spelling is refreshed and
			// the check continues either way.
			userDict.addWord(wordField.getText());
		}
		catch (Exception ex) { }
		
		context.getCore().reloadSpellCheckDictionary(context.isAutoSpell(), context.getDataPath(), false);
		
		checkNext();
	}

	/**
	 * Add the original misspelling to the dictionaries, posting it to the server first if
	 * a target is configured.
	 * @param	e	an ActionEvent object
	 */																	
	void onAddWord(ActionEvent e)
	{
		// The word is posted only when getAddWordUrl is non-null. Its value is resolved against
		// the document base, and if that base is not a valid URL it must be absolute.
		if (context.getAddWordUrl() != null)
		{
			String dictionary = context.getDictionary().trim();
			// A non-blank getAppTitle is used, trimmed, as the charset name for URLEncoder and,
			// through CharsetUtil, in the Content-Type header. Otherwise the platform default
			// encoding applies.
			String encoding = context.getAppTitle() == null || context.getAppTitle().trim().length() <= 0 ? null : context.getAppTitle().trim();
			
			try
			{
				URL baseUrl = null;
				try
				{
					baseUrl = new URL(context.getContext().getBaseUrl());
				}
				catch (Exception ex)
				{
				}
				
				URLConnection connect = UrlResolver.asUrl(new URL(baseUrl, context.getAddWordUrl())).openConnection();	 
				ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
				
				String content = null;
				// For dictionary "en" and word "teh" the body is LANG=en&WORD=teh.
				if (encoding != null)
					content = ("LANG=" + URLEncoder.encode(dictionary, encoding) + "&WORD=" + URLEncoder.encode(wordField.getText(), encoding));
				else
					content = ("LANG=" + URLEncoder.encode(dictionary) + "&WORD=" + URLEncoder.encode(wordField.getText()));
				
				OutputStreamWriter writer = null;
				writer = new OutputStreamWriter(baos);
				writer.write(content);
				writer.flush();
				// The body is written to a buffer first so that Content-Length holds its byte
				// count. URL-encoded text is ASCII, so bytes equal characters.
				String len = String.valueOf(baos.size());
				
				if (context.getCore().getCookie() != null)
					connect.setRequestProperty("Cookie", context.getCore().getCookie());
				String content_type = "application/x-www-form-urlencoded";
				if (encoding != null)
					content_type += ";charset=" + CharsetUtil.toMimeCharset(encoding);
				
				connect.setRequestProperty("Content-Type", content_type);
				connect.setRequestProperty("Content-Length", len);
				connect.setDoOutput(true);
				connect.setDoInput(true);
				connect.setUseCaches(false);
	
				// Reading the input stream completes the request; the response lines are read to
				// the end and joined with CRLF.
				OutputStream l_output = connect.getOutputStream();
				try
				{
					baos.writeTo(l_output);
				}
				finally
				{
					l_output.close();
				}
				BufferedReader l_file_input = new BufferedReader(new InputStreamReader(connect.getInputStream()));
				
				try
				{
					String line = "";
					String sourceCode = "";
					while ((line = l_file_input.readLine()) != null)
					{
						sourceCode += line;
						if (line != null && !line.equals(""))
							sourceCode += "\r\n";
					}
				}
				finally
				{
					l_file_input.close();
				}
			}
			catch (Exception e2)
			{
				// A failed post is only printed; the word is still added locally below.
				e2.printStackTrace();
			}
		}
		
		try
		{
			String	aDictPath = context.getCore().getUserLexiconPath();
			// The word goes to the personal dictionary file at getPersonalDictionaryPath and to
			// the engine dictionary from spellEngine.getMemLexicon(). A failure in either is ignored.
			com.wintertree.ssce.FileTextLexicon p = new com.wintertree.ssce.FileTextLexicon(aDictPath);
			p.addWord(wordField.getText());
		}
		catch (Exception ex) { }
		
		com.wintertree.ssce.MemTextLexicon userDict = spellEngine.getMemLexicon();
		if (userDict != null)
		{
			try
			{
				userDict.addWord(wordField.getText());
			}
			catch (Exception ex) { }
		}
		
		context.getCore().reloadSpellCheckDictionary(context.isAutoSpell(), context.getDataPath(), false);
		// document.nextWord() is called before checkNext, as in onIgnore.
		document.nextWord();
		checkNext();
	}

	void onChangeLanguage(ActionEvent e)
	{
		try
		{
			// The selected index is mapped back through languages. With no selection or an empty
			// list the exception is swallowed and the dialog still closes.
			String	aLanguage = (String) languages.elementAt(languageCombo.getSelectedIndex());
			
			if (!aLanguage.equals(context.getDictionary()))
			{
				context.setDictionary(aLanguage);
				
				// The engine is reloaded only when the choice differs from the current dictionary.
				context.getCore().reloadSpellCheck(context.isAutoSpell(), context.getDataPath());
			}
		}
		catch (Exception ex) { }

		accepted = true;
		dispose();
	}

	/**
	 * Ignore the original misspelling
	 * @param	e	an ActionEvent object
	 */																	
	void onIgnore(ActionEvent e)
	{
		// just advance one word
		int		aStart = ((WordTokenizer) document).skipToWordStart();
		// The ignored range runs from the word start for the length of the current word text. With
		// start 120 and a 5-letter word it covers 120 to 125.
		int		anEnd = aStart + ((WordTokenizer) document).getWord().length();
		context.getCore().clearRangeFlags(aStart, anEnd);
		context.getCore().reloadSpellCheckDictionary(context.isAutoSpell(), context.getDataPath(), false);
		
		document.nextWord();
		checkNext();
	}

	/**
	 * Step through the document to the next misspelling. A misspelled word returned by
	 * the single-word check method is shown in the wordField, and suggestions loaded into
	 * the suggestionList; the first suggestion is used to initialize the replacement field.
	 * @return false if no more misspelling exists
	 */
	protected boolean checkNext()
	{
		// Spell checking is flagged on the handler for the duration; every return path sets it
		// back to false.
		context.getHandler().setReadOnly(true);

		// Clearing the fields and lastWord before the search makes updateButtons reset the offset
		// for whatever word is found next.
		suggestionModel.removeAllElements();
		wordField.setText("");	
		replacementField.setText("");
		changeButton.setText(context.getLanguage().getString("CHG"));
		deleteMode = false;
		lastWord = "";
		updateButtons();

		StringBuffer		aSuggestionBuf = new StringBuffer();
		int							result;

		int	aLastResultStartIndex = -1;
		int aLastResultLength = 0;
		int	aRepetition = 0;
		
		do
		{
			setBusy(true);
			result = spellEngine.check(document, aSuggestionBuf);
			setBusy(false);

			// bit 1: a word to be replaced automatically
			if ((result & 1) != 0)
			{
				// the same error probably got found over and over again. If this is the case, just 
				// pass over that word.
				
				int		aResultStartIndex = document.getCursor();
							
				// A hit counts as a repeat when it starts inside the text of the previous
				// automatic replacement, from its start up to start plus the replacement length.
				// With a last start of 40 and a 6-character replacement, starts 40 to 45 count.
				// The initial -1 and 0 make the first hit never count.
				if (aResultStartIndex >= aLastResultStartIndex && 
						aResultStartIndex < aLastResultStartIndex + aLastResultLength)
				{
					aRepetition++;
				}
				else
					aRepetition = 0;
				
				// After five repeats in a row the loop calls document.nextWord() and asks the engine
				// again instead of replacing once more, so a replacement that keeps producing the
				// same hit cannot keep this loop going.
				if (aRepetition >= 5)
				{
					document.nextWord();
					continue;
				}

				wordField.setText(document.getWord());
				replacementField.setText(aSuggestionBuf.toString());
								
				// Replacing a word with identical text would leave the document unchanged and
				// bring the same hit back, so equal text is passed over with document.nextWord() instead.
				if (wordField.getText().equals(replacementField.getText()))
				{
					// skip
					document.nextWord();
					continue;
				}
				
				// apply the replacement
				replaceCurrent();
				
				// Remember where this replacement went so the next pass can recognise a hit inside
				// it.
				aLastResultStartIndex = aResultStartIndex;
				aLastResultLength = aSuggestionBuf.length();
			}
		}
		while ((result & 1) != 0);
			
		// Bit 8 ends the whole check: the dialog is disposed and false is returned, which is how
		// setVisible knows not to show it.
		if ((result & 8) != 0)
		{
			// nothing more to check
			dispose();		
			context.getHandler().setReadOnly(false);
			return false;
		}

		// check the document engine to make sure this is OK
		if (context.getCore().isFlagged(((WordTokenizer) document).skipToWordStart()))
		{
			// just ignore the word as far as this operation is concerned
			try
			{
				// ignore word
				document.nextWord();
				document.getWord();
				// and recurse
				if (!checkNext())
				{
					// bail!
					context.getHandler().setReadOnly(false);
					return false;
				}
			}
			catch (Exception ex)
			{
				context.getHandler().setReadOnly(false);
				return false;
			}
		}
		else
		{
			document.highlightWord();	// synchronize the document
									
			// then show the errors
			if ((result & 0x10) != 0)
			{
				messageLabel.setText(context.getLanguage().getString("NID") + ":");
				wordField.setText(document.getWord());
				replacementField.setText(aSuggestionBuf.toString());
				// Suggestions start at suggestionLimit, not at zero; onSuggest then moves on in
				// steps of 10.
				suggestionOffset = suggestionLimit;
				// The first suggestion, when there is one, replaces the engine's proposed text in
				// the replacement field.
				if (loadSuggestions() > 0)
					replacementField.setText((String) suggestionModel.getElementAt(0));
				updateButtons();
			}
			else if ((result & 2) != 0)
			{
				messageLabel.setText(context.getLanguage().getString("CSDRCHG") + ":");
				wordField.setText(document.getWord());
				replacementField.setText(aSuggestionBuf.toString());
				suggestionOffset = suggestionLimit;
				loadSuggestions();
				updateButtons();
			}			
			else if ((result & 0x80) != 0)
			{
				messageLabel.setText(context.getLanguage().getString("CAP") + ":");
				wordField.setText(document.getWord());
				replacementField.setText(aSuggestionBuf.toString());
				updateButtons();
			}			
			else if ((result & 4) != 0)
			{
				messageLabel.setText(context.getLanguage().getString("DBWRD") + ":");
				wordField.setText(document.getWord());
				replacementField.setText("");
				// In delete mode the Change button reads DEL and onChange passes an empty buffer
				// to the document instead of the field text.
				deleteMode = true;
				updateButtons();
			}
			else if ((result & 0x20) != 0)
			{
				messageLabel.setText(context.getLanguage().getString("MXCSE") + ":");
				wordField.setText(document.getWord());
				replacementField.setText(aSuggestionBuf.toString());
				updateButtons();
			}
			else if ((result & 0x40) != 0)
			{
				messageLabel.setText(context.getLanguage().getString("CTNDGT") + ":");
				wordField.setText(document.getWord());
				replacementField.setText(aSuggestionBuf.toString());
				updateButtons();
			}
		}

		context.getHandler().setReadOnly(false);
		
		return true;
	}

	@Override
	public void setVisible(boolean eValue)
	{
		if (eValue)
		{
			// checkNext disposes the dialog when nothing is left to check, in which case it is
			// never shown.
			if (!checkNext())
				return;
			super.setVisible(eValue);
		}
		else
			super.setVisible(eValue);
	}
	
	/**
	 * Get the next set of suggestions from the spell engine.
	 * @param	e	an ActionEvent object
	 */	
	void onSuggest(ActionEvent e)
	{
		lastWord = wordField.getText();
		// lastWord is recorded first so updateButtons keeps the advanced offset instead of
		// resetting it.
		if (loadSuggestions() > 0)
			replacementField.setText((String) suggestionModel.getElementAt(0));
		suggestionOffset += 10;
		updateButtons();
	}

	void onSkip(ActionEvent e)
	{
		replaceCurrent();
		checkNext();
	}
	
	/**
	 * A replacement was selected in the visible list of replacements. Update the UI.
	 * @param	e	a  ListSelectionEvent object
	 */	
	void onSuggestionSelected(ListSelectionEvent e)
	{
		// A negative index means the selection was cleared, and the field is left as it is.
		int index = suggestionList.getSelectedIndex();
		if (index >= 0)
			replacementField.setText((String) suggestionModel.getElementAt(index));	}

	/**
	 * Does nothing.
	 */
	public void doNothing()
	{
	}

	/**
	 * KeyPressed listener callback for this class.
	 * @param	k	a KeyEvent object
	 */
	public void keyPressed(KeyEvent k)
	{
	    if (k.getKeyCode() == KeyEvent.VK_ESCAPE)
	    {
	    	dispose();
	    }
	}
	
	/**
	 * KeyReleased listener callback for this class.
	 * @param	k	a KeyEvent object
	 */
	public void keyReleased(KeyEvent k) {}
	
	/**
	 * Non-functional KeyListener method.
	 * @param	k	a KeyEvent object
	 */
	public void keyTyped(KeyEvent k)
	{
	}

	/**
	 * Update the state of the buttons in the UI, based on the contents of the UI.
	 */
	protected void updateButtons()
	{
		// Only a new word resets the offset; once onSuggest records lastWord, repeated presses
		// keep advancing it. With suggestionLimit 10 the Suggest button loads at offsets 10, 20 up
		// to 90, then turns off once the offset reaches 100.
		if (!wordField.getText().equals(lastWord))
			suggestionOffset = suggestionLimit;
		
		replacementField.setEnabled(!deleteMode);
		
		ignoreButton.setEnabled(true);
		ignoreAllButton.setEnabled(!deleteMode
			&& getUserDictionary() != null);
		
		if (deleteMode)
			changeButton.setText(context.getLanguage().getString("DEL"));
		else	
			changeButton.setText(context.getLanguage().getString("CHG"));
		changeButton.setEnabled(true);							// always enabled
		changeAllButton.setEnabled(!deleteMode
			&& getUserDictionary() != null);
		suggestButton.setEnabled(!deleteMode 			// enabled if space left
			&& suggestionOffset < 100 && wordField.getText().length() > 0);

		cancelButton.setEnabled(true);			// always enabled
	}

	/**
	 * Return the state of the accepted instance variable.
	 * @return		the state of accepted
	 */
	public boolean isAccepted()
	{
		return accepted;
	}

	// an inner class to handle action events
	class ButtonActionListener implements ActionListener
	{
		/**
		 * Handlers for the various buttons.
		 */
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();

			if (source == ignoreButton)
			{
				onIgnore(e);
			}
			else if (source == ignoreAllButton)
			{
				onIgnoreAll(e);
			}
			else if (source == addButton)
			{
				onAddWord(e);
			}
			else if (source == changeButton)
			{
				onChange(e);
			}
			else if (source == changeAllButton)
			{
				onChangeAll(e);
			}
			else if (source == suggestButton)
			{
				onSuggest(e);
			}
			else if (source == changeLanguageButton)
			{
				onChangeLanguage(e);
			}
			else if (source == cancelButton)
			{
				onCancel(e);
			}
		}
	}

	// an inner class to handle list selection events
	class SelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			Object source = e.getSource();

			if (source == suggestionList)
				onSuggestionSelected(e);
		}
	}

	// an inner class to handle window closing by the UI
	class WindowCloseAdapter extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent e)
		{
			Object source = e.getSource();

			if (source == SpellCheckDialog2.this)
				onWindowClosing(e);
		}
	}
}
