/*
 * Builds a modal About window from the editor state. It stacks five white panels: a logo decoded
 * from an embedded hex string, a column of product and license labels chosen by license type, a
 * scrollable read-only notice area, fixed rights lines and an OK button. The constructor does all
 * the work in one pass with a GridBagLayout, then sizes the logo from the laid-out panel width and
 * packs again. Two nested component classes supply fixed-height labels and a centered logo. The
 * dialog closes through the OK button, the window close box, or Escape pressed while the notice
 * area has focus.
 */
package com.dallator.eop.bean.for_.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigInteger;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.dallator.eop.bean.for_.popup.DoubleLinePanel;
import com.dallator.eop.bean.for_.popup.PaddedPanel;
import com.dallator.eop.bean.state.EditorState;

/**
 * Acts as its own listener for the OK button and for keys in the notice area; window closing is
 * handled by a separate adapter added in the constructor.
 */
public class AboutDialog extends JDialog implements ActionListener, KeyListener {

    protected String productName = null;

    protected String version = null;

    protected String copyright = null;

    /**
     * Source of the owner frame, the license data read through getEditorForm(), the localized
     * button text from getLangBase(), and the component handed to the MediaTracker.
     */
    protected EditorState application = null;

    /**
     * Kept as a field so the constructor can rescale it after the first pack, once the panel
     * holding it has a real width.
     */
    protected LogoComponent logo = null;

    /**
     * Filled by appendCopyrightNotes before the text area copies it; every call appends, so a
     * second call would repeat the whole text.
     */
    StringBuffer notes = new StringBuffer();


