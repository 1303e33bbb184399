/*
 * Runs a modal dialog where the user edits a set of named CSS style rules, and on OK hands the
 * edited set back as the "styleTable" property. execute reads the parent frame, the application
 * settings and an enumeration of NamedTable styles from the bean's properties. The StyleDialog
 * constructor splits each style into recognised properties, shown on controls, and free-form
 * attributes, shown as "name:value" rows. Every edit is written at once into the styleTable entry
 * of the style selected in the list, and each entry carries a TAG_ constant that records what
 * happened to it during the session. Cancel, Escape or closing the window leave the collected
 * edits unreturned.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.attribute.FontFallbackRenderer;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.attribute.SeparatorPanel;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.attributes.NamedTable;
import com.dallator.eop.editor.formatting.HtmlTokens.CssStyles;

import java.awt.AWTEvent;
import java.awt.Color;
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
import java.awt.event.KeyAdapter;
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

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * execute must run before the dialog is built, because it sets application, both colour swatches
 * and fontNameList, and the StyleDialog constructor reads all of them. The fields below are shared
 * by the outer bean and the inner dialog classes.
 */
public class StyleEditor extends CustomBean {

    // Tags to mark styles modified during style editing session.
    final int TAG_UNCHANGED = 0;  // Style table entry unchanged.
    final int TAG_MODIFIED = 1;  // Style table entry modified.
    final int TAG_RENAMED = 2;  // Style table entry renamed.
    final int TAG_REMOVED = 3;  // Style table entry to be removed.
    final int TAG_NEW = 4;  // Style table entry added.

    Vector spareList = new Vector();

    /**
     * Set from the "application" property at the start of execute. It supplies the strings looked
     * up by key through getLanguage, the registered font names, the colour palette and core checks
     * such as isValidSelector, which are used throughout the dialog.
     */
    EditorSettings application = null;
    /**
     * Created by the first pickColor call and reused for every later one. pickColor sets all of
     * its properties again before each run.
     */
    CustomBean colorDialog = null;
    Hashtable colorDialogProps = null;
    /**
     * Shows the names held in styleListModel. Its selected value names the style that every edit
     * applies to, and each change of selection reloads the controls through
     * StyleSelectionListener.
     */
    JList styleList = new JList();

    JLabel styleLabel = null;
    JLabel tagsLabel = null;
    JLabel nameLabel = null;
    JComboBox styleCombo = null;

    JTextField nameField = null;
    JButton newButton = null;
    JButton renameButton = null;
    JButton deleteButton = null;
    JLabel propertiesLabel = null;
    JLabel fontLabel = null;
    JLabel fontSizeLabel = null;
    JComboBox fontCombo = null;
    JComboBox sizeCombo = null;
    JCheckBox boldBox = null;
    JCheckBox italicBox = null;
    JCheckBox underlineBox = null;
    ColorButton textColorSwatch = null;
    ColorButton backgroundSwatch = null;
    JLabel textColorLabel = null;
    JLabel backgroundColorLabel = null;
    JLabel attributesLabel = null;
    JList attributeList = null;
    JButton addAttributeButton = null;
    JButton modifyAttributeButton = null;
    JButton removeAttributeButton = null;
    JButton okButton = null;
    JButton cancelButton = null;

    /**
     * Rows of the attribute list, each a string of the form "name:value". modifyAttribute and
     * removeAttribute split a row at its first colon to recover the attribute name.
     */
    DefaultListModel attributeModel = new DefaultListModel();
    DefaultListModel styleListModel = new DefaultListModel();
    boolean changed;
    /**
     * While true, StyleComboItemListener copies each tag newly selected in styleCombo into
     * nameField. keyPressed sets it false just before it resets styleCombo, so that one reset
     * skips the copy, and the listener then sets it back to true.
     */
    boolean suppressNameSync = true;

    /**
     * Holds the last message dialog shown for an empty name, a missing selection or a name that is
     * already listed. Each of these cases builds a new one.
     */
    protected MessageDialog errorDialog = null;

    Vector pendingStyle = null;
    String lastSelection = null;
    /**
     * Holds the tag names from CssStyles.tagNames plus "*", and the StyleDialog constructor sorts
     * it. A bare name found here is used as a tag selector. Any other bare name gets a "." prefix
     * and becomes a class selector.
     */
    Vector fontNameList = new Vector();
    /**
     * Maps each style name to its entry Vector. Index 0 holds a TAG_ Integer, 1 the NamedTable, 2
     * a Hashtable of recognised properties and 3 a Hashtable of other attributes. Entries built
     * from the incoming styles also hold a Vector of attribute names at index 4, while entries
     * created during editing stop at index 3. Deleted styles keep their entry, tagged TAG_REMOVED,
     * so it stays in the table that execute hands back.
     */
    Hashtable styleTable = null;

    /**
     * Builds and shows the modal StyleDialog, then reports whether the user confirmed.
     * setVisible(true) on a modal dialog blocks until the dialog is disposed, so confirmed is read
     * only after OK, Cancel, Escape or closing the window. Only a confirmed session stores
     * styleTable back as the "styleTable" property. On cancel the edits are dropped and false is
     * returned.
     */
    @Override
    public boolean execute() {
        boolean confirmed = false;
        StyleDialog dialog = null;
        // The frame only owns and positions the dialog. application must be present, because
        // dialogTitle and every label read their strings from it.
        Frame parent = (Frame) getProperty("frame");
        application = (EditorSettings) getProperty("application");

        // Both swatches must exist before the dialog is constructed, because its constructor
        // attaches listeners to them and places them in the colour panel.
        textColorSwatch = new ColorButton(application);
        backgroundSwatch = new ColorButton(application);
        fontNameList = new Vector(CssStyles.tagNames);
        // "*" is added as a tag name, so addStyleName keeps a typed "*" bare instead of turning it
        // into ".*".
        fontNameList.insertElementAt("*", 0);

        dialog = new StyleDialog(parent, dialogTitle(), true);
        // The dialog stays hidden while it is centred on the parent. The final setVisible(true)
        // then opens it in place and starts the modal wait.
        dialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(parent, dialog);
        dialog.setVisible(true);
        confirmed = dialog.confirmed;

        if (confirmed == true) {
            setProperty("styleTable", styleTable);
        }
        return confirmed;
    }

    /**
     * Overridable title. By default it is the same STYPROP string that heads the properties
     * section.
     */
    protected String dialogTitle() {
        return application.getLanguage().getString("STYPROP");
    }

    /**
     * Holds all the editing logic. Its constructor builds the controls, loads the incoming styles
     * into styleTable and lays out the panels. The private methods are reached only through the
     * listener classes at the end, and most of them act on the style selected in styleList.
     */
    protected class StyleDialog extends JDialog
            implements ActionListener, KeyListener {

        /**
         * Set true only by the OK button's action or by Enter on the OK button. Every other way of
         * closing leaves it false.
         */
        protected boolean confirmed = false;

        /**
         * Builds every control, wires the listeners, fills the combos, turns the incoming styles
         * into styleTable entries and lays out the panels. The order matters: fontCombo and
         * sizeCombo are filled before the styles are read, because isValidProperty checks font
         * families and sizes against their items.
         */
        public StyleDialog(Frame parent, String title, boolean modal) {
            super(parent, title, modal);

            // Closing the window disposes without setting confirmed, so it counts as a cancel.
            addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });

            // Every visible string comes from the application's language table by key. The DF and
            // NFZ strings added to fontCombo and sizeCombo below are later compared with the
            // selected item to decide that no font-family or font-size property is stored.
            styleLabel = new JLabel(application.getLanguage().getString("STY_SEL"));
            tagsLabel = new JLabel(application.getLanguage().getString("HTML_TAGS"));
            nameLabel = new JLabel(application.getLanguage().getString("NAME_SEL"));
            styleCombo = new JComboBox();
            nameField = new JTextField(27);
            newButton = new JButton(application.getLanguage().getString("NEW_STY"));
            renameButton = new JButton(application.getLanguage().getString("CSTYLEN"));
            deleteButton = new JButton(application.getLanguage().getString("DEL_STY"));
            propertiesLabel = new JLabel(application.getLanguage().getString("STYPROP"));
            fontLabel = new JLabel(application.getLanguage().getString("FONT"));
            fontSizeLabel = new JLabel(application.getLanguage().getString("FONT_SIZE"));

            fontCombo = new JComboBox();
            fontCombo.setRenderer(new FontFallbackRenderer(application.getEditorPanel()));
            sizeCombo = new JComboBox();
            boldBox = new JCheckBox(application.getLanguage().getString("FONT_BLD"));
            italicBox = new JCheckBox(application.getLanguage().getString("FONT_ITL"));
            underlineBox = new JCheckBox(application.getLanguage().getString("FONT_UDL"));
            textColorLabel = new JLabel(application.getLanguage().getString("FONT_COLOR"));
            backgroundColorLabel = new JLabel(application.getLanguage().getString("BG_COLOR"));
            attributesLabel = new JLabel(application.getLanguage().getString("ASTYLEP"));
            attributeList = new JList(attributeModel);
            addAttributeButton = new JButton(application.getLanguage().getString("ADD_PROP"));
            modifyAttributeButton = new JButton(application.getLanguage().getString("MODIFY_PROP"));
            removeAttributeButton = new JButton(application.getLanguage().getString("RMV_PROP"));
            okButton = new JButton(application.getLanguage().getString("BTN_OK"));
            cancelButton = new JButton(application.getLanguage().getString("BTN_CANCEL"));

            // The dialog's own keyPressed is shared by the dialog, the style list, both combos,
            // the name field, the check boxes, the attribute list and, further down, the text
            // colour swatch. Escape and Enter therefore behave the same from any of them.
            addKeyListener(this);
            styleList.setModel(styleListModel);
            styleList.addKeyListener(this);
            styleCombo.addKeyListener(this);
            styleCombo.addItemListener(new StyleComboItemListener());
            nameField.addKeyListener(this);
            fontCombo.addKeyListener(this);
            fontCombo.addItemListener(new FontComboListener());
            sizeCombo.addKeyListener(this);
            sizeCombo.addItemListener(new SizeComboListener());
            boldBox.addKeyListener(this);
            boldBox.addItemListener(new BoldListener());
            italicBox.addKeyListener(this);
            italicBox.addItemListener(new ItalicListener());
            underlineBox.addKeyListener(this);
            underlineBox.addItemListener(new UnderlineListener());
            // Each swatch gets its own mouse and key listener, which remembers the swatch it
            // serves. Both listeners lead to pickColor.
            textColorSwatch.addMouseListener(new SwatchMouseListener(textColorSwatch));
            textColorSwatch.addKeyListener(new SwatchKeyListener(textColorSwatch));
            backgroundSwatch.addMouseListener(new SwatchMouseListener(backgroundSwatch));
            backgroundSwatch.addKeyListener(new SwatchKeyListener(backgroundSwatch));
            attributeList.addKeyListener(this);
            okButton.addKeyListener(new OkKeyListener());
            cancelButton.addKeyListener(new CancelKeyListener());
            okButton.addActionListener(new OkListener());
            cancelButton.addActionListener(new CancelListener());

            // Controls start disabled and empty, and they are enabled once a style is selected or
            // added. No style is selected yet, so nothing this reset does reaches styleTable.
            disableControls();

            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();
            getContentPane().setLayout(layout);

            // The DF string is the first font entry, and selecting it means no font-family
            // property is stored. Registered font names follow in the order getRegisteredNames
            // returns them.
            fontCombo.addItem(application.getLanguage().getString("DF"));
            Enumeration fontList = application.getEditorPanel().getRegisteredNames();

