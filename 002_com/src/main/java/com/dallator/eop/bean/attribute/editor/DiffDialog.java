/*
 * Shows a modal table of change records, taken from the given list or else from the editor, and
 * lets the user accept or reject them one at a time or all at once. The constructor gathers the
 * shared state first: the language strings, the editor and a ChangeTableModel over the list. Only
 * then does it build the ChangeListDialog, whose constructor reads that model, so this order must
 * stay. Each single accept or reject passes the editor's index of the selected change to the
 * editor and then drops the row from the model. Selecting a row asks the editor to select that
 * change, and every model event makes the dialog lay itself out again.
 */
package com.dallator.eop.bean.attribute.editor;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.document.diff.ChangeRecord;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class DiffDialog {
/**
  a window for presentation and manipulation of change information
*/

  LangBase lang;
  ChangeTableModel tableModel;
  DocumentEditor editor;
  ChangeListDialog dialog;

/**
  create dialog for changes
    to accept/reject them
    a list of changes can be given
    or by default the editor's current changes will be used
*/
  public DiffDialog(EditorApplication application, List changeList) {
    Frame frame = application.getFrame();
    lang = application.getLang();
    editor = application.getEditor();

    // column 0 shows the change type and column 1 its text; getValueAt relies on this order
    String[] columnNames = {lang.getString("DL_ACT"), lang.getString("DL_CONT")};

    // a null list means the editor's current changes are shown; if the editor also gives null, the
    // model falls back to an empty list
    if (changeList == null) {
      changeList = editor.getChanges();
    }
    // the model must be assigned before the dialog is built, since ChangeListDialog reads
    // owner.tableModel to fill the table and select the first row
    tableModel = new ChangeTableModel(this, changeList, columnNames);

    dialog = new ChangeListDialog(this, frame, lang.getString("DIFF"));
    // with no parent frame the dialog is not centered and keeps its default position
    if (frame != null) {
      CustomDialogUtil.centerOnComponent(frame, dialog);
    }
  }

  /**
   * the dialog is modal, so setVisible blocks until it is disposed by Escape or by closing the
   * window; the result is always true
   */
  public boolean show() {
    dialog.setResizable(true);
    dialog.setVisible(true);
    return true;
  }

  /**
   * filled lazily by getColumnClass, so every column reports String
   */
  static Class stringClass;
  // loads a class by name, turning a missing class into a NoClassDefFoundError
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

/**
  a table-model that presents the changes
  the editor is used to look up the index of a change
*/
  static class ChangeTableModel extends AbstractTableModel {
    private final DiffDialog owner;
    List changes;
    String[] columnNames;

    /**
     * a null list becomes an empty one so row counting and longestText work on zero rows; the list
     * is kept by reference, so removeRow and clearRows change the caller's list
     */
    ChangeTableModel(DiffDialog owner, List changes, String[] columnNames) {
      this.owner = owner;
      if (changes == null) changes = new ArrayList();
      this.changes = changes;
      this.columnNames = columnNames;
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public int getRowCount() {
      return changes.size();
    }

    public Object getValueAt(int row, int col) {
      ChangeRecord change = (ChangeRecord)changes.get(row);
      // any column other than 0 yields the change text
      if (col == 0) {
        return change.getType();
      } else {
        return change.getText();
      }
    }

    public String getColumnName(int col) {
      return columnNames[col];
    }

    public boolean isCellEditable(int row, int col) {
      return false;
    }

    /**
     * the same class is reported for every column and looked up only once
     */
    public Class getColumnClass(int col) {
      return stringClass != null ? stringClass 
          : (stringClass = classForName("java.lang.String"));
    }

/**
  remove the given row from the model
    and notify listeners
*/
    public void removeRow(int row) {
      // rows at or past the end are ignored and no event is fired
      if (row >= changes.size()) return;
      changes.remove(row);
      // the event lets the JTable drop the row and triggers tableChanged in the dialog
      fireTableRowsDeleted(row, row);
    }

/**
  find text of longest string
    of all change texts
*/
    public String longestText() {
      // stays null when there are no changes; a later text replaces the current one only if
      // strictly longer, so ties keep the earliest, e.g. "ab", "xyz", "abc" gives "xyz"
      String longest = null;
      for (Iterator iter = changes.iterator(); iter.hasNext(); ) {
        ChangeRecord change = (ChangeRecord)iter.next();
        String text = change.getText();
        if (longest == null) {
          longest = text;
        } else if (longest.length() < text.length()) {
          longest = text;
        }
      }
      return longest;
    }

/**
  remove all rows
    and notify listeners of this removal
*/
    public void clearRows() {
      // the size is read before clearing so the deleted range is 0 to n - 1, e.g. 3 rows fire rows
      // 0..2; an empty model fires nothing
      int n = changes.size();
      if (n > 0) {
        changes.clear();
        fireTableRowsDeleted(0, n - 1);
      }
    }

/**
  get the editor's index of the change
    shown in the given row
*/
    public int indexOf(int row) {
      // the table row and the editor's index can differ, so the editor looks up the record itself;
      // accept, reject and select all take this index
      return owner.editor.indexOfChange(
        (ChangeRecord)changes.get(row)
      );
    }
  } // ChangeTableModel

/**
  dialog for changes
    displays the changes and gives the user to methods
    to manipulate them
*/
  static class ChangeListDialog extends JDialog 
    implements ActionListener, TableModelListener {
    private final DiffDialog owner;
    public JButton acceptButton;
    public JButton rejectButton;
    public JButton acceptAllButton;
    public JButton rejectAllButton;
    public JLabel messageLabel;
    public JLabel countLabel;
    public JPanel buttonPanel;
    public JScrollPane scrollPane;
    public JTable table;

/**
  make the modal dialog for the owner's changes
    selects the first row, or disables the buttons if there are none
*/
    public ChangeListDialog(DiffDialog owner, Frame frame, String title) {
      // true makes the dialog modal
      super(frame, title, true);
      this.owner = owner;
      initComponents();
      // selecting row 0 fires the selection listener added in initComponents, so the first change
      // is also selected in the editor
      if (owner.tableModel.getRowCount() == 0) {
        disableButtons();
      } else {
        table.setRowSelectionInterval(0, 0);
      }
    }

    private void initComponents() {
      messageLabel = new JLabel();
      scrollPane = new JScrollPane();
      table = new JTable();
      buttonPanel = new JPanel();
      acceptButton = new JButton();
      rejectButton = new JButton();
      countLabel = new JLabel();
      acceptAllButton = new JButton();
      rejectAllButton = new JButton();

      getContentPane().setLayout(new GridBagLayout());

      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      messageLabel.setText(owner.lang.getString("DL_LST"));
      GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
      gridBagConstraints1.insets = new Insets(0, 3, 3, 0);
      gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
      getContentPane().add(messageLabel, gridBagConstraints1);

      // registering as listener makes every row removal call tableChanged
      table.setModel(owner.tableModel);
      owner.tableModel.addTableModelListener(this);

      table.setDragEnabled(false);
      table.setColumnSelectionAllowed(false);
      table.setCellSelectionEnabled(true);
      // the longest change text, or an empty string when there are none, sizes the text column
      String max = owner.tableModel.longestText();
      if (max == null) max = "";
      String[] labels = new String[] {
        owner.lang.getString("DT_INS"),
        owner.lang.getString("DT_DEL"),
        owner.lang.getString("DT_FMT")
      };
      // the longest of the three type labels sizes the type column, e.g. labels of 6, 8 and 5
      // characters pick the 8-character one
      String maxLabel = "";
      for (int i = 0; i < labels.length; i++) {
        if (maxLabel.length() < labels[i].length()) {
          maxLabel = labels[i];
        }
      }
      int lw = (new JLabel(maxLabel)).getPreferredSize().width;
      // the minimum is kept 5 pixels wider than the preferred width set next
      table.getColumnModel().getColumn(0).setMinWidth(lw + 5);
      table.getColumnModel().getColumn(0).setPreferredWidth(lw);
      int tw = (new JLabel(max)).getPreferredSize().width;
      // the text column gets the larger of the label width and the text width, e.g. lw 60 and tw
      // 200 give 200
      if (! (lw > tw)) lw = tw;
      table.getColumnModel().getColumn(1).setPreferredWidth(lw);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // each new selection tells the editor to select that change; index -1, as when the selection
      // is cleared, is skipped
      table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          int selected = table.getSelectionModel().getMinSelectionIndex();
          if (selected != -1) {
            ignoreRow(owner.tableModel.indexOf(selected));
          }
        }
      });
      scrollPane.setViewportView(table);

      gridBagConstraints1 = new GridBagConstraints();
      gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = GridBagConstraints.BOTH;
      gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraints1.weightx = 1.0D;
      gridBagConstraints1.weighty = 1.0D;
      getContentPane().add(scrollPane, gridBagConstraints1);

      acceptButton.setText(owner.lang.getString("DL_ACC"));
      acceptButton.addActionListener(this);
      buttonPanel.add(acceptButton);

      rejectButton.setText(owner.lang.getString("DL_REJ"));
      rejectButton.addActionListener(this);
      buttonPanel.add(rejectButton);

      buttonPanel.add(countLabel);

      acceptAllButton.setText(owner.lang.getString("ACCEPTALL"));
      acceptAllButton.addActionListener(this);
      buttonPanel.add(acceptAllButton);

      rejectAllButton.setText(owner.lang.getString("REJECTALL"));
      rejectAllButton.addActionListener(this);
      buttonPanel.add(rejectAllButton);

      gridBagConstraints1 = new GridBagConstraints();
      gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
      getContentPane().add(buttonPanel, gridBagConstraints1);

      // Escape is bound on the table and on each button, so it closes the dialog whichever of them
      // has focus
      AbstractAction doClose = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          close();
        }
      };
      table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
      table.getActionMap().put("close", doClose);
      acceptButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
      acceptButton.getActionMap().put("close", doClose);
      rejectButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
      rejectButton.getActionMap().put("close", doClose);
      acceptAllButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
      acceptAllButton.getActionMap().put("close", doClose);
      rejectAllButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
      rejectAllButton.getActionMap().put("close", doClose);

      // fixed starting size; show makes the dialog resizable
      setSize(400, 300);
    }


    /**
     * single accept or reject needs a selected row; the all-buttons clear the model, disable the
     * buttons and return before the empty check
     */
    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(acceptButton)) {
        int selected = table.getSelectedRow();
        if (selected == -1) return;
        acceptRow(owner.tableModel.indexOf(selected));
      } else if (e.getSource().equals(rejectButton)) {
        int selected = table.getSelectedRow();
        if (selected == -1) return;
        rejectRow(owner.tableModel.indexOf(selected));
      } else if (e.getSource().equals(acceptAllButton)) {
        acceptAll();
        disableButtons();
        return;
      } else if (e.getSource().equals(rejectAllButton)) {
        rejectAll();
        disableButtons();
        return;
      }
      // after a single accept or reject, removing the last row disables all buttons
      if (owner.tableModel.getRowCount() == 0) disableButtons();
    }

    void close() {
      dispose();
    }

