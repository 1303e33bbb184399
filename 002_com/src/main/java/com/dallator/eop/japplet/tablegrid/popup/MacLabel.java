/*
 * Menu item whose preferred size is 20 pixels high and 20*colCount/2+20 wide (120 for ten
 * columns), read from the owning wizard.
 */
package com.dallator.eop.japplet.tablegrid.popup;

import java.awt.Dimension;

import javax.swing.JMenuItem;

class MacLabel extends JMenuItem 
{
   
   private final TableSizeWizard.TableSizeMenu menu ;

   MacLabel(final TableSizeWizard.TableSizeMenu menu, final String s) 
   {
      super(s);
      this.menu = menu;
   }

   public Dimension getPreferredSize() 
   {
      return new Dimension(20 * menu.wizard.colCount / 2  + 20,   20);
   }

}
