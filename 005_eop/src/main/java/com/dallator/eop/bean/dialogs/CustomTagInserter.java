/*
 * Lets the user pick a custom tag name and edit its attributes in a modal dialog, then publishes
 * the results as bean properties. execute builds a new TagDialog on each call. The dialog fills
 * its combo from the "customtags" vector and, when a tag is selected, embeds an AttributePanel
 * bound to the inserter's shared attribs table. After the dialog closes, execute stores the
 * encoded tag name and the attribs table and returns whether the user confirmed. The inner
 * listeners and AttributeDialog keep three structures in step: the list model rows "name=value",
 * the attribIndexes vector, and attribs, which maps each name to "name=encodedValue".
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.attribute.AttributePanel;
import com.dallator.eop.bean.attribute.ErrorDialog;
import com.dallator.eop.bean.attribute.TagSettings;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.editor.TextFieldKeyFilter;
import com.dallator.eop.editor.WindowSettings;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Inserter for custom tags in the EditorBean
 */
public class CustomTagInserter extends CustomBean {
  JButton addButton = null;
  JButton editButton = null;
  JButton removeButton = null;

  /**
   * The attribute list label
   */
  JLabel attribsLabel = null;

  /**
   * The attribute list
   */
  JList attribList = null;


  /**
   * Replaced by a new ErrorDialog each time an edit or remove is attempted with no row selected.
   */
  protected ErrorDialog selectionDialog = null;

  /**
   * Editor setting object
   */
  EditorSettings application = null;

  /**
   * Sequence number for attributes
   */
  int attribCount = 0;

  /**
   * Indexes for the attributes
   */
  Vector attribIndexes = new Vector();

  /**
   * Hashtable to store the attributes
   */
  Hashtable attribs = new Hashtable();

  /**
   * The editor bean
   */
  protected EditorBean bean = null;

  /**
   * Window settings of the editor
   */
  protected WindowSettings windowSettings = null;

  /**
   * Constructor
   */
  public CustomTagInserter() {
  }

  /**
   * Shows the tag dialog and stores the chosen tag name and attributes
   * @return boolean
   */
  public boolean execute() {
    // bean and windowSettings are captured before the dialog is built, because its constructor and
    // listeners read owner properties.
    Frame frame = (Frame)getProperty("frame");
    bean = (EditorBean)getProperty("bean");
    windowSettings = (WindowSettings)getProperty("windowsetting");
    // The modal flag is true, so setVisible(true) below blocks until the dialog is disposed.
    TagDialog tagDialog = new TagDialog(this,frame, getTitle(), true);
    tagDialog.setVisible(false);

    // Center the dialog
    CustomDialogUtil.centerOnComponent(frame, tagDialog);

    // Show the tag dialog
    tagDialog.setVisible(true);

    // The selection is null only when the combo got no tag names. In that case a single space is
    // stored, while a real name is trimmed and passed through the bean's encode.
    if(tagDialog.tagCombo.getSelectedItem() != null){
      setProperty("tagName", ((EditorBean)getProperty("bean")).encode(((String)tagDialog.tagCombo.getSelectedItem()).trim()));
    }
    else{
      setProperty("tagName", " ");
    }

    // Editing in the attribute panel is ended before attribs is published. attribPanel is null
    // when no tag was available.
    if(tagDialog.attribPanel != null)
      tagDialog.attribPanel.stopEditing();

    setProperty("attributes", attribs);

    // Stays false when the window is closed from its title bar, because that path only disposes.
    return tagDialog.confirmed;
  }

    /**
     * The title comes from the language table; it is protected so a subclass can supply a
     * different caption.
     */
    protected String getTitle() {
        LangBase lang = (LangBase)getProperty("langbase");
        return lang.getString("INSERTCUSTOMTAG");
    }

  // Own inner classes

  /**
   * Dialog for attribute names/values
   */
  static class AttributeDialog extends JDialog implements ActionListener, KeyListener {
    // Layout variables
    final int rowGap = 3;
    /**
     * Used as the left inset of the label column and as the top inset of the button row.
     */
    final int columnGap = 3;
    final int maxValueLength = 100;

