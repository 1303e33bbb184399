/*
 * Edits the attributes of a horizontal rule through a modal Swing window. doDialog reads width,
 * size, align, noshade and color from the bean's attributes into form controls held by the outer
 * bean, shows the window, and on confirmation writes the values back. Where a value equals the
 * default the code assumes, it sets that attribute to null. The nested window lays out those
 * controls and sets the outer confirmed flag only after validateInput accepts the entries. A mouse
 * listener on the color button opens a separate color dialog, which is created once and kept in
 * colorDialog.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.bean.for_.popup.ColorSwatchButton;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.for_.popup.SpinnerButtons;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for specifying attribute values for &lt;hr&gt; elements
 */
public class HorizontalRuleDialog extends CustomBean {
  final int textColumns = 4;
  final int swatchColumns = 3;
  final int swatchRows = 3;
  /**
   * Serves as the upper bound for a percent width in validateInput and as the maximum of the size
   * spinner.
   */
  final int maxPercent = 100;
  protected HorizontalRuleWindow dialog = null;
  protected MessageDialog errorDialog = null;
  JComboBox widthUnitBox = new JComboBox();
  JTextField widthField = new JTextField("", textColumns);
  JTextField sizeField = new JTextField("", textColumns);
  JComboBox alignBox = new JComboBox();
  JCheckBox noshadeCheck = new JCheckBox();
  ColorSwatchButton colorChooser = null;
  CustomBean colorDialog = null;
  /**
   * Passed to createColorDialog when the color dialog is first built.
   */
  Hashtable dialogCache = null;
  EditorState application;
  /**
   * Set by the window when OK or Enter passes validation. It is reset before each showing, so a
   * cancelled or closed window returns false.
   */
  boolean confirmed = false;

  public HorizontalRuleDialog() {
    super();
  }

