/*
 * Event object carrying only its source, passed to toolbar state listeners.
 */
package com.dallator.eop.bean;

import java.util.EventObject;

public class ToolbarProxyStateEvent extends EventObject {

	public ToolbarProxyStateEvent(Object src) {
		super(src);
	}
		
}