    // Text fields
    JTextField nameField = new JTextField("",10);
    JTextField valueField = new JTextField("",10);

    /**
     * Set to -1 by addAttribute and to the selected row by editAttribute before the dialog is
     * shown.
     */
    int index = 0;

    // Buttons
    JButton okButton = null;
    JButton cancelButton = null;

    boolean confirmed;

    EditorSettings application = null;

      private final CustomTagInserter  owner;

    /**
     * Modal, and owned by the application's frame rather than the tag dialog.
     */
    AttributeDialog(CustomTagInserter inserter, EditorSettings app, String title) {
      super(app.getFrame(), title, true);
        owner = inserter;
      application = app;
      nameField.addKeyListener(new TextFieldKeyFilter());
      valueField.addKeyListener(new TextFieldKeyFilter());

      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      });

      // Escape and Enter are handled by keyPressed on the dialog, both buttons and both text
      // fields.
      addKeyListener(this);

      JLabel nameLabel = new JLabel(app.getLanguage().getString("ATTRIB_NAME"));
      JLabel valueLabel = new JLabel(app.getLanguage().getString("VALUE"));

      okButton = new JButton(app.getLanguage().getString("BTN_OK"));
      cancelButton = new JButton(app.getLanguage().getString("BTN_CANCEL"));

