/*
 * Listener that receives a modifier bitmask; each mask is a distinct power of two, so SHIFT and
 * CTRL together arrive as 3.
 */
package com.dallator.eop.editor;

import java.util.EventListener;

public interface FlagChangedListener extends EventListener {	
    final int SHIFT_MASK = 1;

    final int CTRL_MASK = 2;

    final int ALT_MASK = 4;

    final int META_MASK = 8;

    final int BUTTON1_MASK = 16;

    final int BUTTON2_MASK = 32;

    public void modifiersChanged(int modifiers);
}
