/*
 * Shows a modal dialog for inserting or editing an image's attributes and copies what the user
 * entered back into this bean's attributes. Element.doDialog builds an ImageEditDialog, which
 * reads the current src, alt, width, height, border and align attributes through the editor bean's
 * decode into its fields. When the dialog closes, doDialog encodes each field back into the
 * attributes and returns whether the user confirmed. The dialog title is chosen from the "edit"
 * attribute and decides whether the aspect checkbox is enabled and whether the starting width and
 * height are kept as originals. While that checkbox is ticked, key adapters on the width and
 * height fields rescale the other field from those originals.
 */
package com.dallator.eop.bean.ui.dialogs.image;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.editor.util.LangBase;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The attribute map carries both the inputs the dialog needs ("frame", "langbase", "bean", "edit")
 * and the image attributes it reads and writes.
 */
public class Element extends CustomBean
{

  /**
   * Returns true only after OK or Enter; the attributes are written back even after Cancel, Escape
   * or closing the window, so callers must act on the return value.
   */
  public boolean doDialog()
  {
    // The "frame" attribute must hold a Frame, since it is cast and used both as the dialog's
    // owner and as the reference for centring.
    Frame container=(Frame) getAttribute("frame");

    ImageEditDialog dialog=new ImageEditDialog(this, container,getDialogTitle(),true);
    
    // Insert mode has no stored size to scale from, so aspect retention is disabled there; the
    // title is compared case-insensitively against the same localized text that getDialogTitle
    // returned.
    if (getDialogTitle().equalsIgnoreCase(((LangBase)getAttribute("langbase")).getString("INSERT_IMAGE")))
    	dialog.retainCheckBox.setEnabled(false); 
    else
      dialog.retainCheckBox.setEnabled(true);
    
    

    // Kept hidden while it is centred so it does not first appear at its default position.
    dialog.setVisible(false);
    // center dialog on the frame
    centerOnComponent(container, dialog);
    // show it
    dialog.setVisible(true);

    // The dialog is modal, so setVisible(true) above blocks until it is disposed and the fields
    // read here hold the user's final values.
    setAttribute("src",
                 ((EditorBean)getAttribute("bean")).encode(dialog.sourceField.getText()));
    setAttribute("alt",
                 ((EditorBean)getAttribute("bean")).encode(dialog.altField.getText()));
    
    setAttribute("width",
    		((EditorBean)getAttribute("bean")).encode(dialog.widthField.getText()));
    setAttribute("height",
    		((EditorBean)getAttribute("bean")).encode(dialog.heightField.getText()));    	
    
    setAttribute("border",
    		((EditorBean)getAttribute("bean")).encode(dialog.borderField.getText()));
    
    // The combo starts on its empty first entry, so if the user never picks an alignment the
    // encoded empty string is stored.
    setAttribute("align",
    		((EditorBean)getAttribute("bean")).encode((String)dialog.alignCombo.getSelectedItem()));
      
    // Stays false after Cancel, Escape or closing the window.
    return dialog.confirmed;

  }
  
  /**
   * Any non-null "edit" attribute selects the edit title; both the dialog and doDialog later
   * compare against these strings to pick their behaviour.
   */
  protected String getDialogTitle()
  {
	  if (getAttribute("edit")!=null)
		    	return ((LangBase)getAttribute("langbase")).getString("EDIT_IMAGE");
	  else
		    return ((LangBase)getAttribute("langbase")).getString("INSERT_IMAGE");
		  
  }
  

  /**
   * Builds a two-column GridBag form and serves as the listener for its own buttons and for
   * Enter/Escape keys.
   */
  protected static class ImageEditDialog extends JDialog implements ActionListener, KeyListener
  {

    private JButton okButton;
    private JButton cancelButton;
    protected JTextField unusedTextField;
    protected JTextField unusedTextField2;
    protected JTextField sourceField;
    protected JTextField heightField;
    protected JTextField widthField;      
    protected JTextField altField;
    protected JTextField borderField;
    protected JComboBox alignCombo;
    protected JCheckBox retainCheckBox;
    
