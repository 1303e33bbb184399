package com.dallator.eop.bean.dialogs;

import java.awt.Component;
import java.awt.Container;

import javax.swing.LayoutFocusTraversalPolicy;

/**
 * A policy which to declare the default Component to be focused upon activation of the Window.
 */
class AcronymFocusPolicy extends LayoutFocusTraversalPolicy {


	private final AcronymBean.AcronymDialog dialog;


	/**
	 * Creates AcronymFocusPolicy.
	 * @param dialog
	 */
	AcronymFocusPolicy(AcronymBean.AcronymDialog dialog) {
		this.dialog = dialog;
	} // AcronymFocusPolicy()


	/**
	 * The long field is always focused first when the window opens, in both layouts.
	 */
	public Component getDefaultComponent(Container container) {
		return dialog.bean.longField;
	}
}
