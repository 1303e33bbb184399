/*
 * Shows a modal dialog for inserting or editing a hyperlink's href and target, with bookmarks
 * offered as quick picks. doDialog reads the frame, editor bean, color scheme and encoded bookmark
 * list from attributes and decodes the bookmarks. It then builds a HyperlinkEditorDialog, which
 * reads those owner fields and pre-fills from the decoded "href" and "target" attributes. After
 * the modal dialog closes, both fields are encoded back into the attributes. The "edit" attribute
 * switches between edit and insert mode: it picks the title, adds a remove button and changes how
 * OK decides confirmed.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.for_.popup.ToolbarButton;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.LangBase;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class HyperlinkDialog extends CustomBean {

    protected EditorBean editorBean = null;
    protected ColorScheme windowSetting = null;

    /**
     * Decoded bookmark names; each becomes one entry in the combo box after the leading "none"
     * entry.
     */
    protected Vector bookmarks = null;				// list of decoded bookmarks


    public HyperlinkDialog() {
    }

    /**
     * Builds the dialog and displays it for hyperlink editing.
     *
     * @return if for any hyperlinks there were modifications made or not
     */
    public boolean doDialog() {
        // These fields must be set before the editor dialog is built, because its constructor
        // reads editorBean, windowSetting and bookmarks from this owner.
        Frame frame = (Frame) getAttribute("frame");
        editorBean = (EditorBean) getAttribute("bean");
        windowSetting = (ColorScheme) getAttribute("windowsetting");

        // The "bookmarks" attribute must be a Vector of encoded strings; each is decoded through
        // the editor bean before being listed.
        Enumeration bms = ((Vector) getAttribute("bookmarks")).elements();

        // prepare the bookmark list
        bookmarks = new Vector();
        while (bms.hasMoreElements()) {
            bookmarks.addElement(((EditorBean) getAttribute("bean")).decode((String) bms.nextElement()));
        }

        HyperlinkEditorDialog ted = new HyperlinkEditorDialog(this, frame, getDialogTitle(), true);
        ted.setVisible(false);

        centerOnComponent(frame, ted);

        // The dialog is modal, so this blocks until one of its buttons, a key handler or the
        // window closer disposes it.
        ted.setVisible(true);

        // Both fields are written back even after Cancel or Escape, so callers must rely on the
        // return value to know whether anything should change.
        setAttribute("href", (((EditorBean) getAttribute("bean")).encode(ted.hrefField.getText())));
        setAttribute("target", (((EditorBean) getAttribute("bean")).encode(ted.targetField.getText())));

        return ted.confirmed;
    }

    protected String getDialogTitle() {
        // Any non-null "edit" value selects the edit title, regardless of what the value is.
        return getAttribute("edit") != null
                ? ((LangBase) getAttribute("langbase")).getString("EDIT_HYPERLINK")
                : ((LangBase) getAttribute("langbase")).getString("INSERT_HYPERLINK");
    }

    protected static class HyperlinkEditorDialog extends JDialog implements ActionListener, KeyListener {

        protected JButton removeButton = null;
        protected JButton okButton = null;
        protected JButton cancelButton = null;
        protected JTextField hrefField = null;
        protected JTextField targetField = null;
        protected ToolbarButton linkButton = null;
        protected JComboBox bookmarkCombo = null;
        protected boolean confirmed = false;
        protected JPopupMenu targetMenu = null;

        /**
         * Decoded href the dialog opened with, or "" when there was none; in insert mode OK
         * confirms only if the trimmed href differs from it.
         */
        private String originalHref = null;

        private final HyperlinkDialog owner;

        /**
         * Builds the entire structure of the dialog
         */
        public HyperlinkEditorDialog(HyperlinkDialog owner, Frame parent, String title, boolean isModal) {
            super(parent, title, isModal);
            this.owner = owner;

            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.ipadx = 0;
            gbc.ipady = 0;
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 0;
            gbc.weighty = 0;

            getContentPane().setLayout(gbl);

            addWindowListener(new HyperlinkWindowCloser(this));

            JLabel label = new JLabel(((LangBase) owner.getAttribute("langbase")).getString("TYPE_THE_URL_TARGET"));
            gbc.gridx = 0;
            gbc.gridy = 0;
            // The prompt label spans both the label column and the field column.
            gbc.gridwidth = 2;
            gbc.gridheight = 1;
            gbl.setConstraints(label, gbc);
            getContentPane().add(label);

            // -- labels for the fields/combo box
            JPanel infoLabels = new JPanel();
            infoLabels.setLayout(new GridLayout(3, 1));
            infoLabels.add(new JLabel(((LangBase) owner.getAttribute("langbase")).getString("HREF")));
            infoLabels.add(new JLabel(((LangBase) owner.getAttribute("langbase")).getString("TARGET")));
            infoLabels.add(new JLabel(((LangBase) owner.getAttribute("langbase")).getString("BM")));
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.gridwidth = 1;
            // The three labels stack in one grid cell spanning rows 1 to 3, matching the three
            // stacked inputs in column 1.
            gbc.gridheight = 3;
            gbl.setConstraints(infoLabels, gbc);
            getContentPane().add(infoLabels);

            // -- the fields/combo box for the data
            JPanel infoFields = new JPanel();
            infoFields.setLayout(new GridLayout(3, 1));
            hrefField = new JTextField(40);
            infoFields.add(hrefField);
            targetField = new JTextField(40);
            infoFields.add(targetField);
            bookmarkCombo = new JComboBox();
            // Index 0 is the localized "(none)" entry; PresetItemListener rebuilds the same text
            // to recognise it, and keyTyped selects it.
            bookmarkCombo.addItem("(" + ((LangBase) owner.getAttribute("langbase")).getString("NONE") + ")");
            for (int i = 0; i < owner.bookmarks.size(); i++) {
                bookmarkCombo.addItem(owner.bookmarks.elementAt(i).toString());
            }
            infoFields.add(bookmarkCombo);
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.gridwidth = 1;
            gbc.gridheight = 3;
            // Only this column gets weight 1 and horizontal fill, so extra dialog width goes to
            // the text fields and combo box.
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbl.setConstraints(infoFields, gbc);
            getContentPane().add(infoFields);

            Image img = ImageLoader.loadImage(owner.editorBean, "icons/target_link.gif", null);
            linkButton = new ToolbarButton(owner.windowSetting, img, "link", false);
            linkButton.addMouseListener(new TargetMenuMouseListener(this));
            linkButton.setSize(22, 22);
            FlowLayout rowLayout = new FlowLayout(FlowLayout.LEFT);
            rowLayout.setHgap(0);
            rowLayout.setVgap(25);
            JPanel linkPanel = new JPanel(rowLayout);
            linkPanel.add(linkButton);
            gbc.gridx = 2;
            gbc.gridy = 2;
            gbc.weightx = .1;
            gbc.weighty = .1;
            gbc.fill = GridBagConstraints.BOTH;
            // REMAINDER makes the link-button panel the last cell of its row; its 25-pixel
            // vertical gap pushes the button down beside the fields.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbl.setConstraints(linkPanel, gbc);
            getContentPane().add(linkPanel);

            // -- add interception for when the bookmark is changed
            bookmarkCombo.addItemListener(new PresetItemListener());

            // -- buttons for the different actions
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));

            if (owner.getAttribute("edit") != null) {
                removeButton = new JButton(((LangBase) owner.getAttribute("langbase")).getString("BTN_REMOVELINK"));
                removeButton.addActionListener(this);
                buttons.add(removeButton);
            }

            okButton = new JButton(((LangBase) owner.getAttribute("langbase")).getString("BTN_OK"));
            okButton.addActionListener(this);
            buttons.add(okButton);

            cancelButton = new JButton(((LangBase) owner.getAttribute("langbase")).getString("BTN_CANCEL"));
            cancelButton.addActionListener(this);
            buttons.add(cancelButton);

            // Only position, anchor and width are reset here, so the buttons panel inherits
            // gridheight 3, fill BOTH and weights 0.1 from the link panel's constraints.
            gbc.gridx = 0;
            gbc.gridy = 4;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridwidth = 2;
            gbl.setConstraints(buttons, gbc);
            getContentPane().add(buttons);

            // make sure the frame is goodly sized on display
            pack();

            // before displaying, make sure the fields are populated with the current data
            String targ = ((com.dallator.eop.bean.EditorBean) owner.getAttribute("bean")).decode((String) owner.getAttribute("target"));
            if (targ != null) {
                targetField.setText(targ);
            }
            String href = ((com.dallator.eop.bean.EditorBean) owner.getAttribute("bean")).decode((String) owner.getAttribute("href"));
            if (href != null) {
                originalHref = new String(href);
                hrefField.setText(href);
                // The caret goes to the end so typing appends to an existing href.
                hrefField.setCaretPosition(href.length());
            } else {
                originalHref = new String("");
            }

            // -- add keyboard handlers for all the fields on the dialog
            if (removeButton != null) {
                // Every focusable control gets the key listener so Enter and Escape work wherever
                // the focus is.
                removeButton.addKeyListener(this);
            }
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);
            hrefField.addKeyListener(this);
            targetField.addKeyListener(this);
            bookmarkCombo.addKeyListener(this);
            linkButton.addKeyListener(this);

            // -- add the link popup menu
            buildTargetMenu();
            // The popup is built once and shown beside the link button by TargetMenuMouseListener.
            getContentPane().add(targetMenu);

        }

        /**
         * Builds the popup menu for the special target links _self, _top, _blank, _parent that will appear when the link button
         * is hit in the link definition dialog.
         */
        protected void buildTargetMenu() {
            // Menu labels are localized, but each listener writes a fixed literal into the target
            // field.
            targetMenu = new JPopupMenu("Target link");

            JMenuItem slf = new JMenuItem(((LangBase) owner.getAttribute("langbase")).getString("_SELF"));
            slf.addActionListener(new SelfTargetListener(this));
            targetMenu.add(slf);

            JMenuItem top = new JMenuItem(((LangBase) owner.getAttribute("langbase")).getString("_TOP"));
            top.addActionListener(new TopTargetListener(this));
            targetMenu.add(top);

            JMenuItem blank = new JMenuItem(((LangBase) owner.getAttribute("langbase")).getString("_BLANK"));
            blank.addActionListener(new BlankTargetListener(this));
            targetMenu.add(blank);

            JMenuItem parent = new JMenuItem(((LangBase) owner.getAttribute("langbase")).getString("_PARENT"));
            parent.addActionListener(new ParentTargetListener(this));
            targetMenu.add(parent);
        }

        /**
         * React to one of the dialog buttons being pressed
         */
        @Override
        public void actionPerformed(ActionEvent evt) {
            // Action commands default to button labels, so the localized texts identify the
            // button. Cancel matches neither branch and leaves confirmed false.
            if (evt.getActionCommand().equalsIgnoreCase(((LangBase) owner.getAttribute("langbase")).getString("BTN_OK"))) {
                hrefField.setText(hrefField.getText().trim());
                if (owner.getAttribute("edit") != null) {
                    confirmed = true;
                } else {
                    // In insert mode an empty or unchanged href is not a change. For example, an
                    // original "" with "  " typed trims to "" and returns false.
                    if ((originalHref.equals(hrefField.getText())) || (hrefField.getText().equals(""))) {
                        confirmed = false;
                    } else {
                        confirmed = true;
                    }
                }
            } else if (evt.getActionCommand().equalsIgnoreCase(((LangBase) owner.getAttribute("langbase")).getString("BTN_REMOVELINK"))) {
                // Remove clears both fields and confirms, so the caller receives empty href and
                // target with a true result.
                hrefField.setText("");
                targetField.setText("");
                confirmed = true;
            }
            dispose();
        }

        @Override
        public void keyPressed(KeyEvent evt) {
            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter mirrors the buttons: on Cancel it cancels, and on Remove it clears; on any
                // other control it acts as OK.
                if (evt.getSource().equals(cancelButton)) {
                    confirmed = false;
                } else {
                    if (evt.getSource().equals(removeButton)) {
                        hrefField.setText("");
                        targetField.setText("");
                        confirmed = true;
                    } else {
                        hrefField.setText(hrefField.getText().trim());
                        if (owner.getAttribute("edit") != null) {
                            confirmed = true;
                        } else {
                            if ((originalHref.equals(hrefField.getText())) || (hrefField.getText().equals(""))) {
                                confirmed = false;
                            } else {
                                confirmed = true;
                            }
                        }
                    }
                }
                dispose();
            } else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                confirmed = false;
                dispose();
            }
        }

        @Override
        public void keyReleased(KeyEvent evt) {
        }

        @Override
        public void keyTyped(KeyEvent evt) {
            // Typing into the href resets the combo to "(none)"; that selection is ignored by
            // PresetItemListener, so the typed text is kept.
            if (evt.getSource() == hrefField) {
                bookmarkCombo.setSelectedIndex(0);
            }
        }

        /**
         * An item listener that listens for changes in the selected item of the set of preset hrefs.
         */
        class PresetItemListener implements ItemListener {

            /**
             * Notifies this listener that the item's state has changed.
             */
            @Override
            public void itemStateChanged(ItemEvent e) {
                // DESELECTED events are skipped, so each change of selection sets the href only
                // once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (!e.getItem().toString().equals(new String("(" + ((LangBase) HyperlinkEditorDialog.this.owner.getAttribute("langbase")).getString("NONE") + ")"))) {
                        // A chosen bookmark becomes an in-page reference, so bookmark "intro"
                        // gives the href "#intro".
                        hrefField.setText("#" + e.getItem().toString());
                    }
                }
            }

        }

        static class TargetMenuMouseListener extends MouseAdapter {

            /**
             * Stays "" if reading the property throws SecurityException; since "" does not start
             * with "Linux", the menu then opens on press.
             */
            String osName = "";
            private final HyperlinkEditorDialog dialog;

            public TargetMenuMouseListener(HyperlinkEditorDialog dialog) {
                this.dialog = dialog;
                try {
                    osName = System.getProperty("os.name");
                } catch (SecurityException se) {
                }
            }

            @Override
            public void mousePressed(MouseEvent event) {
                if (!osName.startsWith("Linux")) {
                    // The menu opens just below the pressed component, offset by its height.
                    dialog.targetMenu.show(event.getComponent(), 0, event.getComponent().getSize().height);
                }
                // The press is forwarded to the toolbar button's own mouseReleased handler.
                dialog.linkButton.mouseReleased(event);
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                dialog.linkButton.mouseExited(null);
                // On Linux the menu opens on click rather than on press.
                if (osName.startsWith("Linux")) {
                    dialog.targetMenu.show(event.getComponent(), 0, event.getComponent().getSize().height);
                }
            }

        }

    }
}
