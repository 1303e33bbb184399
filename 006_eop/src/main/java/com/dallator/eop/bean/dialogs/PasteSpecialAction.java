/*
 * Offers a modal choice among four paste variants and records the chosen action id under
 * "pasteactionid". showDialog first copies the frame, attributes, application and language base
 * from the value map into fields, because the dialog's constructor reads langBase and application
 * while building. The dialog maps each localized list label to an action id, using drag-and-drop
 * ids when "actionid" is "DRAGNDROP". It also maps each label to a description shown beneath the
 * list as the selection changes. Confirming by OK, Enter or double-click stores the id, closes the
 * dialog and saves the selected row index in the application properties, where the next dialog
 * reads it as its starting selection.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.Application;
import com.dallator.eop.bean.custom.BeanBase;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PasteSpecialAction extends BeanBase {
    /**
     * Components built by the inner dialog but held on the outer class, so listeners and helper
     * methods share them.
     */
    JPanel mainPanel;
    JList pasteList;
    JLabel descriptionLabel;
    JLabel actionsLabel;

    Hashtable attributes;
    Application application;
    LangBase langBase;



    /**
     * Shows the dialog and returns whether a paste action was confirmed.
     */
    public boolean showDialog() {
        Frame parentFrame = (Frame) getValue("frame");
        attributes = (Hashtable) getValue("attributes");
        application = (Application) getValue("application");
        langBase = (LangBase) getValue("langbase");
        final PasteSpecialDialog dlg = new PasteSpecialDialog(parentFrame, langBase.getString("PASTESPECIAL"), true);
        CustomDialogUtil.centerOnComponent(parentFrame, dlg);
        // setVisible blocks until the dialog disposes itself; confirmed is read only after that.
        dlg.setVisible(true);
        return dlg.confirmed;
    }

    public class PasteSpecialDialog extends JDialog {

        protected boolean confirmed = false;
        /**
         * Both maps are keyed by the localized list label, which is also the JList value, so a
         * selected row looks up its id and description directly.
         */
        private HashMap pasteActionIds;
        private HashMap pasteDescriptions;

        public PasteSpecialDialog(Frame parentFrame, String tabname, boolean modal) {
            super(parentFrame, tabname, modal);

            this.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    PasteSpecialDialog.this.dispose();
                }
            });
            getContentPane().setLayout(new BorderLayout());

            setResizable(false);

            // init pasteActionIds and pasteDescriptions
            pasteActionIds = new HashMap();
            String id = (String) getValue("actionid");
            // A DRAGNDROP action id swaps in the DRAGNDROP-prefixed ids; any other or missing id
            // uses the plain paste ids.
            if (id != null && id.equals("DRAGNDROP")) {
                pasteActionIds.put(langBase.getString("PASTE_LISTINFO"),                    "DRAGNDROP");
                pasteActionIds.put(langBase.getString("PASTEPLAINTEXT_LISTINFO"),           "DRAGNDROPPLAINTEXT");
                pasteActionIds.put(langBase.getString("PASTEWITHFILTER_LISTINFO"),          "DRAGNDROPWITHFILTER");
                pasteActionIds.put(langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"),       "DRAGNDROPWITHSTYLEDEFS");
            } else {
                pasteActionIds.put(langBase.getString("PASTE_LISTINFO"),                    "PASTE");
                pasteActionIds.put(langBase.getString("PASTEPLAINTEXT_LISTINFO"),           "PASTEPLAINTEXT");
                pasteActionIds.put(langBase.getString("PASTEWITHFILTER_LISTINFO"),          "PASTEWITHFILTER");
                pasteActionIds.put(langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"),       "PASTEWITHSTYLEDEFS");


            }

            pasteDescriptions = new HashMap();
            pasteDescriptions.put(langBase.getString("PASTE_LISTINFO"),                 langBase.getString("PASTE_DESC")                );
            pasteDescriptions.put(langBase.getString("PASTEPLAINTEXT_LISTINFO"),        langBase.getString("PASTEPLAINTEXT_DESC")       );
            pasteDescriptions.put(langBase.getString("PASTEWITHFILTER_LISTINFO"),       langBase.getString("PASTEWITHFILTER_DESC")      );
            pasteDescriptions.put(langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"),    langBase.getString("PASTEWITHSTYLEDEFS_DESC")   );

            // buildLayout needs both maps filled first, because the list panel measures the
            // descriptions and may select a row, which fires updateDescription.
            buildLayout();
            pack();
        }

        protected JRootPane createRootPane() {
            JRootPane myRootPane = new JRootPane();
            KeyStroke keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            Object closeAction = "dispose";
            myRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keystroke, closeAction);
            myRootPane.getActionMap().put(closeAction, new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    PasteSpecialDialog.this.dispose();
                }
            });
            return myRootPane;
        }


        private void buildLayout() {
            Container c = getContentPane();
            c.add(createListPanel(), BorderLayout.CENTER);
            c.add(createButtonPanel(), BorderLayout.SOUTH);
        }


        private JPanel createListPanel() {
            mainPanel = new JPanel();


            // The display order differs from the map insertion order. The stored selection index
            // refers to this array's order, with index 0 being the plain-text entry.
            String[] listEntries = new String[]{
                    langBase.getString("PASTEPLAINTEXT_LISTINFO"),
                    langBase.getString("PASTEWITHFILTER_LISTINFO"),
                    langBase.getString("PASTE_LISTINFO"),
                    langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO")
            };

            pasteList = new JList(listEntries);
            pasteList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent evt) {
                    // Skips intermediate events and the empty selection, so the label is only
                    // updated for a settled, non-empty selection.
                    if (!evt.getValueIsAdjusting())
                        if (pasteList.getSelectedIndex() != -1) {
                            updateDescription((String) pasteList.getSelectedValue());
                        }
                }
            });
            pasteList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    // A double-click confirms the row that its first click selected.
                    if (me.getClickCount() == 2) {
                        confirm();
                    }
                }
            });

            Border outerBorder, innerBorder;

            descriptionLabel = new JLabel();
            outerBorder = BorderFactory.createEmptyBorder(2, 4, 2, 4);
            innerBorder = BorderFactory.createTitledBorder(langBase.getString("PASTESPECIALRESULT"));
            CompoundBorder compBorder = BorderFactory.createCompoundBorder(innerBorder, outerBorder);
            descriptionLabel.setBorder(compBorder);
            descriptionLabel.setVerticalAlignment(SwingConstants.TOP);

            // find the widest description to size the label
            FontMetrics fm = descriptionLabel.getFontMetrics(descriptionLabel.getFont());
            // The label first gets the widest description so the size computed below is based on
            // the longest text. The listener replaces this text once a row is selected.
            String text = "";
            int width = 0;
            String tmp;

            for (Iterator it = pasteDescriptions.entrySet().iterator(); it.hasNext();) {
                tmp = (String) ((Map.Entry) it.next()).getValue();
                if (width < SwingUtilities.computeStringWidth(fm, tmp)) {
                    width = SwingUtilities.computeStringWidth(fm, tmp);
                    text = tmp;
                }
            }

            descriptionLabel.setText(text);

            // The label width is the list's preferred width plus 20, but never below 300 pixels.
            int labelWidth = Math.max( (int) pasteList.getPreferredSize().getWidth() + 20, 300);

            // The height is estimated from the description width. Passing 0 as both alignments
            // means SwingConstants.CENTER, so the single text line is centered in a view of height
            // width/5, and resulttextbounds.y is about width/10 minus half a line. For a
            // 1000-pixel description and a 16-pixel line this gives 92, so the preferred height is
            // 112.
            Rectangle viewbounds = new Rectangle(labelWidth, width / 5);
            Rectangle resulticnbounds = new Rectangle();
            Rectangle resulttextbounds = new Rectangle();

            SwingUtilities.layoutCompoundLabel(descriptionLabel, descriptionLabel.getFontMetrics(descriptionLabel.getFont()), text, null, 0, 0, SwingConstants.TOP, SwingConstants.LEFT, viewbounds, resulticnbounds, resulttextbounds, 0);
            descriptionLabel.setPreferredSize(new Dimension(labelWidth, resulttextbounds.y + 20));


            actionsLabel = new JLabel(langBase.getString("PASTESPECIALACTIONS"));

            GridBagLayout bag = new GridBagLayout();
            GridBagConstraints constraint = new GridBagConstraints();
            mainPanel.setLayout(bag);

            constraint.fill = GridBagConstraints.HORIZONTAL;
            constraint.insets = new Insets(4, 6, 4, 6);


            bag.setConstraints(actionsLabel, constraint);
            mainPanel.add(actionsLabel);
            constraint.gridy = 1;

            JScrollPane pasteScrollPane = new JScrollPane(pasteList);
            // A fixed 250 by 75 viewport keeps the list area the same size whatever the label
            // lengths.
            pasteScrollPane.setPreferredSize(new Dimension(250, 75));

            bag.setConstraints(pasteScrollPane, constraint);
            mainPanel.add(pasteScrollPane);
            int index = 0;


            // get it from the properties first
            if (application.getProperties() != null && application.getProperties().getProperty("pastespecialdlg") != null) {
                // The saved index is parsed as a decimal integer; a non-numeric value makes
                // parseInt throw NumberFormatException out of the constructor.
                index = Integer.parseInt(application.getProperties().getProperty("pastespecialdlg"));
                pasteList.setSelectedIndex(index);
            } else if (application.getDefaultPasteAction() != null && application.getDefaultPasteAction().length() != 0) {
                // The default action id, for example PASTEPLAINTEXT, becomes the label key
                // PASTEPLAINTEXT_LISTINFO. If no row equals that label, nothing is selected, and
                // confirm does nothing until the user picks a row.
                pasteList.setSelectedValue(langBase.getString(application.getDefaultPasteAction() + "_LISTINFO"), true);
            } else {
                pasteList.setSelectedIndex(index);
            }


            constraint.gridy = 2;
            bag.setConstraints(descriptionLabel, constraint);
            mainPanel.add(descriptionLabel);


            return mainPanel;
        }

        private JPanel createButtonPanel() {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));

            JButton button = new JButton(langBase.getString("BTN_OK"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    confirm();
                }
            });
            // Making OK the default button lets Enter confirm through the root pane, besides the
            // key listeners below.
            getRootPane().setDefaultButton(button);
            buttons.add(button);

            button = new JButton(langBase.getString("BTN_CANCEL"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    PasteSpecialDialog.this.dispose();
                }
            });
            buttons.add(button);

            // Component 0 is OK and component 1 is Cancel, in the order they were added; Enter on
            // the focused button runs that button's own action.
            buttons.getComponent(0).addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER)
                        confirm();
                }
            });

            buttons.getComponent(1).addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER)
                        PasteSpecialDialog.this.dispose();
                }

            });

            return buttons;
        }

        private void updateDescription(String cmd) {
            // The <html> prefix makes the label render the text as HTML, so it wraps inside the
            // fixed preferred size rather than running on one line.
            descriptionLabel.setText("<html>" + pasteDescriptions.get(cmd).toString());
        }

        private void applySelection() {
            // The selected label is looked up in pasteActionIds, whose keys come from the same
            // langBase strings as the list rows.
            String id = pasteActionIds.get(pasteList.getSelectedValue().toString()).toString();
            setValue("pasteactionid", id);
        }

        private void confirm() {
            // Without a selection confirm returns and the dialog stays open.
            if (pasteList.getSelectedValue() == null)
                return;
            applySelection();
            confirmed = true;
            dispose();
            // The index is saved after confirmed is set and the dialog disposed. A null properties
            // object or a failed save only loses the remembered row, not the paste choice.
            try {
                application.getProperties().setProperty("pastespecialdlg", Integer.toString(pasteList.getSelectedIndex()));
                application.saveProperties();
            } catch (Exception ex) {
                //ignore
            }
        }

    }


}
