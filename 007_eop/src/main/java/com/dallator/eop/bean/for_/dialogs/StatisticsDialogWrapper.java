package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.EditorBean;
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
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is a wrapper for the Document Statistic Dialog.
 */
public class StatisticsDialogWrapper extends CustomBean {

	//================================    Public Method       ===========================

	/**
	 * Instantiates and displays the Document Statistic Dialog.
	 */
	public boolean doDialog(){
		/** The frame displays the document statistics dialog, which is also the parent of the document statistics dialog created in this wrapper. */
		Frame frame = (Frame) this.getAttribute("frame");
		/** This is the Document Statistics Dialog which is centered upon the specified parent frame.
		 * Upon calling of this method the content will be displayed in the form of the dialog. */
		StatisticsDialog statisticsDlg = new StatisticsDialog(this,frame, ((LangBase)this.getAttribute("langbase")).getString("DOCUMENT_STATISTICS"),true);
		// The dialog is kept hidden while it is positioned, so it first appears at the centred
		// location.
		statisticsDlg.setVisible(false);
		this.centerOnComponent(frame, statisticsDlg);
		statisticsDlg.setResizable(false);
		// The dialog is modal, so this call blocks until it is disposed; confirmed is read only
		// after the user has closed it.
		statisticsDlg.setVisible(true);// To show the dialog.
		// True only after the OK button or Enter; Escape and the window close button leave it
		// false.
		return statisticsDlg.confirmed;
	}

	/**
	 * This is the Document Statistics Dialog.
	 */
	protected static class StatisticsDialog extends JDialog implements ActionListener, KeyListener{

        private final StatisticsDialogWrapper wrapper;
		/** This is the "OK" button. */
		private JButton okButton;
		/** This value indicates whether the "OK" button is clicked or not. */
		protected boolean confirmed;

		//================================    Constructor       =========================

