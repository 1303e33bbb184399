package com.dallator.eop.bean.gui.dialog.about;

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

import com.dallator.eop.bean.for_.popup.PaddedPanel;
import com.dallator.eop.bean.attribute.SeparatorPanel;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.settings.OptionsDelegate;

public class AboutDialog
    extends JDialog
    implements ActionListener, KeyListener
{
  /**
   * Shown verbatim as the first row of the info grid.
   */
  protected String productName = null;
  /**
   * Holds the caller's version with a fixed prefix that the constructor adds.
   */
  protected String versionText = null;
  protected String copyrightText = null;
  /**
   * Supplies the owner frame, localized strings, the options object and the context for image
   * loading; actionPerformed also reads it to match the OK label.
   */
  protected EditorSettings host = null;
  /**
   * Kept in a field so the constructor can resize the banner after the first pack has measured the
   * layout.
   */
  protected ImagePanel imagePanel = null;
  /**
   * Next free grid row in infoPanel, starting at the int default of 0; addRow and the hand-built
   * caption/value groups both advance it, so every row placement must read and bump this one
   * counter.
   */
  int row;


  /**
   * Expects a non-null host whose getFrame, getLanguage, getSpellChecker and getContext all yield
   * usable objects; any option string that is null or empty simply produces no row.
   */
  public AboutDialog(EditorSettings host, String name, String version,
                String copyright)
  {
    // The title comes from the localized "INFO" key, and the true flag makes the dialog modal, so
    // showing it blocks the caller until it is disposed.
    super(host.getFrame(), host.getLanguage().getString("INFO"), true);
    getContentPane().setBackground(Color.white);
    this.host = host;
    productName = name;
    versionText = "edit-on® JavaBean version: " + version;
    copyrightText = "Copyright © " + copyright + " Example Vendor Ltd.";
    // Disposing on the close box frees the native window; no other cleanup is done here.
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        dispose();
      }
    });

    // This one GridBagLayout instance becomes the layout of both the content pane and infoPanel;
    // setConstraints records constraints per component, so each container's children keep their
    // own settings.
    GridBagLayout gridbag = new GridBagLayout();
    // Used only for the content pane's vertical stack; info rows use the separate gbc object
    // below.
    GridBagConstraints c = new GridBagConstraints();
    getContentPane().setLayout(gridbag);


    // The same options object feeds every conditional row that follows; its getVersion result also
    // picks which closing notice is shown near the end.
    OptionsDelegate options = host.getSpellChecker();
    String the_edit_onpro_edition = host.getSpellChecker().getVersion();

