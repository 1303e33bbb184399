/*
 * Edits a table's width, border, cell padding, cell spacing, alignment, background color and
 * caption, plus a cell's vertical alignment, in a modal Swing dialog. showDialog reads its inputs
 * from the BaseDialog property map, loads them into controls held as fields of this object, shows
 * the modal CellDialog, and writes the results back only when the user accepts. CellDialog lays
 * out a general tab and an advanced AttributeEditor tab over the same tableAttributes Hashtable.
 * It keeps the two in step on each tab switch through copyToAttributes and loadFromAttributes. The
 * background swatch opens a color chooser that is created on first use and then shared.
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.dtd.attribute.AttributeEditor;
import com.dallator.eop.bean.dtd.attribute.ColorGridPanel;
import com.dallator.eop.bean.dtd.attribute.ColorSwatch;
import com.dallator.eop.bean.dtd.attribute.ErrorDialog;
import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Every control and both attribute tables are package fields here, so the static nested CellDialog
 * and its listeners reach them through outer. One instance keeps its controls, dialog and chooser
 * across showDialog calls.
 */
public class TableCellDialog extends BaseDialog
{
  final int GRID_COLUMNS=2;
  final int GRID_ROWS=3;
  final int GRID_SPAN=3;
  final int DEFAULT_GAP=1;  // pixels between components
  final int DEFAULT_BORDER=1;
  /**
   * Created on the first showDialog call and kept, so the controls are laid out only once.
   */
  protected CellDialog dialog=null;
  /**
   * Replaced by a new ErrorDialog each time validateInput rejects the width.
   */
  protected ErrorDialog errorDialog=null;
  JComboBox widthUnitBox=new JComboBox(), valignBox=new JComboBox(),
                  captionAlignBox=new JComboBox(), alignBox=new JComboBox();
  JCheckBox valignCheck=new JCheckBox();
  JCheckBox captionCheck=new JCheckBox();
  JLabel captionAlignLabel=new JLabel();
  JTextField captionField=new JTextField("",13);
  /**
   * Created in showDialog before the first CellDialog, because buildGeneralPanel attaches the
   * color listeners to it.
   */
  ColorSwatch colorSwatch=null;
  /**
   * Assigned by the CellDialog constructor, so they stay null until the first showDialog builds
   * the dialog; the spinner code in showDialog runs after that point.
   */
  JSpinner cellPaddingSpinner=null, cellSpacingSpinner=null, borderSpinner=null;
  JTextField widthField=new JTextField("",4);
  /**
   * Passed to the bean factory when the shared color chooser is first created.
   */
  Hashtable colorChooserAttributes;
  /**
   * Created by whichever color listener fires first and reused after that; its properties are set
   * again before every showing.
   */
  BaseDialog colorChooserBean=null;
  EditorApplication application;
  Hashtable tableAttributes;
  /**
   * Non-null once the CellDialog constructor has run.
   */
  AttributeEditor advancedPanel;
  Hashtable cellAttributes;
  /**
   * Set to true only by CellDialog after validateInput passes; showDialog writes back only when it
   * is true and returns it.
   */
  boolean accepted=false;

