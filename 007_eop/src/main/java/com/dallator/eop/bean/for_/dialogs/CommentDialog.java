/*
 * Shows a modal dialog for editing a comment held in the "comment" attribute, with all labels
 * looked up in the LangBase stored under "langbase". doDialog builds a CommentEditorDialog, which
 * pre-fills and selects the existing text. It then blocks in setVisible(true) until OK, Cancel or
 * the window closer disposes the dialog. Afterwards the area's text is written back to "comment",
 * and the dialog's confirmed flag becomes the return value.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CommentDialog extends CustomBean {

    public CommentDialog() {
    }

    /**
     * Builds the dialog and displays it for comment editing.
     *
     * @return whether the comment was confirmed with OK
     */
    @Override
    public boolean doDialog() {
        // The "frame" attribute must hold a Frame; it parents the modal dialog and is the
        // component the dialog is centered over.
        Frame frame = (Frame) getAttribute("frame");

        CommentEditorDialog ted = new CommentEditorDialog(this, (Frame) frame, ((LangBase) getAttribute("langbase")).getString("EDIT_TAG"), true);
        ted.setVisible(false);

        // The constructor has already sized the dialog with pack, and it stays hidden until
        // centered so it does not first appear at a default position.
        centerOnComponent(frame, ted);

        // The dialog is modal, so this call returns only after the dialog is disposed.
        ted.setVisible(true);

        // The text is stored whether OK or Cancel was used; only the returned flag tells the two
        // apart.
        setAttribute("comment", ted.commentArea.getText().toString());

        return ted.confirmed;
    }

    protected static class CommentEditorDialog extends JDialog implements ActionListener {

        protected JTextArea commentArea = null;
        /**
         * Set only by the OK button; it stays false after Cancel or after closing the window.
         */
        protected boolean confirmed = false;

        private final CommentDialog owner;

        /**
         * Builds the entire structure of the dialog
         */
        public CommentEditorDialog(CommentDialog owner, Frame parent, String title, boolean isModal) {
            super(parent, title, isModal);
            this.owner = owner;

            getContentPane().setLayout(new BorderLayout());

            // Closing the window disposes the dialog without setting confirmed, so it counts as a
            // cancel.
            addWindowListener(new CommentWindowCloser(this));

            JLabel label = new JLabel(((LangBase) owner.getAttribute("langbase")).getString("CT"));
            getContentPane().add("North", label);

            commentArea = new JTextArea();
            JScrollPane sppane = new JScrollPane(commentArea);
            getContentPane().add("Center", sppane);
            commentArea.setRows(5);

            // -- buttons for the different actions
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
            JButton button = new JButton(((LangBase) owner.getAttribute("langbase")).getString("BTN_OK"));
            button.addActionListener(this);
            buttons.add(button);

            button = new JButton(((LangBase) owner.getAttribute("langbase")).getString("BTN_CANCEL"));
            button.addActionListener(this);
            buttons.add(button);

            getContentPane().add("South", buttons);

            // make sure the frame is goodly sized on display
            pack();

            // An existing comment is selected in full so typing replaces it; a null attribute
            // leaves the area empty.
            String comment = (String) owner.getAttribute("comment");
            if (comment != null) {
                commentArea.setText(comment);
                commentArea.setSelectionStart(0);
                commentArea.setSelectionEnd(comment.length());
            }
        }

        /**
         * React to one of the dialog buttons being pressed
         */
        @Override
        public void actionPerformed(ActionEvent evt) {
            // A JButton's action command defaults to its label, so matching the localized OK text
            // identifies OK; any other command, such as Cancel, only closes the dialog.
            if (evt.getActionCommand().equalsIgnoreCase(((LangBase) owner.getAttribute("langbase")).getString("BTN_OK"))) {
                confirmed = true;
                dispose();
            } else {
                dispose();
            }
        }
    }
}
