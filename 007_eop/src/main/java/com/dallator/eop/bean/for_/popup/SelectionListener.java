package com.dallator.eop.bean.for_.popup;

public interface SelectionListener {

	/**
	 * ChoiceBar passes the tab's position, not its id.
	 */
	public void selectionChanged(int selectedIndex);

}
