/*
 * Shows a modal table-properties dialog and writes the user's edits back into the maps and
 * properties it was given. showDialog reads the table attributes, cell attributes and 508 data
 * from bean properties and fills the shared controls. It shows the TableDialog modally, and if
 * accepted was set it writes the controls back into those maps and properties. TableDialog holds
 * the Standard tab, the 508 grid tab and an optional advanced attribute tab. Its TabChangeListener
 * copies values between the Standard controls and tableAttributes on each tab switch, so edits
 * made on either tab reach the other. The bean and its dialog share the control fields, accepted
 * and backgroundColorChanged; the OK and Enter handlers set accepted, and the color adapters set
 * backgroundColorChanged.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.attribute.GridEditorPanel;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.attribute.SeparatorPanel;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.tabs.ClipboardKeyHandler;
import com.dallator.eop.editor.html.StyleMerger;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.StyleImageUtil;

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

public class TablePropertiesBean extends CustomBean {
    final int STD_TAB_INDEX = 2;
    final int ADV_TAB_INDEX = 3;
    final int TAB_COUNT = 3;
    final int DEFAULT_INDEX = 1;
    final int DEFAULT_VALUE_INDEX = 1;
    /**
     * Created on the first showDialog call and reused afterwards, so the listeners attached while
     * building it stay on the shared control fields for the bean's whole life.
     */
    protected TableDialog dialog = null;
    protected MessageDialog errorDialog = null;
    
    /**
     * Created together with the bean and shared with TableDialog, which lays them out once;
     * showDialog refills them on every call before the dialog is shown.
     */
    JComboBox widthUnitBox = new JComboBox();
    JCheckBox valignEnabledBox = new JCheckBox();
    JComboBox valignBox = new JComboBox();
    JCheckBox captionEnabledBox = new JCheckBox();
    JComboBox captionAlignBox = new JComboBox();
    JComboBox alignBox = new JComboBox();
    JLabel captionAlignLabel = new JLabel();
    JTextField captionField = new JTextField();
    /**
     * Created on the first showDialog call, before the dialog is built, because buildStandardPanel
     * attaches mouse and key adapters to both buttons.
     */
    ColorButton backgroundColorButton;
    ColorButton borderColorButton;
    
    /**
     * Stay null until TableDialog's constructor creates them on a list model of "" followed by "0"
     * to "100", so showDialog may only set their values after the dialog exists.
     */
    JSpinner cellPaddingSpinner;
    JSpinner cellSpacingSpinner;
    JSpinner borderSpinner;
    
    JTextField widthField;
    
    /**
     * Passed unchanged to createColorChooserDialog when the color picker is first created.
     */
    Hashtable pickerArgs;
    /**
     * Created the first time a color button is used and then shared by both buttons;
     * actionPerformed casts it to ColorChooserBean to save its selected colors.
     */
    CustomBean colorPicker;
    
    /**
     * All five are re-read from bean properties at the start of each showDialog call;
     * tableAttributes and cellAttributes are the caller's own maps and are edited in place.
     */
    EditorSettings application;
    Hashtable tableAttributes;
    AttributeEditor advancedPanel;
    Hashtable cellAttributes;
    StyleMerger styleParser;
    /**
     * Replaced on every call after the first, so validateInput, the tab listener and the result
     * code always act on the grid shown for the current call.
     */
    GridEditorPanel cellGrid;
    JPanel standardPanel;
    /**
     * Reset to false at the start of showDialog; set to true only by the OK action or by Enter,
     * and in both cases only after validateInput passes.
     */
    boolean accepted;
    Map section508info;
    /**
     * Set on each showDialog call from whether a TEMPLATE property is present.
     */
    boolean templateMode;
    /**
     * Reset by showDialog and by loadFromAttributes; the color adapters set it when they run for
     * the button whose action command is "background-color". The accept code writes a
     * background-color style only while it is true.
     */
    boolean backgroundColorChanged;

    /**
     * Only the caption field gets the clipboard key handler here. The width field is given 4
     * columns, and the color buttons, spinners and picker are left null for showDialog and the
     * dialog constructor to create.
     */
    public TablePropertiesBean() {
        super();
        captionField.addKeyListener(new ClipboardKeyHandler());
        backgroundColorButton = null;
        borderColorButton = null;
        cellPaddingSpinner = null;
        cellSpacingSpinner = null;
        borderSpinner = null;
        widthField = new JTextField("",4);
        colorPicker = null;
        styleParser = new StyleMerger();
        accepted = false;
        templateMode = false;
        backgroundColorChanged = false;
    }
    
    /**
     * Adds one CSS declaration to the "style" entry of the given map. With no style yet it becomes
     * "name: value"; otherwise StyleMerger.merge combines the two. Example: addStyle("width",
     * "50%", attrs) on a map without a style stores "width: 50%".
     */
    void addStyle(String name, String value, Hashtable attributes) {
        String style;
        style = (String)attributes.get("style");
        if (style == null) attributes.put("style",
        name + ": " + value);
        else attributes.put("style",
        styleParser.merge(style, name + ": " + value));
    }
    
    /**
     * Takes a "property:value" text and asks StyleMerger.subtract to drop it from the style of
     * tableAttributes. Unlike addStyle, it always works on the tableAttributes field. A null
     * result removes the style entry instead of leaving it empty, and nothing happens when there
     * is no style.
     */
    void removeStyle(String property) {
        String style;
        style = (String)tableAttributes.get("style");
        if (style != null) {
            String newStyle = styleParser.subtract(style, property);
            
            if (newStyle == null)
                tableAttributes.remove("style");
            else
                tableAttributes.put("style", newStyle);
        }
    }

    /**
     * Returns whether the user accepted. It fills the controls in a fixed order: color buttons,
     * then the dialog, the style colors, valign, the spinners, width, caption and align. It then
     * shows the dialog modally and, only when it was accepted, writes every control back into
     * tableAttributes, cellAttributes and the caption and section508table properties.
     */
    @Override
    public boolean showDialog() {	
        String attributeValue, attributeValue2, attributeValue3, attributeValue4;
        String alignValue;
        String captionAlign;
        String style=null;

        Color bg=null, bdr=null;
        String bdrColor="";
        String bgColor="";
        
        // Cleared first so that a show cancelled after an earlier accepted one returns false.
        accepted=false;
        application=(EditorSettings)getProperty("application");
       
        tableAttributes=(Hashtable)getProperty("tableAttributes");
        cellAttributes=(Hashtable)getProperty("cellAttributes");
        section508info=(Map)getProperty("section508info");
        
       	// The bgcolor attribute goes through the bean's escapeText before parsing. When it is
       	// absent, bg stays null and the button shows no color.
       	attributeValue=((EditorBean)getProperty("bean")).escapeText((String)tableAttributes.get("bgcolor"));
    	if(attributeValue!=null) bg = ColorParser.parseColor(attributeValue);
    	// The button is built on the first call only; later calls reuse it and just reset its
    	// color.
    	if (backgroundColorButton==null) backgroundColorButton = new ColorButton(application);
        backgroundColorButton.setColor(bg);
        // The color adapters check this action command to tell the background button from the
        // border button.
        backgroundColorButton.setActionCommand("background-color");
    	
       	if (borderColorButton==null) borderColorButton = new ColorButton(application);
       	// Re-enabled on each call because an earlier call may have disabled it for mixed border
       	// colors.
       	borderColorButton.setEnabled(true);
       	attributeValue=((EditorBean)getProperty("bean")).escapeText((String)tableAttributes.get("bordercolor"));
    	if(attributeValue!=null) bdr = ColorParser.parseColor(attributeValue);
    	borderColorButton.setColor(bdr);
       	
       	// Reset before showing so that only a background color picked during this display counts
       	// as a change.
       	backgroundColorChanged=false;

        // The dialog is built once and reused on later calls, which give it a 508 grid on this
        // call's section508info and an advanced tab on this call's tableAttributes. It must come
        // after the color buttons and the section508info and tableAttributes lookups, because
        // building the panels attaches listeners to those buttons and reads those maps.
        if (dialog==null) {
        	dialog=new TableDialog((Frame)getProperty("frame"), ((LangBase)getProperty("langbase")).getString("TPT"));
        }
        else {
            // Rows and columns come from rowcolcount and the header counts from rowcolheader. The
            // new grid replaces tab index 1, which buildTabs filled with the 508 grid, and it
            // reports actions to the dialog just as the first grid did.
            int[] rowcolcount =(int[])section508info.get("rowcolcount");
            cellGrid=new GridEditorPanel(application, rowcolcount[0], rowcolcount[1], (boolean[][])section508info.get("validcellsinfo"), (String[][])section508info.get("cellids"), (String)section508info.get("summary"));
            int[] rowcolheaderarr =(int[])section508info.get("rowcolheader");
            cellGrid.setRowCount(rowcolheaderarr[0]);
            cellGrid.setColumnCount(rowcolheaderarr[1]);
            cellGrid.setPreferredSize(new Dimension(250, 100));
            cellGrid.addActionListener(dialog);
            dialog.tabs.setComponentAt(1, cellGrid);
            // The advanced tab at index 2 is replaced only when an advanced panel already exists;
            // when none was built, no tab is added here.
            if (advancedPanel!=null) {
                advancedPanel = new AttributeEditor(application, tableAttributes, "table");
                advancedPanel.setPreferredSize(standardPanel.getPreferredSize());
                dialog.tabs.setComponentAt(2, advancedPanel);
            }
        }
        
        String commonBorderColor=null;
        String styleBgColor = null;
        
        // The map stays an empty HashMap when there is no style, so the width lookup below works
        // either way.
        style = (String)tableAttributes.get("style");
        Map map = new HashMap();
        if(style!=null) {
            map = styleParser.parseMap(style);
            // commonBorderColor gives null when no side color is set, "mixed" when the sides
            // differ, or else the shared color.
            commonBorderColor = dialog.commonBorderColor(map);
            styleBgColor = (String)map.get("background-color");
        }

        // A style border color takes precedence over the bordercolor attribute. "mixed" disables
        // the button, and the color picker adapters re-enable it when the user picks a color.
        if(commonBorderColor!=null) {
            if (commonBorderColor.equals("mixed")) borderColorButton.setEnabled(false);
            else {
                bdr = ColorParser.parseColor(commonBorderColor);
                borderColorButton.setColor(bdr);
            }
        }
        
        // A style background color takes precedence over the bgcolor attribute. bgColor keeps the
        // style text as read.
        if (styleBgColor!=null) {
            bg = ColorParser.parseColor(styleBgColor.trim());
            backgroundColorButton.setColor(bg);
            bgColor=styleBgColor;
        }

        // The valign entry is a Vector holding the value string at index 0 and a Boolean at index
        // 1, compared here with Boolean.TRUE by reference. With no entry the checkbox is enabled
        // and set to the default item.
        Vector tempAtt = (Vector)cellAttributes.get("valign");
        
        if(tempAtt!=null) {
            if((Boolean)tempAtt.elementAt(1) == Boolean.TRUE) {
                valignEnabledBox.setSelected(true);
                valignEnabledBox.setForeground(Color.black);
                valignBox.setEnabled(true);
                
                attributeValue = ((EditorBean)getProperty("bean")).escapeText((String)tempAtt.elementAt(0));
                
                // Null or unknown values select index 0, the default item. top, middle, bottom and
                // baseline select 1 to 4, matching the order in which buildStandardPanel adds
                // valignBox's items.
                if(attributeValue==null) valignBox.setSelectedIndex(0);
                else if(attributeValue.equals("top")) valignBox.setSelectedIndex(1);
                else if(attributeValue.equals("middle")) valignBox.setSelectedIndex(2);
                else if(attributeValue.equals("bottom")) valignBox.setSelectedIndex(3);
                else if(attributeValue.equals("baseline")) valignBox.setSelectedIndex(4);
                else valignBox.setSelectedIndex(0);
            }
            else {
                valignEnabledBox.setSelected(false);
                // The gray foreground marks valign as untouched; the accept code skips writing
                // valign back while it stays gray. The checkbox's item listener sets black on any
                // toggle, which clears the mark.
                valignEnabledBox.setForeground(Color.gray);
                valignBox.setEnabled(false);
            }
        }
        else {
            valignEnabledBox.setSelected(true);
            valignEnabledBox.setForeground(Color.black);
            valignBox.setEnabled(true);
            valignBox.setSelectedIndex(0);
        }
        
        // Attribute values pass through escapeText. Width prefers the style width over the width
        // attribute, and attributeValue4 is kept so the accept code can remove the old width when
        // the field is cleared.
        attributeValue = ((EditorBean)getProperty("bean")).escapeText((String)tableAttributes.get("border"));
        attributeValue2 = ((EditorBean)getProperty("bean")).escapeText((String)tableAttributes.get("cellpadding"));
        attributeValue3 = ((EditorBean)getProperty("bean")).escapeText((String)tableAttributes.get("cellspacing"));
        attributeValue4 = (String)(map.get("width")) != null ? (String)(map.get("width")) : ((EditorBean)getProperty("bean")).escapeText((String)tableAttributes.get("width"));
        alignValue = ((EditorBean)getProperty("bean")).escapeText((String)tableAttributes.get("align"));
        
        // Set the values to the values we collect from the source code
        if ( attributeValue != null)
            try {
                // SpinnerListModel rejects values that are not in its list with
                // IllegalArgumentException, so "1" shows 1 while "200" or "2px" falls back to "".
                // A "" spinner removes the attribute on accept.
                borderSpinner.setValue(( attributeValue));
            } catch (Exception sp) {
                borderSpinner.setValue("");
            }
        else borderSpinner.setValue("");
        
        if ( attributeValue2 != null)
            try {
                cellPaddingSpinner.setValue(( attributeValue2));
            } catch (Exception sp1) {
                cellPaddingSpinner.setValue("");
            }
        else cellPaddingSpinner.setValue("");
            
        if ( attributeValue3 != null)
            try {
                cellSpacingSpinner.setValue(( attributeValue3));
            } catch (Exception sp2) {
                cellSpacingSpinner.setValue("");
            }		
        else cellSpacingSpinner.setValue("");

        // An editable combo box accepts setSelectedItem for an item that is not in its list, so
        // the unit can be shown even when the table row align setting left out that unit. It is
        // made uneditable again right after.
        widthUnitBox.setEditable(true);
        if (( attributeValue4 ) == null || (attributeValue4).length() == 0 )
            widthField.setText("");
        else {
            int percentage = attributeValue4.indexOf("%");
            // Without a "%" the width counts as pixels, and StyleImageUtil.parseLength turns the
            // text into the integer shown in the field.
            if (percentage == -1) {
            	int pxlen = StyleImageUtil.parseLength(attributeValue4, 0);
                widthUnitBox.setSelectedItem(((LangBase)getProperty("langbase")).getString("PX"));
                widthField.setText(Integer.toString(pxlen));
            }
            else {
                widthUnitBox.setSelectedItem(((LangBase)getProperty("langbase")).getString("PC"));
                // With a "%" the text before it becomes the field value: "50%" shows "50" with the
                // item looked up under "PC".
                widthField.setText(attributeValue4.substring(0, attributeValue4.indexOf("%")));
            }
        }
        widthUnitBox.setEditable(false);
        
        // caption        
        String caption=(String)getProperty("caption");
    	// A non-null caption property means the table has a caption. The captionalign mapping
    	// follows captionAlignBox's item order: default, left, right, top, bottom.
    	if(caption!=null) {
    		captionEnabledBox.setSelected(true);
    		captionField.setEnabled(true);
    		captionField.setText(caption);
    		
    		captionAlign=(String)getProperty("captionalign");
    		if(captionAlign==null) captionAlignBox.setSelectedIndex(0);
    		else if(captionAlign.equals("left")) captionAlignBox.setSelectedIndex(1);
    		else if(captionAlign.equals("right")) captionAlignBox.setSelectedIndex(2);
    		else if(captionAlign.equals("top")) captionAlignBox.setSelectedIndex(3);
    		else if(captionAlign.equals("bottom")) captionAlignBox.setSelectedIndex(4);
    		else captionAlignBox.setSelectedIndex(0);
    		
    		captionAlignLabel.setEnabled(true);
    		captionAlignBox.setEnabled(true);
    	}
    	else {
            captionEnabledBox.setSelected(false);
            captionField.setEnabled(false);
    		captionAlignLabel.setEnabled(false);
    		captionAlignBox.setEnabled(false);
    	}
    	
    	// Table Alignment
		if(alignValue!=null) {
			// left, center and right select indexes 1 to 3. A non-null value that is none of these
			// keeps the selection left by the previous call.
			if ( alignValue.equals("left"))
				alignBox.setSelectedIndex(1);
			else if ( alignValue.equals("center"))
				alignBox.setSelectedIndex(2);	
			else if ( alignValue.equals("right"))
				alignBox.setSelectedIndex(3);
		}
		else
			alignBox.setSelectedIndex(0);
		
		// Set on every call from whether the TEMPLATE property is present.
		templateMode=(getProperty("TEMPLATE")!=null); 		
		
		// Hidden and recentered over the frame before each modal display.
		dialog.setVisible(false);
		CustomDialogUtil.centerOnComponent((Frame)getProperty("frame"), dialog);
		
		//Set Initial Focus on the Text Field
		widthField.requestFocus();
		// Modal: this call blocks until OK, Cancel, Escape, Enter or the window close disposes the
		// dialog, and everything after it runs only then.
		dialog.show();


		// return values 
		if (accepted) {           

			// Runs only after an accepted close. A "" spinner removes the border attribute; any
			// other value is written through the bean's formatText, the counterpart of the
			// escapeText used when reading.
			if(((String)borderSpinner.getValue()).equals(""))
				tableAttributes.remove("border");
			else tableAttributes.put("border", ((EditorBean)getProperty("bean")).formatText((String)borderSpinner.getValue()));

			// The style is parsed again because the advanced tab may have changed tableAttributes
			// while the dialog was open.
			if(widthField.getText().trim().length() > 0){
				style = (String)tableAttributes.get("style");
				map = null;
				if(style!=null) {
					map = styleParser.parseMap(style);
				}

				String width = ((EditorBean)getProperty("bean")).formatText(new String(widthField.getText()));
				// percent is true when the selected item is the "PX" string. "%" is appended only
				// when it is false, and the style branch adds "px" only when it is true. Example:
				// field "50" with the "PC" item gives "50%"; with the "PX" item it gives "50", or
				// "50px" in the style.
				boolean percent = widthUnitBox.getSelectedItem().equals(((LangBase)getProperty("langbase")).getString("PX")) ? true : false;
				if(percent==false) width = width + "%";
				
				// Either set the width attribute, or put the width into the style
				if (!application.isPc() && (map==null || map.get("width")==null)) {
					tableAttributes.put("width", width);
				} 
				else {
					addStyle("width",
					          percent==true ? width + "px" : width, tableAttributes);
					if (tableAttributes.get("width")!=null) 
						tableAttributes.put("width", width);
					if (application.isPc()) tableAttributes.remove("width");
				}
			}
			else if(attributeValue4!=null && attributeValue4.length()> 0) {
				// The field was cleared but the table had a width when opened, so both the style
				// declaration and the attribute are removed. Example: opened with "50%" calls
				// removeStyle("width:50%").
				removeStyle("width:" + attributeValue4);
				tableAttributes.remove("width");
			}
			
			// Cell padding and spacing follow the same "" removes, otherwise formatText rule as
			// border.
			if(((String)cellPaddingSpinner.getValue()).equals(""))
				tableAttributes.remove("cellpadding");
			else
				tableAttributes.put("cellpadding", ((EditorBean)getProperty("bean")).formatText((String)cellPaddingSpinner.getValue()));
			if(((String)cellSpacingSpinner.getValue()).equals(""))
				tableAttributes.remove("cellspacing");
			else
				tableAttributes.put("cellspacing", ((EditorBean)getProperty("bean")).formatText((String)cellSpacingSpinner.getValue()));

			// With no background color the bgcolor attribute is dropped, along with any style
			// background-color read when the dialog opened.
			if(backgroundColorButton.getColor()==null) {
				tableAttributes.remove("bgcolor");
                if (styleBgColor!=null)
					removeStyle("background-color:" + styleBgColor.trim());
			} else {
				// Only a color picked during this display is written: the bgcolor attribute is
				// replaced by a style background-color in hex. An untouched color keeps its
				// original form.
				if(backgroundColorChanged) {
					tableAttributes.remove("bgcolor");
					
					bgColor = ((EditorBean)getProperty("bean")).formatText(ColorParser.toHexString((Color)backgroundColorButton.getColor()));
					
                    style = (String)tableAttributes.get("style");
                    if(style==null) {
                        tableAttributes.put("style", "background-color:"+bgColor);
                    }
                    else {
                        String newStyle = styleParser.merge(style, "background-color:"+bgColor);
                        tableAttributes.put("style", newStyle);
                    }
	                
	            }
            }
            
            // A set border color is written as a style border-color in hex. When none is set, a
            // single shared border color read at open is removed; for "mixed" this happens only if
            // the button was enabled again.
            if (borderColorButton.getColor()!=null) {
                bdrColor = ((EditorBean)getProperty("bean")).formatText(ColorParser.toHexString((Color)borderColorButton.getColor()));
                style = (String)tableAttributes.get("style");
                if(style==null) {
                    tableAttributes.put("style", "border-color:"+ bdrColor);
                }
                else {
                    String newStyle = styleParser.merge(style, "border-color:"+ bdrColor);
                    tableAttributes.put("style", newStyle);
                }
            }
			else if (commonBorderColor!=null) {
                if (!commonBorderColor.equals("mixed") || borderColorButton.isEnabled()) {
                    removeStyle("border-color:"+ commonBorderColor);
                }
			}
            
            attributeValue=null;
            // Index 0, the default item, gives "", so an empty align attribute is still written.
            // An index outside 0 to 3 leaves attributeValue null and skips the write.
            switch(alignBox.getSelectedIndex())
            {
                case 0:
                    attributeValue="";
                    break;
                case 1:
                    attributeValue="left";
                    break;
                case 2:
                    attributeValue="center";
                    break;
                case 3:
                    attributeValue="right";
                    break;
            }
            
            if (attributeValue!=null) {
            	tableAttributes.put("align", ((EditorBean)getProperty("bean")).formatText(attributeValue));
            }
            
			// valign is written back only when the checkbox is no longer gray. Unchecked, the
			// existing Vector gets a null value and TRUE in place; checked, a new Vector holds the
			// formatted value, and formatText gets null for index 0.
			if(valignEnabledBox.getForeground() != Color.gray) {
                if(!valignEnabledBox.isSelected()) {
                    if(tempAtt!=null) {
                        tempAtt.setElementAt(null, 0);
                        tempAtt.setElementAt(Boolean.TRUE, 1);
                        cellAttributes.put("valign" , tempAtt);
                    }
                }
                else {
                    attributeValue = null;
                    switch(valignBox.getSelectedIndex()) {
                        case 1:
                            attributeValue="top";
                            break;
                        case 2:
                            attributeValue="middle";
                            break;
                        case 3:
                            attributeValue="bottom";
                            break;
                        case 4:
                            attributeValue="baseline";
                            break;
                    }
                    tempAtt = new Vector();
                    tempAtt.addElement( ((EditorBean)getProperty("bean")).formatText(attributeValue));
                    tempAtt.addElement(Boolean.TRUE);
                    cellAttributes.put("valign", tempAtt);
                }
            }
		
			// Checked, the caption text and the align string are published, with null for the
			// default index 0. Unchecked, both properties are set to null.
			if(captionEnabledBox.isSelected()) {
				setProperty("caption", captionField.getText());
				String captionAlignString=null;
				
				switch(captionAlignBox.getSelectedIndex()) {
					case 1:
						captionAlignString="left";
						break;
                    case 2:
                        captionAlignString="right";
                        break;
                    case 3:
						captionAlignString="top";
						break;
					case 4:
						captionAlignString="bottom";
						break;
				}
				
				setProperty("captionalign", captionAlignString);
			}
			else {
				setProperty("caption", null);
				setProperty("captionalign", null);
			}

            // A new table is built on every accept: the header row and column counts as Integer,
            // the row and column ids from getValues()[0] and [1] when present, and the summary
            // from the grid's description.
            Hashtable section508table = new Hashtable();
            section508table.put("rowheader", new Integer(cellGrid.getRowCount()));
            section508table.put("colheader", new Integer(cellGrid.getColumnCount()));
            String[][][] rowColIds = cellGrid.getValues();
            if(rowColIds!=null) {
                if(rowColIds[0]!=null) section508table.put("508rowid", rowColIds[0]);
                if(rowColIds[1]!=null) section508table.put("508colid", rowColIds[1]);
            }
            if(cellGrid.getDescription()!=null) {
                section508table.put("summary", cellGrid.getDescription());
            }
            setProperty("section508table", section508table);
		}
		
		return accepted;
	}
    
    /**
     * The modal dialog that the bean builds once. It is the ActionListener for OK, Cancel and the
     * 508 grid, and the KeyListener for most controls, so Enter and Escape work from whichever
     * control has focus.
     */
    class TableDialog extends JDialog implements ActionListener, KeyListener {
        JButton okButton=null, cancelButton=null;
        
        /**
         * Index 0 is the Standard panel, 1 the 508 grid and 2 the advanced panel when one was
         * built.
         */
        JTabbedPane tabs;
        /**
         * Reused only to right-align each spinner's editor field in turn.
         */
        JFormattedTextField spinnerEditor;
        
        private boolean advanced = false;
        
        /**
         * An empty width skips the width checks. Otherwise the trimmed text must parse as an
         * integer, within 1 to 100 for the "PC" item and above 0 for any other item. Examples:
         * "abc" shows the WV message, "150" with "PC" shows WLIP2, and "0" in pixels shows WGTZ.
         * The grid is checked next, and its failure switches to tab 1 first.
         */
        private boolean validateInput() {
            if(!widthField.getText().equals("")) {
                Integer value;
                
                try {
                    value = Integer.valueOf(widthField.getText().trim());
                } catch (NumberFormatException ex) {
                    errorDialog = new MessageDialog(
                    (EditorSettings) getProperty("application"),
                    ((LangBase)getProperty("langbase")).getString("WTL"),
                    ((LangBase)getProperty("langbase")).getString("WV")); //$NON-NLS-1$
                    errorDialog.show();
                    return false;
                }
                
                if(widthUnitBox.getSelectedItem().equals(((LangBase)getProperty("langbase")).getString("PC"))) {
                    if (value.intValue() > 100 || value.intValue() <= 0) {
                        errorDialog = new MessageDialog(
                        (EditorSettings) getProperty("application"),
                        ((LangBase)getProperty("langbase")).getString("WTL"),
                        ((LangBase)getProperty("langbase")).getString("WLIP2")); //$NON-NLS-1$
                        errorDialog.show();
                        return false;
                    }
                } else if(value.intValue() <= 0) {
                    errorDialog = new MessageDialog(
                    	(EditorSettings) getProperty("application"),
                    	((LangBase)getProperty("langbase")).getString("WTL"),
						((LangBase)getProperty("langbase")).getString("WGTZ")); //$NON-NLS-1$
					errorDialog.show();
					return false;
				}
			}
            if (!cellGrid.validate(application)) {
                tabs.setSelectedIndex(1);
                errorDialog = new MessageDialog(
                    (EditorSettings) getProperty("application"),
                    ((LangBase)getProperty("langbase")).getString("WTL"),
                    cellGrid.getError()); //$NON-NLS-1$
                errorDialog.show();
                return false;
            }
            
            return true;
        }
        
        /**
         * Modal over the frame. Closing the window disposes it without setting accepted, so
         * showDialog returns false.
         */
        TableDialog(Frame frame, String title) {
            super(frame, title, true);
            
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });
            
            addKeyListener(this);
            
            // The list is "" at index 0 and then "0" to "100" at indexes 1 to 101, 102 entries in
            // all; the loop puts the string for i at position i + 1. Each spinner gets its own
            // model built on this same Vector.
            Vector percentOptions = new Vector();
            percentOptions.add(0, new String(""));
            for(int i=0; i<101; i++) {
                percentOptions.add(i+1, Integer.valueOf(i).toString());
            }
            
            borderSpinner = new JSpinner(new SpinnerListModel(percentOptions));
            cellPaddingSpinner = new JSpinner(new SpinnerListModel(percentOptions));
            cellSpacingSpinner = new JSpinner(new SpinnerListModel(percentOptions));
            
            getContentPane().setLayout(new BorderLayout());
            
            // The advanced tab is built only when isCacheEnabled() is true. If building it throws,
            // the dialog falls back to the tabs without it.
            advanced = ((EditorSettings)getProperty("application")).isCacheEnabled();
            
            if(advanced) {                
                try {
                    buildAdvancedLayout();
                } catch (Exception e) {
                    // Can happen if there is no dtd data
                    System.out.println("DTD is null, cannot create AdvanceDialog");
                    e.printStackTrace();
                    
                    // The Standard and 508 tabs are already built, with their listeners; they are
                    // shown without the Advanced tab rather than built a second time.
                    if (tabs != null) {
                        getContentPane().add(tabs, "Center"); //$NON-NLS-1$
                        getContentPane().add(buildButtons(), "South"); //$NON-NLS-1$
                    } else {
                        buildSimpleLayout();
                    }
                }
            } else {
                buildSimpleLayout();
            }
            
            // Sized once from the components built above and not resizable afterwards.
            pack();
            setResizable(false);
        }
        
        /**
         * Builds the simple Table Properties dialog with the buttons present 
         * but without the Advanced panel. 
         */
        private void buildSimpleLayout() {
            // buildTabs returns the tabs field, so the field and the pane added here are the same
            // object.
            getContentPane().add(buildTabs(), "Center"); //$NON-NLS-1$   
            getContentPane().add(buildButtons(), "South"); //$NON-NLS-1$   
        }
        
        /**
         * Builds the Table Properties dialog from DTD info
         */
        private void buildAdvancedLayout()  {
            // The local tabs is the same object as this.tabs. The advanced panel goes in at index
            // 2 with the Standard panel's preferred size. Together with the listener buildTabs
            // added, the pane then has two TabChangeListeners, and each tab switch runs both.
            JTabbedPane tabs = buildTabs();
            advancedPanel = new AttributeEditor(application, tableAttributes, "table");
            this.tabs.addTab(((LangBase)getProperty("langbase")).getString("ADV_PNL"), advancedPanel);
            advancedPanel.setPreferredSize(standardPanel.getPreferredSize());
            
            this.tabs.addChangeListener(new TabChangeListener(this));
            
            getContentPane().add(tabs, "Center"); //$NON-NLS-1$   
            getContentPane().add(buildButtons(), "South"); //$NON-NLS-1$
        }
        
        /**
         * Builds the Standard and 508 tabs for the properties dialog
         * 
         * @return New JTabbedPane with these tabs included.
         */
        JTabbedPane buildTabs() {
            // buildStandardPanel must run first because it assigns the standardPanel field, which
            // each TabChangeListener copies into its lastComponent when it is created. The grid is
            // sized from rowcolcount, and its header counts come from rowcolheader.
            JPanel standardPanel = buildStandardPanel();
            
            tabs = new JTabbedPane(JTabbedPane.BOTTOM);
            int[] rowcolcount =(int[])section508info.get("rowcolcount"); 
            cellGrid=new GridEditorPanel(application, rowcolcount[0], rowcolcount[1], (boolean[][])section508info.get("validcellsinfo"), (String[][])section508info.get("cellids"), (String)section508info.get("summary"));
            int[] rowcolheaderarr =(int[])section508info.get("rowcolheader");
            cellGrid.setRowCount(rowcolheaderarr[0]);
            cellGrid.setColumnCount(rowcolheaderarr[1]);
            cellGrid.setPreferredSize(new Dimension(250, 100));
            cellGrid.addActionListener(this);
            
            this.tabs.addTab(((LangBase)getProperty("langbase")).getString("STD_PNL"), standardPanel);
            this.tabs.addTab(((LangBase)getProperty("langbase")).getString("PNL508"), cellGrid);
            
            tabs.addChangeListener(new TabChangeListener(this));
            tabs.addKeyListener(this);
            
            // Makes the width field the default focus when the dialog opens.
            this.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
                @Override
                public Component getDefaultComponent(Container c) {
                    return widthField;
                }
            });
            
            return this.tabs;
        }
        
        /**
         * Builds the standard Table Properties panel on the Table Properties dialog.
         */
        JPanel buildStandardPanel() {
          
            // The field is assigned here because the tab listener and showDialog's advanced-tab
            // sizing read it.
            standardPanel = new JPanel();

            // The dialog listens for keys on each control so that Enter and Escape work
            // everywhere. For the spinners it listens on their editor text fields, which hold
            // focus while the user types.
            widthField.addKeyListener(this);
            widthUnitBox.addKeyListener(this);
            spinnerTextField(cellPaddingSpinner).addKeyListener(this);
            spinnerTextField(cellSpacingSpinner).addKeyListener(this);
            spinnerTextField(borderSpinner).addKeyListener(this);
            valignEnabledBox.addKeyListener(this);
            valignBox.addKeyListener(this);
            captionEnabledBox.addKeyListener(this);
            captionField.addKeyListener(this);
            captionAlignLabel.addKeyListener(this);
            captionAlignBox.addKeyListener(this);
            alignBox.addKeyListener(this);
            
            // Both color buttons get a mouse adapter and a key adapter, and each opens the shared
            // color picker.
            backgroundColorButton.addMouseListener(new ColorMouseAdapter(backgroundColorButton));
            backgroundColorButton.addKeyListener(new ColorKeyAdapter(backgroundColorButton));
            borderColorButton.addKeyListener(new ColorKeyAdapter(borderColorButton));
            borderColorButton.addMouseListener(new ColorMouseAdapter(borderColorButton));
            
            // Both branches set black, which clears the gray mark that showDialog sets, so any
            // toggle makes the accept code write valign.
            valignEnabledBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Update the UI if the box changes state.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        valignBox.setEnabled(true);
                        valignEnabledBox.setForeground(Color.black);
                    }
                    else {
                        valignEnabledBox.setForeground(Color.black); 
                        valignBox.setEnabled(false);
                    }
                }
            });
            
            captionEnabledBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Update the UI if the box changes state.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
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
            
            // A getTableRowAlign of "percent" offers only the "PC" item, any other non-empty value
            // offers only "PX", and an empty value offers both with "PC" first. Index 0 is then
            // selected.
            if(application.getTableRowAlign().length()>0) {
                if(application.getTableRowAlign().equals("percent")) {
                    widthUnitBox.addItem(((LangBase)getProperty("langbase")).getString("PC"));
                }
                else { 
                    widthUnitBox.addItem(((LangBase)getProperty("langbase")).getString("PX"));
                }
            }
            else {
                widthUnitBox.addItem(((LangBase)getProperty("langbase")).getString("PC"));
                widthUnitBox.addItem(((LangBase)getProperty("langbase")).getString("PX"));
            }
            widthUnitBox.setSelectedIndex(0);
            
            // The item order here fixes the index mappings used by showDialog and
            // applyToAttributes: 0 is default, then left, center, right.
            alignBox.addItem(((LangBase)getProperty("langbase")).getString("DFL"));
            alignBox.addItem(((LangBase)getProperty("langbase")).getString("LFT"));
            alignBox.addItem(((LangBase)getProperty("langbase")).getString("CTR"));
            alignBox.addItem(((LangBase)getProperty("langbase")).getString("RGT"));
            alignBox.setSelectedIndex(0);
            
            // The order is default, top, middle, bottom, baseline, matching indexes 0 to 4 in
            // showDialog.
            valignBox.addItem(((LangBase)getProperty("langbase")).getString("DFL"));
            valignBox.addItem(((LangBase)getProperty("langbase")).getString("TOP"));
            valignBox.addItem(((LangBase)getProperty("langbase")).getString("MDL"));
            valignBox.addItem(((LangBase)getProperty("langbase")).getString("BTM"));
            valignBox.addItem(((LangBase)getProperty("langbase")).getString("BLN"));
            valignBox.setSelectedIndex(0);
            
            // The order is default, left, right, top, bottom, matching the captionalign indexes 0
            // to 4.
            captionAlignBox.addItem(((LangBase)getProperty("langbase")).getString("DFL"));
            captionAlignBox.addItem(((LangBase)getProperty("langbase")).getString("LFT"));
            captionAlignBox.addItem(((LangBase)getProperty("langbase")).getString("RGT"));
            captionAlignBox.addItem(((LangBase)getProperty("langbase")).getString("TOP"));
            captionAlignBox.addItem(((LangBase)getProperty("langbase")).getString("BTM"));
            captionAlignBox.setSelectedIndex(0);
        
            // One GridBagConstraints is reused for every row, so fill, anchor and weightx carry
            // over from row 0 unless a later row overwrites them.
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gc = new GridBagConstraints();
            standardPanel.setLayout(gbl);
            
            JLabel l;
            l = new JLabel(((LangBase)getProperty("langbase")).getString("TW"));
            gc.gridx = 0;
            gc.gridy = 0;
            gc.insets = new Insets(3, 3, 3, 1);
            gc.anchor = GridBagConstraints.WEST;
            gc.fill = GridBagConstraints.BOTH;
            gc.weightx = 1;
            gbl.setConstraints(l, gc);
            standardPanel.add(l);
            gc.gridx = 1;
            gc.gridy = 0;
            gc.insets = new Insets(3, 3, 3, 1);
            gbl.setConstraints(widthField, gc);
            standardPanel.add(widthField);
            gc.gridx = 2;
            gc.gridy = 0;
            // REMAINDER makes the unit box end row 0; gridwidth is set back to 1 for the next row.
            gc.gridwidth = GridBagConstraints.REMAINDER;
            gc.insets = new Insets(3, 3, 3, 1);
            gbl.setConstraints(widthUnitBox, gc);
            standardPanel.add(widthUnitBox);
            
            JLabel l2 = new JLabel(((LangBase)getProperty("langbase")).getString("BLW"));
            gc.insets = new Insets(1, 3, 3, 1);
            gc.gridx = 0;
            gc.gridy = 1;
            gc.gridwidth = 1;
            gbl.setConstraints(l2, gc);
            standardPanel.add(l2);
            spinnerEditor = spinnerTextField(borderSpinner);
            if ( spinnerEditor != null )
                spinnerEditor.setHorizontalAlignment(JTextField.RIGHT);
            gc.gridx = 1;
            gc.gridy = 1;
            gbl.setConstraints(borderSpinner, gc);
            standardPanel.add(borderSpinner);
            
            JLabel l3 = new JLabel(((LangBase)getProperty("langbase")).getString("TA"));
            gc.insets = new Insets(1, 3, 3, 1);
            gc.gridx = 0;
            gc.gridy = 2;
            gc.gridwidth = 1;
    
            gbl.setConstraints(l3, gc);
            standardPanel.add(l3);
            gc.gridx = 1;
            gc.gridy = 2;
            gc.gridwidth = 1;
            gc.insets = new Insets(1, 3, 3, 1);
            gbl.setConstraints(alignBox, gc);
            standardPanel.add(alignBox);
            
            SeparatorPanel separator = new SeparatorPanel();
            FontMetrics fm = l.getFontMetrics(l.getFont());
            // The separator width is the label text width, plus the width of the first unit item,
            // plus 160 pixels. Example: 40 + 20 + 160 gives 220.
            int width = fm.stringWidth(l.getText()) + fm.stringWidth((String)widthUnitBox.getItemAt(0)) + 160;
            separator.setSize(width, 5);
            
            gc.gridx = 0;
            gc.gridy = 3;
            gc.gridwidth = GridBagConstraints.REMAINDER;
            gc.insets = new Insets(1, 0, 3, 0);
            gbl.setConstraints(separator, gc);
            standardPanel.add(separator);
            
            JLabel l4 = new JLabel(((LangBase)getProperty("langbase")).getString("CP"));
            l4.setSize(l2.getSize());
            gc.insets = new Insets(3, 3, 1, 1);
            gc.gridx = 0;
            gc.gridy = 4;
            gc.gridwidth = 1;
            gbl.setConstraints(l4, gc);
            standardPanel.add(l4);
            spinnerEditor = spinnerTextField(cellPaddingSpinner);
            if ( spinnerEditor != null )
                spinnerEditor.setHorizontalAlignment(JTextField.RIGHT);
            gc.gridx = 1;
            gc.gridy = 4;
            gbl.setConstraints(cellPaddingSpinner, gc);
            standardPanel.add(cellPaddingSpinner);
            
            JLabel l5 = new JLabel(((LangBase)getProperty("langbase")).getString("CS"));
            l5.setSize(l2.getSize());
            gc.insets = new Insets(3, 3, 3, 1);
            gc.gridx = 0;
            gc.gridy = 5;
            gbl.setConstraints(l5, gc);
            standardPanel.add(l5);
            gc.gridx = 1;
            gc.gridy = 5;
            spinnerEditor = spinnerTextField(cellSpacingSpinner);
            if ( spinnerEditor != null )
                spinnerEditor.setHorizontalAlignment(JTextField.RIGHT);
            gbl.setConstraints(cellSpacingSpinner, gc);
            standardPanel.add(cellSpacingSpinner);
            
            gc.gridx = 0;
            gc.gridy = 6;
            valignEnabledBox.setText(((LangBase)getProperty("langbase")).getString("TVAL"));
            gc.insets = new Insets(3, 0, 3, 0);
            gbl.setConstraints(valignEnabledBox, gc);
            standardPanel.add(valignEnabledBox);
            
            gc.gridx = 1;
            gc.gridy = 6;
            gc.insets = new Insets(3, 3, 3, 1);
            gbl.setConstraints(valignBox, gc);
            standardPanel.add(valignBox);
            
            SeparatorPanel separator2 = new SeparatorPanel();
            gc.gridx = 0;
            gc.gridy = 7;
            gc.gridwidth = GridBagConstraints.REMAINDER;
            separator2.setSize(width, 5);
            gc.insets = new Insets(1, 0, 3, 0);
            gbl.setConstraints(separator2, gc);
            standardPanel.add(separator2);
            
            gc.gridx = 0;
            gc.gridy = 8;
            gc.gridwidth = 1;
            captionEnabledBox.setText(((LangBase)getProperty("langbase")).getString("TCAPTION"));
            gc.insets = new Insets(3, 0, 3, 0);
            
            gbl.setConstraints(captionEnabledBox, gc);
            standardPanel.add(captionEnabledBox);
            
            gc.gridx = 1;
            gc.gridy = 8;
            gc.insets = new Insets(3, 4, 3, 0);
            gbl.setConstraints(captionField, gc);
            standardPanel.add(captionField);
            
            // A new label replaces the one created with the field. showDialog and the caption
            // checkbox listener reach it through the field, so they act on this instance.
            captionAlignLabel = new JLabel(((LangBase)getProperty("langbase")).getString("TCAPTIONALIGN"));
            
            gc.gridx = 0;
            gc.gridy = 9;
            gc.insets = new Insets(7, 3, 1, 1);
            gbl.setConstraints(captionAlignLabel, gc);
            standardPanel.add(captionAlignLabel);
            
            gc.gridx = 1;
            gc.gridy = 9;
            gc.insets = new Insets(3, 4, 3, 0);
            gbl.setConstraints(captionAlignBox, gc);
            standardPanel.add(captionAlignBox);
            
            JLabel l6 = new JLabel(((LangBase)getProperty("langbase")).getString("TABGCL"));
            l6.setSize(l2.getSize());
            gc.gridx = 0;
            gc.gridy = 10;
            gc.insets = new Insets(3, 3, 1, 1);
            gbl.setConstraints(l6, gc);
            standardPanel.add(l6);
            
            gc.gridx = 1;
            gc.gridy = 10;
            // A large weighty makes the color rows take up extra vertical space.
            gc.weightx = 1.0;
            gc.weighty = 400.0;
            gbl.setConstraints(backgroundColorButton, gc);
            standardPanel.add(backgroundColorButton);
            
            JLabel l7 = new JLabel(((LangBase)getProperty("langbase")).getString("TABBORDERCOLOR"));
            l6.setSize(l7.getSize());
            gc.gridx = 0;
            gc.gridy = 11;
            gc.insets = new Insets(3, 3, 1, 1);
            gbl.setConstraints(l7, gc);
            standardPanel.add(l7);
            
            gc.gridx = 1;
            gc.gridy = 11;
            gc.weighty = 400.0;
            gbl.setConstraints(borderColorButton, gc);
            standardPanel.add(borderColorButton);
            
            gc.insets = new Insets(0,0,0,0);
            gc.gridx = 0;
            gc.gridy = 12;
            SeparatorPanel separator3 = new SeparatorPanel();
            gc.gridwidth = GridBagConstraints.REMAINDER;
            gbl.setConstraints(separator3, gc);
            standardPanel.add(separator3);

            return standardPanel;
        }
        
        /**
         * Each label is padded with three spaces on each side; actionPerformed trims the action
         * command and the looked-up labels, so the padding does not affect matching.
         */
        JPanel buildButtons() {
            // Create a button panel
            okButton = new JButton("   " + ((LangBase)getProperty("langbase")).getString("BTN_OK") + "   "); //$NON-NLS-1$;
            cancelButton = new JButton("   " + ((LangBase)getProperty("langbase")).getString("BTN_CANCEL") + "   "); //$NON-NLS-1$;
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);
            
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            return buttonPanel;
        }
        
        /**
         * Returns the text field of a DefaultEditor, or null with a message for any other editor;
         * the layout code checks for null before right-aligning.
         */
        JFormattedTextField spinnerTextField(JSpinner spinner) {
            JComponent editor = spinner.getEditor();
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
         * A JButton's action command defaults to its text, so the trimmed command is compared,
         * ignoring case, with the trimmed BTN_OK and BTN_CANCEL strings; grid actions that match
         * neither do nothing. Before validation, OK on any tab other than Standard commits the
         * advanced editor and reloads the Standard controls from it. An invalid input keeps the
         * dialog open.
         */
        public void actionPerformed(ActionEvent ae) {
            String s = new String(ae.getActionCommand()).trim();
            String bs = new String(((LangBase)getProperty("langbase")).getString("BTN_OK"));
            String cs = new String(((LangBase)getProperty("langbase")).getString("BTN_CANCEL"));
            String bns = bs.trim();
            String cns = cs.trim();
            
            if (s.equalsIgnoreCase(bns)) {
                if((advancedPanel != null) && (tabs != null) && (tabs.getSelectedIndex() != 0)) {
                    advancedPanel.stopEditing();
                    loadFromAttributes();
                }
                
                if(cellGrid!=null) {
                    cellGrid.stopEditing();
                }
                
                if(validateInput()) {
                    accepted = true;
                    dispose();
                }
                
                try {
                    // Saves the picker's selected colors to preferences. When no picker was
                    // opened, colorPicker is null, the call throws, and the empty catch skips
                    // saving.
                    application.getPreferences().setProperty("tabledlgbgcolor", ((ColorChooserBean)colorPicker).formatColors(((ColorChooserBean)colorPicker).selectedColors));
                    application.applyCurrentPreferences();
                } catch (Exception ex) {}
            }
            else if (s.equalsIgnoreCase(cns)) {
                dispose();
            }
        }
        
        /**
         * Escape closes without accepting. Enter on the Cancel button does the same; on any other
         * control it commits pending edits like OK, and it keeps the dialog open when validation
         * fails.
         */
        public void keyPressed(KeyEvent ke) {
            
            if(ke.getKeyCode()==KeyEvent.VK_ESCAPE) dispose();
            else if(ke.getKeyCode()==KeyEvent.VK_ENTER) {
                if (!ke.getComponent().equals(cancelButton)) {
                    if((advancedPanel != null) && (tabs != null) && (tabs.getSelectedIndex() != 0)) {
                        advancedPanel.stopEditing();
                        loadFromAttributes();
                    }
                    if(cellGrid!=null) {
                        cellGrid.stopEditing();
                    }
                    // The typed value is committed first; the spinner's field commits it only
                    // after this listener has run.
                    try {
                        borderSpinner.commitEdit();
                        cellPaddingSpinner.commitEdit();
                        cellSpacingSpinner.commitEdit();
                    } catch(java.text.ParseException e) {}
                    if(!validateInput())
                        return;
                    accepted=true;
                }
                dispose();
            }
        }
        
        public void keyReleased(KeyEvent ke) {
        }
    
        public void keyTyped(KeyEvent ke) {
        }
        
        /**
         * Builds the style text for the Standard controls' colors and width, for
         * applyToAttributes. Clearing a color calls removeStyle at once and then re-reads style,
         * so the merge at the end starts from the reduced style. Example: a chosen border color
         * and no width rule gives "border-color : " plus the hex and ";" merged into the existing
         * style.
         */
        String collectStyle() {
            // collect styles
            String style = (String)tableAttributes.get("style");
            
            Map map = null;
            if(style!=null) {
                map = styleParser.parseMap(style);
    		}
            
            StringBuffer buffer = new StringBuffer();
            
            if (borderColorButton.getColor()!=null) {
                buffer.append("border-color : ");
                buffer.append(ColorParser.toHexString((Color)borderColorButton.getColor()));
                buffer.append(";");
            }
            else if (map!=null && map.get("border-top-color")!=null) {
                removeStyle("border-color : " + map.get("border-top-color"));
                style = (String)tableAttributes.get("style");
            }
            
            Color bgColor = (Color)backgroundColorButton.getColor();
            // Like the accept code, a background color is moved into the style only when it was
            // picked in this session.
            if (bgColor != null && backgroundColorChanged) {
                tableAttributes.remove("bgcolor");
                buffer.append("background-color : ");
                buffer.append(ColorParser.toHexString((Color)backgroundColorButton.getColor()));
                buffer.append("; ");
            } else if (bgColor == null &&  map!=null && map.get("background-color")!=null) {
                
                removeStyle("background-color : " + map.get("background-color"));
                style = (String)tableAttributes.get("style");
            }
            
            
            // Width goes into the style when isPc is true or the style already has a width.
            // Example: "40" with the "PC" item appends "width:40%; ". An empty field removes the
            // width attribute.
            if (application.isPc() || map!= null && map.get("width")!=null) {
                if(!widthField.getText().equals("")) {
                    String unit = widthUnitBox.getSelectedItem().toString();
                    String width = widthField.getText();
                    if (unit.equals(((LangBase)getProperty("langbase")).getString("PC")))
                        buffer.append("width" + ":" + width + "%" + "; ");
                    else 
                        buffer.append("width" + ":" + width + "px" + "; ");
                    if (application.isPc())
                        tableAttributes.remove("width");
                }
                else tableAttributes.remove("width");
                
            }
            // A blank buffer returns null, and applyToAttributes then leaves the style entry as
            // collectStyle's removals left it.
            if (buffer.toString().trim().length()==0) return null;
            return(style!=null && style.trim().length()!=0) ? styleParser.merge(style, buffer.toString()): buffer.toString();
        }
        
        /**
         * Copies the Standard controls into tableAttributes before the advanced or 508 tab is
         * shown. Spinner values are written as they are, without formatText. The width attribute
         * is updated only when it already exists and the field is not empty.
         */
        void applyToAttributes() {
            String style = collectStyle();
            if (style!=null) tableAttributes.put("style", style);
            
            if(!(((String)borderSpinner.getValue()).equals("")))
                tableAttributes.put("border", (String)borderSpinner.getValue());
            else
                tableAttributes.remove("border");
            if(!(((String)cellPaddingSpinner.getValue()).equals("")))
                tableAttributes.put("cellpadding", (String)cellPaddingSpinner.getValue());
            else
                tableAttributes.remove("cellpadding");
            if(!(((String)cellSpacingSpinner.getValue()).equals("")))
                tableAttributes.put("cellspacing", (String)cellSpacingSpinner.getValue());
            else
                tableAttributes.remove("cellspacing");
            
    
            if( (tableAttributes.get("width") != null) && !widthField.getText().equalsIgnoreCase("")) {
              if(widthUnitBox.getSelectedItem().equals(((LangBase)getProperty("langbase")).getString("PC")) )
                  tableAttributes.put("width", widthField.getText()+"%");
              else
                  tableAttributes.put("width", widthField.getText());
            }
            
            String alignString=null;
		    
            switch(alignBox.getSelectedIndex())
		    {
                case 0:
                    alignString="";
                    break;
                case 1:
                    alignString="left";
                    break;
                case 2:
                    alignString="center";
                    break;
                case 3:
                    alignString="right";
                    break;
		    }
		    
		    // Index 0 stores an empty align string rather than removing the attribute.
		    tableAttributes.put("align", alignString);		    
        }
        /**
         * Values outside the spinner's list, such as "150", show as "".
         */
        private void setSpinnerValue(JSpinner spinner, String value) {
            try {
                spinner.setValue(value);
            } catch (IllegalArgumentException ex) {
                spinner.setValue("");
            }
        }

        /**
         * Refreshes the Standard panel from tableAttributes. The values are used undecoded, and
         * spinner values other than "" or "0".."100" load as "". The width attribute takes
         * precedence over the style width.
         */
        void loadFromAttributes() {
            if(tableAttributes==null) return;
            boolean widthAttributeFound = false;
            // bgcolor is parsed without escapeText. A missing attribute clears the button, and a
            // style background-color read further down may still set it.
            if (tableAttributes.get("bgcolor")!=null) {
                
                Color c = ColorParser.parseColor((String)tableAttributes.get("bgcolor"));
                backgroundColorButton.setColor(c);
            }
            else backgroundColorButton.setColor((Color) null);
            if (tableAttributes.get("border")!=null) {
                setSpinnerValue(borderSpinner, (String)tableAttributes.get("border"));
            }
            else borderSpinner.setValue("");
            if (tableAttributes.get("cellspacing")!= null) {
                setSpinnerValue(cellSpacingSpinner, (String)tableAttributes.get("cellspacing"));
            }
            else cellSpacingSpinner.setValue("");
            if (tableAttributes.get("cellpadding")!=null) {
                setSpinnerValue(cellPaddingSpinner, (String)tableAttributes.get("cellpadding"));
            }
            else cellPaddingSpinner.setValue("");
            if (tableAttributes.get("width")!=null) {
                String width = (String)tableAttributes.get("width");
                widthUnitBox.setEditable(true);
                if (width.indexOf("%")!=-1) {
                    widthUnitBox.setSelectedItem(((LangBase)getProperty("langbase")).getString("PC"));
                    width = width.substring(0, width.indexOf("%"));
                }
                else {
                    widthUnitBox.setSelectedItem(((LangBase)getProperty("langbase")).getString("PX"));
                    // A "px" suffix is stripped ignoring case, so "300PX" shows "300"; the style
                    // width path below matches "px" with case.
                    if (width.trim().toLowerCase().indexOf("px")!=-1)
                        width = width.trim().substring(0, width.trim().toLowerCase().indexOf("px"));
                }
                widthUnitBox.setEditable(false);  
                widthField.setText(width);
                widthAttributeFound = true;
            }
            else widthField.setText("");
            String align = (String)tableAttributes.get("align");
            // As in showDialog, an align value that is not recognised keeps the current selection.
            if (align!=null) {
                if (align.equals("left"))
                    alignBox.setSelectedIndex(1);
                else if (align.equals("center"))
                    alignBox.setSelectedIndex(2);
                else if (align.equals("right"))
                    alignBox.setSelectedIndex(3);
            }
            else alignBox.setSelectedIndex(0);
            // load values from style
            if (tableAttributes.get("style")!=null) {
                String style = (String)tableAttributes.get("style");
                Map map = styleParser.parseMap(style);
                // Here a "mixed" or absent style border color clears the button instead of
                // disabling it.
                String bColor = commonBorderColor(map);
                if (bColor!=null && !bColor.equalsIgnoreCase("mixed")) {
                    Color c = ColorParser.parseColor(bColor);
                    borderColorButton.setColor(c);
                }
                else borderColorButton.setColor((Color) null);
                String bgColor = (String)map.get("background-color");
                if (bgColor!=null) {
                    Color c = ColorParser.parseColor(bgColor.trim());
                    backgroundColorButton.setColor(c);
                }
                String width = (String)map.get("width");
                if (width!=null && !widthAttributeFound) {
                    widthUnitBox.setEditable(true);
                    if (width.indexOf("%")!=-1) {
                        widthUnitBox.setSelectedItem(((LangBase)getProperty("langbase")).getString("PC"));
                        width = width.substring(0, width.indexOf("%"));
                    }
                    else {
                        widthUnitBox.setSelectedItem(((LangBase)getProperty("langbase")).getString("PX"));
                        if (width.indexOf("px")!=-1)
                            width = width.substring(0, width.indexOf("px"));
                    }
                    widthUnitBox.setEditable(false);  
                    widthField.setText(width);
                }
            }
            
		    backgroundColorChanged=false;
        }
        
        // looks if color as style for all borders are the same
        // Return null if no border color is set;
        // return "mixed" if mixed border colors
        // else return the common border color
        String commonBorderColor(Map map) {
            String[] sides = new String[] {"border-top-color", 
                                           "border-left-color", 
                                           "border-right-color", 
                                           "border-bottom-color"};
            // Stays true until some side has a value, which separates "no border color" from "all
            // sides equal".
            boolean null_ = true;
            String colorValue =null;
            // Each side is compared with the next one, bottom with top. All four "#ff0000" returns
            // "#ff0000". Top "#ff0000" with left "#00FF00" returns "mixed". Top or bottom
            // "#ff0000" alone also returns "mixed", because it is compared with a missing side.
            // The comparison ignores case.
            for (int i=0; i<sides.length; i++) {
                 colorValue = (String)map.get(sides[i]);
                 if (colorValue != null) {
                    if (null_) null_ = false;
                    String otherColor = (String)map.get(sides[(i+1) % sides.length]);
                    if (!colorValue.equalsIgnoreCase(otherColor)) return "mixed";
                 }
            }
            if (null_) return null;
            // Not null and not mixed means all four sides matched, so the last value read
            // (bottom) is the shared color.
            return colorValue;
        }
            
        
        /**
         * Keeps the Standard controls and tableAttributes in step. Switching to Standard commits
         * the advanced editor and reloads the controls; switching to the advanced tab applies the
         * controls. Switching to the grid does either, depending on whether the previous tab was
         * the advanced tab or Standard. Nothing is copied when there is no advanced panel.
         */
        class TabChangeListener implements ChangeListener {
            private TableDialog dialog;
            
            /**
             * Read from the standardPanel field when the listener is created, which is why
             * buildTabs builds the Standard panel before adding a listener.
             */
            private Component lastComponent = standardPanel;
            
            TabChangeListener(TableDialog dialog) {
                this.dialog = dialog;
            }
            
            public void stateChanged(ChangeEvent e) {
                int index = ((JTabbedPane)e.getSource()).getSelectedIndex();
                Component current = ((JTabbedPane)e.getSource()).getComponentAt(index);
                
                if(current == standardPanel) {
                    // If we are switching to standard panel, get values from advancedPanel
                    if(advancedPanel!=null) {
                        advancedPanel.stopEditing();
                        dialog.loadFromAttributes();
                    }
                    // Leaving the grid for Standard or the advanced tab commits any cell edit
                    // still in progress.
                    cellGrid.stopEditing();
                }
                else if(current == advancedPanel) {
                    cellGrid.stopEditing();
                    dialog.applyToAttributes();
                }
                else if(current == cellGrid) {
                    if(advancedPanel!=null) {
                        advancedPanel.stopEditing();
                        if (lastComponent==advancedPanel)
                            dialog.loadFromAttributes();
                        else if (lastComponent==standardPanel)
                            dialog.applyToAttributes();
                    }
                }
                lastComponent = current;
            }
            
        } // end of TabChangeListener
        
        /**
         * On mouse release it opens the shared color picker below the button, seeded with the
         * button's color or the application's default color. An accepted pick sets the button's
         * color, which may be null, and enables the button again, ending a "mixed" border state.
         */
        protected class ColorMouseAdapter extends MouseAdapter {
            
            ColorButton button;
            Color white = new Color(16777215);
            String selectedKey = null;
            Object lastValue = null;
            String lastName = null;
            Point location = new Point();
            
            public ColorMouseAdapter(ColorButton b){
                this.button = b;
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                button.mouseExited(null);
                
                location.x = button.getLocationOnScreen().x;
                // The picker's top-left corner goes at the button's bottom-left corner on screen.
                // Example: a button at (400, 300) with height 24 places it at (400, 324).
                location.y = button.getLocationOnScreen().y+button.getSize().height;
                Object color = button.getColor();
                
                if (color==null)
                    color = application.getCore().getDefaultColor();
                
                if (colorPicker==null)
                    colorPicker = application.getActions().createColorChooserDialog(pickerArgs);
                
                colorPicker.setProperty("location", location);
                
                colorPicker.setProperty("standardcolors", application.getPalette());
                colorPicker.setProperty("customcolors", application.getTemplates());
                colorPicker.setProperty("automaticcolorenabled", Boolean.TRUE);
                colorPicker.setProperty("customcolorsonly", application.getHiddenFlag());
                colorPicker.setProperty("color", color);
                
                ((ColorChooserBean)colorPicker).setPropertyKey("tabledlgbgcolor");
                
                if (colorPicker!=null && colorPicker.showDialog()) {
                    Object newColor = colorPicker.getProperty("color");
                    button.setColor(newColor==null ? null : (Color)newColor);
                    button.setEnabled(true);
                }

                // Custom colors edited in the picker are saved back to the application unless the
                // hidden flag is set.
                if ((application.getHiddenFlag() != true))
                   application.setTemplates((Vector)colorPicker.getProperty("customcolors"));
		
                // Set whenever this adapter runs for the background button, whether the picker was
                // accepted or cancelled.
                if (button.getActionCommand().equals("background-color"))
                    backgroundColorChanged = true;
            }
        } // end of ColorMouseAdapter
        
        /**
         * Runs the same picker sequence as ColorMouseAdapter, started by Enter or Space while the
         * button has focus.
         */
        protected class ColorKeyAdapter extends KeyAdapter {
            ColorButton button;
            Color white = new Color(16777215);
            String selectedKey = null;
            Object lastValue = null;
            String lastName = null;
            Point location = new Point();
   
            public ColorKeyAdapter(ColorButton b){
                this.button = b;
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode()==KeyEvent.VK_ENTER || e.getKeyCode()==KeyEvent.VK_SPACE) {
                    
                    button.mouseExited(null);
                    // As in the mouse adapter, the picker opens just below the button's bottom
                    // edge.
                    location.x = button.getLocationOnScreen().x;
                    location.y = button.getLocationOnScreen().y+button.getSize().height;
                    Object color = button.getColor();

                    if (color==null)
                        color = application.getCore().getDefaultColor();

                    if (colorPicker==null)
                        colorPicker = application.getActions().createColorChooserDialog(pickerArgs);

                    colorPicker.setProperty("location", location);

                    colorPicker.setProperty("standardcolors", application.getPalette());
                    colorPicker.setProperty("customcolors", application.getTemplates());
                    colorPicker.setProperty("automaticcolorenabled", Boolean.TRUE);
                    colorPicker.setProperty("customcolorsonly", application.getHiddenFlag());
                    colorPicker.setProperty("color", color);

                    ((ColorChooserBean)colorPicker).setPropertyKey("tabledlgbgcolor");

                    if (colorPicker!=null && colorPicker.showDialog()) {
                        Object newColor = colorPicker.getProperty("color");
                        button.setColor(newColor==null ? null : (Color)newColor);
                        button.setEnabled(true);
                    }

                    // Saves custom colors and marks the background as changed under the same
                    // conditions as the mouse adapter.
                    if ((application.getHiddenFlag() != true))
                       application.setTemplates((Vector)colorPicker.getProperty("customcolors"));

                    if (button.getActionCommand().equals("background-color"))
                        backgroundColorChanged = true;
                }
            }
        } // end of ColorKeyAdapter
    }
    
}
