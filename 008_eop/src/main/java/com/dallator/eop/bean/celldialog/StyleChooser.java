/*
 * Runs a modal editor for a set of style rules: the user picks or creates selectors, sets font
 * family, size, bold, italic, underline, text and background colors, and keeps any other
 * name:value pairs as free attributes. showDialog reads the owner frame, the application and an
 * Enumeration of StyleRule objects from the dialog properties, then builds a StyleDialog. The
 * StyleDialog copies each rule that has properties into styleTable, a Hashtable of Vector records
 * keyed by selector name. Control listeners and the add, modify, remove and rename actions write
 * into those records and update an integer state code at index 0. Only when OK closes the dialog
 * is styleTable published as the "styleTable" property.
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.dtd.attribute.ColorGridPanel;
import com.dallator.eop.bean.dtd.attribute.ColorProvider;
import com.dallator.eop.bean.dtd.attribute.ColorSwatch;
import com.dallator.eop.bean.dtd.attribute.ErrorDialog;
import com.dallator.eop.editor.css.Styles;
import com.dallator.eop.editor.style.StyleRule;
import com.dallator.eop.editor.util.ColorUtil;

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
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shares its package-private fields with the nested StyleDialog, which holds a reference to this
 * object and reads and writes the widgets, styleTable and name lists through it; one StyleDialog
 * is built per showDialog call.
 */
public class StyleChooser extends BaseDialog {

    /**
     * Performs no setup. The "frame", "application" and "style" properties are read later, in
     * showDialog and the StyleDialog constructor, so they must be set before showDialog is called.
     */
    public StyleChooser() {
    }

    /**
     * Order matters here: application must be assigned before the swatches and the StyleDialog are
     * created, because the swatch constructors take it and the StyleDialog constructor
     * dereferences it throughout. Since the dialog is modal, setVisible(true) blocks until an OK,
     * Cancel, Escape or window-close handler disposes it, so confirmed holds its final value when
     * read below.
     */
    @Override
    public boolean showDialog() {
        Frame frame = (Frame) (getProperty("frame"));
        application = (EditorApplication) getProperty("application");
        // The swatches must exist before the StyleDialog constructor runs, since it attaches mouse
        // and key listeners to them and places them in its layout.
        fontColorSwatch = new ColorSwatch(application);
        backgroundColorSwatch = new ColorSwatch(application);
        // The StyleDialog constructor sorts this list and refills it in place, and later uses it
        // to decide which typed names are element names kept without a leading dot.
        availableStyleNames = application.getStyles().getStyleNames();

        // The dialog takes its title from getStylePropertyName and is modal, so control returns
        // here only after it is disposed.
        StyleDialog dialog = new StyleDialog(this, frame, getStylePropertyName(), true);
        // Kept hidden while it is centered on the frame, so it first appears at its final
        // position.
        dialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(frame, dialog);
        dialog.setVisible(true);

        // Cancel, Escape and closing the window leave confirmed false; the edited table is then
        // dropped and the "styleTable" property keeps whatever value it had.
        if (dialog.confirmed) {
            setProperty("styleTable", styleTable);
        }

        return dialog.confirmed;
    }

    /**
     * Supplies the dialog title from message key STYPROP. It is protected, so a subclass can
     * return a different title, and it needs application to be set already.
     */
    protected String getStylePropertyName() {
        return application.getMessages().getString("STYPROP");
    }

    /**
     * Shows the selector names of the styles being edited. Its model is styleListModel, attached
     * in the StyleDialog constructor, and each selection change loads that style into the
     * controls.
     */
    JList styleList = new JList();
    JLabel styleSelectLabel = null;
    JLabel htmlTagsLabel = null;
    JLabel nameSelectLabel = null;
    /**
     * Holds a blank first entry followed by the sorted availableStyleNames; picking an entry
     * copies its text into nameField.
     */
    JComboBox existingStyleCombo = null;
    /**
     * Input for new and renamed style names. A comma separates several names, and names are
     * trimmed before use.
     */
    JTextField nameField = null;
    JButton newStyleButton = null;
    JButton renameStyleButton = null;
    JButton deleteStyleButton = null;
    JLabel styleProperties = null;
    JLabel fontLabel = null;
    JLabel fontSizeLabel = null;
    /**
     * Its first entry, built from message key DF, means no font family: selecting it removes the
     * font-family property from the current style. The application's font names follow it.
     */
    JComboBox fontCombo = null;
    /**
     * Its first entry, from message key NFZ, means no size and removes the font-size property when
     * selected. The other entries are point sizes written without the "pt" unit, which matches how
     * loaded sizes are stored.
     */
    JComboBox fontSizeCombo = null;
    JCheckBox boldCheckBox = null;
    JCheckBox italicCheckBox = null;
    JCheckBox underlineCheckBox = null;
    ColorSwatch fontColorSwatch = null;
    ColorSwatch backgroundColorSwatch = null;
    JLabel fontColorLabel = null;
    JLabel backgroundColorLabel = null;
    JLabel attributesLabel = null;
    /**
     * Lists the selected style's free attributes as "name:value" strings; modify and remove split
     * each line at its first colon to recover the key.
     */
    JList attributeList = null;
    JButton addAttributeButton = null;
    JButton modifyAttributeButton = null;
    JButton removeAttributeButton = null;
    JButton okButton = null;
    JButton cancelButton = null;
    /**
     * Rebuilt by loadStyle whenever a style with a record is loaded, and emptied by
     * disableStyleControls.
     */
    DefaultListModel attributeListModel = new DefaultListModel();
    DefaultListModel styleListModel = new DefaultListModel();
    Vector styleNames = null;
    String styleTableKey = null;
    /**
     * Names that count as element names: a typed name found here is kept as it is, while any other
     * plain name gets a leading dot as a class style.
     */
    Vector availableStyleNames = new Vector();
    // Style name -> { state, style rule, properties, attributes[, attribute names] }
    Hashtable styleTable = null;

    /**
     * Source of the messages, fonts, default color, dialog factory and standard and custom colors;
     * set in showDialog and read by the nested dialogs.
     */
    EditorApplication application = null;
    /**
     * Created on the first color pick through the application's dialog factory and reused for
     * later picks, with its properties set afresh each time.
     */
    BaseDialog colorChooser = null;
    /**
     * Passed to the dialog factory when the color chooser is first created; every AttributeDialog
     * constructor replaces it with a new empty table.
     */
    Hashtable colorDialogProperties = null;
    boolean modified;
    /**
     * Keeps the most recent error dialog shown by the style and attribute actions.
     */
    protected ErrorDialog messageDialog = null;
    Vector pendingStyles = new Vector();
    /**
     * State codes stored at index 0 of each styleTable record. Loaded rules start as UNCHANGED. An
     * edit turns UNCHANGED into MODIFIED but leaves any other state alone, renaming sets RENAMED,
     * deleting sets DELETED, and records first created inside the dialog start as NEW.
     */
    final int STATE_UNCHANGED = 0;
    final int STATE_MODIFIED = 1;
    final int STATE_RENAMED = 2;
    final int STATE_DELETED = 3;
    final int STATE_NEW = 4;

    /**
     * Builds the whole editing window in its constructor and carries out each of its actions. It
     * reaches the shared state only through the chooser reference, and its confirmed flag is the
     * dialog's result. The static nested listener classes take the dialog explicitly, while the
     * inner listener classes call its methods directly.
     */
    protected static class StyleDialog extends JDialog implements ActionListener, KeyListener {
        /**
         * Set true only by the OK button's action or by Enter on the OK button; every other way of
         * closing leaves it false.
         */
        protected boolean confirmed;
        private final StyleChooser chooser;

