/*
 * Shows a modal dialog with a text area and a plain-text or HTML choice, and returns the entered
 * text through the attributes of the CustomBean it extends. doDialog reads the frame, langbase and
 * insertstate attributes, builds the nested TextEntryDialog once and reuses it, then blocks on
 * show until a button, key or close disposes it. The dialog's handlers only set the owner's
 * accepted flag. When the text is non-empty, doDialog then expands tabs and writes the text and
 * textmode attributes.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.editor.util.LangBase;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextExportDialog extends CustomBean
{
final int insetGap = 3;
final int insetMargin = 3;

protected TextEntryDialog dialog = null;
JButton cancelButton = null;
JButton okButton = null;
JTextArea textArea = new JTextArea(10, 50);
JLabel label = null;
ButtonGroup buttonGroup = new ButtonGroup();
JRadioButton htmlButton = null;
JRadioButton textButton = null;
boolean accepted = false;
/**
 * Set from insertstate but never cleared, and read only when the dialog is first built, so the
 * first call fixes whether the HTML option is enabled.
 */
boolean insertMode = false;

static class TextEntryDialog extends JDialog implements ActionListener, KeyListener
{
	private final TextExportDialog owner;

	TextEntryDialog(TextExportDialog owner, Frame frame, String title)
	{
		super(frame, title, true);
		this.owner = owner;
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { dispose(); }
			});
		addKeyListener(this);

		// Button texts are padded with three spaces on each side, so actionPerformed trims the
		// action command before comparing it with the bare OK text.
		owner.cancelButton = new JButton("   "
				+ ((LangBase)owner.getAttribute("langbase")).getString("BTN_CANCEL")
				+ "   ");
		owner.okButton     = new JButton("   "
				+ ((LangBase)owner.getAttribute("langbase")).getString("BTN_OK")
				+ "   ");
		owner.label        = new JLabel(((LangBase)owner.getAttribute("langbase")).getString("PT"));
		
		owner.htmlButton      = new JRadioButton();
		owner.htmlButton.setText(((LangBase)owner.getAttribute("langbase")).getString("HTML"));
		owner.htmlButton.setSelected(false);
		owner.buttonGroup.add(owner.htmlButton);

		owner.textButton      = new JRadioButton();
		owner.textButton.setText(((LangBase)owner.getAttribute("langbase")).getString("TXT"));
		// Plain text starts selected, and when insertMode is false the HTML option is disabled
		// below, which leaves plain text as the only choice.
		owner.textButton.setSelected(true);
		owner.buttonGroup.add(owner.textButton);

		owner.cancelButton.addActionListener(this);
		owner.cancelButton.addKeyListener(this);
		owner.okButton.addActionListener(this);
		owner.okButton.addKeyListener(this);
		owner.htmlButton.addKeyListener(this);
		owner.textButton.addKeyListener(this);

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		getContentPane().setLayout(layout);

		c.anchor    = GridBagConstraints.NORTHWEST;
		c.weightx   = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets    = new Insets(owner.insetMargin, owner.insetMargin, 0, 0);
		layout.setConstraints(owner.label, c);
		getContentPane().add(owner.label);

		JScrollPane scrollPane = new JScrollPane(owner.textArea);
		owner.textArea.addKeyListener(this);
		// Only the scroll pane gets weights, so it absorbs any extra room in the layout.
		c.weightx    = 1.0;
		c.weighty    = 1.0;
		c.fill       = GridBagConstraints.BOTH;
		layout.setConstraints(scrollPane, c);
		getContentPane().add(scrollPane);

		c.weighty    = 0.0;
		c.fill       = GridBagConstraints.NONE;
		c.weightx   = 0;
		c.gridwidth = 1;
		c.insets    = new Insets(5, owner.insetMargin, 0, 0);
		layout.setConstraints(owner.textButton, c);
		getContentPane().add(owner.textButton);

		layout.setConstraints(owner.htmlButton, c);
		getContentPane().add(owner.htmlButton);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(owner.okButton);
		buttonPanel.add(owner.cancelButton);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor    = GridBagConstraints.SOUTHEAST;
		c.gridx     = GridBagConstraints.RELATIVE;
		c.insets    = new Insets(0, 0, 1, 0);
		layout.setConstraints(buttonPanel, c);
		getContentPane().add(buttonPanel);

		pack();
		setResizable(false);

		if (!owner.insertMode)
			owner.htmlButton.setEnabled(false);
	}

	public void actionPerformed(ActionEvent ae)
	{
		// Any other button, here Cancel, disposes the dialog without accepting.
		if (new String(ae.getActionCommand()).trim().equalsIgnoreCase(
				new String(((LangBase)owner.getAttribute("langbase")).getString("BTN_OK")).trim()))
			owner.accepted = true;
		dispose();
	}

	public void keyPressed(KeyEvent ke)
	{
		if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
			dispose();

		else if (ke.getKeyCode() == KeyEvent.VK_ENTER)
		 {
			// Enter accepts from every listened component except Cancel, so Enter in the text area
			// or on a radio button also accepts and closes the dialog.
			if (!ke.getComponent().equals(owner.cancelButton))
				owner.accepted = true;
			dispose();
		 }
	}

	public void keyReleased(KeyEvent ke) {}
	public void keyTyped(KeyEvent ke) {}
};

public boolean doDialog()
{
Frame	frame  = (Frame)getAttribute("frame");
boolean insertState = false;
String insertStateText = (String)getAttribute("insertstate");
	// new Boolean(String) is true only for "true", ignoring case; any other text leaves
	// insertState false.
	if(insertStateText != null)
		insertState = new Boolean(insertStateText).booleanValue();

	if(insertState)
		insertMode = true;

	if (dialog == null)
	  {
		dialog = new TextEntryDialog(this, frame,
				((LangBase)getAttribute("langbase")).getString("EIT"));
	  }
	// Cleared before each showing, because the handlers only ever set it to true.
	accepted = false;
	dialog.setVisible(false);
	centerOnComponent(frame, dialog);
	dialog.show();

	// Empty text counts as cancelled even when OK was pressed.
	if (textArea.getText().length() == 0)
		accepted = false;

	if(accepted)
	  {
		// Replace every tab with four spaces
		String s = textArea.getText();
		// Each pass replaces the first remaining tab with four spaces, so text with two tabs takes
		// two passes and grows by six characters.
		while(s.indexOf('\t') != -1)
		  {
			String s1 = s.substring(0, s.indexOf('\t'));
			s1 = s1 + "    ";
			String s2 = s.substring(s.indexOf('\t') + 1);
			s = s1 + s2;
		  }
		setAttribute("text",  s);
		// textmode is true when the plain-text option is selected and false when HTML is.
		setAttribute("textmode",  new Boolean(textButton.isSelected()));
	  }

	return accepted;
}
}
