/*
 * Describes entries that cover document ranges: their offset, length, mode, owner, data and label,
 * ranges for the start, the end or the whole, and links to a parent and a next entry.
 */
package com.dallator.eop.editor.document;

/**
 * <p>An entry that covers ranges of the document.</p>
 */

public interface Selectable {

	/**
	 * The constants are just the ints 1 to 21 in order.
	 */
	int TYPE_1 = 1;
	int TYPE_2 = 2;
	int TYPE_3 = 3;
	int TYPE_4 = 4;
	int TYPE_5 = 5;
	int TYPE_6 = 6;
	int TYPE_7 = 7;
	int TYPE_8 = 8;
	int TYPE_9 = 9;
	int TYPE_10 = 10;
	int TYPE_11 = 11;
	int TYPE_12 = 12;
	int TYPE_13 = 13;
	int TYPE_14 = 14;
	int TYPE_15 = 15;
	int TYPE_16 = 16;
	int TYPE_17 = 17;
	int TYPE_18 = 18;
	int TYPE_19 = 19;
	int TYPE_20 = 20;
	int TYPE_21 = 21;

	ItemGroup getStartRange();

	ItemGroup getEndRange();

	ItemGroup getRange(boolean selectChildren);

	void setOwner(Object owner);

	Object getOwner();

	int getOffset();

	int getLength();

	int getMode();

	void clear();

	void setData(Object data);

	int linkAfter(Selectable item);

	Selectable getParent();

	void setNext(Selectable successor);

	Selectable getNext();

	void setLabel(String label);

	String getLabel();

}