        /**
         * Steps run in a fixed order: widgets are created, listeners attached, controls disabled,
         * the combos filled, the input rules loaded into styleTable and finally the panels laid
         * out. The combos must be filled before the rules are loaded, because isValidProperty
         * checks font and size values against their entries. Item events fired while the combos
         * are filled reach setStyleProperty, which returns at once because no style is selected
         * yet.
         */
        public StyleDialog(final StyleChooser chooser, Frame frame, String title, boolean modal) {
            super(frame, title, modal);
            this.chooser = chooser;

            confirmed = false;
            // Closing the window disposes without setting confirmed, so it counts as a cancel.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });

            // Every label and button text comes from the application's message table by key.
            chooser.styleSelectLabel = new JLabel(chooser.application.getMessages().getString("STY_SEL"));
            chooser.htmlTagsLabel = new JLabel(chooser.application.getMessages().getString("HTML_TAGS"));
            chooser.nameSelectLabel = new JLabel(chooser.application.getMessages().getString("NAME_SEL"));
            chooser.existingStyleCombo = new JComboBox();
            chooser.nameField = new JTextField(27);
            chooser.newStyleButton = new JButton(chooser.application.getMessages().getString("NEW_STY"));
            chooser.renameStyleButton = new JButton(chooser.application.getMessages().getString("CSTYLEN"));
            chooser.deleteStyleButton = new JButton(chooser.application.getMessages().getString("DEL_STY"));
            chooser.styleProperties = new JLabel(chooser.application.getMessages().getString("STYPROP"));
            chooser.fontLabel = new JLabel(chooser.application.getMessages().getString("FONT"));
            chooser.fontSizeLabel = new JLabel(chooser.application.getMessages().getString("FONT_SIZE"));
            chooser.fontCombo = new JComboBox();
            chooser.fontSizeCombo = new JComboBox();
            chooser.boldCheckBox = new JCheckBox(chooser.application.getMessages().getString("FONT_BLD"));
            chooser.italicCheckBox = new JCheckBox(chooser.application.getMessages().getString("FONT_ITL"));
            chooser.underlineCheckBox = new JCheckBox(chooser.application.getMessages().getString("FONT_UDL"));
            chooser.fontColorLabel = new JLabel(chooser.application.getMessages().getString("FONT_COLOR"));
            chooser.backgroundColorLabel = new JLabel(chooser.application.getMessages().getString("BG_COLOR"));
            chooser.attributesLabel = new JLabel(chooser.application.getMessages().getString("ASTYLEP"));
            chooser.attributeList = new JList(chooser.attributeListModel);
            chooser.addAttributeButton = new JButton(chooser.application.getMessages().getString("ADD_PROP"));
            chooser.modifyAttributeButton = new JButton(chooser.application.getMessages().getString("MODIFY_PROP"));
            chooser.removeAttributeButton = new JButton(chooser.application.getMessages().getString("RMV_PROP"));
            chooser.okButton = new JButton(chooser.application.getMessages().getString("BTN_OK"));
            chooser.cancelButton = new JButton(chooser.application.getMessages().getString("BTN_CANCEL"));

            // The dialog's own keyPressed handles Escape and Enter for the dialog and for each
            // control registered with it below.
            addKeyListener(this);
            chooser.styleList.setModel(chooser.styleListModel);
            chooser.styleList.addKeyListener(this);
            chooser.existingStyleCombo.addKeyListener(this);
            // ExistingStyleItemListener copies the picked name into nameField, ready for New or
            // Rename.
            chooser.existingStyleCombo.addItemListener(new ExistingStyleItemListener());
            chooser.nameField.addKeyListener(this);
            chooser.fontCombo.addKeyListener(this);
            chooser.fontCombo.addItemListener(new FontItemListener());
            chooser.fontSizeCombo.addKeyListener(this);
            chooser.fontSizeCombo.addItemListener(new FontSizeItemListener());
            chooser.boldCheckBox.addKeyListener(this);
            chooser.boldCheckBox.addItemListener(new BoldItemListener());
            chooser.italicCheckBox.addKeyListener(this);
            chooser.italicCheckBox.addItemListener(new ItalicItemListener());
            chooser.underlineCheckBox.addKeyListener(this);
            chooser.underlineCheckBox.addItemListener(new UnderlineItemListener());
            // Each swatch gets its own adapters bound to it, so a mouse release, Enter or Space
            // opens the color chooser for that swatch.
            chooser.fontColorSwatch.addMouseListener(new ColorSwatchMouseAdapter(this, chooser.fontColorSwatch));
            chooser.fontColorSwatch.addKeyListener(new ColorSwatchKeyAdapter(this, chooser.fontColorSwatch));
            chooser.backgroundColorSwatch.addMouseListener(new ColorSwatchMouseAdapter(this, chooser.backgroundColorSwatch));
            chooser.backgroundColorSwatch.addKeyListener(new ColorSwatchKeyAdapter(this, chooser.backgroundColorSwatch));
            chooser.attributeList.addKeyListener(this);
            // Buttons get both an action listener and a key adapter, so Enter on a focused button
            // acts like a click.
            chooser.okButton.addKeyListener(new OkKeyAdapter(this));
            chooser.cancelButton.addKeyListener(new CancelKeyAdapter(this));
            chooser.okButton.addActionListener(new OkListener());
            chooser.cancelButton.addActionListener(new CancelListener());
            // Controls stay disabled until a style is selected or added. They are disabled here
            // before the combos hold any entries, and the DF and NFZ entries are selected
            // explicitly once they exist.
            disableStyleControls();

            GridBagLayout mainLayout = new GridBagLayout();
            GridBagConstraints mainConstraints = new GridBagConstraints();
            getContentPane().setLayout(mainLayout);

            chooser.fontCombo.addItem(chooser.application.getMessages().getString("DF"));

            // Font names follow in the order the application's enumeration yields them.
            Enumeration fonts = chooser.application.getStyles().getFonts().getNames();

            while (fonts.hasMoreElements()) {
                chooser.fontCombo.addItem((String) fonts.nextElement());
            }

            chooser.fontCombo.setSelectedItem(chooser.application.getMessages().getString("DF"));
            // Sizes 8 to 36 are the only ones a loaded or typed font size can match; a value such
            // as 11pt matches none and is kept as a free attribute instead.
            chooser.fontSizeCombo.addItem(chooser.application.getMessages().getString("NFZ"));
            chooser.fontSizeCombo.addItem("8");
            chooser.fontSizeCombo.addItem("10");
            chooser.fontSizeCombo.addItem("12");
            chooser.fontSizeCombo.addItem("14");
            chooser.fontSizeCombo.addItem("18");
            chooser.fontSizeCombo.addItem("24");
            chooser.fontSizeCombo.addItem("36");
            chooser.fontSizeCombo.setSelectedItem(chooser.application.getMessages().getString("NFZ"));

            // The font swatch also feeds the dialog's own key handler, in addition to the
            // ColorSwatchKeyAdapter attached earlier; the background swatch only has the adapter.
            chooser.fontColorSwatch.addKeyListener(this);
            chooser.fontColorSwatch.setColor((Color) null);
            chooser.styleListModel.removeAllElements();
            // A blank first entry lets the combo show no element name; it is selected again once
            // the sorted names are added.
            chooser.existingStyleCombo.addItem("");

// Grab the available styles out of the styles table and use them to populate the existing styles combo.
//
            Object keys[] = chooser.availableStyleNames.toArray();
            // Sorting and then refilling availableStyleNames keeps the combo and the vector in the
            // same alphabetical order. Arrays.sort uses natural ordering here, so the elements
            // must be mutually comparable, such as Strings.
            Arrays.sort(keys);
            chooser.availableStyleNames.removeAllElements();

            for (int i = 0; i < keys.length; i++) {
                chooser.existingStyleCombo.addItem((String) keys[i]);
                chooser.availableStyleNames.addElement(keys[i]);
            }

            chooser.existingStyleCombo.setSelectedItem("");
            // Every later selection change in the style list enables the controls and loads the
            // selected record.
            chooser.styleList.addListSelectionListener(new StyleSelectionListener());
            // A fresh table per dialog, so edits from an earlier cancelled session never carry
            // over. Each value is a Vector record: index 0 is the Integer state, 1 the StyleRule,
            // 2 a Hashtable of properties shown by the controls, 3 a Hashtable of free attributes,
            // and, for rules loaded here, index 4 a Vector of those attribute names.
            chooser.styleTable = new Hashtable();

            // The "style" property is expected to be an Enumeration of StyleRule; when it is
            // absent the editor starts with an empty list.
            Enumeration e = (Enumeration) chooser.getProperty("style");

            if (e != null) {
                while (e.hasMoreElements()) {
                    StyleRule s = (StyleRule) e.nextElement();

                    // Rules without properties are skipped entirely, so they appear neither in the
                    // list nor in styleTable.
                    if (s.getPropertyCount() != 0) {
                        Vector v = new Vector();
                        Hashtable properties = new Hashtable();
                        Hashtable attributes = new Hashtable();
                        Vector addlProperties = new Vector();
                        // Loaded records start unchanged and keep a reference to their source
                        // StyleRule at index 1.
                        v.addElement(new Integer(chooser.STATE_UNCHANGED));
                        v.addElement(s);

                        Enumeration e2 = s.getPropertyNames();

                        while (e2.hasMoreElements()) {
                            // Property names are trimmed and compared ignoring case. A recognized
                            // name goes into the properties table under its Styles.Property
                            // constant only when isValidProperty accepts its value; otherwise it
                            // falls through to the last branch and becomes a free attribute. For
                            // example a FONT_WEIGHT value of bold is shown by the bold box, while
                            // a value of 700 is kept as an attribute, because only bold and normal
                            // pass.
                            String name = ((String) e2.nextElement()).trim();

                            if (name.equalsIgnoreCase(Styles.Property.FONT_WEIGHT) && isValidProperty(name, s.getProperty(Styles.Property.FONT_WEIGHT))) {
                                properties.put(Styles.Property.FONT_WEIGHT, s.getProperty(Styles.Property.FONT_WEIGHT));
                            } else if (name.equalsIgnoreCase(Styles.Property.COLOR) && isValidProperty(name, s.getProperty(Styles.Property.COLOR))) {
                                properties.put(Styles.Property.COLOR, s.getProperty(Styles.Property.COLOR));
                            } else if (name.equalsIgnoreCase(Styles.Property.BACKGROUND_COLOR) && isValidProperty(name, s.getProperty(Styles.Property.BACKGROUND_COLOR))) {
                                properties.put(Styles.Property.BACKGROUND_COLOR, s.getProperty(Styles.Property.BACKGROUND_COLOR));
                            } else if (name.equalsIgnoreCase(Styles.Property.FONT_STYLE) && isValidProperty(name, s.getProperty(Styles.Property.FONT_STYLE))) {
                                properties.put(Styles.Property.FONT_STYLE, s.getProperty(Styles.Property.FONT_STYLE));
                            } else if (name.equalsIgnoreCase(Styles.Property.TEXT_DECORATION) && isValidProperty(name, s.getProperty(Styles.Property.TEXT_DECORATION))) {
                                properties.put(Styles.Property.TEXT_DECORATION, s.getProperty(Styles.Property.TEXT_DECORATION));
                            } else if (name.equalsIgnoreCase(Styles.Property.FONT_FAMILY) && isValidProperty(name, s.getProperty(Styles.Property.FONT_FAMILY))) {
                                properties.put(Styles.Property.FONT_FAMILY, s.getProperty(Styles.Property.FONT_FAMILY));
                            } else if (name.equalsIgnoreCase(Styles.Property.FONT_SIZE) && isValidProperty(name, s.getProperty(Styles.Property.FONT_SIZE))) {
                                // The "pt" unit is dropped so the stored value equals a combo
                                // entry: 12pt is stored as 12. isValidProperty has already
                                // required the unit, so the check below always succeeds here.
                                String size = s.getProperty(Styles.Property.FONT_SIZE);

                                if (size.endsWith("pt")) {
                                    size = size.substring(0, size.length() - 2);
                                }

                                properties.put(Styles.Property.FONT_SIZE, size);
                            } else {
                                // Free attributes keep their raw values, and addlProperties
                                // records their names in the order the rule returned them, since
                                // the Hashtable itself has no order.
                                attributes.put(name, s.getProperty(name));
                                addlProperties.addElement(name);
                            }
                        }

                        v.addElement(properties);
                        v.addElement(attributes);
                        v.addElement(addlProperties);

                        // The selector, trimmed and stripped of a leading "*", serves as both the
                        // styleTable key and the list entry: "*.note" becomes ".note".
                        String name = s.getSelector().trim();

                        if (name.startsWith("*")) {
                            name = name.substring(1, name.length());
                        }

                        chooser.styleTable.put(name, v);
                        chooser.styleListModel.addElement(name);
                    }
                }
            }

            // The content pane is a two-column grid. The style list fills column 0 across rows 0
            // to 2; column 1 holds the name panel, the properties panel and the attributes panel
            // in rows 0, 1 and 2; row 3 holds a ColorGridPanel across both columns and row 4 the
            // OK and Cancel buttons.
            JScrollPane scroller = new JScrollPane(chooser.styleList);
            scroller.setPreferredSize(new Dimension(150, 400));

            JPanel tempPanel = new JPanel(new GridBagLayout());
            // mainConstraints is reused for every child. GridBagLayout stores a copy on each
            // setConstraints or add, so changing it afterwards leaves earlier children unaffected,
            // but any field that is not reset carries over to the next child.
            mainConstraints.gridx = 0;
            mainConstraints.gridy = 0;
            mainConstraints.gridheight = 3;
            mainConstraints.gridwidth = 1;
            mainConstraints.weightx = 1.0;
            mainConstraints.weighty = 1.0;
            mainConstraints.fill = GridBagConstraints.BOTH;
            mainConstraints.anchor = GridBagConstraints.NORTHWEST;

            tempPanel.add(scroller, mainConstraints);

            // These values take effect for tempPanel itself in the main layout, not for the
            // scroller already added inside it.
            mainConstraints.insets = new Insets(2, 2, 2, 2);
            mainConstraints.fill = GridBagConstraints.BOTH;
            mainConstraints.anchor = GridBagConstraints.WEST;
            mainLayout.setConstraints(tempPanel, mainConstraints);
            getContentPane().add(tempPanel);

// EXISTING STYLE PANEL
//
            JPanel existingStylePanel = new JPanel();
            // Laid out as the bold heading on top across two columns, then the known-names label
            // and combo beside the name label and field, then the New, Rename and Delete buttons
            // across both columns.
            GridBagLayout eLayout = new GridBagLayout();
            GridBagConstraints c5 = new GridBagConstraints();
            existingStylePanel.setLayout(eLayout);

            JPanel innerPanel1 = new JPanel();
            GridLayout gridLayout3 = new GridLayout(2, 1);
            gridLayout3.setHgap(5);
            gridLayout3.setVgap(5);
            innerPanel1.setLayout(gridLayout3);
            innerPanel1.add(chooser.htmlTagsLabel);
            innerPanel1.add(chooser.existingStyleCombo);

            JPanel innerPanel2 = new JPanel();
            GridLayout gridLayout4 = new GridLayout(2, 1);
            gridLayout4.setHgap(5);
            gridLayout4.setVgap(5);
            innerPanel2.setLayout(gridLayout4);
            innerPanel2.add(chooser.nameSelectLabel);
            innerPanel2.add(chooser.nameField);

            JPanel innerPanel3 = new JPanel();
            GridLayout gridLayout5 = new GridLayout(1, 3);
            gridLayout5.setHgap(5);
            innerPanel3.setLayout(gridLayout5);
            innerPanel3.add(chooser.newStyleButton);
            innerPanel3.add(chooser.renameStyleButton);
            innerPanel3.add(chooser.deleteStyleButton);

            // Enter on a focused New, Rename or Delete button runs the same action as a click.
            chooser.newStyleButton.addActionListener(new AddStyleListener());
            chooser.newStyleButton.addKeyListener(new AddStyleKeyAdapter(this));
            chooser.renameStyleButton.addActionListener(new RenameStyleListener());
            chooser.renameStyleButton.addKeyListener(new RenameStyleKeyAdapter(this));
            chooser.deleteStyleButton.addActionListener(new RemoveStyleListener());
            chooser.deleteStyleButton.addKeyListener(new RemoveStyleKeyAdapter(this));

            c5.fill = GridBagConstraints.BOTH;
            c5.insets = new Insets(2, 2, 2, 2);

            // The three section headings share a bold 12-point Dialog font.
            chooser.styleSelectLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            c5.gridx = 0;
            c5.gridy = 0;
            c5.gridwidth = 2;
            eLayout.setConstraints(chooser.styleSelectLabel, c5);
            existingStylePanel.add(chooser.styleSelectLabel);

            c5.gridx = 0;
            c5.gridy = 1;
            c5.gridwidth = 1;
            // The weights of 0.1 and 1.0 give most extra width to the name column.
            c5.weightx = 0.1;
            eLayout.setConstraints(innerPanel1, c5);
            existingStylePanel.add(innerPanel1);

            c5.gridx = 1;
            c5.gridy = 1;
            c5.weightx = 1.0;
            eLayout.setConstraints(innerPanel2, c5);
            existingStylePanel.add(innerPanel2);

            c5.gridx = 0;
            c5.gridy = 2;
            c5.gridwidth = 2;
            eLayout.setConstraints(innerPanel3, c5);
            existingStylePanel.add(innerPanel3);

            // gridheight returns to 1 because the list's span of 3 would otherwise carry over.
            mainConstraints.gridx = 1;
            mainConstraints.gridy = 0;
            mainConstraints.gridwidth = 1;
            mainConstraints.gridheight = 1;
            mainConstraints.fill = GridBagConstraints.HORIZONTAL;
            mainLayout.setConstraints(existingStylePanel, mainConstraints);
            getContentPane().add(existingStylePanel);

            // Holds a ColorGridPanel across both columns, the bold heading, the font and size
            // labels above the three check boxes in column 0, and the two combos above the color
            // swatches in column 1.
            JPanel propertiesPanel = new JPanel();
            GridBagLayout eLayout2 = new GridBagLayout();
            GridBagConstraints c6 = new GridBagConstraints();
            c6.anchor = GridBagConstraints.WEST;
            propertiesPanel.setLayout(eLayout2);

            JPanel innerPanel4 = new JPanel();
            GridLayout gridLayout7 = new GridLayout(2, 1);
            gridLayout7.setHgap(5);
            gridLayout7.setVgap(5);
            innerPanel4.setLayout(gridLayout7);
            innerPanel4.add(chooser.fontLabel);
            innerPanel4.add(chooser.fontSizeLabel);

            JPanel innerPanel5 = new JPanel();
            GridLayout gridLayout8 = new GridLayout(3, 1);
            gridLayout8.setHgap(5);
            gridLayout8.setVgap(2);
            innerPanel5.setLayout(gridLayout8);
            innerPanel5.add(chooser.boldCheckBox);
            innerPanel5.add(chooser.italicCheckBox);
            innerPanel5.add(chooser.underlineCheckBox);

            JPanel innerPanel6 = new JPanel();
            GridLayout gridLayout9 = new GridLayout(2, 1);
            gridLayout9.setHgap(5);
            gridLayout9.setVgap(5);
            innerPanel6.setLayout(gridLayout9);
            innerPanel6.add(chooser.fontCombo);
            innerPanel6.add(chooser.fontSizeCombo);

            JPanel innerPanel7 = new JPanel();
            GridBagLayout inner7Layout = new GridBagLayout();
            GridBagConstraints c3 = new GridBagConstraints();
            c3.anchor = GridBagConstraints.WEST;
            c3.insets = new Insets(2, 2, 2, 2);
            innerPanel7.setLayout(inner7Layout);
            c3.gridx = 0;
            c3.gridy = 0;
            inner7Layout.setConstraints(chooser.fontColorSwatch, c3);
            innerPanel7.add(chooser.fontColorSwatch);
            c3.gridx = 1;
            c3.gridy = 0;
            inner7Layout.setConstraints(chooser.fontColorLabel, c3);
            innerPanel7.add(chooser.fontColorLabel);
            c3.gridx = 0;
            c3.gridy = 1;

            inner7Layout.setConstraints(chooser.backgroundColorSwatch, c3);
            innerPanel7.add(chooser.backgroundColorSwatch);
            c3.gridx = 1;
            c3.gridy = 1;
            inner7Layout.setConstraints(chooser.backgroundColorLabel, c3);
            innerPanel7.add(chooser.backgroundColorLabel);

            // Sized 260 by 10 and spread across both columns above the heading.
            ColorGridPanel apanel = new ColorGridPanel();
            apanel.setSize(260, 10);

            c6.gridx = 0;
            c6.gridy = 0;
            c6.gridwidth = 2;
            c6.gridheight = 1;
            c6.fill = GridBagConstraints.HORIZONTAL;
            c6.weightx = 1.0;
            eLayout2.setConstraints(apanel, c6);
            propertiesPanel.add(apanel);

            chooser.styleProperties.setFont(new Font("Dialog", Font.BOLD, 12));
            c6.gridx = 0;
            c6.gridy = 1;
            c6.gridwidth = 1;
            eLayout2.setConstraints(chooser.styleProperties, c6);
            propertiesPanel.add(chooser.styleProperties);

            c6.gridx = 0;
            c6.gridy = 2;
            c6.gridwidth = 1;
            c6.gridheight = 1;
            eLayout2.setConstraints(innerPanel4, c6);
            propertiesPanel.add(innerPanel4);

            c6.gridx = 0;
            c6.gridy = 3;
            c6.gridwidth = 1;
            // The check boxes occupy rows 3 and 4 of column 0, beside the swatch panel.
            c6.gridheight = 2;
            eLayout2.setConstraints(innerPanel5, c6);
            propertiesPanel.add(innerPanel5);

            c6.gridx = 1;
            c6.gridy = 2;
            c6.gridwidth = 1;
            c6.gridheight = 1;
            c6.fill = GridBagConstraints.HORIZONTAL;
            eLayout2.setConstraints(innerPanel6, c6);
            propertiesPanel.add(innerPanel6);

            c6.gridx = 1;
            c6.gridy = 3;
            c6.gridwidth = 1;
            c6.gridheight = 1;
            // No fill and a north-west anchor keep the swatch panel at its natural size in the top
            // left of its cell.
            c6.fill = GridBagConstraints.NONE;
            c6.anchor = GridBagConstraints.NORTHWEST;
            eLayout2.setConstraints(innerPanel7, c6);
            propertiesPanel.add(innerPanel7);
            // fill is still HORIZONTAL from the name panel's placement, so the properties panel
            // stretches to the column width.
            mainConstraints.gridx = 1;
            mainConstraints.gridy = 1;
            mainConstraints.gridwidth = 1;
            mainConstraints.gridheight = 1;
            mainLayout.setConstraints(propertiesPanel, mainConstraints);
            getContentPane().add(propertiesPanel);

// STYLE ATTRIBUTES PANEL
//
            JPanel styleAttributesPanel = new JPanel();
            GridBagLayout attributesLayout = new GridBagLayout();
            GridBagConstraints c7 = new GridBagConstraints();
            c7.anchor = GridBagConstraints.WEST;
            styleAttributesPanel.setLayout(attributesLayout);
            c7.fill = GridBagConstraints.HORIZONTAL;

            ColorGridPanel bpanel = new ColorGridPanel();
            bpanel.setSize(260, 10);
            c7.gridx = 0;
            c7.gridy = 0;
            c7.weightx = 1.0;
            c7.weighty = 1.0;
            c7.gridwidth = 2;
            c7.gridheight = 1;
            attributesLayout.setConstraints(bpanel, c7);
            styleAttributesPanel.add(bpanel);

            c7.gridwidth = 1;
            chooser.attributesLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            c7.gridx = 0;
            c7.gridy = 1;
            attributesLayout.setConstraints(chooser.attributesLabel, c7);
            styleAttributesPanel.add(chooser.attributesLabel);

            // The list spans three rows so it lines up with the three attribute buttons beside it.
            c7.gridx = 0;
            c7.gridy = 2;
            c7.gridwidth = 1;
            c7.gridheight = 3;
            c7.fill = GridBagConstraints.BOTH;
            c7.weightx = 1.0;
            c7.weighty = 1.0;
            JScrollPane listScroller = new JScrollPane(chooser.attributeList);
            // Keeps the scroller's natural width but fixes its height at 100 pixels.
            listScroller.setPreferredSize(new Dimension((int) listScroller.getPreferredSize().getWidth(), 100));
            attributesLayout.setConstraints(listScroller, c7);
            styleAttributesPanel.add(listScroller);

            c7.gridx = 1;
            c7.gridy = 2;
            c7.gridwidth = 1;
            c7.gridheight = 1;
            // From here the button column gets a small weight and wider side insets, and the later
            // buttons reuse these settings.
            c7.weightx = 0.1;
            c7.insets = new Insets(2, 5, 2, 5);
            attributesLayout.setConstraints(chooser.addAttributeButton, c7);
            styleAttributesPanel.add(chooser.addAttributeButton);

            c7.gridx = 1;
            c7.gridy = 3;
            attributesLayout.setConstraints(chooser.modifyAttributeButton, c7);
            styleAttributesPanel.add(chooser.modifyAttributeButton);

            c7.gridx = 1;
            c7.gridy = 4;
            attributesLayout.setConstraints(chooser.removeAttributeButton, c7);
            styleAttributesPanel.add(chooser.removeAttributeButton);

            chooser.addAttributeButton.addActionListener(new AddAttributeListener());
            chooser.addAttributeButton.addKeyListener(new AddAttributeKeyAdapter(this));
            chooser.modifyAttributeButton.addActionListener(new ModifyAttributeListener());
            chooser.modifyAttributeButton.addKeyListener(new ModifyAttributeKeyAdapter(this));
            chooser.removeAttributeButton.addActionListener(new RemoveAttributeListener());
            chooser.removeAttributeButton.addKeyListener(new RemoveAttributeKeyAdapter(this));
            // Row 2 of column 1; gridwidth and gridheight are still 1 from the properties panel.
            mainConstraints.gridx = 1;
            mainConstraints.gridy = 2;
            mainConstraints.fill = GridBagConstraints.HORIZONTAL;

            mainLayout.setConstraints(styleAttributesPanel, mainConstraints);
            getContentPane().add(styleAttributesPanel);

            JPanel buttonArea = new JPanel();
            GridLayout buttonGrid = new GridLayout(1, 2);
            buttonGrid.setHgap(5);
            buttonGrid.setVgap(5);
            buttonArea.setLayout(buttonGrid);
            buttonArea.add(chooser.okButton);
            buttonArea.add(chooser.cancelButton);

            // Sits in row 3 across both columns, centered.
            ColorGridPanel cpanel = new ColorGridPanel();
            cpanel.setSize(380, 10);
            mainConstraints.gridx = 0;
            mainConstraints.gridy = 3;
            mainConstraints.gridwidth = 2;
            mainConstraints.gridheight = 1;
            mainConstraints.anchor = GridBagConstraints.CENTER;
            mainConstraints.insets = new Insets(2, 2, 2, 2);
            mainLayout.setConstraints(cpanel, mainConstraints);
            getContentPane().add(cpanel);

            mainConstraints.gridx = 0;
            mainConstraints.gridy = 4;
            // No fill lets the button pair keep its preferred size, centered by the anchor set
            // just before.
            mainConstraints.fill = GridBagConstraints.NONE;
            mainConstraints.insets = new Insets(5, 5, 5, 5);
            mainLayout.setConstraints(buttonArea, mainConstraints);
            getContentPane().add(buttonArea);
            // The window is sized to fit its contents once and then fixed.
            pack();
            setResizable(false);
        }

