package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.WindowSettings;
import com.dallator.eop.editor.util.ImageFactory;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Custom bean showing the list properties dialog.
 *
 * @see com.dallator.eop.bean.custom.CustomBean
 * @see com.dallator.eop.bean.custom.CustomDialogUtil
 */
public class ListPropertyBean extends CustomBean {

  /**
   * Reference to the editor bean.
   */
  protected EditorBean bean = null;

  /**
   * Window settings of the editor.
   */
  protected WindowSettings windowSettings = null;
  
  /**
   * List attributes.
   */
  Map listAttributes;

  /**
   * Item attributes.
   */
  Map itemAttributes;

  /**
   * Show the list properties dialog.
   *
   * @return true if the dialog was confirmed
   */
  public boolean showDialog() {
    // The langbase, bean, listAttributes and itemAttributes attributes must be present; they are
    // used without null checks, and bean must also be a Component.
    Frame parent = (Frame)  getAttribute("frame");
    bean = (EditorBean) getAttribute("bean");
    windowSettings = (WindowSettings) getAttribute("windowsetting");
    listAttributes = (Map) getAttribute("listAttributes");
    itemAttributes = (Map) getAttribute("itemAttributes");

    LangBase langBase = (LangBase) getAttribute("langbase");
    String title = langBase.getString("LISTPROPERTIES_TTL");
    // The dialog constructor reads bean, listAttributes and itemAttributes from this object, so
    // they have to be assigned before it is built.
    ListDialog dialog = new ListDialog(this, parent, title);
    dialog.setVisible(false);

    // Center the dialog on the parent frame.
    CustomDialogUtil.centerOnComponent(parent, dialog);
    // The dialog is modal, so this blocks until one of the handlers disposes it; confirmed is read
    // only afterwards.
    dialog.setVisible(true);
    if (dialog.confirmed) {
      // Tab 0 holds the bullet buttons, so any other selected tab means an ordered list.
      setAttribute("listOrdered", dialog.tabbedPane.getSelectedIndex() == 0 ? Boolean.FALSE : Boolean.TRUE);
      // kind is the selected button's action command: "" for the default button, "1", "i", "I",
      // "a" or "A" for numbering, "circle", "disc" or "square" for bullets.
      listAttributes.put("type", dialog.startField.kind);
      // Both values are stored as decimal text whatever the display style, e.g. "xiv" in a roman
      // field is stored as "14"; an empty or unparsable field stores "".
      listAttributes.put("start", dialog.startField.valueText());
      itemAttributes.put("value", dialog.valueField.valueText());
    }

    return dialog.confirmed;
  }

  /**
   * The UI for setting properties of the new list.
   */
  protected static class ListDialog extends JDialog implements ChangeListener, ActionListener, ItemListener {
    /**
     * Set only by OK, by Enter on anything but Cancel, or by a double click on a list button;
     * every other way of closing leaves it false.
     */
    boolean confirmed;
    protected final ListField startField;
    protected final ListField valueField;
    final ButtonGroup numberGroup;
    final ButtonGroup bulletGroup;
    final JTabbedPane tabbedPane;
    final JButton cancelButton;
    final JButton okButton;
    private final Boolean ordered;
    private JToggleButton numberDefault;
    private JToggleButton bulletDefault;
    /**
     * True once a button of the panel being built has been selected; preset for the panel of the
     * other list type so that no button is preselected there.
     */
    private boolean initialSelection;
    /**
     * Scratch list filled by createButton and copied into bulletButtons or numberButtons; it is
     * cleared before and after each panel.
     */
    private final ArrayList buttonList;
    private final String defaultLabel;
    private final Image defaultImage;
    private final Dimension buttonSize;
    private final StringBuffer iconPath;
    private final GridBagConstraints constraints;
    JToggleButton[] bulletButtons;
    JToggleButton[] numberButtons;
    private final FocusListener focusHandler;
    private Color selectionColor;
    private final KeyListener keyHandler;
    private final MouseListener mouseHandler;
    private final ListPropertyBean owner;

