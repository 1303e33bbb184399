package com.dallator.eop.japplet.actions2;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.japplet.config.ActionEntry;

import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 *
 * The popup menu class.
 *
 */
public class PopupMenu extends JPopupMenu {
    ActionListener listener;
    EditorBean host;

    /**
     * Initializes the menu.
     *
     * @param host the host bean.
     * @param listener the action listener to attach to the menu.
     */
    public PopupMenu(EditorBean host, ActionListener listener) {
        this.host = host;
        this.listener = listener;
        // Host refreshing is paused while the popup is open and resumed when it closes.
        addPopupMenuListener(new PopupVisibilityListener());

        if (this.host.isBackColorSet())
            setBackground(this.host.getBackgroundColor());
    }

    /**
     * Adds the items to the menu
     *
     * @param items the items to add.
     */
    public void addItems(Vector items) {
        Object objectArray = null;
        int size = items.size();
        Object values = null;

        for (int i = 0; i < size; i++) {
            ActionEntry entry = (ActionEntry) items.get(i);

            String key = entry.getLabelKey();
            // The label falls back to the raw key when the language base has no entry for it.
            addItem(host.getLangBase().contains(key)
              ? host.getLangBase().getString(key) : key, entry.getActionId());
        }
    }

    void addItem(String text, String actionId) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(text);
        // Every entry's action id must be known to the host, since its action's icon is read with
        // no null check.
        item.setIcon((Icon) host.getAction(actionId).getValue("SmallIcon"));
        // The shared listener tells items apart by this action command.
        item.setActionCommand(actionId);
        item.addActionListener(listener);
        item.setToolTipText(text);
        add(item);
        // Enabled and selected state are taken once when the item is added and are not updated
        // while it stays in the menu.
        item.setEnabled(host.getActionHandler().isActionEnabled(actionId));
        item.setSelected(host.getActionHandler().isActionSelected(actionId));

        if (host.isBackColorSet())
            item.setBackground(host.getBackgroundColor());
    }

    /**
     * The menu cleaner.
     */
    public void clear() {
        super.removeAll();
    }

    class PopupVisibilityListener implements PopupMenuListener {

        public void popupMenuCanceled(PopupMenuEvent event) {
        }

        /**
         * Re-enables refreshing on the host bean and refreshes it.
         */
        public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
            // Refreshing is turned back on before refresh() is called. A cancelled popup also
            // closes, so it is restored here too.
            host.setRefreshEnabled(true);
            host.setWrapping(false);
            host.refresh();
        }

        /**
         * Disables refreshing on the host bean while the popup is shown.
         */
        public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
            host.setRefreshEnabled(false);
            host.setWrapping(true);
        }
    }
}
