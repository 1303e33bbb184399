/*
 * A non-modal find/replace dialog that passes search requests to a TextSearcher and remembers its
 * settings between uses. buildLayout restores the find text, replace text, checkboxes and
 * direction from the application's store properties, then wires buttons and keys to findNext,
 * replaceCurrent and replaceAll. Closing the window writes those settings back and saves them. The
 * Cancel button and Escape only record lastFindText and dispose. The searcher is reset each time
 * the dialog gains focus, and selecting the "all" direction sets the searcher's scope from the
 * event handler.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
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

import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.attribute.ErrorDialog;
import com.dallator.eop.bean.editor.TextFieldKeyFilter;
import com.dallator.eop.editor.util.TextSearcher;

/**
 * Internal find/replace dialog for simple text searching.
 * It uses the TextSearcher class to do the 'dirty' work.
 *
 */

public class FindReplaceDialog2 extends JDialog {
	/**
	 * The dialog window only needs this for displaying error messages.
	 */
	protected ErrorDialog messageDialog = null;
 
	/**
	 * The usual application settings object.
	 */
	protected EditorSettings app = null;

	/**
	 * The cancellation button.
	 */
	protected JButton cancelButton = null;

	/**
	 * The input field holding the search string.
	 */
	protected JTextField findField = null;

	/**
	 * The input field holding the replacement string.
	 */
	protected JTextField replaceField = null;

	/**
	 * The radio button group for direction.
	 */
	protected ButtonGroup directionGroup = null;

	/**
	 * The radio button for upwards direction.
	 */
	protected JRadioButton upButton = null;
	/**
	 * The radio button for downwards direction.
	 */
	protected JRadioButton downButton = null;
	/**
	 * The radio button for all direction.
	 */
	protected JRadioButton allButton = null;
	/**
	 * Input flag for case sensitive searching.
	 */
	protected JCheckBox matchCaseBox = null;

	/**
	 * When checked, matching is limited to whole words; its state is stored under
	 * "finddlgwholeword".
	 */
	protected JCheckBox wholeWordBox = null;

	/**
	 * Enabled only while the find field holds text.
	 */
	protected JButton findNextButton = null;

	protected JButton replaceButton = null;

	protected JButton replaceAllButton = null;

	/**
	 * Public so the caller can read the last search text after the dialog closes; a non-null value
	 * given to a constructor overrides the stored search text.
	 */
	public String lastFindText;

	/**
	 * Receives every find and replace request; it is reset on each focus gain and its scope is set
	 * when "all" is selected.
	 */
	protected TextSearcher searcher = null;

	/**
	 * JDialog(Frame, String) creates a non-modal dialog, so the user can keep working in the frame
	 * while it is open.
	 */
	public FindReplaceDialog2 (Frame frame,EditorSettings app, TextSearcher searcher, String lastFind) {
		super (frame, app.getLanguage ().getString ("FIND_RPL"));
		this.app = app;
		lastFindText = lastFind;
		this.searcher = searcher;
		buildLayout ();
	}

	public FindReplaceDialog2 (Dialog frame,EditorSettings app, TextSearcher searcher, String lastFind) {
		super (frame, app.getLanguage ().getString ("FIND_RPL"));
		this.app = app;
		lastFindText = lastFind;
		this.searcher = searcher;
		buildLayout ();
	}

	public FindReplaceDialog2 (
		EditorSettings app,TextSearcher searcher, String lastFind) {
			// Uses the application's main frame as the dialog's parent.
			this (app.getFrame (), app, searcher,lastFind);
	}

