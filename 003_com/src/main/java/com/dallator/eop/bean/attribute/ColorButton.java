package com.dallator.eop.bean.attribute;

import com.dallator.eop.bean.settings.EditorSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

/**
 * A colour swatch button of the dialogs. It shows its colour, or a plain button face while it
 * holds none (the automatic colour). The dialogs open their colour chooser from its mouse and key
 * listeners; hovering raises its border.
 */
public class ColorButton extends JButton implements MouseListener {

  static final int SIZE = 22;

  static final int PADDING = 3;

  Color color;

  boolean hover = false;

  public ColorButton(EditorSettings application) {
    setPreferredSize(new Dimension(SIZE, SIZE));
    setFocusable(true);
    addMouseListener(this);
  }

  /**
   * The colour, or null for none.
   */
  public void setColor(Color color) {
    this.color = color;
    repaint();
  }

  /**
   * The colour shown, or null when the button holds none or is disabled.
   */
  public Object getColor() {
    if (!isEnabled()) {
      return null;
    }
    return color;
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (color == null) {
      return;
    }
    Dimension d = getSize();
    if (isEnabled()) {
      g.setColor(color);
      g.fillRect(PADDING, PADDING, d.width - PADDING * 2 - 1, d.height - PADDING * 2 - 1);
    }
    g.setColor(hover ? Color.black : Color.gray);
    g.drawRect(PADDING, PADDING, d.width - PADDING * 2 - 1, d.height - PADDING * 2 - 1);
  }

  public void mouseEntered(MouseEvent e) {
    hover = isEnabled();
    repaint();
  }

  /**
   * Also called with a null event, when a dialog opens from the keyboard.
   */
  public void mouseExited(MouseEvent e) {
    hover = false;
    repaint();
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }
}