        /**
         * Adds each name typed in nameField, then shows the selected style. Empty text shows an
         * error and changes nothing, while text of spaces only passes the length check and is then
         * ignored by addStyleName. Typing "h1, note" adds h1, if it is a known element name, and
         * .note, if note is not one; addStyleName selects each as it goes, so the last one ends up
         * selected.
         */
        private void addStyle() {
            String items = chooser.nameField.getText();

    // If the text contained a ',', we will treat it as a comma delimited list of
    // style names.
    //
            if (items.length() > 0) {
                if (items.indexOf(",") != -1) {
                    StringTokenizer st = new StringTokenizer(items, ",");

                    while (st.hasMoreTokens()) {
                        addStyleName(st.nextToken());
                    }
                } else
                    addStyleName(items);

                // Clearing here is not final: loadStyle puts the selected style's name back into
                // the field.
                chooser.nameField.setText("");
                // The null check comes first because Hashtable.get throws on a null key. A
                // selected name without a record, such as one just added, gets its controls reset
                // to the DF and NFZ entries, cleared boxes and no font color.
                if (chooser.styleList.getSelectedValue() == null || chooser.styleTable.get(chooser.styleList.getSelectedValue()) == null) {
                    chooser.fontCombo.setSelectedItem(chooser.application.getMessages().getString("DF"));
                    chooser.fontSizeCombo.setSelectedItem(chooser.application.getMessages().getString("NFZ"));
                    chooser.fontColorSwatch.setColor((Color) null);
                    chooser.boldCheckBox.setSelected(false);
                    chooser.italicCheckBox.setSelected(false);
                    chooser.underlineCheckBox.setSelected(false);
                }
                // Cleared here because loadStyle only refills the attribute list when a record
                // exists.
                chooser.attributeListModel.removeAllElements();
                loadStyle((String) chooser.styleList.getSelectedValue());
            } else {
                chooser.messageDialog = new ErrorDialog(
                    (EditorApplication) chooser.getProperty("application"),
                    chooser.application.getMessages().getString("NNS"),
                    chooser.application.getMessages().getString("PSSELN"));
                chooser.messageDialog.show();
            }

        }

