/*
 * Delivers one event to the page's EOP_callEventHandler JavaScript function on its own thread,
 * holding the applet's jsLock so that calls made under that lock don't overlap.
 */
package com.dallator.eop.japplet.script;

import com.dallator.eop.japplet.SwingEditorApplet;

import netscape.javascript.JSObject;

class ScriptEventThread extends Thread {
  JSObject jsObject;
  String objectName;
  Object secondArg;
  Object eventName = Boolean.FALSE;
  SwingEditorApplet app;
  Object[] args = null;
  boolean internal;    // passed as the last argument to the event handler
  String sourceName;
  
  public ScriptEventThread(JSObject JSObject, String event, String arg, SwingEditorApplet app, String sourceName, Object[] d, boolean internal){
    this.jsObject = JSObject;
    if(null != event){
      this.eventName = event;
    }
    // A null or blank arg leaves secondArg null, so run makes no second call.
    if(null != arg && 0 < arg.trim().length()){
      this.secondArg = arg;
    }
    this.args = d;
    this.app = app;
    this.internal = internal;
    this.sourceName = sourceName;
    
    objectName = app.getJsObjectName();
  }
  
  @Override
  public void run(){
    
    synchronized (app.jsLock) {
      try{
        Object[] objects=new Object[4];
        objects[0]=objectName;
        objects[1]=eventName;
        // Only the first element is passed. An empty array passes null.
        objects[2]= (args!=null && args.length>0 ? args[0] : null);
        objects[3]=new Boolean(internal);
        
        // Arguments are the object name, the event name (Boolean.FALSE when event was null), the
        // first value and the internal flag.
        jsObject.call("EOP_callEventHandler", objects);
        
        // The second call reuses the object name, with arg as the event, a null value and internal
        // false.
        if(null != secondArg){
          jsObject.call("EOP_callEventHandler", objectName, secondArg, null, Boolean.FALSE);
        }
      }
      catch(Exception _ex){
        _ex.printStackTrace();
      }
    }
  }   
  
}
