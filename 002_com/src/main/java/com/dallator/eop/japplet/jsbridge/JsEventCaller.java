/*
 * Sends one JavaScript event notification on its own thread by calling EOP_callEventHandler on the
 * given JSObject. The first call passes the applet's JS object name, the event name, the first
 * extra argument and the event flag. A second call follows only when a non-blank function name was
 * given. Both calls hold the applet's jsCallLock, so callers that share that lock run one at a
 * time.
 */
package com.dallator.eop.japplet.jsbridge;

import com.dallator.eop.japplet.SwingEditorApplet;

import netscape.javascript.JSObject;

/**
 * Calls the JavaScript event handler from a separate thread.
 */
class JsEventCaller extends Thread {
    JSObject jsObject;
    Object functionName;
    /**
     * Stays Boolean.FALSE when no event name is given, so the handler still gets a non-null value.
     */
    Object eventName = Boolean.FALSE;
    SwingEditorApplet applet;
    Object[] args = null;
    boolean eventFlag;
    String eventId;
    String objectName;

    public JsEventCaller(JSObject jsObject, String eventName, String functionName, SwingEditorApplet applet, String eventId,
                         Object[] args, boolean eventFlag) {
        this.jsObject = jsObject;
        if (null != eventName) {
            this.eventName = eventName;
        }
        // do not call if param is null or empty
        if ((null != functionName) && (0 < functionName.trim().length())) {
            this.functionName = functionName;
        }
        this.args = args;
        this.applet = applet;
        this.eventFlag = eventFlag;
        this.eventId = eventId;
        // Read once at construction, so the thread uses the name current when it was created.
        this.objectName = applet.getJsObjectName();
    }

    /**
     * Calls the event handler and, if defined, the event function afterwards.
     */
    public void run() {
        synchronized (applet.jsCallLock) {
            try {
                // Only args[0] is forwarded; a non-null empty array throws here, and the catch
                // only prints it.
                Object[] arg_check = {
                    objectName,
                    eventName,
                    (args != null) ? args[0] : null,
                    new Boolean(eventFlag)
                };

                jsObject.call("EOP_callEventHandler", arg_check);

                if (null != functionName) {
                    // add trailing event function call
                    jsObject.call("EOP_callEventHandler", new Object[] {objectName, functionName, null, Boolean.FALSE});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