    public AboutDialog(EditorState application, String productName, String version, String copyright) {
        // Modal, and owned by the frame returned from application.getFrame().
        super(application.getFrame(), "About", true);

        this.getContentPane().setBackground(Color.white);

        this.application = application;

        this.productName = productName;

        // The field holds finished display text with its prefix, not the raw version passed in.
        this.version = "Version : " + version;
        this.copyright = "Copyright \u00A9 " + copyright + " Northwind Labs";

        // Disposing on close releases the dialog's native resources rather than only hiding it.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });


        GridBagLayout oGridBagLayout = new GridBagLayout();
        // One constraints object is reused for every panel; GridBagLayout.setConstraints stores a
        // copy, so later changes to its fields do not alter panels already registered.
        GridBagConstraints oGridBagConstraints = new GridBagConstraints();
        getContentPane().setLayout(oGridBagLayout);

        // A null license type means no license is set, and it selects the demo branch in both of
        // the branch chains below.
        String licType = application.getEditorForm().getLicenseType();

        // Count of extra notice lines, added to the info grid's row figure in every branch; only
        // the OEM branch later adds those lines as labels.
        int oemLines = application.getEditorForm().getNoticeLineCount();

        //==========================================================================
        //  Bild anzeigen
        JPanel oLabels = new PaddedPanel(10,5,5,5);
        oLabels.setLayout(new GridLayout(1,1));
        // The tracker lets loadLogo block until the image is fully loaded, so its size is known.
        MediaTracker oMediaTracker = new MediaTracker(application.getEditorBean());
        // loadLogo has to finish first, because the LogoComponent constructor reads the image
        // width, and Image.getWidth reports -1 while the width is still unknown.
        logo = new LogoComponent(this, loadLogo(oMediaTracker));
        oLabels.add(logo);

        //==========================================================================
        //  Lizenzinformationen
        int licLines = 0;
        JPanel oInfoLabels = new PaddedPanel(0,5,5,5);
        // GridLayout with a positive row count ignores the column argument and uses
        // ceil(components / rows) columns, so this row figure decides whether the labels stay in
        // one column. Example: OEM with 2 notice lines gives 7 + 2 - 3 = 6 rows; no license with
        // no notice lines gives 5 + 0 = 5.
        if (licType == null) {
            licLines = 5;
            oInfoLabels.setLayout(new GridLayout(licLines + oemLines - 0, 1));
        }
        else
        if (licType.equals("Enterprise Site") || licType.equals("CPU") || licType.equals("Standard")) {
            licLines = 10;
            oInfoLabels.setLayout(new GridLayout(licLines + oemLines - 3, 1));
        }
        else
        if (licType.equals("OEM")) {
            licLines = 7;
            oInfoLabels.setLayout(new GridLayout(licLines + oemLines - 3, 1));
        }
        else {
            licLines = 9;
            oInfoLabels.setLayout(new GridLayout(licLines + oemLines - 3, 1));
        }
        // Width -1 makes SizedLabel keep the text's natural width while forcing the height to 18.
        oInfoLabels.add(new SizedLabel(this, this.productName, -1, 18));
        oInfoLabels.add(new SizedLabel(this, this.version, -1, 18));
        // The licensee and type lines appear only when a license type is set; the OEM type reads
        // "Bundled with" instead of "Licensed for".
        if (licType != null) {
            String licensedForText = licType.equals("OEM") ? "Bundled with : " : "Licensed for : ";
            oInfoLabels.add(new SizedLabel(this, licensedForText + application.getEditorForm().getLicensee(), -1, 18));
            oInfoLabels.add(new SizedLabel(this, "License Type : " +  licType, -1, 18));
        }
        // isNotEmpty skips each optional field that is null or empty, so the number of labels in
        // the grid varies from install to install.
        if(isNotEmpty(application.getEditorForm().getSerialNumber()))
            oInfoLabels.add(new SizedLabel(this, "Serial Number : " + application.getEditorForm().getSerialNumber(), -1, 18));
        if(isNotEmpty(application.getEditorForm().getDeveloperCount())) {
            String dv = application.getEditorForm().getDeveloperCount();
            // A developer count of "0" is shown as "Unlimited"; any other string appears exactly
            // as given.
            if(dv.equals("0")) dv = "Unlimited";
            oInfoLabels.add(new SizedLabel(this, "No. of licensed Developers : " + dv, -1, 18));
        }
        if(isNotEmpty(application.getEditorForm().getExpirationDate()))
            oInfoLabels.add(new SizedLabel(this, "Expiration Date : " + application.getEditorForm().getExpirationDate(), -1, 18));
        if(isNotEmpty(application.getEditorForm().getMaintenanceExpirationDate()))
            oInfoLabels.add(new SizedLabel(this, "Maintenance Expiration Date : " + application.getEditorForm().getMaintenanceExpirationDate(), -1, 18));

        //==========================================================================
        //  Lizenzhinweise je Lizenztyp
        if (licType == null) {
            // Each recognised branch opens with a separator panel. A license type that matches
            // none of them gets no notice text, only the closing separator below.
            oInfoLabels.add(new DoubleLinePanel());
            oInfoLabels.add(new SizedLabel(this, "Demo Mode. No License Set.", -1, 18));
        }else if(licType.equals("Evaluation")) {
            oInfoLabels.add(new DoubleLinePanel());
            oInfoLabels.add(new SizedLabel(this,  "Evaluation Version: For Evaluation Purposes only.", -1, 18));
            oInfoLabels.add(new SizedLabel(this,  "You are not allowed to use this Software in a Production Environment.", -1, 18));
        }else if(licType.equals("OEM")) {
            oInfoLabels.add(new DoubleLinePanel());
            // Notice lines come as a raw Vector, and each element is cast to String; one label is
            // added per element, in order.
            Vector v = application.getEditorForm().getNoticeLines();
            for (int i=0; i < v.size(); i++)
                oInfoLabels.add(new SizedLabel(this, (String) v.elementAt(i), -1, 18));
        }else if(licType.equals("Standard")) {
            oInfoLabels.add(new DoubleLinePanel());
            oInfoLabels.add(new SizedLabel(this,  "Standard License: For details see Standard License Agreement.", -1, 18));
            oInfoLabels.add(new SizedLabel(this,  "By using this software you agree to the terms and conditions", -1, 18));
            oInfoLabels.add(new SizedLabel(this,  "of the edit-on\u00AE JavaBean SDK software license agreement.", -1, 18));
        }else if(licType.equals("Enterprise Site")) {
            oInfoLabels.add(new DoubleLinePanel());
            oInfoLabels.add(new SizedLabel(this,  "Enterprise Site License: For details see Enterprise Site License Agreement.", -1, 18));
            oInfoLabels.add(new SizedLabel(this,  "By using this software you agree to the terms and conditions", -1, 18));
            oInfoLabels.add(new SizedLabel(this,  "of the edit-on\u00AE JavaBean SDK software license agreement.", -1, 18));
        }else if(licType.equals("CPU")){
            oInfoLabels.add(new DoubleLinePanel());
            oInfoLabels.add(new SizedLabel(this,  "CPU License: For details see CPU License Agreement.", -1, 18));
            oInfoLabels.add(new SizedLabel(this,  "By using this software you agree to the terms and conditions", -1, 18));
            oInfoLabels.add(new SizedLabel(this,  "of the edit-on\u00AE JavaBean SDK software license agreement.", -1, 18));
        }
        // The closing separator is added for every license type, including null and types matched
        // by no branch.
        oInfoLabels.add(new DoubleLinePanel());

        //==========================================================================
        //  Hinweisfelder
        JPanel oNotes = new PaddedPanel(0, 5, 0, 5);
        // Must run before the JTextArea is created, because the area takes a snapshot of
        // notes.toString() at construction.
        appendCopyrightNotes();
        JTextArea textArea = new JTextArea(notes.toString());
        textArea.setEditable(false);
        textArea.setBackground(Color.white);
        oNotes.setLayout(new GridLayout());
        // Line wrap with the horizontal scrollbar switched off keeps long notice paragraphs within
        // the dialog width. Five rows set the area's preferred height, and the rest scrolls.
        textArea.setLineWrap(true);
        textArea.setRows(5);
        oNotes.add(new JScrollPane(textArea,
                       JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                       JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        // Escape handling is registered only on the text area, so it closes the dialog only while
        // that area has keyboard focus.
        textArea.addKeyListener(this);

        //==========================================================================
        //  Produktinformationen
        JPanel oText3 = new PaddedPanel(5, 5, 5, 5);
        // Three rows, one for each label added below.
        oText3.setLayout(new GridLayout(3, 1));
        oText3.add(new SizedLabel(this,  "edit-on\u00AE is a registered trademark of Northwind Labs ", -1, 18));
        oText3.add(new SizedLabel(this,  this.copyright, -1, 18));
        oText3.add(new SizedLabel(this,  "All Rights Reserved", -1, 18));

        //==========================================================================
        //  OK Button
        JPanel oButton = new PaddedPanel(5, 5, 5, 5);
        oButton.setLayout(new FlowLayout(FlowLayout.CENTER));
        JPanel oButtonBar = new JPanel(new BorderLayout());
        // The button text is the localized BTN_OK string, and actionPerformed compares against
        // that same string.
        JButton oOK = new JButton(application.getLangBase().getString("BTN_OK"));
        oOK.addActionListener(this);
        oButtonBar.add(oOK);
        oButton.add(oButtonBar);

        // REMAINDER ends the row after each panel, so the five panels stack vertically in the
        // order they are added.
        oGridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        oGridBagConstraints.anchor = GridBagConstraints.CENTER;
        oGridBagConstraints.fill = GridBagConstraints.BOTH;
        // Only the logo panel and the notes panel get weight 1; the others get 0, so on resize all
        // extra space goes to those two panels.
        oGridBagConstraints.weighty = 1.0;
        oGridBagConstraints.weightx = 1.0;
        oGridBagLayout.setConstraints(oLabels, oGridBagConstraints);
        oLabels.setBackground(Color.white);

        getContentPane().add(oLabels);

        // Resetting the weights lets the info panel keep its preferred height. Fill stays BOTH
        // from the logo settings because it is never reset.
        oGridBagConstraints.weighty = 0;
        oGridBagConstraints.weightx = 0;

        oGridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        oGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        oGridBagLayout.setConstraints(oInfoLabels, oGridBagConstraints);
        oInfoLabels.setBackground(Color.white);

        getContentPane().add(oInfoLabels);


        oGridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        oGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        oGridBagConstraints.fill = GridBagConstraints.BOTH;
        oGridBagConstraints.weighty = 1.0;
        oGridBagConstraints.weightx = 1.0;
        oGridBagLayout.setConstraints(oNotes, oGridBagConstraints);
        oNotes.setBackground(Color.white);

        getContentPane().add(oNotes);

        oGridBagConstraints.weighty = 0;
        oGridBagConstraints.weightx = 0;
        oGridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        oGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        oGridBagLayout.setConstraints(oText3, oGridBagConstraints);
        oText3.setBackground(Color.white);

        getContentPane().add(oText3);

        oGridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        oGridBagConstraints.anchor = GridBagConstraints.CENTER;
        oGridBagLayout.setConstraints(oButton, oGridBagConstraints);
        oButton.setBackground(Color.white);

        getContentPane().add(oButton);

        // The first pack runs while the logo still prefers 0 x 0, so the logo panel's width comes
        // from the widest of the other panels.
        pack();
        // scaleToWidth changes the logo's preferred size, so the second pack is needed to
        // recompute the dialog size around it.
        logo.scaleToWidth(oLabels.getSize().width);

        pack();
        setResizable(true);
    }


    /**
     * Returns false for null and for an empty string, and true otherwise; whitespace-only text
     * counts as not empty.
     */
    boolean isNotEmpty(String s) {
        return s != null && s.length() != 0;
    }

    /**
     * Compares the command with the localized OK text, ignoring case. A JButton's default action
     * command is its label, so a click on OK disposes the dialog.
     */
    public void actionPerformed(ActionEvent oActionEvent) {
        if (oActionEvent.getActionCommand().equalsIgnoreCase(application.getLangBase().getString("BTN_OK")))
            dispose();
    }

    /**
     * Only Escape acts; all other keys go to the text area unchanged.
     */
    public void keyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ESCAPE)
            dispose();
    }

