/*
 * Builds a contextual popup of checkbox items, one per ToolbarEntry, labelled from the app's
 * language base or, failing that, the raw locale id. Each item sends its action id as the command
 * to the shared listener. Enabled and checked state is read from the controller only when an item
 * is added. While the popup shows, spell checking is off and tracking is on; hiding reverses both
 * and notifies the app.
 */
package com.dallator.eop.japplet.actions;

import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.japplet.config.ToolbarEntry;

import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The contextual popup menu. Displays the list of acceptable contextual
 * menu actions.
 */
public class ActionPopupMenu extends JPopupMenu {
	ActionListener listener;

	EditorBean2 app;

	public ActionPopupMenu(EditorBean2 app, ActionListener listener) {
		this.app = app;
		this.listener = listener;

		addPopupMenuListener(new VisibilityListener());

		if (app.isColorOverridden()) {
			setBackground(app.getBackgroundColor());
		}
	}

	/**
	 * Every element must be a ToolbarEntry, or the cast fails.
	 */
	public void addItems(Vector entries) {
		String entryString = null;
		String localeString = null;
		String items[] = null;
		JCheckBoxMenuItem menuItem = null;
		ToolbarEntry entry = null;
		int size = entries.size();
		for (int idx = 0; idx < size; idx++) {
			entry = (ToolbarEntry) entries.get(idx);
			localeString = entry.getLocaleId();
			if (app.getLangBase().contains(localeString)) {
				entryString = app.getLangBase().getString(localeString);
			} else {
				entryString = localeString;
			}

			addItem(entryString, entry.getActionId());

		}
	}

	void addItem(String name, String actionId) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(name);

		// If app.getAction returns null for this id, this line throws a NullPointerException.
		item.setIcon((Icon) app.getAction(actionId).getValue("SmallIcon"));
		item.setActionCommand(actionId);
		item.addActionListener(listener);

		item.setToolTipText(name);
		add(item);
		// State is read once here and not refreshed while the popup stays open.
		item.setEnabled(app.getController().isActionEnabled(actionId));
		item.setSelected(app.getController().isActionChecked(actionId));
		if (app.isColorOverridden()) {
			item.setBackground(app.getBackgroundColor());
		}
	}

	/**
	 * Clear all the menu entries; items added afterwards still reach the listener.
	 */
	public void clear() {
		super.removeAll();
	}

	class VisibilityListener implements javax.swing.event.PopupMenuListener {

		public void popupMenuCanceled(PopupMenuEvent e) {
		}

		/**
		 * Undoes the settings made in popupMenuWillBecomeVisible, then notifies the app.
		 */
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			app.setSpellCheck(true);
			app.setTracking(false);
			app.notifyChanged();
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			app.setSpellCheck(false);
			app.setTracking(true);
		}
	}
}
