/*
 * Prompts for a URL in a modal dialog, optionally filled from a repository picker, and returns it
 * in the url parameter. execute builds a new UrlDialog each time, centres it on the frame, and
 * blocks until it closes. It then stores the field's text whichever way the dialog was closed, and
 * returns whether the user confirmed. The dialog prefills the field from the incoming url
 * parameter, and takes its labels and repository access from the langbase and application
 * parameters.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.textpane.CiteKeyListener;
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

public class InsertUrlCommand extends CustomBean {

    public boolean execute() {

        Frame frame = (Frame) getParameter("frame");
        UrlDialog dialog = new UrlDialog(this, frame, getDialogTitle(), true);
        dialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(frame, dialog);
        dialog.setVisible(true);

        // Written even when the dialog was cancelled, so callers must check the returned flag
        // before using url.
        setParameter("url", dialog.urlField.getText());

        return dialog.confirmed;
    }

    protected String getDialogTitle() {
        // Picks the title key by whether an insert parameter is present at all, not by its value;
        // subclasses can override this method to change the title.
        return getParameter("insert") == null ? ((LangBase) getParameter("langbase")).getString("OPENFILE") : ((LangBase) getParameter("langbase")).getString("INSHACP");
    }

    protected static class UrlDialog extends JDialog implements ActionListener, KeyListener {

        private final InsertUrlCommand owner;

        private JButton okButton = null;

        private JButton cancelButton = null;

        private JButton browseButton = null;

        protected JTextField urlField = null;

        /**
         * Set true only by OK or Enter; closing by the window frame or by Escape leaves it false.
         */
        protected boolean confirmed = false;

        public UrlDialog(InsertUrlCommand owner, Frame parent, String title, boolean modal) {
            super(parent, title, modal);
            this.owner = owner;
            // Vertical gap of 10 pixels between the field panel in the centre and the button panel
            // below.
            getContentPane().setLayout(new BorderLayout(0, 10));
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    confirmed = false;
                    dispose();
                }
            });
            JPanel panel = new JPanel();
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            panel.setLayout(gridbag);
            JLabel tut = new JLabel("" + "  " + ((LangBase) owner.getParameter("langbase")).getString("TTUT"));
            c.anchor = GridBagConstraints.WEST;
            // The hint label ends its row; the URL label, the field and the optional browse button
            // then share the next row with gridwidth 1.
            c.gridwidth = GridBagConstraints.REMAINDER;
            gridbag.setConstraints(tut, c);
            panel.add(tut);
            JLabel url = new JLabel("" + "  " + ((LangBase) owner.getParameter("langbase")).getString("URL") + "  ");
            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = 1;
            gridbag.setConstraints(url, c);
            panel.add(url);
            urlField = new JTextField(50);
            // The field gets two key listeners: this CiteKeyListener now, and the dialog itself at
            // the end of the constructor.
            urlField.addKeyListener(new CiteKeyListener());
            gridbag.setConstraints(urlField, c);
            panel.add(urlField);
            // The browse button is built only when a LOAD repository exists, so browseButton may
            // stay null.
            if (((EditorApplication) owner.getParameter("application")).getRepository("LOAD") != null) {
                browseButton = new JButton(((LangBase) owner.getParameter("langbase")).getString("BROWSE_REPOSITORY"));
                browseButton.addActionListener(this);
                browseButton.addKeyListener(this);
                gridbag.setConstraints(browseButton, c);
                panel.add(browseButton);
            }

            getContentPane().add("Center", panel);

            // 1 is FlowLayout.CENTER.
            JPanel panel1 = new JPanel(new FlowLayout(1));
            okButton = new JButton(((LangBase) owner.getParameter("langbase")).getString("BTN_OK"));
            okButton.addActionListener(this);

            panel1.add(okButton);

            cancelButton = new JButton(((LangBase) owner.getParameter("langbase")).getString("BTN_CANCEL"));
            cancelButton.addActionListener(this);

            panel1.add(cancelButton);

            getContentPane().add("South", panel1);

            pack();
            setResizable(false);
            // process default url/href information passed in the command bean
            String defaultUrl = (String) owner.getParameter("url");
            if (defaultUrl != null) {
                urlField.setText(defaultUrl);
                urlField.setCaretPosition(defaultUrl.length());
            }
            // set listeners for keystrokes
            urlField.addKeyListener(this);
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);
        }

        /**
         * Buttons are identified by caption. A command matching the repository caption opens the
         * picker and keeps this dialog open. Any other click closes the dialog, confirmed only
         * when the command matches the OK caption.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equalsIgnoreCase(((LangBase) owner.getParameter("langbase")).getString("BROWSE_REPOSITORY"))) {
                // nothing to browse when the repository cannot be opened
                if (((EditorApplication) owner.getParameter("application")).openRepository("LOAD") == null) {
                    return;
                } else {
                    RepositoryDialog repDlg = new RepositoryDialog("LOAD", (EditorApplication) owner.getParameter("application"), ((LangBase) owner.getParameter("langbase")), this, ((LangBase) owner.getParameter("langbase")).getString("BROWSE_REPOSITORY"), true, false);
                    repDlg.setVisible(false);
                    CustomDialogUtil.centerOnComponent(this, repDlg);
                    repDlg.setVisible(true);
                    // The field is replaced only by a non-null, non-empty result.
                    if ((repDlg.resolveUrl() != null) && (repDlg.resolveUrl().length() > 0)) {
                        urlField.setText(repDlg.resolveUrl());
                    }
                    return;
                }
            }
            if (e.getActionCommand().equalsIgnoreCase(((LangBase) owner.getParameter("langbase")).getString("BTN_OK"))) {
                confirmed = true;
            }
            dispose();
        }

        /**
         * Enter on the browse button runs the same repository flow as a click, and Enter on Cancel
         * closes unconfirmed. Enter anywhere else, including the URL field, confirms and closes.
         * Escape closes with confirmed unchanged, which is still false at that point.
         */
        public void keyPressed(KeyEvent ke) {
            if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                if (ke.getSource().equals(browseButton)) {
                    // nothing to browse when the repository cannot be opened
                    if (((EditorApplication) owner.getParameter("application")).openRepository("LOAD") == null) {
                        return;
                    } else {
                        RepositoryDialog repDlg = new RepositoryDialog("LOAD", (EditorApplication) owner.getParameter("application"), ((LangBase) owner.getParameter("langbase")), this, ((LangBase) owner.getParameter("langbase")).getString("BROWSE_REPOSITORY"), true, false);
                        repDlg.setVisible(false);
                        CustomDialogUtil.centerOnComponent(this, repDlg);
                        repDlg.setVisible(true);
                        if ((repDlg.resolveUrl() != null) && (repDlg.resolveUrl().length() > 0)) {
                            urlField.setText(repDlg.resolveUrl());
                        }
                        return;
                    }
                }
                if (ke.getSource().equals(cancelButton)) {
                    confirmed = false;
                } else {
                    confirmed = true;
                }
                dispose();
            } else if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            }
        }

        public void keyReleased(KeyEvent ke) {
        }

        public void keyTyped(KeyEvent ke) {
        }

    }

}
