package com.dallator.eop.bean;

import java.util.EventObject;

/**
 * A subclass of EventObject fired by the Editor Bean
 *
 */
public class EditorEvent extends EventObject{

	/**
     * Constructor
     * 
	 * @param source Editor Bean
	 */
	public EditorEvent(Object source) {
		// Carries no data besides its source, which this package's bean passes as itself.
		super(source);
	}
	
}
