/*
 * Shows a modal dialog that lets the user pick one paste variant and hands the chosen action
 * identifier back through the "pasteactionid" parameter. execute reads the parent frame, editor
 * settings and language strings from the bean parameters, builds the inner dialog and blocks until
 * it closes. The dialog keys two maps by the localized list label, one giving the action id and
 * one the description shown under the list. The ids switch to drag-and-drop variants when the
 * "actionid" parameter is "DRAGNDROP", and an image entry is added when the transferable offers
 * image data. Confirming stores the id, marks the dialog confirmed and saves the selected index in
 * the preferences for the next opening.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.settings.EditorSettings;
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
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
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
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The fields are set by execute and the dialog constructor and then read by the inner dialog, so
 * execute must fill application and langBase before it constructs the dialog.
 */
public class PasteSpecialBean extends CustomBean {
	JPanel panel;
	JList pasteList;
	JLabel descriptionLabel;
	JLabel actionsLabel;
	Hashtable attributes;
	EditorSettings application;
	LangBase langBase;

	// shows the dialog and returns whether the user confirmed it
	@Override
	public boolean execute() {
		// get parent frame
		Frame frame = (Frame) getParameter("frame");

		attributes = (Hashtable) getParameter("attributes");
		application = (EditorSettings) getParameter("application");
		// Must be set before the dialog is built, because every list label, description and button
		// text is looked up through it.
		langBase = (LangBase)getParameter("langbase");
		// create dialog
		PasteSpecialDialog dialog = new PasteSpecialDialog(frame,
				langBase.getString("PASTESPECIAL"), true);
		// center dialog
		CustomDialogUtil.centerOnComponent(frame, dialog);
		// show dialog
		dialog.setVisible(true);

		// setVisible only returns once the modal dialog closes; Cancel, Escape and the window
		// close button all leave confirmed false.
		return dialog.confirmed;
	}

	// dialog
	public class PasteSpecialDialog extends JDialog {
		/**
		 * Set to true only by confirm, after a selection exists and its action id has been stored.
		 */
		protected boolean confirmed = false;

		/**
		 * Both maps use the displayed label as key, so the selected list value finds its id and
		 * description; two keys that translate to the same text would overwrite each other.
		 */
		private HashMap labelToActionId;

		private HashMap labelToDescription;

