/*
 * Runs a modal dialog for editing a document's named text styles and hands the edited set back
 * through the bean's "styleTable" property when the user confirms. showDialog reads the host frame
 * and EditorSettings from bean properties, builds StyleEditDialog, and after the modal call
 * returns it publishes the table only if OK was pressed. The dialog keeps its edits in one
 * Hashtable keyed by style name. Each value is a Vector holding a state code, a StyleBlock, a map
 * of attributes that have their own controls (font, size, bold, italic, underline, colours) and a
 * map of the remaining free-form attributes. The list selection decides which entry the control
 * listeners, the add, rename and delete buttons and the attribute sub-dialog write into, and
 * selecting a style reloads every control from that entry.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.attribute.ColorAttributeWidget;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.attribute.ErrorDialog;
import com.dallator.eop.bean.attribute.FillerPanel;
import com.dallator.eop.bean.attribute.FontCellRenderer;
import com.dallator.eop.editor.commands.Attributes2.StyleKeys;
import com.dallator.eop.editor.style.StyleBlock;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.StringUtil;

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
 * Holds the dialog's widgets and working data as package fields, so the nested static dialog
 * classes reach them through their bean reference rather than through an enclosing instance.
 */
public class StyleEditorBean extends CustomBean {
  /**
   * Codes stored at index 0 of each styleTable entry. Blocks loaded from the document start as
   * STATE_UNCHANGED, and the first edit moves an unchanged entry to STATE_MODIFIED. Renaming sets
   * STATE_RENAMED, deleting sets STATE_DELETED, and entries first created inside the dialog start
   * as STATE_ADDED. Edits to an entry that is already added or renamed leave its code as it is.
   */
  final int STATE_UNCHANGED = 0;
  final int STATE_MODIFIED = 1;
  final int STATE_RENAMED = 2;
  final int STATE_DELETED = 3;
  final int STATE_ADDED = 4;
  Vector pendingStyles = new Vector();

  /**
   * Must be set before StyleEditDialog is built, because the constructor reads every label and the
   * font list through it; showDialog assigns it first.
   */
  EditorSettings application = null;
  /**
   * Created on the first colour pick by pickColor and then reused for every later pick during this
   * bean's life.
   */
  CustomBean colorChooser = null;
  /**
   * Replaced with a new empty table each time an AttributeDialog is constructed, and passed to
   * createColorChooser when the chooser is first built, so it is still null if a colour is picked
   * before any attribute dialog has opened.
   */
  Hashtable colorChooserParams = null;

  JList styleList = new JList();
  JLabel styleSelectLabel = null;
  JLabel htmlTagsLabel = null;
  JLabel nameSelectLabel = null;
  JComboBox styleNameCombo = null;
  JTextField styleNameField = null;
  JButton newStyleButton = null;
  JButton renameStyleButton = null;
  JButton deleteStyleButton = null;

  JLabel stylePropLabel = null;
  JLabel fontLabel = null;
  JLabel fontSizeLabel = null;
  JComboBox fontCombo = null;
  JComboBox fontSizeCombo = null;
  JCheckBox boldCheck = null;
  JCheckBox italicCheck = null;
  JCheckBox underlineCheck = null;

  ColorButton fontColorButton = null;
  ColorButton bgColorButton = null;
  JLabel fontColorLabel = null;
  JLabel bgColorLabel = null;
  JLabel attributesLabel = null;
  JList attributeList = null;
  JButton addPropButton = null;
  JButton modifyPropButton = null;
  JButton removePropButton = null;
  JButton okButton = null;
  JButton cancelButton = null;

  /**
   * Rows of the free-attribute list, each in the form "name:value"; modifyAttribute and
   * removeAttribute recover the name by splitting a row at its first colon.
   */
  DefaultListModel attributeModel = new DefaultListModel();
  /**
   * Names shown in the left-hand style list; each row's text is also the key used to look up that
   * style in styleTable.
   */
  DefaultListModel styleListModel = new DefaultListModel();

  boolean modified;
  protected ErrorDialog messageDialog = null;

  Vector savedStyles = null;
  String lastStyleName = null;
  /**
   * Filled in showDialog from the store's style names plus "*", then sorted by the dialog
   * constructor. addStyleName and renameStyle use a name found here as it is, and put a "." in
   * front of other plain names.
   */
  Vector existingStyleNames = new Vector();
  /**
   * Maps style name to a Vector: index 0 an Integer state, 1 a StyleBlock, 2 a Hashtable of
   * attributes shown on the dedicated controls, 3 a Hashtable of free attributes. Entries loaded
   * from the document carry a fifth element, a Vector of the free keys; entries created in the
   * dialog have four.
   */
  Hashtable styleTable = null;

  /**
   * Returns true only when the user leaves with OK; in that case styleTable is stored as the
   * "styleTable" property before returning, and on cancel the property is left as it was.
   */
  public boolean showDialog() {
    Frame frame = (Frame) getProperty("frame");

    application = (EditorSettings) getProperty("application");

    // The swatches are created here, before the dialog, because the dialog constructor attaches
    // listeners to them and lays them out.
    fontColorButton = new ColorButton(application);
    bgColorButton = new ColorButton(application);
    // The dialog constructor later sorts this vector and puts it back in the bean in sorted order.
    existingStyleNames = application.getStore().getStyleNames();
    //add the * as an extra element.
    existingStyleNames.insertElementAt("*", 0);
    StyleEditDialog dialog = new StyleEditDialog(this, frame,
        getStylePropName(), true);
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(frame, dialog);
    // The dialog is modal, so this call blocks until one of the close paths disposes it.
    dialog.setVisible(true);
    // confirmed becomes true only through the OK button's click or Enter on it; the close box,
    // Escape and Cancel all leave it false.
    if (dialog.confirmed) {
      setProperty("styleTable", styleTable);
    }

    return dialog.confirmed;
  }

  /**
   * Title for the dialog, read from the language resources under the same key as the properties
   * heading.
   */
  protected String getStylePropName() {
    return application.getLanguage().getString("STYPROP");
  }

