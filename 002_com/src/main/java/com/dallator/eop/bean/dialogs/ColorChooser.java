/*
 * Shows a modal color picker made of standard and custom swatches, a hex entry field and a link to
 * a full JColorChooser, and returns the chosen color through bean properties. show() reads its
 * inputs from properties, builds the nested ColorDialog on the first call and reuses it after
 * that, then blocks on the modal dialog. A swatch, the hex field or the chooser sets selectedColor
 * and accepted on the owner and hides the dialog. After it closes, show() writes "color" back when
 * accepted, may store the custom list as comma-separated RGB integers in the application settings,
 * and republishes the custom list. The dialog and its listener classes share state through the
 * owner's fields and the dialog's swatches vector.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.attribute.editor.ColorButton;
import com.dallator.eop.bean.attribute.editor.ColorPanel;
import com.dallator.eop.bean.attribute.editor.HeaderPanel;
import com.dallator.eop.bean.attribute.editor.PaddedPanel;
import com.dallator.eop.bean.custom.CustomBean;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class ColorChooser extends CustomBean {
  
  /**
   * Built on the first show() call and kept for later calls, so the custom swatch layout is sized
   * from the color list present at that first call.
   */
  protected ColorDialog dialog = null;
  EditorApplication application = null;
  /**
   * Colors drawn in the standard grid. When customcolorsonly is set, this holds the "customcolors"
   * property instead.
   */
  Vector standardColors = null;
  /**
   * Stays null in customcolors-only mode. Otherwise it is read from the settings or from the
   * property, and ColorDialog.getCustomColors() refills it in place.
   */
  Vector customColors = null;
  /**
   * Written by the swatch, hex-field and chooser listeners before the dialog hides. A null value
   * means the swatch without a color (the automatic one) was picked.
   */
  Color selectedColor = Color.black;
  Boolean automaticColorEnabled;
  Boolean showCustomColors;
  Boolean customColorsOnly;
  JButton autoButton;
  JButton moreButton;
  /**
   * Cleared before each display and set true by a listener that picks a color. Hiding with Escape
   * leaves it false, so show() returns false.
   */
  boolean accepted = false;
  boolean dirty = false;
  /**
   * Holds the custom swatch buttons inside a scroll pane. ensureSwatch() appends whole rows of
   * buttons to it.
   */
  JPanel swatchPanel = new PaddedPanel(0,0,0,0);
  String propertyKey = "colordlg"; /* property key used to store and retrieve custom colors
                         uses property "colordlg" by default if colorchooser is used
                         for other properties you need to call setPropertyKey("mykey")
                         to prevent custom colors to be shared among color modifications */
  
  public String getCustomColorsText() {
    return toRgbList(customColors);
  }
  
  /**
   * Joins getRGB() values with commas; for example, two opaque colors give "-65536,-16776961".
   * getRGB() includes the alpha byte, so opaque colors come out negative. A null vector gives
   * null.
   */
  public String toRgbList(Vector colors) {
    if (colors == null) return null;
    StringBuffer buff = new StringBuffer();
    for (Iterator i = colors.iterator(); i.hasNext(); ) {
      buff.append(Integer.toString(((Color)i.next()).getRGB()));
      if (i.hasNext()) buff.append(",");
    }
    return buff.toString();
  }
  
  /** sets the property key used to read and store the custom colors
    * only required if you use colors from other properties than "colordlg"
    **/
  public void setPropertyKey(String key) {
    propertyKey = key;
  }
  
  /** returns the property key used to read and store the custom colors **/
  public String getPropertyKey() {
    return propertyKey;
  }
  
  /**
   * Returns true only when the user picked a color. This relies on the dialog being modal:
   * setVisible(true) below blocks until a listener hides the dialog, so the code after it sees the
   * final selectedColor and accepted.
   */
  public boolean show() {
    
    /* create dialog only once */
    if (dialog == null) {
      
      // The application and langbase properties must be set before the first call, because both
      // values are dereferenced below without a check.
      Frame parent = (Frame)getProperty("frame");
      application = (EditorApplication)getProperty("application");
      langBase = (LangBase)getProperty("langbase");
      customColorsOnly = (Boolean)getProperty("customcolorsonly");
      // In customcolors-only mode, the custom list is drawn as the standard grid and the editable
      // custom section is hidden.
      if (customColorsOnly != null && customColorsOnly.booleanValue()) {
        standardColors = (Vector)getProperty("customcolors");
      } else {
        standardColors = (Vector)getProperty("standardcolors");
        if (application.getProperties().getProperty(getPropertyKey()) != null) { 
            // custom colors as comma-separated RGB values
            customColors = new Vector();
            // Entries that fail to parse are skipped, so "-65536, x ,-16776961" yields two colors.
            // new Color(int) drops the alpha byte that toRgbList wrote.
            String[] colorsarray = application.getProperties().getProperty(getPropertyKey()).split(",");
            for (int i = 0; i < colorsarray.length; i++) {
                try {
                    customColors.add(new Color(Integer.parseInt(colorsarray[i].trim()))); 
                } catch (Exception e) {}
            }
        } else {
            // custom colors as vector of Color objects
            customColors = (Vector)getProperty("customcolors");
        }
      }
      automaticColorEnabled = (Boolean)getProperty("automaticcolorenabled");
      // The custom swatches, hex field and buttons are shown unless customcolorsonly is true.
      showCustomColors = customColorsOnly != null && customColorsOnly.booleanValue() ? Boolean.FALSE : Boolean.TRUE;
      if (dialog == null) dialog = 
        new ColorDialog(this, parent, langBase.getString("COLOR"));
      Point location = adjustLocation((Point)getProperty("location"), dialog);
      dialog.setLocation(location.x, location.y);
      // Fills and enables the swatches that the constructor laid out for this same list.
      if (showCustomColors && customColors != null) {
        dialog.setCustomColors(customColors);
      }
      
    } else {
      Point location = adjustLocation((Point)getProperty("location"), dialog);
      dialog.setLocation(location.x, location.y);
      // Later calls refresh only the position and the current color. The custom swatches keep any
      // colors added in earlier sessions.
      selectedColor = (Color)getProperty("color");
      dialog.setColor(selectedColor);
    }
    
    /* show dialog each time this method is called */
    accepted = false;
    // accepted was cleared just above, so a true value left over from a previous session cannot
    // leak through. This call blocks until the modal dialog is hidden.
    dialog.setVisible(true);
    
    // save current variable properties
    if (accepted) {
      setProperty("color", selectedColor);
      if (showCustomColors && (getPropertyKey().equals("colordlg")
      || getPropertyKey().equals("highlighttextbgcolor"))) { 
        // only these keys, and only with the custom list shown, are stored in the application settings
        try { // try to store (in application) for next time
          // Failures while writing or saving the settings are swallowed, so the accepted color is
          // still returned.
          application.getProperties().setProperty(
            getPropertyKey(), toRgbList(dialog.getCustomColors()));
            application.saveSettings();
        } catch (Exception ex) {
          // if not possible, don't worry
        }
      }
    }
    
    // Runs whether or not a color was accepted, so colors added with the add button are
    // republished even after a cancel. getCustomColors() returns customColors itself, so the same
    // vector is stored.
    if (showCustomColors && customColors != null) {
      setProperty("customcolors", dialog.getCustomColors());
    }
    
    return accepted;
  }

  /**
   * Modal dialog whose constructor builds everything in one GridBagLayout, top to bottom: the
   * standard grid, a header, the custom grid in a scroll pane, a footer, the hex row and two
   * buttons. A row ends wherever setGridConstraints(0, ...) is used.
   */
  static class ColorDialog extends JDialog implements KeyListener {
    /**
     * Used only through getClass().isInstance(), which tells real Color values apart from a swatch
     * that holds none.
     */
    Color colorClass;
    JTextField hexField;
    String text;
    ColorButton standardSwatch;
    ColorButton customSwatch;
    ColorButton currentSwatch;
    ColorPanel colorPanel;
    /**
     * Number of custom colors in use. They are held in the first customCount entries of swatches.
     */
    int customCount;
    int customSlots;
    Vector swatches;
    /**
     * Maps each custom swatch created for an initially listed color to its position, which is used
     * for the application's color name lookup on hover. Swatches enabled later are not added.
     */
    Hashtable swatchIndex;
    GridBagConstraints layoutConstraints;
    JDialog moreDialog;
    JColorChooser colorChooser;
    private final ColorChooser owner;

    ColorDialog(ColorChooser owner, Frame parent, String title) {
      super(parent, title, true);
      this.owner = owner;
      colorClass = new Color(0xFFFFFF);
      hexField = new JTextField();
      text = new String ();
      customCount = 0;
      customSlots = 6;
      addKeyListener(this);
      JPanel panel = new PaddedPanel(5, 5, 5, 5);
      int panelRows = 2;

      /////////////
      // Set up the standard color button layout
      int standardColorPanelRows = 0;
      int standardColorPanelColumns = 7;
      int numberOfStandardColors = owner.standardColors != null ? owner.standardColors.size() : 0;
      // One extra slot for the automatic swatch, which takes the last position.
      numberOfStandardColors = owner.automaticColorEnabled.booleanValue() ? numberOfStandardColors + 1 : numberOfStandardColors;
			boolean showStandardColors = false;
      if (owner.standardColors != null && numberOfStandardColors != 0) {
        showStandardColors = true;
        // Ceiling division into rows of seven. For example, 15 colors plus the automatic slot give
        // 16 slots, which is 2 + 1 = 3 rows; the last row holds two swatches and five disabled
        // placeholders.
        standardColorPanelRows = (numberOfStandardColors / standardColorPanelColumns) +
                                 (numberOfStandardColors % standardColorPanelColumns == 0 ? 0 : 1);
        panelRows += 1 + standardColorPanelRows;
      }
      
      /////////////
      // Set up the custom color button layout
      customSlots = owner.customColors != null ? owner.customColors.size() : 6;
      // At least six slots; a null list counts as six.
      customSlots = customSlots < 6 ? 6 : customSlots;
      // Rows of six, rounded up, but never fewer than three. For example, 14 colors give 2 + 1 = 3
      // rows and 25 colors give 4 + 1 = 5 rows, so at least 18 buttons exist.
      int customColorRows = customSlots / 6 + (customSlots % 6 == 0 ? 0 : 1);
      customColorRows = customColorRows < 3 ? 3 : customColorRows;
      if (owner.showCustomColors) {
				panelRows += 3;
      }
      GridBagLayout layout = new GridBagLayout();
      layoutConstraints = new GridBagConstraints();
      panel.setLayout(layout);
      
			if (showStandardColors) {
        /////////////
				// Heading for standard colors
        JLabel standardLabel = new JLabel(owner.application.getLangBase().getString("STDCLR"));
        // A grid width of 0 equals GridBagConstraints.REMAINDER, so the label fills its row on its
        // own.
        setGridConstraints(0, 1);
        layout.setConstraints(standardLabel, layoutConstraints);
        panel.add(standardLabel);
				// Create standard color panel
			
				for (int row = 0; row < standardColorPanelRows; row++) {
					for (int col = 0; col < standardColorPanelColumns; col++) {
						int colorIndex = (row * standardColorPanelColumns) + col;
						// This swatch is left without setColor(). The listeners treat a swatch
						// whose color is not a Color as the automatic choice and select null.
						if (colorIndex == numberOfStandardColors - 1 && owner.automaticColorEnabled) {
							// automatic color: a color button without a color
							standardSwatch = new ColorButton(owner.application);
							standardSwatch.addMouseListener(new SwatchMouseListener(this,standardSwatch));
							standardSwatch.addKeyListener(new SwatchKeyListener(this, standardSwatch));
						} else {
							if (numberOfStandardColors > colorIndex) {
								standardSwatch = new ColorButton(owner.application);
								standardSwatch.setColor((Color)owner.standardColors.elementAt(colorIndex));
								// add mouse and key listeners
								standardSwatch.addMouseListener(new SwatchMouseListener(this,standardSwatch));
								standardSwatch.addKeyListener(new SwatchKeyListener(this, standardSwatch));
							} else {
								// Placeholders that pad the last row are black and disabled, and
								// they get no listeners.
								standardSwatch = new ColorButton(owner.application);
								standardSwatch.setColor(Color.black);
								standardSwatch.setEnabled(false);
							}
						}
						// A width of 0 (REMAINDER) on the seventh column ends the row; every other
						// column takes one cell.
						if (col == standardColorPanelColumns - 1) {
							setGridConstraints(0, 1);
						} else {
							setGridConstraints(1, 1);
						}
		        layout.setConstraints(standardSwatch, layoutConstraints);
		        panel.add(standardSwatch);
					}	
				}
      }

      /////////////
			// Custom color panel
      swatches = new Vector();
      swatchIndex = new Hashtable();
      // are custom colors read-only?
      if (owner.showCustomColors) {
        HeaderPanel headPanel = new HeaderPanel();
        headPanel.setSize(6, 7);
        setGridConstraints(0, 1);
        layoutConstraints.insets = new Insets(3, 0, 3, 0);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(headPanel, layoutConstraints);
        panel.add(headPanel);
      
        JLabel customLabel = new JLabel(owner.application.getLangBase().getString("CUSTCLR"));
        setGridConstraints(0, 1);
        layout.setConstraints(customLabel, layoutConstraints);
        panel.add(customLabel);

        // Bracket custom color swatches in a JScrollPane
        // to allow dialog to accomodate a larger number of custom colors
        GridBagLayout swatchPanelLayout = new GridBagLayout();
        owner.swatchPanel.setLayout(swatchPanelLayout);
        // i counts buttons across all rows. Only the first customColors.size() buttons get
        // listeners and a swatchIndex entry; the rest stay plain black until setCustomColors() or
        // ensureSwatch() deals with them.
        int i = 0; 
        for (int row = 0; row < customColorRows; row++) {
          for (int col = 0; col < 6; col++) {
            customSwatch = new ColorButton(owner.application);
            customSwatch.setColor(Color.black);
            if (owner.customColors != null && owner.customColors.size() - i > 0) {
              customSwatch.addMouseListener(new SwatchMouseListener(this,customSwatch));
              customSwatch.addKeyListener(new SwatchKeyListener(this, customSwatch));
              swatchIndex.put(customSwatch, new Integer(i));
            }
            swatches.add(customSwatch);
            if (col == 5) {
              setGridConstraints(0, 1);
            } else {
              setGridConstraints(1, 1);
            }
            swatchPanelLayout.setConstraints(customSwatch, layoutConstraints);
            owner.swatchPanel.add(customSwatch);
            i++;
          }
        }

        setGridConstraints(0, 1);
        // The vertical scrollbar is always shown. The preferred size is seven swatches wide and
        // three tall, so any custom rows beyond three scroll.
        JScrollPane scrollPane = new JScrollPane(owner.swatchPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setPreferredSize(new Dimension((int)customSwatch.getPreferredSize().getWidth()*7,
                                                  (int)customSwatch.getPreferredSize().getHeight()*3));
        layout.setConstraints(scrollPane, layoutConstraints);
        panel.add(scrollPane);
      
        HeaderPanel endcapPanel = new HeaderPanel();
        setGridConstraints(0, 1);
        layoutConstraints.insets = new Insets(3, 0, 3, 0);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        endcapPanel.setSize(6, 7);
        layout.setConstraints(endcapPanel, layoutConstraints);
        panel.add(endcapPanel);
 
        JLabel hexLabel = new JLabel("Hex:  #");
        // The hex label spans two cells and the field four, then the preview swatch takes the rest
        // of the row.
        setGridConstraints(2, 1);
        layout.setConstraints(hexLabel, layoutConstraints);
        panel.add(hexLabel);
      
        // The key listener filters typed characters, and the document listener keeps currentSwatch
        // in step with the text.
        hexField.addKeyListener(new HexKeyListener());
        hexField.getDocument().addDocumentListener(new HexDocumentListener());
        setGridConstraints(4, 1);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutConstraints.insets = new Insets(0, 0, 0, 2);
        layout.setConstraints(hexField, layoutConstraints);
        panel.add(hexField);

        currentSwatch = new ColorButton(owner.application);
        // Preview of the hex value. It stays disabled until the first edit, so addCurrentColor()
        // does nothing before then.
        currentSwatch.setColor(Color.darkGray);
        currentSwatch.setEnabled(false);
        setGridConstraints(0, 1);
        layout.setConstraints(currentSwatch, layoutConstraints);
        panel.add(currentSwatch);

        // This button adds the preview color to the custom list without closing the dialog. It
        // reacts to a mouse press and, through this dialog's keyPressed, to Enter.
        owner.autoButton = new JButton(owner.application.getLangBase().getString("ATCCLR"));
        owner.autoButton.addMouseListener(new AutoColorListener(this));
        owner.autoButton.addKeyListener(this);
        setGridConstraints(0, 1);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutConstraints.insets = new Insets(5, 0, 0, 0);
        layout.setConstraints(owner.autoButton, layoutConstraints);
        panel.add(owner.autoButton);

        owner.moreButton = new JButton(owner.application.getLangBase().getString("MORE_CLRS"));
        // Opens the full chooser on mouse release, or on Enter or Space through keyPressed.
        owner.moreButton.addMouseListener(new MoreColorsListener(this));
        owner.moreButton.addKeyListener(this);
        setGridConstraints(0, 1);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutConstraints.insets = new Insets(5, 0, 0, 0);
        layout.setConstraints(owner.moreButton, layoutConstraints);
        panel.add(owner.moreButton);
      }
      getContentPane().add(panel);
      pack();
      setResizable(false);
      
      requestFocus();
      
    }

    /**
     * Resets the shared constraints before each component is added. Callers that need other insets
     * or fill set them after this call, because it overwrites both.
     */
    private void setGridConstraints(int width, int height) {
      // reset GridBagConstraints to default
      layoutConstraints.ipadx = 0;
      layoutConstraints.ipady = 0;
      layoutConstraints.anchor = GridBagConstraints.WEST;
      layoutConstraints.fill = GridBagConstraints.NONE;
      // set new values
      layoutConstraints.gridwidth = width;
      layoutConstraints.gridheight = height;
      layoutConstraints.insets = new Insets(0, 0, 0, 0);
    }
    
    /**
     * Binds Escape, while any component in the window has focus, to dispose(). accepted stays
     * false, so show() returns false.
     */
    protected JRootPane createRootPane() {
      JRootPane rootPane = new JRootPane();
      KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      Action actionListener = new AbstractAction() {
      	public void actionPerformed(ActionEvent actionEvent) {
          ColorDialog.this.dispose();
        }
      };
      InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
      inputMap.put(stroke, "dispose");
      rootPane.getActionMap().put("dispose", actionListener);
      return rootPane;
    }
    
    /**
     * A null color is shown as black. The hex text drops the first character of the hex string and
     * is upper-cased. Setting it fires HexDocumentListener, which also updates and enables the
     * preview.
     */
    public void setColor(Color color) {
      if (color == null) color = Color.black;
      if (owner.showCustomColors) hexField.setText(ColorUtil.toHexString(color).substring(1).toUpperCase());
      if (currentSwatch != null) currentSwatch.setColor(color);
    }
    
    /**
     * Refills the owner's customColors in place from the first customCount swatches and returns
     * that same vector, so the caller and the owner share it.
     */
    public Vector getCustomColors() {
      if (owner.customColors == null) {
        owner.customColors = new Vector();
      }
      owner.customColors.removeAllElements();
      for (int i = 0; i < customCount; i++) {
        owner.customColors.addElement(((ColorButton)swatches.elementAt(i)).getColor());
      }
      return owner.customColors;
    }
	
    /**
     * Enables the first values.size() swatches with those colors and disables the rest, up to a
     * multiple of six and at least 18. For example, 5 colors enable 5 swatches and disable 13.
     * swatches must hold that many buttons, which the constructor provides when it was sized from
     * the same list.
     */
    public void setCustomColors(Vector values) {
      customCount = 0;
      if (values != null) {
        // setting the custom color list automatically enables the proper number of swatch buttons
        // make sure the number of elements added is divisible by 6 to fill layout rows
        int count = values.size();
        int total = count > 18 ? count : 18;   // set a minimum number of swatches
        // For example, 20 colors give 6 * 3 + 6 = 24, so four trailing swatches are disabled.
        if (total % 6 != 0) total = 6 * (total/6) + 6;  // bring total to a multiple of 6
        for (int i = 0; i < total; i++) {
          if (i<count) {
            ((ColorButton)swatches.elementAt(i)).setEnabled(true);
            ((ColorButton)swatches.elementAt(i)).setColor((Color)values.elementAt(i));
            customCount++;
          } else {
            ((ColorButton)swatches.elementAt(i)).setEnabled(false);
          }
        }
      }
    }

    /**
     * Handles keys on the dialog itself and on the two buttons, which register this dialog as
     * their key listener. Escape hides the dialog without accepting.
     */
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        setVisible(false);
      } else if ( e.getSource() == owner.autoButton && e.getKeyCode()== KeyEvent.VK_ENTER) {
        addCurrentColor();
      } else if (e.getSource() == owner.moreButton &&
            (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE )) {
        showMoreColors();
      }
    }
    
    public void keyReleased(KeyEvent e) {};
    public void keyTyped(KeyEvent e) {};

    /**
     * Creates a fresh modal JColorChooser dialog each time, with one listener serving both its OK
     * and Cancel buttons. The call blocks until that dialog closes.
     */
    void showMoreColors() {
      colorChooser = new JColorChooser();
      ChooserActionListener listener = new ChooserActionListener();
      moreDialog = JColorChooser.createDialog(this,
                                              owner.application.getLangBase().getString("MORE_CLRS"),
                                              true, colorChooser, listener, listener);
      Point location = adjustLocation((Point)owner.getProperty("location"), this);
      moreDialog.setLocation(location);
      moreDialog.show();
    }
    
    /**
     * Enables the custom swatch at index and gives it the preview color. An index that is a
     * multiple of six and at least 18 is treated as the start of a new row, so six buttons are
     * appended: the first takes the color and listeners, and the other five are disabled
     * placeholders. For example, index 18 with 18 buttons appends buttons 18 to 23.
     */
    void ensureSwatch(int index) {
      if (index % 6 == 0 && index >= 18) {
        for (int i = 0; i < 6; i++) {
          ColorButton button = new ColorButton(owner.application);
          if (i == 0) {
            button.setColor((Color)currentSwatch.getColor());
            button.addMouseListener(new SwatchMouseListener(this,button));
            button.addKeyListener(new SwatchKeyListener(this, button));
          } else {
            button.setColor(Color.black);
            button.setEnabled(false);
          }
          swatches.add(button);
          if (i == 5) {
            setGridConstraints(0, 1);
          } else {
            setGridConstraints(1, 1);
          }
          ((GridBagLayout)owner.swatchPanel.getLayout()).setConstraints(button, layoutConstraints);
          owner.swatchPanel.add(button);
        }
      } else {
        // An existing slot is reused. Its old swatch listeners are removed first, so the button
        // never ends up with two of each.
        ColorButton button = (ColorButton)swatches.elementAt(index);
        button.setEnabled(true);
        MouseListener [] mListeners = button.getMouseListeners();
        KeyListener [] kListeners =  button.getKeyListeners();
        for (int i=0;i<mListeners.length;i++) {
          if (mListeners[i] instanceof SwatchMouseListener) {
            button.removeMouseListener(mListeners[i]);
          }                        
        }
        for (int i=0;i<kListeners.length;i++) {
          if (kListeners[i] instanceof SwatchKeyListener) {
            button.removeKeyListener(kListeners[i]);
          }                        
        }
        button.addMouseListener(new SwatchMouseListener(this,button));
        button.addKeyListener(new SwatchKeyListener(this, button));
        button.setColor((Color)currentSwatch.getColor());
      }
    }

    /**
     * Adds the preview color unless it already appears among the custom colors in use or in the
     * standard list. The target slot is the number of enabled swatches; for example, 20 enabled
     * swatches put it at index 20. validate() then lays out any row that was appended.
     */
    void addCurrentColor() {
      if (currentSwatch.isEnabled()) {
        boolean addit = true;
        Color currentColor = (Color)currentSwatch.getColor();
        for (int i = 0; i < customCount; i++) {
          if (((Color)((ColorButton)swatches.elementAt(i)).getColor()).equals(currentColor)) {
            addit = false;
            break;
          }
        }
        if (addit && !owner.standardColors.contains(currentColor)) {
          int i = 0;
          for (int c = 0; c < swatches.size(); c++) {
            if (((ColorButton)swatches.elementAt(c)).isEnabled()) i++;
          }
          ensureSwatch(i);
          customCount++;
          owner.dialog.validate();
        }
      }
    }

    /**
     * Enter accepts the preview color, Escape hides without accepting, and Backspace is handled by
     * hand and consumed.
     */
    protected class HexKeyListener implements KeyListener {

      public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        if (keyCode == KeyEvent.VK_TAB) {
        } else if (keyCode == KeyEvent.VK_ENTER) {
          Object tempObject = currentSwatch.getColor();
          // null when the preview does not hold a Color.
          owner.selectedColor = colorClass.getClass().isInstance(tempObject) ? (Color)tempObject : null;
          owner.accepted = true;
          owner.dialog.setVisible(false);
        } else if (keyCode == KeyEvent.VK_ESCAPE) {
          owner.dialog.setVisible(false);
        } else if (keyCode == KeyEvent.VK_BACK_SPACE) {
          JTextField field = (JTextField)e.getSource();
          Document d = field.getDocument();
          if (d.getLength() != 0) {
            try {
              // Removes the character before the caret. With the caret at 0 the offset is -1, so
              // remove throws, the exception is ignored and the text is unchanged.
              d.remove(field.getCaretPosition() - 1,1);
            } catch (Exception ex) {}
          }
          e.consume();
        }
      }

      public void  keyReleased(KeyEvent e)  {}

      /**
       * Consumes a key that would grow the text past six characters, unless a non-empty selection
       * is about to be replaced.
       */
      public void   keyTyped(KeyEvent e)  {
        char keyChar = e.getKeyChar();

        if (hexField.getText().length() >= 6) {
          if (hexField.getSelectedText() == null ||
            (hexField.getSelectedText() != null
              && hexField.getSelectedText().equalsIgnoreCase(""))) {

            e.consume();
          }
        }
        // 48 to 57, 97 to 102 and 65 to 70 are the character codes of 0-9, a-f and A-F, so every
        // other character is dropped.
        if ( !(keyChar >= 48 && keyChar <= 57)
        && !(keyChar >= 97 && keyChar <= 102)
        && !(keyChar >= 65 && keyChar <= 70)) {
          e.consume();
        }
      }

    }

    /**
     * Both chooser buttons end up here. OK, matched by the literal command or the localized label,
     * takes the chooser color and accepts; the localized cancel label clears accepted; any other
     * command changes neither. The hex field and preview are then reset to selectedColor, so after
     * a cancel they show the previous selection.
     */
    protected class ChooserActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        if ("OK".equals(e.getActionCommand())
            || e.getActionCommand().equalsIgnoreCase(owner.application.getLangBase().getString("BTN_OK"))) {
          owner.selectedColor = colorChooser.getColor();
          owner.accepted = true;
        } else if (e.getActionCommand().equalsIgnoreCase(owner.application.getLangBase().getString("BTN_CANCEL"))) {
          owner.accepted = false;
        }
        owner.dialog.setColor(owner.selectedColor);
        owner.dialog.setVisible(true);
        hexField.requestFocusInWindow();
      }

    }

    /**
     * Recomputes the preview on every insert or removal. Empty or unparseable text shows black.
     */
    protected class HexDocumentListener implements DocumentListener {

      Color color;

      public void  insertUpdate(DocumentEvent de)
      {
        updateColor();
      }

      public void   removeUpdate(DocumentEvent de)
      {
        updateColor();
      }

      public void   changedUpdate(DocumentEvent de) {}

      void updateColor() {
        if (hexField.getText().length() == 0) {
          color = Color.black;
        } else {
          color = ColorUtil.parseHex(hexField.getText());
          color = color != null ? color : Color.black;
        }
        currentSwatch.setColor(color);
        // The swatch gets its listeners once, when the first text enables it.
        if (!currentSwatch.isEnabled()) {
          currentSwatch.addMouseListener(new SwatchMouseListener(ColorDialog.this, currentSwatch));
          currentSwatch.addKeyListener(new SwatchKeyListener(ColorDialog.this, currentSwatch));
        }
        currentSwatch.setEnabled(true);
      }

    }

    /**
     * Hides the dialog on a close request and clears accepted whenever the window is activated.
     */
    protected static class WindowHandler extends WindowAdapter {
      private final ColorDialog dialog;
      
      protected WindowHandler(ColorDialog dialog) {
        this.dialog = dialog;
      }
      
      public void windowClosing(WindowEvent evt) {
        dialog.setVisible(false);
      }

      public void windowActivated(WindowEvent evt) {
        dialog.owner.accepted = false;
      }

     	public void windowDeactivated(WindowEvent evt) {
  		}
    }
    
    protected static class MoreColorsListener extends MouseAdapter {
      private final ColorDialog dialog;
      
      protected MoreColorsListener(ColorDialog dialog) {
        this.dialog = dialog;
      }
      
      public void mouseReleased(MouseEvent e) {
        dialog.showMoreColors();
      }
    }
    
    /**
     * Adds the preview color to the custom list on mouse press.
     */
    protected static class AutoColorListener extends MouseAdapter {
      private final ColorDialog dialog;
      
      protected AutoColorListener(ColorDialog dialog) {
        this.dialog = dialog;
      }
      
      public void mousePressed(MouseEvent e) {
        dialog.addCurrentColor();
      }
    }
    
    /**
     * Per-swatch mouse handling. Hovering puts a description in the dialog title, leaving restores
     * the COLORS title, and releasing picks the swatch's color and hides the dialog.
     */
    protected static class SwatchMouseListener extends MouseAdapter {
      ColorButton swatch;
      String text;
      Object tempObject;
      String colorName;
      private final ColorDialog dialog;

      public SwatchMouseListener(ColorDialog dialog, ColorButton swatch) {
        this.dialog = dialog; 
        text = null;
        tempObject = null;
        colorName = null;
        this.swatch = swatch;
      }
      
      public void mouseEntered(MouseEvent e) {
        tempObject = swatch.getColor();
        if (dialog.colorClass.getClass().isInstance(tempObject)) {
          text = null;
          // Swatches created for the initial custom colors first look up a name by their position.
          // Other swatches, or a null name, fall back to ColorUtil.colorName().
          if (dialog.swatchIndex.get(e.getSource()) != null)
              text = dialog.owner.application.getColorName(
                      ((Integer)dialog.swatchIndex.get(e.getSource())).intValue());
          if (text == null) {
              text = ColorUtil.colorName((Color)tempObject, dialog.owner.application.getLangBase());
          }
          // A name that does not start with "#" is shown after the upper-cased hex value, in
          // parentheses. A name that is already hex is just upper-cased.
          if (!text.startsWith("#")) {
            colorName = ColorUtil.toHexString((Color)tempObject).toUpperCase();
            text = colorName + " (" + text + ")";
          } else {
            text = text.toUpperCase();            
          }
        } else {
          // A swatch whose color is not a Color is the automatic swatch.
          text = dialog.owner.application.getLangBase().getString("COLOR_AUTOMATIC");
        }
        dialog.setTitle(text);
      }

      public void mouseExited(MouseEvent e) {
        dialog.setTitle(dialog.owner.application.getLangBase().getString("COLORS"));
      }

      /**
       * A null color stands for the automatic choice. accepted is set before hiding, so show()
       * sees it when the modal call returns.
       */
      public void mouseReleased(MouseEvent e) {
        if (swatch.getColor() == null) {
          dialog.owner.selectedColor = null;
        } else {
          dialog.owner.selectedColor = (Color)swatch.getColor();
        }
        dialog.owner.accepted = true;
        dialog.setVisible(false);
      }
    }
    
    protected static class SwatchKeyListener extends KeyAdapter {
      ColorButton swatch;
      private final ColorDialog dialog;

      public SwatchKeyListener(ColorDialog dialog, ColorButton swatch) {
        this.dialog = dialog;
        this.swatch = swatch;
      }
      
      /**
       * Enter or Space on a focused swatch selects it, the same as a click.
       */
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode()== KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
          if (swatch.getColor() == null) {
            dialog.owner.selectedColor = null;
          } else {
            dialog.owner.selectedColor = (Color)swatch.getColor();
          }
          dialog.owner.accepted = true;
          dialog.setVisible(false);
        }
      }
    }
  }
}
