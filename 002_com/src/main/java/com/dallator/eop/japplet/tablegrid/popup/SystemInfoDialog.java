/*
 * Builds a modal dialog that shows Java and OS system properties plus the document and code base,
 * as a column of bold labels next to a column of values. The constructor also assembles a longer
 * plain-text report that adds the editor version, library versions, license data and the editor's
 * config contents, and stores it in the report field. The copy button puts that report on the
 * system clipboard. OK, Esc or Enter closes the dialog. After packing, the dialog is centred on
 * the parent frame and pulled back onto the screen.
 */
package com.dallator.eop.japplet.tablegrid.popup;

import com.wintertree.ssce.PropSpellingSession;
import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.attribute.editor.PaddedPanel;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.tidy.Report;
import com.wutka.dtd.DTDParser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*
 * Information Dialog
 *
 */
public class SystemInfoDialog
  extends JDialog
  implements ActionListener,
             KeyListener,
             ClipboardOwner
{

  Font font = null;
  Frame owner;
  /**
   * Holds the passed editor version. Like the license fields it is kept on the dialog, but the
   * report is built straight from the constructor arguments.
   */
  String version = "";
  String licensee = "";
  String licenseType = "";
  String serialNumber = "";
  LangBase lang;

  /**
   * Plain-text report filled once by the constructor and copied as-is by actionPerformed.
   */
  String report = "";

  public SystemInfoDialog (Frame frame,
                           EditorBean editor,
                           String documentBase,
                           String codeBase,
                           String eopVersion,
                           String lic,
                           String licType,
                           String serial)
  {
    // Title comes from the SYSIT language key; the final true makes the dialog modal.
    super (frame,
           editor.getLanguageBase ().getString ("SYSIT"), // language
           true);


    version = eopVersion;
    // Null license values become empty strings, because each is later the receiver of a concat
    // call, which needs a non-null string.
    licenseType = licType != null ? licType : "";
    licensee = lic != null ? lic : "";
    serialNumber = serial != null ? serial : "";

    owner = frame;
    lang = editor.getLanguageBase ();


    this.addWindowListener (new WindowAdapter () {
      public void windowClosing (WindowEvent e)
      {
        dispose ();
      } // end of windowClosing (
    } // end of new WindowAdapter ()
            );


    // set the layout to border
    this.getContentPane ().setLayout (new BorderLayout ());



    // the labels for the informations
    JPanel labelPanel = new PaddedPanel (5, 5, 5, 5);
    // Both panels use twelve single-column rows, one per label/value pair below, so each label
    // lines up with its value. Adding an entry means adding to both panels.
    labelPanel.setLayout (new GridLayout (12, 1, 0, 0));

    // the values of the entries
    JPanel valPanel = new PaddedPanel (5, 0, 5, 5);
    valPanel.setLayout (new GridLayout (12, 1, 0, 0));


    // This bold font is passed only to the label column. The value labels use the four-argument
    // constructor and keep their default font.
    font = new Font ("Dialog", Font.BOLD, 12);

    // Labels to present the several system properties
    InfoLabel jVerLabel = new InfoLabel (this,
                                         lang.getString ("JVER") + " :",
                                         -1, // default width
                                         18,
                                         font);
    InfoLabel jVenLabel = new InfoLabel (this,
                                         lang.getString ("JVEN") + " :",
                                         -1, // default width
                                         18,
                                         font);
    InfoLabel jVuLabel = new InfoLabel (this,
                                        lang.getString ("JVU") + " :",
                                        -1, // default width
                                        18,
                                        font);
    InfoLabel jCvLabel = new InfoLabel (this,
                                        lang.getString ("JCV") + " :",
                                        -1, // default width
                                        18,
                                        font);
    InfoLabel osNmLabel = new InfoLabel (this,
                                         lang.getString ("OSNM") + " :",
                                         -1, // default width
                                         18,
                                         font);
    InfoLabel osVerLabel = new InfoLabel (this,
                                          lang.getString ("OSVER") + " :",
                                          -1, // default width
                                          18,
                                          font);
    InfoLabel osArcLabel = new InfoLabel (this,
                                          lang.getString ("OSARC") + " :",
                                          -1, // default width
                                          18,
                                          font);
    InfoLabel fSpLabel = new InfoLabel (this,
                                        lang.getString ("FSPRT") + " :",
                                        -1, // default width
                                        18,
                                        font);
    InfoLabel pSpLabel = new InfoLabel (this,
                                        lang.getString ("PSPRT") + " :",
                                        -1, // default width
                                        18,
                                        font);
    InfoLabel lSpLabel = new InfoLabel (this,
                                        lang.getString ("LSPRT") + " :",
                                        -1, // default width
                                        18,
                                        font);
    InfoLabel dbLabel = new InfoLabel (this,
                                       lang.getString ("DOCBS") + " :",
                                       -1, // default width
                                       18,
                                       font);
    InfoLabel cbLabel = new InfoLabel (this,
                                       lang.getString ("CDBS") + " :",
                                       -1, // default width
                                       18,
                                       font);

    labelPanel.add (jVerLabel);
    valPanel.add (new InfoLabel (this,
                                 systemProperty ("java.version"),
                                 -1,
                                 18));

    labelPanel.add (jVenLabel);
    valPanel.add (new InfoLabel (this,
                                 systemProperty ("java.vendor"),
                                 -1,
                                 18));

    labelPanel.add (jVuLabel);
    valPanel.add (new InfoLabel (this,
                                 systemProperty ("java.vendor.url"),
                                 -1,
                                 18));

    labelPanel.add (jCvLabel);
    valPanel.add (new InfoLabel (this,
                                 systemProperty ("java.class.version"),
                                 -1,
                                 18));

    labelPanel.add (osNmLabel);
    valPanel.add (new InfoLabel (this,
                                 systemProperty ("os.name"),
                                 -1,
                                 18));

    labelPanel.add (osVerLabel);
    valPanel.add (new InfoLabel (this,
                                 systemProperty ("os.version"),
                                 -1,
                                 18));

    labelPanel.add (osArcLabel);
    valPanel.add (new InfoLabel (this,
                                 systemProperty ("os.arch"),
                                 -1,
                                 18));

    labelPanel.add (fSpLabel);
    valPanel.add (new InfoLabel (this,
                                 systemProperty ("file.separator"),
                                 -1,
                                 18));

    labelPanel.add (pSpLabel);
    valPanel.add (new InfoLabel (this,
                                 systemProperty ("path.separator"),
                                 -1,
                                 18));

    labelPanel.add (lSpLabel);
    // systemProperty returns the text "null" when access is denied. Otherwise each separator
    // character is shown as a hex code because it is invisible; for example "\r\n" becomes
    // "0xd0xa" and "\n" becomes "0xa".
    String s = systemProperty ("line.separator");
    if (!s.equals ("null"))
    {
      String prop = "";
      for (int i = 0; i < s.length (); i++)
      {
        prop += ("0x" + Integer.toHexString ((int)s.charAt (i)));
      }
      s = prop;
    }
    valPanel.add (new InfoLabel (this, s, -1, 18));



    labelPanel.add (dbLabel);
    valPanel.add (new InfoLabel (this, documentBase, -1, 18));

    labelPanel.add (cbLabel);
    valPanel.add (new InfoLabel (this, codeBase, -1, 18));


    // The report lists values in a fixed order. The version, the code base and each config section
    // are followed by a blank line that groups the entries.
    report = report.concat ("EOP Version : ").concat (eopVersion.concat ("\n\n"));
    report = report.concat ("Java Version : ").concat (systemProperty ("java.version").concat
      ("\n"));
    report = report.concat ("Java Vendor : ").concat (systemProperty ("java.vendor")
      .concat ("\n"));
    report = report.concat ("Java Vendor Url : ").concat (systemProperty ("java.vendor.url")
      .concat ("\n"));
    report = report.concat ("Java Class Version : ").concat (systemProperty ("java.class.version")
      .concat ("\n"));
    report = report.concat ("OS Name : ").concat (systemProperty ("os.name").concat ("\n"));
    report = report.concat ("OS Version : ").concat (systemProperty ("os.version").concat ("\n"));
    report = report.concat ("OS Architecture : ").concat (systemProperty ("os.arch").concat ("\n"));
    report = report.concat ("File Separator : ").concat (systemProperty ("file.separator")
      .concat ("\n"));
    report = report.concat ("Path Separator : ").concat (systemProperty ("path.separator")
      .concat ("\n"));
    // Uses the hex form built above, not the raw separator.
    report = report.concat ("Line Separator : ").concat (s.concat ("\n"));
    report = report.concat ("Document Base : ").concat (documentBase.concat ("\n"));
    report = report.concat ("Code Base : ").concat (codeBase.concat ("\n\n"));
    report = report.concat ("Image Base : ").concat (editor.getImageBase ().concat ("\n\n"));

    // The Base entry appears only when the editor has a base.
    if (editor.getBase () != null)
    {
      report = report.concat ("Base : ").concat (editor.getBase ().concat ("\n\n"));
    }

    report = report.concat ("Licensed for : ").concat (licensee.concat ("\n"));
    report = report.concat ("Serial Number : ").concat (serialNumber.concat ("\n"));
    report = report.concat ("Type of License : ").concat (licenseType.concat ("\n"));

    report = report.concat ("Wintertree Spelling Checker Version : ").concat (PropSpellingSession.version ()).concat
      ("\n");

    // String.valueOf turns a missing implementation version into the text "null" instead of
    // throwing.
    report = report.concat ("Wutka DTD Parser Version : ").concat (String.valueOf(DTDParser.class.getPackage().getImplementationVersion())).concat
      ("\n");

    // Whatever Report.printVersion writes into b becomes the JTidy version entry; the autoflush writer pushes
    // the output into b.
    ByteArrayOutputStream b = new ByteArrayOutputStream ();
    Report.printVersion (new PrintWriter (b, true));

    // The captured bytes are decoded with the platform default charset.
    report = report.concat ("JTidy Version : ").concat (b.toString ()).concat ("\n\n");


    // orNotAvailable shows "N/A" for an empty or null section, so each banner always has a body.
    report = report.concat ("================= Content of config file : =================\n")
      .concat (orNotAvailable (editor.getConfig ())).concat ("\n\n");
    report = report.concat ("================= Content of uiconfig file : =================\n")
      .concat (orNotAvailable (editor.getDescription ())).concat ("\n\n");
    // The applet-parameter section holds the text form of the editor's font sizes.
    report = report.concat ("================= Param Applet used : =================\n")
      .concat (orNotAvailable (editor.getFontSizes ().toString ())).concat ("\n\n");


    // Layout for button panel
    JPanel buttonPanel = new JPanel (new FlowLayout (FlowLayout.CENTER));
    // OK - Button
    JButton ok2Button = new JButton (lang.getString ("BTN_OK"));
    // Both buttons get the key listener, so Esc or Enter closes the dialog whichever button has
    // focus, including the copy button.
    ok2Button.addKeyListener (this);
    ok2Button.addActionListener (this);

    JPanel buttonPanel2 = new JPanel (new BorderLayout ());
    buttonPanel2.add (ok2Button);
    buttonPanel.add (buttonPanel2);

    // Copy to clipboard - Button

    JButton cancelButton = new JButton (lang.getString ("COPYTOCLIPBOARD"));
    cancelButton.addKeyListener (this);
    cancelButton.addActionListener (this);

    Panel buttonPanel3 = new Panel (new BorderLayout ());
    buttonPanel3.add (cancelButton);
    buttonPanel.add (buttonPanel3);

    this.getContentPane ().add (labelPanel, BorderLayout.WEST);
    this.getContentPane ().add (valPanel, BorderLayout.CENTER);
    this.getContentPane ().add (buttonPanel, BorderLayout.SOUTH);

    // Packing comes first because the centring below needs the dialog's final size.
    this.pack ();

    // Don't allow resize
    this.setResizable (false);


    // SetLocation
    Point posParent = frame.getLocation ();                 // Position a le parent
    // position a le centre du parent
    Point posI = new Point ();
    Dimension sizeParent = frame.getSize ();
    Dimension screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
    Dimension formSize = this.getSize ();                    // taille du formulaire

    // Centres the dialog on the parent. For example, a parent at (100, 100) sized 800x600 and a
    // dialog of 400x300 gives (300, 250).
    posI.x = posParent.x + (sizeParent.width - formSize.width) / 2;
    posI.y = posParent.y + (sizeParent.height - formSize.height) / 2;

    // Keeps the dialog inside the screen. The y checks cap the bottom first and then the top, so y
    // never ends up negative.
    if (posI.x < 0)
    {
      posI.x = 0;
    }
    if (posI.x > (screenSize.width - formSize.width))
    {
      posI.x = (screenSize.width - formSize.width);
    }
    if (posI.y > (screenSize.height - formSize.height))
    {
      posI.y = (screenSize.height - formSize.height);
    }
    if (posI.y < 0)
    {
      posI.y = 0;
    }

    // Set the position
    this.setLocation (posI);

  }

  /**
   * Gives "N/A" for null or empty text, so report sections are never blank.
   */
  private String orNotAvailable (String s)
  {
    return (s == null || s.length () == 0) ? "N/A" : s;
  }

  /**
   * Returns the given system property, or "null" when access is denied.
   */
  protected String systemProperty (String key)
  {
    try
    {
      String value = System.getProperty (key);
      return (value);
    } // end of try
    catch (java.lang.SecurityException e)
    {
      return ("null");
    } // end of catch
  } // end of systemProperty (

  /***************************************************************************
   *
   *
   * The event handlers
   *
   *
   ***************************************************************************/

  public void actionPerformed (ActionEvent e)
  {

    // A JButton's action command defaults to its label, so the copy button is matched by its
    // localized text, and any other action closes the dialog.
    if (e.getActionCommand ().equals (lang.getString ("COPYTOCLIPBOARD")))
    {
      Clipboard cp = null;
      try
      {
        cp = Toolkit.getDefaultToolkit ().getSystemClipboard ();
        // The dialog passes itself as clipboard owner. Any failure, including a denied clipboard,
        // is silently ignored, and the dialog stays open.
        cp.setContents (new StringSelection (report), this);
      }
      catch (SecurityException ex)
      {
      }
      catch (Exception ex)
      {
      }
    }
    else
    {
      this.dispose ();
    }
  }

  public void keyPressed (KeyEvent e)
  {

    // Specifies that Esc or Enter is pressed to close the window

    int key = e.getKeyCode ();

    // Esc and Enter both close the dialog, on whichever button has the key listener.
    if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_ENTER)
    {
      this.dispose ();
    }
  }

  public void keyReleased (KeyEvent e)
  {
  }

  public void keyTyped (KeyEvent e)
  {
  }

  public void lostOwnership (Clipboard cb, Transferable ct)
  {
  }

  /**
   *
   * Label with a fixed preferred size.
   */

  public static class InfoLabel
    extends JLabel
  {

    /**
     * Size computed on the first getPreferredSize call and reused after that.
     */
    Dimension cachedSize;
    int width;
    int height;
    private final SystemInfoDialog dialog;

    public InfoLabel (SystemInfoDialog dialog, String text,
                      int width,
                      int height)
    {
      this (dialog, text, width, height, null);
    }

    public InfoLabel (SystemInfoDialog dialog, String text,
                      int width,
                      int height, // in pixels
                      Font font)
    {

      super (text);
      this.dialog = dialog;

      this.cachedSize = null;

      if (font != null)
      {
        this.setFont (font);
      }

      this.width = width;
      this.height = height;
    }

    /**
     * On the first call, a width or height of zero or less is replaced by JLabel's own preferred
     * value and the result is cached. After that, changes to text or font no longer change the
     * size. For example, width -1 and height 18 give the text's width by 18.
     */
    public Dimension getPreferredSize ()
    {

      if (cachedSize == null)
      {

        if (width <= 0)
        {
          width = super.getPreferredSize ().width;
        }

        if (height <= 0)
        {
          height = super.getPreferredSize ().height;
        }

        // If a side is still not positive, the JLabel size is returned without caching, so the
        // next call tries again.
        if (width <= 0 || height <= 0)
        {
          return (super.getPreferredSize ());
        }

        cachedSize = new Dimension (width, height);
      }

      return (cachedSize);
    }
  }

}
