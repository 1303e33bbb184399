package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.AttributeBean;
import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.textpane.CiteKeyListener;
import com.dallator.eop.bean.attribute.editor.AttributePanel;
import com.dallator.eop.bean.attribute.editor.ErrorDialog;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Runs a modal dialog to insert or edit an acronym or abbreviation. Results come back through the
 * "acronymText", "elementName" and "attributes" properties, and run's return value.
 */
public class AcronymBean extends CustomBean {


	final int insetTop = 3;
	final int insetLeft = 3;
	protected AcronymDialog dialog;
	protected ErrorDialog elementEditor;
	JButton cancelButton;
	JButton okButton;
	JButton removeButton;
	final String TITLE_KEY = "title";
	final String ACRONYM_KEY = "acronym";
	JTextField shortField;
	JTextField longField = new JTextField(50);
	JCheckBox acronymCheckBox;
	boolean editMode;
	boolean removed;
	boolean accepted;

	String elementName;
	
	private boolean advancedEnabled = false;

	public boolean run() {
		AttributeBean bean = (AttributeBean)getProperty("bean");
		Frame parent = (Frame)getProperty("frame");
		langBase = (LangBase)getProperty("langbase");
		editMode = "true".equalsIgnoreCase((String)getProperty("edit"));
		accepted = removed = false;
		elementName = (String)getProperty("elementName");
		String acrText;
		// A non-empty acronymText only fills a short field left from an earlier run, and locks it.
		// Without acronymText an editable field is made once and later cleared and unlocked. If text is given but no field exists
		// yet, shortField stays null and no short-form row is shown.
		if (null != (acrText = (String)getProperty("acronymText")) && 0 < acrText.length()) {
			if (null != shortField) {
				shortField.setText(acrText);
				shortField.setEditable(false);
			}
		}
		else if (null == dialog) shortField = new JTextField(50);
		else if (null != shortField) {
			shortField.setText("");
			shortField.setEditable(true);
		}
		Hashtable attributes = (Hashtable)getProperty("attributes");
		String title;
		// The title is converted from its stored attribute form and written back, so the advanced
		// tab and the long field start from the same text.
		if (null != (title = (String)attributes.get(TITLE_KEY)) && 0 < title.length()) {
			title = bean.fromAttributeValue(title);
			longField.setText(title);
			attributes.put(TITLE_KEY, title);
		} // if (null != (title ...
		else longField.setText("");

		// The dialog is built only once and then reused. Its layout comes from the first run's
		// elementName; its title and the Remove button follow this run's editMode.
		if (dialog == null) dialog = new AcronymDialog(this, parent, langBase.getString(editMode ? "ACR_EDT" : "ACR_INS"));
		dialog.setTitle(langBase.getString(editMode ? "ACR_EDT" : "ACR_INS"));
		removeButton.setVisible(editMode);
		dialog.pack();
		dialog.setVisible(false);
		CustomDialogUtil.centerOnComponent(parent, dialog);
		// The dialog is modal, so this call blocks until it is disposed and accepted/removed have
		// been set.
		dialog.setVisible(true);
		if (accepted) {
			String shortText = null;
			String longText = longField.getText().trim();
			// removal or an empty short form only counts when an existing acronym is edited
			if (removed || (null != shortField && 0 >= (shortText = shortField.getText().trim()).length())) {
				// Outside edit mode an empty short form or a removal means nothing is inserted. In
				// edit mode acronymText is cleared to signal removal.
				accepted = editMode;
				if (editMode) setProperty("acronymText", null);
			}
			else {
				if (null != shortText) setProperty("acronymText", shortText);
			}
			if (accepted) {
				// The checkbox exists only when no element name was supplied. Checked gives
				// "acronym", unchecked gives "abbr".
				if (null == elementName && null != acronymCheckBox) setProperty("elementName", acronymCheckBox.isSelected() ? "acronym" : "abbr");
				if (0 < longText.length()) {
					// An empty long form removes the title attribute instead of storing an empty
					// value.
					attributes.put(TITLE_KEY, bean.toAttributeValue(longText));
				}
				else attributes.remove(TITLE_KEY);
			} // if (accepted
		}
		return accepted;
	}

	/**
	 * Modal editor for long form, short form and, if enabled, raw attributes. It reports its
	 * outcome only through the bean's accepted and removed flags.
	 */
	static class AcronymDialog extends JDialog implements ActionListener, KeyListener, ChangeListener {


		Hashtable attributes;
		AttributePanel advancedPanel;
		JTabbedPane tabs;
		final String TITLE_CANCEL;
		final String okLabel;
		final String removeLabel;
		final AcronymBean bean;


