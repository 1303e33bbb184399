/*
 * Runs a modal find-and-replace dialog over a JTextArea. The buttons and keys lead into findNext,
 * replaceNext and replaceAll, and all three end in findNextMatch, which asks indexOfMatch for the
 * next offset and selects it in the text area. A replace swaps the current selection only when it
 * equals the search text and then searches on, so replaceAll repeats that step from one end of the
 * text. State shared between calls: caretPosition marks where the selection stood when a search
 * failed or a key was released, wrapped records that an All search restarted from the far end,
 * notFound blocks further matches until typing or an option change clears it, and replaceMode
 * turns wrapping off.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.editor.TextFieldKeyFilter;
import com.dallator.eop.bean.attribute.ErrorDialog;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

public class FindReplaceDialog extends javax.swing.JDialog
    implements ItemListener
{
    /** Not found error dialog.
    */
    protected ErrorDialog         findResultDialog = null;

    /** Editor setting bean */
    protected EditorSettings editor = null;

    protected JButton cancelButton = null;

    protected JTextField findField = null;
    protected JTextField replaceField = null;

    protected ButtonGroup directionGroup = null;

    protected JRadioButton upButton = null;
    protected JRadioButton downButton = null;
    protected JRadioButton allButton = null;

    protected JCheckBox matchCaseBox = null;
    protected JCheckBox wholeWordBox = null;

    protected JButton findNextButton = null;
    protected JButton replaceButton = null;
    protected JButton replaceAllButton = null;

    protected JTextArea textArea = null;

    /**
     * Set from the find field whenever the dialog closes through Cancel, the window close box or
     * Escape, so it can be read after the dialog is disposed.
     */
    public String findText;

    /**
     * A document Position, so its offset moves with later inserts and deletions; indexOfMatch uses
     * it as the stop point once an All search has wrapped. Null until savePosition first succeeds.
     */
    private Position caretPosition;
    /**
     * True from the moment an All search restarts at the far end until indexOfMatch next returns
     * -1.
     */
    private boolean wrapped = false;
    /**
     * Sticky failure flag: once set, findNextMatch reports failure even when a match exists, until
     * a key is typed, a checkbox or radio button changes, or replaceAll starts.
     */
    private boolean notFound = false;
    /**
     * True during replaceNext and replaceAll; indexOfMatch then does not wrap, so a replace run
     * stops at the end of the text instead of restarting from the other end.
     */
    private boolean replaceMode = false;

    /** constructs Find/Replace dialog.
    */
    public FindReplaceDialog(EditorSettings editor, JTextArea textarea, String findText) {

        // Modal dialog owned by the editor frame; its title and every label come from the editor's
        // language resource.
        super(editor.getFrame(), editor.getLanguage().getString("FIND_RPL"), true);

        // store components
        this.editor = editor;
        this.textArea = textarea;
        this.findText = findText;

        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints gridBagConstr = new GridBagConstraints();

        // One constraints object is reused for every component, so each value set here stays in
        // force until it is changed again. For example, the HORIZONTAL fill set for the find field
        // also applies to every later component, and the gridheight of 3 set for the button panel
        // also applies to both panels in row 3.
        gridBagConstr.gridwidth = 1;
        gridBagConstr.gridheight = 1;
        gridBagConstr.fill = GridBagConstraints.NONE;
        gridBagConstr.ipadx = 0;
        gridBagConstr.ipady = 0;
        gridBagConstr.insets = new Insets(5, 5, 5, 5);
        gridBagConstr.anchor = GridBagConstraints.WEST;
        gridBagConstr.weightx = 0.0;
        gridBagConstr.weighty = 0.0;

        getContentPane().setLayout(gridBag);

        // Closing with the window box behaves like Cancel and stores the find text before
        // disposing.
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent event) { confirm(); } } );

        JLabel label1 = new JLabel(editor.getLanguage().getString("FIND_WHAT"));
        gridBagConstr.gridx = 0;
        gridBagConstr.gridy = 1;
        gridBagConstr.gridwidth = 1;
        gridBag.setConstraints(label1, gridBagConstr);
        getContentPane().add(label1);

        findField = new JTextField(40);
        findField.addKeyListener(new TextFieldKeyFilter());
        gridBagConstr.gridx = 1;
        gridBagConstr.gridy = 1;
        gridBagConstr.weightx = 1.0;
        gridBagConstr.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstr.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(findField, gridBagConstr);
        getContentPane().add(findField);
        // A non-null initial search string is preselected so that typing replaces it at once.
        if (findText != null)
        {
            findField.setText(findText);
            findField.select(0, findText.length());
        }
        JLabel label2 = new JLabel(editor.getLanguage().getString("RPL_WITH"));
        gridBagConstr.gridheight = 1;
        gridBagConstr.gridx = 0;
        gridBagConstr.gridy = 2;
        gridBagConstr.weightx = 0.0;
        gridBagConstr.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(label2, gridBagConstr);
        getContentPane().add(label2);

        replaceField = new JTextField(40);
        replaceField.addKeyListener(new TextFieldKeyFilter());
        gridBagConstr.gridx = 1;
        gridBagConstr.gridy = 2;
        gridBagConstr.weightx = 1.0;
        gridBagConstr.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstr.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(replaceField, gridBagConstr);
        getContentPane().add(replaceField);

        JPanel buttonPanel = new JPanel();
        GridLayout grid = new GridLayout(4, 1);
        grid.setVgap(5);
        buttonPanel.setLayout(grid);

        findNextButton = new JButton(editor.getLanguage().getString("FIND_NXT"));
        buttonPanel.add(findNextButton);

        replaceButton = new JButton(editor.getLanguage().getString("RPL"));
        buttonPanel.add(replaceButton);

        replaceAllButton = new JButton(editor.getLanguage().getString("RPL_ALL"));
        buttonPanel.add(replaceAllButton);

        cancelButton = new JButton(editor.getLanguage().getString("BTN_CANCEL"));
        buttonPanel.add(cancelButton);

        // The three action buttons start enabled only when the find field already has text;
        // keyReleased keeps them in step afterwards.
        if (findField.getText().length()>0)
        {
            findNextButton.setEnabled(true);
            replaceButton.setEnabled(true);
            replaceAllButton.setEnabled(true);
        }
        else
        {
            findNextButton.setEnabled(false);
            replaceButton.setEnabled(false);
            replaceAllButton.setEnabled(false);
        }

        // The button panel sits in column 2 and spans three rows, beside the two text fields and
        // the options row.
        gridBagConstr.gridx = 2;
        gridBagConstr.gridy = 1;
        gridBagConstr.gridheight = 3;
        gridBagConstr.weightx = 0.0;
        gridBagConstr.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(buttonPanel, gridBagConstr);
        getContentPane().add(buttonPanel);

        JPanel optionsPanel = new JPanel();
        GridLayout directionPanelLayout = new GridLayout(2, 1);
        directionPanelLayout.setVgap(5);
        optionsPanel.setLayout(directionPanelLayout);

        matchCaseBox = new JCheckBox(editor.getLanguage().getString("MATCH_CASE"));
        // The checkboxes and radio buttons notify itemStateChanged, so changing an option clears
        // the sticky notFound flag.
        matchCaseBox.addItemListener(this);
        optionsPanel.add(matchCaseBox);

        wholeWordBox = new JCheckBox(editor.getLanguage().getString("FWW"));
        wholeWordBox.addItemListener(this);
        optionsPanel.add(wholeWordBox);
        gridBagConstr.gridx = 0;
        gridBagConstr.gridy = 3;
        gridBagConstr.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(optionsPanel, gridBagConstr);
        getContentPane().add(optionsPanel);

        JPanel directionPanel = new JPanel();
        directionPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        directionGroup = new ButtonGroup();

        JLabel directionLabel = new JLabel(editor.getLanguage().getString("DIR"));
        upButton = new JRadioButton(editor.getLanguage().getString("UP"), false);
        directionGroup.add(upButton);
        downButton = new JRadioButton(editor.getLanguage().getString("DWN"), true);
        directionGroup.add(downButton);

        // All is already selected when it is added, but Down holds the group's selection, so the
        // ButtonGroup deselects All and Down is the starting direction.
        allButton = new JRadioButton(editor.getLanguage().getString("ALL"), true);
        allButton.addItemListener(this);
        downButton.addItemListener(this);
        upButton.addItemListener(this);
        directionGroup.add(allButton);
        directionPanel.add(directionLabel);
        directionPanel.add(upButton);
        directionPanel.add(downButton);
        directionPanel.add(allButton);

        gridBagConstr.gridx = 1;
        gridBagConstr.gridy = 3;
        gridBagConstr.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(directionPanel, gridBagConstr);
        getContentPane().add(directionPanel);

        // add action listeners...
        ActionHandler actionHandler = new ActionHandler();

        // All four buttons share one handler, which dispatches on the event source.
        cancelButton.addActionListener(actionHandler);
        replaceButton.addActionListener(actionHandler);
        replaceAllButton.addActionListener(actionHandler);
        findNextButton.addActionListener(actionHandler);

        // now add key listener
        KeyHandler keyHandler = new KeyHandler();
        // Keys pressed in the two text fields, the Up and Down buttons and the match-case box go
        // through KeyHandler: Escape closes, typing clears notFound, and each key release
        // re-checks the find field.
        findField.addKeyListener(keyHandler);
        replaceField.addKeyListener(keyHandler);

        upButton.addKeyListener(keyHandler);
        downButton.addKeyListener(keyHandler);
        matchCaseBox.addKeyListener(keyHandler);


        pack();
        setResizable(false);
        }

    /**
     * Shared by Cancel and window closing: records the find field's text in findText before
     * releasing the dialog.
     */
    void confirm()
    {
        findText = findField.getText();
        dispose();
    }

    /**
     * Clears replaceMode so an All search may wrap, then shows a not-found message naming the
     * search text when findNextMatch fails, including when the sticky notFound flag blocks it.
     */
    void findNext()
    {
        replaceMode = false;
        if (!findNextMatch())
        {
            findResultDialog = new ErrorDialog(editor, editor.getLanguage().getString("FIND_RPL"),
                       editor.getLanguage().getString("CNT_FIND") + " \"" + findField.getText() + "\"");
            findResultDialog.show();
        }
    }
    /**
     * Turns replaceMode on, so the follow-up search does not wrap, and reports not found when
     * replaceAndFind finds no next match.
     */
    void replaceNext()
    {
        replaceMode = true;

        if (!replaceAndFind())
        {
            findResultDialog = new ErrorDialog(editor, editor.getLanguage().getString("FIND_RPL"),
                       editor.getLanguage().getString("CNT_FIND") + " \"" + findField.getText() + "\"");
            findResultDialog.show();
        }
    }
    /**
     * Clears the sticky flag first so an earlier failure cannot stop the run before it starts;
     * unlike the other two actions, it shows no message when nothing matches.
     */
    void replaceAll()
    {
        notFound = false;
        replaceMode = true;
        replaceAllMatches();
    }
    // ItemListener interface implementation

    /** Called when a checkbox or radio button is selected
    *   or deselected. */
    public void itemStateChanged(ItemEvent e)
    {
        // Both selection and deselection reset the failure flag, so the next search runs with the
        // new options.
        if (e.getStateChange() == ItemEvent.SELECTED ||
            e.getStateChange() == ItemEvent.DESELECTED)
            notFound = false;
    }

    /** search for a single string*/
    private boolean findNextMatch()
    {
        // Reads the pattern and the whole text afresh on each call and starts from the selection
        // start, which after a previous match is that match's first character.
        String findText = findField.getText();
        String textAreaString = textArea.getText();
        int startPosition;
        startPosition = textArea.getSelectionStart();
        // modify case sensitivity
        String selectedText = textArea.getSelectedText();
        // Without match case both strings are lowercased, and the offsets found in the lowered
        // text are used directly as offsets into the text area.
        if (matchCaseBox.isSelected() == false)
        {
            textAreaString = textAreaString.toLowerCase();
            findText = findText.toLowerCase();
        }
        // check, if the searchstring is already selected;
        // if so, move the start by one in the search direction.
        if (findText.equalsIgnoreCase(selectedText)) {
            if (downButton.isSelected() == true)
                startPosition++;
            else
                startPosition--;
        }
        // and now search!
        int index = indexOfMatch(findText, textAreaString, startPosition);
        // A miss sets notFound and records where the search stood, so a later wrapped All search
        // knows where to stop.
        if (index == -1)
        {
            notFound = true;
            savePosition();
            return false;
        }
        else if (notFound == true)
        {
            // A match is ignored while notFound is still set from an earlier failure; the position
            // is refreshed and failure is reported again.
            savePosition();
            return false;
        }
        else
        {
            // The selection end is the match offset plus the pattern length, and the caret and
            // selection highlight are made visible.
            textArea.setSelectionStart(index);
            textArea.setSelectionEnd(index + findText.length());
            textArea.getCaret().setVisible(true);
            textArea.getCaret().setSelectionVisible(true);
            return true;
        }
    }

    /**
     * Returns the offset of the next match at or past startPosition, or -1. Down searches forward
     * with indexOf; Up and All both search backward with lastIndexOf. bound is where a wrapped
     * search restarts: offset 0 going forward, the text length going backward.
     */
    private int indexOfMatch(String findText, String textAreaString, int startPosition)
    {
        int bound;
        int foundAt;

        if (downButton.isSelected() == true)
        {
            bound = 0;
            foundAt = textAreaString.indexOf(findText, startPosition);
        }
        else
        {
            bound = textAreaString.length();
            foundAt = textAreaString.lastIndexOf(findText, startPosition);
        }

        // text not found!
        if (foundAt == -1)
        {
            // Wraps only for All, only outside replace mode and only once; a second miss clears
            // wrapped and ends the search with -1.
            if (allButton.isSelected() != true || replaceMode || wrapped)
            {
                wrapped = false;
                return foundAt;
            }
            else
            {
                wrapped = true;
                return indexOfMatch(findText, textAreaString, bound);
            }
        }
        // text found, but
        if (allButton.isSelected())
        {
            // After a wrap, a match at or before the saved position means the search has come all
            // the way round, so it stops with -1. Example: text 'x ab', pattern 'ab', a search
            // from 1 finds nothing, wraps to 4 and matches at 2; with the saved offset at 1 it
            // returns 2, with the saved offset at 3 it returns -1.
            if (caretPosition != null && caretPosition.getOffset() >= foundAt && wrapped)
            {
                wrapped = false;
                return -1;
            }
        }
        // A whole-word miss retries one character past the candidate in the search direction, so
        // overlapping later matches are still checked. Example: 'cat concat', pattern 'cat', Down
        // from 1: indexOf finds 7, but 'n' at 6 is a letter, so the retry from 8 returns -1.
        if (wholeWordBox.isSelected())
        {
            if (isWholeWord(textAreaString, foundAt, findText.length()))
                return foundAt;
            else
            {
                if (downButton.isSelected() == true)
                    return indexOfMatch(findText, textAreaString, foundAt + 1);
                else
                    return indexOfMatch(findText, textAreaString, foundAt - 1);
            }
        }
        else
            return foundAt;
    }

    /**
     * Stores the selection start as a document Position that shifts with later edits; if the
     * offset is rejected, the previous position is kept and the exception is printed.
     */
    private void savePosition()
    {
        try {
            caretPosition = textArea.getDocument().createPosition(textArea.getSelectionStart());
        } catch (BadLocationException exc) {
            System.out.println(exc);
        }
    }

    /**
     * A match is a whole word when the characters just before and just after it are both
     * boundaries.
     */
    private boolean isWholeWord(String textAreaString, int start, int length)
    {
        if (isBoundary(textAreaString, start - 1)
            && isBoundary(textAreaString,start + length))
            return true;
        else
            return false;
    }

    /**
     * Offsets outside the string, such as -1 before the first character, count as boundaries, as
     * does any character that is not a letter or digit, so 'cat' in 'cat_x' or 'cat-x' is a whole
     * word.
     */
    private boolean isBoundary(String textAreaString, int pos)
    {
        if (pos < 0 || pos >= textAreaString.length())
            return true;
        if (Character.isLetterOrDigit(textAreaString.charAt( pos ) ))
            return false;
        else
            return true;
    }

    /**
     * Replaces only when the current selection is exactly the pattern (ignoring case without match
     * case), so the first call after the caret moves only finds. Either way it ends by searching
     * on and returns whether that search found a match.
     */
    private boolean replaceAndFind()
    {
        String findText = findField.getText();
        String replaceText = replaceField.getText();
        String selectedText = textArea.getSelectedText();
        int start = textArea.getSelectionStart();
        boolean replaced = false;
        if (matchCaseBox.isSelected())
            if (findText.equals(selectedText))  {
                textArea.replaceSelection(replaceText);
                replaced = true;
            }
        if (!matchCaseBox.isSelected())
            if (findText.equalsIgnoreCase(selectedText)) {
                textArea.replaceSelection(replaceText);
                replaced = true;
            }
        if (replaced && downButton.isSelected() == false)
        {
            // Upward, the search continues before the inserted text so it is not matched again.
            if (start < findText.length())
                return false;
            // The early return keeps the caret offset from going negative, which setCaretPosition
            // rejects. Moving the caret also drops the selection, so findNextMatch starts from the
            // new offset. Example: pattern 'abc' replaced at 10 moves the caret to 7.
            textArea.setCaretPosition(start - findText.length());
        }
        return findNextMatch();
    }

    /**
     * Starts at the beginning of the text for Down and at the end otherwise, then loops. Each pass
     * replaces the match selected by the pass before and selects the next one, until
     * replaceAndFind reports no further match. Going down, the search resumes after the inserted
     * text, because replaceSelection leaves the caret at its end.
     */
    private void replaceAllMatches()
    {
        if (downButton.isSelected() == true)
            textArea.setCaretPosition(0);
        else
            textArea.setCaretPosition(textArea.getText().length());

        while (replaceAndFind()) {}
    }

    /**
     * Dispatches on the button that raised the event; Cancel closes the dialog, while the other
     * buttons run their action and leave it open.
     */
    class ActionHandler implements ActionListener {
        /** Action event handler.
        */
        public void actionPerformed(ActionEvent e) {

            Object object = e.getSource();

            if (object == cancelButton) confirm();
            if (object == findNextButton) findNext();
            if (object == replaceButton) replaceNext();
            if (object == replaceAllButton) replaceAll();

        }
    }

    class KeyHandler implements KeyListener {
    /** KeyListener implementation
    */

        /** Key pressed event handler */
        public void keyPressed(KeyEvent e) {

            // Escape closes the dialog like Cancel and keeps the find text.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                findText = findField.getText();
                dispose();
            }
            else            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                if (e.getComponent().equals(cancelButton))
                {
                    findText = findField.getText();
                    dispose();
                }
                else {
                    if (e.getComponent().equals(findNextButton))
                        findNext();
                    if (e.getComponent().equals(replaceButton))
                        replaceNext();
                    if (e.getComponent().equals(replaceAllButton))
                        replaceAll();
                }
            }
        }

        /** Key typed in event handler */
        public void keyTyped(KeyEvent e) {
            // Typing clears the failure flag so the next search runs afresh.
            notFound = false;
        }

        /** Key released event handler */
        public void keyReleased(KeyEvent e) {


            // After every key release the action buttons follow whether the find field is empty,
            // and a non-empty field also saves the selection start as the stop point for a wrapped
            // All search.
            if (findField.getText().length()>0)
            {
                findNextButton.setEnabled(true);
                replaceButton.setEnabled(true);
                replaceAllButton.setEnabled(true);
                savePosition();
            }
            else
            {
                findNextButton.setEnabled(false);
                replaceButton.setEnabled(false);
                replaceAllButton.setEnabled(false);
            }

        }
    }
}
