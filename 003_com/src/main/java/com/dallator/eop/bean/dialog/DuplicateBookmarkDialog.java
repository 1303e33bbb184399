/*
 * Shows a modal three-button dialog when a bookmark being inserted already exists, and reports the
 * choice. showDialog builds the inner dialog once, resets the outcome flags and blocks until a
 * button, Enter, Escape or the close box disposes the dialog. It then returns whether Remove or
 * Cancel was chosen and records a cancel in the cancelaction property. The inner dialog's handlers
 * write the outer bean's flags and read its button fields, which the inner constructor fills.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Die DuplicateBookmarkDialog-Klasse zeigt einen Dialog mit
 * Informationen zum Konflikt beim Einf&uuml;gen eines bereits
 * existierenden Bookmarks an.
 */
public class DuplicateBookmarkDialog extends CustomBean {
	/**
	 * Built on the first showDialog and reused afterwards; its constructor creates the three
	 * buttons below.
	 */
	protected DuplicateMessageDialog dialog = null;
	JButton okButton = null;
        JButton cancelButton = null;
	JButton removeButton = null;
	
	/**
	 * Outcome flags, reset before each show and set by the handlers; Cancel sets both.
	 */
	boolean removed = false;
        boolean cancelled = false;

	@Override
	public boolean showDialog() {
		// The title is used only when the dialog is first built; later calls keep the first title.
		String ttl = ((LangBase)getProperty("langbase")).getString("BOOKMARKDUPLICATE_TTL");
		if(dialog == null)
			dialog = new DuplicateMessageDialog((Frame)getProperty("frame"), ttl);
		dialog.setVisible(false);
		removed = false;
		cancelled = false;
		CustomDialogUtil.centerOnComponent((Frame)getProperty("frame"), dialog);
		// The dialog is modal, so show blocks until a handler disposes it, and the flags are final
		// once it returns.
		dialog.show();
		// A cancel stores cancelaction as TRUE; any other outcome removes it from the property
		// table, so no stale value remains from an earlier run. The result is true for Remove and
		// Cancel, and false for OK, Escape or closing the window.
		if(cancelled)
			setProperty("cancelaction", Boolean.TRUE);
		else
			getTable().remove("cancelaction");
		return removed;
	}
	
	class DuplicateMessageDialog extends JDialog implements ActionListener, KeyListener {
		DuplicateMessageDialog(Frame owner, String title) {
			super(owner, title, true);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					dispose();
				}
			});
			addKeyListener(this);

			// Each label is padded with three spaces on both sides to widen the buttons.
			okButton = new JButton("   "+((LangBase)getProperty("langbase")).getString("BTN_OK")+"   ");
			removeButton = new JButton("   "+((LangBase)getProperty("langbase")).getString("BTN_REMOVE")+"   ");
			cancelButton = new JButton("   "+((LangBase)getProperty("langbase")).getString("BTN_CANCEL")+"   ");
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			removeButton.addActionListener(this);

			okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);
			removeButton.addKeyListener(this);

			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			getContentPane().setLayout(gbl);

			gbc.insets = new Insets(16, 12, 0, 12);
			// REMAINDER places each label and the button row on a row of its own.
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.weightx = 0;

			// Informationsmeldung
			String msg = ((LangBase)getProperty("langbase")).getString("BOOKMARKDUPLICATE");
			getContentPane().add(new JLabel(msg), gbc);
	
			gbc.insets = new Insets(4, 12, 0, 12);

			String msg2 = ((LangBase)getProperty("langbase")).getString("BOOKMARKDUPLICATE2");
			// The optional lines are added only when the lookup gives non-empty text that is not
			// the key string object itself, which is compared by reference.
			if(null != msg2 && msg2 != "BOOKMARKDUPLICATE2" && 0 < msg2.length())
				getContentPane().add(new JLabel(msg2), gbc);
			String msg3 = ((LangBase)getProperty("langbase")).getString("BOOKMARKDUPLICATE3");
			if(null != msg3 && msg3 != "BOOKMARKDUPLICATE3" && 0 < msg3.length())
				getContentPane().add(new JLabel(msg3), gbc);
			
			JPanel p = new JPanel();
			p.add(okButton);
			p.add(removeButton);
			p.add(cancelButton);

			// weighty 1 gives the button row the spare vertical space.
			gbc.weighty = 1;
			gbc.insets = new Insets(16, 12, 8, 12);
			getContentPane().add(p, gbc);

			pack();
			setResizable(false);
		}

		public void actionPerformed(ActionEvent evt) {
			if(evt.getSource() == removeButton)
				removed = true;
			else if(evt.getSource() == cancelButton)
				removed = cancelled = true;
			dispose();
		}
	
		/**
		 * Escape closes with no flag set, so it counts as OK. Enter acts on the focused button,
		 * and Enter with focus on the dialog itself also counts as OK.
		 */
		public void keyPressed(KeyEvent ke) {
			if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
				dispose();
			else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
				if(ke.getSource() == removeButton)
					removed = true;
				else if(ke.getSource() == cancelButton)
					removed = cancelled = true;
				dispose();
			}
		}

		public void keyReleased(KeyEvent ke) {}

		public void keyTyped(KeyEvent ke) {}
	}
}
