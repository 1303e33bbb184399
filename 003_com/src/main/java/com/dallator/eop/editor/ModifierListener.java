package com.dallator.eop.editor;

import java.util.EventListener;

/**
 * The ModifierListener interface defines a single method, onFlagsChanged, which notifies 
 * the registered Listener with a bit mask of the flags below.
 */
public interface ModifierListener extends EventListener {
    
    /**
     * Each flag is a distinct single bit, so several can be OR-ed into the mask passed to
     * onFlagsChanged. For example INSERT_MODE | FLAG_8 is 0x09. Declaration order is not bit order.
     */
    public static final int INSERT_MODE = 0x01;
    public static final int OVERWRITE_MODE = 0x02;
    public static final int FLAG_4 = 0x04;
    public static final int ACTIVITY_END = 0x80;
    public static final int ACTIVITY_RESET = 0x40;
    public static final int ACTIVITY_START_NOW = 0x200;
    public static final int ACTIVITY_START = 0x100;
    public static final int FLAG_8 = 0x08;
    public static final int FLAG_16 = 0x10;
    public static final int FLAG_32 = 0x20;

    /**
     * @param flags modified bit-mask
     */
    public void onFlagsChanged(int flags);
}
