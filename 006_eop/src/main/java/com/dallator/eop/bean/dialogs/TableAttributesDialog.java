/*
 * Edits the attributes of one table through a modal Swing dialog, working on Hashtables and values
 * that the caller put into bean properties before showDialog is called. showDialog decodes the
 * current values through the BeanRegistry, loads them into the controls of the inner EditDialog,
 * blocks while that dialog is shown, and on acceptance encodes the edited values back into the
 * same Hashtables and sets the "caption", "captionalign" and "section508table" properties. The
 * EditDialog is built on the first call and reused, with a standard tab, a 508 tab and, if the
 * application supports it, an advanced tab. TabChangeListener keeps these in step through
 * saveToAttributes and loadFromAttributes. Both color buttons open one shared color chooser that
 * is created on first use.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.BeanRegistry;
import com.dallator.eop.bean.app.Application;
import com.dallator.eop.bean.custom.BeanBase;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.ui.NameKeyFilter;
import com.dallator.eop.bean.ui.widgets.AdvancedPanel;
import com.dallator.eop.bean.ui.widgets.ColorButton;
import com.dallator.eop.bean.ui.widgets.ErrorDialog;
import com.dallator.eop.bean.ui.widgets.Separator;
import com.dallator.eop.bean.ui.widgets.Table508Panel;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.NumberUtil;
import com.dallator.eop.editor.xml.StyleMapParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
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
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog for editing the attributes of a table.
 */
public class TableAttributesDialog extends BeanBase {

   final int TABLE_TAB_INDEX         = 2;
   final int BORDER_MAX_COLS         = 3;
   final int PADDING_MAX_COLS        = 3;
   /**
    * Index of the Boolean flag within the "valign" Vector of cellAttributes; index 0 of that
    * Vector holds the encoded valign value or null.
    */
   final int VALIGN_DEFAULT          = 1;
   final int ALIGN_DEFAULT           = 1;


   /**
    * Built on the first showDialog call and kept for later calls, so its controls and layout are
    * created only once per instance.
    */
   protected EditDialog editDialog = null;


   /**
    * Replaced by a new ErrorDialog for each validation message shown from validateInput.
    */
   protected ErrorDialog errorDialog = null;


   /**
    * Holds the localized "PC" and/or "PX" strings, not unit codes, so the selection is always
    * checked by comparing it with those strings.
    */
   JComboBox   widthUnitBox = new JComboBox();

   /**
    * A gray foreground on this box marks a "not set" valign loaded by showDialog that the user has
    * not touched; the accept path skips valign while it stays gray.
    */
   JCheckBox   valignCheckBox     = new JCheckBox();
   JComboBox   valignBox          = new JComboBox();

   JCheckBox       captionCheckBox   = new JCheckBox();

   JComboBox       captionAlignBox   = new JComboBox();
   JComboBox       alignBox        = new JComboBox();
   JLabel          captionAlignLabel = new JLabel();
   /**
    * Gets a NameKeyFilter in the constructor and the dialog key listener in createStandardPanel.
    */
   JTextField      captionField    = new JTextField("", 13);

   /**
    * Both color buttons are created in showDialog before the EditDialog, because
    * createStandardPanel attaches mouse and key listeners to them.
    */
   ColorButton   bgColorButton = null;
   ColorButton   borderColorButton = null;

   // Spinner to define the size of cell padding
   JSpinner    cellPaddingSpinner = null;

   // Spinner to define the size of cell spacing
   JSpinner    cellSpacingSpinner = null;

   // Spinner to define the size of table border
   JSpinner    borderSpinner = null;
   
   // Text Field to define the width of a table
   JTextField     widthField;

   Hashtable  colorChooserProps = null;
   /**
    * Created lazily by the first color-button click or key press and then shared by both buttons.
    */
   BeanBase   colorChooser = null;

   Application application = null;

   /**
    * Read from the "tableAttributes" property on every showDialog call; edits are written straight
    * into this Hashtable, mostly as values encoded by the BeanRegistry.
    */
   Hashtable  tableAttributes = null;
   AdvancedPanel  advancedPanel = null;
   /**
    * Only its "valign" entry is read or written here, as a Vector of encoded value and Boolean
    * flag.
    */
   Hashtable  cellAttributes = null;

   /**
    * Parses, appends to and removes declarations from the "style" attribute string.
    */
   StyleMapParser styleParser = new StyleMapParser();

   /**
    * Built in createTabs and rebuilt on each later showDialog call so that it reflects the current
    * section508Info.
    */
   Table508Panel table508Panel = null;
   /**
    * Kept so that TabChangeListener can tell the standard tab apart by identity and so that the
    * advanced panel can copy its preferred size.
    */
   JPanel     standardPanel = null;

   // true if the dialog has beed closed with ok
   boolean accepted = false;

   // container to hold 508 info related to the table (also to the
   // row and column structure)
   Map        section508Info = null;
   /**
    * Creates an instance of the dialog.
    */
   public TableAttributesDialog() {
      // The spinners and color buttons stay null here; the spinners are created by the EditDialog
      // constructor and the buttons by showDialog.
      super();

      captionField.addKeyListener(new NameKeyFilter());
      bgColorButton = null;
      borderColorButton = null;

      cellPaddingSpinner = null;
      cellSpacingSpinner = null;
      borderSpinner = null;
      // widthField must exist before the EditDialog is built, because createStandardPanel adds it
      // to the layout and gives it a key listener and the focus policy returns it.
      widthField = new JTextField("", 4);

      colorChooser = null;

      accepted = false;
   }

   /**
    * Adds or replaces one CSS declaration in the "style" entry of the given map. With no style
    * yet, the entry becomes "width: 50%" for key "width" and value "50%"; otherwise the
    * styleParser merges the declaration into the existing text.
    */
   void appendStyleProperty( String key, String value, Hashtable styleContainer) {
      String          oldStyle = (String)styleContainer.get("style");
      if ( oldStyle == null) {
         styleContainer.put( "style", key + ": " + value);
      } else {
         oldStyle = styleParser.appendDeclaration( oldStyle, key + ": " + value);
         styleContainer.put( "style", oldStyle);
      }
   }

   /**
    * Works only on tableAttributes. If removeDeclaration returns null, the whole "style" entry is
    * dropped rather than being stored as null, which a Hashtable would reject.
    */
   void removeStyleProperty( String key) {
      String newStyle = null;
      String oldStyle = (String)tableAttributes.get("style");
      if ( oldStyle != null) {
         newStyle = styleParser.removeDeclaration( oldStyle, key);
         if ( newStyle == null) {
            tableAttributes.remove( "style");
         } else {
            tableAttributes.put( "style", newStyle);
         }
      }
   }

