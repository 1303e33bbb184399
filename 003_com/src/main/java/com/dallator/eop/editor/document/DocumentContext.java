/*
 * Declares the operations through which the editor reads and changes the edited document; most of
 * them address content by integer position or by an offset and a length. Most changing operations
 * return an ItemGroup, or an array of them, as their result, and a few declare a checked Exception
 * that callers must handle or pass on. Besides single-character access it covers cell lookup
 * through Span, tables through TableGrid, image and link insertion, style, list and alignment
 * commands, loading content and access to the document tree and editor settings. Being an
 * interface, it fixes only signatures, so any behaviour beyond the types comes from the
 * implementing class.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorView2;
import com.dallator.eop.editor.ViewSettings;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.HtmlTokens;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Access to the content, selection and formatting of the edited document.
 */

public interface DocumentContext {

    public Span getRootCell();
    public int getSize();
    public int getFirstIndex();
    /**
     * Returns an ItemGroup, like most changing methods here, rather than the removed characters as
     * a String.
     */
    public ItemGroup deleteChars(int pos, int count);
    public boolean hasRange(int pos);
    public int indexOf(CharacterNode node);
    /**
     * Unlike the other insert methods this one returns an int and takes a boolean direction flag
     * with the position.
     */
    public int insertIndex(CharacterNode item, int position, boolean direction);
    public DocumentEditor.HeaderStatus getStyleCache();
    public void applyStyleAttribute(HtmlElement node, String newString);
    public boolean isEmpty();
    /**
     * Takes the same parameter type as indexOf, written here with its fully qualified name.
     */
    public int indexOfElement(com.dallator.eop.editor.document.CharacterNode item);
    public char charAt(int pos);
    public java.net.URL getUrl(int pos);
    public String getAltText(int pos);
    public Image getImage(int pos);
    public NodeKind getKind(int pos);
   

    public String getText(int pos, int length);
    public String getPlainText();
    /**
     * Returns a JwDocumentSelection built from a start and a length, not from two end positions.
     */
    public JwDocumentSelection createSelection(int start, int length);

    /**
     * Takes two positions, start and end; many other methods here take a start and a length
     * instead.
     */
    public boolean isEditableRange(int start,int end);
    public boolean canMerge(int anchor,int caret);
    public TreeNode2 getBoundaryCell(int pos, boolean right);
    /**
     * Declares a checked Exception; rows and column count are ints, while width and height are
     * passed as Strings and the table and font attributes as Hashtables.
     */
    public ItemGroup insertTable(int offset, int rows, Hashtable tableAtt,Hashtable font, int i3, int colcount, String width, String height) throws Exception;
    public void addTable(TableGrid table);
    public boolean containsTable(TableGrid table);
    public int trimWhitespace(Span[] lines);
    public TableGrid lookupRange(int offset);
    /**
     * This lookup and the three after it declare a checked Exception; collectNodes also takes the
     * ArrayList to fill and returns an ArrayList.
     */
    public ArrayList getRangeNodes(int offset) throws Exception;
    public ArrayList collectNodes(TreeNode2 start,TreeNode2 end,ArrayList buf) throws Exception;
    public TableGrid resolveTableRange(ArrayList nodes,Object range) throws Exception;
    /**
     * The range and the owner returned are both typed Object, so callers cast the result
     * themselves.
     */
    public Object resolveRangeOwner(TreeNode2 node, Object range,TreeNode2 parent, ArrayList path) throws Exception;
    public TableGrid findRangeForNode(TreeNode2 node);
    public TableGrid getRangeAt(int pos);
    public HtmlDocument getDocumentTree();
    /**
     * Four insertImage overloads follow: they differ in whether a ready Image is passed and
     * whether a style String is added, and all take the source as a String.
     */
    public ItemGroup insertImage(int position,String url,int width,int height,String alt, int flow);
     public ItemGroup insertImage(int position,String url,int width, int height,String alt,int flow,String style);
    public ItemGroup insertImage(int position,Image image,String url,int width,int height,String alt,int flow);
      public ItemGroup insertImage(int position,Image image, String url, int width,int height,String alt,int flow,String style);
    /**
     * Takes the link text and target as Strings at one offset; the other insertLink overload works
     * on an offset and length range with an attribute table.
     */
    public ItemGroup insertLink(String text,String href,String target,int offset);
    public ItemGroup wrapInLink(int offset,int length,String href,String target);
    public void insertText(String str,TreeNode2 node,int offset);
    public void setText(int offset, String text);
    public String getLinkAltText(int offset);
    public void setAltText(int offset,String atts);
    public String getQualifiedClass(int pos);
    public ItemGroup buildBlock(int position,TreeNode2 node);
    /**
     * The insert methods from here to insertNodes differ by payload: a single char, a String, a
     * char array, or prepared CharacterNode items with their Spans.
     */
    public ItemGroup insertChar(int pos,char c,Span decorator);
    public ItemGroup insertTextAtPosition(int pos, String text);
    public ItemGroup insertStyledText(int pos,String text,TreeNode2 node);
    public ItemGroup insertChars(int pos, char[] chars, TreeNode2 node);
    public ItemGroup insertStringInLine(int pos, String text, TreeNode2 node, Span decorator);