  public boolean showDialog()
  {
    application=(EditorApplication)getProperty("application");
    Color color=null;
    Object colorValue=null;
    // Values in tableAttributes are encoded strings: every read here goes through the bean's
    // decode and every write through encode.
    tableAttributes=(Hashtable)getProperty("tableAttributes");
    cellAttributes=(Hashtable)getProperty("cellAttributes");
    String val=((EditorBean)getProperty("bean")).decode((String)tableAttributes.get("bgcolor"));
    // If the decoded bgcolor is null, color stays null and the swatch is set to no color.
    if (val!=null) color=ColorUtil.parseColor(val);
    if (colorSwatch==null) colorSwatch=new ColorSwatch(application);
    colorSwatch.setColor(color);
    val=((EditorBean)getProperty("bean")).decode((String)tableAttributes.get("bordercolor"));
    if (val!=null) ColorUtil.parseColor(val);
    // The dialog is built once and reused on later calls, which give it an advanced tab on their
    // tableAttributes. Its constructor uses colorSwatch, application and tableAttributes, so those
    // must be assigned before this point.
    if (dialog==null)
      dialog=new CellDialog(this,(Frame)getProperty("frame"),
                        ((LangBase)getProperty("langbase")).getString("TPT"));
    else if (advancedPanel!=null)
    {
      advancedPanel=new AttributeEditor(application,tableAttributes,"table");
      // Sized like the general tab at index 0, as the constructor does.
      advancedPanel.setPreferredSize(dialog.tabbedPane.getComponentAt(0).getPreferredSize());
      dialog.tabbedPane.setComponentAt(1,advancedPanel);
    }
    // The valign entry is a two-element Vector: element 0 holds the encoded value and element 1 a
    // Boolean flag. Only a TRUE flag turns the check box on and maps the value to a valignBox
    // index.
    Vector vector=(Vector)cellAttributes.get("valign");
    if (vector!=null)
    {
      if ((Boolean)vector.elementAt(1)==Boolean.TRUE)
      {
        valignCheck.setSelected(true);
        valignCheck.setForeground(Color.black);
        valignBox.setEnabled(true);
        val=((EditorBean)getProperty("bean")).decode((String)vector.elementAt(0));
        // Mapping: top is 1, middle 2, bottom 3, baseline 4; null or any other value falls back to
        // index 0.
        if (val==null)
          valignBox.setSelectedIndex(0);
        else if (val.equals("top"))
          valignBox.setSelectedIndex(1);
        else if (val.equals("middle"))
          valignBox.setSelectedIndex(2);
        else if (val.equals("bottom"))
          valignBox.setSelectedIndex(3);
        else if (val.equals("baseline"))
          valignBox.setSelectedIndex(4);
        else
          valignBox.setSelectedIndex(0);
      }
      else
      {
        // Gray here marks the setting as not yet touched; the write-back below tests this color.
        valignCheck.setSelected(false);
        valignCheck.setForeground(Color.gray);
        valignBox.setEnabled(false);
      }
    }
    else
    {
      // With no valign entry at all, the check box starts on with index 0.
      valignCheck.setSelected(true);
      valignCheck.setForeground(Color.black);
      valignBox.setEnabled(true);
      valignBox.setSelectedIndex(0);
    }
    String border=((EditorBean)getProperty("bean")).decode(
                                              (String)tableAttributes.get("border")),
           cellpadding=((EditorBean)getProperty("bean")).decode(
                                              (String)tableAttributes.get("cellpadding")),
           cellspacing=((EditorBean)getProperty("bean")).decode(
                                              (String)tableAttributes.get("cellspacing")),
           width=((EditorBean)getProperty("bean")).decode(
                                              (String)tableAttributes.get("width")),
           align=((EditorBean)getProperty("bean")).decode(
                                              (String)tableAttributes.get("align"));
    // SpinnerListModel.setValue throws IllegalArgumentException for a value outside its list. So a
    // border of "5" is selected, while "150" or "2px" falls back to the blank entry. A null value
    // leaves the spinner as the previous call left it.
    if (border!=null)
    {
      try
      {borderSpinner.setValue(border);}
      catch (Exception e)
      {borderSpinner.setValue("");}
    }
    if (cellpadding!=null)
    {
      try
      {cellPaddingSpinner.setValue(cellpadding);}
      catch (Exception e)
      {cellPaddingSpinner.setValue("");}
    }
    if (cellspacing!=null)
    {
      try
      {cellSpacingSpinner.setValue(cellspacing);}
      catch (Exception e)
      {cellSpacingSpinner.setValue("");}
    }
    // A width containing a percent sign selects unit 0 and drops its last character, so "50%"
    // shows 50 as percent and "600" shows 600 with unit 1. A null width clears the field but keeps
    // the unit box unchanged.
    if (width==null)
      widthField.setText("");
    else if (width.indexOf("%")==-1)
    {widthUnitBox.setSelectedIndex(1);
     widthField.setText(width);}
    else
    {widthUnitBox.setSelectedIndex(0);
     widthField.setText(width.substring(0,width.length()-1));}
    // The caption comes from this bean's own property, not from tableAttributes; any non-null
    // caption, even an empty one, turns the check box on.
    val=(String)getProperty("caption");
    if (val!=null)
    {
      captionCheck.setSelected(true);
      captionField.setEnabled(true);
      captionField.setText(val);
      val=(String)getProperty("captionalign");
      // Caption align mapping: left is 1, right 2, top 3, bottom 4; null or anything else is index
      // 0.
      if (val==null)
        captionAlignBox.setSelectedIndex(0);
      else if (val.equals("left"))
        captionAlignBox.setSelectedIndex(1);
      else if (val.equals("right"))
        captionAlignBox.setSelectedIndex(2);
      else if (val.equals("top"))
        captionAlignBox.setSelectedIndex(3);
      else if (val.equals("bottom"))
        captionAlignBox.setSelectedIndex(4);
      else
        captionAlignBox.setSelectedIndex(0);
      captionAlignLabel.setEnabled(true);
      captionAlignBox.setEnabled(true);
    }
    else
    {
      captionCheck.setSelected(false);
      captionField.setEnabled(false);
      captionAlignLabel.setEnabled(false);
      captionAlignBox.setEnabled(false);
    }
    // An align other than left, center or right keeps alignBox's previous selection; only a null
    // align resets it to 0.
    if (align!=null)
    {
      if (align.equals("left"))
        alignBox.setSelectedIndex(1);
      else if (align.equals("center"))
        alignBox.setSelectedIndex(2);
      else if (align.equals("right"))
        alignBox.setSelectedIndex(3);
    }
    else
      alignBox.setSelectedIndex(0);
    // Hiding before centering on the frame places the reused dialog afresh before each showing.
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent((Frame)getProperty("frame"),dialog);
    widthField.requestFocus();
    // The dialog is modal, so show blocks until OK, Cancel, Enter, Escape or window closing
    // disposes it; accepted is read only after that.
    dialog.show();
    if (accepted)
    {
      // Spinner values are Strings from the shared list, so the blank entry removes the attribute
      // instead of writing it.
      if (((String)borderSpinner.getValue()).equals(""))
        tableAttributes.remove("border");
      else
        tableAttributes.put("border",
                           ((EditorBean)getProperty("bean")).encode(
                            (String)borderSpinner.getValue()));
      // The unit is added back here: text 50 with unit index 0 is stored as encoded "50%", and
      // with unit index 1 as "50".
      if (widthField.getText().equals(""))
        tableAttributes.remove("width");
      else
        tableAttributes.put("width",
                           ((EditorBean)getProperty("bean")).encode(new String(
      widthField.getText()+(widthUnitBox.getSelectedIndex()==0?"%":""))));
      if (((String)cellPaddingSpinner.getValue()).equals(""))
        tableAttributes.remove("cellpadding");
      else
        tableAttributes.put("cellpadding",
                           ((EditorBean)getProperty("bean")).encode(
                            (String)cellPaddingSpinner.getValue()));
      if (((String)cellSpacingSpinner.getValue()).equals(""))
        tableAttributes.remove("cellspacing");
      else
        tableAttributes.put("cellspacing",
                           ((EditorBean)getProperty("bean")).encode(
                            (String)cellSpacingSpinner.getValue()));
      // A null swatch color removes bgcolor; otherwise ColorUtil turns the color into its string
      // form before encoding.
      if (colorSwatch.getColor()==null)
        tableAttributes.remove("bgcolor");
      else
        tableAttributes.put("bgcolor",
                           ((EditorBean)getProperty("bean")).encode(
                             ColorUtil.toColorString((Color)colorSwatch.getColor())));
      String str=null;
      // Index 0 writes an empty align string rather than removing the key; str stays null, and
      // nothing is written, only for an index outside 0 to 3.
      switch (alignBox.getSelectedIndex())
      {
        case 0:
          str="";
          break;
        case 1:
          str="left";
          break;
        case 2:
          str="center";
          break;
        case 3:
          str="right";
          break;
        default:
          break;
      }
      if (str!=null)
        tableAttributes.put("align",
                           ((EditorBean)getProperty("bean")).encode(str));
      // The gray foreground is set only when the incoming valign flag was not TRUE, and checking
      // or unchecking the box turns it black again. While it stays gray, cellAttributes is left
      // exactly as received.
      if (valignCheck.getForeground()==Color.gray)
      {

      }
      else if (!valignCheck.isSelected())
      {
        // Unchecking after interaction reuses the incoming Vector, with its value set to null and
        // its flag to TRUE; without an incoming Vector nothing is written.
        if (vector!=null)
        {
          vector.setElementAt(null,0);
          vector.setElementAt(Boolean.TRUE,1);
          cellAttributes.put("valign",vector);
        }
      }
      else
      {
        // A checked box stores a new Vector flagged TRUE; index 0 leaves str2 null, and that null
        // is what gets passed to encode.
        String str2=null;
        switch (valignBox.getSelectedIndex())
        {
          case 1:
            str2="top";
            break;
          case 2:
            str2="middle";
            break;
          case 3:
            str2="bottom";
            break;
          case 4:
            str2="baseline";
            break;
          default:
            break;
        }
        Vector valignVector=new Vector();
        valignVector.addElement(
          ((EditorBean)getProperty("bean")).encode(str2));
        valignVector.addElement(Boolean.TRUE);
        cellAttributes.put("valign",valignVector);
      }
      // Caption results go back through this bean's properties: captionalign is null for index 0,
      // and an unchecked box clears both properties.
      if (captionCheck.isSelected())
      {
        setProperty("caption",captionField.getText());
        str=null;
        switch (captionAlignBox.getSelectedIndex())
        {
          case 1:
            str="left";
            break;
          case 2:
            str="right";
            break;
          case 3:
            str="top";
            break;
          case 4:
            str="bottom";
            break;
          default:
            break;
        }
        setProperty("captionalign",str);
      }
      else
      {
        setProperty("caption",null);
        setProperty("captionalign",null);
      }
    }
    // Returns false after Cancel, Escape or window closing, and in that case no attribute or
    // property was changed.
    return accepted;
  }

