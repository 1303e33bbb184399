/*
 * Paints a gray horizontal line across the vertical middle of the panel with a white line one
 * pixel below it, giving an etched separator.
 */
package com.dallator.eop.bean.for_.popup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * paints a double line in the panel
 */
public class DoubleLinePanel extends JPanel {
  public void paint(Graphics g) {
    Dimension size = getSize();
    g.setColor(Color.gray);
    g.drawLine(0, size.height/2, size.width, size.height/2);
    g.setColor(Color.white);
    g.drawLine(0, 1 + size.height/2, size.width, 1 + size.height/2);
  }
}
