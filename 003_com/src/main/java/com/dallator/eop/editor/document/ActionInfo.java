package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;

import java.util.Vector;

/**
 * Implements an open data class that stores some information about the document state around a model change.<br>
 * Stored values are: the html for the range, whether the start/end is at the node start, the tags, the depth, the
 * number of tables, the table depth of the element and whether it is inside a table.
 */
public class ActionInfo {

	/**
	 * The html-text.
	 */
	private String html;
	/** Start position at node start. */
	private boolean startAtStart;
	/** End position at node start. */
	private boolean endAtStart;
	/** End before hr. */
	private boolean endBeforeHr;
	/** End at empty tag. */
	private boolean endEmptyTag;
	/** Length of range. */
	private int length;
	/** Number of tables. */
	private int tableCount;
	/** Action type. */
	private int actionType = -1;
	/** Action subtype. */
	private int actionSubType = -1;
	/** Inside table. */
	private boolean insideTable = false;
	/** Tags. */
	private Vector tags = null;
	/** Depth. */
	private int depth = 0;
	/** Table depth. */
	private int tableDepth = 0;

	/**
	 * Creates the info.
	 *
	 * @param htmlData       the html of the range
	 * @param tags           the tags
	 * @param startAtStart   whether the start is at the node start
	 * @param endAtStart     whether the end is at the node start
	 * @param depth          the depth
	 * @param styledParent   the element from which the tables are counted
	 * @param numberOfTables the number of tables; 0 is stored as -1
	 * @param endBeforeHr    whether the end is before a hr
	 * @param endEmptyTag    whether the end is at an empty tag
	 * @param length         the length
	 */
	public ActionInfo(String htmlData, Vector tags, boolean startAtStart, boolean endAtStart,
					  int depth, HtmlElement styledParent, int numberOfTables, boolean endBeforeHr,
					  boolean endEmptyTag, int length)
			throws NullPointerException {
		// The tags vector is kept by reference, so later changes by the caller show through
		// getTags.
		html = htmlData;
		this.startAtStart = startAtStart;
		this.endAtStart = endAtStart;
		// A range with no tables reports -1, not 0, from getTableCount.
		tableCount = (numberOfTables == 0) ? -1 : numberOfTables;
		this.endBeforeHr = endBeforeHr;
		this.endEmptyTag = endEmptyTag;
		this.length = length;
		this.tags = tags;
		this.depth = depth;
		// Runs last. It sets tableDepth and insideTable from the tree alone, without using
		// numberOfTables.
		countTables(styledParent);
	}

	/**
	 * Count tables.
	 *
	 * @param parent the parent
	 * @throws NullPointerException the null pointer exception
	 */
	private final void countTables(HtmlElement parent)
			throws NullPointerException {
		// styledParent must be a StyledElement or lie below one.
		while (!(parent instanceof StyledElement)) {
			parent = (HtmlElement) parent.getParent();
		}

		tableDepth = 0;
		// Each enclosing "table" found adds one, so an element inside two nested tables gets 2.
		parent = parent.findAncestor("table", null, false, null);
		while (null != parent) {
			tableDepth++;
			parent = parent.findAncestor("table", null, false, null);
		}
		// insideTable depends only on the table depth.
		insideTable = (0 < tableDepth);
	}

	/**
	 * Returns TableDepth.
	 *
	 * @return the table depth
	 */
	public int getTableDepth() {
		return tableDepth;
	}

	/**
	 * Returns ActionLength.
	 *
	 * @return length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Returns StartAtStart.
	 *
	 * @return startatstart
	 */
	public boolean isStartAtStart() {
		return startAtStart;
	}

	/**
	 * Returns EndAtStart.
	 *
	 * @return endatstart
	 */
	public boolean isEndAtStart() {
		return endAtStart;
	}

	/**
	 * Returns EndBeforeHr.
	 *
	 * @return the end before hr
	 */
	public boolean isEndBeforeHr() {
		return endBeforeHr;
	}

	/**
	 * Returns EndEmptyTag.
	 *
	 * @return the end empty tag
	 */
	public boolean isEndEmptyTag() {
		return endEmptyTag;
	}

	/**
	 * Returns HTML.
	 *
	 * @return html
	 */
	public String getHtml() {
		return html;
	}

	/**
	 * Sets the given action.
	 *
	 * @param type    the type
	 * @param subtype the subtype
	 */
	public void setAction(int type, int subtype) {
		this.actionType = type;
		this.actionSubType = subtype;
	}

	/**
	 * Gets action type.
	 *
	 * @return the action type
	 */
	public int getActionType() {
		// Returns -1 until setAction is called.
		return actionType;
	}

	/**
	 * Gets action sub type.
	 *
	 * @return the action sub type
	 */
	public int getActionSubType() {
		return actionSubType;
	}

	/**
	 * Returns InsideTable.
	 *
	 * @return the inside table
	 */
	public boolean isInsideTable() {
		return insideTable;
	}

	/**
	 * Returns NumberOfTables.
	 *
	 * @return the number of tables
	 */
	public int getTableCount() {
		return tableCount;
	}

	/**
	 * Returns the tags.
	 *
	 * @return the tags
	 */
	public Vector getTags() {
		return tags;
	}

	/**
	 * Gets the depth.
	 *
	 * @return the depth
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	public String toString() {
		// Debug dump with one field per line. Tags, depth and table depth are not included.
		StringBuffer sb = new StringBuffer();

		sb.append("strHTMLData : ").append(html).append("\n");
		sb.append("m_bStartAtStart : ").append(startAtStart).append("\n");
		sb.append("m_bEndAtStart : ").append(endAtStart).append("\n");
		sb.append("m_nLength : ").append(length).append("\n");
		sb.append("m_nActionType : ").append(actionType).append("\n");
		sb.append("m_nActionSubType : ").append(actionSubType).append("\n");
		sb.append("m_bInsideTable : ").append(insideTable).append("\n");
		sb.append("m_nNumberOfTables : ").append(tableCount).append("\n");
		sb.append("m_bEndBeforeHR : ").append(endBeforeHr).append("\n");
		sb.append("m_bEndEmptyTag : ").append(endEmptyTag).append("\n");

		return sb.toString();
	}
}
