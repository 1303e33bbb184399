/*
 * Asks through a modal dialog where and how many table rows or columns to insert, and returns the
 * choice as bean parameters. showDialog reads the frame, the application and the dialog mode, then
 * builds a new dialog on each call. The dialog labels its controls for columns in mode 2 and for
 * rows otherwise, and sizes its count spinner from the current column or row count. The dialog's
 * handlers set the owner's accepted and chosen flags and dispose the dialog; after the modal show
 * returns, showDialog turns the radio, spinner and check box state into the insertrowcol,
 * insertcount and adoptstyle parameters. The radios, check box and OK button are owner fields
 * shared by every dialog, so each new dialog is wired to them afresh.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Font;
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * <P>Description: Defines a dialog for inserting rows or columns into a table. This
        bean receives an instance of the 'application' object and a key 'dialogmode' that
        indicates if a row or column will be inserted.</p>
 */

public class TableInsertBean extends CustomBean
{

    final int defaultGap = 5;
    final int labelInset = 3;
    final int fieldInset = 3;

    protected TableInsertDialog dialog = null;
    /**
     * In mode 2 the dialog inserts columns; every other value is laid out for rows.
     */
    protected int dialogMode;
    protected int defaultMode;

    /**
     * Makes the two radios exclusive; leftRadio starts selected. As fields, the radios and the
     * check box keep their state from one call to the next.
     */
    ButtonGroup radioGroup = new ButtonGroup();

    JRadioButton leftRadio = new JRadioButton("", true);
    JRadioButton rightRadio = new JRadioButton("", false);

    JCheckBox adoptStyleBox = new JCheckBox("", false);

    /**
     * Exists only when the table has more than one row or column; otherwise it stays null and no
     * insert count is reported.
     */
    JSpinner countSpinner;
    JButton cancelButton = null;
    JButton okButton = new JButton();

    /**
     * Both flags are reset for each call and set only by the dialog's confirm handlers.
     */
    boolean accepted = false;
    boolean chosen = false;

    EditorApplication application;

    public boolean showDialog()
    {
        Frame frame = (Frame)getParameter("frame");
        application = (EditorApplication)getParameter("application");
        dialogMode = ((Integer)getParameter("dialogmode")).intValue();
        defaultMode = 1;
        accepted = false;
        chosen = false;
        // The shared components still carry the previous dialog's listeners and group membership.
        // These are removed so the old dialog gets no events and the constructor can register
        // everything again. The cancel button is recreated per dialog, so it needs no cleanup.
        // countSpinner is cleared so the new dialog decides afresh whether to create one.
        if ( dialog != null )
        {
            okButton.removeActionListener( dialog );
            okButton.removeKeyListener( dialog );
            leftRadio.removeKeyListener( dialog );
            rightRadio.removeKeyListener( dialog );
            adoptStyleBox.removeKeyListener( dialog );
            radioGroup.remove( leftRadio );
            radioGroup.remove( rightRadio );
            countSpinner = null;
        }
        // The dialog is built on every call. Its title, texts and spinner range come from the
        // dialogmode and the table size at that moment.
        dialog = new TableInsertDialog( this, frame, "");

        dialog.setVisible( false );
        CustomDialogUtil.centerOnComponent( frame, dialog );
        // show() on this modal dialog blocks until a handler calls dispose(), so the flags below
        // hold the user's choice.
        dialog.show();
        
	    if( accepted )
        {
            if (chosen)
            {
                // Left radio maps to 2 and right radio to 3.
                if (leftRadio.isSelected())
                    setParameter("insertrowcol", new Integer (2));
                else
                    setParameter("insertrowcol", new Integer(3));

                if (null != countSpinner)
                {
                    // The value comes from a SpinnerNumberModel, so it is an Integer between 1 and
                    // the row or column count.
                    setParameter("insertcount", countSpinner.getValue());
                }

                // A cleared check box removes the answer by storing null instead of FALSE.
                setParameter("adoptstyle", adoptStyleBox.isSelected() ? Boolean.TRUE : null);
            }
            else
                setParameter("insertrowcol", new Integer (1));
        }
        return accepted;
    }

