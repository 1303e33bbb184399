/*
 * Defines a fixed set of table cell merge and split operations as shared instances. The private
 * constructor allows no others, so callers compare operations by reference.
 */
package com.dallator.eop.editor.for_;

public class CellOperation {
    private String description = null;
    public static final CellOperation MERGE_LEFT = new CellOperation("merge left"),
            MERGE_RIGHT = new CellOperation("merge right"),
            MERGE_ABOVE = new CellOperation("merge above"),
            MERGE_BELOW = new CellOperation("merge below"),
            SPLIT_ROW = new CellOperation("split row"),
            SPLIT_COLUMN = new CellOperation("split column");

    private CellOperation(String description) {
        this.description = description;
    }
}
