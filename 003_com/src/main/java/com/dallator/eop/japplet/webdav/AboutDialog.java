package com.dallator.eop.japplet.webdav;

import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.bean.for_.popup.PaddedPanel;
import com.dallator.eop.bean.attribute.SeparatorPanel;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.settings.OptionsDelegate;
import com.dallator.eop.japplet.SwingEditorApplet;
import com.dallator.eop.japplet.constants.EditorController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.awt.Point;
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal "About" dialog showing version, license details and third-party notices.
 */
public class AboutDialog extends JDialog implements ActionListener, KeyListener {

	private final static String productName = "edit-on\u00AE";
	private final static char copyrightSign = '\u00A9';

	/**
	 * Title text, shown as the first row of the details panel.
	 */
	protected String title = null;
	/**
	 * "Version: " plus the applet info string; shown in the details panel and also handed to
	 * SystemInfoDialog.
	 */
	protected String versionText = null;
	protected String copyrightLine = null;
	/**
	 * Source of every license value shown; its getters are queried again and again rather than
	 * copied, so each check reads the delegate's current value.
	 */
	protected OptionsDelegate license;
	/**
	 * The logo painter; it is distinct from the PaddedPanel local of the same name in the
	 * constructor that wraps it.
	 */
	protected LogoPanel logoPanel = null;
	/**
	 * Supplies the localized strings and also serves as the component given to the MediaTracker
	 * that loads the logo.
	 */
	protected EditorBean2 resources;

	protected Frame owner;
	protected SwingEditorApplet applet;
	/**
	 * Newline-joined path, header, title and subtitle from the license; stays empty when the path
	 * is empty. Passed to SystemInfoDialog.
	 */
	private String licensee = "";
	/**
	 * Filled only when the license label has text; passed to SystemInfoDialog.
	 */
	private String serialNumber = "";
	/**
	 * Copy of license.getVersion(), which may be null; passed to SystemInfoDialog.
	 */
	private String edition = "";
	private EditorController session;

	/**
	 * Next free gridy in the details panel. It starts at 0 and only ever grows; every row
	 * placement must read it and then increment it, or two components would share a cell.
	 */
	int row;

	/**
	 * Filled once by appendNotices during construction; a second call would append the whole text
	 * again.
	 */
	StringBuffer notices = new StringBuffer();

