package com.dallator.eop.bean;

/**
 * An interface for callback classes
 *
 */
public interface UpdateCallback {
	
	/**
	 * Invoked to perform the update
	 */
	public void update();

}
