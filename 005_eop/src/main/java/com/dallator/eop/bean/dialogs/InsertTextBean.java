/*
 * Collects text for insertion through a modal dialog and returns it through bean properties, with
 * tabs expanded to spaces and a flag for plain text versus HTML. The bean owns the dialog's
 * components as fields and builds the dialog once, on the first execute. Later calls show the same
 * dialog, so the text area keeps whatever was typed before. The dialog sets the bean's accepted
 * flag on OK or Enter, and execute reads it after the modal show returns.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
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

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class InsertTextBean extends CustomBean
{

    /**
     * Pixel gaps used in the insets of the prompt and text area and as the left inset of the radio
     * buttons.
     */
    final int defaultGapX = 3;
    final int defaultGapY = 3;

    protected InsertTextDialog dialog = null;
    JButton cancelButton = null;
    JButton okButton = null;
    /**
     * Created with the bean rather than the dialog, so its contents survive between calls.
     */
    JTextArea textArea =  new JTextArea(10, 50);
    JLabel promptLabel = null;
    ButtonGroup formatGroup = new ButtonGroup();
    JRadioButton htmlButton = null;
    JRadioButton textButton = null;

    /**
     * Reset to false by execute before each showing; only the dialog's OK action or Enter sets it
     * to true.
     */
    boolean accepted = false;
    /**
     * Only ever set to true here; it decides, when the dialog is built, whether the HTML choice is
     * enabled.
     */
    boolean insertMode = false;


    public InsertTextBean()
    {
    }

    public boolean execute()
    {
        Frame frame = (Frame) getProperty("frame");
        String insert_state = (String) getProperty("insertstate");
        boolean insert_mode = false;

        // new Boolean(String) gives true only for 'true' in any letter case; a missing property
        // leaves insert mode off.
        if (insert_state!=null)
            insert_mode = (new Boolean(insert_state)).booleanValue();

        if (insert_mode)
            insertMode = true;

        // create the dialog only once, later calls reuse it
        if (dialog == null)
        {
            dialog = new InsertTextDialog(this, frame, ((LangBase) getProperty("langbase")).getString("EIT"));
        }

        // accepted is cleared before the modal show, which blocks until dispose, so closing with
        // the window box or Escape reads as cancel.
        dialog.setVisible(false);
        accepted = false;
        CustomDialogUtil.centerOnComponent(frame,dialog);
        dialog.show();

        // Empty text counts as cancel even after OK.
        if(textArea.getText().length()==0)
            accepted=false;
        if (accepted)
        {
            String textAreaString = textArea.getText();
            // replace each tab with four spaces
            while (textAreaString.indexOf('\t')!=-1){
                String firstSequence = textAreaString.substring(0,textAreaString.indexOf('\t'));
                String secondSequence = firstSequence + "    ";
                String thirdSequence = textAreaString.substring(textAreaString.indexOf('\t')+1);
                textAreaString = secondSequence + thirdSequence;
            }
            setProperty("text", textAreaString);
            // textmode is true when the Text choice, not HTML, was selected.
            setProperty("textmode", new Boolean(textButton.isSelected()));
        }
        return accepted;
    }

    /**
     * Builds the dialog from the bean's own component fields and writes the user's choice into
     * bean.accepted.
     */
    static class InsertTextDialog extends JDialog implements ActionListener, KeyListener
    {

        private final InsertTextBean bean;
        InsertTextDialog(InsertTextBean bean, Frame owner, String title)
        {
            super(owner, title, true);
            this.bean = bean;

            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent event) { dispose(); } });

            addKeyListener(this);

            // Button labels are padded with three spaces; actionPerformed trims the command before
            // comparing, so the padding does not stop OK from being recognised.
            bean.cancelButton = new JButton("   " + ((LangBase) bean.getProperty("langbase")).getString("BTN_CANCEL") + "   ");
            bean.okButton = new JButton("   " + ((LangBase) bean.getProperty("langbase")).getString("BTN_OK") + "   ");
            bean.promptLabel = new JLabel(((LangBase) bean.getProperty("langbase")).getString("PT"));
            bean.htmlButton = new JRadioButton();
            bean.htmlButton.setText(((LangBase) bean.getProperty("langbase")).getString("HTML"));
            bean.htmlButton.setSelected(false);
            bean.formatGroup.add(bean.htmlButton);
            bean.textButton = new JRadioButton();
            bean.textButton.setText(((LangBase) bean.getProperty("langbase")).getString("TXT"));
            // Text starts selected; both choices share formatGroup, so only one of them can be on.
            bean.textButton.setSelected(true);
            bean.formatGroup.add(bean.textButton);

            bean.cancelButton.addActionListener(this);
            bean.cancelButton.addKeyListener(this);
            bean.okButton.addActionListener(this);
            bean.okButton.addKeyListener(this);
            bean.htmlButton.addKeyListener(this);
            bean.textButton.addKeyListener(this);

            GridBagLayout       gridBag       = new GridBagLayout();
            GridBagConstraints  gridBagConstr = new GridBagConstraints();
            JPanel              buttonPanel;
            JScrollPane         scrollPane;

            getContentPane().setLayout(gridBag);
            gridBagConstr.anchor     = GridBagConstraints.NORTHWEST;
            gridBagConstr.weightx    = 0.0;
            gridBagConstr.gridwidth  = GridBagConstraints.REMAINDER;
            // The shared constraints put the prompt on its own row and the scroll pane, which
            // grows in both directions, below it. The two radio buttons share the next row, and
            // the button panel ends it.
            gridBagConstr.insets     = new Insets(bean.defaultGapY, bean.defaultGapX, 0, 0);
            gridBag.setConstraints(bean.promptLabel, gridBagConstr);
            getContentPane().add(bean.promptLabel);
            scrollPane = new JScrollPane(bean.textArea);
            // Enter or Escape in the text area also closes the dialog through keyPressed, with
            // Enter counting as OK.
            bean.textArea.addKeyListener(this);
            gridBagConstr.weightx    = 1.0;
            gridBagConstr.weighty    = 1.0;
            gridBagConstr.fill       = GridBagConstraints.BOTH;
            gridBag.setConstraints(scrollPane, gridBagConstr);
            getContentPane().add(scrollPane);
            gridBagConstr.weighty    = 0;
            gridBagConstr.fill       = GridBagConstraints.NONE;
            gridBagConstr.weightx    = 0;
            gridBagConstr.gridwidth  = 1;
            gridBagConstr.insets     = new Insets(5, bean.defaultGapX, 0, 0);
            gridBag.setConstraints(bean.textButton, gridBagConstr);
            getContentPane().add(bean.textButton);
            gridBag.setConstraints(bean.htmlButton, gridBagConstr);
            getContentPane().add(bean.htmlButton);

            buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.add(bean.okButton);
            buttonPanel.add(bean.cancelButton);
            gridBagConstr.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstr.anchor = GridBagConstraints.SOUTHEAST;
            gridBagConstr.gridx = GridBagConstraints.RELATIVE;
            gridBagConstr.insets = new Insets(0, 0, 1, 0);
            gridBag.setConstraints(buttonPanel, gridBagConstr);

            getContentPane().add(buttonPanel);

            pack();
            setResizable(false);

            // The HTML choice's enabled state is fixed here from insertMode as it stands at
            // construction, because the dialog is built only once.
            if (!bean.insertMode)
                bean.htmlButton.setEnabled(false);

        }                   // constructor

        /* handling component actions */

        public void actionPerformed(ActionEvent event) {
            // Any action other than OK just closes the dialog, leaving accepted as false, as
            // execute set it.
            String action = new String(event.getActionCommand()).trim();
            if (action.equalsIgnoreCase(new String(((LangBase) bean.getProperty("langbase")).getString("BTN_OK")).trim()))
                bean.accepted = true;
            dispose();

        }   // actionPerformed()

        /* KeyListener implementation */

        /** Key pressed event handler.
        */
        public void keyPressed(KeyEvent e) {

            // Escape closes without accepting; Enter accepts unless it comes from Cancel, then
            // closes.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                dispose();
            else
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    if (!e.getComponent().equals(bean.cancelButton)) bean.accepted = true;
                    dispose();
                }
        }

        /** Key released event handler.
        */
        public void keyReleased(KeyEvent e) {}

        /** Key typed event handler.
        */
        public void keyTyped(KeyEvent e) {}

    }                   // InsertTextDialog

}
