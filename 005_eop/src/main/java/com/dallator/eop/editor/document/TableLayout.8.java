/*
 * Builds and holds table-level layout state: it copies border, spacing, padding, colours and width
 * from a TableOwner into an HtmlElement and keeps that element for getWriter, and it stores
 * caption content. Content set with an editor context is cleaned, validated and re-tokenized by
 * cleanCaption, then unescaped lazily by getText. IndexFlags records the current row and column
 * plus sets of row, column, border and span ids. SortedSpanList keeps Segment objects ordered by
 * position.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.css.CssReader;
import com.dallator.eop.editor.document.html.HtmlElement;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

public class TableLayout
        implements Cloneable {

    public static final String[] CELL_TAGS = {"th", "td"};
    public static final int DEFAULT_COLSPAN = 1;

    public static final int defaultSpan = 1;
    public static final int DEFAULT_BORDER = 1;
    public static int defaultBorder = DEFAULT_BORDER;
    public static int ALIGN_END = 2;

    DocumentModel owner = null;
    TableOwner context = null;
    private boolean modified = false;
    HtmlElement attributes = null;

    /**
     * Needs context to be set before the call. The given element becomes the one getWriter
     * returns; border, cellspacing and cellpadding are always written, while bgcolor, bordercolor
     * and width are written only when the owner returns a non-null value.
     */
    public void writeTableAttributes(HtmlElement element) {
        attributes = element;
        element.getAttributes().setAttribute("border", context.getBorder());
        element.getAttributes().setAttribute("cellspacing", context.getCellSpacing());
        element.getAttributes().setAttribute("cellpadding", context.getCellPadding());
        if (context.getBackgroundColor() != null) element.getAttributes().setAttribute("bgcolor", context.getBackgroundColor());
        if (context.getBorderColor() != null) element.getAttributes().setAttribute("bordercolor", context.getBorderColor());
        String width = context.getWidth();
        if (width != null) {
            element.getAttributes().setAttribute("width", width);
        }
    }

    public HtmlElement getWriter() {
        return attributes;
    }

    /**
     * The current row and column are single ints matched exactly by isRow and isCol, while ids
     * live in Vectors of Integer, so lookups are linear scans by equals.
     */
    public class IndexFlags {

        private Vector rowIds = null;
        private Vector colIds = null;
        private Vector borderIds = null;
        private Vector spanIds = null;
        int rowIndex = 0;
        int colIndex = 0;

        public IndexFlags() {
            rowIds = new Vector();
            colIds = new Vector();
            borderIds = new Vector();
            spanIds = new Vector();
        }

        protected void setRowIndex(int index) {
            rowIndex = index;
        }

        protected void setColIndex(int index) {
            colIndex = index;
        }

        /**
         * Duplicate ids are stored again; the has methods still just report presence.
         */
        protected void addRowId(int id) {
            rowIds.addElement(new Integer(id));
        }

        protected void addColId(int id) {
            colIds.addElement(new Integer(id));
        }

        protected void addBorderId(int id) {
            borderIds.addElement(new Integer(id));
        }

        protected void addSpanId(int id) {
            spanIds.addElement(new Integer(id));
        }


        public boolean isRow(int index) {
            return (rowIndex == index);
        }

        public boolean isCol(int index) {
            return (colIndex == index);
        }

        public boolean hasRowId(int id) {
            return rowIds.contains(new Integer(id));
        }


        public boolean hasColId(int id) {
            return colIds.contains(new Integer(id));
        }

        public boolean hasBorderId(int id) {
            return borderIds.contains(new Integer(id));
        }

        public boolean hasSpanId(int id) {
            return spanIds.contains(new Integer(id));
        }

    }

    private String cellId = null;
    private String height = null;
    private int baseIndex = TableLayout.NO_INDEX;
    private StringBuffer buffer = null;

    /**
     * The caption is wrapped in a minimal table with one cell so the markup cleaner and validator
     * see it in a legal context; only the text between the first caption tags is kept afterwards.
     */
    private static String cleanCaption(String caption, EditorContext editorContext) {
        String markup = editorContext.getMarkupSupport().cleanMarkup(
                new StringBuffer().append(
               "<table>" +
               "<caption>").append(caption).
               append("</caption>" +
               "<tr><td/></tr>" +
               "</table>").toString());
        // markup that does not validate is kept as escaped plain text
        try {
            editorContext.getMarkupSupport().getValidator().validate(markup, editorContext.getSettings(), null, false, true);
        } catch (Exception e) {
            // Ampersands are escaped first so the entities produced for angle brackets are not
            // escaped twice, e.g. "a<b&c" becomes "a&lt;b&amp;c".
            return caption.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        }
        int index = markup.indexOf("<caption>");
        // If the cleaner no longer emits a literal caption tag, the search fails and the
        // surrounding table markup is kept.
        if (0 <= index) {
            markup = markup.substring(index + "<caption>".length());
        }
        index = markup.indexOf("</caption>");
        if (0 <= index) {
            markup = markup.substring(0, index);
        }
        // The extracted markup is tokenized again so text and markup tokens are written back in a
        // uniform form.
        StringBuffer result = new StringBuffer(markup.length());
        try {
            // text is held back without its trailing space, which is written as one space before the next token
            String pendingText = null;
            boolean trailingSpace = true;
            CssReader reader = new CssReader(new StringReader(markup), false, null, editorContext, null);
            // Pending text from the previous text token is written only once the next token
            // arrives, followed by one space if that token ended in a space; e.g. text "ab " then
            // tag "b" yields "ab <b>".
            while (-1 != reader.next(!trailingSpace, false)) {
                if (null != pendingText) {
                    result.append(pendingText);
                    if (trailingSpace) {
                        result.append(' ');
                    }
                }
                pendingText = null;
                int length;
                StringBuffer token = reader.tokenText();
                switch (reader.tokenType()) {
                    // Type -2 tokens are handled as text: the last space is cut off and
                    // remembered, so a token that is a single space leaves nothing pending and
                    // writes no output.
                    case -2 :
                        length = token.length();
                        if (0 < length) {
                            trailingSpace = ' ' == token.charAt(length - 1);
                            if (trailingSpace) {
                                --length;
                            }
                            if (0 < length) {
                                pendingText = token.substring(0, length);
                            }
                        }
                        break;
                    // The remaining token types are written back wrapped in their delimiters; a
                    // type not listed here adds nothing.
                    case -3 :
                        result.append('<').append(token).append('>');
                        break;
                    case -4 :
                        result.append("<!--").append(token).append("-->");
                        break;
                    case -5 :
                        result.append("<![CDATA[").append(token).append("]]>");
                        break;
                    case -6 :
                        result.append("<!DOCTYPE").append(token).append('>');
                        break;
                    case -7 :
                        result.append("<?").append(token).append("?>");
                }
            }
            // The last text is written without its trailing space, so the result never ends with
            // the space that was cut.
            if (null != pendingText) {
                result.append(pendingText);
            }
        } catch (IOException ioe) {
            // A read failure returns the extracted markup escaped as plain text rather than the
            // partial result.
            return markup.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        }
        return result.toString();
    }

    public String getPlainText() {
        return getText(false);
    }

    /**
     * Raw mode returns content exactly as stored; otherwise the unescaped form is computed once
     * and cached in height until the content changes.
     */
    public String getText(boolean raw) {
        if (raw) return cellId;
        if (null == cellId) {
            return null;
        }
        if (null != height) return height;
        return height = CssReader.unescape(cellId);
    }

    public int getDepth() {
        return baseIndex;
    }

    public void setContent(String content) {
        setParsedContent(content, null);
    }

    /**
     * Cleaning runs only when both content and context are non-null and the content is non-empty,
     * so setContent stores text unchanged; clearing height drops the cached unescaped text.
     */
    public void setParsedContent(String content, EditorContext editorContext) {
        if (null != content) {
            if (null != editorContext) {
                if (0 < content.length()) {
                    content = cleanCaption(content, editorContext);
                }
            }
        }
        height = null;
        cellId = content;
    }

    public void setDepth(int depth) {
        baseIndex = depth;
    }

    public void clearExtra() {
        buffer = null;
    }

    /**
     * The buffer is created on first append, so getExtra returns null after clearExtra until text
     * is appended again.
     */
    public void appendExtra(String text) {
        if (buffer == null) {
            buffer = new StringBuffer();
        }
        buffer.append(text);
    }

    public String getExtra() {
        if (buffer != null) {
            return buffer.toString();
        }
        return null;
    }

    /**
     * The selection state is kept in the modified field.
     */
    public void setSelected(boolean selected) {
        modified = selected;
    }

    public boolean isSelected() {
        return modified;
    }

    public String toString() {
        return new StringBuffer().append(
                "TableElement@").append(hashCode()).append(
                " : ").append(getStartIndex()).append(
                " - ").append(getEndIndex()).append(
                " : ").append(getWriter()).toString();
    }

    /**
     * Column span is kept in count and row span in columnCount; both start at 0, not at
     * DEFAULT_COLSPAN.
     */
    int getColSpan() {
        return count;
    }

    public void setColSpan(int colSpan) {
        count = colSpan;
    }

    int getRowSpan() {
        return columnCount;
    }

    public void setRowSpan(int rowSpan) {
        columnCount = rowSpan;
    }

    private int[] columnWidths = null;

    /**
     * Reads the value stored by setPadding in offset.
     */
    public int getPadding2() {
        return offset;
    }

    public void setPadding(int padding) {
        offset = padding;
    }

    private int count = 0;
    private int columnCount = 0;
    private int offset = 0;
    private boolean marked = false;


    /**
     * The list keeps segments ordered by position and ties each list to a TableLayout.
     */
    static class SortedSpanList extends Vector {

        private final TableLayout layout;

        SortedSpanList(TableLayout tableLayout) {
            layout = tableLayout;
        }

        /**
         * A null segment is ignored, and a zero-length segment always goes to the front.
         */
        void insertSorted(Segment segment) {
            if (segment == null) {
                return;
            }
            if (isEmpty()) {
                add(segment);
            } else {
                int index = 0;
                int lastEnd = 0;
                boolean inserted = false;
                Enumeration enumeration;
                if (segment.getLength() != 0){
                    int start = segment.getStart();
                    int end = segment.getEnd();
                    Object o = null;
                    enumeration = elements();
                    // loop through the list until we find the first span that starts at or after the end of the given one
                    while (enumeration.hasMoreElements()) {
                        Segment current = (Segment) enumeration.nextElement();
                        int currentStart = current.getStart();
                        lastEnd = current.getEnd();
                        if (end <= currentStart) {
                            // insert the given span before it
                            add(index, segment);
                            inserted = true;
                            break;
                        }
                        index++;
                    }
                    // no such span: append if the given one starts at or after the end of the last span
                    if (!inserted && lastEnd <= start) {
                        add(segment);
                        inserted = true;
                    }
                } else {
                    add(0, segment);
                }
            }
        }
    }

}
