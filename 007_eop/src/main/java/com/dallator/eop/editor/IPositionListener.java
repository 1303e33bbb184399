/*
 * Listener notified with a CharEvent through positionChanged.
 */
package com.dallator.eop.editor;

import java.util.EventListener;

public interface IPositionListener extends EventListener {
    public void positionChanged(CharEvent ce);
}