		/**
		 * Instantiates the Document Statistics Dialog.
		 * @param wrapper The wrapper which owns this dialog.
		 * @param frame The parent frame of this dialog.
		 * @param title The title of the Document Statisitic Dialog.
		 * @param modal If true, the created dialog is modal.
		 */
		public StatisticsDialog(final StatisticsDialogWrapper wrapper, Frame frame, String title, boolean modal) {
			super(frame, title, modal);
            this.wrapper = wrapper;
            okButton = null;
			confirmed = false;

            /** The document statistics map which stores the information of the document statistics. */
			Hashtable documentStatistics = ((EditorBean) this.wrapper.getAttribute("bean")).getStatistics();

			/** GridBagLayout is the geometry manager of the Document Statistics Dialog according to which the positions of
			 * any component in the the Document Statistics Dialog are constrained. */
			GridBagLayout dialogLayout = new GridBagLayout();

			this.getContentPane().setLayout(dialogLayout);

			/** This is the constraints for the GridBagLayout.*/
			GridBagConstraints constraints = new GridBagConstraints();

			this.addWindowListener(
					new WindowAdapter() {
						// Closing from the title bar disposes the dialog without setting
						// confirmed.
						public void windowClosing(WindowEvent e) {
							dispose();
						}
					}
			);

			/** The label of the "Words" statistics */
			JLabel wordsTitle = new JLabel (((LangBase) this.wrapper.getAttribute("langbase")).getString("WORDS_DOCUMENT_STATISTICS") );
			// The same constraints object is reused for every component. setConstraints stores a
			// copy, so later changes affect only components added afterwards. Fields left
			// untouched, such as ipadx 10 and the WEST anchor, carry over to every following cell.
			constraints.insets = new Insets(6, 5, 1, 0);
			constraints.ipadx = 10;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.anchor = GridBagConstraints.WEST;
			dialogLayout.setConstraints(wordsTitle, constraints);
			this.getContentPane().add(wordsTitle);

            // Every statistics key read here and below must be present with a non-null value,
            // otherwise toString throws a NullPointerException while the dialog is being built.
            // The label variable is reused for the value cell in column 1 of row 0.
            wordsTitle = new JLabel (documentStatistics.get("words").toString());
			constraints.insets = new Insets(6, 0, 1, 0);
			constraints.gridx = 1;
			dialogLayout.setConstraints(wordsTitle, constraints);
			this.getContentPane().add(wordsTitle);

			/** The label of the "Characters(No Spaces)" statistics. */
			JLabel labelCharactersWithoutSpaces = new JLabel( ((LangBase) this.wrapper.getAttribute("langbase")).getString("CHAR_NO_SPACES_DOCUMENT_STATISTICS") );
			constraints.insets = new Insets(3, 5, 1, 0);
			constraints.gridx = 0;
			constraints.gridy = 1;
			dialogLayout.setConstraints(labelCharactersWithoutSpaces, constraints);
			this.getContentPane().add(labelCharactersWithoutSpaces);

			/** The label of the "Characters(With Spaces)" statistics. */
			JLabel labelCharactersWithSpaces = new JLabel( ((LangBase) this.wrapper.getAttribute("langbase")).getString("CHAR_WITH_SPACES_DOCUMENT_STATISTICS") );
			constraints.gridy = 2;
			dialogLayout.setConstraints(labelCharactersWithSpaces, constraints);
			this.getContentPane().add(labelCharactersWithSpaces);

			/** The label of the paragraph number statistics. */
			JLabel labelParagraphs = new JLabel( ((LangBase) this.wrapper.getAttribute("langbase")).getString("PARAGRAPHS_DOCUMENT_STATISTICS") );
			// Row 3 holds no component, so GridBagLayout gives it no height and rows 2 and 4 sit
			// directly below each other.
			constraints.gridy = 4;
			dialogLayout.setConstraints(labelParagraphs, constraints);
			this.getContentPane().add(labelParagraphs);

			/** The label of the "Images" statistics. */
			JLabel labelImages = new JLabel( ((LangBase) this.wrapper.getAttribute("langbase")).getString("IMAGES_DOCUMENT_STATISTICS") );
			constraints.gridy = 5;
			dialogLayout.setConstraints(labelImages, constraints);
			this.getContentPane().add(labelImages);

			/** The number of characters of the document ignoring spaces */
			JLabel noSpacesChars = new JLabel (documentStatistics.get("charNoSpaces").toString());
			constraints.insets = new Insets(3, 0, 1, 0);
			constraints.gridx = 1;
			constraints.gridy = 1;
			dialogLayout.setConstraints(noSpacesChars, constraints);
			this.getContentPane().add(noSpacesChars);

			/** The number of characters of the document including spaces */
			JLabel wihSpacesChars = new JLabel (documentStatistics.get("charWithSpaces").toString());
			constraints.gridy = 2;
			dialogLayout.setConstraints(wihSpacesChars, constraints);
			this.getContentPane().add(wihSpacesChars);

			/** The number of the paragraphs of the document */
			JLabel paragraphNum = new JLabel (documentStatistics.get("paragraphs").toString());
			constraints.gridy = 4;
			dialogLayout.setConstraints(paragraphNum, constraints);
			this.getContentPane().add(paragraphNum);

			/** The number of the images of the document */
			JLabel imageNum = new JLabel (documentStatistics.get("images").toString());
			constraints.gridy = 5;
			dialogLayout.setConstraints(imageNum, constraints);
			this.getContentPane().add(imageNum);

			/** This is the panel which contains the "OK" button. */
			JPanel okButtonWrapperPanel = new JPanel(new FlowLayout());
			/** This is the "OK" button of the document statistics dialog. Clicking it closes the dialog. */
			okButton = new JButton( ((LangBase) this.wrapper.getAttribute("langbase")).getString("BTN_OK") );
			okButton.addActionListener(this);
			okButtonWrapperPanel.add(okButton);
			constraints.gridx = 0;
			constraints.gridy = 6;
			constraints.anchor = GridBagConstraints.SOUTH;
			// The OK row spans all columns, so the button sits under both the label column and the
			// value column.
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.insets = new Insets(5, 0, 0, 0);
			dialogLayout.setConstraints(okButtonWrapperPanel, constraints);
			this.getContentPane().add(okButtonWrapperPanel);

			// pack must follow the last add so the dialog is sized to fit all rows.
			this.pack();

			// Listening on both the button and the dialog lets Enter and Escape act when either of
			// them has the focus.
			okButton.addKeyListener(this);
			this.addKeyListener(this);
		}//End of Constructor

		//================================       ActionListener   ===========================
		/**
		 * Invoked when "OK" button is clicked.
		 * @see java.awt.event.ActionListener
		 */
		public void actionPerformed(ActionEvent e) {
			/** This is the action performed on the document statistics dialog.
			 * Being "OK", the dialog is confirmed and closed. */
			String actionString = e.getActionCommand();
			/** This is the label of the "OK" button in the document statistics dialog. */
			String labelOK = ((LangBase) this.wrapper.getAttribute("langbase")).getString("BTN_OK");
			// A JButton's action command defaults to its text, so this matches the OK button; any
			// other command closes without confirming.
			if ( actionString.equalsIgnoreCase(labelOK) ){
				this.confirmed = true;
				this.dispose();
			}else{
				this.dispose();
			}
		}

		//================================    Key Listener        =========================

		/**
		 * Invoked when a key has been pressed.
		 * @see java.awt.event.KeyListener
		 */
		public void keyPressed(KeyEvent e) {
			// 10 and 27 are the codes of KeyEvent.VK_ENTER and KeyEvent.VK_ESCAPE. Enter confirms
			// like the OK button, and the event is consumed so no other listener acts on it.
			if (e.getKeyCode() == 10) {     //ENTER
				this.confirmed = true;
				e.consume();
				this.dispose();

			}else if (e.getKeyCode() == 27){    //ESCAPE
				this.dispose();
			}
		}

		public void keyReleased(KeyEvent arg0) {
		}

		public void keyTyped(KeyEvent arg0) {
		}

	}//End of StatisticsDlg
}
