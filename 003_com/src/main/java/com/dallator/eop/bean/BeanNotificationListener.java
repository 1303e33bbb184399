package com.dallator.eop.bean;

import java.util.EventListener;

 /**
  * Allows listening to changes in the bean and reacting on them.
  **/

public interface BeanNotificationListener extends EventListener {

    /** Notification that the bean has been changed. **/
    public void notifyChanged();
}