        /**
         * Renames the selected style to the text in nameField. Nothing happens when the text is
         * blank or equals the old name, and text already present in the list shows an error. Text
         * with commas adds each name as a style carrying a copy of the old record and then drops
         * the old name. Otherwise the list entry is replaced in place and the record moves to the
         * new key, marked RENAMED.
         */
        private void renameStyle() {
            if (chooser.styleList.getSelectedIndex() != -1) {
                boolean alreadyExists = false;
                String newName = chooser.nameField.getText().trim();
                String oldName = (String) chooser.styleList.getSelectedValue();
                String selectedName = null;

                if ((!oldName.equals(newName)) && (!chooser.nameField.getText().trim().equals(""))) {
                    // The duplicate check compares the exact trimmed text, before any dot is
                    // added; the dotted form of a plain name is checked again further down.
                    for (int i = 0; i < chooser.styleList.getModel().getSize(); i++) {
                        if (chooser.styleList.getModel().getElementAt(i).equals(newName)) {
                            alreadyExists = true;
                        }
                    }

                    if (!alreadyExists) {
                        String tmpName;

                        // With commas, each token becomes its own style through addStyleName, and
                        // each gets a copy of the old record.
                        if (newName.indexOf(",") != -1) {
                            StringTokenizer st = new StringTokenizer(newName, ",");

                            while (st.hasMoreTokens()) {
                                tmpName = st.nextToken();
                                addStyleName(tmpName);
                                // selectedName must match the list entry that addStyleName created
                                // for this token, so that the record copy and the selection below
                                // find it.
                                selectedName = tmpName;

    // A name without "." or " " that is no known element is a class style, so prepend a dot.
    //
                                if ((tmpName.indexOf(".") == -1) && (tmpName.indexOf(" ") == -1) && !chooser.availableStyleNames.contains(tmpName))
                                    selectedName = "." + tmpName;

    // Now grab the styleTable entry for the old name and store a copy under the new name
    //
                                if (chooser.styleTable.get(oldName) != null) {
                                    Vector v = (Vector) chooser.styleTable.get(oldName);
                                    // The state is set on the old record before copying, so each
                                    // copy starts as RENAMED. Vector.clone is shallow, so every
                                    // copy shares the old record's StyleRule and its property and
                                    // attribute tables.
                                    v.setElementAt(new Integer(chooser.STATE_RENAMED), 0);
                                    chooser.styleTable.put(selectedName, v.clone());
                                }

                                // Selecting the new entry fires StyleSelectionListener, which
                                // loads the copied record into the controls.
                                for (int i = 0; i < chooser.styleList.getModel().getSize(); i++) {
                                    if (chooser.styleList.getModel().getElementAt(i).equals(selectedName)) {
                                        chooser.styleList.setSelectedIndex(i);
                                    }
                                }

                                enableStyleControls();
                            }

                            ((DefaultListModel) (chooser.styleList.getModel())).removeElement(oldName);
                            // The old list entry and record are removed only after every token is
                            // handled; the copies remain under the new names.
                            chooser.styleTable.remove(oldName);
                        }
                        // else if it doesn't have a ","...
                        else {
                        // A name containing a "." or a " " is used as it is,
                        // otherwise it's an element or a Class style.
                        //
                            if ((chooser.nameField.getText().trim().indexOf(".") != -1) || (chooser.nameField.getText().trim().indexOf(" ") != -1)) {
                                ((DefaultListModel) (chooser.styleList.getModel())).setElementAt(chooser.nameField.getText().trim(), chooser.styleList.getSelectedIndex());
                                selectedName = chooser.nameField.getText().trim();
                            }
                            // If the name is an existing style then simply lookup the label and add it to the list.
                            // otherwise it's a Class style and needs to be prepended with a dot "."
                            else if (chooser.availableStyleNames.contains(chooser.nameField.getText())) {
                                // Renaming .x to h1, when h1 is a known element name and not yet
                                // listed, turns the entry into h1.
                                String label = chooser.nameField.getText().trim();
                                selectedName = label;
                                alreadyExists = false;

                                for (int i = 0; i < chooser.styleList.getModel().getSize(); i++) {
                                    if (chooser.styleList.getModel().getElementAt(i).equals(label)) {
                                        alreadyExists = true;
                                    }
                                }

                                if (!alreadyExists) {
                                    ((DefaultListModel) (chooser.styleList.getModel())).setElementAt(chooser.nameField.getText().trim(), chooser.styleList.getSelectedIndex());
                                }
                            } else {
                                // Any other plain name becomes a class name: renaming to note
                                // yields .note, and if .note is already listed the rename is
                                // refused below.
                                String label = "." + chooser.nameField.getText().trim();
                                selectedName = label;
                                alreadyExists = false;

                                for (int i = 0; i < chooser.styleList.getModel().getSize(); i++) {
                                    if (chooser.styleList.getModel().getElementAt(i).equals(label)) {
                                        alreadyExists = true;
                                    }
                                }

                                if (!alreadyExists) {
                                    ((DefaultListModel) (chooser.styleList.getModel())).setElementAt("." + chooser.nameField.getText().trim(), chooser.styleList.getSelectedIndex());
                                }
                            }

    // Now add it to the styleTable
    //
                            if (!alreadyExists) {
                                // The same Vector moves from the old key to the new one rather
                                // than a copy, and its state becomes RENAMED. A name without a
                                // record only changes in the list.
                                if (chooser.styleTable.get(oldName) != null) {
                                    Vector v = (Vector) chooser.styleTable.get(oldName);
                                    v.setElementAt(new Integer(chooser.STATE_RENAMED), 0);
                                    chooser.styleTable.remove(oldName);
                                    chooser.styleTable.put(selectedName, v);
                                }

                                // Re-selecting the replaced entry keeps the selection on the
                                // renamed style.
                                for (int i = 0; i < chooser.styleList.getModel().getSize(); i++) {
                                    if (chooser.styleList.getModel().getElementAt(i).equals(selectedName)) {
                                        chooser.styleList.setSelectedIndex(i);
                                    }
                                }
                            } else if (alreadyExists) {
                                // Reached when the dotted or element form of the new name is
                                // already listed: renaming .a to b while .b exists changes nothing
                                // and shows this error.
                                chooser.messageDialog = new ErrorDialog(
                                    (EditorApplication) chooser.getProperty("application"),
                                    chooser.application.getMessages().getString("SEL_EXIST"),
                                    chooser.application.getMessages().getString("PSOSELN"));
                                chooser.messageDialog.show();
                            }

                            enableStyleControls();
                        }
                    } else {
                        // The exact new text is already a listed style.
                        chooser.messageDialog = new ErrorDialog(
                            (EditorApplication) chooser.getProperty("application"),
                            chooser.application.getMessages().getString("SEL_EXIST"),
                            chooser.application.getMessages().getString("PSOSELN"));
                        chooser.messageDialog.show();
                    }
                }
            } else {
                // Rename needs a selected style.
                chooser.messageDialog = new ErrorDialog(
                    (EditorApplication) chooser.getProperty("application"),
                    chooser.application.getMessages().getString("INSEL"),
                    chooser.application.getMessages().getString("PSELI"));
                chooser.messageDialog.show();
            }

        }

        /**
         * Removes the selected style from the list. Its record, if any, stays in styleTable marked
         * DELETED, so the published table still reports the removal; a name never given a record
         * simply disappears. The controls are then disabled and the name field cleared.
         */
        private void deleteStyle() {
            if (chooser.styleList.getSelectedIndex() != -1) {
                Vector v = (Vector) chooser.styleTable.get((String) chooser.styleList.getSelectedValue());

                if (v != null)
                    v.setElementAt(new Integer(chooser.STATE_DELETED), 0);

    // Now remove it from the interface and we're done.
    //
                chooser.styleListModel.removeElementAt(chooser.styleList.getSelectedIndex());
                disableStyleControls();
                chooser.nameField.setText("");
            } else {
                chooser.messageDialog = new ErrorDialog(
                    (EditorApplication) chooser.getProperty("application"),
                    chooser.application.getMessages().getString("INSEL"),
                    chooser.application.getMessages().getString("PSELI"));
                chooser.messageDialog.show();
            }
        }

