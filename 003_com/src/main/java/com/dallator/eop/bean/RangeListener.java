package com.dallator.eop.bean;

import java.util.EventListener;

/**
 * An interface for classes that can be notified of range changes
 *
 */
public interface RangeListener extends EventListener{
	
	/**
	 * Invoked when a range has changed
	 *
	 * @param e The event to be processed
	 */
	public void rangeChanged(RangeEvent e);

}
