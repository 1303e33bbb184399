/*
 * Event from an EditorModel carrying a new mode number, a forced flag and an enabled flag.
 */
package com.dallator.eop.editor;

import java.util.EventObject;

public class ModeChangeEvent extends EventObject {

    private int mode = 0;
    private boolean forced = false;
    private boolean enabled = false;

    /**
     * This constructor always sets enabled to true; use the four-argument form to pass false.
     */
    public ModeChangeEvent(EditorModel model, int newMode, boolean forced) {
        super(model);
        this.forced = forced;
        this.mode = newMode;
        this.enabled = true;
    }

    public ModeChangeEvent(EditorModel model, int newMode, boolean forced, boolean enabled) {
        super(model);
        this.forced = forced;
        this.mode = newMode;
        this.enabled = enabled;
    }

    public int getMode() {
        return this.mode;
    }

    public boolean isForced() {
        return this.forced;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
