/*
 * Shows a modal dialog in which the user picks a custom tag name from the "customtags" list and
 * edits its attributes, then passes the result back through the dialog parameters. execute builds
 * a CustomTagDialog and blocks while it is shown. It then reads the combo selection and the shared
 * attributes table into the "tagName" and "attributes" parameters. The nested dialogs write
 * straight into fields of the enclosing CustomTagInserter (attribList, attributes, attribEntries,
 * attribCounter, selectDialog), so those fields are the state all the pieces share.
 * AttributeEditorDialog is a small modal name/value form used by the add and edit listeners, which
 * copy its fields only when it was confirmed.
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.dtd.attribute.AttributeEditor;
import com.dallator.eop.bean.dtd.attribute.ErrorDialog;
import com.dallator.eop.bean.dtd.attribute.IconButton;
import com.dallator.eop.editor.WindowSetting;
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

public class CustomTagInserter
  extends BaseDialog
{



  JButton addAttribButton = null;
  JButton modifyAttribButton = null;
  JButton removeAttribButton = null;

  JLabel attribsLabel = null;
  /**
   * Created by each CustomTagDialog; the attribute listeners read its selection to find the row to
   * edit or remove.
   */
  JList attribList = null;

  /**
   * Holds the most recent "nothing selected" error dialog opened by the edit or remove listeners.
   */
  protected ErrorDialog selectDialog = null;


  EditorApplication application = null;

  /**
   * Number of attributes added through the add listener; each add appends the current count to
   * attribEntries before increasing it.
   */
  int attribCounter = 0;
  /**
   * Each add appends two elements here: the counter as an Integer, then the attributes table
   * itself. An edit appends the table again, and edits and removals delete the element at the
   * selected list row.
   */
  Vector attribEntries = new Vector();
  /**
   * Maps an attribute name to the text name=encodedValue; it is handed to the AttributeEditor and
   * returned as the "attributes" parameter, so whatever is stored here reaches the caller.
   */
  Hashtable attributes = new Hashtable();

  protected EditorBean bean = null;

  protected WindowSetting windowSetting = null;

  /**
   * Returns true only when the dialog was confirmed; the tag name and attributes parameters are
   * set on either outcome.
   */
  public boolean execute()
  {

    Frame frame = (Frame)getParameter("frame");
    bean = (EditorBean)getParameter("bean");
    windowSetting = (WindowSetting)getParameter("windowsetting");
    CustomTagDialog ctd = null;
    // The dialog is modal, so setVisible(true) below blocks until it is disposed, and the lines
    // after it read its final state.
    ctd = new CustomTagDialog(this,frame,getDialogTitle(),true);
    ctd.setVisible(false);
    CustomDialogUtil.centerOnComponent(frame, ctd);
    ctd.setVisible(true);

    // The selected tag is trimmed and passed through the bean's encode; with no selection, as when
    // the combo has no items, a single space is stored instead.
    if (ctd.tagCombo.getSelectedItem()!=null)
      setParameter("tagName",((EditorBean)getParameter("bean")).encode(((String)ctd.tagCombo.getSelectedItem()).trim()));
    else
      setParameter("tagName"," ");
    // Ends any edit still open in the attribute editor before the attributes table is published
    // below.
    if (ctd.attribEditor != null){
      ctd.attribEditor.stopEditing();
    }
    setParameter("attributes",attributes);
    return ctd.confirmed;
  }

  /**
   * Looks up the title under the "INSERTCUSTOMTAG" key; being protected, a subclass can override
   * it to retitle the dialog.
   */
  protected String getDialogTitle(){
    return ((LangBase)getParameter("langbase")).getString("INSERTCUSTOMTAG");
  }

  /**
   * Modal dialog with the tag combo on top, an AttributeEditor for the selected tag in the centre
   * and OK/Cancel below; it records the outcome in confirmed and works on the enclosing inserter's
   * fields.
   */
  protected static class CustomTagDialog extends JDialog implements ActionListener, KeyListener {

    protected JButton okButton        = null;
    /**
     * Rows shown in the inserter's attribList, each as name=value with the raw, unencoded value.
     */
    protected DefaultListModel attribModel       = new DefaultListModel();
    protected JButton cancelButton    = null;
    protected JComboBox tagCombo             = null;
    protected IconButton bodyEditor          = null;
    private final CustomTagInserter inserter;

    /**
     * Only created when the combo has a selection at construction time, so it stays null when no
     * custom tags are listed.
     */
    private AttributeEditor attribEditor;


    /**
     * Read by execute after the dialog closes; false unless OK or Enter confirmed it.
     */
    protected boolean confirmed = false;

    public CustomTagDialog(final CustomTagInserter inserter, Frame owner, String title, boolean modal) {

      super(owner, title, modal);
      this.inserter = inserter;
      JPanel attribPane;

      tagCombo = new JComboBox();
      // Only non-empty strings from the "customtags" vector become combo items, and JComboBox
      // selects the first item added to an empty model, so a non-empty list always starts with a
      // selection.
      Vector v = (Vector)inserter.getParameter("customtags");
      if (!v.isEmpty() && v.size()>0){
        Enumeration e = v.elements();
        while (e.hasMoreElements()){
          String mag = (String)e.nextElement();
          if (mag.length()>0){
            tagCombo.addItem(mag);
          }
        }
      }

      // Closing the window leaves confirmed false, so it counts as a cancel.
      this.addWindowListener(new WindowAdapter()    {
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      });


      attribPane = new JPanel();
      inserter.attribsLabel = new JLabel(((LangBase)inserter.getParameter("langbase")).getString("ATTRIBS"));
      inserter.attribList = new JList();
      inserter.attribList.setModel(attribModel);


      // On gaining focus the list selects its first row, or passes focus on when it is empty, so
      // focus does not rest on an empty list.
      inserter.attribList.addFocusListener(new FocusAdapter(){
        public void focusGained( FocusEvent fe){
          if (((JList)fe.getComponent()).getModel().getSize() > 0){
            ((JList)fe.getComponent()).setSelectedIndex(0);
          } else{
            ((JList)fe.getComponent()).transferFocus();
          }
        }
      });

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(createTagPanel(),"North");

     // The attribute editor is built for whichever tag is selected now and is given the inserter's
     // attributes table.
     if (((String)tagCombo.getSelectedItem()) != null){
        attribEditor = new AttributeEditor((EditorApplication)inserter.getParameter("application"),inserter.attributes,((String)tagCombo.getSelectedItem()));
        attribEditor.setPreferredSize(new Dimension(260,150));
        getContentPane().add(attribEditor,"Center");
      }

      getContentPane().add(createButtonPanel(),"South");
      pack();
      setResizable(false);



      // Enter and Escape on the combo, the list, the editor and the buttons all go to keyPressed
      // below.
      tagCombo.addKeyListener(this);
      tagCombo.addActionListener(new TagSelectListener());
      inserter.attribList.addKeyListener(this);
      if (attribEditor != null)
        attribEditor.addKeyListener(this);
      // With no tag names to choose from, OK is disabled; Enter and Escape still close the dialog
      // without confirming.
      if(v.isEmpty()){
        okButton.setEnabled(false);
      }
    }



    /**
     * Switches the attribute editor to the newly chosen tag name.
     */
    class TagSelectListener implements ActionListener{
      public void actionPerformed(ActionEvent e){
        if (((JComboBox)e.getSource()).getSelectedItem() != null){
          String tagName = ((JComboBox)e.getSource()).getSelectedItem().toString();
          attribEditor.showElementByName(tagName);

        }
      }
    }

    /**
     * Two equal-width cells in one row: the bold tag-name label on the left, the combo on the
     * right.
     */
    JPanel createTagPanel(){
      JPanel output = new JPanel();
      output.setBorder(BorderFactory.createEmptyBorder(5,10,5,5));
      output.setLayout(new GridLayout(1,2));
      JLabel starterLabel = new JLabel();
      JPanel namePanel = new JPanel();
      namePanel.setLayout(new GridLayout(1,1));
      JLabel nameLabel = new JLabel(((LangBase)inserter.getParameter("langbase")).getString("TAG_NAME"));
      nameLabel.setFont(new Font("Dialog", Font.BOLD, 12));
      namePanel.add(nameLabel);
      output.add(namePanel);




      JPanel entryPanel = new JPanel();
      entryPanel.setLayout(new GridLayout(1,1));
      entryPanel.add(tagCombo);
      output.add(entryPanel);

      return output;
    }

    /**
     * OK and Cancel are told apart in actionPerformed by their localized text, which serves as
     * their default action command.
     */
    JPanel createButtonPanel(){

      JPanel output = new JPanel();
      output.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
      okButton = new JButton(((LangBase)inserter.getParameter("langbase")).getString("BTN_OK"));
      okButton.addActionListener(this);
      output.add(okButton);
      cancelButton = new JButton(((LangBase)inserter.getParameter("langbase")).getString("BTN_CANCEL"));
      cancelButton.addActionListener(this);
      output.add(cancelButton);

      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);

      return output;
    }

    /**
     * Adds a row on a click or on Enter by opening a modal AttributeEditorDialog and copying its
     * fields if it was confirmed.
     */
    class AttributeAddListener implements ActionListener,KeyListener {
      public void actionPerformed(ActionEvent e){
        addAttribute();
      }

      public void keyPressed(KeyEvent e){
        if (e.getKeyCode()==KeyEvent.VK_ENTER){
          addAttribute();
        }
      }
      public void keyReleased(KeyEvent e){}
      public void keyTyped(KeyEvent e){}

      /**
       * Both fields must be non-empty before trimming, so a name made only of spaces passes the
       * check and is stored as an empty name.
       */
      private void addAttribute(){
        AttributeEditorDialog editor = new AttributeEditorDialog(inserter,(EditorApplication)inserter.getParameter("application"),((LangBase)inserter.getParameter("langbase")).getString("ADD_ATTRIB"));
        editor.rowIndex = -1;
        // show() blocks until the modal dialog is disposed, so confirmed and the field texts are
        // final on the next line.
        editor.show();
        // Example: name "color" and value "red" add the row "color=red", map color to "color="
        // plus encode("red"), and append the current counter and then the table to attribEntries.
        if (editor.confirmed && editor.nameField.getText().length()>0 &&
            editor.valueField.getText().length()>0){
          attribModel.addElement(editor.nameField.getText().trim()+"="+
                                 editor.valueField.getText().trim());
          editor.rowIndex++;
          inserter.attribEntries.addElement(new Integer(inserter.attribCounter));
          inserter.attributes.put(editor.nameField.getText().trim(),editor.nameField.getText().trim()+"="+((EditorBean)inserter.getParameter("bean")).encode(editor.valueField.getText().trim()));
          inserter.attribEntries.addElement(inserter.attributes);
          inserter.attribCounter++;
        }
      }
    }

    /**
     * Edits the selected row on a click or on Enter, or shows a "nothing selected" error when no
     * row is selected.
     */
    class AttributeEditListener implements ActionListener,KeyListener {
      public void actionPerformed(ActionEvent e){
        editAttribute();
      }

      public void keyPressed(KeyEvent e){
        if (e.getKeyCode()==KeyEvent.VK_ENTER){
          editAttribute();
        }
      }
      public void keyReleased(KeyEvent e){}
      public void keyTyped(KeyEvent e){}

      private void editAttribute(){
        if (inserter.attribList.getSelectedIndex()!=-1){
          AttributeEditorDialog editor = new AttributeEditorDialog(inserter,(EditorApplication)inserter.getParameter("application"),((LangBase)inserter.getParameter("langbase")).getString("MODIFY_ATTRIB"));

          // The row is split at its first "=", so "a=b=c" gives name "a" and value "b=c".
          String currentVal = (String)inserter.attribList.getSelectedValue();
          String attribName = currentVal.substring(0,currentVal.indexOf("="));
          String attribValue = currentVal.substring(currentVal.indexOf("=")+1,currentVal.length());
          editor.nameField.setText(attribName);
          editor.valueField.setText(attribValue);
          editor.rowIndex = inserter.attribList.getSelectedIndex();
          editor.show();
          if (editor.confirmed && editor.nameField.getText().length()>0 &&
              editor.valueField.getText().length()>0){
            // The old name is removed first, so a renamed attribute leaves no stale entry in the
            // table.
            inserter.attributes.remove(attribName);
            inserter.attribEntries.removeElementAt(inserter.attribList.getSelectedIndex());
            // The row is replaced in place, keeping its position. It shows the raw value.
            attribModel.setElementAt(editor.nameField.getText().trim()+"="+editor.valueField.getText().trim(),
                                                                   inserter.attribList.getSelectedIndex());
            // This map entry holds the trimmed value passed through the bean's encode.
            inserter.attributes.put(editor.nameField.getText().trim(),editor.nameField.getText().trim()+"="+((EditorBean)inserter.getParameter("bean")).encode(editor.valueField.getText().trim()));
            // The table is appended to attribEntries again, after the element at the selected row
            // was removed above.
            inserter.attribEntries.addElement(inserter.attributes);
          }
        } else {
          inserter.selectDialog = new ErrorDialog((EditorApplication)inserter.getParameter("application"),
                                      ((LangBase)inserter.getParameter("langbase")).getString("INSEL"),
                                      ((LangBase)inserter.getParameter("langbase")).getString("PSELI"));
          inserter.selectDialog.show();
        }
      }
    }


    /**
     * Removes the selected row together with its table entry and the attribEntries element at the
     * same index; with no selection it shows the same error dialog as editing.
     */
    class AttributeRemoveListener implements ActionListener,KeyListener {
      public void actionPerformed(ActionEvent e){
        removeOrSelect();
      }
      public void keyPressed(KeyEvent e){
        if (e.getKeyCode()==KeyEvent.VK_ENTER){
          removeOrSelect();
        }
      }
      public void keyReleased(KeyEvent e){}
      public void keyTyped(KeyEvent e){}

      private void removeOrSelect(){
        if (inserter.attribList.getSelectedIndex()!=-1){
          String currentVal = (String)inserter.attribList.getSelectedValue();
          // The name is the text before the first "=", which matches the trimmed key used when the
          // row was added.
          String attribName = currentVal.substring(0,currentVal.indexOf("="));
          inserter.attributes.remove(attribName);
          inserter.attribEntries.removeElementAt(inserter.attribList.getSelectedIndex());
          // The model row is removed last, because the two lines above still read the current
          // selection index.
          attribModel.remove(inserter.attribList.getSelectedIndex());

        } else {
          inserter.selectDialog = new ErrorDialog((EditorApplication)inserter.getParameter("application"),
                                      ((LangBase)inserter.getParameter("langbase")).getString("INSEL"),
                                      ((LangBase)inserter.getParameter("langbase")).getString("PSELI"));
          inserter.selectDialog.show();
        }
      }
    }

    /**
     * Compares the action command (the button text) with the localized OK label, ignoring case;
     * any other action counts as a cancel.
     */
    public void actionPerformed(ActionEvent e) {

      if (e.getActionCommand().equalsIgnoreCase(((LangBase)inserter.getParameter("langbase")).getString("BTN_OK"))){
        confirmed = true;
      } else{
        tagCombo.setSelectedItem(new String(""));
        confirmed = false;
      }
      dispose();
    }


    /**
     * Enter confirms from any component except the cancel button when a tag is selected, trimming
     * the selected tag name first. Escape always cancels.
     */
    public void keyPressed(KeyEvent ke) {
      if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
        if (ke.getSource().equals(cancelButton)) {
          confirmed = false;
        } else if (tagCombo.getSelectedItem() != null) {
          tagCombo.setSelectedItem(new String(((String)tagCombo.getSelectedItem()).trim()));
          confirmed = true;
        }
        dispose();
      } else if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
        confirmed = false;
        dispose();
      }
    }

    public void keyReleased(KeyEvent ke) {}

    public void keyTyped(KeyEvent ke) {
      if (ke.getSource() == tagCombo) {
      }
    }

  }

  /**
   * Modal form asking for an attribute name and value, centred on the application frame; callers
   * read confirmed, nameField and valueField after show() returns.
   */
  static class AttributeEditorDialog extends JDialog implements ActionListener, KeyListener {
    final int labelGap     = 3;
    final int rowGap       = 3;
    final int fieldWidth   = 100;

    JTextField nameField   = new JTextField("",10);
    JTextField valueField  = new JTextField("",10);

    /** this index is used when editing. it contains the index of the attribute
     * within the attribList
     */
    int rowIndex = 0;

    JButton okButton      = null;
    JButton cancelButton  = null;

    boolean confirmed     = false;
    EditorApplication application = null;
    private final CustomTagInserter inserter;

    AttributeEditorDialog(final CustomTagInserter inserter, EditorApplication app, String title) {
      super(app.getFrame(), title, true);
      this.inserter = inserter;

      application = app;

      this.addWindowListener(new WindowAdapter()    { public void windowClosing(WindowEvent e)   { dispose(); }});

      this.addKeyListener(this);

      JLabel nameLabel         = new JLabel(app.getLangBase().getString("ATTRIB_NAME"));
      JLabel valueLabel        = new JLabel(app.getLangBase().getString("VALUE"));
      okButton                 = new JButton(app.getLangBase().getString("BTN_OK"));
      cancelButton             = new JButton(app.getLangBase().getString("BTN_CANCEL"));

      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);
      nameField.addKeyListener(this);
      valueField.addKeyListener(this);

      GridBagLayout       gridbag = new GridBagLayout();
      GridBagConstraints  c       = new GridBagConstraints();

      this.getContentPane().setLayout(gridbag);

      // Each label takes one cell with a left gap of labelGap, and its field ends the row with
      // REMAINDER, giving a two-column grid of labels and fields.
      c.insets = new Insets(1,labelGap,1,0);
      c.anchor = GridBagConstraints.WEST;
      c.weightx = 0;
      c.gridwidth = 1;
      gridbag.setConstraints(nameLabel,c);
      getContentPane().add(nameLabel);


      c.gridwidth = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.WEST;
      gridbag.setConstraints(nameField,c);
      getContentPane().add(nameField);

      c.insets = new Insets(1,3,1,0);
      c.gridwidth = 1;
      c.weightx = 0;
      c.anchor = GridBagConstraints.WEST;
      gridbag.setConstraints(valueLabel,c);
      getContentPane().add(valueLabel);



      c.gridwidth = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.CENTER;
      gridbag.setConstraints(valueField,c);
      getContentPane().add(valueField);

      // The button panel keeps REMAINDER from the last constraints, so it gets a row of its own,
      // and weighty 1 gives it the spare height.
      JPanel buttonPanel = new JPanel();
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      c.weighty = 1;
      c.insets = new Insets(3,0,1,0);
      gridbag.setConstraints(buttonPanel, c);
      getContentPane().add(buttonPanel);

      pack();
      setResizable(false);
      // Centres on the frame: with the frame at x 100, 800 wide, and the dialog 200 wide, x
      // becomes 100 + (800-200)/2 = 400.
      Point   pLocation = app.getFrame().getLocation();
      Dimension pSize   = app.getFrame().getSize();
      Dimension size    = this.getSize();
      this.setLocation(pLocation.x + (pSize.width-size.width)/2,pLocation.y + (pSize.height-size.height)/2);
    }

    /**
     * Both the action command and the OK label are trimmed, so padding in either does not matter;
     * confirmed is reset first, so any other button leaves it false.
     */
    public void actionPerformed(ActionEvent ae) {
      String ac  = new String(ae.getActionCommand()).trim();
      String ok  = new String(application.getLangBase().getString("BTN_OK")).trim();

      confirmed = false;
      if (ac.equalsIgnoreCase(ok)) confirmed = true;
      this.dispose();
    }

    /**
     * Escape closes without confirming; Enter confirms unless the cancel button has focus, and
     * closes either way.
     */
    public void keyPressed(KeyEvent ke) {
      if ( ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
        this.dispose();
      } else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
        if (ke.getComponent().equals(cancelButton)) {

        } else {
          confirmed = true;
        }
        this.dispose();
      }
    }

    public void keyReleased(KeyEvent ke) {}

    public void keyTyped(KeyEvent ke) {}
  }
}
