/*
 * Shows a modal, read-only grid of document statistics and reports whether it was closed by
 * confirming. execute reads the "frame" and "langbase" parameters, builds a DocStatDialog and
 * returns its confirmed flag. The inner dialog uses the enclosing bean's getParameter to get the
 * "bean" statistics and each localized string. OK or Enter sets confirmed before disposing. Escape
 * and the window's close box dispose without it, so execute returns false.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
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
 * Displays the document statistics
 */
public class DocStatAction extends CustomBean {

    /**
     * Implementation of custom bean.
     */
    @Override
    public boolean execute() {
        Frame f = (Frame) getParameter("frame");
        DocStatDialog dialog = new DocStatDialog(f, ((LangBase) getParameter("langbase")).getString("DOCSTAT"), true);

        // The dialog is centered while still hidden and then shown. For this modal dialog
        // setVisible(true) returns only after dispose, so the flag read below is final.
        dialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(f, dialog);
        dialog.setResizable(false);
        dialog.setVisible(true);

        return dialog.confirmed;
    }

    protected class DocStatDialog extends JDialog implements ActionListener, KeyListener {

        private JButton okButton = null;

        protected boolean confirmed = false;

        public DocStatDialog(Frame parent, String title, boolean modal) {
            super(parent, title, modal);
            // The keys "words", "charNoSpaces", "charWithSpaces", "paragraphs" and "images" must
            // each map to a non-null value, because each value label calls toString on it. A
            // missing key throws NullPointerException while the dialog is being built.
            Hashtable props = ((EditorBean) getParameter("bean")).getStatistics();

            GridBagLayout gridbag = new GridBagLayout();
            getContentPane().setLayout(gridbag);
            // One constraints object is reused for every cell. setConstraints stores a copy, so
            // later edits don't move earlier components. Values such as ipadx and anchor carry
            // over to every later cell until they are changed.
            GridBagConstraints c = new GridBagConstraints();

            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });

            JLabel infoLabel = new JLabel(((LangBase) getParameter("langbase")).getString("WORDS_DOCSTAT"));
            // Labels go in column 0 with a 5-pixel left inset. Their values go in column 1 of the
            // same row with no left inset.
            c.insets = new Insets(6, 5, 1, 0);
            c.ipadx = 10;
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.WEST;
            gridbag.setConstraints(infoLabel, c);
            getContentPane().add(infoLabel);

            JLabel wordCount = new JLabel(props.get("words").toString());
            c.insets = new Insets(6, 0, 1, 0);
            c.gridx = 1;
            gridbag.setConstraints(wordCount, c);
            getContentPane().add(wordCount);

            // The rows used are 0, 1, 2, 4 and 5; row 3 holds no component.
            infoLabel = new JLabel(((LangBase) getParameter("langbase")).getString("CNS_DOCSTAT"));
            c.insets = new Insets(3, 5, 1, 0);
            c.gridx = 0;
            c.gridy = 1;
            gridbag.setConstraints(infoLabel, c);
            getContentPane().add(infoLabel);

            infoLabel = new JLabel(((LangBase) getParameter("langbase")).getString("CWS_DOCSTAT"));
            c.gridy = 2;
            gridbag.setConstraints(infoLabel, c);
            getContentPane().add(infoLabel);

            infoLabel = new JLabel(((LangBase) getParameter("langbase")).getString("PARAS_DOCSTAT"));
            c.gridy = 4;
            gridbag.setConstraints(infoLabel, c);
            getContentPane().add(infoLabel);

            infoLabel = new JLabel(((LangBase) getParameter("langbase")).getString("IMGS_DOCSTAT"));
            c.gridy = 5;
            gridbag.setConstraints(infoLabel, c);
            getContentPane().add(infoLabel);

            // Values are added after all the labels. The gridx/gridy values, not the order of
            // adding, decide which label each value sits beside.
            JLabel ch_No_spaceLabel = new JLabel(props.get("charNoSpaces").toString());
            c.insets = new Insets(3, 0, 1, 0);
            c.gridx = 1;
            c.gridy = 1;
            gridbag.setConstraints(ch_No_spaceLabel, c);
            getContentPane().add(ch_No_spaceLabel);

            JLabel ch_w_spaceLabel = new JLabel(props.get("charWithSpaces").toString());
            c.gridy = 2;
            gridbag.setConstraints(ch_w_spaceLabel, c);
            getContentPane().add(ch_w_spaceLabel);

            JLabel paraLabel = new JLabel(props.get("paragraphs").toString());
            c.gridy = 4;
            gridbag.setConstraints(paraLabel, c);
            getContentPane().add(paraLabel);

            JLabel imageNumber = new JLabel(props.get("images").toString());
            c.gridy = 5;
            gridbag.setConstraints(imageNumber, c);
            getContentPane().add(imageNumber);

            // buttons ok
            JPanel buttonPanel = new JPanel(new FlowLayout());
            okButton = new JButton(((LangBase) getParameter("langbase")).getString("BTN_OK"));
            okButton.addActionListener(this);
            buttonPanel.add(okButton);
            // The button panel takes row 6 and, with REMAINDER, spans every column under the
            // statistics.
            c.gridx = 0;
            c.gridy = 6;
            c.anchor = GridBagConstraints.SOUTH;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = new Insets(5, 0, 0, 0);
            gridbag.setConstraints(buttonPanel, c);
            getContentPane().add(buttonPanel);

            pack();

            // Listening on both the button and the dialog lets Enter and Escape work whichever of
            // them has focus.
            okButton.addKeyListener(this);
            addKeyListener(this);
        }

        public void actionPerformed(ActionEvent e) {

            // A button's action command defaults to its text, so this matches the OK button by its
            // localized label. Both branches close the dialog; only a match sets confirmed.
            if (e.getActionCommand().equalsIgnoreCase(((LangBase) getParameter("langbase")).getString("BTN_OK"))) {
                confirmed = true;
                dispose();
            } else {
                dispose();
            }
        }

        public void keyPressed(KeyEvent e) {
            // Enter confirms even when the button is not the focus owner. The event is marked
            // consumed before the dialog is disposed.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                confirmed = true;
                e.consume();
                dispose();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            }
        }

        public void keyTyped(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }

    }
}