		AcronymDialog(final AcronymBean bean, Frame parent, String title) {
			super(parent, title, true);
			this.bean = bean;
			TITLE_CANCEL = bean.langBase.getString("BTN_CANCEL").trim();
			okLabel = bean.langBase.getString("BTN_OK").trim();
			removeLabel = bean.langBase.getString("ACR_RMV").trim();
			addWindowListener(
					new java.awt.event.WindowAdapter() {
												// Closing the window counts as cancel.
												public void windowClosing(java.awt.event.WindowEvent evt) {
														bean.accepted = false;
														dispose();
												} // windowClosing (java.awt.event.WindowEvent evt)
					}  // new java.awt.event.WindowAdapter()
			); // addWindowListener (
			addKeyListener(this);
			getContentPane().setLayout(new BorderLayout());
			attributes = (Hashtable)bean.getProperty("attributes");
			// The attribute tab is offered only when the application enables it. Any exception
			// while building it falls back to the single-panel layout.
			bean.advancedEnabled = ((EditorApplication)bean.getProperty("application")).isAdvancedEnabled();
			if(bean.advancedEnabled){
				try{
					buildAdvancedLayout();
				}catch(Exception e){
					System.out.println("DTD is null, cannot create AdvanceDialog");
					e.printStackTrace();
					buildBasicLayout();
				}
			}else{
				buildBasicLayout();
			}
			pack();
			setResizable(false);
		} // AcronymDialog()


		private void buildBasicLayout(){
			getContentPane().add(buildStandardPanel(), BorderLayout.CENTER);
			getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
		}

		private void buildAdvancedLayout(){
			JPanel standardPanel = buildStandardPanel();
			tabs = new JTabbedPane(JTabbedPane.BOTTOM);
			// Without a given element name, the attribute panel is set up for "acronym".
			advancedPanel = new AttributePanel((EditorApplication)bean.getProperty("application"), attributes, null != bean.elementName ? bean.elementName : bean.ACRONYM_KEY);
			tabs.addTab(bean.langBase.getString("STD_PNL"), standardPanel);
			tabs.addTab(bean.langBase.getString("ADV_PNL"), advancedPanel);
			getContentPane().add(tabs, BorderLayout.CENTER);
			getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
			advancedPanel.setPreferredSize(new Dimension(300,120));
			tabs.addChangeListener(this);
			//keylisteners
			tabs.addKeyListener(this);
			advancedPanel.addKeyListener(this);
			tabs.requestFocus();
			// Makes the long field, not the tab strip, receive initial focus.
			setFocusTraversalPolicy(new AcronymFocusPolicy(this));
		}

		private JPanel buildStandardPanel(){
			JPanel stdPnl = new JPanel();
			bean.longField.addKeyListener(this);
			bean.longField.addKeyListener(new CiteKeyListener());
			// A locked short field gets no listeners, so keys pressed there never reach
			// keyPressed.
			if (null != bean.shortField && bean.shortField.isEditable()) {
				bean.shortField.addKeyListener(this);
				bean.shortField.addKeyListener(new CiteKeyListener());
			} // if (shortField.isEditable ...
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			stdPnl.setLayout(gb);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(bean.insetTop, bean.insetLeft, 0, 0);
			gbc.gridwidth = 1;
			gbc.weightx = 0;
			stdPnl.add(new JLabel(bean.langBase.getString("ACR_LNG")), gbc);
			// REMAINDER ends the row. The label has weight 0, so the field takes all extra width.
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx =1;
			stdPnl.add(bean.longField, gbc);

			if (null != bean.shortField) {
				gbc.gridwidth = 1;
				gbc.weightx = 0;
				stdPnl.add(new JLabel(bean.langBase.getString("ACR_SRT")), gbc);
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.weightx =1;
				stdPnl.add(bean.shortField, gbc);
			} // if (null != shortField ...
			if (null == bean.elementName) {
				gbc.gridwidth = 1;
				gbc.weightx = 0;
				// The empty label fills the label column so the checkbox lines up with the fields.
				stdPnl.add(new JLabel(), gbc);
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.weightx =1;
				bean.acronymCheckBox = new JCheckBox(bean.langBase.getString("ACR_ACR"), true);
				stdPnl.add(bean.acronymCheckBox, gbc);
			} // if (null == elementName
			return stdPnl;
		}
		