    /**
     * Initialize a new list properties dialog.
     */
    public ListDialog(ListPropertyBean listBean, Frame frame, String title) {
      super(frame, title, true);

      owner = listBean;
      this.numberGroup = new ButtonGroup();
      this.bulletGroup = new ButtonGroup();
      this.buttonList = new ArrayList();
      this.defaultLabel = ((LangBase) listBean.getAttribute("langbase")).getString("LISTDEFAULT");
      this.defaultImage = ImageFactory.createTextImage((Component) listBean.getAttribute("bean"),
                                                       this.defaultLabel, new Font("arial", Font.PLAIN, 12),
                                                       Color.BLACK, Color.WHITE, 92, 100);
      this.buttonSize = new Dimension(100, 108);
      // Directory prefix for the icon resources; createButton appends a file name and truncates it
      // back afterwards.
      this.iconPath = new StringBuffer("com/dallator/eop/bean/icons/");
      this.focusHandler = new FocusHandler(this);

      KeyHandler keyHandler = new KeyHandler(this);
      this.keyHandler = keyHandler;
      this.mouseHandler = new MouseHandler(this);

      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      this.constraints = new GridBagConstraints();
      this.constraints.insets = new Insets(4,4,4,4);
      this.constraints.fill = GridBagConstraints.HORIZONTAL;
      this.valueField = new ListField(listBean, (String) listBean.itemAttributes.get("value"), 8);
      this.valueField.addKeyListener(keyHandler);
      this.startField = new ListField(listBean, (String) listBean.listAttributes.get("start"), 8);
      this.startField.addKeyListener(keyHandler);
      // Only Boolean.TRUE counts as ordered, so a missing attribute opens the bullet tab. Both
      // fields get the stored type, but their display style switches only for an ordered list.
      this.ordered = (Boolean) listBean.getAttribute("listOrdered");

      // Initialize fields.
      this.startField.setKind(this.valueField.setKind((String) listBean.listAttributes.get("type"),
                                                      Boolean.TRUE.equals(this.ordered)),
                              Boolean.TRUE.equals(this.ordered));

      // Create UI.
      JPanel numberPanel = createNumberPanel();
      // Both panel builders need startField.kind to be set already, because it decides which
      // button is preselected.
      JPanel bulletPanel = createBulletPanel();
      this.tabbedPane = new JTabbedPane();
      // The bullet tab must stay at index 0; showDialog, stateChanged, KeyHandler and FocusPolicy
      // all treat index 0 as the bullet list.
      this.tabbedPane.addTab(((LangBase) listBean.getAttribute("langbase")).getString("LISTPROPUL"), bulletPanel);
      this.tabbedPane.addTab(((LangBase) listBean.getAttribute("langbase")).getString("LISTPROPOL"), numberPanel);
      getContentPane().add(tabbedPane, BorderLayout.CENTER);

      // Select proper list type.
      if (Boolean.TRUE.equals(ordered)) {
        // The tab is selected before the change listener is added, so stateChanged does not run
        // during construction.
        this.tabbedPane.setSelectedIndex(1);
      }

      // Add an event listener for switching between list types.
      this.tabbedPane.addChangeListener(this);
      tabbedPane.addKeyListener(keyHandler);

      // Create buttons.
      JPanel panel = new JPanel();
      okButton = new JButton(((LangBase) listBean.getAttribute("langbase")).getString("BTN_OK"));
      okButton.addKeyListener(keyHandler);
      panel.add(okButton);
      cancelButton = new JButton(((LangBase) listBean.getAttribute("langbase")).getString("BTN_CANCEL"));
      cancelButton.addKeyListener(keyHandler);
      panel.add(cancelButton);
      getContentPane().add(panel, BorderLayout.SOUTH);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);

      // Finish properties.
      super.setResizable(false);
      super.pack();

      // FocusPolicy captures the tab pane, both buttons and both fields when it is constructed, so
      // it is installed only after all of them exist.
      setFocusTraversalPolicy(new FocusPolicy(this));
    }

