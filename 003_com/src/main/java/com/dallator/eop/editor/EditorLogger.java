/*
 * Logger that prints each record to standard output as "[LEVEL] message" instead of passing it to
 * the root logger's handlers.
 */
package com.dallator.eop.editor;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class EditorLogger extends Logger {

    public EditorLogger() {
        super(null, null);
        try {
            setParent(LogManager.getLogManager().getLogger(""));
        } catch (NullPointerException e) {
        }
        // Without this, records would also reach the root logger's handlers and be printed twice.
        setUseParentHandlers(false);
        setLevel(Level.INFO);
        addHandler(new StdoutHandler());
    }	
    
    /**
     * The name is trimmed and upper-cased, so " fine " becomes FINE; an unknown or null name
     * leaves the level unchanged and logs a warning.
     */
    public void setLevelByName(String s) {
        try {
            setLevel(Level.parse(s.trim().toUpperCase()));
        } catch (Exception e) {
            warning("Could not set log level \"" + s + "\"");
        }
    }
    
    private class StdoutHandler extends Handler {
        public void close() throws SecurityException {
        }
        public void flush() {
        }
        /**
         * Uses neither the handler's level, filter nor formatter, so message parameters are
         * printed unsubstituted.
         */
        public void publish(LogRecord r) {
            System.out.println("[" + r.getLevel().getName() + "] " + r.getMessage());
        }
    }

}