      okButton.addActionListener(this);
      cancelButton.addActionListener(this);

      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);
      nameField.addKeyListener(this);
      valueField.addKeyListener(this);

      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();

      getContentPane().setLayout(gridbag);

      // Each label takes one cell, and REMAINDER on the following field ends the row, giving a
      // two-column grid of name and value rows.
      c.insets = new Insets(1, columnGap, 1, 0);
      c.anchor = GridBagConstraints.WEST;
      c.weightx = 0;
      c.gridwidth = 1;
      gridbag.setConstraints(nameLabel,c);
      getContentPane().add(nameLabel);

      c.gridwidth = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.WEST;
      gridbag.setConstraints(nameField, c);
      getContentPane().add(nameField);

      c.insets = new Insets(1, columnGap, 1, 0);
      c.gridwidth = 1;
      c.weightx = 0;
      c.anchor = GridBagConstraints.WEST;
      gridbag.setConstraints(valueLabel, c);
      getContentPane().add(valueLabel);

      c.gridwidth = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.CENTER;
      gridbag.setConstraints(valueField, c);
      getContentPane().add(valueField);

      JPanel buttonPanel = new JPanel();
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);

      // The button panel inherits REMAINDER from the value field, so it spans its own full row
      // below.
      c.weighty = 1;
      c.insets = new Insets(columnGap, 0, 1, 0);

      gridbag.setConstraints(buttonPanel,c);
      getContentPane().add(buttonPanel);

      pack();
      setResizable(false);
      Point p = app.getFrame().getLocation();
      Dimension s = app.getFrame().getSize();
      Dimension d = getSize();
      // Centres on the frame; for a frame at (100,100) of 800x600 and a 200x100 dialog, the
      // location is (400,350).
      setLocation(p.x+(s.width-d.width)/2, p.y+(s.height-d.height)/2);
    }

    public void actionPerformed(ActionEvent e) {
      String action = new String(e.getActionCommand()).trim();
      String ok = new String(application.getLanguage().getString("BTN_OK")).trim();
      // Reset first, so Cancel (or any command not matching OK) leaves confirmed false even after
      // an earlier run.
      confirmed = false;

      if(action.equalsIgnoreCase(ok)) {
        confirmed = true;
      }

      dispose();
    }

    public void keyPressed(KeyEvent e) {
      if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      }
      else if(e.getKeyCode()==KeyEvent.VK_ENTER) {
        // Enter in either text field or on OK confirms; on Cancel it only closes.
        if(!e.getComponent().equals(cancelButton))
          confirmed = true;

        dispose();
      }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
  }

   /**
    * Subclass for the tag properties dialog
    */
   protected static class TagDialog extends JDialog implements ActionListener, KeyListener {
     /**
      * OK Button
      */
     protected JButton okButton = null;

     /**
      * Model for the attribute list
      */
     protected DefaultListModel attribModel = new DefaultListModel();

     /**
      * Cancel Button
      */
     protected JButton cancelButton = null;

     /**
      * Combo for tag names
      */
     protected JComboBox tagCombo = null;

     /**
      * TagSettings for this Dialog
      */
     protected TagSettings tagSettings = null;

     /**
      * Set by the button and key handlers and returned by execute.
      */
     protected boolean confirmed = false;

     private AttributePanel attribPanel;

       private final CustomTagInserter owner;

     /**
      * Constructor
      * @param inserter CustomTagInserter
      * @param frame Frame
      * @param title String
      * @param modal boolean
      */
     public TagDialog(CustomTagInserter inserter, Frame frame, String title, boolean modal) {
       super(frame, title, modal);
         owner=inserter;
       tagCombo = new JComboBox();

         // The "customtags" property must hold a Vector of Strings, or this cast and the isEmpty
         // call below fail.
         Vector vec = (Vector)inserter.getProperty("customtags");

         if (!vec.isEmpty() && vec.size() > 0) {
         Enumeration elements = vec.elements();

         String el = "";

         while (elements.hasMoreElements()) {
           el = (String) elements.nextElement();
           // Empty names are skipped. The first name added becomes the combo's selection, which
           // decides whether attribPanel is created.
           if(el.length() > 0)
             tagCombo.addItem(el);
         }
       }

       addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
           dispose();
         }
       });

       JPanel interiorPanel = new JPanel();

       this.owner.attribsLabel = new JLabel(((LangBase)inserter.getProperty("langbase")).getString("ATTRIBS"));
       owner.attribList = new JList();
       owner.attribList.setModel(attribModel);

       // When the list gains focus, its first row is selected; an empty list hands focus on to the
       // next component.
       owner.attribList.addFocusListener(new FocusAdapter() {
         public void focusGained(FocusEvent e){
           if(((JList)e.getComponent()).getModel().getSize() > 0)
             ((JList)e.getComponent()).setSelectedIndex(0);
           else
             ((JList)e.getComponent()).transferFocus();
         }
       });

       getContentPane().setLayout(new BorderLayout());
       getContentPane().add(createTagPanel(), BorderLayout.NORTH);

       if((String)tagCombo.getSelectedItem() != null){
         // The panel gets the shared attribs table and the initially selected tag name, so its
         // edits land in the table execute publishes.
         attribPanel = new AttributePanel((EditorSettings)inserter.getProperty("application"), this.owner.attribs,(String)tagCombo.getSelectedItem());

         attribPanel.setPreferredSize(new Dimension(260,150));

         getContentPane().add(attribPanel, BorderLayout.CENTER);
       }

       getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);

       pack();
       setResizable(false);

       tagCombo.addKeyListener(this);
       // Listeners are added after pack and after the initial selection, so building the combo
       // does not fire TagSelectionListener.
       tagCombo.addActionListener(new TagSelectionListener());
       owner.attribList.addKeyListener(this);
       if(attribPanel!=null)
        attribPanel.addKeyListener(this);

       // With no custom tags the OK button is disabled; clicking it can then never set confirmed.
       if(vec.isEmpty()){
         okButton.setEnabled(false);
       }
     }

     class TagSelectionListener implements ActionListener{

       /**
        * Tells the attribute panel which element it now describes each time the combo selection
        * changes.
        */
       public void actionPerformed(ActionEvent e) {
         if(((JComboBox)e.getSource()).getSelectedItem() != null){
           String elementName = ((JComboBox)e.getSource()).getSelectedItem().toString();
           attribPanel.setElementName(elementName);
         }
       }
     }


     /**
      * Creates the panel which contains the tag properties
      * @return JPanel
      */
     JPanel createTagPanel() {
       JPanel tagPanel = new JPanel();
       tagPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));
       tagPanel.setLayout(new GridLayout(1,2));

       //Element name
       JLabel name = new JLabel();

       JPanel label = new JPanel();
       label.setLayout(new GridLayout(1,1));
       JLabel nameLabel = new JLabel(((LangBase)owner.getProperty("langbase")).getString("TAG_NAME"));
       nameLabel.setFont(new Font("Dialog",Font.BOLD,12));
       label.add(nameLabel);
       tagPanel.add(label);

       JPanel field = new JPanel();
       field.setLayout(new GridLayout(1,1));
       field.add(tagCombo);
       tagPanel.add(field);

       return tagPanel;
     }

     /**
      * Creates the panel which contains the buttons
      * @return JPanel
      */
     JPanel createButtonPanel() {
       JPanel buttonPanel = new JPanel();
       buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

       // These labels are not padded, so actionPerformed can compare the raw action command with
       // BTN_OK.
       okButton = new JButton(((LangBase)owner.getProperty("langbase")).getString("BTN_OK"));
       okButton.addActionListener(this);
       buttonPanel.add(okButton);

       cancelButton =new JButton(((LangBase)owner.getProperty("langbase")).getString("BTN_CANCEL"));
       cancelButton.addActionListener(this);
       buttonPanel.add(cancelButton);

       okButton.addKeyListener(this);
       cancelButton.addKeyListener(this);

       return buttonPanel;
     }

     /**
      * Anything other than OK is treated as a cancel: the combo is set to an empty string and
      * confirmed becomes false.
      */
     public void actionPerformed(ActionEvent e) {
       if(e.getActionCommand().equalsIgnoreCase(((LangBase)owner.getProperty("langbase")).getString("BTN_OK"))){
         confirmed = true;

       }
       else{
         tagCombo.setSelectedItem(new String(""));
         confirmed = false;
       }


       dispose();

     }

     /**
      * Registered on the combo, attribute list, attribute panel and both buttons. Enter confirms
      * unless it comes from Cancel, and trims the selected name first.
      */
     public void keyPressed(KeyEvent e) {
       if(e.getKeyCode() == KeyEvent.VK_ENTER){
         if(e.getSource().equals(cancelButton)){
           confirmed = false;
           dispose();
         }
         else{
           if(tagCombo.getSelectedItem() != null)
             tagCombo.setSelectedItem(new String(((String)tagCombo.getSelectedItem()).trim()));

           confirmed = true;

           dispose();
         }
       }
       else if(e.getKeyCode() == KeyEvent.VK_ESCAPE){
         confirmed = false;
         dispose();
       }

     }

     public void keyReleased(KeyEvent e) {
     }

     public void keyTyped(KeyEvent e) {
       if(e.getSource() == tagCombo){
       }
     }


     /**
      * Helper class for removing attributes from the list
      */
     class AttribRemoveListener implements ActionListener,KeyListener {
       public void actionPerformed(ActionEvent e) {
         removeAttribute();
       }

       public void keyPressed(KeyEvent e){
         if(e.getKeyCode() == KeyEvent.VK_ENTER){

           removeAttribute();
         }
       }

       public void keyReleased(KeyEvent e){
       }

       public void keyTyped(KeyEvent e){
       }

       /**
        * Rows have the form "name=value", so the key is the text before the first '='; for
        * "href=a.html" that is "href". The table entry, the attribIndexes element and the model
        * row are removed at the same index so the three stay aligned.
        */
       private void removeAttribute(){
         if(owner.attribList.getSelectedIndex() != -1){

           //remove
           String selected = (String)owner.attribList.getSelectedValue();

           String name = selected.substring(0, selected.indexOf("="));


           owner.attribs.remove(name);
           owner.attribIndexes.removeElementAt(owner.attribList.getSelectedIndex());

           attribModel.remove(owner.attribList.getSelectedIndex());
         }
         else{
           // With no row selected, an error dialog asks the user to select an item instead.
           owner.selectionDialog = new ErrorDialog((EditorSettings)owner.getProperty("application"),((LangBase)owner.getProperty("langbase")).getString("INSEL"), ((LangBase)owner.getProperty("langbase")).getString("PSELI"));
           owner.selectionDialog.show();
         }
       }
     }

     /**
      * Helper class for editing a selected attribute
      */
     class AttribEditListener implements ActionListener, KeyListener  {
       public void actionPerformed(ActionEvent e) {
         editAttribute();
       }


       public void keyPressed(KeyEvent e){
         if(e.getKeyCode() == KeyEvent.VK_ENTER){

           editAttribute();
         }
       }

       public void keyReleased(KeyEvent e){
       }

       public void keyTyped(KeyEvent e){
       }

       /**
        * Splits at the first '=', so a value may itself contain '='. For example, "alt=a=b" gives
        * name "alt" and value "a=b".
        */
       private void editAttribute(){
         if(owner.attribList.getSelectedIndex() != -1){
           AttributeDialog dlg = new AttributeDialog(TagDialog.this.owner, (EditorSettings)TagDialog.this.owner.getProperty("application"), ((LangBase)TagDialog.this.owner.getProperty("langbase")).getString("MODIFY_ATTRIB"));

           String text = (String)owner.attribList.getSelectedValue();

           String name = text.substring(0, text.indexOf("="));
           String value = text.substring(text.indexOf("=")+1, text.length());

           dlg.nameField.setText(name);
           dlg.valueField.setText(value);
           dlg.index = owner.attribList.getSelectedIndex();

           // Blocks, since AttributeDialog is modal. Nothing changes unless OK or Enter confirmed
           // and both fields are non-empty.
           dlg.show();

           if(dlg.confirmed && dlg.nameField.getText().length() > 0 && dlg.valueField.getText().length() > 0){
             // The old key is removed before the new one is put, because the name may have been
             // changed in the dialog.
             owner.attribs.remove(name);
             owner.attribIndexes.removeElementAt(owner.attribList.getSelectedIndex());


             // The list shows the trimmed plain value, while attribs stores the encoded value
             // under the new name.
             attribModel.setElementAt(dlg.nameField.getText().trim() + "=" + dlg.valueField.getText().trim(),owner.attribList.getSelectedIndex());

             // modified attributes
             owner.attribs.put(dlg.nameField.getText().trim(), dlg.nameField.getText().trim() + "=" + ((EditorBean)owner.getProperty("bean")).encode(dlg.valueField.getText().trim()));
             owner.attribIndexes.addElement(owner.attribs);
           }
         }
         else{
           owner.selectionDialog = new ErrorDialog((EditorSettings)owner.getProperty("application"),((LangBase)owner.getProperty("langbase")).getString("INSEL"), ((LangBase)owner.getProperty("langbase")).getString("PSELI"));
           owner.selectionDialog.show();
         }
       }
     }

     /**
      * Helper class for adding a new attribute
      */
     class AttribAddListener implements ActionListener, KeyListener {
       public void actionPerformed(ActionEvent e) {
         addAttribute();
       }

       public void keyPressed(KeyEvent e){
         if(e.getKeyCode() == KeyEvent.VK_ENTER){

           addAttribute();
         }
       }

       public void keyReleased(KeyEvent e){
       }

       public void keyTyped(KeyEvent e){
       }

       /**
        * index is set to -1 before showing; the dialog is modal, so the checks below run after it
        * closes.
        */
       private void addAttribute(){
         AttributeDialog dlg = new AttributeDialog(TagDialog.this.owner, (EditorSettings)TagDialog.this.owner.getProperty("application"), ((LangBase)TagDialog.this.owner.getProperty("langbase")).getString("ADD_ATTRIB"));
         dlg.index = -1;
         dlg.show();

         // Only a confirmed pair with both fields non-empty is added; the row, the sequence number
         // and the table entry are appended together.
         if(dlg.confirmed && dlg.nameField.getText().length() > 0 && dlg.valueField.getText().length() > 0){
           attribModel.addElement(dlg.nameField.getText().trim() + "=" + dlg.valueField.getText().trim());
           dlg.index++;

           owner.attribIndexes.addElement(new Integer(owner.attribCount));

           owner.attribs.put(dlg.nameField.getText().trim(), dlg.nameField.getText().trim() + "=" + ((EditorBean)owner.getProperty("bean")).encode(dlg.valueField.getText().trim()));

           // Advanced only after a successful add, so numbers run 0, 1, 2 over the added
           // attributes.
           owner.attribCount++;
         }
       }
     }
   }
}
