package com.dallator.eop.japplet.about;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.dialogs.widgets.LicensePanel;
import com.dallator.eop.bean.dialogs.widgets.Separator;
import com.dallator.eop.editor.model.EditorModel;
import com.dallator.eop.japplet.SwingEditorApplet;
import com.dallator.eop.japplet.actions.EditorActions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigInteger;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Serves as its own ActionListener for the buttons and its own KeyListener for the read-only text
 * areas, so user input comes back into this same instance.
 */
public class AboutDialog
  extends JDialog
  implements ActionListener, KeyListener {

  /**
   * Shown as the first row of the information panel.
   */
  protected String productName = null;

  /**
   * Built from the applet info in the constructor; also handed to the system information dialog.
   */
  protected String versionText = null;

  protected String copyrightText = null;

  /**
   * Source of every license row; its getters are read during construction, and its type and seat
   * state decide whether the free-seat button exists.
   */
  protected EditorModel license = null;

  /**
   * Created in the constructor; its layoutImage must run between the two pack calls or the logo
   * keeps a zero preferred size.
   */
  protected LogoCanvas logoPanel = null;

  protected EditorBean editorBean = null;

  /**
   * Parent of the system information dialog opened from actionPerformed.
   */
  protected Frame owner = null;

  /**
   * Supplies the version text, the document and code base hosts, the parent for centering and
   * confirmation, and the fallback call after a failed seat release.
   */
  protected SwingEditorApplet applet = null;

  /**
   * Licensee lines joined with newlines, or empty when the first licensee line is empty; only
   * passed on to the system information dialog.
   */
  private String licensee = "";

  /**
   * Stays empty unless the license has a non-empty serial number.
   */
  private String serialNumber = "";

  /**
   * License type exactly as read, possibly null; passed on to the system information dialog.
   */
  private String edition = "";

  /**
   * Receives activate(true) when the user confirms freeing the seat.
   */
  private EditorActions controller;

  /**
   * Next free row in the information panel. It starts at 0 and goes up by one for each row placed,
   * so rows stack top to bottom in the order the constructor adds them.
   */
  int gridRow;

  /**
   * Filled by appendNotices; a second call would append the whole text again.
   */
  StringBuffer notices = new StringBuffer();

  public AboutDialog(final SwingEditorApplet applet,
                     final EditorActions controller,
                     final EditorBean editor,
                     final Frame owner, final EditorModel license,
                     final String productName, final String copyright) {
    // Passing true makes the dialog modal, so the caller's setVisible(true) blocks until the
    // dialog is disposed.
    super(owner, editor.getLangBase().getString("INFO"), true);
    // Resizing is turned off before layout and again at the very end, after both pack calls.
    this.setResizable(false);
    this.productName = productName;
    this.versionText = "Version: " + applet.getAppletInfo();
    this.copyrightText = "Copyright \u00A9 " + copyright
                         + " Example Corp.";
    this.license = license;
    this.editorBean = editor;
    this.owner = owner;
    this.applet = applet;
    this.controller = controller;

    // Closing from the window frame disposes the dialog, the same as OK and Escape.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        dispose();
      }
    });

    // The same GridBagLayout instance is set on the content pane and on the information panel. It
    // records constraints per component, so it holds entries for the children of both containers.
    GridBagLayout gbl = new GridBagLayout();
    // Used only for the five top-level panels; the information rows use their own constraints
    // object.
    GridBagConstraints gbc = new GridBagConstraints();
    getContentPane().setLayout(gbl);

    // The type read here decides the closing notice block further down; null means no license type
    // is set.
    String label = license.getLicenseType();
    this.edition = label;
    if (isNonEmpty(this.license.getLicensee())) {
      licensee = this.license.getLicensee();
      if (isNonEmpty(this.license.getLicenseeLine2()))
        licensee += "\n" + this.license.getLicenseeLine2();
      if (isNonEmpty(this.license.getLicenseeLine3()))
        licensee += "\n" + this.license.getLicenseeLine3();
      if (isNonEmpty(this.license.getLicenseeLine4()))
        licensee += "\n" + this.license.getLicenseeLine4();
    }

    // Single-cell grid, so the logo canvas fills the whole title panel.
    LicensePanel titel = new LicensePanel(10, 5, 5, 5);
    titel.setLayout(new GridLayout(1, 1));
    // The tracker uses the editor component to load the logo image.
    MediaTracker mediatracker = new MediaTracker(
        editor);
    // loadLogo waits for loading to finish, so the canvas constructor can read a real image width.
    logoPanel = new LogoCanvas(loadLogo(mediatracker));
    titel.add(logoPanel);

    // Shares gbl with the content pane; each row below is given its cell through
    // gbl.setConstraints.
    LicensePanel panel = new LicensePanel(0, 5, 5, 5);
    panel.setLayout(gbl);
    // Rows inside the information panel use their own constraints object
    GridBagConstraints panelGbc = new GridBagConstraints();

    // Add the edit-on title with version string:
    this.addRow(panel, new InfoLabel(this.productName, -1, 18), gbl, panelGbc);
    // The product name and version each take a full-width row, so they are rows 0 and 1.
    this.addRow(panel, new InfoLabel(this.versionText, -1, 18), gbl, panelGbc);

    // Add the product serial number (if any):
    if (isNonEmpty(this.license.getSerialNumber())) {
      // The serialNumber field is set only here, so it stays empty when there is no serial.
      this.addRow(panel, new InfoLabel("Serial Number: "
                                       + this.license.getSerialNumber(), -1, 18), gbl, panelGbc);
      this.serialNumber = this.license.getSerialNumber();
    }

    int i = 1;
    final String caption11 = "Licensee: ";

    // Branch for a multiline licensee address:
    if (isNonEmpty(this.license.getLicensee())) {
      String s11 = caption11;
      if (isNonEmpty(this.license.getLicenseeLine2()))
        i++;
      if (isNonEmpty(this.license.getLicenseeLine3()))
        i++;
      if (isNonEmpty(this.license.getLicenseeLine4()))
        i++;
      if (i > 1) {
        final InfoLabel jlabel = new InfoLabel(s11, -1, 18);
        // constrain changes panelGbc and returns that same object; setConstraints keeps its own
        // copy.
        gbl.setConstraints(jlabel, constrain(panelGbc, 0, this.gridRow, 1, 1,
                                             GridBagConstraints.NORTHWEST));
        panel.add(jlabel);
        final InfoLabel jlabel14 = new InfoLabel(this.license.getLicensee(), -1, 18);
        // A grid width of 0 is GridBagConstraints.REMAINDER, so the name spans the rest of the row
        // to the right of the caption.
        gbl.setConstraints(jlabel14, constrain(panelGbc, 1, this.gridRow, 0, 1,
                                               GridBagConstraints.NORTHWEST));
        panel.add(jlabel14);
        // The caption and the first line share one row, so gridRow moves on only after both are
        // placed.
        this.gridRow++;
        if (isNonEmpty(this.license.getLicenseeLine2())) {
          final InfoLabel jlabel15 = new InfoLabel(this.license.getLicenseeLine2(),
              -1, 18);
          // Continuation rows start in column 1 and leave column 0 empty, so they line up under
          // the first name line.
          panelGbc = constrain(panelGbc, 1, this.gridRow, 0, 1,
                          GridBagConstraints.NORTHWEST);
          gbl.setConstraints(jlabel15, panelGbc);
          panel.add(jlabel15);
          this.gridRow++;
        }
        if (isNonEmpty(this.license.getLicenseeLine3())) {
          final InfoLabel jlabel16 = new InfoLabel(this.license.getLicenseeLine3(),
              -1, 18);
          panelGbc = constrain(panelGbc, 1, this.gridRow, 0, 1,
                          GridBagConstraints.NORTHWEST);
          gbl.setConstraints(jlabel16, panelGbc);
          panel.add(jlabel16);
          this.gridRow++;
        }
        if (isNonEmpty(this.license.getLicenseeLine4())) {
          final InfoLabel jlabel17 = new InfoLabel(this.license.getLicenseeLine4(),
              -1, 18);
          panelGbc = constrain(panelGbc, 1, this.gridRow, 0, 1,
                          GridBagConstraints.NORTHWEST);
          gbl.setConstraints(jlabel17, panelGbc);
          panel.add(jlabel17);
          this.gridRow++;
        }
      } else {
        // A single-line licensee becomes one full-width label, for example "Licensee: A".
        s11 += this.license.getLicensee();
        this.addRow(panel, new InfoLabel(s11, -1, 18), gbl, panelGbc);
      }
    }

    // Add field: Provided by:
    if (isNonEmpty(this.license.getProvider())) {
      // Provider row, shown only when the provider text is non-empty.
      this.addRow(panel, new InfoLabel("Provided by "
                                       + this.license.getProvider(), -1, 18), gbl, panelGbc);
    }

    // Add field: Product edition:
    if (isNonEmpty(this.license.getLicenseType())) {
      // Builds the text as type, " License ", then an optional bracketed detail. For example, type
      // "Seat", detail "10" and suffix "Users" give "Seat License (10 Users)". The suffix is only
      // used when a detail exists.
      String s1 = this.license.getLicenseType() + " License ";
      if (isNonEmpty(this.license.getLicenseDetail())) {
        s1 += "(" + this.license.getLicenseDetail();
        if (isNonEmpty(this.license.getLicenseDetailSuffix()))
          s1 += " " + this.license.getLicenseDetailSuffix();
        s1 += ")";
      }
      this.addRow(panel, new InfoLabel(s1, -1, 18), gbl, panelGbc);
    }

    // Add field: Bundled with:
    if (isNonEmpty(this.license.getBundledWith())) {
      // Bundled-with row, shown only when that text is non-empty.
      this.addRow(panel, new InfoLabel("Bundled with: "
                                       + this.license.getBundledWith(), -1, 18), gbl, panelGbc);
    }

    // Add notice about educational-only use:
    if (this.license.isEducational()) {
      // Fixed notice added only when the license reports the educational flag.
      this.addRow(panel, new InfoLabel("This license may only be used by educational institutions.", -1, 18), gbl, panelGbc);
    }

    // Is at least one line of the Site address non-empty?
    i = 0;
    if (isNonEmpty(this.license.getLicensedSite())) {
      i++;
    }
    if (isNonEmpty(this.license.getSiteLine2())) {
      i++;
    }
    if (isNonEmpty(this.license.getSiteLine3())) {
      i++;
    }
    // Skips the whole site block when all three lines are empty.
    if (i > 0) {

      // Add Site field "caption":
      if (isNonEmpty(this.license.getLicensedSite())) {
        final InfoLabel jlabel18 = new InfoLabel("Licensed Site: ",
            -1, 18);
        // The caption takes column 0 of the current row; the first address line is placed beside
        // it before gridRow moves on.
        panelGbc = constrain(panelGbc, 0, this.gridRow, 1, 1,
                        GridBagConstraints.NORTHWEST);
        gbl.setConstraints(jlabel18, panelGbc);
        panel.add(jlabel18);

        // Add 1st line of site address:
        if (isNonEmpty(this.license.getLicensedSite())) {
          // The first address line shares the caption's row in column 1 and spans the rest of it.
          final InfoLabel jlabel20 = new InfoLabel(this.license.getLicensedSite(), -1, 18);
          panelGbc = constrain(panelGbc, 1, this.gridRow, 0, 1,
                          GridBagConstraints.NORTHWEST);
          gbl.setConstraints(jlabel20, panelGbc);
          panel.add(jlabel20);
          this.gridRow++;
        }

        // Add 2nd line of site address:
        if (isNonEmpty(this.license.getSiteLine2())) {
          // Further address lines take new rows in column 1 under the first line.
          final InfoLabel jlabel21 = new InfoLabel(this.license.getSiteLine2(), -1, 18);
          panelGbc = constrain(panelGbc, 1, this.gridRow, 0, 1,
                          GridBagConstraints.NORTHWEST);
          gbl.setConstraints(jlabel21, panelGbc);
          panel.add(jlabel21);
          this.gridRow++;
        }

        // Add 3rd line of site address:
        if (isNonEmpty(this.license.getSiteLine3())) {
          final InfoLabel jlabel22 = new InfoLabel(this.license.getSiteLine3(), -1, 18);
          panelGbc = constrain(panelGbc, 1, this.gridRow, 0, 1,
                          GridBagConstraints.NORTHWEST);
          gbl.setConstraints(jlabel22, panelGbc);
          panel.add(jlabel22);
          this.gridRow++;
        }
      }
    }

    // Add Expiration date values:
    if (isNonEmpty(this.license.getMaintenanceExpirationDate())) {
      // Date values are shown exactly as the license returns them, with no parsing or formatting.
      this.addRow(panel, new InfoLabel(
          "Maintenance Expiration Date: "
          + this.license.getMaintenanceExpirationDate(), -1, 18), gbl, panelGbc);
    }
    if (isNonEmpty(this.license.getExpirationDate())) {
      this.addRow(panel, new InfoLabel(
          "Expiration Date: " + this.license.getExpirationDate(), -1, 18),
          gbl, panelGbc);
    }
    if (isNonEmpty(this.license.getPurchaseDate())) {
      this.addRow(panel, new InfoLabel(
          "Purchase Date: " + this.license.getPurchaseDate(), -1, 18),
          gbl, panelGbc);
    }

    // Show non-empty additional information records:
    final Vector infoLines = this.license.getAdditionalInfo();
    // The separator and scrollable text only appear when there is at least one entry.
    if (infoLines.size() > 0) {
      this.addRow(panel, new Separator(), gbl, panelGbc);
      final StringBuffer sb = new StringBuffer();
      // Joins the entries with newlines and no trailing newline. For example, ["a", "b", "c"]
      // gives "a\nb\nc".
      for (int j = 0; j < infoLines.size(); j++) {
        sb.append((String) infoLines.elementAt(j));
        if (j != infoLines.size() - 1) {
          sb.append("\n");
        }
      }
      final JTextArea area = new JTextArea(sb.toString());
      area.setEditable(false);
      area.setBackground(Color.white);
      area.setLineWrap(true);
      area.setRows(5);
      // 20 and 31 are the Swing constants for a vertical scrollbar as needed and no horizontal
      // scrollbar. Line wrapping therefore keeps long entries inside the width, and five rows set
      // the preferred height.
      final JScrollPane scrollPane1 = new JScrollPane(area, 20, 31);
      // The text area can take focus, so this listener lets Escape close the dialog from inside
      // it.
      area.addKeyListener(this);
      this.addRow(panel, scrollPane1, gbl, panelGbc);
    }
    // The label match is exact and case-sensitive. Null shows the demo notice, while an empty
    // string or any other type matches no branch and adds no notice block.
    if (label == null) {
      this.addRow(panel, new Separator(), gbl, panelGbc);
      this.addRow(panel, new InfoLabel("Demo Mode. No License Set.",
                                       -1, 18), gbl, panelGbc);
    } else if (label.equals("Evaluation")) {
      this.addRow(panel, new Separator(), gbl, panelGbc);
      this.addRow(panel, new InfoLabel(
          "Evaluation Version: For Evaluation Purposes only.",
          -1, 18), gbl, panelGbc);
      this.addRow(panel, new InfoLabel(
          "You are not allowed to use this Software in a Production Environment.",
          -1, 18), gbl, panelGbc);
    } else if (label.equals("Seat") || label.equals("Enterprise Site")
               || label.equals("CPU")) {
      this.addRow(panel, new Separator(), gbl, panelGbc);
      this.addRow(panel, new InfoLabel(
          "By using this software you agree to the terms and conditions",
          -1, 18), gbl, panelGbc);
      this.addRow(panel, new InfoLabel(
          "of the edit-on\u00AE Pro Software License Agreement.",
          -1, 18), gbl, panelGbc);
    }

    // Display Important Notices:
    this.addRow(panel, new Separator(), gbl, panelGbc);
    // Holds the notices text area below the information panel.
    final LicensePanel notes = new LicensePanel(0, 5, 0, 5);
    // Must run before the text area is created, because the area is built from the notices text.
    this.appendNotices();
    final JTextArea area = new JTextArea(this.notices.toString());
    area.setEditable(false);
    area.setBackground(Color.white);
    // The default GridLayout places its one child across the whole panel, so the scroll pane fills
    // the notes area.
    notes.setLayout(new GridLayout());
    area.setLineWrap(true);
    area.setRows(5);
    notes.add(new JScrollPane(area, 20, 31));
    area.addKeyListener(this);

    // Remaining copyright notice:
    final LicensePanel copyrightPanel = new LicensePanel(5, 5, 5, 5);
    copyrightPanel.setLayout(new GridLayout(3, 1));
    copyrightPanel.add(new InfoLabel(
        "edit-on\u00AE is a registered trademark of Example Corp.",
        -1, 18));
    copyrightPanel.add(new InfoLabel(this.copyrightText, -1, 18));
    copyrightPanel.add(new InfoLabel("All Rights Reserved.",
                                     -1, 18));

    // create the button panel
    final JPanel panel2 = new LicensePanel(5, 5, 5, 5);
    // FlowLayout ignores the BorderLayout positions passed to add. The buttons therefore appear
    // left to right in the order added: OK, system info, then free seat.
    panel2.setLayout(new FlowLayout(FlowLayout.CENTER));

    // The BorderLayout wrapper makes the OK button fill its wrapper inside the flow row.
    final JPanel okPanel = new JPanel(new BorderLayout());
    final JButton okButton = new JButton(this.editorBean.getLangBase()
                                         .getString("BTN_OK"));
    // A JButton's default action command is its text, which is the same localized string
    // actionPerformed compares against.
    okButton.addActionListener(this);
    okPanel.add(okButton);
    final JPanel buttonPanel = new JPanel(new BorderLayout());
    final JButton buttonSysInfo = new JButton(this.editorBean
                                  .getLangBase().getString("SYSINF"));
    buttonSysInfo.addActionListener(this);
    buttonPanel.add(buttonSysInfo);

    panel2.add(okPanel, BorderLayout.WEST);
    panel2.add(buttonPanel, BorderLayout.EAST);

    // add freeseat button
    if ("Seat".equalsIgnoreCase(license.getLicenseType())) {
      if (!license.isSeatFreed()) {
        final JButton buttonFreeSeat = new JButton(editorBean
            .getLangBase().getString("FREESEAT"));
        buttonFreeSeat.addActionListener(this);
        panel2.add(buttonFreeSeat, BorderLayout.EAST);
      }
    }

    // Every top-level panel uses REMAINDER, so each one fills its own row and the panels stack in
    // the order they are added.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weighty = 1.0D;
    gbc.weightx = 1.0D;
    gbl.setConstraints(titel, gbc);
    titel.setBackground(Color.white);
    getContentPane().add(titel);

    // Add the edit-on information panel:
    gbc.weighty = 0D;
    // Fill stays BOTH from the logo settings for every later panel, because it is never reset.
    gbc.weightx = 0D;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbl.setConstraints(panel, gbc);
    panel.setBackground(Color.white);
    getContentPane().add(panel);

    // Add the notices panel:
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weighty = 1.0D;
    gbc.weightx = 1.0D;
    gbl.setConstraints(notes, gbc);
    notes.setBackground(Color.white);
    getContentPane().add(notes);

    // Add the copyright panel:
    gbc.weighty = 0D;
    gbc.weightx = 0D;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbl.setConstraints(copyrightPanel, gbc);
    copyrightPanel.setBackground(Color.white);
    getContentPane().add(copyrightPanel);

    // Add the buttonpane:
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.CENTER;
    gbl.setConstraints(panel2, gbc);
    panel2.setBackground(Color.white);
    getContentPane().add(panel2);

    // The first pack runs while the logo's preferred size is still 0x0, so the title panel's width
    // comes from the widest other panel.
    pack();
    // Sizes the logo to that packed width. The second pack then grows the dialog height to fit the
    // logo's new preferred size.
    this.logoPanel.layoutImage(titel.getSize().width);
    pack();
    // Applied again so the dialog stays fixed after both pack calls.
    this.setResizable(false);
  }

  /**
   * Puts the component in column 0 of the current row, spanning the full row with horizontal
   * weight 1, then advances gridRow. Rebinding gbc only changes the local name; the caller's
   * object is changed in place anyway. Fields that configureConstraints does not write, such as
   * insets and weighty, keep whatever the caller left in them.
   */
  void addRow(final JPanel panel, final java.awt.Component component,
              final GridBagLayout gbl, GridBagConstraints gbc) {
    gbc = configureConstraints(gbc, 0, this.gridRow, 0, 1,
                               GridBagConstraints.NORTHWEST, 1D);
    gbl.setConstraints(component, gbc);
    panel.add(component);
    this.gridRow++;
  }

  /**
   * Same as configureConstraints with horizontal weight 0, so these cells take no extra width when
   * the panel is wider than needed.
   */
  private GridBagConstraints constrain(final GridBagConstraints constraints,
                                       final int x, final int y,
                                       final int w, final int h,
                                       final int anchor) {
    return configureConstraints(constraints, x, y, w, h, anchor, 0D);
  }

  /**
   * Writes position, span, anchor, fill BOTH and horizontal weight into the given object and
   * returns the same object. Callers may reuse it for the next component, because setConstraints
   * copies it.
   */
  private GridBagConstraints configureConstraints(
      final GridBagConstraints gbc, final int x, final int y, final int w,
      final int h,
      final int anchor, final double weightx) {
    gbc.gridx = x;
    gbc.gridy = y;
    gbc.gridwidth = w;
    gbc.gridheight = h;
    gbc.anchor = anchor;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = weightx;
    return gbc;
  }

  /**
   * Null and "" both count as empty; a string of only spaces counts as non-empty.
   */
  boolean isNonEmpty(final String s) {
    return s == null ? false : s.length() != 0;
  }

  // ActionListener implementation
  public void actionPerformed(final ActionEvent e) {

    // Compares the action command, ignoring case, with the localized OK, system info and free seat
    // strings, looked up at click time. The first match wins, and a command matching none of them
    // does nothing.
    if (e.getActionCommand().equalsIgnoreCase(
        this.editorBean.getLangBase().getString("BTN_OK"))) {
      this.dispose();
    } else if (e.getActionCommand().equalsIgnoreCase(
        this.editorBean.getLangBase().getString("SYSINF"))) {
      // Passes the hosts of the applet's document base and code base URLs, plus the version,
      // licensee, edition and serial captured in the constructor.
      final SystemInfoDialog systemInfoDialog = new SystemInfoDialog(
          this.owner,
          this.editorBean, this.applet.getDocumentBase().getHost(),
          this.applet.getCodeBase().getHost(), this.versionText,
          this.licensee, this.edition, this.serialNumber);
      // Visibility is set false before centering and true after, so the dialog only shows at its
      // centered position.
      systemInfoDialog.setVisible(false);
      CustomDialogUtil.centerOnComponent(this.applet, systemInfoDialog);
      systemInfoDialog.setVisible(true);
    } else if (e.getActionCommand().equalsIgnoreCase(
        this.editorBean.getLangBase().getString("FREESEAT"))) {
      // The dialog is disposed before the question is asked, so the confirmation stands alone over
      // the applet.
      this.dispose();

      // The question runs on a new thread, so actionPerformed returns at once after disposing the
      // dialog.
      Runnable r = new Runnable() {
        public void run() {
          try {
            // The message is two localized parts joined with a line break, under a localized
            // title, with yes and no buttons.
            final int answer1 = JOptionPane.showConfirmDialog(
                AboutDialog.this.applet,
                AboutDialog.this.editorBean.getLangBase().getString(
                 "Q_SEATFREED_MSG1")
                + " \n "
                + AboutDialog.this.editorBean.getLangBase().getString(
                 "Q_SEATFREED_MSG2"),
                AboutDialog.this.editorBean.getLangBase().getString(
                 "QUESTION_TTL"),
                JOptionPane.YES_NO_OPTION);
            // Only a yes answer activates; no, or closing the question, leaves the seat unchanged.
            if (answer1 == JOptionPane.YES_OPTION) {
              AboutDialog.this.controller.activate(true);
            }
          } catch (Exception e) {
            // Any exception from the question or from activation leads to
            // showWYSIWYGAreaOnly(true) on the applet.
            AboutDialog.this.applet.showWYSIWYGAreaOnly(new Boolean(true));
            final String[] fargs = new String[] {e.getMessage(), ""};
          }
        }
      };
      // Starts the confirmation thread described above.
      new Thread(r).start();
    }

  }

  /**
   * Only the text areas register this listener, so Escape closes the dialog while one of them has
   * focus.
   */
  public void keyPressed(final KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      this.dispose();
    }
  }

  /**
   * Needed by KeyListener; key releases and typed characters are ignored.
   */
  public void keyReleased(final KeyEvent e) {
  }

  public void keyTyped(final KeyEvent e) {
  }

  /**
   * Append Important notices
   */
  private void appendNotices() {
    // Appends fixed text in order: a heading, spelling engine and dictionary notices, a sentence
    // on their use, then license texts for the bundled markup, parser and network libraries. Each
    // append supplies its own line breaks; the text area wraps long lines to its width.
    this.notices.append(
        "Additional Copyrights and Important Notes\n");
    this.notices.append(
        "-----------------------------------------\n");
    this.notices.append(
        "Sentry Spelling-Checker Engine Copyright \u00A9 2000 Wintertree Software Inc.\n");
    this.notices.append(
        "German Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
    this.notices.append(
        "Spanish Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
    this.notices.append(
        "French Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
    this.notices.append(
        "Swedish Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
    this.notices.append(
        "Italian Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
    this.notices.append(
        "Dutch Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
    this.notices.append(
        "Finish Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
    this.notices.append(
        "Medical Dictionary Copyright \u00A9 2000 Wintertree Software Inc.\n");
    this.notices.append(
        "Danish Dictionary Copyright \u00A9 2000 Wintertree Software Inc.\n");
    this.notices.append(
        "Brazilian Portuguese Copyright \u00A9 2000 Wintertree Software Inc.\n");
    this.notices.append(
        "Norwegian Bokm\u00e5l Dictionary Copyright \u00A9 2000 Wintertree Software Inc.\n");
    this.notices.append(
        "Legal Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
    this.notices.append(
        "Medical Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
    this.notices.append(
        "Portuguese Dictionary Copyright \u00A9 1999 Wintertree Software Inc,\n");

    // A blank line separates the dictionary list from the restriction sentence that follows.
    this.notices.append("\n");
    this.notices.append(
        "The Sentry Spelling-Checker Engine and Dictionaries which are part of the edit-on Pro package must not be used without edit-on Pro and must not be used separately in any way.\n");
    this.notices.append("\n");
    this.notices.append("Parts (SAC,FLUTE,TIDY) of this software are:\n");
    this.notices.append("\n");
    this.notices.append(
        "Copyright \u00A9 1994-2002 World Wide Web Consortium, (Massachusetts Institute of Technology, Institut National de Recherche en Informatique et en Automatique, Keio University). All Rights Reserved. http://www.w3.org/Consortium/Legal/\n");
    this.notices.append(
        "This W3C work (including software, documents, or other related items) is being provided by the copyright holders under the following license. By obtaining, using and/or copying this work, you (the licensee) agree that you have read, understood, and will comply with the following terms and conditions:\n");
    this.notices.append("\n");
    this.notices.append(
        "Permission to use, copy, modify, and distribute this software and its documentation, with or without modification,  for any purpose and without fee or royalty is hereby granted, provided that you include the following on ALL copies of the software and documentation or portions thereof, including modifications, that you make:\n");
    this.notices.append("\n");
    this.notices.append(
        "The full text of this NOTICE in a location viewable to users of the redistributed or derivative work.\n");
    this.notices.append(
        "Any pre-existing intellectual property disclaimers, notices, or terms and conditions. If none exist, a short notice of the following form (hypertext is preferred, text is permitted) should be used within the body of any redistributed or derivative code: \"Copyright \u00A9 [$date-of-software] World Wide Web Consortium, (Massachusetts Institute of Technology, Institut National de Recherche en Informatique et en Automatique, Keio University). All Rights Reserved. http://www.w3.org/Consortium/Legal/\" \n");
    this.notices.append(
        "Notice of any changes or modifications to the W3C files, including the date changes were made. (We recommend you provide URIs to the location from which the code is derived.) \n");
    this.notices.append(
        "THIS SOFTWARE AND DOCUMENTATION IS PROVIDED \"AS IS,\" AND COPYRIGHT HOLDERS MAKE NO REPRESENTATIONS OR WARRANTIES, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO, WARRANTIES OF MERCHANTABILITY OR FITNESS FOR ANY PARTICULAR PURPOSE OR THAT THE USE OF THE SOFTWARE OR DOCUMENTATION WILL NOT INFRINGE ANY THIRD PARTY PATENTS, COPYRIGHTS, TRADEMARKS OR OTHER RIGHTS.\n");
    this.notices.append("\n");
    this.notices.append(
        "COPYRIGHT HOLDERS WILL NOT BE LIABLE FOR ANY DIRECT, INDIRECT, SPECIAL OR CONSEQUENTIAL DAMAGES ARISING OUT OF ANY USE OF THE SOFTWARE OR DOCUMENTATION.\n");
    this.notices.append("\n");
    this.notices.append(
        "The name and trademarks of copyright holders may NOT be used in advertising or publicity pertaining to the software without specific, written prior permission. Title to copyright in this software and any associated documentation will at all times remain with copyright holders.");
    // The previous append ends without a newline, so two are added to finish that line and leave a
    // blank line.
    this.notices.append("\n\n");
    this.notices.append(
        "This product includes software developed by John Sample (http://www.dtdparser.example/).");
    this.notices.append("\n");
    this.notices.append("Wutka DTDParser of this software is:\n");
    this.notices.append("Apache Software License\n");
    this.notices.append("Version 1.1\n");
    this.notices.append(
        "Copyright (c) 2000 The Apache Software Foundation. All rights reserved.\n");
    this.notices.append(
        "Redistribution and use in source and binary forms, with or without modification, are permitted provided that the following conditions are met:\n");
    this.notices.append(
        "1. Redistributions of source code must retain the above copyright notice, this list of conditions and the following disclaimer.\n");
    this.notices.append(
        "2. Redistributions in binary form must reproduce the above copyright notice, this list of conditions and the following disclaimer in the documentation and/or other materials provided with the distribution.\n");
    this.notices.append(
        "3. The end-user documentation included with the redistribution, if any, must include the following acknowledgment:\n");
    this.notices.append(
        "   \"This product includes software developed by John Sample (http://www.dtdparser.example/).\"\n");
    this.notices.append(
        "   Alternately, this acknowledgment may appear in the software itself, if and wherever such third-party acknowledgments normally appear.\n");
    this.notices.append(
        "4. The names \"Sample\" and \"John Sample\" must not be used to endorse or promote products derived from this software without prior written permission. For written permission, please contact author@dtdparser.example.\n");
    this.notices.append(
        "THIS SOFTWARE IS PROVIDED \"AS IS\" AND ANY EXPRESSED OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL THE APACHE SOFTWARE FOUNDATION OR ITS CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n");
    // Same pattern: the disclaimer ends with a newline, and these two add blank lines before the
    // next block.
    this.notices.append("\n\n");
    this.notices.append(
        "This product includes software developed by The Apache Software Foundation (http://www.apache.org/).");
    this.notices.append("\n");
    this.notices.append("WebDAVlib and commons-httpclient of this software are:\n");
    this.notices.append("The Apache Software License,  Version 1.1\n");
    this.notices.append("Copyright (c) 1999, 2000, 2001  The Apache Software Foundation.\n");
    this.notices.append("All rights reserved.\n");
    // These lines are broken at a fixed width. With line wrapping on, a narrow text area may break
    // them again.
    this.notices.append("Redistribution and use in source and binary forms,  with or without modi-\n");
    this.notices.append("fication, are permitted provided that the following conditions are met:\n");
    this.notices.append("1. Redistributions of source code  must retain the above copyright notice\n");
    this.notices.append("   notice, this list of conditions and the following disclaimer.\n");
    this.notices.append("2. Redistributions  in binary  form  must  reproduce the  above copyright\n");
    this.notices.append("   notice,  this list of conditions  and the following  disclaimer in the\n");
    this.notices.append("   documentation and/or other materials provided with the distribution.\n");
    this.notices.append("3. The end-user documentation  included with the redistribution,  if any,\n");
    this.notices.append("   must include the following acknowlegement:\n");
    this.notices.append("      \"This product includes  software developed  by the Apache  Software\n");
    this.notices.append("       Foundation <http://www.apache.org/>.\"\n");
    this.notices.append("   Alternately, this acknowlegement may appear in the software itself, if\n");
    this.notices.append("   and wherever such third-party acknowlegements normally appear.\n");
    this.notices.append("4. The names  \"The  Jakarta  Project\",  \"Tomcat\",  and  \"Apache  Software\n");
    this.notices.append("   Foundation\"  must not be used  to endorse or promote  products derived\n");
    this.notices.append("   from this  software without  prior  written  permission.  For  written\n");
    this.notices.append("   permission, please contact <apache@apache.org>.\n");
    this.notices.append("5. Products derived from this software may not be called \"Apache\" nor may\n");
    this.notices.append("   \"Apache\" appear in their names without prior written permission of the\n");
    this.notices.append("   Apache Software Foundation.\n");
    this.notices.append("THIS SOFTWARE IS PROVIDED \"AS IS\" AND ANY EXPRESSED OR IMPLIED WARRANTIES\n");
    this.notices.append("INCLUDING, BUT NOT LIMITED TO,  THE IMPLIED WARRANTIES OF MERCHANTABILITY\n");
    this.notices.append("AND FITNESS FOR  A PARTICULAR PURPOSE  ARE DISCLAIMED.  IN NO EVENT SHALL\n");
    this.notices.append("THE APACHE  SOFTWARE  FOUNDATION OR  ITS CONTRIBUTORS  BE LIABLE  FOR ANY\n");
    this.notices.append("DIRECT,  INDIRECT,   INCIDENTAL,  SPECIAL,  EXEMPLARY,  OR  CONSEQUENTIAL\n");
    this.notices.append("DAMAGES (INCLUDING,  BUT NOT LIMITED TO,  PROCUREMENT OF SUBSTITUTE GOODS\n");
    this.notices.append("OR SERVICES;  LOSS OF USE,  DATA,  OR PROFITS;  OR BUSINESS INTERRUPTION)\n");
    this.notices.append("HOWEVER CAUSED AND  ON ANY  THEORY  OF  LIABILITY,  WHETHER IN  CONTRACT,\n");
    this.notices.append("STRICT LIABILITY, OR TORT  (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN\n");
    this.notices.append("ANY  WAY  OUT OF  THE  USE OF  THIS  SOFTWARE,  EVEN  IF  ADVISED  OF THE\n");
    this.notices.append("POSSIBILITY OF SUCH DAMAGE.\n");

  }

  /**
   * Loads the logo image from its embedded hex-encoded data.
   *
   * @param tracker MediaTracker
   * @return Image
   */
  private java.awt.Image loadLogo(final MediaTracker tracker) {
    // Loads the logo from hex text stored in the code and waits on the tracker until loading
    // finishes, so the caller gets an image whose size can be read.
    final StringBuffer buf = new StringBuffer();
    // The image bytes are stored as hex digits in consecutive chunks; the chunk boundaries have no
    // meaning once appended.
    buf.append("4749463839612f013e00f700000000000505050909090d0d0d1111111515151919191d1d1d212121");
    buf.append("2525252929292d2d2d3232323535353939393d3d3d4040404545454949494d4d4d50505055555559");
    buf.append("59595d5d5d6161616565656868686e6e6e7171717575757878787a7a7a7c7c7c7e7e7e0032960233");
    buf.append("9602349704359704359805369806369807389908389909399a0a3a9a0c3b9a0c3c9b0e3d9c103f9c");
    buf.append("11409d12409d13419e14429e16449f18459f1845a01946a01a47a01b48a11c48a11d49a21d4aa21e");
    buf.append("4aa2204ba3204ca3224da4244fa42550a52952a62a54a72d56a82f58a93058a9325aaa345bab345c");
    buf.append("ab355dac375eac385fad3b62ae3c62ae3e64af3f65b04166b14368b14569b2486cb3496cb44d70b6");
    buf.append("4e71b64f72b65072b75274b75274b85476b85879ba597aba5a7abb5c7cbc5f7fbd607fbd6180bd65");
    buf.append("83bf6684c06a87c16b88c26c88c26e8ac3708cc4728dc4738ec57590c67691c67792c77892c77994");
    buf.append("c87a94c87d96c97f98ca8181818484848686868888888a8a8a8c8c8c8e8e8e909090929292949494");
    buf.append("9696969898989a9a9a9d9d9da1a1a1a5a5a5a8a8a8aaaaaaacacacaeaeaeb0b0b0b2b2b2b4b4b4b6");
    buf.append("b6b6b8b8b8babababcbcbcbebebe8199ca839bcc859dcc889fce89a0ce8aa1cf8ba2cf8ca2cf8da3");
    buf.append("d08ea4d091a6d192a8d294a9d396abd499add49db0d69eb1d69fb2d7a0b2d7a1b3d8a2b4d8a4b6d9");
    buf.append("a5b6daa6b7daa7b8daa8b9dbaabbdcabbcdcadbdddb1c0dfb3c2e0b4c2e0b6c4e0b9c6e1bbc8e3bc");
    buf.append("c9e3bdcae4becbe4c1c1c1c4c4c4c6c6c6cacacacccccccececed0d0d0d2d2d2d5d5d5d6d6d6d8d8");
    buf.append("d8dadadadcdcdcdededec0cbe4c1cde5c4cfe6c5d0e6c9d3e8c9d4e8cad4e9cdd6e9ced8ebd0d9eb");
    buf.append("d2dbecd3dcedd4dcedd6deeed9e0efdae1f0dce3f0dde4f1dee4f1dfe5f2e0e0e0e2e2e2e5e5e5e8");
    buf.append("e8e8eaeaeaecececeeeeeee0e6f2e2e8f3e4e8f3e5eaf4e9edf5e9edf6eaeef6ecf0f7eef1f8f0f0");
    buf.append("f0f2f2f2f4f4f4f6f6f6f0f3f8f1f4f9f2f5faf3f6faf4f6faf6f8fbf7f9fcf8f8f8fafafaf8f9fc");
    buf.append("f8fafcfafafcfbfcfdfcfcfcfcfdfefdfefefefefe2c000000002f013e000008fe00ff091c48b0a0");
    buf.append("c18308132a5cc8b0a1c38710234a9c48b1a2c58b18336adcc8b1a3c78f20438a1c59b09cac4d6ec2");
    buf.append("7499d2250c1b4db0b2f52349b3a6cd9b3873327cd78a4c0f1222820a1d2a62c48e30a9d4e95ccab4");
    buf.append("a9d3a70797957941b4aa55112cbe1c9b09b5abd7af60271e9b02f4aa59a2239cc8f217b6addbb750");
    buf.append("af71297bb6eed01156a6c1ddcbb7afc77da060d81d5c9505a57c7e132b5ebc109d9711842313ad52");
    buf.append("6e24ad29407e68fe31e515d77fe8d614d94c5a99c07ea194900ea285d9c0553f4221bc5585349028");
    buf.append("ab06d622bdd9089c7702e945e1fd83d4c0675c821087424fa03a37a389d3120886b8e64b02e5d931");
    buf.append("623d16638dd48efe481e3f14c8b390cb4e887021a33dd512af04d69b22a244fbfbed91090c0519c6");
    buf.append("fd1622bc40cd7e226067d0332e88d0c27d549190db3fb08880027e3200b5c53effd093047e2c88d0");
    buf.append("8940d908c602853220d19c3f5e8860028932c8225016edc550d47d930824860824c440627cdf5d04");
    buf.append("0d0fe40519940cb78074860898c433cf92f3f0b78540d09060c4384c5689e13e4b8c404b95f0a821");
    buf.append("428dff8452e0416e885087924cae2202150245f84595f36403440ada0457a5261e0a74890866c003");
    buf.append("e73ccdfda38d0b4060f3e73c1866b8643a22d4c02462e6b09043358726da2345cfec20e4a62fe8e7");
    buf.append("511722405390332844215032225ca1503e439c60d02cfe22a841a08105952182a7038d2342116d8a");
    buf.append("2086414f8860cd419ee4f90f1d2280a2d0342858e1103d22d85050362924a1cfa51c6103c4a6dcd2");
    buf.append("20cda7227461c6b8e30e61a640e8e070c216e49ab1463a03b13a42bbe35e11ebac07d98aab40baf2");
    buf.append("0aa10843d08b450942c043acb1b688104319ed56f219b3ce3604adb404e933c40857b49bc62a8861");
    buf.append("2b913a4d702bb210f072046a55237001dc3ffd6851950be2c46bee55b28639a641fa16d46faf578d");
    buf.append("8150b11ffea30e0d55316129c4cf466b9032dba215c6b51e3fd4cf91228bbcc56719813a0a325c5f");
    buf.append("32c211f30c64cd0a37a4c235d7c9d4237309679f8dc9bd36d34a50ce04edfc6f156d23330afe0c31");
    buf.append("546610d00446414bdbe70d84b4c44a1b04cf326dbf124409cd44fdd02bea552db26c1b812aaa40f8");
    buf.append("1831c22c032123c29309b1ea6a41b0d62c6625f98a804b41e2887044afbf16448508d51cb4a72702");
    buf.append("c521827109315b45d21433e4652b9237844ed396731b033999874a502a234cd171360b7ad2caf6dc");
    buf.append("b772ce3fa6bf0ab72d2408310af7b25c5b890853acd2fd8d64f41a45f7ad68e2020ddfef330bf7a4");
    buf.append("0841822d0239850892900afab562161842070d5c800903b6c26f03995841e2f10a0386220728d85c");
    buf.append("f214f206f2a860073708a1084748c212de4005572943f434f80f7c1c414b02f1471d4a709522850f");
    buf.append("7570cb471888a28378fce31cfe4ab08a0d72f72fab9c2068f3080251bc00b57948e12a4008db3f38");
    buf.append("8182abc0a22012248835aa883234586a8307d1866024a3045ad0e10c684ca31ad7c8c63328d1887a");
    buf.append("c9882ae800418120830e3cfac73e9031093af8f18f74c0861e3961078358830ede11483e6051873f");
    buf.append("5e021f027987290049074e40901a94f4232596c1957c6ce28f7590052423d88a4cd241131deb0733");
    buf.append("2861ca01558c0e9628483aec90493bd0026a6044081b24f3023a64831c676ca330d9f846ab88812d");
    buf.append("b94ca63217720ea211060ac72847398039cc6aa6b198554941cc96c9cd6e12683032b04436a439cd");
    buf.append("605a7398d8ac0a98bcc9ce5c46c12e23a84232c8294d6a9e139d67fe29022edbc94f6c69034067a9");
    buf.append("4127c441cf7a9af39ec4ac4b1cfbc9d0efa0c22e96282839ed89d0849e85130dcde862a876964d48");
    buf.append("d4a0156d633aab423a8df6251cbc80c430eed1ce24d8c5a31fa56848af5917218cd2a46f71071e0c");
    buf.append("4080020cc00191f0263dc6d8d18f9673a66b1c29514a50329cb6c51e16380021b8f18d5f64800086");
    buf.append("e8e635505817984a54a648552a5158f81545f8e1ac7ef80541bca1810cb83503c6c8652008f08b3b");
    buf.append("64400384d0290180e1905ca0f5af6805042388c152af2c832e66f16a41c13a53b10ec5456d890000");
    buf.append("260b004010841802a02c007801c67b24e003ff58c0033a408042d8a3011a70c80634cb5aca0ac001");
    buf.append("8728feec53683118c5d293b12175ac5050e116c952d6b203c1ac66393b907e1ce20fc8fd43311633");
    buf.append("8c00e822b41c0087023cf00f3c2840b60a596d6bb70b000bac032ab47da951715b51dd06057361f1");
    buf.append("ed64812b10e15296b802b90703349b88c5f42200c1082d010e908061fc231007604743b46b014418");
    buf.append("f8c0883044071440d90ad863b6b51def41c36a17f48245bd955deb0634c0610d6c8320f2a5ef62b8");
    buf.append("2180478456031770803bfec10106602d21dacd4342d81182004c96104fa94584633ae1c6da8515bd");
    buf.append("d52c7b191262cad6773110a8003f16d0815f0cc010dd38808c073cd92923841f1c98ec021edc9466");
    buf.append("d0b0ab1246aa1acd2b82e94456c80f29f2fe648fac985d10000f9220463f74b1080834201caaadf2");
    buf.append("42ba4100000440ad4dc9c60ac4cb6331d3b42ed1e0483fbad10b5dec621b2b66083fbac10b5df8e2");
    buf.append("1b02c1f09027cd8d4e7383cbf19daf913b52555de88218024ec8373ccd8d487ba3d1bf0047421261");
    buf.append("000674e00e16284004e29a67005839211098ec219c920f1910faab3dce6d5d4ea0948cd803111018");
    buf.append("806b1770076f24841f7596f6640b80816d687aad071880b807d00b81d803103bd5ac05f290873e60");
    buf.append("5722fc9004050a40d9001c4003f93d8804c63d0046ec82027d9eac0130b0dc8370230f1278000614");
    buf.append("11e95eff1a211698ec2040ec0e7714f61ede208631f08c1076708318dc68c744fe9c70ecc526bbbc");
    buf.append("7521c24d2dd20d097017000880c441eec1011bb716010940f340f83c5c81b0e3002f2700a825c28e");
    buf.append("0cd8bcb50370b741824dd90964b6b505786e4762cc100adc9820794840020ed18e3f34a0cff6c600");
    buf.append("310ad20b0c2020b30248c0068411112f81b9d08676635dbc90917088fae50390794104f1f2d60e99");
    buf.append("e7eff539d0b92b748ad8a3027daff28b999e780018a01b53d7b342dc917300047520590640081cb0");
    buf.append("dd02f8f71ff7c0c3d3593b0041bc5821ac28f96d4f8e50f37e222319606d000630fac922c0da0361");
    buf.append("07021aff5b82007eb2c4fd79d0870e113ff05e00b92808e31bbf81c8fb7a218dd836a6313f59b453");
    buf.append("000f78a0406637fec0e53b5096c97ad840e503108887942341458d2925dac0fef6bbfffdf06703f3");
    buf.append("ac3282615d041847ef2e2fb8210c10d41e04042109ac25001930087ef0007ee77b01077ce6160879");
    buf.append("60009a75017aa0077ef06e0eb10e10586f16200807c85a12c00f04b17c0020001720087bd000ac55");
    buf.append("00c47711549710c35079185010990773e5361090c0015cb60b68c7070dd70e77606303f0790d5105");
    buf.append("6f775bd7400ba890844ab8844cd8849f30055f7615d6821133d85dd815089a8500a9f60f7ac05a59");
    buf.append("656e56a77302f17b9b05627707006c46118cc05a13676eb1e75a903710cb27006ce60e88a75905a7");
    buf.append("112d4810fdd00edcf007836700792810991700f07510fe77088005c10fdad57c0e610a45584fcec0");
    buf.append("0a4d588995580a6ae04c67910918d10f95375942281094a759bb30106fa865203810bec05a7fb780");
    buf.append("6538106a868606610fbfe00bb6788bb8f80ba0f6019ae562be577b8e10829a450105310cac957c1b");
    buf.append("a15d07e000ccd88c0d9000a347002626839315010a010ef45600b85710db905907707a08a10e3890");
    buf.append("7ed3640db36089e8a884a7a0095962172d504714010e9a95002b78019a856302118693955a7ce88a");
    buf.append("add873b07886692810c5507b48c70d03117194c50106718643b67c775010f6908193358d7ac87b01");
    buf.append("e00087487d00a0070ab10b93250108710f28180083b810c89258d2340ecbb00ae9988ea220fe0600");
    buf.append("6517679011bda0593fd58ccd4891001091f9a8590f175a62f80f647888b13890ff50907d37000899");
    buf.append("699ad50706a18f3d298c94850705e1599a659119a15d0360005ef9955ee9001af0082b4888932508");
    buf.append("0a710893e58807a190c8d810e4a08955b109e4500db1f092e8780a934004919102d7901190c07b9a");
    buf.append("055a02818094c5074b37944569862256104a89774df90fcb879605718a00d0015439595609629f08");
    buf.append("005a89117b18119947990831089a99101a30598d001194601696900ca7400ab2399bb4599bb5190a");
    buf.append("59c04584b1061a119882395984f90f9c779889d97b3be78a46299006f198dcc59472a859a4698a9a");
    buf.append("8599cf599557d9999fc98292fe2711a3a9107cb09d06919a00500810f10e45701535e003eab99eec");
    buf.append("d99eeee903c6261938d05417a10b38f900f8999ffa899f6df80f13a0597bd0908a899c8c396a05f1");
    buf.append("0d1bd6610aca611cc07192a9597f60107738598a2810cbb799b0889d1c119a10d19d09c177cf8710");
    buf.append("e289940b410b5cd53c413202798411c6308f65891052c990053178eba58000196a8d5911130a00c1");
    buf.append("599d9305953e0a00181a5f1a9a8ce0d9a167a91084009c0981011529117280a242a2421b710fdae6");
    buf.append("6727a910f64859105010dc907fff18780199a3145185d64810ece08a6978a1d799951b7aa40fe1a1");
    buf.append("08e19b16901092f56712410f4428a592b104f2d0112e475916f06efef7f00735481021a0590170a8");
    buf.append("ffc08b037aa3a0878294557e1651088a5a8a03d1078a1a8a6cca996e6aa421ca9d499a10c295000d");
    buf.append("471018080003b08510510e46c0a784d10375d21196aa6ec3e00ef6d00ebd607506f09602a108ac85");
    buf.append("0086300cbee001f99761c709a9ff10a85a160ce1f05d13d10db5570084300cbf0002f9c70043d7a9");
    buf.append("19faa91719aaa239aa08d10fa2168c066108215911d63033b06a1635f02d1e610f9de96708b0003c");
    buf.append("4900924010dfe08a8917a60c481078b05d852711fd209e8df785413aa4a057a4df1a940e21a70801");
    buf.append("a208108aff000c4017008c6011d6c097ed6a153e40561ca10b06c95d16803555d8af362aa603b10d");
    buf.append("574afe59032b11dfc06089e760caa7590a8b9594959d16c1a1712aae08d10e4c57007a200ceb000c");
    buf.append("21107014908a15510eefd4b14371047f29128ac0afb2a7012287aa86d95af6f6a82a3b108570ac2f");
    buf.append("2b11dbb0007d5701ac6aa136dba639fba6e08aa400109d08b10d67c85a10206b18310f6880587c3a");
    buf.append("025fd06c23610c19d0b29315000fa0b3ffb00e1c20b80900090a59a3c9dab536d8004717b612b10e");
    buf.append("21406f8aaa0085a0b49929a46afba4a0eab00d01b109b10e1d20b8058007a77a11fde00a39d0ae33");
    buf.append("200ae01812ec10097f80071fb0078890a506010e8ab0071fc00790f060bec008c6cb08bc268a8f70");
    buf.append("bc8ce0a006610c9160bc8f30bb10e10e9187e00720800783d00b163810bbc0bc63c78792c0bcd3a7");
    buf.append("11c060bce12b11c160bc1fe610e1c008c0db078e70b51d810e6970a255730262300e4ed5bfde240d");
    buf.append("6150399b7202591039fe7bc0dd840d740024e481036de04a081cc1dcb40fc930074d9002cba6046e");
    buf.append("800bfb24c11ecc4df5f00cab80096fa00626ec0696900acce0431fdcc26d111000003b");

    // BigInteger parses the whole text as one base-16 number, and toByteArray turns it into the
    // byte array passed to the toolkit.
    final byte[] rawdata = new BigInteger(buf.toString(), 16).toByteArray();
    java.awt.Image image = null;

    try {

      // createImage returns without waiting for decoding to finish. If it throws, the stack trace
      // is printed and image stays null.
      image = java.awt.Toolkit.getDefaultToolkit().createImage(rawdata);
    } catch (final Exception e) {
      e.printStackTrace();
    }

    // Registers the image under ID 0. waitForAll then blocks until it has loaded or failed; an
    // interrupt ends the wait early and the image is returned as it is.
    tracker.addImage(image, 0);
    try {
      tracker.waitForAll();
    } catch (final InterruptedException ex) {
    }
    ;

    return image;

  } // end loadLogo

  /**
   * The parent must be showing on screen, because getLocationOnScreen needs that. The child should
   * be sized first, for example by pack; with a zero size, its top-left corner lands on the
   * parent's center.
   */
  public void centerOnComponent(final java.awt.Component parent,
                                final java.awt.Component child) {
    final java.awt.Point point = parent.getLocationOnScreen();

    final java.awt.Dimension d = parent.getSize();
    java.awt.Point centerPoint = new java.awt.Point();

    final java.awt.Dimension childSize = child.getSize();

    // For example, a parent at (100, 100) sized 600x400 and a child of 300x200 give (100 + 150,
    // 100 + 100) = (250, 200).
    centerPoint.x = point.x + ((d.width - childSize.width) / 2);
    centerPoint.y = point.y + ((d.height - childSize.height) / 2);

    // The centered point can fall off screen when the parent is near an edge, so it is pulled back
    // inside the screen bounds.
    centerPoint = clampToScreen(centerPoint, child);
    child.setLocation(centerPoint.x, centerPoint.y);

  } // end centerOnComponent



  // keeps the point's y and
  // x coordinates positive if they are negative and
  // keep them from getting larger than the dimensions of
  // the screen minus the size of the specified component.
  public java.awt.Point clampToScreen(final java.awt.Point centerPoint,
                                      final java.awt.Component component) {
    // Changes the given point in place and returns that same object.
    final java.awt.Point point = centerPoint;
    final java.awt.Dimension d = component.getSize();
    final java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit()
        .getScreenSize();

    // Assume a 1024x768 screen and a 400x300 component. An x of -200 becomes 0 here, and an x of
    // 900 becomes 624 below.
    if (point.x < 0) {
      point.x = 0;
    }
    if (point.x > (screenSize.width - d.width)) {
      point.x = screenSize.width - d.width;
    }
    // A y of 600 becomes 468, which is 768 minus 300. The zero bound is checked last, so y never
    // ends below 0. For x the upper bound is checked last, so a component wider than the screen
    // ends with a negative x.
    if (point.y > (screenSize.height - d.height)) {
      point.y = (screenSize.height - d.height);
    }
    if (point.y < 0) {
      point.y = 0;
    }

    return point;
  } // end clampToScreen

  /**
   * Label whose preferred size is set by the constructor, or by JLabel's own preferred size where
   * a dimension is not positive. The size is worked out once and then cached.
   */
  public class InfoLabel
      extends JLabel {
    /**
     * Filled on the first successful getPreferredSize call and returned unchanged after that, even
     * if the text changes later.
     */
    Dimension cachedSize = null;

    /**
     * A value of zero or less means "use JLabel's natural width"; that value then replaces the
     * field on first use.
     */
    int prefWidth;

    int prefHeight;

    public InfoLabel(final String text,
                     final int prefWidth, final int prefHeight) {
      this(text, prefWidth, prefHeight, null);
    }

    /**
     * A null font keeps the look-and-feel default font.
     */
    public InfoLabel(final String text,
                     final int prefWidth, final int prefHeight, final Font font) {
      super(text);
      if (font != null) {
        this.setFont(font);
      }
      this.prefWidth = prefWidth;
      this.prefHeight = prefHeight;
    }

    /**
     * For example, new InfoLabel("Licensee: ", -1, 18) takes its width from JLabel and keeps
     * height 18, then caches Dimension(width, 18). If either value is still not positive, JLabel's
     * size is returned and nothing is cached, so the next call tries again.
     */
    public Dimension getPreferredSize() {
      if (this.cachedSize == null) {
        if (this.prefWidth <= 0) {
          this.prefWidth = super.getPreferredSize().width;
        }
        if (this.prefHeight <= 0) {
          this.prefHeight = super.getPreferredSize().height;
        }
        if ((this.prefWidth > 0) && (this.prefHeight > 0)) {
          this.cachedSize = new Dimension(this.prefWidth, this.prefHeight);
        } else {
          return super.getPreferredSize();
        }
      }
      return this.cachedSize;
    }
  }

  /**
   * Paints the logo centered horizontally in a width chosen after the first pack, with some space
   * above and below.
   */
  class LogoCanvas
      extends JComponent {

    Image image = null;

    /**
     * Holds the image's own width until layoutImage runs, then the horizontal drawing offset;
     * paint uses a tenth of it as the vertical offset.
     */
    int offset = 0;

    int imageWidth = 0;

    int imageHeight = 0;

    /**
     * The image must be non-null and already loaded, because getWidth returns -1 while its width
     * is still unknown.
     */
    public LogoCanvas(final Image image) {
      this.image = image;
      this.offset = image.getWidth(null);
    }

    /**
     * Stays 0x0 until layoutImage runs, which lets the first pack ignore the logo.
     */
    public Dimension getPreferredSize() {
      return new Dimension(this.imageWidth, this.imageHeight);
    }

    /**
     * Meant to run once, because it reuses offset as the image width. If the image is 300 wide and
     * the target width is 400, the canvas becomes 400 wide and the image height plus 10 tall, with
     * offset 50. If the target is 300 or less, the canvas keeps the image's own size and offset
     * becomes 0.
     */
    public void layoutImage(final int width) {
      if (this.offset >= width) {
        this.imageWidth = this.offset;

        this.imageHeight = this.image.getHeight(null);

        this.offset = 0;
      } else {
        this.imageWidth = width;

        // The extra height is a tenth of the spare width. paint draws at a tenth of offset, which
        // is half of that extra, so the logo sits vertically centered in its added margin.
        this.imageHeight = this.image.getHeight(null) + ((width - this.offset) / 10);

        this.offset = (width - this.offset) / 2;
      }
    }

    public void paint(final Graphics g) {
      // Passes itself as the image observer, so further loading updates trigger a repaint. With
      // offset 50 the image is drawn at (50, 5).
      g.drawImage(this.image, this.offset, this.offset / 10, this);

    }
  }
}
