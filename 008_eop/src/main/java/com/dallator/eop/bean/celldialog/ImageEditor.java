/*
 * Shows a modal dialog for inserting or editing the src, alt, width, height, border and align
 * attributes of an image element. ImageDialog offers these values in three places: the standard
 * text fields, a pendingValues table, and an attributes table that the advanced AttributeEditor
 * tab edits directly. The nested state classes copy values between those places. TabChangeListener
 * runs them when the user switches tabs, and the OK, Delete and Enter handlers run them to capture
 * the active tab before the dialog closes. After the dialog closes, showDialog copies the
 * attributes into the editor's parameters and, when the dialog was confirmed, stores encoded
 * pending values back into the attributes table.
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.dtd.attribute.AttributeEditor;
import com.dallator.eop.editor.util.LangBase;
import com.wutka.dtd.DTD;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This is the implementation for the image editor of the
 * {@link EditorBean bean}.
 *
 * This inner dialog uses two possible editing types: Standard and Advanced.
 * The Standard dialog provides the most common properties.
 * The Advanced dialog provides all properties.
 */
public class ImageEditor extends BaseDialog {

  /**
   * The currently active panel.
   */
  protected int activeTab = TAB_STANDARD;
  /**
   * The id for the Standard editor panel.
   */
  private static final int TAB_STANDARD = 0;
  /**
   * The id for the Advanced editor panel.
   */
  private static final int TAB_ADVANCED = 1;
  /**
   * The id for no panel.
   */
  private static final int TAB_NONE = 2;
  /**
   * If <code>true</code> the editor will only show the standard panel.
   */
  private boolean simpleMode = false;

  /**
   * Shows the image dialog and stores its results.
   * @return <code>true</code> if the dialog was confirmed
   */
  public boolean showDialog()  {
    Frame frame = (Frame)getParameter("frame");

    // The dialog is modal, so the setVisible(true) call below blocks until the dialog is disposed.
    // Only after that does this method read the dialog's tables and flags.
    ImageDialog dialog = new ImageDialog(this,
                                         frame,
                                         getDialogTitle(),
                                         true);

    // The title doubles as the mode flag. The insert title disables aspect locking, because
    // originalWidth and originalHeight are only read from the attributes when the title is the
    // edit title. Without them the width and height adapters have no ratio to apply.
    if(getDialogTitle().equalsIgnoreCase(((LangBase) getParameter("langbase")).getString("IMAGE"))) {
      dialog.keepAspectBox.setEnabled(false);
    } else
      dialog.keepAspectBox.setEnabled(true);

    // The dialog is hidden while it is centred on the frame, so it appears at its final position.
    // Because it is modal, the setVisible(true) that follows returns only once the dialog has been
    // disposed.
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(frame, dialog);
    dialog.setVisible(true);

    Object value = null;
    String name = null;
    // Each entry of the dialog's attributes table is copied into an editor parameter of the same
    // name, whether or not the dialog was confirmed. While the dialog was built, the standard
    // panel wrote decoded values back into this table, so these parameters hold decoded text.
    Enumeration valueNames = dialog.attributes.keys();

    while(valueNames.hasMoreElements())  {
      name = (String)valueNames.nextElement();
      setParameter(name, dialog.attributes.get(name));
    }

    // The six pending values are run through the bean's encode and stored in the attributes table,
    // replacing the decoded copies. This happens only on OK, Delete or Enter. Cancel, Escape and
    // closing the window leave confirmed false.
    if(dialog.confirmed)  {
      dialog.attributes.put("src",
                               ((EditorBean)getParameter("bean")).encode(
                                   (String) dialog.pendingValues.get("src")));
      dialog.attributes.put("alt",
                               ((EditorBean)getParameter("bean")).encode(
                                   (String) dialog.pendingValues.get("alt")));
      dialog.attributes.put("width",
                               ((EditorBean)getParameter("bean")).encode(
                                   (String) dialog.pendingValues.get("width")));
      dialog.attributes.put("height",
                               ((EditorBean)getParameter("bean")).encode(
                                   (String) dialog.pendingValues.get("height")));
      dialog.attributes.put("border",
                               ((EditorBean)getParameter("bean")).encode(
                                   (String) dialog.pendingValues.get("border")));
      dialog.attributes.put("align",
                               ((EditorBean)getParameter("bean")).encode(
                                   (String) dialog.pendingValues.get("align")));
    }

    // The returned value is true after OK, Delete or Enter outside the cancel button. The caller
    // can tell a delete from an OK through the "del" parameter the dialog sets.
    return dialog.confirmed;
  }

  /**
   * Returns dialog title
   * @return the title for editing or for inserting an image
   */
  protected String getDialogTitle() {
    // A non-null "edit" parameter selects the edit title, and any other case selects the insert
    // title. Both showDialog and the dialog constructor compare against these exact strings to
    // tell the two modes apart.
    Object o = getParameter("edit");
    if (o != null)
      return ((LangBase) getParameter("langbase")).getString("EDIT_IMG");
    else
      return ((LangBase) getParameter("langbase")).getString("IMAGE");
  }

  /********************** BEGIN STATE LIST ********************/

  /**
   * State 1:
   * The confirmed flag is set.
   */
  private static class Confirmed {
    /**
     * This is a state setup method that sets the confirmed flag of the
     * dialog.
     */
    public static void setState(ImageDialog dialog, boolean value) {
      // ImageDialog.confirmed starts false, so a dialog closed by any route that skips this call
      // reports that it was not confirmed.
      dialog.confirmed = value;
    }
  }

  /**
   * State 2:
   * The pendingValues are set to the fields.
   */
  private static class ValuesSetToFields {
    /**
     * This is a state setup method that will apply the
     * pending values to the TextFields and the ComboBox.
     */
    public static void setState(ImageDialog dialog) {

      // Keys missing from pendingValues are skipped, so those fields keep the text they already
      // show instead of being cleared.
      if(dialog.pendingValues.get("alt") != null)
        dialog.altField.setText((String)dialog.pendingValues.get("alt"));

      if(dialog.pendingValues.get("border") != null)
        dialog.borderField.setText((String)dialog.pendingValues.get("border"));

      if(dialog.pendingValues.get("height") != null)
        dialog.heigthField.setText((String)dialog.pendingValues.get("height"));

      if(dialog.pendingValues.get("src") != null)
        dialog.sourceField.setText((String)dialog.pendingValues.get("src"));

      if(dialog.pendingValues.get("width") != null)
        dialog.widthField.setText((String)dialog.pendingValues.get("width"));

      if(dialog.pendingValues.get("align") != null)
        dialog.alignCombo.setSelectedItem(dialog.pendingValues.get("align"));

    }
  }