  /**
   * Modal dialog holding the general and advanced tabs. It also listens for keys on nearly every
   * control, so Enter and Escape work from any field.
   */
  static class CellDialog extends JDialog implements ActionListener,
                                                        KeyListener
  {
    JButton okButton;
    JButton cancelButton;
    JTabbedPane tabbedPane;
    /**
     * buildGeneralPanel reuses this for each spinner's editor text field in turn, so after layout
     * it holds the last one.
     */
    JFormattedTextField spinnerEditorField;
    private boolean simpleLayout;
    /**
     * Back-reference to the TableCellDialog whose controls and attribute tables every method here
     * reads and writes.
     */
    final TableCellDialog outer;

    /**
     * Only the width is checked, and a blank width passes. "abc" fails to parse, "150" as percent
     * fails the range, "150" as pixels passes, and "0" fails in either unit. Each failure shows a
     * modal error and returns false, which keeps the dialog open.
     */
    private boolean validateInput()
    {
      if (!outer.widthField.getText().equals(""))
      {
        Integer widthInt=null;
        try
        {
          widthInt=Integer.valueOf(outer.widthField.getText());
        }
        catch (NumberFormatException e1)
        {
          outer.errorDialog=
            new ErrorDialog((EditorApplication)outer.getProperty("application"),
                               ((LangBase)outer.getProperty("langbase")).
                                                        getString("WTL"),
                               ((LangBase)outer.getProperty("langbase")).
                                                        getString("WV"));
          outer.errorDialog.show();
          return false;
        }
        // Percent widths must lie from 1 through 100 inclusive.
        if (outer.widthUnitBox.getSelectedIndex()==0) // percent
        {
          if (widthInt.intValue()>100 || widthInt.intValue()<=0)
          {
            outer.errorDialog=
              new ErrorDialog((EditorApplication)outer.getProperty("application"),
                                 ((LangBase)outer.getProperty("langbase")).
                                                          getString("WTL"),
                                 ((LangBase)outer.getProperty("langbase")).
                                                          getString("WLIP2"));
            outer.errorDialog.show();
            return false;
          }
        }
        else // pixels
        {
          // Pixel widths accept any positive int.
          if (widthInt.intValue()<=0)
          {
            outer.errorDialog=
              new ErrorDialog((EditorApplication)outer.getProperty("application"),
                                 ((LangBase)outer.getProperty("langbase")).
                                                          getString("WTL"),
                                 ((LangBase)outer.getProperty("langbase")).
                                                          getString("WGTZ"));
            outer.errorDialog.show();
            return false;
          }
        }
      }
      return true;
    }

    CellDialog(TableCellDialog tcDialog,Frame parentFrame,String dialogTitle)
    {
      super(parentFrame,dialogTitle,true);
      outer=tcDialog;
      okButton=null;
      cancelButton=null;
      simpleLayout=false;
      // Closing the window disposes without setting accepted, so it acts like Cancel.
      addWindowListener(new WindowAdapter(
      )
{
  public void windowClosing(WindowEvent we){
    dispose();}}
);
      addKeyListener(this);
      // One list of 101 entries, blank followed by "1" through "100", backs all three spinners.
      // They must exist before buildGeneralPanel, which registers key listeners on them.
      Vector vector=new Vector();
      vector.add(0,new String(""));
      for (int i=1;i<101;i++)
        vector.add(i,(new Integer(i)).toString());
      tcDialog.borderSpinner=new
        JSpinner(new SpinnerListModel(vector));
      tcDialog.cellPaddingSpinner=new
        JSpinner(new SpinnerListModel(vector));
      tcDialog.cellSpacingSpinner=new
        JSpinner(new SpinnerListModel(vector));
      getContentPane().setLayout(new BorderLayout());
      // simpleLayout is false as assigned above, so the tabbed branch is the one that runs.
      if (simpleLayout)
      {
        getContentPane().add(buildGeneralPanel(),"Center");
        getContentPane().add(buildButtonPanel(),"South");
      }
      else
      {
        final JPanel generalPanel=buildGeneralPanel();
        tabbedPane=new JTabbedPane(JTabbedPane.BOTTOM);
        // The advanced tab edits the same tableAttributes Hashtable that copyToAttributes fills,
        // and that shared table is how the two tabs exchange values.
        tcDialog.advancedPanel=new AttributeEditor(tcDialog.application,
                                                   tcDialog.tableAttributes,
                                                   "table");
        tabbedPane.addTab(((LangBase)tcDialog.getProperty("langbase")).getString(
                            "STD_PNL"),generalPanel);
        tabbedPane.addTab(((LangBase)tcDialog.getProperty("langbase")).getString(
                            "ADV_PNL"),tcDialog.advancedPanel);
        // Matching preferred sizes lets the packed, non-resizable dialog fit either tab.
        tcDialog.advancedPanel.setPreferredSize(
          generalPanel.getPreferredSize());
        tabbedPane.addChangeListener(new TabChangeListener(this));
        getContentPane().add(tabbedPane,"Center");
        getContentPane().add(buildButtonPanel(),"South");
      }
      pack();
      setResizable(false);
    }

    /**
     * Adds the controls to a GridBagLayout in rows: a component with gridwidth 1 starts a row and
     * the next one with REMAINDER ends it. One constraints object is reused throughout, so every
     * field set here carries into each later component until it is set again. Moving a row means
     * resetting its constraints explicitly.
     */
    JPanel buildGeneralPanel()
    {
      JPanel general=new JPanel();
      // Each key listener sends Enter and Escape from its control to keyPressed.
      outer.widthField.addKeyListener(this);
      outer.widthUnitBox.addKeyListener(this);
      outer.cellPaddingSpinner.addKeyListener(this);
      outer.cellSpacingSpinner.addKeyListener(this);
      outer.borderSpinner.addKeyListener(this);
      outer.valignCheck.addKeyListener(this);
      outer.valignBox.addKeyListener(this);
      outer.captionCheck.addKeyListener(this);
      outer.captionField.addKeyListener(this);
      outer.captionAlignLabel.addKeyListener(this);
      outer.captionAlignBox.addKeyListener(this);
      outer.alignBox.addKeyListener(this);
      // The mouse and key listeners both open the shared color chooser.
      outer.colorSwatch.addMouseListener(
        new ColorMouseListener(this,outer.colorSwatch));
      outer.colorSwatch.addKeyListener(
        new ColorKeyListener(this,outer.colorSwatch));
      // Either state change paints the check box black, which tells showDialog the user touched
      // it; only valignBox's enabled state differs.
      ItemListener valignCheckListener=new ItemListener(
      )
{
  public void itemStateChanged(ItemEvent e){
    if (e.getStateChange()==ItemEvent.SELECTED){
      outer.valignCheck.setForeground(Color.black);
      outer.valignBox.setEnabled(true);}else {
      outer.valignCheck.setForeground(Color.black);
      outer.valignBox.setEnabled(false);}}}
;
      outer.valignCheck.addItemListener(valignCheckListener);
      // The caption field, label and align box are enabled and disabled together with the check
      // box.
      ItemListener captionCheckListener=new ItemListener(
      )
{
  public void itemStateChanged(ItemEvent e){
    if (e.getStateChange()==ItemEvent.SELECTED){
      outer.captionField.setEnabled(true);
      outer.captionAlignLabel.setEnabled(true);
      outer.captionAlignBox.setEnabled(true);
    }
    else{
      outer.captionAlignLabel.setEnabled(false);
      outer.captionField.setEnabled(false);
      outer.captionAlignBox.setEnabled(false);
    }}}
;
      outer.captionCheck.addItemListener(captionCheckListener);
      // The order of these items fixes the indexes used elsewhere: unit 0 is percent and 1 is
      // pixels in showDialog, validateInput, copyToAttributes and loadFromAttributes.
      outer.widthUnitBox.addItem(((LangBase)outer.getProperty("langbase")).
                              getString("PC"));
      outer.widthUnitBox.addItem(((LangBase)outer.getProperty("langbase")).
                              getString("PX"));
      outer.widthUnitBox.setSelectedIndex(0);
      // Indexes 1, 2 and 3 stand for left, center and right in showDialog, copyToAttributes and
      // loadFromAttributes; index 0 writes an empty align.
      outer.alignBox.addItem(((LangBase)outer.getProperty("langbase")).getString("DFL"));
      outer.alignBox.addItem(((LangBase)outer.getProperty("langbase")).getString("LFT"));
      outer.alignBox.addItem(((LangBase)outer.getProperty("langbase")).getString("CTR"));
      outer.alignBox.addItem(((LangBase)outer.getProperty("langbase")).getString("RGT"));
      outer.alignBox.setSelectedIndex(0);
      // Indexes 1 to 4 map to top, middle, bottom and baseline in showDialog.
      outer.valignBox.addItem(((LangBase)outer.getProperty("langbase")).
                           getString("DFL"));
      outer.valignBox.addItem(((LangBase)outer.getProperty("langbase")).
                           getString("TOP"));
      outer.valignBox.addItem(((LangBase)outer.getProperty("langbase")).
                           getString("MDL"));
      outer.valignBox.addItem(((LangBase)outer.getProperty("langbase")).
                           getString("BTM"));
      outer.valignBox.addItem(((LangBase)outer.getProperty("langbase")).
                           getString("BLN"));
      outer.valignBox.setSelectedIndex(0);
      // Indexes 1 to 4 map to left, right, top and bottom for the caption.
      outer.captionAlignBox.addItem(((LangBase)outer.getProperty("langbase")).
                           getString("DFL"));
      outer.captionAlignBox.addItem(((LangBase)outer.getProperty("langbase")).
                           getString("LFT"));
      outer.captionAlignBox.addItem(((LangBase)outer.getProperty("langbase")).
                           getString("RGT"));
      outer.captionAlignBox.addItem(((LangBase)outer.getProperty("langbase")).
                           getString("TOP"));
      outer.captionAlignBox.addItem(((LangBase)outer.getProperty("langbase")).
                           getString("BTM"));
      outer.captionAlignBox.setSelectedIndex(0);
      GridBagLayout gbLayout=new GridBagLayout();
      GridBagConstraints constraints=new GridBagConstraints();
      general.setLayout(gbLayout);
      JPanel panel=(JPanel)null; // to use for row containers
      JLabel widthLabel=new JLabel(((LangBase)outer.getProperty("langbase")).
                              getString("TW"));
      constraints.gridwidth=1;
      constraints.insets=new
        Insets(3,3,1,1);
      constraints.anchor=GridBagConstraints.NORTHWEST;
      gbLayout.setConstraints(widthLabel,constraints);
      general.add(widthLabel);
      // One FlowLayout instance is shared by every row panel: a 2 pixel horizontal gap and no
      // vertical gap.
      FlowLayout flowLayout=new FlowLayout(FlowLayout.LEFT);
      flowLayout.setHgap(2);
      flowLayout.setVgap(0);
      constraints.weightx=1.0;
      constraints.fill=GridBagConstraints.HORIZONTAL;
      constraints.gridwidth=GridBagConstraints.REMAINDER;
      panel=new JPanel(flowLayout);
      panel.add(outer.widthField);
      panel.add(outer.widthUnitBox);
      gbLayout.setConstraints(panel,constraints);
      general.add(panel);
      JLabel borderLabel=
        new JLabel(
                       ((LangBase)outer.getProperty("langbase")).getString(
                         "BLW"));
      constraints.insets=new
        Insets(1,3,3,1);
      constraints.gridwidth=1;
      constraints.weightx=0.0;
      gbLayout.setConstraints(borderLabel,constraints);
      general.add(borderLabel);
      constraints.gridwidth=GridBagConstraints.REMAINDER;
      constraints.weightx=1.0;
      panel=new JPanel(flowLayout);
      // The spinner's text field is narrowed to two columns and right-aligned; when the editor is
      // not a DefaultEditor this returns null and the spinner keeps its default look.
      spinnerEditorField=spinnerTextField(outer.borderSpinner);
      if (spinnerEditorField!=null) {
        spinnerEditorField.setColumns(2);
        spinnerEditorField.setHorizontalAlignment(SwingConstants.RIGHT);
      }
      panel.add(outer.borderSpinner);
      gbLayout.setConstraints(panel,constraints);
      general.add(panel);
      JLabel myLabel=
        new JLabel(
                       ((LangBase)outer.getProperty("langbase")).getString("TA"));
      constraints.insets=new
        Insets(1,3,3,1);
      constraints.gridwidth=1;
      constraints.weightx=0.0;
      gbLayout.setConstraints(myLabel,constraints);
      general.add(myLabel);
      constraints.gridwidth=GridBagConstraints.REMAINDER;
      constraints.fill=GridBagConstraints.NONE;
      constraints.weightx=1.0;
      gbLayout.setConstraints(outer.alignBox,constraints);
      general.add(outer.alignBox);
      ColorGridPanel titleGrid=new ColorGridPanel();
      FontMetrics metrics=widthLabel.getFontMetrics(widthLabel.getFont());
      // Label text width plus the first unit item's width plus 160 pixels: for example 70 and 40
      // pixels give 270, used for both separator rows.
      int titleGridWidth=
        metrics.stringWidth(widthLabel.getText())+
        metrics.stringWidth((String)outer.widthUnitBox.getItemAt(0))+
        160;
      titleGrid.setSize(titleGridWidth,5);
      constraints.fill=GridBagConstraints.HORIZONTAL;
      constraints.gridwidth=GridBagConstraints.REMAINDER;
      constraints.insets=new Insets(1,0,3,0);
      constraints.weightx=0.0;
      gbLayout.setConstraints(titleGrid,constraints);
      general.add(titleGrid);
      constraints.fill=GridBagConstraints.NONE;
      myLabel=
        new JLabel(
                       ((LangBase)outer.getProperty("langbase")).getString(
                         "CP"));
      myLabel.setSize(borderLabel.getSize());
      constraints.insets=new
        Insets(3,3,1,1);
      constraints.gridwidth=1;
      gbLayout.setConstraints(myLabel,constraints);
      general.add(myLabel);
      constraints.gridwidth=GridBagConstraints.REMAINDER;
      constraints.weightx=1.0;
      constraints.fill=GridBagConstraints.HORIZONTAL;
      panel=new JPanel(flowLayout);
      spinnerEditorField=spinnerTextField(outer.cellPaddingSpinner);
      if (spinnerEditorField!=null) {
        spinnerEditorField.setColumns(2);
        spinnerEditorField.setHorizontalAlignment(SwingConstants.RIGHT);
      }
      panel.add(outer.cellPaddingSpinner);
      gbLayout.setConstraints(panel,constraints);
      general.add(panel);
      myLabel=
        new JLabel(
                       ((LangBase)outer.getProperty("langbase")).getString(
                         "CS"));
      myLabel.setSize(borderLabel.getSize());
      constraints.insets=new
        Insets(1,3,3,1);
      constraints.gridwidth=1;
      constraints.weightx=0.0;
      constraints.fill=GridBagConstraints.NONE;
      gbLayout.setConstraints(myLabel,constraints);
      general.add(myLabel);
      constraints.gridwidth=GridBagConstraints.REMAINDER;
      constraints.weightx=1.0;
      constraints.fill=GridBagConstraints.HORIZONTAL;
      panel=new JPanel(flowLayout);
      spinnerEditorField=spinnerTextField(outer.cellSpacingSpinner);
      if (spinnerEditorField!=null) {
        spinnerEditorField.setColumns(2);
        spinnerEditorField.setHorizontalAlignment(SwingConstants.RIGHT);
      }
      panel.add(outer.cellSpacingSpinner);
      gbLayout.setConstraints(panel,constraints);
      general.add(panel);
      constraints.gridwidth=1;
      constraints.weightx=0.0;
      constraints.fill=GridBagConstraints.NONE;
      outer.valignCheck.setText(
        ((LangBase)outer.getProperty("langbase")).getString("TVAL"));
      constraints.insets=new
        Insets(3,3,3,0);
      gbLayout.setConstraints(outer.valignCheck,constraints);
      general.add(outer.valignCheck);
      constraints.gridwidth=GridBagConstraints.REMAINDER;
      constraints.weightx=1.0;
      constraints.insets=new
        Insets(3,4,3,0);
      gbLayout.setConstraints(outer.valignBox,constraints);
      general.add(outer.valignBox);
      titleGrid=new ColorGridPanel();
      constraints.fill=GridBagConstraints.HORIZONTAL;
      constraints.gridwidth=GridBagConstraints.REMAINDER;
      titleGrid.setSize(titleGridWidth,5);
      constraints.insets=new Insets(1,0,3,0);
      gbLayout.setConstraints(titleGrid,constraints);
      general.add(titleGrid);
      constraints.gridwidth=1;
      constraints.fill=GridBagConstraints.NONE;
      constraints.weightx=0.0;
      outer.captionCheck.setText(
        ((LangBase)outer.getProperty("langbase")).getString("TCAPTION"));
      constraints.insets=new
        Insets(3,3,3,0);
      gbLayout.setConstraints(outer.captionCheck,constraints);
      general.add(outer.captionCheck);
      constraints.gridwidth=GridBagConstraints.REMAINDER;
      constraints.weightx=1.0;
      constraints.insets=new
        Insets(3,4,3,0);
      gbLayout.setConstraints(outer.captionField,constraints);
      general.add(outer.captionField);
      // A new JLabel replaces the field here; the caption item listener reads
      // outer.captionAlignLabel when it fires, so it toggles this new label.
      outer.captionAlignLabel=
        new JLabel(
                       ((LangBase)outer.getProperty("langbase")).getString(
                         "TCAPTIONALIGN"));
      constraints.insets=new
        Insets(7,3,1,1);
      constraints.gridwidth=1;
      constraints.weightx=0.0;
      constraints.fill=GridBagConstraints.NONE;
      gbLayout.setConstraints(outer.captionAlignLabel,constraints);
      general.add(outer.captionAlignLabel);
      constraints.gridwidth=GridBagConstraints.REMAINDER;
      constraints.weightx=1.0;
      constraints.insets=new
        Insets(3,4,3,0);
      gbLayout.setConstraints(outer.captionAlignBox,constraints);
      general.add(outer.captionAlignBox);
      constraints.gridwidth=1;
      constraints.fill=GridBagConstraints.NONE;
      constraints.weightx=0.0;
      myLabel=
        new JLabel(
                       ((LangBase)outer.getProperty("langbase")).getString(
                         "TABGCL"));
      myLabel.setSize(borderLabel.getSize());
      constraints.insets=new
        Insets(3,3,1,1);
      gbLayout.setConstraints(myLabel,constraints);
      general.add(myLabel);
      panel=new JPanel(flowLayout);
      panel.add(outer.colorSwatch);
      constraints.insets=new Insets(3,0,0,0);
      constraints.weightx=1.0;
      // The large weighty gives the color row all spare vertical space, which keeps the rows above
      // packed at the top.
      constraints.weighty=400.0;
      constraints.fill=GridBagConstraints.BOTH;
      constraints.gridwidth=GridBagConstraints.REMAINDER;
      gbLayout.setConstraints(panel,constraints);
      general.add(panel);
      constraints.gridwidth=1;
      constraints.weightx=0.0;
      return general;
    }

    /**
     * The labels get three spaces on each side; actionPerformed trims the action command, which
     * defaults to the button text, before comparing it.
     */
    JPanel buildButtonPanel()
    {
      okButton=new JButton(
        "   "+((LangBase)outer.getProperty("langbase")).getString("BTN_OK")+
        "   ");
      cancelButton=new JButton(
        "   "+((LangBase)outer.getProperty("langbase")).getString(
        "BTN_CANCEL")+"   ");
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);
      JPanel buttonPanel=new JPanel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      return buttonPanel;
    }

