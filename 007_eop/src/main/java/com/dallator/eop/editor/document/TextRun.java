/*
 * Carries one run of HTML text with flags for where it starts and ends, its table context and its
 * length, all fixed at construction, plus an action type and subtype that stay -1 until setAction
 * assigns them. toString dumps every field on its own line for inspection.
 */
package com.dallator.eop.editor.document;

public class TextRun {

    String htmlData;
    boolean startAtStart;
    boolean endAtStart;
    boolean endBeforeHr;
    boolean endEmptyTag;
    int length;
    int actionType = -1;
    int actionSubType = -1;
    boolean insideTable = false;
    int tableCount = -1;


    public TextRun(String htmlData, boolean startAtStart, boolean endAtStart, boolean insideTable, int tableCount, boolean
            endBeforeHr, boolean endEmptyTag, int length) {
        this.htmlData = htmlData;
        this.startAtStart = startAtStart;
        this.endAtStart = endAtStart;
        this.insideTable = insideTable;
        // A tableCount of 0 is stored as -1, the same value the field starts with, so
        // getTableCount never returns 0.
        this.tableCount = tableCount == 0 ? -1 : tableCount;
        this.endBeforeHr = endBeforeHr;
        this.endEmptyTag = endEmptyTag;
        this.length = length;
    }

    public int getActionType() {
        return actionType;
    }

    public boolean isStartAtStart() {
        return startAtStart;

    }

    public boolean isInsideTable() {
        return endAtStart;

    }

    public boolean isTableNested() {
        return insideTable;

    }

    public boolean isEndBeforeHr() {
        return endBeforeHr;
    }

    public boolean isEndEmptyTag() {
        return endEmptyTag;
    }

    public String getHtmlData() {
        return htmlData;
    }

    /**
     * The only mutator; both action codes are replaced together.
     */
    public void setAction(int actionType, int actionSubType) {
        this.actionType = actionType;
        this.actionSubType = actionSubType;
    }

    public int getActionSubType() {
        return actionSubType;
    }

    public int getTableCount() {
        return tableCount;
    }

    public int getLength() {
        return length;
    }


    /**
     * Prints one label : value line per field, each ending in a newline.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("m_strHTMLData : ").append(htmlData).append("\n");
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
