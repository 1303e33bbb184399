/*
 * Shows a modal color picker and reports the color the user picks. showDialog reads its settings
 * from the bean attributes, builds one ColorDialog on the first call and reuses it on later calls,
 * then blocks on the modal setVisible until a swatch, the hex field's Enter or the full chooser
 * sets selectedColor and accepted and hides the dialog. The dialog can show a grid of standard
 * swatches and, unless custom colors only are requested, a growable grid of custom swatches, a hex
 * field with a preview swatch, and buttons to add the preview color or open a JColorChooser. The
 * bean and the dialog's listeners share the outer fields selectedColor, accepted, palette and
 * selectedColors.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.for_.popup.PaddedPanel;
import com.dallator.eop.bean.attribute.SeparatorPanel;
import com.dallator.eop.editor.util.ColorParser;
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

/**
 * Bean that opens the color dialog and copies the accepted color and the custom color list back
 * into its attributes.
 */
public class ColorChooserBean extends CustomBean {

  /**
   * Built on the first showDialog call and kept for later calls, so settings read on the first
   * call fix its layout.
   */
  protected ColorDialog dialog;

  EditorSettings application;

  /**
   * Standard colors, or the custom colors when custom colors only are requested. addCurrentColor
   * refuses to add a color already in it.
   */
  Vector palette = null;

  /**
   * Custom color list. The dialog's getColors clears and refills this same Vector in place.
   */
  Vector selectedColors = null;

  /**
   * Written by the swatch, hex and chooser listeners and read by showDialog after the modal dialog
   * returns. A null value stands for the automatic swatch.
   */
  Color selectedColor = Color.black;

  /**
   * Unboxed in the ColorDialog constructor, so the "automaticcolorenabled" attribute must be set
   * before the first showDialog.
   */
  Boolean automaticEnabled;

  Boolean showCustom;

  Boolean customColorsOnly;

  JButton automaticButton;

  JButton moreButton;

  /**
   * Reset to false before each showing. Set true only when a pick ends the dialog.
   */
  boolean accepted = false;

  boolean pending = false;

  /**
   * Holds the custom swatches. ensureSwatch appends whole rows of six to it.
   */
  JPanel customPanel = new PaddedPanel(0, 0, 0, 0);

  /**
   * Preferences key for the custom list. showDialog writes the list back only for "colordlg" and
   * "highlighttextbgcolor".
   */
  String propertyKey = "colordlg";

  /**
   * Returns null when no custom list has been loaded.
   */
  public String getSelectedColorsString() {
    return formatColors(selectedColors);
  }

  /**
   * Joins each color's packed ARGB int with commas and no trailing comma. For example, red then
   * white gives "-65536,-1", and an empty Vector gives "".
   */
  public String formatColors(Vector colors) {
    if (colors == null) {
      return null;
    }
    StringBuffer buffer = new StringBuffer();
    for (Iterator iter = colors.iterator(); iter.hasNext();) {
      Color color = (Color) iter.next();
      buffer.append(Integer.toString(color.getRGB()));
      if (iter.hasNext()) {
        buffer.append(",");
      }
    }
    return buffer.toString();
  }

  public void setPropertyKey(String s) {
    propertyKey = s;
  }

  public String getPropertyKey() {
    return propertyKey;
  }

