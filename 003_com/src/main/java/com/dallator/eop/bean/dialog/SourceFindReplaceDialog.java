/*
 * A modal Swing dialog that collects find and replace text, case and whole-word options and a
 * direction, then forwards each request to a SourceTextSearcher, which does all the searching and
 * replacing. The constructor builds the layout, presets and selects any initial search text, and
 * connects one ActionHandler for button clicks and one KeyHandler for Escape, Enter and tracking
 * edits. Finding and replacing read the current control states on every call, so options take
 * effect at once. The KeyHandler enables the three action buttons only while the find field is
 * non-empty, and resets the engine whenever the find text changes. Every way of closing copies the
 * find field into findText before disposing.
 */
package com.dallator.eop.bean.dialog;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.tabs.ClipboardKeyHandler;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.editor.util.SourceTextSearcher;

/**
 * Dialog to enter Find/Replace parameters.
 */

public class SourceFindReplaceDialog extends JDialog {

    /**
     * Holds the most recent "not found" message dialog; each failed find or single replace creates
     * a new one.
     */
    protected MessageDialog resultDialog = null;
    protected EditorSettings context = null;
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
    /**
     * Starts as the constructor's initial search text. Every close path (Cancel, Escape, Enter on
     * Cancel, closing the window) overwrites it with the find field's contents, so it can be read
     * after the dialog is disposed.
     */
    public String findText;
    private SourceTextSearcher engine = null;