  /**
   * State 3:
   * The pendingValues are set to the attributes table.
   */
  private static class ValuesSetToAttributes {
    /**
     * This is a state setup method that will apply the
     * pending values to the attributes table.
     *
     * @param dialog the dialog whose pending values are applied
     */
    public static void setState(ImageDialog dialog) {

      // This is used when entering the advanced tab, so that the AttributeEditor, built over this
      // same attributes table, shows the values typed in the standard fields. A null pending value
      // never removes an existing attribute.
      if(dialog.pendingValues.get("alt") != null)
        dialog.attributes.put("alt",dialog.pendingValues.get("alt"));

      if(dialog.pendingValues.get("border") != null)
        dialog.attributes.put("border",dialog.pendingValues.get("border"));

      if(dialog.pendingValues.get("height") != null)
        dialog.attributes.put("height",dialog.pendingValues.get("height"));

      if(dialog.pendingValues.get("align") != null)
        dialog.attributes.put("align",
                              dialog.pendingValues.get("align"));

      if(dialog.pendingValues.get("src") != null)
        dialog.attributes.put("src",dialog.pendingValues.get("src"));

      if(dialog.pendingValues.get("width") != null)
        dialog.attributes.put("width",dialog.pendingValues.get("width"));

    }
  }

  /**
   * State 4:
   * The attribute values are copied into the pendingValues.
   *
   */
  private static class PendingSetToAttributes {
    /**
     * This is a state setup method that will copy all values from the
     * attributes table into the pending values.
     */
    public static void setState(ImageDialog dialog) {

      // This is the reverse of ValuesSetToAttributes. Attributes that are absent leave their
      // previous pending value in place, so a value cleared in the advanced tab can survive as a
      // pending value.
      if(dialog.attributes.get("alt") != null)
        dialog.pendingValues.put("alt",dialog.attributes.get("alt"));

      if(dialog.attributes.get("border") != null)
        dialog.pendingValues.put("border",
                                 dialog.attributes.get("border"));

      if(dialog.attributes.get("height") != null)
        dialog.pendingValues.put("height",dialog.attributes.get("height"));

      if(dialog.attributes.get("align") != null)
        dialog.pendingValues.put("align", dialog.attributes.get("align"));

      if(dialog.attributes.get("src") != null)
        dialog.pendingValues.put("src",dialog.attributes.get("src"));

      if(dialog.attributes.get("width") != null)
        dialog.pendingValues.put("width",dialog.attributes.get("width"));

    }
  }

  /**
   * State 5:
   * The TextFields and the ComboBox values are saved to the pendingValues.
   *
   */
  private static class PendingSetToFields {
    /**
     * This is a state setup method that will copy all TextField values and
     * the SelectedItem of the align ComboBox into the pending values.
     */
    public static void setState(ImageDialog dialog) {

      // All six keys are written each time, including empty strings for blank fields. The align
      // value is the combo's selected item, which is the first item, an empty string, unless
      // another item was chosen.
      dialog.pendingValues.put("src",dialog.sourceField.getText());

      dialog.pendingValues.put("alt",dialog.altField.getText());

      dialog.pendingValues.put("border",dialog.borderField.getText());

      dialog.pendingValues.put("height",dialog.heigthField.getText());

      dialog.pendingValues.put("width",dialog.widthField.getText());

      dialog.pendingValues.put("align",(String)dialog.alignCombo.getSelectedItem());

    }
  }

  /********************** END STATE LIST ********************/


  /**
   * Inner class for capturing events on the tab panel.
   */
  class TabChangeListener implements ChangeListener  {

    /**
     * This is the dialog whose fields and tables are synchronised. The listener is an inner class
     * of ImageEditor, so it also reads and updates the editor's activeTab.
     */
    private  ImageDialog dialog = null;

    /**
     * Constructor.
     */
    TabChangeListener(ImageDialog dialog)  {
      this.dialog = dialog;
    }

    /**
     * Callback for the <code>ChangeListener</code> interface.
     */
    public void stateChanged(ChangeEvent event)  {
      // The index is compared with TAB_STANDARD (0) and TAB_ADVANCED (1), which match the order in
      // which the constructor adds the two tabs.
      int currentTab = ((JTabbedPane)event.getSource()).getSelectedIndex();

      // Because activeTab records the tab being left, the code only pulls data from the advanced
      // table when it is leaving that tab. For example, advanced to standard runs stopEditing,
      // then attributes to pending, then pending to fields.
      if(currentTab == ImageEditor.TAB_STANDARD)  {

        // enter the standard edit panel

        if(activeTab == ImageEditor.TAB_ADVANCED)  {

          // coming from the advanced editor, so stop the editing there
          // and save the current value

          dialog.advancedPanel.stopEditing();

          // write the actual value to the pending values
          PendingSetToAttributes.setState(dialog);
        }

        // write the pending values to the standard
        // dialog fields

        ValuesSetToFields.setState(dialog);

        // set current tab state to standard
        activeTab = ImageEditor.TAB_STANDARD;
      }
      else if (currentTab == ImageEditor.TAB_ADVANCED) {

        // enter the advanced edit panel

        if(activeTab == ImageEditor.TAB_STANDARD)  {

          // save the standard dialog fields to the pending values

          PendingSetToFields.setState(dialog);
        }

        // write all values into the attributes table
        ValuesSetToAttributes.setState(dialog);

        // set current tab state to advanced
        activeTab = ImageEditor.TAB_ADVANCED;
      }
    }
  }

