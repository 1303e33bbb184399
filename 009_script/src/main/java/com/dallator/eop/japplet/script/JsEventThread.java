/*
 * Runs one JavaScript event callback on its own thread. The event, optional extra arguments and a
 * boolean flag are packed into one array and passed to the page's EOP_callEventHandler function
 * through the given JSObject. The call is made while holding the applet's lock, and any exception
 * it throws is printed rather than propagated.
 */
package com.dallator.eop.japplet.script;

import com.dallator.eop.japplet.SwingEditorApplet;

import netscape.javascript.JSObject;

class JsEventThread extends Thread
{
    JSObject jsObject;
    SwingEditorApplet applet;

    /**
     * Stays Boolean.FALSE when the constructor receives a null event.
     */
    Object eventArg = Boolean.FALSE;
    Object [] args = null;
    boolean   flag;
    String name;
      
    public
    JsEventThread( JSObject jsObject, 
                   String   event, 
                   SwingEditorApplet applet, String name, Object [] args, boolean flag )
    {                    
        this.jsObject  = jsObject;        
        if( null != event ) eventArg = event;
        this.args = args;
        this.applet = applet;        
        this.flag   = flag;        
        this.name   = name;        
    }

    public void run()
    {            
       // Other code synchronizing on applet.lock cannot run during the callback.
       synchronized( applet.lock )
       {
          try
          {       
             Object [] args1 = null;
             
             // Handler arguments: event, the given arguments (or a single null), then the flag
             if( args != null )
              {
                 // For example, two args give a four-element array: event, args[0], args[1], flag.
                 args1 = new Object[args.length+2];
                 args1[0] = eventArg;
                 for( int i=0; i<args.length; i++ )
                    args1[i+1] = args[i];
                 args1[args.length+1] = new Boolean(flag);
                 
              }
             else
              {
                 args1 = new Object[3];
                 args1[0] = eventArg;
                 args1[1] = null;
                 args1[2] = new Boolean(flag);
              }
             jsObject.call( "EOP_callEventHandler", args1 );    
          }
          catch( Exception ex )
          {
             // The thread then ends normally; the caller is not told of the failure.
             ex.printStackTrace(); 
          }
       }
    }
}
