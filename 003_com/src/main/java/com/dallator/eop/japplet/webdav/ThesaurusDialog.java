/*
 * Modal Swing dialog that looks up a word in a thesaurus obtained from the editor controller and
 * shows the matching entries in one list and the related words of the selected entry in a second
 * list. It can also type a chosen related word into the editor session. The public constructor
 * builds the layout through the protected one, fills the language combo and the labels from the
 * session, and runs a lookup when the editor selection is non-empty. lookup fills the entry list
 * together with the parallel wordValues vector, then calls updateRelated to fill the related list.
 * The updating flag stops selection events fired during these fills from re-entering. Insert or a
 * double-click types the chosen word, with its case matched to the original selection, and
 * disposes the dialog.
 */
package com.dallator.eop.japplet.webdav;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.lexicon.thesaurus.Thesaurus;
import com.lexicon.util.WordSet;
import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.japplet.constants.EditorController;

public class ThesaurusDialog extends JDialog
{
  private JLabel wordLabel;
  private JTextField wordField;
  private JButton lookupButton;
  private JCheckBox antonymsCheckBox;
  private JButton insertButton;
  private JButton closeButton;
  private JLabel categoryLabel;
  private JLabel synonymsLabel;
  private JScrollPane wordListScroll;
  private JList wordList;
  private JScrollPane relatedListScroll;
  private JList relatedList;
  private JLabel dictionaryLabel;
  /**
   * Keys from session.getListItems(); each key adds exactly one combo item, so a combo index is
   * also an index into this vector.
   */
  private Vector languageKeys;
  private JComboBox languageCombo;
  private JButton changeLanguageButton;

  /**
   * Parallel to wordListModel, row for row; rows that must not be looked up (blank separator,
   * heading, "Not found.") hold "" here.
   */
  protected Vector wordValues;
  protected Thesaurus thesaurus;
  private EditorBean2 session;
  private EditorController host;
  /**
   * Editor text selected when the dialog opened; onInsert compares against it to pick the case of
   * the inserted word.
   */
  private String selectedText;

  private DefaultListModel wordListModel;
  private DefaultListModel relatedListModel;
  /**
   * True while lookup or updateRelated is changing list contents, so the selection events those
   * changes fire are ignored.
   */
  private boolean updating;

