package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.tabs.ClipboardKeyHandler;
import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.TextUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * With this dialog the user can insert new bookmarks into the document or
 * change properties of an existing one.
 */
public class BookmarkEditor
    extends CustomBean
{

    /**
     * Show the tabs at the bottom
     */
    final int tabPlacement = JTabbedPane.BOTTOM;

    final int tabLayoutPolicy = 3;
    /**
     * The <code>JDialog</code> where the bookmark can be edited in
     */
    protected EditDialog    dialog = null;
    /**
     * The place to put some errormessages in
     */
    protected MessageDialog messageDialog = null;

    /**
     * The Cancel-Button
     */
    JButton cancelButton = null;
    /**
     * The oK-Button
     */
    JButton okButton = null;
    /**
     * The Delete-Button
     */
    JButton removeButton = null;
    
    /**
     * Contains the name of the bookmark
     */
    JTextField nameField = new JTextField(50);
    /**
     * The label for the field where the name of the bookmark can be inserted
     */
    JLabel nameLabel = null;
    /**
     * true, if the user confirmed the dialog with Ok or Remove
     */
    boolean accepted = false;

    /**
     * Call this to let the bean appear.
     *
     * @return if the dialog was accepted
     */
    public boolean showDialog()
    {
        // All inputs come from bean properties. "attributes" is the table that is updated in place
        // when the dialog is accepted.
        accepted = false;
        Frame frame = (Frame)getProperty("frame");
        EditorBean ab = (EditorBean)getProperty("bean");
        Hashtable attributes = (Hashtable)getProperty("attributes");
        String bookmarkName = getNameOrId(attributes);
        originalName = ab.escapeText(bookmarkName);
        editing = "true".equalsIgnoreCase((String)getProperty("edit"));

    
        nameField.setText(originalName != null ? originalName : "");
        // The dialog is built only on the first call, so its title and the attributes table it
        // holds come from that call.
        if (dialog == null) 
        {
        	if(editing)
        	{
        		dialog = new EditDialog(this,frame,((LangBase)getProperty("langbase")).getString("BM_EDT"));
        	} else {
            dialog = new EditDialog(this,frame,((LangBase)getProperty("langbase")).getString("BM_INS"));
        	}
        }
        // The dialog is modal: show() blocks until it is disposed, so the code below runs after
        // the user has closed it.
        dialog.setVisible(false);
		CustomDialogUtil.centerOnComponent(frame, dialog);
        dialog.show();
        String nameText = nameField.getText().trim(); 
          
        // When inserting, an empty name is never accepted. When editing it is, which lets Remove
        // clear the name.
        if(accepted && ((!editing) && (nameText.length()==0)))
        {
            accepted = false;
        }
        if (accepted) setNameAttributes(attributes, ((EditorBean)getProperty("bean")).formatText(nameText));
        return accepted;
    }

    /**
     * Sets name and id for the given bookmark. The name is only kept if the
     * bookmark already has one; otherwise it is removed and the id is set instead.
     *
     * @param attributes the Hashtable of the bookmark
     * @param name       its name
     */
    void setNameAttributes(Hashtable attributes, String name)
    {
        // Pass 0 handles "name" and pass 1 handles "id". An empty or blank name removes both keys.
        // Otherwise the trimmed name goes into "name" only if that key already held a value. It
        // goes into "id" unless "name" was kept while "id" was empty, in which case "id" is
        // removed. Example with "b": name "a", id "x" becomes name "b", id "b"; empty name, id "x"
        // becomes only id "b".
        boolean removed = false;
        String tag = "name";
        for (int i=0; i<2; i++)
        {
            if ((null == name)||(0 >= (name = name.trim()).length())||
                            (!removed && TextUtil.isEmpty((String)attributes.get(tag))))
            {
                attributes.remove(tag);
                removed = true;
            } else
            {
                attributes.put(tag, name);
            }
            tag = "id";
        }
    }

    /**
     * Returns the id, or the name if the id is empty,
     * or an empty string if neither exists.
     *
     * @param attributes the Hashtable of the bookmark
     * @return the id or name of the bookmark
     */
    
    String getNameOrId(Hashtable attributes)
    {
        String name =(String)attributes.get("id");
        if (TextUtil.isEmpty(name = (String)attributes.get("id")))
        {
            if (TextUtil.isEmpty(name = (String)attributes.get("name")))
                name = "";
        }
        return name;
    }
    
    /**
     * True when the "edit" property is "true" in any case. It adds the Remove button and allows an
     * empty name.
     */
    private boolean editing = false;
    

    /**
     * This is the dialog with two ways to view the bookmarks. The simple way (one line) or
     * the more complicated way with a TabbedPane
     */
    static class EditDialog extends JDialog
        implements ActionListener, KeyListener
    {


        Hashtable attributes;
        AttributeEditor advPanel;
        JTabbedPane tabbedPanel;

        /**
         * Reads the advanced-mode flag from the application. If building the tabbed layout throws,
         * the simple layout is used instead.
         */
        EditDialog(BookmarkEditor owner, Frame frame, String Title)
        {
            super(frame, Title, true);
            this.owner = owner;

            /*
             * Close Button on the Bar works as well
             */
            addWindowListener(new WindowCloser(this));

            addKeyListener(this);
            getContentPane().setLayout(new BorderLayout());
            attributes = (Hashtable)owner.getProperty("attributes");
            owner.advanced = ((EditorSettings)owner.getProperty("application")).isCacheEnabled();
            owner.nameField.addKeyListener(new ClipboardKeyHandler());

            if (owner.advanced)
            {
                try
                {
            layoutAdvanced();
                } catch (Exception e)
                {
                    System.out.println("DTD is null, cannot create AdvanceDialog");
                    e.printStackTrace();
                    layoutSimple();
                }
            } else
            {
                layoutSimple();
            }
            // The size is fixed to the packed content.
            pack();
            setResizable(false);
        }

        private void layoutSimple()
        {
            getContentPane().add(createNamePanel(), BorderLayout.CENTER);
            getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        }

        /**
         * Tab 0 edits only the name; tab 1 edits all attributes of the same table.
         * TabChangeListener copies the name between them on every switch.
         */
        private void layoutAdvanced()
        {
            JPanel simplePanel = createNamePanel();

            tabbedPanel = new JTabbedPane(owner.tabPlacement);
            advPanel = new AttributeEditor((EditorSettings)owner.getProperty("application"),
                 attributes, "a");

            tabbedPanel.addTab(((LangBase)owner.getProperty("langbase")).getString("STD_PNL"), simplePanel);
            tabbedPanel.addTab(((LangBase)owner.getProperty("langbase")).getString("ADV_PNL"), advPanel);

            getContentPane().add(tabbedPanel, BorderLayout.CENTER);
            getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

            advPanel.setPreferredSize(new Dimension(300, 120));
            tabbedPanel.addChangeListener(new TabChangeListener(this));
            tabbedPanel.addKeyListener(this);
            advPanel.addKeyListener(this);
            tabbedPanel.requestFocus();

            /*
             * need this to request focus for the name-field
             */

            setFocusTraversalPolicy(new EditDialogFocusPolicy(this));
        }

        private JPanel createNamePanel()
        {
            JPanel namePanel = new JPanel();
            owner.nameLabel = new JLabel(((LangBase)owner.getProperty("langbase")).getString("BM_NM"));
            owner.nameField.addKeyListener(this);
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            namePanel.setLayout(gridbag);
            c.anchor = GridBagConstraints.NORTHWEST;
            c.weightx = 0.0;
            c.gridwidth = 1;
            c.insets = new Insets(3, 3, 0, 0);
            gridbag.setConstraints(owner.nameLabel, c);
            namePanel.add(owner.nameLabel);

            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            gridbag.setConstraints(owner.nameField, c);
            namePanel.add(owner.nameField);
            /*
             * Initialize attributes Hashtable with correct name
             */
            owner.setNameAttributes(attributes, owner.nameField.getText());
            return namePanel;
        }

        /**
         * Labels are padded with three spaces on each side, and actionPerformed trims the command
         * before comparing. Remove is offered only when editing an existing bookmark.
         */
        private JPanel createButtonPanel()
        {
            owner.cancelButton = new JButton("   " + ((LangBase)owner.getProperty("langbase")).getString("BTN_CANCEL") + "   ");
            owner.okButton = new JButton("   " + ((LangBase)owner.getProperty("langbase")).getString("BTN_OK") + "   ");
            owner.removeButton = new JButton("   " + ((LangBase)owner.getProperty("langbase")).getString("BM_RMV") + "   ");
            owner.cancelButton.addActionListener(this);
            owner.cancelButton.addKeyListener(this);
            owner.okButton.addActionListener(this);
            owner.okButton.addKeyListener(this);
            owner.removeButton.addActionListener(this);
            owner.removeButton.addKeyListener(this);
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
	        if(owner.editing)
	        {
            buttonPanel.add(owner.removeButton);
	        } 
            buttonPanel.add(owner.okButton);
            buttonPanel.add(owner.cancelButton);
            return buttonPanel;
        }


        /**
         * Ok checks the input and only closes the dialog if it is valid,
         * Remove clears the name and accepts; every other button just closes.
         */
        public void actionPerformed(ActionEvent e)
        {
            // The command is trimmed because the button labels carry padding. Any other command,
            // such as Cancel, closes without changing accepted.
            String cmd = new String(e.getActionCommand()).trim();
            String ok = new String(((LangBase)owner.getProperty("langbase")).getString("BTN_OK"));
            String remove = new String(((LangBase)owner.getProperty("langbase")).getString("BM_RMV"));

            if (cmd.equalsIgnoreCase(ok.trim()))
            {
                owner.accepted = checkInput();
                if (!owner.accepted) return;
            } else
            {
                if (cmd.equalsIgnoreCase(remove))
                {
                    owner.accepted = true;
                    owner.nameField.setText("");
                }
            }
            dispose();
        }

        /**
         * Is the Name in the right format, i.e. valid as id?
         */
        boolean isValidName()
        {
            // Allowed characters are letters, digits and . - _ :, and an empty name passes.
            // Example: "sec-1.2" is valid, "sec 1" is not.
            String str = owner.nameField.getText();
            if (str != null && str.indexOf(" ") != -1) return false;
            int l = str.length();
            for (int i = 0; i < l; i++)
            {
                if (!isValidNameChar(str.charAt(i)))
                {
                    return false;
                }
            }
            return true;
        }

        private boolean isValidNameChar(char ch)
        {
            if (Character.isLetterOrDigit(ch))
            {
                return true;
            }
            switch (ch)
            {
                case '.':
                case '-':
                case '_':
                case ':':
                    return true;
            }
            return false;
        }

        /**
         * Checks the input for user-errors
         *
         * @return true, if the input is valid
         */
        private boolean checkInput()
        {
            // All three are set only in the advanced layout.
            boolean bool = advPanel != null;
            if (bool)
            {
                bool &= attributes != null;
            }
            if (bool)
            {
                bool &= tabbedPanel != null;
            }
            // On the attribute tab, the panel's editing is stopped and the name is taken from the
            // attributes. The validity check below then sees the value from that tab.
            if (bool && tabbedPanel.getSelectedIndex()!=0)
            {
                advPanel.stopEditing();
                owner.nameField.setText(owner.getNameOrId(attributes));
            }
            // A name already in the "bookmarks" list is rejected unless it equals the name the
            // bookmark had when the dialog opened.
            if (!owner.nameField.getText().trim().equals(owner.originalName) && 
                ((Vector)owner.getProperty("bookmarks")).contains(owner.nameField.getText().trim()))
            {
                owner.messageDialog = new MessageDialog((EditorSettings)owner.getProperty("application"),
                        owner.dialog.getTitle(),
                        ((LangBase)owner.getProperty("langbase")).getString("BM_EXIST"));
                owner.messageDialog.show();
                return false;
            }

            /*
             * Check validity of Name
             */
            if (!isValidName())
            {
                owner.messageDialog = new MessageDialog(
                     (EditorSettings)owner.getProperty("application"),
                     ((LangBase)owner.getProperty("langbase")).getString("WRN_TTL"),
                     ((LangBase)owner.getProperty("langbase")).getString("INVINPUT"));
                owner.messageDialog.show();
                return false;
            } else
            {
                return true;
            }
        }

        //-----------------------keylistener

        /**
         * Closes the window when escape is pressed; enter acts like a click
         * on the focused button
         */
        public void keyPressed(KeyEvent e)
        {
            // Enter on Cancel only closes. On Remove it clears the name and accepts. Anywhere else
            // it validates like Ok and keeps the dialog open on invalid input.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            {
                dispose();
            } else if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                if (!e.getComponent().equals(owner.cancelButton))
                {
                    if (e.getComponent().equals(owner.removeButton))
                    {
                        owner.nameField.setText("");
                        owner.accepted = true;
                    } else
                    {
                        owner.accepted = checkInput();
                        if (!owner.accepted) return;
                    }
                }
                dispose();
            }
        }


        public void keyReleased(KeyEvent e)
        {
        }

        public void keyTyped(KeyEvent e)
        {
        }

        final BookmarkEditor owner;


        /**
         * To react when the user selects a different tab in the TabbedPane
         */
        class TabChangeListener implements ChangeListener
        {
            EditDialog dialog;

            TabChangeListener(EditDialog dialog)
            {
                this.dialog = dialog;
            }

            /**
             * If a different tab than the first on (=normal editing) is selected
             * the attributes in the attributepanel are stored in the <code>attributes</code>
             * Hashtable. If normal editing is selected, the id or name in the Hashtable is transfered
             * to the JTextField where the user may change the name
             */
            public void stateChanged(ChangeEvent e)
            {
                JTabbedPane xtabbedPanel = (JTabbedPane)e.getSource();
                if (xtabbedPanel.getSelectedIndex() == 0)
                {
                    dialog.advPanel.stopEditing();
                    owner.nameField.setText(owner.getNameOrId(dialog.attributes));

                } else
                {
                    owner.setNameAttributes(dialog.attributes, owner.nameField.getText());
                }
            }
        }
    }
    /**
     * Set by EditDialog from the application's advanced mode.
     */
    private boolean advanced = false;
    /**
     * Decoded name from when showDialog was called. checkInput lets the bookmark keep it without a
     * duplicate error.
     */
    private String originalName;
}