    /**
     * Set to true only by the OK button or by Enter on a component other than Cancel.
     */
    protected boolean confirmed;
    //non GUI
    protected boolean retainAspect;
    /**
     * Parsed from the width attribute in edit mode only; it stays 0 in insert mode or when the
     * value is not an integer, and 0 stops the height from being rescaled.
     */
    protected int originalWidth;
    protected int originalHeight;

	/**
	 * The owning bean, from which the constructor and actionPerformed fetch the LangBase, the
	 * EditorBean and the image attributes.
	 */
	private final Element element;
    
    

    public ImageEditDialog(Element element, Frame frame, String title, boolean modal)
    {
      
      super(frame, title, modal);
      this.element = element;
      
      okButton=null;
      cancelButton=null;
      unusedTextField=null;
      unusedTextField2=null;
      sourceField=null;
      heightField=null;
      widthField=null;
      altField=null;
      borderField=null;
      alignCombo=null;
      retainCheckBox=null;
      confirmed=false;
      retainAspect=false;

      GridBagLayout layout=new GridBagLayout();
      // One constraints object is reused for every component, so any field not reset carries over
      // from the previous add; for example, the HORIZONTAL fill set for the source field still
      // applies to the rows below until the combo sets it back to NONE.
      GridBagConstraints constr=new GridBagConstraints();

      // general settings
      constr.gridwidth=1;
      constr.gridheight=1;
      constr.fill=GridBagConstraints.NONE;
      constr.ipadx=0;
      constr.ipady=0;
      constr.insets=new Insets(0,0,0,0);
      constr.anchor=GridBagConstraints.WEST;
      constr.weightx=0.0;
      constr.weighty=0.0;

      // set content pane layout manager
      getContentPane().setLayout(layout);

      // close the dialog when the window is closed
      addWindowListener(new WindowAdapter()
        {

          public void windowClosing(WindowEvent we)
            {
              dispose();
            }
          }
        );

      // provide some text
      JLabel textLabel=new JLabel(((LangBase)element.getAttribute("langbase")).getString("TYPE_THE_URL_TARGET"));
      constr.gridx=0;
      constr.gridy=0;
      // The heading spans both columns; gridwidth is reset to 1 right after.
      constr.gridwidth=2;
      constr.insets=new Insets(0,5,0,0);
      layout.setConstraints(textLabel, constr);
      getContentPane().add(textLabel);

      // back to a single column
      constr.gridwidth=1;

      // source label
      JLabel linkLabel=new JLabel(((LangBase)element.getAttribute("langbase")).getString("SOURCE"));
      constr.gridx=0;
      constr.gridy=1;
      constr.insets=new Insets(0,5,0,0);
      layout.setConstraints(linkLabel, constr);
      getContentPane().add(linkLabel);

      // the source textfield
      sourceField=new JTextField(50);
      constr.gridx=1;
      constr.gridy=1;
      constr.weightx=1.0;
      constr.fill=GridBagConstraints.HORIZONTAL;
      constr.insets=new Insets(0,0,0,5);
      constr.anchor=GridBagConstraints.EAST;
      layout.setConstraints(sourceField, constr);
      getContentPane().add(sourceField);

      // alt image
      JLabel linkLabel2=new JLabel(((LangBase)element.getAttribute("langbase")).getString("ALT_IMAGE"));
      constr.gridx=0;
      constr.gridy=2;
      constr.weightx=0.0;

      constr.insets=new Insets(0,5,0,0);
      constr.anchor=GridBagConstraints.WEST;
      layout.setConstraints(linkLabel2, constr);
      getContentPane().add(linkLabel2);

      // alt text field
      altField=new JTextField(50);
      constr.gridx=1;
      constr.gridy=2;
      constr.weightx=1.0;
      constr.fill=GridBagConstraints.HORIZONTAL;
      constr.insets=new Insets(0,0,0,5);
      constr.anchor=GridBagConstraints.EAST;
      layout.setConstraints(altField, constr);
      getContentPane().add(altField);

      // border image
      JLabel linkLabel3=new JLabel(((LangBase)element.getAttribute("langbase")).getString("BORDER_IMAGE"));
      constr.gridx=0;
      constr.gridy=3;
      constr.weightx=0.0;

      constr.insets=new Insets(0,5,0,0);
      constr.anchor=GridBagConstraints.WEST;
      layout.setConstraints(linkLabel3, constr);
      getContentPane().add(linkLabel3);

      // border image

      FlowLayout flow=new FlowLayout(FlowLayout.RIGHT);
      // This single right-aligned, gap-free FlowLayout is used by both the border panel and the
      // size panel, pushing their short fields to the right edge of column 1.
      flow.setHgap(0);
      flow.setVgap(0);

      borderField=new JTextField(4);

      JPanel innerPanel=new JPanel(flow);
      innerPanel.add(borderField);

      constr.gridx=1;
      constr.gridy=3;
      constr.insets=new Insets(0,0,0,5);
      constr.anchor=GridBagConstraints.EAST;
      layout.setConstraints(innerPanel, constr);
      getContentPane().add(innerPanel);

      //size           
      JLabel linkLabel4=new JLabel(((LangBase)element.getAttribute("langbase")).getString("SIZE"));
      constr.gridx=0;
      constr.gridy=4;
      constr.insets=new Insets(0,5,0,0);
      constr.anchor=GridBagConstraints.WEST;
      layout.setConstraints(linkLabel4, constr);
      getContentPane().add(linkLabel4);



      JPanel innerPanel2=new JPanel(flow);

      widthField=new JTextField(4);
      innerPanel2.add(widthField);

      innerPanel2.add(new JLabel("x"));

      heightField=new JTextField(4);
      innerPanel2.add(heightField);

      constr.gridx=1;
      constr.gridy=4;
      constr.insets=new Insets(0,0,0,5);
      constr.anchor=GridBagConstraints.EAST;
      layout.setConstraints(innerPanel2, constr);
      getContentPane().add(innerPanel2);

      // allignment Combo/Select

      JLabel linkLabel5=new JLabel(((LangBase)element.getAttribute("langbase")).getString("IMG_ALIGNMENT"));
      constr.gridx=0;
      constr.gridy=5;
      constr.insets=new Insets(0,5,0,0);
      constr.anchor=GridBagConstraints.WEST;
      layout.setConstraints(linkLabel5, constr);
      getContentPane().add(linkLabel5);

      alignCombo=new JComboBox();
      // The empty first entry stands for "no alignment" and is the initial selection.
      alignCombo.addItem("");
      alignCombo.addItem("left");
      alignCombo.addItem("right");
      alignCombo.addItem("middle");
      alignCombo.addItem("absbottom");
      alignCombo.addItem("absmiddle");
      alignCombo.addItem("baseline");
      alignCombo.addItem("bottom");
      alignCombo.addItem("top");
      alignCombo.addItem("texttop");

      constr.gridx=1;
      constr.gridy=5;
      constr.fill=GridBagConstraints.NONE;
      constr.insets=new Insets(0,0,0,5);
      constr.anchor=GridBagConstraints.EAST;
      layout.setConstraints(alignCombo, constr);
      getContentPane().add(alignCombo);
      
      //aspect ratio
      
      JLabel linkLabel6=new JLabel(((LangBase)element.getAttribute("langbase")).getString("RETAIN_ASPECT_RATIO"));
      constr.gridx=0;
      constr.gridy=6;
      constr.insets=new Insets(0,5,0,0);
      constr.anchor=GridBagConstraints.WEST;
      layout.setConstraints(linkLabel6, constr);
      getContentPane().add(linkLabel6);
      
      retainCheckBox=new JCheckBox(((LangBase)element.getAttribute("langbase")).getString("RETAIN"));
      constr.gridx=1;
      constr.gridy=6;
  
      constr.insets=new Insets(0,0,0,5);
      constr.anchor=GridBagConstraints.EAST;
      layout.setConstraints(retainCheckBox, constr);
      getContentPane().add(retainCheckBox);
      
      

      // now the ok/cancel button
      JPanel buttonPanel=new JPanel(new FlowLayout(FlowLayout.CENTER));
      // A button's action command defaults to its label, and actionPerformed compares it against
      // this same BTN_OK text.
      okButton=new JButton(((LangBase)element.getAttribute("langbase")).getString("BTN_OK"));
      okButton.addActionListener(this);
      buttonPanel.add(okButton);
      cancelButton=new JButton(((LangBase)element.getAttribute("langbase")).getString("BTN_CANCEL"));
      cancelButton.addActionListener(this);
      buttonPanel.add(cancelButton);
      constr.gridx=0;
      constr.gridy=7;
      // Row 7 holds the centred button panel spanning both columns.
      constr.anchor=GridBagConstraints.CENTER;
      constr.gridwidth=2;
      layout.setConstraints(buttonPanel, constr);
      getContentPane().add(buttonPanel);

      // pack it
      pack();
      //don't allow the user to change the size !!!
      setResizable(false);
      // fill the fields from the current attributes
      String tempResult=((EditorBean)element.getAttribute("bean")).decode((String)element.getAttribute("src"));
      // A null decode result leaves the field empty; for the source, the caret moves to the end so
      // the tail of a long URL is visible.
      if (tempResult!=null)
      {
        sourceField.setText(tempResult);
        sourceField.setCaretPosition(tempResult.length());
      }

      tempResult=((EditorBean)element.getAttribute("bean")).decode((String)element.getAttribute("alt"));
      if (tempResult!=null)
      {
        altField.setText(tempResult);
      }
      
      tempResult=((EditorBean)element.getAttribute("bean")).decode((String)element.getAttribute("width"));
      if (tempResult!=null)
      {
        widthField.setText(tempResult);
        // The original size is captured only in edit mode; a value such as "50%" fails to parse
        // and leaves the original at 0.
        if (getTitle().equalsIgnoreCase(((LangBase)element.getAttribute("langbase")).getString("EDIT_IMAGE")))  		  
        {
          try
          {
            originalWidth=Integer.parseInt(tempResult);
          }
          catch (NumberFormatException ex)
          {
            // non-numeric width (e.g. a percentage): no original width known
          }
        }
      }
      tempResult=((EditorBean)element.getAttribute("bean")).decode((String)element.getAttribute("height"));
      if (tempResult!=null)
      {
        heightField.setText(tempResult);  
        if (getTitle().equalsIgnoreCase(((LangBase)element.getAttribute("langbase")).getString("EDIT_IMAGE")))  		  
        {
          try
          {
            originalHeight=Integer.parseInt(tempResult);      
          }
          catch (NumberFormatException ex)
          {
            // non-numeric height (e.g. a percentage): no original height known
          }
        }
      }
      tempResult=((EditorBean)element.getAttribute("bean")).decode((String)element.getAttribute("border"));
      if (tempResult!=null)
      {
        borderField.setText(tempResult);
      }
      tempResult=((EditorBean)element.getAttribute("bean")).decode((String)element.getAttribute("align"));
      if (tempResult!=null)
      {
        alignCombo.setSelectedItem(tempResult);
      }
      
      // Each input, button and the combo gets this dialog as key listener so Enter or Escape works
      // whichever of them has focus.
      sourceField.addKeyListener(this);
      altField.addKeyListener(this);
      widthField.addKeyListener(this);
      heightField.addKeyListener(this);   
      // A second listener on width and height rescales on key release, when the keystroke has
      // already changed the field's text.
      widthField.addKeyListener(new WidthKeyAdapter(this));
      heightField.addKeyListener(new HeightKeyAdapter(this));
      borderField.addKeyListener(this);
      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);
      innerPanel2.addKeyListener(this);
      retainCheckBox.addKeyListener(this);
      alignCombo.addKeyListener(this);
      // Mirrors the checkbox state into retainAspect, which both key adapters read.
      retainCheckBox.addItemListener(new RetainAspectListener());
          
    }
    