   /**
    * Shows the dialog.
    * @return true if the user hit the ok button, false if he canceled the dialog
    */
   public boolean showDialog(){

      // Every property read below must have been set by the caller, because tableAttributes,
      // cellAttributes and section508Info are dereferenced without null checks.
      application = (Application) this.getProperty("application");

      Color tmpColor = null;
      Object color = null, bgc = null;
      tableAttributes = (Hashtable)this.getProperty("tableAttributes");
      cellAttributes = (Hashtable)this.getProperty("cellAttributes");
      section508Info = (Map)this.getProperty("section508info");
      // A missing or undecodable bgcolor leaves tmpColor null, which clears the button and so
      // shows no background color.
      bgc = ((BeanRegistry)this.getProperty("bean")).decodeValue( (String)tableAttributes.get("bgcolor"));
      if ( bgc != null)
         tmpColor = ColorUtil.parseColor( (String)bgc);

      if (bgColorButton == null)
         bgColorButton = new ColorButton( application);
      bgColorButton.setColor(tmpColor);


      if (borderColorButton == null)
         borderColorButton = new ColorButton( application);
      // Reset on every call because an earlier call may have disabled the button when its border
      // sides had mixed colors.
      borderColorButton.setColor( (Color) null);
      borderColorButton.setEnabled( true);
      bgc = ((BeanRegistry)this.getProperty("bean")).decodeValue( (String)tableAttributes.get("bordercolor"));

      if (bgc != null)
         color = (Color)ColorUtil.parseColor( (String)bgc);

      // The edit dialog is built only once; later calls give it a 508 panel on their section508Info
      // and an advanced tab on their tableAttributes. Its constructor wires listeners to
      // bgColorButton and borderColorButton and reads section508Info, so both buttons and
      // section508Info must be set before this line.
      if (editDialog == null)
         editDialog = new EditDialog( (Frame)getProperty("frame"),
                                      ((LangBase)getProperty("langbase")).getString("TPT"));
      else {
         // On later calls the 508 panel is rebuilt from this call's section508Info and put into
         // tab 1, so data from the previous table is not shown again.
         int [] rowColCount = (int[])section508Info.get("rowcolcount");
         table508Panel = new Table508Panel( application, rowColCount[0],
                                            rowColCount[1],
                                            (boolean[][])section508Info.get("validcellsinfo"),
                                            (String[][])section508Info.get("cellids"),
                                            (String)section508Info.get("summary"));
         int [] rowColHeader = (int[])section508Info.get("rowcolheader");
         table508Panel.setRowHeaderCount( rowColHeader[0]);
         table508Panel.setColumnHeaderCount( rowColHeader[1]);
         table508Panel.setPreferredSize(new Dimension(250,100));
         table508Panel.setParentDialog( editDialog);
         editDialog.tabs.setComponentAt( 1, table508Panel);
         // advancedPanel is non-null only when layoutAdvanced succeeded, so a new panel on the
         // current tableAttributes replaces tab 2 only in that case.
         if (advancedPanel != null) {
            advancedPanel = new AdvancedPanel( application, tableAttributes, "table");
            advancedPanel.setPreferredSize( standardPanel.getPreferredSize());
            editDialog.tabs.setComponentAt( 2, advancedPanel);
         }
      }


      // parse the style attribute to see, if a uniform color for the borders is used
      String       commonBorderColor = null;
      String       style = (String)tableAttributes.get("style");
      Map          styleMap = new HashMap();

      // The common border color comes from the four per-side style declarations, not from the
      // "bordercolor" attribute.
      if ( style != null) {
         styleMap = styleParser.parseStyle( style);
         commonBorderColor = editDialog.findCommonBorderColor( styleMap);
      }
      if ( commonBorderColor != null) {
         // With "mixed" colors the button is disabled so that it does not show one color for all
         // sides; that also keeps the per-side colors when the dialog is accepted.
         if ( commonBorderColor.equals( "mixed"))
            borderColorButton.setEnabled( false);
         else {
            color = (Color)ColorUtil.parseColor( commonBorderColor);
            borderColorButton.setColor( (Color)color);
         }
      }

      // The "valign" entry is a Vector of the encoded value at index 0 and a Boolean at
      // VALIGN_DEFAULT; with no entry the box is checked and index 0, the default, is selected.
      Vector tmpVector = (Vector)cellAttributes.get("valign");
      if (tmpVector != null){
         // The flag must be the Boolean.TRUE instance itself, because == compares references here.
         if ((Boolean)tmpVector.elementAt(VALIGN_DEFAULT) == Boolean.TRUE) {
            valignCheckBox.setSelected(true);
            valignCheckBox.setForeground(Color.black);
            valignBox.setEnabled(true);
            // Decoded values map to the valignBox items in the order built in createStandardPanel:
            // default, top, middle, bottom, baseline. A null or unknown value selects the default
            // item.
            String valignvalue = ((BeanRegistry)this.getProperty("bean")).decodeValue( (String)(tmpVector.elementAt(0)));

            if (valignvalue == null)
               valignBox.setSelectedIndex(0);
            else if (valignvalue.equals("top"))
               valignBox.setSelectedIndex(1);
            else if (valignvalue.equals("middle"))
               valignBox.setSelectedIndex(2);
            else if (valignvalue.equals("bottom"))
               valignBox.setSelectedIndex(3);
            else if (valignvalue.equals("baseline"))
               valignBox.setSelectedIndex(4);
            else
               valignBox.setSelectedIndex(0);
         } else {
            // Gray, together with the cleared box, marks "not set" so that the accept path leaves
            // cellAttributes unchanged unless the user toggles the box.
            valignCheckBox.setSelected(false);
            valignCheckBox.setForeground(Color.gray);
            valignBox.setEnabled(false);
         }
      } else {
         valignCheckBox.setSelected(true);
         valignCheckBox.setForeground(Color.black);
         valignBox.setEnabled(true);
         valignBox.setSelectedIndex( 0); // default - do not set the attribute "valign"
      }

      String strVal = ((BeanRegistry)this.getProperty("bean")).decodeValue( (String)tableAttributes.get("border"));
      String cellpadding = ((BeanRegistry)this.getProperty("bean")).decodeValue( (String)tableAttributes.get("cellpadding"));
      String cellspacing = ((BeanRegistry)this.getProperty("bean")).decodeValue( (String)tableAttributes.get("cellspacing"));
      // A width in the style declaration wins over the plain "width" attribute, so "width: 80%" in
      // the style with width="500" loads as 80 and PC.
      String width = ((String)styleMap.get("width") != null) ? (String)styleMap.get("width") : ((BeanRegistry)this.getProperty("bean")).decodeValue( (String)tableAttributes.get("width"));
      String palignVal = ((BeanRegistry)this.getProperty("bean")).decodeValue( (String)tableAttributes.get("align"));

      // The spinners use a SpinnerListModel of "" and "0" to "100". A value outside that list,
      // such as "150" or "2px", makes setValue throw, and the spinner falls back to the empty
      // entry. A missing value shows the empty entry too.
      if (strVal != null){
         try{
         borderSpinner.setValue(strVal);
         }
         catch(Exception e){
            borderSpinner.setValue("");
         }
      } else
         borderSpinner.setValue("");
      if (cellpadding != null){
         try{
         cellPaddingSpinner.setValue(cellpadding);
         }
         catch(Exception e){
            cellPaddingSpinner.setValue("");
         }
      } else
         cellPaddingSpinner.setValue("");
      if (cellspacing != null){
         try{
         cellSpacingSpinner.setValue(cellspacing);
         }
         catch(Exception e){
            cellSpacingSpinner.setValue("");
         }
      } else
         cellSpacingSpinner.setValue("");

   // A non-editable JComboBox ignores setSelectedItem for a value that is not in its list;
   // editable mode lets the unit string be shown even when the box holds only one unit, and it is
   // switched off again right after.
   widthUnitBox.setEditable(true);
   if (width != null){
     if (width.length() == 0) {

         // An empty width clears the field and leaves the unit selection as it was.
         widthField.setText("");

     } else if (width.indexOf("%") == -1){ //width in px

         // Any width without "%" counts as pixels and goes through NumberUtil.parseIntValue with 0
         // as the second argument before it is shown.
         int wi = NumberUtil.parseIntValue(width, 0);
         widthUnitBox.setSelectedItem( ((LangBase)getProperty("langbase")).getString("PX"));
         widthField.setText(Integer.toString(wi));
      }
      else{

         // "50%" becomes the text "50" with the PC unit selected.
         widthUnitBox.setSelectedItem( ((LangBase)getProperty("langbase")).getString("PC"));
         widthField.setText( width.substring(0, width.indexOf("%")));
      }
   } else
     widthField.setText("");
   widthUnitBox.setEditable(false);

      // A null caption means the table has none: the caption controls are disabled and the caption
      // align entry is not read.
      String caption = (String)this.getProperty("caption");

      if( caption != null ){
         captionCheckBox.setSelected( true);
         captionField.setEnabled( true);

         captionField.setText( caption);


         // The caption align values map to the captionAlignBox item order: default, left, right,
         // top, bottom; null and unknown values select the default item.
         caption = (String)this.getProperty("captionalign");
         if (caption == null)
            captionAlignBox.setSelectedIndex(0);
         else if (caption.equals("left"))
            captionAlignBox.setSelectedIndex(1);

         else if (caption.equals("right"))
            captionAlignBox.setSelectedIndex(2);
         else if (caption.equals("top"))
            captionAlignBox.setSelectedIndex(3);
         else if (caption.equals("bottom"))
            captionAlignBox.setSelectedIndex(4);
         else
            captionAlignBox.setSelectedIndex(0);
         captionAlignLabel.setEnabled(true);
         captionAlignBox.setEnabled(true);
     }  else {
            captionCheckBox.setSelected( false);
            captionField.setEnabled(false);
            captionAlignLabel.setEnabled(false);
            captionAlignBox.setEnabled(false);
    }

    // A non-null align other than left, center or right selects nothing new, so the box keeps its
    // previous selection: index 0 on the first call, otherwise the choice from the last call.
    if (palignVal != null){
      if (palignVal.equals("left")){
         alignBox.setSelectedIndex( 1);
      }
      else if (palignVal.equals("center")){
         alignBox.setSelectedIndex( 2);
      }
      else if (palignVal.equals("right")){
         alignBox.setSelectedIndex( 3);
      }
    }
    else
       alignBox.setSelectedIndex( 0);

    // Hidden first so that centering on the frame happens before the dialog is shown again.
    editDialog.setVisible( false);
    CustomDialogUtil.centerOnComponent( (Frame)this.getProperty("frame"), editDialog);

    widthField.requestFocus();

    // Reset before the modal show, which blocks until OK, Enter, Escape, Cancel or closing
    // disposes the dialog; only the OK and Enter paths set it to true.
    accepted = false;
    editDialog.show();

    if(accepted){
      // The empty spinner entry means "no border attribute", so the key is removed instead of
      // storing an empty value.
      if ((((String)(borderSpinner.getValue())).equals("")))
         tableAttributes.remove("border");
      else
         tableAttributes.put("border", ((BeanRegistry)this.getProperty("bean")).encodeValue( (String)borderSpinner.getValue()));

      // validateInput has already rejected non-numeric text, so a non-blank field here holds a
      // positive integer, at most 100 when PC is selected.
      if ( widthField.getText().trim().length() > 0) {

         style = (String) tableAttributes.get("style");
         styleMap = null;
         if (style != null)
            styleMap = styleParser.parseStyle( style);

         // viaStyle is true when the PX unit is selected; in that case no "%" is added to buffer.
         String  buffer = ((BeanRegistry) this.getProperty( "bean")).encodeValue( new String(widthField.getText()));
         boolean viaStyle = widthUnitBox.getSelectedItem().equals( ((LangBase) getProperty("langbase")).getString("PX"));

         if ( ! viaStyle) {

            buffer = buffer + "%";
         }

         // The width goes into the style when the application uses style widths or the style
         // already has one. For example, "300" with PX puts "width: 300px" into the style and
         // "300" into any existing width attribute, and usesStyleWidth then removes that
         // attribute.
         if ( application.usesStyleWidth() || (styleMap != null && styleMap.get( "width") != null)) {
            appendStyleProperty( "width", viaStyle ? buffer + "px" : buffer, tableAttributes);
            if ( tableAttributes.get( "width") != null)
               tableAttributes.put( "width", buffer);
            if ( application.usesStyleWidth())
              tableAttributes.remove( "width");
         } else {
            tableAttributes.put( "width", buffer);
         }

      } else if ( width != null && width.length() > 0) {
          removeStyleProperty( "width:" + width);
          tableAttributes.remove( "width");
      }

      if ((((String)(cellPaddingSpinner.getValue())).equals("")))
         tableAttributes.remove("cellpadding");
      else
         tableAttributes.put("cellpadding", ((BeanRegistry)this.getProperty("bean")).encodeValue( (String)cellPaddingSpinner.getValue()));

      if ((((String)(cellSpacingSpinner.getValue())).equals("")))
         tableAttributes.remove("cellspacing");
      else
         tableAttributes.put("cellspacing", ((BeanRegistry)this.getProperty("bean")).encodeValue( (String)cellSpacingSpinner.getValue()));

      // A cleared background button removes bgcolor; otherwise the color is stored as an encoded
      // hex string.
      if (bgColorButton.getColor() == null)
         tableAttributes.remove("bgcolor");
      else
         tableAttributes.put("bgcolor", ((BeanRegistry)this.getProperty("bean")).encodeValue( ColorUtil.toHexString((Color)bgColorButton.getColor())));

      // The chosen border color is written as one "border-color" declaration.
      if( borderColorButton.getColor() != null) {
         String    borderColorValue = ((BeanRegistry)this.getProperty("bean")).encodeValue( ColorUtil.toHexString(
                                                 (Color)borderColorButton.getColor()));
         String    oldStyle = (String)tableAttributes.get("style");

         if ( oldStyle == null) {
            tableAttributes.put("style", "border-color:" + borderColorValue);
         } else {
            oldStyle = styleParser.appendDeclaration( oldStyle, "border-color:" + borderColorValue);
            tableAttributes.put("style", oldStyle );

         }
      } else {
         // A cleared button removes a single common color. A mixed color with the button still
         // disabled fails both tests, so the per-side colors stay; a chooser pick re-enables the
         // button and then takes the other path.
         if (( commonBorderColor != null) && ( ! commonBorderColor.equals( "mixed") || (borderColorButton.isEnabled()))) {
            removeStyleProperty( "border-color:" + commonBorderColor);
         }
      }
      // Index 0, the default item, stores an encoded empty string rather than removing "align";
      // align stays null only when nothing is selected.
      String align = null;
      switch (alignBox.getSelectedIndex()) {
         case 0: {align = ""; break;}
         case 1: {align = "left"; break;}
         case 2: {align = "center"; break;}
         case 3: {align = "right"; break;}
      }

      if (align != null)
         tableAttributes.put("align", ((BeanRegistry)this.getProperty("bean")).encodeValue( align));

      // The item listener sets the foreground to black on every toggle, so this block runs for
      // every valign state except an untouched "not set" one loaded by showDialog.
      if (valignCheckBox.getForeground() != Color.gray) {
         if (! valignCheckBox.isSelected()){
            // Unchecking clears the value but sets the flag to TRUE; this is done only when the
            // table already had a valign Vector.
            if (tmpVector != null) {
               tmpVector.setElementAt(null, 0);
               tmpVector.setElementAt(Boolean.TRUE, VALIGN_DEFAULT);
               cellAttributes.put("valign", tmpVector);
            }
         } else {
            // Checked with the default item selected leaves valign null, and that null is passed
            // to encodeValue as the stored value.
            String valign = null;
            switch (valignBox.getSelectedIndex()) {
               case 1: {valign = "top"; break;}
               case 2: {valign = "middle"; break;}
               case 3: {valign = "bottom"; break;}
               case 4: {valign = "baseline"; break;}
            }
            tmpVector = new Vector();
            tmpVector.addElement( ((BeanRegistry)this.getProperty("bean")).encodeValue( valign));
            tmpVector.addElement(Boolean.TRUE);
            cellAttributes.put("valign", tmpVector);
         }
      }


      // Caption align index 0, the default item, stores a null "captionalign".
      if (captionCheckBox.isSelected()){
         this.setProperty("caption", captionField.getText());
         String captionAlign = null;
         switch (captionAlignBox.getSelectedIndex()) {
            case 1: {captionAlign = "left"; break;}
            case 2: {captionAlign = "right"; break;}
            case 3: {captionAlign = "top"; break;}
            case 4: {captionAlign = "bottom"; break;}
         }
         this.setProperty( "captionalign", captionAlign);
      }
      else{
         this.setProperty("caption", null);
         this.setProperty("captionalign", null);
      }

      // Header counts are boxed into Integers. cellids[0] holds the row ids and cellids[1] the
      // column ids; each is put only when present, and so is the summary.
      Hashtable section508Attrs = new Hashtable();
      section508Attrs.put("rowheader", new Integer(table508Panel.getRowHeaderCount()));
      section508Attrs.put("colheader", new Integer(table508Panel.getColumnHeaderCount()));
      String[][][] cellids = table508Panel.getCellIds();
      if (cellids != null){
         if (cellids[0] != null)
           section508Attrs.put("508rowid", cellids[0]);
         if (cellids[1] != null)
           section508Attrs.put("508colid", cellids[1]);
      }

      if (table508Panel.getSummary() != null)
         section508Attrs.put("summary", table508Panel.getSummary());

      setProperty("section508table", section508Attrs);
    }
    return accepted;
  }



