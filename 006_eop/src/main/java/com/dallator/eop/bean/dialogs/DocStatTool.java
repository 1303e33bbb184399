package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.BeanRegistry;
import com.dallator.eop.bean.custom.BeanBase;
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
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Class which shows the document statistics.
 */
public class DocStatTool extends BeanBase
{
    public DocStatTool ()
    {
    }

    /*
       * This function shows Doc Stat dialog.
       * @return true if the dialog was closed with OK
       */
    public boolean showDialog ()
    {
        Frame frame = (Frame) getValue("frame");

        // A new dialog is built on every call, so the statistics are fetched again each time.
        DocStatDialog docStatDlg =
                new DocStatDialog(frame, ((LangBase)getValue("langbase")).getString("DOCSTAT"), true);

        // Kept hidden until centered, so it never appears at its default position.
        docStatDlg.setVisible(false);

        // center dialog on top of parent
        CustomDialogUtil.centerOnComponent(frame, docStatDlg);
        docStatDlg.setResizable(false);
        // The dialog is modal, so this blocks until it is disposed, and okPressed is read only
        // afterwards.
        docStatDlg.setVisible(true);
        return docStatDlg.okPressed;
    }


    /** <b>Internal class DocStatDialog.java:</b>
     *   This dialog show document statistics
     */
    protected class DocStatDialog extends JDialog implements ActionListener, KeyListener
    {
        private JButton okButton = null;
        protected boolean okPressed = false;
        /**
         * DocStatDialog ()
         * Constructor initializes the dialog components
         */
        public DocStatDialog (Frame parent, String title, boolean modal)
        {
            super(parent, title, modal);
            // get document statistics information and set it to the variable docStats
            Hashtable docStats = ((BeanRegistry)getValue ("bean")).getDocStats ();
            // set layout to GridBagLayout
            GridBagLayout gridbag = new GridBagLayout();
            getContentPane ().setLayout(gridbag);
            // GridBagLayout.setConstraints copies the constraints, so this one object is changed
            // and reused for every component. Fields that are not reset, such as ipadx and anchor,
            // carry over to later components.
            GridBagConstraints c = new GridBagConstraints();

            addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent ev)
                {
                    // Closing the window leaves okPressed false, so showDialog returns false.
                    dispose();
                }
            });

            // Add label for number of words
            JLabel wordInfo = new JLabel(
                    ((LangBase)getValue("langbase")).getString("WORDS_DOCSTAT"));
            c.insets = new Insets(6, 5, 1, 0);
            // This padding of 10 stays set for every later component, the button panel included.
            c.ipadx = 10;
            c.gridx = 0;
            c.gridy = 0;

            c.anchor = GridBagConstraints.WEST;
            gridbag.setConstraints(wordInfo, c);
            getContentPane ().add(wordInfo);


            // Hashtable.get returns null for a missing key, so "words", "charNoSpaces",
            // "charWithSpaces", "paragraphs" and "images" must all be present or toString throws
            // NullPointerException.
            JLabel wordNo = new JLabel(docStats.get("words").toString());
            // Value cells have no left inset, while the label column keeps its inset of 5.
            c.insets = new Insets(6, 0, 1, 0);
            c.gridx = 1;
            gridbag.setConstraints(wordNo, c);
            getContentPane().add(wordNo);

            // Add label for number of characters without space
            JLabel charInfoWoSpace = new JLabel(
                    ((LangBase)getValue("langbase")).getString("CNS_DOCSTAT"));
            c.insets = new Insets(3, 5, 1, 0);
            c.gridx = 0;
            c.gridy = 1;
            gridbag.setConstraints(charInfoWoSpace, c);
            getContentPane().add(charInfoWoSpace);


            // Add label for number of characters with space
            JLabel charInfoWithSpace = new JLabel(
                    ((LangBase)getValue("langbase")).getString("CWS_DOCSTAT"));
            c.gridy = 2;
            gridbag.setConstraints(charInfoWithSpace, c);
            getContentPane ().add(charInfoWithSpace);


            // Add label for number of paragraphs in the document
            JLabel paraInfo = new JLabel(
                    ((LangBase)getValue("langbase")).getString("PARAS_DOCSTAT"));
            // Row 3 holds no component, and GridBagLayout gives an empty row no height, so no gap
            // appears between rows 2 and 4.
            c.gridy = 4;
            gridbag.setConstraints(paraInfo, c);
            getContentPane().add(paraInfo);


            // Add label for number of images in the document
            JLabel imgInfo = new JLabel(
                    ((LangBase)getValue("langbase")).getString("IMGS_DOCSTAT"));
            c.gridy = 5;
            gridbag.setConstraints(imgInfo, c);
            getContentPane ().add(imgInfo);

            // Add label for displaying number of characters without space
            JLabel charNoSpace = new JLabel(docStats.get("charNoSpaces").toString());
            c.insets = new Insets(3, 0, 1, 0);
            // The value column is filled after all the labels; each value lines up with its label
            // through a matching gridy.
            c.gridx = 1;
            c.gridy = 1;
            gridbag.setConstraints(charNoSpace, c);
            getContentPane().add(charNoSpace);

            // Add label for displaying number of characters with space
            JLabel charWithSpace = new JLabel(docStats.get("charWithSpaces").toString());
            c.gridy = 2;
            gridbag.setConstraints (charWithSpace, c);
            getContentPane().add(charWithSpace);


            // Add label for displaying number of paragraphs in the document
            JLabel paraNum = new JLabel(docStats.get("paragraphs").toString());
            c.gridy = 4;
            gridbag.setConstraints(paraNum, c);
            getContentPane().add(paraNum);

            // Add label for displaying number of images in the document
            JLabel imgNum = new JLabel(docStats.get("images").toString());
            c.gridy = 5;
            gridbag.setConstraints(imgNum, c);
            getContentPane().add(imgNum);

            // Add OK button.
            JPanel jp = new JPanel(new FlowLayout());
            okButton = new JButton(((LangBase)getValue("langbase")).getString("BTN_OK"));
            okButton.addActionListener(this);
            jp.add(okButton);
            c.gridx = 0;
            c.gridy = 6;
            c.anchor = GridBagConstraints.SOUTH;
            // The panel spans both columns, and its FlowLayout centers OK under the labels and
            // values.
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = new Insets(5, 0, 0, 0);
            gridbag.setConstraints(jp, c);
            getContentPane().add(jp);

            // Pack dialog to adjust components
            pack ();
            okButton.addKeyListener(this);
            addKeyListener(this);

        }

        public void actionPerformed(ActionEvent ev)
        {
            // The action command is the button text, so only a match with the BTN_OK string sets
            // okPressed; any other command just closes.
            if(ev.getActionCommand().equalsIgnoreCase(
                     ((LangBase)getValue("langbase")).getString("BTN_OK")))
            {
                okPressed = true;
                this.dispose();
            }
            else
            {
                this.dispose();
            }
        }

        public void keyPressed(KeyEvent ev)
        {
            // Enter on the OK button or the dialog counts as OK. Escape closes with okPressed
            // still false.
            if(ev.getKeyCode() == KeyEvent.VK_ENTER)
            {
                okPressed = true;
                // Marks the key as handled, so later listeners and default processing skip it.
                ev.consume();
                this.dispose();
            }
            else
            if(ev.getKeyCode() == KeyEvent.VK_ESCAPE)
            {
                this.dispose();
            }
        }
        public void keyReleased(KeyEvent e){}
        public void keyTyped(KeyEvent ev){}
    }
}
