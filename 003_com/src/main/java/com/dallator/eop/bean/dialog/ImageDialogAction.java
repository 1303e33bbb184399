/*
 * Provides the image insert/edit action: showDialog opens a modal ImageDialog that edits the src,
 * alt, width, height, border and align entries of the shared "attributes" Hashtable, then writes
 * the confirmed values back and saves two dialog preferences. The dialog loads attributes into its
 * fields, and on confirm copies either the fields or the advanced AttributeEditor's table into its
 * values Hashtable, which showDialog formats into attributes. When the settings report the cache
 * as enabled, a second tab holds the AttributeEditor, and TabChangeListener syncs fields and
 * attributes through values using the action's selectedTab. Scale spinners, size-field key
 * listeners and the ratio check box keep width and height in proportion in edit mode.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.tabs.ClipboardKeyHandler;
import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.editor.util.LangBase;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDEnumeration;
import com.wutka.dtd.DTDElement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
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
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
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
 * Holds state shared between the action and its inner dialog and listeners: selectedTab is read
 * and written by TabChangeListener, while lastBrowsedFile, retainRatio and advancedEnabled are
 * written by the dialog and read by showDialog after the dialog has closed.
 */
public class ImageDialogAction extends CustomBean {

  /**
   * Selected tab (standard or advanced)
   */
  protected int selectedTab = 0;

  /**
   * Standard selected tab.
   */
  private static final int MODE_SIMPLE = 0;

  /**
   * Advanced selected tab.
   */
  private static final int MODE_ADVANCED = 1;

  /**
   * No selection (only one tab)
   */
  private static final int MODE_NONE = 2;

  /**
   * Last browsed file
   */
  private String lastBrowsedFile;
  
  /**
   * Mirrors the ratio check box and lives on the action, so showDialog can store it after the
   * dialog is gone.
   */
  private boolean retainRatio=false;
  
  /**
   * Written by the ImageDialog constructor from isCacheEnabled; it decides whether the tabbed
   * layout is attempted and gates the advanced branch of the OK handler.
   */
  private boolean advancedEnabled=false;