   /** An edit dialog for table attributes.*/
  class EditDialog extends JDialog implements ActionListener, KeyListener {

    /**
     * Both buttons are created in createButtonPanel and share this dialog as their action and key
     * listener.
     */
    JButton okButton = null;
    JButton cancelButton = null;
    
    /**
     * Tab 0 is the standard panel, tab 1 the 508 panel and, when the advanced layout succeeds, tab
     * 2 the advanced panel; showDialog and validateInput use these indexes.
     */
    JTabbedPane tabs;

    /**
     * Reused as a scratch reference while each spinner's text field is set up in
     * createStandardPanel.
     */
    JFormattedTextField  editorField;

    /**
     * Set from Application.supportsAdvancedTable in the constructor and decides which layout is
     * built.
     */
    private boolean advancedEnabled = false;
    
    /**
     * Returns false after showing one ErrorDialog for the first problem found. "150" with PC gives
     * WLIP2, "0" with PX gives WGTZ, and "abc" gives WV. An empty field skips the width checks
     * entirely.
     */
    private boolean validateInput() {
    	if (!widthField.getText().equals("")) {
    		try {
    			// Text of only spaces passes the empty check above but trims to "", so valueOf
    			// throws and the WV message is shown.
    			Integer i = Integer.valueOf(widthField.getText().trim());
    			if ( widthUnitBox.getSelectedItem().equals(((LangBase)getProperty("langbase")).getString("PC"))) {
    				if ((i.intValue() > 100) || (i.intValue() <= 0)) {
    					errorDialog = new ErrorDialog( (Application) getProperty("application"), ((LangBase)getProperty("langbase")).getString("WTL"), ((LangBase)getProperty("langbase")).getString("WLIP2"));
    					errorDialog.show();
    					return false;
    				}
    			} else if (i.intValue() <= 0){
    				errorDialog = new ErrorDialog( (Application) getProperty("application"), ((LangBase)getProperty("langbase")).getString("WTL"), ((LangBase)getProperty("langbase")).getString("WGTZ"));
    				errorDialog.show();
					return false;
    			}
    		} catch (NumberFormatException e) {
    			errorDialog = new ErrorDialog( (Application) getProperty("application"), ((LangBase)getProperty("langbase")).getString("WTL"), ((LangBase)getProperty("langbase")).getString("WV"));
    			errorDialog.show();
    			return false;
    		}
    	}

    	// The 508 panel checks its own input; on failure the dialog switches to tab 1 so the user
    	// sees the fields concerned.
    	if (! table508Panel.validate( application)) {
    		tabs.setSelectedIndex(1);
    		errorDialog = new ErrorDialog( (Application) getProperty("application"), ((LangBase)getProperty("langbase")).getString("WTL"), table508Panel.getErrorMessage());
    		errorDialog.show();
    		return false;
    	}

    	return true;
    }