            while (fontList.hasMoreElements() == true) {
                fontCombo.addItem((String) fontList.nextElement());
            }

            fontCombo.setSelectedItem(application.getLanguage().getString("DF"));

            // The NFZ string plays the same part for font-size. Sizes are kept without a unit, so
            // a loaded value of "14pt" is shown as the "14" item.
            sizeCombo.addItem(application.getLanguage().getString("NFZ"));
            sizeCombo.addItem("8");
            sizeCombo.addItem("10");
            sizeCombo.addItem("12");
            sizeCombo.addItem("14");
            sizeCombo.addItem("18");
            sizeCombo.addItem("24");
            sizeCombo.addItem("36");
            sizeCombo.setSelectedItem(application.getLanguage().getString("NFZ"));

            textColorSwatch.addKeyListener(this);
            textColorSwatch.setColor(null);

            // styleCombo gets an empty first entry and then the tag names in sorted order.
            // fontNameList is rebuilt from the same sorted array.
            styleListModel.removeAllElements();
            styleCombo.addItem("");
            Object fontNames[] = fontNameList.toArray();
            java.util.Arrays.sort(fontNames);
            fontNameList.removeAllElements();

            for (int i = 0; i < fontNames.length; i++) {
                styleCombo.addItem((String) fontNames[i]);
                fontNameList.addElement(fontNames[i]);
            }

            // The empty entry stays selected at the start, so nameField is left empty. The list
            // selection listener is attached only after the lists are filled.
            styleCombo.setSelectedItem("");
            styleList.addListSelectionListener(new StyleSelectionListener());
            // Entries are built only from incoming styles that are not empty. Each starts as
            // TAG_UNCHANGED and keeps the original NamedTable at index 1.
            styleTable = new Hashtable();
            Enumeration styles = (Enumeration) getProperty("style");

            // When there is no "style" property, the table and the list simply stay empty.
            if (styles != null) {
                while (styles.hasMoreElements() == true) {
                    com.dallator.eop.editor.attributes.NamedTable style =
                            (com.dallator.eop.editor.attributes.NamedTable) styles.nextElement();

                    // Empty styles are skipped, so they are neither listed nor part of the table
                    // handed back.
                    if (style.size() != 0) {
                        Vector entry = new Vector();
                        Hashtable properties = new Hashtable();
                        Hashtable attributes = new Hashtable();
                        Vector attributeNames = new Vector();

                        entry.addElement(new Integer(TAG_UNCHANGED));
                        entry.addElement(style);
                        Enumeration propertyList = style.keys();
                        java.lang.String attrName = null;
                        java.lang.String fontSizeString = null;

                        // Each key is trimmed and tested against the seven recognised property
                        // names. A recognised name whose value passes isValidProperty goes into
                        // the properties Hashtable under the CssStyles constant. Anything else,
                        // including a recognised name whose value the controls cannot show, is
                        // kept as a free-form attribute. Example: font-weight:bold becomes a
                        // property, while font-weight:600 and border:1px become attributes.
                        while (propertyList.hasMoreElements() == true) {
                            attrName = (String) propertyList.nextElement();
                            attrName = attrName.trim();

                            if ((attrName.equalsIgnoreCase(CssStyles.fontWeightProp) == true)
                                    && (isValidProperty(attrName, style.get(CssStyles.fontWeightProp)) == true)) {
                                properties.put(CssStyles.fontWeightProp, style.get(CssStyles.fontWeightProp));
                            } else if ((attrName.equalsIgnoreCase(CssStyles.colorProp) == true)
                                    && (isValidProperty(attrName, style.get(CssStyles.colorProp)) == true)) {
                                properties.put(CssStyles.colorProp, style.get(CssStyles.colorProp));
                            } else if ((attrName.equalsIgnoreCase(CssStyles.backgroundColorProp) == true)
                                    && (isValidProperty(attrName, style.get(CssStyles.backgroundColorProp)) == true)) {
                                properties.put(CssStyles.backgroundColorProp,
                                        style.get(CssStyles.backgroundColorProp));
                            } else if ((attrName.equalsIgnoreCase(CssStyles.fontStyleProp) == true)
                                    && (isValidProperty(attrName, style.get(CssStyles.fontStyleProp)) == true)) {
                                properties.put(CssStyles.fontStyleProp, style.get(CssStyles.fontStyleProp));
                            } else if ((attrName.equalsIgnoreCase(CssStyles.textDecorationProp) == true)
                                    && (isValidProperty(attrName, style.get(CssStyles.textDecorationProp)) ==
                                            true)) {
                                properties.put(CssStyles.textDecorationProp,
                                        style.get(CssStyles.textDecorationProp));
                            } else if ((attrName.equalsIgnoreCase(CssStyles.fontFamilyProp) == true)
                                    && (isValidProperty(attrName, style.get(CssStyles.fontFamilyProp)) == true)) {
                                properties.put(CssStyles.fontFamilyProp, style.get(CssStyles.fontFamilyProp));
                            } else if ((attrName.equalsIgnoreCase(CssStyles.fontSizeProp) == true)
                                    && (isValidProperty(attrName, style.get(CssStyles.fontSizeProp)) == true)) {
                                fontSizeString = style.get(CssStyles.fontSizeProp);

                                // The size is stored without its unit so that it equals a
                                // sizeCombo item, turning "12pt" into "12". isValidProperty has
                                // already required the "pt" suffix.
                                if (fontSizeString.endsWith("pt") == true) {
                                    fontSizeString = fontSizeString.substring(0, fontSizeString.length() - 2);
                                }

                                properties.put(CssStyles.fontSizeProp, fontSizeString);
                            } else {
                                attributes.put(attrName, style.get(attrName));
                                attributeNames.addElement(attrName);
                            }
                        }

                        // Index 4 gets the attribute names. Entries created later, during editing,
                        // stop at index 3.
                        entry.addElement(properties);
                        entry.addElement(attributes);
                        entry.addElement(attributeNames);

                        // A leading "*" is dropped from names longer than one character. "*.note"
                        // is listed and keyed as ".note", while a lone "*" stays as it is.
                        String styleName = style.getName().trim();

                        if ((styleName.length() > 1) && (styleName.startsWith("*") == true)) {
                            styleName = styleName.substring(1, styleName.length());
                        }

                        styleTable.put(styleName, entry);

                        String hideClass = null;

                        // A style whose ro-hideclass value is "true" in any letter case gets a
                        // table entry but no list row. It cannot be selected here, yet it is still
                        // part of the table handed back.
                        if (((hideClass = style.get("ro-hideclass")) == null)
                                || (hideClass.equalsIgnoreCase("true") == false)) {
                            styleListModel.addElement(styleName);
                        }
                    }
                }
            }

            // The content pane is a grid. Column 0 holds the style list across three rows, and
            // column 1 stacks the style, properties and attribute panels. Rows 3 and 4 span both
            // columns with a separator and the OK/Cancel buttons. One constraints object is reused
            // throughout, so any field not reset carries over from the previous component.
            JScrollPane listPane = new JScrollPane(styleList);
            listPane.setPreferredSize(new Dimension(150, 400));

            JPanel listPanel = new JPanel(new GridBagLayout());
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.gridheight = 3;
            constraints.gridwidth = 1;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            listPanel.add(listPane, constraints);
            // These insets are set after the list pane was added, so they apply to listPanel
            // inside the content pane and not to the scroll pane inside listPanel.
            constraints.insets = new Insets(2, 2, 2, 2);
            constraints.fill = GridBagConstraints.BOTH;
            constraints.anchor = GridBagConstraints.WEST;
            layout.setConstraints(listPanel, constraints);
            getContentPane().add(listPanel);

            // PANEL 2 - STYLE PANEL
            JPanel stylePanel = new JPanel();
            GridBagLayout stylePanelLayout = new GridBagLayout();
            GridBagConstraints stylePanelConstraints = new GridBagConstraints();
            stylePanel.setLayout(stylePanelLayout);

            JPanel styleComboPanel = new JPanel();
            GridLayout styleComboLayout = new GridLayout(2, 1);
            styleComboLayout.setHgap(5);
            styleComboLayout.setVgap(5);
            styleComboPanel.setLayout(styleComboLayout);
            styleComboPanel.add(tagsLabel);
            styleComboPanel.add(styleCombo);

            JPanel nameFieldPanel = new JPanel();
            GridLayout nameFieldLayout = new GridLayout(2, 1);
            nameFieldLayout.setHgap(5);
            nameFieldLayout.setVgap(5);
            nameFieldPanel.setLayout(nameFieldLayout);
            nameFieldPanel.add(nameLabel);
            nameFieldPanel.add(nameField);

            JPanel styleButtonPanel = new JPanel();
            GridLayout styleButtonLayout = new GridLayout(1, 3);
            styleButtonLayout.setHgap(5);
            styleButtonPanel.setLayout(styleButtonLayout);
            styleButtonPanel.add(newButton);
            styleButtonPanel.add(renameButton);
            styleButtonPanel.add(deleteButton);

            // Each style button answers both a click and Enter while it has focus. Both paths call
            // the same method.
            newButton.addActionListener(new NewStyleListener());
            newButton.addKeyListener(new NewStyleKeyListener());
            renameButton.addActionListener(new RenameStyleListener());
            renameButton.addKeyListener(new RenameStyleKeyListener());
            deleteButton.addActionListener(new DeleteStyleListener());
            deleteButton.addKeyListener(new DeleteStyleKeyListener());

            stylePanelConstraints.fill = GridBagConstraints.BOTH;
            stylePanelConstraints.insets = new Insets(2, 2, 2, 2);

            styleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            stylePanelConstraints.gridx = 0;
            stylePanelConstraints.gridy = 0;
            stylePanelConstraints.gridwidth = 2;
            stylePanelLayout.setConstraints(styleLabel, stylePanelConstraints);
            stylePanel.add(styleLabel);

            stylePanelConstraints.gridx = 0;
            stylePanelConstraints.gridy = 1;
            stylePanelConstraints.gridwidth = 1;
            stylePanelConstraints.weightx = 0.1;
            stylePanelLayout.setConstraints(styleComboPanel, stylePanelConstraints);
            stylePanel.add(styleComboPanel);

            stylePanelConstraints.gridx = 1;
            stylePanelConstraints.gridy = 1;
            stylePanelConstraints.weightx = 1.0;
            stylePanelLayout.setConstraints(nameFieldPanel, stylePanelConstraints);
            stylePanel.add(nameFieldPanel);

            stylePanelConstraints.gridx = 0;
            stylePanelConstraints.gridy = 2;
            stylePanelConstraints.gridwidth = 2;
            stylePanelLayout.setConstraints(styleButtonPanel, stylePanelConstraints);
            stylePanel.add(styleButtonPanel);

            // weightx and weighty are still 1.0 from the list panel, so this panel also shares any
            // extra width and height.
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            layout.setConstraints(stylePanel, constraints);
            getContentPane().add(stylePanel);

            // PANEL 3 - PROPERTIES PANEL
            JPanel propertiesPanel = new JPanel();
            GridBagLayout propertiesLayout = new GridBagLayout();
            GridBagConstraints propertiesConstraints = new GridBagConstraints();
            propertiesConstraints.anchor = GridBagConstraints.WEST;
            propertiesPanel.setLayout(propertiesLayout);

            JPanel fontLabelPanel = new JPanel();
            GridLayout fontLabelLayout = new GridLayout(2, 1);
            fontLabelLayout.setHgap(5);
            fontLabelLayout.setVgap(5);
            fontLabelPanel.setLayout(fontLabelLayout);
            fontLabelPanel.add(fontLabel);
            fontLabelPanel.add(fontSizeLabel);