    /**
     * Create a list item choice button for a given icon.
     *
     * @param fileName the name of the icon file
     * @param predefinedImage a predefined image, or null to load the icon file
     * @param action the button/action command for this list type
     * @param buttonGroup the button group to add this button to
     * @return the button instance
     */
    private JToggleButton createButton(String fileName, Image predefinedImage,
                                       String action, ButtonGroup buttonGroup) {
      if (null == predefinedImage) {
        // iconPath is shared between buttons, so the file name is appended only for this load and
        // the length is restored, e.g. "com/dallator/eop/bean/icons/" + "uldisc.gif".
        int length = this.iconPath.length();
        predefinedImage = ImageLoader.loadImage(owner.bean, this.iconPath.append(fileName).toString(), 0, 0, owner.bean.getCodeBase());
        this.iconPath.setLength(length);
      }
      JToggleButton button = new ListItemButton(this, new ImageIcon(predefinedImage));
      button.setBorder(BorderFactory.createLineBorder(Color.black));
      button.setBackground(Color.white);
      button.setBorderPainted(true);
      button.setPreferredSize(this.buttonSize);
      button.setActionCommand(action);
      button.addKeyListener(this.keyHandler);
      button.addMouseListener(this.mouseHandler);
      button.addFocusListener(this.focusHandler);
      button.addItemListener(this);
      if (!this.initialSelection) {
        // The item listener is already attached, so this selection paints the highlight. The
        // button joins its group only afterwards, so the listener does not see it as a number
        // button and setKind only stores the kind.
        button.setSelected(this.initialSelection = action.equals(startField.kind));
      }
      buttonGroup.add(button);
      this.buttonList.add(button);

      return button;
    }

    /**
     * Initializes the button panel for bullet lists.
     */
    private JPanel createBulletPanel() {
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());

      // On an ordered list no bullet button is preselected.
      this.initialSelection = Boolean.TRUE.equals(this.ordered);
      this.buttonList.clear();

      // The bullets form rows of three: default, circle, disc, then square on the next row.
      this.constraints.gridwidth = 1;
      // The default button's action is "", which matches a missing or empty list type.
      panel.add(this.bulletDefault = createButton(null, this.defaultImage, "", this.bulletGroup), this.constraints);
      panel.add(createButton("ulcircle.gif", null, "circle", this.bulletGroup), this.constraints);
      this.constraints.gridwidth = GridBagConstraints.REMAINDER;
      panel.add(createButton("uldisc.gif", null, "disc", this.bulletGroup), this.constraints);
      this.constraints.gridwidth = 1;
      panel.add(createButton("ulsquare.gif", null, "square", this.bulletGroup), this.constraints);

      // Store bullet buttons.
      if (!this.initialSelection && !Boolean.TRUE.equals(this.ordered)) {
        // No bullet matched the stored type on an unordered list, so the default button is used.
        this.bulletDefault.setSelected(true);
      }
      // The array keeps layout order, which KeyHandler relies on for arrow movement.
      this.bulletButtons = new JToggleButton[this.buttonList.size()];
      this.buttonList.toArray(this.bulletButtons);
      this.buttonList.clear();