    /**
     * Returns the spinner's editor text field, or null with a message on standard error when the
     * editor is not a JSpinner.DefaultEditor.
     */
    JFormattedTextField spinnerTextField(JSpinner spinner)
    {
      JComponent editor=spinner.getEditor();
      if (editor instanceof JSpinner.DefaultEditor) {
        return ((JSpinner.DefaultEditor)editor).getTextField();
      } else {
        System.err.println("Unexpected editor type: "
                           + spinner.getEditor().getClass()
                           + " isn't a descendant of DefaultEditor");
        return null;
      }
    }

    /**
     * Compares the trimmed command, ignoring case, with the trimmed localized OK and Cancel
     * strings. On OK from the advanced tab, stopEditing commits that editor into tableAttributes
     * and loadFromAttributes pulls the values into the general controls, because showDialog writes
     * back only from those controls.
     */
    public void actionPerformed(ActionEvent e)
    {
      String command=new String(e.getActionCommand()).trim();
      String temp=new String(((LangBase)outer.getProperty("langbase")).getString(
        "BTN_OK"));
      String temp2=new String(((LangBase)outer.getProperty("langbase")).getString(
         "BTN_CANCEL"));
      String colorCommand=temp.trim();
      String customCommand=temp2.trim();
      if (command.equalsIgnoreCase(colorCommand))
      {
        if (outer.advancedPanel!=null)
          if (tabbedPane!=null)
            if (tabbedPane.getSelectedIndex()!=0)
            {
              outer.advancedPanel.stopEditing();
              loadFromAttributes();
            }
        // A failed validation leaves the dialog open and accepted unchanged.
        if (this.validateInput())
        {
          outer.accepted=true;
          this.dispose();
        }
      }
      else if (command.equalsIgnoreCase(customCommand))
        this.dispose();
    }

