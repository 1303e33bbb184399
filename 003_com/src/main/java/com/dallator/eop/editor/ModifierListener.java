package com.dallator.eop.editor;

import java.util.EventListener;

/**
 * The ModifierListener interface defines a single method, onFlagsChanged, which notifies 
 * the registered Listener with a bit mask of the flags below.
 */
public interface ModifierListener extends EventListener {
    
    /**
     * Each flag is a distinct single bit, so several can be OR-ed into the mask passed to
     * onFlagsChanged. For example FLAG_1 | FLAG_8 is 0x09. Declaration order is not bit order.
     */
    public static final int FLAG_1 = 0x01;
    public static final int FLAG_2 = 0x02;
    public static final int FLAG_4 = 0x04;
    public static final int FLAG_128 = 0x80;
    public static final int FLAG_64 = 0x40;
    public static final int FLAG_512 = 0x200;
    public static final int FLAG_256 = 0x100;
    public static final int FLAG_8 = 0x08;
    public static final int FLAG_16 = 0x10;
    public static final int FLAG_32 = 0x20;

    /**
     * @param flags modified bit-mask
     */
    public void onFlagsChanged(int flags);
}
