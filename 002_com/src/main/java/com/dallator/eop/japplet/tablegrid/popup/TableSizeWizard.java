/*
 * Shows a popup under a toolbar toggle button in which the user sweeps the mouse over a ten by ten
 * grid to pick a table size. It then asks the EditorBean host to insert a table of that size, with
 * attributes read from the host's properties. On Mac the cells are menu items placed straight in
 * the popup; elsewhere they are labels in a panel above a Cancel button and a summary label. The
 * nested classes all hold the wizard and share its grid arrays, highlight and selection fields and
 * summary component. A popup listener switches the host's tracking, overwrite and dirty flags as
 * the popup is shown and hidden.
 */
package com.dallator.eop.japplet.tablegrid.popup;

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
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.MenuDragMouseEvent;
import javax.swing.event.MenuDragMouseListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Toolbar popup that lets the user pick the row and column count of a new table from a grid.
 */
public class TableSizeWizard 
{

   final int INITIAL_ROWS = 3;
   final int INITIAL_COLS = 3;
   final int MAX_SIZE = 100;

   /**
    * Built once, in the constructor; applySelection and isMenuVisible act on it.
    */
   protected TableSizeMenu popup = null;
   /**
    * Table-level attributes passed to insertTable; TableSizeMenu sets them from buildAttributes.
    */
   Hashtable tableAttributes;
   /**
    * Per-cell attributes (valign, height, width) passed to insertTable.
    */
   Hashtable cellAttributes;
   /**
    * Caption text and alignment; each stays null when the host has no non-empty property for it.
    */
   String caption;
   String captionAlign;

   /**
    * cancelButton and summaryLabel exist only off Mac, and summaryItem only on Mac; each cell
    * highlight call rewrites whichever summary applies.
    */
   JButton cancelButton = null;
   JLabel summaryLabel = null;
   JMenuItem summaryItem=null;


   AWTEvent event;

   LangBase language;

   boolean pending = false ;

   /**
    * Only one grid is allocated: labelGrid off Mac, menuGrid on Mac. Both are indexed [horizontal
    * position][vertical position] from zero.
    */
   GridLabelCell labelGrid[][] = null;
   GridMenuCell menuGrid[][] = null;

   /**
    * highlightX and highlightY hold the row and column fields of the cell last exited. selectedX
    * and selectedY hold those of the cell last entered, and applySelection does nothing while
    * selectedY is still 0.
    */
   int highlightX, highlightY, selectedY, selectedX;
   /**
    * Both are set to 10 by TableSizeMenu before any grid is built.
    */
   int rowCount, colCount;
   EditorBean host;


   private boolean sizeLocked = false;
   private int rowsLocked = -1;
   private int colsLocked = -1;

   /**
    * Sets language and host before building the menu, because the TableSizeMenu constructor reads
    * both. The event source must be a JToggleButton, or the cast throws.
    */
   public TableSizeWizard(AWTEvent e, LangBase l,EditorBean editorHost, JToolBar bar) 
   {

      event = e;
      language = l;
      host = editorHost;

      if (popup == null)
      {
         popup = new TableSizeMenu(this);
      }

      JToggleButton jb = (JToggleButton)event.getSource();
      Point p = jb.getLocation();
      // Clamps x so the popup's right edge stays within the host. For example, with the host at x
      // 0 and 600 wide, a 250-wide popup and the button at x 400: 400 > 350, so x becomes 350.
      int w = new Double( popup.getPreferredSize().getWidth()).intValue();
      if( p.x > host.getX() + host.getWidth() - w) p.x = host.getX() + host.getWidth() - w;
      // Opens the popup just below the button.
      p.y += jb.getHeight();

      popup.show(bar, p.x, p.y);

   }

   /**
    * Acts only once a cell has been entered. Hiding the popup first fires SizeMenuPopupListener,
    * so the host is tracking again with overwrite off before insertTable runs. The first count
    * passed is the entered cell's column field (its vertical position) and the second its row
    * field.
    */
   public void applySelection()
   {
      if (selectedY>0)
      {
         popup.setVisible(false);
         host.insertTable(selectedY, selectedX,tableAttributes,cellAttributes,caption,captionAlign);
         host.refresh();

      }
   }