    /**
     * Escape closes without accepting. Enter from any component except Cancel validates first and
     * closes only if validation passes, setting accepted; Enter on Cancel just closes.
     */
    public void keyPressed(KeyEvent ke)
    {
      if (ke.getKeyCode()==KeyEvent.VK_ESCAPE)
        this.dispose();
      else if (ke.getKeyCode()==KeyEvent.VK_ENTER)
      {
        if (!ke.getComponent().equals(this.cancelButton))
        {
          if (this.validateInput())
            outer.accepted=true;
          else
            return;
        }
        this.dispose();
      }
    }

    public void keyReleased(KeyEvent e)
    {
    }

    public void keyTyped(KeyEvent e)
    {
    }

    /**
     * Pushes the general tab into tableAttributes as plain, unencoded strings before the advanced
     * tab shows it. Blank fields and a null color are skipped rather than removed, so a key
     * already in the table keeps its old value. Text 50 with the percent unit becomes "50%".
     */
    void copyToAttributes()
    {
      if (outer.colorSwatch.getColor()!=null)
      {
        String colorString=ColorUtil.toColorString(
            (Color)outer.colorSwatch.getColor());
        outer.tableAttributes.put("bgcolor", colorString);
      }
      if (!((String)outer.borderSpinner.getValue()).equals(""))
        outer.tableAttributes.put("border",(String)outer.borderSpinner.getValue());
      if (!((String)outer.cellPaddingSpinner.getValue()).equals(""))
        outer.tableAttributes.put("cellpadding",(String)outer.cellPaddingSpinner.getValue());
      if (!((String)outer.cellSpacingSpinner.getValue()).equals(""))
        outer.tableAttributes.put("cellspacing",(String)outer.cellSpacingSpinner.getValue());
      if (!outer.widthField.getText().equals(""))
      {
        if (outer.widthUnitBox.getSelectedIndex()==0)
          outer.tableAttributes.put("width",outer.widthField.getText()+"%");
        else
          outer.tableAttributes.put("width",outer.widthField.getText());
      }
      String str=null;
      switch (outer.alignBox.getSelectedIndex())
      {
        case 0:
          str="";
          break;
        case 1:
          str="left";
          break;
        case 2:
          str="center";
          break;
        case 3:
          str="right";
          break;
        default:
          break;
      }
      // Index 0 puts an empty string for align.
      outer.tableAttributes.put("align",str);
    }