  /**
   * Show dialog.
   *
   * @return true, if the dialog was confirmed
   */
  @Override
  public boolean showDialog() {

    // The frame serves both as the dialog's parent and as the component the dialog is centered on.
    Frame f = (Frame) getParameter("frame");

    // Building the dialog creates all fields and loads the current attributes into them; because
    // the dialog is modal, setVisible(true) below blocks until dispose is called.
    ImageDialog dialog = new ImageDialog(f, getDialogTitle(), true);
   
    // The title tells insert mode from edit mode. In insert mode the scale spinners and ratio box
    // are disabled, so the ratio key listeners never act; in edit mode setting "100%" fires the
    // scale listeners, which write the parsed original width and height back into the size fields
    // when those are above zero.
    if(getDialogTitle().equalsIgnoreCase(((LangBase) getParameter("langbase")).getString("IMAGE"))){
     dialog.retainRatioBox.setEnabled(false);
     dialog.widthSpinner.setEnabled(false);
     dialog.heightSpinner.setEnabled(false);
    }else{
      dialog.retainRatioBox.setEnabled(true);
      dialog.widthSpinner.setEnabled(true);
      dialog.heightSpinner.setEnabled(true);
      dialog.widthSpinner.setValue("100%");
      dialog.heightSpinner.setValue("100%");
    }
    // Restores the last ratio choice; setSelected fires RetainRatioListener when the state
    // changes, so ratioLocked follows it. Boolean.valueOf yields true only for the text "true",
    // ignoring case.
    if((((EditorSettings) getParameter("application")).getPreferences().getProperty("imagedlgretainratio"))!=null){
      dialog.retainRatioBox.setSelected(Boolean.valueOf(((EditorSettings) getParameter("application")).getPreferences().getProperty("imagedlgretainratio")));
    }
    // Centering runs between the two visibility calls so it uses the packed size before the
    // blocking setVisible(true).
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(f, dialog);
    dialog.setVisible(true);

    // confirmed is true after OK, Delete, or Enter on anything but the cancel button; closing the
    // window, Cancel or Escape leave it false and nothing is written.
    if (dialog.confirmed) {
      // src, alt and border are always put, while width, height and align are removed from
      // attributes when their value is missing or empty, so no empty size or alignment entry is
      // written.
      dialog.attributes.put("src", ((EditorBean) getParameter("bean")).formatText((String)dialog.values.get("src")));
      dialog.attributes.put("alt", ((EditorBean) getParameter("bean")).formatText((String)dialog.values.get("alt")));
      if(dialog.values.get("width")!=null && ((String)dialog.values.get("width")).length()>0){
        dialog.attributes.put("width", ((EditorBean) getParameter("bean")).formatText((String)dialog.values.get("width")));
      }else{
        dialog.attributes.remove("width");
      }
      if(dialog.values.get("height")!=null && ((String)dialog.values.get("height")).length()>0){
        dialog.attributes.put("height", ((EditorBean) getParameter("bean")).formatText((String)dialog.values.get("height")));
      }else{
        dialog.attributes.remove("height");       
      }
      dialog.attributes.put("border", ((EditorBean) getParameter("bean")).formatText((String)dialog.values.get("border")));
      // Align is trimmed before the emptiness test, so a blank combo item such as the inserted ""
      // removes the attribute.
      if(dialog.values.get("align")!=null && dialog.values.get("align").toString().trim().length()>0 ){
      dialog.attributes.put("align", ((EditorBean) getParameter("bean")).formatText((String)dialog.values.get("align")));
      }else{
        dialog.attributes.remove("align");
      }
      
      // Preferences are stored only on confirm; a failure here is printed and swallowed, so the
      // return value still reports the confirmation.
      try{
        if(lastBrowsedFile!=null){
          ((EditorSettings) getParameter("application")).getPreferences().setProperty("imagedlgbrowsefs", lastBrowsedFile);
        }
        // Store last used state for retain ratio
        ((EditorSettings) getParameter("application")).getPreferences().setProperty("imagedlgretainratio", Boolean.toString(retainRatio));
        ((EditorSettings) getParameter("application")).applyCurrentPreferences();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    // Also true for Delete; the "del" parameter set by the dialog tells the two apart.
    return dialog.confirmed;
  }

  /**
   * Get dialog title.
   * 
   * @return IMAGE or EDIT_IMG
   */
  protected String getDialogTitle() {
    // The presence of the "edit" parameter selects the edit title; showDialog and
    // createStandardPanel later compare the title with these strings to detect edit mode.
    return (getParameter("edit")!=null ? ((LangBase) getParameter("langbase")).getString("EDIT_IMG") : ((LangBase) getParameter("langbase")).getString("IMAGE"));
  }

  /**
   * Image Dialog
   * 
   */
  protected class ImageDialog extends JDialog implements ActionListener, KeyListener {

    /**
     * OK button
     */
    private JButton okButton = null;

    /**
     * Cancel button
     */
    private JButton cancelButton = null;

    /**
     * Delete button
     */
    private JButton deleteButton = null;

    /**
     * File system browse button
     */
    private JButton browseFileButton = null;

    /**
     * Repository browse button
     */
    private JButton browseImageButton = null;

    /**
     * Source field.
     */
    protected JTextField sourceField = null;

    /**
     * Height field.
     */
    protected JTextField heightField = null;

    /**
     * Width field; in edit mode the ratio and scale listeners rewrite it from originalWidth.
     */
    protected JTextField widthField = null;

    /**
     * Width scale spinner.
     */
    protected JSpinner widthSpinner = null;

    /**
     * Height scale spinner; it shares its item list with widthSpinner, so both hold the same
     * values.
     */
    protected JSpinner heightSpinner = null;

    /**
     * Alt field.
     */
    protected JTextField altField = null;

    /**
     * Border field.
     */
    protected JTextField borderField = null;

    /**
     * Align combobox.
     */
    protected JComboBox alignBox = null;

    /**
     * Enabled only in edit mode; its item listener keeps ratioLocked and the outer retainRatio in
     * step with it.
     */
    protected JCheckBox retainRatioBox = null;

    /**
     * Flag indicating whether OK button was hit.
     */
    protected boolean confirmed = false;

    /**
     * Read by both scale listeners and both key listeners to decide whether a change to one
     * dimension is copied to the other.
     */
    protected boolean ratioLocked = false;

    /**
     * Parsed only in edit mode; they stay 0 in insert mode or when the stored value is not a whole
     * number such as "50%", and 0 turns off percentage scaling and ratio updates.
     */
    protected int originalWidth, originalHeight;

    /**
     * Staging table between the fields or the advanced panel and attributes; showDialog reads it
     * after the dialog is confirmed and closed.
     */
    protected Hashtable values = new Hashtable();

    /**
     * The Hashtable passed in as the "attributes" parameter, changed in place: loading writes
     * escaped values back into it and showDialog writes the final values.
     */
    protected Hashtable attributes;

    /**
     * Stays null unless the tabbed layout was built successfully; null selects the field-reading
     * branches.
     */
    protected AttributeEditor advancedPanel;

    /**
     * Null in the simple layout; the branches that pick a data source test it together with
     * advancedPanel.
     */
    JTabbedPane tabbedPane;

    /**
     * Creates a new instance of ImageDialog.
     * 
     * @param parent
     *          Parent frame
     * @param title
     *          Dialog title
     * @param modal
     *          True, if dialog is modal
     */
    public ImageDialog(Frame parent, String title, boolean modal) {
      // The modal flag comes from showDialog, which passes true.
      super(parent, title, modal);

      // Closing the window disposes without setting confirmed, so showDialog returns false and
      // leaves attributes untouched.
      addWindowListener(new WindowAdapter() {

    /**
     * Close dialog on window close.
     * 
     * @param e
     *          Window event
     */
    @Override
    public void windowClosing(WindowEvent e) {
      dispose();
    }

      });

      getContentPane().setLayout(new BorderLayout());
      
      // Must be assigned before either layout is built, because createStandardPanel and the
      // AttributeEditor both read it.
      attributes = (Hashtable) getParameter("attributes");
      // Writes the outer action's flag, which actionPerformed reads again on OK.
      advancedEnabled= ((EditorSettings) getParameter("application")).isCacheEnabled();
      if(advancedEnabled){
      // If the tabbed build throws, the simple layout is built instead; tabbedPane may already be
      // assigned when the AttributeEditor fails, which is why later checks also test
      // advancedPanel.
      try{
      buildTabbedLayout();
      }catch(Exception e){
        System.out.println("DTD is null, cannot create AdvanceDialog");
        e.printStackTrace();
        buildSimpleLayout();
      }
      }else{
        buildSimpleLayout();
     }
      // Packing after the layout is built gives the size that showDialog uses for centering.
      pack();
      setResizable(false);
    }
    
    /**
     * Standard fields in the center and buttons below, without tabs.
     */
    private void buildSimpleLayout(){
     
   
      JPanel stdPanel = createStandardPanel();

      getContentPane().add(stdPanel, BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    
    }
    
    /**
     * The standard panel becomes tab index 0 and the attribute editor tab index 1, matching
     * MODE_SIMPLE and MODE_ADVANCED as tested by TabChangeListener and the button handlers.
     */
    private void buildTabbedLayout() {
      
   
      JPanel stdPanel = createStandardPanel();
       
      //Create the tabbed pane
      tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
      // Built on the same attributes table as the fields, for the element name "img".
      advancedPanel = new AttributeEditor((EditorSettings) getParameter("application"), attributes, "img");
      tabbedPane.addTab(((LangBase) getParameter("langbase")).getString("STD_PNL"), stdPanel);
      tabbedPane.addTab(((LangBase) getParameter("langbase")).getString("ADV_PNL"), advancedPanel);
      tabbedPane.setBorder(BorderFactory.createEmptyBorder());
      // Gives the advanced tab the standard panel's size so switching tabs does not change the
      // dialog size.
      advancedPanel.setPanelSize(stdPanel.getPreferredSize());
      getContentPane().add(tabbedPane, BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
      
      // Added after both tabs exist, so adding the tabs does not fire the sync logic.
      tabbedPane.addChangeListener(new TabChangeListener(this));
      tabbedPane.addKeyListener(this);
      advancedPanel.addKeyListener(this);

      // Puts initial focus in the source field rather than the first focusable component of the
      // tabs.
      setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {

        /**
         * Return source field as default component.
         * 
         * @param aContainer Container
         * @return Default component
         */
        @Override
        public Component getDefaultComponent(Container aContainer) {
          return sourceField;
        }

      });

      getFocusTraversalPolicy();
      
    }


    /**
     * Lays out rows in one GridBagLayout with a single reused constraints object: row 0 the
     * heading across two columns, then source, alt, border, size, scale, ratio and align in rows 1
     * to 7, with browse buttons in column 2. Each component sets only the constraints it changes,
     * so leftover values carry over. After layout it loads attributes into the fields and attaches
     * listeners.
     */
    private JPanel createStandardPanel() {
      JPanel stdPanel = new JPanel();
      GridBagLayout grid = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();

      // initialize standard constraints
      c.gridwidth = 1;
      c.gridheight = 1;
      c.fill = GridBagConstraints.NONE;
      c.ipadx = 0;
      c.ipady = 0;
      c.insets = new Insets(0, 0, 0, 0);
      c.anchor = GridBagConstraints.WEST;
      c.weightx = 0.0;
      c.weighty = 0.0;

      stdPanel.setLayout(grid);

      // Reads the DTD element declaration for "img"; its align attribute later decides the combo
      // box items.
      Object img = ((DTD)((EditorSettings) getParameter("application")).getCore().getDocumentObject()).elements.get("img");

      // source
      JLabel topicLabel = new JLabel(((LangBase) getParameter("langbase")).getString("TTUT"));
      c.gridx = 0;
      c.gridy = 0;
      // The heading spans the label and field columns; the width is set back to 1 right after.
      c.gridwidth = 2;
      c.insets = new Insets(0, 5, 0, 0);
      grid.setConstraints(topicLabel, c);
      stdPanel.add(topicLabel);

      // source
      c.gridwidth = 1;
      JLabel imageSource = new JLabel(((LangBase) getParameter("langbase")).getString("SOURCE"));
      c.gridx = 0;
      c.gridy = 1;
      c.insets = new Insets(0, 5, 0, 0);
      grid.setConstraints(imageSource, c);
      stdPanel.add(imageSource);

      // Gets clipboard key handling here and the dialog's Enter/Escape handling once loading is
      // done.
      sourceField = new JTextField(40);
      sourceField.addKeyListener(new ClipboardKeyHandler());
      c.gridx = 1;
      c.gridy = 1;
      // Only the field column has weight, so extra width goes to the text fields.
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 0, 0, 5);
      c.anchor = GridBagConstraints.EAST;
      grid.setConstraints(sourceField, c);
      stdPanel.add(sourceField);

      // is file system browsing enabled?
      if (((EditorSettings) getParameter("application")).isPromptOnSave()) {
        // Added only when isPromptOnSave is true; it sits in column 2 of the source row because
        // gridy is still 1.
        browseFileButton = new JButton(((LangBase) getParameter("langbase")).getString("BROWSE_FS"));
        browseFileButton.addActionListener(this);
        c.gridx = 2;
        grid.setConstraints(browseFileButton, c);
        stdPanel.add(browseFileButton);
      }

      // is image repository enabled?
      if (((EditorSettings) getParameter("application")).getNode("IMAGE") != null) {
        browseImageButton = new JButton(((LangBase) getParameter("langbase")).getString("BROWSE_IR"));
        browseImageButton.addActionListener(this);
        // Places the repository button after the optional file button. With the file button, shift
        // is 0, giving gridy 2 and gridheight 2 (rows 2 to 3); without it, shift is 1, giving
        // gridy 1 and gridheight 1, beside the source field.
        int shift = 1;
        if (((EditorSettings) getParameter("application")).isPromptOnSave()) {
          shift = 0;
        }
        c.gridx = 2;
        c.gridy = 2 - shift;
        c.gridheight = 2 - shift;
        c.anchor = GridBagConstraints.CENTER;
        grid.setConstraints(browseImageButton, c);
        stdPanel.add(browseImageButton);
        // Resets the span so later rows take one cell each; the CENTER anchor is reset by the alt
        // label.
        c.gridheight = 1;
      }

      // alt
      JLabel altLabel = new JLabel(((LangBase) getParameter("langbase")).getString("ALT_IMG"));
      c.gridx = 0;
      c.gridy = 2;
      // Labels get no extra width, which goes to the field column.
      c.weightx = 0.0;
      c.insets = new Insets(0, 5, 0, 0);
      c.anchor = GridBagConstraints.WEST;
      grid.setConstraints(altLabel, c);
      stdPanel.add(altLabel);

      altField = new JTextField(40);
      altField.addKeyListener(new ClipboardKeyHandler());
      c.gridx = 1;
      c.gridy = 2;
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 0, 0, 5);
      c.anchor = GridBagConstraints.EAST;
      grid.setConstraints(altField, c);
      stdPanel.add(altField);

      // border
      JLabel borderLabel = new JLabel(((LangBase) getParameter("langbase")).getString("BORDER_IMG"));
      c.gridx = 0;
      c.gridy = 3;
      c.weightx = 0.0;
      c.insets = new Insets(0, 5, 0, 0);
      c.anchor = GridBagConstraints.WEST;
      grid.setConstraints(borderLabel, c);
      stdPanel.add(borderLabel);

      // border panel
      FlowLayout lm = new FlowLayout(FlowLayout.RIGHT);
      lm.setHgap(0);
      lm.setVgap(0);

      borderField = new JTextField(4);
      JPanel borderPanel = new JPanel(lm);
      borderPanel.add(borderField);
      c.gridx = 1;
      c.gridy = 3;
      c.insets = new Insets(0, 0, 0, 5);
      c.anchor = GridBagConstraints.EAST;
      grid.setConstraints(borderPanel, c);
      stdPanel.add(borderPanel);

      // size
      JLabel sizeLabel = new JLabel(((LangBase) getParameter("langbase")).getString("SIZE"));
      c.gridx = 0;
      c.gridy = 4;
      c.insets = new Insets(0, 5, 0, 0);
      c.anchor = GridBagConstraints.WEST;
      grid.setConstraints(sizeLabel, c);
      stdPanel.add(sizeLabel);

      // size panel
      JPanel sizePanel = new JPanel(lm);
      widthField = new JTextField(4);
      sizePanel.add(widthField);
      sizePanel.add(new JLabel("x"));
      heightField = new JTextField(4);
      sizePanel.add(heightField);
      c.gridx = 1;
      c.gridy = 4;
      c.insets = new Insets(0, 0, 0, 5);
      c.anchor = GridBagConstraints.EAST;
      grid.setConstraints(sizePanel, c);
      stdPanel.add(sizePanel);
      
      // scale
      JLabel scaleLabel = new JLabel(((LangBase) getParameter("langbase")).getString("SCALE"));
      c.gridx = 0;
      c.gridy = 5;
      c.insets = new Insets(0, 5, 0, 0);
      c.anchor = GridBagConstraints.WEST;
      grid.setConstraints(scaleLabel, c);
      stdPanel.add(scaleLabel);

      // scale panel
      JPanel scalePanel = new JPanel(lm);
      // Spinner items: index 0 is "" followed by "0%" to "100%", 102 entries in all; "" is the
      // value the size key listeners set when a size is typed by hand.
      Vector v = new Vector();
      v.add(0, new String(""));
      for (int i = 0; i < 101; i++)
        v.add(i + 1, new Integer(i).toString() + "%");
      // The listener is attached before showDialog sets "100%", so that call already fires
      // it. In edit mode it writes the original width into widthField.
      widthSpinner = new JSpinner(new SpinnerListModel(v));
      widthSpinner.addChangeListener(new WidthScaleListener());
      // Narrows the spinner's text field to about four columns so it fits beside the "x" label.
      getSpinnerTextField(widthSpinner).setColumns(4);
      scalePanel.add(widthSpinner);
      scalePanel.add(new JLabel("x"));
      heightSpinner = new JSpinner(new SpinnerListModel(v));
      heightSpinner.addChangeListener(new HeightScaleListener());
      getSpinnerTextField(heightSpinner).setColumns(4);
      scalePanel.add(heightSpinner);
      c.gridx = 1;
      c.gridy = 5;
      c.insets = new Insets(0, 0, 0, 5);
      c.anchor = GridBagConstraints.EAST;
      grid.setConstraints(scalePanel, c);
      stdPanel.add(scalePanel);
      
      // retain ratio
      JLabel retainRatioLabel = new JLabel(((LangBase) getParameter("langbase")).getString("RTNAR"));
      c.gridx = 0;
      c.gridy = 6;
      c.insets = new Insets(0, 5, 0, 0);
      c.anchor = GridBagConstraints.WEST;
      grid.setConstraints(retainRatioLabel, c);
      stdPanel.add(retainRatioLabel);

      retainRatioBox = new JCheckBox(((LangBase) getParameter("langbase")).getString("RTN"));
      c.gridx = 1;
      c.gridy = 6;
      // NONE keeps the check box, and the align combo after it, at preferred size instead of
      // stretching.
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(0, 0, 0, 5);
      c.anchor = GridBagConstraints.EAST;
      grid.setConstraints(retainRatioBox, c);
      stdPanel.add(retainRatioBox);

      // align
      JLabel alignLabel = new JLabel(((LangBase) getParameter("langbase")).getString("IMG_ALIGNMENT"));
      c.gridx = 0;
      c.gridy = 7;
      c.insets = new Insets(0, 5, 0, 0);
      c.anchor = GridBagConstraints.WEST;
      grid.setConstraints(alignLabel, c);
      stdPanel.add(alignLabel);

      // Null when the img declaration has no align attribute.
      DTDAttribute alignAttribute = (DTDAttribute)((DTDElement)img).attributes.get("align");

      // If alignAttribute.type is an enumeration, the combo takes its items from it. A blank first item is
      // added unless one exists, so "no alignment" can be chosen, and the attribute is then
      // removed on confirm.
      if (alignAttribute != null && alignAttribute.type instanceof DTDEnumeration) {
        DTDEnumeration atv = (DTDEnumeration)alignAttribute.type;
        alignBox = new JComboBox(atv.getItems());

        // Example: items left, right give a blank first item plus left, right; items starting with
        // a blank already are left unchanged.
        if (alignBox.getItemAt(0).toString().trim().length() != 0) {
          alignBox.insertItemAt("", 0);
        }
      }
      else {
        alignBox = new JComboBox();
        // With a non-enumerated align type the combo stays empty but enabled; with no align
        // attribute it is disabled.
        if (alignAttribute == null) alignBox.setEnabled(false);
      }

      c.gridx = 1;
      c.gridy = 7;
      c.insets = new Insets(0, 0, 0, 5);
      c.anchor = GridBagConstraints.EAST;
      grid.setConstraints(alignBox, c);
      stdPanel.add(alignBox);

      // load attributes into fields
      String source = ((EditorBean) getParameter("bean")).escapeText((String)attributes.get("src"));

      if (source != null) {
        sourceField.setText(source);
        // Puts the caret at the end so long paths show their tail.
        sourceField.setCaretPosition(source.length());
        if((attributes!=null && (!source.equals("")))){
          attributes.put("src",source);
        }
      }

      String alt = ((EditorBean) getParameter("bean")).escapeText((String)attributes.get("alt"));

      if (alt != null) {
        altField.setText(alt);
        if((attributes!=null && (!alt.equals("")))){
          attributes.put("alt",alt);
        }

      }

      String width = ((EditorBean) getParameter("bean")).escapeText((String)attributes.get("width"));

      if (width != null) {
        widthField.setText(width);
        // Only in edit mode is the stored width parsed as the scaling base; "120" gives 120, while
        // "50%" or "" fails parsing and gives 0.
        if(getTitle().equalsIgnoreCase(((LangBase) getParameter("langbase")).getString("EDIT_IMG"))) {
          try {
            originalWidth = Integer.parseInt(width);
          } catch (NumberFormatException ex) {
            originalWidth = 0;
          }
        }
        if((attributes!=null && (!width.equals("")))){
          attributes.put("width",width);
        }
       
      }

      // Same handling as width: a whole-number height becomes originalHeight in edit mode,
      // anything else 0.
      String height = ((EditorBean) getParameter("bean")).escapeText((String)attributes.get("height"));

      if (height != null) {
        heightField.setText(height);
        if(getTitle().equalsIgnoreCase(((LangBase) getParameter("langbase")).getString("EDIT_IMG"))) {
          try {
            originalHeight = Integer.parseInt(height);
          } catch (NumberFormatException ex) {
            originalHeight = 0;
          }
        }
        if((attributes!=null && (!height.equals("")))){
          attributes.put("height",height);
        }
       }

      String border = ((EditorBean) getParameter("bean")).escapeText((String)attributes.get("border"));

      if (border != null) {
        borderField.setText(border);
        if((attributes!=null && (!border.equals("")))){
          attributes.put("border",border);
        }
        
      }

      // On a non-editable combo, setSelectedItem leaves the selection unchanged when the value is
      // not among its items.
      String align = ((EditorBean) getParameter("bean")).escapeText((String)attributes.get("align"));

      if (align != null) {
        alignBox.setSelectedItem(align);
        if((attributes!=null && (!align.equals("")))){
          attributes.put("align",align);
        }
      }

      // Enter and Escape handling is attached to each input after loading, so pressing Enter in
      // any field confirms the dialog.
      sourceField.addKeyListener(this);
      altField.addKeyListener(this);
      widthField.addKeyListener(this);
      heightField.addKeyListener(this);
      // Ratio and spinner reset listeners act on key release, after the Enter check in keyPressed.
      widthField.addKeyListener(new WidthKeyListener());
      heightField.addKeyListener(new HeightKeyListener());
      borderField.addKeyListener(this);
      sizePanel.addKeyListener(this);
      retainRatioBox.addKeyListener(this);
      alignBox.addKeyListener(this);
      // Attached after the box is created; showDialog's later setSelected call fires it with the
      // saved preference.
      retainRatioBox.addItemListener(new RetainRatioListener());
      return stdPanel;
    }

    /**
     * Create button panel.
     * 
     * @return Panel with control buttons
     */
    private JPanel createButtonPanel() {
      // Centered OK and Cancel, plus Delete in edit mode.
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

      // ok button
      okButton = new JButton(((LangBase) getParameter("langbase")).getString("BTN_OK"));
      okButton.addActionListener(this);
      buttonPanel.add(okButton);

      // cancel button
      cancelButton = new JButton(((LangBase) getParameter("langbase")).getString("BTN_CANCEL"));
      cancelButton.addActionListener(this);
      buttonPanel.add(cancelButton);

      // delete button
      if (getParameter("edit") != null) {
        deleteButton = new JButton(((LangBase) getParameter("langbase")).getString("DEL"));
        deleteButton.addActionListener(this);
        buttonPanel.add(deleteButton);
      }

      // Only OK and Cancel get the Enter/Escape handler; Enter on Cancel closes without
      // confirming.
      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);
      return buttonPanel;
    }

    /**
     * Performed on action event.
     * 
     * @param e
     *          Action event
     */
    public void actionPerformed(ActionEvent e) {
      // Ok button was hit
      if (e.getActionCommand().equalsIgnoreCase(((LangBase) getParameter("langbase")).getString("BTN_OK"))) {
        // A JButton's action command defaults to its text, so each branch identifies its button by
        // comparing with the localized label. "del" = "false" reports a normal confirm to whoever
        // reads the parameter.
        setParameter("del", "false");
        // On the advanced tab the open cell edit is committed first, so attributes holds it before
        // it is copied into values. With advanced mode off, with no advanced tab built, or on the
        // standard tab, the fields are read.
        if(advancedEnabled && ( advancedPanel != null && tabbedPane != null && tabbedPane.getSelectedIndex() != MODE_SIMPLE)){
          if(advancedPanel != null && tabbedPane != null && tabbedPane.getSelectedIndex() == MODE_ADVANCED){
            advancedPanel.stopEditing();
            loadAttributesIntoValues(this);
          }
        }else{
          readFieldsToValues(this);  
        }
          
        // Disposing ends the modal wait, and showDialog then writes values into attributes.
        confirmed = true;
       
        dispose();
      }
      // Delete button hit
      else if (e.getActionCommand().equalsIgnoreCase(((LangBase) getParameter("langbase")).getString("DEL"))) {
        // Delete still fills values and confirms, so showDialog writes attributes and preferences
        // as for OK; "del" = "true" carries the difference.
        setParameter("del", "true");
        
        if (advancedPanel == null || tabbedPane == null || tabbedPane.getSelectedIndex() == MODE_SIMPLE) {
          readFieldsToValues(this);
        } else if (advancedPanel != null && tabbedPane != null && tabbedPane.getSelectedIndex() == MODE_ADVANCED) {
          loadAttributesIntoValues(this);
        } 

        confirmed = true;
       
        dispose();
      }
      // File System browse button
      else if (e.getActionCommand().equalsIgnoreCase(((LangBase) getParameter("langbase")).getString("BROWSE_FS"))) {
        // The start directory comes from the stored path; given a file rather than a directory,
        // JFileChooser uses its parent.
        JFileChooser fileChooser = ((EditorSettings) getParameter("application")).getModernChooser();
        
        // Browser start up directory should be remembered
        if(((EditorSettings) getParameter("application")).getPreferences().getProperty("imagedlgbrowsefs")!=null){
          fileChooser.setCurrentDirectory(new File(((EditorSettings) getParameter("application")).getPreferences().getProperty("imagedlgbrowsefs")));
        }

        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
          // The chosen file becomes the source as a URL string; its path is saved to preferences
          // only if the dialog is later confirmed.
          sourceField.setText(((EditorSettings) getParameter("application")).toUrlString(fileChooser.getSelectedFile()));
          lastBrowsedFile = fileChooser.getSelectedFile().toString();
        }
      }
      // Repository browse button
      else if (e.getActionCommand().equalsIgnoreCase(((LangBase) getParameter("langbase")).getString("BROWSE_IR"))) {
        // No repository browser is shown when the IMAGE table cannot be loaded.
        if (((EditorSettings) getParameter("application")).loadTable("IMAGE") == null) return;

        // A modal repository browser; after it closes, a non-empty selected URL replaces the
        // source text and an empty one leaves it unchanged.
        RepositoryBrowserDialog
            rbd =
              new RepositoryBrowserDialog("IMAGE", 
                  (EditorSettings) getParameter("application"),
                  (LangBase) getParameter("langbase"),
                  this, 
                  ((LangBase) getParameter("langbase")).getString("BROWSE_IR"), 
                  true,
                  true);

        rbd.setVisible(false);
        CustomDialogUtil.centerOnComponent(this, rbd);
        rbd.setVisible(true);

        if (rbd.resolveSelectedUrl().length() > 0) {
          sourceField.setText(rbd.resolveSelectedUrl());
        }

      }
      // other button was hit
      else {
        // Reached by Cancel; confirmed stays false, so showDialog writes nothing.
        setParameter("del", "false");
        
        dispose();
      }

    }