        /**
         * Asks for a name and value in a modal AttributeDialog and applies them to the selected
         * style. Pairs the controls can show are applied to them through applyProperty and stored
         * as properties; anything else becomes a free attribute in the list and in record index 3.
         * An empty name or value is ignored. For example a FONT_STYLE pair with value italic
         * checks the italic box, while margin with 4px is listed as "margin:4px".
         */
        private void addAttribute() {
            AttributeDialog ad = new AttributeDialog(
                this,
                (EditorApplication) chooser.getProperty("application"),
                chooser.application.getMessages().getString("ADD_ATTRIB"));
            // -1 marks an addition; modifyAttribute stores the edited row's index instead.
            ad.editIndex = -1;
            ad.show();

            if (ad.confirmed) {
                if (ad.nameField.getText().length() > 0 && ad.valueField.getText().length() > 0) {
                    // applyProperty returns the control it changed, or null when the pair matches
                    // no control.
                    Object o = applyProperty(ad.nameField.getText().trim(), ad.valueField.getText().trim());

                    // The explicit store below also covers a control that was already in the
                    // requested state, for which no item event fires.
                    if (o != null) {
                        if (o instanceof ColorProvider)
                            setColorProperty(o, (Color) ((ColorProvider) o).getCurrentColor());

                        // The boxes map to FONT_WEIGHT bold, FONT_STYLE italic and TEXT_DECORATION
                        // underline; a cleared box removes the property.
                        if (o instanceof JCheckBox) {
                            if (o == chooser.boldCheckBox)
                                setStyleProperty((JCheckBox) o, null, Styles.Property.FONT_WEIGHT, "bold");

                            if (o == chooser.italicCheckBox)
                                setStyleProperty((JCheckBox) o, null, Styles.Property.FONT_STYLE, "italic");

                            if (o == chooser.underlineCheckBox)
                                setStyleProperty((JCheckBox) o, null, Styles.Property.TEXT_DECORATION, "underline");
                        }

                        // For a combo the selected entry's text is stored, so a FONT_SIZE of 14pt
                        // ends up stored as 14.
                        if (o instanceof JComboBox) {
                            if (o == chooser.fontCombo)
                                setStyleProperty(null, (JComboBox) o, Styles.Property.FONT_FAMILY, (String) (chooser.fontCombo.getSelectedItem()));

                            if (o == chooser.fontSizeCombo)
                                setStyleProperty(null, (JComboBox) o, Styles.Property.FONT_SIZE, (String) (chooser.fontSizeCombo.getSelectedItem()));
                        }
                    } else {
                        // Requires a selected style; the attribute buttons are enabled only
                        // together with the other style controls.
                        chooser.attributeListModel.addElement(ad.nameField.getText().trim() + ":" + ad.valueField.getText().trim());
                        Vector v = (Vector) chooser.styleTable.get(((String) chooser.styleList.getSelectedValue()).trim());

        // If it doesn't exist in the styleTable, then add it.
        //
                        if (v == null) {
                            // A selected style without a record gets a new one in state NEW, with
                            // an empty properties table and the new attribute.
                            Vector v2 = new Vector();
                            Hashtable properties = new Hashtable();
                            Hashtable attributes = new Hashtable();
                            v2.addElement(new Integer(chooser.STATE_NEW));
                            v2.addElement(new StyleRule((String) chooser.styleList.getSelectedValue()));
                            v2.addElement(properties);
                            attributes.put(ad.nameField.getText().trim(), ad.valueField.getText().trim());
                            v2.addElement(attributes);
                            chooser.styleTable.put((String) chooser.styleList.getSelectedValue(), v2);
                        } else {
                            ((Hashtable) (v.elementAt(3))).put(ad.nameField.getText().trim(), ad.valueField.getText().trim());

        // Mark the style as modified if it was unchanged so far.
        //
                            if ((v.elementAt(0) != null) && (((Integer) (v.elementAt(0))).intValue() == chooser.STATE_UNCHANGED)) {
                                v.setElementAt(new Integer(chooser.STATE_MODIFIED), 0);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Edits the selected attribute line in a dialog prefilled with its name and value. If the
         * edited pair now fits a control, the control takes it and the attribute is dropped from
         * the record and the list. Otherwise the line and the record entry are replaced, and the
         * old key is removed first so a changed name leaves no stale entry.
         */
        private void modifyAttribute() {
            if (chooser.attributeList.getSelectedIndex() != -1) {
                AttributeDialog ad = new AttributeDialog(
                    this,
                    (EditorApplication) chooser.getProperty("application"),
                    chooser.application.getMessages().getString("MODIFY_ATTRIB"));
                String tmpString = (String) (chooser.attributeList.getSelectedValue());
                // The line is split at its first colon, so a value that itself contains colons
                // stays whole: "a:b:c" gives name a and value "b:c".
                String oldName = tmpString.substring(0, tmpString.indexOf(":"));
                String value = tmpString.substring(tmpString.indexOf(":") + 1, tmpString.length());
                ad.nameField.setText(oldName);
                ad.valueField.setText(value);
                ad.editIndex = chooser.attributeList.getSelectedIndex();
                ad.show();

                if (ad.confirmed) {
                    if (ad.nameField.getText().length() > 0 && ad.valueField.getText().length() > 0) {
                        Object o = applyProperty(ad.nameField.getText().trim(), ad.valueField.getText().trim());

                        if (o != null) {
                            if (o instanceof ColorProvider)
                                setColorProperty(o, (Color) ((ColorProvider) o).getCurrentColor());

                            if (o instanceof JCheckBox) {
                                if (o == chooser.boldCheckBox)
                                    setStyleProperty((JCheckBox) o, null, Styles.Property.FONT_WEIGHT, "bold");

                                if (o == chooser.italicCheckBox)
                                    setStyleProperty((JCheckBox) o, null, Styles.Property.FONT_STYLE, "italic");

                                if (o == chooser.underlineCheckBox)
                                    setStyleProperty((JCheckBox) o, null, Styles.Property.TEXT_DECORATION, "underline");
                            }

                            if (o instanceof JComboBox) {
                                if (o == chooser.fontCombo)
                                    setStyleProperty(null, (JComboBox) o, Styles.Property.FONT_FAMILY, (String) (chooser.fontCombo.getSelectedItem()));

                                if (o == chooser.fontSizeCombo)
                                    setStyleProperty(null, (JComboBox) o, Styles.Property.FONT_SIZE, (String) (chooser.fontSizeCombo.getSelectedItem()));
                            }

                            // Once a control has taken the pair, the attribute under its old name
                            // is removed.
                            Vector v = (Vector) chooser.styleTable.get(((String) chooser.styleList.getSelectedValue()).trim());
                            ((Hashtable) (v.elementAt(3))).remove(oldName);
                            chooser.attributeListModel.removeElementAt(chooser.attributeList.getSelectedIndex());
                        } else {
                            ((DefaultListModel) (chooser.attributeList.getModel())).setElementAt(ad.nameField.getText().trim() + ":" + ad.valueField.getText().trim(), chooser.attributeList.getSelectedIndex());
                            // The old key is removed before the new one is put, so renaming the
                            // attribute works, and keeping the name just replaces the value.
                            Vector v = (Vector) chooser.styleTable.get(((String) chooser.styleList.getSelectedValue()).trim());
                            ((Hashtable) (v.elementAt(3))).remove(oldName);
                            ((Hashtable) (v.elementAt(3))).put(ad.nameField.getText().trim(), ad.valueField.getText().trim());

        // Mark the style as modified if it was unchanged so far.
        //
                            if ((v.elementAt(0) != null) && (((Integer) (v.elementAt(0))).intValue() == chooser.STATE_UNCHANGED)) {
                                v.setElementAt(new Integer(chooser.STATE_MODIFIED), 0);
                            }
                        }
                    }
                }
            } else {
                chooser.messageDialog = new ErrorDialog(
                    (EditorApplication) chooser.getProperty("application"),
                    chooser.application.getMessages().getString("INSEL"),
                    chooser.application.getMessages().getString("PSELI"));
                chooser.messageDialog.show();
            }
        }

        /**
         * Deletes the selected attribute line from the list and its key from record index 3,
         * marking the record modified. The record is assumed to exist, which holds for lines
         * listed by loadStyle or added by addAttribute.
         */
        private void removeAttribute() {
            if (chooser.attributeList.getSelectedIndex() != -1) {
                String tmpString = (String) (chooser.attributeList.getSelectedValue());
                String oldName = tmpString.substring(0, tmpString.indexOf(":"));
                Vector v = (Vector) chooser.styleTable.get(((String) chooser.styleList.getSelectedValue()).trim());
                ((Hashtable) (v.elementAt(3))).remove(oldName);
                chooser.attributeListModel.removeElementAt(chooser.attributeList.getSelectedIndex());

        // Mark the style as modified if it was unchanged so far.
        //
                if ((v.elementAt(0) != null) && (((Integer) (v.elementAt(0))).intValue() == chooser.STATE_UNCHANGED)) {
                    v.setElementAt(new Integer(chooser.STATE_MODIFIED), 0);
                }
            } else {
                chooser.messageDialog = new ErrorDialog(
                    (EditorApplication) chooser.getProperty("application"),
                    chooser.application.getMessages().getString("INSEL"),
                    chooser.application.getMessages().getString("PSELI"));
                chooser.messageDialog.show();
            }
        }

        /**
         * Opens the color chooser for a swatch and stores the result for the selected style. The
         * chooser starts at the swatch's color, or at the application's default color when the
         * swatch has none. On confirmation a color is formatted with ColorUtil.formatColor and
         * stored under COLOR for the font swatch or BACKGROUND_COLOR otherwise, while a null
         * result removes that property; a style without a record gets a NEW one.
         */
        private void pickColor(AWTEvent e, ColorSwatch cs) {
            Object selectedColor = null;
            Point location = new Point();
            String selectedName = (String) (chooser.styleList.getSelectedValue());

            // This check comes before any styleTable lookup because Hashtable.get throws on a null
            // key.
            if (chooser.styleList.getSelectedValue() == null)
                return;

            cs.mouseExited(null);
            location.x = cs.getLocationOnScreen().x;
            // The chooser is placed at the swatch's left edge, one font-swatch height below the
            // swatch's top.
            location.y = cs.getLocationOnScreen().y + chooser.fontColorSwatch.getSize().height;
            selectedColor = cs.getColor();

            if (selectedColor == null) {
                selectedColor = chooser.application.getStyles().getDefaultColor();
            }

            // Created once and reused; the properties below are set on every call so each pick
            // starts from the current colors.
            if (chooser.colorChooser == null)
                chooser.colorChooser = chooser.application.getDialogFactory().createDialog(chooser.colorDialogProperties);

            chooser.colorChooser.setProperty("location", location);
            chooser.colorChooser.setProperty("standardcolors", chooser.application.getStandardColors());
            chooser.colorChooser.setProperty("customcolors", chooser.application.getCustomColors());
            chooser.colorChooser.setProperty("automaticcolorenabled", Boolean.TRUE);
            chooser.colorChooser.setProperty("customcolorsonly", chooser.application.isCustomColorsOnly());
            chooser.colorChooser.setProperty("color", selectedColor);

            // Only a confirmed pick changes the swatch and the record; a cancelled chooser leaves
            // both as they were.
            if (chooser.colorChooser != null && chooser.colorChooser.showDialog()) {
                Object tmpColor = chooser.colorChooser.getProperty("color");
                cs.setColor((tmpColor == null) ? null : (Color) tmpColor);

                // Records made here hold four entries, without the attribute-name vector that
                // loaded records carry.
                if (chooser.styleTable.get(selectedName) == null) {
                    Vector v = new Vector();
                    Hashtable properties = new Hashtable();
                    Hashtable attributes = new Hashtable();
                    v.addElement(new Integer(chooser.STATE_NEW));

    // If user selected a valid color...
    //
                    if (tmpColor != null) {
    // If the user is setting the font color...
    //
                        if (e.getSource() == chooser.fontColorSwatch) {
                            // formatColor produces the stored text that loadStyle later turns back
                            // into a color with parseColor.
                            properties.put(Styles.Property.COLOR, ColorUtil.formatColor((Color) tmpColor));
                        } else {
    // If the user is setting the background color...
    //
                            properties.put(Styles.Property.BACKGROUND_COLOR, ColorUtil.formatColor((Color) tmpColor));
                        }
                    }
                    // If the user did not select a valid color...
                    else if (e.getSource() == chooser.fontColorSwatch) {
                        properties.remove(Styles.Property.COLOR);
                    } else {
                        properties.remove(Styles.Property.BACKGROUND_COLOR);
                    }

                    v.addElement(new StyleRule(selectedName));
                    v.addElement(properties);
                    v.addElement(attributes);
                    chooser.styleTable.put((String) (chooser.styleList.getSelectedValue()), v);
                } else {
                    // Index 2 is the properties table that loadStyle reads the colors from.
                    Vector v = (Vector) chooser.styleTable.get(selectedName);
                    Hashtable h = (Hashtable) (v.elementAt(2));

    // If user selected a valid color...
    //
                    if (tmpColor != null) {
                        if (e.getSource() == chooser.fontColorSwatch) {
                            h.put(Styles.Property.COLOR, ColorUtil.formatColor((Color) tmpColor));
                        } else {
                            h.put(Styles.Property.BACKGROUND_COLOR, ColorUtil.formatColor((Color) tmpColor));
                        }
                    }
                    // If the user did not select a valid color...
                    else if (e.getSource() == chooser.fontColorSwatch) {
                        h.remove(Styles.Property.COLOR);
                    } else {
                        h.remove(Styles.Property.BACKGROUND_COLOR);
                    }

        // Mark the style as modified if it was unchanged so far.
        //
                    if ((v.elementAt(0) != null) && (((Integer) (v.elementAt(0))).intValue() == chooser.STATE_UNCHANGED)) {
                        v.setElementAt(new Integer(chooser.STATE_MODIFIED), 0);
                    }
                }
            }

            // Runs whether or not the pick was confirmed, copying the chooser's custom colors back
            // to the application unless it uses custom colors only.
            if (!chooser.application.isCustomColorsOnly()) {
                chooser.application.setCustomColors((Vector) (chooser.colorChooser.getProperty("customcolors")));
            }
        }

        /**
         * Empty; the buttons use the dedicated listener classes below.
         */
        public void actionPerformed(ActionEvent e) {}

        /**
         * Key handler for the dialog and the controls registered with it. Escape closes without
         * confirming. Enter adds the names in nameField as addStyle does, but without its
         * empty-text error: blank text adds nothing and the selected style is simply reloaded.
         */
        public void keyPressed(KeyEvent e) {
            // Typing in nameField, the only text field registered here, resets the combo to its
            // blank entry. That fires ExistingStyleItemListener, which empties nameField before
            // the typed character is inserted, so with h1 chosen in the combo, typing x leaves
            // just "x" in the field.
            if (!((String) chooser.existingStyleCombo.getSelectedItem()).equalsIgnoreCase("")) {
                if (e.getSource() instanceof JTextField)
                    chooser.existingStyleCombo.setSelectedItem("");
            }

            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            }

            // Enter from any registered control, including the style list, combos, check boxes,
            // attribute list and font swatch, runs this block.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                String items = chooser.nameField.getText();

    // If the line contain's a ',', we will treat it as a comma delimited list of
    // style names.
    //
                if (items.indexOf(",") != -1) {
                    StringTokenizer st = new StringTokenizer(items, ",");

                    while (st.hasMoreTokens()) {
                        addStyleName(st.nextToken());
                    }
                } else
                    addStyleName(items);

                // loadStyle refills the field with the selected name.
                chooser.nameField.setText("");
                if (chooser.styleList.getSelectedValue() == null || chooser.styleTable.get(chooser.styleList.getSelectedValue()) == null) {
                    chooser.fontCombo.setSelectedItem(chooser.application.getMessages().getString("DF"));
                    chooser.fontSizeCombo.setSelectedItem(chooser.application.getMessages().getString("NFZ"));
                    chooser.fontColorSwatch.setColor((Color) null);
                    chooser.boldCheckBox.setSelected(false);
                    chooser.italicCheckBox.setSelected(false);
                    chooser.underlineCheckBox.setSelected(false);
                }
                loadStyle((String) chooser.styleList.getSelectedValue());
            }
        }

        public void keyReleased(KeyEvent e) {}

        public void keyTyped(KeyEvent e) {}

        /**
         * Returns the controls to their empty values before disabling them, so nothing from the
         * previously shown style stays visible; the attribute list is emptied too.
         */
        private void disableStyleControls() {
            chooser.styleProperties.setEnabled(false);
            chooser.fontLabel.setEnabled(false);
            chooser.fontSizeLabel.setEnabled(false);
            chooser.fontCombo.setSelectedItem(chooser.application.getMessages().getString("DF"));
            chooser.fontSizeCombo.setSelectedItem(chooser.application.getMessages().getString("NFZ"));
            chooser.fontCombo.setEnabled(false);
            chooser.fontSizeCombo.setEnabled(false);
            chooser.boldCheckBox.setSelected(false);
            chooser.italicCheckBox.setSelected(false);
            chooser.underlineCheckBox.setSelected(false);
            chooser.boldCheckBox.setEnabled(false);
            chooser.italicCheckBox.setEnabled(false);
            chooser.underlineCheckBox.setEnabled(false);
            chooser.fontColorLabel.setEnabled(false);
            chooser.fontColorSwatch.setColor((Color) null);
            chooser.fontColorSwatch.setEnabled(false);
            chooser.backgroundColorLabel.setEnabled(false);
            chooser.backgroundColorSwatch.setColor((Color) null);
            chooser.backgroundColorSwatch.setEnabled(false);
            chooser.attributesLabel.setEnabled(false);
            chooser.attributeListModel.removeAllElements();
            chooser.attributeList.setEnabled(false);
            chooser.addAttributeButton.setEnabled(false);
            chooser.modifyAttributeButton.setEnabled(false);
            chooser.removeAttributeButton.setEnabled(false);
        }

        /**
         * Only enables the controls; loadStyle sets their values. The Rename and Delete buttons
         * are enabled separately by addStyleName and loadStyle.
         */
        private void enableStyleControls() {
            chooser.styleProperties.setEnabled(true);
            chooser.fontLabel.setEnabled(true);
            chooser.fontSizeLabel.setEnabled(true);
            chooser.fontCombo.setEnabled(true);
            chooser.fontSizeCombo.setEnabled(true);
            chooser.boldCheckBox.setEnabled(true);
            chooser.italicCheckBox.setEnabled(true);
            chooser.underlineCheckBox.setEnabled(true);
            chooser.fontColorLabel.setEnabled(true);
            chooser.fontColorSwatch.setEnabled(true);
            chooser.backgroundColorLabel.setEnabled(true);
            chooser.backgroundColorSwatch.setEnabled(true);
            chooser.attributesLabel.setEnabled(true);
            chooser.attributeList.setEnabled(true);
            chooser.addAttributeButton.setEnabled(true);
            chooser.modifyAttributeButton.setEnabled(true);
            chooser.removeAttributeButton.setEnabled(true);
        }

        /**
         * Adds one typed name to the list in its stored form and selects it. Names with a dot or
         * space are kept as typed, known element names stay plain, and other plain names get a
         * leading dot; each form must pass Styles.isValidStyleName, or an error appears and
         * nothing changes. A name already listed in its stored form is not added again but is
         * still selected, and blank input does nothing.
         */
        private void addStyleName(String sn) {
            boolean alreadyExists = false;
            boolean original = false;
            // tmp keeps the trimmed text as typed, while selectedName receives the form after the
            // dot rule.
            String selectedName = sn.trim();
            String tmp = sn.trim();

            if (!(selectedName.trim().equals(""))) {
    // A name without "." or " " that is no known element is a class style, so prepend a dot.
    //
                if ((selectedName.indexOf(".") == -1) && (selectedName.indexOf(" ") == -1) && !chooser.availableStyleNames.contains(selectedName))
                    selectedName = "." + selectedName;

                // The comparison is exact, so .Note and .note count as different names here.
                for (int i = 0; i < chooser.styleList.getModel().getSize(); i++) {
                    if (chooser.styleList.getModel().getElementAt(i).equals(selectedName)) {
                        alreadyExists = true;
                    }
                }

                if (!alreadyExists) {
    // Known element names are added as they are, other plain names as class styles.
    //
                    if ((tmp.indexOf(".") == -1) && (tmp.indexOf(" ") == -1)) {
                        if (chooser.availableStyleNames.contains(tmp)) {
                            if (chooser.application.getStyles().isValidStyleName(tmp)) {
                                chooser.styleListModel.addElement(tmp);
                            } else {
                                ErrorDialog ed = new ErrorDialog(chooser.application,
                                    chooser.application.getMessages().getString("INV_FRMT"),
                                    chooser.application.getMessages().getString("STYII"));
                                ed.show();
                                return;
                            }
                        } else {
                            // For an unknown plain name such as note, the dotted form .note is
                            // what gets validated and added.
                            if (chooser.application.getStyles().isValidStyleName("." + tmp.trim())) {
                                chooser.styleListModel.addElement("." + tmp);
                            } else {
                                ErrorDialog ed = new ErrorDialog(chooser.application,
                                    chooser.application.getMessages().getString("INV_FRMT"),
                                    chooser.application.getMessages().getString("STYII"));
                                ed.show();
                                return;
                            }
                        }
                    } else {
                        if (chooser.application.getStyles().isValidStyleName(tmp.trim()))
                            chooser.styleListModel.addElement(tmp);
                        else {
                            ErrorDialog ed = new ErrorDialog(chooser.application,
                                chooser.application.getMessages().getString("INV_FRMT"),
                                chooser.application.getMessages().getString("STYII"));
                            ed.show();
                            return;
                        }
                    }
                }

                // Selects the entry equal to the typed text or, ignoring case, to the typed text
                // with a leading dot. Each match fires StyleSelectionListener, and when several
                // entries match, the last one in the list ends up selected.
                for (int i = 0; i < chooser.styleList.getModel().getSize(); i++) {
                    if (chooser.styleList.getModel().getElementAt(i).equals(tmp))
                        chooser.styleList.setSelectedIndex(i);
                    else if (((String) (chooser.styleList.getModel().getElementAt(i))).equalsIgnoreCase("." + tmp)) {
                        chooser.styleList.setSelectedIndex(i);
                    }
                }

                // Also reached for a name that was already listed, so entering a listed name again
                // just selects it with the controls enabled.
                enableStyleControls();
                chooser.renameStyleButton.setEnabled(true);
                chooser.deleteStyleButton.setEnabled(true);
            }
        }

        /**
         * Shows a style in the controls: its name goes into nameField, the properties at record
         * index 2 are mapped onto boxes, combos and swatches, and the attributes at index 3 fill
         * the list. A null name does nothing; a name without a record resets the controls but
         * leaves the attribute list as it was.
         */
        private void loadStyle(String styleName) {
            if (styleName == null)
                return;

            chooser.nameField.setText(styleName);
            chooser.renameStyleButton.setEnabled(true);
            chooser.deleteStyleButton.setEnabled(true);

            Vector v = (Vector) chooser.styleTable.get(styleName);

            if (v != null) {
                Color selectedColor = null;
                Enumeration listIterator = null;

                Hashtable stylesTable = (Hashtable) (v.elementAt(2));

                // Only the exact values bold, italic and underline, ignoring case, check their
                // boxes; normal or anything else clears them.
                if (stylesTable.get(Styles.Property.FONT_WEIGHT) != null) {
                    if (((String) stylesTable.get(Styles.Property.FONT_WEIGHT)).equalsIgnoreCase("bold"))
                        chooser.boldCheckBox.setSelected(true);
                    else
                        chooser.boldCheckBox.setSelected(false);
                } else
                    chooser.boldCheckBox.setSelected(false);

                if (stylesTable.get(Styles.Property.FONT_STYLE) != null) {
                    if (((String) stylesTable.get(Styles.Property.FONT_STYLE)).equalsIgnoreCase("italic"))
                        chooser.italicCheckBox.setSelected(true);
                    else
                        chooser.italicCheckBox.setSelected(false);
                } else
                    chooser.italicCheckBox.setSelected(false);

                if (stylesTable.get(Styles.Property.TEXT_DECORATION) != null) {
                    if (((String) stylesTable.get(Styles.Property.TEXT_DECORATION)).equalsIgnoreCase("underline"))
                        chooser.underlineCheckBox.setSelected(true);
                    else
                        chooser.underlineCheckBox.setSelected(false);
                } else
                    chooser.underlineCheckBox.setSelected(false);

                // Font and size are matched exactly against the combo entries; when nothing
                // matches, the combo keeps its previous selection. An empty value selects the DF
                // or NFZ entry.
                if (stylesTable.get(Styles.Property.FONT_FAMILY) != null) {
                    String prop = (String) stylesTable.get(Styles.Property.FONT_FAMILY);

                    if (!prop.equalsIgnoreCase("")) {
                        for (int i = 0; i < chooser.fontCombo.getItemCount(); i++) {
                            if (chooser.fontCombo.getItemAt(i).equals(prop))
                                chooser.fontCombo.setSelectedIndex(i);
                        }
                    } else
                        chooser.fontCombo.setSelectedItem(chooser.application.getMessages().getString("DF"));
                } else
                    chooser.fontCombo.setSelectedItem(chooser.application.getMessages().getString("DF"));

                if (stylesTable.get(Styles.Property.FONT_SIZE) != null) {
                    String prop = (String) stylesTable.get(Styles.Property.FONT_SIZE);

                    if (!prop.equalsIgnoreCase("")) {
                        for (int i = 0; i < chooser.fontSizeCombo.getItemCount(); i++) {
                            if (chooser.fontSizeCombo.getItemAt(i).equals(prop))
                                chooser.fontSizeCombo.setSelectedIndex(i);
                        }
                    } else
                        chooser.fontSizeCombo.setSelectedItem(chooser.application.getMessages().getString("NFZ"));
                } else
                    chooser.fontSizeCombo.setSelectedItem(chooser.application.getMessages().getString("NFZ"));

                selectedColor = null;

                // Color text that ColorUtil.parseColor cannot read leaves the swatch empty.
                if (stylesTable.get(Styles.Property.COLOR) != null)
                    selectedColor = ColorUtil.parseColor((String) stylesTable.get(Styles.Property.COLOR));

                if (selectedColor != null)
                    chooser.fontColorSwatch.setColor(selectedColor);
                else
                    chooser.fontColorSwatch.setColor((Color) null);

                selectedColor = null;

                if (stylesTable.get(Styles.Property.BACKGROUND_COLOR) != null)
                    selectedColor = ColorUtil.parseColor((String) stylesTable.get(Styles.Property.BACKGROUND_COLOR));

                if (selectedColor != null) {
                    chooser.backgroundColorSwatch.setColor(selectedColor);
                } else
                    chooser.backgroundColorSwatch.setColor((Color) null);

                // Hashtable key order decides the order of the attribute lines, so it need not
                // match the rule's order.
                Hashtable attributes = (Hashtable) (v.elementAt(3));
                listIterator = attributes.keys();
                chooser.attributeListModel.removeAllElements();

                while (listIterator.hasMoreElements()) {
                    String key = (String) listIterator.nextElement();
                    chooser.attributeListModel.addElement(key + ":" + ((String) (attributes.get(key))).trim());
                }
            } else {
                chooser.boldCheckBox.setSelected(false);
                chooser.italicCheckBox.setSelected(false);
                chooser.underlineCheckBox.setSelected(false);
                chooser.fontCombo.setSelectedItem(chooser.application.getMessages().getString("DF"));
                chooser.fontSizeCombo.setSelectedItem(chooser.application.getMessages().getString("NFZ"));
                chooser.fontColorSwatch.setColor((Color) null);
                chooser.backgroundColorSwatch.setColor((Color) null);
            }
        }

        /**
         * Tells whether a value is one the controls can show for the given name, with names
         * matched ignoring case; unknown names give false. FONT_FAMILY must match a font combo
         * entry ignoring case. FONT_SIZE needs a "pt" suffix and a bare number found in the size
         * combo, so 12pt passes while 12 and 11pt fail. FONT_WEIGHT, FONT_STYLE and
         * TEXT_DECORATION accept bold, italic or underline respectively, or normal, and the color
         * names need a parseable color.
         */
        private boolean isValidProperty(String name, String value) {
            boolean isValid = false;

            if (name.equalsIgnoreCase(Styles.Property.FONT_FAMILY)) {
                boolean foundValue = false;

                for (int i = 0; i < chooser.fontCombo.getItemCount(); i++) {
                    if (((String) (chooser.fontCombo.getItemAt(i))).equalsIgnoreCase(value)) {
                        foundValue = true;

                        break;
                    }
                }

                isValid = foundValue;
            }

            if (name.equalsIgnoreCase(Styles.Property.FONT_SIZE)) {
                boolean foundValue = false;

                // Without the unit the check stops at once; the local value is stripped only for
                // the lookup.
                if (value.endsWith("pt"))
                    value = value.substring(0, value.length() - 2);
                else
                    return false;

                for (int i = 0; i < chooser.fontSizeCombo.getItemCount(); i++) {
                    if (((String) (chooser.fontSizeCombo.getItemAt(i))).equalsIgnoreCase(value)) {
                        foundValue = true;

                        break;
                    }
                }

                isValid = foundValue;
            }

            if (name.equalsIgnoreCase(Styles.Property.FONT_WEIGHT)) {
                if (value.equalsIgnoreCase("bold") || value.equalsIgnoreCase("normal"))
                    isValid = true;
            }

            if (name.equalsIgnoreCase(Styles.Property.FONT_STYLE)) {
                if (value.equalsIgnoreCase("italic") || value.equalsIgnoreCase("normal"))
                    isValid = true;
            }

            if (name.equalsIgnoreCase(Styles.Property.TEXT_DECORATION)) {
                if (value.equalsIgnoreCase("underline") || value.equalsIgnoreCase("normal"))
                    isValid = true;
            }

            if (name.equalsIgnoreCase(Styles.Property.COLOR) || name.equalsIgnoreCase(Styles.Property.BACKGROUND_COLOR)) {
                Color color = ColorUtil.parseColor(value);

                if (color != null)
                    isValid = true;
            }

            return isValid;
        }

        /**
         * Moves a name and value onto the matching control and returns that control, or null when
         * nothing was applied. FONT_WEIGHT takes bold or normal, FONT_STYLE italic or normal,
         * TEXT_DECORATION underline or none, FONT_FAMILY and FONT_SIZE only values isValidProperty
         * accepts, and the two color names any parseable color. Setting a box or combo fires its
         * item listener, which stores the property when a style is selected.
         */
        private Object applyProperty(String name, String value) {
            boolean applied = false;
            JComponent component = null;

            if (name.trim().equalsIgnoreCase(Styles.Property.FONT_WEIGHT)) {
                if (value.equalsIgnoreCase("bold")) {
                    chooser.boldCheckBox.setSelected(true);
                    applied = true;
                    component = chooser.boldCheckBox;
                }

                if (value.equalsIgnoreCase("normal")) {
                    chooser.boldCheckBox.setSelected(false);
                    applied = true;
                    component = chooser.boldCheckBox;
                }
            }

            if (name.trim().equalsIgnoreCase(Styles.Property.FONT_STYLE)) {
                if (value.equalsIgnoreCase("italic")) {
                    chooser.italicCheckBox.setSelected(true);
                    applied = true;
                    component = chooser.italicCheckBox;
                }

                if (value.equalsIgnoreCase("normal")) {
                    chooser.italicCheckBox.setSelected(false);
                    applied = true;
                    component = chooser.italicCheckBox;
                }
            }

            if (name.equalsIgnoreCase(Styles.Property.TEXT_DECORATION)) {
                if (value.equalsIgnoreCase("underline")) {
                    chooser.underlineCheckBox.setSelected(true);
                    applied = true;
                    component = chooser.underlineCheckBox;
                }

                if (value.equalsIgnoreCase("none")) {
                    chooser.underlineCheckBox.setSelected(false);
                    applied = true;
                    component = chooser.underlineCheckBox;
                }
            }

            // The family text is matched ignoring case, so the combo ends up showing its own
            // spelling of the name.
            if (name.equalsIgnoreCase(Styles.Property.FONT_FAMILY) && isValidProperty(Styles.Property.FONT_FAMILY, value)) {
                for (int i = 0; i < chooser.fontCombo.getItemCount(); i++) {
                    if (((String) (chooser.fontCombo.getItemAt(i))).equalsIgnoreCase(value)) {
                        chooser.fontCombo.setSelectedIndex(i);
                        break;
                    }
                }

                applied = true;
                component = chooser.fontCombo;
            }

            // A value of 14pt selects the combo entry 14.
            if (name.equalsIgnoreCase(Styles.Property.FONT_SIZE) && isValidProperty(Styles.Property.FONT_SIZE, value)) {
                if (value.endsWith("pt"))
                    value = value.substring(0, value.length() - 2);

                chooser.fontSizeCombo.setSelectedItem(value);
                applied = true;
                component = chooser.fontSizeCombo;
            }

            if (name.equalsIgnoreCase(Styles.Property.COLOR)) {
                Color color = ColorUtil.parseColor(value);

                if (color != null) {
                    applied = true;
                    chooser.fontColorSwatch.setColor(color);
                    component = chooser.fontColorSwatch;
                } else {
                    // An unparseable color clears the swatch and removes the stored color, yet the
                    // method still returns null, so the caller then keeps the pair as a free
                    // attribute.
                    chooser.fontColorSwatch.setColor((Color) null);
                    setColorProperty(chooser.fontColorSwatch, null);
                }
            }

            if (name.trim().equalsIgnoreCase(Styles.Property.BACKGROUND_COLOR)) {
                Color color = ColorUtil.parseColor(value);

                if (color != null) {
                    applied = true;
                    component = chooser.backgroundColorSwatch;
                    chooser.backgroundColorSwatch.setColor(color);
                } else {
                    chooser.backgroundColorSwatch.setColor((Color) null);
                    setColorProperty(chooser.backgroundColorSwatch, null);
                }
            }

            if (applied)
                return component;
            else
                return null;
        }

        /**
         * Stores or removes a color for the selected style in its properties table, creating a NEW
         * record if the style has none. com is compared by identity with the font swatch, and any
         * other object is treated as the background swatch. A null color removes the property.
         */
        private void setColorProperty(Object com, Color selectedColor) {
            String selectedName = (String) chooser.styleList.getSelectedValue();

            if (chooser.styleTable.get(selectedName) == null) {
                Vector v = new Vector();
                Hashtable properties = new Hashtable();
                Hashtable attributes = new Hashtable();
                v.addElement(new Integer(chooser.STATE_NEW));

    // If user selected a valid color...
    //
                if (selectedColor != null) {
    // If the user is setting the font color...
    //
                    if (com == chooser.fontColorSwatch) {
                        properties.put(Styles.Property.COLOR, ColorUtil.formatColor(selectedColor));
                    } else {
    // If the user is setting the background color...
    //
                        properties.put(Styles.Property.BACKGROUND_COLOR, ColorUtil.formatColor(selectedColor));
                    }
                }
                // If the user did not select a valid color...
                else if (com == chooser.fontColorSwatch) {
                    properties.remove(Styles.Property.COLOR);
                } else {
                    properties.remove(Styles.Property.BACKGROUND_COLOR);
                }

                v.addElement(new StyleRule(selectedName));
                v.addElement(properties);
                v.addElement(attributes);
                chooser.styleTable.put((String) (chooser.styleList.getSelectedValue()), v);
            } else {
                Vector v = (Vector) chooser.styleTable.get(selectedName);
                Hashtable h = (Hashtable) (v.elementAt(2));

    // If user selected a valid color...
    //
                if (selectedColor != null) {
                    if (com == chooser.fontColorSwatch) {
                        h.put(Styles.Property.COLOR, ColorUtil.formatColor(selectedColor));
                    } else {
                        h.put(Styles.Property.BACKGROUND_COLOR, ColorUtil.formatColor(selectedColor));
                    }
                }
                // If the user did not select a valid color...
                else if (com == chooser.fontColorSwatch) {
                    h.remove(Styles.Property.COLOR);
                } else {
                    h.remove(Styles.Property.BACKGROUND_COLOR);
                }

        // Mark the style as modified if it was unchanged so far.
        //
                if ((v.elementAt(0) != null) && (((Integer) (v.elementAt(0))).intValue() == chooser.STATE_UNCHANGED)) {
                    v.setElementAt(new Integer(chooser.STATE_MODIFIED), 0);
                }
            }
        }

        /**
         * Writes one control's value into the selected style's properties, creating a NEW record
         * when needed. A check box stores trueValue when checked and removes the name otherwise. A
         * combo stores trueValue unless its DF or NFZ entry is selected, in which case the name is
         * removed; callers pass the combo's selected text, so choosing 14 stores 14 under
         * FONT_SIZE. A new record only ever receives additions.
         */
        private void setStyleProperty(JCheckBox check, JComboBox combo, String myName, String trueValue) {
            String name = (String) chooser.styleList.getSelectedValue();

            // Without a selection it returns before touching styleTable, whose get would throw on
            // the null key; this also makes item events from resetting the controls harmless when
            // nothing is selected.
            if (name == null)
                return;

            String selectedName = (String) chooser.styleList.getSelectedValue();

            if (chooser.styleTable.get(selectedName) == null) {
                Vector v = new Vector();
                Hashtable properties = new Hashtable();
                Hashtable attributes = new Hashtable();
                v.addElement(new Integer(chooser.STATE_NEW));

                if (check != null) {
                    if (check.isSelected())
                        properties.put(myName, trueValue);
                }

                if (combo != null) {
                    if (combo == chooser.fontCombo) {
                        if (!((String) combo.getSelectedItem()).trim().equalsIgnoreCase(chooser.application.getMessages().getString("DF")))
                            properties.put(myName, trueValue);
                        else
                            properties.remove(myName);
                    }

                    if (combo == chooser.fontSizeCombo) {
                        if (!((String) combo.getSelectedItem()).trim().equalsIgnoreCase(chooser.application.getMessages().getString("NFZ")))
                            properties.put(myName, trueValue);
                        else
                            properties.remove(myName);
                    }
                }

                v.addElement(new StyleRule(selectedName));
                v.addElement(properties);
                v.addElement(attributes);
                chooser.styleTable.put((String) (chooser.styleList.getSelectedValue()), v);
            } else {
                Vector v = (Vector) chooser.styleTable.get(selectedName);
                Hashtable h = (Hashtable) (v.elementAt(2));

                if (check != null) {
                    if (check.isSelected())
                        h.put(myName, trueValue);
                    else
                        h.remove(myName);
                }

                if (combo != null) {
                    if (combo == chooser.fontCombo) {
                        if (!((String) combo.getSelectedItem()).trim().equalsIgnoreCase(chooser.application.getMessages().getString("DF")))
                            h.put(myName, trueValue);
                        else
                            h.remove(myName);
                    }

                    if (combo == chooser.fontSizeCombo) {
                        if (!((String) combo.getSelectedItem()).trim().equalsIgnoreCase(chooser.application.getMessages().getString("NFZ")))
                            h.put(myName, trueValue);
                        else
                            h.remove(myName);
                    }
                }

        // Mark the style as modified if it was unchanged so far.
        //
                if ((v.elementAt(0) != null) && (((Integer) (v.elementAt(0))).intValue() == chooser.STATE_UNCHANGED)) {
                    v.setElementAt(new Integer(chooser.STATE_MODIFIED), 0);
                }
            }
        }

        /**
         * One instance per swatch; a mouse release on it opens the chooser for that swatch.
         */
        protected static class ColorSwatchMouseAdapter extends MouseAdapter {
            ColorSwatch cs;
            private final StyleDialog dialog;

            public ColorSwatchMouseAdapter(final StyleDialog dialog, ColorSwatch cs) {
                this.dialog = dialog;
                this.cs = cs;
            }

            public void mouseReleased(MouseEvent e) {
                dialog.pickColor(e, cs);
            }
        }

        /**
         * Enter or Space on the focused swatch opens the chooser, as the keyboard counterpart of
         * the mouse adapter.
         */
        protected static class ColorSwatchKeyAdapter extends KeyAdapter {
            ColorSwatch cs;
            private final StyleDialog dialog;

            public ColorSwatchKeyAdapter(final StyleDialog dialog, ColorSwatch cs) {
                this.dialog = dialog;
                this.cs = cs;
            }

            public void keyPressed(KeyEvent e) {
                if ((e.getKeyCode() == KeyEvent.VK_ENTER) || (e.getKeyCode() == KeyEvent.VK_SPACE)) {
                    dialog.pickColor(e, cs);
                }
            }
        }

        /**
         * Inner listener classes such as this one call the enclosing dialog's method directly,
         * while the static key adapters hold the dialog explicitly and react only to Enter.
         */
        class RenameStyleListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                renameStyle();
            }
        }

        static class RenameStyleKeyAdapter extends KeyAdapter {
            private final StyleDialog dialog;

            RenameStyleKeyAdapter(final StyleDialog dialog) {
                this.dialog = dialog;
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    dialog.renameStyle();
                }
            }
        }

        class ModifyAttributeListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                modifyAttribute();
            }
        }

