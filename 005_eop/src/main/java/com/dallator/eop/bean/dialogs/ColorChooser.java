/*
 * A modal color-picking bean. show() reads its inputs from the parameter map: frame, application
 * settings, palettes, location and current color. It builds one ColorDialog on the first call and
 * reuses it afterwards, blocks while that modal dialog is visible, then writes the chosen color
 * and the custom colors back as parameters. The dialog shows standard swatches seven per row and a
 * scrolling grid of custom swatches six per row. It also holds a hex field with a preview swatch,
 * a button that adds the preview color to the custom grid, and a button that opens a
 * JColorChooser. Swatch, key and chooser listeners set the owner's color and accepted flag and
 * hide the dialog, which returns control to show(). Custom colors persist in the application's
 * store properties as a comma-separated list of packed RGB integers under the property key.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.attribute.ColorAttributeWidget;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.attribute.FillerPanel;
import com.dallator.eop.bean.attribute.MarginPanel;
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
import javax.swing.BorderFactory;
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
     * Created on the first show() and reused afterwards; while it is null, show() reads palettes
     * and custom colors, and once it exists they are not read again.
     */
    protected ColorDialog dialog = null;

    EditorSettings application = null;

    /**
     * Colors for the upper seven-column grid; when customcolorsonly is TRUE it is taken from the
     * "customcolors" parameter instead of "standardcolors".
     */
    Vector palette = null;

    /**
     * Colors for the six-column custom grid. getCustomColors() clears and refills this same vector
     * from the swatches, so the vector handed back as the "customcolors" parameter is this field
     * itself.
     */
    Vector customColors = null;

    /**
     * The picked color, written by the swatch, hex and chooser listeners; it may become null when
     * the picked swatch holds no Color.
     */
    Color color = Color.black;

    /**
     * When TRUE, one extra cell after the palette becomes the automatic swatch. The dialog
     * constructor unboxes it, so it must be non-null when the dialog is first built.
     */
    Boolean automaticColorEnabled;

    /**
     * Derived in show(): FALSE only when customcolorsonly is TRUE. It controls the custom grid,
     * hex field, preview swatch and both buttons, as well as loading and saving of custom colors.
     */
    Boolean customSwatchesEnabled;

    Boolean customColorsOnly;

    JButton automaticButton;

    JButton moreButton;

    /**
     * Cleared before each showing and set to true by a swatch pick, Enter in the hex field or OK
     * in the chooser; show() reads it after the modal dialog returns.
     */
    boolean accepted = false;

    boolean modified = false;

    /**
     * Holds the custom swatches in its own GridBagLayout inside a scroll pane, so enableSwatch can
     * append rows without touching the outer layout.
     */
    JPanel customPanel = new MarginPanel(0, 0, 0, 0);

    /**
     * Name of the store property that custom colors are loaded from and saved to.
     */
    String propertyKey = "colordlg";

    /**
     * Returns null while no custom colors have been loaded.
     */
    public String getCustomColorsText(){
        return toRgbString(customColors);
    }
    
    /**
     * Joins the RGB values of the given colors with commas. All members of
     * the vector must be Color objects.
     * @param v
     * @return String
     */
    public String toRgbString(Vector v) {
        // A null vector gives null rather than an empty string, so callers can tell "no list" from
        // "empty list".
        if (v == null) {
            return null;
        }
        StringBuffer vString = new StringBuffer();
        Iterator it = v.iterator();
        while (it.hasNext()) {
            // getRGB includes the alpha byte, so an opaque color is negative: Color.red gives
            // -65536. new Color(int) in show() treats the value as opaque RGB, so it round-trips.
            vString.append(Integer.toString(((Color) it.next()).getRGB()));
            if (it.hasNext()) {
                vString.append(",");
            }
        }
        return vString.toString();
    }

    /**
     * Loading uses the key only on the first show(), so the key must be set before that call to
     * affect which stored list is read; saving uses it on every call.
     */
    public void setPropertyKey(String key) {
        this.propertyKey = key;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    /**
     * Blocks until the modal dialog is hidden or disposed, then returns whether a color was
     * picked; on a pick the "color" parameter holds the result, possibly null.
     */
    public boolean show() {
        // First call: gather inputs and build the dialog. Later calls only reposition it and push
        // the current "color" parameter into the hex field and preview.
        if (dialog == null) {
            Frame frame = (Frame) getParam("frame");
            application = (EditorSettings) getParam("application");
            langBase = (LangBase) getParam("langbase");

            // With customcolorsonly TRUE, the custom list fills the standard grid and
            // customSwatchesEnabled becomes FALSE, so no custom section is built.
            customColorsOnly = (Boolean) getParam("customcolorsonly");
            if (customColorsOnly != null && customColorsOnly.booleanValue()) {
                palette = (Vector) getParam("customcolors");
            } else {
                palette = (Vector) getParam("standardcolors");
                
                // A stored list takes precedence over the parameter. Each comma-separated entry is
                // parsed as a packed RGB integer, and entries that fail to parse are skipped:
                // "x,-65536" yields one color, red.
                if (application.getStoreProperties().getProperty(getPropertyKey()) != null) {
                    customColors = new Vector();
                    String[] customColorsArr = application.getStoreProperties().getProperty(getPropertyKey()).split(",");
                    for(int i=0;i<customColorsArr.length;i++){
                        try{
                        customColors.add(new Color(Integer.parseInt(customColorsArr[i].trim())));
                        } catch (Exception e){
                            // do nothing
                        }
                    }
                } else {
                    customColors = (Vector) getParam("customcolors");   
                }

            }

            automaticColorEnabled = (Boolean) getParam("automaticcolorenabled");
            customSwatchesEnabled = (customColorsOnly != null && customColorsOnly.booleanValue())? Boolean.FALSE: Boolean.TRUE;

            if (dialog == null) {
                dialog = new ColorDialog(this, frame, langBase.getString("COLOR"));
            }

            Point location = (Point) getParam("location");
            // The location parameter is passed through adjustLocation together with the dialog
            // before the dialog is placed.
            location = adjustLocation(location, dialog);
            dialog.setLocation(location.x, location.y);

            // Enables one custom swatch per loaded color and disables the remaining placeholders.
            if (customSwatchesEnabled.booleanValue() && customColors != null) {
                dialog.setCustomColors(customColors);
            }
        } else {
            Point location = (Point) getParam("location");
            location = adjustLocation(location, dialog);
            dialog.setLocation(location.x, location.y);

            color = (Color) getParam("color");
            
            dialog.setColor(color);
        }
        // Cleared so that an earlier pick cannot count for this showing; only a listener that sets
        // it to true before hiding the dialog makes show() report success.
        accepted = false;
        // The dialog is modal, so this call returns only after a listener hides it or Escape
        // disposes it.
        dialog.setVisible(true);

        if (accepted) {
            // Saving is attempted only after a pick; with a cancel, the stored list keeps its old
            // value.
            setParam("color", color);
            // Only these two keys write custom colors back to the store, and only while the custom
            // swatches are shown. Failures while saving are ignored, so the pick still counts.
            if (customSwatchesEnabled.booleanValue() && (getPropertyKey().equals("colordlg") || getPropertyKey().equals("highlighttextbgcolor"))) {
                try {
                    application.getStoreProperties().setProperty(getPropertyKey(),toRgbString(dialog.getCustomColors()));
                    application.saveProperties();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        // Custom colors are handed back whether or not a color was picked, so colors added in the
        // dialog reach the caller even when it is closed with Escape.
        if (customSwatchesEnabled.booleanValue() && customColors != null) {
            setParam("customcolors", dialog.getCustomColors());
        }
        return accepted;
    }

    /**
     * A modal dialog that keeps its custom swatch buttons in order, so that custom colors can be
     * read back and extended by position.
     */
    static class ColorDialog extends JDialog implements KeyListener {

        /**
         * Used only through getClass().isInstance(...) to test whether a swatch value is a Color.
         */
        Color colorProbe;

        JTextField hexField;

        String text;

        ColorButton swatch;

        ColorButton customSwatch;

        ColorButton previewSwatch;

        ColorAttributeWidget widget;

        /**
         * Number of leading entries in swatches that hold real custom colors; getCustomColors
         * reads exactly this many, and addCurrentColor compares against them.
         */
        int customCount;

        int visibleSwatchCount;

        /**
         * Custom swatch buttons in row-major order, six per row, including disabled placeholders
         * and any rows enableSwatch appends.
         */
        Vector swatches;

        /**
         * Maps a custom swatch built with a starting color to its index, so the hover title can
         * ask the application for that color's custom name.
         */
        Hashtable swatchIndices;

        /**
         * Shared and mutated for every component; resetConstraints clears it before each use so
         * settings do not leak from one component to the next.
         */
        GridBagConstraints constraints;

        JDialog colorPicker;

        JColorChooser chooser;

        private final ColorChooser owner;

        ColorDialog(ColorChooser owner, Frame frame, String title) {
            super(frame, title, true);
            this.owner = owner;
            colorProbe = new Color(0xFFFFFF);
            hexField = new JTextField();
            text = new String();
            customCount = 0;
            visibleSwatchCount = 6;
            addKeyListener(this);
            JPanel panel = new MarginPanel(5, 5, 5, 5);
            int height = 2;
            boolean haveStandardColors = false;
            int standardColorRows = 0;
            int standardColorCount = 0;
            if (owner.palette != null) {
                standardColorCount = owner.palette.size();
            }
            // The automatic swatch needs a cell of its own at the end of the standard grid.
            if (owner.automaticColorEnabled.booleanValue()) {
                standardColorCount = standardColorCount + 1;
            }
            if (owner.palette != null && standardColorCount != 0) {
                haveStandardColors = true;
                // Rounds the row count up to whole rows of seven: 15 palette colors plus the
                // automatic swatch give 16 cells, so 16/7 = 2 plus 1 for the remainder gives 3
                // rows, with 5 disabled fillers.
                standardColorRows = standardColorCount / 7 + (standardColorCount % 7 == 0 ? 0 : 1);
                height += 1 + standardColorRows;
            }
            // Custom rows round up to whole rows of six, with at least 6 colors and at least 3
            // rows. For example, 20 colors give 4 rows, or 24 swatches, and 4 colors give 3 rows,
            // or 18 swatches.
            visibleSwatchCount = (owner.customColors != null ? owner.customColors.size() : 6);
            visibleSwatchCount = visibleSwatchCount < 6 ? 6 : visibleSwatchCount;
            int customColorRows1 = visibleSwatchCount / 6 + (visibleSwatchCount % 6 == 0 ? 0 : 1);
            int customColorRows = customColorRows1 < 3 ? 3 : customColorRows1;
            if (owner.customSwatchesEnabled.booleanValue()) {
                height += 3;
            }
            GridBagLayout gridbag = new GridBagLayout();
            constraints = new GridBagConstraints();
            panel.setLayout(gridbag);
            if (haveStandardColors) {
                JLabel label = new JLabel(owner.application.getLanguage().getString("STDCLR"));
                resetConstraints(GridBagConstraints.REMAINDER, 1);
                gridbag.setConstraints(label, constraints);
                panel.add(label);
                for (int row = 0; row < standardColorRows; row++) {
                    for (int column = 0; column < 7; column++) {
                        int i = row * 7 + column;
                        // The last counted cell becomes the automatic swatch and gets no setColor.
                        // The swatch listeners show the automatic title when its value is not a
                        // Color and pick null when it is null.
                        if (i == standardColorCount - 1 && owner.automaticColorEnabled.booleanValue()) {
                            swatch = new ColorButton(owner.application);
                            swatch.addMouseListener(new SwatchMouseAdapter(this, swatch));
                            swatch.addKeyListener(new SwatchKeyAdapter(this, swatch));
                        } else if (standardColorCount > i) {
                            // Normal color swatch.
                            swatch = new ColorButton(owner.application);
                            swatch.setColor((Color) owner.palette.elementAt(i));
                            swatch.addMouseListener(new SwatchMouseAdapter(this, swatch));
                            swatch.addKeyListener(new SwatchKeyAdapter(this, swatch));
                        } else {
                            // Disabled swatch.
                            swatch = new ColorButton(owner.application);
                            swatch.setColor(Color.black);
                            swatch.setEnabled(false);
                        }
                        // REMAINDER on the seventh cell ends the GridBag row, so the next swatch
                        // starts a new line.
                        if (column == 6) {
                            resetConstraints(GridBagConstraints.REMAINDER, 1);
                        } else {
                            resetConstraints(1, 1);
                        }
                        gridbag.setConstraints(swatch, constraints);
                        panel.add(swatch);
                    }
                }
            }
            swatches = new Vector();
            swatchIndices = new Hashtable();
            if (owner.customSwatchesEnabled.booleanValue()) {
                FillerPanel filler = new FillerPanel();
                filler.setSize(6, 7);
                resetConstraints(GridBagConstraints.REMAINDER, 1);
                constraints.insets = new Insets(3, 0, 3, 0);
                constraints.fill = GridBagConstraints.HORIZONTAL;
                gridbag.setConstraints(filler, constraints);
                panel.add(filler);
                JLabel label = new JLabel(owner.application.getLanguage().getString("CUSTCLR"));
                resetConstraints(GridBagConstraints.REMAINDER, 1);
                gridbag.setConstraints(label, constraints);
                panel.add(label);
                GridBagLayout gridbag1 = new GridBagLayout();
                owner.customPanel.setLayout(gridbag1);
                int index = 0;
                for (int row = 0; row < customColorRows; row++) {
                    for (int column = 0; column < 6; column++) {
                        customSwatch = new ColorButton(owner.application);
                        customSwatch.setColor(Color.black);
                        // Only swatches for existing colors get listeners and an index entry. The
                        // rest are black placeholders that stay inert until enableSwatch gives
                        // them listeners.
                        if ((owner.customColors.size() - index) > 0) {
                            customSwatch.addMouseListener(new SwatchMouseAdapter(this, customSwatch));
                            customSwatch.addKeyListener(new SwatchKeyAdapter(this, customSwatch));
                            swatchIndices.put(customSwatch, new Integer(index));
                        }
                        swatches.add(customSwatch);
                        if (column == 5) {
                            resetConstraints(GridBagConstraints.REMAINDER, 1);
                        } else {
                            resetConstraints(1, 1);
                        }
                        gridbag1.setConstraints(customSwatch, constraints);
                        owner.customPanel.add(customSwatch);
                        index++;
                    }
                }
                resetConstraints(GridBagConstraints.REMAINDER, 1);
                JScrollPane scroller = new JScrollPane(owner.customPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                scroller.setBorder(BorderFactory.createEmptyBorder());
                // Sized to seven swatch widths and three swatch heights, so a custom grid with
                // more than three rows scrolls vertically.
                scroller.setPreferredSize(new Dimension((int) customSwatch.getPreferredSize().getWidth() * 7, (int) customSwatch.getPreferredSize().getHeight() * 3));
                gridbag.setConstraints(scroller, constraints);
                panel.add(scroller);
                filler = new FillerPanel();
                resetConstraints(GridBagConstraints.REMAINDER, 1);
                constraints.insets = new Insets(3, 0, 3, 0);
                constraints.fill = GridBagConstraints.HORIZONTAL;
                filler.setSize(6, 7);
                gridbag.setConstraints(filler, constraints);
                panel.add(filler);
                JLabel hex = new JLabel("Hex:  #");
                resetConstraints(2, 1);
                gridbag.setConstraints(hex, constraints);
                panel.add(hex);
                // The key listener filters what can be typed; the document listener reacts to
                // every text change, including setText from setColor.
                hexField.addKeyListener(new HexKeyListener());
                hexField.getDocument().addDocumentListener(new HexDocumentListener());
                resetConstraints(4, 1);
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.insets = new Insets(0, 0, 0, 2);
                gridbag.setConstraints(hexField, constraints);
                panel.add(hexField);
                previewSwatch = new ColorButton(owner.application);
                previewSwatch.setColor(Color.darkGray);
                previewSwatch.setEnabled(false);
                resetConstraints(GridBagConstraints.REMAINDER, 1);
                gridbag.setConstraints(previewSwatch, constraints);
                panel.add(previewSwatch);
                // Clicking or pressing Enter on this button calls addCurrentColor, which copies
                // the preview color into the next free custom swatch.
                owner.automaticButton = new JButton(owner.application.getLanguage().getString("ATCCLR"));
                owner.automaticButton.addMouseListener(new AutomaticMouseAdapter(this));
                owner.automaticButton.addKeyListener(this);
                resetConstraints(GridBagConstraints.REMAINDER, 1);
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.insets = new Insets(5, 0, 0, 0);
                gridbag.setConstraints(owner.automaticButton, constraints);
                panel.add(owner.automaticButton);
                owner.moreButton = new JButton(owner.application.getLanguage().getString("MORE_CLRS"));
                owner.moreButton.addMouseListener(new MoreColorsMouseAdapter(this));
                owner.moreButton.addKeyListener(this);
                resetConstraints(GridBagConstraints.REMAINDER, 1);
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.insets = new Insets(5, 0, 0, 0);
                gridbag.setConstraints(owner.moreButton, constraints);
                panel.add(owner.moreButton);
            }
            // Packed once, after all components are added, and then kept at a fixed size. Rows
            // added later scroll inside customPanel instead of resizing the dialog.
            getContentPane().add(panel);
            pack();
            setResizable(false);
            requestFocus();
        }

        /**
         * Resets every field that callers change. Callers that need insets or fill set them after
         * this call, never before.
         */
        private void resetConstraints(int width, int height) {
            constraints.ipadx = 0;
            constraints.ipady = 0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridwidth = width;
            constraints.gridheight = height;
            constraints.insets = new Insets(0, 0, 0, 0);
        }

        /**
         * Binds Escape anywhere in the window to dispose(). Disposing ends the modal wait in
         * show() with accepted unchanged, and the same dialog can be shown again on the next call.
         */
        protected JRootPane createRootPane() {
            JRootPane rootPane = new JRootPane();
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
            rootPane.getActionMap().put("dispose", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            });
            return rootPane;
        }

        /**
         * A null color shows as black. The hex text drops the first character of
         * ColorUtil.toHexString's result, and setting it fires HexDocumentListener, which reparses
         * the text and enables the preview.
         */
        public void setColor(Color color) {
            if (color == null) {
                color = Color.black;
            }
            if (owner.customSwatchesEnabled.booleanValue()) {
                hexField.setText(ColorUtil.toHexString(color).substring(1).toUpperCase());
            }
            if (previewSwatch != null) {
                previewSwatch.setColor(color);
            }
        }

        /**
         * Rebuilds the owner's vector in place from the first customCount swatches and returns
         * that same vector, not a copy.
         */
        public Vector getCustomColors() {
            if (owner.customColors == null) {
                owner.customColors = new Vector();
            }
            owner.customColors.removeAllElements();

            for (int i = 0; i < customCount; i++) {
                owner.customColors.addElement(((ColorButton) swatches.elementAt(i)).getColor());
            }
            return owner.customColors;
        }

        /**
         * Resets the count and re-enables one swatch per color. total is at least 18 and rounded
         * up to a multiple of six, e.g. size 20 gives 24 and size 5 gives 18, so swatches must
         * already hold that many buttons.
         */
        public void setCustomColors(Vector v) {
            customCount = 0;
            if (v != null) {
                int size = v.size();
                int total = size > 18 ? size : 18;
                if (total % 6 != 0) {
                    total = 6 * (total / 6) + 6;
                }
                for (int i = 0; i < total; i++) {
                    if (i < size) {
                        ((ColorButton) swatches.elementAt(i)).setEnabled(true);
                        ((ColorButton) swatches.elementAt(i)).setColor((Color) v.elementAt(i));
                        customCount++;
                    } else {
                        ((ColorButton) swatches.elementAt(i)).setEnabled(false);
                    }
                }
            }
        }

        /**
         * Shared by the dialog and both buttons. Escape hides the dialog, Enter on the add button
         * adds the preview color, and Enter or Space on the other button opens the chooser.
         */
        public void keyPressed(KeyEvent ke) {
            if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                setVisible(false);
            } else if (ke.getSource() == owner.automaticButton && ke.getKeyCode() == KeyEvent.VK_ENTER) {
                addCurrentColor();
            } else if (ke.getSource() == owner.moreButton && (ke.getKeyCode() == KeyEvent.VK_ENTER || ke.getKeyCode() == KeyEvent.VK_SPACE)) {
                showMoreColors();
            }
        }

        public void keyReleased(KeyEvent ke) {
        }

        public void keyTyped(KeyEvent ke) {
        }

        /**
         * A new JColorChooser is built on each call, with one listener serving both OK and Cancel.
         * show() blocks because the chooser dialog is modal, and it is disposed once closed.
         */
        void showMoreColors() {
            chooser = new JColorChooser();
            ActionListener dummyOkListener = new ChooserActionListener();
            colorPicker = JColorChooser.createDialog(this,
                    owner.application.getLanguage().getString("MORE_CLRS"), true,
                    chooser,
                    dummyOkListener,
                    dummyOkListener);
            Point location = (Point) owner.getParam("location");
            location = CustomBean.adjustLocation(location, this);
            colorPicker.setLocation(location);
            colorPicker.show();
            colorPicker.dispose();
        }

        /**
         * swatchCount is the number of enabled custom swatches, i.e. the index of the next free
         * slot. At a multiple of six from 18 up, the existing rows are full, so a new row of six
         * is appended whose first button takes the preview color. For example, 18 enabled swatches
         * add a row; the next call then gets 19 and enables index 19.
         */
        void enableSwatch(int swatchCount) {
            if (swatchCount % 6 == 0 && swatchCount >= 18) {
                // Add a new row to the custom color panel
                for (int column = 0; column < 6; column++) {
                    ColorButton swatch = new ColorButton(owner.application);
                    if (column == 0) {
                        swatch.setColor((Color) previewSwatch.getColor());
                        swatch.addMouseListener(new SwatchMouseAdapter(this, swatch));
                        swatch.addKeyListener(new SwatchKeyAdapter(this, swatch));
                    } else {
                        swatch.setColor(Color.black);
                        swatch.setEnabled(false);
                    }
                    swatches.add(swatch);
                    if (column == 5) {
                        resetConstraints(GridBagConstraints.REMAINDER, 1);
                    } else {
                        resetConstraints(1, 1);
                    }
                    ((GridBagLayout) owner.customPanel.getLayout()).setConstraints(
                            swatch,
                            constraints);
                    owner.customPanel.add(swatch);
                }
            } else {
                ColorButton swatch = (ColorButton) swatches.elementAt(swatchCount);
                swatch.setEnabled(true);
                // Removes any swatch listeners a slot already has, so that re-enabling it does not
                // stack duplicate handlers that fire twice.
                MouseListener[] oldMouseListeners = swatch.getMouseListeners();
                KeyListener[] oldKeyListeners = swatch.getKeyListeners();
                for (int i = 0; i < oldMouseListeners.length; i++) {
                    if (oldMouseListeners[i] instanceof SwatchMouseAdapter) {
                        swatch.removeMouseListener(oldMouseListeners[i]);
                    }
                }
                for (int i = 0; i < oldKeyListeners.length; i++) {
                    if (oldKeyListeners[i] instanceof SwatchKeyAdapter) {
                        swatch.removeKeyListener(oldKeyListeners[i]);
                    }
                }
                swatch.addMouseListener(new SwatchMouseAdapter(this, swatch));
                swatch.addKeyListener(new SwatchKeyAdapter(this, swatch));
                swatch.setColor((Color) previewSwatch.getColor());
            }
        }

        /**
         * Returns early until the preview has been enabled by text in the hex field.
         */
        void addCurrentColor() {
            if (!previewSwatch.isEnabled()) {
                return;
            }
            boolean addColor = true;
            Color currentColor = (Color) previewSwatch.getColor();
            // Skips a color that is already among the custom colors in use. Colors present in the
            // palette are also skipped below, so each color appears only once across both grids.
            for (int i = 0; i < customCount; i++) {
                Color sampleColor = (Color) ((ColorButton) swatches.elementAt(i)).getColor();
                if (sampleColor.equals(currentColor)) {
                    addColor = false;
                    break;
                }
            }
            if (addColor && !owner.palette.contains(currentColor)) {
                // Counts enabled swatches rather than using customCount; setCustomColors and
                // enableSwatch keep enabled slots at the front, so the count is the next slot to
                // fill.
                int enabledCount = 0;
                for (int i = 0; i < swatches.size(); i++) {
                    if (((ColorButton) swatches.elementAt(i)).isEnabled()) {
                        enabledCount++;
                    }
                }
                enableSwatch(enabledCount);
                customCount++;
                // Re-lays out the dialog, because enableSwatch may have appended a row to
                // customPanel.
                owner.dialog.validate();
            }
        }

        /**
         * Closing the window hides the dialog, and activating it clears accepted.
         */
        protected static class DialogWindowAdapter extends WindowAdapter {
            private final ColorDialog dialog;

            protected DialogWindowAdapter(ColorDialog dialog) {
                this.dialog = dialog;
            }

            public void windowClosing(WindowEvent we) {
                dialog.setVisible(false);
            }

            public void windowActivated(WindowEvent we) {
                dialog.owner.accepted = false;
            }

            public void windowDeactivated(WindowEvent we) {
            }
        }

        /**
         * Runs after either chooser button. It then reapplies owner.color to the hex field and
         * preview, keeps this dialog visible and moves focus to the hex field.
         */
        protected class ChooserActionListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                // One listener serves both chooser buttons. The chooser's OK button sends "OK";
                // otherwise the action command is compared with the localized OK and Cancel
                // labels, ignoring case. A command matching neither leaves accepted unchanged.
                if ("OK".equals(e.getActionCommand())
                        || e.getActionCommand().equalsIgnoreCase(
                        owner.application.getLanguage().getString("BTN_OK"))) {
                    owner.color = chooser.getColor();
                    owner.accepted = true;
                } else if (e.getActionCommand().equalsIgnoreCase(owner.application.getLanguage().getString("BTN_CANCEL"))) {
                    owner.accepted = false;
                }
                // setColor updates the hex text, which through the document listener updates and
                // enables the preview, so the chooser's color can then be confirmed with Enter or
                // added to the custom grid.
                owner.dialog.setColor(owner.color);
                owner.dialog.setVisible(true);
                hexField.requestFocusInWindow();
            }
        }

        /**
         * Handles Enter, Escape and Backspace in the hex field and limits typed input to six hex
         * digits.
         */
        protected class HexKeyListener implements KeyListener {

            public void keyPressed(KeyEvent ke) {

                int key = ke.getKeyCode();

                if (key == KeyEvent.VK_TAB) { // Process 'tab'
                    return;
                }

                // Enter picks the preview color, but only once the preview has been enabled by
                // text in the field.
                if (key == KeyEvent.VK_ENTER) { // Process 'enter'
                    if (!previewSwatch.isEnabled()) {
                        return;
                    }
                    // A preview value that is not a Color is stored as null.
                    Object fieldObject = previewSwatch.getColor();
                    owner.color = colorProbe.getClass().isInstance(fieldObject)
                            ? (Color) fieldObject
                            : null;
                    owner.accepted = true;
                    owner.dialog.setVisible(false);
                    return;
                }

                if (key == KeyEvent.VK_ESCAPE) { // Process 'escape'
                    owner.dialog.setVisible(false);
                    return;
                }

                // Deletes the character before the caret and consumes the event, so the default
                // Backspace action does not delete a second one. With the caret at 0, the failing
                // remove is ignored.
                if (key == KeyEvent.VK_BACK_SPACE) { // Process 'backspace'
                    JTextField field = (JTextField) ke.getSource();
                    Document doc = field.getDocument();
                    if (doc.getLength() == 0) {
                        return;
                    }
                    try {
                        doc.remove(field.getCaretPosition() - 1, 1);
                    } catch (Exception e) {
                    }
                    ke.consume();
                }
            }

            public void keyReleased(KeyEvent ke) {
            }

            /**
             * Typed characters are dropped once the text has six characters, unless a non-empty
             * selection will be replaced, and any character outside 0-9, a-f and A-F is dropped.
             * With "FF00AA" and nothing selected, typing "1" does nothing. setText from setColor
             * is not filtered here.
             */
            public void keyTyped(KeyEvent ke) {
                char key = ke.getKeyChar();
                if (hexField.getText().length() >= 6
                        && (hexField.getSelectedText() == null || hexField.getSelectedText() != null
                                && hexField.getSelectedText().equalsIgnoreCase(""))) {
                    ke.consume();
                }
                if (!((key >= '0' && key <= '9')
                        || (key >= 'a' && key <= 'f') || (key >= 'A' && key <= 'F'))) {
                    ke.consume();
                }
            }
        }

        protected class HexDocumentListener implements DocumentListener {

            Color previewColor;

            public void insertUpdate(DocumentEvent de) {
                updatePreview();
            }

            public void removeUpdate(DocumentEvent de) {
                updatePreview();
            }

            public void changedUpdate(DocumentEvent de) {
            }

            /**
             * Empty or unparsable text shows black. The listeners are added only while the preview
             * is still disabled, i.e. on the first update, so they are not duplicated. After that
             * the preview acts as a swatch, and clicking it picks its color.
             */
            void updatePreview() {
                if (hexField.getText().length() == 0) {
                    previewColor = Color.black;
                } else {
                    previewColor = ColorUtil.parseHex(hexField.getText());
                    previewColor = previewColor != null ? previewColor : Color.black;
                }
                previewSwatch.setColor(previewColor);
                if (!previewSwatch.isEnabled()) {
                    previewSwatch.addMouseListener(new SwatchMouseAdapter(ColorDialog.this, previewSwatch));
                    previewSwatch.addKeyListener(new SwatchKeyAdapter(ColorDialog.this, previewSwatch));
                }
                previewSwatch.setEnabled(true);
            }
        }

        protected static class MoreColorsMouseAdapter extends MouseAdapter {
            private final ColorDialog dialog;

            protected MoreColorsMouseAdapter(ColorDialog dialog) {
                this.dialog = dialog;
            }

            /**
             * Opens the chooser on mouse release.
             */
            public void mouseReleased(MouseEvent me) {
                dialog.showMoreColors();
            }
        }

        protected static class AutomaticMouseAdapter extends MouseAdapter {
            private final ColorDialog dialog;

            protected AutomaticMouseAdapter(ColorDialog dialog) {
                this.dialog = dialog;
            }

            /** Adds the preview color to the custom colors. */
            public void mousePressed(MouseEvent me) {
                dialog.addCurrentColor();
            }
        }

        /**
         * Shows a swatch's color name in the dialog title while the pointer is over it, and picks
         * the swatch's color on release.
         */
        protected static class SwatchMouseAdapter extends MouseAdapter {
            ColorButton swatch;

            String tooltip;

            Object swatchColor;

            String hexName;
            private final ColorDialog dialog;

            public SwatchMouseAdapter(ColorDialog dialog, ColorButton swatch) {
                this.dialog = dialog;
                tooltip = null;
                swatchColor = null;
                hexName = null;
                this.swatch = swatch;
            }

            /**
             * A custom swatch with an index asks the application for a name; otherwise
             * ColorUtil.colorName supplies one. A name not starting with "#" becomes the
             * uppercased hex string followed by the name in parentheses, and a non-Color value
             * shows the automatic label instead.
             */
            public void mouseEntered(MouseEvent me) {
                swatchColor = swatch.getColor();
                if (dialog.colorProbe.getClass().isInstance(swatchColor)) {
                    tooltip = null;
                    if (dialog.swatchIndices.get(me.getSource()) != null) {
                        tooltip = dialog.owner.application.getCustomColor(((Integer) dialog.swatchIndices.get(me.getSource())).intValue());
                    }
                    if (tooltip == null) {
                        tooltip = ColorUtil.colorName((Color) swatchColor,
                                dialog.owner.application.getLanguage());
                    }
                    if (!tooltip.startsWith("#")) {
                        hexName = ColorUtil.toHexString((Color) swatchColor).toUpperCase();
                        tooltip = hexName + " (" + tooltip + ")";
                    } else {
                        tooltip = tooltip.toUpperCase();
                    }
                } else {
                    tooltip = dialog.owner.application.getLanguage().getString("COLOR_AUTOMATIC");
                }
                dialog.setTitle(tooltip);
            }

            public void mouseExited(MouseEvent me) {
                dialog.setTitle(dialog.owner.application.getLanguage().getString("COLORS"));
            }

            /**
             * A null swatch value (the automatic swatch) is picked as null. Setting accepted
             * before hiding ends the modal wait in show(), which then reports success.
             */
            public void mouseReleased(MouseEvent me) {
                if (swatch.getColor() == null) {
                    dialog.owner.color = null;
                } else {
                    dialog.owner.color = (Color) swatch.getColor();
                }
                dialog.owner.accepted = true;
                dialog.setVisible(false);
            }
        }

        /**
         * Lets Enter or Space on a focused swatch pick it exactly as a mouse release does.
         */
        protected static class SwatchKeyAdapter extends KeyAdapter {
            ColorButton swatch;
            private final ColorDialog dialog;

            public SwatchKeyAdapter(ColorDialog dialog, ColorButton swatch) {
                this.dialog = dialog;
                this.swatch = swatch;
            }

            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() == KeyEvent.VK_ENTER || ke.getKeyCode() == KeyEvent.VK_SPACE) {
                    if (swatch.getColor() == null) {
                        dialog.owner.color = null;
                    } else {
                        dialog.owner.color = (Color) swatch.getColor();
                    }
                    dialog.owner.accepted = true;
                    dialog.setVisible(false);
                }

            }
        }

    }
}