    /**
     * Reverse of copyToAttributes, run on returning to the general tab or on OK from the advanced
     * tab. Missing border, spacing, padding or width keys leave those controls unchanged, while a
     * missing bgcolor clears the swatch.
     */
    void loadFromAttributes()
    {
      if (outer.tableAttributes==null)
        return;
      if (outer.tableAttributes.get("width")!=null)
        outer.widthField.setText((String)outer.tableAttributes.get("width"));
      if (outer.tableAttributes.get("bgcolor")!=null)
      {
        Color newColor=ColorUtil.parseColor(
            (String)outer.tableAttributes.get("bgcolor"));
        outer.colorSwatch.setColor(newColor);
      }
      else
        outer.colorSwatch.setColor((Color)null);
      if (outer.tableAttributes.get("border")!=null)
        outer.borderSpinner.setValue((String)outer.tableAttributes.get("border"));
      if (outer.tableAttributes.get("cellspacing")!=null)
        outer.cellSpacingSpinner.setValue((String)outer.tableAttributes.get("cellspacing"));
      if (outer.tableAttributes.get("cellpadding")!=null)
        outer.cellPaddingSpinner.setValue((String)outer.tableAttributes.get("cellpadding"));
      // As in showDialog, "75%" becomes 75 with unit 0 and "400" becomes 400 with unit 1.
      if (outer.tableAttributes.get("width")!=null)
      {
        String width=(String)outer.tableAttributes.get("width");
        if (width.indexOf("%")==-1)
        {
          outer.widthUnitBox.setSelectedIndex(1);
          outer.widthField.setText(width);
        }
        else
        {
          outer.widthUnitBox.setSelectedIndex(0);
          outer.widthField.setText(width.substring(0,width.length()-1));
        }
      }
      String tmp=(String)outer.tableAttributes.get("align");
      if (tmp!=null)
      {
        if (tmp.equals("left"))
          outer.alignBox.setSelectedIndex(1);
        else if (tmp.equals("center"))
          outer.alignBox.setSelectedIndex(2);
        else if (tmp.equals("right"))
          outer.alignBox.setSelectedIndex(3);
      }
      else
        outer.alignBox.setSelectedIndex(0);
    }