  @Override
  public boolean showDialog() {
    // The first call reads every attribute and builds the dialog. Later calls only move it and
    // reset its selection.
    if (dialog == null) {
      Frame f = (Frame) getAttribute("frame");

      application = (EditorSettings) getAttribute("application");

      langBase = (LangBase) getAttribute("langbase");

      customColorsOnly = (Boolean) getAttribute("customcolorsonly");
      // With custom colors only, the custom list takes the place of the standard palette, and no
      // separate custom list is loaded.
      if (customColorsOnly != null && customColorsOnly.booleanValue()) {
        palette = (Vector) getAttribute("customcolors");
      } else {
        palette = (Vector) getAttribute("standardcolors");
        // Load custom colors stored under the property key
        if (application.getPreferences().getProperty(getPropertyKey()) != null) {
          selectedColors = new java.util.Vector();
          String[] s = application.getPreferences().getProperty(getPropertyKey()).split(",");
          for (int i = 0; i < s.length; i++) {
            try {
              // new Color(int) drops the alpha byte, so stored values read back as opaque colors.
              // Entries that do not parse are skipped rather than aborting the load.
              selectedColors.add(new Color(Integer.parseInt(s[i].trim())));
            } catch (Exception e) {
            }
          }
        } else {
          selectedColors = (Vector) getAttribute("customcolors");
        }
      }
      automaticEnabled = (Boolean) getAttribute("automaticcolorenabled");
      if (customColorsOnly != null && customColorsOnly.booleanValue()) {
        showCustom = Boolean.FALSE;
      } else {
        showCustom = Boolean.TRUE;
      }
      if (dialog == null)
        dialog = new ColorDialog(f, langBase.getString("COLOR"));

      // The "location" attribute is adjusted by preventOffScreen before the dialog is placed
      // there.
      Point p = CustomBean.preventOffScreen((Point) getAttribute("location"), dialog);
      dialog.setLocation(p.x, p.y);
      // Fills the custom swatches. This has to follow construction because setColors indexes into
      // the swatches the constructor created.
      if (showCustom && selectedColors != null) {
        dialog.setColors(selectedColors);
      }
      // The first showing takes a given "color" attribute as its current selection.
      selectedColor = (Color) getAttribute("color");
      // A null "color" is skipped here, so the preview keeps its initial state on the first
      // showing.
      if (selectedColor != null)
        dialog.setSelectedColor(selectedColor);
    } else {
      Point p = CustomBean.preventOffScreen((Point) getAttribute("location"), dialog);
      dialog.setLocation(p.x, p.y);
      // A reopened dialog takes the "color" attribute as its current selection.
      selectedColor = (Color) getAttribute("color");
      // On a reopen a null "color" reaches setSelectedColor, which shows it as black.
      dialog.setSelectedColor(selectedColor);
    }
    // Reset before showing, so a dialog closed with Escape or the window close leaves accepted
    // false.
    accepted = false;
    // Modal, so this call blocks until a listener or the Escape binding hides or disposes the
    // dialog.
    dialog.setVisible(true);
    if (accepted) {
      setAttribute("color", selectedColor);
      // Only these two keys are persisted, and only when the custom list is shown. A failed save is
      // ignored, and the chosen color is still set.
      if (showCustom && (getPropertyKey().equals("colordlg") || getPropertyKey().equals("highlighttextbgcolor"))) {
        try {
          application.getPreferences().setProperty(getPropertyKey(), formatColors(dialog.getColors()));
          // Applies the saved preferences right away, so the new custom list takes effect at once.
          application.applyCurrentPreferences();
        } catch (Exception e) {
        }
      }
    }
    if (showCustom && selectedColors != null) {
      // Runs whether or not a color was accepted, so colors added during a cancelled session are
      // still handed back.
      setAttribute("customcolors", dialog.getColors());
    }
    return accepted;
  }

  /**
   * Modal dialog holding the swatch grids and hex entry. Its listeners report a pick by setting
   * the outer selectedColor and accepted and then hiding the dialog.
   */
  class ColorDialog extends javax.swing.JDialog implements KeyListener {

    Color whiteSample = new Color(0xFFFFFF);

    JTextField hexField = new JTextField();

    String title = new String();

    ColorButton standardSwatch;

    ColorButton sampleSwatch;

    ColorButton currentSwatch;

    ColorButton placeholder;

    /**
     * Number of custom slots in use. These are always the first customCount entries of swatches,
     * and getColors reads only those.
     */
    int customCount = 0;