		public PasteSpecialDialog(Frame frame, String title, boolean modal) {
			super(frame, title, modal);

			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent ev) {
					dispose();
				}
			});

			getContentPane().setLayout(new BorderLayout());

			setResizable(false);

			this.labelToActionId = new HashMap();
			// Any value other than "DRAGNDROP", null included, gives the ordinary clipboard ids.
			String actionId = (String)getParameter("actionid");
			if(actionId!=null && actionId.equals("DRAGNDROP")){
				labelToActionId.put(langBase.getString("PASTE_LISTINFO"),"DRAGNDROP");
				labelToActionId.put(langBase.getString("PASTEPLAINTEXT_LISTINFO"),"DRAGNDROPPLAINTEXT");
				labelToActionId.put(langBase.getString("PASTEWITHFILTER_LISTINFO"),"DRAGNDROPWITHFILTER");
				labelToActionId.put(langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"),"DRAGNDROPWITHSTYLEDEFS");
			}
			else{
				labelToActionId.put(langBase.getString("PASTE_LISTINFO"),"PASTE");
				labelToActionId.put(langBase.getString("PASTEPLAINTEXT_LISTINFO"),"PASTEPLAINTEXT");
				labelToActionId.put(langBase.getString("PASTEWITHFILTER_LISTINFO"),"PASTEWITHFILTER");
				labelToActionId.put(langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"),"PASTEWITHSTYLEDEFS");
			}

			this.labelToDescription = new HashMap();
			this.labelToDescription.put(langBase.getString("PASTE_LISTINFO"),
					langBase.getString("PASTE_DESC"));
			this.labelToDescription.put(langBase.getString("PASTEPLAINTEXT_LISTINFO"),
					langBase.getString("PASTEPLAINTEXT_DESC"));
			this.labelToDescription.put(langBase.getString("PASTEWITHFILTER_LISTINFO"),
					langBase.getString("PASTEWITHFILTER_DESC"));
			this.labelToDescription.put(langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"),
					langBase.getString("PASTEWITHSTYLEDEFS_DESC"));


			// The image entry is offered only when the transferable supports
			// DataFlavor.imageFlavor, and its id is "PASTEIMAGE" in drag-and-drop mode as well.
			Object transferable = getParameter("transferable");
			String[] s;
			if (null != transferable
					&& ((Transferable) transferable)
							.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				this.labelToActionId.put(langBase.getString("PASTEIMAGE_LISTINFO"),
						"PASTEIMAGE");
				this.labelToDescription.put(langBase
						.getString("PASTEIMAGE_LISTINFO"), langBase
						.getString("PASTEIMAGE_DESC"));
				// The list order differs from the order the maps were filled in; the index saved
				// in the preferences refers to this order, so index 4 exists only while the image
				// entry is shown.
				s = new String[] {
						langBase.getString("PASTEPLAINTEXT_LISTINFO"),
						langBase.getString("PASTEWITHFILTER_LISTINFO"),
						langBase.getString("PASTE_LISTINFO"),
						langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"),
						langBase.getString("PASTEIMAGE_LISTINFO") };

			} else {
				s = new String[] {
						langBase.getString("PASTEPLAINTEXT_LISTINFO"),
						langBase.getString("PASTEWITHFILTER_LISTINFO"),
						langBase.getString("PASTE_LISTINFO"),
						langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO") };
			}

			pasteList = new JList(s);

			// Must run after pasteList exists, since createListPanel attaches its listeners and
			// sets the first selection.
			buildLayout();

			pack();
		}

		// binds Escape to closing the dialog

		protected JRootPane createRootPane() {
			// JDialog asks for its root pane while it is being constructed, so Escape is bound to
			// dispose for the whole window before any component is added.
			JRootPane rp = new JRootPane();
			KeyStroke stroke = KeyStroke
					.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			InputMap inputMap = rp
					.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			inputMap.put(stroke, "dispose");

			ActionMap actionMap = rp.getActionMap();
			AbstractAction disposeAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			};
			actionMap.put("dispose", disposeAction);
			return rp;
		}

		private void buildLayout() {
			getContentPane().add(createListPanel(), BorderLayout.CENTER);
			getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		}

		private JPanel createListPanel() {
			panel = new JPanel();

			// Registered before the first selection is made below, so that selection already fills
			// the description label with its entry's text.
			pasteList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting()) {
						if (pasteList.getSelectedIndex() != -1) {
							showDescription(pasteList.getSelectedValue()
									.toString());
						}
					}
				}
			});

			// A double-click confirms the entry that the first click selected.
			pasteList.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (2 == e.getClickCount()) {
						confirm();
					}
				}
			});

			descriptionLabel = new JLabel();

			Border emptyBorder = BorderFactory.createEmptyBorder(2, 4, 2, 4);
			CompoundBorder compoundBorder = BorderFactory
					.createCompoundBorder(BorderFactory.createTitledBorder(langBase
							.getString("PASTESPECIALRESULT")), emptyBorder);
			
			descriptionLabel.setBorder(compoundBorder);
			descriptionLabel.setVerticalAlignment(SwingConstants.TOP);

			// find longest description
			FontMetrics fontMetrics = descriptionLabel.getFontMetrics(descriptionLabel.getFont());

			// Measures each description in pixels with the label's font and keeps the widest, so
			// the label can be sized once for any entry.
			int maxDescriptionLength = 0;
			String maxDescription = "";
			for (Iterator iter = this.labelToDescription.entrySet().iterator(); iter
					.hasNext();) {
				Map.Entry element = (Map.Entry) iter.next();
				String descripton = (String) element.getValue();
				int w = SwingUtilities.computeStringWidth(fontMetrics, descripton);
				if (maxDescriptionLength < w) {
					maxDescriptionLength = w;
					maxDescription = descripton;
				}
			}
			descriptionLabel.setText(maxDescription);
			// The label is at least 300 pixels wide; for a list 320 pixels wide it becomes 340.
			int maxDesWidth = Math
									.max(
											(int) pasteList
													  .getPreferredSize()
													  .getWidth() + 20,
											300);
			// lay out the longest description to size the label
			Rectangle pr = new Rectangle(maxDesWidth, maxDescriptionLength/5);
			Rectangle tr = new Rectangle(); // receives the text bounds
			
			SwingUtilities.layoutCompoundLabel(
					                    descriptionLabel,
					                    descriptionLabel.getFontMetrics(descriptionLabel.getFont()), 
					                   maxDescription, null, 
					                   SwingConstants.CENTER, // vertical alignment
					                   0,
					                   SwingConstants.TOP, // vertical text position
					                   SwingConstants.LEFT, // horizontal text position
					                   pr, 
					                   new Rectangle(), 
					                   tr, 
					                   0);
			// With a CENTER vertical alignment the single text line sits in the middle of pr, so
			// for a 200 pixel area and a 16 pixel line tr.y is 92 and the label height becomes
			// 112.
			descriptionLabel
					.setPreferredSize(new Dimension(maxDesWidth, tr.y + 20));

			actionsLabel = new JLabel(langBase
					.getString("PASTESPECIALACTIONS"));

			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			panel.setLayout(gridbag);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 6, 4, 6);
			gridbag.setConstraints(actionsLabel, c);
			panel.add(actionsLabel);

			c.gridy = 1;
			JScrollPane scrollPane = new JScrollPane(pasteList);
			scrollPane.setPreferredSize(new Dimension(250, 75));
			gridbag.setConstraints(scrollPane, c);
			panel.add(scrollPane);

			// Integer.MIN_VALUE marks "nothing saved"; a saved index beyond the current list size,
			// such as 4 when no image is offered, falls through to the default action.
			int i = readSavedIndex(Integer.MIN_VALUE);
			if ((Integer.MIN_VALUE != i) && (i < pasteList.getModel().getSize()))
				pasteList.setSelectedIndex(i);
			else {
				// The default action name plus "_LISTINFO" gives the language key, so
				// "PASTEPLAINTEXT" selects the label of "PASTEPLAINTEXT_LISTINFO".
				if ((application.getDefaultPasteAction() != null) && (application.getDefaultPasteAction().length()!=0)) {
					pasteList.setSelectedValue(langBase.getString(application.getDefaultPasteAction()
							+ "_LISTINFO"), true);
					// If that label is not in the list, setSelectedValue leaves nothing selected
					// and the first entry is used.
					if (pasteList.getSelectedIndex() == -1)
						pasteList.setSelectedIndex(0);
				} else {
					pasteList.setSelectedIndex(0);
				}
			}

			c.gridy = 2;

			gridbag.setConstraints(descriptionLabel, c);
			panel.add(descriptionLabel);

			return panel;
		}

		private JPanel createButtonPanel() {
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

			JButton ok_btn = new JButton(langBase.getString("BTN_OK"));
			ok_btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					confirm();
				}
			});

			// Makes Enter anywhere in the dialog act as OK.
			getRootPane().setDefaultButton(ok_btn);

			buttonPanel.add(ok_btn);

			JButton cancel_btn = new JButton(langBase.getString("BTN_CANCEL"));
			cancel_btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});

			buttonPanel.add(cancel_btn);

			// Consuming Enter here keeps the default button from handling the same key press a
			// second time.
			ok_btn.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						e.consume();
						confirm();
					}
				}
			});

			// Enter on the focused Cancel button closes the dialog without confirming.
			cancel_btn.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						dispose();
					}
				}
			});

			return buttonPanel;
		}

		/**
		 * The "<html>" prefix makes the label render the description as HTML, so long text can
		 * wrap inside the fixed preferred width.
		 */
		void showDescription(String label) {
			descriptionLabel.setText("<html>"
					+ this.labelToDescription.get(label).toString());
		}

		/**
		 * The selected label text is the key; the stored value is the id chosen in the
		 * constructor, for example "PASTEPLAINTEXT" or "DRAGNDROPPLAINTEXT".
		 */
		private void storePasteAction() {
			Object pc = this.labelToActionId.get(pasteList.getSelectedValue()
					.toString());
			setParameter("pasteactionid", pc.toString());
		}

		/**
		 * Does nothing without a selection, so confirmed never becomes true without a stored
		 * action id.
		 */
		void confirm() {
			if (pasteList.getSelectedIndex() == -1)
				return;
			storePasteAction();
			confirmed = true;
			dispose();
			// The index is saved after dispose and any exception is caught, so a failure to write
			// the preferences leaves the confirmed result unchanged.
			try {
				application.getPreferences().setProperty("pastespecialdlg",
						Integer.toString(pasteList.getSelectedIndex()));
				application.applyCurrentPreferences();
			} catch (Exception ex) {
			}
		}
		/**
		 * Returns the given default when there are no preferences, no saved entry or text that is
		 * not an integer.
		 */
		private final int readSavedIndex(int iDefaultIndex) {
			if (null == application.getPreferences())
				return iDefaultIndex;
			String sSavedIndex = application.getPreferences().getProperty(
					"pastespecialdlg");
			if (null == sSavedIndex)
				return iDefaultIndex;
			int i1;
			try {
				i1 = Integer.parseInt(sSavedIndex);
			} catch (NumberFormatException nfex) {
				i1 = iDefaultIndex;
			}
			return i1;
		}
	}
}
