// Stand-in for the Wintertree utility classes (com.wintertree.util.MessageBox), which no registry serves.
package com.wintertree.util;

import javax.swing.JOptionPane;

/**
 * Shows a message to the user.
 */
public class MessageBox {

    public static void createMessageBox(String title, String text) {
        JOptionPane.showMessageDialog(null, text, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