	private void buildLayout () {
		GridBagLayout gbl= new GridBagLayout ();
		GridBagConstraints gbc= new GridBagConstraints ();
		gbc.gridwidth= 1;
		gbc.gridheight= 1;
		gbc.fill= GridBagConstraints.NONE;
		gbc.ipadx= 0;
		gbc.ipady= 0;
		gbc.insets= new Insets (5, 5, 5, 5);
		gbc.anchor= GridBagConstraints.WEST;
		gbc.weightx= 0.0;
		gbc.weighty= 0.0;

		getContentPane ().setLayout (gbl);
		

		// Runs only for the window's close button, not for dispose(), so Cancel and Escape do not
		// persist the settings.
		addWindowListener (new WindowAdapter () {
			public void windowClosing (WindowEvent e) {
				try {
                	app.getStoreProperties ().
                	setProperty ("finddlgmatchcase", new Boolean (matchCaseBox.isSelected ()).toString());
					app.getStoreProperties ().
					setProperty ("finddlgwholeword", new Boolean (wholeWordBox.isSelected ()).toString());
                	app.getStoreProperties ().
					setProperty ("finddlgfindword", app.getOwner ().encode (findField.getText ()));
	                app.getStoreProperties ().
					setProperty ("finddlgreplaceword", app.getOwner ().encode (replaceField.getText ()));
					
					String dir;
					// The direction is stored as "all", "up" or "down", and the restore code below
					// reads back the same three words.
					if (allButton.isSelected ()) dir= "all";
					else if (upButton.isSelected ()) dir= "up";
					else dir="down";
                	app.getStoreProperties ().setProperty ("finddlgdirection", dir);
					app.saveProperties ();
				}
				catch (Exception exc) {}
				lastFindText= findField.getText ();
				dispose ();
			}	
		});

		addWindowFocusListener (new WindowAdapter () {
			public void windowGainedFocus (WindowEvent e) {
				// Resetting on every focus gain makes the searcher start fresh after the user has
				// worked in the editor between searches.
				searcher.reset ();
			}	
		});

		JLabel findLabel = new JLabel (app.getLanguage ().getString ("FIND_WHAT"));
		gbc.gridx= 0;
		gbc.gridy= 1;
		gbc.gridwidth= 1;
		gbl.setConstraints (findLabel, gbc);
		getContentPane ().add (findLabel);

		findField= new JTextField (40);
		findField.addKeyListener (new TextFieldKeyFilter ());

		gbc.gridx= 1;
		gbc.gridy= 1;
		gbc.weightx= 1.0;
		gbc.fill= GridBagConstraints.HORIZONTAL;
		gbc.anchor= GridBagConstraints.EAST;
		gbl.setConstraints (findField, gbc);
		getContentPane ().add (findField);

		if (app.getStoreProperties ().getProperty ("finddlgfindword")
			!= null) {
			findField.setText (
				app.getOwner ().decode (
					app
						.getStoreProperties ()
						.getProperty ("finddlgfindword")));
			findField.selectAll ();
		}
		// Applied after the stored word, so a caller-supplied search text takes precedence over
		// the saved one.
		if (lastFindText != null) {
			findField.setText (lastFindText);
			findField.select (0, lastFindText.length ());
		}
		
		JLabel replaceLabel= new JLabel (app.getLanguage ().getString ("RPL_WITH"));
		gbc.gridheight= 1;
		gbc.gridx= 0;
		gbc.gridy= 2;
		gbc.weightx= 0.0;
		gbc.anchor= GridBagConstraints.WEST;
 
		gbl.setConstraints (replaceLabel, gbc);
		getContentPane ().add (replaceLabel);

		replaceField= new JTextField (40);
		replaceField.addKeyListener (new TextFieldKeyFilter ());
		gbc.gridx= 1;
		gbc.gridy= 2;
		gbc.weightx= 1.0;
		gbc.fill= GridBagConstraints.HORIZONTAL;
		gbc.anchor= GridBagConstraints.EAST;
		gbl.setConstraints (replaceField, gbc);
 		getContentPane ().add (replaceField);

		if (app.getStoreProperties ().getProperty ("finddlgreplaceword")
			!= null) {
			replaceField.setText (
				app.getOwner ().decode (
					app.getStoreProperties ().getProperty
					("finddlgreplaceword")));
		}
		JPanel buttonPanel= new JPanel ();
		GridLayout bl= new GridLayout (4, 1);
		bl.setVgap (5);
		buttonPanel.setLayout (bl);

		findNextButton= new JButton (
			app.getLanguage ().getString ("FIND_NXT"));
		buttonPanel.add (findNextButton);
 
		replaceButton= new JButton (
			app.getLanguage ().getString ("RPL"));
		buttonPanel.add (replaceButton);
 
		replaceAllButton= new JButton (
			app.getLanguage ().getString ("RPL_ALL"));
		buttonPanel.add (replaceAllButton);

		cancelButton= new JButton (
			app.getLanguage ().getString ("BTN_CANCEL"));
		buttonPanel.add (cancelButton);

		// Initial enabled state; FindKeyHandler.keyReleased keeps it matching the find field
		// afterwards.
		if (findField.getText ().length () > 0) {
			findNextButton.setEnabled (true);
			replaceButton.setEnabled (true);
			replaceAllButton.setEnabled (true);
		} else {
			findNextButton.setEnabled (false);
			replaceButton.setEnabled (false);
			replaceAllButton.setEnabled (false);
		}

		gbc.gridx= 2;
		gbc.gridy= 1;
		// The four-button column spans grid rows 1 to 3, to the right of both text rows and the
		// options row.
		gbc.gridheight= 3;
		gbc.weightx= 0.0;
		gbc.anchor= GridBagConstraints.EAST;
		gbl.setConstraints (buttonPanel, gbc);
		getContentPane ().add (buttonPanel);

		JPanel cPanel= new JPanel ();
		GridLayout l= new GridLayout (2, 1);
		l.setVgap (5);
		cPanel.setLayout (l);

		matchCaseBox= new JCheckBox (
			app.getLanguage ().getString ("MATCH_CASE"));
		cPanel.add (matchCaseBox);

		if (app.getStoreProperties ().getProperty ("finddlgmatchcase")
			!= null) {
				// Only "true", in any case, checks the box; any other stored text leaves it
				// unchecked.
				matchCaseBox.setSelected (
			app.getStoreProperties ().getProperty ("finddlgmatchcase").
						equalsIgnoreCase ("true"));
		}

 		wholeWordBox= new JCheckBox (
			app.getLanguage ().getString ("FWW"));
		cPanel.add (wholeWordBox);

		if (app.getStoreProperties ().getProperty ("finddlgwholeword")
			!= null) {
				wholeWordBox.setSelected (
			app.getStoreProperties ().getProperty ("finddlgwholeword").
						equalsIgnoreCase ("true"));
		}

		gbc.gridx= 0;
		gbc.gridy= 3;
		gbc.anchor= GridBagConstraints.WEST;
 
		gbl.setConstraints (cPanel, gbc);
		getContentPane ().add (cPanel);

		JPanel rPanel= new JPanel ();
		rPanel.setLayout (new FlowLayout (FlowLayout.RIGHT));

		directionGroup= new ButtonGroup ();

		JLabel directionLabel= new JLabel(
			app.getLanguage ().getString ("DIR"));
		upButton= new JRadioButton (
			app.getLanguage ().getString ("UP"), false);
		directionGroup.add (upButton);
		downButton= new JRadioButton (
			app.getLanguage ().getString ("DWN"), true);
		directionGroup.add (downButton);
		// Created selected, but ButtonGroup.add deselects a selected button when the group already
		// has a selection, so "down" stays the default.
		allButton= new JRadioButton (
			app.getLanguage ().getString ("ALL"), true);
		
		allButton.addItemListener (new java.awt.event.ItemListener () {
		    public void itemStateChanged (java.awt.event.ItemEvent evt) {
      		    // Reacts only to selection, so deselecting "all" leaves the searcher's scope
      		    // unchanged.
      		    if (evt.getStateChange () == evt.SELECTED) {
					searcher.setScope (app.getEventHandler ().getScope ());
				}	
			}	
		});

		directionGroup.add (allButton);

		if (app.getStoreProperties ().getProperty ("finddlgdirection")
			!= null) {
				String dir= app.getStoreProperties ().getProperty
							("finddlgdirection");
				// An unrecognized stored direction leaves the "down" default in place.
				if (dir.equalsIgnoreCase ("up")) upButton.setSelected (true);		
				else if (dir.equalsIgnoreCase ("down")) downButton.setSelected (true);		
				else if (dir.equalsIgnoreCase ("all")) allButton.setSelected (true);		
			}

		rPanel.add (directionLabel);
		rPanel.add (upButton);
		rPanel.add (downButton);
		rPanel.add (allButton);

		gbc.gridx= 1;
		gbc.gridy= 3;
		gbc.anchor= GridBagConstraints.EAST;
 
		gbl.setConstraints (rPanel, gbc);
		getContentPane ().add (rPanel);


		FindActionHandler a= new FindActionHandler ();
		cancelButton.addActionListener (a);
		replaceButton.addActionListener (a);
		replaceAllButton.addActionListener (a);

		findNextButton.addActionListener (a);

		// Attached to the two text fields, the up and down buttons and the match-case box, but not
		// to the action buttons, the whole-word box or the "all" button.
		FindKeyHandler k= new FindKeyHandler ();
		findField.addKeyListener (k);
		replaceField.addKeyListener (k);
		upButton.addKeyListener (k);
		downButton.addKeyListener (k);
		matchCaseBox.addKeyListener (k);
		pack ();
		setResizable (false);
	}

