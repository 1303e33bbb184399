/*
 * Shows a reused modal dialog for editing an abbreviation or acronym: its expansion is written to
 * the "title" attribute, and its short text is read from and written back to the bean's
 * "acronymText" property. showDialog reads the bean properties, fills the fields and blocks on the
 * modal AcronymDialog. It then turns the flags that the dialog's button and key handlers set
 * (accepted, removed) into property and attribute updates. When the application settings allow it,
 * the dialog adds a second tab with an AttributeEditor over the attribute table, and the title is
 * copied between that table and the title field whenever the tab changes or OK is pressed.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.tabs.ClipboardKeyHandler;
import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.attribute.MessageDialog;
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

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AcronymEditor extends CustomBean {
  // collects the Abbr/Acronym text (editable)
  // and optionally re-writes the title
  
  final int insetTop = 3;
  final int insetLeft = 3;
  
  protected AcronymDialog dialog;
  protected MessageDialog helper;
  JButton cancelButton, okButton, removeButton;
  
  final String titleKey = "title";
  final String acronymElementName = "acronym";
  
  JTextField shortField;
  JTextField longField = new JTextField(50);
  JCheckBox acronymCheckBox;

  boolean editMode, removed, accepted;
  String elementName;
  private boolean advancedEnabled = false;
  
  @Override
  public boolean showDialog() {
    final EditorBean bean = (EditorBean) getProperty("bean");
    final Frame frame = (Frame) getProperty("frame");
    langBase = (LangBase) getProperty("langbase");
    editMode = "true".equalsIgnoreCase((String) getProperty("edit"));
    elementName = (String) getProperty("elementName");
    String stext;
    
    // With no preset text the field (made on first use) is emptied and editable. With preset text
    // it is only shown, read-only, if a field already exists; otherwise no short-text row appears
    // and acronymText is left as it was.
    if (null == (stext = (String) getProperty("acronymText")) || 0 >=stext.length()) {
      if (null == shortField) shortField = new JTextField(50);
      shortField.setText("");
      shortField.setEditable(true);
    }
    else if (null!=shortField){
      shortField.setText(stext);
      shortField.setEditable(false);
    }
    
    Hashtable atbl = (Hashtable) getProperty("attributes");
    // The title is escaped with escapeText and written back into the table, so the advanced tab
    // edits the same escaped value the field shows; on acceptance it goes back through formatText.
    if ( null!=(stext = (String) atbl.get(titleKey)) && 0 < stext.length()) {
      longField.setText(stext = bean.escapeText(stext));
      atbl.put(titleKey, stext);
    }
    else longField.setText("");
    
    // The dialog is reused, so the layout and the presence of the short-text and checkbox rows
    // are fixed by the first call; the title and the Remove button follow the current mode.
    if (dialog == null) {
      dialog = new AcronymDialog(
          frame,
          langBase.getString(editMode ? "ACR_EDT" : "ACR_INS"));
    }
    dialog.setTitle(langBase.getString(editMode ? "ACR_EDT" : "ACR_INS"));
    removeButton.setVisible(editMode);
    dialog.pack();
    accepted = false;
    removed = false;
    // Hiding the dialog before centering it lets the reused dialog be repositioned;
    // setVisible(true) on a modal dialog then blocks until a handler calls dispose.
    dialog.setVisible(false);
    
    CustomDialogUtil.centerOnComponent(frame, this.dialog);
    
    dialog.setVisible(true);
    
    if (accepted) {
      String acrEntered = null;
      String shrEntered = longField.getText().trim();
      // An emptied short field, like Remove, counts as removal only in edit mode, where
      // acronymText is cleared; in insert mode it turns acceptance into a cancel. Example: insert
      // mode, short field "  " trims to "", so accepted becomes false and showDialog returns
      // false. If no short field exists, acrEntered stays null and acronymText is left unchanged.
      if (removed || (null!=shortField && 0 >= (acrEntered=shortField.getText().trim()).length())) {
        accepted = editMode;
        if (editMode) 
          setProperty("acronymText", null);
      }
      else if (null != acrEntered)
        setProperty("acronymText", acrEntered);
      
      if (accepted) {
        // The element name is chosen only when the caller gave none: a checked box gives
        // "acronym", an unchecked one gives "abbr".
        if (null == elementName && null!=acronymCheckBox)
          setProperty("elementName", acronymCheckBox.isSelected() ? acronymElementName : "abbr");
        if (0 < shrEntered.length()) {
          // Written into the caller's current table. An empty title removes the key rather than
          // storing an empty value.
          atbl.put(titleKey, bean.formatText(shrEntered));
        }
        else atbl.remove(titleKey);
      }
    }
    
    return accepted;
  }

  /**
   * Inner modal dialog whose handlers set the outer bean's accepted and removed flags and then
   * dispose, which ends the wait in showDialog. Because it is an inner class, getProperty here
   * reads the outer bean's properties.
   */
  class AcronymDialog extends JDialog implements ActionListener, KeyListener, ChangeListener {
    Hashtable attributes;
    AttributeEditor advancedPanel;
    JTabbedPane tabbedPane;
    final String cancelLabel, okLabel, removeLabel;
    
    AcronymDialog(Frame frame, String title) {
      super(frame, title, true);
      
      // The labels are trimmed because the buttons pad their text with spaces, and actionPerformed
      // compares the trimmed action command (the button text) to these, ignoring case.
      cancelLabel = langBase.getString("BTN_CANCEL").trim();
      okLabel = langBase.getString("BTN_OK").trim();
      removeLabel = langBase.getString("ACR_RMV").trim();
      
      this.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      });
      
      this.addKeyListener(this);
      getContentPane().setLayout(new BorderLayout());
      
      // This field keeps the table from the call that built the dialog; the tab-switch and OK
      // handlers read and write this table.
      attributes = (Hashtable)getProperty("attributes");
      
      // The advanced tab appears only if isCacheEnabled returns true; if building it throws, the
      // basic single-panel layout is used instead.
      advancedEnabled = ((EditorSettings)getProperty("application")).isCacheEnabled();
      if (advancedEnabled) {
        try {
          layoutAdvanced();
        } catch (Exception ex) {
          System.out.println("DTD is null, cannot create AdvanceDialog");
          ex.printStackTrace();
          
          layoutBasic();
        }
      }
      else {
        layoutBasic();
      }
      
      this.pack();
      this.setResizable(false);
    }

    private void layoutBasic() {
      getContentPane().add(buildStandardPanel(), BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * The standard panel is tab 0 and the attribute editor is tab 1; stateChanged and
     * syncFromAdvanced rely on index 0 meaning the standard tab. With no element name given, the
     * attribute editor is opened for "acronym".
     */
    private void layoutAdvanced() {
      JPanel standardPanel = buildStandardPanel();
      
      tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
      advancedPanel = new AttributeEditor(
          (EditorSettings) getProperty("application"),
          attributes, null != elementName ? elementName : acronymElementName);
      
      tabbedPane.addTab(
          langBase.getString("STD_PNL"),
          standardPanel);
      
      tabbedPane.addTab(
          langBase.getString("ADV_PNL"),
          advancedPanel);
      
      getContentPane().add(tabbedPane, BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
      
      advancedPanel.setPreferredSize(new Dimension(300, 120));
      tabbedPane.addChangeListener(this);
      tabbedPane.addKeyListener(this);
      advancedPanel.addKeyListener(this);
      
      tabbedPane.requestFocus();
      
      // Makes the title field the default focus owner when the dialog opens, instead of the tab
      // strip.
      setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
        
        public Component getDefaultComponent(Container container) {
          return longField;
        }
      });
    }

    /**
     * Builds a two-column GridBag form in which each label has zero weight and each field spans
     * the rest of its row with weight 1, so the fields take any extra width. The short-text row
     * appears only if the field exists, and the checkbox row only if no element name was set, both
     * judged when the dialog is built.
     */
    private JPanel buildStandardPanel() {
      
      JLabel label;
      JPanel standardPanel;
      GridBagLayout lo;
      GridBagConstraints loc;
      
      standardPanel = new JPanel();
      
      longField.addKeyListener(this);
      longField.addKeyListener(new ClipboardKeyHandler());
      if (null != shortField && shortField.isEditable()) {
        shortField.addKeyListener(this);
        shortField.addKeyListener(new ClipboardKeyHandler());
      }
      
      lo = new GridBagLayout();
      loc = new GridBagConstraints();
      standardPanel.setLayout(lo);
      loc.anchor = GridBagConstraints.WEST;
      loc.fill = GridBagConstraints.HORIZONTAL;
      loc.insets = new Insets(insetTop, insetLeft, 0, 0);
      loc.gridwidth = 1;
      loc.weightx = 0.0d;
      label = new JLabel(langBase.getString("ACR_LNG"));
      standardPanel.add(label, loc);
      
      loc.gridwidth = GridBagConstraints.REMAINDER;
      loc.weightx = 1.0d;
      standardPanel.add(longField, loc);
      
      if (null != shortField) {
        loc.gridwidth = 1;
        loc.weightx = 0.0d;
        label = new JLabel(langBase.getString("ACR_SRT"));
        standardPanel.add(label, loc);
        
        loc.gridwidth = GridBagConstraints.REMAINDER;
        loc.weightx = 1.0d;
        standardPanel.add(shortField, loc);
      }
      
      if (null == elementName) {
        loc.gridwidth = 1;
        loc.weightx = 0.0d;
        // An empty label fills the label column, so the checkbox lines up under the fields.
        label = new JLabel();
        standardPanel.add(label, loc);

        loc.gridwidth = GridBagConstraints.REMAINDER;
        loc.weightx = 1.0d;
        // Starts checked, so accepting without touching it yields "acronym".
        acronymCheckBox = new JCheckBox(langBase.getString("ACR_ACR"), true);
        standardPanel.add(acronymCheckBox, loc);
      }
     
      return standardPanel;
    }
    
    private JPanel buildButtonPanel() {
      // These assignments go to the outer bean's button fields; showDialog later toggles the
      // Remove button's visibility through them.
      removeButton = new JButton("   " + removeLabel + "   ");
      cancelButton = new JButton("   " + cancelLabel + "   ");
      okButton = new JButton("   " + okLabel + "   ");

      cancelButton.addActionListener(this);
      cancelButton.addKeyListener(this);
      okButton.addActionListener(this);
      okButton.addKeyListener(this);
      removeButton.addActionListener(this);
      removeButton.addKeyListener(this);
      
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      
      buttonPanel.add(removeButton);
      removeButton.setVisible(editMode);
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      
      return buttonPanel;
    }

    /**
     * OK sets accepted from syncFromAdvanced, and Remove sets both accepted and removed. Cancel
     * sets nothing, so accepted keeps the false that showDialog set before showing. The return on
     * a false sync would keep the dialog open, but syncFromAdvanced as shown always returns true.
     */
    public void actionPerformed(ActionEvent e) {
      String action = e.getActionCommand().trim();
      
      if (action.equalsIgnoreCase(okLabel)) {
        if (!(accepted = syncFromAdvanced())) return;
      }
      else if (action.equalsIgnoreCase(removeLabel)) {
        accepted = true;
        removed = true;
      }
      this.dispose();
    }

    private boolean isValidText() {
      String s = longField.getText();
      if (s == null || 0 <= s.indexOf(' '))
        return false;
      
      int i=s.length();
      while (0 < i--) {
        if(!isValidChar(s.charAt(i)))
          return false;
      }
      
      return true;
    }

      private boolean isValidChar(char ch) {
        return 
          Character.isLetterOrDigit(ch)
          || ch == '_' || ch == '.'
          || ch == '-' || ch == ':';
      }

      // takes the title back from the attribute table when the advanced tab is active
      private boolean syncFromAdvanced() {
        // True only when the advanced layout was built; in the basic layout the title field is
        // already the only source.
        final boolean activeAdvanced = (advancedPanel != null) && ((attributes != null) & (tabbedPane != null));
        // With the advanced tab selected, the panel's editing is stopped before the title is read
        // back from the table, so the field holds what was entered there.
        if (activeAdvanced && tabbedPane.getSelectedIndex() != 0) {
          advancedPanel.stopEditing();
          
          String value;
          
          if (null != (value = (String) attributes.get(titleKey))) {
            longField.setText(value);
          }
        }
        return true;
      }

      /**
       * Escape closes as a cancel. Enter on Cancel also cancels, Enter on Remove removes, and
       * Enter anywhere else (the fields, OK, the tabs) acts like OK.
       */
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          dispose();
        }
        else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          if (!(e.getComponent().equals(cancelButton))) {
            if (e.getComponent().equals(removeButton)) {
              accepted = true;
              removed = true;
            }
            else if (!(accepted = syncFromAdvanced())) return;
          }
          dispose();
        }
      }

      public void keyReleased(KeyEvent e) {
      }

      public void keyTyped(KeyEvent e) {
      }

      /**
       * Copies the title in the direction of the switch: returning to tab 0 loads the field from
       * the table (empty if the key is absent), and leaving it stores the field text in the table,
       * or removes the key when the field is empty.
       */
      public void stateChanged(ChangeEvent e) {
        int i = ((JTabbedPane)e.getSource()).getSelectedIndex();
        Object value;
        
        if (0 == i) { // back to the standard tab, take the title from the attribute table
          advancedPanel.stopEditing();
          longField.setText(null != (value = attributes.get(titleKey)) ? (String)value : "");
        }
        else {
          if (0 < longField.getText().length()) {
            attributes.put(titleKey, longField.getText());
          }
          else {
            attributes.remove(titleKey);
          }
        }
      }
    }
}
