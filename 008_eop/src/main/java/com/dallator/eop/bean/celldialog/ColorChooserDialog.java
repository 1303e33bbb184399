/*
 * Shows a modal colour picker made of preset swatches and an optional automatic swatch. Unless
 * only custom colours are requested, it also offers an editable custom palette with a hex field, a
 * preview swatch and a full JColorChooser. showDialog reads its inputs from the dialog parameters,
 * builds the ColorDialog only on the first call, and on later calls only moves it and loads the
 * current "color". Swatch, key and chooser listeners write the pick into the owner's selectedColor
 * and confirmed fields and hide the dialog, which ends the blocking setVisible call. showDialog
 * then stores "color" when confirmed and, for an editable palette, writes back the custom colour
 * list.
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.dtd.attribute.ColorGridPanel;
import com.dallator.eop.bean.dtd.attribute.ColorProvider;
import com.dallator.eop.bean.dtd.attribute.ColorSwatch;
import com.dallator.eop.bean.dtd.attribute.PaddedPanel;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class ColorChooserDialog extends BaseDialog { 

  protected ColorDialog colorDialog = null;  
 
  EditorApplication application = null;
  /**
   * Colours of the top grid; when customcolorsonly is TRUE this holds the custom colours and
   * customColors stays null.
   */
  Vector presetColors = null;
  Vector customColors = null;
  /**
   * Result of the last pick; null stands for a swatch without a colour, such as the automatic one.
   */
  Color selectedColor = Color.black;
  Boolean automaticEnabled;
  /**
   * FALSE exactly when customcolorsonly is TRUE; the hex field, preview, both buttons and the
   * custom palette are built only when it is TRUE.
   */
  Boolean customEditable;
  Boolean customColorsOnly;
  JButton automaticButton;
  JButton moreColorsButton;
  
  boolean confirmed = false;
  boolean dismissed = false;
                                                                      
  /**
   * Holds the custom swatches inside a scroll pane; ensureSwatch later appends rows to it through
   * its GridBagLayout.
   */
  JPanel customPanel = new PaddedPanel(0,0,0,0);
    
  public boolean showDialog() {
    Point adjustedLocation = null;
    // First call: read every parameter and build the dialog. The "color" parameter is not read on
    // this path, so the first showing has no preset colour.
    if (colorDialog == null) {
      Frame frame = (Frame)getParameter("frame");
      application = (EditorApplication)getParameter("application");
      langBase = (LangBase)getParameter("langbase");
      customColorsOnly = (Boolean)getParameter("customcolorsonly");
      if (customColorsOnly != null && customColorsOnly.booleanValue()) {
        presetColors = (Vector)getParameter("customcolors");
      } else {
        presetColors = (Vector)getParameter("standardcolors");
        customColors = (Vector)getParameter("customcolors");
      }
      // Must be present, since the ColorDialog constructor calls booleanValue on it.
      automaticEnabled = (Boolean)getParameter("automaticcolorenabled");
      customEditable = (customColorsOnly != null && customColorsOnly.booleanValue()) ? Boolean.FALSE : Boolean.TRUE;
      if (colorDialog == null) {
        this.colorDialog = new ColorDialog(this, frame, langBase.getString("COLOR"));
      }
      adjustedLocation = BaseDialog.adjustLocation((Point)getParameter("location"), colorDialog);
      colorDialog.setLocation(adjustedLocation.x,adjustedLocation.y);
      // setCustomColors relies on the swatches the constructor made for this same vector: 20
      // colours give 24 swatches and 24 slots.
      if (this.customEditable && this.customColors != null) {
        colorDialog.setCustomColors(this.customColors);
      }
    } else {
      adjustedLocation = BaseDialog.adjustLocation((Point)getParameter("location"), colorDialog);
      colorDialog.setLocation(adjustedLocation.x,adjustedLocation.y);
      this.selectedColor = (Color)getParameter("color"); 
      colorDialog.setColor(this.selectedColor);
    }
    this.confirmed = false;
    // Modal, so this blocks until a listener hides the dialog.
    this.colorDialog.setVisible(true);
    if (this.confirmed) {
      setParameter("color", this.selectedColor);
    }
    if (this.customEditable && this.customColors != null) {
      // getCustomColors refills the owner's customColors vector in place and returns that same
      // vector.
      setParameter("customcolors", this.colorDialog.getCustomColors());
    }
    return confirmed;
  }
  
  static class ColorDialog extends JDialog implements KeyListener{

    private final ColorChooserDialog owner;
    
    /**
     * Used only as a Color instance for the isInstance checks on swatch values.
     */
    Color initialColor = new Color(0xFFFFFF);
    JTextField hexField = new JTextField();
    String hexValue = new String();
    ColorSwatch currentSwatch;
    ColorSwatch customSwatch;
    ColorSwatch previewSwatch;
    ColorProvider valueListener;
    /**
     * How many custom swatches, counted from the start, hold real colours; getCustomColors copies
     * exactly these.
     */
    int customCount = 0;
    int customSlots = 6;
    /**
     * Custom swatches in display order; after setCustomColors the enabled ones come first.
     */
    Vector customSwatches;
    /**
     * Shared by the constructor and ensureSwatch; each setSpan call resets it, so fill and insets
     * must be set after that call.
     */
    GridBagConstraints c;
    JDialog moreColorsDialog;
    JColorChooser colorChooser;
    
    ColorDialog(ColorChooserDialog owner, 
                Frame parentFrame, String title) 
    {
		  super(parentFrame, title, true);
		  this.owner = owner;
      this.addKeyListener(this);
   		JPanel colorOptionsPanel = new PaddedPanel(5, 5, 5, 5);
      int gridRows = 2;
      boolean hasStandard = false;
      int standardRows = 0;
      int standardCount = owner.presetColors != null ? owner.presetColors.size() : 0;
      // One extra cell for the automatic swatch, placed right after the presets.
      int standardWithAuto = owner.automaticEnabled.booleanValue() ? standardCount + 1 : standardCount;
      if (owner.presetColors != null && standardWithAuto != 0) {
        hasStandard = true;
        // Rows of seven, rounded up: 40 presets plus automatic give 41 cells, and 41/7 is 5
        // remainder 6, so there are 6 rows and one disabled filler.
        standardRows = (standardWithAuto / 7) + ((standardWithAuto % 7 == 0) ? 0 : 1);
        gridRows += (1 + standardRows);  
      }
      // At least six slots, counted in whole rows of six, with never fewer than three rows: 5
      // colours give 3 rows (18 swatches), 20 colours give 4 rows (24).
      customSlots = owner.customColors != null ? owner.customColors.size() : 6;
      customSlots = (customSlots < 6) ? 6 : customSlots;
      int displayedCustomRows = customSlots / 6 + ((customSlots % 6 == 0) ? 0 : 1);
      int usedCustomRows = displayedCustomRows < 3 ? 3 : displayedCustomRows;
      if (owner.customEditable) {
        gridRows +=3;
      }
      GridBagLayout gridbag = new GridBagLayout();
      c = new GridBagConstraints();
      colorOptionsPanel.setLayout(gridbag);
      if (hasStandard) {
        JLabel standardName = new JLabel(owner.application.getLangBase().getString("STDCLR"));
        setSpan(0,1);
        gridbag.setConstraints(standardName, c);
        colorOptionsPanel.add(standardName);
        for (int i=0; i < standardRows; i++) {
          for (int j=0; j < 7; j++) {
            int index = i*7+j;
            // The cell after the last preset is the automatic swatch. It is given no colour, and
            // mouseEntered titles any non-Color value as the automatic colour.
            if (index == standardWithAuto - 1 && owner.automaticEnabled) {
              currentSwatch = new ColorSwatch(owner.application);
              currentSwatch.addMouseListener(new SwatchMouseListener(this, currentSwatch));
              currentSwatch.addKeyListener(new SwatchKeyListener(this, currentSwatch));
            } else if (standardWithAuto > index) {
              currentSwatch = new ColorSwatch(owner.application);
              currentSwatch.setColor((Color)owner.presetColors.elementAt(index));
              currentSwatch.addMouseListener(new SwatchMouseListener(this, currentSwatch));
              currentSwatch.addKeyListener(new SwatchKeyListener(this, currentSwatch));
            } else {
              currentSwatch = new ColorSwatch(owner.application);
              currentSwatch.setColor(Color.black);
              currentSwatch.setEnabled(false);
            }
            // A gridwidth of 0 equals GridBagConstraints.REMAINDER, which ends the row after the
            // seventh cell.
            if (j == 6) {
              setSpan(0,1);
            } else {
              setSpan(1,1);
            }
            gridbag.setConstraints(currentSwatch, c);
            colorOptionsPanel.add(currentSwatch);
          }
        }
      }
      customSwatches = new Vector();
      if (owner.customEditable) {
        ColorGridPanel customSectionTop = new ColorGridPanel();
        customSectionTop.setSize(6, 7);
        setSpan(0,1);
        // Insets and fill are set after setSpan because setSpan resets them.
        c.insets = new Insets(3, 0, 3, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(customSectionTop, c);
        colorOptionsPanel.add(customSectionTop);
        JLabel customTitle = new JLabel(owner.application.getLangBase().getString("CUSTCLR"));
        setSpan(0,1);
        gridbag.setConstraints(customTitle, c);
        colorOptionsPanel.add(customTitle);
        GridBagLayout cgridbag = new GridBagLayout();
        owner.customPanel.setLayout(cgridbag);
        // This local count is separate from the customCount field, which setCustomColors and
        // addCustomColor maintain.
        int customCount = 0;
        for (int i=0; i < usedCustomRows; i++) {
          for (int j=0; j < 6; j++) {
            customSwatch = new ColorSwatch(owner.application);
            // Every slot starts black; setCustomColors later colours and enables the used ones and
            // disables the rest.
            customSwatch.setColor(Color.black);
            if (owner.customColors != null && owner.customColors.size() > j) {
              customSwatch.addMouseListener(new SwatchMouseListener(this,customSwatch));
              customSwatch.addKeyListener(new SwatchKeyListener(this,customSwatch));
            }
            customSwatches.add(customSwatch);
            if (j == 5) {
              setSpan(0,1);
            } else {
              setSpan(1,1);
            }
            cgridbag.setConstraints(customSwatch, c);
            owner.customPanel.add(customSwatch);
            customCount++;
          }
        }
        setSpan(0,1);
        JScrollPane cpane = new JScrollPane(owner.customPanel,
                                            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        cpane.setBorder(BorderFactory.createEmptyBorder());
        // Sized to seven swatches wide and three high, so three rows show at once and any further
        // rows scroll.
        cpane.setPreferredSize(new Dimension((int)customSwatch.getPreferredSize().getWidth()*7, (int)customSwatch.getPreferredSize().getHeight()*3));
        gridbag.setConstraints(cpane, c);
        colorOptionsPanel.add(cpane);
        ColorGridPanel customSectionBottom = new ColorGridPanel();
        setSpan(0,1);
        c.insets = new Insets(3, 0, 3, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        customSectionBottom.setSize(6, 7);
        gridbag.setConstraints(customSectionBottom, c);
        colorOptionsPanel.add(customSectionBottom);
        JLabel hexSymbol = new JLabel("Hex:  #");
        setSpan(2,1);
        gridbag.setConstraints(hexSymbol, c);
        colorOptionsPanel.add(hexSymbol);
        hexField.addKeyListener(new HexKeyListener());
        // Every change to the hex text, including setText from setColor, recolours and enables the
        // preview.
        hexField.getDocument().addDocumentListener(new HexDocumentListener());
        setSpan(4,1);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, 2);
        gridbag.setConstraints(hexField, c);
        colorOptionsPanel.add(hexField);
        previewSwatch = new ColorSwatch(owner.application);
        // Disabled until hex text is entered or set, and addCustomColor ignores a disabled
        // preview.
        previewSwatch.setColor(Color.darkGray);
        previewSwatch.setEnabled(false);
        setSpan(0,1);
        gridbag.setConstraints(previewSwatch, c);
        colorOptionsPanel.add(previewSwatch);
        // This button's mouse and Enter handlers add the preview colour to the custom palette;
        // they do not pick a colour.
        owner.automaticButton = new JButton(owner.application.getLangBase().getString("ATCCLR"));
        owner.automaticButton.addMouseListener(new AutomaticButtonMouseListener(this));
        owner.automaticButton.addKeyListener(this);
        setSpan(0,1);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 0, 0);
        gridbag.setConstraints(owner.automaticButton, c);
        colorOptionsPanel.add(owner.automaticButton);
        owner.moreColorsButton = new JButton(owner.application.getLangBase().getString("MORE_CLRS"));
        owner.moreColorsButton.addMouseListener(new MoreColorsMouseListener(this));
        owner.moreColorsButton.addKeyListener(this);
        setSpan(0,1);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 0, 0);
        gridbag.setConstraints(owner.moreColorsButton, c);
        colorOptionsPanel.add(owner.moreColorsButton);
      }
      this.getContentPane().add(colorOptionsPanel); 
      pack();
      this.setResizable(false);
      this.requestFocus();
    }
    
    /**
     * Resets each constraint field the layout code changes, then sets the span; a width of 0 means
     * the rest of the row.
     */
    private void setSpan(int width, int height) {
      c.ipadx = 0;
      c.ipady = 0;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.NONE;
      c.gridwidth = width;
      c.gridheight = height;
      c.insets = new Insets(0, 0, 0, 0);
    }
    
    public void setColor(Color color) {
      if (color == null) {
        color = Color.black;
      }
      // Shows ColorUtil's hex string without its first character, upper-cased. Setting it fires
      // the document listener, which also recolours and enables the preview.
      if (owner.customEditable) {
        hexField.setText(ColorUtil.toHexString(color).substring(1).toUpperCase());
      }
      // Without the editable custom section there is no preview swatch.
      if (previewSwatch != null) {
        previewSwatch.setColor(color);    
      }
    }
    
    public Vector getCustomColors() {
      if (owner.customColors == null) {
        owner.customColors = new Vector(); 
      }
      // Rebuilt from the swatches, so the list follows display order and its size equals
      // customCount.
      owner.customColors.removeAllElements();
      for (int i=0; i < customCount; i++) {
        owner.customColors.addElement(((ColorSwatch)customSwatches.elementAt(i)).getColor());
      }
      return (Vector)owner.customColors;
    }
    
    public void setCustomColors(Vector theCustomColors) {
      customCount = 0;
      if (theCustomColors != null) {
        int size = theCustomColors.size();
        // Slots are max(size, 18) rounded up to a multiple of six, matching the rows the
        // constructor built: 20 colours give 24 slots, and the last four are disabled.
        int totalSlots = size > 18 ? size : 18;
        totalSlots = totalSlots % 6 != 0 ? (totalSlots/6*6) + 6 : totalSlots;
        for (int i=0; i < totalSlots; i++) {
          if (i < size) {
            ((ColorSwatch)customSwatches.elementAt(i)).setEnabled(true);
            ((ColorSwatch)customSwatches.elementAt(i)).setColor((Color)theCustomColors.elementAt(i));
            customCount++;
          } else {
            ((ColorSwatch)customSwatches.elementAt(i)).setEnabled(false);
          }
        }
      }
    }
    
    /**
     * Escape hides the dialog and leaves confirmed as it is; because the dialog is modal, hiding
     * it returns control to showDialog.
     */
    public void keyPressed(KeyEvent key) {
      if (key.getKeyCode() == KeyEvent.VK_ESCAPE) { // Escape
        this.setVisible(false);
      } else if (key.getSource() == owner.automaticButton && key.getKeyCode() == KeyEvent.VK_ENTER) {
        addCustomColor();
      } else if (key.getSource() == owner.moreColorsButton && (key.getKeyCode() == KeyEvent.VK_ENTER || key.getKeyCode() == KeyEvent.VK_SPACE)) {
        showMoreColors();
      }
    }
    
    public void keyReleased(KeyEvent key) {}
    
    public void keyTyped(KeyEvent key) {}
    
    protected static class DialogWindowListener extends WindowAdapter 
    {
      private final ColorDialog dialog;

      protected DialogWindowListener(ColorDialog dialog) {
        this.dialog = dialog;
      }
      
      /**
       *	Windows made visible.
       *
       *	@param wevt - The windowEvent.
       */
      public void windowActivated(WindowEvent wevt){
        dialog.owner.confirmed = false;
      }
  
      /**
       *	Windows made invisible.
       *
       *	@param wevt - The windowEvent.
       */
      public void windowDeactivated(WindowEvent wevt){}
  
      /**
       *	Windows closing.
       *
       *	@param wevt - The windowEvent.
       */
      public void windowClosing(WindowEvent wevt){
        dialog.setVisible(false);
      }
    }
    
    /**
     * Reacts on press rather than release, and only adds the preview colour to the custom palette.
     */
    protected static class AutomaticButtonMouseListener extends MouseAdapter {
      
      private final ColorDialog dialog;

      protected AutomaticButtonMouseListener(ColorDialog dialog) {
        this.dialog = dialog;
      }
      
      public void mousePressed(MouseEvent mevt) {
        dialog.addCustomColor();
      }
    }

    protected class HexDocumentListener implements DocumentListener {
      
      public void insertUpdate(DocumentEvent docEvent) {
        updateFromHex();
      }
    
      public void removeUpdate(DocumentEvent e) {
        updateFromHex();
      }
      
      public void changedUpdate(DocumentEvent e) {
      }
      
      Color parsedColor;
      
      /**
       * Empty or unparsable text previews as black. The preview is then enabled so it can be
       * clicked, chosen with Enter, or added as a custom colour.
       */
      void updateFromHex() {
        if (hexField.getText().length() == 0) {
          parsedColor = Color.black;
        } else {
          parsedColor = ColorUtil.parseHex(hexField.getText());
          parsedColor = parsedColor != null ? parsedColor : Color.black;
        } 
        previewSwatch.setColor(parsedColor);    
        previewSwatch.addMouseListener(new SwatchMouseListener(ColorDialog.this,previewSwatch));
        previewSwatch.addKeyListener(new SwatchKeyListener(ColorDialog.this,previewSwatch));
        previewSwatch.setEnabled(true);
      }
    }

    protected class HexKeyListener implements KeyListener {
      
      public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        // Tab is left to the normal focus traversal.
        if (keyCode == KeyEvent.VK_TAB) {
          // Process the Tab key.  
          return;              
        } else if (keyCode == KeyEvent.VK_ENTER) {
          // Process the close event
          Object selectedObject = previewSwatch.getColor();
          // A preview value that is not a Color becomes a null selection.
          owner.selectedColor = 
              initialColor.getClass().isInstance(selectedObject) ? 
                  ((Color)selectedObject) : 
                  null;

          // Enter accepts whatever the preview shows, which is black for empty or unparsable text.
          owner.confirmed = true;
          // Now that we've saved the edits, close the window. 
          owner.colorDialog.setVisible(false);
          return;
        } else if (keyCode == KeyEvent.VK_ESCAPE) {
          owner.colorDialog.setVisible(false);
          return;
        } else if (keyCode == KeyEvent.VK_BACK_SPACE) {
          // Deletes the character before the caret directly and consumes the key so the field's
          // own delete action does not also run. With the caret at 0 the remove fails and the
          // exception is ignored.
          JTextField jField = (JTextField)e.getSource();
          Document document  = jField.getDocument();       
          int docLength = document.getLength(); 
          if (docLength == 0) {          
            return;
          } 
          try {         
            document.remove(jField.getCaretPosition() - 1, 1);
          } catch (Exception err) {}
          e.consume();
        }           
      }

      public void keyReleased(KeyEvent e) {}
  
      public void keyTyped(KeyEvent e) {
        char keyChar = e.getKeyChar();  
        // At six characters, typing is blocked unless some text is selected for replacement.
        // Characters outside 0-9, a-f and A-F are always blocked, including the backspace
        // character, which keyPressed handles instead.
        if (hexField.getText().length() >= 6 && 
            (hexField.getSelectedText() == null || 
             (hexField.getSelectedText() != null &&
             hexField.getSelectedText().equalsIgnoreCase("")))) {
          e.consume();
        }     
        if ((keyChar < '0' || keyChar > '9') && 
            (keyChar < 'a' || keyChar > 'f') && 
            (keyChar < 'A' || keyChar > 'F')) {
          e.consume();
        }
      }    
    }
    
    protected static class MoreColorsMouseListener extends MouseAdapter {

      private final ColorDialog dialog;
      
      protected MoreColorsMouseListener(ColorDialog dialog) {
        this.dialog = dialog;
      }
    
      public void mouseReleased(MouseEvent mevt) {
        dialog.showMoreColors();
      }
    }

    /**
     * Creates a fresh chooser each time. One listener serves both OK and Cancel, and the modal
     * show blocks until either is pressed.
     */
    void showMoreColors() {
      this.colorChooser = new JColorChooser();
      ColorChooserActionListener colorChooserActionListener = new ColorChooserActionListener();
      this.moreColorsDialog = JColorChooser.createDialog(this, owner.application.getLangBase().getString("MORE_CLRS"), true, this.colorChooser, colorChooserActionListener, colorChooserActionListener);
      Point adjustedLocation = BaseDialog.adjustLocation((Point)owner.getParameter("location"), this);
      moreColorsDialog.setLocation(adjustedLocation);
      moreColorsDialog.show();
    }
    
    protected class ColorChooserActionListener implements ActionListener {
      public void actionPerformed(ActionEvent actionEvent) {
        // The command is compared, ignoring case, with the localized button labels; the chooser's
        // OK button sends "OK". If neither matches, confirmed is left as it was.
        if ("OK".equals(actionEvent.getActionCommand())
            || actionEvent.getActionCommand().equalsIgnoreCase(owner.application.getLangBase().getString("BTN_OK"))) {
          owner.selectedColor = (Color)colorChooser.getColor();
          owner.confirmed = true;
        } else if (actionEvent.getActionCommand().equalsIgnoreCase(owner.application.getLangBase().getString("BTN_CANCEL"))) {
          owner.confirmed = false;
        }               
        // The hex field and preview are reset to selectedColor even after Cancel, so they show the
        // previous pick.
        owner.colorDialog.setColor(owner.selectedColor);
        owner.colorDialog.setVisible(true);
        hexField.requestFocusInWindow();
      }
    }
    
    /**
     * totalCustomCount is the number of enabled custom swatches, as counted by addCustomColor.
     */
    void ensureSwatch(int totalCustomCount) {
      // When every slot is used, append a new row of six swatches holding the preview color first.
      if (totalCustomCount % 6 == 0 && totalCustomCount >= 18) {
        for (int i=0; i < 6; i++) {
          ColorSwatch swatch = new ColorSwatch(owner.application);
          if (i == 0) {
            // Only the first new swatch holds a colour; the other five stay disabled placeholders
            // for later additions.
            swatch.setColor((Color)previewSwatch.getColor());
            swatch.addMouseListener(new SwatchMouseListener(this,swatch));
            swatch.addKeyListener(new SwatchKeyListener(this,swatch));
          } else {
            swatch.setColor(Color.black);
            swatch.setEnabled(false);
          }
          customSwatches.add(swatch);
          if (i == 5) {
            setSpan(0,1);
          } else {
            setSpan(1,1);
          }
          ((GridBagLayout)owner.customPanel.getLayout()).setConstraints(swatch, c);
          owner.customPanel.add(swatch);
        }
      } else {
        // Otherwise the swatch at the next free index is reused, e.g. index 19 when 19 are
        // enabled. Its old swatch listeners are removed first so each event is handled once.
        ColorSwatch swatch = (ColorSwatch)customSwatches.elementAt(totalCustomCount);
        swatch.setEnabled(true);
        MouseListener mListeners[] = swatch.getMouseListeners();
        KeyListener kListeners[] = swatch.getKeyListeners();
        for (int i=0; i < mListeners.length; i++) {
          if (mListeners[i] instanceof SwatchMouseListener) {
            swatch.removeMouseListener(mListeners[i]);
          }
        }
        for (int i=0; i < kListeners.length; i++) {
          if (kListeners[i] instanceof SwatchKeyListener) {
            swatch.removeKeyListener(kListeners[i]);
          }
        }
        swatch.addMouseListener(new SwatchMouseListener(this,swatch));
        swatch.addKeyListener(new SwatchKeyListener(this,swatch));
        swatch.setColor((Color)previewSwatch.getColor());
      }
    }
    
    void addCustomColor() {
      // A disabled preview means no colour has been entered or set yet.
      if (!previewSwatch.isEnabled()) {
        return;        
      }
      boolean addColor = true;
      Color previewSwatchColor = (Color)previewSwatch.getColor();
      for (int i=0; i <customCount; i++) {
        if (((Color)((ColorSwatch)customSwatches.elementAt(i)).getColor()).equals(previewSwatchColor)) {
          addColor = false;
          break;
        }
      }
      // Colours already among the first customCount custom swatches, or among the presets, are not
      // added again.
      if (addColor && (owner.presetColors == null || !owner.presetColors.contains(previewSwatchColor))) {  
        // Add this color to the custom colors;
        int totalCustomCount = 0;
        // Enabled swatches are counted to find the slot ensureSwatch should fill.
        for (int i=0; i < customSwatches.size(); i++) {
          if (((ColorSwatch)customSwatches.elementAt(i)).isEnabled()) {
            totalCustomCount++;
          }
        }
        ensureSwatch(totalCustomCount);
        customCount++;
        // validate re-lays out the dialog so that a newly appended row appears.
        owner.colorDialog.validate();
      } 
    }
    
    protected static class SwatchMouseListener extends MouseAdapter {
      
      ColorSwatch swatch;
      
      private final ColorDialog dialog;
    
      String title = null;
      Object swatchValue = null;
      String hexName = null;
    
      public SwatchMouseListener(ColorDialog dialog, ColorSwatch swatch) {
        this.dialog = dialog;
        this.swatch = swatch;
      }
    
      /**
       * Titles the dialog with the hovered colour, using the application's name for it and
       * otherwise ColorUtil's. A name not starting with '#' is shown after the upper-case hex
       * string in parentheses.
       */
      public void mouseEntered(MouseEvent mevt) {
        swatchValue = swatch.getColor();
        if (dialog.initialColor.getClass().isInstance(swatchValue)) {      
          title = dialog.owner.application.getColorName((Color)swatchValue);
          if (title == null) {
            title = ColorUtil.toColorName((Color)swatchValue, dialog.owner.application.getLangBase());
          }
          if (!title.startsWith("#")) {
            hexName = ColorUtil.toHexString((Color)swatchValue).toUpperCase();
            title = hexName + " (" + title + ")";
          } else {
            title = title.toUpperCase();
          }
        } else {
          title = dialog.owner.application.getLangBase().getString("COLOR_AUTOMATIC");
        }
        dialog.setTitle(title);
      }
    
      public void mouseExited(MouseEvent mevt) {
        // Restores the generic COLORS title when the pointer leaves.
        dialog.setTitle(dialog.owner.application.getLangBase().getString("COLORS"));
      }
    
      /**
       * Picks the swatch's colour, or null for a swatch without one, then confirms and hides the
       * dialog so showDialog returns.
       */
      public void mouseReleased(MouseEvent mevt) {
        if (swatch.getColor() == null) {
          dialog.owner.selectedColor = null;
        } else {
          dialog.owner.selectedColor = (Color)swatch.getColor();
        }
        dialog.owner.confirmed = true;
        dialog.setVisible(false);
      }
    }
    
    protected static class SwatchKeyListener extends KeyAdapter {
      
      ColorSwatch swatch;
      
      private final ColorDialog dialog;
      
      public SwatchKeyListener(ColorDialog dialog, ColorSwatch swatch) {
        this.dialog = dialog;
        this.swatch = swatch;
      }
    
      public void keyPressed(KeyEvent keyEvent) {
        // Enter or Space on a focused swatch does the same as releasing the mouse on it.
        if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER || keyEvent.getKeyCode() == KeyEvent.VK_SPACE) {
          if (swatch.getColor() == null) {
            dialog.owner.selectedColor = null;
          } else {
            dialog.owner.selectedColor = (Color)swatch.getColor();
          }
          dialog.owner.confirmed = true;
          dialog.setVisible(false);
        }
      }
    }
  }
}
