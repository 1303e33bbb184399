/*
 * A Swing find-and-replace dialog that passes search requests from its fields and options to a
 * TextSearcher. The constructors run buildLayout, which creates the controls, restores the last
 * find text, replace text, match-case, whole-word and direction values from the editor's
 * preferences, and wires the button and key handlers. Both handlers route to findNext, replaceNext
 * and replaceAll. Those methods share the searchExhausted flag, which decides which message a
 * failed search shows, and the key handler clears it when the find text changes. Preferences are
 * written back only when the window is closed from its frame; the cancel button and Escape just
 * store searchText and dispose.
 */
package com.dallator.eop.bean.dialog;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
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

import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.tabs.ClipboardKeyHandler;
import com.dallator.eop.editor.util.TextSearcher;

public class FindReplaceDialog extends JDialog
{
	/**
	 * Replaced by a new dialog each time a find or replace-next comes up empty.
	 */
	protected MessageDialog messageDialog = null;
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
	/**
	 * The text of the find field, kept when the dialog is closed.
	 */
	public String searchText;
	/**
	 * Does all searching and replacing; this dialog only supplies the text, the options and the
	 * direction flags.
	 */
	protected TextSearcher finder = null;
	/**
	 * Set after a successful search, so that a later miss reports the end of the search.
	 */
	private boolean searchExhausted = false;


	/**
	 * A non-null s replaces any saved find text in the find field; null keeps the saved text.
	 */
	public FindReplaceDialog(Frame parent, EditorSettings editor, TextSearcher finder, String s)
	{
		super(parent, editor.getLanguage().getString("FIND_RPL"));
		this.editor = editor;
		this.searchText = s;
		this.finder = finder;

		this.buildLayout();
	}

	public FindReplaceDialog(Dialog parent, EditorSettings editor, TextSearcher finder, String s)
	{
		super(parent, editor.getLanguage().getString("FIND_RPL"));
		this.editor = editor;
		this.searchText = s;
		this.finder = finder;

		this.buildLayout();
	}

	/**
	 * Uses the editor's frame as the dialog's owner.
	 */
	public FindReplaceDialog(EditorSettings editor, TextSearcher finder, String s)
	{
		this(editor.getFrame(), editor, finder, s);
	}

