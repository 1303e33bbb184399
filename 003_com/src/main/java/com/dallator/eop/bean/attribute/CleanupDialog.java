/*
 * Shows a modal dialog with cleanup details in a read-only text area and two buttons, one to
 * insert anyway and one to fix manually. Pressing either button, or Enter on a focused button,
 * records the choice through applyChoice and closes the dialog. Closing the window or pressing
 * Escape closes it without changing the choice. Callers read getChoice after setVisible returns.
 */
package com.dallator.eop.bean.attribute;

import com.dallator.eop.bean.for_.popup.PaddedPanel;
import com.dallator.eop.bean.settings.EditorSettings;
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
import javax.swing.SwingConstants;

/**
 * A Dialog to display cleanup information and warnings. Asks the user whether to insert anyway or to fix the content manually.
 */
public class CleanupDialog extends JDialog implements KeyListener, ActionListener {
    public static final int ACTION_PROCEED = 0;
    public static final int ACTION_RETRY = 1;

    public static final int ACTION_CONTINUE = 0;
    public static final int ACTION_SKIP = 1;
    public static final int ACTION_CANCEL = 2;
    public static final int ACTION_FIX_MANUALLY = 3;

    /**
     * Stays ACTION_FIX_MANUALLY when the dialog is closed from the title bar or with Escape,
     * because those paths never call applyChoice.
     */
    private int choice = ACTION_FIX_MANUALLY;

    /**
     * Only MODE_WARNING gets the warning label alone; any other mode value, MODE_INFO included,
     * gets the two-line info and warning panel.
     */
    public static final int MODE_WARNING = 100;
    public static final int MODE_INFO = 101;

    private EditorSettings context = null;

    /**
     * Constructor
     *
     * @param context reference to the eop
     * @param title   title
     * @param info    detail information
     */
    public CleanupDialog(EditorSettings context, String title, String info) {
        // The value 1 is not MODE_WARNING, so this constructor always builds the two-label info
        // and warning panel.
        this(context, title, info, 1);
    }

    /**
     * Constructor
     *
     * @param mode    mode, which panel is displayed
     */
    public CleanupDialog(EditorSettings context, String title, String info, int mode) {
        // The dialog is modal, so setVisible(true) blocks the caller until one of the dispose
        // paths below runs.
        super(context.getFrame(), title, true);
        this.context = context;
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });

        JPanel content = new PaddedPanel(5, 5, 5, 5);
        content.setLayout(new BorderLayout());

        JTextArea help = new JTextArea(info, 10, 70);
        help.setEditable(false);
        help.setBackground(Color.white);
        content.add(new JScrollPane(help), BorderLayout.CENTER);
        // The key listener is also attached to both buttons, so Escape closes the dialog wherever
        // the focus is.
        help.addKeyListener(this);

        JPanel bPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

        // No action command is set, so the button text is its command; applyChoice maps it to
        // ACTION_CONTINUE.
        JButton cancel = new JButton(context.getLanguage().getString("BTN_INSANYWAY"));
        cancel.addKeyListener(this);
        cancel.addActionListener(this);
        bPanel.add(cancel);

        if (mode == MODE_WARNING) {
            JLabel cleanupWarning = new JLabel(context.getLanguage().getString("MSG_CLEANUP_WARNING"), SwingConstants.LEFT);
            cleanupWarning.setForeground(Color.black);
            cleanupWarning.setFont(new Font("courier", Font.BOLD, 12));
            content.add(cleanupWarning, BorderLayout.SOUTH);
        } else {

            JLabel cleanupInfo = new JLabel(context.getLanguage().getString("MSG_CLEANUP_INFO"));

            JLabel cleanupWarning = new JLabel(context.getLanguage().getString("MSG_CLEANUP_WARNING"), SwingConstants.LEFT);
            cleanupWarning.setForeground(Color.black);

            JPanel warnings = new JPanel(new GridLayout(2, 1, 0, 0));
            warnings.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
            warnings.add(cleanupInfo);
            warnings.add(cleanupWarning);
            cleanupWarning.setFont(new Font("courier", Font.BOLD, 12));
            content.add(warnings, BorderLayout.SOUTH);
        }
        JButton fix = new JButton(context.getLanguage().getString("BTN_FIXMANUAL"));
        fix.addActionListener(this);
        fix.addKeyListener(this);

        bPanel.add(fix);
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(bPanel, BorderLayout.SOUTH);
        // Packing first gives the dialog its final size, which the centering call needs.
        pack();
        setResizable(false);
        CustomDialogUtil.centerOnComponent(context.getFrame(), this);
    }

    public void actionPerformed(ActionEvent e) {
        applyChoice(e.getActionCommand());
        dispose();
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            dispose();
        }
        // Enter counts only on a button. In the text area it does nothing, because the source must
        // be a JButton.
        if ((e.getKeyCode() == KeyEvent.VK_ENTER) && (e.getSource() instanceof JButton)) {
            applyChoice(((JButton) e.getSource()).getActionCommand());
            dispose();
        }
    }

    private void applyChoice(String button) {
        // Matching is case-insensitive against the same localized labels used on the buttons. A
        // command that matches neither label leaves the choice unchanged.
        if (button.equalsIgnoreCase(context.getLanguage().getString("BTN_INSANYWAY"))) {
            choice = ACTION_CONTINUE;
        } else if (button.equalsIgnoreCase(context.getLanguage().getString("BTN_FIXMANUAL"))) {
            choice = ACTION_FIX_MANUALLY;
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Returns the user's choice.
     */
    public int getChoice() {
        return choice;
    }


}