	public AboutDialog(SwingEditorApplet applet, EditorController session,
			EditorBean2 resources, Frame owner, OptionsDelegate license,
			String title, String copyright) {
		// The localized "INFO" string becomes the window title, and true makes the dialog modal,
		// so setVisible(true) blocks the caller until the dialog closes.
		super(owner, resources.getLangBase().getString("INFO"), true);
		setResizable(false);
		this.title = title;
		// getAppletInfo() is inserted as is; a null result would show as the text "null".
		this.versionText = "Version: " + applet.getAppletInfo();

		this.copyrightLine = "Copyright " + copyrightSign + " " + copyright
				+ " Example Vendor Inc.";
		this.license = license;
		this.resources = resources;
		this.owner = owner;
		this.applet = applet;
		this.session = session;

		// Closing from the window frame disposes the dialog, the same result as OK or Escape.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		// This one GridBagLayout lays out both the content pane and the details panel.
		// setConstraints stores a copy of the constraints per component, so detail rows and the
		// outer panels keep separate settings.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		getContentPane().setLayout(gridbag);

		// Kept locally because the closing branches that pick the demo, evaluation or agreement
		// text test this value against null and fixed names.
		String version = license.getVersion();
		edition = version;

		// Each later part is added only when it has text and only after a non-empty path; for path
		// "A", header empty and title "B" the result is "A\nB".
		if (hasText(this.license.getPath())) {
			licensee = this.license.getPath();

			if (hasText(this.license.getHeader())) {
				licensee = licensee + "\n" + this.license.getHeader();
			}

			if (hasText(this.license.getTitle())) {
				licensee = licensee + "\n" + this.license.getTitle();
			}
			if (hasText(this.license.getSubtitle())) {
				licensee = licensee + "\n" + this.license.getSubtitle();
			}
		}

		//Create Logo Panel
		PaddedPanel logoPanel = new PaddedPanel(10, 5, 5, 5);
		// A single-cell GridLayout makes the LogoPanel fill the padded panel.
		logoPanel.setLayout(new GridLayout(1, 1));
		// loadLogoImage blocks until the image is loaded, so the image width is known when the
		// LogoPanel constructor reads it.
		this.logoPanel = new LogoPanel(loadLogoImage(new MediaTracker(
				resources)));
		logoPanel.add(this.logoPanel);

		//Create Details Panel
		PaddedPanel detailsPanel = new PaddedPanel(0, 5, 5, 5);
		// The details panel shares the content pane's GridBagLayout instance; its cells are
		// addressed by explicit gridx and gridy values built from detailsC.
		detailsPanel.setLayout(gridbag);
		// One constraints object is reused and rewritten by every helper below; this is safe only
		// because setConstraints takes a copy each time it is called.
		GridBagConstraints detailsC = new GridBagConstraints();

		//Add Title and Version information
		addRow(detailsPanel, new SizedLabel(title, -1, 18), gridbag, detailsC);
		addRow(detailsPanel, new SizedLabel(versionText, -1, 18), gridbag,
				detailsC);

		//The Serial number
		if (hasText(this.license.getLabel())) {
			// This row is added only when the label is non-empty; the same text is stored for
			// SystemInfoDialog.
			addRow(detailsPanel, new SizedLabel("Serial Number: "
					+ this.license.getLabel(), -1, 18), gridbag, detailsC);
			serialNumber = this.license.getLabel();
		}

		//The Licensee
		int licenseeLineCount = 1;
		// Counts the licensee lines, starting at 1 for the path. With only a path, the
		// caption and path share one full-width addRow instead of the two-column form.
		if (hasText(this.license.getPath())) {
			// Caption text; it hides the licensee field inside this block, so the field built
			// earlier is left unchanged.
			String licensee = "Licensee: ";

			//calculate the number of rows in the license
			if (hasText(this.license.getHeader())) {
				licenseeLineCount++;
			}
			if (hasText(this.license.getTitle())) {
				licenseeLineCount++;
			}
			if (hasText(this.license.getSubtitle())) {
				licenseeLineCount++;
			}
			// With more than one line the caption takes column 0 and each line takes column 1 on
			// its own row. For a path plus a title, row r holds "Licensee: " and the path, and row
			// r+1 holds the title under the path.
			if (licenseeLineCount > 1) {

				SizedLabel licenseeLabel = new SizedLabel(licensee, -1, 18);

				// Column 0, one cell wide; setCellConstraints gives weightx 0, so the caption
				// column only takes its preferred width.
				gridbag.setConstraints(licenseeLabel, setCellConstraints(
						detailsC, 0, row, 1, 1, GridBagConstraints.NORTHWEST));
				detailsPanel.add(licenseeLabel);

				licenseeLabel = new SizedLabel(this.license.getPath(), -1, 18);
				// REMAINDER makes the path span from column 1 to the end of the row.
				gridbag.setConstraints(licenseeLabel, setCellConstraints(
						detailsC, 1, row, GridBagConstraints.REMAINDER, 1,
						GridBagConstraints.NORTHWEST));
				detailsPanel.add(licenseeLabel);
				// The row advances only after both the caption and the path are placed, because
				// they share one row.
				row++;

				// Each further licensee line sits in column 1 with column 0 left empty, which
				// indents it under the path.
				if (hasText(this.license.getHeader())) {
					licenseeLabel = new SizedLabel(this.license.getHeader(),
							-1, 18);
					detailsC = setCellConstraints(detailsC, 1, row,
							GridBagConstraints.REMAINDER, 1,
							GridBagConstraints.NORTHWEST);
					gridbag.setConstraints(licenseeLabel, detailsC);
					detailsPanel.add(licenseeLabel);
					row++;
				}

				if (hasText(this.license.getTitle())) {
					licenseeLabel = new SizedLabel(this.license.getTitle(),
							-1, 18);
					detailsC = setCellConstraints(detailsC, 1, row,
							GridBagConstraints.REMAINDER, 1,
							GridBagConstraints.NORTHWEST);
					gridbag.setConstraints(licenseeLabel, detailsC);
					detailsPanel.add(licenseeLabel);
					row++;
				}
				if (hasText(this.license.getSubtitle())) {
					licenseeLabel = new SizedLabel(this.license.getSubtitle(),
							-1, 18);
					detailsC = setCellConstraints(detailsC, 1, row,
							GridBagConstraints.REMAINDER, 1,
							GridBagConstraints.NORTHWEST);
					gridbag.setConstraints(licenseeLabel, detailsC);
					detailsPanel.add(licenseeLabel);
					row++;
				}

			} else {
				// Single-line case: caption and path are joined into one label that spans the
				// whole row.
				addRow(detailsPanel, new SizedLabel(licensee
						+ this.license.getPath(), -1, 18), gridbag, detailsC);
			}
		}

		//Provided by
		if (hasText(this.license.getKey())) {
			// Shown only when the license key has text.
			addRow(detailsPanel, new SizedLabel("Provided by "
					+ this.license.getKey(), -1, 18), gridbag, detailsC);
		}

		//Type of License, if exists
		if (hasText(this.license.getVersion())) {
			// Builds e.g. "Seat License (c s)" from version "Seat", comment "c" and source "s";
			// without a comment it is "Seat License " and the source is not shown even if present.
			String summary = this.license.getVersion() + " License ";
			if (hasText(this.license.getComment())) {
				summary += ("(" + this.license.getComment());
				if (hasText(this.license.getSource())) {
					summary += (" " + this.license.getSource());
				}
				summary += (")");
			}

			addRow(detailsPanel, new SizedLabel(summary, -1, 18), gridbag,
					detailsC);

		}
		//Bundled product
		if (hasText(this.license.getSummary())) {
			// Shown only when the license summary has text.
			addRow(detailsPanel, new SizedLabel("Bundled with: "
					+ this.license.getSummary(), -1, 18), gridbag, detailsC);
		}
		//Educational license
		if (this.license.isReadOnly()) {
			// Added whenever license.isReadOnly() returns true.
			addRow(detailsPanel, new SizedLabel(
					"This license may only be used by educational institutions.",
					-1, 18), gridbag, detailsC);
		}

		//Licensed site
		int temp = 0;
		// temp counts how many of date, url and image have text; the rows below are emitted only
		// when the date has text, and url and image lines then follow in column 1.
		if (hasText(this.license.getDate())) {
			temp++;
		}
		if (hasText(this.license.getUrl())) {
			temp++;
		}
		if (hasText(this.license.getImage())) {
			temp++;
		}
		if (temp > 0) {
			if (hasText(this.license.getDate())) {
				// The caption goes in column 0 of the current row; row is not advanced until the
				// date fills column 1 of that same row.
				SizedLabel licensedSite = new SizedLabel("Licensed Site: ", -1,
						18);

				detailsC = setCellConstraints(detailsC, 0, row, 1, 1,
						GridBagConstraints.NORTHWEST);
				gridbag.setConstraints(licensedSite, detailsC);
				detailsPanel.add(licensedSite);

				//Insert First Item on the site
				if (hasText(this.license.getDate())) {
					licensedSite = new SizedLabel(this.license.getDate(), -1,
							18);
					detailsC = setCellConstraints(detailsC, 1, row,
							GridBagConstraints.REMAINDER, 1,
							GridBagConstraints.NORTHWEST);
					gridbag.setConstraints(licensedSite, detailsC);
					detailsPanel.add(licensedSite);
					row++;
				}

				//Insert Second Item on the site
				if (hasText(this.license.getUrl())) {
					// The url gets its own row in column 1, under the date.
					licensedSite = new SizedLabel(this.license.getUrl(), -1, 18);
					detailsC = setCellConstraints(detailsC, 1, row,
							GridBagConstraints.REMAINDER, 1,
							GridBagConstraints.NORTHWEST);
					gridbag.setConstraints(licensedSite, detailsC);
					detailsPanel.add(licensedSite);
					row++;
				}

				//Insert Third Item on the site
				if (hasText(this.license.getImage())) {
					// The image value gets its own row in column 1, under the url or the date.
					licensedSite = new SizedLabel(this.license.getImage(), -1,
							18);
					detailsC = setCellConstraints(detailsC, 1, row,
							GridBagConstraints.REMAINDER, 1,
							GridBagConstraints.NORTHWEST);
					gridbag.setConstraints(licensedSite, detailsC);
					detailsPanel.add(licensedSite);
					row++;
				}
			}

		}
		// Maintenance Expiry 
		if (hasText(this.license.getNote())) {
			// Each of the three date-like rows is added only when its getter returns text.
			addRow(detailsPanel, new SizedLabel("Maintenance Expiration Date: "
					+ this.license.getNote(), -1, 18), gridbag, detailsC);
		}

		//Expiry Date
		if (hasText(this.license.getDescription())) {
			addRow(detailsPanel, new SizedLabel("Expiration Date: "
					+ this.license.getDescription(), -1, 18), gridbag,
					detailsC);
		}

		//Purchase date
		if (hasText(this.license.getStyle())) {
			addRow(detailsPanel, new SizedLabel("Purchase Date: "
					+ this.license.getStyle(), -1, 18), gridbag, detailsC);
		}

		//Additional license entries
		Vector children = this.license.getChildren();
		// A separator precedes the additional entries only when there is at least one entry.
		if (children.size() > 0) {
			addRow(detailsPanel, new SeparatorPanel(), gridbag, detailsC);

			StringBuffer childrenString = new StringBuffer();

			// Joins the entries with "\n" and no trailing newline; ["a", "b"] becomes "a\nb".
			for (int i = 0; i < children.size(); i++) {
				childrenString.append((String) children.elementAt(i));
				if (i != children.size() - 1) {
					childrenString.append("\n");
				}
			}
			JTextArea chillins = new JTextArea(childrenString.toString());
			chillins.setEditable(false);
			chillins.setBackground(Color.white);
			chillins.setLineWrap(true);
			// Five visible rows with line wrap and no horizontal scroll bar; longer lists scroll
			// vertically.
			chillins.setRows(5);
			JScrollPane chillensPane = new JScrollPane(chillins,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			// The dialog listens for keys here so Escape closes it while this text area has focus.
			chillins.addKeyListener(this);
			addRow(detailsPanel, chillensPane, gridbag, detailsC);
		} // End of children

		//Add demo, evaluation or other extra information
		if (!license.isReady()) {
			// When the license is not ready, getHeight() must be non-null; it is split on "\n" and
			// each piece becomes its own row.
			addRow(detailsPanel, new SeparatorPanel(), gridbag, detailsC);

			String[] heights = license.getHeight().split("\n");

			for (int i = 0; i < heights.length; i++) {
				//Skip the demo mode line
				if (!heights[i].equals(resources.getLangBase().getString(
						"DEMOMODE"))) {
					addRow(detailsPanel, new SizedLabel(heights[i], -1, 18),
							gridbag, detailsC);
				}

			}

		} else if (version == null) {
			addRow(detailsPanel, new SeparatorPanel(), gridbag, detailsC);
			addRow(detailsPanel, new SizedLabel("Demo Mode. No License Set.",
					-1, 18), gridbag, detailsC);
		} else if (version.equals("Evaluation")) {
			addRow(detailsPanel, new SeparatorPanel(), gridbag, detailsC);
			addRow(detailsPanel, new SizedLabel(
					"Evaluation Version: For Evaluation Purposes only.", -1, 18),
					gridbag, detailsC);
			addRow(detailsPanel, new SizedLabel(
					"You are not allowed to use this Software in a Production Environment.",
					-1, 18), gridbag, detailsC);
		} else if (version.equals("Seat") || version.equals("Enterprise Site")
				|| version.equals("CPU")) {
			addRow(detailsPanel, new SeparatorPanel(), gridbag, detailsC);
			addRow(detailsPanel, new SizedLabel(
					"By using this software you agree to the terms and conditions",
					-1, 18), gridbag, detailsC);
			addRow(detailsPanel, new SizedLabel(
					"of the edit-on\u00AE Pro Software License Agreement.", -1, 18),
					gridbag, detailsC);
		}

		// Closing separator of the details panel, added in every case.
		addRow(detailsPanel, new SeparatorPanel(), gridbag, detailsC);
		//Create notes panel
		PaddedPanel copyAndNotesPanel = new PaddedPanel(0, 5, 0, 5);

		//Create legal note panel
		appendNotices();
		// appendNotices must have run first, because the text area copies the buffer's contents at
		// this point.
		JTextArea notes = new JTextArea(notices.toString());
		notes.setEditable(false);
		notes.setBackground(Color.white);
		copyAndNotesPanel.setLayout(new GridLayout());

		notes.setLineWrap(true);
		// Like the entries list: five rows, wrapped, vertical scrolling only.
		notes.setRows(5);
		JScrollPane jsc = new JScrollPane(notes,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		copyAndNotesPanel.add(jsc);

		// Escape closes the dialog while the notes area has focus.
		notes.addKeyListener(this);

		//Create the copyright panel
		PaddedPanel copyCommentPanel = new PaddedPanel(5, 5, 5, 5);

		// Three rows, one for each of the three labels added below.
		copyCommentPanel.setLayout(new GridLayout(3, 1));

		SizedLabel comment = new SizedLabel(productName
				+ " is a registered trademark of Example Vendor Inc.", -1, 18);
		copyCommentPanel.add(comment);
		comment = new SizedLabel(this.copyrightLine, -1, 18);
		copyCommentPanel.add(comment);
		comment = new SizedLabel("All Rights Reserved.", -1, 18);
		copyCommentPanel.add(comment);

		//Create the buttons and panel to hold them
		PaddedPanel controlsPanel = new PaddedPanel(5, 5, 5, 5);
		// FlowLayout ignores the BorderLayout position arguments below, so the buttons appear
		// centered in the order they are added: OK, system info, then free seat.
		controlsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

		//Create panel and button for the OK
		JPanel btnp1 = new JPanel(new BorderLayout());
		// With no explicit action command, a JButton reports its label text as the command, which
		// is what actionPerformed compares against.
		JButton ok = new JButton(resources.getLangBase().getString("BTN_OK"));

		ok.addActionListener(this);

		btnp1.add(ok);

		//Create panel and button for the System Information
		JPanel btnp2 = new JPanel(new BorderLayout());
		JButton sysInfo = new JButton(resources.getLangBase()
				.getString("SYSINF"));

		sysInfo.addActionListener(this);

		btnp2.add(sysInfo);

		//Add both buttons to layout

		controlsPanel.add(btnp1, BorderLayout.WEST);
		// Same approach as OK: the localized "SYSINF" text is both the label and the command
		// matched in actionPerformed.
		controlsPanel.add(btnp2, BorderLayout.EAST);
		//Display button to release the free seat
		if (license.getVersion() != null
				&& license.getVersion().equalsIgnoreCase("Seat")
				&& !license.isHidden()) {

			// Shown only when the version equals "Seat" in any letter case and license.isHidden()
			// is false.
			JButton freeSeat = new JButton(resources.getLangBase().getString(
					"FREESEAT"));

			freeSeat.addActionListener(this);

			controlsPanel.add(freeSeat, BorderLayout.EAST);
		}

		//Add Logo
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Each outer panel uses gridwidth REMAINDER, so each takes its own row and the panels
		// stack in the order they are added. The logo and notes panels get weight 1 and absorb
		// extra space; fill stays BOTH for the later panels because it is never reset.
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		c.weightx = 1;
		gridbag.setConstraints(logoPanel, c);
		logoPanel.setBackground(Color.white);
		getContentPane().add(logoPanel);

		//Add Details

		c.weighty = 0;
		// Weights return to 0 so the details panel keeps its preferred height and does not take
		// extra space.
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.NORTHWEST;
		gridbag.setConstraints(detailsPanel, c);
		detailsPanel.setBackground(Color.white);
		getContentPane().add(detailsPanel);

		//Add Notes
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		c.weightx = 1;
		gridbag.setConstraints(copyAndNotesPanel, c);
		copyAndNotesPanel.setBackground(Color.white);
		getContentPane().add(copyAndNotesPanel);

		//Add copyrights
		c.weighty = 0;
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.NORTHWEST;
		gridbag.setConstraints(copyCommentPanel, c);
		copyCommentPanel.setBackground(Color.white);
		getContentPane().add(copyCommentPanel);

		//Add Buttons
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.CENTER;
		gridbag.setConstraints(controlsPanel, c);
		controlsPanel.setBackground(Color.white);
		getContentPane().add(controlsPanel);

		// The first pack gives the logo's wrapper panel a real width, while LogoPanel still
		// reports 0x0. layoutImage then sets its size from that width, and the second pack grows
		// the dialog to fit. Dropping either pack or reordering these calls leaves the logo
		// without space.
		pack();
		this.logoPanel.layoutImage(logoPanel.getSize().width);
		pack();

		// Repeated after packing so the user cannot resize the dialog.
		setResizable(false);
	}

	/**
	 * Adds the component as a full-width row and advances the row counter.
	 */
	void addRow(JPanel panel, Component comp, GridBagLayout l,
			GridBagConstraints constraints) {
		// Column 0 with gridwidth 0, which is the value of GridBagConstraints.REMAINDER, so the
		// component spans the whole row; weightx 1.0 lets it take spare width.
		l.setConstraints(comp, configureConstraints(constraints, 0, row, 0, 1,
				GridBagConstraints.NORTHWEST, 1.0));
		panel.add(comp);
		row++;
	}

	/**
	 * Cell placement with weightx 0, used for the two-column licensee and licensed-site rows.
	 */
	private GridBagConstraints setCellConstraints(GridBagConstraints c,
			int gridx, int gridy, int gridwidth, int gridheight, int anchor) {
		return configureConstraints(c, gridx, gridy, gridwidth, gridheight,
				anchor, 0.0);
	}

	/**
	 * Writes the values into the constraints passed in and returns that same object, so callers
	 * share and rewrite one instance. fill is always BOTH; weighty, insets and padding keep
	 * whatever values they already had.
	 */
	private GridBagConstraints configureConstraints(GridBagConstraints c,
			int gridx, int gridy, int gridwidth, int gridheight, int anchor,
			double weightx) {
		c.gridx = gridx;
		c.gridy = gridy;
		c.gridwidth = gridwidth;
		c.gridheight = gridheight;
		c.anchor = anchor;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = weightx;
		return c;
	}

	/**
	 * Null and "" count as no text; whitespace-only strings count as text.
	 */
	boolean hasText(String text) {
		return (text != null && text.length() != 0);
	}

	/**
	 * Label with a fixed preferred size; non-positive dimensions fall back to
	 * the label's natural size.
	 */
	public class SizedLabel extends JLabel {
		/**
		 * Cached after the first successful computation, so a later setText or font change does
		 * not alter the reported size.
		 */
		Dimension preferredSize = null;
		int width, height;

		/**
		 * Passes a null font, which keeps the label's default font.
		 */
		public SizedLabel(String text, int width, int height) {
			this(text, width, height, null);
		}

		public SizedLabel(String text, int width, int height, Font font) {
			super(text);
			if (font != null) {
				setFont(font);
			}
			this.width = width;
			this.height = height;
		}

		/**
		 * Non-positive dimensions are replaced by the natural size. For width -1 and height 18
		 * with a natural size of 120x16, the result is 120x18. If a dimension is still
		 * non-positive, for example empty text, the natural size is returned without caching and
		 * computed again on the next call.
		 */
		public Dimension getPreferredSize() {
			if (preferredSize == null) {
				if (width <= 0) {
					width = super.getPreferredSize().width;
				}
				if (height <= 0) {
					height = super.getPreferredSize().height;
				}
				if (width <= 0 || height <= 0) {
					return super.getPreferredSize();
				}
				preferredSize = new Dimension(width, height);
			}
			return preferredSize;
		}
	}

	/**
	 * Commands are matched case-insensitively against the same localized strings used as button
	 * labels, so each label must stay identical to its lookup here.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equalsIgnoreCase(
				resources.getLangBase().getString("BTN_OK"))) {
			dispose();
		} else if (e.getActionCommand().equalsIgnoreCase(
				resources.getLangBase().getString("SYSINF"))) {
			// The hosts of the document base and code base are passed along with the stored
			// version, licensee, edition and serial values.
			SystemInfoDialog sysInfoDlg = new SystemInfoDialog(owner, resources,
					applet.getDocumentBase().getHost(), applet.getCodeBase()
							.getHost(), versionText, licensee, edition,
					serialNumber);

			// The dialog is kept hidden while it is positioned, then shown.
			sysInfoDlg.setVisible(false);
			CustomDialogUtil.centerOnComponent(applet, sysInfoDlg);

			sysInfoDlg.setVisible(true);
		}
		else if(e.getActionCommand().equalsIgnoreCase(resources.getLangBase().getString("FREESEAT")))
		{ 
			// The About dialog closes before the question is asked. The confirmation runs on a new
			// thread, so this handler returns immediately.
			dispose();
			Runnable freeSeat = new Runnable() {
				public void run() {	
					try
					{
					// The message joins the two localized question lines with " \n ".
					if(JOptionPane.showConfirmDialog(applet, resources.getLangBase().getString("Q_SEATFREED_MSG1")+" \n "+resources.getLangBase().getString("Q_SEATFREED_MSG2"), resources.getLangBase().getString(
							"QUESTION_TTL"),
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)						
					{
						// Called only when the user answers Yes; No or closing the question does
						// nothing.
						session.activateLicense(true);						
						
					}
					}catch(Exception e)
					{
						// Any exception from the question or the call switches the applet to
						// showWYSIWYGAreaOnly(true).
						applet.showWYSIWYGAreaOnly(new Boolean(true));
						String err = e.getMessage();
						String[] note = {err, ""};
					}					
					
				}}; 
				new Thread(freeSeat).start(); 
	
		}
	}

	/**
	 * Only Escape acts; these key listeners are attached to the two read-only text areas.
	 */
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			dispose();
		}
	}

