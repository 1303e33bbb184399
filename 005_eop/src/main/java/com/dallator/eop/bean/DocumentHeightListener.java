/*
 * Callback interface that receives a DocumentHeightEvent through sizeChanged.
 */
package com.dallator.eop.bean;

import java.util.EventListener;

public interface DocumentHeightListener extends EventListener
	{
	void sizeChanged(DocumentHeightEvent e);
	}