   /**
    * False before a popup exists.
    */
   public boolean isMenuVisible()
   {
      if (this.popup!=null)
      {
         return popup.isVisible();
      }
      return false;
   }

   /**
    * Mac grid cell, a menu item drawn as a 20-pixel square. Its row field is its horizontal
    * position from 1 and its column field its vertical position from 1, as set by buildCells.
    */
   public static class GridMenuCell extends JMenuItem 
   {
      
      private boolean highlighted ;
      private final TableSizeWizard wizard;
      
      public GridMenuCell(TableSizeWizard wiz) 
      {
         super();
         this.wizard = wiz;
         highlighted = false;
      }
   
      public void paintComponent(Graphics g) 
      {
         // Fills and outlines the fixed 20 by 20 preferred area, not the component's actual
         // bounds.
         Dimension d = getPreferredSize();
         if (!highlighted) 
         {
            g.setColor(Color.white);
         } 
         else 
         {
            g.setColor(Color.blue);
         }
         g.fillRect(0, 0, d.width - 1, d.height - 1);
         g.setColor(Color.black);
         g.drawRect(0, 0, d.width - 1, d.height - 1);
   
      }
      
      public Dimension getPreferredSize() 
      {
         return new Dimension(20, 20);
      }   
   
      /**
       * Only Color.BLUE (equal to Color.blue) turns the highlight on; any other colour turns it
       * off. Each call also rewrites the Mac summary with this cell's numbers, so after a sweep it
       * shows the last cell painted.
       */
      public void setHighlight(Color c) 
      {
         highlighted = c.equals(Color.BLUE) ? true : false;
         repaint();
         wizard.summaryItem.setText(new Integer(column).toString() + " " + wizard.language.getString("TBL_WZD_BY")+ " " + new Integer(row).toString() + " " + wizard.language.getString("TBL_WZD_TBL"));
      }
   
      public int row;
      public int column;
   }

   /**
    * Non-Mac grid cell; its paint draws only the colour square, in place of the label's usual
    * painting.
    */
   public static class GridLabelCell extends JLabel 
   {
   
      public GridLabelCell(TableSizeWizard wiz) 
      {

          super();
          this.wizard = wiz;

      }
 
      private Color cellColor = Color.white;

      /**
       * Paints the colour last set by setCellColor, white at first.
       */
      public void paint(Graphics g) 
      {
            Dimension d = getPreferredSize();
            g.setColor(cellColor);
            g.fillRect(0, 0, d.width - 1, d.height - 1);
            g.setColor(Color.black);
            g.drawRect(0, 0, d.width - 1, d.height - 1);
      
      }
  
      public Dimension getPreferredSize() 
      {
            return new Dimension(20, 20);
      }
  
      /**
       * Draws the new colour at once through getGraphics rather than waiting for a repaint, and
       * stores it so later paint calls keep it. It also rewrites the summary label as column BY
       * row.
       */
      public void setCellColor(Color c) 
      {
            Dimension d = getPreferredSize();
            cellColor = c;
            Graphics g = getGraphics();
            g.setColor(c);

            g.fillRect(0, 0, d.width - 1, d.height - 1);
            g.setColor(Color.black);
            g.drawRect(0, 0, d.width - 1, d.height - 1);
            g.dispose();
            wizard.summaryLabel.setText(new Integer(column).toString() + " " + wizard.language.getString("TBL_WZD_BY")+ " " + new Integer(row).toString() + " " + wizard.language.getString("TBL_WZD_TBL"));
         }
   
         public int row;
         public int column;
         
         private final TableSizeWizard wizard;

      } // end of the inner class TableSizeWizard.GridLabelCell


      /**
       * Whitens every label cell whenever the component it listens to is entered or exited.
       */
      protected static class GridLabelMouseListener extends MouseAdapter 
      {
         GridLabelCell cell;

         public GridLabelMouseListener(TableSizeWizard wiz) 
         {
            this.wizard = wiz;
         }
   
         public void mouseExited(MouseEvent e) 
         {
            for (int i = 0; i < wizard.rowCount; i++) 
            {
               for (int j = 0; j < wizard.colCount; j++)
               {
                  wizard.labelGrid[j][i].setCellColor(Color.white);
               }
            }
         }
   