/**
  tell the editor that the change with the given index was selected
*/
    void ignoreRow(int row) {
      // the argument is the editor's change index from indexOf, not a table row, and the editor
      // only selects that change
      owner.editor.selectChange(row);
    }

/**
  accept the change named by the given row index
*/
    void acceptRow(int row) {
      // the editor is updated first, then the still-selected row is removed; the index was worked
      // out before the removal
      owner.editor.acceptChange(row);
      removeSelectedRow();
    }

/**
  reject the change named by the given row index
*/
    void rejectRow(int row) {
      owner.editor.rejectChange(row);
      removeSelectedRow();
    }

/**
  accept all Changes still in the table-model
*/
    void acceptAll() {
      // the table is cleared only after the editor has accepted everything, and the finished event
      // fires last
      owner.editor.acceptAllChanges(true);
      clearModel();
      owner.editor.fireEvent("ONACCEPTALLFINISHED");
    }

/**
  reject all Changes still in the table-model
*/
    void rejectAll() {
      // same order as acceptAll: editor first, then the model, then the event
      owner.editor.rejectAllChanges(true);
      clearModel();
      owner.editor.fireEvent("ONREJECTALLFINISHED");
    }

/**
  remove the selected row
*/
    void removeSelectedRow() {
      // after removal the same row number shows the next change; if the last row was removed the
      // selection moves up, e.g. 3 rows, removing row 2 leaves 2 rows so row 1 is selected, which
      // also selects that change in the editor
      int row = table.getSelectedRow();
      owner.tableModel.removeRow(row);
      if (owner.tableModel.getRowCount() > 0) {
        if (row == owner.tableModel.getRowCount()) row--;
        table.setRowSelectionInterval(row, row);
      }
    }

    void clearModel() {
      owner.tableModel.clearRows();
    }

/**
  lay out the dialog again when the table changes
*/
    public void tableChanged(TableModelEvent e) {
      // runs on every model event, including the single deletion from clearRows
      doLayout();
    }

    /**
     * nothing in this dialog enables the buttons again
     */
    private void disableButtons() {
      acceptButton.setEnabled(false);
      rejectButton.setEnabled(false);
      acceptAllButton.setEnabled(false);
      rejectAllButton.setEnabled(false);
    }
  } // ChangeListDialog


}
