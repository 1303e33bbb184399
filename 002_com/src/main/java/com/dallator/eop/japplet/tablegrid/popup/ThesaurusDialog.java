package com.dallator.eop.japplet.tablegrid.popup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.japplet.ui.AppletActionController;

/**
 * A dialog that provides a thesaurus view/service.
 */
public class ThesaurusDialog extends JDialog {

  /*
   * Instance variables
   */
  private JLabel wordLabel;
  private JTextField wordField;
  private JButton lookupButton;
  private JCheckBox antonymsCheckBox;
  private JButton insertButton;
  private JButton closeButton;
  private JLabel categoryLabel;
  private JLabel synonymLabel;
  private JScrollPane wordsScroll;
  private JList wordList;
  private JScrollPane relatedScroll;
  private JList relatedList;

  // dictionary components
  private JLabel dictionaryLabel;

  private Vector languages;
  private JComboBox languageCombo;
  private JButton changeLanguageButton;

  /**
   * Parallel to wordListModel index for index. Display-only rows such as headings hold an empty
   * string.
   */
  protected Vector listEntries;
  protected com.lexicon.thesaurus.Thesaurus thesaurus;
  private EditorBean document;
  private AppletActionController thesaurusProvider;
  /**
   * The original document selection. Lookups of other words never change it, and insertWord
   * matches its case.
   */
  private String word;
  private DefaultListModel wordListModel;
  private DefaultListModel relatedListModel;
  /**
   * True while the lists are refilled, so selection events raised by that work are ignored.
   */
  private boolean updating;
  static final String UP_ENTRY = ">..";

  /**
   * Thesaurus dialog constructor
   */
  protected ThesaurusDialog(Frame parent, EditorBean doc) {
    // The true argument makes the dialog modal.
    super(parent, doc.getLanguageBase().getString("THESAURUS_TTL"), true);
    document = doc;
    /*
     * Create the basic structure of the dialog
     */
    addWindowListener(new ThesaurusDialog$1(this));
    getContentPane().setLayout(new BorderLayout());
    JPanel upperPanel = new JPanel(new GridBagLayout());
    JPanel middlePanel = new JPanel(new GridBagLayout());
    JPanel bottomPanel = new JPanel(new GridBagLayout());
    // One constraints object is reused and each add stores a copy, so fields set earlier carry
    // over until changed. The antonyms check box, for example, keeps the insets set for the lookup
    // button.
    GridBagConstraints gbc = new GridBagConstraints();
    // Create word label
    wordLabel = new JLabel();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(10, 10, 0, 0);
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    upperPanel.add(wordLabel, gbc);
    // Create word field
    wordField = new JTextField(20);
    gbc.gridx = 1;
    gbc.insets = new Insets(10, 0, 0, 0);
    upperPanel.add(wordField, gbc);
    // Create lookup button
    lookupButton = new JButton();
    gbc.gridx = 2;
    gbc.insets = new Insets(10, 10, 0, 10);
    upperPanel.add(lookupButton, gbc);
    // Create antonymsCheckBox
    antonymsCheckBox = new JCheckBox();
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 2;
    upperPanel.add(antonymsCheckBox, gbc);
    // Create categoryLabel
    categoryLabel = new JLabel();
    // gridx stays 0 from the check box row.
    gbc.gridy = 0;
    gbc.insets = new Insets(10, 10, 0, 10);
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    middlePanel.add(categoryLabel, gbc);
    // Create synonymsLabel
    synonymLabel = new JLabel();
    gbc.gridx = 2;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    middlePanel.add(synonymLabel, gbc);
    // Create wordsScroll
    wordsScroll = new JScrollPane();
    // Create wordList
    wordList = new JList();
    wordsScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    wordsScroll.setOpaque(true);
    wordsScroll.setPreferredSize(new Dimension(210, 215));
    wordsScroll.getViewport().add(wordList);
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.insets = new Insets(10, 10, 0, 0);
    middlePanel.add(wordsScroll, gbc);
    // Create relatedScroll
    relatedScroll = new JScrollPane();
    // Create relatedList
    relatedList = new JList();
    relatedScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    relatedScroll.setOpaque(true);
    relatedScroll.setPreferredSize(new Dimension(208, 216));
    relatedScroll.getViewport().add(relatedList);
    gbc.gridx = 2;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets(10, 10, 0, 10);
    middlePanel.add(relatedScroll, gbc);
    // Create dictionary label
    dictionaryLabel = new JLabel();
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    middlePanel.add(dictionaryLabel, gbc);
    // Create language combo
    languageCombo = new JComboBox();
    gbc.gridx = 1;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    middlePanel.add(languageCombo, gbc);
    // Create change language button
    changeLanguageButton = new JButton();
    gbc.gridx = 2;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    middlePanel.add(changeLanguageButton, gbc);
    // Create insertButton
    insertButton = new JButton();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.insets = new Insets(10, 5, 10, 0);
    bottomPanel.add(insertButton, gbc);
    // Create closeButton
    closeButton = new JButton();
    gbc.gridx = 1;
    bottomPanel.add(closeButton, gbc);
    // Add all basic panels
    getContentPane().add(upperPanel, BorderLayout.NORTH);
    getContentPane().add(middlePanel, BorderLayout.CENTER);
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);

