/*
 * Paints a 5-by-5 sample table of fixed month and region figures into an offscreen image, then
 * copies that image to the screen, so that a table template's styles can be previewed.
 * paintComponent creates the image and its Graphics, then paintGrid redraws the whole grid on it.
 * For the grid, paintGrid takes the spacing from the whole-table styles and gets each cell's style
 * map from getCellStyle, which converts border widths and colors to Integer and Color objects for
 * the BorderRenderer and the color and font helpers. Nothing is painted until setDocument has
 * supplied a template.
 */
package com.dallator.eop.bean.tabs;

import com.dallator.eop.editor.document.styles.TableTemplate;
import com.dallator.eop.editor.document.styles.TemplateRegion;
import com.dallator.eop.editor.html.StyleMerger;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.StyleImageUtil;
import com.dallator.eop.editor.view.BorderRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Map;

import javax.swing.JComponent;

public class TableGrid extends JComponent
{
  /**
   * Offscreen buffer and its Graphics. They are created once, at the component's size at that
   * moment, and every later paint reuses them.
   */
  Image           image           = null;
  Graphics        graphics        = null;
  TableTemplate   document        = null;
  BorderRenderer    borderPainter   = null;
  StyleMerger       styleParser     = null;

  /**
   * Sample values in row-major order, where the first row and first column are headers;
   * getCellValue reads index row*5+col.
   */
  final String [] cellValues = { "", "Jan", "Feb", "Mar", "Total",
                                 "EAST", "7", "7", "5", "19",
                                 "WEST", "6", "4", "7", "17",
                                 "SOUTH", "8", "7", "9", "24",
                                 "TOTAL", "21", "18", "21", "60" };

  /**
   * Style keys whose string values getCellStyle replaces with parsed Integer widths.
   */
  final static String[] borderWidthNames = new String[] { "border-top-width",
                                                       "border-bottom-width",
                                                       "border-left-width",
                                                       "border-right-width" };
  /**
   * Style keys whose string values getCellStyle replaces with Color objects.
   */
  final static String[] borderColorNames = new String[] { "border-top-color",
                                                      "border-bottom-color",
                                                      "border-left-color",
                                                      "border-right-color"};



  public TableGrid()
  {
    super();
    this.borderPainter = new BorderRenderer();
    this.styleParser = new StyleMerger();
  }

  public void setDocument(TableTemplate document)
  {
    this.document = document;
  }

  private int getCellSpacing()
  {
    // If the cellspacing value is present but fails to parse, the stack trace is printed and the
    // spacing falls back to 0.
    Object obj = document.getRegionStyles( TemplateRegion.WHOLE_TABLE ).get("cellspacing");
    if (obj != null)
    {
      try
      {
        return StyleImageUtil.parseBorderWidth( (String)obj );
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }
    }
    return 0;

  }

  private String getCellValue(int i_col, int i_row)
  {
    // For example, col 4 and row 1 give index 9, which is "19"; indexes outside 0..4 throw.
    return cellValues[i_row*5 + i_col];
  }

  private Dimension getCellSize(int i_size, int i_height, int i_gap)
  {
    // The outer frame is five cells plus one extra gap, because each cell's rectangle is inset by
    // the gap only on its top and left.
    return new Dimension(i_size*5 + i_gap, i_height*5 + i_gap);
  }

  void drawCellBorder( Graphics2D g2, Rectangle r )
  {
    g2.setColor( Color.black );
    g2.draw(r);
  }