  /**
   * Inner class for the handling GUI stuff.
   */
  protected static class ImageDialog extends JDialog  implements ActionListener,
                                                                 KeyListener  {

    private  JButton okButton           = null;
    private  JButton cancelButton       = null;
    private JButton deleteButton = null;
    private  JButton browseButton       = null;
    private  JButton browseRemoteButton = null;
    protected  JTextField  sourceField  = null;
    protected  JTextField  heigthField  = null;
    protected  JTextField  widthField   = null;
    protected  JTextField  altField     = null;
    protected JTextField borderField = null;
    protected  JComboBox   alignCombo   = null;
    protected  JCheckBox   keepAspectBox= null;
    /**
     * This flag is set only by the Confirmed state class and is read by showDialog after the modal
     * dialog returns.
     */
    protected  boolean     confirmed    = false;
    /**
     * This mirrors the keep-aspect check box through AspectLockListener. The width and height key
     * adapters only rescale the other field while it is true.
     */
    protected boolean aspectLocked = false;
    /**
     * These dimensions are parsed from the initial width and height in edit mode only. They stay 0
     * when the value is not a plain integer, and 0 turns off rescaling in the key adapters.
     */
    protected int originalWidth, originalHeight;

    /**
     * This table is the staging area between the standard fields and the attributes table. It is
     * filled from whichever tab is active when the dialog is confirmed, and showDialog encodes
     * from it.
     */
    protected Hashtable pendingValues = new Hashtable();
    /**
     * This table is taken from the editor's "attributes" parameter, shared with the
     * AttributeEditor, and copied back into editor parameters by showDialog.
     */
    protected Hashtable attributes;
    /**
     * This stays null in simple mode. Together with a null tabbedPane, that makes the OK, Delete
     * and Enter handlers skip capturing values.
     */
    protected AttributeEditor advancedPanel;
    final ImageEditor editor;

    JTabbedPane tabbedPane;

    /**
     * The focus order is listed explicitly for each tab. On the standard tab, Tab moves through
     * source, alt, width, height, border, keep aspect, align, the tab strip, then OK. On the
     * advanced tab it moves from the attribute editor to the tab strip, then OK.
     */
    protected class FocusPolicy extends FocusTraversalPolicy{

        public Component getComponentAfter(Container root,Component comp) {
            // Index 0 is the standard tab. Any other selection uses the shorter advanced order.
            if (tabbedPane.getSelectedIndex() == 0) {
              if (comp == tabbedPane)
                return okButton;
              if (comp == sourceField)
                return altField;
              if (comp == altField)
                return widthField;
              if (comp == widthField)
                return heigthField;
              if (comp == heigthField)
                return borderField;
              if (comp == borderField)
                return keepAspectBox;
              if (comp == keepAspectBox)
                return alignCombo;
              if (comp == alignCombo)
                return tabbedPane;
            }
            else {
              if (comp == tabbedPane)
                return okButton;
              if (comp == advancedPanel)
                return tabbedPane;
            }
            // A component that is not listed, such as the cancel or browse buttons or the OK
            // button going forward, gets null, meaning the policy names no next component.
            return null;
        }

        /**
         * This mirrors getComponentAfter, except that OK steps back to the tab strip. On the
         * advanced tab, the attribute editor steps back to OK, closing the cycle.
         */
        public Component getComponentBefore(Container root,Component comp) {
            if (tabbedPane.getSelectedIndex() == 0) {
              if (comp == tabbedPane)
                return alignCombo;
              if (comp == altField)
                return sourceField;
              if (comp == widthField)
                return altField;
              if (comp == heigthField)
                return widthField;
              if (comp == borderField)
                return heigthField;
              if (comp == keepAspectBox)
                return borderField;
              if (comp == alignCombo)
                return keepAspectBox;
              if (comp == okButton)
                return tabbedPane;
            }
            else {
              if (comp == tabbedPane)
                return advancedPanel;
              if (comp == okButton)
                return tabbedPane;
              if (comp == advancedPanel)
                return okButton;
            }
            return null;
        }

        /**
         * The source field is returned as the component to focus first when the window opens, even
         * though the traversal cycle itself starts and ends at the tab strip.
         */
        public Component getDefaultComponent(Container root) {
            return sourceField;
        }

        public Component getFirstComponent(Container root) {
            return tabbedPane;
        }

        public Component getLastComponent(Container root) {
            return tabbedPane;
        }

    }


    /**
     * Constructor.
     */
    public ImageDialog(ImageEditor editor,
                       Frame parent,
                       String title,
                       boolean modal)  {
      // Passing modal=true lets showDialog wait for the result with a plain setVisible call.
      super(parent,
            title,
            modal);
      this.editor = editor;

      // Closing the window only disposes it, leaving confirmed false, so showDialog treats it like
      // cancel.
      addWindowListener(new WindowAdapter()  {
        public void windowClosing(WindowEvent e)  {
          dispose();
        }
      });

      getContentPane().setLayout(new BorderLayout());

    // This must be assigned before buildStandardPanel runs, because that method reads and rewrites
    // the table while filling the fields.
    attributes = (Hashtable)editor.getParameter("attributes");

    // Simple mode builds only the standard panel and buttons. There are no tabs, no advanced
    // editor and no custom focus policy.
    if(!editor.simpleMode)  {

      JPanel standardPanel = buildStandardPanel();

      tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

      // The advanced editor works directly on the same attributes table for the "img" element.
      // That is why tab switches move values through this table.
      advancedPanel = new AttributeEditor(
                          (EditorApplication)editor.getParameter("application"),
                          attributes,
                          "img");

      tabbedPane.addTab(((LangBase) editor.getParameter("langbase")).getString("STD_PNL"), standardPanel);
      tabbedPane.addTab(((LangBase) editor.getParameter("langbase")).getString("ADV_PNL"), advancedPanel);
      tabbedPane.setBorder(BorderFactory.createEmptyBorder());

      // The attribute editor receives the standard panel's preferred size, so both tabs are laid
      // out to the same dimensions.
      advancedPanel.setEditorSize(standardPanel.getPreferredSize());

      getContentPane().add(tabbedPane, BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

      // The listener is created through the editor instance because TabChangeListener is a
      // non-static inner class of ImageEditor that updates its activeTab.
      tabbedPane.addChangeListener(editor.new TabChangeListener(this));
      tabbedPane.addKeyListener(this);
      advancedPanel.addKeyListener(this);
      // Change focus policy
      setFocusTraversalPolicy(new FocusPolicy());
      getFocusTraversalPolicy();


    }  else  {

      // this is the simple mode
      JPanel standardPanel = buildStandardPanel();

      getContentPane().add(standardPanel, BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);


    }
    // pack sizes the window to its content. The window is then made non-resizable, so the layout
    // stays at that packed size.
    pack();
      setResizable(false);
    }

    /**
     * Helper method for building the standard editing panel.
     */
     private JPanel buildStandardPanel()  {
       // One GridBagConstraints object is reused for every component. setConstraints stores a
       // copy, and any field not reset carries over to the next component. For example, the
       // horizontal fill set for the source field also applies to the browse button.
       JPanel panel  = new JPanel();
       GridBagLayout layout = new GridBagLayout();
       GridBagConstraints cons = new GridBagConstraints();
       cons.gridwidth = 1;
       cons.gridheight = 1;
       cons.fill =  GridBagConstraints.NONE;
       cons.ipadx = 0;
       cons.ipady = 0;
       cons.insets = new Insets(0,0,0,0);
       cons.anchor = GridBagConstraints.WEST;
       cons.weightx = 0;
       cons.weighty = 0;

       panel.setLayout(layout);


    DTD dtd = (DTD)((EditorApplication)editor.getParameter("application")).getEditorContext().getDtd();

    dtd.elements.get("img");

        // Row 0 holds a hint label that spans the label and field columns.
        JLabel jlTip = new JLabel(((LangBase) editor.getParameter("langbase")).getString("TTUT"));
        cons.gridx = 0;
        cons.gridy = 0;
        cons.gridwidth = 2;
        cons.insets = new Insets(0,5,0,0);
        layout.setConstraints(jlTip, cons);
        panel.add(jlTip);
        cons.gridwidth = 1;

       JLabel srcLabel = new JLabel(((LangBase) editor.getParameter("langbase")).getString("SOURCE"));
       cons.gridx = 0;
       cons.gridy = 1;
       cons.insets = new Insets(0,5,0,0);
       layout.setConstraints(srcLabel, cons);
       panel.add(srcLabel);

       sourceField = new JTextField(40);
       cons.gridx = 1;
       cons.gridy = 1;
       cons.weightx = 1;
       cons.fill = GridBagConstraints.HORIZONTAL;
       cons.insets = new Insets(0,0,0,5);
       cons.anchor = GridBagConstraints.EAST;
       layout.setConstraints(sourceField, cons);
       panel.add(sourceField);

  // The browse buttons only appear when inserting. In edit mode, column 2 stays empty.
  if(editor.getParameter("edit") == null) {
       browseButton = new JButton(((LangBase) editor.getParameter("langbase")).getString("BROWSE_FS"));
       browseButton.addActionListener(this);
       cons.gridx = 2;
       layout.setConstraints(browseButton, cons);
       panel.add(browseButton);

       // The remote browse button needs both a "webdav" connection type and a remote tree root,
       // because ImageBrowseDialog builds its tree from that root.
       if(((EditorApplication)editor.getParameter("application")).getConnectionType().equals("webdav")
         && ((EditorApplication)editor.getParameter("application")).getRemoteTreeRoot() != null)  {
        browseRemoteButton = new JButton(((LangBase) editor.getParameter("langbase")).getString("BROWSE_IR"));
        browseRemoteButton.addActionListener(this);
        // The button sits in column 2 and spans rows 2 and 3, beside the alt and border rows.
        // gridheight is reset to 1 afterwards so later components do not inherit the span.
        cons.gridy = 2;
        cons.gridheight = 2;
        cons.anchor = GridBagConstraints.CENTER;
        layout.setConstraints(browseRemoteButton, cons);
        panel.add(browseRemoteButton);
        cons.gridheight = 1;
     }
  }

       JLabel altLabel = new JLabel(((LangBase) editor.getParameter("langbase")).getString("ALT_IMG"));
       cons.gridx = 0;
       cons.gridy = 2;
       cons.weightx = 0;
       cons.insets = new Insets(0,5,0,0);
       cons.anchor = GridBagConstraints.WEST;
       layout.setConstraints(altLabel, cons);
       panel.add(altLabel);

       altField = new JTextField(40);
       cons.gridx = 1;
       cons.gridy = 2;
       cons.weightx = 1;
       cons.fill = GridBagConstraints.HORIZONTAL;
       cons.insets = new Insets(0,0,0,5);
       cons.anchor = GridBagConstraints.EAST;
       layout.setConstraints(altField, cons);
       panel.add(altField);

       JLabel borderLabel = new JLabel(((LangBase) editor.getParameter("langbase")).getString("BORDER_IMG"));
       cons.gridx = 0;
       cons.gridy = 3;
       cons.weightx = 0;
       cons.insets = new Insets(0,5,0,0);
       cons.anchor = GridBagConstraints.WEST;
       layout.setConstraints(borderLabel, cons);
       panel.add(borderLabel);

       // A right-aligned flow layout with no gaps keeps the small border and size fields flush
       // with the right edge of column 1, instead of stretched across it.
       FlowLayout flowLayout3 = new FlowLayout(FlowLayout.RIGHT);
       flowLayout3.setHgap(0);
       flowLayout3.setVgap(0);

       borderField = new JTextField(4);
       JPanel p3 = new JPanel(flowLayout3);
       p3.add(borderField);

       cons.gridx = 1;
       cons.gridy = 3;
       cons.insets = new Insets(0,0,0,5);
       cons.anchor = GridBagConstraints.EAST;
       layout.setConstraints(p3, cons);
       panel.add(p3);

       JLabel sizeLabel = new JLabel(((LangBase) editor.getParameter("langbase")).getString("SIZE"));
       cons.gridx = 0;
       cons.gridy = 4;
       cons.insets = new Insets(0,5,0,0);
       cons.anchor = GridBagConstraints.WEST;
       layout.setConstraints(sizeLabel, cons);
       panel.add(sizeLabel);

       // Row 4 places width and height side by side with an "x" between them. Both fields are
       // created inline here, so they only exist once this panel has been built.
       JPanel p1 = new JPanel(flowLayout3);
       p1.add(widthField = new JTextField(4));
       p1.add(new JLabel("x"));
       p1.add(heigthField = new JTextField(4));

       cons.gridx = 1;
       cons.gridy = 4;
       cons.insets = new Insets(0,0,0,5);
       cons.anchor = GridBagConstraints.EAST;
       layout.setConstraints(p1, cons);
       panel.add(p1);

       JLabel alignLabel = new JLabel(((LangBase) editor.getParameter("langbase")).getString("IMG_ALIGNMENT"));
       cons.gridx = 0;
       cons.gridy = 5;
       cons.insets = new Insets(0,5,0,0);
       cons.anchor = GridBagConstraints.WEST;
       layout.setConstraints(alignLabel, cons);
       panel.add(alignLabel);

       // The first item is an empty string, so a new image starts with no alignment. An align
       // value that is not in this list does not change the selection.
       alignCombo = new JComboBox();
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

       cons.gridx = 1;
       cons.gridy = 5;
       cons.fill = GridBagConstraints.NONE;
       cons.insets = new Insets(0,0,0,5);
       cons.anchor = GridBagConstraints.EAST;
       layout.setConstraints(alignCombo, cons);
       panel.add(alignCombo);

       JLabel keepAspectLabel = new JLabel(((LangBase) editor.getParameter("langbase")).getString("RTNAR"));
       cons.gridx = 0;
       cons.gridy = 6;
       cons.insets = new Insets(0,5,0,0);
       cons.anchor = GridBagConstraints.WEST;
       layout.setConstraints(keepAspectLabel, cons);
       panel.add(keepAspectLabel);

       keepAspectBox = new JCheckBox(((LangBase) editor.getParameter("langbase")).getString("RTN"));
       cons.gridx = 1;
       cons.gridy = 6;
       cons.insets = new Insets(0,0,0,5);
       cons.anchor = GridBagConstraints.EAST;
       layout.setConstraints(keepAspectBox, cons);
       panel.add(keepAspectBox);

       String value = null;

       // getting the src value
       value = (String)attributes.get("src");
       // Each attribute is decoded by the bean before display. The same pattern repeats for all
       // six attributes: show the decoded text, then write it back into the table when it is
       // non-empty.
       value = ((EditorBean)editor.getParameter("bean")).decode(value);

       if(value != null)  {
      sourceField.setText(value);
      sourceField.setCaretPosition(value.length());

      // Writing the decoded value back means the advanced tab and showDialog both see decoded
      // text. showDialog re-encodes only the pending values. An empty decoded value leaves the
      // table entry as it was.
      if (attributes != null && !value.equals(""))
        attributes.put("src",value);
  }

       // getting the alt value
       value = (String)attributes.get("alt");
       value = ((EditorBean)editor.getParameter("bean")).decode(value);

       if(value != null)  {
      altField.setText(value);

      if (attributes != null && !value.equals(""))
        attributes.put("alt",value);
  }

       // getting the width value
       value = (String)attributes.get("width");
       value = ((EditorBean)editor.getParameter("bean")).decode(value);

       if(value != null)  {
      widthField.setText(value);

      // The dialog title doubles as the edit-mode flag here. Only a plain integer becomes the
      // base of the aspect ratio; any other value leaves the original width unset.
      if (getTitle().equalsIgnoreCase(((LangBase) editor.getParameter("langbase")).getString("EDIT_IMG"))) {
        try {
          originalWidth = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
      }

      if (attributes != null && !value.equals(""))
        attributes.put("width",value);
  }

    // getting the heigth value
    value = (String)attributes.get("height");
    value = ((EditorBean)editor.getParameter("bean")).decode(value);

    if(value != null)  {

      heigthField.setText(value);
      // This uses the same rule as the width above. originalHeight is set only in edit mode and
      // only for a plain integer.
      if (getTitle().equalsIgnoreCase(((LangBase) editor.getParameter("langbase")).getString("EDIT_IMG"))) {
        try {
          originalHeight = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
      }

      if (attributes != null && !value.equals(""))
        attributes.put("height",value);
    }

    // getting the border value
    value = (String)attributes.get("border");
    value = ((EditorBean)editor.getParameter("bean")).decode(value);

    if(value != null)  {

      borderField.setText(value);

      if (attributes != null && !value.equals(""))
        attributes.put("border",value);
    }

    // getting the align value
    value = (String)attributes.get("align");
    value = ((EditorBean)editor.getParameter("bean")).decode(value);

    if(value != null)  {
      alignCombo.setSelectedItem(value);

      if (attributes != null && !value.equals(""))
        attributes.put("align",value);
  }

      // The dialog is registered as a key listener on each field, so Enter confirms and Escape
      // closes from any of them.
      sourceField.addKeyListener(this);
      altField.addKeyListener(this);
      widthField.addKeyListener(this);
      heigthField.addKeyListener(this);

      // These adapters act on key release, after the typed character is already in the field, so
      // the other dimension is recomputed from the current text.
      widthField.addKeyListener(new WidthKeyAdapter(this));
      heigthField.addKeyListener(new HeightKeyAdapter(this));
      borderField.addKeyListener(this);
      p1.addKeyListener(this);
      keepAspectBox.addKeyListener(this);
      alignCombo.addKeyListener(this);

      // The check box's initial unchecked state matches aspectLocked's initial false, so no
      // explicit setup is needed.
      keepAspectBox.addItemListener(new AspectLockListener());

      return   panel;
    }

    /**
     * Helper method for building the button panel.
     */
    private JPanel buildButtonPanel()  {
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

      // The button labels also act as action commands. actionPerformed tells the buttons apart by
      // comparing the command with these same localized strings.
      okButton = new JButton(((LangBase) editor.getParameter("langbase")).getString("BTN_OK"));
      okButton.addActionListener(this);
      buttonPanel.add(okButton);

      cancelButton = new JButton(((LangBase) editor.getParameter("langbase")).getString("BTN_CANCEL"));
      cancelButton.addActionListener(this);
      buttonPanel.add(cancelButton);

      // A Delete button is only offered when editing an existing image.
      if(editor.getParameter("edit") != null) {
        deleteButton = new JButton(((LangBase) editor.getParameter("langbase")).getString("DEL"));
        deleteButton.addActionListener(this);
        buttonPanel.add(deleteButton);
      }

      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);

      return buttonPanel;
    }

    /**
     * Callback method for <code>ActionListener</code> interface.
     */
    public void actionPerformed(ActionEvent event)  {
      // OK sets "del" to "false", captures the active tab into pendingValues, and marks the dialog
      // confirmed. For the advanced tab, stopEditing runs first so a cell still being edited
      // reaches the attributes table before it is copied.
      if(event.getActionCommand().equalsIgnoreCase(((LangBase) editor.getParameter("langbase")).getString("BTN_OK")))  {
        editor.setParameter("del", "false");

        // In simple mode both components are null, so nothing is captured here, and pendingValues
        // keeps whatever it held.
        if(advancedPanel != null && tabbedPane != null)  {
          if(tabbedPane.getSelectedIndex() == 0)  {
            // standard dialog
            PendingSetToFields.setState(this);
          }
          else if(tabbedPane.getSelectedIndex() == 1)  {
            // advanced dialog

            // make sure the editing is stopped that the values are
            // changed in the model
            advancedPanel.stopEditing();

            // write the actual value to the pending values
            PendingSetToAttributes.setState(this);
          }
        }

        // set to confirmed state
        Confirmed.setState(this, true);

        // Disposing the dialog ends the modal loop, and showDialog then continues.
        this.dispose();
      }
      else if(event.getActionCommand().equalsIgnoreCase(((LangBase) editor.getParameter("langbase")).getString("DEL")))  {
        // Delete is still a confirmed close, so showDialog encodes the pending values as for OK.
        // The caller tells the two apart through the "del" parameter.
        editor.setParameter("del", "true");
        if(advancedPanel != null && tabbedPane != null)  {
          if(tabbedPane.getSelectedIndex() == 0)  {
            // standard dialog
            PendingSetToFields.setState(this);
          }
          else if(tabbedPane.getSelectedIndex() == 1)  {
            // advanced dialog

            // write the actual value to the pending values
            PendingSetToAttributes.setState(this);
          }
        }

        // set to confirmed state
        Confirmed.setState(this, true);

        this.dispose();
      }
      else if(event.getActionCommand().equalsIgnoreCase(((LangBase) editor.getParameter("langbase")).getString("BROWSE_FS")))  {
        // The application's shared file chooser is used. The chosen file is written to the source
        // field as a URL string, and a conversion failure is printed without changing the field.
        JFileChooser fileChooser = ((EditorApplication)editor.getParameter("application")).getFileChooser();
        if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)  {
          try {
            sourceField.setText(fileChooser.getSelectedFile().toURL().toString());
          }  catch(MalformedURLException e)  {
            e.printStackTrace();
          }
        }
      }
      else if(event.getActionCommand().equalsIgnoreCase(((LangBase) editor.getParameter("langbase")).getString("BROWSE_IR")))  {
        // The browse dialog is owned by this dialog, and it is passed this dialog again so it can
        // reach the editor's parameters. Being modal, the setVisible(true) below blocks until it
        // closes.
        ImageBrowseDialog browseDialog = new ImageBrowseDialog(
                                             this,
                                             this,
                                             ((LangBase) editor.getParameter("langbase")).getString("BROWSE_IR"),
                                             true);
        browseDialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(this, browseDialog);
        browseDialog.setVisible(true);
        // The selected URL replaces the source text unconditionally. Cancelling the browse dialog
        // sets its selection to "", which empties the source field.
        sourceField.setText(browseDialog.getSelectedUrl());
      }
      else  {
        // Any other command, in practice Cancel, closes the dialog without setting confirmed, so
        // showDialog returns false.
        editor.setParameter("del", "false");
        this.dispose();

      }
    }

    /**
     * Callback method for <code>KeyListener</code> interface.
     */
    public void keyPressed(KeyEvent event)  {
      // Enter on the cancel button records a cancel. Enter anywhere else captures the active tab
      // and confirms, like OK, but this path neither sets "del" nor calls stopEditing on the
      // advanced panel.
      if(event.getKeyCode() == KeyEvent.VK_ENTER)  {
        if(event.getSource().equals(cancelButton))  {
          // set to not confirmed state
          Confirmed.setState(this, false);
        }
        else  {
          // fake the pressing of the ok button

          if(advancedPanel != null && tabbedPane != null)  {
            if(tabbedPane.getSelectedIndex() == 0)  {
              // standard dialog
              PendingSetToFields.setState(this);
            }
            else if(tabbedPane.getSelectedIndex() == 1)  {
              // advanced dialog

              // write the actual value to the pending values
              PendingSetToAttributes.setState(this);

            }
          }

          // set to confirmed state
          Confirmed.setState(this, true);
        }

        // The dialog is disposed in both Enter cases.
        this.dispose();
      }
      else if(event.getKeyCode() == KeyEvent.VK_ESCAPE)  {
        // Escape only disposes the dialog. confirmed keeps its current value, which is false
        // unless it was set earlier.
        this.dispose();
      }
    }

    /**
     * Callback method for <code>KeyListener</code> interface (empty).
     */
    public void keyReleased(KeyEvent e)  {
    }

    /**
     * Callback method for <code>KeyListener</code> interface (empty).
     */
    public void keyTyped(KeyEvent e)  {
    }

    /********* STATE IMPLEMENTATION **********/

    /**
     * Applies the values of the attributes table to the TextFields and the
     * ComboBox.
     */
    void setFieldsFromAttributes()  {
      // Fields whose attribute is null keep their current text. Values are shown as stored, with
      // no decoding step.
      if(attributes.get("alt") != null)
        altField.setText((String)attributes.get("alt"));

      if(attributes.get("border") != null)
        borderField.setText((String)attributes.get("border"));

      if(attributes.get("height") != null)
        heigthField.setText((String)attributes.get("height"));

      if(attributes.get("src") != null)
        sourceField.setText((String)attributes.get("src"));

      if(attributes.get("width") != null)
        widthField.setText((String)attributes.get("width"));

      if(attributes.get("align") != null)
        alignCombo.setSelectedItem(attributes.get("align"));
    }

    /********* INNER CLASSES **********/

    /**
     * Inner class for capturing state changes of the keep aspect ratio box.
     */
    class AspectLockListener implements ItemListener  {

      /**
       * Constructor.
       */
      AspectLockListener()  {
      }

      /**
       * Callback for the <code>ItemListener</code> interface.
       */
      public void itemStateChanged(ItemEvent event)  {
        // Only SELECTED turns the lock on. DESELECTED turns it off.
        if(event.getStateChange() == ItemEvent.SELECTED)  {
          aspectLocked = true;
        }
        else  {
          aspectLocked = false;
        }
      }
    }

    /**
     * Inner class for capturing keyevents on the width field (adjusting
     * height).
     */
    static class WidthKeyAdapter extends KeyAdapter  {

      /**
       * This holds the last width parsed on key release. It exists only to feed the ratio below.
       */
      int parsedValue;
      private final ImageDialog dialog;

      /**
       * Constructor.
       */
      WidthKeyAdapter(ImageDialog dialog)  {
        this.dialog = dialog;
      }

      /**
       * Callback for the <code>KeyAdapter</code> interface.
       */
      public void keyReleased(KeyEvent e)  {
        // With the lock off, the width is free and the height is left unchanged.
        if(dialog.aspectLocked)  {
          try  {
            // Clearing the width also clears the height, so the pair never keeps a stale height
            // without a width.
            if(dialog.widthField.getText().equalsIgnoreCase("")) {
              dialog.heigthField.setText("");
            } else if(dialog.originalWidth != 0) {
              parsedValue = Integer.parseInt(dialog.widthField.getText());
              // The new height is width / originalWidth × originalHeight in float arithmetic,
              // truncated to an int. For example, with an original size of 400x300, typing 200
              // gives 150, and typing 333 gives 249.75, which becomes 249. Non-numeric text
              // throws, the exception is swallowed, and the height stays as it was.
              dialog.heigthField.setText(String.valueOf((int)((float)parsedValue/(float)dialog.originalWidth * (float)dialog.originalHeight)));
            }
          }  catch(Exception ex)  {
          }
        }
      }
    }

    /**
     * Inner class for capturing keyevents on the heigth field (adjusting
     * width).
     */
    static class HeightKeyAdapter extends KeyAdapter  {

      int parsedValue;
      private final ImageDialog dialog;

      /**
       * Constructor.
       */
      HeightKeyAdapter(ImageDialog dialog)  {
        this.dialog = dialog;
      }

      /**
       * Callback for the <code>KeyAdapter</code> interface.
       */
      public void keyReleased(KeyEvent e)  {
        // This mirrors WidthKeyAdapter with the roles of width and height swapped.
        if(dialog.aspectLocked)  {
          try  {
            if(dialog.heigthField.getText().equalsIgnoreCase("")) {
              dialog.widthField.setText("");
            } else if(dialog.originalHeight != 0) {
              parsedValue = Integer.parseInt(dialog.heigthField.getText());
              // The new width is height / originalHeight × originalWidth, truncated. For example,
              // with an original size of 400x300, typing 150 gives 200. A zero originalHeight
              // skips this.
              dialog.widthField.setText(String.valueOf((int)((float)parsedValue/(float)dialog.originalHeight * (float)dialog.originalWidth)));
            }
          }  catch(Exception ex)  {
          }
        }
      }
    }

    /**
     * Class for building the image file browse dialog.
     */
    static class ImageBrowseDialog extends JDialog implements ActionListener,
                                                          TreeSelectionListener  {

      JTree                 tree         = null;
      JLabel                previewLabel = null;
      JLabel                fileSizeLabel = null;
      JLabel                imageSizeLabel = null;
      /**
       * This is the value returned to ImageDialog. It holds the full URL of a selected leaf, or ""
       * when nothing usable is selected or the dialog was cancelled.
       */
      String                selectedUrl  = null;
      /**
       * This maps a URL to its formatted size in KB, so selecting the same image again reuses the
       * size instead of opening another connection.
       */
      Hashtable             sizeCache = null;
      final ImageDialog dialog;
       /**
        * Constructor
        * @param dialog ImageDialog
        * @param parent JDialog
        * @param title String
        * @param modal boolean
        */
       public ImageBrowseDialog(ImageDialog dialog, JDialog parent, String title, boolean modal)  {
         // The dialog is modal over the image dialog, so ImageDialog reads getSelectedUrl only
         // after this dialog closes.
         super(parent, title, modal);
         this.dialog = dialog;
         this.sizeCache = new Hashtable();

         addWindowListener(new WindowAdapter()  {
           public void windowClosing(WindowEvent e)  {
             dispose();
           }
         });

         getContentPane().setLayout(new BorderLayout());

         // building the content

         JPanel dialogPanel = buildPanel();

         getContentPane().add(dialogPanel);
         pack();
       }

       /**
        * The getter method for the selected tree url
        * @return String
        */
       public String getSelectedUrl()  {
         return this.selectedUrl;
       }

       /**
        * Callback method for the <code>TreeSelectionListener</code> interface.
        * @param e TreeSelectionEvent
        */
       public void valueChanged(TreeSelectionEvent e)  {
         TreePath path = tree.getSelectionPath();

         // The selection is reset first, so a cleared tree selection leaves "" rather than the
         // previous URL.
         selectedUrl = "";

         if(path != null)  {

           // This builds a path relative to the tree root, skipping node 0. A "/" follows each
           // folder segment, and follows the last segment only if it contains no dot. For example,
           // nodes root, images, logo.png give "images/logo.png".
           for(int index=1;index<path.getPathCount();index++)  {
             selectedUrl = selectedUrl + path.getPath()[index].toString();

             if(index < path.getPathCount() - 1 || path.getPath()[index].toString().indexOf(".") == -1)  {
               selectedUrl = selectedUrl + "/";
             }
           }
         }

             if(tree.getLastSelectedPathComponent() != null && ((TreeNode)tree.getLastSelectedPathComponent()).isLeaf())  {
               if(((EditorApplication)dialog.editor.getParameter("application")).getBaseUrl().endsWith("/"))  {
                 selectedUrl = ((EditorApplication)dialog.editor.getParameter("application")).getBaseUrl() + selectedUrl;
               }
               else  {
                 selectedUrl = ((EditorApplication)dialog.editor.getParameter("application")).getBaseUrl() + "/" + selectedUrl;
               }

               // The image is loaded on its own thread, because building an ImageIcon from a URL
               // waits until the image data has arrived. The thread uses the URL that was selected
               // when it was started.
               final String loadUrl = selectedUrl;
               Thread imageLoader = new Thread()  {
                 public void run()  {
                   DecimalFormat mask = new DecimalFormat("0.0");
                   String fileSize = "0";

                   try  {
                     // A malformed URL ends the thread through the outer catch, leaving the
                     // preview and the labels as they were.
                     URL imageUrl = new URL(loadUrl);
                     ImageIcon icon = new ImageIcon(imageUrl);
                     Image image = icon.getImage();

                     // The preview is scaled to fit 200x150. Taller images are scaled to 150 high,
                     // otherwise wider images are scaled to 200 wide, and -1 keeps the
                     // proportions. A 400x300 image becomes 200x150. An image whose size is not
                     // yet known reports -1 and is shown unscaled.
                     if(image.getHeight(null) > 150) {
                       previewLabel.setIcon(new ImageIcon(image.getScaledInstance(-1, 150, Image.SCALE_DEFAULT)));
                     } else if(image.getWidth(null) > 200) {
                       previewLabel.setIcon(new ImageIcon(image.getScaledInstance(200, -1, Image.SCALE_DEFAULT)));
                     } else {
                       previewLabel.setIcon(new ImageIcon(image));
                     }

                     try  {
                       // The size is fetched only on a cache miss. The connection is disconnected
                       // in the finally block when it is an HTTP connection.
                       if(sizeCache.get(loadUrl) == null)  {
                         URL sizeUrl = new URL(loadUrl);
                         URLConnection connection = sizeUrl.openConnection();
                         try  {
                         // If the editor context holds a cookie, it is sent as a Cookie header, so
                         // this request carries the same cookie as the editor context.
                         if(((EditorApplication)dialog.editor.getParameter("application")).getEditorContext().getCookie() != null) {
                           connection.setRequestProperty("Cookie",((EditorApplication)dialog.editor.getParameter("application")).getEditorContext().getCookie());
                         }
                         // The content length in bytes is divided by 1024 and formatted with one
                         // decimal place, so 2048 bytes becomes "2.0". Any failure is printed and
                         // the size stays "0".
                         int size = connection.getContentLength();
                         fileSize = mask.format((double)size/1024);

                         sizeCache.put(loadUrl, fileSize);
                         }  finally  {
                           if(connection instanceof HttpURLConnection)  {
                             ((HttpURLConnection)connection).disconnect();
                           }
                         }
                       }
                       else  {
                         fileSize = (String)sizeCache.get(loadUrl);
                       }

                     }  catch(Exception e)  {
                       e.printStackTrace();
                     }

                     // The labels are updated after the size lookup, including when it failed.
                     // Both dimensions come from the loaded image, not from the attributes.
                     fileSizeLabel.setText(((LangBase) dialog.editor.getParameter("langbase")).getString("FILE_SIZE") + " : " + fileSize + " KB");
                     String width = Integer.toString(image.getWidth(null));
                     String height = Integer.toString(image.getHeight(null));

                     imageSizeLabel.setText(((LangBase) dialog.editor.getParameter("langbase")).getString("IMAGE_SIZE") + " : " + width + "x" + height);
                   }  catch(MalformedURLException ex)  {
                     ex.printStackTrace();
                   }
                 }
               };

               imageLoader.start();

             }  else  {
               // Selecting a folder or clearing the selection yields an empty URL, which
               // ImageDialog would write into the source field.
               selectedUrl = "";
             }
       }

       /**
        * The callback for the <code>ActionListener</code> interface
        * @param e ActionEvent
        */
       public void actionPerformed(ActionEvent e)  {
         // Like ImageDialog, this compares the command with the localized OK label. OK keeps the
         // current selection, and any other button clears it before closing.
         if(e.getActionCommand().equalsIgnoreCase(((LangBase) dialog.editor.getParameter("langbase")).getString("BTN_OK")))  {
           this.dispose();
         }
         else  {
           selectedUrl = "";
           this.dispose();
         }
       }

       /**
        * The method for building and arranging all dialog content
        * @return JPanel
        */
       private JPanel buildPanel()  {
         JPanel dialogPanel = new JPanel(new BorderLayout(2,2));
         JPanel imagePanel = new JPanel(new BorderLayout(2, 2));
         JPanel treePanel = new JPanel(new BorderLayout());
         JPanel buttonPanel = new JPanel();
         JPanel imageWrapPanel = new JPanel(new BorderLayout());
         JPanel imageInfoWrapPanel = new JPanel(new BorderLayout());
         JPanel imageInfoPanel = new JPanel(new BorderLayout(2, 2));

         imageInfoWrapPanel.setBorder(BorderFactory.createEtchedBorder());
         imageInfoPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

         // Without a remote root, the tree stays the default JTree built just above, which shows
         // Swing's sample content instead of remote files.
         TreeNode rootNode = ((EditorApplication)dialog.editor.getParameter("application")).getRemoteTreeRoot();
         tree = new JTree();

         if(rootNode != null)  {
           tree = new JTree(rootNode);
         }

         // Each selection change runs valueChanged, which rebuilds selectedUrl and starts a
         // preview loader for leaves.
         tree.addTreeSelectionListener(this);

         JScrollPane treeScroller = new JScrollPane(tree);
         treeScroller.setPreferredSize(new Dimension(230, 200));
         treePanel.add(treeScroller);

         imageWrapPanel.add(new JLabel(" " + ((LangBase) dialog.editor.getParameter("langbase")).getString("UPLOADIMGDLG_IMAGEPREVIEW")),
                            BorderLayout.NORTH);
         previewLabel = new JLabel();
         previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
         // The preview area's preferred size is 200x150, the same bounds the loader scales images
         // down to.
         previewLabel.setPreferredSize(new Dimension(200, 150));
         previewLabel.setBorder(BorderFactory.createLoweredBevelBorder());

         imageWrapPanel.add(previewLabel, BorderLayout.CENTER);

         fileSizeLabel = new JLabel(((LangBase) dialog.editor.getParameter("langbase")).getString("FILE_SIZE"));
         imageInfoPanel.add(fileSizeLabel, BorderLayout.NORTH);

         imageSizeLabel = new JLabel(((LangBase) dialog.editor.getParameter("langbase")).getString("IMAGE_SIZE"));
         imageInfoPanel.add(imageSizeLabel, BorderLayout.CENTER);

         imageInfoWrapPanel.add(imageInfoPanel);

         imagePanel.add(imageWrapPanel, BorderLayout.CENTER);
         imagePanel.add(imageInfoWrapPanel, BorderLayout.SOUTH);

         JButton okButton = new JButton(((LangBase) dialog.editor.getParameter("langbase")).getString("BTN_OK"));
         okButton.addActionListener(this);
         buttonPanel.add(okButton);

         JButton cancelButton = new JButton(((LangBase) dialog.editor.getParameter("langbase")).getString("BTN_CANCEL"));
         cancelButton.addActionListener(this);
         buttonPanel.add(cancelButton);

         JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                               treePanel,
                                               imagePanel);
         splitPane.setOneTouchExpandable(true);
         // The divider starts 150 pixels from the left. The one-touch arrows let the user collapse
         // either side.
         splitPane.setDividerLocation(150);
         dialogPanel.add(splitPane, BorderLayout.CENTER);
         dialogPanel.add(buttonPanel, BorderLayout.SOUTH);
         return dialogPanel;
       }
     }  // inner class ImageBrowseDialog

  }  // inner class ImageDialog
}
