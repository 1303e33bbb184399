package com.dallator.eop.bean;

/**
 * This interface is to be implemented when one wants to be notified about operations applied to the bean
 **/
public interface StartupListener {
    /**
     * Handle the given event.
     * @param event a BeanEvent
     **/
    public void started(BeanEvent event);
}