  @Override
  public boolean doDialog() {
    application = (EditorState) getAttribute("application");
    String colorString = null;
    Color color = null;
    Object o = getAttribute("color");
    colorString = (String) o;
    if (colorString != null) {
      // Only parsed when the attribute exists; otherwise the chooser shows the automatic entry
      // below.
      color = ColorNames.parseColor(colorString);
    }

    // Created once and reused. It must exist before the window below is built, because the window
    // constructor adds key and mouse listeners to it.
    if (colorChooser == null) {
      colorChooser =
          new ColorSwatchButton(application.getEditorBean(), (ColorScheme) getAttribute("windowsetting"),
              Color.black, "colorfull", 22, 22, swatchColumns, false);
    }
    if (colorString == null) {
      // A String value marks automatic color, and the write-back below tests for that type to
      // clear the attribute.
      colorChooser.setValue("Automatic");
    } else {
      colorChooser.setValue(color);
    }

    // Built on first use only. Its constructor also fills the unit and align combo boxes, and the
    // index selections below depend on those items being present.
    if (dialog == null) {
      dialog =
          new HorizontalRuleWindow(
              this,
              (Frame) getAttribute("frame"),
              ((LangBase) getAttribute("langbase")).getString("HRPT"));
    }

    dialog.setVisible(false);
    CustomBean.centerOnComponent((Frame) getAttribute("frame"), dialog);
    String width = (String) getAttribute("width");
    if (width == null) {
      widthField.setText("100");
      widthUnitBox.setSelectedIndex(0);
    } else {
      // Example: "50%" selects percent (index 0) and shows "50" once the last character is cut
      // off. "300" selects pixels (index 1) and shows "300" unchanged. A missing width shows 100
      // percent.
      if (width.indexOf("%") == -1) {
        widthUnitBox.setSelectedIndex(1);
        widthField.setText(width);
      } else {
        widthUnitBox.setSelectedIndex(0);
        width = width.substring(0, width.length() - 1);
        widthField.setText(width);
      }
    }
    String size = (String) getAttribute("size");
    if (size == null) {
      sizeField.setText("2");
    } else {
      sizeField.setText(size);
    }
    String align = (String) getAttribute("align");
    if (align == null) {
      // A missing or unrecognized alignment falls back to center.
      alignBox.setSelectedIndex(1);
    } else {
      if (align.equals("left")) {
        alignBox.setSelectedIndex(0);
      } else if (align.equals("center")) {
        alignBox.setSelectedIndex(1);
      } else if (align.equals("right")) {
        alignBox.setSelectedIndex(2);
      } else {
        alignBox.setSelectedIndex(1);
      }
    }
    String noshade = (String) getAttribute("noshade");
    // Any present value, whatever its text, checks the box.
    if (noshade == null) {
      noshadeCheck.setSelected(false);
    } else {
      noshadeCheck.setSelected(true);
    }
    confirmed = false;
    // The window is modal, so this call blocks until a handler disposes it; only then is confirmed
    // read.
    dialog.show();
    if (confirmed) {
      if (!widthField.getText().equals("")) {
        // 100 percent counts as the default and removes the attribute. So "100" in percent writes
        // null, "100" in pixels writes "100", and "40" in percent writes "40%".
        if ((widthUnitBox.getSelectedIndex() == 0) && !widthField.getText().equals("100")) {
          setAttribute("width", new String(widthField.getText() + "%"));
        } else if (widthUnitBox.getSelectedIndex() == 1) {
          setAttribute("width", new String(widthField.getText()));
        } else {
          setAttribute("width", null);
        }
      } else {
        setAttribute("width", null);
      }
      // A size of 2 is likewise treated as the default and stored as null.
      if (!sizeField.getText().equals("") && !sizeField.getText().equals("2")) {
        setAttribute("size", new String(sizeField.getText()));
      } else {
        setAttribute("size", null);
      }
      // The automatic entry is a String, so it clears the attribute; a Color is stored as a hex
      // string.
      if (colorChooser.getValue() instanceof String) {
        setAttribute("color", null);
      } else {
        setAttribute("color", ColorNames.toHexString((Color) colorChooser.getValue()));
      }
      String al = null;
      // Center maps to null, so a centered rule carries no align attribute.
      switch (alignBox.getSelectedIndex()) {
        case 0:
          al = "left";
          break;
        case 1:
          al = null;
          break;
        case 2:
          al = "right";
          break;
        default:
          al = null;
          break;
      }
      setAttribute("align", al);
      if (noshadeCheck.isSelected()) {
        setAttribute("noshade", "noshade");
      } else {
        setAttribute("noshade", null);
      }
    }
    return confirmed;
  }

  /**
   * Modal window that shows the outer bean's controls and reports its result only through
   * owner.confirmed. Closing it, pressing Escape or choosing Cancel all dispose it without setting
   * the flag.
   */
  static class HorizontalRuleWindow extends JDialog implements ActionListener, KeyListener {
    JButton okButton;
    JButton cancelButton;
    SpinnerButtons sizeSpinner;
    private final HorizontalRuleDialog owner;

