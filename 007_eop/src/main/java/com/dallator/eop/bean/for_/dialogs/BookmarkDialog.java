/*
 * Prompts for a bookmark name in a modal dialog and reports whether the user accepted it. doDialog
 * reads its inputs from attributes (frame, bean, name, edit, langbase) and fills the shared
 * nameField with the decoded name. It then shows a BookmarkEntryDialog, which writes its buttons
 * and label back into this object's fields. The nested dialog's listeners set accepted and may
 * clear nameField. Once the modal show returns, doDialog checks the result and stores the encoded
 * name back under "name"; in edit mode a remove button appears, and choosing it accepts an empty
 * name.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.state.EditorState;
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
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BookmarkDialog extends CustomBean
{
    // constants
    final int   horizontalGap = 3;
    /**
     * Both gaps feed the insets of the name row: verticalGap on top, horizontalGap on the left.
     */
    final int   verticalGap   = 3;

    // working vars
    protected BookmarkEntryDialog 
                          dialog        = null;
    protected MessageDialog      
                          messageDialog = null;
    JButton               cancelButton  = null;
    JButton               okButton      = null;
    JButton               removeButton  = null;
    /**
     * Created once per bean and shared by every BookmarkEntryDialog built for it, so its text
     * survives a dialog rebuild; each new dialog adds it to its own content pane.
     */
    JTextField            nameField     = new JTextField(50);
    JLabel                nameLabel     = null;
    /**
     * Set only by the entry dialog's listeners; doDialog clears it before each showing because the
     * dialog can be reused.
     */
    boolean               accepted      = false;

    /**
     * Raw "edit" attribute captured by doDialog before the dialog is built; only the
     * case-insensitive value "true" counts as edit mode.
     */
    private String        _edit         = null;

    // NESTED CLASSES ***********************************************************

    static class BookmarkEntryDialog
        extends JDialog
        implements ActionListener,
                   KeyListener
    {
        private final BookmarkDialog owner;

        /**
         * Builds the form into the owner's fields, so it must run after doDialog has set
         * owner._edit, which decides whether the remove button is added.
         */
        BookmarkEntryDialog(BookmarkDialog owner, Frame frame, String title)
        {
          // Modal, so showing it blocks doDialog until one of the handlers calls dispose.
          super(frame, title, true);
          this.owner = owner;

          addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                     dispose();
                }
          });

          addKeyListener(this);

          // The padding spaces become part of each button's text and thus its action command,
          // which is why actionPerformed trims before comparing.
          owner.cancelButton      = new JButton("   " + ((LangBase)owner.getAttribute("langbase")).getString("BTN_CANCEL") + "   ");
          owner.okButton          = new JButton("   " + ((LangBase)owner.getAttribute("langbase")).getString("BTN_OK") + "   ");
          owner.removeButton      = new JButton("   " + ((LangBase)owner.getAttribute("langbase")).getString("BM_RMV") + "   ");
          owner.nameLabel         = new JLabel(((LangBase)owner.getAttribute("langbase")).getString("BM_NM"));
          owner.cancelButton.addActionListener(this);
          owner.cancelButton.addKeyListener(this);
          owner.okButton.addActionListener(this);
          owner.okButton.addKeyListener(this);
          owner.removeButton.addActionListener(this);
          owner.removeButton.addKeyListener(this);
          owner.nameField.addKeyListener(this);
          
          GridBagLayout gridbag = new GridBagLayout();
          GridBagConstraints c = new GridBagConstraints();
          getContentPane().setLayout(gridbag);
      
          c.anchor = GridBagConstraints.NORTHWEST;
          c.weightx = 0;
          c.gridwidth = 1;
          // insets
          c.insets = new Insets(owner.verticalGap, owner.horizontalGap, 0, 0);
          gridbag.setConstraints(owner.nameLabel, c);
          getContentPane().add(owner.nameLabel);

          // REMAINDER ends the row after the field; it stays set for the button panel, which
          // therefore takes a full row of its own.
          c.gridwidth = GridBagConstraints.REMAINDER;
          c.weightx = 1.0;
          c.fill = GridBagConstraints.HORIZONTAL;
          gridbag.setConstraints(owner.nameField, c);
          getContentPane().add(owner.nameField);

          JPanel pnl = new JPanel();
          pnl.setLayout(new FlowLayout(FlowLayout.CENTER));

        /*
         * Only display the remove button when editing an existing bookmark.
         */
          if ((owner._edit != null) && 
              (owner._edit.equalsIgnoreCase("true")))
              pnl.add(owner.removeButton);

          pnl.add(owner.okButton);
          pnl.add(owner.cancelButton);

          c.anchor = GridBagConstraints.CENTER;
          c.weighty = 1.0;
          c.insets = new Insets(3, 0, 1, 0);
          gridbag.setConstraints(pnl, c);
          getContentPane().add(pnl);
          pack();
          setResizable(false);
        }

        public void actionPerformed(ActionEvent ev)
        {
            String cmd = new String(ev.getActionCommand()).trim();
            String c = new String(((LangBase)owner.getAttribute("langbase")).getString("BTN_OK"));
            String r = new String(((LangBase)owner.getAttribute("langbase")).getString("BM_RMV"));

            // On OK, a name already in the bookmarks vector shows the BM_EXIST message and returns
            // without dispose, leaving the dialog open for another try.
            if (cmd.equalsIgnoreCase(c.trim()))
            {
              if (((Vector)owner.getAttribute("bookmarks")).contains(owner.nameField.getText().trim()))
              {
                  owner.messageDialog = new MessageDialog((EditorState)owner.getAttribute("application"), owner.dialog.getTitle (), ((LangBase)owner.getAttribute("langbase")).getString("BM_EXIST"));
                  owner.messageDialog.show(); 
                  return;
              }

              owner.accepted = true;
            }
            else
            if (cmd.equalsIgnoreCase(r))
            {
              // Remove accepts with an empty name; doDialog rejects empty names only outside edit
              // mode, and this button exists only in edit mode.
              owner.accepted = true;
              owner.nameField.setText("");
            }

            // Cancel reaches here with accepted unchanged, so doDialog returns false.
            dispose();
        }

        public void keyPressed(KeyEvent event)
        {
          if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {

            dispose();

          } else if (event.getKeyCode() == KeyEvent.VK_ENTER) {

            // Enter on any component other than cancel acts like OK, duplicate check included, and
            // that check also runs when focus is on the remove button; Enter on cancel just
            // closes.
            if (!event.getComponent().equals(owner.cancelButton))
            {
              if (((Vector)owner.getAttribute("bookmarks")).contains(owner.nameField.getText().trim()))
              {
                  owner.messageDialog = new MessageDialog((EditorState)owner.getAttribute("application"), owner.dialog.getTitle (), ((LangBase)owner.getAttribute("langbase")).getString("BM_EXIST"));
                  owner.messageDialog.show(); 
                  return;
              }

              owner.accepted = true;

              // Only Enter on the remove button clears the name, turning the accept into a
              // removal.
              if (event.getComponent().equals(owner.removeButton))
                  owner.nameField.setText("");

            }

            dispose();
          } 
        }   
      
        public void keyReleased(KeyEvent event) { }
        
        public void keyTyped(KeyEvent event) { }
        
    } // ***** nested

    // public methods ***********************************************************

    public boolean doDialog() {

        Frame frame = (Frame)getAttribute("frame");
        String val = ((EditorBean)getAttribute("bean")).decode((String)getAttribute("name"));

        _edit = (String)getAttribute("edit");
        // Cleared before every showing; Escape, window close and Cancel leave it false.
        accepted = false;

        if (val != null)
            nameField.setText(val);

        String title = null;

        // fill values
        if ((_edit != null) && 
            (_edit.equalsIgnoreCase("true")))
            title = ((LangBase)getAttribute("langbase")).getString("BM_EDT");
        else
            title = ((LangBase)getAttribute("langbase")).getString("BM_INS");

        // The entry dialog is reused while the "edit" mode stays the same. A change of mode builds
        // a new one, so its title and whether the remove button appears follow the current call.
        if (dialog != null && !title.equals(dialog.getTitle()))
        {
            // The shared field keeps its listeners across rebuilds, so the old dialog's listener
            // is removed here; otherwise both dialogs would react to keys typed in the field.
            nameField.removeKeyListener(dialog);
            dialog = null;
        }

        if (dialog == null)
        {
            dialog = new BookmarkEntryDialog (this, frame, title);

        }

        dialog.setVisible(false);
        centerOnComponent (frame, dialog);
        // Blocks until the modal dialog is disposed; the user's choice arrives only through
        // accepted and nameField.
        dialog.show();

        // Outside edit mode an accepted blank name is turned into a refusal; in edit mode an empty
        // name is kept so a removal can be reported.
        if (accepted &&
            (_edit == null || !_edit.equalsIgnoreCase("true")))
            if (nameField.getText().trim().length() == 0)
                accepted = false;

        // Only an accepted result overwrites "name"; otherwise the attribute keeps the value
        // passed in.
        if (accepted)
            setAttribute("name", ((EditorBean)getAttribute("bean")).encode(nameField.getText().trim()));

        return accepted;
    }

} // class
