/*
 * Keeps the editor's selection in step with a table panel. When the table selection changes, the
 * item for the lowest selected row is selected in the editor's controller. The renderer for cell
 * (0, 0) is then asked for a component with a null value.
 */
package com.dallator.eop.bean;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionListener implements ListSelectionListener {
    
    private final AttributeBean.EditorTablePanel tablePanel;
    
    
    SelectionListener(final AttributeBean.EditorTablePanel tablePanel) {
        this.tablePanel = tablePanel;
    }
    
    public void valueChanged(ListSelectionEvent event) {
        final int row = tablePanel.table.getSelectionModel()
        .getMinSelectionIndex();
        // getMinSelectionIndex returns -1 when nothing is selected, so clearing the selection
        // sends nothing to the controller.
        if (row != -1) {
            tablePanel.owner.editor.getController().selectItem(
            tablePanel.model.getRowItem(row));
            tablePanel.table.getCellRenderer(0, 0)
            .getTableCellRendererComponent(tablePanel.table, null, false,
            false, 0, 0);
        }
    }
    
}