    /** Creates a new edit dialog of the choosen frame and with a specific title 
     * @param      parent   the root frame
     * @param      title    the name of the dialog */
    EditDialog(Frame parent, String title ) {

      // Modal, so showDialog's call to show() blocks until this dialog is disposed.
      super(parent, title, true);

      // Closing the window only disposes, so accepted stays false and nothing is written back.
      this.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      });
      this.addKeyListener(this);

      // spinner values: empty entry followed by "0" to "100"
      Vector numbers = new Vector();
      numbers.add(0, new String(""));

      // Entry i + 1 holds the string of i, so the list is "", "0", "1", ..., "100": 102 entries
      // with the empty string first.
      for (int i = 0; i < 101; i++) {
        numbers.add(i + 1, new Integer(i).toString());
      }

      // A SpinnerListModel starts at the first list entry, so each spinner starts on the empty
      // value.
      borderSpinner = new JSpinner(new SpinnerListModel(numbers));
      cellPaddingSpinner = new JSpinner(new SpinnerListModel(numbers));
      cellSpacingSpinner = new JSpinner(new SpinnerListModel(numbers));

      this.getContentPane().setLayout(new BorderLayout());

      // Application is read through getProperty here because the application field has already
      // been set by showDialog.
      advancedEnabled = ((Application)getProperty("application")).supportsAdvancedTable();
      if (advancedEnabled) {
         try {
            layoutAdvanced();
         } catch (Exception e) {
            System.out.println("DTD is null, cannot create AdvanceDialog");
            e.printStackTrace();
            layoutSimple();
         }
      } else {
         layoutSimple();
      }

