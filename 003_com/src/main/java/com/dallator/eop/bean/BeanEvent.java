package com.dallator.eop.bean;

import java.util.EventObject;

/**
 * An event raised by the bean.
 **/

public class BeanEvent extends EventObject {

    /**
     * Creates a BeanEvent for the given source
     * @param source the source object of the event
     **/
    public BeanEvent(Object source) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
    }
}
