/*
 * Runs a modal dialog that edits one table row or one table column. It covers the size (height for
 * rows, width for columns) in pixels or percent, the vertical alignment, the background colour
 * and, for rows only, the row group. showDialog reads its inputs from bean properties and fills
 * the controls from attribute vectors, each holding a value at index 0 and a Boolean flag at index
 * 1. It then blocks on the nested CellDialog and, only if the user accepted, writes changes back
 * into the same vectors and the "tablerowgroup" property. A checkbox painted gray marks a setting
 * to leave alone; toggling it paints it black so it is written back. Background colours are picked
 * through a lazily created colour chooser, and bgColorChanged records whether a new colour was
 * chosen.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.AttributeBean;
import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.bean.attribute.editor.AttributePanel;
import com.dallator.eop.bean.attribute.editor.ColorButton;
import com.dallator.eop.bean.attribute.editor.ErrorDialog;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.license.StyleParser;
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
import java.util.Map;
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
 * Holds the widgets and state shared by showDialog and the nested dialog classes; the widgets, the
 * colour button and the dialog outlive a single showDialog call and are reused on the next one.
 */
public class TableCellEditor2
    extends    CustomBean
{

    /**
     * Base spacing for the layout; most insets use gapSize-2, which is 3 pixels, and the colour
     * panel's horizontal gap uses the full 5.
     */
    final int gapSize = 5;
    final int rowCount = 3;
    final int colCount = 3;

    /**
     * Created on the first showDialog call and reused afterwards, so the labels, unit choices and
     * group row built from dialogMode at that first call stay as they were.
     */
    protected CellDialog         dialog = null;
    protected ErrorDialog        errorDialog = null;

    // 1: table row, 2: table column
    protected int                dialogMode;
    protected int                phase;

    Vector pendingValues = new Vector();
    Vector sizeValues = new Vector();
    Vector alignValues = new Vector();

    JCheckBox    sizeCheckBox  = new JCheckBox();
    JCheckBox    bgCheckBox = new JCheckBox();
    JCheckBox    valignCheckBox  = new JCheckBox();
    JCheckBox    groupCheckBox = new JCheckBox();
    JComboBox    groupCombo  = new JComboBox();
    JComboBox    unitCombo  = new JComboBox();
    JTextField   sizeField  = new JTextField("", 4);
    ColorButton  colorButton = null;
    JComboBox    valignCombo  = new JComboBox();

    /**
     * Created on first use of the colour button through the application's dialog factory and kept,
     * so the chooser and its state are shared by later openings.
     */
    CustomBean   colorPopup = null;
    /**
     * Replaced with a fresh table by the CellDialog constructor and handed to the dialog factory
     * when the colour chooser is created.
     */
    Hashtable    popupProps;

    EditorApplication   application;
    Hashtable           attributes;
    JTabbedPane tabs;
    AttributePanel      advancedPanel;

    JButton okButton = null;
    JButton cancelButton = null;

    /**
     * Reset to false at the start of showDialog and set true only by OK or Enter after
     * validateInput passes; showDialog reads it once the modal dialog returns.
     */
    boolean accepted = false;
    boolean changed = false;
    boolean      colorEnabled = true;

    StyleParser styleParser = new StyleParser();
    /**
     * Set by the colour listeners and cleared by loadFromAttributes; showDialog and
     * buildStyleString write a colour only when this is true, so an unchanged colour is never
     * re-encoded.
     */
    boolean bgColorChanged = false;

    
    /**
     * Removes the given declaration from the style attribute
     * 
     * @param newStyle Declaration to remove
     */
    void applyStyle(final String newStyle) {

        // The style vector is changed in place and put back under the same key; it must have at
        // least two elements, since the flag slot at index 1 may be written.
        Vector _values = (Vector) attributes.get("style");
        if (_values != null && _values.elementAt(0) != null) {
            String oldStyle = (String) _values.elementAt(0);
            String newStyle2 = styleParser.removeDeclaration(oldStyle, newStyle);
            // A null result means no declaration is left, so the value is cleared and the flag set
            // to TRUE, the same pair showDialog writes when a setting is switched off.
            if (newStyle2 == null) 
            {
                _values.setElementAt(null, 0);
                _values.setElementAt(Boolean.TRUE, 1);
            }
            else
                _values.setElementAt(newStyle2, 0);
            attributes.put("style", _values);
        }
    }
    
    public boolean
    showDialog()
    {
    
        Vector            values;
        String            value;

        // Each property is cast directly: dialogmode must be an Integer, and langbase, attributes,
        // bean and frame are used without null checks below.
        application = (EditorApplication)getProperty("application");
        dialogMode = ((Integer)getProperty("dialogmode")).intValue();
        String _title = ( dialogMode == 1 )
            ? ((LangBase)getProperty("langbase")).getString("RTL")
            : ((LangBase)getProperty("langbase")).getString("CTL");
        attributes = (Hashtable)getProperty("attributes");
        phase      = 1;
        accepted = false;

        Color _bgColor = null;
        // The bgcolor attribute gives the first guess; a background-color declaration in the style
        // attribute, when present, replaces it, so the style value wins whenever both exist.
        values = (Vector)attributes.get("bgcolor");
        if (values != null) 
            _bgColor = ColorUtil.parseColor(((AttributeBean)getProperty("bean")).decodeValue((String)values.elementAt(0)));
        // From here on, values holds the style vector (or null), so the background checkbox state
        // below follows the style attribute's flag, not the bgcolor flag.
        values = (Vector)attributes.get("style");
        if (values != null) 
        {
            value = (String)values.elementAt(0);
            if (value != null)
            {
                Map styleTable = styleParser.parse(value);
                if (styleTable.get("background-color") != null)
                    _bgColor = ColorUtil.parseColor(((AttributeBean)getProperty("bean")).decodeValue(((String)styleTable.get("background-color")).trim()));
            }
        }
        
        // The colour button has to exist before the dialog is first built, because
        // createStandardPanel adds it to the panel and attaches its listeners.
        if (colorButton == null)
            colorButton = new ColorButton(application);
        if (_bgColor == null) 
            colorButton.setColor((Color)null);
        else 
        {
            colorButton.setColor(_bgColor);
        }
        // ColorMouseListener compares against this command when deciding whether to set
        // bgColorChanged.
        colorButton.setActionCommand("background-color");
        // Flag TRUE means editable: black label and enabled button; any other flag grays the box
        // and disables the button, and a gray box is skipped when writing back. A missing style
        // attribute counts as editable.
        if (values != null) 
        {
            if ((Boolean)values.elementAt(1) == Boolean.TRUE) 
            {
                bgCheckBox.setSelected(true);
                bgCheckBox.setForeground(Color.black);
                colorButton.setEnabled(true);
            } 
            else 
            {
                bgCheckBox.setSelected(false);
                bgCheckBox.setForeground(Color.gray);
                colorButton.setEnabled(false);
            }
        } 
        else 
        {
            bgCheckBox.setSelected(true);
            bgCheckBox.setForeground(Color.black);
            colorButton.setEnabled(true);
        }
    
        // Built only once; the constructor builds the layout, adds the combo items and registers
        // every listener.
        if (dialog == null)
        {
            dialog = new CellDialog(this, (Frame)getProperty("frame"), _title);
        }
    
    
        // Decoded valign values map to combo indices top 1, middle 2, bottom 3, baseline 4; null
        // or any other text selects 0, the default entry. These indices match the item order in
        // createStandardPanel and the switch used on write-back.
        Vector valignValue = (Vector)attributes.get("valign");
        if (valignValue != null) 
        {
            if ((Boolean)valignValue.elementAt(1) == Boolean.TRUE) 
            {
                valignCheckBox.setSelected(true);
                valignCheckBox.setForeground(Color.black);
                valignCombo.setEnabled(true);
                value = ((AttributeBean)getProperty("bean")).decodeValue((String)valignValue.elementAt(0));
            
                if (value == null)
                    valignCombo.setSelectedIndex(0);
                else if (value.equals("top")) 
                    valignCombo.setSelectedIndex(1);
                else if (value.equals("middle")) 
                    valignCombo.setSelectedIndex(2);
                else if (value.equals("bottom"))
                    valignCombo.setSelectedIndex(3);
                else if (value.equals("baseline"))
                    valignCombo.setSelectedIndex(4);
                else
                    valignCombo.setSelectedIndex(0);
            } 
            else 
            {
                valignCheckBox.setSelected(false);
                valignCheckBox.setForeground(Color.gray);
                valignCombo.setEnabled(false);
            }
        } 
        else 
        {
            valignCheckBox.setSelected(true);
            valignCheckBox.setForeground(Color.black);
            valignCombo.setEnabled(true);
            valignCombo.setSelectedIndex(0);
        }

        // The row group arrives as a separate property, a Vector of the group name and a Boolean
        // flag, and it is only consulted in row mode.
        Object groupVal;
        Vector rowGroup = (Vector)getProperty("tablerowgroup");
        Vector heightValue = (Vector)attributes.get("height");
        Vector widthValue = (Vector)attributes.get("width");
        Object origSetting = null;
        if (dialogMode == 1)
        {
            // With fewer than two entries the group controls are not touched and keep whatever
            // state the previous call left them in.
            if ( rowGroup != null && 1 < rowGroup.size() ) // sanity check
            {
                groupVal = rowGroup.get(0);
                // "table" and any unknown name match none of the cases, so the combo stays at the
                // ungrouped entry.
                groupCombo.setSelectedIndex(0);
                if ( null != groupVal ) // == "table"; do nothing
                {
                    if ( "thead".equals( groupVal ) )
                        groupCombo.setSelectedIndex(1);
                    else if ( "tfoot".equals( groupVal ) )
                        groupCombo.setSelectedIndex(2);
                    else if ( "tbody".equals( groupVal ) )
                        groupCombo.setSelectedIndex(3);
                }

                // origSetting is kept only when the flag is TRUE, so the write-back can report
                // whether the choice actually changed.
                if ( rowGroup.get(1) == Boolean.TRUE )
                {
                    groupCheckBox.setForeground(Color.black);
                    groupCheckBox.setSelected(true);
                    groupCombo.setEnabled(true);
                    origSetting = groupVal;
                }
                else
                {
                    groupCheckBox.setForeground(Color.gray);
                    groupCheckBox.setSelected(false);
                    groupCombo.setEnabled(false);
                }
            }

            // Row mode edits the height attribute; its flag decides whether the size controls are
            // editable, just as for the colour.
            value = null;
            if (heightValue != null) 
            {
                value = ((AttributeBean)getProperty("bean")).decodeValue((String)heightValue.elementAt(0));
                
                if ((Boolean)heightValue.elementAt(1) == Boolean.TRUE) 
                {
                    sizeCheckBox.setSelected(true);
                    sizeCheckBox.setForeground(Color.black);
                    unitCombo.setEnabled(true);
                    sizeField.setEnabled(true);
                } 
                else 
                {
                    sizeCheckBox.setSelected(false);
                    sizeCheckBox.setForeground(Color.gray);
                    unitCombo.setEnabled(false);
                    sizeField.setEnabled(false);
                }
            } 
            else 
            {
                sizeCheckBox.setSelected(false);
                sizeCheckBox.setForeground(Color.black);
                unitCombo.setEnabled(false);
                sizeField.setEnabled(false);
            }
            // The unit combo may hold only the pixel or only the percent entry; Swing ignores
            // setSelectedItem on a non-editable combo for an item not in its list, so it is made
            // editable while selecting and locked again afterwards.
            unitCombo.setEditable( true );
            if (value == null) 
                sizeField.setText("");
            else if (value.indexOf("%") == -1) 
            {
                unitCombo.setSelectedItem(((LangBase)getProperty("langbase")).getString("PX"));
                sizeField.setText(value);
            }
            else
            {
                unitCombo.setSelectedItem(((LangBase)getProperty("langbase")).getString("PC"));
                // cut off % sign
                sizeField.setText(value.substring(0, value.length()-1));
            }
            unitCombo.setEditable( false );
        }
        else
        {
    
            // Column mode repeats the height logic for the width attribute, with the same flag
            // handling and percent detection.
            value = null;
            if (widthValue != null) 
            {
                value = ((AttributeBean)getProperty("bean")).decodeValue((String)widthValue.elementAt(0));
                
                if ((Boolean)widthValue.elementAt(1) == Boolean.TRUE) 
                {
                    sizeCheckBox.setSelected(true);
                    sizeCheckBox.setForeground(Color.black);
                    unitCombo.setEnabled(true);
                    sizeField.setEnabled(true);
                } 
                else 
                {
                    sizeCheckBox.setSelected(false);
                    sizeCheckBox.setForeground(Color.gray);
                    unitCombo.setEnabled(false);
                    sizeField.setEnabled(false);
                }
            } 
            else 
            {
                sizeCheckBox.setSelected(false);
                sizeCheckBox.setForeground(Color.black);
                unitCombo.setEnabled(false);
                sizeField.setEnabled(false);
            }
            unitCombo.setEditable( true );
            if (value == null) 
                sizeField.setText("");
            else if (value.indexOf("%") == -1) 
            {
                unitCombo.setSelectedItem(((LangBase)getProperty("langbase")).getString("PX"));
                sizeField.setText(value);
            }
            else
            {
                unitCombo.setSelectedItem(((LangBase)getProperty("langbase")).getString("PC"));
                // cut off % sign
                sizeField.setText(value.substring(0, value.length()-1));
            }
            unitCombo.setEditable( false );
        }
        // Hidden before centering on the frame; show() then blocks until the modal dialog is
        // disposed by OK, Cancel, Escape, Enter or closing the window.
        dialog.setVisible(false);                                                                           
        CustomDialogUtil.centerOnComponent((Frame)getProperty("frame"), dialog);                                      
        dialog.show();

        // Nothing is written back unless the dialog was accepted; cancelling leaves every
        // attribute vector as it was.
        if (accepted) 
        {
            if (dialogMode == 1)
            {
                // A gray label means the row still holds the flagged-off state from the attributes
                // and the user never toggled it, so the height is not touched.
                if (sizeCheckBox.getForeground() != Color.gray) 
                {
                    if (sizeCheckBox.isSelected()) 
                    {
                        // heightValue is the vector stored in the table, so it is updated in
                        // place. Empty text clears the value; otherwise the text gets '%' when the
                        // PC unit is chosen, so "50" with PC is encoded as "50%".
                        if ((Vector)attributes.get("height") != null) 
                        {
                            if (sizeField.getText().equals("")) 
                            {
                                heightValue.setElementAt(null, 0);
                                heightValue.setElementAt(Boolean.TRUE, 1);
                            }
                            else 
                            {
                                heightValue.setElementAt(((AttributeBean)getProperty("bean")).encodeValue(new String(sizeField.getText()+(unitCombo.getSelectedItem().equals(((LangBase)getProperty("langbase")).getString("PC"))?"%":""))), 0);
                                heightValue.setElementAt(Boolean.TRUE, 1);
                                attributes.put("height", heightValue);
                            }
                        }
                        else 
                        {
                            // With no existing height attribute, empty text adds nothing;
                            // otherwise a new [encoded value, TRUE] vector is created.
                            if (!sizeField.getText().equals("")) 
                            {
                                Vector _values = new Vector();
                                _values.addElement(((AttributeBean)getProperty("bean")).encodeValue(new String(sizeField.getText()+(unitCombo.getSelectedItem().equals(((LangBase)getProperty("langbase")).getString("PC"))?"%":""))));
                                _values.addElement(Boolean.TRUE);
                                attributes.put("height", _values);
                            }
                        }
                    } 
                    else 
                    {
                        // Unchecking the box clears an existing height to [null, TRUE]; when there
                        // is no attribute, there is nothing to clear.
                        if ((Vector)attributes.get("height") != null) 
                        {
                            heightValue.setElementAt(null, 0);
                            heightValue.setElementAt(Boolean.TRUE, 1);
                        }
                    }
                }

                // The group is written back unless its label is still gray; an unchecked box means
                // the row is not grouped and is written as "table".
                if ( groupCheckBox.getForeground() != Color.gray )
                {
                    String newValue = null;
                    if ( !groupCheckBox.isSelected() )
                        newValue = "table";
                    else
                    {
                        // Indices 0 to 3 map to table, thead, tfoot and tbody; index 4, the
                        // NEW_TBODY entry, matches no case and leaves newValue null.
                        switch( groupCombo.getSelectedIndex() )
                        {
                            case 0: // UNGROUPED
                                newValue = "table";
                                break;

                            case 1: // thead
                                newValue = "thead";
                                break;

                            case 2: // tfoot
                                newValue = "tfoot";
                                break;

                            case 3: // tbody
                                newValue = "tbody";
                                break;
                        }
                    }
                    // An existing vector is cleared and refilled in place so a caller holding the
                    // same object sees the result; if there was none, a new one is stored as the
                    // property.
                    if ( null != rowGroup )
                        rowGroup.clear();
                    else
                        setProperty(
                            "tablerowgroup",
                            rowGroup = new Vector(3)
                            );

                    rowGroup.add(newValue); // value
                    // The second element is FALSE only when the original flag was TRUE and the
                    // value is unchanged: original "thead" with thead picked gives FALSE, tbody
                    // picked gives TRUE, and any unflagged original always gives TRUE.
                    rowGroup.add(
                        null != origSetting
                            && origSetting.equals( newValue )
                            ? Boolean.FALSE
                            : Boolean.TRUE
                        ); // if setting changed
                }
            }
            else
            {
                // Column mode writes the width attribute under the same rules as the height in row
                // mode.
                if (sizeCheckBox.getForeground() != Color.gray) 
                {
                    if (sizeCheckBox.isSelected()) 
                    {
                        if ((Vector)attributes.get("width") != null) 
                        {
                            if (sizeField.getText().equals("")) 
                            {
                                widthValue.setElementAt(null, 0);
                                widthValue.setElementAt(Boolean.TRUE, 1);
                            }
                            else 
                            {
                                widthValue.setElementAt(((AttributeBean)getProperty("bean")).encodeValue(new String(sizeField.getText()+(unitCombo.getSelectedItem().equals(((LangBase)getProperty("langbase")).getString("PC"))?"%":""))), 0);
                                widthValue.setElementAt(Boolean.TRUE, 1);
                                attributes.put("width", widthValue);
                            }
                        }
                        else 
                        {
                            if (!sizeField.getText().equals("")) 
                            {
                                Vector _values = new Vector();
                                _values.addElement(((AttributeBean)getProperty("bean")).encodeValue(new String(sizeField.getText()+(unitCombo.getSelectedItem().equals(((LangBase)getProperty("langbase")).getString("PC"))?"%":""))));
                                _values.addElement(Boolean.TRUE);
                                attributes.put("width", _values);
                            }
                        }
                    } 
                    else 
                    {
                        if ((Vector)attributes.get("width") != null) 
                        {
                            widthValue.setElementAt(null, 0);
                            widthValue.setElementAt(Boolean.TRUE, 1);
                        }
                    }
                }
            }
        
        
            // Background colour is written back only if its label is not gray.
            if (bgCheckBox.getForeground() != Color.gray) 
            {
                // Removal happens when the box is unchecked or the chooser cleared the colour; an
                // existing bgcolor becomes [null, TRUE], and any background-color declaration is
                // removed from the style through applyStyle.
                if (!bgCheckBox.isSelected() || (colorButton.getColor() == null && bgColorChanged)) 
                {
                    // no color selected; remove all color information
                    Vector _values = new Vector();
                    _values.addElement(null);
                    _values.addElement(Boolean.TRUE);
                    if ((Vector)attributes.get("bgcolor") != null) 
                    {
                        attributes.put("bgcolor", _values);
                    }
                    Vector _style = (Vector)attributes.get("style");
                    if (_style != null) 
                    {
                        String styleValue = (String)((Vector)attributes.get("style")).elementAt(0);
                        
                        if (styleValue != null) 
                        {
                            Map styleTable = styleParser.parse(styleValue);
                            if (styleTable.get("background-color") != null)
                                applyStyle("background-color:"+((String)styleTable.get("background-color")).trim());
                        }
                    }
                } 
                else 
                {
                    // A non-null colour is written only if the user picked one; leaving the
                    // chooser unused keeps the existing attributes exactly as they were.
                    if (colorButton.getColor() != null && bgColorChanged) 
                    {
                        // The new colour goes into the style attribute as a background-color
                        // declaration, merged into any existing style text.
                        value = ((AttributeBean)getProperty("bean")).encodeValue(ColorUtil.toColorString((Color)colorButton.getColor()));
                        Vector v = (Vector)attributes.get("style");
                        Vector nv = new Vector();
                        
                        if (v == null) 
                        {
                            nv.addElement("background-color:"+value);
                            nv.addElement(Boolean.TRUE);
                            // A clone is stored because nv is reused just below as the bgcolor
                            // vector, and changing it must not alter the stored style.
                            attributes.put("style", nv.clone());
                        } 
                        else 
                        {
                            String styleValue = (String)v.elementAt(0);
                            nv.addElement(styleParser.mergeDeclaration(styleValue, "background-color:"+value));
                            nv.addElement(Boolean.TRUE);                                          
                            attributes.put("style", nv.clone());                                   
                        } 
                        // An existing bgcolor is cleared to [null, TRUE] so the colour now lives
                        // only in the style declaration.
                        if (attributes.get("bgcolor") != null) 
                        {
                            nv.setElementAt(null, 0);
                            nv.setElementAt(Boolean.TRUE, 1);
                            attributes.put("bgcolor", nv);
                        }
                    }
                }
            }
            // Vertical alignment is written back unless its label is still gray; unchecking clears
            // an existing valign to [null, TRUE].
            if (valignCheckBox.getForeground() != Color.gray) 
            {
                if (!valignCheckBox.isSelected()) 
                {
                    if (valignValue != null) 
                    {
                        valignValue.setElementAt(null, 0);
                        valignValue.setElementAt(Boolean.TRUE, 1);
                        attributes.put("valign", valignValue);
                    }
                } 
                else 
                {
                    // Index 0, the default entry, leaves value null, so null is what gets passed
                    // to encodeValue and stored.
                    value = null;
                    switch (valignCombo.getSelectedIndex()) 
                    {
                      case 1:
                          value = "top";
                          break;
                      case 2:
                          value = "middle";
                          break;
                      case 3: 
                          value = "bottom";
                          break;
                      case 4:
                          value = "baseline";
                          break;
                    }
                    // A fresh vector replaces any existing valign entry rather than updating it in
                    // place.
                    values = new Vector();
                    values.addElement(((AttributeBean)getProperty("bean")).encodeValue(value));
                    values.addElement(Boolean.TRUE);
                    attributes.put("valign", values);
                }
            }
        }

        // The application's custom colours are published as a property on every return, accepted
        // or not.
        setProperty("customcolor", application.getCustomColors());  
        return accepted;
    }
    
    /**
     * Modal dialog that lays out the controls and turns OK, Cancel and key presses into the
     * editor's accepted flag; it reaches the shared widgets through the editor reference.
     */
    class CellDialog
        extends       JDialog
        implements    ActionListener,
                      KeyListener
    {
        final TableCellEditor2 editor;
        
        CellDialog(TableCellEditor2 editor, Frame parent, String title)
        {
            // The third argument makes the dialog modal, which is what lets showDialog block on
            // show() and read the results afterwards.
            super(parent, title, true);
            this.editor = editor;
            // The popup property table is replaced when the dialog is constructed, which happens
            // once per editor because the dialog is cached.
            editor.popupProps = new Hashtable();
               addWindowListener(
                new WindowAdapter()
                {
                    // Closing the window stops any cell editing in the advanced panel and disposes
                    // the dialog; accepted stays false, so nothing is written back.
                    public void windowClosing(WindowEvent e)
              {
                        if (advancedPanel != null && tabs != null)
                            advancedPanel.stopEditing();
                        dispose();
                    }
                });
                
              // The dialog listens to its own keys as well, so Escape and Enter work even when no
              // child control has focus.
              addKeyListener( this );
    
            // pack() sizes the window to the built layout, and resizing is then disabled so the
            // GridBag rows keep their packed size.
            buildLayout();
            pack();
            setResizable(false);
        }
        
        /**
         * The standard panel must be created first because it builds the OK and Cancel buttons
         * that createButtonPanel adds.
         */
        private void buildLayout()
        {
           getContentPane().setLayout( new BorderLayout() );
           getContentPane().add( createStandardPanel(), BorderLayout.CENTER );
           getContentPane().add( createButtonPanel(), BorderLayout.SOUTH );
        }
        
        /**
         * Alternative layout with a tab pane at the bottom: the standard panel plus an
         * AttributePanel for "tr" in row mode or "td" in column mode, sized to match the standard
         * panel.
         */
        private void buildTabs()
        {
           JPanel stdPanel = createStandardPanel();            
           editor.tabs = new JTabbedPane( JTabbedPane.BOTTOM );   
           Object bean = null;
           String nodeName = null;
           if ( editor.dialogMode == 1 )
              nodeName = "tr";
           else
              nodeName = "td";
           editor.advancedPanel = new AttributePanel( editor.application, editor.attributes, nodeName );
    
           editor.tabs.addTab( ((LangBase) getProperty("langbase")).getString("STD_PNL"), stdPanel );
           editor.tabs.addTab( ((LangBase) getProperty("langbase")).getString("ADV_PNL"), editor.advancedPanel );
           editor.advancedPanel.setPreferredSize( stdPanel.getPreferredSize() );
           // The change listener keeps the two tabs in step by saving or reloading the attributes
           // each time the tab switches.
           editor.tabs.addChangeListener(new TabChangeListener( this ) );
           getContentPane().add( editor.tabs, BorderLayout.CENTER );
           getContentPane().add( createButtonPanel(), BorderLayout.SOUTH );
    
            }
            
      
      /**
       * Synchronises the standard and advanced tabs through the shared attribute table.
       */
      class TabChangeListener
          implements ChangeListener
    {
            private CellDialog dialog;
            
            TabChangeListener( CellDialog dialog )
            {
                this.dialog = dialog;
            }
            
        public void stateChanged( ChangeEvent ce )
            {
               // Returning to tab 0 commits the advanced panel's edits and reloads the standard
               // controls; selecting any other tab first pushes the standard controls into the
               // attributes.
               if ( ((JTabbedPane)ce.getSource()).getSelectedIndex()== 0 )
              {
                 CellDialog.this.editor.advancedPanel.stopEditing();
                 dialog.loadFromAttributes();
            }
            else
            {
                 dialog.saveToAttributes();
            }
            }
        }
        
        
        /**
         * Creates standard panel
         * 
         * @return Standard panel
         */
        JPanel createStandardPanel()
    {
            // Each call creates new OK and Cancel buttons and stores them on the editor;
            // createButtonPanel adds whichever buttons were created last.
            JPanel panel = new JPanel();
            
            // Labels are padded with three spaces on each side; actionPerformed trims the action
            // command before comparing, so the padding does not stop the match.
            editor.okButton = new JButton( "   "+((LangBase)getProperty("langbase")).getString("BTN_OK")+"   " );
            editor.cancelButton = new JButton( "   "+((LangBase)getProperty("langbase")).getString("BTN_CANCEL")+"   " );
            
            editor.okButton.addActionListener( this );
            editor.cancelButton.addActionListener( this );      
            
            // The dialog is the key listener on every control, so Enter accepts and Escape cancels
            // wherever the focus is.
            editor.okButton.addKeyListener( this );
            editor.cancelButton.addKeyListener( this );
            editor.sizeCheckBox.addKeyListener( this );
            editor.valignCheckBox.addKeyListener( this );
            editor.bgCheckBox.addKeyListener( this );
            editor.groupCheckBox.addKeyListener( this );
            editor.sizeField.addKeyListener( this );
            editor.unitCombo.addKeyListener( this );
            editor.valignCombo.addKeyListener( this );
            editor.groupCombo.addKeyListener( this );
            // The colour chooser opens either on a mouse release or on Enter or Space while the
            // button has focus.
            editor.colorButton.addMouseListener(new ColorMouseListener(this, editor.colorButton));
            editor.colorButton.addKeyListener(new ColorKeyListener(this, editor.colorButton));
            
            // Toggling any of these boxes always paints the label black, even when unchecking, so
            // a setting the user touched leaves the gray state and is written back on OK.
            editor.sizeCheckBox.addItemListener(
                new ItemListener()
                {
                    public void itemStateChanged(ItemEvent e)
                    {
                if (e.getStateChange() == e.SELECTED) 
                        {
                            editor.sizeCheckBox.setForeground(Color.black);
                            editor.sizeField.setEnabled(true);
                            editor.unitCombo.setEnabled(true);
                } 
                        else 
                        {
                            editor.sizeCheckBox.setForeground(Color.black);
                            editor.sizeField.setEnabled(false);
                            editor.unitCombo.setEnabled(false);
                        }
                    }
                }
            );
            
            editor.bgCheckBox.addItemListener(
                new ItemListener()
                {
                    public void itemStateChanged(ItemEvent e)
                    {
                if (e.getStateChange() == e.SELECTED) 
                        {
                            editor.bgCheckBox.setForeground(Color.black);
                            editor.colorButton.setEnabled(true);
                        } 
                        else 
                        {
                            editor.bgCheckBox.setForeground(Color.black);
                            editor.colorButton.setEnabled(false);
            }
            editor.colorButton.repaint();
            }
        }
            );
            
            editor.valignCheckBox.addItemListener(
                new ItemListener()
                {
                    public void itemStateChanged(ItemEvent e)
                    {
                if (e.getStateChange() == e.SELECTED) 
                        {
                            editor.valignCheckBox.setForeground(Color.black);
                            editor.valignCombo.setEnabled(true);
                        } 
                        else 
                        {
                            editor.valignCheckBox.setForeground(Color.black);
                            editor.valignCombo.setEnabled(false);
                        }
                    }
                }
            );
            
            // Item order fixes indices 0 default, 1 top, 2 middle, 3 bottom and 4 baseline, which
            // showDialog and the write-back switch rely on.
            editor.valignCombo.addItem(((LangBase)getProperty("langbase")).getString("DFL"));
            editor.valignCombo.addItem(((LangBase)getProperty("langbase")).getString("TOP"));
            editor.valignCombo.addItem(((LangBase)getProperty("langbase")).getString("MDL"));
            editor.valignCombo.addItem(((LangBase)getProperty("langbase")).getString("BTM"));
            editor.valignCombo.addItem(((LangBase)getProperty("langbase")).getString("BLN"));

            editor.valignCombo.setSelectedIndex(0);
        
            editor.groupCheckBox.addItemListener(
                new ItemListener()
                {
                    public void itemStateChanged(ItemEvent e)
                    {
                        if (e.getStateChange() == e.SELECTED)
                        {
                           editor.groupCheckBox.setForeground(Color.black);
                            editor.groupCombo.setEnabled(true);
                }
                        else
                        {
                            editor.groupCheckBox.setForeground(Color.black);
                            editor.groupCombo.setEnabled(false);
                }
                    }
                }
            );
            
            // Order fixes indices 0 ungrouped, 1 thead, 2 tfoot, 3 tbody and 4 new tbody, matching
            // the mapping in showDialog.
            editor.groupCombo.addItem(((LangBase)getProperty("langbase")).getString("UNGROUPED"));
            editor.groupCombo.addItem("thead");
            editor.groupCombo.addItem("tfoot");
            editor.groupCombo.addItem("tbody");
            editor.groupCombo.addItem( ((LangBase)getProperty("langbase")).getString("NEW_TBODY"));
            editor.groupCombo.setSelectedIndex(0);
            
            GridBagLayout l = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            
            panel.setLayout(l);
            
            // If the application fixes a unit, only that unit is offered: "percent" gives PC and
            // any other non-empty value gives PX. An empty setting offers both, with PC first and
            // so selected by default.
            if (editor.dialogMode == 2) 
            {
              if (editor.application.getColumnWidthUnit().length() > 0) 
                {
                    if (editor.application.getColumnWidthUnit().equals("percent")) 
                    {
                        editor.unitCombo.addItem(((LangBase)getProperty("langbase")).getString("PC"));
                    } 
                    else 
                    {
                        editor.unitCombo.addItem(((LangBase)getProperty("langbase")).getString("PX"));
                    }
                } 
                else 
                {
                    editor.unitCombo.addItem(((LangBase)getProperty("langbase")).getString("PC"));
                    editor.unitCombo.addItem(((LangBase)getProperty("langbase")).getString("PX"));
                }
                editor.sizeCheckBox.setText(((LangBase)getProperty("langbase")).getString("CW"));
            } 
            else 
            {
                if (editor.application.getRowHeightUnit().length() > 0) 
                {
                    if (editor.application.getRowHeightUnit().equals("percent")) 
                    {
                        editor.unitCombo.addItem(((LangBase)getProperty("langbase")).getString("PC"));
                    } 
                    else 
                    {
                        editor.unitCombo.addItem(((LangBase)getProperty("langbase")).getString("PX"));
                    }
                } 
                else 
                {
                    editor.unitCombo.addItem(((LangBase)getProperty("langbase")).getString("PC"));
                    editor.unitCombo.addItem(((LangBase)getProperty("langbase")).getString("PX"));
                }
                editor.sizeCheckBox.setText(((LangBase)getProperty("langbase")).getString("RH"));
            }
            editor.unitCombo.setSelectedIndex(0);
            
            // Each row is a left-anchored checkbox followed by its control, which ends the row
            // with REMAINDER; one constraints object is reused, so gridwidth and weightx are reset
            // after every row.
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(gapSize-2, gapSize-2, gapSize-2, 0);
            l.setConstraints(editor.sizeCheckBox, c);
            panel.add(editor.sizeCheckBox);
    
            // The size field fills and takes the spare width of its row, while the unit combo
            // keeps its preferred size.
            c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(gapSize-2, 0, gapSize-2, gapSize);
            l.setConstraints(editor.sizeField, c);
            panel.add(editor.sizeField);
            
            c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = new Insets(gapSize-2, 0, gapSize-2, 0);
            l.setConstraints(editor.unitCombo, c);
            panel.add(editor.unitCombo);
            c.gridwidth = 1;
            c.weightx = 0;

            if (editor.dialogMode == 1) 
            {
                editor.valignCheckBox.setText(((LangBase)getProperty("langbase")).getString("RVAL"));            
                editor.groupCheckBox.setText(((LangBase)getProperty("langbase")).getString("RGROUP"));
                }
                else
            {
                editor.valignCheckBox.setText(((LangBase)getProperty("langbase")).getString("CVAL"));
            }

        
            // The alignment row reuses the same pattern, with the combo taking the remaining width
            // of the row.
            c.insets = new Insets(gapSize-2, gapSize-2, gapSize-2, 0);
            l.setConstraints(editor.valignCheckBox, c);
            panel.add(editor.valignCheckBox);

            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1;        
            c.insets = new Insets(gapSize-2, 0, gapSize-2, 0);
            l.setConstraints(editor.valignCombo, c);
            panel.add(editor.valignCombo);
            
            
            c.gridwidth = 1;
            c.weightx = 0;
            
            // Only row mode gets the group row, so a column dialog has three rows.
            if (editor.dialogMode == 1) 
            {
                c.insets = new Insets(gapSize-2, gapSize-2, gapSize-2, 0);
                l.setConstraints(editor.groupCheckBox, c);
                panel.add(editor.groupCheckBox);
    
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.weightx = 1;        
                c.insets = new Insets(gapSize-2, 0, gapSize-2, 0);
                l.setConstraints(editor.groupCombo, c);
                panel.add(editor.groupCombo);
            
            
                c.gridwidth = 1;
                c.weightx = 0;
            }
    
            if (editor.dialogMode == 1) 
            {
                editor.bgCheckBox.setText(((LangBase)getProperty("langbase")).getString("RCL"));
            }
            else
            {
                editor.bgCheckBox.setText(((LangBase)getProperty("langbase")).getString("CCL"));
            }
            
            c.insets = new Insets(gapSize-2, gapSize-2, gapSize-2, 0);
            l.setConstraints(editor.bgCheckBox, c);
            panel.add(editor.bgCheckBox);
    
            // The colour button sits in a left-aligned flow panel with no vertical gap, so it
            // keeps its own size inside the stretched grid cell.
            FlowLayout colorFlow = new FlowLayout(FlowLayout.LEFT);        
            colorFlow.setHgap(gapSize);
            colorFlow.setVgap(0);
        
            JPanel colorPanel = new JPanel(colorFlow);
            colorPanel.add(editor.colorButton);
            c.insets = new Insets(gapSize-2, 0, 0, 0);
            c.weightx = 1;
            // This is the only cell with a non-zero weighty, so the colour row takes all extra
            // height and the rows above stay packed at the top.
            c.weighty = 400;
            c.fill = GridBagConstraints.BOTH;
            c.gridwidth = GridBagConstraints.REMAINDER;        
            l.setConstraints(colorPanel, c);
            panel.add(colorPanel);
        
            return panel;
        }
        
        /**
         * Crete button panel
         * 
         * @return Button panel
         */
        JPanel createButtonPanel()
        {
            // Depends on createStandardPanel having run, since the buttons are created there.
            JPanel panel = new JPanel();
                panel.add(editor.okButton);
                panel.add(editor.cancelButton);
            return panel;
        } 

  
    /**
     * Validate input values
     * 
     * @return True if all values are ok, False otherwise
     */
    private boolean validateInput()
        {
            // An empty field always passes. Otherwise the text must parse as an int: "abc" or
            // "12.5" is rejected with a width or height message chosen by dialogMode.
            if (!editor.sizeField.getText().equals("")) 
            {
                Integer num;
                try 
                {
                    num = Integer.valueOf(editor.sizeField.getText());
                } 
                catch (NumberFormatException ex) 
                {
                    if (editor.dialogMode == 2) 
                    {
                        editor.errorDialog = new ErrorDialog(((EditorApplication)getProperty("application")), ((LangBase)getProperty("langbase")).getString("WTL"), ((LangBase)getProperty("langbase")).getString("WV"));
                        editor.errorDialog.show();
                    } 
                    else 
                    {
                    editor.errorDialog = new ErrorDialog(((EditorApplication)getProperty("application")), ((LangBase)getProperty("langbase")).getString("WTL"), ((LangBase)getProperty("langbase")).getString("HV"));
                        editor.errorDialog.show();
                    }
                    return false;
                }
                
                // With the PC unit the number must lie between 0 and 100 inclusive, so 100 passes
                // and 101 fails; with pixels only negatives fail, so 150 passes and -5 fails.
                if (editor.unitCombo.getSelectedItem().equals(((LangBase)getProperty("langbase")).getString("PC")))
                {
                if (num.intValue() > 100 || num.intValue() < 0) 
                {
                   if (editor.dialogMode == 2) 
                   {
                       editor.errorDialog = new ErrorDialog(((EditorApplication)getProperty("application")), ((LangBase)getProperty("langbase")).getString("WTL"), ((LangBase)getProperty("langbase")).getString("WLIP"));
                      editor.errorDialog.show();
                   } 
                   else 
                   {
                      editor.errorDialog = new ErrorDialog(((EditorApplication)getProperty("application")), ((LangBase)getProperty("langbase")).getString("WTL"), ((LangBase)getProperty("langbase")).getString("HLIP"));
                      editor.errorDialog.show();
                   }
                   return false;
    }
                } 
                else 
                {
                    if (num.intValue() < 0) 
                    {
                        if (editor.dialogMode == 2) 
                        {
                            editor.errorDialog = new ErrorDialog(((EditorApplication)getProperty("application")), ((LangBase)getProperty("langbase")).getString("WTL"), ((LangBase)getProperty("langbase")).getString("WP"));
                            editor.errorDialog.show();
                        } 
                        else 
                        {
                            editor.errorDialog = new ErrorDialog(((EditorApplication)getProperty("application")), ((LangBase)getProperty("langbase")).getString("WTL"), ((LangBase)getProperty("langbase")).getString("HP"));
                            editor.errorDialog.show();
                        }
                        return false;
                    }
                }
            }            
            return true;
        }
        

          /**
          * Build the style string
          *
          * @return String representation of the style attribute
          */
        String buildStyleString()
        {
                // Works from the current style text in the attributes, parsed into declarations
                // when present.
                String value = null;
            Map styles = null;
            Vector v = (Vector)editor.attributes.get("style");
            if (v != null)
                value = (String)v.elementAt(0);
            if (value != null)
                styles = editor.styleParser.parse(value);
            StringBuffer styleValue = new StringBuffer();
            
            // A newly chosen colour removes the bgcolor attribute and builds the declaration
            // "background-color : <colour>; ".
            Color bgColor = (Color)editor.colorButton.getColor();
            if (bgColor != null && editor.bgColorChanged) 
            {
                editor.attributes.remove("bgcolor");
                styleValue.append("background-color : ");
                styleValue.append(ColorUtil.toColorString((Color)editor.colorButton.getColor()));
                styleValue.append("; ");
            } 
            else 
            {
                // When the colour was cleared but the style still declares one, applyStyle strips
                // that declaration from the stored style vector.
                if (bgColor == null && styles != null && styles.get("background-color") != null)
                {
                    // get color which should be removed
                    applyStyle("background-color : "+styles.get("background-color"));
                    value = (String)editor.attributes.get("style");
                }
            }

            
            // Returns null when no declaration was built, so saveToAttributes leaves the style
            // alone; otherwise the new declaration is merged into the existing style, or used
            // alone when there is none.
            if (styleValue.toString().trim().length() == 0)
                return null;
            else 
            {
                if (value == null || value.trim().length() == 0)
                    value = styleValue.toString();
                else 
                    value = editor.styleParser.mergeDeclaration(value, styleValue.toString());
            }                
            return value;
        }
        
        
        // Listener methods for the ok, cancel button
        
          public void actionPerformed
          (
            ActionEvent aevt
          )
          {
            // Buttons are told apart by comparing the trimmed action command, ignoring case, with
            // the localized labels.
            String strongLabel = new String( ((LangBase)getProperty("langbase")).getString("BTN_OK") );
            String cancelLabel = new String( ((LangBase)getProperty("langbase")).getString("BTN_CANCEL") );
        
            String     action = new String( aevt.getActionCommand() ).trim();
        
            // If a tab other than the standard one is showing, its edits are committed and
            // reloaded first so validation sees the current values.
            if ( action.equalsIgnoreCase( strongLabel.trim() ) )
            {
            if (editor.advancedPanel != null 
                    && editor.tabs != null 
                    && editor.tabs.getSelectedIndex() != 0) 
                {
                editor.advancedPanel.stopEditing();
                     loadFromAttributes(); 
                }
                // When validation fails, validateInput has already shown an error and the dialog
                // stays open with accepted still false.
                if (validateInput()) 
                {
                    editor.accepted = true;
                    dispose();
                } 
            // After OK the chooser's custom colours are saved under a mode-specific key, whether
            // or not validation passed. Any exception is ignored; for example, if the chooser was
            // never opened, colorPopup is null and nothing is saved.
            try 
            {
                String key = null;
                if ( editor.dialogMode == 1 )
                   key = "rowdlgbgcolor";
                else
                   key = "coldlgbgcolor";
                editor.application.getSettings().setProperty(key, ((ColorChooser)editor.colorPopup).toRgbList(((ColorChooser)editor.colorPopup).customColors));
                editor.application.saveSettings();
            } 
            catch (Exception ex) 
            {
            }
          }
            else if ( action.equalsIgnoreCase( cancelLabel.trim() ) )
        {
              // Cancel only disposes, so accepted stays false and showDialog writes nothing back.
              dispose();
          }
          }
        
          public void keyPressed
          (
            KeyEvent kevt
          )
          {
              // Escape cancels from any control that has this listener.
              if ( kevt.getKeyCode() == KeyEvent.VK_ESCAPE )
              dispose();
              else if ( kevt.getKeyCode() ==  KeyEvent.VK_ENTER )
              {
                  // Enter on the Cancel button cancels; anywhere else it acts as OK, but without
                  // the advanced-tab commit that actionPerformed does first.
                  if ( kevt.getComponent().equals( editor.cancelButton ) )
                  dispose();
                  else
                  {
                      if (validateInput()) 
                      {
                          editor.accepted = true;
                          dispose();
                      }
                  }
            // Every Enter, including one on Cancel, also tries to save the custom colours,
            // ignoring any exception just as actionPerformed does.
            try 
                    {
                String key = null;
                        if ( editor.dialogMode == 1 )
                            key = "rowdlgbgcolor";
                        else
                     key = "coldlgbgcolor";
                        editor.application.getSettings().setProperty(key, ((ColorChooser)editor.colorPopup).toRgbList(((ColorChooser)editor.colorPopup).customColors));
                editor.application.saveSettings();                   
                    } 
                    catch (Exception ex) 
                    {
               } 
              }
          }
    
          public void keyReleased
          (
            KeyEvent kevt
          )
          {
          }
    
          public void keyTyped
          (
            KeyEvent kevt
          )
          {
          }
    

    /**
     * Saves values to attribute set
     */
    void saveToAttributes()
        {
            // Writes plain Strings, not [value, flag] vectors, for width and valign: width is used
            // whatever the dialogMode, and valign stores the displayed combo text. Only the style
            // is wrapped as [style, TRUE].
            if (editor.attributes == null)
                return;
            if (editor.sizeCheckBox.isSelected()) 
        {
                if (editor.unitCombo.getSelectedItem().equals(((LangBase)getProperty("langbase")).getString("PC"))) 
                {
                    editor.attributes.put("width", editor.sizeField.getText()+"%");
                } 
                else 
                {
                    editor.attributes.put("width", editor.sizeField.getText());
                }
            }
            if (editor.valignCheckBox.isSelected())
                editor.attributes.put("valign", (String)editor.valignCombo.getSelectedItem());
            // The empty branch skips the style when the colour box is unchecked or the button
            // holds a String; otherwise the style is rebuilt by buildStyleString.
            if (!editor.bgCheckBox.isSelected() || editor.colorButton.getColor() instanceof String)
                ;
            else 
            {
                String styleValue = null;
                styleValue = buildStyleString();
                if (styleValue != null) 
                {
                    Vector v = new Vector();                                        
                    v.add(styleValue);
                    v.add(Boolean.TRUE);
                    editor.attributes.put("style", v);
                } 
            }
        }


    /**
     * Load values from attribute set
     */
    void loadFromAttributes()
        {
            // Reads width, valign and bgcolor as Strings, the form saveToAttributes writes, and
            // the style as a vector. Controls are set only for attributes that are present; the
            // others keep their current state.
            if (editor.attributes == null) 
            {
                return;
            }
            
            if (editor.attributes.get("width") != null) 
            {
                editor.unitCombo.setEditable( true );
                editor.sizeCheckBox.setSelected(true);
                // Same percent rule as in showDialog: "30%" gives field 30 with PC, and "30" gives
                // field 30 with PX.
                if (((String)editor.attributes.get("width")).indexOf("%") == -1) 
                {
                    editor.unitCombo.setSelectedItem(((LangBase)getProperty("langbase")).getString("PX"));
                    editor.sizeField.setText((String)editor.attributes.get("width"));
                }
                else
                {
                    editor.unitCombo.setSelectedItem(((LangBase)getProperty("langbase")).getString("PC"));
                    String value = (String)editor.attributes.get("width");
                    // cut off % sign
                    editor.sizeField.setText(value.substring(0, value.length()-1));
                }
                editor.sizeField.setEnabled(true);                
                editor.unitCombo.setEditable( false );
            }
        
            if (editor.attributes.get("valign") != null) 
            {
                editor.valignCheckBox.setSelected(true);
                String value = (String)editor.attributes.get("valign");
                // Raw text is compared, so a localized label stored by saveToAttributes that is
                // not one of the four keywords selects index 0.
                if (value == null)
                    editor.valignCombo.setSelectedIndex(0);
                else if (value.equals("top")) 
                    editor.valignCombo.setSelectedIndex(1);
                else if (value.equals("middle")) 
                    editor.valignCombo.setSelectedIndex(2);
                else if (value.equals("bottom"))
                    editor.valignCombo.setSelectedIndex(3);
                else if (value.equals("baseline"))
                    editor.valignCombo.setSelectedIndex(4);
                else
                    editor.valignCombo.setSelectedIndex(0);
                editor.valignCombo.setEnabled(true);                
            }
    
            if (editor.attributes.get("bgcolor") != null) 
            {
                editor.bgCheckBox.setSelected(true);
                editor.colorButton.setColor(ColorUtil.parseColor(((AttributeBean)getProperty("bean")).decodeValue((String)editor.attributes.get("bgcolor"))));
                editor.colorButton.setEnabled(true);
            }
            // The style's background-color overrides bgcolor, the same precedence as showDialog,
            // but here it is parsed without decodeValue.
            if (editor.attributes.get("style") != null) 
            {
                String style = (String)((Vector)editor.attributes.get("style")).elementAt(0);
                String color = (String)editor.styleParser.parse(style).get("background-color");              
                if (color != null) 
                {
                    Color _color = ColorUtil.parseColor(color.trim());
                    editor.colorButton.setColor(_color);
                    editor.colorButton.setEnabled(true);                
                }
            }
            // Reloaded colours are not new choices, so the flag is cleared to stop them being
            // written back as changes.
            editor.bgColorChanged = false;
        }
        
        /**
         * Opens the shared colour chooser below the colour button on mouse release and copies the
         * chosen colour back into the button.
         */
        protected class ColorMouseListener
            extends MouseAdapter
        {
            ColorButton colorButton;
            Color whiteColor;
            String label;
            Object selectedValue;
            String fieldTag;
            Point popupLocation;
            
            private final CellDialog dialog;
    
            public ColorMouseListener(CellDialog dialog, ColorButton colorButton) 
            {
                this.dialog = dialog;
                whiteColor = new Color(16777215);
                label = null;
                selectedValue = null;
                fieldTag = null;
                popupLocation = new Point();
                this.colorButton = colorButton;
            }

            public void mouseReleased(MouseEvent p1)
            {
                // Acts only when the button is enabled. The popup is placed at the button's
                // bottom-left corner on screen: a button at (200, 300) that is 24 pixels high
                // gives (200, 324).
                if (colorButton.isEnabled()) 
        {
                    // popup color chooser
                    colorButton.mouseExited(null);
                    popupLocation.x = colorButton.getLocationOnScreen().x;
                    popupLocation.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
                    Object colorValue = colorButton.getColor();    
                    // With no colour on the button, the chooser starts from the application's
                    // default colour.
                    if (colorValue == null) 
                        colorValue = dialog.editor.application.getDefaults().getDefaultColor();
                    
                    // The chooser is created once and reused; its location, colour lists and
                    // starting colour are refreshed on every opening.
                    if (dialog.editor.colorPopup == null) 
                        dialog.editor.colorPopup = dialog.editor.application.getDialogFactory().createColorChooser(dialog.editor.popupProps);

                    dialog.editor.colorPopup.setProperty("location", popupLocation);
                    dialog.editor.colorPopup.setProperty("standardcolors", dialog.editor.application.getStandardColors());
                    dialog.editor.colorPopup.setProperty("customcolors", dialog.editor.application.getCustomColors());
                    dialog.editor.colorPopup.setProperty("automaticcolorenabled", Boolean.TRUE);
                    dialog.editor.colorPopup.setProperty("customcolorsonly", dialog.editor.application.isCustomColorsOnly());                
                    dialog.editor.colorPopup.setProperty("color", colorValue);                
                    // The key is the same row or column key that actionPerformed and keyPressed
                    // use when saving custom colours.
                    String key = null;
                    if ( dialog.editor.dialogMode == 1 )
                        key = "rowdlgbgcolor";
                    else
                     key = "coldlgbgcolor";
                    
                    ((ColorChooser)dialog.editor.colorPopup).setPropertyKey(key);
                    
                    // A true result means the user confirmed; a null colour from the chooser
                    // clears the button, which showDialog then treats as removing the background.
                    if ((dialog.editor.colorPopup != null) && dialog.editor.colorPopup.showDialog()) 
            {
                        Object color = dialog.editor.colorPopup.getProperty("color");
                        if (color == null)
                            colorButton.setColor((Color)null);
                        else
                            colorButton.setColor((Color)color);
            }
                    // Custom colours are pushed back to the application after every opening unless
                    // the application allows custom colours only.
                    if (!dialog.editor.application.isCustomColorsOnly()) 
            {
                         dialog.editor.application.setCustomColors((Vector)dialog.editor.colorPopup.getProperty("customcolors"));
                    }
            }
                // Set on every release over a button with this command, including when the button
                // is disabled or the chooser was dismissed, unlike the key listener.
                if (colorButton.getActionCommand().equals("background-color"))
                    dialog.editor.bgColorChanged = true;
            }
        }
     
        /**
         * Keyboard counterpart of ColorMouseListener, triggered by Enter or Space on an enabled
         * button.
         */
        protected class ColorKeyListener
            extends KeyAdapter
        {
            ColorButton colorButton;
            Color whiteColor;
            String label;
            Object selectedValue;
            String fieldTag;
            Point popupLocation;
           
            private final CellDialog dialog;
    
            public ColorKeyListener(CellDialog dialog, ColorButton colorButton) {
                this.dialog = dialog;
                whiteColor = new Color(16777215);
                label = null;
                selectedValue = null;
                fieldTag = null;
                popupLocation = new Point();
                this.colorButton = colorButton;
            }
    
            public void keyPressed(KeyEvent p1) 
            {
                // Positions, prepares and opens the chooser exactly as the mouse listener does.
                if ((p1.getKeyCode() == KeyEvent.VK_ENTER || p1.getKeyCode() == KeyEvent.VK_SPACE) && colorButton.isEnabled()) 
            {
                    // popup color chooser
                    colorButton.mouseExited(null);
                    popupLocation.x = colorButton.getLocationOnScreen().x;
                    popupLocation.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
                    Object colorValue = colorButton.getColor();  

                    if (colorValue == null) 
                        colorValue = dialog.editor.application.getDefaults().getDefaultColor();

                    if (dialog.editor.colorPopup == null)
                        dialog.editor.colorPopup = dialog.editor.application.getDialogFactory().createColorChooser(dialog.editor.popupProps);
                    
                    dialog.editor.colorPopup.setProperty("location", popupLocation);
            dialog.editor.colorPopup.setProperty("standardcolors", dialog.editor.application.getStandardColors());
            dialog.editor.colorPopup.setProperty("customcolors", dialog.editor.application.getCustomColors());
                    dialog.editor.colorPopup.setProperty("automaticcolorenabled", Boolean.TRUE);
                    dialog.editor.colorPopup.setProperty("customcolorsonly", dialog.editor.application.isCustomColorsOnly());

                    dialog.editor.colorPopup.setProperty("color", colorValue);
                    String key = null;
                    if ( dialog.editor.dialogMode == 1 )
                        key = "rowdlgbgcolor";
                    else
                     key = "coldlgbgcolor";
                    
                    ((ColorChooser)dialog.editor.colorPopup).setPropertyKey(key);
                    if ((dialog.editor.colorPopup != null) && dialog.editor.colorPopup.showDialog()) 
            {
                        Object color = dialog.editor.colorPopup.getProperty("color");
                        if (color == null)
                            colorButton.setColor((Color)null);
                        else
                            colorButton.setColor((Color)color);
                        // Here the flag is set only when the chooser returns true, and without
                        // checking the button's action command.
                        dialog.editor.bgColorChanged = true;
            }
            if (!dialog.editor.application.isCustomColorsOnly()) 
            {
                        dialog.editor.application.setCustomColors((Vector)dialog.editor.colorPopup.getProperty("customcolors"));
                }
            }
            }
        }
    }
}
