/*
 * Edits the page-level settings of a document (title, base href and target, five colours,
 * background image URL and a watermark flag) in a modal tabbed dialog, and returns the results
 * through this bean's attributes. show() first reads its inputs from attributes, then builds the
 * nested PagePropertiesDialog. The dialog's initComponents creates every widget directly in the
 * outer object's fields; show() then fills them through populateFields and blocks until the dialog
 * closes. Accepting through OK or Enter runs saveFields, which writes each widget back as an
 * attribute, or as null when it is empty. Any colour picker opened along the way, and the last
 * file-system browse path, are then stored in the application's properties and saved.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.WindowSettings;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Holds the widget fields, the inputs read from attributes and the lazily created colour pickers;
 * the nested dialog only builds and drives them. Every widget field below therefore stays null
 * until a PagePropertiesDialog has been constructed for this object.
 */
public class PageProperties extends CustomBean {
	private JButton cancelButton;
	private JButton okButton;
	/**
	 * The five colour buttons are declared as JButton but are all created as ColorButton in
	 * initComponents; populateFields, saveFields and the handlers cast them back, so any other
	 * JButton subtype here would throw ClassCastException.
	 */
	private JButton activeLinkButton;
	private JButton bgColorButton;
	private JTextField baseHrefField;
	/**
	 * Created only when the application allows file-system browsing; otherwise it stays null.
	 */
	private JButton browseFsButton;
	/**
	 * Created only when the application has an IMAGE node; of its two creation sites in
	 * initComponents, at most one runs for a given dialog.
	 */
	private JButton browseImageButton;
	/**
	 * The three glue labels get weighty 1.0 in their panels, so spare vertical space collects
	 * below the rows instead of spreading them apart.
	 */
	private JLabel generalGlueLabel;
	private JLabel colorsGlueLabel;
	private JLabel backgroundGlueLabel;
	private JTextField targetField;
	private JButton linkColorButton;
	private JLabel titleLabel;
	private JLabel spacerLabel;
	private JLabel activeLinkLabel;
	private JLabel baseHrefLabel;
	private JLabel targetLabel;
	private JLabel textColorLabel;
	private JLabel linkColorLabel;
	private JLabel backgroundColorLabel;
	private JLabel visitedLinkLabel;
	/**
	 * visitedSpacerLabel and spacerLabel fill the first two cells of the third colour row, so the
	 * active-link label and button line up under the link and visited columns.
	 */
	private JLabel visitedSpacerLabel;
	private JPanel buttonPanel;
	private JPanel generalPanel;
	private JPanel colorsPanel;
	private JPanel backgroundPanel;
	private JTabbedPane tabbedPane;
	/**
	 * Holds a URL string: typed by hand, a file: URL from the file browser, or whatever the
	 * repository dialog resolves.
	 */
	private JTextField bgImageField;
	private JButton targetBrowseButton;
	private JButton textColorButton;
	private JTextField titleField;
	private JButton visitedLinkButton;
	private JCheckBox watermarkCheckBox;

	/**
	 * Read from attributes at the start of each show(). bean must be set before the dialog is
	 * built, because initComponents loads the target icon through it.
	 */
	EditorBean                bean;
	WindowSettings            windowSettings;
	Hashtable                 attributes;
	/**
	 * Also needed before the dialog is built: the colour buttons are constructed with it, and the
	 * handlers reach the toolbar, palette, history and stored properties through it.
	 */
	EditorSettings            application;
	
	/**
	 * Each picker stays null until its colour button is first used, and show() stores custom
	 * colours only for non-null pickers. A button's key handler and its mouse handler each create
	 * their own picker, and the field keeps whichever was created last.
	 */
	CustomBean textColorPicker = null;
	CustomBean bgColorPicker = null;
	CustomBean activeColorPicker = null;
	CustomBean visitedColorPicker = null;
	CustomBean linkColorPicker = null;
	/**
	 * Rebuilt on every show(), and shown under the target button by TargetLinkMouseHandler.
	 */
	JPopupMenu targetMenu;

