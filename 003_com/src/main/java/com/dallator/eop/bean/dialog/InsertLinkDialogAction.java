/*
 * Shows a modal dialog asking for a URL, optionally picked from a repository browser, and reports
 * whether the user confirmed. execute opens a new LinkDialog, which prefills its field from the
 * url property. Afterwards execute writes the field's text back to url and returns the dialog's
 * confirmed flag. OK, or Enter in the field or on OK, confirms; Cancel, Escape and the close box
 * leave the flag false.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.tabs.ClipboardKeyHandler;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * InsertLink Bean
 */
public class InsertLinkDialogAction
        extends CustomBean {

    @Override
    public boolean execute () {
        Frame parent = (Frame) getProperty("frame");
        LinkDialog dialog = new LinkDialog(parent,
                                           getDialogTitle(),
                                           true);
        // Hidden while centered, then shown; the dialog is modal, so setVisible(true) returns only
        // after it is disposed.
        dialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(parent,
                                           dialog);
        dialog.setVisible(true);
        // The url property is overwritten with the field text even when the user cancels, so
        // callers must check the return value before using it.
        setProperty ("url", dialog.urlField.getText());
        return dialog.confirmed;
    }

    /**
     * Picks the title from whether an insert property is present: null gives the OPENFILE text and
     * any other value the INSHACP text. Protected so subclasses can supply another title.
     */
    protected String getDialogTitle() {
        return (getProperty("insert") == null) ? ((LangBase) getProperty("langbase")).getString ("OPENFILE") :
                                                 ((LangBase) getProperty("langbase")).getString ("INSHACP");
    }

    protected class LinkDialog
            extends JDialog
            implements ActionListener, KeyListener {

        private JButton     okButton                = null;
        private JButton     cancelButton            = null;
        private JButton     browseRepositoryButton  = null;
        /**
         * Protected and read directly by execute after the dialog closes.
         */
        protected JTextField  urlField               = null;
        /**
         * Each execute builds a new dialog, so this starts false every time and only OK or a
         * confirming Enter sets it.
         */
        protected boolean     confirmed               = false;

        public LinkDialog(Frame parent,
                String caption,
                boolean modal) {
            super(parent,
                    caption,
                    modal);
            // 10-pixel vertical gap between the input panel in the centre and the buttons in the
            // south.
            getContentPane().setLayout(new BorderLayout(0,
                    10));

            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });

            JPanel panel = new JPanel();
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            panel.setLayout(gridbag);

            JLabel label1 = new JLabel("  " + ((LangBase) getProperty("langbase")).getString("TTUT"));
            c.anchor = GridBagConstraints.WEST;
            // REMAINDER puts the hint label on a row of its own. The URL label, field and optional
            // browse button then share the next row with gridwidth 1.
            c.gridwidth = GridBagConstraints.REMAINDER;
            gridbag.setConstraints(label1,
                    c);
            panel.add(label1);

            JLabel label2 = new JLabel("  " + ((LangBase) getProperty("langbase")).getString("URL") + "  ");
            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = 1;
            gridbag.setConstraints(label2,
                    c);
            panel.add(label2);

            urlField = new JTextField(50);
            urlField.addKeyListener(new ClipboardKeyHandler());
            gridbag.setConstraints(urlField,
                    c);
            panel.add(urlField);

            // The repository button is offered only when the settings have a LOAD node; otherwise
            // browseRepositoryButton stays null.
            if (((EditorSettings) getProperty("application")).getNode("LOAD") != null) {
                browseRepositoryButton = new JButton(((LangBase) getProperty("langbase")).getString("BROWSE_REPOSITORY"));
                browseRepositoryButton.addActionListener(this);
                browseRepositoryButton.addKeyListener(this);
                gridbag.setConstraints(browseRepositoryButton,
                        c);
                panel.add(browseRepositoryButton);
            }

            getContentPane().add("Center",
                    panel);

            JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.CENTER));
            okButton = new JButton(((LangBase) getProperty("langbase")).getString("BTN_OK"));
            okButton.addActionListener(this);
            panel2.add(okButton);
            cancelButton = new JButton(((LangBase) getProperty("langbase")).getString("BTN_CANCEL"));
            cancelButton.addActionListener(this);
            panel2.add(cancelButton);
            getContentPane().add("South",
                    panel2);

            pack();
            setResizable(false);

            // Prefills the field with the current url property and puts the caret at the end. For
            // example, a 20-character path leaves the caret at position 20, ready to append.
            String path = (String) getProperty("url");
            if (path != null) {
                urlField.setText(path);
                urlField.setCaretPosition(path.length());
            }

            // These key handlers are attached only after the prefill; the browse button got its
            // own earlier.
            urlField.addKeyListener(this);
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);
        }

        /**
         * Buttons are told apart by their action command, which for a JButton defaults to its
         * label. Matching is therefore a case-insensitive compare against the same localized
         * strings used to build them. Anything that matches neither browse nor OK, in practice
         * Cancel, closes without confirming.
         */
        public void actionPerformed (ActionEvent e) {
            if (e.getActionCommand().equalsIgnoreCase(((LangBase) getProperty("langbase")).getString("BROWSE_REPOSITORY"))) {
                // No browser is opened when loadTable for LOAD returns null.
                if (((EditorSettings) getProperty("application")).loadTable("LOAD") == null) return;
                RepositoryBrowserDialog dialog = new RepositoryBrowserDialog("LOAD",
                        (EditorSettings) getProperty("application"),
                        (LangBase) getProperty("langbase"),
                        this,
                        ((LangBase) getProperty("langbase")).getString("BROWSE_REPOSITORY"),
                        true,
                        false);
                dialog.setVisible(false);
                CustomDialogUtil.centerOnComponent(this,
                        dialog);
                dialog.setVisible(true);

                // Only a non-null, non-empty selection replaces the field text.
                if ((dialog.resolveSelectedUrl() != null) && (dialog.resolveSelectedUrl().length() > 0)) urlField.setText(dialog.resolveSelectedUrl());
            } else if (e.getActionCommand().equalsIgnoreCase(((LangBase) getProperty("langbase")).getString("BTN_OK"))) {
                confirmed = true;
                dispose();
            } else {
                dispose();
            }
        }

        public void keyTyped (KeyEvent e) {}

        public void keyPressed (KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter on the browse button repeats the browse path of actionPerformed and
                // returns without closing the dialog.
                if (e.getSource().equals(browseRepositoryButton)) {
                    if (((EditorSettings) getProperty("application")).loadTable("LOAD") == null) return;
                    RepositoryBrowserDialog dialog = new RepositoryBrowserDialog("LOAD",
                            (EditorSettings) getProperty("application"),
                            (LangBase) getProperty("langbase"),
                            this,
                            ((LangBase) getProperty("langbase")).getString("BROWSE_REPOSITORY"),
                            true,
                            false);
                    dialog.setVisible(false);
                    CustomDialogUtil.centerOnComponent(this,
                            dialog);
                    dialog.setVisible(true);

                    if ((dialog.resolveSelectedUrl() != null) && (dialog.resolveSelectedUrl().length() > 0)) urlField.setText(dialog.resolveSelectedUrl());

                    return;
                }

                // Enter on Cancel closes unconfirmed; Enter in the URL field or on OK confirms.
                if (e.getSource().equals(cancelButton)) {
                    confirmed = false;
                } else {
                    confirmed = true;
                }
                dispose();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            }
        }

        public void keyReleased (KeyEvent e) {}
    }
}