	/**
	 * Empty because KeyListener requires it; only keyPressed reacts.
	 */
	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	private void appendNotices() {
		notices.append("Additional Copyrights and Important Notes\n");

		notices.append("-----------------------------------------\n");
		notices
				.append("Sentry Spelling-Checker Engine Copyright \u00A9 2000 Wintertree Software Inc.\n");
		notices
				.append("German Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices
				.append("Spanish Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices
				.append("French Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices
				.append("Swedish Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices
				.append("Italian Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices
				.append("Dutch Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices
				.append("Finish Dictionary Copyright \u00A9 1999 Wintertree Software Inc.\n");
		notices
				.append("Medical Dictionary Copyright \u00A9 2000 Wintertree Software Inc.\n");
		notices
				.append("Danish Dictionary Copyright \u00A9 2000 Wintertree Software Inc.\n");
		notices.append("" +"Brazilian Portuguese Copyright " + copyrightSign
				+ " 2000 Wintertree Software Inc.\n");
		notices.append("Norwegian Bokm\ufffdl Dictionary Copyright " + copyrightSign
				+ " 2000 Wintertree Software Inc.\n");
		notices.append("Legal Dictionary Copyright " + copyrightSign
				+ " 1999 Wintertree Software Inc.\n");
		notices.append("Medical Dictionary Copyright " + copyrightSign
				+ " 1999 Wintertree Software Inc.\n");
		notices.append("Portuguese Dictionary Copyright " + copyrightSign
				+ " 1999 Wintertree Software Inc,\n");

		// Each blank line appended here separates two notice sections in the notes area.
		notices.append("\n");

		notices
				.append("The Sentry Spelling-Checker Engine and Dictionaries which are part of the edit-on Pro package must not be used without edit-on Pro and must not be used separately in any way.\n");

		notices.append("\n");

		notices
				.append("Wintertree Thesaurus Engine Copyright " + copyrightSign
						+ "1994-2003 Wintertree Software Inc (www.wintertree-software.com).\n");

		notices.append("\n");

		// A header line announces the next block of third-party license text.
		notices.append("Parts (SAC,FLUTE,TIDY) of this software are:\n");
		notices.append("\n");

		notices
				.append("Copyright "
						+ copyrightSign
						+ " 1994-2002 World Wide Web Consortium, (Massachusetts Institute of Technology, Institut National de Recherche en Informatique et en Automatique, Keio University). All Rights Reserved. http://www.w3.org/Consortium/Legal/\n");
		notices
				.append("This W3C work (including software, documents, or other related items) is being provided by the copyright holders under the following license. By obtaining, using and/or copying this work, you (the licensee) agree that you have read, understood, and will comply with the following terms and conditions:\n");
		notices.append("\n");
		notices
				.append("Permission to use, copy, modify, and distribute this software and its documentation, with or without modification,  for any purpose and without fee or royalty is hereby granted, provided that you include the following on ALL copies of the software and documentation or portions thereof, including modifications, that you make:\n");
		notices.append("\n");
		notices
				.append("The full text of this NOTICE in a location viewable to users of the redistributed or derivative work.\n");
		notices.append("Any pre-existing intellectual property disclaimers"
				+ ", notices, or terms and conditions. If none exist, a short notice of the following form (hypertext is preferred, text is permitted) should be used within the body of any redistributed or derivative code: \"Copyright "
				+ copyrightSign
				+ " [$date-of-software] World Wide Web Consortium, (Massachusetts Institute of Technology, Institut National de Recherche en Informatique et en Automatique, Keio University). All Rights Reserved. http://www.w3.org/Consortium/Legal/\" \n");
		notices
				.append("Notice of any changes or modifications to the W3C files, including the date changes were made. (We recommend you provide URIs to the location from which the code is derived.) \n");
		notices
				.append("THIS SOFTWARE AND DOCUMENTATION IS PROVIDED \"AS IS,\" AND COPYRIGHT HOLDERS MAKE NO REPRESENTATIONS OR WARRANTIES, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO, WARRANTIES OF MERCHANTABILITY OR FITNESS FOR ANY PARTICULAR PURPOSE OR THAT THE USE OF THE SOFTWARE OR DOCUMENTATION WILL NOT INFRINGE ANY THIRD PARTY PATENTS, COPYRIGHTS, TRADEMARKS OR OTHER RIGHTS.\n");
		notices.append("\n");
		notices
				.append("COPYRIGHT HOLDERS WILL NOT BE LIABLE FOR ANY DIRECT, INDIRECT, SPECIAL OR CONSEQUENTIAL DAMAGES ARISING OUT OF ANY USE OF THE SOFTWARE OR DOCUMENTATION.\n");
		notices.append("\n");
		notices
				.append("The name and trademarks of copyright holders may NOT be used in advertising or publicity pertaining to the software without specific, written prior permission. Title to copyright in this software and any associated documentation will at all times remain with copyright holders.");

		notices.append("\n\n");
		notices
				.append("This product includes software developed by John Sample (http://www.dtdparser.example/).");

		notices.append("\n");

		// Start of the next third-party license section.
		notices.append("Wutka DTDParser of this software is:\n");
		notices.append("Apache Software License\n");
		notices.append("Version 1.1\n");
		notices
				.append("Copyright (c) 2000 The Apache Software Foundation. All rights reserved.\n");

		notices
				.append("Redistribution and use in source and binary forms, with or without modification, are permitted provided that the following conditions are met:\n");
		notices
				.append("1. Redistributions of source code must retain the above copyright notice, this list of conditions and the following disclaimer.\n");
		notices
				.append("2. Redistributions in binary form must reproduce the above copyright notice, this list of conditions and the following disclaimer in the documentation and/or other materials provided with the distribution.\n");
		notices
				.append("3. The end-user documentation included with the redistribution, if any, must include the following acknowledgment:\n");
		notices
				.append("   \"This product includes software developed by John Sample (http://www.dtdparser.example/).\"\n");
		notices
				.append("   Alternately, this acknowledgment may appear in the software itself, if and wherever such third-party acknowledgments normally appear.\n");
		notices
				.append("4. The names \"Sample\" and \"John Sample\" must not be used to endorse or promote products derived from this software without prior written permission. For written permission, please contact john@dtdparser.example.\n");
		notices
				.append("THIS SOFTWARE IS PROVIDED \"AS IS\" AND ANY EXPRESSED OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL THE APACHE SOFTWARE FOUNDATION OR ITS CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n");

		notices.append("\n\n");
		notices
				.append("This product includes software developed by The Apache Software Foundation (http://www.apache.org/).");

		notices.append("\n");

		// Start of the last third-party license section; its lines keep the fixed line breaks of
		// the source text.
		notices.append("WebDAVlib and commons-httpclient of this software are:\n");

		notices.append("The Apache Software License,  Version 1.1\n");

		notices
				.append("Copyright (c) 1999, 2000, 2001  The Apache Software Foundation.\n");
		notices.append("All rights reserved.\n");

		notices
				.append("Redistribution and use in source and binary forms,  with or without modi-\n");
		notices
				.append("fication, are permitted provided that the following conditions are met:\n");

		notices
				.append("1. Redistributions of source code  must retain the above copyright notice\n");
		notices.append("   notice, this list of conditions and the following disclaimer.\n");

		notices
				.append("2. Redistributions  in binary  form  must  reproduce the  above copyright\n");
		notices
				.append("   notice,  this list of conditions  and the following  disclaimer in the\n");
		notices
				.append("   documentation and/or other materials provided with the distribution.\n");

		notices
				.append("3. The end-user documentation  included with the redistribution,  if any,\n");
		notices
				.append("   must include the following acknowlegement:\n");
		notices
				.append("      \"This product includes  software developed  by the Apache  Software\n");
		notices
				.append("       Foundation <http://www.apache.org/>.\"\n");
		notices
				.append("   Alternately, this acknowlegement may appear in the software itself, if\n");
		notices
				.append("   and wherever such third-party acknowlegements normally appear.\n");

		notices
				.append("4. The names  \"The  Jakarta  Project\",  \"Tomcat\",  and  \"Apache  Software\n");
		notices
				.append("   Foundation\"  must not be used  to endorse or promote  products derived\n");
		notices
				.append("   from this  software without  prior  written  permission.  For  written\n");
		notices
				.append("   permission, please contact <apache@apache.org>.\n");

		notices
				.append("5. Products derived from this software may not be called \"Apache\" nor may\n");
		notices
				.append("   \"Apache\" appear in their names without prior written permission of the\n");
		notices.append("   Apache Software Foundation.\n");

		notices
				.append("THIS SOFTWARE IS PROVIDED \"AS IS\" AND ANY EXPRESSED OR IMPLIED WARRANTIES\n");
		notices
				.append("INCLUDING, BUT NOT LIMITED TO,  THE IMPLIED WARRANTIES OF MERCHANTABILITY\n");
		notices
				.append("AND FITNESS FOR  A PARTICULAR PURPOSE  ARE DISCLAIMED.  IN NO EVENT SHALL\n");
		notices
				.append("THE APACHE  SOFTWARE  FOUNDATION OR  ITS CONTRIBUTORS  BE LIABLE  FOR ANY\n");
		notices
				.append("DIRECT,  INDIRECT,   INCIDENTAL,  SPECIAL,  EXEMPLARY,  OR  CONSEQUENTIAL\n");
		notices
				.append("DAMAGES (INCLUDING,  BUT NOT LIMITED TO,  PROCUREMENT OF SUBSTITUTE GOODS\n");
		notices
				.append("OR SERVICES;  LOSS OF USE,  DATA,  OR PROFITS;  OR BUSINESS INTERRUPTION)\n");
		notices
				.append("HOWEVER CAUSED AND  ON ANY  THEORY  OF  LIABILITY,  WHETHER IN  CONTRACT,\n");
		notices
				.append("STRICT LIABILITY, OR TORT  (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN\n");
		notices
				.append("ANY  WAY  OUT OF  THE  USE OF  THIS  SOFTWARE,  EVEN  IF  ADVISED  OF THE\n");
		notices.append("POSSIBILITY OF SUCH DAMAGE.\n");
	}

	/**
	 * Paints the logo image, centred horizontally once layoutImage has been
	 * called with the available width.
	 */
	class LogoPanel extends JComponent {
		/**
		 * Must be non-null and fully loaded before construction, because the constructor reads its
		 * width at once.
		 */
		Image image = null;
		/**
		 * Holds the image width until layoutImage runs, then the left offset; layoutImage relies
		 * on the first meaning, so it must be called only once.
		 */
		int offsetX = 0;
		/**
		 * Both stay 0 until layoutImage runs, so the panel asks for no space before that.
		 */
		int panelWidth = 0, panelHeight = 0;

		public LogoPanel(Image image) {
			this.image = image;
			this.offsetX = image.getWidth(null);
		}

		/**
		 * Reports 0x0 before layoutImage; the constructor's second pack picks up the computed
		 * size.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(panelWidth, panelHeight);
		}

		/**
		 * Computes the panel size and the image offset for the given width.
		 */
		public void layoutImage(int width) {
			// For an image 200x60 in a width of 300: panelWidth is 300, panelHeight is 60 + 100/10
			// = 70, and offsetX is 50. When the image is at least as wide as the width, the panel
			// takes the image's own size and the offset is 0.
			if (offsetX >= width) {
				panelWidth = offsetX;
				panelHeight = image.getHeight(null);
				offsetX = 0;
			} else {
				panelWidth = width;
				panelHeight = image.getHeight(null) + (width - offsetX) / 10;
				offsetX = (width - offsetX) / 2;
			}
		}

		public void paint(Graphics g) {
			// The top offset is offsetX/10. In the 200-in-300 example that is 5 of the 10 extra
			// pixels, which leaves an equal margin below the image.
			g.drawImage(image, offsetX, offsetX / 10, this);
		}
	}

	/**
	 * Decodes the embedded hex-encoded GIF logo and waits until it is loaded.
	 */
	private Image loadLogoImage(MediaTracker tracker) {
		// The image bytes are kept inline as hex text in fixed-size chunks and joined before
		// conversion.
		StringBuffer buffer = new StringBuffer();
		buffer
				.append("4749463839612f013e00f700000000000505050909090d0d0d1111111515151919191d1d1d212121");
		buffer
				.append("2525252929292d2d2d3232323535353939393d3d3d4040404545454949494d4d4d50505055555559");
		buffer
				.append("59595d5d5d6161616565656868686e6e6e7171717575757878787a7a7a7c7c7c7e7e7e0032960233");
		buffer
				.append("9602349704359704359805369806369807389908389909399a0a3a9a0c3b9a0c3c9b0e3d9c103f9c");
		buffer
				.append("11409d12409d13419e14429e16449f18459f1845a01946a01a47a01b48a11c48a11d49a21d4aa21e");
		buffer
				.append("4aa2204ba3204ca3224da4244fa42550a52952a62a54a72d56a82f58a93058a9325aaa345bab345c");
		buffer
				.append("ab355dac375eac385fad3b62ae3c62ae3e64af3f65b04166b14368b14569b2486cb3496cb44d70b6");
		buffer
				.append("4e71b64f72b65072b75274b75274b85476b85879ba597aba5a7abb5c7cbc5f7fbd607fbd6180bd65");
		buffer
				.append("83bf6684c06a87c16b88c26c88c26e8ac3708cc4728dc4738ec57590c67691c67792c77892c77994");
		buffer
				.append("c87a94c87d96c97f98ca8181818484848686868888888a8a8a8c8c8c8e8e8e909090929292949494");
		buffer
				.append("9696969898989a9a9a9d9d9da1a1a1a5a5a5a8a8a8aaaaaaacacacaeaeaeb0b0b0b2b2b2b4b4b4b6");
		buffer
				.append("b6b6b8b8b8babababcbcbcbebebe8199ca839bcc859dcc889fce89a0ce8aa1cf8ba2cf8ca2cf8da3");
		buffer
				.append("d08ea4d091a6d192a8d294a9d396abd499add49db0d69eb1d69fb2d7a0b2d7a1b3d8a2b4d8a4b6d9");
		buffer
				.append("a5b6daa6b7daa7b8daa8b9dbaabbdcabbcdcadbdddb1c0dfb3c2e0b4c2e0b6c4e0b9c6e1bbc8e3bc");
		buffer
				.append("c9e3bdcae4becbe4c1c1c1c4c4c4c6c6c6cacacacccccccececed0d0d0d2d2d2d5d5d5d6d6d6d8d8");
		buffer
				.append("d8dadadadcdcdcdededec0cbe4c1cde5c4cfe6c5d0e6c9d3e8c9d4e8cad4e9cdd6e9ced8ebd0d9eb");
		buffer
				.append("d2dbecd3dcedd4dcedd6deeed9e0efdae1f0dce3f0dde4f1dee4f1dfe5f2e0e0e0e2e2e2e5e5e5e8");
		buffer
				.append("e8e8eaeaeaecececeeeeeee0e6f2e2e8f3e4e8f3e5eaf4e9edf5e9edf6eaeef6ecf0f7eef1f8f0f0");
		buffer
				.append("f0f2f2f2f4f4f4f6f6f6f0f3f8f1f4f9f2f5faf3f6faf4f6faf6f8fbf7f9fcf8f8f8fafafaf8f9fc");
		buffer
				.append("f8fafcfafafcfbfcfdfcfcfcfcfdfefdfefefefefe2c000000002f013e000008fe00ff091c48b0a0");
		buffer
				.append("c18308132a5cc8b0a1c38710234a9c48b1a2c58b18336adcc8b1a3c78f20438a1c59b09cac4d6ec2");
		buffer
				.append("7499d2250c1b4db0b2f52349b3a6cd9b3873327cd78a4c0f1222820a1d2a62c48e30a9d4e95ccab4");
		buffer
				.append("a9d3a70797957941b4aa55112cbe1c9b09b5abd7af60271e9b02f4aa59a2239cc8f217b6addbb750");
		buffer
				.append("af71297bb6eed01156a6c1ddcbb7afc77da060d81d5c9505a57c7e132b5ebc109d9711842313ad52");
		buffer
				.append("6e24ad29407e68fe31e515d77fe8d614d94c5a99c07ea194900ea285d9c0553f4221bc5585349028");
		buffer
				.append("ab06d622bdd9089c7702e945e1fd83d4c0675c821087424fa03a37a389d3120886b8e64b02e5d931");
		buffer
				.append("623d16638dd48efe481e3f14c8b390cb4e887021a33dd512af04d69b22a244fbfbed91090c0519c6");
		buffer
				.append("fd1622bc40cd7e226067d0332e88d0c27d549190db3fb08880027e3200b5c53effd093047e2c88d0");
		buffer
				.append("8940d908c602853220d19c3f5e8860028932c8225016edc550d47d930824860824c440627cdf5d04");
		buffer
				.append("0d0fe40519940cb78074860898c433cf92f3f0b78540d09060c4384c5689e13e4b8c404b95f0a821");
		buffer
				.append("428dff8452e0416e885087924cae2202150245f84595f36403440ada0457a5261e0a74890866c003");
		buffer
				.append("e73ccdfda38d0b4060f3e73c1866b8643a22d4c02462e6b09043358726da2345cfec20e4a62fe8e7");
		buffer
				.append("511722405390332844215032225ca1503e439c60d02cfe22a841a08105952182a7038d2342116d8a");
		buffer
				.append("2086414f8860cd419ee4f90f1d2280a2d0342858e1103d22d85050362924a1cfa51c6103c4a6dcd2");
		buffer
				.append("20cda7227461c6b8e30e61a640e8e070c216e49ab1463a03b13a42bbe35e11ebac07d98aab40baf2");
		buffer
				.append("0aa10843d08b450942c043acb1b688104319ed56f219b3ce3604adb404e933c40857b49bc62a8861");
		buffer
				.append("2b913a4d702bb210f072046a55237001dc3ffd6851950be2c46bee55b28639a641fa16d46faf578d");
		buffer
				.append("8150b11ffea30e0d55316129c4cf466b9032dba215c6b51e3fd4cf91228bbcc56719813a0a325c5f");
		buffer
				.append("32c211f30c64cd0a37a4c235d7c9d4237309679f8dc9bd36d34a50ce04edfc6f156d23330afe0c31");
		buffer
				.append("546610d00446414bdbe70d84b4c44a1b04cf326dbf124409cd44fdd02bea552db26c1b812aaa40f8");
		buffer
				.append("1831c22c032123c29309b1ea6a41b0d62c6625f98a804b41e2887044afbf16448508d51cb4a72702");
		buffer
				.append("c521827109315b45d21433e4652b9237844ed396731b033999874a502a234cd171360b7ad2caf6dc");
		buffer
				.append("b772ce3fa6bf0ab72d2408310af7b25c5b890853acd2fd8d64f41a45f7ad68e2020ddfef330bf7a4");
		buffer
				.append("0841822d0239850892900afab562161842070d5c800903b6c26f03995841e2f10a0386220728d85c");
		buffer
				.append("f214f206f2a860073708a1084748c212de4005572943f434f80f7c1c414b02f1471d4a709522850f");
		buffer
				.append("7570cb471888a28378fce31cfe4ab08a0d72f72fab9c2068f3080251bc00b57948e12a4008db3f38");
		buffer
				.append("8182abc0a22012248835aa883234586a8307d1866024a3045ad0e10c684ca31ad7c8c63328d1887a");
		buffer
				.append("c9882ae800418120830e3cfac73e9031093af8f18f74c0861e3961078358830ede11483e6051873f");
		buffer
				.append("5e021f027987290049074e40901a94f4232596c1957c6ce28f7590052423d88a4cd241131deb0733");
		buffer
				.append("2861ca01558c0e9628483aec90493bd0026a6044081b24f3023a64831c676ca330d9f846ab88812d");
		buffer
				.append("b94ca63217720ea211060ac72847398039cc6aa6b198554941cc96c9cd6e12683032b04436a439cd");
		buffer
				.append("605a7398d8ac0a98bcc9ce5c46c12e23a84232c8294d6a9e139d67fe29022edbc94f6c69034067a9");
		buffer
				.append("4127c441cf7a9af39ec4ac4b1cfbc9d0efa0c22e96282839ed89d0849e85130dcde862a876964d48");
		buffer
				.append("d4a0156d633aab423a8df6251cbc80c430eed1ce24d8c5a31fa56848af5917218cd2a46f71071e0c");
		buffer
				.append("4080020cc00191f0263dc6d8d18f9673a66b1c29514a50329cb6c51e16380021b8f18d5f64800086");
		buffer
				.append("e8e635505817984a54a648552a5158f81545f8e1ac7ef80541bca1810cb83503c6c8652008f08b3b");
		buffer
				.append("64400384d0290180e1905ca0f5af6805042388c152af2c832e66f16a41c13a53b10ec5456d890000");
		buffer
				.append("260b004010841802a02c007801c67b24e003ff58c0033a408042d8a3011a70c80634cb5aca0ac001");
		buffer
				.append("8728feec53683118c5d293b12175ac5050e116c952d6b203c1ac66393b907e1ce20fc8fd43311633");
		buffer
				.append("8c00e822b41c0087023cf00f3c2840b60a596d6bb70b000bac032ab47da951715b51dd06057361f1");
		buffer
				.append("ed64812b10e15296b802b90703349b88c5f42200c1082d010e908061fc231007604743b46b014418");
		buffer
				.append("f8c0883044071440d90ad863b6b51def41c36a17f48245bd955deb0634c0610d6c8320f2a5ef62b8");
		buffer
				.append("2180478456031770803bfec10106602d21dacd4342d81182004c96104fa94584633ae1c6da8515bd");
		buffer
				.append("d52c7b191262cad6773110a8003f16d0815f0cc010dd38808c073cd92923841f1c98ec021edc9466");
		buffer
				.append("d0b0ab1246aa1acd2b82e94456c80f29f2fe648fac985d10000f9220463f74b1080834201caaadf2");
		buffer
				.append("42ba4100000440ad4dc9c60ac4cb6331d3b42ed1e0483fbad10b5dec621b2b66083fbac10b5df8e2");
		buffer
				.append("1b02c1f09027cd8d4e7383cbf19daf913b52555de88218024ec8373ccd8d487ba3d1bf0047421261");
		buffer
				.append("000674e00e16284004e29a67005839211098ec219c920f1910faab3dce6d5d4ea0948cd803111018");
		buffer
				.append("806b1770076f24841f7596f6640b80816d687aad071880b807d00b81d803103bd5ac05f290873e60");
		buffer
				.append("5722fc9004050a40d9001c4003f93d8804c63d0046ec82027d9eac0130b0dc8370230f1278000614");
		buffer
				.append("11e95eff1a211698ec2040ec0e7714f61ede208631f08c1076708318dc68c744fe9c70ecc526bbbc");
		buffer
				.append("7521c24d2dd20d097017000880c441eec1011bb716010940f340f83c5c81b0e3002f2700a825c28e");
		buffer
				.append("0cd8bcb50370b741824dd90964b6b505786e4762cc100adc9820794840020ed18e3f34a0cff6c600");
		buffer
				.append("310ad20b0c2020b30248c0068411112f81b9d08676635dbc90917088fae50390794104f1f2d60e99");
		buffer
				.append("e7eff539d0b92b748ad8a3027daff28b999e780018a01b53d7b342dc917300047520590640081cb0");
		buffer
				.append("dd02f8f71ff7c0c3d3593b0041bc5821ac28f96d4f8e50f37e222319606d000630fac922c0da0361");
		buffer
				.append("07021aff5b82007eb2c4fd79d0870e113ff05e00b92808e31bbf81c8fb7a218dd836a6313f59b453");
		buffer
				.append("000f78a0406637fec0e53b5096c97ad840e503108887942341458d2925dac0fef6bbfffdf06703f3");
		buffer
				.append("ac3282615d041847ef2e2fb8210c10d41e04042109ac25001930087ef0007ee77b01077ce6160879");
		buffer
				.append("60009a75017aa0077ef06e0eb10e10586f16200807c85a12c00f04b17c0020001720087bd000ac55");
		buffer
				.append("00c47711549710c35079185010990773e5361090c0015cb60b68c7070dd70e77606303f0790d5105");
		buffer
				.append("6f775bd7400ba890844ab8844cd8849f30055f7615d6821133d85dd815089a8500a9f60f7ac05a59");
		buffer
				.append("656e56a77302f17b9b05627707006c46118cc05a13676eb1e75a903710cb27006ce60e88a75905a7");
		buffer
				.append("112d4810fdd00edcf007836700792810991700f07510fe77088005c10fdad57c0e610a45584fcec0");
		buffer
				.append("0a4d588995580a6ae04c67910918d10f95375942281094a759bb30106fa865203810bec05a7fb780");
		buffer
				.append("6538106a868606610fbfe00bb6788bb8f80ba0f6019ae562be577b8e10829a450105310cac957c1b");
		buffer
				.append("a15d07e000ccd88c0d9000a347002626839315010a010ef45600b85710db905907707a08a10e3890");
		buffer
				.append("7ed3640db36089e8a884a7a0095962172d504714010e9a95002b78019a856302118693955a7ce88a");
		buffer
				.append("add873b07886692810c5507b48c70d03117194c50106718643b67c775010f6908193358d7ac87b01");
		buffer
				.append("e00087487d00a0070ab10b93250108710f28180083b810c89258d2340ecbb00ae9988ea220fe0600");
		buffer
				.append("6517679011bda0593fd58ccd4891001091f9a8590f175a62f80f647888b13890ff50907d37000899");
		buffer
				.append("699ad50706a18f3d298c94850705e1599a659119a15d0360005ef9955ee9001af0082b4888932508");
		buffer
				.append("0a710893e58807a190c8d810e4a08955b109e4500db1f092e8780a934004919102d7901190c07b9a");
		buffer
				.append("055a02818094c5074b37944569862256104a89774df90fcb879605718a00d0015439595609629f08");
		buffer
				.append("005a89117b18119947990831089a99101a30598d001194601696900ca7400ab2399bb4599bb5190a");
		buffer
				.append("59c04584b1061a119882395984f90f9c779889d97b3be78a46299006f198dcc59472a859a4698a9a");
		buffer
				.append("8599cf599557d9999fc98292fe2711a3a9107cb09d06919a00500810f10e45701535e003eab99eec");
		buffer
				.append("d99eeee903c6261938d05417a10b38f900f8999ffa899f6df80f13a0597bd0908a899c8c396a05f1");
		buffer
				.append("0d1bd6610aca611cc07192a9597f60107738598a2810cbb799b0889d1c119a10d19d09c177cf8710");
		buffer
				.append("e289940b410b5cd53c413202798411c6308f65891052c990053178eba58000196a8d5911130a00c1");
		buffer
				.append("599d9305953e0a00181a5f1a9a8ce0d9a167a91084009c0981011529117280a242a2421b710fdae6");
		buffer
				.append("6727a910f64859105010dc907fff18780199a3145185d64810ece08a6978a1d799951b7aa40fe1a1");
		buffer
				.append("08e19b16901092f56712410f4428a592b104f2d0112e475916f06efef7f00735481021a0590170a8");
		buffer
				.append("ffc08b037aa3a0878294557e1651088a5a8a03d1078a1a8a6cca996e6aa421ca9d499a10c295000d");
		buffer
				.append("471018080003b08510510e46c0a784d10375d21196aa6ec3e00ef6d00ebd607506f09602a108ac85");
		buffer
				.append("0086300cbee001f99761c709a9ff10a85a160ce1f05d13d10db5570084300cbf0002f9c70043d7a9");
		buffer
				.append("19faa91719aaa239aa08d10fa2168c066108215911d63033b06a1635f02d1e610f9de96708b0003c");
		buffer
				.append("4900924010dfe08a8917a60c481078b05d852711fd209e8df785413aa4a057a4df1a940e21a70801");
		buffer
				.append("a208108aff000c4017008c6011d6c097ed6a153e40561ca10b06c95d16803555d8af362aa603b10d");
		buffer
				.append("574afe59032b11dfc06089e760caa7590a8b9594959d16c1a1712aae08d10e4c57007a200ceb000c");
		buffer
				.append("21107014908a15510eefd4b14371047f29128ac0afb2a7012287aa86d95af6f6a82a3b108570ac2f");
		buffer
				.append("2b11dbb0007d5701ac6aa136dba639fba6e08aa400109d08b10d67c85a10206b18310f6880587c3a");
		buffer
				.append("025fd06c23610c19d0b29315000fa0b3ffb00e1c20b80900090a59a3c9dab536d8004717b612b10e");
		buffer
				.append("21406f8aaa0085a0b49929a46afba4a0eab00d01b109b10e1d20b8058007a77a11fde00a39d0ae33");
		buffer
				.append("200ae01812ec10097f80071fb0078890a506010e8ab0071fc00790f060bec008c6cb08bc268a8f70");
		buffer
				.append("bc8ce0a006610c9160bc8f30bb10e10e9187e00720800783d00b163810bbc0bc63c78792c0bcd3a7");
		buffer
				.append("11c060bce12b11c160bc1fe610e1c008c0db078e70b51d810e6970a255730262300e4ed5bfde240d");
		buffer
				.append("6150399b7202591039fe7bc0dd840d740024e481036de04a081cc1dcb40fc930074d9002cba6046e");
		buffer
				.append("800bfb24c11ecc4df5f00cab80096fa00626ec0696900acce0431fdcc26d111000003b");

		// BigInteger drops leading zero digits and adds a zero sign byte when the first hex digit
		// is 8 or above. The bytes round-trip only if the string begins with a nonzero byte below
		// 0x80.
		byte[] splash = new java.math.BigInteger(buffer.toString(), 16)
				.toByteArray();

		Image image = null;
		try {
			// Any exception from createImage is printed and image stays null.
			image = Toolkit.getDefaultToolkit().createImage(splash);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Registered under id 0; waitForAll blocks until the image has loaded or failed.
		tracker.addImage(image, 0);
		try {
			// An interrupt ends the wait early, and the image is returned in whatever state it has
			// reached.
			tracker.waitForAll();
		} catch (InterruptedException e) {

		}
		return image;
	}

	/** Centers the destination component on the source component, kept on screen. */
	public void centerOnComponent(Component source, Component destination) {
		// The source must be showing on screen for getLocationOnScreen to succeed, and the
		// destination should already have its size. For a source at (100,100) sized 800x600 and a
		// 400x300 destination, the point is (300,250) before clamping.
		Point p = source.getLocationOnScreen();
		Dimension ds = source.getSize();
		Point dp = new Point();

		Dimension dd = destination.getSize();
		dp.x = p.x + ((ds.width - dd.width) / 2);
		dp.y = p.y + ((ds.height - dd.height) / 2);
		// The computed point is moved so the destination stays within the screen before it is
		// applied.
		dp = clampToScreen(dp, destination);
		destination.setLocation(dp.x, dp.y);
	} // end centerOnComponent()

	/**
	 * Moves the point so that the component placed there stays within the
	 * screen bounds.
	 */
	public Point clampToScreen(Point p, Component comp) {
		// Changes the Point passed in and returns that same object.
		Dimension dc = comp.getSize();
		Dimension ds = Toolkit.getDefaultToolkit().getScreenSize();

		if (p.x < 0) {
			p.x = 0;
		}

		if (p.x > (ds.width - dc.width)) {
			p.x = ds.width - dc.width;
		}

		// The bottom edge is applied before the top edge, so a component taller than the screen
		// ends up at y = 0.
		if (p.y > (ds.height - dc.height)) {
			p.y = ds.height - dc.height;
		}

		if (p.y < 0) {
			p.y = 0;
		}

		return p;
	} // end clampToScreen()
}