	/**
	 * Closes the dialog window, accepting input of a possible searchstring.
	 *
	 */
	void accept () {
		// Same as the Escape key path: keeps the text for the caller and closes without saving the
		// settings.
		lastFindText= findField.getText ();
		dispose ();
	}

	/**
	 * Asks the app to perform a search for the search string as stated in the
	 * dialog.
	 *
	 */
	void findNext () {
		// The radio buttons are in one ButtonGroup, so at most one of the three branches below
		// runs.
		if (downButton.isSelected ()) {
			// Downward search passes false as the last flag, because allButton is not selected in
			// this branch.
			if (!searcher.findMatch (
				findField.getText (), matchCaseBox.isSelected (),
				wholeWordBox.isSelected (),
				allButton.isSelected ())) {
					messageDialog= new ErrorDialog (app, app.getLanguage ().getString ("FIND_RPL"),
					app.getLanguage ().getString ("CNT_FIND") + " " + '"' + findField.getText () + '"');
					messageDialog.setVisible (true);
					findField.selectAll ();
					findField.requestFocus ();
			}
	 	}
	 	if (upButton.isSelected ()) {
			// Upward search uses findMatchPlain, which takes no scope flag.
			if (!searcher.findMatchPlain (
				findField.getText (), matchCaseBox.isSelected (),
				wholeWordBox.isSelected ())) {
					messageDialog= new ErrorDialog (app,
					app.getLanguage ().getString ("FIND_RPL"),
					app.getLanguage ().getString ("CNT_FIND") + " " + '"' + findField.getText () + '"');
					messageDialog.setVisible (true);
					findField.selectAll ();
					findField.requestFocus ();
			}
	 	}
	 	if (allButton.isSelected ()) {
			// Here the last flag is true, so the same findMatch call runs over the scope set when
			// "all" was selected.
			if (!searcher.findMatch (
				findField.getText (), matchCaseBox.isSelected (),
				wholeWordBox.isSelected (),
				allButton.isSelected ())) {
					messageDialog= new ErrorDialog (app, app.getLanguage ().getString ("FIND_RPL"),
					app.getLanguage ().getString ("CNT_FIND") + " " + '"' + findField.getText () + '"');
					messageDialog.setVisible (true);
					findField.selectAll ();
					findField.requestFocus ();
			}
	 	}

	}