    /**
     * Custom slot count used for layout: the custom list's size, but never below 6.
     */
    int swatchCount = 6;

    /**
     * Custom swatches in grid order, including disabled filler swatches. Rows added by
     * ensureSwatch go on the end.
     */
    Vector swatches;

    /**
     * Maps each custom swatch built with a color to its position, used to look up a stored name on
     * hover.
     */
    Hashtable swatchIndex;

    GridBagConstraints constraints;

    JDialog moreDialog;

    JColorChooser colorChooser;

    /**
     * Lays out one GridBagLayout panel top to bottom. Constraints with gridwidth 0 (REMAINDER) end
     * a row.
     */
    ColorDialog(Frame f, String title) {
      super(f, title, true);
      addKeyListener(this);
      JPanel panel = new PaddedPanel(5, 5, 5, 5);
      int rows = 2, standardColumns = 7, standardRows = 0, standardColors = 0, customRows = 2;
      boolean givenStandardColors = false;

      // Adds a slot for the automatic swatch. For example, 40 palette colors with automatic
      // enabled give 41 slots, 6 rows of 7, and one disabled filler cell.
      standardColors = (palette != null ? palette.size() : 0);
      if (automaticEnabled.booleanValue())
        standardColors++;
      if (palette != null && standardColors != 0) {
        givenStandardColors = true;
        standardRows = standardColors / standardColumns + (standardColors % standardColumns == 0 ? 0 : 1);
        rows += standardRows + 1;
      }

      // Example: 14 custom colors give 14/6 = 2 remainder 2, so 3 rows. 20 colors give 4 rows, 24
      // swatches in all.
      swatchCount = (selectedColors != null ? selectedColors.size() : 6);
      swatchCount = (swatchCount < 6 ? 6 : swatchCount);
      customRows = swatchCount / 6 + (swatchCount % 6 == 0 ? 0 : 1);
      customRows = (customRows < 3 ? 3 : customRows);
      if (showCustom.booleanValue())
        rows += 3;

      GridBagLayout mainLayout = new GridBagLayout();
      constraints = new GridBagConstraints();
      panel.setLayout(mainLayout);

      if (givenStandardColors) {
        JLabel label = new JLabel(application.getLanguage().getString("STDCLR"));
        setCellConstraints(0, 1);
        mainLayout.setConstraints(label, constraints);
        panel.add(label);

        for (int i = 0; i < standardRows; i++) {
          for (int j = 0; j < standardColumns; j++) {
            int cur = i * standardColumns + j;

            // The automatic slot is always the last real slot, after every palette color. Its
            // swatch gets no color, so its getColor yields the null pick.
            if (cur == standardColors - 1 && automaticEnabled.booleanValue()) {
              // The last standard swatch has no color and stands for "automatic"
              standardSwatch = new ColorButton(application);
              standardSwatch.addMouseListener(new SwatchMouseListener(standardSwatch));
              standardSwatch.addKeyListener(new SwatchKeyListener(standardSwatch));
            } else {
              // Continue drawing the regular swatches
              if (standardColors > cur) {
                standardSwatch = new ColorButton(application);
                standardSwatch.setColor((Color) palette.elementAt(cur));
                standardSwatch.addMouseListener(new SwatchMouseListener(standardSwatch));
                standardSwatch.addKeyListener(new SwatchKeyListener(standardSwatch));
              } else {
                // Cells past the real slots are disabled black fillers that complete the last row
                // and have no listeners.
                standardSwatch = new ColorButton(application);
                standardSwatch.setColor(Color.black);
                standardSwatch.setEnabled(false);
              }
            }

            // The seventh column uses REMAINDER so the next swatch starts a new row.
            if (j == standardColumns - 1) {
              setCellConstraints(0, 1);
            } else {
              setCellConstraints(1, 1);
            }
            mainLayout.setConstraints(standardSwatch, constraints);
            panel.add(standardSwatch);
          }
        }
      }
      swatches = new Vector();
      swatchIndex = new java.util.Hashtable();

      if (showCustom)
      {
        // Create separator
        SeparatorPanel sep1 = new SeparatorPanel();
        sep1.setSize(6, 7);
        setCellConstraints(0, 1);
        constraints.insets = new Insets(3, 0, 3, 0);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        mainLayout.setConstraints(sep1, constraints);
        panel.add(sep1);

        JLabel label = new JLabel(application.getLanguage().getString("CUSTCLR"));
        setCellConstraints(0, 1);
        mainLayout.setConstraints(label, constraints);
        panel.add(label);

        GridBagLayout customLayout = new GridBagLayout();
        customPanel.setLayout(customLayout);

        int counter = 0;
        for (int i = 0; i < customRows; i++) {
          for (int j = 0; j < 6; j++) {
            int cur = counter;
            // Every cell starts black. Only cells within the custom list's size get listeners and
            // an index, and setColors later sets their colors and enables them.
            sampleSwatch = new ColorButton(application);
            sampleSwatch.setColor(Color.black);

            if (selectedColors != null && (selectedColors.size() - cur) > 0) {
              sampleSwatch.addMouseListener(new SwatchMouseListener(sampleSwatch));
              sampleSwatch.addKeyListener(new SwatchKeyListener(sampleSwatch));
              swatchIndex.put(sampleSwatch, new Integer(counter));
            }
            swatches.add(sampleSwatch);

            if (j == 5) {
              setCellConstraints(0, 1);
            } else {
              setCellConstraints(1, 1);
            }
            customLayout.setConstraints(sampleSwatch, constraints);
            customPanel.add(sampleSwatch);
            counter++;
          }
        }

        setCellConstraints(0, 1);
        // Viewport sized to 7 swatches wide and 3 tall. Longer lists scroll, and the vertical bar
        // always shows so the width stays fixed.
        JScrollPane customScroller = new JScrollPane(customPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        customScroller.setBorder(BorderFactory.createEmptyBorder());
        customScroller.setPreferredSize(new Dimension((int) sampleSwatch.getPreferredSize().getWidth() * 7, (int) sampleSwatch
            .getPreferredSize().getHeight() * 3));

        mainLayout.setConstraints(customScroller, constraints);
        panel.add(customScroller);

        // Create separator
        SeparatorPanel sep = new SeparatorPanel();
        setCellConstraints(0, 1);
        constraints.insets = new Insets(3, 0, 3, 0);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        sep.setSize(6, 7);
        mainLayout.setConstraints(sep, constraints);
        panel.add(sep);

        // Create Hex label
        JLabel hexLabel = new JLabel("Hex:  #");
        // The label spans two cells and the field four, so together they fill one row beside the
        // preview.
        setCellConstraints(2, 1);
        mainLayout.setConstraints(hexLabel, constraints);
        panel.add(hexLabel);

        hexField.addKeyListener(new HexKeyListener());
        hexField.getDocument().addDocumentListener(new HexDocumentListener());
        setCellConstraints(4, 1);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0, 0, 0, 2);
        mainLayout.setConstraints(hexField, constraints);
        panel.add(hexField);

        // Create current swatch
        currentSwatch = new ColorButton(application);
        currentSwatch.setColor(Color.darkGray);
        currentSwatch.setEnabled(false);
        setCellConstraints(0, 1);
        mainLayout.setConstraints(currentSwatch, constraints);
        panel.add(currentSwatch);

        // Create button that adds the current color to the custom colors
        automaticButton = new JButton(application.getLanguage().getString("ATCCLR"));
        automaticButton.addMouseListener(new AutomaticButtonMouseListener());
        automaticButton.addKeyListener(this);
        setCellConstraints(0, 1);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 0, 0, 0);
        mainLayout.setConstraints(automaticButton, constraints);
        panel.add(automaticButton);

        // Create button that opens the full color chooser
        moreButton = new JButton(application.getLanguage().getString("MORE_CLRS"));
        moreButton.addMouseListener(new MoreButtonMouseListener());
        moreButton.addKeyListener(this);
        setCellConstraints(0, 1);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 0, 0, 0);
        mainLayout.setConstraints(moreButton, constraints);
        panel.add(moreButton);
      }
      getContentPane().add(panel);
      // pack sizes the dialog from the grids once. It is not resizable, so rows added later show
      // only through the scroller.
      pack();
      setResizable(false);
      requestFocus();
    }

    /**
     * Resets every field the layout code touches, so a fill or inset set for one component does
     * not leak into the next. Callers set fill and insets after this call.
     */
    private void setCellConstraints(int gridWidth, int gridHeight) {
      constraints.ipadx = 0;
      constraints.ipady = 0;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.fill = GridBagConstraints.NONE;
      constraints.gridwidth = gridWidth;
      constraints.gridheight = gridHeight;
      constraints.insets = new Insets(0, 0, 0, 0);
    }

    @Override
    protected JRootPane createRootPane() {
      JRootPane rootPane = new JRootPane();
      KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      Action action = new AbstractAction() {
        public void actionPerformed(ActionEvent actionEvent) {
          dispose();
        }
      };
      InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
      inputMap.put(stroke, "dispose");
      rootPane.getActionMap().put("dispose", action);
      return rootPane;
    }

    /**
     * setText fires document events, so this also updates and enables the preview through
     * HexDocumentListener. The hex string's first character is dropped before the text goes into
     * the field.
     */
    public void setSelectedColor(Color c) {
      if (c == null) {
        c = Color.black;
      }
      if (showCustom.booleanValue())
        hexField.setText(ColorParser.toHexString(c).substring(1).toUpperCase());

      if (currentSwatch != null)
        currentSwatch.setColor(c);
    }

    /**
     * Rebuilds the outer selectedColors from the first customCount swatches, so the result
     * reflects colors added in this session.
     */
    public Vector getColors() {
      if (selectedColors == null) {
        selectedColors = new java.util.Vector();
      }
      selectedColors.removeAllElements();
      for (int i = 0; i < customCount; i++) {
        selectedColors.addElement(((ColorButton) swatches.elementAt(i)).getColor());
      }
      return selectedColors;
    }

    /**
     * Example: 20 colors make totalCusts 24. Swatches 0 to 19 are enabled with those colors, 20 to
     * 23 are disabled, and customCount becomes 20. Fewer than 18 colors still cover 18 cells.
     */
    public void setColors(Vector c) {
      customCount = 0;
      if (c != null) {
        int colors = c.size(), totalCusts = (colors > 18 ? colors : 18);
        // Round up to complete rows of six swatches
        if (totalCusts % 6 != 0) {
          totalCusts = (6 * (totalCusts / 6) + 6);
        }
        for (int i = 0; i < totalCusts; i++) {
          if (i < colors) {
            ((ColorButton) swatches.elementAt(i)).setEnabled(true);
            ((ColorButton) swatches.elementAt(i)).setColor((Color) c.elementAt(i));
            customCount++;
          } else {
            ((ColorButton) swatches.elementAt(i)).setEnabled(false);
          }
        }
      }
    }

    /**
     * Escape hides the dialog and leaves accepted false. Enter on the add button adds the preview,
     * and Enter or Space on the more button opens the chooser.
     */
    public void keyPressed(KeyEvent ke) {
      if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
        setVisible(false);
      else if (ke.getSource() == automaticButton && ke.getKeyCode() == KeyEvent.VK_ENTER)
        addCurrentColor();
      else if (ke.getSource() == moreButton && (ke.getKeyCode() == KeyEvent.VK_ENTER || (ke.getKeyCode() == KeyEvent.VK_SPACE)))
        showMoreColors();
    }

    public void keyReleased(KeyEvent ke) {
    }

    public void keyTyped(KeyEvent ke) {
    }

    /**
     * createDialog is modal, so show blocks until OK or Cancel has run the listener. The chooser
     * is disposed afterwards and rebuilt on the next call.
     */
    void showMoreColors() {
      colorChooser = new JColorChooser();
      ColorChooserActionListener listener = new ColorChooserActionListener();
      moreDialog = JColorChooser.createDialog(this, application.getLanguage().getString("MORE_CLRS"), true, colorChooser, listener, listener);
      Point p = CustomBean.preventOffScreen((Point) getAttribute("location"), this);
      moreDialog.setLocation(p);
      moreDialog.show();
      moreDialog.dispose();
    }

    /**
     * index is the number of enabled custom swatches. Example: with 18 slots enabled, index 18
     * appends a row of six, whose first swatch holds the preview color. With 5 enabled, index 5
     * reuses swatch 5.
     */
    void ensureSwatch(int index) {
      // Past the initial rows, a full row means a new row of swatches is appended
      if ((index % 6 == 0) && index >= 18) {
        ColorButton swatch;

        for (int i = 0; i < 6; i++) {
          swatch = new ColorButton(application);
          if (i == 0) {
            // Set the first item to the selected color
            swatch.setColor((Color) currentSwatch.getColor());
            swatch.addMouseListener(new SwatchMouseListener(swatch));
            swatch.addKeyListener(new SwatchKeyListener(swatch));
          } else {
            swatch.setColor(Color.black);
            swatch.setEnabled(false);
          }
          swatches.add(swatch);
          if (i == 5) {
            setCellConstraints(0, 1);
          } else {
            setCellConstraints(1, 1);
          }
          ((GridBagLayout) customPanel.getLayout()).setConstraints(swatch, constraints);
          customPanel.add(swatch);
        }
      } else {
        // Re-enable the swatch to make it accept input again
        ColorButton swatch = (ColorButton) swatches.elementAt(index);
        swatch.setEnabled(true);

        // Remove any old listeners
        MouseListener[] mouseListeners = swatch.getMouseListeners();
        KeyListener[] keyListeners = swatch.getKeyListeners();
        for (int i = 0; i < mouseListeners.length; i++) {
          if (mouseListeners[i] instanceof SwatchMouseListener) {
            swatch.removeMouseListener(mouseListeners[i]);
          }
        }
        for (int i = 0; i < keyListeners.length; i++) {
          if (keyListeners[i] instanceof SwatchKeyListener) {
            swatch.removeKeyListener(keyListeners[i]);
          }
        }

        // Add updated listeners
        swatch.addMouseListener(new SwatchMouseListener(swatch));
        swatch.addKeyListener(new SwatchKeyListener(swatch));

        // Set the color to the current selection
        swatch.setColor((Color) currentSwatch.getColor());
      }
    }

    /**
     * Adds the preview color as a new custom swatch unless it is already among the custom colors
     * or in the standard palette.
     */
    void addCurrentColor() {
      // Nothing to add until a color has been entered
      if (!currentSwatch.isEnabled())
        return;

      // Check to see that the item isn't currently shown in the list
      Color clr, cc = (Color) currentSwatch.getColor();
      boolean addClr = true;
      for (int i = 0; i < customCount; i++) {
        clr = (Color) ((ColorButton) swatches.elementAt(i)).getColor();
        if (clr.equals(cc)) {
          addClr = false;
          break;
        }
      }
      if (addClr && (ColorChooserBean.this.palette == null || !ColorChooserBean.this.palette.contains(cc))) {
        // Counts enabled swatches rather than using customCount, so the new color takes the first
        // disabled slot after the enabled ones.
        int enabledCount = 0;
        for (int i = 0; i < swatches.size(); i++) {
          if (((ColorButton) swatches.elementAt(i)).isEnabled()) {
            enabledCount++;
          }
        }
        ensureSwatch(enabledCount);
        // Counted after ensureSwatch so getColors includes the new swatch. validate lays out any
        // appended row.
        customCount++;
        dialog.validate();
      }
    }

    /**
     * Acts on press rather than click, unlike the more button, which acts on release.
     */
    protected class AutomaticButtonMouseListener extends MouseAdapter {

      @Override
      public void mousePressed(MouseEvent e) {
        addCurrentColor();
      }

    }

    protected class MoreButtonMouseListener extends MouseAdapter {

      @Override
      public void mouseReleased(MouseEvent e) {
        showMoreColors();
      }

    }

    /**
     * Restricts the hex field to at most six hex digits and turns Enter and Escape into accept and
     * cancel.
     */
    protected class HexKeyListener implements KeyListener {

      public void keyPressed(KeyEvent ke) {
        int key = ke.getKeyCode();

        if (key == KeyEvent.VK_TAB) {
          return;
        } else if (key == KeyEvent.VK_ENTER) {
          // Until a color has been entered the swatch only shows its placeholder.
          if (!currentSwatch.isEnabled())
            return;
          // The preview's color is used only if it is a Color, otherwise null. accepted is set
          // before hiding so showDialog sees the pick.
          Object obj = currentSwatch.getColor();
          selectedColor = whiteSample.getClass().isInstance(obj) ? (Color) obj : null;
          accepted = true;
          dialog.setVisible(false);
          return;
        } else if (key == KeyEvent.VK_ESCAPE) {
          dialog.setVisible(false);
          return;
        } else if (key == KeyEvent.VK_BACK_SPACE) {
          // Deletes the character before the caret directly and consumes the press, so the field's
          // own binding does not delete a second one. At caret 0 the removal throws and is
          // ignored.
          JTextField field = (JTextField) ke.getSource();
          Document doc = field.getDocument();
          if (doc.getLength() == 0) {
            return;
          }
          try {
            doc.remove(field.getCaretPosition() - 1, 1);
          } catch (Exception ex) {
          }
          ke.consume();
        }
      }

      public void keyReleased(KeyEvent ke) {
      }

      /**
       * Consuming a typed key keeps it out of the field. Past six characters a key is blocked
       * unless text is selected, since the key then replaces the selection.
       */
      public void keyTyped(KeyEvent ke) {
        char pressed = ke.getKeyChar();

        // At most six hex digits unless a selection gets replaced
        if (hexField.getText().length() >= 6
            && (hexField.getSelectedText() == null || (hexField.getSelectedText() != null && hexField.getSelectedText()
                .equalsIgnoreCase("")))) {
          ke.consume();
        }

        // Anything other than 0-9, a-f or A-F is consumed, including control characters.
        if ((pressed >= '0' && pressed <= '9') || (pressed >= 'a' && pressed <= 'f') || (pressed >= 'A' && pressed <= 'F')) {
          // OK.
        } else {
          ke.consume();
        }
      }

    }

    /**
     * Enter or Space on a focused swatch picks its color, null for the automatic swatch, and ends
     * the dialog as accepted.
     */
    protected class SwatchKeyListener extends KeyAdapter {

      ColorButton swatch;

      public SwatchKeyListener(ColorButton swatch) {
        this.swatch = swatch;
      }

      @Override
      public void keyPressed(KeyEvent keyEvent) {
        if ((keyEvent.getKeyCode() == KeyEvent.VK_ENTER) || (keyEvent.getKeyCode() == KeyEvent.VK_SPACE)) {
          if (swatch.getColor() == null) {
            selectedColor = null;
          } else {
            selectedColor = (Color) swatch.getColor();
          }
          accepted = true;
          setVisible(false);
        }
      }

    }

    /**
     * On hover, shows the swatch's name in the dialog title. On release, picks the swatch's color
     * and ends the dialog.
     */
    protected class SwatchMouseListener extends MouseAdapter {

      ColorButton swatch;

      String title = null;

      Object color = null;

      String hexName = null;

      public SwatchMouseListener(ColorButton swatch) {
        this.swatch = swatch;
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        // Only Color instances pass the isInstance check, so the colorless automatic swatch takes
        // the else branch.
        color = swatch.getColor();
        if (whiteSample.getClass().isInstance(color)) {
          title = null;
          // custom swatches look up their stored name by index
          if (swatchIndex.get(e.getSource()) != null) {
            // A custom swatch's index selects a stored name. When none is found, the localized
            // color name is used instead.
            title = application.getHistoryItem(((Integer) swatchIndex.get(e.getSource())).intValue());
          }

          if (title == null) {
            title = ColorParser.localizedColorName((Color) color, application.getLanguage());
          }

          // A name that is not already a hex string gets the hex code in front. For example, a red
          // swatch named "Red" would read "#FF0000 (Red)", assuming toHexString gives that form.
          if (!title.startsWith("#")) {
            hexName = ColorParser.toHexString((Color) color).toUpperCase();
            title = (hexName + " (" + title + ")");
          } else {
            title = title.toUpperCase();
          }
        } else {
          title = application.getLanguage().getString("COLOR_AUTOMATIC");
        }
        setTitle(title);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        // Restores the generic title when the pointer leaves, so the title shows a name only while
        // hovering a swatch.
        setTitle(application.getLanguage().getString("COLORS"));
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (swatch.getColor() == null) {
          selectedColor = null;
        } else {
          selectedColor = (Color) swatch.getColor();
        }
        accepted = true;
        setVisible(false);
      }
    }

    /**
     * Re-parses the hex text after every insert or removal so the preview follows each keystroke.
     */
    protected class HexDocumentListener implements DocumentListener {

      Color color;

      public void insertUpdate(DocumentEvent de) {
        updateColorFromHex();
      }

      public void removeUpdate(DocumentEvent de) {
        updateColorFromHex();
      }

      public void changedUpdate(DocumentEvent de) {
      }

      /**
       * Empty or unparsable text shows black, so a partial entry such as "F" previews black unless
       * parseHexColor accepts it.
       */
      void updateColorFromHex() {
        // parse hexField and show the color in the current swatch
        if (hexField.getText().length() == 0) {
          color = Color.black;
        } else {
          color = ColorParser.parseHexColor(hexField.getText());
          color = (color != null ? color : Color.black);
        }
        currentSwatch.setColor(color);
        // The swatch gets its listeners once, when the first text enables it.
        if (!currentSwatch.isEnabled()) {
          currentSwatch.addMouseListener(new SwatchMouseListener(currentSwatch));
          currentSwatch.addKeyListener(new SwatchKeyListener(currentSwatch));
        }
        currentSwatch.setEnabled(true);
      }
    }

    /**
     * Handles both OK and Cancel from the chooser. Either way it copies selectedColor into the hex
     * field and preview before returning to the main dialog.
     */
    protected class ColorChooserActionListener implements ActionListener {

      public void actionPerformed(ActionEvent ae) {
        // Matches the literal "OK" command or the localized OK text, ignoring case. Any other
        // command leaves accepted unchanged.
        if ("OK".equals(ae.getActionCommand())
            || ae.getActionCommand().equalsIgnoreCase(application.getLanguage().getString("BTN_OK"))) {
          selectedColor = colorChooser.getColor();
          accepted = true;
        } else if (ae.getActionCommand().equalsIgnoreCase(application.getLanguage().getString("BTN_CANCEL"))) {
          accepted = false;
        }
        dialog.setSelectedColor(selectedColor);
        dialog.setVisible(true);

        hexField.requestFocusInWindow();
      }

    }

    protected class DialogWindowListener extends WindowAdapter {

      @Override
      public void windowClosing(WindowEvent e) {
        setVisible(false);
      }

      @Override
      public void windowActivated(WindowEvent e) {
        accepted = false;
      }

      @Override
      public void windowDeactivated(WindowEvent e) {
      }

    }

  }
}
