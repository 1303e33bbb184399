/*
 * Extends ItemGroup with the table-grid cells and the owning TableGrid for an edited table region.
 * It fills the index, count, nodes, parentState and, optionally, points fields inherited from
 * ItemGroup. The static fields are separate empty ItemGroup instances that differ only by
 * identity.
 */
package com.dallator.eop.editor.document;

import java.awt.Point;

public class StyledSection extends ItemGroup{
			/**
			 * Grid cells of the section, returned unchanged by getRows.
			 */
			TableGrid.Cell[] rows;
			TableGrid owner;
			
			/**
			 * Leaves points at whatever ItemGroup gives it by default; the other constructor is
			 * identical apart from setting points.
			 */
			public StyledSection(int itemIndex, int length, TableGrid.Cell[] rows, Span[] items, TableGrid owner, ItemGroup parentState) {
				this.index = itemIndex;
				this.count = length;
				this.rows = rows;
				this.nodes = items;
				this.parentState = parentState;
				this.owner = owner; 
			}

			public StyledSection(int itemIndex, int length, TableGrid.Cell[] rows, Span[] items, Point[] points, TableGrid owner, ItemGroup parentState) {
				this.index = itemIndex;
				this.count = length;
				this.rows = rows;
				this.nodes = items;
				this.parentState = parentState;
				this.points = points;
				this.owner = owner;
			}
			
			public TableGrid.Cell[] getRows() {
				return rows;
			}
			
			public TableGrid getOwner() {
				return owner;
			}
			
			/**
			 * Block-kind markers; each is a new ItemGroup, so two of them are never the same
			 * object.
			 */
			public static final ItemGroup KIND_DEFAULT = new ItemGroup();						 
			public static final ItemGroup KIND_HEADING = new ItemGroup();
			public static final ItemGroup KIND_PARAGRAPH = new ItemGroup();
			public static final ItemGroup KIND_QUOTE = new ItemGroup();
			public static final ItemGroup KIND_CODE = new ItemGroup();
			public static final ItemGroup KIND_LIST = new ItemGroup();
			public static final ItemGroup KIND_TABLE = new ItemGroup();
			public static final ItemGroup KIND_IMAGE = new ItemGroup();
			public static final ItemGroup KIND_RULE = new ItemGroup();
			public static final ItemGroup KIND_BREAK = new ItemGroup();
			/**
			 * Table edit kinds that the table renderer lays out: changed cells, changed table
			 * attributes, a changed row and resized cells.
			 */
			public static final ItemGroup CELLS_CHANGED = new ItemGroup();
			public static final ItemGroup TABLE_ATTRIBUTES = new ItemGroup();
			public static final ItemGroup ROW_CHANGED = new ItemGroup();
			public static final ItemGroup CELLS_RESIZED = new ItemGroup();
				
	}
