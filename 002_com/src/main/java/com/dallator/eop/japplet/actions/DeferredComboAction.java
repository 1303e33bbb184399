/*
 * Runs a combo's selection later, from the event queue: it sends a toolbarcombobox action to the
 * controller, then finishes the controller's event popup.
 */
package com.dallator.eop.japplet.actions;

import java.awt.event.ActionEvent;

import javax.swing.event.PopupMenuEvent;

class DeferredComboAction implements Runnable
{

private final ComboPopupListener outer;
/**
 * The closing popup's event; its source becomes the source of the action sent to the controller.
 */
private final PopupMenuEvent event;

DeferredComboAction(ComboPopupListener outer, PopupMenuEvent event)
{
	this.outer = outer;
	this.event = event;
}



public void run()
{
  // The combo action is handled before popupHelper.hideEventPopup runs.
  outer.combo.toolbar.actionController.handleActionEvent(
          new ActionEvent(event.getSource(), 1, "toolbarcombobox"));
  outer.combo.toolbar.popupHelper.hideEventPopup();
}


}
