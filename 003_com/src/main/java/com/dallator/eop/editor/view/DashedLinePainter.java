/*
 * Draws dashed lines and rectangles on AWT graphics in two ways. drawDashedLine builds each dash
 * from short solid segments. drawStrokedLine and drawStrokedRect instead set a one-pixel dashed
 * stroke for a single draw, then put the caller's stroke back.
 */
package com.dallator.eop.editor.view;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

public class DashedLinePainter
{
  /**
   * A one-element dash array uses the same length for the drawn and the skipped part, so the
   * pattern is 4 on, 4 off.
   */
  static final float dash[] = {4.0f};


  private int dashLength = 4;
  Stroke dashStroke = new BasicStroke(1.0f,
                                      BasicStroke.CAP_BUTT,
                                      BasicStroke.JOIN_MITER,
                                      1.0f, dash, 0.0f);

  /**
   * Handles only axis-aligned lines. When x1 equals x2 it draws vertically; otherwise it draws
   * horizontally along y1 and ignores y2. Each dash is dashLength pixels with an equal gap, and
   * the last dash is cut at the end point, so y1 0 and y2 10 give segments 0 to 3 and 8 to 10.
   * Equal end points draw nothing.
   */
  public void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2)
  {
    if (x1 - x2 == 0)
    {
      if (y1 < y2)
      {
        for (int i = y1; i < y2; i += dashLength * 2)
        {
          if (i + dashLength - 1 > y2)
          {
            g.drawLine(x1, i, x1, y2);
          }
          else
          {
            g.drawLine(x1, i, x1, i + dashLength - 1);
          }
        }
      }
      else
      {
        for (int i = y1; i > y2; i -= dashLength * 2)
        {
          if (i - dashLength + 1 < y2)
          {
            g.drawLine(x1, i, x1, y2);
          }
          else
          {
            g.drawLine(x1, i, x1, i - dashLength + 1);
          }
        }
      }
    }
    else
    {
      if (x1 < x2)
      {
        for (int i = x1; i < x2; i += dashLength * 2)
        {
          if (i + dashLength - 1 > x2)
          {
            g.drawLine(i, y1, x2, y1);
          }
          else
          {
            g.drawLine(i, y1, i + dashLength - 1, y1);
          }
        }
      }
      else
      {
        for (int i = x1; i > x2; i -= dashLength * 2)
        {
          if (i - dashLength + 1 < x2)
          {
            g.drawLine(i, y1, x2, y1);
          }
          else
          {
            g.drawLine(i, y1, i - dashLength + 1, y1);
          }
        }
      }
    }

  }

  public void drawStrokedLine(Graphics g, int x1, int y1, int x2, int y2)
  {
    // The cast needs a Graphics2D; any other Graphics throws ClassCastException.
    Graphics2D g2 = (Graphics2D)g;
    Stroke stroke = g2.getStroke();
    g2.setStroke(dashStroke);
    g2.drawLine(x1, y1, x2, y2);
    // Restoring the saved stroke keeps the dash pattern out of later drawing on the same Graphics.
    g2.setStroke(stroke);
  }

  public void drawStrokedRect(Graphics g, int x, int y, int width, int height)
  {
    Graphics2D g2 = (Graphics2D)g;
    Stroke stroke = g2.getStroke();
    g2.setStroke(dashStroke);
    Rectangle rect = new Rectangle(x, y, width, height);
    g2.draw(rect);
    g2.setStroke(stroke);
  }

}