         public void mouseEntered(MouseEvent e) 
         {
            for (int i = 0; i < wizard.colCount; i++) 
            {
               for (int j = 0; j < wizard.rowCount; j++)
                  wizard.labelGrid[j][i].setCellColor(Color.white);
            }
         }

         public void mouseReleased(MouseEvent e) 
         {
         }
         
         private final TableSizeWizard wizard;         

      } 


      /**
       * Drives the Mac highlight. buildCells attaches two instances per cell, one for plain mouse
       * events and one for menu drag events, and both run the same steps.
       */
      protected static class GridMenuCellMouseListener 
         extends MouseAdapter implements MenuDragMouseListener
      {
         GridMenuCell cell;

         public GridMenuCellMouseListener(TableSizeWizard wiz,GridMenuCell cell)
         {
            this.wizard = wiz;
            this.cell = cell;
        }
   
       public void mouseExited(MouseEvent e) 
       {
            // Records the cell being left so the next entered cell can tell whether the selection
            // shrank.
            wizard.highlightX = cell.row;
            wizard.highlightY = cell.column;
      }

      public void mouseEntered(MouseEvent e) 
      {

            // If the cell just left lies beyond this one in either direction, every cell outside
            // this cell's rectangle is whitened. Example: leaving row 5, column 4 and entering row
            // 3, column 4 gives 5 > 3, so all cells with j >= 3 or i >= 4 go white. When the
            // selection only grows, the old rectangle lies inside the new one and nothing needs
            // clearing.
            if (wizard.highlightX > cell.row || wizard.highlightY > cell.column) 
            {
               for (int i = 0; i < wizard.rowCount; i++) 
               {
                  for (int j = 0; j < wizard.colCount; j++) 
                  {
                     if (j<cell.row && i<cell.column)
                        continue;
                     wizard.menuGrid[j][i].setHighlight(Color.white);
                  }
               }
            }
            // Paints blue the rectangle from the top-left cell to this one (3 by 4 = 12 cells in
            // that example). The last cell painted is this one, so the summary ends on its
            // numbers.
            for (int i = 0; i < cell.column; i++) 
            {
               for (int j = 0; j < cell.row; j++) 
               {
                  wizard.menuGrid[j][i].setHighlight(Color.blue);
               }
            }
            // selectedY takes the vertical count and selectedX the horizontal count, the order in
            // which applySelection passes them to insertTable.
            wizard.selectedY = cell.column;
            wizard.selectedX = cell.row;
         }


      public void menuDragMouseDragged(MenuDragMouseEvent e) 
      {
      }
   
      /**
       * Same steps as mouseEntered, for pointer movement while a button is held over the menu.
       */
      public void menuDragMouseEntered(MenuDragMouseEvent e) 
      {
         if (wizard.highlightX > cell.row || wizard.highlightY > cell.column) 
         {
            for (int i = 0; i < wizard.rowCount; i++) 
            {
               for (int j = 0; j < wizard.colCount; j++) 
               {
                  if (j < cell.row && i < cell.column)
                     continue;
                  wizard.menuGrid[j][i].setHighlight(Color.white);
               }
            }
         }
         for (int i = 0; i < cell.column; i++) 
         {
            for (int j = 0; j < cell.row; j++) 
            {
               wizard.menuGrid[j][i].setHighlight(Color.blue);
            }
         }
         wizard.selectedY = cell.column;
         wizard.selectedX = cell.row;
      }
   
      public void menuDragMouseExited(MenuDragMouseEvent e) 
      {
         wizard.highlightX = cell.row;
         wizard.highlightY = cell.column;
      }
   
      public void menuDragMouseReleased(MenuDragMouseEvent e) 
      {
      }
      
      private final TableSizeWizard wizard;

   } //end of the inner class TableSizeWizard.GridMenuCellMouseListener



