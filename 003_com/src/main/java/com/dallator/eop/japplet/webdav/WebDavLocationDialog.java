package com.dallator.eop.japplet.webdav;

import com.dallator.eop.bean.tabs.TitledItem;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.japplet.constants.EditorController;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

/**
 * Asks where on the WebDAV server a document is uploaded to: a folder from the server's tree and
 * a file name, prefilled with the last part of the document URL. Modal; the choice is read with
 * getSelectedPath once the dialog is closed.
 */
public class WebDavLocationDialog extends JDialog implements ActionListener {

  private JTree tree;
  private JTextField nameField;
  private JButton okButton;
  private LangBase lang;
  private String selectedPath = null;

  public WebDavLocationDialog(String actionType, EditorController controller, boolean local, String url,
      TreeNode root, LangBase lang, Frame owner, String title, boolean modal, boolean fullAccess) {
    super(owner, title, modal);
    this.lang = lang;
    tree = new JTree(root);
    String name = url == null ? "" : url.substring(url.lastIndexOf("/") + 1);
    nameField = new JTextField(name, 30);
    okButton = new JButton(lang.getString("BTN_OK"));
    JButton cancelButton = new JButton(lang.getString("BTN_CANCEL"));
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    namePanel.add(new JLabel(lang.getString("NAME_SEL")));
    namePanel.add(nameField);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);
    JPanel south = new JPanel(new BorderLayout());
    south.add(namePanel, BorderLayout.NORTH);
    south.add(buttons, BorderLayout.SOUTH);

    getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(owner);
    setVisible(true);
  }

  /**
   * OK needs a folder and a name; Cancel leaves the path null.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == okButton) {
      Object node = tree.getLastSelectedPathComponent();
      String name = nameField.getText().trim();
      if (!(node instanceof TitledItem) || ((TreeNode) node).isLeaf() || name.length() == 0) {
        JOptionPane.showMessageDialog(this, lang.getString("SELECT_A_FOLDER"));
        return;
      }
      String folder = ((TitledItem) node).getDescription();
      selectedPath = folder.endsWith("/") ? folder + name : folder + "/" + name;
    }
    dispose();
  }

  /**
   * The chosen folder path joined with the file name, or null when the dialog was cancelled.
   */
  public String getSelectedPath() {
    return selectedPath;
  }
}
