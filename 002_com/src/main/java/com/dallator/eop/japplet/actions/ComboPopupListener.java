/*
 * Listens to a dropdown combo's popup. When the popup closes without a cancel, it posts a
 * DeferredComboAction through invokeLater, so the combo's action runs after the closing event has
 * been handled. The combo's canceled flag is the state they share: a cancel sets it, closing reads
 * it, and the next opening clears it. On opening, for the three style kinds checked below, the
 * popup menu gets a new layout: a padded grid bag under Aqua with fewer than nine items, otherwise
 * a grid layout.
 */
package com.dallator.eop.japplet.actions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ComboPopupListener implements PopupMenuListener
{

private final EditorToolBar toolbar;
final EditorToolBar.DropdownCombo combo;

ComboPopupListener(EditorToolBar.DropdownCombo combo, EditorToolBar toolbar)
{
	this.combo = combo;
	this.toolbar = toolbar;
}

public void popupMenuCanceled(PopupMenuEvent e)
{
  combo.canceled = true;
}


public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
{
  if (!combo.canceled)
    {
      SwingUtilities.invokeLater(new DeferredComboAction(this, e));
    }
}


public void popupMenuWillBecomeVisible(PopupMenuEvent e)
{
  combo.canceled = false;
  // The popup menu is taken as the UI's first accessible child, and this instanceof check guards
  // the cast made from it below.
  if (combo.getUI().getAccessibleChildrenCount(combo) > 0 && combo.getUI().getAccessibleChild(combo, 0) instanceof JPopupMenu)
    {
      if (combo.styleKind != null && (combo.styleKind.equals("ADVANCEDSTYLESHEET") || combo.styleKind.equals("STYLESHEET") || combo.styleKind.equals("PARAGRAPHSTYLE")))
        {
          JPopupMenu jpm = (JPopupMenu) combo.getUI().getAccessibleChild(combo, 0);
          Component[] comps = null;

          // Aqua look and feel with few items: grid bag layout with padded items
          if (UIManager.getLookAndFeel().getName().toLowerCase().indexOf("aqua") >= 0 && combo.getItemCount() < 9)
            {
              GridBagLayout gridbag = new GridBagLayout();
              jpm.setLayout(gridbag);
              GridBagConstraints gridCons = new GridBagConstraints();
              gridCons.fill = GridBagConstraints.HORIZONTAL;
              // Each menu item gets 20 pixels of extra internal width, and the horizontal fill
              // stretches it to the widest item.
              gridCons.ipadx = 20;
              comps = jpm.getComponents();
              for (int i = 0; i < comps.length; i++)
                {
                  gridbag.setConstraints(jpm.getComponent(i), gridCons);
                }
            }
          else
            {
              jpm.setLayout(new GridLayout());
            }
        }
    }
}


}