      return panel;
    }

    /**
     * Initializes the button panel for numbered lists.
     */
    private JPanel createNumberPanel() {
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());

      // Sort buttons into groups.
      JPanel numeralPanel = new JPanel();
      numeralPanel.setLayout(new GridBagLayout());

      // On an unordered list no number button is preselected.
      this.initialSelection = !Boolean.TRUE.equals(this.ordered);
      this.buttonList.clear();

      // Each button spans two columns, and REMAINDER ends a row after three buttons, giving two
      // rows of three.
      this.constraints.gridwidth = 2;
      numeralPanel.add(this.numberDefault = createButton(null, this.defaultImage, "", this.numberGroup), this.constraints);
      numeralPanel.add(createButton("oldecimal.gif", null, "1", this.numberGroup), this.constraints);
      this.constraints.gridwidth = GridBagConstraints.REMAINDER;
      numeralPanel.add(createButton("olromanlower.gif", null, "i", this.numberGroup), this.constraints);
      this.constraints.gridwidth = 2;
      numeralPanel.add(createButton("olromanupper.gif", null, "I", this.numberGroup), this.constraints);
      numeralPanel.add(createButton("olalphalower.gif", null, "a", this.numberGroup), this.constraints);
      this.constraints.gridwidth = GridBagConstraints.REMAINDER;
      numeralPanel.add(createButton("olalphaupper.gif", null, "A", this.numberGroup), this.constraints);

      // Store number buttons.
      if (!this.initialSelection && Boolean.TRUE.equals(this.ordered)) {
        // No numbering style matched the stored type on an ordered list, so the default button is
        // used.
        this.numberDefault.setSelected(true);
      }
      this.numberButtons = new JToggleButton[this.buttonList.size()];
      this.buttonList.toArray(this.numberButtons);
      this.buttonList.clear();

      // Layout frame with embedded button panel.
      Insets insets = this.constraints.insets;
      // The nested panel is added without insets because its buttons already carry their own
      // 4-pixel insets; the shared insets are restored right after.
      this.constraints.insets = new Insets(0, 0, 0, 0);
      panel.add(numeralPanel, this.constraints);
      this.constraints.insets = insets;

      this.constraints.gridwidth = 1;
      panel.add(new JLabel(((LangBase) owner.getAttribute("langbase")).getString("LISTPROPNUMBER")), this.constraints);
      this.constraints.gridwidth = GridBagConstraints.REMAINDER;
      panel.add(new JSeparator(), this.constraints);
      JPanel fieldPanel = new JPanel();
      fieldPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      fieldPanel.add(new JLabel(((LangBase) owner.getAttribute("langbase")).getString("LISTPROPSTART")));
      fieldPanel.add(startField);
      fieldPanel.add(new JLabel(((LangBase) owner.getAttribute("langbase")).getString("LISTPROPVALUE")));
      fieldPanel.add(valueField);
      panel.add(fieldPanel, this.constraints);

      return panel;
    }

    /**
     * Catch "list type changed" events.
     * @param event the signaling event
     */
    public void stateChanged(ChangeEvent event) {
      JToggleButton buttonInstance = bulletDefault;
      ButtonGroup buttonGroup = bulletGroup;
      boolean useNumberType = 0 != tabbedPane.getSelectedIndex();
      if (useNumberType) {
        buttonInstance = this.numberDefault;
        buttonGroup = this.numberGroup;
      }

      // Ensure that there is always a selected button in each panel.
      ButtonModel model = buttonGroup.getSelection();
      // Switching tabs fires no item event, so the kind of the tab's selected button is applied
      // here. With no selection, selecting the default button fires itemStateChanged, which
      // applies it instead.
      if (null == model) {
        buttonInstance.getModel().setSelected(true);
      }
      else {
        this.startField.setKind(this.valueField.setKind(model.getActionCommand(), useNumberType), useNumberType);
      }
      tabbedPane.requestFocusInWindow();
    }

    /**
     * Catch item selection events, initiates setting of field kinds.
     * @param event the signaling event
     */
    public void itemStateChanged(ItemEvent event) {
      JToggleButton source = (JToggleButton) event.getSource();
      if (source.isSelected()) {
        // Only number buttons switch the fields' display style; for bullet kinds the kind is only
        // stored.
        boolean useNumberType = this.numberGroup.isSelected(source.getModel());
        this.startField.setKind(this.valueField.setKind(source.getActionCommand(), useNumberType), useNumberType);

        // Color the list item background according to item selection color.
        if (null == this.selectionColor) {
          this.selectionColor = UIManager.getColor("Tree.selectionBackground");
          // The colour is darkened when its squared distance from white is below 9075 = 3 * 55 *
          // 55. For example (210,210,210) gives 3 * 45 * 45 = 6075 and leaves 3000, so it is
          // darkened; (200,200,200) gives exactly 9075 and is kept.
          int limit = 9075;
          int difference = 255 - selectionColor.getBlue();
          limit -= difference * difference;
          difference = 255 - selectionColor.getGreen();
          limit -= difference * difference;
          difference = 255 - selectionColor.getRed();
          limit -= difference * difference;
          if (0 < limit) {
            // Selection color is close to white, darken it so it stays visible.
            this.selectionColor = this.selectionColor.darker();
          }
        }
        source.setBackground(this.selectionColor);
      }
      else {
        ((JToggleButton) event.getSource()).setBackground(Color.white);
      }
    }

    /**
     * Catch "dialog button pressed" events.
     * @param event the signaling event
     */
    public void actionPerformed(ActionEvent event) {
      // Cancel only disposes the dialog, leaving confirmed false.
      if ((event.getSource()).equals(okButton)) {
        this.confirmed = true;
      }
      dispose();
    }

    /**
     * A replacement for JToggleButton which paints a frame in its background color.
     */
    static class ListItemButton extends JToggleButton {
      private Color background;
      private final ListDialog dialog;

      public ListItemButton(ListDialog owner, Icon icon) {
        super(icon);
        this.dialog = owner;
      }

      public void paint(Graphics g) {
        super.paint(g);
        if (null != this.background) {
          Color oldColor = g.getColor();
          g.setColor(this.background);
          // Draws four nested one-pixel rectangles at insets 5, 4, 3 and 2 on every side, a
          // 4-pixel frame inside the line border; on a 100x108 button the outermost is drawRect(2,
          // 2, 95, 103).
          int n = 6;
          int s = n + n + 1;
          for (int i = n - 2; i-- > 0; ) g.drawRect(--n,n,getWidth() - (s -= 2),getHeight() - s);
          g.setColor(oldColor);
        }
      }

      public void setBackground(Color c) {
          // Only the Color.WHITE instance, which itemStateChanged uses on deselection, clears the
          // frame, since the test compares references.
          this.background = Color.WHITE == c ? null : c;
          super.setBackground(c);
      }
    }
  }

  /**
   * A document to filter digit, character or roman numberals used for the start/value fields.
   */
  protected static class NumeralDocument extends PlainDocument {
    // If true this is a roman numerals document, else a document filtered by the given pattern.
    private final boolean letterMode;

    // Filter for different input input contents.
    private final Pattern filter;

    // Strict input mode flag.
    private static final boolean strict = true;

    // Roman digit characters. First index selects the unit (0) or five (1) character, second is
    // the decimal digit position; '!' stands for the missing five-thousand character.
    private static final char[][] ROMAN_DIGITS = { { 'I', 'X', 'C', 'M' },
                                                   { 'V', 'L', 'D', '!' } };


    /**
     * Creates a replacement document for the start/value text fields.
     *
     * @param roman when true creates a roman numbers document, else filters with digitFilter
     * @param digitFilter pattern of the characters to remove when roman is false
     * @param turnOffStrictMode parameter ignored
     */
    protected NumeralDocument(boolean roman, String digitFilter, Boolean turnOffStrictMode) {
      this.letterMode = roman;
      if (roman) {
        // Keeps only Roman digit letters in either case; any other character splits the input.
        this.filter = Pattern.compile("[^CDLMVXIcdlmvxi]+");
      }
      else {
        this.filter = Pattern.compile(digitFilter);
      }
    }

    /**
     * Inserts the specified string.
     * @param offset insertion position
     * @param str inserted string
     * @param attrs attributes
     */
    public void insertString(int offset, String str, AttributeSet attrs) {
      boolean success = false;
      try {
        // split drops the filtered characters, e.g. "1a2" with "[^0-9]+" gives "1" and "2".
        String[] parts = this.filter.split(str);
        if (this.letterMode) {
          int cnt = parts.length;
          if (0 < cnt) { // If the filter left any parts ...
            StringBuffer toTest = new StringBuffer();
            for (int i = 0; cnt > i; ++i) {
              toTest.append(parts[i]);
            }
            if (str.length() > toTest.length()) { // If illegal characters found ...
              str = toTest.toString(); // Insert parsable string parts only.
            }
            String content = getText(0, getLength());
            toTest.insert(0, content.substring(0,offset)); // Prepend contents before insertion point.
            toTest.append(content.substring(offset)); // Append contents after insertion point.
            // The whole resulting text must parse as a positive Roman number, otherwise nothing is
            // inserted. For example "X" plus "iv" at offset 1 tests "Xiv" = 14 and is accepted;
            // "X" plus "m" tests "Xm" = -1 and beeps.
            if (0 < parseRoman(toTest)) { // If input results a parsable roman numerals string ...
              super.insertString(offset, str, attrs); // Append legal roman numeral characters.
              success = true;
            }
          }
        }
        else {
          // Insert the parts left by the filter, last part first.
          for (int cnt = parts.length - 1; 0 <= cnt; --cnt) {
            // Inserting each part at the same offset in reverse order restores their order: "2"
            // goes in first, then "1" before it, giving "12".
            super.insertString(offset, parts[cnt], attrs);
            success = true;
          }
        }
      }
      catch(BadLocationException ignored) {}

      // Beep when nothing was inserted.
      if (!success) {
        Toolkit.getDefaultToolkit().beep();
      }
    }

    /**
     * Does nothing.
     */
    private void resetDocument() {
    }

    /**
     * Converts a number to a standard Roman numeral,
     * valid values for number are between 1 an 3999 inclusive,
     * else just an empty string is returned.
     *
     * @param number value to convert
     * @param lowerCase selects lowercase/uppercase Roman digits
     * @return the Roman numeral as StringBuffer
    */
    protected static final StringBuffer toRoman(int number, boolean lowerCase) {
      StringBuffer roman = new StringBuffer();
      // Thousands never exceed 3, so the missing five-thousand character is never needed and a 4
      // or 9 never occurs in the thousands.
      if (0 < number && number < 4000) {
        // Highest decimal position (thousands).
        int digit = 3;
        // Create an offset for setting lowercase characters.
        int offset = (lowerCase ? ('a' - 'A') : 0);
        // Value of a decimal place.
        int x = 1000;
        for (int d = digit; 0 <= d; --d, x /= 10) {
          // number has already been reduced below 10 * x, so this is the digit at this position;
          // e.g. 1994 gives 1, 9, 9, 4 and "MCMXCIV".
          int mod10 = number / x;
          if (0 < mod10) {
            if (9 == mod10) {
              // Digit 9: unit before the next higher unit.
              roman.append( ((char) (ROMAN_DIGITS[0][d] + offset)) ).
                  append( ((char) (ROMAN_DIGITS[0][d+1] + offset)) );
            }
            else if (4 == mod10) {
              // Digit 4: unit before the five.
              roman.append( ((char) (ROMAN_DIGITS[0][d] + offset)) ).
                  append( ((char) (ROMAN_DIGITS[1][d] + offset)) );
            }
            else {
              if (5 <= mod10) {
                // Append the five.
                roman.append( ((char) (ROMAN_DIGITS[1][d] + offset)) );
                mod10 -= 5;
              }
              while (0 < mod10--) {
                // Append the units.
                roman.append( ((char) (ROMAN_DIGITS[0][d] + offset)) );
              }
            }
          }
          number %= x;
        }
      }
      return roman;
    }

    /**
     * Converts a Roman numeral to a number.
     *
     * @param roman Roman numeral
     * @return converted number, or -1 if the numeral is invalid
    */
    protected static final int parseRoman(CharSequence roman) {
      // Returns 0 for an empty string, and -1 when characters are left over or a unit repeats more
      // than three times. Positions must appear from thousands down, e.g. "MCMXCIV" reads 1000 +
      // 900 + 90 + 4 = 1994.
      int number = 0;
      // Value of a decimal place.
      int x = 1000;
      // Pointer into digit string.
      int p = 0;
      int n = roman.length();
      for (int dec = 3; 0 <= dec; --dec, x /= 10) {
        if (n <= p) {
          break;
        }
        boolean hasV = false;
        char vx;
        char rc;
        // Fives are checked only below the thousands, because there is no five-thousand character;
        // lower case matches after subtracting the case offset.
        if (3 > dec && ((vx = ROMAN_DIGITS[1][dec]) == (rc = roman.charAt(p)) || vx == rc - ('a' - 'A'))) {
          number += 5 * x;
          ++p;
          hasV = true;
        }
        // Count the unit characters of this position.
        char c = ROMAN_DIGITS[0][dec];
        int cnt = 0;
        while (p < n && (c == (rc = roman.charAt(p)) || c == rc - ('a' - 'A'))) {
          number += x;
          ++p;
          ++cnt;
        }
        if (3 < cnt) {
          // More than three equal units are invalid.
          number = -1;
          break;
        }

        // Retrieve a potential pending subtractive value ...
        if (!hasV && 1 == cnt && 3 > dec && p < n) {
          rc = roman.charAt(p);
          if ('Z' < rc) {
            rc -= ('a' - 'A');
          }
          if (rc == ROMAN_DIGITS[0][dec+1]) {
            // ... unit before the next higher unit, 9 * x in total.
            number += 8 * x;
            ++p;
          }
          else if (rc == ROMAN_DIGITS[1][dec]) {
            // ... unit before the five, 4 * x in total.
            number += 3 * x;
            ++p;
          }
        }
      }
      if (p < n) {
        // Characters left after the units position.
        number = -1;
      }
      return number;
    }
  }

  /**
   * A text field able to parse and display digits, roman numerals and letter enumerations.
   *
   */
  protected static class ListField extends JTextField {
    NumeralDocument numericDocument;
    NumeralDocument alphaDocument;
    NumeralDocument romanDocument;
    protected String kind;

    private final ListPropertyBean owner;

    protected ListField(ListPropertyBean listBean, String text, int columns) {
      // The field starts with the digits-only document; the letter and roman documents are created
      // on first use and kept afterwards.
      super(new NumeralDocument(false, "[^0-9]+", null), text, columns);
      owner = listBean;
      // Retrieve the default field document.
      numericDocument = (NumeralDocument) getDocument();
      kind = "";
    }

    /**
     * Sets the value display mode for this list field.
     *
     * @param kind "1": digits, "i" or "I": Roman numerals, "a" or "A": letter enumerated values
     * @param enabled whether to switch the display style; when false only the kind is stored
     * @return the list field kind in use
     */
    protected String setKind(String kind, boolean enabled) {
      if (null == kind) {
        kind = "";
      }
      if (enabled && (this.kind != kind)) {
        String prevText = "";
        int m = -1;
        boolean useLowerCase = false;
        // Value display type changed, so we have to display the new value.
        if ("A".equals(kind) || (useLowerCase = "a".equals(kind))) {
          if (alphaDocument != getDocument()) {
            // The value is parsed before setDocument, because parseValue picks its parser from the
            // current document.
            m = parseValue();
            // Create the letter document on first use.
            if (null == alphaDocument) {
              alphaDocument = new NumeralDocument(false, "[^A-Za-z]+", null);
            }
            setDocument(alphaDocument);
          }
          else {
            // Same enumeration style, so just retrieve value.
            prevText = getText();
          }
        }
        else if ("I".equals(kind) || (useLowerCase = "i".equals(kind))) {
          if (romanDocument != getDocument()) {
            m = parseValue();
            // Create the roman numerals document on first use.
            if (null == romanDocument) {
              romanDocument = new NumeralDocument(true, null, null);
            }
            setDocument(romanDocument);
          }
          else {
            // Same enumeration style, so just retrieve value.
            prevText = getText();
          }
        }
        else if (numericDocument != getDocument()) {
          m = parseValue();
          // Switch back to the digits document.
          setDocument(numericDocument);
        }
        // m stays -1 only when the document was not switched. Otherwise the old value is rewritten
        // in the new style, and a value of 0 (empty or unparsable) clears the field.
        if (0 <= m) {
          // Show the parsed value in the new style.
          setNumberText(m, useLowerCase);
        }
        else if (0 < prevText.length()) {
          // With the same letter or roman document, only the case may change, so the existing text
          // is re-cased, e.g. "xiv" becomes "XIV" for kind "I".
          if (numericDocument != getDocument()) {
            // Distinguish upper and lower case presentation.
            setText(useLowerCase ? prevText.toLowerCase() : prevText.toUpperCase());
          }
        }
      }
      // Returning the stored kind lets callers pass it straight on to the other field.
      return this.kind = kind;
    }

    /**
     * Does nothing.
     */
    private void resetDocument() {
    }

    /**
     * This method returns the current numeric value of the list field.
     * @return the int list item index, or 0 for none
     */
    public int parseValue() {
      int m = 0;
      String txt = getText().trim();
      try {
        if (0 < txt.length()) {
          if (alphaDocument == getDocument()) {
            m = parseLetters(txt);
          }
          else if (romanDocument == getDocument()) {
            m = parseRomanNumerals(txt);
          }
          else {
            // Digits beyond int range throw and leave m at 0.
            m = Integer.parseInt(txt);
          }
        }
      }
      catch(Exception ignored) {}
      // parseRoman reports invalid input as -1, which is turned into 0 just like a caught parse
      // failure.
      if (0 > m) {
        m = 0;
      }

      return m;
    }

    /**
     * Shows the given number in the field's current display style.
     * @param number the numeric value
     * @param useLowerCase selects lowercase letters or Roman digits
     * @return the text set, or an empty string for none
     */
    public String setNumberText(int number, boolean useLowerCase) {
      String txt = null;
      if (0 >= number) {
        txt = "";
      }
      else if (alphaDocument == getDocument()) {
        // When this is called from setKind, kind still holds the previous kind, so useLowerCase
        // carries the new case.
        StringBuffer text = toLetters(number, useLowerCase || "a".equals(kind));
        txt = text.toString();
      }
      else if (romanDocument == getDocument()) {
        StringBuffer text = toRomanNumerals(number, useLowerCase || "i".equals(kind));
        txt = text.toString();
      }
      else {
        txt = Integer.toString(number);
      }
      setText(txt);

      return txt;
    }

    /**
     * This method converts a number to a list value string.
     * @param value the numeric value
     * @param lowerCase selects if lowercase or uppercase chars shall be composed
     * @return the letters
     */
    private StringBuffer toLetters(int value, boolean lowerCase) {
      StringBuffer letters = new StringBuffer();
      // Bijective base 26 without a zero digit: 1 is "A", 26 is "Z", 27 is "AA", 28 is "AB".
      while (0 < value--) {
        letters.insert(0, (char) ((value % 26) + (lowerCase ? 'a' : 'A')));
        value /= 26;
      }
      return letters;
    }

    /**
     * This method converts a string list value to a number.
     * @param letters the letter value
     * @return the numeric value
     */
    private int parseLetters(CharSequence letters) {
      int number = 0;
      // Value of the current letter position.
      int decimal = 1; // Init for right-oriented shifting scenario.
      // This is the inverse of toLetters: "AB" gives 1 * 26 + 2 = 28. Any non-letter throws, and
      // parseValue turns that into 0.
      for (int p = letters.length() - 1; 0 <= p ; --p) {
        // Index one char at a time.
        int c = letters.charAt(p);
        if ('Z' < c) {
          // Map lower case to upper case.
          c -= ('a' - 'A');
        }
        if ('A' > c || c > 'Z') {
          throw new NumberFormatException();
        }
        // By definition, this is chars are successive in UNICODE and ASCII:
        number += (c - ('A' - 1)) * decimal;
        // Shift to next decimal level.
        decimal *= ('Z' - 'A') + 1;
      }

      return number;
    }

    private StringBuffer toRomanNumerals(int number, boolean lowerCase) {
      return NumeralDocument.toRoman(number, lowerCase);
    }

    private int parseRomanNumerals(CharSequence roman) {
      return NumeralDocument.parseRoman(roman);
    }

    /**
     * Returns the current value of the list field as decimal text.
     * @return the value, or an empty string for none
     */
    public String valueText() {
      int value = parseValue();
      // 0 means no value, so an empty or invalid field yields an empty string.
      return value == 0 ? "" : Integer.toString(value);
    }
  }
}