            JPanel fontStylePanel = new JPanel();
            GridLayout fontStyleLayout = new GridLayout(3, 1);
            fontStyleLayout.setHgap(5);
            fontStyleLayout.setVgap(2);
            fontStylePanel.setLayout(fontStyleLayout);
            fontStylePanel.add(boldBox);
            fontStylePanel.add(italicBox);
            fontStylePanel.add(underlineBox);

            JPanel fontChoicePanel = new JPanel();
            GridLayout fontChoiceLayout = new GridLayout(2, 1);
            fontChoiceLayout.setHgap(5);
            fontChoiceLayout.setVgap(5);
            fontChoicePanel.setLayout(fontChoiceLayout);
            fontChoicePanel.add(fontCombo);
            fontChoicePanel.add(sizeCombo);

            JPanel colorPanel = new JPanel();
            GridBagLayout colorLayout = new GridBagLayout();
            GridBagConstraints colorConstraints = new GridBagConstraints();
            colorConstraints.anchor = GridBagConstraints.WEST;
            colorConstraints.insets = new Insets(2, 2, 2, 2);
            colorPanel.setLayout(colorLayout);
            colorConstraints.gridx = 0;
            colorConstraints.gridy = 0;
            colorLayout.setConstraints(textColorSwatch, colorConstraints);
            colorPanel.add(textColorSwatch);
            colorConstraints.gridx = 1;
            colorConstraints.gridy = 0;
            colorLayout.setConstraints(textColorLabel, colorConstraints);
            colorPanel.add(textColorLabel);
            colorConstraints.gridx = 0;
            colorConstraints.gridy = 1;
            colorLayout.setConstraints(backgroundSwatch, colorConstraints);
            colorPanel.add(backgroundSwatch);
            colorConstraints.gridx = 1;
            colorConstraints.gridy = 1;
            colorLayout.setConstraints(backgroundColorLabel, colorConstraints);
            colorPanel.add(backgroundColorLabel);

            SeparatorPanel topSeparator = new SeparatorPanel();
            topSeparator.setSize(260, 10);
            propertiesConstraints.gridx = 0;
            propertiesConstraints.gridy = 0;
            propertiesConstraints.gridwidth = 2;
            propertiesConstraints.gridheight = 1;
            propertiesConstraints.fill = GridBagConstraints.HORIZONTAL;
            propertiesConstraints.weightx = 1.0;
            propertiesLayout.setConstraints(topSeparator, propertiesConstraints);
            propertiesPanel.add(topSeparator);

            propertiesLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            propertiesConstraints.gridx = 0;
            propertiesConstraints.gridy = 1;
            propertiesConstraints.gridwidth = 1;
            propertiesLayout.setConstraints(propertiesLabel, propertiesConstraints);
            propertiesPanel.add(propertiesLabel);

            propertiesConstraints.gridx = 0;
            propertiesConstraints.gridy = 2;
            propertiesConstraints.gridwidth = 1;
            propertiesConstraints.gridheight = 1;
            propertiesLayout.setConstraints(fontLabelPanel, propertiesConstraints);
            propertiesPanel.add(fontLabelPanel);

            propertiesConstraints.gridx = 0;
            propertiesConstraints.gridy = 3;
            propertiesConstraints.gridwidth = 1;
            propertiesConstraints.gridheight = 2;
            propertiesLayout.setConstraints(fontStylePanel, propertiesConstraints);
            propertiesPanel.add(fontStylePanel);

            propertiesConstraints.gridx = 1;
            propertiesConstraints.gridy = 2;
            propertiesConstraints.gridwidth = 1;
            propertiesConstraints.gridheight = 1;
            propertiesConstraints.fill = GridBagConstraints.HORIZONTAL;
            propertiesLayout.setConstraints(fontChoicePanel, propertiesConstraints);
            propertiesPanel.add(fontChoicePanel);

            propertiesConstraints.gridx = 1;
            propertiesConstraints.gridy = 3;
            propertiesConstraints.gridwidth = 1;
            propertiesConstraints.gridheight = 1;
            propertiesConstraints.fill = GridBagConstraints.NONE;
            propertiesConstraints.anchor = GridBagConstraints.NORTHWEST;
            propertiesLayout.setConstraints(colorPanel, propertiesConstraints);
            propertiesPanel.add(colorPanel);

            constraints.gridx = 1;
            constraints.gridy = 1;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            layout.setConstraints(propertiesPanel, constraints);
            getContentPane().add(propertiesPanel);

            // ATTRIBUTE PANEL
            JPanel attributesPanel = new JPanel();
            GridBagLayout attributesLayout = new GridBagLayout();
            GridBagConstraints attributesConstraints = new GridBagConstraints();
            attributesConstraints.anchor = GridBagConstraints.WEST;
            attributesPanel.setLayout(attributesLayout);
            attributesConstraints.fill = GridBagConstraints.HORIZONTAL;

            SeparatorPanel middleSeparator = new SeparatorPanel();
            middleSeparator.setSize(260, 10);
            attributesConstraints.gridx = 0;
            attributesConstraints.gridy = 0;
            attributesConstraints.weightx = 1.0;
            attributesConstraints.weighty = 1.0;
            attributesConstraints.gridwidth = 2;
            attributesConstraints.gridheight = 1;
            attributesLayout.setConstraints(middleSeparator, attributesConstraints);
            attributesPanel.add(middleSeparator);

            attributesConstraints.gridwidth = 1;
            attributesLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            attributesConstraints.gridx = 0;
            attributesConstraints.gridy = 1;
            attributesLayout.setConstraints(attributesLabel, attributesConstraints);
            attributesPanel.add(attributesLabel);

            attributesConstraints.gridx = 0;
            attributesConstraints.gridy = 2;
            attributesConstraints.gridwidth = 1;
            attributesConstraints.gridheight = 3;
            attributesConstraints.fill = GridBagConstraints.BOTH;
            attributesConstraints.weightx = 1.0;
            attributesConstraints.weighty = 1.0;

            // The attribute list keeps its natural width but is fixed at 100 pixels high.
            JScrollPane attributeListPane = new JScrollPane(attributeList);
            attributeListPane.setPreferredSize(new Dimension((int) attributeListPane.getPreferredSize().getWidth(),
                    100));
            attributesLayout.setConstraints(attributeListPane, attributesConstraints);
            attributesPanel.add(attributeListPane);

            attributesConstraints.gridx = 1;
            attributesConstraints.gridy = 2;
            attributesConstraints.gridwidth = 1;
            attributesConstraints.gridheight = 1;
            attributesConstraints.weightx = 0.1;
            attributesConstraints.insets = new Insets(2, 5, 2, 5);
            attributesLayout.setConstraints(addAttributeButton, attributesConstraints);
            attributesPanel.add(addAttributeButton);

            attributesConstraints.gridx = 1;
            attributesConstraints.gridy = 3;
            attributesLayout.setConstraints(modifyAttributeButton, attributesConstraints);
            attributesPanel.add(modifyAttributeButton);

            attributesConstraints.gridx = 1;
            attributesConstraints.gridy = 4;
            attributesLayout.setConstraints(removeAttributeButton, attributesConstraints);
            attributesPanel.add(removeAttributeButton);

            addAttributeButton.addActionListener(new AddAttributeListener());
            addAttributeButton.addKeyListener(new AddAttributeKeyListener());
            modifyAttributeButton.addActionListener(new ModifyAttributeListener());
            modifyAttributeButton.addKeyListener(new ModifyAttributeKeyListener());
            removeAttributeButton.addActionListener(new RemoveAttributeListener());
            removeAttributeButton.addKeyListener(new RemoveAttributeKeyListener());

            constraints.gridx = 1;
            constraints.gridy = 2;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            layout.setConstraints(attributesPanel, constraints);
            getContentPane().add(attributesPanel);