	/**
	 * Returns true only when the dialog closed through OK, or through Enter on a registered widget
	 * other than Cancel. The dialog is modal, so setVisible(true) blocks until it is disposed.
	 * createTargetMenu and populateFields run after the constructor because the widgets they touch
	 * are created inside it.
	 */
	public boolean show() {
		Frame parent = (Frame) getAttribute("frame");
		bean = (EditorBean) getAttribute("bean");
		windowSettings = (WindowSettings) getAttribute("windowsetting");
		attributes = (Hashtable) getAttribute("attributes");
		application = (EditorSettings) getAttribute("application");

		// Constructing the dialog runs initComponents, which fills the owner's widget fields; the
		// final true makes the dialog modal.
		PagePropertiesDialog propertyDialog = new PagePropertiesDialog(this, parent,
		                                                   ((LangBase) getAttribute(
		                                                               "langbase")).getString(
		                                                               "PAGEPROPERTIES"),
										                   true);
		createTargetMenu();
		populateFields();
		CustomDialogUtil.centerOnComponent(parent, propertyDialog);
		propertyDialog.setVisible(true);
		// Properties are written only on acceptance. Each property key matches the key given to
		// that button's handlers; for example, the text colour pickers are stored under
		// pageproptextcolor.
		if (propertyDialog.accepted) {
		    try {
                // browsedPath is only ever assigned by onBrowseFileSystem and is not reset here,
                // so a path chosen during an earlier show() on the same object is stored again.
                if (browsedPath != null) application.getStoreProperties().setProperty("pagepropbrowsefs",browsedPath);
                // customColors is checked so that pickers with nothing to record are skipped; the
                // cast expects the toolbar to have produced ColorChooser instances.
                if (textColorPicker != null && ((ColorChooser)textColorPicker).customColors != null)
                    application.getStoreProperties().setProperty("pageproptextcolor",((ColorChooser)textColorPicker).getCustomColorsText());
               if (bgColorPicker != null && ((ColorChooser)bgColorPicker).customColors != null)
                   application.getStoreProperties().setProperty("pagepropbgcolor",((ColorChooser)bgColorPicker).getCustomColorsText());
       	        if (linkColorPicker != null && ((ColorChooser)linkColorPicker).customColors != null)
       		        application.getStoreProperties().setProperty("pageproplinkcolor",((ColorChooser)linkColorPicker).getCustomColorsText());
       		    if (visitedColorPicker != null && ((ColorChooser)visitedColorPicker).customColors != null)
       		        application.getStoreProperties().setProperty("pagepropvisitcolor",((ColorChooser)visitedColorPicker).getCustomColorsText());
       		    if (activeColorPicker != null && ((ColorChooser)activeColorPicker).customColors != null)
       		        application.getStoreProperties().setProperty("pagepropactivecolor",((ColorChooser)activeColorPicker).getCustomColorsText());
                // An exception while storing or saving skips the remaining steps, but the method
                // still returns true.
                application.saveProperties();
       	    }
            catch (Exception ex) {}
		}
		return propertyDialog.accepted;
	}

