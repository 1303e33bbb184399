/*
 * Defines the table regions a template can style, each a shared constant carrying a lowercase
 * label. The constructor is private, so these thirteen constants are the only instances. fromLabel
 * maps a label read from template XML back to its constant, and toString returns that label, so
 * the two round-trip. The constants serve as keys for per-region attribute maps.
 */
package com.dallator.eop.editor.document.tabletemplate;

/**
 * Neither equals nor hashCode is overridden, so equality is object identity, and a hash-map lookup
 * finds an entry only through the same constant instance.
 */
public class TableRegion {
    /**
     * Set once by the constructor and used both for lookup and for display.
     */
    private String label = null;
    public static final TableRegion WHOLE_TABLE = new TableRegion(
            "wholetable");
     public static final TableRegion FIRST_ROW = new TableRegion(
            "firstrow");
      public static final TableRegion LAST_ROW = new TableRegion(
            "lastrow");
      public static final TableRegion LEFT_COLUMN = new TableRegion(
            "leftcolumn");
      public static final TableRegion RIGHT_COLUMN = new TableRegion(
            "rightcolumn");
      public static final TableRegion ODD_ROW_STRIPES = new TableRegion(
            "oddrowstripes");
      public static final TableRegion EVEN_ROW_STRIPES = new TableRegion(
            "evenrowstripes");
      public static final TableRegion ODD_COLUMN_STRIPES = new TableRegion(
            "oddcolumnstripes");
      public static final TableRegion EVEN_COLUMN_STRIPES = new TableRegion(
            "evencolumnstripes");
      public static final TableRegion TOP_LEFT_CELL = new TableRegion(
            "topleftcell");
      public static final TableRegion TOP_RIGHT_CELL = new TableRegion(
            "toprightcell");
      public static final TableRegion BOTTOM_LEFT_CELL = new TableRegion(
            "bottomleftcell");
      public static final TableRegion BOTTOM_RIGHT_CELL = new TableRegion(
            "bottomrightcell");

      /**
       *
       * @param label String
       */
      private TableRegion(String label){
        this.label = label;
      }

      /**
       *
       * @return String
       */
      public String toString() {
        return label;
      }

      /**
       *
       * @param label String
       * @return TableRegion
       */
      public static TableRegion fromLabel(String label){
        // Compares the argument with each constant's label in turn and returns the first match.
        // Matching is exact and case-sensitive, so "FirstRow" yields null, and a null argument
        // throws NullPointerException from the equals call.
        if(label.equals(WHOLE_TABLE.label)){
          return WHOLE_TABLE;
        } else if(label.equals(FIRST_ROW.label)){
          return FIRST_ROW;
        } else if(label.equals(LAST_ROW.label)){
          return LAST_ROW;
        } else if(label.equals(LEFT_COLUMN.label)){
          return LEFT_COLUMN;
        } else if(label.equals(RIGHT_COLUMN.label)){
          return RIGHT_COLUMN;
        } else if(label.equals(ODD_ROW_STRIPES.label)){
          return ODD_ROW_STRIPES;
        } else if(label.equals(EVEN_ROW_STRIPES.label)){
          return EVEN_ROW_STRIPES;
        } else if(label.equals(ODD_COLUMN_STRIPES.label)){
          return ODD_COLUMN_STRIPES;
        } else if(label.equals(EVEN_COLUMN_STRIPES.label)){
          return EVEN_COLUMN_STRIPES;
        } else if(label.equals(TOP_LEFT_CELL.label)){
          return TOP_LEFT_CELL;
        } else if(label.equals(TOP_RIGHT_CELL.label)){
          return TOP_RIGHT_CELL;
        } else if(label.equals(BOTTOM_LEFT_CELL.label)){
          return BOTTOM_LEFT_CELL;
        } else if(label.equals(BOTTOM_RIGHT_CELL.label)){
          return BOTTOM_RIGHT_CELL;
        } else {
          // Callers must treat null as an unrecognised region.
          return null;
        }
      }

}