    /**
     * Syncs the two tabs on every change of the selected tab.
     */
    class TabChangeListener implements ChangeListener
    {
      private CellDialog owner;

      TabChangeListener(CellDialog dialog)
      {
        owner=dialog;
      }

      public void stateChanged(ChangeEvent e)
      {
        // stopEditing runs first so a value still open in the advanced editor reaches
        // tableAttributes before it is read back.
        if (((JTabbedPane)e.getSource()).getSelectedIndex()==0)
        {
          outer.advancedPanel.stopEditing();
          owner.loadFromAttributes();
        }
        else
        {
          // Any other tab is selected, so the general values are copied out first for the advanced
          // editor to show.
          owner.copyToAttributes();
        }
      }
    }

    /**
     * Opens the shared color chooser just below the swatch when the mouse is released on it, and
     * stores a confirmed choice in the swatch.
     */
    protected static class ColorMouseListener extends MouseAdapter
    {
      ColorSwatch swatch=null;
      Color defaultColor=new Color(0xffffff);
      String label=null;
      Object value=null;
      String name=null;
      Point location=new Point();
      private final CellDialog cellDialog;

      public ColorMouseListener(CellDialog cellDialog, ColorSwatch swatch)
      {
        super();
        this.cellDialog=cellDialog;
        this.swatch=swatch;
      }