// border size
    JPanel mainPanel = new PaddedPanel(10, 5, 5, 5);
    // A 1x1 grid makes the banner component fill the padded panel's whole inner area.
    mainPanel.setLayout(new GridLayout(1, 1));

    // loadImage blocks until the image has been decoded, so ImagePanel can read the image's real
    // width in its constructor.
    imagePanel = new ImagePanel(loadImage(new MediaTracker(host.getContext())));
    mainPanel.add(imagePanel);

    JPanel infoPanel = new PaddedPanel(0, 5, 5, 5);
    infoPanel.setLayout(gridbag);
    // This constraints object is reused and overwritten for every row, and each helper call sets
    // all the grid fields it relies on before use.
    GridBagConstraints gbc = new GridBagConstraints();
    // Product name lands on row 0 and the version text on row 1, because each addRow bumps the row
    // counter.
    addRow(infoPanel,
           new SizedLabel(productName, -1, 18),
           gridbag, gbc);
    addRow(infoPanel,
           new SizedLabel(versionText, -1, 18),
           gridbag, gbc);

    // The serial row appears only when getLabel has text; otherwise the rows below move up by one.
    if (hasText(options.getLabel()))
    {
      addRow(infoPanel,
             new SizedLabel("Serial Number: " + options.getLabel(), -1, 18),
             gridbag, gbc);
    }


    // The count starts at 1 for the path itself and gains one for each of header, title and
    // subtitle that has text. For example, path and title set gives 2, which selects the multi-row
    // form; path alone gives 1, which selects the single combined row. None of these fields show
    // without a path.
    int groupCount = 1;
    if (hasText(options.getPath()))
    {
      String licensee = "Licensee: ";
      if (hasText(options.getHeader()))
      {
        groupCount++;
      }
      if (hasText(options.getTitle()))
      {
        groupCount++;
      }
      if (hasText(options.getSubtitle()))
      {
        groupCount++;
      }
      if (groupCount > 1)
      {
        SizedLabel label = new SizedLabel(licensee, -1, 18);
        // The caption takes one cell in column 0 on the current row and has no horizontal weight.
        gbc = gridConstraints(gbc, 0, row, 1, 1,
                              GridBagConstraints.NORTHWEST);
        gridbag.setConstraints(label, gbc);
        infoPanel.add(label);

        label = new SizedLabel(options.getPath(), -1, 18);
        // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the value starts in column 1
        // and spans to the end of the row.
        gbc = gridConstraints(gbc, 1, row, 0, 1,
                              GridBagConstraints.NORTHWEST);
        gridbag.setConstraints(label, gbc);
        infoPanel.add(label);
        // The row advances only after the first value, so the caption and the path share a row,
        // and each later value gets a row of its own under the path.
        row++;

        if (hasText(options.getHeader()))
        {
          label = new SizedLabel(options.getHeader(), -1, 18);
          gbc = gridConstraints(gbc, 1, row, 0, 1,
                                GridBagConstraints.NORTHWEST);
          gridbag.setConstraints(label, gbc);
          infoPanel.add(label);
          row++;
        }
        if (hasText(options.getTitle()))
        {
          label = new SizedLabel(options.getTitle(), -1, 18);
          gbc = gridConstraints(gbc, 1, row, 0, 1,
                                GridBagConstraints.NORTHWEST);
          gridbag.setConstraints(label, gbc);
          infoPanel.add(label);
          row++;
        }
        if (hasText(options.getSubtitle()))
        {
          label = new SizedLabel(options.getSubtitle(), -1, 18);
          gbc = gridConstraints(gbc, 1, row, 0, 1,
                                GridBagConstraints.NORTHWEST);
          gridbag.setConstraints(label, gbc);
          infoPanel.add(label);
          row++;
        }
      }
      else
      {
        // In the single-value case the caption and path are joined into one full-width label
        // instead of two cells.
        addRow(infoPanel,
               new SizedLabel(licensee + options.getPath(), -1, 18),
               gridbag, gbc);
      }
    }


    // Shown only when getKey has text.
    if (hasText(options.getKey()))
    {
      addRow(infoPanel,
             new SizedLabel("Provided by " + options.getKey(), -1, 18),
             gridbag, gbc);
    }

    if (hasText(options.getVersion()))
    {
      // Builds, for example, version "Site", comment "5 users" and source "annual" into "Site
      // License (5 users annual)". With no comment the text stays "Site License " with a trailing
      // space, and the source is then ignored even if set.
      String licenseType = options.getVersion() + " License ";
      if (hasText(options.getComment()))
      {
        licenseType += "(" + options.getComment();
        if (hasText(options.getSource()))
        {
          licenseType += " " + options.getSource();
        }
        licenseType += ")";
      }
      addRow(infoPanel,
             new SizedLabel(licenseType, -1, 18),
             gridbag, gbc);
    }

    if (hasText(options.getSummary()))
    {
      addRow(infoPanel,
             new SizedLabel("Bundled with: " + options.getSummary(), -1, 18),
             gridbag, gbc);
    }

    // A boolean flag, so this line is added whenever isReadOnly is true, whatever the string
    // fields hold.
    if (options.isReadOnly())
    {
      addRow(infoPanel,
             new SizedLabel(
                 "This license may only be used by educational institutions.",
                 -1, 18),
             gridbag, gbc);
    }


    int siteCount = 0;
    if (hasText(options.getDate()))
    {
      siteCount++;
    }
    if (hasText(options.getUrl()))
    {
      siteCount++;
    }
    if (hasText(options.getImage()))
    {
      siteCount++;
    }
    // the site entries are only listed when the first one is set
    if (siteCount > 0 && hasText(options.getDate()))
    {
      // The caption shares its row with the date value placed next; url and image values then
      // follow on their own rows in column 1.
      SizedLabel siteLabel = new SizedLabel("Licensed Site: ", -1, 18);
      gbc = gridConstraints(gbc, 0, row, 1, 1,
                            GridBagConstraints.NORTHWEST);
      gridbag.setConstraints(siteLabel, gbc);
      infoPanel.add(siteLabel);
      if (hasText(options.getDate()))
      {
        SizedLabel label = new SizedLabel(options.getDate(), -1, 18);
        gbc = gridConstraints(gbc, 1, row, 0, 1,
                              GridBagConstraints.NORTHWEST);
        gridbag.setConstraints(label, gbc);
        infoPanel.add(label);
        row++;
      }
      if (hasText(options.getUrl()))
      {
        SizedLabel label = new SizedLabel(options.getUrl(), -1, 18);
        gbc = gridConstraints(gbc, 1, row, 0, 1,
                              GridBagConstraints.NORTHWEST);
        gridbag.setConstraints(label, gbc);
        infoPanel.add(label);
        row++;
      }
      if (hasText(options.getImage()))
      {
        SizedLabel label = new SizedLabel(options.getImage(), -1, 18);
        gbc = gridConstraints(gbc, 1, row, 0, 1,
                              GridBagConstraints.NORTHWEST);
        gridbag.setConstraints(label, gbc);
        infoPanel.add(label);
        row++;
      }
    }


    // The three date rows appear in the fixed order maintenance, expiration, purchase, each only
    // when its own field has text.
    if (hasText(options.getNote()))
    {
      addRow(infoPanel,
             new SizedLabel("Maintenance Expiration Date: " + options.getNote(),
                            -1, 18),
             gridbag, gbc);
    }

    if (hasText(options.getDescription()))
    {
      addRow(infoPanel,
             new SizedLabel("Expiration Date: " + options.getDescription(), -1,
                            18),
             gridbag, gbc);
    }

    if (hasText(options.getStyle()))
    {
      addRow(infoPanel,
             new SizedLabel("Purchase Date: " + options.getStyle(), -1, 18),
             gridbag, gbc);
    }


    // The vector must be non-null; each element is cast to String, so a non-String element throws
    // ClassCastException while the dialog is being built.
    Vector v = options.getChildren();
    if (v.size() > 0)
    {
      addRow(infoPanel, new SeparatorPanel(), gridbag, gbc);

      // Elements are joined with newlines and no trailing newline, for example ["a", "b"] becomes
      // "a\nb".
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < v.size(); i++)
      {
        b.append( (String) v.elementAt(i));
        if (i != v.size() - 1)
        {
          b.append("\n");
        }
      }
      JTextArea textArea = new JTextArea(b.toString());
      textArea.setEditable(false);
      textArea.setBackground(Color.white);
      textArea.setLineWrap(true);
      // Five rows set the preferred height; line wrapping together with the never-horizontal
      // scrollbar keeps long entries inside the dialog's width.
      textArea.setRows(5);
      JScrollPane scrollPane = new JScrollPane(textArea,
                                               JScrollPane.
                                               VERTICAL_SCROLLBAR_AS_NEEDED,
                                               JScrollPane.
                                               HORIZONTAL_SCROLLBAR_NEVER);
      // Lets Escape typed while this text area has focus close the dialog through keyPressed.
      textArea.addKeyListener(this);
      addRow(infoPanel, scrollPane, gridbag, gbc);
    }


    // When isReady is false, the getHeight text must be non-null; it is split on newlines and each
    // line becomes a row, except any line equal to the localized "DEMOMODE" string. Otherwise the
    // edition string selects a notice, and an edition that matches none of the branches adds no
    // separator and no text.
    if (!options.isReady())
    {
      addRow(infoPanel, new SeparatorPanel(), gridbag, gbc);
      String[] msg = options.getHeight().split("\n");
      for (int i=0; i<msg.length; i++)
      {
        if (!msg[i].equals(host.getLanguage().getString("DEMOMODE")))
        {
          addRow(infoPanel,
                 new SizedLabel(msg[i], -1, 18),
                 gridbag, gbc);
        }
      }
    }
    else if (the_edit_onpro_edition == null)
    {
      addRow(infoPanel, new SeparatorPanel(), gridbag, gbc);
      addRow(infoPanel,
             new SizedLabel("Demo Mode. No License Set.", -1, 18),
             gridbag, gbc);
    }
    else if (the_edit_onpro_edition.equals("Evaluation"))
    {
      addRow(infoPanel, new SeparatorPanel(), gridbag, gbc);
      addRow(infoPanel,
             new SizedLabel("Evaluation Version: For Evaluation Purposes only.",
                            -1, 18),
             gridbag, gbc);
      addRow(infoPanel,
             new SizedLabel(
                 "You are not allowed to use this Software in a Production Environment.",
                 -1, 18),
             gridbag, gbc);
    }
    else if (the_edit_onpro_edition.equals("Seat") ||
             the_edit_onpro_edition.equals("Enterprise Site"))
    {
      addRow(infoPanel, new SeparatorPanel(), gridbag, gbc);
      addRow(infoPanel,
             new SizedLabel(
                 "By using this software you agree to the terms and conditions",
                 -1, 18),
             gridbag, gbc);
      addRow(infoPanel,
             new SizedLabel(
                 "of the edit-on® JavaBean SDK Software License Agreement.",
                 -1, 18), gridbag, gbc);
    }
    else if (the_edit_onpro_edition.equals("CPU"))
    {
      addRow(infoPanel, new SeparatorPanel(), gridbag, gbc);
      addRow(infoPanel,
             new SizedLabel(
                 "By using this software you agree to the terms and conditions",
                 -1, 18),
             gridbag, gbc);
      addRow(infoPanel,
             new SizedLabel(
                 "of the edit-on® JavaBean SDK Software License Agreement.",
                 -1, 18), gridbag, gbc);
    }

    // This closing separator is added in every case, after whichever notice branch ran.
    addRow(infoPanel, new SeparatorPanel(), gridbag, gbc);

    JPanel thanksPanel = new PaddedPanel(0, 5, 0, 5);
    // Fills the notices buffer that the text area below reads; it appends on each call, so it must
    // run once per dialog.
    appendNotices();

    JTextArea thanksLabel = new JTextArea(notices.toString());
    thanksLabel.setEditable(false);
    thanksLabel.setBackground(Color.white);
    thanksPanel.setLayout(new GridLayout());
    thanksLabel.setLineWrap(true);
    thanksLabel.setRows(5);
    // The vertical scrollbar appears only when the notices exceed the five preferred rows.
    JScrollPane scrollPane = new JScrollPane(thanksLabel,
                                             JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                             JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    thanksPanel.add(scrollPane);
    // Escape in the notices area closes the dialog just as it does in the children area.
    thanksLabel.addKeyListener(this);

    JPanel copyrightPanel = new PaddedPanel(5, 5, 5, 5);
    copyrightPanel.setLayout(new GridLayout(3, 1));
    copyrightPanel.add(new SizedLabel(
        "edit-on® is a registered trademark of Example Vendor Ltd.", -1, 18));
    copyrightPanel.add(new SizedLabel(copyrightText, -1, 18));
    copyrightPanel.add(new SizedLabel("All Rights Reserved.", -1, 18));

    JPanel buttonPanel2 = new PaddedPanel(5, 5, 5, 5);
    buttonPanel2.setLayout(new FlowLayout(FlowLayout.CENTER));

    // Wrapping the button in a BorderLayout panel inside a centered FlowLayout keeps the button at
    // its preferred size and horizontally centered.
    JPanel buttonPanel3 = new JPanel(new BorderLayout());
    // The same localized "BTN_OK" string is compared again in actionPerformed, so the button text
    // and that check must stay in step.
    JButton okButton = new JButton(host.getLanguage().getString("BTN_OK"));
    okButton.addActionListener(this);
    buttonPanel3.add(okButton);
    buttonPanel2.add(buttonPanel3);

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.CENTER;
    // fill is set to BOTH here and never reset, so every later panel also fills its cell.
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 1.00;
    c.weightx = 1.00;
    gridbag.setConstraints(mainPanel, c);
    mainPanel.setBackground(Color.white);
    getContentPane().add(mainPanel);

    // Weights are cleared so the info grid keeps its natural height when the dialog grows.
    c.weighty = 0.0;
    c.weightx = 0.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(infoPanel, c);
    infoPanel.setBackground(Color.white);
    getContentPane().add(infoPanel);

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 1.00;
    c.weightx = 1.00;
    gridbag.setConstraints(thanksPanel, c);
    thanksPanel.setBackground(Color.white);
    getContentPane().add(thanksPanel);

    c.weighty = 0.0;
    c.weightx = 0.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(copyrightPanel, c);
    copyrightPanel.setBackground(Color.white);
    getContentPane().add(copyrightPanel);

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.CENTER;
    gridbag.setConstraints(buttonPanel2, c);
    buttonPanel2.setBackground(Color.white);
    getContentPane().add(buttonPanel2);

    // The first pack sizes mainPanel from the widest other content, because the banner still
    // reports 0x0. fitToWidth then sets the banner's size and offset from that width, and the
    // second pack applies the new preferred size.
    pack();
    imagePanel.fitToWidth(mainPanel.getSize().width);
    pack();
    setResizable(true);
  }


  /**
   * Returns false for null or "" and true for any other string, including one made only of spaces.
   */
  boolean hasText(String s)
  {
    return (s !=null && s.length()!=0);
  }


  /**
   * A JButton's action command defaults to its text, so this case-insensitive match against the
   * localized OK label identifies the OK button.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getActionCommand().equalsIgnoreCase(host.getLanguage().getString("BTN_OK")))
    {
      dispose();
    }
  }


  /**
   * Attached only to the text areas, so Escape works while one of them has keyboard focus.
   */
  public void keyPressed(KeyEvent e)
  {
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
    {
      dispose();
    }
  }


  /**
   * Empty bodies satisfy KeyListener; only key presses are handled.
   */
  public void keyTyped(KeyEvent e)
  {
  }


  public void keyReleased(KeyEvent e)
  {
  }


  /**
   * A label with a fixed preferred size. A width or height of 0 or less means the natural size is
   * used in that dimension, so every (-1, 18) call in this dialog gets the text's natural width at
   * a height of 18 pixels.
   */
  public class SizedLabel
      extends JLabel
  {
    Dimension preferredSize = null;
    int width, height;


    public SizedLabel(String title, int width, int height)
    {
      this(title, width, height, (Font) null);
    }


    /**
     * A null font leaves the look-and-feel default in place.
     */
    public SizedLabel(String title, int width, int height, Font font)
    {
      super(title);
      if (font != null)
      {
        setFont(font);
      }
      this.width = width;
      this.height = height;
    }


    /**
     * The size is computed on the first call and cached, so later changes to the text or font do
     * not change it. The non-positive values are overwritten with the natural size on that first
     * call.
     */
    public Dimension getPreferredSize()
    {
      if (preferredSize == null)
      {
        if (width <= 0)
        {
          width = super.getPreferredSize().width;
        }
        if (height <= 0)
        {
          height = super.getPreferredSize().height;
        }
        // If the natural size is still not positive, the superclass size is returned without
        // caching, so the check runs again on the next call.
        if (width <= 0 || height <= 0)
        {
          return super.getPreferredSize();
        }
        preferredSize = new Dimension(width, height);
      }
      return preferredSize;
    }


  }

  /**
   * Places the component in column 0 of the current row with gridwidth 0 (REMAINDER) and weightx
   * 1.0, so it spans and stretches across the whole grid row; the passed constraints object is
   * changed in place and the row counter advances by one.
   */
  void addRow(JPanel panel, Component component, GridBagLayout layout,
                      GridBagConstraints c)
  {
    weightedGridConstraints(c, 0, row, 0, 1, GridBagConstraints.NORTHWEST, 1.0);
    layout.setConstraints(component, c);
    panel.add(component);
    row++;
  }



  /**
   * Same as weightedGridConstraints with weightx 0, so the cell does not take extra horizontal
   * space.
   */
  private GridBagConstraints gridConstraints(GridBagConstraints c, int gx, int gy,
                                     int gw, int gh, int anchor)
  {
    return weightedGridConstraints(c, gx, gy, gw, gh, anchor, 0.0);
  }


  /**
   * Overwrites position, span, anchor, fill (always BOTH) and weightx on the given object and
   * returns that same object; weighty is left as it was.
   */
  private GridBagConstraints weightedGridConstraints(GridBagConstraints c, int gx, int gy,
                                             int gw, int gh, int anchor,
                                             double weight)
  {
    c.gridx = gx;
    c.gridy = gy;
    c.gridwidth = gw;
    c.gridheight = gh;
    c.anchor = anchor;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = weight;
    return c;
  }


  /**
   * Instance field initializers run after the superclass constructor and before the rest of the
   * constructor body, so this buffer exists when the constructor calls appendNotices.
   */
  StringBuffer notices = new StringBuffer();


  /**
   * Appends the fixed notice text to the buffer, with no leading separator, so calling it twice
   * would duplicate the whole block.
   */
  private void appendNotices() {

notices.append("Additional Copyrights and Important Notes\n");
notices.append("-----------------------------------------\n");
notices.append("Sentry Spelling-Checker Engine Copyright © 2000 Wintertree Software Inc.\n");
notices.append("German Dictionary Copyright © 1999 Wintertree Software Inc.\n");
notices.append("Spanish Dictionary Copyright © 1999 Wintertree Software Inc.\n");
notices.append("French Dictionary Copyright © 1999 Wintertree Software Inc.\n");
notices.append("Swedish Dictionary Copyright © 1999 Wintertree Software Inc.\n");
notices.append("Italian Dictionary Copyright © 1999 Wintertree Software Inc.\n");
notices.append("Dutch Dictionary Copyright © 1999 Wintertree Software Inc.\n");
notices.append("Finish Dictionary Copyright © 1999 Wintertree Software Inc.\n");
notices.append("Medical Dictionary Copyright © 2000 Wintertree Software Inc.\n");
notices.append("Danish Dictionary Copyright © 2000 Wintertree Software Inc.\n");
notices.append("Brazilian Portuguese Copyright © 2000 Wintertree Software Inc.\n");
notices.append("Norwegian Bokmål Dictionary Copyright © 2000 Wintertree Software Inc.\n");
notices.append("Legal Dictionary Copyright © 1999 Wintertree Software Inc.\n");
notices.append("Medical Dictionary Copyright © 1999 Wintertree Software Inc.\n");
notices.append("Portuguese Dictionary Copyright © 1999 Wintertree Software Inc,\n");
notices.append("\n");
notices.append("The Sentry Spelling-Checker Engine and Dictionaries which are part of the edit-on Pro package must not be used without edit-on Pro and must not be used separately in any way.\n");

notices.append("\n");
notices.append("Parts (SAC,FLUTE,TIDY) of this software are:\n");
notices.append("\n");
notices.append("Copyright © 1994-2002 World Wide Web Consortium, (Massachusetts Institute of Technology, Institut National de Recherche en Informatique et en Automatique, Keio University). All Rights Reserved. http://www.w3.org/Consortium/Legal/\n");
notices.append("This W3C work (including software, documents, or other related items) is being provided by the copyright holders under the following license. By obtaining, using and/or copying this work, you (the licensee) agree that you have read, understood, and will comply with the following terms and conditions:\n");
notices.append("\n");
notices.append("Permission to use, copy, modify, and distribute this software and its documentation, with or without modification,  for any purpose and without fee or royalty is hereby granted, provided that you include the following on ALL copies of the software and documentation or portions thereof, including modifications, that you make:\n");
notices.append("\n");
notices.append("The full text of this NOTICE in a location viewable to users of the redistributed or derivative work.\n");
notices.append("Any pre-existing intellectual property disclaimers, notices, or terms and conditions. If none exist, a short notice of the following form (hypertext is preferred, text is permitted) should be used within the body of any redistributed or derivative code: \"Copyright © [$date-of-software] World Wide Web Consortium, (Massachusetts Institute of Technology, Institut National de Recherche en Informatique et en Automatique, Keio University). All Rights Reserved. http://www.w3.org/Consortium/Legal/\" \n");
notices.append("Notice of any changes or modifications to the W3C files, including the date changes were made. (We recommend you provide URIs to the location from which the code is derived.) \n");
notices.append("THIS SOFTWARE AND DOCUMENTATION IS PROVIDED \"AS IS,\" AND COPYRIGHT HOLDERS MAKE NO REPRESENTATIONS OR WARRANTIES, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO, WARRANTIES OF MERCHANTABILITY OR FITNESS FOR ANY PARTICULAR PURPOSE OR THAT THE USE OF THE SOFTWARE OR DOCUMENTATION WILL NOT INFRINGE ANY THIRD PARTY PATENTS, COPYRIGHTS, TRADEMARKS OR OTHER RIGHTS.\n");
notices.append("\n");
notices.append("COPYRIGHT HOLDERS WILL NOT BE LIABLE FOR ANY DIRECT, INDIRECT, SPECIAL OR CONSEQUENTIAL DAMAGES ARISING OUT OF ANY USE OF THE SOFTWARE OR DOCUMENTATION.\n");
notices.append("\n");
notices.append("The name and trademarks of copyright holders may NOT be used in advertising or publicity pertaining to the software without specific, written prior permission. Title to copyright in this software and any associated documentation will at all times remain with copyright holders.");
notices.append("\n");
notices.append("\n");
notices.append("This product includes software developed by John Sample (http://www.sample.example/).");
notices.append("\n");
notices.append("Wutka DTDParser of this software is:\n");
notices.append("Apache Software License\n");
notices.append("Version 1.1\n");
notices.append("Copyright (c) 2000 The Apache Software Foundation. All rights reserved.\n");
notices.append("Redistribution and use in source and binary forms, with or without modification, are permitted provided that the following conditions are met:\n");
notices.append("1. Redistributions of source code must retain the above copyright notice, this list of conditions and the following disclaimer.\n");
notices.append("2. Redistributions in binary form must reproduce the above copyright notice, this list of conditions and the following disclaimer in the documentation and/or other materials provided with the distribution.\n");
notices.append("3. The end-user documentation included with the redistribution, if any, must include the following acknowledgment:\n");
notices.append("   \"This product includes software developed by John Sample (http://www.sample.example/).\"\n");
notices.append("   Alternately, this acknowledgment may appear in the software itself, if and wherever such third-party acknowledgments normally appear.\n");
notices.append("4. The names \"Sample\" and \"John Sample\" must not be used to endorse or promote products derived from this software without prior written permission. For written permission, please contact john@sample.example.\n");
notices.append("THIS SOFTWARE IS PROVIDED \"AS IS\" AND ANY EXPRESSED OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL THE APACHE SOFTWARE FOUNDATION OR ITS CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n");

notices.append("\n");
notices.append("\n");
notices.append("This product includes software developed by The Apache Software Foundation (http://www.apache.org/).");
notices.append("\n");
notices.append("WebDAVlib and commons-httpclient of this software are:\n");
notices.append("The Apache Software License,  Version 1.1\n");
notices.append("Copyright (c) 1999, 2000, 2001  The Apache Software Foundation.\n");
notices.append("All rights reserved.\n");
notices.append("Redistribution and use in source and binary forms,  with or without modi-\n");
notices.append("fication, are permitted provided that the following conditions are met:\n");
notices.append("1. Redistributions of source code  must retain the above copyright notice\n");
notices.append("   notice, this list of conditions and the following disclaimer.\n");
notices.append("2. Redistributions  in binary  form  must  reproduce the  above copyright\n");
notices.append("   notice,  this list of conditions  and the following  disclaimer in the\n");
notices.append("   documentation and/or other materials provided with the distribution.\n");
notices.append("3. The end-user documentation  included with the redistribution,  if any,\n");
notices.append("   must include the following acknowlegement:\n");
notices.append("      \"This product includes  software developed  by the Apache  Software\n");
notices.append("       Foundation <http://www.apache.org/>.\"\n");
notices.append("   Alternately, this acknowlegement may appear in the software itself, if\n");
notices.append("   and wherever such third-party acknowlegements normally appear.\n");
notices.append("4. The names  \"The  Jakarta  Project\",  \"Tomcat\",  and  \"Apache  Software\n");
notices.append("   Foundation\"  must not be used  to endorse or promote  products derived\n");
notices.append("   from this  software without  prior  written  permission.  For  written\n");
notices.append("   permission, please contact <apache@apache.org>.\n");
notices.append("5. Products derived from this software may not be called \"Apache\" nor may\n");
notices.append("   \"Apache\" appear in their names without prior written permission of the\n");
notices.append("   Apache Software Foundation.\n");
notices.append("THIS SOFTWARE IS PROVIDED \"AS IS\" AND ANY EXPRESSED OR IMPLIED WARRANTIES\n");
notices.append("INCLUDING, BUT NOT LIMITED TO,  THE IMPLIED WARRANTIES OF MERCHANTABILITY\n");
notices.append("AND FITNESS FOR  A PARTICULAR PURPOSE  ARE DISCLAIMED.  IN NO EVENT SHALL\n");
notices.append("THE APACHE  SOFTWARE  FOUNDATION OR  ITS CONTRIBUTORS  BE LIABLE  FOR ANY\n");
notices.append("DIRECT,  INDIRECT,   INCIDENTAL,  SPECIAL,  EXEMPLARY,  OR  CONSEQUENTIAL\n");
notices.append("DAMAGES (INCLUDING,  BUT NOT LIMITED TO,  PROCUREMENT OF SUBSTITUTE GOODS\n");
notices.append("OR SERVICES;  LOSS OF USE,  DATA,  OR PROFITS;  OR BUSINESS INTERRUPTION)\n");
notices.append("HOWEVER CAUSED AND  ON ANY  THEORY  OF  LIABILITY,  WHETHER IN  CONTRACT,\n");
notices.append("STRICT LIABILITY, OR TORT  (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN\n");
notices.append("ANY  WAY  OUT OF  THE  USE OF  THIS  SOFTWARE,  EVEN  IF  ADVISED  OF THE\n");
notices.append("POSSIBILITY OF SUCH DAMAGE.\n");


  }


  /**
   * A lightweight component that paints the banner. Its preferred size is 0x0 until fitToWidth
   * runs. offsetX first holds the image's natural width and, after fitToWidth, the horizontal
   * drawing offset.
   */
  class ImagePanel
      extends Component
  {
    Image image = null;
    int offsetX = 0;
    int width = 0;
    int height = 0;


    public ImagePanel(Image image)
    {
      this.image = image;
      // Image.getWidth returns -1 while the width is still unknown, so this relies on loadImage
      // having waited for decoding.
      offsetX = image.getWidth(null);
    }


    public Dimension getPreferredSize()
    {
      return new Dimension(width, height);
    }


    /**
     * Must be called once, since it reads offsetX as the image width and then replaces it. If the
     * image is at least as wide as the target, the panel takes the image size and offset 0.
     * Otherwise, for an image of 200x50 and a target of 300, the spare width is 100: the height
     * becomes 50 + 10 = 60 and the offset 50, with integer division throughout.
     */
    public void fitToWidth(int width)
    {
      if (offsetX >= width)
      {
        this.width = offsetX;
        this.height = image.getHeight(null);
        offsetX = 0;
      }
      else
      {
        this.width = width;
        this.height = image.getHeight(null) + (width - offsetX) / 10;
        offsetX = (width - offsetX) / 2;
      }
    }


    /**
     * The vertical offset is offsetX/10. With the 200x50 image at width 300, it draws at (50, 5),
     * which leaves 5 pixels above and below inside the 60-pixel height.
     */
    public void paint(Graphics g)
    {
      g.drawImage(image, offsetX, offsetX/10, this);
    }


  }


  /**
   * Turns the embedded hex text into bytes, lets the default Toolkit decode them as an image, and
   * blocks on the tracker until loading finishes; on interruption the image is returned in
   * whatever state it has reached.
   */
  private Image loadImage(MediaTracker mediatracker)
  {
    String imageHex = new String("4749463839612f013500f70000040204848284c4c2c444424414429ca4a2a4e4e2e43c62ac04329c6482bcd4d2d48ca2ccecf2f42422246462642452a47492cc4c72b49cb2dcb4c2dceceaecc4d2ecf4fafc141214949294545254b4b2b43432347472741c4aa46c8ac494aad42c5aacbccae4dce2f4446ab4ecf2fc7c9acc547abcccdaec043a9cacbadce4eaf40c0a0c8c8a8ccccacc4c4a4c1442a4acaaac6482c4dcdadc8ca2d42c2a2c6c6a6c2452acb4c2e41c1a1c9c9a9c5c5a5cbcbabc3c3a3c7c7a7cdce2ec3c62b4f4f6f47c96cc4c72bca4b6dcccd6ecfcfefc1c4ea46c8ec494aed4345eacbccee4dce6f4446eb4f4f6fc849ecc5c7ebcd4deec0c3e9ce4eef41446a46486c48ca6d42c56acb4c6e4040604848684c4c6c4444644a4a6a4e4e6e404369cd4d6d4f4f2f42426246466647c92cca4b2dceceeecccd2ecfcfafc141614949694545654b4b6b4343634747674345aacf4f2fc849acc5c7abcd4daec0c3a9cacbedc0c0e0c8c8e8ccccecc4c4e4cacaeacdcdedc2c2e2c6c6e6c2c52ac1c1e1c9c9e9c5c5e5c5476bcbcbebc3c3e3c7c7e7c3c66b4244ea4748ec49caed4c4cee4e4e6f44c6eb4eceef41c46a46c86c494a6d4bcc6e46f00001600000000001613f80000c3000012c00000a0780092030013010000590000f40000c2000012000000007ec30000090000e900c07700000000000000000000000000ff00deff00daff00e8ff0077ffa01bff9200ff1300ff00000047ff00d8ff00e8ff0077ff00fb1b00090000e90000770000148400c3f000121200000000460000d80013e80000770064001c0000c40000120000000000789200cd1300490000007e40fc2c0bc3e9e91277770016e22b000c8f00144cc00000011830c2c4c4121212000000006940010b0b00e9e900777784787bc1dbc4124c12000000607ce3fbdbff124cff00007f604660fbd8c412e8120077009514002bc300f8120077000018004036000bf800e9770077ff2c00ff9f00ff4c00ff0000c00000c200f012001300000007285d1ef6e2e9124377000000906000f0c41358120000000000600000c400001200000021f90400000000002c000000002f0135000708ff008b081c48b0a0c18308132a5cc8b0a1c38710234a9c48b1a2c58b18336adcc8b1a3c78f20438a1c49b2a4c9932853aa5cc9b2a5cb973063ca9c49b3a6cd9b3873eadcc9b3a7cf9f40830a1d4ab4a8d1a34893bef421608193430b867c01a2b4aa55a15f3c1841c0b52b57148b105d1d4bb666a2035ebaa65d8b60ad17020bcaca9d8b124882b45cf17addcbf541228b4d8034694230f09b266f060e267146b1c1c184059e694222b062c4402c0c7c03a4b2e622932b672e3258f06081a54fd35dbdd0c083b6b0f3c2664bdbcb078a47bce8f60241e093dd5ea29c3933a26df02145528c20e8a3c3da0e3e8a08016e85441137ba11382992e805f04745e844ffd98de04611436c7b074141de3aebf7054f10e0ab972ffd43129b785161e18c0f04162c310763fd09548121849d41871545dcb0dc4063c4d0d81931f41688586758308258a01511c376719430e1403f60d8a164422032a117500c371c7c300a64c07cb4a935db8d6c711517448c7871481010c4610369042410c418120834c114411c02c1130ca6b008411e04315093d245f0e3212f8440500c33141104084d8ea182406e40825004640c64481c479620428cf00101426c5ed5675f9e6d4d0011095e8c314620042c41da0b54fcc8e1158d8c71e413432a47a5950205e14111812c320604874ca1e6401f8ae9c68f109c79dd1508a538902225709a402374beff97c05e39ea496b6c697540954360782190051da8a948142a0476da0d490c54018337807018611024009991d221616c21494216419870a6d65889904526d02249a266ec125e2416eb5c72d498e703563cd0870df2ca6bc3bc7d3c505f020f013ad0233f08140370c2dd10b04044f4415a21bacd518408cee9d6c19c8118e7851b8c1491846e569c59c114df3538de6e290c24449ba401e7c511ebd215819e78d97005199cd6ec01a747707ac821ecc18602050f894bda6590a15618d148ff1a6ed24437d118684b3bd6f4d32d97e5035eb57aa002034338e9c1ce35837dc42173ec855fd5689355029e5c591102232470ede4dc3a87cdb36c5e7490f6de5625ff61a3174930c240dc6f9001b6d788cfddb35744f0edb85140a0c0f62224c00df7103ad3adf9ddb4dd16e31a3d6000f4e34811c1a7178b0c0e46dc5d4370f3e14ee64c365ffc9a7446196580e192036d0802c3200a38a447172635a1c7f1c87741754c6068b1c31dba170406f2c8ef6ad0f00751a0c7e810d1912357a9575e39e673bf2efbce3cd73825486a0000000c0215e0be0b2dadc1010b5b0c2203fd0c950100ff24c983fb06e83e3470207a2e31001e08b802401880202c20a0fbb030004114e40c2b6083416450870bc8402243385df8062737ba8d2d6c103842d9f6728090e8c07d5c10080cdcb7858170800d6c10804908b1832c64601040e04143ffc000801a964403ffb3831d30c0821eec01006c589e4aba8003003800063bf8430600e00704da01008058a21d02b0450060a020192c0823c280851d4c248493abdc1b2ef73acda5506792a34d0bd9e73ef815410f7fc8811b05b205f769c02469c84116f0770621f6ef7f2641220b0cf2c21cb8440c002840410460c18144300f05b9031ab0f041c9a4912085b40345e880abb68c9075773cc4f932778828f085092e8461425ce03e5096040c3c80811eb85083340cb1889104401636080035b8a4013860c8177d4910f9f18120a714481bc05811d34dce72e39b9b38c336b69eb1a5760e118018b680870010af2079d0c116002180f6bd4f2077708003ce58ff0441b0c17d0110c43b1702841ca8610b3af883f58af0070788410b3090a718ee40103d64600b03b06443fc0740810041015af8c2f228c0bd8190b4a25ab843190c22c04916840200c0834118a185e01de40c2015a94128b05230dce10e5234481df6c0904f1a84888e044d36e517c58ae8e76faf2441d7ec88be2dadd02b9e6b08261948cd2238408268d06511041853d0604182c66c4d18244883070aa406eef38304fd4811221a51203da8c300ebd083a7c1550b0401c329054103026ea1940241e2320b82c41e0416106705c005d23a9000e8d57d2be0c0422f30881eacc07d75a0ec413680858122649a07c1811fb0a9c122b460053830ed44fc569fd4ffc18d015c3b42ce742bcbb18d6d6792bb51e31af245f76d40ae0058412905204102fa718600c8805925a851853cb1b9ad2dc2569b7b81854684a30311a01a3400d10100200002612e07aa6946d2e0200c3910c00e7a808506504d920439c31a708086920e000b3dd08206cc5bdd1dc494bc79e0e57a07a2571cd8610769a8225d0d820100844103422b88510d42830b0c04831aec825c018111384075707053c10d86300444b058024380318b117197fae8ad2167b80000b0d0028170c07d242ec23601d0003d307480312c0274654a9a4202800bde3d888193ab43417c16003a2c025c0180068a6a20b26ba8885d099265c9f8219a0209039a0582072c8c4eff06a6250400c29c5800d4010778c6c167f7f005822051b43ca883f5ca2c101ad481203aa6a840f490cd83fc78c734c80021fa4c10d472f8d00359c10682c8450000d62257ab6ddc1870821b4ce00674b8c2a9573d810920425f7feb4d4398dbcc81f80f00682ea34b8bb0d67b2ad97d4c2e82930fb9683ed4e0d8c726844002e0be1a0c0410ee73e956d14b48f7fda122e04dc8020722e72c97010bd2450812ab2bc04867e0dc5bb80016943d1007ac60797f987342a08dc00b6ca020815e880cc84883c8b6018200e8ea403afce10c7e15035a0040522b2204bc3181014b5002ab4f4d87569b7a0209082e9ebca00887c49b8b03c0a8930140155e067c200bff7cb240c81a6c9353b305cd5d6d11f8e03e550a248200b8a696ddc74fafbaafba1219334128a00501147d1000188801722e907877f50c7728ba00be4859c54a6f8bd716081bfc20004e6a410b6968afada5ae8542ae54209c2d081edeed903308e0899a1488a50b12060f67faac0e1008b4b35e9113d487095f68351d0450f1c117be29af918d6c2ee590e236d77d5471f2208b60cfe7ba2fdcc236e440602ec106bcd57d942dee82b7da73680380ef12c97611ca604f091264106868cc16623f901c5c76c73f1f087ea5a7e981f43ab203b439185e88fb01d67b006a5f4144f40000e4dffce4064183e70772d6013ccd002b40030229e2015c79813dba017ffff8c9b371ae10c03d0d915f116100032eb49ffd8d3179928b207f19027b202e1f08105a60f4167c5dd1340700bbc66c00f06f3b0700365704a60774df854c02f1556950062eb24504910300205000e06ce91553320004c3316ebaa74ca3a57c02b10161e0342ef2220241737640012e026d6757046947106b17540bd100683010733710443408d88406315804ccb66015610189571f58537e7ab1849fe2109c975d272210f6e458021156beb664f8a77945e53ecec4663c2710a4f76cb94711cc250603710177e5850451062b504c00d0632b0800a605822b278007810639288558106503e1073e4810f47686ce877224f81067500734e049d047105c000044ff08620501047e800594561122f0027fa3789aa88969b11d11815c35a00760e04f4448807550005ab05d49c67203614f62a0004178100a304059d00259304094b6653df75500c0800a0104199385c4268369c86b4947106a80066c90883604006e2510b75875225810618779f2938045303d0381030b57044f14833348883678066ad0733ac87472b7888bd60000605302d168f6578c1341040480847893898a472911f171cdc54f32f0787d647fd1557b04e48b06514612a4030311867a676d6db70534f0075a900785d4515b6407c37307c4c758eeb35802b106ffa305da93069f555d48a406059092059006edb302957806fd16005fa00779b00168108cd0ff9605324001f9e43ec757102e508805a10755c4066920085ac005ede307dc13417ca0923920069f456da6048503c10300308c96680837c23630931759251118706503e400d68301c05707ffa472bf565603417c00205a08010470e93e3a603d5b96800bf81018707b5820064243011b40407b8095175445cf88570c046d2609903ca06803d105e635407e308c14809503440348178c32f88784981014500364c98525e578044403f39769f7661030d7007c18114df00436d295b4d90715701114000301400839606405610069d0033940012df0077fe05606900305d04903a10005f00788b5100a8001848001d159045a609c882500cf799d0b01063bc0051aa6505204d102edd76332008704f105ee481006a00105b0068c50062dc03df4a9052de07ff9499eebc97e5a105477d07e3a949ee5799d04fa8b02d07e3b108b454074f9899f2d205b9b5789a1d402db671115f003b3b98908300533f019a413a27241041ed001b3991673c00464608322daa25721023730034110044e400615c0a22e9aa33abaa33cdaa33efaa3401aa4423aa4445aa4467aa4489aa44abaa44cdaa44e5a110101003b");
    // BigInteger parses the text as one base-16 number, and toByteArray returns its big-endian
    // two's-complement bytes.
    byte abyte0[] = (new BigInteger(imageHex, 16)).toByteArray();
    Image image = Toolkit.getDefaultToolkit().createImage(abyte0);
    // The tracker ID is 1; waitForAll waits for every image registered with this tracker, whatever
    // its ID.
    mediatracker.addImage(image, 1);
    try
    {
      mediatracker.waitForAll();
    }
    catch (InterruptedException exception)
    {
    }
    return image;
  }


}
