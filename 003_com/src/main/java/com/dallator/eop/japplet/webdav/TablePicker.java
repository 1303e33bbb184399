package com.dallator.eop.japplet.webdav;

import com.dallator.eop.bean.EditorBean2;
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
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.MenuDragMouseEvent;
import javax.swing.event.MenuDragMouseListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class TablePicker {

  final int initialRows = 3;
  final int initialColumns = 3;
  final int maxSize = 100;
  protected PickerPopup popup = null;
  Hashtable tableAttributes;
  Hashtable cellAttributes;
  String caption;
  String captionAlign;
  JButton cancelButton = null;
  JLabel summaryLabel = null;
  JMenuItem summaryItem = null;
  AWTEvent sourceEvent;
  LangBase language;
  boolean dirty = false;
  /**
   * Both grids are indexed [column][row] from 0, while each cell stores a 1-based column and row,
   * so the cell at [2][1] reports column 3, row 2. Only one of the two grids is built, depending
   * on the platform.
   */
  GridLabel labelCells [][] = null;
  GridItem itemCells [][] = null;
  /**
   * Column and row of the last cell the mouse left. They start at 0, so the first entered cell
   * never triggers the clearing pass.
   */
  int lastColumn;
  int lastRow;
  /**
   * Size of the current selection. selectedRows stays 0 until a cell is entered, and
   * confirmSelection ignores that case.
   */
  int selectedRows;
  int selectedColumns;
  int rowCount;
  int columnCount;
  private boolean active = false;
  private int savedRow = 0 - 1;
  private int savedColumn = 0 - 1;
  EditorBean2 editor;


  public TablePicker (AWTEvent event, LangBase language, EditorBean2 editor, JToolBar toolBar){

    sourceEvent = event;
    this.language = language;
    this.editor = editor;
    
    // The popup is built only after language and editor are stored, because the PickerPopup
    // constructor reads both to build its attributes and labels.
    if ( popup == null ) {
      popup = new PickerPopup();
    }
    
    // display the popup
    JToggleButton source = (JToggleButton) sourceEvent.getSource();
    Point p = source.getLocation();
    int w = new Double ( popup.getPreferredSize().getWidth() ).intValue();

    // Keeps the popup's right edge within the editor. Example: with the editor at x 0 and width
    // 800 and a popup 250 wide, a button at x 600 is moved to x 550.
    if ( p.x > this.editor.getX() + this.editor.getWidth() - w ) 
      p.x = this.editor.getX() + this.editor.getWidth() - w;
    // Opens the popup just below the toggle button.
    p.y += source.getHeight();

    popup.show(toolBar, p.x, p.y);
  }

  /**
   * Confirm from either the button or the menu item and cleanup
   * dialog.
   */
  public void confirmSelection() {

    // With nothing selected the call does nothing and the popup stays open.
    if ( selectedRows > 0) {
      popup.setVisible (false);
      editor.setTableAttributes(selectedRows, selectedColumns, tableAttributes, cellAttributes, caption, captionAlign);
      editor.refreshView();
    }
  }

  public boolean isPopupVisible() {
    
    if (popup != null) return popup.isVisible();
    return false;
  }
  
  /**
   * A grid cell drawn as a menu item, used on Mac.
   */
  public class GridItem extends JMenuItem {
    
    public int column;
    public int row;
    private boolean selected = false;
    
    public void paintComponent(Graphics g){
      Dimension dim = getPreferredSize();
      if ( !selected ) g.setColor(Color.white);
      else g.setColor(Color.blue);
      g.fillRect (0,0,dim.width -1,dim.height -1);
      g.setColor(Color.black);
      g.drawRect (0,0,dim.width -1,dim.height -1);
    }

    public Dimension getPreferredSize(){
      return new Dimension (20,20);
    }
    
    public void highlight(Color c){
      // Only blue marks the item as selected; any other color paints it white. The summary text is
      // rewritten on every call, so after a highlight pass it shows the last cell touched, which
      // is the hovered one.
      selected = c.equals(Color.BLUE);
      repaint();
      summaryItem.setText( new Integer(row).toString() + " " + 
        language.getString("TBL_WZD_BY") + " " +
        new Integer(column).toString() + " " +
        language.getString("TBL_WZD_TBL"));
    }
    
  }

  /**
   * A grid cell drawn as a label.
   */
  public class GridLabel extends JLabel {
    public int column;
    public int row;
    private Color color = Color.white;
    
    public void paint(Graphics g){
      Dimension dim = getPreferredSize();
      g.setColor(color);
      g.fillRect (0,0,dim.width -1,dim.height -1);
      g.setColor (Color.black);
      g.drawRect (0,0,dim.width -1,dim.height -1);
    }
    
    public Dimension getPreferredSize (){
      // 20x20 sized labels
      return new Dimension (20,20);
    }
    
    /**
     * Paints straight onto the component's graphics and stores the color for a later paint().
     * getGraphics returns null when the label is not displayable, so call this only while the
     * popup is showing.
     */
    public void fillColor(Color c){
      Dimension dim = getPreferredSize();
      color = c;
      Graphics g = getGraphics();
      g.setColor (c);
      g.fillRect (0,0,dim.width -1,dim.height -1);
      g.setColor(Color.black);
      g.drawRect (0,0,dim.width -1,dim.height -1);
      g.dispose();
      summaryLabel.setText( new Integer(row).toString() + " " + 
        language.getString("TBL_WZD_BY") + " " +
        new Integer(column).toString() + " " +
        language.getString("TBL_WZD_TBL"));
    }
    
  }
  
  /**
   * Resets all label cells to white when the mouse enters or leaves.
   */
  protected class GridExitListener extends MouseAdapter {
    
    GridLabel cell;
    
    public GridExitListener(){
      super();
    }
    
    /**
     * Paints every label white when the pointer leaves the listened component.
     */
    public void mouseExited (MouseEvent m){
      //paint all cells in default color.
      for (int i=0;i<rowCount;i++) {
        for (int j=0;j<columnCount;j++) {
          labelCells [j][i].fillColor (Color.white);
        }
      }
    }
    
    public void mouseReleased (MouseEvent m){
    }
    
    public void mouseEntered (MouseEvent e) {
        
      // set all cells in default color
      for (int j = 0; j < columnCount; j++){
        for (int i = 0; i < rowCount ; i++) {
          labelCells[i][j].fillColor (Color.white);
        }
      }
    }
    
  }
  
  /**
   * Highlights the menu item cells up to the hovered one.
   */
   protected class GridItemListener extends MouseAdapter
    implements MenuDragMouseListener {
      
      GridItem item;
      
      public GridItemListener (GridItem item){
          this.item = item;
      }
      
      public void mouseEntered (MouseEvent e) {
          
        // Same clearing rule as for labels: only a move up or left can shrink the block, so only
        // then are cells outside the new block painted white.
        if (lastColumn > item.column || lastRow > item.row) {
            
          for (int i=0;i<rowCount;i++) { //iterate rows and columns
            for (int j=0;j<columnCount;j++) {
                
              if (!(j < item.column && i < item.row )) {
                itemCells [j][i].highlight (Color.white); //clear cells
              }
            }
          }
        }
          
        for (int i=0;i< item.row;i++) { //iterate rows and columns
          for (int j=0;j< item.column;j++) {
            itemCells [j][i].highlight (Color.blue); //highlight cells
          }
        }
         //store selected values
        selectedRows = item.row;
        selectedColumns = item.column;
      }
      
      /**
       * Stored on exit so the next entered item can tell whether the pointer moved up or left.
       */
      public void mouseExited (MouseEvent m){
        lastColumn = item.column; //store last values
        lastRow = item.row;
      }
      
      public void menuDragMouseDragged    (MenuDragMouseEvent e){};
      
      public void menuDragMouseEntered    (MenuDragMouseEvent e){
          
        if (lastColumn > item.column || lastRow > item.row) {
            
          for (int i=0;i<rowCount;i++) { //iterate rows and columns
            for (int j=0;j<columnCount;j++) {
                
              if (!(j < item.column && i < item.row )) {
                itemCells [j][i].highlight (Color.white);
              }
            }
          }
        }
        
        for (int i=0;i<item.row;i++) { //iterate rows and columns
          for (int j=0;j< item.column;j++) {
            itemCells [j][i].highlight (Color.blue); //highlight cells
          }
        }
        
        selectedRows = item.row;
        selectedColumns = item.column;
      }
      
        public void menuDragMouseExited (MenuDragMouseEvent m){
          
          lastColumn = item.column;
          lastRow = item.row;
        }
      
      public void menuDragMouseReleased   (MenuDragMouseEvent e){
      };
    }
   
  /**
   * Highlights the label cells up to the hovered one and confirms the
   * selection when the mouse is released.
   */
  protected class GridLabelListener extends MouseAdapter {

    GridLabel cell;

    public GridLabelListener(GridLabel cell) {
      this.cell = cell;
    }

    public void mouseEntered(MouseEvent e) {

      // Check whether the mouse moved to the top (or left) of the
      // previously entered cell. Only then can cells that were
      // selected before have to be cleared.
      //
      if (lastColumn > cell.column || lastRow > cell.row) {

        // if the current cell is less that the previous number of
        // columns or rows, then clear all the cells which were
        // selected. This allows the mouse to "move away" to the
        // top or left and leave less than the previous row and
        // column count currently selected
        //
        for (int i = 0; i < rowCount; i++) {
          for (int j = 0; j < columnCount; j++) {

            if ((j < cell.column && i < cell.row)) {
              // don't worry, this is fine. This is the area which should
              // not be cleared.
            } else {
              labelCells[j][i].fillColor(Color.white);
            }
          }
        }
      }

      // mark the cells from the top left corner up to the current
      // cell; fillColor also updates the summary label, for example
      // "2 by 3 table"
      //
      for (int i = 0; i < cell.row; i++) {
        for (int j = 0; j < cell.column; j++) {

          labelCells[j][i].fillColor(Color.blue);
        }
      }
      // Hovering the cell at column 3, row 2 fills the 3 by 2 block and leaves selectedRows 2 and
      // selectedColumns 3.
      selectedRows = cell.row;
      selectedColumns = cell.column;
    }

    public void clicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent m) {
    }

    public void mouseExited(MouseEvent e) {
      lastColumn = cell.column;
      lastRow = cell.row;
    }

    /**
     * Releasing the mouse over a label applies the current selection.
     */
    public void mouseReleased(MouseEvent e) {
      confirmSelection();
    }
  }
  
  /**
   * The popup holding the grid, a cancel control and a summary.
   */
  class PickerPopup
    extends JPopupMenu 
    implements ActionListener, KeyListener {
      
      /**
       * This initializer runs before the constructor body, so layoutCells can rely on it.
       */
      boolean mac = System.getProperty("os.name").toLowerCase().startsWith("mac");
      
      PickerPopup(){
        super();

        // These set the outer class's counts, which also bound every loop in the listeners.
        rowCount=10;
        columnCount=10;

        /**                                                             
         * Default overall table attributes.
        */
        tableAttributes = new Hashtable();
        tableAttributes.put ("cellpadding","1");
        tableAttributes.put ("cellspacing","2");
        tableAttributes.put ("border","1");
        
        if (editor.isCompactMode()) {
          
          tableAttributes.put ("style","width:100%");      
        } else {
          tableAttributes.put ("width","100%");
        }

        // Replaces the attributes put above with a fresh set built from the editor's current
        // settings. Index 0 holds table attributes, 1 cell attributes and 2 the caption.
        Hashtable tableAndCell[] = buildAttributes();
        
        Hashtable captionHashtable = tableAndCell[2];
        
        tableAttributes = tableAndCell[0];
        cellAttributes = tableAndCell[1];
        
        // Both are null when the editor supplies no caption settings.
        caption = (String) captionHashtable.get("caption");
        captionAlign = (String) captionHashtable.get("captionalign");
        
        addKeyListener (this);
        addPopupMenuListener (new PopupVisibilityListener());
        
        // The grid array must exist before layoutCells fills it.
        if (mac) {
          itemCells = new GridItem [columnCount][rowCount];
        } else {
          labelCells = new GridLabel [columnCount][rowCount];
          cancelButton = new JButton(language.getString("BTN_CANCEL"));
          cancelButton.setActionCommand("CANCEL");
          cancelButton.addActionListener(this);
          summaryLabel = new JLabel("0 " + language.getString("TBL_WZD_BY") + " 0 " +
          language.getString("TBL_WZD_TBL"));
        }
        
        if (!mac) {
          
          // Lets keyPressed see Enter pressed on the cancel button and skip applying the table.
          cancelButton.addKeyListener (this);
          GridBagLayout gb = new GridBagLayout();
          GridBagConstraints gbc = new GridBagConstraints();          
          setLayout (new BorderLayout());
          
          JPanel gridPanel = new JPanel();
          gridPanel.setLayout (gb);
          layoutCells(rowCount, columnCount, gb, gbc, gridPanel);            
          gbc.gridwidth = GridBagConstraints.REMAINDER;
          gbc.anchor = GridBagConstraints.WEST;
          gb.setConstraints(gridPanel, gbc);
          
          add(gridPanel,BorderLayout.WEST);
          JPanel buttonPanel = new JPanel();
          JPanel leftPanel = new JPanel(new BorderLayout());
          JPanel rightPanel = new JPanel(new BorderLayout());
          
          leftPanel.add(cancelButton);
          rightPanel.add(summaryLabel);
          buttonPanel.add(leftPanel);
          buttonPanel.add(rightPanel);
          gbc.weighty = 1.0d;
          gbc.insets = new Insets (0,0,0,0);
          gb.setConstraints(buttonPanel, gbc);
          
          add(buttonPanel, BorderLayout.SOUTH);
        }
        else {
          
          class MacLabel extends JMenuItem {

            MacLabel(String string) {
              super(string);
            }

            public Dimension getPreferredSize() {
              // With ten columns this is 120 pixels, the width of the six cells the summary spans.
              return new Dimension(20 * columnCount / 2 + 20,20);
            }
          }
          
          summaryItem = new MacLabel("0 " + language.getString("TBL_WZD_BY") + " 0 " +
          language.getString("TBL_WZD_TBL"));
          
          summaryItem.setEnabled (false);
          // a "Cancel" menu item placed below the cells
          JMenuItem cancelItem = new JMenuItem(language.getString("BTN_CANCEL"));
          cancelItem.setActionCommand("CANCEL");
          cancelItem.addActionListener(this);
          // set layout for the popup
          GridBagLayout gb = new GridBagLayout();
          GridBagConstraints gbc = new GridBagConstraints();
          setLayout(gb);

          // layout the cells
          JPanel gridPanel = new JPanel();
          layoutCells(rowCount, columnCount, gb, gbc, gridPanel);
          // With ten columns the cancel item spans grid columns 0 to 3 and the summary spans
          // columns 4 to 9. Both sit on the row below the ten cell rows (gridy 0 to 9).
          gbc.gridwidth = columnCount/2 - 1;
          gbc.gridx = 0;
          gbc.gridy = 10;
          add(cancelItem, gbc);

          gbc.gridwidth = columnCount/2 + 1;
          gbc.gridx = columnCount/2 -1;
          add(summaryItem, gbc);
        }
        
        pack();
      }
      
      private Hashtable [] buildAttributes () {
        
        Hashtable [] tableAndCell = new Hashtable[3];
        Hashtable tableHashtable = new Hashtable();
        Hashtable cellHashtable = new Hashtable();
        Hashtable captionHashtable = new Hashtable();
        
        Hashtable editorTable = editor.getHashtable();
        String parameter = null;
        boolean prevSettings = false;
        
        // Without editor settings only the defaults below are returned, with empty cell and
        // caption tables.
        if ( editorTable != null ) prevSettings = true;

        tableHashtable.put ("border","1");
        tableHashtable.put ("cellpadding","1");
        tableHashtable.put ("cellspacing","2");
        tableHashtable.put ("align","");
        
        if ( editor.isCompactMode()) {
          tableHashtable.put ("style","width:" + "100%" + ";");
        } else {
          tableHashtable.put ("width","100%");
        }
        // con is 0, so the loops below visit every index, last first. Order does not matter
        // because each index writes its own key.
        int con = 0;
        if ( prevSettings ) { //current settings available
          
          //first assign some unsafe attributes
          parameter = (String) editorTable.get("table_align");
          if ( parameter != null && parameter.length() != 0 ) {
            tableHashtable.put ("align",parameter );
          }
          
          parameter = (String) editorTable.get("table_cellVAlign");
          if ( parameter != null && parameter.length() != 0 ) {
            cellHashtable.put ("valign", parameter );
          }
          
          String string1[] = {"table_captionAlign", "table_caption"};
          String string2[] = {"captionalign", "caption"};
          
          for (int i = string1.length - 1; con <= i; i--) {
            
            parameter = (String) editorTable.get(string1[i]);
            if ( parameter != null && parameter.length() != 0 ) {
              captionHashtable.put ( string2[i], parameter);
            }                
          }
          
          //less important unsafe attributes
          String table_attrib[] = {"table_borderwidth", "table_cellPadding", "table_cellSpacing"};
          String value[] = {"border", "cellpadding", "cellspacing"};
          
          for (int i = table_attrib.length - 1; con <= i; i--) {
            
            parameter = (String) editorTable.get(table_attrib[i]);
            if ( parameter != null && parameter.length() != 0 ) {
              
              try {
                // Only whole numbers replace the default border, padding and spacing. Anything
                // else is dropped silently and the default stays.
                Integer.parseInt(parameter); //assure number
                tableHashtable.put ( value[i], parameter);
              } catch ( Exception e ) {
              }
            }
          }
          
          // The width is passed through unchecked; a missing or empty value means 100%.
          parameter = (String) editorTable.get("table_overallwidth");
          if ( parameter == null || parameter.length() == 0 ) {
            
            if (editor.isCompactMode()) {
              tableHashtable.put ("style","width:" + "100%" + ";");
            } else {
              tableHashtable.put ("width","100%");
            }
            
          } else {
            try {
              
              if (editor.isCompactMode()){
                tableHashtable.put ( "style", "width:" + parameter + ";");
              } else {
                tableHashtable.put ( "width", parameter);
              }
            } catch ( Exception e ) {}
          }
          
          parameter = (String) editorTable.get("table_bgcolor");
          if ( parameter != null && parameter.length() != 0 ) {
            
            try {
              // Color.decode only validates here. An undecodable value is printed and left out,
              // and a valid one is appended to the style entry, which non-compact mode starts.
              Color.decode(parameter);
              StringBuffer stringBuf = new StringBuffer( tableHashtable.containsKey("style") ? (String) tableHashtable.get("style") : "");
              stringBuf.append( "background-color:" + parameter + ";");
              tableHashtable.put ("style",stringBuf.toString());
            } catch ( Exception e ) {
              
              e.printStackTrace();
            }
          }
          
          String table_attrib2[] = {"table_rowheight","table_colwidth"};
          String value2[] = {"height","width"};
          
          for (int i = table_attrib2.length -1; con <= i; i--) {
            
            parameter = (String) editorTable.get(table_attrib2[i]);
            if ( parameter != null && parameter.length() != 0 ) {
              
              try {
                // Invalid sizes throw and are skipped, so the cell gets no height or width.
                cellHashtable.put (value2[i], validateSize(parameter) );
              } catch ( Exception e ) {}
            }
          }
        }
        
        //allocate
        tableAndCell[0] = tableHashtable;
        tableAndCell[1] = cellHashtable;
        tableAndCell[2] = captionHashtable;
        return tableAndCell;
      }
      
      /**
       * Returns the input unchanged if it is a whole number, optionally followed by "%" of at most
       * 100. "50%" and "300" pass, while "150%" and "10px" throw.
       */
      private String validateSize(String size) throws Exception{
        
        String absolute = new String(size); //absolute value
        boolean percentage = false;  

        if (size.endsWith("%")){

          absolute = new String(size.substring(0, size.lastIndexOf("%")));
          percentage = true; //store percentage info
        }
         //parse may throw runtime exception
        int i=Integer.parseInt(absolute);
        
        if (percentage == true) {
          if (i > 100) throw new Exception(); //percentages above 100 are rejected
        }
         //regular exit
        return size;
      }
      
      /** Layout the sample table in the popup. Produces a table of
       * rowCount rows and columnCount columns using GridBagLayout.
       * @param rowCount The number of rows to create within the
       * table.
       * @param columnCount The number of columns to create within
       * the table.
       * @param layout The layout manager being used to manage the
       * constraints.
       * @param constraints The constraints required to layout the
       * table successfully.
       * @param pane The panel the label cells are placed in
       */
      public void layoutCells (int rowCount, int columnCount,
        GridBagLayout layout, GridBagConstraints constraints,
        JPanel pane){
          
        // Iterate through rows and columns
        for (int y = 0; y < rowCount; y++) {
          // GridBagLayout places things centered - change that...
          constraints.weightx = 0.0d;
          constraints.anchor =
          GridBagConstraints.WEST;

          constraints.gridwidth = 1;
          for (int x = 0; x < columnCount; x++) {
            // REMAINDER on the last column ends the grid row; gridwidth is reset to 1 at the start
            // of each row.
            if (x == columnCount - 1) {
              constraints.gridwidth = GridBagConstraints.REMAINDER;
            }

            // Produces a flat grid look, rather than cells
            // with gaps.
            constraints.insets = new Insets(0, 0, 0, 0);
            if (!mac) {
              labelCells [x][y] = new GridLabel();
              labelCells [x][y].addMouseListener (new
                GridLabelListener (labelCells [x][y]));
              // Stored 1-based so a cell's position equals the size of the table it selects.
              labelCells [x][y].column = x + 1;
              labelCells [x][y].row = y + 1;
              layout.setConstraints(labelCells [x][y],
                constraints);
              pane.add (labelCells [x][y]);
            } else {
              itemCells [x][y] = new GridItem();
              // Clicking an item fires actionPerformed, which confirms the selection.
              itemCells [x][y].addActionListener(this);
              // Mouse and menu-drag events get separate listener instances, but both write the
              // shared selection and last-cell fields.
              itemCells [x][y].addMouseListener (new
                GridItemListener (itemCells [x][y]));
              itemCells
              [x][y].addMenuDragMouseListener (new GridItemListener
                (itemCells [x][y]));
              itemCells [x][y].column = x + 1;
              itemCells [x][y].row = y + 1;
              add(itemCells [x][y],
                constraints);
            }
          }
        }
      }
      
      public void actionPerformed(ActionEvent e) {
        
        // Hiding the popup also fires popupMenuWillBecomeInvisible, which restores these settings
        // again and re-enables editing.
        if(e.getActionCommand().equals("CANCEL")) {
          
          setVisible(false);
          
          editor.setSpellCheck(true);
          editor.setTracking (false);
          editor.refreshView();
        }
        else {
          confirmSelection();
        }
      }

      public void keyPressed(KeyEvent keyEvent) {

        // On Mac cancelButton is null, so Enter always applies.
        if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
          if (!keyEvent.getComponent().equals(cancelButton)) {
            confirmSelection();
          }
        }
      }

      public void keyReleased(KeyEvent keyEvent) {

      }

      public void keyTyped(KeyEvent keyEvent) {

      }

  }

  class PopupVisibilityListener implements PopupMenuListener {
    
    public void popupMenuCanceled(PopupMenuEvent event) {
      
    }
    
    /**
     * Runs however the popup closes, whether confirmed, cancelled or dismissed, and undoes what
     * popupMenuWillBecomeVisible set.
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
      
      editor.setSpellCheck(true);
      editor.setTracking (false);
      editor.refreshView();
      editor.setEditingEnabledFlag (true);
    }
    
    /**
     * While the picker is open the editor tracks without spell checking and does not accept edits.
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
      
      editor.setSpellCheck(false);
      editor.setTracking (true);
      editor.setEditingEnabledFlag (false);
    }
    
  }

}