      public void mouseReleased(MouseEvent me)
      {
        swatch.mouseExited(null);
        // For example, a swatch at screen (300, 200) that is 20 pixels high puts the chooser at
        // (300, 220).
        location.x=swatch.getLocationOnScreen().x;
        location.y=swatch.getLocationOnScreen().y+
          swatch.getSize().height;
        Object currentColor=swatch.getColor();
        // With no swatch color, the chooser starts from the application's default color.
        if (currentColor==null)
          currentColor=cellDialog.outer.application.getColorSettings().getDefaultColor();
        // Stored on the outer object, so this listener and ColorKeyListener use one chooser.
        if (cellDialog.outer.colorChooserBean==null)
          cellDialog.outer.colorChooserBean=cellDialog.outer.application.getBeanFactory().createColorChooser(
            cellDialog.outer.colorChooserAttributes);
        // Location, palettes and starting color are set from the application's current settings
        // before every showing.
        cellDialog.outer.colorChooserBean.setProperty("location",location);
        cellDialog.outer.colorChooserBean.setProperty("standardcolors",cellDialog.outer.application.getStandardColors());
        cellDialog.outer.colorChooserBean.setProperty("customcolors",cellDialog.outer.application.getCustomColors());
        cellDialog.outer.colorChooserBean.setProperty("automaticcolorenabled",Boolean.TRUE);
        cellDialog.outer.colorChooserBean.setProperty("customcolorsonly",cellDialog.outer.application.isCustomColorsOnly());
        cellDialog.outer.colorChooserBean.setProperty("color",currentColor);
        // Only a confirmed chooser changes the swatch, and a null result clears it.
        if (cellDialog.outer.colorChooserBean!=null)
          if (cellDialog.outer.colorChooserBean.showDialog())
          {
            Object tempColor=cellDialog.outer.colorChooserBean.getProperty("color");
            swatch.setColor((tempColor==null)?null:(Color)tempColor);
          }
        // Unless the application is limited to custom colors, the chooser's custom colors are
        // stored back whether or not a color was confirmed.
        if (!cellDialog.outer.application.isCustomColorsOnly())
          cellDialog.outer.application.setCustomColors((Vector)cellDialog.outer.colorChooserBean.getProperty("customcolors"));
      }
    }

    /**
     * Enter or Space on the swatch opens the chooser the same way a mouse release does.
     */
    protected static class ColorKeyListener extends KeyAdapter
    {
      ColorSwatch swatch=null;
      Color defaultColor=new Color(0xffffff);
      String label=null;
      Object value=null;
      String name=null;
      Point location=new Point();
      private final CellDialog cellDialog;

      public ColorKeyListener(CellDialog cellDialog, ColorSwatch swatch)
      {
        super();
        this.cellDialog=cellDialog;
        this.swatch=swatch;
      }

      public void keyPressed(KeyEvent ke)
      {
        if (ke.getKeyCode()==KeyEvent.VK_ENTER||
            ke.getKeyCode()==KeyEvent.VK_SPACE)
        {
          swatch.mouseExited(null);
          // Same placement as the mouse listener: the swatch's screen x, and its screen y plus its
          // height.
          location.x=swatch.getLocationOnScreen().x;
          location.y=swatch.getLocationOnScreen().y+
            swatch.getSize().height;
          Object currentColor=swatch.getColor();
          if (currentColor==null)
            currentColor=cellDialog.outer.application.getColorSettings().getDefaultColor();
          if (cellDialog.outer.colorChooserBean==null)
            cellDialog.outer.colorChooserBean=
                                cellDialog.outer.application.getBeanFactory().createColorChooser(
                                cellDialog.outer.colorChooserAttributes);
          cellDialog.outer.colorChooserBean.setProperty("location",location);
          cellDialog.outer.colorChooserBean.setProperty("standardcolors",cellDialog.outer.application.getStandardColors());
          cellDialog.outer.colorChooserBean.setProperty("customcolors",cellDialog.outer.application.getCustomColors());
          cellDialog.outer.colorChooserBean.setProperty("automaticcolorenabled",Boolean.TRUE);
          cellDialog.outer.colorChooserBean.setProperty("customcolorsonly",cellDialog.outer.application.isCustomColorsOnly());
          cellDialog.outer.colorChooserBean.setProperty("color",currentColor);
          if (cellDialog.outer.colorChooserBean!=null)
            if (cellDialog.outer.colorChooserBean.showDialog())
            {
              Object tempColor=cellDialog.outer.colorChooserBean.getProperty("color");
              swatch.setColor((tempColor==null)?null:(Color)tempColor);
            }
          if (!cellDialog.outer.application.isCustomColorsOnly())
            cellDialog.outer.application.setCustomColors((Vector)cellDialog.outer.colorChooserBean.getProperty("customcolors"));
        }
      }
    }
  }
}