    /* 
     * Set listeners
     */
    ActionHandler handler = new ActionHandler();
    wordField.addActionListener(handler);
    lookupButton.addActionListener(handler);
    changeLanguageButton.addActionListener(handler);
    SelectionHandler listHandler = new SelectionHandler();
    relatedList.addListSelectionListener(listHandler);
    insertButton.addActionListener(handler);
    closeButton.addActionListener(handler);
    wordList.addListSelectionListener(listHandler);

    /* 
     * Create the basic datamodel used by this dialog
     */
    listEntries = new Vector();
    updating = false;
    wordListModel = new DefaultListModel();
    wordList.setModel(wordListModel);
    relatedListModel = new DefaultListModel();
    relatedList.setModel(relatedListModel);
    relatedList.addMouseListener(new MouseHandler(this));

    // pack sizes the dialog from the preferred sizes before resizing is locked.
    pack();
    setResizable(false); // disable resize
  }

  /**
   * Actual constructor
   */
  @SuppressWarnings("unchecked")
  public ThesaurusDialog(EditorBean bean, Frame parent, AppletActionController thesaurusProvider, int[] returnValues) {
    this(parent, bean);
    this.thesaurusProvider = thesaurusProvider;
    // Fetched once here; changeLanguage fetches it again after a dictionary switch.
    thesaurus = thesaurusProvider.getThesaurus(bean.getCharacterSet(), false);

    /*
     * Set up the dictionaries
     */
    HashMap dictionaryNames = (HashMap) bean.getProperty("displaynames");
    languages = bean.getElements();
    // allow for no dictionaries at all
    if (languages == null || languages.isEmpty()) {
      dictionaryLabel.setEnabled(false);
      changeLanguageButton.setEnabled(false);
      languageCombo.setEnabled(false);
      // A blank placeholder item is shown in the disabled combo.
      languageCombo.addItem("            ");
    }
    else {
      // Items are added in the order of languages, so a combo index is also an index into
      // languages. changeLanguage relies on this.
      Enumeration dictionaries = languages.elements();
      String selectedDictName = bean.getMimeType();
      while (dictionaries.hasMoreElements()) {
        String dictionary = (String) dictionaries.nextElement();
        String name;
        // A display name from "displaynames" wins; otherwise the dictionary id is looked up in the
        // language base.
        if (dictionaryNames != null && (name = (String) dictionaryNames.get(dictionary)) != null) {
          languageCombo.addItem(name);
        }
        else {
          languageCombo.addItem(bean.getLanguageBase().getString(dictionary));
        }
      }
      // If the current dictionary is not listed, indexOf gives -1 and the combo is left without a
      // selection.
      try {
        // select current dictionary
        languageCombo.setSelectedIndex(languages.indexOf(selectedDictName));
      }
      catch (Exception e) {
      }
    }

    /*
     * Set button labels
     */
    wordLabel.setText(bean.getLanguageBase().getString("THESAURUS_WORD"));
    lookupButton.setText(bean.getLanguageBase().getString("THESAURUS_LOOKUP"));
    antonymsCheckBox.setText(bean.getLanguageBase().getString("THESAURUS_ANT"));
    categoryLabel.setText(bean.getLanguageBase().getString("THESAURUS_CAT"));
    synonymLabel.setText(bean.getLanguageBase().getString("THESAURUS_SYN"));
    insertButton.setText(bean.getLanguageBase().getString("INS"));
    closeButton.setText(bean.getLanguageBase().getString("CLOSE"));
    dictionaryLabel.setText(bean.getLanguageBase().getString("DICT"));
    changeLanguageButton.setText(bean.getLanguageBase().getString("CHGLANG"));

    /*
     * Set possible selection as word to look for
     */
    word = bean.getTextRange(returnValues[0], returnValues[1] - returnValues[0]);
    // An empty selection opens the dialog without a lookup.
    if (word.length() > 0) {
      wordField.setText(word);
      lookup();
    }
  }

  /**
   * @see javax.swing.JDialog#createRootPane()
   */
  protected JRootPane createRootPane() {
    // JDialog builds its root pane during construction, so Escape closes the dialog from the
    // start, whichever component has focus.
    JRootPane rootPane = new JRootPane();
    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    Action actionListener = new ThesaurusDialog$2(this);
    InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    inputMap.put(stroke, "dispose");
    rootPane.getActionMap().put("dispose", actionListener);
    return rootPane;
  }

  /**
   * @return       selected thesaurus value
   */
  public String getSelectedRelated() {
    // Null when nothing is selected. The ">.." entry can also be returned.
    return (String) relatedList.getSelectedValue();
  }

  /**
   * Looks up the word in the word field and fills the word list with the
   * results, replacing the results of a previous lookup.
   */
  protected void lookup() {
    // This local shadows the field, so the field keeps the original selection.
    String word = wordField.getText();
    // block selection events while the lists are being refilled
    updating = true;
    // Selection changes below trigger no related-list update while updating is true.
    Enumeration possibleWords = thesaurus.findEntries(word);
    // clear previous list data
    wordListModel.clear();
    listEntries.removeAllElements();
    wordList.clearSelection();
    // put all possible meanings and synonyms into the list

    com.lexicon.util.WordSet antonyms = new com.lexicon.util.WordSet();
    // Example: meanings a and b with antonym c give rows a, b, "", "Antonyms:", c and entries a,
    // b, "", "", c.
    if (possibleWords.hasMoreElements()) {
      while (possibleWords.hasMoreElements()) {
        String word1 = (String) possibleWords.nextElement();
        wordListModel.addElement(word1);
        listEntries.addElement(word1);
        // Antonyms are collected only when the check box is selected.
        if (antonymsCheckBox.isSelected()) {
          String wordAnt = thesaurus.getAntonym(word1);
          if (wordAnt != null) {
            antonyms.add(wordAnt);
          }
        }
      } // end while
      // attached antonyms to the end of the list
      if (antonyms.size() > 0) {
        wordListModel.addElement("");
        listEntries.addElement("");
        wordListModel.addElement("Antonyms:");
        listEntries.addElement("");
        Enumeration enumAnt = antonyms.elements();
        while (enumAnt.hasMoreElements()) {
          String word1 = (String) enumAnt.nextElement();
          wordListModel.addElement(word1);
          listEntries.addElement(word1);
        }
      }

      // Selects the first meaning so that updateRelated fills the related list for it.
      wordList.setSelectedIndex(0);
    }
    // not found
    else {
      wordListModel.addElement("Not found.");
      // Keeps listEntries aligned; the empty entry stops updateRelated from looking up the
      // message.
      listEntries.addElement("");
    }
    updating = false;
    // Called explicitly because the selection events raised during refilling were ignored.
    updateRelated();
  } // end lookup()

  /**
  * Fills the related list with the relations of the selected word.
  * Called after each lookup.
  */
  protected void updateRelated() {
    // ignore calls made while the lists are being refilled
    if (updating) {
      return;
    }
    // Keeps onWordSelected from re-entering while this runs.
    updating = true;

    int sel = wordList.getSelectedIndex();
    // No selection, or a row with an empty entry, leaves the related list as it is.
    if (sel >= 0 && sel < listEntries.size()) {
      String wordEntry = (String) listEntries.elementAt(sel);
      if (wordEntry.length() > 0) {
        relatedListModel.clear();
        relatedList.clearSelection();
        // entries starting with "/" get a ">.." entry first
        if (wordEntry.startsWith("/")) {
          relatedListModel.addElement(UP_ENTRY); // >..
        }
        // now all entries
        Enumeration enumRelations = thesaurus.getRelated(wordEntry);
        while (enumRelations.hasMoreElements()) {
          String word = (String) enumRelations.nextElement();
          relatedListModel.addElement(word);
        }
      }
    }
    updating = false;
  } // end updateRelated()

  /**
   * called when user presses the lookup button or ENTER in the wordfield
   */
  void onLookupAction(ActionEvent aEvent) {
    lookup();
  }

  /**
   * called when user selects an entry in the related list;
   * puts the selected word into the word field without a new lookup
   */
  void onRelatedSelected(ListSelectionEvent aEvent) {
    // Null when the related selection has just been cleared, for example by updateRelated.
    String theWord = (String) relatedList.getSelectedValue();
    if (theWord != null) {
      // don't allow plain selections
      if (!theWord.equals(wordField.getText())) {
        // Clearing the word selection calls onWordSelected, which finds no selection and keeps the
        // related list.
        wordList.clearSelection();
        wordField.setText(theWord);
      }
    }
  }

  /**
   * Switches to the dictionary selected in the language combo
   */
  void changeLanguage(ActionEvent e) {
    try {
      // Relies on combo indexes matching languages. With no dictionaries or no selection this
      // throws, and the catch leaves everything unchanged.
      String selectDictionary = (String) languages.elementAt(languageCombo.getSelectedIndex());
      // changing dictionary
      if (!selectDictionary.equals(document.getMimeType())) {
        // The chosen dictionary goes to setStatusText before getThesaurus is called again, and the
        // word field is looked up anew.
        document.setStatusText(selectDictionary);
        thesaurus = thesaurusProvider.getThesaurus(document.getCharacterSet(), true);
        lookup();
      }
    }
    catch (Exception exc) {
    }

  }

  /**
   * Replace the current selection in the document with the
   * selected synonym word
   */
  void insertWord(ActionEvent e) {
    // Nothing happens unless a related entry is selected.
    if (getSelectedRelated() != null) {
      String theWord = getSelectedRelated();
      // Casing follows the original selection: "HOUSE" gives "HOME", "House" gives "Home", and
      // "house" keeps the entry as listed. An empty selection counts as upper case.
      String sampleWord = word.toUpperCase();
      if (sampleWord.equals(word)) {
        theWord = theWord.toUpperCase();
      }
      else {
        // True when the first letter of the original selection is upper case.
        if (sampleWord.substring(0, 1).equals(word.substring(0, 1))) {
          String firstwordLetter = theWord.substring(0, 1).toUpperCase();
          StringBuffer wordPrefix = new StringBuffer(theWord);
          wordPrefix.replace(0, 1, firstwordLetter);
          theWord = wordPrefix.toString();
        }
      }
      // The dialog hides and disposes only after the text has been replaced.
      document.replaceSelection(theWord);
      setVisible(false);
      dispose();
    }
  }

  /**
   * Close/dispose the dialog
   */
  void closeDialog(ActionEvent e) {
    setVisible(false);
    dispose();
  }

  /**
   * called when user selects an entry in the word list;
   * refreshes the related list unless an update is already running
   */
  void onWordSelected(ListSelectionEvent aEvent) {
    // ignore selection events caused while updating
    if (updating) {
      return;
    }
    updateRelated();
  }

  /*
   * Dispatches the actions of the buttons and the word field
   */
  class ActionHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      // The word field fires on Enter, so Enter and the lookup button both run a lookup.
      if (source == lookupButton || source == wordField) {
        onLookupAction(e);
      }
      else if (source == closeButton) {
        closeDialog(e);
      }
      else if (source == insertButton) {
        insertWord(e);
      }
      else if (source == changeLanguageButton) {
        changeLanguage(e);
      }
    }
  }

  /*
   * Internal List Selection Listeners
   */
  class SelectionHandler implements ListSelectionListener {
    public void valueChanged(ListSelectionEvent e) {
      Object source = e.getSource();
      if (source == relatedList) {
        onRelatedSelected(e);
      }
      else if (source == wordList) {
        onWordSelected(e);
      }
    }
  }

  /*
   * Mouse listener that inserts the selected related entry
   * on a double click.
   */
  static class MouseHandler extends MouseAdapter {
    private final ThesaurusDialog dialog;

    MouseHandler(ThesaurusDialog dialog) {
      this.dialog = dialog;
    }

    public void mouseClicked(MouseEvent aEvent) {
      // A double click inserts the selected related entry; insertWord does nothing if none is
      // selected.
      if (aEvent.getClickCount() == 2) {
        // insert the selection into the text
        dialog.insertWord(new ActionEvent(aEvent.getSource(), 0, "mouse double clicked"));
      }
    }
  }
}
