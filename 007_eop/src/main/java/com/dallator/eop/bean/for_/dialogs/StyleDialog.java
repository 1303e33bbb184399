/*
 * Runs a modal editor over a document's style rules and hands the edited set back to its caller.
 * doDialog reads the frame, application and window-setting attributes, builds two color buttons
 * and a StyleEditor, and the StyleEditor constructor loads each non-empty StyleRule from the
 * "style" attribute into styleTable, keyed by its trimmed selector. Every styleTable value is a
 * Vector holding a state code, the StyleRule, a table of the properties that have their own
 * controls, and a table of the remaining properties; loaded entries add a fifth element listing
 * those remaining names. The checkboxes, combos, color buttons and property-list buttons write
 * each edit into the entry of the selected list row. When OK closes the editor, doDialog stores
 * styleTable in the "styleTable" attribute and returns true.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.for_.popup.ColorSwatchButton;
import com.dallator.eop.bean.for_.popup.DoubleLinePanel;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.for_.EditorConstants;
import com.dallator.eop.editor.if_.StyleRule;
import com.dallator.eop.editor.util.ColorNames;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Holds the widgets and shared tables that the nested StyleEditor fills and reads. The fields are
 * package-visible so the editor's listeners can reach them through its dialog reference. doDialog
 * sets application and the two color buttons before any other member uses them.
 */
public class StyleDialog extends CustomBean {
	/**
	 * These five values match the Integer literals the editor stores at index 0 of each styleTable
	 * entry: 0 for a rule loaded unchanged, 1 once it is edited, 2 after a rename, 3 after a
	 * delete and 4 for an entry first created in this dialog.
	 */
	final int STATE_NEW = 0;
	final int STATE_MODIFIED = 1;
	final int STATE_RENAMED = 2;
	final int STATE_DELETED = 3;
	final int STATE_CREATED = 4;

	Vector pendingStyles = new Vector();
	/**
	 * Set by doDialog from the "application" attribute. Every localized label, the font list,
	 * selector validation and the color dialog go through it, so it must be non-null before
	 * StyleEditor is constructed.
	 */
	EditorState application = null;
	/**
	 * Created on the first color-button click and reused for later clicks, so its attributes are
	 * set again before each use.
	 */
	CustomBean colorDialog = null;
	/**
	 * Passed to the color dialog factory when the picker is first created; each AttributeDialog
	 * construction replaces it with a fresh empty Hashtable.
	 */
	Hashtable colorDialogState = null;
	/**
	 * Shows the selector names on the left; its model is styleListModel, and its selection decides
	 * which styleTable entry every control edits.
	 */
	JList styleList = new JList();
	
	JLabel styleSelectorLabel = null;
	JLabel htmlTagsLabel = null;
	JLabel nameSelectorLabel = null;
	JComboBox styleSelector = null;
	JTextField nameField = null;
	JButton newStyleButton = null;
	JButton renameStyleButton = null;
	JButton deleteStyleButton = null;
	
	JLabel propertiesLabel = null;
	JLabel fontLabel = null;
	JLabel fontSizeLabel = null;
	JComboBox fontCombo = null;
	JComboBox fontSizeCombo = null;
	JCheckBox boldCheckBox = null;
	JCheckBox italicCheckBox = null;
	JCheckBox underlineCheckBox = null;
	ColorSwatchButton foregroundColorButton = null;
	ColorSwatchButton backgroundColorButton = null;
	JLabel fontColorLabel = null;
	JLabel backgroundColorLabel = null;
	
	JLabel advancedPropLabel = null;
	JList propertyList = null;
	JButton addPropButton = null;
	JButton modifyPropButton = null;
	JButton removePropButton = null;
	
	JButton okButton = null;
	JButton cancelButton = null;

	/**
	 * Rows have the form name:value, one per property without its own control; the remove and
	 * modify handlers split rows at the first colon.
	 */
	DefaultListModel propertyListModel = new DefaultListModel();
	DefaultListModel styleListModel = new DefaultListModel();

	boolean initialized;

	protected MessageDialog errorDialog = null;
	Vector styleEntries = null;
	String lastStyleName = null;
	/**
	 * Taken from EditorConstants.CssProperty.tagNames. It fills the tag selector combo and decides
	 * whether a bare name typed by the user stays as it is or gets a leading dot.
	 */
	Vector fontNames = EditorConstants.CssProperty.tagNames;
	/**
	 * Keyed by selector text as it appears in the style list, trimmed and, for loaded rules,
	 * without a leading asterisk. Entries marked deleted or renamed stay in the table so they
	 * reach the caller; only a rename removes the old key.
	 */
	Hashtable styleTable = null;
	
	/**
	 * The Swing dialog that does all the work. It keeps no widgets of its own and builds
	 * everything into the fields of the owning StyleDialog, and doDialog reads its confirmed flag
	 * after the modal setVisible call returns.
	 */
	protected static class StyleEditor extends JDialog implements ActionListener, KeyListener {

		protected boolean confirmed;
		
		private final StyleDialog dialog;
		
