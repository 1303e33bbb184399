/*
 * Collects a bookmark name in a modal dialog, for inserting or for editing a bookmark, and reports
 * whether the user confirmed it. showDialog puts the resolved current name into the shared
 * nameField and builds the dialog once, on first use. It then shows the dialog modally and, after
 * it closes, stores the encoded name in the attributes table. The bean and its inner dialog share
 * nameField, accepted, editMode and originalName. The dialog's listeners check the name against
 * the "bookmarks" list and the allowed characters, then set accepted before disposing. When the
 * application supports it, a second tab edits further attributes, and the name is copied between
 * that tab and the field on each tab switch and on confirmation.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.BeanRegistry;
import com.dallator.eop.bean.app.Application;
import com.dallator.eop.bean.custom.BeanBase;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.ui.common.ErrorDialog;
import com.dallator.eop.bean.ui.common.AdvancedPanel;
import com.dallator.eop.bean.ui.NameKeyFilter;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BookmarkBean extends BeanBase
{
   final int topInset = 3;
   final int leftInset = 3;
      
   /**
    * Built on the first showDialog call and reused afterwards, so its title and whether it has a
    * Remove button follow the edit mode of that first call.
    */
   protected BookmarkDialog dialog = null; 
   protected ErrorDialog warningDialog = null;
   
   JButton cancelButton = null;   
   JButton okButton = null;
   JButton removeButton = null;   
   /**
    * Shared by the bean and the dialog; it keeps its text between calls, and showDialog overwrites
    * it only when the resolved current name is non-null.
    */
   JTextField nameField = new JTextField(50);
   JLabel nameLabel = null;
   /**
    * Reset by showDialog before each show and set only by the OK, Enter or Remove handling;
    * Cancel, Escape and closing the window leave it false.
    */
   boolean accepted = false;   
   
   /**
    * editMode counts as edit mode only when it equals "true" ignoring case; originalName lets an
    * edited bookmark keep its own name even though that name is in the bookmarks list.
    */
   private String editMode = null, originalName;
   private boolean advancedMode = false;
   
   public boolean showDialog()
   {
	  Frame f = (Frame)getAttribute("frame");
	  accepted = false;
	  // Runs before the dialog is built, so on the first call createNamePanel finds this text in
	  // the field and copies it into the attributes table.
	  originalName = ((BeanRegistry)getAttribute("bean")).resolveName((String) ((Hashtable)getAttribute("attributes")).get("name"));  
	  editMode = (String)getAttribute("edit");
	  if(null != originalName)
	  {
		  nameField.setText(originalName);
	  }
      if(dialog == null)
      {
    	  if((editMode != null) && editMode.equalsIgnoreCase("true"))
    	  {
    		  dialog = new BookmarkDialog(f, ((LangBase)getAttribute("langbase")).getString("BM_EDT"));
    	  }
    	  else
    		  dialog = new BookmarkDialog(f, ((LangBase)getAttribute("langbase")).getString("BM_INS"));
      }
      // Hidden and centred before the modal show, which blocks until a handler disposes the
      // dialog.
      dialog.setVisible(false);
      CustomDialogUtil.centerOnComponent(f, dialog);
      dialog.show();
      // a new bookmark without a name is not accepted
      if (accepted && (editMode == null || !editMode.equalsIgnoreCase("true")) 
    		  && nameField.getText().trim().length() == 0)
    	  accepted = false;

      // The table written is the one the dialog captured when it was built. Example: editing
      // "intro" and pressing Remove clears the field and sets accepted, so the encoded form of the
      // empty string is stored. Inserting with an empty field passes isValidName, but accepted was
      // turned back to false just above.
      if (accepted)
    	  dialog.attributes.put("name", ((BeanRegistry)getAttribute("bean")).encodeName(nameField.getText().trim()));
      
      return accepted;
   }

  /**
   * Modal dialog with the name field, an optional advanced tab and OK/Cancel buttons (plus Remove
   * in edit mode); it listens for actions on its own buttons and for keys on most of its
   * components.
   */
  class BookmarkDialog extends JDialog implements ActionListener, KeyListener
  {
    Hashtable attributes;
    AdvancedPanel advancedPanel;
    JTabbedPane tabbedPane;

    BookmarkDialog(Frame parent, String title)
    {
       super(parent, title, true);
       addWindowListener(new WindowAdapter(){
          public void windowClosing(WindowEvent e){
              dispose();
          }});
         
       addKeyListener(this);
  
       getContentPane().setLayout(new BorderLayout()); 
       
       // Captured once at construction; the name panel, the advanced panel and the tab listener
       // all read and write this same table.
       attributes = (Hashtable)getAttribute("attributes");
       
       // the advanced panel is only offered if the application supports it
       advancedMode = ((Application)getAttribute("application")).isAdvancedSupported();
       
       nameField.addKeyListener(new NameKeyFilter());
       // If building the tabbed layout throws, the dialog falls back to the simple layout with
       // just the name panel and the buttons.
       if (advancedMode)
       try{
  	     layoutAdvanced();
       }catch(Exception e)
       {
	     System.out.println("DTD is null, cannot create AdvanceDialog");
	     e.printStackTrace();
	     layoutSimple();
       }
       else
    	   layoutSimple();
       pack();
       setResizable(false);
    }
    
    private void layoutSimple()
    {
        getContentPane().add(createNamePanel(),  BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    }
    
    private void layoutAdvanced()
    {
    	JPanel namePanel = createNamePanel();
    	tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
    	// The advanced panel works on the same attributes table, and applyChanges is called before
    	// "name" is read back from it.
    	advancedPanel = new com.dallator.eop.bean.ui.common.AdvancedPanel( (Application)getAttribute("application"), attributes, "a" );

    	tabbedPane.addTab(((LangBase)getAttribute("langbase")).getString("STD_PNL"), namePanel);
    	tabbedPane.addTab(((LangBase)getAttribute("langbase")).getString("ADV_PNL"), advancedPanel);
           
    	getContentPane().add(tabbedPane, BorderLayout.CENTER);
    	getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

    	advancedPanel.setPreferredSize(new Dimension(300,120));
    	tabbedPane.addChangeListener(new TabChangeListener(this));
    	tabbedPane.addKeyListener(this);
    	advancedPanel.addKeyListener(this);

    	tabbedPane.requestFocus();
    	// Makes the name field the default focus component, so typing starts there even though the
    	// tabbed pane fills the dialog.
    	setFocusTraversalPolicy(new LayoutFocusTraversalPolicy(){
    		public Component getDefaultComponent(Container container) {
    			return nameField;
    		}
    	});
    }
    
    private JPanel createNamePanel()
    {
    	JPanel namePanel = new JPanel();
    	nameLabel = new JLabel(((LangBase)getAttribute("langbase")).getString("BM_NM"));
    	// Routes Enter and Escape in the name field through keyPressed.
    	nameField.addKeyListener(this);

    	GridBagLayout gridbag = new GridBagLayout();
    	GridBagConstraints constraints = new GridBagConstraints();
    	namePanel.setLayout(gridbag);
    		    
    	constraints.anchor = GridBagConstraints.NORTHWEST;
    	constraints.weightx = 0.0;
    	constraints.gridwidth = 1;
    	constraints.insets = new Insets(topInset, leftInset, 0, 0);
    	gridbag.setConstraints(nameLabel, constraints);
    	namePanel.add(nameLabel);
    	constraints.gridwidth = GridBagConstraints.REMAINDER; 
    	constraints.weightx = 1.0;
    	constraints.fill = GridBagConstraints.HORIZONTAL;
    	gridbag.setConstraints(nameField, constraints);
    	namePanel.add(nameField);        
    	// Seeds "name" from a non-empty field so the advanced tab starts with the current name; an
    	// empty field leaves any existing value untouched.
    	if(null != attributes)
    	{
    		if(!(nameField.getText().equals(""))){
    			attributes.put("name", nameField.getText());
    		}
    	}	

    	return namePanel;
    }
    
    private JPanel createButtonPanel()
    {
    	// Labels are padded with three spaces on each side, which is why actionPerformed trims the
    	// action command before comparing it.
    	cancelButton = new JButton("   "+ ((LangBase)getAttribute("langbase")).getString("BTN_CANCEL")+"   ");
    	okButton = new JButton("   "+ ((LangBase)getAttribute("langbase")).getString("BTN_OK")+"   ");    
    	removeButton = new JButton("   "+ ((LangBase)getAttribute("langbase")).getString("BM_RMV")+"   ");

    	cancelButton.addActionListener(this);
    	cancelButton.addKeyListener(this);
    	okButton.addActionListener(this);
    	okButton.addKeyListener(this);
    	removeButton.addActionListener(this);
    	removeButton.addKeyListener(this);

    	JPanel buttonPanel = new JPanel();
    	buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

    	// Remove is offered only in edit mode.
    	if((editMode != null) && editMode.equalsIgnoreCase("true")){
    		buttonPanel.add(removeButton);
    	}
    	buttonPanel.add(okButton);
    	buttonPanel.add(cancelButton);
    	return buttonPanel;
    }

    public void actionPerformed(ActionEvent e)
    {
      String result = new String(e.getActionCommand()).trim();
      String ok = new String(((LangBase)getAttribute("langbase")).getString("BTN_OK"));   
      String remove = new String(((LangBase)getAttribute("langbase")).getString("BM_RMV")); 
 		
      if(result.equalsIgnoreCase(ok.trim()))
   	  {   
        if(advancedPanel != null & attributes != null & tabbedPane != null)
        {
           // When the advanced tab is showing, its edits are applied first and its name is copied
           // into the field, so the checks below see that name.
           if(tabbedPane.getSelectedIndex() != 0) // the second panel is active  
           {
              advancedPanel.applyChanges();
              if(attributes.get("name") != null)
                 nameField.setText((String)attributes.get("name"));

           }
        }
        // The trimmed name counts as a duplicate only if it differs from originalName and appears
        // in the "bookmarks" vector. For example, leaving an edited "intro" unchanged passes,
        // while renaming it to an existing "notes" shows the BM_EXIST warning and keeps the dialog
        // open.
        if(!(nameField.getText().trim().equals(originalName)) && ((Vector)getAttribute("bookmarks")).contains(nameField.getText().trim()))
        {
   		  warningDialog = new ErrorDialog((Application)getAttribute("application"), dialog.getTitle(), ((LangBase)getAttribute("langbase")).getString("BM_EXIST"));
    	  warningDialog.show();
    	  return;
    	}
      
        // a name containing spaces or other disallowed characters is invalid
        if(!isValidName())
        {
           warningDialog = new ErrorDialog((Application)getAttribute("application"), ((LangBase)getAttribute("langbase")).getString("WRN_TTL"), 
		  	                               ((LangBase)getAttribute("langbase")).getString("INVINPUT"));
           warningDialog.show();
           return;
    	}
    	
        
        // Reached only after both checks pass; an empty name passes them here, and showDialog
        // rejects it afterwards when inserting.
        accepted = true;
      }
      else if(result.equalsIgnoreCase(remove))
      {
         // Remove skips both checks and clears the field, so showDialog stores an empty name in
         // encoded form.
         accepted = true;
         nameField.setText("");
      }
      // if cancel is chosen, do nothing
      dispose();
    }
    
    /**
     * Checks the untrimmed text, so a trailing space makes the name invalid: "my-mark" passes,
     * while "my mark" and "my-mark " fail. An empty string passes because the loop never runs.
     */
    boolean isValidName()
    {
  	  String name = nameField.getText();
  	  
  	  if(name != null && name.indexOf(" ") != -1) return false;
	  // check for all allowed characters
	  int length = name.length();
  	  for (int i = 0; i < length; i++)
  	  {
  		  char ch = name.charAt(i);
  		  if (!isValidChar(ch))
  		  {
			return false;
  		  }
  	  }
  	  
      return true;
    }
    
    private boolean isValidChar (char c){
		// letters, digits, '.', '-', '_' and ':' are allowed
		if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' || c == ':')
		{
			return true;
		}
		return false;
    }

    public void keyPressed(KeyEvent e)
    {
       // Escape closes without touching accepted, giving the same result as Cancel.
       if (e.getKeyCode()==KeyEvent.VK_ESCAPE)
           dispose();
       else if(e.getKeyCode()==KeyEvent.VK_ENTER)
       {  
          // Enter on Cancel closes without accepting. On any other listened component it accepts
          // after the duplicate check and, except on Remove, the name check; on Remove it also clears the name.
          if(!(e.getComponent().equals(cancelButton)))
          {	  
    	      // Syncs from the advanced tab the same way the OK button does, so the checks below
    	      // see the advanced panel's name.
    	      if(advancedPanel != null & attributes != null & tabbedPane != null)
                  if(tabbedPane.getSelectedIndex() != 0) // the second panel is active  
                  {
                     advancedPanel.applyChanges();
                     if(attributes.get("name") != null)
                        nameField.setText((String)attributes.get("name"));
                  }
    	      
             if(!(nameField.getText().trim().equals(originalName)) && ((Vector)getAttribute("bookmarks")).contains(nameField.getText().trim()))
  		     {
  			     warningDialog = new ErrorDialog((Application)getAttribute("application"), dialog.getTitle(), ((LangBase)getAttribute("langbase")).getString("BM_EXIST"));
    	    	 warningDialog.show();
    	    	 return;
    	      }
    	      
    	      // Remove is exempt from the character check, as it is in the button handler.
    	      if(!(e.getComponent().equals(removeButton)) && !isValidName())
    	      {
    	         warningDialog = new ErrorDialog((Application)getAttribute("application"), ((LangBase)getAttribute("langbase")).getString("WRN_TTL"), 
    	                                         ((LangBase)getAttribute("langbase")).getString("INVINPUT"));
    	         warningDialog.show();
    	         return;
    	      }
    	      
    	      accepted = true;
    	      if((e.getComponent().equals(removeButton)))
    	    	  nameField.setText("");
    	  }
          // Also reached directly by Enter on Cancel, which closes without accepting.
          dispose();
       }
    }        

    public void keyReleased(KeyEvent e){}
	public void keyTyped(KeyEvent e){}
        
    //Changelistener for tabbed pane
    class TabChangeListener implements ChangeListener
    {
      BookmarkDialog dialog;
      TabChangeListener(BookmarkDialog dialog)
      {
         this.dialog = dialog;
      }

      public void stateChanged(ChangeEvent e)
      {
         // Returning to the first tab pulls edits from the advanced panel and copies its name into
         // the field; moving away copies a non-empty field into the table so the advanced panel
         // sees the current name.
         if(((JTabbedPane)e.getSource()).getSelectedIndex() == 0)// the first panel is active
         {
            dialog.advancedPanel.applyChanges();
            if(dialog.attributes.get("name") != null)
               nameField.setText((String)dialog.attributes.get("name"));
         }
         else if(!nameField.getText().equals(""))
            dialog.attributes.put("name", nameField.getText());
      }
    }
  }
}
