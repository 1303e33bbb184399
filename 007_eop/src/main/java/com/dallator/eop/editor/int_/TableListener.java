/*
 * Callback interface receiving a TableEvent with a table's old and new size.
 */
package com.dallator.eop.editor.int_;

import java.util.EventListener;

public interface TableListener extends EventListener {
    void tableResized(TableEvent e);
}
