package com.dallator.eop.bean;

import java.util.EventListener;

 /**
  * The interface a listener for bean events must implement
  **/

public interface BeanEventListener extends EventListener {
    /**
     * Is called whenever an event occurred.
     * @param event the occurred event
     **/
    public void handleEvent(EditorEvent event);
}
