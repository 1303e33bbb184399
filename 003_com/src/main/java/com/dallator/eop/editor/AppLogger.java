/*
 * Writes editor messages at six levels through a java.util.logging Logger. A handler is built and
 * attached before each message, then removed and closed right after it, so no handler stays open
 * between calls. Settings stored through setSetting choose the destination and the handler's
 * level: the destination is either a log file in a folder under the user's home or the console.
 * The settings are read each time a handler is built, so a change applies from the next message.
 * The log methods are synchronized because attach, log and detach share the single handler field.
 */
package com.dallator.eop.editor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class AppLogger {
    
    private Logger logger = new EditorLogger ();
    /**
     * Non-null only inside one log call, from attachHandler to detachHandler; attachHandler
     * returns early if it is already set.
     */
    private Handler handler;
    /**
     * Computed once in the constructor, which also creates its folder; used only when the
     * "console" setting is "file".
     */
    private String logPath;
    /**
     * Raw map of String keys to String values; createHandler reads "console" and "level" and casts
     * the values to String.
     */
    private Map settings = new HashMap ();
    
    private static Map LEVELS = new HashMap ();
    
    static {
        LEVELS.put ("off", Level.OFF);
        LEVELS.put ("info", Level.INFO);
        LEVELS.put ("fine", Level.FINE);
        LEVELS.put ("finer", Level.FINER);
        LEVELS.put ("finest", Level.FINEST);
        LEVELS.put ("warning", Level.WARNING);
        LEVELS.put ("severe", Level.SEVERE);
        LEVELS.put ("all", Level.ALL);
    }
    
    public AppLogger () {
        logPath = resolveLogPath ("eop.log");
    }

    /**
     * Every log method works this way: an IOException or SecurityException is printed instead of
     * being passed on. When the exception comes from building the handler, the message is not
     * logged.
     */
    public synchronized void logWarning (String msg) {
        try {
            attachHandler ();
            logger.warning (msg);
            detachHandler ();
        }
        catch (SecurityException se) {
            se.printStackTrace ();
        }
        catch (IOException io) {
            io.printStackTrace ();
        }
    }
    
    public synchronized void logSevere (String msg) {
        try {
            attachHandler ();
            logger.severe (msg);
            detachHandler ();
        }
        catch (SecurityException se) {
            se.printStackTrace ();
        }
        catch (IOException io) {
            io.printStackTrace ();
        }
    }
    
    public synchronized void logInfo (String msg) {
        try {
            attachHandler ();
            logger.info (msg);
            detachHandler ();
        }
        catch (SecurityException se) {
            se.printStackTrace ();
        }
        catch (IOException io) {
            io.printStackTrace ();
        }
    }
    
    public synchronized void logFine (String msg) {
        try {
            attachHandler ();
            logger.fine (msg);
            detachHandler ();
        }
        catch (SecurityException se) {
            se.printStackTrace ();
        }
        catch (IOException io) {
            io.printStackTrace ();
        }
    }
    
    public synchronized void logFiner (String msg) {
        try {
            attachHandler ();
            logger.finer (msg);
            detachHandler ();
        }
        catch (SecurityException se) {
            se.printStackTrace ();
        }
        catch (IOException io) {
            io.printStackTrace ();
        }
    }
    
    public synchronized void logFinest (String msg) {
        try {
            attachHandler ();
            logger.finest (msg);
            detachHandler ();
        }
        catch (SecurityException se) {
            se.printStackTrace ();
        }
        catch (IOException io) {
            io.printStackTrace ();
        }
    }
    
    private void attachHandler () throws IOException {
        
        if (null != handler) {
            return;
        }
        handler = createHandler ();
        SimpleFormatter formatter = new SimpleFormatter ();
        handler.setFormatter (formatter);
        logger.addHandler (handler);
        // Keeps records from also reaching parent loggers' handlers, so output goes only to the
        // handler built here.
        logger.setUseParentHandlers (false);
    }
    
    private void detachHandler () {
        if (null != handler) {
            // Copied to a local so the field is already null when close runs; closing flushes and
            // releases the log file, which the next message reopens in append mode.
            Handler handle = handler;
            logger.removeHandler (handler);
            handler = null;
            handle.close ();
        }
    }
    
    public void close () {
        detachHandler ();
    }
    
    /**
     * Builds the log file path in a folder below the user's home, creating the folder if needed.
     */
    private String resolveLogPath (String applicationName) {

        String userHome = System.getProperty ("user.home");

        String delim = System.getProperty ("file.separator");
        if (delim == null) {
            delim = "\\";
        }

        // Example: user.home "/home/u" and separator "/" give "/home/u/" followed by the fixed
        // folder name and another "/", to which the file name is appended.
        StringBuffer buffer = new StringBuffer (userHome).append (delim).
                append (".acmesoft").append (delim);

        File dir = new File (buffer.toString ());

        if (!dir.exists ()) {
            dir.mkdirs ();
        }
        return buffer.append (applicationName).toString ();
    }

    public void setSetting (String key, String value) {
        settings.put (key, value);
    }

    /**
     * Sets the handler field itself as well as returning it, and attachHandler stores the same
     * object again; a FileHandler that cannot be opened throws before the field is set.
     */
    private Handler createHandler () throws IOException {
        
        String value;
        // Only the exact, case-sensitive value "file" writes to logPath in append mode; any other
        // value, or no setting, uses the console.
        if ((value = (String)settings.get ("console")) != null) {
            if (value.equals ("file")) {
                handler = new FileHandler (logPath, true);
            }
            else {
                handler = new ConsoleHandler ();
            }
        }
        else {
            handler = new ConsoleHandler ();
        }
        
        if ((value = (String)settings.get ("level")) != null) {
            // The name is lower-cased first, so "Fine" selects FINE; an unknown name such as
            // "verbose" falls back to ALL, as does having no setting.
            Level level = (Level)LEVELS.get (value.toLowerCase ());
            handler.setLevel (level != null ? level : Level.ALL);
        }
        else {
            handler.setLevel (Level.ALL);
        }

        return handler;
    }
}