      /**
       * Non-Mac counterpart of GridMenuCellMouseListener, running the same clear-then-paint steps
       * on labelGrid.
       */
      protected static class GridLabelCellMouseListener 
         extends MouseAdapter 
      {

         GridLabelCell cell;

         public GridLabelCellMouseListener(TableSizeWizard wiz,GridLabelCell cell) 
         {
            this.wizard = wiz;
            this.cell = cell;

         }
   
         public void mouseDragged(MouseEvent e) 
         {
         }
   
         public void mouseEntered(MouseEvent e) 
         {
       
            // Clears only when the pointer has moved back past the previous cell, as in the Mac
            // listener.
            if (wizard.highlightX > cell.row || wizard.highlightY > cell.column) 
            {
               for (int i = 0; i < wizard.rowCount; i++) 
               {
                  for (int j = 0; j < wizard.colCount; j++) 
                  {
                     if (j < cell.row && i < cell.column)
                          continue;
                     wizard.labelGrid[j][i].setCellColor(Color.white);
                  }
               }
            }
            for (int i = 0; i < cell.column; i++) 
            {
               for (int j = 0; j < cell.row; j++) 
               {
                 wizard.labelGrid[j][i].setCellColor(Color.blue);
               }
            }
            wizard.selectedY = cell.column;
            wizard.selectedX = cell.row;
         }
   
         public void mouseExited(MouseEvent e) 
         {
            wizard.highlightX = cell.row;
            wizard.highlightY = cell.column;
         }
   
         public void mousePressed(MouseEvent e) 
         {
         }
   
         /**
          * applySelection reads the wizard's selected fields, not this cell's own numbers.
          */
         public void mouseReleased(MouseEvent e) 
         {
            wizard.applySelection();
         }

         private final TableSizeWizard wizard;

      } // end of the class TableSizeWizard.GridLabelCellMouseListener


