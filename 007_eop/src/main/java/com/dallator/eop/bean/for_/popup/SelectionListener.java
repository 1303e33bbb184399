package com.dallator.eop.bean.for_.popup;

public interface SelectionListener {

	/**
	 * ChoiceBar passes the selected tab's id.
	 */
	public void selectionChanged(int selectedIndex);

}