	/**
	 * Builds the layout for the F&R dialog.
	 */
	private void buildLayout()
	{
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = gbc.NONE;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = gbc.WEST;
		gbc.weightx = 0;
		gbc.weighty = 0;

		this.getContentPane().setLayout(layout);

		// Window-close path: stores every option as a preference, then applies them. The texts
		// pass through formatText here and come back through escapeText when the dialog is built.
		// Any exception is swallowed, so the dialog still records searchText and disposes.
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				try
				{
					editor.getPreferences().setProperty("finddlgmatchcase", new Boolean(matchCaseBox.isSelected()).toString());
					editor.getPreferences().setProperty("finddlgwholeword", new Boolean(wholeWordBox.isSelected()).toString());
					editor.getPreferences().setProperty("finddlgfindword", editor.getContext().formatText(findField.getText()));
					editor.getPreferences().setProperty("finddlgreplaceword", editor.getContext().formatText(replaceField.getText()));
					String direction;
					// All is tested first; if neither all nor up is selected, the direction is
					// stored as down.
					if (allButton.isSelected())
					{
						direction = "all";
					}
					else if (upButton.isSelected())
					{
						direction = "up";
					}
					else
					{
						direction = "down";
					}
					editor.getPreferences().setProperty("finddlgdirection", direction);
					editor.applyCurrentPreferences();
				}
				catch (Exception e) {}
				searchText = findField.getText();
				dispose();
			}
		});

		// Each time the dialog regains focus, the finder is reset. This keeps the finder's state
		// from carrying over after the user has worked in the editor.
		this.addWindowFocusListener(new WindowAdapter()
		{
			public void windowGainedFocus(WindowEvent e)
			{
				finder.reset();
			}
		});


		JLabel lbl = new JLabel(this.editor.getLanguage().getString("FIND_WHAT"));
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		layout.setConstraints(lbl, gbc);
		this.getContentPane().add(lbl);

		findField = new JTextField(40);
		findField.addKeyListener(new ClipboardKeyHandler());
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.fill = gbc.HORIZONTAL;
		gbc.anchor = gbc.EAST;
		layout.setConstraints(findField, gbc);
		this.getContentPane().add(findField);

		// The saved find text is set first so that a non-null searchText, checked next, can
		// override it.
		if (this.editor.getPreferences().getProperty("finddlgfindword") != null)
		{
			findField.setText(editor.getContext().escapeText(editor.getPreferences().getProperty("finddlgfindword")));
			findField.selectAll();
		}

		if (this.searchText != null)
		{
			findField.setText(this.searchText);
			findField.select(0, this.searchText.length());
		}

		lbl = new JLabel(this.editor.getLanguage().getString("RPL_WITH"));
		gbc.gridheight = 1;
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weightx = 0;
		gbc.anchor = gbc.WEST;
		layout.setConstraints(lbl, gbc);
		this.getContentPane().add(lbl);

		replaceField = new JTextField(40);
		replaceField.addKeyListener(new ClipboardKeyHandler());
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.weightx = 1;
		gbc.fill = gbc.HORIZONTAL;
		gbc.anchor = gbc.EAST;
		layout.setConstraints(replaceField, gbc);
		this.getContentPane().add(replaceField);

		if (this.editor.getPreferences().getProperty("finddlgreplaceword") != null)
		{
			replaceField.setText(editor.getContext().escapeText(editor.getPreferences().getProperty("finddlgreplaceword")));
		}

		// Four rows, one for each action button, stacked in a single column.
		JPanel buttonPanel = new JPanel();
		GridLayout buttonPanelLayout = new GridLayout(4, 1);
		buttonPanelLayout.setVgap(5);
		buttonPanel.setLayout(buttonPanelLayout);

		this.findNextButton = new JButton(this.editor.getLanguage().getString("FIND_NXT"));

		buttonPanel.add(findNextButton);
		this.replaceButton = new JButton(this.editor.getLanguage().getString("RPL"));
		buttonPanel.add(replaceButton);

		this.replaceAllButton = new JButton(this.editor.getLanguage().getString("RPL_ALL"));

		buttonPanel.add(replaceAllButton);

		this.cancelButton = new JButton(this.editor.getLanguage().getString("BTN_CANCEL"));

		buttonPanel.add(cancelButton);
		// The three action buttons start enabled only when the find field already holds text.
		// After that, KeyHandler.keyReleased keeps them in step with the field.
		if (findField.getText().length() > 0)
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

		// Spans grid rows 1 to 3 in column 2, beside both text fields and the options row.
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.gridheight = 3;
		gbc.weightx = 0;
		gbc.anchor = gbc.EAST;
		layout.setConstraints(buttonPanel, gbc);
		this.getContentPane().add(buttonPanel);

		JPanel optPanel = new JPanel();
		GridLayout osLayout = new GridLayout(2, 1);
		osLayout.setVgap(5);
		optPanel.setLayout(osLayout);

		this.matchCaseBox = new JCheckBox(this.editor.getLanguage().getString("MATCH_CASE"));
		optPanel.add(matchCaseBox);
		if (this.editor.getPreferences().getProperty("finddlgmatchcase") != null)
		{
			// Any stored value other than "true", ignoring case, leaves the box unchecked.
			this.matchCaseBox.setSelected(this.editor.getPreferences().getProperty("finddlgmatchcase").equalsIgnoreCase("true"));
		}


		this.wholeWordBox = new JCheckBox(this.editor.getLanguage().getString("FWW"));
		optPanel.add(wholeWordBox);
		if (this.editor.getPreferences().getProperty("finddlgwholeword") != null)
		{
			this.wholeWordBox.setSelected(this.editor.getPreferences().getProperty("finddlgwholeword").equalsIgnoreCase("true"));
		}

		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.anchor = gbc.WEST;
		layout.setConstraints(optPanel, gbc);
		this.getContentPane().add(optPanel);

		JPanel directionPanel = new JPanel();
		directionPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		this.directionGroup = new ButtonGroup();

		lbl = new JLabel(this.editor.getLanguage().getString("DIR"));

		this.upButton = new JRadioButton(this.editor.getLanguage().getString("UP"), false);
		this.directionGroup.add(upButton);

		this.downButton = new JRadioButton(this.editor.getLanguage().getString("DWN"), true);
		this.directionGroup.add(downButton);

		// Down and all are both created selected. When all joins the group while down is already
		// its selection, ButtonGroup.add deselects all, so down is the default unless a saved
		// direction changes it.
		this.allButton = new JRadioButton(this.editor.getLanguage().getString("ALL"), true);
		// Selecting all, by the user or by restoring a saved "all" below, sets the finder's anchor
		// to the display's current offset.
		this.allButton.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					finder.setAnchor(editor.getDisplay().getOffset());
				}
			}
		});
		this.directionGroup.add(allButton);

		// A missing or unrecognised saved direction leaves the default, down, in place.
		if (this.editor.getPreferences().getProperty("finddlgdirection") != null)
		{
			String direction = this.editor.getPreferences().getProperty("finddlgdirection");
			if (direction.equalsIgnoreCase("up"))
			{
				upButton.setSelected(true);
			}
			else if (direction.equalsIgnoreCase("down"))
			{
				downButton.setSelected(true);
			}
			else if (direction.equalsIgnoreCase("all"))
			{
				allButton.setSelected(true);
			}
		}

		directionPanel.add(lbl);
		directionPanel.add(upButton);
		directionPanel.add(downButton);
		directionPanel.add(allButton);
		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.anchor = gbc.EAST;

		layout.setConstraints(directionPanel, gbc);
		this.getContentPane().add(directionPanel);

		ActionHandler handler = new ActionHandler();
		cancelButton.addActionListener(handler);
		replaceButton.addActionListener(handler);
		replaceAllButton.addActionListener(handler);
		findNextButton.addActionListener(handler);


		// Enter and Escape handling for these controls; allButton and wholeWordBox are not
		// included.
		KeyHandler keyHandler = new KeyHandler();
		findField.addKeyListener(keyHandler);
		replaceField.addKeyListener(keyHandler);
		upButton.addKeyListener(keyHandler);
		downButton.addKeyListener(keyHandler);
		matchCaseBox.addKeyListener(keyHandler);
		cancelButton.addKeyListener(keyHandler);
		findNextButton.addKeyListener(keyHandler);
		replaceButton.addKeyListener(keyHandler);
		replaceAllButton.addKeyListener(keyHandler);
		this.pack();
		this.setResizable(false);
	}

	/**
	 * Cancel-button path: keeps the find text for the caller but, unlike closing from the frame,
	 * writes no preferences.
	 */
	void saveAndClose()
	{
		this.searchText = this.findField.getText();
		this.dispose();
	}


	/**
	 * Exactly one radio button is selected, so only one search call runs. Down calls findNext with
	 * the all flag false, up calls findPrevious, and all calls findNext with true. On a miss,
	 * FINISH_FIND is shown if the previous search hit and CNT_FIND otherwise. For example, two
	 * hits and then a miss show FINISH_FIND; pressing again after that shows CNT_FIND.
	 */
	void findNext()
	{
		boolean directionEqual = false;

		if (downButton.isSelected())
		{
			directionEqual = finder.findNext(findField.getText(), matchCaseBox.isSelected(), wholeWordBox.isSelected(), allButton.isSelected());
		}
		if (upButton.isSelected())
		{
			directionEqual = finder.findPrevious(findField.getText(), matchCaseBox.isSelected(), wholeWordBox.isSelected(), false);
		}
		if (allButton.isSelected())
		{
			directionEqual = finder.findNext(findField.getText(), matchCaseBox.isSelected(), wholeWordBox.isSelected(), allButton.isSelected());
		}

		if (!directionEqual)
		{
			if (searchExhausted)
			{
				messageDialog = new MessageDialog(this.editor,
					this.editor.getLanguage().getString("FIND_RPL"),
					this.editor.getLanguage().getString("FINISH_FIND") + " \"" + findField.getText() + "\"");

			}
			else
			{
				messageDialog = new MessageDialog(this.editor,
					this.editor.getLanguage().getString("FIND_RPL"),
					this.editor.getLanguage().getString("CNT_FIND") + " \"" + findField.getText() + "\"");

			}

			this.messageDialog.setVisible(true);
			findField.selectAll();
			findField.requestFocus();
			// Cleared after any miss, so a repeated miss reports that nothing was found rather
			// than that the search finished.
			searchExhausted = false;

		}
		else
		{
			searchExhausted = true;
		}


	}

	/**
	 * Same message logic as findNext. The down and all selections are passed as separate flags, so
	 * up is signalled by both being false.
	 */
	void replaceNext()
	{
		int startPos = 0;
		if (!finder.replaceNext(findField.getText(), replaceField.getText(), matchCaseBox.isSelected(), downButton.isSelected(), wholeWordBox.isSelected(), allButton.isSelected()))
		{
			if (searchExhausted)
			{
				messageDialog = new MessageDialog(this.editor,
					this.editor.getLanguage().getString("FIND_RPL"),
					this.editor.getLanguage().getString("FINISH_FIND") + " \"" + findField.getText() + "\"");

			}
			else
			{
				messageDialog = new MessageDialog(this.editor,
					this.editor.getLanguage().getString("FIND_RPL"),
					this.editor.getLanguage().getString("CNT_FIND") + " \"" + findField.getText() + "\"");
			}

			this.messageDialog.show();
			findField.selectAll();
			findField.requestFocus();
			searchExhausted = false;

		}
		else
		{
			searchExhausted = true;
		}
	}

	/**
	 * Always passes true for the fourth argument, whatever direction is selected, and shows no
	 * message because the result is not used.
	 */
	void replaceAll()
	{
		finder.replaceAll(findField.getText(), replaceField.getText(), matchCaseBox.isSelected(), true, wholeWordBox.isSelected());
	}

	/**
	 * Attached to the text fields, the up and down buttons, the match-case box and the action buttons.
	 */
	class KeyHandler implements KeyListener
	{
		/**
		 * Starts with the find text as it stands when the handler is created, after saved values
		 * are restored.
		 */
		private String lastFindText = findField.getText();

		public KeyHandler()
		{
		}

		/**
		 * Escape closes without writing preferences. Enter on cancel or on an action button runs
		 * that button's action. Enter anywhere else runs findNext, but only while find next is
		 * enabled, which is when the find field is non-empty.
		 */
		public void keyPressed(KeyEvent e)
		{
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				searchText = findField.getText();
				dispose();
			}
			else if (e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				if (e.getComponent().equals(cancelButton))
				{
					searchText = findField.getText();
					dispose();
				}
				else if (e.getComponent().equals(findNextButton))
				{
					findNext();
				}
				else if (e.getComponent().equals(replaceButton))
				{
					replaceNext();
				}
				else if (e.getComponent().equals(replaceAllButton))
				{
					replaceAll();
				}
				else if (findNextButton.isEnabled())
				{
					findNext();
				}
			}
		}

		public void keyTyped(KeyEvent e) {}

		/**
		 * Runs after every key in any of the attached controls, not just the find field, and reads
		 * the find field each time. An edit to non-empty text clears searchExhausted, so the next
		 * miss reports CNT_FIND rather than FINISH_FIND.
		 */
		public void keyReleased(KeyEvent e)
		{
			String text = findField.getText();
			if (text.length() > 0)
			{
				findNextButton.setEnabled(true);
				replaceButton.setEnabled(true);
				replaceAllButton.setEnabled(true);
				if (!text.equals(lastFindText))
				{
					searchExhausted = false;
				}
			}
			else
			{
				findNextButton.setEnabled(false);
				replaceButton.setEnabled(false);
				replaceAllButton.setEnabled(false);
			}
			lastFindText = text;
		}
	}

	/**
	 * Matches the event source by identity against each button; only the four buttons register
	 * this handler.
	 */
	class ActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object actionsource = event.getSource();
			if (actionsource == cancelButton)
			{
				saveAndClose();
			}
			if (actionsource == findNextButton)
			{
				findNext();
			}
			if (actionsource == replaceButton)
			{
				replaceNext();
			}
			if (actionsource == replaceAllButton)
			{
				replaceAll();
			}
		}
	}
}
