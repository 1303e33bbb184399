/*
 * Collects a block of text in a modal dialog and returns it with a plain-text or HTML flag. The
 * bean keeps the dialog and all its widgets in its own fields. It creates TextDialog on the first
 * execute and reuses it afterwards, so the text area keeps its contents between calls. execute
 * resets confirmed and shows the dialog. For a confirmed, non-empty entry it expands tabs and
 * stores the text and textmode properties.
 */
package com.dallator.eop.bean.dialog;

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

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * InsertText Bean
 */
public class InsertTextAction
        extends CustomBean {

    /**
     * Margins in pixels used for the dialog's insets.
     */
    final int   gridMarginX   = 3;
    final int   gridMarginY   = 3;

    protected TextDialog            textDialog    = null;
    JButton              cancelButton  = null;
    JButton              okButton      = null;
    /**
     * Created with the bean and never cleared, so text typed in one call is still there the next
     * time the dialog opens.
     */
    JTextArea            textArea      = new JTextArea(10,50);
    JLabel               promptLabel   = null;
    ButtonGroup          formatGroup   = new ButtonGroup();
    JRadioButton         htmlButton    = null;
    JRadioButton         textButton    = null;
    /**
     * Written by TextDialog's handlers and read by execute after the modal dialog returns.
     */
    boolean              confirmed     = false;
    boolean              htmlAllowed   = false;

    @Override
    public boolean execute () {
        Frame parent = (Frame) getProperty("frame");

        // Determine whether html is allowed
        boolean state = false;
        String s = (String) getProperty("insertstate");
        // Boolean.valueOf yields true only for "true" in any letter case; any other value, or a
        // missing property, disables HTML.
        if (s != null)   state = Boolean.valueOf(s).booleanValue();
        // htmlAllowed follows the current setting and is applied to the dialog on every call.
        htmlAllowed = state;

        // Render dialog box
        if (textDialog == null) {
            textDialog = new TextDialog(parent,
                    ((LangBase) getProperty("langbase")).getString("EIT"));
        }
        // Applied again on every call because the dialog is reused. When HTML is not allowed the
        // plain-text choice is forced; otherwise the previous selection stays.
        htmlButton.setEnabled(htmlAllowed);
        if (!htmlAllowed) textButton.setSelected(true);
        textDialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(parent,
                textDialog);
        // Reset before showing, since the reused dialog would otherwise inherit the previous
        // call's confirmation.
        confirmed = false;
        // show() is the older form of setVisible(true); the dialog is modal, so this blocks until
        // it is disposed.
        textDialog.show();

        // An empty text area counts as a cancel even after OK.
        if (textArea.getText().length() == 0) {
            confirmed = false;
        }
        if (confirmed) {
            // Replace each tab by four spaces
            String textToParse = textArea.getText();
            // Each pass replaces the first remaining tab with four spaces regardless of column, so
            // the loop ends once no tab is left. For example, "ab\tc" becomes "ab    c".
            while (textToParse.indexOf('\t') != -1) {
                String l$left = textToParse.substring(0,
                        textToParse.indexOf('\t'));
                String l$padded = l$left + "    ";
                String l$right = textToParse.substring(textToParse.indexOf('\t') + 1);
                textToParse = l$padded + l$right;
            }

            setProperty("text",
                    textToParse);
            // true means plain text was chosen, false means HTML.
            setProperty("textmode",
                    new Boolean(textButton.isSelected()));
        }
        return confirmed;
    }

    /*
     * --------------------------------------------------------------------------------------------------------------- Nested class TextDialog
     * ---------------------------------------------------------------------------------------------------------------
     */

    class TextDialog
            extends JDialog
            implements ActionListener, KeyListener {

        /**
         * Builds the widgets into the enclosing bean's fields so execute can read them after the
         * dialog closes.
         */
        TextDialog(Frame parent,
                String caption) {
            super(parent,
                    caption,
                    true);
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });
            addKeyListener(this);

            // Button labels are padded with spaces, which actionPerformed trims away before
            // comparing with BTN_OK.
            cancelButton = new JButton("   " + ((LangBase) getProperty("langbase")).getString("BTN_CANCEL") + "   ");
            okButton     = new JButton("   " + ((LangBase) getProperty("langbase")).getString("BTN_OK") + "   ");
            promptLabel  = new JLabel(((LangBase) getProperty("langbase")).getString("PT"));

            htmlButton = new JRadioButton();
            htmlButton.setText(((LangBase) getProperty("langbase")).getString("HTML"));
            htmlButton.setSelected(false);
            formatGroup.add(htmlButton);
            textButton = new JRadioButton();
            textButton.setText(((LangBase) getProperty("langbase")).getString("TXT"));
            textButton.setSelected(true);
            formatGroup.add(textButton);

            cancelButton.addActionListener(this);
            cancelButton.addKeyListener(this);
            okButton.addActionListener(this);
            okButton.addKeyListener(this);
            htmlButton.addKeyListener(this);
            textButton.addKeyListener(this);

            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            getContentPane().setLayout(gridbag);

            c.anchor = GridBagConstraints.NORTHWEST;
            c.weightx = 0.0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = new Insets(gridMarginX,
                    gridMarginY,
                    0,
                    0);
            gridbag.setConstraints(promptLabel,
                    c);
            getContentPane().add(promptLabel);

            JScrollPane scrollPane = new JScrollPane(textArea);
            textArea.addKeyListener(this);
            // The scroll pane takes all extra space in both directions and sits on its own row.
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            gridbag.setConstraints(scrollPane,
                    c);
            getContentPane().add(scrollPane);

            c.weighty = 0.0;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            // gridwidth 1 puts the two radio buttons side by side; the button panel, with
            // REMAINDER and RELATIVE, then ends that same row.
            c.gridwidth = 1;
            c.insets = new Insets(5,
                    gridMarginX,
                    0,
                    0);
            gridbag.setConstraints(textButton,
                    c);
            getContentPane().add(textButton);

            gridbag.setConstraints(htmlButton,
                    c);
            getContentPane().add(htmlButton);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.SOUTHEAST;
            c.gridx = GridBagConstraints.RELATIVE;
            c.insets = new Insets(0,
                    0,
                    1,
                    0);
            gridbag.setConstraints(buttonPanel,
                    c);
            getContentPane().add(buttonPanel);

            pack();
            setResizable(false);

            // Only sets the initial state; execute applies the flag again on each call.
            if (!htmlAllowed) {
                htmlButton.setEnabled(false);
            }
        }

        public void actionPerformed(ActionEvent e) {
            // Any action other than OK, in practice Cancel, closes without confirming.
            if ((new String(e.getActionCommand()).trim()).equalsIgnoreCase((new String(((LangBase) getProperty("langbase")).getString("BTN_OK")).trim()))) {
                confirmed = true;
            }
            dispose();
        }

        public void keyTyped(KeyEvent e) {}

        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter confirms from every listening component except Cancel, including the text
                // area and the dialog itself, so pressing Enter while typing closes the dialog.
                if (!e.getComponent().equals(cancelButton)) {
                    confirmed = true;
                }
                dispose();
            }
        }
        public void keyReleased(KeyEvent e) {}
    }
}