    public ItemGroup insertCharsInLine(int pos, char[] chars, TreeNode2 node, Span decorator);
    public ItemGroup insertNodes(int pos, CharacterNode[] nodes, Span[] spans);
    /**
     * Replaces count characters at pos and also takes an anchor name and an id.
     */
    public ItemGroup replaceText(int pos,int count,String replacement,String anchorName, String id);
    public ItemGroup overwriteChar(int pos,char ch, boolean checkCase);
    public ItemGroup deleteRange(int pos,int count, boolean cut);
    /**
     * Same parameters as deleteRange plus a notifyChange flag.
     */
    public ItemGroup deleteRangeNotifying(int pos,int count,boolean cut, boolean notifyChange);
    public ItemGroup updateImage(int position,Hashtable imageAttributes);
    public ItemGroup applyStyleCommand(String method,String value,boolean force,int startIdx,int endIdx, Object param);
    public Font getFont(int offset);
    public FontMetrics getFontMetrics(int offset);
    public Color getTextColor();
    public TextAttributes getTextAttributes(int pos);
    public ItemGroup wrapInline(int offset,int span,HtmlElement style,boolean select);
    public void applyFormats(int start,HtmlElement context,boolean override);
    /**
     * Returns nothing and takes an undoable flag, unlike applyListType further down, which returns
     * an ItemGroup.
     */
    public void setListType(BlockList.ListType type,int index,int length,boolean undoable,String attr);
    public void applyAlignment(HtmlTokens.TextAlign align,int start,int length);
    public ItemGroup selectByClass(String clazz,int offset,int span);
    public void onRangeRemoved(int start,int length);
    public void refreshBlocks(int start, int length);
    public void addStyleSheets(Vector sheets);
    public void setFormat(Integer format,Object value);
    public ItemGroup selectNodes(Span parent, int offset, int span, boolean expand);
    /**
     * Differs from the overload above only by the extra overrideRemove flag.
     */
    public ItemGroup selectNodes(Span parent,int offset,int span, boolean expand,boolean overrideRemove);
    /**
     * Takes four behaviour flags after the range; all are plain booleans, so the order of
     * arguments matters.
     */
    public ItemGroup expandSelection(Span selection, int start,int length,boolean markup,boolean indent, boolean reserve, boolean coalesce);
    public ItemGroup setBlockStyle(int start, int length,byte style);
    public ItemGroup clearRange(int start,int length,TextAttributes teStyle);
    public ItemGroup applyListType(int start, int length, Vector attribs, BlockList.ListType listType);
    public void onRangeInserted(int pos,int len);
    public ItemGroup applyProperties(int start,int length,Vector[] attribs);
    public ItemGroup applyKinds(int start,int length,BlockList.ListType[] kinds,String styleVal);
    public Span getGridItem(int position);
    public Span getCellAt(int index);
    public Span getLastCell();
    public Span getNextCell(Span cell);
    public Span getPreviousCell(Span cell);
    public int indexOfCell(Span cell);
    public Span getCellByOffset(int position);
    public int getCellCount();
    public Span[] getCellRange(int anchor,int caret);
    public List filterCells(Collection selection);
    public boolean areAdjacent(Span first,Span second);
    public Enumeration getCells();
    public Enumeration getEntries();
    public Color getBackground();
    public Image getCellImage();
    /**
     * The three load methods declare a checked Exception; the first also takes the selected block
     * context.
     */
    public ItemGroup loadDocumentWith(String content,int offset,com.dallator.eop.editor.DocumentEditor.BlockContext selected) throws Exception;
    public ItemGroup loadDocument(String content,int offset) throws Exception;
    public ItemGroup loadFromParent(int offset,ActionInfo actionInfo) throws Exception;
        public String editText(boolean intact,Point location,long size,boolean xmlFormat,String source, String name, String pad);
        public ActionInfo getSelectionInfo(Point selection);
         public void reset();
        /**
         * Returns an int rather than an ItemGroup, and the boolean decides whether to resolve.
         */
        public int insertString(int position,String text,TreeNode2 parent,boolean resolve);
        /**
         * url is a java.net.URL, unlike the String sources taken by the insertImage methods.
         */
        public ImageElement addImage(int offset,Image image,
                        TreeNode2 layouts,java.net.URL url,
                        String source,int width,int height,String align,int border);
        public Object getExtra(int pos);
        public Object getData(TextAttributes style);
        /**
         * From here to insertNode the methods put CharacterNode or Span objects in place and
         * return nothing, so no ItemGroup is produced for them.
         */
        public void setChar(int offset,CharacterNode node);
        public void insertChar(int offset,CharacterNode ch);
        public CharacterNode getChar(int pos);
        public void setSpan(int offset,Span span);
        public void insertNode(int pos,Span node);
        public HtmlTokens.TextAlign getStyleAt(int offset);
        public BlockList.ListType getFormatAt(int offset);
        /**
         * These five return ItemGroup arrays rather than a single group; only some of them take an
         * undoable or history flag.
         */
        public ItemGroup[] indentRange(int index,int length,boolean undoable,Map attributes);
        public ItemGroup[] outdentRange(int index,int length,boolean undoable);
        public ItemGroup[] applyCharacterStyle(int pos0,int pos1,HtmlTokens.TextAlign alignment, boolean history);
        public ItemGroup[] applyBlockStyle(int index,int length,byte style,String href,boolean undoable);
        public ItemGroup[] applyStyleSheet(int offset,int pos,HtmlTokens.ListStyle scheme,String format, boolean replace);
        /**
         * The three command methods take the same command name and TextAttributes; the attribute
         * is a String, a boolean, or a String plus an extra Object.
         */
        public ItemGroup applyCommand(String command, String attribute,TextAttributes documentAttributes);
        public ItemGroup applyToggleCommand(String command,boolean attribute, TextAttributes documentAttributes);
        public ItemGroup applyCommandWithData(String command,String attribute,TextAttributes documentAttributes,Object ns);
        public Hashtable getAttributesAt(int pos);

