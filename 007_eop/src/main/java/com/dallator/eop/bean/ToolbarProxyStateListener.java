/*
 * Callback interface notified with a ToolbarProxyStateEvent when toolbar state changes.
 */
package com.dallator.eop.bean;

import java.util.EventListener;

public interface ToolbarProxyStateListener extends EventListener {

	public void toolbarStateChanged(ToolbarProxyStateEvent evt);
}