    /**
     * Method to handle the actions performed by the
     * user. We use it from the buttons.
     */
    public void actionPerformed(ActionEvent e)
    {
      // Any other command, such as Cancel, only disposes and leaves confirmed false.
      if (e.getActionCommand().equalsIgnoreCase(((LangBase)element.getAttribute("langbase")).getString("BTN_OK")))
      {
        confirmed=true;
        dispose();
      }
      else
        dispose();
    }

    /**
     * Enter confirms from any listened component except Cancel; Escape disposes without touching
     * confirmed, so it remains false.
     */
    public void keyPressed(KeyEvent e)
    {
      if (e.getKeyCode()==KeyEvent.VK_ENTER)
        {
          if (e.getSource().equals(cancelButton))
            confirmed=false;
          else
            confirmed=true;
          dispose();
        }
      else if (e.getKeyCode()==KeyEvent.VK_ESCAPE)
      {
        dispose();
      }
    }

    /**
     * Rescaling happens in the separate width and height adapters, not here.
     */
    public void keyReleased(KeyEvent e)
    {
    }

    public void keyTyped(KeyEvent e)
    {
    }
    
    /**
     * An inner class, so it writes the enclosing dialog's retainAspect directly.
     */
    class RetainAspectListener implements ItemListener
    {
    	 public void itemStateChanged(ItemEvent e)
    	  {
    		 if (e.getStateChange()==ItemEvent.SELECTED)
    			 retainAspect=true;
    		 else
    			retainAspect=false;	 
    	  }
    	  
    }