        static class ModifyAttributeKeyAdapter extends KeyAdapter {
            private final StyleDialog dialog;

            ModifyAttributeKeyAdapter(final StyleDialog dialog) {
                this.dialog = dialog;
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    dialog.modifyAttribute();
                }
            }
        }

        class AddAttributeListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                addAttribute();
            }
        }

        static class AddAttributeKeyAdapter extends KeyAdapter {
            private final StyleDialog dialog;

            AddAttributeKeyAdapter(final StyleDialog dialog) {
                this.dialog = dialog;
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    dialog.addAttribute();
                }
            }
        }

        class RemoveStyleListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                deleteStyle();
            }
        }

        static class RemoveStyleKeyAdapter extends KeyAdapter {
            private final StyleDialog dialog;

            RemoveStyleKeyAdapter(final StyleDialog dialog) {
                this.dialog = dialog;
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    dialog.deleteStyle();
                }
            }
        }

        class RemoveAttributeListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                removeAttribute();
            }
        }

        static class RemoveAttributeKeyAdapter extends KeyAdapter {
            private final StyleDialog dialog;

            RemoveAttributeKeyAdapter(final StyleDialog dialog) {
                this.dialog = dialog;
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    dialog.removeAttribute();
                }
            }
        }

        class AddStyleListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                addStyle();
            }
        }

        static class AddStyleKeyAdapter extends KeyAdapter {
            private final StyleDialog dialog;

            AddStyleKeyAdapter(final StyleDialog dialog) {
                this.dialog = dialog;
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    dialog.addStyle();
                }
            }
        }

        /**
         * Runs on every selection change, including removals and programmatic selection. When the
         * selection is cleared the controls are still enabled, but loadStyle returns at once for
         * the null name.
         */
        class StyleSelectionListener implements ListSelectionListener {
            public void valueChanged(ListSelectionEvent e) {
                enableStyleControls();
                loadStyle((String) chooser.styleList.getSelectedValue());
            }
        }

        /**
         * JComboBox sends one event for the deselected item and one for the selected item, so the
         * field is set twice, each time to the current selection.
         */
        class ExistingStyleItemListener implements ItemListener {
            public void itemStateChanged(ItemEvent e) {
                JComboBox combo = (JComboBox) e.getSource();
                chooser.nameField.setText((String) (combo.getSelectedItem()));
            }
        }

        /**
         * The selected size text is passed as the value, so the stored font size is the bare
         * number the combo shows.
         */
        class FontSizeItemListener implements ItemListener {
            public void itemStateChanged(ItemEvent e) {
                setStyleProperty(null, chooser.fontSizeCombo, Styles.Property.FONT_SIZE, (String) (chooser.fontSizeCombo.getSelectedItem()));
            }
        }

        class FontItemListener implements ItemListener {
            public void itemStateChanged(ItemEvent e) {
                setStyleProperty(null, chooser.fontCombo, Styles.Property.FONT_FAMILY, (String) (chooser.fontCombo.getSelectedItem()));
            }
        }

        /**
         * The check box's current state decides whether TEXT_DECORATION is stored or removed.
         */
        class UnderlineItemListener implements ItemListener {
            public void itemStateChanged(ItemEvent e) {
                setStyleProperty(chooser.underlineCheckBox, null, Styles.Property.TEXT_DECORATION, "underline");
            }
        }

        class ItalicItemListener implements ItemListener {
            public void itemStateChanged(ItemEvent e) {
                setStyleProperty(chooser.italicCheckBox, null, Styles.Property.FONT_STYLE, "italic");
            }
        }

        class BoldItemListener implements ItemListener {
            public void itemStateChanged(ItemEvent e) {
                setStyleProperty(chooser.boldCheckBox, null, Styles.Property.FONT_WEIGHT, "bold");
            }
        }

        /**
         * Leaves confirmed false and closes; showDialog then returns false without publishing
         * styleTable.
         */
        class CancelListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                confirmed = false;
                dispose();
            }
        }

        /**
         * Enter on the focused Cancel button behaves like clicking it.
         */
        static class CancelKeyAdapter extends KeyAdapter {
            private final StyleDialog dialog;

            CancelKeyAdapter(final StyleDialog dialog) {
                this.dialog = dialog;
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    dialog.confirmed = false;
                    dialog.dispose();
                }
            }
        }

        /**
         * Sets the result that showDialog reads once the modal dialog closes.
         */
        class OkListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                confirmed = true;
                dispose();
            }
        }

        static class OkKeyAdapter extends KeyAdapter {
            private final StyleDialog dialog;

            OkKeyAdapter(final StyleDialog dialog) {
                this.dialog = dialog;
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    dialog.confirmed = true;
                    dialog.dispose();
                }
            }
        }

        /**
         * Modal prompt for one attribute name and value. The caller presets the fields, shows the
         * dialog, and after show returns reads confirmed and the two fields.
         */
        static class AttributeDialog extends JDialog implements ActionListener, KeyListener {
            final int columnGap = 3;
            final int rowGap = 3;
            final int maxLength = 100;
            /**
             * Read directly by addAttribute and modifyAttribute after the dialog closes.
             */
            JTextField nameField = new JTextField("", 10);
            JTextField valueField = new JTextField("", 10);
            int editIndex = 0;
            JButton okButton = null;
            JButton cancelButton = null;
            /**
             * Becomes true through the OK button, or through Enter on any registered component
             * except Cancel.
             */
            boolean confirmed;
            private final StyleDialog dialog;

            /**
             * Owned by the application's main window and centered over it. Building it also gives
             * the chooser a new empty colorDialogProperties table.
             */
            AttributeDialog(final StyleDialog dialog, EditorApplication frame, String title) {
                super(frame.getMainWindow(), title, true);
                this.dialog = dialog;
                dialog.chooser.colorDialogProperties = new Hashtable();
                addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        dispose();
                    }
                });
                addKeyListener(this);

                JLabel nameLabel = new JLabel(frame.getMessages().getString("ATTRIB_NAME"));
                JLabel valueLabel = new JLabel(frame.getMessages().getString("VALUE"));
                okButton = new JButton(frame.getMessages().getString("BTN_OK"));
                cancelButton = new JButton(frame.getMessages().getString("BTN_CANCEL"));
                okButton.addActionListener(this);
                cancelButton.addActionListener(this);
                okButton.addKeyListener(this);
                cancelButton.addKeyListener(this);
                nameField.addKeyListener(this);
                valueField.addKeyListener(this);

                GridBagLayout layout = new GridBagLayout();
                GridBagConstraints c = new GridBagConstraints();
                getContentPane().setLayout(layout);
                c.insets = new Insets(1, columnGap, 1, 0);
                c.anchor = GridBagConstraints.WEST;
                c.weightx = 0.0;
                c.gridwidth = 1;
                layout.setConstraints(nameLabel, c);
                getContentPane().add(nameLabel);
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.anchor = GridBagConstraints.WEST;
                layout.setConstraints(nameField, c);
                getContentPane().add(nameField);
                c.insets = new Insets(1, columnGap, 1, 0);
                c.gridwidth = 1;
                c.weightx = 0.0;
                c.anchor = GridBagConstraints.WEST;
                layout.setConstraints(valueLabel, c);
                getContentPane().add(valueLabel);
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.anchor = GridBagConstraints.CENTER;
                layout.setConstraints(valueField, c);
                getContentPane().add(valueField);

                JPanel bottomPanel = new JPanel();
                bottomPanel.add(okButton);
                bottomPanel.add(cancelButton);
                c.weighty = 1.0;
                c.insets = new Insets(3, 0, 1, 0);
                layout.setConstraints(bottomPanel, c);
                getContentPane().add(bottomPanel);
                pack();
                setResizable(false);

                Point location= frame.getMainWindow().getLocation();
                Dimension parent= frame.getMainWindow().getSize();
                Dimension self= getSize();
                // Centering example: a main window at 100,50 sized 800 by 600 and a dialog of 300
                // by 120 put the dialog at 350,290.
                setLocation(location.x+(parent.width-self.width)/2, location.y+(parent.height-self.height)/2);
            }

            /**
             * A JButton's action command defaults to its label, so comparing it, trimmed and
             * ignoring case, with the OK label identifies the OK button; any other button closes
             * the dialog unconfirmed.
             */
            public void actionPerformed(ActionEvent e) {
                String actionCommand = new String(e.getActionCommand()).trim();
                String buttonName = new String(dialog.chooser.application.getMessages().getString("BTN_OK")).trim();
                confirmed = false;

                if (actionCommand.equalsIgnoreCase(buttonName))
                    confirmed = true;

                dispose();
            }

            /**
             * Escape closes without confirming. Enter from either text field or the OK button
             * confirms and closes, while Enter on Cancel closes unconfirmed.
             */
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    dispose();
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (!e.getComponent().equals(cancelButton))
                        confirmed = true;

                    dispose();
                }
            }

            public void keyReleased(KeyEvent e) {}

            public void keyTyped(KeyEvent e) {}
        }
    }
}