  /**
   * Modal editor window. It owns the layout and all edit logic, and reads and writes the bean's
   * shared fields through its bean reference.
   */
  protected static class StyleEditDialog extends JDialog implements
      ActionListener, KeyListener {
    protected boolean confirmed;
    private final StyleEditorBean bean;

    /**
     * Builds every widget into the bean's fields, attaches listeners, fills the font and size
     * combos and the tag combo, loads the document's styles into a fresh styleTable, lays the
     * panels out and packs. The order matters: the controls are disabled and listeners attached
     * before the combos are filled, so the item events fired while filling find no selected style.
     */
    public StyleEditDialog(StyleEditorBean bean, Frame frame, String title,
        boolean modal) {
      super(frame, title, modal);
      this.bean = bean;

      confirmed = false;

      // listen for the window close button
      addWindowListener(new WindowAdapter() {
        // Disposing here leaves confirmed false, so closing the window counts as a cancel.
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      });

      // create our gui components
      bean.styleSelectLabel = new JLabel(
          bean.application.getLanguage().getString("STY_SEL"));
      bean.htmlTagsLabel = new JLabel(
          bean.application.getLanguage().getString("HTML_TAGS"));
      bean.nameSelectLabel = new JLabel(
          bean.application.getLanguage().getString("NAME_SEL"));
      bean.styleNameCombo = new JComboBox();
      bean.styleNameField = new JTextField(27);
      bean.newStyleButton = new JButton(
          bean.application.getLanguage().getString("NEW_STY"));
      bean.renameStyleButton = new JButton(
          bean.application.getLanguage().getString("CSTYLEN"));
      bean.deleteStyleButton = new JButton(
          bean.application.getLanguage().getString("DEL_STY"));

      bean.stylePropLabel = new JLabel(
          bean.application.getLanguage().getString("STYPROP"));

      bean.fontLabel = new JLabel(
          bean.application.getLanguage().getString("FONT"));
      bean.fontSizeLabel = new JLabel(
          bean.application.getLanguage().getString("FONT_SIZE"));
      bean.fontCombo = new JComboBox();
      bean.fontCombo.setRenderer(new FontCellRenderer(bean.application
          .getStoreStyleSheet()));
      bean.fontSizeCombo = new JComboBox();
      bean.boldCheck = new JCheckBox(
          bean.application.getLanguage().getString("FONT_BLD"));
      bean.italicCheck = new JCheckBox(
          bean.application.getLanguage().getString("FONT_ITL"));
      bean.underlineCheck = new JCheckBox(
          bean.application.getLanguage().getString("FONT_UDL"));
      bean.fontColorLabel = new JLabel(
          bean.application.getLanguage().getString("FONT_COLOR"));
      bean.bgColorLabel = new JLabel(
          bean.application.getLanguage().getString("BG_COLOR"));
      bean.attributesLabel = new JLabel(
          bean.application.getLanguage().getString("ASTYLEP"));
      bean.attributeList = new JList(bean.attributeModel);
      bean.addPropButton = new JButton(
          bean.application.getLanguage().getString("ADD_PROP"));
      bean.modifyPropButton = new JButton(
          bean.application.getLanguage().getString("MODIFY_PROP"));
      bean.removePropButton = new JButton(
          bean.application.getLanguage().getString("RMV_PROP"));
      bean.okButton = new JButton(
          bean.application.getLanguage().getString("BTN_OK"));
      bean.cancelButton = new JButton(
          bean.application.getLanguage().getString("BTN_CANCEL"));

      // The dialog's own keyPressed is attached to the window and most input widgets: Escape
      // closes, and Enter adds the style names typed in the name field.
      this.addKeyListener(this);

      bean.styleList.setModel(bean.styleListModel);
      bean.styleList.addKeyListener(this);

      bean.styleNameCombo.addKeyListener(this);
      // Picking a tag in the combo copies it into the name field, ready for the add or rename
      // buttons.
      bean.styleNameCombo.addItemListener(new StyleComboListener());
      bean.styleNameField.addKeyListener(this);

      bean.fontCombo.addKeyListener(this);
      // Each of these item listeners calls applyCheckOrCombo, which writes the control's value
      // into the entry of the selected style and does nothing while no style is selected.
      bean.fontCombo.addItemListener(new FontNameListener());
      bean.fontSizeCombo.addKeyListener(this);
      bean.fontSizeCombo.addItemListener(new FontSizeListener());
      bean.boldCheck.addKeyListener(this);
      bean.boldCheck.addItemListener(new BoldListener());
      bean.italicCheck.addKeyListener(this);
      bean.italicCheck.addItemListener(new ItalicListener());
      bean.underlineCheck.addKeyListener(this);
      bean.underlineCheck.addItemListener(new UnderlineListener());
      // Each swatch opens the colour chooser on mouse release or on Enter or Space; pickColor uses
      // the event's source to tell the font colour from the background colour.
      bean.fontColorButton
          .addMouseListener(new SwatchMouseAdapter(this, bean.fontColorButton));
      bean.fontColorButton.addKeyListener(new SwatchKeyAdapter(this,
          bean.fontColorButton));
      bean.bgColorButton
          .addMouseListener(new SwatchMouseAdapter(this, bean.bgColorButton));
      bean.bgColorButton.addKeyListener(new SwatchKeyAdapter(this,
          bean.bgColorButton));

      bean.attributeList.addKeyListener(this);

      bean.okButton.addKeyListener(new OkKeyListener(this));
      bean.cancelButton.addKeyListener(new CancelKeyListener(this));
      bean.okButton.addActionListener(new OkListener());
      bean.cancelButton.addActionListener(new CancelListener());

      // Starts with every property control disabled until a style is added or selected. It runs
      // while the combos are still empty, so its selections have no effect yet.
      resetControls();
      // layout our gui components

      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      getContentPane().setLayout(gridbag);

      // The "DF" entry comes first and stands for no font; applyCheckOrCombo removes the font key
      // when it is chosen. Adding the first item selects it and fires FontNameListener, which
      // returns early because no style is selected yet.
      bean.fontCombo.addItem(bean.application.getLanguage().getString("DF"));
      Enumeration fontNameEnum = bean.application.getStore().getFontFamilies()
          .getFontNames();
      while (fontNameEnum.hasMoreElements()) {
        bean.fontCombo.addItem((String) fontNameEnum.nextElement());
      }
      bean.fontCombo.setSelectedItem(bean.application.getLanguage().getString(
          "DF"));

      // The "NFZ" entry stands for no size. The sizes are bare numbers; sizes read from styles end
      // in "pt" and are matched against these only after that suffix is cut off.
      bean.fontSizeCombo.addItem(bean.application.getLanguage().getString(
          "NFZ"));
      bean.fontSizeCombo.addItem("8");
      bean.fontSizeCombo.addItem("10");
      bean.fontSizeCombo.addItem("12");
      bean.fontSizeCombo.addItem("14");
      bean.fontSizeCombo.addItem("18");
      bean.fontSizeCombo.addItem("24");
      bean.fontSizeCombo.addItem("36");

      bean.fontSizeCombo.setSelectedItem(bean.application.getLanguage()
          .getString("NFZ"));

      // The font swatch now has both its SwatchKeyAdapter and this listener, so Enter on it opens
      // the colour chooser and also runs the dialog's add-style handling for the name field.
      bean.fontColorButton.addKeyListener(this);
      bean.fontColorButton.setColor((Color) null);

      bean.styleListModel.removeAllElements();
      // The blank first entry means no tag is picked; keyPressed returns the combo to it when the
      // user types a name by hand.
      bean.styleNameCombo.addItem("");

      // The names are sorted, then existingStyleNames is rebuilt in that order while each name is
      // also added to the tag combo, so the combo and the vector list the same names.
      Object namesArray[] = bean.existingStyleNames.toArray();

      Arrays.sort(namesArray);

      bean.existingStyleNames.removeAllElements();

      for (int i = 0; i < namesArray.length; i++) {
        bean.styleNameCombo.addItem((String) namesArray[i]);
        bean.existingStyleNames.addElement((namesArray[i]));
      }

      bean.styleNameCombo.setSelectedItem("");

      //listen for a selected item in the Style List
      bean.styleList.addListSelectionListener(new StyleSelectionListener());

      // A fresh table per dialog, so each showDialog call starts from the document's styles and
      // the edits of an earlier session are not carried over.
      bean.styleTable = new Hashtable();

      //first get the styles that belong to this document
      Enumeration docStyles = (Enumeration) bean.getProperty("style");

      // A null "style" property means the document has no styles and the list starts empty.
      if (docStyles != null) {
        while (docStyles.hasMoreElements()) {
          StyleBlock tmpStyleBlock = (StyleBlock) docStyles.nextElement();
          // Only blocks whose own state differs from STATE_UNCHANGED are read in, and every entry
          // read here starts at STATE_UNCHANGED whatever that block state was.
          if (tmpStyleBlock.getState() != bean.STATE_UNCHANGED) {
            Vector selectedValueList = new Vector();
            Hashtable usedKeysHash = new Hashtable(); //contains the attribs we show.
            Hashtable unusedKeysHash = new Hashtable(); //contains the rest of the attributes.
            Vector unusedKeysVector = new Vector(); //keys of the rest of the attributes
            selectedValueList.addElement(new Integer(bean.STATE_UNCHANGED)); //default value when we open the dialog
            selectedValueList.addElement(tmpStyleBlock);
            // Keys are trimmed and compared to the StyleKeys names ignoring case, but values are
            // fetched with the StyleKeys constant. A key that names a dedicated control but fails
            // isValidValue falls through to the free map: font size "12pt" goes to the used map as
            // "12", while "13pt" is not in the size combo and stays free as "13pt".
            Enumeration keys = tmpStyleBlock.keys();
            //the following while loop is just loops through all the attributes and sorts out which ones are useful
            // (bold, italic, underline, fontcolor, bgcololr, fontname, fontsize) and the other one that will
            // be used to fill the created attributes list.

            while (keys.hasMoreElements()) {
              String tmpKey = ((String) keys.nextElement()).trim();
              //if the attributes match, we show them in our list since they are usable and set the keys in the hashtable
              if (tmpKey.equalsIgnoreCase(StyleKeys.BOLD)
                  && isValidValue(tmpKey, tmpStyleBlock
                      .getValue(StyleKeys.BOLD))) {
                usedKeysHash.put(StyleKeys.BOLD, tmpStyleBlock
                    .getValue(StyleKeys.BOLD));
              } else if (tmpKey.equalsIgnoreCase(StyleKeys.FONT_COLOR)
                  && isValidValue(tmpKey, tmpStyleBlock
                      .getValue(StyleKeys.FONT_COLOR))) {
                usedKeysHash.put(StyleKeys.FONT_COLOR, tmpStyleBlock
                    .getValue(StyleKeys.FONT_COLOR));
              } else if (tmpKey.equalsIgnoreCase(StyleKeys.BG_COLOR)
                  && isValidValue(tmpKey, tmpStyleBlock
                      .getValue(StyleKeys.BG_COLOR))) {
                usedKeysHash.put(StyleKeys.BG_COLOR, tmpStyleBlock
                    .getValue(StyleKeys.BG_COLOR));
              } else if (tmpKey.equalsIgnoreCase(StyleKeys.ITALIC)
                  && isValidValue(tmpKey, tmpStyleBlock
                      .getValue(StyleKeys.ITALIC))) {
                usedKeysHash.put(StyleKeys.ITALIC, tmpStyleBlock
                    .getValue(StyleKeys.ITALIC));
              } else if (tmpKey.equalsIgnoreCase(StyleKeys.UNDERLINE)
                  && isValidValue(tmpKey, tmpStyleBlock
                      .getValue(StyleKeys.UNDERLINE))) {
                usedKeysHash.put(StyleKeys.UNDERLINE, tmpStyleBlock
                    .getValue(StyleKeys.UNDERLINE));
              } else if (tmpKey.equalsIgnoreCase(StyleKeys.FONT_NAME)
                  && isValidValue(tmpKey, tmpStyleBlock
                      .getValue(StyleKeys.FONT_NAME))) {
                usedKeysHash.put(StyleKeys.FONT_NAME, tmpStyleBlock
                    .getValue(StyleKeys.FONT_NAME));
              } else if (tmpKey.equalsIgnoreCase(StyleKeys.FONT_SIZE)
                  && isValidValue(tmpKey, tmpStyleBlock
                      .getValue(StyleKeys.FONT_SIZE))) {
                // Stored without its unit to match the combo items: "14pt" becomes "14".
                // isValidValue has already required the suffix.
                String tmpString = (String) tmpStyleBlock
                    .getValue(StyleKeys.FONT_SIZE);
                if (tmpString.endsWith("pt")) {
                  tmpString = tmpString.substring(0, tmpString.length() - 2);
                }
                usedKeysHash.put(StyleKeys.FONT_SIZE, tmpString);
              } else {
                //if it doesn't mactch the name of any of the
                //attributes, place it in the unusedAttribs table which gets
                //shown in the created attributes list
                unusedKeysHash.put(tmpKey, tmpStyleBlock.getValue(tmpKey));
                unusedKeysVector.addElement(tmpKey);
              }
            }

            //let us fill in the rest of the values since we are done traversing the existing attribs...
            selectedValueList.addElement(usedKeysHash);
            // Order matters: loadStyle and the edit methods read the used map at index 2 and the
            // free map at index 3 by position.
            selectedValueList.addElement(unusedKeysHash);
            selectedValueList.addElement(unusedKeysVector);
            String styleName = tmpStyleBlock.getName().trim();
            //strip a leading * from the style name
            if (styleName.length() > 1) {
              // A leading "*" is dropped, so "*p" becomes "p"; a name that is just "*" is kept,
              // since the length test needs at least two characters.
              if (styleName.startsWith("*")) {
                styleName = styleName.substring(1, styleName.length());
              }
            }

            // If two blocks reduce to the same name, the later one replaces the earlier table
            // entry while the list shows the name twice.
            bean.styleTable.put(styleName, selectedValueList);

            //add the styleblocks into the style name list
            bean.styleListModel.addElement(styleName);
          }
        }
      }
      // The style list gets a fixed preferred size of 150 by 400 pixels, so it sets the dialog's
      // height.
      JScrollPane styleScrollPane = new JScrollPane(bean.styleList);
      styleScrollPane.setPreferredSize(new Dimension(150, 400));

      JPanel stylesListPanel = new JPanel(new GridBagLayout());
      c.gridx = 0;
      c.gridy = 0;
      c.gridheight = 3;
      c.gridwidth = 1;
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.BOTH;
      c.anchor = GridBagConstraints.NORTHWEST;
      stylesListPanel.add(styleScrollPane, c);

      //define the style list panel
      c.insets = new Insets(2, 2, 2, 2);
      c.fill = GridBagConstraints.BOTH;
      c.anchor = GridBagConstraints.WEST;
      // c still holds gridx 0, gridy 0, gridheight 3 and weights 1.0 from the inner panel above,
      // so the style list takes the left column across rows 0 to 2. Column 1 gets the name panel,
      // the character panel and the free-attribute panel in rows 0, 1 and 2; rows 3 and 4 hold a
      // separator and the OK and Cancel buttons across both columns.
      gridbag.setConstraints(stylesListPanel, c);
      getContentPane().add(stylesListPanel);

      JPanel newStyleNamePanel = new JPanel();
      GridBagLayout newStyleNameLayout = new GridBagLayout();
      GridBagConstraints nsnGBC = new GridBagConstraints();
      newStyleNamePanel.setLayout(newStyleNameLayout);

      //style selctor panel
      //add the html tags label and the combo to the panel
      JPanel styleCombosPanel = new JPanel();
      // Label above combo, in a two-row grid matching the name label and field beside it.
      GridLayout styleCombosLayout = new GridLayout(2, 1);
      styleCombosLayout.setHgap(5);
      styleCombosLayout.setVgap(5);
      styleCombosPanel.setLayout(styleCombosLayout);
      styleCombosPanel.add(bean.htmlTagsLabel);
      styleCombosPanel.add(bean.styleNameCombo);

      //define name panel with the selct label and the text field
      JPanel nameSelectPanel = new JPanel();
      GridLayout nameSelLayout = new GridLayout(2, 1);
      nameSelLayout.setHgap(5);
      nameSelLayout.setVgap(5);
      nameSelectPanel.setLayout(nameSelLayout);
      nameSelectPanel.add(bean.nameSelectLabel);
      nameSelectPanel.add(bean.styleNameField);

      //style modification butons
      //add the three buttons to the new
      //style panel(add,edit,delete)
      JPanel styleButtonsPanel = new JPanel();
      GridLayout styleButtonLayout = new GridLayout(1, 3);
      styleButtonLayout.setHgap(5);
      styleButtonsPanel.setLayout(styleButtonLayout);
      styleButtonsPanel.add(bean.newStyleButton);
      styleButtonsPanel.add(bean.renameStyleButton);
      styleButtonsPanel.add(bean.deleteStyleButton);

      // A click and Enter on each button both call the same dialog method, so keyboard and mouse
      // users get the same checks.
      bean.newStyleButton.addActionListener(new AddStyleListener());
      bean.newStyleButton.addKeyListener(new AddStyleKeyListener(this));

      bean.renameStyleButton.addActionListener(new RenameStyleListener());
      bean.renameStyleButton.addKeyListener(new RenameStyleKeyListener(this));
      bean.deleteStyleButton.addActionListener(new DeleteStyleListener());
      bean.deleteStyleButton.addKeyListener(new DeleteStyleKeyListener(this));

      nsnGBC.fill = GridBagConstraints.BOTH;
      nsnGBC.insets = new Insets(2, 2, 2, 2);
      // Inner layout: a bold title across two columns, then the tag combo and name field side by
      // side, with the field weighted ten times wider, then the three style buttons across both
      // columns.
      bean.styleSelectLabel.setFont(new Font("Dialog", Font.BOLD, 12));
      nsnGBC.gridx = 0;
      nsnGBC.gridy = 0;
      nsnGBC.gridwidth = 2;
      newStyleNameLayout.setConstraints(bean.styleSelectLabel, nsnGBC);
      newStyleNamePanel.add(bean.styleSelectLabel);

      nsnGBC.gridx = 0;
      nsnGBC.gridy = 1;
      nsnGBC.gridwidth = 1;
      nsnGBC.weightx = .10;
      newStyleNameLayout.setConstraints(styleCombosPanel, nsnGBC);
      newStyleNamePanel.add(styleCombosPanel);

      nsnGBC.gridx = 1;
      nsnGBC.gridy = 1;
      nsnGBC.weightx = 1.0;
      newStyleNameLayout.setConstraints(nameSelectPanel, nsnGBC);
      newStyleNamePanel.add(nameSelectPanel);

      nsnGBC.gridx = 0;
      nsnGBC.gridy = 2;
      nsnGBC.gridwidth = 2;
      newStyleNameLayout.setConstraints(styleButtonsPanel, nsnGBC);
      newStyleNamePanel.add(styleButtonsPanel);

      // Only the fields set here change; insets of 2 and weights of 1.0 carry over from the style
      // list's constraints.
      c.gridx = 1;
      c.gridy = 0;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(newStyleNamePanel, c);
      getContentPane().add(newStyleNamePanel);

      //create the character attributes panel
      JPanel charAttribPanel = new JPanel();
      GridBagLayout charAttribLayout = new GridBagLayout();
      GridBagConstraints charAttribGBC = new GridBagConstraints();
      charAttribGBC.anchor = GridBagConstraints.WEST;
      charAttribPanel.setLayout(charAttribLayout);

      //create fontLabelsPanel panel
      JPanel fontLabelsPanel = new JPanel();
      GridLayout fontLabelLayout = new GridLayout(2, 1);
      fontLabelLayout.setHgap(5);
      fontLabelLayout.setVgap(5);
      fontLabelsPanel.setLayout(fontLabelLayout);
      fontLabelsPanel.add(bean.fontLabel);
      fontLabelsPanel.add(bean.fontSizeLabel);
      //create stylesCheckPanel panel
      JPanel stylesCheckPanel = new JPanel();
      GridLayout stylesCheckLayout = new GridLayout(3, 1);
      stylesCheckLayout.setHgap(5);
      stylesCheckLayout.setVgap(2);
      stylesCheckPanel.setLayout(stylesCheckLayout);
      stylesCheckPanel.add(bean.boldCheck);
      stylesCheckPanel.add(bean.italicCheck);
      stylesCheckPanel.add(bean.underlineCheck);
      //create fontChoicePanel panel
      JPanel fontChoicePanel = new JPanel();
      GridLayout fontChoiceLayout = new GridLayout(2, 1);
      fontChoiceLayout.setHgap(5);
      fontChoiceLayout.setVgap(5);
      fontChoicePanel.setLayout(fontChoiceLayout);
      fontChoicePanel.add(bean.fontCombo);
      fontChoicePanel.add(bean.fontSizeCombo);

      //create colorsPanel panel
      JPanel colorsPanel = new JPanel();
      GridBagLayout colorsPanelLayout = new GridBagLayout();
      GridBagConstraints colorsPanelLayoutGBC = new GridBagConstraints();
      colorsPanelLayoutGBC.anchor = GridBagConstraints.WEST;
      colorsPanelLayoutGBC.insets = new Insets(2, 2, 2, 2);
      colorsPanel.setLayout(colorsPanelLayout);
      colorsPanelLayoutGBC.gridx = 0;
      colorsPanelLayoutGBC.gridy = 0;
      colorsPanelLayout.setConstraints(bean.fontColorButton, colorsPanelLayoutGBC);
      colorsPanel.add(bean.fontColorButton);
      colorsPanelLayoutGBC.gridx = 1;
      colorsPanelLayoutGBC.gridy = 0;
      colorsPanelLayout.setConstraints(bean.fontColorLabel, colorsPanelLayoutGBC);
      colorsPanel.add(bean.fontColorLabel);
      colorsPanelLayoutGBC.gridx = 0;
      colorsPanelLayoutGBC.gridy = 1;
      colorsPanelLayout.setConstraints(bean.bgColorButton, colorsPanelLayoutGBC);
      colorsPanel.add(bean.bgColorButton);
      colorsPanelLayoutGBC.gridx = 1;
      colorsPanelLayoutGBC.gridy = 1;
      colorsPanelLayout.setConstraints(bean.bgColorLabel, colorsPanelLayoutGBC);
      colorsPanel.add(bean.bgColorLabel);

      //create the compoents for the char panel
      FillerPanel charTitlePanel = new FillerPanel();
      charTitlePanel.setSize(260, 10);
      charAttribGBC.gridx = 0;
      charAttribGBC.gridy = 0;
      charAttribGBC.gridwidth = 2;
      charAttribGBC.gridheight = 1;
      charAttribGBC.fill = GridBagConstraints.HORIZONTAL;
      charAttribGBC.weightx = 1.0;
      charAttribLayout.setConstraints(charTitlePanel, charAttribGBC);
      charAttribPanel.add(charTitlePanel);

      bean.stylePropLabel.setFont(new Font("Dialog", Font.BOLD, 12));
      charAttribGBC.gridx = 0;
      charAttribGBC.gridy = 1;
      charAttribGBC.gridwidth = 1;
      charAttribLayout.setConstraints(bean.stylePropLabel, charAttribGBC);
      charAttribPanel.add(bean.stylePropLabel);

      charAttribGBC.gridx = 0;
      charAttribGBC.gridy = 2;
      charAttribGBC.gridwidth = 1;
      charAttribGBC.gridheight = 1;
      charAttribLayout.setConstraints(fontLabelsPanel, charAttribGBC);
      charAttribPanel.add(fontLabelsPanel);

      charAttribGBC.gridx = 0;
      charAttribGBC.gridy = 3;
      charAttribGBC.gridwidth = 1;
      charAttribGBC.gridheight = 2;
      charAttribLayout.setConstraints(stylesCheckPanel, charAttribGBC);
      charAttribPanel.add(stylesCheckPanel);

      // The font and size combos sit in column 1 beside their labels, and the colour swatches sit
      // beside the three check boxes.
      charAttribGBC.gridx = 1;
      charAttribGBC.gridy = 2;
      charAttribGBC.gridwidth = 1;
      charAttribGBC.gridheight = 1;
      charAttribGBC.fill = GridBagConstraints.HORIZONTAL;
      charAttribLayout.setConstraints(fontChoicePanel, charAttribGBC);
      charAttribPanel.add(fontChoicePanel);

      charAttribGBC.gridx = 1;
      charAttribGBC.gridy = 3;
      charAttribGBC.gridwidth = 1;
      charAttribGBC.gridheight = 1;
      charAttribGBC.fill = GridBagConstraints.NONE;
      charAttribGBC.anchor = GridBagConstraints.NORTHWEST;
      charAttribLayout.setConstraints(colorsPanel, charAttribGBC);
      charAttribPanel.add(colorsPanel);

      // Still uses fill HORIZONTAL from the name panel's constraints, so the character panel
      // stretches across column 1.
      c.gridx = 1;
      c.gridy = 1;
      c.gridwidth = 1;
      c.gridheight = 1;
      gridbag.setConstraints(charAttribPanel, c);
      getContentPane().add(charAttribPanel);

      //create the paragraph attibute panel
      JPanel paragraphAttribPanel = new JPanel();
      GridBagLayout paragraphAttribLayout = new GridBagLayout();
      GridBagConstraints paragraphAttribGBC = new GridBagConstraints();
      paragraphAttribGBC.anchor = GridBagConstraints.WEST;
      paragraphAttribPanel.setLayout(paragraphAttribLayout);
      paragraphAttribGBC.fill = GridBagConstraints.HORIZONTAL;

      //create the compoents for the para panel
      FillerPanel paraTitlePanel = new FillerPanel();
      paraTitlePanel.setSize(260, 10);
      paragraphAttribGBC.gridx = 0;
      paragraphAttribGBC.gridy = 0;
      paragraphAttribGBC.weightx = 1.0;
      paragraphAttribGBC.weighty = 1.0;

      paragraphAttribGBC.gridwidth = 2;
      paragraphAttribGBC.gridheight = 1;
      paragraphAttribLayout.setConstraints(paraTitlePanel, paragraphAttribGBC);
      paragraphAttribPanel.add(paraTitlePanel);

      //create the compoents for the para panel
      paragraphAttribGBC.gridwidth = 1;
      bean.attributesLabel.setFont(new Font("Dialog", Font.BOLD, 12));
      paragraphAttribGBC.gridx = 0;
      paragraphAttribGBC.gridy = 1;
      paragraphAttribLayout.setConstraints(bean.attributesLabel, paragraphAttribGBC);
      paragraphAttribPanel.add(bean.attributesLabel);

      paragraphAttribGBC.gridx = 0;
      paragraphAttribGBC.gridy = 2;
      paragraphAttribGBC.gridwidth = 1;
      paragraphAttribGBC.gridheight = 3;
      paragraphAttribGBC.fill = GridBagConstraints.BOTH;
      paragraphAttribGBC.weightx = 1.0;
      paragraphAttribGBC.weighty = 1.0;

      // The free-attribute list keeps its natural width but is forced to 100 pixels high.
      JScrollPane scroller = new JScrollPane(bean.attributeList);
      scroller.setPreferredSize(new Dimension(
          (int) scroller.getPreferredSize().getWidth(), 100));

      paragraphAttribLayout.setConstraints(scroller, paragraphAttribGBC);
      paragraphAttribPanel.add(scroller);

      paragraphAttribGBC.gridx = 1;
      paragraphAttribGBC.gridy = 2;
      paragraphAttribGBC.gridwidth = 1;
      paragraphAttribGBC.gridheight = 1;
      paragraphAttribGBC.weightx = .1;
      // The button column gets weight .1 against the list's 1.0, so most extra width goes to the
      // list.
      paragraphAttribGBC.insets = new Insets(2, 5, 2, 5);

      paragraphAttribLayout.setConstraints(bean.addPropButton, paragraphAttribGBC);
      paragraphAttribPanel.add(bean.addPropButton);

      paragraphAttribGBC.gridx = 1;
      paragraphAttribGBC.gridy = 3;
      paragraphAttribLayout.setConstraints(bean.modifyPropButton, paragraphAttribGBC);
      paragraphAttribPanel.add(bean.modifyPropButton);

      paragraphAttribGBC.gridx = 1;
      paragraphAttribGBC.gridy = 4;
      paragraphAttribLayout.setConstraints(bean.removePropButton, paragraphAttribGBC);
      paragraphAttribPanel.add(bean.removePropButton);

      bean.addPropButton.addActionListener(new AddAttributeListener());
      bean.addPropButton.addKeyListener(new AddAttributeKeyListener(this));
      bean.modifyPropButton.addActionListener(new ModifyAttributeListener());
      bean.modifyPropButton.addKeyListener(new ModifyAttributeKeyListener(this));
      bean.removePropButton.addActionListener(new RemoveAttributeListener());
      bean.removePropButton.addKeyListener(new RemoveAttributeKeyListener(this));

      c.gridx = 1;
      c.gridy = 2;
      c.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(paragraphAttribPanel, c);
      getContentPane().add(paragraphAttribPanel);

      JPanel buttonPanel = new JPanel ();
      GridLayout buttonGridLayout = new GridLayout (1,2);
      buttonGridLayout.setHgap (5);
      buttonGridLayout.setVgap (5);
      buttonPanel.setLayout (buttonGridLayout);
      buttonPanel.add (bean.okButton);
      buttonPanel.add (bean.cancelButton);

      FillerPanel buttonSeperator = new FillerPanel ();
      buttonSeperator.setSize (380, 10);
      // The separator spans both columns; the button row below uses the same span but fill NONE,
      // so the buttons keep their size and stay centred.
      c.gridx = 0; c.gridy = 3; c.gridwidth = 2; c.gridheight = 1;
      c.anchor = GridBagConstraints.CENTER;
      c.insets = new Insets (2, 2, 2, 2);
      gridbag.setConstraints (buttonSeperator, c);
      getContentPane ().add (buttonSeperator);
      c.gridx = 0; c.gridy = 4;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets (5, 5, 5, 5);
      gridbag.setConstraints (buttonPanel, c);
      getContentPane ().add (buttonPanel);

      // After packing, the window is made fixed-size, since the layout above was built for its
      // preferred size.
      pack();
      setResizable(false);
    }

    /**
     * Adds the names typed in the name field as new styles. A comma-separated entry adds each part
     * in turn, "a, h1" giving ".a" and "h1" if "h1" is a known name; an empty field shows an error
     * instead.
     */
    private void addNewStyles() {

      String nowName = bean.styleNameField.getText();

      if (nowName.length() > 0) {
        if (nowName.indexOf(",") != -1) {
          //the style name contains more than one style names
          StringTokenizer st = new StringTokenizer(nowName, ",");
          while (st.hasMoreTokens()) {
            String tmpName = st.nextToken();
            addStyleName(tmpName);
          }
        } else {
          addStyleName(nowName);
        }

        // The selection is cleared while the controls are reset, so their item listeners write
        // nothing to the table. It is restored afterwards.
        int selIndex = bean.styleList.getSelectedIndex();
        // addStyleName has already selected the last added name. Clearing the selection first
        // makes the item events from the resets below find no selected style, so no defaults are
        // written into any entry.
        bean.styleList.clearSelection();
        bean.styleNameField.setText("");
        bean.fontCombo.setSelectedItem(bean.application.getLanguage()
            .getString("DF"));
        bean.fontSizeCombo.setSelectedItem(bean.application.getLanguage()
            .getString("NFZ"));
        bean.fontColorButton.setColor((Color) null);
        bean.boldCheck.setSelected(false);
        bean.italicCheck.setSelected(false);
        bean.underlineCheck.setSelected(false);
        //also clear out the created attributes list
        bean.attributeModel.removeAllElements();
        // Restores the selection, which fires StyleSelectionListener, and then loads the style
        // explicitly; a style that has no table entry yet gets default controls.
        bean.styleList.setSelectedIndex(selIndex);
        loadStyle((String) bean.styleList.getSelectedValue());

      } else {
        //create an error dialog and show it.
        bean.messageDialog = new ErrorDialog(
            (EditorSettings) bean.getProperty("application"),
            bean.application.getLanguage().getString("NNS"),
            bean.application.getLanguage().getString("PSSELN"));
        bean.messageDialog.show();
      }
    }

    /**
     * Renames the selected style to the text in the name field. Nothing happens when the field is
     * blank or equals the selected name. A comma list turns the old style into one style per name,
     * each sharing the old attributes; a single name replaces the list row and moves the table
     * entry. A name already in the list produces an error, and so does having no selection.
     */
    private void renameStyle() {
      if (bean.styleList.getSelectedIndex() != -1) {

        int i = 0;
        String stylename = bean.styleNameField.getText().trim();
        String selected = (String) bean.styleList.getSelectedValue();
        StyleBlock sb = null;
        boolean modify = false;

        if ((!selected.equals(stylename))
            && (!bean.styleNameField.getText().trim().equals(""))) {
          //check if that style name is already being used or not
          for (i = 0; i < bean.styleList.getModel().getSize(); i++) {
            // Exact match on the trimmed typed text, before any "." is added; a later check
            // repeats the test on the final name.
            if (bean.styleList.getModel().getElementAt(i).equals(stylename)) {
              modify = true;
            }
          }
          if (!modify) {
            // Each part goes through addStyleName, which adds and selects a list row under the
            // prefixed form computed just below.
            if (stylename.indexOf(",") != -1) {
              //the user has entered more than one style name:
              //create a style block for each of them.
              StringTokenizer st = new StringTokenizer(stylename, ",");
              while (st.hasMoreTokens()) {
                String tmpName = st.nextToken().trim();
                addStyleName(tmpName);
                // The same prefix rule as addStyleName, so the table key equals the list row: "x"
                // becomes ".x", while a known name like "p" or a name with a dot or space stays as
                // typed.
                if ((tmpName.indexOf(".") == -1)
                    && (tmpName.indexOf(" ") == -1)
                    && (!bean.existingStyleNames.contains(tmpName))) {
                  tmpName = "." + tmpName;
                }
                //get the style block associated with the
                //selected name
                if (bean.styleTable.get(selected) != null) {
                  // The old entry is marked STATE_RENAMED before cloning, so every copy carries
                  // that state. Vector.clone is shallow, so all copies share the same StyleBlock
                  // and attribute maps, and an edit made under one new name shows under the
                  // others.
                  Vector v = (Vector) bean.styleTable.get(selected);
                  v.setElementAt(new Integer(bean.STATE_RENAMED), 0);
                  bean.styleTable.put(tmpName, v.clone());
                  //rename the style block
                }
                //select the new style block
                for (int z = 0; z < bean.styleList.getModel().getSize(); z++) {
                  if (bean.styleList.getModel().getElementAt(z).equals(tmpName)) {
                    bean.styleList.setSelectedIndex(z);
                  }
                }
                //now make sure that the attributes are enabled.
                enableControls();
              }
              ((DefaultListModel) bean.styleList.getModel())
                  .removeElement(selected);
              // Once all the new names exist, the old name leaves both the list and the table.
              bean.styleTable.remove(selected);
            } else {
              //user is simply trying to rename the current selected style
              if (bean.styleNameField.getText().trim().indexOf(".") == -1
                  && bean.styleNameField.getText().trim().indexOf(" ") == -1) {
                // A plain name found among the known names is used bare; any other plain name gets
                // "." in front, as in addStyleName. For example, with ".a" selected, typing "b"
                // renames it to ".b" and typing "p" renames it to "p".
                if (bean.existingStyleNames.contains(bean.styleNameField
                    .getText())) {
                  stylename = bean.styleNameField.getText().trim();

                  modify = false;
                  for (i = 0; i < bean.styleList.getModel().getSize(); i++) {
                    if (bean.styleList.getModel().getElementAt(i).equals(
                        stylename)) {
                      modify = true;
                    }
                  }

                  if (!modify) {
                    ((DefaultListModel) bean.styleList.getModel())
                        .setElementAt(bean.styleNameField.getText().trim(),
                            bean.styleList.getSelectedIndex());
                  }
                } else {
                  // The duplicate test is repeated on the prefixed form, since ".b" may already be
                  // in the list even though "b" was not.
                  stylename = "."
                      + bean.styleNameField.getText().trim();

                  modify = false;
                  for (i = 0; i < bean.styleList.getModel().getSize(); i++) {
                    if (bean.styleList.getModel().getElementAt(i).equals(
                        stylename)) {
                      modify = true;
                    }
                  }

                  if (!modify) {
                    ((DefaultListModel) bean.styleList.getModel()).setElementAt(
                        "." + bean.styleNameField.getText().trim(), bean.styleList.getSelectedIndex());
                  }
                }
              } else {
                ((DefaultListModel) bean.styleList.getModel()).setElementAt(
                    bean.styleNameField.getText().trim(), bean.styleList.getSelectedIndex());
                // A name with a dot or space is used exactly as typed; the earlier test already
                // checked that text against the list.
                stylename = bean.styleNameField.getText().trim();
              }

              // The same Vector object moves to the new key with state STATE_RENAMED, so its
              // attributes and StyleBlock come along; a style with no entry yet only changes its
              // list row.
              if (!modify) {
                //now actually change the hashtable
                if (bean.styleTable.get(selected) != null) {
                  //get the style block associated with the
                  //selected name
                  Vector v = (Vector) bean.styleTable.get(selected);
                  v.setElementAt(new Integer(bean.STATE_RENAMED), 0);
                  bean.styleTable.remove(selected);
                  //rename the style block
                  bean.styleTable.put(stylename, v);
                }
                //select the new style block
                for (i = 0; i < bean.styleList.getModel().getSize(); i++) {
                  // Selecting the renamed row fires StyleSelectionListener, which reloads the
                  // controls from the moved entry.
                  if (bean.styleList.getModel().getElementAt(i)
                      .equals(stylename)) {
                    bean.styleList.setSelectedIndex(i);
                  }
                }
              } else {
                //show the error message.
                bean.messageDialog = new ErrorDialog(
                    (EditorSettings) bean.getProperty("application"),
                    bean.application.getLanguage().getString("SEL_EXIST"),
                    bean.application.getLanguage().getString("PSOSELN"));
                bean.messageDialog.show();
              }
              enableControls();
            }
          } else {
            //show the error message.
            bean.messageDialog = new ErrorDialog(
                (EditorSettings) bean.getProperty("application"),
                bean.application.getLanguage().getString("SEL_EXIST"),
                bean.application.getLanguage().getString("PSOSELN"));
            bean.messageDialog.show();
          }
        }
      } else {
        //show error message....
        bean.messageDialog = new ErrorDialog(
            (EditorSettings) bean.getProperty("application"),
            bean.application.getLanguage().getString("INSEL"),
            bean.application.getLanguage().getString("PSELI"));
        bean.messageDialog.show();
      }
    }

    /**
     * Deletes the selected style from the list. Its table entry is kept and marked STATE_DELETED,
     * so the caller of showDialog can still see that the style was removed.
     */
    private void deleteStyle() {

      if (bean.styleList.getSelectedIndex() != -1) {

        Vector sBlock = (Vector) bean.styleTable.get((String) bean.styleList
            .getSelectedValue());
        if (sBlock != null) {
          // A style that was added but never edited has no entry, so its deletion leaves nothing
          // in the table.
          sBlock.setElementAt(new Integer(bean.STATE_DELETED), 0);
        }

        // When the selected row is removed, the selection goes with it. The item events that
        // resetControls then fires find no selected style and write nothing.
        bean.styleListModel.removeElementAt(bean.styleList.getSelectedIndex());
        resetControls();
        bean.styleNameField.setText("");
      } else {
        //show error message
        bean.messageDialog = new ErrorDialog(
            (EditorSettings) bean.getProperty("application"),
            bean.application.getLanguage().getString("INSEL"),
            bean.application.getLanguage().getString("PSELI"));
        bean.messageDialog.show();
        return;
      }
    }

    /**
     * Adds one attribute to the selected style through AttributeDialog. It needs a selected style;
     * the Add button is enabled only by enableControls, which runs once a style is added or
     * selected.
     */
    private void addAttribute() {
      AttributeDialog attribsDialog = new AttributeDialog(this,
          (EditorSettings) bean.getProperty("application"), bean.application
              .getLanguage().getString("ADD_ATTRIB"));
      attribsDialog.rowIndex = -1;//means we are adding afresh
      attribsDialog.show();
      if (attribsDialog.confirmed) { //click on ok button
        // If either field is empty the dialog result is dropped without a message.
        if (attribsDialog.nameField.getText().length() > 0
            && attribsDialog.valueField.getText().length() > 0) {
          // applyAttribute sets a dedicated control and returns it when the name and value suit
          // one. The calls below then write that control's value into the used map directly, which
          // matters when the control already held that value and fired no item event.
          Object obj = applyAttribute(attribsDialog.nameField.getText().trim(),
              attribsDialog.valueField.getText().trim());
          if (obj != null) { //found right value for the attribute
            if (obj instanceof ColorButton) {
              applyColor(obj, (Color) ((ColorButton) obj).getColor());
            }
            if (obj instanceof JCheckBox) {
              if (obj == bean.boldCheck) {
                applyCheckOrCombo((JCheckBox) obj, null, StyleKeys.BOLD, "bold");
              }
              if (obj == bean.italicCheck) {
                applyCheckOrCombo((JCheckBox) obj, null, StyleKeys.ITALIC, "italic");
              }
              if (obj == bean.underlineCheck) {
                applyCheckOrCombo((JCheckBox) obj, null, StyleKeys.UNDERLINE,
                    "underline");
              }
            }
            if (obj instanceof JComboBox) {
              if (obj == bean.fontCombo) {
                // The font recorded is the combo's selected item, so the name is stored as the
                // combo spells it rather than as typed.
                applyCheckOrCombo(null, (JComboBox) obj, StyleKeys.FONT_NAME,
                    (String) bean.fontCombo.getSelectedItem());
              }
              if (obj == bean.fontSizeCombo) {
                applyCheckOrCombo(null, (JComboBox) obj, StyleKeys.FONT_SIZE,
                    (String) bean.fontSizeCombo.getSelectedItem());
              }
            }
          } else {
            //add it to the display list
            bean.attributeModel.addElement(new StringBuffer().append(
                attribsDialog.nameField.getText().trim()).append(":").append(
                attribsDialog.valueField.getText().trim()).toString());
            //add it to the hashmap;
            Vector sBlocks = (Vector) bean.styleTable.get(((String) bean.styleList
                .getSelectedValue()).trim());
            if (sBlocks == null) {
              // A style with no entry gets a new one with STATE_ADDED, a new StyleBlock, an empty
              // used map, and a free map holding just this attribute.
              Vector created = new Vector();
              Hashtable attribs1 = new Hashtable();
              Hashtable attribs2 = new Hashtable();
              created.addElement(new Integer(bean.STATE_ADDED));
              created.addElement(new StyleBlock((String) bean.styleList
                  .getSelectedValue()));
              created.addElement(attribs1);
              attribs2
                  .put(attribsDialog.nameField.getText().trim(),
                      attribsDialog.valueField.getText().trim());
              created.addElement(attribs2);
              bean.styleTable.put((String) bean.styleList.getSelectedValue(),
                  created);
            } else {
              ((Hashtable) sBlocks.elementAt(3)).put(attribsDialog.nameField
                  .getText().trim(), attribsDialog.valueField.getText().trim());
              //if the state of the style is unchanded till now, we set it as modified
              if (sBlocks.elementAt(0) != null
                  && ((Integer) sBlocks.elementAt(0)).intValue() == bean.STATE_UNCHANGED) {
                // The first edit of a loaded style marks it modified; added or renamed styles keep
                // their state.
                sBlocks.setElementAt(new Integer(bean.STATE_MODIFIED), 0);
              }
            }
          }
        }
      }
    }

    /**
     * Edits the selected free-attribute row through AttributeDialog, pre-filled with that row's
     * name and value.
     */
    private void modifyAttribute() {
      if (bean.attributeList.getSelectedIndex() != -1) {
        AttributeDialog attribsDialog = new AttributeDialog(this,
            (EditorSettings) bean.getProperty("application"),
            bean.application.getLanguage().getString("MODIFY_ATTRIB"));
        String value = (String) bean.attributeList.getSelectedValue();
        // Splits at the first colon, so "margin:0 auto" gives name "margin" and value "0 auto";
        // every row contains a colon because all rows are built as name, colon, value.
        String name = value.substring(0, value.indexOf(":"));
        String attribute = value.substring(value.indexOf(":") + 1,
            value.length());
        attribsDialog.nameField.setText(name);
        attribsDialog.valueField.setText(attribute);
        attribsDialog.rowIndex = bean.attributeList.getSelectedIndex();
        attribsDialog.show();
        if (attribsDialog.confirmed) {
          //there are values to add.
          if (attribsDialog.nameField.getText().length() > 0
              && attribsDialog.valueField.getText().length() > 0) {
            Object obj = applyAttribute(
                attribsDialog.nameField.getText().trim(), attribsDialog.valueField
                    .getText().trim());
            // If the edited pair now suits a dedicated control, the control and used map take the
            // value, and the old row and its free-map key are removed. Otherwise the row is
            // rewritten in place, and the old key is removed before the new one is put, so
            // renaming "margin:0" to "padding:0" leaves no margin key behind.
            if (obj != null) {
              //the value of the attribute was expected
              if (obj instanceof ColorAttributeWidget) {
                applyColor(obj, (Color) ((ColorAttributeWidget) obj).getColor());
              }
              if (obj instanceof JCheckBox) {
                if (obj == bean.boldCheck) {
                  applyCheckOrCombo((JCheckBox) obj, null, StyleKeys.BOLD, "bold");
                }
                if (obj == bean.italicCheck) {
                  applyCheckOrCombo((JCheckBox) obj, null, StyleKeys.ITALIC,
                      "italic");
                }
                if (obj == bean.underlineCheck) {
                  applyCheckOrCombo((JCheckBox) obj, null, StyleKeys.UNDERLINE,
                      "underline");
                }
              }
              if (obj instanceof JComboBox) {
                if (obj == bean.fontCombo) {
                  applyCheckOrCombo(null, (JComboBox) obj, StyleKeys.FONT_NAME,
                      (String) bean.fontCombo.getSelectedItem());
                }
                if (obj == bean.fontSizeCombo) {
                  applyCheckOrCombo(null, (JComboBox) obj, StyleKeys.FONT_SIZE,
                      (String) bean.fontSizeCombo.getSelectedItem());
                }
              }
              ((Hashtable) ((Vector) bean.styleTable.get(((String) bean.styleList
                  .getSelectedValue()).trim())).elementAt(3)).remove(name);
              //now remove it from the displayModel
              bean.attributeModel.removeElementAt(bean.attributeList.getSelectedIndex());
            } else {
              //the if name is changed then we need to chach he hashmap as well.
              //and we need to set the attribute list item accorrdingly too.
              ((DefaultListModel) bean.attributeList.getModel()).setElementAt(
                  new StringBuffer().append(
                      attribsDialog.nameField.getText().trim()).append(":")
                      .append(attribsDialog.valueField.getText().trim())
                      .toString(), bean.attributeList.getSelectedIndex());
              //also update the hashtable
              Vector attribs = (Vector) bean.styleTable.get(((String) bean.styleList
                  .getSelectedValue()).trim());
              ((Hashtable) attribs.elementAt(3)).remove(name);
              //now add it again
              ((Hashtable) attribs.elementAt(3)).put(attribsDialog.nameField
                  .getText().trim(), attribsDialog.valueField.getText().trim());
              //if the state of the style is unchanded till now, we set it as modified
              if (attribs.elementAt(0) != null
                  && ((Integer) attribs.elementAt(0)).intValue() == bean.STATE_UNCHANGED) {
                // Marks a loaded style modified on its first edit, as in addAttribute.
                attribs.setElementAt(new Integer(bean.STATE_MODIFIED), 0);
              }
            }
          }
        }
      } else {
        //show error message
        bean.messageDialog = new ErrorDialog(
            (EditorSettings) bean.getProperty("application"),
            bean.application.getLanguage().getString("INSEL"),
            bean.application.getLanguage().getString("PSELI"));
        bean.messageDialog.show();
      }
    }

    /**
     * Removes the selected free attribute from both the list and the style's free map. Like
     * addAttribute it expects a selected style with a table entry.
     */
    private void removeAttribute() {
      if (bean.attributeList.getSelectedIndex() != -1) {
        String value = (String) bean.attributeList.getSelectedValue();
        // Name recovered by splitting the row at its first colon, matching how rows are built.
        String name = value.substring(0, value.indexOf(":"));
        //also update the hashtable
        Vector attribs = (Vector) bean.styleTable.get(((String) bean.styleList
            .getSelectedValue()).trim());
        ((Hashtable) attribs.elementAt(3)).remove(name);
        //now remove the model element
        bean.attributeModel.removeElementAt(bean.attributeList.getSelectedIndex());
        //if the state of the style is unchanded till now, we set it as modified
        if (attribs.elementAt(0) != null
            && ((Integer) attribs.elementAt(0)).intValue() == bean.STATE_UNCHANGED) {
          attribs.setElementAt(new Integer(bean.STATE_MODIFIED), 0);
        }
      } else {
        //show error message
        bean.messageDialog = new ErrorDialog(
            (EditorSettings) bean.getProperty("application"),
            bean.application.getLanguage().getString("INSEL"),
            bean.application.getLanguage().getString("PSELI"));
        bean.messageDialog.show();
      }
    }

    /**
     * Opens the shared colour chooser for a swatch and writes the chosen colour into the selected
     * style's used map, under the font or background key depending on which swatch raised the
     * event.
     */
    private void pickColor(AWTEvent evt, ColorButton cb) {
      StyleBlock sBlock = null;
      Point pt = new Point();

      // With no style selected there is nowhere to store a colour, so nothing opens.
      if ((String) bean.styleList.getSelectedValue() == null) {
        return;
      }
      String style = (String) bean.styleList.getSelectedValue();
      cb.mouseExited(null);

      // The chooser is placed at the swatch's left edge, just below it, using the font swatch's
      // height for both swatches.
      pt.x = cb.getLocationOnScreen().x;
      pt.y = cb.getLocationOnScreen().y + bean.fontColorButton.getSize().height;
      // The chooser opens on the swatch's current colour, or on the store's default colour when
      // the swatch has none.
      Object selectedColor = cb.getColor();
      if (selectedColor == null) {
        selectedColor = bean.application.getStore().getDefaultColor();
      }
      // Built once and reused; the properties below are set again on every pick so the palette,
      // history and position are current.
      if (bean.colorChooser == null) {
        bean.colorChooser = bean.application.getToolbar()
            .createColorChooser(bean.colorChooserParams);
      }
      bean.colorChooser.setProperty("location", pt);
      bean.colorChooser.setProperty("standardcolors", bean.application
          .getColorPalette());
      bean.colorChooser
          .setProperty("customcolors", bean.application.getHistory());
      bean.colorChooser.setProperty("automaticcolorenabled", Boolean.TRUE);
      bean.colorChooser.setProperty("customcolorsonly", bean.application
          .getAutoCorrect());
      bean.colorChooser.setProperty("color", selectedColor);

      // A confirmed chooser returns its colour, where null means no explicit colour: the swatch is
      // cleared and the key is removed instead of stored.
      if (bean.colorChooser != null && bean.colorChooser.showDialog()) {
        selectedColor = bean.colorChooser.getProperty("color");

        cb.setColor(selectedColor == null ? null : (Color) selectedColor);

        if (bean.styleTable.get(style) == null) {
          // A style without an entry gets a new STATE_ADDED entry; on a fresh map the remove calls
          // below change nothing.
          Vector created = new Vector();
          Hashtable attribs1 = new Hashtable();
          Hashtable attribs2 = new Hashtable();
          created.addElement(new Integer(bean.STATE_ADDED));
          if (selectedColor != null) {
            // The event source decides the key: the font swatch writes FONT_COLOR and any other
            // swatch writes BG_COLOR, as formatColor text.
            if (evt.getSource() == bean.fontColorButton) {
              attribs1.put(StyleKeys.FONT_COLOR, com.dallator.eop.editor.util.ColorUtil
                  .formatColor((Color) selectedColor));
            } else {
              attribs1.put(StyleKeys.BG_COLOR,
                  com.dallator.eop.editor.util.ColorUtil
                      .formatColor((Color) selectedColor));
            }
          } else {
            if (evt.getSource() == bean.fontColorButton) {
              attribs1.remove(StyleKeys.FONT_COLOR);
            } else {
              attribs1.remove(StyleKeys.BG_COLOR);
            }
          }

          created.addElement(new StyleBlock(style));
          created.addElement(attribs1);
          created.addElement(attribs2);
          bean.styleTable.put((String) bean.styleList.getSelectedValue(), created);
        } else {
          // For an existing entry only the used map at index 2 is touched; the free attributes
          // stay as they are.
          Vector sBlocks = (Vector) bean.styleTable.get(style);
          Hashtable attribs = (Hashtable) sBlocks.elementAt(2);
          if (selectedColor != null) {
            if (evt.getSource() == bean.fontColorButton) {
              attribs.put(StyleKeys.FONT_COLOR,
                  com.dallator.eop.editor.util.ColorUtil
                      .formatColor((Color) selectedColor));
            } else {
              attribs.put(StyleKeys.BG_COLOR,
                  com.dallator.eop.editor.util.ColorUtil
                      .formatColor((Color) selectedColor));
            }
          } else {
            if (evt.getSource() == bean.fontColorButton) {
              attribs.remove(StyleKeys.FONT_COLOR);
            } else {
              attribs.remove(StyleKeys.BG_COLOR);
            }
          }
          //if we just modified the vector, we shoudl set the state accordingly
          if (sBlocks.elementAt(0) != null) {
            if (((Integer) sBlocks.elementAt(0)).intValue() == bean.STATE_UNCHANGED) {
              sBlocks.setElementAt(new Integer(bean.STATE_MODIFIED), 0);
            }
          }
        }
      }
      // Runs whether or not the chooser was confirmed. The chooser's custom colours are copied
      // back to the history only when getAutoCorrect is false, the same flag passed above as
      // "customcolorsonly".
      if (!bean.application.getAutoCorrect()) {
        bean.application.setHistory((Vector) bean.colorChooser
            .getProperty("customcolors"));
      }
    }

    /**
     * Escape anywhere in the focused window disposes the dialog and leaves confirmed false, so it
     * acts as Cancel.
     */
    protected JRootPane createRootPane() {
      // close the dialog on escape
      JRootPane rootPane = new JRootPane();
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
          KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
      rootPane.getActionMap().put("dispose", new AbstractAction() {
        public void actionPerformed(ActionEvent actionEvent) {
          dispose();
        }
      });

      return rootPane;
    }

    public void actionPerformed(ActionEvent e) {

    }

    /**
     * Shared key handler for the dialog and most of its widgets: typing in the name field resets
     * the tag combo, Escape closes, and Enter adds the names in the name field.
     */
    public void keyPressed(KeyEvent evt) {
      // Only the name field is a JTextField among the widgets using this handler. Setting the
      // combo back to blank fires StyleComboListener, which copies the blank into the field before
      // the pressed key's character arrives.
      if (!((String) bean.styleNameCombo.getSelectedItem()).equalsIgnoreCase("")
          && evt.getSource() instanceof JTextField) {
        bean.styleNameCombo.setSelectedItem("");
      }
      // Escape only disposes; confirmed stays false.
      if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      }
      // Works like addNewStyles but gives no message for a blank field, since addStyleName ignores
      // blank names. The free list is not cleared here because loadStyle refills it.
      if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
        String nowName = bean.styleNameField.getText();

        if (nowName.indexOf(",") != -1) {
          //the style name contains more than one style names
          StringTokenizer st = new StringTokenizer(nowName, ",");
          while (st.hasMoreTokens()) {
            String tmpName = st.nextToken();
            addStyleName(tmpName);
          }
        } else {
          addStyleName(nowName);
        }

        int selIndex = bean.styleList.getSelectedIndex();
        // Clearing the selection keeps the resets below from writing defaults into the style that
        // was selected, as in addNewStyles.
        bean.styleList.clearSelection();
        bean.styleNameField.setText("");
        bean.fontCombo.setSelectedItem(bean.application.getLanguage()
            .getString("DF"));
        bean.fontSizeCombo.setSelectedItem(bean.application.getLanguage()
            .getString("NFZ"));
        bean.fontColorButton.setColor((Color) null);
        bean.boldCheck.setSelected(false);
        bean.italicCheck.setSelected(false);
        bean.underlineCheck.setSelected(false);
        // Restores the row selected after addStyleName ran, normally the name just added, and
        // loads it into the controls.
        bean.styleList.setSelectedIndex(selIndex);
        loadStyle((String) bean.styleList.getSelectedValue());
      }
    }

    public void keyReleased(KeyEvent evt) {

    }

    public void keyTyped(KeyEvent evt) {

    }

    /**
     * Disables every property control and returns it to its blank or default value, and empties
     * the free-attribute list. The rename and delete buttons are left as they are.
     */
    private void resetControls() {
      bean.stylePropLabel.setEnabled(false);
      bean.fontLabel.setEnabled(false);
      bean.fontSizeLabel.setEnabled(false);
      bean.fontCombo.setSelectedItem(bean.application.getLanguage().getString(
          "DF"));
      bean.fontSizeCombo.setSelectedItem(bean.application.getLanguage()
          .getString("NFZ"));
      bean.fontCombo.setEnabled(false);
      bean.fontSizeCombo.setEnabled(false);
      bean.boldCheck.setSelected(false);
      bean.italicCheck.setSelected(false);
      bean.underlineCheck.setSelected(false);
      bean.boldCheck.setEnabled(false);
      bean.italicCheck.setEnabled(false);
      bean.underlineCheck.setEnabled(false);
      bean.fontColorLabel.setEnabled(false);
      bean.fontColorButton.setColor((Color) null);
      bean.fontColorButton.setEnabled(false);
      bean.bgColorLabel.setEnabled(false);
      bean.bgColorButton.setColor((Color) null);
      bean.bgColorButton.setEnabled(false);
      bean.attributesLabel.setEnabled(false);
      bean.attributeModel.removeAllElements();
      bean.attributeList.setEnabled(false);
      bean.addPropButton.setEnabled(false);
      bean.modifyPropButton.setEnabled(false);
      bean.removePropButton.setEnabled(false);
    }

    /**
     * Enables every property control; the rename and delete buttons are enabled separately by
     * addStyleName and loadStyle.
     */
    private void enableControls() {
      bean.stylePropLabel.setEnabled(true);
      bean.fontLabel.setEnabled(true);
      bean.fontSizeLabel.setEnabled(true);
      bean.fontCombo.setEnabled(true);
      bean.fontSizeCombo.setEnabled(true);
      bean.boldCheck.setEnabled(true);
      bean.italicCheck.setEnabled(true);
      bean.underlineCheck.setEnabled(true);
      bean.fontColorLabel.setEnabled(true);
      bean.fontColorButton.setEnabled(true);
      bean.bgColorLabel.setEnabled(true);
      bean.bgColorButton.setEnabled(true);
      bean.attributesLabel.setEnabled(true);
      bean.attributeList.setEnabled(true);
      bean.addPropButton.setEnabled(true);
      bean.modifyPropButton.setEnabled(true);
      bean.removePropButton.setEnabled(true);
    }

    /**
     * Adds one name to the style list if it is new and the store accepts it, then selects it and
     * enables the controls. A blank name does nothing.
     */
    private void addStyleName(String tmpName) {

      int i = 0;
      boolean found = false;
      String origName = tmpName;

      tmpName = tmpName.trim();
      origName = origName.trim();
      if (!tmpName.trim().equals("")) {

        // A plain name (no dot, no space) that is not a known name becomes a class name: "note"
        // becomes ".note", while "h1" stays bare if it is in existingStyleNames.
        if ((tmpName.indexOf(".") == -1) && (tmpName.indexOf(" ") == -1)
            && (!bean.existingStyleNames.contains(tmpName))) {
          tmpName = "." + tmpName;
        }

        // The duplicate test is exact and uses the prefixed form. A name already listed is not
        // added again but still gets selected below.
        for (i = 0; i < bean.styleList.getModel().getSize(); i++) {
          if (bean.styleList.getModel().getElementAt(i).equals(tmpName)) {
            found = true;
          }
        }
        if (!found) { //if the style exists, do nothing.
          // Each case asks the store to validate the exact text that would be added. A rejected
          // name shows an error and returns before any selection or enabling.
          if ((origName.indexOf(".") == -1) && (origName.indexOf(" ") == -1)) {
            //it is an existing style name
            if (bean.existingStyleNames.contains(origName)) {
              if (!bean.application.getStore().isValidStyle(origName)) {
                //show the error message and return
                ErrorDialog dlg = new ErrorDialog(
                    bean.application,
                    bean.application.getLanguage().getString("INV_FRMT"),
                    bean.application.getLanguage().getString("STYII"));
                dlg.show();
                return;
              }
              bean.styleListModel.addElement(origName);
            } else {
              if (!bean.application.getStore().isValidStyle(
                  "." + origName.trim())) {
                //show the error message and return
                ErrorDialog dlg = new ErrorDialog(
                    bean.application,
                    bean.application.getLanguage().getString("INV_FRMT"),
                    bean.application.getLanguage().getString("STYII"));
                dlg.show();
                return;
              }
              bean.styleListModel.addElement("." + origName);
            }

          } else {
            if (!bean.application.getStore().isValidStyle(origName.trim())) {
              //show the error message and return
              ErrorDialog dlg = new ErrorDialog(
                  bean.application,
                  bean.application.getLanguage().getString("INV_FRMT"),
                  bean.application.getLanguage().getString("STYII"));
              dlg.show();
              return;
            }
            bean.styleListModel.addElement(origName);
          }
        }

        // Selects the row equal to the bare name or, ignoring case, to its "." form; if several
        // rows match, the last one ends up selected.
        for (i = 0; i < bean.styleList.getModel().getSize(); i++) {
          if (bean.styleList.getModel().getElementAt(i).equals(origName)
              || ((String) bean.styleList.getModel().getElementAt(i))
                  .equalsIgnoreCase("." + origName)) {
            bean.styleList.setSelectedIndex(i);
          }
        }
        // Reached for a name that was added or was already listed, but not after a validation
        // failure, which has already returned.
        enableControls();
        bean.renameStyleButton.setEnabled(true);
        bean.deleteStyleButton.setEnabled(true);
      }
    }

    /**
     * Shows a style's entry on the controls and fills the free-attribute list. A name with no
     * entry gets default controls and an empty list.
     */
    private void loadStyle(String selectedValue) {
      boolean found = false;
      // Null arrives when the list selection is cleared, and the controls are left untouched.
      if (selectedValue == null) {
        return;
      }

      //load attributes for this style
      bean.styleNameField.setText(selectedValue);

      // Any selected style, even one without an entry yet, can be renamed or deleted.
      bean.renameStyleButton.setEnabled(true);
      bean.deleteStyleButton.setEnabled(true);

      // With no entry, the controls fall back to defaults and the attribute list is cleared.
      Vector attribs = (Vector) bean.styleTable.get(selectedValue);

      if (attribs != null) {
        Hashtable newAttribs = null;
        // Setting each control fires its item listener while this style is selected, so
        // applyCheckOrCombo writes the shown values back into this same entry, and that method
        // marks an unchanged entry modified.
        newAttribs = (Hashtable) attribs.elementAt(2);
        //set the check boxes
        if (newAttribs.get(StyleKeys.BOLD) != null) {
          // Only the exact words "bold", "italic" and "underline", ignoring case, tick the boxes;
          // "normal" or a missing key leaves them clear.
          if (((String) newAttribs.get(StyleKeys.BOLD)).equalsIgnoreCase("bold")) {
            bean.boldCheck.setSelected(true);
          } else {
            bean.boldCheck.setSelected(false);
          }
        } else {
          bean.boldCheck.setSelected(false);
        }

        if (newAttribs.get(StyleKeys.ITALIC) != null) {
          if (((String) newAttribs.get(StyleKeys.ITALIC))
              .equalsIgnoreCase("italic")) {
            bean.italicCheck.setSelected(true);
          } else {
            bean.italicCheck.setSelected(false);
          }
        } else {
          bean.italicCheck.setSelected(false);
        }

        if (newAttribs.get(StyleKeys.UNDERLINE) != null) {
          if (((String) newAttribs.get(StyleKeys.UNDERLINE))
              .equalsIgnoreCase("underline")) {
            bean.underlineCheck.setSelected(true);
          } else {
            bean.underlineCheck.setSelected(false);
          }
        } else {
          bean.underlineCheck.setSelected(false);
        }

        //combos for font name and size
        if (newAttribs.get(StyleKeys.FONT_NAME) != null) {
          String fontName = (String) newAttribs.get(StyleKeys.FONT_NAME);
          if (!fontName.equalsIgnoreCase("")) {
            //get the comparable font name
            found = false;
            // The stored font is normalised by StringUtil.toFontName before selection. A name with
            // no matching item leaves the non-editable combo on its current selection.
            fontName = StringUtil.toFontName(fontName);

            bean.fontCombo.setSelectedItem(fontName);
          } else {
            //select the default font name for this style
            bean.fontCombo.setSelectedItem(bean.application.getLanguage()
                .getString("DF"));
          }
        } else {
          bean.fontCombo.setSelectedItem(bean.application.getLanguage()
              .getString("DF"));
        }
        if (newAttribs.get(StyleKeys.FONT_SIZE) != null) {
          String fontSize = (String) newAttribs.get(StyleKeys.FONT_SIZE);
          if (!fontSize.equalsIgnoreCase("")) {
            found = false;
            // Exact string match against the bare numbers; a stored size not among the items
            // leaves the previous selection in place.
            for (int i = 0; i < bean.fontSizeCombo.getItemCount(); i++) {
              if (bean.fontSizeCombo.getItemAt(i).equals(fontSize)) {
                bean.fontSizeCombo.setSelectedIndex(i);
              }
            }
          } else {
            //display the default font size
            bean.fontSizeCombo.setSelectedItem(bean.application.getLanguage()
                .getString("NFZ"));
          }
        } else {
          bean.fontSizeCombo.setSelectedItem(bean.application.getLanguage()
              .getString("NFZ"));
        }

        //fill in the font and bg colors for this style...
        Color fontColor = null;
        if (newAttribs.get(StyleKeys.FONT_COLOR) != null) {
          String fontColorHex = (String) newAttribs.get(StyleKeys.FONT_COLOR);
          // A missing or unparseable colour leaves fontColor null, and the swatch is cleared.
          fontColor = ColorUtil.parseColor(fontColorHex);
        }

        if (fontColor != null) {
          bean.fontColorButton.setColor((Color) fontColor);
        } else {
          bean.fontColorButton.setColor((Color) null);

        }
        Color bgColor = null;
        if (newAttribs.get(StyleKeys.BG_COLOR) != null) {
          String bgColorHex = (String) newAttribs.get(StyleKeys.BG_COLOR);
          bgColor = ColorUtil.parseColor(bgColorHex);
        }

        if (bgColor != null) {
          bean.bgColorButton.setColor((Color) bgColor);
        } else {
          bean.bgColorButton.setColor((Color) null);
        }
        //fill up the attributes lsit.....
        Hashtable unusedAttribs = (Hashtable) attribs.elementAt(3);
        // Hashtable enumeration order, so the free rows need not appear in the order they were
        // added.
        Enumeration enum1 = unusedAttribs.keys();

        // Cleared before the refill, so rows from the previously selected style do not remain.
        bean.attributeModel.removeAllElements();

        while (enum1.hasMoreElements()) {
          String key = (String) enum1.nextElement();
          bean.attributeModel.addElement(new StringBuffer().append(key).append(
              ":").append(((String) unusedAttribs.get(key)).trim()).toString());
        }
      } else {
        //clear the check,combo boxes
        bean.boldCheck.setSelected(false);
        bean.italicCheck.setSelected(false);
        bean.underlineCheck.setSelected(false);
        bean.fontCombo.setSelectedItem(bean.application.getLanguage().getString(
            "DF"));
        bean.fontSizeCombo.setSelectedItem(bean.application.getLanguage()
            .getString("NFZ"));
        bean.fontColorButton.setColor((Color) null);
        bean.bgColorButton.setColor((Color) null);
        bean.attributeModel.removeAllElements();
      }
    }

    /**
     * Returns whether a value fits the dedicated control for a key; keys with no such control
     * always give false.
     */
    private boolean isValidValue(String HTMLIdenfier, String elementValue) {
      boolean matched = false;
      if (HTMLIdenfier.equalsIgnoreCase(StyleKeys.FONT_NAME)) {
        matched = false;
        elementValue = StringUtil.toFontName(elementValue);
        for (int i = 0; i < bean.fontCombo.getItemCount(); i++) {
          if (((String) bean.fontCombo.getItemAt(i))
              .equalsIgnoreCase(elementValue)) {
            matched = true;
            break;
          }
        }
      }
      if (HTMLIdenfier.equalsIgnoreCase(StyleKeys.FONT_SIZE)) {
        matched = false;
        // A size must end in "pt" and name one of the listed sizes: "12pt" passes, while "12px",
        // "12" and "11pt" fail.
        if (!elementValue.endsWith("pt")) {
          return false;
        }
        elementValue = elementValue.substring(0, elementValue.length() - 2);
        for (int i = 0; i < bean.fontSizeCombo.getItemCount(); i++) {
          if (((String) bean.fontSizeCombo.getItemAt(i))
              .equalsIgnoreCase(elementValue)) {
            matched = true;
            break;
          }
        }
      }
      if (HTMLIdenfier.equalsIgnoreCase(StyleKeys.BOLD)) {
        // Bold, italic and underline accept their own word or "normal", ignoring case.
        if (elementValue.equalsIgnoreCase("bold")
            || elementValue.equalsIgnoreCase("normal")) {
          matched = true;
        }
      }
      if (HTMLIdenfier.equalsIgnoreCase(StyleKeys.ITALIC)) {
        if (elementValue.equalsIgnoreCase("italic")
            || elementValue.equalsIgnoreCase("normal")) {
          matched = true;
        }
      }
      if (HTMLIdenfier.equalsIgnoreCase(StyleKeys.UNDERLINE)) {
        if (elementValue.equalsIgnoreCase("underline")
            || elementValue.equalsIgnoreCase("normal")) {
          matched = true;
        }
      }
      if (HTMLIdenfier.equalsIgnoreCase(StyleKeys.FONT_COLOR)
          || HTMLIdenfier.equalsIgnoreCase(StyleKeys.BG_COLOR)) {
        // A colour passes when ColorUtil.parseColor can read it.
        Color newColor = ColorUtil.parseColor(elementValue);
        if (newColor != null) {
          matched = true;
        }
      }
      return matched;
    }

    /**
     * Puts a name and value onto its dedicated control and returns that control, or returns null
     * when no control takes the pair so the caller keeps it as a free attribute.
     */
    private Object applyAttribute(String HTMLIdenfier, String elementValue) {
      //based on the identifier show the value corresponding the elementname and
      //return the control that was affected by this application of the emelent.
      boolean found = false;
      JComponent retU = null;
      if (HTMLIdenfier.trim().equalsIgnoreCase(StyleKeys.BOLD)) {
        if (elementValue.equalsIgnoreCase("bold")) {
          bean.boldCheck.setSelected(true);
          found = true;
          retU = bean.boldCheck;
        }
        if (elementValue.equalsIgnoreCase("normal")) {
          bean.boldCheck.setSelected(false);
          found = true;
          retU = bean.boldCheck;
        }
      }
      if (HTMLIdenfier.trim().equalsIgnoreCase(StyleKeys.ITALIC)) {
        if (elementValue.equalsIgnoreCase("italic")) {
          bean.italicCheck.setSelected(true);
          found = true;
          retU = bean.italicCheck;
        }
        if (elementValue.equalsIgnoreCase("normal")) {
          bean.italicCheck.setSelected(false);
          found = true;
          retU = bean.italicCheck;
        }
      }
      if (HTMLIdenfier.equalsIgnoreCase(StyleKeys.UNDERLINE)) {
        if (elementValue.equalsIgnoreCase("underline")) {
          bean.underlineCheck.setSelected(true);
          found = true;
          retU = bean.underlineCheck;
        }
        // Underline is cleared by "none" here, while bold and italic are cleared by "normal".
        if (elementValue.equalsIgnoreCase("none")) {
          bean.underlineCheck.setSelected(false);
          found = true;
          retU = bean.underlineCheck;
        }
      }
      if (HTMLIdenfier.equalsIgnoreCase(StyleKeys.FONT_NAME)) {
        // The name must pass isValidValue, which normalises it with StringUtil.toFontName; the
        // loop then selects the item that equals the value as given, ignoring case.
        boolean toSelect = isValidValue(StyleKeys.FONT_NAME, elementValue);
        if (toSelect) {
          for (int i = 0; i < bean.fontCombo.getItemCount(); i++) {
            if (((String) bean.fontCombo.getItemAt(i))
                .equalsIgnoreCase(elementValue)) {
              bean.fontCombo.setSelectedIndex(i);
              break;
            }
          }
          found = true;
          retU = bean.fontCombo;
        }
      }
      if (HTMLIdenfier.equalsIgnoreCase(StyleKeys.FONT_SIZE)) {
        boolean toSelect = isValidValue(StyleKeys.FONT_SIZE, elementValue);
        if (toSelect) {
          // "18pt" selects "18"; a bare "18" already failed isValidValue, so it returns null and
          // ends up in the free list.
          if (elementValue.endsWith("pt")) {
            elementValue = elementValue.substring(0, elementValue.length() - 2);
          }
          bean.fontSizeCombo.setSelectedItem(elementValue);
          found = true;
          retU = bean.fontSizeCombo;
        }
      }

      if (HTMLIdenfier.equalsIgnoreCase(StyleKeys.FONT_COLOR)) {
        Color fontColor = ColorUtil.parseColor(elementValue);

        if (fontColor != null) {
          found = true;
          bean.fontColorButton.setColor((Color) fontColor);
          retU = bean.fontColorButton;
        } else {
          // An unparseable colour clears the swatch and removes the key from the used map through
          // applyColor, then returns null, so the caller also lists the pair as a free attribute.
          bean.fontColorButton.setColor((Color) null);
          applyColor(bean.fontColorButton, null);
        }
      }
      if (HTMLIdenfier.trim().equalsIgnoreCase(StyleKeys.BG_COLOR)) {
        Color bgColor = ColorUtil.parseColor(elementValue);
        if (bgColor != null) {
          found = true;
          retU = bean.bgColorButton;
          bean.bgColorButton.setColor((Color) bgColor);
        } else {
          bean.bgColorButton.setColor((Color) null);
          applyColor(bean.bgColorButton, null);
        }
      }
      // found and retU are set together, so the result is the control set by the last matching
      // branch, or null.
      if (found) {
        return retU;
      } else {
        return null;
      }
    }

    /**
     * Writes a colour, or its removal when null, into the used map of the selected style, creating
     * a STATE_ADDED entry if none exists. A style must be selected when this is called.
     */
    private void applyColor(Object obj, Color selectedColor) {

      String selectedItem = (String) bean.styleList.getSelectedValue();
      //first cget the style name from the style list...
      if (bean.styleTable.get(selectedItem) == null) {
        // On a fresh map the remove calls change nothing, so a new entry with a null colour just
        // has an empty used map.
        Vector created = new Vector();
        Hashtable attribs1 = new Hashtable();
        Hashtable attribs2 = new Hashtable();
        created.addElement(new Integer(bean.STATE_ADDED));
        if (selectedColor != null) {
          if (obj == bean.fontColorButton) {
            attribs1.put(StyleKeys.FONT_COLOR, ColorUtil
                .formatColor((Color) selectedColor));
          } else {
            attribs1.put(StyleKeys.BG_COLOR, ColorUtil
                .formatColor((Color) selectedColor));
          }
        } else {
          if (obj == bean.fontColorButton) {
            attribs1.remove(StyleKeys.FONT_COLOR);
          } else {
            attribs1.remove(StyleKeys.BG_COLOR);
          }
        }

        created.addElement(new StyleBlock(selectedItem));
        created.addElement(attribs1);
        created.addElement(attribs2);
        bean.styleTable.put((String) bean.styleList.getSelectedValue(), created);
      } else {
        Vector sBlocks = (Vector) bean.styleTable.get(selectedItem);
        //now add the selectedColor to that corresponding object
        //of the vector.
        Hashtable attribs = (Hashtable) sBlocks.elementAt(2);

        if (selectedColor != null) {
          if (obj == bean.fontColorButton) {
            attribs.put(StyleKeys.FONT_COLOR, ColorUtil
                .formatColor((Color) selectedColor));
          } else {
            attribs.put(StyleKeys.BG_COLOR, ColorUtil
                .formatColor((Color) selectedColor));
          }
        } else {
          if (obj == bean.fontColorButton) {
            attribs.remove(StyleKeys.FONT_COLOR);
          } else {
            attribs.remove(StyleKeys.BG_COLOR);
          }
        }

        //if we just modified the vector, we shoudl set the state accordingly
        if (sBlocks.elementAt(0) != null) {
          if (((Integer) sBlocks.elementAt(0)).intValue() == bean.STATE_UNCHANGED) {
            sBlocks.setElementAt(new Integer(bean.STATE_MODIFIED), 0);
          }
        }
      }
    }

    /**
     * Records a check box's or combo's value under attribName for the selected style, and returns
     * at once when no style is selected, which is what keeps item events during setup and resets
     * from writing.
     */
    private void applyCheckOrCombo(JCheckBox check, JComboBox combo,
        String attribName, String attribValue) {
      if ((String) bean.styleList.getSelectedValue() == null) {
        return;
      }
      String selectedItem = (String) bean.styleList.getSelectedValue();
      if (bean.styleTable.get(selectedItem) == null) {
        Vector created = new Vector();
        Hashtable attribs1 = new Hashtable();
        Hashtable attribs2 = new Hashtable();
        created.addElement(new Integer(bean.STATE_ADDED));
        // In a new entry an unticked box records nothing, rather than a "normal" value.
        if (check != null && check.isSelected()) {
          attribs1.put(attribName, attribValue);
        }
        if (combo != null) {
          if (combo == bean.fontCombo) {
            // The default entries clear the key; anything else is stored as shown, for example
            // FONT_NAME "Arial" or FONT_SIZE "14" without its unit.
            if (!((String) combo.getSelectedItem()).trim().equalsIgnoreCase(bean.application.getLanguage().getString("DF"))) {
              attribs1.put(attribName, attribValue);
            } else {
              attribs1.remove(attribName);
            }
          }
          if (combo == bean.fontSizeCombo) {
            if (!((String) combo.getSelectedItem()).trim().equalsIgnoreCase(bean.application.getLanguage().getString("NFZ"))) {
              attribs1.put(attribName, attribValue);
            } else {
              attribs1.remove(attribName);
            }
          }
        }

        created.addElement(new StyleBlock(selectedItem));
        created.addElement(attribs1);
        created.addElement(attribs2);
        bean.styleTable.put((String) bean.styleList.getSelectedValue(), created);
      } else {
        //we found the vector, let us update it
        Vector sBlocks = (Vector) bean.styleTable.get(selectedItem);
        Hashtable attribs = (Hashtable) sBlocks.elementAt(2);
        // For an existing entry a ticked box stores its fixed word, such as "bold", and an
        // unticked box removes the key.
        if (check != null) {
          if (check.isSelected()) {
            attribs.put(attribName, attribValue);
          } else {
            attribs.remove(attribName);
          }
        }
        //for combos
        if (combo != null) {
          if (combo == bean.fontCombo) {
            if (!((String) combo.getSelectedItem()).trim().equalsIgnoreCase(bean.application.getLanguage().getString("DF"))) {
              attribs.put(attribName, attribValue);
            } else {
              attribs.remove(attribName);
            }
          }
          if (combo == bean.fontSizeCombo) {
            if (!((String) combo.getSelectedItem()).trim().equalsIgnoreCase(bean.application.getLanguage().getString("NFZ"))) {
              attribs.put(attribName, attribValue);
            } else {
              attribs.remove(attribName);
            }
          }
        }
        //if we just modified the vector, we shoudl set the state accordingly
        if (sBlocks.elementAt(0) != null) {
          // The first edit of a loaded style moves it to STATE_MODIFIED.
          if (((Integer) sBlocks.elementAt(0)).intValue() == bean.STATE_UNCHANGED) {
            sBlocks.setElementAt(new Integer(bean.STATE_MODIFIED), 0);
          }
        }

      }
    }

    /**
     * Adapters and Listeners
     */

    protected static class SwatchMouseAdapter extends MouseAdapter {
      ColorButton swatch;
      private final StyleEditDialog dialog;

      public SwatchMouseAdapter(StyleEditDialog dialog, ColorButton _swatch) {
        this.dialog = dialog;
        swatch = _swatch;
      }

      /**
       * Passes the mouse event through so pickColor can tell which swatch was pressed from its
       * source.
       */
      public void mouseReleased(MouseEvent evt) {
        dialog.pickColor(evt, swatch);
      }
    }

    protected static class SwatchKeyAdapter extends KeyAdapter {
      ColorButton swatch;
      private final StyleEditDialog dialog;

      public SwatchKeyAdapter(StyleEditDialog dialog, ColorButton _swatch) {
        this.dialog = dialog;
        swatch = _swatch;
      }

      /**
       * Enter or Space opens the chooser from the keyboard, matching a mouse release.
       */
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER
            || e.getKeyCode() == KeyEvent.VK_SPACE) {
          dialog.pickColor(e, swatch);
        }
      }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    class RemoveAttributeListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        removeAttribute();
      }
    }

    /**
     * Being static, the key listener types keep an explicit dialog reference instead of an
     * enclosing instance.
     */
    static class RemoveAttributeKeyListener extends KeyAdapter {
      private final StyleEditDialog dialog;

      RemoveAttributeKeyListener(StyleEditDialog dialog) {
        this.dialog = dialog;
      }
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          dialog.removeAttribute();
        }
      }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    class ModifyAttributeListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        modifyAttribute();
      }
    }

    static class ModifyAttributeKeyListener extends KeyAdapter {
      private final StyleEditDialog dialog;

      ModifyAttributeKeyListener(StyleEditDialog dialog) {
        this.dialog = dialog;
      }
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          dialog.modifyAttribute();
        }
      }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    class AddAttributeListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        addAttribute();
      }
    }

    static class AddAttributeKeyListener extends KeyAdapter {
      private final StyleEditDialog dialog;

      AddAttributeKeyListener(StyleEditDialog dialog) {
        this.dialog = dialog;
      }
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          dialog.addAttribute();
        }
      }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    class DeleteStyleListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        deleteStyle();
      }
    }

    static class DeleteStyleKeyListener extends KeyAdapter {
      private final StyleEditDialog dialog;

      DeleteStyleKeyListener(StyleEditDialog dialog) {
        this.dialog = dialog;
      }
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          dialog.deleteStyle();
        }
      }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    class RenameStyleListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        renameStyle();
      }
    }

    static class RenameStyleKeyListener extends KeyAdapter {
      private final StyleEditDialog dialog;

      RenameStyleKeyListener(StyleEditDialog dialog) {
        this.dialog = dialog;
      }
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          dialog.renameStyle();
        }
      }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    class AddStyleListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        addNewStyles();
      }
    }

    static class AddStyleKeyListener extends KeyAdapter {
      private final StyleEditDialog dialog;

      AddStyleKeyListener(StyleEditDialog dialog) {
        this.dialog = dialog;
      }
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          dialog.addNewStyles();
        }
      }
    }

    //for selection events on the list
    @SuppressWarnings({"UnusedDeclaration"})
    class StyleSelectionListener implements ListSelectionListener {
      public void valueChanged(ListSelectionEvent selectedEvt) {
        // Fires on every selection change, including the ones the dialog makes itself. With the
        // selection cleared it still enables the controls, but loadStyle returns at once.
        enableControls();
        loadStyle((String) bean.styleList.getSelectedValue());

      }
    }
   // for the  style combo
    @SuppressWarnings({"UnusedDeclaration"})
    class StyleComboListener implements ItemListener {
      public void itemStateChanged(ItemEvent evt) {
        // Fires for both the deselected and the newly selected item; each call copies the combo's
        // current selection, so the field ends up holding the picked tag.
        bean.styleNameField.setText((String) ((JComboBox) evt.getSource()).getSelectedItem());
      }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    class FontSizeListener implements ItemListener {
      public void itemStateChanged(ItemEvent evt) {
        // The value passed is the displayed item; applyCheckOrCombo removes the size key when it
        // is the "NFZ" entry.
        applyCheckOrCombo(null, bean.fontSizeCombo, StyleKeys.FONT_SIZE,
            (String) bean.fontSizeCombo.getSelectedItem());
      }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    class FontNameListener implements ItemListener {
      public void itemStateChanged(ItemEvent evt) {
        applyCheckOrCombo(null, bean.fontCombo, StyleKeys.FONT_NAME,
            (String) bean.fontCombo.getSelectedItem());
      }
    }
    @SuppressWarnings({"UnusedDeclaration"})
    class UnderlineListener implements ItemListener {
      public void itemStateChanged(ItemEvent evt) {
        applyCheckOrCombo(bean.underlineCheck, null, StyleKeys.UNDERLINE,
            "underline");
      }
    }
    @SuppressWarnings({"UnusedDeclaration"})
    class ItalicListener implements ItemListener {
      public void itemStateChanged(ItemEvent evt) {
        applyCheckOrCombo(bean.italicCheck, null, StyleKeys.ITALIC, "italic");
      }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    class BoldListener implements ItemListener {
      public void itemStateChanged(ItemEvent evt) {
        applyCheckOrCombo(bean.boldCheck, null, StyleKeys.BOLD, "bold");
      }
    }

    class CancelListener implements ActionListener {
      public void actionPerformed(ActionEvent evt) {
        // Cancel keeps nothing the caller can see, since showDialog stores the table only when
        // confirmed is true.
        confirmed = false;
        dispose();
      }
    }

    static class CancelKeyListener extends KeyAdapter {
      private final StyleEditDialog dialog;

      CancelKeyListener(StyleEditDialog dialog) {
        this.dialog = dialog;
      }
      public void keyPressed(KeyEvent e) {
        // Enter on the Cancel button matches clicking it.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          dialog.confirmed = false;
          dialog.dispose();
        }
      }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    class OkListener implements ActionListener {
      public void actionPerformed(ActionEvent evt) {
        // OK sets the flag before disposing, so the blocked showDialog sees it when the modal call
        // returns.
        confirmed = true;
        dispose();
      }
    }

    static class OkKeyListener extends KeyAdapter {
      private final StyleEditDialog dialog;

      OkKeyListener(StyleEditDialog dialog) {
        this.dialog = dialog;
      }
      public void keyPressed(KeyEvent e) {
        // Enter on the OK button matches clicking it.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          dialog.confirmed = true;
          dialog.dispose();
        }
      }
    }

    /**
     * Small modal dialog asking for one attribute name and value. Callers read nameField,
     * valueField and confirmed after show returns.
     */
    static class AttributeDialog extends JDialog implements ActionListener,
        KeyListener {
      final int hgap = 3;
      final int vgap = 3;
      final int fieldWidth = 100;
      JTextField nameField = new JTextField("", 10);
      JTextField valueField = new JTextField("", 10);
      int rowIndex = 0;
      JButton okButton = null;
      JButton cancelButton = null;
      boolean confirmed;
      private final StyleEditDialog dialog;

      AttributeDialog(StyleEditDialog dialog, final EditorSettings application,
          String dialogTitle) {
        // Owned by the application frame and modal, so the caller's show call blocks until a
        // button or key disposes it.
        super(application.getFrame(), dialogTitle, true);
        this.dialog = dialog;

        // Each attribute dialog replaces the bean's colour chooser parameters with a new empty
        // table.
        dialog.bean.colorChooserParams = new Hashtable();

        addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent evt) {
            dispose();
          }
        });

        this.addKeyListener(this);

        JLabel nameLabel = new JLabel(application.getLanguage().getString(
            "ATTRIB_NAME"));
        JLabel valueLabel = new JLabel(application.getLanguage()
            .getString("VALUE"));

        okButton = new JButton(application.getLanguage().getString("BTN_OK"));
        cancelButton = new JButton(application.getLanguage().getString(
            "BTN_CANCEL"));

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        okButton.addKeyListener(this);
        cancelButton.addKeyListener(this);

        nameField.addKeyListener(this);
        valueField.addKeyListener(this);

        GridBagLayout gblayout = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        getContentPane().setLayout(gblayout);

        gbc.insets = new Insets(1, 3, 1, 0);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0.0;
        gbc.gridwidth = 1;
        gblayout.setConstraints(nameLabel, gbc);
        getContentPane().add(nameLabel);

        gbc.gridwidth = GridBagConstraints.REMAINDER;

        gbc.anchor = GridBagConstraints.CENTER;
        gblayout.setConstraints(nameField, gbc);
        getContentPane().add(nameField);

        gbc.insets = new Insets(1, 3, 1, 0);
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gblayout.setConstraints(valueLabel, gbc);
        getContentPane().add(valueLabel);

        gbc.gridwidth = GridBagConstraints.REMAINDER;

        gbc.anchor = GridBagConstraints.CENTER;
        gblayout.setConstraints(valueField, gbc);
        getContentPane().add(valueField);

        //Panel with the ok and cancel buttons
        JPanel bottomPanel = new JPanel();
        bottomPanel.add(okButton);
        bottomPanel.add(cancelButton);

        gbc.weighty = 1.0;
        gbc.insets = new Insets(3, 0, 1, 0);
        gblayout.setConstraints(bottomPanel, gbc);
        getContentPane().add(bottomPanel);
        pack();
        setResizable(false);
        // Locate the window
        Point pLoc = application.getFrame().getLocation();
        Dimension dParent = application.getFrame().getSize();
        final Dimension dFrame = getSize();
        // Centres the dialog on the application frame: a frame at (100, 50) sized 800 by 600 and a
        // dialog sized 200 by 100 give (400, 300).
        int ulx = pLoc.x + (dParent.width - dFrame.width) / 2;
        int uly = pLoc.y + (dParent.height - dFrame.height) / 2;
        setLocation(ulx, uly);

      }

      public void actionPerformed(ActionEvent evt) {

        // A JButton's action command defaults to its text, so OK is detected by comparing that
        // text with the OK label, trimmed and ignoring case.
        String label = new String(evt.getActionCommand()).trim();
        String okLabel = new String(dialog.bean.application.getLanguage()
            .getString("BTN_OK")).trim();
        // Anything other than OK, such as Cancel, leaves confirmed false.
        confirmed = false;
        if (label.equalsIgnoreCase(okLabel)) {
          confirmed = true;
        }
        dispose();
        return;
      }

      public void keyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
          dispose();
        } else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
          // Enter on any registered component except Cancel confirms, including the two text
          // fields; Escape disposes without changing the flag.
          if (!evt.getComponent().equals(cancelButton)) {
            confirmed = true;
          }
          dispose();
        }
      }

      public void keyReleased(KeyEvent evt) {

      }

      public void keyTyped(KeyEvent evt) {
      }

    }
  }
}