    /**
     * Keeps the height in proportion while the user types a width.
     */
    static class WidthKeyAdapter extends KeyAdapter
    { 
    	int widthValue;
    	private final ImageEditDialog dialog;
    	
    	WidthKeyAdapter(ImageEditDialog dialog)
    	{
			this.dialog = dialog;
		}
    	
      public void keyReleased(KeyEvent e)
      {
    	  	if (dialog.retainAspect)
    	  	{
                // Text such as "50%" makes parseInt throw; the exception is swallowed and the
                // height stays unchanged.
                try
                {
                    // Clearing the width also clears the height.
                    if (dialog.widthField.getText().equalsIgnoreCase(""))
                        dialog.heightField.setText("");
                    else
                    {
                    	
                        widthValue=Integer.parseInt(dialog.widthField.getText());
                        // Float division keeps the fraction; with originals 200x100, typing 150
                        // gives 150/200 = 0.75, times 100 = 75; typing 151 gives 75.5, truncated
                        // to 75.
                        if (dialog.originalWidth!=0)
                            dialog.heightField.setText(String.valueOf((int)(((float)widthValue/dialog.originalWidth)*dialog.originalHeight)));
                    }
                    
                }
                catch (Exception ex)
                {
                    
                }
    	  	}
      }
    }    
    
    /**
     * Mirror of WidthKeyAdapter: keeps the width in proportion while the user types a height.
     */
    static class HeightKeyAdapter extends KeyAdapter
    { 
    	int heightValue;
    	private final ImageEditDialog dialog;
    	
    	HeightKeyAdapter(ImageEditDialog dialog)
    	{
			this.dialog = dialog;
		}
    	
    	public void keyReleased(KeyEvent e)
    	{
	    	if (dialog.retainAspect)
	      	{
                try
                {
                    // Clearing the height also clears the width.
                    if (dialog.heightField.getText().equalsIgnoreCase(""))
                        dialog.widthField.setText("");
                    else
                    {
                    	
                        heightValue=Integer.parseInt(dialog.heightField.getText());
                        // With originals 200x100, typing a height of 40 gives 40/100 = 0.4, times
                        // 200 = 80 for the width; an originalHeight of 0 skips the update and
                        // avoids dividing by zero.
                        if (dialog.originalHeight!=0)
                            dialog.widthField.setText(String.valueOf((int)(((float)heightValue/dialog.originalHeight)*dialog.originalWidth)));
                    }
                    
                }
                catch (Exception ex)
                {
                    
                }
	      	}
    	}
    }  
    
    
  }

}