	/**
	 * Each item writes one of the four standard frame target keywords into targetField. The item
	 * labels come from the language base, but the written values are fixed lowercase strings, so a
	 * translation does not change what is saved.
	 */
	private void createTargetMenu() {
		targetMenu = new JPopupMenu("Target link");

		JMenuItem self = new JMenuItem(((LangBase) getAttribute("langbase")).getString(
							"_SELF"));
		self.addActionListener(new ActionListener() {
				                public void actionPerformed(ActionEvent e) {
									targetField.setText("_self");
				                }
				            });
		targetMenu.add(self);
		JMenuItem top = new JMenuItem(((LangBase) getAttribute("langbase")).getString(
					   "_TOP"));
		top.addActionListener(new ActionListener() {
				                public void actionPerformed(ActionEvent e) {
									targetField.setText("_top");
				                }
				            });
		targetMenu.add(top);
		JMenuItem blank = new JMenuItem(((LangBase) getAttribute("langbase")).getString(
					   "_BLANK"));
		blank.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					targetField.setText("_blank");
				}
			});
		targetMenu.add(blank);

		JMenuItem parent = new JMenuItem(((LangBase) getAttribute("langbase")).getString(
					   "_PARENT"));
		parent.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					targetField.setText("_parent");
				}
			});
		targetMenu.add(parent);
	}

	/**
	 * Copies incoming attributes into the widgets; a null attribute leaves the widget at its
	 * freshly built state. The casts expect String for title, basehref, basetarget and bgimageurl,
	 * Color for the five colours, and Boolean for watermark.
	 */
	private void populateFields() {
		String title = (String) getAttribute("title");
		if (title != null) {
			titleField.setText(title);
		}
		String base = (String) getAttribute("basehref");
		if (base != null) {
			baseHrefField.setText(base);
		}
		String target = (String) getAttribute("basetarget");
		if (target != null) {
			targetField.setText(target);
		}
		Color textcolor = (Color) getAttribute("textcolor");
		// Colours go in through ColorButton.setColor, which is why the button fields must hold
		// ColorButton instances.
		if (textcolor != null) {
			((ColorButton) textColorButton).setColor(textcolor);
		}
		Color backgroundcolor = (Color) getAttribute("bgcolor");
		if (backgroundcolor != null) {
			((ColorButton) bgColorButton).setColor(backgroundcolor);
		}
		Color linkcolor = (Color) getAttribute("linkcolor");
		if (linkcolor != null) {
			((ColorButton) linkColorButton).setColor(linkcolor);
		}
		Color alinkcolor = (Color) getAttribute("alinkcolor");
		if (alinkcolor != null) {
			((ColorButton) activeLinkButton).setColor(alinkcolor);
		}
		Color vlinkcolor = (Color) getAttribute("vlinkcolor");
		if (vlinkcolor != null) {
			((ColorButton) visitedLinkButton).setColor(vlinkcolor);
		}
		String imagesrc = (String) getAttribute("bgimageurl");
		if(imagesrc != null) {
			bgImageField.setText(imagesrc);
		}
		Boolean watermark = (Boolean) getAttribute("watermark");
		if(watermark != null) {
			watermarkCheckBox.setSelected(watermark.booleanValue());
		}
	}

	/**
	 * Inverse of populateFields, called before dispose on acceptance so the attributes are ready
	 * when show() returns. Text that is empty or only whitespace becomes a null attribute: a title
	 * of three spaces trims to length 0 and clears title, while " Home " is stored untrimmed.
	 */
	private void saveFields() {
		String title = titleField.getText();
		if (title != null && title.trim().length() > 0) {
			setAttribute("title", title);
		}
		else {
			setAttribute("title", null);
		}
		String base = baseHrefField.getText();
		if (base != null && base.trim().length() > 0) {
			setAttribute("basehref",base);
		}
		else {
			setAttribute("basehref", null);
		}
		String target = targetField.getText();
		if (target != null && target.trim().length() > 0) {
			setAttribute("basetarget", target);
		}
		else {
			setAttribute("basetarget", null);
		}
		// getColor returns Object. Anything that is not a Color, including null, clears the
		// attribute, so a button with no colour removes textcolor.
		Object textcolor = ((ColorButton) textColorButton).getColor();
		if (textcolor instanceof Color) {
			setAttribute("textcolor", textcolor);
		}
		else {
			setAttribute("textcolor", null);
		}
		Object bgcolor = ((ColorButton) bgColorButton).getColor();
		if (bgcolor instanceof Color) {
			setAttribute("bgcolor", bgcolor);
		}
		else {
			setAttribute("bgcolor", null);
		}
		Object linkcolor = ((ColorButton) linkColorButton).getColor();
		if (linkcolor instanceof Color) {
			setAttribute("linkcolor", linkcolor);
		}
		else {
			setAttribute("linkcolor", null);
		}
		Object alinkcolor = ((ColorButton) activeLinkButton).getColor();
		if (alinkcolor instanceof Color) {
			setAttribute("alinkcolor", alinkcolor);
		}
		else {
			setAttribute("alinkcolor", null);
		}
		Object vlinkcolor = ((ColorButton) visitedLinkButton).getColor();
		if (vlinkcolor instanceof Color) {
			setAttribute("vlinkcolor", vlinkcolor);
		}
		else {
			setAttribute("vlinkcolor", null);
		}
		String imagesrc = bgImageField.getText();
		if (imagesrc != null && imagesrc.trim().length() > 0) {
			setAttribute("bgimageurl", imagesrc);
		}
		else {
			setAttribute("bgimageurl", null);
		}

		// An unchecked box stores null rather than false, so watermark is either absent or TRUE;
		// populateFields treats both absent and false as unchecked.
		if(watermarkCheckBox.isSelected()) {
			setAttribute("watermark", new Boolean(true));
		}
		else {
			setAttribute("watermark", null);
		}
	}


	/**
	 * Inset and gap values for initComponents; VALUE_TWO gives the base and target labels a
	 * 2-pixel top inset.
	 */
	final int VALUE_ZERO = 0;
	final int VALUE_ONE = 1;
	final int VALUE_TWO = 2;
	final int VALUE_THREE = 3;
	final int VALUE_FOUR = 4;

	/**
	 * Builds and shows the owner's widgets and reports the outcome through accepted. It must be
	 * constructed before the owner fills or reads any widget.
	 */
	public static class PagePropertiesDialog extends JDialog {
		/**
		 * accepted is set to false before the widgets exist, so any close path other than OK or an
		 * accepting Enter reports rejection.
		 */
		public PagePropertiesDialog(PageProperties owner, Frame frame, String title, boolean modal) {
			super(frame, title, modal);
			this.owner = owner;
			accepted = false;
			initComponents();
		}

		/**
		 * Creates every widget in the owner, wires the listeners, and lays out three tabs
		 * (general, colours, background) using GridBagLayouts in which a REMAINDER gridwidth ends
		 * a row. owner.application and owner.bean must already be set.
		 */
		private void initComponents() {
			GridBagConstraints gridBagConstraints;

			owner.buttonPanel = new JPanel();
			owner.okButton = new JButton();
			owner.cancelButton = new JButton();
			owner.tabbedPane = new JTabbedPane();
			owner.generalPanel = new JPanel();
			owner.titleLabel = new JLabel();
			owner.titleField = new JTextField();
			owner.baseHrefLabel = new JLabel();
			owner.baseHrefField = new JTextField();
			owner.targetLabel = new JLabel();
			owner.targetField = new JTextField();
			owner.targetBrowseButton = new JButton();

			owner.generalGlueLabel = new JLabel();
			owner.colorsPanel = new JPanel();
			owner.textColorLabel = new JLabel();
			owner.textColorButton = new ColorButton(owner.application);
			owner.linkColorLabel = new JLabel();
			owner.linkColorButton = new ColorButton(owner.application);
			owner.backgroundColorLabel = new JLabel();
			owner.bgColorButton = new ColorButton(owner.application);
			owner.visitedLinkLabel = new JLabel();
			owner.visitedLinkButton = new ColorButton(owner.application);
			owner.visitedSpacerLabel = new JLabel();
			owner.spacerLabel = new JLabel();
			owner.activeLinkLabel = new JLabel();
			owner.activeLinkButton = new ColorButton(owner.application);
			owner.colorsGlueLabel = new JLabel();
			owner.backgroundPanel = new JPanel();
			owner.watermarkCheckBox = new JCheckBox();
			owner.bgImageField = new JTextField();
			owner.backgroundGlueLabel = new JLabel();

			// One shared DialogKeyHandler goes on the tabbed pane, the four text fields, OK,
			// Cancel, the target button and the watermark box. Enter in any of them accepts and
			// Escape cancels; the colour buttons and the two browse buttons do not get it.
			keyListener = new DialogKeyHandler(this);
			// Closing through the window frame disposes without touching accepted, which therefore
			// stays false.
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			owner.tabbedPane.addKeyListener(keyListener);

			owner.buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			owner.okButton.setText(((LangBase) owner.getAttribute("langbase")).getString(
					   "BTN_OK"));
			owner.okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onOk(e);
				}
			});
			owner.okButton.addKeyListener(keyListener);
			owner.buttonPanel.add(owner.okButton);
			owner.cancelButton.setText(((LangBase) owner.getAttribute("langbase")).getString(
					   "BTN_CANCEL"));
			owner.cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onCancel(e);
				}
			});
			owner.cancelButton.addKeyListener(keyListener);
			owner.buttonPanel.add(owner.cancelButton);

			getContentPane().add(owner.buttonPanel, BorderLayout.SOUTH);

			owner.generalPanel.setLayout(new GridBagLayout());
			owner.titleLabel.setText(((LangBase) owner.getAttribute("langbase")).getString(
					   "TITLE"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			// Title row: labels get a top inset of 5 here and 2 on later rows, and fill vertically
			// to match the height of their field.
			gridBagConstraints.insets = new Insets(5, 5, owner.VALUE_ZERO, 5);
			owner.generalPanel.add(owner.titleLabel, gridBagConstraints);
			owner.titleField.setColumns(20);
			owner.titleField.addKeyListener(keyListener);
			gridBagConstraints = new GridBagConstraints();
			// REMAINDER ends the first row after the title field, and weightx 1.0 gives this
			// column the spare width.
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.weightx = 1.0D;
			gridBagConstraints.insets = new Insets(5, owner.VALUE_ZERO,
					5, owner.VALUE_ZERO);
			owner.generalPanel.add(owner.titleField, gridBagConstraints);
			owner.baseHrefLabel.setText(((LangBase) owner.getAttribute("langbase")).getString(
					   "BASE"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets = new Insets(owner.VALUE_TWO, 5,
					owner.VALUE_ZERO, 5);
			owner.generalPanel.add(owner.baseHrefLabel, gridBagConstraints);

			owner.baseHrefField.setColumns(20);
			owner.baseHrefField.addKeyListener(keyListener);
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets = new Insets(owner.VALUE_ZERO, owner.VALUE_ZERO,
					5, owner.VALUE_ZERO);
			owner.generalPanel.add(owner.baseHrefField, gridBagConstraints);

			owner.targetLabel.setText(((LangBase) owner.getAttribute("langbase")).getString(
					   "TARGET"));
			// The target label keeps default constraints (centred, no fill), and the target field
			// does not end its row, so the browse button can sit beside it.
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.insets = new Insets(owner.VALUE_TWO, 5,
					owner.VALUE_ZERO, 5);
			owner.generalPanel.add(owner.targetLabel, gridBagConstraints);

			owner.targetField.setColumns(20);
			owner.targetField.addKeyListener(keyListener);
			gridBagConstraints = new GridBagConstraints();

			gridBagConstraints.insets = new Insets(owner.VALUE_ZERO, owner.VALUE_ZERO,
					owner.VALUE_ZERO, 5);
			owner.generalPanel.add(owner.targetField, gridBagConstraints);

			// The icon is loaded through owner.bean, which is why show() reads bean before
			// building the dialog.
			Image browseTargetIcon = ImageLoader.loadResourceImage(owner.bean,
			                                                "icons/target_link.gif",
			                                                null);

			owner.targetBrowseButton.setIcon(
					new ImageIcon(browseTargetIcon));
			owner.targetBrowseButton.addKeyListener(keyListener);
			// The target button has no action listener; its popup opens only through
			// TargetLinkMouseHandler.
			owner.targetBrowseButton.addMouseListener(new TargetLinkMouseHandler(
					this));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.weightx = 1.0D;
			gridBagConstraints.insets = new Insets(owner.VALUE_ZERO, owner.VALUE_ZERO,
					5, owner.VALUE_ZERO);
			owner.generalPanel.add(owner.targetBrowseButton, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.weighty = 1.0D;
			owner.generalPanel.add(owner.generalGlueLabel, gridBagConstraints);

			owner.tabbedPane.addTab(((LangBase) owner.getAttribute("langbase")).getString(
					"GENERAL"), null, owner.generalPanel, null);

			owner.colorsPanel.setLayout(new GridBagLayout());

			owner.textColorLabel.setText(((LangBase) owner.getAttribute("langbase")).getString(
					"TEXT"));
			// The colour tab is a grid of three rows and four columns: text and link on row one,
			// background and visited on row two, and two spacers plus active link on row three.
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets = new Insets(5, 5,
					owner.VALUE_ZERO, 5);
			owner.colorsPanel.add(owner.textColorLabel, gridBagConstraints);

			owner.textColorButton.setIconTextGap(owner.VALUE_ZERO);
			owner.textColorButton.setMargin(new Insets(owner.VALUE_ZERO, owner.VALUE_ZERO,
					owner.VALUE_ZERO, owner.VALUE_ZERO));
			// Each colour button gets a key handler and a mouse handler bound to the same property
			// key. That key decides which owner picker field the handler fills and under which
			// property show() stores its custom colours.
			owner.textColorButton.addKeyListener(new ColorKeyHandler(this,
					(ColorButton) owner.textColorButton, "pageproptextcolor"));
			owner.textColorButton.addMouseListener(new ColorMouseHandler(this,
					(ColorButton) owner.textColorButton, "pageproptextcolor"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			// A right inset of 20 separates the text colour column from the link column; the
			// background button uses 10.
			gridBagConstraints.insets = new Insets(5, owner.VALUE_ZERO,
					owner.VALUE_ZERO, 20);
			owner.colorsPanel.add(owner.textColorButton, gridBagConstraints);

			owner.linkColorLabel.setText(((LangBase) owner.getAttribute("langbase")).getString(
					"HYPERLINK"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets = new Insets(5, owner.VALUE_ZERO,
					owner.VALUE_ZERO, 5);
			owner.colorsPanel.add(owner.linkColorLabel, gridBagConstraints);

			owner.linkColorButton.setMargin(new Insets(owner.VALUE_ZERO, owner.VALUE_ZERO,
					owner.VALUE_ZERO, owner.VALUE_ZERO));
			owner.linkColorButton.addKeyListener(new ColorKeyHandler(this,
					(ColorButton) owner.linkColorButton, "pageproplinkcolor"));
			owner.linkColorButton.addMouseListener(new ColorMouseHandler(this,
					(ColorButton) owner.linkColorButton, "pageproplinkcolor"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.weightx = 1.0D;
			gridBagConstraints.insets = new Insets(5, owner.VALUE_ZERO,
					owner.VALUE_ZERO, owner.VALUE_ZERO);
			owner.colorsPanel.add(owner.linkColorButton, gridBagConstraints);

			owner.backgroundColorLabel.setText(((LangBase) owner.getAttribute("langbase")).getString(
					"BACKGROUND"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets = new Insets(5, 5,
					owner.VALUE_ZERO, 5);
			owner.colorsPanel.add(owner.backgroundColorLabel, gridBagConstraints);

			owner.bgColorButton.setIconTextGap(owner.VALUE_ZERO);
			owner.bgColorButton.setMargin(new Insets(owner.VALUE_ZERO, owner.VALUE_ZERO,
					owner.VALUE_ZERO, owner.VALUE_ZERO));
			owner.bgColorButton.addKeyListener(new ColorKeyHandler(this,
					(ColorButton) owner.bgColorButton, "pagepropbgcolor"));
			owner.bgColorButton.addMouseListener(new ColorMouseHandler(this,
					(ColorButton) owner.bgColorButton, "pagepropbgcolor"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets = new Insets(5, owner.VALUE_ZERO,
				   owner.VALUE_ZERO, 10);
			owner.colorsPanel.add(owner.bgColorButton, gridBagConstraints);

			owner.visitedLinkLabel.setText(((LangBase) owner.getAttribute("langbase")).getString(
					"VISITED_LINK"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets = new Insets(5,
					owner.VALUE_ZERO, owner.VALUE_ZERO, 5);
			owner.colorsPanel.add(owner.visitedLinkLabel, gridBagConstraints);

			owner.visitedLinkButton.setMargin(new Insets(owner.VALUE_ZERO, owner.VALUE_ZERO,
					owner.VALUE_ZERO, owner.VALUE_ZERO));
			owner.visitedLinkButton.addKeyListener(new ColorKeyHandler(this,
					(ColorButton) owner.visitedLinkButton, "pagepropvisitcolor"));
			owner.visitedLinkButton.addMouseListener(new ColorMouseHandler(this,
					(ColorButton) owner.visitedLinkButton, "pagepropvisitcolor"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.weightx = 1.0D;
			gridBagConstraints.insets = new Insets(5, owner.VALUE_ZERO,
					owner.VALUE_ZERO, owner.VALUE_ZERO);
			owner.colorsPanel.add(owner.visitedLinkButton, gridBagConstraints);

			// The two spacers take columns one and two of the last row; without them the
			// active-link pair would move to the left edge.
			gridBagConstraints = new GridBagConstraints();
			owner.colorsPanel.add(owner.visitedSpacerLabel, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			owner.colorsPanel.add(owner.spacerLabel, gridBagConstraints);

			owner.activeLinkLabel.setText(((LangBase) owner.getAttribute("langbase")).getString(
				   "ACTIVE_LINK"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets
					= new Insets(5, owner.VALUE_ZERO,
						   owner.VALUE_ZERO, owner.VALUE_ZERO);
			owner.colorsPanel.add(owner.activeLinkLabel,
					gridBagConstraints);

			owner.activeLinkButton.setMargin(new Insets(owner.VALUE_ZERO, owner.VALUE_ZERO,
					owner.VALUE_ZERO, owner.VALUE_ZERO));
			owner.activeLinkButton.addKeyListener(new ColorKeyHandler(this,
					(ColorButton) owner.activeLinkButton, "pagepropactivecolor"));
			owner.activeLinkButton.addMouseListener(new ColorMouseHandler(this,
					(ColorButton) owner.activeLinkButton, "pagepropactivecolor"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.weightx = 1.0D;
			gridBagConstraints.insets = new Insets(5, owner.VALUE_ZERO,
					owner.VALUE_ZERO, owner.VALUE_ZERO);
			owner.colorsPanel.add(owner.activeLinkButton, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.weighty = 1.0D;
			owner.colorsPanel.add(owner.colorsGlueLabel, gridBagConstraints);

			owner.tabbedPane.addTab(((LangBase) owner.getAttribute("langbase")).getString("PP_COLORS"), owner.colorsPanel);

			owner.backgroundPanel.setLayout(new GridBagLayout());

			// The background tab starts with the source label and the URL field on one row.
			JLabel backgroundHref = new JLabel(((LangBase) owner.getAttribute("langbase")).getString("SOURCE"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets = new Insets(owner.VALUE_ZERO, 5,owner.VALUE_ZERO, 5);
			owner.backgroundPanel.add(backgroundHref, gridBagConstraints);

			owner.bgImageField.setColumns(15);
			owner.bgImageField.addKeyListener(keyListener);
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets = new Insets(5, 5, owner.VALUE_ZERO, 5);
			owner.backgroundPanel.add(owner.bgImageField, gridBagConstraints);

			// usedButton is 0 when the file-system button was placed on the source row, and 1
			// otherwise; it decides where the repository button goes. With file browsing and an
			// IMAGE node, the layout is field and file button on one row, then the watermark box
			// and the repository button. Without file browsing, field and repository button share
			// a row and the watermark box sits alone below.
			int usedButton = 0;
			if (((EditorSettings)owner.getAttribute("application")).allowsFileSystemBrowsing()) {
				owner.browseFsButton = new JButton(((LangBase)owner.getAttribute("langbase")).getString("BROWSE_FS"));
				owner.browseFsButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onBrowseFileSystem(e);
					}
				});
				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
				gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
				gridBagConstraints.insets = new Insets(5, owner.VALUE_ZERO, owner.VALUE_ZERO, 5);
				owner.backgroundPanel.add(owner.browseFsButton, gridBagConstraints);
			}
			else {
				usedButton = 1;
			    if (((EditorSettings)owner.getAttribute("application")).getNode("IMAGE")!= null) {
					owner.browseImageButton = new JButton(((LangBase)owner.getAttribute("langbase")).getString("BROWSE_IR"));
					owner.browseImageButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onBrowseImage(e);
						}
					});
					gridBagConstraints = new GridBagConstraints();
					gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
					gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
					gridBagConstraints.insets = new Insets(5, owner.VALUE_ZERO, owner.VALUE_ZERO, 5);
					owner.backgroundPanel.add(owner.browseImageButton, gridBagConstraints);
				}
			}

			owner.watermarkCheckBox.setText(((LangBase)owner.getAttribute("langbase")).getString("DISPLAY_WATERMARK"));
			owner.watermarkCheckBox.addKeyListener(keyListener);
			gridBagConstraints = new GridBagConstraints();
			// gridwidth 2 leaves room after the watermark box for the repository button added
			// below; in every other case the check box ends its row and takes the spare width.
			if (usedButton==0 && ((EditorSettings)owner.getAttribute("application")).getNode("IMAGE")!= null) {
			gridBagConstraints.gridwidth = 2;
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			}
			else {
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
			gridBagConstraints.weightx = 1.0D;
 			}
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets = new Insets(owner.VALUE_ZERO, 5, owner.VALUE_ZERO, owner.VALUE_ZERO);
			owner.backgroundPanel.add(owner.watermarkCheckBox, gridBagConstraints);
			// Same test as above, so this button is created exactly when the check box was given
			// width 2.
			if (usedButton==0 && ((EditorSettings)owner.getAttribute("application")).getNode("IMAGE")!= null) {
				owner.browseImageButton = new JButton(((LangBase)owner.getAttribute("langbase")).getString("BROWSE_IR"));
				owner.browseImageButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onBrowseImage(e);
					}
				});
				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.insets = new Insets(5, owner.VALUE_ZERO, owner.VALUE_ZERO, 5);
				gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
				gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
				gridBagConstraints.weightx = 1.0D;
				owner.backgroundPanel.add(owner.browseImageButton, gridBagConstraints);
			}

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.weighty = 1.0D;
			owner.backgroundPanel.add(owner.backgroundGlueLabel, gridBagConstraints);

			owner.tabbedPane.addTab(((LangBase) owner.getAttribute("langbase")).getString("BACKGROUND"), owner.backgroundPanel);

			getContentPane().add(owner.tabbedPane, java.awt.BorderLayout.CENTER);

			// pack sizes the dialog to the laid-out tabs before resizing is locked; the OK and
			// Cancel row sits in the content pane's SOUTH slot.
			pack();
			setResizable(false);
		}

		// Escape closes the dialog
		protected JRootPane createRootPane() {
			// JDialog calls this override while it is being constructed, so the Escape binding
			// covers the whole window, including the colour and browse buttons that lack the
			// shared key handler. Disposing here leaves accepted false.
			JRootPane rootPane = new JRootPane();
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
			rootPane.getActionMap().put("dispose", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			return rootPane;
		}

		/**
		 * Created in initComponents before any widget registers it, and shared by all of them.
		 */
		DialogKeyHandler keyListener;

		/**
		 * Enter on the Cancel button rejects; Enter on any other registered widget sets accepted
		 * and saves the fields before dispose. Escape rejects.
		 */
		static class DialogKeyHandler extends KeyAdapter {
			private final PagePropertiesDialog dialog;

			DialogKeyHandler(PagePropertiesDialog dialog) {
				this.dialog = dialog;
			}

			public void keyPressed(KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
					// The source is compared with the Cancel button so that pressing Enter while
					// Cancel has focus cancels instead of saving.
					if(evt.getSource().equals(dialog.owner.cancelButton)) {
						dialog.accepted = false;
					}
					else {
						dialog.accepted = true;
						// saveFields runs before dispose so the attributes are in place by the
						// time show() resumes.
						dialog.owner.saveFields();
					}
					dialog.dispose();
				}
				else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
					dialog.accepted = false;
					dialog.dispose();
				}
			}
		}

		/**
		 * Opens a colour picker just below its button when Enter or Space is pressed on it, and
		 * writes an accepted colour back into the button.
		 */
		protected static class ColorKeyHandler extends KeyAdapter {
			ColorButton colorButton;
			Color white = new Color(0xffffff);
			String hint = null;
			Object extra = null;
			String extraName = null;
			Point location = new Point();
			String propertyKey;
			ColorChooser chooser;
			private final PagePropertiesDialog dialog;

			public ColorKeyHandler(PagePropertiesDialog dialog, ColorButton colorButton, String propertyKey) {
				this.dialog = dialog;
				this.colorButton = colorButton;
				this.propertyKey = propertyKey;
			}

			/**
			 * Creates the picker through the application's toolbar and records it in the owner
			 * field that matches propertyKey. A key outside the five listed leaves the owner
			 * fields unchanged, so show() would not store that picker's colours.
			 */
			private void loadColorPicker() {
				chooser = (ColorChooser)dialog.owner.application.getToolbar().createColorPicker((Hashtable) null);
				if (propertyKey.equals("pageproptextcolor")) dialog.owner.textColorPicker = chooser;
				else if (propertyKey.equals("pagepropbgcolor")) dialog.owner.bgColorPicker = chooser;
				else if (propertyKey.equals("pageproplinkcolor")) dialog.owner.linkColorPicker = chooser;
				else if (propertyKey.equals("pagepropvisitcolor")) dialog.owner.visitedColorPicker = chooser;
				else if (propertyKey.equals("pagepropactivecolor")) dialog.owner.activeColorPicker = chooser;
			}

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER ||
						e.getKeyCode()==KeyEvent.VK_SPACE) {
					// Called with a null event, so ColorButton.mouseExited must not use its
					// argument.
					colorButton.mouseExited(null);
					// The location is the button's bottom-left corner on screen: a button at (300,
					// 180) with height 22 puts the picker at (300, 202).
					location.x = colorButton.getLocationOnScreen().x;
					location.y = colorButton.getLocationOnScreen().y +
							 colorButton.getSize().height;

					Object value = colorButton.getColor();
					// With no current colour, the picker starts from the store's default colour;
					// the button itself changes only if the picker is accepted.
					if(value == null) {
						value = dialog.owner.application.getStore().getDefaultColor();
					}

					// The picker is created on first use and reused afterwards. Its attributes are
					// set again on every opening, so palette and history changes between openings
					// take effect.
					if (chooser == null) loadColorPicker();
					chooser.setAttribute("location",location);
			        chooser.setAttribute("standardcolors",dialog.owner.application.getColorPalette());
			        chooser.setAttribute("customcolors",dialog.owner.application.getHistory());
                  	chooser.setAttribute("automaticcolorenabled",Boolean.TRUE);
                  	chooser.setAttribute("customcolorsonly", dialog.owner.application.getAutoCorrect());
					chooser.setAttribute("color", value);
					chooser.setPropertyKey(propertyKey);

					if (chooser != null) {
						if (chooser.show()) {
							Object col = chooser.getAttribute("color");
							// An accepted picker may return a null colour, which clears the
							// button; saveFields then clears the matching attribute.
							colorButton.setColor(col==null?null:(Color)col);
						}
					}
					// When getAutoCorrect() returns false, the picker's customcolors vector is
					// written back into the application history, whether or not the picker was
					// accepted.
					if (!dialog.owner.application.getAutoCorrect()) {
					   dialog.owner.application.setHistory((Vector)chooser.getAttribute("customcolors"));
					}
				}
			}
		}

		/**
		 * Mouse counterpart of ColorKeyHandler, running the same sequence. Here the picker is
		 * typed as CustomBean and cast to ColorChooser only to set the property key.
		 */
		static class ColorMouseHandler extends MouseAdapter {
			ColorButton colorButton;
			Color white = new Color(0xffffff);
			String hint = null;
			Object extra = null;
			String extraName = null;
			Point location = new Point();
			String propertyKey;
			CustomBean chooser;
			private final PagePropertiesDialog dialog;

			public ColorMouseHandler(PagePropertiesDialog dialog, ColorButton colorButton, String propertyKey) {
				this.dialog = dialog;
				this.colorButton = colorButton;
				this.propertyKey = propertyKey;
			}

			private void loadColorPicker() {
				chooser = dialog.owner.application.getToolbar().createColorPicker((Hashtable) null);
				if (propertyKey.equals("pageproptextcolor")) dialog.owner.textColorPicker = chooser;
				else if (propertyKey.equals("pagepropbgcolor")) dialog.owner.bgColorPicker = chooser;
				else if (propertyKey.equals("pageproplinkcolor")) dialog.owner.linkColorPicker = chooser;
				else if (propertyKey.equals("pagepropvisitcolor")) dialog.owner.visitedColorPicker = chooser;
				else if (propertyKey.equals("pagepropactivecolor")) dialog.owner.activeColorPicker = chooser;
			}

			/**
			 * Fires on the release of any mouse button over the colour button, since no button
			 * check is made.
			 */
			public void mouseReleased(MouseEvent e) {
				colorButton.mouseExited(null);
				location.x = colorButton.getLocationOnScreen().x;
				location.y = colorButton.getLocationOnScreen().y +
						   colorButton.getSize().height;

				Object value = colorButton.getColor();
				if(value == null) {
					value = dialog.owner.application.getStore().getDefaultColor();
				}

				if (chooser == null) loadColorPicker();
				chooser.setAttribute("location",location);
				chooser.setAttribute("standardcolors",dialog.owner.application.getColorPalette());
				chooser.setAttribute("customcolors",dialog.owner.application.getHistory());
				chooser.setAttribute("automaticcolorenabled",Boolean.TRUE);
                chooser.setAttribute("customcolorsonly", dialog.owner.application.getAutoCorrect());
				chooser.setAttribute("color", value);
			   	((ColorChooser)chooser).setPropertyKey(propertyKey);

				if (chooser != null) {
					if (chooser.show()) {
						Object col = chooser.getAttribute("color");
						colorButton.setColor(col==null?null:(Color)col);
					}
				}
				if (!dialog.owner.application.getAutoCorrect()) {
					dialog.owner.application.setHistory((Vector)chooser.getAttribute("customcolors"));
				}
			 }
		}

		// On Linux the target menu opens on click, elsewhere on press
		static class TargetLinkMouseHandler extends MouseAdapter {
			/**
			 * Falls back to an empty string when reading the property is refused, which selects
			 * the press behaviour.
			 */
			String osName;
			private final PagePropertiesDialog dialog;

			public TargetLinkMouseHandler(PagePropertiesDialog dialog) {
				this.dialog = dialog;
				osName = "";
				try {
					osName = System.getProperty("os.name");
				}
				catch (SecurityException se) {}
			}

			/**
			 * The menu appears at the source component's lower-left corner: for a 24-pixel-high
			 * button, at offset (0, 24) relative to it.
			 */
			public void mousePressed(MouseEvent e) {
				if (!osName.startsWith("Linux") && e.getSource() == dialog.owner.targetBrowseButton) {
					dialog.owner.targetMenu.show(e.getComponent(), 0,
							e.getComponent().getSize().height);
				}
			}

			public void mouseClicked(MouseEvent e) {
				if (osName.startsWith("Linux") && e.getSource() == dialog.owner.targetBrowseButton) {
					dialog.owner.targetMenu.show(e.getComponent(), 0,
							e.getComponent().getSize().height);
				}
			}
		}

		/**
		 * false until onOk or an accepting Enter sets it; show() reads it after the modal
		 * setVisible returns.
		 */
		boolean accepted;

		/**
		 * Sets accepted and writes the widgets back to attributes before disposing, the same steps
		 * as an accepting Enter.
		 */
		final void onOk(ActionEvent evt) {
			accepted = true;
			owner.saveFields();
			dispose();
		}

		/**
		 * Only disposes; accepted is still false from construction.
		 */
		final void onCancel(ActionEvent evt) {
			dispose();
		}

		/**
		 * Opens the application's save chooser as an open dialog, starting from the stored browse
		 * path. JFileChooser uses a file's parent directory when it is given a file, so the stored
		 * file path reopens its folder.
		 */
		final void onBrowseFileSystem(ActionEvent evt) {
			JFileChooser fileChooser = ((EditorSettings)owner.getAttribute("application")).getSaveChooser();
			String browsePath = ((EditorSettings)owner.getAttribute("application")).getStoreProperties().getProperty("pagepropbrowsefs");
			if (browsePath != null) fileChooser.setCurrentDirectory(new File(browsePath));
			int ret = fileChooser.showOpenDialog(this);
			if (ret == JFileChooser.APPROVE_OPTION) {
				try {
					// The field receives a file: URL, while browsedPath keeps the plain path;
					// show() stores browsedPath only if the page dialog is accepted.
					owner.bgImageField.setText(fileChooser.getSelectedFile().toURL().toString());
					owner.browsedPath = fileChooser.getSelectedFile().toString();
				}
				catch (MalformedURLException mue) {
					// When the URL cannot be formed, the field and browsedPath both keep their
					// previous values.
					mue.printStackTrace();
				}
			}
		}

		/**
		 * Opens the repository tree for the IMAGE node with this dialog as parent, and writes the
		 * result of resolveUrl() into the source field once setVisible(true) returns.
		 */
		final void onBrowseImage(ActionEvent evt) {
			RepositoryTreeDialog repoDialog = new RepositoryTreeDialog("IMAGE", (EditorSettings)owner.getAttribute("application"), ((LangBase)owner.getAttribute("langbase")), this, ((LangBase)owner.getAttribute("langbase")).getString("BROWSE_IR"), true, true);
			// Kept hidden while it is positioned, so it first appears already centred over this
			// dialog.
			repoDialog.setVisible(false);
			CustomDialogUtil.centerOnComponent(this, repoDialog);
			repoDialog.setVisible(true);
			owner.bgImageField.setText(repoDialog.resolveUrl());
		}

		/**
		 * The PageProperties whose widget fields this dialog creates and reads; as a nested class,
		 * the dialog writes its private fields directly.
		 */
		private final PageProperties owner;
    }

   /**
    * The plain path of the last file approved in onBrowseFileSystem; stored under pagepropbrowsefs
    * by show() on acceptance and used as the chooser's starting point the next time.
    */
   private String browsedPath = null;

}
