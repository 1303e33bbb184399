package com.dallator.eop.bean.attribute;

public interface TabSelectionListener {
	/**
	 * Called by TabBar with the selected tab's position index.
	 */
	public void onTabSelected(int index);
}
