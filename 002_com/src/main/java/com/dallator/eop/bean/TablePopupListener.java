/*
 * Builds and shows a context menu for a table panel row. The trigger is checked on both press and
 * release, since AWT platforms differ in which event counts as the popup trigger. On a trigger,
 * the row under the pointer becomes the panel's selected item and is selected in the editor. The
 * menu is then rebuilt from that row's action names: each gets a localized label without its
 * mnemonic ampersand, the action's small icon if one exists, the name as action command, and the
 * table panel as action listener.
 */
package com.dallator.eop.bean;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JTable;

class TablePopupListener extends MouseAdapter {
    
    private final AttributeBean attributeBean;
    private final AttributeBean.EditorTablePanel tablePanel;
    
    
    TablePopupListener(final AttributeBean.EditorTablePanel tablePanel,
    final AttributeBean attributeBean) {
        this.tablePanel = tablePanel;
        this.attributeBean = attributeBean;
    }
    
    public void mousePressed(final MouseEvent e) {
        showPopupMenu(e);
    }
    
    public void mouseReleased(final MouseEvent e) {
        showPopupMenu(e);
    }
    
    private void showPopupMenu(final MouseEvent e) {
        if (e.isPopupTrigger()) {
            final JTable table = (JTable) e.getSource();
            // rowAtPoint returns -1 when no row is under the pointer, and that value is passed to
            // getRowItem and getRowActions unchanged.
            final int row = table.rowAtPoint(e.getPoint());
            tablePanel.selectedItem = tablePanel.model.getRowItem(row);
            tablePanel.owner.editor.getController().selectItem(tablePanel.selectedItem);
            final Vector actions = tablePanel.model.getRowActions(row);
            // The menu is emptied first so items from an earlier popup don't pile up.
            tablePanel.popupMenu.removeAll();
            for (final Iterator it = actions.iterator(); it.hasNext(); ) {
                final String action = (String) it.next();
                String label = tablePanel.owner.editor.getLanguageBase().getString(
                action);
                // Only used as found or not found: the first "&" in the label is removed, so
                // "&Delete" becomes "Delete"; any later ampersand stays.
                final int mindex = tablePanel.indexOfMnemonic(label);
                if (mindex != -1) {
                    final StringBuffer buf = new StringBuffer(label);
                    buf.deleteCharAt(buf.indexOf("&"));
                    label = buf.toString();
                }
                final JMenuItem mi = new JMenuItem(label);
                if ((tablePanel.owner.editor.getController().getAction(action) != null)
                && (tablePanel.owner.editor.getController().getAction(action)
                .getValue("SmallIcon") != null)) {
                    mi
                    .setIcon((Icon) tablePanel.owner.editor
                    .getController().getAction(action)
                    .getValue("SmallIcon"));
                }
                mi.setActionCommand(action);
                tablePanel.popupMenu.add(mi);
                mi.addActionListener(tablePanel);
            }
            tablePanel.popupMenu.show(e.getComponent(), e.getX(),
            e.getY());
        }
    }
    
}