    HorizontalRuleWindow(HorizontalRuleDialog owner, Frame frame, String title) {
      super(frame, title, true);
      this.owner = owner;
      okButton = null;
      cancelButton = null;
      // The spinner drives the size field directly.
      sizeSpinner = new SpinnerButtons(owner.sizeField);
      addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent we) {
          dispose();
        }
      });
      // The same listener is attached to the window and to every control, so Escape and Enter work
      // whichever one has focus.
      addKeyListener(this);
      sizeSpinner.setMaximum(owner.maxPercent);
      // Labels are padded with three spaces on each side, and actionPerformed trims them before
      // matching.
      okButton = new JButton("   " + ((LangBase) owner.getAttribute("langbase")).getString("BTN_OK")
          + "   ");
      cancelButton =
          new JButton("   " + ((LangBase) owner.getAttribute("langbase")).getString("BTN_CANCEL")
              + "   ");
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);
      owner.widthField.addKeyListener(this);
      owner.sizeField.addKeyListener(this);
      owner.widthUnitBox.addKeyListener(this);
      owner.alignBox.addKeyListener(this);
      owner.noshadeCheck.addKeyListener(this);
      sizeSpinner.addKeyListener(this);
      owner.colorChooser.addKeyListener(this);
      owner.colorChooser.addMouseListener(new ColorPickerListener(this, owner.colorChooser));

      // Item order fixes the indices used elsewhere: unit 0 is percent and 1 is pixels; align 0, 1
      // and 2 are left, center and right.
      owner.widthUnitBox.addItem(((LangBase) owner.getAttribute("langbase")).getString("P%"));
      owner.widthUnitBox.addItem(((LangBase) owner.getAttribute("langbase")).getString("PX"));
      owner.widthUnitBox.setSelectedIndex(0);
      owner.alignBox.addItem(((LangBase) owner.getAttribute("langbase"))
          .getString("LFT"));
      owner.alignBox.addItem(((LangBase) owner.getAttribute("langbase")).getString("CTR"));
      owner.alignBox.addItem(((LangBase) owner.getAttribute("langbase")).getString("RGT"));
      owner.alignBox.setSelectedIndex(0);

      // Each row pairs a label of width 1 with a component given REMAINDER, which ends that row in
      // the grid bag.
      GridBagLayout gbl = new GridBagLayout();
      GridBagConstraints gbc = new GridBagConstraints();
      getContentPane().setLayout(gbl);

      JLabel label = null;
      label = new JLabel(((LangBase) owner.getAttribute("langbase")).getString("HR_WDT"));
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(3, 3, 3, 0);

      gbc.weightx = 0.0;
      gbc.gridwidth = 1;
      gbl.setConstraints(label, gbc);
      getContentPane().add(label);

      FlowLayout buttonLayout = new FlowLayout(FlowLayout.LEFT);
      buttonLayout.setHgap(4);
      buttonLayout.setVgap(0);
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridwidth = GridBagConstraints.REMAINDER;

      JPanel wp = new JPanel(buttonLayout);
      wp.add(owner.widthField);
      wp.add(owner.widthUnitBox);
      gbl.setConstraints(wp, gbc);
      getContentPane().add(wp);

      label = new JLabel(((LangBase) owner.getAttribute("langbase")).getString("SIZE"));
      gbc.insets = new Insets(1, 3, 3, 0);

      gbc.weightx = 0.0;
      gbc.gridwidth = 1;
      gbl.setConstraints(label, gbc);
      getContentPane().add(label);

      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      wp = new JPanel(buttonLayout);
      wp.add(owner.sizeField);
      wp.add(sizeSpinner);
      gbl.setConstraints(wp, gbc);
      getContentPane().add(wp);

      label = new JLabel(((LangBase) owner.getAttribute("langbase")).getString("HR_ALIGN"));
      gbc.insets = new Insets(1, 3, 2, 0);
      gbc.fill = GridBagConstraints.NONE;

      gbc.weightx = 0.0;
      gbc.gridwidth = 1;
      gbl.setConstraints(label, gbc);
      getContentPane().add(label);

      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 0.0;
      gbc.insets = new Insets(0, 7, 0, 0);
      gbl.setConstraints(owner.alignBox, gbc);
      getContentPane().add(owner.alignBox);

      gbc.gridwidth = 1;
      gbc.weightx = 0.0;
      JPanel jp = null;
      label = new JLabel(((LangBase) owner.getAttribute("langbase")).getString("HR_COLOR"));
      gbc.insets = new Insets(3, 3, 3, 0);
      gbl.setConstraints(label, gbc);
      getContentPane().add(label);

      JPanel colorPanel = new JPanel(buttonLayout);
      colorPanel.add(owner.colorChooser);
      gbc.insets = new Insets(3, 3, 0, 0);
      gbc.weightx = 1.0;
      gbc.weighty = 400.0;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(colorPanel, gbc);
      getContentPane().add(colorPanel);

      owner.noshadeCheck.setLabel(((LangBase) owner.getAttribute("langbase"))
          .getString("HR_NOSHADE"));
      gbc.insets = new Insets(3, 3, 3, 0);
      gbl.setConstraints(owner.noshadeCheck, gbc);
      getContentPane().add(owner.noshadeCheck);

      JPanel okcancel = new JPanel();
      okcancel.setLayout(new FlowLayout(FlowLayout.CENTER));
      okcancel.add(okButton);
      okcancel.add(cancelButton);
      gbc.weightx = 0.0;
      gbc.weighty = 100.0;
      gbc.insets = new Insets(5, 5, 5, 0);
      gbl.setConstraints(okcancel, gbc);
      getContentPane().add(okcancel);

      pack();
      setResizable(false);
    }

    /**
     * A button's action command defaults to its label, so the trimmed command is compared
     * case-insensitively with the trimmed localized OK and Cancel texts. OK confirms only when
     * validation passes; otherwise the window stays open after the error message.
     */
    public void actionPerformed(ActionEvent ae) {
      String ofs = new String((ae).getActionCommand()).trim();
      String ottes;
      String ottis;
      ottes = new String(((LangBase) owner.getAttribute("langbase")).getString("BTN_OK"));
      ottis = new String(((LangBase) owner.getAttribute("langbase")).getString("BTN_CANCEL"));
      ottes = ottes.trim();
      ottis = ottis.trim();
      if (ofs.equalsIgnoreCase(ottes)) {
        if (validateInput()) {
          owner.confirmed = true;
          dispose();
        }
      } else if (ofs.equalsIgnoreCase(ottis)) {
        dispose();
      }
    }

    /**
     * When the color button is released, opens the color dialog just below it and copies the
     * chosen value back into the button.
     */
    protected static class ColorPickerListener extends MouseAdapter {
      ColorSwatchButton colorChooser;
      Color background;
      String caption;
      Object selectedColor;
      String tooltip;
      Point location;
      private final HorizontalRuleWindow window;

      public ColorPickerListener(HorizontalRuleWindow window, ColorSwatchButton colorChooser) {
        this.window = window;
        background = new Color(0x00ffffff);
        caption = null;
        selectedColor = null;
        tooltip = null;
        location = new Point();
        this.colorChooser = colorChooser;
      }

      @Override
      public void mouseReleased(MouseEvent me) {
        colorChooser.mouseExited(null);

        // Places the color dialog at the button's bottom-left corner in screen coordinates.
        location.x = colorChooser.getLocationOnScreen().x;
        location.y = colorChooser.getLocationOnScreen().y + colorChooser.getSize().height;

        Object cadaI = colorChooser.getValue();
        // When the button holds the automatic String, the dialog gets the value of getScript() as
        // its starting color instead.
        if (cadaI instanceof String) {
          cadaI = window.owner.application.getEditorCore().getScript();
        }

        // Spawn the dialog
        if (window.owner.colorDialog == null) {
          // Then create a new one
          window.owner.colorDialog = window.owner.application.getPrinter().createColorDialog(window.owner.dialogCache);
        }

        // These attributes are set on every opening, so a reused dialog sees the application's
        // current lists.
        window.owner.colorDialog.setAttribute("location", location);
        window.owner.colorDialog.setAttribute("standardcolors", window.owner.application.getColors());
        window.owner.colorDialog.setAttribute("customcolors", window.owner.application.getFontNames());
        window.owner.colorDialog.setAttribute("automaticcolorenabled", Boolean.TRUE);
        window.owner.colorDialog.setAttribute("customcolorsonly", window.owner.application.getVisible());
        window.owner.colorDialog.setAttribute("color", cadaI);

        // A null color from the dialog means automatic and is stored as the String that the
        // write-back in doDialog tests for.
        if ((window.owner.colorDialog != null) && window.owner.colorDialog.doDialog()) {
          // Then the selected color value is contained in attribute color
          Object newColor = window.owner.colorDialog.getAttribute("color");
          colorChooser.setValue(newColor == null ? "Automatic" : newColor);
        }

        // Copies the dialog's customcolors list back into the application only when getVisible()
        // is false.
        if (!window.owner.application.getVisible()) {
          window.owner.application.setFontNames((Vector) window.owner.colorDialog.getAttribute("customcolors"));
        }

      } // end mouseReleased

    } // end inner class ColorPickerListener

    /**
     * Enter on Cancel cancels. Enter on any other listened component acts like OK, validation
     * included.
     */
    public void keyPressed(KeyEvent ke) {
      if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      } else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
        if (ke.getComponent().equals(cancelButton)) {
          dispose();
        } else {
          if (validateInput()) {
            owner.confirmed = true;
            dispose();
          }
        }
      }
    }

    /**
     * Shows one error message for the first failed check and returns false. Both fields must parse
     * as integers. A percent width must lie in 0..100, a pixel width must be above 0, and the size
     * must not be negative. For example, 150 percent fails, 0 percent passes and 0 pixels fails.
     * An empty field fails the parse.
     */
    private boolean validateInput() {
      Integer widthInt = null;
      Integer sizeInt = null;
      try {
        widthInt = new Integer(owner.widthField.getText());
      } catch (NumberFormatException exe) {
        // Validate width property
        owner.errorDialog =
            new MessageDialog((EditorState) owner.getAttribute("application"),
                ((LangBase) owner.getAttribute("langbase")).getString("WTL"),
                ((LangBase) owner.getAttribute("langbase")).getString("WV"));
        owner.errorDialog.show();
        return false;
      }

      try {
        sizeInt = new Integer(owner.sizeField.getText());
      } catch (NumberFormatException exr) {
        // Validate size property
        owner.errorDialog =
            new MessageDialog((EditorState) owner.getAttribute("application"),
                ((LangBase) owner.getAttribute("langbase")).getString("WTL"),
                ((LangBase) owner.getAttribute("langbase")).getString("SV"));
        owner.errorDialog.show();
        return false;
      }

      // Now differentiate between percent and pixel
      if (owner.widthUnitBox.getSelectedIndex() == 0) { // Percent
        if ((widthInt.intValue() > owner.maxPercent) || (widthInt.intValue() < 0)) {
          // Validate width property
          owner.errorDialog =
              new MessageDialog((EditorState) owner.getAttribute("application"),
                  ((LangBase) owner.getAttribute("langbase")).getString("WTL"),
                  ((LangBase) owner.getAttribute("langbase")).getString("WLIP"));
          owner.errorDialog.show();
          return false;
        }
      } // End if (percent)
      else { // Pixel
        if (widthInt.intValue() <= 0) {
          // Validate width property
          owner.errorDialog =
              new MessageDialog((EditorState) owner.getAttribute("application"),
                  ((LangBase) owner.getAttribute("langbase")).getString("WTL"),
                  ((LangBase) owner.getAttribute("langbase")).getString("WP"));
          owner.errorDialog.show();
          return false;
        }
      }

      // Zero is accepted here, unlike a pixel width.
      if (sizeInt.intValue() < 0) {
        owner.errorDialog =
            new MessageDialog((EditorState) owner.getAttribute("application"),
                ((LangBase) owner.getAttribute("langbase")).getString("WTL"),
                ((LangBase) owner.getAttribute("langbase")).getString("HR_SP"));
        owner.errorDialog.show();
        return false;
      }
      return true;
    }

    public void keyReleased(KeyEvent ke) {
    }

    public void keyTyped(KeyEvent ke) {
    }

  }
}
