package com.dallator.eop.bean.attribute;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Simple separator panel: a gray line with a white line below it,
 * drawn across the vertical center.
 */
public class SeparatorPanel extends JPanel {

  /**
   * Draws the separator lines.
   * @param g Graphics
   */
  @Override
  public void paint( Graphics g ) {
    Dimension size = getSize();
    g.setColor(Color.gray);
    g.drawLine(0, size.height/2, size.width, size.height/2);
    g.setColor(Color.white);
    g.drawLine(0, size.height/2 + 1, size.width, size.height/2 + 1);
  }

}