      // Packed once at construction; later calls replace tab contents but do not repack.
      this.pack();
      this.setResizable(false);
    }

    private void layoutSimple() {
       this.getContentPane().add(createTabs(), BorderLayout.CENTER);
       this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * Uses the tableAttributes field, which showDialog sets before constructing this dialog. The
     * advanced panel copies the standard panel's preferred size so that switching tabs does not
     * change the dialog size.
     */
    private void layoutAdvanced() {
       advancedPanel =  new AdvancedPanel( application, tableAttributes, "table");
       // createTabs stores the new pane in the tabs field and returns that same pane, so adding to
       // tabs also adds to tabPane.
       JTabbedPane tabPane = createTabs();
       tabs.addTab( ((LangBase)getProperty( "langbase")).getString("ADV_PNL"), advancedPanel);
       advancedPanel.setPreferredSize( standardPanel.getPreferredSize());
       tabs.addChangeListener(new TabChangeListener(this));

       this.getContentPane().add(tabPane, BorderLayout.CENTER);
       this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * The standard panel is built first because it sets standardPanel and adds the spinners and
     * color buttons. The 508 panel is then built from section508Info.
     */
    JTabbedPane createTabs() {

       JPanel stdPanel = createStandardPanel();
       tabs = new JTabbedPane( JTabbedPane.BOTTOM);

       // "rowcolcount" and "rowcolheader" are int pairs read as row count and column count;
       // "validcellsinfo", "cellids" and "summary" are passed on unchanged.
       int [] rowColCount = (int[])section508Info.get("rowcolcount");
       table508Panel = new Table508Panel( application, rowColCount[0],
                                          rowColCount[1],
                                          (boolean[][])section508Info.get("validcellsinfo"),
                                          (String[][])section508Info.get("cellids"),
                                          (String)section508Info.get("summary"));

       int [] rowColHeader = (int[])section508Info.get("rowcolheader");
       table508Panel.setRowHeaderCount( rowColHeader[0]);
       table508Panel.setColumnHeaderCount( rowColHeader[1]);

       table508Panel.setPreferredSize(new Dimension(250,100));
       table508Panel.setParentDialog( this);
       tabs.addTab( ((LangBase)getProperty( "langbase")).getString("STD_PNL"), stdPanel);
       tabs.addTab( ((LangBase)getProperty( "langbase")).getString("PNL508"), table508Panel);

       tabs.addChangeListener( new TabChangeListener(this));

       tabs.addKeyListener(this);

       // Makes widthField the first focused component when the dialog opens, matching the
       // requestFocus call in showDialog.
       setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
         public Component getDefaultComponent(Container focusCycleRoot) {
           return widthField;
         }
       });

       return tabs;
    }

    /**
     * Builds the standard tab as pairs of rows: a label with gridwidth 1, then a control or
     * FlowLayout panel that ends the row with REMAINDER. The combo items added here must stay in
     * the order that the index switches in showDialog, saveToAttributes and loadFromAttributes
     * expect.
     */
    JPanel createStandardPanel() {

       standardPanel = new JPanel();

      widthField.addKeyListener(this);
      widthUnitBox.addKeyListener(this);
      cellPaddingSpinner.addKeyListener(this);
      cellSpacingSpinner.addKeyListener(this);
      borderSpinner.addKeyListener(this);
      valignCheckBox.addKeyListener(this);
      valignBox.addKeyListener(this);
      captionCheckBox.addKeyListener(this);
      captionField.addKeyListener(this);
      captionAlignLabel.addKeyListener(this);
      captionAlignBox.addKeyListener(this);
      alignBox.addKeyListener(this);
      // The color buttons get their own mouse and key listeners rather than the dialog key
      // listener, so Enter or Space on them opens the chooser instead of accepting the dialog.
      bgColorButton.addMouseListener( new ColorMouseListener( bgColorButton));
      bgColorButton.addKeyListener( new ColorKeyListener( bgColorButton));
      borderColorButton.addKeyListener( new ColorKeyListener( borderColorButton));
      borderColorButton.addMouseListener( new ColorMouseListener( borderColorButton));

      // Both branches set the foreground to black, so any toggle clears the gray "not set" mark
      // that showDialog may have set.
      valignCheckBox.addItemListener(new ItemListener(){
        public void itemStateChanged(ItemEvent e){
          if (e.getStateChange() == e.SELECTED){
            valignBox.setEnabled(true);
            valignCheckBox.setForeground(Color.black);
          }
          else {
            valignCheckBox.setForeground(Color.black);
            valignBox.setEnabled(false);
          }
        }
      });


      // The caption text, label and alignment box are enabled only while the caption box is
      // checked.
      captionCheckBox.addItemListener(new ItemListener(){
        public void itemStateChanged(ItemEvent e){
          if (e.getStateChange() == e.SELECTED){
            captionField.setEnabled(true);
            captionAlignLabel.setEnabled(true);
            captionAlignBox.setEnabled(true);
          }
          else {
            captionAlignLabel.setEnabled(false);
            captionField.setEnabled(false);
            captionAlignBox.setEnabled(false);
          }
        }
      });


      // A width unit of "percent" offers only PC and any other non-empty unit offers only PX; an
      // empty unit offers both, PC first, so index 0 is percent.
      if ( application.getWidthUnit().length() > 0) {
         if (application.getWidthUnit().equals("percent"))
            widthUnitBox.addItem( ((LangBase)getProperty("langbase")).getString("PC"));
         else
            widthUnitBox.addItem( ((LangBase)getProperty("langbase")).getString("PX"));
      } else {
         widthUnitBox.addItem( ((LangBase)getProperty("langbase")).getString("PC"));
         widthUnitBox.addItem( ((LangBase)getProperty("langbase")).getString("PX"));
      }
      widthUnitBox.setSelectedIndex(0);

      // Item order: default, left, center, right, matching indexes 0 to 3 of the align switches.
      alignBox.addItem( ((LangBase)getProperty("langbase")).getString("DFL"));
      alignBox.addItem( ((LangBase)getProperty("langbase")).getString("LFT"));
      alignBox.addItem( ((LangBase)getProperty("langbase")).getString("CTR"));
      alignBox.addItem( ((LangBase)getProperty("langbase")).getString("RGT"));
      alignBox.setSelectedIndex(0);
      valignBox.addItem( ((LangBase)getProperty("langbase")).getString("DFL"));
      valignBox.addItem( ((LangBase)getProperty("langbase")).getString("TOP"));
      valignBox.addItem( ((LangBase)getProperty("langbase")).getString("MDL"));
      valignBox.addItem( ((LangBase)getProperty("langbase")).getString("BTM"));
      valignBox.addItem( ((LangBase)getProperty("langbase")).getString("BLN"));
      valignBox.setSelectedIndex(0);


      // Caption align item order: default, left, right, top, bottom, matching the captionAlign
      // switch in showDialog.
      captionAlignBox.addItem( ((LangBase)getProperty("langbase")).getString("DFL"));
      captionAlignBox.addItem( ((LangBase)getProperty("langbase")).getString("LFT"));
      captionAlignBox.addItem( ((LangBase)getProperty("langbase")).getString("RGT"));
      captionAlignBox.addItem( ((LangBase)getProperty("langbase")).getString("TOP"));
      captionAlignBox.addItem( ((LangBase)getProperty("langbase")).getString("BTM"));
      captionAlignBox.setSelectedIndex(0);



      GridBagLayout        gbl = new GridBagLayout();
      GridBagConstraints   gbc = new GridBagConstraints();
      standardPanel.setLayout(gbl);

      JLabel l1 = new JLabel(((LangBase)getProperty("langbase")).getString("TW"));

      gbc.gridwidth = 1;
      gbc.insets = new Insets(3, 3, 1, 1);
      // Widthfield
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbl.setConstraints(l1, gbc);
      standardPanel.add(l1);

      FlowLayout Lm1 = new FlowLayout( FlowLayout.LEFT);
      Lm1.setHgap(2);
      Lm1.setVgap(0);

      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridwidth = GridBagConstraints.REMAINDER;

      JPanel temp = new JPanel(Lm1);
      temp.add(widthField);
      temp.add(widthUnitBox);
      gbl.setConstraints(temp, gbc);
      standardPanel.add(temp);

      JLabel l2 = new JLabel(((LangBase)getProperty("langbase")).getString("BLW"));

      gbc.insets = new Insets(1, 3, 3, 1);
      gbc.gridwidth = 1;
      gbc.weightx = 0.0;
      gbl.setConstraints(l2, gbc);


      standardPanel.add(l2);


      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;

      JPanel t1 = new JPanel(Lm1);

      // Border Spinner
      editorField = this.getSpinnerTextField( borderSpinner);
      if (editorField != null) {
         editorField.setColumns(2);
         editorField.setHorizontalAlignment(JTextField.RIGHT);
      }

      t1.add(borderSpinner);
      gbl.setConstraints(t1, gbc);
      standardPanel.add(t1);

      JLabel l21 = new JLabel(((LangBase)getProperty("langbase")).getString("TA"));

      gbc.insets = new Insets(1, 3, 3, 1);
      gbc.gridwidth = 1;
      gbc.weightx = 0.0;
      gbl.setConstraints(l21, gbc);
      standardPanel.add(l21);

      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 1.0;
      gbl.setConstraints(alignBox, gbc);
      standardPanel.add( alignBox);

      Separator bev2 = new Separator();

      // The separator width is the width label text plus the first unit item, both in the label's
      // font, plus 160 pixels; the same width is used for the second separator.
      FontMetrics fm = l1.getFontMetrics(l1.getFont());
      int i = fm.stringWidth(l1.getText());
      i = i + fm.stringWidth( (String) widthUnitBox.getItemAt(0));
      i = i + 160;

      gbc.fill = GridBagConstraints.HORIZONTAL;


      bev2.setSize(i,5);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.insets = new Insets(1, 0, 3, 0);
      gbc.weightx = 0;
      gbl.setConstraints(bev2, gbc);
      standardPanel.add(bev2);



      gbc.fill = GridBagConstraints.NONE;

      JLabel l24 = new JLabel(((LangBase)getProperty("langbase")).getString("CP"));

      l24.setSize(l2.getSize());

      gbc.insets = new Insets(3,3,1,1);
      gbc.gridwidth = 1;
      gbl.setConstraints(l24, gbc);
      standardPanel.add(l24);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      JPanel p3 = new JPanel(Lm1);

      // Padding Spinner
      editorField = this.getSpinnerTextField( cellPaddingSpinner);
      if (editorField != null) {
         editorField.setColumns(2);
         editorField.setHorizontalAlignment(JTextField.RIGHT);
      }

      p3.add(cellPaddingSpinner);
      gbl.setConstraints(p3, gbc);
      standardPanel.add(p3);

      JLabel l25 = new JLabel(((LangBase)getProperty("langbase")).getString("CS"));

      l25.setSize(l2.getSize());
      gbc.insets = new Insets(1, 3, 3, 1);
      gbc.gridwidth = 1;
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbl.setConstraints(l25, gbc);
      standardPanel.add(l25);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      JPanel p4 = new JPanel(Lm1);

      // Spacing Spinner
      editorField = this.getSpinnerTextField( cellSpacingSpinner);
      if (editorField != null) {
         editorField.setColumns(2);
         editorField.setHorizontalAlignment(JTextField.RIGHT);
      }

      p4.add(cellSpacingSpinner);
      gbl.setConstraints(p4, gbc);
      standardPanel.add(p4);
      gbc.gridwidth = 1;
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      valignCheckBox.setText(((LangBase)getProperty("langbase")).getString("TVAL"));

      gbc.insets = new Insets(3,3,3,0);
      gbl.setConstraints(valignCheckBox, gbc);
      standardPanel.add( valignCheckBox);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      gbc.insets = new Insets(3,4,3,0);

      // now its choicebox
      gbl.setConstraints(valignBox, gbc);
      standardPanel.add( valignBox);

      Separator bev3 = new Separator();
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      bev3.setSize(i,5);
      gbc.insets = new Insets(1, 0, 3, 0);
      gbl.setConstraints(bev3, gbc);
      standardPanel.add(bev3);

      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      captionCheckBox.setText(((LangBase)getProperty("langbase")).getString("TCAPTION"));
      gbc.insets = new Insets(3,3,3,0);
      gbl.setConstraints(captionCheckBox, gbc);
      standardPanel.add(captionCheckBox);

      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      gbc.insets = new Insets(3,4,3,0);
      gbl.setConstraints(captionField, gbc);
      standardPanel.add(captionField);

      captionAlignLabel = new JLabel(((LangBase)getProperty("langbase")).getString("TCAPTIONALIGN"));

      gbc.insets = new Insets(7,3,1,1);
      gbc.gridwidth = 1;
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbl.setConstraints(captionAlignLabel, gbc);
      standardPanel.add(captionAlignLabel);

      // now its choicebox
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      gbc.insets = new Insets(3,4,3,0);
      gbl.setConstraints(captionAlignBox, gbc);
      standardPanel.add(captionAlignBox);

      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      JLabel cpl = new JLabel(((LangBase)getProperty("langbase")).getString("TABGCL"));
      cpl.setSize( l2.getSize());
      gbc.insets = new Insets(3, 3, 1, 1);
      gbl.setConstraints(cpl, gbc);
      standardPanel.add(cpl);

      JPanel cpla = new JPanel(Lm1);
      cpla.add( bgColorButton);
      gbc.insets = new Insets(3,0,0,0);
      gbc.weightx = 1.0;
      // The large weighty on the color rows takes up the extra vertical space, so the rows above
      // stay packed at the top.
      gbc.weighty = 400;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = GridBagConstraints.REMAINDER;

      gbl.setConstraints( cpla, gbc);
      standardPanel.add( cpla);

   // border color
      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      JLabel cbc = new JLabel(((LangBase)getProperty("langbase")).getString("TABBORDERCOLOR"));
      cpl.setSize( cbc.getSize());
      gbc.insets = new Insets(3, 3, 1, 1);
      gbl.setConstraints(cbc, gbc);
      standardPanel.add(cbc);

      JPanel cba = new JPanel(Lm1);
      cba.add( borderColorButton);
      gbc.insets = new Insets(3,0,0,0);
      gbc.weightx = 1.0;
      gbc.weighty = 400;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = GridBagConstraints.REMAINDER;

      gbl.setConstraints( cba, gbc);
      standardPanel.add( cba);


      return standardPanel;
   } // end createStandardPanel

    /** Creates the panel with the buttons for this dialog.
     * @return     the created panel */
    JPanel createButtonPanel() {
      // The labels are padded with three spaces on each side for width; actionPerformed trims the
      // action command before comparing, because a JButton's action command defaults to its text.
      okButton = new JButton("   " + ((LangBase)getProperty("langbase")).getString("BTN_OK") + "   ");
      cancelButton = new JButton("   " + ((LangBase)getProperty("langbase")).getString("BTN_CANCEL") + "   ");

      okButton.addActionListener(this);
      cancelButton.addActionListener(this);

      okButton.addKeyListener( this);
      cancelButton.addKeyListener( this);

      JPanel buttons = new JPanel();
      buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
      buttons.add(okButton);
      buttons.add(cancelButton);

      return buttons;
    }


    /**
     * Returns the formatted text field of a DefaultEditor, or null after a console message for any
     * other editor type; callers skip the column and alignment setup on null.
     */
    JFormattedTextField getSpinnerTextField(JSpinner jspinner) {
        JComponent jcomponent = jspinner.getEditor();

        if (jcomponent instanceof JSpinner.DefaultEditor) {
            return ((JSpinner.DefaultEditor) jcomponent).getTextField();
        }
        else {
            System.err.println("Unexpected editor type: " + jspinner.getEditor().getClass() + " isn't a descendant of DefaultEditor");

            return null;
        }
    }

    /** Called when the ok button is pressed. Sets a flag indicating
     * that ok was pressed. It will be used by the calling method to decide
     * whether the check was canceled.
     * @param      e   the action event
     */
    public void actionPerformed(ActionEvent e) {
      // Buttons are told apart by their trimmed, case-insensitive label text, so two identical OK
      // and Cancel labels would both match OK.
      String source = new String(e.getActionCommand()).trim();
      String ok = new String(((LangBase)getProperty("langbase")).getString("BTN_OK"));
      String cancel = new String(((LangBase)getProperty("langbase")).getString("BTN_CANCEL"));
      ok  = ok.trim();
      cancel = cancel.trim();

      if (source.equalsIgnoreCase(ok)) {

         // If a tab other than the standard one is open, the advanced panel's edits are applied to
         // tableAttributes and reloaded into the standard controls, because showDialog reads only
         // the standard controls.
         if (advancedPanel != null) {

            boolean advActive = false;
            if (tabs != null) {
               if (tabs.getSelectedIndex() != 0) {
                  advActive = true;
               }
            }


            if (advActive == true) {
               advancedPanel.apply();
               loadFromAttributes();
            }
         }

         if( table508Panel != null) {
            table508Panel.applyInput();
         }

         // On failure the dialog stays open with accepted still false, so the user can correct the
         // input.
         if (validateInput()) {
            accepted = true;
            dispose();
         }
         // Runs after every OK press, whether or not validation passed. Any exception is
         // swallowed, including the NullPointerException when no color chooser has been opened yet
         // and colorChooser is still null.
         try {
            application.getPreferences().setProperty( "tabledlgbgcolor", ((ColorChooserDialog)colorChooser).saveRecentColors( ((ColorChooserDialog)colorChooser).recentColors));
            application.savePreferences();
         } catch (Exception e1){}
      }
      else if (source.equalsIgnoreCase(cancel)) {
         dispose();
      }
    }

    /** dispose the dialog without applying the changes if he
     * presses the ESC Key. */
    public void keyPressed(KeyEvent evt) {
      // Escape disposes without setting accepted, so showDialog writes nothing back.
      if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      } else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
         // Enter on any listened component except Cancel runs the same apply, reload and
         // validation steps as OK, but does not save the recent colors to the preferences. Enter
         // on Cancel only disposes.
         if (! evt.getComponent().equals(cancelButton)) {

            if (advancedPanel != null) {
               boolean advActive = false;
               if (tabs != null) {
                  if (tabs.getSelectedIndex() != 0) {
                     advActive = true;
                  }
               }

               if (advActive == true) {
                  advancedPanel.apply();
                  loadFromAttributes();
               }
            }

            if( table508Panel != null) {
               table508Panel.applyInput();
            }

            if (! validateInput()) {
               return;
            }
            accepted = true;
         }
         dispose();
      }

    }

    public void keyReleased(KeyEvent evt) {}
    
    public void keyTyped(KeyEvent evt) {}

    /**
     * Builds the style text that saveToAttributes stores: a border-color declaration, plus a width
     * declaration when style widths are in use or the style already has a width, merged into any
     * existing style. As a side effect it can remove the plain "width" attribute.
     */
    String buildStyleValue() {

       String style = (String)tableAttributes.get("style");
       Map styleMap = null;
       if( style != null){
          styleMap = styleParser.parseStyle( style);
      }

      StringBuffer styleBuffer = new StringBuffer();

      if( borderColorButton.getColor() != null){
         styleBuffer.append("border-color : ");
         styleBuffer.append(ColorUtil.toHexString(  (Color)borderColorButton.getColor()));
         styleBuffer.append(";");
      }

      if ( application.usesStyleWidth() || (styleMap != null && styleMap.get( "width") != null)) {
         // An empty width field still removes the plain width attribute when the style branch
         // applies.
         if (! widthField.getText().equals("")) {
            String widthUnitName = widthUnitBox.getSelectedItem().toString();
            String widthText = widthField.getText();

            if ( widthUnitName
                 .equals( ((LangBase)getProperty("langbase")).getString("PC"))) {
               // "50" with PC gives "width:50%; ", and "300" with PX gives "width:300px; ".
               styleBuffer.append( "width:" + widthText + "%" + "; ");
            } else {
               styleBuffer.append( "width:" + widthText + "px" + "; ");
            }

            if ( application.usesStyleWidth()) {
               tableAttributes.remove("width");
            }
         } else
            tableAttributes.remove("width");
      }

      // Returns null when neither a color nor a width was added, so saveToAttributes leaves the
      // style as it is.
      if (styleBuffer.toString().trim().length() == 0) {
         return null;
      }

      if (( style == null) || (style.trim().length() == 0)) {
         return styleBuffer.toString();
      } else {
         style = styleParser.appendDeclaration( style, styleBuffer.toString());
         return style;
      }
    }

    /**
     * Pushes the standard controls into tableAttributes so that the advanced panel, which was
     * built on that map, sees them. Values are stored as plain strings here, without the
     * encodeValue step used in showDialog.
     */
    void saveToAttributes() {
       // bgcolor is only set here and never removed, so a cleared button keeps the old value in
       // the map.
       if (bgColorButton.getColor() != null) {
          String tmp = ColorUtil.toHexString( (Color) bgColorButton.getColor());
          tableAttributes.put("bgcolor", tmp);
       }

       String style = buildStyleValue();
       if( style != null)
          tableAttributes.put("style", style);

       // The empty spinner entry removes the attribute, as in showDialog.
       if ( ! ((String) borderSpinner.getValue()).equals("")) {
          tableAttributes.put("border", (String) borderSpinner.getValue());
       } else {
          tableAttributes.remove("border");
       }

       if ( ! ((String) cellPaddingSpinner.getValue()).equals("")) {
          tableAttributes.put("cellpadding", (String) cellPaddingSpinner.getValue());
       } else {
          tableAttributes.remove("cellpadding");
       }

       if ( ! ((String) cellSpacingSpinner.getValue()).equals("")) {
          tableAttributes.put("cellspacing", (String) cellSpacingSpinner.getValue());
       } else {
          tableAttributes.remove("cellspacing");
       }

       // Only a width attribute that already exists is updated; the pixel value is stored without
       // a unit, and the percent value gets "%".
       if( tableAttributes.get( "width") != null) {

          if ( ! widthField.getText().equalsIgnoreCase("")) {
             if ( widthUnitBox.getSelectedItem()
                 .equals( ( (LangBase) getProperty("langbase")).getString("PC")))
                tableAttributes.put("width", widthField.getText() + "%");
             else
                tableAttributes.put("width", widthField.getText());
          }
       }

       String align = null;
       switch( alignBox.getSelectedIndex()){
          case 0: {
             align = "";
             break;
             }
          case 1: {
             align = "left";
             break;
             }
          case 2: {
             align = "center";
             break;
             }
          case 3: {
             align = "right";
             break;
             }
       }
       // Default alignment stores "" under "align".
       tableAttributes.put("align", align);
    }

    /**
     * The reverse of saveToAttributes: refreshes the standard controls from tableAttributes after
     * the advanced panel has applied its edits. It returns early while no map has been loaded.
     */
    void loadFromAttributes() {
       Color   borderColor = null;

       if (tableAttributes == null) {
          return;
       }

       if (tableAttributes.get("bgcolor") != null) {
          Color   bgcolor1 = ColorUtil.parseColor( (String) tableAttributes.get("bgcolor"));
          bgColorButton.setColor( bgcolor1);
       } else {
          bgColorButton.setColor( (Color) null);
       }

       // A value that is not in the spinner list, such as "150", makes setValue throw
       // IllegalArgumentException and the spinner shows the empty entry.
       if (tableAttributes.get("border") != null) {
          try {
             borderSpinner.setValue( (String) tableAttributes.get("border"));
          } catch (IllegalArgumentException e) {
             borderSpinner.setValue("");
          }
       } else {
          borderSpinner.setValue("");
       }

       if (tableAttributes.get("cellspacing") != null) {
          try {
             cellSpacingSpinner.setValue( (String) tableAttributes.get("cellspacing"));
          } catch (IllegalArgumentException e) {
             cellSpacingSpinner.setValue("");
          }
       } else {
          cellSpacingSpinner.setValue("");
       }

       if (tableAttributes.get("cellpadding") != null) {
          try {
             cellPaddingSpinner.setValue( (String) tableAttributes.get("cellpadding"));
          } catch (IllegalArgumentException e) {
             cellPaddingSpinner.setValue("");
          }
       } else {
          cellPaddingSpinner.setValue("");
       }

       // The width attribute takes precedence; widthIsSet stops the style width below from
       // overriding it.
       boolean widthIsSet = false;
       if (tableAttributes.get("width") != null) {
          String width = (String) tableAttributes.get("width");

          widthUnitBox.setEditable(true);
          if (width.indexOf("%") != -1) {
             widthUnitBox.setSelectedItem( ( (LangBase) getProperty("langbase")).
                                           getString("PC"));
             width = width.substring(0, width.indexOf("%"));
          } else {
             widthUnitBox.setSelectedItem( ( (LangBase) getProperty("langbase")).
                                           getString("PX"));
             // A pixel value such as "300px" is cut to "300"; a "%" value such as "80%" is cut to
             // "80" with PC selected.
             if ( width.trim().toLowerCase().indexOf("px") != -1)
               width = width.substring(0, width.trim().toLowerCase().indexOf("px"));
          }
          widthUnitBox.setEditable(false);
          widthField.setText(width);
          widthIsSet = true;
       } else {
          widthField.setText("");
       }

       String tmp = (String) tableAttributes.get("align");
       if (tmp != null){
         if (tmp.equals("left")){
            alignBox.setSelectedIndex( 1);
         }
         else if (tmp.equals("center")){
            alignBox.setSelectedIndex( 2);
         }
         else if (tmp.equals("right")){
            alignBox.setSelectedIndex( 3);
         }
       }
       else
          alignBox.setSelectedIndex( 0);

       // Unlike showDialog, a "mixed" result here clears the border button without disabling it.
       if ( tableAttributes.get( "style") != null) {
          String style = (String) tableAttributes.get( "style");
          Map styleMap = styleParser.parseStyle( style);
          String commonColor = findCommonBorderColor( styleMap);
          if (( commonColor != null) && (! commonColor.equalsIgnoreCase( "mixed"))) {
             borderColor = ColorUtil.parseColor( commonColor);
             borderColorButton.setColor( borderColor);
          } else {
             borderColorButton.setColor( (Color) null);
          }
          // now check if width is set
          String styleWidth = (String) styleMap.get( "width");
          // The style width is shown only when no width attribute exists. A value with neither "%"
          // nor "px" is shown unchanged with PX selected.
          if (( styleWidth != null) && ( widthIsSet == false)) {
             String width;
             widthUnitBox.setEditable(true);
             if (styleWidth.indexOf("%") != -1) {
                widthUnitBox.setSelectedItem( ( (LangBase) getProperty("langbase")).
                                              getString("PC"));
                width = styleWidth.substring(0, styleWidth.indexOf("%"));
             } else {
                widthUnitBox.setSelectedItem( ( (LangBase) getProperty("langbase")).
                                              getString("PX"));
                width = styleWidth.indexOf("px") != -1
                        ? styleWidth.substring(0, styleWidth.indexOf("px"))
                        : styleWidth;
             }
             widthUnitBox.setEditable(false);
             widthField.setText(width);
          }
       }

    }

    /*
     * Compares the border colors given in the style map.
     * If they all have the same color this method will return this color,
     * otherwise 'mixed' and null if there are no values.
     */
    String findCommonBorderColor( Map styleMap) {

      String colorBorder[] = { "border-top-color", "border-left-color",
                               "border-right-color", "border-bottom-color"};
      boolean init = true;
      String firstColor = null;

      // Each side is compared with the next one, the last with the first. A side with a color
      // whose next side differs or is missing yields "mixed".
      for (int i = 0; i < colorBorder.length; i++) {
         firstColor = (String) styleMap.get( colorBorder[i]);
         if (firstColor != null) {
            if (init == true) {
               init = false;
            }
            // Because each colored side needs an equal next side, a result is only possible when
            // all four sides are set and equal: top, left, right and bottom all "red" give "red",
            // while only top "red" gives "mixed" since left is missing.
            if (firstColor.equalsIgnoreCase( (String) styleMap.get( colorBorder[(i + 1) % colorBorder.length])) == false) {
               return "mixed";
            }
         }
      }

      // init stays true only when none of the sides has a color, and then null is
      // returned.
      if ( init == true) {
         return null;
      } else {
         // Reached only when all four sides passed, so firstColor holds the bottom side's color,
         // which equals all the others.
         return firstColor;
      }
    }


   /**
    * Synchronizes the standard, advanced and 508 panels
    * when the selected tab changes.
    */
   class TabChangeListener implements ChangeListener {

      /**
       * Kept so that the listener can call the dialog's loadFromAttributes and saveToAttributes.
       */
      private EditDialog dialog;

      TabChangeListener( EditDialog ed) {
         dialog = ed;
      }

      /**
       * Identifies the newly selected tab by comparing its component with the panel fields rather
       * than by index.
       */
      public void stateChanged( ChangeEvent ce) {
         int index = ( ( JTabbedPane) ce.getSource()).getSelectedIndex();
         Component comp = ( ( JTabbedPane) ce.getSource()).getComponentAt( index);

         // Entering the standard tab applies the advanced panel's edits and reloads them into the
         // standard controls, then commits any pending 508 input.
         if ( comp == standardPanel) {

            if (advancedPanel != null) {
               advancedPanel.apply();
               dialog.loadFromAttributes();
            }

            table508Panel.applyInput();

         } else if ( comp == advancedPanel) {

            // Entering the advanced tab commits the 508 input and writes the standard controls
            // into tableAttributes so the advanced panel can pick them up.
            table508Panel.applyInput();
            dialog.saveToAttributes();

         } else if ( comp == table508Panel) {

            // Entering the 508 tab applies the advanced panel's edits and reloads the standard
            // controls, as on the standard tab.
            if (advancedPanel != null) {
               advancedPanel.apply();
               dialog.loadFromAttributes();
            }
         }

      }
   }

   /**
    * Opens the shared color chooser for one ColorButton when the mouse is released on it, and
    * stores the chosen color back on that button.
    */
   protected class ColorMouseListener extends MouseAdapter {

      ColorButton          button;
      Color                whiteColor = new Color( 16777215);
      String               label = null;
      Object               value = null;
      String               key = null;
      Point                location = new Point();

      public ColorMouseListener( ColorButton colorButton) {
         this.button = colorButton;
      }

      public void mouseReleased( MouseEvent me) {
         button.mouseExited( null);
         // The chooser is placed at the button's left edge, just below the button on screen.
         location.x = button.getLocationOnScreen().x;
         location.y = button.getLocationOnScreen().y + button.getSize().height;
         Object tValue = button.getColor();
         // With no color set, the chooser starts on the color scheme's default background.
         if (tValue == null) {
            tValue = application.getColorScheme().getDefaultBackground();
         }
         if (colorChooser == null) {
            colorChooser = application.getDialogFactory().createColorChooser( colorChooserProps);
         }
         // The chooser's settings are set again on every open because the same instance serves
         // both buttons.
         colorChooser.setProperty("location", location);
         colorChooser.setProperty("standardcolors", application.getStandardColors());
         colorChooser.setProperty("customcolors", application.getCustomColors());
         colorChooser.setProperty("automaticcolorenabled", Boolean.TRUE);
         colorChooser.setProperty("customcolorsonly", application.isCustomColorsOnly());
         // The recent colors are then restored from "tabledlgbgcolor", the same key under which
         // actionPerformed saves them.
         colorChooser.setProperty("color", tValue);
         ( (ColorChooserDialog) colorChooser).restoreColors( "tabledlgbgcolor");
         // Only a confirmed choice changes the button; a null color clears it, and enabling
         // re-activates a border button that showDialog disabled for mixed colors.
         if( colorChooser != null)
            if( colorChooser.showDialog()){
               tValue = colorChooser.getProperty("color");
               button.setColor((tValue == null)
                                ? null
                                : (Color)tValue);
               button.setEnabled(true);
            }
         // The chooser's custom colors are copied back to the application unless the application
         // allows custom colors only.
         if ( ! application.isCustomColorsOnly()) {
            application.setCustomColors( (Vector) colorChooser.getProperty("customcolors"));
         }
      }
   }

   /**
    * Keyboard counterpart of ColorMouseListener: Enter or Space on a color button runs the same
    * chooser steps.
    */
   protected class ColorKeyListener extends KeyAdapter {

      ColorButton          button;
      Color                whiteColor = new Color( 16777215);
      String               label = null;
      Object               value = null;
      String               key = null;
      Point                location = new Point();

      public ColorKeyListener( ColorButton colorButton) {
         this.button = colorButton;
      }

      /**
       * Implements the response to a key event. The space bar and the return
       * key brings up the color chooser.
       *
       * @param keyEvent a <a>KeyEvent</a> generated by the keyboard
       */
      public void keyPressed( KeyEvent keyEvent) {
         // Other keys fall through, so Tab and arrow keys keep their normal focus handling on the
         // button.
         if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER ||
             keyEvent.getKeyCode() == KeyEvent.VK_SPACE) {
            button.mouseExited( null);
            location.x = button.getLocationOnScreen().x;
            location.y = button.getLocationOnScreen().y +
                         button.getSize().height;
            Object tValue = button.getColor();
            if (tValue == null) {
               tValue = application.getColorScheme().getDefaultBackground();
            }
            if (colorChooser == null) {
               colorChooser = application.getDialogFactory().
                              createColorChooser(colorChooserProps);
            }
            colorChooser.setProperty("location", location);
            colorChooser.setProperty("standardcolors", application.getStandardColors());
            colorChooser.setProperty("customcolors", application.getCustomColors());
            colorChooser.setProperty(
                "automaticcolorenabled", Boolean.TRUE);
            colorChooser.setProperty("customcolorsonly",
                                       application.isCustomColorsOnly());
            colorChooser.setProperty("color", tValue);
            ( (ColorChooserDialog) colorChooser).restoreColors(
                "tabledlgbgcolor");
            if (colorChooser != null)
               if (colorChooser.showDialog()) {
                  tValue = colorChooser.getProperty("color");
                  button.setColor( (tValue == null)
                                      ? null
                                      : (Color) tValue);
                  button.setEnabled(true);
               }
            if ( ! application.isCustomColorsOnly()) {
               application.setCustomColors( (Vector) colorChooser.
                   getProperty("customcolors"));
            }
         }
      }


   }

  }

} // end of TableAttributesDialog
