/*
 * Hands one script event to a new ScriptEventThread and starts it, so the caller returns without
 * waiting for the JavaScript call; any exception while creating or starting it is only printed.
 */
package com.dallator.eop.japplet.script;

import com.dallator.eop.japplet.SwingEditorApplet;

import netscape.javascript.JSObject;

public class AsyncScriptInvoker {
  
  public AsyncScriptInvoker(){
  }
    
  public static void invoke(SwingEditorApplet app, String event, String arg, Object[] value, JSObject jso, String sourceName, boolean internal){
    try{
      ScriptEventThread set = new ScriptEventThread(jso, event, arg, app, sourceName, value, internal);
      set.start();
    }
    catch (Exception _ex)
    {
      _ex.printStackTrace();
    }
  }
  
  
}