    /**
     * Modal dialog that builds its layout from the owner's mode and the table size, and answers
     * through the owner's flags.
     */
    static class TableInsertDialog extends JDialog
        implements ActionListener, KeyListener
    {
        private final TableInsertBean owner;

        TableInsertDialog(TableInsertBean owner, Frame frame, String title)
        {
            super( frame, title, true );

            this.owner = owner;

            // Undone in showDialog before the next dialog is built.
            owner.radioGroup.add(owner.leftRadio);
            owner.radioGroup.add(owner.rightRadio);

            addWindowListener(
                new WindowAdapter() {
                    public void windowClosing( WindowEvent evt )
                    {
                        dispose();
                    }
                }
            );

            addKeyListener(this);

            // A new padded Cancel button for each dialog; the action handler trims the padding
            // before comparing.
            owner.cancelButton = new JButton(
                "   " + ((LangBase)owner.getParameter("langbase")).getString( "BTN_CANCEL" ) + "   ");
            owner.cancelButton.addActionListener( this );
            owner.okButton.addActionListener(this);
            owner.okButton.addKeyListener(this);
            owner.cancelButton.addKeyListener(this);
            owner.leftRadio.addKeyListener(this);
            owner.rightRadio.addKeyListener(this);
            owner.adoptStyleBox.addKeyListener(this);
            final GridBagLayout gbLayout = new GridBagLayout();
            final GridBagConstraints constraints = new GridBagConstraints();
            getContentPane().setLayout( gbLayout );

            final JLabel infoLabel = new JLabel();
            infoLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            int maxCount;
            // Columns: the spinner limit is the column count and the texts use the IC, LS, RS and
            // KCS keys. Rows use the row count and the IR, AS, BS and KRS keys.
            if (this.owner.dialogMode == 2)
            {
                maxCount = ((EditorApplication)this.owner.getParameter("application")).getColumnCount();
                this.setTitle(((LangBase)this.owner.getParameter("langbase")).getString("IC"));
                infoLabel.setText(((LangBase)this.owner.getParameter("langbase")).getString("IC"));
                this.owner.leftRadio.setText(((LangBase)this.owner.getParameter("langbase")).getString("LS"));
                this.owner.rightRadio.setText(((LangBase)this.owner.getParameter("langbase")).getString("RS"));
                this.owner.adoptStyleBox.setText(((LangBase)this.owner.getParameter("langbase")).getString("KCS"));
                // The OK button carries the insert text, and actionPerformed recognises it by that
                // same key.
                this.owner.okButton.setText("   " + ((LangBase)this.owner.getParameter("langbase")).getString("IC") + "   ");
            }
            else
            {
                maxCount = ((EditorApplication)this.owner.getParameter("application")).getRowCount();
                this.setTitle(((LangBase)this.owner.getParameter("langbase")).getString("IR"));
                infoLabel.setText(((LangBase)this.owner.getParameter("langbase")).getString("IR"));
                this.owner.leftRadio.setText(((LangBase)this.owner.getParameter("langbase")).getString("AS"));
                this.owner.rightRadio.setText(((LangBase)this.owner.getParameter("langbase")).getString("BS"));
                this.owner.adoptStyleBox.setText(((LangBase)this.owner.getParameter("langbase")).getString("KRS"));
                this.owner.okButton.setText("   " + ((LangBase)this.owner.getParameter("langbase")).getString("IR") + "   ");
            }
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.weightx = 0.0;
            // With 4 columns, the spinner runs from 1 to 4 in steps of 1 and starts at 1. With
            // only one row or column there is nothing to count, so no spinner is made and the info
            // label ends its row alone.
            if (1 < maxCount)
            {
                owner.countSpinner =
                    new JSpinner(new SpinnerNumberModel(1, 1, maxCount, 1));
                owner.countSpinner.addKeyListener(this);
            }
            else
            {
                constraints.gridwidth = GridBagConstraints.REMAINDER;
            }

            constraints.insets = new Insets(this.owner.labelInset, this.owner.labelInset, 0, 0);
            gbLayout.setConstraints( infoLabel, constraints );
            getContentPane().add( infoLabel );

            if (null != owner.countSpinner)
            {
                // The spinner shares the first row with the label and ends it.
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                getContentPane().add( owner.countSpinner, constraints );
            }
            // From here on, each component takes a row of its own.
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.insets = new Insets(0, this.owner.labelInset, 1, 0);
            gbLayout.setConstraints( owner.leftRadio, constraints );
            getContentPane().add( owner.leftRadio );
            constraints.insets = new Insets(0, this.owner.labelInset, 1, 0);
            gbLayout.setConstraints( owner.rightRadio, constraints );
            getContentPane().add( owner.rightRadio );

            constraints.insets = new Insets(0, this.owner.labelInset, this.owner.labelInset, 0);
            getContentPane().add(owner.adoptStyleBox, constraints);

            JPanel buttonPanel = new JPanel();
            buttonPanel.add( owner.okButton);
            buttonPanel.add( owner.cancelButton );

            // weighty 1 gives the button panel any spare vertical space.
            constraints.weighty = 1;
            constraints.insets = new Insets(this.owner.labelInset, 0, 1, 0);
            gbLayout.setConstraints(buttonPanel, constraints);
            getContentPane().add(buttonPanel);

            pack();
            setResizable( false );
        }

        public void actionPerformed( ActionEvent evt )
        {
            // The trimmed command is compared, ignoring case, with the trimmed texts. The OK text
            // is the IR text in mode 1 and the IC text otherwise.
            String actionCommand = new String(evt.getActionCommand()).trim();
            String cancelString = new String(((LangBase)owner.getParameter("langbase")).getString( "BTN_CANCEL" ));
            String okString = new String();
            if (this.owner.dialogMode == 1)
                okString = ((LangBase)this.owner.getParameter("langbase")).getString("IR");
            else
                okString = ((LangBase)this.owner.getParameter("langbase")).getString("IC");

            cancelString = cancelString.trim();
            okString = okString.trim();

            // Cancel only closes, so accepted stays false.
            if( actionCommand.equalsIgnoreCase( cancelString ) )
            {
                dispose();
            }
            else if (actionCommand.equalsIgnoreCase( okString) )
            {
                // Confirming sets both flags, which makes showDialog report the radio, count and
                // style choices.
                owner.chosen = true;
                owner.accepted = true;
                dispose();
            }
        }

        public void keyPressed( KeyEvent evt )
        {
            // Escape closes without accepting; Enter accepts from any listened component except
            // Cancel, and always closes the dialog.
            if( evt.getKeyCode() == KeyEvent.VK_ESCAPE )
            {
                dispose();
            }
            else if( evt.getKeyCode() == KeyEvent.VK_ENTER )
            {
                if (!evt.getComponent().equals(owner.cancelButton))
                {
                    owner.accepted = true;
                    owner.chosen = true;
                }
                dispose();
            }
        }

        public void keyReleased( KeyEvent evt )
        {
        }

        public void keyTyped( KeyEvent evt )
        {
        }
    }
}