  protected ThesaurusDialog(Frame parent, EditorBean2 session)
  {
    // The title comes from the session's language strings, and true makes the dialog modal.
    super(parent, session.getLangBase().getString("THESAURUS_TTL"), true);
    this.session = session;
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        dispose();
      }
    });
    Container pane = getContentPane();
    pane.setLayout(new BorderLayout());

    JPanel panelTop = new JPanel(new GridBagLayout());
    JPanel panelCenter = new JPanel(new GridBagLayout());
    JPanel panelBottom = new JPanel(new GridBagLayout());

    // One constraints object is reused for all three panels; GridBagLayout copies it on each add,
    // so later edits do not move earlier components, but fields left unset carry over, e.g.
    // panelCenter starts with fill BOTH from panelTop.
    GridBagConstraints gbc = new GridBagConstraints();

    // panelTop
    wordLabel = new JLabel();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(10, 10, 0, 0);
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    panelTop.add(wordLabel, gbc);
    wordField = new JTextField(20);
    gbc.gridx = 1;
    gbc.insets = new Insets(10, 0, 0, 0);
    panelTop.add(wordField, gbc);
    lookupButton = new JButton();
    gbc.gridx = 2;
    gbc.insets = new Insets(10, 10, 0, 10);
    panelTop.add(lookupButton, gbc);
    antonymsCheckBox = new JCheckBox();
    gbc.gridx = 0;
    gbc.gridy = 1;
    // The checkbox goes on the second row and spans the label and text field columns.
    gbc.gridwidth = 2;
    panelTop.add(antonymsCheckBox, gbc);

    // panelCenter
    categoryLabel = new JLabel();
    gbc.gridy = 0;
    gbc.insets = new Insets(10, 10, 0, 10);
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    panelCenter.add(categoryLabel, gbc);
    synonymsLabel = new JLabel();
    gbc.gridx = 2;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    panelCenter.add(synonymsLabel, gbc);

    wordListScroll = new JScrollPane();
    wordList = new JList();
    wordListScroll.setHorizontalScrollBarPolicy(
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    wordListScroll.setOpaque(true);
    wordListScroll.setPreferredSize(new Dimension(210, 215));
    wordListScroll.getViewport().add(wordList);
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.insets = new Insets(10, 10, 0, 0);
    panelCenter.add(wordListScroll, gbc);

    relatedListScroll = new JScrollPane();
    relatedList = new JList();

    relatedListScroll.setHorizontalScrollBarPolicy(
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    relatedListScroll.setOpaque(true);
    relatedListScroll.setPreferredSize(new Dimension(208, 216));
    relatedListScroll.getViewport().add(relatedList);
    gbc.gridx = 2;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets(10, 10, 0, 10);
    panelCenter.add(relatedListScroll, gbc);

    dictionaryLabel = new JLabel();
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    panelCenter.add(dictionaryLabel, gbc);

    languageCombo = new JComboBox();
    gbc.gridx = 1;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    panelCenter.add(languageCombo, gbc);

    changeLanguageButton = new JButton();
    gbc.gridx = 2;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    panelCenter.add(changeLanguageButton, gbc);

    // panelBottom
    insertButton = new JButton();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.insets = new Insets(10, 5, 10, 0);
    panelBottom.add(insertButton, gbc);
    closeButton = new JButton();
    gbc.gridx = 1;
    panelBottom.add(closeButton, gbc);

    // main panel
    pane.add(panelTop, BorderLayout.NORTH);
    pane.add(panelCenter, BorderLayout.CENTER);
    pane.add(panelBottom, BorderLayout.SOUTH);

    // A single handler serves every button and the text field and dispatches on the event source.
    ActionHandler al = new ActionHandler();
    wordField.addActionListener(al);
    lookupButton.addActionListener(al);
    changeLanguageButton.addActionListener(al);

    ListSelectionHandler lsl = new ListSelectionHandler();
    relatedList.addListSelectionListener(lsl);
    insertButton.addActionListener(al);
    closeButton.addActionListener(al);
    wordList.addListSelectionListener(lsl);

    wordValues = new Vector();
    updating = false;

    wordListModel = new DefaultListModel();
    wordList.setModel(wordListModel);
    relatedListModel = new DefaultListModel();
    relatedList.setModel(relatedListModel);

    // Besides the Insert button, a double-click on a related word also inserts it.
    relatedList.addMouseListener(new DoubleClickHandler());
    // pack sizes the dialog from the preferred sizes above before resizing is switched off.
    pack();
    setResizable(false);
  }

  public ThesaurusDialog(EditorBean2 session, Frame frame, EditorController controller, int[] selection)
  {
    this(frame, session);
    this.host = controller;
    // The host is asked with false here and with true in onLanguageChanged.
    thesaurus = host.getThesaurus(session.getClipboardName(), false);

    // Optional map from language key to display name; it may be null, and a key missing from it
    // falls back to the language string for that key.
    HashMap displayNames = (HashMap) session.getObjectValue("displaynames");
    languageKeys = session.getListItems();
    // With no language keys the dictionary controls are disabled and the combo gets only a blank
    // item.
    if (languageKeys == null || languageKeys.isEmpty())
    {
      dictionaryLabel.setEnabled(false);
      changeLanguageButton.setEnabled(false);
      languageCombo.setEnabled(false);
      languageCombo.addItem("            ");
    }
    else
    {
      Enumeration langKeysEnum = languageKeys.elements();
      String curDict = session.getDocumentTitle();
      while (langKeysEnum.hasMoreElements())
      {
        String langKey = (String) langKeysEnum.nextElement();
        String dictItem = null;
        if (displayNames != null)
          dictItem = (String) displayNames.get(langKey);
        if (dictItem != null)
          languageCombo.addItem(dictItem);
        else
          languageCombo.addItem(session.getLangBase().getString(langKey));
      }
      // indexOf gives -1 when the current title is not among the keys, which clears the combo
      // selection; any exception from the selection is swallowed.
      try
      {
        languageCombo.setSelectedIndex(languageKeys.indexOf(curDict));
      } catch (Exception e) {}
    }

    wordLabel.setText(session.getLangBase().getString("THESAURUS_WORD"));
    lookupButton.setText(session.getLangBase().getString("THESAURUS_LOOKUP"));
    antonymsCheckBox.setText(session.getLangBase().getString("THESAURUS_ANT"));
    categoryLabel.setText(session.getLangBase().getString("THESAURUS_CAT"));
    synonymsLabel.setText(session.getLangBase().getString("THESAURUS_SYN"));
    insertButton.setText(session.getLangBase().getString("INS"));
    closeButton.setText(session.getLangBase().getString("CLOSE"));
    dictionaryLabel.setText(session.getLangBase().getString("DICT"));
    changeLanguageButton.setText(session.getLangBase().getString("CHGLANG"));
    // selection holds start and end offsets, so the length is end minus start; e.g. {4, 9} reads 5
    // characters from offset 4.
    selectedText = session.getTextRange(selection[0], selection[1] - selection[0]);

    // A non-empty selection is copied into the field and looked up at once, so the lists are
    // already filled when the dialog appears.
    if (selectedText.length() > 0)
    {
      wordField.setText(selectedText);
      lookup();
    }
  }

  /**
   * Hook for subclasses to add actions to the rootpane of the dialog.
   * Make pressing the ESC key dispose the dialog.
   */
  protected JRootPane createRootPane()
  {
    // WHEN_IN_FOCUSED_WINDOW makes ESC dispose the dialog whichever child component has focus.
    JRootPane rootpane = new JRootPane();
    rootpane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke("ESCAPE"),
        "dispose");
    rootpane.getActionMap().put(
        "dispose",
        new AbstractAction()
    {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        dispose();
      }
    });

    return rootpane;
  }

  /**
   * Returns null when no related word is selected, which onInsert treats as nothing to insert.
   */
  public String getSelectedRelated()
  {
    return (String) relatedList.getSelectedValue();
  }

  protected void lookup()
  {
    String key = wordField.getText();
    // Set before the lists are cleared and reselected so onWordSelected ignores those events;
    // updateRelated is then called once at the end.
    updating = true;
    Enumeration keys = thesaurus.findEntries(key);
    wordListModel.clear();
    wordValues.removeAllElements();
    wordList.clearSelection();
    // Antonyms are gathered only when the checkbox is selected, one per entry that has one.
    WordSet antonyms = new WordSet();
    if (keys.hasMoreElements())
    {
      while (keys.hasMoreElements())
      {
        key = (String) keys.nextElement();
        wordListModel.addElement(key);
        wordValues.addElement(key);
        if (antonymsCheckBox.isSelected())
        {
          String ant = thesaurus.getAntonym(key);
          if (ant != null)
            antonyms.add(ant);
        }
      }
      // Example: entries e1 and e2 with antonym a1 give rows e1, e2, "", "Antonyms:", a1 and
      // values e1, e2, "", "", a1, so the two filler rows never drive a related lookup.
      if (antonyms.size() > 0)
      {
        wordListModel.addElement("");
        wordValues.addElement("");
        wordListModel.addElement("Antonyms:");
        wordValues.addElement("");
        Enumeration antiter = antonyms.elements();
        while (antiter.hasMoreElements())
        {
          key = (String) antiter.nextElement();
          wordListModel.addElement(key);
          wordValues.addElement(key);
        }
      }
      // Selecting the first entry fires no related update here because updating is still true; the
      // explicit call below does it.
      wordList.setSelectedIndex(0);
    }
    else
    {
      // The placeholder row has an empty value, so updateRelated does not look it up.
      wordListModel.addElement("Not found.");
      wordValues.addElement("");
    }
    updating = false;
    updateRelated();
  }

  static final String DRILL_DOWN_MARKER = ">..";

  protected void updateRelated()
  {
    // Prevents recursion when clearing the related list fires selection events.
    if (updating)
      return;
    updating = true;
    int idx = wordList.getSelectedIndex();
    // The index is -1 when nothing is selected, e.g. after onRelatedSelected clears the entry
    // list.
    if (idx >= 0 && idx < wordValues.size())
    {
      String word = (String) wordValues.elementAt(idx);
      // Empty values belong to filler rows; selecting one leaves the related list as it was.
      if (word.length() > 0)
      {
        relatedListModel.clear();
        relatedList.clearSelection();
        // Entries starting with "/" get the marker as their first related row.
        if (word.startsWith("/"))
          relatedListModel.addElement(DRILL_DOWN_MARKER);
        Enumeration cats = thesaurus.getRelated(word);
        while (cats.hasMoreElements())
        {
          word = (String) cats.nextElement();
          relatedListModel.addElement(word);
        }
      }
    }
    updating = false;
  }

  void onWordAction(ActionEvent ae)
  {
    lookup();
  }

  void onRelatedSelected(ListSelectionEvent lse)
  {
    String newWord = (String) relatedList.getSelectedValue();
    // The picked word is only copied into the field, not looked up; clearing the entry selection
    // fires onWordSelected, which finds index -1 and changes nothing.
    if (newWord != null && !newWord.equals(wordField.getText()))
    {
      wordList.clearSelection();
      wordField.setText(newWord);
    }
  }

  void onLanguageChanged(ActionEvent ae)
  {
    // The outer catch swallows failures before the switch, e.g. elementAt(-1) when the combo has
    // no selection.
    try
    {
      int index = languageCombo.getSelectedIndex();
      String key = (String) languageKeys.elementAt(index);
      String oldKey = session.getDocumentTitle();
      if (!key.equals(oldKey))
      {
        // Only a key different from the current one makes the host return a new thesaurus, which
        // is then used to look up the current word again. If that fails, the previous language
        // and thesaurus are restored.
        Thesaurus oldThesaurus = thesaurus;
        // The new key is stored on the session before the host is asked for the thesaurus.
        session.setHighlight(key);
        try
        {
          thesaurus = host.getThesaurus(session.getClipboardName(), true);
          if (thesaurus == null)
            throw new IllegalStateException("No thesaurus for " + key);
          lookup();
        }
        catch (Exception e)
        {
          session.setHighlight(oldKey);
          thesaurus = oldThesaurus;
          // Puts the combo back on the old language so it matches the restored thesaurus.
          languageCombo.setSelectedIndex(languageKeys.indexOf(oldKey));
          getToolkit().beep();
          // The word is looked up again only if an old thesaurus exists to look it up in.
          if (thesaurus != null)
            lookup();
        }
      }
    }
    catch (Exception e){}
  }

  void onInsert(ActionEvent ae)
  {
    if(getSelectedRelated() != null)
    {
      String word = getSelectedRelated();
      // Examples: selection "HOUSE" turns "home" into "HOME"; "House" gives "Home"; "house" leaves
      // "home". A selection starting with a non-letter such as "3d" also capitalises the first
      // letter, since "3" equals its upper case.
      String origText = selectedText.toUpperCase();
      // Match the case of the originally selected text, if there was any
      if (selectedText.length() > 0 && origText.equals(selectedText))
        word = word.toUpperCase();
      else if (selectedText.length() > 0 && origText.substring(0, 1).equals(selectedText.substring(0, 1)))
      {
        String lower = word.substring(0, 1);
        String upper = lower.toUpperCase();
        StringBuffer buf = new StringBuffer(word);
        buf.replace(0, 1, upper);
        word = buf.toString();
      }
      // The word is typed into the session first; the dialog is then hidden and disposed.
      session.typeText(word);
      setVisible(false);
      dispose();
    }
  }

  void onClose(ActionEvent ae)
  {
    setVisible(false);
    dispose();
  }

  /**
   * Skips events fired while lookup or updateRelated is filling the lists.
   */
  void onWordSelected(ListSelectionEvent lse)
  {
    if (updating)
      return;
    updateRelated();
  }

  class ActionHandler implements ActionListener
  {
    public void actionPerformed(ActionEvent ae)
    {
      Object src = ae.getSource();
      // Pressing Enter in the text field and clicking Lookup both run a lookup.
      if (src == lookupButton || src == wordField)
        onWordAction(ae);
      else if (src == closeButton)
        onClose(ae);
      else if (src == insertButton)
        onInsert(ae);
      else if (src == changeLanguageButton)
        onLanguageChanged(ae);
    }
  }

  class ListSelectionHandler implements ListSelectionListener
  {
    public void valueChanged(ListSelectionEvent e)
    {
      Object src = e.getSource();
      if (src == relatedList)
        onRelatedSelected(e);
      else if (src == wordList)
        onWordSelected(e);
    }
  }

  class DoubleClickHandler extends MouseAdapter
  {
    public void mouseClicked(MouseEvent me)
    {
      // Only a click count of exactly 2 inserts; the first click has already selected the item
      // that onInsert reads, and onInsert ignores the event it is given.
      if (me.getClickCount() == 2)
      {
        onInsert(new ActionEvent(me.getSource(), 0, "mouse double clicked"));
      }
    }
  }
}