            // BUTTON PANEL
            JPanel buttonPanel = new JPanel();
            GridLayout buttonLayout = new GridLayout(1, 2);
            buttonLayout.setHgap(5);
            buttonLayout.setVgap(5);
            buttonPanel.setLayout(buttonLayout);
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            SeparatorPanel bottomSeparator = new SeparatorPanel();
            bottomSeparator.setSize(380, 10);
            constraints.gridx = 0;
            constraints.gridy = 3;
            constraints.gridwidth = 2;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.insets = new Insets(2, 2, 2, 2);
            layout.setConstraints(bottomSeparator, constraints);
            getContentPane().add(bottomSeparator);
            // gridwidth 2 carries over from the separator, and fill NONE keeps the button panel at
            // its preferred size, so it sits centred under both columns.
            constraints.gridx = 0;
            constraints.gridy = 4;
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = new Insets(5, 5, 5, 5);
            layout.setConstraints(buttonPanel, constraints);
            getContentPane().add(buttonPanel);
            // pack sizes the dialog to the preferred sizes set above, and the dialog cannot be
            // resized afterwards.
            pack();
            setResizable(false);
        }

        /**
         * Adds the name, or comma-separated names, typed in nameField through addStyleName, then
         * resets the controls and reloads the selected style. Example: "note, p" adds ".note" and,
         * when "p" is in fontNameList, "p". The last name that was added or found stays selected,
         * because addStyleName selects each one as it goes. An empty field shows the NNS message
         * instead. A field of only spaces passes the length test, but addStyleName ignores it and
         * the controls are still reset.
         */
        private void newStyle() {
            String styleName = nameField.getText();

            if (styleName.length() > 0) {

                //check for commas
                if (styleName.indexOf(",") != -1) {
                    StringTokenizer st = new StringTokenizer(styleName, ",");

                    while (st.hasMoreTokens() == true) {
                        addStyleName(st.nextToken());
                    }
                } else {
                    addStyleName(styleName);
                }

                // The name that addStyleName just selected is remembered so it can be selected
                // again after the reset.
                String selectedStyle = (String) styleList.getSelectedValue();
                // The selection is cleared while the controls are reset, so their item listeners
                // leave the entry of the selected style alone.
                styleList.clearSelection();
                nameField.setText("");
                fontCombo.setSelectedItem(application.getLanguage().getString("DF"));
                sizeCombo.setSelectedItem(application.getLanguage().getString("NFZ"));
                textColorSwatch.setColor(null);
                boldBox.setSelected(false);
                italicBox.setSelected(false);
                underlineBox.setSelected(false);
                attributeModel.removeAllElements();
                // Selecting it again fires StyleSelectionListener, which loads the style. The
                // loadStyle call below repeats that load and does nothing when nothing ended up
                // selected.
                styleList.setSelectedValue(selectedStyle, false);

                loadStyle((String) styleList.getSelectedValue());
            } else {
                // With an empty field, only a message is shown and no state changes.
                errorDialog = new MessageDialog((EditorSettings) getProperty("application"),
                        application.getLanguage().getString("NNS"),
                        application.getLanguage().getString("PSSELN"));
                errorDialog.show();
            }
        }

        /**
         * Renames the selected style to the text in nameField, using the same "." prefix rule as
         * addStyleName. Text with commas splits the style into several names that share one
         * entry's contents. A single name replaces the list row in place and moves the entry to
         * the new key. Nothing happens when the new name equals the old one or is blank. A missing
         * selection, or a name that is already listed, brings up a message instead.
         */
        private void renameStyle() {
            if (styleList.getSelectedIndex() != -1) {
                int i = 0;
                boolean duplicate = false;
                String styleName = nameField.getText().trim();
                String oldName = (String) styleList.getSelectedValue();
                Vector entry = null;

                if ((oldName.equals(styleName) == false)
                        && (nameField.getText().trim().equals("") == false)) {
                    // This first check compares the raw text, so it only catches names typed
                    // exactly as listed, such as ".note" or "p". Bare class names are checked
                    // again further down, after the "." prefix is added.
                    for (int j = 0; j < styleList.getModel().getSize(); j++) {
                        if (styleList.getModel().getElementAt(j).equals(styleName) == true) {
                            duplicate = true;
                        }
                    }

                    if (duplicate == false) {

                        // check for commas
                        if (styleName.indexOf(",") != -1) {
                            StringTokenizer st = new StringTokenizer(styleName, ",");
                            boolean renamed = false;

                            // Each token is trimmed and added as a name of its own. Example: with
                            // "a, b" the style ends up listed as ".a" and ".b", and the old name
                            // goes.
                            while (st.hasMoreTokens() == true) {
                                String temp = st.nextToken().trim();
                                // Comparing the list size before and after addStyleName shows
                                // whether this token was really added. A token that fails
                                // isValidSelector, or is already listed, leaves the size
                                // unchanged.
                                int count = styleListModel.getSize();
                                addStyleName(temp);
                                boolean added = styleListModel.getSize() > count;
                                renamed = renamed || added;

                                // temp is turned into its listed form, so the copied entry is
                                // stored under the same key the list shows.
                                if ((temp.indexOf(".") == -1) && (temp.indexOf(" ") == -1)
                                        && (fontNameList.contains(temp) == false)) {
                                    temp = "." + temp;
                                }

                                // Each new name gets its own shallow Vector clone of the old
                                // entry. The copies therefore share the NamedTable and both
                                // Hashtables, and a property edited through one name is seen
                                // through the others. Only the tag at index 0 is per copy. A name
                                // that was listed already keeps its own entry.
                                if (added && (styleTable.get(oldName) != null)) {
                                    entry = (Vector) styleTable.get(oldName);
                                    entry.setElementAt(new Integer(TAG_RENAMED), 0);
                                    styleTable.put(temp, entry.clone());
                                }

                                for (int j = 0; j < styleList.getModel().getSize(); j++) {
                                    if (styleList.getModel().getElementAt(j).equals(temp) == true) {
                                        styleList.setSelectedIndex(j);
                                    }
                                }

                                enableControls();
                            }

                            // The old name leaves the list and the table only after every new name
                            // has been added, and only when at least one was.
                            if (renamed) {
                                ((DefaultListModel) styleList.getModel()).removeElement(oldName);
                                styleTable.remove(oldName);
                            }
                        } else {
                            // The new name must be a valid selector, as when a style is added.
                            String selector = styleName;
                            if ((selector.indexOf(".") == -1) && (selector.indexOf(" ") == -1)
                                    && (fontNameList.contains(selector) == false)) {
                                selector = "." + selector;
                            }
                            // Example: "memo" is checked as ".memo". A name that fails shows the
                            // INV_FRMT message and leaves both the list and the table unchanged.
                            if (application.getCore().isValidSelector(selector) == false) {
                                new MessageDialog(application,
                                        application.getLanguage().getString("INV_FRMT"),
                                        application.getLanguage().getString("STYII")).show();
                                return;
                            }
                            // Bare names follow addStyleName's rule: a tag name is used as typed
                            // and any other word gets a "." prefix. Each form is checked against
                            // the list again, because the first check saw the name without its
                            // prefix. Example: renaming ".a" to "note" while ".note" is listed
                            // passes the first check but sets duplicate here.
                            if ((nameField.getText().trim().indexOf(".") == -1)
                                    && (nameField.getText().trim().indexOf(" ") == -1)) {

                                if (fontNameList.contains(nameField.getText().trim()) == true) {
                                    styleName = nameField.getText().trim();
                                    duplicate = false;

                                    for (int j = 0; j < styleList.getModel().getSize(); j++) {
                                        if (styleList.getModel().getElementAt(j).equals(styleName) == true) {
                                            duplicate = true;
                                        }
                                    }

                                    if (duplicate == false) {
                                        ((DefaultListModel) styleList.getModel()).setElementAt(
                                                nameField.getText().trim(),
                                                styleList.getSelectedIndex());
                                    }
                                } else {
                                    styleName = "." + nameField.getText().trim();
                                    duplicate = false;

                                    for (int j = 0; j < styleList.getModel().getSize(); j++) {
                                        if (styleList.getModel().getElementAt(j).equals(styleName) == true) {
                                            duplicate = true;
                                        }
                                    }

                                    if (duplicate == false) {
                                        ((DefaultListModel) styleList.getModel()).setElementAt("." + nameField.getText().trim(),
                                                styleList.getSelectedIndex());
                                    }
                                }
                            } else {
                                ((DefaultListModel) styleList.getModel()).setElementAt(nameField.getText().trim(),
                                        styleList.getSelectedIndex());
                                styleName = nameField.getText().trim();
                            }

                            // On success, the same entry Vector moves to the new key and is tagged
                            // TAG_RENAMED, whatever its tag was before. A style that never had an
                            // entry is renamed in the list only.
                            if (duplicate == false) {
                                if (styleTable.get(oldName) != null) {
                                    entry = (Vector) styleTable.get(oldName);
                                    entry.setElementAt(new Integer(TAG_RENAMED), 0);
                                    styleTable.remove(oldName);
                                    styleTable.put(styleName, entry);
                                }

                                for (int j = 0; j < styleList.getModel().getSize(); j++) {
                                    if (styleList.getModel().getElementAt(j).equals(styleName) == true) {
                                        styleList.setSelectedIndex(j);
                                    }
                                }
                            } else {
                                errorDialog = new MessageDialog((EditorSettings) getProperty("application"),
                                        application.getLanguage().getString("SEL_EXIST"),
                                        application.getLanguage().getString("PSOSELN"));
                                errorDialog.show();
                            }

                            enableControls();
                        }
                    } else {
                        errorDialog = new MessageDialog((EditorSettings) getProperty("application"),
                                application.getLanguage().getString("SEL_EXIST"),
                                application.getLanguage().getString("PSOSELN"));
                        errorDialog.show();
                    }
                }
            } else {
                errorDialog = new MessageDialog((EditorSettings) getProperty("application"),
                        application.getLanguage().getString("INSEL"),
                        application.getLanguage().getString("PSELI"));
                errorDialog.show();
            }
        }

        /**
         * Removes the selected style from the list. Its entry, if there is one, stays in
         * styleTable tagged TAG_REMOVED. A style that never got an entry leaves nothing in the
         * table.
         */
        private void deleteStyle() {
            if (styleList.getSelectedIndex() != -1) {
                Vector entry = (Vector) styleTable.get((String) styleList.getSelectedValue());

                if (entry != null) {
                    entry.setElementAt(new Integer(TAG_REMOVED), 0);
                }

                // Removing the selected row clears the selection, which fires
                // StyleSelectionListener and enables the controls again, so disableControls has to
                // come after the removal. With nothing selected, the item events raised by that
                // reset leave styleTable alone.
                styleListModel.removeElementAt(styleList.getSelectedIndex());
                disableControls();
                nameField.setText("");
            } else {
                errorDialog = new MessageDialog((EditorSettings) getProperty("application"),
                        application.getLanguage().getString("INSEL"),
                        application.getLanguage().getString("PSELI"));
                errorDialog.show();
            }
        }

        /**
         * Asks for a name and value in an AttributeDialog and stores the pair for the selected
         * style. A pair that applyProperty can show on a control updates that control and is
         * written as a property. Any other pair becomes an attribute row and an entry in the
         * attributes Hashtable. Nothing happens on cancel or when either field is empty.
         */
        private void addAttribute() {
            Object targetControl = null;
            AttributeDialog attributeDialog = new AttributeDialog(this, application.getLanguage().getString(
                    "ADD_ATTRIB"));

            attributeDialog.rowIndex = -1;
            attributeDialog.show();

            if ((attributeDialog.confirmed == true)
                    && (attributeDialog.nameInput.getText().length() > 0)
                    && (attributeDialog.valueInput.getText().length() > 0)) {
                // Examples: "font-weight: bold" ticks the bold box and stores font-weight bold,
                // and "font-size: 14pt" selects "14" and stores "14". "font-size: 14px", or a
                // font-family naming an unregistered font, fits no control and falls through to
                // the attribute branch.
                if ((targetControl = applyProperty(attributeDialog.nameInput.getText().trim(),
                        attributeDialog.valueInput.getText().trim())) != null) {
                    if (targetControl instanceof ColorButton) {
                        applyColor(targetControl, (Color) ((ColorButton) targetControl).getColor());
                    }

                    // The item listeners already write the property when a control's state
                    // changes. Calling applyCheckOrCombo here also records the value when the
                    // control already had that state and fired no event. For "font-weight:
                    // normal", the unticked box means the property is removed rather than stored.
                    if (targetControl instanceof JCheckBox) {
                        if (targetControl == boldBox) {
                            applyCheckOrCombo((JCheckBox) targetControl,
                                    null,
                                    CssStyles.fontWeightProp,
                                    "bold");
                        }

                        if (targetControl == italicBox) {
                            applyCheckOrCombo((JCheckBox) targetControl,
                                    null,
                                    CssStyles.fontStyleProp,
                                    "italic");
                        }

                        if (targetControl == underlineBox) {
                            applyCheckOrCombo((JCheckBox) targetControl,
                                    null,
                                    CssStyles.textDecorationProp,
                                    "underline");
                        }
                    }

                    // For the combos, the stored value is the combo's selected item rather than
                    // the typed text, so a font family is stored under the name the combo lists.
                    if (targetControl instanceof JComboBox) {
                        if (targetControl == fontCombo) {
                            applyCheckOrCombo(null,
                                    (JComboBox) targetControl,
                                    CssStyles.fontFamilyProp,
                                    (String) (fontCombo.getSelectedItem()));
                        }

                        if (targetControl == sizeCombo) {
                            applyCheckOrCombo(null,
                                    (JComboBox) targetControl,
                                    CssStyles.fontSizeProp,
                                    (String) (sizeCombo.getSelectedItem()));
                        }
                    }
                } else {
                    // A pair that fits no control is listed as "name:value" and saved with both
                    // parts trimmed.
                    attributeModel.addElement(attributeDialog.nameInput.getText().trim() + ":"
                            + attributeDialog.valueInput.getText().trim());

                    Vector entry = null;

                    entry = (Vector) styleTable.get(((String) styleList.getSelectedValue()).trim());
                    // A style without an entry gets a new one tagged TAG_NEW that holds only this
                    // attribute. An existing entry still marked TAG_UNCHANGED becomes
                    // TAG_MODIFIED, and any other tag is left as it is.
                    if (entry == null) {
                        Vector newEntry = new Vector();
                        Hashtable properties = new Hashtable();
                        Hashtable attributes = new Hashtable();

                        newEntry.addElement(new Integer(TAG_NEW));
                        newEntry.addElement(new NamedTable((String) styleList.getSelectedValue()));
                        newEntry.addElement(properties);
                        attributes.put(attributeDialog.nameInput.getText().trim(),
                                attributeDialog.valueInput.getText().trim());
                        newEntry.addElement(attributes);
                        styleTable.put((String) styleList.getSelectedValue(), newEntry);
                    } else {
                        ((Hashtable) entry.elementAt(3)).put(attributeDialog.nameInput.getText().trim(),
                                attributeDialog.valueInput.getText().trim());
                        if ((entry.elementAt(0) != null)
                                && (((Integer) entry.elementAt(0)).intValue() == TAG_UNCHANGED)) {
                            entry.setElementAt(new Integer(TAG_MODIFIED), 0);
                        }
                    }
                }
            }
        }

        /**
         * Edits the selected attribute row in an AttributeDialog filled in with its name and
         * value. If the edited pair fits a control, it leaves the attributes and becomes a
         * property. Otherwise the row and the attributes Hashtable are updated in place, with the
         * old name removed first so that a renamed attribute leaves no old key behind. Without a
         * selected row, a message is shown.
         */
        private void modifyAttribute() {
            if (attributeList.getSelectedIndex() != -1) {
                AttributeDialog attributeDialog = new AttributeDialog(this,
                        application.getLanguage().getString("MODIFY_ATTRIB"));
                String attribute = (String) attributeList.getSelectedValue();
                // The row is split at its first colon, so a value may itself contain colons.
                // Example: "content:a:b" gives the name "content" and the value "a:b".
                String name = attribute.substring(0, attribute.indexOf(":"));
                String value = attribute.substring(attribute.indexOf(":") + 1, attribute.length());

                attributeDialog.nameInput.setText(name);
                attributeDialog.valueInput.setText(value);
                attributeDialog.rowIndex = attributeList.getSelectedIndex();
                attributeDialog.show();

                if ((attributeDialog.confirmed == true)
                        && (attributeDialog.nameInput.getText().length() > 0)
                        && (attributeDialog.valueInput.getText().length() > 0)) {
                    Object targetControl = null;

                    if ((targetControl = applyProperty(attributeDialog.nameInput.getText().trim(),
                            attributeDialog.valueInput.getText().trim())) != null) {
                        if (targetControl instanceof ColorButton) {
                            applyColor(targetControl,
                                    (Color) ((ColorButton) targetControl).getColor());
                        }

                        if (targetControl instanceof JCheckBox) {
                            if (targetControl == boldBox) {
                                applyCheckOrCombo((JCheckBox) targetControl,
                                        null,
                                        CssStyles.fontWeightProp,
                                        "bold");
                            }

                            if (targetControl == italicBox) {
                                applyCheckOrCombo((JCheckBox) targetControl,
                                        null,
                                        CssStyles.fontStyleProp,
                                        "italic");
                            }

                            if (targetControl == underlineBox) {
                                applyCheckOrCombo((JCheckBox) targetControl,
                                        null,
                                        CssStyles.textDecorationProp,
                                        "underline");
                            }
                        }

                        if (targetControl instanceof JComboBox) {
                            if (targetControl == fontCombo) {
                                applyCheckOrCombo(null,
                                        (JComboBox) targetControl,
                                        CssStyles.fontFamilyProp,
                                        (String) (fontCombo.getSelectedItem()));
                            }

                            if (targetControl == sizeCombo) {
                                applyCheckOrCombo(null,
                                        (JComboBox) targetControl,
                                        CssStyles.fontSizeProp,
                                        (String) (sizeCombo.getSelectedItem()));
                            }
                        }

                        ((Hashtable) ((Vector) styleTable.get(((String) styleList.getSelectedValue()).trim())).elementAt(
                                3)).remove(name);
                        // The old name has already been removed from the attributes Hashtable, and
                        // now the row leaves the list, so the pair lives on only among the
                        // properties.
                        attributeModel.removeElementAt(attributeList.getSelectedIndex());
                    } else {
                        ((DefaultListModel) attributeList.getModel()).setElementAt(
                                attributeDialog.nameInput.getText().trim()
                                + ":"
                                + attributeDialog.valueInput.getText().trim(),
                                attributeList.getSelectedIndex());

                        Vector entry = null;

                        entry = (Vector) styleTable.get(((String) styleList.getSelectedValue()).trim());
                        ((Hashtable) entry.elementAt(3)).remove(name);
                        ((Hashtable) entry.elementAt(3)).put(attributeDialog.nameInput.getText().trim(),
                                attributeDialog.valueInput.getText().trim());

                        if ((entry.elementAt(0) != null)
                                && (((Integer) entry.elementAt(0)).intValue() == TAG_UNCHANGED)) {
                            entry.setElementAt(new Integer(TAG_MODIFIED), 0);
                        }
                    }
                }
            } else {
                errorDialog = new MessageDialog((EditorSettings) getProperty("application"),
                        application.getLanguage().getString("INSEL"),
                        application.getLanguage().getString("PSELI"));
                errorDialog.show();
            }
        }

        /**
         * Drops the selected attribute, found by the name before its first colon, from both the
         * attributes Hashtable and the list. An entry still marked TAG_UNCHANGED becomes
         * TAG_MODIFIED.
         */
        private void removeAttribute() {
            if (attributeList.getSelectedIndex() != -1) {
                String attribute = (String) attributeList.getSelectedValue();
                String name = attribute.substring(0, attribute.indexOf(":"));
                Vector entry = null;
                entry = (Vector) styleTable.get(((String) styleList.getSelectedValue()).trim());
                ((Hashtable) entry.elementAt(3)).remove(name);
                attributeModel.removeElementAt(attributeList.getSelectedIndex());
                if ((entry.elementAt(0) != null)
                        && (((Integer) entry.elementAt(0)).intValue() == TAG_UNCHANGED)) {
                    entry.setElementAt(new Integer(TAG_MODIFIED), 0);
                }
            } else {
                errorDialog = new MessageDialog((EditorSettings) getProperty("application"),
                        application.getLanguage().getString("INSEL"),
                        application.getLanguage().getString("PSELI"));
                errorDialog.show();
            }
        }

        /**
         * Opens the shared colour chooser under the given swatch and, on OK, stores the chosen
         * colour for the selected style as a hex string. The event's source picks the key: the
         * text colour swatch gives colorProp, and any other source gives backgroundColorProp.
         * Choosing no colour removes that property.
         */
        private void pickColor(AWTEvent event, ColorButton swatch) {
            Point location = null;
            String styleName = null;
            Object color = null;
            Object oColor = null;

            location = new Point();

            // This check comes before the swatch is touched, so a click with no style selected
            // does nothing at all.
            if (styleList.getSelectedValue() == null) {
                return;
            }

            styleName = (String) styleList.getSelectedValue();
            swatch.mouseExited(null);
            location.x = swatch.getLocationOnScreen().x;
            // The chooser opens just below the swatch, at the swatch's screen position lowered by
            // the text colour swatch's height. Example: a swatch at (400, 300) with a height of 20
            // places it at (400, 320).
            location.y = swatch.getLocationOnScreen().y + textColorSwatch.getSize().height;
            oColor = swatch.getColor();

            if (oColor == null) {
                // A swatch with no colour starts the chooser on the core's default colour.
                oColor = application.getCore().getDefaultColor();
            }

            if (colorDialog == null) {
                colorDialog = application.getActions().createColorChooserDialog(colorDialogProps);
            }

            // Every property is set again before each run because the chooser instance is reused
            // between calls.
            colorDialog.setProperty("location", location);
            colorDialog.setProperty("standardcolors", application.getPalette());
            colorDialog.setProperty("customcolors", application.getTemplates());
            colorDialog.setProperty("automaticcolorenabled", Boolean.TRUE);
            colorDialog.setProperty("customcolorsonly", application.getHiddenFlag());
            colorDialog.setProperty("color", oColor);

            if ((colorDialog != null) && (colorDialog.execute() == true)) {
                color = colorDialog.getProperty("color");
                swatch.setColor((color == null) ? null : (Color) color);
                // A style without an entry gets a TAG_NEW one holding just this colour. When the
                // colour is null, the new properties table stays empty.
                if (styleTable.get(styleName) == null) {
                    Vector newEntry = new Vector();
                    Hashtable properties = new Hashtable();
                    Hashtable attributes = new Hashtable();
                    newEntry.addElement(new Integer(TAG_NEW));

                    if (color != null) {
                        // The event source chooses the property key here. Each listener class
                        // passes the swatch it was built for, and that swatch is also the source
                        // of its events.
                        if (event.getSource() == textColorSwatch) {
                            properties.put(CssStyles.colorProp,
                                    com.dallator.eop.editor.util.ColorParser.toHexString(
                                            (Color) color));
                        } else {
                            properties.put(CssStyles.backgroundColorProp,
                                    com.dallator.eop.editor.util.ColorParser.toHexString(
                                            (Color) color));
                        }
                    } else {
                        if (event.getSource() == textColorSwatch) {
                            properties.remove(CssStyles.colorProp);
                        } else {
                            properties.remove(CssStyles.backgroundColorProp);
                        }
                    }

                    newEntry.addElement(new NamedTable(styleName));
                    newEntry.addElement(properties);
                    newEntry.addElement(attributes);
                    styleTable.put((String) styleList.getSelectedValue(), newEntry);
                } else {
                    Vector entry = (Vector) styleTable.get(styleName);
                    Hashtable properties = (Hashtable) entry.elementAt(2);

                    if (color != null) {
                        if (event.getSource() == textColorSwatch) {
                            properties.put(CssStyles.colorProp,
                                    com.dallator.eop.editor.util.ColorParser.toHexString(
                                            (Color) color));
                        } else {
                            properties.put(CssStyles.backgroundColorProp,
                                    com.dallator.eop.editor.util.ColorParser.toHexString(
                                            (Color) color));
                        }
                    } else {
                        if (event.getSource() == textColorSwatch) {
                            properties.remove(CssStyles.colorProp);
                        } else {
                            properties.remove(CssStyles.backgroundColorProp);
                        }
                    }

                    if ((entry.elementAt(0) != null)
                            && (((Integer) entry.elementAt(0)).intValue() == TAG_UNCHANGED)) {
                        entry.setElementAt(new Integer(TAG_MODIFIED), 0);
                    }
                }
            }

            // Unless the hidden flag is set, the chooser's custom colours are copied back to the
            // application, whether or not the user confirmed.
            if (application.getHiddenFlag() == false) {
                application.setTemplates((Vector) (colorDialog.getProperty("customcolors")));
            }
        }

        /**
         * Binds Escape anywhere in the window to dispose, which closes without confirming. This is
         * in addition to the Escape handling in keyPressed on individual controls.
         */
        protected JRootPane createRootPane() {
            // implement the Action into the ActionMap
            JRootPane rootPane = new JRootPane();
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
                    KeyEvent.VK_ESCAPE, 0), "dispose");
            rootPane.getActionMap().put("dispose", new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            });
            return rootPane;
        }

        /**
         * Required by ActionListener. The buttons use their own listener classes instead.
         */
        public void actionPerformed(ActionEvent e) {
        }

        /**
         * Shared key handler. Any key in nameField while styleCombo shows a tag resets styleCombo
         * to its empty entry without clearing the text being typed, by way of suppressNameSync.
         * Escape closes without confirming. Enter adds the names in nameField the way newStyle
         * does, from whichever registered control has focus. With an empty field it adds nothing
         * and shows no message, but the controls are still reset and the selected style reloaded.
         */
        public void keyPressed(KeyEvent event) {
            // Example: choosing "p" in styleCombo copies "p" into nameField. The next key typed
            // there sets styleCombo back to "", and the field keeps its text.
            if ((((String) styleCombo.getSelectedItem()).equalsIgnoreCase("") == false)
                    && (event.getSource() instanceof JTextField)) {
                suppressNameSync = false;
                styleCombo.setSelectedItem("");
            }

            if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            }

            if (event.getKeyCode() == KeyEvent.VK_ENTER) {

                String styleName = nameField.getText();
                // check for commas
                if (styleName.indexOf(",") != -1) {
                    StringTokenizer st = new StringTokenizer(styleName, ",");
                    while (st.hasMoreTokens() == true) {
                        addStyleName(st.nextToken());
                    }
                } else {
                    addStyleName(styleName);
                }

                // As in newStyle, the name that addStyleName just selected is remembered across
                // the reset.
                String selectedStyle = (String) styleList.getSelectedValue();
                // The selection is cleared while the controls are reset, so their item listeners
                // leave the entry of the selected style alone.
                styleList.clearSelection();
                nameField.setText("");
                fontCombo.setSelectedItem(application.getLanguage().getString("DF"));
                sizeCombo.setSelectedItem(application.getLanguage().getString("NFZ"));
                textColorSwatch.setColor(null);
                boldBox.setSelected(false);
                italicBox.setSelected(false);
                underlineBox.setSelected(false);
                // Unlike newStyle, this path does not empty the attribute model itself. loadStyle
                // clears and refills it once a style is selected again.
                styleList.setSelectedValue(selectedStyle, false);
                loadStyle((String) styleList.getSelectedValue());
            }
        }

        public void keyReleased(KeyEvent event) {
        }

        public void keyTyped(KeyEvent event) {
        }

        /**
         * Resets every property control to its empty value and disables it: the DF and NFZ
         * entries, no colours, unticked boxes and no attribute rows. The rename and delete buttons
         * are left as they are. Both callers run it with no style selected, so the item events
         * raised by the reset do not write into styleTable.
         */
        private void disableControls() {
            propertiesLabel.setEnabled(false);
            fontLabel.setEnabled(false);
            fontSizeLabel.setEnabled(false);
            fontCombo.setSelectedItem(application.getLanguage().getString("DF"));
            sizeCombo.setSelectedItem(application.getLanguage().getString("NFZ"));
            fontCombo.setEnabled(false);
            sizeCombo.setEnabled(false);
            boldBox.setSelected(false);
            italicBox.setSelected(false);
            underlineBox.setSelected(false);
            boldBox.setEnabled(false);
            italicBox.setEnabled(false);
            underlineBox.setEnabled(false);
            textColorLabel.setEnabled(false);
            textColorSwatch.setColor(null);
            textColorSwatch.setEnabled(false);
            backgroundColorLabel.setEnabled(false);
            backgroundSwatch.setColor(null);
            backgroundSwatch.setEnabled(false);
            attributesLabel.setEnabled(false);
            attributeModel.removeAllElements();
            attributeList.setEnabled(false);
            addAttributeButton.setEnabled(false);
            modifyAttributeButton.setEnabled(false);
            removeAttributeButton.setEnabled(false);
        }

        /**
         * Enables the property controls without changing their values. loadStyle or the reset
         * steps fill them. It runs on every selection change, including one that leaves nothing
         * selected.
         */
        private void enableControls() {
            propertiesLabel.setEnabled(true);
            fontLabel.setEnabled(true);
            fontSizeLabel.setEnabled(true);
            fontCombo.setEnabled(true);
            sizeCombo.setEnabled(true);
            boldBox.setEnabled(true);
            italicBox.setEnabled(true);
            underlineBox.setEnabled(true);
            textColorLabel.setEnabled(true);
            textColorSwatch.setEnabled(true);
            backgroundColorLabel.setEnabled(true);
            backgroundSwatch.setEnabled(true);
            attributesLabel.setEnabled(true);
            attributeList.setEnabled(true);
            addAttributeButton.setEnabled(true);
            modifyAttributeButton.setEnabled(true);
            removeAttributeButton.setEnabled(true);
        }

        /**
         * Adds one name typed by the user to the style list and selects it. The name is trimmed. A
         * bare word with no "." or space that is not in fontNameList becomes a class name with a
         * "." prefix. A word from that list, or a name containing a "." or space, is used as it
         * stands. Examples: "note" becomes ".note", "p" stays "p" if getTagNames returned it, and
         * "div.box" and "ul li" stay unchanged. A blank name does nothing. The name must pass
         * isValidSelector; otherwise a message is shown and nothing is added or selected. A name
         * whose entry is tagged TAG_REMOVED gets a fresh, empty TAG_MODIFIED entry. Otherwise no
         * styleTable entry is created here; the first property change on the new style creates one
         * tagged TAG_NEW.
         */
        private void addStyleName(String styleNameP) {
            boolean duplicate = false;
            String styleName = styleNameP.trim();
            styleNameP = styleNameP.trim();

            // A blank name skips everything below, including the selection and the enabling of the
            // controls.
            if (styleName.trim().equals("") == false) {
                if ((styleName.indexOf(".") == -1)
                        && (styleName.indexOf(" ") == -1)
                        && (fontNameList.contains(styleName) == false)) {
                    styleName = "." + styleName;
                }

                // Duplicates are judged on the listed form, after any "." prefix. Typing "note"
                // while ".note" is listed counts as a duplicate: it is not added again but is
                // still selected below.
                for (int i = 0; i < styleList.getModel().getSize(); i++) {
                    if (styleList.getModel().getElementAt(i).equals(styleName) == true) {
                        duplicate = true;
                    }
                }

                if (duplicate == false) {
                    // The validity check and the text to add are worked out again from styleNameP
                    // by the same rules that produced styleName, so the row added equals
                    // styleName.
                    if ((styleNameP.indexOf(".") == -1) && (styleNameP.indexOf(" ") == -1)) {
                        if (fontNameList.contains(styleNameP)) {
                            if (application.getCore().isValidSelector(styleNameP) == false) {
                                new MessageDialog(application,
                                        application.getLanguage().getString("INV_FRMT"),
                                        application.getLanguage().getString("STYII")).show();
                                return;
                            } else {
                                styleListModel.addElement(styleNameP);
                            }
                        } else {
                            if (application.getCore().isValidSelector("." + styleNameP.trim()) == false) {
                                new MessageDialog(application,
                                        application.getLanguage().getString("INV_FRMT"),
                                        application.getLanguage().getString("STYII")).show();
                                return;
                            } else {
                                styleListModel.addElement("." + styleNameP);
                            }
                        }
                    } else {
                        if (application.getCore().isValidSelector(styleNameP.trim()) == false) {
                            new MessageDialog(application,
                                    application.getLanguage().getString("INV_FRMT"),
                                    application.getLanguage().getString("STYII")).show();
                            return;
                        } else {
                            styleListModel.addElement(styleNameP);
                        }
                    }

                    Vector oldEntry = (Vector) styleTable.get(styleName);

                    // A name deleted earlier in this session starts again from an empty entry. It
                    // keeps the old NamedTable and is tagged TAG_MODIFIED, so the old rule is
                    // replaced rather than left beside the new one.
                    if ((oldEntry != null) && (((Integer) oldEntry.elementAt(0)).intValue() == TAG_REMOVED)) {
                        Vector newEntry = new Vector();
                        newEntry.addElement(new Integer(TAG_MODIFIED));
                        newEntry.addElement(oldEntry.elementAt(1));
                        newEntry.addElement(new Hashtable());
                        newEntry.addElement(new Hashtable());
                        styleTable.put(styleName, newEntry);
                    }
                }

                // Selects the row equal to the typed name or, ignoring case, to the typed name
                // with a "." prefix. When several rows match, the last one wins. Selecting fires
                // StyleSelectionListener, which enables the controls and loads the style.
                for (int i = 0; i < styleList.getModel().getSize(); i++) {
                    if (styleList.getModel().getElementAt(i).equals(styleNameP) == true) {
                        styleList.setSelectedIndex(i);
                    } else {
                        if (((String) styleList.getModel().getElementAt(i)).equalsIgnoreCase(
                                "." + styleNameP)) {
                            styleList.setSelectedIndex(i);
                        }
                    }
                }
                // Reached for new and already listed names alike. An invalid name has returned
                // before this point.
                enableControls();
                renameButton.setEnabled(true);
                deleteButton.setEnabled(true);
            }
        }

        /**
         * Puts the given name in nameField and shows its entry on the controls. The check boxes
         * come from font-weight, font-style and text-decoration, the combos from font-family and
         * font-size, and the swatches from the parsed colours, with one "name:value" row per
         * attribute. A style without an entry gets every control reset to empty. A null name, as
         * after the selection is cleared, does nothing.
         */
        private void loadStyle(String style) {
            if (style == null) {
                return;
            }

            Vector entry = null;
            nameField.setText(style);
            renameButton.setEnabled(true);
            deleteButton.setEnabled(true);
            entry = (Vector) styleTable.get(style);

            // Every caller passes the selected style. Each control state change made below
            // therefore fires its item listener, which writes the control's value back into this
            // same entry through applyCheckOrCombo and can retag a TAG_UNCHANGED entry as
            // TAG_MODIFIED.
            if (entry != null) {
                Object o = null;
                Hashtable properties = (Hashtable) entry.elementAt(2);

                // Only the exact words bold, italic and underline, in any case, tick the boxes.
                // normal or any other stored value leaves them unticked.
                if (properties.get(CssStyles.fontWeightProp) != null) {
                    if (((String) properties.get(CssStyles.fontWeightProp)).equalsIgnoreCase(
                            "bold")) {
                        boldBox.setSelected(true);
                    } else {
                        boldBox.setSelected(false);
                    }
                } else {
                    boldBox.setSelected(false);
                }

                if (properties.get(CssStyles.fontStyleProp) != null) {
                    if (((String) properties.get(CssStyles.fontStyleProp)).equalsIgnoreCase("italic")) {
                        italicBox.setSelected(true);
                    } else {
                        italicBox.setSelected(false);
                    }
                } else {
                    italicBox.setSelected(false);
                }

                if (properties.get(CssStyles.textDecorationProp) != null) {
                    if (((String) properties.get(
                            CssStyles.textDecorationProp)).equalsIgnoreCase("underline")) {
                        underlineBox.setSelected(true);
                    } else {
                        underlineBox.setSelected(false);
                    }
                } else {
                    underlineBox.setSelected(false);
                }

                String targetFont = null;

                if (properties.get(CssStyles.fontFamilyProp) != null) {
                    String familyString = (String) properties.get(CssStyles.fontFamilyProp);
                    boolean found = false;

                    // The family is mapped by FontNames.toFontName before selection. On a
                    // non-editable JComboBox, setSelectedItem changes nothing when no item equals
                    // the value. An empty family selects the DF entry.
                    if (familyString.equalsIgnoreCase("") == false) {
                        targetFont = familyString;
                        targetFont = com.dallator.eop.editor.util.FontNames.toFontName(
                                targetFont);
                        fontCombo.setSelectedItem(targetFont);
                    } else {
                        fontCombo.setSelectedItem(application.getLanguage().getString("DF"));
                    }
                } else {
                    fontCombo.setSelectedItem(application.getLanguage().getString("DF"));
                }

                if (properties.get(CssStyles.fontSizeProp) != null) {
                    String sizeString = (String) properties.get(CssStyles.fontSizeProp);
                    boolean found = false;

                    if (sizeString.equalsIgnoreCase("") == false) {
                        // Sizes are matched exactly against the items: a stored "14" selects the
                        // "14" item. A value with no matching item leaves the previous selection.
                        for (int i = 0; i < sizeCombo.getItemCount(); i++) {
                            if (((String) (sizeCombo.getItemAt(i))).equals(sizeString)) {
                                sizeCombo.setSelectedIndex(i);
                            }
                        }
                    } else {
                        sizeCombo.setSelectedItem(application.getLanguage().getString("NFZ"));
                    }
                } else {
                    sizeCombo.setSelectedItem(application.getLanguage().getString("NFZ"));
                }

                // A colour string that ColorParser cannot parse clears the swatch, the same as a
                // missing one.
                Color color = null;
                if (properties.get(CssStyles.colorProp) != null) {
                    color = com.dallator.eop.editor.util.ColorParser.parseColor(
                            (String) properties.get(CssStyles.colorProp));
                }

                if (color != null) {
                    textColorSwatch.setColor(color);
                } else {
                    textColorSwatch.setColor(null);
                }

                Color bgcolor = null;
                if (properties.get(CssStyles.backgroundColorProp) != null) {
                    bgcolor =
                            com.dallator.eop.editor.util.ColorParser.parseColor(
                                    (String) properties.get(CssStyles.backgroundColorProp));
                }

                if (bgcolor != null) {
                    backgroundSwatch.setColor(bgcolor);
                } else {
                    backgroundSwatch.setColor(null);
                }

                // Attribute rows are rebuilt in the Hashtable's enumeration order, which need not
                // be the order in which the attributes were added.
                Hashtable attributes = (Hashtable) entry.elementAt(3);
                Enumeration enumString = attributes.keys();
                java.lang.String attrName = null;
                attributeModel.removeAllElements();

                while (enumString.hasMoreElements() == true) {
                    attrName = (String) enumString.nextElement();
                    attributeModel.addElement(attrName
                            + ":"
                            + ((String) attributes.get(attrName)).trim());
                }
            } else {
                // No entry yet, as for a style that was just added, so every control shows its
                // empty value.
                boldBox.setSelected(false);
                italicBox.setSelected(false);
                underlineBox.setSelected(false);
                fontCombo.setSelectedItem(application.getLanguage().getString("DF"));
                sizeCombo.setSelectedItem(application.getLanguage().getString("NFZ"));
                textColorSwatch.setColor(null);
                backgroundSwatch.setColor(null);
                attributeModel.removeAllElements();
            }
        }

        /**
         * Tells whether a property value can be shown on the dialog's controls, which decides
         * during loading whether it becomes a property or an attribute. font-family must map
         * through FontNames.toFontName to a fontCombo item, ignoring case. font-size must end in
         * "pt" with the rest matching a sizeCombo item, so "14pt" passes but "14" and "14px" do
         * not. font-weight, font-style and text-decoration accept normal or, respectively, bold,
         * italic and underline. Colours must parse. Any other name gives false.
         */
        private boolean isValidProperty(String name, String value) {
            boolean known = false;

            if (name.equalsIgnoreCase(CssStyles.fontFamilyProp)) {
                known = false;
                value = com.dallator.eop.editor.util.FontNames.toFontName(value);

                for (int i = 0; i < fontCombo.getItemCount(); i++) {
                    if (((String) fontCombo.getItemAt(i)).equalsIgnoreCase(value) == true) {
                        known = true;
                        break;
                    }
                }
            }

            if (name.equalsIgnoreCase(CssStyles.fontSizeProp)) {
                known = false;

                if (value.endsWith("pt") == false) {
                    return known;
                }

                value = value.substring(0, value.length() - 2);

                for (int i = 0; i < sizeCombo.getItemCount(); i++) {
                    if (((String) sizeCombo.getItemAt(i)).equalsIgnoreCase(value) == true) {
                        known = true;
                        break;
                    }
                }
            }

            if (name.equalsIgnoreCase(CssStyles.fontWeightProp)) {
                if ((value.equalsIgnoreCase("bold") == true) || (value.equalsIgnoreCase("normal") == true)) {
                    known = true;
                }
            }

            if (name.equalsIgnoreCase(CssStyles.fontStyleProp)) {
                if ((value.equalsIgnoreCase("italic") == true) || (value.equalsIgnoreCase("normal") == true)) {
                    known = true;
                }
            }

            if (name.equalsIgnoreCase(CssStyles.textDecorationProp)) {
                if ((value.equalsIgnoreCase("underline") == true)
                        || (value.equalsIgnoreCase("normal") == true)) {
                    known = true;
                }
            }

            if ((name.equalsIgnoreCase(CssStyles.colorProp) == true)
                    || (name.equalsIgnoreCase(CssStyles.backgroundColorProp))) {
                if (com.dallator.eop.editor.util.ColorParser.parseColor(value) != null) {
                    known = true;
                }
            }

            return known;
        }

        /**
         * Shows a typed property on its control and returns that control, or returns null when the
         * controls do not handle the name or cannot show the value. Accepted values are
         * font-weight bold or normal, font-style italic or normal, text-decoration underline or
         * none, a font-family or font-size that passes isValidProperty, and any colour ColorParser
         * can parse. Setting a control here fires its item listener whenever its state changes.
         */
        private Object applyProperty(String name, String value) {
            boolean found = false;
            JComponent targetControl = null;
            if (name.trim().equalsIgnoreCase(CssStyles.fontWeightProp)) {
                if (value.equalsIgnoreCase("bold")) {
                    boldBox.setSelected(true);
                    found = true;
                    targetControl = boldBox;
                }

                if (value.equalsIgnoreCase("normal")) {
                    boldBox.setSelected(false);
                    found = true;
                    targetControl = boldBox;
                }
            }

            if (name.trim().equalsIgnoreCase(CssStyles.fontStyleProp)) {
                if (value.equalsIgnoreCase("italic")) {
                    italicBox.setSelected(true);
                    found = true;
                    targetControl = italicBox;
                }

                if (value.equalsIgnoreCase("normal")) {
                    italicBox.setSelected(false);
                    found = true;
                    targetControl = italicBox;
                }
            }

            if (name.equalsIgnoreCase(CssStyles.textDecorationProp)) {
                if (value.equalsIgnoreCase("underline")) {
                    underlineBox.setSelected(true);
                    found = true;
                    targetControl = underlineBox;
                }

                if (value.equalsIgnoreCase("none")) {
                    underlineBox.setSelected(false);
                    found = true;
                    targetControl = underlineBox;
                }
            }

            if ((name.equalsIgnoreCase(CssStyles.fontFamilyProp) == true)
                    && (isValidProperty(CssStyles.fontFamilyProp, value) == true)) {
                for (int i = 0; i < fontCombo.getItemCount(); i++) {
                    if (((String) fontCombo.getItemAt(i)).equalsIgnoreCase(
                            com.dallator.eop.editor.util.FontNames.toFontName(value)) == true) {
                        fontCombo.setSelectedIndex(i);
                        break;
                    }
                }

                found = true;
                targetControl = fontCombo;
            }

            if ((name.equalsIgnoreCase(CssStyles.fontSizeProp) == true)
                    && (isValidProperty(CssStyles.fontSizeProp, value) == true)) {
                // isValidProperty has already required the "pt" suffix, so "18pt" selects the "18"
                // item.
                if (value.endsWith("pt") == true) {
                    value = value.substring(0, value.length() - 2);
                }

                sizeCombo.setSelectedItem(value);
                found = true;
                targetControl = sizeCombo;
            }

            if (name.equalsIgnoreCase(CssStyles.colorProp)) {
                Color color = com.dallator.eop.editor.util.ColorParser.parseColor(value);

                if (color != null) {
                    found = true;
                    textColorSwatch.setColor(color);
                    targetControl = textColorSwatch;
                } else {
                    textColorSwatch.setColor(null);
                    applyColor(textColorSwatch, null);
                }
            }

            if (name.trim().equalsIgnoreCase(CssStyles.backgroundColorProp)) {
                Color color = com.dallator.eop.editor.util.ColorParser.parseColor(value);

                if (color != null) {
                    found = true;
                    targetControl = backgroundSwatch;
                    backgroundSwatch.setColor(color);
                } else {
                    backgroundSwatch.setColor(null);
                    applyColor(backgroundSwatch, null);
                }
            }

            return (found) ? targetControl : null;
        }

        /**
         * Writes a colour for the selected style as a hex string from ColorParser.toHexString. It
         * goes under colorProp when targetControl is the text colour swatch and under
         * backgroundColorProp otherwise. A null colour removes that property. A style without an
         * entry gets a TAG_NEW one, and an existing TAG_UNCHANGED entry becomes TAG_MODIFIED.
         */
        private void applyColor(Object targetControl, Color color) {
            String style = (String) styleList.getSelectedValue();

            Vector entry = null;
            if (styleTable.get(style) == null) {
                Vector newEntry = new Vector();
                Hashtable properties = new Hashtable();
                Hashtable attributes = new Hashtable();
                newEntry.addElement(new Integer(TAG_NEW));

                if (color != null) {
                    if (targetControl == textColorSwatch) {
                        properties.put(CssStyles.colorProp,
                                com.dallator.eop.editor.util.ColorParser.toHexString(color));
                    } else {
                        properties.put(CssStyles.backgroundColorProp,
                                com.dallator.eop.editor.util.ColorParser.toHexString(color));
                    }
                } else {
                    if (targetControl == textColorSwatch) {
                        properties.remove(CssStyles.colorProp);
                    } else {
                        properties.remove(CssStyles.backgroundColorProp);
                    }
                }

                newEntry.addElement(new NamedTable(style));
                newEntry.addElement(properties);
                newEntry.addElement(attributes);
                styleTable.put((String) styleList.getSelectedValue(), newEntry);
            } else {
                entry = (Vector) styleTable.get(style);
                Hashtable properties = (Hashtable) entry.elementAt(2);

                if (color != null) {
                    if (targetControl == textColorSwatch) {
                        properties.put(CssStyles.colorProp,
                                com.dallator.eop.editor.util.ColorParser.toHexString(color));
                    } else {
                        properties.put(CssStyles.backgroundColorProp,
                                com.dallator.eop.editor.util.ColorParser.toHexString(color));
                    }
                } else {
                    if (targetControl == textColorSwatch) {
                        properties.remove(CssStyles.colorProp);
                    } else {
                        properties.remove(CssStyles.backgroundColorProp);
                    }
                }

                if ((entry.elementAt(0) != null)
                        && (((Integer) entry.elementAt(0)).intValue() == TAG_UNCHANGED)) {
                    entry.setElementAt(new Integer(TAG_MODIFIED), 0);
                }
            }

        }

        /**
         * Records the state of one check box or one combo box as a property of the selected style;
         * the other argument is null. A ticked box stores target, for example font-weight bold,
         * and an unticked box removes the property. For the combos, the selected item is stored
         * unless it is the DF or NFZ entry, which removes the property. Example: picking "24"
         * stores font-size "24". With no style selected it returns at once, which lets the reset
         * steps run with the selection cleared.
         */
        private void applyCheckOrCombo(
                JCheckBox checkBox, JComboBox comboBox, String propertyName, String target) {
            if (((String) styleList.getSelectedValue()) == null) {
                return;
            }

            String style = (String) styleList.getSelectedValue();

            Vector entry = null;
            if (styleTable.get(style) == null) {
                Vector newEntry = new Vector();
                Hashtable properties = new Hashtable();
                Hashtable attributes = new Hashtable();
                newEntry.addElement(new Integer(TAG_NEW));

                // A fresh entry has nothing to remove, so an unticked box simply stores nothing.
                if ((checkBox != null) && (checkBox.isSelected() == true)) {
                    properties.put(propertyName, target);
                }

                if (comboBox != null) {
                    if (comboBox == fontCombo) {
                        if (((String) comboBox.getSelectedItem()).trim().equalsIgnoreCase(
                                application.getLanguage().getString("DF")) == false) {
                            properties.put(propertyName, target);
                        } else {
                            properties.remove(propertyName);
                        }
                    }

                    if (comboBox == sizeCombo) {
                        if (((String) comboBox.getSelectedItem()).trim().equalsIgnoreCase(
                                application.getLanguage().getString("NFZ")) == false) {
                            properties.put(propertyName, target);
                        } else {
                            properties.remove(propertyName);
                        }
                    }
                }

                newEntry.addElement(new NamedTable((String) styleList.getSelectedValue()));
                newEntry.addElement(properties);
                newEntry.addElement(attributes);
                styleTable.put((String) styleList.getSelectedValue(), newEntry);
            } else {
                entry = (Vector) styleTable.get(style);
                Hashtable properties = (Hashtable) entry.elementAt(2);

                if (checkBox != null) {
                    if (checkBox.isSelected() == true) {
                        properties.put(propertyName, target);
                    } else {
                        properties.remove(propertyName);
                    }
                }

                if (comboBox != null) {
                    if (comboBox == fontCombo) {
                        if (((String) comboBox.getSelectedItem()).trim().equalsIgnoreCase(
                                application.getLanguage().getString("DF")) == false) {
                            properties.put(propertyName, target);
                        } else {
                            properties.remove(propertyName);
                        }
                    }

                    if (comboBox == sizeCombo) {
                        if (((String) comboBox.getSelectedItem()).trim().equalsIgnoreCase(
                                application.getLanguage().getString("NFZ")) == false) {
                            properties.put(propertyName, target);
                        } else {
                            properties.remove(propertyName);
                        }
                    }
                }

                if ((entry.elementAt(0) != null)
                        && (((Integer) entry.elementAt(0)).intValue() == TAG_UNCHANGED)) {
                    entry.setElementAt(new Integer(TAG_MODIFIED), 0);
                }
            }

        }

        /**
         * Runs on every selection change, including one that leaves nothing selected. In that case
         * the controls are enabled but loadStyle returns at once.
         */
        class StyleSelectionListener implements ListSelectionListener {

            public void valueChanged(ListSelectionEvent event) {
                enableControls();
                loadStyle((String) styleList.getSelectedValue());
            }
        }

        /**
         * Copies a newly selected tag from styleCombo into nameField, so picking "p" fills the
         * field with "p", ready for New or Rename. When keyPressed has cleared suppressNameSync,
         * one selection is skipped and the flag is set back to true. Deselection events are
         * ignored.
         */
        class StyleComboItemListener implements ItemListener {

            public void itemStateChanged(ItemEvent event) {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    if (suppressNameSync == true) {
                        nameField.setText((String) (((JComboBox) event.getSource()).getSelectedItem()));
                    } else {
                        suppressNameSync = true;
                    }
                }
            }
        }

        /**
         * This listener and the four below each map one control onto its CSS property through
         * applyCheckOrCombo. They run for changes made by the user and for changes made by code,
         * such as loadStyle and the reset steps.
         */
        class FontComboListener implements ItemListener {

            public void itemStateChanged(ItemEvent event) {
                // A combo fires once for the deselected item and once for the selected one. Each
                // call stores the current selection, so the second call gives the same result as
                // the first.
                applyCheckOrCombo(null,
                        fontCombo,
                        CssStyles.fontFamilyProp,
                        (String) (fontCombo.getSelectedItem()));
            }
        }

        class SizeComboListener implements ItemListener {

            public void itemStateChanged(ItemEvent event) {
                applyCheckOrCombo(null,
                        sizeCombo,
                        CssStyles.fontSizeProp,
                        (String) (sizeCombo.getSelectedItem()));
            }
        }

        class BoldListener implements ItemListener {

            public void itemStateChanged(ItemEvent event) {
                applyCheckOrCombo(boldBox,
                        null,
                        CssStyles.fontWeightProp,
                        "bold");
            }
        }

        class ItalicListener implements ItemListener {

            public void itemStateChanged(ItemEvent event) {
                applyCheckOrCombo(italicBox,
                        null,
                        CssStyles.fontStyleProp,
                        "italic");
            }
        }

        class UnderlineListener implements ItemListener {

            public void itemStateChanged(ItemEvent event) {
                applyCheckOrCombo(underlineBox,
                        null,
                        CssStyles.textDecorationProp,
                        "underline");
            }
        }

        class NewStyleListener implements ActionListener {

            public void actionPerformed(ActionEvent event) {
                newStyle();
            }
        }

        /**
         * Every action button has a click listener and an Enter key listener, so Enter on the
         * focused button works like a click. The same pattern repeats for rename, delete and the
         * three attribute buttons.
         */
        class NewStyleKeyListener extends KeyAdapter {

            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    newStyle();
                }
            }
        }

        class RenameStyleListener implements ActionListener {

            public void actionPerformed(ActionEvent event) {
                renameStyle();
            }
        }

        class RenameStyleKeyListener extends KeyAdapter {

            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    renameStyle();
                }
            }
        }

        class DeleteStyleListener implements ActionListener {

            public void actionPerformed(ActionEvent event) {
                deleteStyle();
            }
        }

        class DeleteStyleKeyListener extends KeyAdapter {

            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    deleteStyle();
                }
            }
        }

        class AddAttributeListener implements ActionListener {

            public void actionPerformed(ActionEvent event) {
                addAttribute();
            }
        }

        class AddAttributeKeyListener extends KeyAdapter {

            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    addAttribute();
                }
            }
        }

        class ModifyAttributeListener implements ActionListener {

            public void actionPerformed(ActionEvent event) {
                modifyAttribute();
            }
        }

        class ModifyAttributeKeyListener extends KeyAdapter {

            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    modifyAttribute();
                }
            }
        }

        class RemoveAttributeListener implements ActionListener {

            public void actionPerformed(ActionEvent event) {
                removeAttribute();
            }
        }

        class RemoveAttributeKeyListener extends KeyAdapter {

            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    removeAttribute();
                }
            }
        }

        /**
         * Remembers its swatch so one class serves both. The chooser opens when a mouse button
         * pressed on the swatch is released.
         */
        protected class SwatchMouseListener extends MouseAdapter {

            ColorButton swatch = null;

            public SwatchMouseListener(ColorButton swatchP) {
                this.swatch = swatchP;
            }

            public void mouseReleased(MouseEvent event) {
                pickColor(event, swatch);
            }
        }

        /**
         * Enter or Space on a focused swatch opens the chooser just as a click does.
         */
        protected class SwatchKeyListener extends KeyAdapter {

            ColorButton swatch = null;

            public SwatchKeyListener(ColorButton swatchP) {
                this.swatch = swatchP;
            }

            public void keyPressed(KeyEvent event) {
                if ((event.getKeyCode() == KeyEvent.VK_ENTER) || (event.getKeyCode() == KeyEvent.VK_SPACE)) {
                    pickColor(event, swatch);
                }
            }
        }

        /**
         * Marks the session as confirmed before disposing, which ends the modal wait in execute.
         */
        class OkListener implements ActionListener {

            public void actionPerformed(ActionEvent e) {
                confirmed = true;
                dispose();
            }
        }

        class OkKeyListener extends KeyAdapter {

            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    confirmed = true;
                    dispose();
                }
            }
        }

        /**
         * Disposing with confirmed false makes execute return false and leaves the "styleTable"
         * property untouched.
         */
        class CancelListener implements ActionListener {

            public void actionPerformed(ActionEvent e) {
                confirmed = false;
                dispose();
            }
        }

        class CancelKeyListener extends KeyAdapter {

            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    confirmed = false;
                    dispose();
                }
            }
        }

        /**
         * Modal name and value prompt used by addAttribute and modifyAttribute. Callers read
         * confirmed and the two text fields after show returns, and the callers trim the text. OK,
         * or Enter in any of its components other than Cancel, confirms. Cancel, Escape or closing
         * the window do not.
         */
        class AttributeDialog extends JDialog implements ActionListener, KeyListener {

            /**
             * Left inset of each label row.
             */
            final int LABEL_GAP = 3;
            final int FIELD_GAP = 3;
            final int FIELD_WIDTH = 100;
            JTextField nameInput = new JTextField("", 10);
            JTextField valueInput = new JTextField("", 10);
            int rowIndex = 0;
            JButton okButton = null;
            JButton cancelButton = null;
            boolean confirmed;

            AttributeDialog(StyleDialog parent, String title) {
                super(parent, title, true);
                colorDialogProps = new Hashtable();

                JLabel nameLabel = null;
                JLabel valueLabel = null;
                this.addWindowListener(new WindowAdapter() {

                    public void windowClosing(WindowEvent e) {
                        dispose();
                    }
                });

                this.addKeyListener(this);

                nameLabel = new JLabel(application.getLanguage().getString("ATTRIB_NAME"));
                valueLabel = new JLabel(application.getLanguage().getString("VALUE"));

                okButton = new JButton(application.getLanguage().getString("BTN_OK"));
                cancelButton = new JButton(application.getLanguage().getString("BTN_CANCEL"));
                okButton.addActionListener(this);
                cancelButton.addActionListener(this);
                okButton.addKeyListener(this);
                cancelButton.addKeyListener(this);
                nameInput.addKeyListener(this);
                valueInput.addKeyListener(this);

                GridBagLayout layout = new GridBagLayout();
                GridBagConstraints constraints = new GridBagConstraints();
                this.getContentPane().setLayout(layout);

                // Each row is a label with gridwidth 1 followed by a field with REMAINDER, so
                // label and field share a row and the next component starts a new one.
                constraints.insets = new Insets(1, LABEL_GAP, 1, 0);
                constraints.anchor = GridBagConstraints.WEST;
                constraints.weightx = 0.0;
                constraints.gridwidth = 1;
                layout.setConstraints(nameLabel, constraints);
                getContentPane().add(nameLabel);
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.anchor = GridBagConstraints.CENTER;
                layout.setConstraints(nameInput, constraints);
                getContentPane().add(nameInput);


                constraints.insets = new Insets(1, LABEL_GAP, 1, 0);
                constraints.gridwidth = 1;
                constraints.weightx = 0.0;
                constraints.anchor = GridBagConstraints.WEST;
                layout.setConstraints(valueLabel, constraints);
                getContentPane().add(valueLabel);
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.anchor = GridBagConstraints.CENTER;
                layout.setConstraints(valueInput, constraints);
                getContentPane().add(valueInput);

                JPanel buttonPanel = new JPanel();
                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);

                // The button panel keeps the REMAINDER width from the value field, so it gets a
                // row of its own, and weighty lets it take any extra height.
                constraints.weighty = 1.0;
                constraints.insets = new Insets(3, 0, 1, 0);
                layout.setConstraints(buttonPanel, constraints);
                getContentPane().add(buttonPanel);
                this.pack();
                setResizable(false);

                // Centres the prompt on the parent dialog. Example: with the parent at (100, 100)
                // and 600 by 500 in size, a 200 by 100 prompt goes to (300, 300).
                Point parentLocation = parent.getLocation();
                Dimension parentSize = parent.getSize();
                Dimension size = this.getSize();
                setLocation(parentLocation.x + (parentSize.width - size.width) / 2,
                        parentLocation.y + (parentSize.height - size.height) / 2);
            }

            /**
             * Both buttons share this handler and are told apart by their action command, which
             * for a JButton defaults to its label. Only the BTN_OK text, compared trimmed and
             * ignoring case, confirms.
             */
            public void actionPerformed(ActionEvent event) {
                String action = new String(event.getActionCommand()).trim();
                String okString = new String(application.getLanguage().getString("BTN_OK")).trim();
                confirmed = false;

                if (action.equalsIgnoreCase(okString) == true) {
                    confirmed = true;
                }

                this.dispose();
            }

            /**
             * Escape closes without changing confirmed, which is false in a freshly built dialog.
             * Enter confirms from either text field or the OK button, and closes without
             * confirming from Cancel.
             */
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    this.dispose();
                } else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (event.getComponent().equals(cancelButton) == false) {
                        confirmed = true;
                    }

                    this.dispose();
                }
            }

            public void keyReleased(KeyEvent event) {
            }

            public void keyTyped(KeyEvent event) {
            }
        }
    }
}