      /**
       * The popup itself. Its constructor fills the wizard's attribute, grid and summary fields,
       * so it must run after the wizard's host and language are set. It also handles Cancel,
       * grid-cell actions and the Enter key.
       */
      static class TableSizeMenu extends JPopupMenu 
         implements ActionListener, KeyListener
      {
      
         boolean isMac;
         
         TableSizeMenu(TableSizeWizard wiz)
         {
            
            wizard = wiz;
            // Chooses the Mac layout from the os.name system property.
            isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");  
            // Fixes the grid size before the grid arrays and the MacLabel width read it.
            wizard.rowCount = 10;
            wizard.colCount = 10;
   
            wizard.tableAttributes = new Hashtable();
            wizard.tableAttributes.put("cellpadding", "1");
            wizard.tableAttributes.put("cellspacing", "2");
            wizard.tableAttributes.put("border", "1");
            if(wizard.host.hasHeader())
               wizard.tableAttributes.put("style", "width:100%");
            else
               wizard.tableAttributes.put("width", "100%");
   
            // Indexes 0, 1 and 2 hold the table, cell and caption attributes; index 0 replaces the
            // table map filled just above.
            Hashtable h[]=buildAttributes();   
            
            Hashtable captionAttributes = h[2];
            wizard.tableAttributes = h[0];
            wizard.cellAttributes = h[1];
            wizard.caption = (String)captionAttributes.get("caption");
            wizard.captionAlign = (String)captionAttributes.get("captionalign");
   
   
            // Key events on the popup, and below on the Cancel button, reach keyPressed.
            addKeyListener(this);
            // SizeMenuPopupListener is an inner class, so it is created on the wizard instance.
            addPopupMenuListener(wizard.new SizeMenuPopupListener());

            if (isMac) 
            {

               // Mac: the cells, Cancel and summary are all menu items placed directly in the
               // popup's GridBagLayout; the JPanel passed to buildCells receives nothing on this
               // path.
               wizard.menuGrid = new GridMenuCell[wizard.colCount][wizard.rowCount];
     
               JMenuItem cancelMenuItem = new JMenuItem(wizard.language.getString("BTN_CANCEL"));
               cancelMenuItem.setActionCommand("CANCEL");
               cancelMenuItem.addActionListener(this);

               // Disabled so it only shows text; it starts as 0 BY 0 in the host's language.
               wizard.summaryItem = new MacLabel(this, new StringBuffer().append("0 ").
                  append(wizard.language.getString("TBL_WZD_BY")).append(" 0 ").
                  append(wizard.language.getString("TBL_WZD_TBL")).toString());
               
                wizard.summaryItem.setEnabled(false);
   
               GridBagLayout gbl = new GridBagLayout();
               GridBagConstraints gbc = new GridBagConstraints();                
   
               this.setLayout(gbl);

               JPanel p = new JPanel();
               buildCells(wizard.rowCount, wizard.colCount, gbl, gbc, p);

               // The bottom row sits at gridy 10, under cell rows 0 to 9. Cancel spans
               // colCount/2-1 = 4 columns from 0 and the summary colCount/2+1 = 6 columns from 4,
               // filling all 10.
               gbc.gridwidth= wizard.colCount/2-1;
               gbc.gridx=0;
               gbc.gridy=10;

               this.add(cancelMenuItem, gbc);

               gbc.gridwidth= wizard.colCount/2+1;
               gbc.gridx=wizard.colCount/2-1;
               this.add(wizard.summaryItem, gbc);
   
            } 
            else 
            {

              // Non-Mac: the labels go in their own GridBagLayout panel on the popup's west side,
              // with Cancel and the summary label in a bottom panel to the south.
              wizard.labelGrid = new GridLabelCell[wizard.colCount][wizard.rowCount];
   
               wizard.cancelButton = new JButton(wizard.language.getString("BTN_CANCEL"));
               wizard.cancelButton.setActionCommand("CANCEL");
               wizard.cancelButton.addActionListener(this);
   
               wizard.summaryLabel = new JLabel(new StringBuffer().append("0 ").
                  append(wizard.language.getString("TBL_WZD_BY")).append(" 0 ").
                  append(wizard.language.getString("TBL_WZD_TBL")).toString());
   
               wizard.cancelButton.addKeyListener(this);
   
               GridBagLayout gbl = new GridBagLayout();
               GridBagConstraints gbc = new GridBagConstraints();
                
   
               this.setLayout(new BorderLayout());
   
   JPanel p = new JPanel();
   p.setLayout(gbl);
                buildCells(wizard.rowCount, wizard.colCount, gbl, gbc, p);
                gbc.gridwidth=GridBagConstraints.REMAINDER;
      gbc.anchor=gbc.WEST;
         gbl.setConstraints(p, gbc);
               this.add(p, BorderLayout.WEST);
   
   
   
   JPanel bottomPanel = new JPanel();
   JPanel p1 = new JPanel(new BorderLayout());
   JPanel p2 = new JPanel(new BorderLayout());
               p1.add(wizard.cancelButton);
               p2.add(wizard.summaryLabel);
   
   
   bottomPanel.add(p1);
   bottomPanel.add(p2);
   gbc.weighty=1;
   gbc.insets=new Insets(0,0,0,0);
               gbl.setConstraints(bottomPanel, gbc);
               this.add(bottomPanel, BorderLayout.SOUTH);
   
               
            }
            // Sizes the popup to its contents; the wizard constructor reads its preferred width to
            // keep it inside the host.
            this.pack();
         }
         
         
         
         
         /**
          * Builds table, cell and caption attribute maps from defaults, overridden by the host's
          * properties. With no properties only the defaults come back: border 1, cellpadding 1,
          * cellspacing 2, an empty align, and 100% width. The width is written as a style when the
          * host has a header and as a width attribute otherwise.
          */
         private Hashtable[] buildAttributes()
         {
           Hashtable[] ans = new Hashtable[3];
           
           Hashtable tableAttributes = new Hashtable();
           Hashtable cellAttributes = new Hashtable();
           Hashtable captionHash = new Hashtable();
           Hashtable ht = null;
           
             ht = wizard.host.getProperties();
           
           boolean htExists = true;
           if(ht==null)
             htExists=false;
           
           String borderWidth = "1";
           String cellPadding = "1";
           String cellSpacing = "2";
           String tableAlign = "";
           String width= "100%";
           String cellVAlign = "";
           
           //set the defaults
             tableAttributes.put("border",borderWidth);
             tableAttributes.put("cellpadding",cellPadding);
             tableAttributes.put("cellspacing",cellSpacing);
             tableAttributes.put("align",tableAlign);
             if(wizard.host.hasHeader())
               tableAttributes.put("style", "width:" + width + ";");
             else
               tableAttributes.put("width",width);
             // Missing or empty properties leave the defaults in place.
             if(htExists){
                 tableAlign = (String)ht.get("table_align");
                 if (tableAlign != null && tableAlign.length() != 0) 
                     tableAttributes.put("align", tableAlign); 
                 cellVAlign = (String)ht.get("table_cellVAlign");
                 if (cellVAlign != null && cellVAlign.length() != 0) 
                   cellAttributes.put("valign", cellVAlign);
                 String attributeKeys[] = {"table_captionAlign","table_caption"};
                 String attributeNames[] = {"captionalign","caption"};
                 for(int i = attributeKeys.length-1;i>=0;i--){
                    String curValue = (String)ht.get(attributeKeys[i]);
                    if(curValue!=null && curValue.length()!=0)
                         captionHash.put(attributeNames[i],curValue);
                 }
                 // Border, padding and spacing are taken only if they parse as integers: 3
                 // replaces the default, while 3px is dropped and the default stays.
                 attributeKeys = new String[] {"table_borderwidth","table_cellPadding","table_cellSpacing"};
                 attributeNames = new String[] {"border","cellpadding","cellspacing"};
                 for(int i = attributeKeys.length - 1; i>=0;i--){
                     String curValue = (String)ht.get(attributeKeys[i]);
                     if (curValue != null && curValue.length() != 0) {
                         try{
                             Integer.parseInt(curValue);
                             tableAttributes.put(attributeNames[i],curValue);
                         }catch(Exception e){}
                     }
                 }
                 // The overall width is copied as given, so 80% and 600 both pass through
                 // unchecked.
                 width = (String)ht.get("table_overallwidth");
                 if(width!=null && width.length()!=0){
                     if(wizard.host.hasHeader())
                         try{
                             tableAttributes.put("style","width:"+ width +";");
                         }catch(Exception e){}
                     else
                         tableAttributes.put("width",width);
                 }
                 else if(wizard.host.hasHeader())
                     tableAttributes.put("style", "width:100%;");
                 else
                     tableAttributes.put("width", "100%");
                          
                 //add the background color
                 String bgColor = null;
                 bgColor = (String)ht.get("table_bgcolor");
                 // Color.decode checks the value. #FF0000 passes and is appended to any existing
                 // style, giving width:100%;background-color:#FF0000; with a header. A value it
                 // cannot decode is printed and skipped.
                 if (bgColor != null && bgColor.length() != 0) {
                     //check to confirm that this is a valid color
                     try{
                         Color.decode(bgColor);
                         StringBuffer tempStyle = new StringBuffer(tableAttributes.containsKey("style")
                            ? (String)tableAttributes.get("style") : "");
                         tempStyle.append("background-color:").append(bgColor).append(";");
                              tableAttributes.put("style",tempStyle.toString());
                      } catch (Exception e) {
                         e.printStackTrace();
                      }
                   }
                 
                 // Row height and column width become the cell's height and width after parseSize,
                 // and sizes it rejects are dropped. The loop reuses attributeKeys to hold the
                 // looked-up values.
                 attributeKeys = new String[]{"table_rowheight","table_colwidth"};
                 attributeNames = new String[]{"height","width"};

                 for(int i = attributeKeys.length -1;i>=0;i--){
                     attributeKeys[i] = (String)ht.get(attributeKeys[i]);
                     if(attributeKeys[i] !=null && attributeKeys[i].length()!=0){
                         try{
                             cellAttributes.put(attributeNames[i],parseSize(attributeKeys[i]));
                         }catch(Exception e){}
                     }
                 }
             }
           
           ans[0] = tableAttributes;
           ans[1] = cellAttributes;
           ans[2] = captionHash;
           
           
           
           return ans;
         }
         /**
          * Returns the size unchanged if it is a whole number, optionally ending in %, with a
          * percentage of at most 100; otherwise it throws. For example, 50% and 40 come back as
          * given, while 150% and 20px throw.
          */
         private String parseSize(String size)
            throws Exception
         {
            
              String aSize = new String(size);
              boolean percent=false;
              if (size.endsWith("%")) {
                  percent = true;
                  aSize = new String(size.substring(0, size.lastIndexOf("%")));
              }
              
              int imageSize = Integer.parseInt(aSize);
              if (percent && imageSize > 100) {
                  throw new Exception();
              }
              else {
                  return size;
              }
            
         }
         
         /**
          * Creates rows by cols cells. The last cell of each row takes the REMAINDER width, so the
          * next cell starts a new layout row, making j the horizontal position and i the vertical
          * one. The grid array for the platform must already exist.
          */
         public void buildCells(int rows, int cols, GridBagLayout gbl, GridBagConstraints gbc, JPanel panel){
      
            for (int i = 0; i < rows; i++) {
                  gbc.weightx = 0.0;
                  
                  gbc.anchor=gbc.WEST;
                  int j;
                  gbc.gridwidth = 1;
                  for (j = 0; j < cols; j++) 
                  {
                     if(j==cols-1)
                        gbc.gridwidth = gbc.REMAINDER;
                     gbc.insets= new Insets(0,0,0,0);

                     // Non-Mac cells are added to the panel; Mac cells go into the popup itself.
                     if (!isMac) /// this clause will not execute on mac
                     {

                        wizard.labelGrid[j][i] = new GridLabelCell(wizard);
                        wizard.labelGrid[j][i].addMouseListener(new GridLabelCellMouseListener(wizard, wizard.labelGrid[j][i]));
                        wizard.labelGrid[j][i].row=j+1;
                        wizard.labelGrid[j][i].column=i+1;
                        gbl.setConstraints(wizard.labelGrid[j][i], gbc);
                        panel.add(wizard.labelGrid[j][i]);

                     }
                     else
                     {
                        wizard.menuGrid[j][i] = new GridMenuCell(wizard);
                        // Mac cells report actions here too, and any command other than CANCEL
                        // applies the selection.
                        wizard.menuGrid[j][i].addActionListener(this);
                        wizard.menuGrid[j][i].addMouseListener(new GridMenuCellMouseListener(wizard, wizard.menuGrid[j][i]));
                           wizard.menuGrid[j][i].addMenuDragMouseListener(new GridMenuCellMouseListener(wizard, wizard.menuGrid[j][i]));
                           wizard.menuGrid[j][i].row=j+1;
                           wizard.menuGrid[j][i].column=i+1;
                           add(wizard.menuGrid[j][i], gbc );
                        
                        }

                  }
                 
               }
         }
      
      /**
       * Cancel hides the popup and puts the host back in tracking mode with overwrite off; every
       * other action applies the selection.
       */
      public void actionPerformed(ActionEvent ae) 
      {
         if(ae.getActionCommand().equals("CANCEL"))
                 {
                     setVisible(false);
               wizard.host.setTracking(true);
               wizard.host.setOverwrite(false);
               wizard.host.refresh();
                 }
                else
         {
            wizard.applySelection();
         }
            }

      public void keyPressed(KeyEvent ke) 
      {
         // Enter applies the selection unless it was pressed on the Cancel button.
         if (ke.getKeyCode() == ke.VK_ENTER && !ke.getComponent().equals(wizard.cancelButton)) 
         {
            wizard.applySelection();
            
         }
      }
   
      public void keyReleased(KeyEvent ke) 
      { 
      }
   
      public void keyTyped(KeyEvent ke) 
      { 
      }

      final TableSizeWizard wizard;

    } // end of the class TableSizeWizard.TableSizeMenu

    
    /**
     * Inner class that reads the wizard's host. While the popup shows, the host stops tracking,
     * turns overwrite on and is marked clean. When the popup hides, by Cancel, a selection or
     * otherwise, the host tracks again, turns overwrite off, refreshes and is marked dirty.
     */
    class SizeMenuPopupListener implements PopupMenuListener 
    {
       
       public void popupMenuCanceled(PopupMenuEvent e) 
       {
       }
       
       public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
       {
          host.setTracking(true);
          host.setOverwrite(false);
          host.refresh();
          host.setDirty(true);
       }
    
       public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
       {
          host.setTracking(false);
          host.setOverwrite(true);
          host.setDirty(false);
       }
   }
}