		private JPanel buildButtonPanel(){
			// The spaces only widen the buttons. actionPerformed trims the command back so it
			// matches the bare label.
			bean.removeButton = new JButton("   " + removeLabel + "   ");
			bean.cancelButton = new JButton("   " + TITLE_CANCEL + "   ");
			bean.okButton = new JButton("   " + okLabel + "   ");
			bean.cancelButton.addActionListener(this);
			bean.cancelButton.addKeyListener(this);
			bean.okButton.addActionListener(this);
			bean.okButton.addKeyListener(this);
			bean.removeButton.addActionListener(this);
			bean.removeButton.addKeyListener(this);
			JPanel btnPnl = new JPanel();
			btnPnl.setLayout(new FlowLayout(FlowLayout.CENTER));
			// Remove is offered only when an existing acronym is edited: run shows it in edit mode.
			btnPnl.add(bean.removeButton);
			btnPnl.add(bean.okButton);
			btnPnl.add(bean.cancelButton);
			return btnPnl;
		}


		public void actionPerformed(ActionEvent evt) {
			String action = evt.getActionCommand().trim();
			if (action.equalsIgnoreCase(okLabel)) {
				// A false result keeps the dialog open and unaccepted.
				if (!(bean.accepted = commitAdvanced())) return;
			}
			else if (action.equalsIgnoreCase(removeLabel)) {
				bean.removed = bean.accepted = true;
			}
			// Any other command, such as Cancel, closes without touching accepted.
			dispose();
		} // actionPerformed


		private boolean isValidAcronym() {
			String ac;
			if (null != (ac = bean.longField.getText())) {
				if (0 > ac.indexOf(' ')) {
					for (int i=ac.length(); 0 < i--;) {
						if (!isAcronymChar(ac.charAt(i))) return false;
					}
					return true;
				} // if (0 > ac.indexOf(' '))
				return false;
			} // if (null != ac
			return false;
		}



		private boolean isAcronymChar(char ch) {
			// Letters, digits and the four listed punctuation marks are allowed. The empty cases
			// fall through to the shared return true.
			if (!Character.isLetterOrDigit(ch)) {
				switch (ch) {
					case ':' : ;
					case '.' : ;
					case '-' : ;
					case '_' : {
						return true;
					} // case _
					default : {
						return false;
					} // default
				} // switch (ch)
			} // if (!Character.isLetterOrDigit(ch)
			return true;
		} // isAcronymChar

		private boolean commitAdvanced() {
			Object t;
			// Only when the attribute tab is showing: editing is stopped first so a pending cell
			// edit reaches the table, then the title is copied into the long field, which run
			// reads.
			if (null != advancedPanel && (null != attributes & null != tabs) && 0 != tabs.getSelectedIndex()) {
				advancedPanel.stopEditing();
				if (null != (t = attributes.get(bean.TITLE_KEY))) {
					bean.longField.setText((String)t);
				} // if (null != (t
			} // if (null 
			return true;
		}


		/**
		 * Invoked when a key has been pressed.
		 * See the class description for {@link KeyEvent} for a definition of
		 * a key pressed event.
		 */
		public void keyPressed(KeyEvent e) {
			// Escape closes without setting accepted, the same as cancel.
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				dispose();
			}
			else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter acts like clicking the focused button. On any other component it acts as
				// OK.
				if (!e.getComponent().equals(bean.cancelButton)) { 
					if (e.getComponent().equals(bean.removeButton)) {
						bean.removed = bean.accepted = true;
					}
					else if (!(bean.accepted = commitAdvanced())) {
						return;
					} // if (!(accepted 
				} // if (!e.getComponent()...
				dispose();
			} // if (e.getKeyCode()...
		} // keyPressed



		/**
		 * Invoked when a key has been released.
		 * See the class description for {@link KeyEvent} for a definition of
		 * a key released event.
		 */
		public void keyReleased(KeyEvent e) {
		} // keyReleased


		/**
		 * Invoked when a key has been typed.
		 * See the class description for {@link KeyEvent} for a definition of
		 * a key typed event.
		 */
		public void keyTyped(KeyEvent e) {
		} // keyTyped


		/**
		 * Invoked when the target of the listener has changed its state.
		 *
		 * @param e  a ChangeEvent object
		 */
		public void stateChanged(ChangeEvent e) {
			// This keeps both tabs in sync. Returning to tab 0 pulls the title from the table,
			// empty if absent. Leaving tab 0 pushes the long field into the table, and an empty
			// field drops the title.
			if (0 == ((JTabbedPane)e.getSource()).getSelectedIndex()) {	
				advancedPanel.stopEditing();
				Object t;
				bean.longField.setText(null != (t = attributes.get(bean.TITLE_KEY)) ? (String)t : "");
			}
			else {
				String title;
				if (0 < (title = bean.longField.getText()).length()) {
					attributes.put(bean.TITLE_KEY, title);
				}
				else attributes.remove(bean.TITLE_KEY);
			} // if (0 == ((JTabbedPane)e.getSource()).getSelectedIndex()...
		} // stateChanged
	}
}
