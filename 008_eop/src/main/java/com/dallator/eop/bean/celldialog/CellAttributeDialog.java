/*
 * Shows a modal dialog for editing the height or width, vertical alignment and background colour
 * of a table row or cell, reading from and writing back to a shared attribute table. showDialog
 * gets its inputs from properties set on the dialog: application, mode, language strings,
 * attributes, encoder bean and frame. It loads each attribute into a checkbox and control pair,
 * blocks on the nested EditDialog, and on acceptance writes the edits back into the same table.
 * EditDialog builds the controls, validates the size on OK or Enter, and reports through the outer
 * accepted flag before closing. Two listener classes open a shared colour palette from the swatch
 * by mouse or key and copy the chosen colour back.
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.dtd.attribute.AttributeEditor;
import com.dallator.eop.bean.dtd.attribute.ColorSwatch;
import com.dallator.eop.bean.dtd.attribute.ErrorDialog;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Each entry in the attributes table is a two-element Vector. Element 0 holds the encoded string
 * value or null, and element 1 holds a Boolean flag. When the flag is Boolean.TRUE the matching
 * checkbox shows ticked and black; otherwise it shows unticked and grey. Grey is then read back as
 * "leave this attribute alone".
 */
public class CellAttributeDialog extends BaseDialog {
     /**
      * Pixel gaps used as GridBag insets in buildControlPanel. rowSpacing goes above and below
      * every row, columnSpacing left of each checkbox, and topGap only as the right inset after
      * the size field.
      */
     final int topGap = 5;
     final int rowSpacing = 3;
     final int columnSpacing = 3;
     /**
      * Built lazily on the first showDialog call and then reused, so its controls, combo items,
      * labels and listeners are created once per CellAttributeDialog.
      */
     protected EditDialog dialog = null;
     protected ErrorDialog errorDialog = null;
     /**
      * 1 takes the row path (height attribute, row labels); any other value takes the column path
      * using width. buildControlPanel tests for 2 when choosing the size label.
      */
     protected int dialogMode;
     protected int phase;
     Vector attributeList = new Vector();
     Vector valueList = new Vector();
     Vector stateList = new Vector();
     /**
      * Each checkbox enables its matching control. Its foreground colour also carries state: grey
      * means the attribute arrived with a non-TRUE flag and has not been toggled since, and
      * showDialog then skips writing that attribute back.
      */
     JCheckBox sizeCheckBox = new JCheckBox();
     JCheckBox backgroundCheckBox = new JCheckBox();
     JCheckBox valignCheckBox = new JCheckBox();
     /**
      * Index 0 means percent and index 1 pixels, following the order in which buildControlPanel
      * adds the items; showDialog, validateInput, saveAttributes and loadAttributes all rely on
      * that order.
      */
     JComboBox sizeUnitCombo = new JComboBox();
     /**
      * Holds the bare number only; a trailing percent sign is stripped when loading and added
      * again when saving.
      */
     JTextField sizeField = new JTextField("", 4);
     /**
      * Must exist before the EditDialog is constructed, because buildControlPanel adds it to the
      * layout and attaches the colour mouse and key listeners to it.
      */
     ColorSwatch colorChooser = null;
     /**
      * Indexes 0 to 4 stand for default (no value), top, middle, bottom and baseline, in both the
      * loading and the saving direction.
      */
     JComboBox valignCombo = new JComboBox();
     /**
      * Created by whichever colour listener fires first and then shared by both, so palette state
      * survives between openings.
      */
     BaseDialog colorPalette = null;
     /**
      * Replaced with a fresh table by the EditDialog constructor and passed to the palette factory
      * on first use.
      */
     Hashtable paletteSettings;
     EditorApplication application;
     /**
      * The caller's attribute table, taken from the attributes property and edited in place;
      * entries are either mutated or replaced with put.
      */
     Hashtable attributes;
     /**
      * This and advancedPanel are only created in the tabbed layout. Both stay null when
      * singlePanel is true, which actionPerformed checks before syncing from the advanced tab.
      */
     JTabbedPane tabbedPane;
     AttributeEditor advancedPanel;
     JButton okButton = null;
     JButton cancelButton = null;
     /**
      * Set only by EditDialog after input validates on OK or Enter, and reset at the start of each
      * showDialog call.
      */
     boolean accepted = false;
     boolean changed = false;
     /**
      * True gives the plain single-panel layout; false makes the EditDialog constructor build a
      * standard tab and an advanced tab.
      */
     boolean singlePanel = true;