    public SourceFindReplaceDialog(EditorSettings c, SourceTextSearcher engine, String findText) {
        // The dialog is modal, owned by the settings' frame, and its title and every label come
        // from the settings' language strings by key.
        super(c.getFrame(), c.getLanguage().getString("FIND_RPL"), true);
        this.context = c;
        this.engine = engine;
        this.findText = findText;

        // One constraints object is reused for every component, so any value not reset carries
        // over from the one before. For example, the gridheight of 3 set for buttonPanel also
        // applies to checkPanel and radioPanel, and HORIZONTAL fill stays on after the find field.
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        getContentPane().setLayout(gridbag);

        // Closing the window keeps the same contract as close(): it captures the find text before
        // disposing.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                SourceFindReplaceDialog.this.findText = findField.getText();
                dispose();
            }
        });


        JLabel findLabel = new JLabel(this.context.getLanguage().getString("FIND_WHAT"));
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        gridbag.setConstraints(findLabel, constraints);
        getContentPane().add(findLabel);

        findField = new JTextField(40);
        findField.addKeyListener(new ClipboardKeyHandler());
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(findField, constraints);
        getContentPane().add(findField);

        // The preset text is selected in full, so typing replaces it at once.
        if (findText != null) {
            findField.setText(findText);
            findField.select(0, findText.length());
        }

        JLabel replaceLabel = new JLabel(this.context.getLanguage().getString("RPL_WITH"));
        constraints.gridheight = 1;
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        gridbag.setConstraints(replaceLabel, constraints);
        getContentPane().add(replaceLabel);

        replaceField = new JTextField(40);
        replaceField.addKeyListener(new ClipboardKeyHandler());
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(replaceField, constraints);
        getContentPane().add(replaceField);

        JPanel buttonPanel = new JPanel();
        // Four rows of equal height, one for each action button in the order they are added.
        GridLayout buttonPanelLayout = new GridLayout(4, 1);
        buttonPanelLayout.setVgap(5);
        buttonPanel.setLayout(buttonPanelLayout);
        findNextButton = new JButton(this.context.getLanguage().getString("FIND_NXT"));
        buttonPanel.add(findNextButton);
        replaceButton = new JButton(this.context.getLanguage().getString("RPL"));
        buttonPanel.add(replaceButton);
        replaceAllButton = new JButton(this.context.getLanguage().getString("RPL_ALL"));
        buttonPanel.add(replaceAllButton);
        cancelButton = new JButton(this.context.getLanguage().getString("BTN_CANCEL"));
        buttonPanel.add(cancelButton);

        // Sets the initial enabled state from the preset text; KeyHandler.keyReleased keeps it
        // current afterwards.
        if (findField.getText().length() > 0) {
            findNextButton.setEnabled(true);
            replaceButton.setEnabled(true);
            replaceAllButton.setEnabled(true);
        } else {
            findNextButton.setEnabled(false);
            replaceButton.setEnabled(false);
            replaceAllButton.setEnabled(false);
        }

        // The button column sits at gridx 2, starting on row 1 and spanning three rows beside the
        // fields and options.
        constraints.gridx = 2;
        constraints.gridy = 1;
        constraints.gridheight = 3;
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(buttonPanel, constraints);
        getContentPane().add(buttonPanel);

        JPanel checkPanel = new JPanel();
        GridLayout checkPanelLayout = new GridLayout(2, 1);
        checkPanelLayout.setVgap(5);
        checkPanel.setLayout(checkPanelLayout);
        matchCaseBox = new JCheckBox(this.context.getLanguage().getString("MATCH_CASE"));
        checkPanel.add(matchCaseBox);
        wholeWordBox = new JCheckBox(this.context.getLanguage().getString("FWW"));
        checkPanel.add(wholeWordBox);
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.anchor = GridBagConstraints.WEST;
        gridbag.setConstraints(checkPanel, constraints);
        getContentPane().add(checkPanel);

        JPanel radioPanel = new JPanel();
        radioPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        // A ButtonGroup keeps only the first selected button added to it, so Down starts selected
        // and All, although constructed as selected, starts cleared.
        directionGroup = new ButtonGroup();
        JLabel dirLabel = new JLabel(this.context.getLanguage().getString("DIR"));
        upButton = new JRadioButton(this.context.getLanguage().getString("UP"), false);
        directionGroup.add(upButton);
        downButton = new JRadioButton(this.context.getLanguage().getString("DWN"), true);
        directionGroup.add(downButton);
        allButton = new JRadioButton(this.context.getLanguage().getString("ALL"), true);
        directionGroup.add(allButton);
        radioPanel.add(dirLabel);
        radioPanel.add(upButton);
        radioPanel.add(downButton);
        radioPanel.add(allButton);
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(radioPanel, constraints);
        getContentPane().add(radioPanel);

        // A single listener serves all four buttons and dispatches on the event source.
        ActionHandler handler = new ActionHandler();
        cancelButton.addActionListener(handler);
        replaceButton.addActionListener(handler);
        replaceAllButton.addActionListener(handler);
        findNextButton.addActionListener(handler);

        KeyHandler keyHandler = new KeyHandler();
        // Only these components get the key handler; wholeWordBox and allButton do not.
        findField.addKeyListener(keyHandler);
        replaceField.addKeyListener(keyHandler);
        upButton.addKeyListener(keyHandler);
        downButton.addKeyListener(keyHandler);
        matchCaseBox.addKeyListener(keyHandler);
        cancelButton.addKeyListener(keyHandler);
        findNextButton.addKeyListener(keyHandler);
        replaceButton.addKeyListener(keyHandler);
        replaceAllButton.addKeyListener(keyHandler);

        // pack() sizes the dialog to its contents before resizing is locked.
        pack();
        setResizable(false);
    }

    void close() {
        findText = findField.getText();
        dispose();
    }

    /**
     * The message is the localized CNT_FIND text followed by the quoted search string. For
     * example, a search for abc shows that text plus ' "abc"'.
     */
    void findNext() {
        if (!findMatch()) {
            resultDialog = new MessageDialog(context,
                    context.getLanguage().getString("FIND_RPL"),
                    context.getLanguage().getString("CNT_FIND")
                    + " \"" + findField.getText() + "\"");
            resultDialog.show();
        }
    }

    void replaceCurrent() {
        if (!replaceMatch()) {
            resultDialog = new MessageDialog(context,
                    context.getLanguage().getString("FIND_RPL"),
                    context.getLanguage().getString("CNT_FIND")
                    + " \"" + findField.getText() + "\"");
            resultDialog.show();
        }
    }

    /**
     * No result message is shown here, whatever the engine does.
     */
    void replaceAll() {
        replaceAllMatches();
    }

    /**
     * Only Down calls findNext. Up and All both call findPrevious, and the All flag is passed
     * through as the last argument in both cases.
     */
    private boolean findMatch() {
        String findText = findField.getText();
        if (downButton.isSelected()) {
            return engine.findNext(findText,
                    matchCaseBox.isSelected(),
                    wholeWordBox.isSelected(),
                    allButton.isSelected());
        }
        return engine.findPrevious(findText,
                matchCaseBox.isSelected(),
                wholeWordBox.isSelected(),
                allButton.isSelected());
    }

    /**
     * Called only from keyReleased when the find text has changed, so the engine's search state
     * starts over for the new text.
     */
    private void resetEngine() {
        engine.reset();
    }


    /**
     * The direction is passed as a boolean taken from Down alone, so Up and All both send false,
     * with All's state sent separately as the last argument.
     */
    private boolean replaceMatch() {
        String findText = findField.getText();
        String replaceText = replaceField.getText();

        return engine.replaceNext(findText,
                replaceText,
                matchCaseBox.isSelected(),
                downButton.isSelected(),
                wholeWordBox.isSelected(),
                allButton.isSelected());
    }

    /**
     * Unlike the single replace, the All option is not passed here; only case, whole-word and the
     * Down state reach the engine.
     */
    private void replaceAllMatches() {
        String findText = findField.getText();
        String replaceText = replaceField.getText();

        engine.replaceAll(findText,
                replaceText,
                matchCaseBox.isSelected(),
                downButton.isSelected(),
                wholeWordBox.isSelected());
    }

    /**
     * The checks are independent ifs, but each event has one source, so at most one branch runs.
     */
    class ActionHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            Object target = e.getSource();

            if (target == cancelButton) {
                close();
            }

            if (target == findNextButton) {
                findNext();
            }

            if (target == replaceButton) {
                replaceCurrent();
            }

            if (target == replaceAllButton) {
                replaceAll();
            }
        }
    }


    /**
     * lastFindText is initialized when this handler is created in the constructor, after the find
     * field already holds the preset text, so a release without an edit does not reset the engine.
     */
    class KeyHandler implements KeyListener {
        private String lastFindText = findField.getText();

        public void keyPressed(KeyEvent ev) {
            // Escape closes from any component with this listener, capturing the find text first,
            // just like Cancel.
            if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) {
                findText = findField.getText();
                dispose();
            } else if (ev.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter acts only when a button has focus. Enter pressed in the text fields, the
                // check box or the radio buttons matches no branch and does nothing here.
                if (ev.getComponent().equals(cancelButton)) {
                    findText = findField.getText();
                    dispose();
                } else {
                    if (ev.getComponent().equals(findNextButton)) {
                        findNext();
                    }
                    if (ev.getComponent().equals(replaceButton)) {
                        replaceCurrent();
                    }
                    if (ev.getComponent().equals(replaceAllButton)) {
                        replaceAll();
                    }
                }
            }
        }

        public void keyTyped(KeyEvent ev) {
        }

        // Enables the action buttons only while there is search text; editing it restarts the search
        public void keyReleased(KeyEvent ev) {
            // This runs after every released key on any component with this handler, not only
            // after edits to the find field. The engine is reset only when the find text has
            // changed since the last release.
            String text = findField.getText();
            if (text.length() > 0) {
                findNextButton.setEnabled(true);
                replaceButton.setEnabled(true);
                replaceAllButton.setEnabled(true);
                // Comparing with the previous text avoids resetting on navigation keys or on
                // releases in other components.
                if (!text.equals(lastFindText)) {
                    resetEngine();
                }
            } else {
                findNextButton.setEnabled(false);
                replaceButton.setEnabled(false);
                replaceAllButton.setEnabled(false);
            }
            // The text is stored even when empty. After "ab" is cleared to "" and then typed again
            // as "ab", the comparison is between "" and "ab", so the engine is reset.
            lastFindText = text;
        }
    }
}
