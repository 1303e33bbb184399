package com.dallator.eop.bean.attribute;

public interface TabSelectionListener {
	/**
	 * Called by TabBar with the id of the selected tab.
	 */
	public void onTabSelected(int index);
}
