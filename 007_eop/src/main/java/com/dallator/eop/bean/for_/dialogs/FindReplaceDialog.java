/*
 * Shows a modal find-and-replace form over the editor frame and turns button presses and Enter
 * keys into calls on the shared SearchReplacer. Each call reads the search text, replacement,
 * Match Case, Whole Word and direction from the controls at that moment. Find Next, Replace and
 * Replace All stay disabled while the search field is empty, both at construction and after every
 * key release. Every way of closing (Cancel, Escape, window close) first copies the search field
 * into findText, so the opener can read the last search string once the modal show returns. A
 * failed find or replace opens a MessageDialog that names the text.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.editor.util.SearchReplacer;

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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class FindReplaceDialog extends JDialog {
	protected MessageDialog messageDialog = null;
	protected EditorState application = null;
	protected JButton cancelButton = null;
	protected JTextField findField = null;
	protected JTextField replaceField = null;
	protected ButtonGroup buttonGroup = null;
	protected JRadioButton upRadio = null;
	protected JRadioButton downRadio = null;
	protected JRadioButton allRadio = null;
	protected JCheckBox matchCaseBox = null;
	protected JCheckBox wholeWordBox = null;
	protected JButton findNextButton = null;
	protected JButton replaceButton = null;
	protected JButton replaceAllButton = null;
	/**
	 * Public so the opener can read it after the dialog closes; it starts as the constructor
	 * argument and is overwritten with the field text on every close path.
	 */
	public String findText;
	protected SearchReplacer searcher = null;

	/** Constructor with findText */
	public FindReplaceDialog(
		EditorState editor,
		SearchReplacer searcher,
		String s) {
		// The modal flag is true, so showing the dialog blocks the caller until dispose runs.
		super(editor.getFrame(), editor.getLangBase().getString("FIND_RPL"), true);
			
		application = editor;
		findText = s;
		this.searcher = searcher;

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;

		getContentPane().setLayout(layout);

		// Closing from the title bar keeps the typed search text, the same as Cancel and Escape.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				findText = findField.getText();
				dispose();
			}
		});
		
		JLabel findLabel =
			new JLabel(application.getLangBase().getString("FIND_WHAT"));
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		layout.setConstraints(findLabel, gbc);
		getContentPane().add(findLabel);
		
		findField = new JTextField(40);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.EAST;
		layout.setConstraints(findField, gbc);
		getContentPane().add(findField);
		
		// This preselects a given string
		if (findText != null) {
			findField.setText(findText);
			// Selecting the whole preset text lets the first keystroke replace it; a null argument
			// leaves the field empty and the action buttons disabled below.
			findField.select(0, findText.length());
		}
		
		JLabel replaceLabel =
			new JLabel(application.getLangBase().getString("RPL_WITH"));
		gbc.gridheight = 1;
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weightx = 0.0;
		gbc.anchor = GridBagConstraints.WEST;
		layout.setConstraints(replaceLabel, gbc);
		getContentPane().add(replaceLabel);
		
		replaceField = new JTextField(40);
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.EAST;
		layout.setConstraints(replaceField, gbc);
		getContentPane().add(replaceField);
		
		JPanel panel = new JPanel();
		GridLayout gl = new GridLayout(4, 1);
		gl.setVgap(5);
		panel.setLayout(gl);
		findNextButton =
			new JButton(application.getLangBase().getString("FIND_NXT"));
		panel.add(findNextButton);
		replaceButton =
			new JButton(application.getLangBase().getString("RPL"));
		panel.add(replaceButton);
		replaceAllButton =
			new JButton(application.getLangBase().getString("RPL_ALL"));
		panel.add(replaceAllButton);
		cancelButton =
			new JButton(application.getLangBase().getString("BTN_CANCEL"));
		panel.add(cancelButton);
		// This initial state mirrors keyReleased: opened with "foo" the three action buttons start
		// enabled, while opened with null or "" they start disabled.
		if (findField.getText().length() > 0) {
			findNextButton.setEnabled(true);
			replaceButton.setEnabled(true);
			replaceAllButton.setEnabled(true);
		} else {
			findNextButton.setEnabled(false);
			replaceButton.setEnabled(false);
			replaceAllButton.setEnabled(false);
		}
			
		gbc.gridx = 2;
		gbc.gridy = 1;
		// A gridheight of 3 lets the button column span rows 1 to 3 on the right.
		gbc.gridheight = 3;
		gbc.weightx = 0.0;
		gbc.anchor = GridBagConstraints.EAST;
		layout.setConstraints(panel, gbc);
		getContentPane().add(panel);
		
		JPanel panel2 = new JPanel();
		GridLayout gl2 = new GridLayout(2, 1);
		gl2.setVgap(5);
		panel2.setLayout(gl2);
		matchCaseBox =
			new JCheckBox(application.getLangBase().getString("MATCH_CASE"));
		panel2.add(matchCaseBox);
		wholeWordBox =
			new JCheckBox(application.getLangBase().getString("FWW"));
		panel2.add(wholeWordBox);
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.WEST;
		layout.setConstraints(panel2, gbc);
		getContentPane().add(panel2);
		
		JPanel panel3 = new JPanel();
		panel3.setLayout(new FlowLayout(FlowLayout.RIGHT));
	
		buttonGroup = new ButtonGroup();
		JLabel dirLabel =
			new JLabel(application.getLangBase().getString("DIR"));
		upRadio =
			new JRadioButton(application.getLangBase().getString("UP"), false);
		buttonGroup.add(upRadio);
		downRadio =
			new JRadioButton(application.getLangBase().getString("DWN"), true);
		buttonGroup.add(downRadio);
		// This button is constructed selected, but downRadio is already the group's selection, so
		// ButtonGroup.add clears this one and Down is the starting direction.
		allRadio =
			new JRadioButton(application.getLangBase().getString("ALL"), true);
		allRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// Only the SELECTED transition refreshes the searcher's limit from the spell
					// checker; deselecting All leaves the limit unchanged.
					FindReplaceDialog.this.searcher.setLimit(application.getSpellChecker().getSearchLimit());
				}
			}
		});
		buttonGroup.add(allRadio);
		panel3.add(dirLabel);
		panel3.add(upRadio);
		panel3.add(downRadio);
		panel3.add(allRadio);

		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.EAST;
		layout.setConstraints(panel3, gbc);
		getContentPane().add(panel3);

		// One handler serves all four buttons and dispatches on the event source.
		ActionHandler actionHandler = new ActionHandler();
		cancelButton.addActionListener(actionHandler);
		replaceButton.addActionListener(actionHandler);
		replaceAllButton.addActionListener(actionHandler);
		findNextButton.addActionListener(actionHandler);
	
		// Components with this listener get Escape and Enter handling and re-check the button
		// enabling after each key.
		KeyHandler keyHandler = new KeyHandler();
		findField.addKeyListener(keyHandler);
		replaceField.addKeyListener(keyHandler);
		upRadio.addKeyListener(keyHandler);
		downRadio.addKeyListener(keyHandler);
		matchCaseBox.addKeyListener(keyHandler);
		findNextButton.addKeyListener(keyHandler);
		replaceButton.addKeyListener(keyHandler);
		replaceAllButton.addKeyListener(keyHandler);
		cancelButton.addKeyListener(keyHandler);

		pack();
		setResizable(false);
	}

	/**
	 * Used by Cancel: it keeps the text typed so far in findText and closes without searching.
	 */
	void confirm() {
		findText = findField.getText();
		dispose();
	}

	/**
	 * The three radios share one ButtonGroup, so at most one branch runs per call. Down searches
	 * forward and passes false as the last flag, Up searches backward, and All searches forward
	 * and passes true.
	 */
	void findNext() {
		if (downRadio.isSelected()) {
			if (!this.searcher.findForward(
					findField.getText(),
					matchCaseBox.isSelected(),
					wholeWordBox.isSelected(),
					allRadio.isSelected())) {
				// For the search text abc, the body is the CNT_FIND string followed by a space and
				// "abc" in quotes.
				messageDialog =
					new MessageDialog(
							application,
							application.getLangBase().getString("FIND_RPL"),
							application.getLangBase().getString("CNT_FIND")+" \"" + findField.getText()+"\"");
				messageDialog.show();
			}
		}	
		if (upRadio.isSelected()) {
			if (!this.searcher.findBackward(
					findField.getText(),
					matchCaseBox.isSelected(),
					wholeWordBox.isSelected())) {
				messageDialog =
					new MessageDialog(
							application,
							application.getLangBase().getString("FIND_RPL"),
							application.getLangBase().getString("CNT_FIND")+" \"" + findField.getText()+"\"");
				messageDialog.show();
			}
		}
		if (this.allRadio.isSelected()) {
			if (!this.searcher.findForward(findField.getText(), matchCaseBox.isSelected(), wholeWordBox.isSelected(), this.allRadio.isSelected())) {
				messageDialog = new MessageDialog(application, application.getLangBase().getString("FIND_RPL"), application.getLangBase().getString("CNT_FIND")+" \"" + findField.getText()+"\"");
				messageDialog.show();
			}
		}
	}

	/**
	 * Sends both texts and every option to replaceNext. The Down state fills the direction flag,
	 * so Up and All both pass false there, and allRadio supplies its own flag.
	 */
	void replace() {
		if (!this.searcher.replaceNext(
				findField.getText(),
				replaceField.getText(),
				matchCaseBox.isSelected(),
				downRadio.isSelected(),
				wholeWordBox.isSelected(),allRadio.isSelected())) {
			messageDialog = new MessageDialog(application, application.getLangBase().getString("FIND_RPL"), application.getLangBase().getString("CNT_FIND")+" \"" + findField.getText()+"\"");
			messageDialog.show();
		}
	}

	void replaceAll() {
		// Passes true where replace passes the Down state, so the direction radios have no effect
		// on this call.
		this.searcher.replaceAll(findField.getText(), replaceField.getText(), matchCaseBox.isSelected(), true, wholeWordBox.isSelected());
	}
	

	class ActionHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == cancelButton) {
				confirm();
			}
			if (source == findNextButton) {
				findNext();
			}
			if (source == replaceButton) {
				replace();
			}
			if (source == replaceAllButton) {
				replaceAll();
			}
		}
	}

	class KeyHandler implements KeyListener {
		public void keyPressed(KeyEvent e) {
			// Escape on any listened component closes the dialog and keeps the search text.
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				findText = findField.getText();
				dispose();
			} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				if (e.getComponent().equals(cancelButton)) {
					findText = findField.getText();
					dispose();
				} else {
					// Enter on a text field, radio or checkbox matches none of these buttons and
					// does nothing.
					if (e.getComponent().equals(findNextButton))
						findNext();
					if (e.getComponent().equals(replaceButton))
						replace();
					if (e.getComponent().equals(replaceAllButton))
						replaceAll();
				}
			}
		}
		public void keyTyped(KeyEvent e) {}
		/**
		 * Checks findField whichever component had focus; for example, deleting its last character
		 * disables all three action buttons.
		 */
		public void keyReleased(KeyEvent e) {
			if ((findField.getText()).length() > 0) {
				findNextButton.setEnabled(true);
				replaceButton.setEnabled(true);
				replaceAllButton.setEnabled(true);
			} else {
				findNextButton.setEnabled(false);
				replaceButton.setEnabled(false);
				replaceAllButton.setEnabled(false);
			}
		}
	}
}
