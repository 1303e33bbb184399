/*
 * Shows a modal dialog with a read-only message and two buttons, and records which one the user
 * chose. A button click or Enter on a focused button passes the button's action command to
 * handleAction, which maps it to a result code before the dialog is disposed. Escape or closing
 * the window only disposes, so the result keeps its default. Callers read getResult after the
 * dialog has closed.
 */
package com.dallator.eop.bean.attribute;

import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialog displaying cleanup warnings for a document and asking the user
 * whether to insert the content anyway or to fix it manually.
 */

public class CleanupDialog extends JDialog implements KeyListener, ActionListener {

    public static int TYPE_NONE = 0;
    public static int TYPE_INFO = 1;
    public static int RESULT_INSANYWAY = 0;
    public static int RESULT_RETRY = 1;
    public static int RESULT_SKIP = 2;
    public static int RESULT_FIXMANUAL = 3;
    /**
     * Starts as RESULT_FIXMANUAL, so closing by Escape or the window button reports "fix
     * manually".
     */
    private int result = RESULT_FIXMANUAL;
    public static int TYPE_WARNING = 100;
    public static int TYPE_FIX = 101;
    private EditorSettings bean = null;

    public CleanupDialog(EditorSettings bean, String title, String message) {
        // Delegates with TYPE_INFO, which takes the info-plus-warning layout below.
        this(bean, title, message, TYPE_INFO);
    }

    public CleanupDialog(EditorSettings bean, String title, String message, int warningType) {
        super(bean.getFrame(), title, true);
        this.bean = bean;

        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {
                dispose();
            }
        });

        JPanel center = new MarginPanel(5, 5, 5, 5);
        center.setLayout(new BorderLayout());

        JTextArea textArea = new JTextArea(message, 10, 70);
        textArea.setEditable(false);
        textArea.setBackground(Color.white);
        center.add(new JScrollPane(textArea), BorderLayout.CENTER);
        // Lets Escape close the dialog while the text area has focus; Enter there does nothing,
        // because keyPressed acts on Enter only when the source is a JButton.
        textArea.addKeyListener(this);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

        JButton btnInsanyway = new JButton(bean.getLanguage().getString("BTN_INSANYWAY"));
        btnInsanyway.addKeyListener(this);
        btnInsanyway.addActionListener(this);
        buttonPanel.add(btnInsanyway);

        // Only an exact TYPE_WARNING shows the warning label alone; every other type, TYPE_INFO
        // included, adds the info label above the warning in a two-row grid.
        if (warningType == TYPE_WARNING) {
            JLabel warning = new JLabel(bean.getLanguage().getString("MSG_CLEANUP_WARNING"), JLabel.LEFT);
            warning.setForeground(Color.black);
            warning.setFont(new Font("courier", Font.BOLD, 12));
            center.add(warning, BorderLayout.SOUTH);
        } else {
            JLabel infoLabel = new JLabel(bean.getLanguage().getString("MSG_CLEANUP_INFO"));

            JLabel warning = new JLabel(bean.getLanguage().getString("MSG_CLEANUP_WARNING"), JLabel.LEFT);
            warning.setForeground(Color.black);

            JPanel warningPanel = new JPanel(new GridLayout(2, 1, 0, 0));
            warningPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
            warningPanel.add(infoLabel);
            warningPanel.add(warning);
            warning.setFont(new Font("courier", Font.BOLD, 12));
            center.add(warningPanel, BorderLayout.SOUTH);
        }

        JButton btnFixmanual = new JButton(bean.getLanguage().getString("BTN_FIXMANUAL"));
        btnFixmanual.addActionListener(this);
        btnFixmanual.addKeyListener(this);

        buttonPanel.add(btnFixmanual);

        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Packing first gives the dialog its final size, which the centering call then uses.
        pack();
        setResizable(false);

        CustomDialogUtil.centerOnComponent(bean.getFrame(), this);
    }

    /**
     * Called when one of the buttons are hit.
     * @param evt the triggering event
     */
    public void actionPerformed(ActionEvent evt) {
        String action = evt.getActionCommand();
        // The result must be set before dispose so that it is already stored when the closed
        // dialog is queried.
        handleAction(action);
        dispose();
    }

    public void keyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
            dispose();
        }
        // Enter on a focused button is treated like a click on that button.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            if (evt.getSource() instanceof JButton) {
                String action = ((JButton) evt.getSource()).getActionCommand();
                handleAction(action);
                dispose();
            }
        }
    }

    private void handleAction(String action) {
        // No action command is set on the buttons, so Swing uses their label text; comparing
        // against the same localized strings identifies the button. A command matching neither
        // label leaves the result unchanged.
        if (action.equalsIgnoreCase(bean.getLanguage().getString("BTN_INSANYWAY"))) {
            result = RESULT_INSANYWAY;
        } else if (action.equalsIgnoreCase(bean.getLanguage().getString("BTN_FIXMANUAL"))) {
            result = RESULT_FIXMANUAL;
        }
    }

    public void keyReleased(KeyEvent evt) {
    }

    public void keyTyped(KeyEvent evt) {
    }

    public int getResult() {
        return result;
    }
}
