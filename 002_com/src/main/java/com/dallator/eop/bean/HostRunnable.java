/*
 * Wraps an editor dialog host so its update call can be passed wherever a Runnable is accepted.
 */
package com.dallator.eop.bean;

class HostRunnable implements Runnable {
    
    private final AttributeBean.EditorDialogHost host;
    
    
    HostRunnable(final AttributeBean.EditorDialogHost host) {
        this.host = host;
    }
    
    public void run() {
        host.update();
    }
    
}