    /**
     * Required by KeyListener; nothing happens on key release or typed keys.
     */
    public void keyReleased(KeyEvent evt) {

    }

    public void keyTyped(KeyEvent evt) {

    }


    private void appendCopyrightNotes() {
        notes.append("Additional Copyrights and Important Notes\n");
        notes.append("------------------------------------------------------------------\n");
        notes.append("\n");
        notes.append("Sentry Spelling-Checker Engine Copyright \u00A9 2000 Wintertree Software Inc.\n");
        notes.append("German Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
        notes.append("Spanish Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
        notes.append("French Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
        notes.append("Swedish Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
        notes.append("Italian Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
        notes.append("Dutch Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
        notes.append("Finish Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
        notes.append("Medical Dictionary Copyright \u00A9 2000 Wintertree Software Inc.\n");
        notes.append("Danish Dictionary Copyright \u00A9 2000 Wintertree Software Inc.\n");
        notes.append("Brazilian Portuguese Copyright \u00A9 2000 Wintertree Software Inc.\n");
        notes.append("Norwegian Bokm\u00E5l Dictionary Copyright \u00A9 2000 Wintertree Software Inc.\n");
        notes.append("\n");
        notes.append("The Sentry Spelling-Checker Engine and Dictionaries which are part of the edit-on Pro package must not be used without edit-on Pro and must not be used separately in any way.\n");
        notes.append("\n");
        notes.append("Parts (SAC,FLUTE,TIDY) of this software are:\n");
        notes.append("\n");
        notes.append("Copyright \u00A9 1994-2002 World Wide Web Consortium, (Massachusetts Institute of Technology, Institut National de Recherche en Informatique et en Automatique, Keio University). All Rights Reserved. http://www.w3.org/Consortium/Legal/\n");
        notes.append("This W3C work (including software, documents, or other related items) is being provided by the copyright holders under the following license. By obtaining, using and/or copying this work, you (the licensee) agree that you have read, understood, and will comply with the following terms and conditions:\n");
        notes.append("\n");
        notes.append("Permission to use, copy, modify, and distribute this software and its documentation, with or without modification,  for any purpose and without fee or royalty is hereby granted, provided that you include the following on ALL copies of the software and documentation or portions thereof, including modifications, that you make:\n");
        notes.append("\n");
        notes.append("The full text of this NOTICE in a location viewable to users of the redistributed or derivative work.\n");
        notes.append("Any pre-existing intellectual property disclaimers, notices, or terms and conditions. If none exist, a short notice of the following form (hypertext is preferred, text is permitted) should be used within the body of any redistributed or derivative code: \"Copyright \u00A9 [$date-of-software] World Wide Web Consortium, (Massachusetts Institute of Technology, Institut National de Recherche en Informatique et en Automatique, Keio University). All Rights Reserved. http://www.w3.org/Consortium/Legal/\" \n");
        notes.append("Notice of any changes or modifications to the W3C files, including the date changes were made. (We recommend you provide URIs to the location from which the code is derived.) \n");
        notes.append("THIS SOFTWARE AND DOCUMENTATION IS PROVIDED \"AS IS,\" AND COPYRIGHT HOLDERS MAKE NO REPRESENTATIONS OR WARRANTIES, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO, WARRANTIES OF MERCHANTABILITY OR FITNESS FOR ANY PARTICULAR PURPOSE OR THAT THE USE OF THE SOFTWARE OR DOCUMENTATION WILL NOT INFRINGE ANY THIRD PARTY PATENTS, COPYRIGHTS, TRADEMARKS OR OTHER RIGHTS.\n");
        notes.append("\n");
        notes.append("COPYRIGHT HOLDERS WILL NOT BE LIABLE FOR ANY DIRECT, INDIRECT, SPECIAL OR CONSEQUENTIAL DAMAGES ARISING OUT OF ANY USE OF THE SOFTWARE OR DOCUMENTATION.\n");
        notes.append("\n");
        notes.append("The name and trademarks of copyright holders may NOT be used in advertising or publicity pertaining to the software without specific, written prior permission. Title to copyright in this software and any associated documentation will at all times remain with copyright holders.");
    }

    // The logo is embedded as a hex-encoded image and decoded via BigInteger
    private Image loadLogo(MediaTracker oMediaTracker) {
        // BigInteger parses the string as one base-16 number, and toByteArray returns that
        // number's two's-complement bytes, which Toolkit.createImage receives as encoded image
        // data.
        String olo = new String("4749463839612f013500f70000040204848284c4c2c444424414429ca4a2a4e4e2e43c62ac04329c6482bcd4d2d48ca2ccecf2f42422246462642452a47492cc4c72b49cb2dcb4c2dceceaecc4d2ecf4fafc141214949294545254b4b2b43432347472741c4aa46c8ac494aad42c5aacbccae4dce2f4446ab4ecf2fc7c9acc547abcccdaec043a9cacbadce4eaf40c0a0c8c8a8ccccacc4c4a4c1442a4acaaac6482c4dcdadc8ca2d42c2a2c6c6a6c2452acb4c2e41c1a1c9c9a9c5c5a5cbcbabc3c3a3c7c7a7cdce2ec3c62b4f4f6f47c96cc4c72bca4b6dcccd6ecfcfefc1c4ea46c8ec494aed4345eacbccee4dce6f4446eb4f4f6fc849ecc5c7ebcd4deec0c3e9ce4eef41446a46486c48ca6d42c56acb4c6e4040604848684c4c6c4444644a4a6a4e4e6e404369cd4d6d4f4f2f42426246466647c92cca4b2dceceeecccd2ecfcfafc141614949694545654b4b6b4343634747674345aacf4f2fc849acc5c7abcd4daec0c3a9cacbedc0c0e0c8c8e8ccccecc4c4e4cacaeacdcdedc2c2e2c6c6e6c2c52ac1c1e1c9c9e9c5c5e5c5476bcbcbebc3c3e3c7c7e7c3c66b4244ea4748ec49caed4c4cee4e4e6f44c6eb4eceef41c46a46c86c494a6d4bcc6e46f00001600000000001613f80000c3000012c00000a0780092030013010000590000f40000c2000012000000007ec30000090000e900c07700000000000000000000000000ff00deff00daff00e8ff0077ffa01bff9200ff1300ff00000047ff00d8ff00e8ff0077ff00fb1b00090000e90000770000148400c3f000121200000000460000d80013e80000770064001c0000c40000120000000000789200cd1300490000007e40fc2c0bc3e9e91277770016e22b000c8f00144cc00000011830c2c4c4121212000000006940010b0b00e9e900777784787bc1dbc4124c12000000607ce3fbdbff124cff00007f604660fbd8c412e8120077009514002bc300f8120077000018004036000bf800e9770077ff2c00ff9f00ff4c00ff0000c00000c200f012001300000007285d1ef6e2e9124377000000906000f0c41358120000000000600000c400001200000021f90400000000002c000000002f0135000708ff008b081c48b0a0c18308132a5cc8b0a1c38710234a9c48b1a2c58b18336adcc8b1a3c78f20438a1c49b2a4c9932853aa5cc9b2a5cb973063ca9c49b3a6cd9b3873eadcc9b3a7cf9f40830a1d4ab4a8d1a34893bef421608193430b867c01a2b4aa55a15f3c1841c0b52b57148b105d1d4bb666a2035ebaa65d8b60ad17020bcaca9d8b124882b45cf17addcbf541228b4d8034694230f09b266f060e267146b1c1c184059e694222b062c4402c0c7c03a4b2e622932b672e3258f06081a54fd35dbdd0c083b6b0f3c2664bdbcb078a47bce8f60241e093dd5ea29c3933a26df02145528c20e8a3c3da0e3e8a08016e85441137ba11382992e805f04745e844ffd98de04611436c7b074141de3aebf7054f10e0ab972ffd43129b785161e18c0f04162c310763fd09548121849d41871545dcb0dc4063c4d0d81931f41688586758308258a01511c376719430e1403f60d8a164422032a117500c371c7c300a64c07cb4a935db8d6c711517448c7871481010c4610369042410c418120834c114411c02c1130ca6b008411e04315093d245f0e3212f8440500c33141104084d8ea182406e40825004640c64481c479620428cf00101426c5ed5675f9e6d4d0011095e8c314620042c41da0b54fcc8e1158d8c71e413432a47a5950205e14111812c320604874ca1e6401f8ae9c68f109c79dd1508a538902225709a402374beff97c05e39ea496b6c697540954360782190051da8a948142a0476da0d490c54018337807018611024009991d221616c21494216419870a6d65889904526d02249a266ec125e2416eb5c72d498e703563cd0870df2ca6bc3bc7d3c505f020f013ad0233f08140370c2dd10b04044f4415a21bacd518408cee9d6c19c8118e7851b8c1491846e569c59c114df3538de6e290c24449ba401e7c511ebd215819e78d97005199cd6ec01a747707ac821ecc18602050f894bda6590a15618d148ff1a6ed24437d118684b3bd6f4d32d97e5035eb57aa002034338e9c1ce35837dc42173ec855fd5689355029e5c591102232470ede4dc3a87cdb36c5e7490f6de5625ff61a3174930c240dc6f9001b6d788cfddb35744f0edb85140a0c0f62224c00df7103ad3adf9ddb4dd16e31a3d6000f4e34811c1a7178b0c0e46dc5d4370f3e14ee64c365ffc9a7446196580e192036d0802c3200a38a447172635a1c7f1c87741754c6068b1c31dba170406f2c8ef6ad0f00751a0c7e810d1912357a9575e39e673bf2efbce3cd73825486a0000000c0215e0be0b2dadc1010b5b0c2203fd0c950100ff24c983fb06e83e3470207a2e31001e08b802401880202c20a0fbb030004114e40c2b6083416450870bc8402243385df8062737ba8d2d6c103842d9f6728090e8c07d5c10080cdcb7858170800d6c10804908b1832c64601040e04143ffc000801a964403ffb3831d30c0821eec01006c589e4aba8003003800063bf8430600e00704da01008058a21d02b0450060a020192c0823c280851d4c248493abdc1b2ef73acda5506792a34d0bd9e73ef815410f7fc8811b05b205f769c02469c84116f0770621f6ef7f2641220b0cf2c21cb8440c002840410460c18144300f05b9031ab0f041c9a4912085b40345e880abb68c9075773cc4f932778828f085092e8461425ce03e5096040c3c80811eb85083340cb1889104401636080035b8a4013860c8177d4910f9f18120a714481bc05811d34dce72e39b9b38c336b69eb1a5760e118018b680870010af2079d0c116002180f6bd4f2077708003ce58ff0441b0c17d0110c43b1702841ca8610b3af883f58af0070788410b3090a718ee40103d64600b03b06443fc0740810041015af8c2f228c0bd8190b4a25ab843190c22c04916840200c0834118a185e01de40c2015a94128b05230dce10e5234481df6c0904f1a84888e044d36e517c58ae8e76faf2441d7ec88be2dadd02b9e6b08261948cd2238408268d06511041853d0604182c66c4d18244883070aa406eef38304fd4811221a51203da8c300ebd083a7c1550b0401c329054103026ea1940241e2320b82c41e0416106705c005d23a9000e8d57d2be0c0422f30881eacc07d75a0ec413680858122649a07c1811fb0a9c122b460053830ed44fc569fd4ffc18d015c3b42ce742bcbb18d6d6792bb51e31af245f76d40ae0058412905204102fa718600c8805925a851853cb1b9ad2dc2569b7b81854684a30311a01a3400d10100200002612e07aa6946d2e0200c3910c00e7a808506504d920439c31a708086920e000b3dd08206cc5bdd1dc494bc79e0e57a07a2571cd8610769a8225d0d820100844103422b88510d42830b0c04831aec825c018111384075707053c10d86300444b058024380318b117197fae8ad2167b80000b0d0028170c07d242ec23601d0003d307480312c0274654a9a4202800bde3d888193ab43417c16003a2c025c0180068a6a20b26ba8885d099265c9f8219a0209039a0582072c8c4eff06a6250400c29c5800d4010778c6c167f7f005822051b43ca883f5ca2c101ad481203aa6a840f490cd83fc78c734c80021fa4c10d472f8d00359c10682c8450000d62257ab6ddc1870821b4ce00674b8c2a9573d810920425f7feb4d4398dbcc81f80f00682ea34b8bb0d67b2ad97d4c2e82930fb9683ed4e0d8c726844002e0be1a0c0410ee73e956d14b48f7fda122e04dc8020722e72c97010bd2450812ab2bc04867e0dc5bb80016943d1007ac60797f987342a08dc00b6ca020815e880cc84883c8b6018200e8ea403afce10c7e15035a0040522b2204bc3181014b5002ab4f4d87569b7a0209082e9ebca00887c49b8b03c0a8930140155e067c200bff7cb240c81a6c9353b305cd5d6d11f8e03e550a248200b8a696ddc74fafbaafba1219334128a00501147d1000188801722e907877f50c7728ba00be4859c54a6f8bd716081bfc20004e6a410b6968afada5ae8542ae54209c2d081edeed903308e0899a1488a50b12060f67faac0e1008b4b35e9113d487095f68351d0450f1c117be29af918d6c2ee590e236d77d5471f2208b60cfe7ba2fdcc236e440602ec106bcd57d942dee82b7da73680380ef12c97611ca604f091264106868cc16623f901c5c76c73f1f087ea5a7e981f43ab203b439185e88fb01d67b006a5f4144f40000e4dffce4064183e70772d6013ccd002b40030229e2015c79813dba017ffff8c9b371ae10c03d0d915f116100032eb49ffd8d3179928b207f19027b202e1f08105a60f4167c5dd1340700bbc66c00f06f3b0700365704a60774df854c02f1556950062eb24504910300205000e06ce91553320004c3316ebaa74ca3a57c02b10161e0342ef2220241737640012e026d6757046947106b17540bd100683010733710443408d88406315804ccb66015610189571f58537e7ab1849fe2109c975d272210f6e458021156beb664f8a77945e53ecec4663c2710a4f76cb94711cc250603710177e5850451062b504c00d0632b0800a605822b278007810639288558106503e1073e4810f47686ce877224f81067500734e049d047105c000044ff08620501047e800594561122f0027fa3789aa88969b11d11815c35a00760e04f4448807550005ab05d49c67203614f62a0004178100a304059d00259304094b6653df75500c0800a0104199385c4268369c86b4947106a80066c90883604006e2510b75875225810618779f2938045303d0381030b57044f14833348883678066ad0733ac87472b7888bd60000605302d168f6578c1341040480847893898a472911f171cdc54f32f0787d647fd1557b04e48b06514612a4030311867a676d6db70534f0075a900785d4515b6407c37307c4c758eeb35802b106ffa305da93069f555d48a406059092059006edb302957806fd16005fa00779b00168108cd0ff9605324001f9e43ec757102e508805a10755c4066920085ac005ede307dc13417ca0923920069f456da6048503c10300308c96680837c23630931759251118706503e400d68301c05707ffa472bf565603417c00205a08010470e93e3a603d5b96800bf81018707b5820064243011b40407b8095175445cf88570c046d2609903ca06803d105e635407e308c14809503440348178c32f88784981014500364c98525e578044403f39769f7661030d7007c18114df00436d295b4d90715701114000301400839606405610069d0033940012df0077fe05606900305d04903a10005f00788b5100a8001848001d159045a609c882500cf799d0b01063bc0051aa6505204d102edd76332008704f105ee481006a00105b0068c50062dc03df4a9052de07ff9499eebc97e5a105477d07e3a949ee5799d04fa8b02d07e3b108b454074f9899f2d205b9b5789a1d402db671115f003b3b98908300533f019a413a27241041ed001b3991673c00464608322daa25721023730034110044e400615c0a22e9aa33abaa33cdaa33efaa3401aa4423aa4445aa4467aa4489aa44abaa44cdaa44e5a110101003b");

        BigInteger oBigInteger = new BigInteger(olo, 16);
        byte[] bt = oBigInteger.toByteArray();
        // createImage loads asynchronously. Registering the image with the tracker under ID 1 and
        // waiting below makes its dimensions available before the method returns.
        Image oImage = Toolkit.getDefaultToolkit().createImage(bt);
        oMediaTracker.addImage(oImage, 1);
        try {
            // Blocks the calling thread until loading completes or fails; an interrupt is
            // swallowed and the image is returned in whatever state it has reached.
            oMediaTracker.waitForAll();
        } catch (InterruptedException e) { ; }
        return oImage;
    }

    /**
     * JLabel whose preferred size is fixed on the first request: a non-positive width or height is
     * replaced by the label's natural one. Example: text with a natural size of 120 x 16 and
     * arguments (-1, 18) yields 120 x 18.
     */
    public static class SizedLabel extends JLabel {
        /**
         * Null until the first getPreferredSize call, then reused, so later text or font changes
         * do not alter the reported size.
         */
        Dimension cachedSize;

        int width;
        int height;
		private final AboutDialog dialog;


        /**
         * Delegates with a null font, which keeps the JLabel default font.
         */
        public SizedLabel(AboutDialog dialog, String label, int width, int height) {
            this(dialog,label,width,height,null);
        }


        public SizedLabel(AboutDialog dialog, String label, int width, int height, Font font) {
            super(label);
			this.dialog = dialog;
            cachedSize = null;

            if(font != null)
                setFont(font);

            this.width = width;
            this.height = height;
        }


        public Dimension getPreferredSize() {
            if(cachedSize == null) {

                // Overwrites the fields, so the natural size is looked up only on the first
                // successful call.
                if(width <= 0) width = super.getPreferredSize().width;
                if(height <= 0) height = super.getPreferredSize().height;

                // Falls back without caching when the natural size is itself zero, as with empty
                // text; the next call tries again.
                if(width <= 0 || height <= 0) return super.getPreferredSize();

                cachedSize = new Dimension(width, height);
            }

            return cachedSize;
        }
    }

    /**
     * Lightweight AWT component that paints one image centered horizontally and vertically within
     * the preferred size chosen by scaleToWidth.
     */
    static class LogoComponent extends Component {
        Image image = null;
        /**
         * Holds the image width until scaleToWidth runs; after that it holds the horizontal draw
         * offset.
         */
        int imageX = 0;
        /**
         * Both stay zero until scaleToWidth runs, so the first pack sees a 0 x 0 logo.
         */
        int preferredWidth = 0;
        int preferredHeight = 0;
		private final AboutDialog dialog;


        public LogoComponent(AboutDialog dialog, Image image) {
            super();
			this.dialog = dialog;
            this.image = image;

            imageX = image.getWidth(null);
        }

        public Dimension getPreferredSize() {
            return new Dimension(preferredWidth, preferredHeight);
        }

        /**
         * If the target width is no wider than the image, the preferred size becomes the image's
         * own and the image is drawn at the origin. Otherwise, for an image 200 x 50 and width
         * 400: the preferred size is 400 x (50 + 200/10) = 400 x 70, and the offset is (400 - 200)
         * / 2 = 100. A second call would treat the stored offset as the image width.
         */
        public void scaleToWidth(int width) {
            if(imageX >= width) {
                preferredWidth = imageX;
                preferredHeight = image.getHeight(null);
                imageX = 0;
            }
            else {
                preferredWidth = width;
                // The added height is a tenth of the spare width; paint uses offset/10, which is
                // half of that, so the image sits centered vertically as well. Example: spare 200
                // adds 20 pixels and draws at y = 100/10 = 10.
                preferredHeight = image.getHeight(null) + (width-imageX)/10;
                imageX = (width-imageX)/2;
            }
        }

        public void paint(Graphics g) {
            // The y position follows from the x offset stored by scaleToWidth. Passing this as the
            // observer lets AWT repaint the component if more image data arrives.
            g.drawImage(image, imageX, imageX/10, this);
        }
    }
}