    /**
     * Key listener.
     * 
     * @param e
     *          Key event
     */
    public void keyPressed(KeyEvent e) {
      // Enter confirms from any listened component except Cancel. Unlike the OK button, this path
      // neither sets "del" nor stops advanced cell editing before reading attributes.
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        if (e.getSource().equals(cancelButton)) {
          confirmed = false;
        }
        else {
          if (advancedPanel == null || tabbedPane == null || tabbedPane.getSelectedIndex() == MODE_SIMPLE) {
            readFieldsToValues(this);
          } else if (advancedPanel != null && tabbedPane != null && tabbedPane.getSelectedIndex() == MODE_ADVANCED) {
            loadAttributesIntoValues(this);
          } 
          confirmed = true;
        }
        dispose();
      }
      else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        // Escape closes without touching confirmed, so the dialog counts as cancelled.
        dispose();
      }
    }

    /**
     * Key listener.
     * 
     * @param e
     *          Key event
     */
    public void keyReleased(KeyEvent e) {
    }

    /**
     * Key listener.
     * 
     * @param e
     *          Key event
     */
    public void keyTyped(KeyEvent e) {
    }
    
    /**
     * Used when switching to the standard tab: fills each text field from values, blanking missing
     * ones; align is set only when present, otherwise the combo keeps its selection.
     */
    private void populateFields(ImageDialog dialog) {
      
      if(values.get("alt")!=null){
        dialog.altField.setText((String)values.get("alt"));
      }else{
        dialog.altField.setText("");
      }
      if(values.get("border")!=null){
        dialog.borderField.setText((String)values.get("border"));
      }else{
        dialog.borderField.setText("");
      }
      
      if(values.get("height")!=null){
        dialog.heightField.setText((String)values.get("height"));
      }else{
        dialog.heightField.setText("");
      }
      if(values.get("src")!=null){
        dialog.sourceField.setText((String)values.get("src"));
      }else{
        dialog.sourceField.setText("");
      }
      
      if(values.get("width")!=null){
        dialog.widthField.setText((String)values.get("width"));
      }else{
        dialog.widthField.setText("");
      }
      
      if(values.get("align")!=null){
        dialog.alignBox.setSelectedItem(values.get("align"));
      }
      
    }
    
    /**
     * Copies only keys present in values, so a key absent there keeps its old attributes entry;
     * empty strings from blank fields are copied as they are.
     */
    private void copyValuesToAttributes(ImageDialog dialog) {
      if(values.get("alt")!=null){
        dialog.attributes.put("alt",values.get("alt"));
      }
      
      if(values.get("border")!=null){
        dialog.attributes.put("border",values.get("border"));
      }
      
      if(values.get("height")!=null){
        dialog.attributes.put("height",values.get("height"));
      }
      if(values.get("align")!=null){
        dialog.attributes.put("align",values.get("align"));
      }
      if(values.get("src")!=null){
        dialog.attributes.put("src",values.get("src"));
      }
      if(values.get("width")!=null){
        dialog.attributes.put("width",values.get("width"));
      }
                  
    }

    /**
     * Read input fields into values hashtable.
     * 
     * @param dialog
     *          Image dialog instance.
     */
    private void readFieldsToValues(ImageDialog dialog) {
      
      // Every text field is stored even when empty, so showDialog sees "" for cleared width or
      // height and removes those attributes.
      values.put("src",dialog.sourceField.getText());       
      values.put("alt",dialog.altField.getText());      
      values.put("border",dialog.borderField.getText());
      values.put("height",dialog.heightField.getText());
      values.put("width",dialog.widthField.getText());
      // A disabled or empty combo yields null, leaving any earlier align value in place.
      if(dialog.alignBox.getSelectedItem()!=null){
      values.put("align",(String)dialog.alignBox.getSelectedItem());
      }
    }
    
    /**
     * Missing keys keep whatever values already held, except align, which becomes "" so showDialog
     * removes it when the advanced table has no alignment.
     */
    private void loadAttributesIntoValues(ImageDialog dialog) {
           
      if(dialog.attributes.get("alt")!=null){
        values.put("alt",dialog.attributes.get("alt"));
      }
      
      if(dialog.attributes.get("border")!=null){
        values.put("border",dialog.attributes.get("border"));
      }
     
      if(dialog.attributes.get("height")!=null){
        values.put("height",dialog.attributes.get("height"));
      }
      if(dialog.attributes.get("align")!=null){
        values.put("align",dialog.attributes.get("align"));
      }else{
        values.put("align","");
      }
      if(dialog.attributes.get("src")!=null){
        values.put("src",dialog.attributes.get("src"));
      }
      if(dialog.attributes.get("width")!=null){
        values.put("width",dialog.attributes.get("width"));
      }
      
          
    }

    /**
     * Load attributes into input fields.
     */
    void loadAttributesIntoFields() {
      // Unlike populateFields, a missing attribute leaves its field unchanged rather than blanking
      // it.
      if(attributes.get("alt")!=null){
        altField.setText((String)attributes.get("alt"));
      }
      if(attributes.get("border")!=null){
        borderField.setText((String)attributes.get("border"));
      }
      
      if(attributes.get("height")!=null){
        heightField.setText((String)attributes.get("height"));
      }
      if(attributes.get("src")!=null){
        sourceField.setText((String)attributes.get("src"));
      }
      
      if(attributes.get("width")!=null){
        widthField.setText((String)attributes.get("width"));
      }
      if(attributes.get("align")!=null){
        alignBox.setSelectedItem(attributes.get("align"));
      }
      
    }

    /**
     * Returns JFormattedTextField instance of JSpinner (instead of JTextField) in
     * order to set number of columns
     */
    JFormattedTextField getSpinnerTextField(JSpinner spinner) {
      // A SpinnerListModel spinner gets a ListEditor, a DefaultEditor subclass, so the first
      // branch returns its text field.
      JComponent editor = spinner.getEditor();
      if (editor instanceof JSpinner.DefaultEditor) {
        return ((JSpinner.DefaultEditor) editor).getTextField();
      } else {
        System.err.println("Unexpected editor type: "
                           + spinner.getEditor().getClass()
                           + " isn't a descendant of DefaultEditor");
        return null;
      }
    }

    /**
     * Scales the original height by the chosen percent and, when the ratio is locked, copies the
     * same item to the width spinner. SpinnerListModel fires only when the index changes, so the
     * two spinners stop updating each other after one round.
     */
    class HeightScaleListener implements ChangeListener {
      public void stateChanged(ChangeEvent e) {

        String heightString = heightSpinner.getValue().toString();

        // The "" item carries no percent and skips scaling; it is set by the key listeners after a
        // hand-typed size.
        if (heightString.length() > 0) {

          heightString =
            heightString.substring(0, heightString.indexOf("%"));
          int i = Integer.parseInt((heightString)); //Get rid of %

          // Example: originalHeight 333 at "50%" gives (int)(333 * 0.5) = 166, truncated toward
          // zero. With originalHeight 0 the field is left alone.
          if (originalHeight > 0)
            heightField.setText(String.valueOf((int)(originalHeight * (i / (float)100))));
        }

        if (ratioLocked) widthSpinner.setValue(heightSpinner.getValue());
      }
    }

    /**
     * Mirror of HeightScaleListener for the width spinner and widthField.
     */
    class WidthScaleListener implements ChangeListener {
      public void stateChanged(ChangeEvent e) {

        String widthString = widthSpinner.getValue().toString();

        if (widthString.length() > 0) {

          widthString = widthString.substring(0, widthString.indexOf("%"));
          int i = Integer.parseInt((widthString)); //Get rid of %

          // Example: originalWidth 300 at "75%" gives (int)(300 * 0.75) = 225.
          if (originalWidth > 0)
            widthField.setText(String.valueOf((int)(originalWidth * (i / (float)100))));
        }

        if (ratioLocked) heightSpinner.setValue(widthSpinner.getValue());
      }
    }

    /**
     * Keeps the width in proportion while the height is typed and clears the height spinner, since
     * a hand-typed value is no longer a percentage.
     */
    class HeightKeyListener extends KeyAdapter {

      /**
       * Holds the last parsed height between key events.
       */
      int heightValue;

      /**
       * Invoked when a key has been released.
       */
      @Override
      public void keyReleased(KeyEvent e) {
        // The ratio box is enabled only in edit mode, where originalWidth and originalHeight are
        // parsed; with no original height the width is left as it was. Example: original 300x200 and typed
        // height 100 give width 100 / 200 * 300 = 150. Text that is not a whole number throws
        // NumberFormatException, which is swallowed and leaves the width as it was.
        if (ratioLocked && retainRatioBox.isEnabled()) {
          try {
            if(heightField.getText().equalsIgnoreCase("")){
              widthField.setText("");
            }else if(originalHeight > 0){
              heightValue = Integer.parseInt(heightField.getText());
              widthField.setText(String.valueOf((int)((((float)heightValue) / (originalHeight)) * originalWidth)));
            }
          }
          catch (Exception ex) {
          }
        }
        // Setting "" fires HeightScaleListener, which skips scaling for it and, when locked, also
        // clears the width spinner.
        heightSpinner.setValue("");
      }
    }
    
    

    /**
     * Mirror of HeightKeyListener: typed width drives height when locked, and the width spinner is
     * cleared.
     */
    class WidthKeyListener extends KeyAdapter {

      int widthValue;

      @Override
      public void keyReleased(KeyEvent e) {
        // Example: original 300x200 and typed width 150 give height 150 / 300 * 200 = 100;
        // non-numeric text throws and is swallowed, leaving the height unchanged.
        if (ratioLocked && retainRatioBox.isEnabled()) { 
          try {
            if(widthField.getText().equalsIgnoreCase("")){
              heightField.setText("");
            }else if(originalWidth > 0){
              widthValue = Integer.parseInt(widthField.getText());
              heightField.setText(String.valueOf((int)((widthValue / (float)originalWidth) * originalHeight)));
            }
          }
          catch (Exception ex) {
          }
        }

        // Clearing fires WidthScaleListener with "", so no scaling happens.
        widthSpinner.setValue("");
      }
    }

    /**
     * Fires on user clicks and on showDialog's setSelected when it changes the state.
     */
    class RetainRatioListener implements ItemListener {
      public void itemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED)
          ratioLocked = true;
        else
          ratioLocked = false;
        
        // retainRatio is required to set page property
        retainRatio=ratioLocked;
        
        

      }
    }

  }



 /**
  * An inner class of the action, so it reads and writes the action's selectedTab to know which tab
  * was left. Leaving the advanced tab pulls its attributes into values; entering it pushes the
  * standard fields into attributes, with values as the go-between.
  */
 class TabChangeListener
  implements ChangeListener {

    /**
     * Image dialog instance.
     */
    private ImageDialog dialog;

    /**
     * Create a new change listener.
     * 
     * @param dialog Image dialog instance
     */
    TabChangeListener(ImageDialog dialog) {
      // The dialog whose fields, values and advanced panel are synced.
      this.dialog = dialog;
    }

    /**
     * Tab change. Copy values from input fields to attributes hashtable and vice versa.
     */
    public void stateChanged(ChangeEvent e) {
      JTabbedPane currentTabbedPane = (JTabbedPane)e.getSource();
      // 0 and 1 match the tab order from buildTabbedLayout.
      int tab = currentTabbedPane.getSelectedIndex();
      
      // standard tab was selected
      if (tab == MODE_SIMPLE) {
        
        // from advanced tab to standard tab
        if (selectedTab == MODE_ADVANCED) {

          // stop cell editing
          dialog.advancedPanel.stopEditing();
          
          // Editing is stopped first so the open cell's value is in attributes before it is
          // copied.
          dialog.loadAttributesIntoValues(dialog);
          
        }
        
        // Runs on every switch to the standard tab, refreshing fields from values.
        dialog.populateFields(dialog);
        // set tab modes
        selectedTab = MODE_SIMPLE;
      }
      
      // advanced tab was selected
      else if(tab == MODE_ADVANCED) {
        // from standard tab to advanced tab
        if (selectedTab == MODE_SIMPLE) {
          // copy field values to values hashtable
          dialog.readFieldsToValues(dialog);
          
          }
        // Runs on every switch to the advanced tab, after the fields were read when coming from
        // the standard tab.
        dialog.copyValuesToAttributes(dialog);
          
       
        
        // Recorded so the next switch knows which side to read from.
        selectedTab = MODE_ADVANCED;
      }
    }
  }  

}
