/*
 * Wraps a Runnable so that running the privileged action only schedules it on the Swing event
 * thread and returns null.
 */
package com.dallator.eop.japplet;

import java.security.PrivilegedAction;

import javax.swing.SwingUtilities;

/**
 * Convenience for {@link SwingUtilities#invokeLater( Runnable )} within a PrivilegedAction
 * ({@link java.security.AccessController#doPrivileged(PrivilegedAction)}).
 */
class PrivilegedRunnable implements PrivilegedAction {
    private final Runnable runnable;

    /**
     * The helper argument is accepted but not stored.
     */
    PrivilegedRunnable(SwingEditorApplet.EditorHelper helper, Runnable runnable) {
        this.runnable = runnable;
    }

    public Object run() {
        SwingUtilities.invokeLater( runnable );
        return null;
    }
}
