package com.dallator.eop.bean.tabs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

/**
 * Maps CTRL-C, CTRL-X and CTRL-V to copy, cut and paste
 * on the source JTextComponent when running on Mac OS.
 */
public class ClipboardKeyHandler extends KeyAdapter
{

  public void keyPressed(KeyEvent e)
  {
    // The OS is checked on each key press.
    boolean b_isMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

    // only handled on Mac OS
    if( !b_isMac ) return;

    // Modifiers must be exactly Ctrl; with Shift or another modifier also held, nothing happens.
    if (e.getKeyCode() == KeyEvent.VK_C &&
        e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK )
    {
      // The event source is cast, so attach this only to JTextComponents.
      JTextComponent tc = (JTextComponent)e.getSource();
      tc.copy();
    }
    else
    if (e.getKeyCode() == KeyEvent.VK_X &&
        e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK )
    {
      JTextComponent tc = (JTextComponent)e.getSource();
      tc.cut();
    }
    else
    if (e.getKeyCode() == KeyEvent.VK_V &&
        e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK )
    {
      JTextComponent tc = (JTextComponent)e.getSource();
      tc.paste();
    }
  }
}