	/**
	 * Asks the app to perform a replace for the single occurrence stated in the
	 * dialog.
	 *
	 */

	void replaceCurrent () {
		// The direction reaches the searcher as two flags, one for "down" and one for "all"; "up"
		// is the case where both are false.
		if (!searcher.replaceMatch (
		findField.getText (), replaceField.getText (),
		matchCaseBox.isSelected (), downButton.isSelected (),
			wholeWordBox.isSelected (),	allButton.isSelected ())) {
			messageDialog= new ErrorDialog (app, app.getLanguage ().getString ("FIND_RPL"),
			app.getLanguage ().getString ("CNT_FIND") + " " + '"' + findField.getText () + '"');
			messageDialog.show ();
			findField.selectAll ();
			findField.requestFocus ();
		}
	}

	/**
	 * Asks the app to replace all occurrences of the search string stated in the
	 * dialog.
	 *
	 */

	void replaceAll () {
		// Passes true in the direction position whatever radio button is chosen, and reports
		// nothing when there is no match.
		searcher.replaceAllMatches (
			findField.getText (), replaceField.getText (),
			matchCaseBox.isSelected (), true, wholeWordBox.isSelected ());
	}
	
	/**
	 *	A keyadapter, handling keyboard events
	 *
	 */
	class FindKeyHandler implements KeyListener {

		/**
		 * Enter pressed in a text field or a radio button falls through to findNext, because none
		 * of those components is an action button.
		 */
		public void keyPressed (KeyEvent e) {
			if (e.getKeyCode () == KeyEvent.VK_ESCAPE) {
				lastFindText= findField.getText ();
				dispose ();
			} else if (e.getKeyCode () == KeyEvent.VK_ENTER) {
				if (e.getComponent ().equals (cancelButton)) {
					lastFindText= findField.getText ();
					dispose ();
				} else {
					if (e.getComponent ().equals (findNextButton)) findNext (); 
					if (e.getComponent ().equals (replaceButton))
						replaceCurrent ();
					if (e.getComponent ().equals (replaceAllButton))
						replaceAll ();
					else findNext ();
				}
			}
		}
		/**
		 * Runs after each key release, so the find field's contents alone decide whether the three
		 * action buttons are usable.
		 */
		public void keyReleased (KeyEvent e) {

			if (findField.getText ().length () > 0) {
				findNextButton.setEnabled (true);
				replaceButton.setEnabled (true);
				replaceAllButton.setEnabled (true);
			} else {
				findNextButton.setEnabled (false);
				replaceButton.setEnabled (false);
				replaceAllButton.setEnabled (false);
			}
		}

		public void keyTyped (KeyEvent e) {
			// dummy implementation
		}
	}

	/**
	 *	An action listener, implementing the find/replace button callback behavior.
	 */

	class FindActionHandler implements ActionListener {
		/**
		 * Cancel goes through accept, so it records lastFindText without writing the stored
		 * settings.
		 */
		public void actionPerformed (ActionEvent e) {
			Object source= e.getSource ();
			if (source == cancelButton) {
				accept ();
			}
			if (source == findNextButton) {
				findNext ();
			}
			if (source == replaceButton) {
				replaceCurrent (); 
			}
			if (source == replaceAllButton) {
				replaceAll (); 
			}
		}
	}

}