        public void setCommentAttributes(int pos,Hashtable attributes);

        /**
         * The table methods from here on take a TableGrid; the ones that change a table return an
         * ItemGroup, the readers return Hashtables.
         */
        public ArrayList getCellList(int offset, int length);
        public Hashtable getTableAttributes(TableGrid table);
        public ItemGroup setCellAttributes(TableGrid table,int offset,Vector headerAttribute,Hashtable attributes);
        public Hashtable getCellAttributes(TableGrid table,int offset);
        public ItemGroup setColumnCellAttributes(TableGrid table,int offset,Hashtable attr);
        public Hashtable copyCellAttributes(TableGrid table,int offset);
        public ItemGroup setRowCellAttributes(TableGrid table,int offset,Hashtable attr);
        public Hashtable getAttributes(TableGrid table);
        public Hashtable getAllAttributes(TableGrid table);
        public ItemGroup setCaption(TableGrid table,int offset,Hashtable attr);
        public ItemGroup setTableAttributes(TableGrid table,int offset,Hashtable attr);
        public Vector getSelectionTypes(int selection);
        public Vector getCompatibleNodes(int pos,boolean goupOnly,boolean respectSelection);
        public String getHref(int offset);
        /**
         * Returns an ItemGroup array, and the namedLink flag chooses between two kinds of link.
         */
        public ItemGroup[] setLink(int offset,int length,Hashtable atts, boolean namedLink);
        public ItemGroup insertLink(int offset,int length,Hashtable attributes,boolean undoEdit);
        public void commitChanges();
        public ItemGroup insertTextWithUndo(int pos,String text,TreeNode2 node,boolean undo);
        public Hashtable getDocumentStatistics();
        public EditorSettings getSettings();
     public ElementItem[] getListsBetween(Span left, Span right);
     public ItemGroup clearContent();
     public Boolean getBooleanFormat(String route);
     public List getAllowedChildren(String tag);
     public void installListener(EditorView2 view);
         public boolean isSingleListItem(int pos);
                public ItemGroup clearCells(TableGrid table,int offset);
                /**
                 * Declares a checked Exception, like the load methods.
                 */
                public ItemGroup openUrl(boolean fetch,String title,String source,boolean update) throws Exception;
                public String getStringFormat(String name);
                /** The inline formatting tags that a selection inside a formatting-only element climbs over. */
                public String[] getFilter();
                public Map getPageAttributes();
                public ItemGroup setPageAttributes(Map pageAttributesMap);
                public DocumentEditor.HeaderIndex getUndoManager();
                public Object getPendingIndex();
                public DiffTracker getDiffTracker();
                /**
                 * The three apply methods take a node by type: a TreeNode2 with a start and end
                 * index, a Span, or a StyledElement.
                 */
                public ItemGroup applyNode(TreeNode2 parent,int startIdx,int endIdx);
                public ItemGroup applySpan(Span node);
                public ItemGroup applyElement(StyledElement node);
}
