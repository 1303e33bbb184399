/*
 * Shows a modal dialog for picking a paste variant and hands the chosen action id back through the
 * bean's parameters. show() reads the frame, application and language strings from the bean's
 * parameters, builds PasteSpecialDialog, centres it and waits until it closes. The dialog maps
 * each localized list label to an action id and a description, fills a JList, and updates the
 * description as the selection changes. Confirming stores the id under "pasteactionid" and saves
 * the selected row index in the user properties, so the next opening can restore it.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PasteSpecial extends CustomBean {
	/**
	 * These fields are filled in by the nested dialog while it builds itself, not by show().
	 */
	JPanel listPanel;
	JList pasteList;
	JLabel descriptionLabel;
	JLabel actionsLabel;
	Hashtable attributes;
	EditorApplication application;
	LangBase langBase;

	/**
	 * The parameters must be read before the dialog is constructed, because its constructor uses
	 * langBase and application at once. The dialog is modal, so setVisible blocks and accepted is
	 * read only after it closes.
	 */
	public boolean show() {
		Frame frame = (Frame) getParameter("frame");
		attributes = (Hashtable) getParameter("attributes");
		application = (EditorApplication) getParameter("application");
		langBase = (LangBase) getParameter("langbase");
		PasteSpecialDialog dialog = new PasteSpecialDialog(this, frame, langBase
				.getString("PASTESPECIAL"), true);
		CustomDialogUtil.centerOnComponent(frame, dialog);
		dialog.setVisible(true);
		return dialog.accepted;
	}

	public static class PasteSpecialDialog extends JDialog {
		/**
		 * Stays false unless confirm() runs, so closing the window, pressing Escape or pressing
		 * Cancel all make show() return false.
		 */
		protected boolean accepted;

		/**
		 * Keys in both maps are the translated list labels, so every later lookup depends on the
		 * list showing exactly those strings.
		 */
		private HashMap actions;
		private HashMap descriptions;

		final PasteSpecial owner;

		public PasteSpecialDialog(PasteSpecial owner, Frame frame, String title, boolean modal) {
			super(frame, title, modal);
			this.owner = owner;
			accepted = false;
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					dispose();
				}
			});
			getContentPane().setLayout(new BorderLayout());
			setResizable(false);
			actions = new HashMap();

			// Only the value "DRAGNDROP" selects the drag-and-drop ids. Null or any other value
			// gives the plain paste ids.
			String actionCommand = (String)owner.getParameter("actionid");
			if (actionCommand != null && actionCommand.equals("DRAGNDROP")) {
				actions.put(owner.langBase.getString("PASTE_LISTINFO"), "DRAGNDROP");
				actions.put(owner.langBase.getString("PASTEPLAINTEXT_LISTINFO"), "DRAGNDROPPLAINTEXT");
				actions.put(owner.langBase.getString("PASTEWITHFILTER_LISTINFO"), "DRAGNDROPWITHFILTER");
				actions.put(owner.langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"), "DRAGNDROPWITHSTYLEDEFS");
			}
			else {
				actions.put(owner.langBase.getString("PASTE_LISTINFO"), "PASTE");
				actions.put(owner.langBase.getString("PASTEPLAINTEXT_LISTINFO"), "PASTEPLAINTEXT");
				actions.put(owner.langBase.getString("PASTEWITHFILTER_LISTINFO"), "PASTEWITHFILTER");
				actions.put(owner.langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"), "PASTEWITHSTYLEDEFS");
			}
			
			descriptions = new HashMap();
			descriptions.put(owner.langBase.getString("PASTE_LISTINFO"),
					owner.langBase.getString("PASTE_DESC"));
			descriptions.put(owner.langBase.getString("PASTEPLAINTEXT_LISTINFO"),
					owner.langBase.getString("PASTEPLAINTEXT_DESC"));
			descriptions.put(owner.langBase.getString("PASTEWITHFILTER_LISTINFO"),
					owner.langBase.getString("PASTEWITHFILTER_DESC"));
			descriptions.put(owner.langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"),
					owner.langBase.getString("PASTEWITHSTYLEDEFS_DESC"));

			Transferable transferable = (Transferable) owner.getParameter("transferable");
			String[] strings;
			// The image entry is added only when a transferable is present and offers imageFlavor,
			// and it goes last. Row 4 therefore exists only in that case.
			if ((null != transferable) &&
					(transferable.isDataFlavorSupported(DataFlavor.imageFlavor))) {
				actions.put(owner.langBase.getString("PASTEIMAGE_LISTINFO"), "PASTEIMAGE");
				descriptions.put(owner.langBase.getString("PASTEIMAGE_LISTINFO"),
						owner.langBase.getString("PASTEIMAGE_DESC"));
				// The display order differs from the map order, so plain text is always row 0,
				// which is the fallback selection.
				strings = new String[] {
					owner.langBase.getString("PASTEPLAINTEXT_LISTINFO"),
					owner.langBase.getString("PASTEWITHFILTER_LISTINFO"),
					owner.langBase.getString("PASTE_LISTINFO"),
					owner.langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"),
					owner.langBase.getString("PASTEIMAGE_LISTINFO")
				};
			} else {
				strings = new String[] {
					owner.langBase.getString("PASTEPLAINTEXT_LISTINFO"),
					owner.langBase.getString("PASTEWITHFILTER_LISTINFO"),
					owner.langBase.getString("PASTE_LISTINFO"),
					owner.langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO")
				};
			}
			// The list must exist before buildLayout(), which registers its listeners and sets its
			// first selection.
			owner.pasteList = new JList(strings);
			buildLayout();
			pack();
		}

		/**
		 * JDialog calls this while being constructed. Binding Escape with WHEN_IN_FOCUSED_WINDOW
		 * closes the dialog whichever child has focus, without accepting.
		 */
		protected JRootPane createRootPane() {
			JRootPane rootPane = new JRootPane();
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
			rootPane.getActionMap().put("dispose", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			return rootPane;
		}

		private void buildLayout() {
			getContentPane().add(buildListPanel(), "Center");
			getContentPane().add(buildButtonPanel(), "South");
		}

		private JPanel buildListPanel() {
			owner.listPanel = new JPanel();

			owner.pasteList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Ignores the intermediate events fired while a selection is being dragged,
					// and ignores a cleared selection.
					if (e.getValueIsAdjusting() == false) {
						if (owner.pasteList.getSelectedIndex() != -1) {
							showDescription(owner.pasteList.getSelectedValue().toString());
						}
					}
				}
			});
			owner.pasteList.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// A double-click confirms whatever row the click left selected.
					if (e.getClickCount() == 2) {
						confirm();
					}
				}
			});

			owner.descriptionLabel = new JLabel();
			Border border1 = BorderFactory.createEmptyBorder(2, 4, 2, 4);
			Border border2 = BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(owner.langBase.getString("PASTESPECIALRESULT")),
					border1);
			owner.descriptionLabel.setBorder(border2);
			owner.descriptionLabel.setVerticalAlignment(SwingConstants.TOP);
			String longDescription = "";
			FontMetrics metrics = owner.descriptionLabel.getFontMetrics(owner.descriptionLabel.getFont());
			int longWidth = 0;
			// Size the description label for the widest description text
			Iterator it = descriptions.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String description = (String) entry.getValue();
				int descriptionWidth = SwingUtilities.computeStringWidth(metrics, description);
				if (longWidth < descriptionWidth) {
					longDescription = description;
					longWidth = descriptionWidth;
				}
			}
			// This unwrapped longest text is used only for measuring; the first selection below
			// replaces it with the selected description.
			owner.descriptionLabel.setText(longDescription);

			// The width is the list's preferred width plus 20, but never below 300. For example, a
			// 180-pixel list gives 300 and a 350-pixel list gives 370.
			int maxListWidth = Math.max((int) owner.pasteList.getPreferredSize().getWidth() + 20, 300);
			// The measuring height grows with text width. A 1000-pixel widest description gives a
			// 200-pixel-high area.
			Rectangle vR = new Rectangle(maxListWidth, longWidth / 5);
			Rectangle textR = new Rectangle();
			// This only computes where the text would sit. The text is centred vertically in vR,
			// so textR's y is about half of what is left over. In the 200-pixel example with a
			// 16-pixel line, y is about 92 and the label asks for about 112.
			javax.swing.SwingUtilities.layoutCompoundLabel(owner.descriptionLabel,
					owner.descriptionLabel.getFontMetrics(owner.descriptionLabel.getFont()),
					longDescription, null, JLabel.CENTER, JLabel.CENTER, JLabel.TOP,
					JLabel.LEFT, vR, new Rectangle(), textR, 0);
			owner.descriptionLabel.setPreferredSize(new Dimension(maxListWidth, (int) textR.getY() + 20));

			owner.actionsLabel = new JLabel(owner.langBase.getString("PASTESPECIALACTIONS"));
			GridBagLayout gridBag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			owner.listPanel.setLayout(gridBag);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 6, 4, 6);
			gridBag.setConstraints(owner.actionsLabel, c);
			owner.listPanel.add(owner.actionsLabel);

			c.gridy = 1;
			JScrollPane listScrollPane = new JScrollPane(owner.pasteList);
			// The scroll pane has a fixed size, so the list's preferred width affects only the
			// label width computed above.
			listScrollPane.setPreferredSize(new Dimension(250, 75));
			gridBag.setConstraints(listScrollPane, c);
			owner.listPanel.add(listScrollPane);

			// Restore the last chosen entry, else preselect the application's current paste action
			int oldIndex = readSavedIndex(Integer.MIN_VALUE);
			// A saved index is used only if one was read and it is inside the current list. A
			// saved 4 from an image paste is ignored when no image is offered.
			if (Integer.MIN_VALUE != oldIndex &&
					oldIndex < owner.pasteList.getModel().getSize()) {
				owner.pasteList.setSelectedIndex(oldIndex);
			} else {
				if (owner.application.getLastPasteActionId() == null || owner.application.getLastPasteActionId().length() == 0) {
					owner.pasteList.setSelectedIndex(0);
				} else {
					// Turns the application's last action id into its label key. If that label is
					// not in the list, nothing gets selected, and the next lines fall back to row
					// 0.
					String selectedAction = owner.application.getLastPasteActionId() + "_LISTINFO"; //$NON-NLS-1$
					owner.pasteList.setSelectedValue(owner.langBase.getString(selectedAction), true);
					if (owner.pasteList.getSelectedIndex() == -1)
						owner.pasteList.setSelectedIndex(0);
				}
			}

			c.gridy = 2;
			gridBag.setConstraints(owner.descriptionLabel, c);
			owner.listPanel.add(owner.descriptionLabel);

			return owner.listPanel;
		}

		private JPanel buildButtonPanel() {
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			JButton okButton = new JButton(owner.langBase.getString("BTN_OK"));
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					confirm();
				}
			});
			// As the default button, OK also handles Enter pressed in the list.
			getRootPane().setDefaultButton(okButton);
			buttonPanel.add(okButton);
			JButton cancelButton = new JButton(owner.langBase.getString("BTN_CANCEL"));
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			buttonPanel.add(cancelButton);
			okButton.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					switch (e.getKeyCode()) {
						case KeyEvent.VK_ENTER:
							confirm();
							break;
					}
				}
			});
			// Enter on a focused Cancel closes the dialog without accepting, instead of
			// confirming.
			cancelButton.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					switch (e.getKeyCode()) {
						case KeyEvent.VK_ENTER:
							dispose();
							break;
					}
				}
			});

			return buttonPanel;
		}

		void showDescription(String action) {
			// The "<html>" prefix makes the label render the text as HTML, which wraps it within
			// the preferred width set in buildListPanel().
			owner.descriptionLabel.setText("<html>" + descriptions.get(action).toString());
		}

		private void savePasteAction() {
			// Needs a selection; confirm() checks for one before calling this.
			String action = actions.get(owner.pasteList.getSelectedValue().toString()).toString();
			owner.setParameter("pasteactionid", action);
		}

		/**
		 * With nothing selected, the dialog stays open. The action id and accepted are set before
		 * dispose(), so show() sees them. Saving the index comes last, and any failure there is
		 * swallowed, so it cannot undo an accepted choice.
		 */
		void confirm() {
			if (owner.pasteList.getSelectedIndex() == -1) {
				return;
			}
			savePasteAction();
			accepted = true;
			dispose();
			try {
				owner.application.getUserProperties().setProperty("pastespecialdlg",
						Integer.toString(owner.pasteList.getSelectedIndex()));
				owner.application.saveUserProperties();
			} catch (Exception e) { }
		}

		/**
		 * Returns dflt when there are no user properties, no saved entry, or text that is not an
		 * integer.
		 */
		private final int readSavedIndex(final int dflt) {
			int index = dflt;
			if (null != owner.application.getUserProperties()) {
				final String index_string = owner.application.getUserProperties().getProperty("pastespecialdlg");
				if (null != index_string) {
					try {
						index = Integer.parseInt(index_string);
					} catch (final NumberFormatException numberFormatException) {
						// No op.
					}
				}
			}
			return index;
		}
	}
}
