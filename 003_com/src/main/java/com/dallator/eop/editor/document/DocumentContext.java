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
    public ItemGroup deleteChars(int pos, int count);
    public boolean hasRange(int pos);
    public int indexOf(CharacterNode node);
    public int insertIndex(CharacterNode node, int offset, boolean keepSelection);
    public DocumentEditor.HeaderStatus getStyleCache();
    public void applyStyleAttribute(HtmlElement element, String source);
    public boolean isEmpty();
    /**
     * The fully qualified name is the same CharacterNode type used by indexOfNode, since both are
     * in this package.
     */
    public int indexOfElement(com.dallator.eop.editor.document.CharacterNode node);
    public char charAt(int offset);
    /**
     * Fully qualified because java.net.URL is not imported in this file.
     */
    public java.net.URL getUrl(int offset);
    public String getAltText(int offset);
    public Image getImage(int offset);
    public NodeKind getKind(int offset);
    /**
     * Vector, Hashtable and Enumeration are the synchronized legacy collections. They are used raw
     * here, so element types are not checked at compile time and callers must cast.
     */
   

    public String getText(int offset, int length);
    public String getPlainText();
    public JwDocumentSelection createSelection(int offset, int length);

    public boolean isEditableRange(int start,int end);
    public boolean canMerge(int i1,int i2);
    public TreeNode2 getBoundaryCell(int offset, boolean upssearch);
    /**
     * Methods declaring Exception give no narrower type, so callers must catch or declare
     * Exception itself. Hashtable rejects null keys and values, so attribute tables here cannot
     * carry null entries.
     */
    public ItemGroup insertTable(int offset, int rows, Hashtable tableAtt,Hashtable font, int i3, int colcount, String width, String height) throws Exception;
    public void addTable(TableGrid table);
    public boolean containsTable(TableGrid table);
    public int trimWhitespace(Span[] spans);
    public TableGrid lookupRange(int pos);
    public ArrayList getRangeNodes(int offset) throws Exception;
    /**
     * buf is both a parameter and the return type. As a raw ArrayList, its element type is
     * unchecked.
     */
    public ArrayList collectNodes(TreeNode2 start,TreeNode2 end,ArrayList buf) throws Exception;
    public TableGrid resolveTableRange(ArrayList items,Object o) throws Exception;
    public Object resolveRangeOwner(TreeNode2 node, Object o,TreeNode2 root, ArrayList prevStates) throws Exception;
    public TableGrid findRangeForNode(TreeNode2 node);
    public TableGrid getRangeAt(int offset);
    public HtmlDocument getDocumentTree();
    /**
     * Two overloads share this name with different parameter lists. Argument types alone choose
     * between them, so changing a parameter type can silently move callers to the other overload.
     */
    public ItemGroup insertImage(int i,String src,int chars,int text,String width, int height);
     public ItemGroup insertImage(int offset,String src,int width, int height,String float_,int border,String align);
    /**
     * The same applies to these two insertImage overloads.
     */
    public ItemGroup insertImage(int pos,Image img,String src,int width,int height,String atts,int margin);
      public ItemGroup insertImage(int dist,Image i, String float_, int offset,int height,String atts,int margin,String w);
    public ItemGroup insertLink(String str,String url,String title,int begin);
    public ItemGroup wrapInLink(int offset,int length,String url,String name);
    public void insertText(String str,TreeNode2 node,int begin);
    public void setText(int offset, String text);
    public String getLinkAltText(int offset);
    public void setAltText(int offset,String atts);
    public String getQualifiedClass(int offset);
    public ItemGroup buildBlock(int offset,TreeNode2 char_);
    public ItemGroup insertChar(int begin,char nameSpan,Span span);
    public ItemGroup insertTextAtPosition(int offset, String title);
    public ItemGroup insertStyledText(int begin,String str,TreeNode2 node);
    public ItemGroup insertChars(int start, char[] nodes, TreeNode2 parent);
    public ItemGroup insertStringInLine(int offset, String format, TreeNode2 parent, Span span);

    public ItemGroup insertCharsInLine(int offset, char[] chars, TreeNode2 parent, Span span);
    public ItemGroup insertNodes(int text, CharacterNode[] name, Span[] range);
    public ItemGroup replaceText(int beginIndex,int endIndex,String tagName,String att, String value);
    public ItemGroup overwriteChar(int index,char tags, boolean text);
    public ItemGroup deleteRange(int offset,int length, boolean connections);
    public ItemGroup deleteRangeNotifying(int start,int end,boolean dontdelete, boolean flag);
    public ItemGroup updateImage(int offset,Hashtable style);
    public ItemGroup applyStyleCommand(String cols,String rows,boolean text,int button,int pos, Object type);
    public Font getFont(int offset);
    public FontMetrics getFontMetrics(int offset);
    public Color getTextColor();
    public TextAttributes getTextAttributes(int offset);
    public ItemGroup wrapInline(int beginIndex,int l,HtmlElement v,boolean proceed);
    public void applyFormats(int begin,HtmlElement node,boolean caret);
    public void setListType(BlockList.ListType type,int index,int length,boolean undoable,String attr);
    public void applyAlignment(HtmlTokens.TextAlign align,int i2,int i3);
    public ItemGroup selectByClass(String s,int i1,int i2);
    public void onRangeRemoved(int chars,int scroll);
    public void refreshBlocks(int offset, int length);
    public void addStyleSheets(Vector vector);
    /**
     * Both parameters are reference types, so null is a possible argument for each.
     */
    public void setFormat(Integer i1,Object i);
    public ItemGroup selectNodes(Span remove, int dy, int dx, boolean insert);
    public ItemGroup selectNodes(Span remove,int dy,int dx, boolean insert,boolean line);
    public ItemGroup expandSelection(Span selection, int start,int length,boolean markup,boolean indent, boolean reserve, boolean coalesce);
    public ItemGroup setBlockStyle(int i, int offset,byte value);
    public ItemGroup clearRange(int offset,int length,TextAttributes style);
    public ItemGroup applyListType(int start, int end, Vector systemId, BlockList.ListType prefixName);
    public void onRangeInserted(int pos,int len);
    public ItemGroup applyProperties(int offset,int length,Vector[] numberingList);
    public ItemGroup applyKinds(int i1,int i2,BlockList.ListType[] list,String s);
    public Span getGridItem(int aOffset);
    public Span getCellAt(int offset);
    public Span getLastCell();
    public Span getNextCell(Span span);
    public Span getPreviousCell(Span span);
    public int indexOfCell(Span span);
    public Span getCellByOffset(int index);
    public int getCellCount();
    public Span[] getCellRange(int offset,int length);
    public List filterCells(Collection selection);
    public boolean areAdjacent(Span begin,Span end);
    public Enumeration getCells();
    public Enumeration getEntries();
    public Color getBackground();
    public Image getCellImage();
    /**
     * BlockContext is nested in BlockHandler and is named in full because it is not imported.
     */
    public ItemGroup loadDocumentWith(String name,int offset,com.dallator.eop.editor.DocumentEditor.BlockContext flags) throws Exception;
    public ItemGroup loadDocument(String url,int offset) throws Exception;
    public ItemGroup loadFromParent(int offset,ActionInfo atts) throws Exception;
        public String editText(boolean indent,Point pos,long dtm,boolean xmlFormat,String style, String nameSpace, String silent);
        public ActionInfo getSelectionInfo(Point point);
         public void reset();
        public int insertString(int offset,String buf,TreeNode2 text,boolean before);
        /**
         * src is a java.net.URL, unlike the String sources taken by the insertImage methods.
         */
        public ImageElement addImage(int offset,Image img,
                        TreeNode2 block,java.net.URL src,
                        String altText,int w,int h,String style,int type);
        public Object getExtra(int offset);
        public Object getData(TextAttributes atts);
        public void setChar(int offset,CharacterNode cn);
        public void insertChar(int i,CharacterNode ch);
        public CharacterNode getChar(int pos);
        public void setSpan(int offset,Span span);
        public void insertNode(int offset,Span span);
        public HtmlTokens.TextAlign getStyleAt(int offset);
        public BlockList.ListType getFormatAt(int offset);
        public ItemGroup[] indentRange(int basePos,int cp,boolean bounds,Map type);
        public ItemGroup[] outdentRange(int base,int empty,boolean group);
        public ItemGroup[] applyCharacterStyle(int offset,int flag,HtmlTokens.TextAlign align, boolean b);
        public ItemGroup[] applyBlockStyle(int offset,int flag,byte b,String ignore,boolean b2);
        public ItemGroup[] applyStyleSheet(int offset,int flag,HtmlTokens.ListStyle type,String ignore, boolean b);
        public ItemGroup applyCommand(String r, String imports,TextAttributes style);
        public ItemGroup applyToggleCommand(String resources,boolean exclude, TextAttributes atts);
        public ItemGroup applyCommandWithData(String name,String dirtySpans,TextAttributes atts,Object ns);
        public Hashtable getAttributesAt(int pos);

        public void setCommentAttributes(int offset,Hashtable attributes);

        public ArrayList getCellList(int offset, int highIndex);
        public Hashtable getTableAttributes(TableGrid table);
        public ItemGroup setCellAttributes(TableGrid grid,int i,Vector offset,Hashtable style);
        public Hashtable getCellAttributes(TableGrid grid,int cell);
        public ItemGroup setColumnCellAttributes(TableGrid grid,int i,Hashtable style);
        public Hashtable copyCellAttributes(TableGrid grid,int column);
        public ItemGroup setRowCellAttributes(TableGrid grid,int row,Hashtable style);
        public Hashtable getAttributes(TableGrid grid);
        public Hashtable getAllAttributes(TableGrid s);
        public ItemGroup setCaption(TableGrid grid,int offset,Hashtable style);
        public ItemGroup setTableAttributes(TableGrid grid,int i,Hashtable borderStyle);
        public Vector getSelectionTypes(int offset);
        public Vector getCompatibleNodes(int index,boolean copyLines,boolean newline);
        public String getHref(int offset);
        public ItemGroup[] setLink(int offset,int flag,Hashtable attrs, boolean mixed);
        public ItemGroup insertLink(int offset,int flag,Hashtable table,boolean wrap);
        public void commitChanges();
        public ItemGroup insertTextWithUndo(int beginIndex,String str,TreeNode2 parent,boolean from);
        public Hashtable getDocumentStatistics();
        public EditorSettings getSettings();
     public ElementItem[] getListsBetween(Span start, Span end);
     public ItemGroup clearContent();
     /**
      * The boxed Boolean return can be null, so callers that unbox it must check for null first.
      */
     public Boolean getBooleanFormat(String route);
     public List getAllowedChildren(String name);
     public void installListener(EditorView2 view);
         public boolean isSingleListItem(int offset);
                public ItemGroup clearCells(TableGrid grid,int offset);
                public ItemGroup openUrl(boolean repaint,String str,String results,boolean append) throws Exception;
                public String getStringFormat(String name);
                /** The inline formatting tags that a selection inside a formatting-only element climbs over. */
                public String[] getFilter();
                /**
                 * A raw Map, so key and value types are unchecked on both the read and apply side.
                 */
                public Map getPageAttributes();
                public ItemGroup setPageAttributes(Map i1);
                public DocumentEditor.HeaderIndex getUndoManager();
                public Object getPendingIndex();
                public DiffTracker getDiffTracker();
                public ItemGroup applyNode(TreeNode2 element,int selectionEnd,int scroll);
                public ItemGroup applySpan(Span node);
                public ItemGroup applyElement(StyledElement styled);
}
