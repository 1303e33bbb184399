package com.dallator.eop.editor;

import java.awt.event.ActionEvent;

/**
 * The CommandHandler interface defines a single method, called to let the
 * respective implementor invoke a named command within its own context.
 */
public interface CommandHandler {
    
    /**
     * @param command name of this command 
     * @param event the respective event that causes this invocation
     */
    public void invoke (String command, ActionEvent event) throws Exception;
}