     /**
      * Loads the current attributes into the controls, blocks on the modal dialog, and writes the
      * edits back if the user accepted; returns that acceptance. The application, dialogmode,
      * langbase, attributes, bean and frame properties must be set before the call, and dialogmode
      * must hold an Integer.
      */
     public boolean showDialog() {
          // Cleared so that a cancel following an earlier accept still returns false.
          accepted = false;
          application = (EditorApplication) getProperty("application");
          dialogMode = ((Integer) getProperty("dialogmode")).intValue();
          String title;
          if (dialogMode == 1) {
               title = ((LangBase) getProperty("langbase")).getString("RTL");
          } else {
               title = ((LangBase) getProperty("langbase")).getString("CTL");
          }
          attributes = (Hashtable) getProperty("attributes");
          phase = 1;
          Vector value = (Vector) attributes.get("bgcolor");
          Color color = null;
          if (value != null) {
               // The stored text is decoded through the bean before parsing. A missing bgcolor
               // entry leaves color null, which the swatch receives as "no colour".
               color = ColorUtil.parseColor(((EditorBean) getProperty("bean")).decode((String) value.elementAt(0)));
          }
          // Created here, before the EditDialog below, so that buildControlPanel can wire
          // listeners onto it.
          if (colorChooser == null) {
               colorChooser = new ColorSwatch(application);
          }
          colorChooser.setColor(color);
          // A missing bgcolor entry is treated as editable. The checkbox starts ticked and black,
          // so a colour picked now is written back as a new entry.
          if (value != null) {
               if (((Boolean) value.elementAt(1)) == Boolean.TRUE) {
                    backgroundCheckBox.setSelected(true);
                    backgroundCheckBox.setForeground(Color.black);
                    colorChooser.setEnabled(true);
               } else {
                    backgroundCheckBox.setSelected(false);
                    backgroundCheckBox.setForeground(Color.gray);
                    colorChooser.setEnabled(false);
               }
          } else {
               backgroundCheckBox.setSelected(true);
               backgroundCheckBox.setForeground(Color.black);
               colorChooser.setEnabled(true);
          }
          // The title, labels and combo items are fixed when this dialog is first built. Later
          // calls reuse it unchanged, even if dialogmode differs.
          if (dialog == null) {
               dialog = new EditDialog(this, (Frame) getProperty("frame"), title);
          }

          // The decoded value selects the combo index: top gives 1, middle 2, bottom 3 and
          // baseline 4; null or any other text falls back to 0. With a non-TRUE flag the combo
          // keeps its previous index and is disabled.
          Vector attr = (Vector) attributes.get("valign");
          String tempString = null;
          if (attr != null) {
               if ((Boolean) attr.elementAt(1) == Boolean.TRUE) {
                    valignCheckBox.setSelected(true);
                    valignCheckBox.setForeground(Color.black);
                    valignCombo.setEnabled(true);
                    tempString = ((EditorBean) getProperty("bean")).decode((String) attr.elementAt(0));
                    if (tempString == null) {
                         valignCombo.setSelectedIndex(0);
                    } else if (tempString.equals("top")) {
                         valignCombo.setSelectedIndex(1);
                    } else if (tempString.equals("middle")) {
                         valignCombo.setSelectedIndex(2);
                    } else if (tempString.equals("bottom")) {
                         valignCombo.setSelectedIndex(3);
                    } else if (tempString.equals("baseline")) {
                         valignCombo.setSelectedIndex(4);
                    } else {
                         valignCombo.setSelectedIndex(0);
                    }
               } else {
                    valignCheckBox.setSelected(false);
                    valignCheckBox.setForeground(Color.gray);
                    valignCombo.setEnabled(false);
               }
          } else {
               // No valign entry: the checkbox starts ticked with the default item, so accepting
               // without changes stores a new valign entry built from index 0.
               valignCheckBox.setSelected(true);
               valignCheckBox.setForeground(Color.black);
               valignCombo.setEnabled(true);
               valignCombo.setSelectedIndex(0);
          }

          Vector attrHeight = (Vector) attributes.get("height");
          Vector attrWidth = (Vector) attributes.get("width");
          // Rows read the height entry and columns the width entry. Both branches drive the same
          // size checkbox, field and unit combo.
          if (dialogMode == 1) { // Rows
               String value1 = null;
               if (attrHeight != null) {
                    // The value is decoded whatever the flag, so a disabled field still shows the
                    // stored size.
                    value1 = ((EditorBean) getProperty("bean")).decode((String) attrHeight.elementAt(0));
                    if (((Boolean) attrHeight.elementAt(1)) == Boolean.TRUE) {
                         sizeCheckBox.setSelected(true);
                         sizeCheckBox.setForeground(Color.black);
                         sizeUnitCombo.setEnabled(true);
                         sizeField.setEnabled(true);
                    } else {
                         sizeCheckBox.setSelected(false);
                         sizeCheckBox.setForeground(Color.gray);
                         sizeUnitCombo.setEnabled(false);
                         sizeField.setEnabled(false);
                    }
               } else {
                    // An absent height leaves the checkbox unticked but black. Ticking it and
                    // typing a number then adds a new entry on accept, while leaving it unticked
                    // adds nothing.
                    sizeCheckBox.setSelected(false);
                    sizeCheckBox.setForeground(Color.black);
                    sizeUnitCombo.setEnabled(false);
                    sizeField.setEnabled(false);
               }
               // With no value the field is cleared, but the unit combo keeps whatever it last
               // showed.
               if (value1 == null) {
                    sizeField.setText("");
               } else {
                    // No percent sign means pixels: "120" selects index 1 and shows "120".
                    // Otherwise the last character is dropped, so "50%" selects index 0 and shows
                    // "50"; the sign is expected to be the final character.
                    if (value1.indexOf("%") == -1) { // Pixels
                         sizeUnitCombo.setSelectedIndex(1);
                         sizeField.setText(value1);
                    } else { // Percent
                         sizeUnitCombo.setSelectedIndex(0);
                         sizeField.setText(value1.substring(0, value1.length() - 1));
                    }
               }
          } else { // Columns
               // Same handling as the row branch, applied to the width entry.
               String value1 = null;
               if (attrWidth != null) {
                    value1 = ((EditorBean) getProperty("bean")).decode((String) attrWidth.elementAt(0));
                    if (((Boolean) attrWidth.elementAt(1)) == Boolean.TRUE) {
                         sizeCheckBox.setSelected(true);
                         sizeCheckBox.setForeground(Color.black);
                         sizeUnitCombo.setEnabled(true);
                         sizeField.setEnabled(true);
                    } else {
                         sizeCheckBox.setSelected(false);
                         sizeCheckBox.setForeground(Color.gray);
                         sizeUnitCombo.setEnabled(false);
                         sizeField.setEnabled(false);
                    }
               } else {
                    sizeCheckBox.setSelected(false);
                    sizeCheckBox.setForeground(Color.black);
                    sizeUnitCombo.setEnabled(false);
                    sizeField.setEnabled(false);
               }
               if (value1 == null) {
                    sizeField.setText("");
               } else {
                    if (value1.indexOf("%") == -1) { // Pixels
                         sizeUnitCombo.setSelectedIndex(1);
                         sizeField.setText(value1);
                    } else { // Percent
                         sizeUnitCombo.setSelectedIndex(0);
                         sizeField.setText(value1.substring(0, value1.length() - 1));
                    }
               }
          }
          // Hiding first lets the centring place the dialog again even if it was shown before.
          // Because the dialog is modal, show() returns only after dispose() runs from a button, a
          // key or the window close.
          dialog.setVisible(false);
          CustomDialogUtil.centerOnComponent((Frame) getProperty("frame"), dialog);
          dialog.show();
          // Each attribute is written back only when its checkbox is not grey. For an existing
          // entry the Vector is changed in place, so the table already holds the new value.
          if (accepted) {
               String valueAlign;
               if (dialogMode == 1) { // Rows
                    // Grey means the incoming flag was not TRUE and the user never toggled the
                    // checkbox, so the stored height is kept as it was.
                    if (sizeCheckBox.getForeground() != Color.gray) {
                         if (!sizeCheckBox.isSelected()) {
                              // Unticked: an existing entry has its value cleared to null and its
                              // flag set to TRUE, which keeps the key but removes the value; an
                              // absent entry stays absent.
                              Vector existing = (Vector) attributes.get("height");
                              if (existing != null) {
                                   attrHeight.setElementAt(null, 0);
                                   attrHeight.setElementAt(Boolean.TRUE, 1);
                              }
                         } else {
                              Vector existing = (Vector) attributes.get("height");
                              if (existing != null) {
                                   // A ticked box with an empty field also clears the value rather
                                   // than storing an empty string.
                                   if (sizeField.getText().equals("")) {
                                        attrHeight.setElementAt(null, 0);
                                        attrHeight.setElementAt(Boolean.TRUE, 1);
                                   } else {
                                        // The unit index decides the suffix. Field "50" with index
                                        // 0 stores the encoding of "50%", while "120" with index 1
                                        // stores the encoding of "120".
                                        attrHeight.setElementAt(((EditorBean) getProperty("bean")).encode(new String(sizeField.getText()
                                                + ((sizeUnitCombo.getSelectedIndex() == 0) ? "%" : ""))), 0);
                                        attrHeight.setElementAt(Boolean.TRUE, 1);
                                        attributes.put("height", attrHeight);
                                   }
                              } else {
                                   // With no existing entry, a new two-element Vector is added
                                   // only when the field holds text, so an empty field adds
                                   // nothing.
                                   if (!sizeField.getText().equals("")) {
                                        Vector v = new Vector();
                                        v.addElement(((EditorBean) getProperty("bean")).encode(new String(sizeField.getText()
                                                + ((sizeUnitCombo.getSelectedIndex() == 0) ? "%" : ""))));
                                        v.addElement(Boolean.TRUE);
                                        attributes.put("height", v);
                                   }
                              }
                         }
                    }
               } else { // Columns
                    // Column mode mirrors the row logic above, using the width entry.
                    if (sizeCheckBox.getForeground() != Color.gray) {
                         if (!sizeCheckBox.isSelected()) {
                              Vector existing = (Vector) attributes.get("width");
                              if (existing != null) {
                                   attrWidth.setElementAt(null, 0);
                                   attrWidth.setElementAt(Boolean.TRUE, 1);
                              }
                         } else {
                              Vector existing = (Vector) attributes.get("width");
                              if (existing != null) {
                                   if (sizeField.getText().equals("")) {
                                        attrWidth.setElementAt(null, 0);
                                        attrWidth.setElementAt(Boolean.TRUE, 1);
                                   } else {
                                        attrWidth.setElementAt(((EditorBean) getProperty("bean")).encode(new String(sizeField.getText()
                                                + ((sizeUnitCombo.getSelectedIndex() == 0) ? "%" : ""))), 0);
                                        attrWidth.setElementAt(Boolean.TRUE, 1);
                                        attributes.put("width", attrWidth);
                                   }
                              } else {
                                   if (!sizeField.getText().equals("")) {
                                        Vector v = new Vector();
                                        v.addElement(((EditorBean) getProperty("bean")).encode(new String(sizeField.getText()
                                                + ((sizeUnitCombo.getSelectedIndex() == 0) ? "%" : ""))));
                                        v.addElement(Boolean.TRUE);
                                        attributes.put("width", v);
                                   }
                              }
                         }
                    }
               }
               // Background colour follows the same pattern. The swatch colour goes through
               // ColorUtil.toColorString and is then encoded before being stored.
               Vector attrBGColor = (Vector) attributes.get("bgcolor");
               if (backgroundCheckBox.getForeground() != Color.gray) {
                    if (!backgroundCheckBox.isSelected()) {
                         Vector existing = (Vector) attributes.get("bgcolor");
                         if (existing != null) {
                              attrBGColor.setElementAt(null, 0);
                              attrBGColor.setElementAt(Boolean.TRUE, 1);
                              attributes.put("bgcolor", attrBGColor);
                         }
                    } else {
                         Vector existing = (Vector) attributes.get("bgcolor");
                         if (existing != null) {
                              // A ticked box with no colour chosen on the swatch clears the stored
                              // value, keeping the key with a TRUE flag.
                              if (colorChooser.getColor() == null) {
                                   attrBGColor.setElementAt(null, 0);
                                   attrBGColor.setElementAt(Boolean.TRUE, 1);
                                   attributes.put("bgcolor", attrBGColor);
                              } else {
                                   attrBGColor.setElementAt(((EditorBean) getProperty("bean")).encode(ColorUtil.toColorString((Color) colorChooser.getColor())), 0);
                                   attrBGColor.setElementAt(Boolean.TRUE, 1);
                                   attributes.put("bgcolor", attrBGColor);
                              }
                         } else {
                              // A new bgcolor entry is created only when a colour was actually
                              // chosen.
                              if (colorChooser.getColor() != null) {
                                   Vector v = new Vector();
                                   v.addElement(((EditorBean) getProperty("bean")).encode(ColorUtil.toColorString((Color) colorChooser.getColor())));
                                   v.addElement(Boolean.TRUE);
                                   attributes.put("bgcolor", v);
                              }
                         }
                    }
               }
               if (valignCheckBox
                       .getForeground() != Color.gray) {
                    // Unticked clears an existing valign value. When no entry existed, nothing is
                    // added.
                    if (!valignCheckBox.isSelected()) {
                         if (attr != null) {
                              attr.setElementAt(null, 0);
                              attr.setElementAt(Boolean.TRUE, 1);
                              attributes.put("valign", attr);
                         }
                    } else {
                         // Ticked always stores a fresh Vector, even for index 0, where valueAlign
                         // stays null and is passed to encode as it is.
                         valueAlign = null;
                         switch (valignCombo.getSelectedIndex()) {
                              case 0:
                                   break;
                              case 1:
                                   valueAlign = "top";
                                   break;
                              case 2:
                                   valueAlign = "middle";
                                   break;
                              case 3:
                                   valueAlign = "bottom";
                                   break;
                              case 4:
                                   valueAlign = "baseline";
                                   break;
                         }
                         Vector v = new Vector();
                         v.addElement(((EditorBean) getProperty("bean")).encode(valueAlign));
                         v.addElement(Boolean.TRUE);
                         attributes.put("valign", v);
                    }
               }

          }
          // Runs whether or not the user accepted, so custom colours edited in the palette reach
          // the caller either way.
          setProperty("customcolor", application.getCustomColors());
          return accepted;
     }

