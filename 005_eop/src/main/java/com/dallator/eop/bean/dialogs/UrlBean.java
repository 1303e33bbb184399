/*
 * Asks the user for a URL in a modal dialog, optionally picking it from a repository tree, and
 * reports whether it was confirmed. showDialog builds a fresh dialog each time, prefilled from the
 * bean's url property, blocks until it closes, then writes the field text back to that property
 * whether or not the user confirmed, so the next display starts from the last text entered. The
 * dialog sets its confirmed flag from the OK button or Enter, and the browse button appears only
 * when the settings hold a LOAD node.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.editor.TextFieldKeyFilter;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UrlBean extends CustomBean {

	/**
	 * returns true if dialog ended with 'OK'
	 * 
	 */
	public boolean showDialog() {

		Frame parent = (Frame) getProperty("frame");
		// A new dialog per call, so the prefilled text always reflects the current url property.
		UrlDialog urldialog = new UrlDialog(this, parent, getDialogTitle(), true);
		urldialog.setVisible(false);
		CustomDialogUtil.centerOnComponent(parent, urldialog);
		// The dialog is modal, so this blocks until it is disposed.
		urldialog.setVisible(true);
		// Stored even when false is returned, so the property always holds the last text in the
		// field.
		setProperty("url", urldialog.urlField.getText());
		return urldialog.confirmed;
	}

	protected String getDialogTitle() {
		// Only whether an insert property is present matters; its value is ignored.
		if (getProperty("insert") == null) {
			return ((LangBase) getProperty("langbase")).getString("OPENFILE");
		} else {
			return ((LangBase) getProperty("langbase")).getString("INSHACP");
		}
	}

	static protected class UrlDialog extends JDialog implements ActionListener, KeyListener {

		private JButton okButton;

		private JButton cancelButton;

		private JButton browseButton;

		protected JTextField urlField;

		protected boolean confirmed;

		private final UrlBean urlBean;

		public UrlDialog(UrlBean bean, Frame parent, String title, boolean model) {
			super(parent, title, model);
			this.urlBean = bean;
			this.okButton = null;
			this.cancelButton = null;
			this.browseButton = null;
			this.urlField = null;
			// Starts false and becomes true only through OK or Enter outside the Cancel and browse
			// buttons.
			confirmed = false;
			getContentPane().setLayout(new BorderLayout(0, 10));
			addWindowListener(new UrlDialogWindowListener(this));
			JPanel labelPanel = new JPanel();
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			labelPanel.setLayout(gbl);
			JLabel helpLabel1 = new JLabel("  "
					+ ((LangBase) bean.getProperty("langbase")).getString("TTUT"));
			gbc.anchor = GridBagConstraints.WEST;
			// The help label spans the whole row; the components that follow use one cell each and
			// share the next row.
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbl.setConstraints(helpLabel1, gbc);
			labelPanel.add(helpLabel1);
			JLabel urlLabel = new JLabel("  "
					+ ((LangBase) bean.getProperty("langbase")).getString("URL") + "  ");
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridwidth = 1;
			gbl.setConstraints(urlLabel, gbc);
			labelPanel.add(urlLabel);

			urlField = new JTextField(50);

			urlField.addKeyListener(new TextFieldKeyFilter());
			gbl.setConstraints(urlField, gbc);
			labelPanel.add(urlField);
			//for Browse URL components
			if (((EditorSettings) bean.getProperty("application")).getNode("LOAD")!=null){
				this.browseButton = new JButton(((LangBase) bean.getProperty("langbase"))
						.getString("BROWSE_REPOSITORY"));
				this.browseButton.addActionListener(this);
				gbl.setConstraints(browseButton, gbc);
				labelPanel.add(browseButton);
			}
			
			getContentPane().add(BorderLayout.CENTER, labelPanel);
			JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			this.okButton = new JButton(((LangBase) bean.getProperty("langbase")).getString("BTN_OK"));
			this.okButton.addActionListener(this);
			bottomPanel.add(okButton);
			this.cancelButton = new JButton(((LangBase) bean.getProperty("langbase")).getString("BTN_CANCEL"));
			this.cancelButton.addActionListener(this);
			bottomPanel.add(cancelButton);
			getContentPane().add(BorderLayout.SOUTH, bottomPanel);
			pack();
			setResizable(false);
			String savedUrl = (String) bean.getProperty("url");
			// Prefills the last URL with the caret at its end so typing continues it.
			if (savedUrl != null) {
				this.urlField.setText(savedUrl);
				this.urlField.setCaretPosition(savedUrl.length());
			}
			// Key listeners go on the field, OK and Cancel so Enter and Escape are handled from
			// each.
			urlField.addKeyListener(this);
			okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);
		}

		public void actionPerformed(ActionEvent event) {
			// Buttons are told apart by comparing the action command, which for a JButton defaults
			// to its text, with the localized labels.
			if (event.getActionCommand().equalsIgnoreCase(((LangBase) urlBean.getProperty("langbase"))
					.getString("BROWSE_REPOSITORY"))) {
				// Without a LOAD table the browse click does nothing and the dialog stays open.
				if(((EditorSettings) urlBean.getProperty("application")).loadTable("LOAD") ==null){
					return;
				}
				RepositoryTreeDialog rs = new RepositoryTreeDialog("LOAD",
						((EditorSettings) urlBean.getProperty("application")),
						((LangBase) urlBean.getProperty("langbase")), this, ((LangBase) urlBean.getProperty("langbase"))
								.getString("BROWSE_REPOSITORY"), true, false);
				rs.setVisible(false);
				CustomDialogUtil.centerOnComponent(this, rs);
				rs.setVisible(true);
				// Only a non-empty resolved URL replaces the field; closing the tree without a
				// choice keeps the typed text.
				if (rs.resolveUrl() != null && rs.resolveUrl().length() > 0) {
					urlField.setText(rs.resolveUrl());
				}
			} else if (event.getActionCommand().equalsIgnoreCase(
					((LangBase) urlBean.getProperty("langbase")).getString("BTN_OK"))) {

				// OK is the only click that confirms.
				confirmed = true;
				dispose();
			} else {
				// Cancel closes with confirmed left false.
				dispose();
			}

		}

		public void keyPressed(KeyEvent arg0) {
			if (arg0.getKeyCode() == KeyEvent.VK_ENTER) {
				// When the event comes from the browse button, Enter mirrors the browse click and
				// keeps this dialog open.
				if (arg0.getSource().equals(browseButton)) {
					if(((EditorSettings) urlBean.getProperty("application")).loadTable("LOAD") ==null){
						return;
					}
					RepositoryTreeDialog rs = new RepositoryTreeDialog("LOAD",
							((EditorSettings) urlBean.getProperty("application")),
							((LangBase) urlBean.getProperty("langbase")), this, ((LangBase) urlBean.getProperty("langbase"))
									.getString("BROWSE_REPOSITORY"), true, false);
					rs.setVisible(false);
					CustomDialogUtil.centerOnComponent(this, rs);
					rs.setVisible(true);
					if (rs.resolveUrl() != null && rs.resolveUrl().length() > 0) {
						urlField.setText(rs.resolveUrl());
					}
					return;
				}
				// Enter on Cancel cancels; Enter in the field or on OK confirms, and either way
				// the dialog closes.
				if (arg0.getSource().equals(cancelButton)) {
					confirmed = false;

				} else
					confirmed = true;
				dispose();
			} else if (arg0.getKeyCode() == KeyEvent.VK_ESCAPE) {
				// Escape closes with confirmed still false.
				dispose();
			}
		}

		public void keyReleased(KeyEvent arg0) {
		}

		public void keyTyped(KeyEvent arg0) {

		}
	}
}
