/*
 * Lets the user pick one bookmark name from a sorted list and hands it back as the "bookmark"
 * parameter. execute sorts the "bookmarks" Vector in place, shows the modal BookmarkDialog built
 * on it, and reads the list selection once the dialog is disposed. The dialog sets chosen on Goto,
 * on Enter when Cancel lacks focus, or on a double click. execute clears chosen again when nothing
 * is selected, so it returns true only after storing a non-null name.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.ColorScheme;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

public class FindBookmarkAction extends CustomBean {

  protected EditorBean bean = null;
  protected ColorScheme windowSettings = null;
  Vector bookmarks;

  @Override
  public boolean execute() {
    Frame f = (Frame)getParameter("frame");
    bean = (EditorBean)getParameter("bean");
    windowSettings = (ColorScheme)getParameter("windowsetting");
    bookmarks = (Vector)getParameter("bookmarks");
    // Sorting changes the Vector passed in and needs mutually comparable elements. It runs before
    // the dialog is built, so the list shows the names in order.
    Collections.sort(bookmarks);
    langBase = (LangBase)getParameter("langbase");
    BookmarkDialog dialog = new BookmarkDialog(f, langBase.getString("FINDBOOKMARK_TTL"));

    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(f, dialog);
    dialog.setVisible(true);
    if(dialog.chosen) {
      // The selection is cast to String, so the list must hold strings.
      String val = (String)dialog.bookmarkList.getSelectedValue();
      dialog.chosen = (null != val);
      if (dialog.chosen) setParameter("bookmark", val);
    }
    return dialog.chosen;
  }

  protected class BookmarkDialog extends JDialog implements ActionListener, KeyListener {
    private final JButton gotoButton, cancelButton;
    protected final JList bookmarkList;
    protected boolean chosen = false;

    public BookmarkDialog(Frame parent, String title) {
      super(parent, title, true);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

      bookmarkList = new JList(bookmarks);
      bookmarkList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Visible rows grow with the logarithm of the count. 0 bookmarks give 3 rows; 10 give
      // (int)(ln 11 * 4 + 3) = 12; 100 give 21.
      bookmarkList.setVisibleRowCount((int)((Math.log(bookmarks.size()+1)*4)+3));
      addKeyListener(this);
      bookmarkList.addKeyListener(this);
      bookmarkList.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent event) {
          // A single click only selects. Two or more clicks accept the current selection and
          // close.
          if(1 < event.getClickCount()) {
            chosen = true;
            dispose();
          }
        }
      });

      getContentPane().setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      // REMAINDER puts each component on its own row. fill BOTH with weightx 1 stretches each to
      // the dialog's width.
      c.insets = new Insets(12, 12, 0, 12);
      c.fill = GridBagConstraints.BOTH;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weightx = 1;

      // label
      JLabel listLabel = new JLabel(langBase.getString("BM_LIST"));
      getContentPane().add(listLabel, c);

      // book-list
      c.insets.top = 0;
      c.insets.bottom = 12;
      // Only the list row gets vertical weight, so any extra height goes to the list; weighty is
      // reset before the button row. add copies the constraints, insets included, so editing
      // c.insets does not alter the label's margins.
      c.weighty = 1;
      getContentPane().add(new JScrollPane(bookmarkList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), c);

      c.weighty = 0;
      // buttons

      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      gotoButton = new JButton(langBase.getString("BTN_GOTO"));
      gotoButton.addActionListener(this);
      gotoButton.addKeyListener(this);
      buttonPanel.add(gotoButton);
      cancelButton = new JButton(langBase.getString("BTN_CANCEL"));
      cancelButton.addActionListener(this);
      cancelButton.addKeyListener(this);
      buttonPanel.add(cancelButton);

      getContentPane().add(buttonPanel, c);

      pack();
      // pack sizes the dialog to its content, and a result narrower than 320 pixels is widened to
      // 320.
      if (320>getWidth()) setSize(320, getHeight());
    }

    public void actionPerformed(ActionEvent e) {
      // Any action not coming from Cancel comes from Goto and counts as a choice.
      chosen = !e.getSource().equals(cancelButton);
      dispose();
    }

    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        // Enter chooses when pressed in the list, on Goto or on the dialog itself, but cancels
        // when Cancel has focus. Escape closes without choosing.
        chosen = !e.getSource().equals(cancelButton);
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
