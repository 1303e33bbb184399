package com.dallator.eop.bean;

import java.util.EventListener;

/**
 * Listener for state changes of the editor's command dispatcher (EditorActionHandler), registered
 * through EditorBean.addBeanListener.
 */
public interface BeanListener extends EventListener {
	public void uiStateChanged(BeanEvent event);
}