  private void paintGrid()
  {
    if( document == null )
      return;

    // get the styles/settings which apply to the whole table
    int i_gap = getCellSpacing();
    // graphics must already exist here, so paintComponent creates the image before calling
    // paintGrid.
    graphics.setColor(Color.gray);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    Font f = new Font("arial", Font.PLAIN, 12 );
    graphics.setFont(f);

    // This leaves a 20-pixel margin on each side; for example, a width of 240 gives cells 40
    // pixels wide.
    int i_cellWidth = (getWidth()-40)/5;
    int i_cellHeight = graphics.getFontMetrics().getHeight() + 10;


    try
    {
      if (image == null)
      {
        image = createImage(getWidth(), getHeight());
        graphics = image.getGraphics();
      }

      graphics.setColor(Color.blue);
      final Color [] colors = new Color[] { Color.pink, Color.blue, Color.yellow, Color.green, Color.black };
      Map styles;
      Dimension dim = getCellSize(i_cellWidth, i_cellHeight, i_gap);

      final Rectangle r_outer = new Rectangle(19, 9, dim.width, dim.height);
      graphics.setColor(Color.white);
      ((Graphics2D)graphics).fill( r_outer );
      drawCellBorder( (Graphics2D)graphics, r_outer );

      Object fore = null;
      boolean b_exceed = false;
      for (int row=0; row<5; row++)
      {
        for (int col=0; col<5; col++)
        {
          graphics.setColor(Color.white);
          // determine the rectangle which represent this cell
          Rectangle r = new Rectangle(col * i_cellWidth + 20, row * i_cellHeight + 10,
                                      i_cellWidth - i_gap, i_cellHeight - i_gap );
          // Shrinking the cell by the gap and then shifting it by the gap leaves the spacing above
          // and to the left of each cell. For example, with width 40, gap 2 and col 1, the
          // rectangle starts at x 62 and is 38 wide.
          r.x += i_gap;
          r.y += i_gap;
          styles = getCellStyle(row, col);
          // fill cell background
          graphics.setColor(getStyleColor("background-color", styles));
          // The background fills the whole slot, gap included, so the spacing shows the cell's
          // background color rather than the gray.
          graphics.fillRect(col * i_cellWidth + 20, row * i_cellHeight + 10, i_cellWidth, i_cellHeight);
          borderPainter.paint( (Graphics2D)graphics, r, styles, Color.white );
          // draw text
          graphics.setColor(getStyleColor("color", styles));
          graphics.setFont(getStyleFont(styles));
          // The text baseline sits a fixed 20 pixels below the slot's top and 5 pixels right of
          // the inset edge.
          graphics.drawString(getCellValue(col, row), col * i_cellWidth + 20 + i_gap + 5, row * i_cellHeight + 10 + 20);
        } // end for column
      } // end for row

      // draw the grid border around the outer cells
      drawCellBorder( (Graphics2D)graphics, r_outer );
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  Color getStyleColor(String i_name, Map i_styles)
  {
    String s = (String)i_styles.get(i_name);
    Color color = null;
    if (s != null)
    {
      color = ColorParser.parseColor(s.trim());
      if (color != null)
      {
        return color;
      }
    }

    // Any missing or unparseable value falls back to black for text color and to white for every
    // other name.
    return ((i_name.equals("color")) ? Color.black : Color.white);
  }



  Font getStyleFont(Map i_styles)
  {
    String s_weight = (String)i_styles.get("font-weight");
    String s_style = (String)i_styles.get("font-style");

    // Only "bold" and "italic" set a flag, matched after trimming and ignoring case. Font.PLAIN is
    // 0, so OR-ing it in changes nothing.
    int i_bold = ((s_weight != null) ? ((s_weight.trim().toLowerCase().equals("bold")) ? Font.BOLD : 0) : 0);
    int i_italic = ((s_style != null) ? ((s_style.trim().toLowerCase().equals("italic")) ? Font.ITALIC : 0) : 0);
    return (new Font("arial", i_bold | i_italic | Font.PLAIN, 12 ));
  }

  Map getCellStyle(int i_row, int i_col)
  {
    if( document == null ) return null;

    Map map = null;
    String s = null;

    // A template named "normal" ignores per-cell styles and gives every cell the same gray
    // borders, darker on top and left.
    if( document.getName().equals( "normal" ))
      s = new String("border-top:solid rgb(128,128,128) 1px;" +
                     "border-left:solid rgb(128,128,128) 1px;" +
                     "border-right:solid rgb(192,192,192) 1px;" +
                     "border-bottom:solid rgb(192,192,192) 1px;" );
    else
    {
      // The template is asked for a cell in a 5x5 table. A null answer becomes a style with no
      // borders.
      s = document.getCellStyle( i_row, i_col, 5, 5 );
      if( s == null )
        s = new String("border:none white 0px");
    }

    map = styleParser.parseMap( s );


    // parse all the border widths
    for( int i=0; i<borderWidthNames.length; i++ )
    {
      String s_key = (String)map.get(borderWidthNames[i]);
      if( s_key != null )
      {
        Integer border = StyleImageUtil.parseBorderWidth( s_key );
        map.put( borderWidthNames[i], border );
      }
    }


    // parse all the border colors
    for( int i=0; i<borderColorNames.length; i++ )
    {
      String s_key = (String)map.get(borderColorNames[i]);
      if( s_key != null )
      {
        Object color = ColorParser.parseColor(s_key.trim());
        if (color == null)
          color = Color.white;
        // A color that fails to parse becomes white, so every color key present in the map holds a
        // Color.
        map.put( borderColorNames[i], color );
      }
    }

    return map;
  }


  protected void paintComponent(Graphics g)
  {
    if (image == null)
    {
      image = createImage(getWidth(), getHeight());
      graphics = image.getGraphics();
    }

    paintGrid();
    // The grid is fully redrawn on every paint before the image is copied at the origin.
    g.drawImage(image, 0, 0, null);
  }
}