     /**
      * Modal dialog that lays out and drives the controls owned by the outer CellAttributeDialog.
      * It reads and writes those fields directly through cellDialog and reports acceptance only by
      * setting cellDialog.accepted before disposing.
      */
     static class EditDialog extends JDialog implements ActionListener, KeyListener {
          final CellAttributeDialog cellDialog;

          EditDialog(CellAttributeDialog dialog, Frame parent,
                     String title) {
               // The final true makes the dialog modal, which is what makes dialog.show() in
               // showDialog block until the user finishes.
               super(parent, title, true);
               this.cellDialog = dialog;

               // Created before any colour listener can fire, since both listeners pass it to the
               // palette factory.
               cellDialog.paletteSettings = new Hashtable();
               // Close the dialog from the window's close button.
               addWindowListener(new WindowAdapter() {
                    // Closing the window disposes without setting accepted, so it has the same
                    // effect as Cancel.
                    public void windowClosing(WindowEvent e) {
                         dispose();
                    }
               });

               // Enter and Escape are also caught on each control, registered in
               // buildControlPanel, because key events go to the focused component.
               addKeyListener(this);
               // The tabbed layout gives the outer attributes field a new empty table, shared with
               // an AttributeEditor for the tr or td element chosen by mode. The advanced panel
               // takes the standard panel's preferred size so both tabs lay out alike.
               if (!dialog.singlePanel) {
                    cellDialog.attributes = new Hashtable();
                    JPanel mainPanel = buildControlPanel();
                    cellDialog.tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
                    JPanel advancedPanel = null;
                    String elementName = "";
                    if (dialog.dialogMode == 1) {
                         elementName = "tr";
                    } else {
                         elementName = "td";
                    }
                    dialog.advancedPanel = new AttributeEditor(cellDialog.application, cellDialog.attributes, elementName);
                    cellDialog.tabbedPane.addTab(((LangBase) dialog.getProperty("langbase")).getString("STD_PNL"),
                            mainPanel);
                    cellDialog.tabbedPane.addTab(((LangBase) dialog.getProperty("langbase")).getString("ADV_PNL"),
                            dialog.advancedPanel);
                    dialog.advancedPanel.setPreferredSize(mainPanel.getPreferredSize());
                    // Keeps the two tabs in step whenever the selected tab changes; see
                    // TabChangeListener.
                    cellDialog.tabbedPane.addChangeListener(new TabChangeListener(this));
                    getContentPane().add(cellDialog.tabbedPane, BorderLayout.CENTER);
                    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
               } else {
                    // buildControlPanel must run before buildButtonPanel, because it is what
                    // creates the OK and Cancel buttons.
                    getContentPane().setLayout(new BorderLayout());
                    getContentPane().add(buildControlPanel(), BorderLayout.CENTER);
                    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
               }
               // Size up.
               pack();
               // Don't let people resize us.
               setResizable(false);
          }

