/*
 * Shows a 10 by 10 grid of squares in a popup below a toolbar button so the user can point out a
 * table size, then asks the EditorBean to insert a table of that size. When the popup is built,
 * table, cell and caption attributes are read from the bean's HTML options, falling back to fixed
 * defaults. The cell listeners shade the rectangle from the top-left square to the square under
 * the pointer, and they share the cells array, the last-left cell and the chosen size through
 * fields of the outer object. On Mac the size is taken on mouse release after a press and drag;
 * elsewhere it is taken on press. While the popup is visible the bean's refresh is off and
 * wrapping is on, and both are restored whenever it hides.
 */
package com.dallator.eop.japplet.about;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.editor.util.LangBase;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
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
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class TableSizePopup {
    final int defaultRows = 3;
    final int defaultCols = 3;
    final int maxCount = 100;
    protected SizePopup popup = null;
    Hashtable attributes;
    Hashtable cellAttributes;
    String caption;
    String captionAlign;
    JButton cancelButton = null;
    JLabel sizeLabel = null;
    AWTEvent event;
    LangBase language;
    boolean ready = false;
    /**
     * Indexed [column][row], zero-based, while each CellLabel stores its own one-based row and
     * column; buildCellGrid fills it.
     */
    CellLabel[][] cells = (CellLabel[][]) null;
    /**
     * One-based position of the cell the pointer last left; mouseEntered compares it with the new
     * cell to decide whether the shaded area shrinks.
     */
    int hoverCol;
    int hoverRow;
    /**
     * Stay 0 until a cell press, or a Mac release, picks a size; keyPressed reads 0 as "nothing
     * chosen".
     */
    int selectedRow;
    int selectedCol;
    int rows;
    int cols;
    /**
     * Mac drag state: pressed holds between press and release, and the pending pair is the cell
     * last pressed or entered during that time, -1 before any press.
     */
    private boolean pressed = false;
    private int pendingRow = -1;
    private int pendingCol = -1;
    EditorBean bean;

    public TableSizePopup(AWTEvent event, LangBase language, EditorBean bean,
            JToolBar toolbar) {
        this.event = event;
        this.language = language;
        this.bean = bean;
        // The SizePopup constructor reads language and bean, so both must be assigned before this
        // line.
        if (popup == null)
            popup = new TableSizePopup.SizePopup();
        JButton source = (JButton) this.event.getSource();
        Point location = source.getLocation();
        // The preferred width is truncated to an int.
        int popupWidth = new Double(popup.getPreferredSize().getWidth())
                .intValue();
        // keep the popup inside the right edge of the editor
        if (location.x > bean.getX() + bean.getWidth() - popupWidth) {
            // Example: bean at x 0 with width 600 and a 250-wide popup; a button at x 500 gives
            // 500 > 350, so x becomes 350.
            location.x = bean.getX() + bean.getWidth() - popupWidth;
        }
        // Drops the popup to just below the button's bottom edge.
        location.y += source.getHeight();
        popup.show(toolbar, location.x, location.y);
    }

    /**
     * One 20 by 20 square of the size grid; row and column are one-based and name the table size
     * chosen by pointing at it.
     */
    public class CellLabel extends JLabel {
        public int column;
        public int row;

        /**
         * Always paints white with a black border, so any repaint by Swing clears shading that
         * setCellColor drew.
         */
        public void paint(Graphics graphics) {
            Dimension preferredSize = getPreferredSize();
            graphics.setColor(Color.white);
            graphics.fillRect(0, 0, preferredSize.width - 1,
                    preferredSize.height - 1);
            graphics.setColor(Color.black);
            graphics.drawRect(0, 0, preferredSize.width - 1,
                    preferredSize.height - 1);
        }

        public Dimension getPreferredSize() {
            return new Dimension(20, 20);
        }

        /**
         * Draws straight onto the component through getGraphics instead of storing the color, and
         * disposes that Graphics afterwards. It also rewrites sizeLabel with this cell's size, so
         * after a loop of calls the label shows the last cell painted; row 2, column 3 gives "2",
         * the BY text, "3", the TBL text.
         */
        public void setCellColor(Color color) {
            Dimension preferredSize = getPreferredSize();
            Graphics graphics = getGraphics();
            graphics.setColor(color);
            graphics.fillRect(0, 0, preferredSize.width - 1,
                    preferredSize.height - 1);
            graphics.setColor(Color.black);
            graphics.drawRect(0, 0, preferredSize.width - 1,
                    preferredSize.height - 1);
            graphics.dispose();
            sizeLabel
                    .setText(new Integer(row).toString()
                            + " "
                            + language.getString("TBL_WZD_BY")
                            + " "
                            + new Integer(column).toString()
                            + " "
                            + language.getString("TBL_WZD_TBL"));
        }
    }

    /**
     * Clears the whole grid to white when the pointer enters or leaves the component it listens
     * to.
     */
    protected class GridHoverListener extends MouseAdapter {
        TableSizePopup.CellLabel cell;

        public GridHoverListener() {
        }

        /**
         * The last cell painted here is the bottom-right one, so with the 10 by 10 grid the label
         * ends at 10 by 10.
         */
        public void mouseExited(MouseEvent event) {
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    cells[col][row].setCellColor(Color.white);
                }
            }
        }

        public void mouseEntered(MouseEvent event) {
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    cells[row][col].setCellColor(Color.white);
                }
            }
        }

        public void mouseReleased(MouseEvent event) {
        }
    }

    // Mac variant: the selection follows a drag and is applied on release
    protected class MacCellMouseAdapter extends CellMouseAdapter {
        public MacCellMouseAdapter(CellLabel cell) {
            super(cell);
        }

        /**
         * Entering a cell matters only while the button is held; the cell then becomes the pending
         * bottom-right corner.
         */
        public void mouseEntered(MouseEvent mouseevent) {
            if (pressed) {
                pendingRow = cell.row;
                pendingCol = cell.column;
                highlightRange();
            }
        }

        /**
         * A press alone already chooses this cell, so a release without any drag inserts its size.
         */
        public void mousePressed(MouseEvent mouseevent) {
            pendingRow = cell.row;
            pendingCol = cell.column;
            pressed = true;
            highlightRange();
        }

        public void mouseExited(MouseEvent mouseevent) {
            hoverCol = cell.column;
            hoverRow = cell.row;
        }

        /**
         * Always applies, using whatever pending cell the press and any later entries left.
         */
        public void mouseReleased(MouseEvent mouseevent) {
            pressed = false;
            applyAndClose();
        }

        /**
         * Same shading rule as CellMouseAdapter.mouseEntered, applied to this adapter's cell.
         */
        private void highlightRange() {
            if (hoverCol > cell.column || hoverRow > cell.row) {
                for (int i = 0; i < rows; i++) {
                    for (int j = 0; j < cols; j++) {
                        if (j < cell.column && i < cell.row) {
                        } else {
                            cells[j][i].setCellColor(Color.white);
                        }
                    }

                }

            }
            for (int i = 0; i < cell.row; i++) {
                for (int k = 0; k < cell.column; k++) {
                    cells[k][i].setCellColor(Color.blue);
                }

            }

        }

        /**
         * The popup is hidden before inserting; hiding fires popupMenuWillBecomeInvisible, which
         * turns refresh back on and wrapping off, so the insert runs with the editor restored.
         */
        private void applyAndClose() {
            selectedRow = pendingRow;
            selectedCol = pendingCol;
            popup.setVisible(false);
            bean.insertTable(selectedRow, selectedCol, attributes,
                    cellAttributes, caption, captionAlign);
            bean.updateView();
        }
    }

    /**
     * One instance per cell; used when the system is not Mac, where the size is chosen on press.
     */
    protected class CellMouseAdapter extends MouseAdapter {
        TableSizePopup.CellLabel cell;

        public CellMouseAdapter(TableSizePopup.CellLabel cell) {
            this.cell = cell;
        }

        public void mouseEntered(MouseEvent event) {
            // Whitening is needed only when the pointer moves left or up from the cell it left,
            // because moving right or down only grows the blue rectangle. Each cell up to and
            // including this one in both directions is kept.
            if (hoverCol > cell.column || hoverRow > cell.row) {
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        if (col < cell.column && row < cell.row) {
                        } else {
                            cells[col][row].setCellColor(Color.white);
                        }
                    }
                }
            }
            // Shades every cell from the top-left through this cell; entering row 2, column 3
            // turns 6 cells blue and leaves the label at 2 by 3.
            for (int row = 0; row < cell.row; row++) {
                for (int col = 0; col < cell.column; col++) {
                    cells[col][row].setCellColor(Color.blue);
                }
            }
        }

        public void handleClick(MouseEvent event) {

        }

        /**
         * Inserts at once with this cell's size; hiding first restores refresh and wrapping
         * through PopupListener.
         */
        public void mousePressed(MouseEvent event) {
            selectedRow = cell.row;
            selectedCol = cell.column;
            popup.setVisible(false);
            bean.insertTable(selectedRow, selectedCol, attributes,
                    cellAttributes, caption, captionAlign);
            bean.updateView();
        }

        /**
         * Records the cell being left so the next mouseEntered can tell whether the selection
         * shrinks.
         */
        public void mouseExited(MouseEvent event) {
            hoverCol = cell.column;
            hoverRow = cell.row;
        }

        public void mouseReleased(MouseEvent event) {
        }
    }

    /**
     * The popup itself: the grid on the west side, the cancel button and size label on the south
     * side, and Enter handling.
     */
    class SizePopup extends JPopupMenu implements ActionListener, KeyListener {
        SizePopup() {
            // The grid size is fixed here at 10 by 10, and the cells array and every loop over it
            // use these bounds.
            rows = 10;
            cols = 10;
            cells = new CellLabel[cols][rows];

            attributes = new Hashtable(); //default attributes
            attributes.put("cellpadding", "1");
            attributes.put("cellspacing", "2");
            attributes.put("border", "1");
            if (bean.isMenuVisible())
                attributes.put("style", "width:100%");
            else
                attributes.put("width", "100%");

            // Index 0 holds table attributes, 1 holds cell attributes and 2 holds the caption
            // entries; the computed table map replaces the defaults just set.
            Hashtable tables[] = computeTableAttributes();
            Hashtable captionTable = tables[2];
            attributes = tables[0];
            cellAttributes = tables[1];
            // Either value is null when the matching option is absent or empty.
            caption = (String) captionTable.get("caption");
            captionAlign = (String) captionTable.get("captionalign");

            // Both the popup and the cancel button send keys here, so Enter reaches keyPressed
            // from either.
            addKeyListener(this);
            addPopupMenuListener(new TableSizePopup.PopupListener());

            cancelButton = new JButton(language.getString("BTN_CANCEL"));
            cancelButton.addActionListener(this);
            sizeLabel = new JLabel("0 " + language.getString("TBL_WZD_BY")
                    + " 0 " + language.getString("TBL_WZD_TBL"));
            cancelButton.addKeyListener(this);
            GridBagLayout gridbaglayout = new GridBagLayout();
            GridBagConstraints gridbagconstraints = new GridBagConstraints();
            setLayout(new BorderLayout());
            JPanel panel = new JPanel();
            panel.setLayout(gridbaglayout);
            buildCellGrid(rows, cols, gridbaglayout,
                    gridbagconstraints, panel);
            // gridwidth 0 is GridBagConstraints.REMAINDER and anchor 17 is WEST.
            gridbagconstraints.gridwidth = 0;
            gridbagconstraints.anchor = 17;
            gridbaglayout.setConstraints(panel, gridbagconstraints);
            add(panel, "West");

            JPanel panel2 = new JPanel();
            JPanel panel3 = new JPanel(new BorderLayout());
            JPanel panel4 = new JPanel(new BorderLayout());
            panel3.add(cancelButton);
            panel4.add(sizeLabel);
            panel2.add(panel3);
            panel2.add(panel4);
            gridbagconstraints.weighty = 1.0D;
            gridbagconstraints.insets = new Insets(0, 0, 0, 0);
            gridbaglayout.setConstraints(panel2, gridbagconstraints);
            add(panel2, "South");
            pack();
        }

        /**
         * Starts every value from a default and replaces it only with an option that is non-empty
         * and passes its check. An option that fails its check is dropped silently and the default
         * stays. With no HTML options, the cell and caption maps come back empty.
         */
        private Hashtable[] computeTableAttributes() {
            Hashtable tables[] = new Hashtable[3];
            Hashtable attributes = new Hashtable();
            Hashtable cellAttributes = new Hashtable();
            Hashtable captionTable = new Hashtable();

            Hashtable htmlOptions = bean.getHtmlOptions();
            boolean optionsExist = htmlOptions != null ? true : false;

            //Defaults
            attributes.put("border", "1");
            attributes.put("cellpadding", "1");
            attributes.put("cellspacing", "2");
            // align starts empty and gets a value only from a non-empty table_align option.
            attributes.put("align", "");
            // With the menu visible the width goes into a CSS style entry, otherwise into a width
            // attribute; the same choice is made for the overall width below.
            if (bean.isMenuVisible())
                attributes.put("style", "width:100%;");
            else
                attributes.put("width", "100%");

            if (optionsExist) {
                String align = (String) htmlOptions.get("table_align");

                if (align != null && align.length() != 0)
                    attributes.put("align", align);

                String vAlign = (String) htmlOptions.get("table_cellVAlign");
                if (vAlign != null && vAlign.length() != 0)
                    cellAttributes.put("valign", vAlign);

                String keys[] = { "table_captionAlign", "table_caption" };
                String vals[] = { "captionalign", "caption" };
                // Pairs by index: table_captionAlign becomes captionalign and table_caption
                // becomes caption.
                for (int key = keys.length - 1; 0 <= key; --key) {
                    String value = (String) htmlOptions.get(keys[key]);
                    if (value != null && value.length() != 0)
                        captionTable.put(vals[key], value);
                }

                String bgcolor = (String) htmlOptions.get("table_bgcolor");
                if (bgcolor != null && bgcolor.length() != 0) {
                    try {
                        // Used only as a check: "#00ff00" decodes and is kept, while "green"
                        // throws and is dropped.
                        Color.decode(bgcolor);
                        attributes.put("bgcolor", bgcolor);
                    } catch (Exception exception) {
                    }
                }

                String tabAttKeys[] = { "table_borderwidth",
                        "table_cellPadding", "table_cellSpacing" };
                String tabAttVals[] = { "border", "cellpadding", "cellspacing" };
                // Kept only if the whole value parses as an int: "3" is used for border, "3px" is
                // ignored.
                for (int index = tabAttKeys.length - 1; 0 <= index; --index) {
                    String s9 = (String) htmlOptions.get(tabAttKeys[index]);
                    if (s9 != null && s9.length() != 0) {
                        try {
                            Integer.parseInt(s9);
                            attributes.put(tabAttVals[index], s9);
                        } catch (Exception exception2) {
                        }
                    }
                }

                String width = (String) htmlOptions.get("table_overallwidth");
                if (width != null && width.length() != 0) {
                    if (bean.isMenuVisible()) {
                        try {
                            // Unlike the default, the style built from an option has no trailing
                            // semicolon.
                            attributes.put("style", "width:" + width);
                        } catch (Exception exception2) {
                        }
                    } else {
                        attributes.put("width", width);
                    }
                } else {
                    if (bean.isMenuVisible())
                        attributes.put("style", "width:100%");
                    else
                        attributes.put("width", "100%");
                }

                String s11 = (String) htmlOptions.get("table_rowheight");
                if (s11 != null && s11.length() != 0) {
                    try {
                        // validateSize throws on a bad value, which leaves height out of the cell
                        // attributes.
                        cellAttributes.put("height", validateSize(s11));
                    } catch (Exception exception3) {
                    }
                }

                String s12 = (String) htmlOptions.get("table_colwidth");
                if (s12 != null && s12.length() != 0) {
                    try {
                        cellAttributes.put("width", validateSize(s12));
                    } catch (Exception exception4) {
                    }
                }
            }

            tables[0] = attributes;
            tables[1] = cellAttributes;
            tables[2] = captionTable;
            return tables;
        }

        /**
         * Returns the input unchanged if it is a plain integer or an integer followed by %, with
         * the percentage at most 100. "50%" passes, "150%" throws, and "20px" throws through
         * parseInt.
         */
        private String validateSize(String size) throws Exception {
            String str;
            str = new String(size);
            boolean isPC = false;
            if (size.endsWith("%")) {
                str = new String(size.substring(0, size.lastIndexOf("%")));
                isPC = true;
            }
            int i = Integer.parseInt(str);
            if (isPC && i > 100) {
                throw new Exception();
            }
            return size;
        }

        /**
         * Builds the cells in row order so GridBagLayout places them left to right and ends a row
         * at each last column. It attaches the press adapter or the Mac drag adapter, and it
         * shares one constraints object across all cells.
         */
        public void buildCellGrid(int rows, int cols,
                GridBagLayout gridbaglayout,
                GridBagConstraints gridbagconstraints, JPanel panel) {
            // Chooses the listener type once for the whole grid from the os.name system property.
            boolean isMac = System.getProperty("os.name").toLowerCase()
                    .startsWith("mac") ? true : false;
            for (int row = 0; row < rows; row++) {
                gridbagconstraints.weightx = 0.0D;
                gridbagconstraints.anchor = 17;
                gridbagconstraints.gridwidth = 1;

                for (int col = 0; col < cols; col++) {
                    // REMAINDER on the last column closes the grid row; gridwidth is reset to 1 at
                    // the start of the next row.
                    if (col == cols - 1) {
                        gridbagconstraints.gridwidth = 0;
                    }
                    gridbagconstraints.insets = new Insets(0, 0, 0, 0);
                    cells[col][row] = new CellLabel();
                    if (!isMac) {
                        cells[col][row]
                                .addMouseListener(new TableSizePopup.CellMouseAdapter(
                                        cells[col][row]));
                    } else {
                        cells[col][row]
                                .addMouseListener(new TableSizePopup.MacCellMouseAdapter(
                                        cells[col][row]));
                    }
                    // Stored one-based, so the cell at index [2][1] stands for a 2 by 3 table.
                    cells[col][row].column = col + 1;
                    cells[col][row].row = row + 1;
                    gridbaglayout.setConstraints(cells[col][row],
                            gridbagconstraints);

                    panel.add(cells[col][row]);
                }
            }
        }

        /**
         * The cancel button's action: hides the popup without inserting and restores refresh and
         * wrapping.
         */
        public void actionPerformed(ActionEvent actionevent) {
            setVisible(false);
            bean.setRefreshEnabled(true);
            bean.setWrapping(false);
            bean.updateView();
        }

        public void keyPressed(KeyEvent keyevent) {
            // 10 is VK_ENTER. Enter on the cancel button is left to the button itself. Elsewhere
            // Enter inserts the last clicked size. Until a cell has been pressed that is 0 by 0,
            // and Enter does nothing.
            if (keyevent.getKeyCode() != 10
                    || keyevent.getComponent().equals(cancelButton) || selectedRow == 0) {
                return;
            } else {
                bean.insertTable(selectedRow, selectedCol, attributes,
                        cellAttributes, caption, captionAlign);
                bean.updateView();
                return;
            }
        }

        public void keyReleased(KeyEvent keyevent) {
        }

        public void keyTyped(KeyEvent keyevent) {
        }
    }

    /**
     * Ties the bean's editing state to the popup's visibility, whatever closes it: a cell choice,
     * cancel, or a click elsewhere.
     */
    class PopupListener implements PopupMenuListener {
        public void popupMenuCanceled(PopupMenuEvent popupmenuevent) {
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent popupmenuevent) {
            bean.setRefreshEnabled(true);
            bean.setWrapping(false);
            bean.updateView();
        }

        /**
         * Refresh stays off and wrapping stays on for as long as the popup is visible.
         */
        public void popupMenuWillBecomeVisible(PopupMenuEvent popupmenuevent) {
            bean.setRefreshEnabled(false);
            bean.setWrapping(true);
        }
    }

}
