/*
 * Event listener with a single callback, displayChanged, that takes no arguments.
 */
package com.dallator.eop.editor;

import java.util.EventListener;

public interface DisplayChangedListener extends EventListener {
    public void displayChanged();
}