          /**
           * Creates the OK and Cancel buttons, wires listeners onto the outer controls, fills both
           * combos and lays out three rows: the size checkbox with its field and unit, the
           * alignment checkbox with its combo, and the background checkbox with the swatch. Each
           * call adds listeners and items again, so the constructor calls it once.
           */
          JPanel buildControlPanel() {
               JPanel controlPanel = new JPanel();
               // Build up all the components.
               cellDialog.okButton = new JButton("   " + ((LangBase) cellDialog.getProperty("langbase")).getString("BTN_OK") + "   ");
               cellDialog.cancelButton = new JButton("   " + ((LangBase) cellDialog.getProperty("langbase")).getString("BTN_CANCEL") + "   ");
               // The dialog itself handles button clicks and key presses, and every control
               // reports keys to it so Enter and Escape work wherever focus is.
               cellDialog.okButton.addActionListener(this);
               cellDialog.cancelButton.addActionListener(this);
               cellDialog.okButton.addKeyListener(this);
               cellDialog.cancelButton.addKeyListener(this);
               cellDialog.sizeCheckBox.addKeyListener(this);
               cellDialog.valignCheckBox.addKeyListener(this);
               cellDialog.backgroundCheckBox.addKeyListener(this);
               cellDialog.sizeField.addKeyListener(this);
               cellDialog.sizeUnitCombo.addKeyListener(this);
               cellDialog.valignCombo.addKeyListener(this);
               // Mouse release and Enter or Space on the swatch both open the colour palette,
               // through the two nested listener classes.
               cellDialog.colorChooser.addMouseListener(new ColorMouseListener(this, cellDialog.colorChooser));
               cellDialog.colorChooser.addKeyListener(new ColorKeyListener(this, cellDialog.colorChooser));
               // Any toggle turns the text black in either state. This removes the grey marker set
               // by showDialog, so that attribute is written back on accept.
               cellDialog.sizeCheckBox.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                         if (e.getStateChange() == ItemEvent.SELECTED) {
                              cellDialog.sizeCheckBox.setForeground(Color.black);
                              cellDialog.sizeField.setEnabled(true);
                              cellDialog.sizeUnitCombo.setEnabled(true);
                         } else {
                              cellDialog.sizeCheckBox.setForeground(Color.black);
                              cellDialog.sizeField.setEnabled(false);
                              cellDialog.sizeUnitCombo.setEnabled(false);
                         }
                    }
               });
               // Same as the size checkbox, plus a repaint so the swatch redraws in its new
               // enabled or disabled look.
               cellDialog.backgroundCheckBox.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                         if (e.getStateChange() == ItemEvent.SELECTED) {
                              cellDialog.backgroundCheckBox.setForeground(Color.black);
                              cellDialog.colorChooser.setEnabled(true);
                         } else {
                              cellDialog.backgroundCheckBox.setForeground(Color.black);
                              cellDialog.colorChooser.setEnabled(false);
                         }
                         cellDialog.colorChooser.repaint();
                    }
               });
               cellDialog.valignCheckBox.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                         if (e.getStateChange() == ItemEvent.SELECTED) {
                              cellDialog.valignCheckBox.setForeground(Color.black);
                              cellDialog.valignCombo.setEnabled(true);
                         } else {
                              cellDialog.valignCheckBox.setForeground(Color.black);
                              cellDialog.valignCombo.setEnabled(false);
                         }
                    }
               });
               // Percent is added first so it is index 0 and pixels index 1, the mapping every
               // size conversion in this class assumes.
               cellDialog.sizeUnitCombo.addItem(((LangBase) cellDialog.getProperty("langbase")).getString("PC"));
               cellDialog.sizeUnitCombo.addItem(((LangBase) cellDialog.getProperty("langbase")).getString("PX"));
               cellDialog.sizeUnitCombo.setSelectedIndex(0);
               // The order must match the index mapping used for valign: default, top, middle,
               // bottom, baseline.
               cellDialog.valignCombo.addItem(((LangBase) cellDialog.getProperty("langbase")).getString("DFL"));
               cellDialog.valignCombo.addItem(((LangBase) cellDialog.getProperty("langbase")).getString("TOP"));
               cellDialog.valignCombo.addItem(((LangBase) cellDialog.getProperty("langbase")).getString("MDL"));
               cellDialog.valignCombo.addItem(((LangBase) cellDialog.getProperty("langbase")).getString("BTM"));
               cellDialog.valignCombo.addItem(((LangBase) cellDialog.getProperty("langbase")).getString("BLN"));
               cellDialog.valignCombo.setSelectedIndex(0);
               // Now add them, using GridBag layout for precision.
               GridBagLayout gbag = new GridBagLayout();
               // GridBagLayout.setConstraints stores a copy, so one constraints object is reused
               // for every component. Each field changed for one component must be reset before
               // the next component.
               GridBagConstraints con = new GridBagConstraints();
               controlPanel.setLayout(gbag);
               // Mode 2 gets the column width label and any other mode the row height label.
               if (cellDialog.dialogMode == 2) {
                    cellDialog.sizeCheckBox.setText(((LangBase) cellDialog.getProperty("langbase")).getString("CW"));
               } else {
                    cellDialog.sizeCheckBox.setText(((LangBase) cellDialog.getProperty("langbase")).getString("RH"));
               }
               con.anchor = GridBagConstraints.WEST;
               // Left-column checkboxes get columnSpacing on their left and rowSpacing above and
               // below.
               con.insets = new Insets(cellDialog.rowSpacing, cellDialog.columnSpacing, cellDialog.rowSpacing, 0);
               gbag.setConstraints(cellDialog.sizeCheckBox, con);
               controlPanel.add(cellDialog.sizeCheckBox);
               // The size field takes all extra width and stretches to fill it, with topGap
               // separating it from the unit combo.
               con.weightx = 1;
               con.fill = GridBagConstraints.HORIZONTAL;
               con.insets = new Insets(cellDialog.rowSpacing, 0, cellDialog.rowSpacing, cellDialog.topGap);
               gbag.setConstraints(cellDialog.sizeField, con);
               controlPanel.add(cellDialog.sizeField);
               con.weightx = 0;
               con.fill = GridBagConstraints.NONE;
               // REMAINDER makes the unit combo the last cell of the first row.
               con.gridwidth = GridBagConstraints.REMAINDER;
               con.insets = new Insets(cellDialog.rowSpacing, 0, cellDialog.rowSpacing, 0);
               gbag.setConstraints(cellDialog.sizeUnitCombo, con);
               controlPanel.add(cellDialog.sizeUnitCombo);
               // Resets the row-ending width and the weight before starting the alignment row.
               con.gridwidth = 1;
               con.weightx = 0;
               if (cellDialog.dialogMode == 1) {
                    cellDialog.valignCheckBox.setText(((LangBase) cellDialog.getProperty("langbase")).getString("RVAL"));
               } else {
                    cellDialog.valignCheckBox.setText(((LangBase) cellDialog.getProperty("langbase")).getString("CVAL"));
               }
               con.insets = new Insets(cellDialog.rowSpacing, cellDialog.columnSpacing, cellDialog.rowSpacing, 0);
               gbag.setConstraints(cellDialog.valignCheckBox, con);
               controlPanel.add(cellDialog.valignCheckBox);
               // The alignment combo ends the second row. fill is still NONE from the first row,
               // so it keeps its preferred width even though its column takes the extra space.
               con.gridwidth = GridBagConstraints.REMAINDER;
               con.weightx = 1;
               con.insets = new Insets(cellDialog.rowSpacing, 0, cellDialog.rowSpacing, 0);
               gbag.setConstraints(cellDialog.valignCombo, con);
               controlPanel.add(cellDialog.valignCombo);
               con.gridwidth = 1;
               con.weightx = 0;
               if (cellDialog.dialogMode == 1) {
                    cellDialog.backgroundCheckBox.setText(((LangBase) cellDialog.getProperty("langbase")).getString("RCL"));
               } else {
                    cellDialog.backgroundCheckBox.setText(((LangBase) cellDialog.getProperty("langbase")).getString("CCL"));
               }
               con.insets = new Insets(cellDialog.rowSpacing, cellDialog.columnSpacing, cellDialog.rowSpacing, 0);
               gbag.setConstraints(cellDialog.backgroundCheckBox, con);
               controlPanel.add(cellDialog.backgroundCheckBox);
               // Wrapping the swatch in a left-aligned flow panel keeps it at its own size while
               // the panel fills the cell.
               FlowLayout flo = new FlowLayout(FlowLayout.LEFT);
               flo.setHgap(5);
               flo.setVgap(0);
               JPanel flowpanel = new JPanel(flo);
               flowpanel.add(cellDialog.colorChooser);
               con.insets = new Insets(cellDialog.rowSpacing, 0, 0, 0);
               con.weightx = 1;
               // The large weighty with fill BOTH sends any extra vertical space to this last row,
               // keeping the rows above packed at the top.
               con.weighty = 400;
               con.fill = GridBagConstraints.BOTH;
               con.gridwidth = GridBagConstraints.REMAINDER;
               gbag.setConstraints(flowpanel, con);
               controlPanel.add(flowpanel);
               return controlPanel;
          }

          /**
           * Uses the buttons created by buildControlPanel, so it must be called after that method.
           */
          JPanel buildButtonPanel() {
               JPanel buttonPanel = new JPanel();
               buttonPanel.add(cellDialog.okButton);
               buttonPanel.add(cellDialog.cancelButton);
               return buttonPanel;
          }

          /**
           * Returns true for an empty field or a whole number within range: percent must be 0 to
           * 100 and pixels at least 0. For example "150" in percent, "-1" in pixels or "12.5" in
           * either unit fail. The field is checked whether or not its checkbox is ticked, and each
           * failure shows an error before returning false.
           */
          private boolean validateInput() {
               Integer test;
               if (!cellDialog.sizeField.getText().equals("")) {
                    try {
                         // Integer.valueOf accepts only an optional sign and decimal digits, so
                         // spaces or a unit suffix typed into the field raise
                         // NumberFormatException.
                         test = Integer.valueOf(cellDialog.sizeField.getText());
                    } catch (NumberFormatException e) {
                         if (cellDialog.dialogMode == 2) {
                              // Mode 2 shows the width message and any other mode the height
                              // message, both under the same title key.
                              cellDialog.errorDialog = new ErrorDialog((EditorApplication) cellDialog.getProperty("application"),
                                      ((LangBase) cellDialog.getProperty("langbase")).getString("WTL"), ((LangBase) cellDialog.getProperty("langbase")).getString("WV"));
                              cellDialog.errorDialog.show();
                         } else {
                              cellDialog.errorDialog = new ErrorDialog((EditorApplication) cellDialog.getProperty("application"),
                                      ((LangBase) cellDialog.getProperty("langbase")).getString("WTL"), ((LangBase) cellDialog.getProperty("langbase")).getString("HV"));
                              cellDialog.errorDialog.show();
                         }
                         // Returning false keeps the dialog open so the user can correct the
                         // value.
                         return false;
                    }

                    // Index 0 is percent. Both ends are inclusive, so "0" and "100" pass while
                    // "101" fails.
                    if (cellDialog.sizeUnitCombo.getSelectedIndex() == 0) {
                         if (test.intValue() > 100 || test.intValue() < 0) {
                              if (cellDialog.dialogMode == 2) {
                                   cellDialog.errorDialog = new ErrorDialog((EditorApplication) cellDialog.getProperty("application"),
                                           ((LangBase) cellDialog.getProperty("langbase")).getString("WTL"), ((LangBase) cellDialog.getProperty("langbase")).getString("WLIP"));
                                   cellDialog.errorDialog.show();
                              } else {
                                   cellDialog.errorDialog = new ErrorDialog((EditorApplication) cellDialog.getProperty("application"),
                                           ((LangBase) cellDialog.getProperty("langbase")).getString("WTL"), ((LangBase) cellDialog.getProperty("langbase")).getString("HLIP"));
                                   cellDialog.errorDialog.show();
                              }
                              return false;
                         }
                    } else {
                         // Pixels have no upper limit; only negative numbers are refused.
                         if (test.intValue() < 0) {
                              if (cellDialog.dialogMode == 2) {
                                   cellDialog.errorDialog = new ErrorDialog((EditorApplication) cellDialog.getProperty("application"),
                                           ((LangBase) cellDialog.getProperty("langbase")).getString("WTL"), ((LangBase) cellDialog.getProperty("langbase")).getString("WP"));
                                   cellDialog.errorDialog.show();
                              } else {
                                   cellDialog.errorDialog = new ErrorDialog((EditorApplication) cellDialog.getProperty("application"),
                                           ((LangBase) cellDialog.getProperty("langbase")).getString("WTL"), ((LangBase) cellDialog.getProperty("langbase")).getString("HP"));
                                   cellDialog.errorDialog.show();
                              }
                              return false;
                         }
                    }
               }
               return true;
          }

          /**
           * Decides between OK and Cancel by comparing the trimmed action command with the trimmed
           * localized labels, ignoring case, so the padding added when the buttons were made does
           * not matter.
           */
          public void actionPerformed(ActionEvent e) {
               String action = new String(e.getActionCommand());
               action = action.trim();
               String okActionStr = new String(((LangBase) cellDialog.getProperty("langbase")).getString("BTN_OK"));
               String cancelActionStr = new String(((LangBase) cellDialog.getProperty("langbase")).getString("BTN_CANCEL"));
               okActionStr = okActionStr.trim();
               cancelActionStr = cancelActionStr.trim();
               // Did they press Ok?
               if (action.equalsIgnoreCase(okActionStr)) {
                    // When OK is pressed on the advanced tab, its pending edit is committed and
                    // copied into the standard controls first, so validation and showDialog see
                    // those values.
                    if (cellDialog.advancedPanel != null && cellDialog.tabbedPane != null) {
                         if (cellDialog.tabbedPane.getSelectedIndex() != 0) {
                              cellDialog.advancedPanel.stopEditing();
                              loadAttributes();
                         }
                    }
                    // Validate input.
                    if (validateInput()) {
                         cellDialog.accepted = true;
                         dispose();
                    }
               } else if (action.equalsIgnoreCase(cancelActionStr)) {
                    // Cancel closes without touching accepted, which showDialog reset to false.
                    dispose();
               }
          }

          public void keyPressed(KeyEvent e) {
               // Did they press escape?
               if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Escape from any control wired with this listener cancels.
                    dispose();
               } // Did they press Enter?
               else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter on the Cancel button cancels, while Enter anywhere else, the OK button
                    // included, validates and accepts like OK.
                    if (e.getComponent().equals(cellDialog.cancelButton)) {
                         dispose();
                    } else {
                         if (validateInput()) {
                              cellDialog.accepted = true;
                              dispose();
                         }
                    }
               }
          }

          /**
           * Required by KeyListener; only key presses are acted on.
           */
          public void keyReleased(KeyEvent e) {
          }

          public void keyTyped(KeyEvent e) {
          }

          /**
           * Copies the standard controls into the shared table as plain strings when leaving the
           * standard tab. The size is stored under width in both modes, valign stores the combo's
           * displayed item text, and unticked controls leave existing entries unchanged.
           */
          void saveAttributes() {
               // Without a table there is nothing to save into.
               if (cellDialog.attributes == null) {
                    return;
               }
               String value;
               value = null;
               if (cellDialog.sizeCheckBox.isSelected()) {
                    if (cellDialog.sizeUnitCombo.getSelectedIndex() == 0) {
                         // Index 0 means percent, so a field of "40" is stored as "40%", while
                         // pixels store the field text as it is.
                         value = cellDialog.sizeField.getText() + "%";
                         cellDialog.attributes.put("width", value);
                    } else {
                         value = cellDialog.sizeField.getText();
                         cellDialog.attributes.put("width", value);
                    }
               }
               value = null;
               if (cellDialog.valignCheckBox.isSelected()) {
                    value = (String) cellDialog.valignCombo.getSelectedItem();
                    cellDialog.attributes.put("valign", value);
               }
               value = null;
               if (cellDialog.backgroundCheckBox.isSelected()) {
                    // getColor returns an Object; only a non-String result is converted with
                    // ColorUtil.toColorString, and a String result is not stored.
                    if (!(cellDialog.colorChooser.getColor() instanceof String)) {
                         Color color = (Color) cellDialog.colorChooser.getColor();
                         value = ColorUtil.toColorString(color);
                         cellDialog.attributes.put("bgcolor", value);
                    }
               }
          }

          /**
           * Reverse of saveAttributes, filling the standard controls from the shared table when
           * returning to the standard tab or pressing OK on the advanced tab. Only keys present in
           * the table are applied; missing ones leave their controls as they were.
           */
          void loadAttributes() {
               if (cellDialog.attributes == null) {
                    return;
               }
               String value;
               value = null;
               if (cellDialog.attributes.get("width") != null) {
                    cellDialog.sizeCheckBox.setSelected(true);
                    // Same rule as in showDialog: "30%" selects percent and shows "30", while "30"
                    // selects pixels and shows "30".
                    if (((String) cellDialog.attributes.get("width")).indexOf("%") == -1) {
                         cellDialog.sizeUnitCombo.setSelectedIndex(1);
                         value = (String) cellDialog.attributes.get("width");
                         cellDialog.sizeField.setText(value);
                    } else {
                         cellDialog.sizeUnitCombo.setSelectedIndex(0);
                         value = (String) cellDialog.attributes.get("width");
                         cellDialog.sizeField.setText(value.substring(0, value.length() - 1));
                    }
                    cellDialog.sizeField.setEnabled(true);
               }
               value = null;
               // The stored valign text is matched against the lowercase names top, middle, bottom
               // and baseline, and anything else selects the default item.
               if (cellDialog.attributes.get("valign") != null) {
                    cellDialog.valignCheckBox.setSelected(true);
                    value = (String) cellDialog.attributes.get("valign");
                    if (value == null) {
                         cellDialog.valignCombo.setSelectedIndex(0);
                    } else if (value.equals("top")) {
                         cellDialog.valignCombo.setSelectedIndex(1);
                    } else if (value.equals("middle")) {
                         cellDialog.valignCombo.setSelectedIndex(2);
                    } else if (value.equals("bottom")) {
                         cellDialog.valignCombo.setSelectedIndex(3);
                    } else if (value.equals("baseline")) {
                         cellDialog.valignCombo.setSelectedIndex(4);
                    } else {
                         cellDialog.valignCombo.setSelectedIndex(0);
                    }
                    cellDialog.valignCombo.setEnabled(true);
               }
               value = null;
               if (cellDialog.attributes.get("bgcolor") != null) {
                    cellDialog.backgroundCheckBox.setSelected(true);
                    Color color;
                    // Unlike width and valign, the colour string is decoded through the bean
                    // before it is parsed.
                    value = (String) cellDialog.attributes.get("bgcolor");
                    value = ((EditorBean) cellDialog.getProperty("bean")).decode(value);
                    color = ColorUtil.parseColor(value);
                    cellDialog.colorChooser.setColor(color);
                    cellDialog.colorChooser.setEnabled(true);
               }
          }

          /**
           * Syncs data between the tabs: entering the standard tab commits the attribute editor
           * and loads its values into the controls, and any other selection first saves the
           * controls into the shared table.
           */
          class TabChangeListener implements ChangeListener {
               private EditDialog dialog;

               TabChangeListener(EditDialog dialog) {
                    this.dialog = dialog;
               }

               public void stateChanged(ChangeEvent e) {
                    if (((JTabbedPane) e.getSource()).getSelectedIndex() == 0) { // Std
                         // stopEditing is called before loading so a value still being typed in
                         // the attribute editor reaches the table.
                         cellDialog.advancedPanel.stopEditing();
                         dialog.loadAttributes();
                    } else {
                         dialog.saveAttributes();
                    }
               }
          }

          /**
           * Opens the colour palette just below the swatch when the mouse is released over it, and
           * puts the palette's chosen colour on the swatch.
           */
          protected static class ColorMouseListener extends MouseAdapter {
               final private EditDialog dialog;
               ColorSwatch colorChooser;
               Color defaultColor;
               String label;
               Object extraValue;
               String textValue;
               /**
                * One Point is reused on every opening and passed to the palette as its location
                * property.
                */
               Point location;

               public ColorMouseListener(EditDialog dialog, ColorSwatch colorChooser) {
                    this.dialog = dialog;
                    this.defaultColor = new Color(0xFFFFFF);
                    this.label = null;
                    this.extraValue = null;
                    this.textValue = null;
                    this.location = new Point();
                    this.colorChooser = colorChooser;
               }

               /**
                * Ignored while the swatch is disabled, which happens when the background checkbox
                * is unticked.
                */
               public void mouseReleased(MouseEvent e) {

                    // Discard if colour chooser is not enabled
                    if (colorChooser.isEnabled()) {
                         // Determine original value
                         Object originalValue = null;
                         // Discard mouse-over
                         colorChooser.mouseExited(null);
                         // Determine location for the colour palette
                         location.x = colorChooser.getLocationOnScreen().x;
                         // The palette opens directly under the swatch. A swatch at screen
                         // position (200, 300) that is 20 pixels tall puts the palette at (200,
                         // 320).
                         location.y = colorChooser.getLocationOnScreen().y +
                                 colorChooser.getSize().height;
                         // Start from the swatch's current colour
                         originalValue = colorChooser.getColor();
                         // The application's default colour is only the palette's starting colour.
                         // The swatch itself stays empty unless the palette returns a colour.
                         if (originalValue == null) { // No colour chosen, fall back to the default one
                              originalValue = (Object) dialog.cellDialog.application.getSettings().getDefaultColor();
                         }
                         // Create color palette as required
                         if (dialog.cellDialog.colorPalette == null) {
                              // Created once through the application's dialog factory and then
                              // stored on the outer dialog, where the key listener reuses it.
                              dialog.cellDialog.colorPalette = dialog.cellDialog.application.getDialogFactory().createColorPalette(dialog.cellDialog.paletteSettings);
                         }
                         // Set up parameters for the color palette dialog
                         dialog.cellDialog.colorPalette.setProperty("location", location);
                         // Every property is set again before each opening, so changes to the
                         // application's colour lists show up the next time.
                         dialog.cellDialog.colorPalette.setProperty("standardcolors", dialog.cellDialog.application.getStandardColors());
                         dialog.cellDialog.colorPalette.setProperty("customcolors", dialog.cellDialog.application.getCustomColors());
                         dialog.cellDialog.colorPalette.setProperty("automaticcolorenabled", Boolean.TRUE);
                         dialog.cellDialog.colorPalette.setProperty("customcolorsonly", dialog.cellDialog.application.isCustomColorsOnly());
                         dialog.cellDialog.colorPalette.setProperty("color", originalValue);
                         // Show the color palette
                         if (dialog.cellDialog.colorPalette != null) {
                              // Only a confirmed palette changes the swatch. A null colour from
                              // the palette clears the swatch, and a cancelled palette leaves it
                              // unchanged.
                              if (dialog.cellDialog.colorPalette.showDialog() == true) {
                                   Object newValue = dialog.cellDialog.colorPalette.getProperty("color");
                                   colorChooser.setColor(newValue == null ? null : (Color) newValue);
                              }
                         }
                         // Propagate custom color changes
                         if (!dialog.cellDialog.application.isCustomColorsOnly()) {
                              // This runs whether the palette was confirmed or cancelled, and
                              // stores the palette's custom colour list back in the application.
                              dialog.cellDialog.application.setCustomColors((Vector) dialog.cellDialog.colorPalette.getProperty("customcolors"));
                         }

                    }

               }
          }

          /**
           * Keyboard counterpart of ColorMouseListener: Enter or Space on a focused, enabled
           * swatch opens the same shared palette in the same way.
           */
          protected static class ColorKeyListener extends KeyAdapter {
               final private EditDialog dialog;
               ColorSwatch colorChooser;
               Color defaultColor;
               String label;
               Object extraValue;
               String textValue;
               Point location;

               public ColorKeyListener(EditDialog dialog, ColorSwatch colorChooser) {
                    this.dialog = dialog;
                    this.defaultColor = new Color(0xFFFFFF);
                    this.label = null;
                    this.extraValue = null;
                    this.textValue = null;
                    this.location = new Point();
                    this.colorChooser = colorChooser;
               }

               /**
                * Other keys fall through without effect. The swatch has its own listener, so these
                * keys open the palette instead of closing the dialog.
                */
               public void keyPressed(KeyEvent e) {

                    // Determine that user performed enter/space key
                    if ((e.getKeyCode() == KeyEvent.VK_ENTER) || (e.getKeyCode() == KeyEvent.VK_SPACE)) {
                         // Discard if colour chooser is not enabled
                         if (colorChooser.isEnabled()) {
                              // Determine original value
                              Object originalValue = null;
                              // Discard mouse-over
                              colorChooser.mouseExited(null);
                              // Determine location for the colour palette
                              location.x = colorChooser.getLocationOnScreen().x;
                              // The palette is placed directly under the swatch, as in the mouse
                              // listener.
                              location.y = colorChooser.getLocationOnScreen().y +
                                      colorChooser.getSize().height;
                              // Start from the swatch's current colour
                              originalValue = colorChooser.getColor();
                              if (originalValue == null) { // No colour chosen, fall back to the default one
                                   // The default colour is only the palette's starting colour; the
                                   // swatch stays empty unless the palette returns one.
                                   originalValue = (Object) dialog.cellDialog.application.getSettings().getDefaultColor();
                              }
                              // Create color palette as required
                              if (dialog.cellDialog.colorPalette == null) {
                                   // Shares the palette stored on the outer dialog, creating it
                                   // here if the mouse listener has not done so yet.
                                   dialog.cellDialog.colorPalette = dialog.cellDialog.application.getDialogFactory().createColorPalette(dialog.cellDialog.paletteSettings);
                              }
                              // Set up parameters for the color palette dialog
                              dialog.cellDialog.colorPalette.setProperty("location", location);
                              // All properties are set again before each opening so the palette
                              // reflects the application's current colour lists.
                              dialog.cellDialog.colorPalette.setProperty("standardcolors", dialog.cellDialog.application.getStandardColors());
                              dialog.cellDialog.colorPalette.setProperty("customcolors", dialog.cellDialog.application.getCustomColors());
                              dialog.cellDialog.colorPalette.setProperty("automaticcolorenabled", Boolean.TRUE);
                              dialog.cellDialog.colorPalette.setProperty("customcolorsonly", dialog.cellDialog.application.isCustomColorsOnly());
                              dialog.cellDialog.colorPalette.setProperty("color", originalValue);
                              // Show the color palette
                              if (dialog.cellDialog.colorPalette != null) {
                                   // A confirmed palette sets the swatch, with null clearing it. A
                                   // cancelled palette leaves the swatch unchanged.
                                   if (dialog.cellDialog.colorPalette.showDialog() == true) {
                                        Object newValue = dialog.cellDialog.colorPalette.getProperty("color");
                                        colorChooser.setColor(newValue == null ? null : (Color) newValue);
                                   }
                              }
                              // Propagate custom color changes
                              if (!dialog.cellDialog.application.isCustomColorsOnly()) {
                                   // The palette's custom colours are copied back to the
                                   // application after every opening, confirmed or not.
                                   dialog.cellDialog.application.setCustomColors((Vector) dialog.cellDialog.colorPalette.getProperty("customcolors"));
                              }

                         }
                    }

               }
          }
     }
}