		public StyleEditor(StyleDialog dialog, Frame parent, String title, boolean modal) {
			super(parent,title,modal);
			this.dialog = dialog;
			
			// Stays false unless the OK button is pressed; closing the window, pressing Escape and
			// pressing Cancel all leave the editor unconfirmed.
			confirmed = false;
			
			// Closing the window only disposes it, so doDialog sees confirmed still false and does
			// not store styleTable.
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					dispose();
				}
			});
			
			/*

			Initialisierung

			Start

			*/
			
			dialog.styleSelectorLabel = new JLabel(dialog.application.getLangBase().getString("STYLE_SELECTOR"));
			// Every label and button text is looked up through dialog.application, which doDialog
			// sets before it builds this editor; without it these lines would throw.
			dialog.htmlTagsLabel = new JLabel(dialog.application.getLangBase().getString("HTML_TAGS"));
			dialog.nameSelectorLabel = new JLabel(dialog.application.getLangBase().getString("NAME_SELECTOR"));
			dialog.styleSelector = new JComboBox();
			dialog.nameField = new JTextField(27);
			dialog.newStyleButton = new JButton(dialog.application.getLangBase().getString("NEW_STYLE"));
			dialog.renameStyleButton = new JButton(dialog.application.getLangBase().getString("CHANGE_STYLE_NAME"));
			dialog.deleteStyleButton = new JButton(dialog.application.getLangBase().getString("DELETE_STYLE"));
			
			dialog.propertiesLabel = new JLabel(dialog.application.getLangBase().getString("STYLE_PROPERTIES"));
			dialog.fontLabel = new JLabel(dialog.application.getLangBase().getString("FONT"));
			dialog.fontSizeLabel = new JLabel(dialog.application.getLangBase().getString("FONT_SIZE"));
			dialog.fontCombo = new JComboBox();
			dialog.fontSizeCombo = new JComboBox();
			dialog.boldCheckBox = new JCheckBox(dialog.application.getLangBase().getString("FONT_BOLD"));
			dialog.italicCheckBox = new JCheckBox(dialog.application.getLangBase().getString("FONT_ITALIC"));
			dialog.underlineCheckBox = new JCheckBox(dialog.application.getLangBase().getString("FONT_UNDERLINE"));
			
			dialog.fontColorLabel = new JLabel(dialog.application.getLangBase().getString("FONT_COLOR")); 
			dialog.backgroundColorLabel = new JLabel(dialog.application.getLangBase().getString("BACKGROUND_COLOR"));
			
			dialog.advancedPropLabel = new JLabel(dialog.application.getLangBase().getString("ADVANCED_STYLE_PROP"));
			dialog.propertyList = new JList(dialog.propertyListModel);
			dialog.addPropButton = new JButton(dialog.application.getLangBase().getString("ADD_PROP"));
			dialog.modifyPropButton = new JButton(dialog.application.getLangBase().getString("MODIFY_PROP"));
			dialog.removePropButton = new JButton(dialog.application.getLangBase().getString("REMOVE_PROP"));
			
			dialog.okButton = new JButton(dialog.application.getLangBase().getString("BTN_OK"));
			dialog.cancelButton = new JButton(dialog.application.getLangBase().getString("BTN_CANCEL"));
			
			// The editor and nearly every control share this key listener, so Enter and Escape
			// behave the same wherever focus sits.
			this.addKeyListener(this);
			
			dialog.styleList.setModel(dialog.styleListModel);
			dialog.styleList.addKeyListener(this);
			dialog.styleSelector.addKeyListener(this);
			// The item and action listeners registered from here on are inner classes that write
			// straight into the selected style's styleTable entry.
			dialog.styleSelector.addItemListener(new StyleSelectorItemListener());
			dialog.nameField.addKeyListener(this);
			dialog.newStyleButton.addKeyListener(this);
			dialog.renameStyleButton.addKeyListener(this);
			dialog.deleteStyleButton.addKeyListener(this);

			dialog.fontCombo.addKeyListener(this);
			dialog.fontCombo.addItemListener(new FontItemListener());
			dialog.fontSizeCombo.addKeyListener(this);
			dialog.fontSizeCombo.addItemListener(new FontSizeItemListener());
			dialog.boldCheckBox.addKeyListener(this);
			dialog.boldCheckBox.addItemListener(new BoldItemListener());
			dialog.italicCheckBox.addKeyListener(this);
			dialog.italicCheckBox.addItemListener(new ItalicItemListener());
			dialog.underlineCheckBox.addKeyListener(this);
			dialog.underlineCheckBox.addItemListener(new UnderlineItemListener());
			// The two color buttons must already exist here, which is why doDialog creates them
			// before calling this constructor.
			dialog.foregroundColorButton.addMouseListener(new ColorButtonMouseListener(this, dialog.foregroundColorButton));
			dialog.backgroundColorButton.addMouseListener(new ColorButtonMouseListener(this, dialog.backgroundColorButton));

			dialog.propertyList.addKeyListener(this);
			dialog.addPropButton.addKeyListener(this);
			dialog.modifyPropButton.addKeyListener(this);
			dialog.removePropButton.addKeyListener(this);
			
			dialog.okButton.addKeyListener(this);
			dialog.cancelButton.addKeyListener(this);
			dialog.okButton.addActionListener(new OkListener());
			dialog.cancelButton.addActionListener(new CancelListener());
			
			// Runs before the combos are filled and while the style list has no selection, so it
			// only sets the neutral, disabled state. Any item event it causes reaches
			// setStyleProperty, which returns when nothing is selected.
			disableControls();

			/*

			Initialisierung

			Ende

			*/

			/*

			Layout

			Start

			*/

			GridBagLayout layout = new GridBagLayout();
			// This one constraints object is reused for every top-level panel, so each panel
			// inherits any field that is not set again. For instance, the weights of 1 set for the
			// style list still apply to every later panel.
			GridBagConstraints constraints = new GridBagConstraints();
			getContentPane().setLayout(layout);

			//fontCombo
			dialog.fontCombo.addItem(dialog.application.getLangBase().getString("DF"));
			// Both font combos must be filled before the loading loop below, because isValidValue
			// accepts a font family or size only if it matches an item already in these combos.
			for(Enumeration fontNames = dialog.application.getEditorCore().getFontProvider().getFontFamilies(); fontNames.hasMoreElements();) {
				dialog.fontCombo.addItem((String)fontNames.nextElement());
			}
			// The first item is a localized placeholder for no font family; setStyleProperty
			// removes the property whenever it is selected.
			dialog.fontCombo.setSelectedItem(dialog.application.getLangBase().getString("DF"));

			//fontsizecombo
			dialog.fontSizeCombo.addItem(dialog.application.getLangBase().getString("NFZ"));
			// Sizes are plain point numbers. Stored sizes drop their pt suffix so they match these
			// items: 12pt is kept as 12.
			dialog.fontSizeCombo.addItem("8");
			dialog.fontSizeCombo.addItem("10");
			dialog.fontSizeCombo.addItem("12");
			dialog.fontSizeCombo.addItem("14");
			dialog.fontSizeCombo.addItem("18");
			dialog.fontSizeCombo.addItem("24");
			dialog.fontSizeCombo.addItem("36");
			dialog.fontSizeCombo.setSelectedItem(dialog.application.getLangBase().getString("NFZ"));

			//ColorConfiguration
			//Forecolor
			dialog.foregroundColorButton.addKeyListener(this);
			// A String value stands for no explicit color; the color listener swaps any String for
			// the editor's default color before opening the picker.
			dialog.foregroundColorButton.setValue("Automatic");

			//styleentries
			dialog.styleListModel.removeAllElements();
			// The empty first item means no tag is chosen; keyPressed resets the selector to it on
			// every key press.
			dialog.styleSelector.addItem("");
			for(int i = 0; i < dialog.fontNames.size(); i++) {
				dialog.styleSelector.addItem((String)dialog.fontNames.elementAt(i));
			}
			dialog.styleSelector.setSelectedItem("");

			// Added before the rows are loaded. Appending rows to the model does not change the
			// selection, so showStyle is not triggered while loading.
			dialog.styleList.addListSelectionListener(new StyleListSelectionListener());

			String key;
			// Rebuilt on every editor construction, so each doDialog call starts from the "style"
			// attribute alone.
			dialog.styleTable = new Hashtable();

			//Zur Ansicht der Styles.
			Enumeration s = (Enumeration)dialog.getAttribute("style");
			// The "style" attribute is expected to be an Enumeration of StyleRule; when it is null
			// the list starts empty.
			if(s != null) {
				while(s.hasMoreElements()) {
					StyleRule style = (StyleRule)s.nextElement();
					// Rules with no properties are skipped and never appear in the list.
					if(style.size() != 0) {
						Vector attributeVector = new Vector();
						Hashtable predefinedAttributesTable = new Hashtable();
						Hashtable styleHashTable = new Hashtable();
						Vector allStyles = new Vector();
						// Entry layout: index 0 is the state code, 1 the source rule, 2 the
						// properties with their own controls, 3 all other properties and 4 the
						// names held at index 3 in reading order. Loaded entries start at state 0.
						attributeVector.addElement(new Integer(0));
						attributeVector.addElement(style);
						Enumeration styles = style.getPropertyNames();
						while(styles.hasMoreElements()) {
							String stylename = (String)styles.nextElement();
							stylename = stylename.trim();
							// A property goes to the control table only when its value passes
							// isValidValue; otherwise it falls to the final else and appears in
							// the property list. For example, a font size of 11pt matches no size
							// item, so it becomes an advanced row instead of a combo selection.
							if(stylename.equalsIgnoreCase(EditorConstants.CssProperty.fontWeight) && isValidValue(stylename, style.getProperty(EditorConstants.CssProperty.fontWeight)))
								predefinedAttributesTable.put(EditorConstants.CssProperty.fontWeight, style.getProperty(EditorConstants.CssProperty.fontWeight));
							else if(stylename.equalsIgnoreCase(EditorConstants.CssProperty.color) && isValidValue(stylename, style.getProperty(EditorConstants.CssProperty.color)))
								predefinedAttributesTable.put(EditorConstants.CssProperty.color, style.getProperty(EditorConstants.CssProperty.color));
							else if(stylename.equalsIgnoreCase(EditorConstants.CssProperty.backgroundColor) && isValidValue(stylename, style.getProperty(EditorConstants.CssProperty.backgroundColor)))
								predefinedAttributesTable.put(EditorConstants.CssProperty.backgroundColor, style.getProperty(EditorConstants.CssProperty.backgroundColor));
							else if(stylename.equalsIgnoreCase(EditorConstants.CssProperty.fontStyle) && isValidValue(stylename, style.getProperty(EditorConstants.CssProperty.fontStyle)))
								predefinedAttributesTable.put(EditorConstants.CssProperty.fontStyle, style.getProperty(EditorConstants.CssProperty.fontStyle));
							else if(stylename.equalsIgnoreCase(EditorConstants.CssProperty.textDecoration) && isValidValue(stylename, style.getProperty(EditorConstants.CssProperty.textDecoration)))
								predefinedAttributesTable.put(EditorConstants.CssProperty.textDecoration, style.getProperty(EditorConstants.CssProperty.textDecoration));
							else if(stylename.equalsIgnoreCase(EditorConstants.CssProperty.fontFamily) && isValidValue(stylename, style.getProperty(EditorConstants.CssProperty.fontFamily)))
								predefinedAttributesTable.put(EditorConstants.CssProperty.fontFamily, style.getProperty(EditorConstants.CssProperty.fontFamily));
							else if(stylename.equalsIgnoreCase(EditorConstants.CssProperty.fontSize) && isValidValue(stylename, style.getProperty(EditorConstants.CssProperty.fontSize))) {
								// A size reaches this point only with a pt suffix and a number
								// present in the size combo, since isValidValue checks both. The
								// suffix is cut, so 14pt is stored as 14.
								String fontSize = style.getProperty(EditorConstants.CssProperty.fontSize);
								if(fontSize.endsWith("pt"))
									fontSize = fontSize.substring(0, fontSize.length()-2);
								predefinedAttributesTable.put(EditorConstants.CssProperty.fontSize, fontSize);
							} else {
								styleHashTable.put(stylename, style.getProperty(stylename));
								allStyles.addElement(stylename);
							}

						}
						attributeVector.addElement(predefinedAttributesTable);
						attributeVector.addElement(styleHashTable);
						attributeVector.addElement(allStyles);
						// The key drops one leading asterisk, so the selector *.note is stored and
						// listed as .note. If two rules share a key, the later one replaces the
						// table entry while the list shows the key twice.
						key = style.getSelector().trim();
						if(key.startsWith("*")) {
							key = key.substring(1, key.length());
						}
						dialog.styleTable.put(key, attributeVector);
						dialog.styleListModel.addElement(key);
					}
				}
			}
			// A fixed preferred size keeps the style list at 150 by 400 pixels inside the packed
			// dialog.
			JScrollPane scrollPane = new JScrollPane(dialog.styleList);
			scrollPane.setPreferredSize(new Dimension(150, 400));

			// Content pane grid: column 0 holds the style list across rows 0 to 2. Column 1 holds
			// the name panel, the basic property panel and the advanced property panel in rows 0
			// to 2. Row 3 is a separator and row 4 holds the OK and Cancel buttons, both spanning
			// two columns.
			JPanel stylePanel = new JPanel(new GridBagLayout());
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.gridheight = 3;
			constraints.gridwidth = 1;
			constraints.weightx = 1;
			constraints.weighty = 1;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			stylePanel.add(scrollPane, constraints);
			// These insets, fill and anchor are set after the scroll pane was added to stylePanel.
			// They affect stylePanel's own slot in the content pane and every panel added after
			// it.
			constraints.insets = new Insets(2, 2, 2, 2);
			constraints.fill = GridBagConstraints.BOTH;
			constraints.anchor = GridBagConstraints.WEST;
			layout.setConstraints(stylePanel, constraints);
			getContentPane().add(stylePanel);

			//Anfang von stylepanel

			JPanel mainPanel = new JPanel();
			GridBagLayout mainLayout = new GridBagLayout();
			GridBagConstraints mainConstraints = new GridBagConstraints();
			mainPanel.setLayout(mainLayout);

			JPanel stylePanel1 = new JPanel();
			GridLayout stylePanelLayout = new GridLayout(2,1);
			stylePanelLayout.setHgap(5);
			stylePanelLayout.setVgap(5);
			stylePanel1.setLayout(stylePanelLayout);
			stylePanel1.add(dialog.htmlTagsLabel);
			stylePanel1.add(dialog.styleSelector);

			JPanel stylePanel2 = new JPanel();
			GridLayout stylePanel2Layout = new GridLayout(2,1);
			stylePanel2Layout.setHgap(5);
			stylePanel2Layout.setVgap(5);
			stylePanel2.setLayout(stylePanel2Layout);
			stylePanel2.add(dialog.nameSelectorLabel);
			stylePanel2.add(dialog.nameField);

			JPanel stylePanel3 = new JPanel();
			GridLayout stylePanel3Layout = new GridLayout(1,3);
			stylePanel3Layout.setHgap(5);
			stylePanel3.setLayout(stylePanel3Layout);
			stylePanel3.add(dialog.newStyleButton);
			stylePanel3.add(dialog.renameStyleButton);
			stylePanel3.add(dialog.deleteStyleButton);
			// The new, rename and delete buttons get their action listeners here rather than with
			// the other controls; their key listeners were added earlier.
			dialog.newStyleButton.addActionListener(new NewStyleListener());
			dialog.renameStyleButton.addActionListener(new RenameStyleListener());
			dialog.deleteStyleButton.addActionListener(new DeleteStyleListener());

			// Inside mainPanel the bold heading spans both columns in row 0. The tag selector and
			// the name field sit side by side in row 1, with the name field taking most of the
			// extra width, and the three style buttons span row 2.
			mainConstraints.fill = GridBagConstraints.BOTH;
			mainConstraints.insets = new Insets(2, 2, 2, 2);
			dialog.styleSelectorLabel.setFont(new Font("Dialog",Font.BOLD,12));
			mainConstraints.gridx = 0;
			mainConstraints.gridy = 0;
			mainConstraints.gridwidth = 2;
			mainLayout.setConstraints(dialog.styleSelectorLabel, mainConstraints);
			mainPanel.add(dialog.styleSelectorLabel);

			mainConstraints.gridx = 0;
			mainConstraints.gridy = 1;
			mainConstraints.gridwidth = 1;
			mainConstraints.weightx = 0.1;
			mainLayout.setConstraints(stylePanel1, mainConstraints);
			mainPanel.add(stylePanel1);

			mainConstraints.gridx = 1;
			mainConstraints.gridy = 1;
			mainConstraints.weightx = 1;
			mainLayout.setConstraints(stylePanel2, mainConstraints);
			mainPanel.add(stylePanel2);

			mainConstraints.gridx = 0;
			mainConstraints.gridy = 2;
			mainConstraints.gridwidth = 2;
			mainLayout.setConstraints(stylePanel3, mainConstraints);
			mainPanel.add(stylePanel3);

			//Anfang der stylepanel Constraints
			constraints.gridx = 1;
			constraints.gridy = 0;
			constraints.gridwidth = 1;
			constraints.gridheight = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			layout.setConstraints(mainPanel, constraints);
			getContentPane().add(mainPanel);

			//Ende von mainPanel

			//Anfang von BackgroundPanel

			JPanel backgroundPanel = new JPanel();
			// Holds the basic properties: a separator line, a heading, the font labels and combos,
			// the three style checkboxes, and the two color buttons with their labels.
			GridBagLayout backgroundPanelLayout = new GridBagLayout();
			GridBagConstraints backgroundPanelConstraints = new GridBagConstraints();
			backgroundPanelConstraints.anchor = GridBagConstraints.WEST;
			backgroundPanel.setLayout(backgroundPanelLayout);


			JPanel fontLabelsPanel = new JPanel();
			GridLayout fontLabelsPanelLayout = new GridLayout(2,1);
			fontLabelsPanelLayout.setHgap(5);
			fontLabelsPanelLayout.setVgap(5);
			fontLabelsPanel.setLayout(fontLabelsPanelLayout);
			fontLabelsPanel.add(dialog.fontLabel);
			fontLabelsPanel.add(dialog.fontSizeLabel);

			JPanel fontBoxPanel = new JPanel();
			GridLayout fontBoxPanelLayout = new GridLayout(3,1);
			fontBoxPanelLayout.setHgap(5);
			fontBoxPanelLayout.setVgap(2);
			fontBoxPanel.setLayout(fontBoxPanelLayout);
			fontBoxPanel.add(dialog.boldCheckBox);
			fontBoxPanel.add(dialog.italicCheckBox);
			fontBoxPanel.add(dialog.underlineCheckBox);

			JPanel fontPanel = new JPanel();
			GridLayout fontPanelLayout = new GridLayout(2,1);
			fontPanelLayout.setHgap(5);
			fontPanelLayout.setVgap(5);
			fontPanel.setLayout(fontPanelLayout);
			fontPanel.add(dialog.fontCombo);
			fontPanel.add(dialog.fontSizeCombo);

			JPanel colorPanel = new JPanel();
			GridBagLayout colorPanelLayout = new GridBagLayout();
			GridBagConstraints colorPanelConstraints = new GridBagConstraints();
			colorPanelConstraints.anchor = GridBagConstraints.WEST;
			colorPanelConstraints.insets = new Insets(2, 2, 2, 2);
			colorPanel.setLayout(colorPanelLayout);
			//First Row
			colorPanelConstraints.gridx = 0;
			colorPanelConstraints.gridy = 0;
			colorPanelLayout.setConstraints(dialog.foregroundColorButton, colorPanelConstraints);
			colorPanel.add(dialog.foregroundColorButton);
			colorPanelConstraints.gridx = 1;
			colorPanelConstraints.gridy = 0;
			colorPanelLayout.setConstraints(dialog.fontColorLabel, colorPanelConstraints);
			colorPanel.add(dialog.fontColorLabel);
			//Second Row
			colorPanelConstraints.gridx = 0;
			colorPanelConstraints.gridy = 1;
			colorPanelLayout.setConstraints(dialog.backgroundColorButton, colorPanelConstraints);
			colorPanel.add(dialog.backgroundColorButton);
			colorPanelConstraints.gridx = 1;
			colorPanelConstraints.gridy = 1;
			colorPanelLayout.setConstraints(dialog.backgroundColorLabel, colorPanelConstraints);
			colorPanel.add(dialog.backgroundColorLabel);

			// This DoubleLinePanel takes the full two-column top row; horizontal fill lets the
			// layout widen it beyond the size set here.
			DoubleLinePanel line = new DoubleLinePanel();
			line.setSize(260, 10);
			backgroundPanelConstraints.gridx = 0;
			backgroundPanelConstraints.gridy = 0;
			backgroundPanelConstraints.gridwidth = 2;
			backgroundPanelConstraints.gridheight = 1;
			backgroundPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
			backgroundPanelConstraints.weightx = 1;
			backgroundPanelLayout.setConstraints(line, backgroundPanelConstraints);
			backgroundPanel.add(line);

			//Row 1
			dialog.propertiesLabel.setFont(new Font("Dialog",Font.BOLD,12));
			backgroundPanelConstraints.gridx = 0;
			backgroundPanelConstraints.gridy = 1;
			backgroundPanelConstraints.gridwidth = 1;
			backgroundPanelLayout.setConstraints(dialog.propertiesLabel, backgroundPanelConstraints);
			backgroundPanel.add(dialog.propertiesLabel);
			//Row 2
			backgroundPanelConstraints.gridx = 0;
			backgroundPanelConstraints.gridy = 2;
			backgroundPanelConstraints.gridwidth = 1;
			backgroundPanelConstraints.gridheight = 1;
			backgroundPanelLayout.setConstraints(fontLabelsPanel, backgroundPanelConstraints);
			backgroundPanel.add(fontLabelsPanel);
			backgroundPanelConstraints.gridx = 0;
			backgroundPanelConstraints.gridy = 3;
			backgroundPanelConstraints.gridwidth = 1;
			backgroundPanelConstraints.gridheight = 2;
			backgroundPanelLayout.setConstraints(fontBoxPanel, backgroundPanelConstraints);
			backgroundPanel.add(fontBoxPanel);
			backgroundPanelConstraints.gridx = 1;
			backgroundPanelConstraints.gridy = 2;
			backgroundPanelConstraints.gridwidth = 1;
			backgroundPanelConstraints.gridheight = 1;
			backgroundPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
			backgroundPanelLayout.setConstraints(fontPanel, backgroundPanelConstraints);
			backgroundPanel.add(fontPanel);
			backgroundPanelConstraints.gridx = 1;
			backgroundPanelConstraints.gridy = 3;
			backgroundPanelConstraints.gridwidth = 1;
			backgroundPanelConstraints.gridheight = 1;
			backgroundPanelConstraints.fill = GridBagConstraints.NONE;
			backgroundPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
			backgroundPanelLayout.setConstraints(colorPanel, backgroundPanelConstraints);
			backgroundPanel.add(colorPanel);

			constraints.gridx = 1;
			constraints.gridy = 1;
			constraints.gridwidth = 1;
			constraints.gridheight = 1;
			layout.setConstraints(backgroundPanel, constraints);
			getContentPane().add(backgroundPanel);

			//Ende von BackgroundPanel
			//Anfang von mainStylePanel

			JPanel mainStylePanel = new JPanel();
			// Holds the advanced property list and its add, modify and remove buttons; the list's
			// scroll pane spans rows 2 to 4, next to the three stacked buttons.
			GridBagLayout mainStylePanelLayout = new GridBagLayout();
			GridBagConstraints mainStylePanelConstraints = new GridBagConstraints();
			mainStylePanelConstraints.anchor = GridBagConstraints.WEST;
			mainStylePanel.setLayout(mainStylePanelLayout);
			mainStylePanelConstraints.fill = GridBagConstraints.HORIZONTAL;
			DoubleLinePanel line1 = new DoubleLinePanel();
			line1.setSize(260, 10);
			mainStylePanelConstraints.gridx = 0;
			mainStylePanelConstraints.gridy = 0;
			mainStylePanelConstraints.weightx = 1;
			mainStylePanelConstraints.weighty = 1;
			mainStylePanelConstraints.gridwidth = 2;
			mainStylePanelConstraints.gridheight = 1;
			mainStylePanelLayout.setConstraints(line1, mainStylePanelConstraints);
			mainStylePanel.add(line1);

			mainStylePanelConstraints.gridwidth = 1;
			//schrift
			dialog.advancedPropLabel.setFont(new Font("Dialog",Font.BOLD,12));
			mainStylePanelConstraints.gridx = 0;
			mainStylePanelConstraints.gridy = 1;
			mainStylePanelLayout.setConstraints(dialog.advancedPropLabel, mainStylePanelConstraints);
			mainStylePanel.add(dialog.advancedPropLabel);
			//dialog.propertyList
			mainStylePanelConstraints.gridx = 0;
			mainStylePanelConstraints.gridy = 2;
			mainStylePanelConstraints.gridwidth = 1;
			mainStylePanelConstraints.gridheight = 3;
			mainStylePanelConstraints.fill = GridBagConstraints.BOTH;
			mainStylePanelConstraints.weightx = 1;
			mainStylePanelConstraints.weighty = 1;
			JScrollPane scrollPane1 = new JScrollPane(dialog.propertyList);
			// Keeps the scroll pane's own preferred width but fixes its height at 100 pixels.
			scrollPane1.setPreferredSize(new Dimension((int)scrollPane1.getPreferredSize().getWidth(), 100));
			mainStylePanelLayout.setConstraints(scrollPane1, mainStylePanelConstraints);
			mainStylePanel.add(scrollPane1);
			//buttons
			mainStylePanelConstraints.gridx = 1;
			mainStylePanelConstraints.gridy = 2;
			mainStylePanelConstraints.gridwidth = 1;
			mainStylePanelConstraints.gridheight = 1;
			mainStylePanelConstraints.weightx = 0.1;
			mainStylePanelConstraints.insets = new Insets(2, 5, 2, 5);
			mainStylePanelLayout.setConstraints(dialog.addPropButton, mainStylePanelConstraints);
			mainStylePanel.add(dialog.addPropButton);
			mainStylePanelConstraints.gridx = 1;
			mainStylePanelConstraints.gridy = 3;
			mainStylePanelLayout.setConstraints(dialog.modifyPropButton, mainStylePanelConstraints);
			mainStylePanel.add(dialog.modifyPropButton);
			mainStylePanelConstraints.gridx = 1;
			mainStylePanelConstraints.gridy = 4;
			mainStylePanelLayout.setConstraints(dialog.removePropButton, mainStylePanelConstraints);
			mainStylePanel.add(dialog.removePropButton);

			// All three property buttons route through applyAttribute, so a property typed here
			// that has its own control ends up on that control rather than in the list.
			dialog.addPropButton.addActionListener(new AddPropertyListener());
			dialog.modifyPropButton.addActionListener(new ModifyPropertyListener());
			dialog.removePropButton.addActionListener(new RemovePropertyListener());

			constraints.gridx = 1;
			constraints.gridy = 2;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			layout.setConstraints(mainStylePanel, constraints);
			getContentPane().add(mainStylePanel);

			//Ende von mainStylePanel
			//Anfang vom Buttonpanel

			JPanel buttonPanel = new JPanel();
			GridLayout buttonPanelLayout = new GridLayout(1,2);
			buttonPanelLayout.setHgap(5);
			buttonPanelLayout.setVgap(5);
			buttonPanel.setLayout(buttonPanelLayout);
			buttonPanel.add(dialog.okButton);
			buttonPanel.add(dialog.cancelButton);

			// From here the shared constraints switch to a centered anchor, and the separator and
			// button row span both columns.
			DoubleLinePanel line2 = new DoubleLinePanel();
			line2.setSize(380, 10);
			constraints.gridx = 0;
			constraints.gridy = 3;
			constraints.gridwidth = 2;
			constraints.gridheight = 1;
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.insets = new Insets(2, 2, 2, 2);
			layout.setConstraints(line2, constraints);
			getContentPane().add(line2);

			constraints.gridx = 0;
			constraints.gridy = 4;
			constraints.fill = GridBagConstraints.NONE;
			constraints.insets = new Insets(5, 5, 5, 5);
			layout.setConstraints(buttonPanel, constraints);
			getContentPane().add(buttonPanel);

			/*

			Layout

			Ende

			*/

			pack();
			// Packing happens before doDialog centers the dialog, so its size is known when it is
			// positioned.
			setResizable(false);
		}
		
		public void actionPerformed(ActionEvent event) {
		}

		/**
		 * Runs for key presses on every control that registered this editor. The name text is read
		 * first because resetting the tag selector fires StyleSelectorItemListener, which
		 * overwrites the name field with the empty selection.
		 */
		public void keyPressed(KeyEvent event) {
			String enteredName = dialog.nameField.getText();
			if(!((String)dialog.styleSelector.getSelectedItem()).equalsIgnoreCase(""))
				dialog.styleSelector.setSelectedItem("");

			// Escape disposes without touching confirmed, so doDialog returns false and stores
			// nothing.
			if(event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				dispose();
			}
			if(event.getKeyCode() == KeyEvent.VK_ENTER) {
				String stylename = enteredName;
				// Enter accepts a comma list and adds one style per token: ".a,.b" adds .a and .b.
				// addStyleEntry trims each token and ignores empty ones.
				if(stylename.indexOf(",") != -1) {
					StringTokenizer st = new StringTokenizer(stylename, ",");
					while(st.hasMoreTokens()) {
						addStyleEntry(st.nextToken());
					}
				} else {
					addStyleEntry(stylename);
				}
				// The controls are cleared after the additions. showStyle then reloads whichever
				// style addStyleEntry left selected, so the controls show that style's stored
				// values.
				dialog.nameField.setText("");
				dialog.fontCombo.setSelectedItem(dialog.application.getLangBase().getString("DF"));
				dialog.fontSizeCombo.setSelectedItem(dialog.application.getLangBase().getString("NFZ"));
				dialog.foregroundColorButton.setValue("Automatic");
				dialog.boldCheckBox.setSelected(false);
				dialog.italicCheckBox.setSelected(false);
				dialog.underlineCheckBox.setSelected(false);

				showStyle((String)dialog.styleList.getSelectedValue());
			}
		}

		public void keyReleased(KeyEvent event) {
		}

		public void keyTyped(KeyEvent event) {
		}

		/**
		 * Resets every property control to its neutral value and disables it. It runs at
		 * construction and after a delete, when no style is selected for the controls to edit.
		 */
		private void disableControls() {

			dialog.propertiesLabel.setEnabled(false);
			dialog.fontLabel.setEnabled(false);
			dialog.fontSizeLabel.setEnabled(false);
			dialog.fontCombo.setSelectedItem(dialog.application.getLangBase().getString("DF"));
			dialog.fontSizeCombo.setSelectedItem(dialog.application.getLangBase().getString("NFZ"));
			dialog.fontCombo.setEnabled(false);
			dialog.fontSizeCombo.setEnabled(false);
			dialog.boldCheckBox.setSelected(false);
			dialog.italicCheckBox.setSelected(false);
			dialog.underlineCheckBox.setSelected(false);
			dialog.boldCheckBox.setEnabled(false);
			dialog.italicCheckBox.setEnabled(false);
			dialog.underlineCheckBox.setEnabled(false);

			dialog.fontColorLabel.setEnabled(false);
			dialog.foregroundColorButton.setValue("Automatic");
			dialog.foregroundColorButton.setEnabled(false);

			dialog.backgroundColorLabel.setEnabled(false);
			dialog.backgroundColorButton.setValue("Automatic");
			dialog.backgroundColorButton.setEnabled(false);

			dialog.advancedPropLabel.setEnabled(false);
			// Clearing the list model only affects the view; styleTable entries keep their
			// properties.
			dialog.propertyListModel.removeAllElements();
			dialog.propertyList.setEnabled(false);
			dialog.addPropButton.setEnabled(false);
			dialog.modifyPropButton.setEnabled(false);
			dialog.removePropButton.setEnabled(false);
		}

		/**
		 * Only enables the controls; their values stay as they were until showStyle loads a style.
		 */
		private void enableControls() {

			dialog.propertiesLabel.setEnabled(true);
			dialog.fontLabel.setEnabled(true);
			dialog.fontSizeLabel.setEnabled(true);
			dialog.fontCombo.setEnabled(true);
			dialog.fontSizeCombo.setEnabled(true);

			dialog.boldCheckBox.setEnabled(true);
			dialog.italicCheckBox.setEnabled(true);
			dialog.underlineCheckBox.setEnabled(true);

			dialog.fontColorLabel.setEnabled(true);
			dialog.foregroundColorButton.setEnabled(true);

			dialog.backgroundColorLabel.setEnabled(true);
			dialog.backgroundColorButton.setEnabled(true);

			dialog.advancedPropLabel.setEnabled(true);
			dialog.propertyList.setEnabled(true);
			dialog.addPropButton.setEnabled(true);
			dialog.modifyPropButton.setEnabled(true);
			dialog.removePropButton.setEnabled(true);
		}

		/**
		 * Adds one selector to the list, turning a bare word into a class selector, and selects
		 * it. A name with no dot and no space that is not in fontNames gets a leading dot, so note
		 * becomes .note, while a listed tag name stays bare. Names containing a dot or a space are
		 * kept as typed, and blank input is ignored.
		 */
		private void addStyleEntry(String selectorName) {
			int indexI = 0;
			int stylefound = 0;
			String stylenameback = selectorName.trim();
			String stylename = selectorName.trim();

			if(stylename.trim().equals("") != true) {		
				if(selectorName.trim().indexOf(".") == -1) {
					if(selectorName.trim().indexOf(" ") == -1) {
						if(dialog.fontNames.contains(stylename) != true) {
							stylename = "." + stylename;
						}
					}
				}
				// The duplicate test compares the dotted form exactly, so typing note while .note
				// is listed adds nothing and just reselects .note.
				for(indexI=0; indexI < dialog.styleList.getModel().getSize(); indexI++) {
					if(dialog.styleList.getModel().getElementAt(indexI).equals(stylename)) {
						stylefound = 1;
					}
				}
				if(stylefound == 0) {
					// Each branch asks the editor core to validate the same form it is about to
					// add. An invalid selector shows an error and returns before the list changes
					// or any control is enabled.
					if(stylenameback.indexOf(".") == -1) {
						if(stylenameback.indexOf(" ") == -1) {
							if(dialog.fontNames.contains(stylenameback)) {
								//Wenn es gefunden wurde.
								//Hier wird jetzt alles auf valid geprüft.
								if(dialog.application.getEditorCore().isValidSelector(stylenameback) == false) {
									new MessageDialog(dialog.application,
										dialog.application.getLangBase().getString("INV_FRMT"),
										dialog.application.getLangBase().getString("STYLE_IS_INV")).show();
									return;
								}
								dialog.styleListModel.addElement(stylenameback);
							} else {
								if(dialog.application.getEditorCore().isValidSelector("." + stylenameback.trim()) == false) {
									new MessageDialog(dialog.application,
										dialog.application.getLangBase().getString("INV_FRMT"),
										dialog.application.getLangBase().getString("STYLE_IS_INV")).show();
									return;
								}
								dialog.styleListModel.addElement("." + stylenameback);
							}
						} else {
							if(dialog.application.getEditorCore().isValidSelector(stylenameback.trim()) == false) {
								new MessageDialog(dialog.application,
									dialog.application.getLangBase().getString("INV_FRMT"),
									dialog.application.getLangBase().getString("STYLE_IS_INV")).show();
								return;
							}
							dialog.styleListModel.addElement(stylenameback);
						}
					} else {
						if(dialog.application.getEditorCore().isValidSelector(stylenameback.trim()) == false) {
							new MessageDialog(dialog.application,
								dialog.application.getLangBase().getString("INV_FRMT"),
								dialog.application.getLangBase().getString("STYLE_IS_INV")).show();
							return;
						}
						dialog.styleListModel.addElement(stylenameback);
					}
					// A name added again after deletion brings back its kept entry as changed.
					Vector attributeVector = (Vector)dialog.styleTable.get(stylename);
					// The lookup uses the dotted form, which matches the key under which a deleted
					// entry was kept.
					if(attributeVector != null && ((Integer)attributeVector.elementAt(0)).intValue() == 3) {
						attributeVector.setElementAt(new Integer(1), 0);
					}
				}
				// Selection matches either the trimmed input or its dotted form, ignoring case.
				// Changing the selection fires StyleListSelectionListener, which enables the
				// controls and loads the style through showStyle.
				for(indexI=0; indexI < dialog.styleList.getModel().getSize(); indexI++) {
					if(dialog.styleList.getModel().getElementAt(indexI).equals(stylenameback)) {
						dialog.styleList.setSelectedIndex(indexI);
					} else if(((String)dialog.styleList.getModel().getElementAt(indexI)).equalsIgnoreCase("." + stylenameback)) {
						dialog.styleList.setSelectedIndex(indexI);
					}
				}
				// Also reached for duplicates, so typing an existing name still enables the
				// controls for the style it selected.
				enableControls();
				dialog.renameStyleButton.setEnabled(true);
				dialog.deleteStyleButton.setEnabled(true);
			}
		}

		/**
		 * Loads a style's values into the controls; null is ignored. Every setSelected or
		 * setSelectedItem that changes a control fires its item listener, which writes the value
		 * back through setStyleProperty; for a loaded entry that also moves its state from 0 to 1.
		 * Without a styleTable entry the controls are reset and the property list is cleared.
		 */
		private void showStyle(String name) {
			if(name == null)
				return;
			dialog.nameField.setText(name);
			dialog.renameStyleButton.setEnabled(true);
			dialog.deleteStyleButton.setEnabled(true);

			// A style added in this dialog has no table entry until a control first writes to it,
			// so that case takes the else branch.
			Vector attributeVector = (Vector)dialog.styleTable.get(name);

			if(attributeVector != null) {
				Object attrib;
				attrib = null;
				// The controls read only index 2; index 3 fills the property list below.
				Hashtable predefinedTable = (Hashtable)attributeVector.elementAt(2);
				if(predefinedTable.get(EditorConstants.CssProperty.fontWeight) != null) {
					if(((String)predefinedTable.get(EditorConstants.CssProperty.fontWeight)).equalsIgnoreCase("bold")) {
						dialog.boldCheckBox.setSelected(true);
					} else {
						dialog.boldCheckBox.setSelected(false);
					}
				} else {
					dialog.boldCheckBox.setSelected(false);
				}
	
				if(predefinedTable.get(EditorConstants.CssProperty.fontStyle) != null) {
					if(((String)predefinedTable.get(EditorConstants.CssProperty.fontStyle)).equalsIgnoreCase("italic")) {
						dialog.italicCheckBox.setSelected(true);
					} else {
						dialog.italicCheckBox.setSelected(false);
					}
				} else {
					dialog.italicCheckBox.setSelected(false);
				}
	
				if(predefinedTable.get(EditorConstants.CssProperty.textDecoration) != null) {
					if(((String)predefinedTable.get(EditorConstants.CssProperty.textDecoration)).equalsIgnoreCase("underline")) {
						dialog.underlineCheckBox.setSelected(true);
					} else {
						dialog.underlineCheckBox.setSelected(false);
					}
				} else {
					dialog.underlineCheckBox.setSelected(false);
				}
				// A family is selected only when it equals a combo item exactly; a family with no
				// matching item leaves the combo where it was.
				if(predefinedTable.get(EditorConstants.CssProperty.fontFamily) != null) {
					String fontfamily = (String)predefinedTable.get(EditorConstants.CssProperty.fontFamily);
					if(fontfamily.equalsIgnoreCase("") != true) {
						int i = 0;
						for(i = 0; i < dialog.fontCombo.getItemCount(); i++) {
							if(dialog.fontCombo.getItemAt(i).equals(fontfamily)) {
								dialog.fontCombo.setSelectedIndex(i);
							}
						}
					} else {
						dialog.fontCombo.setSelectedItem(dialog.application.getLangBase().getString("DF"));
					}
				} else {
					dialog.fontCombo.setSelectedItem(dialog.application.getLangBase().getString("DF"));
				}
	
				// Stored sizes carry no pt suffix, so they compare directly with the size items; a
				// stored 18 selects the 18 item.
				if(predefinedTable.get(EditorConstants.CssProperty.fontSize) != null) {
					String fontsize = (String)predefinedTable.get(EditorConstants.CssProperty.fontSize);
					if(fontsize.equalsIgnoreCase("") != true) {
						int i = 0;
						for(i = 0; i < dialog.fontSizeCombo.getItemCount(); i++) {
							if(dialog.fontSizeCombo.getItemAt(i).equals(fontsize)) {
								dialog.fontSizeCombo.setSelectedIndex(i);
							}
						}
					} else {
						dialog.fontSizeCombo.setSelectedItem(dialog.application.getLangBase().getString("NFZ"));
					}
				} else {
					dialog.fontSizeCombo.setSelectedItem(dialog.application.getLangBase().getString("NFZ"));
				}
	
				Color forecolor = null;
	
				// ColorNames.parseColor yields null for text it cannot read, and the button then
				// shows the automatic value instead.
				if(predefinedTable.get(EditorConstants.CssProperty.color) != null) {
					forecolor = ColorNames.parseColor((String)predefinedTable.get(EditorConstants.CssProperty.color));
				}
	
				if(forecolor != null) {
					dialog.foregroundColorButton.setValue(forecolor);
				} else {
					dialog.foregroundColorButton.setValue("Automatic");
				}
	
				Color backgroundcolor = null;
	
				if(predefinedTable.get(EditorConstants.CssProperty.backgroundColor)!= null) {
					backgroundcolor = ColorNames.parseColor((String)predefinedTable.get(EditorConstants.CssProperty.backgroundColor));
				}
	
				if(backgroundcolor != null) {
					dialog.backgroundColorButton.setValue(backgroundcolor);
				} else {
					dialog.backgroundColorButton.setValue("Automatic");
				}
				// Index 3 holds the properties without their own controls. Each becomes a
				// name:value row with the value trimmed, and Hashtable key order decides the row
				// order.
				Hashtable styleTable = (Hashtable)attributeVector.elementAt(3);
				Enumeration styles = styleTable.keys();
				dialog.propertyListModel.removeAllElements();
				while(styles.hasMoreElements()) {
					String stylename = (String)styles.nextElement();
					dialog.propertyListModel.addElement(stylename + ":" + ((String)styleTable.get(stylename)).trim());
				}
			} else {
				// A selected name with no entry, such as a style just added here, shows neutral
				// controls and an empty property list.
				dialog.boldCheckBox.setSelected(false);
				dialog.italicCheckBox.setSelected(false);
				dialog.underlineCheckBox.setSelected(false);
				dialog.fontCombo.setSelectedItem(dialog.application.getLangBase().getString("DF"));
				dialog.fontSizeCombo.setSelectedItem(dialog.application.getLangBase().getString("NFZ"));
				dialog.foregroundColorButton.setValue("Automatic"); 
				dialog.backgroundColorButton.setValue("Automatic");
				dialog.propertyListModel.removeAllElements();
			}
		}

		/**
		 * Decides whether a loaded or typed value can be shown by a control. Font family and size
		 * must match a combo item, ignoring case, and a size needs a pt suffix first, so 12pt is
		 * valid while 12 or 13pt is not. Weight accepts bold or normal, style accepts italic or
		 * normal, decoration accepts underline or normal, and both colors accept anything
		 * ColorNames.parseColor reads. Any other property name returns false.
		 */
		private boolean isValidValue(String style, String value) {
			boolean isValid = false;
	
			if(style.equalsIgnoreCase(EditorConstants.CssProperty.fontFamily)) {
				boolean hasValueFound = false;
				for(int i = 0; i < dialog.fontCombo.getItemCount(); i++) {
					if(((String)dialog.fontCombo.getItemAt(i)).equalsIgnoreCase(value)) {
						hasValueFound = true;
						break;
					}
				}
				isValid = hasValueFound;
			}
	
			if(style.equalsIgnoreCase(EditorConstants.CssProperty.fontSize)) {
				boolean hasValueFound = false;
				// The suffix test is case-sensitive, so 12PT is rejected.
				if(value.endsWith("pt") != true) {
					return false;
				}
				value = value.substring(0, value.length()-2);
				for(int i = 0; i < dialog.fontSizeCombo.getItemCount(); i++) {
					if(((String)dialog.fontSizeCombo.getItemAt(i)).equalsIgnoreCase(value)) {
						hasValueFound = true;
						break;
					}
				}
				isValid = hasValueFound;
			}
	
			if(style.equalsIgnoreCase(EditorConstants.CssProperty.fontWeight)) {
				if(value.equalsIgnoreCase("bold") || value.equalsIgnoreCase("normal"))
					isValid = true;
			}
	
			if(style.equalsIgnoreCase(EditorConstants.CssProperty.fontStyle)) {
				if(value.equalsIgnoreCase("italic") || value.equalsIgnoreCase("normal"))
					isValid = true;
			}
	
			if(style.equalsIgnoreCase(EditorConstants.CssProperty.textDecoration)) {
				if(value.equalsIgnoreCase("underline") || value.equalsIgnoreCase("normal"))
					isValid = true;
			}

			if(style.equalsIgnoreCase(EditorConstants.CssProperty.color) || style.equalsIgnoreCase(EditorConstants.CssProperty.backgroundColor)) {
				if(ColorNames.parseColor(value) != null)
					isValid = true;
			}
			return isValid;
		}

		/**
		 * Maps a name and value typed in AttributeDialog onto the matching control. It returns
		 * that control, or null when the pair has no control and belongs in the property list. The
		 * checkboxes accept bold or normal for weight, italic or normal for style, and underline
		 * or none for decoration; families and sizes go through isValidValue. Callers then write
		 * the returned control's value into styleTable.
		 */
		private Object applyAttribute(String stylename, String stylevalue) {
			boolean valid = false;
			Component attrib;
			Color c;
			attrib = null;
	
			if(stylename.trim().equalsIgnoreCase(EditorConstants.CssProperty.fontWeight)) {
				if(stylevalue.equalsIgnoreCase("bold")) {
					dialog.boldCheckBox.setSelected(true);
					valid = true;
					attrib = dialog.boldCheckBox;
				}
				if(stylevalue.equalsIgnoreCase("normal")) {
					dialog.boldCheckBox.setSelected(false);
					valid = true;
					attrib = dialog.boldCheckBox;
				}
			}
	
			if(stylename.trim().equalsIgnoreCase(EditorConstants.CssProperty.fontStyle)) {
				if(stylevalue.equalsIgnoreCase("italic")) {
					dialog.italicCheckBox.setSelected(true);
					valid = true;
					attrib = dialog.italicCheckBox;
				}
				if(stylevalue.equalsIgnoreCase("normal")) {
					dialog.italicCheckBox.setSelected(false);
					valid = true;
					attrib = dialog.italicCheckBox;
				}
			}
	
			if(stylename.equalsIgnoreCase(EditorConstants.CssProperty.textDecoration)) {
				if(stylevalue.equalsIgnoreCase("underline")) {
					dialog.underlineCheckBox.setSelected(true);
					valid = true;
					attrib = dialog.underlineCheckBox;
				}
				if(stylevalue.equalsIgnoreCase("none")) {
					dialog.underlineCheckBox.setSelected(false);
					valid = true;
					attrib = dialog.underlineCheckBox;
				}
			}
	
			if(stylename.equalsIgnoreCase(EditorConstants.CssProperty.fontFamily)) {
				if(isValidValue(EditorConstants.CssProperty.fontFamily, stylevalue)) {
					for(int i = 0; i < dialog.fontCombo.getItemCount(); i++) {
						if(((String)dialog.fontCombo.getItemAt(i)).equalsIgnoreCase(stylevalue)) {
							dialog.fontCombo.setSelectedIndex(i);
							break;
						}
					}
					valid = true;
					attrib = dialog.fontCombo;
				}
			}
			
			if(stylename.equalsIgnoreCase(EditorConstants.CssProperty.fontSize)) {
				if(isValidValue(EditorConstants.CssProperty.fontSize, stylevalue)) {
					if(stylevalue.endsWith("pt"))
						stylevalue = stylevalue.substring(0, stylevalue.length()-2);
					dialog.fontSizeCombo.setSelectedItem(stylevalue);
					valid = true;
					attrib = dialog.fontSizeCombo;
				}
			}
	
			// An unreadable color resets the button to automatic and removes the color from the
			// style's control table. The method still returns null, so the caller also keeps the
			// pair as a property-list row.
			if(stylename.equalsIgnoreCase(EditorConstants.CssProperty.color)) {
				c = ColorNames.parseColor(stylevalue);
				if(c != null) {
					valid = true;
					dialog.foregroundColorButton.setValue(c);
					attrib = dialog.foregroundColorButton;
				} else {
					dialog.foregroundColorButton.setValue("Automatic");
					setColorProperty(dialog.foregroundColorButton, null);
				}
			}
	
			if(stylename.trim().equalsIgnoreCase(EditorConstants.CssProperty.backgroundColor)) {
				c = ColorNames.parseColor(stylevalue);
				if(c != null) {
					valid = true;
					attrib = dialog.backgroundColorButton;
					dialog.backgroundColorButton.setValue(c);
				}	else {
					dialog.backgroundColorButton.setValue("Automatic");
					setColorProperty(dialog.backgroundColorButton, null);
				}
			}
	
			// Every branch that sets valid also sets attrib, so a non-null result names the
			// control whose value was just set.
			if(valid)
				return attrib;
			return null;
		}

		/**
		 * Writes a chosen color into the selected style's control table as a hex string from
		 * ColorNames.toHexString; a null color removes the key instead. The foreground button
		 * selects the text-color key, and any other object selects the background-color key.
		 */
		private void setColorProperty(Object attrib, Color clr) {
			String stylename = (String)dialog.styleList.getSelectedValue();
			Vector attributeVector = (Vector)dialog.styleTable.get(stylename);
			// With no entry yet for the selected name, a new four-element entry is built with
			// state 4. Removing a key from its fresh table does nothing, so a null color leaves
			// that table empty.
			if(attributeVector == null) {
				attributeVector = new Vector();
				Hashtable predefinedStylingTable = new Hashtable();
				Hashtable styleTable = new Hashtable();
				attributeVector.addElement(new Integer(4));
				if(clr != null) {
					if(attrib == dialog.foregroundColorButton) {
						predefinedStylingTable.put(EditorConstants.CssProperty.color,
							ColorNames.toHexString(clr));
					} else {
						predefinedStylingTable.put(EditorConstants.CssProperty.backgroundColor,
							ColorNames.toHexString(clr));
					}
				} else {
					if(attrib == dialog.foregroundColorButton) {
						predefinedStylingTable.remove(EditorConstants.CssProperty.color);
					} else {
						predefinedStylingTable.remove(EditorConstants.CssProperty.backgroundColor);
					}
				} 
				attributeVector.addElement(new StyleRule((String)dialog.styleList.getSelectedValue()));
				attributeVector.addElement(predefinedStylingTable);
				attributeVector.addElement(styleTable);
				dialog.styleTable.put((String)dialog.styleList.getSelectedValue(), attributeVector);
			} else {
				Hashtable predefinedStylingTable = (Hashtable)attributeVector.elementAt(2);
				if(clr != null) {
					if(attrib == dialog.foregroundColorButton) {
						predefinedStylingTable.put(EditorConstants.CssProperty.color,
							ColorNames.toHexString(clr));
					} else {
						predefinedStylingTable.put(EditorConstants.CssProperty.backgroundColor,
							ColorNames.toHexString(clr));
					}
				} else {
					if(attrib == dialog.foregroundColorButton) {
						predefinedStylingTable.remove(EditorConstants.CssProperty.color);
					} else {
						predefinedStylingTable.remove(EditorConstants.CssProperty.backgroundColor);
					}
				}
				// Only a loaded, unchanged entry (state 0) becomes modified (1); created, renamed
				// and deleted states are kept.
				if(attributeVector.elementAt(0) != null) {
					if(((Integer)attributeVector.elementAt(0)).intValue() == 0) {
						attributeVector.setElementAt(new Integer(1), 0);
					}
				}
			}
		}

		/**
		 * Writes one basic property of the selected style from a checkbox or a combo. For a
		 * checkbox the property is set to value when checked and removed when clear. For the font
		 * and size combos it is set to value unless the localized placeholder is selected, in
		 * which case it is removed. Combo values arrive as item text, so a size is stored as 14,
		 * without pt.
		 */
		private void setStyleProperty(JCheckBox checkbox, JComboBox combo, String style, String value) {
			// Returns when no style is selected, so control resets during construction or after a
			// delete change no entry.
			if((String)dialog.styleList.getSelectedValue() == null)
				return;
			String stylename = (String)dialog.styleList.getSelectedValue();
			Vector attributeVector = (Vector)dialog.styleTable.get(stylename);
			if(attributeVector == null) {
				attributeVector = new Vector();
				Hashtable predefinedStylingTable = new Hashtable();
				Hashtable styleTable = new Hashtable();
				attributeVector.addElement(new Integer(4));
				// A new entry records only checked boxes, since its table is empty and has nothing
				// to remove.
				if(checkbox != null) {
					if(checkbox.isSelected() == true) {
						predefinedStylingTable.put(style, value);
					}
				}
				if(combo != null) {
					if(combo == dialog.fontCombo) {
						if(((String)combo.getSelectedItem()).trim().equalsIgnoreCase(dialog.application.getLangBase().getString("DF")) != true) {
							predefinedStylingTable.put(style, value);
						} else {
							predefinedStylingTable.remove(style);
						}
					}
					if(combo == dialog.fontSizeCombo) {
						if(((String)combo.getSelectedItem()).trim().equalsIgnoreCase(dialog.application.getLangBase().getString("NFZ")) != true) {
							predefinedStylingTable.put(style, value);
						} else {
							predefinedStylingTable.remove(style);
						}
					}
				} 
				attributeVector.addElement(new StyleRule((String)dialog.styleList.getSelectedValue()));
				attributeVector.addElement(predefinedStylingTable);
				attributeVector.addElement(styleTable);
				dialog.styleTable.put((String)dialog.styleList.getSelectedValue(), attributeVector);
			} else {
				Hashtable predefinedStylingTable = (Hashtable)attributeVector.elementAt(2);
				if(checkbox != null) {
					if(checkbox.isSelected()) {
						predefinedStylingTable.put(style, value);
					} else {
						predefinedStylingTable.remove(style);
					}
				}
				if(combo != null) {
					if(combo == dialog.fontCombo) {
						if(((String)combo.getSelectedItem()).trim().equalsIgnoreCase(dialog.application.getLangBase().getString("DF")) != true) {
							predefinedStylingTable.put(style, value);
						} else {
							predefinedStylingTable.remove(style);
						}
					}
					if(combo == dialog.fontSizeCombo) {
						if(((String)combo.getSelectedItem()).trim().equalsIgnoreCase(dialog.application.getLangBase().getString("NFZ")) != true) {
							predefinedStylingTable.put(style, value);
						} else {
							predefinedStylingTable.remove(style);
						}
					}
				}
				// The state rule for colors applies here too: a loaded entry at 0 becomes 1 and
				// other states stay.
				if(attributeVector.elementAt(0) != null) {
					if(((Integer)attributeVector.elementAt(0)).intValue() == 0) {
						attributeVector.setElementAt(new Integer(1), 0);
					}
				}
			}
		}

		/**
		 * Opens the color picker under a color button when the mouse is released over it, then
		 * writes the picked color into the selected style's entry. One instance serves each of the
		 * two color buttons.
		 */
		protected static class ColorButtonMouseListener extends MouseAdapter {

			ColorSwatchButton colorButton;
			Color defaultColor;
			String colorKey;
			Object colorValue;
			String colorString;
			Point popupLocation;
			
			private final StyleEditor editor;
			
			public ColorButtonMouseListener(StyleEditor editor, ColorSwatchButton button) {
				this.editor = editor;
				defaultColor = new Color(0xffffff);
				colorKey = null;
				colorValue = null;
				colorString = null;
				popupLocation = new Point();
				colorButton = button;
			}
			
			public void mouseReleased(MouseEvent event) {
				// Nothing happens without a selected style, since there is no entry to write to.
				if(editor.dialog.styleList.getSelectedValue() == null)
					return;
				String stylename = (String)editor.dialog.styleList.getSelectedValue();
				colorButton.mouseExited(null);
				// Places the picker just below the button's lower-left corner, in screen
				// coordinates.
				popupLocation.x = colorButton.getLocationOnScreen().x;
				popupLocation.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
				// The button holds either a Color or the automatic String; the picker always
				// receives a Color, falling back to the editor's default color.
				Object obj = colorButton.getValue();
				if(obj instanceof String)
					obj = editor.dialog.application.getEditorCore().getDefaultColor();
				// The picker is created once per StyleDialog from colorDialogState and then
				// reused, which is why all its attributes are set again before each use.
				if(editor.dialog.colorDialog == null) {
					editor.dialog.colorDialog = editor.dialog.application.getPrinter().createColorDialog(editor.dialog.colorDialogState);
				}
				editor.dialog.colorDialog.setAttribute("location", popupLocation);
				editor.dialog.colorDialog.setAttribute("standardcolors", editor.dialog.application.getColors());
				editor.dialog.colorDialog.setAttribute("customcolors", editor.dialog.application.getFontNames());
				editor.dialog.colorDialog.setAttribute("automaticcolorenabled", Boolean.TRUE);
				editor.dialog.colorDialog.setAttribute("customcolorsonly", editor.dialog.application.getVisible());
				editor.dialog.colorDialog.setAttribute("color", obj);
				// Only a confirmed pick changes anything. A null color from the picker means
				// automatic, which resets the button and removes the matching property.
				if(editor.dialog.colorDialog != null && editor.dialog.colorDialog.doDialog() == true) {
					obj = editor.dialog.colorDialog.getAttribute("color");
					colorButton.setValue(obj == null ? "Automatic" : obj);
					Vector attributeVector = (Vector)editor.dialog.styleTable.get(stylename);
					// Mirrors setColorProperty, except that the event source rather than a passed
					// object picks the key.
					if(attributeVector == null) {
						attributeVector = new Vector();
						Hashtable predefinedStylingTable = new Hashtable();
						Hashtable styleTable = new Hashtable();
						attributeVector.addElement(new Integer(4));
						if(obj != null) {
							// The foreground button writes the text color and the background
							// button writes the background color.
							if(event.getSource() == editor.dialog.foregroundColorButton) {
								predefinedStylingTable.put(EditorConstants.CssProperty.color,
									ColorNames.toHexString((Color)obj));
							} else {
								predefinedStylingTable.put(EditorConstants.CssProperty.backgroundColor,
									ColorNames.toHexString((Color)obj));
							}
						} else {
							if(event.getSource() == editor.dialog.foregroundColorButton) {
								predefinedStylingTable.remove(EditorConstants.CssProperty.color);
							} else {
								predefinedStylingTable.remove(EditorConstants.CssProperty.backgroundColor);
							}
						} 
						attributeVector.addElement(new StyleRule((String)editor.dialog.styleList.getSelectedValue()));
						attributeVector.addElement(predefinedStylingTable);
						attributeVector.addElement(styleTable);
						editor.dialog.styleTable.put((String)editor.dialog.styleList.getSelectedValue(), attributeVector);
					} else {
						Hashtable predefinedStylingTable = (Hashtable)attributeVector.elementAt(2);
						if(obj != null) {
							if(event.getSource() == editor.dialog.foregroundColorButton) {
								predefinedStylingTable.put(EditorConstants.CssProperty.color,
									ColorNames.toHexString((Color)obj));
							} else {
								predefinedStylingTable.put(EditorConstants.CssProperty.backgroundColor,
									ColorNames.toHexString((Color)obj));
							}
						} else {
							if(event.getSource() == editor.dialog.foregroundColorButton) {
								predefinedStylingTable.remove(EditorConstants.CssProperty.color);
							} else {
								predefinedStylingTable.remove(EditorConstants.CssProperty.backgroundColor);
							}
						}
						if(attributeVector.elementAt(0) != null) {
							if(((Integer)attributeVector.elementAt(0)).intValue() == 0) {
								attributeVector.setElementAt(new Integer(1), 0);
							}
						}
					}
				}
				// When the application's visible flag is not true, the picker's custom color list
				// is saved back through setFontNames, the same store it was read from through
				// getFontNames.
				if(editor.dialog.application.getVisible() != true)
					editor.dialog.application.setFontNames((Vector)editor.dialog.colorDialog.getAttribute("customcolors"));
			}
		}

		/**
		 * Removes the selected property row and its key from index 3 of the selected style's
		 * entry; the key is the text before the first colon, so the row margin:0 4px removes
		 * margin. It relies on the selected style having an entry; rows are only added by
		 * showStyle from an entry or by AddPropertyListener, which creates one.
		 */
		class RemovePropertyListener implements ActionListener {
			public void actionPerformed(ActionEvent event) {
				if(dialog.propertyList.getSelectedIndex() != -1) {
					String itemstring = (String)dialog.propertyList.getSelectedValue();
					String stylename = itemstring.substring(0, itemstring.indexOf(":"));
					Vector attributeVector = (Vector)dialog.styleTable.get(((String)dialog.styleList.getSelectedValue()).trim());
					((Hashtable)attributeVector.elementAt(3)).remove(stylename);
					// The row goes after the table key, so getSelectedIndex still points at it
					// here.
					dialog.propertyListModel.removeElementAt(dialog.propertyList.getSelectedIndex());
					if(attributeVector.elementAt(0) != null) {
						if(((Integer)attributeVector.elementAt(0)).intValue() == 0) {
							attributeVector.setElementAt(new Integer(1), 0);
						}
					}
				} else {
					dialog.errorDialog =
						new MessageDialog((EditorState)dialog.getAttribute("application"),
							dialog.application.getLangBase().getString("ITEM_NOT_SEL"),
							dialog.application.getLangBase().getString("PLS_SEL_ITEM"));
					dialog.errorDialog.show();
				}
			}
		}

		/**
		 * Edits the selected row through a prefilled AttributeDialog. A confirmed result with both
		 * fields filled either moves the property onto its control, dropping the old row and key,
		 * or rewrites the row and replaces the key in index 3. For example, a weight row holding
		 * bolder, edited to bold, checks the bold box and leaves the list.
		 */
		class ModifyPropertyListener implements ActionListener {
			public void actionPerformed(ActionEvent event) {
				if(dialog.propertyList.getSelectedIndex() != -1) {
					AttributeDialog attributeDialog =
						new AttributeDialog(StyleEditor.this, (EditorState)dialog.getAttribute("application"), dialog.application.getLangBase().getString("MODIFY_ATTRIB"));
					String itemstring = (String)dialog.propertyList.getSelectedValue();
					String stylename = itemstring.substring(0, itemstring.indexOf(":"));
					// The value is everything after the first colon, so a colon inside a value
					// survives: name:url(a:b) keeps url(a:b) whole.
					String stylevalue = itemstring.substring(itemstring.indexOf(":")+1, itemstring.length());
					attributeDialog.attributeNameField.setText(stylename);
					attributeDialog.attributeValueField.setText(stylevalue);
					attributeDialog.editIndex = dialog.propertyList.getSelectedIndex();
					// show blocks because AttributeDialog is modal, so confirmed and the fields
					// are read only after it closes.
					attributeDialog.show();
					if(attributeDialog.confirmed == true && attributeDialog.attributeNameField.getText().length() > 0 && attributeDialog.attributeValueField.getText().length() > 0) {
						Object attrib = applyAttribute(attributeDialog.attributeNameField.getText().trim(), attributeDialog.attributeValueField.getText().trim());
						// The explicit write calls record the value even when the control was
						// already in that state. A setSelected or setSelectedItem that changes
						// nothing fires no item event, so the item listeners alone would miss it.
						if(attrib != null) {
							// applyAttribute returns a color button only after setting it to a
							// parsed Color, so the cast holds.
							if(attrib instanceof ColorSwatchButton) {
								setColorProperty(attrib, (Color)((ColorSwatchButton)attrib).getValue());
							}
							if(attrib instanceof JCheckBox) {
								if(attrib == dialog.boldCheckBox)
									setStyleProperty((JCheckBox)attrib, null, EditorConstants.CssProperty.fontWeight, "bold");
								if(attrib == dialog.italicCheckBox)
									setStyleProperty((JCheckBox)attrib, null, EditorConstants.CssProperty.fontStyle, "italic");
								if(attrib == dialog.underlineCheckBox)
									setStyleProperty((JCheckBox)attrib, null, EditorConstants.CssProperty.textDecoration, "underline");
							}
							if(attrib instanceof JComboBox) {
								if(attrib == dialog.fontCombo)
									setStyleProperty(null, (JComboBox)attrib, EditorConstants.CssProperty.fontFamily, (String)dialog.fontCombo.getSelectedItem());
								if(attrib == dialog.fontSizeCombo)
									setStyleProperty(null, (JComboBox)attrib, EditorConstants.CssProperty.fontSize, (String)dialog.fontSizeCombo.getSelectedItem());
							}
							((Hashtable)((Vector)dialog.styleTable.get(((String)dialog.styleList.getSelectedValue()).trim())).elementAt(3)).remove(stylename);
							// The key removed is the name read before editing, so turning a row
							// into a controlled property also drops the original key.
							dialog.propertyListModel.removeElementAt(dialog.propertyList.getSelectedIndex());
						} else {
							((DefaultListModel)dialog.propertyList.getModel()).setElementAt(attributeDialog.attributeNameField.getText().trim() + ":" + attributeDialog.attributeValueField.getText().trim(),
								dialog.propertyList.getSelectedIndex());
							// The old key is removed before the new one is put, so editing a row's
							// name leaves no stale key; unchanged text just writes the same pair
							// back.
							Vector attributeVector = (Vector)dialog.styleTable.get(((String)dialog.styleList.getSelectedValue()).trim());
							((Hashtable)attributeVector.elementAt(3)).remove(stylename);
							((Hashtable)attributeVector.elementAt(3)).put(attributeDialog.attributeNameField.getText().trim(),
								attributeDialog.attributeValueField.getText().trim());
							if(attributeVector.elementAt(0) != null) {
								if(((Integer)attributeVector.elementAt(0)).intValue() == 0) {
									attributeVector.setElementAt(new Integer(1), 0);
								}
							}
						}
					}
				} else {
					dialog.errorDialog =
						new MessageDialog((EditorState)dialog.getAttribute("application"),
							dialog.application.getLangBase().getString("ITEM_NOT_SEL"),
							dialog.application.getLangBase().getString("PLS_SEL_ITEM"));
					dialog.errorDialog.show();
				}
			}
		}

		/**
		 * Adds a property typed into a fresh AttributeDialog. Pairs that have a control go to it
		 * through applyAttribute; all others become a new row and a key in index 3.
		 */
		class AddPropertyListener implements ActionListener {
			public void actionPerformed(ActionEvent event) {
				AttributeDialog attributeDialog = new AttributeDialog(StyleEditor.this,
					(EditorState)dialog.getAttribute("application"), dialog.application.getLangBase().getString("ADD_ATTRIB"));
				attributeDialog.editIndex = -1;
				attributeDialog.show();
				if(attributeDialog.confirmed == true && attributeDialog.attributeNameField.getText().length() > 0 && attributeDialog.attributeValueField.getText().length() > 0) {
					Object attrib = applyAttribute(attributeDialog.attributeNameField.getText().trim(), attributeDialog.attributeValueField.getText().trim());
					if(attrib != null) {
						if(attrib instanceof ColorSwatchButton) {
							setColorProperty(attrib, (Color)((ColorSwatchButton)attrib).getValue());
						}
						if(attrib instanceof JCheckBox) {
							if(attrib == dialog.boldCheckBox)
								setStyleProperty((JCheckBox)attrib, null, EditorConstants.CssProperty.fontWeight, "bold");
							if(attrib == dialog.italicCheckBox)
								setStyleProperty((JCheckBox)attrib, null, EditorConstants.CssProperty.fontStyle, "italic");
							if(attrib == dialog.underlineCheckBox)
								setStyleProperty((JCheckBox)attrib, null, EditorConstants.CssProperty.textDecoration, "underline");
						}
						if(attrib instanceof JComboBox) {
							if(attrib == dialog.fontCombo)
								setStyleProperty(null, (JComboBox)attrib, EditorConstants.CssProperty.fontFamily, (String)dialog.fontCombo.getSelectedItem());
							if(attrib == dialog.fontSizeCombo)
								setStyleProperty(null, (JComboBox)attrib, EditorConstants.CssProperty.fontSize, (String)dialog.fontSizeCombo.getSelectedItem());
						}
					} else {
						// A name that already has a row overwrites its table value, while the list
						// gains a second row for it.
						dialog.propertyListModel.addElement(attributeDialog.attributeNameField.getText().trim() + ":" + attributeDialog.attributeValueField.getText().trim());
						Vector attributeVector = (Vector)dialog.styleTable.get(((String)dialog.styleList.getSelectedValue()).trim());
						// A style with no entry yet gets a created entry (state 4) that holds just
						// this one property.
						if(attributeVector == null) {
							attributeVector = new Vector();
							Hashtable predefinedStylingTable = new Hashtable();
							Hashtable styleTable = new Hashtable();
							attributeVector.addElement(new Integer(4));
							attributeVector.addElement(new StyleRule((String)dialog.styleList.getSelectedValue()));
							attributeVector.addElement(predefinedStylingTable);
							styleTable.put(attributeDialog.attributeNameField.getText().trim(),
								attributeDialog.attributeValueField.getText().trim());
							attributeVector.addElement(styleTable);
							dialog.styleTable.put((String)dialog.styleList.getSelectedValue(), attributeVector);
						} else {
							((Hashtable)attributeVector.elementAt(3)).put(attributeDialog.attributeNameField.getText().trim(),
								attributeDialog.attributeValueField.getText().trim());
							if(attributeVector.elementAt(0) != null) {
								if(((Integer)attributeVector.elementAt(0)).intValue() == 0) {
									attributeVector.setElementAt(new Integer(1), 0);
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Marks the selected style deleted (state 3) but keeps its table entry, so it reaches the
		 * caller and addStyleEntry can revive it as modified if the name is added again. A style
		 * that never got an entry just leaves the list.
		 */
		class DeleteStyleListener implements ActionListener {
			public void actionPerformed(ActionEvent event) {
				if(dialog.styleList.getSelectedIndex() != -1) {
					Vector attributeVector = (Vector)dialog.styleTable.get((String)dialog.styleList.getSelectedValue());
					if(attributeVector != null) {
						attributeVector.setElementAt(new Integer(3), 0);
					}
					// Removing the row clears the selection, and the selection listener re-enables
					// the controls; disableControls runs afterwards to turn them off again.
					dialog.styleListModel.removeElementAt(dialog.styleList.getSelectedIndex());
					disableControls();
					dialog.nameField.setText("");
				} else {
					dialog.errorDialog =
						new MessageDialog((EditorState)dialog.getAttribute("application"),
							dialog.application.getLangBase().getString("ITEM_NOT_SEL"),
							dialog.application.getLangBase().getString("PLS_SEL_ITEM"));
					dialog.errorDialog.show();
				}
			}
		}

		/**
		 * Renames the selected style to the text in the name field. Nothing happens when the field
		 * is blank or equals the current name, and a list row equal to the raw text brings up the
		 * already-exists error.
		 */
		class RenameStyleListener implements ActionListener {
			public void actionPerformed(ActionEvent event) {
				if(dialog.styleList.getSelectedIndex() != -1) {
					int i = 0;
					int indexI = 0;
					int stylefound = 0;
					String stylenameback = dialog.nameField.getText().trim();
					String stylename = (String)dialog.styleList.getSelectedValue();
					String newName;
					Object attrib = null;
					if(stylename.equals(stylenameback) || dialog.nameField.getText().trim().equals(""))
						return;
					for(indexI=0; indexI < dialog.styleList.getModel().getSize(); indexI++) {
						if(dialog.styleList.getModel().getElementAt(indexI).equals(stylenameback)) {
							stylefound = 1;
						}
					}
					if(stylefound == 0) {
						// A comma list turns one style into several. Each token newly added to the
						// list gets a copy of the old entry marked renamed (2); once one is added,
						// the old name leaves both the list and styleTable.
						if(stylenameback.indexOf(",") != -1) {
							StringTokenizer tokens = new StringTokenizer(stylenameback, ",");
							boolean renamed = false;
							while(tokens.hasMoreTokens()) {
								newName = tokens.nextToken().trim();
								int countBefore = dialog.styleListModel.getSize();
								addStyleEntry(newName);
								boolean added = dialog.styleListModel.getSize() > countBefore;
								if(added)
									renamed = true;
								if(newName.indexOf(".") == -1) {
									if(newName.indexOf(" ") == -1) {
										if(dialog.fontNames.contains(newName) != true) {
											newName = "." + newName;
										}
									}
								} 
								if(added && dialog.styleTable.get(stylename) != null) {
									Vector attributeVector = (Vector)dialog.styleTable.get(stylename);
									attributeVector.setElementAt(new Integer(2), 0);
									dialog.styleTable.put(newName, attributeVector.clone());
								}
								for(indexI=0; indexI < dialog.styleList.getModel().getSize(); indexI++) {
									if(dialog.styleList.getModel().getElementAt(indexI).equals(newName)) {
										dialog.styleList.setSelectedIndex(indexI);
									}
								}
								enableControls();
							}
							if(renamed) {
								((DefaultListModel)dialog.styleList.getModel()).removeElement(stylename);
								dialog.styleTable.remove(stylename);
							}
						} else {
							// The single-name path adds a dot to a bare non-tag word, as
							// addStyleEntry does, and validates that form before changing the
							// list.
							String checkName = stylenameback;
							if(checkName.indexOf(".") == -1 && checkName.indexOf(" ") == -1 && dialog.fontNames.contains(checkName) != true)
								checkName = "." + checkName;
							if(dialog.application.getEditorCore().isValidSelector(checkName) == false) {
								new MessageDialog(dialog.application,
									dialog.application.getLangBase().getString("INV_FRMT"),
									dialog.application.getLangBase().getString("STYLE_IS_INV")).show();
								return;
							}
							// For a bare word, the dotted or tag form is checked against the list
							// again because the earlier check used the raw text. Renaming to note
							// while .note exists therefore sets stylefound and shows the error.
							// Names with a dot or a space replace the row directly.
							if(dialog.nameField.getText().trim().indexOf(".") == -1) {
								if(dialog.nameField.getText().trim().indexOf(" ") == -1) {
									if(dialog.fontNames.contains(dialog.nameField.getText()) != true) {
										newName = "." + dialog.nameField.getText().trim();
										stylefound = 0;
										for(indexI=0; indexI < dialog.styleList.getModel().getSize(); indexI++) {
											if(dialog.styleList.getModel().getElementAt(indexI).equals(newName)) {
												stylefound = 1;
											}
										}
										if(stylefound == 0)
											((DefaultListModel)dialog.styleList.getModel()).setElementAt("." + dialog.nameField.getText().trim(),
												dialog.styleList.getSelectedIndex());
									} else {
										newName = dialog.nameField.getText().trim();
										stylefound = 0;
										for(indexI=0; indexI < dialog.styleList.getModel().getSize(); indexI++) {
											if(dialog.styleList.getModel().getElementAt(indexI).equals(newName)) {
												stylefound = 1;
											}
										}
										if(stylefound == 0)
											((DefaultListModel)dialog.styleList.getModel()).setElementAt(dialog.nameField.getText().trim(),
												dialog.styleList.getSelectedIndex());
									}
								} else {
									((DefaultListModel)dialog.styleList.getModel()).setElementAt(dialog.nameField.getText().trim(), dialog.styleList.getSelectedIndex());
									newName = dialog.nameField.getText().trim();
								} 
							} else {
								((DefaultListModel)dialog.styleList.getModel()).setElementAt(dialog.nameField.getText().trim(), dialog.styleList.getSelectedIndex());
								newName = dialog.nameField.getText().trim();
							}
							// The entry moves to the new key with state 2 and keeps its
							// properties; a style without an entry is only renamed in the list.
							// For example, .note renamed to memo ends up listed as .memo, with its
							// entry under .memo.
							if(stylefound == 0) {
								if(dialog.styleTable.get(stylename) != null) {
									Vector attributeVector = (Vector)dialog.styleTable.get(stylename);
									attributeVector.setElementAt(new Integer(2), 0);
									dialog.styleTable.remove(stylename);
									dialog.styleTable.put(newName, attributeVector);
								}
								// The renamed row stays at the same index, so this loop leaves it
								// selected under its new name.
								for(indexI=0; indexI < dialog.styleList.getModel().getSize(); indexI++) {
									if(dialog.styleList.getModel().getElementAt(indexI).equals(newName)) {
										dialog.styleList.setSelectedIndex(indexI);
									}
								}
							} else {
								dialog.errorDialog =
									new MessageDialog((EditorState)dialog.getAttribute("application"),
										dialog.application.getLangBase().getString("SEL_EXIST"),
										dialog.application.getLangBase().getString("PLS_SPEC_OTR_NAME"));
								dialog.errorDialog.show();
							}
							enableControls();
						}
					} else {
						dialog.errorDialog =
							new MessageDialog((EditorState)dialog.getAttribute("application"),
								dialog.application.getLangBase().getString("SEL_EXIST"),
								dialog.application.getLangBase().getString("PLS_SPEC_OTR_NAME"));
						dialog.errorDialog.show();
					}
				} else {
					dialog.errorDialog =
						new MessageDialog((EditorState)dialog.getAttribute("application"),
							dialog.application.getLangBase().getString("ITEM_NOT_SEL"),
							dialog.application.getLangBase().getString("PLS_SEL_ITEM"));
					dialog.errorDialog.show();
				}
			}
		}

		/**
		 * Adds the name field's text as one or more comma-separated styles, then clears the field
		 * and the controls and shows the selected style. Text made only of spaces passes the
		 * length test, and addStyleEntry then ignores it.
		 */
		class NewStyleListener implements ActionListener {
			public void actionPerformed(ActionEvent event) {
				String stylename = dialog.nameField.getText();
				if(stylename.length() > 0) {
					if(stylename.indexOf(",") != -1) {
						StringTokenizer st = new StringTokenizer(stylename, ",");
						while(st.hasMoreTokens()) {
							addStyleEntry(st.nextToken());
						}
					} else {
						addStyleEntry(stylename);
					}
					dialog.nameField.setText("");
					dialog.fontCombo.setSelectedItem(dialog.application.getLangBase().getString("DF"));
					dialog.fontSizeCombo.setSelectedItem(dialog.application.getLangBase().getString("NFZ"));
					dialog.foregroundColorButton.setValue("Automatic");
					dialog.boldCheckBox.setSelected(false);
					dialog.italicCheckBox.setSelected(false);
					dialog.underlineCheckBox.setSelected(false);
					// This path also empties the property list before showStyle refills it for the
					// selected style.
					dialog.propertyListModel.removeAllElements();
					showStyle((String)dialog.styleList.getSelectedValue());
				} else {
					dialog.errorDialog =
						new MessageDialog((EditorState)dialog.getAttribute("application"),
							dialog.application.getLangBase().getString("NAME_NOT_SPEC"),
							dialog.application.getLangBase().getString("PLS_SPEC_SEL_NAME"));
					dialog.errorDialog.show();
				}
			}
		}

		/**
		 * Runs on every selection change, including when the selection is cleared. showStyle
		 * returns on null, which leaves the controls enabled until a caller disables them.
		 */
		class StyleListSelectionListener implements ListSelectionListener {
			public void valueChanged(ListSelectionEvent e) {
				enableControls();
				showStyle((String)dialog.styleList.getSelectedValue());
			}
		}

		/**
		 * Copies the chosen tag into the name field, where New or Rename picks it up.
		 */
		class StyleSelectorItemListener implements ItemListener {
			public void itemStateChanged(ItemEvent event) {
				dialog.nameField.setText((String)((JComboBox)event.getSource()).getSelectedItem());
			}
		}

		/**
		 * Each of the five item listeners pushes one control's value into the selected style
		 * through setStyleProperty. This includes changes made by code, such as those in showStyle
		 * and disableControls.
		 */
		class FontSizeItemListener implements ItemListener {
			public void itemStateChanged(ItemEvent event) {
				setStyleProperty(null, dialog.fontSizeCombo, EditorConstants.CssProperty.fontSize, (String)dialog.fontSizeCombo.getSelectedItem());
			}
		}

		class FontItemListener implements ItemListener {
			public void itemStateChanged(ItemEvent event) {
				setStyleProperty(null, dialog.fontCombo, EditorConstants.CssProperty.fontFamily, (String)dialog.fontCombo.getSelectedItem());
			}
		}

		class UnderlineItemListener implements ItemListener {
			public void itemStateChanged(ItemEvent event) {
				setStyleProperty(dialog.underlineCheckBox, null, EditorConstants.CssProperty.textDecoration, "underline");
			}
		}

		class ItalicItemListener implements ItemListener {
			public void itemStateChanged(ItemEvent event) {
				setStyleProperty(dialog.italicCheckBox, null, EditorConstants.CssProperty.fontStyle, "italic");
			}
		}

		class BoldItemListener implements ItemListener {
			public void itemStateChanged(ItemEvent event) {
				setStyleProperty(dialog.boldCheckBox, null, EditorConstants.CssProperty.fontWeight, "bold");
			}
		}

		/**
		 * Cancel and OK both close the modal editor; doDialog checks confirmed once setVisible
		 * returns.
		 */
		class CancelListener implements ActionListener {
			public void actionPerformed(ActionEvent event) {
				confirmed = false;
				dispose();
			}
		}

		class OkListener implements ActionListener {
			public void actionPerformed(ActionEvent event) {
				confirmed = true;
				dispose();
			}

		}
		
		/**
		 * A small modal dialog for typing one property name and value. Callers create it, prefill
		 * or clear the fields, show it, and then read confirmed and both fields.
		 */
		static class AttributeDialog extends JDialog implements ActionListener, KeyListener {
			final int gap = 3;
			final int margin = 3;
			final int fieldWidth = 100;

			JTextField attributeNameField = new JTextField("", 10);
			JTextField attributeValueField = new JTextField("", 10);
			
			int editIndex = 0;
			JButton okButton = null;
			JButton cancelButton = null;

			/**
			 * True only after OK is clicked, or after Enter is pressed on any registered component
			 * other than Cancel.
			 */
			boolean confirmed;
			
			private final StyleEditor editor;
			
			AttributeDialog(StyleEditor editor, EditorState state, String title) {
				// state.getFrame() must be a JFrame, since it is cast to serve as the dialog's
				// owner.
				super((JFrame)state.getFrame(), title, true);

				this.editor = editor;

				editor.dialog.colorDialogState = new Hashtable();

				addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						dispose();
					}
				});

				addKeyListener(this);

				JLabel attributeNameLabel = new JLabel(state.getLangBase().getString("ATTRIB_NAME"));
				JLabel attributeValueLabel = new JLabel(state.getLangBase().getString("VALUE"));
				okButton = new JButton(state.getLangBase().getString("BTN_OK"));
				cancelButton = new JButton(state.getLangBase().getString("BTN_CANCEL"));
				
				okButton.addActionListener(this);
				cancelButton.addActionListener(this);

				okButton.addKeyListener(this);
				cancelButton.addKeyListener(this);

				attributeNameField.addKeyListener(this);
				attributeValueField.addKeyListener(this);

				GridBagLayout layout = new GridBagLayout();
				GridBagConstraints constraints = new GridBagConstraints();
				getContentPane().setLayout(layout);

				// Each label shares a row with its field, and REMAINDER ends the row after the
				// field, so the name and value rows stack; the button panel below also takes a
				// full row.
				constraints.insets = new Insets(1,margin,1,0);
				constraints.anchor = GridBagConstraints.WEST;
				constraints.weightx = 0;
				constraints.gridwidth = 1;
				layout.setConstraints(attributeNameLabel, constraints);
				getContentPane().add(attributeNameLabel);

				constraints.gridwidth = GridBagConstraints.REMAINDER;
				constraints.anchor = GridBagConstraints.WEST;
				layout.setConstraints(attributeNameField, constraints);
				getContentPane().add(attributeNameField);

				constraints.insets = new Insets(1,margin,1,0);
				constraints.gridwidth = 1;
				constraints.weightx = 0;
				constraints.anchor = GridBagConstraints.WEST;
				layout.setConstraints(attributeValueLabel, constraints);
				getContentPane().add(attributeValueLabel);

				constraints.gridwidth = GridBagConstraints.REMAINDER;
				constraints.anchor = GridBagConstraints.CENTER;
				layout.setConstraints(attributeValueField, constraints);
				getContentPane().add(attributeValueField);

				JPanel buttonPanel = new JPanel();

				buttonPanel.add(okButton);
				buttonPanel.add(cancelButton);

				constraints.weighty = 1;
				constraints.insets = new Insets(margin, 0, 1, 0);

				layout.setConstraints(buttonPanel, constraints);
				getContentPane().add(buttonPanel);

				pack();
				setResizable(false);

				Point parentLocation = state.getFrame().getLocation();
				Dimension parentSize = state.getFrame().getSize();
				Dimension size = getSize();

				// Centers the dialog on the application frame: a 600 by 400 frame at 100,100 with
				// a 200 by 100 dialog puts the dialog at 300,250.
				setLocation(parentLocation.x + (parentSize.width - size.width)/2,
					parentLocation.y +(parentSize.height - size.height)/2);
			}

			/**
			 * Both buttons send their events here. A JButton's action command defaults to its
			 * label, so comparing it with the localized OK text tells which button was pressed.
			 */
			public void actionPerformed(ActionEvent event) {
				String action = new String(event.getActionCommand()).trim();
				String ok = new String(editor.dialog.application.getLangBase().getString("BTN_OK")).trim();

				// Reset first, so any action other than OK leaves the dialog unconfirmed.
				confirmed = false;

				if(action.equalsIgnoreCase(ok)) {
					confirmed = true;
				}

				dispose();
			}

			public void keyPressed(KeyEvent event) {
				if(event.getKeyCode() == KeyEvent.VK_ESCAPE) {
					dispose();
				}
				else if(event.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter confirms from any registered component except the Cancel button, then
					// closes the dialog.
					if(event.getComponent().equals(cancelButton)!= true)
						confirmed = true;
					dispose();
				}
			}

			public void keyReleased(KeyEvent event) {
			}

			public void keyTyped(KeyEvent event) {
			}
		}
		
	}

	/**
	 * Opens the editor and returns whether it was confirmed. application is set first because
	 * everything else reads it. The color buttons are built before the StyleEditor because its
	 * constructor attaches listeners and values to them.
	 */
	public boolean doDialog() {
		Frame frame = (Frame)getAttribute("frame");
		application = (EditorState)getAttribute("application");
		// Both buttons are created with Color.black; the editor's disableControls sets them to
		// automatic straight away.
		foregroundColorButton = new ColorSwatchButton(application.getEditorBean(), (ColorScheme)getAttribute("windowsetting"), Color.black, "colorfull", 22, 22, 3, false);
		backgroundColorButton = new ColorSwatchButton(application.getEditorBean(), (ColorScheme)getAttribute("windowsetting"), Color.black, "colorfull", 22, 22, 3, false);
		StyleEditor editor = new StyleEditor(this, frame, getPropertiesTitle(), true);
		// Kept hidden while it is centered on the frame; setVisible(true) then blocks until the
		// modal editor closes.
		editor.setVisible(false);
		centerOnComponent(frame, editor);
		editor.setVisible(true);
		// styleTable is stored only on OK, and its entries keep their state codes, deleted ones
		// included.
		if(editor.confirmed)
			setAttribute("styleTable", styleTable);
		return editor.confirmed;
	}

	/**
	 * Reads application, so it must be called only after doDialog has set it.
	 */
	protected String getPropertiesTitle() {
		return application.getLangBase().getString("STYLE_PROPERTIES");
	}

}
